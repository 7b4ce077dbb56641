package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import support.Fx;

/** The compare-periods page, loaded from its view on the test school. */
class ComparePeriodsTest {

    /**
     * The period headers in the order the page shows them, after the four fixed columns. They
     * serve both as the expected header tail and for the containsAll checks.
     */
    static final List<String> PERIODS = List.of("ف1ف1", "ف1ف2", "ف1ف3", "ف2ف1", "ف2ف2", "ف2ف3");

    FXMLLoader page;
    TableView<?> table;

    @BeforeEach
    void open() throws Exception {
        Fx.start();
        Fx.database(true);
        reopen();
    }

    /**
     * Each call loads the view again. A setting that still holds after reopen() is what the page
     * keeps for its next opening.
     */
    void reopen() {
        page = Fx.show("/views/ComparePeriods.fxml");
        table = Fx.node(page, "tableView");
    }

    int rows() {
        return Fx.call(() -> table.getItems().size());
    }

    List<String> headers() {
        return Fx.headers(table);
    }

    List<String> items(String combo) {
        return Fx.items(page, combo);
    }

    boolean disabled(String combo) {
        return Fx.call(() -> ((ComboBox<?>) Fx.node(page, combo)).isDisabled());
    }

    void choose(String combo, String label) {
        // A label missing from the items gives -1, so labels passed here must match the combo
        // items exactly.
        int index = items(combo).indexOf(label);
        Fx.run(() -> ((ComboBox<?>) Fx.node(page, combo)).getSelectionModel().select(index));
    }

    String text(int row, String header) {
        // Waits for the cell to have text before reading it, because a null text means the cell
        // has not been filled yet.
        Fx.waitUntil("row " + row, () -> Fx.text(table, row, header) != null);
        return Fx.call(() -> Fx.text(table, row, header));
    }

    void fire(String menuText) {
        Fx.fire(table, menuText);
    }

    @Test
    void filtersNarrowTheRowsAndEachStudentHasTheSixPeriodColumns() {
        assertEquals("المرحلة الابتدائية", Fx.call(() -> ((Label) Fx.node(page, "stageLabel")).getText()));
        assertEquals(List.of("الكل", "الصف الأول", "الصف الثاني"), items("safComboBox"));
        assertEquals(List.of("الكل", "الرياضيات", "العلوم", "القرآن الكريم"), items("subjectComboBox"));
        // The class and student filters start disabled. Class unlocks once a grade is chosen, and
        // student unlocks only once a class is chosen too.
        assertTrue(disabled("faselComboBox"));
        assertTrue(disabled("studentNameComboBox"));

        List<String> expected = new java.util.ArrayList<>(List.of("الرقم", "اسم الطالب/ة", "الصف", "الفصل"));
        expected.addAll(PERIODS);
        assertEquals(expected, headers());
        assertEquals(5, rows());
        assertEquals("أحمد علي", text(0, "اسم الطالب/ة"));
        // All subjects: each period shows the summary's average.
        assertEquals("92", text(0, "ف1ف1"));
        // A dash here stands for a period with no mark. An empty summary shows "غير مكتمل"
        // instead.
        assertEquals("-", text(0, "ف1ف2"));
        assertEquals("96.5", text(0, "ف1ف3"));
        assertEquals("غير مكتمل", text(1, "ف1ف3"));
        assertEquals("2", text(3, "الصف"));

        choose("safComboBox", "الصف الأول");
        assertEquals(3, rows());
        assertFalse(disabled("faselComboBox"));
        assertTrue(disabled("studentNameComboBox"));
        choose("faselComboBox", "الفصل 1");
        assertEquals(2, rows());
        assertEquals(List.of("الكل", "أحمد علي", "خالد سعد"), items("studentNameComboBox"));
        assertFalse(disabled("studentNameComboBox"));
        choose("studentNameComboBox", "خالد سعد");
        assertEquals(1, rows());
        assertEquals("خالد سعد", text(0, "اسم الطالب/ة"));
    }

    @Test
    void aSubjectShowsItsMarksAndSixtyMarkSubjectsUseTheirScaleOutsideFinalPeriods() {
        choose("subjectComboBox", "الرياضيات");
        assertEquals("55", text(0, "ف1ف1"));
        assertEquals("غير مكتمل", text(1, "ف1ف3"));

        fire("نسبة");
        // A sixty-mark subject outside a final period is shown out of 60: 55/60 = 0.91666 reads
        // 91.66%, cut to two decimals, not rounded to 91.67.
        assertEquals("91.66%", text(0, "ف1ف1"));
        // ف1ف3 is a final period, so its score is already on a 100 scale and 55 reads 55%.
        assertEquals("55%", text(0, "ف1ف3"));
        assertTrue(Fx.call(() -> Fx.cell(table, 0, "ف1ف1").getStyleClass().contains("ga-cell-verygood")));

        fire("تقدير");
        assertEquals("ممتاز", text(0, "ف1ف1"));
        assertEquals("جيد جداً", text(2, "ف1ف1"));
        assertEquals("غير مكتمل", text(4, "ف1ف1"));
        // An incomplete cell takes the absent style.
        assertTrue(Fx.call(() -> Fx.cell(table, 4, "ف1ف1").getStyleClass().contains("ga-cell-absent")));

        // The view mode is kept for the next opening.
        reopen();
        assertEquals("ممتاز", text(0, "ف1ف1"));
    }

    @Test
    void periodColumnsHideShowAndStayHiddenWhenPinned() {
        // The column toggle grid hangs from the same menu as "إظهار الكل", so it is reached
        // through that item's parent menu.
        Fx.toggleInGrid(Fx.menuItem(table, "إظهار الكل").getParentMenu(), "ف1ف2");
        assertFalse(headers().contains("ف1ف2"));
        reopen();
        assertTrue(headers().contains("ف1ف2"), "an unpinned choice is not kept");

        fire("إخفاء الكل");
        fire("تثبيت الخيارات الحالية");
        reopen();
        assertEquals(List.of("الرقم", "اسم الطالب/ة", "الصف", "الفصل"), headers());
        fire("إظهار الكل");
        reopen();
        assertTrue(headers().containsAll(PERIODS), "show all while pinned is saved");
        fire("إخفاء الكل");
        // Unpinning shows every period again, even straight after hiding them all.
        fire("إلغاء التثبيت");
        assertTrue(headers().containsAll(PERIODS));
    }
}
