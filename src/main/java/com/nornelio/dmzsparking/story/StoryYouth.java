package com.nornelio.dmzsparking.story;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracks whether a player is in a youth story ("gt" or "daima"), applies the
 * young model scaling to his character and keeps clients in sync with it.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class StoryYouth {

    /** Where the story stands. Always in {@link StoryState}, never in stats. */
    private static final String KEY = "youthStory";

    /**
     * The youth state last broadcast for each player. A missing entry makes the next update
     * broadcast, whatever the state is.
     */
    private static final Map<Player, Boolean> SENT = new WeakHashMap<>();

    /**
     * The last resolved model scaling of each player, so his dimensions are
     * only refreshed when it actually changes.
     */
    private static final Map<Player, String> SIZES = Collections.synchronizedMap(new WeakHashMap<>());

    private StoryYouth() {}

    /** Starts a youth story, "gt" or "daima", for the player. */
    public static void begin(final net.minecraft.server.level.ServerPlayer player, final String saga) {
        // Only the two sagas that young() recognises are accepted; anything else throws before the
        // story tag is touched.
        if (!"gt".equals(saga) && !"daima".equals(saga)) {
            throw new IllegalArgumentException("Unknown youth story");
        }
        StoryState.tag(player).m_128359_(KEY, saga);
        // Marking the story initialized stops update from deriving the saga again from the tracked
        // quest.
        StoryState.tag(player).m_128379_("youthInitialized", true);
        // Applies and broadcasts at once instead of waiting for the next tick, unless the player's
        // data is still loading.
        update(player);
    }

    /**
     * Ends the youth story, but only when the given saga is the one currently
     * stored.
     */
    public static void end(final net.minecraft.server.level.ServerPlayer player, final String saga) {
        // The saga must not be null. A call naming the other saga leaves the current story in
        // place.
        if (saga.equals(StoryState.tag(player).m_128461_(KEY))) {
            StoryState.tag(player).m_128473_(KEY);
            update(player);
        }
    }

    /** Whether the story module is on and a youth story is active. */
    private static boolean young(final net.minecraft.server.level.ServerPlayer player) {
        final String form = StoryState.tag(player).m_128461_(KEY);
        // With the story module off, the stored saga is kept but the player counts as not young.
        return StoryModules.story()
                && ("gt".equals(form) || "daima".equals(form));
    }

    /**
     * Sets or releases the young override on the character, and refreshes the
     * player's dimensions when the resolved model scaling changed.
     */
    public static void apply(final Player player, final boolean young) {
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
            final Object character = data.getCharacter();
            if (character instanceof YouthScale stretchable) {
                stretchable.dmzsparking$setYoung(young);
                // Arrays.toString compares the scaling by content, because arrays have no value
                // equality.
                final String now = java.util.Arrays.toString(data.getCharacter().getResolvedModelScaling());
                // Map.put returns the previous value, which is null on the first call, so the
                // first apply always refreshes.
                if (!now.equals(SIZES.put(player, now))) {
                    // This runs every tick through update, so the refresh is limited to real
                    // changes.
                    player.m_6210_();
                }
            }
        });
    }

    private static void update(final net.minecraft.server.level.ServerPlayer player) {
        // Nothing is cleared or derived while stored data is still loading, so the loaded state is
        // not overwritten.
        if (com.dragonminez.server.storage.StorageManager.isLoadPending(player)) {
            return;
        }

        // A player without a character has no story yet.
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
            // A null status is left alone. Only a known status without a character clears the
            // story.
            if (data.getStatus() != null && !data.getStatus().isHasCreatedCharacter()) {
                StoryState.tag(player).m_128473_(KEY);
                StoryState.tag(player).m_128473_("youthInitialized");
            }
        });

        // Derive the story once from the tracked quest for players who started it before this existed.
        if (!StoryState.tag(player).m_128471_("youthInitialized")) {
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
                final com.dragonminez.common.quest.PlayerQuestData quests = data.getPlayerQuestData();
                // Returning here leaves youthInitialized unset, so the derivation is tried again
                // on later ticks until the quests and character exist.
                if (quests == null || data.getStatus() == null || !data.getStatus().isHasCreatedCharacter()) {
                    return;
                }
                final String tracked = quests.getTrackedQuestId();
                // A player counts as inside the saga between its first quest and its last one. For
                // example, gt_saga:1 done and gt_saga:46 not done means gt. Only one prefix can
                // match the tracked id.
                if (tracked != null && tracked.startsWith("gt_saga:")
                        && quests.isQuestCompleted("gt_saga:1")
                        && !quests.isQuestCompleted("gt_saga:46")) {
                    StoryState.tag(player).m_128359_(KEY, "gt");
                }
                if (tracked != null && tracked.startsWith("daima_saga:")
                        && quests.isQuestCompleted("daima_saga:1")
                        && !quests.isQuestCompleted("daima_saga:16")) {
                    StoryState.tag(player).m_128359_(KEY, "daima");
                }
                // This is set whatever the outcome, so a player found outside both sagas is never
                // derived again.
                StoryState.tag(player).m_128379_("youthInitialized", true);
            });
        }

        // The story ends once its final quest is completed.
        final String saga = StoryState.tag(player).m_128461_(KEY);
        if (!saga.isEmpty()) {
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
                final com.dragonminez.common.quest.PlayerQuestData quests = data.getPlayerQuestData();
                if (quests != null && quests.isQuestCompleted(
                        "gt".equals(saga) ? "gt_saga:46" : "daima_saga:16")) {
                    StoryState.tag(player).m_128473_(KEY);
                }
            });
        }

        final boolean young = young(player);
        apply(player, young);

        // Only broadcast when the state actually changed.
        final Boolean prior = SENT.put(player, young);
        // The state is broadcast the first time it is seen for a player and whenever it flips.
        if (prior == null || prior != young) {
            YouthNet.broadcast(player, young);
        }
    }

    /** Updates the youth state of server players at the end of every tick. */
    @SubscribeEvent
    public static void tick(final net.minecraftforge.event.TickEvent.PlayerTickEvent event) {
        // Runs once per tick on the server only, so client-side player instances never touch the
        // story tag.
        if (event.phase == net.minecraftforge.event.TickEvent.Phase.END
                && event.player instanceof net.minecraft.server.level.ServerPlayer player) {
            update(player);
        }
    }

    /** Sends the tracked player's youth state to the player who starts tracking him. */
    @SubscribeEvent
    public static void tracking(final net.minecraftforge.event.entity.player.PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer viewer
                && event.getTarget() instanceof net.minecraft.server.level.ServerPlayer subject) {
            // Sends the freshly computed state, not SENT, so a new viewer learns it even when
            // nothing changed.
            YouthNet.send(viewer, subject.m_20148_(), young(subject));
        }
    }

    /** Carries the story over to the cloned player. */
    @SubscribeEvent
    public static void clonePlayer(final net.minecraftforge.event.entity.player.PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof net.minecraft.server.level.ServerPlayer old
                && event.getEntity() instanceof net.minecraft.server.level.ServerPlayer next) {
            // The saga is copied only when the old player has one, and youthInitialized is copied
            // as it stands, even when false.
            final String saga = StoryState.tag(old).m_128461_(KEY);
            if (!saga.isEmpty()) {
                StoryState.tag(next).m_128359_(KEY, saga);
            }
            StoryState.tag(next).m_128379_("youthInitialized",
                    StoryState.tag(old).m_128471_("youthInitialized"));
        }
    }

    @SubscribeEvent
    public static void logout(final net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping both entries makes the next login broadcast again and refresh the dimensions.
        SENT.remove(event.getEntity());
        SIZES.remove(event.getEntity());
    }
}
