/*
 * Progress record whose copy constructor copies only some of its fields.
 */
package app.data;

public class SaveState {
    public char letter;
    public int stage;
    public int step;
    public int mode;
    public int phase;
    public int level;
    public int counter;
    public int timer;
    public int retry;
    public int score;
    public int lives;
    public int coins;
    public int flags;
    public long time;
    public long seed;
    public char dir;
    public char name;
    public char kind;
    public int x;
    public int y;
    public int w;
    public int h;
    public int frame;
    public int index;
    public int hits;
    public int id;
    public int limitX;
    public int width;
    public int height;
    public int spriteId;
    public int frameId;
    public int vx;
    public int vy;
    public int speed;

    /**
     * Copies the 15 fields from letter to seed. dir, name, kind and the 16 ints from x to speed
     * stay zero, so a copy of a state at x = 40 has x = 0. A null other throws
     * NullPointerException.
     */
    public SaveState(SaveState other) {
        this.letter = other.letter;
        this.stage = other.stage;
        this.step = other.step;
        this.mode = other.mode;
        this.phase = other.phase;
        this.level = other.level;
        this.counter = other.counter;
        this.timer = other.timer;
        this.retry = other.retry;
        this.score = other.score;
        this.lives = other.lives;
        this.coins = other.coins;
        this.flags = other.flags;
        this.time = other.time;
        this.seed = other.seed;
    }

    /**
     * Every field starts at zero, and the chars at the zero char.
     */
    public SaveState() {
    }
}
