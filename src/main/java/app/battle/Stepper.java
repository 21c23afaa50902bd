package app.battle;

/** Battle flow state shared by BattleController, BattleController2 and the Drawer. */
public class Stepper
{
    /** Battle state dispatched by BattleController.dispatchState(); 0 starts at the stage title. */
    public static int state = 0;

    /** Frame counter inside the current state; reset to 0 on every state change. */
    public static int step = 0;

    /** Frame index of the running move animation in BattleController2. */
    public static int index = 0;

    /** State requested by BattleController2 when a move ends the round (5 or 6). */
    public static int nextState = 0;
}
