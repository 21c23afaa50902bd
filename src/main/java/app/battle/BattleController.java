/*
 * Runs the battle screens as a state machine that advances one frame per call. dispatchState
 * switches on Stepper.state and hands each frame to a handler: intro, bar fill, battle start,
 * play, stage clear, game over, finish, reload, scripted events, titles, dialog lines, bonus games
 * and world-5 wave changes. Each handler steps through its own localState and then sets the next
 * Stepper.state. A play frame checks win, loss and the clock (checkStoryFrame or
 * checkEndlessFrame), animates the hero (advanceFrame), runs the enemies (createNpcs, runEnemyMove
 * with moveEnemy and the per-kind behaviour methods, removeFinishedEnemies) and draws the HUD.
 * Most state sits in static fields shared with BattleController2.hero and character, so
 * prepareTurn, setStageGoals or startBonusGame must fill it before the frames that read it. The
 * result screens pay rewards, move PlayerStats to the next world and stage, and save through the
 * database before returning to a menu.
 */
package app.battle;

import app.data.BonusTable;
import app.data.Buffers;
import app.data.Entry;
import app.data.Flags;
import app.data.Header;
import app.data.Settings;
import app.data.Shot;
import app.data.Slot;
import stats.PlayerStats;

/**
 * Most fields are public static, so every instance and every other class see the same values. Only
 * a few counters, such as the cycle timers, bars and pooled objects, belong to the instance.
 */
public class BattleController
{

    /**
     * Tells endBonusGame whether to drop the shot shower. Bonus game 2 sets it when its object is
     * knocked below 0 hp and clears it when the object lands. Bonus game 3 sets it on each hit and
     * clears it when the object touches the hero. updateMenuState clears it when the hero wins or
     * dies during a game.
     */
    public static boolean spawnBullets;
    /**
     * Cleared to 0 by restartBattle, together with turn, escaped, spawned and bonusPoints.
     */
    static int stepCount;
    public static int sceneTimer;
    public static int turn;
    /**
     * Holds the value drawn with Randomizer.nextInt(1, 6) each time endBonusGame drops the shower.
     */
    public static int roll;
    public static boolean escaped;
    public static int bonusPoints;
    /**
     * Set by endBonusGame when the shower drops and cleared by restartBattle.
     */
    public static boolean spawned;
    /**
     * Steps of the world-5 endless wave cycle in checkEndlessFrame. 0 waits for remaining to equal
     * stageRound, 1 waits for the field to empty, and 2 up to 16 counts frames before the wave
     * change.
     */
    static int subState;
    /**
     * Only its edge field is read here. Bonus game 4 walks the hero left to edge - 20 and recycles
     * its cursor and slots once they pass edge - 50.
     */
    public static BonusTable bonusTable = new BonusTable();
    /**
     * Data of the current battle: world and stage, quota and remaining, timeLeft, lostCount,
     * goalDistance, counter and finished. handleConfirm replaces it, prepareTurn sets the
     * position, and setStageGoals sets the goals.
     */
    public static Buffers stageProgress = new Buffers();
    /**
     * Progress of the bonus game. step is 1 at the start, then 2 or 3 for later phases, and -1
     * once endBonusGame runs. The other fields are per game; for example value is the countdown in
     * game 1 and the index of the last spawned slot in game 4.
     */
    public static Flags menuState = new Flags();
    /**
     * endBonusGame zeroes its posX, posY or state, depending on which bonus game ends.
     */
    public static Header resultState = new Header();
    /**
     * The moving object of the active bonus game. startBonusGame sets its position, hp, speed and
     * accel for each type, and updateMenuState moves it each frame by its state.
     */
    public static Slot cursor = new Slot();
    /** Training dummy and tutorial state of the tutorial stage. */
    public static app.data.Dummy dummy = new app.data.Dummy();
    public static app.data.Tutorial tutorial = new app.data.Tutorial();
    public static int tutorialStage = 0;
    /** Battle phase and whether the battle loop is running. */
    public static int battlePhase = 0;
    public static boolean battleRunning = false;
    public static boolean paused = false;
    public static boolean locked = false;
    public static boolean altMode = false;
    public static boolean resumeFlag = false;
    public static boolean canSave = false;
    public static int difficulty = 0;
    public static int selected = 0;
    public static int lastSide = 0;
    public static int timeLeft = 0;
    public static int switchDelay = 0;
    public static int enabledFlag = 0;
    public static int speedBonusCounter = 0;
    /** Hero action and input hold/charge set by the ball scene. */
    public static int actionId = 0;
    public static int inputHold = 0;
    public static int inputCharge = 0;
    public static int subTicks = 0;
    /** Cursor saved when the item menu is left, restored when it is reopened. */
    public static int savedSlot = 0;
    public static int savedPos = 0;
    public static int savedIndex = 0;
    /** Ending animation request. */
    public static boolean endAnimActive = false;
    public static int endAnimFlag = 0;
    /** Skill state of the tutorial. */
    public static boolean skillHit = false;
    public static boolean skillCharged = false;
    /** Bonus items: spawn request, type 1..5, collected flag and the next score threshold. */
    public static boolean spawnBonus = false;
    public static int bonusType = 1;
    public static boolean bonusCollected = false;
    public static int nextBonusScore = 0;
    public static int activeEvents = 0;
    /** Screen flash after a bonus (timer counts down from 256). */
    public static int flashTimer = 0;
    public static int flashAlpha = 0;
    public static int flashType = 0;
    /** HUD state of the battle screens. */
    public static boolean areaCleared = false;
    public static int auraMode = 0;
    public static boolean hidden = false;
    public static boolean hudHidden = false;
    public static boolean hudLocked = false;
    public static int mapMode = 0;
    public static int scoreMode = 0;
    public static int scoreValue = 0;
    public static boolean showScore = false;
    /** Bonus game: hit flags of the two sprites, x of the dialog sprites, hero slot sent on a hit. */
    public static boolean leftHit = false;
    public static boolean rightHit = false;
    public static int dialogX = 0;
    public static int heroSlot = 0;
    /**
     * Enemies of bonus game 4. State -1 marks a free entry that spawnEnemy may reuse, 2 one in
     * contact with the hero, 3 one knocked out, and 5 one to be freed.
     */
    public static Slot slots[] = new Slot[10];
    /**
     * Six entries, one for each x that is a multiple of 40 from 0 to 200, matched against 'B'
     * shots. prepareTurn and finishStage zero all six, and enemyDefault zeroes the entry of the
     * shot it removes.
     */
    static byte sideBytes[] = new byte[6];
    /**
     * When set, the next play frame skips the enemy phase once and clears the flag again.
     */
    static boolean cancelled;
    /**
     * Raised by prepareTurn, both battle starts, spendContinue, endBonusGame and some bonus-game
     * steps. Lowered by startBonusGame and reset.
     */
    public static boolean pending;
    /**
     * False until a battle start has run. restartBattle uses it to choose between the intro (first
     * time) and play. flushQueue clears it.
     */
    boolean started;
    /**
     * Chosen by finishStage after the last stage of a world or the ending. reloadStage then
     * returns to the main menu instead of the item screen.
     */
    public static boolean skipMode = false;
    /**
     * Set by finishStage for ordinary stages. reloadStage then reopens the item menu at the saved
     * cursor and clears the flag.
     */
    public static boolean itemRequested;
    public static int savedFirst;
    public static int savedSecond;
    public static int savedThird;
    /**
     * 0 for story battles and 1 for endless ones (see MODE_STORY and MODE_ENDLESS). It picks the
     * start, frame-check, clear and dialog handlers.
     */
    public static int gameMode;
    /**
     * Frames since the seconds reading last changed. incrementCounter zeroes it whenever
     * secondPassed is 1.
     */
    int frameTicks;
    int secondPassed;
    /**
     * Last reading seen by updateSecondPassed. It starts at 0, which currentSecond never returns
     * (it gives 1..10), so the first call always reports a change.
     */
    long lastSecond;
    /**
     * While the hero is buffed, advanceFrame cycles it 0, 1, 2, 0. timerOpen restarts it at 0.
     */
    static int blinkIndex;
    /**
     * HP bar width 0..59 from scaleX. fillBars grows it toward its target, and updateStatus and
     * spendContinue recompute it.
     */
    int hpBar;
    /**
     * EXP bar width 0..49 from scaleY, kept up to date by applyExp and updateStatusBars.
     */
    int expBar;
    /**
     * Distance walked. runWalk adds 2 per frame, and world 4 compares it with
     * stageProgress.goalDistance for wins, the scroll and canAct.
     */
    static int travel;
    /**
     * Set to 0 when bonus game 4 starts and to 1 when it ends.
     */
    int slotCursor;
    int combo;
    static int kills;
    int speedCounter;
    boolean lockInput;
    /**
     * advanceFrame adds tickStep + mode * 20 each frame. It returns to 0 only when it equals mode
     * * 12 exactly; the battle starts also zero it.
     */
    long accumTime;
    /**
     * True while a bonus game runs. The play frame then calls runBonusGame and draws the event,
     * and runEnemyPhase stops creating NPCs.
     */
    public static boolean spawnPending;
    /**
     * The currentSecond reading that last took a unit off timeLeft, so the clock drops at most
     * once per change of reading.
     */
    int lastTick;
    /**
     * Active bonus game 1..4. It is -1 after endBonusGame and 0 after reset. runEnemyPhase spawns
     * random bonuses only when it is outside 1..4.
     */
    public static int battleType;
    /**
     * Step within the current Stepper.state handler. Most handlers start at 1 and set it back to 1
     * before handing over. showStoryLine also uses it as the 1-based line number.
     */
    public static int localState;
    /**
     * Selects the handler runEvent calls, one of the EVENT_ constants. It is 0 once an event ends.
     */
    static int subPhase;
    /**
     * Zeroed at the start of each play frame, on a win and at the start of bonus games 2 to 4.
     */
    public static int roundCounter;
    /**
     * Frames left before advanceFrame releases GameObjects.locked. It counts only while the lock
     * is set.
     */
    static int doTimer;
    /**
     * Frames left of the buff. timerOpen sets it, and advanceFrame counts it down and clears
     * buffed at 0.
     */
    static int extraTimer;
    /**
     * Zeroed when the buff runs out and by restartBattle.
     */
    static int shakeValue;
    /**
     * Counted down by one per advanceFrame until it reaches 0. restartBattle zeroes it.
     */
    public static int hitTimer;
    /**
     * Number of changes in the seconds reading counted by updateSecondTick; getStepCount returns
     * it.
     */
    int elapsedSeconds;
    long lastCountedSecond;
    /**
     * Bar of bonus game 1. It grows by 7 per frame while menuState.timer is 1 and moveLock is 0,
     * and returns to 70 while the cursor is in state 2.
     */
    public static int barPosition;
    /**
     * True while barPosition lies from GameFlags.targetRight - 3 to targetRight + 10. For example,
     * with targetRight 150 the bar counts as in the zone from 147 to 160.
     */
    public static boolean hitZone;
    public static boolean readyFlag;
    public static boolean debugFlag;
    private int phase;
    /**
     * The bar of bonus game 1 moves only while this is 0.
     */
    int moveLock;
    public static int scrollX;
    /**
     * Last key pressed. 255 means no key; it is set by a release or by clearHeldKey. runEnding
     * reads it for fast-forward.
     */
    public static int heldKey;
    /**
     * cycleN counts 0..N-1, advanced by tickTimers and read through getTimer. For example, cycle3
     * goes 1, 2, 0, 1 over successive ticks.
     */
    int cycle2;
    int cycle3;
    int cycle4;
    int cycle5;
    int cycle6;
    int cycle7;
    int cycle8;
    int cycle9;
    int cycle10;
    int cycle11;
    int cycle12;
    int cycle13;
    /**
     * Decimal digits written by buildDigits, ones digit first, with -1 for leading places past the
     * number.
     */
    int digits[] = new int[11];
    /**
     * Frame counter of the result screens. It starts at 0 with sound on or at 7 with sound off. It
     * counts the wait up to 10 and then the tally panel past 10.
     */
    public static int tallyCount = 0;
    /**
     * Frames the filled bars are shown before fillBars moves on to STATE_START.
     */
    public static int introFrames = 0;
    /**
     * Gold paid by runStageClear: 500 plus 100 for each stage counted from world 1 stage 1.
     */
    static int rewardMoney;
    /**
     * Reward kind drawn by runStageClear. Draws 1 and 4 become 1, and 2 and 3 give their own
     * items.
     */
    static int rewardType;
    /**
     * Number of reward packs. Each pack adds 2 to the chosen item count, which is capped at 10.
     */
    static int rewardCount;
    final int levelThresholds[] = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 170, 180, 190, 200, 210,
            220, 230, 240, 250};
    final int itemTable[][] = {{0, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0},
            {0, 25, 30, 40, 50, 0, 25, 30, 40, 50, 0, 0, 0, 0, 0, 200, 500, 700, 0, 0},
            {0, 1, 1, 1, 1, 0, 40, 50, 60, 70, 30, 40, 50, 55, 60, 30, 40, 50, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0}};
    /**
     * Settings objects handed out by getOrCreatePool for kind 0, slots 1 to 4. reset and clearRefs
     * set them to null, and allocRefs refills them.
     */
    Settings settingsA;
    Settings settingsB;
    Settings settingsC;
    Settings settingsD;
    /**
     * Shot objects handed out by getOrCreatePool for kind 1, slots 1 to 4. moveEnemy borrows slot
     * 1 and enemyDefault slot 2.
     */
    Shot shotA;
    Shot shotB;
    Shot shotC;
    Shot shotD;
    /**
     * poolUsed[kind][slot] is 1 while that pooled object is out. getOrCreatePool refuses a taken
     * slot and releasePool frees it.
     */
    int poolUsed[][] = new int[2][11];
    /**
     * World-5 wave number. prepareTurn sets it to 1 in world 5, and checkEndlessFrame adds 1 at
     * the end of each wave. Its low two bits choose the wave's end condition.
     */
    static int stageRound;
    /**
     * Endless speed level. checkEndlessFrame sets it to min(10, remaining / 150 + 1), and
     * runWaveTransition adds 1 when the four-wave cycle starts over.
     */
    static int speedLevel;
    /**
     * Highest travel / 20 already counted, so each 20 units of travel add a point to the world-4
     * counter only once.
     */
    int travelPoints;
    /**
     * Read by checkStoryFrame on a win. When false the stage ends at once; when true the victory
     * shower runs first.
     */
    static boolean dialogOpen;
    /**
     * Set while the victory shower runs. It is cleared when the shower ends, and by
     * runWaveTransition, restartBattle and both battle starts.
     */
    static boolean showerActive = false;
    /**
     * Shower rounds left. The shower ends when a decrement takes it below 0, which is the sixth
     * round when it starts at 5.
     */
    static int loopCount;
    static int loopOffset;
    /**
     * Frames left in the current shower round. Each round counts 10 down to -1, which takes 11
     * frames.
     */
    int timer;
    /**
     * The canvas that owns the drawer, sound manager, stage engine, key handler, scene and sprite
     * helpers used everywhere here.
     */
    private MainCanvas game;
    /**
     * Set just before a result screen redraws by running one play frame, so that frame's checkEnd
     * returns 0 instead of opening the continue dialog.
     */
    private static boolean skipEvent = false;
    /**
     * Values of Stepper.state that dispatchState switches on.
     */
    public static final int STATE_INIT = 0;
    public static final int STATE_INTRO = 1;
    public static final int STATE_FILL_BARS = 2;
    public static final int STATE_START = 3;
    public static final int STATE_PLAY = 4;
    public static final int STATE_CLEAR = 5;
    public static final int STATE_GAME_OVER = 6;
    public static final int STATE_FINISH = 7;
    public static final int STATE_RELOAD = 8;
    public static final int STATE_EVENT = 9;
    public static final int STATE_TITLE = 16;
    public static final int STATE_DIALOG = 17;
    public static final int STATE_SAVE = 18;
    public static final int STATE_BONUS = 19;
    public static final int STATE_WAVE = 20;
    public static final int STEP_1 = 1;
    public static final int STEP_2 = 2;
    public static final int STEP_3 = 3;
    public static final int STEP_4 = 4;
    public static final int STEP_5 = 5;
    public static final int STEP_6 = 6;
    public static final int STEP_7 = 7;
    public static final int STEP_8 = 8;
    public static final int STEP_9 = 9;
    public static final int STEP_10 = 10;
    public static final int STEP_11 = 11;
    public static final int STEP_12 = 12;
    public static final int STEP_13 = 13;
    public static final int STEP_14 = 14;
    public static final int STEP_15 = 15;
    public static final int STEP_16 = 16;
    public static final int STEP_17 = 17;
    public static final int STEP_18 = 18;
    public static final int STEP_19 = 19;
    public static final int STEP_20 = 20;
    public static final int STEP_21 = 21;
    public static final int STEP_22 = 22;
    /**
     * Values of subPhase that runEvent switches on.
     */
    public static final int EVENT_ENTER = 1;
    public static final int EVENT_WALK = 2;
    public static final int EVENT_EXIT = 3;
    public static final int EVENT_ENDING = 4;
    public static final int EVENT_EXTRA = 5;
    public static final char ACTION_A = 'A';
    public static final char ACTION_B = 'B';
    public static final char ACTION_M = 'M';
    public static final char ACTION_L = 'L';
    public static final char ACTION_D = 'D';
    public static final char ACTION_R = 'R';
    public static final char ACTION_W = 'W';
    public static final char ACTION_J = 'J';
    public static final char ACTION_Z = 'Z';
    public static final char ACTION_S = 'S';
    public static final char ACTION_V = 'V';
    public static final char ACTION_N = 'N';
    public static final char ACTION_T = 'T';
    public static final char ACTION_C = 'C';
    public static final char ACTION_X = 'X';
    public static final char ACTION_1 = '1';
    public static final char ACTION_2 = '2';
    public static final char ACTION_3 = '3';
    public static final char ACTION_Y = 'Y';
    public static final char ACTION_K = 'K';
    public static final char ACTION_E = 'E';
    public static final char ACTION_O = 'O';
    public static final char ACTION_G = 'G';
    public static final char ACTION_LOWER_B = 'b';
    public static final char KIND_A = 'A';
    public static final char KIND_V = 'V';
    public static final char KIND_F = 'F';
    public static final char KIND_C = 'C';
    public static final char KIND_S = 'S';
    public static final char KIND_G = 'G';
    public static final char KIND_T = 'T';
    public static final char KIND_Q = 'Q';
    public static final char KIND_U = 'U';
    public static final char KIND_X = 'X';
    public static final char KIND_B = 'B';
    public static final char KIND_E = 'E';
    public static final char KIND_M = 'M';
    public static final char KIND_D = 'D';
    public static final char KIND_N = 'N';
    public static final char KIND_P = 'P';
    public static final char KIND_J = 'J';
    public static final char KIND_H = 'H';
    public static final char KIND_LOWER_T = 't';
    /**
     * drawBattleHud wraps GameObjects.shift back to 0 once it equals this value, after drawing it.
     */
    public static final int SHIFT_LIMIT = 14;
    public static final int TITLE_LIMIT = 14;
    public static final int LINE_LIMIT = 7;
    public static final int LEVEL_EASY = 1;
    public static final int LEVEL_NORMAL = 2;
    public static final int LEVEL_HARD = 3;
    /**
     * Same numbers as the STATE_ constants of the same names.
     */
    public static final int OLD_STATE_INTRO = 1;
    public static final int OLD_STATE_FILL_BARS = 2;
    public static final int OLD_STATE_START = 3;
    public static final int OLD_STATE_PLAY = 4;
    public static final int OLD_STATE_CLEAR = 5;
    public static final int OLD_STATE_GAME_OVER = 6;
    public static final int OLD_STATE_FINISH = 7;
    public static final int OLD_STATE_RELOAD = 8;
    public static final int OLD_STATE_EVENT = 9;
    public static final int OLD_STATE_TITLE = 16;
    public static final int OLD_STATE_DIALOG = 17;
    /**
     * Values of gameMode.
     */
    public static final int MODE_STORY = 0;
    public static final int MODE_ENDLESS = 1;
    public static final int WORLD_COUNT = 5;
    public static final int WORLD_1 = 1;
    public static final int WORLD_2 = 2;
    public static final int WORLD_3 = 3;
    public static final int WORLD_4 = 4;
    public static final int WORLD_5 = 5;
    public static final int STAGE_COUNT = 5;
    public static final int LAST_STAGE = 5;
    public static final int BONUS_SLOTS = 2;
    public static final int BONUS_ROWS = 2;
    public static final int ITEM_LIMIT = 5;
    public static final int ITEM_TYPES = 5;
    /**
     * Set when the victory shower ends, so checkStoryFrame returns at its top, with the clock
     * stopped, until restartBattle clears it.
     */
    private static boolean noCheck = false;

    /**
     * slots is static, so each new controller replaces all ten Slot objects that bonus game 4
     * indexes.
     */
    public BattleController(MainCanvas game)
    {
        this.game = game;
        for (int i = 0; i < 10; i++)
        {
            slots[i] = new Slot();
        }

    }

    /**
     * Returns the battle's instance counters and several static counters to zero. It drops the
     * pooled objects and clears the shared cache, sideBytes, digits and pool marks. heldKey
     * becomes 0 here, not the 255 that marks no key.
     */
    public void reset()
    {
        cancelled = false;
        pending = false;
        started = false;
        gameMode = 0;
        frameTicks = 0;
        secondPassed = 0;
        lastSecond = 0L;
        hpBar = 0;
        expBar = 0;
        travel = 0;
        combo = 0;
        kills = 0;
        speedCounter = 0;
        lockInput = false;
        accumTime = 0L;
        spawnPending = false;
        lastTick = 0;
        battleType = 0;
        localState = 0;
        subPhase = 0;
        roundCounter = 0;
        blinkIndex = 0;
        doTimer = 0;
        extraTimer = 0;
        elapsedSeconds = 0;
        lastCountedSecond = 0L;
        phase = 0;
        heldKey = 0;
        cycle2 = 0;
        cycle3 = 0;
        cycle4 = 0;
        cycle5 = 0;
        cycle6 = 0;
        cycle7 = 0;
        cycle8 = 0;
        cycle9 = 0;
        cycle10 = 0;
        cycle11 = 0;
        cycle12 = 0;
        cycle13 = 0;
        settingsA = null;
        settingsB = null;
        settingsC = null;
        settingsD = null;
        shotA = null;
        shotB = null;
        shotC = null;
        shotD = null;
        stageRound = 0;
        speedLevel = 0;
        // Clears the eight entries 0..7 of GameFlags.cache.
        for (int i = 0; i <= 7; i++)
        {
            GameFlags.cache[i] = null;
        }

        for (int i = 0; i <= 5; i++)
        {
            sideBytes[i] = 0;
        }

        for (int i = 0; i <= 10; i++)
        {
            digits[i] = 0;
        }

        // Marks every slot of both pool kinds as free, so getOrCreatePool can hand the objects out
        // again.
        for (int i = 0; i <= 10; i++)
        {
            poolUsed[0][i] = 0;
            poolUsed[1][i] = 0;
        }

    }

    /**
     * Asks the sound manager to carry out its pending work. It is called before sprite loads, menu
     * changes and unloading.
     */
    public void flush()
    {
        game.getSoundManager().flushPending();
    }

    /**
     * Drops the pooled objects and the sprite and effect lists. Loops that call
     * ResourceLoader.sprites.elementAt need those lists rebuilt before they run again.
     */
    public void clearRefs()
    {
        settingsA = null;
        settingsB = null;
        settingsC = null;
        settingsD = null;
        shotA = null;
        shotB = null;
        shotC = null;
        shotD = null;
        ResourceLoader.sprites = null;
        ResourceLoader.effects = null;
    }

    /**
     * Builds a new object for each pool field and frees slots 0..3 of both kinds. Slot 4 keeps
     * whatever mark it had.
     */
    public void allocRefs()
    {
        settingsA = new Settings();
        settingsB = new Settings();
        settingsC = new Settings();
        settingsD = new Settings();
        shotA = new Shot();
        shotB = new Shot();
        shotC = new Shot();
        shotD = new Shot();
        for (int i = 0; i <= 3; i++)
        {
            poolUsed[0][i] = 0;
            poolUsed[1][i] = 0;
        }

    }

    /**
     * Chooses between a new game and a resume after the database load. A failed load, or saved
     * world 0 with stage 0, starts a new game. Any other saved world opens the menu screen with
     * its images and music.
     */
    public void handleConfirm()
    {
        // A new Buffers object, so nothing from an earlier battle carries into the next one.
        stageProgress = new Buffers();
        boolean loaded = game.getDatabase().load();
        if (!loaded)
        {
            GameFlags.cameraX = 0;
            GameFlags.cameraY = 0;
            // The bonus seed becomes a fresh random value from calcBonus.
            GameFlags.bonusSeed = calcBonus(GameFlags.bonusSeed);
            game.getStageEngine().reset();
            game.setSoftKeys("\u786E\u8BA4", Strings.BACK);
            game.getKeyHandler().enterState((byte)28);
            // The new-game path: key state 28, then stage-engine state 10.
            game.getStageEngine().startState(10, null, (byte)25);
        }
        else
        {
            // Copies the saved world and stage into the battle data before the switch reads them.
            stageProgress.world = PlayerStats.world;
            stageProgress.stage = PlayerStats.stage;
            MainCanvas.origin = MainCanvas.originGame;
            switch (stageProgress.world)
            {
            // World 0 with stage 0 takes the same new-game steps as a failed load. World 0 with
            // any other stage leaves the switch with nothing more done.
            case 0:
                if (stageProgress.stage != 0)
                {
                    break;
                }
                GameFlags.cameraX = 0;
                GameFlags.cameraY = 0;
                GameFlags.bonusSeed = calcBonus(GameFlags.bonusSeed);
                game.setSoftKeys("\u786E\u8BA4", Strings.BACK);
                game.getKeyHandler().enterState((byte)28);
                game.getStageEngine().startState(10, null, (byte)25);
                break;

            // Any saved world from 1 up: it releases the main-menu images and sound, loads the
            // menu images and music, and enters key state 9 with engine state 100/11. reloadStage
            // uses the same pair for its plain menu.
            default:
                game.getDrawer().clearMainMenuImages();
                game.getSoundManager().stopAll();
                game.getSoundManager().loadStartSounds();
                flush();
                game.getSoundManager().reset();
                game.getStageEngine().reset();
                game.getDrawer().loadBojinImages();
                game.getDrawer().drawMenuScreen(GameStageEngine.slot);
                game.getSoundManager().requestSound(0, true, SoundManager.KIND_REPEAT, 0);
                // Randomizer.modeA is set to 3 before the menu opens.
                Randomizer.modeA = 3;
                game.setSoftKeys("\u786E\u8BA4", "\u8FD4\u56DE");
                game.getKeyHandler().enterState((byte)9);
                game.getStageEngine().startState(100, null, (byte)11);
                break;
            }
        }
    }

    /**
     * Returns a fresh random value from Randomizer.nextInt(0, 16); the argument seed is not read.
     */
    public int calcBonus(int seed)
    {
        return Randomizer.nextInt(0, 16);
    }

    public int getPhase()
    {
        return phase;
    }

    public void setPhase(int phase)
    {
        this.phase = phase;
    }

    /**
     * Event 0 (key pressed) stores keyCode as the held key, event 1 (released) sets 255, which no key
     * has, and any other event leaves it unchanged. The extra argument is not used.
     */
    public synchronized void setHeldKey(int event, int keyCode, int extra)
    {
        if (event == 0)
        {
            heldKey = keyCode;
        } else
        if (event == 1)
        {
            heldKey = 255;
        }
    }

    /**
     * 255 is the same no-key value that a release event stores.
     */
    public void clearHeldKey()
    {
        heldKey = 255;
    }

    public int getHeldKey()
    {
        return heldKey;
    }

    /**
     * Advances all twelve cycle counters by one. Each wraps to 0 on reaching its period, so cycleN
     * stays within 0..N-1.
     */
    public void tickTimers()
    {
        cycle2++;
        cycle3++;
        cycle4++;
        cycle5++;
        cycle6++;
        cycle7++;
        cycle8++;
        cycle9++;
        cycle10++;
        cycle11++;
        cycle12++;
        cycle13++;
        if (cycle2 >= 2)
        {
            cycle2 = 0;
        }
        if (cycle3 >= 3)
        {
            cycle3 = 0;
        }
        if (cycle4 >= 4)
        {
            cycle4 = 0;
        }
        if (cycle5 >= 5)
        {
            cycle5 = 0;
        }
        if (cycle6 >= 6)
        {
            cycle6 = 0;
        }
        if (cycle7 >= 7)
        {
            cycle7 = 0;
        }
        if (cycle8 >= 8)
        {
            cycle8 = 0;
        }
        if (cycle9 >= 9)
        {
            cycle9 = 0;
        }
        if (cycle10 >= 10)
        {
            cycle10 = 0;
        }
        if (cycle11 >= 11)
        {
            cycle11 = 0;
        }
        if (cycle12 >= 12)
        {
            cycle12 = 0;
        }
        if (cycle13 >= 13)
        {
            cycle13 = 0;
        }
    }

    /**
     * Returns the counter with period 2 to 13. Any other period gives 0.
     */
    public int getTimer(int period)
    {
        switch (period)
        {
        case 2:
            return cycle2;

        case 3:
            return cycle3;

        case 4:
            return cycle4;

        case 5:
            return cycle5;

        case 6:
            return cycle6;

        case 7:
            return cycle7;

        case 8:
            return cycle8;

        case 9:
            return cycle9;

        case 10:
            return cycle10;

        case 11:
            return cycle11;

        case 12:
            return cycle12;

        case 13:
            return cycle13;
        }
        return 0;
    }

    /**
     * Sets up a new battle turn. It reads world and stage from the user info's round and level,
     * zeroes the bars, travel, combo and kill counters, and places the markers around the hero. It
     * must run before the intro, since the intro and fill states draw from this data.
     */
    public void prepareTurn()
    {
        flush();
        for (int i = 0; i <= 5; i++)
        {
            sideBytes[i] = 0;
        }

        // The position comes from the saved user info here, not from PlayerStats as in
        // handleConfirm.
        stageProgress.world = GameDatabase.userInfo.round;
        stageProgress.stage = GameDatabase.userInfo.level;
        lastTick = 0;
        hpBar = 0;
        expBar = 0;
        pending = true;
        cancelled = false;
        started = false;
        GameObjects.shift = 0;
        ResourceLoader.spawnCounter = 0;
        travel = 0;
        travelPoints = 0;
        phase = 0;
        combo = 0;
        kills = 0;
        speedCounter = 5;
        lockInput = false;
        spawnPending = false;
        blinkIndex = 0;
        skipMode = false;
        // Handlers that start from localState 1 begin cleanly after this.
        localState = 1;
        // Markers are measured from the hero's body, hero.x + xOffset. With x 100 and xOffset 10,
        // markerX is 110, markerLeft 109 and markerRight 143.
        GameFlags.markerX = BattleController2.hero.x + BattleController2.character.xOffset;
        GameFlags.markerLeft = (BattleController2.hero.x + BattleController2.character.xOffset) - 1;
        GameFlags.markerRight = BattleController2.hero.x + BattleController2.character.xOffset + 33;
        stageRound = 0;
        speedLevel = 1;
        // World 5 starts at wave 1. startEndlessBattle then sets the quota to stageRound - 1,
        // which is 0.
        if (stageProgress.world == 5)
        {
            stageRound = 1;
        }
    }

    /**
     * Maps value out of max onto a 0..59 bar; for example hp 50 of maxHp 100 gives 29. max must be
     * non-zero or the division throws. The bar can exceed 59 when value is greater than max.
     */
    public int scaleX(int value, int max)
    {
        return value * 59 / max;
    }

    /**
     * Maps value out of max onto a 0..49 bar. For example, exp 30 of 60 gives 30 * 49 / 60 = 24.
     * max must not be 0, or the division throws.
     */
    public int scaleY(int value, int max)
    {
        return value * 49 / max;
    }

    /**
     * Runs one frame of the current state. Handlers change Stepper.state for the next frame, and
     * values with no case leave it unchanged.
     */
    public void dispatchState()
    {
        switch (Stepper.state)
        {
        case STATE_INIT:
            // The init state goes straight to the stage title.
            Stepper.state = STATE_TITLE;
            break;

        case STATE_INTRO:
            showIntro();
            break;

        case STATE_FILL_BARS:
            fillBars();
            break;

        case STATE_START:
            // subState drives the world-5 wave cycle in checkEndlessFrame, so it must start at 0 for each
            // battle.
            subState = 0;
            if (gameMode == 0)
            {
                startStoryBattle();
            }
            if (gameMode == 1)
            {
                startEndlessBattle();
            }
            break;

        case STATE_PLAY:
            roundCounter = 0;
            // BallScene.busy stays true while the play frame runs. It is lowered at the end only
            // if the frame left STATE_PLAY.
            BallScene.busy = true;
            // When the key handler has left its play states, it is put back in state 20 and the
            // engine restarted before the frame goes on.
            if (game.getKeyHandler().isOutsideStates())
            {
                game.getKeyHandler().changeState((byte)20);
                game.getStageEngine().startState(100, null, (byte)2);
                game.repaint();
            }
            game.getScene().update();
            game.getScene().scroll();
            Randomizer.locked = false;
            game.getDrawer().drawStageBackdrop(stageProgress.world, stageProgress.stage);
            Randomizer.locked = true;
            // Clouds move 3 pixels left per frame and wrap from -40 to 240. A cloud at 200 takes
            // 80 frames to reach -40 and then jumps to 240.
            GameFlags.cloud1X -= 3;
            GameFlags.cloud2X -= 3;
            if (GameFlags.cloud1X <= -40)
            {
                GameFlags.cloud1X = 240;
            }
            if (GameFlags.cloud2X <= -40)
            {
                GameFlags.cloud2X = 240;
            }
            game.getScene().updateClouds();
            if (gameMode == 0)
            {
                // Story battles show the castle scroll and distance marker only in world 4 stages
                // 1 to 3. The endless branch below shows them in every world-4 battle.
                if (stageProgress.world == 4 && stageProgress.stage < 4)
                {
                    game.getDrawer().drawCastleScroll(travel, false);
                    game.getDrawer().drawDistanceMarker(travel, stageProgress.goalDistance);
                }
                // checkStoryFrame always returns true, so the frame body always runs. It is called
                // for its side effects: the timer, the win and loss transitions, and the victory
                // shower.
                if (checkStoryFrame())
                {
                    // hero.timer 1, which bonus game 2 sets while it walks the hero, keeps this
                    // stand pose from overriding that walk.
                    if (BattleController2.hero.timer != 1)
                    {
                        game.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'S', BattleController2.hero.side, 0);
                    }
                    markEnemyFlags();
                    // During step 2 of bonus game 1 the hero's frame advance stops. At every other
                    // time it runs.
                    if (battleType != 1 || menuState.step != 2)
                    {
                        advanceFrame();
                    }
                    // While a bonus game runs, its logic and drawing take part in the normal play
                    // frame.
                    if (spawnPending)
                    {
                        runBonusGame(battleType);
                    }
                    game.getScene().updateHero();
                    game.getScene().updateItems();
                    game.getScene().checkHits();
                    // cancelled skips the enemy phase and its counters for this frame only; the
                    // flag is cleared here.
                    if (!cancelled)
                    {
                        runEnemyPhase();
                        game.getScene().sortLayers();
                        // Argument 0 tells the counter drawing it is a story battle. The endless
                        // branch passes 1.
                        game.getDrawer().drawTopCounters(0);
                        game.getScene().update();
                    } else
                    {
                        cancelled = false;
                    }
                    game.getScene().updateShots();
                    game.getScene().updateEffects();
                    game.getScene().updateCamera();
                    game.getScene().sortLayers();
                    drawBattleHud();
                }
            } else
            if (gameMode == 1)
            {
                if (stageProgress.world == 4)
                {
                    game.getDrawer().drawCastleScroll(travel, false);
                    game.getDrawer().drawDistanceMarker(travel, stageProgress.goalDistance);
                }
                // checkEndlessFrame also always returns true. It is called for its timer, wave and
                // spawn-rate updates.
                if (checkEndlessFrame())
                {
                    if (BattleController2.hero.timer != 1)
                    {
                        game.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'S', BattleController2.hero.side, 0);
                    }
                    markEnemyFlags();
                    if (battleType != 1 || menuState.step != 2)
                    {
                        advanceFrame();
                    }
                    if (spawnPending)
                    {
                        runBonusGame(battleType);
                    }
                    game.getScene().updateHero();
                    game.getScene().updateItems();
                    game.getScene().checkHits();
                    if (!cancelled)
                    {
                        runEnemyPhase();
                        game.getScene().sortLayers();
                        game.getDrawer().drawTopCounters(1);
                        game.getScene().update();
                    } else
                    {
                        cancelled = false;
                    }
                    game.getScene().updateShots();
                    game.getScene().updateEffects();
                    game.getScene().updateCamera();
                    game.getScene().sortLayers();
                    drawBattleHud();
                }
            }
            game.getScene().update();
            // GameObjects.showHud is true only while the hero's shape is 65 ('A').
            if (BattleController2.hero.shape == 65)
            {
                GameObjects.showHud = true;
            } else
            {
                GameObjects.showHud = false;
            }
            drawMoney();
            // checkEnd returns 1 when it has opened the continue dialog with its own queued engine
            // state. The frame delay below is then skipped.
            int continueShown = checkEnd();
            if (Randomizer.forced || spawnPending)
            {
                game.getDrawer().drawEvent();
            }
            game.getScene().render();
            if (Stepper.state != STATE_PLAY)
            {
                BallScene.busy = false;
            }
            // The frame delay follows MainCanvas.mode: 100 for -1, 150 for 0 and 200 otherwise.
            // timerOpen divides 10000 by the same numbers.
            if (continueShown == 0)
            {
                switch (MainCanvas.mode)
                {
                case -1:
                    game.getStageEngine().sendToView(null, 100, null);
                    break;

                case 0:
                    game.getStageEngine().sendToView(null, 150, null);
                    break;

                default:
                    game.getStageEngine().sendToView(null, 200, null);
                    break;
                }
            }
            break;

        // Story battles go to runStageClear and endless ones to runEndlessResult. Both use the
        // same localState steps 1, 10 and 2.
        case STATE_CLEAR:
            if (gameMode == 0)
            {
                runStageClear();
            }
            if (gameMode == 1)
            {
                runEndlessResult();
            }
            break;

        case STATE_GAME_OVER:
            runGameOver();
            break;

        case STATE_FINISH:
            finishStage();
            break;

        case STATE_RELOAD:
            reloadStage();
            break;

        case STATE_EVENT:
            runEvent();
            break;

        case STATE_TITLE:
            showStageTitle();
            break;

        case STATE_DIALOG:
            if (gameMode == 0)
            {
                showStoryLine();
            }
            if (gameMode == 1)
            {
                showEndlessLine();
            }
            break;

        case STATE_SAVE:
            saveAndReturn();
            break;

        // Bonus state without the enemy phase. It draws backdrop and HUD, clears the hero's
        // actions, then poses the hero for each type and runs updateMenuState. Type 2 also pins
        // hero.x at 50 every frame, and type 4 adds the castle scroll.
        case STATE_BONUS:
            BallScene.busy = true;
            game.getDrawer().drawStageBackdrop(stageProgress.world, stageProgress.stage);
            game.getDrawer().drawHud(stageProgress.world, stageProgress.stage, hpBar, expBar, GameObjects.shift, ResourceLoader.level);
            game.getHeroController().clearActions();
            if (battleType == 1)
            {
                updateMenuState();
            } else
            if (battleType == 2)
            {
                if (BattleController2.hero.timer != 1)
                {
                    game.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'S', BattleController2.hero.side, 0);
                }
                BattleController2.hero.x = 50;
                updateMenuState();
            } else
            if (battleType == 3)
            {
                if (BattleController2.hero.timer != 1)
                {
                    game.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'S', BattleController2.hero.side, 0);
                }
                updateMenuState();
            } else
            if (battleType == 4)
            {
                game.getDrawer().drawCastleScroll(travel, false);
                game.getDrawer().drawDistanceMarker(travel, stageProgress.goalDistance);
                if (BattleController2.hero.timer != 1)
                {
                    game.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'S', BattleController2.hero.side, 0);
                }
                updateMenuState();
            }
            GameFlags.cloud1X -= 3;
            GameFlags.cloud2X -= 3;
            if (GameFlags.cloud1X <= -40)
            {
                GameFlags.cloud1X = 240;
            }
            if (GameFlags.cloud2X <= -40)
            {
                GameFlags.cloud2X = 240;
            }
            drawMoney();
            // The return value is not used here; checkEnd can still open the continue dialog.
            checkEnd();
            if (Stepper.state != STATE_PLAY)
            {
                BallScene.busy = false;
            }
            break;

        case STATE_WAVE:
            runWaveTransition();
            break;
        }
    }

    /**
     * World-5 endless wave change in two frames. Step 1 stands the hero and waits 500. Step 2
     * loads sprites chosen by remaining % 4 and goes back to play.
     */
    private void runWaveTransition()
    {
        switch (localState)
        {
        case 1:
            game.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'S', BattleController2.hero.side, 1);
            localState = 2;
            Stepper.step = 0;
            game.getStageEngine().sendToView(null, 500, null);
            break;

        case 2:
            // remaining % 4 picks the stage set and next wave: 1 gives stage 1 and wave 2, 2 gives
            // 2 and 3, 3 gives 3 and 4, and 0 gives stage 4 and wave 1. For example remaining 8
            // gives 0, so the cycle starts over with speedLevel one higher.
            if (stageProgress.remaining % 4 == 1)
            {
                game.getSprites().loadStage(5, 1);
                flush();
                game.getSprites().loadWave(5, 2);
            }
            if (stageProgress.remaining % 4 == 2)
            {
                game.getSprites().loadStage(5, 2);
                flush();
                game.getSprites().loadWave(5, 3);
            }
            if (stageProgress.remaining % 4 == 3)
            {
                game.getSprites().loadStage(5, 3);
                flush();
                game.getSprites().loadWave(5, 4);
            }
            if (stageProgress.remaining % 4 == 0)
            {
                game.getSprites().loadStage(5, 4);
                flush();
                speedLevel++;
                game.getSprites().loadWave(5, 1);
            }
            Stepper.step = 0;
            Stepper.state = STATE_PLAY;
            // Clearing showerActive lets runEnemyPhase spawn random bonuses again in the new wave.
            showerActive = false;
            break;
        }
    }

    /**
     * Saves the current world and stage to PlayerStats, marks the run as not in progress and saves
     * the character. It then unloads the battle images and sound, collects garbage and shows the
     * main menu with music 0. It does not change Stepper.state or the key handler.
     */
    private void saveAndReturn()
    {
        PlayerStats.world = stageProgress.world;
        PlayerStats.stage = stageProgress.stage;
        PlayerStats.inProgress = false;
        game.getDatabase().savePlayer(BattleController2.character);
        game.getDrawer().resetGame();
        game.getDrawer().releaseSceneImages();
        game.getSoundManager().release();
        game.getDrawer().unloadHud();
        game.getDrawer().unloadEnemies();
        game.getDrawer().clearEffectImages();
        game.getDrawer().unloadBackground(stageProgress.world, stageProgress.stage);
        System.gc();
        flush();
        game.getSoundManager().reset();
        game.getStageEngine().reset();
        game.getDrawer().drawMenuScreen(GameStageEngine.slot);
        game.getSoundManager().requestSound(0, true, SoundManager.KIND_REPEAT, 0);
    }

    /**
     * Called through state 8 after a stage or game over. Which menu follows depends on the flags
     * left by finishStage.
     */
    private void reloadStage()
    {
        localState = 1;
        game.getStageEngine().reset();
        game.getGameState().reset();
        // Story battles reload sprites by world and stage, endless battles by world only.
        if (gameMode == 0)
        {
            game.getSprites().loadStage(stageProgress.world, stageProgress.stage);
        } else
        {
            game.getSprites().loadStageById(stageProgress.world);
        }
        game.getSoundManager().release();
        game.getDrawer().unloadHud();
        game.getDrawer().unloadEnemies();
        game.getDrawer().clearEffectImages();
        game.getDrawer().unloadBackground(stageProgress.world, stageProgress.stage);
        System.gc();
        flush();
        game.getSoundManager().reset();
        game.getStageEngine().reset();
        // After a world's last stage or the ending: key state 27 and engine state 100/16, with the
        // menu screen and music.
        if (skipMode)
        {
            game.getDrawer().loadBojinImages();
            game.getKeyHandler().enterState((byte)27);
            game.getStageEngine().startState(100, null, (byte)16);
            game.getDrawer().drawMenuScreen(GameStageEngine.slot);
            game.getSoundManager().requestSound(0, true, SoundManager.KIND_REPEAT, 0);
        } else
        if (itemRequested)
        {
            GameStageEngine.subSelected = savedSlot;
            GameStageEngine.memberIndex = savedPos;
            GameStageEngine.target = savedIndex;
            game.getDrawer().loadBojinImages();
            // Cleared so the next reload does not reopen the item menu.
            itemRequested = false;
            GameStageEngine.step = 0;
            GameStageEngine.phase = 0;
            GameStageEngine.selected = 0;
            game.getDatabase().prepareLists();
            GameStageEngine.selected = game.getGameState().findIndex();
            game.getDrawer().useItemOnHero(GameStageEngine.selected, GameStageEngine.target, false);
            game.getKeyHandler().enterState((byte)12);
            game.getStageEngine().startState(100, null, (byte)12);
            game.getSoundManager().requestSound(1, true, SoundManager.KIND_REPEAT, 0);
        } else
        {
            game.getDrawer().loadBojinImages();
            game.getDrawer().drawMenuScreen(GameStageEngine.slot);
            game.getSoundManager().requestSound(0, true, SoundManager.KIND_REPEAT, 0);
            game.setSoftKeys("\u786E\u8BA4", "\u8FD4\u56DE");
            game.getKeyHandler().enterState((byte)9);
            game.getStageEngine().startState(100, null, (byte)11);
        }
    }

    /**
     * subPhase 0, which events set when they end, and EVENT_EXTRA match no case, so the call does
     * nothing.
     */
    private void runEvent()
    {
        switch (subPhase)
        {
        case EVENT_ENTER:
            runEnter();
            break;

        case EVENT_WALK:
            runWalk();
            break;

        case EVENT_EXIT:
            runExit();
            break;

        case EVENT_ENDING:
            runEnding();
            break;
        }
    }

    /**
     * Ending sequence. It starts music on step 0 and advances one step per frame. Steps jump by 5
     * more while the fire or 5 key is held. After step 1000 it moves to reload, state 8.
     */
    private void runEnding()
    {
        switch (localState)
        {
        // The first frame stops the engine, enters key state 26 and blanks the soft keys. Drawing
        // starts on the next frame.
        case 1:
            localState = 2;
            game.getStageEngine().stop();
            game.getKeyHandler().changeState((byte)26);
            game.getStageEngine().startState(0, null, (byte)2);
            game.repaint();
            game.setSoftKeys("", "");
            break;

        case 2:
            game.getDrawer().drawStory(Stepper.step);
            if (Stepper.step == 0)
            {
                game.getSoundManager().requestSound(24, true, SoundManager.KIND_DEFAULT, 24);
            }
            // Holding fire or 5 adds 6 steps per frame instead of 1. The 1001 steps then take 167
            // frames instead of 1001.
            if (getHeldKey() == MainCanvas.KEY_FIRE || getHeldKey() == MainCanvas.KEY_NUM5)
            {
                Stepper.step += 5;
            }
            Stepper.step++;
            if (Stepper.step > 1000)
            {
                localState = 3;
                return;
            }
            break;

        case 3:
            // finishStage set skipMode before the ending, so reloadStage returns to the main menu.
            Stepper.state = STATE_RELOAD;
            game.getScene().resetInput();
            localState = 1;
            break;
        }
    }

    /**
     * Scripted exit. Step 1 repeats each frame, walking the NPCs, until moveEventNpcs(3) reports
     * one at x 185. Step 2 hands over to the finish state.
     */
    private void runExit()
    {
        switch (localState)
        {
        case 1:
            game.getDrawer().drawStageBackdrop(stageProgress.world, stageProgress.stage);
            advanceFrame();
            // The exit completes when moveEventNpcs(3) reports an NPC whose right side has reached x
            // 185. The goal distance is then replaced by 7540, and the previous goal is kept in
            // travel.
            if (moveEventNpcs(3))
            {
                localState = 2;
                travel = stageProgress.goalDistance;
                stageProgress.goalDistance = 7540;
                BattleController2.hero.x = 20;
            }
            break;

        case 2:
            game.getDrawer().drawStageBackdrop(stageProgress.world, stageProgress.stage);
            subPhase = 0;
            Stepper.state = STATE_FINISH;
            localState = 1;
            // travel takes the 7540 goal set in step 1, so travel and goal agree when the finish
            // state runs.
            travel = stageProgress.goalDistance;
            break;
        }
    }

    private void runWalk()
    {
        switch (localState)
        {
        case 1:
            if (travel >= stageProgress.goalDistance)
            {
                Stepper.state = STATE_DIALOG;
                localState = 1;
                travel = stageProgress.goalDistance;
                game.getDrawer().drawStageBackdrop(stageProgress.world, stageProgress.stage);
                game.getScene().resetInput();
                game.getKeyHandler().changeState((byte)19);
                BattleController2.hero.x = 5;
                return;
            }
            travel += 2;
            // Stage 3's backdrop is drawn while walking, whatever the current stage.
            game.getDrawer().drawStageBackdrop(stageProgress.world, 3);
            // The hero is stood facing 'R' unless hero.timer is 1, but shape 82 ('R') forces the
            // pose even then.
            if (BattleController2.hero.timer != 1 || BattleController2.hero.shape == 82)
            {
                game.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'S', 'R', 0);
            }
            if (stageProgress.world == 4)
            {
                game.getDrawer().drawCastleScroll(travel, true);
            }
            break;

        case 2:
            game.getDrawer().drawStageBackdrop(stageProgress.world, stageProgress.stage);
            game.getDrawer().drawAt(210, 288, 25, 6, Drawer.sceneImages[20]);
            game.getDrawer().drawStageTitle(stageProgress.world, stageProgress.stage);
            advanceFrame();
            if (moveEventNpcs(2))
            {
                subPhase = 0;
                Stepper.state = STATE_DIALOG;
                // localState 7 makes showStoryLine continue with the block's seventh line.
                localState = 7;
                game.getScene().resetInput();
                game.getKeyHandler().changeState((byte)19);
            }
            break;
        }
    }

    // Moves the scripted NPCs of an event; true once the step's goal is reached
    private boolean moveEventNpcs(int mode)
    {
        int count = game.getSprites().getCount();
        if (count > 0)
        {
            for (int n = 0; n < count; n++)
            {
                Settings settings = (Settings)ResourceLoader.sprites.elementAt(n);
                // The first unfinished sprite whose x is at most 20 beyond the hero's right edge
                // is stood ('S', facing 'L') and marked done. For example, hero right edge 150 and
                // sprite x 165 give -15, which passes. It returns at once, so later sprites are
                // not updated this frame.
                if (mode == 2)
                {
                    if (settings.done != 1 && (BattleController2.hero.x + BattleController2.character.xOffset + BattleController2.character.width) - settings.x >= -20)
                    {
                        settings.action = 83;
                        settings.facing = 76;
                        settings.done = 1;
                        game.getSprites().update(n);
                        return true;
                    }
                } else
                if (mode == 3)
                {
                    // Each sprite with action 68 ('D') or not yet done is set walking ('W'). The
                    // step completes when x + width + height reaches 185; for example, x 150,
                    // width 20 and height 15 give exactly 185.
                    if (settings.action == 68)
                    {
                        game.getSprites().setAction(n, settings.x, settings.y, 82, 'W', 0, 1);
                    }
                    if (settings.done != 1)
                    {
                        game.getSprites().setAction(n, settings.x, settings.y, 82, 'W', 0, 1);
                        if (settings.x + settings.width + settings.height >= 185)
                        {
                            // done goes back to 0, so this sprite counts as unfinished for any
                            // later check.
                            settings.done = 0;
                            return true;
                        }
                    }
                }
                // Reached only by sprites that did not complete the step, so the completing sprite
                // was updated in its own branch or not at all.
                game.getSprites().update(n);
            }

        }
        return false;
    }

    /**
     * The enter event only switches the key handler to state 20, restarts the engine and goes
     * straight to the finish state.
     */
    private void runEnter()
    {
        switch (localState)
        {
        case 1:
            Stepper.state = STATE_FINISH;
            game.getKeyHandler().changeState((byte)20);
            game.getStageEngine().startState(100, null, (byte)2);
            game.repaint();
            break;
        }
    }

    /**
     * Game-over steps: 1 shows result 2 and jumps to 5, which saves and goes to 10. 10 waits for
     * the tally and goes to 2. In story mode 2 shows the fail page and 3 goes to reload. Endless
     * results enter at step 2, which goes back to the menu at once.
     */
    private void runGameOver()
    {
        switch (localState)
        {
        case 1:
            game.setSoftKeys("", "");
            game.getSoundManager().stopAll();
            game.getStageEngine().stop();
            game.getKeyHandler().enterState((byte)0);
            game.getStageEngine().startState(100, null, (byte)2);
            game.repaint();
            game.getDrawer().showResult(2);
            game.getSoundManager().requestSound(14, false, SoundManager.KIND_DEFAULT, 14);
            // The wait in step 10 ends when tallyCount reaches 10. Starting at 7 when sound is off
            // shortens it from 10 ticks to 3.
            if (SoundManager.volumeLevel > 0)
            {
                tallyCount = 0;
            } else
            {
                tallyCount = 7;
            }
            localState = 5;
            game.getStageEngine().sendToView(null, 50, null);
            game.getSoundManager().extendDelay(SoundManager.DELAY_LONG);
            break;

        // In story mode the fail page waits for input in key state 25, and step 3 runs once that
        // input moves the state on. In endless mode the stage is unloaded and the menu opened
        // here.
        case 2:
            localState = 3;
            if (gameMode == 0)
            {
                game.getDrawer().loadFailImages();
                game.setSoftKeys("\u786E\u8BA4", "");
                game.getKeyHandler().enterState((byte)25);
                game.getStageEngine().startState(100, null, (byte)17);
                game.getDrawer().drawFailPage();
                game.getSoundManager().requestSound(17, false, SoundManager.KIND_DEFAULT, 17);
                game.getStageEngine().sendToView(null, 50, null);
            } else
            if (gameMode == 1 && Stepper.state != STATE_RELOAD)
            {
                game.getBattleController().flushQueue();
                game.getBattleController().flush();
                game.getSoundManager().stopAll();
                game.getStageEngine().reset();
                game.getSoundManager().release();
                game.getBattleController().flush();
                game.getSoundManager().reset();
                game.getStageEngine().reset();
                game.getDrawer().loadBojinImages();
                game.getDrawer().drawMenuScreen(GameStageEngine.slot);
                game.getSoundManager().requestSound(0, true, SoundManager.KIND_REPEAT, 0);
                game.setSoftKeys("\u786E\u8BA4", "\u8FD4\u56DE");
                game.getKeyHandler().enterState((byte)9);
                game.getStageEngine().startState(100, null, (byte)11);
                // The reload state then rebuilds the menu in reloadStage, with skipMode and
                // itemRequested as finishStage left them.
                Stepper.state = STATE_RELOAD;
            }
            break;

        case 3:
            game.getStageEngine().stop();
            game.getKeyHandler().enterState((byte)0);
            game.getStageEngine().startState(100, null, (byte)2);
            game.repaint();
            game.getSoundManager().stopAll();
            Stepper.state = STATE_RELOAD;
            game.getScene().resetInput();
            localState = 1;
            game.getStageEngine().sendToView(null, 50, null);
            break;

        // A character with job 1 is saved with full hp and any other with 0, before the wait
        // starts.
        case 5:
            PlayerStats.inProgress = false;
            if (BattleController2.character.job == 1)
            {
                BattleController2.character.hp = BattleController2.character.maxHp;
            } else
            {
                BattleController2.character.hp = 0;
            }
            game.getDatabase().saveUserInfo();
            game.getDatabase().savePlayer(BattleController2.character);
            localState = 10;
            game.getStageEngine().stop();
            game.getKeyHandler().changeState((byte)24);
            game.getStageEngine().startState(100, null, (byte)2);
            game.repaint();
            game.getStageEngine().sendToView(null, 50, null);
            break;

        // A redraw request reruns one play frame with skipEvent set, so no continue dialog opens.
        // It then shows result 2 again and restores the game-over state without counting.
        case 10:
            if (MainCanvas.requested)
            {
                MainCanvas.requested = false;
                skipEvent = true;
                Stepper.state = STATE_PLAY;
                game.getBattleController().dispatchState();
                game.getDrawer().showResult(2);
                Stepper.state = STATE_GAME_OVER;
                return;
            }
            // From 0 the wait lasts 10 frames, from 7 only 3. tallyCount is then reset the same
            // way for the next step.
            if (++tallyCount >= 10)
            {
                localState = 2;
                if (SoundManager.volumeLevel > 0)
                {
                    tallyCount = 0;
                } else
                {
                    tallyCount = 7;
                }
            }
            game.getStageEngine().sendToView(null, 400, null);
            break;
        }
    }

    /**
     * Chooses where reloadStage goes next and clears sideBytes. World 5 stage 4 runs the ending
     * event first, stage 5 returns to the main menu, and other stages reopen the item menu.
     * Endless battles clear both flags, so the plain menu follows.
     */
    private void finishStage()
    {
        game.getSoundManager().stopAll();
        for (int i = 0; i <= 5; i++)
        {
            sideBytes[i] = 0;
        }

        itemRequested = false;
        if (stageProgress.world == 5 && stageProgress.stage == 4)
        {
            Stepper.state = STATE_EVENT;
            localState = 1;
            subPhase = EVENT_ENDING;
            skipMode = true;
            game.getDrawer().loadEndingImages();
        } else
        {
            if (stageProgress.stage == 5)
            {
                skipMode = true;
            } else
            {
                itemRequested = true;
            }
            Stepper.state = STATE_RELOAD;
        }
        if (gameMode == 1)
        {
            skipMode = false;
            itemRequested = false;
        }
    }

    /**
     * Endless result: step 1 shows a new best (result 3) or result 2, step 10 waits, and step 2
     * runs the tally panel and then saves. The best score is kept per world in
     * PlayerStats.bestScores[world - 1], so PlayerStats.world must be 1 or more.
     */
    private void runEndlessResult()
    {
        switch (localState)
        {
        case 1:
            game.setSoftKeys("", "");
            game.getSoundManager().stopAll();
            // A new best needs strictly more points; equalling the stored best counts as no
            // record.
            if (stageProgress.counter > PlayerStats.bestScores[PlayerStats.world - 1])
            {
                game.getDrawer().showResult(3);
            } else
            {
                game.getSoundManager().requestSound(14, false, SoundManager.KIND_DEFAULT, 14);
                game.getDrawer().showResult(2);
            }
            game.getSoundManager().requestSound(15, false, SoundManager.KIND_DEFAULT, 15);
            game.getStageEngine().stop();
            game.getKeyHandler().changeState((byte)24);
            game.getStageEngine().startState(100, null, (byte)2);
            game.repaint();
            localState = 10;
            Stepper.step = 0;
            if (SoundManager.volumeLevel > 0)
            {
                tallyCount = 0;
            } else
            {
                tallyCount = 7;
            }
            game.getStageEngine().sendToView(null, 400, null);
            break;

        case 2:
            // tallyCount is 0 here only with sound on, since it restarts at 7 otherwise. Only then
            // does the tally music start.
            if (tallyCount == 0)
            {
                game.getSoundManager().stopAll();
                game.getSoundManager().requestSound(16, false, SoundManager.KIND_DEFAULT, 16);
            }
            game.getDrawer().drawResultPanel(tallyCount, PlayerStats.bestScores[PlayerStats.world - 1], stageProgress.counter);
            tallyCount++;
            if (MainCanvas.requested)
            {
                MainCanvas.requested = false;
                skipEvent = true;
                Stepper.state = STATE_PLAY;
                game.getBattleController().dispatchState();
                game.getDrawer().drawResultPanel(tallyCount, stageProgress.counter, PlayerStats.totalScore);
                Stepper.state = STATE_CLEAR;
                return;
            }
            if (tallyCount > 10)
            {
                // A new best is stored and goes to finish (state 7). Otherwise the game-over state
                // (6) follows. In both cases the story's world and stage, kept in BallScene.storyWorld
                // and storyStage when the run started, are restored before saving.
                if (stageProgress.counter > PlayerStats.bestScores[PlayerStats.world - 1])
                {
                    // The best is stored while PlayerStats.world still holds the endless world. It
                    // is replaced by the story world a few lines below.
                    PlayerStats.bestScores[PlayerStats.world - 1] = stageProgress.counter;
                    Stepper.state = STATE_FINISH;
                    localState = 1;
                } else
                {
                    Stepper.state = STATE_GAME_OVER;
                }
                game.getScene().resetInput();
                if (BattleController2.character.job == 1)
                {
                    BattleController2.character.hp = BattleController2.character.maxHp;
                } else
                {
                    BattleController2.character.hp = 0;
                }
                PlayerStats.world = BallScene.storyWorld;
                PlayerStats.stage = BallScene.storyStage;
                game.getDatabase().saveUserInfo();
                game.getDatabase().savePlayer(BattleController2.character);
                // localState 2 is the step runGameOver's endless branch starts from. finishStage
                // does not read it.
                localState = 2;
                // The score is cleared only after it has been compared and saved.
                stageProgress.counter = 0;
                game.getStageEngine().sendToView(null, 400, null);
                game.getSoundManager().stopAll();
            } else
            {
                game.getStageEngine().sendToView(null, 400, null);
            }
            break;

        case 10:
            if (MainCanvas.requested)
            {
                MainCanvas.requested = false;
                skipEvent = true;
                Stepper.state = STATE_PLAY;
                game.getBattleController().dispatchState();
                if (stageProgress.counter > PlayerStats.bestScores[PlayerStats.world - 1])
                {
                    game.getDrawer().showResult(3);
                } else
                {
                    game.getDrawer().showResult(2);
                }
                Stepper.state = STATE_CLEAR;
                return;
            }
            if (++tallyCount >= 10)
            {
                localState = 2;
                if (SoundManager.volumeLevel > 0)
                {
                    tallyCount = 0;
                } else
                {
                    tallyCount = 7;
                }
            }
            game.getStageEngine().sendToView(null, 400, null);
            break;
        }
    }

    /**
     * Story stage clear. Step 1 shows result 3, draws a random item reward and pays gold. Step 10
     * waits, and step 2 runs the tally and then moves PlayerStats to the next stage or world,
     * saves, and goes to finish.
     */
    public void runStageClear()
    {
        switch (localState)
        {
        case 1:
            game.setSoftKeys("", "");
            game.getSoundManager().stopAll();
            game.getStageEngine().stop();
            game.getKeyHandler().changeState((byte)24);
            game.getStageEngine().startState(100, null, (byte)2);
            game.repaint();
            game.getDrawer().showResult(3);
            game.getSoundManager().requestSound(15, false, SoundManager.KIND_DEFAULT, 15);
            localState = 10;
            Stepper.step = 0;
            game.getHeroController().clearActions();
            if (SoundManager.volumeLevel > 0)
            {
                tallyCount = 0;
            } else
            {
                tallyCount = 7;
            }
            game.getStageEngine().sendToView(null, 400, null);
            rewardType = Randomizer.nextInt(1, 5);
            // For example, world 2 stage 3 pays 500 + (1 * 5 + 3) * 100 = 1300 gold.
            rewardMoney = 500 + ((stageProgress.world - 1) * 5 + stageProgress.stage) * 100;
            switch (rewardType)
            {
            // Draws 1 and 4 both give item 0. Any value the switch does not list gives gold only.
            case 1:
            case 4:
                rewardType = 1;
                rewardCount = Randomizer.nextInt(1, 4);
                // Each pack adds 2, capped at 10. For example, 3 packs on a count of 7 give 13,
                // which is cut to 10.
                GameDatabase.userInfo.itemCounts[0] = Math.min(10, GameDatabase.userInfo.itemCounts[0] + 2 * rewardCount);
                break;

            case 2:
                rewardCount = Randomizer.nextInt(1, 3);
                GameDatabase.userInfo.itemCounts[2] = Math.min(10, GameDatabase.userInfo.itemCounts[2] + 2 * rewardCount);
                break;

            case 3:
                rewardCount = Randomizer.nextInt(1, 3);
                GameDatabase.userInfo.itemCounts[3] = Math.min(10, GameDatabase.userInfo.itemCounts[3] + 2 * rewardCount);
                break;
            }
            // Gold is capped at 999999.
            GameDatabase.userInfo.gold = Math.min(999999, GameDatabase.userInfo.gold + rewardMoney);
            break;

        case 2:
            if (tallyCount == 0)
            {
                game.getSoundManager().stopAll();
                game.getSoundManager().requestSound(16, false, SoundManager.KIND_DEFAULT, 16);
            }
            game.getDrawer().drawResultPanel(tallyCount, stageProgress.counter, PlayerStats.totalScore);
            tallyCount++;
            if (MainCanvas.requested)
            {
                MainCanvas.requested = false;
                skipEvent = true;
                Stepper.state = STATE_PLAY;
                game.getBattleController().dispatchState();
                game.getDrawer().drawResultPanel(tallyCount, stageProgress.counter, PlayerStats.totalScore);
                Stepper.state = STATE_CLEAR;
                return;
            }
            if (tallyCount > 10)
            {
                // Worlds cleared (the map's training slots) rise only on a world's final stage: stage 5, or stage 4 in world 5.
                if (GameDatabase.userInfo.slotCount < stageProgress.world)
                {
                    if (stageProgress.stage == 5)
                    {
                        GameDatabase.userInfo.slotCount = stageProgress.world;
                    } else
                    if (stageProgress.world == 5 && stageProgress.stage == 4)
                    {
                        GameDatabase.userInfo.slotCount = stageProgress.world;
                    }
                }
                // By default the next stage of the same world; the blocks below handle the end of
                // a world.
                PlayerStats.stage = stageProgress.stage + 1;
                PlayerStats.world = stageProgress.world;
                PlayerStats.totalScore += stageProgress.counter;
                // On a world's last stage the position moves to stage 1 of the next world. World 5
                // stage 4 keeps world 5.
                if (stageProgress.stage == 5 || stageProgress.world == 5 && stageProgress.stage == 4)
                {
                    if (stageProgress.world != 5 || stageProgress.stage != 4)
                    {
                        PlayerStats.stage = 1;
                    }
                    if (stageProgress.world == 1)
                    {
                        PlayerStats.world = 2;
                    } else
                    if (stageProgress.world == 2)
                    {
                        PlayerStats.world = 3;
                    } else
                    if (stageProgress.world == 3)
                    {
                        PlayerStats.world = 4;
                    } else
                    if (stageProgress.world == 4)
                    {
                        PlayerStats.world = 5;
                    }
                    PlayerStats.inProgress = false;
                }
                // World 5 wraps after stage 4, others after stage 5. For example, world 1 stage 3
                // becomes stage 4 and world 2 stage 5 becomes world 3 stage 1.
                if (stageProgress.world == 5)
                {
                    if (stageProgress.stage + 1 > 4)
                    {
                        PlayerStats.stage = 1;
                    } else
                    {
                        PlayerStats.stage = stageProgress.stage + 1;
                    }
                } else
                if (stageProgress.stage + 1 > 5)
                {
                    PlayerStats.stage = 1;
                } else
                {
                    PlayerStats.stage = stageProgress.stage + 1;
                }
                game.getDatabase().saveUserInfo();
                game.getDatabase().savePlayer(BattleController2.character);
                Stepper.step = 0;
                Stepper.state = STATE_FINISH;
                game.getScene().resetInput();
                // localState 1 makes the next result screen start from its first step.
                localState = 1;
                game.getStageEngine().sendToView(null, 500, null);
                game.getSoundManager().stopAll();
            } else
            {
                game.getStageEngine().sendToView(null, 500, null);
            }
            break;

        case 10:
            if (MainCanvas.requested)
            {
                MainCanvas.requested = false;
                skipEvent = true;
                Stepper.state = STATE_PLAY;
                game.getBattleController().dispatchState();
                game.getDrawer().showResult(3);
                Stepper.state = STATE_CLEAR;
                return;
            }
            if (++tallyCount >= 10)
            {
                localState = 2;
                if (SoundManager.volumeLevel > 0)
                {
                    tallyCount = 0;
                } else
                {
                    tallyCount = 7;
                }
            }
            game.getStageEngine().sendToView(null, 500, null);
            break;
        }
    }

    /**
     * Opens the continue dialog once per death, when the hero's shape is 68 ('D'), Stepper.index
     * is 1, hp is gone and the user has at least one item 4. That is the item spendContinue uses.
     * It returns 1 when it opened the dialog, otherwise 0.
     */
    public int checkEnd()
    {
        // skipEvent lasts for one call: a result-screen redraw sets it, and this call clears it.
        if (skipEvent)
        {
            skipEvent = false;
            return 0;
        }
        if (BattleController2.hero.shape == 68 && Stepper.index == 1 && BattleController2.character.hp <= 0 && GameDatabase.userInfo.itemCounts[4] > 0)
        {
            GameObjects.shift = 0;
            game.getSoundManager().stopAll();
            game.getStageEngine().stop();
            GameStageEngine.selected = 0;
            game.getDrawer().drawConfirmDialog(GameStageEngine.selected, 0);
            game.getKeyHandler().enterState((byte)23);
            // The dialog starts as a queued engine state 150/9 in key state 23. The caller skips
            // its own frame delay when this returns 1.
            game.getStageEngine().startQueued(150, null, (byte)9);
            game.repaint();
            return 1;
        }
        return 0;
    }

    private void drawMoney()
    {
        game.getDrawer().drawBottomBar(GameDatabase.userInfo.gold);
    }

    /**
     * Per-frame checks of an endless battle; it always returns true. It drops a bonus shower each
     * time the score passes the next 3000 mark outside world 5. It also ends world 3 at six
     * escapes, runs the world-5 wave cycle and the clock, and sets speedLevel and the spawn frame.
     */
    private boolean checkEndlessFrame()
    {
        int second = currentSecond();
        // Nothing is checked while the hero wins or dies (shape 86 'V' or 68 'D').
        if (BattleController2.hero.shape == 86 || BattleController2.hero.shape == 68)
        {
            return true;
        }
        // For example, nextBonus 3000 and counter 3010 drop a shower and raise nextBonus to 6000.
        if (stageProgress.world != 5 && PlayerStats.nextBonus < stageProgress.counter)
        {
            Shot shot = new Shot();
            PlayerStats.nextBonus = PlayerStats.nextBonus + 3000;
            shot.kind = 'N';
            shot.color = 66;
            shot.w = 15;
            shot.h = 15;
            int offset = 120;
            // Drops 24 pairs of 'N' shots mirrored about x = 120. offset runs 115, 110, ... 0, so
            // the x values run 5..120 on the left and 240..120 on the right. The same Shot object
            // is refilled before each addShot.
            while (offset > 0) 
            {
                offset -= 5;
                shot.x = 120 - offset;
                shot.y = Randomizer.nextInt(-200, 0);
                shot.direction = 76;
                shot.extra = 120 - offset;
                shot.angle = 0;
                shot.hit = 0;
                shot.mark = 0;
                shot.flagA = 0;
                shot.life = 8;
                game.getSprites().addShot(shot);
                shot.x = 120 + offset;
                shot.y = Randomizer.nextInt(-200, 0);
                shot.direction = 82;
                shot.extra = 120 + offset;
                game.getSprites().addShot(shot);
            }
            shot.color = 83;
            shot.direction = 76;
            shot.hit = 0;
            shot.mark = 0;
            shot.kind = 'J';
            shot.w = 15;
            shot.h = 13;
            shot.life = 9;
            // while (0 <= --n) runs n times, so a draw of 2 gives two 'J' shots and 0 gives none.
            int jShots = Randomizer.nextInt(0, 2);
            while (0 <= --jShots) 
            {
                shot.x = Randomizer.nextInt(20, 220);
                shot.y = Randomizer.nextInt(-300, -200);
                game.getSprites().addShot(shot);
            }
            shot.kind = 'P';
            shot.w = 17;
            shot.h = 12;
            shot.life = 7;
            int pShots = Randomizer.nextInt(1, 2);
            while (0 <= --pShots) 
            {
                shot.x = Randomizer.nextInt(20, 220);
                shot.y = Randomizer.nextInt(-300, -150);
                game.getSprites().addShot(shot);
            }
            // The 'M' shots reuse the same Shot object, so direction, hit and mark carry over from
            // the 'J' setup.
            shot.kind = 'M';
            shot.w = 16;
            shot.h = 15;
            shot.life = 5;
            int mShots = Randomizer.nextInt(1, 2);
            while (0 <= --mShots) 
            {
                shot.x = Randomizer.nextInt(20, 220);
                shot.y = Randomizer.nextInt(-300, -150);
                game.getSprites().addShot(shot);
            }
        }
        switch (stageProgress.world)
        {
        case 3:
            // In endless world 3 the battle is lost once six enemies have escaped.
            if (stageProgress.lostCount >= 6)
            {
                Stepper.step = 0;
                game.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'D', BattleController2.hero.side, 1);
                game.getScene().stopHero();
                game.getScene().clearShots();
                game.getScene().clearEffects();
                game.getScene().endStage();
            }
            break;

        case 5:
            switch (subState)
            {
            case 0:
                // The wave is over when remaining has reached stageRound.
                if (stageProgress.remaining == stageRound)
                {
                    subState = 1;
                }
                break;

            case 1:
                if (0 == ResourceLoader.effectCount && 0 == GameObjects.itemCount)
                {
                    // The low two bits of stageRound choose the end condition: 0 or 3 wait until
                    // only one sprite is left with action 68 ('D'), and 1 or 2 wait for no
                    // sprites. For example, stageRound 5 gives 1, so the field must be empty.
                    switch (stageRound & 3)
                    {
                    case 0:
                    case 3:
                        if (1 == ResourceLoader.spriteCount && ((Settings)ResourceLoader.sprites.elementAt(0)).action == 68)
                        {
                            subState = 2;
                        }
                        break;

                    case 1:
                    case 2:
                        if (0 == ResourceLoader.spriteCount)
                        {
                            subState = 2;
                        }
                        break;
                    }
                }
                break;

            default:
                // subState goes up every frame from 2, but the wave change waits until it is at
                // least 16 and the hero's shape is not 74 ('J').
                if (16 <= ++subState && BattleController2.hero.shape != 74)
                {
                    subState = 0;
                    stageRound++;
                    game.getSprites().clear();
                    localState = 1;
                    Stepper.step = 0;
                    Stepper.state = STATE_WAVE;
                }
                break;
            }
            break;
        }
        // currentSecond cycles through 1..10. timeLeft drops only when the reading is at least 2
        // above lastTick, or when the reading has wrapped from 10 back below lastTick (without
        // that, a lastTick of 9 or 10 would stop the clock for good).
        if (second - lastTick > 1 || second < lastTick)
        {
            stageProgress.timeLeft--;
            lastTick = second;
            if (stageProgress.timeLeft < 0)
            {
                stageProgress.timeLeft = 0;
            }
        } else
        if (stageProgress.timeLeft <= 0 && GameFlags.timerPaused == 0)
        {
            Stepper.step = 0;
            game.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'D', BattleController2.hero.side, 1);
            game.getScene().stopHero();
            game.getScene().clearShots();
            game.getScene().clearEffects();
            game.getScene().endStage();
        }
        // For example, remaining 320 gives 320 / 150 + 1 = 3. From remaining 1350 on it stays at
        // 10.
        speedLevel = Math.min(10, stageProgress.remaining / 150 + 1);
        int progress;
        if (stageProgress.world != 4)
        {
            progress = stageProgress.remaining;
            // The spawn frame is chosen by progress % 100 / 25 + progress / 10000. Remaining 260
            // gives 2 + 0, so frame 9; remaining 10080 gives 3 + 1, so the default frame 11.
            switch (progress % 100 / 25 + progress / 10000)
            {
            case 0:
                ResourceLoader.spawnFlags.frame = 6;
                break;

            case 1:
                ResourceLoader.spawnFlags.frame = 7;
                break;

            case 2:
                ResourceLoader.spawnFlags.frame = 9;
                break;

            default:
                ResourceLoader.spawnFlags.frame = 11;
                break;
            }
        } else
        {
            // In world 4 every 20 units of travel add one point to the counter, once each, using
            // travelPoints as the high-water mark.
            int travelUnits = travel / 20;
            if (travelUnits > travelPoints)
            {
                travelPoints = travelUnits;
                stageProgress.counter++;
            }
            // In world 4 the distance points count toward the spawn frame as well.
            progress = stageProgress.remaining + travel / 20;
            switch (progress % 100 / 25 + progress / 10000)
            {
            case 0:
                ResourceLoader.spawnFlags.frame = 8;
                break;

            case 1:
                ResourceLoader.spawnFlags.frame = 10;
                break;

            case 2:
                ResourceLoader.spawnFlags.frame = 13;
                break;

            default:
                ResourceLoader.spawnFlags.frame = 16;
                break;
            }
        }
        // The frame is pulled back by up to 4 while progress is below 2000. For example,
        // remaining 260 gives frame 9 - 4 = 5, and any progress of 2000 or more keeps frame 9.
        ResourceLoader.spawnFlags.frame -= 4 - Math.min(4, progress / 500);
        return true;
    }

    /**
     * Draws the HUD with the current bars, then wraps GameObjects.shift at SHIFT_LIMIT. The value
     * 14 is drawn once before it returns to 0.
     */
    private void drawBattleHud()
    {
        game.getDrawer().drawHud(stageProgress.world, stageProgress.stage, hpBar, expBar, GameObjects.shift, ResourceLoader.level);
        if (GameObjects.shift == SHIFT_LIMIT)
        {
            GameObjects.shift = 0;
        }
        game.getDrawer().drawCounter(BattleController2.character.level);
        game.getDrawer().drawProgress(stageProgress.world, stageProgress.stage, stageProgress.remaining, stageProgress.timeLeft);
    }

    /**
     * Runs the enemies for one frame. NPCs are created unless the hero is winning (shape 86 'V')
     * or a bonus game runs, then all enemies move and all sprites are updated. Exceptions from
     * creation and movement are caught and printed, so the frame goes on.
     */
    public void runEnemyPhase()
    {
        if (BattleController2.hero.shape != 86 && !spawnPending)
        {
            try
            {
                createNpcs();
            }
            catch (Exception exception)
            {
                System.out.println("NpcCreateEngine() ERROR");
            }
        }
        try
        {
            runEnemyMove();
        }
        catch (Exception exception)
        {
            System.out.println("MoveNpcEngine() ERROR");
        }
        game.getSprites().updateAll();
        // No random bonus spawns while the victory shower runs.
        if (showerActive)
        {
            return;
        }
        // A roll from 1000 to 1079, 80 of about 10000 values, or nearly 0.8% per frame, spawns a
        // bonus. That happens only when battleType is outside 1..4, which includes -1 and 0.
        int bonusRoll = Randomizer.nextInt(0, 10000);
        if (battleType != 1 && battleType != 2 && battleType != 3 && battleType != 4 && bonusRoll >= 1000 && bonusRoll < 1080)
        {
            game.getSprites().spawnBonus();
        }
    }

    private int getSecondPassed()
    {
        return secondPassed;
    }

    /**
     * Hero update for one frame: pose fix, lock and hit timers, buff countdown and blink, the
     * animation for the hero's shape, frame clamp, the timing counter and the world-2 helper. It
     * ends by drawing the player sprites.
     */
    private void advanceFrame()
    {
        // Shape 78 ('N') is turned into the 'W' pose.
        if (BattleController2.hero.shape == 78)
        {
            game.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'W', BattleController2.hero.side, 1);
        }
        // The && stops doTimer from counting while the lock is off. The lock releases when the
        // count reaches 0.
        if (GameObjects.locked && 0 >= --doTimer)
        {
            GameObjects.locked = false;
        }
        if (0 < hitTimer)
        {
            hitTimer--;
        }
        if (BattleController2.character.buffed == 1)
        {
            if (0 >= --extraTimer)
            {
                BattleController2.character.buffed = 0;
                shakeValue = 0;
            }
            blinkIndex++;
            if (blinkIndex > 2)
            {
                blinkIndex = 0;
            }
        }
        // Runs the animation for the hero's current shape. A blinking hero also runs action 84
        // ('T'), the idle animation.
        dispatchCommand(BattleController2.hero.shape);
        if (BattleController2.hero.blinking == 1)
        {
            dispatchCommand(84);
        }
        BattleController2.hero.frame++;
        // The frame stops at frameCount rather than wrapping, so finished animations hold their
        // last frame.
        if (BattleController2.hero.frameCount < BattleController2.hero.frame)
        {
            BattleController2.hero.frame = BattleController2.hero.frameCount;
        }
        // accumTime resets, clearing Screen.counter, only when it equals mode * 12 exactly.
        // Otherwise Screen.counter is sent back to 0 once it goes above 2.
        accumTime += MainCanvas.tickStep + MainCanvas.mode * 20;
        if (MainCanvas.mode * 12 == accumTime)
        {
            accumTime = 0L;
            Screen.counter = 0;
        } else
        if (Screen.counter > 2)
        {
            Screen.counter = 0;
        }
        // In world 2 a helper is spawned on every frame once any enemy has escaped.
        if (stageProgress.world == 2 && stageProgress.lostCount > 0)
        {
            game.getSprites().spawnHelper();
        }
        game.getDrawer().drawPlayerSprites();
    }

    // Runs the hero animation that belongs to an action code
    private void dispatchCommand(int actionCode)
    {
        // A negative Stepper.step turns off all hero animation.
        if (Stepper.step < 0)
        {
            return;
        }
        // Codes are the letters of the hero's shapes. 68 ('D') and 76 ('L') both run the defeat
        // animation, and a code with no case does nothing.
        switch (actionCode)
        {
        case 65:
            game.getHeroController().animateSpecial();
            break;

        case 66:
            game.getHeroController().animateAttack();
            break;

        case 68:
            game.getHeroController().animateDefeat();
            break;

        case 74:
            game.getHeroController().animateJump(PlayerState.jumpMode);
            break;

        case 76:
            game.getHeroController().animateDefeat();
            break;

        case 77:
            game.getHeroController().animateHurt();
            break;

        case 82:
            game.getHeroController().animateRun();
            break;

        case 83:
            game.getHeroController().animateStand();
            break;

        case 84:
            game.getHeroController().idle();
            break;

        case 86:
            game.getHeroController().animateVictory();
            break;

        case 87:
            game.getHeroController().animateWalk();
            break;

        case 89:
            game.getHeroController().finishSwipe();
            break;
        }
    }

    /**
     * Updates each kind 'K' sprite with subKind 90 ('Z'). When an update changes the sprite count,
     * the index steps back one, so the sprite moved into this place is not skipped. For example,
     * with 5 sprites and sprite 2 removed, n returns to 1 and the loop's ++ checks the new sprite
     * 2.
     */
    private void markEnemyFlags()
    {
        int count = game.getSprites().getCount();
        if (count > 0)
        {
            for (int n = 0; n < count; n++)
            {
                Settings settings = (Settings)ResourceLoader.sprites.elementAt(n);
                if (settings.kind == 'K' && settings.subKind == 90)
                {
                    game.getSprites().update(n);
                    int newCount = game.getSprites().getCount();
                    if (newCount != count)
                    {
                        n--;
                        count = newCount;
                    }
                }
            }

        }
    }

    /**
     * Per-frame win and loss check of a story battle; it always returns true. Worlds 1 and 5 win
     * when the quota is met. Worlds 2 and 3 also lose at six escapes. World 4 stages 1 to 3 also
     * need the goal distance, and stage 5 needs the finished flag. The clock is shared with the
     * endless check.
     */
    boolean checkStoryFrame()
    {
        int won = 0;
        int lost = 0;
        int second = currentSecond();
        // Nothing is checked while the hero wins or dies, or after the shower has ended (noCheck).
        if (BattleController2.hero.shape == 86 || BattleController2.hero.shape == 68 || noCheck)
        {
            return true;
        }
        switch (stageProgress.world)
        {
        case 1:
            if (stageProgress.remaining <= 0)
            {
                won = 1;
            }
            break;

        case 2:
            if (stageProgress.remaining <= 0)
            {
                won = 1;
                // A met quota wins before the escape count is looked at, so both cannot hold on
                // the same frame.
                break;
            }
            if (stageProgress.lostCount >= 6)
            {
                lost = 1;
            }
            break;

        case 3:
            if (stageProgress.remaining <= 0)
            {
                won = 1;
                break;
            }
            if (stageProgress.lostCount >= 6)
            {
                lost = 1;
            }
            break;

        case 4:
            if (stageProgress.stage == 1)
            {
                if (stageProgress.remaining <= 0 && travel >= stageProgress.goalDistance)
                {
                    won = 1;
                }
                break;
            }
            if (stageProgress.stage == 2)
            {
                if (stageProgress.remaining <= 0 && travel >= stageProgress.goalDistance)
                {
                    won = 1;
                }
                break;
            }
            if (stageProgress.stage == 3)
            {
                if (stageProgress.remaining <= 0 && travel >= stageProgress.goalDistance)
                {
                    won = 1;
                }
                break;
            }
            if (stageProgress.stage == 4)
            {
                if (stageProgress.remaining <= 0)
                {
                    won = 1;
                }
                break;
            }
            if (stageProgress.stage == 5 && stageProgress.remaining <= 0 && stageProgress.finished == 1)
            {
                won = 1;
            }
            break;

        case 5:
            if (stageProgress.remaining <= 0)
            {
                won = 1;
            }
            break;
        }
        // currentSecond runs 1..10, so timeLeft drops once for each change of reading that moves
        // up by at least 2 or wraps below lastTick.
        if (second - lastTick > 1 || second < lastTick)
        {
            stageProgress.timeLeft--;
            lastTick = second;
            if (stageProgress.timeLeft < 0)
            {
                stageProgress.timeLeft = 0;
            }
        } else
        if (stageProgress.timeLeft <= 0 && GameFlags.timerPaused == 0)
        {
            lost = 1;
        }
        // A win takes priority: lost is looked at only when won is 0.
        if (won != 0)
        {
            // Without dialogOpen the win ends the stage at once: enemies and items cleared, 'V'
            // pose, endStage.
            if (!dialogOpen)
            {
                Stepper.step = 0;
                roundCounter = 0;
                game.getSprites().clear();
                game.getSprites().clearItems();
                game.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'V', BattleController2.hero.side, 1);
                game.getScene().endStage();
                return true;
            }
            // showerActive marks the shower as started. runEnemyPhase skips bonus spawns while it is
            // set.
            if (!showerActive)
            {
                if (BattleController2.hero.shape == 65)
                {
                    game.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'S', BattleController2.hero.side, 0);
                }
                game.getSprites().clearEnemies();
                game.getSprites().clearShots();
                showerActive = true;
                // From here on each round counts timer from 10 to -1, 11 frames, and loopCount
                // from 5 ends after the sixth round. The shower therefore lasts 66 frames after
                // this one.
                loopCount = 5;
                timer = 10;
                loopOffset = 1;
                Shot shot = new Shot();
                shot.kind = 'N';
                shot.color = 66;
                shot.w = 15;
                shot.h = 15;
                int offset = 120;
                while (offset > 0) 
                {
                    offset -= 5;
                    shot.x = 120 - offset;
                    shot.y = Randomizer.nextInt(-200, 0);
                    shot.direction = 76;
                    shot.extra = 120 - offset;
                    shot.angle = 0;
                    shot.hit = 0;
                    shot.mark = 0;
                    shot.flagA = 0;
                    shot.life = 8;
                    game.getSprites().addShot(shot);
                    shot.x = 120 + offset;
                    shot.y = Randomizer.nextInt(-200, 0);
                    shot.direction = 82;
                    shot.extra = 120 + offset;
                    game.getSprites().addShot(shot);
                }
                shot.color = 83;
                shot.direction = 76;
                shot.hit = 0;
                shot.mark = 0;
                shot.kind = 'J';
                shot.w = 15;
                shot.h = 13;
                shot.life = 9;
                // Between one and four 'J' shots, depending on the draw, using the same
                // pre-decrement loop as the endless shower.
                int jShots = Randomizer.nextInt(1, 4);
                while (0 <= --jShots) 
                {
                    shot.x = Randomizer.nextInt(20, 220);
                    shot.y = Randomizer.nextInt(-300, -200);
                    game.getSprites().addShot(shot);
                }
                shot.kind = 'P';
                shot.w = 17;
                shot.h = 12;
                shot.life = 7;
                int pShots = Randomizer.nextInt(1, 2);
                while (0 <= --pShots) 
                {
                    shot.x = Randomizer.nextInt(20, 220);
                    shot.y = Randomizer.nextInt(-300, -150);
                    game.getSprites().addShot(shot);
                }
                shot = null;
                return true;
            }
            if (0 > --timer)
            {
                if (0 > --loopCount)
                {
                    showerActive = false;
                    Stepper.step = 0;
                    roundCounter = 0;
                    game.getSprites().clear();
                    game.getSprites().clearItems();
                    game.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'V', BattleController2.hero.side, 1);
                    // The win pose is set without endStage. noCheck then keeps this method from
                    // running its checks again until restartBattle.
                    noCheck = true;
                    return true;
                }
                timer = 10;
                loopOffset = 1;
                return true;
            }
        } else
        if (lost != 0)
        {
            Stepper.step = 0;
            game.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'D', BattleController2.hero.side, 1);
            game.getScene().stopHero();
            game.getScene().clearShots();
            game.getScene().clearEffects();
            game.getScene().endStage();
        }
        return true;
    }

    // Second digit of the current time (1..10)
    private int currentSecond()
    {
        long now = System.currentTimeMillis();
        // now modulo 10000 gives 0..9999 ms, and readings below 1000 are moved up by 10000. For
        // example, ...12345 ms gives 2345, so 2, and ...20500 gives 10500, so 10. The reading is
        // therefore never 0.
        long millis = now - (now / 10000L) * 10000L;
        if (millis < 1000L)
        {
            millis += 10000L;
        }
        long second = millis / 1000L;
        if (second < 0L)
        {
            second *= -1L;
        }
        return (int)second;
    }

    /**
     * Shows one dialog line per call. block = (world - 1) * 5 + (stage - 1) picks the stage's
     * lines, firstLine is the sum of the earlier blocks' counts, and localState is the 1-based
     * line within the block. Once localState passes the block's count, the battle starts through
     * restartBattle.
     */
    private void showStoryLine()
    {
        // For example, world 2 stage 3 gives block 7, so the lines of blocks 0 to 6 are skipped.
        int block = (stageProgress.world - 1) * 5 + (stageProgress.stage - 1);
        int firstLine = 0;
        for (int k = 0; k < block; k++)
        {
            firstLine += Strings.lineCounts[k];
        }

        if (localState > Strings.lineCounts[block])
        {
            restartBattle();
            game.getStageEngine().sendToView(null, 10, null);
            return;
        }
        if (stageProgress.world == 4 && stageProgress.stage == 4 && localState == 1)
        {
            game.getHeroController().setPose(5, 151, 'S', 'R', 0);
        }
        if (stageProgress.world == 4 && stageProgress.stage == 4 && localState == 6)
        {
            game.getKeyHandler().enterState((byte)0);
            Stepper.state = STATE_EVENT;
            localState = 2;
            // localState 2 starts the walk at its NPC step. When that finishes, runWalk comes back
            // with localState 7.
            subPhase = EVENT_WALK;
            Stepper.step++;
            game.getStageEngine().sendToView(null, 30, null);
            return;
        }
        int lineIndex = (firstLine + localState) - 1;
        String line = Strings.lines[lineIndex];
        boolean centered = Strings.centered[lineIndex];
        if (stageProgress.world == 4 && stageProgress.stage == 4 && localState == 4)
        {
            game.getDrawer().drawStageBackdrop(stageProgress.world, stageProgress.stage);
            game.getDrawer().drawStageTitle(stageProgress.world, stageProgress.stage);
            game.getDrawer().drawTalkNpc(24, line);
        } else
        {
            // The first line of world 1 stage 1 is prefixed with the character's name.
            if (stageProgress.world == 1 && stageProgress.stage == 1 && localState == 1)
            {
                line = (new StringBuffer()).append(BattleController2.character.name).append(line).toString();
            }
            // The centered flag of the line decides which of drawDialog's two text arguments
            // carries it.
            if (centered)
            {
                game.getDrawer().drawDialog(BattleController2.character.job, line, null, true);
            } else
            {
                game.getDrawer().drawDialog(BattleController2.character.job, null, line, true);
            }
        }
        Stepper.step++;
        game.getStageEngine().sendToView(null, 30, null);
    }

    void showEndlessLine()
    {
        // Endless dialog lines follow the story blocks. Story blocks end at 23, world 5 stage 4
        // being 4 * 5 + 3, so endless world 1 uses block 24 and world 5 block 28.
        int block = 23 + stageProgress.world;
        int firstLine = 0;
        for (int j = 0; j < block; j++)
        {
            firstLine += Strings.lineCounts[j];
        }

        if (localState > Strings.lineCounts[block])
        {
            restartBattle();
            game.getStageEngine().sendToView(null, 10, null);
            return;
        }
        int lineIndex = (firstLine + localState) - 1;
        String line = Strings.lines[lineIndex];
        boolean centered = Strings.centered[lineIndex];
        if (stageProgress.world == 1 && localState == 1)
        {
            line = (new StringBuffer()).append(BattleController2.character.name).append(line).toString();
        }
        if (centered)
        {
            game.getDrawer().drawDialog(BattleController2.character.job, line, null, true);
        } else
        {
            game.getDrawer().drawDialog(BattleController2.character.job, null, line, true);
        }
        Stepper.step++;
        game.getStageEngine().sendToView(null, 30, null);
    }

    /**
     * Returns to the intro (state 1) on the first start, and otherwise straight to play. It
     * restores full hp and clears noCheck, showerActive and all buff and hit timers.
     */
    public void restartBattle()
    {
        game.getKeyHandler().enterState((byte)0);
        localState = 1;
        Stepper.step = 0;
        if (!started)
        {
            Stepper.state = STATE_INTRO;
        } else
        {
            Stepper.state = STATE_PLAY;
        }
        clearView();
        extraTimer = 0;
        hitTimer = 0;
        doTimer = 0;
        BattleController2.character.buffed = 0;
        shakeValue = 0;
        turn = 0;
        escaped = false;
        stepCount = 0;
        spawned = false;
        showerActive = false;
        bonusPoints = 0;
        BattleController2.character.hp = BattleController2.character.maxHp;
        noCheck = false;
        GameObjects.ready = true;
        game.setSoftKeys("", "");
    }

    /**
     * Releases the scene images, then runs the pending sound work.
     */
    private void clearView()
    {
        game.getDrawer().releaseSceneImages();
        flush();
    }

    /**
     * Starts an endless battle: stands the hero on the ground for the world and sets the goals,
     * with time 140 in worlds 1 to 3 and 120 in worlds 4 and 5. It then enters play. The quota is
     * 0 except in world 5, where it follows the wave number.
     */
    private void startEndlessBattle()
    {
        accumTime = 0L;
        pending = true;
        game.getHeroController().configureView(0, 240, false);
        int heroX = 0;
        switch (PlayerStats.world)
        {
        case 1:
            // Centres the hero's body on the 240-pixel field. With xOffset 10 and width 30, heroX
            // is (240 - 20 - 30) / 2 = 95, so the body spans 105 to 135.
            heroX = (240 - BattleController2.character.xOffset * 2 - BattleController2.character.width) / 2;
            game.getHeroController().setPose(heroX, groundY(stageProgress.world, stageProgress.stage, heroX + BattleController2.character.xOffset), 'S', 'R', 0);
            setStageGoals(0, 140, 0, 0);
            break;

        case 2:
            heroX = (240 - BattleController2.character.xOffset * 2 - BattleController2.character.width) / 2;
            game.getHeroController().setPose(heroX, groundY(stageProgress.world, stageProgress.stage, heroX + BattleController2.character.xOffset), 'S', 'R', 0);
            setStageGoals(0, 140, 0, 0);
            break;

        case 3:
            heroX = (240 - BattleController2.character.xOffset * 2 - BattleController2.character.width) / 2;
            game.getHeroController().setPose(heroX, groundY(stageProgress.world, stageProgress.stage, heroX + BattleController2.character.xOffset), 'S', 'R', 0);
            setStageGoals(0, 140, 0, 0);
            break;

        case 4:
            game.getHeroController().setPose(0, groundY(stageProgress.world, stageProgress.stage, 1 + BattleController2.character.xOffset), 'S', 'R', 0);
            setStageGoals(0, 120, 0, 0);
            break;

        case 5:
            // World 5 starts at wave stageRound - 1, so remaining can reach stageRound, which the
            // wave cycle in checkEndlessFrame waits for.
            setStageGoals(0, 120, stageRound - 1, 0);
            game.getHeroController().setPose(10, groundY(stageProgress.world, stageProgress.stage, 10 + BattleController2.character.xOffset), 'S', 'R', 0);
            break;
        }
        game.getDrawer().drawBottomBar(GameDatabase.userInfo.gold);
        game.getKeyHandler().changeState((byte)20);
        game.getStageEngine().startState(100, null, (byte)2);
        game.repaint();
        Stepper.step = 0;
        started = true;
        PlayerStats.inProgress = true;
        Stepper.state = STATE_PLAY;
        // The score is kept only when world 5 starts at a later wave than 1.
        if (PlayerStats.world != 5 || stageRound == 1)
        {
            stageProgress.counter = 0;
        }
        showerActive = false;
        game.getStageEngine().sendToView(null, 50, null);
        game.setSoftKeys("\u83DC\u5355", Strings.MENU);
    }

    /**
     * Starts a story battle: the same hero placement as the endless start, plus goals for each
     * world and stage from the table below, then play. Stage 5 quotas are 1, and world 4 adds goal
     * distances from 3000 to 5050.
     */
    private void startStoryBattle()
    {
        accumTime = 0L;
        pending = true;
        // the fixed 5..235 field the hero is kept in, as the endless start sets it
        game.getHeroController().configureView(0, 240, false);
        int heroX = 0;
        switch (PlayerStats.world)
        {
        case 1:
            heroX = (240 - BattleController2.character.xOffset * 2 - BattleController2.character.width) / 2;
            game.getHeroController().setPose(heroX, groundY(stageProgress.world, stageProgress.stage, heroX + BattleController2.character.xOffset), 'S', 'R', 0);
            // World 1 quotas grow from 20 to 35 and time from 80 to 120. For example, stage 3
            // gives time 100 and quota 30.
            if (stageProgress.stage == 1)
            {
                setStageGoals(0, 80, 20, 0);
            } else
            if (stageProgress.stage == 2)
            {
                setStageGoals(0, 100, 25, 0);
            } else
            if (stageProgress.stage == 3)
            {
                setStageGoals(0, 100, 30, 0);
            } else
            if (stageProgress.stage == 4)
            {
                setStageGoals(0, 120, 35, 0);
            } else
            if (stageProgress.stage == 5)
            {
                setStageGoals(0, 140, 1, 0);
            }
            break;

        case 2:
            heroX = (240 - BattleController2.character.xOffset * 2 - BattleController2.character.width) / 2;
            game.getHeroController().setPose(heroX, groundY(stageProgress.world, stageProgress.stage, heroX + BattleController2.character.xOffset), 'S', 'R', 0);
            if (stageProgress.stage == 1)
            {
                setStageGoals(0, 80, 40, 0);
            } else
            if (stageProgress.stage == 2)
            {
                setStageGoals(0, 100, 50, 0);
            } else
            if (stageProgress.stage == 3)
            {
                setStageGoals(0, 100, 60, 0);
            } else
            if (stageProgress.stage == 4)
            {
                setStageGoals(0, 120, 70, 0);
            } else
            if (stageProgress.stage == 5)
            {
                setStageGoals(0, 140, 1, 0);
            }
            break;

        case 3:
            heroX = (240 - BattleController2.character.xOffset * 2 - BattleController2.character.width) / 2;
            game.getHeroController().setPose(heroX, groundY(stageProgress.world, stageProgress.stage, heroX + BattleController2.character.xOffset), 'S', 'R', 0);
            if (stageProgress.stage == 1)
            {
                setStageGoals(0, 80, 30, 0);
            } else
            if (stageProgress.stage == 2)
            {
                setStageGoals(0, 100, 40, 0);
            } else
            if (stageProgress.stage == 3)
            {
                setStageGoals(0, 100, 50, 0);
            } else
            if (stageProgress.stage == 4)
            {
                setStageGoals(0, 120, 60, 0);
            } else
            if (stageProgress.stage == 5)
            {
                setStageGoals(0, 140, 1, 0);
            }
            break;

        case 4:
            game.getHeroController().setPose(0, groundY(stageProgress.world, stageProgress.stage, 1 + BattleController2.character.xOffset), 'S', 'R', 0);
            // World 4 stages 1 to 3 need both the quota and the goal distance, for example 35 and
            // 4000 on stage 2. checkStoryFrame compares travel with it.
            if (stageProgress.stage == 1)
            {
                setStageGoals(0, 80, 30, 3000);
            } else
            if (stageProgress.stage == 2)
            {
                setStageGoals(0, 100, 35, 4000);
            } else
            if (stageProgress.stage == 3)
            {
                setStageGoals(0, 120, 40, 5000);
            } else
            if (stageProgress.stage == 4)
            {
                setStageGoals(0, 100, 1, 5050);
            } else
            if (stageProgress.stage == 5)
            {
                setStageGoals(0, 100, 1, 5050);
            }
            break;

        case 5:
            game.getHeroController().setPose(10, groundY(stageProgress.world, stageProgress.stage, 10 + BattleController2.character.xOffset), 'S', 'R', 0);
            if (stageProgress.stage == 1)
            {
                setStageGoals(0, 100, 1, 0);
            } else
            if (stageProgress.stage == 2)
            {
                setStageGoals(0, 100, 1, 0);
            } else
            if (stageProgress.stage == 3)
            {
                setStageGoals(0, 120, 1, 0);
            } else
            if (stageProgress.stage == 4)
            {
                setStageGoals(0, 120, 1, 0);
            }
            break;
        }
        game.getDrawer().drawBottomBar(GameDatabase.userInfo.gold);
        game.getKeyHandler().changeState((byte)20);
        game.getStageEngine().startState(100, null, (byte)2);
        game.repaint();
        Stepper.step = 0;
        started = true;
        PlayerStats.inProgress = true;
        Stepper.state = STATE_PLAY;
        // The story score always restarts at 0.
        stageProgress.counter = 0;
        game.getStageEngine().sendToView(null, 50, null);
        game.setSoftKeys("\u83DC\u5355", Strings.MENU);
    }

    /**
     * Sets the new goals and resets the counts of escapes, hits, misses and combo. remaining
     * starts equal to quota and is counted down elsewhere toward the win at 0 or below.
     */
    private void setStageGoals(int startValue, int timeLimit, int quota, int goalDistance)
    {
        stageProgress.startValue = startValue;
        stageProgress.timeLeft = timeLimit;
        stageProgress.quota = quota;
        stageProgress.remaining = quota;
        stageProgress.lostCount = 0;
        stageProgress.goalDistance = goalDistance;
        stageProgress.finished = 0;
        BattleController2.hero.hitCount = 0;
        BattleController2.hero.missCount = 0;
        BattleController2.hero.comboCount = 0;
    }

    // Ground height under position x for the given world and stage
    public int groundY(int world, int stage, int x)
    {
        // The offset is read with the world and stage as passed, before the stage-5 remap, at
        // index (world - 1) * 5 + (stage - 1); world 3 stage 5 reads entry 14. world and stage
        // must be at least 1 for this lookup, which runs before the range checks.
        int groundOffset = GameFlags.groundOffsets[(world - 1) * 5 + (stage - 1)];
        // Stage 5 of any world except 4 uses the ground of world 5 stage 1, a flat 146.
        if (world != 4 && stage == 5)
        {
            world = 5;
            stage = 1;
        }
        // Values outside world 1..5, or outside stage 1..5 (1..4 in world 5), give 0.
        if (world != 0 && world <= 5)
        {
            if (world == 5)
            {
                if (stage == 0 || stage > 4)
                {
                    return 0;
                }
            } else
            if (stage == 0 || stage > 5)
            {
                return 0;
            }
            if (world != 1)
            {
                switch (world)
                {
                case 2:
                    // World 2 is flat at 146 except stage 3. For example, x 200 there gives 115 +
                    // 14 / 2 = 122, less the offset.
                    if (stage != 3)
                    {
                        return 146 - groundOffset;
                    }
                    if (x >= 186)
                    {
                        return 115 + (x - 186) / 2 - groundOffset;
                    }
                    if (x >= 170)
                    {
                        return 115 - groundOffset;
                    }
                    if (x >= 10)
                    {
                        return 115 - groundOffset;
                    }
                    return 120 - x + x / 3 - groundOffset;

                case 3:
                    return 146 - groundOffset;

                case 4:
                    return 151 - groundOffset;

                case 5:
                    return 146 - groundOffset;
                }
            } else
            {
                switch (stage)
                {
                // World 1 stages are piecewise slopes. Stage 1 at x 60 gives 180 - 17 / 2 = 172,
                // and at x 195 gives 167 - 15 / 3 = 162, both less the offset.
                case 1:
                    if (x >= 210)
                    {
                        return 155 - groundOffset;
                    }
                    if (x >= 180)
                    {
                        return 167 - (x - 180) / 3 - groundOffset;
                    }
                    if (x >= 76)
                    {
                        return 167 - groundOffset;
                    }
                    if (x >= 43)
                    {
                        return 180 - (x - 43) / 2 - groundOffset;
                    }
                    return 180 - groundOffset;

                case 2:
                    if (x >= 190)
                    {
                        return 130 - groundOffset;
                    }
                    if (x >= 175)
                    {
                        return 142 - (x - 175) - groundOffset;
                    }
                    if (x >= 145)
                    {
                        return 143 - groundOffset;
                    }
                    if (x >= 95)
                    {
                        return 162 - (x - 95) / 2 - groundOffset;
                    }
                    if (x >= 71)
                    {
                        return 153 + (x - 71) / 3 - groundOffset;
                    }
                    if (x >= 30)
                    {
                        return 170 - (x - 30) / 3 - groundOffset;
                    }
                    return 170 - groundOffset;

                case 3:
                    if (x >= 183)
                    {
                        return 121 + (x - 183) / 2 - groundOffset;
                    }
                    if (x >= 155)
                    {
                        return 110 + (x - 155) / 3 - groundOffset;
                    }
                    if (x >= 103)
                    {
                        return 97 + (x - 103) / 4 - groundOffset;
                    }
                    if (x >= 61)
                    {
                        return 112 - (x - 61) / 3 - groundOffset;
                    }
                    if (x >= 41)
                    {
                        return 112 - groundOffset;
                    }
                    if (x >= 18)
                    {
                        return 118 - (x - 18) / 2 - groundOffset;
                    }
                    return 133 - x + x / 3 - groundOffset;

                case 4:
                    if (x >= 169)
                    {
                        // From x 169 on, stage 4 measures the slope from 135. For example, x 195
                        // gives 149 + 60 / 15 = 153.
                        return 149 + (x - 135) / 15 - groundOffset;
                    }
                    if (x >= 135)
                    {
                        return 147 + (x - 135) / 12 - groundOffset;
                    }
                    if (x >= 110)
                    {
                        return 147 - groundOffset;
                    }
                    if (x >= 68)
                    {
                        return 130 + (x - 68) / 2 - groundOffset;
                    }
                    if (x >= 41)
                    {
                        return 130 - groundOffset;
                    }
                    if (x >= 20)
                    {
                        return 120 + (x - 20) / 2 - groundOffset;
                    }
                    return 120 - groundOffset;

                case 5:
                    if (x >= 190)
                    {
                        return 185 + (x - 190) / 8 - groundOffset;
                    }
                    if (x >= 150)
                    {
                        return 185 - groundOffset;
                    }
                    if (x >= 105)
                    {
                        return 183 + (x - 105) / 20 - groundOffset;
                    }
                    if (x >= 75)
                    {
                        return 175 + (x - 75) / 2 / 2 - groundOffset;
                    }
                    if (x >= 50)
                    {
                        return 175 - groundOffset;
                    }
                    if (x >= 10)
                    {
                        return 150 + (x - 10) / 2 + (x - 10) / 5 - groundOffset;
                    }
                    return 150 - groundOffset;
                }
            }
            return 0;
        }
        return 0;
    }

    /**
     * Grows the bars toward their targets, 18 per frame for hp and 16 for exp, drawing the HUD
     * first, so the drawn bar trails by one frame. With both reached it draws the world's screen
     * and result 1 and holds them 11 frames before STATE_START. For example, hp target 59 is
     * reached after 18, 36, 54 and 59.
     */
    private void fillBars()
    {
        int hpTarget = scaleX(BattleController2.character.hp, BattleController2.character.maxHp);
        int expTarget = scaleY(BattleController2.character.exp, BattleController2.character.expNeeded);
        if (hpTarget <= hpBar && expTarget <= expBar)
        {
            GameObjects.shift = 0;
            hpBar = scaleX(BattleController2.character.hp, BattleController2.character.maxHp);
            expBar = scaleY(BattleController2.character.exp, BattleController2.character.expNeeded);
            if (PlayerStats.world == 1)
            {
                game.getDrawer().drawWorld1Screen(hpBar, expBar, ResourceLoader.level, stageProgress.stage);
            } else
            if (PlayerStats.world == 2)
            {
                game.getDrawer().drawWorld2Screen(hpBar, expBar, ResourceLoader.level, stageProgress.stage);
            } else
            if (PlayerStats.world == 3)
            {
                game.getDrawer().drawWorld3Screen(hpBar, expBar, ResourceLoader.level, stageProgress.stage);
            } else
            if (PlayerStats.world == 4)
            {
                game.getDrawer().drawWorld4Screen(hpBar, expBar, ResourceLoader.level, 0, stageProgress.stage);
            } else
            if (PlayerStats.world == 5)
            {
                game.getDrawer().drawWorld5Screen(hpBar, expBar, ResourceLoader.level, stageProgress.stage);
            }
            game.getDrawer().showResult(1);
            introFrames++;
            if (introFrames > 10)
            {
                Stepper.state = STATE_START;
                introFrames = 0;
            }
        } else
        {
            game.getDrawer().drawHud(stageProgress.world, stageProgress.stage, hpBar, expBar, GameObjects.shift, ResourceLoader.level);
            hpBar += 18;
            expBar += 16;
            if (hpBar > hpTarget)
            {
                hpBar = hpTarget;
            }
            if (expBar > expTarget)
            {
                expBar = expTarget;
            }
            game.getStageEngine().sendToView(null, 50, null);
        }
    }

    /**
     * One frame of the world's intro screen with the current bars, then the bar fill.
     */
    private void showIntro()
    {
        switch (stageProgress.world)
        {
        case 1:
            game.getDrawer().drawWorld1Screen(hpBar, expBar, ResourceLoader.level, stageProgress.stage);
            break;

        case 2:
            game.getDrawer().drawWorld2Screen(hpBar, expBar, ResourceLoader.level, stageProgress.stage);
            break;

        case 3:
            game.getDrawer().drawWorld3Screen(hpBar, expBar, ResourceLoader.level, stageProgress.stage);
            break;

        case 4:
            game.getDrawer().drawWorld4Screen(hpBar, expBar, ResourceLoader.level, 0, stageProgress.stage);
            break;

        case 5:
            game.getDrawer().drawWorld5Screen(hpBar, expBar, ResourceLoader.level, stageProgress.stage);
            break;
        }
        Stepper.state = STATE_FILL_BARS;
        introFrames = 0;
        game.getStageEngine().sendToView(null, 50, null);
    }

    /**
     * Draws the stage title on a cleared screen and opens the dialog state. Soft key Strings.STAGE
     * and key state 19 wait for input to go on.
     */
    private void showStageTitle()
    {
        game.getDrawer().clearScreen();
        game.getDrawer().drawStageTitle(stageProgress.world, stageProgress.stage);
        Stepper.state = STATE_DIALOG;
        game.getScene().resetInput();
        game.setSoftKeys(Strings.STAGE, "");
        game.getKeyHandler().changeState((byte)19);
        Stepper.step = 0;
        game.getStageEngine().sendToView(null, 10, null);
    }

    /**
     * Applies exp and level-ups, redraws the hp bar and flashes when hp is above max; hp is not
     * capped here. At hp 0 or below it poses the hero 'D' and ends the stage, unless the game is
     * quitting.
     */
    public void updateStatus()
    {
        applyExp();
        if (BattleController2.character.hp > BattleController2.character.maxHp)
        {
            game.getScene().flash(0);
        }
        hpBar = scaleX(BattleController2.character.hp, BattleController2.character.maxHp);
        if (BattleController2.character.hp <= 0)
        {
            if (MainCanvas.quit)
            {
                return;
            }
            // the death animation starts at its first frame (checkEnd offers the continue there)
            if (BattleController2.hero.shape != 'D')
            {
                Stepper.index = 0;
            }
            game.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'D', BattleController2.hero.side, 1);
            game.getScene().stopHero();
            game.getScene().clearShots();
            game.getScene().clearEffects();
            game.getScene().endStage();
        }
    }

    /**
     * Adds the per-call exp bonuses and then levels up. Gear 25 or 26 adds that item's
     * defenseBonus, and rank 3 adds 2 more.
     */
    public void applyExp()
    {
        if (BattleController2.character.gear == 25 || BattleController2.character.gear == 26)
        {
            Entry entry = game.getDatabase().getUserItem(BattleController2.character.gear);
            BattleController2.character.exp += entry.defenseBonus;
        }
        if (BattleController2.character.rank == 3)
        {
            BattleController2.character.exp = BattleController2.character.exp + 2;
        }
        levelUp();
        expBar = scaleY(BattleController2.character.exp, BattleController2.character.expNeeded);
    }

    /**
     * Takes expNeeded off exp once per level gained, so exp 130 with 50 needed gives two levels
     * and 30 left over. expNeeded must be above 0, or a non-negative exp never leaves the loop.
     * Level is capped at 9 with exp 0.
     */
    private void levelUp()
    {
        for (; BattleController2.character.exp >= BattleController2.character.expNeeded; BattleController2.character.exp -= BattleController2.character.expNeeded)
        {
            BattleController2.character.level++;
            GameFlags.levelUpFlag = 1;
        }

        if (9 <= BattleController2.character.level)
        {
            BattleController2.character.exp = 0;
            BattleController2.character.level = 9;
        }
    }

    /**
     * Creates NPCs for the world. World 3 runs its creator every call. Worlds 4 and 5 run theirs
     * only when spawnFlags.dirty is set, and clear it afterwards. The special creator runs on any
     * call while spawnFlags.visible is 1.
     */
    public void createNpcs()
    {
        switch (stageProgress.world)
        {
        case 3:
            game.getSprites().createWorld3Npcs();
            break;

        case 4:
            // spawnFlags.dirty is a one-shot request: the creator runs once and clears it.
            if (ResourceLoader.spawnFlags.dirty == 1)
            {
                game.getSprites().createBoss();
                ResourceLoader.spawnFlags.dirty = 0;
            }
            break;

        case 5:
            if (gameMode == 0)
            {
                if (ResourceLoader.spawnFlags.dirty == 1)
                {
                    // Story world 5: stage 1 makes flyers, stage 2 runners and stage 3 the boss.
                    // Stage 4 makes nothing here, but dirty is still cleared.
                    if (stageProgress.stage == 1)
                    {
                        game.getSprites().createFlyers();
                    } else
                    if (stageProgress.stage == 2)
                    {
                        game.getSprites().createRunners();
                    } else
                    if (stageProgress.stage == 3)
                    {
                        game.getSprites().createBoss();
                    }
                    ResourceLoader.spawnFlags.dirty = 0;
                }
            } else
            if (ResourceLoader.spawnFlags.dirty == 1)
            {
                // Endless world 5 picks by (remaining + 1) % 4: 1 gives flyers, 2 runners, 3 the
                // boss and 0 nothing. For example, remaining 6 gives 7 % 4 = 3, so the boss.
                if ((stageProgress.remaining + 1) % 4 == 1)
                {
                    game.getSprites().createFlyers();
                }
                if ((stageProgress.remaining + 1) % 4 == 2)
                {
                    game.getSprites().createRunners();
                }
                if ((stageProgress.remaining + 1) % 4 == 3)
                {
                    game.getSprites().createBoss();
                }
                ResourceLoader.spawnFlags.dirty = 0;
            }
            break;
        }
        if (ResourceLoader.spawnFlags.visible == 1)
        {
            game.getSprites().createSpecial();
        }
    }

    /**
     * Returns the count of seconds changes kept by updateSecondTick.
     */
    public int getStepCount()
    {
        return elapsedSeconds;
    }

    /**
     * Moves each sprite once. A frozen sprite is thawed and a stunned one recovered first. Kind
     * 'A' is reset from action 77 ('M') or 68 ('D') to 67 ('C') and updated directly, and other
     * kinds except subKind 90 go through moveEnemy. It then removes the enemies that left the
     * field.
     */
    public void runEnemyMove()
    {
        int newCount = 0;
        int count = game.getSprites().getCount();
        if (count > 0)
        {
            for (int index = 0; index < count; index++)
            {
                if (game.getSprites().isFrozen(index) == 1)
                {
                    game.getSprites().thaw(index);
                } else
                if (game.getSprites().isStunned(index) == 1)
                {
                    game.getSprites().recover(index);
                }
                Settings settings = (Settings)ResourceLoader.sprites.elementAt(index);
                if (settings.kind == 'A')
                {
                    if (settings.action == 77 || settings.action == 68)
                    {
                        settings.action = 67;
                    }
                    try
                    {
                        game.getSprites().update(index);
                    }
                    catch (Exception exception)
                    {
                        System.out.println("EnemyNpc() Error");
                    }
                    // As in markEnemyFlags, a changed count steps the index back so no sprite is
                    // skipped after a removal.
                    newCount = game.getSprites().getCount();
                    if (newCount != count)
                    {
                        index--;
                        count = newCount;
                    }
                } else
                if (settings.subKind != 90)
                {
                    // One-element arrays act as out-parameters, so moveEnemy can step this loop's
                    // index and count back after a removal.
                    int countRef[] = new int[1];
                    countRef[0] = count;
                    int newCountRef[] = new int[1];
                    newCountRef[0] = newCount;
                    int indexRef[] = new int[1];
                    indexRef[0] = index;
                    try
                    {
                        moveEnemy(index, countRef, newCountRef, indexRef);
                    }
                    catch (Exception exception)
                    {
                        // frees the buffers that moveEnemy and enemyDefault took, so the next
                        // enemy still gets them
                        releasePool(1, 1);
                        releasePool(1, 2);
                        exception.printStackTrace();
                        System.out.println("NomalEnemyNpcMove() Error");
                    }
                    count = countRef[0];
                    newCount = newCountRef[0];
                    index = indexRef[0];
                }
            }

            removeFinishedEnemies();
        }
    }

    /**
     * Removes enemies that have left the field, except subKinds 69, 72, 75 and 79. A sprite facing
     * 76 ('L') goes once x + width is below 0. One facing 82 ('R') goes once x + width passes 220;
     * for example, x 205 and width 20 give 225.
     */
    public void removeFinishedEnemies()
    {
        int escapedFlag = 0;
        int count = game.getSprites().getCount();
        if (count > 0)
        {
outer:
            for (int index = 0; index < count; index++)
            {
                Settings settings = (Settings)ResourceLoader.sprites.elementAt(index);
                switch (settings.subKind)
                {
                case 69:
                case 72:
                case 75:
                case 79:
                    break;

                default:
                    if (settings.facing == 76 && settings.x + settings.width < 0)
                    {
                        // Only subKind 71 counts as an escape.
                        if (settings.subKind == 71)
                        {
                            escapedFlag = 1;
                        }
                        game.getSprites().remove(index);
                        count = game.getSprites().getCount();
                        if (count <= 0)
                        {
                            // Once the list is empty there is nothing left to scan.
                            break outer;
                        }
                        index--;
                        break;
                    }
                    if (settings.facing == 82 && settings.x + settings.width > 220)
                    {
                        if (settings.subKind == 71)
                        {
                            escapedFlag = 1;
                        }
                        game.getSprites().remove(index);
                        count = game.getSprites().getCount();
                        if (count <= 0)
                        {
                            break outer;
                        }
                        index--;
                    }
                    break;
                }
            }

            // However many escaped in this call, lostCount rises by one, and not past 6. The
            // escape handler runs for the player's world.
            if (escapedFlag != 0)
            {
                if (stageProgress.lostCount >= 6)
                {
                    return;
                }
                stageProgress.lostCount++;
                game.getSprites().onEscape(PlayerStats.world);
            }
        }
    }

    /**
     * Decides one enemy's action. It borrows pooled shot slot 1 and gives up if the slot is taken.
     * Sprites that isFixed reports skip the decision but are still updated. subKind 65 acts only
     * on screen, at x 180 or less facing 76 ('L'), or x 0 or more otherwise. Other sprites act by
     * checkProximity: 0 default move, 1 action roll, 2 item targeting.
     */
    public void moveEnemy(int i, int countRef[], int newCountRef[], int indexRef[])
    {
        Shot shot = (Shot)getOrCreatePool(1, 1);
        if (shot == null)
        {
            return;
        }
        int fixed = isFixed(i);
        Settings settings = (Settings)ResourceLoader.sprites.elementAt(i);
        int limit = 180;
        if (settings.subKind == 65)
        {
            if (fixed != 1)
            {
                if (settings.facing == 76)
                {
                    if (settings.x <= limit)
                    {
                        applyEnemyAction(i, shot);
                    }
                } else
                if (settings.x >= 0)
                {
                    applyEnemyAction(i, shot);
                }
            }
        } else
        if (fixed != 1)
        {
            int proximity = checkProximity(i, shot);
            // Facing 76, 82 and 68 ('L', 'R', 'D') use the same mapping. Any other facing makes no
            // decision.
            if (settings.facing == 76)
            {
                if (proximity == 0)
                {
                    enemyDefault(i, shot);
                } else
                if (proximity == 1)
                {
                    applyEnemyAction(i, shot);
                } else
                if (proximity == 2)
                {
                    tryTarget(i, shot);
                }
            } else
            if (settings.facing == 82)
            {
                if (proximity == 0)
                {
                    enemyDefault(i, shot);
                } else
                if (proximity == 1)
                {
                    applyEnemyAction(i, shot);
                } else
                if (proximity == 2)
                {
                    tryTarget(i, shot);
                }
            } else
            if (settings.facing == 68)
            {
                if (proximity == 0)
                {
                    enemyDefault(i, shot);
                } else
                if (proximity == 1)
                {
                    applyEnemyAction(i, shot);
                } else
                if (proximity == 2)
                {
                    tryTarget(i, shot);
                }
            }
        }
        game.getSprites().update(i);
        newCountRef[0] = game.getSprites().getCount();
        // A removal during the update moves the caller's index back one through indexRef.
        if (newCountRef[0] != countRef[0])
        {
            indexRef[0]--;
            countRef[0] = newCountRef[0];
        }
        if (!releasePool(1, 1))
        {
            return;
        }
    }

    /**
     * Item-targeting roll. When 100 - chance < roll < 100, for example roll 71 to 99 with chance
     * 30, kind 'H' takes 'Z' or 'B' depending on whether its facing matches shot.direction. 'J',
     * 'C' and 'R' take 'J', 'Z' and 'B' and return true. A failed roll makes the sprite walk, and
     * the method returns false.
     */
    public boolean tryTarget(int i, Shot shot)
    {
        int roll = Randomizer.nextInt(0, 100);
        Settings settings = (Settings)ResourceLoader.sprites.elementAt(i);
        if (100 - settings.chance < roll && roll < 100)
        {
            if (settings.kind != 'S')
            {
                if (settings.kind == 'H')
                {
                    if (settings.facing != shot.direction)
                    {
                        game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'Z', 0, 1);
                    } else
                    {
                        game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'B', 0, 1);
                    }
                } else
                {
                    if (settings.kind == 'J')
                    {
                        game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'J', 0, 1);
                        return true;
                    }
                    if (settings.kind == 'C')
                    {
                        game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'Z', 0, 1);
                        return true;
                    }
                    if (settings.kind != 'F' && settings.kind == 'R')
                    {
                        game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'B', 0, 1);
                        return true;
                    }
                }
            }
        } else
        {
            game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'W', 0, 1);
        }
        return false;
    }

    /**
     * Action roll: a window rangeC wide starts at random within 0..100 - rangeC, and the action
     * runs when the second roll falls inside it, about rangeC percent of the time. For example,
     * rangeC 40 with start 25 accepts 25 to 64. Success runs the kind's action and returns 1;
     * failure falls back to enemyDefault and returns 0.
     */
    private int applyEnemyAction(int i, Shot shot)
    {
        int roll = Randomizer.nextInt(0, 100);
        Settings settings = (Settings)ResourceLoader.sprites.elementAt(i);
        int windowStart = Randomizer.nextInt(0, 100 - settings.rangeC);
        if (windowStart <= roll && roll < windowStart + settings.rangeC)
        {
            if (settings.kind == 'S')
            {
                // Kind 'S' without flag takes 'B'. With flag it walks, turning around when the
                // hero's body is on its other side.
                if (settings.flag != 1)
                {
                    game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'B', 0, 1);
                } else
                if (settings.facing == 76)
                {
                    if ((BattleController2.hero.x + BattleController2.character.xOffset) - BattleController2.character.width < settings.x + settings.width)
                    {
                        game.getSprites().setAction(i, settings.x, settings.y, 82, 'W', 0, 1);
                    } else
                    {
                        game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'W', 0, 1);
                    }
                } else
                if (settings.facing == 82)
                {
                    if (BattleController2.hero.x + BattleController2.character.xOffset > settings.x + settings.width)
                    {
                        game.getSprites().setAction(i, settings.x, settings.y, 76, 'W', 0, 1);
                    } else
                    {
                        game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'W', 0, 1);
                    }
                }
            } else
            if (settings.kind == 'H')
            {
                if (settings.flag != 1)
                {
                    if (settings.facing == 76 && settings.facing == 1 && settings.x < BattleController2.hero.x)
                    {
                        game.getSprites().setAction(i, settings.x, settings.y, 82, 'W', 0, 1);
                    } else
                    if (settings.facing == 82 && settings.facing == 1 && settings.x > BattleController2.hero.x)
                    {
                        game.getSprites().setAction(i, settings.x, settings.y, 76, 'W', 0, 1);
                    } else
                    {
                        game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'B', 0, 1);
                    }
                }
            } else
            if (settings.kind == 'J')
            {
                int jumpRoll = Randomizer.nextInt(0, 100);
                if (settings.chanceB > jumpRoll)
                {
                    game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'J', 0, 1);
                } else
                {
                    game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'W', 0, 1);
                }
            } else
            if (settings.kind == 'C')
            {
                // Kind 'C' charges once: targetX is set just past the hero on the side it faces,
                // it takes action 'X', and flag 1 keeps it from charging again.
                if (settings.flag != 1)
                {
                    if (settings.facing == 76)
                    {
                        settings.targetX = (BattleController2.hero.x + BattleController2.character.xOffset) - settings.height;
                    } else
                    if (settings.facing == 82)
                    {
                        settings.targetX = BattleController2.hero.x + BattleController2.character.xOffset + BattleController2.character.width;
                    }
                    game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'X', 0, 1);
                    settings.flag = 1;
                }
            } else
            if (settings.kind == 'F')
            {
                // Kind 'F' uses the behaviour of its subKind with mode 1: 75 dontakAttack, 72
                // moveAttack, 69 tryAttack and 79 ghostAttack.
                if (settings.subKind == 75)
                {
                    try
                    {
                        dontakAttack(i, 1);
                    }
                    catch (Exception exception)
                    {
                        System.out.println("DontakEngine Attack Error!");
                    }
                } else
                if (settings.subKind == 72)
                {
                    moveAttack(i, 1);
                } else
                if (settings.subKind == 69)
                {
                    tryAttack(i, 1);
                } else
                if (settings.subKind == 79)
                {
                    ghostAttack(i, 1);
                }
            } else
            if (settings.kind != 'K' && settings.kind != 'N')
            {
                if (settings.kind == 'T')
                {
                    tryTarget2(i, 1);
                } else
                if (settings.kind == 'R')
                {
                    // Kind 'R' walks when flag is 1 and otherwise takes 'B'.
                    if (settings.subKind != 76)
                    {
                        if (settings.flag == 1)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'W', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'B', 0, 1);
                        }
                    } else
                    if (settings.flag == 1)
                    {
                        game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'W', 0, 1);
                    } else
                    {
                        game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'B', 0, 1);
                    }
                }
            }
            return 1;
        }
        enemyDefault(i, shot);
        return 0;
    }

    /**
     * Default move of one enemy. It borrows pooled shot slot 2 for a projectile and gives up if
     * the slot is taken. It returns 0 on every path.
     */
    public int enemyDefault(int i, Shot shot)
    {
        Shot projectile = (Shot)getOrCreatePool(1, 2);
        if (projectile == null)
        {
            return 0;
        }
        Settings settings = (Settings)ResourceLoader.sprites.elementAt(i);
        // Sprites already walking (87, 'W') while stunned make no default move.
        if (settings.action != 87 || settings.stunned != 1)
        {
            if (settings.kind == 'S')
            {
                if (settings.flag != 1)
                {
                    // Unflagged 'S' sprites take 'B' only when the chanceB roll passes and the
                    // hero or an item is in reach. In every other case they walk.
                    int roll = Randomizer.nextInt(0, 100);
                    if (settings.chanceB > roll)
                    {
                        if (checkProximity(i, shot) != 0)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'B', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'W', 0, 1);
                        }
                    } else
                    {
                        game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'W', 0, 1);
                    }
                } else
                if (settings.facing == 76)
                {
                    if ((BattleController2.hero.x + BattleController2.character.xOffset) - BattleController2.character.width < settings.x + settings.width)
                    {
                        game.getSprites().setAction(i, settings.x, settings.y, 82, 'W', 0, 1);
                    } else
                    {
                        game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'W', 0, 1);
                    }
                } else
                if (settings.facing == 82)
                {
                    if (BattleController2.hero.x + BattleController2.character.xOffset > settings.x + settings.width + settings.height)
                    {
                        game.getSprites().setAction(i, settings.x, settings.y, 76, 'W', 0, 1);
                    } else
                    {
                        game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'W', 0, 1);
                    }
                }
            } else
            if (settings.kind == 'H')
            {
                if (settings.flag != 1)
                {
                    if (settings.facing == 76)
                    {
                        if ((BattleController2.hero.x + BattleController2.character.xOffset) - BattleController2.character.reach > settings.x + settings.width + settings.height)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 82, 'W', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'W', 0, 1);
                        }
                    } else
                    if (settings.facing == 82)
                    {
                        if (BattleController2.hero.x + BattleController2.character.xOffset + BattleController2.character.width + BattleController2.character.reach < settings.x + settings.width)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 76, 'W', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'W', 0, 1);
                        }
                    }
                } else
                {
                    // A flagged 'H' clears the flag and turns round walking.
                    settings.flag = 0;
                    if (settings.facing == 76)
                    {
                        game.getSprites().setAction(i, settings.x, settings.y, 82, 'W', 0, 1);
                    } else
                    if (settings.facing == 82)
                    {
                        game.getSprites().setAction(i, settings.x, settings.y, 76, 'W', 0, 1);
                    }
                }
            } else
            if (settings.kind == 'J')
            {
                game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'W', 0, 1);
            } else
            if (settings.kind != 'C')
            {
                if (settings.kind == 'F')
                {
                    if (settings.subKind == 75)
                    {
                        try
                        {
                            dontakAttack(i, 0);
                        }
                        catch (Exception exception)
                        {
                            System.out.println("DontakEngine Defual Error!");
                        }
                    } else
                    if (settings.subKind == 72)
                    {
                        moveAttack(i, 0);
                    } else
                    if (settings.subKind == 69)
                    {
                        tryAttack(i, 0);
                    } else
                    if (settings.subKind == 79)
                    {
                        ghostAttack(i, 0);
                    }
                } else
                if (settings.kind == 'K')
                {
                    // 'K' sprites with subKind 73 or 89 remove the first 'B' shot marked 2: they
                    // free its sideBytes entry, play sound 18 and take one off lostCount. They
                    // then walk.
                    if (settings.subKind == 73 || settings.subKind == 89)
                    {
                        if (game.getSprites().getShotCount() > 0)
                        {
                            for (int j1 = 0; j1 < game.getSprites().getShotCount(); j1++)
                            {
                                Shot existing = (Shot)ResourceLoader.effects.elementAt(j1);
                                if (existing.kind == 'B' && existing.mark == 2)
                                {
                                    for (int k1 = 0; k1 < 6; k1++)
                                    {
                                        // sideBytes entries match shot positions 0, 40, ... 200. A
                                        // shot at any other x frees no entry.
                                        if (k1 * 40 == existing.x)
                                        {
                                            sideBytes[k1] = 0;
                                            break;
                                        }
                                    }

                                    game.getSoundManager().requestSound(18, false, SoundManager.KIND_DEFAULT, 18);
                                    game.getSprites().removeShot(j1);
                                    stageProgress.lostCount--;
                                    break;
                                }
                            }

                        }
                        game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'W', 0, 1);
                        settings.flag = 0;
                    }
                } else
                if (settings.kind == 'N')
                {
                    if (settings.facing == 76)
                    {
                        // A 'N' sprite facing 76 ('L') stops once its right edge is within 200 +
                        // (y - 60) + groundOffsets[19]. The first call takes 'B' and sets flag.
                        // The next fires a projectile from its right edge, clears flag and turns
                        // to 82 ('R') walking.
                        if (settings.x + settings.width <= 200 + (settings.y - 60) + GameFlags.groundOffsets[19])
                        {
                            if (settings.flag != 1)
                            {
                                settings.flag = 1;
                                game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'B', 0, 1);
                            } else
                            {
                                if (settings.flag == 1 && settings.facing == 76)
                                {
                                    if (settings.subKind == 74)
                                    {
                                        // subKind 74 fires a 32x32 'A' shot 38 below y - size.
                                        // Others fire a 20x18 'S' shot 30 below it with a random
                                        // extra from nextInt(2, 10). The shot's life is the
                                        // sprite's power.
                                        projectile.kind = 'A';
                                        projectile.y = (settings.y - settings.size) + 38;
                                        projectile.w = 32;
                                        projectile.h = 32;
                                    } else
                                    {
                                        projectile.kind = 'S';
                                        projectile.y = (settings.y - settings.size) + 30;
                                        projectile.w = 20;
                                        projectile.h = 18;
                                        projectile.extra = Randomizer.nextInt(2, 10);
                                    }
                                    projectile.color = 66;
                                    projectile.x = settings.x + settings.width;
                                    projectile.direction = 76;
                                    projectile.hit = 0;
                                    projectile.flagA = 0;
                                    projectile.mark = 0;
                                    projectile.life = settings.power;
                                    game.getSprites().addShot(projectile);
                                }
                                settings.flag = 0;
                                game.getSprites().setAction(i, settings.x, settings.y, 82, 'W', 0, 1);
                            }
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'W', 0, 1);
                        }
                    }
                } else
                if (settings.kind == 'T')
                {
                    tryTarget2(i, 0);
                } else
                if (settings.kind == 'R')
                {
                    if (settings.subKind != 76)
                    {
                        game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'W', 0, 1);
                    } else
                    if (settings.flag == 1)
                    {
                        game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'W', 0, 1);
                    }
                }
            }
        }
        if (!releasePool(1, 2))
        {
            return 0;
        }
        return 0;
    }

    // 1: hero within reach, 2: an item within reach, 0: neither
    public int checkProximity(int i, Shot shot)
    {
        Settings settings = (Settings)ResourceLoader.sprites.elementAt(i);
        if (settings.facing == 76)
        {
            // reach is drawn between the hero's width and width + range each call, so the trigger
            // distance varies from frame to frame.
            int reach = Randomizer.nextInt(BattleController2.character.width, BattleController2.character.width + settings.range);
            int heroEdge = BattleController2.hero.x + BattleController2.character.xOffset;
            int spriteEdge = settings.x + settings.width;
            // Facing 76 ('L'): the hero's body left edge must lie less than reach before the
            // sprite's right edge. With reach 40, hero left 100 and sprite right 130 give -30, so
            // it returns 1.
            if (heroEdge - spriteEdge > -reach && heroEdge - spriteEdge < 0)
            {
                return 1;
            }
            if (GameObjects.itemCount > 0)
            {
                // Items use a random reach of 0..20 against the same edge. The first item in reach
                // returns 2.
                int itemReach = Randomizer.nextInt(0, 20);
                for (int k3 = 0; k3 < GameObjects.itemCount; k3++)
                {
                    Shot item = (Shot)GameObjects.items.elementAt(k3);
                    int itemEdge = item.x + item.w;
                    int ownEdge = settings.x + settings.width;
                    if (itemEdge - ownEdge > -itemReach && itemEdge - ownEdge < 0)
                    {
                        return 2;
                    }
                }

            }
        } else
        if (settings.facing == 82)
        {
            int reach = Randomizer.nextInt(BattleController2.character.width, BattleController2.character.width + settings.range);
            int heroEdge = BattleController2.hero.x + BattleController2.character.xOffset + BattleController2.character.width;
            int spriteEdge = settings.x + settings.width + settings.height;
            // Facing 82 ('R'): the hero's body right edge must be between 0 and reach past x +
            // width + height.
            if (heroEdge - spriteEdge < reach && heroEdge - spriteEdge > 0)
            {
                return 1;
            }
            if (GameObjects.itemCount > 0)
            {
                int itemReach = Randomizer.nextInt(0, 20);
                for (int l3 = 0; l3 < GameObjects.itemCount; l3++)
                {
                    Shot item = (Shot)GameObjects.items.elementAt(l3);
                    int itemEdge = item.x;
                    int ownEdge = settings.x + settings.width + settings.height;
                    if (itemEdge - ownEdge < itemReach && itemEdge - ownEdge > 0)
                    {
                        return 2;
                    }
                }

            }
        } else
        if (settings.facing == 68)
        {
            int reach = Randomizer.nextInt(BattleController2.character.width, BattleController2.character.width + settings.range);
            int heroEdge = BattleController2.hero.x + BattleController2.character.xOffset;
            int spriteEdge = settings.x + settings.width;
            if (heroEdge - spriteEdge > -reach && heroEdge - spriteEdge < 0)
            {
                return 1;
            }
            if (GameObjects.itemCount > 0)
            {
                int itemReach = Randomizer.nextInt(0, 20);
                for (int i4 = 0; i4 < GameObjects.itemCount; i4++)
                {
                    Shot item = (Shot)GameObjects.items.elementAt(i4);
                    int itemEdge = item.x + item.w;
                    int ownEdge = settings.x + settings.width;
                    if (itemEdge - ownEdge > -itemReach && itemEdge - ownEdge < 0)
                    {
                        return 2;
                    }
                }

            }
        }
        return 0;
    }

    /**
     * subKind 75 behaviour. mode 0 is the default move and mode 1 is the action roll.
     */
    public int dontakAttack(int i, int mode)
    {
        // Chance of walking, set by the distance bands below.
        int walkChance = 0;
        Settings settings = (Settings)ResourceLoader.sprites.elementAt(i);
        if (mode == 0)
        {
            if (settings.flag != 1)
            {
                // In mode 0 with flag unset, facing 76 ('L'): the sprite turns and stands once the
                // hero's right edge is a hero width plus height past it. Against shape 65 ('A') it
                // may take 'Z'. Against 66 ('B') within range it may turn and walk or take 'Z'.
                // Otherwise it may take 'B' or stand.
                if (settings.facing == 76)
                {
                    int heroEdge = BattleController2.hero.x + BattleController2.character.xOffset + BattleController2.character.width;
                    int spriteEdge = settings.x + settings.width;
                    if (heroEdge - spriteEdge >= BattleController2.character.width + settings.height && heroEdge - spriteEdge > 0)
                    {
                        game.getSprites().setAction(i, settings.x, settings.y, 82, 'S', 0, 1);
                    } else
                    if (settings.facing == 77)
                    {
                        if (Randomizer.nextInt(0, 100) < settings.chanceB)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 76, 'B', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 76, 'S', 0, 1);
                        }
                    } else
                    if (BattleController2.hero.shape == 65)
                    {
                        if (Randomizer.nextInt(0, 100) < settings.chance)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 76, 'Z', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 76, 'S', 0, 1);
                        }
                    } else
                    if (BattleController2.hero.shape == 66)
                    {
                        int roll = Randomizer.nextInt(0, 100);
                        if (heroEdge - spriteEdge >= -settings.range && roll < settings.chance)
                        {
                            if (Randomizer.nextInt(0, 2) == 0)
                            {
                                game.getSprites().setAction(i, settings.x, settings.y, 82, 'W', 0, 1);
                            } else
                            {
                                game.getSprites().setAction(i, settings.x, settings.y, 76, 'Z', 0, 1);
                            }
                        } else
                        if (Randomizer.nextInt(0, 100) < settings.chanceB)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 76, 'B', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 76, 'S', 0, 1);
                        }
                    } else
                    {
                        // Distance bands: gaps from -11 to -20 give 25, -21 to -30 give 40, and
                        // below -30 give 50. A gap of -10 or more gives 0, so the sprite never
                        // walks. For example, gap -25 walks only when walkRoll is below 40 and the
                        // second roll below chanceB.
                        if (heroEdge - spriteEdge < -10 && heroEdge - spriteEdge >= -20)
                        {
                            walkChance = 25;
                        } else
                        if (heroEdge - spriteEdge < -20 && heroEdge - spriteEdge >= -30)
                        {
                            walkChance = 40;
                        } else
                        if (heroEdge - spriteEdge < -30)
                        {
                            walkChance = 50;
                        }
                        int walkRoll = Randomizer.nextInt(0, 100);
                        int roll = Randomizer.nextInt(0, 100);
                        if (walkRoll < walkChance && roll < settings.chanceB)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'W', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'S', 0, 1);
                        }
                    }
                } else
                if (settings.facing == 82)
                {
                    int heroEdge = BattleController2.hero.x + BattleController2.character.xOffset;
                    int spriteEdge = settings.x + settings.width + settings.height;
                    if (heroEdge - spriteEdge <= -(BattleController2.character.width + settings.height) && heroEdge - spriteEdge < 0)
                    {
                        game.getSprites().setAction(i, settings.x, settings.y, 76, 'S', 0, 1);
                    } else
                    if (settings.facing == 77)
                    {
                        if (Randomizer.nextInt(0, 100) < settings.chanceB)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 76, 'B', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 76, 'S', 0, 1);
                        }
                    } else
                    if (BattleController2.hero.shape == 65)
                    {
                        if (Randomizer.nextInt(0, 100) < settings.chance)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 82, 'Z', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 82, 'S', 0, 1);
                        }
                    } else
                    if (BattleController2.hero.shape == 66)
                    {
                        int roll = Randomizer.nextInt(0, 100);
                        if (heroEdge - spriteEdge <= settings.range && roll < settings.chance)
                        {
                            if (Randomizer.nextInt(0, 2) == 0)
                            {
                                game.getSprites().setAction(i, settings.x, settings.y, 76, 'W', 0, 1);
                            } else
                            {
                                game.getSprites().setAction(i, settings.x, settings.y, 82, 'Z', 0, 1);
                            }
                        } else
                        if (Randomizer.nextInt(0, 100) < settings.chanceB)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 82, 'B', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 82, 'S', 0, 1);
                        }
                    } else
                    {
                        if (heroEdge - spriteEdge > 10 && heroEdge - spriteEdge <= 20)
                        {
                            walkChance = 25;
                        } else
                        if (heroEdge - spriteEdge > 20 && heroEdge - spriteEdge <= 30)
                        {
                            walkChance = 40;
                        } else
                        if (heroEdge - spriteEdge > 30)
                        {
                            walkChance = 50;
                        }
                        int walkRoll = Randomizer.nextInt(0, 100);
                        int roll = Randomizer.nextInt(0, 100);
                        if (walkRoll < walkChance && roll < settings.chanceB)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'W', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'S', 0, 1);
                        }
                    }
                }
            } else
            if (settings.facing == 76)
            {
                // With flag set, a chanceB roll clears it and stands. Otherwise a coin flip
                // chooses between standing and turning round walking.
                if (Randomizer.nextInt(0, 100) < settings.chanceB)
                {
                    settings.flag = 0;
                    game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'S', 0, 1);
                } else
                if (Randomizer.nextInt(0, 2) == 0)
                {
                    game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'S', 0, 1);
                } else
                {
                    game.getSprites().setAction(i, settings.x, settings.y, 82, 'W', 0, 1);
                }
            } else
            if (settings.facing == 82)
            {
                if (Randomizer.nextInt(0, 100) < settings.chanceB)
                {
                    settings.flag = 0;
                    game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'S', 0, 1);
                } else
                if (Randomizer.nextInt(0, 2) == 0)
                {
                    game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'S', 0, 1);
                } else
                {
                    game.getSprites().setAction(i, settings.x, settings.y, 76, 'W', 0, 1);
                }
            }
        } else
        if (settings.facing == 76)
        {
            // Mode 1 turns and takes 'B' once the hero is past, and otherwise takes 'B' or stands
            // by chanceB.
            int heroEdge = BattleController2.hero.x + BattleController2.character.xOffset + BattleController2.character.width;
            int spriteEdge = settings.x + settings.width;
            if (heroEdge - spriteEdge >= BattleController2.character.width + settings.height && heroEdge - spriteEdge > 0)
            {
                game.getSprites().setAction(i, settings.x, settings.y, 82, 'B', 0, 1);
            } else
            if (Randomizer.nextInt(0, 100) < settings.chanceB)
            {
                game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'B', 0, 1);
            } else
            {
                game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'S', 0, 1);
            }
        } else
        if (settings.facing == 82)
        {
            int heroEdge = BattleController2.hero.x + BattleController2.character.xOffset;
            int spriteEdge = settings.x + settings.width + settings.height;
            if (heroEdge - spriteEdge <= -(BattleController2.character.width + settings.height) && heroEdge - spriteEdge < 0)
            {
                game.getSprites().setAction(i, settings.x, settings.y, 76, 'B', 0, 1);
            } else
            if (Randomizer.nextInt(0, 100) < settings.chanceB)
            {
                game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'B', 0, 1);
            } else
            {
                game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'S', 0, 1);
            }
        }
        return 0;
    }

    /**
     * Same decision shape as dontakAttack, for subKind 72, with walk chances of 5, 10, 40 and 80
     * by distance band.
     */
    int moveAttack(int i, int mode)
    {
        int walkChance = 0;
        Settings settings = (Settings)ResourceLoader.sprites.elementAt(i);
        if (mode == 0)
        {
            if (settings.flag != 1)
            {
                if (settings.facing == 76)
                {
                    int heroEdge = BattleController2.hero.x + BattleController2.character.xOffset + BattleController2.character.width;
                    int spriteEdge = settings.x + settings.width;
                    if (heroEdge - spriteEdge >= BattleController2.character.width + settings.height && heroEdge - spriteEdge > 0)
                    {
                        game.getSprites().setAction(i, settings.x, settings.y, 82, 'S', 0, 1);
                    } else
                    if (settings.facing == 77)
                    {
                        if (Randomizer.nextInt(0, 100) < settings.chanceB)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 76, 'B', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 76, 'S', 0, 1);
                        }
                    } else
                    if (BattleController2.hero.shape == 65)
                    {
                        if (Randomizer.nextInt(0, 100) < settings.chance)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 76, 'Z', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 76, 'S', 0, 1);
                        }
                    } else
                    if (BattleController2.hero.shape == 66)
                    {
                        int roll = Randomizer.nextInt(0, 100);
                        if (heroEdge - spriteEdge >= -settings.range && roll < settings.chance)
                        {
                            if (Randomizer.nextInt(0, 2) == 0)
                            {
                                game.getSprites().setAction(i, settings.x, settings.y, 82, 'W', 0, 1);
                            } else
                            {
                                game.getSprites().setAction(i, settings.x, settings.y, 76, 'Z', 0, 1);
                            }
                        } else
                        if (Randomizer.nextInt(0, 100) < settings.chanceB)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 76, 'B', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 76, 'S', 0, 1);
                        }
                    } else
                    {
                        // For example, facing 76 ('L'), gap -5 gives 5, -15 gives 10 and -40 gives
                        // 80. A sprite close to the hero rarely walks and a distant one mostly
                        // does.
                        if (heroEdge - spriteEdge >= -10)
                        {
                            walkChance = 5;
                        } else
                        if (heroEdge - spriteEdge < -10 && heroEdge - spriteEdge >= -20)
                        {
                            walkChance = 10;
                        } else
                        if (heroEdge - spriteEdge < -20 && heroEdge - spriteEdge >= -30)
                        {
                            walkChance = 40;
                        } else
                        if (heroEdge - spriteEdge < -30)
                        {
                            walkChance = 80;
                        }
                        int walkRoll = Randomizer.nextInt(0, 100);
                        int roll = Randomizer.nextInt(0, 100);
                        if (walkRoll < walkChance && roll < settings.chanceB)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'W', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'S', 0, 1);
                        }
                    }
                } else
                if (settings.facing == 82)
                {
                    int heroEdge = BattleController2.hero.x + BattleController2.character.xOffset;
                    int spriteEdge = settings.x + settings.width + settings.height;
                    if (heroEdge - spriteEdge <= -(BattleController2.character.width + settings.height) && heroEdge - spriteEdge < 0)
                    {
                        game.getSprites().setAction(i, settings.x, settings.y, 76, 'S', 0, 1);
                    } else
                    if (settings.facing == 77)
                    {
                        if (Randomizer.nextInt(0, 100) < settings.chanceB)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 82, 'B', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 82, 'S', 0, 1);
                        }
                    } else
                    if (BattleController2.hero.shape == 65)
                    {
                        if (Randomizer.nextInt(0, 100) < settings.chance)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 82, 'Z', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 82, 'S', 0, 1);
                        }
                    } else
                    if (BattleController2.hero.shape == 66)
                    {
                        int roll = Randomizer.nextInt(0, 100);
                        if (heroEdge - spriteEdge <= settings.range && roll < settings.chance)
                        {
                            if (Randomizer.nextInt(0, 2) == 0)
                            {
                                game.getSprites().setAction(i, settings.x, settings.y, 76, 'W', 0, 1);
                            } else
                            {
                                game.getSprites().setAction(i, settings.x, settings.y, 82, 'Z', 0, 1);
                            }
                        } else
                        if (Randomizer.nextInt(0, 100) < settings.chanceB)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 82, 'B', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 82, 'S', 0, 1);
                        }
                    } else
                    {
                        // On the 82 ('R') side, gaps of 10 or less give 5, and the bands above
                        // override it: 11 to 20 give 10, 21 to 30 give 40, beyond 30 give 80.
                        if (heroEdge - spriteEdge <= 10)
                        {
                            walkChance = 5;
                        }
                        if (heroEdge - spriteEdge > 10 && heroEdge - spriteEdge <= 20)
                        {
                            walkChance = 10;
                        } else
                        if (heroEdge - spriteEdge > 20 && heroEdge - spriteEdge <= 30)
                        {
                            walkChance = 40;
                        } else
                        if (heroEdge - spriteEdge > 30)
                        {
                            walkChance = 80;
                        }
                        int walkRoll = Randomizer.nextInt(0, 100);
                        int roll = Randomizer.nextInt(0, 100);
                        if (walkRoll < walkChance && roll < settings.chanceB)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'W', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'S', 0, 1);
                        }
                    }
                }
            } else
            if (settings.facing == 76)
            {
                if (Randomizer.nextInt(0, 100) < settings.chanceB)
                {
                    settings.flag = 0;
                    game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'S', 0, 1);
                } else
                if (Randomizer.nextInt(0, 2) == 0)
                {
                    game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'S', 0, 1);
                } else
                {
                    game.getSprites().setAction(i, settings.x, settings.y, 82, 'W', 0, 1);
                }
            } else
            if (settings.facing == 82)
            {
                if (Randomizer.nextInt(0, 100) < settings.chanceB)
                {
                    settings.flag = 0;
                    game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'S', 0, 1);
                } else
                if (Randomizer.nextInt(0, 2) == 0)
                {
                    game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'S', 0, 1);
                } else
                {
                    game.getSprites().setAction(i, settings.x, settings.y, 76, 'W', 0, 1);
                }
            }
        } else
        if (settings.facing == 76)
        {
            int heroEdge = BattleController2.hero.x + BattleController2.character.xOffset + BattleController2.character.width;
            int spriteEdge = settings.x + settings.width;
            if (heroEdge - spriteEdge >= BattleController2.character.width + settings.height && heroEdge - spriteEdge > 0)
            {
                game.getSprites().setAction(i, settings.x, settings.y, 82, 'B', 0, 1);
            } else
            if (Randomizer.nextInt(0, 100) < settings.chanceB)
            {
                game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'B', 0, 1);
            } else
            {
                game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'S', 0, 1);
            }
        } else
        if (settings.facing == 82)
        {
            int heroEdge = BattleController2.hero.x + BattleController2.character.xOffset;
            int spriteEdge = settings.x + settings.width + settings.height;
            if (heroEdge - spriteEdge <= -(BattleController2.character.width + settings.height) && heroEdge - spriteEdge < 0)
            {
                game.getSprites().setAction(i, settings.x, settings.y, 76, 'B', 0, 1);
            } else
            if (Randomizer.nextInt(0, 100) < settings.chanceB)
            {
                game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'B', 0, 1);
            } else
            {
                game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'S', 0, 1);
            }
        }
        return 0;
    }

    /**
     * Same decision shape for subKind 79, with walk chances of 15, 20, 40 and 80, so even a close
     * sprite walks more often than with moveAttack.
     */
    int ghostAttack(int i, int mode)
    {
        int walkChance = 0;
        Settings settings = (Settings)ResourceLoader.sprites.elementAt(i);
        if (mode == 0)
        {
            if (settings.flag != 1)
            {
                if (settings.facing == 76)
                {
                    int heroEdge = BattleController2.hero.x + BattleController2.character.xOffset + BattleController2.character.width;
                    int spriteEdge = settings.x + settings.width;
                    if (heroEdge - spriteEdge >= BattleController2.character.width + settings.height && heroEdge - spriteEdge > 0)
                    {
                        game.getSprites().setAction(i, settings.x, settings.y, 82, 'S', 0, 1);
                    } else
                    if (settings.facing == 77)
                    {
                        if (Randomizer.nextInt(0, 100) < settings.chanceB)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 76, 'B', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 76, 'S', 0, 1);
                        }
                    } else
                    if (BattleController2.hero.shape == 65)
                    {
                        if (Randomizer.nextInt(0, 100) < settings.chance)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 76, 'Z', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 76, 'S', 0, 1);
                        }
                    } else
                    if (BattleController2.hero.shape == 66)
                    {
                        int roll = Randomizer.nextInt(0, 100);
                        if (heroEdge - spriteEdge >= -settings.range && roll < settings.chance)
                        {
                            if (Randomizer.nextInt(0, 2) == 0)
                            {
                                game.getSprites().setAction(i, settings.x, settings.y, 82, 'W', 0, 1);
                            } else
                            {
                                game.getSprites().setAction(i, settings.x, settings.y, 76, 'Z', 0, 1);
                            }
                        } else
                        if (Randomizer.nextInt(0, 100) < settings.chanceB)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 76, 'B', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 76, 'S', 0, 1);
                        }
                    } else
                    {
                        // For example, gap -8 gives 15. Walking then also needs the second roll
                        // below chanceB, so with chanceB 50 about 15% * 50%, roughly 7.5%.
                        if (heroEdge - spriteEdge >= -10)
                        {
                            walkChance = 15;
                        } else
                        if (heroEdge - spriteEdge < -10 && heroEdge - spriteEdge >= -20)
                        {
                            walkChance = 20;
                        } else
                        if (heroEdge - spriteEdge < -20 && heroEdge - spriteEdge >= -30)
                        {
                            walkChance = 40;
                        } else
                        if (heroEdge - spriteEdge < -30)
                        {
                            walkChance = 80;
                        }
                        int walkRoll = Randomizer.nextInt(0, 100);
                        int roll = Randomizer.nextInt(0, 100);
                        if (walkRoll < walkChance && roll < settings.chanceB)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'W', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'S', 0, 1);
                        }
                    }
                } else
                if (settings.facing == 82)
                {
                    int heroEdge = BattleController2.hero.x + BattleController2.character.xOffset;
                    int spriteEdge = settings.x + settings.width + settings.height;
                    if (heroEdge - spriteEdge <= -(BattleController2.character.width + settings.height) && heroEdge - spriteEdge < 0)
                    {
                        game.getSprites().setAction(i, settings.x, settings.y, 76, 'S', 0, 1);
                    } else
                    if (settings.facing == 77)
                    {
                        if (Randomizer.nextInt(0, 100) < settings.chanceB)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 82, 'B', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 82, 'S', 0, 1);
                        }
                    } else
                    if (BattleController2.hero.shape == 65)
                    {
                        if (Randomizer.nextInt(0, 100) < settings.chance)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 82, 'Z', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 82, 'S', 0, 1);
                        }
                    } else
                    if (BattleController2.hero.shape == 66)
                    {
                        int roll = Randomizer.nextInt(0, 100);
                        if (heroEdge - spriteEdge <= settings.range && roll < settings.chance)
                        {
                            if (Randomizer.nextInt(0, 2) == 0)
                            {
                                game.getSprites().setAction(i, settings.x, settings.y, 76, 'W', 0, 1);
                            } else
                            {
                                game.getSprites().setAction(i, settings.x, settings.y, 82, 'Z', 0, 1);
                            }
                        } else
                        if (Randomizer.nextInt(0, 100) < settings.chanceB)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 82, 'B', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 82, 'S', 0, 1);
                        }
                    } else
                    {
                        if (heroEdge - spriteEdge <= 10)
                        {
                            walkChance = 15;
                        } else
                        if (heroEdge - spriteEdge > 10 && heroEdge - spriteEdge <= 20)
                        {
                            walkChance = 20;
                        } else
                        if (heroEdge - spriteEdge > 20 && heroEdge - spriteEdge <= 30)
                        {
                            walkChance = 40;
                        } else
                        if (heroEdge - spriteEdge > 30)
                        {
                            walkChance = 80;
                        }
                        int walkRoll = Randomizer.nextInt(0, 100);
                        int roll = Randomizer.nextInt(0, 100);
                        if (walkRoll < walkChance && roll < settings.chanceB)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'W', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'S', 0, 1);
                        }
                    }
                }
            } else
            if (settings.facing == 76)
            {
                if (Randomizer.nextInt(0, 100) < settings.chanceB)
                {
                    settings.flag = 0;
                    game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'S', 0, 1);
                } else
                if (Randomizer.nextInt(0, 2) == 0)
                {
                    game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'S', 0, 1);
                } else
                {
                    game.getSprites().setAction(i, settings.x, settings.y, 82, 'W', 0, 1);
                }
            } else
            if (settings.facing == 82)
            {
                if (Randomizer.nextInt(0, 100) < settings.chanceB)
                {
                    settings.flag = 0;
                    game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'S', 0, 1);
                } else
                if (Randomizer.nextInt(0, 2) == 0)
                {
                    game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'S', 0, 1);
                } else
                {
                    game.getSprites().setAction(i, settings.x, settings.y, 76, 'W', 0, 1);
                }
            }
        } else
        if (settings.facing == 76)
        {
            int heroEdge = BattleController2.hero.x + BattleController2.character.xOffset + BattleController2.character.width;
            int spriteEdge = settings.x + settings.width;
            if (heroEdge - spriteEdge >= BattleController2.character.width + settings.height && heroEdge - spriteEdge > 0)
            {
                game.getSprites().setAction(i, settings.x, settings.y, 82, 'B', 0, 1);
            } else
            if (Randomizer.nextInt(0, 100) < settings.chanceB)
            {
                game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'B', 0, 1);
            } else
            {
                game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'S', 0, 1);
            }
        } else
        if (settings.facing == 82)
        {
            int heroEdge = BattleController2.hero.x + BattleController2.character.xOffset;
            int spriteEdge = settings.x + settings.width + settings.height;
            if (heroEdge - spriteEdge <= -(BattleController2.character.width + settings.height) && heroEdge - spriteEdge < 0)
            {
                game.getSprites().setAction(i, settings.x, settings.y, 76, 'B', 0, 1);
            } else
            if (Randomizer.nextInt(0, 100) < settings.chanceB)
            {
                game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'B', 0, 1);
            } else
            {
                game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'S', 0, 1);
            }
        }
        return 0;
    }

    /**
     * Same decision shape for subKind 69, with walk chances of 5, 10, 40 and 50.
     */
    public int tryAttack(int i, int mode)
    {
        int walkChance = 0;
        Settings settings = (Settings)ResourceLoader.sprites.elementAt(i);
        if (mode == 0)
        {
            if (settings.flag != 1)
            {
                if (settings.facing == 76)
                {
                    int heroEdge = BattleController2.hero.x + BattleController2.character.xOffset + BattleController2.character.width;
                    int spriteEdge = settings.x + settings.width;
                    if (heroEdge - spriteEdge >= BattleController2.character.width + settings.height && heroEdge - spriteEdge > 0)
                    {
                        game.getSprites().setAction(i, settings.x, settings.y, 82, 'S', 0, 1);
                    } else
                    if (settings.facing == 77)
                    {
                        if (Randomizer.nextInt(0, 100) < settings.chanceB)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 76, 'B', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 76, 'S', 0, 1);
                        }
                    } else
                    if (BattleController2.hero.shape == 65)
                    {
                        if (Randomizer.nextInt(0, 100) < settings.chance)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 76, 'Z', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 76, 'S', 0, 1);
                        }
                    } else
                    if (BattleController2.hero.shape == 66)
                    {
                        int roll = Randomizer.nextInt(0, 100);
                        if (heroEdge - spriteEdge >= -settings.range && roll < settings.chance)
                        {
                            if (Randomizer.nextInt(0, 2) == 0)
                            {
                                game.getSprites().setAction(i, settings.x, settings.y, 82, 'W', 0, 1);
                            } else
                            {
                                game.getSprites().setAction(i, settings.x, settings.y, 76, 'Z', 0, 1);
                            }
                        } else
                        if (Randomizer.nextInt(0, 100) < settings.chanceB)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 76, 'B', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 76, 'S', 0, 1);
                        }
                    } else
                    {
                        if (heroEdge - spriteEdge >= -10)
                        {
                            walkChance = 5;
                        } else
                        if (heroEdge - spriteEdge < -10 && heroEdge - spriteEdge >= -20)
                        {
                            walkChance = 10;
                        } else
                        if (heroEdge - spriteEdge < -20 && heroEdge - spriteEdge >= -30)
                        {
                            walkChance = 40;
                        } else
                        if (heroEdge - spriteEdge < -30)
                        {
                            // Beyond 30 pixels the chance is 50, below the 80 of moveAttack and
                            // ghostAttack.
                            walkChance = 50;
                        }
                        int walkRoll = Randomizer.nextInt(0, 100);
                        int roll = Randomizer.nextInt(0, 100);
                        if (walkRoll < walkChance && roll < settings.chanceB)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'W', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'S', 0, 1);
                        }
                    }
                } else
                if (settings.facing == 82)
                {
                    int heroEdge = BattleController2.hero.x + BattleController2.character.xOffset;
                    int spriteEdge = settings.x + settings.width + settings.height;
                    if (heroEdge - spriteEdge <= -(BattleController2.character.width + settings.height) && heroEdge - spriteEdge < 0)
                    {
                        game.getSprites().setAction(i, settings.x, settings.y, 76, 'S', 0, 1);
                    } else
                    if (settings.facing == 77)
                    {
                        if (Randomizer.nextInt(0, 100) < settings.chanceB)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 82, 'B', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 82, 'S', 0, 1);
                        }
                    } else
                    if (BattleController2.hero.shape == 65)
                    {
                        if (Randomizer.nextInt(0, 100) < settings.chance)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 82, 'Z', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 82, 'S', 0, 1);
                        }
                    } else
                    if (BattleController2.hero.shape == 66)
                    {
                        int roll = Randomizer.nextInt(0, 100);
                        if (heroEdge - spriteEdge <= settings.range && roll < settings.chance)
                        {
                            if (Randomizer.nextInt(0, 2) == 0)
                            {
                                game.getSprites().setAction(i, settings.x, settings.y, 76, 'W', 0, 1);
                            } else
                            {
                                game.getSprites().setAction(i, settings.x, settings.y, 82, 'Z', 0, 1);
                            }
                        } else
                        if (Randomizer.nextInt(0, 100) < settings.chanceB)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 82, 'B', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, 82, 'S', 0, 1);
                        }
                    } else
                    {
                        if (heroEdge - spriteEdge <= 10)
                        {
                            walkChance = 5;
                        } else
                        if (heroEdge - spriteEdge > 10 && heroEdge - spriteEdge <= 20)
                        {
                            walkChance = 10;
                        } else
                        if (heroEdge - spriteEdge > 20 && heroEdge - spriteEdge <= 30)
                        {
                            walkChance = 40;
                        } else
                        if (heroEdge - spriteEdge > 30)
                        {
                            walkChance = 50;
                        }
                        int walkRoll = Randomizer.nextInt(0, 100);
                        int roll = Randomizer.nextInt(0, 100);
                        if (walkRoll < walkChance && roll < settings.chanceB)
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'W', 0, 1);
                        } else
                        {
                            game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'S', 0, 1);
                        }
                    }
                }
            } else
            if (settings.facing == 76)
            {
                if (Randomizer.nextInt(0, 100) < settings.chanceB)
                {
                    settings.flag = 0;
                    game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'S', 0, 1);
                } else
                if (Randomizer.nextInt(0, 2) == 0)
                {
                    game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'S', 0, 1);
                } else
                {
                    game.getSprites().setAction(i, settings.x, settings.y, 82, 'W', 0, 1);
                }
            } else
            if (settings.facing == 82)
            {
                if (Randomizer.nextInt(0, 100) < settings.chanceB)
                {
                    settings.flag = 0;
                    game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'S', 0, 1);
                } else
                if (Randomizer.nextInt(0, 2) == 0)
                {
                    game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'S', 0, 1);
                } else
                {
                    game.getSprites().setAction(i, settings.x, settings.y, 76, 'W', 0, 1);
                }
            }
        } else
        if (settings.facing == 76)
        {
            int heroEdge = BattleController2.hero.x + BattleController2.character.xOffset + BattleController2.character.width;
            int spriteEdge = settings.x + settings.width;
            if (heroEdge - spriteEdge >= BattleController2.character.width + settings.height && heroEdge - spriteEdge > 0)
            {
                game.getSprites().setAction(i, settings.x, settings.y, 82, 'B', 0, 1);
            } else
            if (Randomizer.nextInt(0, 100) < settings.chanceB)
            {
                game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'B', 0, 1);
            } else
            {
                game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'S', 0, 1);
            }
        } else
        if (settings.facing == 82)
        {
            int heroEdge = BattleController2.hero.x + BattleController2.character.xOffset;
            int spriteEdge = settings.x + settings.width + settings.height;
            if (heroEdge - spriteEdge <= -(BattleController2.character.width + settings.height) && heroEdge - spriteEdge < 0)
            {
                game.getSprites().setAction(i, settings.x, settings.y, 76, 'B', 0, 1);
            } else
            if (Randomizer.nextInt(0, 100) < settings.chanceB)
            {
                game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'B', 0, 1);
            } else
            {
                game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'S', 0, 1);
            }
        }
        return 0;
    }

    /**
     * Kind 'T': turns toward the hero once it is a hero-width past the sprite. When mode is 1 it
     * attacks; a set flag makes it walk.
     */
    public int tryTarget2(int i, int mode)
    {
        // Mode 0 only turns toward a hero that has passed by at least a hero width; with flag set
        // it walks on.
        Settings settings = (Settings)ResourceLoader.sprites.elementAt(i);
        if (mode == 0)
        {
            if (settings.flag != 1)
            {
                if (settings.facing == 76)
                {
                    int heroEdge = BattleController2.hero.x + BattleController2.character.xOffset + BattleController2.character.width;
                    int spriteEdge = settings.x + settings.width;
                    if (heroEdge - spriteEdge >= BattleController2.character.width && heroEdge - spriteEdge > 0)
                    {
                        game.getSprites().setAction(i, settings.x, settings.y, 82, 'W', 0, 1);
                    }
                } else
                if (settings.facing == 82)
                {
                    int heroEdge = BattleController2.hero.x + BattleController2.character.xOffset;
                    int spriteEdge = settings.x + settings.width + settings.height;
                    if (heroEdge - spriteEdge <= -BattleController2.character.width && heroEdge - spriteEdge < 0)
                    {
                        game.getSprites().setAction(i, settings.x, settings.y, 76, 'W', 0, 1);
                    }
                }
            } else
            {
                game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'W', 0, 1);
            }
        } else
        if (settings.facing == 76)
        {
            // Mode 1 takes 'B' toward the hero, turning first when the hero has passed.
            int heroEdge = BattleController2.hero.x + BattleController2.character.xOffset + BattleController2.character.width;
            int spriteEdge = settings.x + settings.width;
            if (settings.flag != 1)
            {
                if (heroEdge - spriteEdge >= BattleController2.character.width && heroEdge - spriteEdge > 0)
                {
                    game.getSprites().setAction(i, settings.x, settings.y, 82, 'B', 0, 1);
                } else
                {
                    game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'B', 0, 1);
                }
            } else
            {
                game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'W', 0, 1);
            }
        } else
        if (settings.facing == 82)
        {
            int heroEdge = BattleController2.hero.x + BattleController2.character.xOffset;
            int spriteEdge = settings.x + settings.width + settings.height;
            if (settings.flag != 1)
            {
                if (heroEdge - spriteEdge <= -BattleController2.character.width && heroEdge - spriteEdge < 0)
                {
                    game.getSprites().setAction(i, settings.x, settings.y, 76, 'B', 0, 1);
                } else
                {
                    game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'B', 0, 1);
                }
            } else
            {
                game.getSprites().setAction(i, settings.x, settings.y, settings.facing, 'W', 0, 1);
            }
        }
        return 0;
    }

    /**
     * Returns 1 for sprites that must make no decision this frame: actions 49 to 51 ('1' to '3')
     * always, and the listed actions once done is 1. Every other case gives 0.
     */
    private int isFixed(int i)
    {
        Settings settings = (Settings)ResourceLoader.sprites.elementAt(i);
        switch (settings.action)
        {
        case 49:
        case 50:
        case 51:
            return 1;

        case 65:
            if (settings.done == 1)
            {
                return 1;
            }
            break;

        case 66:
            if (settings.done == 1)
            {
                return 1;
            }
            break;

        case 68:
            if (settings.done == 1)
            {
                return 1;
            }
            break;

        case 69:
            if (settings.done == 1)
            {
                return 1;
            }
            break;

        case 71:
            if (settings.done == 1)
            {
                return 1;
            }
            break;

        case 74:
            if (settings.done == 1)
            {
                return 1;
            }
            break;

        case 75:
            if (settings.done == 1)
            {
                return 1;
            }
            break;

        case 76:
            if (settings.done == 1)
            {
                return 1;
            }
            break;

        case 77:
            if (settings.done == 1)
            {
                return 1;
            }
            break;

        case 83:
            if (settings.done == 1)
            {
                return 1;
            }
            break;

        case 88:
            if (settings.done == 1)
            {
                return 1;
            }
            break;

        case 90:
            if (settings.done == 1)
            {
                return 1;
            }
            break;
        }
        return 0;
    }

    /**
     * Hands out the pooled object of a kind (0 Settings, 1 Shot) and slot 1..4. It builds a new
     * object and marks the slot taken. A request for a taken slot gets null, which moveEnemy and
     * enemyDefault treat as no move this time.
     */
    public Object getOrCreatePool(int kind, int slot)
    {
        if (kind > 2 || slot > 4)
        {
            return null;
        }
        if (poolUsed[kind][slot] == 1)
        {
            return null;
        }
        poolUsed[kind][slot] = 1;
        if (kind == 0)
        {
            switch (slot)
            {
            case 1:
                settingsA = new Settings();
                return settingsA;

            case 2:
                settingsB = new Settings();
                return settingsB;

            case 3:
                settingsC = new Settings();
                return settingsC;

            case 4:
                settingsD = new Settings();
                return settingsD;
            }
        } else
        if (kind == 1)
        {
            switch (slot)
            {
            case 1:
                shotA = new Shot();
                return shotA;

            case 2:
                shotB = new Shot();
                return shotB;

            case 3:
                shotC = new Shot();
                return shotC;

            case 4:
                shotD = new Shot();
                return shotD;
            }
        }
        return null;
    }

    /**
     * Frees a pool slot for the next request. It returns false when the slot was already free.
     * releaseSettings and releaseShot have empty bodies, so only the mark changes.
     */
    private boolean releasePool(int kind, int slot)
    {
        if (kind > 2 || slot > 4)
        {
            return false;
        }
        if (poolUsed[kind][slot] == 0)
        {
            return false;
        }
        poolUsed[kind][slot] = 0;
        if (kind == 0)
        {
            switch (slot)
            {
            case 1:
                releaseSettings(settingsA);
                return true;

            case 2:
                releaseSettings(settingsB);
                return true;

            case 3:
                releaseSettings(settingsC);
                return true;

            case 4:
                releaseSettings(settingsD);
                return true;
            }
        } else
        if (kind == 1)
        {
            switch (slot)
            {
            case 1:
                releaseShot(shotA);
                return true;

            case 2:
                releaseShot(shotB);
                return true;

            case 3:
                releaseShot(shotC);
                return true;

            case 4:
                releaseShot(shotD);
                return true;
            }
        }
        return false;
    }

    public void releaseSettings(Settings settings)
    {
    }

    public void releaseShot(Shot shot)
    {
    }

    // Splits a number into its decimal digits; -1 marks unused leading places
    public void buildDigits(int value)
    {
        // Works ones digit first. 305 gives digits 5, 0, 3 and then -1: at place 10000, 305 is
        // below 1000.
        int place = 1;
        for (int k = 0; k <= 10; k++)
        {
            place *= 10;
            if (value < place)
            {
                digits[k] = value / (place / 10);
            } else
            {
                digits[k] = (value - (value / place) * place) / (place / 10);
            }
            if (value < place / 10)
            {
                digits[k] = -1;
            }
        }

        // 0 would mark every place -1, so digit 0 is set back to 0 to show a single zero.
        if (value <= 0)
        {
            digits[0] = 0;
        }
    }

    /**
     * Index 0 is the ones digit, and -1 marks a place past the number's leading digit.
     */
    int getDigit(int index)
    {
        return digits[index];
    }

    /**
     * secondPassed is 1 for exactly one call after the seconds reading changes, which getSecondPassed
     * passes on.
     */
    public void updateSecondPassed()
    {
        int second = currentSecond();
        if (second != lastSecond)
        {
            lastSecond = second;
            secondPassed = 1;
        } else
        {
            secondPassed = 0;
        }
    }

    /**
     * Counts each change of currentSecond's reading. A reading that changes twice between calls
     * counts once.
     */
    public void updateSecondTick()
    {
        int second = currentSecond();
        if (second != lastCountedSecond)
        {
            lastCountedSecond = second;
            elapsedSeconds++;
        }
    }

    /**
     * Counts frames since the last second change. It relies on updateSecondPassed having run this
     * frame to see the change.
     */
    public void incrementCounter()
    {
        frameTicks++;
        if (getSecondPassed() == 1)
        {
            frameTicks = 0;
        }
    }

    /**
     * Raises localState by one from any value 1..21, so 6 becomes 7. 22 and values outside 1..22
     * stay as they are. It always returns false.
     */
    public boolean advanceStateMachine()
    {
        if (localState == 1)
        {
            localState = 2;
        } else
        if (localState == 2)
        {
            localState = 3;
        } else
        if (localState == 3)
        {
            localState = 4;
        } else
        if (localState == 4)
        {
            localState = 5;
        } else
        if (localState == 5)
        {
            localState = 6;
        } else
        if (localState == 6)
        {
            localState = 7;
        } else
        if (localState == 7)
        {
            localState = 8;
        } else
        if (localState == 8)
        {
            localState = 9;
        } else
        if (localState == 9)
        {
            localState = 10;
        } else
        if (localState == 10)
        {
            localState = 11;
        } else
        if (localState == 11)
        {
            localState = 12;
        } else
        if (localState == 12)
        {
            localState = 13;
        } else
        if (localState == 13)
        {
            localState = 14;
        } else
        if (localState == 14)
        {
            localState = 15;
        } else
        if (localState == 15)
        {
            localState = 16;
        } else
        if (localState == 16)
        {
            localState = 17;
        } else
        if (localState == 17)
        {
            localState = 18;
        } else
        if (localState == 18)
        {
            localState = 19;
        } else
        if (localState == 19)
        {
            localState = 20;
        } else
        if (localState == 20)
        {
            localState = 21;
        } else
        if (localState == 21)
        {
            localState = 22;
        }
        return false;
    }

    /**
     * Its one caller is the drawing of bonus game 3 (Drawer.drawBonusGame3), once the charging
     * enemy has left the field (state 4 -> 5): nothing else ends that game, so this ends it
     * (with the shower when the last blow won it).
     */
    public void endCurrentBonusGame(int i)
    {
        // The argument is not read; the game ended is the active battleType.
        endBonusGame(battleType);
    }

    /**
     * Recomputes both bars from the character's current exp and hp.
     */
    public void updateStatusBars()
    {
        expBar = scaleY(BattleController2.character.exp, BattleController2.character.expNeeded);
        hpBar = scaleX(BattleController2.character.hp, BattleController2.character.maxHp);
    }

    /**
     * Whether the hero may move. Only world 4 stages 1 to 3 restrict it. Facing 'L' is always
     * allowed. Facing 'R' is allowed in story mode once travel equals the goal, and otherwise only
     * up to the centred start x. Any other side is refused.
     */
    public boolean canAct()
    {
        if (stageProgress.world == 4 && stageProgress.stage != 4 && stageProgress.stage != 5)
        {
            if (BattleController2.hero.side == 'L')
            {
                return true;
            }
            if (BattleController2.hero.side == 'R')
            {
                if (gameMode == 0 && travel == stageProgress.goalDistance)
                {
                    return true;
                }
                // For example, xOffset 10 and width 30 give 95, so hero.x 96 facing 'R' is
                // refused.
                int i = (240 - BattleController2.character.xOffset * 2 - BattleController2.character.width) / 2;
                if (BattleController2.hero.x > i)
                {
                    return false;
                }
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Unloads the stage as reloadStage does, but loads sprites by world and stage in both modes.
     * It clears started, so the next restartBattle goes through the intro.
     */
    public void flushQueue()
    {
        game.getStageEngine().reset();
        game.getGameState().reset();
        game.getSoundManager().release();
        game.getSprites().loadStage(stageProgress.world, stageProgress.stage);
        game.getDrawer().unloadHud();
        game.getDrawer().unloadEnemies();
        game.getDrawer().clearEffectImages();
        game.getDrawer().unloadBackground(stageProgress.world, stageProgress.stage);
        System.gc();
        started = false;
    }

    /**
     * Spends one continue item (item 4) with sound, stand pose, screen flash and a shake of 30.
     * hpBar is taken from the hp at this moment.
     */
    public void spendContinue()
    {
        if (GameDatabase.userInfo.itemCounts[4] > 0)
        {
            game.getSoundManager().requestSound(13, false, SoundManager.KIND_TIMED, 13);
            game.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'S', BattleController2.hero.side, 1);
            game.getScene().flash(0x7f000000);
            hpBar = scaleX(BattleController2.character.hp, BattleController2.character.maxHp);
            game.getScene().shake(30);
            GameDatabase.userInfo.itemCounts[4]--;
            pending = true;
        }
    }

    /**
     * Continue after death: spends one continue, then puts the hero back into play with full hp.
     */
    public void resumeBattle()
    {
        if (GameDatabase.userInfo.itemCounts[4] > 0)
        {
            // Spending comes before the refill. The final updateStatusBars replaces the bar that
            // spendContinue computed from the old hp.
            spendContinue();
            // back on its feet: the stand pose ('S')
            BattleController2.hero.shape = 83;
            BattleController2.character.hp = BattleController2.character.maxHp;
            Stepper.step = 0;
            // 4 is STATE_PLAY.
            Stepper.state = 4;
            updateStatusBars();
        }
    }

    /**
     * A special attack opens the buff timer: the hero stays buffed (blinking) for 10 s worth of
     * frames at the current speed, counted down by advanceFrame.
     */
    public void timerOpen()
    {
        BattleController2.character.buffed = 1;
        blinkIndex = 0;
        // Mode -1 gives 100 frames, 0 gives 66 (integer division) and others 50. At the 100, 150
        // and 200 delays of dispatchState, each comes to 10000 units of delay.
        switch (MainCanvas.mode)
        {
        case -1:
            extraTimer = 10000 / 100;
            break;

        case 0:
            extraTimer = 10000 / 150;
            break;

        default:
            extraTimer = 10000 / 200;
            break;
        }
    }

    /**
     * Tutorial skill: the hero swings at the dummy with the hit sound.
     */
    public void useSkill()
    {
        game.getSoundManager().requestSound(4, false, SoundManager.KIND_DEFAULT, 4);
        game.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'A', BattleController2.hero.side, 1);
    }

    /**
     * A full hit counts toward the pickup milestones: runBattleTick drops a bonus item each time
     * the count passes a multiple of 10.
     */
    public void countFullHit()
    {
        BattleController2.hero.count++;
    }

    /**
     * Energy item used: shows the item band above the player, which Drawer fades out by 40 a
     * frame.
     */
    public void showItemBand()
    {
        flashType = 1;
        flashAlpha = 256;
    }

    /**
     * current as a percentage of max (0..100); 0 when max is not positive.
     */
    public int percent(int current, int max)
    {
        if (max <= 0)
        {
            return 0;
        }
        // Integer division truncates, so 1 of 3 gives 33.
        return current * 100 / max;
    }

    /**
     * Updates the bonus game and then draws its screen. type is taken before updateMenuState runs,
     * so on the frame a game ends its screen is still drawn, with menuState.step at -1.
     */
    private void runBonusGame(int type)
    {
        updateMenuState();
        switch (type)
        {
        case 1:
            drawBonusGame(type);
            break;

        case 2:
            drawBonusGame(type);
            break;

        case 3:
            drawBonusGame(type);
            break;

        case 4:
            drawBonusGame(type);
            break;
        }
    }

    /**
     * Starts bonus game type 1..4. It stops the hero, ends the stage and sets camera 1, stands the
     * hero on the ground, and drops the sprite, effect and item lists. It then sets the cursor and
     * menuState for the type and sets spawnPending and battleType.
     */
    public void startBonusGame(int type)
    {
        game.getScene().stopHero();
        game.getScene().clearEffects();
        game.getScene().endStage();
        game.getScene().setCamera(1);
        game.getHeroController().setPose(BattleController2.hero.x, groundY(stageProgress.world, stageProgress.stage, BattleController2.hero.x + BattleController2.character.xOffset), 'S', BattleController2.hero.side, 1);
        Drawer.countB = 0;
        GameFlags.eventCounter = 0;
        pending = false;
        // The lists are emptied and set to null, so code that reads them needs them rebuilt first.
        if (ResourceLoader.sprites != null)
        {
            ResourceLoader.sprites.removeAllElements();
            ResourceLoader.sprites = null;
            ResourceLoader.spriteCount = 0;
        }
        if (ResourceLoader.effects != null)
        {
            ResourceLoader.effects.removeAllElements();
            ResourceLoader.effects = null;
            ResourceLoader.effectCount = 0;
        }
        if (GameObjects.items != null)
        {
            GameObjects.items.removeAllElements();
            GameObjects.items = null;
            GameObjects.itemCount = 0;
        }
        switch (type)
        {
        // Game 1: cursor with hp and stamina 10, speed 8, and a countdown value of 8 in menuState.
        case 1:
            cursor.state = 0;
            cursor.offset = 0;
            cursor.x = 0;
            cursor.barX = 0;
            cursor.timer = 0;
            cursor.hp = 10;
            cursor.stamina = 10;
            cursor.speed = 8;
            menuState.step = 1;
            menuState.timer = 0;
            menuState.remaining = 0;
            menuState.offset = 0;
            menuState.value = 8;
            spawnPending = true;
            battleType = 1;
            game.getSprites().clear();
            break;

        // Game 2: the object starts at (169, -58) in state 2 with hp 4, so the fifth hit takes it
        // below 0.
        case 2:
            cursor.state = 2;
            cursor.x = 169;
            cursor.y = -58;
            cursor.timer = 0;
            cursor.hp = 4;
            cursor.speed = 8;
            cursor.accel = 8;
            menuState.step = 1;
            spawnPending = true;
            roundCounter = 0;
            battleType = 2;
            game.getSprites().clear();
            break;

        // Game 3: the object starts at (155, 140) with hp 5.
        case 3:
            cursor.state = 0;
            cursor.x = 155;
            cursor.y = 140;
            cursor.timer = 0;
            cursor.hp = 5;
            cursor.speed = 8;
            cursor.accel = 8;
            menuState.step = 1;
            spawnPending = true;
            roundCounter = 0;
            battleType = 3;
            game.getSprites().clear();
            break;

        // Game 4: six enemies to spawn (remaining 5 down to 0), cursor at (190, 151), and all ten
        // slots freed.
        case 4:
            menuState.remaining = 5;
            menuState.timer = 0;
            menuState.count = 0;
            menuState.value = 0;
            cursor.state = 0;
            cursor.x = 190;
            cursor.y = 151;
            cursor.timer = 0;
            cursor.hp = 1;
            cursor.frame = 0;
            cursor.speed = 8;
            menuState.step = 1;
            spawnPending = true;
            roundCounter = 0;
            battleType = 4;
            for (int j = 0; j <= 9; j++)
            {
                slots[j].state = -1;
            }

            slotCursor = 0;
            game.getSprites().clear();
            break;
        }
    }

    /**
     * Draws the screen of the given bonus game at its current menuState.step.
     */
    private void drawBonusGame(int type)
    {
        switch (type)
        {
        case 1:
            game.getDrawer().drawBonusGame1(menuState.step);
            break;

        case 2:
            game.getDrawer().drawBonusGame2(menuState.step);
            break;

        case 3:
            game.getDrawer().drawBonusGame3(menuState.step);
            break;

        case 4:
            game.getDrawer().drawBonusGame4(menuState.step);
            break;
        }
    }

    /**
     * Ends bonus game type: it resets the game's positions, sets step and battleType to -1 and
     * clears spawnPending. Game 1 also stands the hero at x 50 on the ground. When spawnBullets is
     * set, it drops the shower, draws roll and delays the next sound.
     */
    public void endBonusGame(int type)
    {
        pending = true;
        switch (type)
        {
        case 1:
            menuState.step = -1;
            BattleController2.hero.x = 50;
            BattleController2.hero.y = groundY(stageProgress.world, stageProgress.stage, BattleController2.character.xOffset + BattleController2.hero.x);
            BattleController2.hero.shape = 83;
            resultState.posX = 0;
            battleType = -1;
            spawnPending = false;
            break;

        case 2:
            menuState.step = -1;
            resultState.posX = 0;
            resultState.posY = 0;
            resultState.state = 0;
            battleType = -1;
            spawnPending = false;
            break;

        case 3:
            menuState.step = -1;
            resultState.posY = 0;
            battleType = -1;
            spawnPending = false;
            break;

        case 4:
            menuState.step = -1;
            resultState.posX = 0;
            resultState.posY = 0;
            battleType = -1;
            spawnPending = false;
            slotCursor = 1;
            break;
        }
        menuState.step = -1;
        battleType = -1;
        spawnPending = false;
        if (spawnBullets)
        {
            Shot shot = new Shot();
            shot.kind = 'N';
            shot.color = 66;
            shot.w = 15;
            shot.h = 15;
            int offset = 120;
            while (offset > 0) 
            {
                // offset runs 105, 90, ... 0, so 8 pairs of 'N' shots fall from x 15..120 and
                // 225..120. With offset 0 both shots of the last pair sit at x 120.
                offset -= 15;
                shot.x = 120 - offset;
                shot.y = Randomizer.nextInt(-50, 0);
                shot.direction = 76;
                shot.extra = 120 - offset;
                shot.angle = 0;
                shot.hit = 0;
                shot.mark = 0;
                shot.flagA = 0;
                shot.life = 8;
                game.getSprites().addShot(shot);
                shot.x = 120 + offset;
                shot.y = Randomizer.nextInt(-50, 0);
                shot.direction = 82;
                shot.extra = 120 + offset;
                game.getSprites().addShot(shot);
            }
            roll = Randomizer.nextInt(1, 6);
            spawned = true;
            game.getSoundManager().stopAll();
            // Sounds are stopped, and the next one is due delayMs plus 50 ms from now.
            BallScene.soundDueTime = System.currentTimeMillis() + SoundManager.delayMs + 50L;
        }
    }

    /**
     * Moves the target range by a random 10..40. Both ends left of 120 move right, both right of
     * 120 move left, and a range across 120 also moves left. For example, 100 and 110 with shift
     * 20 become 120 and 130.
     */
    public void shiftTarget()
    {
        int shift = Randomizer.nextInt(10, 40);
        if (GameFlags.targetLeft < 120 && GameFlags.targetRight < 120)
        {
            GameFlags.targetLeft += shift;
            GameFlags.targetRight += shift;
        } else
        if (GameFlags.targetLeft > 120 && GameFlags.targetRight > 120)
        {
            GameFlags.targetLeft -= shift;
            GameFlags.targetRight -= shift;
        } else
        {
            GameFlags.targetLeft -= shift;
            GameFlags.targetRight -= shift;
        }
    }

    /**
     * Logic of the running bonus game for one frame. When the hero wins or dies (shape 86 'V' or
     * 68 'D'), it clears spawnBullets and ends the game with no shower.
     */
    void updateMenuState()
    {
        Randomizer.nextInt(0, 10);
        if (BattleController2.hero.shape != 86 && BattleController2.hero.shape != 68)
        {
            switch (battleType)
            {
            case 1:
                // Game 1, step 1: the countdown drops by one per second change, and below 0 the
                // game ends. Walking the hero past x 130 starts step 2.
                if (menuState.step == 1)
                {
                    menuState.value -= getSecondPassed();
                    if (menuState.value < 0)
                    {
                        endBonusGame(1);
                        menuState.value = 0;
                    }
                    if (BattleController2.hero.x > 130)
                    {
                        menuState.step = 2;
                    }
                }
                if (menuState.step == 2)
                {
                    if (menuState.timer == 1 && moveLock == 0)
                    {
                        barPosition += 7;
                        if (barPosition >= 185)
                        {
                            cursor.state = 2;
                            shiftTarget();
                        }
                    }
                    if (barPosition >= GameFlags.targetRight - 3 && barPosition <= GameFlags.targetRight + 10)
                    {
                        hitZone = true;
                    } else
                    {
                        hitZone = false;
                    }
                    // The cursor waits 11 frames in state 0, then moves 17 per frame in state 1
                    // until it reaches 54 plus the offsets and stops in state 3. State 2 moves it
                    // back 12 per frame and resets the bar.
                    if (cursor.state == 0)
                    {
                        cursor.timer++;
                        if (cursor.timer > 10)
                        {
                            cursor.state = 1;
                            cursor.timer = 0;
                        }
                    }
                    if (cursor.state == 1)
                    {
                        cursor.x += 17;
                        cursor.barX += 17;
                    }
                    if (cursor.state == 2)
                    {
                        cursor.x -= 12;
                        cursor.barX -= 12;
                        barPosition = 70;
                        menuState.timer = 0;
                    }
                    if (cursor.x >= 54 + menuState.offset && cursor.barX >= 54 + menuState.remaining)
                    {
                        cursor.state = 3;
                        menuState.timer = 1;
                    }
                    // Running out of hp or stamina ends game 1.
                    if (cursor.hp <= 0)
                    {
                        endBonusGame(1);
                    }
                    if (cursor.stamina <= 0)
                    {
                        endBonusGame(1);
                    }
                }
                break;

            case 2:
                // Game 2 object motion by state: 0 falls speed per frame while drifting left by
                // half of it. 1 rises twice as fast. 4 flies off three times as fast. 3 only
                // counts frames.
                if (cursor.state == 0)
                {
                    cursor.x -= cursor.speed / 2;
                    cursor.y += cursor.speed;
                } else
                if (cursor.state == 1)
                {
                    cursor.x += (cursor.speed * 2) / 2;
                    cursor.y -= cursor.speed * 2;
                    cursor.timer++;
                } else
                if (cursor.state == 3)
                {
                    cursor.timer++;
                } else
                if (cursor.state == 4)
                {
                    cursor.timer++;
                    cursor.x += (cursor.speed * 3) / 2;
                    cursor.y -= cursor.speed * 3;
                }
                if (menuState.step == 1)
                {
                    // Step 1 lasts 20 frames, with countB rising by 2 up to 40.
                    Drawer.countB += 2;
                    if (Drawer.countB >= 40)
                    {
                        menuState.step = 2;
                    }
                    break;
                }
                if (menuState.step == 2)
                {
                    // Step 2 walks the hero to x 6, setting timer 1 so the play frame keeps its
                    // pose. On arrival it stands facing 'R' and step 3 starts. The first time,
                    // energy 0 becomes 1 and lastReward 2.
                    if (Drawer.countB == 1)
                    {
                        int arrived = 0;
                        if (BattleController2.hero.side == 'R' && BattleController2.hero.x >= 6)
                        {
                            arrived = 1;
                        } else
                        if (BattleController2.hero.side == 'L' && BattleController2.hero.x <= 6)
                        {
                            arrived = 1;
                        } else
                        if (BattleController2.hero.x == 6)
                        {
                            arrived = 1;
                        }
                        if (arrived != 0)
                        {
                            if (0 == GameDatabase.userInfo.energy)
                            {
                                GameDatabase.userInfo.energy = 1;
                                Randomizer.lastReward = 2;
                            }
                            BattleController2.hero.x = 6;
                            menuState.step = 3;
                            BattleController2.hero.side = 'R';
                            BattleController2.hero.shape = 83;
                            cursor.state = 0;
                            Drawer.countB = 0;
                            BattleController2.hero.timer = 1;
                            pending = true;
                        }
                    }
                    if (BattleController2.hero.x < 6)
                    {
                        BattleController2.hero.timer = 1;
                        Drawer.countB = 1;
                        BattleController2.hero.side = 'R';
                        BattleController2.hero.shape = 82;
                        break;
                    }
                    if (BattleController2.hero.x > 6)
                    {
                        BattleController2.hero.timer = 1;
                        Drawer.countB = 1;
                        BattleController2.hero.side = 'L';
                        BattleController2.hero.shape = 82;
                        break;
                    }
                    Drawer.countB = 1;
                    break;
                }
                if (cursor.state == 0)
                {
                    // A hit needs the object below y 82 while the hero attacks (shape 66 'B') at
                    // Stepper.index 2. The object bounces up with a new random speed and loses 1
                    // hp.
                    if (cursor.y > 82 && BattleController2.hero.shape == 66 && Stepper.index == 2)
                    {
                        cursor.state = 1;
                        cursor.x = cursor.x + 6;
                        cursor.y = cursor.y - 12;
                        cursor.timer = 0;
                        cursor.speed = Randomizer.nextInt(cursor.speed + 1, (cursor.speed + cursor.accel * 3) / 2);
                        cursor.hp--;
                    }
                    // Reaching y 138 is a miss: shake, then state 3 ends the game after 5 frames
                    // with no shower. Going below 0 hp leads to state 4, which ends it with the
                    // shower.
                    if (cursor.y >= 138)
                    {
                        game.getScene().shake(10);
                        cursor.state = 3;
                        cursor.timer = 0;
                    }
                    if (cursor.hp < 0)
                    {
                        cursor.state = 4;
                        cursor.timer = 0;
                    }
                    break;
                }
                if (cursor.state == 3 && cursor.timer >= 5)
                {
                    spawnBullets = false;
                    endBonusGame(2);
                    break;
                }
                if (cursor.state == 4 && cursor.timer >= 5)
                {
                    spawnBullets = true;
                    endBonusGame(2);
                    break;
                }
                if (cursor.state == 1 && cursor.timer >= 3)
                {
                    cursor.timer = 0;
                    cursor.state = 0;
                }
                break;

            case 3:
                // Game 3, step 1: the hero walks left 7 per frame in pose 'M' to x 0. After countB
                // passes 50, step 3 starts, and the first time ticks 0 becomes 1 and lastReward 3.
                if (menuState.step == 1)
                {
                    if (BattleController2.hero.x > 0)
                    {
                        BattleController2.hero.x -= 7;
                        BattleController2.hero.y = groundY(stageProgress.world, stageProgress.stage, BattleController2.hero.x + BattleController2.character.xOffset);
                        BattleController2.hero.side = 'R';
                        BattleController2.hero.shape = 77;
                    } else
                    {
                        BattleController2.hero.x = 0;
                        BattleController2.hero.y = groundY(stageProgress.world, stageProgress.stage, BattleController2.hero.x + BattleController2.character.xOffset);
                        BattleController2.hero.side = 'R';
                        BattleController2.hero.shape = 83;
                        pending = true;
                    }
                    if (Drawer.countB > 50 && BattleController2.hero.x <= 0)
                    {
                        if (0 == GameDatabase.userInfo.ticks)
                        {
                            GameDatabase.userInfo.ticks = 1;
                            Randomizer.lastReward = 3;
                        }
                        menuState.step = 3;
                        pending = true;
                    }
                }
                if (menuState.step == 3)
                {
                    // In step 3 the object moves left at speed plus a jitter from -2 up. States 1
                    // and 2 push it right to 180. States 3 and 6 carry it to 180 and state 4,
                    // where Drawer's game-3 drawing ends the game.
                    int jitter = Randomizer.nextInt(-2, cursor.accel);
                    if (cursor.state == 0)
                    {
                        cursor.x -= cursor.speed + jitter;
                    } else
                    if (cursor.state == 1)
                    {
                        cursor.x += cursor.speed + jitter;
                        cursor.timer++;
                        if (cursor.x > 180)
                        {
                            cursor.state = 0;
                            cursor.x = 180;
                        }
                    } else
                    if (cursor.state == 2)
                    {
                        cursor.x += cursor.speed * 2;
                        cursor.timer++;
                        if (cursor.x > 180)
                        {
                            cursor.state = 0;
                            cursor.speed += 2;
                            cursor.x = 180;
                        }
                    } else
                    if (cursor.state == 3)
                    {
                        cursor.x += cursor.accel * 3;
                        if (cursor.x > 180)
                        {
                            cursor.state = 4;
                            cursor.x = 180;
                        }
                    } else
                    if (cursor.state == 6)
                    {
                        spawnBullets = true;
                        cursor.x += cursor.accel * 3;
                        if (cursor.x > 180)
                        {
                            cursor.state = 4;
                            cursor.x = 180;
                        }
                    }
                    // Contact within 18 left to 23 right of the hero's body is a miss: the hero is
                    // hurt, the object goes to state 3 and spawnBullets is cleared.
                    if (cursor.x + 13 > (BattleController2.hero.x + BattleController2.character.xOffset) - 18 && cursor.x + 13 < BattleController2.hero.x + BattleController2.character.xOffset + 23)
                    {
                        spawnBullets = false;
                        cursor.state = 3;
                        cursor.timer = 0;
                        BattleController2.hero.shape = 77;
                        game.getScene().shake(10);
                    }
                    // An attack at Stepper.index 2 that meets the object 18 to 55 pixels right of
                    // the body costs it 1 hp and sets spawnBullets. At 0 hp it is sent off in
                    // state 3, so five hits finish it.
                    if (BattleController2.hero.shape == 66 && Stepper.index == 2 && cursor.x + 13 > BattleController2.hero.x + BattleController2.character.xOffset + 18 && cursor.x + 13 < BattleController2.hero.x + BattleController2.character.xOffset + 55)
                    {
                        cursor.hp--;
                        if (cursor.hp <= 0)
                        {
                            cursor.state = 3;
                            cursor.timer = 0;
                            break;
                        }
                        cursor.state = 2;
                        cursor.timer = 0;
                        spawnBullets = true;
                    }
                }
                break;

            case 4:
                // Game 4: step 1 pins the hero at x 50, and step 2 walks it left 8 per frame to
                // bonusTable.edge - 20.
                if (menuState.step == 1)
                {
                    BattleController2.hero.x = 50;
                }
                if (menuState.step == 2)
                {
                    if (BattleController2.hero.x > bonusTable.edge - 20)
                    {
                        BattleController2.hero.x -= 8;
                        BattleController2.hero.shape = 77;
                    }
                    if (cursor.x < bonusTable.edge - 50)
                    {
                        cursor.x = 190;
                    }
                }
                if (menuState.step == 3)
                {
                    // Step 3 spawns an enemy every 10 frames and checks each slot up to
                    // menuState.count. The game ends when the last spawned slot (menuState.value)
                    // is freed after remaining has gone below 0.
                    menuState.timer++;
                    if (menuState.timer >= 10)
                    {
                        spawnEnemy();
                        menuState.timer = 0;
                    }
                    for (int k = 0; k <= menuState.count; k++)
                    {
                        if (slots[k].state != -1)
                        {
                            if (slots[k].x < bonusTable.edge - 50)
                            {
                                slots[k].state = -1;
                                if (menuState.remaining < 0 && menuState.value == k)
                                {
                                    endBonusGame(4);
                                }
                            }
                            if (slots[k].state == 5)
                            {
                                slots[k].state = -1;
                                if (menuState.remaining < 0 && menuState.value == k)
                                {
                                    endBonusGame(4);
                                }
                            }
                            // An enemy within 11 pixels of the hero's body (18 either side) grabs
                            // the hero: slot state 2, hurt pose, and a frame count in its timer.
                            if (slots[k].x + 11 > (BattleController2.hero.x + BattleController2.character.xOffset) - 18 && slots[k].x - 11 < BattleController2.hero.x + BattleController2.character.xOffset + 18)
                            {
                                slots[k].state = 2;
                                slots[k].timer++;
                                BattleController2.hero.shape = 77;
                            } else
                            {
                                slots[k].timer = 0;
                            }
                            // An attack at Stepper.index 2, 18 to 55 pixels right of the body,
                            // costs 1 hp. Spawned enemies start at hp 0, so one hit sends them to
                            // state 3.
                            if (BattleController2.hero.shape == 66 && Stepper.index == 2 && slots[k].x + 1 > BattleController2.hero.x + BattleController2.character.xOffset + 18 && slots[k].x + 11 < BattleController2.hero.x + BattleController2.character.xOffset + 55)
                            {
                                slots[k].hp--;
                                if (slots[k].hp <= 0)
                                {
                                    slots[k].state = 3;
                                    slots[k].timer = 0;
                                }
                            }
                        }
                    }

                }
                break;
            }
            return;
        }
        spawnBullets = false;
        endBonusGame(battleType);
    }

    /**
     * Counts a spawn attempt and, while remaining is 0 or more, places an enemy in the first free
     * slot below the new count at (190, 151), recording its index in menuState.value. remaining
     * drops every call. Starting from 5, calls six and seven leave it at -1 and -2, after six
     * spawns.
     */
    void spawnEnemy()
    {
        int i = 0;
        menuState.count++;
        if (menuState.remaining >= 0)
        {
            do
            {
                if (slots[i].state == -1)
                {
                    slots[i].state = 0;
                    slots[i].x = 190;
                    slots[i].y = 151;
                    slots[i].timer = 0;
                    slots[i].hp = 0;
                    slots[i].frame = 0;
                    slots[i].speed = 8;
                    menuState.value = i;
                    break;
                }
                i++;
            } while (i != menuState.count);
        }
        menuState.remaining--;
    }
}
