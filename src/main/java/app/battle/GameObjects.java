package app.battle;

import app.data.Block;
import app.data.Config;
import java.util.Vector;

/** The battle's world objects: the player's character and the item list. */
public class GameObjects
{
    /** The hero block and character record that Drawer.resetGame replaces with fresh ones. */
    public static Block block = BattleController2.hero;
    public static Config config = new Config();

    /** Move state reset with them. */
    public static int state = 0;

    /** Items dropped on the field and their number. */
    public static Vector items = null;
    public static int itemCount = 0;

    /** Horizontal shift of the world, passed to the status bar. */
    public static int shift = 0;

    /** Input is locked until BattleController's doTimer runs out. */
    public static boolean locked = false;

    public static boolean ready = false;
    public static boolean showHud = false;
}
