package app.battle;

/** The player's move state as the key handler reads it. */
public class PlayerState
{
    /** Jump direction chosen by the keys: 1 left, 2 straight up, 3 right. */
    public static int jumpMode = 2;
}
