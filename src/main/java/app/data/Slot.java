/*
 * Twenty-four public int fields and no logic. A new Slot has every field at zero, so any other
 * value comes from direct assignment elsewhere.
 */
package app.data;

public class Slot {
    public int index;
    public int item;
    public int level;
    public int amount;
    public int owner;
    public int cost;
    public int kind;
    public int rank;
    public int x;
    public int y;
    public int state;
    public int flags;
    public int accel;
    public int barX;
    public int frame;
    public int hp;
    public int offset;
    public int speed;
    public int stamina;
    public int timer;
    public int leftCount;
    public int rightCount;
    public int shift;
    public int motion;

    public Slot() {
    }
}
