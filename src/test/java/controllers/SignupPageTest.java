package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

import support.Fx;

/** Signup: field checks, then the account server, which cannot be reached here. */
class SignupPageTest {

    /**
     * Compared exactly, so the text must match to the character, including the double space.
     */
    static final String INVALID = "أدخلت قيمة غير صحيحة  في أحد الحقول !!";

    static String submit(FXMLLoader loader, String name, String phone, String city) {
        Fx.run(() -> {
            ((TextField) Fx.node(loader, "schoolName")).setText(name);
            ((TextField) Fx.node(loader, "schoolPhone")).setText(phone);
            ((TextField) Fx.node(loader, "schoolCity")).setText(city);
        });
        // The handler blocks in showAndWait, so it is started without waiting for it.
        Platform.runLater(((Button) Fx.node(loader, "signupButton"))::fire);
        // Returns the text of the dialog the click raises.
        return Fx.takeDialog();
    }

    @Test
    void emptyOrMalformedFieldsAreRefusedWithAWarning() throws Exception {
        Fx.start();
        Fx.database(false);
        FXMLLoader loader = Fx.show("/views/SignupPage.fxml");

        assertEquals(INVALID, submit(loader, "", "", ""));
        // Refused cases: a phone not starting with 05, a nine-digit phone, and a city of only
        // spaces.
        assertEquals(INVALID, submit(loader, "مدرسة النور", "0612345678", "الرياض"));
        assertEquals(INVALID, submit(loader, "مدرسة النور", "051234567", "الرياض"));
        assertEquals(INVALID, submit(loader, "مدرسة النور", "0512345678", "  "));
    }

    @Test
    void validFieldsReachForTheAccountServerWhichRefuses() throws Exception {
        Fx.start();
        Fx.database(false);
        FXMLLoader loader = Fx.show("/views/SignupPage.fxml");

        assertEquals("تعذر اعداد اتصال بالحساب، سيتم إغلاق البرنامج.",
                submit(loader, "مدرسة النور", " 0512345678 ", "الرياض"));
        // After the refusal the button is enabled again.
        assertEquals(false, Fx.call(() -> ((Button) Fx.node(loader, "signupButton")).isDisabled()));
    }
}
