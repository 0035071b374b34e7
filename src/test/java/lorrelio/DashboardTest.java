/*
 * Drives the running desktop app end to end against a local HTTP server. The setup logs agent 1 in
 * through the local store, then ordered tests play visitors and other agents by posting forms and
 * check the dashboard's lists, labels, notifications and alerts. All tests share one stage and the
 * server's state, so their order matters: the request counter in a later test depends on what
 * earlier tests accepted, and logout runs near the end. UI work goes through fx, and asynchronous
 * results are awaited with waitFor; fixed sleeps are used only where the check is that nothing
 * happens.
 */
package lorrelio;

import static lorrelio.TestSupport.click;
import static lorrelio.TestSupport.clickByHand;
import static lorrelio.TestSupport.enter;
import static lorrelio.TestSupport.failingServer;
import static lorrelio.TestSupport.fx;
import static lorrelio.TestSupport.labeled;
import static lorrelio.TestSupport.node;
import static lorrelio.TestSupport.notification;
import static lorrelio.TestSupport.post;
import static lorrelio.TestSupport.press;
import static lorrelio.TestSupport.row;
import static lorrelio.TestSupport.shows;
import static lorrelio.TestSupport.start;
import static lorrelio.TestSupport.url;
import static lorrelio.TestSupport.waitFor;
import static lorrelio.TestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import lorrelio.utill.AppData;
import lorrelio.utill.DataBaseHelper;
import lorrelio.utill.datamodel.ChatListData;
import lorrelio.utill.datamodel.ChatMessageData;
import lorrelio.utill.datamodel.OfflineMessageData;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The dashboard of Anna (agent 1 of stubs/seed.txt), remembered in the store, with visitors and
 * other agents played through the stand-in's HTTP calls.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DashboardTest {

    /**
     * The desktop service's path: it is appended to url() for the stored base URL, and without its
     * leading slash to a failing server's address.
     */
    private static final String DESKTOP = "/index.php/desktop/";
    /** The pom points XDG_DATA_HOME and XDG_CONFIG_HOME here, so the desktop's mail program is the test's own. */
    private static final Path XDG = Path.of("target", "xdg").toAbsolutePath();
    /**
     * The app's main window, shared by every test and searched by node().
     */
    private static Stage stage;

    @BeforeAll
    static void setUp() throws Exception {
        // Registers a desktop entry that writes the mailto URI it is opened with into mailto.txt,
        // and makes it the default mailto handler, so Send Mail can be checked by reading that
        // file.
        Files.createDirectories(XDG.resolve("data/applications"));
        Files.createDirectories(XDG.resolve("config"));
        // A file left by an earlier run could satisfy the mail check, so it is removed first.
        Files.deleteIfExists(XDG.resolve("mailto.txt"));
        Files.writeString(XDG.resolve("data/applications/test-mail.desktop"), "[Desktop Entry]\nType=Application\nName=Test Mail\n"
                + "Exec=sh -c 'echo \"$1\" > \"" + XDG.resolve("mailto.txt") + "\"' sh %u\nMimeType=x-scheme-handler/mailto;\n");
        Files.writeString(XDG.resolve("config/mimeapps.list"), "[Default Applications]\nx-scheme-handler/mailto=test-mail.desktop\n");
        TestSupport.startAll("dashboard");
        // A stored base URL and user make the app open straight on the dashboard as agent 1; the
        // logout test later shows the login screen once the user is gone.
        DataBaseHelper store = new DataBaseHelper();
        store.addBaseUrl(url() + DESKTOP);
        store.addUser(1, "Anna Berg", "", "anna@example.com", "#2093cd");
        stage = start();
    }

    @AfterAll
    static void tearDown() {
        TestSupport.stopAll();
    }

    /**
     * Looks ids up in the shared stage only. The cast to T is unchecked, so a wrong type fails
     * where the result is used, not here.
     */
    private static <T extends Node> T node(String id) {
        return TestSupport.node(stage, id);
    }

    /** A visitor starts a chat with department 1, once an agent of it is logged in. */
    private static int startChat(String name) throws Exception {
        String form = "department=1&email=visitor@example.org&message=Hello from " + name + "&name=" + name;
        JsonObject[] reply = new JsonObject[1];
        // The visitor service answers with an error until an agent of department 1 is logged in,
        // so the call is retried until error is empty. The one-slot array lets the lambda keep the
        // reply that succeeded.
        waitFor("an agent logged in", () -> (reply[0] = call("/visitor/startChat", form)).get("error").getAsString().isEmpty());
        return reply[0].get("chatSessionId").getAsInt();
    }

    /**
     * Wraps post for use inside waitFor lambdas, turning its checked IOException into an unchecked
     * exception.
     */
    private static JsonObject call(String path, String form) {
        try {
            return post(path, form);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Agent userId accepts its request for the chat on the server. */
    private static void accept(int userId, int chat) throws Exception {
        // Accepts, by the request's own id, every pending request of the agent for this chat.
        // Nothing waits here: if the request is not listed yet, nothing is accepted.
        for (JsonElement request : post(DESKTOP + "getOnlineUserList", "userId=" + userId).getAsJsonArray("newRequests")) {
            if (request.getAsJsonObject().get("chatSessionId").getAsInt() == chat) {
                post(DESKTOP + "acceptRequest", "requestId=" + request.getAsJsonObject().get("id").getAsInt());
            }
        }
    }

    /** A chat of Anna's, opened by a click on its row of the recent list. */
    private static int openNewChat(String name) throws Exception {
        int chat = startChat(name);
        accept(1, chat);
        ListView<?> recent = node("listViewRecentUsers");
        // The row appears only when the dashboard's poll picks up the accepted chat; the header
        // label then confirms that the click opened it.
        waitFor(name + " in the recent chats", () -> row(recent, name) != null);
        fx(() -> click(row(recent, name)));
        waitFor(name + " opened", () -> ((Label) node("lableCurrentUserName")).getText().equals(name));
        return chat;
    }

    /**
     * Like Runnable, but it may throw, so a step can call fx and post directly.
     */
    private interface Step {
        void run() throws Exception;
    }

    /** Runs step while the chat service answers every call with HTTP 500, then waits for that alert. */
    private static void failingServerShowsItsError(Step step) throws Exception {
        // The working base URL is restored in finally even when the step or the wait fails, so
        // later tests talk to the real server again.
        String live = AppData.BASE_URL;
        AppData.BASE_URL = failingServer(new AtomicInteger()) + DESKTOP.substring(1);
        try {
            step.run();
            waitFor("the server's error", () -> window("Internal Server Error") != null);
        } finally {
            AppData.BASE_URL = live;
        }
        // Closing the alert and waiting until it is gone keeps the window lookups of the next step
        // from finding it.
        fx(() -> ((ButtonBase) labeled(window("Internal Server Error"), "Ok")).fire());
        waitFor("the error dismissed", () -> window("Internal Server Error") == null);
    }

    private static void clickButton(String text) throws Exception {
        // Waits for the button to exist, then looks it up again on the FX thread to fire it.
        waitFor("the button " + text, () -> labeled(stage.getScene().getRoot(), text) != null);
        fx(() -> ((ButtonBase) labeled(stage.getScene().getRoot(), text)).fire());
    }

    @Test
    @Order(1)
    void headerShowsTheAgentAndTheKeepAliveLetsVisitorsIn() throws Exception {
        fx(() -> {
            assertEquals("Anna Berg", ((Label) node("lableLoginUserName")).getText());
            // The placeholder shows the first letter of the display name: "A" for "Anna Berg".
            assertEquals("A", ((Label) node("labelImagePlaceHolderProfilePic")).getText());
        });
        // This succeeds only because agent 1 counts as logged in. Agent 2 takes the chat, so it is
        // not left among agent 1's pending requests, which the counter test expects to be exactly
        // 2.
        accept(2, startChat("Keep Alive"));
    }

    @Test
    @Order(2)
    void recentChatsArePolledAndNotifyOfANewChatAndOfUnreadMessages() throws Exception {
        int first = startChat("Rose Red");
        accept(1, first);
        waitFor("Rose Red in the recent chats", () -> row(node("listViewRecentUsers"), "Rose Red") != null);
        // Threads are counted before the next notification so the test can show that displaying
        // one does not start the dashboard's polling timers a second time.
        long timers = timers();
        accept(1, startChat("Sid Vance"));
        waitFor("a notification of the new chat", () -> notification("New message from Sid Vance") != null);
        assertEquals(timers, timers(), "a notification must not start the dashboard's timers again");
        // A visitor's message in a chat that was already accepted is announced with its text, and
        // clicking that notification must open the chat.
        post("/visitor/sendMessage", "chatSessionId=" + first + "&message=Are you there, Anna?");
        waitFor("a notification of the unread message", () -> notification("Are you there, Anna?") != null);
        fx(() -> click(notification("Are you there, Anna?")));
        waitFor("the chat opened from the notification", () -> ((Label) node("lableCurrentUserName")).getText().equals("Rose Red"));
    }

    private static long timers() {
        // Counts live threads whose names start with "Timer-", the name java.util.Timer gives its
        // threads by default.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }

    @Test
    @Order(3)
    void openingAChatShowsTheVisitorTheMessagesTheStatusAndTyping() throws Exception {
        int chat = openNewChat("Tina Ulm");
        fx(() -> {
            assertEquals("visitor@example.org", ((Label) node("labelEmail")).getText());
            assertEquals("127.0.0.1", ((Label) node("labelIPAddress")).getText());
            assertEquals("Website", ((Label) node("labelPanel")).getText());
        });
        waitFor("the visitor's message", () -> shows(stage, "Hello from Tina Ulm"));
        waitFor("the online status", () -> online(true));
        // typing=1 from the visitor must show the typing icon; leaving must then turn the status
        // image from green.
        post("/visitor/typing", "chatSessionId=" + chat + "&typing=1");
        waitFor("the typing indicator", () -> node("imageViewTypingStaus").isVisible());
        post("/visitor/leave", "chatSessionId=" + chat);
        waitFor("the offline status", () -> online(false));
        // With every call failing, clicking the chat's row again must show the server's error
        // alert.
        failingServerShowsItsError(() -> fx(() -> click(row(node("listViewRecentUsers"), "Tina Ulm"))));
    }

    private static boolean online(boolean online) {
        ImageView status = node("imageViewStatus");
        // Reads the pixel at (6, 6): green minus red above 0.2 counts as online, so green 0.8 and
        // red 0.1 give 0.7, which is online. Comparing the result with the argument lets one
        // helper wait for either state; with no image yet it returns false for both.
        return status.getImage() != null
                && (status.getImage().getPixelReader().getColor(6, 6).getGreen()
                - status.getImage().getPixelReader().getColor(6, 6).getRed() > 0.2) == online;
    }

    @Test
    @Order(4)
    void enterSendsTheMessageWhichShowsAtOnceAndIsConfirmed() throws Exception {
        int chat = openNewChat("Uma Vale");
        ListView<ChatMessageData> conversation = node("listViewConversation");
        fx(() -> {
            TextArea box = node("textAreaWriteComment");
            box.setText("We are here to help");
            enter(box);
            // Right after Enter the box is empty and the message is already listed with id 0,
            // before the server has answered.
            assertEquals("", box.getText());
            assertTrue(conversation.getItems().stream().anyMatch(m -> m.getChatMessage().equals("We are here to help") && m.getId() == 0));
        });
        // The server's answer then replaces id 0 with its own id, expected between 1 and 999.
        waitFor("the server's id", () -> conversation.getItems().stream()
                .anyMatch(m -> m.getChatMessage().equals("We are here to help") && m.getId() > 0 && m.getId() < 1000));
        // The visitor's side must receive the message as well.
        assertTrue(post("/visitor/messages", "lastId=0&chatSessionId=" + chat).toString().contains("We are here to help"));

        // Without a connection the message is neither shown, stored nor sent, and stays in the box.
        System.setProperty("lorrelio.netCheckUrl", "http://127.0.0.1:1/");
        // Nothing normally listens on port 1 of the local machine, so the app's connection check
        // fails and Enter must do nothing.
        try {
            fx(() -> {
                TextArea box = node("textAreaWriteComment");
                box.setText("Not sent yet");
                enter(box);
                assertEquals("Not sent yet", box.getText());
                assertTrue(conversation.getItems().stream().anyMatch(m -> m.getChatMessage().equals("We are here to help")));
                assertTrue(conversation.getItems().stream().noneMatch(m -> m.getChatMessage().equals("Not sent yet")));
            });
        } finally {
            // Points the check back at the working server in finally, so later tests see a
            // connection even if an assertion fails.
            System.setProperty("lorrelio.netCheckUrl", url() + "/");
        }
        // Checks the local store as well as the list view.
        assertTrue(new DataBaseHelper().getConversationList(chat, "Uma Vale", "", "").stream().noneMatch(m -> m.getChatMessage().equals("Not sent yet")));
        assertFalse(post("/visitor/messages", "lastId=0&chatSessionId=" + chat).toString().contains("Not sent yet"));
    }

    @Test
    @Order(5)
    void closingAChatMovesItToHistory() throws Exception {
        int chat = openNewChat("Vic West");
        // Closing asks for confirmation first; only Confirm moves the chat.
        fx(() -> click(node("imageViewCloseChat")));
        waitFor("the confirmation", () -> shows(stage, "Do you want to close this chat?"));
        clickButton("Confirm");
        waitFor("the chat in history", () -> row(node("listViewHistory"), "Vic West") != null);
        fx(() -> {
            assertFalse(node("imageViewCloseChat").isVisible());
            assertFalse(node("hboxMessageBox").isVisible());
            // The closed chat must also leave the recent list, and its close icon and message box
            // must be hidden.
            assertTrue(((ListView<ChatListData>) node("listViewRecentUsers")).getItems().stream().noneMatch(c -> c.getName().equals("Vic West")));
        });
        // The server must report the chat as closed to the visitor.
        assertTrue(post("/visitor/messages", "lastId=0&chatSessionId=" + chat).get("closed").getAsBoolean());
    }

    @Test
    @Order(6)
    void historyOpensAReadOnlyConversation() throws Exception {
        int chat = startChat("Will Xu");
        accept(1, chat);
        // The chat is ended through the service, not the UI, yet it must still appear in history
        // once that tab is shown.
        post(DESKTOP + "endChat", "chatSessionId=" + chat);
        TabPane tabs = node("tabPaneChatUser");
        fx(() -> {
            // Index 1 selects the second tab, history, before the pane is clicked.
            tabs.getSelectionModel().select(1);
            click(tabs);
        });
        waitFor("Will Xu in history", () -> row(node("listViewHistory"), "Will Xu") != null);
        fx(() -> click(row(node("listViewHistory"), "Will Xu")));
        waitFor("the conversation", () -> shows(stage, "Hello from Will Xu"));
        fx(() -> {
            // A history conversation is read-only, so no message box, close or forward control is
            // shown.
            assertFalse(node("hboxMessageBox").isVisible());
            assertFalse(node("imageViewCloseChat").isVisible());
            assertFalse(node("imageViewForwardChat").isVisible());
            // Goes back to the first tab so later tests find the recent list shown.
            tabs.getSelectionModel().select(0);
            click(tabs);
        });
    }

    @Test
    @Order(7)
    void aChatIsForwardedToSeveralAgentsOrToADepartment() throws Exception {
        int chat = openNewChat("Xia Yang");
        fx(() -> click(node("imageViewForwardChat")));
        waitFor("the agents", () -> shows(stage, "Cara Diaz"));
        ListView<?> agents = (ListView<?>) stage.getScene().lookup("#listViewAgents");
        // Waits until the dialog has no scaling left on x (Mxx of 1), so clicks by hand land where
        // the row is drawn.
        waitFor("the dialog grown to its size", () -> agents.getLocalToSceneTransform().getMxx() == 1);
        clickByHand(fx(() -> labeled(agents, "Cara Diaz")));
        // Selecting the row builds its radio button anew, which keeps its tick.
        clickByHand(fx(() -> row(agents, "Cara Diaz")));
        fx(() -> assertTrue(((RadioButton) labeled(agents, "Cara Diaz")).isSelected()));
        // A forward that fails must keep the chat in agent 1's recent list.
        failingServerShowsItsError(() -> fx(() -> click(stage.getScene().lookup("#buttonForword"))));
        fx(() -> assertTrue(row(node("listViewRecentUsers"), "Xia Yang") != null));

        fx(() -> click(node("imageViewForwardChat")));
        waitFor("the agents", () -> shows(stage, "Cara Diaz"));
        fx(() -> {
            // Ben Cole and Cara Diaz are agents 2 and 3, and both must receive a forward request.
            press((ButtonBase) labeled(stage.getScene().getRoot(), "Ben Cole"));
            press((ButtonBase) labeled(stage.getScene().getRoot(), "Cara Diaz"));
            click(stage.getScene().lookup("#buttonForword"));
        });
        waitFor("the success alert", () -> shows(stage, "forwarded successfully"));
        // After a successful forward the chat leaves the recent list.
        fx(() -> assertNull(row(node("listViewRecentUsers"), "Xia Yang")));
        assertForwarded(2, chat);
        assertForwarded(3, chat);
        clickButton("Ok");

        int other = openNewChat("Yan Zee");
        fx(() -> click(node("imageViewForwardChat")));
        waitFor("the agents", () -> shows(stage, "Cara Diaz"));
        // Switching to departments while the server fails must show the error; the dialog then has
        // to be opened again.
        failingServerShowsItsError(() -> fx(() -> press((ButtonBase) stage.getScene().lookup("#radioDepartment"))));
        fx(() -> click(node("imageViewForwardChat")));
        waitFor("the agents", () -> shows(stage, "Cara Diaz"));
        fx(() -> press((ButtonBase) stage.getScene().lookup("#radioDepartment")));
        waitFor("the departments", () -> shows(stage, "Support"));
        fx(() -> {
            press((ButtonBase) labeled(stage.getScene().lookup("#listViewDepartment"), "Support"));
            click(stage.getScene().lookup("#buttonForword"));
        });
        waitFor("the success alert", () -> shows(stage, "forwarded successfully"));
        // A forward to the Support department must reach agent 4.
        assertForwarded(4, other);
        clickButton("Ok");
    }

    private static void assertForwarded(int agent, int chat) throws Exception {
        // Searches the raw JSON text of the agent's pending requests, so the check depends on the
        // server's field order and compact formatting.
        String requests = post(DESKTOP + "getOnlineUserList", "userId=" + agent).toString();
        assertTrue(requests.contains("\"chatSessionId\":" + chat + ",\"senderId\":0,\"message\":\"Hello from")
                && requests.contains("\"requestType\":\"forward\",\"agentId\":1"), requests);
    }

    @Test
    @Order(8)
    void onlineRequestsAreCountedAnnouncedListedAndAccepted() throws Exception {
        startChat("Zoe Able");
        waitFor("the new request's notification", () -> notification("New online chat request from Zoe Able") != null);
        int forwarded = startChat("Al Bright");
        accept(2, forwarded);
        // Agent 2 forwards its accepted chat to agent 1, which must bring a forward notification
        // naming Ben Cole.
        post(DESKTOP + "forwardChatToAgent", "userId=2&agentIds=1&chatSessionId=" + forwarded);
        waitFor("the forwarded request's notification", () -> notification("Ben Cole forwarded a chat request to you.") != null);
        // The counter reads "(2)": Zoe Able's new request and Al Bright's forwarded one.
        fx(() -> assertTrue(((ButtonBase) node("btnOnlineCounter")).getText().endsWith("(2)")));
        Node failed = openRequestList("btnOnlineCounter", "listViewOnlineRequest", "Al Bright");
        // Accepting while the server fails shows the error; each loop pass below reopens the list
        // because opening rebuilds the rows.
        failingServerShowsItsError(() -> clickByHand(fx(() -> labeled(failed, "Accept"))));

        for (String name : new String[] {"Zoe Able", "Al Bright"}) {
            Node request = openRequestList("btnOnlineCounter", "listViewOnlineRequest", name);
            // Only the forwarded request shows the forwarding agent's name in its row.
            fx(() -> assertEquals(name.equals("Al Bright"), labeled(request, "Ben Cole") != null, "the forwarded layout"));
            clickByHand(fx(() -> labeled(request, "Accept")));
            // An accepted chat becomes the current one and moves to the top of the recent list.
            waitFor(name + "'s chat at the top of the recent chats", () -> ((Label) node("lableCurrentUserName")).getText().equals(name)
                    && ((ListView<ChatListData>) node("listViewRecentUsers")).getItems().get(0).getName().equals(name));
        }
    }

    /** Opens a request list with its counter button, which makes the list's rows anew, and returns name's row. */
    private static Node openRequestList(String counter, String list, String name) throws Exception {
        ListView<?> requests = node(list);
        // The cells that exist before the click are recorded, so the wait accepts only a freshly
        // built row for name and not an old cell from an earlier opening.
        Set<Node> before = fx(() -> requests.lookupAll(".list-cell"));
        fx(() -> click(node(counter)));
        waitFor(name + "'s request", () -> row(requests, name) != null && !before.contains(row(requests, name)));
        return fx(() -> row(requests, name));
    }

    @Test
    @Order(9)
    void offlineRequestsAreCountedAnnouncedAndListed() throws Exception {
        // A visitor leaves a message without a chat; the offline counter and list must show it
        // with the visitor's email.
        post("/visitor/offlineMessage", "name=Bea Cole&email=bea@example.org&department=1&message=Call me back");
        waitFor("the offline notification", () -> notification("New message from Bea Cole") != null);
        fx(() -> {
            assertTrue(((ButtonBase) node("btnOfflineCounter")).getText().endsWith("(1)"));
            click(node("btnOfflineCounter"));
        });
        ListView<?> requests = node("listViewOfflineRequest");
        waitFor("the offline request", () -> row(requests, "Bea Cole") != null);
        fx(() -> assertTrue(labeled(row(requests, "Bea Cole"), "bea@example.org") != null));
    }

    @Test
    @Order(10)
    void anOfflineRequestOpensItsMessagesAndEnterPostsTheReply() throws Exception {
        JsonObject left = post("/visitor/offlineMessage", "name=Cal Dunn&email=cal@example.org&department=1&message=Please reply");
        Node request = openRequestList("btnOfflineCounter", "listViewOfflineRequest", "Cal Dunn");
        // Send Mail must hand a mailto URI with the visitor's address to the desktop's mail
        // handler, and must not open the conversation pane.
        clickByHand(fx(() -> labeled(request, "Send Mail")));
        waitFor("the visitor's address handed to the mail program", () -> mailHandedOver().equals("mailto:cal@example.org"));
        fx(() -> assertFalse(node("vBoxOffLineChatting").isVisible()));
        // Clicking the message text is what opens the offline conversation.
        clickByHand(fx(() -> labeled(request, "Please reply")));
        waitFor("the offline conversation", () -> node("vBoxOffLineChatting").isVisible()
                && ((Label) node("lableCurrentOfflineUserName")).getText().equals("Cal Dunn"));
        waitFor("the visitor's message", () -> labeled(node("listViewOffnineConversation"), "Please reply") != null);

        ListView<OfflineMessageData> conversation = node("listViewOffnineConversation");
        fx(() -> {
            TextArea box = node("textAreaWriteCommentOffliine");
            box.setText("We have called you");
            enter(box);
        });
        // The requestId from the visitor's reply names the same request on the desktop service.
        String requestId = left.get("requestId").getAsString();
        waitFor("the reply on the server", () -> call(DESKTOP + "getOfflineChatDetail", "requestId=" + requestId)
                .toString().contains("We have called you"));
        // The reply counts as confirmed once its id is positive and currentId has been set equal
        // to it.
        waitFor("the reply confirmed with the server's id", () -> conversation.getItems().stream()
                .anyMatch(m -> m.getMessage().equals("We have called you") && m.getId() > 0 && m.getCurrentId() == m.getId()));
    }

    private static String mailHandedOver() {
        try {
            // Until the handler has written the file, reading fails and the empty string keeps
            // waitFor polling.
            return Files.readString(XDG.resolve("mailto.txt")).trim();
        } catch (IOException notYet) {
            return "";
        }
    }

    @Test
    @Order(11)
    void logoutForgetsTheUserShowsLoginAndStopsPolling() throws Exception {
        fx(() -> click(node("lableLogout")));
        waitFor("the login screen", () -> node("textfieldEmail") != null);
        // Logout must also remove the user from the local store.
        assertNull(new DataBaseHelper().getUserDetail());
        startChat("Dee Eve");
        // A fixed sleep is used because the check is that nothing happens; 4.5 seconds gives any
        // poll still running time to announce the new chat.
        Thread.sleep(4500);
        fx(() -> assertNull(notification("New online chat request from Dee Eve"), "the dashboard still polls"));
        // The request must not be stored locally either.
        assertTrue(new DataBaseHelper().getOnlineRequests().stream().noneMatch(request -> request.getName().equals("Dee Eve")));
    }

    @Test
    @Order(12)
    void aFailingServerIsShownAtStartAndAskedAgainOnlyAfterAPause() throws Exception {
        // Starts a second app against a server that fails every call, with agent 1 already stored.
        // The error must show, and under 40 calls in about 4 seconds means fewer than 10 a second,
        // so the app pauses before asking again.
        AtomicInteger calls = new AtomicInteger();
        DataBaseHelper store = new DataBaseHelper();
        store.addBaseUrl(failingServer(calls) + DESKTOP.substring(1));
        store.addUser(1, "Anna Berg", "", "anna@example.com", "#2093cd");
        Stage failing = start();
        waitFor("the server's error", () -> shows(failing, "Internal Server Error"));
        Thread.sleep(4000);
        assertTrue(calls.get() < 40, calls + " calls in about 4 seconds");
    }
}
