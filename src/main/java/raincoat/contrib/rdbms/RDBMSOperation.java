/*
 * Enriches each tuple with one row of a MySQL table, looked up by the value of a chosen key field.
 * The constructor builds a jdbc:mysql URL, reads the table's column names from a one-row query to
 * form the output fields, then drops that connection. performOperation uses a separate lookup
 * connection for a parameterised select on the key and stores every column of the matched row, in
 * table order, for getOutputValues. getOutputValues must therefore follow a successful
 * performOperation.
 */
package raincoat.contrib.rdbms;

import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Tuple;
import backtype.storm.tuple.Values;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import raincoat.api.Operation;
import raincoat.api.OperationType;
import raincoat.api.Window;
import raincoat.api.PersistentStore;
import raincoat.storm.Tuples;

public class RDBMSOperation implements Operation<Tuple> {

	/**
	 * Used only inside the constructor to read column metadata; it is set to null once the
	 * constructor finishes.
	 */
	private RDBMSConnection connection;
	/**
	 * Serves every lookup in performOperation and is not closed between calls.
	 */
	private RDBMSConnection lookupConnection;
	private String table;
	private PersistentStore persistentStore;
	/**
	 * The base "select * from <table>" shared by the metadata probe and each lookup.
	 */
	private String query;
	private String dbClass = "com.mysql.jdbc.Driver";
	/**
	 * The table's columns minus the key field, followed by any input fields not already present;
	 * with columns id,name,age, key id and inputs id,score this gives name, age, id, score.
	 */
	private Fields fields;
	private Values values;
	private String field;

	public RDBMSOperation(Fields inputFields, String host, int port, String databaseName, String username, String password, String table, String field) throws ClassNotFoundException {
		String dbUrl = new StringBuilder().append("jdbc:mysql://").append(host).append(":").append(port).append("/").append(databaseName).toString();
		connection = new RDBMSConnection(dbUrl, username, password);
		persistentStore = new RDBMSPersistentStore(dbUrl, username, password, table);
		lookupConnection = new RDBMSConnection(dbUrl, username, password);
		this.table = table;
		this.field = field;
		query = new StringBuilder("select * from ").append(table).toString();
		try {
			// Loads the MySQL driver class; ClassNotFoundException reaches the caller through the
			// constructor's throws clause, while instantiation errors are only printed.
			Class.forName(dbClass).newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		try {
			Connection connection  = this.connection.getConnection();
			// "limit 0, 1" returns at most one row, since only the result's metadata is needed
			// here.
			PreparedStatement prpstm = connection.prepareStatement(new StringBuilder(query).append(" limit 0, 1").toString());
			ResultSet rs = prpstm.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();
			List<String> fields = new ArrayList<String>();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				// The key column is left out here; it comes back only if it is also one of the
				// input fields.
				if (!meta.getColumnName(i).equals(this.field)) {
					fields.add(meta.getColumnName(i));
				}
			}
			for (String aField : inputFields) {
				if (fields.contains(aField)) {
					continue;
				}
				fields.add(aField);
			}
			this.fields = new Fields(fields);
			connection.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		this.connection = null;
	}

	@Override
	public void init(Map conf, Window<?> window) {}

	@Override
	public boolean performOperation(Tuple tuples) {
		try {
			Object value = tuples.getValueByField(field);
			Connection connection = lookupConnection.getConnection();
			// The key field name and table are placed directly into the SQL text; only the key
			// value is bound as a parameter.
			String sql = new StringBuilder(query)
			.append(" WHERE ").append(field).append(" = ? LIMIT 1;")
			.toString();
			PreparedStatement prep = connection.prepareStatement(sql);
			// Closing the statement closes its result set; the connection is kept for the next lookup.
			try {
				// Integer keys are bound with setInt; any other value is bound as its
				// String.valueOf text, so a null key becomes "null".
				if (value instanceof Integer) {
					prep.setInt(1, (Integer) value);
				} else {
					prep.setString(1, String.valueOf(value));
				}
				ResultSet result = prep.executeQuery();
				ResultSetMetaData meta = result.getMetaData();
				Values values = new Values();
				// The cursor is moved to the single row that LIMIT 1 allows before the columns are
				// read.
				result.first();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					values.add(result.getObject(i));
				}
				// The stored values change only on success, so a failed lookup leaves the previous
				// row in place.
				this.values = values;
				return true;
			} finally {
				prep.close();
			}
		} catch (SQLException e) {
			// SQL failures are printed and reported as false rather than thrown.
			e.printStackTrace();
			return false;
		}
	}

	public Values getValues() {
		throw new Error("Not supported");
	}

	@Override
	public Fields getFields() {
		return fields;
	}

	@Override
	public OperationType getInputType() {
		return OperationType.SingleTupleOperation;
	}

	@Override
	public Tuples getAnchoringTuples() {
		throw new Error("Not supported");
	}

	@Override
	public List<Values> getOutputValues() {
		List<Values> out = new ArrayList<Values>();
		out.add(values);
		return out;
	}

}
