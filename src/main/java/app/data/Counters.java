/*
 * Eight public int fields with no methods, all zero at construction.
 */
package app.data;

public class Counters {
    public int x1;
    public int y1;
    public int x2;
    public int y2;
    public int left;
    public int top;
    public int width;
    public int height;

    public Counters() {
    }
}
