package lorrelio.utill.datamodel;

/**
 * The placeholder colour kept for one chat or request id.
 */
public class CurrentUserColor {

    private final int id;
    private final String bgColor;

    public CurrentUserColor(int id, String bgColor) {
        this.id = id;
        this.bgColor = bgColor;
    }

    public int getId() {
        return id;
    }

    public String getBgColor() {
        return bgColor;
    }
}
