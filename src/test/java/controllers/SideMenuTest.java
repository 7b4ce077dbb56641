package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;

import support.Fx;

/** The side menu opens each page in the centre; runWithLoader shows the overlay while it runs. */
class SideMenuTest {

    @Test
    void eachButtonOpensItsPageAndTheLoaderCoversARunningAction() throws Exception {
        Fx.start();
        Fx.database(true, StartTest.SIGNED_UP);
        FXMLLoader loader = Fx.show("/views/MainDashboard.fxml");
        MainDashboardController dashboard = loader.getController();

        // The expected page titles in side-menu order. Buttons are matched to them by position.
        List<String> expected = List.of("الصفحة الرئيسية", "الإحصائيات العامة", "التحصيل الدراسي العام",
                "تحليل المواد", "تحليل الفصول", "ترتيب الطلاب", "مقارنة الفترات", "الإعدادات");
        List<Button> buttons = Fx.call(() -> ((VBox) Fx.node(loader, "sideMenu")).getChildren().stream()
                .filter(n -> n instanceof Button).map(n -> (Button) n).toList());
        assertEquals(8, buttons.size());
        for (int i = 0; i < buttons.size(); i++) {
            Button b = buttons.get(i);
            Fx.run(b::fire);
            // The button text is the failure message, naming the button whose page was wrong.
            assertEquals(expected.get(i), StartTest.pageTitle(StartTest.centre(loader)), b.getText());
        }

        StackPane overlay = Fx.node(loader, "loaderPane");
        CountDownLatch release = new CountDownLatch(1);
        // The action blocks on the latch, holding the loader up until release. The 10 second bound
        // stops the test hanging if release never comes.
        Fx.run(() -> dashboard.runWithLoader(() -> {
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        }));
        Fx.waitUntil("the loader", overlay::isVisible);
        // The side menu stays disabled for as long as the overlay is up.
        assertTrue(Fx.call(() -> ((VBox) Fx.node(loader, "sideMenu")).isDisabled()));
        release.countDown();
        Fx.waitUntil("the loader to hide", () -> !overlay.isVisible());
        assertFalse(Fx.call(() -> ((VBox) Fx.node(loader, "sideMenu")).isDisabled()));
    }
}
