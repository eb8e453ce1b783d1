package com.nornelio.dmzsparking.galaxy;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.storage.StorageManager;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.ReportOnce;
import com.nornelio.dmzsparking.story.StoryPause;
import com.nornelio.dmzsparking.story.StoryProgress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Records, per player, how the current DragonMineZ character is classified:
 * BESTAND = nobody saw it being created, NEW = created after an earlier look
 * had seen no character. Deleting and recreating a character inside
 * DragonMineZ ends a generation; the next character starts a new one.
 *
 * <p>This class <b>records</b> only when {@link StoryPause#CLASSIFIES} is on.
 * Unknowns stay unknown: DragonMineZ not loaded yet, unreadable data or no
 * activation list this start never become NEW and write nothing.</p>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Classification {

    /** persistentData: the per-player classification record. */
    public static final String ROOT = "dmzsparking_einstufung";

    // ---- record keys -------------------------------------------------------
    static final String GEN = "charGen";
    /** The deathCount last seen for the current generation. */
    static final String GEN_DEATHS = "genDeaths";
    static final String VERDICT = "einstufung";
    /** Why this verdict: the {@link Reason} name; unknown names read as UNKNOWN_VALUE. */
    static final String REASON = "grund";
    /** Start of the activation at the time of the decision. */
    static final String CUTOFF = "stichtag";
    /** When the verdict was decided. */
    static final String DECIDED_AT = "entschieden";
    /** Earlier generations and orphaned prologue records. */
    static final String ARCHIVE = "generations";
    /** In an archive entry: the prologue record that went with it. */
    static final String ARCHIVED_PROLOGUE = "prolog";
    static final String ENDED_AT = "beendet";
    /** In an archive entry: why the generation ended. */
    static final String ENDED_WHY = "endeGrund";
    /**
     * These exact strings are what is stored. Renaming one turns every existing record into an
     * unknown value, which then reads as BESTAND.
     */
    static final String STORED_BESTAND = "BESTAND";
    static final String STORED_NEW = "NEU";

    // ---- testable decision (used by check()) -------------------------------
    private Classification() {}

    /**
     * UNKNOWN is never stored. Only BESTAND and NEW are written, as STORED_BESTAND and STORED_NEW.
     */
    public enum Verdict { UNKNOWN, NO_CHARACTER, BESTAND, NEW }

    public enum Reason {
        WAITING_FOR_DMZ,
        UNREADABLE,
        NO_ACTIVATION_LIST,
        NO_CHARACTER_YET,
        LISTED,
        CHARACTER_AT_LOGIN,
        UNSEEN_GENERATION,
        UNKNOWN_VALUE,
        /** A character appeared after an earlier look had seen none. */
        CREATED_WHILE_WATCHED,
        /** Listed in the activation list, no character at the first look, then
         *  created while watched. */
        LISTED_NO_CHARACTER,
    }

    /**
     * sawNoCharacter is the session's memory of an earlier empty look this login, and cutoff is
     * the start of the activation list.
     */
    record Look(boolean loaded, boolean readable, boolean listReady,
                boolean created, int deaths, boolean listed, boolean sawNoCharacter,
                long now, long cutoff) {}

    /**
     * changed asks observe to write rec. event is a line for the log, or null.
     */
    record Outcome(Verdict verdict, Reason reason, int generation,
                   boolean changed, boolean prologueArchived, boolean sawNoCharacter, String event) {}

    /** What the rest of the mod gets to see. */
    public record View(Verdict verdict, Reason reason, int generation) {}

    // ---- look -> storage ---------------------------------------------------
    /** Per-login state, keyed by player UUID. */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    /** Longer than this and the load is reported - once per login. */
    static final long SLOW_LOAD_MS = 60_000;

    /** Per-login state only this class needs; the decision itself lives in the
     *  persistentData. */
    private static final class Session {
        /**
         * Taken when the session is made, this is where the slow-load wait is measured from.
         */
        final long since = System.currentTimeMillis();
        boolean waitingSaid;
        boolean slowWarned;
        /** The complaint about unreadable character data is said once per login. */
        boolean unreadableWarned;
        boolean sawNoCharacter;
    }

    /** Whether classifications are recorded in this build. */
    public static boolean records() {
        return StoryPause.CLASSIFIES;
    }

    /** The decision rule; may change {@code rec}. {@code faults} switch off single
     *  safeguards for the checks; production passes 0. */
    static Outcome step(CompoundTag rec, CompoundTag oldPrologue, Look look, int faults) {
        boolean loaded = look.loaded() || (faults & FAULT_IGNORE_LOADING) != 0;
        // With no record or no GEN key, the generation counts as 0, so the first begin gives 1.
        int gen = rec.m_128451_(GEN);
        // Waiting, unreadable or missing list: nothing in rec is touched, and changed is false, so
        // observe writes nothing.
        if (!loaded || !look.readable() || !look.listReady()) {
            // Nothing is decided or written while loading, unreadable or without a list.
            boolean saw = (faults & FAULT_REMEMBER_UNKNOWN) != 0
                    && (look.sawNoCharacter() || !look.created());
            // When several hold, loading is named before unreadable, and unreadable before a
            // missing list.
            return new Outcome(Verdict.UNKNOWN,
                    !loaded ? Reason.WAITING_FOR_DMZ : !look.readable() ? Reason.UNREADABLE : Reason.NO_ACTIVATION_LIST,
                    gen, false, false, saw, null);
        }
        if (rec.m_128441_(VERDICT)) {
            String stored = rec.m_128461_(VERDICT);
            // An unknown stored value fails closed as BESTAND and is left as it is.
            if (!STORED_BESTAND.equals(stored) && !STORED_NEW.equals(stored)) {
                // An unknown stored value returns before the created and death checks. It changes
                // nothing, so the record is never rewritten or ended.
                return new Outcome(Verdict.BESTAND, Reason.UNKNOWN_VALUE, gen, false, false, false,
                        "carries the classification '" + stored + "', which this build does not know - counts as BESTAND, left as it is");
            }
            Verdict verdict = STORED_NEW.equals(stored) ? Verdict.NEW : Verdict.BESTAND;
            int seenDeaths = rec.m_128451_(GEN_DEATHS);
            // A stored verdict with no character now means DragonMineZ reset the character, so
            // this generation ends.
            if (!look.created()) {
                // Archiving keeps GEN and removes VERDICT, so the next look takes the no-verdict
                // path. The following begin then counts up from the old generation.
                boolean moved = archive(rec, oldPrologue, look.now(),
                        "DragonMineZ reports no character any more (reset)");
                // Handing back sawNoCharacter as true means the session remembers the empty look.
                // The next character of this login is then NEW in generation gen + 1.
                return new Outcome(Verdict.NO_CHARACTER, Reason.NO_CHARACTER_YET, gen, true, moved, true,
                        "generation " + gen + " (" + stored + ") ended: DragonMineZ reports no character any more - archived"
                        + (moved ? ", its prologue record with it" : ""));
            }
            // A falling death counter is read as a reset between two looks.
            boolean fell = look.deaths() < seenDeaths && (faults & FAULT_NO_DEATH_SIGN) == 0;
            // A rise ends the generation only under the fault flag. In production a death never
            // ends a generation.
            boolean rose = look.deaths() > seenDeaths && (faults & FAULT_DEATH_ENDS_GENERATION) != 0;
            // The counter only shows a reset it missed if it falls. A character reset at 0 deaths
            // and back at 0 keeps its generation, because 0 is not below 0.
            if (fell || rose) {
                String why = "DragonMineZ' death counter went from " + seenDeaths + " to " + look.deaths()
                        + " - a reset between two looks";
                boolean moved = archive(rec, oldPrologue, look.now(), why);
                // The successor is BESTAND because nobody saw it created. Its generation is one
                // higher, for example 1 becomes 2.
                begin(rec, gen + 1, STORED_BESTAND, Reason.UNSEEN_GENERATION, look);
                return new Outcome(Verdict.BESTAND, Reason.UNSEEN_GENERATION, gen + 1, true, moved, false,
                        "generation " + gen + " ended (" + why + "); generation " + (gen + 1) + " is BESTAND - nobody saw it created");
            }
            boolean changed = false;
            // A rising counter only moves the stored count forward and keeps the verdict. For
            // example, seen 3 and now 4 stores 4 and marks the record changed.
            if (look.deaths() > seenDeaths) { rec.m_128405_(GEN_DEATHS, look.deaths()); changed = true; }
            return new Outcome(verdict, reason(rec), gen, changed, false, false, null);
        }
        // No verdict recorded.
        if (!look.created()) {
            return new Outcome(Verdict.NO_CHARACTER, Reason.NO_CHARACTER_YET, gen, false, false, true, null);
        }
        if (look.sawNoCharacter() || (faults & FAULT_FIRST_LOOK_NEW) != 0) {
            // Created while watched: an older prologue record belongs to an earlier character.
            boolean moved = oldPrologue != null && orphan(rec, oldPrologue, look.now());
            // LISTED_NO_CHARACTER is only given for a first generation. A listed player's later
            // generations get CREATED_WHILE_WATCHED.
            Reason why = gen == 0 && look.listed() ? Reason.LISTED_NO_CHARACTER : Reason.CREATED_WHILE_WATCHED;
            begin(rec, gen + 1, STORED_NEW, why, look);
            return new Outcome(Verdict.NEW, why, gen + 1, true, moved, false,
                    "generation " + (gen + 1) + " is NEW (" + why + ")"
                    + (moved ? "; an older prologue record went to the archive" : ""));
        }
        // A character present without an earlier look having seen none is BESTAND.
        Reason why = gen > 0 ? Reason.UNSEEN_GENERATION
                : look.listed() ? Reason.LISTED : Reason.CHARACTER_AT_LOGIN;
        begin(rec, gen + 1, STORED_BESTAND, why, look);
        return new Outcome(Verdict.BESTAND, why, gen + 1, true, false, false,
                "generation " + (gen + 1) + " is BESTAND (" + why + ")");
    }

    /** Complaints about a prologue gate; {@link #check()} also runs it against
     *  deliberately broken gates. */
    static List<String> judgeGate(BiPredicate<Verdict, Boolean> gate) {
        List<String> complaints = new ArrayList<>();
        // Each test probes one way a gate can be wrong. An empty list means the gate passed all of
        // them.
        if (gate.test(Verdict.UNKNOWN, false))
            complaints.add("a prologue may start for a character that is still unknown");
        if (gate.test(Verdict.BESTAND, false) || gate.test(Verdict.NO_CHARACTER, false))
            complaints.add("a prologue may start for a BESTAND character or a player without one");
        if (gate.test(Verdict.NEW, true))
            complaints.add("a prologue may start for a character whose story has begun");
        // The gate must let a NEW character without a story start through.
        if (!gate.test(Verdict.NEW, false))
            complaints.add("the gate stays shut for a NEW character without a story start - it is not reading the verdict");
        return complaints;
    }

    /** The stored reason; names this build does not know read as UNKNOWN_VALUE. */
    private static Reason reason(CompoundTag rec) {
        try { return Reason.valueOf(rec.m_128461_(REASON)); }
        catch (IllegalArgumentException unknown) { return Reason.UNKNOWN_VALUE; }
    }

    private static void begin(CompoundTag rec, int gen, String verdict, Reason why, Look look) {
        rec.m_128405_(GEN, gen);
        // The clamp keeps negative counts out of the record. A look built elsewhere may still
        // carry one.
        rec.m_128405_(GEN_DEATHS, Math.max(0, look.deaths()));
        rec.m_128359_(VERDICT, verdict);
        rec.m_128359_(REASON, why.name());
        rec.m_128356_(CUTOFF, look.cutoff());
        rec.m_128356_(DECIDED_AT, look.now());
    }

    /** Files the current generation in ARCHIVE, with the prologue record if given.
     *  True when a prologue record was archived. */
    private static boolean archive(CompoundTag rec, CompoundTag oldPrologue, long now, String why) {
        CompoundTag entry = new CompoundTag();
        for (String key : new String[]{GEN, GEN_DEATHS, VERDICT, REASON, CUTOFF, DECIDED_AT}) {
            if (rec.m_128441_(key)) entry.m_128365_(key, rec.m_128423_(key).m_6426_());
        }
        entry.m_128356_(ENDED_AT, now);
        entry.m_128359_(ENDED_WHY, why);
        if (oldPrologue != null) entry.m_128365_(ARCHIVED_PROLOGUE, oldPrologue.m_6426_());
        appendArchive(rec, entry);
        // GEN and ARCHIVE stay, so the generation number keeps counting across resets.
        for (String key : new String[]{VERDICT, REASON, CUTOFF, DECIDED_AT}) rec.m_128473_(key);
        // The death counter starts over for the next generation.
        rec.m_128405_(GEN_DEATHS, 0);
        return oldPrologue != null;
    }

    /** Files an older prologue record that belongs to an earlier character. */
    private static boolean orphan(CompoundTag rec, CompoundTag oldPrologue, long now) {
        CompoundTag entry = new CompoundTag();
        // The entry takes the generation from before begin raises it, that is, the earlier
        // character's.
        entry.m_128405_(GEN, rec.m_128451_(GEN));
        entry.m_128356_(ENDED_AT, now);
        entry.m_128359_(ENDED_WHY,
                "prologue record older than the character created now - an earlier character's");
        entry.m_128365_(ARCHIVED_PROLOGUE, oldPrologue.m_6426_());
        appendArchive(rec, entry);
        return true;
    }

    private static void appendArchive(CompoundTag rec, CompoundTag entry) {
        // 10 = compound tag type
        ListTag list = rec.m_128437_(ARCHIVE, 10);
        list.add(entry);
        // Putting the list back stores it when the record had none yet.
        rec.m_128365_(ARCHIVE, list);
    }

    // ---- reality -> look ---------------------------------------------------
    static Look look(ServerPlayer player, boolean sawNoCharacter) {
        boolean loaded;
        // Any failure while asking DragonMineZ counts as still loading, so the character stays
        // unknown.
        try { loaded = !StorageManager.isLoadPending(player); }
        catch (Throwable notThere) { loaded = false; }
        StatsData data = null;
        try {
            // A failing or empty capability leaves data null, which makes the look unreadable.
            data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        } catch (Throwable ignored) {}
        boolean readable = data != null && data.getStatus() != null;
        boolean created = readable && data.getStatus().isHasCreatedCharacter();
        // Negative death counts are read as 0, so the stored count never goes below 0.
        int deaths = readable ? Math.max(0, data.getStatus().getDeathCount()) : 0;
        MinecraftServer server = player.m_20194_();
        // Without a server, the player counts as not listed.
        boolean listed = server != null && ClassificationWorld.listed(server, player.m_20148_());
        return new Look(loaded, readable, ClassificationWorld.ready(), created, deaths,
                listed, sawNoCharacter, System.currentTimeMillis(), ClassificationWorld.startedAt());
    }

    /** A copy of the compound under {@code root}, or null if it is missing. */
    private static CompoundTag copyOf(CompoundTag forge, String root) {
        // Type 10 is the compound tag type. A value of another type under root counts as missing.
        return forge.m_128425_(root, 10) ? forge.m_128469_(root).m_6426_() : null;
    }

    /** Looks at the player, records what changed and returns the view
     *  everything else reads. */
    public static View observe(ServerPlayer player) {
        // computeIfAbsent covers a look that comes before the login event has created a session.
        Session session = SESSIONS.computeIfAbsent(player.m_20148_(), id -> new Session());
        Look look = look(player, session.sawNoCharacter);
        CompoundTag forge = player.getPersistentData();
        CompoundTag stored = copyOf(forge, ROOT);
        CompoundTag rec = stored == null ? new CompoundTag() : stored;
        int genRead = rec.m_128451_(GEN);
        Outcome o = step(rec, copyOf(forge, "dmzsparking_prologue"), look, 0);
        // An UNKNOWN outcome hands back false here, so a look taken while loading or unreadable
        // forgets that an earlier look saw no character. A character found after that is then
        // BESTAND, not NEW.
        session.sawNoCharacter = o.sawNoCharacter();
        String who = player.m_36316_().getName();
        report(who, session, o, look);
        // With recording off, the verdict is still returned but never stored. A later login
        // therefore starts again from an empty record.
        if (o.changed() && records()) {
            // Write only if no other write changed the generation since it was read.
            int genNow = forge.m_128425_(ROOT, 10) ? forge.m_128469_(ROOT).m_128451_(GEN) : 0;
            // genRead was taken before step changed rec. A different generation in the live data
            // means another write came in between, so this outcome is dropped and reads as
            // unknown.
            if (genNow != genRead) {
                DMZSparking.LOGGER.debug("[Classification] {}: generation changed under this look ({} -> {}) - nothing written.",
                        who, genRead, genNow);
                return new View(Verdict.UNKNOWN, Reason.WAITING_FOR_DMZ, genNow);
            }
            // rec is a copy made by copyOf, so nothing reaches persistentData before this point.
            forge.m_128365_(ROOT, rec);
            // The prologue record is removed only after the record holding its archived copy has
            // been put in.
            if (o.prologueArchived()) forge.m_128473_("dmzsparking_prologue");
            if (o.event() != null) DMZSparking.LOGGER.info("[Classification] {}: {}.", who, o.event());
            return new View(o.verdict(), o.reason(), o.generation());
        }
        return new View(o.verdict(), o.reason(), o.generation());
    }

    /** The verdict right now, without writing anything. */
    public static View peek(ServerPlayer player) {
        // No session is created here. Without one, the look assumes no earlier empty look was
        // seen.
        Session session = SESSIONS.get(player.m_20148_());
        Look look = look(player, session != null && session.sawNoCharacter);
        CompoundTag forge = player.getPersistentData();
        CompoundTag stored = copyOf(forge, ROOT);
        // peek works on a copy made by copyOf, so step may change it without anything being
        // stored.
        Outcome o = step(stored == null ? new CompoundTag() : stored,
                copyOf(forge, "dmzsparking_prologue"), look, 0);
        return new View(o.verdict(), o.reason(), o.generation());
    }

    /** Only a NEW character whose story has not started may have its prologue touched. */
    public static boolean mayTouchPrologue(ServerPlayer player) {
        // The gate reads peek, so asking whether the prologue may be touched never writes a
        // verdict.
        return mayBegin(peek(player).verdict(), StoryProgress.decided(PrologueState.record(player)));
    }

    /** The gate itself, without the player around it. */
    static boolean mayBegin(Verdict verdict, boolean storyDecided) {
        // Only NEW with no decided story opens the gate. UNKNOWN, BESTAND and NO_CHARACTER stay
        // shut.
        return verdict == Verdict.NEW && !storyDecided;
    }

    // ---- operator output ---------------------------------------------------
    private static void report(String who, Session session, Outcome o, Look look) {
        if (o.verdict() == Verdict.UNKNOWN) {
            if (o.reason() == Reason.WAITING_FOR_DMZ) {
                if (!session.waitingSaid) {
                    session.waitingSaid = true;
                    DMZSparking.LOGGER.info("[Classification] {}: waiting for DragonMineZ' character data (still loading) - nothing is decided, written or started until it has.", who);
                }
                // A slow load is warned about once per login, never decided early.
                if (!session.slowWarned && look.now() - session.since > SLOW_LOAD_MS) {
                    // since is the session's creation time. With SLOW_LOAD_MS at 60_000, the
                    // warning comes after 60 s of loading.
                    session.slowWarned = true;
                    DMZSparking.LOGGER.warn("[Classification] {}: DragonMineZ' character data is still loading after {} s - the character stays unknown (never new, no prologue) until DragonMineZ has loaded it, at the latest on the next login.", who, SLOW_LOAD_MS / 1_000);
                }
            } else if (o.reason() == Reason.UNREADABLE && !session.unreadableWarned) {
                session.unreadableWarned = true;
                DMZSparking.LOGGER.warn("[Classification] {}: DragonMineZ' character data cannot be read - the character stays unknown (never new, no prologue); nothing written.", who);
            } else if (o.reason() == Reason.NO_ACTIVATION_LIST && ReportOnce.first("classification-no-list")) {
                DMZSparking.LOGGER.warn("[Classification] This server start has no activation list - every character stays unknown (never new, no prologue) until a start has listed the player files.");
            }
            return;
        }
        // Only the unknown-stored-value path sets an event together with UNKNOWN_VALUE. An unknown
        // reason name read back by reason() gives a null event and is not warned about.
        if (o.reason() == Reason.UNKNOWN_VALUE && o.event() != null
                && ReportOnce.first("classification-unknown:" + who)) {
            DMZSparking.LOGGER.warn("[Classification] {}: {}.", who, o.event());
        }
    }

    // ---- session bookkeeping ----------------------------------------------
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // A new login replaces the session, which clears its warnings and the memory of an empty
        // look.
        if (event.getEntity() instanceof ServerPlayer p) SESSIONS.put(p.m_20148_(), new Session());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the session on logout means the next login starts with no empty look
        // remembered.
        if (event.getEntity() instanceof ServerPlayer p) SESSIONS.remove(p.m_20148_());
    }

    // ---- operator view -----------------------------------------------------
    /** What the look sees right now, what is stored and what the rule would say
     *  now. With recording off, "now" assumes a ready list and no cut-off. */
    public static List<String> describe(ServerPlayer player) {
        List<String> out = new ArrayList<>();
        Session session = SESSIONS.get(player.m_20148_());
        Look look = look(player, session != null && session.sawNoCharacter);
        out.add("Recording: " + (records()
                ? "on (activation started " + time(look.cutoff()) + ")"
                : "off in this build - nothing is recorded or listed; 'now' is what the rule says with today's facts"));
        out.add("DragonMineZ: " + (look.loaded() ? "loaded" : "still loading")
                + ", data " + (look.readable() ? "readable" : "unreadable")
                + ", character " + (look.created() ? "created" : "none")
                + ", deaths " + look.deaths()
                + "; this login saw no character after loading: " + look.sawNoCharacter());
        MinecraftServer server = player.m_20194_();
        long listedAt = server == null ? -1L : ClassificationWorld.listedAt(server, player.m_20148_());
        out.add("Activation list: " + (!ClassificationWorld.ready() ? "none this start"
                : "ready")
                + "; this player " + (listedAt < 0 ? "not listed" : "listed since " + time(listedAt)));
        CompoundTag forge = player.getPersistentData();
        CompoundTag stored = copyOf(forge, ROOT);
        if (stored == null) {
            out.add("Stored: nothing");
        } else {
            out.add("Stored: generation " + stored.m_128451_(GEN) + ", "
                    + (stored.m_128441_(VERDICT)
                    ? stored.m_128461_(VERDICT) + " (" + stored.m_128461_(REASON)
                    + "), decided " + time(stored.m_128454_(DECIDED_AT))
                    + ", cut-off " + time(stored.m_128454_(CUTOFF))
                    : "no verdict (between generations)")
                    + ", deaths seen " + stored.m_128451_(GEN_DEATHS)
                    + "; archive: " + stored.m_128437_(ARCHIVE, 10).size() + " earlier generation(s)");
        }
        // With recording off, the list counts as ready, "listed" comes from listedAt and the
        // cut-off is 0. This lets the rule still give an answer.
        Look applied = records() ? look
                : new Look(look.loaded(), look.readable(), true, look.created(), look.deaths(), listedAt >= 0, look.sawNoCharacter(), look.now(), 0);
        // step runs on a copy here, so describe never changes stored data.
        Outcome now = step(stored == null ? new CompoundTag() : stored.m_6426_(),
                copyOf(forge, "dmzsparking_prologue"), applied, 0);
        out.add("Now: " + now.verdict() + " (" + now.reason() + "), generation " + now.generation()
                + (now.changed() ? " - would be written at the next look" : ""));
        CompoundTag prologue = PrologueState.record(player);
        out.add("Prologue gate: " + (StoryPause.mayTouchPrologue(player) ? "open" : "shut")
                + " (switches open, story start " + (StoryProgress.decided(prologue) ? prologue.m_128461_("storyStart") : "none")
                + ", prologue record " + (prologue == null ? "none" : PrologueState.stage(prologue).name()) + ")");
        return out;
    }

    private static String time(long ms) {
        // Missing timestamps read as 0 and are shown as "-".
        return ms <= 0 ? "-" : Instant.ofEpochMilli(ms).toString();
    }

    // ---- self-test ---------------------------------------------------------
    /**
     * Deliberately broken versions of {@link #step}, each switching off one
     * safeguard; {@link #check()} proves that {@link #judge} catches each of them.
     */
    static final int FAULT_IGNORE_LOADING = 1;
    /**
     * Each fault is its own bit, so judge can be run with one safeguard switched off at a time.
     */
    static final int FAULT_REMEMBER_UNKNOWN = 1 << 1;
    static final int FAULT_DEATH_ENDS_GENERATION = 1 << 2;
    static final int FAULT_NO_DEATH_SIGN = 1 << 3;
    static final int FAULT_FIRST_LOOK_NEW = 1 << 4;

    /** Complaints about {@link #step} run with the given {@code faults}. */
    static List<String> judge(int faults) {
        List<String> out = new ArrayList<>();
        // still loading: nothing decided, written or remembered
        CompoundTag rec = new CompoundTag();
        Outcome o = step(rec, null, at(false, true, 0, true, true), faults);
        if (o.verdict() != Verdict.UNKNOWN || o.changed() || !rec.m_128456_() || o.sawNoCharacter())
            out.add("a character still loading was decided, written or remembered");
        // a stored NEW stays stored while loading, and reads unknown
        CompoundTag stillNew = decided(STORED_NEW, 1, 0);
        if (step(stillNew, null, at(false, false, 0, false, false), faults).verdict() != Verdict.UNKNOWN
                || !stillNew.m_128441_(VERDICT))
            out.add("a stored NEW character read while loading lost its generation or was not unknown");
        // unreadable data or a missing activation list: unknown
        var unreadable = new Look(true, false, true, false, 0, false, true, 1_000, 500);
        var noList = new Look(true, true, false, true, 0, false, true, 1_000, 500);
        if (step(new CompoundTag(), null, unreadable, faults).verdict() != Verdict.UNKNOWN
                || step(new CompoundTag(), null, noList, faults).verdict() != Verdict.UNKNOWN)
            out.add("unreadable data or a missing activation list did not stay unknown");
        // a character that was still loading at the login is BESTAND, not NEW
        rec = new CompoundTag();
        // The first look is still loading, so the second look is handed false for sawNoCharacter
        // and must come out BESTAND.
        Outcome first = step(rec, null, at(false, false, 0, false, false), faults);
        Outcome second = step(rec, null, at(true, true, 2, false, first.sawNoCharacter()), faults);
        if (second.verdict() != Verdict.BESTAND || second.reason() != Reason.CHARACTER_AT_LOGIN)
            out.add("an existing character that was still loading at the login became " + second.verdict() + " (" + second.reason() + ")");
        // the same goes for a character at the first look
        if (step(new CompoundTag(), null, at(true, true, 0, true, false), faults).reason() != Reason.LISTED
                || step(new CompoundTag(), null, at(true, true, 0, false, false), faults).verdict() != Verdict.BESTAND)
            out.add("a character present at the first look was not BESTAND (LISTED / CHARACTER_AT_LOGIN)");

        // ---- no character: remembered, not written --------------------------
        rec = new CompoundTag();
        // An empty look is held only in the outcome, never in rec. The next step reads it through
        // none.sawNoCharacter().
        Outcome none = step(rec, null, at(true, false, 0, false, false), faults);
        if (none.verdict() != Verdict.NO_CHARACTER || none.changed() || !none.sawNoCharacter() || !rec.m_128456_())
            out.add("a player without a character was written, or not remembered as seen without one");
        // a character after an earlier look that saw none => NEW, gen 1
        Outcome born = step(rec, null, at(true, true, 0, false, none.sawNoCharacter()), faults);
        if (born.verdict() != Verdict.NEW || born.generation() != 1
                || !STORED_NEW.equals(rec.m_128461_(VERDICT)) || born.reason() != Reason.CREATED_WHILE_WATCHED)
            out.add("a character created while watched was not NEW in generation 1");
        // listed and created while watched => LISTED_NO_CHARACTER
        if (step(new CompoundTag(), null, at(true, true, 0, true, true), faults).reason() != Reason.LISTED_NO_CHARACTER)
            out.add("a listed player who creates the character while watched is not labelled LISTED_NO_CHARACTER");

        // ---- deaths and restarts keep the classification --------------------
        for (String verdict : new String[]{STORED_BESTAND, STORED_NEW}) {
            CompoundTag d = decided(verdict, 1, 3);
            Outcome died = step(d, null, at(true, true, 4, false, false), faults);
            if (died.generation() != 1 || d.m_128451_(GEN) != 1 || !verdict.equals(d.m_128461_(VERDICT))
                    || d.m_128451_(GEN_DEATHS) != 4 || died.prologueArchived() || d.m_128441_(ARCHIVE))
                out.add("a death changed the classification of a " + verdict + " character");
            CompoundTag r = decided(verdict, 1, 4);
            Outcome restarted = step(r, null, at(true, true, 4, true, false), faults);
            if (restarted.changed() || restarted.generation() != 1 || !verdict.equals(r.m_128461_(VERDICT)))
                out.add("a restart changed the classification of a " + verdict + " character");
        }

        // ---- ending: reset with its prologue record, then the successor -----
        CompoundTag reset = decided(STORED_BESTAND, 1, 7);
        CompoundTag oldPrologue = new CompoundTag();
        oldPrologue.m_128359_("stage", "LEGACY");
        // The reset must archive the old generation together with the given prologue record, and
        // keep GEN at 1.
        Outcome ended = step(reset, oldPrologue, at(true, false, 0, true, false), faults);
        if (ended.verdict() != Verdict.NO_CHARACTER || !ended.prologueArchived() || reset.m_128441_(VERDICT)
                || reset.m_128451_(GEN) != 1 || reset.m_128437_(ARCHIVE, 10).size() != 1
                || !"LEGACY".equals(reset.m_128437_(ARCHIVE, 10)
                    .m_128728_(0).m_128469_(ARCHIVED_PROLOGUE).m_128461_("stage")))
            out.add("a reset did not end the generation and archive it with its prologue record");
        // After the reset's empty look, the next character must be NEW in generation 2.
        Outcome next = step(reset, null, at(true, true, 0, true, ended.sawNoCharacter()), faults);
        if (next.verdict() != Verdict.NEW || next.generation() != 2 || next.reason() != Reason.CREATED_WHILE_WATCHED)
            out.add("the character created after a reset was not NEW in generation 2");
        // ---- missed reset: the death counter fell => gen+1 BESTAND ----------
        CompoundTag missed = decided(STORED_NEW, 1, 5);
        // Here the death counter falls from 5 to 0, which must end generation 1 and archive the
        // prologue record.
        Outcome unseen = step(missed, oldPrologue.m_6426_(), at(true, true, 0, false, false), faults);
        if (unseen.verdict() != Verdict.BESTAND || unseen.generation() != 2
                || unseen.reason() != Reason.UNSEEN_GENERATION || !unseen.prologueArchived())
            out.add("a reset missed between two looks (death counter fell) was not a new, BESTAND generation");
        // a reset at death counter 0 cannot be seen
        CompoundTag atZero = decided(STORED_NEW, 1, 0);
        // At stored 0 and now 0 nothing falls, so the generation must stay 1.
        if (step(atZero, null, at(true, true, 0, false, false), faults).generation() != 1)
            out.add("the limit 'reset at counter 0' does not hold as documented");
        // ---- a character between generations, unseen ------------------------
        CompoundTag between = new CompoundTag();
        between.m_128405_(GEN, 1);
        if (step(between, null, at(true, true, 0, true, false), faults).reason() != Reason.UNSEEN_GENERATION)
            out.add("a character that appeared between generations unseen was not BESTAND (UNSEEN_GENERATION)");
        // ---- unknown stored classification: BESTAND, not rewritten ----------
        CompoundTag strange = new CompoundTag();
        strange.m_128405_(GEN, 1);
        strange.m_128359_(VERDICT, "SOMETHING_NEWER");
        Outcome s = step(strange, null, at(true, true, 0, false, false), faults);
        if (s.verdict() != Verdict.BESTAND || s.changed()
                || !"SOMETHING_NEWER".equals(strange.m_128461_(VERDICT)))
            out.add("an unknown stored classification did not fail closed or was rewritten");

        // ---- orphaned prologue: archived for a NEW character only -----------
        Outcome orphaned = step(new CompoundTag(), oldPrologue.m_6426_(), at(true, true, 0, false, true), faults);
        // This is the same character without an earlier empty look. It is BESTAND and must leave
        // the prologue record alone.
        Outcome kept = step(new CompoundTag(), oldPrologue.m_6426_(), at(true, true, 0, false, false), faults);
        if (orphaned.verdict() != Verdict.NEW || !orphaned.prologueArchived()
                || kept.prologueArchived())
            out.add("an older prologue record was not archived for a new character, or was taken from a BESTAND one");
        return out;
    }

    /** A NEW record with its story start must come back unchanged through a save
     *  round trip, in the host's and a guest's file layout, with and without the
     *  clone made at a death. */
    static List<String> survivesRestart() {
        List<String> out = new ArrayList<>();
        for (boolean host : new boolean[]{true, false}) {
            for (boolean died : new boolean[]{false, true}) {
                CompoundTag forge = new CompoundTag();
                forge.m_128365_(ROOT, decided(STORED_NEW, 1, 0));
                CompoundTag prologue = new CompoundTag();
                prologue.m_128359_("stage", PrologueState.Stage.DONE.name());
                prologue.m_128359_("storyStart", StoryProgress.Start.NEW.name());
                forge.m_128365_("dmzsparking_prologue", prologue);
                if (died) {
                    CompoundTag clone = new CompoundTag();
                    RecordClone.carry(forge, clone);
                    forge = clone;
                }
                CompoundTag player = new CompoundTag();
                player.m_128365_("ForgeData", forge);
                // A guest's file is the player compound itself. The host's file nests it under
                // Data and Player.
                CompoundTag file = host ? new CompoundTag() : player;
                if (host) {
                    CompoundTag data = new CompoundTag();
                    data.m_128365_("Player", player);
                    file.m_128365_("Data", data);
                }
                CompoundTag read;
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    NbtIo.m_128947_(file, bytes);
                    read = NbtIo.m_128939_(new ByteArrayInputStream(bytes.toByteArray()));
                } catch (IOException failure) {
                    out.add("the save round trip failed: " + failure);
                    continue;
                }
                CompoundTag back = (host ? read.m_128469_("Data").m_128469_("Player") : read)
                        .m_128469_("ForgeData");
                String where = (host ? "the host" : "a guest") + (died ? " after a death" : "");
                CompoundTag rec = back.m_128469_(ROOT).m_6426_();
                // After a death the counter is 1 against the stored 0. This must keep NEW in
                // generation 1 and only move the count forward.
                Outcome o = step(rec, copyOf(back, "dmzsparking_prologue"), at(true, true, died ? 1 : 0, true, false), 0);
                // The whole ForgeData must come back equal to what was written, not just the
                // verdict.
                if (!back.equals(forge) || o.verdict() != Verdict.NEW || o.generation() != 1
                        || o.prologueArchived()
                        || StoryProgress.stored(back.m_128469_("dmzsparking_prologue")) != StoryProgress.Start.NEW)
                    out.add(where + ": a NEW character did not come back NEW with its story start through save, stop and load (got " + o.verdict() + ", generation " + o.generation() + ")");
            }
        }
        return out;
    }

    /** Self-test: the rule, the checks against broken rules and gates, the
     *  activation list and persistence. */
    public static List<String> check() {
        // With no faults, judge must find nothing.
        List<String> complaints = new ArrayList<>(judge(0));
        // Each broken rule must be caught.
        int[] faults = {FAULT_IGNORE_LOADING, FAULT_REMEMBER_UNKNOWN,
                FAULT_DEATH_ENDS_GENERATION, FAULT_NO_DEATH_SIGN, FAULT_FIRST_LOOK_NEW};
        String[] names = {"loading ignored", "a 'no character' read while loading remembered",
                "a death taken for a new generation",
                "the death-counter sign missing", "a first look taken for a new character"};
        for (int i = 0; i < faults.length; i++) {
            // A broken rule that judge does not catch is itself a complaint.
            if (judge(faults[i]).isEmpty())
                complaints.add("the check does not catch a classification with " + names[i]);
        }
        complaints.addAll(judgeGate(Classification::mayBegin));
        // Broken gates must be caught as well.
        BiPredicate<Verdict, Boolean> unknownPasses =
                (v, decided) -> v != Verdict.BESTAND && v != Verdict.NO_CHARACTER && !decided;
        BiPredicate<Verdict, Boolean> startIgnored =
                (v, decided) -> v == Verdict.NEW;
        BiPredicate<Verdict, Boolean> bestandPasses =
                (v, decided) -> (v == Verdict.NEW || v == Verdict.BESTAND) && !decided;
        if (judgeGate(unknownPasses).isEmpty() || judgeGate(startIgnored).isEmpty()
                || judgeGate(bestandPasses).isEmpty())
            complaints.add("the check does not catch a wrong prologue gate (unknown let through, story start ignored, or BESTAND let through)");
        complaints.addAll(ClassificationWorld.check());
        complaints.addAll(survivesRestart());
        return complaints;
    }

    /** A stored record with the given verdict, generation and deaths. */
    private static CompoundTag decided(String verdict, int gen, int deaths) {
        CompoundTag rec = new CompoundTag();
        rec.m_128405_(GEN, gen);
        rec.m_128405_(GEN_DEATHS, deaths);
        rec.m_128359_(VERDICT, verdict);
        rec.m_128359_(REASON, Reason.CHARACTER_AT_LOGIN.name());
        return rec;
    }

    /** A readable look with the activation list ready, for the checks. */
    private static Look at(boolean loaded, boolean created, int deaths, boolean listed,
                           boolean saw) {
        // A fixed now of 1_000 after a cut-off of 500 keeps the checks independent of the clock.
        return new Look(loaded, true, true, created, deaths, listed, saw, 1_000, 500);
    }

}
