package com.nornelio.dmzsparking.story;

/**
 * How a quest is brought on: the story event that stages it decides whether its figure is simply
 * there or comes down from the sky, which battle power is recommended at its start and whether the
 * quest's start biome is lifted. A quest no event names gets the plain entry: present, no
 * recommendation, its own biome in force, not staged.
 */
public final class Scenes {
    private Scenes() {}

    /** How the figure of a quest reaches the world. */
    public enum Arrival {
        /** He is there when the quest starts. */
        PRESENT,
        /** He comes down in a meteor or pod; the crater is his stage. */
        CRASH
    }

    /** The scene view of one quest. */
    public record Entry(String questKey, Arrival arrival, double recommendedBP, boolean ignoreStartBiome) {
        /**
         * Whether an event stages the quest. The plain entry of an unnamed quest is present with
         * no recommendation; every staged quest either crashes or carries its power.
         */
        public boolean staged() {
            return arrival == Arrival.CRASH || recommendedBP > 0.0D;
        }
    }

    /** The entry of a quest, read from the event that stages it; never {@code null}. */
    public static Entry of(String questKey) {
        return of(questKey, StoryEvents.forQuest(questKey));
    }

    /**
     * The entry of a quest within the given event. The power is the quest's own phase value where
     * the scene gives one, so a scene's later quest does not show the record's number.
     */
    public static Entry of(String questKey, StoryEvent event) {
        if (event == null) return new Entry(questKey, Arrival.PRESENT, 0.0D, false);
        Arrival arrival = event.arrival() == null ? Arrival.PRESENT : event.arrival();
        return new Entry(questKey, arrival, event.recommendedBPFor(questKey), event.ignoreStartBiome());
    }
}
