package lorrelio.utill.notification;

import javafx.animation.PauseTransition;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Desktop notifications: a pane shown in a small window of its own at the bottom right of the
 * screen for a few seconds, so it is seen while the main window is hidden or behind others.
 */
public class Notification {

    private static final double MARGIN = 16;
    private static final Duration SHOWN_FOR = Duration.seconds(6);

    public enum Notifier {
        INSTANCE;

        /**
         * Must run on the FX thread. The window belongs to owner while owner is showing.
         */
        public void notify(AnchorPane pane, Window owner) {
            Stage stage = new Stage(StageStyle.TRANSPARENT);
            if (owner != null && owner.isShowing()) {
                stage.initOwner(owner);
            }
            Scene scene = new Scene(pane);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            stage.setAlwaysOnTop(true);
            stage.show();
            Rectangle2D screen = Screen.getPrimary().getVisualBounds();
            stage.setX(screen.getMaxX() - stage.getWidth() - MARGIN);
            stage.setY(screen.getMaxY() - stage.getHeight() - MARGIN);
            PauseTransition pause = new PauseTransition(SHOWN_FOR);
            pause.setOnFinished(event -> stage.hide());
            pause.play();
        }
    }
}
