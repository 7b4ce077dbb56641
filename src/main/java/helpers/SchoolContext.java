/*
 * Reads the stage of the newest school row, by highest school_id, and gives its name in Arabic for
 * report headers.
 */
package helpers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import main.SqliteConnection;

/** The newest school row and its stage. */
public class SchoolContext {

    private final String stageName;

    private SchoolContext(String stageName) {
        this.stageName = stageName;
    }

    public static SchoolContext loadLatest() {
        // The LEFT JOIN keeps a school without a matching stage; its stage name is then null and
        // stageArabic returns "".
        String sql = "SELECT st.stage_name FROM schools sc "
                + "LEFT JOIN stages st ON st.stage_id = sc.stage_id "
                + "ORDER BY sc.school_id DESC LIMIT 1";
        try (Connection con = SqliteConnection.connect();
                PreparedStatement ps = con.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {
            // Null when there is no school row at all, as it also is on a database error.
            return rs.next() ? new SchoolContext(rs.getString(1)) : null;
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String stageArabic() {
        if (stageName == null) {
            return "";
        }
        // The name is trimmed before matching, so " Middle " gives "المرحلة المتوسطة"; any other
        // value comes back trimmed but untranslated.
        switch (stageName.trim()) {
            case "Primary":
                return "المرحلة الابتدائية";
            case "Middle":
                return "المرحلة المتوسطة";
            case "Secondary":
                return "المرحلة الثانوية";
            default:
                return stageName.trim();
        }
    }
}
