/*
 * Holds only constant tick offsets, one group per technique, where each group runs release start,
 * release end, impact, then hold, with its effect ticks inside that span.
 */
package com.nornelio.dmzsparking.technique;

/**
 * Zeitpunkte (in Ticks) der Posen einzelner Techniken: Länge des Clips, Beginn und Ende der Entladephase,
 * Einschlag, Beginn der Festhaltephase und die Zeitpunkte ihrer Effekte.
 */
public final class PoseTimings {

    private PoseTimings() { }

    // Beerus' Kugel
    public static final int BEERUS_BALL_CAST_CLIP_TICKS = 200;
    /**
     * At 20 ticks per second the 200-tick clip lasts ten seconds; the release starts on the same
     * tick as the idle blend value, 4.
     */
    public static final int BEERUS_BALL_RELEASE_START = 4;
    public static final int BEERUS_BALL_RELEASE_END = 10;
    public static final int BEERUS_BALL_IMPACT = 13;
    public static final int BEERUS_BALL_HOLD_FROM = 15;

    public static final int BEERUS_BALL_IDLE_BLEND = 4;
    /**
     * Equals RELEASE_END (10), and HIT_FROM equals IMPACT (13).
     */
    public static final int BEERUS_BALL_BALL_RELEASE = 10;
    public static final int BEERUS_BALL_HIT_FROM = 13;

    // Galaxy Breaker
    public static final int GALAXY_BREAKER_CAST_CLIP_TICKS = 200;
    public static final int GALAXY_BREAKER_RELEASE_START = 4;
    public static final int GALAXY_BREAKER_RELEASE_END = 7;
    public static final int GALAXY_BREAKER_IMPACT = 10;
    public static final int GALAXY_BREAKER_HOLD_FROM = 12;

    public static final int GALAXY_BREAKER_IDLE_BLEND = 4;
    public static final int GALAXY_BREAKER_BODY_FLASH = 4;
    public static final int GALAXY_BREAKER_COLUMN_START = 7;
    /**
     * Tick 5 falls inside the release window from 4 to 7, after the body flash and before the
     * column.
     */
    public static final int GALAXY_BREAKER_GROUND_RING = 5;
    /**
     * Starts at RELEASE_END (7), three ticks before IMPACT (10).
     */
    public static final int GALAXY_BREAKER_HIT_RAYS_FROM = 7;

    // Kamehameha im Zorn
    public static final int KAMEHAMEHA_ANGRY_CAST_CLIP_TICKS = 200;
    public static final int KAMEHAMEHA_ANGRY_RELEASE_START = 4;
    public static final int KAMEHAMEHA_ANGRY_RELEASE_END = 7;
    public static final int KAMEHAMEHA_ANGRY_IMPACT = 11;
    public static final int KAMEHAMEHA_ANGRY_HOLD_FROM = 13;

    public static final int KAMEHAMEHA_ANGRY_IDLE_BLEND = 4;
    public static final int KAMEHAMEHA_ANGRY_BEAM_START = 4;
    /**
     * Starts at RELEASE_END (7), four ticks before IMPACT (11), while the beam starts with the
     * release at tick 4.
     */
    public static final int KAMEHAMEHA_ANGRY_HIT_FROM = 7;
}
