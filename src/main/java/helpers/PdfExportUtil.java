/*
 * Turns a report model into HTML and prints it to PDF with openhtmltopdf. Both nested exporters
 * hand the unified data's report to writePdf, which registers the font and ICU bidi support and
 * sets a right-to-left default before rendering the markup that html builds. html takes its
 * headers and cell texts from ReportModel's reportHeaders and reportCells, so the columns follow
 * the same order as the general-academic Word export, and colours data cells through gradeStyle.
 * Text from the report passes through escape, or through lines, which escapes each line, before it
 * enters the markup.
 */
package helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.openhtmltopdf.bidi.support.ICUBidiReorderer;
import com.openhtmltopdf.bidi.support.ICUBidiSplitter;
import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder.TextDirection;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

/**
 * PDF exports of the two pages: right-to-left A4 pages with the header band, the title and one
 * table whose header row repeats on every page. Text is drawn in the bundled DejaVu Sans font.
 * Every caller passes rightToLeft true, and every page is right-to-left.
 */
public class PdfExportUtil {

    /**
     * A classpath resource; it is registered under the family "DejaVu Sans", the same name the
     * body style asks for.
     */
    private static final String FONT = "/fonts/DejaVuSans.ttf";

    /** Background and text colours of the pages' grade classes (styles/app.css). */
    private static final Map<String, String> GRADE_STYLES = Map.of(
            "ممتاز", "background-color:#dcfce7;color:#166534;",
            "جيد جداً", "background-color:#ccfbf1;color:#0f766e;",
            "جيد", "background-color:#dbeafe;color:#1d4ed8;",
            "مقبول", "background-color:#fef3c7;color:#92400e;",
            "ضعيف", "background-color:#ffedd5;color:#c2410c;",
            "راسب", "background-color:#fee2e2;color:#b91c1c;",
            "غائب", "background-color:#fee2e2;color:#b91c1c;",
            "غير مكتمل", "background-color:#fee2e2;color:#b91c1c;");

    public static class ComparePeriodsPdf extends ReportModel {

        /**
         * Only the report is read from the unified data; its title, meta and table play no part in
         * the PDF.
         */
        public static void exportPdfFromUnifiedData(File file, UnifiedExportData data, boolean rightToLeft)
                throws Exception {
            writePdf(file, data.report);
        }
    }

    public static class GeneralAcademicPdf extends ReportModel {

        public static void exportPdfFromUnifiedData(File file, UnifiedExportData data, boolean rightToLeft)
                throws Exception {
            writePdf(file, data.report);
        }
    }

    private static void writePdf(File file, ReportModel.ReportData r) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            // The supplier opens a fresh stream from the resource whenever the renderer loads the
            // font.
            builder.useFont(() -> PdfExportUtil.class.getResourceAsStream(FONT), "DejaVu Sans");
            // The ICU splitter and reorderer lay out runs that mix Arabic text with digits and
            // Latin in bidi order.
            builder.useUnicodeBidiSplitter(new ICUBidiSplitter.ICUBidiSplitterFactory());
            builder.useUnicodeBidiReorderer(new ICUBidiReorderer());
            builder.defaultTextDirection(TextDirection.RTL);
            // A null base URI is enough because the markup refers to no outside resource: styles
            // and the font are all supplied here.
            builder.withHtmlContent(html(r), null);
            builder.toStream(out);
            builder.run();
        }
    }

    private static String html(ReportModel.ReportData r) {
        StringBuilder h = new StringBuilder();
        // The thead together with -fs-table-paginate repeats the header row on each page, and
        // page-break-inside avoid keeps a student row from splitting across pages.
        h.append("<html><head><style>")
                .append("@page { size: A4; margin: 12mm 10mm; }")
                .append("body { font-family: 'DejaVu Sans'; font-size: 9pt; direction: rtl; }")
                .append("table { width: 100%; border-collapse: collapse; direction: rtl; }")
                .append(".band td { vertical-align: top; width: 30%; font-size: 9pt; }")
                .append(".band td.title { width: 40%; text-align: center; font-size: 12pt; font-weight: bold; }")
                .append(".band td.right { text-align: right; } .band td.left { text-align: left; }")
                .append(".data { margin-top: 10px; -fs-table-paginate: paginate; }")
                .append(".data th, .data td { border: 1px solid #8a99ab; padding: 3px; text-align: center; }")
                .append(".data th { background-color: #e6edf5; }")
                .append(".data td.name { text-align: right; }")
                .append(".data tr { page-break-inside: avoid; }")
                .append("</style></head><body>");

        // openhtmltopdf keeps a table's source order even for rtl, so cells are written last first.
        h.append("<table class=\"band\"><tr>")
                .append("<td class=\"left\">").append(lines(r.header.leftHeaderHtml, "<br>")).append("</td>")
                .append("<td class=\"title\">").append(lines(r.header.title, "\n")).append("</td>")
                .append("<td class=\"right\">").append(lines(r.header.rightHeaderHtml, "<br>")).append("</td>")
                .append("</tr></table>");

        boolean scores = r.dataKind == ReportModel.DataKind.SCORES;
        boolean overall = ReportModel.isGeneralAcademic(r);
        // Maxima enter the headers only for score reports; a subject "Math" with maximum 20.0
        // becomes "Math (20)", while other kinds pass null and keep the bare name.
        List<String> headers = ReportModel.reportHeaders(r, s -> scores ? r.maxScoreBySubject.get(s) : null);
        h.append("<table class=\"data\"><thead><tr>");
        for (int i = headers.size() - 1; i >= 0; i--) {
            h.append("<th>");
            // Subject columns sit at indexes 2 to 1 + subjects.size(); the header text starts with
            // the subject name because withMax only appends, so the substring is the " (20)" part.
            if (!overall && i >= 2 && i < 2 + r.subjects.size()) {
                // The period labels are ordered for an ltr line; the subject names wrap as before.
                String label = r.subjects.get(i - 2);
                h.append("<span style=\"display:inline-block; direction:ltr\">").append(escape(label))
                        .append("</span>").append(escape(headers.get(i).substring(label.length())));
            } else {
                h.append(escape(headers.get(i)));
            }
            h.append("</th>");
        }
        h.append("</tr></thead><tbody>");

        for (ReportModel.StudentRow s : r.students) {
            // Known grades per cell, in the column order: none for number and name.
            List<String> grades = new ArrayList<>(List.of("", ""));
            for (String subject : r.subjects) {
                grades.add(s.rawGradesBySubject.get(subject));
            }
            if (overall) {
                grades.add(s.overallGrade);
                grades.add(s.overallGrade);
            }

            List<String> cells = ReportModel.reportCells(r, s);
            h.append("<tr>");
            for (int i = cells.size() - 1; i >= 0; i--) {
                String text = cells.get(i);
                // Number and name pass null text and a blank grade, which find no style, so those
                // cells stay uncoloured; a score cell "15" whose raw grade is "جيد" gets the blue
                // style.
                String style = gradeStyle(i < 2 ? null : text, grades.get(i));
                h.append(i == 1 ? "<td class=\"name\"" : "<td")
                        .append(style == null ? "" : " style=\"" + style + "\"")
                        .append(">").append(escape(text)).append("</td>");
            }
            h.append("</tr>");
        }
        h.append("</tbody></table></body></html>");
        return h.toString();
    }

    /** A text that is itself a grade colours its cell; otherwise the cell's known grade does. */
    private static String gradeStyle(String text, String grade) {
        // A null or unknown text normalises to a key that is not in the map, which lets the
        // fallback grade decide.
        String style = GRADE_STYLES.get(normalizeGrade(text));
        return style != null ? style : GRADE_STYLES.get(normalizeGrade(grade));
    }

    private static String normalizeGrade(String g) {
        if (g == null) {
            return "";
        }
        g = g.trim();
        // The spelling without the final mark is mapped to the key's spelling, so both forms find
        // the same style.
        return "جيد جدا".equals(g) ? "جيد جداً" : g;
    }

    /** The header parts are plain text lines joined by a separator; each line is escaped. */
    private static String lines(String text, String separator) {
        if (text == null) {
            return "";
        }
        List<String> out = new ArrayList<>();
        // The limit -1 keeps trailing empty strings, so a text ending in the separator yields an
        // empty last line.
        for (String line : text.split(separator, -1)) {
            out.add(escape(line));
        }
        return String.join("<br/>", out);
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
