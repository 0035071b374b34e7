/*
 * Runs the login screen. It checks the email and password from the form, triggered by the Login
 * button or by Enter in either field, then sends an asynchronous authenticate request built from
 * AppData.BASE_URL and AppData.APPKEY. On success it picks a background colour, stores the user in
 * the local database if "remember me" is checked, and puts the user in the shared AppData. It then
 * switches to the dashboard through the ScreensController passed in by setScreenParent. On failure
 * it shows a dialog. initialize must run first, because it loads the language bundle that
 * showAlert reads and creates the database helper.
 */
package lorrelio;

import lorrelio.utill.AppData;
import lorrelio.utill.DataBaseHelper;
import lorrelio.utill.RestClient;
import lorrelio.utill.datamodel.UserData;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXPasswordField;
import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * FXML Controller class
 *
 */
public class LoginViewController implements Initializable, ControlledScreen {

    /**
     * Set through setScreenParent. A successful login uses it to load and show the dashboard, so
     * it must be set before any login succeeds.
     */
    ScreensController myController;
    @FXML
    private JFXTextField textfieldEmail;
    @FXML
    private JFXPasswordField passwordFiledPassword;
    @FXML
    private JFXCheckBox checkBoxRememberMe;
    @FXML
    private Button btnLogin;
    @FXML
    private HBox hBoxWaiting;
    private String emailAddress = "";
    private String password = "";
    private Stage stage;
    private String message = "";
    private final String emailreg = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * The same AppData instance as Lorrelio, so user data set here is visible to later screens.
     */
    private AppData appData = Lorrelio.appData;
    /**
     * Created in initialize and used only in the success callback when "remember me" is checked.
     */
    private DataBaseHelper dataBaseHelper;
    /**
     * Loaded by changeLanguage. showAlert reads its title and button text from here, so an alert
     * before initialize would fail.
     */
    private ResourceBundle lngBndl;
    @FXML
    private JFXDialog dialog;
    @FXML
    private JFXDialogLayout dialogLay;
    @FXML
    private StackPane mainStackpane;


    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Must run before any alert is shown, because it loads lngBndl.
        changeLanguage("en");
        setListener();
        dataBaseHelper = new DataBaseHelper();
    }

    private void changeLanguage(String langCode) {
        // Loads the resource.lang bundle for language langCode with country "EN". getString throws
        // MissingResourceException for any key that is not present.
        lngBndl = ResourceBundle.getBundle("resource.lang", new Locale(langCode, "EN"));
        textfieldEmail.setPromptText(lngBndl.getString("prompt_email"));
        passwordFiledPassword.setPromptText(lngBndl.getString("prompt_password"));
        checkBoxRememberMe.setText(lngBndl.getString("chb_remember"));
        btnLogin.setText(lngBndl.getString("btn_login"));
    }

    @FXML
    public void login() {
        stage = (Stage) textfieldEmail.getScene().getWindow();
        emailAddress = textfieldEmail.getText();
        password = passwordFiledPassword.getText();
        // Only an exactly empty string matches here. Whitespace-only input moves on to the regex,
        // which rejects it.
        if (emailAddress.equalsIgnoreCase("")) {
            textfieldEmail.requestFocus();
            message = "Email must required !!!";
        } else if (!emailAddress.matches(emailreg)) {
            textfieldEmail.requestFocus();
            message = "Invalid emial Address !!!";
        } else if (password.equalsIgnoreCase("")) {
            passwordFiledPassword.requestFocus();
            passwordFiledPassword.setFocusTraversable(true);
            message = "Password must required !!!";
        } else if (password.length() < 6) {
            passwordFiledPassword.requestFocus();
            message = "password must 6 char long !!!";
        } else {
            login(emailAddress, password);
        }
    }

    /**
     * Shows the waiting indicator and returns as soon as the call is queued; the result arrives
     * later in one of the callback methods.
     */
    private void login(String email, String password) {
        try {
            hBoxWaiting.setVisible(true);
            // Builds a new client on each attempt from the current BASE_URL, which Lorrelio.start
            // reads from the database.
            Call<UserData> call = new RestClient(AppData.BASE_URL).get().authenticate(
                    email, password, AppData.APPKEY);
            call.enqueue(new Callback<UserData>() {
                @Override
                public void onResponse(final Response<UserData> response, Retrofit retrofit) {
                    final UserData userData = response.body();
                    // Success needs both a body and an empty error string. A missing body is
                    // reported as a network problem, and a non-empty error is shown as it is.
                    if (userData != null && userData.getError().isEmpty()) {
                        // One colour is used for both the stored row and the in-memory user, so
                        // the two stay the same.
                        String bgColor = getBackgroundColor();
                        if (checkBoxRememberMe.isSelected()) {
                            // The stored user is deleted before the new one is added, so the new
                            // login replaces it. Lorrelio.start reads it back with getUserDetail
                            // to open the dashboard directly on the next launch.
                            dataBaseHelper.deleteUser();
                            dataBaseHelper.addUser(userData.getId(), userData.getDisplayName(),
                                    userData.getProfilePic(), email, bgColor);
                        }
                        // Set before the dashboard is loaded, so the dashboard screen finds the
                        // user already in AppData.
                        appData.setUserId(userData.getId());
                        userData.setBgColor(bgColor);
                        appData.setUserData(userData);
                        hBoxWaiting.setVisible(true);
                        // The screen is loaded before setScreen switches to it, the same order
                        // Lorrelio.start uses.
                        myController.loadScreen(Lorrelio.screenDashBoardId, Lorrelio.screenDashBoardFile);
                        myController.setScreen(Lorrelio.screenDashBoardId);
                    } else {
                        // Runs on the FX thread through runLater, because UI nodes are changed
                        // here.
                        Platform.runLater(() -> hBoxWaiting.setVisible(false));
                        if (userData == null) {
                            showAlert("Please check your network connection and try again.");
                        } else {
                            showAlert(userData.getError());
                        }
                    }

                }

                @Override
                public void onFailure(Throwable t) {
                    // A failed transport gets the same message as a response with no body.
                    showAlert("Please check your network connection and try again.");
                    Platform.runLater(() -> hBoxWaiting.setVisible(false));
                }
            });
        } catch (Exception ex) {
            // This only catches errors raised while building or queuing the call. Errors inside
            // the callbacks happen later and are not caught here.
            Platform.runLater(() -> hBoxWaiting.setVisible(false));
            System.err.println("Exception" + ex.getMessage());
            showAlert(ex.getMessage());
        }
    }


    @Override
    public void setScreenParent(ScreensController screenParent) {
        myController = screenParent;
    }

    /**
     * Returns one colour picked at random from a fixed palette of 26, so each login can get a
     * different colour.
     */
    private String getBackgroundColor() {
        String colors[] = new String[]{"#f16364", "#f58559", "#f9a43e", "#e4c62e", "#67bf74",
                "#59a2be", "#2093cd", "#ad62a7", "#805781", "#e57373", "#f06292", "#a1887f", "#ba68c8",
                "#9575cd", "#7986cb", "#64b5f6", "#4fc3f7", "#4dd0e1", "#4db6ac", "#81c784", "#aed581",
                "#ff8a65", "#d4e157", "#ffd54f", "#ffb74d", "#90a4ae"};

        // Math.random() is in [0, 1), so the index ranges over the whole palette, 0 to 25.
        return colors[(int) (Math.random() * colors.length)];

    }


    /**
     * Pressing Enter in either field runs the same checks and request as the Login button.
     */
    private void setListener() {
        textfieldEmail.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                login();
            }
        });
        passwordFiledPassword.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                login();
            }
        });
    }

    /**
     * All the work runs inside runLater, so this can be called from callback threads. It also
     * hides the waiting indicator, so callers don't need to.
     */
    public void showAlert(final String error) {

        Platform.runLater(() -> {
            hBoxWaiting.setVisible(false);
            VBox vBox = new VBox(20);
            vBox.setStyle("" +
                    "    -fx-background-color: white;\n" +
                    "    -fx-border-radius: 2px;\n" +
                    "    -fx-background-radius: 5px;\n" +
                    "    -fx-border-radius: 5px;\n" +
                    "    -fx-font-family: DroidSans;\n" +
                    "");
            HBox hBox = new HBox();
            hBox.setAlignment(Pos.BOTTOM_RIGHT);
            JFXButton btnOk = new JFXButton(lngBndl.getString("text_ok"));
            hBox.getChildren().addAll(btnOk);
            Label textTitle = new Label(lngBndl.getString("text_alert"));
            textTitle.setStyle("" +
                    "    -fx-font-size:20px;\n" +
                    "    -fx-text-fill: #111111;\n" +
                    "");
            Label textMessage = new Label(error);
            textMessage.setMaxWidth(370);
            textMessage.setWrapText(true);
            textMessage.setStyle("" +
                    "    -fx-font-size:16px;\n" +
                    "    -fx-text-fill: #484848;");

            btnOk.setStyle("" +
                    "    -fx-padding: 2 24 2 24 ;\n" +
                    "    -fx-font-size:16px;\n" +
                    "    -fx-button-type: RAISED;\n" +
                    "    -fx-background-color: #FFFFFF;\n" +
                    "    -fx-text-fill: #E7333C;\n" +
                    "");
            btnOk.setMinHeight(28);
            btnOk.setMaxHeight(28);
            vBox.setMinWidth(398);
            vBox.setMaxWidth(398);
            vBox.getChildren().addAll(textTitle, textMessage, hBox);
            // Cleared first so that repeated alerts replace the old content instead of piling up
            // in the layout.
            dialogLay.getChildren().clear();
            dialogLay.getChildren().addAll(vBox);
            dialog.setTransitionType(JFXDialog.DialogTransition.CENTER);
            dialog.show(mainStackpane);
            btnOk.setOnAction(event -> dialog.close());
        });
    }


    /**
     * Fades the field's opacity from 1 to 0 over 50 ms. At the end it sets the text, then fades
     * from 0 back to 1 over another 50 ms, so the text changes while the field is invisible.
     */
    private void displyMessage(TextField labelMessageEmail, String message) {
        final DoubleProperty opacity = labelMessageEmail.opacityProperty();
        Timeline fade = new Timeline(
                new KeyFrame(Duration.ZERO, new KeyValue(opacity, 1.0)),
                new KeyFrame(new Duration(50), event -> {
                    labelMessageEmail.setText(message);

                    Timeline fadeIn = new Timeline(
                            new KeyFrame(Duration.ZERO, new KeyValue(opacity, 0.0)),
                            new KeyFrame(new Duration(50), new KeyValue(opacity, 1.0))
                    );
                    fadeIn.play();
                }, new KeyValue(opacity, 0.0))
        );
        fade.play();
    }

    public void removeAllStyle(Node node) {
        // removeAll drops every copy of either class; a node with neither class is left unchanged.
        node.getStyleClass().removeAll("text-field",
                "text-field-warning");
    }

}
