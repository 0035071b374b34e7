/*
 * Builds one chat-list row from UserListCell.fxml, with this object as controller so the loader
 * fills the @FXML fields. Construct the row first, then call setInfo. It copies a ChatListData
 * into the labels, styles and shows or hides the unread badge, and chooses between the profile
 * picture and a lettered placeholder. getAnchorPane returns the row's root for placing in a list.
 */
package lorrelio.dashboard;

import lorrelio.utill.ImageLoader;
import lorrelio.utill.datamodel.ChatListData;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.shape.Circle;

/**
 * One row of the recent or history chat list, loaded from UserListCell.fxml with this object as
 * its controller.
 */
public class UserListDesign {

    @FXML
    private AnchorPane anchorPaneMain;
    @FXML
    private Label lableName;
    @FXML
    private Label lableMessage;
    @FXML
    private Label labelUnread;
    @FXML
    private Label labelImagePlaceHolder;
    @FXML
    private ImageView imageViewUser;

    public UserListDesign() {
        // A relative name resolves against this class's package, so the cell file must sit beside
        // this class.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("UserListCell.fxml"));
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            // A missing cell fails construction instead of leaving the labels null.
            throw new RuntimeException(exception);
        }
    }

    /**
     * The unread counter shows only while there are unread messages.
     */
    public void setInfo(ChatListData chatListData) {
        lableName.setText(chatListData.getName());
        lableMessage.setText(chatListData.getChatMessage());
        labelUnread.setText(String.valueOf(chatListData.getUnread()));
        // Both style classes are removed before one is added, so calling setInfo again on the same
        // row never leaves it with both.
        labelUnread.getStyleClass().removeAll("comment-counter-unread", "comment-counter-read");
        // For example, unread 3 gives "comment-counter-unread" and a visible "3"; unread 0 gives
        // "comment-counter-read" and a hidden badge.
        labelUnread.getStyleClass().add(chatListData.getUnread() > 0 ? "comment-counter-unread" : "comment-counter-read");
        labelUnread.setVisible(chatListData.getUnread() > 0);
        // Same choice as the online request row, but as a 50×50 disc (radius 25 centred at 25,25)
        // with a 22px letter. For example, "bob" with no picture shows "B" on bgColor.
        if (!chatListData.getProfilePic().isEmpty()) {
            new ImageLoader().displayImage(imageViewUser, chatListData.getProfilePic());
            imageViewUser.setClip(new Circle(25, 25, 25));
        } else {
            labelImagePlaceHolder.setText(chatListData.getName().substring(0, 1).toUpperCase());
            labelImagePlaceHolder.setStyle("-fx-background-color: " + chatListData.getBgColor() + "; -fx-text-fill: white;-fx-font-size:22px;");
            labelImagePlaceHolder.setClip(new Circle(25, 25, 25));
        }
    }

    public AnchorPane getAnchorPane() {
        return anchorPaneMain;
    }
}
