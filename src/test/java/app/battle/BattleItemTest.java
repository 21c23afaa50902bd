package app.battle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J20 quick items: a 还魂丹 bought in the pre-battle panel heals in battle with '*'; the use is in the stored stock. */
public class BattleItemTest {

    @Test
    public void itemBoughtInThePanelIsUsedInBattleAndTheUseStored() {
        GameHarness.toPanel();
        // the panel's item shop: 还魂丹 (+2 units), then back to the panel
        GameHarness.press('2');
        GameHarness.press(MainCanvas.KEY_FIRE, 2);
        assertEquals(2, GameDatabase.userInfo.itemCounts[1]);
        GameHarness.press(MainCanvas.KEY_FIRE);
        GameHarness.press(MainCanvas.KEY_BACK);
        assertEquals(6, GameStageEngine.phase);
        // sortie, loading, dialogue skipped: the battle runs
        GameHarness.sortieToBattle();
        GameHarness.sleep(300);

        // '*' with no 金疮药 uses the 还魂丹: full health, 2 units less
        app.data.Config hero = BattleController2.character;
        hero.hp = 1;
        GameHarness.press('*');
        assertEquals(hero.maxHp, hero.hp);
        assertEquals(0, GameDatabase.userInfo.itemCounts[1]);
        GameHarness.press('*');
        assertEquals(0, GameDatabase.userInfo.itemCounts[1]);

        // the stage clear saves the user info: the stored stock is the used one
        BattleController.stageProgress.remaining = 0;
        GameHarness.waitForKeyState(24, 5000);
        GameHarness.skipTally();
        GameDatabase.userInfo.itemCounts[1] = 9;
        GameHarness.canvas.getDatabase().loadUserInfo();
        assertEquals(0, GameDatabase.userInfo.itemCounts[1]);
    }
}
