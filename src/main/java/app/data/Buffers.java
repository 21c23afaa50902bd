package app.data;

/**
 * A stage's running state: world and stage, kills against the quota, time left, distance to the
 * goal and the like (BattleController.stageProgress, GameState.session).
 */
public class Buffers {
    public int y;
    public int x;
    public int w;
    public int h;
    public int[] values;
    public int count;
    public int index;
    public int size;
    public int mark;
    public int head;
    public int tail;
    public int capacity;
    public int counter;
    public int finished;
    public int goalDistance;
    public int lostCount;
    public int maxScroll;
    public int pending;
    public int quota;
    public int remaining;
    public int resetFlag;
    public int stage;
    public int startValue;
    public int state;
    public int timeLeft;
    public int world;
    public int bonus;
    public int hits;
    public int route;
    public int warned;

    public Buffers() {
        // Five slots are fixed here; capacity stays zero unless a caller sets it to match.
        this.values = new int[5];
        this.head = 0;
    }
}
