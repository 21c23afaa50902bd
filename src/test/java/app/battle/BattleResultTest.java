package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stats.PlayerStats;

/**
 * J25/J26: the kill quota won clears the stage (tally skipped by a key, money reward, saved
 * progress, party screen for the next stage); running out of time then loses the next battle
 * (game over page, back to the camp).
 */
public class BattleResultTest {

    @Test
    public void stageClearSavesRewardThenTimeOutEndsInGameOver() {
        // the second hero fights
        GameHarness.toBattleWithSecondHero();
        final MainCanvas canvas = GameHarness.canvas;
        final int gold = GameDatabase.userInfo.gold;

        // kill quota reached: victory pose, then the tally (K24); the step that opens it grants
        // the reward after the state change, world 1 stage 1: 500 + ((1 - 1) * 5 + 1) * 100
        BattleController.stageProgress.remaining = 0;
        GameHarness.waitForKeyState(24, 5000);
        assertEquals('V', BattleController2.hero.shape);
        GameHarness.waitFor("the reward", 2000, new GameHarness.Check() {
            public boolean ok() { return GameDatabase.userInfo.gold == gold + 600; }
        });
        // the tally's reward row shows that reward: item count and money (every frame is painted
        // here while the lock is held, so the frame that draws the row is seen)
        String tally = "";
        synchronized (canvas) {
            long end = System.currentTimeMillis() + 30000;
            while (tally.indexOf("奖励") < 0 && System.currentTimeMillis() < end) {
                tally = GameHarness.paintText();
                GameHarness.sleep(20);
            }
        }
        assertTrue(tally, tally.indexOf("奖励\nx" + BattleController.rewardCount + "\n600\n") >= 0);
        int steps = GameHarness.skipTally();
        assertTrue("a key shortens the tally, " + steps + " steps", steps < 16);
        GameHarness.waitForKeyState(12, 5000);
        assertEquals(2, PlayerStats.stage);
        // the party opens on the hero who fought, and shows his details
        assertEquals(1, GameStageEngine.selected);
        String party;
        synchronized (canvas) {
            party = GameHarness.paintText();
        }
        assertTrue(party, party.indexOf("[" + GameDatabase.storeChars[1].special + "]") >= 0);

        // the progress and the money are in the record store
        GameDatabase.userInfo.gold = 0;
        GameDatabase.userInfo.level = 0;
        canvas.getDatabase().loadUserInfo();
        assertEquals(gold + 600, GameDatabase.userInfo.gold);
        assertEquals(2, GameDatabase.userInfo.level);

        // next stage from the party screen: panel, sortie, loading, dialogue skipped
        GameHarness.press(MainCanvas.KEY_FIRE);
        GameHarness.waitForKeyState(17, 5000);
        GameHarness.sortieToBattle();
        assertEquals(2, BattleController.stageProgress.stage);
        assertEquals(25, BattleController.stageProgress.remaining);

        // the clock still drops once the seconds reading (1..10) is below lastTick
        BattleController2.character.hp = 1000;
        GameHarness.canvas.getBattleController().lastTick = 10;
        final int time = BattleController.stageProgress.timeLeft;
        GameHarness.waitFor("clock", 3000, new GameHarness.Check() {
            public boolean ok() { return BattleController.stageProgress.timeLeft < time; }
        });

        // time runs out: death pose, game over page (K25), a key goes back to the camp
        BattleController.stageProgress.timeLeft = 0;
        GameHarness.waitForKeyState(25, 15000);
        assertEquals('D', BattleController2.hero.shape);
        GameHarness.press(MainCanvas.KEY_FIRE);
        GameHarness.waitForKeyState(9, 5000);
    }
}
