package app.battle;

import app.data.Bounds;

/** Battle settings and per-swing values read by BattleController2 and the battle screens. */
public class Config
{
    /** Horizontal limits the player is kept within. */
    public static Bounds bounds = new Bounds();

    /** Strength of the current swing: 7..13 hits harder, 14 and up breaks guards. */
    public static int hitLevel = 0;

    /** 1 while the haste item is active (5 more damage per hit). */
    public static int hasteActive = 0;

    /** Horizontal scroll of the world when the player pushes against the bounds. */
    public static int scrollOffset = 0;

    /** Move variant of the character (0 or 1) and the time limit of the stage (0 = none). */
    public static int variant = 0;
    public static int timeLimit = 0;

    /** Moves reach only the near range. */
    public static boolean shortRange = false;

    /** Set to 1 with Stepper.nextState when a move ends the round. */
    public static int requestState = 0;

    /** Display mode of the battle field screens. */
    public static int displayMode = 0;

    /** Sortie (battle) mode of the item screen. */
    public static boolean sortieMode = false;
}
