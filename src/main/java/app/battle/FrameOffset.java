/*
 * Pair of ints that ImageGroups reads as an image's byte offset and length.
 */
package app.battle;

class FrameOffset {

    public int x;
    public int y;

    FrameOffset() {
        this.x = 0;
        this.y = 0;
    }
}
