package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * J23: the continue prompt declined lets the death end in game over (the 龙之魂 is kept), back to
 * a whole camp and map, and so again; J22: menu row 5 quits the MIDlet.
 */
public class BattleLeaveTest {

    @Test
    public void continueDeclinedEndsInGameOverThenMenuExitQuits() {
        GameHarness.toBattle();
        GameDatabase.userInfo.itemCounts[4] = 1;
        BattleController2.character.hp = 0;
        GameHarness.waitForKeyState(23, 5000);
        GameHarness.press(MainCanvas.KEY_BACK);
        assertEquals(20, KeyEventHandler.currentState);
        GameHarness.waitForKeyState(25, 10000);
        assertEquals(1, GameDatabase.userInfo.itemCounts[4]);
        GameHarness.press(MainCanvas.KEY_FIRE);
        GameHarness.waitForKeyState(9, 5000);
        Drawer drawer = GameHarness.canvas.getDrawer();
        assertNotNull(drawer.cursorImage);

        // the battlefield after a battle shows the stage and asks before the party
        GameHarness.press(MainCanvas.KEY_FIRE);
        GameHarness.waitForKeyState(10, 5000);
        assertTrue(Drawer.textContent, Drawer.textContent.indexOf("战场") >= 0);
        GameHarness.press(MainCanvas.KEY_FIRE);
        assertEquals(10, KeyEventHandler.currentState);
        assertTrue(Drawer.textContent, Drawer.textContent.indexOf("要出战吗") >= 0);
        GameHarness.press(MainCanvas.KEY_BACK);
        // back to the camp: the frame that takes the key draws the camp's scenery again
        synchronized (GameHarness.canvas) {
            GameHarness.canvas.keyPressed(MainCanvas.KEY_BACK);
            GameHarness.canvas.keyReleased(MainCanvas.KEY_BACK);
            assertTrue(GameHarness.paintDraws(drawer.bgImages[7], 0, 22));
        }
        assertEquals(9, KeyEventHandler.currentState);

        // a second game over is left by fire as well
        GameHarness.campToBattle();
        BattleController2.character.hp = 0;
        GameHarness.waitForKeyState(23, 5000);
        GameHarness.press(MainCanvas.KEY_BACK);
        GameHarness.waitForKeyState(25, 10000);
        GameHarness.press(MainCanvas.KEY_FIRE);
        GameHarness.waitForKeyState(9, 5000);

        // next battle: game menu, up wraps to row 5, the warning, confirm: the MIDlet ends
        GameHarness.campToBattle();
        GameHarness.press(MainCanvas.KEY_SOFT_LEFT);
        GameHarness.waitForKeyState(13, 2000);
        GameHarness.press(MainCanvas.KEY_UP);
        assertEquals(5, GameStageEngine.selected);
        GameHarness.press(MainCanvas.KEY_FIRE);
        GameHarness.waitForKeyState(22, 2000);
        GameHarness.press(MainCanvas.KEY_FIRE);
        assertNull(MIDletBridge.getMIDletContext(GameHarness.app));
    }
}
