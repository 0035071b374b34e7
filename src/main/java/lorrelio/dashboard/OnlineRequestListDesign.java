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

    private OnlineData teamData;
    private DashBoardController context;

    public OnlineRequestListDesign() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("OnlineRequestListCell.fxml"));
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void setInfo(OnlineData teamData, DashBoardController context, HBox hBoxWaiting, ResourceBundle lngBndl) {
        this.teamData = teamData;
        this.context = context;
        this.hBoxWaiting = hBoxWaiting;
        lableAccept.setText(lngBndl.getString("btn_accept"));
        lableName.setText(teamData.getName());
        lableDepartment.setText(teamData.getTagName());
        lableMessage.setText(teamData.getMessage());
        lableAccept.setOnMouseClicked(e -> requestAccept());
        if (!teamData.getProfilePic().isEmpty()) {
            new ImageLoader().displayImage(imageViewUser, teamData.getProfilePic());
            imageViewUser.setClip(new Circle(30, 30, 30));
        } else {
            labelImagePlaceHolder.setText(teamData.getName().substring(0, 1).toUpperCase());
            labelImagePlaceHolder.setStyle("-fx-background-color: " + teamData.getBgColor() + "; -fx-text-fill: white;-fx-font-size:30px;");
            labelImagePlaceHolder.setClip(new Circle(30, 30, 30));
        }
    }

    private void requestAccept() {
        hBoxWaiting.setVisible(true);
        Call<RequestAcceptResponse> call = new RestClient(AppData.BASE_URL).get().acceptRequest(teamData.getId(), AppData.APPKEY);
        call.enqueue(new Callback<RequestAcceptResponse>() {
            @Override
            public void onResponse(Response<RequestAcceptResponse> response, Retrofit retrofit) {
                RequestAcceptResponse acceptResponse = response.body();
                hBoxWaiting.setVisible(false);
                if (acceptResponse != null && acceptResponse.getError().isEmpty()) {
                    context.acceptedNewOnlineRequest(teamData);
                } else {
                    context.showAlert(acceptResponse == null ? response.message() : acceptResponse.getError());
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                hBoxWaiting.setVisible(false);
                context.showAlert(throwable.getMessage());
            }
        });
    }

    public AnchorPane getAnchorPane() {
        return anchorPaneMain;
    }
}
