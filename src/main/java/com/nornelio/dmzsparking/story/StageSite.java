package com.nornelio.dmzsparking.story;

import com.dragonminez.server.world.structure.helper.DMZStructures;
import com.dragonminez.server.world.structure.helper.StructureLocator;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Resolves where a stage stands in the world: its anchor structure or point.
 */
public final class StageSite {

    private StageSite() {}

    static final int STRUCTURE_CLEARANCE = 48;

    public static final ResourceKey<Structure> EAST_CITY =
            ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation("dmzsparking", "east_city"));
    public static final ResourceKey<Structure> PAPRIKA_WASTELAND =
            ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation("dmzsparking", "paprika_wasteland"));

    /** The ids of the structures a stage with this anchor stands on, if it is a landmark. */
    public static Set<String> ownGround(String anchor) {
        // Only the Paprika Wasteland anchor has ground of its own; any other anchor gets an empty
        // set.
        return StageSite.landmark(anchor)
                ? Set.of(PAPRIKA_WASTELAND.m_135782_().toString())
                : Set.of();
    }

    /** Whether this anchor is a landmark structure (only the Paprika Wasteland). */
    public static boolean landmark(String anchor) { return "paprika_wasteland".equals(anchor); }

    /**
     * Locate the landmark for {@code anchor} near {@code near} (or the world spawn);
     * null when the anchor is no landmark or the structure cannot be located yet.
     */
    public static BlockPos landmark(ServerLevel level, String anchor, BlockPos near) {
        if (!landmark(anchor)) return null;
        try {
            // A null near point searches from the world spawn.
            return StructureLocator.locateStructure(level, PAPRIKA_WASTELAND,
                    near == null ? level.m_220360_() : near);
        } catch (RuntimeException unavailable) {
            DMZSparking.LOGGER.info("[Story] Paprika Wasteland could not be located yet ({}); the battlefield waits for it.",
                    unavailable.toString());
            return null;
        }
    }

    /**
     * The world point for this placement's anchor - null when East City or the
     * Paprika Wasteland cannot be located yet; unknown anchors and missing houses fall
     * back to the world spawn.
     */
    public static BlockPos anchor(ServerLevel level, StoryEvent.Placement placement) {
        // East City and the Paprika Wasteland return null when not found. The houses and unknown
        // anchors fall back to the spawn instead.
        switch (placement.anchor()) {
            case "east_city" -> {
                try {
                    return StructureLocator.locateStructure(level, EAST_CITY, level.m_220360_());
                } catch (RuntimeException unavailable) {
                    DMZSparking.LOGGER.info("[Story] East City could not be located yet ({}); the arrival waits for it.",
                            unavailable.toString());
                    return null;
                }
            }
            case "paprika_wasteland" -> { return landmark(level, "paprika_wasteland", null); }
            // x and z are 0, and the remaining coordinate comes from the spawn position.
            case "world_center" -> { return new BlockPos(0, level.m_220360_().m_123342_(), 0); }
            case "goku_house", "roshi_house" -> {
                // A missed lookup falls back to the world spawn.
                ResourceKey<Structure> k = placement.anchor().equals("goku_house")
                        ? DMZStructures.GOKU_HOUSE : DMZStructures.ROSHI_HOUSE;
                try {
                    BlockPos pos = StructureLocator.locateStructure(level, k, level.m_220360_());
                    // A null result falls through to the spawn as well, just like a thrown
                    // failure.
                    if (pos != null) return pos;
                } catch (RuntimeException unavailable) {
                    DMZSparking.LOGGER.info("[Story] {} could not be located ({}); the world spawn anchors the stage.",
                            placement.anchor(), unavailable.toString());
                }
            }
            default -> {
            }
        }
        // Reached by unknown anchors and by houses that were not found.
        return level.m_220360_();
    }

}
