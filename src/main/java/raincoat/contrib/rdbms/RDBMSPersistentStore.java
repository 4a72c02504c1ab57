/*
 * Writes tuples as rows of one table and reads a single row back, both through one RDBMSConnection
 * that stays open between calls. write builds an INSERT whose column list is the tuple's field
 * names and which has one placeholder per value, then binds the values in order. read builds a
 * SELECT of the requested fields with an optional raw WHERE condition and returns the first row's
 * columns. Both methods print any SQLException and rethrow it as an IOException without a cause.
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

import raincoat.api.PersistentStore;

public class RDBMSPersistentStore implements PersistentStore {

	private RDBMSConnection rdbmsConnection;
	private String table;

	public RDBMSPersistentStore(String url, String username, String password, String table) {
		rdbmsConnection = new RDBMSConnection(url, username, password);
		this.table = table;
	}

	public boolean write(Tuple tuple) throws IOException {
		try {
			Connection connection = rdbmsConnection.getConnection();
			String query = new StringBuilder("INSERT INTO ")
			.append(table).append(" ( ")
			.append(fieldsAsString(tuple.getFields())).append(" ) ")
			.append(" VALUES (")
			.append(questionMarks(tuple.getValues().size())).append(");")
			.toString();
			PreparedStatement prep = connection.prepareStatement(query);
			// The statement is closed after each write; the connection is kept for the next one.
			try {
				// JDBC parameters are numbered from 1 while tuple values start at 0, hence the i -
				// 1 offset.
				for (int i = 1; i <= tuple.getValues().size(); i++) {
					// Strings are bound with setString, and all other values go through setObject,
					// which leaves the SQL type mapping to the driver.
					if (tuple.getValue(i - 1) instanceof String) {
						prep.setString(i, (String) tuple.getValue(i - 1));
					} else {
						prep.setObject(i, tuple.getValue(i - 1));
					}
				}
				return prep.execute();
			} finally {
				prep.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new IOException();
		}
	}

	/**
	 * Joins names as "a, b, " and cuts at the last comma, giving "a, b"; empty Fields leave no
	 * comma, so substring(0, -1) throws StringIndexOutOfBoundsException.
	 */
	private String fieldsAsString(Fields fields) {
		String names = "";
		for (String field : fields) {
			names = new StringBuilder(names).append(field).append(", ").toString();
		}
		int lastComma = names.lastIndexOf(",");
		return names.substring(0, lastComma);
	}

	/**
	 * For 3 this builds "?, ?, ?, " and trims it to "?, ?, ?"; a count of 0 throws
	 * StringIndexOutOfBoundsException in the same way.
	 */
	private String questionMarks(int numberOfQuestionMarks) {
		String marks = "";
		for (int i = 0; i < numberOfQuestionMarks; i++) {
			marks = new StringBuilder(marks).append("?, ").toString();
		}
		int lastComma = marks.lastIndexOf(",");
		return marks.substring(0, lastComma);
	}

	public Values read(Fields fields, String condition) throws IOException {
		try {
			Connection connection = rdbmsConnection.getConnection();
			String query = new StringBuilder("SELECT ")
			.append(fieldsAsString(fields))
			.append(" FROM ")
			.append(table)
			.toString();
			// The condition is appended verbatim as SQL text, and LIMIT 1 is added only when a
			// condition is given.
			if (condition != null) {
				query = new StringBuilder(query).append(" WHERE ").append(condition).append(" LIMIT 1;").toString();
			}
			PreparedStatement prep = connection.prepareStatement(query);
			// Closing the statement closes its result set.
			try {
				ResultSet result = prep.executeQuery();
				ResultSetMetaData meta = result.getMetaData();
				Values values = new Values();
				// Only the first row's columns are collected, in SELECT order.
				result.first();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					values.add(result.getObject(i));
				}
				return values;
			} finally {
				prep.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new IOException();
		}
	}

}
