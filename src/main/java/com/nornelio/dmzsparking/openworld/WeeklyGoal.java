package com.nornelio.dmzsparking.openworld;

import com.nornelio.dmzsparking.DMZSparking;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * A communal weekly goal.
 *
 * <p>Every qualifying deed by every player counts. Once the week has passed, the goal is closed and
 * the players who earned a share are owed minutes, paid when they are online. Those who did not
 * contribute get nothing.
 */
public final class WeeklyGoal {

    private WeeklyGoal() {
    }

    /**
     * Uses the server's default zone, so the week turns over by the server clock.
     */
    static long thisWeek() {
        return OpenWorldRules.week(LocalDateTime.now(ZoneId.systemDefault()));
    }

    /** This week's goal, opened on demand; last week's goal is closed first if it is still open. */
    static CompoundTag current(MinecraftServer server) {
        OpenWorldData data = OpenWorldData.of(server);
        CompoundTag w = data.sub("weekly");
        long week = thisWeek();
        // The stored tag is reused only within its own week. A tag from any other week is closed
        // and replaced.
        if (w.m_128441_("week") && w.m_128454_("week") == week)
            return w;
        if (w.m_128441_("week"))
            close(server, data, w);       // the goal is settled before a new one opens
        // When no goal comes back, the week is still stored, so this week is not closed again. No
        // kind or target is set, though.
        String[] goal = OpenWorldRules.goal(week, OpenWorldConfig.get(OpenWorldConfig.WEEKLY_GOALS));
        CompoundTag next = new CompoundTag();
        next.m_128356_("week", week);
        if (goal != null) {
            next.m_128359_("kind", goal[0]);
            // goal[1] must be an integer string; anything else throws here.
            next.m_128405_("target", Integer.parseInt(goal[1]));
        }
        // Replaces the whole tag, which drops last week's deeds and progress once close has read
        // them.
        data.data().m_128365_("weekly", next);
        data.m_77762_();
        return next;
    }

    private static void close(MinecraftServer server, OpenWorldData data, CompoundTag w) {
        Map<String, Integer> deeds = new HashMap<>();
        CompoundTag d = w.m_128469_("deeds");
        for (String who : d.m_128431_())
            deeds.put(who, d.m_128451_(who));
        List<String> earners = OpenWorldRules.earners(deeds, w.m_128451_("progress"), w.m_128451_("target"),
                OpenWorldConfig.get(OpenWorldConfig.WEEKLY_SHARE));
        CompoundTag owed = data.sub("owed");
        double minutes = OpenWorldConfig.get(OpenWorldConfig.WEEKLY_MINUTES);
        // Adds to any minutes already owed, so unpaid weeks accumulate.
        for (String who : earners)
            owed.m_128347_(who, owed.m_128459_(who) + minutes);
        data.m_77762_();
        DMZSparking.LOGGER.info("[OpenWorld] weekly goal of week {} ({} {}/{}) closed: {} of {} helpers earned {} min",
                w.m_128454_("week"), w.m_128461_("kind"), w.m_128451_("progress"), w.m_128451_("target"),
                earners.size(), deeds.size(), minutes);
        // Those online receive immediately; the rest when they log in.
        for (ServerPlayer p : server.m_6846_().m_11314_())
            handOver(p);
    }

    /** Counts a qualifying deed by a player toward this week's goal. */
    static void deed(MinecraftServer server, String kind, ServerPlayer player) {
        if (!OpenWorldConfig.get(OpenWorldConfig.ENABLED) || !OpenWorldConfig.get(OpenWorldConfig.WEEKLY_ON))
            return;
        CompoundTag w = current(server);
        // current runs first, so a deed in a new week closes the old goal before it counts.
        if (!kind.equals(w.m_128461_("kind")))
            return;
        int before = w.m_128451_("progress");
        // Progress keeps counting past the target.
        w.m_128405_("progress", before + 1);
        CompoundTag d = w.m_128469_("deeds");
        d.m_128405_(player.m_20148_().toString(), d.m_128451_(player.m_20148_().toString()) + 1);
        w.m_128365_("deeds", d);
        OpenWorldData.of(server).m_77762_();
        int target = w.m_128451_("target");
        // Only the deed that crosses the target announces, so the message goes out once. A target
        // of 0 never announces.
        if (before < target && before + 1 >= target) {
            Component line = Component.m_237110_("message.dmzsparking.openworld.weekly.reached",
                    kindName(kind), target).m_130940_(ChatFormatting.GOLD);
            server.m_6846_().m_11314_().forEach(p -> p.m_213846_(line));
        }
    }

    static void handOver(ServerPlayer player) {
        OpenWorldData data = OpenWorldData.of(player.f_8924_);
        CompoundTag owed = data.sub("owed");
        String me = player.m_20148_().toString();
        if (!owed.m_128441_(me))
            return;
        double minutes = owed.m_128459_(me);
        // The debt is removed and marked dirty before paying, so a second handOver finds nothing.
        owed.m_128473_(me);               // paid once, exactly once
        data.m_77762_();
        double points = OpenWorld.payEarned(player, minutes);
        player.m_213846_(Component.m_237110_("message.dmzsparking.openworld.weekly.paid",
                Discovery.one(points)).m_130940_(ChatFormatting.GOLD));
    }

    static Component kindName(String kind) {
        return Component.m_237115_("message.dmzsparking.openworld.weekly.kind." + kind);
    }

    /** The current goal as shown on the sheet: kind, progress, target and the player's own deeds. */
    static Object[] view(ServerPlayer player) {
        if (!OpenWorldConfig.get(OpenWorldConfig.ENABLED) || !OpenWorldConfig.get(OpenWorldConfig.WEEKLY_ON))
            return new Object[]{"", 0, 0, 0};
        // Viewing can also close last week's goal and open this week's.
        CompoundTag w = current(player.f_8924_);
        return new Object[]{w.m_128461_("kind"), w.m_128451_("progress"), w.m_128451_("target"),
                w.m_128469_("deeds").m_128451_(player.m_20148_().toString())};
    }
}
