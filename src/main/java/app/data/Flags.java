/*
 * Twenty-two int fields with no logic. Even the flag-like ones are ints, not booleans, and all
 * start at zero.
 */
package app.data;

public class Flags {
    public int active;
    public int dirty;
    public int locked;
    public int visible;
    public int enabled;
    public int pressed;
    public int focused;
    public int hovered;
    public int selected;
    public int checked;
    public int expanded;
    public int hidden;
    public int frozen;
    public int ready;
    public int count;
    public int offset;
    public int remaining;
    public int step;
    public int timer;
    public int value;
    public int iconIndex;
    public int frame;

    public Flags() {
    }
}
