package app.battle;

/** Session state read by the option panel. */
public class Session
{
    /** While set, the option panel shows the fixed cursor and label 15. */
    public static boolean ready = false;
}
