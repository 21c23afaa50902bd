package app.battle;

/** Party menu state: the dialog step and the cursor row of the member list. */
public class Menu
{
    public static int step = 0;
    public static int cursor = 0;
}
