package app.battle;

import java.util.Vector;

/**
 * The entity lists BattleController2 checks its moves against. It extends ResourceLoader so that
 * Entities.sprites is ResourceLoader's own live-enemy list (the same field, not a copy).
 */
public class Entities extends ResourceLoader
{
    private Entities()
    {
        super(null);
    }

    /** Shots and pickups in flight (Shot), and their number; ResourceLoader keeps them in step. */
    public static Vector entries = null;
    public static int count = 0;

    /** Boss life as a 0..59 bar, set when a boss is hit. */
    public static int lastValue = 0;
}
