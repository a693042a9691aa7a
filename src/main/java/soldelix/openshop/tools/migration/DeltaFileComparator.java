/*
 * Orders DeltaFile objects by ascending version, returning the difference of the two versions.
 */
package soldelix.openshop.tools.migration;

import java.util.Comparator;

public class DeltaFileComparator implements Comparator {
	
	public int compare(Object o1, Object o2) {
		DeltaFile f1 = (DeltaFile)o1;
		DeltaFile f2 = (DeltaFile)o2;
		return f1.getVersion() - f2.getVersion();
	}
	
}
