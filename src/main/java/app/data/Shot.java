package app.data;

/**
 * A shot or effect in flight: kind letter, position and size, facing, remaining life and hit
 * marks; all fields start at zero.
 */
public class Shot {
    public char kind;
    public int color;
    public int x;
    public int y;
    public int w;
    public int h;
    public int direction;
    public int angle;
    public int extra;
    public int hit;
    public int mark;
    public int flagA;
    public int life;

    public Shot() {
    }
}
