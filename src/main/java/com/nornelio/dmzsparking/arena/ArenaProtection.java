package com.nornelio.dmzsparking.arena;

import com.nornelio.dmzsparking.DMZSparking;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps the arena itself unbreakable.
 *
 * <p>Breaking and placing blocks is refused inside the recorded arena bounds, unless the
 * player is an operator (permission level 2). A refused player is told why on the action bar.
 * Explosions still go off, but leave the arena's blocks alone.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class ArenaProtection {

    /**
     * Holds only static event handlers, so it is never instantiated.
     */
    private ArenaProtection() {
    }

    /** whether an operation should be refused: inside the arena, and not by an operator. */
    public static boolean refuses(boolean insideArena, boolean operator) {
        // Outside the arena nothing is refused. Inside it, an operator is never refused.
        return insideArena && !operator;
    }

    private static boolean operator(Entity who) {
        // Anything that is not a ServerPlayer, including a null entity, never counts as an
        // operator, so a non-player placement inside the arena is always refused.
        return who instanceof ServerPlayer player && player.m_20310_(2);
    }

    private static void say(Entity who, String what) {
        // Only players are told why; other refused entities get no message.
        if (who instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237113_(what).m_130940_(ChatFormatting.GRAY), true);
        }
    }

    /**
     * HIGHEST priority cancels the break before lower-priority handlers run, and those handlers
     * are skipped unless they ask to receive cancelled events.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Footprints are recorded per ServerLevel, so any other level is left alone.
        if (!((Object) event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (refuses(ArenaSpawnGuard.inside(level, event.getPos()), operator(event.getPlayer()))) {
            event.setCanceled(true);
            say(event.getPlayer(), "The arena is not yours to break.");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!((Object) event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (refuses(ArenaSpawnGuard.inside(level, event.getPos()), operator(event.getEntity()))) {
            event.setCanceled(true);
            say(event.getEntity(), "The arena is not yours to build on.");
        }
    }

    /**
     * The explosion itself is not cancelled; only the arena's blocks are taken out of the
     * list it destroys, so everything outside the arena is still affected.
     */
    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        int before = event.getAffectedBlocks().size();
        // Removing positions from the explosion's own list is what spares those blocks while the
        // rest of the blast goes ahead.
        event.getAffectedBlocks().removeIf(at -> ArenaSpawnGuard.inside(level, at));
        // The difference is the number of arena blocks spared, e.g. 40 affected before and 28
        // after gives 12.
        int kept = before - event.getAffectedBlocks().size();
        if (kept > 0) {
            DMZSparking.LOGGER.debug("[Arena] an explosion at {} was kept off {} arena blocks.",
                    BlockPos.m_274446_(event.getExplosion().getPosition()).m_123344_(), kept);
        }
    }
}
