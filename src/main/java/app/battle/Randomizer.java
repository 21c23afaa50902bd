package app.battle;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle flow values that the battle controller keeps between stages, and the random and text
 * helpers under the names the battle code calls them by (the work is BallScene's).
 */
public class Randomizer {

    public static long deadline;

    public static boolean forced;

    public static boolean locked;

    public static int lastReward;

    public static int modeA;

    /** Written by BattleController while a stage change is running. */
    public static boolean busy;

    /** The ball images of group 36 (the same array as BallScene.ballImages). */
    public static Image[] ballImages = BallScene.ballImages;

    /** The wave images of group 36 (the same array as BallScene.waveImages). */
    public static Image[] waveImages = BallScene.waveImages;

    public static int nextInt(int from, int to) {
        return BallScene.seededRandom(from, to);
    }

    public static int randomBetween(int from, int to) {
        return BallScene.seededRandom(from, to);
    }

    public static int randomInRange(int from, int to) {
        return BallScene.seededRandom(from, to);
    }

    public static String[] split(String text, String delimiter) {
        return BallScene.split(text, delimiter);
    }

    public static String[] splitByDelimiter(String text, String delimiter) {
        return BallScene.split(text, delimiter);
    }

    public static int centerLines(String[] lines, int count, Graphics g) {
        return BallScene.centerX(lines, count, g);
    }
}
