/*
 * Drives the shop, gear, consumable and mask screens by key presses on one MIDlet that the harness
 * walks to the camp menu once per class, then checks both the in-memory GameDatabase statics and
 * the records reloaded through db(). The helpers press keys until engine fields such as slot,
 * subSelected, selected and step reach a target, so they depend on those fields tracking the
 * cursor. Because the tests run in name order on one phone, state carries over: b_ leaves 4000
 * gold and 马超 owned for c_, d_ gives 赵云 the weapon that e_ refuses to replace, and i_ leaves the
 * panel open and job set for j_. Most tests end with toCamp so that the next one starts at K9.
 */
package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.data.Config;
import app.data.Entry;

/**
 * Shop and equipment (JOBS J14-J16, J18, J19): shop menu, heroes, gear, consumables, masks. One
 * running MIDlet; the tests run in name order, each starts and ends at the camp menu (K9).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

    static final int FIRE = MainCanvas.KEY_FIRE, BACK = MainCanvas.KEY_BACK;
    static final int LEFT = MainCanvas.KEY_LEFT, RIGHT = MainCanvas.KEY_RIGHT, DOWN = MainCanvas.KEY_DOWN;

    /**
     * Runs once for the class, before any test, so every helper can assume a running canvas and a
     * save that starts at the camp.
     */
    @BeforeClass
    public static void camp() {
        GameHarness.toCamp();
    }

    static GameDatabase db() {
        // Valid only after start() has set the canvas.
        return GameHarness.canvas.getDatabase();
    }

    static void gold(int gold) {
        // Sets the in-memory gold and saves the whole user record, so any other userInfo field a
        // test changed just before, such as itemCounts or counters, is stored too.
        GameDatabase.userInfo.gold = gold;
        db().saveUserInfo();
    }

    static int storedGold() {
        // Reloads the user record into userInfo before reading it, so an assertion on this value
        // checks what was saved; a gold value set only in memory is overwritten here.
        db().loadUserInfo();
        return GameDatabase.userInfo.gold;
    }

    /**
     * Set by panel() from the hero at the panel's target; i_ and j_ use it to read that hero's
     * stored record.
     */
    static int job; // the hero taken to the pre-battle panel

    /** Whether a frame of the current screen draws the text (a few frames, as they redraw on a timer). */
    static boolean shows(String text) {
        for (int i = 0; i < 10; i++) {
            // Each drawString in paintText ends with a newline, so the text must be drawn by one
            // string call to match.
            if (GameHarness.paintText().indexOf(text) >= 0) {
                return true;
            }
            GameHarness.sleep(40);
        }
        return false;
    }

    static void toCamp() {
        // At most eight BACK presses; the assertion fails the test if the screen does not return
        // to K9 in that many.
        for (int i = 0; i < 8 && KeyEventHandler.currentState != 9; i++) {
            GameHarness.press(BACK);
        }
        assertEquals(9, KeyEventHandler.currentState);
    }

    /** Camp → shop menu (K11) → entry 0 heroes, 1 weapons, 2 armour. */
    static void shop(int entry) {
        toCamp();
        // Camp entry 1 is the shop; FIRE then opens the shop menu (K11), whose cursor is
        // subSelected.
        while (GameStageEngine.slot != 1) {
            GameHarness.press(DOWN);
        }
        GameHarness.press(FIRE);
        while (GameStageEngine.subSelected != entry) {
            GameHarness.press(DOWN);
        }
        GameHarness.press(FIRE);
    }

    /** Gear grid (K15): moves the cursor to the item and confirms (the price check). */
    static void pick(int item) {
        // The sum of selected and step is the index into filteredItems, the same index fa_ and fb_
        // read; the loop gives up after 30 presses and confirms whatever is under the cursor.
        for (int i = 0; i < 30 && GameStageEngine.selected + GameStageEngine.step != item; i++) {
            GameHarness.press(RIGHT);
        }
        GameHarness.press(FIRE);
    }

    /** pick, then the second confirm (buy, or open the hero picker for armour). */
    static void buy(int item) {
        pick(item);
        GameHarness.press(FIRE);
    }

    /** Camp → battlefield → "go to battle?" → party (K12). */
    static void party() {
        toCamp();
        // Camp entry 0 is the battlefield; the three FIREs pass it, the "go to battle?" prompt and
        // reach the party screen.
        while (GameStageEngine.slot != 0) {
            GameHarness.press(DOWN);
        }
        GameHarness.press(FIRE, 3);
        GameHarness.waitForKeyState(12, 3000);
    }

    /** Camp → party → pre-battle panel (K17, phase 6). */
    static void panel() {
        party();
        GameHarness.press(FIRE);
        GameHarness.waitForKeyState(17, 3000);
        // The panel is expected in phase 6; e_ sets that phase by hand to reach the equip check.
        assertEquals(6, GameStageEngine.phase);
        // Records the job of the hero taken, because the stored character record is looked up by
        // job.
        job = GameDatabase.storeChars[GameStageEngine.target].job;
    }

    @Test
    public void a_shopMenuOpensEachShopAndGoesBack() {
        shop(0);
        assertEquals(14, KeyEventHandler.currentState);
        GameHarness.press(BACK);
        assertEquals(11, KeyEventHandler.currentState);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        assertEquals(15, KeyEventHandler.currentState);
        // The weapon grid lists 12 items and the armour grid 8, the counts fb_ and fa_ walk
        // through.
        assertEquals(GameDatabase.weaponCode, GameDatabase.filteredItems[0].type);
        assertEquals(12, GameDatabase.filteredCount);
        GameHarness.press(BACK);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        assertEquals(GameDatabase.armorCode, GameDatabase.filteredItems[0].type);
        assertEquals(8, GameDatabase.filteredCount);
        GameHarness.press(BACK);
        GameHarness.press(DOWN, 2); // entry 3, then wraps to 0
        assertEquals(0, GameStageEngine.subSelected);
        GameHarness.press(LEFT); // wraps back to entry 3: back
        GameHarness.press(FIRE);
        assertEquals(9, KeyEventHandler.currentState);
    }

    @Test
    public void b_buyHeroAsksThenBuysAndStoresIt() throws Exception {
        gold(20000);
        shop(0);
        // The cursor opens on the first hero not owned, index 3 here.
        assertEquals(3, GameStageEngine.selected); // the first hero not owned: 马超, 16000
        assertTrue(shows("[马超]") && shows("16000") && shows("20000") && shows("骑兵"));
        GameHarness.press(FIRE);
        assertTrue(shows("要购买吗?"));
        assertEquals(20000, GameDatabase.userInfo.gold);
        GameHarness.press(FIRE);
        assertTrue(shows("主角购买完成。"));
        // 20000 - 16000 = 4000.
        assertEquals(4000, GameDatabase.userInfo.gold);
        assertEquals(1, GameDatabase.storeChars[3].owned);
        assertNotNull("record 2: the hero", db().getUserCharacter(4));
        assertNotNull("record 3: his base weapon", db().getUserItem(GameDatabase.storeChars[3].weapon));
        // Reloads the store records so the owned flag is read back from storage rather than from
        // memory.
        db().loadStoreChars();
        assertEquals("record 4: owned", 1, GameDatabase.storeChars[3].owned);
        assertEquals("record 1: gold", 4000, storedGold());
        assertEquals(4, GameDatabase.userInfo.partySize);
        toCamp();
    }

    @Test
    public void c_heroShopRefusesWithoutGoldStartingAndBoughtHeroes() {
        shop(0);
        // After b_, 马超 is owned and gold is 4000, so the cursor opens at index 4.
        assertEquals(4, GameStageEngine.selected); // 黄忠, 17000 against 4000
        GameHarness.press(FIRE);
        assertTrue(shows("钱币不足。"));
        GameHarness.press(FIRE);
        GameHarness.press(RIGHT, 2); // wraps to 赵云, a starting hero
        GameHarness.press(FIRE);
        assertTrue(shows("初始角色。"));
        GameHarness.press(FIRE);
        // With six heroes, RIGHT twice went 4 → 5 → 0, and LEFT three times goes 0 → 5 → 4 → 3.
        GameHarness.press(LEFT, 3); // 马超, bought in b_
        GameHarness.press(FIRE);
        assertTrue(shows("已经购买的主角。"));
        assertEquals(4000, GameDatabase.userInfo.gold);
        // Each refusal leaves gold, ownership and party size as b_ left them.
        assertEquals(0, GameDatabase.storeChars[4].owned);
        assertEquals(4, GameDatabase.userInfo.partySize);
        toCamp();
    }

    @Test
    public void d_buyWeaponForItsOwnerAndArmourForThePickedHero() {
        gold(20000);
        shop(1);
        assertTrue(shows("[银枪]") && shows("5300") && shows("20000") && shows("攻击力提升。"));
        buy(1); // 龙胆枪 (code 8, class 1, attack +15, accuracy +2) goes to 赵云 at once
        assertTrue(shows("龙胆枪") && shows("赵云"));
        Config zhao = db().getUserCharacter(1);
        assertEquals(8, zhao.weapon);
        // The hero's base damage is 21, and the weapon's attack bonus of 15 is added to it.
        assertEquals(21 + 15, zhao.damage);
        assertEquals(2, zhao.accuracy);
        assertNotNull(db().getUserItem(8));
        // 20000 - 8500 for 龙胆枪 leaves 11500.
        assertEquals(11500, storedGold());
        assertEquals(1, GameDatabase.userInfo.ownedWeapons[1]);

        shop(2);
        buy(0); // 白马 (code 19, a horse slot: move +1, dodge +1) → hero picker
        assertEquals(16, KeyEventHandler.currentState);
        GameHarness.press(RIGHT); // 关羽
        GameHarness.press(FIRE);
        assertTrue(shows("关羽"));
        Config guan = db().getUserCharacter(2);
        assertEquals(19, guan.horse);
        // 关羽's fallSpeed of 3 rises by the horse's move bonus of 1.
        assertEquals(3 + 1, guan.fallSpeed);
        assertEquals(1, guan.dodge);
        assertEquals(11500 - 3150, storedGold());
        assertEquals(1, GameDatabase.userInfo.ownedArmor[0]);
        GameHarness.press(FIRE); // back to the grid
        assertEquals(15, KeyEventHandler.currentState);
        toCamp();
    }

    @Test
    public void e_gearRefusalsChargeNothingAndChangeNoStats() {
        gold(100);
        shop(1);
        pick(0); // 银枪 5300 against 100
        assertTrue(shows("钱币不足。"));
        GameHarness.press(FIRE);
        gold(20000);
        buy(0); // 银枪 (7) is worse than 赵云's 龙胆枪 (8)
        assertTrue(shows("拥有的武器更好。"));
        GameHarness.press(FIRE);
        buy(1); // 龙胆枪 again
        assertTrue(shows("已经拥有。"));
        GameHarness.press(FIRE);
        buy(8); // 雕弓 is for 黄忠, not in the party
        assertTrue(shows("先救出他吧"));
        GameHarness.press(FIRE);
        // Forces phase 6 and calls useItemOnHero directly, because no key path offers a weapon of
        // another class.
        GameStageEngine.phase = 6; // the equip check with a hero of another class (not reachable by keys)
        GameHarness.canvas.getDrawer().useItemOnHero(0, 2, false); // 偃月刀 (class 2) for 赵云
        assertTrue(Drawer.textContent.indexOf("不能使用这个武器。") >= 0);
        // The refusal moves the phase to 7 and leaves the stored weapon at 8.
        assertEquals(7, GameStageEngine.phase);
        assertEquals(8, db().getUserCharacter(1).weapon);
        GameHarness.press(FIRE);

        Config zhao = db().getUserCharacter(1);
        // Stamina at 20 is the cap that f_ shows, so 强身术 is refused with the stamina message.
        zhao.maxHp = 20;
        db().saveUserChar(zhao);
        shop(2);
        buy(4); // 强身术 (code 23, stamina) for 赵云 at 20
        GameHarness.press(FIRE);
        assertTrue(shows("最大体力值。"));
        GameHarness.press(FIRE);
        GameHarness.press(BACK);
        buy(1); // 赤兔马 (code 20, 5230) for 关羽 ...
        GameHarness.press(RIGHT);
        // Gold is lowered only in memory, after the hero picker opened and before the hero is
        // chosen, so the price is checked again at the choice.
        GameDatabase.userInfo.gold = 5000; // ... with the money gone by the time he is chosen
        GameHarness.press(FIRE);
        assertTrue(shows("钱币不足。"));
        // 关羽 keeps the horse and stats from d_: horse 19, fallSpeed 4, dodge 1.
        Config guan = GameDatabase.storeChars[1];
        assertEquals(19, guan.horse);
        assertEquals(4, guan.fallSpeed);
        assertEquals(1, guan.dodge);
        GameHarness.press(FIRE);
        // storedGold reloads the saved 20000, which shows the refusal saved nothing, not even the
        // in-memory 5000.
        assertEquals(20000, storedGold());
        assertEquals(19, db().getUserCharacter(2).horse);
        toCamp();
    }

    @Test
    public void f_gearReplacesTheOldBonusAndCapsStamina() {
        gold(30000);
        Config guan = db().getUserCharacter(2);
        guan.maxHp = 19;
        db().saveUserChar(guan);
        shop(2);
        buy(6); // 皮甲 (25: defense +1)
        GameHarness.press(RIGHT);
        // RIGHT picks 关羽 in the hero picker; the two FIREs confirm and dismiss the result.
        GameHarness.press(FIRE, 2);
        buy(7); // 铁甲 (26: defense +2) replaces 皮甲
        GameHarness.press(RIGHT);
        GameHarness.press(FIRE, 2);
        buy(5); // 五禽戏 (24: stamina +2), capped at 20
        GameHarness.press(RIGHT);
        GameHarness.press(FIRE, 2);
        guan = db().getUserCharacter(2);
        // Defense is 2, not 1 + 2, since 铁甲's bonus replaces 皮甲's.
        assertEquals(2, guan.defense);
        assertEquals(26, guan.gear);
        // 19 + 2 is capped at 20.
        assertEquals(20, guan.maxHp);
        // 30000 - 3110 - 5160 - 5500 = 16230.
        assertEquals(30000 - 3110 - 5160 - 5500, storedGold());
        toCamp();
    }

    @Test
    public void fa_armourIsNamedAndDescribedByItsSlotAndBonus() {
        // the slots of useItemOnHero: codes 19-20 horse, 21-22 tactic, 23-24 stamina (no slot word), 25-26 gear
        String[] words = { "马", "兵法", "", "甲" };
        // Indexed like words: bonus text for each slot.
        String[] bonuses = { "移动速度", "战术", "体力上限", "防御力" };
        shop(2);
        for (int i = 0; i < 8; i++) {
            Entry item = GameDatabase.filteredItems[GameStageEngine.selected + GameStageEngine.step];
            // Codes pair into slots: 19-20 → 0, 21-22 → 1, 23-24 → 2, 25-26 → 3; for 24, (24 - 19)
            // / 2 = 2. The empty word of slot 2 always passes the indexOf check.
            int slot = (item.code - 19) / 2;
            // Items of category 2 add 大幅 to the text, for example 防御力大幅提升。
            String text = bonuses[slot] + (item.category == 2 ? "大幅" : "") + "提升。";
            assertTrue(item.name, shows("[" + item.name + "]") && item.name.indexOf(words[slot]) >= 0 && shows(text));
            GameHarness.press(RIGHT);
        }
        toCamp();
    }

    @Test
    public void fb_weaponsFitTheJobOfTheirHero() {
        // Indexed by heroId - 1; a weapon's last character must be one of its job's characters, so
        // a weapon with heroId 2 must end in 刀.
        String[] kinds = { "枪", "刀", "矛戟", "枪", "弓", "剑刀" }; // 枪兵, 刀兵, 矛兵, 骑兵, 弓兵, 军师
        gold(20000);
        shop(0);
        // With 20000 gold against 黄忠's 17000, FIRE shows his base weapon rather than a refusal.
        while (GameStageEngine.selected != 4) {
            GameHarness.press(RIGHT); // job 5, whose attack shoots the arrow ('A', BattleController2.archerAttack)
        }
        assertTrue(shows("[黄忠]") && shows("弓兵"));
        GameHarness.press(FIRE);
        assertTrue(shows("[短弓]")); // his base weapon
        toCamp();
        shop(1);
        for (int i = 0; i < 12; i++) {
            String name = GameDatabase.filteredItems[GameStageEngine.selected + GameStageEngine.step].name;
            int job = GameDatabase.filteredItems[GameStageEngine.selected + GameStageEngine.step].heroId;
            assertTrue(name, shows("[" + name + "]") && kinds[job - 1].indexOf(name.charAt(name.length() - 1)) >= 0);
            GameHarness.press(RIGHT);
        }
        toCamp();
    }

    @Test
    public void g_buyConsumableFromThePanel() {
        gold(5000);
        panel();
        // The '2' key on the panel opens the consumable list.
        GameHarness.press('2');
        assertTrue(shows("[还魂丹]") && shows("100"));
        GameHarness.press(FIRE);
        assertTrue(shows("要买入吗?"));
        GameHarness.press(FIRE);
        assertTrue(shows("购买完成。"));
        // One purchase of code 28 adds 2 units, for 5000 - 100 = 4900 gold.
        assertEquals(2, GameDatabase.userInfo.itemCounts[1]); // code 28: +2
        assertEquals(4900, storedGold());
        // Checked again after storedGold reloaded userInfo, so the count was saved.
        assertEquals(2, GameDatabase.userInfo.itemCounts[1]);
        toCamp();
    }

    @Test
    public void h_consumablesRefusedPastTheCapOrWithoutMoney() {
        // Set in memory only; gold() below saves them with the rest of the user record.
        GameDatabase.userInfo.itemCounts[1] = 10;
        GameDatabase.userInfo.itemCounts[4] = 5;
        gold(5000);
        panel();
        GameHarness.press('2');
        GameHarness.press(FIRE, 2); // 还魂丹 at 10
        // 还魂丹 at 10 is refused; the message counts five purchases of two units each.
        assertTrue(shows("不能购买5个以上。"));
        GameHarness.press(FIRE);
        // Moves the cursor to item index 4, whose count is itemCounts[4].
        GameHarness.press(RIGHT, 3);
        GameHarness.press(FIRE, 2); // 龙之魂 (code 31, +1) at 5
        assertTrue(shows("不能购买5个以上。"));
        assertEquals(10, GameDatabase.userInfo.itemCounts[1]);
        assertEquals(5, GameDatabase.userInfo.itemCounts[4]);
        assertEquals(5000, GameDatabase.userInfo.gold);
        GameHarness.press(FIRE);
        // Gold is lowered and saved while the list is still open.
        gold(50);
        GameHarness.press(FIRE); // 龙之魂 500 against 50
        assertTrue(shows("钱币不足。"));
        assertEquals(50, GameDatabase.userInfo.gold);
        toCamp();
    }

    @Test
    public void ha_consumableOneBelowTheCapIsRefusedWithoutAFreeUnit() {
        GameDatabase.userInfo.itemCounts[1] = 9;
        gold(5000);
        panel();
        GameHarness.press('2');
        GameHarness.press(FIRE, 2); // 还魂丹 (+2) at 9
        // 9 + 2 would pass 10, and the purchase is refused whole rather than sold as one unit.
        assertTrue(shows("不能购买5个以上。"));
        assertEquals(9, GameDatabase.userInfo.itemCounts[1]);
        assertEquals(5000, GameDatabase.userInfo.gold);
        toCamp();
    }

    @Test
    public void i_equipMaskBeforeBattleIsStored() {
        // counters[i] is the count shown for mask entry i, which is equipped as mask i + 1.
        GameDatabase.userInfo.counters[1] = 2;
        GameDatabase.userInfo.counters[2] = 1;
        gold(5000);
        panel();
        GameHarness.press('3');
        assertEquals(18, KeyEventHandler.currentState);
        assertTrue(shows("[拥有0个]"));
        GameHarness.press(FIRE); // none owned: nothing
        assertEquals(0, BattleController2.character.mask);
        GameHarness.press(LEFT); // wraps to mask 4
        assertEquals(4, BattleController.selected);
        // From entry 4 the list wraps: 4 → 0 → 1, which shows counters[1] = 2 and equips as mask
        // 2.
        GameHarness.press(RIGHT, 2);
        assertTrue(shows("[拥有2个]") && shows("是否装备?"));
        assertEquals("装备", MainCanvas.leftLabel);
        GameHarness.press(FIRE);
        assertEquals(2, BattleController2.character.mask);
        // Equipping takes one from the count: 2 → 1.
        assertEquals(1, GameDatabase.userInfo.counters[1]);
        assertTrue(shows("现在装备中。"));
        GameHarness.press(FIRE); // the worn one: nothing
        assertEquals(1, GameDatabase.userInfo.counters[1]);
        GameHarness.press(BACK);
        // BACK returns to the panel, where j_ goes on without passing through the camp.
        assertEquals(17, KeyEventHandler.currentState);
        // The mask is stored in the hero's record at once.
        assertEquals("record 2", 2, db().getUserCharacter(job).mask);
        db().loadUserInfo();
        assertEquals("record 1", 1, GameDatabase.userInfo.counters[1]);
    }

    @Test
    public void j_equipMaskFromTheBattleMenu() {
        GameHarness.sortieToBattle(); // sortie from the panel
        // Raw key code -6 is pressed; DOWN and FIRE then open the mask screen (K18).
        GameHarness.press(-6);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        assertEquals(18, KeyEventHandler.currentState);
        GameHarness.press(RIGHT, 2);
        GameHarness.press(FIRE);
        // Entry 2 equips mask 3, using the single unit of counters[2] that i_ left.
        assertEquals(3, BattleController2.character.mask);
        assertEquals(0, GameDatabase.userInfo.counters[2]);
        GameHarness.press(BACK);
        assertEquals(13, KeyEventHandler.currentState);
        // The stored mask is still i_'s 2, so equipping in battle changed only the in-memory
        // character.
        assertEquals("not stored in battle", 2, db().getUserCharacter(job).mask);
    }
}
