/*
 * Each test runs one target of the sqldelta-test build file and then reads the versioning table,
 * the created tables, the build log or the thrown message. The helpers version and count read the
 * first column of the first row of a query on the test's own connection.
 */
package soldelix.openshop.tools.sqldeltas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildFileRule;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

/**
 * Runs the sqldelta task from a build file against an in-memory HSQLDB database of its own per
 * test, whose versioning table holds the shop group at version 0.
 */
public class SqlDeltaTest {

	@Rule
	public BuildFileRule buildRule = new BuildFileRule();

	@Rule
	public TestName testName = new TestName();

	private Connection connection;

	@Before
	public void setUp() throws SQLException {
		// Naming the database after the method keeps the rows of one test from reaching another.
		final String url = "jdbc:hsqldb:mem:" + testName.getMethodName();
		connection = DriverManager.getConnection(url, "SA", "");
		connection.createStatement().execute(
				"create table versioning (group_name varchar(20), version integer)");
		connection.createStatement().execute("insert into versioning values ('shop', 0)");
		buildRule.configureProject("src/test/resources/sqldelta-test.xml");
		// Set after configureProject, on the loaded project, so its targets can reach this test's
		// database.
		buildRule.getProject().setProperty("db.url", url);
	}

	@Test
	public void appliesPendingDeltasOfEachGroupInNumberOrder() throws SQLException {
		// core starts at 1 and ends at 10 while shop goes from 0 to 1, each group taking only its
		// own pending deltas.
		connection.createStatement().execute("insert into versioning values ('core', 1)");
		buildRule.executeTarget("apply");
		assertEquals(10, version("core"));
		assertEquals(1, version("shop"));
		assertEquals(2, count("select count(*) from item"));
		assertEquals(1, count("select count(*) from shelf"));
	}

	@Test
	public void skipsGroupWithoutVersionRow() throws SQLException {
		buildRule.executeTarget("apply");
		assertTrue(buildRule.getLog().contains("Group named core was not found"));
		// shop still reaches 1, so a group with no versioning row is logged and skipped without
		// stopping the others.
		assertEquals(1, version("shop"));
	}

	@Test
	public void failsWithoutOneDatabase() {
		// Zero database elements and two database elements each fail with their own message.
		assertEquals("Database must be set", assertThrows(BuildException.class,
				() -> buildRule.executeTarget("no-database")).getMessage());
		assertEquals("Database has already been set", assertThrows(BuildException.class,
				() -> buildRule.executeTarget("two-databases")).getMessage());
	}

	private int version(String group) throws SQLException {
		final PreparedStatement stm = connection.prepareStatement(
				"select version from versioning where group_name = ?");
		stm.setString(1, group);
		final ResultSet rs = stm.executeQuery();
		rs.next();
		return rs.getInt(1);
	}

	private int count(String sql) throws SQLException {
		final ResultSet rs = connection.createStatement().executeQuery(sql);
		rs.next();
		return rs.getInt(1);
	}

}
