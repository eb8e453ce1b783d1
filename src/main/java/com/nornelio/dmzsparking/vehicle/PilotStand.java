package com.nornelio.dmzsparking.vehicle;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Who holds a ship's controls, taken by standing at its pilot stand.
 *
 * The holder keeps them until he leaves the place (farther than {@link #LEAVE} blocks), is
 * seated, leaves the world, dies or logs out.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class PilotStand {
    private PilotStand() {}

    /** Take it from this distance of his own place (horizontal, blocks). */
    static final double TAKE = 1.25;
    /** He has walked away when he is beyond this (horizontal, blocks). */
    static final double LEAVE = 1.75;


    /**
     * The dimension is held as its id string, so keys compare by value.
     */
    private record Key(String dimension, BlockPos anchor) {}

    /** Which ship's controls are held, and by whom. Kept in memory only. */
    private static final Map<Key, UUID> HOLDERS = new ConcurrentHashMap<>();

    /** Who steers this ship, or {@code null} when nobody is at the controls. */
    static UUID holder(ServerLevel level, BlockPos anchor) {
        return HOLDERS.get(new Key(level.m_46472_().m_135782_().toString(), anchor));
    }

    /**
     * Takes or releases the controls at a console.
     *
     * @return the refusal's message key, or {@code null} when he took or released them.
     */
    static String use(ServerLevel level, BlockPos anchor, Player player) {
        BlockState state = level.m_8055_(anchor);
        if (!(state.m_60734_() instanceof VehicleAnchorBlock)
                || !(level.m_7702_(anchor) instanceof VehicleAnchorBlockEntity anchorEntity))
            return "message.dmzsparking.vehicle.gone";
        VehicleSpec spec = VehicleSpec.of(state.m_61143_(VehicleAnchorBlock.KIND));
        if (spec == null || spec.pilotStand() == null)
            // No standing place: the console is steered from a seat.
            return "message.dmzsparking.vehicle.console_seated";

        // An immutable copy is stored, so a caller's position changing later cannot alter the map
        // key.
        Key key = new Key(level.m_46472_().m_135782_().toString(), anchor.m_7949_());
        UUID now = HOLDERS.get(key);
        // now may be null; comparing from the player's id handles that case.
        if (player.m_20148_().equals(now)) {
            // The holder using the console again lets go.
            HOLDERS.remove(key);
            player.m_5661_(Component.m_237115_("message.dmzsparking.vehicle.controls_released"), true);
            DMZSparking.LOGGER.info("[Vehicle] {} hands back the controls of {} at {}.",
                    player.m_36316_().getName(), spec.kind().id(), anchor.m_123344_());
            return null;
        }
        // A console held by someone else cannot be taken over here; only hand replaces a holder.
        if (now != null) return "message.dmzsparking.vehicle.controls_taken";

        VehicleBook.Entry entry = VehicleBook.of(level.m_7654_()).get(anchorEntity.ship());
        // The permission test comes after release, so a holder can always let go.
        if (!VehiclePolicy.mayPilot(entry, player)) return "message.dmzsparking.vehicle.not_pilot";

        Vec3 stand = VehicleSpec.toWorld(anchor, state.m_61143_(VehicleAnchorBlock.f_54117_),
                spec.pilotStand());
        // Taking needs 1.25 horizontal and 0.6 vertical, tighter than the 1.75 and 1.0 of
        // stillThere, so standing near the edge does not flip between taken and released.
        if (player.m_20159_() || horizontal(player.m_20182_(), stand) > TAKE
                || Math.abs(player.m_20186_() - stand.f_82480_) > 0.6)
            // He must stand, unseated, at the pilot stand.
            return "message.dmzsparking.vehicle.stand_at_console";

        HOLDERS.put(key, player.m_20148_());
        player.m_5661_(Component.m_237115_("message.dmzsparking.vehicle.controls_taken_self"), true);
        DMZSparking.LOGGER.info("[Vehicle] {} takes the controls of {} at {} standing.",
                player.m_36316_().getName(), spec.kind().id(), anchor.m_123344_());
        return null;
    }

    /**
     * Hands the controls of this ship to the pilot, without a distance test, dropping any other
     * controls he held.
     */
    static void hand(ServerLevel level, BlockPos anchor, UUID pilot) {
        // A pilot holds at most one ship. His old entries are removed before the put, so the new
        // one survives.
        HOLDERS.values().removeIf(pilot::equals);
        HOLDERS.put(new Key(level.m_46472_().m_135782_().toString(), anchor.m_7949_()), pilot);
    }

    /** Horizontal distance between two positions. */
    static double horizontal(Vec3 a, Vec3 b) {
        return Math.hypot(a.f_82479_ - b.f_82479_, a.f_82481_ - b.f_82481_);
    }

    /**
     * Every fifth server tick, releases the controls of holders who are no longer at their place.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || HOLDERS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        // The check runs every fifth tick only, so a release can lag up to four ticks.
        if (server.m_129921_() % 5 != 0) return;
        HOLDERS.entrySet().removeIf(entry -> {
            String why = stillThere(server, entry.getKey(), entry.getValue());
            if (why == null) return false;
            ServerPlayer player = server.m_6846_().m_11259_(entry.getValue());
            // The message goes out only if the player is online.
            if (player != null)
                player.m_5661_(Component.m_237115_("message.dmzsparking.vehicle.controls_released"), true);
            DMZSparking.LOGGER.info("[Vehicle] the controls of the ship at {} go back: {}.",
                    entry.getKey().anchor().m_123344_(), why);
            return true;
        });
    }

    /** Why {@code who} no longer holds {@code key}, or {@code null} to keep it. A seated holder
     * has left his place. */
    private static String stillThere(MinecraftServer server, Key key, UUID who) {
        ServerPlayer player = server.m_6846_().m_11259_(who);
        if (player == null || !player.m_6084_()) return "pilot gone";
        if (!player.m_9236_().m_46472_().m_135782_().toString().equals(key.dimension()))
            return "pilot in another world";
        ServerLevel level = player.m_284548_();
        // The anchor's chunk is tested before its block is read; an unloaded ship releases its
        // controls.
        if (!level.m_46749_(key.anchor())) return "ship not loaded";
        BlockState state = level.m_8055_(key.anchor());
        if (!(state.m_60734_() instanceof VehicleAnchorBlock)) return "ship gone";
        VehicleSpec spec = VehicleSpec.of(state.m_61143_(VehicleAnchorBlock.KIND));
        if (spec == null || spec.pilotStand() == null) return "ship gone";
        Vec3 stand = VehicleSpec.toWorld(key.anchor(), state.m_61143_(VehicleAnchorBlock.f_54117_),
                spec.pilotStand());
        // Being seated releases the controls even right at the stand.
        if (player.m_20159_() || horizontal(player.m_20182_(), stand) > LEAVE
                || Math.abs(player.m_20186_() - stand.f_82480_) > 1.0)
            return "pilot left his place";
        return null;
    }

    /** Logging out drops whatever controls the player held. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        java.util.UUID id = event.getEntity().m_20148_();
        // Every ship he held is released, not just one.
        HOLDERS.values().removeIf(id::equals);
    }

    /** The holder's name for a console, or {@code nobody} when nobody holds it. */
    static String describe(ServerLevel level, BlockPos anchor) {
        UUID id = holder(level, anchor);
        if (id == null) return "nobody";
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(id);
        // A holder who is offline shows as his UUID.
        return player != null ? player.m_36316_().getName() : id.toString();
    }
}
