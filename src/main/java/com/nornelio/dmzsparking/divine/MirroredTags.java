/*
 * Works out which of a fixed list of progression tags a server player already has and sends that
 * list through SparkingNetwork.sendMirroredTags when the player logs in, respawns or changes
 * dimension. The three event handlers pass the player to sendTo, which passes only server players
 * on to send. admitted does the reverse job for an incoming list: it keeps only strings that
 * appear in LISTED, drops repeats and keeps the order they arrived in.
 */
package com.nornelio.dmzsparking.divine;

import com.nornelio.dmzsparking.form.GodKiCombos;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Progression tags carried by the player, mirrored to the client on login,
 * respawn and dimension change.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class MirroredTags {

    /**
     * LISTED below also reads GodKiCombos.TAGS at indices 0 to 3, so this class fails to
     * initialise if that list holds fewer than four entries.
     */
    public static final String VEGETA = "dmzsparking.vegeta_unlocked";

    /**
     * The tags worth mirroring.
     */
    public static final List<String> LISTED = List.of(
            "dmzsparking.beerus_planet_unlocked",
            VEGETA,
            "dmzsparking.new_namek_settled",
            "dmzsparking.yardrat_unlocked",
            "dmzsparking.vampa_unlocked",
            "dmzsparking.imecka_unlocked",
            "dmzsparking.luud_unlocked",
            "dmzsparking.beehay_unlocked",
            "dmzsparking.m2_unlocked",
            "dmzsparking.tuffle_unlocked",
            "dmzsparking.zuno_unlocked",
            "dmzsparking.new_vegeta_unlocked",
            "dmzsparking.tournament_planet_unlocked",
            "dmzsparking.super_balls_revealed",
            "dmzsparking.broly_sky_dunkel",
            "dmzsparking.broly_sky_glut",
            GodKiCombos.TAGS.get(0),
            GodKiCombos.TAGS.get(1),
            GodKiCombos.TAGS.get(2),
            GodKiCombos.TAGS.get(3));

    private MirroredTags() {
    }

    /**
     * Send the listed tags the player already carries.
     */
    public static void send(ServerPlayer player) {
        // The result follows the order of LISTED, not the player's own tag order. An empty list is
        // still sent when the player has none of the tags.
        List<String> carried = new ArrayList<>();
        for (String tag : LISTED) {
            if (player.m_19880_().contains(tag)) {
                carried.add(tag);
            }
        }
        SparkingNetwork.sendMirroredTags(player, carried);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        sendTo(event.getEntity());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        sendTo(event.getEntity());
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        sendTo(event.getEntity());
    }

    private static void sendTo(Player entity) {
        // A Player that is not a ServerPlayer is ignored, so nothing is sent from the client side.
        if (entity instanceof ServerPlayer player) {
            send(player);
        }
    }

    /**
     * Keep only listed tags, each once, in the order received.
     */
    public static List<String> admitted(List<String> received) {
        // For example, with a received list of [a, x, a], where a is listed and x is not, the
        // result is [a]. A null list throws when the loop starts.
        List<String> kept = new ArrayList<>();
        for (String tag : received) {
            if (LISTED.contains(tag) && !kept.contains(tag)) {
                kept.add(tag);
            }
        }
        return kept;
    }
}
