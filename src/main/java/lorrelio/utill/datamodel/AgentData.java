package lorrelio.utill.datamodel;

/**
 * An agent a chat can be forwarded to; selected is ticked in the forward dialog.
 */
public class AgentData {

    private int id;
    private String name;
    private boolean selected;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
