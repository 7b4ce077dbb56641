package helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import support.Fx;

/** The four exports, written from data shaped as the pages shape it, then read back. */
class ExportTest {

    /**
     * Header bands use <br> between lines.
     */
    static final String RIGHT = "المملكة العربية السعودية<br>وزارة التعليم<br>إدارة تعليم الرياض<br>مدرسة النور";
    static final String LEFT = "الرقم: .......<br>التاريخ: .....<br>المرفقات: ....";

    @BeforeAll
    static void toolkit() {
        Fx.start();
    }

    static File file(String suffix) throws Exception {
        File f = Files.createTempFile("export", suffix).toFile();
        f.deleteOnExit();
        return f;
    }

    /** PDF text with the joined Arabic letter forms turned back into plain letters. */
    static String pdfText(File f) throws Exception {
        try (PDDocument doc = Loader.loadPDF(f)) {
            return Normalizer.normalize(new PDFTextStripper().getText(doc), Normalizer.Form.NFKC);
        }
    }

    /** Each text run of the first page with its glyphs as drawn. */
    static Map<String, List<TextPosition>> runs(File f) throws Exception {
        Map<String, List<TextPosition>> runs = new LinkedHashMap<>();
        PDFTextStripper stripper = new PDFTextStripper() {
            @Override
            protected void writeString(String text, List<TextPosition> positions) {
                // putIfAbsent keeps the first run of each text, so a later run with the same text
                // on the page cannot replace its positions.
                runs.putIfAbsent(Normalizer.normalize(text, Normalizer.Form.NFKC), List.copyOf(positions));
            }
        };
        // Only the first page is read, so every x position compared lies on one page.
        stripper.setEndPage(1);
        try (PDDocument doc = Loader.loadPDF(f)) {
            stripper.getText(doc);
        }
        return runs;
    }

    static float left(List<TextPosition> glyphs) {
        // The smallest adjusted x is the run's leftmost glyph. An empty run throws.
        return (float) glyphs.stream().mapToDouble(TextPosition::getXDirAdj).min().orElseThrow();
    }

    static String glyph(TextPosition p) {
        return Normalizer.normalize(p.getUnicode(), Normalizer.Form.NFKC);
    }

    static ReportModel.ReportData report(ReportModel.DataKind kind, String marker, List<String> subjects) {
        ReportModel.ReportData r = new WordExportUtil.GeneralAcademicWord.ReportData();
        r.header.title = "التحصيل الدراسي\nالصف (الأول) - الفصل (1)";
        r.header.rightHeaderHtml = RIGHT;
        r.header.leftHeaderHtml = LEFT;
        r.dataKind = kind;
        r.reportMarker = marker;
        r.subjects = new ArrayList<>(subjects);
        return r;
    }

    static ReportModel.StudentRow row(ReportModel.ReportData r, String name, String... cells) {
        // Row numbers run from 1 in insertion order.
        ReportModel.StudentRow s = new ReportModel.StudentRow(r.students.size() + 1, name);
        for (int i = 0; i < cells.length; i++) {
            // Cells map to subjects by position, so a row cannot have more cells than there are
            // subjects.
            s.scoresBySubject.put(r.subjects.get(i), cells[i]);
        }
        r.students.add(s);
        return s;
    }

    /** The general-academic report: subject labels (nicknames), their maxima, overall values. */
    static ReportModel.ReportData generalAcademic(ReportModel.DataKind kind) {
        ReportModel.ReportData r = report(kind, "GENERAL_ACADEMIC_EXPORT", List.of("رياضيات", "القرآن الكريم"));
        // This subject's maximum is 60. It appears as "60" or "(60)" only in the scores view.
        r.maxScoreBySubject.put("رياضيات", 60.0);
        r.maxScoreBySubject.put("القرآن الكريم", 100.0);
        ReportModel.StudentRow a = row(r, "أحمد علي", "55", "95");
        a.rawGradesBySubject.put("رياضيات", "ممتاز");
        // Exported with two decimals: 95.456 reads 95.46.
        a.overallPct = 95.456;
        a.overallGrade = "ممتاز";
        // The second student has an empty cell and no overall values, which export as empty cells.
        row(r, "سارة محمد", "50", "");
        return r;
    }

    static UnifiedExportData pdfData(ReportModel.ReportData r) {
        // No table is passed, so the columns and rows come from the report data alone.
        return ExportComputationUtil.buildUnifiedTableExportDataForPdfWord(r.header.title, new LinkedHashMap<>(),
                null, null, null, r, true);
    }

    @Test
    void comparePeriodsPdfHasTheHeaderTitleColumnsAndRows() throws Exception {
        ReportModel.ReportData r = new PdfExportUtil.ComparePeriodsPdf.ReportData();
        r.header.title = "مقارنة الفترات  الصف (الكل)  الفصل (الكل)  المادة (الرياضيات)";
        r.header.rightHeaderHtml = RIGHT;
        r.header.leftHeaderHtml = LEFT;
        r.dataKind = ReportModel.DataKind.GRADES;
        r.subjects = new ArrayList<>(List.of("الصف", "الفصل", "1ف1ف", "3ف1ف"));
        r.subjects.forEach(s -> r.maxScoreBySubject.put(s, 100.0));
        // 45 rows are more than one page holds, which gives the two pages asserted below.
        for (int i = 1; i <= 45; i++) {
            row(r, "طالب رقم " + i, "1", "2", "ممتاز", i == 45 ? "غير مكتمل" : "جيد جداً");
        }
        File f = file(".pdf");
        PdfExportUtil.ComparePeriodsPdf.exportPdfFromUnifiedData(f, pdfData(r), true);

        String text = pdfText(f);
        for (String s : List.of("المملكة العربية السعودية", "مدرسة النور", "المرفقات", "مقارنة الفترات",
                "الرقم", "اسم الطالب/ة", "الصف", "الفصل", "جيد جداً", "غير مكتمل")) {
            assertTrue(text.contains(s), s);
        }
        // Mixed Arabic and digits come back in any order, so the rows are counted by name.
        assertEquals(45, text.split("طالب رقم", -1).length - 1);
        // Outside the scores view no header carries a maximum.
        assertFalse(text.contains("100"));
        try (PDDocument doc = Loader.loadPDF(f)) {
            assertEquals(2, doc.getNumberOfPages());
        }
        // The header row repeats on the second page.
        assertEquals(2, text.split("اسم الطالب/ة", -1).length - 1);
        // Right to left: the first column and the right header band stand at the right.
        Map<String, List<TextPosition>> runs = runs(f);
        // A larger x stands further right.
        assertTrue(left(runs.get("الرقم")) > left(runs.get("اسم الطالب/ة")), runs.keySet().toString());
        assertTrue(left(runs.get("المملكة العربية السعودية")) > left(runs.get("المرفقات: ....")), runs.keySet().toString());
        // A period label keeps its own order: in 3ف1ف the 3 stands left of both ف, as the screen reads ف1ف3.
        List<TextPosition> label = runs.values().stream()
                .filter(g -> g.stream().map(ExportTest::glyph).sorted().toList().equals(List.of("1", "3", "ف", "ف")))
                .findFirst().orElseThrow();
        float three = left(label.stream().filter(p -> glyph(p).equals("3")).toList());
        assertTrue(label.stream().filter(p -> glyph(p).equals("ف")).allMatch(p -> p.getXDirAdj() > three));
    }

    @Test
    void generalAcademicPdfAddsTheOverallColumnsAndTheScoresViewMaxima() throws Exception {
        File f = file(".pdf");
        PdfExportUtil.GeneralAcademicPdf.exportPdfFromUnifiedData(f, pdfData(generalAcademic(ReportModel.DataKind.SCORES)), true);

        String text = pdfText(f);
        for (String s : List.of("التحصيل الدراسي", "الصف (الأول)", "رياضيات", "60", "100", "المعدل", "التقدير",
                "أحمد علي", "95.46", "ممتاز", "سارة محمد")) {
            assertTrue(text.contains(s), s);
        }

        ReportModel.ReportData plain = generalAcademic(ReportModel.DataKind.PERCENT);
        // Without the marker the report is a plain one, with no overall columns.
        plain.reportMarker = null;
        PdfExportUtil.GeneralAcademicPdf.exportPdfFromUnifiedData(f, pdfData(plain), true);
        text = pdfText(f);
        assertFalse(text.contains("المعدل"), "only the general-academic report has overall columns");
        assertFalse(text.contains("60"), "maxima only in the scores view");
    }

    static List<String> rowTexts(XWPFTable t, int row) {
        List<String> out = new ArrayList<>();
        t.getRow(row).getTableCells().forEach(c -> out.add(c.getText()));
        return out;
    }

    static XWPFDocument read(File f) throws Exception {
        try (FileInputStream in = new FileInputStream(f)) {
            return new XWPFDocument(in);
        }
    }

    static TableColumn<String[], String> column(String header, int index) {
        TableColumn<String[], String> c = new TableColumn<>(header);
        // Each column reads its own index from the row array.
        c.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue()[index]));
        return c;
    }

    @Test
    void comparePeriodsWordWritesTitleMetaAndTheVisibleColumnsOfTheExportTable() throws Exception {
        TableView<String[]> table = new TableView<>();
        table.getColumns().addAll(List.of(column("الرقم", 0), column("اسم الطالب/ة", 1), column("الصف", 2),
                column("ف1ف1", 3), column("ف1ف2", 4)));
        // The hidden column is left out of the export.
        table.getColumns().get(4).setVisible(false);
        table.getItems().add(new String[] {"1", "أحمد علي", "1", "55", "40"});
        table.getItems().add(new String[] {"2", "خالد سعد", "1", "غائب", ""});

        LinkedHashMap<String, String> meta = new LinkedHashMap<>();
        meta.put("اسم المدرسة", "مدرسة النور");
        // A null value prints as an empty text after the colon.
        meta.put("إدارة التعليم", null);
        meta.put("عدد الطلاب", "2");
        UnifiedExportData data = ExportComputationUtil.buildUnifiedTableExportDataForPdfWord("مقارنة الفترات", meta, table,
                ExportComputationUtil.buildWordOptionsForExport("SCORES", Map.of("ف1ف1", 60.0, "ف1ف2", 60.0), false),
                null, null, true);
        File f = file(".docx");
        WordExportUtil.ComparePeriodsWord.exportWordFromUnifiedData(f, data);

        try (XWPFDocument doc = read(f)) {
            List<String> paragraphs = doc.getParagraphs().stream().map(XWPFParagraph::getText)
                    .filter(s -> !s.isEmpty()).toList();
            assertEquals(List.of("مقارنة الفترات", "اسم المدرسة: مدرسة النور", "إدارة التعليم: ", "عدد الطلاب: 2"),
                    paragraphs);
            XWPFTable t = doc.getTables().get(0);
            // In the scores view a visible period header carries its maximum, as "(60)".
            assertEquals(List.of("الرقم", "اسم الطالب/ة", "الصف", "ف1ف1 (60)"), rowTexts(t, 0));
            assertEquals(List.of("1", "أحمد علي", "1", "55"), rowTexts(t, 1));
            assertEquals(List.of("2", "خالد سعد", "1", "غائب"), rowTexts(t, 2));
            assertTrue(t.getCTTbl().getTblPr().isSetBidiVisual(), "the table reads right to left");
        }
    }

    @Test
    void generalAcademicWordUsesTheReportColumnsWithMaximaLookedUpByTheSubjectKey() throws Exception {
        // The page's export table: subject headers are labels, userData the subject key.
        TableView<String[]> table = new TableView<>();
        // The header is a label and userData holds the subject key. The maximum is found by the
        // key, giving "(60)".
        TableColumn<String[], String> math = column("رياضيات", 0);
        math.setUserData("الرياضيات");
        // Every column reads index 0 and no items are added: the row cells come from the report
        // data, and the table gives only the columns and their labels.
        table.getColumns().addAll(List.of(column("الرقم", 0), column("اسم الطالب/ة", 0), math,
                column("القرآن الكريم", 0), column("المعدل", 0)));

        Map<String, Double> maxByKey = Map.of("الرياضيات", 60.0, "القرآن الكريم", 100.0);
        UnifiedExportData data = ExportComputationUtil.buildUnifiedTableExportDataForPdfWord("التحصيل الدراسي",
                new LinkedHashMap<>(Map.of("الفترة", "آخر فترة")), table,
                ExportComputationUtil.buildWordOptionsForExport("SCORES", maxByKey, false),
                "GENERAL_ACADEMIC_EXPORT", null, generalAcademic(ReportModel.DataKind.SCORES), true);
        File f = file(".docx");
        // A static setting, cleared after the export so later exports do not carry it. It is
        // written as the custom property exportPeriodId.
        WordExportUtil.GeneralAcademicWord.setExportPeriodId(3);
        WordExportUtil.GeneralAcademicWord.exportWordFromUnifiedData(f, data);
        WordExportUtil.GeneralAcademicWord.setExportPeriodId(null);

        try (XWPFDocument doc = read(f)) {
            XWPFTable t = doc.getTables().get(0);
            assertEquals(List.of("الرقم", "اسم الطالب/ة", "رياضيات (60)", "القرآن الكريم (100)", "المعدل", "التقدير"),
                    rowTexts(t, 0));
            assertEquals(List.of("1", "أحمد علي", "55", "95", "95.46", "ممتاز"), rowTexts(t, 1));
            assertEquals(List.of("2", "سارة محمد", "50", "", "", ""), rowTexts(t, 2));
            assertEquals(3, doc.getProperties().getCustomProperties().getProperty("exportPeriodId").getI4());
        }

        data = ExportComputationUtil.buildUnifiedTableExportDataForPdfWord("التحصيل الدراسي", new LinkedHashMap<>(),
                table, ExportComputationUtil.buildWordOptionsForExport("GRADE", maxByKey, false),
                "GENERAL_ACADEMIC_EXPORT", null, generalAcademic(ReportModel.DataKind.GRADES), true);
        WordExportUtil.GeneralAcademicWord.exportWordFromUnifiedData(f, data);
        try (XWPFDocument doc = read(f)) {
            // The grade view leaves the header without a maximum.
            assertEquals("رياضيات", rowTexts(doc.getTables().get(0), 0).get(2), "maxima only in the scores view");
        }
    }
}
