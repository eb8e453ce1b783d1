/*
 * Drives random open-world encounters per player: tick rolls for one once the player's interval
 * has passed, meet spawns a villain or grunt group through Foes, and ended settles the player's
 * record and pays the fighters when the group is gone. NEXT is the only state held here, one due
 * tick per player, while chain, cleared and the daily villain count live in the player's OpenWorld
 * record.
 */
package com.nornelio.dmzsparking.openworld;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;

/**
 * The open world as an interruption.
 *
 * <p>Villains and grunts find you at random intervals, with difficulty growing along the player's
 * chain of defeated villains.
 */
public final class WildEncounters {

    /**
     * Server tick at which each player's next roll is due, kept in memory only and removed by
     * forget.
     */
    private static final Map<UUID, Long> NEXT = new HashMap<>();

    private WildEncounters() {
    }

    /** The player's current villain chain. */
    public static int chain(ServerPlayer player) {
        return OpenWorld.record(player).m_128451_("chain");
    }

    /** Rolls for an encounter once the player's interval has passed. */
    static void tick(ServerPlayer player) {
        int seconds = OpenWorldConfig.get(OpenWorldConfig.ENCOUNTER_SECONDS);
        // A setting of zero or less switches encounters off entirely.
        if (seconds <= 0)
            return;
        long now = player.f_8924_.m_129921_();
        Long due = NEXT.get(player.m_20148_());
        // A player with no timer yet is only scheduled here, so the first roll comes a full
        // interval later.
        if (due == null) {
            // Seconds become ticks at 20 per second, and the 20L keeps the product in long
            // arithmetic: 300 seconds gives now + 6000.
            NEXT.put(player.m_20148_(), now + seconds * 20L);
            return;
        }
        if (now < due)
            return;
        // The timer restarts before the checks below, so a roll that is refused still waits a full
        // interval instead of retrying every tick.
        NEXT.put(player.m_20148_(), now + seconds * 20L);
        OpenWorldRules.Zone zone = Zones.at(player);
        // Only in a zone, while active, without a running group, away from garrisons and with no
        // bounty waiting.
        if (zone == null || !OpenWorld.active(player) || Foes.of(player.m_20148_()) != null
                || Foes.nearGarrison(player) || Bounties.waiting(player, zone))
            return;
        // The roll is 0 to 99, so the setting acts as a percentage: a chance of 15 lets rolls 0 to
        // 14 through, 15 in 100.
        if (player.m_217043_().m_188503_(100) >= OpenWorldConfig.get(OpenWorldConfig.ENCOUNTER_CHANCE)
                || !Foes.mayMeet(player))
            return;
        CompoundTag r = OpenWorld.record(player);
        // The daily villain count only counts if it was stamped today; on any other day it reads
        // as 0.
        int today = r.m_128454_("villainDay") == OpenWorld.today() ? r.m_128451_("villainsToday") : 0;
        OpenWorldRules.Kind kind = OpenWorldRules.next(r.m_128451_("cleared"), r.m_128451_("chain"),
                OpenWorldConfig.get(OpenWorldConfig.VILLAIN_AFTER),
                OpenWorldConfig.get(OpenWorldConfig.SUPER_EVERY), today,
                OpenWorldConfig.get(OpenWorldConfig.VILLAINS_PER_DAY));
        meet(player, zone, kind, r.m_128451_("chain"));
    }

    /** Spawns the encounter near the player. */
    static void meet(ServerPlayer player, OpenWorldRules.Zone zone, OpenWorldRules.Kind kind, int chain) {
        ServerLevel level = player.m_284548_();
        RandomSource random = player.m_217043_();
        boolean villain = kind != OpenWorldRules.Kind.GRUNTS;
        List<String> pool = kind == OpenWorldRules.Kind.SUPER_VILLAIN && !zone.bosses().isEmpty()
                ? zone.bosses() : zone.foes();
        int lo = OpenWorldConfig.get(OpenWorldConfig.GROUP_MIN);
        // Raising hi to at least lo keeps the bound hi - lo + 1 at one or more: lo 3 and hi 5 give
        // 3 plus 0 to 2, so 3 to 5 grunts.
        int hi = Math.max(lo, OpenWorldConfig.get(OpenWorldConfig.GROUP_MAX));
        int count = villain ? 1 : lo + random.m_188503_(hi - lo + 1);
        double health = OpenWorldRules.health(kind, chain,
                OpenWorldConfig.get(OpenWorldConfig.GRUNT_HEALTH) / 100.0,
                OpenWorldConfig.get(OpenWorldConfig.CHAIN_STEP) / 100.0,
                OpenWorldConfig.get(OpenWorldConfig.CHAIN_MAX),
                OpenWorldConfig.get(OpenWorldConfig.SUPER_FACTOR));
        // Villains hit at full strength, while grunt damage is a configured percentage, so 150
        // becomes 1.5.
        double damage = villain ? 1.0 : OpenWorldConfig.get(OpenWorldConfig.GRUNT_DAMAGE) / 100.0;
        Foes.Group g = Foes.start(kind, player.m_20148_(), zone.id(), zone.id(), level, player.m_20183_(), chain);
        String first = null;
        for (int i = 0; i < count; i++) {
            BlockPos at = Foes.spot(level, player.m_20183_(), 18, 28, random);
            String type = pool.get(random.m_188503_(pool.size()));
            // A spot can be null, and that member is skipped; first keeps the type of the first
            // body actually spawned for the message below.
            Mob body = at == null ? null : Foes.add(g, level, player, type, at, health, damage, villain);
            if (body != null && first == null)
                first = type;
        }
        // If the group is not kept, nothing is announced or logged.
        if (!Foes.keepOrDrop(g))
            return;
        if (villain)
            player.m_213846_(Component.m_237110_(kind == OpenWorldRules.Kind.SUPER_VILLAIN
                    ? "message.dmzsparking.openworld.super_villain" : "message.dmzsparking.openworld.villain",
                    Foes.type(first).m_20676_(), chain + 1).m_130940_(ChatFormatting.RED));
        DMZSparking.LOGGER.info("[OpenWorld] {} meets {} x{} in {} (chain {}, health x{}, damage x{})",
                player.m_36316_().getName(), kind, g.members.size(), zone.id(), chain,
                String.format(Locale.ROOT, "%.2f", health), damage);
    }

    /** Called when a group is gone; chain and record are adjusted here. */
    static void ended(MinecraftServer server, Foes.Group g, boolean won) {
        ServerPlayer owner = server.m_6846_().m_11259_(g.owner);
        if (owner != null) {
            CompoundTag r = OpenWorld.record(owner);
            if (g.kind == OpenWorldRules.Kind.GRUNTS) {
                if (won)
                    r.m_128405_("cleared", r.m_128451_("cleared") + 1);
            } else {
                // Any villain group, won or lost, resets the grunt count; only a win raises the
                // chain and the day's villain count.
                r.m_128405_("cleared", 0);
                if (won) {
                    r.m_128405_("chain", r.m_128451_("chain") + 1);
                    int today = r.m_128454_("villainDay") == OpenWorld.today()
                            ? r.m_128451_("villainsToday") : 0;
                    r.m_128356_("villainDay", OpenWorld.today());
                    r.m_128405_("villainsToday", today + 1);
                }
            }
            // The record is only updated while the owner is online.
            OpenWorld.store(owner, r);
        }
        if (!won) {
            // Only a lost villain is announced; grunts leave quietly.
            if (owner != null && g.kind != OpenWorldRules.Kind.GRUNTS)
                owner.m_213846_(Component.m_237115_("message.dmzsparking.openworld.villain_gone")
                        .m_130940_(ChatFormatting.GRAY));
            return;
        }
        // The reward uses the chain stored on the group when it started, not the one just raised.
        double minutes = OpenWorldRules.minutes(g.kind, foesOf(g), g.chain,
                OpenWorldConfig.get(OpenWorldConfig.PER_FOE),
                OpenWorldConfig.get(OpenWorldConfig.VILLAIN_MINUTES),
                OpenWorldConfig.get(OpenWorldConfig.CHAIN_STEP) / 100.0,
                OpenWorldConfig.get(OpenWorldConfig.CHAIN_MAX),
                OpenWorldConfig.get(OpenWorldConfig.SUPER_FACTOR));
        String deed = g.kind == OpenWorldRules.Kind.GRUNTS ? "encounters" : "villains";
        // Every fighter gets the same minutes and one deed toward the weekly goal; the message
        // only shows when something was paid.
        for (ServerPlayer p : Foes.fighters(server, g)) {
            double points = OpenWorld.pay(p, minutes, null);
            WeeklyGoal.deed(server, deed, p);
            if (points > 0)
                p.m_5661_(Component.m_237110_("message.dmzsparking.openworld.cleared",
                        Discovery.one(points)).m_130940_(ChatFormatting.GOLD), true);
        }
    }

    private static int foesOf(Foes.Group g) {
        // A group counts at least one foe, even when made is 0.
        return Math.max(1, g.made);
    }

    /** Drops the player's encounter timer. */
    static void forget(UUID player) {
        NEXT.remove(player);
    }
}
