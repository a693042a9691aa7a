/*
 * Each test stores module rows in its own in-memory HSQLDB database, starts and closes the
 * example's Spring context, then reads the rows back to check what start-up migrated.
 * moduleDatabase sets the system properties naming that database and the delta folder, so it must
 * run before the context starts.
 */
package soldelix.openshop.tools.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Starts the example's Spring context on in-memory HSQLDB databases with stored modules.
 */
public class MigrationUpdaterTest {

	@Test
	public void migratesPendingModuleAndLeavesCurrentOne() throws Exception {
		// Module 1 sits at version 1 and module 2 already at 10 in the same folder; both reading
		// 10 afterwards shows that only the first one moved.
		final Statement db = moduleDatabase("jdbc:hsqldb:mem:migration");
		db.execute("insert into module values (1, 'pending', '/core', 1, false)");
		db.execute("insert into module values (2, 'current', '/core', 10, true)");

		new FileSystemXmlApplicationContext("example/migration.xml").close();

		final ResultSet rs = db.executeQuery("select migration_version from module order by id");
		rs.next();
		assertEquals(10, rs.getInt(1));
		rs.next();
		assertEquals(10, rs.getInt(1));
		// The test creates no item table, so this count relies on start-up having created it.
		final ResultSet items = db.executeQuery("select count(*) from item");
		items.next();
		assertEquals(2, items.getInt(1));
	}

	@Test
	public void failingStatementRollsBackTheModulesMigration() throws Exception {
		final Statement db = moduleDatabase("jdbc:hsqldb:mem:failing");
		db.execute("create table item (name varchar(20))");
		// The item table and version 0 exist beforehand, so zero items and an unchanged version
		// below show that the whole migration was undone.
		db.execute("insert into module values (1, 'failing', '/failing', 0, false)");

		try {
			new FileSystemXmlApplicationContext("example/migration.xml").close();
			fail("Start-up went on after a failing statement");
		} catch (BeanCreationException expected) {
		}

		final ResultSet items = db.executeQuery("select count(*) from item");
		items.next();
		assertEquals(0, items.getInt(1));
		final ResultSet rs = db.executeQuery("select migration_version from module");
		rs.next();
		assertEquals(0, rs.getInt(1));
	}

	private static Statement moduleDatabase(String url) throws Exception {
		// System properties are JVM-wide, so each test sets them again for its own URL.
		System.setProperty("db.driver", "org.hsqldb.jdbc.JDBCDriver");
		System.setProperty("db.url", url);
		System.setProperty("db.userid", "SA");
		System.setProperty("db.password", "");
		System.setProperty("modules.path", "file:src/test/resources/deltas");
		final Statement db = DriverManager.getConnection(url, "SA", "").createStatement();
		db.execute("create table module (id bigint primary key, name varchar(20), "
				+ "migration_file_path varchar(20), migration_version integer, technical_module boolean)");
		return db;
	}

}
