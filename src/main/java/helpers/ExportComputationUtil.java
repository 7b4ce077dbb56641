package helpers;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.control.TableView;

/** Builds the export data that the PDF and Word exporters read. */
public class ExportComputationUtil {

    /**
     * The maxima are copied, so later changes on the page do not reach a running export. Every
     * caller passes colorize false: the Word table is written without grade colours.
     */
    public static UnifiedExportData.WordOptions buildWordOptionsForExport(String mode,
            Map<String, Double> maxBySubject, boolean colorize) {
        // The copy is a HashMap, so the order of the passed maxima is not kept; lookups go by
        // subject key only.
        return new UnifiedExportData.WordOptions(mode, new HashMap<>(maxBySubject));
    }

    /**
     * The reportMarker argument is not read: the report carries its own marker. Every caller
     * passes rightToLeft true, and every export is right-to-left.
     */
    public static UnifiedExportData buildUnifiedTableExportDataForPdfWord(String title,
            LinkedHashMap<String, String> meta, TableView<?> table, UnifiedExportData.WordOptions wordOptions,
            String reportMarker, ReportModel.ReportData report, boolean rightToLeft) {
        // Title, meta and the table are stored as passed, without copies; only the maxima in the
        // options are copied.
        return new UnifiedExportData(title, meta, table, wordOptions, report);
    }

    /** As above; the Word page passes its report second, and null for the first. */
    public static UnifiedExportData buildUnifiedTableExportDataForPdfWord(String title,
            LinkedHashMap<String, String> meta, TableView<?> table, UnifiedExportData.WordOptions wordOptions,
            String reportMarker, ReportModel.ReportData pdfReport, ReportModel.ReportData wordReport,
            boolean rightToLeft) {
        // Delegates with the Word report as the one report that both exporters read.
        return buildUnifiedTableExportDataForPdfWord(title, meta, table, wordOptions, reportMarker, wordReport,
                rightToLeft);
    }
}
