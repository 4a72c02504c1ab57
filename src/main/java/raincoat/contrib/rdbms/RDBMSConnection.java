package raincoat.contrib.rdbms;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Travels inside serialized operations; the JDBC connection itself is opened on first use and
 * reused until it is closed.
 */
public class RDBMSConnection implements Serializable {

	private static final long serialVersionUID = 1L;
	private String url;
	private String username;
	private String password;
	private transient Connection connection;

	public RDBMSConnection(String url, String username, String password) {
		this.url = url;
		this.username = username;
		this.password = password;
	}

	public Connection getConnection() throws SQLException {
		if (connection == null || connection.isClosed()) {
			connection = DriverManager.getConnection(url, username, password);
		}
		return connection;
	}
}
