package app.battle;

/** Sound kinds used by the key handler. */
public class SoundPlayer
{
    /** Kinds for SoundManager.requestSound. */
    public static char menuSound = 'R';
    public static char effectSound = 'M';
    public static char equipSound = 'D';
    public static char equipAltSound = 'M';
}
