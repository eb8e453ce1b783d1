/*
 * Cancels block breaking and placing inside a fixed box in the null realm dimension unless the
 * acting player passes the level-2 permission check. It also strips that box from the block list
 * of every explosion there. All three handlers share isProtected, which checks the dimension
 * before the coordinates.
 */
package com.nornelio.dmzsparking.arena;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps the raised seat in the null realm intact: only operators may break or place blocks inside
 * it, and explosions leave it alone.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class StandsGuard {

    private StandsGuard() {}

    // Bounds of the protected seat, inclusive.
    private static final int X0 = -11;
    private static final int Y0 = 162;
    private static final int Z0 = -95;
    private static final int X1 = 11;
    private static final int Y1 = 187;
    private static final int Z1 = -73;

    private static boolean isProtected(Level level, BlockPos at) {
        // Both ends of each range are inclusive, so the box spans 23 by 26 by 23 blocks; for
        // example (11, 170, -80) is protected while (12, 170, -80) is not.
        return level.m_46472_() == NullRealm.DIMENSION
                && at.m_123341_() >= X0 && at.m_123341_() <= X1
                && at.m_123342_() >= Y0 && at.m_123342_() <= Y1
                && at.m_123343_() >= Z0 && at.m_123343_() <= Z1;
    }

    @SubscribeEvent
    public static void dismantle(BlockEvent.BreakEvent incoming) {
        // Events whose world is not a full Level pass through untouched.
        if (!(incoming.getLevel() instanceof Level level)) return;
        if (!isProtected(level, incoming.getPos())) return;
        // A breaker that is not a server player, or one that fails the check, reaches the cancel
        // below.
        if (incoming.getPlayer() instanceof ServerPlayer player && player.m_20310_(2)) return;
        incoming.setCanceled(true);
        if (incoming.getPlayer() instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237113_("The king's seat is not part of the fight."), true);
        }
    }

    @SubscribeEvent
    public static void place(net.minecraftforge.event.level.BlockEvent.EntityPlaceEvent incoming) {
        if (!(incoming.getLevel() instanceof Level level)) return;
        if (!isProtected(level, incoming.getPos())) return;
        // Unlike breaking, a refused placement sends no message, and non-player entities are
        // refused as well.
        if (incoming.getEntity() instanceof ServerPlayer player && player.m_20310_(2)) return;
        incoming.setCanceled(true);
    }

    /** Explosions in the null realm keep their effect everywhere but the seat. */
    @SubscribeEvent
    public static void blast(ExplosionEvent.Detonate incoming) {
        if (incoming.getLevel().m_46472_() != NullRealm.DIMENSION) return;
        // Only the block list is filtered, so the explosion still affects entities and the blocks
        // outside the box.
        incoming.getAffectedBlocks().removeIf(at -> isProtected(incoming.getLevel(), at));
    }
}
