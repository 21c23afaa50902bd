package app.data;

/**
 * Mutable record of a block's position, size and status; all fields start at zero.
 */
public class Block {
    public int kind;
    public int color;
    public char shape;
    public int x;
    public int y;
    public int width;
    public int height;
    public int flags;
    public int state;
    public int timer;
    public int count;
    public int value;
    public int extra;

    public Block() {
    }
}
