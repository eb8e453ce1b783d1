/*
 * Periodically removes duplicate NPC entities from server levels. tick runs sweep at the end of a
 * level tick. sweep groups the loaded entities by the key from keyOf, keeps the one with the
 * lowest m_19879_ per key, and discards the rest once the scan ends. The static reported flag
 * makes the summary log appear only once in the whole process, for whichever level is swept first.
 */
package com.nornelio.dmzsparking.quest;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class NpcDuplicates {

    private static final String OURS = "dmzsparking_";
    private static boolean reported;

    private NpcDuplicates() {}
    private static final int INTERVAL = 100;

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent incoming) {
        if (incoming.phase != TickEvent.Phase.END || !(incoming.level instanceof ServerLevel level)) {
            return;
        }
        // With INTERVAL at 100, a level is swept when m_46467_ is 0, 100, 200 and so on, and is
        // skipped while m_6907_ is empty.
        if (level.m_46467_() % INTERVAL != 0 || level.m_6907_().isEmpty()) {
            return;
        }
        sweep(level);
    }

    /* Removes duplicate NPCs, keeping the one with the lowest entity id per key. */
    public static void sweep(ServerLevel level) {
        Map<String, Entity> keeper = new HashMap<>();
        List<Entity> doomed = new ArrayList<>();
        int seen = 0;

        for (Entity entity : level.m_8583_()) {
            if (entity == null || entity.m_213877_()) {
                continue;
            }
            String key = keyOf(entity);
            if (key == null) {
                continue;
            }
            seen++;
            Entity standing = keeper.get(key);
            if (standing == null) {
                keeper.put(key, entity);
                continue;
            }
            // The smaller or equal m_19879_ stays in keeper whatever the scan order. With ids 12
            // then 7, 7 is kept and 12 is queued for removal.
            Entity older = standing.m_19879_() <= entity.m_19879_() ? standing : entity;
            Entity younger = older == standing ? entity : standing;
            keeper.put(key, older);
            doomed.add(younger);
        }

        int removed = 0;
        // Removal waits until the scan over m_8583_ is finished. Each queued entity is checked
        // again with m_213877_, so removed counts only the entities that m_146870_ is actually
        // called on.
        for (Entity younger : doomed) {
            if (younger != null && !younger.m_213877_()) {
                younger.m_146870_();
                removed++;
            }
        }
        if (removed > 0) {
            DMZSparking.LOGGER.info("[NPC] {} duplicate NPC(s) removed in {}.",
                    removed, level.m_46472_().m_135782_());
        }
        if (!reported) {
            reported = true;
            DMZSparking.LOGGER.info("[NPC] Duplicate check running: {} placed NPCs loaded, {} distinct, {} removed.",
                    seen, keeper.size(), removed);
        }
    }

    /* NPCs placed by this mod are keyed by their placement id; other master_* or quest NPCs
     * by type and block position. */
    private static String keyOf(Entity entity) {
        // Placement ids starting with dmzsparking_ are keyed by id alone, so two NPCs with the
        // same such id are duplicates wherever they stand.
        String id = entity.getPersistentData().m_128461_("dmz_npc_placement_id");
        if (!id.isEmpty() && id.startsWith(OURS)) {
            return "id:" + id;
        }
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (type == null || !isNpcType(type)) {
            return null;
        }
        BlockPos at = entity.m_20183_();
        // Position keys use block coordinates, so two entities of one type in the same block
        // collapse, e.g. at:dragonminez:master_a@10,64,-3.
        return "at:" + type + "@" + at.m_123341_() + "," + at.m_123342_() + "," + at.m_123343_();
    }

    /**
     * Accepts only the dragonminez and dmzsparking namespaces, with a path starting with master_
     * or exactly quest_npc.
     */
    private static boolean isNpcType(ResourceLocation type) {
        if (!"dragonminez".equals(type.m_135827_()) && !"dmzsparking".equals(type.m_135827_())) {
            return false;
        }
        String path = type.m_135815_();
        return path.startsWith("master_") || path.equals("quest_npc");
    }
}
