package app.battle;

/** Sound kinds, vibration and volume settings used by the key handler. */
public class SoundPlayer
{
    /** Kinds for SoundManager.requestSound. */
    public static char menuSound = 'R';
    public static char effectSound = 'M';
    public static char equipSound = 'D';
    public static char equipAltSound = 'M';

    /** Vibration length of an attack (ms) and the vibration switch. */
    public static int attackVibrate = SoundManager.DELAY_LONG_70;
    public static boolean vibrateOn = SoundManager.soundOn;

    /** Volume level 0..3, as SoundManager.volumeLevel starts. */
    public static int volume = SoundManager.volumeLevel;
}
