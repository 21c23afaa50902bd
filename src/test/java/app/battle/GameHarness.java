package app.battle;

import javax.microedition.lcdui.Display;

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
        while (KeyEventHandler.currentState == 2) {
            press(MainCanvas.KEY_FIRE);
            sleep(300);
        }
        waitForKeyState(3, 10000);
        sleep(400);
    }
}
