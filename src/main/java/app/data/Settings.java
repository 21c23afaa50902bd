/*
 * Record that two constructors fill with option and key values, while the fields from kind to y
 * are set only by direct assignment. The 36-argument constructor and the copy constructor each
 * write exactly the same 36 fields, volume to last, and nothing else.
 */
package app.data;

/**
 * An enemy or NPC of the battle as ResourceLoader spawns and runs it (kind, life, current action,
 * position and hit box). The option and key fields that the constructors fill are read nowhere else.
 */
public class Settings {
    public int volume;
    public int music;
    public char language;
    public int difficulty;
    public int vibration;
    public int brightness;
    public int fontSize;
    public int keyLeft;
    public int keyRight;
    public int keyUp;
    public int keyDown;
    public int keyFire;
    public int keyStart;
    public int keySoft;
    public int keyBack;
    public int keySelect;
    public int mode;
    public int timeLimit;
    public int speed;
    public int hint;
    public int bonus;
    public int lives;
    public int rank;
    public int tutorial;
    public int score;
    public int unlocked;
    public int nickname;
    public int slots;
    public int cursorColor;
    public int frame;
    public int extra;
    public int extraFlag;
    public int count;
    public int grid;
    public int theme;
    public int last;
    /**
     * First of the 28 fields that neither constructor writes. Each starts at zero, and kind at the
     * zero char.
     */
    public char kind;
    public int counter;
    public int chance;
    public int chanceB;
    public int action;
    public int cooldown;
    public int moving;
    public int done;
    public int facing;
    public int flag;
    public int height;
    public int hitH;
    public int offsetY;
    public int level;
    public int hp;
    public int maxLife;
    public int power;
    public int range;
    public int rangeC;
    public int removed;
    public int size;
    public int spawnTick;
    public int stunned;
    public int subKind;
    public int targetX;
    public int width;
    public int x;
    public int y;

    /**
     * Positional: each argument goes to the field of the same name in declaration order. language,
     * the third, is the only char; the other 35 are ints, so swapping two neighbouring ints still
     * compiles and fills the wrong fields without any error.
     */
    public Settings(int volume, int music, char language, int difficulty, int vibration,
                    int brightness, int fontSize, int keyLeft, int keyRight, int keyUp,
                    int keyDown, int keyFire, int keyStart, int keySoft, int keyBack,
                    int keySelect, int mode, int timeLimit, int speed, int hint, int bonus,
                    int lives, int rank, int tutorial, int score, int unlocked, int nickname,
                    int slots, int cursorColor, int frame, int extra, int extraFlag,
                    int count, int grid, int theme, int last) {
        this.volume = volume;
        this.music = music;
        this.language = language;
        this.difficulty = difficulty;
        this.vibration = vibration;
        this.brightness = brightness;
        this.fontSize = fontSize;
        this.keyLeft = keyLeft;
        this.keyRight = keyRight;
        this.keyUp = keyUp;
        this.keyDown = keyDown;
        this.keyFire = keyFire;
        this.keyStart = keyStart;
        this.keySoft = keySoft;
        this.keyBack = keyBack;
        this.keySelect = keySelect;
        this.mode = mode;
        this.timeLimit = timeLimit;
        this.speed = speed;
        this.hint = hint;
        this.bonus = bonus;
        this.lives = lives;
        this.rank = rank;
        this.tutorial = tutorial;
        this.score = score;
        this.unlocked = unlocked;
        this.nickname = nickname;
        this.slots = slots;
        this.cursorColor = cursorColor;
        this.frame = frame;
        this.extra = extra;
        this.extraFlag = extraFlag;
        this.count = count;
        this.grid = grid;
        this.theme = theme;
        this.last = last;
    }

    /**
     * Leaves all 64 fields at zero.
     */
    public Settings() {
    }

    /**
     * Copies the same 36 fields as the long constructor, so the later fields do not carry over:
     * copying a Settings with hp 30 and x 100 gives one with hp 0 and x 0. A null other throws
     * NullPointerException.
     */
    public Settings(Settings other) {
        this.volume = other.volume;
        this.music = other.music;
        this.language = other.language;
        this.difficulty = other.difficulty;
        this.vibration = other.vibration;
        this.brightness = other.brightness;
        this.fontSize = other.fontSize;
        this.keyLeft = other.keyLeft;
        this.keyRight = other.keyRight;
        this.keyUp = other.keyUp;
        this.keyDown = other.keyDown;
        this.keyFire = other.keyFire;
        this.keyStart = other.keyStart;
        this.keySoft = other.keySoft;
        this.keyBack = other.keyBack;
        this.keySelect = other.keySelect;
        this.mode = other.mode;
        this.timeLimit = other.timeLimit;
        this.speed = other.speed;
        this.hint = other.hint;
        this.bonus = other.bonus;
        this.lives = other.lives;
        this.rank = other.rank;
        this.tutorial = other.tutorial;
        this.score = other.score;
        this.unlocked = other.unlocked;
        this.nickname = other.nickname;
        this.slots = other.slots;
        this.cursorColor = other.cursorColor;
        this.frame = other.frame;
        this.extra = other.extra;
        this.extraFlag = other.extraFlag;
        this.count = other.count;
        this.grid = other.grid;
        this.theme = other.theme;
        this.last = other.last;
    }
}
