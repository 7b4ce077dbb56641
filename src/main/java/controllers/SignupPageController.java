/*
 * Runs a school signup form. The button handler checks the name, city and phone fields, opens the
 * connection from MysqlConnection (conn1) and the one from SqliteConnection (conn2), and passes
 * both to serverSignUpUser. That method finds the school by phone in conn1's signup table. It
 * either creates a pending row or updates the existing one and judges it by device ID, status and
 * end date, then copies the outcome into conn2's signup table through localSignUpUser. Results
 * appear in styled right-to-left alerts owned by the button's window. The active, pending and
 * new-row outcomes hand control to the main dashboard, which must be set first.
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
import java.time.LocalDateTime;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import main.MysqlConnection;
import main.SqliteConnection;

public class SignupPageController implements Initializable {
	
	@FXML
	private TextField schoolName;

	@FXML
	private TextField schoolPhone;

	@FXML
	private TextField schoolCity;
	
	/**
	 * Disabled while a signup runs, and its window is the owner for every alert and the source of
	 * their icons.
	 */
	@FXML
    private Button signupButton;
	
	/**
	 * Must be set through setMainDashboardController before a signup reaches an active, pending or
	 * new-row outcome. If it is null there, the resulting exception is caught and printed inside
	 * serverSignUpUser.
	 */
	private MainDashboardController mainDashboardController;	
	
	/**
	 * Nothing is prepared here. The injected fields are read only when the button fires.
	 */
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		
	}
	
	@FXML
	private void signupButton_Handeller(ActionEvent event) {
		// All three fields must be non-blank after trimming. The phone must be 05 followed by
		// exactly eight digits, ten in all: a nine-digit value or one starting 06 falls through to
		// the warning.
		if(!schoolName.getText().trim().isEmpty() && !schoolCity.getText().trim().isEmpty()
				&& !schoolPhone.getText().trim().isEmpty() && schoolPhone.getText().trim().matches("^[0][5][0-9]{8}$")) {

			try {
				
				// Disabling the button blocks repeat clicks while the connections and queries run.
				// Every exit from this try block re-enables it.
				signupButton.setDisable(true);
				
				Connection conn1 = MysqlConnection.connect();
				
				if (conn1 == null) {
					showAlert(Alert.AlertType.ERROR, "رسالة تنبيه !!", "تعذر اعداد اتصال بالحساب، سيتم إغلاق البرنامج.");
					signupButton.setDisable(false);
					return;
				}
				
				// conn2 is opened only after conn1 succeeds, so the failure branch below has just
				// conn1 to close.
				Connection conn2 = SqliteConnection.connect();
				
				if (conn2 != null) {

					// The trimmed values are passed, so the same phone matches the lookup key
					// whatever spaces were typed. The fields are cleared whatever outcome
					// serverSignUpUser reached, because it reports its own result through alerts.
					serverSignUpUser(conn1, schoolName.getText().trim(), schoolPhone.getText().trim(),
					schoolCity.getText().trim(), conn2);
					schoolName.setText("");
					schoolPhone.setText("");
					schoolCity.setText("");
					conn2.close();
					conn1.close();
					signupButton.setDisable(false);
					return;
					
				} else {
					showAlert(Alert.AlertType.ERROR, "رسالة تنبيه !!", "تعذر اعداد اتصال بالقاعدة، سيتم إغلاق البرنامج.");
					conn1.close();
					signupButton.setDisable(false);
					return;
				}
			}

			catch (Exception e) {
				e.printStackTrace();
				signupButton.setDisable(false);
				showAlert(Alert.AlertType.ERROR, "رسالة تنبيه !!", "حدث خطأ أثناء تنفيذ عملية التسجيل.");
				return;
			}
		}

		else {
			showAlert(Alert.AlertType.WARNING, "رسالة تنبيه !!", "أدخلت قيمة غير صحيحة  في أحد الحقول !!");
		}
	}
	
	public void setMainDashboardController(MainDashboardController mainDashboardController) {
		this.mainDashboardController = mainDashboardController;
	}	
	
	/**
	 * Builds an ID from the hardware address of the interface bound to the local host address, two
	 * uppercase hex digits per byte. For example, bytes 0A 1B 2C give "0A1B2C", and a negative
	 * byte such as -1 gives "FF". If there is no interface or no address, it returns a fixed
	 * fallback. On an exception the fallback carries the current time, so two calls never return
	 * the same ID and never match a stored one.
	 */
	private String getDeviceID() {

		try {
			InetAddress ip = InetAddress.getLocalHost();
			NetworkInterface network = NetworkInterface.getByInetAddress(ip);

			if (network == null)
				return "UNKNOWN_DEVICE";

			byte[] mac = network.getHardwareAddress();

			if (mac == null || mac.length == 0)
				return "UNKNOWN_DEVICE";

			StringBuilder sb = new StringBuilder();

			for (byte b : mac) {
				sb.append(String.format("%02X", b));
			}

			return sb.toString();

		} catch (Exception e) {
			return "UNKNOWN_DEVICE_" + LocalDateTime.now();
		}
	}
	
	/**
	 * Upserts the local copy of a signup keyed by schoolPhone. An existing row has every other
	 * column overwritten, otherwise a row is inserted. Errors are printed and swallowed, so the
	 * caller's alert still shows even if this write failed.
	 */
	private void localSignUpUser(Connection conn2, String schoolName, String schoolPhone, String schoolCity, String deviceID,
			String status, int is_signup) {

		try {

			String checkSql = "SELECT id FROM signup WHERE schoolPhone = ?;";
			PreparedStatement checkStmt = conn2.prepareStatement(checkSql);
			checkStmt.setString(1, schoolPhone);
			ResultSet rs = checkStmt.executeQuery();

			if (rs.next()) {

				String updateSql = "UPDATE signup SET schoolName = ?, schoolCity = ?, deviceID = ?, status = ?, is_signup = ? WHERE schoolPhone = ?;";

				PreparedStatement updateStmt = conn2.prepareStatement(updateSql);

				updateStmt.setString(1, schoolName);
				updateStmt.setString(2, schoolCity);
				updateStmt.setString(3, deviceID);
				updateStmt.setString(4, status);
				updateStmt.setInt(5, is_signup);
				updateStmt.setString(6, schoolPhone);

				updateStmt.executeUpdate();
				updateStmt.close();

			} else {

				String insertSql = "INSERT INTO signup (schoolName, schoolPhone, schoolCity, deviceID, status, is_signup) VALUES (?, ?, ?, ?, ?, ?);";

				PreparedStatement insertStmt = conn2.prepareStatement(insertSql);

				insertStmt.setString(1, schoolName);
				insertStmt.setString(2, schoolPhone);
				insertStmt.setString(3, schoolCity);
				insertStmt.setString(4, deviceID);
				insertStmt.setString(5, status);
				insertStmt.setInt(6, is_signup);

				insertStmt.executeUpdate();
				insertStmt.close();
			}

			rs.close();
			checkStmt.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns whether the account may run, checking in this order. A stored non-blank device ID
	 * that differs from this machine's ID means false. A status of blocked or expired means false.
	 * Active means true, unless the end date has passed. Pending means true. Any other status, a
	 * missing row or an error means false.
	 */
	private boolean checkSubscriptionStatus(Connection conn1, String schoolPhone) {

		try {

			String sql = "SELECT status, deviceID, end_date FROM signup WHERE schoolPhone = ?;";

			PreparedStatement pstmt = conn1.prepareStatement(sql);
			pstmt.setString(1, schoolPhone);

			ResultSet rs = pstmt.executeQuery();

			if (rs.next()) {

				String status = rs.getString("status");
				String serverDeviceID = rs.getString("deviceID");
				Timestamp endDate = rs.getTimestamp("end_date");

				String currentDeviceID = getDeviceID();

				// التحقق من الجهاز

				if (serverDeviceID != null && !serverDeviceID.trim().isEmpty()
						&& !currentDeviceID.equals(serverDeviceID)) {

					rs.close();
					pstmt.close();

					return false;
				}

				// المحظور أو المنتهي

				if ("blocked".equalsIgnoreCase(status) || "expired".equalsIgnoreCase(status)) {

					rs.close();
					pstmt.close();

					return false;
				}

				// نشط

				if ("active".equalsIgnoreCase(status)) {

					// The end day itself still counts. With an end date of the 10th, the 10th
					// returns true, while the 11th marks the row expired on conn1 and returns
					// false. A null end date never expires.
					if (endDate != null) {

						LocalDate today = LocalDate.now();

						LocalDate subscriptionEndDate = endDate.toLocalDateTime().toLocalDate();

						if (today.isAfter(subscriptionEndDate)) {

							String expireSql = "UPDATE signup SET status = 'expired' WHERE schoolPhone = ?;";

							PreparedStatement expireStmt = conn1.prepareStatement(expireSql);

							expireStmt.setString(1, schoolPhone);

							expireStmt.executeUpdate();

							expireStmt.close();

							rs.close();
							pstmt.close();

							return false;
						}
					}

					rs.close();
					pstmt.close();

					return true;
				}

				// قيد الانتظار

				if ("pending".equalsIgnoreCase(status)) {

					rs.close();
					pstmt.close();

					return true;
				}

				rs.close();
				pstmt.close();

				return false;
			}

			rs.close();
			pstmt.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Stamps last_seen_at with the database's own clock, not this machine's. Errors are printed
	 * and ignored.
	 */
	private void updateLastSeen(Connection conn1, String schoolPhone) {

		try {

			String sql = "UPDATE signup SET last_seen_at = CURRENT_TIMESTAMP WHERE schoolPhone = ?;";

			PreparedStatement stmt = conn1.prepareStatement(sql);

			stmt.setString(1, schoolPhone);

			stmt.executeUpdate();

			stmt.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Result set and statement are closed before updateLastSeen runs, so only one statement is
	 * open on conn1 at a time.
	 */
	private void serverSignUpUser(Connection conn1, String schoolName, String schoolPhone, String schoolCity,
			Connection conn2) {

		try {

			String currentDeviceID = getDeviceID();

			String sql = "SELECT signupCount, deviceID, status, end_date FROM signup WHERE schoolPhone = ?;";

			PreparedStatement check = conn1.prepareStatement(sql);

			check.setString(1, schoolPhone);

			ResultSet rs = check.executeQuery();

			if (rs.next()) {

				int currentCount = rs.getInt("signupCount");
				String serverDeviceID = rs.getString("deviceID");
				String serverStatus = rs.getString("status");
				Timestamp endDate = rs.getTimestamp("end_date");

				rs.close();
				check.close();

				// تحديث آخر ظهور فقط بعد تأكيد وجود الحساب

				updateLastSeen(conn1, schoolPhone);

				// فحص ربط الجهاز

				if (serverDeviceID != null && !serverDeviceID.trim().isEmpty()
						&& !currentDeviceID.equals(serverDeviceID)) {

					localSignUpUser(conn2, schoolName, schoolPhone, schoolCity, currentDeviceID, "blocked", 0);
					showAlert(Alert.AlertType.ERROR, "رسالة تنبيه:", "هذا الحساب مسجل على جهاز آخر.");
					return;
				}

				// حساب نشط انتهى داخليا

				if ("active".equalsIgnoreCase(serverStatus) && endDate != null) {

					LocalDate today = LocalDate.now();

					LocalDate subscriptionEndDate = endDate.toLocalDateTime().toLocalDate();

					if (today.isAfter(subscriptionEndDate)) {

						String expireSql = "UPDATE signup SET status = 'expired' WHERE schoolPhone = ?;";

						PreparedStatement expireStmt = conn1.prepareStatement(expireSql);

						expireStmt.setString(1, schoolPhone);

						expireStmt.executeUpdate();

						expireStmt.close();

						localSignUpUser(conn2, schoolName, schoolPhone, schoolCity, currentDeviceID, "expired", 0);
						showAlert(Alert.AlertType.WARNING, "رسالة تنبيه:",
								"الحساب منتهي، يرجى التواصل مع الدعم الفني 0500000000.");
						return;
					}
				}

				// تحديث البيانات

				String updateSql = "UPDATE signup SET schoolName = ?, schoolCity = ?, signupCount = ? WHERE schoolPhone = ?;";

				PreparedStatement updateStmt = conn1.prepareStatement(updateSql);

				updateStmt.setString(1, schoolName);
				updateStmt.setString(2, schoolCity);
				updateStmt.setInt(3, currentCount + 1);
				updateStmt.setString(4, schoolPhone);

				updateStmt.executeUpdate();
				updateStmt.close();

				// محظور

				if ("blocked".equalsIgnoreCase(serverStatus)) {

					localSignUpUser(conn2, schoolName, schoolPhone, schoolCity, currentDeviceID, "blocked", 0);
					showAlert(Alert.AlertType.ERROR, "رسالة تنبيه:",
							"الحساب موقوف، يرجى التواصل مع الدعم الفني 0500000000.");
					return;
				}

				// منتهي

				if ("expired".equalsIgnoreCase(serverStatus)) {

					localSignUpUser(conn2, schoolName, schoolPhone, schoolCity, currentDeviceID, "expired", 0);
					showAlert(Alert.AlertType.WARNING, "رسالة تنبيه:",
							"الحساب منتهي، يرجى التواصل مع الدعم الفني 0500000000.");
					return;
				}

				// نشط

				if ("active".equalsIgnoreCase(serverStatus)) {

					localSignUpUser(conn2, schoolName, schoolPhone, schoolCity, currentDeviceID, "active", 1);
					showAlert(Alert.AlertType.INFORMATION, "رسالة تنبيه:", "تم التحقق من الحساب بنجاح.");
					mainDashboardController.openStartPageAfterSignup();
					return;
				}

				// قيد الانتظار

				if ("pending".equalsIgnoreCase(serverStatus)) {

					localSignUpUser(conn2, schoolName, schoolPhone, schoolCity, currentDeviceID, "pending", 1);
					showAlert(Alert.AlertType.INFORMATION, "رسالة تنبيه:", "تم حفظ بيانات التسجيل بنجاح.");
					mainDashboardController.openStartPageAfterSignup();
					return;
				}

				// حالة غير معروفة

				boolean canRun = checkSubscriptionStatus(conn1, schoolPhone);

				if (canRun) {

					localSignUpUser(conn2, schoolName, schoolPhone, schoolCity, currentDeviceID, "active", 1);
					showAlert(Alert.AlertType.INFORMATION, "رسالة تنبيه:", "تم التحقق من الحساب بنجاح.");

				} else {

					localSignUpUser(conn2, schoolName, schoolPhone, schoolCity, currentDeviceID, serverStatus, 0);
					showAlert(Alert.AlertType.WARNING, "رسالة تنبيه:",
							"الحساب غير نشط، يرجى التواصل مع الدعم الفني 0500000000.");
				}

			} else {

				rs.close();
				check.close();

				// A phone with no row is registered as pending with count 1. This machine's device
				// ID is stored, which binds the account to it for later attempts.
				String insertSql = "INSERT INTO signup (schoolName, schoolPhone, schoolCity, signupCount, deviceID, status, last_seen_at) VALUES (?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP);";

				PreparedStatement pstmt1 = conn1.prepareStatement(insertSql);

				pstmt1.setString(1, schoolName);
				pstmt1.setString(2, schoolPhone);
				pstmt1.setString(3, schoolCity);
				pstmt1.setInt(4, 1);
				pstmt1.setString(5, currentDeviceID);
				pstmt1.setString(6, "pending");

				pstmt1.executeUpdate();
				pstmt1.close();

				localSignUpUser(conn2, schoolName, schoolPhone, schoolCity, currentDeviceID, "pending", 1);
				showAlert(Alert.AlertType.INFORMATION, "رسالة تنبيه:", "تم تسجيل الطلب بنجاح.");
				mainDashboardController.openStartPageAfterSignup();
			}

		} catch (Exception exception) {

			exception.printStackTrace();

		}

	}	

	/**
	 * showAndWait blocks until the user closes the alert, so the signup steps that follow a call
	 * wait for it.
	 */
	private void showAlert(Alert.AlertType type, String title, String message) {
		Alert alert = createStyledAlert(type, title, message);
		alert.showAndWait();
	}

	/**
	 * If the button is not in a window yet, the alert has no owner and no inherited icons.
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
	 * Button colour follows the alert type: red for errors, amber for warnings and confirmations,
	 * green for information, and blue for anything else. The width is pinned at 420 so long
	 * messages wrap instead of widening the dialog.
	 */
	private void styleAlert(Alert alert, Alert.AlertType type) {
		DialogPane pane = alert.getDialogPane();
		String accent = "#3566b8";

		if (type == Alert.AlertType.ERROR) {
			accent = "#d64545";
		} else if (type == Alert.AlertType.WARNING || type == Alert.AlertType.CONFIRMATION) {
			accent = "#d97706";
		} else if (type == Alert.AlertType.INFORMATION) {
			accent = "#1f7a5a";
		}

		pane.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
		pane.setHeader(null);
		pane.setGraphic(null);
		pane.setPrefWidth(420);
		pane.setMinWidth(420);
		pane.setMaxWidth(420);
		pane.setStyle(
				"-fx-background-color: linear-gradient(to bottom, #ffffff, #f8fbff);"
						+ "-fx-background-radius: 18;"
						+ "-fx-border-color: #dbe6f2;"
						+ "-fx-border-radius: 18;"
						+ "-fx-padding: 20;"
						+ "-fx-font-family: 'Cairo';");

		// The lookup can come back null. In that case the message keeps its default look while the
		// pane styling still applies.
		Label contentLabel = (Label) pane.lookup(".content.label");
		if (contentLabel != null) {
			contentLabel.setWrapText(true);
			contentLabel.setMaxWidth(Double.MAX_VALUE);
			contentLabel.setAlignment(Pos.CENTER);
			contentLabel.setStyle(
					"-fx-font-family: 'Cairo';"
							+ "-fx-font-size: 17px;"
							+ "-fx-text-fill: #1f2937;"
							+ "-fx-font-weight: bold;"
							+ "-fx-alignment: center;");
		}

		// Cancel buttons get a pale background with dark text. Every other button takes the accent
		// colour with white text.
		for (ButtonType bt : pane.getButtonTypes()) {
			Button btn = (Button) pane.lookupButton(bt);
			if (btn != null) {
				boolean isCancel = (bt == ButtonType.CANCEL);
				btn.setStyle(
						"-fx-font-family: 'Cairo';"
								+ "-fx-background-color: " + (isCancel ? "#eef3f8" : accent) + ";"
								+ "-fx-text-fill: " + (isCancel ? "#334155" : "white") + ";"
								+ "-fx-font-size: 14px;"
								+ "-fx-font-weight: bold;"
								+ "-fx-background-radius: 12;"
								+ "-fx-border-radius: 12;"
								+ "-fx-padding: 9 22 9 22;"
								+ "-fx-cursor: hand;");
			}
		}
	}

	/**
	 * The icon is set once the alert is shown, because its stage exists only then. The owner's
	 * icons are tried first, then three resource paths in order. The first path that loads ends
	 * the search, and any failure leaves the alert without an icon.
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
	 * Reports false when the resource is absent or the image cannot be built, so the caller can
	 * try its next path.
	 */
	private boolean tryLoadAlertIcon(Stage stage, String path) {
		try {
			InputStream is = getClass().getResourceAsStream(path);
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
	 * Returns null when the button is missing, not in a scene, or in a window that is not a Stage.
	 * Callers then skip ownership and icon copying.
	 */
	private Stage resolveWindowStage() {
		try {
			if (signupButton == null || signupButton.getScene() == null) {
				return null;
			}
			if (signupButton.getScene().getWindow() instanceof Stage) {
				return (Stage) signupButton.getScene().getWindow();
			}
		} catch (Exception ignored) {
		}
		return null;
	}	
}
