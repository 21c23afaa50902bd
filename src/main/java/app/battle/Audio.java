package app.battle;

/** Sound kind of the purchase jingle (SoundManager's menu kind). */
public class Audio
{
    public static char purchase = 'M';
}
