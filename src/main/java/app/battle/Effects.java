package app.battle;

/** Sound kinds the battle plays its effects with (SoundManager's kinds). */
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
}
