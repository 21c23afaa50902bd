package app.data;

/**
 * Holder for a rectangle and ring-style indices over a small int array.
 */
public class Buffers {
    public int y;
    public int x;
    public int w;
    public int h;
    public int[] values;
    public int count;
    public int index;
    public int size;
    public int mark;
    public int head;
    public int tail;
    public int capacity;

    public Buffers() {
        // Five slots are fixed here; capacity stays zero unless a caller sets it to match.
        this.values = new int[5];
        this.head = 0;
    }
}
