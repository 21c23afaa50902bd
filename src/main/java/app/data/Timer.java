package app.data;

/**
 * Plain timer fields; paused and running are int flags, not booleans.
 */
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

    public Timer() {
    }
}
