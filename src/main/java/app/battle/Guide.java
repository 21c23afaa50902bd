package app.battle;

/** Step of the guide shown over the party menu; 0 when no guide is running. */
public class Guide
{
    public static int step = 0;
}
