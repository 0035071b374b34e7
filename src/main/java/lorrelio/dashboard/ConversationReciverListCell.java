/*
 * A chat row for a received message, loaded from an FXML file with this object as its controller,
 * which exposes its root pane through getAnchorPane. setInfo fills it from a live message and
 * setInfoOffline from a stored one. Both methods set the text and an avatar clipped to a 54-pixel
 * circle (radius 27 centred at 27,27). The avatar is set only while the image view is still empty.
 * Where no profile picture exists, setInfo instead shows the uppercased first letter of the
 * sender's name on their background colour.
 */
package lorrelio.dashboard;

import lorrelio.utill.ImageLoader;
import lorrelio.utill.datamodel.ChatMessageData;
import lorrelio.utill.datamodel.OfflineMessageData;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.shape.Circle;

public class ConversationReciverListCell {

    @FXML
    private AnchorPane anchorPaneMain;
    @FXML
    private Label labelImagePlaceHolder;
    @FXML
    private Label commentText;
    @FXML
    private ImageView imageViewCommentUser;

    /**
     * A failed FXML load is only printed, which leaves the injected fields null and makes later
     * setInfo calls fail.
     */
    public ConversationReciverListCell() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("CommnetCellReceiver.fxml"));
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
    }

    public void setInfo(ChatMessageData commentData) {

        commentText.setText(commentData.getChatMessage());
        // Skips the avatar entirely if the view already holds an image, so a cell keeps the first
        // avatar it was given.
        if (imageViewCommentUser.getImage() == null) {
            if (!commentData.getProfilePic().isEmpty()) {
                ImageLoader imageLoader = new ImageLoader();
                imageLoader.displayImage(imageViewCommentUser, commentData.getProfilePic());
                Circle glass = new Circle(27, 27, 27);
                imageViewCommentUser.setClip(glass);
            } else {
                // Needs a non-empty name, since substring(0, 1) takes its first character.
                labelImagePlaceHolder.setText(commentData.getName().substring(0, 1).toUpperCase());
                labelImagePlaceHolder.setStyle("-fx-background-color: " + commentData.getBgColor() + "; -fx-text-fill: white;-fx-font-size:22px;");
                Circle glassPH = new Circle(27, 27, 27);
                labelImagePlaceHolder.setClip(glassPH);
            }
        }
    }

    public AnchorPane getAnchorPane() {
        return anchorPaneMain;
    }

    /**
     * Unlike setInfo, this always loads the profile picture and has no letter-placeholder
     * fallback.
     */
    void setInfoOffline(OfflineMessageData commentData) {
        commentText.setText(commentData.getMessage());
        if (imageViewCommentUser.getImage() == null) {
            ImageLoader imageLoader = new ImageLoader();
            imageLoader.displayImage(imageViewCommentUser, commentData.getProfilePic());
            Circle glass = new Circle(27, 27, 27);
            imageViewCommentUser.setClip(glass);
        }
    }
}
