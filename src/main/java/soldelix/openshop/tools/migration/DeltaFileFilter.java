/*
 * File filter that accepts only names DeltaFileNameParser can read a version from, so directory
 * listings return delta scripts alone.
 */
package soldelix.openshop.tools.migration;

import java.io.File;
import java.io.FileFilter;

public class DeltaFileFilter implements FileFilter {
    
    private String prefix;
    
    public DeltaFileFilter(String prefix) {
        this.prefix = prefix;
    }
    
	public boolean accept(File f) {
		return DeltaFileNameParser.getVersion(f.getName(), prefix) != -1;
	}
        
}
