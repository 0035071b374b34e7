/*
 * Holds one chat message, parsed by Gson from getChatDetail or rebuilt by DataBaseHelper from the
 * conversation table. compareTo uses sortOrder alone, so sorting a list puts messages in writing
 * order. Two messages with the same sortOrder compare as equal even when their ids differ. Only id
 * can change after construction.
 */
package lorrelio.utill.datamodel;

/**
 * One chat message. Messages sort by sortOrder, the server time at which they were written.
 */
public class ChatMessageData implements Comparable<ChatMessageData> {

    private int id;
    private long sortOrder;
    private String name;
    private String profilePic;
    private String chatMessage;
    private String status;
    private int senderId;
    private int chatSessionId;
    private String bgColor;

    public ChatMessageData(int id, long sortOrder, String name, String profilePic, String chatMessage, String status,
            int senderId, int chatSessionId, String bgColor) {
        this.id = id;
        this.sortOrder = sortOrder;
        this.name = name;
        this.profilePic = profilePic;
        this.chatMessage = chatMessage;
        this.status = status;
        this.senderId = senderId;
        this.chatSessionId = chatSessionId;
        this.bgColor = bgColor;
    }

    @Override
    public int compareTo(ChatMessageData other) {
        // Long.compare does not overflow the way subtracting two longs could; for example, 1700
        // against 1650 gives a positive result, so the 1650 message sorts first.
        return Long.compare(sortOrder, other.sortOrder);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getSortOrder() {
        return sortOrder;
    }

    public String getName() {
        return name;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public String getChatMessage() {
        return chatMessage;
    }

    public int getSenderId() {
        return senderId;
    }

    public int getChatSessionId() {
        return chatSessionId;
    }

    public String getBgColor() {
        return bgColor;
    }
}
