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
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.nornelio.dmzsparking.companion.CompanionBody;
import com.nornelio.dmzsparking.living.Growth;
import com.nornelio.dmzsparking.living.PuppetBody;
import com.nornelio.dmzsparking.origin.EarthLanding;
import com.nornelio.dmzsparking.origin.FrostPrologue;
import com.nornelio.dmzsparking.origin.NamekPrologue;
import com.nornelio.dmzsparking.origin.SaiyanPrologue;
import com.nornelio.dmzsparking.sparring.SparringStats;
import java.util.ArrayList;
import java.util.Collection;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import com.google.gson.JsonArray;
import com.nornelio.dmzsparking.entity.SparkingEntities;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import com.nornelio.dmzsparking.living.Spar;
import com.nornelio.dmzsparking.living.Village;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.init.entities.worldboss.WorldBossEntity;
import com.nornelio.dmzsparking.companion.CompanionRules;
import com.nornelio.dmzsparking.living.Interaction;
import com.nornelio.dmzsparking.living.ProtectedFigures;
import com.nornelio.dmzsparking.living.SagaResident;
import com.nornelio.dmzsparking.living.Techniques;
import com.nornelio.dmzsparking.meditation.Meditation;
import com.nornelio.dmzsparking.origin.SparPartner;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.CrossbowAttackMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraftforge.registries.ForgeRegistries;
import org.jetbrains.annotations.Nullable;
import com.nornelio.dmzsparking.battlepower.BattlePowerText;
import com.nornelio.dmzsparking.companion.Recruit;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import com.dragonminez.common.util.CuriosUtil;
import com.nornelio.dmzsparking.story.Present;
import com.google.gson.JsonElement;
import com.mojang.authlib.GameProfile;
import com.nornelio.dmzsparking.companion.StoryHelp;
import java.util.HashSet;
import java.util.LinkedHashMap;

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

    /**
     * Named fighters: their training, forms, bodies in the world and as companions,
     * and the server clock that places and removes their bodies.
     */

    //endregion

    //region focus

    /** The fighter's training focus, balanced when there is no record. */
    public static FighterRules.Focus focusOf(MinecraftServer server, String key) {
        FighterRecord r = record(server, key);
        return r == null ? FighterRules.Focus.BALANCED : r.focus;
    }

    /** Sets the training focus and saves it when it changed. */
    public static void setFocus(MinecraftServer server, String key, FighterRules.Focus focus) {
        FighterRecord r = record(server, key);
        if (r != null && r.focus != focus) {
            r.focus = focus;
            write(server, key, r);
            DMZSparking.LOGGER.info("[Fighters] {} now trains on {}.", key, focus);
        }
    }

    //endregion

    //region lessons

    /** A player teaches the fighter: records the master, counts lessons and notes the master's strongest stat. */
    public static void lesson(MinecraftServer server, String key, ServerPlayer master) {
        FighterRecord r = record(server, key);
        if (r == null) return;
        int top = StatsProvider.get(StatsCapability.INSTANCE, master)
                .map(stats -> {
                    int[] shown = DmzStats.shown(stats);
                    return shown == null ? -1 : strongest(shown);
                }).orElse(-1);
        // A missing master never equals the player's id, so a first lesson, or a change of master,
        // restarts the count at 1.
        boolean first = !master.m_20148_().equals(r.master);
        // Teaching by a player ends any mentor's hold on the fighter.
        if (r.mentor != null) Mentors.release(server, key, r, "player");

        r.master = master.m_20148_();
        r.masterName = master.m_36316_().getName();
        r.lessons = first ? 1 : r.lessons + 1;
        // When the master's stats cannot be read, the previous strongest stat stays.
        if (top >= 0) r.masterStat = top;

        long now = now(server);
        // floorDiv keeps negative game times on the earlier day. A day is 24000 ticks.
        long day = Math.floorDiv(now, 24_000L);
        // A lesson event is noted at most once per game day, except that a new master always gets
        // one.
        if (first || r.lessonDay != day) {
            r.lessonDay = day;
            FighterPeople.happened(server, key, now, "lektion", r.masterName);
        }
        write(server, key, r);
        DMZSparking.LOGGER.info("[Fighters] {} had lesson {} with master {} (strongest stat {}).",
                key, r.lessons, r.masterName, top >= 0 ? DmzStats.KEYS[top] : "unknown");
    }

    /**
     * Time spent together with the owner counts as a meditation event, at most
     * once per game day as far as FighterRules allows a bond today.
     */
    public static void bondTogether(MinecraftServer server, String key, ServerPlayer owner) {
        FighterRecord r = record(server, key);
        if (r == null) return;
        long today = now(server) / 24_000L;
        FighterRecord.Standing known = r.known(owner.m_20148_());
        // A player the fighter does not know yet bonds at once. A known one only bonds when
        // FighterRules allows it for today.
        if (known != null && !FighterRules.bondsToday(known.meditatedDay, today)) {
            return;
        }
        FighterRecord.Standing s = event(server, key, r, owner, FighterRules.Event.MEDITATION);
        // The day is set after the event, so the next call today is refused by bondsToday.
        s.meditatedDay = today;
        write(server, key, r);
        DMZSparking.LOGGER.info("[Fighters] {} spent time together with {} - standing {} ({}), next bond on day {}.",
                key, owner.m_36316_().getName(), s.value, FighterRules.stage(s.value), today + 1);
    }

    /** Index of the largest value, earlier wins ties; -1 for an empty array. */
    static int strongest(int[] v) {
        int best = -1;
        for (int i = 0; i < v.length; i++) {
            // The strict comparison keeps the earlier index on ties: [3, 7, 7] gives 1.
            if (best < 0 || v[i] > v[best]) best = i;
        }
        return best;
    }

    //endregion

    //region forms

    /**
     * The form the fighter shows while fighting, cached per game day; empty
     * outside a fight, with forms off or without form skills.
     */
    public static String shownForm(MinecraftServer server, String key, boolean fighting) {
        if (!fighting || !FighterConfig.forms()) return "";
        FighterRecord r = record(server, key);
        if (r == null || r.stats == null || (r.formSkills.isEmpty() && r.formSince.isEmpty())) return "";
        long today = now(server) / 24_000L;
        // Entries of earlier days can never match again because the day is in the key. Clearing on
        // a day change only keeps the map from growing.
        if (today != shownDay) { SHOWN_FORM.clear(); shownDay = today; }
        Era ref = r.ownerEra != null ? r.ownerEra : worldEra(server);
        // The day, form skills, reference era and old-forms flag are part of the cache key. Other
        // record changes within the same day, such as new stats, keep the cached form until one of
        // these changes.
        return SHOWN_FORM.computeIfAbsent(key + "|" + r.formSkills + "|" + today
                + "|" + ref + "|" + r.oldFormsFree,
                k -> FormLadder.shown(r, today,
                        id -> usable(server, key, r, id)));
    }

    //endregion

    //region bodies

    /** The power the fighter's current body shows in its form; the recorded power when no body is out. */
    public static long shownPower(MinecraftServer server, String key) {
        FighterBody b = body(key);
        // Bodies already removed from the world do not count. A fighter body is asked before a
        // companion body.
        if (b != null && !b.m_213877_())
            return bodyPower(server, key, b.puppetForm());
        CompanionBody c = Companions.bodyOf(server, Companions.recordOf(server, key));
        if (c != null && !c.m_213877_())
            return bodyPower(server, key, c.puppetForm());
        return power(server, key);
    }

    /** Fighting power in a form by DragonMineZ's form factor; the base power when untransformed. */
    public static long bodyPower(MinecraftServer server, String key, String form) {
        long base = power(server, key);
        if (form == null || form.isEmpty()) return base;
        FighterRecord r = record(server, key);
        return r == null ? base
                : DmzStats.inForm(base, DmzStats.formFactor(r.race, r.stats, form));
    }

    /** After a transformation: sets the body's battle power and rescales the body. */
    static void transformed(FighterBody body) {
        MinecraftServer server = body.m_20194_();
        String key = body.person();
        // Without a server or a person key the body is left as it is.
        FighterRecord r = server == null || key == null ? null : record(server, key);
        if (r == null) return;
        long fights = bodyPower(server, key, body.puppetForm());
        body.setBattlePower(BattlePowerApply.fieldValue(fights));
        // Not fresh: the body keeps its current health share.
        strengthen(body, fights, worldEra(server), r.homeAnchor, false);
        DMZSparking.LOGGER.info("[Fighters] {} {}: power {} -> {} (DragonMineZ' form factor).",
                key, body.puppetForm().isEmpty() ? "back to base" : "in " + body.puppetForm(),
                power(server, key), fights);
    }

    /** Sets health, melee and ki damage from the power; keeps the health share unless the body is fresh. */
    static void strengthen(FighterBody body, long power, Era world, long homeAnchor, boolean fresh) {
        double[] v = bodyOf(PowerScale.table(power), world, homeAnchor);
        // The share is read before the maximum changes. A body at 50 of 100 health scaled to 300
        // keeps half and gets 150. A fresh body, or one without positive maximum, starts full.
        float share = fresh || body.m_21233_() <= 0 ? 1 : body.m_21223_() / body.m_21233_();
        AttributeInstance health = body.m_21051_(Attributes.f_22276_);
        AttributeInstance melee = body.m_21051_(Attributes.f_22281_);
        if (health != null) health.m_22100_(v[0]);
        if (melee != null) melee.m_22100_(v[1]);
        body.kiDamage = (float) v[2];
        body.setKiBlastDamage((float) v[2]);
        // At least 1 health, so rescaling a body never kills it.
        body.m_21153_(Math.max(1, body.m_21233_() * share));
        DMZSparking.LOGGER.info("[Fighters] {} body from power {} (era {}, ceiling {}): {} hp, {} melee, {} ki.",
                body.person(), power, world, FighterRules.bodyCeiling(world, homeAnchor),
                Math.round(v[0]), String.format(Locale.ROOT, "%.1f", v[1]),
                String.format(Locale.ROOT, "%.1f", v[2]));
    }

    /**
     * Scales a companion body from the fighter's power. A fresh body takes the
     * stored health share, otherwise the current share is kept.
     */
    public static void companionBody(LivingEntity body, MinecraftServer server, String key, boolean fresh) {
        long power = bodyPower(server, key, body instanceof PuppetBody s ? s.puppetForm() : "");
        FighterRecord r = record(server, key);
        // Without a record the home anchor is 0.
        double[] v = bodyOf(PowerScale.table(power), worldEra(server), r == null ? 0 : r.homeAnchor);
        if (body instanceof DBSagasEntity saga) {
            saga.setKiBlastDamage((float) v[2]);
        }
        // A fresh body consumes the stored share; otherwise the current share is kept, full when
        // the maximum is not positive.
        float share = fresh ? takeHealth(server, key)
                : body.m_21233_() <= 0 ? 1 : body.m_21223_() / body.m_21233_();
        AttributeInstance health = body.m_21051_(Attributes.f_22276_);
        AttributeInstance melee = body.m_21051_(Attributes.f_22281_);
        if (health != null) health.m_22100_(v[0]);
        if (melee != null) melee.m_22100_(v[1]);
        body.m_21153_(Math.max(1, body.m_21233_() * share));
        DMZSparking.LOGGER.info("[Fighters] {} as a companion from power {}: {} hp, {} melee.",
                key, power, Math.round(v[0]), String.format(Locale.ROOT, "%.1f", v[1]));
    }

    /** Health, melee and ki damage for a power; without a ceiling they follow the sparring health. */
    static double[] bodyOf(long power, Era world, long homeAnchor) {
        if (!FighterConfig.noCeiling()) return FighterRules.body(power, world, homeAnchor);
        // Power is at least 1 and health at least 60. Melee is 4.14% and ki 3.86% of health, each
        // at least 6. Health 1000 gives 41.4 melee and 38.6 ki, while health 60 gives 6 for both.
        double health = Math.max(60D, SparringStats.health(Math.max(1L, power)));
        return new double[]{health, Math.max(6D, health * 0.0414D),
                Math.max(6D, health * 0.0386D)};
    }

    /** Stores a living fighter's health share with the time, for its next companion body. */
    public static void keepHealth(MinecraftServer server, String key, LivingEntity body) {
        // Only living bodies with a positive maximum are stored, which also avoids dividing by
        // zero.
        if (!FighterPeople.isFighter(server, key)
                || !body.m_6084_() || body.m_21233_() <= 0) return;
        CompoundTag v = CompanionPeople.values(server, key);
        v.m_128350_("lp_anteil", body.m_21223_() / body.m_21233_());
        v.m_128356_("lp_anteil_zeit", now(server));
        CompanionPeople.putValues(server, key, v);
    }

    /** Takes and clears the stored health share; none stored counts as full. */
    public static float takeHealth(MinecraftServer server, String key) {
        CompoundTag v = CompanionPeople.values(server, key);
        // Nothing stored counts as full health.
        if (!v.m_128441_("lp_anteil")) return 1f;
        float share = v.m_128457_("lp_anteil");
        long at = v.m_128454_("lp_anteil_zeit");
        // Removed on reading, so a stored share applies to one companion body only.
        v.m_128473_("lp_anteil");
        v.m_128473_("lp_anteil_zeit");
        CompanionPeople.putValues(server, key, v);
        return healthAfter(share, now(server) - at);
    }

    /** A stored share holds for one game day; after that, or with the time running backwards, health is full. */
    static float healthAfter(float share, long away) {
        // Exactly one day away still keeps the share, and the share is clamped to 0..1. A share of
        // 0.4 after 10000 ticks stays 0.4; after 30000 ticks it is 1.
        return away < 0 || away > 24_000L
                ? 1f : Math.max(0f, Math.min(1f, share));
    }

    /**
     * A fighter fell as a companion: the death is recorded with cause, place and
     * killer, the companion block is cleared and the fall is noted.
     */
    public static void fellAsCompanion(LivingEntity body, String key, DamageSource source) {
        MinecraftServer server = body.m_20194_();
        if (server == null) return;
        Entity killer = source.m_7639_();
        String by = killer == null ? "" : killer.m_7755_().getString();
        boolean ended = FighterPeople.died(server, key, now(server),
                server.m_129783_().m_46468_() / 24_000L, source.m_19385_(),
                body.m_9236_().m_46472_().m_135782_().toString(),
                body.m_20183_(), by, killer == null ? "" : killer.m_20148_().toString());
        CompanionPeople.putBlock(server, key, null);
        CompoundTag fell = new CompoundTag();
        fell.m_128356_("zeit", now(server));
        FighterPeople.putNamed(server, key, "begleiter_gefallen", fell);
        DMZSparking.LOGGER.info("[Fighters] {} fell as a companion at {} ({}{}){}.",
                key, body.m_20183_().m_123344_(), source.m_19385_(),
                by.isEmpty() ? "" : " by " + by,
                ended ? " - the record ends here" : "");
    }

    /**
     * Minutes a companion trained in the field: grows its power and, with
     * lessons on, lets it study. Returns the new power.
     */
    public static long companionTrained(MinecraftServer server, String key, long before, int minutes) {
        FighterRecord r = record(server, key);
        // Without a record or with no minutes, the power passed in is returned unchanged.
        if (r == null || minutes <= 0) return before;
        prepare(server, key, r);
        r.trainedMinutes += minutes;
        long after = KernRules.grow(before, minutes, 1, r.talent, Mentors.tempo(r), 25);
        grew(server, key, r, before, after, null);
        if (FighterConfig.lessons()) {
            study(server, key, r, minutes, false);
        }
        write(server, key, r);
        // The result is read back through power rather than taken from the grown value.
        return power(server, key);
    }

    /** Remembers the owner's saga era when it is known and has changed. */
    public static void noteOwnerEra(MinecraftServer server, String key, ServerPlayer owner) {
        FighterRecord r = owner == null ? null : record(server, key);
        Era own = owner == null ? null : SagaEras.own(owner);
        // Null and unknown eras never overwrite a remembered era.
        if (r != null && own != null && own != Era.UNKNOWN && own != r.ownerEra) {
            r.ownerEra = own;
            write(server, key, r);
        }
    }

    /** The power ceiling of a companion; its power when there is no record. */
    public static long companionCap(MinecraftServer server, String key) {
        FighterRecord r = record(server, key);
        long power = power(server, key);
        return r == null ? power : cap(server, key, r, power);
    }

    /** The power ceiling of a fighter; a fixed very high value when ceilings are off. */
    static long cap(MinecraftServer server, String key, FighterRecord r, long power) {
        // Without ceilings the cap is a fixed 10^18.
        if (FighterConfig.noCeiling()) return 1_000_000_000_000_000L;
        return FighterRules.cap(power,
                PowerScale.effective(r.anchor()),
                PowerScale.effective(FighterRules.anchor(worldEra(server))),
                potential(server, key));
    }

    //endregion

    //region growth

    /**
     * Catches up the growth for the time since the last reckoning, at most the
     * configured number of days; a full day away may bring a breakthrough.
     */
    static void reckon(MinecraftServer server, String key, FighterRecord r, FighterBody body) {
        long now = now(server);
        // Without an earlier reckoning nothing is caught up; the clock only starts.
        long from = r.reckoned == null ? now : r.reckoned;

        long before = power(server, key);
        boolean rival = r.players.values().stream().anyMatch(s -> s.rivalry.rematch());
        // Catch-up never covers more than the configured days, each of 24000 ticks.
        long most = FighterConfig.get(FighterConfig.CATCH_UP_DAYS) * 24_000L;
        long after = FighterConfig.noCeiling()
                ? KernRules.catchUp(before, now - from, most, rival, r.talent,
                        Mentors.tempo(r), 25)
                : FighterRules.catchUp(before, cap(server, key, r, before),
                        potential(server, key), now - from, most, Mentors.tempo(r), rival);

        if (FighterConfig.lessons()) {
            // Elapsed time is clamped to zero through the catch-up limit, so backwards time adds
            // nothing. A quarter of the minutes count: one day away is 24000 / 4 / 1200 = 5
            // minutes, and with tempo 150 that is 5 * 150 / 100 = 7 study minutes.
            long ticks = Math.max(0, Math.min(now - from, most));
            r.trainedMinutes += ticks / 4 / 1200L;
            study(server, key, r, (int) Math.min(Integer.MAX_VALUE,
                    ticks / 4 / 1200L * Mentors.tempo(r) / 100), false);
        }

        r.reckoned = now;
        grew(server, key, r, before, after, body);

        // A master's own training takes precedence, so at most one breakthrough comes from one
        // reckoning, and only after a full day away.
        if (r.rank == FighterRules.Rank.MASTER && now - from >= 24_000L) {
            breakthrough(server, key, r, "a master's days of training");
        } else if (r.mentor != null && FighterConfig.mentors()
                && now - from >= 24_000L) {
            breakthrough(server, key, r, "a master's lessons from " + r.mentor);
        }

        if (after != before) {
            DMZSparking.LOGGER.info("[Fighters] {} caught up {} ticks away{}: power {} -> {} (rank {}).",
                    key, now - from, rival ? " (training for a rematch)" : "",
                    before, after, r.rank);
        }
    }

    /** Grows the fighter for a slice of trained ticks with the given weight. */
    static void credit(MinecraftServer server, String key, FighterRecord r, FighterBody body,
                       long ticks, int weight) {
        // Slices too short for one tempo-scaled minute return before anything is counted and are
        // not carried over. 1199 ticks give 0 minutes, and so do 1200 ticks at tempo 50.
        int minutes = (int) Math.min(Integer.MAX_VALUE, ticks / 1200L * Mentors.tempo(r) / 100);
        if (minutes <= 0) return;
        long before = power(server, key);
        // Trained minutes count raw minutes without the tempo, while the ceiling path below grows
        // by tempo-scaled minutes.
        r.trainedMinutes += ticks / 1200L;
        long after = FighterConfig.noCeiling()
                ? KernRules.grow(before, (int) (ticks / 1200L), weight, r.talent,
                        Mentors.tempo(r), 25)
                : Growth.step(before, cap(server, key, r, before), minutes, weight,
                        potential(server, key));
        grew(server, key, r, before, after, body);
        if (FighterConfig.lessons()) {
            study(server, key, r, minutes * Math.max(1, weight), false);
        }
    }

    //endregion

    //region the server clock

    /**
     * Runs once a second: keeps or removes bodies, pairs fighters up, moves
     * journeys and mentors, places bodies near players and rolls for newcomers.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase, so the work runs once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        long now = now(server);
        // Game time on a multiple of 20 makes one run per second.
        if (now % 20L != 0L) return;

        // Bodies stay while a player is near and they are not with a player; otherwise they are taken away.
        boolean on = FighterConfig.enabled();
        // Iterates over a copy so bodies can be removed during the loop.
        for (FighterBody body : new ArrayList<>(ACTIVE.values())) {
            if (body.m_213877_()) {
                // Removes only while the key still maps to this very body, so a newer body under
                // the same key stays.
                ACTIVE.remove(body.person(), body);
            } else if (on && nearestPlayer(body) != null
                    && !FighterPeople.withPlayer(server, body.person())) {
                // Every ten seconds the body's state is written back.
                if (now % WRITE_EVERY == 0L) writeBack(body, false);
            } else {
                // Taken away when fighters are off, no player is near, or the fighter is with a
                // player.
                takeBody(body);
            }
        }

        // When fighters are off, the bodies are still cleared above before returning.
        if (!on) return;
        // Every ten seconds: fighters pair up.
        if (now % 200L == 0L) pairUp(server);

        // Once a minute: journeys and mentors.
        if (now % 1200L == 0L) {
            journeys(server);
            Mentors.look(server);
        }

        // Each player is checked for newcomers at the configured interval.
        long every = FighterConfig.get(FighterConfig.CHECK_SECONDS) * 20L;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Every two seconds: place bodies near the player.
            if (now % 40L == 0L) presence(player);
            // A player seen for the first time only gets a next-check time, without a roll.
            Long next = NEXT_CHECK.get(player.m_20148_());
            if (next == null || now >= next) {
                NEXT_CHECK.put(player.m_20148_(), now + every);
                // The first check of a player only starts the clock; later ones roll.
                if (next != null) newcomer(player, player.m_217043_().m_188503_(100));
            }
        }

        Rivals.tick(server, now);
        FighterLife.tick(server, now);
    }

    /** All bodies currently in the world. */
    static Collection<FighterBody> bodies() {
        return ACTIVE.values();
    }

    /** The fighter's body in the world, or null when there is none. */
    static FighterBody body(String key) {
        FighterBody b = key == null ? null : ACTIVE.get(key);
        return b != null && !b.m_213877_() ? b : null;
    }

    /** The nearest player within reach of the body, spectators excluded. */
    private static ServerPlayer nearestPlayer(FighterBody body) {
        // Search radius is at least 128 blocks, otherwise reach plus 32: reach 200 searches 232.
        Player p = body.m_9236_().m_45930_(body, Math.max(128.0, FighterConfig.presenceReach() + 32.0));
        return p instanceof ServerPlayer sp && !sp.m_5833_() ? sp : null;
    }

    /** Bodies in the player's level within 160 blocks on both axes. */
    static int nearby(ServerPlayer player) {
        int n = 0;
        for (FighterBody body : ACTIVE.values()) {
            // A square of 160 blocks on each axis, not a circle, and only in the player's level.
            if (body.m_9236_() == player.m_9236_() && !body.m_213877_()
                    && Math.abs(body.m_20185_() - player.m_20185_()) <= 160.0
                    && Math.abs(body.m_20189_() - player.m_20189_()) <= 160.0) {
                n++;
            }
        }
        return n;
    }

    /** Places bodies and forces a newcomer check; returns what both did. */
    static String encounter(ServerPlayer player) {
        String set = presence(player);
        // A roll of -1 is passed to force the newcomer check.
        return set + "; " + newcomer(player, -1);
    }

    /** Places the bodies of fighters whose places lie near the player; returns what happened. */
    static String presence(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        ServerLevel level = player.m_284548_();
        String world = level.m_46472_().m_135782_().toString();
        int reach = FighterConfig.presenceReach();
        if (!FighterConfig.enabled() || !PLANETS.containsKey(world)
                || !FighterConfig.planet(world)
                || reach <= 0 || !player.m_6084_() || player.m_5833_()) {
            return "no bodies here";
        }
        // Off the overworld, no bodies while one of the prologues runs for the player.
        if (!"minecraft:overworld".equals(world) && (SaiyanPrologue.runs(player)
                || NamekPrologue.runs(player) || FrostPrologue.runs(player))) {
            return "a prologue runs";
        }

        int cap = FighterConfig.get(FighterConfig.NEARBY_CAP);
        List<String> set = new ArrayList<>();
        for (String key : FighterPeople.keys(server)) {
            // Fighters already placed, dead, not met in this dimension or with a player are
            // skipped.
            if (ACTIVE.containsKey(key) || !FighterPeople.alive(server, key)
                    || !FighterRules.metHere(
                    FighterPeople.dimension(server, key), world)
                    || FighterPeople.withPlayer(server, key)) continue;
            Long chunk = FighterPeople.chunk(server, key);
            if (chunk == null) continue;
            ChunkPos c = new ChunkPos(chunk);
            double dx = c.m_151390_() + 0.5 - player.m_20185_();
            double dz = c.m_151393_() + 0.5 - player.m_20189_();
            // Horizontal distance only, from the chunk's middle block.
            double d = Math.sqrt(dx * dx + dz * dz);

            // The middle of the fighter's chunk at the player's height; whether it counts depends on
            // distance, loading and how many bodies are already near.
            BlockPos centre = new BlockPos(c.m_151390_(), (int) player.m_20186_(), c.m_151393_());
            // Whether the centre position counts is only asked when the chunk is loaded.
            boolean loaded = level.m_7232_(c.f_45578_, c.f_45579_);
            if (!KernRules.present(d, reach, loaded, loaded && level.m_143340_(centre),
                    nearby(player), cap)) continue;

            EarthLanding.Spot spot = EarthLanding.nearestIn(level, player, centre, 6, true, Set.of(chunk));
            // A fighter without a landing spot, or whose spawn fails, is not listed.
            if (spot.at() == null || !spawn(server, level, key, spot, player)) continue;
            set.add(key);
        }
        return set.isEmpty() ? "nobody's place near" : "set " + set + " at their places";
    }

    //endregion



    // ---- newcomers --------------------------------------------------------

    static String newcomer(ServerPlayer player, int roll) {
        MinecraftServer server = player.f_8924_;
        ServerLevel level = player.m_284548_();
        String world = level.m_46472_().m_135782_().toString();
        if (!com.nornelio.dmzsparking.fighter.FighterConfig.enabled() || !PLANETS.containsKey(world)
                || !com.nornelio.dmzsparking.fighter.FighterConfig.planet(world)
                || !player.m_6084_() || player.m_5833_()) return "no newcomers here";
        // off Earth no newcomer comes while a prologue runs
        if (!"minecraft:overworld".equals(world)
                && (com.nornelio.dmzsparking.origin.SaiyanPrologue.runs(player)
                || com.nornelio.dmzsparking.origin.NamekPrologue.runs(player)
                || com.nornelio.dmzsparking.origin.FrostPrologue.runs(player))) return "a prologue runs";
        // only the living met here are counted, and those within 256 chunks as near
        int living = 0, near = 0;
        // The counts below drive KernRules.newcomer, and the returned text explains the outcome.
        net.minecraft.world.level.ChunkPos at = player.m_146902_();
        for (String key : FighterPeople.keys(server)) {
            if (!FighterPeople.alive(server, key)) continue;
            if (!com.nornelio.dmzsparking.fighter.FighterRules.metHere(
                    FighterPeople.dimension(server, key), world)) continue;
            living++;
            Long chunk = FighterPeople.chunk(server, key);
            if (chunk != null && distance(at,
                    new net.minecraft.world.level.ChunkPos(chunk)) <= 256) near++;
        }
        // a negative roll rolls 0 against a chance of 100
        if (!com.nornelio.dmzsparking.fighter.KernRules.newcomer(living, com.nornelio.dmzsparking.fighter.FighterConfig.stock(world), near, roll < 0 ? 0 : roll,
                roll < 0 ? 100 : com.nornelio.dmzsparking.fighter.FighterConfig.get(com.nornelio.dmzsparking.fighter.FighterConfig.CHANCE)))
            return "no newcomer (" + living + " living of "
                    + com.nornelio.dmzsparking.fighter.FighterConfig.stock(world) + ", " + near + " near)";
        // the newcomer's home lies away from the player
        EarthLanding.Spot spot = homeSpot(level, player);
        // A null spot means none of the four tries found a loaded chunk.
        if (spot == null || spot.at() == null) return "no safe ground for a home in loaded chunks";
        // off Earth a home may not lie among a settlement's people
        if (!"minecraft:overworld".equals(world) && settled(level, spot.at()))
            return "a settlement's people near " + BlockPos.m_274446_(spot.at()).m_123344_();
        // The person is created without a body and is announced to Rivals with this player.
        String key = generate(server, level, spot.at());
        if (key == null) return "the data cannot make a fighter";
        com.nornelio.dmzsparking.fighter.Rivals.newcomer(server, key, player);
        DMZSparking.LOGGER.info("[Fighters] {} settles at {} in {}: {}", key,
                BlockPos.m_274446_(spot.at()).m_123344_(), world, spot.line());
        return "newcomer " + key + " settles at " + BlockPos.m_274446_(spot.at()).m_123344_();
    }

    /** A home for a newcomer in loaded chunks 100 to 140 blocks from the player, four tries at most. */
    static EarthLanding.Spot homeSpot(ServerLevel level, ServerPlayer player) {
        EarthLanding.Spot last = null;
        for (int i = 0; i < 4; i++) {
            double angle = player.m_217043_().m_188500_() * Math.PI * 2;
            // A distance of 100 plus 0 to 40 gives 100 to 140 blocks.
            int dist = 100 + player.m_217043_().m_188503_(41);
            BlockPos centre = BlockPos.m_274561_(
                    player.m_20185_() + Math.cos(angle) * dist, player.m_20186_(),
                    player.m_20189_() + Math.sin(angle) * dist);
            java.util.Set<Long> loaded = new java.util.HashSet<>();
            for (var chunk : com.nornelio.dmzsparking.story.Arrival.discChunks(java.util.List.of(centre), 6))
                if (level.m_7232_(chunk.f_45578_, chunk.f_45579_)) loaded.add(chunk.m_45588_());
            // A try whose disc has no loaded chunk is skipped.
            if (loaded.isEmpty()) continue;
            last = EarthLanding.nearestIn(level, player, centre, 6, true, loaded);
            if (last.at() != null) return last;
        }
        // This may be a spot without a position, or null when every try was skipped.
        return last;
    }

    /** Ground 24 to 40 blocks from the player, four tries at most. */
    static EarthLanding.Spot spot(ServerLevel level, ServerPlayer player) {
        EarthLanding.Spot last = null;
        for (int i = 0; i < 4; i++) {
            double angle = player.m_217043_().m_188500_() * Math.PI * 2;
            int dist = 24 + player.m_217043_().m_188503_(17);
            BlockPos centre = BlockPos.m_274561_(
                    player.m_20185_() + Math.cos(angle) * dist, player.m_20186_(),
                    player.m_20189_() + Math.sin(angle) * dist);
            java.util.Set<Long> loaded = new java.util.HashSet<>();
            for (var chunk : com.nornelio.dmzsparking.story.Arrival.discChunks(java.util.List.of(centre), 6))
                if (level.m_7232_(chunk.f_45578_, chunk.f_45579_)) loaded.add(chunk.m_45588_());
            if (loaded.isEmpty()) continue;
            last = EarthLanding.nearestIn(level, player, centre, 6, true, loaded);
            // A spot is kept only when it has a position and the level check on its block passes.
            if (last.at() == null || !level.m_143340_(
                    BlockPos.m_274446_(last.at()))) continue;
            return last;
        }
        // The last line is kept with no position so the reason can still be read. The result is
        // null when no try had loaded chunks.
        return last == null ? null : new EarthLanding.Spot(null, last.line());
    }

    /** Whether residents, Namek villagers or warriors or quest NPCs are within 48 blocks (24 up or down) of the spot. */
    static boolean settled(ServerLevel level, Vec3 at) {
        // The box grows from a single point: 48 blocks each way horizontally, 24 vertically.
        return !level.m_6443_(Entity.class,
                new net.minecraft.world.phys.AABB(at, at).m_82377_(48, 24, 48),
                e -> e.m_19880_().contains("dmzsparking.resident")
                        || e instanceof com.dragonminez.common.init.entities.namek.NamekVillagerEntity
                        || e instanceof com.dragonminez.common.init.entities.namek.NamekWarriorEntity
                        || e instanceof com.dragonminez.common.init.entities.questnpc.QuestNPCEntity)
                .isEmpty();
    }

    /**
     * Bring a person into being at the spot: a fresh record, a rolled race, name, look and
     * style, without a body. Returns the new key, or null.
     */
    static String generate(MinecraftServer server, ServerLevel level, Vec3 at) {
        String world = level.m_46472_().m_135782_().toString();
        JsonObject d = data(world);
        if (!d.has("aussehen") || !d.has("namen")) return null;
        // a fresh key, and the names the fighters already carry
        List<String> keys = FighterPeople.keys(server);
        int n = 0;
        java.util.Set<String> taken = new java.util.HashSet<>();
        for (String k : keys) {
            // The number after the first colon counts. A key without a number adds nothing to the
            // count, but its name still counts as taken.
            try { n = Math.max(n, Integer.parseInt(k.substring(k.indexOf(':') + 1))); }
            catch (NumberFormatException ignored) {}
            taken.add(name(server, k));
        }
        // The key is one above the highest number, so kaempfer:3 and kaempfer:9 give kaempfer:10.
        // Gaps are never filled.
        String key = "kaempfer:" + (n + 1);
        // The random is seeded from the level seed and the new key, so every roll below depends on
        // the order of the draws from r. Adding, removing or reordering a draw changes every later
        // roll.
        java.util.SplittableRandom r =
                new java.util.SplittableRandom(level.m_7328_() * 31L + key.hashCode());
        String race = roll(r, d.getAsJsonObject("rassen"));
        JsonArray pool = d.getAsJsonObject("namen").getAsJsonArray(race);
        // With no pool the bound is 1, so the start is 0 and nameFrom gives "Fighter".
        String name = nameFrom(pool, taken,
                r.nextInt(Math.max(1, pool == null ? 1 : pool.size())));
        // the look is rolled once, here, and kept with the person
        long seed = r.nextLong();
        com.nornelio.dmzsparking.living.SaiyanLook look =
                com.nornelio.dmzsparking.fighter.FighterLooks.roll(seed, d, race);
        FighterRules.Style style = FighterRules.Style.values()[
                r.nextInt(FighterRules.Style.values().length)];
        Era era = worldEra(server);
        long now = now(server);
        // off Earth the planet's strength range shapes the start
        long[] range = "minecraft:overworld".equals(world)
                ? null : FighterPeople.planetStrength(world);
        // On Earth both bounds are 0.
        long from = range == null ? 0 : range[0], to = range == null ? 0 : range[1];
        net.minecraft.nbt.CompoundTag values = new net.minecraft.nbt.CompoundTag();
        values.m_128356_("kampfkraft",
                PowerScale.effective(
                        com.nornelio.dmzsparking.fighter.FighterRules.startPower(era,
                        from, to, r.nextInt(1000))));
        // The potential lies between 600 and 1400.
        values.m_128405_("potenzial", 600 + r.nextInt(801));
        // the planet's anchor is kept only where it lies above the era's
        long homeAnchor = com.nornelio.dmzsparking.fighter.FighterRules.homeAnchor(from, to)
                > com.nornelio.dmzsparking.fighter.FighterRules.anchor(era)
                ? com.nornelio.dmzsparking.fighter.FighterRules.homeAnchor(from, to) : 0;
        FighterRecord rec = FighterRecord.born(race, style, era, now, world,
                homeAnchor);
        rec.talent = com.nornelio.dmzsparking.fighter.KernRules.rollTalent(r.nextInt(1000),
                com.nornelio.dmzsparking.fighter.FighterConfig.talentWeights());
        rec.homeWorld = level.m_46472_().m_135782_().toString();
        rec.homeChunk = new net.minecraft.world.level.ChunkPos(BlockPos.m_274446_(at)).m_45588_();
        // without a ceiling the talent sets the start power
        if (com.nornelio.dmzsparking.fighter.FighterConfig.noCeiling())
            values.m_128356_("kampfkraft", PowerScale.effective(
                    com.nornelio.dmzsparking.fighter.KernRules.talentStart(
                    Math.max(com.nornelio.dmzsparking.fighter.FighterRules.anchor(era),
                    com.nornelio.dmzsparking.fighter.FighterRules.homeAnchor(from, to)), rec.talent)));
        // The start power is read after the talent may have replaced it.
        rec.startPower = values.m_128454_("kampfkraft");
        if (!FighterPeople.create(server, key, name, look,
                level.m_46472_().m_135782_().toString(),
                new net.minecraft.world.level.ChunkPos(BlockPos.m_274446_(at)).m_45588_(),
                rec.save(), values, now)) return null;
        DMZSparking.LOGGER.info("[Fighters] new fighter {} '{}' of {}: {}, {}, born in {}, planet anchor {}, power {}, potential {} - {}.",
                key, name, world, race, style,
                era, homeAnchor, values.m_128454_("kampfkraft"),
                values.m_128451_("potenzial"), look.describe());
        return key;
    }

    private static String roll(java.util.SplittableRandom r, JsonObject shares) {
        // Weighted pick in which negative shares count as zero. With human 3 and saiyan 1, a pick
        // of 0 to 2 gives human and 3 gives saiyan.
        int total = 0;
        for (var e : shares.entrySet()) total += Math.max(0, e.getValue().getAsInt());
        int pick = r.nextInt(Math.max(1, total));
        for (var e : shares.entrySet()) {
            pick -= Math.max(0, e.getValue().getAsInt());
            if (pick < 0) return e.getKey();
        }
        // This is reached only when every share is zero or none is given.
        return "human";
    }

    /**
     * The first name from the pool, starting at start, that no one carries yet; once every
     * name is taken the names come again with a Roman numeral.
     */
    static String nameFrom(JsonArray pool, java.util.Set<String> taken, int start) {
        if (pool == null || pool.isEmpty()) return "Fighter";
        // the whole pool is tried in each round before the next numeral
        for (int round = 1; round < 100; round++)
            for (int i = 0; i < pool.size(); i++) {
                // The pool is walked from start and wraps round its end.
                String base = pool.get((start + i) % pool.size()).getAsString();
                String name = round == 1 ? base : base + " " + toRoman(round);
                if (!taken.contains(name)) return name;
            }
        // After 99 rounds the name at start is returned even though it is taken.
        return pool.get(start % pool.size()).getAsString();
    }

    private static String toRoman(int n) {
        // Round 1 carries no numeral, so "I" is never used. Numbers past 10 are written in digits.
        String[] r = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
        return n < r.length ? r[n] : String.valueOf(n);
    }

    // ---- spawning and the world around the body --------------------------

    static boolean spawn(MinecraftServer server, ServerLevel level,
            String key, EarthLanding.Spot spot, ServerPlayer player) {
        FighterRecord r = record(server, key);
        // Only one body per person: a key already in ACTIVE is never spawned again.
        if (r == null || ACTIVE.containsKey(key)) return false;
        if (!FighterPeople.alive(server, key)) return false;
        if (FighterPeople.withPlayer(server, key)) return false;
        if (!KanonCast.maySet(level, key, spot.at())) return false;
        FighterBody body = SparkingEntities.FIGHTER.get().m_20615_(level);
        if (body == null) return false;
        prepare(server, key, r);
        reckon(server, key, r, body);
        // The record is settled and written before the body is built from it.
        r.placeTo = null; FighterTechniques.complete(r);
        write(server, key, r);
        body.bind(key);
        body.dress(CompanionPeople.look(server, key),
                name(server, key), r.race);
        body.known = List.copyOf(r.techniques);
        body.rank = r.rank;
        body.setBattlePower(com.nornelio.dmzsparking.battlepower.BattlePowerApply.fieldValue(
                power(server, key)));
        strengthen(body, power(server, key), worldEra(server), r.homeAnchor, true);
        // the body keeps the share of health the person had
        body.m_21153_(Math.max(1, body.m_21233_() * takeHealth(server, key)));
        body.m_7678_(spot.at().f_82479_, spot.at().f_82480_, spot.at().f_82481_,
                level.m_213780_().m_188501_() * 360, 0);
        // The body goes into ACTIVE before it joins the level, because onJoin cancels any fighter
        // body that is not the one mapped there. On failure it is removed only if it is still this
        // body.
        ACTIVE.put(key, body);
        if (!level.m_7967_(body)) { ACTIVE.remove(key, body); return false; }
        FighterPeople.at(server, key, level.m_46472_().m_135782_().toString(),
                new net.minecraft.world.level.ChunkPos(body.m_20183_()).m_45588_());
        DMZSparking.LOGGER.info("[Fighters] {} '{}' set near {}{}: {}",
                key, name(server, key), player.m_36316_().getName(),
                body.seek != null ? " (comes to him)" : "", spot.line());
        // a mentor or student comes along, beside this body, while the nearby cap allows
        String partner = !com.nornelio.dmzsparking.fighter.FighterConfig.mentors() ? null : r.mentor != null ? r.mentor : r.student;
        if (partner != null && !ACTIVE.containsKey(partner)
                && FighterRules.metHere(
                        FighterPeople.dimension(server, partner), level.m_46472_().m_135782_().toString())
                && com.nornelio.dmzsparking.fighter.FighterRules.mayAddBody(nearby(player),
                        com.nornelio.dmzsparking.fighter.FighterConfig.get(com.nornelio.dmzsparking.fighter.FighterConfig.NEARBY_CAP))) {
            // The partner is placed three blocks along x.
            BlockPos next = BlockPos.m_274446_(spot.at()).m_7918_(3, 0, 0);
            net.minecraft.world.level.ChunkPos nextChunk =
                    new net.minecraft.world.level.ChunkPos(next);
            // The partner's spot is searched only in that one chunk, and only when it is loaded.
            // Otherwise the partner shares this spot.
            EarthLanding.Spot beside = level.m_7232_(nextChunk.f_45578_, nextChunk.f_45579_)
                    ? EarthLanding.nearestIn(level, player, next, 4, true,
                            java.util.Set.of(nextChunk.m_45588_()))
                    : spot;
            // The partner's own spawn may bring its partner in turn. The ACTIVE check stops it
            // from coming back to a key already spawned, and the nearby cap limits the chain. The
            // partner's result is not checked.
            spawn(server, level, partner, beside.at() != null ? beside : spot, player);
        }
        return true;
    }

    /**
     * A fighter body may join a level only as the one active body of a living person who is
     * not with a player; any other is cancelled.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof FighterBody body) || event.getLevel().m_5776_()) return;
        String key = body.person();
        MinecraftServer server = event.getLevel().m_7654_();
        if (key != null && ACTIVE.get(key) == body && server != null
                && FighterPeople.alive(server, key) && !FighterPeople.withPlayer(server, key)) return;
        // A cancelled body is marked as removed here, so leaving writes nothing back for it.
        body.ownRemoval = true;
        event.setCanceled(true);
        com.nornelio.dmzsparking.DMZSparking.LOGGER.info("[Fighters] a body of {} was taken away "
                + "the moment it joined - not the one body of a living person.", key);
    }


    static void writeBack(FighterBody body, boolean leaving) {
        MinecraftServer server = body.m_20194_();
        String key = body.person();
        // Nothing is written for a person who is no longer alive.
        if (server == null || key == null || !FighterPeople.alive(server, key)) return;
        FighterPeople.at(server, key, body.m_9236_().m_46472_().m_135782_().toString(),
                new net.minecraft.world.level.ChunkPos(body.m_20183_()).m_45588_());
        FighterRecord r = record(server, key);
        if (r == null) return;
        // whole minutes of training are credited, the rest stays on the body
        int ticks = body.trained; body.trained = ticks % 1200;
        credit(server, key, r, body, ticks - body.trained, 1);
        if (leaving) {
            // those it met remember it as it is now
            long p = power(server, key);
            for (UUID id : body.met) {
                FighterRecord.Standing s = r.known(id);
                if (s != null) { s.powerThen = p; s.rankThen = r.rank;
                    s.techniquesThen = r.techniques.size(); }
            }
        }
        write(server, key, r);
    }

    static void takeBody(FighterBody body) {
        if (body.m_20194_() != null && body.person() != null)
            keepHealth(body.m_20194_(), body.person(), body);
        // The health is kept first, then the rest of the state is written, unless this class
        // already removed the body.
        if (!body.ownRemoval) writeBack(body, true);
        // Marking the body before discarding it stops left(), when the removal reaches it, from
        // writing the state a second time.
        body.ownRemoval = true;
        ACTIVE.remove(body.person(), body);
        body.m_146870_();
    }

    /**
     * The body left the world: it is no longer the active one, and unless it was removed by
     * this class its state is written back once.
     */
    static void left(FighterBody body, Entity.RemovalReason reason) {
        String key = body.person();
        // The two-argument remove leaves a newer body of the same person mapped.
        if (key != null) ACTIVE.remove(key, body);
        if (body.ownRemoval || key == null) return;
        writeBack(body, true);
        body.ownRemoval = true;
    }

    /**
     * The body died. Where the death ends the person's record, the fall is logged, a
     * companion block is cleared and the players nearby who knew the fighter are told.
     */
    static void died(FighterBody body, DamageSource source) {
        MinecraftServer server = body.m_20194_();
        String key = body.person();
        // This is set before any early return, so the later call to left() never writes this body
        // back.
        body.ownRemoval = true;        // left() writes nothing back for this body
        if (server == null || key == null) return;
        ACTIVE.remove(key, body);
        Entity killer = source.m_7639_();
        String by = killer == null ? "" : killer.m_7755_().getString();
        // The game time is divided by 24000 to give whole days.
        boolean ended = FighterPeople.died(server, key, now(server),
                server.m_129783_().m_46468_() / 24000, source.m_19385_(),
                body.m_9236_().m_46472_().m_135782_().toString(), body.m_20183_(),
                by, killer == null ? "" : killer.m_20148_().toString());
        // When the record does not end, the body is only dropped from ACTIVE and nothing is
        // announced.
        if (!ended) return;
        DMZSparking.LOGGER.info("[Fighters] {} '{}' fell at {} ({}{}) - the record ends here.",
                key, name(server, key), body.m_20183_().m_123344_(),
                source.m_19385_(), by.isEmpty() ? "" : " by " + by);
        FighterLife.fell(server, key, by);
        // a companion's block goes with the death
        if (CompanionPeople.block(server, key) != null) {
            CompanionPeople.putBlock(server, key, null);
            DMZSparking.LOGGER.info("[Fighters] {} was a player's companion at home - the "
                    + "companion block goes with the death.", key);
        }
        // players within 64 blocks who knew the fighter hear of it
        FighterRecord r = record(server, key);
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // 4096 is 64 squared, a range of 64 blocks.
            if (r != null && r.known(p.m_20148_()) != null
                    && p.m_9236_() == body.m_9236_() && p.m_20280_(body) <= 4096.0)
                p.m_213846_(Component.m_237110_("chat.dmzsparking.fighter.fallen",
                                body.m_5446_())
                        .m_130940_(ChatFormatting.GRAY));
        }
    }

    /**
     * The body was knocked out: the person lives on, learns from the defeat, and the body
     * is taken from the world.
     */
    static void knockedOut(FighterBody body, DamageSource source) {
        MinecraftServer server = body.m_20194_();
        String key = body.person();
        if (server == null || key == null) return;
        // the person keeps five percent of its health
        body.m_21153_(Math.max(1, body.m_21233_() * 0.05f));
        Entity killer = source.m_7639_();
        FighterPeople.happened(server, key, now(server), "niederlage",
                killer == null ? source.m_19385_() : killer.m_7755_().getString());
        FighterRecord r = record(server, key);
        if (r != null) {
            // A killer that is not a player gives -1 as its strongest stat.
            if (com.nornelio.dmzsparking.fighter.FighterConfig.lessons()) defeated(server, key, r,
                    killer instanceof ServerPlayer p ? strongestStat(p) : -1,
                    killer == null ? source.m_19385_() : killer.m_7755_().getString(), body);
            else breakthrough(server, key, r, "knocked out");
            write(server, key, r);
        }
        // players within 64 blocks who knew the fighter hear of it
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (r != null && r.known(p.m_20148_()) != null
                    && p.m_9236_() == body.m_9236_() && p.m_20280_(body) <= 4096.0)
                p.m_213846_(Component.m_237110_("chat.dmzsparking.fighter.knocked_out",
                    body.m_5446_()).m_130940_(ChatFormatting.GRAY));
        }
        DMZSparking.LOGGER.info("[Fighters] {} knocked out at {} ({}) - death is KNOCKOUT, the person lives on.",
                key, body.m_20183_().m_123344_(), source.m_19385_());
        takeBody(body);
    }
    /**
     * The fighters: people of the world who train, walk, travel and spar on their own.
     */

    /** Journeys and walks of fighters that are not out in the world: checked once a day. */
    static void journeys(MinecraftServer server) {
        long now = now(server);
        // floorDiv keeps negative times on the earlier day. For example, tick 50000 is day 2.
        long day = Math.floorDiv(now, 24000L);
        // The whole pass runs at most once per day number. Later calls on the same day return
        // here.
        if (day == journeyDay) {
            return;
        }
        journeyDay = day;

        // Only when fighters travel on their own do they set off to other worlds by themselves.
        boolean own = FighterConfig.travel() == FighterConfig.Travel.ON_THEIR_OWN;
        java.util.List<String> planets = new ArrayList<>();
        for (String w : PLANETS.keySet()) {
            if (FighterConfig.planet(w)) {
                planets.add(w);
            }
        }
        // Sorted so that FighterRules.journey sees the same list every time. The iteration order
        // of Map.of is unspecified.
        java.util.Collections.sort(planets);
        // How many walks set off in each world today.
        java.util.Map<String, Integer> walksToday = new java.util.HashMap<>();

        for (String key : FighterPeople.keys(server)) {
            // Active fighters are moved by their bodies, not by this pass.
            if (!FighterPeople.alive(server, key) || ACTIVE.containsKey(key)) {
                continue; // dead, or out in the world right now
            }
            FighterRecord r = record(server, key);
            if (r == null) {
                continue;
            }

            if (FighterPeople.withPlayer(server, key)) {
                // Cleared so they are not "brought back" from a stay once they leave the player.
                if (!r.stay.isEmpty()) {
                    // Travelling with a player: a journey of their own is called off.
                    r.stay = "";
                    r.stayFrom = "";
                    r.stayUntil = 0L;
                    write(server, key, r);
                }
                continue; // they go where the player goes
            }

            // Where they are now; without a known world, at home.
            String here = FighterPeople.dimension(server, key);
            if (here == null) {
                here = r.home;
            }
            // May be null. Then there is no walk, and a return or journey places them at chunk 0.
            Long chunk = FighterPeople.chunk(server, key);

            // a walk under way or just begun takes up the day
            if (walked(server, key, r, here, chunk, now, day, walksToday)) {
                continue;
            }

            if (!r.stay.isEmpty()) {
                // When fighters do not travel on their own, any stay ends on the next pass,
                // whatever stayUntil says.
                if (own && now < r.stayUntil) {
                    continue; // still away on their own journey
                }
                // An empty stayFrom sends them home.
                String back = r.stayFrom.isEmpty() ? r.home : r.stayFrom;
                FighterPeople.at(server, key, back, chunk == null ? 0L : chunk);
                FighterPeople.happened(server, key, now, "heim", r.stay + " -> " + back);
                DMZSparking.LOGGER.info("[Fighters] {} came back from {} to {}.", key, r.stay, back);
                r.stay = "";
                r.stayFrom = "";
                r.stayUntil = 0L;
                write(server, key, r);
                continue;
            }

            // Journeys start only when fighters travel on their own.
            String to = own ? FighterRules.journey(key, day, here, planets) : null;
            if (to == null) {
                continue; // staying where they are today
            }
            r.stayFrom = here;
            r.stay = to;
            // For example, 3 days from tick 100000 gives stayUntil 172000.
            r.stayUntil = now + FighterRules.journeyDays(key, day) * 24000L;
            FighterPeople.at(server, key, to, chunk == null ? 0L : chunk);
            FighterPeople.happened(server, key, now, "reise", here + " -> " + to);
            write(server, key, r);
            DMZSparking.LOGGER.info("[Fighters] {} set off from {} to {} until day {}.",
                    key, here, to, r.stayUntil / 24000L);
        }
    }

    /**
     * A walk within one world: back to the home chunk, or out to a settled place some way off.
     *
     * @return {@code true} while a walk is under way or has just begun.
     */
    private static boolean walked(MinecraftServer server, String key, FighterRecord r, String here,
            Long chunk, long now, long day, java.util.Map<String, Integer> walksToday) {
        // A non-null placeTo marks a walk under way. Even on the arrival pass it returns true, so
        // that day is used up.
        if (r.placeTo != null) {
            if (now >= r.placeAt) {
                // arrived
                FighterPeople.at(server, key, here, r.placeTo);
                FighterPeople.happened(server, key, now, "angekommen", place(here, r.placeTo));
                DMZSparking.LOGGER.info("[Fighters] {} arrived at {} ({}).",
                        key, place(here, r.placeTo), here);
                r.placeTo = null;
                write(server, key, r);
            }
            return true; // still under way
        }
        // Away on a journey, or nowhere known: no walk
        if (!r.stay.isEmpty() || chunk == null) {
            return false;
        }
        // The walk home needs the home world and a different chunk. It does not count toward the
        // cap of eight.
        if (r.homeChunk != null && here.equals(r.homeWorld)
                && chunk.longValue() != r.homeChunk.longValue()) {
            r.placeFrom = chunk;
            r.placeTo = r.homeChunk;
            r.placeAt = now + FighterRules.walkTicks(distance(
                    new ChunkPos(chunk), new ChunkPos(r.homeChunk)));
            FighterPeople.happened(server, key, now, "heimweg", place(here, r.homeChunk));
            write(server, key, r);
            return true;
        }
        // Not away from home: maybe go exploring a settled place.
        if (!FighterConfig.explore() || walksToday.getOrDefault(here, 0) >= 8) {
            return false; // at most eight walks per world and day
        }
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.m_135820_(here);
        net.minecraft.server.level.ServerLevel level = id == null ? null
                : server.m_129880_(net.minecraft.resources.ResourceKey.m_135785_(
                net.minecraft.core.registries.Registries.f_256858_, id));
        // A null id or a missing level gives no walk.
        if (level == null) {
            return false;
        }
        ChunkPos from = new ChunkPos(chunk);
        java.util.List<Long> places = new ArrayList<>();
        for (long packed : Village.settledChunks(level)) {
            double d = distance(from, new ChunkPos(packed));
            // not too near, not too far
            if (d >= 64 && d <= 1024) {
                places.add(packed);
            }
        }
        // Sorted so the index from FighterRules.walk means the same place for the same list,
        // whatever order settledChunks returns.
        java.util.Collections.sort(places);
        int pick = FighterRules.walk(key, day, places.size());
        // A negative pick means no walk today.
        if (pick < 0) {
            return false;
        }
        long to = places.get(pick);
        r.placeFrom = chunk;
        r.placeTo = to;
        r.placeAt = now + FighterRules.walkTicks(distance(from, new ChunkPos(to)));
        // Counted only once a walk really starts.
        walksToday.merge(here, 1, Integer::sum);
        FighterPeople.happened(server, key, now, "unterwegs", place(here, to));
        write(server, key, r);
        DMZSparking.LOGGER.info("[Fighters] {} set off on {} from {} to {}, arriving at {}.",
                key, here, place(here, chunk), place(here, to), r.placeAt);
        return true;
    }

    /** Distance between two chunks, from their block coordinates. */
    private static double distance(ChunkPos a, ChunkPos b) {
        // For example, chunks (0,0) and (4,3) give 64 and 48 blocks, so 80.
        double dx = a.m_151390_() - b.m_151390_();
        double dz = a.m_151393_() - b.m_151393_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** A rounded coordinate string for a chunk. */
    static String place(String world, long chunk) {
        ChunkPos c = new ChunkPos(chunk);
        // A name without ':' is kept whole, since indexOf gives -1. A null world shows as "?".
        String w = world == null ? "?" : world.substring(world.indexOf(':') + 1);
        // Rounded to the nearest 100. 1250 gives 1300, while -1250 gives -1200, because rounding
        // goes toward positive infinity.
        return w + " " + Math.round(c.m_151390_() / 100f) * 100 + " "
                + Math.round(c.m_151393_() / 100f) * 100;
    }

    /** A settled place nearby to explore, the same for the whole day; null if there is none. */
    static net.minecraft.core.BlockPos placeToExplore(FighterBody body) {
        if (!(body.m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) {
            return null;
        }
        java.util.List<net.minecraft.core.BlockPos> near = new ArrayList<>();
        for (long packed : Village.settledChunks(level)) {
            ChunkPos c = new ChunkPos(packed);
            net.minecraft.core.BlockPos at = new net.minecraft.core.BlockPos(c.m_151390_(),
                    (int) body.m_20186_(), c.m_151393_());
            double d = Math.sqrt(body.m_20275_(at.m_123341_() + 0.5, body.m_20186_(), at.m_123343_() + 0.5));
            // not too near, not too far
            if (d < 32 || d > 256) {
                continue;
            }
            if (!level.m_7232_(c.f_45578_, c.f_45579_)) {
                continue; // only loaded chunks
            }
            near.add(at);
        }
        if (near.isEmpty()) {
            return null;
        }
        // Stable for the day, different the next
        long day = Math.floorDiv(level.m_46468_(), 24000L);
        // The index is floorMod(hash * 31 + day, size). floorMod keeps it non-negative even when
        // the product overflows. For example, hash 5, day 10, size 4 gives 165 mod 4 = 1. A null
        // person counts as hash 0.
        return near.get(Math.floorMod((body.person() == null ? 0 : body.person().hashCode()) * 31 + (int) day, near.size()));
    }

    /** Where to walk home to: their bed; failing that, the home chunk from their record. */
    static net.minecraft.core.BlockPos homeToWalk(FighterBody body) {
        net.minecraft.core.BlockPos bed = FighterLife.bedFor(body);
        if (bed != null) {
            return bed;
        }
        net.minecraft.server.MinecraftServer server = body.m_20194_();
        FighterRecord r = server == null || body.person() == null
                ? null : record(server, body.person());
        // The home chunk is used only in its own world.
        if (r == null || r.homeChunk == null || !body.m_9236_().m_46472_().m_135782_().toString().equals(r.homeWorld)) {
            return null; // no home in this world
        }
        ChunkPos c = new ChunkPos(r.homeChunk);
        if (!body.m_9236_().m_7232_(c.f_45578_, c.f_45579_)) {
            return null; // home chunk not loaded
        }
        int y = body.m_9236_().m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                c.m_151390_(), c.m_151393_());
        net.minecraft.core.BlockPos home = new net.minecraft.core.BlockPos(c.m_151390_(), y, c.m_151393_());
        // Only when home is within 256 blocks.
        return body.m_20275_(home.m_123341_(), home.m_123342_(), home.m_123343_()) > 256 * 256 ? null : home;
    }

    /**
     * Reached a place worth exploring: noted in their history at most once a day per place, with a
     * bubble.
     */
    static void explored(FighterBody body, net.minecraft.core.BlockPos place) {
        MinecraftServer server = body.m_20194_();
        String key = body.person();
        if (server == null || key == null) {
            return;
        }
        long day = Math.floorDiv(body.m_9236_().m_46468_(), 24000L);
        // One entry per person and exact block of the place.
        String seen = key + "|" + place.m_121878_();
        // put always stores today, so a repeat visit on the same day still refreshes the entry. It
        // returns the previous day for the check.
        Long last = EXPLORED.put(seen, day);
        if (last != null && last == day) {
            return;
        }
        FighterPeople.happened(server, key, now(server), "erkundet",
                body.m_9236_().m_46472_().m_135782_().m_135815_() + " "
                        + Math.round(place.m_123341_() / 100f) * 100 + " "
                        + Math.round(place.m_123343_() / 100f) * 100);
        body.bubble("chat.dmzsparking.fighter.bubble.explored", 60);
    }

    /**
     * Two free fighters training near each other spar. Only when rivals are switched on; never
     * more than once a day per pair.
     */
    static void pairUp(MinecraftServer server) {
        // Needs at least two fighters out at once.
        if (!FighterConfig.rivals() || ACTIVE.size() < 2) {
            return;
        }
        java.util.List<FighterBody> free = new ArrayList<>();
        for (FighterBody b : ACTIVE.values()) {
            if (b.m_6084_() && b.person() != null
                    && b.doing == FighterRules.Doing.TRAINING && b.m_5448_() == null
                    && partner(b) == null) {
                free.add(b);
            }
        }
        for (int i = 0; i < free.size(); i++) {
            for (int j = i + 1; j < free.size(); j++) {
                FighterBody a = free.get(i);
                FighterBody b = free.get(j);
                // Squared distance: 576 means within 24 blocks, in the same level.
                if (a.m_9236_() != b.m_9236_() || a.m_20280_(b) > 24 * 24) {
                    continue;
                }
                long day = Math.floorDiv(a.m_9236_().m_46468_(), 24000L);
                // Ordered so that A|B and B|A share one entry.
                String pair = a.person().compareTo(b.person()) < 0
                        ? a.person() + "|" + b.person() : b.person() + "|" + a.person();
                Long last = PAIRED.get(pair);
                if (last != null && last == day) {
                    continue;
                }
                // Noted before the spar is set up, so an instant roll also uses up the pair's day.
                PAIRED.put(pair, day);
                // When CombatDirector.pair returns false, no open fight takes place and the result
                // is rolled now.
                if (!CombatDirector.pair(a, b)) {
                    sparred(server, a, b);
                } else {
                    DMZSparking.LOGGER.info("[Fighters] {} and {} spar each other in the open.",
                            a.person(), b.person());
                    FighterLife.pairStarted(a, b);
                }
                // At most one pair per call, even when more could spar.
                return; // one pair per pass
            }
        }
    }

    /** No open fight: the outcome is rolled at once. */
    private static void sparred(MinecraftServer server, FighterBody a, FighterBody b) {
        long pa = power(server, a.person());
        long pb = power(server, b.person());
        // The roll comes from a's random source, so the order within the pair matters only for
        // that draw.
        boolean aWins = FighterRules.pairWinner(pa, pb, a.m_217043_().m_188503_(1000));
        pairResult(server, aWins ? a : b, aWins ? b : a);
    }

    /** An open spar has ended with a winner. */
    static void pairEnded(FighterBody winner, FighterBody loser) {
        MinecraftServer server = winner.m_20194_();
        // Released first, so both are free again even when the result cannot be recorded.
        release(winner);
        release(loser);
        if (server != null && winner.person() != null && loser.person() != null) {
            pairResult(server, winner, loser);
        }
    }

    /**
     * An open spar ran out of time: the winner is rolled from their powers.
     */
    static void pairTimeUp(FighterBody a, FighterBody b) {
        MinecraftServer server = a.m_20194_();
        // Without a server or both persons, both are only released, with no result.
        if (server == null || a.person() == null || b.person() == null) {
            release(a);
            release(b);
            return;
        }
        long pa = power(server, a.person());
        long pb = power(server, b.person());
        boolean aWins = FighterRules.pairWinner(pa, pb, a.m_217043_().m_188503_(1000));
        pairEnded(aWins ? a : b, aWins ? b : a);
    }

    /**
     * Clears pairWith and the target, so the body can count as free in pairUp again.
     */
    private static void release(FighterBody body) {
        body.mind.pairWith = null;
        body.m_6710_(null);
        body.m_21153_(body.m_21233_());
    }

    private static void pairResult(MinecraftServer server, FighterBody winner, FighterBody loser) {
        FighterRecord rw = record(server, winner.person());
        FighterRecord rl = record(server, loser.person());
        // When either record is missing, nothing is recorded for either side.
        if (rw == null || rl == null) {
            return;
        }

        // Per rival, [0] counts wins against them and [1] losses. Winner and loser each update
        // their own entry for the other.
        rw.rivals.computeIfAbsent(loser.person(), k -> new int[2])[0]++;
        rl.rivals.computeIfAbsent(winner.person(), k -> new int[2])[1]++;
        // Both count a fight; only the winner counts a win.
        rw.fights++;
        rw.wins++;
        rl.fights++;

        // Both learn from a spar.
        credit(server, winner.person(), rw, winner, 2400, 2);
        credit(server, loser.person(), rl, loser, 2400, 2);

        long now = now(server);
        FighterPeople.happened(server, winner.person(), now, "gegnersieg", name(server, loser.person()));
        FighterPeople.happened(server, loser.person(), now, "gegnerniederlage", name(server, winner.person()));
        // Records are written before the looks, swings and bubbles.
        write(server, winner.person(), rw);
        write(server, loser.person(), rl);

        FighterBody a = winner;
        FighterBody b = loser;
        a.m_21563_().m_24960_(b, 30, 30);
        b.m_21563_().m_24960_(a, 30, 30);
        a.m_6674_(InteractionHand.MAIN_HAND);
        b.m_6674_(InteractionHand.OFF_HAND);
        winner.bubble("chat.dmzsparking.fighter.bubble.pair_won", 80);
        loser.bubble("chat.dmzsparking.fighter.bubble.pair_lost", 80);

        DMZSparking.LOGGER.info("[Fighters] {} and {} sparred: {} won (powers {} / {}).",
                a.person(), b.person(), winner.person(), power(server, a.person()), power(server, b.person()));
        FighterLife.paired(server, winner, loser);
    }

    // ------------------------------------------------------------------------------- growth

    /**
     * Something died: a fighter who killed a monster won a fight; a player who killed what was
     * attacking a fighter rescued them.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // A fighter's own death is not handled here.
        if (dead.m_9236_().m_5776_() || dead instanceof FighterBody) {
            return;
        }
        Entity by = event.getSource().m_7639_();
        // Both checks stand alone. One death can count as a win and as a rescue.
        if (by instanceof FighterBody fighter && dead instanceof net.minecraft.world.entity.monster.Enemy) {
            wonFight(fighter);
        }
        // Rescued: a player, not their spar partner, killed what was attacking a fighter.
        if (dead instanceof net.minecraft.world.entity.Mob mob
                && mob.m_5448_() instanceof FighterBody fighter
                && by instanceof ServerPlayer player && !Spar.partnerOf(player, fighter)) {
            rescued(fighter, player);
        }
    }

    private static void wonFight(FighterBody body) {
        MinecraftServer server = body.m_20194_();
        String key = body.person();
        FighterRecord r = key == null || server == null ? null : record(server, key);
        if (r == null) {
            return;
        }
        r.fights++;
        r.wins++;
        credit(server, key, r, body, 1200, 2);
        write(server, key, r);
    }

    /**
     * A player saved a fighter: noted in the fighter's standing with that player, at most once
     * every 600 ticks per player, and thanked with a message.
     */
    private static void rescued(FighterBody body, ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        String key = body.person();
        long now = now(server);
        Long last = key == null ? null : RESCUED.get(key + "|" + player.m_20148_());
        FighterRecord r = key == null ? null : record(server, key);
        // 600-tick gap per fighter and player. After a rescue at tick 1000, the next is counted
        // from 1600.
        if (r == null || last != null && now - last < RESCUE_EVERY) {
            return;
        }
        // The time is stored only when the rescue counts, so ignored rescues do not push the gap
        // back.
        RESCUED.put(key + "|" + player.m_20148_(), now);
        event(server, key, r, player, FighterRules.Event.RESCUE);
        write(server, key, r);
        FighterLife.saved(server, key, player);
        say(player, body, "chat.dmzsparking.fighter.rescued");
    }

    /** Applies an event to the fighter's standing with a player and notes the change. */
    static FighterRecord.Standing event(MinecraftServer server, String key, FighterRecord r, ServerPlayer player,
            FighterRules.Event e) {
        FighterRecord.Standing s = r.standing(player.m_20148_());
        int before = s.value;
        s.value = FighterRules.apply(s.value, r.style, e);
        // The change is noted as after minus before, so events with no effect show 0.
        s.noted(e, now(server), s.value - before);
        return s;
    }

    // ------------------------------------------------------------------------------- boot

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        // Runs before the enabled check, so the migration happens even when fighters are switched
        // off.
        migrate(server);
        if (!FighterConfig.enabled() || !FighterConfig.dmzStats()) {
            return;
        }
        // Records with poisoned stats are grown again from their current power.
        int mended = 0;
        for (String key : FighterPeople.keys(server)) {
            FighterRecord r = record(server, key);
            if (r == null || !DmzStats.poisoned(r.stats)) {
                continue;
            }
            long before = power(server, key);
            // Before and after are the same power: the stats are rebuilt without any gain.
            grew(server, key, r, before, before, null);
            write(server, key, r);
            mended++;
        }
        if (mended > 0) {
            DMZSparking.LOGGER.info("[Fighters] {} fighter(s) whose power 1.5.0 had dropped to 2 converted again.", mended);
        }
    }

    /**
     * One-time migration per world, guarded by {@link KernMark}: every living fighter is prepared,
     * and unless early forms are locked, the forms they already have stay usable.
     */
    static void migrate(MinecraftServer server) {
        KernMark mark = KernMark.of(server);
        if (mark.done) {
            return;
        }
        int filled = 0;
        int kept = 0;
        for (String key : FighterPeople.keys(server)) {
            FighterRecord r = FighterPeople.alive(server, key) ? record(server, key) : null;
            if (r == null) {
                continue; // dead, or without a record
            }
            boolean changed = prepare(server, key, r);
            // Set at most once. Nothing here sets oldFormsFree back to false.
            if (!FighterConfig.lockEarlyForms() && !r.formSkills.isEmpty() && !r.oldFormsFree) {
                // Forms they already have stay usable; set once.
                r.oldFormsFree = true;
                changed = true;
                kept++;
            }
            if (changed) {
                write(server, key, r);
                filled++;
            }
        }
        // Set only after every record has been handled.
        mark.done = true;
        mark.m_77762_();
        DMZSparking.LOGGER.info(
                "[Fighters] p-kaempfer-kern first start: {} fighter(s) given talent, start and home; early forms {} ({} kept usable).",
                filled, FighterConfig.lockEarlyForms() ? "locked until their story" : "kept usable", kept);
    }

    /** Marks in the overworld's saved data whether the migration has run. */
    static final class KernMark extends net.minecraft.world.level.saveddata.SavedData {
        /**
         * Name and field of the saved entry. Changing them makes the migration run again on
         * existing worlds.
         */
        static final String NAME = "dmzsparking_kaempfer_kern";
        static final String FIELD = "migriert";

        boolean done;

        static KernMark of(MinecraftServer server) {
            return server.m_129783_().m_8895_().m_164861_(tag -> {
                KernMark m = new KernMark();
                m.done = tag.m_128471_(FIELD);
                return m;
            }, KernMark::new, NAME);
        }

        @Override
        public CompoundTag m_7176_(CompoundTag out) {
            out.m_128379_(FIELD, done);
            return out;
        }
    }

    /** Write active fighters back before the server shuts down. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Iterates over a copy, so changes to ACTIVE during write-back do not disturb the loop.
        for (FighterBody body : new ArrayList<>(ACTIVE.values())) {
            writeBack(body, true);
            // Set after the write-back.
            body.ownRemoval = true;
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears every static table, so nothing carries over to the next world started in the same
        // process.
        ACTIVE.clear();
        NEXT_CHECK.clear();
        RESCUED.clear();
        journeyDay = -1L;
        PowerScale.reset();
        SHOWN_FORM.clear();
        FormLadder.reset();
        EXPLORED.clear();
        PAIRED.clear();
        SAID.clear();
        LAST_VARIANT.clear();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only per-player state is dropped here. RESCUED entries stay until the server stops.
        NEXT_CHECK.remove(event.getEntity().m_20148_());
        LivingWorldView.forget(event.getEntity().m_20148_());
    }

    /** Die letzte Einschätzung zu einem Gegner - samt Zeitpunkt der Einschätzung. */
    record Sized(FighterRules.Odds odds, long at) {}

    // --- FIGHT ------------------------------------------------------------------------------
    /** Darf der Bewohner {@code t} angreifen? */
    static boolean mayFight(FighterBody self, LivingEntity t) {
        // A true result here overrides every later rule, including the player, sparring and
        // distance checks.
        if (FighterLife.defendsVegeta(self, t)) return true;
        if (t == null || t instanceof Player || !(t instanceof Enemy) || t instanceof SagaResident
                || t instanceof Creeper)
            return false;
        // Im Sparring greift er niemanden an.
        if (self.sparWith != null) return false;
        // An avoid entry defaults to 0, which means the foe was never avoided.
        if (!t.m_6084_() || t.m_9236_() != self.m_9236_() || t.m_20280_(self) > 576.0
                || !FighterRules.mayEngage(
                        self.avoid.getOrDefault(t.m_20148_(), 0L), self.m_9236_().m_46467_()))
            return false;
        // Quest-, Raid-, Story- und gebundene Mobs bleiben verschont.
        CompoundTag d = t.getPersistentData();
        boolean quest = d.m_128441_("dmz_quest_key") || d.m_128441_("dmz_quest_owner")
                || d.m_128441_("dmz_quest_objective_index");
        boolean raid = d.m_128441_("dmz_raid_id");
        boolean boss = t instanceof WorldBossEntity;
        boolean story = d.m_128441_("dmzsparking.stageId") || d.m_128441_("dmzsparking.sessionId")
                || d.m_128441_("dmzsparking.actor");
        boolean bound = d.m_128441_("dmzsparking_v2_match") || d.m_128471_("dmz_quest_no_transform")
                || d.m_128441_("dmzsparking_spar_owner") || t instanceof SparPartner;
        if (FighterRules.spared(quest, raid, boss, story, bound, t.m_19880_().contains("dmzsparking.resident"),
                ProtectedFigures.isProtected(t), d.m_128441_("dmzsparking.invasion")))
            return false;
        // The same spared flags are passed on, so companion rules judge the target the same way.
        return CompanionRules.mayTarget(new CompanionRules.Seen(Companions.kindOf(t), quest, raid, boss, story,
                bound, true, false, false, false, false));
    }

    /** Wie stark der Bewohner den Gegner sieht - dasselbe Maß, nach dem er sich einsortiert. */
    static FighterRules.Odds size(FighterBody body, LivingEntity foe) {
        long now = body.m_9236_().m_46467_();
        var last = body.sized.get(foe.m_20148_());
        // Odds are cached per foe for 20 ticks, so repeated calls within a second reuse the last
        // answer and skip the area scan.
        if (last != null && now - last.at() < 20L) return last.odds();
        // Feinde im Umkreis von 8 Blöcken um den Gegner zählen mit.
        float health = 0;
        double damage = 0;
        boolean ranged = false;
        long foePower = 0;
        int with = 0;
        for (var m : body.m_9236_().m_6443_(Mob.class, foe.m_20191_().m_82400_(8.0),
                x -> x == foe || (x.m_6084_() && x instanceof Enemy && !(x instanceof SagaResident)))) {
            health += m.m_21223_();
            double d = m.m_21204_().m_22171_(Attributes.f_22281_) ? m.m_21133_(Attributes.f_22281_) : -1;
            // -1: Schaden unbekannt
            damage = damage < 0 || d < 0 ? -1 : damage + d;
            ranged |= m instanceof RangedAttackMob || m instanceof CrossbowAttackMob;
            foePower += BattlePowerApply.trueValue(m);
            // This counts companions only, so the log shows "+0" for a lone foe.
            with += (m == foe) ? 0 : 1;
        }
        String key = body.person();
        // Without a person key or a server, his own power counts as 0, which can only worsen his
        // odds.
        long own = key != null && body.m_20194_() != null ? power(body.m_20194_(), key) : 0L;
        double ownDamage = body.m_21133_(Attributes.f_22281_);
        var odds = FighterRules.odds(body.m_21223_(), (float) ownDamage, own,
                health, damage, ranged, foePower);
        // The cache is capped by clearing it entirely once it passes 32 entries, not by evicting
        // one. Every foe is then rescanned on its next call.
        if (body.sized.size() > 32) body.sized.clear();
        body.sized.put(foe.m_20148_(), new Sized(odds, now));
        if (last == null || last.odds() != odds)
            DMZSparking.LOGGER.info("[Fighters] {} sizes up {} (+{} with it): own {}/{} hp, {} dmg,"
                            + " power {}; foe {} hp, {} dmg{}, power {} -> {}.",
                    key, ForgeRegistries.ENTITY_TYPES.getKey(foe.m_6095_()), with,
                    Math.round(body.m_21223_()), Math.round(body.m_21233_()), ownDamage, own,
                    Math.round(health), damage, ranged ? " (ranged)" : "", foePower, odds);
        return odds;
    }

    static boolean outmatched(FighterBody body, LivingEntity foe) {
        if (body.sparWith != null) return false; // die andere Seite eines Sparrings ist gewollt
        // Players are always rated as a win, so retreating from a player depends only on his own
        // health threshold.
        var odds = foe instanceof Player ? FighterRules.Odds.WIN : size(body, foe);
        // The director only changes the win case. Lose or even odds still go through
        // FighterRules.retreats.
        if (FighterConfig.director() && odds == FighterRules.Odds.WIN) {
            // Mit Regisseur: die Rückzugsschwelle hängt vom Kampfstil ab.
            return body.m_21223_() < body.m_21233_() * FighterLife.retreatAt(body, KernRules.retreatAt(body.style));
        }
        return FighterRules.retreats(body.m_21223_(), body.m_21233_(), odds);
    }

    /** Er zieht sich zurück - und lässt den Gegner zwei Minuten lang in Ruhe. */
    static void retreat(FighterBody body, LivingEntity foe) {
        long now = body.m_9236_().m_46467_();
        // 2400 ticks is the 120 s named in the log. The short flee window below is only 100 ticks.
        body.avoid.put(foe.m_20148_(), now + 2400L);
        // Dropping the defend target keeps him from turning straight back onto the foe he fled.
        if (foe.m_20148_().equals(body.defendAgainst)) body.defendAgainst = null;
        // Das Ziel loslassen, sonst schlägt er auf dem Rückzug weiter zu.
        if (body.m_5448_() == foe) body.m_6710_(null);
        body.fleeFrom = foe.m_20148_();
        body.fleeUntil = now + 100L;
        body.recovering = true;
        body.bubble("chat.dmzsparking.fighter.bubble.retreat", 60L);
        DMZSparking.LOGGER.info("[Fighters] {} retreats from {} at {}/{} hp - leaves it alone for {} s.",
                body.person(), foe.m_7755_().getString(), Math.round(body.m_21223_()), Math.round(body.m_21233_()),
                120L);
    }

    /**
     * Von einem Mob getroffen: ohne laufenden Kampf schlägt er zurück, wenn er sich den Sieg
     * zutraut, sonst zieht er sich zurück.
     */
    static void struckBy(FighterBody body, Mob mob) {
        // Hits during the flee window, from his current target, or while sparring are ignored.
        if (body.sparWith != null || body.m_5448_() == mob || body.m_9236_().m_46467_() < body.fleeUntil) return;
        // If he is already fighting a different target, the hit causes neither a switch nor a
        // retreat.
        if (body.m_5448_() == null && mayFight(body, mob) && size(body, mob) == FighterRules.Odds.WIN)
            body.m_6710_(mob);
        else if (body.m_5448_() == null) retreat(body, mob);
    }

    /**
     * The priority is sparring, then retreating, then meditating, then fighting, then recovering.
     * Only when none of these applies does the stored activity show.
     */
    static FighterRules.Doing doing(FighterBody body) {
        if (body.sparWith != null) return FighterRules.Doing.SPARRING;
        if (body.m_9236_().m_46467_() < body.fleeUntil) return FighterRules.Doing.RETREATING;
        if (body.meditateWith != null) return FighterRules.Doing.MEDITATING;
        return body.m_5448_() != null ? FighterRules.Doing.FIGHTING
                : body.recovering ? FighterRules.Doing.RECOVERING : body.doing;
    }

    // --- Meditate --------------------------------------------------------------------
    /**
     * Der nächste Spieler in der Nähe, zu dessen Meditation ({@link Meditation}) er sich setzt -
     * nur wenn er ihn gut genug kennt und gerade nichts anderes zu tun hat.
     */
    @Nullable
    static ServerPlayer meditationToJoin(FighterBody body) {
        MinecraftServer server = body.m_20194_();
        String key = body.person();
        if (server == null || key == null || body.m_5448_() != null || body.sparWith != null
                || body.recovering || body.m_9236_().m_46467_() < body.fleeUntil) return null;
        ServerPlayer best = null;
        FighterRules.Together how = FighterRules.Together.NONE;
        FighterRecord r = null;
        for (var p : server.m_6846_().m_11314_()) {
            var anchor = p.m_9236_() == body.m_9236_() ? Meditation.anchor(p.m_20148_()) : null;
            // The distance is compared squared, as in meditatingWith, so 256 means 16. He joins
            // within 16 but stays up to 24 (576), so a fighter near the edge does not drop out at
            // once.
            if (anchor == null || anchor.m_82557_(body.m_20182_()) > 256.0) continue;
            if (best != null && anchor.m_82557_(body.m_20182_()) >= best.m_20280_(body)) continue;
            // The record is loaded lazily, at most once per scan, and only when some player has an
            // anchor in range.
            r = r == null ? record(server, key) : r;
            var s = r == null ? null : r.known(p.m_20148_());
            var t = FighterRules.together(FighterRules.stage(s == null ? 0 : s.value));
            // A nearer player replaces the current pick only if the fighter knows him well enough.
            // The stage of the chosen player decides whether he counts.
            if (t != FighterRules.Together.NONE) { best = p; how = t; }
        }
        // Nur Freunde zählen für die Gruppe, Vertraute sitzen nur dabei.
        body.meditationCounts = how == FighterRules.Together.COUNTS;
        return best;
    }

    /** Der Spieler meditiert noch, und er ist frei und nah genug, um sitzen zu bleiben. */
    static boolean stillMeditating(FighterBody body, ServerPlayer with) {
        var anchor = Meditation.anchor(with.m_20148_());
        // Every condition must hold on each check. Any fight, spar, flee window or world change
        // ends the sitting.
        return anchor != null && !with.m_213877_() && with.m_9236_() == body.m_9236_()
                && body.m_5448_() == null && body.sparWith == null
                && body.m_9236_().m_46467_() >= body.fleeUntil
                && anchor.m_82557_(body.m_20182_()) <= 576.0;
    }

    static void joinedMeditation(FighterBody body, ServerPlayer with) {
        say(with, body, "chat.dmzsparking.fighter.meditate.join");
        DMZSparking.LOGGER.info("[Fighters] {} joins {}'s meditation ({}).",
                body.person(), with.m_36316_().getName(),
                body.meditationCounts ? "a friend - counts for the group" : "familiar - sits with him, not counted");
    }

    /** Wie viele Bewohner und Begleiter mit diesem Spieler im Umkreis meditieren und mitzählen. */
    public static int meditatingWith(ServerPlayer player, Vec3 anchor, double radius) {
        int n = 0;
        for (var body : ACTIVE.values()) {
            // Only bodies marked as counting are included, so familiars who just sit along never
            // raise the group size.
            if (!body.m_213877_() && body.m_9236_() == player.m_9236_()
                    && player.m_20148_().equals(body.meditateWith) && body.meditating()
                    && body.meditationCounts && body.m_20182_().m_82557_(anchor) <= radius * radius) n++;
        }
        return n + Companions.meditatingWith(player, anchor, radius);
    }

    /** Gemeinsam meditiert - höchstens einmal pro Tag (24000 Ticks) ein Freundschaftsschritt. */
    static void meditatedTogether(FighterBody body, ServerPlayer with) {
        var server = with.f_8924_;
        String key = body.person();
        FighterRecord r = key == null || !FighterPeople.alive(server, key) ? null : record(server, key);
        if (r == null) return;
        // The day index is the server time divided by 24000. For example, tick 50000 is day 2, and
        // the next bond is possible from tick 72000.
        long today = now(server) / 24000L;
        var known = r.known(with.m_20148_());
        // A player he has no entry for gets no bond. A meeting has to come first.
        if (known == null || !FighterRules.bondsToday(known.meditatedDay, today)) return;
        var s = event(server, key, r, with, FighterRules.Event.MEDITATION);
        // The day is stored after the event and written in the same step, so a second call today
        // stops at bondsToday.
        s.meditatedDay = today;
        write(server, key, r);
        say(with, body, "chat.dmzsparking.fighter.meditate.bond", true);
        DMZSparking.LOGGER.info("[Fighters] {} meditated a minute with {} - standing {} ({}), next bond on day {}.",
                key, with.m_36316_().getName(), s.value, FighterRules.stage(s.value), today + 1);
    }

    // --- Train ----------------------------------------------------------------------
    /** Sein Sparringspartner, solange der online ist und noch mit ihm spart. */
    static ServerPlayer partner(FighterBody body) {
        // Outside a ServerLevel the partner is not forgotten. Only an offline partner or a partner
        // who has left the spar clears it.
        if (body.sparWith == null || !(body.m_9236_() instanceof ServerLevel level)) return null;
        ServerPlayer p = level.m_7654_().m_6846_().m_11259_(body.sparWith);
        // Offline oder nicht mehr im Sparring: Partner vergessen.
        if (p == null || !Spar.partnerOf(p, body)) { body.sparWith = null; return null; }
        // In einer anderen Dimension bleibt der Partner gemerkt, zählt aber gerade nicht.
        return p.m_9236_() == body.m_9236_() ? p : null;
    }

    // --- FIRE ---
    /**
     * Schießt auf das Ziel - zuerst mit einer Signatur-Technik, sonst mit einem Ki-Schuss.
     * Im Sparring richten die Schüsse nur wenig Schaden an.
     */
    static void fireAt(FighterBody body, LivingEntity target, boolean spar) {
        long now = body.m_9236_().m_46467_();
        // techniqueAt is shared with showTechnique. A shot in a fight also postpones the next
        // display, and a display blocks shots for 120 ticks.
        if (body.known.isEmpty() || now - body.techniqueAt < 120L || target.m_9236_() != body.m_9236_()) return;
        body.techniqueAt = now;
        String signature = FighterTechniques.pick(body.known, now, body.signatureAt);
        // Signature damage is the ki damage, at least 6, times 1.5. kiDamage 4 gives 9 and
        // kiDamage 10 gives 15. A spar always gives 2.
        float harm = spar ? 2.0F : Math.max(6.0F, body.kiDamage) * 1.5F;
        if (signature != null && FighterTechniques.fire(body, signature, target, harm, spar)) {
            body.signatureAt = now;
            DMZSparking.LOGGER.info("[Fighters] {} fires {} at {} ({}, {} blocks, damage {}).",
                    body.person(), signature, target.m_7755_().getString(),
                    spar ? "spar" : target instanceof Player ? "self-defence" : "monster",
                    String.format(Locale.ROOT, "%.1f", body.m_20270_(target)), harm);
            return;
        }
        // Keine Signatur: ein gewöhnlicher Ki-Schuss.
        boolean blast = body.known.contains("ki_blast");
        // Aims at 60% of the target's height rather than its feet.
        Vec3 to = target.m_20182_().m_82520_(0, target.m_20206_() * 0.6, 0);
        Vec3 d = to.m_82546_(body.m_146892_());
        // Pitch is negative upward. A target 3 blocks higher at 4 blocks horizontal gives about
        // -36.9°.
        float pitch = (float) Math.toDegrees(Math.atan2(-d.f_82480_, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
        float yaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        // Plain shots use the same floor of 6 but without the 1.5 factor of signatures.
        float damage = spar ? 2.0F : Math.max(6.0F, body.kiDamage);
        body.m_21563_().m_24950_(to.f_82479_, to.f_82480_, to.f_82481_, 360.0F, 360.0F);
        var shot = new KiBlastEntity(body.m_9236_(), body);
        if (blast) shot.setupKiBlast(body, damage, 1.2F, 16769899, 16777215, 1.4F, 0);
        else shot.setupKiSmall(body, damage, 1.2F, 16769899);
        shot.setKiDamage(damage);
        shot.setBlockDestructionEnabled(false);
        shot.setMaxLife(30);
        // The shot carries its intended target and purpose in its own data, so later handling can
        // tell spar shots from defence.
        shot.getPersistentData().m_128362_("dmzsparking_living_aim", target.m_20148_());
        shot.getPersistentData().m_128359_("dmzsparking_living_purpose", (spar ? Techniques.Purpose.SPAR : Techniques.Purpose.DEFEND).name());
        shot.m_37251_(body, pitch, yaw, 0.0F, 1.2F, 1.0F);
        body.m_9236_().m_7967_(shot);
        DMZSparking.LOGGER.info("[Fighters] {} fires a {} at {} ({}, {} blocks, damage {}).",
                body.person(), blast ? "ki_blast" : "ki_small",
                target.m_7755_().getString(), spar ? "spar" : target instanceof Player ? "self-defence" : "monster",
                String.format(Locale.ROOT, "%.1f", Math.sqrt(d.m_82556_())), damage);
    }

    /** Zeigt einem Spieler in der Nähe eine Technik - ein harmloser Schuss schräg nach oben. */
    static void showTechnique(FighterBody body) {
        long now = body.m_9236_().m_46467_();
        // The cooldown here is 1200 ticks, ten times the combat one.
        if (body.known.isEmpty() || now - body.techniqueAt < SHOW_EVERY) return;
        // Niemand in 32 Blöcken, dem er es zeigen könnte.
        if (body.m_9236_().m_45930_(body, SEEN) == null) return;
        body.techniqueAt = now;
        var shot = new KiBlastEntity(body.m_9236_(), body);
        if (body.known.contains("ki_blast")) shot.setupKiBlast(body, 0.0F, 1.2F, 16769899, 16777215, 1.4F, 0);
        else shot.setupKiSmall(body, 0.0F, 1.2F, 16769899);
        shot.setKiDamage(0.0F); // nur zum Ansehen, nicht zum Verletzen
        shot.setBlockDestructionEnabled(false);
        shot.setMaxLife(20);
        // A pitch of -70 sends the shot steeply upward along his current yaw, away from anyone
        // nearby.
        shot.m_37251_(body, -70.0F, body.m_146908_(), 0.0F, 1.2F, 1.0F);
        body.m_9236_().m_7967_(shot);
    }

    // --- Talk ---
    // Der Übersetzungsschlüssel für den Grund einer Ablehnung ({@link Interaction}).
    static String reason(String why) {
        return "gui.dmzsparking.resident.refused." + why;
    }

    /** Der Spieler spricht ihn an: begegnen, zuwenden, dann Personenkarte oder ein Satz. */
    static void clicked(FighterBody body, ServerPlayer player) {
        var server = player.f_8924_;
        String key = body.person();
        // A dead or unbound person refuses every conversation with the reason "gone".
        if (key == null || !FighterPeople.alive(server, key)) {
            Interaction.refused(player, body, "gone");
            return;
        }
        meet(body, player);
        // During a spar he keeps moving, so only his head turns when he is not sparring.
        if (body.sparWith == null) {
            // Stehen bleiben und den Spieler ansehen.
            body.m_21573_().m_26573_();
            body.m_21563_().m_24960_(player, 30.0F, 30.0F);
        }
        // The spoken line is used only when no person card is shown. The style comes from the
        // stored record, not from the body.
        if (!PersonCard.show(body, player)) {
            say(player, body, "chat.dmzsparking.fighter.talk."
                    + FighterRecord.load(FighterPeople.block(server, key)).style.name().toLowerCase(Locale.ROOT));
        }
    }

    /** Begegnung mit einem Spieler - einmal je Körper: Gruß, Ansehen und Stand von damals merken. */
    static void meet(FighterBody body, ServerPlayer player) {
        var server = player.f_8924_;
        String key = body.person();
        FighterRecord r = key == null ? null : record(server, key);
        // The record is checked before the set, so a missing record does not mark the player as
        // met on this body.
        if (r == null || !body.met.add(player.m_20148_())) return;
        long now = now(server);
        var before = r.known(player.m_20148_());
        // An entry with zero meetings is treated as a first meeting.
        boolean metBefore = before != null && before.meetings > 0;
        String topic = FighterRules.greeting(metBefore, FighterRules.stage(metBefore ? before.value : 0),
                metBefore ? before.rivalry : null, metBefore ? now - before.lastMet : 0);
        long p = power(server, key);
        // Was sich seit der letzten Begegnung getan hat.
        body.since.put(player.m_20148_(), metBefore
                ? FighterRules.since(before.powerThen, before.rankThen, before.techniquesThen,
                p, r.rank, r.techniques.size()) : List.of());
        var s = event(server, key, r, player, FighterRules.Event.ENCOUNTER);
        s.meetings++;
        s.lastMet = now;
        s.powerThen = p; s.rankThen = r.rank; s.techniquesThen = r.techniques.size();
        // History records only the very first meeting, not repeat greetings.
        if (!metBefore) FighterPeople.happened(server, key, now, "begegnet", player.m_36316_().getName());
        write(server, key, r);
        // An open rival challenge replaces the normal greeting topic.
        say(player, body, "chat.dmzsparking.fighter.greet." +
                (Rivals.challenging(player.m_20148_(), key) ? "rival_challenge" : topic));
        FighterLife.met(body, player, !metBefore);
    }

    // --- Actions ---------------------------------------------------------------------------
    /**
     * Was sich der Spieler von diesem Bewohner wünschen darf ({@link Interaction}) - gesperrte
     * Wünsche mit ihrem Grund.
     */
    static List<Interaction.Action> actions(FighterBody body, ServerPlayer player) {
        List<Interaction.Action> out = new ArrayList<>();
        var server = player.f_8924_;
        String key = body.person();
        FighterRecord r = key == null || !FighterPeople.alive(server, key) ? null : record(server, key);
        // A gone or dead fighter offers no actions at all, not even locked ones.
        if (r == null || !body.m_6084_()) return out;
        var s = r.known(player.m_20148_());
        if (Spar.partnerOf(player, body)) {
            out.add(new Interaction.Action("yield", true, "", "CHEVRON"));
        } else {
            String why = sparRefusal(body, player, s);
            out.add(why == null ? new Interaction.Action("spar", true, "", "CHEVRON")
                    : new Interaction.Action("spar", false, reason(why), "LOCK"));
        }
        // Strangers have no wait entry and may always talk.
        boolean wait = s != null && !FighterRules.mayTalk(s.talkUntil, now(server));
        out.add(wait ? new Interaction.Action("talk", false, reason("talk_wait"), "CLOCK")
                : new Interaction.Action("talk", true, "", "CHEVRON"));
        CompanionRecord rec = Companions.recordOf(server, key);
        // The owner of the companion gets "come along" instead of a recruit option.
        if (rec != null && player.m_20148_().equals(rec.owner())) {
            out.add(new Interaction.Action("come_along", true, "", "CHEVRON"));
        } else {
            String why = recruitRefusal(body, player, s, rec);
            out.add(why == null ? new Interaction.Action("recruit", true, "", "CHEVRON")
                    : new Interaction.Action("recruit", false, reason(why), "LOCK"));
        }
        if (player.m_20148_().equals(body.trainWith)) {
            out.add(new Interaction.Action("train_stop", true, "", "CHEVRON"));
        } else {
            String why = trainRefusal(body, player, s);
            out.add(why == null ? new Interaction.Action("train", true, "", "CHEVRON")
                    : new Interaction.Action("train", false, reason(why), "LOCK"));
        }
        boolean joins = FighterRules.together(FighterRules.stage(s == null ? 0 : s.value)) != FighterRules.Together.NONE;
        out.add(joins ? new Interaction.Action("meditate", true, "", "CHEVRON")
                : new Interaction.Action("meditate", false, reason("fighter_not_familiar"), "LOCK"));
        if (s != null && s.rival())
            out.add(new Interaction.Action("end_rivalry", true, "", "CHEVRON"));
        // Volle Kraft nur unter Freunden und wenn er gerade frei ist.
        boolean friend = s != null && FighterRules.stage(s.value).ordinal() >= FighterRules.Stage.FRIEND.ordinal();
        boolean free = body.sparWith == null && body.m_5448_() == null
                && body.m_9236_().m_46467_() >= body.fullPowerUntil;
        // "Not a friend" takes precedence over "busy", so a stranger never sees the clock.
        out.add(!friend ? new Interaction.Action("full_power", false, reason("fighter_not_friend"), "LOCK")
                : !free ? new Interaction.Action("full_power", false, reason("spar_busy"), "CLOCK")
                : new Interaction.Action("full_power", true, "", "CHEVRON"));
        Tutoring.actions(server, key, r, s, player, out);
        FighterLife.actions(body, player, out);
        return out;
    }

    /** The refusal reason for a training attempt, or null. */
    static String trainRefusal(FighterBody body, ServerPlayer player, @Nullable FighterRecord.Standing s) {
        // A player with no standing is judged as standing value 0.
        if (!FighterRules.mayTrainTogether(FighterRules.stage(s == null ? 0 : s.value)))
            return "fighter_not_familiar";
        if (body.trainWith != null) return "train_busy";
        if (Spar.spars(player)) return "spar_self";
        // Three different causes all give the same "spar_busy" reason. The last one holds while
        // the world tick is still below fleeUntil.
        if (body.sparWith != null || body.m_5448_() != null
                || body.m_9236_().m_46467_() < body.fleeUntil) return "spar_busy";
        return null;
    }

    /** Starts a training session asked for from the menu. Returns the refusal
     *  reason, or null once the session runs. */
    static String startTraining(FighterBody body, ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        String key = body.person();
        // Only a living person with a record can train; anything else, or a body that fails
        // m_6084_, gets "gone".
        FighterRecord r = key != null && FighterPeople.alive(server, key) ? Fighters.record(server, key) : null;
        if (r == null || !body.m_6084_()) return "gone";
        String why = trainRefusal(body, player, r.known(player.m_20148_()));
        if (why != null) return why;
        body.trainWith = player.m_20148_();
        body.trainStarted = body.m_9236_().m_46467_();
        // Reset so a new session never inherits ticks counted in an earlier one.
        body.trainBeside = 0;
        say(player, body, "chat.dmzsparking.fighter.train.start", true);
        DMZSparking.LOGGER.info("[Fighters] {} trains together with {} at {}.",
                player.m_36316_().getName(), key, body.m_20183_().m_123344_());
        return null;
    }

    /** Ticks one training session: counts the ticks the partner stays close
     *  by and ends the session once the rules say so. */
    static void training(FighterBody body) {
        MinecraftServer server = body.m_20194_();
        if (body.trainWith == null || server == null) return;
        ServerPlayer p = server.m_6846_().m_11259_(body.trainWith);
        boolean near = p != null && p.m_6084_() && p.m_9236_() == body.m_9236_();
        double d = near ? p.m_20280_(body) : 0;
        // A tick counts only while the partner is within 36 and the fighter is neither sparring
        // nor holding an m_5448_. When the partner is away, d stays 0 and near is false;
        // trainState gets both and decides.
        if (near && d <= 36 && body.sparWith == null && body.m_5448_() == null) body.trainBeside++;
        String end = FighterRules.trainState(near, d, body.trainBeside, body.trainStarted,
                body.m_9236_().m_46467_());
        if (end != null) trainEnded(body, p, end);
    }

    /** Closes a training session; a finished one counts towards the bond,
     *  at most once a day. */
    static void trainEnded(FighterBody body, @Nullable ServerPlayer player, String why) {
        UUID with = body.trainWith;
        // Cleared before anything else so training() stops ticking this session even when the
        // method returns early below.
        body.trainWith = null;
        MinecraftServer server = body.m_20194_();
        String key = body.person();
        DMZSparking.LOGGER.info("[Fighters] training together of {} with {} ended: {} ({} ticks side by side).",
                key, with, why, body.trainBeside);
        // Without a player, server or key the session ends silently and nothing is granted.
        if (player == null || server == null || key == null) return;
        // Any reason but "done" becomes the chat key chat.dmzsparking.fighter.train.<why>, for
        // example "stopped" from the menu.
        if (!"done".equals(why)) {
            player.m_5661_(Component.m_237110_("chat.dmzsparking.fighter.train." + why,
                    body.m_5446_()).m_130940_(ChatFormatting.GOLD), true);
            return;
        }
        // Lessons, techniques and the bond only come from a session that ran its course.
        Tutoring.lesson(server, key, body, player);
        FighterTechniques.learnFrom(server, key, player);
        FighterRecord r = FighterPeople.alive(server, key) ? Fighters.record(server, key) : null;
        if (r == null) return;
        // Days are 24000-tick blocks of now(server): 50000 gives day 2, and the next bond is on
        // day 3.
        long today = now(server) / 24000L;
        FighterRecord.Standing known = r.standing(player.m_20148_());
        if (!FighterRules.bondsToday(known.trainedDay, today)) {
            say(player, body, "chat.dmzsparking.fighter.train.again", true);
            return;
        }
        FighterRecord.Standing s = Fighters.event(server, key, r, player, FighterRules.Event.TRAINING);
        // Set on the standing that event returned, then saved by the write below.
        s.trainedDay = today;
        FighterPeople.happened(server, key, now(server), "zusammen_trainiert", player.m_36316_().getName());
        write(server, key, r);
        say(player, body, "chat.dmzsparking.fighter.train.bond", true);
        DMZSparking.LOGGER.info("[Fighters] {} trained five minutes with {} - standing {} ({}), next bond on day {}.",
                key, player.m_36316_().getName(), s.value, FighterRules.stage(s.value), today + 1);
    }

    /** Ends the rivalry with one player: the score is kept, the rivalry is
     *  marked as ended. Returns the refusal reason or null. */
    static String endRivalry(MinecraftServer server, String key, ServerPlayer player) {
        FighterRecord r = key == null ? null : record(server, key);
        FighterRecord.Standing s = r == null ? null : r.known(player.m_20148_());
        if (s == null || !s.rival()) return "no_rivalry";
        FighterRules.Rivalry rv = s.rivalry;
        // The wins, losses, draws and last result carry over; only the final flag is set to false.
        s.rivalry = new FighterRules.Rivalry(rv.playerWins(),
                rv.playerLosses(), rv.draws(), rv.last(), false);
        s.rivalryEnded = true;
        FighterPeople.happened(server, key, now(server), "rivalitaet_ende",
                player.m_36316_().getName() + ": " + rv.playerWins() + ":" + rv.playerLosses());
        write(server, key, r);
        DMZSparking.LOGGER.info("[Fighters] {} ended the rivalry with {} at {}:{} ({} draws).",
                player.m_36316_().getName(), key, rv.playerWins(), rv.playerLosses(), rv.draws());
        return null;
    }

    /** Why a fighter will not join you, or null. */
    static String recruitRefusal(FighterBody body, ServerPlayer player,
                                 @Nullable FighterRecord.Standing s, @Nullable CompanionRecord rec) {
        if (rec != null) return "fighter_taken";
        String canon = KanonCast.recruitRefusal(player, body.person());
        if (canon != null) return canon;
        if (!FighterRules.mayRecruit(FighterRules.stage(s == null ? 0 : s.value),
                FighterConfig.recruitStage())) return "fighter_not_friend";
        if (Companions.full(player)) return "fighter_has_one";
        if (body.sparWith != null || body.m_5448_() != null
                || body.m_9236_().m_46467_() < body.fleeUntil) return "spar_busy";
        return null;
    }

    /** The recruit refusal in its short form, "gone" for a fighter without an
     *  active body, or null if he would join. */
    public static String recruitWhyNot(ServerPlayer player, String key) {
        FighterBody body = key == null ? null : ACTIVE.get(key);
        FighterRecord r = body != null && FighterPeople.alive(player.f_8924_, key)
                ? record(player.f_8924_, key) : null;
        if (r == null) return "gone";
        String why = recruitRefusal(body, player, r.known(player.m_20148_()),
                Companions.recordOf(player.f_8924_, key));
        // Long reasons shrink to short ones. The two kanon reasons pass through unchanged.
        // "spar_busy" and any other reason from KanonCast become "busy".
        return why == null ? null : switch (why) {
            case "fighter_taken" -> "taken";
            case "fighter_not_friend" -> "not_friend";
            case "fighter_has_one" -> "has_one";
            case "kanon_saga", "kanon_villain" -> why;
            default -> "busy";
        };
    }

    // swapping in and despawning
    /** A fighter goes along with a player: his active body is taken away. */
    public static void withdraw(MinecraftServer server, String key) {
        FighterBody body = key == null ? null : ACTIVE.get(key);
        if (body == null) return;
        takeBody(body);
        DMZSparking.LOGGER.info("[Fighters] {} goes along with a player - the fighter body is written back and taken away.", key);
    }

    /** Ends a companionship: the fighter goes back home and lives on his own again. */
    public static void backToOwnLife(MinecraftServer server, String key, @Nullable ServerPlayer owner) {
        // Keys that are not fighters are ignored, so this does nothing for other companions.
        FighterRecord r = key == null || !FighterPeople.isFighter(server, key)
                ? null : record(server, key);
        if (r == null) return;
        // His own life is reckoned from now on.
        r.reckoned = now(server);
        // Without a home he settles where the owner lets him go.
        if (r.homeChunk == null && owner != null) {
            r.homeWorld = owner.m_9236_().m_46472_().m_135782_().toString();
            r.homeChunk = new ChunkPos(owner.m_20183_()).m_45588_();
        }
        write(server, key, r);
        if (r.homeChunk != null) {
            FighterPeople.at(server, key, r.homeWorld, r.homeChunk);
        } else if (owner != null) {
            FighterPeople.at(server, key,
                    owner.m_9236_().m_46472_().m_135782_().toString(),
                    new ChunkPos(owner.m_20183_()).m_45588_());
        }
        if (owner != null && r.homeChunk != null) {
            // Tell the owner where the home is, with the distance if it is in his world.
            ChunkPos home = new ChunkPos(r.homeChunk);
            boolean here = owner.m_9236_().m_46472_().m_135782_().toString().equals(r.homeWorld);
            // The distance is rounded to whole units. It is -1 when the home lies in another
            // world, which also picks the home_elsewhere text.
            long far = here ? Math.round(Math.sqrt(owner.m_20275_(
                    home.m_151390_(), owner.m_20186_(), home.m_151393_()))) : -1L;
            owner.m_213846_(Component.m_237110_(
                    here ? "chat.dmzsparking.companion.home_at"
                            : "chat.dmzsparking.companion.home_elsewhere",
                    Component.m_237113_(name(server, key)),
                    home.m_151390_(), home.m_151393_(), far, r.homeWorld)
                    .m_130940_(ChatFormatting.GRAY));
        }
        DMZSparking.LOGGER.info("[Fighters] {} goes home to {}{} - power {}, rank {} kept.",
                key, r.homeChunk == null ? "?" : place(r.homeWorld, r.homeChunk),
                owner == null ? "" : " from " + owner.m_36316_().getName(),
                power(server, key), r.rank);
    }

    static String sparRefusal(FighterBody body, ServerPlayer player, @Nullable FighterRecord.Standing s) {
        // Only a standing at ENEMY or lower refuses. Unlike training and recruiting, no standing
        // at all is allowed to spar.
        if (s != null && FighterRules.stage(s.value).ordinal() <= FighterRules.Stage.ENEMY.ordinal())
            return "fighter_refuse";
        if (Spar.spars(player)) return "spar_self";
        // Busy here goes by Spar.taken, not by sparWith as in the other checks.
        if (Spar.taken(body) || body.m_5448_() != null || body.m_9236_().m_46467_() < body.fleeUntil)
            return "spar_busy";
        return null;
    }

    // the menu
    /** The lines the menu shows about a fighter, as far as this player knows him. */
    static List<Component> facts(FighterBody body, ServerPlayer player) {
        List<Component> out = new ArrayList<>();
        MinecraftServer server = player.f_8924_;
        String key = body.person();
        FighterRecord r = key == null ? null : record(server, key);
        if (r == null) return out;
        FighterRecord.Standing s = r.known(player.m_20148_());
        out.add(Component.m_237110_("gui.dmzsparking.fighter.fact.who",
                race(r), Component.m_237115_("gui.dmzsparking.fighter.rank."
                        + r.rank.name().toLowerCase(java.util.Locale.ROOT)), r.fights, r.wins));
        out.add(Component.m_237110_("gui.dmzsparking.fighter.fact.doing",
                Component.m_237115_("gui.dmzsparking.fighter.doing."
                        + doing(body).name().toLowerCase(java.util.Locale.ROOT))));
        // A player who senses ki learns the power for good.
        boolean senses = senses(player);
        // Sensing ki sets powerKnown once and saves it. Later looks then show the power even
        // without sensing.
        if (s != null && senses && !s.powerKnown) {
            s.powerKnown = true;
            write(server, key, r);
        }
        boolean knows = s != null && FighterRules.powerKnown(s.powerKnown,
                s.meetings, s.rivalry.any(), senses);
        out.add(Component.m_237110_("gui.dmzsparking.fighter.fact.power",
                knows ? Component.m_237113_(BattlePowerText.of(power(server, key)))
                        : Component.m_237115_("gui.dmzsparking.fighter.power.unknown")));
        int value = s == null ? 0 : s.value;
        out.add(Component.m_237110_("gui.dmzsparking.fighter.fact.standing",
                Component.m_237115_("gui.dmzsparking.fighter.stage."
                        + FighterRules.stage(value).name().toLowerCase(java.util.Locale.ROOT)), value));
        out.add(Component.m_237115_("gui.dmzsparking.fighter.style."
                + r.style.name().toLowerCase(java.util.Locale.ROOT)));
        if (s != null && s.rival()) out.add(rivalry(s.rivalry));
        // What changed about him since this player's last look.
        List<String> since = body.since.getOrDefault(player.m_20148_(), List.of());
        if (!since.isEmpty()) {
            MutableComponent changed = Component.m_237119_();
            // The first entry gets an empty prefix and the rest get ", ": ["a", "b"] reads "a, b".
            for (int i = 0; i < since.size(); i++) {
                changed.m_7220_(i == 0 ? Component.m_237119_() : Component.m_237113_(", "))
                        .m_7220_(Component.m_237115_("gui.dmzsparking.fighter.since." + since.get(i)));
            }
            out.add(Component.m_237110_("gui.dmzsparking.fighter.fact.since", changed));
        }
        // The techniques he knows.
        if (!r.techniques.isEmpty()) {
            MutableComponent list = Component.m_237119_();
            for (int i = 0; i < r.techniques.size(); i++)
                list.m_7220_(i == 0 ? Component.m_237119_() : Component.m_237113_(", "))
                        .m_7220_(FighterTechniques.name(r.techniques.get(i)));
            out.add(Component.m_237110_("gui.dmzsparking.fighter.fact.techniques", list));
        }
        return out;
    }

    /** The race line: fighters from another known planet carry it along. */
    static Component race(FighterRecord r) {
        Component race = Component.m_237115_("gui.dmzsparking.fighter.race." + r.race);
        // The part after the first colon: "dragonminez:namek" gives "namek". Without a colon
        // indexOf is -1, so the whole string is kept.
        String home = r.home.substring(r.home.indexOf(':') + 1);
        // Overworld fighters and homes missing from PLANETS show the plain race.
        return "minecraft:overworld".equals(r.home) || !PLANETS.containsKey(r.home)
                ? race : Component.m_237110_("gui.dmzsparking.fighter.race_of",
                race, Component.m_237115_("gui.dmzsparking.fighter.home." + home));
    }

    /** The rivalry line with the score and the last result. */
    static Component rivalry(FighterRules.Rivalry rv) {
        // An empty last result maps to the "none" key.
        String last = rv.last().isEmpty() ? "none" : rv.last();
        return Component.m_237110_(rv.rematch()
                        ? "gui.dmzsparking.fighter.fact.rivalry.rematch"
                        : "gui.dmzsparking.fighter.fact.rivalry",
                rv.playerWins(), rv.playerLosses(), rv.draws(),
                Component.m_237115_("gui.dmzsparking.fighter.last." + last));
    }

    // menu actions and the Senzu bean
    /** Runs the action the player chose from the menu. */
    static void chosen(FighterBody body, ServerPlayer player, String action) {
        switch (action) {
            case "talk" -> talk(body, player);
            case "circle" -> SaiyanCircle.offer(player);
            case "recruit" -> Recruit.offerFighter(player, body.person(), body, false);
            case "come_along" -> Recruit.offerFighter(player, body.person(), body, true);
            case "train" -> {
                String why = startTraining(body, player);
                if (why != null) Interaction.refused(player, body, why);
            }
            case "train_stop" -> trainEnded(body, player, "stopped");
            case "full_power" -> fullPower(body, player);
            case "life" -> FighterLife.card(player, body.person(), body);
            case "cut_in" -> FighterLife.cutIn(body, player);
            case "spar" -> {
                String why = startSpar(body, player);
                if (why != null) Interaction.refused(player, body, why);
            }
            default -> {
                // "yield" is handled here; any other unknown action is ignored.
                if ("yield".equals(action)) Spar.endFor(player.f_8924_, player.m_20148_(), "yielded");
            }
        }
    }

    /** A friend asks to see his full power: he charges, then shows it for a while. */
    static void fullPower(FighterBody body, ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        String key = body.person();
        FighterRecord r = key != null && FighterPeople.alive(server, key)
                ? record(server, key) : null;
        FighterRecord.Standing s = r == null ? null : r.known(player.m_20148_());
        long now = body.m_9236_().m_46467_();
        // A missing standing is refused as "gone". Every other case, including not yet being a
        // friend, is refused as "spar_busy".
        if (s == null || FighterRules.stage(s.value).ordinal() < FighterRules.Stage.FRIEND.ordinal()
                || body.sparWith != null || body.m_5448_() != null || now < body.fullPowerUntil) {
            Interaction.refused(player, body, s == null ? "gone" : "spar_busy");
            return;
        }
        // Charge first, then the shown power lasts; he stands still meanwhile.
        body.chargeUntil = now + FULL_POWER_CHARGE;
        body.fullPowerUntil = body.chargeUntil + FULL_POWER_SHOWN;
        body.fullPowerFor = player.m_20148_();
        body.m_21573_().m_26573_();
        // Seeing his full power also reveals it for good.
        if (!s.powerKnown) {
            s.powerKnown = true;
            write(server, key, r);
        }
        say(player, body, "chat.dmzsparking.fighter.full_power", true);
        DMZSparking.LOGGER.info("[Fighters] {} shows {} full power.", key, player.m_36316_().getName());
    }

    /** The charge is over: tells the player the shown form and its power. */
    static void fullPowerShown(FighterBody body) {
        MinecraftServer server = body.m_20194_();
        ServerPlayer player = server == null || body.fullPowerFor == null ? null
                : server.m_6846_().m_11259_(body.fullPowerFor);
        if (player == null || body.person() == null) return;
        String form = body.puppetForm();
        // An empty form picks the base text; otherwise the form name is passed along.
        player.m_5661_(Component.m_237110_(form.isEmpty() ? "chat.dmzsparking.fighter.full_power.base"
                        : "chat.dmzsparking.fighter.full_power.form", body.m_5446_(),
                BattlePowerText.of(bodyPower(server, body.person(), form)), form)
                .m_130940_(ChatFormatting.GOLD), false);
    }

    /** A Senzu bean given to a fighter or companion: a hurt one eats it, a
     *  whole one keeps it for later, up to two. Eaten or kept, the bean is
     *  used up; refused, it is not. */
    public static boolean senzuGiven(SagaResident body, ServerPlayer giver, InteractionHand hand) {
        ItemStack stack = giver.m_21120_(hand);
        // An empty hand gives no id, so this returns false and the normal interaction goes on.
        ResourceLocation id = stack.m_41619_() ? null : ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (!FighterConfig.senzu() || id == null
                || !"dragonminez:senzu_bean".equals(id.toString())) return false;
        MinecraftServer server = giver.f_8924_;
        String key = body instanceof FighterBody f ? f.person()
                : body instanceof CompanionBody c ? c.person() : null;
        // Bodies of other kinds, or without a person, do not take part.
        if (key == null) return false;
        // Fighters only take it from friends; companions always do.
        if (body instanceof FighterBody) {
            FighterRecord r = record(server, key);
            FighterRecord.Standing s = r == null ? null : r.known(giver.m_20148_());
            if (s == null || FighterRules.stage(s.value).ordinal()
                    < FighterRules.Stage.FRIEND.ordinal()) {
                giver.m_5661_(Component.m_237110_("chat.dmzsparking.fighter.senzu.refused",
                        body.m_5446_()).m_130940_(ChatFormatting.GRAY), true);
                // true marks the interaction as handled even though the bean stays in the hand.
                return true;
            }
        }
        CompoundTag v = CompanionPeople.values(server, key);
        // A negative stored count is treated as 0.
        int kept = Math.max(0, v.m_128451_("senzu"));
        String said;
        // A hurt body always eats, even with two kept; the kept count is left as it is.
        if (body.m_21223_() < body.m_21233_()) {
            body.m_21153_(body.m_21233_());
            said = "eaten";
        } else if (kept >= 2) {
            giver.m_5661_(Component.m_237110_("chat.dmzsparking.fighter.senzu.full",
                    body.m_5446_()).m_130940_(ChatFormatting.GRAY), true);
            return true;   // bean stays in your hand
        } else {
            // Already whole: he holds this one for his next fight.
            v.m_128405_("senzu", kept + 1);
            CompanionPeople.putValues(server, key, v);
            said = "kept";
        }
        // The stack is not shrunk while the f_35937_ ability flag is set.
        if (!giver.m_150110_().f_35937_) stack.m_41774_(1);
        giver.m_5661_(Component.m_237110_("chat.dmzsparking.fighter.senzu." + said, body.m_5446_())
                .m_130940_(ChatFormatting.GOLD), true);
        DMZSparking.LOGGER.info("[Fighters] {} gave {} a senzu - {}.", giver.m_36316_().getName(), key, said);
        return true;
    }

    /** A line in whichever balloon the body carries. */
    static void bubble(SagaResident body, String key, long ticks) {
        // Other residents fall back to setSpeech, which ignores ticks.
        if (body instanceof FighterBody fighter) fighter.bubble(key, ticks);
        else if (body instanceof CompanionBody companion) companion.bubble(key, ticks);
        else body.setSpeech(key);
    }

    /** He eats one of his kept Senzu beans mid-fight when the rules say so:
     *  full health, one bean less. */
    public static boolean eatSenzu(SagaResident body, double foeDistance) {
        MinecraftServer server = body.m_20194_();
        String key = body instanceof FighterBody f ? f.person()
                : body instanceof CompanionBody c ? c.person() : null;
        if (server == null || key == null || !FighterConfig.senzu()) return false;
        CompoundTag v = CompanionPeople.values(server, key);
        int kept = Math.max(0, v.m_128451_("senzu"));
        // Health is passed as a fraction of max health. Max health is floored at 1 so the division
        // never is by zero.
        if (!KernRules.takesSenzu(body.m_21223_() / Math.max(1f, body.m_21233_()), foeDistance, kept)) return false;
        // Writes kept - 1; the count stays non-negative only if takesSenzu refuses when kept is 0.
        v.m_128405_("senzu", kept - 1);
        CompanionPeople.putValues(server, key, v);
        body.m_21153_(body.m_21233_());
        bubble(body, "chat.dmzsparking.fighter.bubble.senzu", BUBBLE_TICKS);
        DMZSparking.LOGGER.info("[Fighters] {} eats a kept senzu in the fight ({} left).", key, kept - 1);
        return true;
    }
    /**
     * Persistent fighters: a {@link FighterPeople} record per person, embodied by a {@link FighterBody}
     * while loaded, with the decisions in {@link FighterRules}.
     */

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

    /**
     * Checks the fighters' data files and language lines; returns what is wrong. */
    static List<String> checkData() {
        // An empty list means the data passed. healthAfter must keep 0.30 at 100, give 1.0 at
        // 24,001, cap 1.7 at 1.0 and give 1.0 for a negative time.
        List<String> wrong = new ArrayList<>();
        // a fighter's hurt share lasts one day, no longer
        if (healthAfter(0.30F, 100L) != 0.30F
                || healthAfter(0.30F, 24_001L) != 1.0F
                || healthAfter(1.7F, 0L) != 1.0F
                || healthAfter(0.30F, -5L) != 1.0F)
            wrong.add("a fighter's hurt share is not kept across a role change for a day, or not dropped after it");
        // Names must be unique across all races of all planets, not only within one pool.
        Set<String> all = new HashSet<>();
        for (var planet : PLANETS.entrySet()) {
            JsonObject d = data(planet.getKey());
            // A planet missing any of the three sections is skipped, because the lookups below
            // would find nothing to read.
            if (!d.has("aussehen") || !d.has("namen") || !d.has("rassen")) {
                wrong.add(planet.getValue() + " lacks its shares, names or look frame"); continue;
            }
            // Vegeta and Namek make only their own race
            String own = Map.of("dmzsparking:vegeta", "saiyan",
                    "dragonminez:namek", "namekian").get(planet.getKey());
            // Only Vegeta and Namek have an own race. For the overworld own is null and any set of
            // races passes. The race set must equal the own race exactly, so a second race also
            // fails.
            if (own != null && !d.getAsJsonObject("rassen").keySet().equals(Set.of(own)))
                wrong.add(planet.getValue() + " makes others than " + own + "s");
            for (String race : d.getAsJsonObject("rassen").keySet()) {
                // This is null when the names section has no entry for the race.
                JsonArray pool = d.getAsJsonObject("namen").getAsJsonArray(race);
                if (pool == null || pool.isEmpty()) {
                    wrong.add("no names for the race " + race + " in " + planet.getValue()); continue;
                }
                for (JsonElement n : pool) {
                    // Each repeat after the first is reported, so a name listed three times yields
                    // two entries.
                    if (!all.add(n.getAsString()))
                        wrong.add("the name " + n.getAsString() + " is in the pools twice");
                }
            }
            // the look checks need to know whether DragonMineZ's fighter armor is registered
            boolean items;
            // Any failure reading the item registry counts as the armor being absent, so the check
            // still runs.
            try { items = ForgeRegistries.ITEMS.containsKey(
                    ResourceLocation.fromNamespaceAndPath("dragonminez", "fighter_armor_chestplate")); }
            catch (Throwable offline) { items = false; }
            wrong.addAll(FighterLooks.check(planet.getKey(), planet.getValue(), d, items));
        }
        // the preview of the looks is only logged when nothing is wrong
        if (wrong.isEmpty())
            DMZSparking.LOGGER.info("[Fighters] looks of Earth's fighters: {}.",
                    FighterLooks.variety(data("minecraft:overworld"), 200));
        // every line a fighter or the menus may show must be in en_us
        try (InputStream in = Fighters.class.getResourceAsStream(
                "/assets/dmzsparking/lang/en_us.json")) {
            // A missing en_us file becomes an empty object, so every line below is then reported
            // missing instead of the read failing.
            JsonObject lang = in == null ? new JsonObject() : JsonParser
                    .parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // Variant 0 has no suffix. A count of 3 asks for key, key.1 and key.2.
            for (var e : VARIANTS.entrySet()) for (int v = 0; v < e.getValue(); v++) {
                String line = "chat.dmzsparking.fighter." + e.getKey()
                        + (v == 0 ? "" : "." + v);
                if (!lang.has(line)) wrong.add("the line variant " + line + " is missing in en_us");
            }
            // Locale.ROOT keeps the lowercasing of enum names independent of the server's locale.
            for (FighterRules.Doing doing : FighterRules.Doing.values())
                if (!lang.has("gui.dmzsparking.fighter.doing."
                        + doing.name().toLowerCase(java.util.Locale.ROOT)))
                    wrong.add("the menu cannot name what a fighter does: " + doing);
            // the lines of masters and their students
            for (String k : List.of(
                    "gui.dmzsparking.living_world.mentor.student_of",
                    "gui.dmzsparking.living_world.mentor.master_of",
                    "gui.dmzsparking.living_world.life.schueler",
                    "gui.dmzsparking.living_world.life.lehrer",
                    "gui.dmzsparking.living_world.life.lehre_gleich",
                    "gui.dmzsparking.living_world.life.lehre_ende",
                    "gui.dmzsparking.living_world.life.lehrer_tot",
                    "gui.dmzsparking.living_world.life.schueler_tot",
                    "chat.dmzsparking.fighter.bubble.teach",
                    "chat.dmzsparking.fighter.bubble.learn",
                    "gui.dmzsparking.menu.companions.mentoring.allow",
                    "gui.dmzsparking.menu.companions.mentoring.deny",
                    "chat.dmzsparking.companion.mentoring.allow",
                    "chat.dmzsparking.companion.mentoring.deny",
                    "chat.dmzsparking.companion.refused.order.no_mentoring"))
                if (!lang.has(k)) wrong.add("a master and student line is missing in en_us: " + k);
            // Mentor dials need only their ".how" line. Dials of the progress, ownLives and combat
            // groups need both the name and the ".how" line.
            for (FighterConfig.Dial d : FighterConfig.DIALS) {
                if (d.path().startsWith("livingWorld.mentors.")
                        && !lang.has("gui.dmzsparking.living_world.dial."
                                + d.path() + ".how"))
                    wrong.add("a Living World 5 dial has no line in en_us: " + d.path());
                // the kern's dials need a name and a line
                boolean kern = d.path().startsWith("livingWorld.progress.")
                        || d.path().startsWith("livingWorld.ownLives.")
                        || d.path().startsWith("livingWorld.combat.");
                if (kern && (!lang.has("gui.dmzsparking.living_world.dial."
                                + d.path())
                        || !lang.has("gui.dmzsparking.living_world.dial."
                                + d.path() + ".how")))
                    wrong.add("a p-kaempfer-kern dial has no name or line in en_us: "
                            + d.path());
            }
            // the newer kinds of life events need words
            for (String k : List.of("lektion_niederlage", "studium", "praxis",
                    "heimweg", "rivale_von", "herausforderung", "zurueckgesetzt"))
                if (!lang.has("gui.dmzsparking.living_world.life." + k))
                    wrong.add("a fighter's new story line has no words in en_us: " + k);
            // full power, senzu and home lines
            for (String k : List.of("chat.dmzsparking.fighter.full_power",
                    "chat.dmzsparking.fighter.full_power.base",
                    "chat.dmzsparking.fighter.full_power.form",
                    "chat.dmzsparking.fighter.senzu.eaten",
                    "chat.dmzsparking.fighter.senzu.kept",
                    "chat.dmzsparking.fighter.senzu.full",
                    "chat.dmzsparking.fighter.senzu.refused",
                    "chat.dmzsparking.fighter.bubble.senzu",
                    "chat.dmzsparking.fighter.bubble.beam_duel",
                    "chat.dmzsparking.fighter.bubble.climb",
                    "gui.dmzsparking.person.action.full_power",
                    "gui.dmzsparking.person.sub.full_power",
                    "gui.dmzsparking.person.how.full_power",
                    "chat.dmzsparking.companion.home_at",
                    "chat.dmzsparking.companion.home_elsewhere"))
                if (!lang.has(k))
                    wrong.add("a p-kaempfer-kern line is missing in en_us: " + k);
            wrong.addAll(FighterLife.check(lang));
            // story help and the person view: every tab, label and value line
            List<String> profile = new ArrayList<>(List.of(
                    "gui.dmzsparking.menu.companions.storyhelp",
                    "gui.dmzsparking.menu.companions.storyhelp.how",
                    "gui.dmzsparking.menu.companions.storyhelp.on",
                    "gui.dmzsparking.menu.companions.storyhelp.off",
                    "chat.dmzsparking.companion.story_help.on",
                    "chat.dmzsparking.companion.story_help.off",
                    "gui.dmzsparking.living_world.dial.livingWorld.profile.journalDays",
                    "gui.dmzsparking.living_world.dial.livingWorld"
                            + ".profile.journalDays.how"));
            for (String k : List.of("tab.overview", "tab.power", "tab.forms",
                    "tab.style", "tab.bonds", "tab.life", "tab.orders",
                    "goal.form", "talent.share", "trained.minutes",
                    "lesson.value", "rank.next", "forms.none_race", "forms.off",
                    "forms.story", "forms.owner",
                    "forms.world", "forms.top", "forms.mastery",
                    "techniques.none", "kicker.events", "kicker.fighters",
                    "kicker.journal", "kicker.story", "record.value"))
                profile.add("gui.dmzsparking.person." + k);
            for (String k : List.of("now", "where", "today", "goal", "nature",
                    "mood", "power", "talent", "trained", "focus",
                    "lesson", "rank", "potential", "forms", "style",
                    "archetype", "techniques", "from_players", "kit",
                    "standing", "memories", "home", "bed", "plan", "record"))
                profile.add("gui.dmzsparking.person.label." + k);
            for (Enum<?> e : List.of(com.nornelio.dmzsparking.story.Era.values(),
                    FighterRules.Event.values(), KernRules.Talent.values(),
                    KernRules.Archetype.values(), KernRules.Study.values())
                    .stream().flatMap(java.util.Arrays::stream).toList()) {
                // Anything that is not an Era, Event, Talent or Archetype falls to the study
                // prefix, so a new enum added to the list would be filed as a study.
                String kind = e instanceof com.nornelio.dmzsparking.story.Era ? "era."
                        : e instanceof FighterRules.Event ? "event."
                        : e instanceof KernRules.Talent ? "talent."
                        : e instanceof KernRules.Archetype ? "archetype."
                        : "forms.study.";
                if (e != KernRules.Study.NONE) // the hidden start step has no word
                profile.add("gui.dmzsparking.person." + kind + e.name().toLowerCase(Locale.ROOT));
            }
            for (String k : profile)
                if (!lang.has(k))
                    wrong.add("a line of the person view is missing in en_us: " + k);
            wrong.addAll(KanonCast.check(lang));
            wrong.addAll(Rivals.check(lang));
        } catch (Exception e) {
            // One exception ends the language checks at that point, and the checks still to come
            // inside the try are not reported.
            wrong.add("en_us cannot be read for the fighters' lines: " + e);
        }
        // These checks do not need en_us and run even when it could not be read.
        wrong.addAll(KernRules.check(SagaEras.openers()));
        wrong.addAll(CombatDirector.check());
        // story help for companions
        wrong.addAll(StoryHelp.check());
        // the person view's rules
        wrong.addAll(ProfileRules.check());
        // without the ceiling a strong fighter's body must go beyond the era's
        if (bodyOf(1_000_000_000L, com.nornelio.dmzsparking.story.Era.PROLOGUE, 0L)[0] <= 
                FighterRules.body(1_000_000_000L, com.nornelio.dmzsparking.story.Era.PROLOGUE, 0L)[0]
                && FighterConfig.noCeiling())
            wrong.add("without the ceiling a strong fighter's body is still held to the era's (panel, ki sense and body are not one value)");
        // names already given are skipped; a spent pool numbers its names
        var two = new JsonArray(); two.add("A"); two.add("B");
        // A null pool falls back to the plain name "Fighter".
        if (!"B".equals(nameFrom(two, Set.of("A"), 0))
                || !"A II".equals(nameFrom(two, Set.of("A", "B"), 0))
                || !"Fighter".equals(nameFrom(null, Set.of(), 0)))
            wrong.add("a name already given is given again, or a spent pool does not number its names");
        return wrong;
    }

    /** Which living fighters a reset hits: one, one player's or all; null if the person or player is unknown. */
    static List<String> resetTargets(MinecraftServer server, String scope, String arg) {
        List<String> out = new ArrayList<>();
        // The person scope returns exactly that key, and only if it is a living fighter. Otherwise
        // it returns null.
        if ("person".equals(scope))
            return FighterPeople.isFighter(server, arg) && FighterPeople.alive(server, arg)
                    ? List.of(arg) : null;
        // Any scope other than "person" or "player" leaves owner null and so targets every living
        // fighter.
        UUID owner = null;
        if ("player".equals(scope)) { // online or from the profile cache
            // An online player is tried first. Otherwise the name is looked up in the profile
            // cache, and a server without a cache yields null.
            ServerPlayer online = server.m_6846_().m_11255_(arg);
            owner = online != null ? online.m_20148_() : server.m_129927_() == null
                    ? null : server.m_129927_().m_10996_(arg).map(GameProfile::getId)
                    .orElse(null);
            // An unknown player gives null, which is distinct from the empty list a known player
            // with no living fighters gets.
            if (owner == null) return null;
        }
        for (String key : FighterPeople.keys(server)) {
            if (!FighterPeople.alive(server, key)) continue;
            CompanionRecord rec = owner == null ? null : Companions.recordOf(server, key);
            // When a player is named, fighters with no companion record or with another owner are
            // left out.
            if (owner != null && (rec == null || !owner.equals(rec.owner()))) continue;
            out.add(key);
        }
        return out;
    }

    /**
     * Resets the forms or the power of the given fighters. Forms: ladder skills are cut
     * down to the highest step the story still allows. Power: back to the talent's start
     * for the world's era or the fighter's home. Without apply it only reports what
     * would change.
     */
    static List<String> reset(MinecraftServer server, String what,
                              List<String> keys, boolean apply) {
        List<String> out = new ArrayList<>();
        int changed = 0;
        for (String key : keys) {
            FighterRecord r = record(server, key);
            // Keys without a record are skipped and not counted as changed. They still count in
            // keys.size() in the header.
            if (r == null) continue;
            String line;
            if ("forms".equals(what)) {
                // For each ladder skill, this keeps the highest rung level the fighter has reached
                // that the story still allows. If a skill is at level 3 and the story allows only
                // rungs 1 and 2, next gets 2.
                Map<String, Integer> next = new LinkedHashMap<>();
                for (FormLadder.Rung rung : FormLadder.ladder(r.race)) {
                    Integer level = r.formSkills.get(rung.skill());
                    if (level != null && rung.level() <= level
                            && storyAllows(server, key, r, rung.group(), rung.id()))
                        next.merge(rung.skill(), rung.level(), Math::max);
                }
                Map<String, Integer> kept = new LinkedHashMap<>();
                // a ladder skill keeps at most the highest level the story still allows
                Set<String> ladderSkills = new HashSet<>();
                FormLadder.ladder(r.race).forEach(x -> ladderSkills.add(x.skill()));
                // Skills off the ladder are copied unchanged. A ladder skill with no allowed rung
                // is dropped. Any other ladder skill is capped, so level 3 with 2 allowed becomes
                // 2.
                r.formSkills.forEach((skill, level) -> {
                    int allowed = next.getOrDefault(skill, 0);
                    // a skill with no step on the ladder stays as it is
                    if (!ladderSkills.contains(skill)) kept.put(skill, level);
                    else if (allowed > 0) kept.put(skill, Math.min(level, allowed));
                });
                // Fighters with nothing to cut and no old free forms are skipped entirely. They
                // are neither listed nor counted as changed.
                if (kept.equals(r.formSkills) && !r.oldFormsFree) continue;
                line = name(server, key) + " (" + key + "): forms " + r.formSkills
                        + " -> " + kept;
                if (apply) {
                    // A body set in the world is taken first, and the record is read again
                    // afterwards. The edits below then go onto the record as it stands after the
                    // body is gone.
                    FighterBody body = body(key);
                    if (body != null) {
                        takeBody(body);
                        r = record(server, key);
                    }
                    r.formSkills.clear();
                    r.formSkills.putAll(kept);
                    // A Minecraft day is 24,000 ticks, so this is the day number. At tick 50,000
                    // it gives day 2, and FormLadder.held judges held forms by that day.
                    long today = now(server) / 24_000L;
                    Set<String> held = FormLadder.held(r, today);
                    r.formSince.keySet().removeIf(id -> !held.contains(id));
                    // A target that is no longer held is kept only while its rung exists and the
                    // story allows it. Otherwise the target and its gathered points are cleared
                    // together.
                    if (r.formTarget != null && !held.contains(r.formTarget)) {
                        var t = FormLadder.rung(r.race, r.formTarget);
                        if (t == null || !storyAllows(server, key, r, t.group(), t.id())) {
                            r.formTarget = null;
                            r.formPoints = 0;
                        }
                    }
                    r.oldFormsFree = false; // so the old forms do not come back on by themselves
                    // This clears the shown form of every fighter, not only this one.
                    SHOWN_FORM.clear();
                    FighterPeople.happened(server, key, now(server),
                            "zurueckgesetzt", "forms");
                    write(server, key, r);
                }
            } else {
                // A fighter with no talent set gets one derived from its potential, and that
                // talent is stored below.
                KernRules.Talent talent = r.talent != null ? r.talent
                        : KernRules.fromPotential(potential(server, key));
                // The start is anchored to whichever is later: the world era's anchor or the
                // fighter's home anchor.
                long anchor = Math.max(FighterRules.anchor(worldEra(server)),
                        r.homeAnchor);
                long start = PowerScale.effective(
                        KernRules.talentStart(anchor, talent));
                // Power is read before the body is taken, so the report compares against the value
                // the fighter had in the world.
                long before = power(server, key);
                line = name(server, key) + " (" + key + "): power " + before
                        + " -> about " + start + " (" + talent + " talent's start)";
                if (apply) {
                    FighterBody gone = body(key);
                    if (gone != null) { takeBody(gone); r = record(server, key); }
                    // with DMZ stats on, the stats are set to fit the new power
                    int[] stats = FighterConfig.dmzStats()
                            ? DmzStats.migrate(r.race, r.style, start) : null;
                    // The value is -1 when DMZ stats are off. Migrated stats are adopted only if
                    // they show a positive power. Otherwise the old stats stay and the talent's
                    // start is used.
                    long shown = stats == null ? -1 : DmzStats.shown(r.race, stats);
                    r.stats = stats == null || shown <= 0 ? r.stats : stats;
                    long now = shown > 0 ? shown : start;
                    CompoundTag v = CompanionPeople.values(server, key);
                    v.m_128356_("kampfkraft", now); // and training grows from here
                    CompanionPeople.putValues(server, key, v);
                    r.talent = talent;
                    r.startPower = now;
                    FighterPeople.happened(server, key, now(server), "zurueckgesetzt",
                            "power " + before + " -> " + now);
                    write(server, key, r);
                    line += " = " + now;
                }
            }
            changed++;
            // Only the first 12 lines are listed, but every change is counted. The header added at
            // index 0 makes the list at most 13 long.
            if (out.size() < 12) out.add(line);
            if (apply) DMZSparking.LOGGER.info("[Fighters] reset {}: {}", what, line);
        }
        // The header goes first and reports the changed count against all keys given.
        out.add(0, (apply ? "Reset " : "Would reset ") + what + " of "
                + changed + " of " + keys.size() + " fighter(s)"
                + (changed > 12 ? " (first 12 shown)" : "") + ":");
        return out;
    }

    static String census(MinecraftServer server) {
        int alive = 0, dead = 0;
        for (String key : FighterPeople.keys(server))
            if (FighterPeople.alive(server, key)) alive++; else dead++;
        return "fighters: " + alive + " alive (stock " + FighterConfig.get(FighterConfig.STOCK)
                + ", per planet earth/vegeta/namek " + FighterConfig.stock("minecraft:overworld") + "/"
                + FighterConfig.stock("dmzsparking:vegeta") + "/"
                + FighterConfig.stock("dragonminez:namek") + "), "
                + dead + " fallen, " + ACTIVE.size() + " bodies set, world era "
                + worldEra(server) + (FighterConfig.enabled() ? "" : " - switched off");
    }
}
