/*
 * Mutable record of 28 public fields with no logic: 26 ints and the chars shape and side.
 */
package app.data;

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
    public int comboX;
    public int comboY;
    public int finished;
    public int hits;
    public int rounds;
    public char side;
    public int frame;
    public int moving;
    public int phase;
    public int stepCount;
    public int blinking;
    public int frameCount;
    public int hitCount;
    public int missCount;
    public int comboCount;

    /**
     * Sets nothing, so every int starts at 0 and both chars at the zero char.
     */
    public Block() {
    }
}
