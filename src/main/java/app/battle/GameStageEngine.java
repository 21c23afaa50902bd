/*
 * Runs a tick-driven state machine: the static state byte picks the routine tick() calls, and each
 * routine redraws a screen or advances game logic, then usually re-arms the ball scene's delay so
 * another tick follows. The active flag guards that timer: startState and startQueued only arm it
 * while inactive, and stop, reset and saveTimer only release it while active, so changing state
 * needs a release first. step and subStep are shared counters that the state routines read and
 * advance, and saveTimer and restoreTimer keep a copy of them across a pause. Menu cursors and
 * mode flags are public statics that the redraw routines read.
 */
package app.battle;

import app.data.SaveState;
import stats.PlayerStats;

public class GameStageEngine {
    /**
     * Canvas that supplies the drawer, ball scene, key handler, battle controller and sound
     * manager used by the routines below.
     */
    private MainCanvas context;
    /**
     * Copies of subStep and step. saveTimer takes them and restoreTimer writes them back; these
     * are per instance while the live counters are static.
     */
    private int savedSubStep;
    private int savedStep;
    /**
     * True while a tick is scheduled through the ball scene. setState never touches it.
     */
    static boolean active;
    /**
     * Per-state frame counter whose meaning depends on the state, e.g. prologue scroll position,
     * title animation frame or map panel frame 0..2.
     */
    public static int step;
    public static int subStep;
    public static int spareCounter;
    public static int extraCounter;
    public static boolean paused;
    /** Menu cursors the key handler moves and the redraw states draw. */
    public static int selected;
    public static int slot;
    public static int target;
    public static int subSelected;
    public static int memberIndex;
    public static int phase;
    public static int mode;
    public static int page = 1;
    public static int shownPage;
    public static int walkSteps;
    public static boolean busy;
    public static boolean confirmed;
    public static boolean toggled;
    /**
     * State ids. tick() switches on the literal values 0..27, so renumbering one needs the
     * matching case changed as well. STATE_NONE (-1) falls to the default branch and runs nothing.
     */
    public static final byte STATE_NONE = -1;
    public static final byte STATE_LOAD_SCREEN = 0;
    public static final byte STATE_MAP = 1;
    public static final byte STATE_BATTLE = 2;
    public static final byte STATE_TITLE = 3;
    public static final byte STATE_TITLE_MENU = 4;
    public static final byte STATE_NEW_GAME = 5;
    public static final byte STATE_IDLE = 6;
    public static final byte STATE_PROLOGUE = 7;
    public static final byte STATE_LOADING = 8;
    public static final byte STATE_CONTINUE = 9;
    public static final byte STATE_WAIT = 10;
    public static final byte STATE_CAMP = 11;
    public static final byte STATE_PARTY = 12;
    public static final byte STATE_PANEL = 13;
    public static final byte STATE_MASKS = 14;
    public static final byte STATE_SHOP = 15;
    public static final byte STATE_BRIEFING = 16;
    public static final byte STATE_GAME_OVER = 17;
    public static final byte STATE_HERO_SHOP = 18;
    public static final byte STATE_ITEM_SHOP = 19;
    public static final byte STATE_PARTY_PICKER = 20;
    public static final byte STATE_GAME_MENU = 21;
    public static final byte STATE_LEAVE_QUESTION = 22;
    public static final byte STATE_OPTION_MENU = 23;
    public static final byte STATE_HELP = 24;
    public static final byte STATE_REFRESH = 25;
    public static final byte STATE_LOADED = 26;
    public static final byte STATE_CLOSE = 27;
    public static byte state;
    public static byte subPhase;
    public static byte listPhase;
    public static byte boxPhase;
    /**
     * Starts with both saved counters at zero. The static state is set up by the static
     * initializer, not here.
     */
    public GameStageEngine(final MainCanvas context) {
        this.savedSubStep = 0;
        this.savedStep = 0;
        this.context = context;
    }
    
    /**
     * Ignored while a timer is already active. Call reset() or stop() first to switch state. It
     * clears step and subStep, resets the updater, and then schedules the first tick after delay.
     */
    public void startState(final int delay, final Object o, final byte state) {
        if (!GameStageEngine.active) {
            this.setState(state);
            GameStageEngine.step = 0;
            GameStageEngine.subStep = 0;
            GameStageEngine.active = true;
            // The updater is reset before the first delay is armed, so the new state starts from
            // the default delay setup.
            this.context.getBallScene().setDefaultDelay(null, null);
            this.context.getBallScene().setDelay(null, delay, o);
        }
    }
    
    /**
     * Re-arms the ball scene delay with a target object, but only while the timer is active. Calls
     * made while inactive are dropped.
     */
    public void sendToView(final Object o, final int delay, final Object o2) {
        if (GameStageEngine.active) {
            this.context.getBallScene().setDelay(o, delay, o2);
        }
    }
    
    /**
     * Releases the timer and clears the counters. Unlike reset it leaves state unchanged, and it
     * does nothing when no timer is active.
     */
    public void stop() {
        if (GameStageEngine.active) {
            GameStageEngine.step = (GameStageEngine.subStep = 0);
            GameStageEngine.active = false;
            this.context.getBallScene().release(null);
        }
    }
    
    /**
     * Same as startState but keeps step and subStep, so a state whose counters were put back by
     * restoreTimer resumes where it stopped. runBattleTick uses it to queue state 27 after a
     * notice page.
     */
    public void startQueued(final int delay, final Object o, final byte state) {
        if (!GameStageEngine.active) {
            this.setState(state);
            GameStageEngine.active = true;
            this.context.getBallScene().setDefaultDelay(null, null);
            this.context.getBallScene().setDelay(null, delay, o);
        }
    }
    
    /**
     * Only copies the counters back. It does not arm the timer, so a start call is still needed to
     * resume ticking.
     */
    public void restoreTimer() {
        GameStageEngine.subStep = this.savedSubStep;
        GameStageEngine.step = this.savedStep;
    }
    
    /**
     * The timer is released only if running, but the counters are snapshotted in every case.
     */
    public void saveTimer() {
        if (GameStageEngine.active) {
            GameStageEngine.active = false;
            this.context.getBallScene().release(null);
        }
        this.savedSubStep = GameStageEngine.subStep;
        this.savedStep = GameStageEngine.step;
    }
    
    /**
     * Clears state to STATE_NONE as well as the counters, but only while a timer is active.
     * resetIfIdle covers the inactive case, so between them exactly one acts on any call.
     */
    public void reset() {
        if (GameStageEngine.active) {
            GameStageEngine.state = STATE_NONE;
            GameStageEngine.step = (GameStageEngine.subStep = 0);
            GameStageEngine.active = false;
            this.context.getBallScene().release(null);
        }
    }
    
    public void resetIfIdle() {
        if (!GameStageEngine.active) {
            GameStageEngine.state = STATE_NONE;
            GameStageEngine.step = (GameStageEngine.subStep = 0);
        }
    }
    
    public void setState(final byte state) {
        GameStageEngine.state = state;
    }
    
    /**
     * STATE_NONE (-1) and STATE_CLOSE (27) both count as in range.
     */
    public boolean isStateOutOfRange() {
        return GameStageEngine.state < STATE_NONE || GameStageEngine.state > STATE_CLOSE;
    }
    
    /**
     * Called each time the scheduled delay fires. The chosen routine must schedule the next tick
     * itself, so a routine that never calls setDelay, such as showLoadedScreen or the menu
     * redraws, leaves the timer idle after one draw.
     */
    public void tick() {
        System.out.println("TIMER==" + GameStageEngine.state);
        switch (GameStageEngine.state) {
            case 0:
                this.showLoadScreen();
                break;
            case 1:
                this.animateMap();
                break;
            case 2:
                this.runBattleTick();
                break;
            case 3:
                this.animateTitle();
                break;
            case 4:
                this.showTitleMenu();
                break;
            case 5:
                this.showNewGameQuestion();
                break;
            case 6:
                this.onIdle();
                break;
            case 7:
                this.scrollPrologue();
                break;
            case 8:
                this.advanceLoading();
                break;
            case 9:
                this.showContinue();
                break;
            case 10:
                this.keepTicking();
                break;
            case 11:
                this.showCamp();
                break;
            case 12:
                this.showParty();
                break;
            case 13:
                this.showPanel();
                break;
            case 14:
                this.showMasks();
                break;
            case 15:
                this.showShop();
                break;
            case 16:
                this.showBriefing();
                break;
            case 17:
                this.showGameOver();
                break;
            case 18:
                this.showHeroShop();
                break;
            case 19:
                this.showItemShop();
                break;
            case 20:
                this.showPartyPicker();
                break;
            case 21:
                this.showGameMenu();
                break;
            case 22:
                this.showLeaveQuestion();
                break;
            case 23:
                this.showOptionMenu();
                break;
            case 24:
                this.showHelp();
                break;
            case 25:
                this.refreshView();
                break;
            case 26:
                this.showLoadedScreen();
                break;
            case 27:
                this.closeStage();
                break;
            default:
                break;
        }
    }
    
    private void showLoadedScreen() {
        this.context.getDrawer().drawLoadingScreen(Drawer.battleMode, true);
    }
    
    public void refreshView() {
        this.context.getDrawer().clearScreen();
        this.context.getDrawer().drawBackground();
        this.context.getDrawer().drawNoArchive();
    }
    
    private void showHelp() {
        // drawMenu's second argument picks the menu: 2 for help, 1 for options and 0 for the game
        // menu. The cursor arguments come from selected, slot or target depending on the menu.
        this.context.getDrawer().drawMenu(GameStageEngine.selected, 2, GameStageEngine.slot);
    }
    
    private void showGameOver() {
        this.context.getDrawer().drawFailPage();
    }
    
    private void showOptionMenu() {
        this.context.getDrawer().drawMenu(GameStageEngine.slot, 1, GameStageEngine.target);
    }
    
    private void showLeaveQuestion() {
        this.context.getDrawer().drawStageBackdrop(BattleController.stageProgress.world, BattleController.stageProgress.stage);
        this.context.getDrawer().drawConfirmDialog(0, 3);
    }
    
    private void showGameMenu() {
        this.context.getDrawer().drawMenu(GameStageEngine.selected, 0, GameStageEngine.target);
    }
    
    private void showHeroShop() {
        // The hero shop always lists 6 entries, unlike the party screens, which use the user's
        // partySize.
        this.context.getDrawer().drawMemberList(GameStageEngine.selected, 6, 0, false, false);
        this.context.getDrawer().redrawDialog(Screen.left, false);
    }
    
    private void showPartyPicker() {
        this.context.getDrawer().drawMemberList(GameStageEngine.selected, GameDatabase.userInfo.partySize, 0, false, true);
        this.context.getDrawer().refreshItemView(Screen.left, Screen.optionCount, false);
    }
    
    private void showBriefing() {
        this.context.getDrawer().drawMenuScreen(GameStageEngine.slot);
    }
    
    private void showShop() {
        this.context.getDrawer().drawCharacterPanel(GameStageEngine.subSelected);
    }
    
    private void showMasks() {
        // FrameClock.equipMode picks the layout. Any value other than 0 or 1 draws nothing.
        if (FrameClock.equipMode == 0) {
            this.context.getDrawer().drawMemberList(GameStageEngine.selected, GameDatabase.userInfo.partySize, 0, false, true);
            this.context.getDrawer().refreshLayout(Screen.left, true);
            this.context.getDrawer().drawItemPanel();
        }
        else if (FrameClock.equipMode == 1) {
            this.context.getDrawer().drawStageBackdrop(BattleController.stageProgress.world, BattleController.stageProgress.stage);
            this.context.getDrawer().drawItemPanel();
        }
    }
    
    private void showPanel() {
        // In selectMode 1 the item grid receives step as its second argument, so this state's
        // counter drives the grid.
        if (FrameClock.selectMode == 0) {
            this.context.getDrawer().drawMemberList(GameStageEngine.selected, GameDatabase.userInfo.partySize, 0, false, true);
            this.context.getDrawer().refreshLayout(Screen.left, true);
        }
        else if (FrameClock.selectMode == 1) {
            this.context.getDrawer().drawItemGrid(GameStageEngine.selected, GameStageEngine.step);
            this.context.getDrawer().refreshView(Screen.left + Screen.margin, false);
        }
    }
    
    private void showItemShop() {
        // All three hint modes draw the same item grid and differ only in the side panel. A
        // hintMode outside 0..2 draws nothing.
        if (FrameClock.hintMode == 0) {
            this.context.getDrawer().drawItemGrid(GameStageEngine.selected, GameStageEngine.step);
            this.context.getDrawer().refreshView(Screen.left + Screen.margin, false);
        }
        else if (FrameClock.hintMode == 1) {
            this.context.getDrawer().drawItemGrid(GameStageEngine.selected, GameStageEngine.step);
            this.context.getDrawer().drawInfoLines(false);
        }
        else if (FrameClock.hintMode == 2) {
            this.context.getDrawer().drawItemGrid(GameStageEngine.selected, GameStageEngine.step);
            this.context.getDrawer().refreshItemView(0, Screen.left + Screen.margin, false);
        }
    }
    
    private void showParty() {
        this.context.getDrawer().drawMemberList(GameStageEngine.selected, GameDatabase.userInfo.partySize, 0, false, true);
        this.context.getDrawer().refreshItemView(Screen.left, Screen.optionCount, false);
    }
    
    private void showCamp() {
        this.context.getDrawer().drawMenuScreen(GameStageEngine.slot);
    }
    
    /**
     * Draws nothing and only re-arms a 100 ms delay, so the timer keeps running in the wait state.
     */
    private void keepTicking() {
        this.context.getBallScene().setDelay(null, 100, null);
    }
    
    private void showContinue() {
        // The exit request is consumed once here, and the held key is cleared so it does not act
        // on the dialog.
        if (MainCanvas.exitRequested) {
            MainCanvas.exitRequested = false;
            this.context.getBattleController().clearHeldKey();
        }
        this.context.getDrawer().drawConfirmDialog(Screen.left, 0);
    }
    
    private void scrollPrologue() {
        this.context.getDrawer().drawIntroScreen(GameStageEngine.step);
        // the fire key or the 5 key speeds the timer up
        if (this.context.getBattleController().getHeldKey() == MainCanvas.KEY_FIRE || this.context.getBattleController().getHeldKey() == MainCanvas.KEY_NUM5) {
            // With fire or 5 held, step grows by 6 per tick instead of 1, so the 1000 limit
            // arrives after about 167 ticks instead of 1001.
            GameStageEngine.step = GameStageEngine.step + 5;
        }
        ++GameStageEngine.step;
        // On overflow, step wraps to 0 and a '#' press is dispatched, the key that skips the
        // prologue. Keys are reset only on the other path, so the key state survives the skip.
        if (GameStageEngine.step > 1000) {
            GameStageEngine.step = 0;
            MainCanvas.ready = MainCanvas.exiting;
            // Only a prologue shown while on world 0 sets PlayerStats.savedFlag.
            if (BattleController.stageProgress.world == 0) {
                PlayerStats.savedFlag = 1;
            }
            this.context.getKeyHandler().dispatchKey(0, MainCanvas.KEY_POUND, 0);
        }
        else {
            this.context.getBattleController().updateSecondTick();
        }
    }
    
    /**
     * Does nothing and schedules nothing, so the idle state stops ticking until another start
     * call.
     */
    private void onIdle() {
    }
    
    private void showNewGameQuestion() {
        this.context.getDrawer().clearScreen();
        this.context.getDrawer().drawBackground();
        this.context.getDrawer().drawTitle("\u5f00\u59cb\u65b0\u6e38\u620f\uff0c\r\n\u4f1a\u628a\u6e38\u620f\u6570\u636e\r\n\u521d\u59cb\u5316\uff0c\u91cd\u65b0\r\n\u5f00\u59cb\u5417\uff1f", 0);
        // step climbs to 3 and stays there, while the 100 ms delay keeps redrawing the question
        // each tick.
        ++GameStageEngine.step;
        if (GameStageEngine.step > 3) {
            GameStageEngine.step = 3;
        }
        this.context.getBallScene().setDelay(null, 100, null);
    }
    
    private void showTitleMenu() {
        if (SoundManager.busy) {
            SoundManager.busy = false;
        }
        // step is set to 3 right before the test, so each tick takes the else path.
        GameStageEngine.step = 3;
        if (GameStageEngine.step < 2) {
            this.context.getDrawer().showSelection(GameStageEngine.step, false, 0);
            ++GameStageEngine.step;
            this.context.getBallScene().setDelay(null, 30, null);
        }
        else {
            // Soft keys, the preselected slot and key handler state 3 are set only when the key
            // handler reports it is outside its states.
            if (this.context.getKeyHandler().isOutsideStates()) {
                this.context.setSoftKeys("\u786e\u8ba4", "");
                // A slot below 2 is replaced: it becomes 1 when saved user info loads and has a
                // nonzero round or level, otherwise 0.
                if (GameStageEngine.slot < 2) {
                    if (this.context.getDatabase().loadUserInfo() && (GameDatabase.userInfo.round != 0 || GameDatabase.userInfo.level != 0)) {
                        GameStageEngine.slot = 1;
                    }
                    else {
                        GameStageEngine.slot = 0;
                    }
                }
                this.context.getKeyHandler().setState((byte)3);
            }
            this.context.getDrawer().showSelection(0, true, 1);
            ++GameStageEngine.step;
            if (GameStageEngine.step > 3) {
                GameStageEngine.step = 4;
            }
            this.context.getBallScene().setDelay(null, 50, null);
        }
    }
    
    private void animateTitle() {
        // Each tick draws frame step, then values 27..49 jump back to 19, so frames 20..27 repeat.
        // Only a step already at 50 or more gets past, and then a second delay of 200 ms is
        // requested after the 100 ms one.
        ++GameStageEngine.step;
        this.context.getDrawer().drawStage(GameStageEngine.step);
        this.context.getBallScene().setDelay(null, 100, null);
        if (GameStageEngine.step > 26 && GameStageEngine.step < 50) {
            GameStageEngine.step = 19;
        }
        if (GameStageEngine.step >= 50) {
            this.context.getBallScene().setDelay(null, 200, null);
        }
    }
    
    /**
     * Per-tick game logic. While the battle is paused it returns before any input or bonus handling. A failure
     * while releasing keys is logged and the tick goes on.
     */
    public void runBattleTick() {
        if (MainCanvas.battlePaused) {
            return;
        }
        try {
            this.context.getBattleController().updateSecondPassed();
        }
        catch (final Exception ex) {
            ex.printStackTrace();
            System.out.println("GameStageEngine() Error");
        }
        // The controller steps run each tick in the order timers, second tick, state dispatch,
        // status, before any bonus handling.
        this.context.getBattleController().tickTimers();
        this.context.getBattleController().updateSecondTick();
        this.context.getBattleController().dispatchState();
        this.context.getBattleController().updateStatus();
        // One-time event bonus: only on world 1 stages 1 or 2, while the character's step is 0,
        // with no event triggered and none active, once counter exceeds twice the quota, and then
        // only when seededRandom(0, 10) returns 0. eventTriggered stops it from firing again.
        if (BattleController.stageProgress.world == 1 && (BattleController.stageProgress.stage == 1 || BattleController.stageProgress.stage == 2) && BattleController2.character.step == 0 && PlayerStats.eventTriggered == 0 && BattleController.activeEvents == 0 && BattleController.stageProgress.counter > BattleController.stageProgress.quota * 2 && BallScene.seededRandom(0, 10) == 0) {
            PlayerStats.eventTriggered = 1;
            BattleController.spawnBonus = true;
            BattleController.bonusType = BallScene.seededRandom(1, 3);
        }
        // Score bonus for a count that is a multiple of 10 and above nextBonusScore.
        if (BattleController2.hero.count > BattleController.nextBonusScore && BattleController2.hero.count % 10 == 0) {
            // Weights for bonus types 1..4. weights[4] stays 0. Tier 1 (count/10 == 1) uses
            // 25/25/25/15, tier 2 uses 20 each, and higher tiers use 15/15/15/20.
            final int[] weights = new int[5];
            BattleController.spawnBonus = true;
            // nextBonusScore rises in steps of 10 until it is no longer below count, e.g. 20 with
            // count 30 becomes 30, so the same count cannot fire again.
            while (BattleController2.hero.count > BattleController.nextBonusScore) {
                BattleController.nextBonusScore += 10;
            }
            switch (BattleController2.hero.count / 10) {
                case 1: {
                    weights[2] = 25;
                    weights[1] = 25;
                    weights[0] = 25;
                    weights[3] = 15;
                    break;
                }
                case 2: {
                    weights[2] = 20;
                    weights[1] = 20;
                    weights[0] = 20;
                    weights[3] = 20;
                    break;
                }
                default: {
                    weights[2] = 15;
                    weights[1] = 15;
                    weights[0] = 15;
                    weights[3] = 20;
                    break;
                }
            }
            // weighted roll: each weight the roll survives raises the bonus type by one
            int roll = BallScene.seededRandom(0, 100);
            // Example for tier 1 with roll 60: 60-25=35, 35-25=10, 10-25<0, so bonusType ends at
            // 3. A roll not below the tier's total (90, 80 or 65) passes all four weights and
            // leaves bonusType at 5.
            BattleController.bonusType = 1;
            for (int index = 0; index < 4; index++) {
                roll -= weights[index];
                if (roll < 0) {
                    break;
                }
                ++BattleController.bonusType;
            }
        }
        if (BattleController.bonusCollected) {
            BattleController.bonusCollected = false;
            // Collecting a bonus starts a 256 flash and requests timed sound 13.
            BattleController.flashTimer = 256;
            this.context.getSoundManager().requestSound(13, false, SoundManager.KIND_TIMED, 13);
            final int[] counts = GameDatabase.userInfo.counters; // the masks (stored; equipped in the camp)
            // bonusType starts at 1, so slot = type-1 indexes counts. Each count is capped at
            // 5.
            final int slot = BattleController.bonusType - 1;
            counts[slot] = Math.min(5, counts[slot] + 1);
            // The first unlock sets noticePage, so the reward screen further down opens in this
            // same tick.
            if (PlayerStats.itemUnlocked != 1) {
                PlayerStats.itemUnlocked = 1;
                BallScene.noticePage = 1;
            }
        }
        if (BattleController.spawnBonus) {
            // The bonus item is an 18x18 sprite of kind 't' with no velocity and speed 10. x comes
            // from seededRandom(20, 220) and y from seededRandom(-50, 0), so it starts at or above
            // the top edge. Clearing spawnBonus first makes each request spawn one item.
            final SaveState item = new SaveState();
            BattleController.spawnBonus = false;
            item.spriteId = 83;
            item.frameId = 76;
            item.vx = 0;
            item.vy = 0;
            item.kind = 't';
            item.width = 18;
            item.height = 18;
            item.speed = 10;
            item.x = BallScene.seededRandom(20, 220);
            item.y = BallScene.seededRandom(-50, 0);
            this.context.getSprites().add(item);
        }
        // A pending notice page pauses the battle. saveTimer must run first because startQueued
        // does nothing while active. The page is drawn, keys go to state 0, and state 27 is queued
        // 10 ms later, where closeStage saves again and moves the key handler to state 31. Zeroing
        // noticePage shows the page once.
        if (0 < BallScene.noticePage) {
            this.saveTimer();
            this.context.getDrawer().showPage(BallScene.noticePage);
            this.context.getKeyHandler().setState((byte)0);
            this.startQueued(10, null, (byte)27);
            BallScene.noticePage = 0;
        }
        // One-shot timed sound. soundDueTime is zeroed so the sound plays only once per deadline.
        if (BallScene.soundDueTime != 0L && BallScene.soundDueTime < System.currentTimeMillis()) {
            BallScene.soundDueTime = 0L;
            this.context.getSoundManager().requestSound(13, false, SoundManager.KIND_TIMED, 13);
        }
    }
    
    private void animateMap() {
        // step is passed and then incremented, and the reset at 3 keeps the party panel frames at
        // 0, 1, 2. The controller timers also advance here, and the map redraws every 30 ms.
        this.context.getDrawer().drawPartyPanel(GameStageEngine.step++, GameStageEngine.subSelected);
        this.context.getDrawer().drawPendingInfo(Screen.top, Screen.baseY, false);
        this.context.getDrawer().drawLogo();
        if (GameStageEngine.step == 3) {
            GameStageEngine.step = 0;
        }
        this.context.getBattleController().tickTimers();
        this.context.getBattleController().updateSecondTick();
        this.context.getBallScene().setDelay(null, 30, null);
    }
    
    /**
     * Redraws every 100 ms until the load reports finished. After that no tick is
     * scheduled.
     */
    private void showLoadScreen() {
        // Each tick runs one load step before drawing, so progress advances only while this state
        // keeps ticking.
        this.context.getDrawer().runLoadStep(Drawer.battleMode);
        this.context.getDrawer().drawLoadingScreen(Drawer.battleMode, false);
        if (true == this.context.getDrawer().checkLoadComplete(Drawer.battleMode)) {
            return;
        }
        this.context.getBallScene().setDelay(null, 100, null);
    }
    
    /**
     * loadProgress increments once per tick. When it reaches 100, the stage switches to the title
     * state (3). reset() must come first because startState does nothing while active.
     */
    private void advanceLoading() {
        this.context.getBattleController().tickTimers();
        this.context.getDrawer().drawLoading();
        // At 100 the engine is reset and title state 3 is started with a 300 ms delay, then the
        // image sets and menu sound are loaded, title frame 0 is drawn and the key handler goes to
        // state 0.
        if (Drawer.frameCounter >= 100) {
            this.context.getStageEngine().reset();
            this.context.getStageEngine().startState(300, null, (byte)3);
            this.context.getDrawer().loadGlobalImages();
            this.context.getDrawer().loadIntroImages();
            this.context.getDrawer().loadMainMenuImages(false);
            this.context.getSoundManager().playMenuChoice();
            this.context.getDrawer().loadMaskImages();
            this.context.getDrawer().drawStage(0);
            this.context.getKeyHandler().setState((byte)0);
        }
        // The counter is raised after the check, so the tick that switches to the title leaves it
        // at 101 and asks for the 300 ms delay, matching the title start.
        ++Drawer.frameCounter;
        if (Drawer.frameCounter > 100) {
            this.context.getBallScene().setDelay(null, 300, null);
        }
        else {
            this.context.getBallScene().setDelay(null, 100, null);
        }
    }
    
    /**
     * Stops ticking and keeps the counters for a later restoreTimer, then moves the key handler to
     * state 31.
     */
    void closeStage() {
        this.saveTimer();
        this.context.getKeyHandler().setState((byte)31);
    }
    
    static {
        // At class load the timer is inactive and state is STATE_NONE, so the first startState
        // call arms it.
        GameStageEngine.active = false;
        GameStageEngine.paused = false;
        GameStageEngine.state = STATE_NONE;
        GameStageEngine.subPhase = 0;
        GameStageEngine.listPhase = 0;
        GameStageEngine.boxPhase = 0;
    }
}
