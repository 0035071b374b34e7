/*
 * Builds one row for a pending online chat request from its FXML cell and lets the agent accept
 * it. The constructor loads the cell with this object as controller, which fills the @FXML fields.
 * setInfo must then run before the row is clicked, because it stores the request, the dashboard
 * controller and the waiting box that requestAccept uses. Accepting posts the request id and shows
 * the waiting box while the call runs. On success the request goes back to the dashboard through
 * acceptedNewOnlineRequest; otherwise the dashboard shows the error.
 */
package lorrelio.dashboard;

import lorrelio.utill.AppData;
import lorrelio.utill.ImageLoader;
import lorrelio.utill.RestClient;
import lorrelio.utill.datamodel.OnlineData;
import lorrelio.utill.datamodel.RequestAcceptResponse;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.shape.Circle;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * One row in the list of new online requests: the visitor, the department and the first message,
 * with an accept label. Errors are shown in the dashboard's alert.
 */
public class OnlineRequestListDesign {

    /**
     * Not injected from the cell: setInfo hands in the dashboard's waiting box, and requestAccept
     * shows it only while its call is in flight.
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
    private Label labelImagePlaceHolder;
    @FXML
    private ImageView imageViewUser;

    private OnlineData onlineData;
    private DashBoardController context;

    public OnlineRequestListDesign() {
        // A relative name resolves against this class's package, so OnlineRequestListCell.fxml
        // must sit beside this class.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("OnlineRequestListCell.fxml"));
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            // A missing or unreadable cell stops construction here, so no row is ever left with
            // null @FXML fields.
            throw new RuntimeException(e);
        }
    }

    public void setInfo(OnlineData onlineData, DashBoardController context, HBox hBoxWaiting, ResourceBundle lngBndl) {
        this.onlineData = onlineData;
        this.context = context;
        this.hBoxWaiting = hBoxWaiting;
        lableAccept.setText(lngBndl.getString("btn_accept"));
        lableName.setText(onlineData.getName());
        lableDepartment.setText(onlineData.getTagName());
        lableMessage.setText(onlineData.getMessage());
        lableAccept.setOnMouseClicked(e -> requestAccept());
        // A non-empty picture URL goes into the image view, clipped to a 60×60 disc (radius 30
        // centred at 30,30). Otherwise the label shows the name's first letter in upper case, e.g.
        // "anna" gives "A", on the request's background colour. That branch needs a non-empty
        // name.
        if (!onlineData.getProfilePic().isEmpty()) {
            new ImageLoader().displayImage(imageViewUser, onlineData.getProfilePic());
            imageViewUser.setClip(new Circle(30, 30, 30));
        } else {
            labelImagePlaceHolder.setText(onlineData.getName().substring(0, 1).toUpperCase());
            labelImagePlaceHolder.setStyle("-fx-background-color: " + onlineData.getBgColor() + "; -fx-text-fill: white;-fx-font-size:30px;");
            labelImagePlaceHolder.setClip(new Circle(30, 30, 30));
        }
    }

    private void requestAccept() {
        hBoxWaiting.setVisible(true);
        // A new client is built on each click from the current AppData.BASE_URL. Its callbacks run
        // on the FX thread, so they can change the labels and the dashboard directly.
        Call<RequestAcceptResponse> call = new RestClient(AppData.BASE_URL).get().acceptRequest(onlineData.getId(), AppData.APPKEY);
        call.enqueue(new Callback<RequestAcceptResponse>() {
            @Override
            public void onResponse(Response<RequestAcceptResponse> response, Retrofit retrofit) {
                RequestAcceptResponse acceptResponse = response.body();
                hBoxWaiting.setVisible(false);
                // Success needs both a parsed body and an empty error string. With no body, the
                // HTTP status message is shown instead.
                if (acceptResponse != null && acceptResponse.getError().isEmpty()) {
                    context.acceptedNewOnlineRequest(onlineData);
                } else {
                    context.showAlert(acceptResponse == null ? response.message() : acceptResponse.getError());
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // Failures from the network or JSON conversion also hide the waiting box, so both
                // callback paths clear it.
                hBoxWaiting.setVisible(false);
                context.showAlert(throwable.getMessage());
            }
        });
    }

    /**
     * The cell's root node, which is what a list adds to show this row.
     */
    public AnchorPane getAnchorPane() {
        return anchorPaneMain;
    }
}
