/*
 * Drives a JavaFX screen that lists each student's subject scores for a chosen period, Saf and
 * Fasel, read from a SQLite database, with a final average column, and exports the same view to
 * PDF or DOCX. Filter combo boxes feed getId, which turns the 'all' entries into null, and
 * resolveEffectivePeriodId turns a null period into a concrete one; each query binds those
 * nullable ids twice so one statement serves both the filtered and the unfiltered case.
 * rebuildSubjectColumns creates one column per subject and loads each subject's maximum, while
 * loadTableDataAsync groups score rows into Student objects on a worker thread and hands them back
 * as a LoadResult. The view mode, pinned column visibility and colouring flag persist in user
 * Preferences, and cell factories read shared maps of stored averages and grades, so those maps
 * must be refilled before the table is refreshed.
 */
package controllers;

import helpers.ExportComputationUtil;
import helpers.Fasel;
import helpers.PdfExportUtil.GeneralAcademicPdf;
import helpers.Period;
import helpers.Saf;
import helpers.SchoolContext;
import helpers.Student;
import helpers.UnifiedExportData;
import helpers.WordExportUtil.GeneralAcademicWord;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Function;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.concurrent.Task;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import main.SqliteConnection;

public class GeneralAcademicController implements Initializable {

    @FXML
    private Label stageLabel;

    @FXML
    private ComboBox<Period> periodComboBox;
    @FXML
    private ComboBox<Saf> safComboBox;
    @FXML
    private ComboBox<Fasel> faselComboBox;

    /**
     * Checked for null before each use, so the controller also works when no grade filter box is
     * injected.
     */
    @FXML
    private ComboBox<String> gradeComboBox;

    @FXML
    private TableView<Student> tableView;

    /**
     * Subject key to its column, in the order the columns were added; that order is also the order
     * of the column-picker grid and of exported subjects. Cleared and refilled by each
     * rebuildSubjectColumns, so column references held across a rebuild go stale.
     */
    private final Map<String, TableColumn<Student, Double>> subjectColumns = new LinkedHashMap<>();
    /**
     * Created once by ensureGpaColumn and reused, then moved to the end of the column list after
     * each rebuild.
     */
    private TableColumn<Student, Number> gpaColumn;

    /**
     * Values the average column shows, keyed by student id, refilled by
     * recomputeDisplayedGpaForCurrentRows: the stored summary average in a final period, otherwise
     * an average of the row's subject percentages.
     */
    private final Map<Integer, Double> gpaByStudentId = new HashMap<>();
    /**
     * Stored summary average per student for the last successful load, replaced as a whole on the
     * JavaFX thread; a student whose stored average was NULL has no entry here.
     */
    private final Map<Integer, Double> storedGpaByStudentId = new HashMap<>();
    /**
     * Stored overall grade per student, already passed through normalizeStoredGrade; the value can
     * be null for a student with no grade.
     */
    private final Map<Integer, String> storedOverallGradeByStudentId = new HashMap<>();
    /**
     * Period the last successful load actually read, after an 'all' period choice was resolved;
     * isFinalPeriod on it decides between stored and computed averages and whether a gap shows as
     * incomplete.
     */
    private Integer currentEffectivePeriodId;

    /**
     * Stage of the newest school row, or 0 when none is found; 0 switches off the stage condition
     * in the queries that carry a '? = 0 OR' clause.
     */
    private int currentStageId = 0;

    /**
     * Most recent load; a new load cancels it if it is still running, so only the latest selection
     * can reach the succeeded handler.
     */
    private Task<LoadResult> loadTask;

    /**
     * Single entry shown, with the box disabled, while every Saf is selected; its id 0 makes getId
     * return null for it.
     */
    private static final Fasel ALL_FASEL = new Fasel(0, "الكل");

    /**
     * Set while code repopulates the combo boxes, so their action handlers, which fire on
     * programmatic selection too, return early instead of starting nested reloads and table loads.
     */
    private boolean updatingFilters = false;

    private enum ViewMode {
        SCORES,
        PERCENT,
        GRADE
    }

    private ViewMode viewMode = ViewMode.SCORES;
    /**
     * Effective maximum per subject key, 60 or 100, set by buildEffectiveMaxByKey during
     * rebuildSubjectColumns; percentOfSubject and both exports read it.
     */
    private final Map<String, Double> subjectMaxByKey = new HashMap<>();

    /**
     * Stored per user under this class's package, so the view mode, colouring and pinned columns
     * carry over between sessions and apply to every school and selection.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(GeneralAcademicController.class);

    private String viewModeKey() {
        return "GA_VIEW_MODE";
    }

    private String pinnedKey() {
        return "GA_PINNED_GLOBAL";
    }

    private String hiddenKey() {
        return "GA_HIDDEN_GLOBAL";
    }

    private String colorKey() {
        return "GA_COLORIZE";
    }

    /**
     * Whether grade CSS classes are added to cells; read from preferences at start-up, defaulting
     * to true.
     */
    private boolean colorize = true;

    private boolean menuInitialized = false;
    
    private ContextMenu tableMenu;
    private Menu columnsMenu;

    /**
     * Highest period id in scores when the screen opened, the fallback used when no period with
     * data matches the filters.
     */
    private Integer lastPeriodId;

    /**
     * Order matters: columns and lookups are set up first, the combo boxes are filled under
     * withFilterUpdate before any handler is wired, handlers are wired only afterwards, and one
     * load then runs for the initial selection.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        safComboBox.setMinWidth(220);
        faselComboBox.setMaxWidth(150);
        gradeComboBox.setMaxWidth(150);

        initTableStaticColumns();

        initGradeComboBoxDisplay();

        // Both are read once here; lastPeriodId serves resolveEffectivePeriodId and currentStageId
        // the filtered queries.
        lastPeriodId = loadLastPeriodId();
        currentStageId = loadStageId(getCurrentSchoolId());

        Label empty = new Label("لا يوجد بيانات لعرضها");
        empty.setStyle("-fx-font-size: 22px; -fx-text-fill: #666;");
        tableView.setPlaceholder(empty);

        withFilterUpdate(() -> {
            periodComboBox.getItems().setAll(loadPeriodsWithAll());
            periodComboBox.getSelectionModel().selectFirst();

            if (gradeComboBox != null) {
                gradeComboBox.getItems().setAll("الكل");
                gradeComboBox.getSelectionModel().selectFirst();
            }

            // Any unknown or missing stored value falls back to the scores view.
            String saved = prefs.get(viewModeKey(), "SCORES");
            if ("PERCENT".equals(saved)) {
                viewMode = ViewMode.PERCENT;
            } else if ("GRADE".equals(saved)) {
                viewMode = ViewMode.GRADE;
            } else {
                viewMode = ViewMode.SCORES;
            }
            colorize = prefs.getBoolean(colorKey(), true);

            // Safs depend on the selected period and Fasels on the selected Saf, so they are
            // reloaded in that order before the columns are built from all three selections.
            reloadSafs();
            reloadFasels();
            updateStageLabel();
            rebuildSubjectColumns();
        });

        // Built after the first rebuildSubjectColumns; the subject grid inside it is rebuilt on
        // each opening, so later rebuilds show up too.
        initColumnMenu();
        wireFilters();

        loadTableData();
    }

    /**
     * A period change cascades to Safs, Fasels, the stage label and the columns; a Saf change to
     * Fasels, label and columns; Fasel and grade changes only reload rows. Each cascade runs under
     * withFilterUpdate so the reselections it causes do not re-enter these handlers, and
     * loadTableData then runs once.
     */
    private void wireFilters() {
        periodComboBox.setOnAction(e -> {
            if (updatingFilters) {
                return;
            }
            withFilterUpdate(() -> {
                reloadSafs();
                reloadFasels();
                updateStageLabel();
                rebuildSubjectColumns();
            });
            loadTableData();
        });

        safComboBox.setOnAction(e -> {
            if (updatingFilters) {
                return;
            }
            withFilterUpdate(() -> {
                reloadFasels();
                updateStageLabel();
                rebuildSubjectColumns();
            });
            loadTableData();
        });

        faselComboBox.setOnAction(e -> {
            if (updatingFilters) {
                return;
            }
            loadTableData();
        });

        if (gradeComboBox != null) {
            gradeComboBox.setOnAction(e -> {
                if (updatingFilters) {
                    return;
                }
                loadTableData();
            });
        }
    }

    /**
     * The flag is reset in finally so a failing reload cannot leave every filter handler disabled.
     * Not reentrant: a nested call resets the flag to false when it ends, before the outer block
     * does.
     */
    private void withFilterUpdate(Runnable r) {
        updatingFilters = true;
        try {
            r.run();
        } finally {
            updatingFilters = false;
        }
    }

    /**
     * Plain text cells for both the button and the list; empty cells are cleared because cells are
     * reused and would otherwise keep a stale grade.
     */
    private void initGradeComboBoxDisplay() {
        if (gradeComboBox == null) {
            return;
        }

        gradeComboBox.setButtonCell(new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText((empty || item == null) ? null : item);
            }
        });

        gradeComboBox.setCellFactory(lv -> new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText((empty || item == null) ? null : item);
            }
        });
    }

    /**
     * Turns a combo-box item into a filter id, null meaning no filter: a Period with id -1 and a
     * Saf or Fasel with id 0 are the 'all' entries, and null or any other type also gives null.
     * Example: a Saf with id 0 gives null, so '? IS NULL OR ss.saf_id = ?' matches every Saf.
     */
    private Integer getId(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof Period) {
            return ((Period) o).getId() == -1 ? null : ((Period) o).getId();
        }
        if (o instanceof Saf) {
            return ((Saf) o).getId() == 0 ? null : ((Saf) o).getId();
        }
        if (o instanceof Fasel) {
            return ((Fasel) o).getId() == 0 ? null : ((Fasel) o).getId();
        }
        return null;
    }

    /**
     * An explicit id wins; otherwise the newest period that has scored summaries for the current
     * Saf, Fasel and stage; otherwise the cached last period, loaded again if it was null. Can
     * still return null when scores is empty. Called on the worker thread and on the JavaFX
     * thread, and may query the database on each call.
     */
    private Integer resolveEffectivePeriodId(Integer requestedPeriodId, Integer safId, Integer faselId) {
    if (requestedPeriodId != null) {
        return requestedPeriodId;
    }

    Integer latest = findLatestPeriodIdWithData(safId, faselId);
    if (latest != null) {
        return latest;
    }

    return lastPeriodId != null ? lastPeriodId : loadLastPeriodId();
}

/**
 * MAX over summary rows that have at least one score row for the same student and period, so a
 * period with summaries but no scores is never chosen. Returns null when nothing matches or the
 * query fails; wasNull tells the NULL of an empty MAX apart from a real id.
 */
private Integer findLatestPeriodIdWithData(Integer safId, Integer faselId) {
    String sql =
        "SELECT MAX(ss.period_id) AS pid " +
        "FROM student_summary ss " +
        "JOIN safs sa ON sa.saf_id = ss.saf_id " +
        "WHERE EXISTS (" +
        "    SELECT 1 " +
        "    FROM scores s " +
        "    WHERE s.student_id = ss.student_id " +
        "      AND s.period_id = ss.period_id" +
        ") " +
        "  AND (? IS NULL OR ss.saf_id = ?) " +
        "  AND (? IS NULL OR ss.fasel_id = ?) " +
        "  AND (? = 0 OR sa.stage_id = ?);";

    try (Connection con = SqliteConnection.connect();
         PreparedStatement ps = con.prepareStatement(sql)) {

        // Each nullable filter is bound twice, once for its IS NULL test and once for the
        // comparison, and the stage id twice for its '= 0' switch; the order must follow the
        // placeholders.
        int i = 1;
        ps.setObject(i++, safId);
        ps.setObject(i++, safId);
        ps.setObject(i++, faselId);
        ps.setObject(i++, faselId);
        ps.setInt(i++, currentStageId);
        ps.setInt(i++, currentStageId);

        try (ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                int pid = rs.getInt("pid");
                return rs.wasNull() ? null : pid;
            }
        }
    } catch (SQLException e) {
        e.printStackTrace();
    }

    return null;
}

    /**
     * Stage id of the given school; 0 for a non-positive id, a missing row or a query error, which
     * disables stage filtering.
     */
    private int loadStageId(int schoolId) {
        if (schoolId <= 0) {
            return 0;
        }

        String sql = "SELECT stage_id AS sid FROM schools WHERE school_id = ?";
        try (Connection con = SqliteConnection.connect();
                PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, schoolId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt("sid") : 0;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Refills Safs for the selected period and selects the first entry, which is the value
     * reloadFasels reads next.
     */
    private void reloadSafs() {
        Integer periodId = getId(periodComboBox.getValue());
        safComboBox.getItems().setAll(loadSafsWithAll(periodId));
        safComboBox.getSelectionModel().selectFirst();
    }

    /**
     * Uses the raw Saf id rather than getId so the 'all' entry (id 0) is detected directly. With
     * every Saf selected the Fasel box is locked to ALL_FASEL; otherwise the list for the period
     * and Saf is loaded and the box enabled.
     */
    private void reloadFasels() {
        Integer periodId = getId(periodComboBox.getValue());
        Saf safObj = safComboBox.getValue();
        int rawSafId = (safObj == null) ? 0 : safObj.getId();

        if (rawSafId == 0) {
            faselComboBox.getItems().setAll(ALL_FASEL);
            faselComboBox.getSelectionModel().selectFirst();
            faselComboBox.setDisable(true);
            return;
        }

        faselComboBox.setDisable(false);
        faselComboBox.getItems().setAll(loadFaselsWithAll(periodId, rawSafId));
        faselComboBox.getSelectionModel().selectFirst();
    }

    /**
     * Clears the table and adds only the index and name columns; subject columns and the average
     * column are appended after them by rebuildSubjectColumns. Both are unsortable, so rows stay
     * in load order, by student name with indices 1 to n.
     */
    private void initTableStaticColumns() {
        tableView.getColumns().clear();

        TableColumn<Student, Number> indexCol = new TableColumn<>("الرقم");
        indexCol.setCellValueFactory(cd -> cd.getValue().indexProperty());
        indexCol.setPrefWidth(50);
        indexCol.setStyle("-fx-alignment: CENTER; -fx-font-weight: bold;");
        indexCol.setSortable(false);

        TableColumn<Student, String> nameCol = new TableColumn<>("اسم الطالب/ة");
        nameCol.setCellValueFactory(cd -> cd.getValue().studentNameProperty());
        nameCol.setPrefWidth(182);
        nameCol.setStyle("-fx-alignment: CENTER-LEFT;");
        nameCol.setSortable(false);

        tableView.getColumns().addAll(indexCol, nameCol);
    }

    /**
     * Must run on the JavaFX thread, so a call from elsewhere reposts itself with
     * Platform.runLater and returns. Creates the column on first use; every call then removes and
     * re-adds it so it sits after the subject columns just added.
     */
    private void ensureGpaColumn() {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::ensureGpaColumn);
            return;
        }

        if (gpaColumn == null) {
            gpaColumn = new TableColumn<>("المعدل");
            gpaColumn.setPrefWidth(90);
            gpaColumn.setStyle("-fx-alignment: CENTER;");
            gpaColumn.setSortable(false);

            // The value comes from gpaByStudentId, not from the Student, so the column only
            // changes after that map is refilled and the table refreshed.
            gpaColumn.setCellValueFactory(cellData -> {
                Student st = cellData.getValue();
                if (st == null) {
                    return new ReadOnlyObjectWrapper<Number>(null);
                }
                Double v = gpaByStudentId.get(st.getStudentId());
                return new ReadOnlyObjectWrapper<Number>(v);
            });

            gpaColumn.setCellFactory(tc -> new TableCell<Student, Number>() {
                @Override
                protected void updateItem(Number item, boolean empty) {
                    super.updateItem(item, empty);

                    // Cells are reused between rows, so text, fill, style and every grade class
                    // are reset before anything is set; an empty cell stays blank.
                    setText(null);
                    setTextFill(null);
                    setStyle("-fx-alignment: CENTER;");
                    getStyleClass().removeAll(
                            "ga-cell-verygood", "ga-cell-vgood", "ga-cell-good", "ga-cell-mid",
                            "ga-cell-bad", "ga-cell-absent", "ga-cell-dash"
                    );

                    if (empty) {
                        return;
                    }

                    Student st = getTableRow() == null ? null : getTableRow().getItem();

                    // No average: 'incomplete' only in a final period for a student with neither a
                    // stored average nor a stored grade, otherwise a dash.
                    if (item == null) {
                        if (isIncompleteOverall(st)) {
                            setText("غير مكتمل");
                            applySpecialStateColor(this, "غير مكتمل");
                        } else {
                            setText("-");
                            getStyleClass().add("ga-cell-dash");
                        }
                        return;
                    }

                    double pct = item.doubleValue();

                    // Grade mode shows the stored overall grade instead of the number; a missing
                    // grade shows 'incomplete' for an incomplete student and a dash otherwise.
                    if (viewMode == ViewMode.GRADE) {
                        String g = (st == null) ? null : storedOverallGradeByStudentId.get(st.getStudentId());
                        g = normalizeStoredGrade(g);

                        if ((g == null || g.isEmpty()) && isIncompleteOverall(st)) {
                            setText("غير مكتمل");
                            applySpecialStateColor(this, "غير مكتمل");
                        } else {
                            setText((g == null || g.isEmpty()) ? "-" : g);
                            applyColorByGrade(this, g);
                        }
                        return;
                    }

                    // Other modes show the number rounded to two places, for example 84.567 as
                    // 84.57, coloured by the stored overall grade rather than by the number.
                    setText(formatSmartNoRound(pct));

                    String overallGrade = (st == null) ? null
                            : normalizeStoredGrade(storedOverallGradeByStudentId.get(st.getStudentId()));

                    if ((overallGrade == null || overallGrade.isEmpty()) && isIncompleteOverall(st)) {
                        applySpecialStateColor(this, "غير مكتمل");
                    } else {
                        applyColorByGrade(this, overallGrade);
                    }
                }
            });
        }

        gpaColumn.setText("المعدل");
        tableView.getColumns().remove(gpaColumn);
        tableView.getColumns().add(gpaColumn);
    }

    /**
     * The average column and old subject columns are removed first so the new subject columns land
     * right after the name column and ensureGpaColumn can put the average last; maxima are set
     * before any cell renders; pinned visibility is applied last so it overrides the visible
     * default of each new column.
     */
    private void rebuildSubjectColumns() {
        if (gpaColumn != null) {
            tableView.getColumns().remove(gpaColumn);
        }

        tableView.getColumns().removeIf(col -> subjectColumns.containsValue(col));
        subjectColumns.clear();

        Integer requestedPeriodId = getId(periodComboBox.getValue());
        Integer safId = getId(safComboBox.getValue());
        Integer faselId = getId(faselComboBox.getValue());
        // With the 'all' period choice this resolves the same concrete period loadTableDataAsync
        // resolves from the same filters, so columns and rows come from one period.
        Integer periodId = resolveEffectivePeriodId(requestedPeriodId, safId, faselId);

        List<String> keys = loadSubjectKeysOrdered(periodId, safId, faselId);
        // Observed maxima are reduced to 60 or 100 per subject; a key with no observed maximum
        // counts as 0 and gets 60 outside final periods.
        Map<String, Double> dbMax = loadSubjectMaxByKey(periodId, safId, faselId);
        subjectMaxByKey.clear();
        subjectMaxByKey.putAll(buildEffectiveMaxByKey(periodId, keys, dbMax));

        for (String subjectKey : keys) {
            TableColumn<Student, Double> col = new TableColumn<>(subjectKey);
            col.setMinWidth(70);

            // subjectKey is captured per column, so each column reads only its own subject's score
            // property.
            col.setCellValueFactory(
                    cd -> cd.getValue().subjectScoreProperty(subjectKey));

            col.setCellFactory(tc -> new TableCell<Student, Double>() {
                @Override
                protected void updateItem(Double item, boolean empty) {
                    super.updateItem(item, empty);

                    setText(null);
                    setTextFill(null);
                    setStyle("-fx-alignment: CENTER;");
                    getStyleClass().removeAll("ga-cell-verygood", "ga-cell-vgood", "ga-cell-good", "ga-cell-mid", "ga-cell-bad", "ga-cell-absent", "ga-cell-dash");

                    if (empty) {
                        return;
                    }

                    Student st = getTableRow() == null ? null : getTableRow().getItem();
                    if (st == null) {
                        return;
                    }

                    // The stored grade is read first because it decides the text in grade mode and
                    // the colour in the other modes.
                    String storedGrade = normalizeStoredGrade(
                            st.subjectGradeProperty(subjectKey).getValue()
                    );

                    // Grade mode: an absent grade shows 'absent', no grade shows a dash, otherwise
                    // the grade itself.
                    if (viewMode == ViewMode.GRADE) {
                        if (isAbsentStoredGrade(storedGrade)) {
                            setText("غائب");
                            applySpecialStateColor(this, "غائب");
                        } else if (storedGrade == null || storedGrade.isEmpty()) {
                            setText("-");
                            getStyleClass().add("ga-cell-dash");
                        } else {
                            setText(storedGrade);
                            applyColorByGrade(this, storedGrade);
                        }
                        return;
                    }

                    Double sc = st.subjectScoreProperty(subjectKey).getValue();

                    // A null score means no score was stored; the stored grade still tells an
                    // absence apart from a plain gap.
                    if (sc == null) {
                        if (isAbsentStoredGrade(storedGrade)) {
                            setText("غائب");
                            applySpecialStateColor(this, "غائب");
                        } else {
                            setText("-");
                            getStyleClass().add("ga-cell-dash");
                        }
                        return;
                    }

                    // Percent mode shows percentOfSubject, scores mode the raw score, both through
                    // the two-place formatter. Example: 45 in a subject whose maximum is 60 shows
                    // 85% or 45.
                    double pct = percentOfSubject(sc, subjectKey);

                    if (viewMode == ViewMode.PERCENT) {
                        setText(formatPercentNoRound(pct));
                    } else {
                        setText(formatSmartNoRound(sc));
                    }

                    // The colour follows the stored grade, even when the number alone would
                    // suggest another grade.
                    if (isAbsentStoredGrade(storedGrade)) {
                        applySpecialStateColor(this, "غائب");
                    } else {
                        applyColorByGrade(this, storedGrade);
                    }
                }
            });

            col.setVisible(true);
            col.setStyle("-fx-alignment: CENTER;");

            subjectColumns.put(subjectKey, col);
            tableView.getColumns().add(col);
        }

        ensureGpaColumn();
        applyPinnedVisibility();
    }

    /**
     * Builds the table's context menu once: three mutually exclusive view modes, a column-picker
     * submenu and export actions. The radio items are kept in fields so syncMenuMode can reselect
     * them whenever the menu is requested.
     */
    private void initColumnMenu() {
        ContextMenu menu = new ContextMenu();
        menu.getStyleClass().add("ga-vmenu");

        MenuItem viewHeader = new MenuItem("طريقة عرض البيانات");
        viewHeader.setGraphic(icon("🔁"));
        viewHeader.getStyleClass().add("ga-vmenu-header");

        ToggleGroup modeGroup = new ToggleGroup();

        miScores = new RadioMenuItem("درجات");
        miScores.setGraphic(icon("▦"));
        miScores.setToggleGroup(modeGroup);

        miPercent = new RadioMenuItem("نسبة");
        miPercent.setGraphic(icon("％"));
        miPercent.setToggleGroup(modeGroup);

        miGrade = new RadioMenuItem("تقدير");
        miGrade.setGraphic(icon("★"));
        miGrade.setToggleGroup(modeGroup);

        // Each mode handler ignores a click on the mode already active, persists the new mode,
        // recomputes averages and refreshes cells; column fitting is deferred with runLater so it
        // runs after the refresh.
        miScores.setOnAction(e -> {
            if (viewMode == ViewMode.SCORES) {
                return;
            }
            viewMode = ViewMode.SCORES;
            prefs.put(viewModeKey(), "SCORES");
            syncMenuMode();
            recomputeDisplayedGpaForCurrentRows();
            tableView.refresh();
            Platform.runLater(this::autoFitSubjectAndGpaColumns);
        });

        miPercent.setOnAction(e -> {
            if (viewMode == ViewMode.PERCENT) {
                return;
            }
            viewMode = ViewMode.PERCENT;
            prefs.put(viewModeKey(), "PERCENT");
            syncMenuMode();
            recomputeDisplayedGpaForCurrentRows();
            tableView.refresh();
            Platform.runLater(this::autoFitSubjectAndGpaColumns);
        });

        miGrade.setOnAction(e -> {
            if (viewMode == ViewMode.GRADE) {
                return;
            }
            viewMode = ViewMode.GRADE;
            prefs.put(viewModeKey(), "GRADE");
            syncMenuMode();
            recomputeDisplayedGpaForCurrentRows();
            tableView.refresh();
            Platform.runLater(this::autoFitSubjectAndGpaColumns);
        });

        Menu columnsMenu = new Menu("اختيار المواد");
        columnsMenu.setGraphic(icon("☰"));

        MenuItem showAll = new MenuItem("إظهار الكل");
        showAll.setGraphic(icon("✓"));
        MenuItem hideAll = new MenuItem("إخفاء الكل");
        hideAll.setGraphic(icon("🚫"));

        // Show all and hide all touch every subject column; if a pin is active it is saved again
        // so the pin follows the change, and the displayed averages are recomputed.
        showAll.setOnAction(e -> {
            for (TableColumn<Student, Double> c : subjectColumns.values()) {
                c.setVisible(true);
            }
            if (prefs.getBoolean(pinnedKey(), false)) {
                savePinnedVisibility();
            }
            recomputeDisplayedGpaForCurrentRows();
        });

        hideAll.setOnAction(e -> {
            for (TableColumn<Student, Double> c : subjectColumns.values()) {
                c.setVisible(false);
            }
            if (prefs.getBoolean(pinnedKey(), false)) {
                savePinnedVisibility();
            }
            recomputeDisplayedGpaForCurrentRows();
        });

        // Pinning saves the current hidden set and marks it active so later rebuilds reapply it;
        // unpinning clears both and shows every subject column again.
        MenuItem pinNow = new MenuItem("تثبيت الخيارات الحالية");
        pinNow.setGraphic(icon("📌"));
        pinNow.setOnAction(e -> savePinnedVisibility());

        MenuItem unpin = new MenuItem("إلغاء التثبيت");
        unpin.setGraphic(icon("🔓"));
        unpin.setOnAction(e -> clearPinnedVisibility());

        columnsMenu.getItems().addAll(
                showAll,
                hideAll,
                new SeparatorMenuItem(),
                pinNow,
                unpin,
                new SeparatorMenuItem()
        );

        // The subject grid is rebuilt each time the submenu opens, so it lists the current columns
        // and their visibility. SeparatorMenuItem is itself a CustomMenuItem, so the filter
        // excludes it and only the previous grid is removed while both separators stay.
        columnsMenu.setOnShowing(ev -> {
            columnsMenu.getItems().removeIf(x
                    -> x instanceof CustomMenuItem && !(x instanceof SeparatorMenuItem)
            );
            columnsMenu.getItems().add(createSubjectsGridItem());
        });

        // ===== تصدير
Menu exportMenu = new Menu("تصدير");
exportMenu.setGraphic(icon("⎙"));

MenuItem exportPdf = new MenuItem("تصدير PDF");
exportPdf.setGraphic(icon("⧉"));
exportPdf.setOnAction(e -> exportGeneralAcademicPdf());

MenuItem exportWord = new MenuItem("تصدير Word");
exportWord.setGraphic(icon("✎"));
exportWord.setOnAction(e -> exportGeneralAcademicWord());

exportMenu.getItems().addAll(exportPdf, new SeparatorMenuItem(), exportWord);

menu.getItems().setAll(
        viewHeader,
        miScores,
        miPercent,
        miGrade,
        new SeparatorMenuItem(),
        columnsMenu,
        new SeparatorMenuItem(),
        exportMenu
);

        // Marks the radio item for the mode read from preferences; the context-menu request
        // handler repeats this so the marked item matches viewMode whenever the menu shows.
        syncMenuMode();

        tableView.setContextMenu(menu);
        tableView.setOnContextMenuRequested(e -> syncMenuMode());

        this.tableMenu = menu;
        this.columnsMenu = columnsMenu;
    }

    /**
     * Lays subjects out two per row in the order of subjectColumns; for example five subjects fill
     * rows 0 and 1 and the first cell of row 2. hideOnClick is off so the menu stays open while
     * several subjects are toggled.
     */
    private CustomMenuItem createSubjectsGridItem() {

        GridPane grid = new GridPane();
        grid.getStyleClass().add("ga-subjects-grid");
        grid.setHgap(10);
        grid.setVgap(6);

        int colIndex = 0;
        int rowIndex = 0;

        for (Map.Entry<String, TableColumn<Student, Double>> entry : subjectColumns.entrySet()) {

            String key = entry.getKey();
            TableColumn<Student, Double> col = entry.getValue();

            Node cell = createSubjectCell(key, col);

            grid.add(cell, colIndex, rowIndex);

            colIndex++;
            if (colIndex == 2) {
                colIndex = 0;
                rowIndex++;
            }
        }

        ScrollPane sp = new ScrollPane(grid);
        sp.getStyleClass().add("ga-subjects-scroll");
        sp.setFitToWidth(true);
        sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        sp.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        sp.setPrefViewportHeight(260);

        CustomMenuItem item = new CustomMenuItem(sp, false);
        item.setHideOnClick(false);
        return item;
    }

    /**
     * One picker row: a round check icon tied to the column's visible property, and the subject
     * name. Clicking anywhere on the row flips the column's visibility and the listener updates
     * the check, so the icon also follows show all, hide all and pinning.
     */
    private Node createSubjectCell(String title, TableColumn<Student, Double> col) {

        Label text = new Label(title);
        text.getStyleClass().add("ga-subject-text");

        StackPane icon = createCircleCheckIcon(col.isVisible());

        // The 'on' pseudo-class lets the stylesheet restyle the circle; it is set here for the
        // initial state and afterwards by the listener.
        PseudoClass ON = PseudoClass.getPseudoClass("on");
        icon.pseudoClassStateChanged(ON, col.isVisible());
        ChangeListener<Boolean> tick = (obs, ov, nv) -> {
            icon.pseudoClassStateChanged(ON, nv);

            // تحديث ظهور الـ ✓ داخل DONUT نفسه
            ((Label) icon.getChildren().get(0)).setVisible(nv);
        };
        // The icon keeps the listener and the column only a weak one, so the grid built on each
        // opening of the menu can be collected once it is replaced.
        icon.getProperties().put(ChangeListener.class, tick);
        col.visibleProperty().addListener(new WeakChangeListener<>(tick));

        BorderPane cell = new BorderPane();
        cell.getStyleClass().add("ga-subject-row");
        cell.setPadding(new Insets(2, 6, 2, 6));
        cell.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        cell.setLeft(icon);
        cell.setCenter(text);

        // When a pin is active every click saves it again, so the stored hidden list keeps
        // matching the picker.
        cell.setOnMouseClicked(e -> {
            boolean newV = !col.isVisible();
            col.setVisible(newV);
            if (prefs.getBoolean(pinnedKey(), false)) {
                savePinnedVisibility();
            }
        });

        return cell;
    }

    /**
     * Fixed 14-pixel circle whose only child is the check label; createSubjectCell relies on that
     * label being child 0.
     */
    private StackPane createCircleCheckIcon(boolean checked) {

        Label mark = new Label("✓");
        mark.getStyleClass().add("ga-circle-mark");
        mark.setVisible(checked);

        StackPane circle = new StackPane(mark);
        circle.getStyleClass().add("ga-circle");
        circle.setMinSize(14, 14);
        circle.setPrefSize(14, 14);
        circle.setMaxSize(14, 14);

        return circle;
    }

    private RadioMenuItem miScores;
    private RadioMenuItem miPercent;
    private RadioMenuItem miGrade;

    /**
     * Single entry point for reloads; the work itself is done asynchronously.
     */
    private void loadTableData() {
        loadTableDataAsync();
    }

    /**
     * Reads the filters on the JavaFX thread, then queries and groups rows on a daemon thread, and
     * applies the result in the succeeded handler on the JavaFX thread. A blank grade choice or
     * the 'all' label becomes null, meaning no grade filter.
     */
    private void loadTableDataAsync() {
        final Integer periodIdUi = getId(periodComboBox.getValue());
        final Integer safId = getId(safComboBox.getValue());
        final Integer faselId = getId(faselComboBox.getValue());

        final String gradeFilterUi;
        if (gradeComboBox == null || gradeComboBox.getValue() == null) {
            gradeFilterUi = null;
        } else {
            String v = gradeComboBox.getValue().trim();
            gradeFilterUi = (v.isEmpty() || "الكل".equals(v)) ? null : v;
        }

        snapshotVisibleSubjectKeys();

        // Cancelling makes the old task's row loop stop at its next check, and a cancelled task
        // does not reach its succeeded handler, so a slow earlier query cannot overwrite this
        // selection's rows.
        if (loadTask != null && loadTask.isRunning()) {
            loadTask.cancel();
        }

        tableView.setPlaceholder(new Label("جاري التحميل..."));

        loadTask = new Task<LoadResult>() {
            @Override
            protected LoadResult call() throws Exception {

                // Resolved on the worker thread, so the lookups needed for an 'all' period do not
                // block the interface.
                Integer effectivePeriodId = resolveEffectivePeriodId(periodIdUi, safId, faselId);

                Map<Integer, Student> rows = new LinkedHashMap<>();
                Map<Integer, Double> storedGpaMap = new HashMap<>();
                Map<Integer, String> storedOverallGradeMap = new HashMap<>();

                // One row per score, joined to its student and summary and ordered by student
                // name; the grouping below numbers students in the order they first appear.
                String sql
                        = "SELECT st.student_id AS student_pk, st.student_name, "
                        + "       ss.gpa AS avg_pct, "
                        + "       ss.grade AS summary_grade, "
                        + "       TRIM(s.subject_name) AS subject_key, "
                        + "       s.score_total AS score, s.grade AS grade "
                        + "FROM scores s "
                        + "JOIN students st ON st.student_id = s.student_id "
                        + "JOIN student_summary ss ON ss.student_id = s.student_id AND ss.period_id = s.period_id "
                        + "JOIN safs sa ON sa.saf_id = ss.saf_id "
                        + "WHERE s.period_id = ? "
                        + "  AND (? IS NULL OR ss.saf_id = ?) "
                        + "  AND (? IS NULL OR ss.fasel_id = ?) "
                        + "  AND (? = 0 OR sa.stage_id = ?) "
                        + "ORDER BY st.student_name;";

                // A failed query fails the task, so the table says so, not "no data".
                try (Connection con = SqliteConnection.connect();
                        PreparedStatement ps = con.prepareStatement(sql)) {

                    int i = 1;
                    ps.setObject(i++, effectivePeriodId);
                    ps.setObject(i++, safId);
                    ps.setObject(i++, safId);
                    ps.setObject(i++, faselId);
                    ps.setObject(i++, faselId);
                    ps.setInt(i++, currentStageId);
                    ps.setInt(i++, currentStageId);

                    try (ResultSet rs = ps.executeQuery()) {
                        int index = 1;

                        // Each student arrives as several score rows; the first one creates the
                        // Student and takes the stored average and overall grade from that row.
                        while (rs.next() && !isCancelled()) {
                            int studentPk = rs.getInt("student_pk");

                            Student student = rows.get(studentPk);
                            if (student == null) {
                                student = new Student();
                                student.setStudentId(studentPk);
                                student.setStudentName(rs.getString("student_name"));
                                student.indexProperty().set(index++);
                                rows.put(studentPk, student);

                                // wasNull keeps a NULL average out of the map, which is how
                                // incomplete students are recognised later.
                                double gpa = rs.getDouble("avg_pct");
                                if (!rs.wasNull()) {
                                    storedGpaMap.put(studentPk, gpa);
                                }

                                String summaryGrade = normalizeStoredGrade(rs.getString("summary_grade"));
                                storedOverallGradeMap.put(studentPk, summaryGrade);
                            }

                            // A score row with a blank subject name still adds the student but no
                            // subject value.
                            String subjectKey = rs.getString("subject_key");
                            if (subjectKey == null || subjectKey.trim().isEmpty()) {
                                continue;
                            }
                            subjectKey = subjectKey.trim();

                            String grade = rs.getString("grade");
                            grade = (grade == null) ? null : grade.trim();
                            grade = normalizeStoredGrade(grade);

                            double scoreVal = rs.getDouble("score");

                            // A NULL score records the subject with a null value and keeps any
                            // stored grade, such as an absence mark, so the cell can still show
                            // it.
                            if (rs.wasNull()) {
                                student.setSubjectScore(subjectKey, null);
                                if (grade != null && !grade.isEmpty()) {
                                    student.setSubjectGrade(subjectKey, grade);
                                }
                                continue;
                            }

                            // Keep the highest score when a subject appears more than once
                            Double prevScore = student.subjectScoreProperty(subjectKey).getValue();
                            // Example: rows of 40 and then 52 for one subject leave 52 with the
                            // grade from the 52 row; a NULL score row for that subject sets the
                            // score back to null whatever came before.
                            if (prevScore == null || scoreVal > prevScore) {
                                student.setSubjectScore(subjectKey, scoreVal);
                                if (grade != null && !grade.isEmpty()) {
                                    student.setSubjectGrade(subjectKey, grade);
                                }
                            }
                        }
                    }

                }

                List<Student> out = new ArrayList<>();

                // The grade filter compares the normalised stored overall grade; the incomplete
                // entry instead selects students with neither a stored average nor a grade, the
                // same test isIncompleteOverall applies in final periods.
                if (gradeFilterUi != null) {
                    for (Student st : rows.values()) {
                        String overallGrade = normalizeStoredGrade(storedOverallGradeMap.get(st.getStudentId()));

                        if ("غير مكتمل".equals(gradeFilterUi)) {
                            if (storedGpaMap.get(st.getStudentId()) == null
                                    && (overallGrade == null || overallGrade.isEmpty())) {
                                out.add(st);
                            }
                            continue;
                        }

                        if (gradeFilterUi.equals(overallGrade)) {
                            out.add(st);
                        }
                    }
                } else {
                    out.addAll(rows.values());
                }

                // Renumbers 1 to n after filtering so the index column has no gaps.
                int idx = 1;
                for (Student st : out) {
                    st.indexProperty().set(idx++);
                }

                return new LoadResult(out, storedGpaMap, storedOverallGradeMap);
            }
        };

        // Runs on the JavaFX thread. The stored maps and the effective period are set before the
        // rows are shown and before recomputeDisplayedGpaForCurrentRows, whose result depends on
        // both.
        loadTask.setOnSucceeded(ev -> {
            LoadResult r = loadTask.getValue();
            if (r == null) {
                tableView.setPlaceholder(new Label("لا يوجد بيانات لعرضها"));
                return;
            }

            storedGpaByStudentId.clear();
            storedGpaByStudentId.putAll(r.storedGpaMap);

            storedOverallGradeByStudentId.clear();
            storedOverallGradeByStudentId.putAll(r.storedOverallGradeMap);

            // Resolved again on this thread from the filters captured when the load started.
            currentEffectivePeriodId = resolveEffectivePeriodId(periodIdUi, safId, faselId);

            gpaByStudentId.clear();
            gpaByStudentId.putAll(storedGpaByStudentId);

            // Rebuilt for the loaded period; the current grade choice is kept when it is still
            // offered.
            refreshGradeFilterItems(currentEffectivePeriodId, safId, faselId);

            tableView.getItems().setAll(r.students);

            Label empty = new Label("لا يوجد بيانات لعرضها");
            empty.setStyle("-fx-font-size: 22px; -fx-text-fill: #666;");
            tableView.setPlaceholder(empty);

            recomputeDisplayedGpaForCurrentRows();
            tableView.refresh();
            Platform.runLater(this::autoFitSubjectAndGpaColumns);
        });

        loadTask.setOnFailed(ev -> {
            Throwable ex = loadTask.getException();
            if (ex != null) {
                ex.printStackTrace();
            }
            // Rows of the previous choice would hide the message and look like this choice's.
            tableView.getItems().clear();
            tableView.setPlaceholder(new Label("تعذر تحميل البيانات"));
        });

        // A daemon thread, so a running load does not keep the application alive when it exits.
        Thread th = new Thread(loadTask, "GA-LOAD");
        th.setDaemon(true);
        th.start();
    }

    /**
     * Refills the grade filter under withFilterUpdate so its action handler does not start another
     * load. The previous choice survives when the new list contains it; otherwise the first entry,
     * the 'all' label, is selected.
     */
    private void refreshGradeFilterItems(Integer periodId, Integer safId, Integer faselId) {
        if (gradeComboBox == null) {
            return;
        }

        String selected = gradeComboBox.getValue();
        List<String> wanted = loadOrderedSummaryGrades(periodId, safId, faselId);

        if (wanted == null || wanted.isEmpty()) {
            wanted = Arrays.asList("الكل");
        }

        final List<String> finalWanted = wanted;
        final String finalSelected
                = (selected != null && finalWanted.contains(selected))
                ? selected
                : finalWanted.get(0);

        withFilterUpdate(() -> {
            gradeComboBox.getItems().setAll(finalWanted);
            gradeComboBox.getSelectionModel().select(finalSelected);
            gradeComboBox.setValue(finalSelected);
        });
    }

    /**
     * Offers 'all', then the grades found in the matching summaries in a fixed best-to-failed
     * order, then 'incomplete' if any matching summary has neither an average nor a grade. A grade
     * outside the fixed list is never offered, and a null period gives only 'all'. Each query's
     * failure is logged and leaves its part empty.
     */
    private List<String> loadOrderedSummaryGrades(Integer periodId, Integer safId, Integer faselId) {
        List<String> out = new ArrayList<>();
        out.add("الكل");

        if (periodId == null) {
            return out;
        }

        Set<String> found = new LinkedHashSet<>();

        String sql
                = "SELECT DISTINCT ss.grade AS grade "
                + "FROM student_summary ss "
                + "JOIN safs sa ON sa.saf_id = ss.saf_id "
                + "WHERE ss.period_id = ? "
                + "  AND (? IS NULL OR ss.saf_id = ?) "
                + "  AND (? IS NULL OR ss.fasel_id = ?) "
                + "  AND (? = 0 OR sa.stage_id = ?) "
                + "  AND ss.grade IS NOT NULL AND TRIM(ss.grade) <> '';";

        try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql)) {

            int i = 1;
            ps.setObject(i++, periodId);
            ps.setObject(i++, safId);
            ps.setObject(i++, safId);
            ps.setObject(i++, faselId);
            ps.setObject(i++, faselId);
            ps.setInt(i++, currentStageId);
            ps.setInt(i++, currentStageId);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Normalising merges the spellings of the 'very good' grade so it matches the
                    // fixed order below.
                    String g = normalizeStoredGrade(rs.getString("grade"));
                    if (g != null && !g.isEmpty()) {
                        found.add(g);
                    }
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        boolean hasIncomplete = false;
        String sqlNull
                = "SELECT 1 "
                + "FROM student_summary ss "
                + "JOIN safs sa ON sa.saf_id = ss.saf_id "
                + "WHERE ss.period_id = ? "
                + "  AND (? IS NULL OR ss.saf_id = ?) "
                + "  AND (? IS NULL OR ss.fasel_id = ?) "
                + "  AND (? = 0 OR sa.stage_id = ?) "
                + "  AND ss.gpa IS NULL AND (ss.grade IS NULL OR TRIM(ss.grade) = '') LIMIT 1;";

        try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sqlNull)) {

            int i = 1;
            ps.setObject(i++, periodId);
            ps.setObject(i++, safId);
            ps.setObject(i++, safId);
            ps.setObject(i++, faselId);
            ps.setObject(i++, faselId);
            ps.setInt(i++, currentStageId);
            ps.setInt(i++, currentStageId);

            try (ResultSet rs = ps.executeQuery()) {
                hasIncomplete = rs.next();
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        List<String> order = Arrays.asList(
                "ممتاز",
                "جيد جداً",
                "جيد",
                "مقبول",
                "ضعيف",
                "راسب"
        );

        for (String g : order) {
            if (found.contains(g)) {
                out.add(g);
            }
        }

        if (hasIncomplete) {
            out.add("غير مكتمل");
        }

        return out;
    }

    /**
     * Subject keys for the columns. With every Saf, subjects that occur in each Saf with scores
     * come first, then the rest, each group alphabetical: Saf A with Math and Art and Saf B with
     * Math and Science give Math, Art, Science. With one Saf, a plain alphabetical list. Neither
     * query applies the stage filter; errors are logged and leave the list as far as it got.
     */
    private List<String> loadSubjectKeysOrdered(Integer periodId, Integer safId, Integer faselId) {

        List<String> list = new ArrayList<>();

        boolean allSaf = (safId == null);

        String sql;

        if (allSaf) {

            // Subjects shared by every saf come first, then the rest, each group alphabetically
            sql = "WITH scores_filtered AS ( "
                    + "    SELECT s.student_id, ss.saf_id, ss.fasel_id, s.period_id, "
                    + "           TRIM(s.subject_name) AS subject_key "
                    + "    FROM scores s "
                    + "    JOIN student_summary ss "
                    + "      ON ss.student_id = s.student_id AND ss.period_id = s.period_id "
                    + "    WHERE (? IS NULL OR s.period_id = ?) "
                    + "      AND (? IS NULL OR ss.fasel_id = ?) "
                    + "), "
                    + "eligible_saf AS ( "
                    + "    SELECT DISTINCT saf_id FROM scores_filtered "
                    + "), "
                    + "subject_keys AS ( "
                    + "    SELECT DISTINCT sf.subject_key AS subject_key, sf.saf_id AS saf_id "
                    + "    FROM scores_filtered sf "
                    + "), "
                    + "key_stats AS ( "
                    + "    SELECT subject_key, COUNT(DISTINCT saf_id) AS saf_count "
                    + "    FROM subject_keys "
                    + "    GROUP BY subject_key "
                    + "), "
                    + "saf_total AS ( "
                    + "    SELECT COUNT(DISTINCT saf_id) AS total_saf "
                    + "    FROM eligible_saf "
                    + ") "
                    + "SELECT ks.subject_key "
                    + "FROM key_stats ks, saf_total st "
                    + "ORDER BY "
                    + "  CASE WHEN ks.saf_count = st.total_saf THEN 0 ELSE 1 END, "
                    + "  ks.subject_key;";

        } else {

            sql = "SELECT DISTINCT TRIM(s.subject_name) AS subject_key "
                    + "FROM scores s "
                    + "JOIN student_summary ss "
                    + "  ON ss.student_id = s.student_id AND ss.period_id = s.period_id "
                    + "WHERE (? IS NULL OR s.period_id = ?) "
                    + "  AND ss.saf_id = ? "
                    + "  AND (? IS NULL OR ss.fasel_id = ?) "
                    + "ORDER BY subject_key;";
        }

        try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql)) {

            int i = 1;

            // Bindings differ per query: period twice and Fasel twice for every Saf, with the Saf
            // id bound once between them for a single Saf.
            if (allSaf) {

                ps.setObject(i++, periodId);
                ps.setObject(i++, periodId);

                ps.setObject(i++, faselId);
                ps.setObject(i++, faselId);

            } else {

                ps.setObject(i++, periodId);
                ps.setObject(i++, periodId);

                ps.setObject(i++, safId);

                ps.setObject(i++, faselId);
                ps.setObject(i++, faselId);
            }

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String k = rs.getString("subject_key");
                    if (k != null) {
                        k = k.trim();
                        if (!k.isEmpty()) {
                            list.add(k);
                        }
                    }
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return list;
    }

    private List<Period> loadPeriodsWithAll() {
        return Period.loadWithLastOption();
    }

    private List<Saf> loadSafsWithAll(Integer periodId) {
        return Saf.loadAvailableWithAll(periodId);
    }

    private List<Fasel> loadFaselsWithAll(Integer periodId, Integer safId) {
        return Fasel.loadAvailableWithAll(periodId, safId);
    }

    /**
     * Prefers the stage name from SchoolContext; an exception or a blank value there falls back to
     * the English stage name of the newest school, translated by arabicStageName.
     */
    private void updateStageLabel() {
        if (stageLabel == null) {
            return;
        }

        try {
            SchoolContext ctx = SchoolContext.loadLatest();
            if (ctx != null) {
                String ar = ctx.stageArabic();
                if (ar != null && !ar.trim().isEmpty()) {
                    stageLabel.setText(ar);
                    return;
                }
            }
        } catch (Exception ignore) {
        }

        int schoolId = getCurrentSchoolId();
        String stageEn = loadStageName(schoolId);
        stageLabel.setText(arabicStageName(stageEn));
    }

    /**
     * The row with the highest school id is treated as the current school; 0 means no row or a
     * failed query.
     */
    private int getCurrentSchoolId() {
        String sql = "SELECT school_id AS id FROM schools ORDER BY school_id DESC LIMIT 1";

        try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {

            return rs.next() ? rs.getInt("id") : 0;

        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * English stage name of the school, or an empty string for a non-positive id, no matching row
     * or a failed query.
     */
    private String loadStageName(int schoolId) {
        if (schoolId <= 0) {
            return "";
        }

        String sql
                = "SELECT st.stage_name AS name "
                + "FROM schools sc "
                + "JOIN stages st ON st.stage_id = sc.stage_id "
                + "WHERE sc.school_id = ?";

        try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setInt(1, schoolId);

            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString("name") : "";
            }

        } catch (SQLException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Translates the three English stage names; any other value is returned unchanged.
     */
    private String arabicStageName(String value) {
        switch (value) {
            case "Primary":
                return "المرحلة الابتدائية";
            case "Middle":
                return "المرحلة المتوسطة";
            case "Secondary":
                return "المرحلة الثانوية";
            default:
                return (value == null) ? "" : value;
        }
    }

    /**
     * Stores hidden subjects rather than visible ones, joined with '|', so a subject not present
     * when the pin was saved shows by default. Example: Math and Art hidden gives 'Math|Art'.
     */
    private void savePinnedVisibility() {
        List<String> hidden = new ArrayList<>();
        for (Map.Entry<String, TableColumn<Student, Double>> e : subjectColumns.entrySet()) {
            if (!e.getValue().isVisible()) {
                hidden.add(e.getKey());
            }
        }

        prefs.put(hiddenKey(), String.join("|", hidden));
        prefs.putBoolean(pinnedKey(), true);
    }

    /**
     * Does nothing unless a pin is active. An empty or blank stored list hides nothing; every
     * current subject column is made visible unless its key is in the list.
     */
    private void applyPinnedVisibility() {
        if (!prefs.getBoolean(pinnedKey(), false)) {
            return;
        }

        String raw = prefs.get(hiddenKey(), "");
        Set<String> hidden = new HashSet<>();
        if (!raw.trim().isEmpty()) {
            hidden.addAll(Arrays.asList(raw.split("\\|")));
        }

        for (Map.Entry<String, TableColumn<Student, Double>> e : subjectColumns.entrySet()) {
            e.getValue().setVisible(!hidden.contains(e.getKey()));
        }
    }

    /**
     * Drops the stored list, clears the pin flag and shows every subject column.
     */
    private void clearPinnedVisibility() {
        prefs.remove(hiddenKey());
        prefs.putBoolean(pinnedKey(), false);

        for (TableColumn<Student, Double> col : subjectColumns.values()) {
            col.setVisible(true);
        }
    }

    /**
     * Highest score_total per trimmed subject name under the filters, with NULL scores counted as
     * 0; empty when the period is null. buildEffectiveMaxByKey only uses it to tell whether a
     * subject's highest score is above 60.
     */
    private Map<String, Double> loadSubjectMaxByKey(Integer periodId, Integer safId, Integer faselId) {
        Map<String, Double> out = new HashMap<>();
        if (periodId == null) {
            return out;
        }

        String sql
                = "SELECT TRIM(s.subject_name) AS subject_key, "
                + "       MAX(COALESCE(s.score_total, 0)) AS max_score "
                + "FROM scores s "
                + "JOIN student_summary ss ON ss.student_id = s.student_id AND ss.period_id = s.period_id "
                + "JOIN safs sa ON sa.saf_id = ss.saf_id "
                + "WHERE s.period_id = ? "
                + "  AND (? IS NULL OR ss.saf_id = ?) "
                + "  AND (? IS NULL OR ss.fasel_id = ?) "
                + "  AND (? = 0 OR sa.stage_id = ?) "
                + "  AND s.subject_name IS NOT NULL AND TRIM(s.subject_name) <> '' "
                + "GROUP BY TRIM(s.subject_name)";

        try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql)) {

            int i = 1;
            ps.setObject(i++, periodId);
            ps.setObject(i++, safId);
            ps.setObject(i++, safId);
            ps.setObject(i++, faselId);
            ps.setObject(i++, faselId);
            ps.setInt(i++, currentStageId);
            ps.setInt(i++, currentStageId);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String k = rs.getString("subject_key");
                    if (k == null) {
                        continue;
                    }
                    k = k.trim();
                    if (k.isEmpty()) {
                        continue;
                    }
                    double mx = rs.getDouble("max_score");
                    if (rs.wasNull()) {
                        mx = 0.0;
                    }
                    out.put(k, mx);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return out;
    }

    /**
     * Highest period id that has any score, or null for an empty table or a failure.
     */
    private Integer loadLastPeriodId() {

        String sql = "SELECT MAX(period_id) AS last_id FROM scores";

        try (Connection con = SqliteConnection.connect()) {
            try (PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {

                if (rs.next()) {
                    int v = rs.getInt("last_id");
                    return rs.wasNull() ? null : v;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Uses the effective maximum: subjects whose maximum is 60 or less get 40 added, others are
     * used as they are, and the result is clamped to 0–100. Non-positive scores give 0, and an
     * unknown key or a non-positive maximum counts as 100. Examples: 45 out of 60 gives 85, 72 out
     * of 100 gives 72, 65 out of 60 gives 105 and then 100.
     */
    private double percentOfSubject(double score, String subjectKey) {
        if (score <= 0) {
            return 0.0;
        }

        double max = subjectMaxByKey.getOrDefault(subjectKey, 100.0);
        if (max <= 0) {
            max = 100.0;
        }

        double pct;

        // Subjects scored out of 60 are shifted by 40 onto the 100 scale
        if (max <= 60.0) {
            pct = score + 40.0;
        } else {
            pct = score;
        }

        if (Double.isNaN(pct) || Double.isInfinite(pct)) {
            pct = 0.0;
        }
        if (pct < 0) {
            pct = 0.0;
        }
        if (pct > 100) {
            pct = 100.0;
        }

        return pct;
    }

    /**
     * Trims a stored grade, turns a blank one into null and folds three spellings of 'very good'
     * into the one the filter order and the colour mapping compare with; other grades pass through
     * unchanged.
     */
    private String normalizeStoredGrade(String grade) {
        if (grade == null) {
            return null;
        }

        String g = grade.trim();
        if (g.isEmpty()) {
            return null;
        }

        if ("جيد جدا".equals(g)
                || "جيد جداً".equals(g)
                || "جيد جدآ".equals(g)) {
            return "جيد جداً";
        }

        return g;
    }

    /**
     * Keys of the visible subject columns, in column order.
     */
    private Set<String> snapshotVisibleSubjectKeys() {

        Set<String> keys = new LinkedHashSet<>();

        for (Map.Entry<String, TableColumn<Student, Double>> e : subjectColumns.entrySet()) {

            TableColumn<Student, Double> col = e.getValue();

            if (col != null && col.isVisible()) {
                keys.add(e.getKey());
            }
        }

        return keys;
    }

    private double computeAverageForStudentKeys(Student st, Set<String> includedKeys) {

        if (st == null || includedKeys == null || includedKeys.isEmpty()) {
            return 0.0;
        }

        double sumPct = 0.0;
        int count = 0;

        for (String subjectKey : includedKeys) {

            if (subjectKey == null) {
                continue;
            }

            Double sc = st.subjectScoreProperty(subjectKey).getValue();

            if (sc == null || sc <= 0) {
                continue;
            }

            sumPct += percentOfSubject(sc, subjectKey);
            count++;
        }

        return (count == 0) ? 0.0 : (sumPct / count);
    }

    /**
     * Mean percentage over every subject column, hidden ones included; a null or non-positive
     * score is left out of both sum and count. Example: 50 out of 60 (90) and 70 out of 100 (70)
     * with a third subject at 0 give 80. No counted subject gives 0.0.
     */
    private double computeAverageForAllSubjects(Student st) {

        if (st == null) {
            return 0.0;
        }

        double sumPct = 0.0;
        int count = 0;

        for (String subjectKey : subjectColumns.keySet()) {

            if (subjectKey == null) {
                continue;
            }

            Double sc = st.subjectScoreProperty(subjectKey).getValue();

            if (sc == null || sc <= 0) {
                continue;
            }

            sumPct += percentOfSubject(sc, subjectKey);
            count++;
        }

        return (count == 0) ? 0.0 : (sumPct / count);
    }

    /**
     * In a final period the stored summary average is used and a missing one stays absent, so the
     * cell can show 'incomplete'; in any other period the computed average is used, which is 0.0
     * rather than absent when no subject counts. Ends with a refresh so the average cells read the
     * new map.
     */
    private void recomputeDisplayedGpaForCurrentRows() {
        gpaByStudentId.clear();

        if (tableView == null || tableView.getItems() == null) {
            return;
        }

        boolean finalPeriod = isFinalPeriod(currentEffectivePeriodId);

        for (Student st : tableView.getItems()) {
            if (st == null) {
                continue;
            }

            Double value = finalPeriod
                    ? storedGpaByStudentId.get(st.getStudentId())
                    : Double.valueOf(computeAverageForAllSubjects(st));

            if (value != null) {
                gpaByStudentId.put(st.getStudentId(), value);
            } else {
                gpaByStudentId.remove(st.getStudentId());
            }
        }

        if (gpaColumn != null) {
            gpaColumn.setText("المعدل");
        }

        if (tableView != null) {
            tableView.refresh();
        }
    }

    private boolean isAbsentStoredGrade(String grade) {
        String g = normalizeStoredGrade(grade);
        return "غائب".equals(g);
    }

    /**
     * True only in a final period, for a student with neither a stored average nor a stored
     * overall grade; outside final periods a gap is never called incomplete.
     */
    private boolean isIncompleteOverall(Student st) {
    if (st == null || !isFinalPeriod(currentEffectivePeriodId)) {
        return false;
    }

    Double gpa = storedGpaByStudentId.get(st.getStudentId());
    String grade = normalizeStoredGrade(storedOverallGradeByStudentId.get(st.getStudentId()));

    return gpa == null && (grade == null || grade.isEmpty());
}

    /**
     * Resets the grade classes and, when colouring is on, gives absent, incomplete and failed text
     * the absent class; any other text gets no class.
     */
    private void applySpecialStateColor(TableCell<Student, ?> cell, String text) {
        cell.setAlignment(Pos.CENTER);
        cell.setStyle("-fx-alignment: CENTER; -fx-font-weight: 700;");
        cell.setTextFill(null);

        cell.getStyleClass().removeAll(
                "ga-cell-verygood", "ga-cell-vgood", "ga-cell-good", "ga-cell-mid",
                "ga-cell-bad", "ga-cell-absent"
        );

        if (!colorize || text == null) {
            return;
        }

        String t = normalizeStoredGrade(text);

        if ("غائب".equals(t) || "غير مكتمل".equals(t) || "راسب".equals(t)) {
            cell.getStyleClass().add("ga-cell-absent");
        }
    }

    private String gradeLabelFromPercent(double pct) {
        if (pct >= 90) {
            return "ممتاز";
        }
        if (pct >= 80) {
            return "جيد جداً";
        }
        if (pct >= 70) {
            return "جيد";
        }
        if (pct >= 60) {
            return "مقبول";
        }
        return "ضعيف";
    }

    private void applyColorByPercent(TableCell<Student, ?> cell, double pct) {
        applyColorByGrade(cell, gradeFromPercent(pct));
    }

    private String gradeFromPercent(double pct) {
        if (pct >= 90) {
            return "ممتاز";
        }
        if (pct >= 80) {
            return "جيد جداً";
        }
        if (pct >= 70) {
            return "جيد";
        }
        if (pct >= 60) {
            return "مقبول";
        }
        return "ضعيف";
    }

    /**
     * Maps each known grade to a CSS class, from excellent down to the shared class for failed,
     * absent and incomplete. Every grade class is removed first because cells are reused; null, an
     * unknown grade or colouring off leaves none.
     */
    private void applyColorByGrade(TableCell<Student, ?> cell, String grade) {
        cell.setAlignment(Pos.CENTER);
        cell.setStyle("-fx-alignment: CENTER; -fx-font-weight: 700;");
        cell.setTextFill(null);

        cell.getStyleClass().removeAll(
                "ga-cell-verygood", "ga-cell-vgood", "ga-cell-good", "ga-cell-mid",
                "ga-cell-bad", "ga-cell-absent"
        );

        if (!colorize) {
            return;
        }

        if (grade == null) {
            return;
        }

        String g = normalizeStoredGrade(grade);
        if (g == null) {
            return;
        }

        if ("ممتاز".equals(g)) {
            cell.getStyleClass().add("ga-cell-verygood");
        } else if ("جيد جداً".equals(g)) {
            cell.getStyleClass().add("ga-cell-vgood");
        } else if ("جيد".equals(g)) {
            cell.getStyleClass().add("ga-cell-good");
        } else if ("مقبول".equals(g)) {
            cell.getStyleClass().add("ga-cell-mid");
        } else if ("ضعيف".equals(g)) {
            cell.getStyleClass().add("ga-cell-bad");
        } else if ("راسب".equals(g) || "غائب".equals(g) || "غير مكتمل".equals(g)) {
            cell.getStyleClass().add("ga-cell-absent");
        }
    }

    /**
     * Fixed 22-pixel centred label used as a menu graphic.
     */
    private Node icon(String g) {
        Label l = new Label(g);
        l.getStyleClass().add("ga-icon");
        l.setMinSize(22, 22);
        l.setPrefSize(22, 22);
        l.setAlignment(Pos.CENTER);
        return l;
    }

    /**
     * Does nothing until initColumnMenu has created the radio items.
     */
    private void syncMenuMode() {
        if (miScores == null || miPercent == null || miGrade == null) {
            return;
        }
        miScores.setSelected(viewMode == ViewMode.SCORES);
        miPercent.setSelected(viewMode == ViewMode.PERCENT);
        miGrade.setSelected(viewMode == ViewMode.GRADE);
    }

    /**
     * Carries the worker's results to the JavaFX thread: the filtered, renumbered rows and the
     * stored average and grade per student.
     */
    private static class LoadResult {

        final List<Student> students;
        final Map<Integer, Double> storedGpaMap;
        final Map<Integer, String> storedOverallGradeMap;

        LoadResult(List<Student> students, Map<Integer, Double> storedGpaMap, Map<Integer, String> storedOverallGradeMap) {
            this.students = students;
            this.storedGpaMap = storedGpaMap;
            this.storedOverallGradeMap = storedOverallGradeMap;
        }
    }
    

/**
 * Window-modal progress window over the owner, shown at once and returned so the caller can close
 * it. Close requests are consumed, so only code can close it; runExportWithLoading does so in both
 * its succeeded and failed handlers.
 */
private Stage showLoading(Window owner, String message) {
    ProgressIndicator pi = new ProgressIndicator();
    pi.setPrefSize(70, 70);

    Label msg = new Label(message);
    msg.setStyle("-fx-font-size: 16px; -fx-text-fill: #333;");

    VBox box = new VBox(14, pi, msg);
    box.setPadding(new Insets(18));
    box.setAlignment(Pos.CENTER);
    box.setStyle(
            "-fx-background-color: white;" +
            "-fx-background-radius: 12;" +
            "-fx-border-color: #D6DFEA;" +
            "-fx-border-radius: 12;"
    );

    StackPane root = new StackPane(box);
    root.setPadding(new Insets(10));
    root.setStyle("-fx-background-color: rgba(0,0,0,0.12);");

    Stage st = new Stage();
    st.initOwner(owner);

    // Copying the owner's icons is optional, so any failure there is ignored.
    try {
        if (owner instanceof Stage) {
            st.getIcons().addAll(((Stage) owner).getIcons());
        }
    } catch (Exception ignore) {}

    st.initModality(Modality.WINDOW_MODAL);
    st.setResizable(false);
    st.setTitle("تصدير");
    st.setScene(new Scene(root));
    st.setWidth(360);
    st.setHeight(220);
    st.setOnCloseRequest(ev -> ev.consume());
    st.show();
    return st;
}

/**
 * Shows the progress window, then runs the action on a daemon thread, so the action must not touch
 * the interface directly. The task handlers run on the JavaFX thread: both close the window, and
 * the failure handler also shows the exception message.
 */
private void runExportWithLoading(String message, ThrowingRunnable action) {
    Window owner = tableView.getScene().getWindow();
    Stage loading = showLoading(owner, message);

    Task<Void> task = new Task<Void>() {
        @Override
        protected Void call() throws Exception {
            action.run();
            return null;
        }
    };

    task.setOnSucceeded(ev -> {
        try { loading.close(); } catch (Exception ignore) {}
    });

    task.setOnFailed(ev -> {
        try { loading.close(); } catch (Exception ignore) {}
        Throwable ex = task.getException();
        if (ex != null) ex.printStackTrace();

        Alert a = new Alert(Alert.AlertType.ERROR);
        a.initOwner(owner);
        a.setHeaderText("تعذر إكمال التصدير");
        a.setContentText(ex == null ? "حدث خطأ أثناء التصدير." : ex.getMessage());
        a.showAndWait();
    });

    Thread t = new Thread(task, "GA-Export");
    t.setDaemon(true);
    t.start();
}

/**
 * Temporary file in the target's folder, keeping its extension: report.pdf becomes report__tmp__
 * followed by the current milliseconds and .pdf. Staying in the same folder keeps the later
 * ATOMIC_MOVE within one directory.
 */
private static File tempSibling(File target) {
    File dir = target.getParentFile();
    String name = target.getName();
    int dot = name.lastIndexOf('.');
    String base = (dot >= 0) ? name.substring(0, dot) : name;
    String ext  = (dot >= 0) ? name.substring(dot) : "";
    String tmp = base + "__tmp__" + System.currentTimeMillis() + ext;
    return new File(dir, tmp);
}

/**
 * Numbered variant of the target name: report.pdf with 2 gives 'report (2).pdf'; a name without a
 * dot gets the suffix at its end.
 */
private static File withSuffix(File target, int n) {
    File dir = target.getParentFile();
    String name = target.getName();
    int dot = name.lastIndexOf('.');
    String base = (dot >= 0) ? name.substring(0, dot) : name;
    String ext  = (dot >= 0) ? name.substring(dot) : "";
    return new File(dir, base + " (" + n + ")" + ext);
}

/**
 * The atomic replace is tried first. If that fails, for example because the target is locked,
 * the first of "name (1)" through "name (20)" that does not exist yet is used, and the first
 * error is rethrown if none can be.
 */
private static File moveTempToTargetOrAlt(File tmp, File target) throws Exception {
    Path src = tmp.toPath();
    Path dst = target.toPath();
    try {
        Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return target;
    } catch (Exception first) {
        for (int i = 1; i <= 20; i++) {
            File alt = withSuffix(target, i);
            // An earlier export under that name is kept.
            if (alt.exists()) continue;
            try {
                Files.move(src, alt.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                return alt;
            } catch (Exception ignore) {}
        }
        throw first;
    }
}

/** The user learns the name the export went to when the chosen file could not be replaced. */
private void tellIfSavedElsewhere(File chosen, File saved) {
    // Silent when the file went to the chosen name. Called from the export thread, so the dialog
    // is posted to the JavaFX thread.
    if (saved.equals(chosen)) return;
    Platform.runLater(() -> {
        Alert a = new Alert(Alert.AlertType.INFORMATION);
        a.initOwner(tableView.getScene().getWindow());
        a.setHeaderText("تعذر استبدال الملف المختار");
        a.setContentText("تم حفظ التصدير باسم:\n" + saved.getName());
        a.getDialogPane().setPrefWidth(720);
        a.showAndWait();
    });
}

/**
 * Logs the cause and shows it in a blocking error dialog owned by the table's window.
 */
private void showGpaReadError(Exception e) {
    e.printStackTrace();
    Alert a = new Alert(Alert.AlertType.ERROR);
    a.initOwner(tableView.getScene().getWindow());
    a.setHeaderText("تعذر إكمال التصدير");
    a.setContentText("تعذر قراءة المعدلات: " + e.getMessage());
    a.showAndWait();
}

/**
 * Text of a combo value; null becomes the last-period label, and that label, whether from null or
 * from the value's own text, is wrapped in parentheses.
 */
private static String selText(Object v) {
    String s = (v == null) ? "آخر فترة" : String.valueOf(v);
    s = (s == null) ? "" : s.trim();
    if (s.equals("آخر فترة")) return "(آخر فترة)";
    return s;
}


/**
 * Two-line title: semester, period and academic year, then Saf, Fasel and grade filter, each in
 * parentheses with 'all' for no filter. The period text is split at '-' and its first two parts
 * read as semester and period; 'الفصل الأول - الفترة الثانية' gives 'الأول' and 'الثانية'. When
 * the last-period entry (id -1) is selected, the text comes from arabicPeriodLabel for the period
 * the data used.
 */
private String buildReportTitle(SchoolInfo si) {

    String year = (si == null) ? "" : (si.academicYear == null ? "" : si.academicYear.trim());

    Function<Object, String> selTitle = v -> {
        String s = selText(v);
        if (s == null) return "الكل";
        s = s.trim();
        if (s.equals("(الكل)")) return "الكل";
        return s;
    };

    Function<String, String> clean = s -> {
        if (s == null) return "الكل";
        s = s.trim();
        return s.isEmpty() ? "الكل" : s;
    };

    // Removes the semester wording and reduces the rest to first or second when either word is
    // found; any other text comes back stripped.
    Function<String, String> extractSemester = s -> {
        s = clean.apply(s);
        if ("الكل".equals(s)) return "الكل";
        String t = s.replace("الفصل", "").replace("الدراسي", "").trim();
        if (t.isEmpty()) t = s.trim();

        if (t.contains("الأول") || t.contains("الاول")) return "الأول";
        if (t.contains("الثاني")) return "الثاني";
        return t;
    };

    // Reduces the period part to first, second, third or final, checking words before digits, so
    // 'Period 2' maps to second through its digit; unrecognised text comes back stripped.
    Function<String, String> extractPeriod = s -> {
        s = clean.apply(s);
        if ("الكل".equals(s)) return "الكل";
        String t = s.replace("الفترة", "").trim();
        if (t.isEmpty()) t = s.trim();

        if (t.contains("الأولى") || t.contains("الاولى") || t.contains("الأول") || t.contains("الاول")) return "الأولى";
        if (t.contains("الثانية") || t.contains("الثاني")) return "الثانية";
        if (t.contains("الثالثة") || t.contains("الثالث")) return "الثالثة";

        if (t.contains("النهائية") || t.contains("النهائي")) return "النهائية";

        String n = t.replaceAll("[^0-9]", "").trim();
        if (!n.isEmpty()) {
            if ("1".equals(n)) return "الأولى";
            if ("2".equals(n)) return "الثانية";
            if ("3".equals(n)) return "الثالثة";
        }

        return t;
    };

    Function<String, String> extractSaf = s -> {
        s = clean.apply(s);
        if ("الكل".equals(s)) return "الكل";
        String t = s.replace("الصف", "").trim();
        return t.isEmpty() ? s.trim() : t;
    };

    Function<String, String> extractFasel = s -> {
        s = clean.apply(s);
        if ("الكل".equals(s)) return "الكل";
        String t = s.replace("الفصل", "").trim();
        return t.isEmpty() ? s.trim() : t;
    };

    // SAF / FASEL: values
    Integer safId = getId(safComboBox.getValue());
    Integer faselId = getId(faselComboBox.getValue());

    // PERIOD: names (by effective period id when All)
    Object selectedPeriodObj = periodComboBox.getValue();
    Integer selectedPeriodId = null;
    if (selectedPeriodObj instanceof Period) {
        selectedPeriodId = ((Period) selectedPeriodObj).getId();
    }

    // Id -1 is passed as null so the same period the table loaded is resolved again.
    Integer effectivePeriodId =
            resolveEffectivePeriodId(
                    (selectedPeriodId != null && selectedPeriodId == -1) ? null : selectedPeriodId,
                    safId,
                    faselId
            );

    String periodTxt;
    if (selectedPeriodId != null && selectedPeriodId == -1) {
        periodTxt = arabicPeriodLabel(effectivePeriodId == null ? 0 : effectivePeriodId, loadPeriodNameById(effectivePeriodId));
    } else {
        periodTxt = selTitle.apply(selectedPeriodObj);
    }

    // Defaults
    String semesterVal = "الكل";
    String periodVal = "الكل";

    if (!"الكل".equals(periodTxt)) {
        String[] parts = periodTxt.split("-");
        if (parts.length >= 2) {
            semesterVal = extractSemester.apply(parts[0]);
            periodVal = extractPeriod.apply(parts[1]);
        } else {
            semesterVal = extractSemester.apply(periodTxt);
            periodVal = extractPeriod.apply(periodTxt);
        }
    }

    String safVal = extractSaf.apply(selTitle.apply(safComboBox.getValue()));
    String faselVal = extractFasel.apply(selTitle.apply(faselComboBox.getValue()));

    String gradeVal = "الكل";
    if (gradeComboBox != null && gradeComboBox.getValue() != null) {
        String g = gradeComboBox.getValue().trim();
        if (!g.isEmpty() && !"(الكل)".equals(g)) {
            gradeVal = g;
        }
    }

    // The year is wrapped in left-to-right marks so its digits and separators keep their order
    // inside the right-to-left line.
    String line1 =
        "الفصل الدراسي (" + semesterVal + ") - " +
        "الفترة (" + periodVal + ") - " +
        "العام \u200E" + year + "\u200E";

    String line2 =
        "الصف (" + safVal + ") - " +
        "الفصل (" + faselVal + ") - " +
        "التقدير (" + gradeVal + ")";

    return line1 + "\n" + line2;
}

/**
 * Default file name from the same selections as the title, but with full semester and period
 * phrases and ' - ' between the report name, semester, period, Saf, Fasel and grade. With no
 * filters every part is the 'all' label. safeExportFileName cleans it afterwards.
 */
private String buildExportBaseName() {

    Function<String, String> clean = s -> {
        if (s == null) return "الكل";
        s = s.trim();
        if ("(الكل)".equals(s)) return "الكل";
        return s.isEmpty() ? "الكل" : s;
    };

    Function<String, String> extractSemester = s -> {
        s = clean.apply(s);
        if ("الكل".equals(s)) return "الكل";
        String t = s.replace("الفصل", "").replace("الدراسي", "").trim();
        if (t.contains("الأول") || t.contains("الاول")) return "الفصل الدراسي الأول";
        if (t.contains("الثاني")) return "الفصل الدراسي الثاني";
        return "الفصل الدراسي " + t;
    };

    Function<String, String> extractPeriod = s -> {
        s = clean.apply(s);
        if ("الكل".equals(s)) return "الكل";
        String t = s.replace("الفترة", "").trim();

        if (t.contains("الأولى") || t.contains("الاولى") || t.contains("الأول") || t.contains("الاول")) return "الفترة الأولى";
        if (t.contains("الثانية") || t.contains("الثاني")) return "الفترة الثانية";
        if (t.contains("الثالثة") || t.contains("الثالث")) return "الفترة الثالثة";
        if (t.contains("النهائية") || t.contains("النهائي")) return "الفترة النهائية";

        String n = t.replaceAll("[^0-9]", "").trim();
        if (!n.isEmpty()) {
            if ("1".equals(n)) return "الفترة الأولى";
            if ("2".equals(n)) return "الفترة الثانية";
            if ("3".equals(n)) return "الفترة الثالثة";
        }
        // Unrecognised period text keeps the period word in front of it.
        return "الفترة " + t;
    };

    Function<String, String> extractSaf = s -> {
        s = clean.apply(s);
        if ("الكل".equals(s)) return "الكل";
        String t = s.replace("الصف", "").trim();
        return t.isEmpty() ? s.trim() : t;
    };

    Function<String, String> extractFasel = s -> {
        s = clean.apply(s);
        if ("الكل".equals(s)) return "الكل";
        String t = s.replace("الفصل", "").trim();
        return t.isEmpty() ? s.trim() : t;
    };

    Integer safId = getId(safComboBox.getValue());
    Integer faselId = getId(faselComboBox.getValue());

    Object selectedPeriodObj = periodComboBox.getValue();
    Integer selectedPeriodId = null;
    if (selectedPeriodObj instanceof Period) {
        selectedPeriodId = ((Period) selectedPeriodObj).getId();
    }

    Integer effectivePeriodId =
            resolveEffectivePeriodId(
                    (selectedPeriodId != null && selectedPeriodId == -1) ? null : selectedPeriodId,
                    safId,
                    faselId
            );

    String periodTxt;
    if (selectedPeriodId != null && selectedPeriodId == -1) {
        periodTxt = arabicPeriodLabel(effectivePeriodId == null ? 0 : effectivePeriodId, loadPeriodNameById(effectivePeriodId));
    } else {
        periodTxt = clean.apply(selText(selectedPeriodObj));
    }

    String semesterVal = "الكل";
    String periodVal = "الكل";

    if (!"الكل".equals(periodTxt)) {
        String[] parts = periodTxt.split("-");
        if (parts.length >= 2) {
            semesterVal = extractSemester.apply(parts[0]);
            periodVal = extractPeriod.apply(parts[1]);
        } else {
            semesterVal = extractSemester.apply(periodTxt);
            periodVal = extractPeriod.apply(periodTxt);
        }
    }

    String safVal = extractSaf.apply(clean.apply(selText(safComboBox.getValue())));
    String faselVal = extractFasel.apply(clean.apply(selText(faselComboBox.getValue())));

    String gradeVal = "الكل";
    if (gradeComboBox != null && gradeComboBox.getValue() != null) {
        String g = gradeComboBox.getValue().trim();
        if (!g.isEmpty() && !"(الكل)".equals(g)) {
            gradeVal = g;
        }
    }

    return "التحصيل الدراسي - "
            + semesterVal + " - "
            + periodVal + " - "
            + safVal + " - "
            + faselVal + " - "
            + gradeVal;
}

/**
 * Falls back to a default report name when nothing usable remains. Example: 'a/b:c  d.' becomes
 * 'a-b-c d'.
 */
private static String safeExportFileName(String s) {
    if (s == null) return "تقرير";
    s = s.trim();
    if (s.isEmpty()) return "تقرير";

    // حذف رموز محظورة في اسم الملف
    s = s.replaceAll("[\\/:*?\"<>|]", "-");

    // تقليل المسافات المتكررة
    s = s.replaceAll("\\s+", " ").trim();

    // إزالة النقاط أو المسافات في نهاية الاسم
    s = s.replaceAll("[\\s.]+$", "");

    if (s.isEmpty()) return "تقرير";
    return s;
}

/**
 * Trimmed period name, or an empty string for null, 0, no row or a failed query.
 */
private String loadPeriodNameById(Integer periodId) {
    if (periodId == null || periodId == 0) return "";

    String sql = "SELECT period_name FROM periods WHERE period_id = ? LIMIT 1";
    try (Connection con = SqliteConnection.connect();
         PreparedStatement ps = con.prepareStatement(sql)) {

        ps.setInt(1, periodId);

        try (ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                String s = rs.getString("period_name");
                return (s == null) ? "" : s.trim();
            }
        }

    } catch (SQLException e) {
        e.printStackTrace();
    }

    return "";
}

/**
 * Ids 1 to 6 map to fixed semester and period labels, 3 and 6 being the final periods
 * isFinalPeriod checks. Other ids fall back to English words in the name: 'Semester 2 Final' gives
 * second semester, final period. When only one half is recognised, the name is returned unchanged.
 */
private String arabicPeriodLabel(int periodId, String periodName) {
    // Explicit mapping by period ID
    switch (periodId) {
        case 1: return "الفصل الأول - الفترة الأولى";
        case 2: return "الفصل الأول - الفترة الثانية";
        case 3: return "الفصل الأول - الفترة النهائية";
        case 4: return "الفصل الثاني - الفترة الأولى";
        case 5: return "الفصل الثاني - الفترة الثانية";
        case 6: return "الفصل الثاني - الفترة النهائية";
        default: break;
    }

    // Fallback by English keywords in the period name
    if (periodName == null) return "";
    String n = periodName.toLowerCase();

    String sem = null;
    if (n.contains("semester 1") || n.contains("term 1")) sem = "الفصل الأول";
    else if (n.contains("semester 2") || n.contains("term 2")) sem = "الفصل الثاني";

    String per = null;
    if (n.contains("period 1") || n.contains("p1")) per = "الفترة الأولى";
    else if (n.contains("period 2") || n.contains("p2")) per = "الفترة الثانية";
    else if (n.contains("period 3") || n.contains("p3") || n.contains("final")) per = "الفترة النهائية";

    if (sem != null && per != null) return sem + " - " + per;
    return periodName;
}

/**
 * Export header per subject: its nickname from scores when one exists, else its key, with MAX
 * picking one nickname when a subject has several. One placeholder per key; if the query fails
 * every key is its own label. A nickname already taken stays with its first subject: if Physics
 * and Chemistry both carry 'Sci', Chemistry is labelled 'Chemistry'. Result order follows the
 * input keys.
 */
private Map<String, String> buildExportSubjectLabelMap(List<String> subjectKeys) {
    Map<String, String> labels = new LinkedHashMap<>();
    if (subjectKeys == null || subjectKeys.isEmpty()) {
        return labels;
    }

    Map<String, String> dbLabels = new HashMap<>();
    StringBuilder sql = new StringBuilder(
            "SELECT TRIM(subject_name) AS subject_key, "
            + "MAX(CASE WHEN subject_nickname IS NOT NULL AND TRIM(subject_nickname) <> '' "
            + "THEN TRIM(subject_nickname) END) AS subject_label "
            + "FROM scores "
            + "WHERE subject_name IS NOT NULL AND TRIM(subject_name) <> '' "
            + "AND TRIM(subject_name) IN ("
    );

    for (int i = 0; i < subjectKeys.size(); i++) {
        if (i > 0) {
            sql.append(",");
        }
        sql.append("?");
    }

    sql.append(") GROUP BY TRIM(subject_name)");

    try (Connection con = SqliteConnection.connect();
         PreparedStatement ps = con.prepareStatement(sql.toString())) {

        int i = 1;
        for (String key : subjectKeys) {
            ps.setString(i++, key == null ? "" : key.trim());
        }

        try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String key = rs.getString("subject_key");
                if (key == null) continue;
                key = key.trim();
                if (key.isEmpty()) continue;

                String label = rs.getString("subject_label");
                if (label != null) label = label.trim();
                if (label == null || label.isEmpty()) label = key;

                dbLabels.put(key, label);
            }
        }
    } catch (Exception ignore) {
    }

    // A nickname already taken by another subject falls back to the subject's own name
    Set<String> used = new HashSet<>();
    for (String key : subjectKeys) {
        if (key == null) continue;
        String trimmedKey = key.trim();
        if (trimmedKey.isEmpty()) continue;

        String label = dbLabels.getOrDefault(trimmedKey, trimmedKey);

        if (used.contains(label)) {
            label = trimmedKey;
        }

        used.add(label);
        labels.put(trimmedKey, label);
    }

    return labels;
}

/**
 * Copy of the on-screen table for the DOCX writer: same rows, columns and visibility, with subject
 * headers replaced by export labels and the original key kept as the column's user data. Each
 * cloned cell reads the original column's observable for that row, and the options travel as the
 * table's user data.
 */
private TableView<Student> buildWordExportTableViewWithNicknameHeaders(
        Map<String, String> exportSubjectLabels,
        UnifiedExportData.WordOptions ctx
) {
    TableView<Student> exportTable = new TableView<>();
    exportTable.setUserData(ctx);
    exportTable.getItems().setAll(tableView.getItems());

    for (TableColumn<Student, ?> originalCol : tableView.getColumns()) {

        TableColumn<Student, Object> clonedCol =
                new TableColumn<>(originalCol.getText());

        clonedCol.setVisible(originalCol.isVisible());

        if (subjectColumns.containsValue(originalCol)) {
            String originalKey = originalCol.getText() == null
                    ? ""
                    : originalCol.getText().trim();

            String exportLabel = exportSubjectLabels.getOrDefault(originalKey, originalKey);
            clonedCol.setText(exportLabel);
            clonedCol.setUserData(originalKey);
        }

        clonedCol.setCellValueFactory(cd -> {
            try {
                return (ObservableValue) originalCol.getCellObservableValue(cd.getValue());
            } catch (Exception ignore) {
                return null;
            }
        });

        exportTable.getColumns().add(clonedCol);
    }

    return exportTable;
}

/**
 * Gathers everything on the JavaFX thread: visible subjects in column order with labels and
 * maxima, the stored average of each row, cell text for the current view mode and each raw grade.
 * Only the PDF write and the move run on the export thread; any other exception here is only
 * logged.
 */
private void exportGeneralAcademicPdf() {
    try {
        GeneralAcademicWord.ReportData data = new GeneralAcademicWord.ReportData();

        SchoolInfo si = loadSchoolInfo();
        data.header.title = buildReportTitle(si);

        data.header.rightHeaderHtml =
            "المملكة العربية السعودية<br>" +
            "وزارة التعليم<br>" +
            (si.adminName == null ? "" : si.adminName) + "<br>" +
            (si.schoolName == null ? "" : si.schoolName);
        data.header.leftHeaderHtml =
            "الرقم: .......<br>" +
            "التاريخ: .....<br>" +
            "المرفقات: ....";

        // Maps the screen mode to the report's data kind so the exported cells match the table.
        if (viewMode == ViewMode.PERCENT) {
            data.dataKind = GeneralAcademicWord.DataKind.PERCENT;
        } else if (viewMode == ViewMode.GRADE) {
            data.dataKind = GeneralAcademicWord.DataKind.GRADES;
        } else {
            data.dataKind = GeneralAcademicWord.DataKind.SCORES;
        }

        data.reportMarker = "GENERAL_ACADEMIC_EXPORT";

        List<String> subjects = new ArrayList<>();
        for (Map.Entry<String, TableColumn<Student, Double>> e : subjectColumns.entrySet()) {
            if (e.getValue() == null || !e.getValue().isVisible()) continue;
            subjects.add(e.getKey());
        }

        Map<String, String> exportSubjectLabels = buildExportSubjectLabelMap(subjects);

        data.subjects = new ArrayList<>();
        for (String subjectKey : subjects) {
            data.subjects.add(exportSubjectLabels.getOrDefault(subjectKey, subjectKey));
        }

        // Maxima are keyed by export label to match the subject list, and fall back to 100 as in
        // percentOfSubject.
        data.maxScoreBySubject.clear();
        for (String subjectKey : subjects) {
            double mx = subjectMaxByKey.getOrDefault(subjectKey, 100.0);
            if (mx <= 0) mx = 100.0;
            data.maxScoreBySubject.put(
                    exportSubjectLabels.getOrDefault(subjectKey, subjectKey),
                    mx
            );
        }

        // Null means the last-period entry, and the query below then takes each student's own
        // latest summary.
        Integer periodId = getId(periodComboBox.getValue());

        Map<Integer, Double> gpaByStudentId = new HashMap<>();
        try (Connection c = SqliteConnection.connect()) {
            List<Integer> ids = new ArrayList<>();
            for (Student student : tableView.getItems()) {
                if (student != null) ids.add(student.getStudentId());
            }
            if (!ids.isEmpty()) {
                // Example: a student with summaries in periods 2 and 4 gets period 4's average for
                // a null period and period 2's when 2 is selected; 'ss.period_id = ?' is never
                // true for a null binding.
                StringBuilder sb = new StringBuilder(
                    "WITH latest_period AS (" +
                    "SELECT student_id, MAX(period_id) AS last_period_id " +
                    "FROM student_summary GROUP BY student_id" +
                    ") " +
                    "SELECT ss.student_id, ss.gpa AS gpa " +
                    "FROM student_summary ss " +
                    "JOIN latest_period lp ON lp.student_id = ss.student_id " +
                    "WHERE ss.student_id IN ("
                );
                for (int i = 0; i < ids.size(); i++) {
                    if (i > 0) sb.append(",");
                    sb.append("?");
                }
                sb.append(") AND ( (? IS NULL AND ss.period_id = lp.last_period_id) OR ss.period_id = ? )");

                try (PreparedStatement psG = c.prepareStatement(sb.toString())) {
                    for (int i = 0; i < ids.size(); i++) {
                        psG.setInt(i + 1, ids.get(i));
                    }
                    psG.setObject(ids.size() + 1, periodId);
                    psG.setObject(ids.size() + 2, periodId);

                    try (ResultSet rsG = psG.executeQuery()) {
                        while (rsG.next()) {
                            int id = rsG.getInt(1);
                            double gpa = rsG.getDouble(2);
                            if (!rsG.wasNull()) {
                                gpaByStudentId.put(id, gpa);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Without the GPAs the report would look complete but lack them, so nothing is exported.
            showGpaReadError(e);
            return;
        }

        // Rows are numbered anew from 1 in table order; the average comes from the query above,
        // the overall grade from the last load.
        int no = 1;
        for (Student st : tableView.getItems()) {
            if (st == null) continue;

            GeneralAcademicWord.StudentRow row =
                    new GeneralAcademicWord.StudentRow(no++, st.getStudentName());

            Double gpa = gpaByStudentId.get(st.getStudentId());
            if (gpa != null) {
                row.overallPct = gpa;
            }

            String overallGrade = normalizeStoredGrade(
                storedOverallGradeByStudentId.get(st.getStudentId())
            );
            if (overallGrade != null && !overallGrade.trim().isEmpty()) {
                row.overallGrade = overallGrade.trim();
            }

            for (String subjectKey : subjects) {
                String exportSubjectLabel = exportSubjectLabels.getOrDefault(subjectKey, subjectKey);

                String cell = "";

                // Cell text follows the screen per mode, except that a missing score exports as an
                // empty cell.
                if (viewMode == ViewMode.GRADE) {

                    String g = st.subjectGradeProperty(subjectKey).getValue();

                    if (g != null) {
                        g = g.trim();
                        if (g.equals("جيد جدا")) g = "جيد جداً";
                    }

                    cell = (g == null || g.trim().isEmpty()) ? "" : g.trim();

                } else if (viewMode == ViewMode.PERCENT) {

                    Double sc = st.subjectScoreProperty(subjectKey).getValue();
                    if (sc == null) {
                        cell = "";
                    } else {
                        double pct = percentOfSubject(sc, subjectKey);
                        cell = formatPercentNoRound(pct);
                    }

                } else {

                    Double sc = st.subjectScoreProperty(subjectKey).getValue();
                    if (sc == null) {
                        cell = "";
                    } else {
                        cell = formatSmartNoRound(sc);
                    }

                }

                row.scoresBySubject.put(exportSubjectLabel, cell);

                // The subject grade is exported in every mode, with only the one 'very good'
                // spelling folded.
                String rawGrade = st.subjectGradeProperty(subjectKey).getValue();
                if (rawGrade != null) {
                    rawGrade = rawGrade.trim();
                    if (rawGrade.equals("جيد جدا")) rawGrade = "جيد جداً";
                }
                row.rawGradesBySubject.put(exportSubjectLabel, rawGrade == null ? "" : rawGrade);
            }

            data.students.add(row);
        }

        FileChooser fc = new FileChooser();
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF (*.pdf)", "*.pdf"));
        // The suggested name is cleaned; a name chosen without .pdf gets it appended.
        fc.setInitialFileName(safeExportFileName(buildExportBaseName()) + ".pdf");
        File chosen = fc.showSaveDialog(tableView.getScene().getWindow());
        if (chosen == null) return;

        if (!chosen.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")) {
            chosen = new File(chosen.getAbsolutePath() + ".pdf");
        }

        UnifiedExportData unifiedExportData =
                ExportComputationUtil.buildUnifiedTableExportDataForPdfWord(
                        buildReportTitle(si),
                        new LinkedHashMap<String, String>(),
                        null,
                        null,
                        null,
                        data,
                        true
                );

        final File finalChosen = chosen;

        // The PDF is written to a temporary sibling and then moved over the chosen file, so a
        // failed write leaves any existing file as it was.
        runExportWithLoading("جاري تصدير PDF...", () -> {
            File tmp = tempSibling(finalChosen);
            GeneralAcademicPdf.exportPdfFromUnifiedData(tmp, unifiedExportData, true);
            tellIfSavedElsewhere(finalChosen, moveTempToTargetOrAlt(tmp, finalChosen));
        });

    } catch (Exception e) {
        e.printStackTrace();
    }
}

/**
 * Asks for the file first, then builds a metadata map, DOCX options and a relabelled copy of the
 * table alongside the same ReportData the PDF export builds.
 */
private void exportGeneralAcademicWord() {
    try {
        FileChooser fc = new FileChooser();
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Word (*.docx)", "*.docx"));
        fc.setInitialFileName(safeExportFileName(buildExportBaseName()) + ".docx");

        File out = fc.showSaveDialog(tableView.getScene().getWindow());
        if (out == null) return;

        if (!out.getName().toLowerCase(Locale.ROOT).endsWith(".docx")) {
            out = new File(out.getAbsolutePath() + ".docx");
        }

        SchoolInfo si = loadSchoolInfo();
        LinkedHashMap<String, String> meta = new LinkedHashMap<>();
        meta.put("إدارة التعليم", si.adminName);
        meta.put("اسم المدرسة", si.schoolName);
        meta.put("الرقم", ".......");
        meta.put("التاريخ", ".....");
        meta.put("المرفقات", "....");
        meta.put("المرحلة", stageLabel.getText());
        // Uses the combo values' own text; the student count is the rows shown after the grade
        // filter.
        meta.put("الفترة", periodComboBox.getValue() == null ? "آخر فترة" : periodComboBox.getValue().toString());
        meta.put("الصف", safComboBox.getValue() == null ? "الكل" : safComboBox.getValue().toString());
        meta.put("الفصل", faselComboBox.getValue() == null ? "الكل" : faselComboBox.getValue().toString());
        meta.put("عدد الطلاب", String.valueOf(tableView.getItems().size()));

        String mode;
        if (viewMode == ViewMode.PERCENT) mode = "PERCENT";
        else if (viewMode == ViewMode.GRADE) mode = "GRADE";
        else mode = "SCORES";

        // The options receive the same subject maxima the screen percentages use.
        UnifiedExportData.WordOptions wordOptions =
                ExportComputationUtil.buildWordOptionsForExport(mode, subjectMaxByKey, false);

        List<String> exportSubjectKeys = new ArrayList<>();
        for (Map.Entry<String, TableColumn<Student, Double>> e : subjectColumns.entrySet()) {
            if (e.getValue() == null || !e.getValue().isVisible()) continue;
            exportSubjectKeys.add(e.getKey());
        }

        Map<String, String> exportSubjectLabels = buildExportSubjectLabelMap(exportSubjectKeys);

        TableView<Student> exportTableView =
                buildWordExportTableViewWithNicknameHeaders(exportSubjectLabels, wordOptions);

        GeneralAcademicWord.ReportData data = new GeneralAcademicWord.ReportData();
        
        data.header.title = buildReportTitle(si);
        data.header.rightHeaderHtml =
            "المملكة العربية السعودية<br>" +
            "وزارة التعليم<br>" +
            (si.adminName == null ? "" : si.adminName) + "<br>" +
            (si.schoolName == null ? "" : si.schoolName);
        data.header.leftHeaderHtml =
            "الرقم: .......<br>" +
            "التاريخ: .....<br>" +
            "المرفقات: ....";

        if (viewMode == ViewMode.PERCENT) {
            data.dataKind = GeneralAcademicWord.DataKind.PERCENT;
        } else if (viewMode == ViewMode.GRADE) {
            data.dataKind = GeneralAcademicWord.DataKind.GRADES;
        } else {
            data.dataKind = GeneralAcademicWord.DataKind.SCORES;
        }

        data.reportMarker = "GENERAL_ACADEMIC_EXPORT";

        for (String subjectKey : exportSubjectKeys) {
            String exportSubjectLabel = exportSubjectLabels.getOrDefault(subjectKey, subjectKey);
            data.subjects.add(exportSubjectLabel);

            double mx = subjectMaxByKey.getOrDefault(subjectKey, 100.0);
            if (mx <= 0) mx = 100.0;
            data.maxScoreBySubject.put(exportSubjectLabel, mx);
        }

        Integer periodId = getId(periodComboBox.getValue());

        Map<Integer, Double> gpaByStudentId = new HashMap<>();
        try (Connection c = SqliteConnection.connect()) {
            List<Integer> ids = new ArrayList<>();
            for (Student student : tableView.getItems()) {
                if (student != null) ids.add(student.getStudentId());
            }
            if (!ids.isEmpty()) {
                StringBuilder sb = new StringBuilder(
                    "WITH latest_period AS (" +
                    "SELECT student_id, MAX(period_id) AS last_period_id " +
                    "FROM student_summary GROUP BY student_id" +
                    ") " +
                    "SELECT ss.student_id, ss.gpa AS gpa " +
                    "FROM student_summary ss " +
                    "JOIN latest_period lp ON lp.student_id = ss.student_id " +
                    "WHERE ss.student_id IN ("
                );
                for (int i = 0; i < ids.size(); i++) {
                    if (i > 0) sb.append(",");
                    sb.append("?");
                }
                sb.append(") AND ( (? IS NULL AND ss.period_id = lp.last_period_id) OR ss.period_id = ? )");

                try (PreparedStatement psG = c.prepareStatement(sb.toString())) {
                    for (int i = 0; i < ids.size(); i++) {
                        psG.setInt(i + 1, ids.get(i));
                    }
                    psG.setObject(ids.size() + 1, periodId);
                    psG.setObject(ids.size() + 2, periodId);

                    try (ResultSet rsG = psG.executeQuery()) {
                        while (rsG.next()) {
                            int id = rsG.getInt(1);
                            double gpa = rsG.getDouble(2);
                            if (!rsG.wasNull()) {
                                gpaByStudentId.put(id, gpa);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Without the GPAs the report would look complete but lack them, so nothing is exported.
            showGpaReadError(e);
            return;
        }

        int no = 1;
        for (Student st : tableView.getItems()) {
            if (st == null) continue;

            GeneralAcademicWord.StudentRow row =
                    new GeneralAcademicWord.StudentRow(no++, st.getStudentName());

            Double gpa = gpaByStudentId.get(st.getStudentId());
            if (gpa != null) {
                row.overallPct = gpa;
            }

            String overallGrade = normalizeStoredGrade(
                storedOverallGradeByStudentId.get(st.getStudentId())
            );
            if (overallGrade != null && !overallGrade.trim().isEmpty()) {
                row.overallGrade = overallGrade.trim();
            }

            for (String subjectKey : exportSubjectKeys) {
                String exportSubjectLabel = exportSubjectLabels.getOrDefault(subjectKey, subjectKey);

                String cell = "";

                if (viewMode == ViewMode.GRADE) {

                    String g = st.subjectGradeProperty(subjectKey).getValue();

                    if (g != null) {
                        g = g.trim();
                        if (g.equals("جيد جدا")) g = "جيد جداً";
                    }

                    cell = (g == null || g.trim().isEmpty()) ? "" : g.trim();

                } else if (viewMode == ViewMode.PERCENT) {

                    Double sc = st.subjectScoreProperty(subjectKey).getValue();
                    if (sc == null) {
                        cell = "";
                    } else {
                        double pct = percentOfSubject(sc, subjectKey);
                        cell = formatPercentNoRound(pct);
                    }

                } else {

                    Double sc = st.subjectScoreProperty(subjectKey).getValue();
                    if (sc == null) {
                        cell = "";
                    } else {
                        cell = formatSmartNoRound(sc);
                    }

                }

                row.scoresBySubject.put(exportSubjectLabel, cell);

                String rawGrade = st.subjectGradeProperty(subjectKey).getValue();
                if (rawGrade != null) {
                    rawGrade = rawGrade.trim();
                    if (rawGrade.equals("جيد جدا")) rawGrade = "جيد جداً";
                }
                row.rawGradesBySubject.put(exportSubjectLabel, rawGrade == null ? "" : rawGrade);
            }

            data.students.add(row);
        }

        // Besides the ReportData, this call passes the metadata, the relabelled table, the options
        // and the report marker.
        UnifiedExportData unifiedExportData =
                ExportComputationUtil.buildUnifiedTableExportDataForPdfWord(
                        buildReportTitle(si),
                        meta,
                        exportTableView,
                        wordOptions,
                        "GENERAL_ACADEMIC_EXPORT",
                        null,
                        data,
                        true
                );

        final File finalOut = out;

        runExportWithLoading("جاري تصدير Word...", () -> {
            // The period id and the percent column index are static on GeneralAcademicWord, so
            // both are set only for this call and restored in finally blocks even when the write
            // or move fails.
            GeneralAcademicWord.setExportPeriodId(periodId);
            try {
                File tmp = tempSibling(finalOut);

                // Temporarily override the percent column index for this export
                int previousPctIndex = GeneralAcademicWord.COL_INDEX_PCT;
                GeneralAcademicWord.COL_INDEX_PCT = 6;
                try {
                    GeneralAcademicWord.exportWordFromUnifiedData(tmp, unifiedExportData);
                } finally {
                    GeneralAcademicWord.COL_INDEX_PCT = previousPctIndex;
                }

                tellIfSavedElsewhere(finalOut, moveTempToTargetOrAlt(tmp, finalOut));
            } finally {
                GeneralAcademicWord.setExportPeriodId(null);
            }
        });

    } catch (Exception ex) {
        ex.printStackTrace();
    }
}

/**
 * Department, name and year of the newest school row; the fields start as empty strings, but a
 * NULL column sets them to null, which is why callers check them for null.
 */
private SchoolInfo loadSchoolInfo() {
    SchoolInfo si = new SchoolInfo();

    String sql =
        "SELECT department AS education_department, " +
        "school_name, academic_year " +
        "FROM schools " +
        "ORDER BY school_id DESC LIMIT 1";

    try (Connection con = SqliteConnection.connect();
         PreparedStatement ps = con.prepareStatement(sql);
         ResultSet rs = ps.executeQuery()) {

        if (rs.next()) {
            si.adminName = rs.getString("education_department");
            si.schoolName = rs.getString("school_name");
            si.academicYear = rs.getString("academic_year");
        }

    } catch (SQLException e) {
        e.printStackTrace();
    }

    return si;
}

private static class SchoolInfo {
    String adminName = "";
    String schoolName = "";
    String academicYear = "";
}

@FunctionalInterface
private interface ThrowingRunnable {
    void run() throws Exception;
}

/**
 * Ids 3 and 6, which arabicPeriodLabel names as the final periods, switch the average to the
 * stored summary value.
 */
private static boolean isFinalPeriod(Integer periodId) {
    return periodId != null && (periodId == 3 || periodId == 6);
}

/**
 * Rounds half-up to two places and drops trailing zeros: 85.456 gives '85.46', 90.0 gives '90',
 * 84.5 gives '84.5'. NaN and infinities print as 0.
 */
private static String formatSmartNoRound(double v) {
    if (Double.isNaN(v) || Double.isInfinite(v)) {
        return "0";
    }
    BigDecimal bd = BigDecimal.valueOf(v)
            .setScale(2, RoundingMode.HALF_UP)
            .stripTrailingZeros();
    String s = bd.toPlainString();
    if ("-0".equals(s)) {
        s = "0";
    }
    return s;
}

private static String formatPercentNoRound(double pct) {
    return formatSmartNoRound(pct) + "%";
}

private static final Set<String> SPECIAL_SUBJECTS_NORM = new HashSet<>();

private static String normKey(String s) {
    if (s == null) {
        return "";
    }
    String x = s.trim();

    x = x.replace("ـ", "");

    x = x.replaceAll("[\\s\\u200f\\u200e]+", "");

    x = x.replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا');
    x = x.replace('ى', 'ي');
    x = x.replace('ة', 'ه');
    x = x.replace('ؤ', 'و').replace('ئ', 'ي');

    x = Normalizer.normalize(x, Normalizer.Form.NFD);
    x = x.replaceAll("[\\u064B-\\u065F\\u0670\\u06D6-\\u06ED\\p{M}]", "");

    x = x.replaceAll("[^\\p{IsArabic}A-Za-z0-9]", "");

    return x.toLowerCase(Locale.ROOT);
}

static {
    for (String s : Arrays.asList(
            "الرياضيات", "رياضيات",
            "العلوم", "علوم",
            "اللغة العربية", "عربي", "العربية",
            "اللغة الإنجليزية", "اللغة الانجليزية", "إنجليزي", "انجليزي", "الانجليزي", "الإنجليزي"
    )) {
        SPECIAL_SUBJECTS_NORM.add(normKey(s));
    }
}

private static boolean isSpecialSubject(String subjectKey) {
    return SPECIAL_SUBJECTS_NORM.contains(normKey(subjectKey));
}

/**
 * Reduces each subject's observed highest score to an effective maximum: above 60 means 100,
 * otherwise 60, and in a final period any positive score means 100. Examples: 58 gives 60 normally
 * but 100 in period 3; 75 gives 100; 0 gives 60 in any period.
 */
private Map<String, Double> buildEffectiveMaxByKey(Integer periodId, List<String> keys, Map<String, Double> observedMaxByKey) {
    Map<String, Double> out = new HashMap<>();

    for (String k : keys) {
        if (k == null) {
            continue;
        }
        String key = k.trim();
        if (key.isEmpty()) {
            continue;
        }

        double observed = observedMaxByKey.getOrDefault(key, 0.0);
        double max;

        if (observed > 60.0) {
            max = 100.0;
        } else {
            max = 60.0;
        }

        if (isFinalPeriod(periodId)) {
            max = (observed > 0.0) ? 100.0 : max;
        }

        out.put(key, max);
    }

    return out;
}

/**
 * Sizes visible subject and average columns to the wider of the header and the values of the first
 * 40 rows, plus 28 pixels, clamped to 70–140 for subjects and 90–120 for the average; a 40-pixel
 * header and a 55-pixel value give 83. Values are measured as String.valueOf of the cell data, not
 * the formatted text. Without a skin the table is not laid out yet, so the call retries later.
 */
private void autoFitSubjectAndGpaColumns() {
    if (tableView == null) {
        return;
    }

    if (tableView.getSkin() == null) {
        Platform.runLater(this::autoFitSubjectAndGpaColumns);
        return;
    }

    int sample = Math.min(tableView.getItems() == null ? 0 : tableView.getItems().size(), 40);

    for (TableColumn<Student, ?> col : tableView.getColumns()) {
        if (col == null || !col.isVisible()) {
            continue;
        }

        boolean isSubject = subjectColumns.containsValue(col);
        boolean isGpa = (gpaColumn != null && col == gpaColumn);

        if (!isSubject && !isGpa) {
            continue;
        }

        double max = computeHeaderWidth(col);

        for (int i = 0; i < sample; i++) {
            Object v = col.getCellData(i);
            String s = (v == null) ? "" : String.valueOf(v);
            max = Math.max(max, computeTextWidth(s));
        }

        max += 28.0;

        double minW = isGpa ? 90.0 : 70.0;
        double maxW = isGpa ? 120.0 : 140.0;

        double w = Math.max(minW, Math.min(max, maxW));
        col.setPrefWidth(w);
        col.setSortable(false);
    }

    tableView.requestLayout();
}

private static double computeHeaderWidth(TableColumn<?, ?> col) {
    String t = (col == null) ? "" : (col.getText() == null ? "" : col.getText());
    return computeTextWidth(t);
}

/**
 * Width at a 13-pixel default font, rounded up, measured on a detached Text node.
 */
private static double computeTextWidth(String s) {
    if (s == null) {
        s = "";
    }
    Text text = new Text(s);
    text.setFont(Font.font(13));
    return Math.ceil(text.getLayoutBounds().getWidth());
}

}
