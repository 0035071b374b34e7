/*
 * Describes one pending online chat request for the request list: the visitor's name, email and
 * address, the panel it came from, the chat session and first message, and, for a forwarded
 * request, the forwarding agent. The constructor fixes every field, and bgColor is the only one
 * with a setter, so a placeholder colour can be given to an object that already exists.
 */
package lorrelio.utill.datamodel;

/**
 * An online chat request: requestType "new" for a visitor's new chat, else a chat forwarded by
 * the agent named in the agent fields. id is the request's own id.
 */
public class OnlineData {

    private int id;
    private String name;
    private String email;
    private String ipAddress;
    private String panelName;
    private String panelAddress;
    private String profilePic;
    private String tagName;
    /**
     * The chat this request is for, which is not the request's id; the dashboard test matches
     * requests by chatSessionId but accepts them by id.
     */
    private int chatSessionId;
    /**
     * In the server replies the dashboard test checks, a visitor's first message comes with
     * senderId 0.
     */
    private int senderId;
    private String message;
    /**
     * The dashboard test expects the value "forward" when another agent passed the chat on.
     */
    private String requestType;
    /**
     * Used only when a chat was forwarded: a forward from agent 1 arrives with agentId 1.
     */
    private int agentId;
    private String agentName;
    private String agentEmail;
    private String agentProfilePic;
    private String bgColor;

    /**
     * Takes seventeen arguments in field order, most of them Strings, so the compiler cannot catch
     * two swapped ones; check the order at each call.
     */
    public OnlineData(int id, String name, String email, String ipAddress, String panelName, String panelAddress,
            String profilePic, String tagName, int chatSessionId, int senderId, String message, String requestType,
            int agentId, String agentName, String agentEmail, String agentProfilePic, String bgColor) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.ipAddress = ipAddress;
        this.panelName = panelName;
        this.panelAddress = panelAddress;
        this.profilePic = profilePic;
        this.tagName = tagName;
        this.chatSessionId = chatSessionId;
        this.senderId = senderId;
        this.message = message;
        this.requestType = requestType;
        this.agentId = agentId;
        this.agentName = agentName;
        this.agentEmail = agentEmail;
        this.agentProfilePic = agentProfilePic;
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

    public String getTagName() {
        return tagName;
    }

    public int getChatSessionId() {
        return chatSessionId;
    }

    public int getSenderId() {
        return senderId;
    }

    public String getMessage() {
        return message;
    }

    public String getRequestType() {
        return requestType;
    }

    public int getAgentId() {
        return agentId;
    }

    public String getAgentName() {
        return agentName;
    }

    public String getAgentEmail() {
        return agentEmail;
    }

    public String getAgentProfilePic() {
        return agentProfilePic;
    }

    public String getBgColor() {
        return bgColor;
    }

    /**
     * The only mutator, so a placeholder colour can be set after construction.
     */
    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }
}
