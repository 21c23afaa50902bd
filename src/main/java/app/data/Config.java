package app.data;

/**
 * Tuning and layout values for a game, given all at once or left at defaults.
 */
public class Config {
    public int speed;
    public int gravity;
    public int friction;
    public int maxSpeed;
    public int bounce;
    public int dropRate;
    public int spawnDelay;
    public int gridSize;
    public int rows;
    public int cols;
    public int lives;
    public int score;
    public int target;
    public int width;
    public int height;
    public int margin;
    public int padding;
    public int offsetX;
    public int offsetY;
    public int scale;
    public int alpha;
    public int tint;
    public String title;
    public String label;
    public int volume;
    public int soundOn;
    public int difficulty;
    public int seed;
    public int delay;
    public int limit;
    public int extra;

    /**
     * Arguments are positional and many share the type int, so swapping two compiles without
     * error; keep the order matched to the fields.
     */
    public Config(int speed, int gravity, int friction, int maxSpeed, int bounce, int dropRate,
                  int spawnDelay, int gridSize, int rows, int cols, int lives, int score, int target,
                  int width, int height, int margin, int padding, int offsetX, int offsetY, int scale,
                  int alpha, int tint, String title, String label, int volume, int soundOn,
                  int difficulty, int seed, int delay, int limit, int extra) {
        this.speed = speed;
        this.gravity = gravity;
        this.friction = friction;
        this.maxSpeed = maxSpeed;
        this.bounce = bounce;
        this.dropRate = dropRate;
        this.spawnDelay = spawnDelay;
        this.gridSize = gridSize;
        this.rows = rows;
        this.cols = cols;
        this.lives = lives;
        this.score = score;
        this.target = target;
        this.width = width;
        this.height = height;
        this.margin = margin;
        this.padding = padding;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scale = scale;
        this.alpha = alpha;
        this.tint = tint;
        // The strings are stored as given, so a null title or label stays null.
        this.title = title;
        this.label = label;
        this.volume = volume;
        this.soundOn = soundOn;
        this.difficulty = difficulty;
        this.seed = seed;
        this.delay = delay;
        this.limit = limit;
        this.extra = extra;
    }

    /**
     * Defaults: every number is zero and both strings are null.
     */
    public Config() {
    }
}
