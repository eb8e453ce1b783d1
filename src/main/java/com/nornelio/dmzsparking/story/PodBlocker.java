package com.nornelio.dmzsparking.story;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.world.data.StructurePlanSavedData;
import com.dragonminez.server.world.structure.placement.BiomeAwareUniquePlacement;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.arena.PodBesideCity;
import com.nornelio.dmzsparking.galaxy.GalaxyState;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Asks DragonMineZ where its Saiyan pod is and decides whether the story is
 * blocked because the pod cannot exist in this world.
 *
 * <p>A blocker is recorded only when the pod is registered, its site is not
 * known, and DragonMineZ says there is no place for it: custom structure
 * generation is switched off, or the finished plan gave the pod's salt up.
 * Anything that cannot be read comes out as UNKNOWN and never as a blocker.
 *
 * <p>The first date of a blocker is kept in a per-world record while its kind
 * stays the same. Operators are told on server start, on login and through
 * {@code /dmzsparking story blockers}. Nothing is placed and no quest is changed.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class PodBlocker {

  /** The structure the quest waits for. */
  public static final String STRUCTURE = "dragonminez:vegeta_pod";
  /** The quest it blocks. */
  public static final String QUEST = "saiyan_saga:14";
  /** DragonMineZ' structure plan file in the overworld's data storage. */
  static final String PLAN_FILE = "dragonminez_structure_plan";

  private static final long CACHE_TICKS = 100L;

  /** The verdict of the last read. */
  private static volatile Assessment cached;
  /**
   * Long.MIN_VALUE marks that nothing has been read yet. cached is null while this holds.
   */
  private static volatile long cachedAt = Long.MIN_VALUE;

  private PodBlocker() {
  }

  @SubscribeEvent
  public static void onServerStopped(ServerStoppedEvent event) {
    // The cache is cleared so a later server in the same JVM does not reuse this world's verdict
    // against a restarted tick counter.
    cached = null;
    cachedAt = Long.MIN_VALUE;
  }

  // ---------------------------------------------------------------------------
  // The verdict
  // ---------------------------------------------------------------------------

  /** How DragonMineZ stands on the pod. Only OFF and NO_PLACE are blockers. */
  public enum Verdict {
    /** The story knows a site, or a player stood inside it. */
    PRESENT,
    /** The plan has a position and says the structure was built. */
    BUILT,
    /** The plan has a position, not marked built yet. */
    PLANNED,
    /** The plan is missing or not finished yet. */
    PLANNING,
    /** Switched off in DragonMineZ' own config. */
    OFF,
    /** The finished plan gave the salt up. */
    NO_PLACE,
    /** Inconclusive: never a blocker. */
    UNKNOWN;

    /** Whether this verdict blocks the story. */
    public boolean blocker() {
      // Only these two verdicts are recorded, shown in red, or logged as warnings.
      return this == OFF || this == NO_PLACE;
    }
  }

  /**
   * One reading. Plain data, so decision tables can be written without a server.
   */
  public record Facts(
          /** {@code dragonminez:vegeta_pod} is a structure this DragonMineZ registers. */
          boolean registered,
          /** The story already knows a site, or a player stood inside the structure. */
          boolean siteKnown,
          /** {@code generateCustomStructures}, or {@code null} when the config is not readable. */
          Boolean customStructures,
          /** A registered structure set asks for the structure. */
          boolean inSet,
          /** The placement salt that asks for it, or {@code null} when nothing drives a placement. */
          Integer salt,
          /** What the plan says about that salt. */
          Plan plan,
          /** The error if the plan could not be read, else {@code null}. */
          String planError) {
  }

  /** What the plan says about one salt. */
  public record Plan(boolean exists, boolean resolved, ChunkPos position, boolean built, boolean exhausted) {
    /**
     * This stands for no plan file: nothing exists, nothing is resolved, no position.
     */
    public static final Plan ABSENT = new Plan(false, false, null, false, false);
  }

  /** A verdict and the evidence it rests on. */
  public record Assessment(Verdict verdict, String evidence) {
  }

  /** The one place that decides a verdict. */
  public static Assessment judge(Facts f) {
    if (!f.registered()) {
      return new Assessment(Verdict.UNKNOWN,
              "this DragonMineZ does not register " + STRUCTURE);
    }
    // The site is already known.
    if (f.siteKnown()) {
      return new Assessment(Verdict.PRESENT,
              "the story knows its site (found by DragonMineZ' locator or a player stood inside it)");
    }

    // A null plan reads the same as no plan file.
    Plan plan = f.plan() == null ? Plan.ABSENT : f.plan();
    // A known position is checked before the config switch. A plan that already placed the salt
    // outranks switched-off generation, so check() expects PLANNED, not OFF, for that case.
    if (f.salt() != null && plan.position() != null) {
      return new Assessment(plan.built() ? Verdict.BUILT : Verdict.PLANNED,
              "DragonMineZ' plan: salt " + f.salt() + " at chunk "
                      + plan.position().f_45578_ + ", " + plan.position().f_45579_
                      + (plan.built() ? ", marked built" : ", not marked built yet"));
    }
    // Only an explicit false counts. A null from an unreadable config falls through, so a given-up
    // plan can still be judged NO_PLACE.
    if (Boolean.FALSE.equals(f.customStructures())) {
      return new Assessment(Verdict.OFF, "DragonMineZ server config: generateCustomStructures = false");
    }
    // With no set asking for the structure, nothing shows it cannot exist, so this is not a
    // blocker.
    if (!f.inSet()) {
      return new Assessment(Verdict.UNKNOWN,
              "no registered structure set places " + STRUCTURE + " (a datapack may have parked it)");
    }
    // From here a structure set asks for the structure.
    if (f.salt() == null) {
      return new Assessment(Verdict.UNKNOWN,
              "the structure set placing " + STRUCTURE + " is not driven by DragonMineZ' planner");
    }
    // The plan error is checked before the plan itself. After a failed read the plan is still
    // ABSENT, which would otherwise be reported as PLANNING.
    if (f.planError() != null) {
      return new Assessment(Verdict.UNKNOWN, "DragonMineZ' plan could not be read: " + f.planError());
    }
    if (plan.exists() && plan.resolved()) {
      if (plan.exhausted()) {
        return new Assessment(Verdict.NO_PLACE,
                "DragonMineZ' finished plan gave salt " + f.salt() + " up ('No valid placement found')");
      }
      // Finished, but the salt is neither placed nor given up.
      return new Assessment(Verdict.UNKNOWN,
              "DragonMineZ' finished plan has salt " + f.salt() + " neither placed nor given up");
    }
    // The plan does not exist yet or is not finished.
    return new Assessment(Verdict.PLANNING,
            plan.exists() ? "DragonMineZ' plan is not finished yet" : "DragonMineZ has no plan file in this world yet");
  }

  /**
   * Fold one verdict into the blocker record. A blocker keeps its first date
   * while its kind stays the same. Any other decided verdict ends it; an
   * undecidable one leaves the record alone.
   *
   * @return whether the record has to be persisted
   */
  public static boolean apply(CompoundTag blockers, Assessment a, long now) {
    CompoundTag before = blockers.m_128441_(STRUCTURE) ? blockers.m_128469_(STRUCTURE) : null;
    if (a.verdict().blocker()) {
      CompoundTag entry = new CompoundTag();
      // A kind is the same only by enum name. OFF followed by NO_PLACE starts a new date, which
      // check() tests at 4000.
      boolean same = before != null && a.verdict().name().equals(before.m_128461_("kind"));
      entry.m_128359_("kind", a.verdict().name());
      // The same kind keeps the first date; a new kind starts a new one.
      entry.m_128356_("since", same && before.m_128441_("since") ? before.m_128454_("since") : now);
      entry.m_128359_("evidence", a.evidence());
      entry.m_128359_("quest", QUEST);
      // The entry is rebuilt on every call, so equality with the stored entry means nothing
      // changed and the record stays clean. A different evidence text still counts as a change and
      // is persisted with the old date.
      if (entry.equals(before)) {
        return false;
      }
      blockers.m_128365_(STRUCTURE, entry);
      return true;
    }
    // Every decided non-blocker ends the record, PLANNING included. Only UNKNOWN leaves it as it
    // was.
    if (before != null && a.verdict() != Verdict.UNKNOWN) {
      blockers.m_128473_(STRUCTURE);
      return true;
    }
    return false;
  }

  /** The first date of the current blocker, or null when none is recorded. */
  public static Long since(CompoundTag blockers) {
    // check() requires null here for an empty record, so a missing entry must not yield a date.
    CompoundTag entry = blockers.m_128469_(STRUCTURE);
    return entry.m_128441_("since") ? entry.m_128454_("since") : null;
  }

  // ---------------------------------------------------------------------------
  // Lines
  // ---------------------------------------------------------------------------

  /** The line players see about the pod. */
  public static String playerLine(Verdict v, boolean craterPods) {
    String why = switch (v) {
      case OFF -> "this server switched DragonMineZ' structures off, so it was never built.";
      case NO_PLACE -> "DragonMineZ found no place for it in this world.";
      default -> "";
    };
    // Non-blockers get a waiting line, and why stays unused.
    if (!v.blocker()) {
      return "DragonMineZ has not placed the Saiyan pod (Vegeta Pod) yet,"
              + " or its place is not known yet. The story waits here and looks again by itself.";
    }
    String s = "The story is blocked in this world. Missing: DragonMineZ' Saiyan pod"
            + " (Vegeta Pod) - " + why
            + " Repairing the Saiyan pod and the trip to Namek cannot be finished until it exists."
            + " Your progress is kept and nothing is skipped."
            + (craterPods ? " The pod in the crater is wreckage, not the one Bulma can repair." : "")
            + " Only a server operator can solve this; training and everything outside the story stay open.";
    return s;
  }

  /**
   * The finding an operator gets: the missing object, why, and since when.
   */
  public static String operatorLine(Assessment a, Long since) {
    // The time is cut to whole minutes, and epoch 0 gives the string check() looks for. Only OFF
    // and NO_PLACE reach this line, so every other verdict is labelled no place.
    String when = since == null ? "not recorded"
            : Instant.ofEpochMilli(since).truncatedTo(ChronoUnit.MINUTES).toString();
    return "BLOCKER " + STRUCTURE + " (" + (a.verdict() == Verdict.OFF ? "switched off"
            : "no place") + ", since " + when + "): " + QUEST + " cannot be finished in this world."
            + " Evidence: " + a.evidence()
            + ". Nothing is placed and nothing is skipped."
            + " See /dmzsparking story blockers.";
  }

  /** What an operator can do about the verdict. */
  public static String wayOut(Verdict v) {
    return switch (v) {
      case OFF -> "Your setting: switch generateCustomStructures on in DragonMineZ' server config,"
              + " then DragonMineZ plans it itself. This mod restores nothing.";
      case NO_PLACE -> "No repair in this build; a bounded restore awaits a decision."
              + " Vanilla /place sets the blocks but no structure start, so quest 14 stays unsolvable after it.";
      default -> "Nothing to do: not a blocker.";
    };
  }

  // ---------------------------------------------------------------------------
  // Reading DragonMineZ
  // ---------------------------------------------------------------------------

  /** The verdict, cached for {@link #CACHE_TICKS} server ticks. */
  public static Assessment assess(MinecraftServer server) {
    long now = server.m_129921_();
    Assessment hit = cached;
    // The tick counter restarts with each server run, so a cache stamp from a higher tick than now
    // is treated as stale. Without the now >= cachedAt test, a reading taken late in one run could
    // be served early in the next. At 20 ticks per second, 100 ticks is about five seconds.
    if (hit != null && now - cachedAt < CACHE_TICKS && now >= cachedAt) {
      return hit;
    }
    Assessment fresh = judge(facts(server));
    cached = fresh;
    cachedAt = now;
    return fresh;
  }

  /**
   * Collect the facts. The config read and the structure/plan read each catch
   * their own failures.
   */
  static Facts facts(MinecraftServer server) {
    ServerLevel overworld = server.m_129783_();
    ResourceLocation id = ResourceLocation.m_135820_(STRUCTURE);

    boolean registered = id != null
            && overworld.m_9598_().m_175515_(Registries.f_256944_).m_7804_(id);
    // This read and the registry reads above sit outside any catch, so their failures reach the
    // caller.
    boolean siteKnown = GalaxyState.of(server).data().m_128469_("structureSites").m_128441_(STRUCTURE);

    Boolean on = null;
    try {
      // Only runtime failures are caught. on stays null, which judge() never reads as off.
      on = ConfigManager.getServerConfig().getWorldGen().getGenerateCustomStructures();
    } catch (RuntimeException unreadable) {
      // not reading is not saying no
    }

    // These defaults are set before the try so that a failure part-way keeps whatever was already
    // read. For example, inSet and salt can be set from the set loop when only the plan read
    // fails.
    boolean inSet = false;
    Integer salt = null;
    Plan plan = Plan.ABSENT;
    String error = null;
    try {
      for (StructureSet set : overworld.m_9598_().m_175515_(Registries.f_256998_)) {
        for (StructureSet.StructureSelectionEntry entry : set.f_210003_()) {
          // Entries for other structures are skipped.
          if (id == null || !entry.f_210026_().m_203373_(id)) {
            continue;
          }
          inSet = true;
          // If several sets ask for the structure, the last one with a known placement type sets
          // the salt. A set of any other placement type leaves the salt as it was. With no salt at
          // all, judge() answers UNKNOWN.
          if (set.f_210004_() instanceof BiomeAwareUniquePlacement unique) {
            salt = unique.placementSalt();
          } else if (set.f_210004_() instanceof PodBesideCity beside) {
            salt = beside.podSalt();
          }
        }
      }

      // Read the plan file without creating it.
      StructurePlanSavedData saved = overworld.m_8895_().m_164858_(
              StructurePlanSavedData::load, PLAN_FILE);
      // With no salt, the plan still reports whether it exists and is finished. Without a salt it
      // carries no position, built mark or give-up.
      if (saved != null && salt != null) {
        plan = new Plan(true, saved.isResolved(), saved.getPositions().get(salt),
                saved.isBuilt(salt), saved.getExhausted().contains(salt));
      } else if (saved != null) {
        plan = new Plan(true, saved.isResolved(), null, false, false);
      }
    } catch (RuntimeException | LinkageError changed) {
      // NoSuchMethodError/NoClassDefFoundError extend LinkageError, not RuntimeException.
      error = changed.toString();
    }
    return new Facts(registered, siteKnown, on, inSet, salt, plan, error);
  }

  /**
   * Apply the verdict to the record; returns the recorded first date, or null
   * while the story is off.
   */
  static Long refresh(MinecraftServer server, Assessment a) {
    // While the story is off, nothing is read from or written to the record.
    if (!StoryModules.story()) {
      return null;
    }
    Record record = Record.of(server);
    // A record from a newer format is reported but never changed or marked dirty.
    if (record.readOnly()) {
      return since(record.blockers);
    }
    // This is taken before apply() so the change from blocked to clear can be logged once.
    boolean wasBlocked = record.blockers.m_128441_(STRUCTURE);
    // The stored date is wall-clock epoch milliseconds. It is not the server tick used by the
    // cache.
    if (apply(record.blockers, a, System.currentTimeMillis())) {
      record.m_77762_();
      if (wasBlocked && !record.blockers.m_128441_(STRUCTURE)) {
        DMZSparking.LOGGER.info("[Story] Blocker {} resolved: {}.", STRUCTURE, a.evidence());
      }
    }
    return since(record.blockers);
  }

  /**
   * What the blocker card says this moment; also refreshes the record.
   */
  static String storyLine(MinecraftServer server) {
    Assessment a = assess(server);
    refresh(server, a);
    return playerLine(a.verdict(), StoryModules.arrivals());
  }

  /** Checks once after the server has started. */
  @SubscribeEvent
  public static void onServerStarted(ServerStartedEvent event) {
    MinecraftServer server = event.getServer();
    // Runs as a task on the server thread.
    server.execute(() -> {
      try {
        Assessment a = assess(server);
        Long since = refresh(server, a);
        if (a.verdict().blocker()) {
          DMZSparking.LOGGER.warn("[Story] {}", operatorLine(a, since));
        } else if (a.verdict() == Verdict.UNKNOWN) {
          DMZSparking.LOGGER.info("[Story] {} cannot be judged: {}. Not treated as a blocker.",
                  STRUCTURE, a.evidence());
        }
      } catch (RuntimeException broken) {
        // Never aborts server start.
        DMZSparking.LOGGER.warn("[Story] the {} check failed: {}", STRUCTURE, broken.toString());
      }
    });
  }

  /** Op-only (permission level 2), and only in a world with a blocker. */
  @SubscribeEvent
  public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer player)
            || player.m_20194_() == null || !player.m_20310_(2)) {
      return;
    }
    try {
      Assessment a = assess(player.m_20194_());
      if (a.verdict().blocker()) {
        // The record is only peeked here, so a login never creates the record file or changes it.
        // The assessment may come from the cache.
        Long since = Record.peekSince(player.m_20194_());
        player.m_213846_(Component.m_237113_(operatorLine(a, since)).m_130940_(ChatFormatting.RED));
      }
    } catch (RuntimeException broken) {
      DMZSparking.LOGGER.debug("[Story] no blocker line for {}: {}",
              player.m_36316_().getName(), broken.toString());
    }
  }

  /**
   * {@code /dmzsparking story blockers}: what the story waits on, readable from
   * the console. Returns 1 when nothing blocks, 0 otherwise.
   */
  public static LiteralArgumentBuilder<CommandSourceStack> node() {
    return Commands.m_82127_("blockers")
            .requires(source -> source.m_6761_(2))
            .executes(context -> report(context.getSource()));
  }

  private static int report(CommandSourceStack source) {
    MinecraftServer server = source.m_81377_();
    // cachedAt is left as it is. A null cache alone forces assess() to read again.
    cached = null; // fresh on purpose
    Assessment a = assess(server);
    Long recorded = refresh(server, a);
    // recorded is null only while the story is off. The date is then peeked without creating the
    // record.
    Long since = recorded != null ? recorded : Record.peekSince(server);

    // Online players waiting at the quest.
    List<String> waiting = new ArrayList<>();
    for (ServerPlayer p : server.m_6846_().m_11314_()) {
      StatsData data = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
      PlayerQuestData pqd = data == null ? null : data.getPlayerQuestData();
      if (pqd != null && pqd.isQuestAccepted(QUEST) && !pqd.isQuestCompleted(QUEST)) {
        waiting.add(p.m_36316_().getName());
      }
    }

    // The red head with the date appears only for a blocker. Other verdicts show their lower-case
    // name and evidence.
    ChatFormatting colour = a.verdict().blocker() ? ChatFormatting.RED : ChatFormatting.GRAY;
    String head = a.verdict().blocker() ? operatorLine(a, since)
            : STRUCTURE + ": " + a.verdict().name().toLowerCase(Locale.ROOT).replace('_', ' ')
            + " - " + a.evidence() + ".";
    source.m_288197_(() -> Component.m_237113_(head).m_130940_(colour), false);
    String players = "Online at " + QUEST + ": "
            + (waiting.isEmpty() ? "nobody" : String.join(", ", waiting))
            + " (offline players are not read).";
    source.m_288197_(() -> Component.m_237113_(players).m_130940_(ChatFormatting.GRAY), false);
    String way = wayOut(a.verdict()) + (StoryModules.story() ? "" : " The story is paused: nothing is recorded in this world.");
    source.m_288197_(() -> Component.m_237113_(way).m_130940_(ChatFormatting.GRAY), false);

    return a.verdict().blocker() ? 0 : 1;
  }

  // ---------------------------------------------------------------------------
  // The record
  // ---------------------------------------------------------------------------

  /**
   * The blocker record: one compound per world. {@code version} is read from the
   * file (1 when missing); a newer version leaves the record read-only.
   */
  static final class Record extends SavedData {
    static final String NAME = "dmzsparking_story_blockers";
    static final int VERSION = 1;

    final CompoundTag blockers;
    private final int storedVersion;

    Record() {
      this(new CompoundTag(), VERSION);
    }

    private Record(CompoundTag blockers, int storedVersion) {
      this.blockers = blockers;
      this.storedVersion = storedVersion;
    }

    static Record load(CompoundTag tag) {
      // A file without a version counts as version 1, so records without a version load as
      // writable.
      return new Record(tag.m_128469_("blockers").m_6426_(),
              tag.m_128441_("version") ? tag.m_128451_("version") : 1);
    }

    boolean readOnly() {
      return storedVersion > VERSION;
    }

    static Record of(MinecraftServer server) {
      return server.m_129783_().m_8895_()
              .m_164861_(Record::load, Record::new, NAME);
    }

    static Long peekSince(MinecraftServer server) {
      Record r = server.m_129783_().m_8895_().m_164858_(Record::load, NAME);
      return r == null ? null : since(r.blockers);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
      // Math.max keeps a newer version number from being lowered if this record is ever saved.
      tag.m_128405_("version", Math.max(storedVersion, VERSION));
      tag.m_128365_("blockers", blockers.m_6426_());
      return tag;
    }
  }

  // ---------------------------------------------------------------------------
  // Cross-check without a server, no JUnit
  // ---------------------------------------------------------------------------

  /** Empty when every case and invariant holds. */
  public static List<String> check() {
    List<String> c = new ArrayList<>();
    Plan none = Plan.ABSENT;
    Plan open = new Plan(true, false, null, false, false);
    Plan gaveUp = new Plan(true, true, null, false, true);
    Plan placed = new Plan(true, true, new ChunkPos(-150, 56), false, false);
    Plan built = new Plan(true, true, new ChunkPos(-150, 56), true, false);
    Plan silent = new Plan(true, true, null, false, false); // resolved, nothing done, nobody said why

    Object[][] cases = {
            // registered, siteKnown, customGen, inSet, salt, plan, planError, want
            {true, true, Boolean.FALSE, true, 77889900, gaveUp, null, Verdict.PRESENT},
            {true, false, Boolean.TRUE, true, 77889900, built, null, Verdict.BUILT},
            {true, false, Boolean.TRUE, true, 77889900, placed, null, Verdict.PLANNED},
            // A placed plan wins over switched-off generation
            {true, false, Boolean.FALSE, true, 77889900, placed, null, Verdict.PLANNED},
            {true, false, Boolean.FALSE, true, 77889900, none, null, Verdict.OFF},
            {true, false, Boolean.TRUE, true, 77889900, gaveUp, null, Verdict.NO_PLACE},
            // An unreadable config does not hide a given-up plan
            {true, false, null, true, 77889900, gaveUp, null, Verdict.NO_PLACE},
            {true, false, Boolean.TRUE, true, 77889900, none, null, Verdict.PLANNING},
            {true, false, Boolean.TRUE, true, 77889900, open, null, Verdict.PLANNING},
            {true, false, Boolean.TRUE, true, 77889900, silent, null, Verdict.UNKNOWN},
            {true, false, Boolean.TRUE, true, 77889900, none, "NoClassDefFoundError", Verdict.UNKNOWN},
            {true, false, Boolean.TRUE, false, null, none, null, Verdict.UNKNOWN},
            {true, false, Boolean.TRUE, true, null, none, null, Verdict.UNKNOWN},
            {false, false, Boolean.TRUE, true, 77889900, gaveUp, null, Verdict.UNKNOWN},
    };
    for (Object[] k : cases) {
      Facts f = new Facts((Boolean) k[0], (Boolean) k[1], (Boolean) k[2], (Boolean) k[3],
              (Integer) k[4], (Plan) k[5], (String) k[6]);
      Verdict got = judge(f).verdict();
      if (got != k[7]) {
        c.add("facts " + f + " read as " + got + ", not " + k[7]);
      }
    }

    // The locator rule reads "no find" as NO_PLACE; the plan rule must tell an
    // unfinished plan from a given-up salt and not report a blocker for it.
    if (StructurePods.decide(false, true, Boolean.TRUE, false) != StructurePods.Why.NO_PLACE
            || judge(new Facts(true, false, Boolean.TRUE, true, 77889900, open, null)).verdict().blocker()) {
      c.add("the plan rule does not tell an unfinished plan from a given-up salt where the locator rule could not");
    }

    // Recording rule: the date belongs to the run, not to the appearance.
    CompoundTag blockers = new CompoundTag();
    Assessment noPlace = new Assessment(Verdict.NO_PLACE, "e");
    // The second apply must return false and keep 1000. Repeating a blocker must neither rewrite
    // the record nor move its date.
    if (!apply(blockers, noPlace, 1000L) || !at(blockers, 1000L)
            || apply(blockers, noPlace, 2000L) || !at(blockers, 1000L)) {
      c.add("a confirmed blocker is not recorded once with its first date");
    }
    if (apply(blockers, new Assessment(Verdict.UNKNOWN, "x"), 3000L) || !at(blockers, 1000L)) {
      c.add("an undecidable answer changed the record");
    }
    if (!apply(blockers, new Assessment(Verdict.OFF, "o"), 4000L) || !at(blockers, 4000L)) {
      c.add("a change of kind keeps the old date");
    }
    // PRESENT must remove the entry, so since() must then be null.
    if (!apply(blockers, new Assessment(Verdict.PRESENT, "p"), 5000L)
            || blockers.m_128441_(STRUCTURE) || since(blockers) != null) {
      c.add("a present structure does not end the blocker");
    }

    // Older worlds and newer formats
    if (since(new CompoundTag()) != null || Record.load(new CompoundTag()).readOnly()
            || !Record.load(versioned(2)).readOnly()) {
      c.add("an old or empty record is not 'no blocker known', or a newer file is written");
    }

    // The lines say what is missing and name no way that does not exist.
    String card = playerLine(Verdict.NO_PLACE, true);
    String off = playerLine(Verdict.OFF, false);
    String op = operatorLine(noPlace, 0L);
    if (!card.contains("blocked") || !card.contains("progress is kept") || !card.contains("wreckage")
            || card.contains("/place") || !off.contains("switched DragonMineZ' structures off")
            || off.contains("wreckage")
            || playerLine(Verdict.PLANNING, true).contains("blocked")
            || !op.contains("BLOCKER " + STRUCTURE) || !op.contains(QUEST)
            || !op.contains("/dmzsparking story blockers")
            || !op.contains("since 1970-01-01T00:00:00Z") || !operatorLine(noPlace, null).contains("not recorded")
            || !wayOut(Verdict.NO_PLACE).contains("no structure start")
            || wayOut(Verdict.NO_PLACE).contains("finds it")) {
      c.add("the blocker lines do not say what is missing, that progress is kept, and that /place does not solve it");
    }
    return c;
  }

  private static boolean at(CompoundTag blockers, long when) {
    return Long.valueOf(when).equals(since(blockers));
  }

  private static CompoundTag versioned(int version) {
    CompoundTag t = new CompoundTag();
    t.m_128405_("version", version);
    return t;
  }
}
