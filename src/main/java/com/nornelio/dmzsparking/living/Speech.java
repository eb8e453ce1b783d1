package com.nornelio.dmzsparking.living;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.origin.BardockLesson;
import com.nornelio.dmzsparking.origin.IslandSpar;
import com.nornelio.dmzsparking.origin.NamekPrologue;
import com.nornelio.dmzsparking.story.SagaEras;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Speech bubbles above the residents' heads.
 *
 * Which line may show is decided by {@link BubbleRule}; this class only feeds it and
 * shows or ends the bubbles it decided on.
 */
final class Speech {

    /** Topic -> number of lines (indices 0..n-1) available for it. */
    static final java.util.Map<String, Integer> LINES = java.util.Map.<String, Integer>ofEntries(
        Map.entry("greet.elder", 3), Map.entry("greet.lessons", 3),
        Map.entry("greet.spar", 3), Map.entry("greet.leaving", 3), Map.entry("greet.plain", 3),
        Map.entry("click.schueler", 3), Map.entry("click.gaertnerin", 3),
        Map.entry("click.wassertraegerin", 3), Map.entry("click.schiffswart", 3),
        Map.entry("click.botin", 3), Map.entry("click.waechter", 3), Map.entry("hit", 3),
        Map.entry("known", 3), Map.entry("known.regular", 3), Map.entry("known.friend", 3), Map.entry("known.cross", 3),
        Map.entry("vegeta.known", 3), Map.entry("vegeta.known.regular", 3),
        Map.entry("vegeta.known.friend", 3), Map.entry("vegeta.known.cross", 3),
        Map.entry("work.beet", 3), Map.entry("work.giessen", 2), Map.entry("work.schiff", 3),
        Map.entry("work.wasser", 2), Map.entry("work.abgeben", 2), Map.entry("work.abholen", 2),
        Map.entry("work.wache", 3),
        Map.entry("spar.start", 2), Map.entry("spar.answer", 3), Map.entry("spar.call", 4), Map.entry("spar.end", 2),
        Map.entry("kata", 3), Map.entry("rest", 6), Map.entry("alone", 3), Map.entry("talk", 10), Map.entry("visit", 4),
        Map.entry("watch.cheer", 5), Map.entry("watch.won", 2), Map.entry("watch.lost", 2),
        Map.entry("watch.students", 3),
        Map.entry("vegeta.greet.plain", 4), Map.entry("vegeta.hit", 3), Map.entry("vegeta.kata", 3),
        Map.entry("vegeta.rest", 5), Map.entry("vegeta.alone", 3), Map.entry("vegeta.talk", 8), Map.entry("vegeta.visit", 4),
        Map.entry("vegeta.spar.start", 2), Map.entry("vegeta.spar.answer", 3),
        Map.entry("vegeta.spar.call", 4), Map.entry("vegeta.spar.end", 2), Map.entry("vegeta.watch.students", 3),
        Map.entry("vegeta.click.wache", 3), Map.entry("vegeta.click.soldat", 3),
        Map.entry("vegeta.click.krieger", 3), Map.entry("vegeta.click.haendler", 3),
        Map.entry("vegeta.click.lager", 3), Map.entry("vegeta.click.bewohner", 3),
        Map.entry("vegeta.click.techniker", 3), Map.entry("vegeta.click.hafen", 3), Map.entry("vegeta.click.forscher", 3),
        Map.entry("vegeta.work.wache", 3), Map.entry("vegeta.work.markt", 3),
        Map.entry("vegeta.work.kisten", 3), Map.entry("vegeta.work.wartung", 3),
        Map.entry("vegeta.work.werk", 3), Map.entry("vegeta.work.analyse", 3),
        Map.entry("vegeta.sleep", 3),
        Map.entry("rank.up", 3), Map.entry("vegeta.rank.up", 3),
        Map.entry("vegeta.quarrel", 6),
        Map.entry("vegeta.faction.wary", 3), Map.entry("vegeta.faction.friendly", 3),
        Map.entry("vegeta.travel.leave", 3), Map.entry("vegeta.travel.arrive", 3),
        Map.entry("ajissa.click.handwerk", 3), Map.entry("ajissa.click.vorrat", 3),
        Map.entry("ajissa.click.dorf", 3), Map.entry("ajissa.work.werk", 3),
        Map.entry("ajissa.work.kisten", 3), Map.entry("ajissa.sleep", 3), Map.entry("ajissa.hit", 3),
        Map.entry("ajissa.rest", 4), Map.entry("ajissa.alone", 3), Map.entry("ajissa.talk", 4), Map.entry("ajissa.visit", 2),
        Map.entry("erde.click.wirtin", 3), Map.entry("erde.click.bauer", 3),
        Map.entry("erde.click.handwerkerin", 3), Map.entry("erde.work.kisten", 3),
        Map.entry("erde.work.beet", 3), Map.entry("erde.work.werk", 3),
        Map.entry("erde.sleep", 3), Map.entry("erde.hit", 3), Map.entry("erde.rest", 4),
        Map.entry("erde.alone", 3), Map.entry("erde.talk", 4), Map.entry("erde.visit", 2),
        Map.entry("zentralstadt.greet.plain", 3), Map.entry("zentralstadt.click.ladner", 3),
        Map.entry("zentralstadt.click.buero", 3), Map.entry("zentralstadt.click.parkgast", 3),
        Map.entry("zentralstadt.click.jugend", 3), Map.entry("zentralstadt.click.polizist", 3),
        Map.entry("zentralstadt.work.markt", 3), Map.entry("zentralstadt.work.wache", 3),
        Map.entry("zentralstadt.sleep", 3), Map.entry("zentralstadt.hit", 3),
        Map.entry("zentralstadt.rest", 4), Map.entry("zentralstadt.alone", 3),
        Map.entry("zentralstadt.talk", 4), Map.entry("zentralstadt.visit", 2),
        Map.entry("zentralstadt.kata", 3),
        Map.entry("zentralstadt.era.prologue", 2), Map.entry("zentralstadt.era.saiyan_invasion", 2),
        Map.entry("zentralstadt.era.namek_conflict", 2), Map.entry("zentralstadt.era.android_crisis", 2),
        Map.entry("zentralstadt.era.cell_games", 2), Map.entry("zentralstadt.era.buu_era", 2),
        Map.entry("zentralstadt.era.post_buu", 2), Map.entry("zentralstadt.era.god_era", 2));

    /** Ticks a bubble stays up. */
    static final long SHOWN = 90;

    /**
     * Noticing is checked only every ten ticks in glance, so a player who walks in and out between
     * checks may never be noticed.
     */
    private static final double NOTICE = 5.0;           // radius in which a player is noticed
    private static final long QUIET = 300;              // 15 s before the same player is greeted by anyone again
    private static final long AGAIN = 6000;             // 5 min before the same resident greets the same player again

    /** Until when each player is not greeted by anyone. */
    private static final Map<UUID, Long> QUIET_UNTIL = new ConcurrentHashMap<>();

    /** Until when a resident does not greet a player again - "resident|player" -> time. */
    private static final Map<String, Long> GREETED = new ConcurrentHashMap<>();

    /** Until when a player's clicks and hits are ignored - 2 s between them. */
    private static final Map<UUID, Long> CLICKED = new ConcurrentHashMap<>();

    /** Residents currently showing a bubble. */
    private static final Set<Life> SHOWING = Collections.newSetFromMap(new IdentityHashMap<>());

    private Speech() {}

    /** Speaks one of the lines of {@code topic}, if the bubble rules allow one. */
    static void say(Life life, String topic) {
        say(life, topic, null);
    }

    /**
     * Like {@link #say(Life, String)}, but the bubble of {@code anchor} does not count
     * against this one and is ended when this one shows.
     */
    static void say(Life life, String topic, Life anchor) {
        // Empty when none of the kind's, the world's or the plain topic has entries; then nothing
        // is shown and no state changes.
        List<String> lines = lines(life, topic);
        if (lines.isEmpty()) return;
        // The same tick is used to prune expired bubbles and to set the new end time, so both
        // agree on what counts as still up.
        long now = life.level().m_46467_();
        // This call also removes expired and removed residents from SHOWING. The anchor is left
        // out so its own bubble cannot block this one.
        List<Life> others = showing(life, anchor, now);
        var at = spot(life.self);
        var players = players(life);
        var shown = shown(others);
        // The random start and the last line shown go to BubbleRule.order; show() keeps lastLine
        // current for the next pick.
        String key = BubbleRule.choose(at, BubbleRule.order(lines, life.random(lines.size()), life.lastLine),
            players, shown);
        // Null means no candidate line passed. Only the first line is judged again, so the logged
        // reason covers that line alone.
        if (key == null) {
            if (LivingCommand.steps()) {
                DMZSparking.LOGGER.info("[Living] {} keeps '{}' to itself: {}.", life.id(), topic,
                    BubbleRule.judge(at, lines.get(0), players, shown).name().toLowerCase(Locale.ROOT));
            }
            return;
        }
        // The anchor's bubble ends only once a line was actually chosen; a refused line leaves it
        // up.
        if (anchor != null && anchor != life && SHOWING.contains(anchor)) end(anchor);
        show(life, key, now);
    }

    /** Answers a player's action with a line of {@code topic}, if a player can hear it. */
    static void answer(Life life, String topic) {
        List<String> lines = lines(life, topic);
        if (!lines.isEmpty()) answerOne(life, BubbleRule.order(lines, life.random(lines.size()), life.lastLine));
    }

    /** One exact line, for the few places that already chose which one it means. */
    static void answerLine(Life life, String key) {
        answerOne(life, List.of(key));
    }

    /**
     * The shared ending of {@link #answer} and {@link #answerLine}: takes the first line in
     * {@code order} that is not a repeat, ends the bubbles it silences and shows it.
     */
    private static void answerOne(Life life, List<String> order) {
        var at = spot(life.self);
        var players = players(life);
        // Nothing happens when no player can hear, not even a lastLine update.
        if (!BubbleRule.heard(at, players)) return;
        long now = life.level().m_46467_();
        List<Life> others = showing(life, null, now);
        var shown = shown(others);
        // If every line is judged a repeat, the first in order is shown anyway: unlike say(), an
        // answer is never refused.
        String key = order.get(0);
        for (String k : order) if (BubbleRule.judge(at, k, players, shown) != BubbleRule.Verdict.REPEATED) { key = k; break; }
        // The indices point into shown, which shown() builds in the same order as others, so they
        // are valid for others.
        for (int i : BubbleRule.silenced(at, key, shown)) end(others.get(i));
        show(life, key, now);
    }

    /** The candidate keys of a topic in line order; empty if the topic has no lines. */
    private static List<String> lines(Life life, String topic) {
        // A topic of the person's own kind wins over the world's voice.
        String kind = life.person() == null ? null : SitePeople.kindOf(life.person().id());
        // Precedence is the person's kind, then the world's voice, then the plain topic. For kind
        // "vegeta" and topic "hit", "vegeta.hit" is used because it has entries.
        topic = kind != null && LINES.containsKey(kind + "." + topic) ? kind + "." + topic
            : topic(life.world(), topic);
        Integer n = LINES.get(topic);
        // A count of zero or less is treated like an unknown topic.
        if (n == null || n <= 0) return List.of();
        List<String> lines = new ArrayList<>(n);
        for (int i = 0; i < n; i++) lines.add(key(topic, i));
        return lines;
    }

    private static void show(Life life, String key, long now) {
        life.lastLine = key;
        life.body.setSpeech(key);
        life.speechUntil = now + SHOWN;
        // SHOWING compares by identity, so a resident counts once however often it speaks.
        SHOWING.add(life);
    }

    private static void end(Life life) {
        // speechUntil 0 marks "no bubble"; both tick() and showing() rely on it.
        life.body.setSpeech("");
        life.speechUntil = 0;
        SHOWING.remove(life);
    }

    /**
     * The other residents in the same level whose bubbles are still up, leaving out
     * {@code self} and {@code spared}.
     */
    private static List<Life> showing(Life self, Life spared, long now) {
        List<Life> out = new ArrayList<>();
        for (Iterator<Life> it = SHOWING.iterator(); it.hasNext();) {
            Life other = it.next();
            // Removed or expired entries leave the set here.
            if (other.self.m_213877_() || other.speechUntil == 0 || now >= other.speechUntil) {
                it.remove();
                continue;
            }
            // Levels are compared by identity; bubbles in other levels never count.
            if (other == self || other == spared || other.self.m_9236_() != self.self.m_9236_()) continue;
            out.add(other);
        }
        return out;
    }

    private static List<BubbleRule.Shown> shown(List<Life> others) {
        List<BubbleRule.Shown> out = new ArrayList<>(others.size());
        for (Life o : others) out.add(new BubbleRule.Shown(spot(o.self), o.body.speech()));
        return out;
    }

    private static List<BubbleRule.Spot> players(Life life) {
        // All players of the level, at any distance; BubbleRule decides who is near enough.
        List<ServerPlayer> all = life.level().m_6907_();
        List<BubbleRule.Spot> out = new ArrayList<>(all.size());
        for (ServerPlayer p : all) out.add(spot(p));
        return out;
    }

    private static BubbleRule.Spot spot(Entity e) {
        return new BubbleRule.Spot(e.m_20185_(), e.m_20186_(), e.m_20189_());
    }

    /** {@code topic} in the world's own voice, if it has its own lines for it. */
    static String topic(LivingData.World world, String topic) {
        // Without a world or a world voice, the topic stays as it is.
        if (world == null || world.speech() == null) return topic;
        String own = world.speech() + "." + topic;
        return LINES.containsKey(own) ? own : topic;
    }

    /** Translation key of one line. */
    static String key(String topic, int i) {
        // For example, key("hit", 2) gives "resident.dmzsparking.say.hit.2".
        return "resident.dmzsparking.say." + topic + "." + i;
    }

    /** Ends the bubble once its time is up. */
    static void tick(Life life, long now) {
        // The bubble ends on the very tick speechUntil is reached.
        if (life.speechUntil != 0 && now >= life.speechUntil) end(life);
    }

    /**
     * Turns a calm resident towards a nearby player and now and then greets them.
     */
    static void glance(Life life, long now, boolean calm) {
        // Looks for the nearest player only every ten ticks.
        if (now % 10 == 0) {
            Player p = life.level().m_45930_(life.self, NOTICE);
            // life.near is set only here and in clicked(); between checks the cached player is
            // used.
            life.near = p instanceof ServerPlayer sp && !sp.m_5833_() && sp.m_6084_() ? sp : null;
        }
        final ServerPlayer p = life.near;
        if (p == null || !calm) return;
        // A walking Saiyan resident looks where it goes, not at the player.
        if (life.self instanceof SaiyanResident && walking(life.self)) return;
        // One cycle: a greet attempt at t, looking until t+60, and no new attempt before t+160, so
        // there are 100 ticks without looking.
        if (now < life.glanceUntil) life.self.m_21563_().m_24960_(p, 30F, 30F);
        else if (now >= life.glanceRest) {
            life.glanceUntil = now + 60;
            life.glanceRest = now + 160;
            // The cycle restarts even when greet() stays quiet.
            greet(life, p, now);
        }
    }

    /** Whether the mob still has a path or is still moving horizontally. */
    static boolean walking(PathfinderMob self) {
        return !self.m_21573_().m_26571_() || self.m_20184_().m_165925_() > 0.0001;
    }

    /** Greets the player unless the player or this pair is still in its quiet time. */
    private static void greet(Life life, ServerPlayer player, long now) {
        // One entry per resident and player, e.g. "<resident id>|<player uuid>".
        String pair = life.id() + "|" + player.m_20148_();
        // Both waits are checked before either is written, so a refused greeting extends neither.
        if (now < QUIET_UNTIL.getOrDefault(player.m_20148_(), 0L)) return;
        if (now < GREETED.getOrDefault(pair, 0L)) return;
        // QUIET holds for every resident, AGAIN only for this pair. Greeted at tick 1000, the
        // player is quiet until 1300 and the pair until 7000.
        QUIET_UNTIL.put(player.m_20148_(), now + QUIET);
        GREETED.put(pair, now + AGAIN);
        // In a world with its own voice, the greeting is always greet.plain, which lines() then
        // turns into the world's version; only otherwise do the prologue steps choose.
        say(life, life.world() != null && life.world().speech() != null ? "greet.plain" : greeting(player));
    }

    /** The greeting topic for the player's step in the Namek prologue. */
    static String greeting(ServerPlayer player) {
        NamekPrologue.Step step = NamekPrologue.step(player);
        if (step == null) return "greet.plain";
        return switch (step) {
            case ERWACHEN, AELTESTER -> "greet.elder";
            case KI, FLUG, SCHWIERIGKEIT -> "greet.lessons";
            case SPARRING -> "greet.spar";
            default -> "greet.leaving";
        };
    }

    /** Right click on a resident: it answers and turns to the player. */
    static void clicked(ResidentBody body, ServerPlayer player) {
        Life life = body.life();
        long now = player.m_9236_().m_46467_();
        // CLICKED is shared by clicked, asleep and hit, so any one of them blocks the other two
        // for 40 ticks.
        if (life == null || life.person() == null || now < CLICKED.getOrDefault(player.m_20148_(), 0L)) return;
        // The wait is stamped before the lesson check, so a click taken over by the lesson also
        // counts.
        CLICKED.put(player.m_20148_(), now + 40);
        // Bardock's lesson takes the talk over when it has something to say.
        if (BardockLesson.talk(player, body)) return;
        // A bond greeting if there are lines for it, else the faction's, else the role's line.
        LivingData.Role role = life.world().roles().get(life.person().role());
        String greeting = Bonds.greeting(life, player);
        // A bond greeting without lines falls back to the faction's greeting.
        if (greeting == null || lines(life, greeting).isEmpty()) greeting = Factions.greeting(life, player);
        String topic = "click." + (role == null ? life.person().role() : role.voice());
        // Now and then the current era is the topic instead of the role.
        String era = "era." + SagaEras.world(player.m_20194_()).name().toLowerCase(Locale.ROOT);
        // The era is used only when it has lines, and then only when random(2) gives 0.
        if (!lines(life, era).isEmpty() && life.random(2) == 0) topic = era;
        // A greeting with lines always wins over the era or role topic.
        answer(life, greeting != null && !lines(life, greeting).isEmpty() ? greeting : topic);
        // Knowing someone comes from speaking to them - not from standing next to them
        Bonds.met(life, player);
        Residents.talk(life, player.m_20148_(), now + 80);
        // Turns to the player and keeps looking for a while
        life.near = player;
        // Looking lasts 80 ticks, and glanceRest at 160 keeps glance() from greeting right after a
        // click.
        life.glanceUntil = now + 80;
        life.glanceRest = now + 160;
    }

    /** Right click on someone asleep. */
    static void asleep(ResidentBody body, ServerPlayer player) {
        Life life = body.life();
        long now = player.m_9236_().m_46467_();
        if (life == null || life.person() == null || now < CLICKED.getOrDefault(player.m_20148_(), 0L)) return;
        CLICKED.put(player.m_20148_(), now + 40);
        answer(life, "sleep");
    }

    static void hit(ResidentBody body, ServerPlayer player) {
        Life life = body.life();
        long now = player.m_9236_().m_46467_();
        // Unlike a click, a hit needs no person.
        if (life == null || now < CLICKED.getOrDefault(player.m_20148_(), 0L)) return;
        CLICKED.put(player.m_20148_(), now + 40);
        answer(life, "hit");
        Bonds.struck(life, player);
        // Dashes away from the player.
        Acts.dash(life.self, life.self.m_20182_().m_82546_(player.m_20182_()), 0.3);
    }

    /** The first player in a spar within {@code range} of {@code at}, or null. */
    static ServerPlayer sparringNear(ServerLevel level, BlockPos at, double range) {
        Vec3 c = Vec3.m_82512_(at);
        for (ServerPlayer p : level.m_6907_())
            if (IslandSpar.inSpar(p) && p.m_20238_(c) < range * range) return p;
        return null;
    }

    /** Whether the player is in a spar right now. */
    static boolean inSpar(ServerPlayer player) {
        return IslandSpar.inSpar(player);
    }

    /**
     * Whether the spar counts as won: no prologue step, a step past the sparring lesson,
     * or the sparring lesson done.
     */
    static boolean sparWon(ServerPlayer player) {
        NamekPrologue.Step step = NamekPrologue.step(player);
        // With no step, or any step after SPARRING, the spar counts as won. At SPARRING itself it
        // counts only once that lesson is done.
        return step == null || step.ordinal() > NamekPrologue.Step.SPARRING.ordinal()
            || NamekPrologue.lessonDone(player, NamekPrologue.Step.SPARRING);
    }

    /** Forgets all greetings, clicks and shown bubbles. */
    static void forget() {
        // After this, every player can be greeted and can click again at once.
        QUIET_UNTIL.clear();
        GREETED.clear();
        CLICKED.clear();
        SHOWING.clear();
    }
}
