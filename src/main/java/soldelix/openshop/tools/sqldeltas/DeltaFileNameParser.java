/*
 * Reads the version from a delta file name of the form prefix_digits.sql: with prefix migration,
 * "migration_12.sql" gives 12 and any other name gives -1.
 */
package soldelix.openshop.tools.sqldeltas;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeltaFileNameParser {
	
	private DeltaFileNameParser() {}
	
	public static final int getVersion(String fileName, String prefix) {
		Pattern p = Pattern.compile(prefix + "_([0-9]+)\\.sql");
		Matcher matcher = p.matcher(fileName);
		if (!matcher.matches()) {
			return -1;
		}		
		return Integer.parseInt(matcher.group(1));
	}
	
}
