/*
 * Spring bean that migrates the database at startup. Once its properties are set, it opens a
 * Hibernate session, loads every Module and, for each one, runs the SQL delta scripts in that
 * module's directory whose versions exceed the module's stored migration version. getStatements
 * splits each script into statements, which run in version order through one JDBC Statement on the
 * session's connection. The module's version is raised after each script. All deltas of one module
 * share a single transaction. The session field is opened and closed inside afterPropertiesSet, so
 * processMigration works only when called from there.
 */
package soldelix.openshop.tools.migration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;
import net.sf.hibernate.Transaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;

import soldelix.openshop.core.config.module.Module;

public class MigrationUpdater implements InitializingBean {

    /** The logger */
    private static final Log log = LogFactory.getLog(MigrationUpdater.class);

    /**
     * Must be set before Spring initialises the bean, because afterPropertiesSet opens its session
     * from it.
     */
    private SessionFactory sessionFactory;
        
    /**
     * Base directory of the modules; each module's migration path is appended to its file path as
     * plain text.
     */
    private Resource modulesPath;
    
    /**
     * Delta scripts must be named prefix_N.sql, for example migration_3.sql with this default.
     */
    private String migrationFilePrefix = "migration";
    
    /**
     * Passed to StringTokenizer, so each character of this string acts as a delimiter on its own.
     */
    private String stmtSeparator = ";";

    /**
     * Shared with processMigration and valid only while afterPropertiesSet runs.
     */
    private Session session;

    /**
     * Spring calls this after all setters. An exception thrown here, from any module's migration,
     * propagates out and fails bean creation.
     */
    public void afterPropertiesSet() throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("MigrationUpdater initialization");
        }

        if (log.isDebugEnabled()) {
            log.debug("Try to open a hibernate session");
        }
        session = sessionFactory.openSession();

        if (log.isDebugEnabled()) {
            log.debug("Open a hibernate session finished");
        }

        try {
            // Every Module row is loaded; the HQL sets no order, so modules are migrated in the
            // order the query returns them.
            final List moduleCollection = session.find("from soldelix.openshop.core.config.module.Module");
            final Iterator moduleIterator = moduleCollection.listIterator();

            if (log.isDebugEnabled()) {
                log.debug("Start updating database with migration scripts.");
            }

            while (moduleIterator.hasNext()) {
                final Module module = (Module) moduleIterator.next();

                if (log.isDebugEnabled()) {
                    log.debug("migrationVersion: " + module.getMigrationVersion());
                    log.debug("migrationFilePath: " + module.getMigrationFilePath());
                    log.debug("technicalModule: " + module.isTechnicalModule());
                }

                // An exception from one module leaves the loop, so later modules are skipped;
                // modules already committed keep their new versions.
                processMigration(module);
            }
        
            if (log.isDebugEnabled()) {
                log.debug("Database updating finished.");
            }

            // Runs only when every module succeeded; the finally block closes the session on both
            // paths.
            session.flush();
        } finally {
            session.close();
        }
    }
    
    /**
     * Finds the module's pending deltas and runs them in ascending version order inside one
     * transaction, committing only if all of them ran.
     */
    private void processMigration(Module module)
            throws SQLException, IOException, HibernateException {

        final int fromVersion = module.getMigrationVersion();
        Transaction tx = null;
        Statement stm = null;
        boolean migrated = false;
        // DeltaLocation rejects a path that is missing or not a directory with
        // IllegalArgumentException, which ends the whole run.
        final File deltaDir = getModuleDirectory(module
                .getMigrationFilePath());
        final DeltaLocation loc = new DeltaLocation(deltaDir, migrationFilePrefix);
        // The list is sorted ascending and holds only versions above fromVersion: stored version 3
        // with files 1 to 5 yields deltas 4 and 5.
        final List deltas = loc.getDeltas(fromVersion);
        
        if (deltas.isEmpty()) {
            log.info("No updates available for group " + module.getName()
                            + ". Current version is " + fromVersion + ".");
        } else {
            try {
                Connection conn = null;
                try {
                    tx = session.beginTransaction();
                    conn = session.connection();
                } catch (HibernateException ex) {
                    // tx is still null if beginTransaction itself failed, which tells the two
                    // failure points apart in the log.
                    if (tx == null) {
                        log.error("Could not begin hibernate transaction.");
                    } else {
                        log.error("Could not get a connection to the database.");
                    }
                    throw ex;
                }
                // One Statement is reused for every script of this module and closed in the
                // finally block.
                stm = conn.createStatement();
                int lastVersion = fromVersion;
                log.info("Migration script directory: " + deltaDir);
                for (final Iterator deltaIt = deltas.iterator(); deltaIt
                        .hasNext();) {
                    final DeltaFile df = (DeltaFile) deltaIt.next();
                    log.info("");
                    final String msg = "Migrating from version " + lastVersion
                            + " to version " + df.getVersion();
                    log.info(msg);
                    log.info(underline(msg));
                    final List sqls = getStatements(df.getFile(), stmtSeparator);
                    for (final Iterator stmIter = sqls.iterator(); stmIter.hasNext();) {
                        final String s = (String) stmIter.next();
                        log.info("Statement: " + s);
                        // A failing statement throws SQLException, skipping the migrated flag so
                        // the transaction is rolled back.
                        stm.executeUpdate(s);
                    }
                    module.setMigrationVersion(df.getVersion());
                    try {
                        // A failure to save is only logged; the loop goes on with the next delta.
                        session.saveOrUpdate(module);
                    } catch (HibernateException ex) {
                        log.error("Could not save or update module with the new migration version.");
                    }
                    log.info("");
                    lastVersion = df.getVersion();

                }
                // Reached only when every delta and every statement ran without an exception.
                migrated = true;
            } finally {
                // Only a migration that ran to its end is committed; after a failure every
                // statement of the module's deltas is rolled back.
                try {
                    if (tx != null && migrated) {
                        tx.commit();
                    } else if (tx != null) {
                        tx.rollback();
                    }
                } catch (HibernateException ex) {
                    log.error("Could not close hibernate transaction.");
                }
                try {
                    if (stm != null) {
                        // A failure while closing the statement is ignored so it cannot hide the
                        // original exception.
                        stm.close();
                    }
                } catch (SQLException ex) {
                }
            }
        }
    }
            
    /**
     * Builds a row of dashes as long as the text, e.g. 5 characters give "-----", to underline a
     * log heading.
     */
    private static String underline(String text) {
        int length = text.length();
        final StringBuffer buffer = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            buffer.append("-");
        }
        return buffer.toString();
    }
        
	/**
	 * Lines are trimmed, and a line is dropped only when it starts with #. The rest are joined
	 * with newlines and split on the separator characters. Empty pieces are discarded: "a;;b;"
	 * gives "a" and "b".
	 */
	private List getStatements(File file, String separator) throws IOException {
        //Read the whole file as a single String and strip comments        
        final StringBuffer buffer = new StringBuffer();
        final BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.startsWith("#")) {
                	buffer.append(line).append("\n");                    
                }
            }
        }
        finally {
            try {
                reader.close();
            } catch (IOException ignore) {}
        }        
        //Parse into separate statements
        final StringTokenizer tokenizer = new StringTokenizer(buffer.toString(), separator);
        // countTokens only presizes the list; empty tokens may still be dropped below.
        final ArrayList statements = new ArrayList(tokenizer.countTokens());
        while (tokenizer.hasMoreTokens()) {
            final String s = tokenizer.nextToken().trim();
            if (s.length() > 0) {
            	statements.add(s);
            }
        }        
        return statements;
    }
        
    private File getModuleDirectory(String path) throws IOException {		
		// Plain concatenation inserts no separator: "/opt/modules" plus "/shop" gives
		// "/opt/modules/shop". getFile throws IOException when the resource is not a file.
		return new File(modulesPath.getFile() + path);
    }
    
    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public void setMigrationFilePrefix(String migrationFilePrefix) {
        this.migrationFilePrefix = migrationFilePrefix;
    }
    
	public void setStmtSeparator(String stmtSeparator) {
		this.stmtSeparator = stmtSeparator;
	}
    
    public void setModulesPath(Resource modulesPath) {
        this.modulesPath = modulesPath;
    }

}
