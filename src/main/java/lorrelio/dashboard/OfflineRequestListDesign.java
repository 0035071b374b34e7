/*
 * Builds and drives one row of the offline request list. The constructor loads
 * OfflineRequestListCell.fxml with this object as its controller, so the @FXML fields exist before
 * setInfo fills them with the requester's name, email, message and either their picture or a
 * coloured initial. Clicking the row asks the REST service about the offline chat and, when it
 * reports no error, passes the same OfflineData to the dashboard's startOfflineConversation; the
 * send-mail button opens the desktop mail client instead. getAnchorPane hands the row's main pane
 * to the caller for placing in a list, and errors appear in a small stage built by showAlert.
 */
package lorrelio.dashboard;

import lorrelio.Lorrelio;
import lorrelio.utill.AppData;
import lorrelio.utill.ImageLoader;
import lorrelio.utill.RestClient;
import lorrelio.utill.datamodel.OfflineChatResponse;
import lorrelio.utill.datamodel.OfflineData;

import com.jfoenix.controls.JFXButton;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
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

public class OfflineRequestListDesign
{

    /**
     * Belongs to the caller and is shared between rows; this row only shows and hides it. Not
     * injected from FXML, it arrives through setInfo.
     */
    private HBox hBoxWaiting;
    @FXML
    private AnchorPane anchorPaneMain;

    @FXML
    private Label lableName;

    @FXML
    private Label labelImagePlaceHolder;

    @FXML
    private Label labelEmail;

    @FXML
    private JFXButton labelConversation;

    @FXML
    private Label lableMessage;

    @FXML
    private ImageView imageViewUser;
    
    private OfflineData offlineData;
    AppData appData = Lorrelio.appData;
    private DashBoardController context;
    private ResourceBundle lngBndl;


    public OfflineRequestListDesign() {
        // Resolved relative to this class's package, so the FXML must sit beside it.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("OfflineRequestListCell.fxml"));
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            // Wrapped so callers need not handle a checked exception; a missing or broken FXML
            // makes construction fail.
            throw new RuntimeException(exception);
        }
    }

    /**
     * Fills the row and wires the send-mail button and the click on the row, which opens the
     * conversation. hBoxWaiting and lngBndl must be set here before startConversation or showAlert
     * can run.
     */
    public void setInfo(final OfflineData offlineData, DashBoardController context, HBox hBoxWaiting, ResourceBundle lngBndl)
    {
        this.lngBndl = lngBndl;
        labelConversation.setText(lngBndl.getString("btn_send_mail"));
        this.hBoxWaiting = hBoxWaiting;
        this.context = context;
        this.offlineData = offlineData;
        lableName.setText(offlineData.getName());
        labelEmail.setText(offlineData.getEmail());
        lableMessage.setText(offlineData.getMessage());
        anchorPaneMain.setOnMouseClicked((MouseEvent event) -> startConversation());
        labelConversation.setOnMouseClicked((MouseEvent event) ->{
            // Consumed, so the click on the button does not also open the conversation.
            event.consume();
            // Off the FX thread: where the desktop offers mail, the call waits inside GLib and
            // would freeze the window.
            new Thread(() -> {
                try {
                    // The address is appended to "mailto:" as is; an address that is not valid URI
                    // text raises URISyntaxException, which is only logged.
                    Desktop.getDesktop().mail(new URI("mailto:"+offlineData.getEmail()));
                } catch (URISyntaxException | IOException ex) {
                    Logger.getLogger(OfflineRequestListDesign.class.getName()).log(Level.SEVERE, null, ex);
                }
            }).start();
            
        });
        // The avatar is filled only while the image view is still empty, so a later setInfo on the
        // same row keeps the first picture.
        if(imageViewUser.getImage() == null)
        {
            if(!offlineData.getImage().isEmpty())
            {
            
                ImageLoader imageLoader = new ImageLoader();
                imageLoader.displayImage(imageViewUser, offlineData.getImage());
                // A circle of radius 30 centred at (30,30) clips the picture to a 60-pixel disc
                // whose bounding square starts at the view's top-left corner.
                Circle glass = new Circle(30.0,30.0,30.0);
                imageViewUser.setClip(glass);
            }
            else
            {
                // Takes the first letter of the name; an empty name leaves the placeholder blank.
                labelImagePlaceHolder.setText(offlineData.getName().isEmpty() ? "" : offlineData.getName().substring(0,1).toUpperCase());
                // The background colour comes from the request data and is inserted into the CSS
                // text unchanged.
                labelImagePlaceHolder.setStyle("-fx-background-color: " + offlineData.getBgColor() + "; -fx-text-fill: white;"
                        + "-fx-font-size:30px;");
                 Circle glassPH = new Circle(30.0,30.0,30.0);
                labelImagePlaceHolder.setClip(glassPH);
            }
            
        }
     }
    
    
    /**
     * Shows the shared waiting indicator, then asks the server for this offline chat by its id;
     * the answer is only checked for an error, and the conversation itself is opened from
     * offlineData.
     */
    private void startConversation()
    {
        hBoxWaiting.setVisible(true);
        try
        {
            Call<OfflineChatResponse> call = new RestClient(AppData.BASE_URL).get().getOfflineChatDetail(
                    offlineData.getId(),
                    AppData.APPKEY);
            call.enqueue(new Callback<OfflineChatResponse>() {
                @Override
                public void onResponse(Response<OfflineChatResponse> response, Retrofit retrofit) {
                    OfflineChatResponse offlineChatResponse = response.body();
                    // This runs on the callback thread rather than through runLater, unlike
                    // showAlert. A reply without a body, as on an HTTP error, is shown as an error.
                    hBoxWaiting.setVisible(false);
                    
                    if(offlineChatResponse != null && offlineChatResponse.getError().isEmpty())
                    {
                        // The dashboard receives the row's own OfflineData, not the response body.
                        context.startOfflineConversation(offlineData);
                        
                    }
                    else
                    {
                        // Without a body the HTTP status message is shown, otherwise the server's
                        // error text.
                        showAlert(offlineChatResponse == null ? response.message() : offlineChatResponse.getError());
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    hBoxWaiting.setVisible(false);

                    showAlert(throwable.getMessage());
                }
            });
        }catch(Exception e){
            hBoxWaiting.setVisible(false);
            showAlert(e.getMessage());
        }
    }
    

    public AnchorPane getAnchorPane()
    {
        // The pane whose click handler setInfo installs; callers place it in their list.
        return anchorPaneMain;
    }
    
    
    /**
     * Each call builds a new borderless, transparent stage on the FX thread with a title, the
     * wrapped message (at most 370 pixels wide) and an OK button that closes it. No modality is
     * set, so the rest of the application stays usable while it is open.
     */
    public void showAlert(String message)
    {
        Platform.runLater(() -> {
            hBoxWaiting.setVisible(false);
                
                StackPane stackPane = new StackPane();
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
                    // Labels come from lngBndl, so setInfo must have run before any alert can be
                    // built.
                    JFXButton btnOk = new JFXButton(lngBndl.getString("text_ok"));
                hBox.getChildren().addAll(btnOk);
                Label textTitle = new Label(lngBndl.getString("text_alert"));
                    textTitle.setStyle("    -fx-font-size:20px;\n"
                            + "    -fx-text-fill: #111111;\n"
                            );
                Label textMessage = new Label(message);
                    textMessage.setMaxWidth(370);
                    textMessage.setWrapText(true);
                    textMessage.setStyle("    -fx-font-size:16px;\n"
                            + "    -fx-text-fill: #484848;");
                btnOk.setStyle("    -fx-padding: 2 24 2 24 ;\n"
                        + "    -fx-font-size:16px;\n"
                        + "    -fx-button-type: RAISED;\n"
                        + "    -fx-background-color: #FFFFFF;\n"
                        + "    -fx-text-fill: #E7333C;\n"
                        );
                btnOk.setMinHeight(28);
                btnOk.setMaxHeight(28);
                vBox.setMinWidth(398);
                vBox.setMaxWidth(398);
                vBox.getChildren().addAll(textTitle,textMessage,hBox); 
                         
                    Stage dialogStage = new Stage();
                        dialogStage.setTitle(lngBndl.getString("text_warning"));
                    // The icon is loaded from the classpath each time, by URL so that Image closes
                    // its stream; if the resource is missing getResource returns null and this throws.
                    dialogStage.getIcons().add(new Image(Lorrelio.class.getResource( "/resource/images/icon_128.png" ).toExternalForm()));
                    // A transparent style and a transparent scene fill let only the white rounded
                    // box and its shadow show, with the 10-pixel padding of stackPane leaving room
                    // for the shadow.
                    dialogStage.initStyle(StageStyle.TRANSPARENT);
                        stackPane.getChildren().addAll(vBox);
                    Scene scene = new Scene(stackPane);
                        scene.setFill(Color.TRANSPARENT);
                    dialogStage.setScene(scene);
                    dialogStage.show();
                    dialogStage.setResizable(false);
                    
                    btnOk.setOnAction((ActionEvent event) -> {
                        dialogStage.close();
                    });
            
        });
    }
    

      

    public void removeAllStyle(Node n)
    {
        // Takes both counter style classes off the given node; classes it does not have are simply
        // ignored by removeAll.
        n.getStyleClass().removeAll("comment-counter-unread", "comment-counter-read");
    }
}
