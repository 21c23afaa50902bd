package app.battle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import stats.PlayerStats;

/**
 * J27: a training battle ends on time; its points become the world's best score, then the camp.
 * The story's world and stage stay saved, so a second run starts again and the best is kept.
 */
public class BattleTrainingTest {

    @Test
    public void trainingResultKeepsBestScore() {
        GameHarness.toCamp();
        // all worlds cleared: the map opens on training; the story is at world 2 stage 3
        GameDatabase.userInfo.slotCount = 5;
        GameDatabase.userInfo.round = 2;
        GameDatabase.userInfo.level = 3;
        GameHarness.canvas.getDatabase().saveUserInfo();
        for (int run = 0; run < 2; run++) {
            GameHarness.campToBattle();
            assertEquals(1, BattleController.gameMode);

            BattleController2.character.hp = 1000;
            BattleController.stageProgress.counter = run == 0 ? 123 : 50;
            BattleController.stageProgress.timeLeft = 0;
            GameHarness.waitForKeyState(24, 15000);
            GameHarness.skipTally();
            GameHarness.waitForKeyState(9, 10000);
            assertEquals(123, PlayerStats.bestScores[0]);
            assertEquals(2, PlayerStats.world);
            assertEquals(3, PlayerStats.stage);
        }
        // stored in db.dat: read back over a cleared memory copy
        PlayerStats.bestScores[0] = 0;
        GameHarness.canvas.getDatabase().loadUserInfo();
        assertEquals(123, PlayerStats.bestScores[0]);
        assertEquals(2, GameDatabase.userInfo.round);
        assertEquals(3, GameDatabase.userInfo.level);
    }
}
