package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.battlepower.BattlePowerText;
import com.nornelio.dmzsparking.galaxy.GalaxyState;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Gating: whether {@code event} can be taken right now by a player at the given
 * era, with the given resolved events and planet states.
 */
public final class Prerequisites {
    public enum Outcome {
        OPEN, MISSING_EVENT, ERA, WORLD, SCHEDULED, NOT_DRIVEN
    }

    public record Gate(Outcome outcome, String detail) {
        public boolean open() { return outcome == Outcome.OPEN; }
    }

    /** Danger ratings for a player's power against a recommended one. */
    public enum Danger { READY, RISKY, DANGEROUS }

    private Prerequisites() {}

    public static Gate check(StoryEvent event, Set<String> resolved, Era era,
                             Function<String, GalaxyState.PlanetState> planets,
                             Long scheduledAt, long clockNow) {
        // The checks run in a fixed order and the first failure decides the gate, so a missing
        // event is reported before era, world or timing. Only the first missing required event is
        // named.
        for (String required : event.requiredEvents())
            if (!resolved.contains(required)) return new Gate(Outcome.MISSING_EVENT, required);
        // reaches(), not equality: a later era still qualifies.
        if (era == null || !era.reaches(event.requiredPersonalEra()))
            return new Gate(Outcome.ERA, event.requiredPersonalEra().name()
                    + " (yours: " + (era == null ? "?" : era.name()) + ")");
        for (Map.Entry<String, GalaxyState.PlanetState> required : event.requiredPlanetState().entrySet()) {
            // With no planet lookup, every required planet reads as missing, so any planet
            // requirement fails.
            GalaxyState.PlanetState actual = planets == null ? null : planets.apply(required.getKey());
            // A missing or UNKNOWN state never counts as a match.
            if (actual == null || actual == GalaxyState.PlanetState.UNKNOWN
                    || actual != required.getValue())
                return new Gate(Outcome.WORLD, required.getKey() + " must be "
                        + required.getValue() + " (is " + (actual == null ? "?" : actual) + ")");
        }
        return switch (event.trigger()) {
            case IMMEDIATE -> new Gate(Outcome.OPEN, null);
            case SCHEDULED -> {
                // The remaining time is in ticks and is shown in whole seconds at 20 ticks each.
                // For example, delay 600, scheduled at 1000 and now 1300 leaves 300 ticks, shown
                // as "15". Integer division shows 19 ticks as "0".
                long remaining = remaining(event, scheduledAt, clockNow);
                // Seconds, not ticks.
                yield remaining > 0 ? new Gate(Outcome.SCHEDULED, String.valueOf(remaining / 20))
                                    : new Gate(Outcome.OPEN, null);
            }
            // Other triggers are never opened by this check.
            default -> new Gate(Outcome.NOT_DRIVEN, event.trigger().name());
        };
    }

    /** Ticks until a SCHEDULED event opens; the full delay when it has not been scheduled. */
    public static long remaining(StoryEvent event, Long scheduledAt, long clockNow) {
        if (scheduledAt == null) return event.delay();
        // The value is clamped at 0 once the delay has passed. A scheduledAt later than clockNow
        // gives more than the full delay.
        return Math.max(0, event.delay() - (clockNow - scheduledAt));
    }

    /** Unknown strength ({@link BattlePowerText#hidden}) rates nothing. */
    public static Danger rate(double battlePower, double recommended) {
        if (BattlePowerText.hidden(battlePower)) return null;
        // A recommendation of zero or below counts as no requirement.
        if (recommended <= 0 || battlePower >= recommended) return Danger.READY;
        // With recommended 1000, power from 800 to 999 is RISKY and below 800 is DANGEROUS.
        return battlePower >= recommended * 0.8 ? Danger.RISKY : Danger.DANGEROUS;
    }

    /** The recommended-power warning line. */
    public static String warning(double battlePower, double recommended) {
        Danger danger = rate(battlePower, recommended);
        // Turns READY into "Ready".
        String word = danger == null ? "?" : danger.name().charAt(0)
                + danger.name().substring(1).toLowerCase(Locale.ROOT);
        return "Recommended BP: " + (long) recommended
                + ". You: " + (danger == null ? "???" : (long) battlePower) + " - " + word;
    }
}
