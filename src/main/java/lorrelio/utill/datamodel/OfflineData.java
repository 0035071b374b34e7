/*
 * Holds one offline request as a list row: who left it (name, email, image, senderId), the message
 * text, its department and a placeholder colour. The constructor sets every field once and there
 * are no setters, so a row never changes after it is built.
 */
package lorrelio.utill.datamodel;

/**
 * A message a visitor left while no agent was online.
 */
public class OfflineData {

    private int id;
    private String name;
    private String image;
    private String email;
    private int senderId;
    private String message;
    private String department;
    /**
     * The colour is stored as the string passed in, with no check of its format.
     */
    private String bgColor;

    public OfflineData(int id, String name, String image, String email, int senderId, String message,
            String department, String bgColor) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.email = email;
        this.senderId = senderId;
        this.message = message;
        this.department = department;
        this.bgColor = bgColor;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getEmail() {
        return email;
    }

    public int getSenderId() {
        return senderId;
    }

    public String getMessage() {
        return message;
    }

    public String getDepartment() {
        return department;
    }

    public String getBgColor() {
        return bgColor;
    }
}
