package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.data.Block;

/** J20: the HUD shows the quota; the hero runs, jumps, attacks, is refused the special and empty quick items; enemies strike; death ends the battle. */
public class BattleFightTest {

    @Test
    public void heroRunsJumpsAttacksAndDiesUnderEnemyStrikes() {
        GameHarness.toBattle();
        final Block hero = BattleController2.cursor;
        final MainCanvas canvas = GameHarness.canvas;

        // the HUD's quota box shows the kills still needed: 20, right-aligned at x 185
        assertEquals(20, BattleController.action.remaining);
        Drawer drawer = canvas.getDrawer();
        assertTrue(GameHarness.paintDraws(drawer.numberImagesD[0], 185, 43));
        assertTrue(GameHarness.paintDraws(drawer.numberImagesD[2], 175, 43));

        // run right while the key is held
        int x0 = hero.x;
        canvas.keyPressed(MainCanvas.KEY_RIGHT);
        GameHarness.sleep(700);
        assertEquals('R', hero.shape);
        canvas.keyReleased(MainCanvas.KEY_RIGHT);
        assertTrue("ran right", hero.x > x0);
        GameHarness.sleep(300);

        // special move with no uses left, and quick items with empty stock: nothing happens
        BattleController2.sequence.mp = 0;
        GameHarness.press('8');
        GameHarness.press('*');
        GameHarness.press('0');
        assertTrue(hero.shape != 'A');
        assertEquals(0, BattleController2.sequence.mp);
        assertEquals(0, Config.hasteActive);

        // jump, then attack where the hero faces (a move left the action pending)
        canvas.keyPressed('2');
        canvas.keyReleased('2');
        GameHarness.waitFor("jump", 1000, new GameHarness.Check() {
            public boolean ok() { return hero.shape == 'J'; }
        });
        GameHarness.waitFor("jump ends", 3000, new GameHarness.Check() {
            public boolean ok() { return hero.shape != 'J'; }
        });
        GameHarness.press(MainCanvas.KEY_LEFT);
        assertTrue(BattleController.pending);
        canvas.keyPressed(MainCanvas.KEY_FIRE);
        canvas.keyReleased(MainCanvas.KEY_FIRE);
        GameHarness.waitFor("attack", 1000, new GameHarness.Check() {
            public boolean ok() { return hero.shape == 'B'; }
        });
        assertTrue(!BattleController.pending);

        // enemies come and strike; at hp 0 the hero dies and, with no 龙之魂, the game is over
        GameHarness.waitFor("an enemy strike", 30000, new GameHarness.Check() {
            public boolean ok() { return hero.shape == 'M'; }
        });
        assertTrue(canvas.getLoader().getCount() > 0);
        BattleController2.sequence.hp = 0;
        GameHarness.waitFor("game over", 10000, new GameHarness.Check() {
            public boolean ok() { return Stepper.state == 6; }
        });
        assertEquals('D', hero.shape);
    }
}
