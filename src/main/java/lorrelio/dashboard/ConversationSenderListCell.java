/*
 * A chat row for a message the user sent, loaded from an FXML file with this object as controller
 * and exposed through getAnchorPane. The two setInfo methods set the text and choose between a
 * normal and a pending bubble style. removeAllStyle runs before each add, so exactly one of the
 * two style classes is left on the label.
 */
package lorrelio.dashboard;

import lorrelio.utill.datamodel.ChatMessageData;
import lorrelio.utill.datamodel.OfflineMessageData;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

public class ConversationSenderListCell {
    @FXML
    private AnchorPane anchorPaneMain;
    @FXML
    private Label commentText;

    public ConversationSenderListCell() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("CommnetCelSender.fxml"));
        fxmlLoader.setController(this);
        
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * A message id of 0 gets the pending style; any other id gets the normal sender style.
     */
    public void setInfo(ChatMessageData commentData) {

        commentText.setText(commentData.getChatMessage());
        if (commentData.getId() == 0) {
            removeAllStyle(commentText);
            commentText.getStyleClass().add("comment-box-field-sender-pending");
        } else {
            removeAllStyle(commentText);
            commentText.getStyleClass().add("comment-box-field-sender");
        }
    }

    public void setInfoOffline(OfflineMessageData commentData) {
        commentText.setText(commentData.getMessage());

        // Normal style when the current id matches the message id or is 0, pending otherwise:
        // currentId 5 with id 5 gives the normal style, currentId 5 with id 3 gives pending.
        if (commentData.getCurrentId() == commentData.getId() || commentData.getCurrentId() == 0) {
            removeAllStyle(commentText);
            commentText.getStyleClass().add("comment-box-field-sender");
        } else {
            removeAllStyle(commentText);
            commentText.getStyleClass().add("comment-box-field-sender-pending");
        }

    }

    public AnchorPane getAnchorPane() {
        return anchorPaneMain;
    }

    /**
     * Clears both sender style classes so repeated calls on a reused cell never leave the two
     * classes together.
     */
    public void removeAllStyle(Node n) {
        n.getStyleClass().removeAll(
                "comment-box-field-sender-pending",
                "comment-box-field-sender"
        );
    }

}
