package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;

import helpers.Student;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import support.Fx;

/** The general-academic page, loaded from its view on the test school. */
class GeneralAcademicTest {

    FXMLLoader page;
    TableView<Student> table;

    @BeforeEach
    void open() throws Exception {
        Fx.start();
        Fx.database(true);
        reopen();
    }

    void reopen() {
        page = Fx.show("/views/GeneralAcademic.fxml");
        table = Fx.node(page, "tableView");
        // Waiting for all five names in this order makes every test start from the unfiltered
        // table.
        waitForNames("أحمد علي", "خالد سعد", "سارة محمد", "فهد ناصر", "ليلى حسن");
    }

    void waitForNames(String... names) {
        // The names can match before the cells are drawn, so the first name cell must also have
        // text.
        Fx.waitUntil("rows " + List.of(names), () -> names().equals(List.of(names))
                && Fx.text(table, 0, "اسم الطالب/ة") != null);
    }

    List<String> names() {
        return table.getItems().stream().map(Student::getStudentName).toList();
    }

    List<String> headers() {
        return Fx.headers(table);
    }

    List<String> items(String combo) {
        return Fx.items(page, combo);
    }

    /**
     * Index 0 is "الكل" in every combo these tests use.
     */
    void choose(String combo, int index) {
        Fx.run(() -> ((ComboBox<?>) Fx.node(page, combo)).getSelectionModel().select(index));
    }

    String text(int row, String header) {
        return Fx.call(() -> Fx.text(table, row, header));
    }

    boolean styled(int row, String header, String styleClass) {
        return Fx.call(() -> Fx.cell(table, row, header).getStyleClass().contains(styleClass));
    }

    void fire(String menuText) {
        Fx.fire(table, menuText);
    }

    @Test
    void filtersFillFromTheDatabaseAndNarrowTheTable() {
        assertEquals(7, items("periodComboBox").size());
        assertEquals("آخر فترة", items("periodComboBox").get(0));
        assertEquals(List.of("الكل", "الصف الأول", "الصف الثاني"), items("safComboBox"));
        // The class filter holds only "الكل" until a grade is chosen.
        assertEquals(List.of("الكل"), items("faselComboBox"));
        assertEquals(List.of("الكل", "ممتاز", "جيد جداً", "جيد", "مقبول", "غير مكتمل"), items("gradeComboBox"));
        assertEquals("المرحلة الابتدائية", Fx.call(() -> ((javafx.scene.control.Label) Fx.node(page, "stageLabel")).getText()));

        // One row per student, a column per subject and المعدل.
        assertEquals(List.of("الرقم", "اسم الطالب/ة", "الرياضيات", "القرآن الكريم", "المعدل"), headers());
        assertEquals("1", text(0, "الرقم"));
        assertEquals("55", text(0, "الرياضيات"));
        assertEquals("98", text(0, "القرآن الكريم"));
        // In the final period المعدل is the stored summary GPA, not a mean: the mean of 55 and 98
        // would be 76.5.
        assertEquals("96.5", text(0, "المعدل"));

        choose("safComboBox", 2);
        waitForNames("فهد ناصر", "ليلى حسن");
        assertEquals(List.of("الكل", "الفصل 1"), items("faselComboBox"));
        assertFalse(Fx.call(() -> ((ComboBox<?>) Fx.node(page, "faselComboBox")).isDisabled()));
        // The subject columns follow the chosen grade. The second grade only has this one subject.
        assertEquals(List.of("الرقم", "اسم الطالب/ة", "الرياضيات", "المعدل"), headers());

        choose("safComboBox", 1);
        waitForNames("أحمد علي", "خالد سعد", "سارة محمد");
        choose("faselComboBox", 2);
        waitForNames("سارة محمد");
        // Numbering restarts at 1 in the filtered table.
        assertEquals("1", text(0, "الرقم"));

        choose("faselComboBox", 0);
        waitForNames("أحمد علي", "خالد سعد", "سارة محمد");
        // Chosen by label, because the position of "غير مكتمل" follows the fixed grade order
        // above.
        choose("gradeComboBox", items("gradeComboBox").indexOf("غير مكتمل"));
        waitForNames("خالد سعد");
    }

    @Test
    void lastPeriodIsTheNewestPeriodWithMarksForTheFilters() throws Exception {
        // Period 4 has a summary but no marks, so "آخر فترة" stays on the final period 3.
        Fx.database(true, "INSERT INTO student_summary VALUES (1, 1, 1, 4, 88, 'جيد جداً')");
        reopen();
        assertEquals("96.5", text(0, "المعدل"));

        // With marks in period 4 for the first class only, that class's last period is 4.
        Fx.database(true, "INSERT INTO student_summary VALUES (1, 1, 1, 4, 88, 'جيد جداً')",
                "INSERT INTO scores VALUES (1, 4, 'الرياضيات', NULL, 44, 'جيد جداً')");
        // Shown directly, not through reopen(): reopen() waits for all five names, and only one
        // row appears here.
        page = Fx.show("/views/GeneralAcademic.fxml");
        table = Fx.node(page, "tableView");
        waitForNames("أحمد علي");
        assertEquals("44", text(0, "الرياضيات"));
        choose("safComboBox", 2);
        waitForNames("فهد ناصر", "ليلى حسن");
        // The second grade keeps its own last period, so its first row shows a different mark.
        assertEquals("33", text(0, "الرياضيات"));
    }

    @Test
    void theViewModeSwitchesFromTheMenuAndIsKeptForTheNextOpening() {
        fire("نسبة");
        // Cells refresh after the menu action, so the new text is waited for rather than read at
        // once.
        Fx.waitUntil("percent cells", () -> "55%".equals(Fx.text(table, 0, "الرياضيات")));
        fire("تقدير");
        Fx.waitUntil("grade cells", () -> "ممتاز".equals(Fx.text(table, 0, "الرياضيات")));
        // In grade view المعدل also turns into a grade.
        assertEquals("ممتاز", text(0, "المعدل"));

        reopen();
        assertEquals("ممتاز", text(0, "الرياضيات"));
        fire("درجات");
        Fx.waitUntil("score cells", () -> "55".equals(Fx.text(table, 0, "الرياضيات")));
    }

    void toggleSubject(String subject) {
        Fx.toggleInGrid(Fx.menuItem(table, "إظهار الكل").getParentMenu(), subject);
    }

    @Test
    void subjectColumnsHideShowAndStayHiddenOnlyWhenPinned() {
        toggleSubject("القرآن الكريم");
        assertEquals(List.of("الرقم", "اسم الطالب/ة", "الرياضيات", "المعدل"), headers());
        // Hiding a subject does not change the stored final-period GPA.
        assertEquals("96.5", text(0, "المعدل"));

        reopen();
        assertTrue(headers().contains("القرآن الكريم"), "an unpinned choice is not kept");

        toggleSubject("القرآن الكريم");
        fire("تثبيت الخيارات الحالية");
        reopen();
        assertFalse(headers().contains("القرآن الكريم"), "a pinned choice is kept");

        fire("إخفاء الكل");
        // Hiding all keeps the number, name and المعدل columns.
        assertEquals(List.of("الرقم", "اسم الطالب/ة", "المعدل"), headers());
        fire("إظهار الكل");
        assertTrue(headers().contains("القرآن الكريم"));
        fire("إخفاء الكل");
        fire("إلغاء التثبيت");
        assertTrue(headers().contains("الرياضيات"));
        reopen();
        // After unpinning, a fresh opening shows every subject again.
        assertTrue(headers().containsAll(List.of("الرياضيات", "القرآن الكريم")));
    }

    @Test
    void sixtyMarkSubjectsShiftByFortyInPercentExceptInFinalPeriods() {
        fire("نسبة");
        // Last period is the final period 3: the score is on a 100 scale.
        Fx.waitUntil("final percent", () -> "55%".equals(Fx.text(table, 0, "الرياضيات")));

        // Index 1 is the first entry after "آخر فترة". Outside the final period the subject list
        // is wider and includes العلوم.
        choose("periodComboBox", 1);
        waitForNames("أحمد علي", "خالد سعد", "سارة محمد", "فهد ناصر", "ليلى حسن");
        assertEquals(List.of("الرقم", "اسم الطالب/ة", "الرياضيات", "العلوم", "القرآن الكريم", "المعدل"), headers());
        // Here a sixty-mark percent is its score plus forty, so a 55 reads 95%.
        Fx.waitUntil("period 1 percent", () -> "95%".equals(Fx.text(table, 0, "الرياضيات")));
        assertEquals("95%", text(0, "القرآن الكريم"));
        assertEquals("70%", text(3, "العلوم"));
        // Outside final periods المعدل is the mean of the subject percents.
        assertEquals("95", text(0, "المعدل"));
        // Row 1's المعدل of 75 is the mean of its subject percents in this period.
        assertEquals("75", text(1, "المعدل"));
    }

    @Test
    void gradesAbsenceAndIncompleteShowWithTheirColours() {
        // Final period: a summary without GPA or grade is incomplete.
        assertEquals("غير مكتمل", text(1, "المعدل"));
        assertTrue(styled(1, "المعدل", "ga-cell-absent"));
        assertTrue(styled(0, "المعدل", "ga-cell-verygood"));
        assertEquals("-", text(1, "الرياضيات"));
        // A subject with no mark shows a dash with its own style, apart from the absent style.
        assertTrue(styled(1, "الرياضيات", "ga-cell-dash"));
        assertTrue(styled(2, "الرياضيات", "ga-cell-vgood"));

        choose("periodComboBox", 1);
        waitForNames("أحمد علي", "خالد سعد", "سارة محمد", "فهد ناصر", "ليلى حسن");
        // An absence shows "غائب" in both percent and grade views.
        Fx.waitUntil("period 1 cells", () -> "غائب".equals(Fx.text(table, 2, "القرآن الكريم")));
        assertTrue(styled(2, "القرآن الكريم", "ga-cell-absent"));
        assertTrue(styled(3, "العلوم", "ga-cell-bad"));
        assertEquals("-", text(4, "الرياضيات"));

        fire("تقدير");
        Fx.waitUntil("grade cells", () -> "جيد جداً".equals(Fx.text(table, 2, "الرياضيات")));
        assertEquals("غائب", text(2, "القرآن الكريم"));
        assertEquals("جيد", text(1, "القرآن الكريم"));
        assertTrue(styled(1, "القرآن الكريم", "ga-cell-good"));
        // Outside final periods an empty summary shows a dash, not incomplete.
        assertEquals("-", text(4, "المعدل"));
    }
}
