/*
 * Eighteen public int fields with no logic of their own. Nothing here advances a time, and every
 * field starts at zero.
 */
package app.data;

public class Timer {
    public int start;
    public int elapsed;
    public int limit;
    public int interval;
    public int ticks;
    public int paused;
    public int running;
    public int id;
    public int period;
    public int alive;
    public int animState;
    public int bottom;
    public int height;
    public int left;
    public int side;
    public int topY;
    public int width;
    public int xPos;

    public Timer() {
    }
}
