package com.nornelio.dmzsparking.story;

import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.quest.QuestService;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Starts story quests at a spot found in the wild. The search is incremental - a few players per tick -
 * so it never blocks the server. A player with no spot, or whose start DragonMineZ refused, is held off
 * for {@link #HOLD_TICKS} before the next try.
 */
public final class Ambient {
    private Ambient() {}

    /** Pending searches by player; at most one per player. */
    private static final Map<UUID, Pending> QUEUE = new ConcurrentHashMap<>();

    /** The tick until which a player is not searched for again. */
    private static final Map<UUID, Long> HOLD = new ConcurrentHashMap<>();
    /**
     * 1200 ticks, one minute at 20 ticks per second.
     */
    private static final long HOLD_TICKS = 20L * 60;

    /** Players whose search steps each tick. */
    private static final int PLAYERS_PER_TICK = 2;

    private static final double ENEMY_RANGE = 128.0;

    private record Pending(
            StoryEvent event,
            String questKey,
            boolean resummon,
            AmbientSite.Search search) {}

    /**
     * Queues a search for a spot, unless the player is on hold. The announcement waits for the find so it
     * can carry the direction to walk.
     */
    static StoryStatus.Status request(ServerPlayer player, StoryEvent event, String questKey, boolean resummon) {
        // Holds are measured in the level's game time.
        long now = player.m_284548_().m_46467_();
        Long hold = HOLD.get(player.m_20148_());
        if (hold != null && now < hold) {
            // Seconds left, rounded down: 1199 ticks left reads as 59.
            return new StoryStatus.Status(StoryStatus.Reason.BACKING_OFF, String.valueOf((hold - now) / 20L));
        }
        // An earlier pending search is kept, so a repeat request neither restarts it nor swaps its
        // event or resummon flag.
        QUEUE.computeIfAbsent(player.m_20148_(), id -> new Pending(event, questKey, resummon, new AmbientSite.Search(player)));
        return new StoryStatus.Status(StoryStatus.Reason.AMBIENT_SEARCHING, null);
    }

    /**
     * Asks for a resummon in the wild when no enemy of the quest is present and the player is safe.
     * A follower of another player's party controller does not ask. Returns {@code null} when nothing is asked.
     */
    static StoryStatus.Status keep(ServerPlayer player, StoryEvent event, String questKey) {
        ServerLevel level = player.m_284548_();
        // Any one of these checks stops the request, so no search is queued while an enemy of the
        // quest is reported present.
        if (StoryController.enemyPresent(level, player.m_20148_(), questKey, player.m_20183_())) {
            return null;
        }
        if (!StoryController.safe(player)) {
            return null;
        }
        ServerPlayer controller = Stages.controllerOf(player);
        // A player who is his own controller, or has none, may still ask.
        if (controller != null && !controller.m_20148_().equals(player.m_20148_())) {
            return null;
        }
        return request(player, event, questKey, true);
    }

    /** Steps the searches of up to {@link #PLAYERS_PER_TICK} queued players. */
    static void tick(MinecraftServer server) {
        if (QUEUE.isEmpty()) {
            return;
        }
        int served = 0;
        for (var entry : QUEUE.entrySet()) {
            // served counts every visited entry, dropped ones included, so at most two are touched
            // per tick. Removing entries during the loop is allowed on a concurrent map.
            if (served++ >= PLAYERS_PER_TICK) {
                break;
            }
            UUID id = entry.getKey();
            Pending pending = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(id);
            // A player not on the list, or failing m_6084_, is dropped with no hold.
            if (player == null || !player.m_6084_()) {
                QUEUE.remove(id);
                continue;
            }
            ServerLevel level = player.m_284548_();
            BlockPos ground = pending.search().step(level, player);
            // null with the search not exhausted means it is still searching and is stepped again
            // on a later tick.
            if (ground == null) {
                if (pending.search().exhausted()) {
                    QUEUE.remove(id);
                    HOLD.put(id, level.m_46467_() + HOLD_TICKS);
                    DMZSparking.LOGGER.info(
                            "[Story] no spot in the wild for {} near {} - {}. Trying again in {} seconds.",
                            pending.questKey(), player.m_36316_().getName(), pending.search().summary(), HOLD_TICKS / 20L);
                }
                continue;
            }
            // Removed before place(), so a refusal ends in a hold rather than a repeat search.
            QUEUE.remove(id);
            place(player, pending, ground);
        }
    }

    /**
     * Registers the spawn plan at the found spot and starts or resummons the quest in the same call. On
     * refusal nothing is announced and the player is held off.
     */
    private static void place(ServerPlayer player, Pending pending, BlockPos ground) {
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        // Centre of the block, one above the found ground.
        Vec3 spot = new Vec3(ground.m_123341_() + 0.5, ground.m_123342_() + 1, ground.m_123343_() + 0.5);
        float yaw = StoryController.yawTowards(spot, player.m_20182_());
        // The plan lives only for the start call: the finally block drops it whether the start
        // succeeds, is refused or throws.
        SpawnPlans.register(level, player.m_20148_(), pending.questKey(), spot, yaw);

        Component refused;
        // Reset in finally, so an exception from DragonMineZ cannot leave the flag set.
        StoryController.starting = true;
        try (DynamicStartScope ignored =
                DynamicStartScope.open(pending.questKey(), pending.event().ignoreStartBiome())) {
            refused = pending.resummon()
                    ? QuestService.resummonQuest(player, pending.questKey())
                    : QuestService.startQuest(player, pending.questKey());
        } finally {
            StoryController.starting = false;
            SpawnPlans.drop(player.m_20148_(), pending.questKey());
        }

        String direction = StoryController.compass(player.m_20182_(), ground);
        if (refused != null) {
            // Held both here and in the story state.
            HOLD.put(player.m_20148_(), now + HOLD_TICKS);
            StoryState.backOff(player, now, HOLD_TICKS);
            DMZSparking.LOGGER.info("[Story] DragonMineZ did not {} {} for {} in the wild: {} - nothing announced.",
                    pending.resummon() ? "resummon" : "start", pending.questKey(), player.m_36316_().getName(),
                    refused.getString());
            return;
        }

        if (pending.resummon()) {
            // A resummon tells only this player, on the action bar.
            player.m_5661_(Component.m_237110_("message.dmzsparking.story.ambient.again", direction)
                    .m_130940_(ChatFormatting.GRAY), true);
        } else {
            // Staged and begun for this player before followers are mirrored and the party is
            // told.
            StoryState.markStaged(player, pending.questKey());
            StoryState.begin(player, pending.questKey(), "");
            Stages.mirrorToFollowers(player);
            for (ServerPlayer member : PartyManager.getAllPartyMembers(player)) {
                // Null members are skipped.
                if (member != null) {
                    member.m_5661_(Component.m_237110_(pending.event().ambientMessage(), direction)
                            .m_130940_(ChatFormatting.GOLD), false);
                }
            }
        }
        DMZSparking.LOGGER.info("[Story] {} {} for {} in the wild at {} - {} blocks to the {} ({}).",
                pending.questKey(), pending.resummon() ? "is back" : "started",
                player.m_36316_().getName(), ground,
                Stages.roundedDistance(player.m_20182_().m_82554_(spot)), direction, pending.search().summary());
    }

    public static void clear() {
        QUEUE.clear();
        HOLD.clear();
    }
}
