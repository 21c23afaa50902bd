package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stats.PlayerStats;

/** J28: clearing world 5 stage 4 plays the ending scroll (fire speeds it, '#' skips it), then the camp. */
public class BattleEndingTest {

    @Test
    public void lastStageClearPlaysEndingThenCamp() {
        GameHarness.toBattle();
        BattleController.action.remaining = 0;
        GameHarness.waitForKeyState(24, 5000);
        // the stage being cleared is the last one: world 5 stage 4
        BattleController.action.world = 5;
        BattleController.action.stage = 4;
        GameHarness.waitForKeyState(26, 15000);
        assertEquals(1, PlayerStats.stage);
        assertEquals(5, PlayerStats.world);

        GameHarness.canvas.keyPressed(MainCanvas.KEY_FIRE);
        int before = Stepper.step;
        GameHarness.canvas.keyReleased(MainCanvas.KEY_FIRE);
        GameHarness.sleep(250);
        // at most 3 frames ran by themselves in that time; the key added 5
        assertTrue(Stepper.step - before >= 6);
        assertEquals(26, KeyEventHandler.currentState);

        GameHarness.press('#');
        GameHarness.waitForKeyState(27, 5000);
        GameHarness.press(MainCanvas.KEY_FIRE);
        GameHarness.waitForKeyState(9, 5000);
    }
}
