package lorrelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import lorrelio.utill.DataBaseHelper;
import lorrelio.utill.datamodel.ChatMessageData;
import lorrelio.utill.datamodel.OnlineData;
import lorrelio.utill.datamodel.UserData;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The store keeps one row per message and per request, and each user's rows apart. */
class DataBaseHelperTest {

    @TempDir
    Path dir;

    private final DataBaseHelper store = new DataBaseHelper();

    @BeforeEach
    void setUp() {
        System.setProperty("lorrelio.db", dir.resolve("store.db").toString());
        store.createDB();
        Lorrelio.appData.setUserId(1);
        Lorrelio.appData.setUserData(new UserData(1, "Anna Berg", "", "anna@example.com", "#2093cd"));
    }

    @Test
    void aMessageSavedUnderItsSortOrderThenTheServersIdThenEchoedIsOneMessage() {
        store.addConversation(1700000000123L, 9, 1, "Hello", 1700000000123L, 1);
        store.addConversation(42, 9, 1, "Hello", 1700000000123L, 1);
        store.addConversation(42, 9, 1, "Hello", 1700000000123L, 1);
        store.addConversation(43, 9, 0, "Thanks", 1700000000456L, 1);

        List<ChatMessageData> messages = store.getConversationList(9, "Vera", "", "#f16364");
        assertEquals(2, messages.size());
        assertEquals(42, messages.get(0).getId());
        assertEquals("Anna Berg", messages.get(0).getName());
        assertEquals("Vera", messages.get(1).getName());
        assertEquals("#f16364", messages.get(1).getBgColor());
    }

    @Test
    void requestsStoredAgainStayOneRowAndClosedOnesAreRemoved() {
        for (int round = 0; round < 2; round++) {
            for (int id : new int[]{12, 15, 40}) {
                store.addNewRequest(id, "Vera", "v@example.org", "127.0.0.1", "Website", "", "", "Sales", 100 + id, 0,
                        "Hello", 1, "new", 0, "", "", "", round == 0 ? "#f16364" : "#90a4ae");
            }
        }
        assertEquals(List.of(12, 15, 40), ids());
        assertTrue(store.getOnlineRequests().stream().allMatch(request -> request.getBgColor().equals("#f16364")));

        store.removeClosedOnlineRequest("12,40");
        assertEquals(List.of(12, 40), ids());
        store.removeClosedOnlineRequest("");
        assertEquals(List.of(), ids());
    }

    @Test
    void eachUserSeesOnlyTheirOwnRows() {
        store.addNewRequest(12, "Vera", "", "", "", "", "", "Sales", 3, 0, "Hello", 2, "new", 0, "", "", "", "#f16364");
        store.addOfflineRequest(5, "Olga", "", "o@example.org", 0, "Call me", "Sales", 2, "#f16364");
        assertEquals(List.of(), ids());
        assertEquals(0, store.getOfflineRequests().size());
        store.removeClosedOnlineRequest("");

        Lorrelio.appData.setUserId(2);
        assertEquals(List.of(12), ids());
        assertEquals(1, store.getOfflineRequests().size());
    }

    private List<Integer> ids() {
        return store.getOnlineRequests().stream().map(OnlineData::getId).collect(Collectors.toList());
    }
}
