package app.data;

/**
 * Reference x positions of a bonus stage; all start at zero.
 */
public class BonusTable {
    public int edge;
    public int base;
    public int anchor;

    public BonusTable() {
    }
}
