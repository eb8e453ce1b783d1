package com.nornelio.dmzsparking.imecka;

import com.dragonminez.common.quest.QuestUnlocks;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.divine.MirroredTags;
import com.nornelio.dmzsparking.space.StarSystem;
import com.nornelio.dmzsparking.travel.PodTakeover;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Imecka's door: once the player has finished the take-off quest, the world is unlocked on
 * the star chart.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Imecka {

    /** The Imecka dimension. */
    public static final ResourceKey<Level> IMECKA = ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("dmzsparking", "imecka"));

    /** Earned once and kept. */
    public static final String TAG = "dmzsparking.imecka_unlocked";

    /** The quest whose completion opens Imecka. */
    static final String OPENS_AFTER = "gt_saga:2";

    /** How often, in ticks, each player is looked at. */
    static final int LOOK_EVERY = 40;

    private Imecka() {
    }

    /** The gate, pure so it can be tested: only the completion opens, and only once. */
    static boolean opens(boolean takeOffDone, boolean alreadyOpen) {
        // Once the tag is present, alreadyOpen blocks a second opening, so the message and log
        // appear only once.
        return takeOffDone && !alreadyOpen;
    }

    /**
     * Has the take-off happened? Unreadable (no quest mod in the pack, or a failure reading it)
     * means locked.
     */
    static boolean takeOffDone(ServerPlayer player) {
        // LinkageError covers the quest classes being absent from the pack. Either failure reads
        // as locked.
        try {
            return QuestUnlocks.isCompleted(player, OPENS_AFTER);
        } catch (RuntimeException | LinkageError unreadable) {
            return false;
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        // A player is looked at only when the sum is a multiple of LOOK_EVERY. The tag check sits
        // past this gate, so it does not run every tick.
        if (player.m_20194_() == null || (player.f_19797_ + player.m_19879_()) % LOOK_EVERY != 0) return;

        try {
            if (opens(takeOffDone(player), player.m_19880_().contains(TAG))) {
                // The tag is set before the unlocks are pushed and the tags are mirrored to the
                // client.
                player.m_20049_(TAG);
                PodTakeover.pushUnlocks(player);
                MirroredTags.send(player);
                player.m_213846_(Component.m_237113_(
                        "The ship is ready for the Black Star Dragon Balls - Imecka is now on your star chart.")
                        .m_130940_(ChatFormatting.GREEN));
                DMZSparking.LOGGER.info("[Imecka] {}: {} done - Imecka open.",
                        player.m_36316_().getName(), OPENS_AFTER);
            }
        } catch (RuntimeException failure) {
            // This sits on the server tick - one failure must never take the loop down.
            DMZSparking.LOGGER.error("[Imecka] the look at {} failed - nothing changed: {}",
                    player.m_36316_().getName(), failure.toString());
        }
    }

    /** Checks the pure parts and the wiring to the star chart; returns what is wrong. */
    public static List<String> selfTest() {
        List<String> out = new ArrayList<>();

        if (!opens(true, false) || opens(false, false) || opens(true, true)) {
            out.add("imecka: the take-off does not open Imecka once, or something else does");
        }
        // Imecka's tag and dimension must match what the star chart reads, or the chart never
        // opens it.
        if (!TAG.equals(StarSystem.Body.IMECKA.unlockTag)
                || !IMECKA.m_135782_().equals(StarSystem.Body.IMECKA.planet.dimension)) {
            out.add("imecka: the star chart reads another tag or another world");
        }
        if (!MirroredTags.LISTED.contains(TAG)) {
            out.add("imecka: the client never learns the tag - the pod list stays locked");
        }

        out.addAll(ImeckaLand.selfTest());
        return out;
    }
}
