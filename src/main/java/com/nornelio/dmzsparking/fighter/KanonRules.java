package com.nornelio.dmzsparking.fighter;

import com.nornelio.dmzsparking.living.FighterPeople;
import com.nornelio.dmzsparking.story.Era;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The rules of the canon cast: who the kanon figures are, which bodies they wear in which era, when they arrive,
 * when they go along, and how they are told apart. Everything here is pure, so {@link #check} can test it.
 */
public final class KanonRules {
  /** Prefix of a kanon figure's id inside its fighter key. */
  public static final String PREFIX = "kanon_";

  /** Figure prefix for DragonMineZ bodies: <code>dragonminez:saga_krillin</code> is <code>dmz_saga_krillin</code>. */
  public static final String DMZ_MODEL = "dmz_";

  /** Figure prefix for DMZS-Parking bodies: <code>dmzsparking:saga_super_pan</code> is <code>dmzs_saga_super_pan</code>. */
  public static final String OWN_MODEL = "dmzs_";

  // The quests whose completion lets a figure arrive.
  static final String SAIYAN_END = "saiyan_saga:16", FRIEZA_END = "frieza_saga:16",
      CELL_END = "android_saga:15", BUU_END = "buu_saga:35", BUU_START = "buu_saga:1";

  /** The quests that mark Golden Frieza. */
  static final List<String> GOLDEN_FRIEZA = List.of("dmzsparking_s2_rof:8", "rof_saga:8");

  // Quests of DMZS-Parking's own sagas.
  static final String BROLY_END = "dmzsparking_s6_broly:5", HERO_END = "dmzsparking_s7_superhero:5";
  /** The quests that end the Tournament of Power. */
  public static final List<String> TOP_END = List.of("dmzsparking_s5_top:35", "top_saga:36");

  /** Figures that are no longer cast; their keys are still recognized. */
  static final Set<String> RETIRED = Set.of("raditz", "nappa");

  static final Set<String> SPAR_LINE = Set.of("kale");

  /** Every canon figure by id, in cast order. */
  static final Map<String, Figure> CAST;
  private static final Map<String, Figure> BY_TYPE;

  /** The dragon that brings a person back only once. */
  static final String SHENRON = "shenron";

  static {
    // LinkedHashMap keeps insertion order, which is the cast order every CAST.values() loop
    // follows. Re-putting an id would replace the figure but keep its first position.
    Map<String, Figure> cast = new LinkedHashMap<>();
    // Arguments follow add's order: id, name, race, style, female, villain, arrives, looks,
    // aliases, home, origin. Each figure's aliases must not overlap any other's.
    add(cast, "krillin", "Krillin", "human", FighterRules.Style.SOCIABLE, false, false,
        List.of(SAIYAN_END), List.of(new Look(Era.PROLOGUE, dmz("saga_krillin"))),
        Set.of("krillin"), Home.WILD, null);
    add(cast, "yamcha", "Yamcha", "human", FighterRules.Style.SOCIABLE, false, false,
        List.of(FRIEZA_END), List.of(new Look(Era.PROLOGUE, dmz("saga_yamcha"))),
        Set.of("yamcha"), Home.CAPSULE_CORP, null);
    add(cast, "tien", "Tien", "human", FighterRules.Style.DISCIPLINED, false, false,
        List.of(FRIEZA_END), List.of(new Look(Era.PROLOGUE, dmz("saga_tien_early"))),
        Set.of("tien"), Home.WILD, null);
    add(cast, "chiaotzu", "Chiaotzu", "human", FighterRules.Style.HONORABLE, false, false,
        List.of(FRIEZA_END), List.of(new Look(Era.PROLOGUE, dmz("saga_chaoz"))),
        Set.of("chaoz", "chiaotzu"), Home.WILD, null);
    add(cast, "piccolo", "Piccolo", "namekian", FighterRules.Style.DISCIPLINED, false, false,
        List.of(FRIEZA_END), List.of(new Look(Era.PROLOGUE, dmz("saga_piccolo"))),
        Set.of("piccolo"), Home.WILD, null);
    add(cast, "gohan", "Gohan", "saiyan", FighterRules.Style.HONORABLE, false, false,
        List.of(SAIYAN_END), List.of(
        new Look(Era.PROLOGUE, dmz("saga_kid_gohan")),
        new Look(Era.ANDROID_CRISIS, dmz("saga_gohan_mid_base")),
        new Look(Era.POST_BUU, dmz("saga_gohan_end_base"))),
        Set.of("gohan"), Home.WILD, null);
    add(cast, "goku", "Goku", "saiyan", FighterRules.Style.COMPETITIVE, false, false,
        List.of(FRIEZA_END), List.of(
        new Look(Era.PROLOGUE, dmz("saga_goku_mid_base")),
        new Look(Era.BUU_ERA, dmz("saga_goku_end_base")),
        new Look(Era.GOD_ERA, "dmzsparking:saga_super_goku")),
        Set.of("goku", "kakarot"), Home.WILD, null);
    add(cast, "vegeta", "Vegeta", "saiyan", FighterRules.Style.COMPETITIVE, false, true,
        List.of(FRIEZA_END), List.of(
        new Look(Era.PROLOGUE, dmz("saga_vegeta_namek")),
        new Look(Era.ANDROID_CRISIS, dmz("saga_vegeta_mid_base")),
        new Look(Era.BUU_ERA, dmz("saga_vegeta_end_base")),
        new Look(Era.GOD_ERA, "dmzsparking:saga_super_vegeta")),
        Set.of("vegeta"), Home.CAPSULE_CORP, null);
    add(cast, "trunks", "Trunks", "saiyan", FighterRules.Style.HONORABLE, false, false,
        List.of(CELL_END), List.of(new Look(Era.PROLOGUE, dmz("saga_ftrunks_base"))),
        Set.of("trunks"), Home.WILD, null);
    add(cast, "a17", "Android 17", "human", FighterRules.Style.DISCIPLINED, false, false,
        List.of(CELL_END), List.of(new Look(Era.PROLOGUE, dmz("saga_a17"))),
        Set.of("a17"), Home.WILD, null);
    add(cast, "a18", "Android 18", "human", FighterRules.Style.DISCIPLINED, true, false,
        List.of(CELL_END), List.of(new Look(Era.PROLOGUE, dmz("saga_a18"))),
        Set.of("a18"), Home.KAME_HOUSE, null);
    add(cast, "cell", "Cell", "bioandroid", FighterRules.Style.COMPETITIVE, false, true,
        List.of(CELL_END), List.of(new Look(Era.PROLOGUE, dmz("saga_cell_perfect"))),
        Set.of("cell"), Home.WILD, null);
    add(cast, "buu", "Majin Buu", "majin", FighterRules.Style.SOCIABLE, false, false,
        List.of(BUU_END), List.of(new Look(Era.PROLOGUE, dmz("saga_buufat"))),
        Set.of("buu", "buufat"), Home.SATAN_CITY, null);
    add(cast, "goten", "Goten", "saiyan", FighterRules.Style.SOCIABLE, false, false,
        List.of(BUU_START), List.of(new Look(Era.PROLOGUE, dmz("saga_goten"))),
        Set.of("goten"), Home.GOKU_HOUSE, null);
    // Kid Trunks is a figure apart from Future Trunks; his own bodies are his aliases.
    add(cast, "kid_trunks", "Kid Trunks", "saiyan", FighterRules.Style.COMPETITIVE, false, false,
        List.of(BUU_START), List.of(new Look(Era.PROLOGUE, dmz("saga_kid_trunks"))),
        Set.of("kid_trunks", dmz("saga_kid_trunks"), dmz("saga_kid_trunks_ssj")), Home.CAPSULE_CORP, null);
    add(cast, "videl", "Videl", "human", FighterRules.Style.HONORABLE, true, false,
        List.of(BUU_END), List.of(new Look(Era.PROLOGUE, dmz("saga_videl"))),
        Set.of("videl"), Home.SATAN_CITY, null);
    add(cast, "uub", "Uub", "human", FighterRules.Style.DISCIPLINED, false, false,
        List.of(BUU_END), List.of(new Look(Era.PROLOGUE, dmz("saga_uub"))),
        Set.of("uub", "majuub"), Home.WILD, null);
    // Frieza arrives only with the Tournament of Power quests and is a villain; check insists on
    // both and rejects the Golden Frieza quests.
    add(cast, "frieza", "Frieza", "frostdemon", FighterRules.Style.COMPETITIVE, false, true,
        TOP_END, List.of(new Look(Era.PROLOGUE, dmz("saga_frieza_fp"))),
        Set.of("frieza", "freezer"), Home.WILD, null);
    // A figure with an origin must live in the wild; check reports any other home.
    add(cast, "broly", "Broly", "saiyan", FighterRules.Style.HONORABLE, false, false,
        List.of(BROLY_END), List.of(new Look(Era.PROLOGUE, "dmzsparking:saga_super_broly")),
        Set.of("broly"), Home.WILD, "vampa");
    add(cast, "pan", "Pan", "saiyan", FighterRules.Style.SOCIABLE, true, false,
        List.of(HERO_END), List.of(new Look(Era.PROLOGUE, "dmzsparking:saga_super_pan")),
        Set.of("pan"), Home.GOKU_HOUSE, null);
    add(cast, "cabba", "Cabba", "saiyan", FighterRules.Style.HONORABLE, false, false,
        TOP_END, List.of(new Look(Era.PROLOGUE, "dmzsparking:saga_u6_cabba")),
        Set.of("cabba"), Home.WILD, "u6");
    // Namespaced aliases also enter BY_TYPE as entity types, so these bodies resolve to their own
    // figure and not a shared name.
    add(cast, "caulifla", "Caulifla", "saiyan", FighterRules.Style.COMPETITIVE, true, false,
        TOP_END, List.of(new Look(Era.PROLOGUE, "dmzsparking:saga_tk_caulifla")),
        Set.of("caulifla", "dmzsparking:saga_tk_caulifla"), Home.WILD, "u6");
    add(cast, "kale", "Kale", "saiyan", FighterRules.Style.SOCIABLE, true, false,
        TOP_END, List.of(new Look(Era.PROLOGUE, "dmzsparking:saga_tk_kale")),
        Set.of("kale", "dmzsparking:saga_tk_kale", "dmzsparking:saga_tk_kale_berserk"), Home.WILD, "u6");
    add(cast, "hit", "Hit", "human", FighterRules.Style.DISCIPLINED, false, false,
        TOP_END, List.of(new Look(Era.PROLOGUE, "dmzsparking:saga_hit")),
        Set.of("hit"), Home.WILD, "u6");
    // Callers cannot add to or remove from CAST. The lists and sets inside each figure are the
    // List.of and Set.of values passed to add.
    CAST = Collections.unmodifiableMap(cast);

    // Each look type and each namespaced alias maps to its figure. If two figures share a type,
    // the one later in cast order replaces the earlier, because put overwrites.
    Map<String, Figure> byType = new HashMap<>();
    for (Figure f : CAST.values()) {
      // For example, "dragonminez:saga_goku_end_base" maps to goku.
      f.looks().forEach(l -> byType.put(l.type(), f));
      // An alias with a namespace is an entity type too; a bare alias is only a name.
      f.aliases().stream().filter(a -> a.contains(":")).forEach(a -> byType.put(a, f));
    }
    BY_TYPE = Collections.unmodifiableMap(byType);
  }

  /** One canon figure: who they are, the quests they arrive after, their bodies, aliases, home and origin world. */
  record Figure(String id, String name, String race, FighterRules.Style style, boolean female, boolean villain,
      List<String> arrives, List<Look> looks, Set<String> aliases, Home home,
      String origin) {
    /** The fighter key of this figure. */
    String key() { return "kaempfer:kanon_" + id; }
  }

  /** Where a figure lives when nobody calls them. */
  enum Home { WILD, CAPSULE_CORP, SATAN_CITY, GOKU_HOUSE, KAME_HOUSE }

  private KanonRules() {}

  /** The figure behind a fighter key, or null if the key is no canon figure's. */
  static Figure of(String key) {
    // Only keys of the form "kaempfer:kanon_<id>" are read: "kaempfer:kanon_goku" gives the tail
    // "goku". A tail not in CAST, retired ones included, gives null.
    String tail = key != null && key.startsWith("kaempfer:kanon_")
        ? key.substring("kaempfer:kanon_".length()) : null;
    return tail == null ? null : CAST.get(tail);
  }

  public static boolean canon(String key) { return of(key) != null; }

  /** Whether the key names a retired figure. */
  public static boolean retired(String key) {
    // This reads RETIRED directly rather than CAST, so a retired key is recognized even though of
    // returns null for it.
    return key != null && key.startsWith("kaempfer:kanon_")
        && RETIRED.contains(key.substring("kaempfer:kanon_".length()));
  }

  /** The person an entity type belongs to, or the given name when no figure wears that type. */
  static String personOf(String typeId, String named) {
    // An unknown type falls back to the given name. "dragonminez:saga_kid_trunks_ssj" gives
    // "kid_trunks", while "dragonminez:master_trunks" with the name "trunks" stays "trunks".
    Figure f = typeId == null ? null : BY_TYPE.get(typeId);
    return f != null ? f.id() : named;
  }

  /** Whether any of the figure's quests is done. */
  static boolean arrived(Figure f, Predicate<String> done) {
    // An empty quest list never arrives; check reports such a figure.
    for (String q : f.arrives()) if (done.test(q)) return true;
    return false;
  }

  /** The body for this era: the last look the era reaches, or the first look when no era is given. */
  static String typeFor(Figure f, Era era) {
    // Looks must be in era order: the loop keeps the last look whose era is reached, so a later
    // entry with an earlier era would override a newer body. An empty looks list throws here. Goku
    // at NAMEK_CONFLICT gets saga_goku_mid_base, at POST_BUU saga_goku_end_base, and with a null
    // era his first look.
    String type = f.looks().get(0).type();
    for (Look l : f.looks()) if (era != null && era.reaches(l.from())) type = l.type();
    return type;
  }

  /** The model-bar figure of a DragonMineZ or DMZS-Parking body; <code>null</code> for any other body or an
   *  unfit name. */
  static String figureOf(String type) {
    if (type == null) return null;
    String figure = type.startsWith("dragonminez:")
        ? DMZ_MODEL + type.substring("dragonminez:".length())
        : type.startsWith("dmzsparking:")
            ? OWN_MODEL + type.substring("dmzsparking:".length()) : null;
    // A figure longer than 32 characters or outside lowercase letters, digits and underscores
    // yields null. For example, "dragonminez:saga_piccolo" becomes "dmz_saga_piccolo", which is 16
    // characters and kept.
    return figure == null || figure.length() > 32 || !figure.matches("[a-z0-9_]+") ? null : figure;
  }

  /** The body a model-bar figure names; <code>null</code> for a figure we do not know. */
  public static String typeOfFigure(String figure) {
    if (figure == null) return null;
    // This is the inverse of figureOf without its length or character limits. "dmzs_" and "dmz_"
    // differ in their fourth character, so neither prefix matches the other's figures.
    if (figure.startsWith(OWN_MODEL)) return "dmzsparking:" + figure.substring(OWN_MODEL.length());
    return figure.startsWith(DMZ_MODEL) ? "dragonminez:" + figure.substring(DMZ_MODEL.length()) : null;
  }

  /** Why a figure will not go along yet: its saga is not done, or it is a villain not yet won over; null if it will. */
  static String recruitRefusal(Figure f, boolean ownDone, boolean converted) {
    // A null figure is never refused. A missing saga is reported before villainy, so an unfinished
    // saga hides the villain refusal.
    if (f == null) return null;
    if (!ownDone) return "kanon_saga";
    return f.villain() && !converted ? "kanon_villain" : null;
  }

  /** Whether a won spar turns this villain. */
  static boolean winsOver(Figure f, boolean converted, boolean winnerDone) {
    // Every condition must hold: a villain not yet turned, and a winner whose saga is done.
    // Non-villains are never turned.
    return f != null && f.villain() && !converted && winnerDone;
  }

  /** Whether a figure steps aside for the named person (by id or alias) within reach. */
  static boolean stepsAside(Figure f, String otherPerson, double distance, int reach) {
    // A reach of zero or less never steps aside, not even at distance 0. The distance bound is
    // inclusive: 64 within reach 64 counts. Any alias matches as well as the id, so "kakarot"
    // makes Goku step aside.
    return f != null && reach > 0 && otherPerson != null
        && (f.id().equals(otherPerson) || f.aliases().contains(otherPerson)) && distance <= reach;
  }

  /** Refusal for one more summoning: Shenron brings a person back only once; other dragons are not refused here. */
  public static String dragonUsed(List<String> before, String dragon) {
    // Only a second Shenron is refused; repeating any other dragon returns null. before must not
    // be null, since contains is called on it.
    return SHENRON.equals(dragon) && before.contains(SHENRON) ? "Shenron cannot bring them back a second time" : null;
  }

  /** The word for the saga a figure first waits for, or null if the quest is none of ours. */
  static String sagaWord(Figure f) {
    // Only the first quest is named, so arrives must be non-empty. Frieza's first quest is
    // "dmzsparking_s5_top:35", which gives "top".
    String q = f.arrives().get(0);
    return q.equals(SAIYAN_END) ? "saiyan"
        : q.equals(FRIEZA_END) ? "frieza"
        : q.equals(CELL_END) ? "cell"
        : q.equals(BUU_START) ? "buu_start"
        : q.equals(BUU_END) ? "buu"
        : GOLDEN_FRIEZA.contains(q) ? "golden_frieza"
        : q.equals(BROLY_END) ? "broly"
        : q.equals(HERO_END) ? "super_hero"
        : TOP_END.contains(q) ? "top" : null;
  }

  /** The state the canon list shows for a figure. */
  static String state(boolean here, boolean bonded, boolean ownDone, boolean alive, boolean mine,
      boolean withOther, boolean friend) {
    // Order matters. Outside the world, unbonded is "off" whatever the saga state. Inside,
    // "fallen" wins over companion, with_other and friend, and "settled" is what remains.
    if (!here) return !bonded ? "off" : ownDone ? "coming" : "locked";
    return !alive ? "fallen" : mine ? "companion" : withOther ? "with_other" : friend ? "friend" : "settled";
  }

  /**
   * The rules the cast has to keep, as a list of what breaks them.
   */
  static List<String> check(Set<String> types) {
    // An empty result means every rule holds. Passing null for types skips the entity-type check.
    List<String> wrong = new ArrayList<>();
    // These are the only races check accepts for a figure.
    Set<String> races = Set.of("human", "saiyan", "namekian", "frostdemon", "bioandroid", "majin");
    Set<String> aliases = new HashSet<>();
    for (Figure f : CAST.values()) {
      if (!races.contains(f.race())) wrong.add("canon " + f.id() + " has a race DragonMineZ does not have: " + f.race());
      if (f.arrives().isEmpty() || f.looks().isEmpty()) wrong.add("canon " + f.id() + " never arrives or has no body");
      for (Look l : f.looks()) {
        // A body must name a figure, and that figure must name the body again.
        if (figureOf(l.type()) == null || !l.type().equals(typeOfFigure(figureOf(l.type()))))
          wrong.add("canon " + f.id() + "'s body " + l.type() + " does not fit a look's figure");
        if (types != null && !types.contains(l.type())) wrong.add("canon " + f.id() + "'s body " + l.type() + " is no entity type of this game");
      }
      // An alias belongs to exactly one figure.
      for (String a : f.aliases()) if (!aliases.add(a)) wrong.add("two canon figures answer to " + a);
      // A retired id must not be cast; every figure needs a home, and one from another world lives in the wild.
      if (RETIRED.contains(f.id()) || f.home() == null || f.origin() != null && f.home() != Home.WILD)
        wrong.add("canon " + f.id() + " is retired and cast, or has no home");
      // The key must round-trip through of to the same figure and be one FighterPeople accepts as
      // its own.
      if (!f.key().equals("kaempfer:kanon_" + f.id()) || of(f.key()) != f || !FighterPeople.ownKey(f.key()))
        wrong.add("canon " + f.id() + "'s key is not its own fighter key");
    }
    if (!CAST.get("frieza").villain() || !CAST.get("frieza").arrives().equals(TOP_END)
        || arrived(CAST.get("frieza"), GOLDEN_FRIEZA::contains))
      wrong.add("Frieza comes before the Tournament of Power (with Golden Frieza) or as a friend");
    // Plain fighter keys, unknown canon ids and null must not resolve to a figure.
    if (of("kaempfer:7") != null || of("kaempfer:kanon_nobody") != null || of(null) != null)
      wrong.add("a plain fighter is read as canon");

    // Bodies follow the era.
    Figure goku = CAST.get("goku"), vegeta = CAST.get("vegeta");
    if (!(dmz("saga_goku_mid_base")).equals(typeFor(goku, Era.NAMEK_CONFLICT))
        || !(dmz("saga_goku_end_base")).equals(typeFor(goku, Era.POST_BUU))
        || !("dmzsparking:saga_super_goku").equals(typeFor(goku, Era.GOD_ERA))
        || !(dmz("saga_goku_mid_base")).equals(typeFor(goku, null)))
      wrong.add("a canon body does not follow the era");

    // A figure arrives only with its own quests.
    if (arrived(goku, q -> false) || !arrived(CAST.get("frieza"), "top_saga:36"::equals) || arrived(goku, SAIYAN_END::equals))
      wrong.add("a canon figure arrives without its saga or not with an old world's quest");

    // Nobody goes along before their saga, and a villain only once won over.
    if (!"kanon_saga".equals(recruitRefusal(goku, false, true))
        || recruitRefusal(goku, true, false) != null
        || !"kanon_villain".equals(recruitRefusal(vegeta, true, false))
        || recruitRefusal(vegeta, true, true) != null)
      wrong.add("a canon figure goes along before its saga, or a villain before he is won over");

    // Only a won spar turns a villain who is not yet turned.
    if (!winsOver(vegeta, false, true)
        || winsOver(vegeta, false, false) || winsOver(vegeta, true, true) || winsOver(goku, false, true))
      wrong.add("a villain is won over by the wrong spar");

    // A figure steps aside only for itself, and only within reach.
    if (!stepsAside(goku, "goku", 30, 64)
        || stepsAside(goku, "goku", 65, 64)
        || stepsAside(goku, "vegeta", 5, 64)
        || stepsAside(goku, "goku", 5, 0)
        || (stepsAside(goku, "goku", 0, 0))
        || !stepsAside(goku, "kakarot", 64, 64))
      wrong.add("two Gokus can stand in sight, or a canon body steps aside from someone else");

    // Shenron refuses a second time; other dragons do not.
    if (dragonUsed(List.of(SHENRON), SHENRON) == null
        || dragonUsed(List.of(SHENRON), "porunga") != null || dragonUsed(List.of(), SHENRON) != null
        || dragonUsed(List.of(SHENRON), "dragon") != null || dragonUsed(List.of("porunga"), "porunga") != null
        || dragonUsed(List.of("porunga_daima", "porunga_daima"), "porunga_daima") != null
        || dragonUsed(List.of(SHENRON, "porunga"), SHENRON) == null)
      wrong.add("Shenron brings a person back twice, or Porunga is refused a second time");
    // Every figure's first quest must map to a saga word; an unnamed quest shows up here.
    for (Figure f : CAST.values()) if (sagaWord(f) == null) wrong.add("canon " + f.id() + " waits for a saga the list cannot name");
    if (!"locked".equals(state(false, true, false, false, false, false, false))
        || !"coming".equals(state(false, true, true, false, false, false, false))
        || !"off".equals(state(false, false, true, false, false, false, false))
        || !"fallen".equals(state(true, true, true, false, true, false, true))
        || !"companion".equals(state(true, true, true, true, true, false, true))
        || !"settled".equals(state(true, false, false, true, false, false, false))
        || !"friend".equals(state(true, true, true, true, false, false, true))
        || !"with_other".equals(state(true, true, true, true, false, true, true))) wrong.add("the canon list shows a figure in the wrong state");
    // Retired figures are not cast, but their keys are still recognized.
    if (CAST.containsKey("raditz") || CAST.containsKey("nappa")
        || of("kaempfer:kanon_raditz") != null || !retired("kaempfer:kanon_raditz")
        || !retired("kaempfer:kanon_nappa") || retired("kaempfer:kanon_goku")
        || retired("kaempfer:raditz") || retired(null))
      wrong.add("Raditz or Nappa still arrives, or a living figure is read as retired");
    // Later figures arrive with their own first quest, not with an early saga.
    for (String id : List.of("videl", "uub", "pan", "broly", "cabba", "caulifla", "kale", "hit", "kid_trunks")) {
      Figure f = CAST.get(id);
      // The `f == null` test runs first, so f.arrives() is not reached for a missing id.
      if (f == null || arrived(f, q -> false) || arrived(f, SAIYAN_END::equals)
          || arrived(f, CELL_END::equals) || !arrived(f, f.arrives().get(0)::equals))
        wrong.add("canon " + id + " arrives before their saga or never");
    }
    if (!CAST.get("cabba").arrives().equals(TOP_END)
        || !arrived(CAST.get("hit"), "top_saga:36"::equals) || arrived(CAST.get("broly"), HERO_END::equals)
        || arrived(CAST.get("pan"), BROLY_END::equals)
        || !CAST.get("kid_trunks").arrives().equals(List.of(BUU_START))
        || arrived(CAST.get("yamcha"), SAIYAN_END::equals) || arrived(CAST.get("piccolo"), SAIYAN_END::equals))
      wrong.add("a canon figure comes after the wrong saga");
    // Kid and Future Trunks, and Kale and Caulifla, are different people.
    Figure kid = CAST.get("kid_trunks"), future = CAST.get("trunks");
    // personOf turns each body into a person id, so stepping aside is tested against people rather
    // than raw types.
    if (stepsAside(kid, personOf("dragonminez:master_trunks", "trunks"), 5, 64)
        || !stepsAside(kid, personOf("dragonminez:saga_kid_trunks", "trunks"), 5, 64)
        || stepsAside(future, personOf("dragonminez:saga_kid_trunks_ssj", "trunks"), 5, 64)
        || !stepsAside(future, personOf("dragonminez:master_trunks", "trunks"), 5, 64)
        || !stepsAside(CAST.get("kale"), personOf("dmzsparking:saga_tk_kale_berserk", "tk"), 5, 64)
        || stepsAside(CAST.get("caulifla"), personOf("dmzsparking:saga_tk_kale", "tk"), 5, 64))
      wrong.add("Kid Trunks and Future Trunks, or Caulifla and Kale, are read as one person");
    // Figures and bodies translate both ways, and only for the two mods.
    if (!("dmz_saga_piccolo").equals(figureOf("dragonminez:saga_piccolo"))
        || figureOf("minecraft:zombie") != null || typeOfFigure("fasha") != null
        || !("dmzsparking:saga_super_goku").equals(typeOfFigure(OWN_MODEL + "saga_super_goku")))
      wrong.add("a look's figure names the wrong body");
    return wrong;
  }

  private static String dmz(String model) { return "dragonminez:" + model; }

  /**
   * A repeated id replaces the earlier figure in the map.
   */
  private static void add(Map<String, Figure> cast, String id, String name, String race,
      FighterRules.Style style, boolean female, boolean villain, List<String> arrives, List<Look> looks, Set<String> aliases,
      Home home, String origin) {
    cast.put(id, new Figure(id, name, race, style, female, villain, arrives, looks, aliases, home, origin));
  }

  /**
   * from is the first era in which this body is worn.
   */
  record Look(Era from, String type) {}
}
