package app.data;

/**
 * Item record as GameDatabase stores it: code letter, id, grade, stat bonuses, price, owner
 * kind and name.
 */
public class Entry {
    public char code;
    public int id;
    public int category;
    public int purchased;
    public int agilityCost;
    public int tacticBonus;
    public int hpBonus;
    public int mpBonus;
    public int moveBonus;
    public int dodgeBonus;
    public int evasionBonus;
    public int attackBonus;
    public int accuracyBonus;
    public int price;
    public int ownerKind;
    public int sellable;
    public String name;
    public int unique;

    /**
     * Positional arguments, mostly ints; keep the order matched to the fields.
     */
    public Entry(char code, int id, int category, int purchased, int agilityCost, int tacticBonus, int hpBonus,
                 int mpBonus, int moveBonus, int dodgeBonus, int evasionBonus, int attackBonus, int accuracyBonus, int price,
                 int ownerKind, int sellable, String name, int unique) {
        this.code = code;
        this.id = id;
        this.category = category;
        this.purchased = purchased;
        this.agilityCost = agilityCost;
        this.tacticBonus = tacticBonus;
        this.hpBonus = hpBonus;
        this.mpBonus = mpBonus;
        this.moveBonus = moveBonus;
        this.dodgeBonus = dodgeBonus;
        this.evasionBonus = evasionBonus;
        this.attackBonus = attackBonus;
        this.accuracyBonus = accuracyBonus;
        this.price = price;
        this.ownerKind = ownerKind;
        this.sellable = sellable;
        this.name = name;
        this.unique = unique;
    }

    public Entry() {
    }
}
