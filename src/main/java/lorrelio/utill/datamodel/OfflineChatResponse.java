package lorrelio.utill.datamodel;

import java.util.ArrayList;

/**
 * The visitor's offline message first, then the replies.
 */
public class OfflineChatResponse extends ResponseResult {

    private ArrayList<OfflineMessageData> conversations;

    public ArrayList<OfflineMessageData> getConversations() {
        return conversations;
    }
}
