package lorrelio;

import static lorrelio.TestSupport.enter;
import static lorrelio.TestSupport.fx;
import static lorrelio.TestSupport.labeled;
import static lorrelio.TestSupport.node;
import static lorrelio.TestSupport.shows;
import static lorrelio.TestSupport.start;
import static lorrelio.TestSupport.url;
import static lorrelio.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import lorrelio.utill.DataBaseHelper;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDecorator;
import com.jfoenix.controls.JFXTextField;

import java.awt.SystemTray;

import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The start, and the server address screen with the licence check. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {

    private static final String INVALID = "The URL you have entered might be invalid.";

    private final DataBaseHelper store = new DataBaseHelper();

    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.startAll("start");
    }

    @AfterAll
    static void tearDown() {
        TestSupport.stopAll();
    }

    @Test
    @Order(1)
    void anEmptyStoreOpensTheAddressScreenInATitledWindowWithATrayIcon() throws Exception {
        Stage stage = start();
        fx(() -> {
            assertEquals("LorreLio", stage.getTitle());
            assertFalse(stage.getIcons().isEmpty());
            assertEquals(1000, stage.getScene().getWidth());
            assertEquals(600, stage.getScene().getHeight());
            assertSame(JFXDecorator.class, stage.getScene().getRoot().getClass());
            assertNotNull(node(stage, "textfieldKey"));
        });
        waitFor("the tray icon", () -> SystemTray.getSystemTray().getTrayIcons().length > 0);
        fx(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        waitFor("closing to hide the window", () -> !stage.isShowing());
    }

    @Test
    @Order(2)
    void theAddressIsCheckedThenStoredAndTheLicenceRefusalKeepsTheScreen() throws Exception {
        Stage stage = start();
        JFXTextField key = node(stage, "textfieldKey");
        fx(() -> enter(key));
        fx(() -> assertSame(key, stage.getScene().getFocusOwner()));

        fx(() -> {
            key.setText("http://127.0.0.1:1");
            enter(key);
        });
        waitFor("the alert for a dead server", () -> shows(stage, INVALID));
        assertEquals("", store.getBaseUrl());
        fx(() -> ((JFXButton) labeled(stage.getScene().getRoot(), "Ok")).fire());
        waitFor("the alert to close", () -> !shows(stage, INVALID));

        fx(() -> {
            key.setText(url());
            enter(key);
        });
        waitFor("the licence refusal", () -> shows(stage, INVALID));
        assertEquals(url() + "/index.php/desktop/", store.getBaseUrl());
        fx(() -> assertSame(key, node(stage, "textfieldKey")));

        Stage next = start();
        fx(() -> assertNotNull(node(next, "textfieldEmail")));
    }

    @Test
    @Order(3)
    void aRememberedUserOpensTheDashboard() throws Exception {
        store.addBaseUrl(url() + "/index.php/desktop/");
        store.addUser(2, "Ben Cole", "", "ben@example.com", "#2093cd");
        Stage stage = start();
        waitFor("the dashboard", () -> shows(stage, "Ben Cole") && node(stage, "listViewRecentUsers") != null);
    }
}
