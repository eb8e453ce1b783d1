package com.nornelio.dmzsparking.living;

/**
 * The common surface of a rendered body: its look, race, form, speech, work and trader mark.
 */
public interface PuppetBody {

    SaiyanLook look();

    String puppetRace();

    /** Held form - empty = the body has none. */
    String puppetForm();

    /**
     * This has the same signature as speech() in ResidentBody, so a class implementing both needs
     * only one method.
     */
    String speech();

    String work();

    boolean traderMark();
}
