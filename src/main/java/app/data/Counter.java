/*
 * Plain holder of twelve public int fields, all zero after the empty constructor.
 */
package app.data;

public class Counter {
    public int count;
    public int max;
    public int min;
    public int step;
    public int value;
    public int interval;
    public int reset;
    public int fired;
    public int id;
    public int total;
    public int start;
    public int end;

    public Counter() {
    }
}
