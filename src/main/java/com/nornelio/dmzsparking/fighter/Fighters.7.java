package com.nornelio.dmzsparking.fighter;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.CuriosUtil;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.battlepower.BattlePowerApply;
import com.nornelio.dmzsparking.living.FighterPeople;
import com.nornelio.dmzsparking.living.Interaction;
import com.nornelio.dmzsparking.living.Spar;
import com.nornelio.dmzsparking.story.Present;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.fml.common.Mod;

/**
 * Persistent fighters: a {@link FighterPeople} record per person, embodied by a {@link FighterBody}
 * while loaded, with the decisions in {@link FighterRules}.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Fighters {
    /** Bodies alive this session, keyed by their {@link FighterPeople} key. */
    private static final Map<String, FighterBody> ACTIVE = new java.util.concurrent.ConcurrentHashMap<>();

    /** The tick a line topic was last said, keyed by "person|player|topic", so a fighter does not
     * repeat the same line to the same player too often. Kept in memory only. */
    private static final Map<String, Long> SAID = new java.util.concurrent.ConcurrentHashMap<>();

    /** The variant a given person|player|key last spoke, so the next saying differs when the pool
     * allows. Same lifetime as {@link #SAID}. */
    private static final Map<String, Integer> LAST_VARIANT = new java.util.concurrent.ConcurrentHashMap<>();

    /** A word with the fighter: moves the standing and answers by rivalry or style. */
    static void talk(FighterBody body, ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        String key = body.person();
        FighterRecord r = key == null ? null : record(server, key);
        if (r == null) {
            Interaction.refused(player, body, "gone");
            return;
        }
        long now = now(server);
        FighterRecord.Standing known = r.known(player.m_20148_());
        // A player never met has no standing, so the talk wait only applies from the second word
        // on.
        if (known != null && !FighterRules.mayTalk(known.talkUntil, now)) {
            Interaction.refused(player, body, "talk_wait");
            return;
        }
        FighterRecord.Standing s = event(server, key, r, player, FighterRules.Event.TALK);
        // talkUntil is compared with now(server) in the check above, so it has to stay in that
        // clock and not in level time. 2400 ticks is two minutes at 20 ticks per second.
        s.talkUntil = now + 2400L;
        write(server, key, r);
        // A wanted rematch takes the place of the style-based answer.
        String topic = s.rivalry.rematch() ? "rival" : r.style.name().toLowerCase(Locale.ROOT);
        say(player, body, "chat.dmzsparking.fighter.talk." + topic, true);
    }

    /** Starts a spar with this player; returns the reason for a refusal, or null when it began. */
    static String startSpar(FighterBody body, ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        String key = body.person();
        FighterRecord r = key != null && FighterPeople.alive(server, key) ? record(server, key) : null;
        if (r == null || !body.m_6084_()) {
            return "gone";
        }
        // The refusal check runs before Spar.claimFor, so a refused request never holds a spar
        // claim.
        String why = sparRefusal(body, player, r.known(player.m_20148_()));
        if (why == null) {
            why = Spar.claimFor(player, body, key);
        }
        if (why != null) {
            DMZSparking.LOGGER.info("[Fighters] {} asked {} for a spar - refused: {}.",
                    player.m_36316_().getName(), key, why);
            return why;
        }
        // The spar timers below use level time, not now(server). The 30-tick lead lets both sides
        // get ready, and engagement counts from that same tick.
        long now = body.m_9236_().m_46467_();
        body.sparWith = player.m_20148_();
        body.seek = null;
        body.m_6710_(null);
        body.fleeUntil = 0L;
        body.recovering = false;
        body.m_21153_(body.m_21233_());
        body.sparReadyAt = now + 30L;
        body.sparEngagedAt = body.sparReadyAt;
        body.sparCalled = false;
        body.m_21573_().m_26573_();
        body.bubble("chat.dmzsparking.fighter.bubble.spar_ready", 50L);
        FighterRecord.Standing known = r.standing(player.m_20148_());
        // Saved only when the flag first flips, so a repeat spar does not rewrite the record.
        if (!known.powerKnown) {
            known.powerKnown = true;
            write(server, key, r);
        }
        player.m_213846_(Component.m_237110_("chat.dmzsparking.fighter.spar.start", new Object[]{ body.m_5446_() })
                .m_130940_(ChatFormatting.GOLD));
        player.m_213846_(Component.m_237115_("chat.dmzsparking.resident.spar.how").m_130940_(ChatFormatting.GRAY));
        KanonCast.sparStarted(player, key);
        DMZSparking.LOGGER.info("[Fighters] {} spars with {} at {} (power {}, knows {}).",
                player.m_36316_().getName(), key, body.m_20183_().m_123344_(), power(server, key), r.techniques);
        return null;
    }

    /** A spar hit: takes a share of health by relative power, at most once every 10 ticks. */
    static void sparBlow(FighterBody body, ServerPlayer player, DamageSource source) {
        long now = body.m_9236_().m_46467_();
        // Blows inside the 10-tick window are dropped, not queued. lastSparBlow only moves when a
        // blow counts.
        if (now - body.lastSparBlow < 10L) {
            return;
        }
        body.lastSparBlow = now;
        String key = body.person();
        float share = FighterRules.share(BattlePowerApply.trueValue(player),
                key == null ? 1L : power(player.f_8924_, key));
        float[] left = FighterRules.blow(body.m_21223_(), body.m_21233_(), share);
        body.m_21153_(left[0]);
        body.m_9236_().m_269196_(body, source);
        body.m_6674_(InteractionHand.OFF_HAND);
        // A positive second value ends the spar as "won", named from the player's side.
        if (left[1] > 0.0F) {
            Spar.endFor(player.f_8924_, player.m_20148_(), "won");
        }
    }

    /** Wraps up a spar: a short pause with this partner, lessons, rivalry and standing. */
    static void sparEnded(FighterBody body, UUID playerId, String why, long ticks) {
        body.sparWith = null;
        // The partner and the tick the pause ends go into persistent data, which afterSpar reads.
        // 600 ticks is 30 seconds.
        body.getPersistentData().m_128362_("dmzsparking_spar_partner", playerId);
        body.getPersistentData().m_128356_("dmzsparking_spar_pause", body.m_9236_().m_46467_() + 600L);
        body.m_21153_(body.m_21233_());
        // why is the player's result: "won" makes the fighter yield, and "lost" or "yielded" makes
        // it the winner.
        String end = switch (why) {
            case "won" -> "bubble.spar_yield";
            case "lost", "yielded" -> "bubble.spar_win";
            case "timeout" -> "bubble.spar_draw";
            default -> "bubble.spar_off";
        };
        body.bubble("chat.dmzsparking.fighter." + end, 80L);
        MinecraftServer server = body.m_20194_();
        String key = body.person();
        FighterRecord r = key != null && server != null && FighterPeople.alive(server, key) ? record(server, key) : null;
        if (r == null) {
            return;
        }
        // Credit is given for every ending with a living record, even when the reason has no
        // event.
        credit(server, key, r, body, ticks, 2);
        if ("won".equals(why) && FighterConfig.lessons()) {
            ServerPlayer winner = server.m_6846_().m_11259_(playerId);
            // An offline winner gives a stat of -1 and the name "?".
            defeated(server, key, r, winner == null ? -1 : strongestStat(winner),
                    winner == null ? "?" : winner.m_36316_().getName(), body);
        } else if ("won".equals(why)) {
            breakthrough(server, key, r, "beaten in a spar");
        }
        if ("won".equals(why)) {
            KanonCast.beaten(server, key, server.m_6846_().m_11259_(playerId));
        }
        FighterRules.Event e = FighterRules.sparEvent(why);
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (e == null || player == null) {
            write(server, key, r);
            return;
        }
        FighterRecord.Standing standing = event(server, key, r, player, e);
        // Taken before the outcome, so the "rivale" entry below is written only when a rematch is
        // newly wanted.
        boolean wanted = standing.rivalry.rematch() && !standing.rivalryEnded;
        standing.rivalryEnded = false;
        standing.rivalry = FighterRules.after(standing.rivalry, FighterRules.outcome(why));
        r.fights++;
        // SPAR_LOST is the player's loss, so it counts as a win for the fighter.
        if (e == FighterRules.Event.SPAR_LOST) {
            r.wins++;
        }
        long now = now(server);
        FighterPeople.happened(server, key, now, "sparring",
                player.m_36316_().getName() + ": " + FighterRules.outcome(why));
        if (standing.rivalry.rematch() && !wanted) {
            FighterPeople.happened(server, key, now, "rivale", player.m_36316_().getName());
        }
        // These are taken after credit and lessons, so they already include what this spar gave.
        standing.powerThen = power(server, key);
        standing.rankThen = r.rank;
        standing.techniquesThen = r.techniques.size();
        write(server, key, r);
        FighterLife.sparred(server, key, player, e);
        say(player, body, "chat.dmzsparking.fighter.spar."
                + (standing.rivalry.rematch() ? "rival" : e == FighterRules.Event.SPAR_LOST ? "proud" : "even"), true);
        DMZSparking.LOGGER.info("[Fighters] spar of {} with {} ended: {} - standing {} ({}), rivalry {}.",
                player.m_36316_().getName(), key, why, standing.value,
                FighterRules.stage(standing.value), standing.rivalry);
    }

    /** Whether this player just sparred with the body and the pause after it still runs. */
    static boolean afterSpar(FighterBody body, ServerPlayer player) {
        CompoundTag tag = body.getPersistentData();
        // This is false during a spar, without a stored partner, for another player, or once the
        // pause tick is reached.
        return body.sparWith == null && tag.m_128403_("dmzsparking_spar_partner")
                && player.m_20148_().equals(tag.m_128342_("dmzsparking_spar_partner"))
                && body.m_9236_().m_46467_() < tag.m_128454_("dmzsparking_spar_pause");
    }

    /** An attack outside a spar: counted at most once every 100 ticks per player. */
    static void attacked(FighterBody body, ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        String key = body.person();
        FighterRecord r = key != null && FighterPeople.alive(server, key) ? record(server, key) : null;
        if (r == null) {
            return;
        }
        long now = now(server);
        FighterRecord.Standing known = r.known(player.m_20148_());
        // Compared in the now(server) clock, so one player's attacks count at most once every 100
        // ticks.
        if (known != null && now - known.attackedAt < 100L) {
            return;
        }
        FighterRecord.Standing s = event(server, key, r, player, FighterRules.Event.ATTACKED);
        s.attackedAt = now;
        write(server, key, r);
        body.seek = null;
        say(player, body, "chat.dmzsparking.fighter.attacked");
    }

    /** How a hit outside a spar is taken; a fight already on, or an enemy, skips the warnings. */
    static FighterRules.Blow outsideBlow(FighterBody body, ServerPlayer player) {
        long now = body.m_9236_().m_46467_();
        // && binds before ||, so the fight is on either when the player is the target, or while
        // the defence against them has not run out.
        boolean fightOn = body.m_5448_() == player
                || player.m_20148_().equals(body.defendAgainst) && now <= body.defendUntil;
        String key = body.person();
        // The record is only read when no fight is on yet.
        FighterRecord r = !fightOn && key != null && FighterPeople.alive(player.f_8924_, key)
                ? record(player.f_8924_, key) : null;
        FighterRecord.Standing s = r == null ? null : r.known(player.m_20148_());
        // This goes by enum order: ENEMY and every stage declared before it count as a fight
        // already on.
        if (s != null && FighterRules.stage(s.value).compareTo(FighterRules.Stage.ENEMY) <= 0) {
            fightOn = true;
        }
        // Each player gets their own pair, starting at -1, -1. FighterRules.outsideBlow reads and
        // updates it.
        return FighterRules.outsideBlow(body.blows.computeIfAbsent(player.m_20148_(), u -> new long[]{ -1L, -1L }),
                now, fightOn);
    }

    static void warned(FighterBody body, ServerPlayer player) {
        attacked(body, player);
        body.m_147240_(0.5, player.m_20185_() - body.m_20185_(), player.m_20189_() - body.m_20189_());
    }

    /** Fights back for 200 ticks, unless sparring, fleeing, badly hurt or facing creative/spectator. */
    static void provoked(FighterBody body, ServerPlayer player) {
        // The fighter does not take up the fight below 35% of m_21233_, or before fleeUntil.
        if (!player.m_7500_() && !player.m_5833_() && body.sparWith == null
                && body.m_9236_().m_46467_() >= body.fleeUntil && !(body.m_21223_() < body.m_21233_() * 0.35F)) {
            body.defendAgainst = player.m_20148_();
            body.defendUntil = body.m_9236_().m_46467_() + 200L;
            body.m_6710_(player);
        }
    }

    static boolean defends(FighterBody body, LivingEntity t) {
        return t instanceof ServerPlayer p && t.m_6084_() && t.m_9236_() == body.m_9236_()
                && FighterRules.defends(p.m_20148_().equals(body.defendAgainst), body.m_9236_().m_46467_(),
                        body.defendUntil, t.m_20280_(body), p.m_7500_() || p.m_5833_(), body.sparWith != null);
    }

    static void say(ServerPlayer player, FighterBody body, String key) {
        say(player, body, key, false);
    }

    /** Says a line in one of its variants; unless it answers the player, a line topic is held back
     * for a while after it was said. */
    static void say(ServerPlayer player, FighterBody body, String key, boolean reply) {
        long now = player.m_9236_().m_46467_();
        String bucket = body.person() + "|" + player.m_20148_() + "|";
        // All greet variants share one timer, so any greeting holds back the others.
        String sort = key.startsWith("chat.dmzsparking.fighter.greet.") ? "greet" : key;
        // 6000 ticks is five minutes for greetings, and 1200 ticks is one minute for other lines.
        long gap = "greet".equals(sort) ? 6000L : 1200L;
        // A reply skips the wait but still stamps the time, so it also delays later unprompted
        // lines.
        if (!reply && !FighterRules.maySay(SAID.getOrDefault(bucket + sort, 0L), now, gap)) return;
        SAID.put(bucket + sort, now);
        String shown = key.startsWith("chat.dmzsparking.fighter.")
                ? key.substring("chat.dmzsparking.fighter.".length()) : key;
        // Variant counts are looked up without the common prefix, and a key that is not listed has
        // one variant.
        int pool = VARIANTS.getOrDefault(shown, 1);
        int pick = FighterRules.variant(pool, LAST_VARIANT.getOrDefault(bucket + key, -1),
                body.m_217043_().m_188503_(64));
        LAST_VARIANT.put(bucket + key, pick);
        // Variant 0 is the bare key, and others add ".n". A pool of 3 gives key, key.1 and key.2.
        Component line = Component.m_237110_(pick == 0 ? key : key + "." + pick,
                new Object[]{ player.m_5446_() });
        Present.line(player, body, body.m_5446_(), line);
    }

    /** The spar status board: both healths, with their yield marks. */
    static void sparBar(FighterBody body, ServerPlayer p) {
        com.nornelio.dmzsparking.hud.StatusBoard.show(p, com.nornelio.dmzsparking.hud.StatusBoard.duel(
                com.nornelio.dmzsparking.hud.StatusBoard.title("spar"),
                net.minecraft.network.chat.Component.m_237115_("status.dmzsparking.board.spar.yield"),
                body.m_5446_(),
                body.m_21223_() / Math.max(1f, body.m_21233_()), 0.30f,
                p.m_21223_() / Math.max(1f, p.m_21233_()), 0.25f));
    }

    /** Whether this player can sense fighters: a scouter worn, or the stats allow it. */
    static boolean senses(ServerPlayer p) {
        try {
            if (!CuriosUtil.getFirstStackForItem(p, "head_tech", "scouter").m_41619_()) return true;
            return StatsProvider.get(StatsCapability.INSTANCE, p)
                    .map(d -> d.getActiveFlags().contains("senses")).orElse(false);
        } catch (RuntimeException | LinkageError e) {
            return false; // A dependency missing or failing: no senses.
        }
    }

    /** Everyone this player has met, with where they are now and how they are doing. */
    static List<Component> list(ServerPlayer p) {
        MinecraftServer s = p.f_8924_;
        record Row(String key, FighterRecord r, FighterRecord.Standing s) {}
        List<Row> rows = new ArrayList<>();
        for (String key : FighterPeople.keys(s)) {
            FighterRecord r = record(s, key);
            FighterRecord.Standing st = r == null ? null : r.known(p.m_20148_());
            // Only people this player has actually met appear.
            if (st != null && st.meetings > 0) rows.add(new Row(key, r, st));
        }
        // Most recently met first.
        rows.sort((a, b) -> Long.compare(b.s().lastMet, a.s().lastMet));
        List<Component> out = new ArrayList<>();
        if (rows.isEmpty()) {
            out.add(Component.m_237115_("chat.dmzsparking.fighter.list.none").m_130940_(net.minecraft.ChatFormatting.GRAY));
            return out;
        }
        out.add(Component.m_237110_("chat.dmzsparking.fighter.list.head", new Object[]{ rows.size() })
                .m_130940_(net.minecraft.ChatFormatting.GOLD));
        for (Row row : rows) {
            MutableComponent line = Component.m_237113_(name(s, row.key())).m_130940_(net.minecraft.ChatFormatting.YELLOW)
                    .m_7220_(Component.m_237113_(" - "))
                    .m_7220_(Component.m_237115_("gui.dmzsparking.fighter.stage."
                            + FighterRules.stage(row.s().value).name().toLowerCase(java.util.Locale.ROOT)))
                    .m_7220_(Component.m_237113_(" (" + row.s().value + ")"));
            if (row.s().rival()) {
                line.m_7220_(Component.m_237113_(", "))
                        .m_7220_(rivalry(row.s().rivalry));
            }
            String death = FighterPeople.death(s, row.key());
            if (death != null) {
                // Fallen: how they died instead of where they are.
                line.m_7220_(Component.m_237113_(", ")).m_7220_(Component.m_237110_(
                        "chat.dmzsparking.fighter.list.fallen", new Object[]{ death })
                        .m_130940_(net.minecraft.ChatFormatting.DARK_GRAY));
            } else {
                line.m_7220_(Component.m_237113_(", "))
                        .m_7220_(where(s, row.key(), p));
            }
            out.add(line);
        }
        return out;
    }

    /** Where a person is: here, another dimension, or a coarse position and distance. */
    static Component where(MinecraftServer server, String key, ServerPlayer p) {
        FighterBody body = ACTIVE.get(key);
        // A loaded body in the same level counts as "here", whatever the distance.
        if (body != null && body.m_9236_() == p.m_9236_()) {
            return Component.m_237115_("chat.dmzsparking.fighter.list.here");
        }
        Long chunk = FighterPeople.chunk(server, key);
        String dim = FighterPeople.dimension(server, key);
        if (chunk == null || dim == null) {
            return Component.m_237115_("chat.dmzsparking.fighter.list.unknown");
        }
        ChunkPos cp = new ChunkPos(chunk);
        // Rounded to the nearest 100 blocks.
        int x = Math.round(cp.m_151390_() / 100f) * 100;
        int z = Math.round(cp.m_151393_() / 100f) * 100;
        // The stored dimension is matched as a string against the player's dimension id.
        if (!dim.equals(p.m_9236_().m_46472_().m_135782_().toString())) {
            return Component.m_237110_("chat.dmzsparking.fighter.list.elsewhere", new Object[]{ dim });
        }
        // The player's own height is used, so only horizontal distance counts. 349 shows as 300
        // and 350 as 400.
        double d = Math.sqrt(p.m_20275_(x, p.m_20186_(), z));
        return Component.m_237110_("chat.dmzsparking.fighter.list.near", new Object[]{
                x, z, Math.round(d / 100) * 100L });
    }

    static FighterBody nearest(ServerPlayer p) {
        FighterBody best = null;
        for (FighterBody b : ACTIVE.values()) {
            // 256 is 16 squared, matching the "within 16 blocks" messages.
            if (b.m_9236_() == p.m_9236_() && b.m_20280_(p) <= 16 * 16
                    && (best == null || b.m_20280_(p) < best.m_20280_(p))) best = b;
        }
        return best;
    }

    /**
     * Test hook: winds the reckoning of the fighter nearest to the tester back by this many in-game
     * days and reckons it up again. The world clock is not touched.
     */
    static String advance(ServerPlayer p, int days) {
        FighterBody body = nearest(p);
        String key = body == null ? null : body.person();
        MinecraftServer server = p.f_8924_;
        FighterRecord r = key == null ? null : record(server, key);
        if (r == null) return "no fighter within 16 blocks";
        long before = power(server, key); FighterRules.Rank was = r.rank;
        // Set the reckoning back, then catch it up.
        r.reckoned = now(server) - days * 24000L;
        reckon(server, key, r, body);
        write(server, key, r);
        return name(server, key) + ": " + days + " day(s) caught up (cap "
                + FighterConfig.get(FighterConfig.CATCH_UP_DAYS) + "), power " + before
                + " -> " + power(server, key) + ", rank " + was + " -> " + r.rank
                + ", techniques " + r.techniques;
    }

    /** Everything known about the fighter nearest to the player. Read-only. */
    static java.util.List<String> show(ServerPlayer p) {
        java.util.List<String> out = new java.util.ArrayList<>();
        FighterBody nearest = nearest(p);
        String key = nearest == null ? null : nearest.person();
        MinecraftServer s = p.f_8924_;
        FighterRecord r = key == null ? null : record(s, key);
        if (r == null) { out.add("no fighter within 16 blocks"); return out; }
        long pow = power(s, key);
        out.add(key + " '" + name(s, key) + "' " + r.race + " of " + r.home
                + " (anchor " + r.anchor() + "), " + r.style + ", born " + r.birth
                + " (world era " + worldEra(s) + ")");
        out.add("power " + pow + " / cap " + cap(s, key, r, pow)
                + ", potential " + potential(s, key)
                + ", rank " + r.rank + ", techniques " + r.techniques
                + ", fights " + r.fights + " won " + r.wins + ", reckoned to " + r.reckoned);
        out.add("talent " + r.talent + ", start " + r.startPower
                + ", trained " + r.trainedMinutes + " min"
                + ", lesson " + r.lesson + " (" + r.lessonsLost + ")"
                + ", studies " + r.formTarget + " " + r.formPoints
                  + " (" + KernRules.stage(r.formPoints, r.formTarget != null) + ")"
                + ", home " + (r.homeChunk == null ? "none" : place(r.homeWorld, r.homeChunk))
                + ", owner's era " + r.ownerEra + ", rival of " + r.rivalOf);
        FighterRecord.Standing st = r.known(p.m_20148_());
        out.add(st == null ? "standing: never met"
                : "standing " + st.value + " (" + FighterRules.stage(st.value) + "), met " + st.meetings
                + "x, rivalry " + st.rivalry + ", talk again at " + st.talkUntil
                + ", last " + st.events.stream().map(e -> e[0] + e[2]).toList());
        // nearest is not null here, since a record was only found through its key.
        FighterBody b = nearest; long now = b.m_9236_().m_46467_();
        out.add("body " + b.m_20148_() + " at " + b.m_20183_().m_123344_()
                + ", health " + b.m_21223_() + "/" + b.m_21233_()
                + ", spar " + b.sparWith + ", seeks " + b.seek + ", trained " + b.trained + " ticks"
                + ", standings " + r.players.size());
        out.add("doing " + doing(b) + ", target " + (b.m_5448_() == null ? "none" : b.m_5448_().m_7755_().getString())
                + ", avoids " + b.avoid.entrySet().stream().filter(e -> e.getValue() > now).count()
                + ", power known " + (st != null && st.powerKnown)
                + ", senses " + senses(p));
        java.util.List<String> story = FighterPeople.history(s, key);
        // The last six history entries, or all of them when there are fewer.
        out.add("story: " + String.join(" | ", story.subList(Math.max(0, story.size() - 6), story.size())));
        return out;
    }
}
