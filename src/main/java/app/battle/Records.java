package app.battle;

import app.data.Config;
import app.data.Entry;

/**
 * The hero and item records as the party screen reads them: GameDatabase's own arrays and user
 * record (the same objects) and its type codes.
 */
public class Records
{
    /** Owned characters (the same array as GameDatabase.storeChars). */
    public static Config[] heroes = GameDatabase.storeChars;

    /** Items of the filtered list (the same array as GameDatabase.filteredItems). */
    public static Entry[] items = GameDatabase.filteredItems;


    /** Item kinds of the four list tabs: weapon, armor, potion, charm. */
    public static char firstKind = GameDatabase.weaponCode;
    public static char secondKind = GameDatabase.armorCode;
    public static char thirdKind = GameDatabase.potionCode;
    public static char fourthKind = GameDatabase.charmCode;
}
