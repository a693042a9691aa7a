package soldelix.openshop.tools.sqldeltas;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A directory of versioned SQL delta files that share one file-name prefix.
 */
public class DeltaLocation {

    private File directory;
    private String filePrefix;
    
    private static DeltaFileComparator comparator = new DeltaFileComparator();
    
    public DeltaLocation(File directory, String filePrefix) {
        setDirectory(directory);
        this.filePrefix = filePrefix;
    }
    
    public File getDirectory() {
        return directory;
    }
    
    public void setDirectory(File directory) {
        // Checked eagerly, so listFiles later works on a directory that existed when this object
        // was built.
        if (!directory.exists() || !directory.isDirectory()) {
            throw new IllegalArgumentException("File " + directory.getAbsolutePath() + " does not exist or is not a directory");
        }
        this.directory = directory;
    }
    
    /**
     * Return list of DeltaFile objects that have versio numbers greater
     * than <tt>fromVersion</tt>.
     *
     * @param fromVersion the version of the last delta
     * 
     * @return list of {@link DeltaFile} objects that have version numbers greater
     *         than <tt>fromVersion</tt>. The list may be empty if no such deltas.
     */        
    public List getDeltas(int fromVersion) {
        return getDeltas(fromVersion, getAllDeltas());
    }
    
    /**
     * Expects deltas sorted ascending, so the first version above fromVersion starts the tail to
     * return.
     */
    static List getDeltas(int fromVersion, List deltas) {
        int sz = deltas.size();
        for (int i = 0; i < sz; i++) {
            DeltaFile f = (DeltaFile)deltas.get(i);
            if (f.getVersion() > fromVersion) {
                // Returns a view backed by the given list, not a copy.
                return deltas.subList(i, deltas.size()); 
            }
        }
        // The shared immutable empty list is returned, so callers must not add to it.
        return Collections.EMPTY_LIST;
    }
    
	/**
     * @return list of {@link DeltaFile} objects representing
       all files in the deltas directory. The list is sorted 
       by the version number in the asceding order.  
     */            
    public List getAllDeltas() {
        // Only names matching the prefix pattern are listed; other files are ignored.
        File[] files = directory.listFiles(new DeltaFileFilter(filePrefix));
        ArrayList deltas = new ArrayList(files.length);
        for (int i = 0; i < files.length; i++) {
        	File file = files[i];
            deltas.add(new DeltaFile(file, DeltaFileNameParser.getVersion(file.getName(), filePrefix)));
        }
        // Two files with the same version keep no defined order relative to each other.
        Collections.sort(deltas, comparator);
        return deltas;
    }
        
}
