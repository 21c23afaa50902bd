/*
 * Loads packed image files from /img/<name>.grp into one byte array per group id and cuts single
 * images out of them on request. loadGroup must run for a group before getImage can return
 * anything but null; unloadGroup and unloadAll drop the arrays again. Each file starts with a
 * four-byte image count, followed by the offset and length table and then the image data that
 * Image.createImage decodes.
 */
package app.battle;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ImageGroups {

    public static final byte GROUP_BONJIN = 0;
    public static final byte GROUP_ENDING = 2;
    public static final byte GROUP_FAIL = 3;
    public static final byte GROUP_GLOBAL = 4;
    public static final byte GROUP_INTRO = 5;
    public static final byte GROUP_JTALK = 6;
    public static final byte GROUP_LOGO = 7;
    public static final byte GROUP_MAINMENU = 8;
    public static final byte GROUP_MASK_CONFIG = 9;
    public static final byte GROUP_NUMBER = 10;
    public static final byte GROUP_OPENING = 11;
    public static final byte GROUP_TALKNPCCHAR = 13;
    public static final byte GROUP_VERSION = 14;
    public static final byte GROUP_STAGE_SETSTAGE = 15;
    public static final byte GROUP_STAGE_BOTTOMFIRE = 16;
    public static final byte GROUP_STAGE_BULLNPC = 17;
    public static final byte GROUP_STAGE_CASTLEGATE = 18;
    public static final byte GROUP_STAGE_CHARLEFT = 19;
    public static final byte GROUP_STAGE_CROW_ITEM = 20;
    public static final byte GROUP_STAGE_DONGTAK = 21;
    public static final byte GROUP_STAGE_EFFECT = 22;
    public static final byte GROUP_STAGE_FRIENDLYNPC = 23;
    public static final byte GROUP_STAGE_GAMETEXT = 24;
    public static final byte GROUP_STAGE_HWANGIMG = 25;
    public static final byte GROUP_STAGE_HWANG = 26;
    public static final byte GROUP_STAGE_HWANGWEAPON = 27;
    public static final byte GROUP_STAGE_MADOBOSS = 28;
    public static final byte GROUP_STAGE_MADOKI = 29;
    public static final byte GROUP_STAGE_NINJA = 30;
    public static final byte GROUP_STAGE_NPCAURORA = 31;
    public static final byte GROUP_STAGE_NPCCOMBO = 32;
    public static final byte GROUP_STAGE_STAGETEXT = 33;
    public static final byte GROUP_STAGE_WEAPON = 34;
    public static final byte GROUP_STAGE_STAGEINIT = 35;
    public static final byte GROUP_STAGE_MINIGAME = 36;
    public static final byte GROUP_COUNT = 37;

    /**
     * Indexed by group id: 37 names, matching GROUP_COUNT, and positions 1 and 12 have no
     * constant. For example, GROUP_STAGE_NINJA (30) loads /img/STAGE/NINJA.grp.
     */
    public static final String[] RESOURCE_NAMES = new String[]{
            "BONJIN",
            "BONJINBACK_SUPPLYITEM",
            "ENDING",
            "FAIL",
            "GLOBAL",
            "INTRO",
            "JTALK",
            "LOGO",
            "MAINMENU",
            "MASK_CONFIG",
            "NUMBER",
            "OPENING",
            "RANK",
            "TALKNPCCHAR",
            "VERSION",
            "STAGE/SETSTAGE",
            "STAGE/BOTTOMFIRE",
            "STAGE/BULLNPC",
            "STAGE/CASTLEGATE",
            "STAGE/CHARLEFT",
            "STAGE/CROW_ITEM",
            "STAGE/DONGTAK",
            "STAGE/EFFECT",
            "STAGE/FRIENDLYNPC",
            "STAGE/GAMETEXT",
            "STAGE/HWANGIMG",
            "STAGE/HWANG",
            "STAGE/HWANGWEAPON",
            "STAGE/MADOBOSS",
            "STAGE/MADOKI",
            "STAGE/NINJA",
            "STAGE/NPCAURORA",
            "STAGE/NPCCOMBO",
            "STAGE/STAGETEXT",
            "STAGE/WEAPON",
            "STAGE/STAGEINIT",
            "STAGE/MINIGAME",
    };

    /**
     * One slot per group; null means not loaded.
     */
    private byte[][] groupData = new byte[GROUP_COUNT][];

    /**
     * Reads the stream one byte at a time to learn its length, then closes it, so the caller must
     * reopen the resource to read the data.
     */
    private int countBytes(InputStream is) throws Exception {
        int count = 0;
        while (is.read() != -1) {
            count++;
        }
        is.close();
        return count;
    }

    public void loadGroup(byte groupId) {
        try {
            // A group id outside 0 to 36 throws here and is caught below.
            String path = "/img/" + RESOURCE_NAMES[groupId] + ".grp";
            // A missing resource gives a null stream and the read on it throws. The catch then
            // only prints, and groupData keeps its previous value.
            int size = countBytes(getClass().getResourceAsStream(path));
            // Sized from the count so the array holds exactly the whole file.
            this.groupData[groupId] = new byte[size];
            InputStream is = getClass().getResourceAsStream(path);
            // readFully reads until the buffer is full, as one read may return fewer bytes.
            new DataInputStream(is).readFully(this.groupData[groupId]);
            is.close();
        } catch (Exception e) {
            System.out.println("ImageGrouLoad() Error! " + e);
        }
    }

    public void unloadGroup(byte groupId) {
        this.groupData[groupId] = null;
        // After this getImage returns null for the group until it is loaded again.
        System.gc();
    }

    public void unloadAll() {
        for (int i = 0; i < GROUP_COUNT; i++) {
            this.groupData[i] = null;
        }
        System.gc();
    }

    public Image getImage(byte groupId, int imageId) {
        // imageId is not checked against the stored count, so callers must keep it below that
        // count.
        if (getGroupImageCount(groupId) > 0) {
            FrameOffset offset = getFrameOffset(groupId, imageId);
            return Image.createImage(this.groupData[groupId], offset.x, offset.y);
        }
        return null;
    }

    private int getGroupImageCount(byte groupId) {
        // Fewer than 16 bytes counts as no images, and this also covers an unloaded group.
        if (this.groupData[groupId] == null || this.groupData[groupId].length < 16) {
            System.out.println("GetGroupImageCount() Count = 0:" + groupId);
            return 0;
        }
        return readBigEndianInt(this.groupData[groupId], 0);
    }

    // After the 4-byte image count, each image has an 8-byte entry: data offset, then data length.
    private FrameOffset getFrameOffset(int groupId, int imageId) {
        FrameOffset offset = new FrameOffset();
        // For imageId 2 the entry starts at 4 + 2 * 8 = 20: the offset comes from bytes 20 to 23
        // and the length from bytes 24 to 27.
        offset.x = readBigEndianInt(this.groupData[groupId], 4 + imageId * 2 * 4);
        offset.y = readBigEndianInt(this.groupData[groupId], 4 + imageId * 2 * 4 + 4);
        return offset;
    }

    /**
     * Sums four bytes starting at offset. Pass i = 0 reads data[offset + 3] with multiplier
     * BallScene.power(256, 0), so the loop walks the bytes from last to first.
     */
    private int readBigEndianInt(byte[] data, int offset) {
        int result = 0;
        for (int i = 0; i < 4; i++) {
            int multiplier = BallScene.power(256, i);
            int value = data[offset + 4 - i - 1];
            // Java bytes are signed, so a stored 0xFF reads as -1; adding 256 turns it into 255.
            if (value < 0) {
                value = 256 + value;
            }
            result += value * multiplier;
        }
        return result;
    }

}
