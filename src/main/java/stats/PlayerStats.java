package stats;

/**
 * The player's progress, money, items and scores. All values are static.
 */
public class PlayerStats
{
    /** Current world (1..5) and stage (1..5); reloaded from the save by GameDatabase.load(). */
    public static int world = 1;
    public static int stage = 1;


    /** True while a story run is going on. */
    public static boolean inProgress = false;

    /** Saved run marker and stage, checked before "new game" asks to overwrite. */
    public static int savedFlag = 0;
    public static int savedStage = 0;

    /** Money (capped at 999999) and gold shown on the bottom bar. */
    public static int money = 0;
    public static int gold = 0;

    /** Scores: best per world, total of all stages, and the score of the next extra bonus. */
    public static int[] bestScores = new int[5];
    public static int totalScore = 0;
    public static int nextBonus = 3000;

    /** Continues left after the hero is knocked out (the battle uses the 龙之魂 stock, GameDatabase.userInfo.itemCounts[4]). */
    public static int continues = 3;

    /** 1 once a bonus item (a mask, counted in GameDatabase.userInfo.counters) has been collected. */
    public static int itemUnlocked = 0;

    /** One-time random bonus of the battle. */
    public static int eventTriggered = 0;

    /** Number of entries in the result list. */
    public static int grade = 1;
}
