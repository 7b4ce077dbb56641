/*
 * Row model for the JavaFX student tables. The name and row number are observable properties, and
 * each subject key lazily gets one score property and one grade property, which table cells and
 * setters share by looking them up with the same key.
 */
package helpers;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/** One student row: name, row number and a score and grade per subject key. */
public class Student {

    private int studentId;
    private final StringProperty studentName = new SimpleStringProperty("");
    /**
     * The displayed row number; it starts at 0 until a page sets it.
     */
    private final IntegerProperty index = new SimpleIntegerProperty(0);
    private final Map<String, ObjectProperty<Double>> scores = new HashMap<>();
    private final Map<String, ObjectProperty<String>> grades = new HashMap<>();

    public int getStudentId() {
        return studentId;
    }

    public void setStudentId(int studentId) {
        this.studentId = studentId;
    }

    public String getStudentName() {
        return studentName.get();
    }

    public void setStudentName(String name) {
        studentName.set(name);
    }

    public StringProperty studentNameProperty() {
        return studentName;
    }

    public IntegerProperty indexProperty() {
        return index;
    }

    public ObjectProperty<Double> subjectScoreProperty(String key) {
        // The first request for a key creates an empty property, and later requests return that
        // same object, so a cell bound before setSubjectScore still sees the value set later.
        return scores.computeIfAbsent(key, k -> new SimpleObjectProperty<>());
    }

    public void setSubjectScore(String key, Double v) {
        subjectScoreProperty(key).set(v);
    }

    public ObjectProperty<String> subjectGradeProperty(String key) {
        // Grades are kept apart from scores, so one key can hold both a score and a grade.
        return grades.computeIfAbsent(key, k -> new SimpleObjectProperty<>());
    }

    public void setSubjectGrade(String key, String g) {
        subjectGradeProperty(key).set(g);
    }

    @Override
    public String toString() {
        // Shows the name wherever the row is rendered as plain text.
        return getStudentName();
    }
}
