/*
 * Brings one versioning group's schema up to date. It reads the group's current version from the
 * versioning table and picks the delta files with higher versions from the group's directory. Each
 * script's statements are run, the table's version row is updated, and a commit follows each
 * delta. Progress is logged through the Ant project.
 */
package soldelix.openshop.tools.sqldeltas;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.tools.ant.Project;

public class Updater {

    /**
     * Doubled quotes in MessageFormat give literal quotes: table versions and group core give
     * select version from versions where group_name = 'core'.
     */
    private static final String SQL_VERSION_GET = 
        "select version from {0} where group_name = ''{1}''";
    
    private static final String SQL_VERSION_UPDATE = 
        "update {0} set version = {1} where group_name = ''{2}''";

    private Database database;
    
    private Project project;
    
    private Statement stm;
        
    public Updater(Project project, Database database) {
        this.project = project;
        this.database = database;
    }
    
    /**
     * Only the first matching row is used; if the group has no row, it is logged and nothing runs.
     */
    public void update(VersioningGroup group) throws SQLException, IOException {
        
        final Statement stm = database.connection().createStatement();
        try {
            final ResultSet rs = stm.executeQuery(MessageFormat.format(SQL_VERSION_GET, 
                    new Object[] { database.getVersioningTable(), group.getName() } ));
            if ( rs.next() ) {
                final int version = rs.getInt(1);
                processDeltas(group, version);
            } else {
                project.log( "Group named " + group.getName() + " was not found" );
            }
        } finally {
            // A failure while closing is ignored so it cannot hide an earlier exception.
            try { stm.close(); } catch ( SQLException ex) {}
        }    
    }
    
    /**
     * Runs each pending delta in ascending version order, updating the stored version after each
     * one.
     */
    private void processDeltas(VersioningGroup group, int fromVersion) throws SQLException, IOException {
		
        final DeltaLocation loc = new DeltaLocation(group.getDeltaDir(), group.getFilePrefix());
        
        final List deltas = loc.getDeltas(fromVersion);
        if ( deltas.isEmpty() ) {
        	project.log( "No updates available for group " + group.getName() 
        			+ ". Current version is " + fromVersion + "." );
        } else {
            // One Statement serves every script and version update of this group.
            final Statement stm = database.connection().createStatement();
            try {
                int lastVersion = fromVersion;
                for ( Iterator deltaIt = deltas.iterator(); deltaIt.hasNext(); ) {
                    final DeltaFile df = (DeltaFile) deltaIt.next();
                    project.log( "" );
                    final String msg = "Migrating from version " + lastVersion 
                    	+ " to version " + df.getVersion();
                    project.log( msg );
                    project.log( underline(msg) );
                    
                    final List sqls = getStatements( df.getFile(), group.getStatementSeparator() );
                    for ( Iterator stmIter = sqls.iterator(); stmIter.hasNext(); ) {
                        final String s = (String) stmIter.next();
                        project.log( "Statement: " + s );
                        // A failing statement throws SQLException, so later deltas never run;
                        // deltas committed before it keep their versions.
                        stm.executeUpdate( s );
                    }
                    
                    // version passed as plain digits so MessageFormat adds no grouping separators
                    stm.executeUpdate( MessageFormat.format(SQL_VERSION_UPDATE, 
                                             new Object [] { database.getVersioningTable(), 
                                             String.valueOf(df.getVersion()), group.getName() } ) );
                    // Commit happens once per delta, after its version row is updated, so a rerun
                    // resumes from the first delta not yet recorded.
                    database.connection().commit();
					project.log( "" );
	               	lastVersion = df.getVersion();
                }
            } finally {
                try { stm.close(); } catch ( SQLException ex) {}
            }
        }
    }
    
    /**
     * Builds a row of dashes as long as the text, to underline a log heading.
     */
    private static String underline(String text) {
        int length = text.length();
        final StringBuffer buffer = new StringBuffer(length);
        for (int i=0; i<length; i++) {
            buffer.append("-");
        }
        return buffer.toString();
    }

	/**
	 * Trimmed lines starting with # are dropped, and the rest are joined with newlines. The text
	 * is split on each separator character, and empty pieces are discarded.
	 */
	private List getStatements(File file, String separator) throws IOException {
                
	    //Read the whole file as a single String and strip comments
	    final StringBuffer buffer = new StringBuffer();
        final BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
    	    String line;
    	    while ( (line=reader.readLine())!=null ) {
    	        line = line.trim();
                if ( !line.startsWith("#") ) {
                	buffer.append(line).append("\n");                    
                }
    	    }
    	} finally {
    	    try { reader.close(); } catch ( IOException ignore ) {}
    	}        
    	//Parse into separate statements
        final StringTokenizer tokenizer = new StringTokenizer(buffer.toString(), separator);
        final ArrayList statements = new ArrayList(tokenizer.countTokens());
        while ( tokenizer.hasMoreTokens() ) {
            final String s = tokenizer.nextToken().trim();
            if (s.length() > 0) {
                statements.add(s);
            }
        }
        return statements;
    }
}
