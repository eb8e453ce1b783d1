package com.nornelio.dmzsparking.arena.v2;

import java.util.UUID;

/** Identity for one match; prints as the first eight characters of its UUID. */
public record MatchId(UUID value) {

    public static MatchId fresh() {
        return new MatchId(UUID.randomUUID());
    }

    @Override
    public String toString() {
        // Display only: record equality still uses the full UUID, so two short forms can match.
        return value.toString().substring(0, 8);
    }
}
