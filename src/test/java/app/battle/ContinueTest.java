package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Continue with a save: a new game that reached the camp is picked up again from the title; then
 * the options panel is drawn again and the speed option sets the battle's frame delay; then the options and help of the battle's game menu;
 * then a pause during the battle.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest {

    @Test
    public void a_continueOpensTheCampWithTheSavedWorldAndStage() throws Exception {
        GameHarness.toMainMenu();
        // new game, confirm, any key after loading, fire held through the prologue to its end: the
        // camp saves round 1
        GameHarness.press(MainCanvas.KEY_FIRE);
        GameHarness.press(MainCanvas.KEY_FIRE);
        GameHarness.waitForKeyState(29, 5000);
        GameHarness.press(MainCanvas.KEY_FIRE);
        GameHarness.waitForKeyState(8, 2000);
        GameHarness.canvas.keyPressed(MainCanvas.KEY_FIRE);
        GameHarness.waitForKeyState(9, 30000);
        GameHarness.canvas.keyReleased(MainCanvas.KEY_FIRE);
        // back to the title: the cursor now defaults to Continue
        GameHarness.press(MainCanvas.KEY_BACK);
        TitleMenuTest.menu();
        assertEquals(1, GameStageEngine.slot);
        GameHarness.press(MainCanvas.KEY_FIRE);
        GameHarness.waitForKeyState(9, 2000);
        assertEquals(11, GameStageEngine.state);
        assertEquals(1, BattleController.stageProgress.world);
        assertEquals(GameDatabase.userInfo.level, BattleController.stageProgress.stage);
    }

    @Test
    public void b_speedOptionSetsTheBattleFrameDelay() throws Exception {
        // from the camp back to the title, options: speed -1 -> 1 (slowest), confirm
        GameHarness.press(MainCanvas.KEY_BACK);
        TitleMenuTest.menu();
        GameHarness.press(MainCanvas.KEY_DOWN);
        GameHarness.press(MainCanvas.KEY_FIRE);
        // after a new game the title's options panel is drawn again, its cursor on the speed row
        Drawer d = GameHarness.canvas.getDrawer();
        int top = (320 - d.frameImage.getHeight()) / 2;
        assertTrue(GameHarness.paintDraws(d.arrowImages2[3], 81 + Drawer.drawOffsetX, top + 100 + Drawer.drawOffsetY));
        GameHarness.press(MainCanvas.KEY_RIGHT);
        GameHarness.press(MainCanvas.KEY_FIRE);
        TitleMenuTest.menu();
        assertEquals(1, MainCanvas.mode);
        // continue, then sortie: stage select, sortie question, party, panel, loading, stage title
        GameHarness.press(MainCanvas.KEY_UP);
        GameHarness.press(MainCanvas.KEY_FIRE);
        GameHarness.waitForKeyState(9, 2000);
        while (GameStageEngine.slot != 0) {
            GameHarness.press(MainCanvas.KEY_UP);
        }
        GameHarness.campToBattle();
        GameHarness.sleep(1000);
        Field delay = MainCanvas.class.getDeclaredField("frameDelay");
        delay.setAccessible(true);
        assertEquals(200, delay.getInt(GameHarness.canvas));
    }

    @Test
    public void c_gameMenuOptionsAndHelpReturnToTheBattle() throws Exception {
        Field delay = MainCanvas.class.getDeclaredField("frameDelay");
        delay.setAccessible(true);
        // game menu, row 2: options with the cursor on the volume row; speed 1 -> -1 (left wraps), confirm
        GameHarness.press(MainCanvas.KEY_SOFT_LEFT);
        GameHarness.waitForKeyState(13, 2000);
        GameHarness.press(MainCanvas.KEY_DOWN, 2);
        GameHarness.press(MainCanvas.KEY_FIRE);
        assertEquals(4, KeyEventHandler.currentState);
        assertTrue(GameHarness.paintText().indexOf(Strings.menuItems[2]) >= 0);
        GameHarness.press(MainCanvas.KEY_DOWN);
        GameHarness.press(MainCanvas.KEY_LEFT);
        assertEquals(-1, MainCanvas.mode);
        GameHarness.press(MainCanvas.KEY_FIRE);
        // back in the game menu on row 2; the stored speed is -1
        assertEquals(13, KeyEventHandler.currentState);
        assertEquals(2, GameStageEngine.selected);
        assertEquals(-1, TitleMenuTest.configRecord()[3]);
        // help, row 3: the five topics; a topic opens its pages; back to the list, back to the menu
        GameHarness.press(MainCanvas.KEY_DOWN);
        GameHarness.press(MainCanvas.KEY_FIRE);
        assertEquals(21, KeyEventHandler.currentState);
        String list = GameHarness.paintText();
        assertTrue(list, list.indexOf(Strings.optionItems[4]) >= 0);
        GameHarness.press(MainCanvas.KEY_FIRE);
        int pages = Drawer.segmentLengths[Drawer.pickIndex];
        assertTrue(GameHarness.paintText().indexOf("<1/" + pages + ">") >= 0);
        GameHarness.press(MainCanvas.KEY_LEFT);
        assertEquals(pages - 1, GameStageEngine.slot);
        GameHarness.press(MainCanvas.KEY_BACK);
        assertEquals(0, Drawer.pickMode);
        GameHarness.press(MainCanvas.KEY_BACK);
        assertEquals(13, KeyEventHandler.currentState);
        assertEquals(3, GameStageEngine.selected);
        // row 0 resumes the battle, now at the fastest speed's frame delay
        GameHarness.press(MainCanvas.KEY_UP, 3);
        GameHarness.press(MainCanvas.KEY_FIRE);
        GameHarness.waitForKeyState(20, 2000);
        GameHarness.sleep(500);
        assertEquals(100, delay.getInt(GameHarness.canvas));
    }

    @Test
    public void d_pauseInBattleResumesFrozenUntilTheRightSoftKey() throws Exception {
        GameHarness.canvas.hideNotify();
        assertTrue(GameHarness.paintText().indexOf("按5键继续游戏") >= 0);
        GameHarness.press(MainCanvas.KEY_SOFT_RIGHT);
        assertTrue(GameHarness.paintText().indexOf("按5键继续游戏") >= 0);
        // 5 resumes into the frozen battle; there only the right soft key is taken
        GameHarness.press(MainCanvas.KEY_NUM5);
        assertEquals(20, KeyEventHandler.currentState);
        assertTrue(MainCanvas.battlePaused);
        GameHarness.press(MainCanvas.KEY_FIRE);
        assertTrue(MainCanvas.battlePaused);
        GameHarness.press(MainCanvas.KEY_SOFT_RIGHT);
        assertEquals(20, KeyEventHandler.currentState);
        assertTrue(!MainCanvas.battlePaused);
    }
}
