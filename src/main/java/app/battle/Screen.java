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

    /** Selected entry of the title and confirm menus. */
    public static int selection = 0;

    /** Character panel cursor and prompt type of the pending-info box. */
    public static int baseY = 0;
    public static int top = 0;

    /** Item-menu cursors restored when the item menu is reopened. */
    public static int pickA = 0;
    public static int pickB = 0;
    public static int pickC = 0;
    public static int pickD = 0;
    public static int pickE = 0;
    public static int pickF = 0;

    /** Shop/equip flow step; showCount shows the amount line. */
    public static int state = 0;
    public static boolean showCount = false;
}
