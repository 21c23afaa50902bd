/*
 * Twenty-two public int fields with no logic. Nothing here applies velocity or acceleration to
 * position, and a new instance has every field at zero.
 */
package app.data;

public class Vector3 {
    public int x;
    public int y;
    public int z;
    public int vx;
    public int vy;
    public int vz;
    public int ax;
    public int ay;
    public int az;
    public int mass;
    public int w;
    public int scale;
    public int dx;
    public int frame;
    public int hitFlag;
    public int hitHeight;
    public int hitWidth;
    public int hitX;
    public int hitY;
    public int side;
    public int state;
    public int yOffset;

    public Vector3() {
    }
}
