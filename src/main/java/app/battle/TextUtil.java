package app.battle;

import javax.microedition.lcdui.Graphics;

/**
 * The text layout helpers under the names the help screen calls them by (the work is BallScene's).
 */
public class TextUtil {

    public static String[] splitByDelimiter(String text, String delimiter) {
        return BallScene.split(text, delimiter);
    }

    public static int maxLineWidth(String[] lines, int count, Graphics g) {
        return BallScene.maxWidth(lines, count, g);
    }

    public static int centerLines(String[] lines, int count, Graphics g) {
        return BallScene.centerX(lines, count, g);
    }
}
