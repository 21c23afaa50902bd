package app.data;

/**
 * Character stats; the four arrays are allocated now, so they are never null after construction.
 */
public class Status {
    public int hp;
    public int mp;
    public int atk;
    public boolean poisoned;
    public int def;
    public int agi;
    public int luck;
    public int exp;
    public int level;
    public int maxHp;
    public int maxMp;
    public int gold;
    public int weapon;
    public int armor;
    public int accessory;
    public int speed;
    public int status;
    public int maxSpeed;
    public int turn;
    public int[] equipSlots;
    public int[] skills;
    public int[] items;
    public int[] spells;
    public int elements;
    public int rank;
    public int mind;
    public int wit;
    public int charm;
    public int sight;
    public int stamina;

    public Status() {
        // Fixed sizes: 5 equipment slots, 5 skills, 12 items and 8 spells; indexing past these
        // throws.
        this.equipSlots = new int[5];
        this.skills = new int[5];
        this.items = new int[12];
        this.spells = new int[8];
    }
}
