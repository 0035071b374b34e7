package lorrelio;

import java.io.IOException;
import java.util.HashMap;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;

/**
 * Holds the loaded screens by id and shows one at a time. Paths are relative to this package, for
 * example "dashboard/DashBoardFXML.fxml". The REST callbacks that call it run on the FX thread
 * (see RestClient).
 */
public class ScreensController extends StackPane {

    private final HashMap<String, Node> screens = new HashMap<>();

    public boolean loadScreen(String name, String resource) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(resource));
            Node screen = loader.load();
            ((ControlledScreen) loader.getController()).setScreenParent(this);
            screens.put(name, screen);
            return true;
        } catch (IOException e) {
            System.err.println(e.getMessage());
            return false;
        }
    }

    public boolean setScreen(String name) {
        Node screen = screens.get(name);
        if (screen == null) {
            return false;
        }
        getChildren().setAll(screen);
        return true;
    }
}
