/*
 * Drives a fresh game start and checks each stage: the default config record and matching static
 * values, three logos each skipped by fire, then the title animation and its key gating. The game
 * runs on its own thread, so each wait lets it reach a state before the shared static fields are
 * read.
 */
package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartLogosSkipDefaultConfigTitleWaitsForKey() throws Exception {
        GameHarness.start();
        GameHarness.waitForKeyState(1, 10000);
        // first start: config.dat record 1 holds the defaults volume 1, sound on, 40, speed -1
        RecordStore rs = RecordStore.openRecordStore("config.dat", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        assertEquals(1, in.readInt());
        assertEquals(1, in.readInt());
        assertEquals(40, in.readInt());
        assertEquals(-1, in.readInt());
        assertEquals(1, SoundManager.volumeLevel);
        assertEquals(-1, MainCanvas.mode);
        // the logos show in turn (logo 1 below 30, logo 2 from 30, logo 3 from 60); a key skips each
        GameHarness.waitFor("logo frames", 3000, new GameHarness.Check() {
            public boolean ok() {
                return Drawer.frameCounter > 0;
            }
        });
        // Still under 30 proves fire is pressed while logo 1 shows.
        assertTrue(Drawer.frameCounter < 30);
        GameHarness.press(MainCanvas.KEY_FIRE);
        waitForFrame(30);
        // Under 60 proves the skip landed on logo 2, not past it.
        assertTrue(Drawer.frameCounter < 60);
        GameHarness.press(MainCanvas.KEY_FIRE);
        waitForFrame(60);
        assertTrue(Drawer.frameCounter < 100);
        GameHarness.press(MainCanvas.KEY_FIRE);
        // the title animates (engine state 3) with keys off until its step 20, then waits for a key
        GameHarness.waitForKeyState(0, 3000);
        assertEquals(3, GameStageEngine.state);
        GameHarness.waitForKeyState(2, 5000);
        // The 19 to 26 range allows a few frames between the key-state change and this read.
        assertTrue(GameStageEngine.step >= 19 && GameStageEngine.step <= 26);
        GameHarness.sleep(1000);
        assertEquals(2, KeyEventHandler.currentState);
        // A second later the step is still in range, so the title holds rather than advancing
        // without a key.
        assertTrue(GameStageEngine.step >= 19 && GameStageEngine.step <= 26);
        GameHarness.press('7');
        GameHarness.waitForKeyState(3, 2000);
        assertEquals(4, GameStageEngine.state);
    }

    /**
     * Fails after 3 s; frame is final so the anonymous check can read it.
     */
    private static void waitForFrame(final int frame) {
        GameHarness.waitFor("logo frame " + frame, 3000, new GameHarness.Check() {
            public boolean ok() {
                return Drawer.frameCounter >= frame;
            }
        });
    }
}
