/*
 * Plain item record: the long constructor copies its 18 arguments into the matching fields, and
 * the empty one leaves every int at 0.
 */
package app.data;

/**
 * Item record as GameDatabase stores it: type letter, id (code), grade, stat bonuses, price, owner
 * kind and name.
 */
public class Entry {
    /**
     * A char, so the constructor's first argument is a letter, not an int id.
     */
    public char type;
    public int code;
    public int category;
    public int purchased;
    public int agilityCost;
    public int tacticBonus;
    public int hpBonus;
    public int defenseBonus;
    public int speedBonus;
    public int dodgeBonus;
    public int evasionBonus;
    public int attackBonus;
    public int accuracyBonus;
    public int price;
    public int heroId;
    public int sellable;
    /**
     * Kept as given, so a null name stays null.
     */
    public String name;
    public int unique;

    /**
     * Positional arguments, mostly ints; keep the order matched to the fields.
     */
    public Entry(char type, int code, int category, int purchased, int agilityCost, int tacticBonus, int hpBonus,
                 int defenseBonus, int speedBonus, int dodgeBonus, int evasionBonus, int attackBonus, int accuracyBonus, int price,
                 int heroId, int sellable, String name, int unique) {
        this.type = type;
        this.code = code;
        this.category = category;
        this.purchased = purchased;
        this.agilityCost = agilityCost;
        this.tacticBonus = tacticBonus;
        this.hpBonus = hpBonus;
        this.defenseBonus = defenseBonus;
        this.speedBonus = speedBonus;
        this.dodgeBonus = dodgeBonus;
        this.evasionBonus = evasionBonus;
        this.attackBonus = attackBonus;
        this.accuracyBonus = accuracyBonus;
        this.price = price;
        this.heroId = heroId;
        this.sellable = sellable;
        this.name = name;
        this.unique = unique;
    }

    /**
     * Leaves name null and type at the zero char, so a default Entry has no usable name.
     */
    public Entry() {
    }
}
