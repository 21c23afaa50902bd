package app.battle;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a screen (in-memory record stores) and plays it
 * with keys, the way MicroEmulator hands them to the canvas. Each test class runs in a JVM of
 * its own, so it starts from a fresh phone.
 */
public class GameHarness {

    public static MoApp app;
    public static MainCanvas canvas;

    public interface Check {
        boolean ok();
    }

    public interface Value {
        int get();
    }

    public static MainCanvas start() {
        if (canvas == null) {
            Headless.main(new String[] { "--appclassloader", "system", "app.battle.MoApp" });
            for (int i = 0; i < 500 && canvas == null; i++) {
                app = (MoApp) MIDletBridge.getCurrentMIDlet();
                if (app != null) {
                    canvas = (MainCanvas) Display.getDisplay(app).getCurrent();
                }
                sleep(20);
            }
        }
        return canvas;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases one key, then lets the game run a few frames. */
    public static void press(int key) {
        canvas.keyPressed(key);
        sleep(60);
        canvas.keyReleased(key);
        sleep(150);
    }

    public static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Waits until the check holds; fails with the message after the timeout. */
    public static void waitFor(String what, long timeoutMs, Check check) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (key state "
                        + KeyEventHandler.currentState + ", engine state " + GameStageEngine.state + ")");
            }
            sleep(20);
        }
    }

    /**
     * In the tally (K24): presses fire while its count runs (a press ends the count) and only
     * waits once the count is complete, so that no press lands in the screen that follows.
     * Returns the number of count steps seen (the wait and the tally run 21 unskipped).
     */
    public static int skipTally() {
        int steps = 0;
        int last = -1;
        for (int i = 0; i < 150 && KeyEventHandler.currentState == 24; i++) {
            int step = BattleController.localState * 100 + BattleController.tallyCount;
            if (step != last) {
                steps++;
                last = step;
            }
            if (BattleController.tallyCount < 10) {
                press(MainCanvas.KEY_FIRE);
            }
            sleep(100);
        }
        return steps;
    }

    /**
     * The smallest rise of the value between each of its next changes: the rise of one tick, as
     * long as some poll sees a single tick, however slow the machine runs.
     */
    public static int smallestRise(final Value value, int changes) {
        int smallest = Integer.MAX_VALUE;
        for (int i = 0; i < changes; i++) {
            final int from = value.get();
            waitFor("a change", 3000, new Check() {
                public boolean ok() {
                    return value.get() != from;
                }
            });
            smallest = Math.min(smallest, value.get() - from);
        }
        return smallest;
    }

    /** Waits until the key handler is in the given state. */
    public static void waitForKeyState(final int state, long timeoutMs) {
        waitFor("key state " + state, timeoutMs, new Check() {
            public boolean ok() {
                return KeyEventHandler.currentState == state;
            }
        });
    }

    /** From the start: skips the logos and the title animation, up to the main menu. */
    public static void toMainMenu() {
        start();
        waitForKeyState(1, 10000);
        while (KeyEventHandler.currentState == 1) {
            press(MainCanvas.KEY_FIRE);
        }
        waitForKeyState(2, 10000);
        sleep(2500);
        // one press at a time: a second one landing in the menu would pick its first entry
        for (int i = 0; i < 10 && KeyEventHandler.currentState == 2; i++) {
            press(MainCanvas.KEY_FIRE);
            for (int j = 0; j < 100 && KeyEventHandler.currentState == 2; j++) {
                sleep(20);
            }
        }
        waitForKeyState(3, 10000);
        sleep(400);
    }

    /** From the start: new game, confirm, loading, prologue skipped with '#', up to the camp menu (K9). */
    public static void toCamp() {
        toMainMenu();
        press(MainCanvas.KEY_FIRE);
        waitForKeyState(7, 5000);
        press(MainCanvas.KEY_FIRE);
        waitForKeyState(29, 10000);
        press(MainCanvas.KEY_FIRE);
        waitForKeyState(8, 5000);
        sleep(300);
        while (KeyEventHandler.currentState == 8) {
            press('#');
            sleep(200);
        }
        waitForKeyState(9, 5000);
        sleep(300);
    }

    /**
     * From the start (P-BATTLE): camp, battlefield, "go to battle?", party, pre-battle panel,
     * sortie, loading, stage title and dialogue skipped with '#', until the battle runs (K20).
     */
    public static void toBattle() {
        toPanel();
        sortieToBattle();
    }

    /** From the start: camp, battlefield, "go to battle?", party, up to the pre-battle panel (K17). */
    public static void toPanel() {
        toCamp();
        press(MainCanvas.KEY_FIRE);
        waitForKeyState(10, 5000);
        press(MainCanvas.KEY_FIRE);
        press(MainCanvas.KEY_FIRE);
        waitForKeyState(12, 5000);
        press(MainCanvas.KEY_FIRE);
        waitForKeyState(17, 5000);
    }

    /** From the start as toPanel, then back to the party, the second hero (关羽) picked, and sortie until K20. */
    public static void toBattleWithSecondHero() {
        toPanel();
        press(MainCanvas.KEY_SOFT_RIGHT);
        waitForKeyState(12, 5000);
        press(MainCanvas.KEY_RIGHT);
        press(MainCanvas.KEY_FIRE);
        waitForKeyState(17, 5000);
        sortieToBattle();
    }

    /**
     * From the camp menu (K9) or a screen that backs to it: gold given, the hero in the shop's
     * slot bought, then battlefield, party with him picked, panel and sortie until K20.
     */
    public static void buyHeroToBattle(int slot) {
        ShopTest.gold(20000);
        ShopTest.shop(0);
        while (GameStageEngine.selected != slot) {
            press(MainCanvas.KEY_RIGHT);
        }
        press(MainCanvas.KEY_FIRE, 2);
        ShopTest.party();
        for (int i = 0; i < 4 && GameDatabase.storeChars[GameStageEngine.selected].job != slot + 1; i++) {
            press(MainCanvas.KEY_RIGHT);
        }
        press(MainCanvas.KEY_FIRE);
        waitForKeyState(17, 5000);
        sortieToBattle();
    }

    /**
     * From the pre-battle panel (K17): sortie, loading, the stage title and the dialogue skipped
     * with '#', until the battle runs (K20).
     */
    public static void sortieToBattle() {
        press(MainCanvas.KEY_FIRE);
        waitForKeyState(29, 15000);
        press(MainCanvas.KEY_FIRE);
        waitForKeyState(19, 10000);
        while (KeyEventHandler.currentState == 19) {
            sleep(400);
            press('#');
        }
        waitForKeyState(20, 15000);
    }

    /** From the camp menu (K9) as toBattle goes on: battlefield, party, panel, sortie, dialogue skipped, until K20. */
    public static void campToBattle() {
        press(MainCanvas.KEY_FIRE);
        waitForKeyState(10, 5000);
        for (int i = 0; i < 6 && KeyEventHandler.currentState != 17; i++) {
            press(MainCanvas.KEY_FIRE); // "go to battle?", party (a hero already picked skips it)
            sleep(200);
        }
        sortieToBattle();
    }

    /**
     * Runs one frame of the game (MainCanvas.paint, as the display calls it) onto an off-screen
     * image and returns the text that frame drew, one string per line.
     */
    public static String paintText() {
        TextGraphics g = new TextGraphics();
        canvas.paint(g);
        return g.text.toString();
    }

    /** A Graphics that draws onto a 240x320 image and keeps every string drawn. */
    static class TextGraphics extends Graphics {
        final Graphics g = Image.createImage(240, 320).getGraphics();
        final StringBuffer text = new StringBuffer();

        public void drawString(String s, int x, int y, int a) { text.append(s).append('\n'); g.drawString(s, x, y, a); }
        public void drawSubstring(String s, int o, int n, int x, int y, int a) { drawString(s.substring(o, o + n), x, y, a); }
        public void drawChars(char[] c, int o, int n, int x, int y, int a) { drawString(new String(c, o, n), x, y, a); }
        public void drawChar(char c, int x, int y, int a) { drawString(String.valueOf(c), x, y, a); }
        public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
        public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
        public int getClipX() { return g.getClipX(); }
        public int getClipY() { return g.getClipY(); }
        public int getClipWidth() { return g.getClipWidth(); }
        public int getClipHeight() { return g.getClipHeight(); }
        public void translate(int x, int y) { g.translate(x, y); }
        public int getTranslateX() { return g.getTranslateX(); }
        public int getTranslateY() { return g.getTranslateY(); }
        public void setColor(int rgb) { g.setColor(rgb); }
        public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
        public int getColor() { return g.getColor(); }
        public void setFont(Font f) { g.setFont(f); }
        public Font getFont() { return g.getFont(); }
        public void setStrokeStyle(int s) { g.setStrokeStyle(s); }
        public void drawImage(Image i, int x, int y, int a) { g.drawImage(i, x, y, a); }
        public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) { g.drawRegion(i, sx, sy, w, h, t, x, y, a); }
        public void drawRGB(int[] d, int o, int sl, int x, int y, int w, int h, boolean al) { g.drawRGB(d, o, sl, x, y, w, h, al); }
        public void drawLine(int a, int b, int c, int d) { g.drawLine(a, b, c, d); }
        public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
        public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
        public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { g.drawRoundRect(x, y, w, h, aw, ah); }
        public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { g.fillRoundRect(x, y, w, h, aw, ah); }
        public void drawArc(int x, int y, int w, int h, int s, int e) { g.drawArc(x, y, w, h, s, e); }
        public void fillArc(int x, int y, int w, int h, int s, int e) { g.fillArc(x, y, w, h, s, e); }
        public void fillTriangle(int a, int b, int c, int d, int e, int f) { g.fillTriangle(a, b, c, d, e, f); }
    }

    /**
     * Runs one frame of the game like paintText() and tells whether that frame drew the given
     * image with its top-left corner at x, y.
     */
    public static boolean paintDraws(Image image, int x, int y) {
        ImageGraphics g = new ImageGraphics();
        canvas.paint(g);
        for (int i = 0; i < g.images.size(); i++) {
            int[] at = (int[]) g.places.elementAt(i);
            if (g.images.elementAt(i) == image && at[0] == x && at[1] == y) {
                return true;
            }
        }
        return false;
    }

    /** A TextGraphics that also keeps every image drawn and where. */
    static class ImageGraphics extends TextGraphics {
        final java.util.Vector images = new java.util.Vector();
        final java.util.Vector places = new java.util.Vector();

        public void drawImage(Image i, int x, int y, int a) {
            images.addElement(i);
            places.addElement(new int[] { x, y });
            super.drawImage(i, x, y, a);
        }
    }
}
