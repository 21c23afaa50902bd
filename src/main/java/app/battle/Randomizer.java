package app.battle;

/**
 * Battle flow values that the battle controller keeps between stages, and the random helper
 * under the name the battle code calls it by (the work is BallScene's).
 */
public class Randomizer {

    public static long deadline;

    public static boolean forced;

    public static boolean locked;

    public static int lastReward;

    public static int modeA;

    /** Written by BattleController while a stage change is running. */
    public static boolean busy;

    public static int nextInt(int from, int to) {
        return BallScene.seededRandom(from, to);
    }
}
