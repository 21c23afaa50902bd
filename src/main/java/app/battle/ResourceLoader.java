package app.battle;

import app.data.Flags;
import app.data.SaveState;
import app.data.Settings;
import app.data.Shot;
import java.util.Vector;

/**
 * The battle's sprite and enemy manager. It loads the enemy set of a stage or wave, spawns the
 * enemies, runs each one's current action (walk, attack, jump, charge, hurt, die), removes the
 * dead and the escaped, and keeps the flying objects (shots, pickups) in a second list.
 * The lists and counters are static so BattleController, BattleController2 and BallScene read
 * them directly. sprites holds Settings, effects holds Shot.
 */
public class ResourceLoader {

    /** Live enemies and NPCs (Settings); null until the first spawn of a battle. */
    public static Vector sprites = null;
    /** The same list as sprites, under the name BallScene reads. */
    public static Vector enemies = null;
    /** Number of entries in sprites. */
    public static int spriteCount = 0;
    /** Shots, pickups and markers (Shot); null until the first addShot. */
    public static Vector effects = null;
    /** Number of entries in effects. */
    public static int effectCount = 0;
    /** Bosses alive (kind 'F' or subKind 90); BallScene draws the boss bar while above 0. */
    public static int bossCount = 0;
    /** Boss life as a 0..59 bar. */
    public static int bossBar = 0;
    /** Frames since the last regular spawn. */
    public static int spawnCounter = 0;
    /** Enemy level of the loaded stage (1..9), shown on the intro and the status bar. */
    public static int level = 1;
    /**
     * dirty = a wave or boss is waiting to be created (createNpcs clears it), visible = the
     * special target is waiting (createSpecial), frame = most enemies alive at once.
     */
    public static Flags spawnFlags = new Flags();

    // Enemy templates, one row each:
    // kind, subKind, hp (and maxLife), power, speed, chance, chanceB, range, rangeC, size, width, height, offsetY, hitH
    // (width/height = the hit box's x offset and width). Ground boxes (all but the flyer) span 18 or
    // more above the ground line y, where 黄忠's arrow flies (y - yOffset + 37: -18..-11), to 64
    // below it, past the band of every hero's blow (y + yOffset - gap .. + tolerance: 45..62).
    static final int T_SOLDIER = 0;
    static final int T_GUARD = 1;
    static final int T_JUMPER = 2;
    static final int T_CHARGER = 3;
    static final int T_TRACKER = 4;
    static final int T_ARCHER = 5;
    static final int T_ARCHER2 = 6;
    static final int T_ESCAPER = 7;
    static final int T_FIRE = 8;
    static final int T_FIRE_BIG = 9;
    static final int T_KEEPER = 10;
    static final int T_FLYER = 11;
    static final int T_RUNNER = 12;
    static final int T_SPECIAL = 13;
    static final int T_BOSS1 = 14;
    static final int T_BOSS2 = 15;
    static final int T_BOSS3 = 16;
    static final int T_BOSS4 = 17;
    static final int TYPES[][] = {
        {'S', 83, 3, 2, 3, 30, 40, 10, 30, 0, 8, 20, -26, 90},
        {'H', 80, 5, 3, 2, 40, 30, 14, 35, 0, 8, 22, -28, 92},
        {'J', 81, 3, 2, 4, 35, 30, 10, 30, 0, 8, 20, -26, 90},
        {'C', 67, 4, 4, 3, 40, 20, 30, 25, 0, 6, 24, -24, 88},
        {'T', 84, 4, 3, 3, 30, 40, 12, 30, 0, 8, 20, -26, 90},
        {'R', 82, 3, 2, 2, 30, 50, 40, 40, 0, 8, 20, -26, 90},
        {'R', 76, 4, 3, 2, 30, 50, 40, 40, 0, 8, 20, -26, 90},
        {'J', 71, 2, 1, 5, 20, 40, 8, 20, 0, 8, 18, -24, 88},
        {'N', 78, 6, 2, 2, 20, 60, 20, 30, 0, 6, 26, -30, 94},
        {'N', 74, 8, 4, 2, 20, 60, 20, 30, 10, 6, 28, -34, 98},
        {'K', 73, 3, 1, 4, 20, 30, 8, 20, 0, 8, 18, -24, 88},
        {'A', 70, 2, 2, 4, 20, 30, 10, 20, 0, 6, 22, -40, 24},
        {'S', 65, 3, 2, 6, 40, 50, 12, 40, 0, 8, 20, -26, 90},
        {'K', 90, 20, 0, 0, 0, 0, 0, 0, 0, 4, 32, -30, 94},
        {'F', 69, 30, 4, 3, 40, 40, 16, 40, 0, 10, 30, -34, 98},
        {'F', 72, 40, 5, 4, 40, 40, 18, 40, 0, 10, 30, -34, 98},
        {'F', 75, 50, 5, 3, 50, 40, 20, 45, 0, 12, 32, -36, 100},
        {'F', 79, 60, 6, 4, 50, 50, 22, 45, 0, 12, 32, -36, 100},
    };
    /** Regular enemies of each world; a stage uses the first 2 + stage entries (at most all). */
    static final int WORLD_TYPES[][] = {
        {T_SOLDIER, T_GUARD, T_SOLDIER, T_CHARGER, T_TRACKER, T_JUMPER},
        {T_ESCAPER, T_SOLDIER, T_ARCHER, T_ESCAPER, T_GUARD, T_TRACKER},
        {T_ESCAPER, T_JUMPER, T_ESCAPER, T_CHARGER, T_ARCHER2, T_GUARD},
        {T_SOLDIER, T_GUARD, T_ARCHER, T_FIRE, T_CHARGER, T_FIRE_BIG},
        {T_RUNNER, T_GUARD, T_CHARGER, T_ARCHER2, T_TRACKER, T_JUMPER},
    };
    /** Height above the ground of a jump, per jump frame. */
    static final int JUMP_ARC[] = {0, 10, 18, 24, 26, 24, 18, 10, 0};

    private MainCanvas canvas;
    /** World and stage of the loaded enemy set. */
    private int world = 1;
    private int stage = 1;
    /** Regular spawns left for this stage; -1 = no limit (endless). */
    private int spawnsLeft = -1;

    public ResourceLoader(MainCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Loads the enemy set of a story stage: empties both lists, resets the counters and sets
     * the level, the cap on live enemies and the boss/special requests. Called when the battle
     * is loaded and again when it is left, so the next battle starts clean.
     */
    public void loadStage(int world, int stage) {
        clear();
        this.world = Math.max(1, Math.min(5, world));
        this.stage = Math.max(1, Math.min(5, stage));
        level = Math.min(9, this.world + this.stage - 1);
        spawnFlags.frame = 2 + this.stage;
        spawnFlags.dirty = 0;
        spawnFlags.visible = 0;
        // Regular stages spawn until the living enemies can fill the quota (spawnRegular).
        spawnsLeft = -1;
        if (this.stage == 5 || this.world == 5) {
            // Boss stages: the boss (or the world-5 wave) is created once, few escorts.
            spawnFlags.dirty = 1;
            spawnFlags.frame = 2;
            spawnsLeft = 6;
        }
        if (this.world == 4 && this.stage == 4) {
            // The scripted walk: the target walks in from the right and is stopped by the
            // event (moveEventNpcs), then fought as this stage's only kill.
            spawnsLeft = 0;
            Settings npc = spawn(T_BOSS4, false);
            npc.x = 200;
            npc.y = ground(npc.x + npc.width);
        }
        if (this.world == 5 && this.stage == 4) {
            spawnFlags.dirty = 0;
            spawnFlags.visible = 1;
        }
    }

    /** Loads the endless (training) enemy set of a world: no spawn limit, level 1. */
    public void loadStageById(int world) {
        clear();
        this.world = Math.max(1, Math.min(5, world));
        this.stage = 1;
        level = 1;
        spawnFlags.frame = 2;
        spawnFlags.dirty = 0;
        spawnFlags.visible = 0;
        spawnsLeft = -1;
        if (this.world == 5) {
            spawnFlags.dirty = 1;
        }
    }

    /**
     * Sets up the next world-5 wave after loadStage has emptied the lists: each wave comes
     * back stronger (level) and createNpcs builds it on the next frame (1 flyers, 2 runners,
     * 3 boss, 4 the special).
     */
    public void loadWave(int world, int wave) {
        this.world = world;
        this.stage = Math.max(1, Math.min(4, wave));
        level = Math.min(9, level + 1);
        spawnFlags.frame = 2 + wave;
        spawnFlags.dirty = 1;
        // Wave 4 has no creator in createNpcs: its target is the special.
        spawnFlags.visible = wave == 4 ? 1 : 0;
        spawnsLeft = BattleController.gameMode == 1 ? -1 : 6;
    }

    /** Drops every enemy, shot and counter (done when the screens are reset). */
    public void clearCache() {
        clear();
        spawnFlags.dirty = 0;
        spawnFlags.visible = 0;
        spawnFlags.frame = 0;
        level = 1;
        spawnsLeft = -1;
    }

    /** Number of live sprites. */
    public int getCount() {
        sync();
        if (sprites == null) {
            return 0;
        }
        return spriteCount;
    }

    /** Number of shots and pickups in flight. */
    public int getShotCount() {
        sync();
        if (effects == null) {
            return 0;
        }
        return effectCount;
    }

    /**
     * Gives sprite i a new position and facing, and starts action code when it differs from
     * the current one (at animation frame frame; restart 1 has update initialise it).
     * Repeating the running action only moves and turns the sprite, so a walk keeps its cycle.
     */
    public void setAction(int i, int x, int y, int facing, char code, int frame, int restart) {
        if (i < 0 || i >= getCount()) {
            return;
        }
        Settings s = (Settings)sprites.elementAt(i);
        if (s.action == 'D') {
            return; // a death (set by a hit) runs to its end
        }
        s.x = x;
        s.y = y;
        s.facing = facing;
        if (s.action != code) {
            s.action = code;
            s.counter = frame;
            s.moving = restart;
        }
    }

    /** Adds a copy of shot (callers refill and reuse one Shot). */
    public void addShot(Shot shot) {
        Shot copy = new Shot();
        copy.x = shot.x;
        copy.y = shot.y;
        copy.w = shot.w;
        copy.h = shot.h;
        copy.kind = shot.kind;
        copy.color = shot.color;
        copy.direction = shot.direction;
        copy.extra = shot.extra;
        copy.angle = shot.angle;
        copy.hit = shot.hit;
        copy.mark = shot.mark;
        copy.flagA = shot.flagA;
        copy.life = shot.life;
        if (effects == null) {
            effects = new Vector();
        }
        effects.addElement(copy);
        effectCount = effects.size();
        sync();
    }

    /**
     * Drops a bonus item built by the stage engine: it falls from (x, y) like the other pickups.
     * The item's sprite and frame ids become the shot's colour and direction, its speed the
     * shot's life, vx/vy its angle and extra.
     */
    public void add(SaveState item) {
        Shot shot = new Shot();
        shot.kind = item.kind;
        shot.x = item.x;
        shot.y = item.y;
        shot.w = item.width;
        shot.h = item.height;
        shot.color = item.spriteId;
        shot.direction = item.frameId;
        shot.life = item.speed;
        shot.angle = item.vx;
        shot.extra = item.vy;
        addShot(shot);
    }

    public void removeShot(int i) {
        if (i < 0 || i >= getShotCount()) {
            return;
        }
        effects.removeElementAt(i);
        effectCount = effects.size();
        sync();
    }

    /** Removes sprite i; a boss leaving also lowers bossCount. */
    public void remove(int i) {
        if (i < 0 || i >= getCount()) {
            return;
        }
        Settings s = (Settings)sprites.elementAt(i);
        if (isBoss(s) && bossCount > 0) {
            bossCount--;
        }
        sprites.removeElementAt(i);
        spriteCount = sprites.size();
        sync();
    }

    /** Empties both lists and the spawn state (end of a battle or of a wave). */
    public void clear() {
        clearEnemies();
        clearShots();
        spawnCounter = 0;
    }

    public void clearEnemies() {
        if (sprites != null) {
            sprites.removeAllElements();
        }
        spriteCount = 0;
        bossCount = 0;
        bossBar = 0;
        sync();
    }

    public void clearShots() {
        if (effects != null) {
            effects.removeAllElements();
        }
        effectCount = 0;
        sync();
    }

    /** Drops the items lying on the ground. */
    public void clearItems() {
        if (GameObjects.items != null) {
            GameObjects.items.removeAllElements();
        }
        GameObjects.itemCount = 0;
    }

    /** 1 while sprite i is held by a hit (its cooldown runs). */
    public int isFrozen(int i) {
        Settings s = (Settings)sprites.elementAt(i);
        return s.cooldown > 0 ? 1 : 0;
    }

    /** One frame of the hit hold. */
    public void thaw(int i) {
        Settings s = (Settings)sprites.elementAt(i);
        if (s.cooldown > 0) {
            s.cooldown--;
        }
    }

    /** 1 while sprite i is stunned (hit while standing; takes full hits). */
    public int isStunned(int i) {
        Settings s = (Settings)sprites.elementAt(i);
        return s.stunned == 1 ? 1 : 0;
    }

    /** The stun ends with the hurt action; then the sprite walks on. */
    public void recover(int i) {
        Settings s = (Settings)sprites.elementAt(i);
        if (s.action != 'M' && s.action != 'D') {
            s.stunned = 0;
            if (s.action == 'S' && s.done != 1) {
                s.action = 'W';
                s.moving = 1;
            }
        }
    }

    /**
     * Runs one frame of sprite i's current action. A finished death removes the sprite, so the
     * count can drop by one (callers step back their index).
     */
    public void update(int i) {
        if (i < 0 || i >= getCount()) {
            return;
        }
        Settings s = (Settings)sprites.elementAt(i);
        if (s.moving == 1) {
            // A new action starts: one-shot actions lock the sprite (done) until they end.
            s.moving = 0;
            switch (s.action) {
            case 'B':
            case 'J':
            case 'X':
            case 'Z':
            case 'M':
            case 'D':
            case 'C':
            case '1':
            case '3':
                s.done = 1;
                break;
            case 'W':
                s.done = 0;
                break;
            }
        }
        if (isBoss(s)) {
            bossBar = Math.max(0, canvas.getBattleController().scaleX(s.hp, s.maxLife));
            Entities.lastValue = bossBar;
        }
        int dir = s.facing == 'L' ? -1 : 1;
        boolean held = s.cooldown > 0;
        switch (s.action) {
        case 'W':
            if (!held && s.stunned != 1) {
                if (s.kind == 'A') {
                    fly(s, dir);
                } else {
                    s.x += dir * (s.speed + BattleController.speedLevel / 4);
                    // Bosses never leave: a step out past an edge is taken back and they turn
                    // into the field; a step back in from beyond it stands.
                    if (isBoss(s) && (dir < 0 && s.x + s.width < 0 || dir > 0 && s.x + s.width + s.height > 230)) {
                        s.x -= dir * (s.speed + BattleController.speedLevel / 4);
                        s.facing = dir < 0 ? 'R' : 'L';
                    }
                    s.y = ground(s.x + s.width);
                }
            }
            s.counter = (s.counter + 1) % 4;
            break;

        case 'S':
            s.counter = (s.counter + 1) % 2;
            break;

        case 'B':
            // A hit holds the swing; the strike lands once, on frame 2.
            if (held) {
                break;
            }
            s.counter++;
            if (s.counter == 2) {
                strike(s);
            }
            if (s.counter >= 4) {
                endAction(s, 'S');
            }
            break;

        case 'J':
            s.counter++;
            s.x += dir * s.speed * 2;
            if (s.counter >= JUMP_ARC.length) {
                s.y = ground(s.x + s.width);
                endAction(s, 'W');
            } else {
                s.y = ground(s.x + s.width) - JUMP_ARC[s.counter];
            }
            break;

        case 'X':
            // Charge at three times the walk speed to targetX, then strike once.
            s.counter++;
            int step = s.speed * 3;
            int left = s.x + s.width;
            if (Math.abs(s.targetX - left) <= step || s.counter > 20) {
                s.x = s.targetX - s.width;
                s.y = ground(s.x + s.width);
                strike(s);
                s.flag = 0;
                endAction(s, 'S');
            } else {
                s.x += s.targetX > left ? step : -step;
                s.y = ground(s.x + s.width);
            }
            break;

        case 'Z':
            // Guard: back off two pixels a frame, out of reach and unhittable.
            s.counter++;
            s.x -= dir * 2;
            s.y = ground(s.x + s.width);
            if (s.counter >= 4) {
                endAction(s, 'S');
            }
            break;

        case 'M':
            // Hurt: knocked back, then dies or stands again.
            s.counter++;
            s.x -= dir * 2;
            if (s.kind != 'A') {
                s.y = ground(s.x + s.width);
            }
            if (s.counter >= 3) {
                if (s.hp <= 0) {
                    s.action = 'D';
                    s.counter = 0;
                    s.done = 1;
                } else {
                    endAction(s, 'S');
                }
            }
            break;

        case 'D':
        case '1':
            s.counter++;
            if (s.counter >= 6) {
                died(i, s);
            }
            break;

        case 'C':
            // A flyer brought down falls to the ground and is gone.
            s.counter++;
            s.y += 8;
            if (s.y >= ground(s.x + s.width) || s.counter > 12) {
                died(i, s);
            }
            break;

        case '3':
            s.counter++;
            if (s.counter >= 3) {
                endAction(s, 'S');
            }
            break;

        default:
            s.counter = 0;
            break;
        }
    }

    /**
     * Regular spawner, once per enemy phase: a new enemy every interval frames while fewer
     * than spawnFlags.frame are alive and the stage has spawns left. Worlds 3 and 5 have their own
     * creators; worlds 1 and 2 create their boss here.
     */
    public void updateAll() {
        // As createNpcs (runEnemyPhase): no enemy enters while a bonus game runs.
        if (BattleController.spawnPending) {
            return;
        }
        if (world == 1 || world == 2) {
            if (spawnFlags.dirty == 1) {
                createBoss();
                spawnFlags.dirty = 0;
            }
        }
        if (world == 3 || world == 5 || (world == 4 && stage == 4)) {
            return;
        }
        spawnRegular();
    }

    /** World 3: escapers run across the field; the boss stage brings the boss once. */
    public void createWorld3Npcs() {
        if (spawnFlags.dirty == 1) {
            createBoss();
            spawnFlags.dirty = 0;
        }
        spawnRegular();
    }

    /** The stage boss with two escorts. */
    public void createBoss() {
        int type = T_BOSS1;
        switch (world) {
        case 2:
            type = T_BOSS2;
            break;
        case 3:
            type = T_BOSS3;
            break;
        case 4:
        case 5:
            type = world == 5 && stage < 3 ? T_BOSS3 : T_BOSS4;
            break;
        }
        boolean fromLeft = BallScene.seededRandom(0, 2) == 0;
        spawn(type, fromLeft);
        spawn(WORLD_TYPES[world - 1][0], !fromLeft);
        spawn(WORLD_TYPES[world - 1][1], fromLeft);
    }

    /** World-5 wave of flyers, led by a boss. */
    public void createFlyers() {
        for (int n = 0; n < 3 + stage; n++) {
            Settings s = spawn(T_FLYER, (n & 1) == 0);
            s.x += (n & 1) == 0 ? -n * 20 : n * 20;
        }
        spawn(T_BOSS1, BallScene.seededRandom(0, 2) == 0);
    }

    /** World-5 wave of fast runners from the right, led by a boss. */
    public void createRunners() {
        for (int n = 0; n < 3 + stage; n++) {
            Settings s = spawn(T_RUNNER, false);
            s.x += n * 24;
        }
        spawn(T_BOSS2, false);
    }

    /** The special target (subKind 90) that spawnFlags.visible asks for. */
    public void createSpecial() {
        spawnFlags.visible = 0;
        Settings s = spawn(T_SPECIAL, false);
        s.x = 160;
        s.y = ground(s.x + s.width);
        s.action = 'S';
        s.facing = 'L';
    }

    /**
     * World 2 with escapes counted: now and then a keeper (subKind 73) comes in to take back
     * an escaped prize (BattleController.enemyDefault), one at a time.
     */
    public void spawnHelper() {
        for (int n = getCount() - 1; n >= 0; n--) {
            Settings s = (Settings)sprites.elementAt(n);
            if (s.subKind == 73 || s.subKind == 89) {
                return;
            }
        }
        if (BallScene.seededRandom(0, 100) < 2) {
            spawn(T_KEEPER, BallScene.seededRandom(0, 2) == 0);
        }
    }

    /**
     * An escape was counted: in world 2 the prize is left as a marker ('B', mark 2) in a free
     * 40-pixel column for a keeper to take back; every world plays the alarm.
     */
    public void onEscape(int world) {
        canvas.getSoundManager().requestSound(22, false, SoundManager.KIND_DEFAULT, 22);
        if (world != 2) {
            return;
        }
        for (int k = 0; k < 6; k++) {
            if (BattleController.sideBytes[k] == 0) {
                BattleController.sideBytes[k] = 1;
                Shot shot = new Shot();
                shot.kind = 'B';
                shot.mark = 2;
                shot.x = k * 40;
                shot.y = ground(k * 40) + 20;
                shot.w = 16;
                shot.h = 16;
                shot.color = 66;
                shot.direction = 76;
                shot.life = 1;
                addShot(shot);
                return;
            }
        }
    }

    /** One random pickup (the kinds of the victory shower) falls from the sky. */
    public void spawnBonus() {
        Shot shot = new Shot();
        shot.direction = 76;
        shot.color = 83;
        shot.x = BallScene.seededRandom(20, 220);
        shot.y = BallScene.seededRandom(-60, -20);
        switch (BallScene.seededRandom(0, 4)) {
        case 0:
            shot.kind = 'N';
            shot.color = 66;
            shot.w = 15;
            shot.h = 15;
            shot.life = 8;
            shot.extra = shot.x;
            break;
        case 1:
            shot.kind = 'J';
            shot.w = 15;
            shot.h = 13;
            shot.life = 9;
            break;
        case 2:
            shot.kind = 'P';
            shot.w = 17;
            shot.h = 12;
            shot.life = 7;
            break;
        default:
            shot.kind = 'M';
            shot.w = 16;
            shot.h = 15;
            shot.life = 5;
            break;
        }
        addShot(shot);
    }

    // ---- internals ----

    /**
     * BattleController2 reads the shot list and the boss bar through the Entities holder (its
     * sprites is this class's own field); BattleController may drop the lists (null), so the
     * holder is pointed at them again after each change.
     */
    private static void sync() {
        enemies = sprites;
        if (sprites == null) {
            bossCount = 0;
        }
        Entities.entries = effects;
        Entities.count = effects == null ? 0 : effectCount;
        Entities.lastValue = bossBar;
    }

    private boolean isBoss(Settings s) {
        return s.kind == 'F' || s.subKind == 90;
    }

    /** Ground y under x: the running battle's world and stage, or the loaded ones before it starts. */
    private int ground(int x) {
        if (BattleController.stageProgress.world == world && BattleController.stageProgress.stage >= 1) {
            return canvas.getBattleController().groundY(world, BattleController.stageProgress.stage, x);
        }
        return canvas.getBattleController().groundY(world, stage, x);
    }

    /** Ends a one-shot action and unlocks the sprite. */
    private void endAction(Settings s, char next) {
        s.action = next;
        s.counter = 0;
        s.done = 0;
    }

    /** Death finished: a boss of world 4 stage 5 marks the stage finished; the sprite goes. */
    private void died(int i, Settings s) {
        if (isBoss(s)) {
            canvas.getSoundManager().requestSound(20, false, SoundManager.KIND_DEFAULT, 20);
            if (BattleController.stageProgress.world == 4 && BattleController.stageProgress.stage == 5 && s.kind == 'F') {
                BattleController.stageProgress.finished = 1;
            }
        }
        remove(i);
    }

    /**
     * The strike frame of an attack. Archers and flyers shoot; the others hit the hero when he
     * is within range on the facing side and in his band of height, unless he is still blinking
     * from the last hit.
     */
    private void strike(Settings s) {
        if (s.kind == 'R' || s.kind == 'A') {
            Shot shot = new Shot();
            shot.kind = 'S';
            shot.color = 66;
            shot.direction = s.facing;
            shot.w = 20;
            shot.h = 18;
            shot.x = s.facing == 'L' ? s.x + s.width - 20 : s.x + s.width + s.height;
            shot.y = s.y - s.size + 30;
            shot.extra = BallScene.seededRandom(2, 10);
            shot.life = s.power;
            addShot(shot);
            canvas.getSoundManager().requestSound(12, false, SoundManager.KIND_DEFAULT, 12);
            return;
        }
        if (s.kind == 'N' || s.power <= 0) {
            return;
        }
        int heroLeft = BattleController2.hero.x + BattleController2.character.xOffset;
        int heroRight = heroLeft + BattleController2.character.width;
        int left = s.x + s.width;
        int right = left + s.height;
        boolean reached;
        if (s.facing == 'L') {
            reached = heroRight > left - s.range && heroLeft < right;
        } else {
            reached = heroLeft < right + s.range && heroRight > left;
        }
        // the band of height the hero's blow checks (BattleController2.checkCollisions)
        int heroTop = BattleController2.hero.y + BattleController2.character.yOffset - BattleController2.character.gap;
        int top = s.y + s.offsetY;
        reached = reached && heroTop < top + s.hitH && top < heroTop + BattleController2.character.tolerance + BattleController2.character.gap;
        if (!reached || BattleController.hitTimer > 0 || BattleController2.hero.blinking == 1) {
            return;
        }
        // Dead, dying or winning heroes take no hits.
        if (BattleController2.hero.shape == 'D' || BattleController2.hero.shape == 'V') {
            return;
        }
        BattleController.hitTimer = 8;
        canvas.getBallScene().loseHealth(s.power);
        canvas.getSoundManager().requestSound(11, false, SoundManager.KIND_DEFAULT, 11);
        canvas.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'M', BattleController2.hero.side, 1);
        canvas.getBattleController().updateStatus();
    }

    /** Flyers cross at a height, bobbing, and drop shots on the hero below them. */
    private void fly(Settings s, int dir) {
        s.x += dir * s.speed;
        int base = ground(s.x + s.width) - 60;
        s.y = base + ((s.counter & 2) == 0 ? -3 : 3);
        int heroMid = BattleController2.hero.x + BattleController2.character.xOffset + BattleController2.character.width / 2;
        if (Math.abs(heroMid - (s.x + s.width + s.height / 2)) < 20 && BallScene.seededRandom(0, 100) < s.chanceB / 3) {
            Shot shot = new Shot();
            shot.kind = 'A';
            shot.color = 66;
            shot.direction = 'D';
            shot.w = 12;
            shot.h = 12;
            shot.x = s.x + s.width + s.height / 2 - 6;
            shot.y = s.y + 20;
            shot.life = s.power;
            addShot(shot);
        }
    }

    /** The next regular enemy, when the spawn interval has passed and the cap allows it. */
    private void spawnRegular() {
        if (++spawnCounter < Math.max(6, 24 - level * 2)) {
            return;
        }
        spawnCounter = 0;
        if (spawnsLeft == 0 || getCount() >= Math.max(1, spawnFlags.frame)) {
            return;
        }
        // Story stages stop spawning once the living enemies can fill the quota.
        if (BattleController.gameMode == 0 && stage != 5 && world != 5 && getCount() >= BattleController.stageProgress.remaining) {
            return;
        }
        int row[] = WORLD_TYPES[world - 1];
        int n = Math.min(row.length, 2 + stage);
        spawn(row[BallScene.seededRandom(0, n)], BallScene.seededRandom(0, 2) == 0);
        if (spawnsLeft > 0) {
            spawnsLeft--;
        }
    }

    /**
     * Creates one enemy of a template at the left edge (facing right) or the right edge
     * (facing left), walking, with life and power raised by the level.
     */
    private Settings spawn(int type, boolean fromLeft) {
        int t[] = TYPES[type];
        Settings s = new Settings();
        s.kind = (char)t[0];
        s.subKind = t[1];
        s.maxLife = t[2] + (level - 1) * t[2] / 8;
        s.hp = s.maxLife;
        s.power = t[3] + (level - 1) / 3;
        s.speed = t[4];
        s.chance = t[5];
        s.chanceB = t[6];
        s.range = t[7];
        s.rangeC = t[8];
        s.size = t[9];
        s.width = t[10];
        s.height = t[11];
        s.offsetY = t[12];
        s.hitH = t[13];
        s.facing = fromLeft ? 'R' : 'L';
        s.x = fromLeft ? -s.width : 220 - s.width - s.height;
        s.y = ground(s.x + s.width);
        s.action = 'W';
        s.counter = 0;
        s.moving = 1;
        if (sprites == null) {
            sprites = new Vector();
        }
        enemies = sprites;
        sprites.addElement(s);
        spriteCount = sprites.size();
        if (isBoss(s)) {
            bossCount++;
            bossBar = canvas.getBattleController().scaleX(s.hp, s.maxLife);
        }
        sync();
        return s;
    }
}
