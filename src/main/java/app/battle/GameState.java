/*
 * Holds game-wide counters and flags in static fields that any code can reach through the class
 * name, plus a canvas for reaching the database and drawer. reset and clearFlags zero overlapping
 * sets of those statics. applySelection toggles the database's ready flag, then redraws.
 * updateState reacts to the stage progress state, mostly by clearing its pending mark.
 */
package app.battle;

public class GameState {

    public static int counter;
    public static int stepA;
    public static int stepB;
    public static int stepC;
    public static int flagA;
    public static int flagB;
    public static int flagC;
    public static int tryCount;
    public static boolean flagD;
    public static boolean dirty;
    public static int selection;
    /** Title cursor, side of the party panel and whether the mini images are loaded. */
    public static int stateChar;
    public static int side;
    public static boolean miniImagesLoaded;
    /** Session of the hero screen; session.stage is the stage being played (-1 none). */
    public static app.data.Buffers session = new app.data.Buffers();
    /**
     * Only applySelection uses it, so it must not be null when that runs.
     */
    private MainCanvas canvas;

    public static int level = 1;
    public static int initialLevel = 1;
    public static boolean flagE;
    public static int flagF;

    public GameState(MainCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Leaves tryCount at 0, unlike clearFlags, and keeps flagA and selection as they are.
     */
    public void reset() {
        tryCount = 0;
        counter = 0;
        stepA = 0;
        stepB = 0;
        stepC = 0;
        flagC = 0;
        flagF = 0;
        dirty = false;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int count) {
        counter = count;
    }

    public void applySelection() {
        if (this.canvas.getDatabase().isReady()) {
            this.canvas.getDatabase().setReady(false);
        } else {
            this.canvas.getDatabase().setReady(true);
        }
        // Redraws only after the toggle, so the page gets the ready value read back from
        // GameDatabase.ready.
        this.canvas.getDrawer().setupPage(counter, GameDatabase.ready, true);
    }

    /**
     * Also clears flagA and selection, which reset keeps.
     */
    public void clearFlags() {
        counter = 0;
        stepA = 0;
        stepB = 0;
        stepC = 0;
        flagA = 0;
        flagF = 0;
        flagC = 0;
        // After this getTry returns -1; after reset it returns 0.
        tryCount = -1;
        dirty = false;
        selection = 0;
    }

    public int getTry() {
        return tryCount;
    }

    public void setTry(int t) {
        tryCount = t;
    }

    /**
     * Returns the last party slot whose stored character job equals userInfo.heroId. It returns 0
     * when none match or the party is empty, so 0 alone does not prove a match. storeChars must
     * hold at least partySize entries.
     */
    public int findIndex() {
        int index = 0;
        for (int i = 0; i < GameDatabase.userInfo.partySize; i++) {
            if (GameDatabase.userInfo.heroId == GameDatabase.storeChars[i].job) {
                index = i;
            }
        }
        return index;
    }

    /**
     * States 1 to 3 only clear pending. Any state outside 1 to 5 leaves everything unchanged.
     */
    public void updateState() {
        switch (BattleController.stageProgress.state) {
            case 1:
                BattleController.stageProgress.pending = 0;
                break;
            case 2:
                BattleController.stageProgress.pending = 0;
                break;
            case 3:
                BattleController.stageProgress.pending = 0;
                break;
            case 4:
                // Stages 1, 2 and 3 give switch delays 3000, 4000 and 5000. Any other stage sets
                // resetFlag to 1 instead and leaves switchDelay as it was.
                if (BattleController.stageProgress.stage == 1) {
                    BattleController.stageProgress.pending = 0;
                    BattleController.switchDelay = 3000;
                } else if (BattleController.stageProgress.stage == 2) {
                    BattleController.stageProgress.pending = 0;
                    BattleController.switchDelay = 4000;
                } else if (BattleController.stageProgress.stage == 3) {
                    BattleController.stageProgress.pending = 0;
                    BattleController.switchDelay = 5000;
                } else {
                    BattleController.stageProgress.pending = 0;
                    BattleController.stageProgress.resetFlag = 1;
                }
                break;
            case 5:
                // pending is kept when enabledFlag is 1 and cleared otherwise.
                if (BattleController.enabledFlag != 1) {
                    BattleController.stageProgress.pending = 0;
                    break;
                }
                break;
        }
    }
}
