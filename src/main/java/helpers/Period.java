/*
 * Builds the period filter: an entry with id -1 standing for the last period with data comes
 * first, then every row of periods in id order.
 */
package helpers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import main.SqliteConnection;

/** A period row; id -1 stands for "the last period with data". */
public class Period extends NamedEntry {

    public Period(int id, String name) {
        super(id, name);
    }

    public static List<Period> loadWithLastOption() {
        List<Period> list = new ArrayList<>();
        // This entry is added before the query, so it is present even when the table is empty or
        // the query fails.
        list.add(new Period(-1, "آخر فترة"));

        String sql = "SELECT period_id, period_name FROM periods ORDER BY period_id";
        try (Connection con = SqliteConnection.connect();
                PreparedStatement ps = con.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                list.add(new Period(rs.getInt(1), rs.getString(2)));
            }
        } catch (SQLException e) {
            // On failure the list holds the leading entry plus any rows read so far.
            e.printStackTrace();
        }
        return list;
    }
}
