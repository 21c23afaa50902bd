/*
 * Runs a battle's extra effects and helpers: a five-slot key queue that tick drains into the key
 * handler, seeded random helpers, menu cursor math, score and health changes, a pool of thrown
 * balls, a wandering visitor that can be caught, the shockwave attack it can start, and screen
 * shake. Each frame, updateBalls, updateVisitor and updateWaves test boxes with rectsOverlap
 * against ResourceLoader.enemies and pass hits to addScore, addCombo and hitEnemy, and the draw
 * methods render through the canvas's Drawer. Most state is static and shared with
 * BattleController, BattleController2, Drawer and SoundManager. initBalls must run before the ball
 * methods, and startWaves or stopWaves before the wave methods.
 */
package app.battle;

import app.data.Counters;
import app.data.Record;
import app.data.SaveState;
import app.data.Settings;
import app.data.Timer;
import app.data.Vector3;
import stats.PlayerStats;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BallScene
{
    /**
     * Owner canvas; every draw, sound, sprite count and ground-height lookup in this class goes
     * through it.
     */
    private MainCanvas canvas;
    /**
     * Cleared by the first tick that runs while enabled is true.
     */
    public static boolean firstTick = true;
    /**
     * Cleared by tick just before it dispatches a queued key or ticks the stage engine.
     */
    public static boolean busy = false;

    /** Ball-scene state, step and start time set when the scene is (re)started. */
    public static int state = 0;
    public static int step = 0;
    public static int count = 0;
    public static long startTime = 0L;
    /** Seed of the scene's random helper, set by MainCanvas. */
    public static long seed = 0L;
    /** Set once MainCanvas has started the scene; running while its loop is on. */
    public static boolean ready = false;
    public static boolean running = false;
    /** The sound manager asks for a reset of the scene. */
    public static boolean needsReset = false;
    /** Keys are ignored while locked. */
    public static boolean locked = false;
    /** Haste aura: shown while hasteActive, hasteFrames frames remain. */
    public static boolean hasteActive = false;
    public static int hasteFrames = 0;
    /** Notice page (Drawer.showPage) the battle tick opens next; 0 = none pending. */
    public static int noticePage = 0;
    /** The story's world and stage, kept when a battle starts and put back after a training run. */
    public static int storyWorld = 0;
    public static int storyStage = 0;
    /**
     * Zeroed by resetFrame.
     */
    public static int frameIndex;
    public static int offsetX;
    public static int offsetY;
    /**
     * tick returns at once, before touching the queue, while this is false.
     */
    public static boolean enabled = false;
    /**
     * Frame delay that tick hands to the canvas each time it runs; setDelay never stores less than
     * 100.
     */
    public static int timerDelay;
    public static final int FRAME_DELAY = 30;
    public static final int LONG_WAIT = 120;
    public static final int SHORT_WAIT = 15;
    public static final int MEDIUM_WAIT = 30;
    public static final int TIMEOUT_SHORT = 3000;
    public static final int TIMEOUT_MEDIUM = 4000;
    public static final int TIMEOUT_LONG = 5000;
    public static final int MAX_LEVEL = 20;
    public static final int MIN_LEVEL = 1;
    public static final int MARGIN_LEFT = 20;
    public static final int MARGIN_TOP = 30;
    public static final int PANEL_WIDTH = 63;
    public static final int PANEL_HEIGHT = 105;
    /**
     * The queue is three parallel arrays indexed by slot: type, argument and value of one pending
     * key event. A slot is free when all three hold EMPTY_SLOT, and clearSlot always resets the
     * three together.
     */
    private static final int QUEUE_SIZE = 5;
    private static final int EMPTY_SLOT = Integer.MAX_VALUE;
    private static int[] queueTypes = { EMPTY_SLOT, EMPTY_SLOT, EMPTY_SLOT, EMPTY_SLOT, EMPTY_SLOT };
    private static int[] queueArgs = { EMPTY_SLOT, EMPTY_SLOT, EMPTY_SLOT, EMPTY_SLOT, EMPTY_SLOT };
    private static int[] queueValues = { EMPTY_SLOT, EMPTY_SLOT, EMPTY_SLOT, EMPTY_SLOT, EMPTY_SLOT };
    /**
     * State of the linear congruential generator in nextSeeded. seededRandom callers in spawning,
     * drawing and wave code all advance this one value, so a draw call changes later spawn rolls.
     */
    public static long randomSeed;
    /**
     * When set, the next tick empties the whole queue before draining it, and clears the flag.
     */
    public static boolean resetPending = false;
    /**
     * Number of shockwave slots, frames a shockwave attack lasts in updateWaves, and length of
     * both image arrays.
     */
    public static final int WAVE_COUNT = 20;
    public static final int WAVE_DURATION = 150;
    public static final int IMAGE_COUNT = 11;
    /**
     * Shockwave slots. They are null until startWaves or stopWaves fills them, so launchWaves,
     * updateWaves and drawWaves must not run before one of those.
     */
    Record[] shockwaves = new Record[WAVE_COUNT];
    /**
     * Starts true, so trySpawnVisitor spawns nothing until stopWaves clears it; while true,
     * updateWaves and drawWaves run every frame.
     */
    public static boolean waveActive = true;
    /**
     * Cleared by startWaves and stopWaves, set by launchWaves.
     */
    public static boolean waveReady = true;
    /**
     * Selects the overlay drawn by drawFlash and cycles 0 to 3 there.
     */
    public static int flashFrame = 0;
    /**
     * Frames left in the current shockwave attack; startWaves sets it to WAVE_DURATION and
     * updateWaves counts it down.
     */
    public static int waveTimer = 0;
    // hit box per wave group: x offset, y offset, width, height
    private int[] hitBoxes = { 1, 23, 28, 8, 0, 13, 30, 18, 1, 11, 28, 20, 0, 0, 30, 31 };
    public static final int MAX_BALLS = 50;
    public static final int SPLASH_COUNT = 20;
    /**
     * Frames between spawns while ballsToSpawn is positive. With the 80 frames added by addBalls,
     * the values 80, 76 ... 4 are multiples of 4, giving up to 20 spawns.
     */
    public static final int SPAWN_INTERVAL = 4;
    public static final int HIT_DAMAGE = 2;
    /**
     * Pixels a ball travels per update.
     */
    public static final int BALL_STEP = 10;
    /**
     * Frames of spawning window still left; addBalls extends it.
     */
    private int ballsToSpawn;
    /**
     * Counts spawned balls and is only reset by initBalls, so after the first spawn the update and
     * draw loops keep scanning the whole pool.
     */
    private int ballCount;
    /**
     * Pool of balls; the slots are null until initBalls fills them.
     */
    private Timer[] balls = new Timer[MAX_BALLS];
    /**
     * Ball frames sit at 0 to 4, the first visitor's at 5 to 7 and the second's at 8 to 10;
     * waveImages holds the flash parts at 0 to 4 and the shockwave frames at 7 to 10.
     */
    public static Image[] ballImages = new Image[IMAGE_COUNT];
    public static Image[] waveImages = new Image[IMAGE_COUNT];
    /**
     * Kind passed to spawnVisitor: 0 leads to the shockwave attack, 1 and 2 to the two bonus
     * games.
     */
    public static int visitorKind;
    /**
     * VISITOR_NONE, VISITOR_FIRST or VISITOR_SECOND; trySpawnVisitor does nothing while a visitor
     * is active.
     */
    public static int activeVisitor;
    public Vector3 visitor = new Vector3();
    /**
     * Set to 1 by spawnVisitor for kinds 1 and 2; while set, the scripted world 1 spawns of those
     * kinds stay off.
     */
    public static int visitorFlag;
    /**
     * The remaining count plus 100, taken when a kind 1 or 2 visitor spawns.
     */
    public static int visitorTarget;
    public static final int SHAKE_NONE = 0;
    public static final int SHAKE_HORIZONTAL = 1;
    public static final int SHAKE_VERTICAL = 2;
    public static final int VISITOR_NONE = 0;
    public static final int VISITOR_FIRST = 1;
    public static final int VISITOR_SECOND = 2;
    public static final int VISITOR_STEP = 10;
    public static final int VISITOR_FRAMES = 10;
    /**
     * Set to 4, 5 or 6 the first time startWaves or spawnVisitor runs with its matching userInfo
     * flag still 0.
     */
    public static int hintIndex;
    public static long soundDueTime;
    public static boolean active = true;
    /**
     * SHAKE_NONE, SHAKE_HORIZONTAL or SHAKE_VERTICAL, chosen by startShake.
     */
    int shakeMode;
    /**
     * Frames of shake left; startShake sets it to SHAKE_FRAMES and updateShake counts down to 0.
     */
    int shakeTimer;
    public static final int KIND_BONUS = 0;
    public static final int KIND_SECOND = 1;
    public static final int KIND_THIRD = 2;
    /**
     * Indexed by shakeTimer from 6 down to 1, so one shake moves the picture by 0, 8, -6, 4, -2
     * and 1 pixels; index 0 is not read, since applyShake needs a timer above 0.
     */
    private int[] shakeOffsets = { 0, 1, -2, 4, -6, 8, 0 };
    public static final int SHAKE_FRAMES = 6;
    public static final int ITEM_HEIGHT = 40;
    public static final int ITEM_OFFSET = 0;

    /**
     * The scene keeps no other reference, so the canvas must be fully set up before any method
     * here that reaches into it runs.
     */
    public BallScene(final MainCanvas canvas) {
        this.canvas = canvas;
    }
    
    public void resetFrame() {
        BallScene.frameIndex = 0;
    }
    
    /**
     * Returns a value in [min, max), or 0 when the range is empty. The unsigned shift keeps the
     * dividend non-negative, so the modulo cannot produce a negative offset.
     */
    public static int randomInt(final int min, final int max) {
        if (min >= max) {
            return 0;
        }
        return (new Random().nextInt() >>> 1) % (max - min) + min;
    }
    
    private static long nextSeeded() {
        // Each call advances randomSeed once. The bits from 16 up are masked with 0x7EFF and then
        // 4 is added, so the result lies in 4..32515 and is never negative, which keeps the modulo
        // in seededRandom non-negative.
        return ((randomSeed = randomSeed * 214013L + 2531011L) >>> 16 & 0x7EFFL) + 4L;
    }
    
    /**
     * Deterministic counterpart of the random helper, driven by randomSeed. It returns 0 when min >=
     * max. The shift terms cancel out, so the divisor is just max - min. Example: seededRandom(-2, 3)
     * gives a value in -2..2.
     */
    public static int seededRandom(final int min, final int max) {
        if (min >= max) {
            return 0;
        }
        int shift = 0;
        if (min < 0) {
            shift = min;
        }
        return (int)(nextSeeded() % (max - shift - (min - shift)) + min);
    }
    
    /**
     * Returns -1 for a negative exponent instead of a power. The loop multiplies in int, so large
     * results wrap; for example power(2, 10) gives 1024, while power(2, 32) gives 0.
     */
    public static int power(final int base, final int exponent) {
        if (exponent < 0) {
            return -1;
        }
        if (exponent == 0) {
            return 1;
        }
        int result = 1;
        for (int i = 0; i < exponent; ++i) {
            result *= base;
        }
        return result;
    }
    
    public static String[] split(final String text, final String delimiter) {
        // A null or empty text or delimiter returns null rather than an array.
        if (text == null || delimiter == null) {
            return null;
        }
        if (text.length() == 0 || delimiter.length() == 0) {
            return null;
        }
        int start = 0;
        final Vector vector = new Vector();
        final int length = text.length();
        final int delimiterLength = delimiter.length();
        // Empty fields are kept. For "a,,b" with "," the pieces are "a", "" and "b", and a
        // trailing delimiter, as in "a,", adds a final "".
        for (int i = 0; i < length; ++i) {
            if (text.startsWith(delimiter, i)) {
                String substring = "";
                if (i > start) {
                    substring = text.substring(start, i);
                }
                vector.addElement(substring);
                // With the loop's own ++i, this moves i to the first character after the
                // delimiter; for "::" it skips one extra character.
                i += delimiterLength - 1;
                start = i + 1;
            }
        }
        // The text after the last delimiter is added, or an empty string when the text ends with a
        // delimiter, so the vector always has at least one element.
        if (start < length) {
            vector.addElement(text.substring(start, length));
        }
        else {
            vector.addElement(new String(""));
        }
        final int size = vector.size();
        if (size == 0) {
            final String[] array = new String[1];
            array[0] = text;
            return array;
        }
        final String[] array2 = new String[size];
        for (int j = 0; j < size; ++j) {
            array2[j] = (String)vector.elementAt(j);
        }
        return array2;
    }
    
    /**
     * Steps index by step inside a range of the given size. For steps of ±1 it wraps with modulo.
     * The size term keeps the left operand of % non-negative when stepping back from 0. Other steps
     * are corrected by a fixed 6 and then by repeated step. Any range smaller than 2 returns 0.
     */
    public static int wrapIndex(final int index, final int size, final int step) {
        int result = 0;
        if (1 < size) {
            if (1 == Math.abs(step)) {
                // Example: wrapIndex(0, 5, -1) is (0 - 1 + 5) % 5 = 4, and wrapIndex(4, 5, 1) is
                // 0.
                result = (index + step + size) % size;
            }
            else {
                // Examples: wrapIndex(5, 6, 2) gives 7, which drops by 6 to 1; wrapIndex(0, 6, -2)
                // gives -2, which rises by 6 to 4. The loops then keep stepping while the value is
                // still out of range.
                result = index + step;
                if (0 < step) {
                    if (size <= result) {
                        result -= 6;
                    }
                    while (0 > result) {
                        result += step;
                    }
                }
                else {
                    if (0 > result) {
                        result += 6;
                    }
                    while (size <= result) {
                        result += step;
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Moves a cursor inside a view of 8 positions that scrolls by 2 over count items, and returns
     * the pair packed as cursor * 100 + scroll. The item index is cursor + scroll, and a caller
     * can split the pair with / 100 and % 100 while scroll stays below 100.
     */
    public static int moveCursor(final int cursor, final int scroll, final int count, final int delta) {
        int newCursor = cursor;
        int newScroll = scroll;
        final int moved = newCursor + delta;
        if (0 < delta) {
            // Moving past the last item wraps to the top. For example, cursor 7, scroll 4, count
            // 12 and delta 1 gives moved 8 with 4 + 8 = 12, so the cursor becomes -4, is stepped
            // up to 0, and the result is 0.
            if (count <= newScroll + moved) {
                // Odd sizes are rounded up to the next even number before wrapping. For example,
                // count = 7 subtracts 8.
                newCursor = moved - (count + (count & 0x1));
                newScroll = 0;
                while (0 > newCursor) {
                    newCursor += delta;
                }
            }
            else {
                // Moving down inside the list scrolls instead of leaving the view. For example,
                // cursor 7, scroll 0, count 12 and delta 1 gives position 8, which becomes cursor
                // 6 with scroll 2, returned as 602.
                int position = moved;
                while (8 <= position) {
                    position -= 2;
                    newScroll += 2;
                }
                newCursor = position;
            }
        }
        else if (0 > newScroll + moved) {
            newCursor = moved + (count + (count & 0x1));
            if (count <= newCursor) {
                newCursor += delta;
            }
            newScroll = 0;
            while (8 <= newCursor) {
                newCursor -= 2;
                newScroll += 2;
            }
        }
        else {
            // Moving up above the view scrolls back. For example, cursor 0, scroll 4 and delta -1
            // gives position -1, then cursor 1 with scroll 2, returned as 102: item 3.
            int position = moved;
            while (0 > position) {
                position += 2;
                newScroll -= 2;
            }
            newCursor = position;
        }
        return newCursor * 100 + newScroll;
    }
    
    /**
     * A non-negative index scores the enemy at that index using its power. A negative index scores
     * the current combo step count instead. Points are 5 * (power + stage). For example, power 3 at
     * stage 2 gives 25.
     */
    public void addScore(final int index) {
        int power;
        int updateStreak = 0;
        if (index >= 0) {
            final Settings enemy = (Settings)ResourceLoader.enemies.elementAt(index);
            power = enemy.power;
            // updateStreak decides whether the enemy counts toward remaining. In mode 0, on round
            // 5, level 5 or round 4 with level 4, only the five listed subKinds count; in other
            // modes only round 5 is limited that way, and elsewhere every enemy counts.
            if (BattleController.gameMode == 0) {
                if (GameDatabase.userInfo.round == 5 || GameDatabase.userInfo.level == 5 || (GameDatabase.userInfo.round == 4 && GameDatabase.userInfo.level == 4)) {
                    switch (enemy.subKind) {
                        case 69:
                        case 72:
                        case 75:
                        case 79:
                        case 90: {
                            updateStreak = 1;
                            break;
                        }
                    }
                }
                else {
                    updateStreak = 1;
                }
            }
            else if (GameDatabase.userInfo.round == 5) {
                switch (enemy.subKind) {
                    case 69:
                    case 72:
                    case 75:
                    case 79:
                    case 90: {
                        updateStreak = 1;
                        break;
                    }
                }
            }
            else {
                updateStreak = 1;
            }
        }
        else {
            // Scoring a combo leaves updateStreak at 0, so remaining is not touched.
            power = BattleController2.player.stepCount;
        }
        final int points = 5 * (power + BattleController.stageProgress.world);
        // Mode 0 counts remaining down, clamped at 0, and adds the points to counter and bonus.
        // Mode 1 counts remaining up and keeps the best counter per world in values. Any other
        // mode only computes points.
        if (BattleController.gameMode == 0) {
            BattleController.stageProgress.counter += points;
            BattleController.stageProgress.bonus += points;
            if (updateStreak != 0) {
                --BattleController.stageProgress.remaining;
                // Drawer.scoreChanged is raised only when remaining changes.
                Drawer.scoreChanged = 1;
            }
            if (0 > BattleController.stageProgress.remaining) {
                BattleController.stageProgress.remaining = 0;
            }
        }
        else if (BattleController.gameMode == 1) {
            BattleController.stageProgress.counter += points;
            // The stage is used 1-based here, so stage must be at least 1 or the values index
            // is out of bounds.
            if (BattleController.stageProgress.counter > BattleController.stageProgress.values[BattleController.stageProgress.world - 1]) {
                BattleController.stageProgress.values[BattleController.stageProgress.world - 1] = BattleController.stageProgress.counter;
            }
            if (updateStreak != 0) {
                Drawer.scoreChanged = 1;
                ++BattleController.stageProgress.remaining;
            }
        }
    }
    
    /**
     * Returns the bar length for the first enemy with one of the five listed subKinds, and 0 when
     * bossCount is not positive or no such enemy is in the list.
     */
    public int bossBarLength() {
        if (0 < ResourceLoader.bossCount) {
            final int size = ResourceLoader.enemies.size();
            for (int i = 0; i < size; ++i) {
                final Settings enemy = (Settings)ResourceLoader.enemies.elementAt(i);
                switch (enemy.subKind) {
                    case 69:
                    case 72:
                    case 75:
                    case 79:
                    case 90: {
                        return this.canvas.getScene().barLength(enemy.hp, enemy.maxLife);
                    }
                }
            }
        }
        return 0;
    }
    
    /**
     * In states 2 and 5, damage is scaled by 4/5. The fractional remainder is kept in subTicks, at
     * 60 per whole point, and a point is borrowed whenever subTicks goes negative. Example: damage
     * 3 gives scaled 12. Then 12 % 5 = 2, so subTicks drops by 24 and damage becomes 2.
     */
    public void loseHealth(int damage) {
        int divisor = 0;
        if (BattleController2.character.state == 2) {
            divisor = 5;
        }
        if (BattleController2.character.state == 5) {
            divisor = 5;
        }
        // Only states 2 and 5 scale damage; in every other state the whole damage is taken from
        // hp.
        if (0 != divisor) {
            final int scaled = damage * (divisor - 1);
            BattleController.subTicks -= scaled % divisor * 60 / divisor;
            // Example: subTicks 10 minus 24 is -14, so hp drops by one extra point and subTicks
            // becomes 46.
            while (BattleController.subTicks < 0) {
                --BattleController2.character.hp;
                BattleController.subTicks += 60;
            }
            damage = scaled / divisor;
        }
        BattleController2.character.hp -= damage;
        // Every hit taken while state is non-zero uses one count of countdown; when it reaches 0
        // the state ends. The short-circuit keeps countdown untouched while state is 0.
        if (0 != BattleController2.character.state && 0 >= --BattleController2.character.countdown) {
            BattleController2.character.state = 0;
            BattleController2.character.countdown = 0;
        }
    }
    
    /**
     * Flags the character as changed so the new action is picked up.
     */
    public void setAction(final int actionId) {
        BattleController.actionId = actionId;
        BattleController2.character.changed = 1;
    }
    
    /**
     * hp is capped at maxHp, and reaching the cap also zeroes subTicks, dropping any partial point
     * that loseHealth had kept.
     */
    public void heal(final int amount) {
        BattleController2.character.hp += amount;
        if (BattleController2.character.hp >= BattleController2.character.maxHp) {
            BattleController2.character.hp = BattleController2.character.maxHp;
            BattleController.subTicks = 0;
        }
    }
    
    /**
     * Rectangles overlap when, on both axes, an edge of one lies inside the other's span. The far
     * edges are tested with <=, so boxes that only touch count as overlapping: a spanning 0 to 10
     * and b starting at 10 overlap.
     */
    public boolean rectsOverlap(final Counters a, final Counters b) {
        final int aRight = a.left + a.width;
        final int aBottom = a.top + a.height;
        final int bRight = b.left + b.width;
        final int bBottom = b.top + b.height;
        return ((a.top <= b.top && b.top < aBottom) || (a.top <= bBottom && bBottom < aBottom) || (b.top <= a.top && a.top < bBottom) || (b.top <= aBottom && aBottom < bBottom)) && ((a.left <= b.left && b.left < aRight) || (a.left <= bRight && bRight < aRight) || (b.left <= a.left && a.left < bRight) || (b.left <= aRight && aRight < bRight));
    }
    
    /**
     * Clears slots 4 down to 0.
     */
    public void resetQueue() {
        int i = QUEUE_SIZE;
        while (0 <= --i) {
            this.clearSlot(i);
        }
    }
    
    private void clearSlot(final int slot) {
        BallScene.queueTypes[slot] = EMPTY_SLOT;
        BallScene.queueArgs[slot] = EMPTY_SLOT;
        BallScene.queueValues[slot] = EMPTY_SLOT;
    }
    
    /**
     * Actions 68 and 49 are the ones checkBallHit and updateWaves give an enemy whose hp ran out,
     * so a defeated enemy is not hit or scored again. With action 65 or 66, four of the five boss
     * subKinds are also skipped, but 90 is not.
     */
    public boolean isHittable(final int index) {
        final Settings enemy = (Settings)ResourceLoader.enemies.elementAt(index);
        switch (enemy.action) {
            case 49:
            case 67:
            case 68:
            case 88:
            case 90: {
                return false;
            }
            case 65:
            case 66: {
                switch (enemy.subKind) {
                    case 69:
                    case 72:
                    case 75:
                    case 79: {
                        return false;
                    }
                    default: {
                        return true;
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * The first call outside phase 1 starts the combo at 1 without counting a hit; each later call
     * adds a step and a hit and raises maxCombo if needed.
     */
    public void addCombo() {
        if (BattleController2.player.phase != 1) {
            BattleController2.player.phase = 1;
            BattleController2.player.stepCount = 1;
        }
        else {
            ++BattleController2.player.stepCount;
            ++BattleController.stageProgress.hits;
            GameDatabase.userInfo.maxCombo = Math.max(GameDatabase.userInfo.maxCombo, BattleController2.player.stepCount);
        }
    }
    
    /**
     * spawnTick records the combo step at the moment of the hit. The five boss subKinds lose
     * damage + 2 hp; any other enemy plays the hit sound and has hp set to -1.
     */
    public void hitEnemy(final int index) {
        final Settings enemy = (Settings)ResourceLoader.enemies.elementAt(index);
        enemy.spawnTick = BattleController2.player.stepCount;
        switch (enemy.subKind) {
            case 69:
            case 72:
            case 75:
            case 79:
            case 90: {
                enemy.hp -= BattleController2.character.damage + 2;
                break;
            }
            default: {
                this.canvas.getSoundManager().requestSound(SoundManager.hitSound, false, SoundManager.KIND_DEFAULT, SoundManager.hitSound);
                enemy.hp = -1;
                break;
            }
        }
    }
    
    public void handleEvent(final Object o, final Object o2) {
    }
    
    /**
     * Stores the delay for tick, raised to at least 100.
     */
    public void setDelay(final Object o, final int delay, final Object o2) {
        BallScene.timerDelay = Math.max(delay, 100);
    }
    
    public void release(final Object o) {
    }
    
    /**
     * Asks for the smallest delay setDelay allows.
     */
    public void setDefaultDelay(final Object o, final Object o2) {
        this.setDelay(o, 100, o2);
    }
    
    /**
     * Synchronized because tick drains the queue from the timer thread. Type 0 first cancels pairs
     * of type-0 entries that share an argument, then closes the gaps left behind. When all five
     * slots are full, the new entry is dropped.
     */
    public synchronized void enqueue(final int type, final int arg, final int value) {
        if (0 == type) {
            // drop pairs of type-0 entries that share the same argument
            for (int i = 0; i < 4; ++i) {
                if (0 == BallScene.queueTypes[i]) {
                    final int key = BallScene.queueArgs[i];
                    for (int j = i + 1; j < QUEUE_SIZE; ++j) {
                        if (key == BallScene.queueArgs[j]) {
                            this.clearSlot(i);
                            this.clearSlot(j);
                            break;
                        }
                    }
                }
            }
            // Each empty slot takes the next filled one, so the filled slots end up at the front.
            for (int k = 0; k < 4; ++k) {
                if (EMPTY_SLOT == BallScene.queueTypes[k]) {
                    int m = k + 1;
                    while (m < 4 && EMPTY_SLOT == BallScene.queueTypes[m]) {
                        ++m;
                    }
                    BallScene.queueTypes[k] = BallScene.queueTypes[m];
                    BallScene.queueArgs[k] = BallScene.queueArgs[m];
                    BallScene.queueValues[k] = BallScene.queueValues[m];
                    this.clearSlot(m);
                }
            }
        }
        int l = 0;
        while (l < QUEUE_SIZE && EMPTY_SLOT != BallScene.queueTypes[l]) {
            ++l;
        }
        if (l == QUEUE_SIZE) {
            return;
        }
        BallScene.queueTypes[l] = type;
        BallScene.queueArgs[l] = arg;
        BallScene.queueValues[l] = value;
        // Clears every slot after the new entry; with the filled slots at the front, none is lost.
        while (++l < QUEUE_SIZE) {
            this.clearSlot(l);
        }
    }
    
    /**
     * Drains the key queue and then advances the stage engine and sound manager once per call.
     * Both checks run before the enabled test, so they are made even on calls that return early.
     */
    void tick(final Object o, final Object o2) {
        final boolean timerEmpty = this.canvas.getKeyHandler().isOutsideStates();
        final boolean eventsEmpty = this.canvas.getStageEngine().isStateOutOfRange();
        if (!BallScene.enabled) {
            return;
        }
        BallScene.firstTick = false;
        SoundManager.pendingId = 0;
        if (eventsEmpty && timerEmpty) {
            // Only a console message; the tick carries on.
            System.out.println("Timer And Event are all NULL!");
        }
        final boolean wasEmpty = timerEmpty;
        if (BallScene.resetPending) {
            BallScene.resetPending = false;
            this.resetQueue();
        }
        for (int i = 0; i < QUEUE_SIZE; ++i) {
            if (EMPTY_SLOT != BallScene.queueTypes[i]) {
                // wasEmpty is a copy of timerEmpty, so this test reduces to !timerEmpty. Queued
                // entries go to the key handler only when isOutsideStates returned false, and
                // every filled slot is cleared either way.
                if (!wasEmpty && !timerEmpty && wasEmpty == timerEmpty) {
                    BallScene.busy = false;
                    this.canvas.getKeyHandler().dispatchKey(BallScene.queueTypes[i], BallScene.queueArgs[i], BallScene.queueValues[i]);
                }
                this.clearSlot(i);
            }
        }
        if (!eventsEmpty) {
            BallScene.busy = false;
            this.canvas.getStageEngine().tick();
        }
        this.canvas.getSoundManager().update();
        BallScene.enabled = true;
        // The delay chosen with setDelay takes effect here, once per tick.
        this.canvas.setFrameDelay(BallScene.timerDelay);
    }
    
    /**
     * Must run before updateBalls or drawBalls, which read each pool slot without a null check.
     */
    public void initBalls() {
        this.ballsToSpawn = 0;
        this.ballCount = 0;
        for (int i = 0; i < MAX_BALLS; ++i) {
            this.balls[i] = new Timer();
            this.balls[i].alive = 0;
        }
    }
    
    /**
     * Adds 80 frames to the spawning window; a call during a window lengthens it instead of
     * starting a new one.
     */
    public void addBalls() {
        this.ballsToSpawn += 80;
    }
    
    /**
     * The ball rides the ground line at its x, 22 pixels lower.
     */
    public int ballY(final Timer ball) {
        return this.canvas.getBattleController().groundY(BattleController.stageProgress.world, BattleController.stageProgress.stage, ball.xPos) + 22;
    }
    
    /**
     * Builds the ball's box ahead of it in the direction it travels and tests it against each
     * hittable enemy. A ball can hit several enemies in the same frame, and returns true if any
     * overlapped.
     */
    public boolean checkBallHit(final Timer ball) {
        final Counters ballBox = new Counters();
        final Counters enemyBox = new Counters();
        boolean hit = false;
        ball.topY = this.ballY(ball);
        // Side 76 puts the box from 25 pixels before xPos; the other side puts it 10 pixels after.
        if (ball.side == 76) {
            ball.left = ball.xPos - 25;
        }
        else {
            ball.left = ball.xPos + 10;
        }
        ball.bottom = ball.topY + 10;
        ball.width = 15;
        ball.height = 14;
        ballBox.left = ball.left;
        // The box starts at bottom, which is topY + 10, and measures 15 by 14.
        ballBox.top = ball.bottom;
        ballBox.width = ball.width;
        ballBox.height = ball.height;
        // The loop bound is the sprite count, which must not exceed the size of
        // ResourceLoader.enemies for elementAt to succeed.
        final int entryCount = this.canvas.getSprites().getCount();
        for (int i = 0; i < entryCount; ++i) {
            final Settings enemy = (Settings)ResourceLoader.enemies.elementAt(i);
            if (this.isHittable(i)) {
                // Enemy boxes are built the same way here and in updateWaves: x + width and y +
                // offsetY, with height as the box width and hitH as its height.
                enemyBox.left = enemy.x + enemy.width;
                enemyBox.top = enemy.y + enemy.offsetY;
                enemyBox.width = enemy.height;
                enemyBox.height = enemy.hitH;
                if (this.rectsOverlap(enemyBox, ballBox)) {
                    hit = true;
                    // SubKind 78 stops the ball, since hit is already true, but takes no damage.
                    if (enemy.subKind != 78) {
                        if (enemy.subKind != 90) {
                            enemy.action = 77;
                        }
                        else {
                            enemy.action = 51;
                        }
                        enemy.hp -= HIT_DAMAGE;
                        enemy.cooldown = 2;
                        // The boss bar is refreshed for kind 70 and subKind 90 only.
                        if (enemy.kind == 70 || enemy.subKind == 90) {
                            ResourceLoader.bossBar = this.canvas.getScene().barLength(enemy.hp, enemy.maxLife);
                        }
                        if (enemy.hp <= 0) {
                            // Other enemies score and get action 68. SubKind 90 scores only while
                            // route is not 1; the first such kill plays sound 23 and sets route to
                            // 1, and a later one leaves its action at 51.
                            if (enemy.subKind != 90) {
                                this.addScore(i);
                                enemy.action = 68;
                            }
                            else if (BattleController.stageProgress.route != 1) {
                                this.canvas.getSoundManager().requestSound(23, false, SoundManager.KIND_DEFAULT, 23);
                                BattleController.stageProgress.route = 1;
                                this.addScore(i);
                                enemy.action = 49;
                            }
                        }
                        // Every damaged enemy restarts its move with counter 0, and kind 74 is
                        // also put at y 145.
                        enemy.moving = 1;
                        enemy.counter = 0;
                        if (enemy.kind == 74) {
                            enemy.y = 145;
                        }
                    }
                }
            }
        }
        return hit;
    }
    
    /**
     * Moves the ball one BALL_STEP and frees it once x passes -9 on the left or 249 on the right.
     * animState alternates between 87 and 82, which drawBalls shows as frames 0 and 1.
     */
    public void move(final Timer ball) {
        if (ball.side == 76) {
            ball.xPos -= BALL_STEP;
            if (ball.xPos < -9) {
                ball.alive = 0;
            }
        }
        else {
            ball.xPos += BALL_STEP;
            if (ball.xPos > 249) {
                ball.alive = 0;
            }
        }
        ball.topY = this.ballY(ball);
        if (ball.animState == 87) {
            ball.animState = 82;
        }
        else {
            ball.animState = 87;
        }
    }
    
    public void updateBalls() {
        if (0 < this.ballsToSpawn) {
            // On each fourth frame of the window, the first free slot gets a ball. When all 50
            // slots are busy, that spawn is skipped; no later frame makes up for it.
            if (0 == this.ballsToSpawn % SPAWN_INTERVAL) {
                for (int i = 0; i < MAX_BALLS; ++i) {
                    final Timer ball = this.balls[i];
                    if (0 == ball.alive) {
                        ball.alive = 1;
                        ball.animState = 87;
                        // Balls start 9 pixels from the character's centre, on the side the player
                        // faces.
                        ball.xPos = BattleController2.player.x + BattleController2.character.xOffset + BattleController2.character.width / 2;
                        if (BattleController2.player.side == 76) {
                            ball.side = 76;
                            ball.xPos -= 9;
                        }
                        else {
                            ball.side = 82;
                            ball.xPos += 9;
                        }
                        ++this.ballCount;
                        break;
                    }
                }
            }
            --this.ballsToSpawn;
        }
        if (0 < this.ballCount) {
            for (int j = 0; j < MAX_BALLS; ++j) {
                final Timer ball = this.balls[j];
                if (0 < ball.alive) {
                    // A flying ball (87 or 82) that hits stays in place and runs 66, 65, 83 over
                    // the next updates, shown as frames 2, 3 and 4, and is freed one update after
                    // reaching 83.
                    switch (ball.animState) {
                        case 65: {
                            ball.animState = 83;
                            break;
                        }
                        case 66: {
                            ball.animState = 65;
                            break;
                        }
                        case 82:
                        case 87: {
                            if (this.checkBallHit(ball)) {
                                ball.animState = 66;
                                break;
                            }
                            this.move(ball);
                            break;
                        }
                        case 83: {
                            ball.alive = 0;
                            break;
                        }
                    }
                }
            }
        }
    }
    
    public void drawBalls() {
        int frame = 0;
        if (0 < this.ballCount) {
            for (int i = 0; i < MAX_BALLS; ++i) {
                final Timer ball = this.balls[i];
                if (0 < ball.alive) {
                    switch (ball.animState) {
                        case 65: {
                            frame = 3;
                            break;
                        }
                        case 66: {
                            frame = 2;
                            break;
                        }
                        case 82: {
                            frame = 1;
                            break;
                        }
                        case 83: {
                            frame = 4;
                            break;
                        }
                        case 87: {
                            frame = 0;
                            break;
                        }
                    }
                    // Both sides are drawn at xPos - 25: side 76 with drawImage, the other side
                    // with drawImageRegion.
                    if (ball.side == 76) {
                        this.canvas.getDrawer().drawImage(ball.xPos - 25, ball.topY, ballImages[frame]);
                    }
                    else {
                        this.canvas.getDrawer().drawImageRegion(ball.xPos - 25, ball.topY, ballImages[frame]);
                    }
                }
            }
        }
    }
    
    /**
     * Called to maybe start a visitor. Nothing spawns while paused, during a shockwave attack,
     * while a visitor is active, or in world 5; in mode 0, stage 5 and world 4 stage 4 are also
     * excluded.
     */
    public void trySpawnVisitor() {
        if (BattleController.paused || BallScene.waveActive) {
            return;
        }
        if (BallScene.activeVisitor != VISITOR_NONE) {
            return;
        }
        if (BattleController.stageProgress.world == 5) {
            return;
        }
        if (BattleController.gameMode == 0) {
            if (BattleController.stageProgress.stage == 5) {
                return;
            }
            if (BattleController.stageProgress.world == 4 && BattleController.stageProgress.stage == 4) {
                return;
            }
            // World 1 stages 1 to 3 are scripted: each stage can only bring its own kind, with a 1
            // in 100 chance per call, and only while the matching userInfo flag is still 0. Kinds
            // 1 and 2 also need visitorFlag at 0. Other stages of world 1 fall through to the
            // random roll.
            if (BattleController.stageProgress.world == 1) {
                if (BattleController.stageProgress.stage == 1) {
                    if (0 == GameDatabase.userInfo.kills && seededRandom(0, 100) == 0) {
                        this.spawnVisitor(0);
                    }
                    return;
                }
                if (BattleController.stageProgress.stage == 2) {
                    if (0 == GameDatabase.userInfo.energy && seededRandom(0, 100) == 0 && 0 == BallScene.visitorFlag) {
                        this.spawnVisitor(1);
                    }
                    return;
                }
                if (BattleController.stageProgress.stage == 3) {
                    if (0 == GameDatabase.userInfo.ticks && seededRandom(0, 100) == 0 && 0 == BallScene.visitorFlag) {
                        this.spawnVisitor(2);
                    }
                    return;
                }
            }
            // Values 0 and 1 pass, a 2 in 300 chance per call. The kind roll then gives kind 1 for
            // 0 to 2, kind 2 for 3 to 5, and kind 0 for 6 to 9.
            if (seededRandom(0, 300) <= 1) {
                switch (seededRandom(0, 10)) {
                    case 0:
                    case 1:
                    case 2: {
                        this.spawnVisitor(1);
                        break;
                    }
                    case 3:
                    case 4:
                    case 5: {
                        this.spawnVisitor(2);
                        break;
                    }
                    default: {
                        this.spawnVisitor(0);
                        break;
                    }
                }
            }
        }
        else if (seededRandom(0, 300) <= 1) {
            switch (seededRandom(0, 10)) {
                case 0:
                case 1:
                case 2: {
                    this.spawnVisitor(1);
                    break;
                }
                case 3:
                case 4:
                case 5: {
                    this.spawnVisitor(2);
                    break;
                }
                default: {
                    this.spawnVisitor(0);
                    break;
                }
            }
        }
        // Any earlier visitor made this method return, so this removes only the one just spawned:
        // in world 3 none stays, though the flags and hint that spawnVisitor set are kept.
        if (BattleController.stageProgress.world == 3 && (BallScene.activeVisitor == VISITOR_FIRST || BallScene.activeVisitor == VISITOR_SECOND)) {
            removeVisitor();
        }
        if (BattleController.stageProgress.world == 4 && BallScene.activeVisitor == VISITOR_NONE) {
            removeVisitor();
        }
    }
    
    /**
     * Sets up the visitor walking in from the left edge, then with even odds mirrors it to come
     * from the right. Kinds other than 0, 1 and 2 leave activeVisitor and the box as they were.
     */
    public void spawnVisitor(final int kind) {
        BallScene.visitorKind = kind;
        switch (kind) {
            case 0: {
                if (0 == GameDatabase.userInfo.tries) {
                    GameDatabase.userInfo.tries = 1;
                    hintIndex = 5;
                }
                // Kind 0 has a hit box of 18 by 27 at 16 pixels in and starts at x -23, which is
                // also the left exit limit in updateVisitor.
                BallScene.activeVisitor = VISITOR_FIRST;
                this.visitor.dx = VISITOR_STEP;
                this.visitor.yOffset = 22;
                this.visitor.hitX = 16;
                this.visitor.hitY = 0;
                this.visitor.hitWidth = 18;
                this.visitor.hitHeight = 27;
                this.visitor.x = -23;
                break;
            }
            case 1:
            case 2: {
                if (0 == GameDatabase.userInfo.extra) {
                    GameDatabase.userInfo.extra = 1;
                    hintIndex = 6;
                }
                BallScene.visitorFlag = 1;
                BallScene.visitorTarget = BattleController.stageProgress.remaining + 100;
                // Kinds 1 and 2 have a 47 by 42 box and start at x -9.
                BallScene.activeVisitor = VISITOR_SECOND;
                this.visitor.dx = VISITOR_STEP;
                this.visitor.yOffset = 6;
                this.visitor.hitX = 0;
                this.visitor.hitY = 0;
                this.visitor.hitWidth = 47;
                this.visitor.hitHeight = 42;
                this.visitor.x = -9;
                break;
            }
        }
        // Mirroring with 240 - x starts kind 0 at 263 facing 76, which matches the right exit
        // limit in updateVisitor, and kind 1 or 2 at 249.
        if (seededRandom(0, 100) < 50) {
            this.visitor.side = 76;
            this.visitor.x = 240 - this.visitor.x;
        }
        else {
            this.visitor.side = 82;
        }
        this.visitor.frame = 0;
        // State 87 is walking; updateVisitor switches it to 68 once the visitor is caught.
        this.visitor.state = 87;
    }
    
    public void removeVisitor() {
        BallScene.activeVisitor = VISITOR_NONE;
    }
    
    /**
     * Called at the end of the title animation: registers the title's sound set again, since the
     * main menu that follows plays its move/choice sounds (ids 1 and 2).
     */
    public void loadGameSounds() {
        this.canvas.getSoundManager().loadIntroSounds();
    }
    
    /**
     * Drops the ball and shockwave images of the previous battle.
     */
    public void releaseImages() {
        for (int i = 0; i < IMAGE_COUNT; ++i) {
            BallScene.ballImages[i] = null;
            BallScene.waveImages[i] = null;
        }
        System.gc();
    }
    
    /**
     * Time item: adds 10 seconds to the battle clock.
     */
    public void addTimeBonus() {
        BattleController.stageProgress.timeLeft += 10;
    }
    
    /**
     * Haste item: shows the aura for the given frames; Drawer blinks it over the last 15.
     */
    public void startHaste(final int frames) {
        BallScene.hasteActive = true;
        BallScene.hasteFrames = frames;
    }
    
    /**
     * While walking, the visitor is tested against the player's reach box and then against each
     * box in BattleController2.actions. A catch starts its effect and knocks it into an arc; the
     * visitor is removed when it walks off an edge or the arc ends.
     */
    public void updateVisitor() {
        if (VISITOR_NONE != BallScene.activeVisitor) {
            if (this.visitor.state == 87) {
                final Counters attackBox = new Counters();
                final Counters visitorBox = new Counters();
                boolean caught = false;
                // The reach box lies in front of the player: it ends at the character's xOffset
                // when facing 76 and starts after width when facing 82. Any other side leaves left
                // at 0.
                if (BattleController2.player.side == 76) {
                    attackBox.left = BattleController2.player.x + BattleController2.character.xOffset - BattleController2.character.reach;
                }
                else if (BattleController2.player.side == 82) {
                    attackBox.left = BattleController2.player.x + BattleController2.character.xOffset + BattleController2.character.width;
                }
                attackBox.top = BattleController2.player.y + BattleController2.character.yOffset - BattleController2.character.gap;
                attackBox.width = BattleController2.character.reach;
                attackBox.height = BattleController2.character.tolerance + BattleController2.character.gap;
                visitorBox.left = this.visitor.x + this.visitor.hitX;
                visitorBox.top = this.visitor.y + this.visitor.hitY;
                visitorBox.width = this.visitor.hitWidth;
                visitorBox.height = this.visitor.hitHeight;
                // Touching the reach box only raises hitFlag, which drawVisitor shows as sparks;
                // it counts as a catch only while player.shape is 66.
                if (this.rectsOverlap(visitorBox, attackBox)) {
                    this.visitor.hitFlag = 1;
                    if (BattleController2.player.shape == 66) {
                        caught = true;
                    }
                }
                else {
                    this.visitor.hitFlag = 0;
                }
                if (!caught && BattleController2.actions != null && BattleController2.actionCount > 0) {
                    // The action boxes are read from the newest entry back, and the first overlap
                    // ends the search.
                    int n = BattleController2.actionCount - 1;
                    while (0 <= n) {
                        final SaveState saveState = (SaveState)BattleController2.actions.elementAt(n);
                        attackBox.left = saveState.x;
                        attackBox.top = saveState.y;
                        attackBox.width = saveState.w;
                        attackBox.height = saveState.h;
                        if (this.rectsOverlap(visitorBox, attackBox)) {
                            caught = true;
                            break;
                        }
                        --n;
                    }
                }
                if (caught) {
                    BattleController.inputHold = 0;
                    BattleController.actionId = 0;
                    BattleController.inputCharge = 0;
                    // Kind 0 starts the shockwave attack, and kinds 1 and 2 start bonus games 2
                    // and 3.
                    switch (BallScene.visitorKind) {
                        case 0: {
                            this.startWaves();
                            break;
                        }
                        case 1: {
                            this.canvas.getBattleController().startBonusGame(2);
                            break;
                        }
                        case 2: {
                            this.canvas.getBattleController().startBonusGame(3);
                            break;
                        }
                    }
                    // Frame -1 makes the first two updates of the arc hold still, and dx points
                    // the way the player faces.
                    this.visitor.state = 68;
                    this.visitor.frame = -1;
                    this.visitor.dx = 8;
                    this.visitor.yOffset = -24;
                    if (BattleController2.player.side == 76) {
                        this.visitor.dx = -this.visitor.dx;
                    }
                }
            }
            if (VISITOR_NONE != BallScene.activeVisitor) {
                if (this.visitor.state == 87) {
                    // The walking frame alternates 0 and 1.
                    this.visitor.frame = (this.visitor.frame + 1 & 0x1);
                    if (this.visitor.side == 76) {
                        this.visitor.x -= this.visitor.dx;
                        if (this.visitor.x < -23) {
                            this.removeVisitor();
                        }
                    }
                    else {
                        this.visitor.x += this.visitor.dx;
                        if (this.visitor.x > 263) {
                            this.removeVisitor();
                        }
                    }
                    // A walking visitor follows the ground line at its yOffset.
                    this.visitor.y = this.canvas.getBattleController().groundY(BattleController.stageProgress.world, BattleController.stageProgress.stage, this.visitor.x) + this.visitor.yOffset;
                }
                else if (this.visitor.state == 68) {
                    // Example of the arc: from frame 2 to 7, x moves by 8 each update and y by
                    // -24, -12, 0, 12, 24 and 36, a net 36 down; at frame 8 the visitor is
                    // removed.
                    ++this.visitor.frame;
                    if (this.visitor.frame == 8) {
                        this.removeVisitor();
                    }
                    else if (this.visitor.frame > 1) {
                        this.visitor.x += this.visitor.dx;
                        this.visitor.y += this.visitor.yOffset;
                        this.visitor.yOffset += 12;
                    }
                }
            }
        }
    }
    
    /**
     * The first visitor uses ballImages 5 and 6 while walking and 7 when knocked, drawn 25 pixels
     * left of x; the second uses 8, 9 and 10 at 23 pixels left.
     */
    public void drawVisitor() {
        switch (BallScene.activeVisitor) {
            case VISITOR_FIRST: {
                if (this.visitor.state == 87) {
                    if (this.visitor.side == 76) {
                        this.canvas.getDrawer().drawImage(this.visitor.x - 25, this.visitor.y, ballImages[5 + this.visitor.frame]);
                    }
                    else {
                        this.canvas.getDrawer().drawImageRegion(this.visitor.x - 25, this.visitor.y, ballImages[5 + this.visitor.frame]);
                    }
                    if (0 != this.visitor.hitFlag) {
                        this.canvas.getDrawer().drawImage(this.visitor.x - 5, this.visitor.y - 15, Drawer.sparkImages[this.canvas.getScene().randomFrame(2) + 2]);
                    }
                    break;
                }
                if (this.visitor.state == 68) {
                    if (this.visitor.side == 76) {
                        this.canvas.getDrawer().drawImage(this.visitor.x - 25, this.visitor.y, ballImages[7]);
                    }
                    else {
                        this.canvas.getDrawer().drawImageRegion(this.visitor.x - 25, this.visitor.y, ballImages[7]);
                    }
                    if (this.visitor.frame < 2) {
                        // During the first two knocked frames, a dust image 0 or 1 is drawn near
                        // the box centre, moved by -2..2 on each axis. These calls advance the
                        // shared seeded generator.
                        this.canvas.getDrawer().drawImage(this.visitor.x - 12 + seededRandom(-2, 3), this.visitor.y + this.visitor.hitY + this.visitor.hitHeight / 2 - 15 + seededRandom(-2, 3), Drawer.dustImages[seededRandom(0, 2)]);
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case VISITOR_SECOND: {
                if (this.visitor.state == 87) {
                    if (this.visitor.side == 76) {
                        this.canvas.getDrawer().drawImage(this.visitor.x - 23, this.visitor.y, ballImages[8 + this.visitor.frame]);
                    }
                    else {
                        this.canvas.getDrawer().drawImageRegion(this.visitor.x - 23, this.visitor.y, ballImages[8 + this.visitor.frame]);
                    }
                    if (0 != this.visitor.hitFlag) {
                        this.canvas.getDrawer().drawImage(this.visitor.x - 5, this.visitor.y - 15, Drawer.sparkImages[this.canvas.getScene().randomFrame(2) + 2]);
                    }
                    break;
                }
                if (this.visitor.state == 68) {
                    if (this.visitor.side == 76) {
                        this.canvas.getDrawer().drawImage(this.visitor.x - 23, this.visitor.y, ballImages[10]);
                    }
                    else {
                        this.canvas.getDrawer().drawImageRegion(this.visitor.x - 23, this.visitor.y, ballImages[10]);
                    }
                    if (this.visitor.frame < 2) {
                        this.canvas.getDrawer().drawImage(this.visitor.x - 12 + seededRandom(-2, 3), this.visitor.y + this.visitor.hitY + this.visitor.hitHeight / 2 - 15 + seededRandom(-2, 3), Drawer.dustImages[seededRandom(0, 2)]);
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
        }
    }
    
    /**
     * The first call sets the kills flag, which also ends the scripted world 1 stage 1 visitor.
     * Fresh records leave all 20 slots inactive until launchWaves fills them.
     */
    public void startWaves() {
        if (0 == GameDatabase.userInfo.kills) {
            GameDatabase.userInfo.kills = 1;
            BallScene.hintIndex = 4;
        }
        for (int i = 0; i < WAVE_COUNT; ++i) {
            this.shockwaves[i] = new Record();
        }
        BallScene.waveReady = false;
        BallScene.waveActive = true;
        BallScene.waveTimer = WAVE_DURATION;
    }
    
    /**
     * Same fresh slots as startWaves but with the attack off, which lets trySpawnVisitor run.
     */
    public void stopWaves() {
        for (int i = 0; i < WAVE_COUNT; ++i) {
            this.shockwaves[i] = new Record();
        }
        BallScene.waveReady = false;
        BallScene.waveActive = false;
    }
    
    /**
     * Activates up to six free slots in pairs: slots 0 and 1 get group 0, then group 1, then group
     * 2, each pair going left then right. The offset is -15, 11 or 37 for groups 0, 1 and 2. Fewer
     * free slots launch fewer waves.
     */
    public void launchWaves() {
        this.startShake(SHAKE_VERTICAL);
        BallScene.waveReady = true;
        int launched = 0;
        for (int i = 0; i < WAVE_COUNT; ++i) {
            final Record record = this.shockwaves[i];
            if (0 == record.active) {
                record.active = 1;
                record.group = launched / 2;
                record.age = 0;
                record.x = BattleController2.player.x + BattleController2.character.xOffset + BattleController2.character.width / 2;
                final int offset = (record.group - 1) * 26 + 11;
                if ((launched & 0x1) == 0x0) {
                    record.side = 76;
                    record.x -= offset;
                }
                else {
                    record.side = 82;
                    record.x += offset;
                }
                ++launched;
                if (launched == 6) {
                    return;
                }
            }
        }
    }
    
    /**
     * Runs while the attack is on. The timer is decremented first, so from WAVE_DURATION the waves
     * run for 149 calls; the call that brings it to 0 ends the attack instead and clears actionId.
     */
    public void updateWaves() {
        if (BallScene.waveActive) {
            if (0 < --BallScene.waveTimer) {
                int n = 0;
                int slot = 0;
                final Counters waveBox = new Counters();
                final Counters enemyBox = new Counters();
                // The player's action is held at 5 for every frame of the attack.
                this.setAction(5);
                for (int i = 0; i < WAVE_COUNT; ++i) {
                    final Record record = this.shockwaves[slot];
                    ++slot;
                    if (0 != record.active) {
                        record.frame = 0;
                        // Each wave is active for ages 0, 1 and 2 and is turned off on its fourth
                        // update; frame stays 0 then, but an inactive record is not drawn.
                        if (record.age == 3) {
                            record.active = 0;
                        }
                        else {
                            switch (record.group) {
                                case 0: {
                                    n = 0;
                                    record.frame = 7;
                                    break;
                                }
                                case 1: {
                                    if (seededRandom(0, 100) < 50) {
                                        n = 4;
                                        record.frame = 8;
                                        break;
                                    }
                                    n = 8;
                                    record.frame = 9;
                                    break;
                                }
                                case 2: {
                                    n = 12;
                                    record.frame = 10;
                                    break;
                                }
                            }
                        }
                        if (record.active == 1) {
                            if (record.side == 76) {
                                record.x -= 11;
                            }
                            else {
                                record.x += 11;
                            }
                            record.y = this.canvas.getBattleController().groundY(BattleController.stageProgress.world, BattleController.stageProgress.stage, record.x) + 15;
                            waveBox.left = record.x - 11 + this.hitBoxes[n++];
                            waveBox.top = record.y + this.hitBoxes[n++];
                            waveBox.width = this.hitBoxes[n++];
                            waveBox.height = this.hitBoxes[n];
                            final int entryCount = this.canvas.getSprites().getCount();
                            // n is reused here as the enemy index; the hit box is read by now.
                            for (n = 0; n < entryCount; ++n) {
                                final Settings enemy = (Settings)ResourceLoader.enemies.elementAt(n);
                                if (this.isHittable(n)) {
                                    enemyBox.left = enemy.x + enemy.width;
                                    enemyBox.top = enemy.y + enemy.offsetY;
                                    enemyBox.width = enemy.height;
                                    enemyBox.height = enemy.hitH;
                                    // An enemy caught by a wave is set to 0 hp and scored twice:
                                    // once for itself and once, after addCombo and hitEnemy, for
                                    // the combo step. hitEnemy then sets a plain enemy to -1 hp
                                    // with a hit sound, or takes damage + 2 more from a boss.
                                    if (this.rectsOverlap(enemyBox, waveBox) && enemy.subKind != 78) {
                                        enemy.hp = 0;
                                        enemy.cooldown = 14;
                                        if (enemy.kind == 70 || enemy.subKind == 90) {
                                            ResourceLoader.bossBar = this.canvas.getScene().barLength(enemy.hp, enemy.maxLife);
                                        }
                                        this.addScore(n);
                                        this.addCombo();
                                        this.hitEnemy(n);
                                        this.addScore(-1);
                                        enemy.action = 68;
                                        enemy.moving = 1;
                                        enemy.counter = 0;
                                        if (enemy.kind == 74) {
                                            enemy.y = 145;
                                        }
                                    }
                                }
                            }
                        }
                        ++record.age;
                    }
                }
            }
            else {
                this.stopWaves();
                BattleController.actionId = 0;
            }
        }
    }
    
    /**
     * Draws the flash panel at 61, 23 without shake. flashFrame picks overlay 2, 3, 3, then 4, one
     * per call, between the back image 0 and front image 1; the shake offsets are restored
     * afterwards.
     */
    public void drawFlash() {
        this.resetShake();
        int x = 61;
        int y = 23;
        this.canvas.getDrawer().drawImage(x, y, waveImages[0]);
        switch (BallScene.flashFrame) {
            case 0: {
                this.canvas.getDrawer().drawImage(x + 10, y + 9, waveImages[2]);
                break;
            }
            case 1:
            case 2: {
                this.canvas.getDrawer().drawImage(x + 8, y + 4, waveImages[3]);
                break;
            }
            case 3: {
                this.canvas.getDrawer().drawImage(x + 8, y + 5, waveImages[4]);
                break;
            }
        }
        this.canvas.getDrawer().drawImage(x + 9, y + 12, waveImages[1]);
        BallScene.flashFrame = (BallScene.flashFrame + 1) % 4;
        this.applyShake();
    }
    
    /**
     * Draws the flash, every active wave, and then sound manager image 11 at 5, 247 with shake
     * turned off for it.
     */
    public void drawWaves() {
        if (BallScene.waveActive) {
            this.drawFlash();
            for (int i = 0; i < WAVE_COUNT; ++i) {
                final Record record = this.shockwaves[i];
                if (0 != record.active) {
                    if (record.side == 76) {
                        this.canvas.getDrawer().drawImage(record.x - 15, record.y + 6, waveImages[record.frame]);
                    }
                    else {
                        this.canvas.getDrawer().drawImageRegion(record.x - 15, record.y + 6, waveImages[record.frame]);
                    }
                }
            }
            this.resetShake();
            this.canvas.getDrawer().drawImage(5, 247, this.canvas.getSoundManager().images[11]);
            this.applyShake();
        }
    }
    
    /**
     * Starts six frames of shake on one axis and asks the sound manager to vibrate.
     */
    public void startShake(final int mode) {
        this.shakeTimer = SHAKE_FRAMES;
        this.shakeMode = mode;
        this.canvas.getSoundManager().vibrate(65);
    }
    
    public void stopShake() {
        this.shakeMode = SHAKE_NONE;
    }
    
    /**
     * Sets Drawer's offset for the shake frame given by shakeTimer, or zero when the timer has run
     * out or no mode is set.
     */
    public void applyShake() {
        Drawer.shakeX = 0;
        Drawer.shakeY = 0;
        if (0 < this.shakeTimer && this.shakeTimer < 7) {
            switch (this.shakeMode) {
                case SHAKE_HORIZONTAL: {
                    Drawer.shakeX = this.shakeOffsets[this.shakeTimer];
                    break;
                }
                case SHAKE_VERTICAL: {
                    Drawer.shakeY = this.shakeOffsets[this.shakeTimer];
                    break;
                }
            }
        }
    }
    
    public void resetShake() {
        Drawer.shakeX = 0;
        Drawer.shakeY = 0;
    }
    
    /**
     * Must be called once per frame for the shake to run its course and stop.
     */
    public void updateShake() {
        if (this.shakeTimer > 0) {
            --this.shakeTimer;
        }
    }
    
    /**
     * Paints black over the strip of the 240 by 320 screen that the shift leaves bare. For
     * example, shakeX 8 fills 0..8 on the left and shakeY -6 fills 314..320 at the bottom.
     * Drawer's offset is put back after the fill.
     */
    public void drawShakeBorders() {
        if (SHAKE_NONE != this.shakeMode) {
            if (0 != Drawer.shakeX) {
                final int shakeX = Drawer.shakeX;
                Drawer.shakeX = 0;
                Drawer.graphics.setColor(0, 0, 0);
                if (0 < shakeX) {
                    Drawer.graphics.fillRect(0, 0, shakeX, 320);
                }
                else {
                    Drawer.graphics.fillRect(240 + shakeX, 0, -shakeX, 320);
                }
                Drawer.shakeX = shakeX;
            }
            if (0 != Drawer.shakeY) {
                final int shakeY = Drawer.shakeY;
                Drawer.shakeY = 0;
                Drawer.graphics.setColor(0, 0, 0);
                if (0 < shakeY) {
                    Drawer.graphics.fillRect(0, 0, 240, shakeY);
                }
                else {
                    Drawer.graphics.fillRect(0, 320 + shakeY, 240, -shakeY);
                }
                Drawer.shakeY = shakeY;
            }
        }
    }
    
    /**
     * Centres the widest of the first count strings on the 240-pixel screen.
     */
    public static int centerX(final String[] lines, final int count, final Graphics graphics) {
        return (240 - maxWidth(lines, count, graphics)) / 2;
    }
    
    /**
     * Returns the widest of the first count strings in the current font, or 0 when count is 0,
     * which makes centerX return 120. count must not exceed the length of lines.
     */
    public static int maxWidth(final String[] lines, final int count, final Graphics graphics) {
        int max = 0;
        for (int i = 0; i < count; ++i) {
            final int stringWidth = graphics.getFont().stringWidth(lines[i]);
            if (max < stringWidth) {
                max = stringWidth;
            }
        }
        return max;
    }
}
