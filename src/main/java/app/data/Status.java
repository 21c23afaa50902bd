package app.data;

/**
 * The player's saved progress, money and stocks; the arrays are allocated now, so they are
 * never null after construction.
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
    public int partySize;
    public int status;
    public int maxSpeed;
    public int turn;
    public int[] counters;
    public int[] itemCounts;
    public int[] charFlags;
    public int[] slotValues;
    public int elements;
    public int rank;
    public int mind;
    public int wit;
    public int charm;
    public int sight;
    public int stamina;
    public int round;
    public int progress;
    public boolean cleared;
    public int score;
    public int combo;
    public int lives;
    public int hits;
    public int maxCombo;
    public int shield;
    public int bonus;
    public int firstVisitorSeen;
    public int otherVisitorSeen;
    public int waveUnlocked;
    public int timer;
    public int secondUnlocked;
    public int thirdUnlocked;
    public int turns;
    public int mode;
    public int selectedId;
    public int cursor;
    public int page;
    // Not stored by GameDatabase.
    public int remaining;
    public int selectedCode;
    public int purchaseCount;

    public Status() {
        // Fixed sizes: 5 mask counts, 5 consumable stocks, 12 owned weapons and 8 owned armor
        // marks, 30 ints in all as the stored record allows; indexing past these throws.
        this.counters = new int[5];
        this.itemCounts = new int[5];
        this.charFlags = new int[12];
        this.slotValues = new int[8];
    }
}
