package app.battle;

/** Menu and screen state shared by the stage engine, the battle and the shop screens. */
public class Screen
{
    /** Frame throttle of the battle animation, reset past 2. */
    public static int counter = 0;

    /** Set when the seventh pass of a move has completed. */
    public static boolean finished = false;

    /** Cursor row of the open list, first visible row, and number of rows. */
    public static int left = 0;
    public static int margin = 0;
    public static int optionCount = 0;

    /** Character panel cursor and prompt type of the pending-info box. */
    public static int baseY = 0;
    public static int top = 0;

    /** Shop/equip flow step; showCount shows the amount line. */
    public static int state = 0;
    public static boolean showCount = false;
}
