package app.data;

/**
 * A character record: the 31 values GameDatabase stores per character (given all at once or
 * left at defaults), followed by battle values that live only while the character is in play.
 */
public class Config {
    public int job;
    public int width;
    public int damage;
    public int xOffset;
    public int yOffset;
    public int maxHp;
    public int maxMp;
    public int horse;
    public int tactic;
    public int hp;
    public int mp;
    public int startMode;
    public int weapon;
    public int accessory;
    public int reach;
    public int steps;
    public int fallSpeed;
    public int tolerance;
    public int scrollSpeed;
    public int price;
    public int gear;
    public int owned;
    public String name;
    public String special;
    public int mask;
    public int powerLevel;
    public int accuracy;
    public int gap;
    public int agility;
    public int dodge;
    public int defense;
    // Not stored by GameDatabase: battle state while the character is in play.
    public int level;
    public int exp;
    public int expNeeded = 50; // exp per level; levelUp loops forever and scaleY divides by 0 at 0 (nothing else sets it)
    public int rank;
    public int buffed;
    public int state;
    public int countdown;
    public int changed;
    public int effectId;
    public int blinkLevel;
    public int blinkTicks;
    public int badgeTicks;
    public int animState;
    public int timeBonus;
    public int step;

    /**
     * Arguments are positional and many share the type int, so swapping two compiles without
     * error; keep the order matched to the fields.
     */
    public Config(int job, int width, int damage, int xOffset, int yOffset, int maxHp,
                  int maxMp, int horse, int tactic, int hp, int mp, int startMode, int weapon,
                  int accessory, int reach, int steps, int fallSpeed, int tolerance, int scrollSpeed, int price,
                  int gear, int owned, String name, String special, int mask, int powerLevel,
                  int accuracy, int gap, int agility, int dodge, int defense) {
        this.job = job;
        this.width = width;
        this.damage = damage;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.maxHp = maxHp;
        this.maxMp = maxMp;
        this.horse = horse;
        this.tactic = tactic;
        this.hp = hp;
        this.mp = mp;
        this.startMode = startMode;
        this.weapon = weapon;
        this.accessory = accessory;
        this.reach = reach;
        this.steps = steps;
        this.fallSpeed = fallSpeed;
        this.tolerance = tolerance;
        this.scrollSpeed = scrollSpeed;
        this.price = price;
        this.gear = gear;
        this.owned = owned;
        // The strings are stored as given, so a null name or special stays null.
        this.name = name;
        this.special = special;
        this.mask = mask;
        this.powerLevel = powerLevel;
        this.accuracy = accuracy;
        this.gap = gap;
        this.agility = agility;
        this.dodge = dodge;
        this.defense = defense;
    }

    /**
     * Defaults: every number is zero and both strings are null.
     */
    public Config() {
    }
}
