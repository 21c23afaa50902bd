package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.data.Block;

public class BattleKillTest {

    /**
     * J20/J25 with 关羽 (whose band of height lies lowest but one): enemies that reach him strike
     * him, his swings kill enemies in front of him, each kill lowers the quota, the last one wins.
     * Then 黄忠, bought (J15) and sortied: his arrows, flying above the blows' bands, kill too.
     */
    @Test
    public void killsByKeysLowerTheQuotaAndTheLastWinsTheStage() {
        GameHarness.toBattleWithSecondHero();
        assertEquals(2, BattleController2.character.job);
        BattleController2.character.hp = 1000;
        GameHarness.waitFor("an enemy strike", 30000, new GameHarness.Check() {
            public boolean ok() { return BattleController2.character.hp < 1000; }
        });
        killByKeys(18);
        BattleController.stageProgress.remaining = 1;
        killByKeys(0);
        GameHarness.waitForKeyState(24, 5000);
        assertEquals('V', BattleController2.hero.shape);

        GameHarness.skipTally();
        GameHarness.buyHeroToBattle(4);
        assertEquals(5, BattleController2.character.job);
        BattleController2.character.hp = 1000;
        killByKeys(BattleController.stageProgress.remaining - 3);
    }

    /** Turns to the nearest living enemy and strikes until the quota has fallen to the given count. */
    private static void killByKeys(int quota) {
        long end = System.currentTimeMillis() + 40000;
        while (BattleController.stageProgress.remaining > quota) {
            assertTrue("kills by keys", System.currentTimeMillis() < end);
            Block hero = BattleController2.hero;
            int heroMid = hero.x + BattleController2.character.xOffset + BattleController2.character.width / 2;
            int best = 999;
            for (int i = 0; i < GameHarness.canvas.getSprites().getCount(); i++) {
                app.data.Settings s = (app.data.Settings) ResourceLoader.sprites.elementAt(i);
                int d = s.x + s.width + s.height / 2 - heroMid;
                if (s.action != 'D' && Math.abs(d) < Math.abs(best)) best = d;
            }
            if (best != 999 && (best < 0) != (hero.side == 'L')) GameHarness.press(best < 0 ? MainCanvas.KEY_LEFT : MainCanvas.KEY_RIGHT);
            GameHarness.press(MainCanvas.KEY_FIRE);
        }
    }
}
