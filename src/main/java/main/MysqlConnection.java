package main;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The school's account on the product's licence server. URL, user and password are the system
 * properties account.db.url, account.db.user and account.db.password; the defaults point at this
 * machine. Returns null when no connection can be made.
 */
public class MysqlConnection {

    public static Connection connect() {
        // The default URL's timeouts are in milliseconds: 3 s to connect and 10 s per socket read.
        String url = System.getProperty("account.db.url",
                "jdbc:mysql://localhost:3306/school_accounts?connectTimeout=3000&socketTimeout=10000");
        try {
            return DriverManager.getConnection(url,
                    System.getProperty("account.db.user", "school"),
                    System.getProperty("account.db.password", ""));
        } catch (SQLException e) {
            System.err.println("Account server not reached: " + e.getMessage());
            // Callers get null instead of an exception and must check it before use.
            return null;
        }
    }
}
