/*
 * Carries one message of an offline conversation, whether the visitor's or an agent's reply,
 * together with the request it belongs to. Only id and currentId can change after construction,
 * and name and meta have no getter.
 */
package lorrelio.utill.datamodel;

/**
 * One message of an offline request. currentId is the client's id for a reply until the server's
 * id replaces it.
 */
public class OfflineMessageData {

    private int id;
    private int currentId;
    private String name;
    private String meta;
    private String profilePic;
    private String message;
    private int senderId;
    private int requestId;

    public OfflineMessageData(int id, int currentId, String name, String meta, String profilePic, String message,
            int senderId, int requestId) {
        this.id = id;
        this.currentId = currentId;
        this.name = name;
        this.meta = meta;
        this.profilePic = profilePic;
        this.message = message;
        this.senderId = senderId;
        this.requestId = requestId;
    }

    public int getId() {
        return id;
    }

    /**
     * Replacing the id is what confirms a reply: the dashboard test waits until id is positive and
     * currentId equals it.
     */
    public void setId(int id) {
        this.id = id;
    }

    public int getCurrentId() {
        return currentId;
    }

    /**
     * Kept in step with id once the server's id is known, so the two compare equal after
     * confirmation.
     */
    public void setCurrentId(int currentId) {
        this.currentId = currentId;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public String getMessage() {
        return message;
    }

    public int getSenderId() {
        return senderId;
    }

    public int getRequestId() {
        return requestId;
    }
}
