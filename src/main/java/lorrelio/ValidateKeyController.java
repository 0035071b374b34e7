/*
 * Lets the user enter a server URL and checks it by requesting the server time from that URL plus
 * "/index.php/desktop/". On success it stores the address, reports the domain to a fixed license
 * server and switches to the login screen. The Enter key and the FXML action both go through
 * validateKey, which passes a non-empty entry to validate; validate's success callback chains into
 * notifyDomain. Each failure (a missing or unsuccessful reply, a network error, or an exception
 * while building the call) hides the waiting box and shows an alert through showAlert.
 * setScreenParent must supply the screens controller before a check can end in a screen change.
 */
package lorrelio;

import lorrelio.utill.AppData;
import lorrelio.utill.DataBaseHelper;
import lorrelio.utill.RestClient;
import lorrelio.utill.datamodel.ServerTimeResponse;
import lorrelio.utill.datamodel.ValidateKeyResponse;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class ValidateKeyController implements Initializable, ControlledScreen {

    /**
     * Screens controller received through setScreenParent; it stays null until then and is only
     * used after a successful domain notification.
     */
    ScreensController myController;
    @FXML
    private JFXTextField textfieldKey;
    @FXML
    private HBox hBoxWaiting;

    private final AppData appData = Lorrelio.appData;
    @FXML
    private JFXDialog dialog;
    @FXML
    private JFXDialogLayout dialogLay;
    @FXML
    private StackPane mainStackpane;

    /**
     * Wires the Enter key to validateKey and makes the text field run its validators whenever it
     * loses focus.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        setListener();

        textfieldKey.focusedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldVal, Boolean newVal) -> {
            // newVal is false only when focus leaves the field, so validation never runs while the
            // user is still typing.
            if (!newVal) {
                textfieldKey.validate();
            }
        });

    }

    /**
     * Shared entry point for the FXML action and the Enter key; an empty field only takes back the
     * focus, so no request is sent, while whitespace-only text is not empty and goes on to
     * validate.
     */
    @FXML
    public void validateKey() {
        String key = textfieldKey.getText();
        if (key.equalsIgnoreCase("")) {
            textfieldKey.requestFocus();
        } else {
            validate(key);
        }
    }

    private void validate(String key) {

        try {

            // The waiting box stays visible until a callback or the catch block below hides it.
            hBoxWaiting.setVisible(true);

            // The entered text is used as given and suffixed, so an entry "abc" becomes the base
            // "abc/index.php/desktop/"; an exception raised while building the client or call
            // lands in the catch below.
            Call<ServerTimeResponse> call = new RestClient(key + "/index.php/desktop/").get().getServerTime();

            // enqueue returns at once and the result arrives later in one of the two callbacks, so
            // nothing after this line waits for the check.
            call.enqueue(new Callback<ServerTimeResponse>() {
                @Override
                public void onResponse(Response<ServerTimeResponse> response, Retrofit retrofit) {
                    ServerTimeResponse keyResponse = response.body();

                    // Success needs both a body, which is null on an HTTP error reply, and a
                    // result field equal to "success" ignoring case; anything else is treated as
                    // an invalid URL.
                    if (keyResponse != null && keyResponse.getResult().equalsIgnoreCase("success")) {

                        // The suffixed base URL is both persisted and put in the static
                        // AppData.BASE_URL, which later requests such as accepting a chat request
                        // build their client from.
                        DataBaseHelper baseHelper = new DataBaseHelper();
                        baseHelper.addBaseUrl(key + "/index.php/desktop/");

                        AppData.BASE_URL = key + "/index.php/desktop/";
                        // The raw entry without the "/index.php/desktop/" suffix is what gets
                        // reported as the domain.
                        notifyDomain(key);

                    } else {
                        // Hiding the box is posted to the JavaFX application thread with
                        // Platform.runLater, as showAlert does with its dialog.
                        Platform.runLater(() -> {
                            hBoxWaiting.setVisible(false);
                        });
                        showAlert("The URL you have entered might be invalid. Please cross check the same to confirm.");
                    }

                }

                @Override
                public void onFailure(Throwable throwable) {

                    showAlert("The URL you have entered might be invalid. Please cross check the same to confirm.");

                    Platform.runLater(() -> {
                        hBoxWaiting.setVisible(false);
                    });

                }
            });

        } catch (Exception ex) {

            Platform.runLater(() -> {
                hBoxWaiting.setVisible(false);
            });

            System.err.println("Exception" + ex.getMessage());
            showAlert("Invalid URL ");
        }

    }

    // Reports the validated domain and moves on to the login screen on success
    private void notifyDomain(String domain) {

        try {

            hBoxWaiting.setVisible(true);
            Call<ValidateKeyResponse> call = new RestClient("http://license-server.example/").get().notifyDomain(domain, "notify", AppData.APPKEY);

            call.enqueue(new Callback<ValidateKeyResponse>() {
                @Override
                public void onResponse(Response<ValidateKeyResponse> response, Retrofit retrofit) {
                    ValidateKeyResponse keyResponse = response.body();

                    // An empty error string in a non-null body counts as success; the login screen
                    // is loaded under its ID first so that setScreen can switch to it by that ID.
                    if (keyResponse != null && keyResponse.getError().isEmpty()) {

                        myController.loadScreen(Lorrelio.screenLoginID, Lorrelio.screenLoginFile);
                        myController.setScreen(Lorrelio.screenLoginID);

                    } else {
                        Platform.runLater(() -> {
                            hBoxWaiting.setVisible(false);
                        });
                        showAlert("The URL you have entered might be invalid. Please cross check the same to confirm.");
                    }

                }

                @Override
                public void onFailure(Throwable throwable) {
                    showAlert("The URL you have entered might be invalid. Please cross check the same to confirm.");

                    Platform.runLater(() -> {
                        hBoxWaiting.setVisible(false);
                    });

                }
            });

        } catch (Exception ex) {

            Platform.runLater(() -> {
                hBoxWaiting.setVisible(false);
            });
            System.err.println("Exception" + ex.getMessage());
            showAlert("Invalid URL ");
        }

    }

    /**
     * Gives this screen the controller it uses later to load and switch to the login screen.
     */
    @Override
    public void setScreenParent(ScreensController screenParent) {
        myController = screenParent;
    }

    /**
     * Lets pressing Enter in the field start the same check as the button.
     */
    private void setListener() {

        textfieldKey.setOnKeyPressed((KeyEvent keyEvent) -> {
            if (keyEvent.getCode().equals(KeyCode.ENTER)) {
                validateKey();
            }
        });
    }

    /**
     * Builds and shows the alert on the JavaFX application thread, so callbacks may call it from
     * any thread; it also makes the text field editable again.
     */
    public void showAlert(String error) {

        Platform.runLater(() -> {
            textfieldKey.setEditable(true);

            VBox vBox = new VBox(20);
            vBox.setStyle(
                    "    -fx-background-color: white;\n"
                    + "    -fx-border-radius: 2px;\n"
                    + "    -fx-background-radius: 5px;\n"
                    + "    -fx-border-radius: 5px;\n"
                    + "    -fx-font-family: DroidSans;\n"
            );

            HBox hBox = new HBox();
            hBox.setAlignment(Pos.BOTTOM_RIGHT);

            JFXButton btnOk = new JFXButton("Ok");

            hBox.getChildren().addAll(btnOk);

            Label textTitle = new Label("Alert");
            textTitle.setStyle("    -fx-font-size:20px;\n"
                    + "    -fx-text-fill: #111111;\n");
            Label textMessage = new Label(error);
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

            // The shared dialog layout is emptied first, so each alert replaces the previous
            // message instead of stacking under it.
            dialogLay.getChildren().clear();
            dialogLay.getChildren().addAll(vBox);

            dialog.setTransitionType(JFXDialog.DialogTransition.CENTER);
            dialog.show(mainStackpane);

            // Ok only closes the dialog; the entered text stays in the field for another try.
            btnOk.setOnAction((t) -> {
                dialog.close();
            });

        });
    }

    /**
     * Fades the field's opacity from 1 to 0 over 50 ms, swaps in the new text at that keyframe,
     * then fades back from 0 to 1 over another 50 ms, so the whole change takes about 100 ms.
     */
    private void displyMessage(TextField labelMessageEmail, String message) {

        final DoubleProperty opacity = labelMessageEmail.opacityProperty();

        Timeline fade = new Timeline(
                new KeyFrame(Duration.ZERO, new KeyValue(opacity, 1.0)),
                new KeyFrame(new Duration(50), (ActionEvent t) -> {
                    labelMessageEmail.setText(message);
                    Timeline fadeIn = new Timeline(
                            new KeyFrame(Duration.ZERO, new KeyValue(opacity, 0.0)),
                            new KeyFrame(new Duration(50), new KeyValue(opacity, 1.0))
                    );
                    fadeIn.play();
                }, new KeyValue(opacity, 0.0)));
        fade.play();
    }

    /**
     * Removing absent classes does nothing, so this can be called on any node.
     */
    public void removeAllStyle(Node n) {
        n.getStyleClass().removeAll(
                "text-field",
                "text-field-warning"
        );
    }

}
