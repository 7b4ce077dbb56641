/*
 * Starts the JavaFX application: it loads the dashboard view into a 1280 by 760 scene, adds the
 * app stylesheet and shows the window under the Arabic title.
 */
package main;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class Main extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        Parent root = FXMLLoader.load(getClass().getResource("/views/MainDashboard.fxml"));
        Scene scene = new Scene(root, 1280, 760);
        // Resources are resolved from the classpath root, since both paths begin with a slash.
        scene.getStylesheets().add(getClass().getResource("/styles/app.css").toExternalForm());
        stage.setTitle("التحصيل الدراسي");
        stage.setScene(scene);
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
