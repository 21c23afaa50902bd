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
        BattleController.stageProgress.remaining = 0;
        GameHarness.waitForKeyState(24, 5000);
        // the stage being cleared is the last one: world 5 stage 4
        BattleController.stageProgress.world = 5;
        BattleController.stageProgress.stage = 4;
        GameHarness.waitForKeyState(26, 15000);
        assertEquals(1, PlayerStats.stage);
        assertEquals(5, PlayerStats.world);

        // the scroll advances one step a frame by itself; fire adds 5 more
        GameHarness.Value scroll = new GameHarness.Value() {
            public int get() {
                return Stepper.step;
            }
        };
        int natural = GameHarness.smallestRise(scroll, 3);
        GameHarness.canvas.keyPressed(MainCanvas.KEY_FIRE);
        GameHarness.smallestRise(scroll, 1);
        int held = GameHarness.smallestRise(scroll, 3);
        GameHarness.canvas.keyReleased(MainCanvas.KEY_FIRE);
        assertTrue("natural " + natural + ", with fire " + held, held >= natural + 5);
        assertEquals(26, KeyEventHandler.currentState);

        GameHarness.press('#');
        GameHarness.waitForKeyState(27, 5000);
        GameHarness.press(MainCanvas.KEY_FIRE);
        GameHarness.waitForKeyState(9, 5000);
    }
}
