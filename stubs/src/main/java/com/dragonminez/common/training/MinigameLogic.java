// Stand-in for DragonMineZ's com.dragonminez.common.training.MinigameLogic (DragonMineZ can't be had here).
package com.dragonminez.common.training;

import java.util.Random;

/**
 * The running state of a training minigame, in its plainest form: each level names one of
 * {@link #CHOICES} targets; the right pick clears the level and the next target is drawn, a wrong
 * one is a mistake, and the {@link #MISTAKES}th ends the game.
 */
public class MinigameLogic {
    public static final int CHOICES = 4;
    public static final int MISTAKES = 3;

    private final Random random = new Random();
    private int target = 1 + random.nextInt(CHOICES);
    private int levelsCleared;
    private int mistakes;
    private boolean finished;

    public int levelsCleared() { return levelsCleared; }
    public int mistakes() { return mistakes; }
    public boolean isFinished() { return finished; }
    /** The target the current level names (1 to {@link #CHOICES}). */
    public int target() { return target; }
    public void clearLevel() { levelsCleared++; }
    public void mistake() { mistakes++; }
    public void finish() { finished = true; }

    /** The player picks a target: the level is cleared or a mistake made (the last one ends the game). */
    public void answer(int choice) {
        if (finished) return;
        if (choice == target) {
            clearLevel();
            target = 1 + random.nextInt(CHOICES);
        } else {
            mistake();
            if (mistakes >= MISTAKES) finish();
        }
    }
}
