package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.data.Block;

/**
 * Rules under J20: exp carries over into levels (capped at 9), refused actions (attack without a
 * pending move, a jump while jumping), and the escape rule of worlds 2/3 (six escapes lose, five
 * do not).
 */
public class BattleRulesTest {

    @Test
    public void levelUpRefusedActionsAndEscapeLimit() {
        GameHarness.toBattle();
        final Block hero = BattleController2.hero;
        final app.data.Config player = BattleController2.character;
        player.hp = 1000;
        player.maxHp = 1000;

        // exp: two levels and 10 left over; a huge amount stops at level 9 with no exp
        final int level = player.level;
        player.exp = 2 * player.expNeeded + 10;
        GameHarness.waitFor("level up", 2000, new GameHarness.Check() {
            public boolean ok() { return player.level == level + 2; }
        });
        assertEquals(10, player.exp);
        player.exp = 20 * player.expNeeded;
        GameHarness.waitFor("level cap", 2000, new GameHarness.Check() {
            public boolean ok() { return player.level == 9; }
        });
        assertEquals(0, player.exp);

        // no attack without a pending move
        BattleController.pending = false;
        GameHarness.press(MainCanvas.KEY_FIRE);
        assertTrue(hero.shape != 'B');

        // a second jump key while jumping is ignored
        GameHarness.canvas.keyPressed('2');
        GameHarness.canvas.keyReleased('2');
        GameHarness.waitFor("jump", 1000, new GameHarness.Check() {
            public boolean ok() { return hero.shape == 'J'; }
        });
        GameHarness.canvas.keyPressed('1');
        GameHarness.canvas.keyReleased('1');
        GameHarness.sleep(150);
        assertEquals(2, PlayerState.jumpMode);

        // escapes, checked on a frozen battle as a world-2 frame would
        GameHarness.sleep(1500);
        GameHarness.press(MainCanvas.KEY_SOFT_RIGHT);
        assertTrue(MainCanvas.battlePaused);
        BattleController battle = GameHarness.canvas.getBattleController();
        BattleController.stageProgress.world = 2;
        BattleController.stageProgress.lostCount = 5;
        battle.checkStoryFrame();
        assertTrue(hero.shape != 'D');
        BattleController.stageProgress.lostCount = 6;
        battle.checkStoryFrame();
        assertEquals('D', hero.shape);
        BattleController.stageProgress.world = 1;
    }
}
