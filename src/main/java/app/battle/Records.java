package app.battle;

import app.data.Config;
import app.data.Entry;
import app.data.Status;

/**
 * The hero and item records as the party screen reads them: GameDatabase's own arrays and user
 * record (the same objects) and its type codes.
 */
public class Records
{
    /** Owned characters (the same array as GameDatabase.storeChars). */
    public static Config[] heroes = GameDatabase.storeChars;

    /** Items of the filtered list (the same array as GameDatabase.filteredItems) and their number. */
    public static Entry[] items = GameDatabase.filteredItems;
    public static int itemCount = 0;

    /** The user record: gold, hero count, progress (GameDatabase.userInfo, until a reload replaces it). */
    public static Status user = GameDatabase.userInfo;

    /** Item kinds of the four list tabs: weapon, armor, potion, charm. */
    public static char firstKind = GameDatabase.weaponCode;
    public static char secondKind = GameDatabase.armorCode;
    public static char thirdKind = GameDatabase.potionCode;
    public static char fourthKind = GameDatabase.charmCode;
}
