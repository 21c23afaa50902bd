package app.battle;

import java.util.Vector;

/** The entity lists BattleController2 checks its moves against. */
public class Entities
{
    /** Shots and pickups in flight (Shot), and their number; ResourceLoader keeps them in step. */
    public static Vector entries = null;
    public static int count = 0;

    /** Boss life as a 0..59 bar, set when a boss is hit. */
    public static int lastValue = 0;
}
