package com.nornelio.dmzsparking.story;

import java.util.ArrayList;
import java.util.List;

/**
 * The palette of how an actor is brought into a scene and how he leaves it, with the rules that follow
 * from it.
 */
public final class Regie {

    private Regie() {}

    public enum Arrival {
        LANDS, TELEPORTS, PRESENT, POD, WALKS_IN, SNEAKS, APPEARS, BROUGHT, GROWS, BURSTS_OUT
    }

    public enum Exit {
        STAYS_DOWN, RETREATS_HURT, CARRIED_OFF, FLIES_OFF, TELEPORTS_OFF,
        STAYS, NEXT_SCENE, PERISHES, RING_OUT, STANDS_UP
    }

    /** The craft an actor can arrive in. */
    public enum Craft {
        SAIYAN_POD(true),
        SCOUT_POD(true),
        FRIEZA_SHIP(false),
        SORBET_SHIP(false),
        CAPSULE_SHIP(false),
        TIME_MACHINE(false);

        /**
         * This is read only through crater(Craft).
         */
        private final boolean crater;
        Craft(boolean crater) { this.crater = crater; }
    }

    /** Only the Saiyans' pods dig a crater; the ships and the time machine do not. */
    public static boolean crater(Craft craft) {
        return craft.crater;
    }

    /** One part of a scene's regie: how an actor comes and how he leaves. */
    public record Part(Arrival arrival, Exit exit) {}

    /** An exit that leaves the actor in place. */
    public static boolean stays(Exit exit) {
        // NEXT_SCENE and STANDS_UP count as staying. Every other exit takes the actor off.
        return exit == Exit.STAYS_DOWN || exit == Exit.STAYS || exit == Exit.NEXT_SCENE || exit == Exit.STANDS_UP;
    }

    /** Every exit leaves a body behind unless the actor perished. */
    public static boolean leavesBody(Exit exit) {
        // Only PERISHES leaves no body. Leaving by air, teleport or ring-out still does, as
        // selfTest requires for FLIES_OFF.
        return exit != Exit.PERISHES;
    }

    /** Checks the palette's rules; returns what is wrong. */
    static List<String> selfTest() {
        List<String> problems = new ArrayList<>();
        // All ten exits are named here, so each one's answer is pinned.
        if (!stays(Exit.STAYS) || !stays(Exit.STAYS_DOWN) || !stays(Exit.NEXT_SCENE)
                || stays(Exit.FLIES_OFF) || stays(Exit.TELEPORTS_OFF) || stays(Exit.RETREATS_HURT)
                || stays(Exit.CARRIED_OFF) || stays(Exit.PERISHES) || stays(Exit.RING_OUT)
                || !stays(Exit.STANDS_UP)) {
            problems.add("regie palette: who stays down, stays or goes on into the next scene takes off - or one who leaves stays");
        }
        for (Craft c : Craft.values()) {
            // Exactly the two pods must dig a crater, so a new craft fails unless its flag is
            // false.
            if (crater(c) != (c == Craft.SAIYAN_POD || c == Craft.SCOUT_POD)) {
                problems.add("regie craters: " + c + (crater(c) ? " digs a crater - only the Saiyans' pods do"
                        : " leaves no crater, but it is a Saiyan pod"));
            }
        }
        if (leavesBody(Exit.PERISHES) || !leavesBody(Exit.STAYS_DOWN) || !leavesBody(Exit.FLIES_OFF)) {
            problems.add("regie palette: one who perishes leaves a body behind, or one who lies or flies off leaves none");
        }
        // The counts are pinned at ten, so adding or removing a constant means updating this check
        // as well.
        if (Arrival.values().length != 10 || Exit.values().length != 10) {
            problems.add("regie palette: the palette of VORSCHAU_REGIE part B with NACHTRAG 11 and Corvin's additions"
                    + " (10 arrivals with 'grows' and 'bursts out', 10 endings with 'perishes', 'ring out', 'stands up')"
                    + " is not complete");
        }
        return problems;
    }
}
