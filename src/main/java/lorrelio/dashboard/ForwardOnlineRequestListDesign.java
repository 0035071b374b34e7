/*
 * A row in the list of incoming chat requests, loaded from FXML with this object as controller. It
 * shows the visitor's name, department tag, message, assigned agent and two avatars. setInfo must
 * run first, because it stores the resource bundle, the dashboard's shared waiting box, the
 * dashboard controller and the request data that clicking Accept and showAlert rely on. Clicking
 * the Accept label sends an accept request for this request's id to AppData.BASE_URL. A success is
 * handed back to DashBoardController.acceptedNewOnlineRequest, and every error opens a separate
 * alert window.
 */
package lorrelio.dashboard;

import lorrelio.Lorrelio;
import lorrelio.utill.AppData;
import lorrelio.utill.ImageLoader;
import lorrelio.utill.RestClient;
import lorrelio.utill.datamodel.OnlineData;
import lorrelio.utill.datamodel.RequestAcceptResponse;

import com.jfoenix.controls.JFXButton;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class ForwardOnlineRequestListDesign {

    /**
     * Waiting indicator owned by the dashboard and passed in through setInfo, so showing or hiding
     * it here affects the dashboard view.
     */
    private HBox hBoxWaiting;

    @FXML
    private AnchorPane anchorPaneMain;
    @FXML
    private Label lableName;
    @FXML
    private Label lableAccept;
    @FXML
    private Label lableDepartment;
    @FXML
    private Label lableMessage;
    @FXML
    private Label lableAgentName;
    @FXML
    private Label labelImagePlaceHolder;
    @FXML
    private Label labelForward;
    @FXML
    private Label labelImagePlaceHolderAgent;
    @FXML
    private ImageView imageViewUser;
    @FXML
    private ImageView imageViewAgentUser;

    private OnlineData onlineData;

    AppData appData = Lorrelio.appData;
    private DashBoardController context;

    private ResourceBundle lngBndl;

    public ForwardOnlineRequestListDesign() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("ForwardOnlineRequestListCell.fxml"));
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException e) {
            // Unlike the chat cells, a failed FXML load is rethrown unchecked, so construction
            // fails instead of leaving null fields.
            throw new RuntimeException(e);
        }
    }

    public void setInfo(OnlineData onlineData, DashBoardController context, HBox hBoxWaiting, ResourceBundle lngBndl) {
        this.lngBndl = lngBndl;
        
        // Button captions come from the bundle keys "btn_forward" and "btn_accept"; only the
        // Accept label gets a click handler here.
        labelForward.setText(lngBndl.getString("btn_forward"));
        lableAccept.setText(lngBndl.getString("btn_accept"));
        this.hBoxWaiting = hBoxWaiting;
        this.context = context;
        this.onlineData = onlineData;
        lableName.setText(onlineData.getName());
        lableDepartment.setText(onlineData.getTagName());
        lableMessage.setText(onlineData.getMessage());
        lableAgentName.setText(onlineData.getAgentName());

        lableAccept.setOnMouseClicked(e -> {
            requestAccept();
        });

        // Both avatars are set only while the visitor image view is empty; each falls back to an
        // uppercased initial, which needs a non-empty name, clipped to a 60-pixel circle (radius
        // 30 centred at 30,30).
        if (imageViewUser.getImage() == null) {

            ImageLoader imageLoader = new ImageLoader();

            if (!onlineData.getProfilePic().isEmpty()) {

                imageLoader.displayImage(imageViewUser, onlineData.getProfilePic());
                Circle glass = new Circle(30, 30, 30);
                imageViewUser.setClip(glass);
            } else {

                labelImagePlaceHolder.setText(onlineData.getName().substring(0, 1).toUpperCase());
                labelImagePlaceHolder.setStyle("-fx-background-color: " + onlineData.getBgColor() + "; -fx-text-fill: white;-fx-font-size:30px;");
                Circle glassPH = new Circle(30, 30, 30);
                labelImagePlaceHolder.setClip(glassPH);
            }

            if (!onlineData.getAgentProfilePic().isEmpty()) {
                imageLoader.displayImage(imageViewAgentUser, onlineData.getAgentProfilePic());
                Circle glass = new Circle(30, 30, 30);
                imageViewAgentUser.setClip(glass);
            } else {

                labelImagePlaceHolderAgent.setText(onlineData.getAgentName().substring(0, 1).toUpperCase());
                // The agent placeholder reuses the request's own background colour, so both
                // initials share one colour.
                labelImagePlaceHolderAgent.setStyle("-fx-background-color: " + onlineData.getBgColor() + "; -fx-text-fill: white;-fx-font-size:30px;");
                Circle glassPH = new Circle(30, 30, 30);
                labelImagePlaceHolderAgent.setClip(glassPH);
            }

        }
    }

    private void requestAccept() {

        // Shown before the call is built so the user sees progress at once; the callback or the
        // catch below hides it again.
        hBoxWaiting.setVisible(true);

        try {

            // Sends the request id and AppData.APPKEY to the base URL stored when the server URL
            // was validated.
            Call<RequestAcceptResponse> call = new RestClient(AppData.BASE_URL).get().acceptRequest(onlineData.getId(), AppData.APPKEY);
            call.enqueue(new Callback<RequestAcceptResponse>() {
                @Override
                public void onResponse(Response<RequestAcceptResponse> response, Retrofit retrofit) {

                    RequestAcceptResponse acceptResponse = response.body();

                    // The waiting box is hidden on every reply; a reply without a body, as on an
                    // HTTP error, is shown as an error.
                    hBoxWaiting.setVisible(false);

                    // An empty error string in a non-null body means the request was accepted and
                    // the dashboard takes over; otherwise the alert shows the server's error, or
                    // for a missing body the HTTP status message.
                    if (acceptResponse != null && acceptResponse.getError().isEmpty()) {

                        context.acceptedNewOnlineRequest(onlineData);
                    } else {
                        showAlert(acceptResponse == null ? response.message() : acceptResponse.getError());
                    }

                }

                @Override
                public void onFailure(Throwable throwable) {
                    hBoxWaiting.setVisible(false);
                    // Network failures show the throwable's own message, which may be null and
                    // then leaves the alert text empty.
                    showAlert(throwable.getMessage());

                }
            });
        } catch (Exception e) {
            hBoxWaiting.setVisible(false);
            showAlert(e.getMessage());
        }
    }

    public AnchorPane getAnchorPane() {
        return anchorPaneMain;
    }

    /**
     * Runs on the JavaFX application thread via Platform.runLater and hides the waiting box again.
     * It then opens a new window each time with texts from the bundle keys "text_alert", "text_ok"
     * and "text_warning".
     */
    public void showAlert(String message) {

        Platform.runLater(() -> {
            hBoxWaiting.setVisible(false);

            StackPane stackPane = new StackPane();
            // The fully transparent 10-pixel padding around the box gives its 10-pixel drop shadow
            // room to draw.
            stackPane.setStyle("-fx-padding: 10 10 10 10;"
                    + "-fx-background-color: rgba(255,255,255,0.0);");

            VBox vBox = new VBox(20);
            vBox.setStyle("-fx-padding: 24 16 16 24;"
                    + "    -fx-background-color: white;\n"
                    + "    -fx-border-radius: 2px;\n"
                    + "    -fx-background-radius: 5px;\n"
                    + "    -fx-border-radius: 5px;\n"
                    + "    -fx-font-family: DroidSans;\n"
                    + "    -fx-effect: dropshadow( three-pass-box , rgba(0,0,0,0.6) , 10, 0.0 , 0 , 1 );");

            HBox hBox = new HBox();
            hBox.setAlignment(Pos.BOTTOM_RIGHT);

            JFXButton btnOk = new JFXButton(lngBndl.getString("text_ok"));

            hBox.getChildren().addAll(btnOk);
            Label textTitle = new Label(lngBndl.getString("text_alert"));
            textTitle.setStyle("    -fx-font-size:20px;\n"
                    + "    -fx-text-fill: #111111;\n");
            Label textMessage = new Label(message);
            textMessage.setMaxWidth(370);
            textMessage.setWrapText(true);
            textMessage.setStyle("    -fx-font-size:16px;\n"
                    + "    -fx-text-fill: #484848;");

            btnOk.setStyle("    -fx-padding: 2 24 2 24 ;\n"
                    + "    -fx-font-size:16px;\n"
                    + "    -fx-button-type: RAISED;\n"
                    + "    -fx-background-color: #FFFFFF;\n"
                    + "    -fx-text-fill: #E7333C;\n");

            btnOk.setMinHeight(28);
            btnOk.setMaxHeight(28);
            vBox.setMinWidth(398);
            vBox.setMaxWidth(398);

            vBox.getChildren().addAll(textTitle, textMessage, hBox);

            Stage dialogStage = new Stage();
            dialogStage.setTitle(lngBndl.getString("text_warning"));
            // Set the icon
            dialogStage.getIcons().add(new Image(Lorrelio.class.getResource("/resource/images/icon_128.png").toExternalForm()));
            // A transparent stage style together with the transparent scene fill below shows only
            // the rounded white box and its shadow, with no window frame.
            dialogStage.initStyle(StageStyle.TRANSPARENT);
            stackPane.getChildren().addAll(vBox);
            Scene scene = new Scene(stackPane);

            //transparent scene
            scene.setFill(Color.TRANSPARENT);

            dialogStage.setScene(scene);
            dialogStage.show();

            dialogStage.setResizable(false);

            // Ok closes only this alert's own stage; each call gets its own stage.
            btnOk.setOnAction((t) -> {
                dialogStage.close();
            });

        });
    }

    /**
     * Removes the two counter style classes; nodes without them are left unchanged.
     */
    public void removeAllStyle(Node n) {
        n.getStyleClass().removeAll(
                "comment-counter-unread",
                "comment-counter-read"
        );
    }

}
