package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import app.data.Shot;
import stats.PlayerStats;

/**
 * J24: the first bonus item picked up opens the unlock notice, which only -7 closes; J23: a hero
 * who dies with a 龙之魂 in stock is offered the continue, and confirming it spends the item and
 * puts him back into the fight with full hp.
 */
public class BattleContinueTest {

    @Test
    public void firstPickupNoticeThenContinueAfterDeath() {
        GameHarness.toBattle();
        BattleController2.character.hp = 1000;
        BattleController2.character.maxHp = 1000;

        // a bonus item drops where the hero stands (its middle over his ground point, so it lies
        // on his ground line on a slope too) and he picks it up
        BattleController.spawnBonus = true;
        // every frame is painted here while the lock is held, so the frame that draws the notice
        // is seen
        StringBuffer frames = new StringBuffer();
        synchronized (GameHarness.canvas) {
            long end = System.currentTimeMillis() + 15000;
            while (KeyEventHandler.currentState != 31 && System.currentTimeMillis() < end) {
                // falling, or already lying on the ground
                dropOnHero(ResourceLoader.effects);
                dropOnHero(GameObjects.items);
                frames.append(GameHarness.paintText());
                GameHarness.sleep(20);
            }
        }
        GameHarness.waitForKeyState(31, 1000);
        assertEquals(1, PlayerStats.itemUnlocked);
        assertTrue(frames.toString(), frames.toString().indexOf("获得面具") >= 0);
        GameHarness.press(MainCanvas.KEY_FIRE);
        assertEquals(31, KeyEventHandler.currentState);
        GameHarness.press(MainCanvas.KEY_SOFT_RIGHT);
        GameHarness.waitForKeyState(20, 2000);

        // death with one 龙之魂: the continue prompt (K23); confirm revives the hero
        GameDatabase.userInfo.itemCounts[4] = 1;
        BattleController2.character.hp = 0;
        GameHarness.waitForKeyState(23, 5000);
        assertEquals('D', BattleController2.hero.shape);
        GameHarness.press(MainCanvas.KEY_FIRE);
        GameHarness.waitForKeyState(20, 2000);
        assertEquals(0, GameDatabase.userInfo.itemCounts[4]);
        // full hp, less any blow an enemy has landed since
        assertTrue(BattleController2.character.hp > 900);
        GameHarness.sleep(1500);
        assertEquals(4, Stepper.state);
        assertTrue(BattleController2.hero.shape != 'D');
    }

    private static void dropOnHero(Vector shots) {
        for (int i = 0; shots != null && i < shots.size(); i++) {
            Shot s = (Shot) shots.elementAt(i);
            if (s.kind == 't') {
                s.x = BattleController2.hero.x + BattleController2.character.xOffset - s.w / 2;
            }
        }
    }
}
