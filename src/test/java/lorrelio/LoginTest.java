package lorrelio;

import static lorrelio.TestSupport.fx;
import static lorrelio.TestSupport.node;
import static lorrelio.TestSupport.shows;
import static lorrelio.TestSupport.start;
import static lorrelio.TestSupport.url;
import static lorrelio.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import lorrelio.utill.DataBaseHelper;

import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXPasswordField;
import com.jfoenix.controls.JFXTextField;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The login screen, its checks, the server's answer and "remember me". */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoginTest {

    private final DataBaseHelper store = new DataBaseHelper();

    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.startAll("login");
        new DataBaseHelper().addBaseUrl(url() + "/index.php/desktop/");
    }

    @AfterAll
    static void tearDown() {
        TestSupport.stopAll();
    }

    /** Types the two fields and clicks Login. */
    private static void login(Stage stage, String email, String password) throws Exception {
        fx(() -> {
            ((JFXTextField) node(stage, "textfieldEmail")).setText(email);
            ((JFXPasswordField) node(stage, "passwordFiledPassword")).setText(password);
            Button button = node(stage, "btnLogin");
            button.requestFocus();
            button.fire();
        });
    }

    private static Node focusOwner(Stage stage) throws Exception {
        return fx(() -> stage.getScene().getFocusOwner());
    }

    @Test
    @Order(1)
    void theChecksRunInOrderAndKeepFocusOnTheFirstWrongField() throws Exception {
        Stage stage = start();
        Node email = node(stage, "textfieldEmail");
        Node password = node(stage, "passwordFiledPassword");
        login(stage, "", "");
        assertSame(email, focusOwner(stage));
        login(stage, "anna@example", "secret1");
        assertSame(email, focusOwner(stage));
        login(stage, "anna@example.com", "");
        assertSame(password, focusOwner(stage));
        login(stage, "anna@example.com", "12345");
        assertSame(password, focusOwner(stage));
        fx(() -> assertFalse(node(stage, "hBoxWaiting").isVisible()));
    }

    @Test
    @Order(2)
    void wrongCredentialsShowTheServersError() throws Exception {
        Stage stage = start();
        login(stage, "anna@example.com", "wrong-password");
        waitFor("the server's error", () -> shows(stage, "Invalid email or password."));
        fx(() -> assertNull(node(stage, "lableLoginUserName")));
    }

    @Test
    @Order(3)
    void rightCredentialsOpenTheDashboardAndRememberMeStoresTheUser() throws Exception {
        Stage stage = start();
        login(stage, "anna@example.com", "secret1");
        waitFor("the dashboard", () -> node(stage, "lableLoginUserName") != null && shows(stage, "Anna Berg"));
        assertNull(store.getUserDetail());

        Stage remembered = start();
        fx(() -> ((JFXCheckBox) node(remembered, "checkBoxRememberMe")).setSelected(true));
        login(remembered, "ben@example.com", "secret2");
        waitFor("the dashboard", () -> node(remembered, "lableLoginUserName") != null && shows(remembered, "Ben Cole"));
        assertEquals("Ben Cole", store.getUserDetail().getDisplayName());
        assertEquals(2, Lorrelio.appData.getUserId());
    }
}
