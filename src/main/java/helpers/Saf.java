package helpers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import main.SqliteConnection;

/** A class (صف) of the school's stage. */
public class Saf extends NamedEntry {

    public Saf(int id, String name) {
        super(id, name);
    }

    /**
     * "الكل" first, then the classes of the newest school's stage that have summaries in the
     * period (any period when null), by saf_order. Without a school the stage is not filtered.
     */
    public static List<Saf> loadAvailableWithAll(Integer periodId) {
        List<Saf> list = new ArrayList<>();
        // Id 0 is the entry for every class, always first.
        list.add(new Saf(0, "الكل"));

        // The class's stage is compared with the newest school's stage. With no school row the
        // subquery is null, and each class is compared with its own stage instead.
        String sql = "SELECT sa.saf_id, sa.saf_name FROM safs sa "
                + "WHERE COALESCE((SELECT stage_id FROM schools ORDER BY school_id DESC LIMIT 1), sa.stage_id) = sa.stage_id "
                + "  AND EXISTS (SELECT 1 FROM student_summary ss WHERE ss.saf_id = sa.saf_id "
                + "              AND (? IS NULL OR ss.period_id = ?)) "
                + "ORDER BY sa.saf_order, sa.saf_id";

        try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql)) {
            // The period is bound twice: once for the null test and once for the comparison.
            ps.setObject(1, periodId);
            ps.setObject(2, periodId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(new Saf(rs.getInt(1), rs.getString(2)));
                }
            }
        } catch (SQLException e) {
            // After an error the list holds the first entry and any rows read before the error.
            e.printStackTrace();
        }
        return list;
    }
}
