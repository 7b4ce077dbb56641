/*
 * Builds the section filter for one class from the local database: a single shared entry for all
 * sections heads the list, followed by each section of the class that has at least one summary row
 * in the chosen period.
 */
package helpers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import main.SqliteConnection;

/** A section (فصل) of a class. */
public class Fasel extends NamedEntry {

    /**
     * One shared instance, so the same object heads every list that loadAvailableWithAll returns.
     */
    public static final Fasel ALL = new Fasel(0, "الكل");

    public Fasel(int id, String name) {
        super(id, name);
    }

    /** ALL first, then the class's sections with summaries in the period (any when null). */
    public static List<Fasel> loadAvailableWithAll(Integer periodId, Integer safId) {
        List<Fasel> list = new ArrayList<>();
        list.add(ALL);

        // The period is bound twice, once for the IS NULL test and once for the comparison, so a
        // null period matches summaries of any period.
        String sql = "SELECT f.fasel_id, f.fasel_num FROM fasels f "
                + "WHERE f.saf_id = ? "
                + "  AND EXISTS (SELECT 1 FROM student_summary ss WHERE ss.fasel_id = f.fasel_id "
                + "              AND (? IS NULL OR ss.period_id = ?)) "
                + "ORDER BY f.fasel_num, f.fasel_id";

        try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setObject(1, safId);
            ps.setObject(2, periodId);
            ps.setObject(3, periodId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The label is built from the section number, so fasel_num 3 shows as "الفصل
                    // 3".
                    list.add(new Fasel(rs.getInt(1), "الفصل " + rs.getInt(2)));
                }
            }
        } catch (SQLException e) {
            // On a database error the list is still returned, holding ALL plus any rows read
            // before the failure.
            e.printStackTrace();
        }
        return list;
    }
}
