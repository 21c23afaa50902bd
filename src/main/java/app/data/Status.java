package app.data;

/**
 * The player's saved progress, money and stocks; the arrays are allocated now, so they are
 * never null after construction.
 */
public class Status {
    // Stored by GameDatabase (userInfoToBytes/bytesToUserInfo), in record order.
    public int level;
    public int round;
    public int slotCount;
    public boolean cleared;
    public int score;
    public int combo;
    public int lives;
    public int partySize;
    public int hits;
    public int maxCombo;
    public int shield;
    public int armor;
    public int bonus;
    public int tries;
    public int extra;
    public int kills;
    public int gold;
    public int rank;
    public int timer;
    public int[] counters;
    public int[] itemCounts;
    public int[] ownedWeapons;
    public int[] ownedArmor;
    public int energy;
    public int ticks;
    public int turns;
    public int mode;
    public int heroId;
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
        this.ownedWeapons = new int[12];
        this.ownedArmor = new int[8];
    }
}
