package main;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The local school database. Its file is the system property "school.db" (default school.db in
 * the working directory); the schema and reference rows are created on the first connection.
 */
public class SqliteConnection {

    /**
     * The file whose schema has already been run in this process; pointing school.db at another
     * file runs it again for that file.
     */
    private static String preparedFile;

    public static Connection connect() {
        String file = System.getProperty("school.db", "school.db");
        try {
            Connection conn = DriverManager.getConnection("jdbc:sqlite:" + file);
            // Concurrent first connections run the schema only once per file; the connection
            // itself is opened outside the lock.
            synchronized (SqliteConnection.class) {
                if (!file.equals(preparedFile)) {
                    createSchema(conn);
                    // Set only after the schema succeeds, so a failed run is tried again on the
                    // next connect.
                    preparedFile = file;
                }
            }
            return conn;
        } catch (SQLException | IOException e) {
            e.printStackTrace();
            // Null on any failure, including a schema statement that fails.
            return null;
        }
    }

    // Every statement is "IF NOT EXISTS" or "OR IGNORE", so running it on an existing file is safe.
    private static void createSchema(Connection conn) throws SQLException, IOException {
        String sql;
        try (InputStream in = SqliteConnection.class.getResourceAsStream("/db/schema.sql")) {
            sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Statement st = conn.createStatement()) {
            // Splits on every semicolon, so no statement in the schema may contain one, for
            // example inside a string literal or a trigger body.
            for (String part : sql.split(";")) {
                if (!part.isBlank()) {
                    st.executeUpdate(part);
                }
            }
        }
    }
}
