package helpers;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The report model that both pages fill for their PDF and Word exports. The exporter classes
 * extend it, so ComparePeriodsPdf.ReportData and GeneralAcademicWord.ReportData are one type.
 */
public abstract class ReportModel {

    /** The general-academic report adds its overall columns (المعدل, التقدير). */
    static final String GENERAL_ACADEMIC_MARKER = "GENERAL_ACADEMIC_EXPORT";

    /**
     * Which values the cells hold; in the PDF only SCORES adds maxima to the headers.
     */
    public enum DataKind {
        SCORES, PERCENT, GRADES
    }

    public static class Header {
        public String title;
        public String rightHeaderHtml;
        public String leftHeaderHtml;
    }

    public static class ReportData {
        public final Header header = new Header();
        public DataKind dataKind;
        public List<String> subjects = new ArrayList<>();
        public final Map<String, Double> maxScoreBySubject = new LinkedHashMap<>();
        public final List<StudentRow> students = new ArrayList<>();
        /**
         * Only GENERAL_ACADEMIC_MARKER adds the two overall columns; any other value, null
         * included, leaves them out.
         */
        public String reportMarker;
    }

    public static class StudentRow {
        /**
         * Package-private: reportCells reads them.
         */
        final int no;
        final String name;
        public final Map<String, String> scoresBySubject = new LinkedHashMap<>();
        /**
         * Keyed by subject name like scoresBySubject; the PDF colours its cells from these grades.
         */
        public final Map<String, String> rawGradesBySubject = new LinkedHashMap<>();
        public Double overallPct;
        public String overallGrade;

        public StudentRow(int no, String name) {
            this.no = no;
            this.name = name;
        }
    }

    static boolean isGeneralAcademic(ReportData r) {
        return GENERAL_ACADEMIC_MARKER.equals(r.reportMarker);
    }

    /** Number, name, the subjects in order (each with its maximum when maxOf gives one), overall. */
    static List<String> reportHeaders(ReportData r, Function<String, Double> maxOf) {
        // reportCells must add entries in this same order and count, because the exporters index
        // both lists together.
        List<String> out = new ArrayList<>(List.of("الرقم", "اسم الطالب/ة"));
        for (String s : r.subjects) {
            out.add(withMax(s, maxOf.apply(s)));
        }
        if (isGeneralAcademic(r)) {
            out.add("المعدل");
            out.add("التقدير");
        }
        return out;
    }

    /** The row's texts in the order of reportHeaders: the cells are what the page showed. */
    static List<String> reportCells(ReportData r, StudentRow s) {
        // The number always prints; a null name becomes an empty cell.
        List<String> out = new ArrayList<>(List.of(String.valueOf(s.no), s.name == null ? "" : s.name));
        for (String subject : r.subjects) {
            // A subject with no entry gives an empty cell, so every row has one cell per subject.
            out.add(s.scoresBySubject.getOrDefault(subject, ""));
        }
        if (isGeneralAcademic(r)) {
            out.add(s.overallPct == null ? "" : number(s.overallPct));
            out.add(s.overallGrade == null ? "" : s.overallGrade);
        }
        return out;
    }

    static String withMax(String header, Double max) {
        // withMax("Math", 50.0) gives "Math (50)".
        return max == null ? header : header + " (" + number(max) + ")";
    }

    /** Two decimals at most, trailing zeros dropped, as the pages show numbers. */
    static String number(double v) {
        // 12.345 gives 12.35 and 50.0 gives 50; toPlainString avoids the 5E+1 that
        // stripTrailingZeros leaves.
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
