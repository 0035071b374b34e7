package lorrelio.utill.datamodel;

import java.util.ArrayList;

/**
 * Messages of a chat after a given id, whether the visitor is typing (1) and "online" or
 * "offline".
 */
public class ChatDetailResponse extends ResponseResult {

    private int typingStatus;
    private String onlineStatus;
    private ArrayList<ChatMessageData> chatMessagesData;

    public int getTypingStatus() {
        return typingStatus;
    }

    public String getOnlineStatus() {
        return onlineStatus;
    }

    public ArrayList<ChatMessageData> getChatMessagesData() {
        return chatMessagesData;
    }
}
