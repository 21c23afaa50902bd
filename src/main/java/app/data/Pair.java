package app.data;

/**
 * Holder for two independent pairs of ints, starting at zero.
 */
public class Pair {
    public int first;
    public int second;
    public int left;
    public int right;
    public int volume;
    public int level;
    public int score;
    public int soundEnabled;

    public Pair() {
    }
}
