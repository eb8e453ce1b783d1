/*
 * Opens Planet Tuffle for a player once they have finished the quest "gt_saga:14". A server-side
 * player tick handler runs every 40 ticks per player and asks the quest catalogue whether that
 * quest is done. If it is, and the player does not yet carry the unlock tag, it adds the tag,
 * pushes pod unlocks and mirrored tags, and sends a green chat notice. The tag on the player is
 * the only state kept, and its presence stops any later opening. selfTest checks the rule against
 * the star chart and the client tag list, then appends the ground generator's own checks.
 */
package com.nornelio.dmzsparking.tuffle;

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
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** GT saga 14 - everything that hangs off that one milestone, once. */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Tuffle {

    public static final ResourceKey<Level> TUFFLE = ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("dmzsparking", "tuffle"));

    /**
     * Player tag that marks Tuffle as opened; selfTest requires the star chart body and the
     * mirrored client list to use this same string.
     */
    public static final String TAG = "dmzsparking.tuffle_unlocked";

    static final String OPENS_AFTER = "gt_saga:14";

    /**
     * Ticks between two checks of the same player, about two seconds at the normal 20 ticks per
     * second.
     */
    static final int LOOK_EVERY = 40;

    private Tuffle() {
    }

    /** The whole decision: the quest is done and Tuffle has not been opened yet. Pure. */
    static boolean opens(boolean grandTorchDone, boolean alreadyOpened) {
        // True only for (true, false); an already opened player never opens again, so the opening
        // steps run once per player.
        return grandTorchDone && !alreadyOpened;
    }

    /** Whether the player finished the quest that opens Tuffle; any failure reads as not yet. */
    static boolean babyRisesDone(ServerPlayer player) {
        try {
            return QuestUnlocks.isCompleted(player, OPENS_AFTER);
        } catch (RuntimeException | LinkageError catalogueAbsentOrOld) {
            return false;
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on the server side is handled, so each player is looked at once per
        // tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        MinecraftServer server = player.m_20194_();
        // Adding the entity id staggers players across ticks: at tick 77, id 3 gives 80, a
        // multiple of 40, so that player is checked now, while id 4 gives 81 and waits until tick
        // 116.
        int phase = player.f_19797_ + player.m_19879_();
        if (server == null || phase % LOOK_EVERY != 0) {
            return;
        }
        try {
            boolean done = babyRisesDone(player);
            // The tag lookup is what makes the opening one-time.
            if (!opens(done, player.m_19880_().contains(TAG))) {
                return;
            }
            grantOpeningGift(player);
        } catch (RuntimeException failure) {
            // A failure is logged and swallowed so it never escapes the tick handler; if the tag
            // was not set yet, the next check 40 ticks later tries again.
            DMZSparking.LOGGER.error("[Tuffle] the look at {} failed - nothing changed: {}",
                    player.m_36316_().getName(), failure.toString());
        }
    }

    private static void grantOpeningGift(ServerPlayer player) {
        // The tag is added before the two pushes, so anything they read from the player's tags
        // already includes it.
        player.m_20049_(TAG);
        PodTakeover.pushUnlocks(player);
        MirroredTags.send(player);
        player.m_213846_(Component.m_237113_(
                        "A planet has appeared beside the Earth - Planet Tuffle is now on your star chart.")
                .m_130940_(ChatFormatting.GREEN));
        DMZSparking.LOGGER.info("[Tuffle] {}: {} done - Tuffle open.",
                player.m_36316_().getName(), OPENS_AFTER);
    }

    /** Consistency checks between the unlock rule, the star chart and the client tag list. */
    public static List<String> selfTest() {
        List<String> out = new ArrayList<>();
        // Covers all three cases that matter: it opens when done and unopened, and not when
        // unfinished or already opened.
        if (!opens(true, false) || opens(false, false) || opens(true, true)) {
            out.add("tuffle: GT 14 does not open Tuffle once, or something else does");
        }
        if (!"dmzsparking.tuffle_unlocked".equals(StarSystem.Body.TUFFLE.unlockTag)
                || !TUFFLE.m_135782_().equals(StarSystem.Body.TUFFLE.planet.dimension)) {
            out.add("tuffle: the star chart reads another tag or another world");
        }
        if (!MirroredTags.LISTED.contains(TAG)) {
            out.add("tuffle: the client never learns the tag - the pod list stays locked");
        }
        // Returns an empty list when every check passes.
        out.addAll(TuffleLand.selfTest());
        return out;
    }
}
