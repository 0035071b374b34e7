package lorrelio.utill;

import lorrelio.utill.datamodel.UserData;

import javafx.stage.Stage;

/**
 * State shared by every screen through the one instance Lorrelio.appData: the logged-in user and
 * the main stage. BASE_URL is the chat server's web service address.
 */
public class AppData {

    public static String BASE_URL = "";
    /**
     * Sent with every call to the chat web service.
     */
    public static final String APPKEY = "lorrelio-desktop";

    private int userId;
    private UserData userData;
    private Stage stage;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public UserData getUserData() {
        return userData;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }

    public Stage getStage() {
        return stage;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }
}
