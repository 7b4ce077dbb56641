/*
 * Hosts the main window: the side menu swaps FXML pages into the center of a BorderPane, and any
 * page controller that implements HasMainController, or is a SignupPageController, is handed this
 * instance. On startup it reads the local SQLite signup table to choose between the start page and
 * the signup page. It then checks the account on a background thread against the MySQL signup
 * table, using the phone number, this machine's hardware address, the account status and its end
 * date. The result keeps the window open, shows the signup page, or shows an alert and exits after
 * five seconds, and the server's verdict is copied into the local table so the next launch starts
 * from it. Pages can run slow work off the FX thread behind a loader overlay through
 * runWithLoader.
 */
package controllers;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import main.HasMainController;
import main.MysqlConnection;
import main.SqliteConnection;

/**
 * Controller of the dashboard FXML; all UI changes happen on the FX thread, while database checks
 * run in daemon Task threads whose handlers hand results back to the FX thread.
 */
public class MainDashboardController implements Initializable {

    /**
     * Root of the window; used only to find the owning Stage for alerts and for their icons.
     */
    @FXML private StackPane rootPane;
    @FXML private BorderPane mainBorderPane;
    /**
     * Overlay that stays visible while a runWithLoader task is running.
     */
    @FXML private StackPane loaderPane;
    /**
     * Navigation column; it is disabled and dimmed until local signup is marked done, and again
     * while the loader is shown.
     */
    @FXML private VBox sideMenu;

    /**
     * Picks the first page from the local flag alone, then defers the server check with runLater
     * so initialize returns first. By the time the check's alerts are built, the root may already
     * be in a window, so they can get an owner and its icons.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // أول شيء: إذا التسجيل لم يتم بعد، لا تفتح أي صفحة تشغيل
        if (isLocalSignupEnabled()) {
            disableSideMenu(false);
            loadCenter("/views/StartPage.fxml");
        } else {
            disableSideMenu(true);
            loadCenter("/views/SignupPage.fxml");
        }

        Platform.runLater(this::runStartupAccessCheck);
    }

    @FXML
    private void openStartPage(javafx.event.ActionEvent event) {
        loadCenter("/views/StartPage.fxml");
    }

    @FXML
    private void openGeneralStatistics() {
        loadCenter("/views/GeneralStatistics.fxml");
    }

    @FXML
    private void openGeneralAcademic() {
        loadCenter("/views/GeneralAcademic.fxml");
    }

    @FXML
    private void openSubjectAnalysis() {
        loadCenter("/views/SubjectAnalysis.fxml");
    }

    @FXML
    private void openClasseAnalysis() {
        loadCenter("/views/ClasseAnalysis.fxml");
    }

    @FXML
    private void openStudentRanking() {
        loadCenter("/views/StudentRanking.fxml");
    }

    @FXML
    private void openComparePeriods() {
        loadCenter("/views/ComparePeriods.fxml");
    }

    @FXML
    private void openSetting() {
        loadCenter("/views/Setting.fxml");
    }

    /**
     * Loads the FXML at fxmlPath, injects this controller into the page controller, and only then
     * replaces the center. On a missing resource or a load error the exception is printed and
     * swallowed, so the previous center page stays on screen.
     */
    private void loadCenter(String fxmlPath) {
        try {
            URL url = getClass().getResource(fxmlPath);
            if (url == null) {
                throw new RuntimeException("FXML NOT FOUND: " + fxmlPath);
            }
            FXMLLoader loader = new FXMLLoader(url);
            Parent content = loader.load();
            Object controller = loader.getController();
            // Both checks run independently; a controller that matches both types receives both
            // setters.
            if (controller instanceof HasMainController) {
                ((HasMainController) controller).setMainController(this);
            }
            if (controller instanceof SignupPageController) {
                ((SignupPageController) controller).setMainDashboardController(this);
            }
            mainBorderPane.setCenter(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The opacity of 0.6 is only a visual cue; setDisable is what actually blocks clicks on every
     * menu child.
     */
    public void disableSideMenu(boolean disable) {
        sideMenu.setDisable(disable);
        sideMenu.setOpacity(disable ? 0.6 : 1.0);
    }

    /**
     * Returns true only when the newest row by id has is_signup equal to 1. An empty table, a null
     * connection or any SQL error all give false. Example: rows with id 1 (is_signup 1) and id 2
     * (is_signup 0) give false, because only id 2 is read.
     */
    private boolean isLocalSignupEnabled() {
        try (Connection conn = SqliteConnection.connect()) {
            if (conn == null) return false;
            String sql = "SELECT is_signup FROM signup ORDER BY id DESC LIMIT 1";
            PreparedStatement stmt = conn.prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();

            boolean enabled = rs.next() && rs.getInt("is_signup") == 1;

            rs.close();
            stmt.close();
            return enabled;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Public entry point that unlocks the menu and shows the start page, undoing the locked state
     * that initialize sets when signup is pending.
     */
    public void openStartPageAfterSignup() {
        disableSideMenu(false);
        loadCenter("/views/StartPage.fxml");
    }

    /**
     * showLoader and hideLoader are meant to be called as a pair; both touch nodes and so must run
     * on the FX thread.
     */
    public void showLoader() {
        loaderPane.setVisible(true);
        disableSideMenu(true);
    }

    /**
     * Always re-enables the side menu, whatever its state was before showLoader, including the
     * locked state used before signup.
     */
    public void hideLoader() {
        loaderPane.setVisible(false);
        disableSideMenu(false);
    }

    /**
     * Runs action on a new daemon thread, so it must not touch live UI nodes directly; the overlay
     * is shown when the task starts running and hidden on both success and failure. Because the
     * thread is a daemon, it does not keep the JVM alive when the window closes.
     */
    public void runWithLoader(Runnable action) {
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                action.run();
                return null;
            }
        };

        // Task state handlers already run on the FX thread; runLater only queues the change for a
        // later FX event.
        task.setOnRunning(e -> Platform.runLater(this::showLoader));
        task.setOnSucceeded(e -> Platform.runLater(this::hideLoader));
        task.setOnFailed(e -> {
            Platform.runLater(this::hideLoader);
            // A failed action is only printed; no message reaches the user.
            task.getException().printStackTrace();
        });

        Thread t = new Thread(task);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Runs checkAccessOnOpen in the background and acts on its result on the FX thread. The
     * precedence is: null result or thrown exception means alert and exit; allowOpen means do
     * nothing; openSignupPage means show the signup page; anything else means show the result's
     * alert and exit.
     */
    private void runStartupAccessCheck() {
        Task<StartupCheckResult> accessTask = new Task<StartupCheckResult>() {
            @Override
            protected StartupCheckResult call() {
                return checkAccessOnOpen();
            }
        };

        accessTask.setOnSucceeded(e -> {
            StartupCheckResult result = accessTask.getValue();
            if (result == null) {
                showAlertAndExitAfterDelay(
                        Alert.AlertType.ERROR,
                        "رسالة تنبيه !!",
                        "تعذر التحقق من الحساب، سيتم إغلاق البرنامج."
                );
                return;
            }

            // The page chosen in initialize stays in place; nothing is reloaded when access is
            // allowed.
            if (result.allowOpen) {
                return;
            }

            if (result.openSignupPage) {
                // Only the center is swapped here; the side menu keeps whatever state initialize
                // gave it.
                loadCenter("/views/SignupPage.fxml");
                return;
            }

            showAlertAndExitAfterDelay(result.alertType, result.alertTitle, result.alertMessage);
        });

        accessTask.setOnFailed(e -> {
            accessTask.getException().printStackTrace();
            showAlertAndExitAfterDelay(
                    Alert.AlertType.ERROR,
                    "رسالة تنبيه !!",
                    "حدث خطأ أثناء التحقق من الحساب، سيتم إغلاق البرنامج."
            );
        });

        Thread thread = new Thread(accessTask);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Works in two phases. First it takes the phone from the newest local row and requires it to
     * match 05 followed by eight digits after trimming. Example: " 0512345678 " passes,
     * "512345678" fails. Second, it looks up that phone on the server and decides from the
     * deviceID, the status and end_date. Each verdict except openSignup is also written back into
     * the local row by phone, so the next launch sees is_signup 0 or 1 accordingly.
     */
    private StartupCheckResult checkAccessOnOpen() {
        String schoolPhone;

        try (Connection localConn = SqliteConnection.connect()) {
            if (localConn == null) {
                return StartupCheckResult.deny(
                        Alert.AlertType.ERROR,
                        "رسالة تنبيه !!",
                        "تعذر اعداد اتصال بالقاعدة، سيتم إغلاق البرنامج."
                );
            }

            String localSql = "SELECT schoolPhone FROM signup ORDER BY id DESC LIMIT 1";
            PreparedStatement localStmt = localConn.prepareStatement(localSql);
            ResultSet localRs = localStmt.executeQuery();

            // No local row means this install never signed up, so the signup page is requested
            // instead of a denial.
            if (!localRs.next()) {
                localRs.close();
                localStmt.close();
                localConn.close();
                return StartupCheckResult.openSignup();
            }

            schoolPhone = localRs.getString("schoolPhone");
            localRs.close();
            localStmt.close();

            // A present but malformed phone is denied rather than sent to signup, so the user
            // cannot re-register from this state.
            if (schoolPhone == null || schoolPhone.trim().isEmpty()
                    || !schoolPhone.trim().matches("^[0][5][0-9]{8}$")) {
                return StartupCheckResult.deny(
                        Alert.AlertType.ERROR,
                        "رسالة تنبيه !!",
                        "لا يوجد حساب محلي للجوال، سيتم إغلاق البرنامج."
                );
            }

            schoolPhone = schoolPhone.trim();
        } catch (Exception e) {
            e.printStackTrace();
            return StartupCheckResult.deny(
                    Alert.AlertType.ERROR,
                    "رسالة تنبيه !!",
                    "حدث خطأ أثناء التحقق من الحساب، سيتم إغلاق البرنامج."
            );
        }

        // The local connection is already closed here; the server phase uses its own connection,
        // and any exception in it becomes the generic error denial.
        try (Connection serverConn = MysqlConnection.connect()) {
            if (serverConn == null) {
                return StartupCheckResult.deny(
                        Alert.AlertType.ERROR,
                        "رسالة تنبيه !!",
                        "تعذر اعداد اتصال بالحساب، سيتم إغلاق البرنامج."
                );
            }

            String serverSql = "SELECT schoolName, schoolCity, status, deviceID, end_date FROM signup WHERE schoolPhone = ?";
            PreparedStatement serverStmt = serverConn.prepareStatement(serverSql);
            serverStmt.setString(1, schoolPhone);
            ResultSet serverRs = serverStmt.executeQuery();

            // An unknown phone on the server is treated like a fresh install; the local row is
            // left unchanged.
            if (!serverRs.next()) {
                serverRs.close();
                serverStmt.close();
                // حساب غير موجود بالسيرفر, نفتح صفحة تسجيل جديدة
                return StartupCheckResult.openSignup();
            }

            String schoolName = serverRs.getString("schoolName");
            String schoolCity = serverRs.getString("schoolCity");
            String serverStatus = serverRs.getString("status");
            String serverDeviceID = serverRs.getString("deviceID");
            Timestamp endDate = serverRs.getTimestamp("end_date");

            // Falls back to UNKNOWN_DEVICE when no hardware address can be read, and that text is
            // then compared like any real address.
            String currentDeviceID = getDeviceID();

            // تحديث آخر ظهور
            updateServerLastSeen(serverConn, schoolPhone);

            // The device check comes first and applies only when the server has a non-blank
            // deviceID; a blank value accepts any machine. This method only reads the server's
            // deviceID, while the local row records the current machine's address.
            if (serverDeviceID != null && !serverDeviceID.trim().isEmpty()
                    && !currentDeviceID.equals(serverDeviceID)) {
                serverRs.close();
                serverStmt.close();
                updateLocalSignupState(schoolPhone, schoolName, schoolCity, currentDeviceID, "blocked", 0);
                return StartupCheckResult.deny(
                        Alert.AlertType.ERROR,
                        "رسالة تنبيه !!",
                        "هذا الحساب مسجل على جهاز آخر، وسيتم إغلاق البرنامج."
                );
            }

            // Status comparisons ignore case, so "Blocked" and "BLOCKED" are treated the same.
            if ("blocked".equalsIgnoreCase(serverStatus)) {
                serverRs.close();
                serverStmt.close();
                updateLocalSignupState(schoolPhone, schoolName, schoolCity, currentDeviceID, "blocked", 0);
                return StartupCheckResult.deny(
                        Alert.AlertType.ERROR,
                        "رسالة تنبيه !!",
                        "الحساب موقوف، يرجى التواصل مع الدعم الفني 0500000000."
                );
            }

            // إذا الحساب expired في قاعدة السيرفر، نرفض الفتح ونحدث الحالة محلياً
            if ("expired".equalsIgnoreCase(serverStatus)) {
                serverRs.close();
                serverStmt.close();
                updateLocalSignupState(schoolPhone, schoolName, schoolCity, currentDeviceID, "expired", 0);
                return StartupCheckResult.deny(
                        Alert.AlertType.WARNING,
                        "رسالة تنبيه !!",
                        "الحساب منتهي، يرجى التواصل مع الدعم الفني 0500000000."
                );
            }

            // --- فحص انتهاء الاشتراك (end_date) ---
            if (("active".equalsIgnoreCase(serverStatus) || "pending".equalsIgnoreCase(serverStatus)) && endDate != null) {
                // Only the date parts are compared, so the account stays usable through the whole
                // end day. An end date of yesterday expires it, while an end date of today does
                // not, because isAfter is false for equal dates.
                LocalDate today = LocalDate.now();
                LocalDate subscriptionEndDate = endDate.toLocalDateTime().toLocalDate();

                // An expiry found on the client is written back to the server, so later launches
                // stop at the expired check before reaching this date test.
                if (today.isAfter(subscriptionEndDate)) {
                    // تحديث الحالة في السيرفر إلى expired
                    PreparedStatement expireStmt = serverConn.prepareStatement(
                            "UPDATE signup SET status = 'expired' WHERE schoolPhone = ?"
                    );
                    expireStmt.setString(1, schoolPhone);
                    expireStmt.executeUpdate();
                    expireStmt.close();

                    serverRs.close();
                    serverStmt.close();

                    updateLocalSignupState(schoolPhone, schoolName, schoolCity, currentDeviceID, "expired", 0);
                    return StartupCheckResult.deny(
                            Alert.AlertType.WARNING,
                            "رسالة تنبيه !!",
                            "انتهت صلاحية الحساب، وسيتم إغلاق البرنامج."
                    );
                }
            }

            // Allowed launches set is_signup to 1 locally, which lets the next initialize open the
            // start page with the menu enabled.
            if ("active".equalsIgnoreCase(serverStatus)) {
                serverRs.close();
                serverStmt.close();
                // حساب فعال ونشط, يمكن فتح البرنامج
                updateLocalSignupState(schoolPhone, schoolName, schoolCity, currentDeviceID, "active", 1);
                return StartupCheckResult.allow();
            }

            if ("pending".equalsIgnoreCase(serverStatus)) {
                serverRs.close();
                serverStmt.close();
                // حساب معلق, يمكن فتح البرنامج
                updateLocalSignupState(schoolPhone, schoolName, schoolCity, currentDeviceID, "pending", 1);
                return StartupCheckResult.allow();
            }

            // Any status other than blocked, expired, active or pending, including null, is
            // denied.
            serverRs.close();
            serverStmt.close();
            // حالة غير معروفة للحساب, يرفض فتح البرنامج
            return StartupCheckResult.deny(
                    Alert.AlertType.ERROR,
                    "رسالة تنبيه !!",
                    "تعذر التحقق من حالة الحساب، سيتم إغلاق البرنامج."
            );
        } catch (Exception e) {
            e.printStackTrace();
            return StartupCheckResult.deny(
                    Alert.AlertType.ERROR,
                    "رسالة تنبيه !!",
                    "حدث خطأ أثناء التحقق من الحساب، سيتم إغلاق البرنامج."
            );
        }
    }

    /**
     * Upserts the local row keyed by exact phone match. On update, null name or city keeps the
     * stored value through COALESCE, while deviceID, status and is_signup are always overwritten.
     * Errors are printed and swallowed, so a failed write never changes the verdict already chosen
     * by the caller.
     */
    private void updateLocalSignupState(String schoolPhone, String schoolName, String schoolCity,
                                        String deviceID, String status, int isSignup) {
        try (Connection conn = SqliteConnection.connect()) {
            // A blank phone would match nothing useful, so the write is skipped entirely.
            if (conn == null || schoolPhone == null || schoolPhone.trim().isEmpty()) {
                return;
            }

            // Matching uses the trimmed phone; a stored value with surrounding spaces would not
            // match, a new row would be inserted, and that row would become the newest one read at
            // the next launch.
            String checkSql = "SELECT id FROM signup WHERE schoolPhone = ?";
            PreparedStatement checkStmt = conn.prepareStatement(checkSql);
            checkStmt.setString(1, schoolPhone);
            ResultSet rs = checkStmt.executeQuery();

            if (rs.next()) {
                // موجود: تحديث
                String updateSql = "UPDATE signup SET schoolName = COALESCE(?, schoolName), schoolCity = COALESCE(?, schoolCity), deviceID = ?, status = ?, is_signup = ? WHERE schoolPhone = ?";
                PreparedStatement pstmt = conn.prepareStatement(updateSql);
                pstmt.setString(1, schoolName);
                pstmt.setString(2, schoolCity);
                pstmt.setString(3, deviceID);
                pstmt.setString(4, status);
                pstmt.setInt(5, isSignup);
                pstmt.setString(6, schoolPhone);
                pstmt.executeUpdate();
                pstmt.close();
            } else {
                // غير موجود: إدراج جديد (مع نفس الجوال)
                String insertSql = "INSERT INTO signup (schoolName, schoolPhone, schoolCity, deviceID, status, is_signup) VALUES (?, ?, ?, ?, ?, ?)";
                PreparedStatement pstmt = conn.prepareStatement(insertSql);
                // يجب ضبط schoolName و schoolCity حتى لا ترجع قيمة null
                pstmt.setString(1, (schoolName == null) ? "" : schoolName);
                pstmt.setString(2, schoolPhone);
                pstmt.setString(3, (schoolCity == null) ? "" : schoolCity);
                pstmt.setString(4, deviceID);
                pstmt.setString(5, status);
                pstmt.setInt(6, isSignup);
                pstmt.executeUpdate();
                pstmt.close();
            }

            rs.close();
            checkStmt.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an ID from the hardware address of the interface bound to the local host address, as
     * two uppercase hex digits per byte with no separators. Example: bytes 0x0A and -1 give
     * "0AFF", and a six-byte address gives twelve characters.
     */
    private String getDeviceID() {
        try {
            InetAddress ip = InetAddress.getLocalHost();
            NetworkInterface network = NetworkInterface.getByInetAddress(ip);

            // No interface for that address, no hardware address, or any exception all return the
            // same fallback text.
            if (network == null) return "UNKNOWN_DEVICE";

            byte[] mac = network.getHardwareAddress();
            if (mac == null || mac.length == 0) return "UNKNOWN_DEVICE";

            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "UNKNOWN_DEVICE";
        }
    }

    /**
     * Shows the alert without blocking and exits the whole application five seconds later. Closing
     * the alert early does not stop the timer, so the exit still happens. Must be called on the FX
     * thread, as the task handlers do.
     */
    private void showAlertAndExitAfterDelay(Alert.AlertType type, String title, String message) {
        Alert alert = createStyledAlert(type, title, message);
        alert.show();

        PauseTransition delay = new PauseTransition(Duration.seconds(5));
        delay.setOnFinished(e -> {
            alert.close();
            Platform.exit();
        });
        delay.play();
    }

    /**
     * Blocking variant that waits until the user dismisses the alert; unlike
     * showAlertAndExitAfterDelay it does not exit.
     */
    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = createStyledAlert(type, title, message);
        alert.showAndWait();
    }

    /**
     * Header and graphic are cleared so that only the message shows. An owner is set only when the
     * root is already inside a Stage; otherwise the alert opens as an unowned window. initOwner
     * has to happen here, before the alert is shown.
     */
    private Alert createStyledAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type);

        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.setGraphic(null);

        Stage ownerStage = resolveWindowStage();
        if (ownerStage != null) {
            alert.initOwner(ownerStage);
        }

        styleAlert(alert, type);
        applyAppIcon(alert);

        return alert;
    }

    /**
     * The accent color follows the alert type: red for errors, amber for warnings and
     * confirmations, green for information, and the default blue for any other type such as NONE.
     * Layout is fixed at 420 px wide and right-to-left for Arabic text.
     */
    private void styleAlert(Alert alert, Alert.AlertType type) {
        DialogPane pane = alert.getDialogPane();

        String accentColor = "#3566b8";
        if (type == Alert.AlertType.ERROR) {
            accentColor = "#d64545";
        } else if (type == Alert.AlertType.WARNING || type == Alert.AlertType.CONFIRMATION) {
            accentColor = "#d97706";
        } else if (type == Alert.AlertType.INFORMATION) {
            accentColor = "#1f7a5a";
        }

        String accent = accentColor;

        pane.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        pane.setHeader(null);
        pane.setGraphic(null);
        pane.setPrefWidth(420);
        pane.setMinWidth(420);
        pane.setMaxWidth(420);

        pane.setStyle(
                "-fx-background-color: linear-gradient(to bottom, #ffffff, #f8fbff);" +
                "-fx-background-radius: 18;" +
                "-fx-border-color: #dbe6f2;" +
                "-fx-border-radius: 18;" +
                "-fx-padding: 20;" +
                "-fx-font-family: 'Cairo';"
        );

        // The lookup may find nothing if the content label does not exist yet, so styling is
        // skipped rather than failing.
        Label contentLabel = (Label) pane.lookup(".content.label");
        if (contentLabel != null) {
            contentLabel.setWrapText(true);
            contentLabel.setMaxWidth(Double.MAX_VALUE);
            contentLabel.setAlignment(Pos.CENTER);
            contentLabel.setStyle(
                    "-fx-font-family: 'Cairo';" +
                    "-fx-font-size: 17px;" +
                    "-fx-text-fill: #1f2937;" +
                    "-fx-font-weight: bold;" +
                    "-fx-alignment: center;"
            );
        }

        for (ButtonType bt : pane.getButtonTypes()) {
            Button btn = (Button) pane.lookupButton(bt);
            if (btn != null) {
                // The Cancel button gets a neutral grey style; every other button uses the accent
                // color.
                boolean isCancel = (bt == ButtonType.CANCEL);

                btn.setStyle(
                        "-fx-font-family: 'Cairo';" +
                        "-fx-background-color: " + (isCancel ? "#eef3f8" : accent) + ";" +
                        "-fx-text-fill: " + (isCancel ? "#334155" : "white") + ";" +
                        "-fx-font-size: 14px;" +
                        "-fx-font-weight: bold;" +
                        "-fx-background-radius: 12;" +
                        "-fx-border-radius: 12;" +
                        "-fx-padding: 9 22 9 22;" +
                        "-fx-cursor: hand;"
                );

                // The hover style differs only in its colors and an opacity of 0.9, and the exit
                // handler restores the base style. All three style strings have to change
                // together, or hovering leaves a button in a mixed look.
                btn.setOnMouseEntered(event -> btn.setStyle(
                        "-fx-font-family: 'Cairo';" +
                        "-fx-background-color: " + (isCancel ? "#dbe4ee" : accent) + ";" +
                        "-fx-text-fill: " + (isCancel ? "#1e293b" : "white") + ";" +
                        "-fx-font-size: 14px;" +
                        "-fx-font-weight: bold;" +
                        "-fx-background-radius: 12;" +
                        "-fx-border-radius: 12;" +
                        "-fx-padding: 9 22 9 22;" +
                        "-fx-opacity: 0.9;" +
                        "-fx-cursor: hand;"
                ));

                btn.setOnMouseExited(event -> btn.setStyle(
                        "-fx-font-family: 'Cairo';" +
                        "-fx-background-color: " + (isCancel ? "#eef3f8" : accent) + ";" +
                        "-fx-text-fill: " + (isCancel ? "#334155" : "white") + ";" +
                        "-fx-font-size: 14px;" +
                        "-fx-font-weight: bold;" +
                        "-fx-background-radius: 12;" +
                        "-fx-border-radius: 12;" +
                        "-fx-padding: 9 22 9 22;" +
                        "-fx-cursor: hand;"
                ));
            }
        }

        // Resizing is deferred until the pane is in a window, so the fixed width and wrapped text
        // can settle the dialog's height; if there is still no window, nothing happens.
        Platform.runLater(() -> {
            if (pane.getScene() != null && pane.getScene().getWindow() != null) {
                pane.getScene().getWindow().sizeToScene();
            }
        });
    }

    /**
     * Sets icons in onShown because the alert's Stage exists only once it is shown, and this
     * replaces any earlier onShown handler. The order is: the owner's icons, then three resource
     * paths tried in turn, stopping at the first that is found. Errors leave the alert without an
     * icon.
     */
    private void applyAppIcon(Alert alert) {
        alert.setOnShown(event -> {
            try {
                Stage alertStage = (Stage) alert.getDialogPane().getScene().getWindow();
                if (alertStage == null) {
                    return;
                }

                alertStage.getIcons().clear();

                Stage ownerStage = resolveWindowStage();
                if (ownerStage != null && !ownerStage.getIcons().isEmpty()) {
                    alertStage.getIcons().addAll(ownerStage.getIcons());
                    return;
                }

                if (tryLoadAlertIcon(alertStage, "/images/app_icon.png")) {
                    return;
                }
                if (tryLoadAlertIcon(alertStage, "/icons/app_icon.png")) {
                    return;
                }

                tryLoadAlertIcon(alertStage, "/icon.png");
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Returns true as soon as the resource exists and an Image is added, which ends the caller's
     * fallback chain.
     */
    private boolean tryLoadAlertIcon(Stage stage, String path) {
        // Closed once the image is read, so each alert does not leave a handle open.
        try (InputStream is = getClass().getResourceAsStream(path)) {
            if (is == null) {
                return false;
            }
            stage.getIcons().add(new Image(is));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns null when the root has no scene yet or its window is not a Stage; callers treat null
     * as "no owner".
     */
    private Stage resolveWindowStage() {
        try {
            if (rootPane == null || rootPane.getScene() == null || !(rootPane.getScene().getWindow() instanceof Stage)) {
                return null;
            }
            return (Stage) rootPane.getScene().getWindow();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses the caller's open connection without closing it, and the database's own clock for the
     * timestamp. Failures are only printed, so a bad update never stops the access check.
     */
    private void updateServerLastSeen(Connection serverConn, String schoolPhone) {
        try {
            if (serverConn == null || schoolPhone == null || schoolPhone.trim().isEmpty()) {
                return;
            }

            String sql = "UPDATE signup SET last_seen_at = CURRENT_TIMESTAMP WHERE schoolPhone = ?";
            PreparedStatement stmt = serverConn.prepareStatement(sql);
            stmt.setString(1, schoolPhone);
            stmt.executeUpdate();
            stmt.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Immutable verdict built on the background thread and read on the FX thread through the Task
     * value. The three factories produce exclusive states: allow, show signup, or deny with an
     * alert.
     */
    private static class StartupCheckResult {
        private final boolean allowOpen;
        private final boolean openSignupPage;
        private final Alert.AlertType alertType;
        private final String alertTitle;
        private final String alertMessage;

        private StartupCheckResult(boolean allowOpen, boolean openSignupPage,
                                   Alert.AlertType alertType, String alertTitle, String alertMessage) {
            this.allowOpen = allowOpen;
            this.openSignupPage = openSignupPage;
            this.alertType = alertType;
            this.alertTitle = alertTitle;
            this.alertMessage = alertMessage;
        }

        private static StartupCheckResult allow() {
            return new StartupCheckResult(true, false, null, null, null);
        }

        private static StartupCheckResult openSignup() {
            return new StartupCheckResult(false, true, null, null, null);
        }

        /**
         * Only deny carries alert data; the other two leave the type, title and message null,
         * which is safe because the handler returns before reading them.
         */
        private static StartupCheckResult deny(Alert.AlertType alertType, String alertTitle, String alertMessage) {
            return new StartupCheckResult(false, false, alertType, alertTitle, alertMessage);
        }
    }
}
