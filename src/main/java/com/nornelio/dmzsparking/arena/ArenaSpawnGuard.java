package com.nornelio.dmzsparking.arena;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.tournament.TournamentArena;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Refuses mob spawns inside the arena footprint.
 *
 * <p>Mobs tagged as the server's own, and mobs loaded back from disk, are let through;
 * any other mob joining a server level inside a recorded footprint is refused.
 * The footprints are also what {@link ArenaProtection} checks against.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class ArenaSpawnGuard {

    /** Persistent-data tag for mobs the server itself placed in the arena. */
    public static final String OURS = "dmzsparking_arena_own";

    /** Margin around the footprint that still counts as inside; none. */
    private static final int PAST_THE_WALL = 0;

    private ArenaSpawnGuard() {
    }

    /** mark a mob as the server's, for code that places them where the guard watches. */
    public static void ours(Entity what) {
        if (what != null) {
            what.getPersistentData().m_128379_(OURS, true);
        }
    }

    /** cancel a freshly spawned, untagged mob that would appear inside a known footprint. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only Mob instances are checked, so players, items and projectiles always join freely.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Mob mob)) {
            return;
        }
        // Tagged mobs pass wherever they are, even inside the footprint.
        if (mob.getPersistentData().m_128471_(OURS)) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // With no footprint recorded for this dimension, nothing is refused.
        if (!inAnArena(level, mob.m_20183_())) {
            return;
        }
        // Mobs loaded back from disk are kept, so a mob saved inside the arena survives the chunk
        // reloading.
        if (event.loadedFromDisk()) {
            return;
        }
        event.setCanceled(true);
        DMZSparking.LOGGER.debug("[Arena] refused a {} spawning inside the arena at {}.",
                mob.m_6095_().m_20675_(), mob.m_20183_());
    }

    // footprints keyed by dimension id.
    private static final java.util.Map<String, net.minecraft.world.level.levelgen.structure.BoundingBox>
            ARENAS = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * record the footprint for a world, once, from the ring that locates it.
     */
    public static void remember(ServerLevel level, BlockPos ring) {
        if (level == null || ring == null) {
            return;
        }
        // Only the first footprint per dimension is kept. Later calls for the same dimension do
        // nothing until forget() clears the map.
        if (ARENAS.containsKey(level.m_46472_().m_135782_().toString())) {
            return;
        }
        net.minecraft.world.level.levelgen.structure.BoundingBox arena =
                TournamentArena.bounds(level, ring);
        // A null from bounds records nothing, so a later call can try again.
        if (arena != null) {
            ARENAS.put(level.m_46472_().m_135782_().toString(), arena);
            DMZSparking.LOGGER.info("[Arena] the arena's footprint is known; nothing else will spawn inside it.");
        }
    }

    /**
     * forget every recorded footprint.
     */
    public static void forget() {
        ARENAS.clear();
    }

    /** the recorded footprint inside a world, for anything that has to stay out of it. */
    public static net.minecraft.world.level.levelgen.structure.BoundingBox footprint(ServerLevel level) {
        // Null when the level is null or no footprint is recorded for its dimension.
        return level == null ? null : ARENAS.get(level.m_46472_().m_135782_().toString());
    }

    /** whether a place in a world is part of an arena already found there. */
    public static boolean inside(ServerLevel level, BlockPos at) {
        // Unlike footprint, this does not accept a null level.
        return inAnArena(level, at);
    }

    private static boolean inAnArena(ServerLevel level, BlockPos at) {
        net.minecraft.world.level.levelgen.structure.BoundingBox arena =
                ARENAS.get(level.m_46472_().m_135782_().toString());
        if (arena == null) {
            return false;
        }
        // Bounds are inclusive on all three axes, and PAST_THE_WALL of 0 means exactly the box.
        // With x from 10 to 20, x=20 is inside and x=21 is not.
        return at.m_123341_() >= arena.m_162395_() - PAST_THE_WALL && at.m_123341_() <= arena.m_162399_() + PAST_THE_WALL
                && at.m_123343_() >= arena.m_162398_() - PAST_THE_WALL && at.m_123343_() <= arena.m_162401_() + PAST_THE_WALL
                && at.m_123342_() >= arena.m_162396_() - PAST_THE_WALL && at.m_123342_() <= arena.m_162400_() + PAST_THE_WALL;
    }
}
