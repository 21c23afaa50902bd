package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.data.Block;
import stats.PlayerStats;

/** J20: the HUD shows the quota; the hero runs, jumps, attacks, is refused the special and empty quick items, then uses it; enemies strike, a boss past the edge walks back; death ends the battle. */
public class BattleFightTest {

    @Test
    public void heroRunsJumpsAttacksAndDiesUnderEnemyStrikes() {
        GameHarness.toBattle();
        // no bonus item drops: its first pickup opens a notice (K31) that holds the battle
        PlayerStats.eventTriggered = 1;
        BattleController.nextBonusScore = Integer.MAX_VALUE;
        final Block hero = BattleController2.hero;
        final MainCanvas canvas = GameHarness.canvas;

        // the HUD's quota box shows the kills still needed: 20, right-aligned at x 185
        assertEquals(20, BattleController.stageProgress.remaining);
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
        BattleController2.character.mp = 0;
        GameHarness.press('8');
        GameHarness.press('*');
        GameHarness.press('0');
        assertTrue(hero.shape != 'A');
        assertEquals(0, BattleController2.character.mp);
        assertEquals(0, Config.hasteActive);

        // with a use left, the special move runs on to its strike
        BattleController2.character.mp = 1;
        GameHarness.waitFor("the hero free to act", 5000, new GameHarness.Check() {
            public boolean ok() { return BattleController.pending && hero.shape == 'S' && !BallScene.locked; }
        });
        GameHarness.press('8');
        GameHarness.waitFor("the special's strike", 3000, new GameHarness.Check() {
            public boolean ok() { return BattleController2.actionCount > 0; }
        });
        assertEquals(0, BattleController2.character.mp);
        GameHarness.waitFor("the special ends", 10000, new GameHarness.Check() {
            public boolean ok() { return hero.shape != 'A'; }
        });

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

        // a jump pressed in the attack's last frames starts at its own first frame and lands
        for (int i = 0; i < 5 && hero.shape != 'J'; i++) {
            if (i > 0) {
                GameHarness.waitFor("the hero free to act", 5000, new GameHarness.Check() {
                    public boolean ok() { return hero.shape == 'S'; }
                });
                canvas.keyPressed(MainCanvas.KEY_FIRE);
                canvas.keyReleased(MainCanvas.KEY_FIRE);
            }
            GameHarness.waitFor("the attack's last frames", 2000, new GameHarness.Check() {
                public boolean ok() { return hero.shape == 'B' && Stepper.index > 4; }
            });
            canvas.keyPressed('2');
            canvas.keyReleased('2');
            GameHarness.sleep(300);
        }
        assertEquals('J', hero.shape);
        GameHarness.waitFor("the jump lands", 3000, new GameHarness.Check() {
            public boolean ok() { return hero.shape != 'J'; }
        });
        BattleController2.character.hp = BattleController2.character.maxHp;

        // an enemy above the hero's band of height strikes from within reach: the blow misses him
        final app.data.Settings[] foe = new app.data.Settings[1];
        GameHarness.waitFor("a melee enemy, the hero free to be hit", 30000, new GameHarness.Check() {
            public boolean ok() {
                for (int i = 0; i < canvas.getSprites().getCount(); i++) {
                    app.data.Settings e = (app.data.Settings) ResourceLoader.sprites.elementAt(i);
                    if (e.kind != 'R' && e.kind != 'A' && e.kind != 'N') foe[0] = e;
                }
                return foe[0] != null && BattleController.hitTimer == 0 && hero.blinking != 1 && hero.shape == 'S';
            }
        });
        final app.data.Settings e = foe[0];
        int[] power = new int[canvas.getSprites().getCount()];
        for (int i = 0; i < power.length; i++) {
            power[i] = ((app.data.Settings) ResourceLoader.sprites.elementAt(i)).power;
            ((app.data.Settings) ResourceLoader.sprites.elementAt(i)).power = 0;
        }
        int hp = BattleController2.character.hp;
        e.power = 1;
        e.facing = 'L';
        e.x = hero.x + BattleController2.character.xOffset - e.width;
        e.y = hero.y + BattleController2.character.yOffset - BattleController2.character.gap - e.offsetY - e.hitH - 2;
        e.cooldown = 0;
        e.counter = 0;
        e.done = 1;
        e.action = 'B';
        GameHarness.waitFor("the strike", 5000, new GameHarness.Check() {
            public boolean ok() { return e.action != 'B' || e.counter >= 2; }
        });
        assertEquals(hp, BattleController2.character.hp);
        assertTrue(hero.shape != 'M');
        for (int i = 0; i < power.length && i < canvas.getSprites().getCount(); i++) {
            ((app.data.Settings) ResourceLoader.sprites.elementAt(i)).power = power[i];
        }
        BattleController2.character.hp = BattleController2.character.maxHp;

        // a boss pushed past the right edge (as its guard does), facing the field, walks back in;
        // the hero outlives the escorts' blows meanwhile
        final app.data.Settings[] boss = new app.data.Settings[1];
        BattleController2.character.hp = 1000;
        synchronized (canvas) {
            canvas.getSprites().createBoss();
            for (int i = 0; i < canvas.getSprites().getCount(); i++) {
                app.data.Settings b = (app.data.Settings) ResourceLoader.sprites.elementAt(i);
                if (b.kind == 'F') boss[0] = b;
            }
            boss[0].x = Drawer.SCREEN_WIDTH;
            boss[0].facing = 'L';
            boss[0].action = 'W';
        }
        GameHarness.waitFor("the boss back within reach", 30000, new GameHarness.Check() {
            public boolean ok() { return boss[0].x + boss[0].width + boss[0].height <= 230; }
        });

        // enemies come and strike; at hp 0 the hero dies and, with no 龙之魂, the game is over
        GameHarness.waitFor("an enemy strike", 30000, new GameHarness.Check() {
            public boolean ok() { return hero.shape == 'M'; }
        });
        assertTrue(canvas.getSprites().getCount() > 0);
        BattleController2.character.hp = 0;
        GameHarness.waitFor("game over", 10000, new GameHarness.Check() {
            public boolean ok() { return Stepper.state == 6; }
        });
        assertEquals('D', hero.shape);
    }
}
