package app.battle;

/** Tick counter and display modes of the key handler's screens. */
public class FrameClock
{
    /** Ticks since the screen opened; confirm adds 5, '#' jumps to 1000. Keys wait for > 3. */
    public static int ticks = 0;

    /** Display modes of the item list, the equip panel and the hint box. */
    public static int selectMode = 0;
    public static int equipMode = 0;
    public static int hintMode = 0;
}
