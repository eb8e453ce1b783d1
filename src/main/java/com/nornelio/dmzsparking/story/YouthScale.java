package com.nornelio.dmzsparking.story;

/**
 * Holds whether a player is in the young form.
 */
public interface YouthScale {
    /**
     * True while the player has the young form size.
     */
    boolean dmzsparking$isYoung();

    void dmzsparking$setYoung(boolean young);
}
