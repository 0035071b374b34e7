/*
 * Holds the agent's id, display name, picture, email, meta text and colour, and only the colour
 * can change after construction. Because it extends the reply base class, the same object also
 * carries an error text.
 */
package lorrelio.utill.datamodel;

/**
 * The logged-in agent, as the server sends it or as the local store remembers it.
 */
public class UserData extends ResponseResult {

    private int id;
    private String displayName;
    private String profilePic;
    private String email;
    private String meta;
    private String bgColor;

    /**
     * No meta parameter is taken: meta starts as the empty string, so getMeta on an object built
     * here never returns null.
     */
    public UserData(int id, String displayName, String profilePic, String email, String bgColor) {
        this.id = id;
        this.displayName = displayName;
        this.profilePic = profilePic;
        this.email = email;
        this.meta = "";
        this.bgColor = bgColor;
    }

    public int getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public String getMeta() {
        return meta;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }
}
