package com.nornelio.dmzsparking.story;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.galaxy.GalaxyState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

/**
 * One record of the story table. An immutable holder — the engine interprets,
 * the record carries.
 *
 * <p>Unknown record fields are tolerated, unknown values are not: a missing field
 * keeps its default, while an unknown kind, scope, trigger or other enum value
 * refuses the record at load time.
 */
public record StoryEvent(
    String id,
    Kind kind,
    Scope scope,
    List<String> requiredEvents,
    Era requiredPersonalEra,
    Map<String, GalaxyState.PlanetState> requiredPlanetState,
    double recommendedBP,
    Trigger trigger,
    /** SCHEDULED: the delay in ticks, above zero. */
    long delay,
    /** SCHEDULED: in which time the delay counts. Not optional. */
    Clock clock,
    /** RANDOM: the probability in {@code (0, 1]}. */
    double chance,
    /** RANDOM: the locations; never empty. */
    List<String> locations,
    /** The cooldowns, each with owner, duration and clock. */
    List<Cooldown> cooldowns,
    /** How the actor arrives; {@code PRESENT} unless the record says otherwise. */
    Scenes.Arrival arrival,
    /** The quest to start when the record fires; the first entry of the sequence when both are given. */
    String questKey,
    /** An ordered thread of quests walked in turn. */
    List<String> questSequence,
    /** The actor the record names; required for a RANDOM trigger. */
    String actor,
    /** The personal era the event sets, or {@code null}. */
    Era setsPersonalEra,
    /** The token this record resolves; a WORLD_ARRIVAL must name one. */
    String resolves,
    /** Lifts the start-biome guard for this record. */
    boolean ignoreStartBiome,
    /** The shown actor name; a shared stage or a shared scene must name one. */
    String actorName,
    /** The ambient message key; empty falls back to the neutral ambient wording. */
    String ambientMessage,
    /** The trail message key; empty falls back to the signal wording. */
    String trailMessage,
    /** Where the record finds ground; {@link Placement#DEFAULT} when absent. */
    Placement placement,
    /** WORLD_ARRIVAL / SHARED_SCENE: the scene sheet, {@link SceneSpec#NONE} when absent. */
    SceneSpec scene,
    /**
     * SCHEDULED only: the DragonMineZ quest ({@code saga:n}) whose completion starts
     * the delay; empty for none.
     */
    String afterQuest,
    /**
     * WORLD_ARRIVAL with two pods: the structure ({@code namespace:path}) for the last
     * pod; empty for none.
     */
    String podStructure
) {

  /**
   * Volatile so that a call to quiet() on one thread is seen by parses on another. It only
   * switches the SCHEDULED phase log between debug and warn, and never changes acceptance.
   */
  private static volatile boolean quiet;

  /** A cooldown owned by player, party, region:&lt;id&gt; or actor:&lt;id&gt;. */
  public record Cooldown(String owner, long duration, Clock clock) {}

  /**
   * Exactly one side is set. refuse() gives a null event with a reason, and success gives an event
   * with a null rejection.
   */
  public record Parsed(StoryEvent event, String rejection) {
    public boolean accepted() { return event != null; }
  }

  public enum Kind {
    /** A fight that exists per player, staged at a shared location. */
    SHARED_STAGE_PERSONAL_ENCOUNTER,
    /** Personal world flavor; driven only when it names a quest. */
    PERSONAL_AMBIENT,
    /** A world actor. */
    WORLD_ACTOR,
    /** A galaxy-wide event. */
    GALACTIC_EVENT,
    /**
     * An arrival as a shared world scene: it comes by crash, starts no quest and
     * names the token it resolves.
     */
    WORLD_ARRIVAL,
    /** A shared scene without its own fall: no pods and no crater. */
    SHARED_SCENE
  }

  public enum ActorRole {
    /** Stands there. */
    WAITING,
    /** Watches. */
    OBSERVER,
    /** Delivers the kill of a DISABLED_THEN_EXECUTED phase. */
    EXECUTIONER,
    /** Fights. */
    COMBATANT
  }

  /** One cast member of a scene. */
  public record SceneActor(String name, String entity, ActorRole role) {}

  /** How a quest ends. */
  public enum PhaseEnd {
    /** The opponent dies; no threshold. */
    KILL,
    /** Disabled, then killed by the named executioner. */
    DISABLED_THEN_EXECUTED,
    /** Ends at a transformation. */
    TRANSFORM_NEXT,
    /** The opponent is spared and retreats. */
    SPARED_RETREAT
  }

  /**
   * What leads to the next quest. {@link #TRAVEL} closes the scene; after
   * {@link #SCHEDULED} the next quest stays locked.
   */
  public enum Transition {
    /** The next quest follows at once. */
    IMMEDIATE,
    /** The next quest waits for a confirmation. */
    CONFIRM,
    /** The closing quest's exit: the story goes on elsewhere. */
    TRAVEL,
    /** After a span of time; not built yet. */
    SCHEDULED
  }

  /** How one staged quest ends and what follows it. */
  public record QuestPhase(
      String questKey,
      PhaseEnd end,
      /** The HP fraction that ends the phase, in (0, 1); zero for a KILL. */
      double threshold,
      /** The spread range, {@code 0 <= spreadMin <= spreadMax}. */
      int spreadMin,
      int spreadMax,
      /** DISABLED_THEN_EXECUTED only: the actor who delivers the kill. */
      String executioner,
      /** What leads to the next quest. */
      Transition transition,
      /** The power the phase recommends; zero inherits the record's. */
      double recommendedBP
  ) {}

  /**
   * parseScene returns null only through sceneRefused, which stores the reason here first, so
   * parse reads a fresh value right after each null. The slot is per thread, so records parsed on
   * different threads never see each other's reasons. It is never cleared, but it is only read
   * after a null return.
   */
  private static final ThreadLocal<String> SCENE_REJECTION = new ThreadLocal<>();

  /** A canonical phase of a scene, recorded whether or not it is executable. */
  public record ScenePhase(String id, boolean executable, String note) {}

  /**
   * The scene sheet of one staged site. {@code relativeTo} names another site; an
   * arrival never has one.
   */
  public record SceneSpec(
      String location,
      /** The biome family the site stands in; only {@link #BIOMES} are accepted. */
      String biome,
      /** The ambient profile; only {@link #PROFILES} are accepted. */
      String profile,
      String relativeTo,
      /** WORLD_ARRIVAL only: the number of pods, one or two. */
      int pods,
      /** Two pods only: the distance between the two bowl centres, at least {@code 2 * craterRadius + 2}. */
      int podSpacing,
      /** The delay until the second crash in ticks, {@code 0..200}. */
      int secondPodDelay,
      /** The radius of the bowl in blocks, {@code 6..18}. */
      int craterRadius,
      List<SceneActor> actors,
      List<QuestPhase> questPhases,
      List<ScenePhase> phases,
      /** The entity id of the combat figure; empty for none. */
      String combatFigure
  ) {
    /**
     * biome "plains" keeps NONE inside BIOMES. Its profile "" counts as open sky. Its empty
     * questPhases make phaseOf() return null, so transitionAfter() gives CONFIRM.
     */
    public static final SceneSpec NONE = new SceneSpec(
        "", "plains", "", "", 0, 0, 0, 0, List.of(), List.of(), List.of(), "");

    /** The biome families the engine knows. */
    public static final Set<String> BIOMES = Set.of(
        "plains",
        "rocky",
        "paprika_open_wasteland",
        "gizard_rugged_wasteland"
    );

    /** The accepted ambient profiles. */
    public static final Set<String> PROFILES = Set.of("", "open", "rugged");

    /** The profiles that count as open sky. */
    public static final Set<String> OUTDOOR_PROFILES = Set.of("", "open", "rugged");

    /** Whether the profile counts as open sky. */
    public boolean openSky() {
      return OUTDOOR_PROFILES.contains(profile);
    }

    /** The phase of one quest, or {@code null} when it is not staged. */
    public QuestPhase phaseOf(String questKey) {
      // parseScene does not refuse two phases for one quest. Only the first in list order is
      // returned here.
      for (QuestPhase p : questPhases) if (p.questKey().equals(questKey)) return p;
      return null;
    }
  }

  public enum Scope {
    PERSONAL, PARTY, SERVER
  }

  public enum Trigger {
    IMMEDIATE, SCHEDULED, RANDOM
  }

  /** The time a delay or cooldown counts in. */
  public enum Clock {
    /** Advances while the owner is active. */
    OWNER_ACTIVE,
    /** Advances with the server's time, offline owners included. */
    SERVER_TIME
  }

  /** Where a firing finds ground around an anchor. */
  public record Placement(
      /** One of {@link #ANCHORS}. */
      String anchor,
      int minDistance,
      int maxDistance,
      /** Blocks kept free around a staged event. */
      int stageClearance
  ) {
    /**
     * These values also serve as the fallback for each missing field of a given placement block.
     */
    public static final Placement DEFAULT =
        new Placement("spawn", 500, 2000, 512);

    /** The anchors a placement may name. */
    public static final Set<String> ANCHORS = Set.of(
        "spawn", "world_center", "goku_house", "roshi_house", "east_city",
        "paprika_wasteland");
  }

  /** Whether the record is a shared-stage personal encounter. */
  public boolean sharedStage() {
    return kind == Kind.SHARED_STAGE_PERSONAL_ENCOUNTER;
  }

  /** Whether the record carries a scene sheet. */
  public boolean scened() {
    return kind == Kind.WORLD_ARRIVAL || kind == Kind.SHARED_SCENE;
  }

  /** Whether a staged build rides the record - shared stages and shared scenes. */
  public boolean staged() {
    // SHARED_SCENE is both staged and scened; WORLD_ARRIVAL is scened only.
    return kind == Kind.SHARED_STAGE_PERSONAL_ENCOUNTER || kind == Kind.SHARED_SCENE;
  }

  /** Whether any engine drives this record. */
  public boolean driven() {
    // WORLD_ACTOR, GALACTIC_EVENT, WORLD_ARRIVAL, and a PERSONAL_AMBIENT without a quest are not
    // driven.
    return staged() || ambient();
  }

  /** The first quest not yet completed, or the closing quest once all are done. */
  public String currentQuest(java.util.function.Predicate<String> completed) {
    // With [a, b, c] and a done, this gives b. With all three done it gives c. With no quests it
    // gives "".
    for (String quest : quests()) {
      if (!completed.test(quest)) return quest;
    }
    return closingQuest();
  }

  /** The successor of a quest in the sequence, or empty at the closing one. */
  public String questAfter(String questKey) {
    List<String> q = quests();
    int i = q.indexOf(questKey);
    return i >= 0 && i + 1 < q.size() ? q.get(i + 1) : "";
  }

  /** The predecessor of a quest in the sequence, or empty at the first one. */
  public String questBefore(String questKey) {
    List<String> q = quests();
    int i = q.indexOf(questKey);
    // i <= 0 covers both the first quest (0) and a key not in the sequence (-1). Both give empty,
    // so reachable() opens a quest that is not in the sequence.
    return i <= 0 ? "" : q.get(i - 1);
  }

  /**
   * What leads on from a quest, recorded on its own phase. A quest without a phase
   * defaults to {@link Transition#CONFIRM}.
   */
  public Transition transitionAfter(String questKey) {
    QuestPhase phase = scene.phaseOf(questKey);
    return phase == null ? Transition.CONFIRM : phase.transition();
  }

  /**
   * Whether a quest opens: the first always, any later one unless its predecessor's
   * transition is SCHEDULED.
   */
  public boolean reachable(String questKey) {
    // Only the immediate predecessor's transition is checked. In [a, b, c] with a SCHEDULED, b is
    // locked, but c is judged by b's transition alone.
    String before = questBefore(questKey);
    if (before.isEmpty()) return true;
    return transitionAfter(before) != Transition.SCHEDULED;
  }

  /** The power a quest recommends: its phase's when set, the record's otherwise. */
  public double recommendedBPFor(String questKey) {
    QuestPhase phase = scene.phaseOf(questKey);
    // A phase value of 0 inherits the record's value. Phase 0 with record 1200 gives 1200, and
    // phase 3000 gives 3000.
    return phase != null && phase.recommendedBP() > 0.0
        ? phase.recommendedBP() : recommendedBP;
  }

  /** The first cast member with the role, or {@code null}. */
  public SceneActor actorWithRole(ActorRole role) {
    for (SceneActor a : scene.actors()) if (a.role() == role) return a;
    return null;
  }

  /** The cast member the name names, or {@code null}. */
  public SceneActor actorNamed(String name) {
    for (SceneActor a : scene.actors()) if (a.name().equals(name)) return a;
    return null;
  }

  /** Whether the record is a PERSONAL_AMBIENT with a quest. */
  public boolean ambient() {
    // parse copies the first sequence entry into questKey, so a sequence alone makes the record
    // ambient.
    return kind == Kind.PERSONAL_AMBIENT && !questKey.isEmpty();
  }

  /** Whether the record is personal or party scoped. */
  public boolean personal() {
    // PARTY counts as personal here.
    return scope != Scope.SERVER;
  }

  /** The quests of the record in order; {@code questSequence} wins, a single key lifts into it. */
  public List<String> quests() {
    // parse guarantees questKey equals the first sequence entry when both are present. A lone key
    // "q1" yields ["q1"].
    return questSequence.isEmpty()
        ? (questKey.isEmpty() ? List.of() : List.of(questKey))
        : questSequence;
  }

  /** The quest that starts the thread. */
  public String firstQuest() {
    List<String> q = quests();
    return q.isEmpty() ? "" : q.get(0);
  }

  /** The quest that closes the thread. */
  public String closingQuest() {
    List<String> q = quests();
    return q.isEmpty() ? "" : q.get(q.size() - 1);
  }

  /** The token the record resolves; its id when it names none. */
  public String resolvedToken() {
    // A WORLD_ARRIVAL never falls back to its id here, because parse refuses one with a blank
    // resolves.
    return resolves.isEmpty() ? id : resolves;
  }

  /** While set, SCHEDULED phase warnings are logged at debug level. */
  public static void quiet(boolean quiet) {
    StoryEvent.quiet = quiet;
  }

  /**
   * Checks run in order, and the first failing one supplies the rejection. The id is checked
   * before o is read, and o must not be null.
   */
  public static Parsed parse(String id, JsonObject o) {
    if (id == null || id.isBlank()) return refuse("a record without an id");
    Kind kind = enumOf(Kind.class, string(o, "kind"));
    if (kind == null) {
      return refuse(id
          + ": kind missing or unknown"
          + " (SHARED_STAGE_PERSONAL_ENCOUNTER | PERSONAL_AMBIENT | WORLD_ACTOR | GALACTIC_EVENT)");
    }
    Scope scope = enumOf(Scope.class, string(o, "scope"));
    if (scope == null) return refuse(id + ": scope missing or unknown (PERSONAL | PARTY | SERVER)");
    Trigger trigger = enumOf(Trigger.class, string(o, "trigger"));
    if (trigger == null) {
      return refuse(id + ": trigger missing or unknown (IMMEDIATE | SCHEDULED | RANDOM)");
    }

    List<String> requiredEvents = strings(o, "requiredEvents");
    if (requiredEvents == null) return refuse(id + ": requiredEvents is not a list of ids");

    // Absent means PROLOGUE. A present but unrecognized value refuses the record instead of
    // falling back.
    Era requiredEra = Era.PROLOGUE;
    if (o.has("requiredPersonalEra")) {
      requiredEra = Era.strict(string(o, "requiredPersonalEra"));
      if (requiredEra == null) {
        return refuse(id + ": requiredPersonalEra '" + string(o, "requiredPersonalEra")
            + "' is not an era this build knows");
      }
    }

    Map<String, GalaxyState.PlanetState> planets = new LinkedHashMap<>();
    if (o.has("requiredPlanetState")) {
      if (!o.get("requiredPlanetState").isJsonObject()) {
        return refuse(id + ": requiredPlanetState is not an object of planet: state");
      }
      for (Map.Entry<String, JsonElement> e :
          o.getAsJsonObject("requiredPlanetState").entrySet()) {
        // A non-primitive value becomes null here and is refused. UNKNOWN is refused explicitly
        // even though enumOf would map it.
        GalaxyState.PlanetState state = enumOf(GalaxyState.PlanetState.class,
            e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : null);
        if (state == null || state == GalaxyState.PlanetState.UNKNOWN) {
          return refuse(id + ": requiredPlanetState " + e.getKey()
              + " = '" + e.getValue() + "' is not a planet state this build knows");
        }
        planets.put(e.getKey(), state);
      }
    }

    // A non-numeric recommendedBP reads as 0 rather than refusing the record.
    double recommendedBP = number(o, "recommendedBP", 0.0);
    if (recommendedBP < 0.0) return refuse(id + ": recommendedBP below zero");

    // Only a SCHEDULED trigger has a delay and a clock.
    long delay = 0L;
    Clock clock = null;
    if (trigger == Trigger.SCHEDULED) {
      // The cast truncates toward zero: 99.9 becomes 99, and 0.5 becomes 0 and is refused. Values
      // beyond the long range saturate at Long.MAX_VALUE.
      delay = (long) number(o, "delay", 0.0);
      if (delay <= 0L) return refuse(id + ": SCHEDULED without a delay in ticks");
      clock = enumOf(Clock.class, string(o, "clock"));
      if (clock == null) {
        return refuse(id + ": SCHEDULED without a clock (OWNER_ACTIVE | SERVER_TIME)");
      }
      // A personal or party delay must not run while the owner is offline.
      if (scope != Scope.SERVER && clock == Clock.SERVER_TIME) {
        return refuse(id + ": a " + scope
            + " record must not wait on SERVER_TIME - the delay would run while the owner is offline"
            + " (Doku/65 §12.7)");
      }
    } else if (o.has("clock") || o.has("delay")) {
      return refuse(id + ": clock or delay on a trigger that is not SCHEDULED");
    }

    // A RANDOM trigger needs a chance, locations and an actor.
    double chance = 0.0;
    List<String> locations = List.of();
    // Read for every trigger but required only for RANDOM. For other triggers, locations is never
    // read.
    String actor = string(o, "actor");
    if (trigger == Trigger.RANDOM) {
      chance = number(o, "chance", 0.0);
      // A missing or non-numeric chance reads as 0 and is refused.
      if (chance <= 0.0 || chance > 1.0) {
        return refuse(id + ": RANDOM needs a chance in (0, 1]");
      }
      locations = strings(o, "locations");
      if (locations == null || locations.isEmpty()) {
        return refuse(id + ": RANDOM without locations");
      }
      if (actor == null || actor.isBlank()) {
        return refuse(id + ": RANDOM without an actor");
      }
    }

    List<Cooldown> cooldowns = new ArrayList<>();
    if (o.has("cooldowns")) {
      if (!o.get("cooldowns").isJsonArray()) return refuse(id + ": cooldowns is not a list");
      for (JsonElement e : o.getAsJsonArray("cooldowns")) {
        if (!e.isJsonObject()) return refuse(id + ": a cooldown is not an object");
        JsonObject c = e.getAsJsonObject();
        String owner = string(c, "owner");
        long duration = (long) number(c, "duration", 0.0);
        Clock cc = enumOf(Clock.class, string(c, "clock"));
        if (owner == null || owner.isBlank() || duration <= 0L || cc == null) {
          return refuse(id + ": a cooldown needs owner, duration and clock");
        }
        // Owner names are matched exactly, without trimming or case folding.
        if (!owner.equals("player") && !owner.equals("party")
            && !owner.startsWith("region:") && !owner.startsWith("actor:")) {
          return refuse(id + ": cooldown owner '" + owner
              + "' is none of player | party | region:<id> | actor:<id>");
        }
        // A player or party cooldown must not run while the owner is offline.
        if ((owner.equals("player") || owner.equals("party")) && cc == Clock.SERVER_TIME) {
          return refuse(id + ": a player or party cooldown must not run on SERVER_TIME"
              + " (Doku/65 §12.7)");
        }
        cooldowns.add(new Cooldown(owner, duration, cc));
      }
    }

    Scenes.Arrival arrival = Scenes.Arrival.PRESENT;
    if (o.has("arrival")) {
      arrival = enumOf(Scenes.Arrival.class, string(o, "arrival"));
      if (arrival == null) {
        return refuse(id + ": arrival '" + string(o, "arrival") + "' is not an arrival this build knows");
      }
    }
    // CRASH is limited to shared stages and world arrivals. A WORLD_ARRIVAL must crash, and a
    // SHARED_SCENE must be PRESENT. Other kinds may be PRESENT or any other non-crash arrival.
    if (arrival == Scenes.Arrival.CRASH
        && kind != Kind.SHARED_STAGE_PERSONAL_ENCOUNTER
        && kind != Kind.WORLD_ARRIVAL) {
      return refuse(id + ": a crash arrival needs a shared stage or a world arrival"
          + " - there is no crater per player any more (Doku/65 §12.11)");
    }
    if (kind == Kind.WORLD_ARRIVAL && arrival != Scenes.Arrival.CRASH) {
      return refuse(id + ": a WORLD_ARRIVAL arrives by crash - that is what it is for (Kanon/03 A1)");
    }
    if (kind == Kind.SHARED_SCENE && arrival != Scenes.Arrival.PRESENT) {
      return refuse(id + ": a SHARED_SCENE leaves no artifacts - pods and craters belong to the"
          + " arrival only (Kanon/03 §2)");
    }
    if (kind == Kind.SHARED_STAGE_PERSONAL_ENCOUNTER && scope == Scope.SERVER) {
      return refuse(id + ": a shared stage carries a personal or party encounter, not a SERVER scope");
    }

    // An absent quest key reads as empty; keys are read trimmed.
    String questKey = string(o, "questKey");
    questKey = questKey == null ? "" : questKey.trim();
    List<String> sequence = strings(o, "questSequence");
    if (sequence == null) return refuse(id + ": questSequence is not a list of quest keys");
    if (!sequence.isEmpty()) {
      // Both sides are trimmed before this comparison: questKey above, and sequence entries in
      // strings().
      if (questKey.isEmpty()) questKey = sequence.get(0);
      else if (!questKey.equals(sequence.get(0))) {
        return refuse(id + ": questKey must be the first entry of questSequence");
      }
    }
    // Because questKey is taken from questSequence above, a WORLD_ARRIVAL with only a sequence is
    // refused too.
    if (kind == Kind.WORLD_ARRIVAL && !questKey.isEmpty()) {
      return refuse(id + ": a WORLD_ARRIVAL starts no quest - the fights happen on their own"
          + " scenes (Kanon/03 §2)");
    }

    // PERSONAL and PARTY records, except RANDOM ones and world arrivals, must open a
    // quest when they fire.
    if (trigger != Trigger.RANDOM
        && scope != Scope.SERVER
        && questKey.isEmpty()
        && kind != Kind.WORLD_ARRIVAL) {
      // A SERVER record or a RANDOM one may start without a quest.
      return refuse(id + ": a " + scope + " " + trigger
          + " record without a questKey starts nothing");
    }

    Era sets = null;
    if (o.has("setsPersonalEra")) {
      sets = Era.strict(string(o, "setsPersonalEra"));
      if (sets == null) {
        return refuse(id + ": setsPersonalEra '" + string(o, "setsPersonalEra")
            + "' is not an era this build knows");
      }
    }

    String resolves = string(o, "resolves");
    // The scenes after a world arrival wait for its token.
    if (kind == Kind.WORLD_ARRIVAL && (resolves == null || resolves.isBlank())) {
      return refuse(id + ": a WORLD_ARRIVAL names the token it resolves - the scenes after it wait for it");
    }
    // Any value other than a primitive reading true leaves the guard in place.
    boolean ignoreBiome = o.has("ignoreStartBiome")
        && o.get("ignoreStartBiome").isJsonPrimitive()
        && o.get("ignoreStartBiome").getAsBoolean();

    String actorName = string(o, "actorName");
    String trailMessage = string(o, "trailMessage");
    if ((kind == Kind.SHARED_STAGE_PERSONAL_ENCOUNTER || kind == Kind.SHARED_SCENE)
        && (actorName == null || actorName.isBlank())) {
      return refuse(id + ": a shared stage or scene names its actor (actorName) - the chat says who"
          + " turns toward the player");
    }

    String ambientMessage = string(o, "ambientMessage");

    // Placement is validated at load time, so a bad record is refused before it runs.
    Placement placement = Placement.DEFAULT;
    if (o.has("placement")) {
      if (!o.get("placement").isJsonObject()) {
        return refuse(id + ": placement is not an object");
      }
      JsonObject p = o.getAsJsonObject("placement");
      String anchor = string(p, "anchor");
      // A blank anchor means "spawn". Others are trimmed and lower-cased before the ANCHORS
      // lookup.
      anchor = anchor == null || anchor.isBlank()
          ? Placement.DEFAULT.anchor() : anchor.trim().toLowerCase(java.util.Locale.ROOT);
      if (!Placement.ANCHORS.contains(anchor)) {
        return refuse(id + ": placement anchor '" + anchor + "' is none of " + Placement.ANCHORS);
      }
      // Non-numeric values fall back to the default, and fractions are truncated by the int cast.
      // Giving only minDistance 2500 keeps maxDistance at 2000 and is refused, since max must
      // exceed min.
      int min = (int) number(p, "minDistance", Placement.DEFAULT.minDistance());
      int max = (int) number(p, "maxDistance", Placement.DEFAULT.maxDistance());
      int clearance = (int) number(p, "stageClearance", Placement.DEFAULT.stageClearance());
      if (min < 0 || max <= min || clearance < 0) {
        return refuse(id + ": placement distances must satisfy 0 <= minDistance < maxDistance"
            + " and stageClearance >= 0");
      }
      placement = new Placement(anchor, min, max, clearance);
    }

    // Parsed after the quest key is resolved, because the quest phases are checked against it.
    SceneSpec scene = SceneSpec.NONE;
    if (o.has("scene")) {
      if (kind != Kind.WORLD_ARRIVAL && kind != Kind.SHARED_SCENE) {
        return refuse(id + ": a scene block belongs to a WORLD_ARRIVAL or a SHARED_SCENE only");
      }
      if (!o.get("scene").isJsonObject()) {
        return refuse(id + ": scene is not an object");
      }
      // The scene is parsed after questKey has been filled from questSequence, because its quest
      // phases are checked against those quests. podStructure is checked after this because it
      // reads scene.pods().
      SceneSpec parsed = parseScene(id, kind, o.getAsJsonObject("scene"), questKey, sequence);
      if (parsed == null) return refuse(SCENE_REJECTION.get());
      scene = parsed;
    } else if (kind == Kind.WORLD_ARRIVAL || kind == Kind.SHARED_SCENE) {
      return refuse(id + ": a " + kind
          + " needs a scene block (location, biome, actors, phases - Kanon/03 §4)");
    }

    // Only a SCHEDULED record may start its delay on a DragonMineZ quest.
    String afterQuest = string(o, "afterQuest");
    afterQuest = afterQuest == null ? "" : afterQuest.trim();
    // The only shape check is a colon; a SCHEDULED record is also required.
    if (!afterQuest.isEmpty()
        && (trigger != Trigger.SCHEDULED || !afterQuest.contains(":"))) {
      return refuse(id + ": afterQuest names a DragonMineZ quest (saga:n) and belongs to a SCHEDULED record"
          + " - it starts the delay");
    }

    String podStructure = string(o, "podStructure");
    podStructure = podStructure == null ? "" : podStructure.trim();
    // Records that are not WORLD_ARRIVAL carry SceneSpec.NONE with zero pods, so they always fail
    // the pod count.
    if (!podStructure.isEmpty()
        && (kind != Kind.WORLD_ARRIVAL
            || scene.pods() < 2
            || !podStructure.contains(":"))) {
      return refuse(id + ": podStructure names a structure (namespace:path) for the last pod"
          + " of a WORLD_ARRIVAL with two pods");
    }

    // strings() never yields null entries, so List.copyOf cannot fail here. Map.copyOf does not
    // keep the insertion order of the LinkedHashMap. Absent actor, resolves and actorName become
    // empty strings, and blank message keys take their fixed defaults.
    return new Parsed(new StoryEvent(id, kind, scope, List.copyOf(requiredEvents),
        requiredEra, Map.copyOf(planets), recommendedBP, trigger, delay, clock, chance,
        List.copyOf(locations), List.copyOf(cooldowns), arrival, questKey, List.copyOf(sequence),
        actor == null ? "" : actor.trim(), sets, resolves == null ? "" : resolves.trim(),
        ignoreBiome,
        actorName == null ? "" : actorName.trim(),
        ambientMessage == null || ambientMessage.isBlank()
            ? "message.dmzsparking.story.ambient" : ambientMessage.trim(),
        trailMessage == null || trailMessage.isBlank()
            ? "message.dmzsparking.story.signal_scene" : trailMessage.trim(),
        placement, scene, afterQuest, podStructure), null);
  }

  private static SceneSpec sceneRefused(String why) {
    SCENE_REJECTION.set(why); // the chosen message names the record and the cause
    return null;
  }

  private static SceneSpec parseScene(
      String id,
      Kind kind,
      JsonObject sc,
      String questKey,
      List<String> sequence
  ) {
    String location = string(sc, "location");
    if (location == null || location.isBlank()) {
      return sceneRefused(id + ": scene.location missing - the register key of the site (Kanon/02 Schauplatzregister)");
    }
    String biome = string(sc, "biome");
    // A missing biome means "plains"; the value is matched lower-cased.
    biome = biome == null || biome.isBlank() ? "plains" : biome.trim().toLowerCase(java.util.Locale.ROOT);
    if (!SceneSpec.BIOMES.contains(biome)) {
      return sceneRefused(id + ": scene.biome '" + biome + "' is none of " + SceneSpec.BIOMES);
    }
    String profile = string(sc, "profile");
    // An absent profile becomes "", which is accepted.
    profile = profile == null ? "" : profile.trim().toLowerCase(java.util.Locale.ROOT);
    if (!SceneSpec.PROFILES.contains(profile)) {
      return sceneRefused(id + ": scene.profile '" + profile + "' is none of open | rugged");
    }

    String relativeTo = string(sc, "relativeTo");
    relativeTo = relativeTo == null ? "" : relativeTo.trim();
    // A SHARED_SCENE may sit relative to another site; an arrival may not.
    if (kind == Kind.WORLD_ARRIVAL && !relativeTo.isEmpty()) {
      return sceneRefused(id + ": an arrival lies in the anchor's band, not relative to another site");
    }

    // An arrival has one or two pods in separate bowls; a shared scene has none.
    int pods = (int) number(sc, "pods", 0.0);
    int spacing = (int) number(sc, "podSpacing", 0.0);
    int delay = (int) number(sc, "secondPodDelay", 0.0);
    int radius = (int) number(sc, "craterRadius", 0.0);
    if (kind == Kind.WORLD_ARRIVAL) {
      if (pods < 1 || pods > 2) {
        return sceneRefused(id + ": scene.pods must be 1 or 2 (decision 6: two separate bowls, never one oversized)");
      }
      if (radius < 6 || radius > 18) {
        return sceneRefused(id + ": scene.craterRadius must lie in 6..18");
      }
      // Two bowls of radius r need centres at least 2r + 2 apart. For example, r = 6 needs 14 and
      // r = 18 needs 38. For one pod the spacing is kept as given but not checked.
      if (pods == 2 && spacing < 2 * radius + 2) {
        return sceneRefused(id + ": scene.podSpacing must keep two bowls apart (at least 2 * craterRadius + 2)");
      }
      // The delay range is enforced even for a single pod.
      if (delay < 0 || delay > 200) {
        return sceneRefused(id + ": scene.secondPodDelay must lie in 0..200 ticks");
      }
    } else if (pods != 0 || spacing != 0 || delay != 0 || radius != 0) {
      return sceneRefused(id
          + ": a SHARED_SCENE has no pods and no crater - those are the arrival's (Kanon/03 §2)");
    }

    List<SceneActor> actors = new ArrayList<>();
    if (sc.has("actors")) {
      if (!sc.get("actors").isJsonArray()) return sceneRefused(id + ": scene.actors is not a list");
      for (JsonElement e : sc.getAsJsonArray("actors")) {
        if (!e.isJsonObject()) return sceneRefused(id + ": a scene actor is not an object");
        JsonObject a = e.getAsJsonObject();
        String name = string(a, "name"), entity = string(a, "entity");
        ActorRole role = enumOf(ActorRole.class, string(a, "role"));
        // The entity must contain a colon. Actor names are trimmed but not checked for uniqueness,
        // so actorNamed() returns the first match.
        if (name == null || name.isBlank() || entity == null || !entity.contains(":") || role == null) {
          return sceneRefused(id
              + ": a scene actor needs name, entity (namespace:id) and role (waiting | observer | executioner | combatant)");
        }
        actors.add(new SceneActor(name.trim(), entity.trim(), role));
      }
    }

    // Every staged quest needs a phase saying how it ends.
    List<String> quests = sequence.isEmpty()
        ? (questKey.isEmpty() ? List.of() : List.of(questKey)) : sequence;
    List<QuestPhase> questPhases = new ArrayList<>();
    if (sc.has("questPhases")) {
      if (!sc.get("questPhases").isJsonArray()) {
        return sceneRefused(id + ": scene.questPhases is not a list");
      }
      for (JsonElement e : sc.getAsJsonArray("questPhases")) {
        if (!e.isJsonObject()) return sceneRefused(id + ": a quest phase is not an object");
        JsonObject q = e.getAsJsonObject();
        String quest = string(q, "questKey");
        // The phase key is trimmed before this lookup and before it is stored.
        if (quest == null || !quests.contains(quest.trim())) {
          return sceneRefused(id + ": quest phase '" + quest + "' names a quest this record does not stage");
        }
        PhaseEnd end = enumOf(PhaseEnd.class, string(q, "end"));
        if (end == null) {
          return sceneRefused(id + ": quest phase " + quest
              + " needs an end (KILL | DISABLED_THEN_EXECUTED | TRANSFORM_NEXT | SPARED_RETREAT)");
        }
        double threshold = number(q, "threshold", 0.0);
        // The conditional binds looser than ||: a KILL needs a threshold of exactly 0, and every
        // other end needs one strictly inside (0, 1). For example, 0.25 passes and 1.0 is refused.
        if (end == PhaseEnd.KILL ? threshold != 0.0 : threshold <= 0.0 || threshold >= 1.0) {
          return sceneRefused(id + ": quest phase " + quest
              + " - a KILL has no threshold, every other end needs one in (0, 1)");
        }
        int spreadMin = (int) number(q, "spreadMin", 0.0);
        int spreadMax = (int) number(q, "spreadMax", 0.0);
        if (spreadMin < 0 || spreadMax < spreadMin) {
          return sceneRefused(id + ": quest phase " + quest
              + " - spread must satisfy 0 <= spreadMin <= spreadMax");
        }
        String executioner = string(q, "executioner");
        executioner = executioner == null ? "" : executioner.trim();
        if (end == PhaseEnd.DISABLED_THEN_EXECUTED) {
          // The executioner must be listed among the actors with that role.
          boolean known = false;
          for (SceneActor a : actors) {
            // Both sides are trimmed, so surrounding spaces never break the match.
            known |= a.name().equals(executioner) && a.role() == ActorRole.EXECUTIONER;
          }
          if (!known) {
            return sceneRefused(id + ": quest phase " + quest
                + " - DISABLED_THEN_EXECUTED names an executioner listed among the actors with that role");
          }
        } else if (!executioner.isEmpty()) {
          return sceneRefused(id + ": quest phase " + quest
              + " - only DISABLED_THEN_EXECUTED has an executioner");
        }
        // The closing quest travels on; earlier ones default to CONFIRM.
        boolean closing = quest.trim().equals(quests.get(quests.size() - 1));
        String transitionName = string(q, "transition");
        Transition transition = transitionName == null || transitionName.isBlank()
            ? (closing ? Transition.TRAVEL : Transition.CONFIRM)
            : enumOf(Transition.class, transitionName);
        if (transition == null) {
          return sceneRefused(id + ": quest phase " + quest
              + " - transition is none of IMMEDIATE | CONFIRM | TRAVEL | SCHEDULED");
        }
        if (closing && transition != Transition.TRAVEL) {
          return sceneRefused(id + ": quest phase " + quest
              + " closes the scene - its transition is TRAVEL (the story goes on elsewhere);"
              + " IMMEDIATE and CONFIRM belong between quests of one scene");
        }
        if (!closing && transition == Transition.TRAVEL) {
          return sceneRefused(id + ": quest phase " + quest
              + " - TRAVEL is the closing quest's exit; between quests of one scene choose"
              + " IMMEDIATE (explicit) or CONFIRM");
        }
        // SCHEDULED is accepted with only a log line. reachable() then keeps the following quest
        // locked.
        if (transition == Transition.SCHEDULED) {
          String line = "[Story] {}: quest phase {} says SCHEDULED -"
              + " not built yet; the quest after it stays locked until it is.";
          if (quiet) DMZSparking.LOGGER.debug(line, id, quest);
          else DMZSparking.LOGGER.warn(line, id, quest);
        }
        double recommendedBP = number(q, "recommendedBP", 0.0);
        if (recommendedBP < 0.0) {
          return sceneRefused(id + ": quest phase " + quest + " - recommendedBP is negative");
        }
        questPhases.add(new QuestPhase(quest.trim(), end, threshold, spreadMin, spreadMax,
            executioner, transition, recommendedBP));
      }
    }
    // With no quests, nothing needs a phase. Otherwise each quest needs at least one phase.
    for (String quest : quests) {
      boolean covered = false;
      for (QuestPhase p : questPhases) covered |= p.questKey().equals(quest);
      if (!covered) {
        return sceneRefused(id + ": quest " + quest + " has no quest phase - every staged quest says how it ends");
      }
    }

    List<ScenePhase> phases = new ArrayList<>();
    Set<String> ids = new HashSet<>();
    if (sc.has("phases")) {
      if (!sc.get("phases").isJsonArray()) return sceneRefused(id + ": scene.phases is not a list");
      for (JsonElement e : sc.getAsJsonArray("phases")) {
        if (!e.isJsonObject()) return sceneRefused(id + ": a scene phase is not an object");
        JsonObject ph = e.getAsJsonObject();
        String pid = string(ph, "id");
        // add() returns false for a trimmed id already seen, which refuses duplicates.
        if (pid == null || pid.isBlank() || !ids.add(pid.trim())) {
          return sceneRefused(id + ": a scene phase needs a unique id");
        }
        boolean executable = ph.has("executable") && ph.get("executable").isJsonPrimitive()
            && ph.get("executable").getAsBoolean();
        String note = string(ph, "note");
        phases.add(new ScenePhase(pid.trim(), executable, note == null ? "" : note.trim()));
      }
    }
    // An absent phases key counts as empty and is refused.
    if (phases.isEmpty()) {
      return sceneRefused(id
          + ": scene.phases is empty - the canonical phases stay in the record, marked executable or not (Codex, decision 4)");
    }

    String combatFigure = string(sc, "combatFigure");
    combatFigure = combatFigure == null ? "" : combatFigure.trim();
    // The figure is refused when ResourceLocation.m_135820_ returns null for it.
    if (!combatFigure.isEmpty() && ResourceLocation.m_135820_(combatFigure) == null) {
      return sceneRefused(id + ": scene.combatFigure '" + combatFigure + "' is no entity id");
    }

    return new SceneSpec(location.trim(), biome, profile, relativeTo, pods, spacing, delay,
        radius, List.copyOf(actors),
        List.copyOf(questPhases), List.copyOf(phases), combatFigure);
  }

  private static Parsed refuse(String why) {
    return new Parsed(null, why);
  }

  private static String string(JsonObject o, String key) {
    // Any primitive reads as text: 5 gives "5" and true gives "true". JSON null, objects and
    // arrays give null.
    return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
  }

  private static double number(JsonObject o, String key, double fallback) {
    // Only numeric primitives count, so "5" as a string takes the fallback.
    return o.has(key) && o.get(key).isJsonPrimitive() && o.get(key).getAsJsonPrimitive().isNumber()
        ? o.get(key).getAsDouble() : fallback;
  }

  /** Absent is empty; present and not a list of ids is {@code null}, and refuses the record. */
  private static List<String> strings(JsonObject o, String key) {
    // Entries are trimmed, and numbers become text. Empty strings are kept, and an object, array
    // or JSON null entry refuses the whole list.
    if (!o.has(key)) return List.of();
    if (!o.get(key).isJsonArray()) return null;
    List<String> out = new ArrayList<>();
    JsonArray array = o.getAsJsonArray(key);
    for (JsonElement e : array) {
      if (!e.isJsonPrimitive()) return null;
      out.add(e.getAsString().trim());
    }
    return out;
  }

  private static <E extends Enum<E>> E enumOf(Class<E> type, String raw) {
    if (raw == null || raw.isBlank()) return null;
    try {
      // The value is trimmed and upper-cased with Locale.ROOT, so "travel" matches TRAVEL under
      // any default locale.
      return Enum.valueOf(type, raw.trim().toUpperCase(java.util.Locale.ROOT));
    } catch (IllegalArgumentException unknown) {
      return null;
    }
  }
}
