package app.battle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import stats.PlayerStats;

/** J27: a training battle ends on time; its points become the world's best score, then the camp. */
public class BattleTrainingTest {

    @Test
    public void trainingResultKeepsBestScore() {
        GameHarness.toCamp();
        // one world cleared opens training ('3' on the map)
        GameDatabase.userInfo.slotCount = 1;
        GameHarness.press(MainCanvas.KEY_FIRE);
        GameHarness.waitForKeyState(10, 5000);
        GameHarness.press('3');
        assertEquals(1, BattleController.pageMode);
        GameHarness.press(MainCanvas.KEY_FIRE);
        GameHarness.press(MainCanvas.KEY_FIRE);
        GameHarness.waitForKeyState(12, 5000);
        GameHarness.press(MainCanvas.KEY_FIRE);
        GameHarness.waitForKeyState(17, 5000);
        GameHarness.sortieToBattle();
        assertEquals(1, BattleController.gameMode);

        BattleController2.sequence.hp = 1000;
        BattleController.action.counter = 123;
        BattleController.action.timeLeft = 0;
        GameHarness.waitForKeyState(24, 15000);
        GameHarness.skipTally();
        GameHarness.waitForKeyState(9, 10000);
        assertEquals(123, PlayerStats.bestScores[0]);
        // stored in db.dat: read back over a cleared memory copy
        PlayerStats.bestScores[0] = 0;
        GameHarness.canvas.getSettings().loadUserInfo();
        assertEquals(123, PlayerStats.bestScores[0]);
    }
}
