/*
 * Gson fills chatListData from the JSON key of the same name; both chat-list calls return this
 * type.
 */
package lorrelio.utill.datamodel;

import java.util.ArrayList;

public class ChatListResponse extends ResponseResult {

    private ArrayList<ChatListData> chatListData;

    public ArrayList<ChatListData> getChatListData() {
        return chatListData;
    }
}
