package app.data;

/**
 * Horizontal limits the view keeps the player within, and whether they clip.
 */
public class Bounds {
    public boolean clip;
    public int minX;
    public int maxX;

    public Bounds() {
    }
}
