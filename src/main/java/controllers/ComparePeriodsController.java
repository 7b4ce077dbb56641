/*
 * Loads each student's results for six fixed periods from the SQLite database and shows them in a
 * table with one column per period. Cascading combo boxes for Saf, Fasel, student and subject name
 * filter the table. initialize reads the newest school row for the stage, builds the columns,
 * restores saved preferences and fills the combos while updatingFilters mutes their listeners; it
 * then calls loadTableData. loadTableData picks one row per student from student_summary, then
 * fills the period cells by one of three paths chosen by subject and Saf. A context menu switches
 * between scores, percent and grade, shows, hides and pins period columns through Preferences, and
 * exports the visible columns to PDF or Word on a background thread.
 */
package controllers;

import helpers.ExportComputationUtil;
import helpers.Fasel;
import helpers.PdfExportUtil.ComparePeriodsPdf;
import helpers.Saf;
import helpers.Student;
import helpers.Subject;
import helpers.UnifiedExportData;
import helpers.WordExportUtil.ComparePeriodsWord;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.file.Files;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Function;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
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
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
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
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import main.SqliteConnection;

/**
 * Holds all screen state in instance fields. The combo listeners, the context menu handlers and
 * the export methods all read the same viewMode, periodColumns and current table items, so one
 * change is seen by all of them.
 */
public class ComparePeriodsController implements Initializable {

    /**
     * Filled by updateStageLabel; the Word export also reads its text after removing any colon.
     */
    @FXML
    private Label stageLabel;
    /**
     * An id of 0 means "no filter" throughout this class, and getId maps a null value to 0 as
     * well, so an empty combo behaves like the "all" option.
     */
    @FXML
    private ComboBox<Saf> safComboBox;
    @FXML
    private ComboBox<Fasel> faselComboBox;
    @FXML
    private ComboBox<Student> studentNameComboBox;
    @FXML
    private ComboBox<Subject> subjectComboBox;

    /**
     * Items are replaced as a whole by loadTableData, and both exports read the current items
     * directly, so an export always matches the filters on screen.
     */
    @FXML
    private TableView<StudentRow> tableView;

    /**
     * Only changes how a PeriodCellData is rendered. Score, percent and grade are all kept in
     * every cell, so switching mode needs only tableView.refresh, with no new query.
     */
    private enum ViewMode {
        SCORES, PERCENT, GRADE
    }

    /**
     * Restored from Preferences in restoreViewMode and written by each radio item's handler.
     */
    private ViewMode viewMode = ViewMode.SCORES;

    /**
     * Stays 0 when no school row exists or its lookup fails. loadTableData then clears the table,
     * and the combo builders return only their "all" entry.
     */
    private int currentStageId = 0;
    /**
     * Read only through needsSchoolTypeParam and schoolTypeClause.
     */
    private String currentSchoolType = null;
    /**
     * 60 for a selected special subject and 100 otherwise, set by updateSubjectMax. It feeds
     * percentFromScore and the Word export's max map; the per-row calcPercent uses its own
     * period-aware rule instead.
     */
    private double currentSubjectMax = 100.0;

    /* ================= فترات ثابتة (1-6) ================= */
    private static final List<Integer> PERIOD_IDS = Arrays.asList(1, 2, 3, 4, 5, 6);
    /**
     * Keyed by period id in insertion order 1 to 6 and filled once in initTableColumns. Pinning,
     * the column grid and both exports look columns up here, so a period missing from this map is
     * skipped everywhere.
     */
    private final Map<Integer, TableColumn<StudentRow, PeriodCellData>> periodColumns = new LinkedHashMap<>();

    /* ================= حفظ طريقة العرض + القوائم ================= */
    private ContextMenu tableMenu;
    /**
     * Stays null until initContextMenu runs; rebuildPeriodColumnsGrid returns early while it is
     * null.
     */
    private Menu periodColumnsMenu;

    /**
     * Created in initContextMenu. syncMenuMode dereferences these items, so it must not run before
     * that method.
     */
    private RadioMenuItem miScores;
    private RadioMenuItem miPercent;
    private RadioMenuItem miGrade;

    private CheckMenuItem miColor;

    /**
     * A user node keyed by this class's package, so the saved mode, the colour flag and the hidden
     * columns persist between runs.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(this.getClass());
    /**
     * When false, applyColorByGrade only strips the grade classes, so every cell stays uncoloured.
     */
    private boolean colorize = true;

    /**
     * Set only inside withFilterUpdate. While it is true, each combo listener returns at once, so
     * the programmatic setAll and selectFirst calls do not trigger further cascades or table
     * reloads.
     */
    private boolean updatingFilters = false;

    /* ================= مواد خاصة (60) ================= */
    private static final Set<String> SPECIAL_SUBJECTS_NORM = new HashSet<>();

    static {
        // Each spelling is stored in its normKey form, so isSpecialSubject matches names that
        // differ only in alef or hamza forms, taa marbuta, spacing or diacritics.
        for (String s : Arrays.asList(
                "الرياضيات", "رياضيات",
                "العلوم", "علوم",
                "اللغة العربية", "لغتي", "عربي", "العربية",
                "اللغة الإنجليزية", "اللغة الانجليزية", "إنجليزي", "انجليزي", "الانجليزي", "الإنجليزي"
        )) {
            // normKey is a static method, so calling it from this static initializer is allowed
            // even though it is declared further down.
            SPECIAL_SUBJECTS_NORM.add(normKey(s));
        }
    }

    /* ================= سجل الطلاب ================= */
    public static class StudentRow {

        /**
         * One row per student. Its period values are JavaFX properties, so a fill method that sets
         * them updates a visible cell directly.
         */
        private final int studentId;
        /**
         * The saf_id of the student's latest summary row, set after construction by loadTableData;
         * it stays 0 for rows built elsewhere.
         */
        private int safId = 0;
        private final StringProperty name = new SimpleStringProperty("");
        /**
         * saf_order and fasel_num are display numbers, not ids. The loading SQL turns missing
         * values into 0.
         */
        private final IntegerProperty safOrder = new SimpleIntegerProperty(0);
        private final IntegerProperty faselNum = new SimpleIntegerProperty(0);

        // period_id -> data
        private final Map<Integer, ObjectProperty<PeriodCellData>> periodData = new HashMap<>();

        /**
         * Every period starts with an empty cell whose hasRecord is false. Each cell therefore
         * shows "-" until a fill method finds a database record for it.
         */
        StudentRow(int studentId, String name, int safOrder, int faselNum) {
            this.studentId = studentId;
            this.name.set(name);
            this.safOrder.set(safOrder);
            this.faselNum.set(faselNum);

            // Pre-creating all six properties gives each period column a stable property object to
            // observe.
            for (int pid : PERIOD_IDS) {
                periodData.put(pid,
                        new SimpleObjectProperty<>(new PeriodCellData(null, null, null, false)));
            }
        }

        void setSafId(int safId) {
            this.safId = safId;
        }

        int getSafId() {
            return safId;
        }

        int getStudentId() {
            return studentId;
        }

        StringProperty nameProperty() {
            return name;
        }

        IntegerProperty safOrderProperty() {
            return safOrder;
        }

        IntegerProperty faselNumProperty() {
            return faselNum;
        }

        /**
         * Never returns null. An id outside PERIOD_IDS gets a new empty property, which is stored
         * for later calls.
         */
        ObjectProperty<PeriodCellData> periodDataProperty(int periodId) {
            return periodData.computeIfAbsent(periodId,
                    k -> new SimpleObjectProperty<>(new PeriodCellData(null, null, null, false)));
        }

        /**
         * Replaces null with the same empty placeholder. The property therefore never holds null,
         * and the renderer's "no record" path stays the only way to get "-".
         */
        void setPeriodData(int periodId, PeriodCellData data) {
            ObjectProperty<PeriodCellData> p = periodDataProperty(periodId);
            p.set(data == null ? new PeriodCellData(null, null, null, false) : data);
        }
    }

    /**
     * An immutable cell value. score is a subject total or a summary gpa, depending on the fill
     * path. percent may be null, in which case the display falls back to percentFromScore.
     * hasRecord separates "no database row" (shown as "-") from a row with missing values (shown
     * as "غير مكتمل").
     */
    private static class PeriodCellData {

        final Double score;
        final Double percent;
        final String grade;
        final boolean hasRecord;

        /**
         * Used for values read from the database, so the record flag defaults to true.
         */
        PeriodCellData(Double score, Double percent, String grade) {
            this(score, percent, grade, true);
        }

        PeriodCellData(Double score, Double percent, String grade, boolean hasRecord) {
            this.score = score;
            this.percent = percent;
            this.grade = grade;
            this.hasRecord = hasRecord;
        }
    }

    /**
     * Both fields stay null when the schools table is empty or its query fails; the export code
     * substitutes "" or passes the null on.
     */
    private static class SchoolInfo {

        String schoolName;
        String adminName;
    }

    /* ================= صف تصدير ================= */
    private static class ExportRow {

        /**
         * Holds already formatted text for one exported row. Only visible periods get an entry in
         * periodVals, and a missing key renders as "".
         */
        final int no;
        final String name;
        final String saf;
        final String fasel;
        final Map<Integer, String> periodVals = new HashMap<>();

        ExportRow(int no, String name, String saf, String fasel) {
            this.no = no;
            this.name = name;
            this.saf = saf;
            this.fasel = fasel;
        }
    }

    /* ================= init ================= */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Runs first because almost every later query filters on currentStageId.
        updateSchoolContext();
        updateStageLabel();

        // The columns must exist before applyPinnedVisibility, which walks periodColumns.
        initTableColumns();
        applyPinnedVisibility();

        // Read before the first render so cell colouring follows the saved choice from the start.
        colorize = prefs.getBoolean(colorKey(), true);

        // Must come before initContextMenu, whose syncMenuMode call selects the radio item
        // matching the restored mode.
        restoreViewMode();

        initContextMenu();

        // loadTableData casts the placeholder to Label to switch its text between "no data" and
        // "load failed", so it must stay a Label.
        Label empty = new Label("لا يوجد بيانات لعرضها");
        empty.setStyle("-fx-font-size: 22px; -fx-text-fill: #666;");
        tableView.setPlaceholder(empty);

        // The listeners are installed before the combos are filled. withFilterUpdate mutes them
        // during the fill, so the table loads only once, at the end.
        installFilterListeners();

        // القوائم الابتدائية حسب أحدث فترة فيها بيانات
        withFilterUpdate(() -> {
            // The newest period with data limits the Saf, Fasel and student lists to entries
            // present in that period.
            Integer lastPeriodId = loadLastPeriodIdWithData();

            safComboBox.getItems().setAll(Saf.loadAvailableWithAll(lastPeriodId));
            safComboBox.getSelectionModel().selectFirst();

            // With Saf id 0, loadFaselsWithAll lists the Fasels of every Saf in the stage.
            faselComboBox.getItems().setAll(loadFaselsWithAll(lastPeriodId, 0));
            faselComboBox.getSelectionModel().selectFirst();

            studentNameComboBox.getItems().setAll(buildStudentList(lastPeriodId, 0, 0));
            studentNameComboBox.getSelectionModel().selectFirst();

            subjectComboBox.getItems().setAll(buildSubjectList(0));
            subjectComboBox.getSelectionModel().selectFirst();

            // Saf starts at "all", so Fasel and student start disabled; this is the same rule the
            // Saf listener applies later.
            faselComboBox.setDisable(true);
            studentNameComboBox.setDisable(true);
            subjectComboBox.setDisable(false);
        });

        // An explicit load is needed because the fill above ran with the listeners muted.
        loadTableData();
    }

    /* ================= تهيئة الأعمدة ================= */
    private void initTableColumns() {

        // Cleared first so the fixed columns and the six period columns are added exactly once.
        tableView.getColumns().clear();

        TableColumn<StudentRow, Void> noCol = new TableColumn<>("الرقم");
        noCol.setPrefWidth(51);
        noCol.setStyle("-fx-alignment: CENTER; -fx-font-weight: bold;");
        noCol.setSortable(false);
        // Shows the row position plus one, not a stored value, so numbering follows the current
        // item order. The index is checked against the item count because the table can lay out
        // cells past the last item.
        noCol.setCellFactory(tc -> new TableCell<>() {
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setText(null);
                } else {
                    int idx = getIndex();
                    if (idx < 0 || idx >= getTableView().getItems().size()) {
                        setText(null);
                    } else {
                        setText(String.valueOf(idx + 1));
                    }
                }
            }
        });

        TableColumn<StudentRow, String> nameCol = new TableColumn<>("اسم الطالب/ة");
        nameCol.setCellValueFactory(d -> d.getValue().nameProperty());
        nameCol.setPrefWidth(210);
        nameCol.setSortable(false);
        // A left-to-right cell with right alignment and wrapping, so long names break inside the
        // fixed 210 pixel width instead of being cut off.
        nameCol.setCellFactory(tc -> new TableCell<>() {
            {
                setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
                setStyle("-fx-alignment: CENTER_RIGHT;");
                setWrapText(true);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? null : item);
            }
        });

        // Shows saf_order, the display number, and not saf_id.
        TableColumn<StudentRow, Number> safCol = new TableColumn<>("الصف");
        safCol.setPrefWidth(60);
        safCol.setSortable(false);
        safCol.setCellValueFactory(d -> d.getValue().safOrderProperty());
        safCol.setCellFactory(tc -> centeredBoldNumberCell());

        TableColumn<StudentRow, Number> faselCol = new TableColumn<>("الفصل");
        faselCol.setPrefWidth(60);
        faselCol.setSortable(false);
        faselCol.setCellValueFactory(d -> d.getValue().faselNumProperty());
        faselCol.setCellFactory(tc -> centeredBoldNumberCell());

        tableView.getColumns().addAll(noCol, nameCol, safCol, faselCol);

        // Builds one column per period. The lambdas capture periodId, so each column reads its own
        // period. Headers come from shortPeriodName; for example, period 4 is titled "ف2ف1".
        for (int periodId : PERIOD_IDS) {
            TableColumn<StudentRow, PeriodCellData> col = new TableColumn<>(shortPeriodName(periodId));
            col.setPrefWidth(80);
            col.setSortable(false);

            // Returns the row's own property rather than a copy, so a later setPeriodData repaints
            // the cell without a reload.
            col.setCellValueFactory(d -> d.getValue().periodDataProperty(periodId));
            col.setCellFactory(tc -> new TableCell<>() {
                {
                    setAlignment(Pos.CENTER);
                }

                @Override
                protected void updateItem(PeriodCellData item, boolean empty) {
                    super.updateItem(item, empty);

                    // Cells are reused across rows. Text and every grade class are reset first, so
                    // a cell cannot keep the colour of the row it showed before.
                    setText(null);
                    getStyleClass().removeAll("ga-cell-verygood", "ga-cell-vgood", "ga-cell-good", "ga-cell-mid", "ga-cell-bad", "ga-cell-absent");

                    if (empty) {
                        return;
                    }

                    // A null value renders as "-" with no colour, like a cell without a record.
                    if (item == null) {
                        setText("-");
                        return;
                    }

                    String display = displayPeriodCellText(item, viewMode);
                    setText(display);

                    // Only cells backed by a record and showing real text are coloured; a "-" cell
                    // stays plain.
                    if (item != null && item.hasRecord && display != null && !"-".equals(display)) {
                        // ✅ في التقدير: اللون من النص المعروض نفسه
                        if (viewMode == ViewMode.GRADE) {
                            // For example, a grade cell reading "جيد" gets ga-cell-good.
                            applyColorByGrade(this, display);
                            return;
                        }

                        // ✅ في الدرجات/النسبة: اللون من التقدير المحفوظ
                        if (!"غائب".equals(display) && !"غير مكتمل".equals(display)) {
                            // A record whose saved grade is blank gets no colour in score or
                            // percent view, even though it shows a number.
                            String g = normalizeGrade(item.grade);
                            if (g != null && !g.isEmpty()) {
                                applyColorByGrade(this, g);
                            }
                            return;
                        }

                        // Reached when the text is "غائب" or "غير مكتمل". applyColorByGrade maps
                        // both to ga-cell-absent, so a missing score shows in the same colour as
                        // an absence.
                        applyColorByGrade(this, display);
                    }
                }

            });

            periodColumns.put(periodId, col);
            tableView.getColumns().add(col);
        }
    }

    /**
     * A new cell for each factory call, because the table needs a separate cell per visible row.
     * intValue means a 0 from the loading SQL prints as "0", not as blank.
     */
    private TableCell<StudentRow, Number> centeredBoldNumberCell() {
        return new TableCell<>() {
            {
                setStyle("-fx-alignment: CENTER; -fx-font-weight: bold;");
            }

            @Override
            protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(String.valueOf(item.intValue()));
                }
            }
        };
    }

    /* ================= قائمة كليك يمين (ثابتة) ================= */
    private void initContextMenu() {
        // Built once and reused. Only the period grid inside it is rebuilt on each open.
        ContextMenu menu = new ContextMenu();
        menu.getStyleClass().add("ga-vmenu");

        MenuItem viewHeader = new MenuItem("طريقة عرض البيانات");
        viewHeader.setGraphic(icon("🔁"));
        viewHeader.getStyleClass().add("ga-vmenu-header");

        // The shared group makes the three view items mutually exclusive.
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

        // Each view handler saves the enum name, resyncs the radio state and repaints. refresh
        // re-runs every cell's updateItem with the new viewMode and issues no query.
        miScores.setOnAction(e -> {
            viewMode = ViewMode.SCORES;
            prefs.put(viewModeKey(), viewMode.name());
            syncMenuMode();
            tableView.refresh();
        });
        miPercent.setOnAction(e -> {
            viewMode = ViewMode.PERCENT;
            prefs.put(viewModeKey(), viewMode.name());
            syncMenuMode();
            tableView.refresh();
        });
        miGrade.setOnAction(e -> {
            viewMode = ViewMode.GRADE;
            prefs.put(viewModeKey(), viewMode.name());
            syncMenuMode();
            tableView.refresh();
        });

        // Holds the fixed items below plus one CustomMenuItem grid, which rebuildPeriodColumnsGrid
        // appends and replaces.
        periodColumnsMenu = new Menu("اختيار الفترات");
        periodColumnsMenu.setGraphic(icon("☰"));

        MenuItem showAll = new MenuItem("إظهار الكل");
        showAll.setGraphic(icon("✓"));
        showAll.setOnAction(e -> {
            // Changes made while unpinned are not saved and last only for this screen.
            periodColumns.values().forEach(c -> c.setVisible(true));
            // إذا كان مثبّت: حدّث الحفظ تلقائياً
            if (prefs.getBoolean(pinnedKey(), false)) {
                savePinnedVisibility();
            }
        });

        MenuItem hideAll = new MenuItem("إخفاء الكل");
        hideAll.setGraphic(icon("🚫"));
        hideAll.setOnAction(e -> {
            periodColumns.values().forEach(c -> c.setVisible(false));
            // إذا كان مثبّت: حدّث الحفظ تلقائياً
            if (prefs.getBoolean(pinnedKey(), false)) {
                savePinnedVisibility();
            }
        });

        // ✅ تثبيت الخيارات الحالية (يحفظ الأعمدة المخفية)
        MenuItem pinNow = new MenuItem("تثبيت الخيارات الحالية");
        pinNow.setGraphic(icon("📌"));
        // Saves the current visibility and marks it pinned, so later changes from any toggle are
        // saved automatically.
        pinNow.setOnAction(e -> savePinnedVisibility());

        // ✅ إلغاء التثبيت
        MenuItem unpin = new MenuItem("إلغاء التثبيت");
        unpin.setGraphic(icon("🔓"));
        // Clears the saved list and shows every period again.
        unpin.setOnAction(e -> clearPinnedVisibility());

        // The trailing separator sits between these items and the grid appended later.
        periodColumnsMenu.getItems().addAll(showAll, hideAll, new SeparatorMenuItem(), pinNow, unpin, new SeparatorMenuItem());

        // ===== قائمة تصدير PDF / Word =====
        Menu exportMenu = new Menu("تصدير");
        exportMenu.setGraphic(icon("⎙"));

        MenuItem exportPdf = new MenuItem("تصدير PDF");
        exportPdf.setGraphic(icon("⧉"));
        // Both exports read the current table items and the visible period columns at the moment
        // of the click.
        exportPdf.setOnAction(e -> exportComparePeriodsPdf());

        MenuItem exportWord = new MenuItem("تصدير Word");
        exportWord.setGraphic(icon("✎"));
        exportWord.setOnAction(e -> exportComparePeriodsWord());

        exportMenu.getItems().addAll(exportPdf, new SeparatorMenuItem(), exportWord);

        menu.getItems().addAll(
                viewHeader,
                miScores, miPercent, miGrade,
                new SeparatorMenuItem(),
                periodColumnsMenu,
                new SeparatorMenuItem(),
                exportMenu
        );

        // The grid is rebuilt on every open. Each build adds a weak visibility listener to each
        // column, so grids from earlier opens can be collected.
        tableView.setOnContextMenuRequested(e -> {
            // Keeps the radio selection in step with viewMode before the menu appears.
            syncMenuMode();
            rebuildPeriodColumnsGrid();
        });

        tableView.setContextMenu(menu);
        tableMenu = menu;

        // The first build gives the submenu a grid even before any context-menu request fires.
        syncMenuMode();
        rebuildPeriodColumnsGrid();
    }

    private void rebuildPeriodColumnsGrid() {
        if (periodColumnsMenu == null) {
            return;
        }
        // SeparatorMenuItem is a subclass of CustomMenuItem in JavaFX. The instanceof exclusion
        // therefore removes only the previous grid and keeps the separators.
        periodColumnsMenu.getItems().removeIf(x -> x instanceof CustomMenuItem && !(x instanceof SeparatorMenuItem));
        periodColumnsMenu.getItems().add(createPeriodColumnsGridItem());
    }

    private void syncMenuMode() {
        // Re-enables the score and percent items and sets the selection; the grade item is only
        // selected or deselected here.
        miScores.setDisable(false);
        miPercent.setDisable(false);
        miScores.setSelected(viewMode == ViewMode.SCORES);
        miPercent.setSelected(viewMode == ViewMode.PERCENT);
        miGrade.setSelected(viewMode == ViewMode.GRADE);
    }

    /**
     * A fixed 22 by 22 label, so glyphs of different widths line up in the menu.
     */
    private Node icon(String g) {
        Label l = new Label(g);
        l.getStyleClass().add("ga-icon");
        l.setMinSize(22, 22);
        l.setPrefSize(22, 22);
        l.setAlignment(Pos.CENTER);
        return l;
    }
    /* ================= حفظ خيارات العرض ================= */

    private String viewModeKey() {
        // The stored value is an enum constant name such as "PERCENT".
        return "COMPARE_PERIODS_VIEW_MODE";
    }

    private String colorKey() {
        return "COMPARE_PERIODS_COLORIZE";
    }

    /**
     * valueOf throws for any stored text that is not a constant name, such as a renamed mode. The
     * catch then falls back to SCORES instead of failing initialization.
     */
    private void restoreViewMode() {
        try {
            String v = prefs.get(viewModeKey(), ViewMode.SCORES.name());
            viewMode = ViewMode.valueOf(v);
        } catch (Exception ignore) {
            viewMode = ViewMode.SCORES;
        }
    }

    /* ================= ثابت: مفاتيح حفظ إظهار/إخفاء الفترات ================= */
    private String pinnedKey() {
        return "COMPARE_PERIODS_PINNED";
    }

    private String hiddenKey() {
        return "COMPARE_PERIODS_HIDDEN_PERIODS"; // مثل: 1|2|5
    }

    /**
     * يحفظ حالة الأعمدة: أي فترة ظاهرة/مخفية (ثابت)
     */
    private void savePinnedVisibility() {
        // Stores the ids of hidden periods joined with "|"; for example, hiding periods 2 and 5
        // stores "2|5", and with everything visible it stores "". It also sets the pinned flag, so
        // calling it always pins.
        List<String> hidden = new ArrayList<>();
        for (Map.Entry<Integer, TableColumn<StudentRow, PeriodCellData>> e : periodColumns.entrySet()) {
            if (!e.getValue().isVisible()) {
                hidden.add(String.valueOf(e.getKey()));
            }
        }
        prefs.put(hiddenKey(), String.join("|", hidden));
        prefs.putBoolean(pinnedKey(), true);
    }

    /**
     * يطبق الحفظ على الأعمدة عند أول فتح للصفحة
     */
    private void applyPinnedVisibility() {
        // Does nothing unless a pin was saved, so unpinned sessions always start with every period
        // visible.
        if (!prefs.getBoolean(pinnedKey(), false)) {
            return;
        }

        String raw = prefs.get(hiddenKey(), "");
        Set<String> hidden = new HashSet<>();
        // Splitting "" would give one empty token, so the blank check keeps the set empty when
        // nothing is hidden.
        if (!raw.trim().isEmpty()) {
            hidden.addAll(Arrays.asList(raw.split("\\|")));
        }

        // Every period whose id is not in the saved set is shown. An id with no matching column
        // has no effect.
        for (Map.Entry<Integer, TableColumn<StudentRow, PeriodCellData>> e : periodColumns.entrySet()) {
            e.getValue().setVisible(!hidden.contains(String.valueOf(e.getKey())));
        }
    }

    /**
     * إلغاء التثبيت ورجوع العرض الافتراضي (إظهار الكل)
     */
    private void clearPinnedVisibility() {
        // Removes the stored list before clearing the flag, so a later pin starts from the
        // columns' real state.
        prefs.remove(hiddenKey());
        prefs.putBoolean(pinnedKey(), false);

        for (TableColumn<StudentRow, PeriodCellData> col : periodColumns.values()) {
            col.setVisible(true);
        }
    }

    private CustomMenuItem createPeriodColumnsGridItem() {

        // A fresh grid is built on each call. Its toggles are bound to the live columns through
        // weak listeners set up in createToggleCell.
        GridPane grid = new GridPane();
        grid.getStyleClass().add("ga-subjects-grid");
        grid.setHgap(10);
        grid.setVgap(6);

        int colIndex = 0;
        int rowIndex = 0;

        // Places two toggles per row; for the six periods, 1 and 2 go in row 0, 3 and 4 in row 1,
        // and 5 and 6 in row 2.
        for (int pid : PERIOD_IDS) {
            TableColumn<StudentRow, PeriodCellData> col = periodColumns.get(pid);
            if (col == null) {
                continue;
            }

            Node cell = createToggleCell(shortPeriodName(pid), col);

            grid.add(cell, colIndex, rowIndex);
            colIndex++;

            if (colIndex == 2) {
                colIndex = 0;
                rowIndex++;
            }
        }

        // Fixed width with vertical scrolling and a 160 pixel viewport, so the menu keeps a
        // bounded height.
        ScrollPane sp = new ScrollPane(grid);
        sp.getStyleClass().add("ga-subjects-scroll");
        sp.setFitToWidth(true);
        sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        sp.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        sp.setPrefViewportHeight(160);

        // The false argument and setHideOnClick(false) keep the menu open, so several columns can
        // be toggled in one visit.
        CustomMenuItem item = new CustomMenuItem(sp, false);
        item.setHideOnClick(false);
        return item;
    }

    /**
     * عنصر سطر واحد: [✓ دائرة] + اسم
     */
    private Node createToggleCell(String subjectName, TableColumn<?, ?> col) {

        // Despite the parameter name, it receives a period label from shortPeriodName.
        Label text = new Label(subjectName);
        text.getStyleClass().add("ga-subject-text");

        // The icon starts from the column's current visibility. The "on" pseudo class lets CSS
        // style checked and unchecked circles differently.
        StackPane icon = createCircleCheckIcon(col.isVisible());
        PseudoClass ON = PseudoClass.getPseudoClass("on");
        icon.pseudoClassStateChanged(ON, col.isVisible());

        // Runs on every visibility change from any source, including "show all", "hide all" and
        // unpin, so the tick always matches the column.
        ChangeListener<Boolean> tick = (obs, ov, nv) -> {
            boolean v = Boolean.TRUE.equals(nv);
            icon.pseudoClassStateChanged(ON, v);

            // إظهار/إخفاء علامة الصح داخل الدائرة
            if (!icon.getChildren().isEmpty() && icon.getChildren().get(0) instanceof Label) {
                ((Label) icon.getChildren().get(0)).setVisible(v);
            }
        };
        // The icon keeps the listener and the column only a weak one, so the column does not keep
        // a replaced grid alive.
        icon.getProperties().put(ChangeListener.class, tick);
        // Stored in the icon's properties above, the strong reference lives exactly as long as
        // this cell's node tree.
        col.visibleProperty().addListener(new WeakChangeListener<>(tick));

        BorderPane cell = new BorderPane();
        cell.getStyleClass().add("ga-subject-row");
        cell.setPadding(new Insets(2, 6, 2, 6));
        // Right-to-left puts the circle, set as the left node, on the reading-start side of the
        // Arabic label.
        cell.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        cell.setLeft(icon);

        cell.setCenter(text);

        // Flips the column itself; the listener above then updates the icon.
        cell.setOnMouseClicked(e -> {
            // Toggle
            boolean newV = !col.isVisible();
            col.setVisible(newV);

            // إذا كان مثبّت: حدّث الحفظ تلقائياً
            if (prefs.getBoolean(pinnedKey(), false)) {
                savePinnedVisibility();
            }
        });

        return cell;
    }

    /**
     * دائرة صغيرة بداخلها علامة صح
     */
    private StackPane createCircleCheckIcon(boolean checked) {
        // The mark must stay child 0 of the circle, because the listener in createToggleCell looks
        // for a Label at index 0.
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

    /* ================= التلوين حسب التقدير ================= */
    private String normalizeGrade(String g) {
        // Trims and maps the spelling without tanween to the form the colour and rank checks
        // compare against; for example, " جيد جدا " becomes "جيد جداً". Other text passes through
        // trimmed, and null stays null.
        if (g == null) {
            return null;
        }
        g = g.trim();
        if ("جيد جدا".equals(g)) {
            return "جيد جداً";
        }
        return g;
    }

    private void applyColorByGrade(TableCell<?, ?> cell, String grade) {
        // Removes every grade class first, so repeated calls on the same cell never leave two
        // colours on it.
        cell.getStyleClass().removeAll("ga-cell-verygood", "ga-cell-vgood", "ga-cell-good", "ga-cell-mid", "ga-cell-bad", "ga-cell-absent");
        if (!colorize) {
            return;
        }

        if (grade == null) {
            return;
        }
        String g = normalizeGrade(grade);
        if (g == null) {
            return;
        }

        // Each of the five passing grades has its own class. "راسب", "غائب" and "غير مكتمل" share
        // ga-cell-absent, and any other text gets no class.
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

    /* ================= معلومات المدرسة + العنوان ================= */
    private SchoolInfo loadSchoolInfo() {
        SchoolInfo si = new SchoolInfo();
        // The row with the highest school_id counts as the current school; its department column
        // fills adminName.
        String sql = "SELECT school_name, department FROM schools ORDER BY school_id DESC LIMIT 1";
        try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            // With no row, or on an SQL error, both fields stay null and no error is shown.
            if (rs.next()) {
                si.schoolName = rs.getString("school_name");
                si.adminName = rs.getString("department");
            }
        } catch (SQLException ignored) {
        }
        return si;
    }

    private String buildReportTitle(SchoolInfo si) {
        // Maps null, blank and "(الكل)" to "الكل", so the title reads the same whether a combo is
        // empty or shows its "all" entry.
        Function<Object, String> sel = (v) -> {
            String s = (v == null) ? "الكل" : String.valueOf(v);
            s = (s == null) ? "الكل" : s.trim();
            if (s.isEmpty()) {
                s = "الكل";
            }
            if ("(الكل)".equals(s)) {
                s = "الكل";
            }
            return s;
        };

        // Each combo value is turned into text through toString.
        String saf = sel.apply(safComboBox == null ? null : safComboBox.getValue());
        String fasel = sel.apply(faselComboBox == null ? null : faselComboBox.getValue());

        // "اسم المادة" (الفلتر الرابع)
        String sub = sel.apply(subjectComboBox == null ? null : subjectComboBox.getValue());

        // The title names Saf, Fasel and subject but not the student filter; the file name and the
        // Word metadata include the student.
        return "مقارنة الفترات"
                + "  الصف (" + saf + ")"
                + "  الفصل (" + fasel + ")"
                + "  المادة (" + sub + ")";
    }

    /* ================= تصدير PDF ================= */
    private void exportComparePeriodsPdf() {
        try {
            // Everything up to the save dialog runs on the FX thread and reads the table and
            // columns directly. Only the file writing moves to the background.
            ComparePeriodsPdf.ReportData data = new ComparePeriodsPdf.ReportData();

            SchoolInfo si = loadSchoolInfo();
            data.header.title = buildReportTitle(si);

            // Null school or department names become empty lines instead of the text "null".
            data.header.rightHeaderHtml = "المملكة العربية السعودية<br>"
                    + "وزارة التعليم<br>"
                    + (si.adminName == null ? "" : si.adminName) + "<br>"
                    + (si.schoolName == null ? "" : si.schoolName);

            data.header.leftHeaderHtml = "الرقم: .......<br>"
                    + "التاريخ: .....<br>"
                    + "المرفقات: ....";

            // Maps the screen mode to the PDF data kind, so the file shows the same kind of value
            // as the table.
            if (viewMode == ViewMode.PERCENT) {
                data.dataKind = ComparePeriodsPdf.DataKind.PERCENT;
            } else if (viewMode == ViewMode.GRADE) {
                data.dataKind = ComparePeriodsPdf.DataKind.GRADES;
            } else {
                data.dataKind = ComparePeriodsPdf.DataKind.SCORES;
            }

            // Saf and Fasel are sent as the first two value columns, followed by the visible
            // periods in order 1 to 6.
            List<String> cols = new ArrayList<>();
            cols.add("الصف");
            cols.add("الفصل");

            for (int pid : PERIOD_IDS) {
                TableColumn<StudentRow, PeriodCellData> c = periodColumns.get(pid);
                if (c == null || !c.isVisible()) {
                    continue;
                }
                // Period 5 is keyed "2ف2ف" here. The same key is used for each row's cell below,
                // so the two calls must keep producing equal text.
                cols.add(shortPeriodNamePdf(pid)); 
            }
            data.subjects = cols;

            // Every column gets a maximum of 100, whatever subject is selected.
            data.maxScoreBySubject.clear();
            for (String k : cols) {
                data.maxScoreBySubject.put(k, 100.0);
            }

            // Numbers start at 1 in table order; a null row is skipped without using up a number.
            int no = 1;
            for (StudentRow r : tableView.getItems()) {
                if (r == null) {
                    continue;
                }

                ComparePeriodsPdf.StudentRow row = new ComparePeriodsPdf.StudentRow(no++, safe(r.nameProperty().get()));

                // The Saf and Fasel numbers are sent as text in the same per-column map as the
                // period values.
                row.scoresBySubject.put("الصف", String.valueOf(r.safOrderProperty().get()));
                row.scoresBySubject.put("الفصل", String.valueOf(r.faselNumProperty().get()));

                for (int pid : PERIOD_IDS) {
                    TableColumn<StudentRow, PeriodCellData> c = periodColumns.get(pid);
                    if (c == null || !c.isVisible()) {
                        continue;
                    }

                    // Uses the export variant, so a period with no record becomes "" instead of
                    // "-".
                    PeriodCellData d = r.periodDataProperty(pid).get();
                    String cell = displayPeriodCellTextForExport(d, viewMode);

                    row.scoresBySubject.put(shortPeriodNamePdf(pid), cell);
                }

                data.students.add(row);
            }

            FileChooser fc = new FileChooser();
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF (*.pdf)", "*.pdf"));
            String s = safComboBox.getValue() == null ? "الكل" : safComboBox.getValue().toString();
            String f = faselComboBox.getValue()== null ? "الكل" : faselComboBox.getValue().toString();
            String st = studentNameComboBox.getValue()== null ? "الكل" : studentNameComboBox.getValue().toString();
            String sub = subjectComboBox.getValue() == null ? "الكل" : subjectComboBox.getValue().toString();
            // The suggested name joins the four filters' text; for example, all filters on "all"
            // give "مقارنة الفترات - الكل - الكل - الكل - الكل.pdf".
            fc.setInitialFileName("مقارنة الفترات - " + s + " - " + f + " - " + st + " - " + sub + ".pdf");

            // showSaveDialog returns null when the user cancels, and the export stops without a
            // message.
            File chosen = fc.showSaveDialog(tableView.getScene().getWindow());
            if (chosen == null) {
                return;
            }

            // The extension check ignores case; for example, "report" becomes "report.pdf" while
            // "Report.PDF" is kept.
            if (!chosen.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")) {
                chosen = new File(chosen.getAbsolutePath() + ".pdf");
            }

            // Built on the FX thread before the job starts, so the background thread reads no
            // controls.
            UnifiedExportData unifiedExportData = ExportComputationUtil.buildUnifiedTableExportDataForPdfWord(
                    buildReportTitle(si),
                    new LinkedHashMap<>(),
                    null,
                    null,
                    null,
                    data,
                    true
            );

            // An effectively final copy so the background lambda can capture it.
            File finalChosen = chosen;
            // Writes to a temporary sibling and moves it into place afterwards. If the writer
            // throws, the move is never reached and an existing file at the chosen path is left as
            // it was.
            runExportWithLoading("جاري تصدير PDF...", () -> {
                File tmp = tempSibling(finalChosen);

                ComparePeriodsPdf.exportPdfFromUnifiedData(tmp, unifiedExportData, true);

                moveTempToTargetOrAlt(tmp, finalChosen);
            });

        } catch (Exception e) {
            // Only errors raised before the job starts land here and are printed. Errors inside
            // the job reach the task's failure alert.
            e.printStackTrace();
        }
    }

    /* ================= تصدير Word ================= */
    private void exportComparePeriodsWord() {
        try {
            // Unlike the PDF path, the file is chosen first, so nothing is loaded when the user
            // cancels.
            FileChooser fc = new FileChooser();
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Word (*.docx)", "*.docx"));
            String s = safComboBox.getValue() == null ? "الكل" : safComboBox.getValue().toString();
            String f = faselComboBox.getValue()== null ? "الكل" : faselComboBox.getValue().toString();
            String st = studentNameComboBox.getValue()== null ? "الكل" : studentNameComboBox.getValue().toString();
            String sub = subjectComboBox.getValue() == null ? "الكل" : subjectComboBox.getValue().toString();
            fc.setInitialFileName("مقارنة الفترات - " + s + " - " + f + " - " + st + " - " + sub + ".docx");

            File out = fc.showSaveDialog(tableView.getScene().getWindow());
            if (out == null) {
                return;
            }

            // Appends .docx when missing, checking case-insensitively, as the PDF path does for
            // .pdf.
            if (!out.getName().toLowerCase(Locale.ROOT).endsWith(".docx")) {
                out = new File(out.getAbsolutePath() + ".docx");
            }

            // Loaded after the dialog closes; a missing school row leaves two null values in the
            // metadata below.
            SchoolInfo si = loadSchoolInfo();

            // A LinkedHashMap keeps the insertion order of these entries, which the export may use
            // when laying them out.
            LinkedHashMap<String, String> meta = new LinkedHashMap<>();
            meta.put("إدارة التعليم", si.adminName);
            meta.put("اسم المدرسة", si.schoolName);
            meta.put("الرقم", ".......");
            meta.put("التاريخ", ".....");
            meta.put("المرفقات", "....");
            // An empty string is used when the label is absent; otherwise its text is used with
            // any colon removed.
            meta.put("المرحلة", stageLabel == null ? "" : stageLabel.getText().replace(":", "").trim());
            meta.put("الصف", safComboBox.getValue() == null ? "الكل" : safComboBox.getValue().toString());
            meta.put("الفصل", faselComboBox.getValue() == null ? "الكل" : faselComboBox.getValue().toString());
            meta.put("الطالب", studentNameComboBox.getValue() == null ? "الكل" : studentNameComboBox.getValue().toString());
            meta.put("المادة", subjectComboBox.getValue() == null ? "الكل" : subjectComboBox.getValue().toString());
            // The student count is the number of rows currently shown, not a separate query.
            meta.put("عدد الطلاب", String.valueOf(Math.max(0, tableView.getItems().size())));

            TableView<ExportRow> exportTable = buildExportTableForWord();

            // The mode is passed as a plain string to ExportComputationUtil, not as an enum.
            String mode;
            if (viewMode == ViewMode.PERCENT) {
                mode = "PERCENT";
            } else if (viewMode == ViewMode.GRADE) {
                mode = "GRADE";
            } else {
                mode = "SCORES";
            }

            // Each visible period, keyed by its screen label, gets the current subject maximum.
            // For example, with "رياضيات" selected every period gets 60; with "all" each gets 100.
            // A non-positive maximum falls back to 100.
            Map<String, Double> maxMap = new HashMap<>();
            double mx = (currentSubjectMax > 0) ? currentSubjectMax : 100.0;

            for (int pid : PERIOD_IDS) {
                TableColumn<StudentRow, PeriodCellData> c = periodColumns.get(pid);
                if (c == null || !c.isVisible()) {
                    continue;
                }
                maxMap.put(shortPeriodName(pid), mx);
            }

            UnifiedExportData.WordOptions wordOptions = ExportComputationUtil.buildWordOptionsForExport(mode, maxMap, false);

            UnifiedExportData unifiedExportData = ExportComputationUtil.buildUnifiedTableExportDataForPdfWord(
                    buildReportTitle(si),
                    meta,
                    exportTable,
                    wordOptions,
                    null,
                    null,
                    true
            );

            // Copied into an effectively final local so the background lambda can capture it.
            File finalOut = out;
            // The same temporary-file-then-move steps as the PDF export.
            runExportWithLoading("جاري تصدير Word...", () -> {
                File tmp = tempSibling(finalOut);

                ComparePeriodsWord.exportWordFromUnifiedData(tmp, unifiedExportData);

                moveTempToTargetOrAlt(tmp, finalOut);
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private TableView<ExportRow> buildExportTableForWord() {
        // Builds an offscreen table that mirrors the screen: number, name, Saf and Fasel, then one
        // column per visible period. This table is what the Word exporter receives.
        TableView<ExportRow> tv = new TableView<>();
        tv.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        TableColumn<ExportRow, Number> cNo = new TableColumn<>("الرقم");
        cNo.setCellValueFactory(d -> new ReadOnlyIntegerWrapper(d.getValue().no));
        cNo.setStyle("-fx-alignment: CENTER;");

        TableColumn<ExportRow, String> cName = new TableColumn<>("اسم الطالب/ة");
        cName.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().name));
        cName.setStyle("-fx-alignment: CENTER_RIGHT;");

        TableColumn<ExportRow, String> cSaf = new TableColumn<>("الصف");
        cSaf.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().saf));
        cSaf.setStyle("-fx-alignment: CENTER;");

        TableColumn<ExportRow, String> cFasel = new TableColumn<>("الفصل");
        cFasel.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().fasel));
        cFasel.setStyle("-fx-alignment: CENTER;");

        tv.getColumns().addAll(cNo, cName, cSaf, cFasel);

        // Uses shortPeriodName headers, such as "ف1ف2" for period 2, unlike the PDF keys; they
        // match the keys in the Word max map.
        for (int pid : PERIOD_IDS) {
            TableColumn<StudentRow, PeriodCellData> c = periodColumns.get(pid);
            if (c == null || !c.isVisible()) {
                continue;
            }

            TableColumn<ExportRow, String> pc = new TableColumn<>(shortPeriodName(pid));
            // periodVals is keyed by period id, and a missing entry shows as "".
            pc.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().periodVals.getOrDefault(pid, "")));
            pc.setStyle("-fx-alignment: CENTER;");
            tv.getColumns().add(pc);
        }

        ObservableList<ExportRow> items = FXCollections.observableArrayList();
        int no = 1;

        // Rows are numbered from 1 in table order, skipping nulls without using up a number, as in
        // the PDF export.
        for (StudentRow r : tableView.getItems()) {
            if (r == null) {
                continue;
            }

            ExportRow er = new ExportRow(no++, safe(r.nameProperty().get()), String.valueOf(r.safOrderProperty().get()), String.valueOf(r.faselNumProperty().get()));

            for (int pid : PERIOD_IDS) {
                TableColumn<StudentRow, PeriodCellData> c = periodColumns.get(pid);
                if (c == null || !c.isVisible()) {
                    continue;
                }

                PeriodCellData d = r.periodDataProperty(pid).get();
                String cell = displayPeriodCellTextForExport(d, viewMode);

                er.periodVals.put(pid, cell);
            }

            items.add(er);
        }

        tv.setItems(items);
        return tv;
    }

    private String safe(String s) {
        return s == null ? "" : s;
    }

    /* ================= شاشة انتظار التصدير ================= */
    private Stage showLoading(Window owner, String message) {

        // Builds a small window-modal dialog that blocks its owner while the export runs.
        ProgressIndicator pi = new ProgressIndicator();
        pi.setPrefSize(70, 70);

        Label msg = new Label(message);
        msg.setStyle("-fx-font-size: 16px; -fx-text-fill: #333;");

        VBox box = new VBox(14, pi, msg);
        box.setPadding(new Insets(18));
        box.setAlignment(Pos.CENTER);
        box.setStyle(
                "-fx-background-color: white; "
                + "-fx-background-radius: 12; "
                + "-fx-border-color: #D6DFEA; "
                + "-fx-border-radius: 12;"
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
        } catch (Exception ignore) {
        }
        st.initModality(Modality.WINDOW_MODAL);
        st.setResizable(false);
        st.setTitle("تصدير");
        st.setScene(new Scene(root));

        st.setWidth(360);
        st.setHeight(220);

        // Close requests are consumed, so the user cannot dismiss the dialog; only the task's
        // handlers close it.
        st.setOnCloseRequest(e -> e.consume());

        st.show();
        return st;
    }

    private void runExportWithLoading(String message, ThrowingRunnable job) {
        // The owner is null when the table is not in a window yet; the dialog and the error alert
        // then have no owner.
        Window owner = (tableView != null && tableView.getScene() != null) ? tableView.getScene().getWindow() : null;

        Stage loading = showLoading(owner, message);

        // call runs on the worker thread. Anything the job throws becomes the task's exception and
        // triggers onFailed.
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                job.run();
                return null;
            }
        };

        // JavaFX runs a Task's succeeded and failed handlers on the FX thread, so closing the
        // stage and showing alerts there is allowed.
        task.setOnSucceeded(e -> loading.close());

        task.setOnFailed(e -> {
            loading.close();
            Throwable ex = task.getException();
            if (ex != null) {
                ex.printStackTrace();
            }

            // The same message is shown for every failure; the stack trace above is printed only
            // to standard error.
            Alert a = new Alert(Alert.AlertType.ERROR);
            a.setTitle("خطأ");
            a.setHeaderText(null);
            a.setContentText("تعذر التصدير. تأكد أن الملف غير مفتوح ثم أعد المحاولة.");
            if (owner != null) {
                a.initOwner(owner);
            }
            a.showAndWait();
        });

        loading.show();
        // Each export gets a new thread, so two exports started one after another can run at the
        // same time.
        new Thread(task, "export-thread").start();
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, which Task.call passes on to the
     * failure handler.
     */
    @FunctionalInterface
    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    private File tempSibling(File target) {
        // Produces a name in the same folder, so the later move stays inside one directory.
        String name = target.getName();
        String base = name;
        int dot = name.lastIndexOf('.');
        String ext = "";
        // A dot at index 0 does not count as an extension separator; for example, "report.pdf"
        // becomes "report (tmp).pdf", while ".docx" becomes ".docx (tmp)".
        if (dot > 0) {
            base = name.substring(0, dot);
            ext = name.substring(dot);
        }
        return new File(target.getParentFile(), base + " (tmp)" + ext);
    }

    /**
     * If replacing the target fails, for example because another program holds it open, the file
     * goes to "name (نسخة).ext" instead and the user is told. If that move also fails, the
     * exception reaches the task's failure handler.
     */
    private void moveTempToTargetOrAlt(File tmp, File target) throws Exception {
        try {
            // REPLACE_EXISTING lets an earlier export at the same path be overwritten.
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ex) {
            String name = target.getName();
            int dot = name.lastIndexOf('.');
            String base = dot > 0 ? name.substring(0, dot) : name;
            String ext = dot > 0 ? name.substring(dot) : "";
            // For example, a locked "report.pdf" leads to "report (نسخة).pdf" in the same folder,
            // and an older file of that name is replaced.
            File alt = new File(target.getParentFile(), base + " (نسخة)" + ext);
            Files.move(tmp.toPath(), alt.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The user learns the name the export went to.
            Platform.runLater(() -> {
                // This method runs on the export thread, so the alert is queued onto the FX thread
                // instead of being shown here.
                Alert a = new Alert(Alert.AlertType.INFORMATION);
                a.setHeaderText("تعذر استبدال الملف المختار");
                a.setContentText("تم حفظ التصدير باسم:\n" + alt.getName());
                a.getDialogPane().setPrefWidth(720);
                a.showAndWait();
            });
        }
    }

    private void installFilterListeners() {

        // Changing Saf rebuilds every dependent combo inside one muted update. The Fasel list is
        // reset to its first entry, the student list is built for that Fasel, and the subject list
        // is limited to the chosen Saf. The table then reloads once.
        safComboBox.valueProperty().addListener((obs, o, n) -> {
            if (updatingFilters) {
                return;
            }

            withFilterUpdate(() -> {
                Integer lastPeriodId = loadLastPeriodIdWithData();
                int safId = getId(n);

                faselComboBox.getItems().setAll(loadFaselsWithAll(lastPeriodId, safId));
                faselComboBox.getSelectionModel().selectFirst();
                // Fasel is only selectable once a specific Saf is chosen.
                faselComboBox.setDisable(safId == 0);

                // Reads the Fasel selected by selectFirst above, so the student list matches what
                // the Fasel combo now shows.
                int faselId = getId(faselComboBox.getValue());
                studentNameComboBox.getItems().setAll(buildStudentList(lastPeriodId, safId, faselId));
                studentNameComboBox.getSelectionModel().selectFirst();
                // Disabled first, then re-enabled only when both Saf and Fasel are specific, which
                // keeps the student list small.
                studentNameComboBox.setDisable(true);

                // ✅ لا تفعّل الطلاب إلا عند اختيار صف + فصل (ليس "الكل")
                if (safId != 0 && faselId != 0) {
                    studentNameComboBox.setDisable(false);
                }

                // Rebuilding the subject list resets the subject to its first entry, "الكل" with
                // id 0.
                subjectComboBox.getItems().setAll(buildSubjectList(safId));
                subjectComboBox.getSelectionModel().selectFirst();
                subjectComboBox.setDisable(false);
            });

            // The subject went back to "الكل" while the listeners were muted.
            updateSubjectMax();
            // One reload after the whole cascade, rather than one per combo change.
            loadTableData();
        });

        // A Fasel change only rebuilds the student list; the Saf and subject lists stay as they
        // are.
        faselComboBox.valueProperty().addListener((obs, o, n) -> {
            if (updatingFilters) {
                return;
            }

            withFilterUpdate(() -> {
                Integer lastPeriodId = loadLastPeriodIdWithData();
                int safId = getId(safComboBox.getValue());
                int faselId = getId(n);

                studentNameComboBox.getItems().setAll(buildStudentList(lastPeriodId, safId, faselId));
                studentNameComboBox.getSelectionModel().selectFirst();
                // The student combo is enabled only when both Saf and Fasel are specific, the same
                // rule the Saf listener uses.
                studentNameComboBox.setDisable(safId == 0 || faselId == 0);
            });

            loadTableData();
        });

        studentNameComboBox.valueProperty().addListener((obs, o, n) -> {
            if (updatingFilters) {
                return;
            }
            // A student change needs no list rebuild, only a reload with the new student id.
            loadTableData();
        });

        // ✅ subjectComboBox = "اسم المادة" — optional
        subjectComboBox.valueProperty().addListener((obs, o, n) -> {
            if (updatingFilters) {
                return;
            }
            // The maximum is updated before the reload so percentFromScore uses the new subject's
            // value.
            updateSubjectMax();
            loadTableData();
        });
    }

    private void updateSubjectMax() {
        // null or id 0 means no single subject, so the maximum is 100.
        Subject subj = subjectComboBox.getValue();
        if (subj == null || subj.getId() == 0) {
            // "الكل": 100
            currentSubjectMax = 100.0;
            return;
        }

        // The subject's text is its name, which isSpecialSubject normalizes; for example, "اللغة
        // العربية" gives 60. This rule ignores the period, unlike calcPercent, which uses 100 for
        // periods 3 and 6.
        String subjectKey = subj.toString(); // "اسم المادة"
        if (isSpecialSubject(subjectKey)) {
            currentSubjectMax = 60.0;
        } else {
            currentSubjectMax = 100.0;
        }
    }

    private void withFilterUpdate(Runnable r) {
        // The flag is cleared in finally, so an exception inside r cannot leave the listeners
        // muted for good.
        updatingFilters = true;
        try {
            r.run();
        } finally {
            updatingFilters = false;
        }
    }
    private void loadTableData() {

        // 0 for any "all" or empty combo, which each query below treats as "no filter".
        int safId = getId(safComboBox.getValue());
        int faselId = getId(faselComboBox.getValue());
        int studentId = getId(studentNameComboBox.getValue());

        Subject subject = subjectComboBox.getValue();
        // A subject id of 0 means "all subjects". Clearing the name key then sends the load to the
        // summary path below.
        int subjectId = (subject == null) ? 0 : subject.getId();
        String subjectNameKey = (subject == null) ? null : subject.toString(); // "اسم المادة"
        if (subjectId == 0) subjectNameKey = null;

        // Without a stage every query would find nothing, so the table is emptied without touching
        // the database.
        if (currentStageId == 0) {
            tableView.getItems().clear();
            return;
        }

        // ✅ 1) حمّل آخر صف/فصل لكل طالب (حتى بدون أي scores)
        List<StudentRow> rows = new ArrayList<>();
        Map<Integer, StudentRow> rowByStudent = new HashMap<>();

        // آخر (saf_id, fasel_id) لكل طالب من student_summary حسب أحدث فترة
        String rowSql =
                "WITH ssx AS ( " +
                "  SELECT ss.student_id, ss.saf_id, ss.fasel_id, ss.period_id, " +
                "         ROW_NUMBER() OVER (PARTITION BY ss.student_id ORDER BY ss.period_id DESC) AS rn " +
                "  FROM student_summary ss " +
                "  JOIN safs sa ON sa.saf_id = ss.saf_id " +
                "  WHERE sa.stage_id = ? " +
                "    AND ss.period_id IN (1,2,3,4,5,6) " +
                "    AND (? = 0 OR ss.saf_id = ?) " +
                "    AND (? = 0 OR ss.fasel_id = ?) " +
                "    AND (? = 0 OR ss.student_id = ?) " +
                ") " +
                "SELECT ssx.student_id AS student_id, st.student_name AS student_name, " +
                "       ssx.saf_id AS saf_id, COALESCE(sa.saf_order,0) AS saf_order, " +
                "       COALESCE(f.fasel_num,0) AS fasel_num " +
                "FROM ssx " +
                "JOIN students st ON st.student_id = ssx.student_id " +
                "LEFT JOIN safs sa ON sa.saf_id = ssx.saf_id " +
                "LEFT JOIN fasels f ON f.fasel_id = ssx.fasel_id " +
                "WHERE ssx.rn = 1 " +
                "ORDER BY sa.saf_order, f.fasel_num, st.student_name";

        // The CTE numbers each student's matching summary rows from the newest period down and
        // keeps rn = 1. A student seen in two Saf, for example in periods 2 and 5, therefore
        // appears once with the period-5 Saf and Fasel. Each "? = 0 OR column = ?" pair drops its
        // filter when the id is 0, so each id is bound twice.
        try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(rowSql)) {

            // The binding order must follow the placeholders: stage, then Saf twice, Fasel twice
            // and student twice.
            int p = 1;
            ps.setInt(p++, currentStageId);

            ps.setInt(p++, safId);
            ps.setInt(p++, safId);

            ps.setInt(p++, faselId);
            ps.setInt(p++, faselId);

            ps.setInt(p++, studentId);
            ps.setInt(p++, studentId);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int sid = rs.getInt("student_id");
                    String name = rs.getString("student_name");
                    int rowSafId = rs.getInt("saf_id");
                    int safOrder = rs.getInt("saf_order");
                    int faselNum = rs.getInt("fasel_num");

                    StudentRow r = new StudentRow(sid, name, safOrder, faselNum);
                    // Kept on the row so later code can know the Saf of the student's latest
                    // period.
                    r.setSafId(rowSafId);
                    rows.add(r);
                    // rows keeps the SQL order (saf_order, fasel_num, name) for display, while
                    // rowByStudent lets each fill method find a row by id.
                    rowByStudent.put(sid, r);
                }
            }

        } catch (SQLException e) {
            // A query failure clears the table and, below, switches the placeholder text before
            // returning.
            e.printStackTrace();
            tableView.getItems().clear();
            // The empty table says the load failed, not that there is no data.
            ((Label) tableView.getPlaceholder()).setText("تعذر تحميل البيانات");
            return;
        }
        ((Label) tableView.getPlaceholder()).setText("لا يوجد بيانات لعرضها");

        // لو ما في طلاب حسب الفلاتر، مسح وخلاص
        if (rows.isEmpty()) {
            // No student matched, so the period queries are skipped.
            tableView.getItems().clear();
            return;
        }

        // ✅ 2) عبّي أعمدة الفترات: مادة محددة أو كل المواد
        if (subjectId != 0 && subjectNameKey != null && !subjectNameKey.trim().isEmpty()) {

            // ✅ لو "الكل" في الصف -> دمج بالاسم:
            // لكل فترة: متوسط درجات كل سجلات (نفس الاسم) بغض النظر عن الصف
            // + أفضل تقدير (Rank)
            if (safId == 0) {
                // With Saf on "all", a student may have records of this subject from several Saf
                // in the same period, so they are merged into averages and a best grade.
                fillSubjectByNameAcrossSaf(rowByStudent, safId, faselId, studentId, subjectNameKey.trim());
            } else {
                // With a specific Saf, each record is copied into its period cell directly.
                fillSubjectSpecific(rowByStudent, safId, faselId, studentId, subjectNameKey.trim());
            }

        } else {
            // ✅ "كل المواد": المعدل من student_summary لكل فترة
            fillAllSubjectsAggregated(rowByStudent, safId, faselId, studentId);
        }

        // A new list replaces the items. The rows already hold their period data, and refresh
        // repaints cells whose rows stayed the same objects.
        tableView.setItems(FXCollections.observableArrayList(rows));
        tableView.refresh();
    }

    /**
     * مادة محددة + صف محدد: نأخذ score_total مباشرة، ونحسب النسبة محليًا فقط
     * أما لو صف = الكل -> يقوم بدمج بالاسم (تفصيله تحت)
     */
    private void fillSubjectSpecific(Map<Integer, StudentRow> rowByStudent, int safId, int faselId, int studentId, String subjectNameKey) {

        // Joins each score to the same student's summary row for the same period, so stage, Saf
        // and Fasel filters apply through student_summary. The subject must match the trimmed name
        // exactly.
        String sql =
                "SELECT sc.student_id AS student_id, sc.period_id AS period_id, ss.saf_id AS saf_id, " +
                "       sc.score_total AS score_total, sc.grade AS grade, " +
                "       TRIM(COALESCE(sc.subject_name,'')) AS subject_name " +
                "FROM scores sc " +
                "JOIN student_summary ss ON ss.student_id = sc.student_id AND ss.period_id = sc.period_id " +
                "JOIN safs sa ON sa.saf_id = ss.saf_id " +
                "WHERE sa.stage_id = ? " +
                "  AND sc.period_id IN (1,2,3,4,5,6) " +
                "  AND TRIM(COALESCE(sc.subject_name,'')) = ? " +
                "  AND (? = 0 OR ss.saf_id = ?) " +
                "  AND (? = 0 OR ss.fasel_id = ?) " +
                "  AND (? = 0 OR sc.student_id = ?) ";

        // Binding order: stage, subject name, then Saf, Fasel and student, each twice.
        try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql)) {

            int p = 1;
            ps.setInt(p++, currentStageId);
            ps.setString(p++, subjectNameKey);

            ps.setInt(p++, safId);
            ps.setInt(p++, safId);

            ps.setInt(p++, faselId);
            ps.setInt(p++, faselId);

            ps.setInt(p++, studentId);
            ps.setInt(p++, studentId);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int sid = rs.getInt("student_id");
                    int pid = rs.getInt("period_id");

                    // Checking getObject first keeps an SQL NULL as null; getDouble alone would
                    // turn it into 0.
                    Double score = (rs.getObject("score_total") == null) ? null : rs.getDouble("score_total");
                    String actualSubjectName = rs.getString("subject_name");

                    // ✅ percent محلي فقط
                    Double pct = calcPercent(score, pid, actualSubjectName);

                    // ✅ grade محفوظ من DB
                    String grade = normalizeGrade(rs.getString("grade"));

                    // Records for students outside the loaded rows are ignored. If one student has
                    // several records for the same period, the last one read overwrites the
                    // others.
                    StudentRow r = rowByStudent.get(sid);
                    if (r != null) {
                        r.setPeriodData(pid, new PeriodCellData(score, pct, grade, true));
                    }
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * مادة محددة + صف = الكل:
     * ندمج سجلات (نفس مادة + فترة) من كل الصفوف بالاسم
     * - score: متوسط حسابي (avg)
     * - percent: متوسط حسابي (avg)
     * - grade: أفضل تقدير (Rank)
     */
    private void fillSubjectByNameAcrossSaf(Map<Integer, StudentRow> rowByStudent, int safId, int faselId, int studentId, String subjectNameKey) {

        // تجميع: student -> period -> {sumScore, sumPct, count, bestRank, bestGrade}
        class Agg {
            /**
             * Per student and period: running sums, the count of non-null scores and the best
             * grade seen so far.
             */
            double sumScore = 0.0;
            double sumPct = 0.0;
            int count = 0;
            /**
             * Starts at -1, so any record with a non-null grade (rank 0 or more) replaces it,
             * while a null grade (rank -1) never does.
             */
            int bestRank = -1;
            String bestGrade = null;
        }

        // Keyed by student id, then by period id.
        Map<Integer, Map<Integer, Agg>> agg = new HashMap<>();

        String sql =
                "SELECT sc.student_id AS student_id, sc.period_id AS period_id, ss.saf_id AS saf_id, " +
                "       sc.score_total AS score_total, sc.grade AS grade, " +
                "       TRIM(COALESCE(sc.subject_name,'')) AS subject_name " +
                "FROM scores sc " +
                "JOIN student_summary ss ON ss.student_id = sc.student_id AND ss.period_id = sc.period_id " +
                "JOIN safs sa ON sa.saf_id = ss.saf_id " +
                "WHERE sa.stage_id = ? " +
                "  AND sc.period_id IN (1,2,3,4,5,6) " +
                "  AND TRIM(COALESCE(sc.subject_name,'')) = ? " +
                "  AND (? = 0 OR ss.saf_id = ?) " +
                "  AND (? = 0 OR ss.fasel_id = ?) " +
                "  AND (? = 0 OR sc.student_id = ?) ";

        // The same query and binding order as fillSubjectSpecific; here the rows are merged
        // instead of copied.
        try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql)) {

            int p = 1;
            ps.setInt(p++, currentStageId);
            ps.setString(p++, subjectNameKey);

            ps.setInt(p++, safId);
            ps.setInt(p++, safId);

            ps.setInt(p++, faselId);
            ps.setInt(p++, faselId);

            ps.setInt(p++, studentId);
            ps.setInt(p++, studentId);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int sid = rs.getInt("student_id");
                    int pid = rs.getInt("period_id");

                    Double score = (rs.getObject("score_total") == null) ? null : rs.getDouble("score_total");
                    String actualSubjectName = rs.getString("subject_name");

                    Double pct = calcPercent(score, pid, actualSubjectName);

                    String grade = normalizeGrade(rs.getString("grade"));
                    int rank = gradeRank(grade);

                    Map<Integer, Agg> byPeriod = agg.computeIfAbsent(sid, k -> new HashMap<>());
                    Agg a = byPeriod.computeIfAbsent(pid, k -> new Agg());

                    // Only non-null scores are counted. For a non-null score calcPercent always
                    // returns a value, so the sums and the count stay in step. For example, 50 of
                    // a special subject in period 1 (83.33 percent) plus 80 of 100 give an average
                    // score of 65 and an average percent of about 81.67.
                    if (score != null) {
                        a.sumScore += score;
                        if (pct != null) {
                            a.sumPct += pct;
                        }
                        a.count++;
                    }

                    // أفضل تقدير
                    if (rank > a.bestRank) {
                        // The strict comparison keeps the first record read when two grades have
                        // the same rank.
                        a.bestRank = rank;
                        a.bestGrade = grade;
                    }
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        // عبّي كل الصفوف (لكل student_id موجود في rowByStudent) — الدمج بالاسم فقط
        for (Map.Entry<Integer, StudentRow> ent : rowByStudent.entrySet()) {
            // Students with no merged records keep their empty "-" cells.
            int sid = ent.getKey();
            StudentRow r = ent.getValue();

            Map<Integer, Agg> byPeriod = agg.get(sid);
            if (byPeriod == null) {
                continue;
            }

            for (Map.Entry<Integer, Agg> pe : byPeriod.entrySet()) {
                int pid = pe.getKey();
                Agg a = pe.getValue();

                // A count of 0 means every score was null; both averages then stay null, and the
                // cell shows "غير مكتمل" unless a grade exists.
                Double avgScore = a.count > 0 ? (a.sumScore / a.count) : null;
                Double avgPct = a.count > 0 ? (a.sumPct / a.count) : null;

                // A bestRank of -1 means no record had a grade, so the cell's grade stays null.
                String best = (a.bestRank >= 0) ? a.bestGrade : null;

                r.setPeriodData(pid, new PeriodCellData(avgScore, avgPct, best, true));
            }
        }
    }

    /**
     * "كل المواد": لكل (student, period) نأخذ gpa و grade من student_summary
     */
    private void fillAllSubjectsAggregated(Map<Integer, StudentRow> rowByStudent, int safId, int faselId, int studentId) {

        // One row per student and period from student_summary, filtered like the student query,
        // with no subject involved.
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ss.student_id AS student_id, ss.period_id AS period_id, ss.saf_id AS saf_id, ")
          .append("ss.gpa AS gpa, ss.grade AS grade ")
          .append("FROM student_summary ss ")
          .append("JOIN safs sa ON sa.saf_id = ss.saf_id ")
          .append("WHERE sa.stage_id = ? ")
          .append("AND ss.period_id IN (1,2,3,4,5,6) ")
          .append("AND (? = 0 OR ss.saf_id = ?) ")
          .append("AND (? = 0 OR ss.fasel_id = ?) ")
          .append("AND (? = 0 OR ss.student_id = ?) ");

        try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sb.toString())) {

            // Binding order: stage, then Saf, Fasel and student, each twice.
            int p = 1;
            ps.setInt(p++, currentStageId);

            ps.setInt(p++, safId);
            ps.setInt(p++, safId);

            ps.setInt(p++, faselId);
            ps.setInt(p++, faselId);

            ps.setInt(p++, studentId);
            ps.setInt(p++, studentId);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int sid = rs.getInt("student_id");
                    int pid = rs.getInt("period_id");

                    // A null gpa stays null, so such a cell shows "غير مكتمل" in score and percent
                    // views.
                    Double gpa = (rs.getObject("gpa") == null) ? null : rs.getDouble("gpa");
                    String grade = normalizeGrade(rs.getString("grade"));

                    // ✅ في كل المواد: الدرجة والنسبة كلاهما = المعدل
                    Double pct = gpa;

                    // Percent view thus shows the gpa with a percent sign; for example, a gpa of
                    // 87.456 is shown as "87.45%".
                    StudentRow r = rowByStudent.get(sid);
                    if (r != null) {
                        r.setPeriodData(pid, new PeriodCellData(gpa, pct, grade, true));
                    }
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Higher is better: 5 for "ممتاز" down to 1 for "ضعيف". Any other non-null text, such as
     * "غائب" or "راسب", ranks 0, still above null's -1. The "جيد جداً" check expects the
     * normalizeGrade form, which callers pass in.
     */
    private int gradeRank(String grade) {
        if (grade == null) {
            return -1;
        }
        String g = grade.trim();
        if ("ممتاز".equals(g)) return 5;
        if ("جيد جداً".equals(g)) return 4;
        if ("جيد".equals(g)) return 3;
        if ("مقبول".equals(g)) return 2;
        if ("ضعيف".equals(g)) return 1;
        return 0;
    }

    /* ================= school_type ================= */
    private boolean needsSchoolTypeParam() {
        // True only for a non-blank school type read in updateSchoolContext.
        return currentSchoolType != null && !currentSchoolType.trim().isEmpty();
    }

    /**
     * Without a school type it returns "1=1" and adds no placeholder. With one, it accepts a null,
     * empty or matching type and adds one placeholder, which the caller must bind. The text has a
     * top-level OR, so it must be parenthesized when joined to other conditions with AND.
     */
    private String schoolTypeClause(String alias) {
        if (!needsSchoolTypeParam()) {
            return "1=1";
        }
        return alias + ".school_type IS NULL OR " + alias + ".school_type = '' OR " + alias + ".school_type = ?";
    }

    /* ================= تحميل الطلاب ================= */
    private List<StudentRow> loadStudentsBase(Integer periodId, int safId, int faselId, int studentId) {

        // Always filters on the given Saf, with no 0 shortcut, and a null period becomes 6. The
        // Fasel and student conditions are added only for non-zero ids, and the binding below
        // follows the same order.
        List<StudentRow> list = new ArrayList<>();

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT DISTINCT ss.student_id, st.student_name, ")
                .append("sa.saf_order AS saf_order, f.fasel_num AS fasel_num ")
                .append("FROM student_summary ss ")
                .append("JOIN students st ON st.student_id = ss.student_id ")
                .append("LEFT JOIN safs sa ON sa.saf_id = ss.saf_id ")
                .append("LEFT JOIN fasels f ON f.fasel_id = ss.fasel_id ")
                .append("WHERE ss.period_id = ? ")
                .append("AND ss.saf_id = ? ");

        if (faselId != 0) {
            sb.append("AND ss.fasel_id = ? ");
        }

        if (studentId != 0) {
            sb.append("AND ss.student_id = ? ");
        }

        sb.append("ORDER BY sa.saf_order, f.fasel_num, st.student_name ");

        try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sb.toString())) {

            int p = 1;
            ps.setInt(p++, (periodId == null ? 6 : periodId));
            ps.setInt(p++, safId);

            if (faselId != 0) {
                ps.setInt(p++, faselId);
            }

            if (studentId != 0) {
                ps.setInt(p++, studentId);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int sid = rs.getInt("student_id");
                    String name = rs.getString("student_name");
                    int so = rs.getInt("saf_order");
                    // The LEFT JOIN can leave fasel_num NULL, which is mapped explicitly to 0.
                    int fn = rs.getObject("fasel_num") == null ? 0 : rs.getInt("fasel_num");
                    StudentRow row = new StudentRow(sid, name, so, fn);
                    list.add(row);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return list;
    }

    /* ================= Combos ================= */
    private ObservableList<Student> buildStudentList(Integer periodId, int safId, int faselId) {

        // The "الكل" entry with id 0 always comes first, so selectFirst means "all students".
        ObservableList<Student> list = FXCollections.observableArrayList();

        // خيار البداية الطبيعي
        Student all = new Student();
        all.setStudentId(0);
        all.setStudentName("الكل");
        list.add(all);

        // Without a stage only the "all" entry is returned.
        if (currentStageId == 0) {
            return list;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT DISTINCT ss.student_id AS id, st.student_name AS name ")
                .append("FROM student_summary ss ")
                .append("JOIN students st ON st.student_id = ss.student_id ")
                .append("JOIN safs sa ON sa.saf_id = ss.saf_id ")
                .append("WHERE sa.stage_id = ? ");

        // Each condition is appended only when set, and the parameters are bound below in exactly
        // this order.
        if (periodId != null) {
            sb.append("AND ss.period_id = ? ");
        }
        if (safId != 0) {
            sb.append("AND ss.saf_id = ? ");
        }
        if (faselId != 0) {
            sb.append("AND ss.fasel_id = ? ");
        }

        sb.append("ORDER BY st.student_name ");

        try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sb.toString())) {

            int p = 1;
            ps.setInt(p++, currentStageId);

            if (periodId != null) {
                ps.setInt(p++, periodId);
            }
            if (safId != 0) {
                ps.setInt(p++, safId);
            }
            if (faselId != 0) {
                ps.setInt(p++, faselId);
            }

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Student s = new Student();
                    s.setStudentId(rs.getInt("id"));
                    s.setStudentName(rs.getString("name"));
                    list.add(s);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return list;
    }

    private List<Fasel> loadFaselsWithAll(Integer periodId, int safId) {

        // ✅ لو الصف محدد: نستخدم Fasel.loadAvailableWithAll
        if (safId != 0) {
            return Fasel.loadAvailableWithAll(periodId, safId);
        }

        // Fasel.ALL comes first, so selectFirst in the listeners picks "all" on this path.
        List<Fasel> list = new ArrayList<>();
        list.add(Fasel.ALL);

        if (currentStageId == 0) {
            return list;
        }

        // With Saf on "all", lists each Fasel in the stage that has at least one summary row in
        // the given period; DISTINCT removes the duplicates the join creates. Labels are built as
        // "الفصل " plus the number.
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT DISTINCT f.fasel_id AS id, f.fasel_num AS num ")
                .append("FROM fasels f ")
                .append("JOIN safs sa ON sa.saf_id = f.saf_id ")
                .append("JOIN student_summary ss ON ss.fasel_id = f.fasel_id ")
                .append("WHERE sa.stage_id = ? ");

        if (periodId != null) {
            sb.append("AND ss.period_id = ? ");
        }

        // Sorted by number, then id, so Fasels with the same number in different Saf stay in a
        // stable order.
        sb.append("ORDER BY f.fasel_num, f.fasel_id");

        try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sb.toString())) {

            int p = 1;
            ps.setInt(p++, currentStageId);
            if (periodId != null) {
                ps.setInt(p++, periodId);
            }

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(new Fasel(rs.getInt("id"), "الفصل " + rs.getInt("num")));
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * الفلتر الرابع: "اسم المادة" (subject_name الحقيقي) داخل Subject.
     * id=0  => الكل (لا يوجد تركيز على مادة واحدة)
     * id=-1, -2, ... => أسماء مواد حقيقية
     */
    private ObservableList<Subject> buildSubjectList(int safId) {

        // The list starts with id 0 for "all", so selectFirst always picks it.
        ObservableList<Subject> list = FXCollections.observableArrayList();

        // ✅ الكل = لا يوجد تركيز على مادة واحدة
        list.add(new Subject(0, "الكل"));

        // Without a stage only the "all" entry is returned.
        if (currentStageId == 0) {
            return list;
        }

        // ✅ أسماء المواد من جدول scores ضمن المرحلة الحالية
        StringBuilder sql = new StringBuilder();
        // Distinct trimmed names from scores rows whose summary row belongs to the stage; empty
        // names are excluded in SQL and again in the loop.
        sql.append("SELECT DISTINCT TRIM(COALESCE(sc.subject_name,'')) AS name ")
           .append("FROM scores sc ")
           .append("JOIN student_summary ss ON ss.student_id = sc.student_id AND ss.period_id = sc.period_id ")
           .append("JOIN safs sa ON sa.saf_id = ss.saf_id ")
           .append("WHERE sa.stage_id = ? ")
           .append("AND TRIM(COALESCE(sc.subject_name,'')) <> '' ");

        if (safId != 0) {
            sql.append("AND ss.saf_id = ? ");
        }

        sql.append("ORDER BY name");

        try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql.toString())) {

            int p = 1;
            ps.setInt(p++, currentStageId);
            if (safId != 0) {
                ps.setInt(p++, safId);
            }

            int idx = 1;
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String name = rs.getString("name");
                    if (name == null || name.trim().isEmpty()) {
                        continue;
                    }

                    // ✅ id افتراضي (سالب) + اسم المادة الحقيقي
                    list.add(new Subject(-idx, name.trim()));
                    // Real subjects get ids -1, -2 and so on in name order. loadTableData matches
                    // by name, so these ids only need to be non-zero.
                    idx++;
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return list;
    }

    /* ================= helpers ================= */
    private void updateSchoolContext() {
        // The newest school row decides the stage and school type.
        String sql = "SELECT s.stage_id AS stage_id, s.school_type AS school_type "
                + "FROM schools s ORDER BY s.school_id DESC LIMIT 1";
        try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                currentStageId = rs.getInt("stage_id");
                currentSchoolType = rs.getString("school_type");
            } else {
                // With no row, or on error, the stage stays 0, which empties the table and the
                // combos.
                currentStageId = 0;
                currentSchoolType = null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            currentStageId = 0;
            currentSchoolType = null;
        }
    }

    private void updateStageLabel() {
        // A null name, for example for stage 0, leaves the label empty.
        String txt = arabicStageName(loadStageName(currentStageId));
        stageLabel.setText(txt == null ? "" : txt);
    }

    private String loadStageName(int stageId) {
        // Returns without a query for 0 or negative ids.
        if (stageId <= 0) {
            return null;
        }
        String sql = "SELECT stage_name FROM stages WHERE stage_id = ?";
        try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, stageId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    private String arabicStageName(String stageName) {
        if (stageName == null) {
            return null;
        }
        // Lower-casing lets "Primary" and "PRIMARY" match. An unknown name is returned trimmed and
        // lower-cased; for example, "Kindergarten" becomes "kindergarten".
        stageName = stageName.trim().toLowerCase(Locale.ROOT);
        switch (stageName) {
            case "primary":
                return "المرحلة الابتدائية";
            case "middle":
                return "المرحلة المتوسطة";
            case "secondary":
                return "المرحلة الثانوية";
            default:
                return stageName;
        }
    }

    /**
     * يرجع أحدث فترة بيانات (student_summary أولاً، ثم scores كـ fallback).
     * ويرجع 6 إذا لا توجد بيانات.
     */
    private Integer loadLastPeriodIdWithData() {
        // MAX over an empty table yields NULL, which getInt reads as 0, so the pid > 0 check sends
        // the search on to the scores table.
        String sql1 = "SELECT MAX(period_id) AS pid FROM student_summary";
        try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql1); ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                int pid = rs.getInt("pid");
                if (pid > 0) {
                    return pid;
                }
            }
        } catch (SQLException ignored) {
        }

        // Reached when student_summary has no positive period or its query failed; that first
        // failure is ignored without printing.
        String sql2 = "SELECT MAX(period_id) AS pid FROM scores";
        try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql2); ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                int pid = rs.getInt("pid");
                if (pid > 0) {
                    return pid;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // With no data anywhere, the last period, 6, is assumed.
        return 6;
    }

    private Integer loadSafOrder(int safId) {
        // Returns null when the Saf does not exist or the query fails.
        String sql = "SELECT saf_order FROM safs WHERE saf_id = ?";

        try (Connection con = SqliteConnection.connect()) {

            try (PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setInt(1, safId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * null means "all", so it maps to the 0 that every query treats as no filter.
     */
    private int getId(Saf s) {
        return s == null ? 0 : s.getId();
    }

    private int getId(Fasel f) {
        return f == null ? 0 : f.getId();
    }

    private int getId(Student s) {
        return s == null ? 0 : s.getStudentId();
    }

    private static String formatSmart(double v) {
        // NaN and infinity print as "0".
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            return "0";
        }
        // Rounds half-up to two decimals and drops trailing zeros; for example, 87.455 gives
        // "87.46", 90.0 gives "90" and 12.5 stays "12.5". toPlainString keeps "90" from printing
        // in exponent form.
        BigDecimal bd = BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
        String s = bd.toPlainString();
        if ("-0".equals(s)) {
            s = "0";
        }
        return s;
    }

    private static boolean isFinalPeriod(int periodId) {
        // Periods 3 and 6 are the last period of each term as shortPeriodName numbers them (1–3
        // term 1, 4–6 term 2).
        return periodId == 3 || periodId == 6;
    }

    private static boolean isSpecialSubject(String subjectKey) {
        // Both sides go through normKey, so spelling variants of one subject match.
        return SPECIAL_SUBJECTS_NORM.contains(normKey(subjectKey));
    }

    private static String normKey(String s) {
        // null becomes "", which matches no stored special subject.
        if (s == null) {
            return "";
        }
        String x = s.trim();
        // Removes the tatweel, whitespace runs and directional marks, so "اللغة  العربية" and
        // "اللغةالعربية" give the same key.
        x = x.replace("ـ", "");
        x = x.replaceAll("[\\s\\u200f\\u200e]+", "");
        // Merges alef forms, alef maqsura with ya, taa marbuta with ha and the hamza carriers; for
        // example, "اللغة الإنجليزية" and "اللغه الانجليزيه" give the same key.
        x = x.replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا');
        x = x.replace('ى', 'ي');
        x = x.replace('ة', 'ه');
        x = x.replace('ؤ', 'و').replace('ئ', 'ي');
        // Decomposition splits composed letters, so the next step can remove diacritics and every
        // combining mark.
        x = Normalizer.normalize(x, Normalizer.Form.NFD);
        x = x.replaceAll("[\\u064B-\\u065F\\u0670\\u06D6-\\u06ED\\p{M}]", "");
        // Drops anything that is not an Arabic letter, a Latin letter or a digit, then lower-cases
        // the Latin letters.
        x = x.replaceAll("[^\\p{IsArabic}A-Za-z0-9]", "");
        return x.toLowerCase(Locale.ROOT);
    }

    private double effectiveMaxForPeriodSubject(int periodId, String subjectKey) {
        // Final periods are out of 100 for every subject; the others are out of 60 for special
        // subjects and 100 for the rest.
        if (isFinalPeriod(periodId)) {
            return 100.0;
        }
        return isSpecialSubject(subjectKey) ? 60.0 : 100.0;
    }

    private Double calcPercent(Double score, int periodId, String subjectKey) {
        // A null score gives a null percent, which the display shows as "غير مكتمل".
        if (score == null) {
            return null;
        }

        double max = effectiveMaxForPeriodSubject(periodId, subjectKey);
        if (max <= 0) {
            max = 100.0;
        }

        double pct;
        try {
            BigDecimal s = BigDecimal.valueOf(score);
            BigDecimal m = BigDecimal.valueOf(max);
            if (m.compareTo(BigDecimal.ZERO) == 0) {
                return 0.0;
            }

            // Divides with 10 decimals, rounding half-up. For example, 54 of 60 gives 90, and 70
            // of 60 gives 116.67, which the clamp below cuts to 100.
            BigDecimal p = s.multiply(BigDecimal.valueOf(100)).divide(m, 10, RoundingMode.HALF_UP);
            pct = p.doubleValue();
        } catch (Exception ex) {
            // BigDecimal.valueOf throws for a NaN or infinite score; the plain division used
            // instead yields NaN or infinity, which the check below turns into 0.
            pct = (score / max) * 100.0;
        }

        if (Double.isNaN(pct) || Double.isInfinite(pct)) {
            pct = 0.0;
        }
        // The result is clamped to 0–100, so a negative or above-maximum score never shows outside
        // that range.
        if (pct < 0) {
            pct = 0;
        }
        if (pct > 100) {
            pct = 100;
        }

        return pct;
    }

    private String formatPercentNoRound(double pct) {
        // Truncates instead of rounding, so 83.339 is shown as "83.33%" and 100 as "100%".
        BigDecimal bd = BigDecimal.valueOf(pct).setScale(2, RoundingMode.DOWN).stripTrailingZeros();
        return bd.toPlainString() + "%";
    }

    private String shortPeriodName(int periodId) {
        // Periods 1–3 belong to term 1 and 4–6 to term 2, numbered again from 1; for example,
        // period 5 gives "ف2ف2" and period 1 gives "ف1ف1".
        int term = (periodId <= 3) ? 1 : 2;
        int p = (periodId <= 3) ? periodId : (periodId - 3);
        return "ف" + term + "ف" + p;
    }

    private String shortPeriodNamePdf(int periodId) {
        // The same numbers with the period first; for example, period 4 gives "1ف2ف". The PDF
        // column list and each row's keys both use this text.
        int term = (periodId <= 3) ? 1 : 2;
        int p = (periodId <= 3) ? periodId : (periodId - 3);
        return p + "ف" + term + "ف";
    }

    private Double percentFromScore(Double score) {
        // Used only when a cell has no stored percent. It divides by the selected subject's
        // maximum, not by the period-aware maximum calcPercent uses.
        if (score == null) {
            return null;
        }
        // A non-positive maximum falls back to 100, so the division below always has a positive
        // divisor.
        double max = (currentSubjectMax > 0) ? currentSubjectMax : 100.0;

        double pct;
        try {
            BigDecimal s = BigDecimal.valueOf(score);
            BigDecimal m = BigDecimal.valueOf(max);
            if (m.compareTo(BigDecimal.ZERO) == 0) {
                return 0.0;
            }

            BigDecimal p = s.multiply(BigDecimal.valueOf(100)).divide(m, 10, RoundingMode.HALF_UP);
            pct = p.doubleValue();
        } catch (Exception ex) {
            // Reached for a NaN or infinite score, as in calcPercent; the NaN check below then
            // returns 0.
            pct = (score / max) * 100.0;
        }

        // safety
        if (Double.isNaN(pct) || Double.isInfinite(pct)) {
            return 0.0;
        }
        if (pct < 0) {
            pct = 0;
        }
        if (pct > 100) {
            pct = 100;
        }
        return pct;
    }

    /**
     * عرض الخلية (UI) حسب: عدم وجود سجل / محفوظ / غير مكتمل / غائب
     * الشرط: لا يظهر "-" إلا عند عدم وجود أي سجل/سجل غير صالح حقيقيًا.
     * وإذا حفظ لكن غير مكتمل: يظهر "غير مكتمل".
     */
    private String displayPeriodCellText(PeriodCellData item, ViewMode effective) {

        // ✅ أي سجل موجود فعلاً
        if (item != null && item.hasRecord) {

            // The grade is normalized once, so "غائب" and the "جيد جداً" spelling are compared in
            // one form.
            String grade = normalizeGrade(item.grade);
            boolean absent = "غائب".equals(grade);

            // True when the record holds no score, no percent and no grade at all.
            boolean incomplete = (item.score == null)
                    && (item.percent == null)
                    && (grade == null || grade.trim().isEmpty());

            // Grade view shows the saved grade as is, including "غائب"; a blank grade shows "غير
            // مكتمل" even when a score exists.
            if (effective == ViewMode.GRADE) {
                if (grade == null || grade.trim().isEmpty()) {
                    return incomplete ? "غير مكتمل" : "غير مكتمل";
                }
                return grade.trim(); // يتضمن "غائب" لو موجود
            }

            // In percent view an absence wins over any number. Otherwise the stored percent is
            // used, or one is derived from the score with the selected subject's maximum.
            if (effective == ViewMode.PERCENT) {

                if (absent) {
                    return "غائب";
                }

                // For example, a stored percent of 75 is shown as "75%". With no stored percent, a
                // score of 48 and a maximum of 60 give "80%".
                Double pct = (item.percent != null) ? item.percent : percentFromScore(item.score);
                if (pct == null) {
                    return incomplete ? "غير مكتمل" : "غير مكتمل";
                }
                return formatPercentNoRound(pct);
            }

            // SCORES
            if (absent) {
                return "غائب";
            }

            // Score view shows the absence first, then the score through formatSmart, or "غير
            // مكتمل" when the score is null.
            if (item.score == null) {
                return incomplete ? "غير مكتمل" : "غير مكتمل";
            }

            return formatSmart(item.score);
        }

        // ✅ لم يُحفظ إطلاقاً
        return "-";
    }

    /**
     * تصدير: نفس العرض لكن لا نخرج "-" (يتحول إلى فراغ)
     */
    private String displayPeriodCellTextForExport(PeriodCellData item, ViewMode effective) {
        // Exports the same text as the screen, except that "no record" becomes an empty cell.
        String s = displayPeriodCellText(item, effective);
        return "-".equals(s) ? "" : s;
    }

    private String gradeFromPercent(Double pct) {
        // Maps a percent to a grade with lower bounds 90, 80, 70 and 60; for example, 79.99 gives
        // "جيد" and 59 gives "ضعيف". null, NaN and infinity give null.
        if (pct == null || Double.isNaN(pct) || Double.isInfinite(pct)) {
            return null;
        }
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

}
