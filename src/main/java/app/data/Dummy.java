package app.data;

/**
 * The tutorial's practice target: hit points, lives and the pose it shows; all start at zero.
 */
public class Dummy {
    public int hp;
    public int lives;
    public int pose;

    public Dummy() {
    }
}
