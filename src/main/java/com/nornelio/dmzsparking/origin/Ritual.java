package com.nornelio.dmzsparking.origin;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.story.Present;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The islanders' ritual at the end of the Namek prologue: started at the departure step on Namek, it runs
 * for {@link #TICKS} game ticks and then finishes the prologue on Earth.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Ritual {

    /** Game ticks from the start of the ritual to its end. */
    static final int TICKS = 160;
    /** Sent negated to the client when the islanders have arrived. */
    static final int ARRIVAL_TICKS = 50;

    private static final ResourceLocation AURA = ResourceLocation.fromNamespaceAndPath("dragonminez", "aura_start");
    private static final ResourceLocation GATHER = ResourceLocation.fromNamespaceAndPath("dragonminez", "ki_spiritbomb_charge");

    /** Game time at which each player's running ritual ends. */
    private static final Map<UUID, Long> DONE_AT = new ConcurrentHashMap<>();

    private Ritual() {
    }

    // --- the ritual --------------------------------------------------------------------------------------------

    /** Starts the ritual once for a player at the departure step on Namek. */
    static void begin(ServerPlayer player) {
        if (DONE_AT.containsKey(player.m_20148_()) || NamekPrologue.step(player) != NamekPrologue.Step.AUFBRUCH
                || !player.m_9236_().m_46472_().equals(DmzArrival.NAMEK_WORLD)) {
            return;
        }

        DONE_AT.put(player.m_20148_(), player.m_284548_().m_46467_() + TICKS);
        Present.line(player, null, Component.m_237115_("prologue.dmzsparking.namek.ritual"));
        play(player, AURA);
        play(player, GATHER);
        SparkingNetwork.sendRitual(player, new RitualS2CPacket(TICKS));
        DMZSparking.LOGGER.info("[Prologue] the islanders' ritual begins for {}.", player.m_36316_().getName());
    }

    /** Whether the player's ritual is running. */
    static boolean running(ServerPlayer player) {
        return DONE_AT.containsKey(player.m_20148_());
    }

    /** Tells the client that the islanders have arrived. */
    static void arrived(ServerPlayer player) {
        SparkingNetwork.sendRitual(player, new RitualS2CPacket(-ARRIVAL_TICKS));
        play(player, AURA);
    }

    /** Ends the ritual's effects on the client. */
    static void broken(ServerPlayer player) {
        SparkingNetwork.sendRitual(player, new RitualS2CPacket(0));
    }

    private static void play(ServerPlayer player, ResourceLocation id) {
        net.minecraft.sounds.SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(id);
        if (sound != null) {
            player.m_6330_(sound, net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    // --- the clock ---------------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || DONE_AT.isEmpty()) {
            return;
        }
        net.minecraft.server.MinecraftServer server = event.getServer();
        server.m_129783_().m_46467_();
        Iterator<Map.Entry<UUID, Long>> it = DONE_AT.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> done = it.next();
            ServerPlayer player = server.m_6846_().m_11259_(done.getKey());
            if (player == null) {
                it.remove();
                continue;
            }
            if (player.m_284548_().m_46467_() < done.getValue()) {
                continue;
            }
            it.remove();
            if (!NamekPrologue.finishOnEarth(player, "the islanders' ritual")) {
                broken(player);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        DONE_AT.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        DONE_AT.clear();
    }

}
