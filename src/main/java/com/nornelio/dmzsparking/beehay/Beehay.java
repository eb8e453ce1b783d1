package com.nornelio.dmzsparking.beehay;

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
 * Beehay, a pitted rock in deep space. It opens on the star chart once Ledgic's saga is done.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Beehay {

    public static final ResourceKey<Level> BEEHAY = ResourceKey.create(Registries.DIMENSION,
        ResourceLocation.fromNamespaceAndPath("dmzsparking", "beehay"));

    /** Player tag that marks Beehay as unlocked. */
    public static final String TAG = "dmzsparking.beehay_unlocked";

    /** Quest key of Ledgic's end. */
    static final String OPENS_AFTER = "gt_saga:3";

    /** How often, in ticks, each player is checked. */
    static final int LOOK_EVERY = 40;

    /**
     * Holds only static members; never instantiated.
     */
    private Beehay() {}

    /** The decision as a function - an already tagged player answers no, so it opens only once. */
    static boolean opens(boolean ledgicDone, boolean alreadyTagged) {
        // Tagged players always answer no, so the unlock message and log come once per player.
        return ledgicDone && !alreadyTagged;
    }

    /** Whether Ledgic's end is done; any failure inside DragonMineZ counts as not done. */
    static boolean ledgicDone(ServerPlayer player) {
        try {
            return QuestUnlocks.isCompleted(player, OPENS_AFTER);
        } catch (RuntimeException | LinkageError unreadable) {
            return false;
        }
    }

    /** Checks each player every {@link #LOOK_EVERY} ticks, spread over the players by their id. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // END phase and ServerPlayer only, so the check runs once per tick and only on the server.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Adding the entity id staggers players over the 40 ticks: ids 3 and 4 land on different
        // ticks, each player still looked at once per 40.
        if (player.getServer() == null || (player.tickCount + player.getId()) % LOOK_EVERY != 0) return;
        try {
            if (!opens(ledgicDone(player), player.getTags().contains(TAG))) return;

            // The tag is set first, so the next look answers no.
            player.addTag(TAG);
            PodTakeover.pushUnlocks(player);   // Open now, not at the next relog.
            MirroredTags.send(player);         // The client needs the tag too - see MirroredTags.
            player.sendSystemMessage(Component.literal("The radar points to a pitted rock in deep space - Beehay is now on your star chart.")
                .withStyle(net.minecraft.ChatFormatting.GREEN));
            DMZSparking.LOGGER.info("[Beehay] {}: {} done - Beehay open.", player.getGameProfile().getName(), OPENS_AFTER);
        } catch (RuntimeException unexpected) {
            // Log and go on, so a failure never breaks the tick.
            DMZSparking.LOGGER.error("[Beehay] the look at {} failed - nothing changed: {}",
                player.getGameProfile().getName(), unexpected.toString());
        }
    }

    public static List<String> selfTest() {
        List<String> out = new ArrayList<>();
        // Covers the three cases of the truth table: only done and untagged opens.
        if (!opens(true, false) || opens(false, false) || opens(true, true))
            out.add("beehay: Ledgic's end does not open Beehay once, or something else does");
        // The star chart entry must use this exact tag and this dimension, or the unlock shows
        // nothing.
        if (!TAG.equals(StarSystem.Body.BEEHAY.unlockTag)
                || !BEEHAY.location().equals(StarSystem.Body.BEEHAY.planet.dimension))
            out.add("beehay: the star chart reads another tag or another world");
        if (!MirroredTags.LISTED.contains(TAG))
            out.add("beehay: the client never learns the tag - the pod list stays locked");
        out.addAll(BeehayLand.selfTest());
        // An empty list means every check passed.
        return out;
    }
}
