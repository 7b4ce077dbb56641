package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import support.Fx;

/** Program start: the dashboard's first page and the account check, which refuses here. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {

    /**
     * A local signup row. The dashboard then opens on its start page and runs the account check,
     * and SideMenuTest reuses it.
     */
    static final String SIGNED_UP =
            "INSERT INTO signup (schoolName, schoolPhone, schoolCity, deviceID, status, is_signup) "
            + "VALUES ('مدرسة النور', '0512345678', 'الرياض', 'X', 'active', 1)";

    static Node centre(FXMLLoader loader) {
        return Fx.call(() -> ((BorderPane) Fx.node(loader, "mainBorderPane")).getCenter());
    }

    static String pageTitle(Node page) {
        return Fx.call(() -> ((Label) page.lookup(".page-title")).getText());
    }

    /**
     * Order matters: test 2 ends with the program exiting and its FX thread gone, so it must run
     * last in this class.
     */
    @Test
    @Order(1)
    void withoutLocalAccountTheSignupPageFillsTheCentreAndTheMenuIsDisabled() throws Exception {
        Fx.start();
        Fx.database(false);
        FXMLLoader loader = Fx.show("/views/MainDashboard.fxml");

        assertEquals("تسجيل المدرسة", pageTitle(centre(loader)));
        assertTrue(Fx.call(() -> ((VBox) Fx.node(loader, "sideMenu")).isDisabled()));
        // The account check finds no local row and keeps the signup page, with no alert.
        Fx.sleep(1500);
        assertEquals("تسجيل المدرسة", pageTitle(centre(loader)));
        assertTrue(Fx.call(() -> Fx.dialog() == null));
    }

    @Test
    @Order(2)
    void withLocalAccountTheStartPageShowsThenTheAccountCheckRefusesAndTheProgramCloses() throws Exception {
        Fx.start();
        Fx.database(false, SIGNED_UP);
        FXMLLoader loader = Fx.show("/views/MainDashboard.fxml");

        assertEquals("الصفحة الرئيسية", pageTitle(centre(loader)));
        assertFalse(Fx.call(() -> ((VBox) Fx.node(loader, "sideMenu")).isDisabled()));

        Fx.waitUntil("the refusal alert", () -> Fx.dialog() != null);
        assertEquals("تعذر اعداد اتصال بالحساب، سيتم إغلاق البرنامج.", Fx.call(() -> Fx.dialog().getContentText()));

        // Runs currentThread on the FX thread to get that thread itself.
        Thread fxThread = Fx.call(Thread::currentThread);
        // Bounded, so a program that never exits fails the assertion below instead of hanging.
        fxThread.join(10000);
        assertFalse(fxThread.isAlive(), "the program exits after the alert");
        assertNotNull(loader);
    }
}
