package app.data;

/**
 * Tutorial progress: which lessons are ready and how often the player has used them; all start at zero.
 */
public class Tutorial {
    public int step;
    public int skillReady;
    public int skillUses;
    public int skillPower;
    public int attackReady;
    public int attackCount;
    public int attackFlag;

    public Tutorial() {
    }
}
