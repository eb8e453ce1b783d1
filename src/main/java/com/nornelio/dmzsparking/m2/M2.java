/*
 * Opens M-2 for a server player at most once, checking each player every LOOK_EVERY ticks at the
 * end of a tick. When quest OPENS_AFTER is complete and TAG is absent, a look adds TAG, calls
 * PodTakeover.pushUnlocks and MirroredTags.send, then messages the player and logs. Any
 * RuntimeException is caught and logged. selfTest returns the broken rules, including M2Land's.
 */
package com.nornelio.dmzsparking.m2;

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
 * Planet M-2: it opens when the Luud quest is done. Same plumbing as Luud: door tag, pod-list
 * push, mirrored tags. The self-test checks that TAG matches the star-chart body.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class M2 {
    private M2() {}

    public static final ResourceKey<Level> M2 = ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("dmzsparking", "m2"));
    /**
     * StarSystem.Body.M2.unlockTag and MirroredTags.LISTED must hold this same string, or selfTest
     * reports it.
     */
    public static final String TAG = "dmzsparking.m2_unlocked";
    /** The quest whose completion opens M-2. */
    static final String OPENS_AFTER = "gt_saga:5";

    static final int LOOK_EVERY = 40;

    /**
     * True only when the quest is done and the tag is still absent, so a player with the tag is
     * never opened again.
     */
    static boolean opens(boolean luudDone, boolean doorOpen) {
        return luudDone && !doorOpen;
    }

    static boolean luudDone(ServerPlayer player) {
        try {
            return QuestUnlocks.isCompleted(player, OPENS_AFTER);
        } catch (RuntimeException | LinkageError unreadable) {
            // Any lookup failure reads as not done, so the next look tries again.
            return false;
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        if (player.m_20194_() == null) return;
        // The entity id offsets each player's look tick. For example, tick 38 with id 2 gives 40,
        // so this tick looks.
        if ((player.f_19797_ + player.m_19879_()) % LOOK_EVERY != 0) return;

        try {
            if (!opens(luudDone(player), player.m_19880_().contains(TAG))) return;
            player.m_20049_(TAG);
            PodTakeover.pushUnlocks(player);
            MirroredTags.send(player);
            player.m_213846_(Component.m_237113_(
                    "The last trail leads to the Machine Mutants' planet - M-2 is now on your star chart."
            ).m_130940_(ChatFormatting.GREEN));
            DMZSparking.LOGGER.info("[M-2] {}: {} done - M-2 open.", player.m_36316_().getName(), OPENS_AFTER);
        } catch (RuntimeException failure) {
            // Failures are only logged, so they never leave the tick handler.
            DMZSparking.LOGGER.error("[M-2] the look at {} failed - nothing changed: {}",
                    player.m_36316_().getName(), failure.toString());
        }
    }

    /**
     * Returns one message per failed check. An empty list means all passed.
     */
    public static List<String> selfTest() {
        List<String> out = new ArrayList<>();
        if (!opens(true, false) || opens(false, false) || opens(true, true))
            out.add("m-2: Luud's end does not open M-2 once, or something else does");
        if (!TAG.equals(StarSystem.Body.M2.unlockTag)
                || !M2.m_135782_().equals(StarSystem.Body.M2.planet.dimension))
            out.add("m-2: the star chart reads another tag or another world");
        if (!MirroredTags.LISTED.contains(TAG))
            out.add("m-2: the client never learns the tag - the pod list stays locked");
        out.addAll(M2Land.selfTest());
        return out;
    }
}
