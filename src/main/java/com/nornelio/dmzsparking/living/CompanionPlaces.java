package com.nornelio.dmzsparking.living;

import net.minecraft.server.MinecraftServer;

/**
 * Who holds a home place.
 */
public final class CompanionPlaces {

    private CompanionPlaces() {}

    /**
     * The key of whoever holds the place: its living holder at home, the
     * place's own key when nobody holds it and it has no record yet, or null
     * when the holder is dead or away, or the place's record exists unheld.
     */
    public static String homeHolder(MinecraftServer server, String source, String pupil) {
        People people = People.of(server);
        People.Person holder = people.holder(source, pupil);
        // An unheld place with no record yet answers with its own key so the caller can make that
        // record; once a record exists unheld, null.
        if (holder == null) return people.get(source + ':' + pupil) == null
            ? source + ':' + pupil : null;
        return holder.dead() || CompanionPeople.away(holder) ? null : holder.key;
    }
}
