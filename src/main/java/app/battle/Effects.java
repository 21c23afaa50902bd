package app.battle;

/** Sound kinds and levels the battle plays its effects with (SoundManager's kinds and values). */
public class Effects
{
    /** Kinds for SoundManager.requestSound: 'D' default, 'R' repeat, 'T' timed, 'M' menu. */
    public static char effectBasic = 'D';
    public static char effectWave = 'R';
    public static char effectPulse = 'R';
    public static char normal = 'D';
    public static char longSound = 'R';
    public static char shortSound = 'T';
    public static char purchaseSound = 'M';

    /** Volume level (0 = off, 1..3), as SoundManager.volumeLevel starts. */
    public static int volume = SoundManager.volumeLevel;
    /** Long sound delay in ms (SoundManager.DELAY_LONG), used to hold the next sound back. */
    public static int count = SoundManager.DELAY_LONG;
    /** Current sound delay in ms, as SoundManager.delayMs starts. */
    public static int delay = SoundManager.delayMs;
}
