/*
 * Opens Luud for a server player at most once, checking each player every LOOK_EVERY ticks at the
 * end of a tick. A look adds TAG only when quest OPENS_AFTER is complete and TAG is still absent,
 * then calls PodTakeover.pushUnlocks and MirroredTags.send. If either call throws, TAG is removed
 * again and the failure is logged. selfTest collects one message per broken rule, including
 * LuudLand's.
 */
package com.nornelio.dmzsparking.luud;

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
 * Planet Luud: it opens once the Para Brothers quest is done. Opening sets the door tag,
 * pushes the pod unlocks and mirrors the tags to the client. A look ONLY reads that quest
 * and maybe sets the tag.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Luud {
    private Luud() {}

    /**
     * selfTest requires this key's location to equal StarSystem.Body.LUUD.planet.dimension.
     */
    public static final ResourceKey<Level> LUUD = ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("dmzsparking", "luud"));
    /**
     * Having this tag is the door state, so StarSystem.Body.LUUD.unlockTag and MirroredTags.LISTED
     * must hold the same string.
     */
    public static final String TAG = "dmzsparking.luud_unlocked";
    /** The quest whose completion opens Luud. */
    static final String OPENS_AFTER = "gt_saga:4";

    static final int LOOK_EVERY = 40;

    /**
     * True only when the quest is done and the door is still closed, so once the tag is on, the
     * unlock never runs again.
     */
    static boolean opens(boolean paraBrothersDone, boolean doorOpen) {
        return paraBrothersDone && !doorOpen;
    }

    static boolean paraBrothersDone(ServerPlayer player) {
        try {
            return QuestUnlocks.isCompleted(player, OPENS_AFTER);
        } catch (RuntimeException | LinkageError unreadable) {
            // A failing lookup, even a missing or mismatched QuestUnlocks class, counts as not
            // done, so nothing opens and the next look retries.
            return false;
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        if (player.m_20194_() == null) return;
        // Adding the entity id spreads players over different ticks, while each player is still
        // looked at every 40 ticks. For example, tick 35 plus id 5 gives 40, which is 0 mod 40, so
        // this tick looks.
        if ((player.f_19797_ + player.m_19879_()) % LOOK_EVERY != 0) return;

        try {
            boolean opensNow = opens(paraBrothersDone(player), player.m_19880_().contains(TAG));
            if (!opensNow) return;

            player.m_20049_(TAG);
            try {
                PodTakeover.pushUnlocks(player);
                MirroredTags.send(player);
            } catch (RuntimeException failure) {
                // Removes the tag just added, so a failed push or mirror leaves the door closed
                // and the next look tries again. The rethrow reaches the outer log.
                player.m_20137_(TAG);
                throw failure;
            }
            player.m_213846_(Component.m_237113_(
                    "Pan has been carried off to the cult's planet - Planet Luud is now on your star chart."
            ).m_130940_(ChatFormatting.GREEN));
            DMZSparking.LOGGER.info("[Luud] {}: {} done - Luud open.", player.m_36316_().getName(), OPENS_AFTER);
        } catch (RuntimeException failure) {
            // Any RuntimeException from a look ends here and is only logged, so it never leaves
            // the tick handler.
            DMZSparking.LOGGER.error("[Luud] the look at {} failed - nothing changed: {}",
                    player.m_36316_().getName(), failure.toString());
        }
    }

    /**
     * Storm-band smoothstep: 0 up to 0.1, 1 from 0.9, smooth in between. Pure, no Minecraft
     * side effects - the self-test covers it.
     */
    public static double swirlFront(double s) {
        // Maps s from 0.1 to 0.9 onto t from 0 to 1 and clamps outside that range. For example, s
        // = 0.3 gives t = 0.25.
        double t = Math.max(0.0, Math.min(1.0, (s - 0.1) / 0.8));
        // 3t² − 2t³ has zero slope at both ends. For example, t = 0.25 gives 0.0625 × 2.5 =
        // 0.15625.
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * An empty list means every check passed.
     */
    public static List<String> selfTest() {
        List<String> out = new ArrayList<>();
        if (!opens(true, false) || opens(false, false) || opens(true, true)) {
            out.add("luud: the Para Brothers do not open Luud once, or something else does");
        }
        if (!TAG.equals(StarSystem.Body.LUUD.unlockTag)
                || !LUUD.m_135782_().equals(StarSystem.Body.LUUD.planet.dimension)) {
            out.add("luud: the star chart reads another tag or another world");
        }
        if (!MirroredTags.LISTED.contains(TAG)) {
            out.add("luud: the client never learns the tag - the pod list stays locked");
        }
        if (swirlFront(-1.0D) != 0.0D
                || swirlFront(1.0D) != 1.0D
                || Math.abs(swirlFront(0.5D) - 0.5D) > 1.0e-9D) {
            out.add("luud: the storm band does not pass from behind the cube to in front of it");
        }
        out.addAll(LuudLand.selfTest());
        return out;
    }
}
