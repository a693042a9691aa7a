package soldelix.openshop.tools.migration;

import static org.junit.Assert.assertEquals;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Starts the example's Spring context on an in-memory HSQLDB database with two stored modules.
 */
public class MigrationUpdaterTest {

	@Test
	public void migratesPendingModuleAndLeavesCurrentOne() throws Exception {
		System.setProperty("db.driver", "org.hsqldb.jdbc.JDBCDriver");
		System.setProperty("db.url", "jdbc:hsqldb:mem:migration");
		System.setProperty("db.userid", "SA");
		System.setProperty("db.password", "");
		System.setProperty("modules.path", "file:src/test/resources/deltas");
		final Statement db = DriverManager.getConnection("jdbc:hsqldb:mem:migration", "SA", "")
				.createStatement();
		db.execute("create table module (id bigint primary key, name varchar(20), "
				+ "migration_file_path varchar(20), migration_version integer, technical_module boolean)");
		db.execute("insert into module values (1, 'pending', '/core', 1, false)");
		db.execute("insert into module values (2, 'current', '/core', 10, true)");

		new FileSystemXmlApplicationContext("example/migration.xml").close();

		final ResultSet rs = db.executeQuery("select migration_version from module order by id");
		rs.next();
		assertEquals(10, rs.getInt(1));
		rs.next();
		assertEquals(10, rs.getInt(1));
		final ResultSet items = db.executeQuery("select count(*) from item");
		items.next();
		assertEquals(2, items.getInt(1));
	}

}
