package app.data;

/**
 * The options record (config.dat, stored as volume, soundEnabled, score, level); all start at zero.
 */
public class Pair {
    public int volume;
    public int level;
    public int score;
    public int soundEnabled;

    public Pair() {
    }
}
