/*
 * Gives each fighter an inner life that is kept in a side record next to his fighter record:
 * moods, memories, a diary, bonds, a bed and an activity for each part of the day. Each change
 * loads that record with life(), edits it and saves it back with write(). Forge event handlers and
 * the static tick() move everything forward. tick() advances each player's running session (a
 * joined activity, a game or a walk along), drops expired offers, borrowed auras and visits, and
 * runs the invasion, ring-audience, power-spike, invitation, visit and chatter checks on their own
 * tick intervals. Long jobs sit in the shared JOBS map, keyed by fighter key, and sessions sit in
 * SESSIONS, keyed by player, with at most one per player; dropping a session through end() or
 * forget() also drops the job bound to it. Players act through the life card built by card(),
 * whose options come back as command actions through act() and take().
 */
package com.nornelio.dmzsparking.fighter;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.entities.worldboss.WorldBossEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonObject;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.battlepower.BattlePowerApply;
import com.nornelio.dmzsparking.choice.ChoiceCard;
import com.nornelio.dmzsparking.companion.CompanionBody;
import com.nornelio.dmzsparking.companion.CompanionRecord;
import com.nornelio.dmzsparking.companion.CompanionView;
import com.nornelio.dmzsparking.companion.Companions;
import com.nornelio.dmzsparking.galaxy.FriezaInvasion;
import com.nornelio.dmzsparking.living.CompanionPeople;
import com.nornelio.dmzsparking.living.FighterPeople;
import com.nornelio.dmzsparking.living.Interaction;
import com.nornelio.dmzsparking.living.SagaResident;
import com.nornelio.dmzsparking.living.SaiyanLook;
import com.nornelio.dmzsparking.living.Spar;
import com.nornelio.dmzsparking.origin.EarthLanding;
import com.nornelio.dmzsparking.story.AllyRules;
import com.nornelio.dmzsparking.story.Arrival;
import com.nornelio.dmzsparking.story.Era;
import com.nornelio.dmzsparking.story.Present;
import com.nornelio.dmzsparking.story.SagaEras;
import com.nornelio.dmzsparking.story.classic.RingBooking;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A fighter has a life of his own: moods, hobbies, memories, a day spent
 * somewhere, a bed, games and walks with players.
 *
 * <p>The inner state lives in the side record, not in the fighter record.</p>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class FighterLife {

    /** Living-world chat lines: chat.dmzsparking.fighter.*. */
    static final String LINE = "chat.dmzsparking.fighter.";
    /** The card: gui.dmzsparking.life.*. */
    static final String CARD = "gui.dmzsparking.life.";
    /** The diary line keys. */
    static final String DIARY = "gui.dmzsparking.living_world.diary.";

    /** The player flag that turns the ki sense off. */
    static final String SENSE_OFF = "dmzsparking_kisinn_aus";

    /** The one long thing a fighter is doing - watch, help, lead, hide. */
    private static final Map<String, LifeGoal.Job> JOBS = new ConcurrentHashMap<>();
    /** A game, a joined activity or a walk with a player - at most one session each. */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();
    /** A standing invitation - one on offer at a time, and it runs out. */
    private static final Map<UUID, Offer> OFFERS = new ConcurrentHashMap<>();
    /** Running visits: who comes and until when. */
    private static final Map<UUID, Visit> VISITS = new ConcurrentHashMap<>();
    /** The day a player was rolled for a visit - each player is rolled once a day. */
    private static final Map<UUID, Long> VISIT_ROLLED = new ConcurrentHashMap<>();
    /** When a player last felt a ki - the spam guard. */
    private static final Map<UUID, Long> LAST_SENSE = new ConcurrentHashMap<>();
    /** Where the last ki was, per player, for the sense command. */
    private static final Map<UUID, String[]> LAST_SENSED = new ConcurrentHashMap<>();
    /** When a friendly last came to someone's rescue - the one brake. */
    private static final Map<String, Long> LAST_HELP = new ConcurrentHashMap<>();
    /** The power last seen per player, for the spike watch. */
    private static final Map<UUID, Long> LAST_POWER = new ConcurrentHashMap<>();
    /** A ki charge borrowed as an answer, until this tick. */
    private static final Map<String, Long> AURA = new ConcurrentHashMap<>();
    /** The last grouchy aside of a fighter, for the rate limit. */
    private static final Map<String, Long> CHATTER = new ConcurrentHashMap<>();
    /** Who watches which player's Cell Games - released when the fight ends. */
    private static final Map<UUID, List<String>> CELL = new ConcurrentHashMap<>();
    /** Card lines that speak of the fighter and have .she and .they twins. */
    static final Set<String> PRONOUNED = Set.of(
            CARD + "act.campfire",
            CARD + "act.ki_ball",
            CARD + "act.training",
            CARD + "along.home",
            CARD + "along.sub",
            CARD + "back.how",
            CARD + "bed",
            CARD + "bed.clear.how",
            CARD + "bed.give.how",
            CARD + "dialog.card",
            CARD + "game.hide_seek.how",
            CARD + "game.hide_seek.sub",
            CARD + "hobby.camping",
            CARD + "intent.catch_up",
            CARD + "join.how.apple",
            CARD + "join.how.fish",
            CARD + "join.how.meat",
            CARD + "join.how.none",
            CARD + "join.how.rest",
            CARD + "join.how.training_points",
            CARD + "join.sub",
            CARD + "memory.friend_fell",
            CARD + "memory.saved_by",
            CARD + "rps.score",
            CARD + "topic.ask_day.how",
            CARD + "topic.ask_friends.how",
            CARD + "topic.ask_friends.sub",
            CARD + "topic.ask_plans",
            CARD + "topic.ask_plans.how",
            CARD + "topic.encourage.how",
            CARD + "topic.praise.how",
            "gui.dmzsparking.menu.companions.life.how");

    /**
     * Everything here is static state and static methods, so the class is never instantiated.
     */
    private FighterLife() {
    }

    // ------------------------------------------------------------------
    // The side record
    // ------------------------------------------------------------------

    /** A fighter's inner life, loaded off the save. */
    static LifeRecord life(MinecraftServer server, String key) {
        // FighterPeople keeps the raw tag; a fighter without a life block gives null, and every
        // caller in this class checks for that before touching the record.
        CompoundTag tag = FighterPeople.lifeBlock(server, key);
        return tag == null ? null : LifeRecord.load(tag);
    }

    /** Write it back. The fighter record is not touched. */
    static void write(MinecraftServer server, String key, LifeRecord record) {
        // Callers often pass whatever life() returned, so a null record is dropped here instead of
        // writing an empty block over the stored one.
        if (record == null) {
            return;
        }
        // The record is serialised with today's game day passed to save(), and the result replaces
        // the stored block; the fighter record itself is left alone.
        FighterPeople.putLifeBlock(server, key, record.save(day(server)));
    }

    /** The game day. */
    static long day(MinecraftServer server) {
        // Game time divided by 24,000 ticks per day, using floorDiv so the result rounds down; for
        // example a time of 50,000 gives day 2.
        return Math.floorDiv(server.m_129783_().m_46468_(), 24_000L);
    }

    /** The fixed per-fighter salt, from nothing but the key. */
    static long seed(String key) {
        // String.hashCode depends only on the characters, so temperament, hobby and the daily
        // picks seeded from this value stay the same across restarts; a null key gives 0.
        return key == null ? 0L : key.hashCode();
    }

    /** The temperament of a fighter. */
    static LifeRules.Temperament temperament(String key, FighterRecord record) {
        // The temperament is worked out again on each call and never stored; a missing fighter
        // record hands LifeRules a null style.
        return LifeRules.temperament(seed(key), record == null ? null : record.style);
    }

    /** The hobby of a fighter. */
    static LifeRules.Hobby hobby(String key, FighterRecord record) {
        // Without a fighter record the race passed to LifeRules falls back to "human".
        return LifeRules.hobby(seed(key), record == null ? "human" : record.race);
    }

    // ------------------------------------------------------------------
    // The feeling
    // ------------------------------------------------------------------

    /** How they feel now - cached for 200 ticks on the body. */
    static LifeRules.Feeling feeling(FighterBody body) {
        // Read from the same level clock that feelingRead is stamped with below, so the 200-tick
        // window is measured in one time base.
        long now = body.m_9236_().m_46467_();
        // The cached feeling is returned while it is under 200 ticks old, or when there is no
        // server or key. Other methods set feelingRead to Long.MIN_VALUE / 2 to force a reread:
        // now minus that value is huge but still fits in a long, so the test fails without
        // overflowing.
        if (now - body.feelingRead < 200L || body.m_20194_() == null || body.person() == null) {
            return body.feeling;
        }
        // With moods turned off no record is read, and a missing record also gives CALM, so the
        // body never holds a stale mood from before.
        LifeRecord record = FighterConfig.moods() ? life(body.m_20194_(), body.person()) : null;
        body.feeling = record == null ? LifeRules.Feeling.CALM : record.feeling(Fighters.now(body.m_20194_()));
        body.feelingRead = now;
        return body.feeling;
    }

    /** The retreat threshold a fighter has today - the mood shifts it. */
    static float retreatAt(FighterBody body, float base) {
        // Moods off leaves the base threshold untouched; otherwise LifeRules shifts it by the
        // cached feeling, so the shift changes at most every 200 ticks.
        return FighterConfig.moods() ? LifeRules.retreatAt(base, feeling(body)) : base;
    }

    /** Something happened to a fighter that changes his mood. */
    static void feel(MinecraftServer server, String key, LifeRules.Mood mood, int strength, String cause) {
        // Moods off means no mood is ever stored, so callers may call this freely without checking
        // the setting.
        if (!FighterConfig.moods()) {
            return;
        }
        LifeRecord record = life(server, key);
        if (record == null) {
            return;
        }
        // LifeRecord.feel gets the mood, its strength, the "kind|name" cause string and the
        // current time from Fighters.now.
        record.feel(mood, strength, cause, Fighters.now(server));
        write(server, key, record);
        FighterBody body = Fighters.body(key);
        if (body != null) {
            // Invalidates the body's cached feeling so the next feeling() call rereads the changed
            // record instead of waiting out the 200-tick cache.
            body.feelingRead = Long.MIN_VALUE / 2;
        }
    }

    /** The same diary line is written once a day. */
    static void diary(LifeRecord record, long day, String text, String arg) {
        // Deduplicates by day, text key and argument. A second "saga" line today for the same name
        // is dropped, while the same line with another name is still written. A null argument is
        // compared as the empty string.
        for (LifeRecord.Entry entry : record.diary) {
            if (entry.day() == day && entry.text().equals(text) && entry.arg().equals(arg == null ? "" : arg)) {
                return;
            }
        }
        record.wrote(day, text, arg);
    }

    // ------------------------------------------------------------------
    // The memories - other fighters remember too
    // ------------------------------------------------------------------

    /** A fighter fell: his friends, mentor and student remember it. */
    static void fell(MinecraftServer server, String key, String by) {
        // The fallen fighter's name, the day and his record are read once before walking every
        // known fighter key.
        String name = Fighters.name(server, key);
        long day = day(server);
        FighterRecord gone = Fighters.record(server, key);
        for (String other : FighterPeople.keys(server)) {
            // Skips the fallen fighter himself and anyone who is already dead, since they cannot
            // remember.
            if (other.equals(key) || !FighterPeople.alive(server, other)) {
                continue;
            }
            LifeRecord record = life(server, other);
            // A mentor or student always remembers. Anyone else remembers only when NPC bonds are
            // on and his bond to the fallen counts as friends by LifeRules.friends.
            boolean kin = gone != null && (other.equals(gone.mentor) || other.equals(gone.student));
            if (record == null || !((FighterConfig.npcBonds() && LifeRules.friends(record.bond(key))) || kin)) {
                continue;
            }
            // A null killer is stored as the empty string, so the memory never holds null.
            record.remember(LifeRules.Memory.FRIEND_FELL, key, name, day, by == null ? "" : by);
            if (FighterConfig.moods()) {
                // Causes use the form "kind|name"; card() splits on the first bar to choose the
                // cause line and its argument.
                record.feel(LifeRules.Mood.SOMBER, 80, "friend_fell|" + name, Fighters.now(server));
            }
            // Each mourner gets his own record edited and written inside the loop, one write per
            // fighter.
            diary(record, day, "friend_fell", name);
            write(server, other, record);
            FighterBody body = Fighters.body(other);
            if (body != null) {
                // A loaded mourner rereads his mood at once and shows a grief bubble for 100
                // ticks; an unloaded one picks up the change when he next loads.
                body.feelingRead = Long.MIN_VALUE / 2;
                body.bubble(LINE + "bubble.grief", 100);
            }
            DMZSparking.LOGGER.info("[Fighters] {} remembers his friend {} fell ({}).", other, key, by);
        }
    }

    /** A fallen friend is alive again - noted once. */
    static boolean revivals(MinecraftServer server, String key, LifeRecord record) {
        // Scans a copy of the memories, because remember() below adds to the very list being
        // walked.
        boolean any = false;
        long day = day(server);
        for (LifeRecord.Memory fell : new ArrayList<>(record.memories)) {
            // Only FRIEND_FELL memories of fighters who are alive again are of interest.
            if (fell.kind != LifeRules.Memory.FRIEND_FELL || !FighterPeople.alive(server, fell.who)) {
                continue;
            }
            LifeRecord.Memory back = record.last(LifeRules.Memory.FRIEND_REVIVED, fell.who);
            // A revival note dated on or after the fall means this death was already answered.
            // Example: a fall on day 5 and an old revival on day 3 give 3 < 5, so a new note is
            // made for the second death.
            if (back != null && back.day >= fell.day) {
                continue; // already noted
            }
            // This method does not write the record; callers must write it when it returns true,
            // as met() and card() do.
            record.remember(LifeRules.Memory.FRIEND_REVIVED, fell.who, fell.name, day, "");
            if (FighterConfig.moods()) {
                record.feel(LifeRules.Mood.UPBEAT, 60, "friend_revived|" + fell.name, Fighters.now(server));
            }
            diary(record, day, "friend_revived", fell.name);
            any = true;
            DMZSparking.LOGGER.info("[Fighters] {} sees his friend {} alive again.", key, fell.who);
        }
        return any;
    }

    /** Two fighters fought - one won, one lost, and both remember who. */
    static void paired(MinecraftServer server, FighterBody winner, FighterBody loser) {
        // Both inner lives are needed; if either is missing, nothing at all is recorded for either
        // side.
        String w = winner.person();
        String l = loser.person();
        LifeRecord rw = life(server, w);
        LifeRecord rl = life(server, l);
        if (rw == null || rl == null) {
            return;
        }
        long day = day(server);
        long now = Fighters.now(server);
        String wn = Fighters.name(server, w);
        String ln = Fighters.name(server, l);
        // With NPC bonds on, each fighter gains one bond point toward the other, whoever won.
        if (FighterConfig.npcBonds()) {
            rw.bonded(l, 1); // a friendship can grow out of a fight
            rl.bonded(w, 1);
        }
        // Both sides remember the other by key and name, BEAT for the winner and LOST_TO for the
        // loser.
        rw.remember(LifeRules.Memory.BEAT, l, ln, day, "");
        rl.remember(LifeRules.Memory.LOST_TO, w, wn, day, "");
        if (FighterConfig.moods()) {
            rw.feel(LifeRules.Mood.UPBEAT, 30, "pair_won|" + ln, now);
            // The loser's own style decides his mood: a COMPETITIVE loser turns FOCUSED, any other
            // style or a missing record turns IRRITATED.
            FighterRecord er = Fighters.record(server, l);
            rl.feel(er != null && er.style == FighterRules.Style.COMPETITIVE
                    ? LifeRules.Mood.FOCUSED : LifeRules.Mood.IRRITATED, 25, "pair_lost|" + wn, now);
        }
        // The diary lines name the other fighter, and each is written at most once a day per
        // opponent through diary().
        diary(rw, day, "pair_won", ln);
        diary(rl, day, "pair_lost", wn);
        write(server, w, rw);
        write(server, l, rl);
        // Both loaded bodies drop their cached feeling so the new moods show at once; this is done
        // even with moods off, where it only forces a reread that gives CALM.
        loser.feelingRead = Long.MIN_VALUE / 2;
        winner.feelingRead = Long.MIN_VALUE / 2;
    }

    /**
     * A fighter-vs-fighter fight begins: its ki is sensed, and up to three
     * free fighters nearby stop to watch.
     */
    static void pairStarted(FighterBody a, FighterBody b) {
        // Needs a server and a ServerLevel; otherwise nothing happens, not even the sensing.
        MinecraftServer server = a.m_20194_();
        if (server == null || !(a.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // The stronger of the two powers is what distant players may sense.
        long learn = Math.max(Fighters.power(server, a.person()), Fighters.power(server, b.person()));
        // The midpoint of the two fighters, (a + b) * 0.5, serves both as the source of the sensed
        // ki and as the spot watchers look at.
        Vec3 mid = a.m_20182_().m_82549_(b.m_20182_()).m_82490_(0.5);
        sense(level, mid, "clash", learn); // a fight makes a ki others can feel
        long until = level.m_46467_() + 1200L; // a minute of watching
        int watchers = 0;
        // Walks a snapshot of the loaded bodies, taking the first three free ones that qualify in
        // iteration order.
        for (FighterBody other : new ArrayList<>(Fighters.bodies())) {
            // 400 is a squared distance, so watchers must stand within 20 blocks of the midpoint;
            // busy fighters and fighters already holding a JOBS entry are passed over, and once
            // three are taken the rest are skipped.
            if (other == a || other == b || other.m_9236_() != level || other.m_20238_(mid) > 400.0
                    || busy(other) || JOBS.containsKey(other.person()) || watchers >= 3) {
                continue;
            }
            // Each watcher gets his own Watch job on the midpoint with the cheer bubble; it
            // outranks his activity in job() for as long as its own still() allows.
            JOBS.put(other.person(), new LifeGoal.Watch(mid, until, LINE + "bubble.cheer"));
            watchers++;
        }
    }

    // ------------------------------------------------------------------
    // Spars and rescues
    // ------------------------------------------------------------------

    /** A spar against the player ended - remembered and written into the diary. */
    static void sparred(MinecraftServer server, String key, ServerPlayer player, FighterRules.Event outcome) {
        // A missing life record or a null outcome records nothing.
        LifeRecord record = life(server, key);
        if (record == null || outcome == null) {
            return;
        }
        long day = day(server);
        String who = player.m_20149_();
        String name = player.m_36316_().getName();
        boolean fighterWon = outcome == FighterRules.Event.SPAR_LOST; // the player lost
        // A draw leaves no BEAT or LOST_TO memory but still feeds the mood and the diary below.
        if (outcome != FighterRules.Event.SPAR_DRAW) {
            record.remember(fighterWon ? LifeRules.Memory.BEAT : LifeRules.Memory.LOST_TO,
                    who, name, day, "");
        }
        // The mood has only two branches, so a draw makes the fighter FOCUSED with a "spar_lost"
        // cause, just as a loss does.
        if (FighterConfig.moods()) {
            record.feel(fighterWon ? LifeRules.Mood.UPBEAT : LifeRules.Mood.FOCUSED,
                    25, (fighterWon ? "spar_won|" : "spar_lost|") + name, Fighters.now(server));
        }
        // The diary tells all three outcomes apart: spar_won, spar_draw or spar_lost, each naming
        // the player.
        diary(record, day, fighterWon ? "spar_won" : (outcome == FighterRules.Event.SPAR_DRAW
                ? "spar_draw" : "spar_lost"), name);
        write(server, key, record);
    }

    /** The player saved this one - a gratitude that lasts. */
    static void saved(MinecraftServer server, String key, ServerPlayer player) {
        // A missing life record records nothing; otherwise the save is remembered, felt and
        // written in one pass.
        LifeRecord record = life(server, key);
        if (record == null) {
            return;
        }
        long day = day(server);
        // The memory holds the player's UUID string as the "who" and his profile name, so the card
        // can show it with its day.
        record.remember(LifeRules.Memory.SAVED_BY, player.m_20149_(), player.m_36316_().getName(), day, "");
        if (FighterConfig.moods()) {
            record.feel(LifeRules.Mood.UPBEAT, 30, "saved|" + player.m_36316_().getName(), Fighters.now(server));
        }
        diary(record, day, "saved", player.m_36316_().getName());
        write(server, key, record);
    }

    // ------------------------------------------------------------------
    // Meeting them - a saga line
    // ------------------------------------------------------------------

    /**
     * A fighter meets a player. If the player has reached a saga worth a
     * comment, the fighter speaks of it, and of a friend he has lost.
     */
    static void met(FighterBody body, ServerPlayer player, boolean first) {
        // Works on the fighter's inner life; an unknown key or a missing record ends here
        // silently.
        MinecraftServer server = player.f_8924_;
        String key = body.person();
        LifeRecord record = key == null ? null : life(server, key);
        if (record == null) {
            return;
        }
        // Pending revivals are noted first; changed gathers whether anything needs writing at the
        // end.
        boolean changed = revivals(server, key, record);
        // own is the player's current saga era from SagaEras; seen is the era this fighter last
        // noted for this player, null if never.
        Era own = SagaEras.own(player);
        Era seen = record.sagaSeen.get(player.m_20148_());
        // With saga comments off, comment stays null and no line is said, but the quiet baseline
        // below is still kept.
        Era comment = FighterConfig.sagaComments()
                ? LifeRules.sagaToComment(own, seen, first || seen == null) : null;
        // On a first meeting, or when nothing was seen before, the player's current era is
        // recorded even if no comment follows.
        if (seen == null || first) {
            record.sagaSeen.put(player.m_20148_(), own); // the baseline is set quietly
            changed = true;
        }
        if (comment != null) {
            // After speaking, the commented era becomes the new seen mark and overrides the
            // baseline written just above.
            record.sagaSeen.put(player.m_20148_(), comment);
            long day = day(server);
            // The era's enum name is kept as the memory's detail; lowercased, it is the diary
            // argument and the suffix of the chat line key.
            record.remember(LifeRules.Memory.SAGA, player.m_20149_(),
                    player.m_36316_().getName(), day, comment.name());
            diary(record, day, "saga", comment.name().toLowerCase(Locale.ROOT));
            Present.line(player, body, body.m_5446_(), Component.m_237110_(
                    LINE + "saga." + comment.name().toLowerCase(Locale.ROOT), player.m_5446_()));
            // Name the last friend who is still gone
            LifeRecord.Memory lost = null;
            // Walks all memories and keeps the last match, so the friend named is the most
            // recently recorded one who is still dead.
            for (LifeRecord.Memory fell : record.memories) {
                if (fell.kind == LifeRules.Memory.FRIEND_FELL && !FighterPeople.alive(server, fell.who)) {
                    lost = fell;
                }
            }
            if (lost != null) {
                Present.line(player, body, body.m_5446_(),
                        Component.m_237110_(LINE + "saga.loss", lost.name));
            }
            changed = true;
            DMZSparking.LOGGER.info("[Fighters] {} speaks to {} of the saga {}.", key, player.m_36316_().getName(), comment);
        }
        // Written once at the end, and only if a revival, a baseline or a comment changed the
        // record.
        if (changed) {
            write(server, key, record);
        }
    }

    // ------------------------------------------------------------------
    // The actions
    // ------------------------------------------------------------------

    /** Adds the life entry, and the cut-in while the fighter fights another fighter. */
    static void actions(FighterBody body, ServerPlayer player, List<Interaction.Action> out) {
        // The life entry is offered on every fighter.
        out.add(new Interaction.Action("life", true, "", "CHEVRON"));
        // The cut-in is offered only while CombatDirector pairs this fighter with another
        // resident.
        if (CombatDirector.pairOf(body) != null) {
            out.add(new Interaction.Action("cut_in", true, "", "CHEVRON"));
        }
    }

    /** Ends a fight between two fighters and starts a spar with the player instead. */
    static void cutIn(FighterBody body, ServerPlayer player) {
        // The pair's fight is ended through Fighters.pairTimeUp only when the partner is a
        // FighterBody; the spar is attempted either way.
        SagaResident other = CombatDirector.pairOf(body);
        if (other instanceof FighterBody b) {
            Fighters.pairTimeUp(body, b);
        }
        // startSpar returns a refusal reason or null; a reason is shown to the player through
        // Interaction.refused.
        String why = Fighters.startSpar(body, player);
        if (why != null) {
            Interaction.refused(player, body, why);
        }
    }

    /** The day and the eighth of the day, as one number. */
    static long sliceKey(FighterBody self) {
        // The day number times eight plus the part of the day. Example: time 50,000 is day 2,
        // giving 16 plus the slice index. Each eighth of each day gets its own number, which job()
        // and current() compare to see when a part has passed.
        long time = self.m_9236_().m_46468_();
        return Math.floorDiv(time, 24_000L) * 8L + FighterRules.slice(time);
    }

    /** Busy with a fight, a spar, training or a charge - the life yields to it. */
    static boolean busy(FighterBody b) {
        // Any one of these being set counts as busy: a combat target, a spar, a pair fight,
        // training, meditation, a player to seek, a running charge, or SaiyanCircle holding him.
        return b.m_5448_() != null || b.sparWith != null || CombatDirector.pairOf(b) != null || b.trainWith != null
                || b.meditateWith != null || b.seek != null || b.chargeUntil > 0L
                || SaiyanCircle.holds(b);
    }

    /**
     * The long job a fighter goes about of his own will: a job given to him,
     * his bed at night, an activity picked for this part of the day.
     */
    static LifeGoal.Job job(FighterBody self) {
        String key = self.person();
        MinecraftServer server = self.m_20194_();
        // No life job at all while busy, while Fighters.partner gives him a partner, or without a
        // key or server.
        if (key == null || server == null || busy(self) || Fighters.partner(self) != null) {
            return null;
        }
        // A job placed in JOBS outranks beds and activities for as long as its still() holds. A
        // stale one is removed with the two-argument remove, so a replacement put there meanwhile
        // survives.
        LifeGoal.Job job = JOBS.get(key);
        if (job != null) {
            if (job.still(self)) {
                return job;
            }
            JOBS.remove(key, job);
        }
        long slice = sliceKey(self);
        // part runs from 0 to 7 within the day, and parts 6 and 7 count as night.
        int part = FighterRules.slice(self.m_9236_().m_46468_());
        boolean night = part >= 6;
        if (night && FighterConfig.beds()) {
            // At night a bed within reach wins over any activity; the Bed job carries the slice,
            // so current() drops it when the part of the day changes.
            BlockPos bed = bedFor(self);
            if (bed != null) {
                return new LifeGoal.Bed(bed, slice);
            }
        }
        // Activities need the setting on, a style, and no mentor pair.
        if (!FighterConfig.activities() || self.style == null || self.mentorPair != null) {
            return null;
        }
        // The pick is made once per slice and cached on the body, even when it came out null, so a
        // fighter with nothing to do is not rolled again every tick.
        if (self.lifeSlice == slice) {
            return self.lifeActivity; // this part of the day was already decided
        }
        // The slice is stamped before the record lookup, so a missing record also counts as
        // decided until the next slice.
        self.lifeSlice = slice;
        self.lifeActivity = null;
        FighterRecord record = Fighters.record(server, key);
        if (record == null) {
            return null;
        }
        // The day here comes from the body's own level, which may differ from the day() of the
        // server's level.
        long day = Math.floorDiv(self.m_9236_().m_46468_(), 24_000L);
        // The day plan is seeded from the hash of dayOf when set, or else from the body's UUID
        // hash.
        long daySeed = self.dayOf != null ? self.dayOf.hashCode() : self.m_20148_().hashCode();
        // FighterRules.plan builds the whole day; indexing with part takes the slice planned for
        // now.
        FighterRules.Slice planned = FighterRules.plan(daySeed, day, self.style, self.focus,
                FighterConfig.explore())[part];
        // LifeRules.pick receives the fixed key seed, the day, the part, the planned slice, the
        // night flag, hobby, temperament, current feeling, whether the fighter knows anyone and is
        // above ROOKIE, and the configured activity share; a null pick leaves him without an
        // activity.
        LifeRules.Activity activity = LifeRules.pick(seed(key), day, part, planned, night,
                hobby(key, record), temperament(key, record), feeling(self),
                !self.known.isEmpty() && self.rank != FighterRules.Rank.ROOKIE,
                FighterConfig.activityShare());
        // The activity job is kept as lifeActivity rather than in JOBS, so current() and done()
        // can tell it apart from given jobs.
        self.lifeActivity = activity == null ? null : LifeGoal.activity(self, activity, slice);
        return self.lifeActivity;
    }

    /** Is the job still the one the fighter should be doing? */
    static boolean current(FighterBody self, LifeGoal.Job job) {
        // An activity holds only while it is still the cached one, in the same slice, with
        // activities on.
        if (job instanceof LifeGoal.Activity activity) {
            return activity == self.lifeActivity
                    && sliceKey(self) == activity.slice && FighterConfig.activities();
        }
        // A bed holds only in the slice it was chosen in, with beds on, while bedFor still returns
        // the same spot; clearing or moving the bed drops it.
        if (job instanceof LifeGoal.Bed bed) {
            return sliceKey(self) == bed.slice && FighterConfig.beds() && bed.bed.equals(bedFor(self));
        }
        // Any other job must be the exact instance still mapped in JOBS and must still pass its
        // own still() check.
        return self.person() != null && JOBS.get(self.person()) == job && job.still(self);
    }

    /** A job ended - the next decision is fresh. */
    static void done(FighterBody self, LifeGoal.Job job) {
        // Clearing lifeActivity leaves lifeSlice alone, so an ended activity is not picked again
        // in the same slice: job() returns the cached null until the part of the day changes.
        if (job == self.lifeActivity) {
            self.lifeActivity = null;
        }
        if (self.person() != null) {
            // Removes only if this exact job is still mapped, so a newer job given meanwhile
            // stays.
            JOBS.remove(self.person(), job);
        }
    }

    /** An activity begins - sometimes with a bubble, always with a diary line. */
    static void began(FighterBody self, LifeRules.Activity what) {
        MinecraftServer server = self.m_20194_();
        if (server == null || self.person() == null) {
            return;
        }
        // A coin flip decides whether a bubble shows for 60 ticks; the diary line is written every
        // time, limited to once a day per activity by diary().
        if (self.m_217043_().m_188499_()) {
            self.bubble(LINE + "bubble.act." + what.name().toLowerCase(Locale.ROOT), 60);
        }
        LifeRecord record = life(server, self.person());
        if (record != null) {
            diary(record, day(server), "act." + what.name().toLowerCase(Locale.ROOT), "");
            write(server, self.person(), record);
        }
    }

    /** An activity ends - training makes weary. */
    static void ended(FighterBody self, LifeRules.Activity what) {
        // A ki ball activity leaves the charge on, so its end switches it off.
        if (what == LifeRules.Activity.KI_BALL) {
            self.setKiCharge(false);
        }
        // Training, ki ball and jogging each leave the fighter WEARY at strength 15; feel() itself
        // returns at once when moods are off.
        if ((what == LifeRules.Activity.TRAINING || what == LifeRules.Activity.KI_BALL
                || what == LifeRules.Activity.JOG) && self.m_20194_() != null) {
            feel(self.m_20194_(), self.person(), LifeRules.Mood.WEARY, 15, "trained|");
        }
    }

    /** The nearest prey - a listed dino or a wild animal, never a resident. */
    static LivingEntity prey(FighterBody self) {
        // Searches the mobs in the body's box grown by 24 blocks, keeping only living ones that
        // are not saga residents.
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (Mob mob : self.m_9236_().m_6443_(Mob.class,
                self.m_20191_().m_82400_(24.0), m -> m.m_6084_() && !(m instanceof SagaResident))) {
            // The mob's registry id makes it a dino when its string form is listed in
            // LifeGoal.PREY.
            ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_());
            boolean dino = id != null && LifeGoal.PREY.contains(id.toString());
            // Other animals count only with animal hunting on and when each listed condition on
            // the animal comes out false; a tamed TamableAnimal never counts.
            boolean wild = FighterConfig.huntAnimals()
                    && mob instanceof Animal animal && !animal.m_6162_() && !mob.m_8077_() && !mob.m_21523_()
                    && !(mob instanceof TamableAnimal tame && tame.m_21824_()) && !mob.m_21532_();
            // Keeps the closest qualifying mob by squared distance; the result is null when none
            // qualify.
            if ((dino || wild) && self.m_20280_(mob) < bestD) {
                best = mob;
                bestD = self.m_20280_(mob);
            }
        }
        return best;
    }

    // ------------------------------------------------------------------
    // The bed
    // ------------------------------------------------------------------

    /** The fighter's own bed, if it is in this world, loaded and within 256 blocks. */
    static BlockPos bedFor(FighterBody body) {
        // No server, no key, or beds turned off gives no bed.
        MinecraftServer server = body.m_20194_();
        if (server == null || body.person() == null || !FighterConfig.beds()) {
            return null;
        }
        // bedRead caches the lookup for 600 ticks; null means not read yet, and refreshBed() sets
        // it null to force a reread.
        if (body.bedRead == null || body.m_9236_().m_46467_() - body.bedReadAt > 600L) {
            // Looked up every half minute, not every tick
            LifeRecord record = life(server, body.person());
            // A bed saved in another world counts as none. The cache then holds
            // BlockPos.f_121853_, which is read back as null just below, so the "no bed" answer is
            // also cached.
            body.bedRead = record != null && record.bed != null
                    && body.m_9236_().m_46472_().m_135782_().toString().equals(record.bedWorld)
                    ? record.bed : BlockPos.f_121853_;
            body.bedReadAt = body.m_9236_().m_46467_();
        }
        BlockPos bed = body.bedRead == BlockPos.f_121853_ ? null : body.bedRead;
        // The bed must be in a loaded chunk (a block coordinate shifted right by 4 gives its
        // chunk, so x 100 lies in chunk 6) and within a squared distance of 65,536, which is 256
        // blocks.
        if (bed == null || !body.m_9236_().m_7232_(bed.m_123341_() >> 4, bed.m_123343_() >> 4)
                || body.m_20238_(Vec3.m_82512_(bed)) > 65_536.0) {
            return null;
        }
        return bed;
    }

    /** The bed the player looks at or stands next to, as its head block. */
    static BlockPos bedAt(ServerPlayer player) {
        BlockPos at = null;
        // The block looked at first
        HitResult hit = player.m_19907_(5.0, 1.0f, false);
        if (hit instanceof BlockHitResult bhr && hit.m_6662_() == HitResult.Type.BLOCK) {
            at = bhr.m_82425_();
        }
        if (at == null || !(player.m_9236_().m_8055_(at).m_60734_() instanceof BedBlock)) {
            // Otherwise the first bed within two blocks of the feet
            at = null;
            // Otherwise the box two blocks out sideways and one up or down from the feet is
            // scanned, and the first bed in iteration order is taken.
            for (BlockPos pos : BlockPos.m_121940_(player.m_20183_().m_7918_(-2, -1, -2),
                    player.m_20183_().m_7918_(2, 1, 2))) {
                if (player.m_9236_().m_8055_(pos).m_60734_() instanceof BedBlock) {
                    at = pos.m_7949_();
                    break;
                }
            }
        }
        if (at == null) {
            return null;
        }
        // A foot half is moved one step along the bed's facing property to reach its head, so both
        // halves give the same saved position.
        BlockState state = player.m_9236_().m_8055_(at);
        // A bed is always saved at its head, whichever half was touched
        return state.m_61143_(BedBlock.f_49440_) == BedPart.HEAD
                ? at : at.m_121945_(state.m_61143_(BedBlock.f_54117_));
    }

    /** Gives the owner's fighter the bed at hand, or takes it back. One bed, one fighter. */
    private static String bed(ServerPlayer player, String key, LivingEntity body, boolean clear) {
        // Only the player who owns this fighter as a companion may set or clear his bed; anyone
        // else is refused with not_yours.
        MinecraftServer server = player.f_8924_;
        CompanionRecord dead = Companions.recordOf(server, key);
        if (dead == null || !player.m_20148_().equals(dead.owner())) {
            return "not_yours";
        }
        // Ownership is checked before the setting, so a stranger sees not_yours even with beds
        // off.
        if (!FighterConfig.beds()) {
            return "life_off";
        }
        // Both records are needed, because giving a bed also moves the fighter's home in his
        // fighter record.
        LifeRecord record = life(server, key);
        FighterRecord kept = Fighters.record(server, key);
        if (record == null || kept == null) {
            return "gone";
        }
        long now = day(server);
        // Clearing needs no bed nearby: it drops the bed and its world, saves, and tells the
        // player.
        if (clear) {
            record.bed = null;
            record.bedWorld = null;
            write(server, key, record);
            player.m_5661_(Component.m_237110_(LINE + "bed.cleared", body.m_5446_())
                    .m_130940_(ChatFormatting.GOLD), true);
            // refreshBed makes a loaded body reread on its next bedFor call instead of keeping the
            // old spot for up to 600 ticks.
            refreshBed(key);
            return null;
        }
        // A missing bed at hand refuses with no_bed before any other fighter's record is loaded.
        BlockPos bed = bedAt(player);
        if (bed == null) {
            return "no_bed";
        }
        String world = player.m_9236_().m_46472_().m_135782_().toString();
        // Every other fighter's life is loaded to check the spot; the same spot counts only in the
        // same world, and a dead fighter's claim does not block it, so a fallen fighter's bed can
        // be handed on.
        for (String other : FighterPeople.keys(server)) {
            LifeRecord rec = other.equals(key) ? null : life(server, other);
            if (rec != null && bed.equals(rec.bed) && world.equals(rec.bedWorld) && FighterPeople.alive(server, other)) {
                return "bed_taken"; // one bed, one fighter
            }
        }
        // Bed position and world are set together, since bedFor trusts the position only when the
        // world matches.
        record.bed = bed;
        record.bedWorld = world;
        diary(record, now, "bed", player.m_36316_().getName());
        write(server, key, record);
        // A bed given is a home given
        kept.homeWorld = world;
        // The home chunk is kept as the single number made from the bed's chunk, which occasion()
        // turns back into a ChunkPos.
        kept.homeChunk = new ChunkPos(bed).m_45588_();
        // The fighter record is written apart from the life block, which was already saved above.
        Fighters.write(server, key, kept);
        refreshBed(key);
        player.m_5661_(Component.m_237110_(LINE + "bed.set", body.m_5446_(),
                bed.m_123341_(), bed.m_123342_(), bed.m_123343_()).m_130940_(ChatFormatting.GOLD), false);
        DMZSparking.LOGGER.info("[Fighters] {} gave {} the bed at {} in {}.",
                player.m_36316_().getName(), key, bed.m_123344_(), world);
        return null;
    }

    /**
     * Only a loaded body is touched; nulling its cache makes the next bedFor reread the record.
     */
    private static void refreshBed(String key) {
        FighterBody body = Fighters.body(key);
        if (body != null) {
            body.bedRead = null;
        }
    }

    // ------------------------------------------------------------------
    // The sessions - a joined activity, a game, a walk along
    // ------------------------------------------------------------------

    /** A player has joined this fighter's activity. */
    static boolean joined(FighterBody self) {
        // SESSIONS is keyed by player, not fighter, so finding a join on this fighter walks all
        // sessions.
        for (Session session : SESSIONS.values()) {
            if (session.kind == Kind.JOIN && session.key.equals(self.person())) {
                return true;
            }
        }
        return false;
    }

    /** The fighter leads this player along. */
    static boolean leading(FighterBody self, LifeGoal.Lead job) {
        // The session of the led player must be an ALONG session with this very fighter.
        Session session = SESSIONS.get(job.player);
        return session != null && session.kind == Kind.ALONG && session.key.equals(self.person());
    }

    /** The fighter is hidden and waits to be found. */
    static boolean hiding(FighterBody self, LifeGoal.Hide job) {
        // The fighter counts as hidden only at stage 1; during the first 200 ticks the session
        // sits at stage 0.
        Session session = SESSIONS.get(job.player);
        return session != null && session.kind == Kind.HIDE && session.key.equals(self.person())
                && session.stage == 1;
    }

    /** The contest, from the fighter's side. */
    static boolean contesting(FighterBody self, LifeGoal.Contest job) {
        // Shadowbox and mining both keep the fighter standing for the contest.
        Session session = SESSIONS.get(job.player);
        return session != null && (session.kind == Kind.SHADOWBOX || session.kind == Kind.MINING)
                && session.key.equals(self.person());
    }

    private static void end(UUID player, Session session) {
        // The two-argument remove drops the session only if it is still the one mapped to this
        // player; a second call, or a session already replaced, returns false and does nothing
        // more.
        if (!SESSIONS.remove(player, session)) {
            return; // already over - a double finish does not pay twice
        }
        // Only session-bound jobs (Lead, Hide, Contest) go with the session; a Watch or Help job
        // the fighter holds stays.
        LifeGoal.Job attached = JOBS.get(session.key);
        if (attached instanceof LifeGoal.Lead || attached instanceof LifeGoal.Hide
                || attached instanceof LifeGoal.Contest) {
            JOBS.remove(session.key, attached);
        }
    }

    /** Everything of this player is over - world change or logout. */
    static void forget(UUID player) {
        // The session is ended through end() so its bound job goes too; then the offer, the visit
        // and any ring audience are dropped.
        Session session = SESSIONS.get(player);
        if (session != null) {
            end(player, session);
        }
        OFFERS.remove(player);
        Visit visit = VISITS.remove(player);
        if (visit != null) {
            // A visitor still seeking this player stops seeking; one seeking someone else is left
            // alone.
            FighterBody body = Fighters.body(visit.key());
            if (body != null && player.equals(body.seek)) {
                body.seek = null;
            }
        }
        List<String> cells = CELL.remove(player);
        if (cells != null) {
            // Each watcher's whole JOBS entry is removed by key, whatever job it holds by now.
            cells.forEach(JOBS::remove);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out also drops the last power seen, so a returning player starts a fresh spike
        // baseline in spikes().
        forget(event.getEntity().m_20148_());
        LAST_POWER.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onChangedWorld(PlayerEvent.PlayerChangedDimensionEvent event) {
        // A change of dimension ends sessions, offers, visits and audiences as a logout does, but
        // keeps the power mark.
        forget(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Every per-player and per-fighter map here is emptied when the server stops, so no state
        // carries into the next server started in the same process.
        SESSIONS.clear();
        OFFERS.clear();
        VISITS.clear();
        VISIT_ROLLED.clear();
        LAST_SENSE.clear();
        LAST_SENSED.clear();
        LAST_HELP.clear();
        LAST_POWER.clear();
        AURA.clear();
        CHATTER.clear();
        CELL.clear();
        JOBS.clear();
    }

    /** The fighter's body within reach - as a fighter or as a companion. */
    static LivingEntity near(ServerPlayer player, String key, double reach) {
        // Prefers the loaded, living fighter body in the player's level within reach; reach is
        // compared squared.
        FighterBody body = Fighters.body(key);
        if (body != null && body.m_9236_() == player.m_9236_() && body.m_6084_()
                && player.m_20280_(body) <= reach * reach) {
            return body;
        }
        // Otherwise a living companion body with this key in the player's box grown by reach is
        // returned, the first one found.
        for (CompanionBody body2 : player.m_9236_().m_6443_(CompanionBody.class,
                player.m_20191_().m_82400_(reach),
                b -> key.equals(b.person()) && b.m_6084_())) {
            return body2;
        }
        return null;
    }

    // ------------------------------------------------------------------
    // The card gate
    // ------------------------------------------------------------------

    /** A choice on the life card of a living fighter. */
    static int act(CommandSourceStack source, ServerPlayer player, String key, String action) {
        // Checks run in order: the key must be a living fighter, then his body must be near; only
        // then does take() run.
        MinecraftServer server = player.f_8924_;
        String why = null;
        LivingEntity body = null;
        if (!FighterPeople.isFighter(server, key) || !FighterPeople.alive(server, key)) {
            why = "gone";
        } else {
            // Walking along and joining accept 8 blocks, every other action 6.
            body = near(player, key, ("along".equals(action) || "join".equals(action)) ? 8.0 : 6.0);
            if (body == null) {
                why = "far";
            }
        }
        if (why == null) {
            why = take(player, key, body, action);
        }
        // A refusal is logged and sent as a failure using the key
        // "gui.dmzsparking.resident.refused." plus the reason, naming the body or, without one,
        // the stored name. The command returns 0 on refusal and 1 on success.
        if (why != null) {
            DMZSparking.LOGGER.info("[Fighters] {} chose '{}' on the life card of {} - refused: {}.",
                    player.m_36316_().getName(), action, key, why);
            source.m_81352_(Component.m_237110_("gui.dmzsparking.resident.refused." + why,
                    body == null ? Component.m_237113_(Fighters.name(server, key)) : body.m_5446_()));
            return 0;
        }
        return 1;
    }

    /** Carries out a choice; returns the reason for a refusal, or null. */
    private static String take(ServerPlayer player, String key, LivingEntity body, String action) {
        MinecraftServer server = player.f_8924_;
        // The fighter record can vanish between act() and here, hence the second "gone" check.
        FighterRecord record = Fighters.record(server, key);
        if (record == null) {
            return "gone";
        }
        FighterRecord.Standing standing = record.known(player.m_20148_());
        // The stage comes from the player's standing, with 0 when he has none.
        FighterRules.Stage stage = FighterRules.stage(standing == null ? 0 : standing.value);

        // "card" only reopens the card and can never be refused.
        if ("card".equals(action)) {
            card(player, key, body);
            return null;
        }
        // Topics, hands and games are matched without regard to case against the enum names after
        // their prefix; an unknown name refuses with "unknown".
        if (action.startsWith("talk_")) {
            LifeRules.Topic topic = topic(action.substring("talk_".length()));
            if (topic == null) {
                return "unknown";
            }
            return talk(player, key, body, record, topic);
        }
        if (action.startsWith("rps_")) {
            return rps(player, key, body, record, action.substring("rps_".length()));
        }
        if (action.startsWith("game_")) {
            LifeRules.Game game = game(action.substring("game_".length()));
            if (game == null) {
                return "unknown";
            }
            if (!FighterConfig.games()) {
                return "life_off";
            }
            // Owners skip the stage gate. Hide and seek names the friend stage in its refusal, the
            // other games the familiar stage.
            if (stage.ordinal() < LifeRules.gameFrom(game).ordinal() && !mine(player, key)) {
                return game == LifeRules.Game.HIDE_SEEK ? "fighter_not_friend" : "fighter_not_familiar";
            }
            return startGame(player, key, body, record, game);
        }
        // The remaining actions are exact strings; anything else refuses with "unknown".
        return switch (action) {
            case "join" -> join(player, key, body, record);
            case "along" -> along(player, key, body);
            case "bed" -> bed(player, key, body, false);
            case "bed_clear" -> bed(player, key, body, true);
            default -> "unknown";
        };
    }

    /** Whether the player owns this fighter as a companion. */
    private static boolean mine(ServerPlayer player, String key) {
        // True only when a companion record exists and its owner UUID equals the player's.
        CompanionRecord rec = Companions.recordOf(player.f_8924_, key);
        return rec != null && player.m_20148_().equals(rec.owner());
    }

    /**
     * Matches the enum name without regard to case, so "ask_day" finds ASK_DAY; no match gives
     * null.
     */
    private static LifeRules.Topic topic(String raw) {
        for (LifeRules.Topic t : LifeRules.Topic.values()) {
            if (t.name().equalsIgnoreCase(raw)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Same matching as topic(); a null result makes take() refuse with "unknown".
     */
    private static LifeRules.Game game(String raw) {
        for (LifeRules.Game g : LifeRules.Game.values()) {
            if (g.name().equalsIgnoreCase(raw)) {
                return g;
            }
        }
        return null;
    }

    /**
     * The lowercased enum name, using the root locale so the result does not depend on the
     * server's language; every line key in this class is built with it.
     */
    private static String lower(Enum<?> e) {
        return e.name().toLowerCase(Locale.ROOT);
    }

    // ------------------------------------------------------------------
    // The pronouns
    // ------------------------------------------------------------------

    /** The pronoun suffix of a fighter, from his look and race. */
    public static String pronoun(MinecraftServer server, String key) {
        // Gender comes from the look in CompanionPeople and race from the fighter record; either
        // one missing leads to ".they".
        SaiyanLook look = CompanionPeople.look(server, key);
        FighterRecord record = Fighters.record(server, key);
        return pronoun(look == null ? null : look.female(), record == null ? null : record.race);
    }

    /**
     * The pronoun suffix: "" for a man, ".she" for a woman, ".they" when the
     * gender is unknown or the race has none.
     */
    static String pronoun(Boolean female, String race) {
        Boolean truth = female;
        // Examples: (false, "human") gives "", (true, "saiyan") gives ".she", and a race
        // LookRecipe calls genderless gives ".they" even when the gender is known.
        if (truth == null || race == null || LookRecipe.genderless(race)) {
            return ".they";
        }
        return truth ? ".she" : "";
    }

    /** The line key with the pronoun suffix, if the line has pronoun twins. */
    public static String he(String line, String pronoun) {
        // Only keys in PRONOUNED get a suffix: CARD + "bed" with ".she" becomes CARD + "bed.she",
        // while CARD + "kicker" stays as it is. A null or empty suffix leaves the key unchanged.
        if (PRONOUNED.contains(line)) {
            return pronoun == null || pronoun.isEmpty() ? line : line + pronoun;
        }
        return line;
    }

    // ------------------------------------------------------------------
    // The card
    // ------------------------------------------------------------------

    /** The life card: mood, nature, today, memories, friends, diary and the choices. */
    static void card(ServerPlayer player, String key, LivingEntity body) {
        // Both records are needed; revivals are noted and saved before drawing, so the memories
        // shown are current.
        MinecraftServer server = player.f_8924_;
        FighterRecord record = Fighters.record(server, key);
        LifeRecord life = life(server, key);
        if (record == null || life == null) {
            return;
        }
        if (revivals(server, key, life)) {
            write(server, key, life);
        }
        long now = Fighters.now(server);
        FighterRecord.Standing standing = record.known(player.m_20148_());
        FighterRules.Stage stage = FighterRules.stage(standing == null ? 0 : standing.value);
        // Ownership lifts every stage gate on this card, just as take() and talk() do.
        boolean mine = mine(player, key);
        // Moods off shows CALM, matching what feeling() gives the body.
        LifeRules.Feeling feeling = FighterConfig.moods() ? life.feeling(now) : LifeRules.Feeling.CALM;
        LifeRules.Temperament temper = temperament(key, record);
        LifeRules.Hobby hobby = hobby(key, record);
        // The key is quoted and padded with spaces so it can sit between the command root and the
        // action in one command string.
        String who = " " + CompanionView.quoted(key) + " ";
        String cmd = "/dmzsparking fighters life" + who;
        Component name = body.m_5446_();
        String pron = pronoun(server, key);
        // Escape and "back" lead to the fighter's person card for a fighter body, or to the
        // companion view for a companion.
        String back = body instanceof FighterBody ? "/dmzsparking fighters person" + who + "card"
                : "/dmzsparking companion show " + CompanionView.quoted(key);
        ChoiceCard card = ChoiceCard.of(player, "life " + key).title(name)
                .speaker(Component.m_237115_(he(CARD + "kicker", pron))).entity(body).esc(back);
        // Nature and memories are shown from familiar on, or to the owner
        boolean knows = mine || stage.ordinal() >= FighterRules.Stage.FAMILIAR.ordinal();

        // A cause is shown only to someone who knows the fighter, when one is stored and the mood
        // is not CONTENT. The stored "kind|name" splits once, so "friend_fell|Name" gives the key
        // cause.friend_fell with Name as its argument.
        Component moodCause = Component.m_237119_();
        if (knows && life.cause != null && !life.cause.isEmpty() && feeling.mood() != LifeRules.Mood.CONTENT) {
            String[] cause = life.cause.split("\\|", 2);
            moodCause = Component.m_237110_(he(CARD + "cause." + cause[0], pron),
                    cause.length > 1 ? cause[1] : "");
        }
        card.value(Component.m_237115_(he(CARD + "value.mood", pron)),
                Component.m_237115_(he(CARD + "mood." + lower(feeling.mood()), pron))
                        .m_130940_(moodColour(feeling.mood())), moodCause);
        // Nature shows temperament and hobby joined by a middle dot; before the familiar stage it
        // shows "?" with a hint.
        card.value(Component.m_237115_(he(CARD + "value.nature", pron)),
                knows
                        ? Component.m_237115_(he(CARD + "temper." + lower(temper), pron))
                                .m_130946_(" \u00b7 ")
                                .m_7220_(Component.m_237115_(he(CARD + "hobby." + lower(hobby), pron)))
                        : Component.m_237113_("?"),
                knows ? Component.m_237119_() : Component.m_237115_(he(CARD + "from_familiar", pron)));

        // The player is ahead in a rivalry when his wins outnumber his losses; this, the feeling
        // and the style choose the intent through LifeRules.intent.
        boolean rivalAhead = standing != null && standing.rival()
                && standing.rivalry.playerWins() > standing.rivalry.playerLosses();
        LifeRules.Intent intent = LifeRules.intent(feeling, record.style, rivalAhead);
        FighterBody fighter = body instanceof FighterBody fb ? fb : null;
        // Only a fighter body has a running activity; a companion shows no "now" line.
        LifeGoal.Job running = fighter == null ? null : fighter.lifeActivity;
        card.value(Component.m_237115_(he(CARD + "value.today", pron)),
                Component.m_237115_(he(CARD + "intent." + lower(intent), pron))
                        .m_130940_(ChatFormatting.AQUA),
                running instanceof LifeGoal.Activity now2
                        ? Component.m_237110_(he(CARD + "now", pron),
                                Component.m_237115_(he(CARD + "act." + lower(now2.what), pron)))
                        : Component.m_237119_());

        if (knows) {
            int shown = 0;
            // Memories are read newest first, at most four. Merged kinds are hidden below the
            // friend stage unless the player owns the fighter, and hidden ones do not use up a
            // place.
            for (int i = life.memories.size() - 1; i >= 0 && shown < 4; i--) {
                LifeRecord.Memory memory = life.memories.get(i);
                if (!memory.kind.merged() || stage.ordinal() >= FighterRules.Stage.FRIEND.ordinal() || mine) {
                    card.say(Component.m_237110_(he(CARD + "memory." + lower(memory.kind), pron),
                            memory.name, memory.day, memory.count).m_130940_(ChatFormatting.GRAY));
                    shown++;
                }
            }
            List<String> friends = new ArrayList<>();
            // Only living friends are listed, and only the first four names collected are shown.
            for (Map.Entry<String, Integer> entry : life.friends.entrySet()) {
                if (LifeRules.friends(entry.getValue()) && FighterPeople.alive(server, entry.getKey())) {
                    friends.add(Fighters.name(server, entry.getKey()));
                }
            }
            if (!friends.isEmpty()) {
                card.say(Component.m_237110_(he(CARD + "friends", pron),
                        String.join(", ", friends.subList(0, Math.min(4, friends.size()))))
                        .m_130940_(ChatFormatting.GREEN));
            }
            // Below friend, only two lines of today and yesterday
            long today = day(server);
            // A stranger (below friend and not the owner) sees at most two lines, and the loop
            // stops at the first entry older than yesterday. Example: today 10 and an entry on day
            // 8 give 2 > 1, so reading stops there.
            boolean stranger = stage.ordinal() < FighterRules.Stage.FRIEND.ordinal() && !mine;
            int i = life.diary.size() - 1;
            for (int lines = 0; i >= 0 && lines < (stranger ? 2 : 4); lines++, i--) {
                LifeRecord.Entry entry = life.diary.get(i);
                if (today - entry.day() > 1L && stranger) {
                    break;
                }
                card.say(Component.m_237110_(he(CARD + "diary_line", pron), entry.day(),
                        Component.m_237110_(DIARY + entry.text(), entry.arg()))
                        .m_130940_(ChatFormatting.WHITE));
            }
        }
        // Only the owner sees where the bed is.
        if (mine && life.bed != null) {
            card.say(Component.m_237110_(he(CARD + "bed", pron),
                    life.bed.m_123341_(), life.bed.m_123342_(), life.bed.m_123343_())
                    .m_130940_(ChatFormatting.GOLD));
        }

        // A running rock-paper-scissors game shows only the hands
        Session game = SESSIONS.get(player.m_20148_());
        // A running RPS session with this fighter replaces every other option with the score and
        // one tile per hand, and the method returns early.
        if (game != null && game.kind == Kind.RPS && game.key.equals(key)) {
            card.say(Component.m_237110_(he(CARD + "rps.score", pron), game.wins, game.losses)
                    .m_130940_(ChatFormatting.GOLD));
            for (LifeRules.Hand hand : LifeRules.Hand.values()) {
                card.option("tile", Component.m_237115_(he(CARD + "rps." + lower(hand), pron)),
                        Component.m_237119_(), Component.m_237115_(he(CARD + "rps.how", pron)),
                        cmd + "rps_" + lower(hand));
            }
            card.ask();
            return;
        }

        // A mood refusal locks every topic with its short reason. Otherwise the stage and then the
        // talk cooldown are checked per topic, so the tiles show the same refusals talk() would
        // give.
        String refused = LifeRules.refusal(FighterConfig.moods(), feeling, stage);
        boolean wait = standing != null && !FighterRules.mayTalk(standing.talkUntil, now);
        for (LifeRules.Topic topic : LifeRules.Topic.values()) {
            // With talk options off only ASK_DAY is listed.
            if (topic != LifeRules.Topic.ASK_DAY && !FighterConfig.talkOptions()) {
                continue;
            }
            Component label = Component.m_237115_(he(CARD + "topic." + lower(topic), pron));
            if (refused != null) {
                card.locked("tile", label,
                        Component.m_237115_("gui.dmzsparking.resident.refused." + refused + ".short"));
            } else if (stage.ordinal() < LifeRules.topicFrom(topic).ordinal() && !mine) {
                card.locked("tile", label,
                        Component.m_237115_("gui.dmzsparking.resident.refused."
                                + (LifeRules.topicFrom(topic) == FighterRules.Stage.FRIEND
                                ? "fighter_not_friend" : "fighter_not_familiar") + ".short"));
            } else if (wait) {
                card.locked("tile", label,
                        Component.m_237115_("gui.dmzsparking.resident.refused.talk_wait.short"));
            } else {
                card.option("tile", label,
                        Component.m_237115_(he(CARD + "topic." + lower(topic) + ".sub", pron)),
                        Component.m_237110_(he(CARD + "topic." + lower(topic) + ".how", pron), name),
                        cmd + "talk_" + lower(topic));
            }
        }

        // A join option appears only while the fighter has a running activity; any running session
        // of the player locks it.
        if (FighterConfig.joinActivities() && running instanceof LifeGoal.Activity joinable) {
            Component label = Component.m_237110_(he(CARD + "join", pron),
                    Component.m_237115_(he(CARD + "act." + lower(joinable.what), pron)));
            if (game != null) {
                card.locked("foot", label, Component.m_237115_("gui.dmzsparking.resident.refused.life_busy.short"));
            } else {
                // The 60 in the subline is the number of counted ticks joinTick needs before the
                // activity pays.
                card.option("foot", label,
                        Component.m_237110_(he(CARD + "join.sub", pron), 60),
                        Component.m_237115_(he(CARD + "join.how." + lower(LifeRules.reward(joinable.what)), pron)),
                        cmd + "join");
            }
        }

        // An unexpired offer from this fighter adds the walk-along option, worded by its occasion.
        Offer offer = OFFERS.get(player.m_20148_());
        if (offer != null && offer.key().equals(key) && now < offer.until()) {
            card.option("foot",
                    Component.m_237115_(he(CARD + "along." + lower(offer.occasion()), pron)),
                    Component.m_237115_(he(CARD + "along.sub", pron)),
                    Component.m_237110_(he(CARD + "along.how", pron), name),
                    cmd + "along");
        }

        if (FighterConfig.games()) {
            for (LifeRules.Game g : LifeRules.Game.values()) {
                Component label = Component.m_237115_(he(CARD + "game." + lower(g), pron));
                // Game tiles are locked in a fixed order of checks: stage first, then a running
                // session, then a companion body for hide and seek.
                if (stage.ordinal() < LifeRules.gameFrom(g).ordinal() && !mine) {
                    card.locked("foot", label,
                            Component.m_237115_("gui.dmzsparking.resident.refused."
                                    + (g == LifeRules.Game.HIDE_SEEK ? "fighter_not_friend" : "fighter_not_familiar")
                                    + ".short"));
                } else if (game != null) {
                    card.locked("foot", label,
                            Component.m_237115_("gui.dmzsparking.resident.refused.life_busy.short"));
                } else if (g == LifeRules.Game.HIDE_SEEK && fighter == null) {
                    card.locked("foot", label,
                            Component.m_237115_("gui.dmzsparking.resident.refused.life_following.short"));
                } else {
                    card.option("foot", label,
                            Component.m_237115_(he(CARD + "game." + lower(g) + ".sub", pron)),
                            Component.m_237110_(he(CARD + "game." + lower(g) + ".how", pron), name),
                            cmd + "game_" + lower(g));
                }
            }
        }

        // Only the owner, with beds on, can give a bed; the clear option is added in the danger
        // style only while a bed is set.
        if (mine && FighterConfig.beds()) {
            card.option("foot", Component.m_237115_(he(CARD + "bed.give", pron)),
                    Component.m_237115_(he(CARD + "bed.give.sub", pron)),
                    Component.m_237110_(he(CARD + "bed.give.how", pron), name),
                    cmd + "bed");
            if (life.bed != null) {
                card.option("danger", Component.m_237115_(he(CARD + "bed.clear", pron)),
                        Component.m_237119_(),
                        Component.m_237110_(he(CARD + "bed.clear.how", pron), name),
                        cmd + "bed_clear");
            }
        }
        // The back option always closes the list and runs the same command the escape key runs.
        card.option("foot", Component.m_237115_(he(CARD + "back", pron)), Component.m_237119_(),
                Component.m_237115_(he(CARD + "back.how", pron)), back);
        card.ask();
    }

    private static ChatFormatting moodColour(LifeRules.Mood mood) {
        // As a switch expression without a default, it must name every Mood constant, so a new
        // mood needs a colour here before the code compiles.
        return switch (mood) {
            case UPBEAT -> ChatFormatting.GREEN;
            case CONTENT -> ChatFormatting.WHITE;
            case FOCUSED -> ChatFormatting.AQUA;
            case WARY -> ChatFormatting.YELLOW;
            case IRRITATED -> ChatFormatting.RED;
            case SOMBER -> ChatFormatting.DARK_AQUA;
            case WEARY -> ChatFormatting.GRAY;
        };
    }

    // ------------------------------------------------------------------
    // The talks
    // ------------------------------------------------------------------

    private static String talk(ServerPlayer player, String key, LivingEntity body, FighterRecord record,
                               LifeRules.Topic topic) {
        MinecraftServer server = player.f_8924_;
        // A life record can go missing between take() and here, which refuses with "gone".
        LifeRecord life = life(server, key);
        if (life == null) {
            return "gone";
        }
        long now = Fighters.now(server);
        // The standing is used without a null check, in contrast to card(), which reads it through
        // known() and allows null.
        FighterRecord.Standing standing = record.standing(player.m_20148_());
        FighterRules.Stage stage = FighterRules.stage(standing.value);
        LifeRules.Feeling feeling = FighterConfig.moods() ? life.feeling(now) : LifeRules.Feeling.CALM;

        // The checks run in order: mood refusal, talk options, stage, cooldown; the first one that
        // fails gives the reason.
        String refused = LifeRules.refusal(FighterConfig.moods(), feeling, stage);
        if (refused != null) {
            return refused;
        }
        if (topic != LifeRules.Topic.ASK_DAY && !FighterConfig.talkOptions()) {
            return "life_off";
        }
        if (stage.ordinal() < LifeRules.topicFrom(topic).ordinal() && !mine(player, key)) {
            return LifeRules.topicFrom(topic) == FighterRules.Stage.FRIEND
                    ? "fighter_not_friend" : "fighter_not_familiar";
        }
        if (!FighterRules.mayTalk(standing.talkUntil, now)) {
            return "talk_wait";
        }

        // LifeRules.talk turns the topic, style, temperament and feeling into an effect holding
        // the bond change, an optional mood with its strength, and the line suffix.
        LifeRules.Effect effect = LifeRules.talk(topic, record.style, temperament(key, record), feeling);
        int before = standing.value;
        // afterTalk applies the bond change to the standing; the difference actually applied is
        // noted as a TALK event.
        standing.value = LifeRules.afterTalk(standing.value, effect.bond());
        standing.noted(FighterRules.Event.TALK, now, standing.value - before);
        // 2400 ticks must pass before this player may talk to the fighter again.
        standing.talkUntil = now + 2400L;
        // Both records are saved before the dialog opens, so closing it early loses nothing.
        Fighters.write(server, key, record);

        if (effect.mood() != null && FighterConfig.moods()) {
            life.feel(effect.mood(), effect.strength(), "talk|" + player.m_36316_().getName(), now);
        }
        diary(life, day(server), "talked", player.m_36316_().getName());
        write(server, key, life);
        // Only a fighter body caches a feeling, so only it is told to reread.
        if (body instanceof FighterBody fb) {
            fb.feelingRead = Long.MIN_VALUE / 2;
        }

        // The answer key is talk2.<topic>.<line>; for ASK_FRIENDS, ".fallen" or ".none" is
        // appended when needed.
        String base = LINE + "talk2." + lower(topic) + "." + effect.line();
        Component answer;
        if (topic == LifeRules.Topic.ASK_FRIENDS) {
            List<String> friends = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : life.friends.entrySet()) {
                if (LifeRules.friends(entry.getValue()) && FighterPeople.alive(server, entry.getKey())) {
                    friends.add(Fighters.name(server, entry.getKey()));
                }
            }
            // A fallen friend is spoken of first
            LifeRecord.Memory fallen = null;
            // The last recorded friend who is still dead is spoken of instead of the list of
            // living friends.
            for (LifeRecord.Memory memory : life.memories) {
                if (memory.kind == LifeRules.Memory.FRIEND_FELL && !FighterPeople.alive(server, memory.who)) {
                    fallen = memory;
                }
            }
            answer = fallen != null
                    ? Component.m_237110_(base + ".fallen", fallen.name)
                    : (friends.isEmpty() ? Component.m_237115_(base + ".none")
                            : Component.m_237110_(base, String.join(", ", friends)));
        } else if (topic == LifeRules.Topic.ASK_PLANS) {
            // What he intends now
            FighterRecord.Standing own = standing;
            // The same rival test as on the card, so the plan spoken of matches the intent shown
            // there.
            boolean rivalAhead = own.rival() && own.rivalry.playerWins() > own.rivalry.playerLosses();
            answer = Component.m_237110_(base, Component.m_237115_(
                    CARD + "intent." + lower(LifeRules.intent(feeling, record.style, rivalAhead))));
        } else {
            answer = Component.m_237110_(base, player.m_5446_());
        }
        // Choice 0 reopens the card if the fighter is within 12 blocks when the player picks it;
        // the other choice just closes the dialog.
        Present.dialog(player, body, body.m_5446_(), List.of(answer),
                List.of(Component.m_237115_(he(CARD + "dialog.card", pronoun(player.f_8924_, key))),
                        Component.m_237115_(CARD + "dialog.bye")),
                (p, choice) -> {
                    LivingEntity again = choice == 0 ? near(p, key, 12.0) : null;
                    if (again != null) {
                        card(p, key, again);
                    }
                });
        DMZSparking.LOGGER.info("[Fighters] {} talked with {} about {} - standing {} -> {}, mood {}.",
                player.m_36316_().getName(), key, topic, before, standing.value, life.feeling(now));
        return null;
    }

    // ------------------------------------------------------------------
    // Joining in
    // ------------------------------------------------------------------

    private static String join(ServerPlayer player, String key, LivingEntity body, FighterRecord record) {
        // Joining needs both the join setting and activities on.
        if (!FighterConfig.joinActivities() || !FighterConfig.activities()) {
            return "life_off";
        }
        // Only a loaded fighter body with a running activity can be joined.
        if (!(body instanceof FighterBody fb) || !(fb.lifeActivity instanceof LifeGoal.Activity activity)) {
            return "no_activity";
        }
        // A quick check that gives a clear refusal; the putIfAbsent below is what really keeps one
        // session per player.
        if (SESSIONS.get(player.m_20148_()) != null) {
            return "life_busy";
        }
        long now = Fighters.now(player.f_8924_);
        // A 6000-tick window; from starts at the player's position so the first tick can tell
        // whether he moved.
        Session session = new Session(Kind.JOIN, key, now, now + 6000L);
        session.activity = activity.what;
        session.from = player.m_20182_();
        if (SESSIONS.putIfAbsent(player.m_20148_(), session) != null) {
            // Another request landed between check and reservation
            return "life_busy";
        }
        Present.line(player, body, body.m_5446_(),
                Component.m_237110_(LINE + "join.start." + lower(activity.what), player.m_5446_()));
        return null;
    }

    /** The joined activity is watched - staying with it is what pays. */
    private static void joinTick(ServerPlayer player, Session session, long now) {
        // The session ends when the body is gone, the activity changed, or the window ran out; the
        // notice names the body, or the stored name when no body is loaded.
        FighterBody body = Fighters.body(session.key);
        if (body == null || !(body.lifeActivity instanceof LifeGoal.Activity activity)
                || activity.what != session.activity || now >= session.until) {
            end(player.m_20148_(), session); // the plans changed or the time ran out
            player.m_5661_(Component.m_237110_(LINE + "join.over",
                    body == null ? Component.m_237113_(Fighters.name(player.f_8924_, session.key)) : body.m_5446_())
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        boolean flies = player.m_150110_().f_35935_
                || (!player.m_20096_() && !player.m_20069_() && player.m_20184_().f_82480_ > -0.30);
        boolean rod = player.m_21205_().m_150930_(Items.f_42523_) || player.m_21206_().m_150930_(Items.f_42523_);
        // moved compares the squared distance since the last tick with 0.5, then from is moved to
        // the player's current position for the next tick.
        boolean moved = player.m_20182_().m_82557_(session.from) > 0.5;
        session.from = player.m_20182_();
        // LifeRules.joinCounts judges the tick from the activity, the real distance to the
        // fighter, and the flying, rod and moved flags; each counted tick adds one.
        if (LifeRules.joinCounts(session.activity, Math.sqrt(player.m_20280_(body)), flies, rod, moved)) {
            session.count++;
            // Progress shows at 15, 30 and 45; 60 is never shown, because the session pays and
            // ends there.
            if (session.count % 15 == 0 && session.count < 60) {
                player.m_5661_(Component.m_237110_(LINE + "join.progress",
                        session.count, 60).m_130940_(ChatFormatting.GOLD), true);
            }
        }
        // Under 60 counted ticks nothing more happens this tick.
        if (session.count < 60) {
            return;
        }
        // The session is ended before anything is paid out, so the same session cannot pay again
        // on a later tick.
        end(player.m_20148_(), session);

        MinecraftServer server = player.f_8924_;
        FighterRecord record = Fighters.record(server, session.key);
        LifeRecord life = life(server, session.key);
        if (record == null || life == null) {
            return;
        }
        long day = day(server);
        String what = session.activity.name();
        // paysToday compares the day this player was last paid for this activity with today; the
        // memory, diary and mood are kept even when it does not pay.
        boolean pays = LifeRules.paysToday(life.paidDay(player.m_20148_(), what), day);
        life.remember(LifeRules.Memory.JOINED, player.m_20149_(), player.m_36316_().getName(), day, what);
        diary(life, day, "joined." + lower(session.activity), player.m_36316_().getName());
        if (FighterConfig.moods()) {
            life.feel(LifeRules.Mood.UPBEAT, 20, "joined|" + player.m_36316_().getName(), now);
        }
        if (pays) {
            life.paid(player.m_20148_(), what, day);
            boolean quiet = session.activity.pose != LifeRules.Pose.STAND; // still poses count as meditation
            // The event recorded on the fighter record is MEDITATION for still poses and TRAINING
            // otherwise, then that record is written.
            Fighters.event(server, session.key, record, player,
                    quiet ? FighterRules.Event.MEDITATION : FighterRules.Event.TRAINING);
            Fighters.write(server, session.key, record);
            // The item, training points or rest for the activity are given only on the paying run.
            reward(player, LifeRules.reward(session.activity));
        }
        write(server, session.key, life);
        Present.line(player, body, body.m_5446_(),
                Component.m_237110_(LINE + (pays ? "join.done" : "join.already"), player.m_5446_()));
        DMZSparking.LOGGER.info("[Fighters] {} joined {} at {} - {}.",
                player.m_36316_().getName(), session.key, what, pays ? "bonded and paid" : "already today");
    }

    /** The reward of a joined activity - an item, training points or rest. */
    static void reward(ServerPlayer player, LifeRules.Reward reward) {
        // APPLE, FISH and MEAT each give one item; every other reward gives an empty stack and is
        // handled below.
        ItemStack give = switch (reward) {
            case APPLE -> new ItemStack(Items.f_42410_);
            case FISH -> new ItemStack(Items.f_42526_);
            case MEAT -> {
                // The meat is looked up by id in the item registry; when the lookup gives
                // Items.f_41852_, Items.f_42580_ is given instead.
                Item meat = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("dragonminez", "cooked_dino_meat"));
                yield new ItemStack(meat == Items.f_41852_ ? Items.f_42580_ : meat);
            }
            default -> ItemStack.f_41583_;
        };
        // The item's name is read first, since adding the stack to the inventory can use it up; a
        // stack that does not fit is dropped for the player.
        if (!give.m_41619_()) {
            Component itemName = give.m_41786_();
            if (!player.m_150109_().m_36054_(give)) {
                player.m_36176_(give, false);
            }
            player.m_5661_(Component.m_237110_(LINE + "join.reward.item",
                    itemName).m_130940_(ChatFormatting.GOLD), true);
        } else if (reward == LifeRules.Reward.TRAINING_POINTS && FighterConfig.joinRewardTp() > 0) {
            int amount = FighterConfig.joinRewardTp();
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(d ->
                    d.getResources().addTrainingPoints(amount, false));
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
            player.m_5661_(Component.m_237110_(LINE + "join.reward.tp", amount)
                    .m_130940_(ChatFormatting.GOLD), true);
        } else if (reward == LifeRules.Reward.REST) {
            // The rest reward is a 200-tick effect at amplifier 0.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 200, 0));
            player.m_5661_(Component.m_237115_(LINE + "join.reward.rest")
                    .m_130940_(ChatFormatting.GOLD), true);
        }
    }

    // ------------------------------------------------------------------
    // The games
    // ------------------------------------------------------------------

    private static String startGame(ServerPlayer player, String key, LivingEntity body, FighterRecord record,
                                    LifeRules.Game game) {
        long now = Fighters.now(player.f_8924_);
        // A quick check for a clear refusal; putIfAbsent below is the real guard.
        if (SESSIONS.get(player.m_20148_()) != null) {
            return "life_busy";
        }
        Kind kind = switch (game) {
            case RPS -> Kind.RPS;
            case SHADOWBOX -> Kind.SHADOWBOX;
            case MINING -> Kind.MINING;
            case HIDE_SEEK -> Kind.HIDE;
        };
        if (kind == Kind.HIDE && !(body instanceof FighterBody)) {
            // Only a fighter body can hide, not a following companion
            return "life_following";
        }
        // The length in ticks: RPS 1200, shadowbox 460, mining 1260, hide and seek 2000.
        long length = switch (game) {
            case RPS -> 1200L;
            case SHADOWBOX -> 460L;
            case MINING -> 1260L;
            case HIDE_SEEK -> 2000L;
        };
        Session session = new Session(kind, key, now, now + length);
        // from marks where the game began; mining counts only blocks within 24 blocks of it.
        session.from = player.m_20182_();
        if (SESSIONS.putIfAbsent(player.m_20148_(), session) != null) {
            // Another request landed in between
            return "life_busy";
        }

        // The fighter's feeling counts only with moods on; otherwise it is CALM.
        LifeRecord lifeRecord = FighterConfig.moods() ? life(player.f_8924_, key) : null;
        LifeRules.Feeling feel = lifeRecord != null ? lifeRecord.feeling(now) : LifeRules.Feeling.CALM;
        // One 0 to 999 roll from the player's random source fixes the fighter's score for the
        // contests; RPS and hide and seek leave npc at 0 here.
        int roll = player.m_217043_().m_188503_(1000);
        if (kind == Kind.SHADOWBOX) {
            session.npc = LifeRules.shadowboxScore(record.rank, feel, roll);
        } else if (kind == Kind.MINING) {
            session.npc = LifeRules.miningScore(record.rank, roll);
        }
        // For a contest, a Contest job keeps the fighter from walking off, and his current
        // navigation is stopped.
        if ((kind == Kind.SHADOWBOX || kind == Kind.MINING) && body instanceof FighterBody fb) {
            // The fighter stays for the contest and does not walk off
            JOBS.put(key, new LifeGoal.Contest(player.m_20148_(), game));
            fb.m_21573_().m_26573_();
        }
        Present.line(player, body, body.m_5446_(),
                Component.m_237110_(LINE + "game." + lower(game) + ".start", player.m_5446_()));
        // RPS opens the card at once, so the first hand can be picked.
        if (kind == Kind.RPS) {
            card(player, key, body);
        }
        DMZSparking.LOGGER.info("[Fighters] {} plays {} with {}.", player.m_36316_().getName(), game, key);
        return null;
    }

    /** One hand of rock-paper-scissors; best of three. */
    private static String rps(ServerPlayer player, String key, LivingEntity body, FighterRecord record, String raw) {
        // Only a running RPS session with this fighter takes a hand; anything else refuses with
        // no_game.
        Session session = SESSIONS.get(player.m_20148_());
        if (session == null || session.kind != Kind.RPS || !session.key.equals(key)) {
            return "no_game";
        }
        LifeRules.Hand mine = null;
        for (LifeRules.Hand hand : LifeRules.Hand.values()) {
            if (hand.name().equalsIgnoreCase(raw)) {
                mine = hand;
            }
        }
        if (mine == null) {
            return "unknown";
        }
        // The fighter's hand comes from his temperament, the player's previous hand, and a 0 to
        // 999 roll.
        LifeRules.Hand his = LifeRules.hand(temperament(key, record), session.last,
                player.m_217043_().m_188503_(1000));
        // last is replaced only after the fighter's pick, so each throw sees the player's hand
        // from the throw before.
        session.last = mine;
        // A positive verdict is a point for the player, a negative one a point for the fighter,
        // and zero is a tie that scores nothing.
        int verdict = LifeRules.rps(mine, his);
        if (verdict > 0) {
            session.wins++;
        } else if (verdict < 0) {
            session.losses++;
        }
        Present.line(player, body, body.m_5446_(),
                Component.m_237110_(LINE + "game.rps.throw",
                        Component.m_237115_(CARD + "rps." + lower(his)),
                        Component.m_237115_(LINE + "game.rps." + (verdict > 0 ? "you" : (verdict < 0 ? "me" : "same")))));
        // First to two wins; 2 wins to 1 loss ends with verdict 1. Ties score nothing, so a game
        // can run many hands until gameTick closes it at 1200 ticks.
        if (session.wins >= 2 || session.losses >= 2) {
            // count and npc take the final tallies so the result line shows them.
            session.count = session.wins;
            session.npc = session.losses;
            finish(player, session, session.wins > session.losses ? 1 : -1, LifeRules.Game.RPS);
        } else {
            card(player, key, body); // the card again, the next hand waiting
        }
        return null;
    }

    /** A game over - the bond grows once a day per game. */
    private static void finish(ServerPlayer player, Session session, int verdict, LifeRules.Game game) {
        // Verdict 1 means the player won, -1 that the fighter won, and 0 an even game.
        end(player.m_20148_(), session);
        MinecraftServer server = player.f_8924_;
        FighterRecord record = Fighters.record(server, session.key);
        LifeRecord life = life(server, session.key);
        if (record == null || life == null) {
            return;
        }
        long day = day(server);
        long now = Fighters.now(server);
        // The bond grows at most once a day per game and player; gameBond gives the amount from
        // the verdict and the style, capped at 100.
        boolean pays = LifeRules.paysToday(life.paidDay(player.m_20148_(), game.name()), day);
        if (pays) {
            life.paid(player.m_20148_(), game.name(), day);
            FighterRecord.Standing standing = record.standing(player.m_20148_());
            int before = standing.value;
            standing.value = Math.min(100, standing.value + LifeRules.gameBond(verdict, record.style));
            standing.noted(FighterRules.Event.TRAINING, now, standing.value - before);
            Fighters.write(server, session.key, record);
        }
        // Every finished game is remembered as JOINED, with the game's name as detail, whether it
        // paid or not.
        life.remember(LifeRules.Memory.JOINED, player.m_20149_(), player.m_36316_().getName(),
                day, game.name());
        // The diary speaks from the fighter's side, so the player's win is written as "game_lost".
        diary(life, day, verdict > 0 ? "game_lost" : (verdict < 0 ? "game_won" : "game_even"),
                player.m_36316_().getName());
        if (FighterConfig.moods()) {
            // A fighter who won turns UPBEAT. After a loss or an even game, a COMPETITIVE fighter
            // turns FOCUSED and any other UPBEAT.
            life.feel(verdict < 0 ? LifeRules.Mood.UPBEAT : (record.style == FighterRules.Style.COMPETITIVE
                    ? LifeRules.Mood.FOCUSED : LifeRules.Mood.UPBEAT), 15, "game|" + player.m_36316_().getName(), now);
        }
        write(server, session.key, life);
        // Looks up to 64 blocks for a body to voice the result; without one, the stored name is
        // used and Present.line gets a null body.
        LivingEntity body = near(player, session.key, 64.0);
        Component name = body == null ? Component.m_237113_(Fighters.name(server, session.key)) : body.m_5446_();
        String result = verdict > 0 ? "you_win" : (verdict < 0 ? "you_lose" : "even");
        Present.line(player, body, name,
                Component.m_237110_(LINE + "game.result." + result, player.m_5446_(),
                        session.count, session.npc));
        DMZSparking.LOGGER.info("[Fighters] {} and {} played {}: {} ({} : {}){}.",
                player.m_36316_().getName(), session.key, game, result, session.count, session.npc,
                pays ? "" : " - already bonded today");
    }

    /** The games' clocks run in the tick. */
    private static void gameTick(ServerPlayer player, Session session, long now) {
        MinecraftServer server = player.f_8924_;
        switch (session.kind) {
            case RPS -> {
                // An RPS game left open just ends at its deadline, with no result and no bond.
                if (now >= session.until) {
                    end(player.m_20148_(), session); // an open card that closes itself
                }
            }
            case SHADOWBOX -> {
                if (now >= session.until) {
                    // LifeRules.contest compares the player's count with the fighter's fixed score
                    // to give the verdict.
                    finish(player, session, LifeRules.contest(session.count, session.npc), LifeRules.Game.SHADOWBOX);
                } else if ((now - session.start) % 100L == 0L) {
                    player.m_5661_(Component.m_237110_(LINE + "game.count",
                            session.count, (session.until - 60L - now) / 20L).m_130940_(ChatFormatting.GOLD), true);
                }
            }
            case MINING -> {
                if (now >= session.until) {
                    finish(player, session, LifeRules.contest(session.count, session.npc), LifeRules.Game.MINING);
                } else if ((now - session.start) % 100L == 0L) {
                    player.m_5661_(Component.m_237110_(LINE + "game.count",
                            session.count, (session.until - 60L - now) / 20L).m_130940_(ChatFormatting.GOLD), true);
                }
            }
            case HIDE -> {
                // Hide and seek needs the fighter loaded in the player's level; otherwise it ends
                // without a result.
                FighterBody body = Fighters.body(session.key);
                if (body == null || body.m_9236_() != player.m_9236_()) {
                    end(player.m_20148_(), session);
                    return; // he is gone or in another world
                }
                // After 200 ticks of the player waiting, the fighter is moved straight to a hidden
                // spot; with no spot found, the game ends with a line and no result.
                if (session.stage == 0 && now - session.start >= 200L) {
                    BlockPos spot = hideSpot(player, body);
                    if (spot == null) {
                        end(player.m_20148_(), session);
                        Present.line(player, body, body.m_5446_(),
                                Component.m_237115_(LINE + "game.hide_seek.nowhere"));
                        return;
                    }
                    body.m_21573_().m_26573_();
                    // The fighter is placed in the middle of the block, standing on the spot's
                    // feet position.
                    body.m_6021_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
                    session.stage = 1;
                    // The Hide job holds him there until he is found or the session ends.
                    JOBS.put(session.key, new LifeGoal.Hide(player.m_20148_()));
                    player.m_5661_(Component.m_237110_(LINE + "game.hide_seek.ready",
                            body.m_5446_()).m_130940_(ChatFormatting.GOLD), false);
                    DMZSparking.LOGGER.info("[Fighters] {} hides from {} at {}.",
                            session.key, player.m_36316_().getName(), spot.m_123344_());
                    return;
                } else if (session.stage == 1) {
                    // 9 is a squared distance: coming within 3 blocks finds him, and the player
                    // wins.
                    if (player.m_20280_(body) <= 9.0) {
                        session.count = 1;
                        finish(player, session, 1, LifeRules.Game.HIDE_SEEK); // found
                    } else if (now >= session.until) {
                        // When time runs out, he shows himself with a bubble for 100 ticks and the
                        // fighter wins.
                        body.bubble(LINE + "bubble.here", 100);
                        finish(player, session, -1, LifeRules.Game.HIDE_SEEK); // not found in time
                    }
                }
            }
            default -> {
            }
        }
        if (server == null) {
            end(player.m_20148_(), session);
        }
    }

    /** A spot 15 to 30 blocks from the player that he cannot see from where he stands. */
    private static BlockPos hideSpot(ServerPlayer player, FighterBody body) {
        // Up to 32 random tries; each takes an angle around the player and a distance from 15 to
        // 30 blocks.
        ServerLevel level = player.m_284548_();
        for (int i = 0; i < 32; i++) {
            double angle = player.m_217043_().m_188500_() * Math.PI * 2.0;
            double distance = 15.0 + player.m_217043_().m_188500_() * 15.0;
            int x = (int) Math.floor(player.m_20185_() + Math.cos(angle) * distance);
            int z = (int) Math.floor(player.m_20189_() + Math.sin(angle) * distance);
            // The column's chunk must be loaded and the position at the player's height must pass
            // the level's check, or the try is skipped.
            if (!level.m_7232_(x >> 4, z >> 4) || !level.m_143340_(new BlockPos(x, (int) player.m_20186_(), z))) {
                continue;
            }
            // The surface height is taken without leaves; a spot more than 12 blocks above or
            // below the player is skipped.
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos feet = new BlockPos(x, y, z);
            if (Math.abs(y - player.m_20186_()) > 12.0) {
                continue; // too far up or down
            }
            // The two blocks at the spot and the block below must pass these state checks before
            // the sight test is made.
            if (!level.m_8055_(feet).m_60795_() || !level.m_8055_(feet.m_7494_()).m_60795_()
                    || !level.m_6425_(feet.m_7495_()).m_76178_()) {
                continue;
            }
            // Hidden only if a block stands between the player's eyes and the spot
            Vec3 eye = player.m_146892_();
            // Aims 1.2 blocks above the feet; a visual ray from the player's eyes that hits a
            // block first means the spot is out of sight, and fluids are ignored.
            Vec3 head = new Vec3(x + 0.5, y + 1.2, z + 0.5);
            BlockHitResult hit = level.m_45547_(new ClipContext(eye, head,
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));
            if (hit.m_6662_() == HitResult.Type.BLOCK) {
                return feet;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------
    // The shadowbox counts its strikes and the mining its blocks
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase of server players matters, and only while some session runs.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || SESSIONS.isEmpty()) {
            return; // nobody is playing
        }
        Session session = SESSIONS.get(player.m_20148_());
        if (session == null || session.kind != Kind.SHADOWBOX) {
            return;
        }
        // One strike counts on each tick where both of the player's conditions hold, and only
        // before the last 60 ticks of the session.
        if (player.f_20911_ && player.f_20913_ == 0
                && Fighters.now(player.f_8924_) < session.until - 60L) {
            session.count++;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        // LOWEST priority together with the cancelled check means only breaks that other handlers
        // let through count.
        if (event.isCanceled() || !(event.getPlayer() instanceof ServerPlayer player) || SESSIONS.isEmpty()) {
            return;
        }
        Session session = SESSIONS.get(player.m_20148_());
        // Only a running mining session counts, and only blocks in the BlockTags.f_144282_ tag.
        if (session == null || session.kind != Kind.MINING || !event.getState().m_204336_(BlockTags.f_144282_)) {
            return;
        }
        // Only blocks within 24 blocks of where the game started count
        if (Vec3.m_82512_(event.getPos()).m_82557_(session.from) <= 24.0 * 24.0
                && Fighters.now(player.f_8924_) < session.until - 60L) {
            // A block counts within 24 blocks (compared squared, 576) of where the player stood at
            // the start, and only before the final 60 ticks.
            session.count++;
        }
    }

    // ------------------------------------------------------------------
    // The living world ticks
    // ------------------------------------------------------------------

    /** Where a fighter would take a player today - home, a friend or a place to explore. */
    static Offer occasion(FighterBody body, long now) {
        // Gathers at most three options: home, one friend and one place to explore; each offer
        // expires 1200 ticks after now.
        MinecraftServer server = body.m_20194_();
        FighterRecord record = server == null ? null : Fighters.record(server, body.person());
        LifeRecord life = server == null ? null : life(server, body.person());
        if (record == null || life == null) {
            return null;
        }
        List<Offer> options = new ArrayList<>();
        // Home must be in the fighter's own world; its height is the surface height at the chunk's
        // block coordinates, and it counts only between 24 and 200 blocks away.
        if (record.homeChunk != null && body.m_9236_().m_46472_().m_135782_().toString().equals(record.homeWorld)) {
            ChunkPos chunk = new ChunkPos(record.homeChunk);
            BlockPos home = new BlockPos(chunk.m_151390_(),
                    body.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            chunk.m_151390_(), chunk.m_151393_()), chunk.m_151393_());
            double d = Math.sqrt(body.m_20238_(Vec3.m_82512_(home)));
            if (d >= 24.0 && d <= 200.0) {
                options.add(new Offer(body.person(), LifeRules.Occasion.HOME, home, now + 1200L));
            }
        }
        // The first loaded friend in the same level between 24 and 160 blocks away, in iteration
        // order, is offered.
        for (FighterBody other : Fighters.bodies()) {
            if (other != body && other.m_9236_() == body.m_9236_()
                    && LifeRules.friends(life.bond(other.person()))
                    && body.m_20280_(other) > 24.0 * 24.0
                    && body.m_20280_(other) <= 160.0 * 160.0) {
                options.add(new Offer(body.person(), LifeRules.Occasion.FRIEND, other.m_20183_(),
                        now + 1200L));
                break; // one friend is enough
            }
        }
        // A place from Fighters.placeToExplore counts only within 200 blocks.
        BlockPos place = Fighters.placeToExplore(body);
        if (place != null && body.m_20238_(Vec3.m_82512_(place)) <= 200.0 * 200.0) {
            options.add(new Offer(body.person(), LifeRules.Occasion.PLACE, place, now + 1200L));
        }
        if (options.isEmpty()) {
            return null;
        }
        // The pick is fixed per fighter and day: the key seed plus the day number is mixed, then
        // floorMod by the number of options keeps the index in range even for a negative mix.
        long roll = LifeRules.mix(seed(body.person()) + now / 24_000L);
        return options.get((int) Math.floorMod(roll, (long) options.size()));
    }

    private static String along(ServerPlayer player, String key, LivingEntity body) {
        // The walk needs an unexpired offer from this fighter and a loaded fighter body to lead.
        Offer offer = OFFERS.get(player.m_20148_());
        long now = Fighters.now(player.f_8924_);
        if (offer == null || !offer.key().equals(key) || now >= offer.until() || !(body instanceof FighterBody fb)) {
            return "no_offer";
        }
        if (!FighterConfig.goAlong()) {
            return "life_off";
        }
        // The session lasts LifeRules.ALONG_TICKS, and its target is the offer's position.
        Session session = new Session(Kind.ALONG, key, now, now + LifeRules.ALONG_TICKS);
        session.occasion = offer.occasion();
        session.target = offer.to();
        if (SESSIONS.putIfAbsent(player.m_20148_(), session) != null) {
            return "life_busy";
        }
        // The offer is spent only after the session is reserved, and the Lead job then makes the
        // fighter walk.
        OFFERS.remove(player.m_20148_());
        JOBS.put(key, new LifeGoal.Lead(player.m_20148_(), offer.to()));
        Present.line(player, body, body.m_5446_(),
                Component.m_237110_(LINE + "along.start." + lower(offer.occasion()), player.m_5446_()));
        DMZSparking.LOGGER.info("[Fighters] {} goes along with {} to {} at {}.",
                player.m_36316_().getName(), key, offer.occasion(), offer.to().m_123344_());
        return null;
    }

    private static void alongTick(ServerPlayer player, Session session, long now) {
        // The walk ends without reward when the fighter is gone or in another level.
        FighterBody body = Fighters.body(session.key);
        if (body == null || body.m_9236_() != player.m_9236_()) {
            end(player.m_20148_(), session);
            return;
        }
        // He counts as there within ALONG_ARRIVED blocks (compared squared), or when the x plus z
        // distance is at most 9, a test that ignores height.
        boolean there = body.m_20238_(Vec3.m_82512_(session.target)) <= LifeRules.ALONG_ARRIVED * LifeRules.ALONG_ARRIVED
                || Math.abs(body.m_20185_() - session.target.m_123341_())
                + Math.abs(body.m_20189_() - session.target.m_123343_()) <= 9.0;
        // It pays only with the player within ALONG_WITH of the fighter on arrival: standing rises
        // by 2, capped at 100.
        if (there && player.m_20280_(body) <= LifeRules.ALONG_WITH * LifeRules.ALONG_WITH) {
            end(player.m_20148_(), session);
            MinecraftServer server = player.f_8924_;
            FighterRecord record = Fighters.record(server, session.key);
            LifeRecord life = life(server, session.key);
            if (record == null || life == null) {
                return;
            }
            long day = day(server);
            FighterRecord.Standing standing = record.standing(player.m_20148_());
            int before = standing.value;
            standing.value = Math.min(100, standing.value + 2);
            standing.noted(FighterRules.Event.TRAINING, now, standing.value - before);
            Fighters.write(server, session.key, record);
            life.remember(LifeRules.Memory.WENT_ALONG, player.m_20149_(), player.m_36316_().getName(),
                    day, session.occasion.name());
            diary(life, day, "along." + lower(session.occasion), player.m_36316_().getName());
            write(server, session.key, life);
            Present.line(player, body, body.m_5446_(),
                    Component.m_237110_(LINE + "along.arrived." + lower(session.occasion), player.m_5446_()));
            return;
        }
        // Arriving too late, or not at all, ends the walk with a line and no reward.
        if (now >= session.until) {
            end(player.m_20148_(), session);
            Present.line(player, body, body.m_5446_(), Component.m_237115_(LINE + "along.late"));
        }
    }

    /** The life's server tick: sessions, offers, borrowed auras, and the timed checks. */
    static void tick(MinecraftServer server, long now) {
        // Walks a snapshot of the entries, because the tick functions remove sessions as they end.
        for (Map.Entry<UUID, Session> entry : new ArrayList<>(SESSIONS.entrySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            Session session = entry.getValue();
            // A player who is offline or dead loses his session without any result.
            if (player == null || !player.m_6084_()) {
                end(entry.getKey(), session); // the player is gone or dead
                continue;
            }
            switch (session.kind) {
                case JOIN -> joinTick(player, session, now);
                case ALONG -> alongTick(player, session, now);
                default -> gameTick(player, session, now);
            }
        }
        // Expired offers are dropped every tick, whether or not they were seen.
        OFFERS.entrySet().removeIf(e -> now >= e.getValue().until());

        // The borrowed ki charge fades once its time is up, unless the
        // fighter is charging on his own
        for (Map.Entry<String, Long> borrowed : new ArrayList<>(AURA.entrySet())) {
            // A borrowed charge times out after its tick; a fighter charging on his own
            // (chargeUntil not 0) keeps his charge.
            if (now >= borrowed.getValue()) {
                AURA.remove(borrowed.getKey());
                FighterBody body = Fighters.body(borrowed.getKey());
                if (body != null && body.chargeUntil == 0L) {
                    body.setKiCharge(false);
                }
            }
        }

        // Both run every tick; cellGames cleans up every tick and recruits only every 100 ticks.
        invasion(server, now);
        cellGames(server, now);

        // The checks use the absolute tick, so they fire only on exact multiples: spikes every
        // 100, invitations every 200, visits and chatter every 1200.
        if (now % 100L == 0L) {
            spikes(server);
        }
        if (now % 200L == 0L) {
            invitations(server, now);
        }
        if (now % 1200L == 0L) {
            visits(server, now);
            chatter(server, now);
        }

        // Expired visits end: the visitor stops seeking this player, and the player is told if he
        // is online.
        for (Map.Entry<UUID, Visit> visit : new ArrayList<>(VISITS.entrySet())) {
            if (now < visit.getValue().until()) {
                continue;
            }
            VISITS.remove(visit.getKey());
            FighterBody body = Fighters.body(visit.getValue().key());
            ServerPlayer player = server.m_6846_().m_11259_(visit.getKey());
            if (body != null && visit.getKey().equals(body.seek)) {
                body.seek = null;
            }
            if (player != null) {
                player.m_5661_(Component.m_237110_(LINE + "visit.leaves",
                        Fighters.name(server, visit.getValue().key())).m_130940_(ChatFormatting.GRAY), true);
            }
        }
    }

    /** A free fighter near a player he knows may invite him along. */
    private static void invitations(MinecraftServer server, long now) {
        // Invitations need the walk-along setting on.
        if (!FighterConfig.goAlong()) {
            return;
        }
        for (FighterBody body : new ArrayList<>(Fighters.bodies())) {
            // Only loaded fighters with a key, not busy and holding no JOBS entry, may invite.
            if (body.person() == null || busy(body) || JOBS.containsKey(body.person())) {
                continue;
            }
            // Only the nearest player within 10 blocks is asked, and only when he has no offer or
            // session running.
            Player near = body.m_9236_().m_45930_(body, 10.0);
            if (!(near instanceof ServerPlayer player) || player.m_5833_() || OFFERS.containsKey(player.m_20148_())
                    || SESSIONS.containsKey(player.m_20148_())) {
                continue;
            }
            FighterRecord record = Fighters.record(server, body.person());
            LifeRecord life = life(server, body.person());
            FighterRecord.Standing standing = record == null ? null : record.known(player.m_20148_());
            // LifeRules.invites decides from the stage, whether the player spars, the ticks since
            // the fighter's last offer and the configured minutes.
            if (life == null || standing == null || !LifeRules.invites(true, FighterRules.stage(standing.value),
                    Spar.spars(player), now - life.alongAt, FighterConfig.alongMinutes())) {
                continue;
            }
            Offer offer = occasion(body, now);
            life.alongAt = now; // the chance is spent, offer or not
            // The record is written even when no offer came, so the wait before the next chance
            // restarts either way.
            write(server, body.person(), life);
            if (offer == null) {
                continue;
            }
            OFFERS.put(player.m_20148_(), offer);
            body.bubble(LINE + "bubble.along", 80);
            player.m_5661_(Component.m_237110_(LINE + "along.offer." + lower(offer.occasion()),
                    body.m_5446_()).m_130940_(ChatFormatting.GOLD), false);
        }
    }

    /** Once a day per player at home, the best-liked fighter may come to visit. */
    private static void visits(MinecraftServer server, long now) {
        // A percentage of zero or less turns visits off.
        int percent = FighterConfig.visitPercent();
        long day = day(server);
        if (percent <= 0) {
            return;
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            Long rolled = VISIT_ROLLED.get(player.m_20148_());
            // && binds tighter than ||, so a player already rolled today, or one with a running
            // visit, is skipped.
            if (rolled != null && rolled == day || VISITS.containsKey(player.m_20148_())) {
                continue;
            }
            // At home means: passing the first check, a home position set in the player's current
            // dimension, and within 48 blocks of it (compared squared, 2304).
            if (player.m_5833_() || player.m_8961_() == null
                    || player.m_8963_() != player.m_9236_().m_46472_()
                    || player.m_20183_().m_123331_(player.m_8961_()) > 48.0 * 48.0) {
                continue; // not at home
            }
            // The day is marked before the search, so a failed pick waits until tomorrow.
            VISIT_ROLLED.put(player.m_20148_(), day);
            // One 0 to 99 roll per player is shared by every candidate fighter.
            int roll = player.m_217043_().m_188503_(100);
            String world = player.m_9236_().m_46472_().m_135782_().toString();
            String best = null;
            int bestValue = 0;
            // Candidates must be alive, not with a player, not loaded, and met in this world; the
            // highest standing that passes LifeRules.visits wins, and ties keep the first found.
            for (String key : FighterPeople.keys(server)) {
                if (!FighterPeople.alive(server, key) || FighterPeople.withPlayer(server, key)
                        || Fighters.body(key) != null
                        || !FighterRules.metHere(FighterPeople.dimension(server, key), world)) {
                    continue;
                }
                FighterRecord record = Fighters.record(server, key);
                FighterRecord.Standing standing = record == null ? null : record.known(player.m_20148_());
                LifeRecord life = standing == null ? null : life(server, key);
                if (life == null || standing.value <= bestValue || !LifeRules.visits(
                        percent, roll, FighterRules.stage(standing.value), true,
                        Spar.spars(player), now - life.visitAt)) {
                    continue;
                }
                best = key;
                bestValue = standing.value;
            }
            if (best == null) {
                continue;
            }
            // A spawn spot near the player is needed; if spawning fails, the day stays rolled.
            EarthLanding.Spot spot = Fighters.spot(player.m_284548_(), player);
            if (spot == null || spot.at() == null
                    || !Fighters.spawn(server, player.m_284548_(), best, spot, player)) {
                continue;
            }
            FighterBody body = Fighters.body(best);
            if (body != null) {
                // Fighters.spawn was just called, so the body is normally loaded; the null check
                // covers a spawn that left none.
                body.seek = player.m_20148_(); // the visitor seeks the player out
            }
            // The visit lasts LifeRules.VISIT_TICKS, and tick() ends it after that.
            VISITS.put(player.m_20148_(), new Visit(best, now + LifeRules.VISIT_TICKS));
            // The life record is loaded again after the spawn and marked with the visit time,
            // which LifeRules.visits counts from next time.
            LifeRecord life = life(server, best);
            life.visitAt = now;
            life.remember(LifeRules.Memory.VISITED, player.m_20149_(), player.m_36316_().getName(), day, "");
            diary(life, day, "visit", player.m_36316_().getName());
            write(server, best, life);
            player.m_213846_(Component.m_237110_(LINE + "visit.coming",
                    Component.m_237113_(Fighters.name(server, best)).m_130940_(ChatFormatting.YELLOW))
                    .m_130940_(ChatFormatting.GOLD));
            DMZSparking.LOGGER.info("[Fighters] {} visits {} at home.", best, player.m_36316_().getName());
        }
    }

    /**
     * A companion fighter near a player says a line by his temperament, as a
     * bubble, at most once every configured number of minutes. The first time
     * a fighter is seen only starts the clock.
     */
    private static void chatter(MinecraftServer server, long now) {
        // Zero or fewer minutes turns chatter off.
        int minutes = FighterConfig.chatterMinutes();
        if (minutes <= 0) {
            return;
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Companion fighters within 16 blocks of each player; one near two players is seen
            // twice, but the CHATTER clock lets him speak only once.
            for (CompanionBody body : player.m_9236_().m_6443_(CompanionBody.class,
                    player.m_20191_().m_82400_(16.0),
                    b -> b.person() != null && FighterPeople.isFighter(server, b.person()))) {
                Long last = CHATTER.get(body.person());
                // minutes × 1200 ticks is the wait; 5 minutes gives 6000 ticks.
                if (last != null && now - last < minutes * 1200L) {
                    continue;
                }
                CHATTER.put(body.person(), now);
                if (last == null) {
                    // The first sighting only starts the clock, so a fighter never chatters the
                    // moment he comes near.
                    continue; // the first sighting starts the clock - silence
                }
                FighterRecord record = Fighters.record(server, body.person());
                // Alternates between two lines by the minute count: even minutes use the base key,
                // odd ones append ".1".
                int line = (int) Math.floorMod(now / 1200L, 2L); // two lines per temperament
                body.bubble(LINE + "chatter."
                        + lower(temperament(body.person(), record))
                        + (line == 0 ? "" : "." + line), 90);
            }
        }
    }

    // ------------------------------------------------------------------
    // Reactions to the player's power
    // ------------------------------------------------------------------

    /** A transformation: nearby fighters react, and others may sense it. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onForm(DMZEvent.FormChangeEvent event) {
        ServerPlayer player = event.getPlayer();
        // Only a transformation into a named form counts; leaving a form or an empty name is
        // ignored.
        if (player == null || !event.isTransform() || event.getNewForm() == null || event.getNewForm().isEmpty()) {
            return;
        }
        // The group and the form joined by a dot identify what the fighters saw.
        String form = event.getNewGroup() + "." + event.getNewForm();
        if (FighterConfig.reactToPlayer()) {
            // At most two fighters react, and they may make a personal comment.
            react(player, form, 2, true);
        }
        // Distant players may sense the transformation with the player's true power, even when
        // fighter reactions are off.
        sense(player.m_284548_(), player.m_20182_(), "form", BattlePowerApply.trueValue(player));
    }

    /** A sudden jump in a player's power makes nearby fighters react. */
    private static void spikes(MinecraftServer server) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // The current true power is stored for next time; the first reading only sets a
            // baseline, since before is then null.
            long now = BattlePowerApply.trueValue(player);
            Long before = LAST_POWER.put(player.m_20148_(), now);
            if (before != null && LifeRules.spike(before, now) && FighterConfig.reactToPlayer()) {
                // At most three fighters react to a spike, without a personal comment.
                react(player, null, 3, false);
            }
        }
    }

    /** Up to {@code most} fighters in the player's world react, each in his own way. */
    private static void react(ServerPlayer player, String form, int most, boolean personal) {
        MinecraftServer server = player.f_8924_;
        int n = 0;
        for (FighterBody body : new ArrayList<>(Fighters.bodies())) {
            // Continues rather than breaks, so once n reaches most the rest of the loop only
            // skips.
            if (n >= most || body.m_9236_() != player.m_9236_() || body.person() == null) {
                continue;
            }
            FighterRecord record = Fighters.record(server, body.person());
            FighterRecord.Standing standing = record == null ? null : record.known(player.m_20148_());
            // LifeRules.react takes the real distance, the standing value (0 when unknown), the
            // style, temperament and busy state; only a reaction other than NONE uses up a place.
            LifeRules.Reaction what = LifeRules.react(Math.sqrt(body.m_20280_(player)),
                    standing == null ? 0 : standing.value, record == null ? null : record.style,
                    temperament(body.person(), record), busy(body));
            if (what == LifeRules.Reaction.NONE) {
                continue;
            }
            n++;
            body.m_21563_().m_24960_(player, 30.0F, 30.0F);
            switch (what) {
                case PERSONAL -> {
                    LifeRecord life = life(server, body.person());
                    // The list of forms seen is created on demand per player, so each fighter
                    // keeps his own list.
                    List<String> seen = life == null ? null
                            : life.formsSeen.computeIfAbsent(player.m_20148_(), k -> new ArrayList<>());
                    // A personal comment needs a transformation and a form this fighter has not
                    // seen on this player; the form is added before the write so it is kept, and
                    // otherwise he only watches.
                    if (personal && form != null && seen != null && !seen.contains(form)) {
                        seen.add(form); // a form is commented on once
                        long day = day(server);
                        life.remember(LifeRules.Memory.SAW_FORM, player.m_20149_(),
                                player.m_36316_().getName(), day, form);
                        diary(life, day, "saw_form", player.m_36316_().getName());
                        write(server, body.person(), life);
                        Present.line(player, body, body.m_5446_(),
                                Component.m_237110_(LINE + "react.personal."
                                        + lower(temperament(body.person(), record)), player.m_5446_()));
                    } else {
                        body.bubble(LINE + "bubble.react.watch", 60);
                    }
                }
                case ANSWER -> {
                    // A borrowed ki charge - tick() switches it off again
                    body.setKiCharge(true);
                    // The borrowed charge lasts 40 ticks, after which tick() switches it off.
                    AURA.put(body.person(), Fighters.now(server) + 40L);
                    body.bubble(LINE + "bubble.react.answer", 60);
                }
                case STEP_BACK -> {
                    // The point 4 blocks further along the line from the player through the
                    // fighter, so he steps straight away from the player.
                    Vec3 away = body.m_20182_().m_82546_(player.m_20182_()).m_82541_()
                            .m_82490_(4.0).m_82549_(body.m_20182_());
                    body.m_21573_().m_26519_(away.f_82479_, away.f_82480_, away.f_82481_, 1.0);
                    body.bubble(LINE + "bubble.react.step_back", 60);
                    // Stepping back also leaves the fighter WARY at strength 20.
                    feel(server, body.person(), LifeRules.Mood.WARY, 20, "awe|" + player.m_36316_().getName());
                }
                default -> body.bubble(LINE + "bubble.react.watch", 60);
            }
        }
    }

    // ------------------------------------------------------------------
    // The intervention
    // ------------------------------------------------------------------

    /**
     * A friendly fighter comes to the help of a player in danger from a mob,
     * unless the mob belongs to a quest, a raid, a world boss or the invasion.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerHurt(LivingDamageEvent event) {
        // Runs after other handlers at LOWEST priority and only for server players whose damage
        // was not cancelled.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Only a Mob that is not a saga resident counts as a foe, and the setting must be on.
        if (!(event.getSource().m_7639_() instanceof Mob foe) || foe instanceof SagaResident
                || !FighterConfig.friendsIntervene()) {
            return;
        }
        // The health fraction after this hit: with 8 health, 20 max and 3 damage it is 0.25. A max
        // health under 1 is treated as 1.
        float after = (player.m_21223_() - event.getAmount()) / Math.max(1F, player.m_21233_());
        if (after >= LifeRules.NEED_AT || after <= 0F) {
            return; // not in danger yet, or already dead
        }
        MinecraftServer server = player.f_8924_;
        long now = Fighters.now(server);
        CompoundTag foeData = foe.getPersistentData();
        // Story foes are those tagged with a quest or raid key, a WorldBossEntity, or the invasion
        // tag; LifeRules.intervenes weighs this flag.
        boolean story = foeData.m_128441_("dmz_quest_key") || foeData.m_128441_("dmz_quest_owner")
                || foeData.m_128441_("dmz_raid_id") || foe instanceof WorldBossEntity
                || foeData.m_128441_("dmzsparking.invasion");

        for (FighterBody body : new ArrayList<>(Fighters.bodies())) {
            if (body.m_9236_() != player.m_9236_() || body.person() == null
                    || body.m_20280_(player) > LifeRules.HELP_REACH * LifeRules.HELP_REACH) {
                continue;
            }
            FighterRecord record = Fighters.record(server, body.person());
            FighterRecord.Standing standing = record == null ? null : record.known(player.m_20148_());
            // The cooldown is per fighter and player pair, keyed "key|uuid"; a first time reads
            // Long.MIN_VALUE / 2, so the difference is huge without overflow.
            String pair = body.person() + "|" + player.m_20148_();
            // LifeRules.intervenes weighs the stage, the configured least stage, the health
            // fraction, the story flag, whether he is busy or holds a job, and the ticks since his
            // last help.
            if (!LifeRules.intervenes(true, standing == null ? null : FighterRules.stage(standing.value),
                    FighterConfig.interveneStage(), after, story, false,
                    busy(body) || JOBS.containsKey(body.person()),
                    now - LAST_HELP.getOrDefault(pair, Long.MIN_VALUE / 2))) {
                continue;
            }
            // The pair's cooldown starts when help is given, not when the fight ends.
            LAST_HELP.put(pair, now);
            // A Help job on the foe for 400 ticks.
            JOBS.put(body.person(), new LifeGoal.Help(foe, now + 400L));
            body.bubble(LINE + "bubble.intervene", 60);
            Present.line(player, body, body.m_5446_(),
                    Component.m_237110_(LINE + "intervene", player.m_5446_()));
            DMZSparking.LOGGER.info("[Fighters] {} comes to {}'s help against {}.",
                    body.person(), player.m_36316_().getName(), foe.m_7755_().getString());
        }
    }

    // ------------------------------------------------------------------
    // The ki sense
    // ------------------------------------------------------------------

    /** Players farther than 32 blocks may sense a strong ki, with its direction and distance. */
    static void sense(ServerLevel level, Vec3 at, String kind, long power) {
        // Ki sense off on the server means nobody senses anything.
        if (!FighterConfig.kiSense()) {
            return;
        }
        long now = level.m_7654_().m_129783_().m_46467_();
        for (ServerPlayer p : level.m_6907_()) {
            double d = Math.sqrt(p.m_20238_(at));
            // Players nearer than 32 blocks already see the event and are skipped, as are those
            // for whom the player check holds.
            if (d < 32.0 || p.m_5833_()) {
                continue;
            }
            // The flag being absent means the sense is on.
            boolean on = !p.getPersistentData().m_128471_(SENSE_OFF);
            long last = LAST_SENSE.getOrDefault(p.m_20148_(), Long.MIN_VALUE / 2);
            // LifeRules.sensed weighs the player's setting, whether he can sense, distance, range
            // and cooldown; strong then compares the power with the player's own at the configured
            // share.
            if (LifeRules.sensed(true, on, Fighters.senses(p), d, FighterConfig.senseRange(),
                    now - last, FighterConfig.senseMinutes())
                    && LifeRules.strong(power, BattlePowerApply.trueValue(p), FighterConfig.senseShare())) {
                LAST_SENSE.put(p.m_20148_(), now);
                // Kind, dimension id and the x and z coordinates are kept as strings for
                // senseCommand.
                LAST_SENSED.put(p.m_20148_(), new String[]{kind, level.m_46472_().m_135782_().toString(),
                        Double.toString(at.f_82479_), Double.toString(at.f_82481_)});
                // The direction from the player to the source, as one of the eight compass keys or
                // "here".
                String dir = LifeRules.direction(at.f_82479_ - p.m_20185_(), at.f_82481_ - p.m_20189_());
                p.m_213846_(Component.m_237110_(LINE + "sense." + kind,
                        Component.m_237115_("gui.dmzsparking.fighter.dir8." + dir), (int) Math.round(d))
                        .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            }
        }
    }

    /** The sense command: turns the ki sense on or off, and tells where the last ki was. */
    static int senseCommand(CommandSourceStack source, ServerPlayer player, Boolean on) {
        // A null argument leaves the setting as it is and only reports the state.
        if (on != null) {
            if (on) {
                player.getPersistentData().m_128473_(SENSE_OFF); // on is the default
            } else {
                player.getPersistentData().m_128379_(SENSE_OFF, true);
            }
        }
        // The server setting wins: with ki sense off server-wide, "server_off" is shown whatever
        // the player chose.
        boolean now = !player.getPersistentData().m_128471_(SENSE_OFF);
        source.m_288197_(() -> Component.m_237115_(LINE + "sense.state."
                + (FighterConfig.kiSense() ? (now ? "on" : "off") : "server_off"))
                .m_130940_(ChatFormatting.GOLD), false);
        String[] last = LAST_SENSED.get(player.m_20148_());
        // The last ki is reported only in the same dimension, with its horizontal distance and
        // direction worked out from where the player stands now.
        if (last != null && last[1].equals(player.m_9236_().m_46472_().m_135782_().toString())) {
            double x = Double.parseDouble(last[2]);
            double z = Double.parseDouble(last[3]);
            int d = (int) Math.round(Math.sqrt((x - player.m_20185_()) * (x - player.m_20185_())
                    + (z - player.m_20189_()) * (z - player.m_20189_())));
            source.m_288197_(() -> Component.m_237110_(LINE + "sense.last." + last[0],
                    Component.m_237115_("gui.dmzsparking.fighter.dir8."
                            + LifeRules.direction(x - player.m_20185_(), z - player.m_20189_())), d)
                    .m_130940_(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    // ------------------------------------------------------------------
    // The Frieza invasion of Vegeta
    // ------------------------------------------------------------------

    /** Whether the fighter should defend Vegeta against this soldier. */
    static boolean defendsVegeta(FighterBody self, LivingEntity t) {
        // Defends only against a living soldier in the same level while not sparring;
        // LifeRules.defends checks the setting, whether the invasion runs and runs in this level,
        // and the real distance.
        return t != null && t.m_6084_() && t.m_9236_() == self.m_9236_() && self.sparWith == null
                && FriezaInvasion.isSoldier(t)
                && LifeRules.defends(FighterConfig.invasionHelp(), FriezaInvasion.running(),
                        FriezaInvasion.runsIn(self.m_9236_()),
                        Math.sqrt(self.m_20280_(t)), false);
    }

    private static void invasion(MinecraftServer server, long now) {
        // Nothing happens unless the setting is on and FriezaInvasion is running.
        if (!FighterConfig.invasionHelp() || !FriezaInvasion.running()) {
            return;
        }
        // The id of the current run, used to remember each run only once per fighter.
        String run = FriezaInvasion.current(server);
        for (FighterBody body : new ArrayList<>(Fighters.bodies())) {
            // Fighters with a combat target or a spar are left to it.
            if (body.person() == null || body.m_5448_() != null || body.sparWith != null) {
                continue;
            }
            if (!FriezaInvasion.runsIn(body.m_9236_())) {
                continue;
            }
            // A fighter leading, hiding or in a contest keeps that session job.
            LifeGoal.Job held = JOBS.get(body.person());
            if (held instanceof LifeGoal.Lead || held instanceof LifeGoal.Hide
                    || held instanceof LifeGoal.Contest) {
                continue;
            }
            // The nearest living soldier within 48 blocks
            Mob soldier = null;
            double best = Double.MAX_VALUE;
            // The nearest living soldier within LifeRules.INVASION_REACH of the body is chosen.
            for (Mob mob : body.m_9236_().m_6443_(Mob.class,
                    body.m_20191_().m_82400_(LifeRules.INVASION_REACH), FriezaInvasion::isSoldier)) {
                if (mob.m_6084_() && body.m_20280_(mob) < best) {
                    best = body.m_20280_(mob);
                    soldier = mob;
                }
            }
            if (soldier == null) {
                continue;
            }
            // The Help job replaces any other JOBS entry, such as a Watch, for 400 ticks.
            JOBS.put(body.person(), new LifeGoal.Help(soldier, now + 400L));
            LifeRecord life = life(server, body.person());
            // The first time per run is remembered, written in the diary and felt; a later Help in
            // the same run only renews the job.
            if (life != null && run != null && !run.equals(life.defended)) {
                life.defended = run;
                long day = day(server);
                life.remember(LifeRules.Memory.INVASION, "", "", day, run);
                diary(life, day, "invasion", "");
                if (FighterConfig.moods()) {
                    life.feel(LifeRules.Mood.FOCUSED, 40, "invasion|", now);
                }
                write(server, body.person(), life);
                body.bubble(LINE + "bubble.invasion", 80);
                DMZSparking.LOGGER.info("[Fighters] {} joins the defence of Vegeta ({}).", body.person(), run);
            }
        }
    }

    /** A fighter's blow on a Frieza soldier is capped by the ally rules; a zeroed blow is cancelled. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onSoldierHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        // Runs on the server only, for blows dealt by a FighterBody on an invasion soldier.
        if (victim.m_9236_().m_5776_() || !(event.getSource().m_7639_() instanceof FighterBody)
                || !FriezaInvasion.isSoldier(victim)) {
            return;
        }
        // AllyRules.tagBlow takes the blow, the soldier's health and max health and the ally
        // damage used so far, and returns the allowed amount and the new total.
        float[] r = AllyRules.tagBlow(event.getAmount(), victim.m_21223_(), victim.m_21233_(),
                USED.getOrDefault(victim.m_20148_(), 0F));
        // The new total is stored per soldier UUID before the amount is set, so the next fighter's
        // blow sees it.
        USED.put(victim.m_20148_(), r[1]);
        event.setAmount(r[0]);
        // A blow reduced to zero or less is cancelled outright.
        if (r[0] <= 0F) {
            event.setCanceled(true);
        }
    }

    /** The ally damage already dealt to each soldier. */
    private static final Map<UUID, Float> USED = new java.util.concurrent.ConcurrentHashMap<>();

    // ------------------------------------------------------------------
    // The Cell Games - friends come to watch
    // ------------------------------------------------------------------

    /**
     * Friends of a player fighting in the Cell ring come to watch, each at
     * his own spot around the ring; when the fight ends they go back.
     */
    private static void cellGames(MinecraftServer server, long now) {
        // The fight ended or the player left: the audience goes back to its life
        for (UUID id : new ArrayList<>(CELL.keySet())) {
            // The audience stays while the player is online and RingBooking says he is still
            // fighting.
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null && RingBooking.fighting(id)) {
                continue;
            }
            // Each watcher's job is removed, whatever it is by now.
            List<String> keys = CELL.remove(id);
            if (keys != null) {
                keys.forEach(JOBS::remove);
            }
        }
        // A configured count of zero or less turns the audience off; new audiences are sought only
        // every 100 ticks.
        int most = FighterConfig.cellSpectators();
        if (most <= 0 || now % 100L != 0L) {
            return;
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Only once per fight, since a CELL entry, even an empty one, blocks a second search;
            // and only in the server's main level.
            if (CELL.containsKey(player.m_20148_()) || !RingBooking.fighting(player.m_20148_())
                    || player.m_9236_() != server.m_129783_()) {
                continue;
            }
            // The ring must be found at the player's position; otherwise he is tried again after
            // 100 ticks.
            RingBooking.Ring ring = RingBooking.ringAt(player.m_284548_(), player.m_20183_(),
                    RingBooking.CELL_RING);
            if (ring == null) {
                continue;
            }
            // Only friends in the overworld come
            List<String> friends = new ArrayList<>();
            for (String key : FighterPeople.keys(server)) {
                // Friends must be alive, free, recorded in minecraft:overworld, and at the friend
                // stage or above.
                FighterRecord record = FighterPeople.alive(server, key) && !FighterPeople.withPlayer(server, key)
                        && "minecraft:overworld".equals(FighterPeople.dimension(server, key))
                        ? Fighters.record(server, key) : null;
                FighterRecord.Standing standing = record == null ? null : record.known(player.m_20148_());
                if (standing != null && FighterRules.stage(standing.value).ordinal()
                        >= FighterRules.Stage.FRIEND.ordinal()) {
                    friends.add(key);
                }
            }
            // LifeRules.spectators caps the count; the first n friends are taken in the order keys
            // lists them.
            int n = LifeRules.spectators(most, friends.size());
            List<String> came = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                String key = friends.get(i);
                // Spread evenly around the ring, ten blocks beyond its edge
                double angle = Math.PI * 2.0 * i / Math.max(1, n) + 0.4;
                int dist = ring.radius() + 10;
                BlockPos edge = BlockPos.m_274561_(ring.centre().m_123341_() + Math.cos(angle) * dist,
                        ring.centre().m_123342_(), ring.centre().m_123343_() + Math.sin(angle) * dist);
                FighterBody body = Fighters.body(key);
                if (body == null) { // spawned near the edge, in loaded chunks only
                    // Only chunks of the disc of 4 around the edge point that are loaded are
                    // offered to nearestIn, so spawning loads no chunk.
                    Set<Long> loaded = new HashSet<>();
                    for (ChunkPos c : Arrival.discChunks(List.of(edge), 4)) {
                        if (player.m_284548_().m_7232_(c.f_45578_, c.f_45579_)) {
                            loaded.add(c.m_45588_());
                        }
                    }
                    if (loaded.isEmpty()) {
                        continue;
                    }
                    EarthLanding.Spot spot = EarthLanding.nearestIn(player.m_284548_(), player, edge, 4, true, loaded);
                    if (spot.at() == null || !Fighters.spawn(server, player.m_284548_(), key, spot, player)) {
                        continue;
                    }
                    body = Fighters.body(key);
                }
                // A spawned or already loaded body must be in the player's level and free.
                if (body == null || body.m_9236_() != player.m_9236_() || busy(body)) {
                    continue;
                }
                // The Watch lasts at most 24,000 ticks; the cleanup loop above ends it sooner when
                // the fight ends.
                JOBS.put(key, new LifeGoal.Watch(Vec3.m_82512_(ring.centre()), now + 24000L,
                        LINE + "bubble.cheer_cell"));
                came.add(key);
                LifeRecord life = life(server, key);
                if (life != null) {
                    long day = day(server);
                    life.remember(LifeRules.Memory.CELL_GAMES, player.m_20149_(),
                            player.m_36316_().getName(), day, "");
                    diary(life, day, "cell_games", player.m_36316_().getName());
                    write(server, key, life);
                }
                player.m_5661_(Component.m_237110_(LINE + "cell.watching",
                        body.m_5446_()).m_130940_(ChatFormatting.GOLD), false);
            }
            // Put even when empty, so the player is not searched for again during this fight.
            CELL.put(player.m_20148_(), came);
            if (!came.isEmpty()) {
                DMZSparking.LOGGER.info("[Fighters] {} watch {}'s Cell Games.", came, player.m_36316_().getName());
            }
        }
    }

    // ------------------------------------------------------------------
    // The self-check
    // ------------------------------------------------------------------

    static List<String> check(JsonObject lang) {
        List<String> wrong = new ArrayList<>();
        // The rule and record self-checks run first; without a language file only they are
        // reported.
        wrong.addAll(LifeRules.check());
        wrong.addAll(LifeRecord.check());
        if (lang == null) {
            return wrong;
        }
        // Every line key the life uses must be in en_us
        List<String> keys = new ArrayList<>();
        // Every key the life builds from an enum is listed once per constant.
        for (LifeRules.Mood m : LifeRules.Mood.values()) {
            keys.add(CARD + "mood." + lower(m));
            keys.add(LINE + "talk2.ask_day." + lower(m));
        }
        for (LifeRules.Temperament t : LifeRules.Temperament.values()) {
            keys.add(CARD + "temper." + lower(t));
            keys.add(LINE + "react.personal." + lower(t));
            keys.add(LINE + "chatter." + lower(t));
            keys.add(LINE + "chatter." + lower(t) + ".1");
        }
        for (LifeRules.Hobby h : LifeRules.Hobby.values()) {
            keys.add(CARD + "hobby." + lower(h));
        }
        for (LifeRules.Intent i : LifeRules.Intent.values()) {
            keys.add(CARD + "intent." + lower(i));
        }
        for (LifeRules.Memory m : LifeRules.Memory.values()) {
            keys.add(CARD + "memory." + lower(m));
        }
        for (LifeRules.Activity a : LifeRules.Activity.values()) {
            keys.add(CARD + "act." + lower(a));
            keys.add(LINE + "bubble.act." + lower(a));
            keys.add(DIARY + "act." + lower(a));
            keys.add(DIARY + "joined." + lower(a));
            keys.add(LINE + "join.start." + lower(a));
        }
        for (LifeRules.Reward r : LifeRules.Reward.values()) {
            keys.add(CARD + "join.how." + lower(r));
        }
        for (LifeRules.Topic t : LifeRules.Topic.values()) {
            keys.add(CARD + "topic." + lower(t));
            keys.add(CARD + "topic." + lower(t) + ".sub");
            keys.add(CARD + "topic." + lower(t) + ".how");
            // Every answer line any temperament, mood and style can pick
            for (LifeRules.Temperament temper : LifeRules.Temperament.values()) {
                for (LifeRules.Mood feeling : LifeRules.Mood.values()) {
                    for (FighterRules.Style style : FighterRules.Style.values()) {
                        // Every topic, temperament, mood (at strength 50) and style is run through
                        // LifeRules.talk to collect each answer key it can produce, each added
                        // once.
                        String key = LINE + "talk2." + lower(t) + "."
                                + LifeRules.talk(t, style, temper,
                                        new LifeRules.Feeling(feeling, 50)).line();
                        if (!keys.contains(key)) {
                            keys.add(key);
                        }
                    }
                }
            }
        }
        // The fallen and none variants of the friends answer, which talk() appends to its key.
        keys.addAll(List.of(LINE + "talk2.ask_friends.friends.fallen", LINE + "talk2.ask_friends.friends.none"));
        for (LifeRules.Game g : LifeRules.Game.values()) {
            keys.add(CARD + "game." + lower(g));
            keys.add(CARD + "game." + lower(g) + ".sub");
            keys.add(CARD + "game." + lower(g) + ".how");
            keys.add(LINE + "game." + lower(g) + ".start");
        }
        for (LifeRules.Hand hand : LifeRules.Hand.values()) {
            keys.add(CARD + "rps." + lower(hand));
        }
        for (LifeRules.Occasion o : LifeRules.Occasion.values()) {
            keys.add(CARD + "along." + lower(o));
            keys.add(LINE + "along.offer." + lower(o));
            keys.add(LINE + "along.start." + lower(o));
            keys.add(LINE + "along.arrived." + lower(o));
            keys.add(DIARY + "along." + lower(o));
        }
        for (Era e : Era.values()) {
            // Each era except PROLOGUE and UNKNOWN needs a saga line.
            if (e != Era.PROLOGUE && e != Era.UNKNOWN) {
                keys.add(LINE + "saga." + lower(e));
                keys.add(DIARY + "saga");
            }
        }
        for (String dir : new String[]{"north", "north_east", "east", "south_east",
                "south", "south_west", "west", "north_west", "here"}) {
            keys.add("gui.dmzsparking.fighter.dir8." + dir);
        }
        for (String why : new String[]{"mood_irritated", "mood_somber", "life_busy", "life_off",
                "life_following", "no_activity", "no_bed", "bed_taken", "not_yours",
                "no_offer", "no_game", "unknown"}) {
            keys.add("gui.dmzsparking.resident.refused." + why);
            keys.add("gui.dmzsparking.resident.refused." + why + ".short");
        }
        for (String cause : new String[]{"friend_fell", "friend_revived", "pair_won", "pair_lost",
                "spar_won", "spar_lost", "saved", "talk", "joined", "game", "trained",
                "awe", "invasion"}) {
            keys.add(CARD + "cause." + cause);
        }
        for (String d : new String[]{"friend_fell", "friend_revived", "pair_won", "pair_lost",
                "spar_won", "spar_lost", "spar_draw", "saved", "talked", "game_won", "game_lost",
                "game_even", "visit", "bed", "saw_form", "invasion", "cell_games"}) {
            keys.add(DIARY + d);
        }
        keys.addAll(List.of(CARD + "dialog.card", CARD + "dialog.bye", CARD + "kicker",
                CARD + "value.mood", CARD + "value.nature", CARD + "value.today", CARD + "now",
                CARD + "from_familiar", CARD + "friends", CARD + "diary_line", CARD + "bed",
                CARD + "rps.score", CARD + "rps.how", CARD + "join", CARD + "join.sub", CARD + "along.sub",
                CARD + "along.how", CARD + "bed.give", CARD + "bed.give.sub", CARD + "bed.give.how",
                CARD + "bed.clear", CARD + "bed.clear.how", CARD + "back", CARD + "back.how",
                LINE + "saga.loss", LINE + "bubble.grief", LINE + "bubble.cheer",
                LINE + "bubble.cheer_cell", LINE + "bubble.here",
                LINE + "bubble.along", LINE + "bubble.react.watch", LINE + "bubble.react.answer",
                LINE + "bubble.react.step_back", LINE + "bubble.intervene", LINE + "bubble.invasion",
                LINE + "intervene", LINE + "join.over", LINE + "join.progress",
                LINE + "join.done", LINE + "join.already", LINE + "join.reward.item",
                LINE + "join.reward.tp", LINE + "join.reward.rest",
                LINE + "game.rps.throw", LINE + "game.rps.you", LINE + "game.rps.me",
                LINE + "game.rps.same", LINE + "game.result.you_win", LINE + "game.result.you_lose",
                LINE + "game.result.even", LINE + "game.count", LINE + "game.hide_seek.ready",
                LINE + "game.hide_seek.nowhere", LINE + "along.late", LINE + "visit.coming",
                LINE + "visit.leaves", LINE + "bed.set", LINE + "bed.cleared",
                LINE + "sense.clash", LINE + "sense.form", LINE + "sense.last.clash",
                LINE + "sense.last.form", LINE + "sense.state.on", LINE + "sense.state.off",
                LINE + "sense.state.server_off", LINE + "cell.watching",
                "gui.dmzsparking.person.action.life", "gui.dmzsparking.person.sub.life", "gui.dmzsparking.person.how.life",
                "gui.dmzsparking.person.action.cut_in", "gui.dmzsparking.person.sub.cut_in",
                "gui.dmzsparking.person.how.cut_in", "gui.dmzsparking.menu.companions.life",
                "gui.dmzsparking.menu.companions.life.how"));
        // Each missing key is reported separately with its name.
        for (String k : keys) {
            if (!lang.has(k)) {
                wrong.add("a line of the fighters' life is missing in en_us: " + k);
            }
        }
        // Every pronoun line needs its twins, and a life line that says "he"
        // must be one of the pronoun lines
        Pattern heWords = Pattern.compile("\\b(he|his|him|himself)\\b", Pattern.CASE_INSENSITIVE);
        // Each pronoun key needs its plain line and both twins.
        for (String k : PRONOUNED) {
            if (!lang.has(k) || !lang.has(k + ".she") || !lang.has(k + ".they")) {
                wrong.add("a life line with a pronoun lacks its line or a twin in en_us: " + k);
            }
        }
        // Any card line, or the companions life hint, whose English text holds he, his, him or
        // himself as a whole word must be in PRONOUNED.
        for (String k : lang.keySet()) {
            if ((k.startsWith(CARD) || k.equals("gui.dmzsparking.menu.companions.life.how")) && !k.endsWith(".she")
                    && !k.endsWith(".they") && heWords.matcher(lang.get(k).getAsString()).find()
                    && !PRONOUNED.contains(k)) {
                wrong.add("a life line speaks of the fighter as \"he\" without a she/they twin: " + k);
            }
        }
        // The pronoun pick: a woman, a man, no look, a race without gender
        if (!"".equals(pronoun(false, "human")) || !".she".equals(pronoun(true, "saiyan"))
                || !".they".equals(pronoun((Boolean) null, "human"))
                || !".they".equals(pronoun(false, "namekian"))
                || !".they".equals(pronoun(true, null))
                || !(CARD + "bed.she").equals(he(CARD + "bed", ".she"))
                || !(CARD + "kicker").equals(he(CARD + "kicker", ".she"))
                || !(CARD + "bed").equals(he(CARD + "bed", ""))) {
            // The fixed cases cover a man, a woman, an unknown look, a genderless race and a
            // missing race, and he() on a twin line, a plain line and an empty suffix.
            wrong.add("a fighter's pronoun or its line is chosen wrongly (a woman, a man, no look, a race drawn without gender)");
        }
        // Every life dial has a name and a line on the configuration page
        for (FighterConfig.Dial d : FighterConfig.DIALS) {
            // Each dial under the life path needs its name key and its ".how" key.
            if (d.path().startsWith("livingWorld." + "life.")
                    && (!lang.has("gui.dmzsparking.living_world.dial." + d.path())
                    || !lang.has("gui.dmzsparking.living_world.dial." + d.path() + ".how"))) {
                wrong.add("a p-kaempfer-leben dial has no name or line in en_us: " + d.path());
            }
        }
        // A player leaves - his session, his job and his invitation leave with him
        UUID ghost = new UUID(77L, 77L);
        // A made-up player with a HIDE session, its Hide job and an offer is passed through
        // forget(); anything left over is reported.
        SESSIONS.put(ghost, new Session(Kind.HIDE, "kaempfer:selftest", 0L, 1L));
        JOBS.put("kaempfer:selftest", new LifeGoal.Hide(ghost));
        OFFERS.put(ghost, new Offer("kaempfer:selftest", LifeRules.Occasion.HOME, BlockPos.f_121853_, 1L));
        forget(ghost);
        if (SESSIONS.containsKey(ghost) || JOBS.containsKey("kaempfer:selftest")
                || OFFERS.containsKey(ghost)) {
            wrong.add("a player's session, job or invitation outlives his logout (Tor 5)");
        }
        // Removed afterwards in every case, so the test leaves the live maps as they were.
        SESSIONS.remove(ghost);
        JOBS.remove("kaempfer:selftest");
        OFFERS.remove(ghost);
        return wrong;
    }

    // ------------------------------------------------------------------

    enum Kind { JOIN, RPS, SHADOWBOX, MINING, HIDE, ALONG }

    /** A running session of one player with one fighter. */
    static final class Session {
        /**
         * Decides which tick function and which card state the session uses.
         */
        final Kind kind;
        final String key;
        /**
         * The start tick; the game countdown and the hide delay are measured from it.
         */
        final long start;
        /**
         * Not final, though nothing in this class changes it after construction.
         */
        long until;

        int count;      // the player's score: joined seconds, strikes, blocks, wins
        int npc;        // the fighter's score
        int wins;       // rock-paper-scissors
        int losses;
        int stage;      // hide and seek: 0 before hiding, 1 hidden

        LifeRules.Activity activity; // joined
        LifeRules.Hand last;         // rock-paper-scissors: the player's hand before
        LifeRules.Occasion occasion; // along
        Vec3 from;                   // where the player was
        BlockPos target;             // along

        /**
         * Sets only the fixed parts; scores, stage, hand and positions start at their defaults and
         * are filled in by the starter.
         */
        Session(Kind kind, String key, long start, long until) {
            this.kind = kind;
            this.key = key;
            this.start = start;
            this.until = until;
        }
    }

    /**
     * A walk-along offer from one fighter: his key, the occasion, the target position, and the
     * tick when it expires.
     */
    record Offer(String key, LifeRules.Occasion occasion, BlockPos to, long until) {
    }

    /** A running visit: who visits and until when. */
    record Visit(String key, long until) {
    }
}
