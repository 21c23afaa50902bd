package app.battle;

/** Battle-wide flags and counters. */
public class GameFlags
{
    /** Objects dropped when a battle is reset; BattleController clears entries 0..7. */
    public static Object[] cache = new Object[8];

    /** Ground offset per world and stage, index (world - 1) * 5 + (stage - 1). */
    public static int[] groundOffsets = new int[25];

    /** Tip index picked before a new game starts. */
    public static int bonusSeed = 0;

    public static int cameraX = 0;
    public static int cameraY = 0;

    /** Cloud positions; they drift left 3 per frame and wrap from -40 to 240. */
    public static int cloud1X = 60;
    public static int cloud2X = 180;

    /** Frame counter of the bonus-game events; eventCounter counts the events. */
    public static int eventTimer = 0;
    public static int eventCounter = 0;

    /** Set to 1 when the player gained a level. */
    public static int levelUpFlag = 0;

    /** Logo/loading progress, 0..100. */
    public static int loadProgress = 0;

    /** Hit-marker position around the hero. */
    public static int markerX = 0;
    public static int markerLeft = 0;
    public static int markerRight = 0;

    /** Target zone of the bonus bar game; shiftTarget moves it toward x 120. */
    public static int targetLeft = 100;
    public static int targetRight = 120;

    /** Non-zero keeps the stage running when the time is up. */
    public static int timerPaused = 0;
}
