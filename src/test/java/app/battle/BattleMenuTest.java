package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J21/J22/J29: the right soft key freezes and unfreezes the battle; the left soft key opens the
 * six-row game menu, whose rows lead to the options and the help and back, resume the battle,
 * and leave to the title behind the money warning.
 */
public class BattleMenuTest {

    @Test
    public void freezeMenuRowsAndLeaveToTitle() {
        GameHarness.toBattle();

        // -7 freezes: the stage clock and the frames stop until -7 again
        GameHarness.press(MainCanvas.KEY_SOFT_RIGHT);
        assertTrue(MainCanvas.battlePaused);
        int time = BattleController.stageProgress.timeLeft;
        GameHarness.sleep(3500);
        assertEquals(time, BattleController.stageProgress.timeLeft);
        GameHarness.press(MainCanvas.KEY_FIRE);
        assertEquals(20, KeyEventHandler.currentState);
        GameHarness.press(MainCanvas.KEY_SOFT_RIGHT);
        assertTrue(!MainCanvas.battlePaused);
        GameHarness.sleep(3500);
        assertTrue(BattleController.stageProgress.timeLeft < time);

        // -6 opens the game menu with its six rows; the cursor wraps over them
        GameHarness.press(MainCanvas.KEY_SOFT_LEFT);
        GameHarness.waitForKeyState(13, 2000);
        String menu = GameHarness.paintText();
        for (int i = 0; i < 6; i++) {
            assertTrue(Strings.menuItems[i], menu.indexOf(Strings.menuItems[i]) >= 0);
        }
        GameHarness.press(MainCanvas.KEY_UP);
        assertEquals(5, GameStageEngine.selected);

        // options (row 2) and help (row 3) open and go back to the menu
        GameHarness.press(MainCanvas.KEY_DOWN, 3);
        assertEquals(2, GameStageEngine.selected);
        GameHarness.press(MainCanvas.KEY_FIRE);
        GameHarness.waitForKeyState(4, 2000);
        GameHarness.press(MainCanvas.KEY_BACK);
        GameHarness.waitForKeyState(13, 2000);
        GameStageEngine.selected = 3;
        GameHarness.press(MainCanvas.KEY_FIRE);
        GameHarness.waitForKeyState(21, 2000);
        GameHarness.press(MainCanvas.KEY_BACK);
        GameHarness.waitForKeyState(13, 2000);

        // row 0 resumes the battle
        GameStageEngine.selected = 0;
        GameHarness.press(MainCanvas.KEY_FIRE);
        GameHarness.waitForKeyState(20, 2000);
        assertTrue(BattleController.pending);

        // row 4: the warning, back to the menu, then confirmed: the title
        GameHarness.press(MainCanvas.KEY_SOFT_LEFT);
        GameHarness.waitForKeyState(13, 2000);
        GameHarness.press(MainCanvas.KEY_UP, 2);
        assertEquals(4, GameStageEngine.selected);
        GameHarness.press(MainCanvas.KEY_FIRE);
        GameHarness.waitForKeyState(22, 2000);
        GameHarness.press(MainCanvas.KEY_BACK);
        GameHarness.waitForKeyState(13, 2000);
        GameHarness.press(MainCanvas.KEY_FIRE);
        GameHarness.waitForKeyState(22, 2000);
        GameHarness.press(MainCanvas.KEY_FIRE);
        GameHarness.waitFor("title", 10000, new GameHarness.Check() {
            public boolean ok() { return KeyEventHandler.currentState == 2 || KeyEventHandler.currentState == 3; }
        });
    }
}
