/*
 * Drives JavaFX UI tests from a test thread. start boots the FX toolkit once, and call and run
 * hand work to the FX thread, blocking until it finishes. database points the program at a fresh
 * temporary SQLite file through the school.db system property and can fill it. show then loads a
 * view into a visible stage, and the lookup helpers find named nodes, table cells, context-menu
 * items and alerts in it. waitUntil polls a condition so tests can wait for asynchronous UI
 * changes.
 */
package support;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import main.SqliteConnection;

/** Test support: the FX thread, a temporary school database and pages loaded from their views. */
public final class Fx {

    /**
     * Guards against a second Platform.startup, which throws once the toolkit is running; the
     * synchronized start keeps concurrent callers from racing past this check.
     */
    private static boolean started;

    private Fx() {
    }

    public static synchronized void start() {
        if (!started) {
            Platform.startup(() -> { });
            // Keeps the FX platform alive after the last test window closes, so later tests can
            // still queue work on it.
            Platform.setImplicitExit(false);
            started = true;
        }
    }

    /**
     * Must not be called on the FX thread itself: the queued task could not run while that thread
     * blocks here, so the call would time out.
     */
    public static <T> T call(Callable<T> c) {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(c.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        try {
            return f.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            // An exception from c arrives wrapped in ExecutionException and keeps it as the cause.
            // Timeouts and interruptions also end up here, so the test fails instead of hanging.
            throw new AssertionError(e);
        }
    }

    public static void run(Runnable r) {
        call(() -> {
            r.run();
            return null;
        });
    }

    /**
     * Checks the condition on the FX thread every 50 ms for about 15 seconds, then fails the test
     * naming what was awaited. A single slow check can push the wait past 15 seconds, since call
     * allows 20.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            if (call(condition::getAsBoolean)) {
                return;
            }
            sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it; the sleep simply ends
            // early.
            Thread.currentThread().interrupt();
        }
    }

    /** A new database file with the schema, filled from seed.sql when asked; saved prefs cleared. */
    public static Path database(boolean withData, String... moreSql) throws Exception {
        // Removes settings saved by an earlier test so each test starts from the same state.
        Preferences.userRoot().node("controllers").clear();
        Path file = Files.createTempFile("school", ".db");
        // Set before the connection below is opened, so the property already names the new file
        // when SqliteConnection.connect runs.
        System.setProperty("school.db", file.toString());
        try (Connection c = SqliteConnection.connect(); Statement st = c.createStatement()) {
            if (withData) {
                try (InputStream in = Fx.class.getResourceAsStream("/seed.sql")) {
                    // Splits on every semicolon, so seed statements must not hold one inside a
                    // literal; empty pieces, such as the text after the final semicolon, are
                    // skipped. The moreSql statements run afterwards, unsplit and unfiltered.
                    for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                        if (!sql.isBlank()) {
                            st.executeUpdate(sql);
                        }
                    }
                }
            }
            for (String sql : moreSql) {
                st.executeUpdate(sql);
            }
        }
        return file;
    }

    /** Loads a view into a shown window with the program's stylesheet, as the dashboard shows it. */
    public static FXMLLoader show(String view) {
        return call(() -> {
            FXMLLoader loader = new FXMLLoader(Fx.class.getResource(view));
            Parent root = loader.load();
            Scene scene = new Scene(root, 1200, 700);
            scene.getStylesheets().add(Fx.class.getResource("/styles/app.css").toExternalForm());
            Stage stage = new Stage();
            stage.setScene(scene);
            stage.show();
            return loader;
        });
    }

    /**
     * The cast is unchecked, so a wrong T only fails at the caller's assignment; an unknown id
     * gives null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T node(FXMLLoader loader, String id) {
        return (T) loader.getNamespace().get(id);
    }

    /** The first alert that is showing, or null. */
    public static DialogPane dialog() {
        // Alerts are recognised by a DialogPane scene root, and the first match in
        // Window.getWindows order wins.
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane) {
                return (DialogPane) w.getScene().getRoot();
            }
        }
        return null;
    }

    /** Waits for an alert, closes it and returns its text. */
    public static String takeDialog() {
        waitUntil("an alert", () -> dialog() != null);
        return call(() -> {
            DialogPane pane = dialog();
            ((Stage) pane.getScene().getWindow()).close();
            return pane.getContentText();
        });
    }

    /** The rendered cell of a row under the column with that header, or null. */
    public static TableCell<?, ?> cell(TableView<?> table, int row, String header) {
        // Runs on the calling thread, so callers should be on the FX thread. Only rendered rows
        // have cells, so a row scrolled out of view gives null. Empty or hidden cells are skipped,
        // and with duplicate headers the first match wins.
        table.layout();
        for (javafx.scene.Node n : table.lookupAll(".table-cell")) {
            TableCell<?, ?> c = (TableCell<?, ?>) n;
            if (c.getTableColumn() != null && header.equals(c.getTableColumn().getText())
                    && c.getIndex() == row && !c.isEmpty() && c.isVisible()) {
                return c;
            }
        }
        return null;
    }

    /** A context-menu item of the table, at the top or in a submenu. */
    public static MenuItem menuItem(TableView<?> table, String text) {
        return call(() -> {
            // Searches the top level and one level of submenus only.
            for (MenuItem m : table.getContextMenu().getItems()) {
                if (text.equals(m.getText())) {
                    return m;
                }
                if (m instanceof Menu) {
                    for (MenuItem sub : ((Menu) m).getItems()) {
                        if (text.equals(sub.getText())) {
                            return sub;
                        }
                    }
                }
            }
            // Thrown inside call, so it reaches the test wrapped in a second AssertionError.
            throw new AssertionError("no menu item " + text);
        });
    }

    public static void fire(TableView<?> table, String menuText) {
        MenuItem item = menuItem(table, menuText);
        run(item::fire);
    }

    /** Clicks an entry of a columns menu's grid (its last item), as a user toggles a column. */
    public static void toggleInGrid(Menu columns, String label) {
        run(() -> {
            // Runs the showing handler with a null event, as opening the menu would, before the
            // grid is read.
            if (columns.getOnShowing() != null) {
                columns.getOnShowing().handle(null);
            }
            // Assumes the last item holds a ScrollPane around a GridPane of BorderPanes with Label
            // centres; any other shape throws ClassCastException. Every entry with the label is
            // clicked, not just the first.
            CustomMenuItem grid = (CustomMenuItem) columns.getItems().get(columns.getItems().size() - 1);
            for (javafx.scene.Node n : ((GridPane) ((ScrollPane) grid.getContent()).getContent()).getChildren()) {
                BorderPane cell = (BorderPane) n;
                if (label.equals(((Label) cell.getCenter()).getText())) {
                    cell.getOnMouseClicked().handle(null);
                }
            }
        });
    }

    public static List<String> headers(TableView<?> table) {
        // Lists visible top-level columns in display order; nested child columns are not expanded.
        return call(() -> table.getColumns().stream().filter(TableColumn::isVisible).map(TableColumn::getText).toList());
    }

    public static List<String> items(FXMLLoader loader, String combo) {
        // String.valueOf turns a null item into "null" instead of throwing.
        return call(() -> ((ComboBox<?>) node(loader, combo)).getItems().stream().map(String::valueOf).toList());
    }

    /**
     * Inherits cell's threading rule and returns null when no rendered cell matches.
     */
    public static String text(TableView<?> table, int row, String header) {
        TableCell<?, ?> c = cell(table, row, header);
        return c == null ? null : c.getText();
    }
}
