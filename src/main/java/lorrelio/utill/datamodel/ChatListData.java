/*
 * Holds one chat as Gson parses it from getChatList or getChatHistoryList, or as DataBaseHelper
 * rebuilds it from the history table, and UserListDesign draws it. The constructor sets every
 * field, and Gson matches JSON keys to these field names. Only bgColor can change afterwards.
 */
package lorrelio.utill.datamodel;

/**
 * One chat in the recent or history list; id is the chat session id and chatMessage the last
 * message.
 */
public class ChatListData {

    private int id;
    private String name;
    private String email;
    private String ipAddress;
    private String panelName;
    private String panelAddress;
    private String profilePic;
    /**
     * "" for rows read from the local history table, which stores no message text.
     */
    private String chatMessage;
    private String department;
    /**
     * Above zero, the row shows the unread badge; at zero, the badge is hidden.
     */
    private int unread;
    /**
     * Inserted into a CSS background rule for the lettered placeholder, so it must be a colour
     * JavaFX CSS accepts.
     */
    private String bgColor;

    public ChatListData(int id, String name, String email, String ipAddress, String panelName, String panelAddress,
            String profilePic, String chatMessage, String department, int unread, String bgColor) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.ipAddress = ipAddress;
        this.panelName = panelName;
        this.panelAddress = panelAddress;
        this.profilePic = profilePic;
        this.chatMessage = chatMessage;
        this.department = department;
        this.unread = unread;
        this.bgColor = bgColor;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getPanelName() {
        return panelName;
    }

    public String getPanelAddress() {
        return panelAddress;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public String getChatMessage() {
        return chatMessage;
    }

    public String getDepartment() {
        return department;
    }

    public int getUnread() {
        return unread;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }
}
