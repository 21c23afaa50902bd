package app.data;

/**
 * Layout entry: grid cell, size, alignment, draw order and a separate hit rectangle.
 */
public class Entry {
    public char key;
    public int row;
    public int col;
    public int width;
    public int height;
    public int color;
    public int alignX;
    public int alignY;
    public int depth;
    public int zIndex;
    public int hitX;
    public int hitY;
    public int hitW;
    public int hitH;
    public int icon;
    public int tag;
    public String label;
    public int extra;

    /**
     * Positional arguments, mostly ints; the hit rectangle is independent of width and height.
     */
    public Entry(char key, int row, int col, int width, int height, int color, int alignX,
                 int alignY, int depth, int zIndex, int hitX, int hitY, int hitW, int hitH,
                 int icon, int tag, String label, int extra) {
        this.key = key;
        this.row = row;
        this.col = col;
        this.width = width;
        this.height = height;
        this.color = color;
        this.alignX = alignX;
        this.alignY = alignY;
        this.depth = depth;
        this.zIndex = zIndex;
        this.hitX = hitX;
        this.hitY = hitY;
        this.hitW = hitW;
        this.hitH = hitH;
        this.icon = icon;
        this.tag = tag;
        this.label = label;
        this.extra = extra;
    }

    public Entry() {
    }
}
