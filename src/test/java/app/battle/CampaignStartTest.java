/*
 * Walks a new game from the title to the first battle and then round-trips the stored records; the
 * tests check screens through painted text, engine state fields and the raw bytes of the db.dat
 * record store. Each test leaves the key state the next one presses from: the camp (9), map (10),
 * party (12), sortie panel (17), then the battle (20). Helpers read records straight from the
 * store, wait up to 3 s on a condition or engine phase, and fill or compare objects' fields by
 * reflection, so what is checked is the store, not only the memory copy.
 */
package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.data.Config;
import app.data.Entry;
import app.data.Status;

/**
 * New game up to the battle (JOBS J4, J9-J13, J17, J30): one running MIDlet, the tests run in
 * name order and each goes on from where the one before stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignStartTest {

    static final int FIRE = MainCanvas.KEY_FIRE, BACK = MainCanvas.KEY_BACK;

    static GameDatabase db() {
        return GameHarness.canvas.getDatabase();
    }

    /**
     * Opens the existing store without creating it, so a missing db.dat throws; record ids start
     * at 1.
     */
    static byte[] record(int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("db.dat", false);
        byte[] data = rs.getRecord(id);
        rs.closeRecordStore();
        return data;
    }

    static void until(String what, GameHarness.Check check) {
        GameHarness.waitFor(what, 3000, check);
    }

    static void phase(final int phase) {
        GameHarness.waitFor("phase " + phase, 3000, new GameHarness.Check() {
            public boolean ok() {
                return GameStageEngine.phase == phase;
            }
        });
    }

    /**
     * Exposes the prologue's scroll position as a Value, so GameHarness.smallestRise can measure
     * how fast it advances.
     */
    static final GameHarness.Value PROLOGUE = new GameHarness.Value() {
        public int get() {
            return GameStageEngine.step;
        }
    };

    @Test
    public void a_newGameWipesTheSaveAndPlaysThePrologue() throws Exception {
        GameHarness.toMainMenu();
        // an old save: five records the new game has to rebuild
        RecordStore rs = RecordStore.openRecordStore("db.dat", true);
        for (int i = 0; i < 5; i++) {
            rs.addRecord(new byte[] { 9 }, 0, 1);
        }
        rs.closeRecordStore();

        GameHarness.press(FIRE);
        GameHarness.waitForKeyState(7, 3000);
        assertTrue(GameHarness.paintText().indexOf("开始新游戏") >= 0);
        // Back from the new-game confirmation returns to the title with its cursor still on row 0.
        GameHarness.press(BACK);
        TitleMenuTest.menu();
        assertEquals(0, GameStageEngine.slot);

        GameHarness.press(FIRE);
        GameHarness.waitForKeyState(7, 3000);
        GameHarness.press(FIRE);
        GameHarness.waitForKeyState(29, 10000);
        String screen = GameHarness.paintText();
        assertTrue(screen, screen.indexOf(Strings.tips[0]) >= 0 && screen.indexOf("进度读取...... 100") >= 0);
        // Record 1 holds 1 + 221 bytes of user info.
        assertEquals(1 + 221, record(1).length);
        assertEquals(5000, GameDatabase.userInfo.gold);
        int[] counts = { 3, 1, 6, 36 };
        int[] sizes = { 150, 86, 150, 86 };
        // Records 2 to 5 start with an entry count byte followed by that many fixed-size entries;
        // for record 5, 36 entries of 86 bytes give 1 + 36 * 86 = 3097 bytes.
        for (int r = 2; r <= 5; r++) {
            byte[] data = record(r);
            assertEquals(counts[r - 2], data[0]);
            assertEquals(1 + counts[r - 2] * sizes[r - 2], data.length);
        }

        // the prologue scrolls; holding fire scrolls it faster; '#' skips to the camp
        GameHarness.press(FIRE);
        GameHarness.waitForKeyState(8, 3000);
        // 1 a tick, 6 a tick while fire is held
        int idle = GameHarness.smallestRise(PROLOGUE, 3);
        GameHarness.canvas.keyPressed(FIRE);
        // A single sample after the press lets it take effect, so the held rise is measured only
        // over ticks with fire already down.
        GameHarness.smallestRise(PROLOGUE, 1);
        int held = GameHarness.smallestRise(PROLOGUE, 3);
        GameHarness.canvas.keyReleased(FIRE);
        assertTrue("idle " + idle + ", held " + held, idle < 6 && held >= 6);
        GameHarness.press(MainCanvas.KEY_POUND);
        GameHarness.waitForKeyState(9, 3000);
        assertEquals(11, GameStageEngine.state);
        // Round is cleared in memory only; reading 1 back proves reaching the camp stored round 1.
        GameDatabase.userInfo.round = 0;
        db().loadUserInfo();
        assertEquals(1, GameDatabase.userInfo.round);
    }

    @Test
    public void b_campMenuOpensTheShopAndTheMap() {
        GameHarness.press(MainCanvas.KEY_DOWN);
        GameHarness.press(FIRE);
        GameHarness.waitForKeyState(11, 3000);
        GameHarness.press(BACK);
        GameHarness.waitForKeyState(9, 3000);
        GameHarness.press(MainCanvas.KEY_UP);
        GameHarness.press(FIRE);
        GameHarness.waitForKeyState(10, 3000);
    }

    @Test
    public void c_worldMapRefusesTrainingWithNoWorldCleared() {
        // With no world cleared, '3' and down change nothing: mode, sub-selection and phase all
        // stay 0.
        assertEquals(0, GameDatabase.userInfo.slotCount);
        GameHarness.press(MainCanvas.KEY_NUM3);
        GameHarness.press(MainCanvas.KEY_DOWN);
        assertEquals(0, BattleController.gameMode);
        assertEquals(0, GameStageEngine.subSelected);
        assertEquals(0, GameStageEngine.phase);
        // with a world cleared, '3' opens training on the cleared slot and '1' goes back
        GameDatabase.userInfo.slotCount = 1;
        GameHarness.press(MainCanvas.KEY_NUM3);
        until("training", new GameHarness.Check() {
            public boolean ok() {
                return BattleController.gameMode == 1;
            }
        });
        // each page is headed by its own mode and names the world of its slot
        assertTrue(GameHarness.paintText().indexOf("[修炼之章]") >= 0);
        assertTrue(GameHarness.paintText().indexOf("黄巾之乱") >= 0);
        // Round 2 before '1' makes the battlefield page name the second world; it is put back to 1
        // before going on.
        GameDatabase.userInfo.round = 2;
        GameHarness.press(MainCanvas.KEY_NUM1);
        until("battlefield", new GameHarness.Check() {
            public boolean ok() {
                return BattleController.gameMode == 0;
            }
        });
        assertTrue(GameHarness.paintText().indexOf("[ 战场 ]") >= 0);
        assertTrue(GameHarness.paintText().indexOf("虎牢关") >= 0);
        GameDatabase.userInfo.round = 1;
        GameHarness.press(MainCanvas.KEY_NUM3);
        GameHarness.press(MainCanvas.KEY_NUM1);
        assertEquals(0, GameStageEngine.subSelected);
        // Back to no world cleared before the sortie; fire opens phase 1, back closes it, and two
        // fires reach the party screen.
        GameDatabase.userInfo.slotCount = 0;
        GameHarness.press(FIRE);
        phase(1);
        GameHarness.press(BACK);
        phase(0);
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        GameHarness.waitForKeyState(12, 3000);
    }

    @Test
    public void d_partyShowsTheHeroAndRevivesForFiveHundredGold() throws Exception {
        assertEquals(3, GameDatabase.userInfo.partySize);
        GameHarness.press(MainCanvas.KEY_RIGHT);
        until("hero 2 selected", new GameHarness.Check() {
            public boolean ok() {
                return GameStageEngine.selected == 1;
            }
        });
        String screen = GameHarness.paintText();
        assertTrue(screen, screen.indexOf("体力") >= 0 && screen.indexOf("攻击力") >= 0);

        // hero 2 has fallen (as a lost battle saves it)
        Config hero = GameDatabase.storeChars[1];
        // Saved as well, so the revive works on a fallen hero that is also in the store.
        hero.hp = 0;
        db().saveUserChar(hero);
        // 300 is below the 500 fee: the refusal message shows, no gold is taken and hp stays 0;
        // fire closes the notice.
        GameDatabase.userInfo.gold = 300;
        GameHarness.press(FIRE);
        phase(4);
        assertEquals(12, KeyEventHandler.currentState);
        assertTrue(GameHarness.paintText().indexOf("复活费用不足") >= 0);
        assertEquals(300, GameDatabase.userInfo.gold);
        assertEquals(0, hero.hp);
        GameHarness.press(FIRE);
        phase(0);

        // With 5000, fire asks and fire confirms: 5000 - 500 = 4500, and hp is restored both in
        // memory and in the stored hero; zeroing gold and reloading shows the 4500 was written.
        GameDatabase.userInfo.gold = 5000;
        GameHarness.press(FIRE);
        phase(1);
        GameHarness.press(FIRE);
        phase(0);
        assertEquals(4500, GameDatabase.userInfo.gold);
        assertEquals(hero.maxHp, hero.hp);
        assertEquals(hero.maxHp, db().getUserCharacter(hero.job).hp);
        GameDatabase.userInfo.gold = 0;
        db().loadUserInfo();
        assertEquals(4500, GameDatabase.userInfo.gold);
    }

    @Test
    public void e_savedProgressIsThereAfterARestartAndContinueResumesIt() throws Exception {
        // back to the camp and to the title: the camp saves the user info
        GameHarness.press(BACK);
        GameHarness.waitForKeyState(10, 3000);
        GameHarness.press(BACK);
        GameHarness.waitForKeyState(9, 3000);
        // Set while at the camp, so it only reaches the store if leaving the camp for the title
        // saves the user info.
        GameDatabase.userInfo.gold = 4400;
        GameHarness.press(BACK);
        TitleMenuTest.menu();
        // a restart: nothing is left in memory but the record store
        GameDatabase.userInfo = new Status();
        GameDatabase.storeChars[1].hp = 0;
        BattleController.stageProgress.world = 0;
        // the title's cursor is on Continue
        GameHarness.press(FIRE);
        GameHarness.waitForKeyState(9, 3000);
        assertEquals(4400, GameDatabase.userInfo.gold);
        assertEquals(1, BattleController.stageProgress.world);
        // Up and fire open the map; two fires go through to the party screen.
        GameHarness.press(MainCanvas.KEY_UP);
        GameHarness.press(FIRE);
        GameHarness.waitForKeyState(10, 3000);
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        GameHarness.waitForKeyState(12, 3000);
        assertEquals(GameDatabase.storeChars[1].maxHp, GameDatabase.storeChars[1].hp);
    }

    @Test
    public void f_panelOpensMasksAndShopThenSorties() {
        assertEquals(0, GameStageEngine.selected);
        // Fire opens the sortie panel (phase 6); '3' opens key state 18 with engine state 14, and
        // back returns to the panel.
        GameHarness.press(FIRE);
        GameHarness.waitForKeyState(17, 3000);
        phase(6);
        GameHarness.press(MainCanvas.KEY_NUM3);
        GameHarness.waitForKeyState(18, 3000);
        assertEquals(14, GameStageEngine.state);
        GameHarness.press(BACK);
        GameHarness.waitForKeyState(17, 3000);
        phase(6);
        // '2' opens the shop page in select mode 1 listing owned items; back returns to the panel
        // and fire sorties.
        GameHarness.press(MainCanvas.KEY_NUM2);
        phase(0);
        assertEquals(1, FrameClock.selectMode);
        assertTrue(GameHarness.paintText().indexOf("拥有") >= 0);
        GameHarness.press(BACK);
        phase(6);
        GameHarness.press(FIRE);
        GameHarness.waitForKeyState(0, 3000);
    }

    @Test
    public void g_battleStartsWithLoadingStageTitleAndDialogue() {
        String screen = GameHarness.paintText();
        // This loading screen shows the second tip; the new game's loading showed the first.
        assertTrue(screen, screen.indexOf(Strings.tips[1]) >= 0);
        GameHarness.waitForKeyState(29, 10000);
        GameHarness.press(FIRE);
        GameHarness.waitForKeyState(19, 5000);
        assertEquals(2, GameStageEngine.state);
        assertEquals(17, Stepper.state);
        GameHarness.sleep(500);
        final int line = BattleController.localState;
        GameHarness.press(FIRE);
        until("next line", new GameHarness.Check() {
            public boolean ok() {
                return BattleController.localState == line + 1;
            }
        });
        // back shows the line before, and not past the first ('#' skips the dialogue: GameHarness.sortieToBattle)
        GameHarness.press(BACK);
        GameHarness.press(BACK);
        assertEquals(1, BattleController.localState);
        GameHarness.press(FIRE);
        until("last line", new GameHarness.Check() {
            public boolean ok() {
                return BattleController.localState == Strings.lineCounts[0];
            }
        });
        GameHarness.sleep(300);
        // fire and '5' in the same frame on the last line step past it, and the battle starts
        synchronized (GameHarness.canvas) {
            GameHarness.canvas.keyPressed(FIRE);
            GameHarness.canvas.keyPressed(MainCanvas.KEY_NUM5);
        }
        GameHarness.canvas.keyReleased(FIRE);
        GameHarness.canvas.keyReleased(MainCanvas.KEY_NUM5);
        // The battle is world 1 stage 1 with the job-1 hero, the first in the party.
        GameHarness.waitForKeyState(20, 5000);
        assertEquals(1, BattleController.stageProgress.world);
        assertEquals(1, BattleController.stageProgress.stage);
        assertEquals(1, BattleController2.character.job);
    }

    /** Gives every stored field up to the named one (exclusive) a value of its own. */
    static void fill(Object o, String end, String keep) throws Exception {
        // Values rise by 7 from 10 (10, 17, 24, ...), continuing through int array elements, so no
        // two filled values match and a field read back into the wrong slot fails the comparison;
        // fields are taken in getDeclaredFields order, arrays are filled in place, and a keep
        // field keeps its value because it is the lookup key.
        int n = 3;
        for (Field f : o.getClass().getDeclaredFields()) {
            if (f.getName().equals(end)) {
                break;
            }
            if (f.getName().equals(keep) || f.getType() == String.class) {
                continue;
            }
            if (f.getType() == int.class) {
                f.setInt(o, n += 7);
            } else if (f.getType() == boolean.class) {
                f.setBoolean(o, true);
            } else if (f.getType() == int[].class) {
                int[] a = (int[]) f.get(o);
                for (int i = 0; i < a.length; i++) {
                    a[i] = n += 7;
                }
            }
        }
    }

    /**
     * Int arrays are compared as text because arrays only equal themselves; the field name is the
     * failure message, and an end of "" compares every field.
     */
    static void assertSame(Object a, Object b, String end) throws Exception {
        for (Field f : a.getClass().getDeclaredFields()) {
            if (f.getName().equals(end)) {
                break;
            }
            Object x = f.get(a), y = f.get(b);
            if (x instanceof int[]) {
                x = java.util.Arrays.toString((int[]) x);
                y = java.util.Arrays.toString((int[]) y);
            }
            assertEquals(f.getName(), x, y);
        }
    }

    @Test
    public void h_userInfoHeroAndItemRecordsRoundTrip() throws Exception {
        Status info = GameDatabase.userInfo;
        // Only the fields before remaining are filled and compared.
        fill(info, "remaining", null);
        db().saveUserInfo();
        GameDatabase.userInfo = new Status();
        db().loadUserInfo();
        assertSame(info, GameDatabase.userInfo, "remaining");

        Config hero = db().getUserCharacter(2);
        // Job is kept, so the hero is saved and fetched again under job 2.
        fill(hero, "level", "job");
        db().saveUserChar(hero);
        assertSame(hero, db().getUserCharacter(2), "level");

        // The item is the one whose code getInt reads at offset 2 of raw record 3; keeping code
        // lets it be saved over itself and fetched by the same code.
        Entry item = db().getUserItem(GameDatabase.getInt(record(3), 2));
        fill(item, "", "code");
        db().saveUserItem(item);
        assertSame(item, db().getUserItem(item.code), "");
    }
}
