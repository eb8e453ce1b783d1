package com.nornelio.dmzsparking.fighter;

import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.GodRitualHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.battlepower.BattlePowerApply;
import com.nornelio.dmzsparking.companion.CompanionRecord;
import com.nornelio.dmzsparking.companion.Companions;
import com.nornelio.dmzsparking.living.CompanionPeople;
import com.nornelio.dmzsparking.living.FighterPeople;
import com.nornelio.dmzsparking.story.Era;
import com.nornelio.dmzsparking.story.SagaEras;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.common.Mod;

/**
 * All state is static and held in concurrent maps, so it is shared by every world on the server
 * and lost on restart.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Fighters {

    /** The Earth population file. */
    static final String FILE = "/data/dmzsparking/fighter/erde.json";

    /** The planet atlas: each planet's population file, as {@code dimension -> data file}. */
    static final Map<String, String> PLANETS = Map.of(
            "minecraft:overworld", FILE,
            "dmzsparking:vegeta", "/data/dmzsparking/fighter/vegeta.json",
            "dragonminez:namek", "/data/dmzsparking/fighter/namek.json");

    /** Despawn radius, in blocks. */
    static final double DESPAWN = 128.0;

    /** Near and far distances for placing fighters, in blocks. */
    static final int NEAR = 24;
    static final int FAR = 40;

    /** Destination reached within this many blocks. */
    static final int SPOT_REACH = 6;

    /** Ticks between two showings (60 s). */
    static final long SHOW_EVERY = 1_200L;

    /** Distance at which a fighter counts as seen. */
    static final double SEEN = 32.0;

    /** Ticks between two rescues (30 s). */
    static final long RESCUE_EVERY = 600L;

    /** Ticks between routine writes (10 s). */
    static final long WRITE_EVERY = 200L;

    /** Damage of a hostile mob's shot. */
    static final int MOB_SHOT_DAMAGE = 6;

    /** Translation prefix of the refusal a resident gives. */
    static final String REFUSED = "gui.dmzsparking.resident.refused.";

    /** How long a fighter flees after it is attacked, in ticks. */
    static final long FLEE_FOR = 100L;

    /** Radius within which another resident counts as <i>around</i> a fighter. */
    static final double GROUP = 8.0;

    /** Translation prefix of the fighter's speech. */
    static final String LINE = "chat.dmzsparking.fighter.";

    /** How many written lines each situation chooses between. */
    static final Map<String, Integer> VARIANTS = Map.ofEntries(
            Map.entry("greet.first", 2), Map.entry("greet.known", 3), Map.entry("greet.long", 2),
            Map.entry("greet.friend", 3), Map.entry("greet.tense", 2), Map.entry("greet.enemy", 2),
            Map.entry("greet.rival_ready", 2), Map.entry("greet.rival_proud", 2),
            Map.entry("talk.competitive", 3), Map.entry("talk.sociable", 3),
            Map.entry("talk.honorable", 3), Map.entry("talk.disciplined", 3), Map.entry("talk.rival", 2),
            Map.entry("spar.rival", 2), Map.entry("spar.proud", 2), Map.entry("spar.even", 3),
            Map.entry("attacked", 3), Map.entry("rescued", 2),
            Map.entry("meditate.join", 2), Map.entry("meditate.bond", 2));

    /** Key -> live body. */
    private static final Map<String, FighterBody> ACTIVE = new ConcurrentHashMap<>();

    /** Per-player check throttle. */
    private static final Map<UUID, Long> NEXT_CHECK = new ConcurrentHashMap<>();

    /** Key -> when it was last rescued. */
    private static final Map<String, Long> RESCUED = new ConcurrentHashMap<>();

    /** When each fighter last spoke. */
    private static final Map<String, Long> SAID = new ConcurrentHashMap<>();

    /** The line each fighter spoke last, per situation. */
    private static final Map<String, Integer> LAST_VARIANT = new ConcurrentHashMap<>();

    /** planet file -> its warrior data. */
    private static final Map<String, JsonObject> DATA = new ConcurrentHashMap<>();

    /** Minutes of study a master's lesson gives. */
    static final int MASTER_STUDY_MINUTES = 10;

    /** The form each body last showed. */
    private static final Map<String, String> SHOWN_FORM = new ConcurrentHashMap<>();

    /** The in-world day last shown. */
    private static volatile long shownDay = Long.MIN_VALUE;

    /** NBT key: the share of health. */
    static final String HEALTH_SHARE = "lp_anteil";

    /** NBT key: when the share was taken. */
    static final String HEALTH_SHARE_AT = "lp_anteil_zeit";

    /** A share older than this many ticks (one in-world day) is gone. */
    static final long HEALTH_SHARE_TICKS = 24000L;

    /** Percent of growth per 10,000. */
    static final int GROWTH_PER_10K = 25;

    /** Distance from home within which a fighter counts as settled. */
    static final double SETTLED = 48.0;

    /** In-world day the current journey began. */
    private static long journeyDay = -1L;

    /** The nearest distance a destination may lie, in blocks. */
    static final double EXPLORE_NEAR = 32.0;
    /** And the farthest. */
    static final double EXPLORE_FAR = 256.0;

    /** Key -> when its exploring last ended. */
    private static final Map<String, Long> EXPLORED = new ConcurrentHashMap<>();

    /** Pairs of fighters that met, with when they met. */
    private static final Map<String, Long> PAIRED = new ConcurrentHashMap<>();

    /** Distance within which two fighters pair up. */
    static final double PAIR_REACH = 24.0;

    /** How long a body charges its full power, in ticks. */
    static final long FULL_POWER_CHARGE = 70L;

    /** How long the full power is shown, in ticks. */
    static final long FULL_POWER_SHOWN = 400L;

    /** Key of the senzu count. */
    static final String SENZU = "senzu";

    /** Senzu allowed per day. */
    static final int SENZU_MOST = 2;

    /** How long a fighter's thought shows above it, in ticks. */
    static final long BUBBLE_TICKS = 90L;

    /**
     * Static helpers only; never instantiated.
     */
    private Fighters() {}

    /**
     * The overworld is the Earth file.
     */
    static JsonObject data() {
        return data("minecraft:overworld");
    }

    /** The population file of a planet; a planet without one yields an empty object. */
    static JsonObject data(String world) {
        String file = PLANETS.get(world);
        // A dimension with no population file gets a fresh empty object, which is neither cached
        // nor logged.
        if (file == null) {
            return new JsonObject();
        }
        // The result is cached per file, including the empty object made for a missing or broken
        // file, so such a file is read and logged only once per file until the server restarts.
        return DATA.computeIfAbsent(file, f -> {
            JsonObject d;
            try (InputStream in = Fighters.class.getResourceAsStream(f)) {
                // An absent resource yields an empty object and is reported by the check below.
                d = in == null ? new JsonObject()
                        : JsonParser.parseReader(
                                new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception broken) {
                d = new JsonObject();
            }
            // Without both keys no new fighter can be made; fighters already met keep working.
            if (!d.has("aussehen") || !d.has("namen")) {
                // Degrade instead of crash, but not in silence.
                DMZSparking.LOGGER.error("[Fighters] {} is missing or broken - no new fighter is "
                        + "made; those already met stay.", f);
            }
            return d;
        });
    }

    /** Game time of the overworld, in ticks - the fighters' clock. */
    static long now(MinecraftServer server) {
        return server.m_129783_().m_46467_();
    }

    /** The story era of the world. */
    static Era worldEra(MinecraftServer server) {
        return SagaEras.world(server);
    }

    /** Whether this key is a Saiyan fighter. */
    public static boolean saiyan(MinecraftServer server, String key) {
        // The record is read only for keys FighterPeople knows as fighters; any other key, or a
        // missing record, gives false.
        FighterRecord r = FighterPeople.isFighter(server, key) ? record(server, key) : null;
        return r != null && "saiyan".equals(r.race);
    }

    // =====================================================================
    // The character sheet
    // =====================================================================

    /** The character sheet of a fighter, or null for anyone else. */
    public static FighterRecord recordOf(MinecraftServer server, String key) {
        return FighterPeople.isFighter(server, key) ? record(server, key) : null;
    }

    static FighterRecord record(MinecraftServer server, String key) {
        CompoundTag block = FighterPeople.block(server, key);
        if (block == null) {
            return null;
        }
        FighterRecord r = FighterRecord.load(block);
        // A broken block is still returned and warned about on every read, not only the first.
        if (!r.broken.isEmpty()) {
            DMZSparking.LOGGER.warn("[Fighters] {} has a broken block (missing {}) - read with the "
                    + "lowest defaults.", key, r.broken);
        }
        return r;
    }

    static void write(MinecraftServer server, String key, FighterRecord r) {
        FighterPeople.putBlock(server, key, r.save());
    }

    // =====================================================================
    // Stats: the warrior's DragonMineZ dimensions
    // =====================================================================

    /** A copy of the warrior's stored DragonMineZ stats, or null. */
    public static int[] statsOf(MinecraftServer server, String key) {
        FighterRecord r = FighterPeople.isFighter(server, key) ? record(server, key) : null;
        // A clone, so a caller cannot change the stored stats through the returned array.
        return r != null && r.stats != null ? r.stats.clone() : null;
    }

    /** The stored power, at least 1. */
    static long power(MinecraftServer server, String key) {
        // Floored at 1, so a missing or zero value never gives zero power.
        return Math.max(1L, CompanionPeople.values(server, key).m_128454_("kampfkraft"));
    }

    /** The warrior's potential; 1000 when none is stored. */
    static int potential(MinecraftServer server, String key) {
        int p = CompanionPeople.values(server, key).m_128451_("potenzial");
        // Zero or negative counts as unset.
        return p <= 0 ? 1000 : p;
    }

    static String name(MinecraftServer server, String key) {
        String n = CompanionPeople.name(server, key);
        // Without a stored name, the key itself is used.
        return n == null ? key : n;
    }

    // =====================================================================
    // Growth
    // =====================================================================

    /**
     * Applies the power a gain has left a warrior, then advances rank and techniques to match
     * and updates the live body, if any.
     */
    static void grew(MinecraftServer server, String key, FighterRecord r,
                     long before, long after, FighterBody body) {
        // settle may adjust the power, so after is what gets stored, and it is written only when
        // it differs from before.
        after = settle(server, key, r, before, after);
        if (after != before) {
            CompoundTag v = CompanionPeople.values(server, key);
            v.m_128356_("kampfkraft", after);
            CompanionPeople.putValues(server, key, v);
        }
        long now = now(server);

        // Rank first, so a technique's rank gate can pass in the same call.
        FighterRules.Rank rank = FighterConfig.rankFromDeeds()
                ? KernRules.rankByDeeds(after, r.startPower > 0L ? r.startPower : after,
                        r.trainedMinutes, r.fights, r.wins, r.rank)
                : FighterRules.rank(after,
                        FighterRules.rankAnchor(PowerScale.effective(r.anchor()),
                                PowerScale.effective(FighterRules.anchor(worldEra(server)))),
                        r.rank);
        if (rank != r.rank) {
            r.rank = rank;
            FighterPeople.happened(server, key, now, "rang", rank.name());
        }
        // Each technique this call completes is recorded as its own event.
        for (String t : FighterTechniques.complete(r)) {
            FighterPeople.happened(server, key, now, "technik", t);
        }
        if (body != null) {
            // An unmodifiable snapshot, so later changes to r.techniques reach the body only
            // through the next call.
            body.known = List.copyOf(r.techniques);
            body.rank = r.rank;
            // Power is taken for the form the body currently shows, so the displayed battle power
            // matches that form.
            long fights = bodyPower(server, key, body.puppetForm());
            body.setBattlePower(BattlePowerApply.fieldValue(fights));
            // Only strengthen the body when the power actually changed.
            if (after != before) {
                // Rank and techniques refresh on every call; strengthening only happens when the
                // power changed.
                strengthen(body, fights, worldEra(server), r.homeAnchor, false);
            }
        }
    }

    /**
     * Settles the earned power into the warrior's DragonMineZ stats: a missing or poisoned
     * stat block is converted afresh, otherwise the stats are raised to reach the target.
     *
     * @return the power to record: the shown one after a conversion, otherwise never below
     *         {@code before}; {@code kept} unchanged when nothing can be settled
     */
    static long settle(MinecraftServer server, String key, FighterRecord r,
                       long before, long kept) {
        // With DragonMineZ stats off, the earned power is recorded exactly as given.
        if (!FighterConfig.dmzStats()) {
            return kept;
        }
        boolean poisoned = DmzStats.poisoned(r.stats);
        boolean converting = r.stats == null || poisoned;
        // Only a conversion runs the power through PowerScale.effective; a raise targets the raw
        // larger value. Both are floored at 1.
        long target = Math.max(1L, converting ? PowerScale.effective(Math.max(before, kept))
                : Math.max(before, kept));
        // Dropping the poisoned stats sends this call down the migrate path, the same as a warrior
        // with no stats.
        if (poisoned) {
            r.stats = null;
            // Never below the rank's floor, nor below any power a player measured before.
            target = Math.max(target, FighterRules.rankFloor(r.rank, PowerScale.effective(r.anchor())));
            target = Math.max(target, r.players.values().stream()
                    .mapToLong(s -> s.powerThen).max().orElse(0L));
        }
        // Weights: the master's stat if one was set, else the stat taught by a mentor.
        int[] next = converting
                ? DmzStats.migrate(r.race, r.style, target)
                : DmzStats.reach(r.race, DmzStats.weights(r.style, r.focus,
                        r.masterStat >= 0 ? r.masterStat : Mentors.taughtStat(server, r)),
                        r.stats, target);
        long shown = next == null ? -1L : DmzStats.shown(r.race, next);
        // A null result and a negative shown power both leave r.stats untouched and return kept as
        // given.
        if (shown < 0L) {
            return kept;
        }
        r.stats = next;
        if (converting) {
            DMZSparking.LOGGER.info("[Fighters] {} converted to DragonMineZ stats {}: power {} -> "
                    + "{} (DragonMineZ' own battle power).",
                    key, Arrays.toString(next), before, shown);
        }
        // After a conversion the shown power may fall below before; a normal raise never lowers
        // it.
        return converting ? shown : Math.max(before, shown);
    }

    /** Settles a DragonMineZ measure into the warrior's stats and stores the record. */
    public static long onDmzMeasure(MinecraftServer server, String key, long before, long grown) {
        // Without a record, the measured power passes through unchanged.
        FighterRecord r = record(server, key);
        if (r == null) {
            return grown;
        }
        long p = settle(server, key, r, before, grown);
        // The record is written even when settle changed nothing.
        write(server, key, r);
        return p;
    }

    // =====================================================================
    // Forms
    // =====================================================================

    /**
     * A breakthrough's form step.
     *
     * <p>With lessons on, only a master's breakthrough counts, as a lesson's worth of study.
     * Otherwise the next rung of the {@link FormLadder} is stepped directly, once the rank is
     * high enough and the newest form has rested long enough.
     */
    static void breakthrough(MinecraftServer server, String key, FighterRecord r, String why) {
        if (!FighterConfig.forms() || !FighterConfig.dmzStats() || r.stats == null) {
            return;
        }
        // In lessons mode every breakthrough ends here; only a master's is turned into study, and
        // others are dropped.
        if (FighterConfig.lessons()) {
            if (why.startsWith("a master's")) {
                study(server, key, r, MASTER_STUDY_MINUTES, true);
            }
            return;
        }
        // The first form needs VETERAN; every later one needs MASTER.
        FighterRules.Rank needed = r.formSkills.isEmpty()
                ? FighterRules.Rank.VETERAN : FighterRules.Rank.MASTER;
        if (r.rank.ordinal() < needed.ordinal()) {
            return;
        }

        // 24000 ticks per in-world day, e.g. tick 50,000 is day 2.
        long today = now(server) / 24000L;
        if (!FormLadder.rested(r.formSince.values(), today, FighterConfig.masteryDays())) {
            DMZSparking.LOGGER.info("[Fighters] {} broke through ({}) but rests in the newest form "
                    + "for {} days first.", key, why, FighterConfig.masteryDays());
            return;
        }

        // With no form held yet, last is today, so zero days have passed since the newest form.
        long last = r.formSince.values().stream().mapToLong(Long::longValue).max().orElse(today);
        FormLadder.Cause cause = why.startsWith("a master's")
                ? FormLadder.Cause.TRAINING : FormLadder.Cause.DEFEAT;
        int needDonors;
        try {
            GeneralServerConfig.GodRitualConfig cfg = GodRitualHelper.config();
            // With no ritual config, the donor requirement becomes unreachable rather than zero,
            // so no donor-gated form opens.
            needDonors = cfg == null ? Integer.MAX_VALUE : cfg.getRequiredDonors();
        } catch (RuntimeException notLoaded) {
            needDonors = Integer.MAX_VALUE;
        }
        Set<String> held = FormLadder.held(r, today);
        boolean godKi = FormLadder.ladder(r.race).stream()
                .anyMatch(x -> "godforms".equals(x.skill()) && held.contains(x.id()));
        // The donor count is built lazily because counting reads every sparred rival's record and
        // logs; the step may never ask for it.
        FormLadder.Moment m = new FormLadder.Moment(cause,
                server.m_129783_().m_46941_() == 0, today - last,
                FighterConfig.masteryDays(), godKi,
                // Counted lazily, and only once.
                new IntSupplier() {
                    // -1 marks "not counted yet"; donors never returns a negative number, so any
                    // counted value, including 0, is kept.
                    private int known = -1;
                    @Override public int getAsInt() {
                        return known >= 0 ? known
                                : (known = donors(server, key, r, today));
                    }
                },
                needDonors);

        // The configured highest form binds the ladder here as well.
        String top = FighterConfig.highestForm(r.home);
        // Null means no rung opens now; nothing is changed and the reason is only logged.
        FormLadder.Rung got = FormLadder.step(r, today, m, top);
        if (got == null) {
            DMZSparking.LOGGER.info("[Fighters] {} broke through ({}) but no further form opens now "
                    + "({} held, highest allowed {}).", key, why, held.size(),
                    top.isEmpty() ? "none set" : top);
            return;
        }
        FighterPeople.happened(server, key, now(server), "form", got.id());
        DMZSparking.LOGGER.info("[Fighters] {} broke through ({}): {} level {} - "
                + "DragonMineZ unlocks {} (x{}, {}).",
                key, why, got.skill(), got.level(), got.id(),
                String.format(Locale.ROOT, "%.2f", got.factor()),
                got.gate());
    }

    /**
     * How many living Saiyan fighters this one has sparred with that hold a donor form;
     * 0 for a non-Saiyan or when the ritual config is not loaded.
     */
    static int donors(MinecraftServer server, String key, FighterRecord r, long today) {
        // Only Saiyans count donors; any other race has 0.
        if (!"saiyan".equals(r.race)) {
            return 0;
        }
        List<String> donorForms;
        try {
            // A null config throws here and is caught like an unloaded one, giving 0 donors.
            donorForms = GodRitualHelper.config().getDonorForms();
        } catch (RuntimeException notLoaded) {
            return 0;
        }
        int n = 0;
        // Only rivals already met count.
        for (String other : r.rivals.keySet()) {
            // The fighter itself and rivals no longer alive are skipped without reading their
            // records.
            FighterRecord o = other.equals(key)
                    || !FighterPeople.alive(server, other) ? null : record(server, other);
            if (o != null && "saiyan".equals(o.race)
                    && FormLadder.held(o, today).stream().anyMatch(donorForms::contains)) {
                n++;
            }
        }
        DMZSparking.LOGGER.info("[Fighters] {} has {} Saiyan fighters for a circle among the {} sparred.",
                key, n, r.rivals.size());
        return n;
    }

    // =====================================================================
    // The character sheet is earned from what was done with the body
    // =====================================================================

    /**
     * Fills in what a sheet still lacks: talent, starting power and home chunk.
     *
     * @return whether anything changed, so the caller writes once
     */
    static boolean prepare(MinecraftServer server, String key, FighterRecord r) {
        // Only missing fields are filled, so repeated calls are harmless and report no change.
        boolean changed = false;
        if (r.talent == null) {
            r.talent = KernRules.fromPotential(potential(server, key));
            changed = true;
        }
        if (r.startPower <= 0L) {
            r.startPower = power(server, key);
            changed = true;
        }
        // The home is where the fighter stands, unless it is out with a player.
        if (r.homeChunk == null) {
            Long chunk = FighterPeople.chunk(server, key);
            String world = FighterPeople.dimension(server, key);
            // The home is left unset while the fighter is with a player or its place is unknown,
            // and is filled on a later call.
            if (chunk != null && world != null && !FighterPeople.withPlayer(server, key)) {
                r.homeWorld = world;
                r.homeChunk = chunk;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Defeat as teacher: the warrior takes the winner's strongest stat as its lesson, counts
     * the lost fight, and is credited for it.
     */
    static void defeated(MinecraftServer server, String key, FighterRecord r,
                         int winnerStat, String by, FighterBody body) {
        // A new defeat replaces any earlier lesson.
        r.lesson = KernRules.lessonFrom(winnerStat);
        r.lessonsLost++;
        // A lesson taken during a form study is kept for that study.
        r.lessonInStudy = r.formTarget != null || r.lessonInStudy;
        FighterPeople.happened(server, key, now(server), "lektion_niederlage",
                by + ": " + r.lesson.name().toLowerCase(Locale.ROOT));
        // A balanced fighter that is no companion takes the lesson as its focus.
        if (r.focus == FighterRules.Focus.BALANCED && CompanionPeople.block(server, key) == null) {
            r.focus = r.lesson;
        }
        credit(server, key, r, body, 2400L, 2);
        DMZSparking.LOGGER.info("[Fighters] {} lost to {} and learnt {} (lesson {}).",
                key, by, r.lesson, r.lessonsLost);
    }

    /** The index of the player's strongest stat, or -1 when the player has no stats. */
    static int strongestStat(ServerPlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(stats -> {
                    int[] s = DmzStats.shown(stats);
                    // Without shown stats, the race's competition stat stands in for the strongest
                    // one.
                    return s == null ? DmzStats.competition(stats.getCharacter().getRaceName())
                            : DmzStats.strongestStat(s);
                })
                .orElse(-1);
    }

    // =====================================================================
    // Study: the form a fighter works toward, earned by time
    // =====================================================================

    /**
     * Studies toward the next form: picks a target rung the story allows, adds study points
     * for the given minutes, and unlocks the form once the study is complete.
     */
    static void study(MinecraftServer server, String key, FighterRecord r, int minutes, boolean master) {
        // A zero or negative minute count does nothing, as does any missing precondition for
        // forms.
        if (!FighterConfig.forms() || !FighterConfig.dmzStats() || r.stats == null || minutes <= 0) {
            return;
        }
        FighterRules.Rank needed = r.formSkills.isEmpty()
                ? FighterRules.Rank.VETERAN : FighterRules.Rank.MASTER;
        long today = now(server) / 24000L;
        // Study stops while the rank is too low or the newest form has not rested the configured
        // days.
        if (r.rank.ordinal() < needed.ordinal()
                || !FormLadder.rested(r.formSince.values(), today, FighterConfig.masteryDays())) {
            return;
        }
        Predicate<FormLadder.Rung> story = rung -> storyAllows(server, key, r, rung.group(), rung.id());
        String top = FighterConfig.highestForm(r.home);
        FormLadder.Rung target = r.formTarget == null ? null : FormLadder.rung(r.race, r.formTarget);
        // The target is checked again on every call, because the story gate can close it after it
        // was chosen.
        if (target == null || !story.test(target)) {
            FormLadder.Moment m = moment(server, key, r, today, false);
            FormLadder.Rung next = FormLadder.peek(r, today, m, top, story);
            // If a defeat lesson is being kept for this study, a rung gated on defeat may also be
            // chosen.
            if (next == null && r.lessonInStudy) {
                next = FormLadder.peek(r, today, moment(server, key, r, today, true), top, story);
            }
            if (next == null) {
                // With nothing to study, an old target and its points are dropped.
                if (r.formTarget != null) {
                    r.formTarget = null;
                    r.formPoints = 0;
                }
                return;
            }
            r.formTarget = next.id();
            // A new target always starts from zero points, so switching targets loses earlier
            // progress.
            r.formPoints = 0;
            r.lessonInStudy = false;
            FighterPeople.happened(server, key, now(server), "studium", next.id());
            DMZSparking.LOGGER.info("[Fighters] {} begins to study {} (requisite '{}').",
                    key, next.id(), FormLadder.requisite(r.race, next.id()));
            target = next;
        }
        KernRules.Study before = KernRules.stage(r.formPoints, true);
        // Capped well below int overflow.
        r.formPoints = Math.min(1073741823,
                r.formPoints + KernRules.studyPoints(minutes, r.talent, master || r.mentor != null));
        KernRules.Study after = KernRules.stage(r.formPoints, true);
        // The practice event fires only on the STUDY to PRACTICE crossing, not on later calls.
        if (after == KernRules.Study.PRACTICE && before == KernRules.Study.STUDY) {
            FighterPeople.happened(server, key, now(server), "praxis", target.id());
        }
        if (after != KernRules.Study.FREE) {
            return;
        }
        String id = target.id();
        // The step is limited to the studied rung. It is judged as a defeat when a lesson was kept
        // or the rung itself is gated on defeat.
        FormLadder.Rung got = FormLadder.step(r, today,
                moment(server, key, r, today, r.lessonInStudy || target.gate() == FormLadder.Gate.DEFEAT),
                top, rung -> rung.id().equals(id));
        // Target, points and kept lesson are reset whether or not the form was unlocked, so a
        // failed unlock means studying from zero.
        r.formTarget = null;
        r.formPoints = 0;
        r.lessonInStudy = false;
        if (got == null) {
            DMZSparking.LOGGER.info("[Fighters] {} studied {} to the end, but DragonMineZ does not "
                    + "unlock it now - studied anew later.", key, id);
            return;
        }
        FighterPeople.happened(server, key, now(server), "form", got.id());
        DMZSparking.LOGGER.info("[Fighters] {} freed {} by study: {} level {} (x{}, {}).",
                key, got.id(), got.skill(), got.level(),
                String.format(Locale.ROOT, "%.2f", got.factor()), got.gate());
    }

    /** The moment a form step is judged in; the donor count is taken only when asked. */
    private static FormLadder.Moment moment(MinecraftServer server, String key, FighterRecord r, long today,
            boolean defeat) {
        int needDonors;
        try {
            GeneralServerConfig.GodRitualConfig cfg = GodRitualHelper.config();
            needDonors = cfg == null ? Integer.MAX_VALUE : cfg.getRequiredDonors();
        } catch (RuntimeException notLoaded) {
            needDonors = Integer.MAX_VALUE;
        }
        long last = r.formSince.values().stream().mapToLong(Long::longValue).max().orElse(today);
        Set<String> held = FormLadder.held(r, today);
        boolean godKi = FormLadder.ladder(r.race).stream()
                .anyMatch(x -> "godforms".equals(x.skill()) && held.contains(x.id()));
        return new FormLadder.Moment(defeat ? FormLadder.Cause.DEFEAT : FormLadder.Cause.TRAINING,
                server.m_129783_().m_46941_() == 0, today - last, FighterConfig.masteryDays(), godKi,
                () -> donors(server, key, r, today), needDonors);
    }

    /**
     * Whether the story allows this form: judged by the online owner's quests and era, else by
     * the era last seen with the owner, else by the world's era.
     */
    static boolean storyAllows(MinecraftServer server, String key, FighterRecord r, String group, String id) {
        if (!FighterConfig.storyGate()) {
            return true;
        }
        CompanionRecord rec = Companions.recordOf(server, key);
        // owner is null when there is no companion record, no owner, or the lookup finds no
        // player.
        ServerPlayer owner = rec != null && rec.owner() != null ? server.m_6846_().m_11259_(rec.owner()) : null;
        Predicate<String> completed = null;
        Era reference;
        if (owner != null) {
            PlayerQuestData pqd = StatsProvider.get(StatsCapability.INSTANCE, owner)
                    .map(StatsData::getPlayerQuestData).orElse(null);
            // Without quest data, completed stays null and only the era judges the form.
            completed = pqd == null ? null : pqd::isQuestCompleted;
            reference = SagaEras.own(owner);
            // This changes r without writing it; the caller must store the record to keep the
            // remembered era.
            if (reference != r.ownerEra) {
                r.ownerEra = reference;
            }
        } else {
            // The remembered era counts only for a companion; otherwise the world's era is used.
            reference = rec != null && r.ownerEra != null ? r.ownerEra : worldEra(server);
        }
        return KernRules.storyAllows(FormLadder.requisite(r.race, id), group, completed, reference,
                SagaEras.openers());
    }

    /** Whether the fighter may use this form; unknown forms and old free forms always may. */
    static boolean usable(MinecraftServer server, String key, FighterRecord r, String id) {
        // Forms freed under the old rules skip the story gate entirely.
        if (r.oldFormsFree) {
            return true;
        }
        FormLadder.Rung rung = FormLadder.rung(r.race, id);
        // A form id missing from the race's ladder is always usable.
        return rung == null || storyAllows(server, key, r, rung.group(), id);
    }
}
