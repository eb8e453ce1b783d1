package com.nornelio.dmzsparking.origin;

import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.living.Residents;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The people of the Namek island - quest NPCs set down at named anchors of the origin world.
 *
 * Placement runs both when a chunk is built and on a repeated ensure, so an island whose chunks
 * were already loaded still gets its people; once they stand in place the ensure changes nothing.
 */
public final class Islanders {

    private Islanders() {}

    /** Tag that marks an entity as one of the islanders. */
    static final String MARKER = "dmzsparking.islander";
    record Islander(String npcId, String anchor, int dx, int dz, String model, String texture, float yaw) {}

    /** Each islander's id, anchor, look and facing - one list. dx/dz offset the NPC from its anchor;
     *  0 means: straight onto the anchor block. */
    static final List<Islander> NAMEK = List.of(
        // nautil - at house H4.
        new Islander("nautil", "haus_h4", 0, 0,
            "dragonminez:geo/entity/enemies/namekian.geo.json",
            "dragonminez:textures/entity/enemies/namek_trader_2.png", 140f),
        // murex - at the lehrplatz.
        new Islander("murex", "lehrplatz", 0, 0,
            "dragonminez:geo/entity/enemies/namekian.geo.json",
            "dragonminez:textures/entity/enemies/namek_warrior_1.png", 172f),
        // limaks - on the trainingsplatz, in the saga_piccolo model with the saga_nail skin.
        new Islander("limaks", "trainingsplatz", 0, 0, "saga_piccolo", "saga_nail", 130f));

    /** The Namekian body model. */
    static final String MODEL = "dragonminez:geo/entity/enemies/namekian.geo.json";
    /** The model Limaks wears. */
    static final String LIMAKS_MODEL = "saga_piccolo";
    /** The skin Limaks wears. */
    static final String LIMAKS_SKIN = "saga_nail";

    /** Every skin an islander can wear. */
    public static Set<String> textures() {
        // A fresh set each call. Islanders sharing a skin add it once.
        Set<String> all = new HashSet<>();
        NAMEK.forEach(i -> all.add(i.texture()));
        return all;
    }

    private static final ResourceLocation QUEST_NPC =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "quest_npc");

    /**
     * Only the Namek world places islanders here; Frost goes to FrostCrew alone, and every other
     * world does nothing. Residents are handled before the islanders.
     */
    static void chunkBuilt(ServerLevel level, OriginWorld world, ChunkPos chunk) {
        if (world == OriginWorld.FROST) {
            FrostCrew.chunkBuilt(level, chunk);
            return;
        }
        if (world != OriginWorld.NAMEK) return;
        Residents.chunkBuilt(level, world, chunk);
        for (Islander i : NAMEK) {
            BlockPos anchor = spot(level, world, i);
            // The chunk is compared against the final spot, offset included, so each islander is
            // placed by the one chunk build that holds where it will stand.
            if (anchor != null && new ChunkPos(anchor).equals(chunk)) place(level, i, anchor);
        }
    }

    /**
     * Makes sure the islanders stand - the backup for a missed chunk event. Only acts inside
     * loaded chunks, and is a no-op when the people already stand in place.
     */
    static void ensure(ServerLevel level, OriginWorld world) {
        if (world == OriginWorld.FROST) {
            FrostCrew.ensure(level);
            return;
        }
        if (world != OriginWorld.NAMEK) return;
        Residents.ensure(level, world);
        for (Islander i : NAMEK) {
            BlockPos anchor = spot(level, world, i);
            if (anchor == null) continue;                                      // Setdown not done yet.
            // Entities are only created in a loaded chunk - no chunk is loaded just for this.
            if (level.m_7726_().m_7131_(anchor.m_123341_() >> 4, anchor.m_123343_() >> 4) == null) continue;
            // Even in a loaded chunk, an islander waits until OriginBuilder reports its anchor
            // ready. Later ensure calls retry it.
            if (!OriginBuilder.ready(level, world, anchor, 0)) continue;
            place(level, i, anchor);
        }
    }

    /** The already standing islander with this npc id, or null. */
    static QuestNPCEntity find(ServerLevel level, String npcId) {
        // Only tagged entities match, and the first one found is returned.
        for (Entity e : level.m_142646_().m_142273_()) {
            if (e.m_19880_().contains(MARKER)
                    && e instanceof QuestNPCEntity n && npcId.equals(n.getNpcId())) return n;
        }
        return null;
    }

    /** Where the islander should stand: anchor plus offset. */
    static BlockPos spotOf(OriginWorld world, String npcId) {
        for (Islander i : NAMEK) {
            BlockPos anchor = world.spot(i.anchor());
            // Unlike spot, this keeps the anchor's y and does no ground or water check. An unknown
            // id or an unset anchor gives null.
            if (i.npcId().equals(npcId) && anchor != null) return anchor.m_7918_(i.dx(), 0, i.dz());
        }
        return null;
    }

    /** Anchor plus offset on the ground, if that spot is loaded and dry; otherwise the anchor itself. */
    private static BlockPos spot(ServerLevel level, OriginWorld world, Islander i) {
        BlockPos anchor = world.spot(i.anchor());
        if (anchor == null) return null;
        if (i.dx() == 0 && i.dz() == 0) return anchor;                    // Out on the marker block itself.
        // Example: anchor (10, 70, 20) with dx 3, dz -2 gives x 13, z 18, which lies in chunk
        // column (0, 1).
        int x = anchor.m_123341_() + i.dx(), z = anchor.m_123343_() + i.dz();
        // Never load a chunk just to look at it.
        if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) return anchor;
        // The ground height is taken at the offset column. If it is not above the world's floor,
        // or there is water, the anchor is used instead.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos o = new BlockPos(x, y, z);
        // No water under or at the feet, and above the world's floor.
        boolean dry = level.m_6425_(o.m_7495_()).m_76178_() && level.m_6425_(o).m_76178_();
        return (dry && y > level.m_141937_()) ? o : anchor;
    }

    /**
     * A marked quest NPC with the same id counts as already standing. The first match is updated
     * and the method returns, so a second copy is never spawned beside it.
     */
    private static void place(ServerLevel level, Islander i, BlockPos p) {
        for (Entity e : level.m_142646_().m_142273_()) {
            if (!e.m_19880_().contains(MARKER)) continue;
            if (!(e instanceof QuestNPCEntity n) || !i.npcId().equals(n.getNpcId())) continue;
            // Already standing: still update the look, but only on an actual difference.
            if (!i.model().equals(n.getNpcModel()) || !i.texture().equals(n.getNpcTexture())) {
                n.setNpcModel(i.model());
                n.setNpcTexture(i.texture());
                DMZSparking.LOGGER.info("[Origin] {} now wears {} / {}.",
                        i.npcId(), i.model(), i.texture());
            }
            // Within three blocks of the place is fine; further away the islander is moved back.
            if (n.m_20275_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5) > 3D * 3D) {
                n.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, i.yaw(), 0f);
                // Home is where it stands now.
                n.setHomePosition(p.m_123341_() + 0.5, p.m_123343_() + 0.5);
                DMZSparking.LOGGER.info("[Origin] {} moved to his place in the village at {}.", i.npcId(), p.m_123344_());
            }
            return;
        }
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(QUEST_NPC);
        // If the type is missing or does not build a QuestNPCEntity, nothing is placed. The next
        // ensure tries again.
        if (type == null || !(type.m_20615_(level) instanceof QuestNPCEntity n)) {
            DMZSparking.LOGGER.warn("[Origin] {} is not registered - {} is not set down.", QUEST_NPC, i.npcId());
            return;
        }
        n.setNpcId(i.npcId());
        n.setNpcModel(i.model());
        n.setNpcTexture(i.texture());
        n.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, i.yaw(), 0f);
        // Set after moving, so the home is the new place.
        n.setHomePosition(p.m_123341_() + 0.5, p.m_123343_() + 0.5);
        // Without this tag, find and place would not recognise the NPC, and every ensure would
        // spawn another one.
        n.m_20049_(MARKER);
        n.m_21530_();                                                      // Never despawns.
        // Logged only when the level accepts the entity.
        if (level.m_7967_(n)) DMZSparking.LOGGER.info("[Origin] {} stands on the island at {}.", i.npcId(), p.m_123344_());
    }
}
