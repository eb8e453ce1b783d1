package com.nornelio.dmzsparking.arena.v2;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * While a match is live, blocks inside its ring cannot be broken, placed or blown up.
 *
 * Only the active match's ring is guarded.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class BuildGuard {

    private BuildGuard() {}

    /** Tests the block's centre, not its corner, against the ring. */
    static boolean guarded(Level level, BlockPos at) {
        // With no active match nothing is guarded.
        Match active = Guard.active();
        if (active == null || level == null || at == null) return false;
        Ring ring = active.ring();
        if (!level.m_46472_().equals(ring.level())) return false;
        // For example, the block at (3, 64, -2) is tested at (3.5, 64.5, -1.5).
        return ring.contains(new Vec3(at.m_123341_() + 0.5, at.m_123342_() + 0.5, at.m_123343_() + 0.5));
    }

    /**
     * HIGHEST lets the cancel land before lower-priority listeners see the event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Break uses the breaking player's level rather than the event's level.
        if (guarded(event.getPlayer().m_9236_(), event.getPos())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Placements on an accessor that is not a Level are never guarded.
        if (event.getLevel() instanceof Level level && guarded(level, event.getPos())) {
            event.setCanceled(true);
        }
    }

    /** Drops the ring's blocks from the explosion; the rest of it goes ahead. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplode(ExplosionEvent.Detonate event) {
        // With no match live, the per-block check is skipped entirely.
        if (Guard.active() == null) return;
        event.getAffectedBlocks().removeIf(at -> guarded(event.getLevel(), at));
    }
}
