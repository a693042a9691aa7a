package soldelix.openshop.tools.sqldeltas;

import java.io.File;

/**
 * A delta file and the version parsed from its name.
 */
public class DeltaFile {

	private File file;
	private int version;

	/**
	 * Stores both values as given; nothing here checks the version against the file name.
	 */
	public DeltaFile(File file, int version) {
		this.file = file;
		this.version = version;
	}

	public File getFile() {
		return file;
	}

	public int getVersion() {
		return version;
	}

}
