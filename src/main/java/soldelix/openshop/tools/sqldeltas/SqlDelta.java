/*
 * Ant task that takes one nested database and any number of nested groups, then runs a single
 * Updater over each group in the order they were added. SQL and IO errors are wrapped in
 * BuildException, so the first failing group stops the build.
 */
package soldelix.openshop.tools.sqldeltas;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class SqlDelta extends Task {

	private static final String TASK_NAME = "sqldelta";
	
	private Database database;
	
	private ArrayList groups = new ArrayList();
	
	public void execute() throws BuildException {

		// The constructor only stores the database, so creating it before the null check is
		// harmless.
		final Updater updater = new Updater( getProject(), database );

		if ( database == null ) throw new BuildException( "Database must be set" );

		if ( groups.isEmpty() ) {
			log( "No groups to process", Project.MSG_WARN );
		} else {
			for( Iterator it=groups.iterator(); it.hasNext(); ) {
				try {
					updater.update( (VersioningGroup) it.next() );
				} catch (SQLException ex) {
					throw new BuildException(ex);
				} catch (IOException ex) {
					throw new BuildException(ex);
				}
			}
		}
	}
	
	public Database getDatabase() {
		return database;
	}
	
	/**
	 * Only one nested database is allowed; a second one fails the build.
	 */
	public void addDatabase(Database db) {
		if ( database != null ) {
			throw new BuildException( "Database has already been set" );
		}
		database = db;
	}
	
	public void addGroup(VersioningGroup group) {
		groups.add(group);
	}
	
	public List getGroups() {
		return groups; 
	}
}
