package lorrelio;

import static lorrelio.TestSupport.click;
import static lorrelio.TestSupport.enter;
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
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import lorrelio.utill.DataBaseHelper;
import lorrelio.utill.datamodel.ChatListData;
import lorrelio.utill.datamodel.ChatMessageData;
import lorrelio.utill.datamodel.OfflineMessageData;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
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
 * Jobs 4 to 14 on the dashboard of Anna (agent 1 of stubs/seed.txt), remembered in the store, with
 * visitors and other agents played through the stand-in's HTTP calls.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DashboardTest {

    private static final String DESKTOP = "/index.php/desktop/";
    private static Stage stage;

    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.startAll("dashboard");
        DataBaseHelper store = new DataBaseHelper();
        store.addBaseUrl(url() + DESKTOP);
        store.addUser(1, "Anna Berg", "", "anna@example.com", "#2093cd");
        stage = start();
    }

    @AfterAll
    static void tearDown() {
        TestSupport.stopAll();
    }

    private static <T extends Node> T node(String id) {
        return TestSupport.node(stage, id);
    }

    /** A visitor starts a chat with department 1, once an agent of it is logged in. */
    private static int startChat(String name) throws Exception {
        String form = "department=1&email=visitor@example.org&message=Hello from " + name + "&name=" + name;
        JsonObject[] reply = new JsonObject[1];
        waitFor("an agent logged in", () -> (reply[0] = call("/visitor/startChat", form)).get("error").getAsString().isEmpty());
        return reply[0].get("chatSessionId").getAsInt();
    }

    private static JsonObject call(String path, String form) {
        try {
            return post(path, form);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Agent userId accepts its request for the chat on the server. */
    private static void accept(int userId, int chat) throws Exception {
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
        waitFor(name + " in the recent chats", () -> row(recent, name) != null);
        fx(() -> click(row(recent, name)));
        waitFor(name + " opened", () -> ((Label) node("lableCurrentUserName")).getText().equals(name));
        return chat;
    }

    private static void clickButton(String text) throws Exception {
        waitFor("the button " + text, () -> labeled(stage.getScene().getRoot(), text) != null);
        fx(() -> ((ButtonBase) labeled(stage.getScene().getRoot(), text)).fire());
    }

    @Test
    @Order(1)
    void headerShowsTheAgentAndTheKeepAliveLetsVisitorsIn() throws Exception {
        fx(() -> {
            assertEquals("Anna Berg", ((Label) node("lableLoginUserName")).getText());
            assertEquals("A", ((Label) node("labelImagePlaceHolderProfilePic")).getText());
        });
        accept(2, startChat("Keep Alive"));
    }

    @Test
    @Order(2)
    void recentChatsArePolledAndNotifyOfANewChatAndOfUnreadMessages() throws Exception {
        int first = startChat("Rose Red");
        accept(1, first);
        waitFor("Rose Red in the recent chats", () -> row(node("listViewRecentUsers"), "Rose Red") != null);
        long timers = timers();
        accept(1, startChat("Sid Vance"));
        waitFor("a notification of the new chat", () -> notification("New message from Sid Vance") != null);
        assertEquals(timers, timers(), "a notification must not start the dashboard's timers again");
        post("/visitor/sendMessage", "chatSessionId=" + first + "&message=Are you there, Anna?");
        waitFor("a notification of the unread message", () -> notification("Are you there, Anna?") != null);
        fx(() -> click(notification("Are you there, Anna?")));
        waitFor("the chat opened from the notification", () -> ((Label) node("lableCurrentUserName")).getText().equals("Rose Red"));
    }

    private static long timers() {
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
        post("/visitor/typing", "chatSessionId=" + chat + "&typing=1");
        waitFor("the typing indicator", () -> node("imageViewTypingStaus").isVisible());
        post("/visitor/leave", "chatSessionId=" + chat);
        waitFor("the offline status", () -> online(false));
    }

    private static boolean online(boolean online) {
        ImageView status = node("imageViewStatus");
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
            assertEquals("", box.getText());
            assertTrue(conversation.getItems().stream().anyMatch(m -> m.getChatMessage().equals("We are here to help") && m.getId() == 0));
        });
        waitFor("the server's id", () -> conversation.getItems().stream()
                .anyMatch(m -> m.getChatMessage().equals("We are here to help") && m.getId() > 0 && m.getId() < 1000));
        assertTrue(post("/visitor/messages", "lastId=0&chatSessionId=" + chat).toString().contains("We are here to help"));
    }

    @Test
    @Order(5)
    void closingAChatMovesItToHistory() throws Exception {
        int chat = openNewChat("Vic West");
        fx(() -> click(node("imageViewCloseChat")));
        waitFor("the confirmation", () -> shows(stage, "Do you want to close this chat?"));
        clickButton("Confirm");
        waitFor("the chat in history", () -> row(node("listViewHistory"), "Vic West") != null);
        fx(() -> {
            assertFalse(node("imageViewCloseChat").isVisible());
            assertFalse(node("hboxMessageBox").isVisible());
            assertTrue(((ListView<ChatListData>) node("listViewRecentUsers")).getItems().stream().noneMatch(c -> c.getName().equals("Vic West")));
        });
        assertTrue(post("/visitor/messages", "lastId=0&chatSessionId=" + chat).get("closed").getAsBoolean());
    }

    @Test
    @Order(6)
    void historyOpensAReadOnlyConversation() throws Exception {
        int chat = startChat("Will Xu");
        accept(1, chat);
        post(DESKTOP + "endChat", "chatSessionId=" + chat);
        TabPane tabs = node("tabPaneChatUser");
        fx(() -> {
            tabs.getSelectionModel().select(1);
            click(tabs);
        });
        waitFor("Will Xu in history", () -> row(node("listViewHistory"), "Will Xu") != null);
        fx(() -> click(row(node("listViewHistory"), "Will Xu")));
        waitFor("the conversation", () -> shows(stage, "Hello from Will Xu"));
        fx(() -> {
            assertFalse(node("hboxMessageBox").isVisible());
            assertFalse(node("imageViewCloseChat").isVisible());
            assertFalse(node("imageViewForwardChat").isVisible());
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
        fx(() -> {
            press((ButtonBase) labeled(stage.getScene().getRoot(), "Ben Cole"));
            press((ButtonBase) labeled(stage.getScene().getRoot(), "Cara Diaz"));
            click(stage.getScene().lookup("#buttonForword"));
        });
        waitFor("the success alert", () -> shows(stage, "forwarded successfully"));
        fx(() -> assertNull(row(node("listViewRecentUsers"), "Xia Yang")));
        assertForwarded(2, chat);
        assertForwarded(3, chat);
        clickButton("Ok");

        int other = openNewChat("Yan Zee");
        fx(() -> click(node("imageViewForwardChat")));
        waitFor("the agents", () -> shows(stage, "Cara Diaz"));
        fx(() -> press((ButtonBase) stage.getScene().lookup("#radioDepartment")));
        waitFor("the departments", () -> shows(stage, "Support"));
        fx(() -> {
            press((ButtonBase) labeled(stage.getScene().lookup("#listViewDepartment"), "Support"));
            click(stage.getScene().lookup("#buttonForword"));
        });
        waitFor("the success alert", () -> shows(stage, "forwarded successfully"));
        assertForwarded(4, other);
        clickButton("Ok");
    }

    private static void assertForwarded(int agent, int chat) throws Exception {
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
        post(DESKTOP + "forwardChatToAgent", "userId=2&agentIds=1&chatSessionId=" + forwarded);
        waitFor("the forwarded request's notification", () -> notification("Ben Cole forwarded a chat request to you.") != null);
        fx(() -> assertTrue(((ButtonBase) node("btnOnlineCounter")).getText().endsWith("(2)")));

        fx(() -> click(node("btnOnlineCounter")));
        ListView<?> requests = node("listViewOnlineRequest");
        waitFor("both requests", () -> row(requests, "Zoe Able") != null && row(requests, "Al Bright") != null);
        fx(() -> {
            assertNull(labeled(row(requests, "Zoe Able"), "Ben Cole"));
            assertTrue(labeled(row(requests, "Al Bright"), "Ben Cole") != null);
            click(labeled(row(requests, "Zoe Able"), "Accept"));
        });
        waitFor("the accepted chat at the top of the recent chats", () -> ((Label) node("lableCurrentUserName")).getText().equals("Zoe Able")
                && ((ListView<ChatListData>) node("listViewRecentUsers")).getItems().get(0).getName().equals("Zoe Able"));
    }

    @Test
    @Order(9)
    void offlineRequestsAreCountedAnnouncedAndListed() throws Exception {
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
        fx(() -> click(node("btnOfflineCounter")));
        ListView<?> requests = node("listViewOfflineRequest");
        waitFor("the offline request", () -> row(requests, "Cal Dunn") != null);
        fx(() -> {
            try {
                click(labeled(row(requests, "Cal Dunn"), "Send Mail"));
            } catch (UnsupportedOperationException noMailProgramHere) {
                // The JDK offers the mail action only where the desktop has a mail program.
            }
        });
        fx(() -> assertFalse(node("vBoxOffLineChatting").isVisible()));
        fx(() -> click(((ListCell<?>) row(requests, "Cal Dunn")).getGraphic()));
        waitFor("the offline conversation", () -> node("vBoxOffLineChatting").isVisible()
                && ((Label) node("lableCurrentOfflineUserName")).getText().equals("Cal Dunn"));
        waitFor("the visitor's message", () -> labeled(node("listViewOffnineConversation"), "Please reply") != null);

        ListView<OfflineMessageData> conversation = node("listViewOffnineConversation");
        fx(() -> {
            TextArea box = node("textAreaWriteCommentOffliine");
            box.setText("We have called you");
            enter(box);
        });
        String requestId = left.get("requestId").getAsString();
        waitFor("the reply on the server", () -> call(DESKTOP + "getOfflineChatDetail", "requestId=" + requestId)
                .toString().contains("We have called you"));
        waitFor("the reply confirmed with the server's id", () -> conversation.getItems().stream()
                .anyMatch(m -> m.getMessage().equals("We have called you") && m.getId() > 0 && m.getCurrentId() == m.getId()));
    }

    @Test
    @Order(11)
    void logoutForgetsTheUserAndShowsLogin() throws Exception {
        fx(() -> click(node("lableLogout")));
        waitFor("the login screen", () -> node("textfieldEmail") != null);
        assertNull(new DataBaseHelper().getUserDetail());
    }
}
