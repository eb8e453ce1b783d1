/*
 * Holds a fixed table of three planets, each with an id, a dimension, a default ruler and a home
 * race, and looks one up by id or by race.
 */
package com.nornelio.dmzsparking.galaxy;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public final class Planets {

    public record Planet(String id, ResourceLocation dimension, String defaultRuler, String homeRace) {}

    public static final Planet VEGETA = new Planet(
            "vegeta", ResourceLocation.fromNamespaceAndPath("dmzsparking", "vegeta"),
            "saiyan_royal_house", "saiyan");

    public static final Planet NAMEK = new Planet(
            "namek", ResourceLocation.fromNamespaceAndPath("dragonminez", "namek"),
            "namekian_elders", "namekian");

    /**
     * Earth is the vanilla overworld.
     */
    public static final Planet EARTH = new Planet("earth",
            ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"),
            "earthlings", "human");

    private static final List<Planet> ALL = List.of(VEGETA, NAMEK, EARTH);

    private Planets() {}

    public static List<Planet> all() {
        return ALL;
    }

    /**
     * The id match is exact and case-sensitive, and an unknown id gives null.
     */
    public static Planet byId(String id) {
        for (Planet p : ALL) {
            if (p.id().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /**
     * The race match ignores case. A null or unmatched race falls back to EARTH, so this never
     * returns null.
     */
    public static Planet homeOf(@Nullable String race) {
        if (race != null) {
            for (Planet p : ALL) {
                if (p.homeRace().equalsIgnoreCase(race)) {
                    return p;
                }
            }
        }
        return EARTH;
    }
}
