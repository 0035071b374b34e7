package lorrelio;

import lorrelio.utill.AppData;
import lorrelio.utill.DataBaseHelper;
import lorrelio.utill.datamodel.UserData;

import com.jfoenix.controls.JFXDecorator;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.io.IOException;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

public class Lorrelio extends Application {

    public static AppData appData = new AppData();
    public static String screenAuthenticationID = "authenticatin";
    public static String screenAuthenticationFile = "AuthenticationView.fxml";
    public static String screenLoginID = "login";
    public static String screenLoginFile = "LoginView.fxml";
    public static String screenDashBoardId = "dashboard";
    public static String screenDashBoardFile = "dashboard/DashBoardFXML.fxml";
    public static Stage stage;
    private static final String iconImageLoc = "/resource/images/tray_logo.png";

    @Override
    public void start(Stage stage) throws Exception {
        // Kept in a static field so the tray callbacks, which run outside this method, can reopen
        // the same window after it has been hidden.
        Lorrelio.stage = stage;
        Font.loadFont("/resource/Raleway_Medium.ttf", 12);
        Font.loadFont("/resource/DroidSans.ttf", 14);
        // The first screen depends on stored state. With no base URL the authentication screen is
        // shown; with a URL but no saved user, the login screen; otherwise the saved user goes
        // straight to the dashboard.
        final ScreensController mainContainer = new ScreensController();
        DataBaseHelper dataBaseHelper = new DataBaseHelper();
        dataBaseHelper.createDB();
        String url = dataBaseHelper.getBaseUrl();
        System.err.println("Url " + url);
        // Must be set before any screen loads, because controllers build their REST clients from
        // AppData.BASE_URL. BASE_URL must be non-null for the isEmpty check below.
        AppData.BASE_URL = url;
        appData.setStage(stage);
        if (AppData.BASE_URL.isEmpty()) {
            mainContainer.loadScreen(Lorrelio.screenAuthenticationID, Lorrelio.screenAuthenticationFile);
            mainContainer.setScreen(Lorrelio.screenAuthenticationID);

        } else {
            UserData userData = dataBaseHelper.getUserDetail();
            if (userData == null) {
                mainContainer.loadScreen(Lorrelio.screenLoginID, Lorrelio.screenLoginFile);
                mainContainer.setScreen(Lorrelio.screenLoginID);
            } else {
                // Copied into the shared AppData before the dashboard loads, so its controller
                // finds the user id at initialisation.
                appData.setUserData(userData);
                appData.setUserId(userData.getId());
                mainContainer.loadScreen(Lorrelio.screenDashBoardId, Lorrelio.screenDashBoardFile);
                mainContainer.setScreen(Lorrelio.screenDashBoardId);
            }
        }
        StackPane root = new StackPane();
        root.getChildren().addAll(mainContainer);
        JFXDecorator decorator = new JFXDecorator(stage, root);
        // 1000 by 600 matches the minimum stage size set below, so the window opens at its
        // smallest allowed size.
        Scene scene = new Scene(decorator, 1000, 600);
        scene.getStylesheets().add(getClass().getResource("/resources/css/jfoenix-fonts.css").toExternalForm());
        scene.getStylesheets().add(getClass().getResource("/resources/css/jfoenix-design.css").toExternalForm());
        scene.getStylesheets().add(getClass().getResource("/resources/css/jfoenix-main-demo.css").toExternalForm());
        stage.setMinWidth(1000);
        stage.setMinHeight(600);
        stage.setScene(scene);
        stage.show();
        stage.getIcons().add(new Image(Lorrelio.class.getResourceAsStream("/resource/images/icon_128.png")));
        stage.setTitle("LorreLio");
        // Closing the window hides it when the tray holds its icon, so the app keeps running in
        // the background. Without one it exits the process.
        stage.setOnCloseRequest(event -> hide(stage));
        // Without this, hiding the last window would shut down the JavaFX runtime, and the tray
        // "Open" action could not show the stage again.
        Platform.setImplicitExit(false);
        // Tray setup uses AWT, so it runs on the Swing event thread rather than the FX thread.
        SwingUtilities.invokeLater(this::addAppToTray);
        // Pins the screen container to the exact scene width, both min and max, so loaded screens
        // fill the window as it resizes.
        scene.widthProperty().addListener((ObservableValue<? extends Number> observableValue, Number oldSceneWidth, Number newSceneWidth) -> {
            mainContainer.setMinWidth(newSceneWidth.doubleValue());
            mainContainer.setMaxWidth(newSceneWidth.doubleValue());
        });
        // Same pinning for height.
        scene.heightProperty().addListener((ObservableValue<? extends Number> observableValue, Number oldSceneHeight, Number newSceneHeight) -> {
            mainContainer.setMinHeight(newSceneHeight.doubleValue());
            mainContainer.setMaxHeight(newSceneHeight.doubleValue());
        });
        scene.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneWidth, Number newSceneWidth) {

            }
        });
        scene.heightProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneHeight, Number newSceneHeight) {

            }
        });
        scene.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
        });
    }

    public static void main(String[] args) {
        launch(args);

    }

    /**
     * The close handler can fire while the event is still being processed, so the hide or exit is
     * deferred with runLater. The window is hidden only while the tray holds an icon to open it
     * again.
     */
    private void hide(final Stage stage) {
        Platform.runLater(() -> {
            if (SystemTray.isSupported() && SystemTray.getSystemTray().getTrayIcons().length > 0) {
                stage.hide();
            } else {
                System.exit(0);
            }
        });
    }

    /**
     * Runs on the AWT thread. Every action that touches the stage is passed back to the FX thread
     * with Platform.runLater.
     */
    private void addAppToTray() {
        try {
            // ensure awt toolkit is initialized.
            Toolkit.getDefaultToolkit();
            // app requires system tray support, just exit if there is no support.
            if (!SystemTray.isSupported()) {
                // Platform.exit is used here, but with implicit exit disabled the AWT side may
                // keep the process alive.
                System.out.println("No system tray support, application exiting.");
                Platform.exit();
                return;
            }
            // set up a system tray icon.
            SystemTray tray = SystemTray.getSystemTray();
            // Read from the classpath. A missing resource makes ImageIO.read fail, and the code
            // below does not handle that case.
            java.awt.Image image = ImageIO.read(Lorrelio.class.getResourceAsStream(iconImageLoc));
            TrayIcon trayIcon = new TrayIcon(image);
            // if the user double-clicks on the tray icon, show the main app stage.
            trayIcon.addActionListener(event -> Platform.runLater(this::showStage));
            // if the user selects the default menu item (which includes the app name),
            // show the main app stage.
            MenuItem openItem = new MenuItem("Open LorreLio");
            openItem.addActionListener(event -> Platform.runLater(this::showStage));
            // the convention for tray icons seems to be to set the default icon for opening
            // the application stage in a bold font.
            MenuItem closeItem = new MenuItem("Exit");
            closeItem.addActionListener(event -> Platform.runLater(this::closeApp));
            // Font.decode(null) returns the default dialog font, which is then bolded to mark the
            // default menu entry.
            java.awt.Font defaultFont = java.awt.Font.decode(null);
            java.awt.Font boldFont = defaultFont.deriveFont(java.awt.Font.BOLD);
            openItem.setFont(boldFont);
            // to really exit the application, the user must go to the system tray icon
            // and select the exit option.
            // setup the popup menu for the application.
            final PopupMenu popup = new PopupMenu();
            popup.add(openItem);
            popup.add(closeItem);
            trayIcon.setPopupMenu(popup);
            // set the AWT tray icon properties.
            trayIcon.setToolTip("LorreLio");

            // Queued again so the balloon is shown after the icon has been added to the tray by
            // the call below.
            SwingUtilities.invokeLater(() -> trayIcon.displayMessage("Welcome to LorreLio",
                    "Support your customer request wherever you are.", TrayIcon.MessageType.NONE));
            // add the application tray icon to the system tray.
            tray.add(trayIcon);
        } catch (AWTException | IOException e) {
            // Tray failures are only logged. The window stays usable, and closing it then exits,
            // as there is no tray icon to open it again.
            System.out.println("Unable to init system tray");
        }
    }

    /**
     * The null check covers tray clicks that arrive before start has stored the stage.
     */
    private void showStage() {
        if (stage != null) {
            stage.show();
            stage.toFront();
        }
    }

    /**
     * Exits the whole JVM, including the AWT thread that Platform.exit alone would leave running.
     */
    private void closeApp() {
        System.exit(0);
    }
}
