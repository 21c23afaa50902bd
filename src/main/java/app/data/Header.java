/*
 * Ten public int fields, all zero after construction; nothing here checks them.
 */
package app.data;

public class Header {
    public int magic;
    public int version;
    public int length;
    public int checksum;
    public int id;
    public int offset;
    public int flags;
    public int posX;
    public int posY;
    public int state;

    public Header() {
    }
}
