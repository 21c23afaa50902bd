package app.battle;

import app.data.StageInfo;

/** The stage being played: its chapter and play mode. */
public class StageData
{
    public static StageInfo current = new StageInfo();
}
