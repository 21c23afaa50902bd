/*
 * Twelve public int fields with no logic; a new Record has every one at zero.
 */
package app.data;

public class Record {
    public int x;
    public int y;
    public int w;
    public int h;
    public int hits;
    public int score;
    public int lives;
    public int active;
    public int age;
    public int frame;
    public int group;
    public int side;

    public Record() {
    }
}
