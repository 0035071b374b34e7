/*
 * Gives a screen controller the ScreensController it uses to load and switch screens.
 */
package lorrelio;

public interface ControlledScreen {
    public void setScreenParent(ScreensController screenParent);
}
