/*
 * Drives the contrib operations through FunctionBolt, with Captured as the collector, and checks
 * what each one emits and acks. The RDBMS tests each create their own table holding two rows. One
 * test looks rows up by a chosen field. The other persists a tuple and reads it back through the
 * persistent store.
 */
package raincoat.contrib;

import static org.junit.Assert.assertEquals;

import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Values;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.Test;

import raincoat.Captured;
import raincoat.builder.PipelineTuple;
import raincoat.contrib.input_splitter.InputSplitterOperation;
import raincoat.contrib.rdbms.RDBMSOperation;
import raincoat.contrib.rdbms.RDBMSPersistentStore;
import raincoat.contrib.rdbms.RDBMSPersistor;
import raincoat.storm.FunctionBolt;

/**
 * The RDBMS tests run against the MariaDB server on 127.0.0.1:3306 that .ci/run starts, with the
 * database raincoat and the user raincoat made there.
 */
public class ContribTest {
	static final String URL = "jdbc:mysql://127.0.0.1:3306/raincoat";

	/**
	 * Prepares the bolt with no config or context, only the collector, then executes the tuples in
	 * order. The returned Captured holds everything the bolt emitted and acked.
	 */
	static Captured run(FunctionBolt bolt, PipelineTuple... tuples) {
		Captured out = new Captured();
		bolt.prepare(null, null, out.collector());
		for (PipelineTuple tuple : tuples) {
			bolt.execute(tuple);
		}
		return out;
	}

	/**
	 * A nanoTime suffix makes a new table on every call, so tests never see each other's rows. The
	 * columns must include firstname and lastname, which the two inserted rows fill.
	 */
	static String table(String columns) throws Exception {
		String table = "people" + System.nanoTime();
		Connection connection = DriverManager.getConnection(URL, "raincoat", "raincoat");
		Statement statement = connection.createStatement();
		statement.execute("CREATE TABLE " + table + " (" + columns + ")");
		// A single statement inserts both rows through bound parameters.
		PreparedStatement insert = connection.prepareStatement("INSERT INTO " + table + " (firstname, lastname) VALUES (?, ?), (?, ?)");
		insert.setString(1, "ada");
		insert.setString(2, "lovelace");
		insert.setString(3, "alan");
		insert.setString(4, "turing");
		insert.execute();
		connection.close();
		return table;
	}

	@Test
	public void inputSplitterTypesEachItem() {
		FunctionBolt bolt = new FunctionBolt(new InputSplitterOperation(new Fields("number", "name")));
		// Items are separated by commas and written as value:type, so "12:integer" becomes the
		// Integer 12 and "foo:string" stays a String.
		Captured out = run(bolt, new PipelineTuple("s", new Fields("line"), new Values("12:integer,foo:string")));
		assertEquals(Arrays.asList(new Values(12, "foo")), out.emitted);
	}

	@Test
	public void rdbmsOperationLooksUpTheRow() throws Exception {
		String table = table("firstname VARCHAR(20), lastname VARCHAR(20)");
		RDBMSOperation lookup = new RDBMSOperation(new Fields("firstname"), "127.0.0.1", 3306, "raincoat", "raincoat", "raincoat", table, "firstname");
		// The declared output fields list the other column first, then the lookup field.
		assertEquals(new Fields("lastname", "firstname").toList(), lookup.getFields().toList());
		Captured out = run(new FunctionBolt(lookup), new PipelineTuple("s", new Fields("firstname"), new Values("ada")),
				new PipelineTuple("s", new Fields("firstname"), new Values("grace")));
		// Only ada has a row, so one tuple is emitted. Grace matches none, yet both input tuples
		// are acked.
		assertEquals(Arrays.asList(new Values("ada", "lovelace")), out.emitted);
		assertEquals(2, out.acked.size());
		// The row is found by the operation's own field.
		RDBMSOperation byLastname = new RDBMSOperation(new Fields("lastname"), "127.0.0.1", 3306, "raincoat", "raincoat", "raincoat", table, "lastname");
		out = run(new FunctionBolt(byLastname), new PipelineTuple("s", new Fields("lastname"), new Values("turing")));
		assertEquals(Arrays.asList(new Values("alan", "turing")), out.emitted);
	}

	@Test
	public void rdbmsPersistorWritesRowsThatTheStoreReads() throws Exception {
		String table = table("firstname VARCHAR(20), lastname VARCHAR(20), age INT");
		Captured out = run(new FunctionBolt(new RDBMSPersistor(URL, "raincoat", "raincoat", table)),
				new PipelineTuple("s", new Fields("firstname", "lastname", "age"), new Values("grace", "hopper", 85)));
		assertEquals(0, out.emitted.size());
		RDBMSPersistentStore store = new RDBMSPersistentStore(URL, "raincoat", "raincoat", table);
		// The persistor emits nothing. The store returns the requested columns, hopper and 85,
		// from the row that matches the SQL condition text.
		assertEquals(new Values("hopper", 85), store.read(new Fields("lastname", "age"), "firstname = 'grace'"));
	}
}
