/*
 * Callbacks from an ItemScreen for key presses, showing and hiding.
 */
package unnamed;

public interface ScreenListener {
    void onKeyPressed(ItemScreen screen, int keyCode, int eventType);

    void onShow(ItemScreen screen);

    void onHide(ItemScreen screen);
}
