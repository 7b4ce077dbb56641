package helpers;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.control.TableView;

/** Everything one PDF or Word export needs, gathered on the FX thread before it runs. */
public class UnifiedExportData {

    /** The Word export's view mode ("SCORES", "PERCENT" or "GRADE") and its column maxima. */
    public static class WordOptions {
        final String mode;
        final Map<String, Double> maxBySubject;

        /**
         * The map is stored as passed; buildWordOptionsForExport hands in a copy.
         */
        WordOptions(String mode, Map<String, Double> maxBySubject) {
            this.mode = mode;
            this.maxBySubject = maxBySubject;
        }
    }

    final String title;
    final LinkedHashMap<String, String> meta;
    /**
     * The table itself is kept, not a snapshot; the compare-periods Word export reads its columns
     * and items.
     */
    final TableView<?> table;
    final WordOptions wordOptions;
    final ReportModel.ReportData report;

    /**
     * Package-private, so only classes in helpers build it.
     */
    UnifiedExportData(String title, LinkedHashMap<String, String> meta, TableView<?> table,
            WordOptions wordOptions, ReportModel.ReportData report) {
        this.title = title;
        this.meta = meta;
        this.table = table;
        this.wordOptions = wordOptions;
        this.report = report;
    }
}
