/*
 * Ant data type describing one group: its name in the versioning table, the directory holding its
 * delta scripts, the file prefix (default migration, matching migration_N.sql) and the statement
 * separator (default semicolon).
 */
package soldelix.openshop.tools.sqldeltas;

import java.io.File;

import org.apache.tools.ant.types.DataType;

public class VersioningGroup extends DataType {
	
	private String statementSeparator = ";";
	private String filePrefix = "migration";
	private String name;	
	private File deltaDir;
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;	
	}
	
	public File getDeltaDir() {
		return deltaDir;
	}
	
	public void setDeltaDir(File deltaDir) {
		this.deltaDir = deltaDir;
	}
	
	public String getStatementSeparator() {
		return statementSeparator;
	}

	public void setStatementSeparator(String statementSeparator) {
		this.statementSeparator = statementSeparator;
	}

	public String getFilePrefix() {
		return filePrefix;
	}
    
    public void setFilePrefix(String prefix) {
    	filePrefix = prefix;
    }

}
