package lorrelio.dashboard;

import lorrelio.Lorrelio;
import lorrelio.ControlledScreen;
import lorrelio.ScreensController;
import lorrelio.utill.AppData;
import lorrelio.utill.DataBaseHelper;
import lorrelio.utill.ImageLoader;
import lorrelio.utill.RestClient;
import lorrelio.utill.datamodel.ChatDetailResponse;
import lorrelio.utill.datamodel.ChatListData;
import lorrelio.utill.datamodel.ChatListResponse;
import lorrelio.utill.datamodel.ChatMessageData;
import lorrelio.utill.datamodel.CurrentUserColor;
import lorrelio.utill.datamodel.OfflineChatResponse;
import lorrelio.utill.datamodel.OfflineData;
import lorrelio.utill.datamodel.OfflineMessageData;
import lorrelio.utill.datamodel.OfflineResponse;
import lorrelio.utill.datamodel.OnlineData;
import lorrelio.utill.datamodel.OnlineListResponse;
import lorrelio.utill.datamodel.ResponseResult;
import lorrelio.utill.datamodel.SendChatResponse;
import lorrelio.utill.datamodel.SendOfflineChatResponse;
import lorrelio.utill.datamodel.ServerTimeResponse;
import lorrelio.utill.datamodel.UserData;
import lorrelio.utill.notification.Notification;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * Serves as the FXML controller, through Initializable, and as a screen managed by
 * ScreensController, through ControlledScreen. The non-static inner cell class for online
 * requests, and the request designs it builds, call back into this instance through
 * DashBoardController.this.
 */
public class DashBoardController implements Initializable, ControlledScreen {

    /**
     * Static, so every instance shares it; setScreenParent sets it and logoutUser uses it to load
     * and show the login screen.
     */
    static ScreensController myController;
    /**
     * Each list in this class has three views of the same data: a plain ArrayList that the code
     * edits, an obj* ObservableList copied from it, and a ListProperty bound to a ListView's
     * items. A refresh builds a new ObservableList and sets it on the property, so the ListView
     * shows the new list and the old list object is left unchanged for comparisons.
     */
    private ArrayList<ChatListData> recentChatUserList = new ArrayList<>();
    private final ListProperty<ChatListData> recentChatUserListProperty = new SimpleListProperty<>();

    private ArrayList<ChatListData> historyChatUserList = new ArrayList<>();
    private final ListProperty<ChatListData> historyChatUserListProperty = new SimpleListProperty<>();

    /**
     * Messages of the open chat, read back from the local store by updateConersation,
     * refreshListView and prepareConversationList, with messages that submitComment adds before
     * the server confirms them.
     */
    private ArrayList<ChatMessageData> conversationList = new ArrayList<>();
    private final ListProperty<ChatMessageData> conversationListProperty = new SimpleListProperty<>();
    /**
     * Keeps a second copy of each message submitted from this dashboard; postMessage takes the
     * last entry back off when there is no connection, so it must stay in step with
     * conversationList.
     */
    private final ArrayList<ChatMessageData> conversationListSender = new ArrayList<>();

    private ArrayList<OnlineData> onlineList = new ArrayList<>();
    private final ListProperty<OnlineData> onlineListProperty = new SimpleListProperty<>();

    private ArrayList<OfflineData> offlineList = new ArrayList<>();
    private final ListProperty<OfflineData> offlineListProperty = new SimpleListProperty<>();

    /**
     * Replies of the open offline request; submitCommentOfflne appends the pending reply here and
     * setOfflineMessageId later swaps in the server's id.
     */
    private ArrayList<OfflineMessageData> offlineConversationList = new ArrayList<>();
    /**
     * Placeholder colours remembered per id: currentUserColor for recent chats, keyed by chat id,
     * and newUserColor for online requests, keyed by request id. A colour is drawn once per id and
     * reused, so a user's placeholder keeps its colour across polls.
     */
    private final ArrayList<CurrentUserColor> currentUserColor = new ArrayList<>();
    private final ArrayList<CurrentUserColor> newUserColor = new ArrayList<>();

    @FXML
    private ToggleButton toggleUser;

    @FXML
    private Label lableLogout;

    @FXML
    private Label labelPanel;

    @FXML
    private Label labelIPAddress;

    @FXML
    private Label labelEmail;

    @FXML
    private Tab tabOpenChat;

    @FXML
    private Tab tabChatHistory;

    @FXML
    private Label labelImagePlaceHolderProfilePic;

    @FXML
    private Label labelImagePlaceHolder;

    @FXML
    private Label lableCurrentUserName;

    @FXML
    private Label labelOnlineRequest;

    @FXML
    private Label labelOflineRequest;

    @FXML
    private ImageView imageViewTypingStaus;

    @FXML
    private ImageView imageViewOthertab;

    @FXML
    private ImageView imageViewStatus;

    @FXML
    private ImageView imageViewOfflineUser;

    @FXML
    private Label lableCurrentOfflineUserName;

    @FXML
    private ListView<ChatListData> listViewRecentUsers;

    @FXML
    private ListView<ChatMessageData> listViewConversation;

    @FXML
    private HBox hBoxWaiting;

    @FXML
    private TextArea textAreaWriteCommentOffliine;

    @FXML
    private VBox vBoxOnLineChatting;

    @FXML
    private HBox hboxMessageBox;

    @FXML
    private ImageView imageViewForwardChat;

    @FXML
    private ImageView imageViewCloseChat;

    @FXML
    private ListView<OfflineMessageData> listViewOffnineConversation;

    @FXML
    private ListView<ChatListData> listViewHistory;

    @FXML
    private ListView<OnlineData> listViewOnlineRequest;

    @FXML
    private ListView<OfflineData> listViewOfflineRequest;

    @FXML
    private VBox vBoxOffLineChatting;

    @FXML
    private ImageView imageViewCurrentUser;

    @FXML
    private Label lableLoginUserName;

    @FXML
    private Button btnOfflineCounter;

    @FXML
    private Button btnOnlineCounter;

    @FXML
    private Label labelNotificationType;

    @FXML
    private Label labelNotificationMessage;

    @FXML
    private ImageView imageViewLoginUser;

    @FXML
    private TextArea textAreaWriteComment;

    @FXML
    private TabPane tabPaneChatUser;

    /**
     * Static so the static cell classes can read the signed-in user's id when they decide between
     * sender and receiver layouts.
     */
    private static final AppData appData = Lorrelio.appData;

    /**
     * Send time of the last message in milliseconds, corrected by timeDiff; it also serves as the
     * client-side key by which setMessageId finds the message once the server replies.
     */
    private long sortOrder = 0;
    /**
     * Id of the open chat, 0 when none is open; getConversationList does nothing unless it is
     * above 0, and getSelectedItem and getHistorySelectedItem use it to restore the highlighted
     * row.
     */
    private int chatSessionId;

    /**
     * The obj* lists start as empty copies of the empty lists above. The notification code
     * compares the list held here before a refresh with the new one, so the first compare after
     * start is against an empty list.
     */
    private ObservableList<ChatMessageData> objConversationList = FXCollections.observableArrayList(conversationList);
    private ObservableList<ChatListData> objRecentChatUserList = FXCollections.observableArrayList(recentChatUserList);
    private ObservableList<OnlineData> objOnlineList = FXCollections.observableArrayList(onlineList);
    private ObservableList<OfflineData> objOfflineList = FXCollections.observableArrayList(offlineList);
    private ObservableList<OfflineMessageData> objOfflineConversationList = FXCollections.observableArrayList(offlineConversationList);
    /**
     * True while the recent tab is shown; getData then polls the recent list, and otherwise the
     * history list.
     */
    private boolean recent = true;
    /**
     * The three view flags are set together by showOnlineRequest, showOfflineRequest and
     * hideOnlineOfflineRequest, so getData and showData know which panel is open.
     */
    private boolean isOnlineRequest = false;
    /**
     * Id of the newest message fetched for the open chat, sent with each getChatDetail call;
     * getConversationList resets it to 0 on a first load, so opening a chat asks from the start.
     */
    private int lastId = 0;
    /**
     * Counts shown in brackets on the request buttons; the notification methods add the number of
     * new entries and acceptedNewOnlineRequest takes one away.
     */
    private int objOnlineListCounter = 0;
    private int objOfflineListCounter = 0;
    private ObservableList<ChatListData> objHistoryChatUserList;
    private boolean isOfflineRequest = false;
    /**
     * True while an offline request's reply thread is shown; getData then fetches that thread and
     * showData reloads it from the store by offlineConversationId.
     */
    private boolean isOfflineConversation;
    private int offlineConversationId;
    /**
     * Local id for replies typed in the offline box. submitCommentOfflne raises it before each
     * reply and passes it to the server, and setOfflineMessageId finds the pending reply by it
     * when the reply comes back.
     */
    private int offlineCurrentId = 1989;
    /**
     * Server clock minus local clock in milliseconds, 0 until getServerTimeDifference succeeds.
     * With a server time of 10,500 and a local time of 10,000 it is 500, and submitComment adds it
     * to the local time.
     */
    private long timeDiff = 0;

    /**
     * One store instance for the whole dashboard; every reply is written here and most views are
     * rebuilt from here rather than from the reply objects.
     */
    private final DataBaseHelper dataBaseHelper = new DataBaseHelper();
    /**
     * The chat shown in the conversation panel, or null. The list click handlers, notification
     * clicks and acceptedNewOnlineRequest set it; openOnlineView and openOfflineView clear it.
     */
    private ChatListData currentUser;
    private OfflineData offlineConversationData;
    /**
     * Which kind of notification was raised last: 1 for an online request, 2 for a chat message, 3
     * for an offline request. The click handler in getNotificationWindow reads it when clicked,
     * not when the pane was built.
     */
    private int notificationType = 0;
    /**
     * The chat that the last message notification announced; a click on that notification opens
     * it.
     */
    private ChatListData notificationUser;
    /**
     * Set by changeLanguage in initialize and read by every placeholder, button caption and dialog
     * built afterwards.
     */
    private ResourceBundle lngBndl;

    /**
     * One dialog and layout serve the forward popup, showAlert and closeConfirm; each clears
     * dialogLay and fills it again, so a later call replaces what an open dialog shows.
     */
    @FXML
    private JFXDialog dialog;

    @FXML
    private JFXDialogLayout dialogLay;

    @FXML
    private StackPane mainStackpane;

    /**
     * The pane of the latest notification; showStage hides its window when the user clicks it.
     */
    AnchorPane mainPaneNotification = new AnchorPane();
    /**
     * Id of the newest reply seen in the open offline thread, 0 until getOfflineConversationData
     * has seen one.
     */
    int replyId = 0;
    /**
     * Comma-separated ids of the requests in the last online-request reply, rebuilt on each reply.
     */
    String onlineRequestIds = "";

    /** The 3-second poll and the keep-alive; logoutUser cancels both. */
    private Timer timer;
    private Timer loginTimer;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Runs first because every later step that builds text reads lngBndl.
        changeLanguage("en");
        Font.loadFont("./resource/Raleway_Medium.ttf", 12);
        lableLoginUserName.setText(appData.getUserData().getDisplayName());
        // With a picture, the image is loaded and clipped to a circle of radius 40 centred at (40,
        // 40), which is an 80-pixel disc.
        if (!appData.getUserData().getProfilePic().isEmpty()) {
            ImageLoader imageLoader = new ImageLoader();
            imageLoader.displayImage(imageViewLoginUser, appData.getUserData().getProfilePic());
            Circle glass = new Circle(40, 40, 40);
            imageViewLoginUser.setClip(glass);
        } else {
            // The placeholder uses the first character of the display name, so that name must not
            // be empty here.
            labelImagePlaceHolderProfilePic.setText(appData.getUserData().getDisplayName().substring(0, 1).toUpperCase());
            labelImagePlaceHolderProfilePic.setStyle("-fx-background-color: " + appData.getUserData().getBgColor() + "; -fx-text-fill: white;-fx-font-size:30px;");
            Circle glass = new Circle(40, 40, 40);
            labelImagePlaceHolderProfilePic.setClip(glass);
        }

        // getRecentUserList only queues a call; prepareRecentUserList binds listViewRecentUsers to
        // recentChatUserListProperty and installs the cell factory, so the reply shows up once the
        // callback sets that property.
        getRecentUserList(false);
        prepareRecentUserList();
        // Fills the local history store; the reply callback then runs prepareHistoryUserList, and
        // prepareHistoryUserList is also called further down for the list already stored.
        getHistoryUserList(false);
        // The first tick comes 5 seconds after this call.
        startTimer();
        // Keep-alive on its own timer, first after 1 second.
        updateLoginUser();
        setTabClickPanel();
        // Until this succeeds, timeDiff is 0 and new messages are stamped with the local clock
        // alone.
        getServerTimeDifference();
        // On ENTER, a field holding only the newline from the key press is cleared; anything else
        // is sent. The key-release handler below then trims the newline the TextArea inserted, and
        // keeps a message that postMessage put back because there was no connection.
        textAreaWriteComment.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                if (textAreaWriteComment.getText().equalsIgnoreCase("\n")) {
                    textAreaWriteComment.setText("");
                } else {
                    submitComment();
                }
            }
        });

        textAreaWriteComment.setOnKeyReleased(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                textAreaWriteComment.setText(textAreaWriteComment.getText().trim());
            }
        });

        // The offline reply box has the same ENTER handling, sending through submitCommentOfflne.
        textAreaWriteCommentOffliine.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                if (textAreaWriteCommentOffliine.getText().equalsIgnoreCase("\n")) {
                    textAreaWriteCommentOffliine.setText("");
                } else {
                    submitCommentOfflne();
                }
            }
        });

        textAreaWriteCommentOffliine.setOnKeyReleased(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                textAreaWriteCommentOffliine.setText(textAreaWriteCommentOffliine.getText().trim());
            }
        });
        // Opens the forward dialog for the chat in chatSessionId.
        imageViewForwardChat.setOnMouseClicked(event -> {
            showForwordRequestPopup();
        });
        // Shows whatever history the local store already holds, before the server reply queued
        // above has arrived.
        prepareHistoryUserList();
        prepareConversationList();
        // Both counter buttons switch the right panel from the chat to a request list and clear
        // the open chat.
        btnOnlineCounter.setOnMouseClicked(event -> {
            openOnlineView();
        });

        btnOfflineCounter.setOnMouseClicked(event -> {
            openOfflineView();
        });
    }

    /**
     * Loads the bundle "resource.lang" for the given language with country "EN" and sets the fixed
     * captions and the message prompt. A key absent from the bundle makes ResourceBundle throw
     * MissingResourceException.
     */
    private void changeLanguage(String langCode) {
        // Every later lookup uses the bundle stored here, so text built after this call follows
        // the new language.
        lngBndl = ResourceBundle.getBundle("resource.lang", new Locale(langCode, "EN"));
        lableLogout.setText(lngBndl.getString("btn_logout"));
        tabOpenChat.setText(lngBndl.getString("btn_open_chat"));
        tabChatHistory.setText(lngBndl.getString("btn_chat_history"));
        btnOnlineCounter.setText(lngBndl.getString("btn_online_request"));
        btnOfflineCounter.setText(lngBndl.getString("btn_offline_request"));
        labelOnlineRequest.setText(lngBndl.getString("btn_online_request_s"));
        labelOflineRequest.setText(lngBndl.getString("btn_offline_request_s"));
        textAreaWriteComment.setPromptText(lngBndl.getString("prompt_enter_message"));
    }

    /**
     * Plays notification.wav from this class's package with a new Clip each time, closed once it
     * has played. Failures, a machine with no sound device among them, are only printed, so
     * notifications go on without sound.
     */
    private void playSound() {
        try {
            AudioInputStream audioIn = AudioSystem.getAudioInputStream(getClass().getResource("notification.wav"));
            Clip clip = AudioSystem.getClip();
            // Closing on STOP releases the audio line once the sound ends; without it each
            // notification would leave one more Clip open.
            clip.addLineListener(event -> {
                if (event.getType() == LineEvent.Type.STOP) {
                    clip.close();
                }
            });
            clip.open(audioIn);
            clip.start();
        } catch (UnsupportedAudioFileException | IOException | LineUnavailableException | IllegalArgumentException e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Clears chatSessionId and currentUser, so the poll stops fetching a conversation, hides the
     * chat header and its buttons, sets the offline-request flags and shows the offline list from
     * the local store.
     */
    private void openOfflineView() {
        // With chatSessionId at 0 getConversationList skips its call, and with currentUser null
        // updateConersation re-publishes the old list without reloading it.
        chatSessionId = 0;
        currentUser = null;
        toggleUser.setVisible(true);
        imageViewOthertab.setVisible(true);
        imageViewOthertab.setImage(new Image(Lorrelio.class.getResourceAsStream("/resource/images/email.png")));
        imageViewCurrentUser.setVisible(false);
        labelImagePlaceHolder.setVisible(false);
        imageViewStatus.setVisible(false);
        labelPanel.setVisible(false);
        labelIPAddress.setVisible(false);
        labelEmail.setVisible(false);
        imageViewCloseChat.setVisible(false);
        imageViewForwardChat.setVisible(false);
        // showOfflineRequest sets the flags before prepareOfflineRequestList, so the next tick
        // already polls and reloads the offline list.
        showOfflineRequest();
        prepareOfflineRequestList();
        lableCurrentUserName.setVisible(false);
        labelOnlineRequest.setVisible(false);
        labelOflineRequest.setVisible(true);
        toggleUser.setSelected(false);
    }

    /**
     * Same steps as openOfflineView for the online-request list: the open chat is cleared, the
     * chat header hidden and the flags set so the poll refreshes the online list.
     */
    private void openOnlineView() {
        chatSessionId = 0;
        currentUser = null;
        toggleUser.setVisible(true);
        imageViewOthertab.setImage(new Image(Lorrelio.class.getResourceAsStream("/resource/images/chatting.png")));
        imageViewCurrentUser.setVisible(false);
        labelImagePlaceHolder.setVisible(false);
        imageViewOthertab.setVisible(true);
        imageViewStatus.setVisible(false);
        labelPanel.setVisible(false);
        labelIPAddress.setVisible(false);
        labelEmail.setVisible(false);
        imageViewCloseChat.setVisible(false);
        imageViewForwardChat.setVisible(false);
        showOnlineRequest();
        prepareOnlineRequestList();
        lableCurrentUserName.setVisible(false);
        labelOnlineRequest.setVisible(true);
        labelOflineRequest.setVisible(false);
        toggleUser.setSelected(false);
    }

    /**
     * Brings back the chat header and clears all three request flags through
     * hideOnlineOfflineRequest, so the poll returns to the chat lists and the open conversation.
     */
    private void showChatView() {
        imageViewOthertab.setVisible(false);
        imageViewCurrentUser.setVisible(true);
        labelImagePlaceHolder.setVisible(true);
        imageViewStatus.setVisible(true);
        lableCurrentUserName.setVisible(true);
        labelOnlineRequest.setVisible(false);
        labelOflineRequest.setVisible(false);
        toggleUser.setSelected(true);
        hideOnlineOfflineRequest();
    }

    /**
     * Sets timeDiff from the server's clock. On a non-success reply, a failed call or an exception
     * it calls itself again after retryLater's pause, until a success arrives.
     */
    private void getServerTimeDifference() {
        try {
            Call<ServerTimeResponse> call = new RestClient(AppData.BASE_URL).get().getServerTime();
            call.enqueue(new Callback<ServerTimeResponse>() {
                @Override
                public void onResponse(Response<ServerTimeResponse> callResponse, Retrofit retrofit) {
                    ServerTimeResponse response = callResponse.body();
                    if (response != null && response.getResult().equalsIgnoreCase("success")) {
                        // If the server reports 10,500 and the local clock reads 10,000, timeDiff
                        // becomes 500.
                        timeDiff = response.getMilliseconds() - Calendar.getInstance().getTimeInMillis();
                    } else {
                        // A reply that is null or not "success" is treated like a failed call and
                        // retried after the pause.
                        retryLater(() -> getServerTimeDifference());
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    retryLater(() -> getServerTimeDifference());
                }
            });
        } catch (Exception e) {
            retryLater(() -> getServerTimeDifference());
        }
    }

    /**
     * Runs a failed call again on the FX thread 3 seconds later, the poll's period, so a server that
     * is down or failing is not asked again in a busy loop.
     */
    private void retryLater(Runnable retry) {
        PauseTransition pause = new PauseTransition(Duration.seconds(3));
        pause.setOnFinished(event -> retry.run());
        pause.play();
    }

    /**
     * After this, getData polls the online list without forcing notifications and showData reloads
     * it from the store on each tick.
     */
    private void showOnlineRequest() {
        isOnlineRequest = true;
        isOfflineRequest = false;
        isOfflineConversation = false;
        vBoxOffLineChatting.setVisible(false);
        listViewOfflineRequest.setVisible(false);
        listViewOnlineRequest.setVisible(true);
    }

    /**
     * Any click inside the tab pane, not only a tab change, runs this handler. Index 1 is history
     * and index 0 recent; the recent flag set here decides which list getData polls.
     */
    private void setTabClickPanel() {
        // Both branches end in hideOnlineOfflineRequest, so clicking a tab also leaves a request
        // view.
        tabPaneChatUser.setOnMouseClicked((e) -> {
            showChatView();
            // The list for the chosen tab is rebuilt from the local store, so it shows at once
            // without waiting for the next poll.
            if (tabPaneChatUser.getSelectionModel().getSelectedIndex() == 1) {
                recent = false;
                prepareHistoryUserList();
            } else if (tabPaneChatUser.getSelectionModel().getSelectedIndex() == 0) {
                recent = true;
                prepareRecentUserList();
            }
            hideOnlineOfflineRequest();
        });
    }

    /**
     * Clears all three view flags and hides the request lists and the offline reply panel; with
     * the flags cleared, getData polls both request lists with notification on.
     */
    private void hideOnlineOfflineRequest() {
        isOnlineRequest = false;
        isOfflineRequest = false;
        isOfflineConversation = false;
        vBoxOffLineChatting.setVisible(false);
        listViewOfflineRequest.setVisible(false);
        listViewOnlineRequest.setVisible(false);
    }

    /**
     * Starts polling 5 seconds from now and repeats every 3000 ms on a Timer thread, not the FX
     * thread, which makes the message fields editable or, when the connectivity check fails,
     * read-only.
     */
    private void startTimer() {
        Calendar cal_5Sec = Calendar.getInstance();
        cal_5Sec.add(Calendar.SECOND, 5); // +5 second
        Date date_5sec = cal_5Sec.getTime();
        TimerTask timeTask = new TimerTask() {
            @Override
            public void run() {
                // The connectivity check blocks the Timer thread, not the FX thread; only the edit
                // state of the two boxes is handed to the FX thread.
                if (netIsAvailable()) {
                    Platform.runLater(() -> {
                        textAreaWriteComment.setEditable(true);
                        textAreaWriteCommentOffliine.setEditable(true);
                    });
                    // getData only queues calls, so the reload that showData queues can run before
                    // this tick's replies are stored and then shows what earlier ticks stored.
                    getData();
                    showData();
                } else {
                    Platform.runLater(() -> {
                        textAreaWriteComment.setEditable(false);
                        textAreaWriteCommentOffliine.setEditable(false);
                    });
                }
            }
        };
        // A non-daemon Timer that runs until logoutUser cancels it.
        timer = new Timer();
        // At a fixed rate, a run that takes longer than 3000 ms is followed by runs that start
        // right away to catch up.
        timer.scheduleAtFixedRate(timeTask, date_5sec, 3000);
    }

    /**
     * Chooses the calls for one tick from the view flags. In the online view the online list is
     * fetched without forcing a notification; outside it, both request lists are fetched with
     * notification on, so new requests are announced while the agent chats. Then the recent or
     * history list, then the open conversation, which does nothing when chatSessionId is 0.
     */
    private void getData() {
        // Only while an offline thread is open; the reply is stored and showData reloads it.
        if (isOfflineConversation) {
            getOfflineConversationData(true);
        }
        if (isOfflineRequest) {
            getOfflineRequestList(true, false);
        }

        // The online view polls its list with notification off;
        // generateNotificationNewOnlineRequest still runs there when the window is not focused.
        if (isOnlineRequest) {
            getOnlineRequestList(true, false);
        } else {
            getOnlineRequestList(true, true);
            getOfflineRequestList(true, true);
        }
        // Only the list of the visible tab is polled.
        if (recent) {
            getRecentUserList(true);
        } else {
            getHistoryUserList(true);
        }
        // Runs on every tick; with refresh true, lastId is kept, so only messages after it are
        // requested.
        getConversationList(true);
    }

    /**
     * Reloads the visible views from the local store on the FX thread. The offline thread is
     * re-read when open, the request list of the open request view is replaced, and outside the
     * online view the history list, when its tab is shown, and the open conversation are re-read.
     */
    private void showData() {
        Platform.runLater(() -> {
            if (isOfflineConversation) {
                // offlineConversationData is set by startOfflineConversation before
                // isOfflineConversation becomes true, so it is present whenever this branch runs.
                offlineConversationList = dataBaseHelper.getOfflineConversationList(offlineConversationId, offlineConversationData.getName(), offlineConversationData.getImage());
                objOfflineConversationList = FXCollections.observableArrayList(offlineConversationList);
                listViewOffnineConversation.getItems().setAll(objOfflineConversationList);
            }
            if (isOfflineRequest) {
                // The refreshed offline list goes through offlineListProperty, which
                // prepareOfflineRequestList bound to the list view.
                if (dataBaseHelper.getOfflineRequests() != offlineList) {
                    offlineList = dataBaseHelper.getOfflineRequests();
                    objOfflineList = FXCollections.observableArrayList(offlineList);
                    offlineListProperty.set(objOfflineList);
                }
            }
            if (isOnlineRequest) {
                if (dataBaseHelper.getOnlineRequests() != onlineList) {
                    onlineList = dataBaseHelper.getOnlineRequests();
                    objOnlineList = FXCollections.observableArrayList(onlineList);
                    onlineListProperty.set(objOnlineList);
                }
            } else {
                // History is reloaded only while its tab is shown; the recent list is republished
                // by getRecentUserList's callback instead.
                if (!recent) {
                    historyChatUserList = dataBaseHelper.getHistoryUsers();
                    objHistoryChatUserList = FXCollections.observableArrayList(historyChatUserList);
                    historyChatUserListProperty.set(objHistoryChatUserList);
                    listViewHistory.getSelectionModel().select(getHistorySelectedItem());
                }
                // Runs for both tabs, so the conversation keeps updating whichever list is shown.
                updateConersation();
            }
        });
    }

    /**
     * Reads the open chat's messages from the store, sorts them by ChatMessageData's own ordering
     * and publishes them. With no chat open, the current conversationList is published again
     * unchanged.
     */
    private void updateConersation() {
        if (currentUser != null) {
            // Reading from the store includes messages that postMessage stored under their
            // sortOrder before the server confirmed them, so a pending message stays in view.
            conversationList = dataBaseHelper.getConversationList(chatSessionId, currentUser.getName(), currentUser.getProfilePic(),currentUser.getBgColor());
            Collections.sort(conversationList);
        }
        objConversationList = FXCollections.observableArrayList(conversationList);
        conversationListProperty.set(objConversationList);
    }

    /**
     * Sends the keep-alive from a second Timer thread, first after 1 second and then every 280000
     * ms, which is 280 seconds; it is skipped when the connectivity check fails, and the reply is
     * not read.
     */
    private void updateLoginUser() {
        Calendar cal_1Sec = Calendar.getInstance();
        cal_1Sec.add(Calendar.SECOND, 1); // +1 second
        Date date_1sec = cal_1Sec.getTime();
        TimerTask timeTask = new TimerTask() {
            @Override
            public void run() {
                if (netIsAvailable()) {
                    // The call is made from the Timer thread, so the connectivity check here
                    // blocks only that thread.
                    Call<UserData> call = new RestClient(AppData.BASE_URL).get().updateLoginValue(appData.getUserId(), AppData.APPKEY);
                    call.enqueue(new Callback<UserData>() {
                        @Override
                        public void onResponse(Response<UserData> callResponse, Retrofit retrofit) {

                        }

                        @Override
                        public void onFailure(Throwable throwable) {

                        }
                    });
                }
            }
        };

        loginTimer = new Timer();
        // This Timer is separate from the poll timer; logoutUser cancels both.
        loginTimer.scheduleAtFixedRate(timeTask, date_1sec, 280000);
    }

    /**
     * Linear search for the recent-list index of chatSessionId; -1 when the open chat is not in
     * the list, including when none is open.
     */
    private int getSelectedItem() {
        int size = recentChatUserList.size();
        for (int i = 0; i < size; i++) {
            if (recentChatUserList.get(i).getId() == chatSessionId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same search over the history list.
     */
    private int getHistorySelectedItem() {
        int size = historyChatUserList.size();
        for (int i = 0; i < size; i++) {
            if (historyChatUserList.get(i).getId() == chatSessionId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Stores each history entry in the local database with a fresh random colour. On network
     * failure a first load retries itself after retryLater's pause; a refresh waits for the next
     * poll. The list is rebuilt only on a first load; refreshes rely on showData.
     */
    private void getHistoryUserList(boolean refresh) {
        if (netIsAvailable()) {
            try {
                Call<ChatListResponse> call = new RestClient(AppData.BASE_URL).get().getChatHistoryList(appData.getUserId(), 0, AppData.APPKEY);
                call.enqueue(new Callback<ChatListResponse>() {
                    @Override
                    public void onResponse(Response<ChatListResponse> callResponse, Retrofit retrofit) {
                        ChatListResponse historyChatUserListResponse = callResponse.body();
                        // Entries are stored only when the reply has no error and a non-null list;
                        // other replies store nothing.
                        if (historyChatUserListResponse != null && historyChatUserListResponse.getError().isEmpty() && historyChatUserListResponse.getChatListData() != null) {
                            historyChatUserListResponse.getChatListData().stream().forEach((ChatListData historyUser) -> {
                                dataBaseHelper.addHistoryVisitor(historyUser.getId(), historyUser.getName(), historyUser.getEmail(), historyUser.getIpAddress(), historyUser.getPanelName(), historyUser.getPanelAddress(), historyUser.getProfilePic(), historyUser.getDepartment(), historyUser.getUnread(), getBackgroundColor());
                            });
                        }
                        // Only a first load rebuilds the list view; a refresh leaves that to
                        // showData on the history tab.
                        if (!refresh) {
                            prepareHistoryUserList();
                        }

                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        if (!refresh) {
                            retryLater(() -> getHistoryUserList(refresh));
                        }
                    }
                });
            } catch (Exception ex) {
                // Exceptions raised while building the call show an alert on a first load and are
                // dropped on a refresh.
                if (!refresh) {
                    showAlert(ex.getMessage());
                }
            }
        }
    }

    /**
     * Fetches the recent chats. On a good reply it assigns colours, replaces the list, updates the
     * header labels, republishes and reselects the open chat, then compares the old and new lists
     * for a message notification. A first load shows an alert on an error reply and retries after
     * a network failure; a refresh stays silent and waits for the next poll.
     */
    private void getRecentUserList(boolean refresh) {
        if (netIsAvailable()) {
            try {
                Call<ChatListResponse> call = new RestClient(AppData.BASE_URL).get().getChatList(appData.getUserId(), AppData.APPKEY);
                call.enqueue(new Callback<ChatListResponse>() {
                    @Override
                    public void onResponse(Response<ChatListResponse> callResponse, Retrofit retrofit) {
                        ChatListResponse recentChatUserListResponse = callResponse.body();
                        // An error string that is not empty means failure, so the list is left as
                        // it was.
                        if (recentChatUserListResponse != null && recentChatUserListResponse.getError().isEmpty()) {
                            if (recentChatUserListResponse.getChatListData() != null) {
                                Platform.runLater(() -> {
                                    // Colours are set on the new reply objects before they replace
                                    // the list, so each row draws with the colour its id already
                                    // had.
                                    addCurrentUserColor(recentChatUserListResponse.getChatListData());
                                    if (recentChatUserList != recentChatUserListResponse.getChatListData()) {
                                        recentChatUserList = recentChatUserListResponse.getChatListData();
                                        // Refreshes panel, IP and email of the open chat from the
                                        // new entry, so changes on the server show in the header.
                                        updateUserInfo();
                                        objRecentChatUserList = FXCollections.observableArrayList(recentChatUserList);
                                        recentChatUserListProperty.set(objRecentChatUserList);
                                        // Setting the property replaces the ListView's items,
                                        // which drops the selection, so the open chat's row is
                                        // selected again by its index.
                                        listViewRecentUsers.getSelectionModel().select(getSelectedItem());
                                    }
                                });
                            }

                            // Runs on the FX thread (see RestClient) before the runLater above has
                            // replaced the lists, so oldList is the previous reply's list; the
                            // runLater below, queued after that one, compares it with the new
                            // objRecentChatUserList. An empty old list never notifies, which stops
                            // the very first load from raising an alert.
                            if (!appData.getStage().isFocused() || refresh) {
                                ObservableList<ChatListData> oldList = objRecentChatUserList;
                                objRecentChatUserList = FXCollections.observableArrayList(recentChatUserList);
                                if (oldList.size() > 0) {
                                    Platform.runLater(() -> {
                                        generateNotificationNewMessage(oldList, objRecentChatUserList);
                                    });
                                }
                            }
                        } else if (!refresh) {
                            // Reached when the body is null, as on an HTTP error, as well as when
                            // there is an error.
                            showAlert(recentChatUserListResponse == null ? callResponse.message() : recentChatUserListResponse.getError());
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        if (!refresh) {
                            retryLater(() -> getRecentUserList(refresh));
                        }
                    }
                });
            } catch (Exception ex) {
                if (!refresh) {
                    showAlert(ex.getMessage());
                }
            }
        }
    }

    /**
     * Copies the open chat's panel name, IP address and email from its recent-list entry into the
     * header; nothing changes when the chat is not in the list.
     */
    private void updateUserInfo() {
        int index = getSelectedItem();
        if (index >= 0 && recentChatUserList.size() > 0) {
            ChatListData recentUser = recentChatUserList.get(index);
            labelPanel.setText(recentUser.getPanelName());
            labelIPAddress.setText(recentUser.getIpAddress());
            labelEmail.setText(recentUser.getEmail());
        }
    }

    /**
     * For each chat, an id seen before gets the colour stored for it; a new id gets a random
     * colour, which is stored. Whatever colour id 7 draws on its first reply, it keeps on every
     * later reply while this controller lives.
     */
    private void addCurrentUserColor(ArrayList<ChatListData> recentUserList) {
        for (ChatListData recentUser : recentUserList) {
            boolean exist = false;
            for (CurrentUserColor userColor : currentUserColor) {
                if (userColor.getId() == recentUser.getId()) {
                    recentUser.setBgColor(userColor.getBgColor());
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                String bgColor = getBackgroundColor();
                recentUser.setBgColor(bgColor);
                currentUserColor.add(new CurrentUserColor(recentUser.getId(), bgColor));
            }
        }
    }

    /**
     * Announces a new message by comparing the recent list before and after a poll. A longer list
     * announces entry 0; a list of equal length is checked position by position; a shorter list
     * raises nothing.
     */
    private void generateNotificationNewMessage(ObservableList<ChatListData> oldData, ObservableList<ChatListData> newData) {
        int newSize = newData.size();
        int oldSize = oldData.size();
        // When the list grew, the first entry is the one announced, whichever entry was added.
        if (newSize > oldSize) {
            notificationType = 2;
            // The notification pane is loaded before the labels are set, because loading
            // Notification.fxml rebinds labelNotificationType and
            // labelNotificationMessage to the new pane.
            AnchorPane mainPane = getNotificationWindow();
            labelNotificationType.setText(lngBndl.getString("text_new_message") + " " + newData.get(0).getName());
            notificationUser = newData.get(0);
            labelNotificationMessage.setText(newData.get(0).getChatMessage());
            Notification.Notifier.INSTANCE.notify(mainPane, lableLoginUserName.getScene().getWindow());
            playSound();
        } else if (newSize == oldSize) {
            for (int i = 0; i < newSize; i++) {
                // The empty branch skips an entry: either it is the open chat while the window is
                // focused and showing, or its unread count did not rise. Old unread counts [0, 2]
                // against new [0, 3] skip position 0 and announce position 1, then stop at the
                // first announcement.
                if ((newData.get(i).getId() == chatSessionId && appData.getStage().isFocused() && appData.getStage().isShowing())
                        || newData.get(i).getUnread() <= oldData.get(i).getUnread()) {
                } else {
                    AnchorPane mainPane = getNotificationWindow();
                    notificationType = 2;
                    labelNotificationType.setText(lngBndl.getString("text_new_message") + " " + newData.get(i).getName());
                    notificationUser = newData.get(i);
                    labelNotificationMessage.setText(newData.get(i).getChatMessage());
                    Notification.Notifier.INSTANCE.notify(mainPane, lableLoginUserName.getScene().getWindow());
                    playSound();
                    break;
                }
            }
        }
    }

    /**
     * Runs when the online list grows: it adds the growth to the counter, writes the counter on
     * the button and announces the last entry, with one text for requests of type "new" and
     * another for forwarded ones. A list that did not grow raises nothing.
     */
    private void generateNotificationNewOnlineRequest(ObservableList<OnlineData> oldData, ObservableList<OnlineData> newData) {
        int newSize = newData.size();
        int oldSize = oldData.size();
        if (newSize > oldSize) {
            notificationType = 1;
            // With the counter at 2, an old list of 2 and a new list of 3, the counter becomes 3
            // and the button reads the caption followed by "(3)".
            objOnlineListCounter = objOnlineListCounter + (newSize - oldSize);
            if (objOnlineListCounter > 0) {
                btnOnlineCounter.setText(lngBndl.getString("btn_online_request") + " (" + objOnlineListCounter + ")");
            } else {
                btnOnlineCounter.setText(lngBndl.getString("btn_online_request") + " (" + objOnlineListCounter + ")");
            }
            AnchorPane mainPane = getNotificationWindow();
            // The last entry of the new list is the one announced.
            if (newData.get(newSize - 1).getRequestType().equalsIgnoreCase("new")) {
                labelNotificationType.setText(lngBndl.getString("text_new_request"));
                labelNotificationMessage.setText(lngBndl.getString("text_new_online_request") + " " + newData.get(newSize - 1).getName());
            } else {
                labelNotificationType.setText(lngBndl.getString("text_request_forwarded"));
                labelNotificationMessage.setText(newData.get(newSize - 1).getAgentName() + " " + lngBndl.getString("text_forward_chat_request"));
            }
            Notification.Notifier.INSTANCE.notify(mainPane, appData.getStage());
            playSound();
        }
    }

    /**
     * Loads a fresh notification pane on each call and returns it; on an IOException the error is
     * logged and the previous pane is returned.
     */
    private AnchorPane getNotificationWindow() {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("Notification.fxml"));
            mainPaneNotification = fxmlLoader.load();
            // Taken from the new pane by hand: making this controller the pane's controller would
            // run initialize again, with another set of polling timers.
            labelNotificationType = (Label) fxmlLoader.getNamespace().get("labelNotificationType");
            labelNotificationMessage = (Label) fxmlLoader.getNamespace().get("labelNotificationMessage");

            mainPaneNotification.setOnMouseClicked((e) -> {
                // notificationType is read at click time, so clicking an older notification after
                // a newer one was raised acts on the newer type.
                switch (notificationType) {
                    case 1:
                        openOnlineView();
                        break;

                    case 2:
                        // Opens the announced chat with the full live-chat controls, the same way
                        // a click on a recent row does, and fetches its messages from the start.
                        if (notificationUser != null) {
                            currentUser = notificationUser;
                            chatSessionId = currentUser.getId();
                            setCurrentSelectedUser();
                            getConversationList(false);
                            labelPanel.setVisible(true);
                            labelIPAddress.setVisible(true);
                            labelEmail.setVisible(true);
                            imageViewCloseChat.setVisible(true);
                            hboxMessageBox.setVisible(true);
                            imageViewForwardChat.setVisible(true);
                        }
                        showChatView();
                        break;

                    case 3:
                        openOfflineView();
                        break;
                }
                showStage();
            });
        } catch (IOException ex) {
            Logger.getLogger(DashBoardController.class.getName()).log(Level.SEVERE, null, ex);
        }

        return mainPaneNotification;
    }

    /**
     * Fills the name, email, IP and panel labels, then shows the picture or, without one, the
     * first letter on the chat's colour.
     */
    private void setCurrentSelectedUser() {
        labelEmail.setText(currentUser.getEmail());
        labelIPAddress.setText(currentUser.getIpAddress());
        labelPanel.setText(currentUser.getPanelName());
        lableCurrentUserName.setText(currentUser.getName());
        if (!currentUser.getProfilePic().isEmpty()) {
            ImageLoader imageLoader = new ImageLoader();
            imageLoader.displayImage(imageViewCurrentUser, currentUser.getProfilePic());
            Circle glass = new Circle(40, 40, 40);
            imageViewCurrentUser.setClip(glass);
        } else {
            labelImagePlaceHolder.setText(currentUser.getName().substring(0, 1).toUpperCase());
            labelImagePlaceHolder.setStyle("-fx-background-color: " + currentUser.getBgColor() + "; -fx-text-fill: white;-fx-font-size:30px;");
            Circle glassPH = new Circle(40, 40, 40);
            labelImagePlaceHolder.setClip(glassPH);
        }
    }

    /**
     * Rebuilds the history list on the FX thread from the store: a placeholder label when it is
     * empty, the binding to historyChatUserListProperty, the selection of the open chat and a cell
     * factory.
     */
    private void prepareHistoryUserList() {
        Platform.runLater(() -> {
            if (historyChatUserList != dataBaseHelper.getHistoryUsers()) {
                historyChatUserList = dataBaseHelper.getHistoryUsers();
                if (historyChatUserList.isEmpty()) {
                    Label label = new Label(lngBndl.getString("text_no_chat_history"));
                    label.setWrapText(true);
                    label.setAlignment(Pos.CENTER);
                    label.setStyle(" -fx-font-size: 20; -fx-padding:20px;   -fx-alignment: CENTER; -fx-text-fill: #484848;");
                    listViewHistory.setPlaceholder(label);
                }

                objHistoryChatUserList = FXCollections.observableArrayList(historyChatUserList);
                // Binding here makes later sets of historyChatUserListProperty, by showData and
                // this method, replace the list view's items.
                listViewHistory.itemsProperty().bind(historyChatUserListProperty);
                historyChatUserListProperty.set(objHistoryChatUserList);
                listViewHistory.getSelectionModel().select(getHistorySelectedItem());
                // A history row opens the chat read-only: only the email label shows, and the
                // close and forward buttons and the message box are hidden.
                listViewHistory.setCellFactory((ListView<ChatListData> listView) -> {
                    XListCellRecentChatUser cell = new XListCellRecentChatUser();
                    cell.setOnMouseClicked((event) -> {
                        // Rows past the end of the list are empty filler cells, so their clicks
                        // are ignored.
                        if (objHistoryChatUserList.size() > cell.getIndex()) {
                            ChatListData userData = objHistoryChatUserList.get(cell.getIndex());
                            currentUser = userData;
                            setCurrentSelectedUser();
                            chatSessionId = userData.getId();
                            // These visibility steps run after setCurrentSelectedUser has filled
                            // the labels, so the hidden labels still hold the chat's data.
                            labelPanel.setVisible(false);
                            labelIPAddress.setVisible(false);
                            labelEmail.setVisible(true);
                            imageViewCloseChat.setVisible(false);
                            imageViewForwardChat.setVisible(false);
                            hboxMessageBox.setVisible(false);
                            getConversationList(false);
                            toggleUser.setVisible(true);
                            refreshListView();
                            showChatView();
                            hideOnlineOfflineRequest();
                        }
                    });
                    cell.setBackground(Background.EMPTY);
                    return cell;
                });
            }
        });
    }

    /**
     * Rebuilds the recent list on the FX thread from recentChatUserList, which is in memory, not
     * read from the store. With no chats it hides the toggle and message box and sets a
     * placeholder; when the open chat is in the list it shows them again.
     */
    private void prepareRecentUserList() {
        Platform.runLater(() -> {
            // The empty-list branch only hides controls; it does not clear chatSessionId or
            // currentUser.
            if (recentChatUserList.isEmpty()) {
                toggleUser.setVisible(false);
                hboxMessageBox.setVisible(false);
                Label label = new Label(lngBndl.getString("text_no_recent_chat_avail"));
                label.setWrapText(true);
                label.setAlignment(Pos.CENTER);
                label.setStyle(" -fx-font-size: 20; -fx-padding:20px;   -fx-alignment: CENTER; -fx-text-fill: #484848;");
                listViewRecentUsers.setPlaceholder(label);
            }

            objRecentChatUserList = FXCollections.observableArrayList(recentChatUserList);
            listViewRecentUsers.itemsProperty().bind(recentChatUserListProperty);
            recentChatUserListProperty.set(objRecentChatUserList);
            listViewRecentUsers.getSelectionModel().select(getSelectedItem());

            // The message box comes back only when the open chat is still among the recent chats.
            if (getSelectedItem() >= 0) {
                toggleUser.setVisible(true);
                hboxMessageBox.setVisible(true);
            }
            // A click on a recent row opens the chat with the live controls: all header labels,
            // close, forward and the message box.
            listViewRecentUsers.setCellFactory((ListView<ChatListData> listView) -> {
                XListCellRecentChatUser cell = new XListCellRecentChatUser();
                cell.setOnMouseClicked((event) -> {
                    // Clicks on empty filler cells, whose index lies past the end of the list, are
                    // ignored, as in the history handler.
                    if (objRecentChatUserList.size() <= cell.getIndex()) {
                        return;
                    }
                    ChatListData userData = objRecentChatUserList.get(cell.getIndex());
                    // chatSessionId is set before getConversationList, which reads it to build the
                    // call.
                    chatSessionId = userData.getId();
                    currentUser = userData;
                    setCurrentSelectedUser();
                    getConversationList(false);
                    labelPanel.setVisible(true);
                    labelIPAddress.setVisible(true);
                    labelEmail.setVisible(true);
                    imageViewCloseChat.setVisible(true);
                    hboxMessageBox.setVisible(true);
                    imageViewForwardChat.setVisible(true);
                    hideOnlineOfflineRequest();
                    showChatView();
                    refreshListView();
                });
                cell.setBackground(Background.EMPTY);
                return cell;
            });
        });
    }

    /**
     * Shows the stored messages of currentUser's chat at once while getConversationList fetches
     * from the server. The waiting box shows when the store has none, and the callbacks of
     * getConversationList hide it. currentUser must not be null when this runs.
     */
    private void refreshListView() {
        Platform.runLater(() -> {
            conversationList = dataBaseHelper.getConversationList(chatSessionId, currentUser.getName(), currentUser.getProfilePic(),currentUser.getBgColor());
            // An empty store means the chat is new on this machine, so the waiting box shows until
            // the server answers.
            if (conversationList.isEmpty()) {
                hBoxWaiting.setVisible(true);
            }
            objConversationList = FXCollections.observableArrayList(conversationList);
            conversationListProperty.set(objConversationList);
        });
    }

    /**
     * Opens a connection to a public website, or to the system property lorrelio.netCheckUrl, as
     * the connectivity test. It blocks the calling thread, including the FX thread when called
     * from UI handlers, until it connects or fails.
     */
    private static boolean netIsAvailable() {
        try {
            final URL url = new URL(System.getProperty("lorrelio.netCheckUrl", "http://www.google.com"));
            final URLConnection conn = url.openConnection();
            conn.connect();
            return true;
        } catch (MalformedURLException e) {
            // A malformed address from the system property is thrown as an unchecked exception
            // rather than reported as offline.
            throw new RuntimeException(e);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Fetches messages of the open chat after lastId. On a reply it updates the typing icon,
     * stores each message, moves lastId to the last message's id, then republishes the
     * conversation and sets the online or offline status icon. A first load resets lastId to 0, so
     * it asks for the whole chat, and shows alerts; a refresh stays silent.
     */
    private void getConversationList(boolean refresh) {
        if (netIsAvailable()) {
            try {
                if (!refresh) {
                    // With lastId at 0 the request covers the chat from its start.
                    lastId = 0;
                }
                // No chat is open at 0, so nothing is requested and the waiting box is left as it
                // is.
                if (chatSessionId > 0) {
                    // The third argument is 1 when the message box holds text and 0 when it is
                    // empty; each tick sends it again.
                    Call<ChatDetailResponse> call = new RestClient(AppData.BASE_URL).get().getChatDetail(chatSessionId, lastId, textAreaWriteComment.getText().isEmpty() ? 0 : 1, AppData.APPKEY);
                    call.enqueue(new Callback<ChatDetailResponse>() {
                        @Override
                        public void onResponse(Response<ChatDetailResponse> callResponse, Retrofit retrofit) {
                            ChatDetailResponse conversationData = callResponse.body();
                            // A null body, as on an HTTP error, hides the waiting box and stops
                            // here without touching lastId or the status icon.
                            if (conversationData == null) {
                                Platform.runLater(() -> hBoxWaiting.setVisible(false));
                                if (!refresh) {
                                    showAlert(callResponse.message());
                                }
                                return;
                            }
                            Platform.runLater(() -> {

                                // The typing icon shows only while the message box is visible, so
                                // it never shows on a read-only history chat.
                                if (conversationData.getTypingStatus() == 1 && hboxMessageBox.isVisible()) {
                                    imageViewTypingStaus.setVisible(true);
                                } else {
                                    imageViewTypingStaus.setVisible(false);
                                }

                            });
                            // An empty message list stores nothing and leaves lastId as it was.
                            if (conversationData.getError().isEmpty() && conversationData.getChatMessagesData() != null && !conversationData.getChatMessagesData().isEmpty()) {
                                if (conversationData.getChatMessagesData() != null) {
                                    for (ChatMessageData currentMessage : conversationData.getChatMessagesData()) {
                                        dataBaseHelper.addConversation(currentMessage.getId(), currentMessage.getChatSessionId(), currentMessage.getSenderId(), currentMessage.getChatMessage(), currentMessage.getSortOrder(), appData.getUserId());
                                    }
                                    // With lastId at 40 and a reply holding ids 41 and 42, lastId
                                    // becomes 42, and the next tick asks for messages after 42.
                                    lastId = conversationData.getChatMessagesData().get(conversationData.getChatMessagesData().size() - 1).getId();
                                }

                            } else {
                                if (!conversationData.getError().isEmpty() && !refresh) {
                                    showAlert(conversationData.getError());
                                }
                            }
                            // The reload runs even when nothing new arrived, so pending messages
                            // and the status icon are refreshed on each reply.
                            Platform.runLater(() -> {
                                updateConersation();
                                if (conversationData.getOnlineStatus().equalsIgnoreCase("online")) {
                                    imageViewStatus.setImage(new Image(Lorrelio.class.getResourceAsStream("/resource/images/status_online.png")));
                                } else {
                                    imageViewStatus.setImage(new Image(Lorrelio.class.getResourceAsStream("/resource/images/status_offline.png")));
                                }
                            });
                            Platform.runLater(() -> hBoxWaiting.setVisible(false));

                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            Platform.runLater(() -> hBoxWaiting.setVisible(false));
                            // A first load retries after retryLater's pause; a refresh waits for
                            // the next poll.
                            if (!refresh) {
                                retryLater(() -> getConversationList(refresh));
                            }
                        }
                    });
                }
            } catch (Exception ex) {
                Platform.runLater(() -> hBoxWaiting.setVisible(false));
                if (!refresh) {
                    showAlert(ex.getMessage());
                }
            }
        }
    }

    private Collection<? extends ChatMessageData> getDataAfterId(ArrayList<ChatMessageData> chatMessagesData) {
        int senderSize = conversationListSender.size() - 1;
        int size = chatMessagesData.size() - 1;
        for (int i = senderSize; i >= 0; i--) {
            for (int j = size; j >= 0; j--) {
                if (conversationListSender.size() > i && chatMessagesData.size() > j) {
                    if (conversationListSender.get(i).getSortOrder() == chatMessagesData.get(j).getSortOrder()) {
                        conversationListSender.remove(i);
                        chatMessagesData.remove(j);
                    }
                }
            }
        }
        size = chatMessagesData.size() - 1;
        for (int i = size; i >= 0; i--) {
            if (chatMessagesData.get(i).getId() <= lastId) {
                chatMessagesData.remove(i);
            } else {
                conversationList.remove(chatMessagesData.get(i));
            }
        }

        return chatMessagesData;
    }

    /**
     * Binds listViewConversation to conversationListProperty and installs its cell factory, so
     * every later set of that property by updateConersation, refreshListView, submitComment or
     * setMessageId redraws the conversation.
     */
    private void prepareConversationList() {
        Platform.runLater(() -> {
            if (currentUser != null) {
                conversationList = dataBaseHelper.getConversationList(chatSessionId, currentUser.getName(), currentUser.getProfilePic(),currentUser.getBgColor());
                Collections.sort(conversationList);
            }
            objConversationList = FXCollections.observableArrayList(conversationList);
            // The binding is made here once; the methods above only set the property.
            listViewConversation.itemsProperty().bind(conversationListProperty);
            conversationListProperty.set(objConversationList);
            listViewConversation.setCellFactory((ListView<ChatMessageData> listView) -> {
                XListCellConversation cell = new XListCellConversation();
                cell.setBackground(Background.EMPTY);
                return cell;
            });
            // Scrolling to the last row shows the newest message. (Integer.MAX_VALUE no longer
            // clamps: JavaFX 21 sizes every row up to the index and hangs.)
            listViewConversation.scrollTo(objConversationList.size() - 1);
            hBoxWaiting.setVisible(false);
        });
    }

    /**
     * Only asks for confirmation; confirmClose ends the chat when the confirm button is pressed.
     */
    @FXML
    private void closeChat() {
        closeConfirm(lngBndl.getString("text_confirm_close"));
    }

    /**
     * Moves the open chat, the one being closed or forwarded, to history with its unread count set
     * to 0 and hides the live-chat controls.
     */
    public void removeFromRecentChat() {
        ChatListData chatListData = currentUser;
        dataBaseHelper.addHistoryVisitor(chatListData.getId(), chatListData.getName(), chatListData.getEmail(), chatListData.getIpAddress(), chatListData.getPanelName(), chatListData.getPanelAddress(), chatListData.getProfilePic(), chatListData.getDepartment(), 0, chatListData.getBgColor());
        imageViewCloseChat.setVisible(false);
        labelPanel.setVisible(false);
        labelIPAddress.setVisible(false);
        labelEmail.setVisible(true);
        imageViewForwardChat.setVisible(false);
        hboxMessageBox.setVisible(false);

        // Removing by id drops the chat from the recent list at once, without waiting for the next
        // poll to return it missing.
        recentChatUserList.removeIf(chat -> chat.getId() == chatListData.getId());
        prepareHistoryUserList();
        prepareRecentUserList();
    }

    /**
     * Trims the reply, clears the box and ignores text that is empty after trimming. Otherwise it
     * adds a pending reply tagged with a new local id and posts it with that id.
     */
    @FXML
    private void submitCommentOfflne() {
        String message = textAreaWriteCommentOffliine.getText();
        message = message.trim();
        textAreaWriteCommentOffliine.setText("");
        // A box holding only spaces or newlines sends nothing.
        if (!message.isEmpty()) {
            // Raised before use, so each reply sent from this controller gets a new local id.
            offlineCurrentId++;
            offlineConversationList.add(new OfflineMessageData(0, offlineCurrentId, appData.getUserData().getDisplayName(), appData.getUserData().getMeta(), appData.getUserData().getProfilePic(), message, appData.getUserId(), offlineConversationId));
            postMessageOffline(offlineCurrentId, message);
        }
    }

    /**
     * While offline, the newest entry is taken back out and the text is restored to the box. That
     * assumes the message just added is still the last one. Network failures retry after
     * retryLater's pause.
     */
    private void postMessageOffline(int offlineCurrentId, String message) {
        if (netIsAvailable()) {
            try {
                Call<SendOfflineChatResponse> call = new RestClient(AppData.BASE_URL).get().postOfflineMessage(offlineCurrentId, appData.getUserId(), message, offlineConversationId, AppData.APPKEY);
                call.enqueue(new Callback<SendOfflineChatResponse>() {
                    @Override
                    public void onResponse(Response<SendOfflineChatResponse> callResponse, Retrofit retrofit) {
                        SendOfflineChatResponse sendOfflineChatResponse = callResponse.body();
                        if (sendOfflineChatResponse == null) {
                            showAlert(callResponse.message());
                        } else if (sendOfflineChatResponse.getError().isEmpty()) {
                            setOfflineMessageId(sendOfflineChatResponse.getReplyId(), sendOfflineChatResponse.getCurrentId());
                        } else {
                            showAlert(sendOfflineChatResponse.getError());
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        retryLater(() -> postMessageOffline(offlineCurrentId, message));
                    }
                });
            } catch (Exception e) {
                showAlert(e.getMessage());
            }
        } else {
            textAreaWriteCommentOffliine.setText(message);
            textAreaWriteCommentOffliine.setEditable(true);
            offlineConversationList.remove(offlineConversationList.size() - 1);
            objOfflineConversationList = FXCollections.observableArrayList(offlineConversationList);
            listViewOffnineConversation.getItems().setAll(objOfflineConversationList);
        }
    }

    /**
     * Trims the message, clears the box and ignores text that is empty after trimming. Otherwise
     * it stamps the message with the server-corrected time, shows it at once in the conversation,
     * and posts it.
     */
    @FXML
    private void submitComment() {
        String message = textAreaWriteComment.getText();
        message = message.trim();
        textAreaWriteComment.setText("");
        // A box holding only spaces or newlines sends nothing.
        if (!message.isEmpty()) {
            // Local time 10,000 and timeDiff 500 give sortOrder 10,500; the same value goes to the
            // server and is how setMessageId finds this message when the reply comes back.
            sortOrder = Calendar.getInstance().getTimeInMillis() + timeDiff;
            // Two separate objects with the same values are added, so changing the id of one in
            // setMessageId leaves the other as it was.
            conversationListSender.add(new ChatMessageData(0, sortOrder, appData.getUserData().getDisplayName(), appData.getUserData().getProfilePic(), message, "unread", appData.getUserId(), chatSessionId,appData.getUserData().getBgColor()));
            conversationList.add(new ChatMessageData(0, sortOrder, appData.getUserData().getDisplayName(), appData.getUserData().getProfilePic(), message, "unread", appData.getUserId(), chatSessionId,appData.getUserData().getBgColor()));
            objConversationList = FXCollections.observableArrayList(conversationList);
            conversationListProperty.set(objConversationList);
            // Posted once the message is in both lists, which postMessage takes it out of again
            // when there is no connection.
            postMessage(sortOrder, message);
        }
    }

    /**
     * A failed send is retried with the same sortOrder, after retryLater's pause. The server's
     * "Message already enterd." reply is therefore taken as a duplicate, not as an error to show.
     */
    private void postMessage(long sortOrder, String message) {
        if (netIsAvailable()) {
            // Stored first with sortOrder as its id, so the next reload from the store by
            // updateConersation keeps the message in view before the server answers.
            dataBaseHelper.addConversation(sortOrder, chatSessionId, appData.getUserId(), message, sortOrder, appData.getUserId());
            try {
                Call<SendChatResponse> call = new RestClient(AppData.BASE_URL).get().sendChatMessage(sortOrder, message, chatSessionId, "unread", appData.getUserId(), AppData.APPKEY);
                call.enqueue(new Callback<SendChatResponse>() {
                    @Override
                    public void onResponse(Response<SendChatResponse> callResponse, Retrofit retrofit) {
                        SendChatResponse sendChatResponse = callResponse.body();
                        if (sendChatResponse == null) {
                            showAlert(callResponse.message());
                        } else if (sendChatResponse.getError().isEmpty()) {
                            // The server returns its message id with the sortOrder that was sent,
                            // and setMessageId matches on that sortOrder.
                            setMessageId(sendChatResponse.getMessageId(), sendChatResponse.getSortOrder());
                        } else if (!sendChatResponse.getError().equalsIgnoreCase("Message already enterd.")) {
                            showAlert(sendChatResponse.getError());
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        retryLater(() -> postMessage(sortOrder, message));
                    }
                });
            } catch (Exception e) {
                showAlert(e.getMessage());
            }
        } else {
            // No connection: the optimistic entries that submitComment has just added are removed
            // and the text is put back.
            textAreaWriteComment.setText(message);
            textAreaWriteComment.setEditable(true);
            conversationListSender.remove(conversationListSender.size() - 1);
            conversationList.remove(conversationList.size() - 1);
            objConversationList = FXCollections.observableArrayList(conversationList);
            conversationListProperty.set(objConversationList);
        }
    }

    /**
     * On the FX thread, finds the pending reply from the newest end by its local id, gives it the
     * server's reply id as both its current id and its id, republishes the thread and stores the
     * reply. Only the first match from the end is changed.
     */
    private void setOfflineMessageId(int replyId, int currentId) {
        Platform.runLater(() -> {
            int size = offlineConversationList.size() - 1;
            for (int i = size; i >= 0; i--) {
                if (offlineConversationList.get(i).getCurrentId() == currentId) {
                    offlineConversationList.get(i).setCurrentId(replyId);
                    offlineConversationList.get(i).setId(replyId);
                    objOfflineConversationList = FXCollections.observableArrayList(offlineConversationList);
                    listViewOffnineConversation.getItems().setAll(objOfflineConversationList);
                    dataBaseHelper.addOfflineConversation(offlineConversationList.get(i).getId(), offlineConversationList.get(i).getRequestId(), offlineConversationList.get(i).getMessage(), appData.getUserId(), appData.getUserId());
                    break;
                }
            }
        });
    }

    /**
     * On the FX thread, finds the message with the sent sortOrder from the newest end, sets the
     * server's id on it, republishes the conversation and stores the message again under that id.
     * A reply for a chat that is no longer open finds no match and changes nothing.
     */
    private void setMessageId(int messageId, long sortOrderId) {
        Platform.runLater(() -> {
            int size = conversationList.size() - 1;
            for (int i = size; i >= 0; i--) {
                if (conversationList.get(i).getSortOrder() == sortOrderId) {
                    conversationList.get(i).setId(messageId);
                    objConversationList = FXCollections.observableArrayList(conversationList);
                    conversationListProperty.set(objConversationList);
                    dataBaseHelper.addConversation(conversationList.get(i).getId(), conversationList.get(i).getChatSessionId(), appData.getUserId(), conversationList.get(i).getChatMessage(), conversationList.get(i).getSortOrder(), appData.getUserId());
                    break;
                }
            }
        });
    }

    /**
     * Called by ScreensController when this screen is registered; logoutUser needs it set.
     */
    @Override
    public void setScreenParent(ScreensController screenPage) {
        myController = screenPage;
    }

    /**
     * Fetches the open online requests. A first load shows the waiting box, stores the requests
     * and rebuilds the list view; a refresh stores them and, when the window is not focused or
     * notification is true, compares them with objOnlineList to announce new ones. objOnlineList
     * then takes the new list, so the next compare is against this reply.
     */
    private void getOnlineRequestList(boolean refresh, boolean notification) {
        if (netIsAvailable()) {
            if (!refresh) {
                hBoxWaiting.setVisible(true);
            }
            try {
                if (netIsAvailable()) {
                    Call<OnlineListResponse> call = new RestClient(AppData.BASE_URL).get().getOnlineUserList(appData.getUserId(), AppData.APPKEY);
                    call.enqueue(new Callback<OnlineListResponse>() {
                        @Override
                        public void onResponse(Response<OnlineListResponse> callResponse, Retrofit retrofit) {
                            OnlineListResponse onlineListResponse = callResponse.body();
                            if (onlineListResponse != null && onlineListResponse.getError().isEmpty()) {
                                // A reply with a null list stores and removes nothing.
                                if (onlineListResponse.getNewRequests() != null && onlineList != onlineListResponse.getNewRequests()) {
                                    onlineList = onlineListResponse.getNewRequests();
                                    // Colours are set before the requests are stored, so the
                                    // stored colour is the one kept for that request id.
                                    setProfileBgColor(onlineListResponse.getNewRequests());
                                    // Requests with ids 5 and 9 give "5,9"; an empty list leaves
                                    // it as "".
                                    onlineRequestIds = "";
                                    onlineListResponse.getNewRequests().stream().forEach((newRequest) -> {
                                        if(onlineRequestIds.isEmpty()){
                                            onlineRequestIds = newRequest.getId()+"";
                                        }else{
                                            onlineRequestIds =onlineRequestIds+","+ newRequest.getId() ;
                                        }
                                        
                                        dataBaseHelper.addNewRequest(newRequest.getId(), newRequest.getName(), newRequest.getEmail(), newRequest.getIpAddress(), newRequest.getPanelName(), newRequest.getPanelAddress(), newRequest.getProfilePic(), newRequest.getTagName(), newRequest.getChatSessionId(), newRequest.getSenderId(), newRequest.getMessage(), appData.getUserId(), newRequest.getRequestType(), newRequest.getAgentId(), newRequest.getAgentName(), newRequest.getAgentEmail(), newRequest.getAgentProfilePic(),newRequest.getBgColor());
                                    });
                                    // Called once per reply, after all requests of the reply are
                                    // stored, with the ids of this reply's requests.
                                    dataBaseHelper.removeClosedOnlineRequest(onlineRequestIds);
                                }
                                // A refresh never rebuilds the list view; showData does that in
                                // the online view.
                                if (refresh) {
                                    Platform.runLater(() -> {
                                        // generateNotificationNewOnlineRequest adds the growth to
                                        // the counter, and the next line then sets the counter to
                                        // the full list size. An old list of 2 and a new list of 3
                                        // end with the counter at 3.
                                        if (!appData.getStage().isFocused() || notification) {
                                            generateNotificationNewOnlineRequest(objOnlineList, FXCollections.observableArrayList(onlineList));
                                            // From here the counter equals the number of open
                                            // requests, and a count of 0 shows the caption without
                                            // brackets.
                                            objOnlineListCounter = onlineList.size();
                                            if (objOnlineListCounter > 0) {
                                                btnOnlineCounter.setText(lngBndl.getString("btn_online_request") + " (" + objOnlineListCounter + ")");
                                            } else {
                                                btnOnlineCounter.setText(lngBndl.getString("btn_online_request"));
                                            }
                                            // Both branches move objOnlineList to this reply, so a
                                            // request is announced only on the poll where the list
                                            // first grew.
                                            objOnlineList = FXCollections.observableArrayList(onlineList);

                                        } else {
                                            objOnlineList = FXCollections.observableArrayList(onlineList);
                                        }
                                    });

                                } else {
                                    // A first load rebuilds the list from the store.
                                    prepareOnlineRequestList();
                                }
                            } else if (!refresh) {
                                // Also reached when the body is null, as on an HTTP error.
                                showAlert(onlineListResponse == null ? callResponse.message() : onlineListResponse.getError());
                            }
                            Platform.runLater(() -> hBoxWaiting.setVisible(false));
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            Platform.runLater(() -> hBoxWaiting.setVisible(false));
                            if (!refresh) {
                                retryLater(() -> getOnlineRequestList(refresh, notification));
                            }
                        }
                    });
                }
            } catch (Exception e) {
                Platform.runLater(() -> hBoxWaiting.setVisible(false));
                if (!refresh) {
                    showAlert(e.getMessage());
                }
            }
        }
    }

    /**
     * Gives each online request the colour already stored for its id in newUserColor, or draws a
     * random one and stores it, so a request keeps its placeholder colour across polls.
     */
    private void setProfileBgColor(ArrayList<OnlineData> newRequests) {
        for (OnlineData onlineData : newRequests) {
            boolean exist = false;
            for (CurrentUserColor userColor : newUserColor) {
                if (userColor.getId() == onlineData.getId()) {
                    onlineData.setBgColor(userColor.getBgColor());
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                String bgColor = getBackgroundColor();
                onlineData.setBgColor(bgColor);
                newUserColor.add(new CurrentUserColor(onlineData.getId(), bgColor));
            }
        }
    }

    /**
     * Hides the notification popup and brings the main stage forward. If Lorrelio.stage fails, it
     * falls back to the stage held in AppData.
     */
    private void showStage() {
        try {
            mainPaneNotification.getScene().getWindow().hide();
            Stage stage = Lorrelio.stage;
            if (stage != null) {
                stage.show();
                stage.toFront();
            }
        } catch (Exception e) {
            try {
                appData.getStage().show();
                appData.getStage().toFront();
            } catch (Exception e1) {
                System.err.println(e.getMessage());
            }
        }
    }

    /**
     * Stores each offline request locally with a random colour and reloads offlineList from the
     * store. Notifications compare objOfflineList with a copy of offlineList, and objOfflineList
     * then takes the new list, so each new request is announced once.
     */
    private void getOfflineRequestList(boolean refresh, boolean notification) {
        if (netIsAvailable()) {
            if (!refresh) {
                hBoxWaiting.setVisible(true);
            }
            try {
                Call<OfflineResponse> call = new RestClient(AppData.BASE_URL).get().getOfflineUserList(appData.getUserId(), AppData.APPKEY);
                call.enqueue(new Callback<OfflineResponse>() {
                    @Override
                    public void onResponse(Response<OfflineResponse> callResponse, Retrofit retrofit) {
                        OfflineResponse offlineResponse = callResponse.body();
                        if (offlineResponse != null && offlineResponse.getError().isEmpty()) {
                            if (offlineResponse.getOfflineRequests() != null) {
                                offlineResponse.getOfflineRequests().stream().forEach((offlineData) -> {
                                    // Each call draws a new random colour for every stored
                                    // request.
                                    dataBaseHelper.addOfflineRequest(offlineData.getId(), offlineData.getName(), offlineData.getImage(), offlineData.getEmail(), offlineData.getSenderId(), offlineData.getMessage(), offlineData.getDepartment(), appData.getUserId(), getBackgroundColor());
                                });
                                // offlineList is read back from the store, so it also holds
                                // requests stored on earlier polls.
                                offlineList = dataBaseHelper.getOfflineRequests();
                            }
                            // A refresh, or a reply arriving while the window is not focused, can
                            // notify, and only when notification is true.
                            if (!appData.getStage().isFocused() || refresh) {
                                if (notification) {
                                    Platform.runLater(() -> {
                                        generateNotificationNewOfflineRequest(objOfflineList, FXCollections.observableArrayList(offlineList));
                                        objOfflineList = FXCollections.observableArrayList(offlineList);
                                    });
                                }
                            }
                        } else if (!refresh) {
                            showAlert(offlineResponse == null ? callResponse.message() : offlineResponse.getError());
                        }
                        Platform.runLater(() -> hBoxWaiting.setVisible(false));
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        Platform.runLater(() -> hBoxWaiting.setVisible(false));
                        if (!refresh) {
                            retryLater(() -> getOfflineRequestList(refresh, notification));
                        }
                    }
                });
            } catch (Exception e) {
                Platform.runLater(() -> hBoxWaiting.setVisible(false));
                if (!refresh) {
                    showAlert(e.getMessage());
                }
            }
        }
    }

    /**
     * Reads the offline requests from the store on the calling thread, then on the FX thread sets
     * a placeholder when there are none, binds listViewOfflineRequest to offlineListProperty,
     * publishes the list and installs the cell factory.
     */
    private void prepareOfflineRequestList() {
        offlineList = dataBaseHelper.getOfflineRequests();
        Platform.runLater(() -> {
            if (offlineList.isEmpty()) {
                Label label = new Label(lngBndl.getString("text_no_offline_message_to_display"));
                label.setWrapText(true);
                label.setAlignment(Pos.CENTER);
                label.setStyle(" -fx-font-size: 20; -fx-padding:20px;   -fx-alignment: CENTER; -fx-text-fill: #484848;");
                listViewOfflineRequest.setPlaceholder(label);
            }
            objOfflineList = FXCollections.observableArrayList(offlineList);
            listViewOfflineRequest.itemsProperty().bind(offlineListProperty);
            offlineListProperty.set(objOfflineList);
            listViewOfflineRequest.setCellFactory((ListView<OfflineData> listView) -> {
                XListCellOfflineRequest cell = new XListCellOfflineRequest();
                cell.setBackground(Background.EMPTY);
                return cell;
            });
        });
    }

    /**
     * Runs only when the offline list grew: it adds the growth to the counter, writes it on the
     * button and announces the last entry's name and message. With the counter at 0, an old list
     * of 4 and a new list of 5, the counter becomes 1 and the button shows "(1)".
     */
    private void generateNotificationNewOfflineRequest(ObservableList<OfflineData> oldData, ObservableList<OfflineData> newData) {
        int newSize = newData.size();
        int oldSize = oldData.size();
        if (newSize > oldSize) {

            notificationType = 3;
            objOfflineListCounter = objOfflineListCounter + (newSize - oldSize);
            if (objOfflineListCounter > 0) {
                btnOfflineCounter.setText(lngBndl.getString("btn_offline_request") + " (" + objOfflineListCounter + ")");
            } else {
                btnOfflineCounter.setText(lngBndl.getString("btn_offline_request"));
            }

            AnchorPane mainPane = getNotificationWindow();
            // The last entry of the new list is the one announced.
            labelNotificationType.setText(lngBndl.getString("text_new_message") + " " + newData.get(newSize - 1).getName());
            labelNotificationMessage.setText(newData.get(newSize - 1).getMessage());
            Notification.Notifier.INSTANCE.notify(mainPane, lableLoginUserName.getScene().getWindow());
            playSound();
        }
    }

    /**
     * Reloads the online requests from the store and, on the FX thread, sets a placeholder when
     * objOnlineList is empty, binds listViewOnlineRequest to onlineListProperty, publishes the
     * list and installs the cell factory.
     */
    private void prepareOnlineRequestList() {
        if (onlineList != dataBaseHelper.getOnlineRequests()) {
            onlineList = dataBaseHelper.getOnlineRequests();
            Platform.runLater(() -> {
                // objOnlineList is checked before it is replaced a few lines below, so the
                // placeholder follows the list that was shown before this rebuild.
                if (objOnlineList.isEmpty()) {
                    Label label = new Label(lngBndl.getString("text_new_online_req"));
                    label.setWrapText(true);
                    label.setAlignment(Pos.CENTER);
                    label.setStyle(" -fx-font-size: 20; -fx-padding:20px;   -fx-alignment: CENTER; -fx-text-fill: #484848;");
                    listViewOnlineRequest.setPlaceholder(label);
                }
                objOnlineList = FXCollections.observableArrayList(onlineList);
                listViewOnlineRequest.itemsProperty().bind(onlineListProperty);
                onlineListProperty.set(objOnlineList);
                listViewOnlineRequest.setCellFactory((ListView<OnlineData> listView) -> {
                    XListCellOnlineRequest cell = new XListCellOnlineRequest();
                    cell.setBackground(Background.EMPTY);
                    return cell;
                });
            });
        }
    }

    /**
     * Not static, because each row design gets this controller so it can call back, as
     * acceptedNewOnlineRequest is called with an accepted request.
     */
    class XListCellOnlineRequest extends ListCell<OnlineData> {

        @Override
        protected void updateItem(OnlineData item, boolean empty) {
            // A change of selection, and each poll, calls this again for the same request: its row
            // is kept, so a click that pressed on it is released on it, not on a new row.
            boolean kept = item != null && getItem() != null && item.getId() == getItem().getId() && getGraphic() != null;
            super.updateItem(item, empty);
            if (kept) {
                return;
            }
            if (!empty && item != null) {
                // Requests of type "new" use the new-request row; every other type uses the
                // forwarded-request row.
                if (item.getRequestType().equalsIgnoreCase("new")) {
                    OnlineRequestListDesign cell = new OnlineRequestListDesign();
                    cell.setInfo(item, DashBoardController.this, hBoxWaiting, lngBndl);
                    setGraphic(cell.getAnchorPane());
                } else {
                    ForwardOnlineRequestListDesign cell = new ForwardOnlineRequestListDesign();
                    cell.setInfo(item, DashBoardController.this, hBoxWaiting, lngBndl);
                    setGraphic(cell.getAnchorPane());
                }
            } else {
                setGraphic(null);
                setText(null);
            }
        }
    }

    /**
     * Not static, for the same reason: each row gets this controller, through which an offline
     * request can open its reply thread with startOfflineConversation.
     */
    class XListCellOfflineRequest extends ListCell<OfflineData> {

        @Override
        protected void updateItem(OfflineData item, boolean empty) {
            // A change of selection, and each poll, calls this again for the same request: its row
            // is kept, so a click that pressed on it is released on it, not on a new row.
            boolean kept = item != null && getItem() != null && item.getId() == getItem().getId() && getGraphic() != null;
            super.updateItem(item, empty);
            if (kept) {
                return;
            }
            if (!empty && item != null) {
                OfflineRequestListDesign cell = new OfflineRequestListDesign();
                cell.setInfo(item, DashBoardController.this, hBoxWaiting, lngBndl);
                setGraphic(cell.getAnchorPane());
            } else {
                setGraphic(null);
                setText(null);
            }
        }
    }

    /**
     * Opens an accepted online request as a live chat on the FX thread: it switches to the recent
     * tab, builds a ChatListData from the request with unread 0 and a random colour, puts it at
     * the top of the recent list, loads its messages and lowers the request counter by one.
     */
    void acceptedNewOnlineRequest(OnlineData onlineData) {
        Platform.runLater(() -> {
            labelPanel.setVisible(true);
            labelIPAddress.setVisible(true);
            labelEmail.setVisible(true);
            imageViewCloseChat.setVisible(true);
            imageViewForwardChat.setVisible(true);
            hideOnlineOfflineRequest();
            // Refreshed without forcing a notification, so the accepted request leaves the stored
            // list without raising an alert.
            getOnlineRequestList(true, false);
            tabPaneChatUser.getSelectionModel().select(0);
            recent = true;
            // The chat id is the request's chat session id, which is also what chatSessionId is
            // set to below, so the new chat is found as the selected row.
            currentUser = new ChatListData(onlineData.getChatSessionId(), onlineData.getName(), onlineData.getEmail(), onlineData.getIpAddress(), onlineData.getPanelName(), onlineData.getPanelAddress(), onlineData.getProfilePic(), onlineData.getMessage(), onlineData.getTagName(), 0,getBackgroundColor());
            setCurrentSelectedUser();

            // Added to the in-memory list at once, so prepareRecentUserList shows it before the
            // next recent-list reply arrives.
            recentChatUserList.add(0, currentUser);
            chatSessionId = onlineData.getChatSessionId();
            hboxMessageBox.setVisible(true);
            toggleUser.setVisible(true);
            getConversationList(false);
            refreshListView();
            showChatView();
            prepareRecentUserList();
            // With the counter at 3 the button shows "(2)"; from 1 it drops to 0 and the caption
            // shows without brackets.
            objOnlineListCounter = objOnlineListCounter - 1;
            if (objOnlineListCounter > 0) {
                btnOnlineCounter.setText(lngBndl.getString("btn_online_request") + " (" + objOnlineListCounter + ")");
            } else {
                btnOnlineCounter.setText(lngBndl.getString("btn_online_request"));
            }
        });
    }

    /**
     * Static, so it reads the user id through the static appData field; each update builds a new
     * row design.
     */
    static class XListCellConversation extends ListCell<ChatMessageData> {

        @Override
        protected void updateItem(ChatMessageData item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty && item != null) {
                // Messages sent by the signed-in user use the sender layout, all others the
                // receiver layout.
                if (item.getSenderId() == appData.getUserId()) {
                    ConversationSenderListCell data = new ConversationSenderListCell();
                    data.setInfo(item);
                    setGraphic(data.getAnchorPane());
                } else {
                    ConversationReciverListCell data = new ConversationReciverListCell();
                    data.setInfo(item);
                    setGraphic(data.getAnchorPane());
                }
            } else {
                setGraphic(null);
                setText(null);
            }
        }
    }

    /**
     * Picks a random placeholder colour from the whole palette.
     */
    private String getBackgroundColor() {
        String[] colors = {"#f16364", "#f58559", "#f9a43e", "#e4c62e", "#67bf74", "#59a2be", "#2093cd", "#ad62a7", "#805781", "#e57373", "#f06292", "#a1887f", "#ba68c8", "#9575cd", "#7986cb", "#64b5f6", "#4fc3f7", "#4dd0e1", "#4db6ac", "#81c784", "#aed581", "#ff8a65", "#d4e157", "#ffd54f", "#ffb74d", "#90a4ae",};
        // Math.random gives a value in [0, 1), so the index runs from 0 to 25 over the 26 colours;
        // 0.5 gives index 13.
        return colors[(int) (Math.random() * colors.length)];
    }

    /**
     * After this, getData polls the offline list and showData reloads it from the store on each
     * tick.
     */
    private void showOfflineRequest() {

        isOfflineRequest = true;
        isOfflineConversation = false;
        isOnlineRequest = false;
        vBoxOffLineChatting.setVisible(false);
        listViewOfflineRequest.setVisible(true);
        listViewOnlineRequest.setVisible(false);
    }

    /**
     * Opens the reply thread of an offline request: it shows the sender's name and picture, swaps
     * the request list for the reply panel, sets the thread flag and id and loads the replies.
     */
    void startOfflineConversation(OfflineData offlineData) {
        // Set before the FX-thread step sets isOfflineConversation, so showData never sees the
        // flag without this data.
        offlineConversationData = offlineData;
        Platform.runLater(() -> {
            lableCurrentOfflineUserName.setText(offlineData.getName());
            ImageLoader imageLoader = new ImageLoader();
            imageLoader.displayImage(imageViewOfflineUser, offlineData.getImage());
            Circle glass = new Circle(30, 30, 30);
            imageViewOfflineUser.setClip(glass);
            listViewOfflineRequest.setVisible(false);
            vBoxOffLineChatting.setVisible(true);
            isOfflineConversation = true;
            offlineConversationId = offlineData.getId();
            getOfflineConversationData(false);
        });
    }

    /**
     * On the first reply (replyId 0) only the newest id is recorded. After that, returned replies
     * are stored in the local database.
     */
    private void getOfflineConversationData(boolean refresh) {
        if (netIsAvailable()) {
            if (!refresh) {
                hBoxWaiting.setVisible(true);
            }
            try {
                Call<OfflineChatResponse> call = new RestClient(AppData.BASE_URL).get().getOfflineChatDetail(offlineConversationId, AppData.APPKEY);
                call.enqueue(new Callback<OfflineChatResponse>() {
                    @Override
                    public void onResponse(Response<OfflineChatResponse> callResponse, Retrofit retrofit) {
                        OfflineChatResponse offlineChatResponse = callResponse.body();

                        if (offlineChatResponse != null && offlineChatResponse.getError().isEmpty() && offlineChatResponse.getConversations() != null && !offlineChatResponse.getConversations().isEmpty()) {
                            // replyId is updated only when the reply has replies; a thread with
                            // none leaves it as it was.
                            if (replyId > 0) {
                                offlineChatResponse.getConversations().stream().forEach((offlineMessage) -> {
                                    dataBaseHelper.addOfflineConversation(offlineMessage.getId(), offlineMessage.getRequestId(), offlineMessage.getMessage(), offlineMessage.getSenderId(), appData.getUserId());
                                });
                                replyId = offlineChatResponse.getConversations().get(offlineChatResponse.getConversations().size() - 1).getId();
                            } else {
                                if (offlineChatResponse.getConversations() != null && !offlineChatResponse.getConversations().isEmpty()) {
                                    replyId = offlineChatResponse.getConversations().get(offlineChatResponse.getConversations().size() - 1).getId();
                                }
                            }
                        } else if (!refresh) {
                            showAlert(offlineChatResponse == null ? callResponse.message() : offlineChatResponse.getError());
                        }
                        Platform.runLater(() -> hBoxWaiting.setVisible(false));
                        // Only a first load rebuilds the thread view; a refresh leaves that to
                        // showData.
                        if (!refresh) {
                            prepareOfflineConversationList();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        Platform.runLater(() -> hBoxWaiting.setVisible(false));
                        if (!refresh) {
                            retryLater(() -> getOfflineConversationData(refresh));
                        }
                    }
                });
            } catch (Exception e) {
                Platform.runLater(() -> hBoxWaiting.setVisible(false));
                if (!refresh) {
                    showAlert(e.getMessage());
                }

            }
        }

    }

    private Collection<? extends OfflineMessageData> getOfflineDataAfterId(ArrayList<OfflineMessageData> conversations) {
        int size = conversations.size() - 1;
        for (int i = size; i >= 0; i--) {
            if (conversations.get(i).getId() <= replyId) {
                conversations.remove(i);
            }
        }
        return conversations;
    }

    /**
     * Reads the thread from the store on the FX thread and sets it on the list view directly,
     * without a ListProperty; showData later replaces the items in place with setAll. It then
     * scrolls to the last reply.
     */
    private void prepareOfflineConversationList() {
        Platform.runLater(() -> {
            offlineConversationList = dataBaseHelper.getOfflineConversationList(offlineConversationId, offlineConversationData.getName(), offlineConversationData.getImage());

            objOfflineConversationList = FXCollections.observableArrayList(offlineConversationList);

            // setItems replaces the list view's list, while showData's setAll fills the list set
            // here.
            listViewOffnineConversation.setItems(objOfflineConversationList);
            listViewOffnineConversation.setCellFactory((ListView<OfflineMessageData> listView) -> {
                XListCellOfflineConversation cell = new XListCellOfflineConversation();
                cell.setBackground(Background.EMPTY);
                return cell;
            });
            listViewOffnineConversation.scrollTo(objOfflineConversationList.size() - 1);
        });
    }

    /**
     * Static, so it reads the user id through the static appData field; replies from the signed-in
     * user use the sender layout.
     */
    static class XListCellOfflineConversation extends ListCell<OfflineMessageData> {

        @Override
        protected void updateItem(OfflineMessageData item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty && item != null) {
                if (item.getSenderId() == appData.getUserId()) {
                    ConversationSenderListCell data = new ConversationSenderListCell();
                    data.setInfoOffline(item);
                    setGraphic(data.getAnchorPane());
                } else {
                    ConversationReciverListCell data = new ConversationReciverListCell();
                    data.setInfoOffline(item);
                    setGraphic(data.getAnchorPane());
                }
            } else {
                setGraphic(null);
                setText(null);
            }
        }
    }

    /**
     * Opens the forward dialog for the open chat.
     */
    private void showForwordRequestPopup() {
        try {
            FXMLLoader loadPop = new FXMLLoader(getClass().getResource("ForwordRequest.fxml"));
            // The shared layout is cleared first, so the popup replaces any alert or confirmation
            // already in the dialog.
            dialogLay.getChildren().clear();
            dialogLay.getChildren().addAll((StackPane) loadPop.load());

            dialog.setTransitionType(JFXDialog.DialogTransition.CENTER);
            dialog.show(mainStackpane);
            ((ForwordRequestController) loadPop.getController()).setInfo(dialog, chatSessionId, this, lngBndl);
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Queued on the FX thread, so network callbacks can call it. It shows a title, the message and
     * an OK button in the shared dialog, replacing whatever the dialog showed.
     */
    public void showAlert(String message) {
        Platform.runLater(() -> {
            VBox vBox = new VBox(20);
            vBox.setStyle("    -fx-background-color: white;\n"
                    + "    -fx-border-radius: 2px;\n"
                    + "    -fx-background-radius: 5px;\n"
                    + "    -fx-border-radius: 5px;\n"
                    + "    -fx-font-family: DroidSans;\n");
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

            // Clearing first keeps one message in the dialog even when several alerts come in a
            // row.
            dialogLay.getChildren().clear();
            dialogLay.getChildren().addAll(vBox);

            dialog.setTransitionType(JFXDialog.DialogTransition.CENTER);
            dialog.show(mainStackpane);
            btnOk.setOnAction((e) -> {
                dialog.close();
            });
        });

    }

    /**
     * Stops the polling, deletes the local user record and then switches to the login screen.
     */
    @FXML
    private void logoutUser() {
        // Both timers run until cancelled, so the poll and the keep-alive would go on after the
        // switch to the login screen without these calls.
        timer.cancel();
        loginTimer.cancel();
        dataBaseHelper.deleteUser();
        myController.loadScreen(Lorrelio.screenLoginID, Lorrelio.screenLoginFile);
        myController.setScreen(Lorrelio.screenLoginID);
    }

    /**
     * Shows a confirm and cancel choice in the shared dialog on the FX thread. Cancel only closes
     * it; confirm runs confirmClose, whose reply closes the dialog.
     */
    public void closeConfirm(String message) {
        Platform.runLater(() -> {
            hBoxWaiting.setVisible(false);
            VBox vBox = new VBox(20);
            vBox.setStyle("    -fx-background-color: white;\n"
                    + "    -fx-border-radius: 2px;\n"
                    + "    -fx-background-radius: 5px;\n"
                    + "    -fx-border-radius: 5px;\n"
                    + "    -fx-font-family: DroidSans;\n");
            HBox hBox = new HBox(8);

            hBox.setAlignment(Pos.BOTTOM_RIGHT);
            JFXButton btnOk = new JFXButton(lngBndl.getString("btn_confirm"));
            hBox.getChildren().addAll(btnOk);
            JFXButton btnCancel = new JFXButton(lngBndl.getString("btn_cancel"));
            hBox.getChildren().addAll(btnCancel);
            Label textTitle = new Label(lngBndl.getString("text_alert"));
            textTitle.setStyle("    -fx-font-size:20px;\n"
                    + "    -fx-text-fill: #111111;\n");

            Label textMessage = new Label(message);
            textMessage.setMaxWidth(370);
            textMessage.setWrapText(true);
            textMessage.setStyle("    -fx-font-size:16px;\n"
                    + "    -fx-text-fill: #484848;");

            btnOk.setStyle("    -fx-padding: 2 16 2 16 ;\n"
                    + "    -fx-font-size:12px;\n"
                    + "    -fx-font-weight :bold; \n"
                    + "    -fx-background-color: #FFFFFF;\n"
                    + "    -fx-text-fill: #E7333C;\n");

            btnCancel.setStyle("    -fx-padding: 2 16 2 16 ;\n"
                    + "    -fx-font-size:12px;\n"
                    + "    -fx-font-weight :bold; \n"
                    + "    -fx-background-color: #FFFFFF;\n"
                    + "    -fx-text-fill: #E7333C;\n");
            btnOk.setMinHeight(28);
            btnOk.setMaxHeight(28);
            btnCancel.setMinHeight(28);
            btnCancel.setMaxHeight(28);
            vBox.setMinWidth(398);
            vBox.setMaxWidth(398);

            vBox.getChildren().addAll(textTitle, textMessage, hBox);

            dialogLay.getChildren().clear();
            dialogLay.getChildren().addAll(vBox);

            dialog.setTransitionType(JFXDialog.DialogTransition.CENTER);
            dialog.show(mainStackpane);
            // Cancel leaves the chat open and the lists unchanged.
            btnCancel.setOnAction((e) -> {
                dialog.close();
            });
            // The dialog stays open while the call runs; confirmClose closes it when the reply
            // arrives.
            btnOk.setOnAction((e) -> {
                confirmClose();
            });
        });

    }

    /**
     * Ends the chat on the server. On success it moves the chat to history and switches to the
     * history tab (index 1) either way.
     */
    public void confirmClose() {
        if (netIsAvailable()) {
            hBoxWaiting.setVisible(true);
            try {
                Call<ResponseResult> call = new RestClient(AppData.BASE_URL).get().endChat(chatSessionId, AppData.APPKEY);
                call.enqueue(new Callback<ResponseResult>() {
                    @Override
                    public void onResponse(Response<ResponseResult> callResponse, Retrofit retrofit) {
                        ResponseResult endChatResponse = callResponse.body();
                        Platform.runLater(() -> {
                            // The history tab is selected before removeFromRecentChat runs, and it
                            // is selected also when ending the chat fails.
                            tabPaneChatUser.getSelectionModel().select(1);
                            if (endChatResponse != null && endChatResponse.getError().isEmpty()) {
                                removeFromRecentChat();
                            } else {
                                showAlert(endChatResponse == null ? callResponse.message() : endChatResponse.getError());
                            }
                            dialog.close();
                            hBoxWaiting.setVisible(false);
                        });

                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // On a failed call the dialog is not closed, but showAlert puts the error
                        // in it in place of the confirmation.
                        Platform.runLater(() -> hBoxWaiting.setVisible(false));
                        showAlert(throwable.getMessage());
                    }
                });
            } catch (Exception e) {
                Platform.runLater(() -> hBoxWaiting.setVisible(false));
                showAlert(e.getMessage());
            }
        }

    }

    /**
     * Static; each update builds a new UserListDesign row for the chat.
     */
    static class XListCellRecentChatUser extends ListCell<ChatListData> {

        @Override
        protected void updateItem(ChatListData item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty && item != null) {
                UserListDesign data = new UserListDesign();
                data.setInfo(item);
                AnchorPane ap = data.getAnchorPane();
                ap.setStyle(" -fx-rippler-fill:white;");
                setGraphic(ap);
            } else {
                setGraphic(null);
                setText(null);
            }
        }
    }
}
