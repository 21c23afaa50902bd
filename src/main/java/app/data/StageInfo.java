package app.data;

/**
 * The stage being played: its chapter and the mode it runs in.
 */
public class StageInfo {
    public int chapter;
    public int mode;

    public StageInfo() {
    }
}
