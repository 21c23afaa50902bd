package app.battle;

import app.data.Config;
import app.data.Entry;

/**
 * The shop and party data as the equip screens read it. The tables are GameDatabase's own
 * arrays and records (the same objects), the type codes are GameDatabase's codes.
 */
public class GameData
{
    /** Owned characters (the same array as GameDatabase.storeChars). */
    public static Config[] heroes = GameDatabase.storeChars;

    /** Items of the open shop list (the same array as GameDatabase.filteredItems). */
    public static Entry[] items = GameDatabase.filteredItems;

    /** All item templates, indexed by code - 1 (the same array as GameDatabase.itemTemplates). */
    public static Entry[] weapons = GameDatabase.itemTemplates;


    /** Item type codes. */
    public static char weaponType = GameDatabase.weaponCode;
    public static char armorType = GameDatabase.armorCode;
    public static char consumableType = GameDatabase.potionCode;
}
