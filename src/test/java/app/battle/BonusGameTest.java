package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.data.SaveState;
import app.data.Slot;

/**
 * The bonus games the battle starts: hitting a roaming visitor of kind 1 or 2 (BallScene
 * updateVisitor -> BattleController.startBonusGame(2|3)) starts game 2
 * (deflect the falling object) or game 3 (repel the charging enemy). Both are played with fire.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BonusGameTest {

    private static boolean inBattle;

    /** A visitor of the kind walks into the hero's swing; fire hits it and starts the game. */
    private static void startByVisitor(final int kind, final int game) {
        battle();
        waitForPlay();
        BallScene balls = GameHarness.canvas.getBallScene();
        // the first visitor's notice may take the press: the visitor comes again until it is hit
        for (int i = 0; i < 5 && BattleController.battleType != game; i++) {
            balls.spawnVisitor(kind);
            balls.visitor.side = 'L';
            balls.visitor.x = BattleController2.hero.x + BattleController2.character.xOffset + BattleController2.character.width + 10;
            GameHarness.press(MainCanvas.KEY_FIRE);
            GameHarness.sleep(1000);
        }
        assertEquals("bonus game", game, BattleController.battleType);
        assertEquals(0, GameHarness.canvas.getSprites().getCount());
    }

    /**
     * The one battle the tests share, started by the first of them; the hero is kept alive, as
     * the enemies keep coming between the games whichever test runs first.
     */
    private static void battle() {
        if (!inBattle) {
            GameHarness.toBattle();
            inBattle = true;
        }
        BattleController2.character.hp = 1000;
    }

    private static void waitForPlay() {
        GameHarness.waitFor("play", 5000, new GameHarness.Check() {
            public boolean ok() {
                return Stepper.state == 4 && BattleController.battleType < 1 && BattleController.pending;
            }
        });
    }

    /**
     * Fire, pressed and released within one frame; from the press until the target is hit (its
     * state leaves 0) or the hero's block (shape 66) is over, the target is held where the blow
     * lands, so a slow machine's late frame cannot let it pass the blow.
     */
    private static void fire(GameHarness.Check holdTarget) {
        holdTarget.ok();
        GameHarness.canvas.keyPressed(MainCanvas.KEY_FIRE);
        long release = System.currentTimeMillis() + 30;
        long end = release + 3000;
        boolean blocked = false;
        while (BattleController.cursor.state == 0 && System.currentTimeMillis() < end) {
            holdTarget.ok();
            if (release != 0 && System.currentTimeMillis() >= release) {
                GameHarness.canvas.keyReleased(MainCanvas.KEY_FIRE);
                release = 0;
            }
            if (BattleController2.hero.shape == 66) {
                blocked = true;
            } else if (blocked) {
                break;
            }
            GameHarness.sleep(2);
        }
        if (release != 0) {
            GameHarness.canvas.keyReleased(MainCanvas.KEY_FIRE);
        }
        GameHarness.sleep(100);
    }

    /** Waits for the game's end; true when it ended with the pickup shower. */
    private static boolean waitForEnd(String what) {
        GameHarness.waitFor(what, 20000, new GameHarness.Check() {
            public boolean ok() {
                return BattleController.battleType == -1;
            }
        });
        assertEquals(what + ", hero " + BattleController2.hero.shape + " hp " + BattleController2.character.hp, 4, Stepper.state);
        assertEquals(20, KeyEventHandler.currentState);
        return BattleController.spawnBullets && GameHarness.canvas.getSprites().getShotCount() >= 16;
    }

    /** The visitor of kind 0 caught starts the shockwave attack; the hero's jump landing launches the waves. */
    @Test
    public void visitorOfKindZeroLaunchesShockwaves() {
        battle();
        final BallScene balls = GameHarness.canvas.getBallScene();
        for (int i = 0; i < 5 && !BallScene.waveActive; i++) {
            balls.spawnVisitor(0);
            balls.visitor.side = 'L';
            balls.visitor.x = BattleController2.hero.x + BattleController2.character.xOffset + BattleController2.character.width + 10;
            GameHarness.press(MainCanvas.KEY_FIRE);
            GameHarness.sleep(1000);
        }
        assertTrue(BallScene.waveActive);
        GameHarness.press(MainCanvas.KEY_UP);
        GameHarness.waitFor("a shockwave", 5000, new GameHarness.Check() {
            public boolean ok() {
                for (int i = 0; i < balls.shockwaves.length; i++) {
                    if (balls.shockwaves[i].active != 0) return true;
                }
                return false;
            }
        });
        // three launches fill 18 slots; each wave moves and ages every tick, the last with the first
        final GameHarness.Check firstSlotFree = new GameHarness.Check() {
            public boolean ok() { return balls.shockwaves[0].active == 0; }
        };
        GameHarness.waitFor("the landing's waves' end", 5000, firstSlotFree);
        BallScene.waveTimer = 150;
        balls.launchWaves();
        balls.launchWaves();
        balls.launchWaves();
        GameHarness.waitFor("the first wave's end", 5000, firstSlotFree);
        assertTrue(balls.shockwaves[17].age > 0);
        // the attack is ended at once, so the next test's visitors can come
        BallScene.waveTimer = 1;
        GameHarness.waitFor("the waves' end", 10000, new GameHarness.Check() {
            public boolean ok() { return !BallScene.waveActive; }
        });
    }

    @Test
    public void deflectTheFallingObject() {
        // Loss: the object is left to reach the ground.
        startByVisitor(1, 2);
        GameHarness.waitFor("game 2 play", 8000, new GameHarness.Check() {
            public boolean ok() {
                return BattleController.menuState.step == 3;
            }
        });
        assertEquals(6, BattleController2.hero.x);
        assertEquals(1, GameDatabase.userInfo.energy);
        // only the soft keys, 5, fire and back get through while it runs
        GameHarness.canvas.keyPressed(MainCanvas.KEY_LEFT);
        assertFalse(MainCanvas.keyAccepted);
        GameHarness.canvas.keyReleased(MainCanvas.KEY_LEFT);
        assertFalse(waitForEnd("game 2 lost"));

        // Win: a block while the object is below y 82 knocks it back; the 5th blow wins.
        startByVisitor(1, 2);
        final int gold = GameDatabase.userInfo.gold;
        while (BattleController.battleType == 2) {
            Slot o = BattleController.cursor;
            if (BattleController.menuState.step == 3 && o.state == 0 && o.y > 40 && BattleController.pending) {
                fire(new GameHarness.Check() {
                    public boolean ok() {
                        BattleController.cursor.y = 84;
                        return true;
                    }
                });
            }
            GameHarness.sleep(10);
        }
        assertTrue(BattleController.cursor.hp < 0);
        assertTrue(waitForEnd("game 2 won"));
        GameHarness.waitFor("pickups collected", 5000, new GameHarness.Check() {
            public boolean ok() {
                return GameDatabase.userInfo.gold > gold;
            }
        });
    }

    @Test
    public void repelTheChargingEnemy() {
        // Loss: the enemy is let through to the hero.
        startByVisitor(2, 3);
        GameHarness.waitFor("game 3 play", 8000, new GameHarness.Check() {
            public boolean ok() {
                return BattleController.menuState.step == 3;
            }
        });
        assertEquals(0, BattleController2.hero.x);
        assertEquals(1, GameDatabase.userInfo.ticks);
        assertFalse(waitForEnd("game 3 lost"));

        // Win: fire as it comes within reach; each blow (5 hp) drives it back, and it leaves.
        boolean won = false;
        for (int tries = 0; tries < 4 && !won; tries++) {
            startByVisitor(2, 3);
            while (BattleController.battleType == 3) {
                Slot e = BattleController.cursor;
                if (BattleController.menuState.step == 3 && e.state == 0 && BattleController.pending
                        && e.x <= BattleController2.hero.x + BattleController2.character.xOffset + 120) {
                    // the blow counts with the enemy 18..55 px ahead of the hero
                    fire(new GameHarness.Check() {
                        public boolean ok() {
                            BattleController.cursor.x = BattleController2.hero.x + BattleController2.character.xOffset + 40;
                            return true;
                        }
                    });
                }
                GameHarness.sleep(5);
            }
            won = waitForEnd("game 3 over");
        }
        assertTrue(won);
    }

    /**
     * Last, as it leaves the battle: 诸葛亮, bought and sortied, shoots; a visitor of kind 1 set
     * where the shot has landed, after his swing, is caught by the shot and starts game 2.
     */
    @Test
    public void visitorWalkingIntoAShotStartsItsGame() {
        battle();
        BattleController2.character.hp = 0; // no 龙之魂 to continue: game over, then the camp
        GameHarness.waitForKeyState(25, 10000);
        GameHarness.press(MainCanvas.KEY_FIRE);
        GameHarness.waitForKeyState(9, 5000);
        GameHarness.buyHeroToBattle(5);
        assertEquals(6, BattleController2.character.job);
        BattleController2.character.hp = 1000;
        BallScene balls = GameHarness.canvas.getBallScene();
        final int[] landedX = new int[1];
        for (int i = 0; i < 5 && BattleController.battleType != 2; i++) {
            waitForPlay();
            GameHarness.press(MainCanvas.KEY_FIRE);
            GameHarness.waitFor("the shot landed", 3000, new GameHarness.Check() {
                public boolean ok() {
                    java.util.Vector shots = BattleController2.actions;
                    Object[] shot0 = shots == null ? new Object[0] : shots.toArray();
                    if (shot0.length == 0 || BattleController2.hero.shape == 66) return false;
                    SaveState shot = (SaveState) shot0[0];
                    landedX[0] = shot.x;
                    return shot.frame >= 3;
                }
            });
            balls.spawnVisitor(1);
            balls.visitor.x = landedX[0] - 15;
            GameHarness.sleep(1000);
        }
        assertEquals("bonus game", 2, BattleController.battleType);
    }
}
