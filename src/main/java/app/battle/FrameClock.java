package app.battle;

/** Tick counter and display modes of the key handler's screens. */
public class FrameClock
{
    /**
     * Set by the key handler when it opens the title (0, or 2 on a return to it); nothing reads
     * it. The title's key gate reads GameStageEngine.step, and battle moves reset Stepper.index.
     */
    public static int ticks = 0;

    /** Display modes of the item list, the equip panel and the hint box. */
    public static int selectMode = 0;
    public static int equipMode = 0;
    public static int hintMode = 0;
}
