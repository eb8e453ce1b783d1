// Stand-in for DragonMineZ's com.dragonminez.common.training.MinigameLogic (DragonMineZ can't be had here).
package com.dragonminez.common.training;

/** The running state of a training minigame: levels cleared and mistakes. */
public class MinigameLogic {
    private int levelsCleared;
    private int mistakes;
    private boolean finished;

    public int levelsCleared() { return levelsCleared; }
    public int mistakes() { return mistakes; }
    public boolean isFinished() { return finished; }
    public void clearLevel() { levelsCleared++; }
    public void mistake() { mistakes++; }
    public void finish() { finished = true; }
}
