/*
 * Blocks breaking, placing and explosion damage around the ring of any tournament that is in its
 * countdown, fighting or between phase. For every event, the list of active rings is rebuilt from
 * the tournament saved data, keeping only states that have a ring centre in the event's level. A
 * ring covers a position inside the arena bounds widened by six blocks on each side, or inside a
 * 48-block sphere when no bounds are known, but never beyond 256 blocks from the centre. Player
 * edits are cancelled with a gray notice, while explosions just lose the covered blocks from their
 * list.
 */
package com.nornelio.dmzsparking.arena;

import com.nornelio.dmzsparking.tournament.TournamentArena;
import com.nornelio.dmzsparking.tournament.TournamentSavedData;
import com.nornelio.dmzsparking.tournament.TournamentState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps the ring of a running tournament from being broken, built on or blown up.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class RingGuard {

    /** How far past the arena's bounds the protection still reaches. */
    private static final int PAST_THE_EDGE = 6;

    /**
     * Radius of the fallback sphere; it is compared squared, like TOO_FAR.
     */
    private static final double VOID_REACH = 48.0;

    /**
     * Hard cutoff checked first: a position farther than this from the centre is never covered,
     * whatever the footprint says.
     */
    private static final double TOO_FAR = 256.0;

    private RingGuard() {}

    /**
     * Running at the highest priority cancels the break before later handlers that skip cancelled
     * events can act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player
                && guarded(player.m_284548_(), event.getPos())) {
            event.setCanceled(true);
            tell(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Only server players are stopped; the instanceof test also rejects a null or non-player
        // placer, so such placements go through.
        if (event.getEntity() instanceof ServerPlayer player
                && guarded(player.m_284548_(), event.getPos())) {
            event.setCanceled(true);
            tell(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplode(ExplosionEvent.Detonate event) {
        // Client-side explosions are left alone, since the tournament data is read only on the
        // server.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        List<Guarded> rings = ringsIn(level);                         // no fight under way, nothing to protect
        if (rings.isEmpty()) return;
        // The rings are built once per explosion rather than once per block, and removing covered
        // blocks from the affected list lets the rest of the blast still break what lies outside.
        event.getAffectedBlocks().removeIf(at -> {
            for (Guarded ring : rings) {
                if (ring.covers(at)) return true;
            }
            return false;
        });
    }

    /** A ring under way and the box it protects. */
    private record Guarded(BlockPos centre, BoundingBox footprint) {

        boolean covers(BlockPos at) {
            // Example: centre (0,64,0) and position (300,64,0) give 90000, which is above 256
            // squared (65536), so the answer is false.
            if (at.m_123331_(centre) > TOO_FAR * TOO_FAR) return false;

            // Without known bounds, fall back to a sphere around the centre.
            if (footprint == null) {
                return at.m_123331_(centre) <= VOID_REACH * VOID_REACH;
            }
            // Each axis is widened by PAST_THE_EDGE on both sides, so a footprint spanning x from
            // 10 to 20 covers x from 4 to 26.
            return at.m_123341_() >= footprint.m_162395_() - PAST_THE_EDGE
                    && at.m_123341_() <= footprint.m_162399_() + PAST_THE_EDGE
                    && at.m_123343_() >= footprint.m_162398_() - PAST_THE_EDGE
                    && at.m_123343_() <= footprint.m_162401_() + PAST_THE_EDGE
                    && at.m_123342_() >= footprint.m_162396_() - PAST_THE_EDGE
                    && at.m_123342_() <= footprint.m_162400_() + PAST_THE_EDGE;
        }
    }

    /**
     * Returns an empty list when there is no saved data, which leaves every handler with nothing
     * to protect.
     */
    private static List<Guarded> ringsIn(ServerLevel level) {
        TournamentSavedData saved = TournamentSavedData.of(level.m_7654_().m_129783_());
        if (saved == null) return List.of();

        List<Guarded> out = new ArrayList<>(1);
        for (TournamentState state : saved.all()) {
            if (state.ringCentre() == null) continue;
            // Tournaments whose arena lives in another level are ignored, so one dimension's fight
            // never locks blocks in another.
            if (!level.m_46472_().equals(state.arenaLevel())) continue;
            if (!underway(state)) continue;

            // The bounds may be null, and covers then falls back to the sphere.
            out.add(new Guarded(state.ringCentre(), TournamentArena.bounds(level, state.ringCentre())));
        }
        return out;
    }

    /**
     * Null inputs count as unguarded; the ring list is rebuilt on every call.
     */
    private static boolean guarded(ServerLevel level, BlockPos at) {
        if (level == null || at == null) return false;
        for (Guarded ring : ringsIn(level)) {
            if (ring.covers(at)) return true;
        }
        return false;
    }

    /**
     * Any other phase leaves the ring open to edits.
     */
    private static boolean underway(TournamentState state) {
        return state.phase() == TournamentState.Phase.COUNTDOWN
                || state.phase() == TournamentState.Phase.FIGHTING
                || state.phase() == TournamentState.Phase.BETWEEN;
    }

    private static void tell(ServerPlayer player) {
        player.m_5661_(Component.m_237113_(
                        "Not while a fight is on - the ring decides who is out.")
                .m_130940_(ChatFormatting.GRAY), true);
    }
}
