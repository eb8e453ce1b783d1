/*
 * Cancels block breaking and placing in the ring worlds listed in SuperScenes.RINGS, and on
 * Beerus' planet while its config switch protects it, unless the actor passes builder(). Each
 * handler first skips any level that is not a ServerLevel, then resolves the world through
 * ringWorld or beerusPlanet. Buckets are checked against Beerus' planet alone, and explosions keep
 * going but lose their block list. check() returns complaint strings from a truth-table test of
 * refuses and a count of the ring entries.
 */
package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.divine.DestroyerPlanetBuilder;
import com.nornelio.dmzsparking.form.SparkingServerConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps the ring worlds, and Beerus' planet when protected, from being broken, built on or
 * blown up by anyone but an operator in creative.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class StoryPlaceGuard {

    private StoryPlaceGuard() {
    }

    /** A ring world refuses everyone but a creative operator. */
    static boolean refuses(boolean ringWorld, boolean creativeOperator) {
        // Worked through: in a ring world a survival player gives true && !false = true, so the
        // event is cancelled; outside a ring world the result is false whoever acts.
        return ringWorld && !creativeOperator;
    }

    private static boolean ringWorld(Level level) {
        // Beerus' planet counts as a ring world here, so the break, place and explosion handlers
        // guard it as well, but only while the config switch is on.
        return SuperScenes.RINGS.contains(level.m_46472_().m_135782_()) || beerusPlanet(level);
    }

    /** Beerus' planet is guarded only while its config switch protects it. */
    private static boolean beerusPlanet(Level level) {
        return DestroyerPlanetBuilder.isPlanet(level)
                && SparkingServerConfig.beerusPlanetProtected();
    }

    private static String place(Level level) {
        return beerusPlanet(level) ? "Beerus' planet is" : "This arena is";
    }

    /** A player in creative with operator permission level 2. */
    private static boolean builder(Entity who) {
        return who instanceof ServerPlayer player
                && player.m_7500_() && player.m_20310_(2);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Levels that are not ServerLevel pass through with nothing checked.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (refuses(ringWorld(level), builder(event.getPlayer()))) {
            event.setCanceled(true);
            event.getPlayer().m_5661_(
                    Component.m_237113_(place(level) + " not yours to break.")
                            .m_130940_(ChatFormatting.GRAY), true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (refuses(ringWorld(level), builder(event.getEntity()))) {
            event.setCanceled(true);
            // The placing entity need not be a player; the placement is cancelled either way, but
            // only a ServerPlayer gets the message.
            if (event.getEntity() instanceof ServerPlayer player) {
                player.m_5661_(
                        Component.m_237113_(place(level) + " not yours to build on.")
                                .m_130940_(ChatFormatting.GRAY), true);
            }
        }
    }

    /** Buckets are refused on Beerus' planet only. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBucket(FillBucketEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Calls beerusPlanet rather than ringWorld, so buckets still work in the ring arenas.
        if (beerusPlanet(level) && !builder(event.getEntity())) {
            event.setCanceled(true);
            event.getEntity().m_5661_(
                    Component.m_237113_(place(level) + " not yours to build on.")
                            .m_130940_(ChatFormatting.GRAY), true);
        }
    }

    /** Explosions in a guarded world still go off but break no blocks. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        // There is no builder exemption here; every explosion in a guarded world, whoever caused
        // it, has its affected-block list emptied, and only that list is changed.
        if (ringWorld(event.getLevel())) event.getAffectedBlocks().clear();
    }

    static List<String> check() {
        List<String> c = new ArrayList<>();
        // Only the pair (true, false) may refuse; each of the other three combinations must let
        // the action through.
        if (!refuses(true, false) || refuses(true, true)
                || refuses(false, false) || refuses(false, true)) {
            c.add("story places: the ring worlds are not guarded exactly against everyone but an " +
                    "operator in creative");
        }
        // Only the number of ring entries is checked, not which worlds they are.
        if (SuperScenes.RINGS.size() != 3) {
            c.add("story places: the guarded ring worlds are not the U6 arena, the Expo and the " +
                    "World of Void");
        }
        return c;
    }
}
