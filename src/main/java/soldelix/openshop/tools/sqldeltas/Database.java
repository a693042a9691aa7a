package soldelix.openshop.tools.sqldeltas;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.DataType;

/**
 * Ant nested element describing the database that holds the versioning table. Attribute names
 * follow Ant's own sql task.
 */
public class Database extends DataType {

	private String driver;
	private String url;
	private String userid;
	private String password;
	/**
	 * Table with one row per group name and its version, as the tests create it.
	 */
	private String versioningTable;

	/**
	 * Set by connection() and then reused by every caller of this element.
	 */
	private Connection connection;

	/**
	 * Opens the connection on the first call, with auto-commit off, and returns the same one on
	 * every later call.
	 */
	public Connection connection() throws SQLException {
		// If loading the driver or getConnection fails, connection stays null, so the next call
		// tries again.
		if ( connection == null ) {
			try {
				// Loaded here, so a driver on the taskdef's classpath registers itself.
				Class.forName(driver);
			} catch (ClassNotFoundException ex) {
				// BuildException is unchecked, so it passes through although only SQLException is
				// declared.
				throw new BuildException( "Driver " + driver + " was not found", ex );
			}
			connection = DriverManager.getConnection(url, userid, password);
			// With auto-commit off, statements stay uncommitted until the caller commits or rolls
			// back.
			connection.setAutoCommit(false);
		}
		return connection;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getVersioningTable() {
		return versioningTable;
	}

	public void setVersioningTable(String versioningTable) {
		this.versioningTable = versioningTable;
	}

}
