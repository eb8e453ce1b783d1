/*
 * Maps each race to its prologue's first step and origin, and decides whether that race's prologue
 * is switched on, ready to start, or unavailable. Place-based origins delegate to PlacePrologue,
 * Namekians to NamekPrologue, and humans depend on the School being built or failed.
 */
package com.nornelio.dmzsparking.galaxy;

import com.nornelio.dmzsparking.origin.NamekPrologue;
import com.nornelio.dmzsparking.origin.PlacePrologue;
import com.nornelio.dmzsparking.origin.School;

import java.util.Map;

import net.minecraft.server.MinecraftServer;
import org.jetbrains.annotations.Nullable;

public final class Prologues {

    /**
     * Keys are lowercase. Lookups lowercase the race first.
     */
    private static final Map<String, String> FIRST_STEP = Map.of(
            "namekian", "namek.erwachen",
            "saiyan", "vegeta.erwachen",
            "human", "mensch.erwachen",
            "frostdemon", "frost.erwachen",
            "glind", "kai.erwachen",
            "bioandroid", "bio.erwachen",
            "majin", "majin.erwachen");

    /**
     * Only frostdemon has an origin of its own. Other races use the home passed to `originOf`.
     */
    private static final Map<String, String> ORIGIN = Map.of(
            "frostdemon", "frieza_ship");

    private Prologues() {}

    /**
     * Checked in order: the prologue must exist and be switched on; then a place origin, Namekian
     * or human rule applies. Any other known race is ready at once.
     */
    public static boolean ready(String race, @Nullable MinecraftServer server) {
        if (!has(race)) {
            return false;
        }
        if (PlacePrologue.Origin.ofRace(race) != null) {
            return PlacePrologue.ready(race, server);
        }
        if ("namekian".equalsIgnoreCase(race)) {
            return NamekPrologue.ready(server);
        }
        return !"human".equalsIgnoreCase(race) || School.built(server);
    }

    /**
     * Unlike `ready`, a human failure is judged through `School.failed` without checking `has`.
     */
    public static boolean unavailable(String race, MinecraftServer server) {
        if (PlacePrologue.Origin.ofRace(race) != null) {
            return has(race) && PlacePrologue.unavailable(race, server);
        }
        return "namekian".equalsIgnoreCase(race)
                ? has(race) && NamekPrologue.unavailable(server)
                : "human".equalsIgnoreCase(race) && School.failed(server);
    }

    public static boolean has(String race) {
        return race != null && FIRST_STEP.containsKey(race.toLowerCase()) && switchedOn(race.toLowerCase());
    }

    /**
     * Only "human" answers false, so `has("human")` and `ready("human", ...)` are false.
     */
    private static boolean switchedOn(String race) {
        if ("namekian".equals(race)) {
            return true;
        }
        if ("human".equals(race)) {
            return false;
        }
        if ("glind".equals(race)) {
            return true;
        }
        if ("bioandroid".equals(race)) {
            return true;
        }
        if ("majin".equals(race)) {
            return true;
        }
        if ("frostdemon".equals(race)) {
            return true;
        }
        return true;
    }

    public static String originOf(@Nullable String race, String home) {
        // A null race gives the home unchanged.
        return race == null ? home : ORIGIN.getOrDefault(race.toLowerCase(), home);
    }

    public static String firstStep(@Nullable String race) {
        return race == null ? "" : FIRST_STEP.getOrDefault(race.toLowerCase(), "");
    }
}
