package lorrelio;

import static org.junit.jupiter.api.Assertions.fail;

import lorrelio.utill.DataBaseHelper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * What every test class needs: the FX toolkit, the chat service stand-in from stubs/ on a free
 * local port, a store of the test's own, and ways to act as a user and look at the screen.
 */
final class TestSupport {

    private static Process stub;
    private static int port;

    private TestSupport() {
    }

    /** The store is target/test-stores/NAME.db, left in place for the timers still polling at the end. */
    static void startAll(String name) throws Exception {
        Path stores = Files.createDirectories(Path.of("target", "test-stores"));
        Files.deleteIfExists(stores.resolve(name + ".db"));
        System.setProperty("lorrelio.db", stores.resolve(name + ".db").toString());
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        stub = new ProcessBuilder("java", "stubs/ChatServer.java", String.valueOf(port), "stubs/seed.txt")
                .inheritIO().start();
        System.setProperty("lorrelio.netCheckUrl", url() + "/");
        long end = System.currentTimeMillis() + 60_000;
        while (!answers()) {
            if (System.currentTimeMillis() > end) {
                fail("the chat service stand-in did not start");
            }
            Thread.sleep(200);
        }
        Platform.startup(() -> Platform.setImplicitExit(false));
        new DataBaseHelper().createDB();
    }

    static void stopAll() {
        stub.destroy();
    }

    static String url() {
        return "http://127.0.0.1:" + port;
    }

    private static boolean answers() {
        try {
            ((HttpURLConnection) new URL(url() + "/").openConnection()).getResponseCode();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Posts a form to the stand-in, as a visitor or as another agent would. */
    static JsonObject post(String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url() + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        String body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new JsonParser().parse(body).getAsJsonObject();
    }

    /**
     * A server that answers every call with HTTP 500 ("Internal Server Error") and no body, as a
     * failing chat service does, and counts the calls; returns its address, ending in "/".
     */
    static String failingServer(AtomicInteger calls) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            calls.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    static <T> T fx(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    static void fx(Runnable runnable) throws Exception {
        fx(() -> {
            runnable.run();
            return null;
        });
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (!fx(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
            Thread.sleep(100);
        }
    }

    /** Starts the program as its main does, in a new window. */
    static Stage start() throws Exception {
        return fx(() -> {
            Stage stage = new Stage();
            new Lorrelio().start(stage);
            return stage;
        });
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(Stage stage, String id) {
        return (T) stage.getScene().getRoot().lookup("#" + id);
    }

    /** The first visible Labeled under node whose text contains text, or null. */
    static Labeled labeled(Node node, String text) {
        if (node == null || !node.isVisible()) {
            return null;
        }
        if (node instanceof Labeled && ((Labeled) node).getText() != null && ((Labeled) node).getText().contains(text)) {
            return (Labeled) node;
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                Labeled found = labeled(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static boolean shows(Stage stage, String text) {
        return labeled(stage.getScene().getRoot(), text) != null;
    }

    /** The row of a list view that shows text, or null. */
    static Node row(ListView<?> list, String text) {
        return list.lookupAll(".list-cell").stream().filter(cell -> labeled(cell, text) != null).findFirst().orElse(null);
    }

    /** The root of a shown notification that says text, or null. */
    static Parent notification(String text) {
        return Window.getWindows().stream().filter(window -> window.getScene() != null
                && window.getScene().getRoot() instanceof javafx.scene.layout.AnchorPane
                && labeled(window.getScene().getRoot(), text) != null)
                .map(window -> window.getScene().getRoot()).findFirst().orElse(null);
    }

    /** The root of any shown window that says text, or null. */
    static Parent window(String text) {
        return Window.getWindows().stream().filter(window -> window.isShowing() && window.getScene() != null
                && labeled(window.getScene().getRoot(), text) != null)
                .map(window -> window.getScene().getRoot()).findFirst().orElse(null);
    }

    static void click(Node node) {
        Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
    }

    /**
     * Clicks on the node's place on the screen as a person does: press, a pause past a pulse,
     * release.
     */
    static void clickByHand(Node node) throws Exception {
        Robot robot = fx(() -> {
            Bounds bounds = node.localToScreen(node.getBoundsInLocal());
            Robot pressed = new Robot();
            pressed.mouseMove(bounds.getCenterX(), bounds.getCenterY());
            pressed.mousePress(MouseButton.PRIMARY);
            return pressed;
        });
        Thread.sleep(150);
        fx(() -> robot.mouseRelease(MouseButton.PRIMARY));
    }

    /** A press and release (the button's action), then the click. */
    static void press(ButtonBase button) {
        button.fire();
        click(button);
    }

    static void enter(Node node) {
        Event.fireEvent(node, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        Event.fireEvent(node, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
    }
}
