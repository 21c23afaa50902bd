package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** J23: the continue prompt declined lets the death end in game over (the 龙之魂 is kept); J22: menu row 5 quits the MIDlet. */
public class BattleLeaveTest {

    @Test
    public void continueDeclinedEndsInGameOverThenMenuExitQuits() {
        GameHarness.toBattle();
        GameDatabase.userInfo.itemCounts[4] = 1;
        BattleController2.sequence.hp = 0;
        GameHarness.waitForKeyState(23, 5000);
        GameHarness.press(MainCanvas.KEY_BACK);
        assertEquals(20, KeyEventHandler.currentState);
        GameHarness.waitForKeyState(25, 10000);
        assertEquals(1, GameDatabase.userInfo.itemCounts[4]);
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
