package com.nornelio.dmzsparking.majin;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Canonical absorption-race keys read from a dying entity.
 *
 * <p>Every victim is reduced to one of DMZ's race identifiers
 * ({@value #HUMAN}, {@value #SAIYAN}, {@value #NAMEKIAN},
 * {@value #FROSTDEMON}, {@value #BIOANDROID}, {@value #MAJIN}).</p>
 *
 * <p>An entity with DMZ stats declares its race directly. Where no known
 * race is declared, Living World's ambient fighter is resolved through its
 * saved race, and otherwise substrings of the entity's registry path decide.
 * Anything unrecognised counts as {@value #HUMAN}.</p>
 */
public final class AbsorptionTargets {

    /**
     * These values must equal DMZ race names after fromStats lowercases them and strips any
     * namespace. isKnown lists them again, so a new race has to be added there as well as here.
     */
    public static final String HUMAN = "human";
    public static final String SAIYAN = "saiyan";
    public static final String NAMEKIAN = "namekian";
    public static final String FROSTDEMON = "frostdemon";
    public static final String BIOANDROID = "bioandroid";
    public static final String MAJIN = "majin";

    /** Registry path of Living World's ambient fighter entity. */
    private static final String LIVING_WORLD_FIGHTER = "ambient_fighter";

    /**
     * Race keys indexed by the integer Living World stores in the entity's
     * {@code Race} NBT field.
     */
    private static final String[] LIVING_WORLD_RACES =
            {HUMAN, SAIYAN, NAMEKIAN, MAJIN, FROSTDEMON, BIOANDROID};

    /**
     * Fallback table: first column is the race key, the rest are
     * registry-path substrings. Order decides priority when a path matches
     * several; keep the more specific families first.
     */
    private static final String[][] BY_PATH = {
            {NAMEKIAN, "piccolo", "namek", "nail", "slug", "dende", "guru", "kami"},
            {FROSTDEMON, "frieza", "cooler", "king_cold", "chilled"},
            {BIOANDROID, "cell", "bio_broly"},
            {MAJIN, "buu", "janemba", "babidi"},
            {SAIYAN, "goku", "vegeta", "gohan", "goten", "trunks", "broly",
                    "raditz", "nappa", "turles", "paragus", "gotenks", "vegetto",
                    "ozaru", "bardock", "gokua"},
    };

    private AbsorptionTargets() {
    }

    /** Resolves {@code target} to one of the race keys above. */
    public static String raceOf(LivingEntity target) {
        // entities with DMZ stats declare themselves and always win
        String declared = fromStats(target);
        // An unrecognised declared race arrives here as null, not HUMAN, so the Living World and
        // path checks below still run.
        if (declared != null) return declared;

        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        // An unregistered type has no path to match, so it counts as HUMAN.
        if (key == null) return HUMAN;

        // Locale.ROOT keeps lowercasing independent of the default locale, so the substring table
        // matches the same way everywhere.
        String path = key.m_135815_().toLowerCase(Locale.ROOT);

        // Living World's fighter shares one registry path across races and
        // stores the actual race in NBT
        if (LIVING_WORLD_FIGHTER.equals(path)) {
            String fromLivingWorld = fromLivingWorld(target);
            // A fighter with no usable Race index falls through to the table. "ambient_fighter"
            // contains none of its substrings, so the result is HUMAN.
            if (fromLivingWorld != null) return fromLivingWorld;
        }

        for (String[] row : BY_PATH) {
            for (int i = 1; i < row.length; i++) {
                // The first hit in table order wins, across all rows. For example, "bio_broly"
                // matches BIOANDROID before the SAIYAN row's "broly" is tried.
                if (path.contains(row[i])) return row[0];
            }
        }
        return HUMAN;
    }

    /**
     * Reads the character's race name through DMZ's stats. Returns
     * {@code null} when the entity carries no stats or an unrecognised race,
     * so the caller falls through to path matching rather than settling for
     * {@value #HUMAN}.
     */
    private static String fromStats(LivingEntity target) {
        // Without the capability, this gives null and the entity is treated as declaring nothing.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, target).resolve().orElse(null);
        if (data == null || data.getCharacter() == null) return null;

        String race = data.getCharacter().getRaceName();
        if (race == null || race.isEmpty()) return null;

        race = race.toLowerCase(Locale.ROOT);
        // This strips a namespace prefix, so "dmz:Saiyan" becomes "saiyan". Only the first colon
        // counts: "a:b:c" becomes "b:c", which isKnown rejects.
        int colon = race.indexOf(':');
        if (colon >= 0) race = race.substring(colon + 1);

        return isKnown(race) ? race : null;
    }

    /**
     * Reads Living World's race index out of the entity's NBT.
     *
     * <p>The whole read degrades to {@code null} if the saved data does not
     * match, leaving the caller to its other checks.</p>
     */
    private static String fromLivingWorld(LivingEntity target) {
        try {
            CompoundTag saved = target.m_20240_(new CompoundTag());
            if (!saved.m_128441_("Race")) return null;

            // The array's own order maps the index, not the order of the constants, so 3 is MAJIN.
            // Negative or too-large values give null.
            int id = saved.m_128451_("Race");
            return id >= 0 && id < LIVING_WORLD_RACES.length ? LIVING_WORLD_RACES[id] : null;
        } catch (Throwable unreadable) {
            return null;
        }
    }

    /** Whether {@code race} is one of the race keys above. */
    public static boolean isKnown(String race) {
        return HUMAN.equals(race) || SAIYAN.equals(race) || NAMEKIAN.equals(race)
                || FROSTDEMON.equals(race) || BIOANDROID.equals(race) || MAJIN.equals(race);
    }
}
