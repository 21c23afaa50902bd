package app.battle;

/**
 * The player's move state as the key handler reads it. It extends BattleController2 so that
 * PlayerState.hero, character, passCount, hasPending and sideShift are BattleController2's own
 * static fields (the same values, not copies).
 */
public class PlayerState extends BattleController2
{
    private PlayerState()
    {
        super(null);
    }

    /** Jump direction chosen by the keys: 1 left, 2 straight up, 3 right. */
    public static int jumpMode = 2;
}
