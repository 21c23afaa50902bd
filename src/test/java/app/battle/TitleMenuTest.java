package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The title's main menu and the screens it opens (one running MIDlet, tests in name order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, BACK = -8;

    /** Up to the main menu (from a fresh start the first time), keys accepted. */
    static void menu() {
        if (GameHarness.canvas == null) {
            GameHarness.toMainMenu();
        }
        GameHarness.waitFor("main menu keys", 3000, new GameHarness.Check() {
            public boolean ok() {
                return KeyEventHandler.currentState == 3 && GameStageEngine.step > 3;
            }
        });
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Presses the key and checks the menu-move sound (id 1, a 1 s menu sound) was requested anew. */
    static void moveWithSound(int key, int expectedSlot) throws Exception {
        SoundManager sound = GameHarness.canvas.getSoundManager();
        long before = ((Long) field(sound, "stopTime")).longValue();
        GameHarness.press(key);
        assertEquals("slot after key " + key, expectedSlot, GameStageEngine.slot);
        assertEquals(Character.valueOf(SoundManager.KIND_MENU), field(sound, "requestedKind"));
        assertEquals(Integer.valueOf(1), field(sound, "durationSec"));
        assertTrue(((Long) field(sound, "stopTime")).longValue() > before);
    }

    static int[] configRecord() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("config.dat", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        return new int[] { in.readInt(), in.readInt(), in.readInt(), in.readInt() };
    }

    @Test
    public void a_menuMovesWrapWithSoundAndConfirmKeys() throws Exception {
        menu();
        assertEquals(0, GameStageEngine.slot);
        // next: down, 8, 6, right; wraps from 4 to 0
        moveWithSound(DOWN, 1);
        moveWithSound('8', 2);
        moveWithSound('6', 3);
        moveWithSound(RIGHT, 4);
        moveWithSound(DOWN, 0);
        // previous: up, 2, 4, left; wraps from 0 to 4
        moveWithSound(UP, 4);
        moveWithSound('2', 3);
        moveWithSound('4', 2);
        moveWithSound(LEFT, 1);
        moveWithSound(DOWN, 2);
        // confirm with 5, the left soft key and fire: each opens the options entry
        int[] confirms = { '5', SOFT_LEFT, FIRE };
        for (int i = 0; i < confirms.length; i++) {
            GameHarness.press(confirms[i]);
            assertEquals(4, KeyEventHandler.currentState);
            GameHarness.press(BACK);
            menu();
            assertEquals(2, GameStageEngine.slot);
        }
        // in one frame (paint waits for the canvas): 1 and 3 tapped among two downs; both downs move
        synchronized (GameHarness.canvas) {
            GameHarness.canvas.keyPressed('1');
            GameHarness.canvas.keyPressed('3');
            GameHarness.canvas.keyPressed(DOWN);
            GameHarness.canvas.keyReleased('1');
            GameHarness.canvas.keyReleased('3');
            GameHarness.canvas.keyPressed(DOWN);
        }
        GameHarness.canvas.keyReleased(DOWN);
        GameHarness.sleep(300);
        assertEquals(4, GameStageEngine.slot);
        // in one frame: five keys held and one let go fill the queue (five slots); the sixth is dropped
        int[] keys = { '1', '3', '7', '9', '0' };
        synchronized (GameHarness.canvas) {
            for (int i = 0; i < keys.length; i++) {
                GameHarness.canvas.keyPressed(keys[i]);
            }
            GameHarness.canvas.keyReleased('1');
        }
        GameHarness.sleep(300);
        for (int i = 1; i < keys.length; i++) {
            GameHarness.canvas.keyReleased(keys[i]);
        }
        GameHarness.press(UP, 4);
        assertEquals(0, GameStageEngine.slot);
    }

    @Test
    public void b_continueWithoutSaveShowsNoSaveThenTitle() throws Exception {
        menu();
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        GameHarness.waitForKeyState(28, 2000);
        assertTrue(GameHarness.paintText().indexOf("无存档") >= 0);
        GameHarness.press(FIRE);
        menu();
        assertEquals(0, GameStageEngine.slot);
    }

    @Test
    public void c_optionsChangeVolumeAndSpeedConfirmStoresBackRestores() throws Exception {
        menu();
        GameHarness.press(DOWN, 2);
        GameHarness.press(FIRE);
        assertEquals(4, KeyEventHandler.currentState);
        // the cursor starts on the speed row; default speed -1 (fastest), volume 1
        assertEquals(-1, MainCanvas.mode);
        // speed row: right goes -1 -> 1 (wraps), left 1 -> -1 (wraps) -> 0 -> 1
        GameHarness.press(RIGHT);
        assertEquals(1, MainCanvas.mode);
        GameHarness.press(LEFT);
        assertEquals(-1, MainCanvas.mode);
        GameHarness.press(LEFT, 2);
        assertEquals(1, MainCanvas.mode);
        // volume row: right up to 3, then wraps to 0; left from 0 wraps to 3
        GameHarness.press(UP);
        assertEquals(0, GameStageEngine.slot);
        assertEquals(1, SoundManager.volumeLevel);
        GameHarness.press(RIGHT, 2);
        assertEquals(3, SoundManager.volumeLevel);
        GameHarness.press(RIGHT);
        assertEquals(0, SoundManager.volumeLevel);
        GameHarness.press(LEFT);
        assertEquals(3, SoundManager.volumeLevel);
        GameHarness.press(LEFT);
        assertEquals(2, SoundManager.volumeLevel);
        // confirm: stored as volume, sound on, key mode, speed
        GameHarness.press(FIRE);
        menu();
        assertEquals(2, GameStageEngine.slot);
        int[] rec = configRecord();
        assertEquals(2, rec[0]);
        assertEquals(1, rec[1]);
        assertEquals(40, rec[2]);
        assertEquals(1, rec[3]);
        // back drops the changes: the values from before the screen opened come back, nothing is stored
        GameHarness.press(FIRE);
        GameHarness.press(LEFT);
        GameHarness.press(UP);
        GameHarness.press(RIGHT);
        assertEquals(-1, MainCanvas.mode);
        assertEquals(3, SoundManager.volumeLevel);
        GameHarness.press(BACK);
        menu();
        assertEquals(1, MainCanvas.mode);
        assertEquals(2, SoundManager.volumeLevel);
        assertEquals(1, configRecord()[3]);
    }

    @Test
    public void d_helpTopicsPagesAndBack() throws Exception {
        menu();
        GameHarness.press(DOWN);
        assertEquals(3, GameStageEngine.slot);
        GameHarness.press(FIRE);
        assertEquals(5, KeyEventHandler.currentState);
        String list = GameHarness.paintText();
        for (int t = 0; t < 5; t++) {
            assertTrue(list, list.indexOf(Strings.topics[t]) >= 0);
        }
        // the list cursor starts where the title cursor was (3) and wraps over the 5 topics;
        // topic 1 (battle rules) has 6 pages, which turn with the arrows and wrap
        GameHarness.press(DOWN, 3);
        assertEquals(1, GameStageEngine.slot);
        GameHarness.press(FIRE);
        String page = GameHarness.paintText();
        assertTrue(page, page.indexOf("<1/6>") >= 0 && page.indexOf(Strings.topics[1]) >= 0);
        GameHarness.press(RIGHT);
        assertTrue(GameHarness.paintText().indexOf("<2/6>") >= 0);
        GameHarness.press(LEFT, 2);
        assertTrue(GameHarness.paintText().indexOf("<6/6>") >= 0);
        GameHarness.press(DOWN);
        assertTrue(GameHarness.paintText().indexOf("<1/6>") >= 0);
        // back: to the list on the same topic, then to the title on the help entry
        GameHarness.press(BACK);
        assertEquals(5, KeyEventHandler.currentState);
        assertEquals(1, GameStageEngine.slot);
        assertTrue(GameHarness.paintText().indexOf(Strings.topics[4]) >= 0);
        GameHarness.press(BACK);
        menu();
        assertEquals(3, GameStageEngine.slot);
    }

    @Test
    public void e_pauseShowsHintAndOnly5Resumes() throws Exception {
        menu();
        int slot = GameStageEngine.slot;
        GameHarness.canvas.hideNotify();
        assertTrue(GameHarness.paintText().indexOf("按5键继续游戏") >= 0);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        assertEquals(slot, GameStageEngine.slot);
        assertEquals(3, KeyEventHandler.currentState);
        assertTrue(GameHarness.paintText().indexOf("按5键继续游戏") >= 0);
        GameHarness.press('5');
        assertEquals(3, KeyEventHandler.currentState);
        assertFalse(GameHarness.paintText().indexOf("按5键继续游戏") >= 0);
        GameHarness.press(DOWN);
        assertEquals((slot + 1) % 5, GameStageEngine.slot);
    }

    @Test
    public void f_exitEndsTheMidlet() throws Exception {
        menu();
        while (GameStageEngine.slot != 4) {
            GameHarness.press(UP);
        }
        GameHarness.press(FIRE);
        assertNull(MIDletBridge.getMIDletContext(GameHarness.app));
    }

    @Test
    public void g_nextStartReadsTheStoredOptions() throws Exception {
        // c_ stored volume 2 and speed 1; the next start (MoApp builds a new MainCanvas) reads them back
        SoundManager.volumeLevel = 0;
        MainCanvas.mode = 0;
        new MainCanvas(GameHarness.app);
        assertEquals(2, SoundManager.volumeLevel);
        assertEquals(1, MainCanvas.mode);
        assertEquals(1, KeyEventHandler.currentState);
    }
}
