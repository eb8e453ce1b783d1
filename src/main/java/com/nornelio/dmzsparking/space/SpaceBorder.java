/*
 * Sets the world border of the mod's two dimensions to centre 0,0 and size 59,999,968 and pushes
 * it to the players in them. This runs on server start and again whenever the overworld border's
 * size, size change or centre fires a listener. A player also gets the border of the dimension
 * they are in when they log in, respawn or change dimension, as long as it is one of the two.
 * Players elsewhere receive nothing from this class.
 */
package com.nornelio.dmzsparking.space;

import java.util.List;

import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.BorderChangeListener;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps the world border out of the mod's own dimensions: centred at 0,0 at its largest size,
 * and sent to every player who is in one of them.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SpaceBorder {

    private SpaceBorder() {
    }

    private static final List<ResourceKey<Level>> OWN = List.of(ShipVoyage.SPACE, ShipVoyage.INTERIORS);

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        // The listener goes on the overworld's border before the first free, so every later
        // overworld change re-frees both dimensions.
        server.m_129783_().m_6857_().m_61929_(new Undo(server));
        free(server);
    }

    /** Resets the border of each own dimension, if needed, and resends it to the players there. */
    static void free(MinecraftServer server) {
        for (ResourceKey<Level> key : OWN) {
            ServerLevel level = server.m_129880_(key);
            // A dimension the server does not have is skipped.
            if (level == null) continue;
            WorldBorder border = level.m_6857_();
            // The border is reset only when its centre or size differs, but it is resent to the
            // players every time.
            if (border.m_6347_() != 0 || border.m_6345_() != 0 || border.m_61959_() != 59_999_968) {
                border.m_61949_(0, 0);
                border.m_61917_(59_999_968);
            }
            // Pushes the border to the players already there, so their clients show the current
            // one.
            for (ServerPlayer player : level.m_6907_())
                player.f_8906_.m_9829_(new ClientboundInitializeBorderPacket(border));
        }
    }

    private static void tell(Player player) {
        // Only server players whose current level is one of OWN get the border.
        if (player instanceof ServerPlayer p && OWN.contains(p.m_9236_().m_46472_()))
            p.f_8906_.m_9829_(new ClientboundInitializeBorderPacket(p.m_9236_().m_6857_()));
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        tell(event.getEntity());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        tell(event.getEntity());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        tell(event.getEntity());
    }

    /** Frees the own dimensions' borders again whenever the overworld's size or centre changes. */
    private record Undo(MinecraftServer server) implements BorderChangeListener {
        /**
         * The three callbacks that carry a new size, a size change over time or a new centre each
         * call free.
         */
        public void m_6312_(WorldBorder b, double size) {
            free(server);
        }

        public void m_6689_(WorldBorder b, double from, double to, long ms) {
            free(server);
        }

        public void m_7721_(WorldBorder b, double x, double z) {
            free(server);
        }

        /**
         * The four remaining callbacks carry a distance, a block count or seconds, none of which
         * is the size or centre, so they do nothing.
         */
        public void m_6315_(WorldBorder b, double distance) {
        }

        public void m_6313_(WorldBorder b, double blocks) {
        }

        public void m_5904_(WorldBorder b, int seconds) {
        }

        public void m_5903_(WorldBorder b, int seconds) {
        }
    }
}
