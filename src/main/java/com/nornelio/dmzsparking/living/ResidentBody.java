package com.nornelio.dmzsparking.living;

/**
 * The body of a resident: its life, its speech and its work.
 */
interface ResidentBody {

    Life life();

    /**
     * Speech can be set and read back, but work can only be set through this interface.
     */
    void setSpeech(String speech);

    String speech();

    void setWork(String work);
}
