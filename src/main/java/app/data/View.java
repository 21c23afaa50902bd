package app.data;

/**
 * Scroll state of the battle view: horizontal scroll, vertical offset and lift, and its level.
 */
public class View {
    public int scrollX;
    public int offsetY;
    public int lift;
    public int level;

    public View() {
    }
}
