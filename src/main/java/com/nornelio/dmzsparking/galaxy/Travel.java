package com.nornelio.dmzsparking.galaxy;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Where a traveller can go, and what happens then.
 *
 * <p>Every planet is listed, locked or not, together with its galaxy state
 * and what landing there does.
 */
public final class Travel {

    /** What landing on a planet does. */
    public enum Landing {
        /** Open planet - landing is allowed. */
        ALLOWED,
        /** Unlocked but under attack - landing leads into the fight. */
        INTO_EVENT,
        /** Not unlocked for this player - not reachable. */
        LOCKED,
        /** Destroyed - nothing lands there. */
        GONE,
        /** No known state for this planet. */
        UNKNOWN
    }

    /** One row of the map. */
    public record Destination(Planets.Planet planet, GalaxyState.PlanetState state, Landing landing) {}

    private Travel() {}

    /** What one planet is worth to a player, given its galaxy state and whether the player unlocked it. */
    public static Landing landing(GalaxyState.PlanetState state, boolean unlocked) {
        // The order of checks sets precedence. No state gives UNKNOWN, then DESTROYED gives GONE,
        // and both come before the unlock test. So a destroyed planet shows GONE even to a player
        // who never unlocked it.
        if (state == null || state == GalaxyState.PlanetState.UNKNOWN) {
            return Landing.UNKNOWN;
        }
        if (state == GalaxyState.PlanetState.DESTROYED) {
            return Landing.GONE;
        }
        // Only a planet that is neither unknown nor destroyed can be LOCKED.
        if (!unlocked) {
            return Landing.LOCKED;
        }
        // Any other state counts as ALLOWED for an unlocked player.
        return state == GalaxyState.PlanetState.UNDER_ATTACK
                ? Landing.INTO_EVENT
                : Landing.ALLOWED;
    }

    /** The whole map for one galaxy state, in the order of {@link Planets#all()}. */
    public static List<Destination> destinations(CompoundTag galaxy, Predicate<Planets.Planet> unlocked) {
        List<Destination> out = new ArrayList<>();
        // Rows follow Planets.all() one to one, so the list is empty only when that is.
        for (Planets.Planet planet : Planets.all()) {
            GalaxyState.PlanetState state = GalaxyState.planetState(galaxy, planet.id());
            // The predicate is tested once per planet. A null state still gives a row, with
            // landing UNKNOWN.
            out.add(new Destination(planet, state, landing(state, unlocked.test(planet))));
        }
        return out;
    }

    /** The map for this world and this player, right now. */
    public static List<Destination> destinations(MinecraftServer server, ServerPlayer player) {
        return destinations(GalaxyState.of(server).data(), planet -> unlocked(player, planet));
    }

    /**
     * Did this player unlock landing on that planet? Earth always is.
     * Otherwise the planet counts as unlocked when it is the home of the
     * player's race, when the player has visited its dimension, or when
     * the player carries the unlock tag for it.
     */
    public static boolean unlocked(ServerPlayer player, Planets.Planet planet) {
        if (planet == Planets.EARTH) {
            return true;
        }
        // Without the stats capability, stats is null: the race and visit checks are skipped, and
        // only the tag decides.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats != null && stats.getCharacter() != null
                && planet.homeRace().equalsIgnoreCase(stats.getCharacter().getRaceName())) {
            return true;
        }
        if (stats != null && stats.getStatus() != null
                && stats.getStatus().hasVisitedDimension(planet.dimension().toString())) {
            return true;
        }
        // The tag for a planet with id x is "dmzsparking.planet_unlocked.x"; see UNLOCK_TAG.
        return player.m_19880_().contains(UNLOCK_TAG + planet.id());
    }

    /** Prefix of the player tag that unlocks a planet; the planet id follows. */
    public static final String UNLOCK_TAG = "dmzsparking.planet_unlocked.";
}
