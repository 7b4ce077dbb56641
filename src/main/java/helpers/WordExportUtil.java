package helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.control.TableColumn;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;

/**
 * Word (.docx) exports of the two pages: a right-to-left document with the title, the meta
 * entries (name: value) and the table.
 */
public class WordExportUtil {

    /**
     * Reads the page's table, not the report, so the document matches what the table shows.
     */
    public static class ComparePeriodsWord extends ReportModel {

        /** The export table that the page built: its visible columns and their cell text. */
        public static void exportWordFromUnifiedData(File file, UnifiedExportData data) throws Exception {
            List<TableColumn<?, ?>> columns = new ArrayList<>();
            List<String> headers = new ArrayList<>();
            for (TableColumn<?, ?> c : data.table.getColumns()) {
                // Hidden columns are left out of both headers and rows, keeping the two lists the
                // same width.
                if (c.isVisible()) {
                    columns.add(c);
                    headers.add(ReportModel.withMax(c.getText(), maxFor(data, c.getText())));
                }
            }

            List<List<String>> rows = new ArrayList<>();
            for (int i = 0; i < data.table.getItems().size(); i++) {
                List<String> row = new ArrayList<>();
                for (TableColumn<?, ?> c : columns) {
                    // Reads column c's value for row i; a null value gives an empty cell.
                    Object v = c.getCellData(i);
                    row.add(v == null ? "" : String.valueOf(v));
                }
                rows.add(row);
            }

            // The document is closed once it is saved, even if saving fails.
            try (XWPFDocument doc = document(data, headers, rows)) {
                save(doc, file);
            }
        }
    }

    /**
     * The general-academic report, with the columns of its PDF. Two static settings are read by
     * the export and recorded in the document's custom properties, so the file tells how it was
     * made; neither moves a column nor changes a value in the table: COL_INDEX_PCT, the index of
     * the percent column that the page names for its export ("pctColumnIndex"), and the period set
     * with setExportPeriodId ("exportPeriodId", left out when none is set).
     */
    public static class GeneralAcademicWord extends ReportModel {

        public static int COL_INDEX_PCT = 2;

        /**
         * Static, so it stays set across exports until setExportPeriodId changes it; null leaves
         * the property out.
         */
        private static Integer exportPeriodId;

        public static void setExportPeriodId(Integer periodId) {
            exportPeriodId = periodId;
        }

        public static void exportWordFromUnifiedData(File file, UnifiedExportData data) throws Exception {
            ReportModel.ReportData r = data.report;
            // Maxima come from the Word options, not the report, so only the scores mode adds
            // them.
            List<String> headers = ReportModel.reportHeaders(r, s -> maxFor(data, s));
            List<List<String>> rows = new ArrayList<>();
            for (ReportModel.StudentRow s : r.students) {
                rows.add(ReportModel.reportCells(r, s));
            }

            try (XWPFDocument doc = document(data, headers, rows)) {
                doc.getProperties().getCustomProperties().addProperty("pctColumnIndex", COL_INDEX_PCT);
                if (exportPeriodId != null) {
                    doc.getProperties().getCustomProperties().addProperty("exportPeriodId", exportPeriodId);
                }
                save(doc, file);
            }
        }
    }

    /**
     * In the scores view a header carries its maximum: looked up by the table column's userData
     * (the subject's own key) when it has one, else by the header itself.
     */
    private static Double maxFor(UnifiedExportData data, String header) {
        // Any other mode, PERCENT or GRADE included, gives bare headers.
        if (!"SCORES".equals(data.wordOptions.mode)) {
            return null;
        }
        String key = header;
        // When several columns share the header text, the last one with a String userData decides
        // the key.
        for (TableColumn<?, ?> c : data.table.getColumns()) {
            if (header.equals(c.getText()) && c.getUserData() instanceof String) {
                key = (String) c.getUserData();
            }
        }
        // Null when the key has no maximum; withMax then leaves the header bare.
        return data.wordOptions.maxBySubject.get(key);
    }

    private static XWPFDocument document(UnifiedExportData data, List<String> headers, List<List<String>> rows) {
        XWPFDocument doc = new XWPFDocument();

        XWPFParagraph title = paragraph(doc, ParagraphAlignment.CENTER);
        // split drops trailing empty strings, so a title ending in a newline adds no empty line.
        String[] titleLines = data.title.split("\n");
        for (int i = 0; i < titleLines.length; i++) {
            XWPFRun run = bold(run(title, titleLines[i]));
            run.setFontSize(14);
            // szCs is in half-points: 28 matches setFontSize(14) for complex-script text, so the
            // Arabic title is 14 pt too. getRPr is set because run() created it.
            run.getCTR().getRPr().addNewSzCs().setVal(BigInteger.valueOf(28));
            if (i < titleLines.length - 1) {
                run.addBreak();
            }
        }

        for (Map.Entry<String, String> e : data.meta.entrySet()) {
            // A null value prints as nothing after the colon: key "Class" gives "Class: ".
            run(paragraph(doc, ParagraphAlignment.LEFT), e.getKey() + ": " + (e.getValue() == null ? "" : e.getValue()));
        }

        // One header row plus one per data row; createTable makes every cell, so fillRow can fetch
        // cells by index.
        XWPFTable table = doc.createTable(rows.size() + 1, headers.size());
        table.setWidth("100%");
        // Visual right-to-left: the first column stands on the right.
        table.getCTTbl().getTblPr().addNewBidiVisual();
        fillRow(table, 0, headers, true);
        for (int i = 0; i < rows.size(); i++) {
            fillRow(table, i + 1, rows.get(i), false);
        }
        // Repeats the header row at the top of every page the table spans.
        table.getRow(0).setRepeatHeader(true);
        return doc;
    }

    private static void fillRow(XWPFTable table, int rowIndex, List<String> texts, boolean bold) {
        for (int c = 0; c < texts.size(); c++) {
            XWPFTableCell cell = table.getRow(rowIndex).getCell(c);
            // A new cell holds one empty paragraph; the text goes into it rather than into a
            // second paragraph.
            XWPFParagraph p = cell.getParagraphs().get(0);
            rightToLeft(p);
            // In body rows column 1 holds names, aligned to the paragraph start, which is the
            // right side under bidi. Header cells are centred.
            p.setAlignment(c == 1 && !bold ? ParagraphAlignment.LEFT : ParagraphAlignment.CENTER);
            XWPFRun run = run(p, texts.get(c));
            if (bold) {
                bold(run);
            }
        }
    }

    /** With the paragraph right-to-left, LEFT alignment is its start, on the right. */
    private static XWPFParagraph paragraph(XWPFDocument doc, ParagraphAlignment alignment) {
        XWPFParagraph p = doc.createParagraph();
        rightToLeft(p);
        p.setAlignment(alignment);
        return p;
    }

    private static void rightToLeft(XWPFParagraph p) {
        // Reuses the paragraph properties if present, so settings already on them are kept.
        CTPPr ppr = p.getCTP().isSetPPr() ? p.getCTP().getPPr() : p.getCTP().addNewPPr();
        ppr.addNewBidi();
    }

    private static XWPFRun run(XWPFParagraph p, String text) {
        XWPFRun run = p.createRun();
        CTRPr rpr = run.getCTR().isSetRPr() ? run.getCTR().getRPr() : run.getCTR().addNewRPr();
        // Each run is marked rtl so Word lays out its characters right-to-left.
        rpr.addNewRtl();
        run.setText(text);
        return run;
    }

    /** Arabic is complex script in Word, so its bold is the bCs property beside b. */
    private static XWPFRun bold(XWPFRun run) {
        run.setBold(true);
        // Every run passed here comes from run(), which always creates rPr.
        run.getCTR().getRPr().addNewBCs();
        return run;
    }

    private static void save(XWPFDocument doc, File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            doc.write(out);
        }
    }
}
