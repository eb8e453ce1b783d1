package com.nornelio.dmzsparking.fighter;

import com.nornelio.dmzsparking.living.Growth;
import com.nornelio.dmzsparking.sparring.SparringStats;
import com.nornelio.dmzsparking.story.Era;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.SplittableRandom;

/**
 * The pure rules of the roaming fighters: where their power starts and how far it may grow, their
 * ranks and techniques, the standing each one keeps with every player, a rivalry, what they say
 * on meeting, how they size up a foe and take a blow, and how they spend the parts of a day.
 * Nothing here touches the world; {@link Fighters} asks and acts.
 */
public final class FighterRules {

    private FighterRules() {}

    // ===== TYPES ==============================================================================

    /** A fighter's rank. Ordinal order is rank order: ranks are compared and stepped by it. */
    public enum Rank { ROOKIE, TRAINED, VETERAN, MASTER }

    /**
     * A fighter's social style: what weighs with him when he meets a player. Exactly four,
     * {@link DmzStats#weights} spreads points by each of them.
     */
    public enum Style { COMPETITIVE, SOCIABLE, HONORABLE, DISCIPLINED }

    /** What a fighter trains toward. */
    public enum Focus {
        BALANCED, STRENGTH, KI, SPEED;

        /**
         * The focus of a word, read leniently (case and spaces do not matter); never null: an
         * empty, null or unknown word is BALANCED.
         */
        public static Focus of(String word) {
            if (word == null || word.isBlank()) {
                return BALANCED;
            }
            try {
                return valueOf(word.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException unknown) {
                return BALANCED;
            }
        }
    }

    /**
     * The eight stages of a standing, from the worst to the best. Ordinals are compared: up to
     * ENEMY counts as hostile, from FRIEND on as friendly.
     */
    public enum Stage { NEMESIS, ENEMY, TENSE, NEUTRAL, FAMILIAR, FRIEND, CLOSE_FRIEND, TRUSTED_ALLY }

    /** What a fighter is doing right now, as shown to players. */
    public enum Doing { RESTING, TRAINING, TRAVELLING, MEDITATING, SPARRING, RETREATING, RECOVERING, FIGHTING }

    /** One eighth of a fighter's day. */
    public enum Slice { REST, WALK, EXPLORE, MEDITATE, KI, KATA }

    /** The next move of a fighter sparring with a player. */
    public enum SparStep {
        /** The spar has not begun yet: he stands and waits. */
        READY,
        /** The player is within reach: he strikes. */
        STRIKE,
        /** The player is out of reach but in range of a technique: he shoots. */
        SHOOT,
        /** Nothing has happened for a while: he calls out. */
        CALL,
        /** Nothing has happened for far too long: the spar is called off. */
        OFF,
        /** He closes in. */
        CHASE
    }

    /** How a player's blow outside a spar is taken. */
    public enum Blow {
        /** It counts: the fighter is attacked. */
        REAL,
        /** It does not count, but the player is warned. */
        WARN,
        /** It does not count, and the warning has already been given. */
        IGNORED
    }

    /** How a fighter sizes up a foe. */
    public enum Odds { WIN, EVEN, LOSE }

    /**
     * What a fighter underwent with a player. Spars are named from the player's side: SPAR_WON
     * means the player won, SPAR_LOST that the player lost.
     */
    public enum Event { TRAINING, TALK, SPAR_WON, SPAR_LOST, SPAR_DRAW, MEDITATION, RESCUE, ENCOUNTER, ATTACKED }

    /** Whether a player near a meditating fighter joins him, and whether he counts for the group. */
    public enum Together {
        /** Not known well enough: he is not joined. */
        NONE,
        /** A familiar face: he sits along, but does not count. */
        JOINS,
        /** A friend: he sits along and counts for the group. */
        COUNTS
    }

    /** What a player may see of a fighter he does not own. */
    public enum Sight { RANK, FORM }

    /**
     * A fighter's rivalry with one player: the player's wins and losses, the draws, the last
     * outcome ("won", "lost", "draw", or empty for none) and whether the fighter wants a rematch.
     */
    public record Rivalry(int playerWins, int playerLosses, int draws, String last, boolean rematch) {

        /** No spar yet. */
        public static final Rivalry NONE = new Rivalry(0, 0, 0, "", false);

        public Rivalry {
            // A missing last outcome reads as none, so callers may always ask last().isEmpty().
            last = last == null ? "" : last;
        }

        /** Whether the two have sparred at all. */
        public boolean any() {
            return playerWins > 0 || playerLosses > 0 || draws > 0;
        }
    }

    // ===== ERA ANCHORS ========================================================================

    /** The era anchors, in the order of {@link Era}; UNKNOWN reads as the first. */
    static final long[] ANCHORS = {300L, 1_500L, 6_000L, 20_000L, 50_000L, 120_000L, 200_000L, 400_000L};

    /** The power a fighter born in this era is measured against. An unknown era moves nothing. */
    public static long anchor(Era era) {
        // UNKNOWN and null fall to the first anchor, so an era nobody knows never lifts anyone.
        int i = era == null ? 0 : era.ordinal();
        return i < ANCHORS.length ? ANCHORS[i] : ANCHORS[0];
    }

    /**
     * A planet's own anchor from its strength range: the middle of it. Zero when the planet has
     * no range (Earth).
     */
    public static long homeAnchor(long from, long to) {
        if (from <= 0 && to <= 0) {
            return 0;
        }
        // A range given the wrong way round is read from its lower end. Vegeta's 1000..1300
        // gives 1150.
        long lo = Math.max(0, Math.min(from, to));
        long hi = Math.max(from, to);
        return lo + (hi - lo) / 2;
    }

    /**
     * A new fighter's power: 40 to 110 % of the era's anchor by the roll, and never 0. Off Earth
     * the planet's range is rolled instead, but never below 40 % of the era's anchor.
     */
    public static long startPower(Era era, long from, long to, int roll0_999) {
        int roll = Math.max(0, Math.min(999, roll0_999));
        long anchor = anchor(era);
        long low = anchor * 40 / 100;
        if (from > 0 || to > 0) {
            long lo = Math.max(0, Math.min(from, to));
            long hi = Math.max(from, to);
            return Math.max(1, Math.max(low, lo + (hi - lo) * roll / 999));
        }
        // 0 gives 40 %, 999 gives 110 %: 300 becomes 120 .. 330.
        return Math.max(1, anchor * (400 + 700L * roll / 999) / 1000);
    }

    // ===== BODY AND GROWTH ====================================================================

    /** A fighter's body stops growing at this many times the higher of his era's and home's anchor. */
    static final long BODY_CEILING = 3;
    /** A fighter's power may grow to this many times the higher anchor, at potential 1000. */
    static final double CAP_TIMES = 2.5;
    /** The least health and melee of a body. */
    static final double LEAST_HEALTH = 60.0;
    static final double LEAST_BLOW = 6.0;

    /** The power up to which a body's health and blows grow in this era. */
    public static long bodyCeiling(Era world, long homeAnchor) {
        return Math.max(anchor(world), homeAnchor) * BODY_CEILING;
    }

    /**
     * Health, melee and ki damage of a body: the sparring health of the power held to the era's
     * ceiling, and never below 60 health and 6 for a blow.
     */
    public static double[] body(long power, Era world, long homeAnchor) {
        long held = Math.min(Math.max(1L, power), bodyCeiling(world, homeAnchor));
        double health = Math.max(LEAST_HEALTH, SparringStats.health(held));
        return new double[]{health,
                Math.max(LEAST_BLOW, health * SparringStats.MELEE_SHARE),
                Math.max(LEAST_BLOW, health * SparringStats.KI_SHARE)};
    }

    /**
     * How far a fighter may grow: 2.5 times the higher of his own and the world's anchor, scaled
     * by his potential (1000 is even), and never below the power he already has.
     */
    public static long cap(long power, long ownAnchor, long worldAnchor, int potential) {
        int p = potential <= 0 ? 1000 : potential;
        long cap = Math.round(Math.max(ownAnchor, worldAnchor) * CAP_TIMES * p / 1000.0);
        return Math.max(power, cap);
    }

    /**
     * The growth of the time away, caught up at once: a quarter of it counts as training, at
     * most {@code most} ticks, scaled by the tempo. A rival who wants a rematch trains twice as
     * hard; tempo 0 freezes. The same input always gives the same power, so the caller only has
     * to catch up once.
     */
    public static long catchUp(long before, long cap, int potential, long away, long most,
                               int tempo, boolean rival) {
        if (tempo <= 0 || away <= 0 || most <= 0) {
            return before;
        }
        long ticks = Math.min(away, most);
        // One day away is 24000 / 4 / 1200 = 5 minutes at tempo 100.
        int minutes = (int) Math.min(Integer.MAX_VALUE, ticks / 4 / 1200L * tempo / 100);
        if (minutes <= 0) {
            return before;
        }
        return Growth.step(before, Math.max(before, cap), minutes, rival ? 2 : 1,
                potential <= 0 ? 1000 : potential);
    }

    // ===== RANK AND TECHNIQUES ================================================================

    /** The share of the rank anchor in percent at which each rank begins. */
    static final int[] RANK_AT = {0, 125, 160, 200};

    /** The anchor a rank is measured against: the higher of the fighter's own and the world's. */
    public static long rankAnchor(long own, long world) {
        return Math.max(1, Math.max(own, world));
    }

    /** The least power of a rank: ROOKIE 1, then 125, 160 and 200 % of the anchor, rounded up. */
    public static long rankFloor(Rank rank, long anchor) {
        int at = RANK_AT[(rank == null ? Rank.ROOKIE : rank).ordinal()];
        if (at == 0) {
            return 1;
        }
        long a = Math.max(1, anchor);
        return a * at / 100 + (a * at % 100 == 0 ? 0 : 1);
    }

    /** The rank a power has reached; never below the one held, so a rank is never lost. */
    public static Rank rank(long power, long rankAnchor, Rank held) {
        Rank out = Rank.ROOKIE;
        for (Rank r : Rank.values()) {
            if (power >= rankFloor(r, rankAnchor)) {
                out = r;
            }
        }
        return held != null && held.ordinal() > out.ordinal() ? held : out;
    }

    /** The plain ki techniques a rank brings: a small shot from TRAINED, a volley from VETERAN. */
    public static List<String> techniques(Rank rank) {
        List<String> out = new ArrayList<>();
        int r = (rank == null ? Rank.ROOKIE : rank).ordinal();
        if (r >= Rank.TRAINED.ordinal()) out.add("ki_small");
        if (r >= Rank.VETERAN.ordinal()) out.add("ki_blast");
        return out;
    }

    // ===== DAYS, PLACES AND JOURNEYS ==========================================================

    /** Whether a bond may still be made today: at most one a day, and none on a day gone by. */
    public static boolean bondsToday(long lastDay, long today) {
        // A negative day means never. A day earlier than the last one does not bond.
        return lastDay < 0 || today > lastDay;
    }

    /** Whether a fighter is in this world; a fighter without a known world is on Earth. */
    public static boolean metHere(String fighterDim, String world) {
        return (fighterDim == null ? "minecraft:overworld" : fighterDim).equals(world);
    }

    /** Whether one more body may be set near a player: the cap is exact, 0 allows none. */
    public static boolean mayAddBody(int nearby, int cap) {
        return nearby < cap;
    }

    /** One journey in this many days, on average. */
    static final int JOURNEY_EVERY = 12;

    /**
     * Where a fighter travels today, by his key and the day alone: about once in twelve days to
     * another of the planets. Null means he stays.
     */
    public static String journey(String key, long day, String here, List<String> planets) {
        if (planets == null || planets.isEmpty()) {
            return null;
        }
        SplittableRandom r = roll(key, day, 1);
        if (r.nextInt(JOURNEY_EVERY) != 0) {
            return null;
        }
        List<String> other = new ArrayList<>();
        for (String p : planets) {
            if (p != null && !p.equals(here)) other.add(p);
        }
        return other.isEmpty() ? null : other.get(r.nextInt(other.size()));
    }

    /** How many days a journey begun today lasts: 2 to 5. */
    public static long journeyDays(String key, long day) {
        return 2 + roll(key, day, 2).nextInt(4);
    }

    /**
     * Which of the places a fighter walks to today, by his key and the day: about every third
     * day. -1 means no walk.
     */
    public static int walk(String key, long day, int places) {
        if (places <= 0) {
            return -1;
        }
        SplittableRandom r = roll(key, day, 3);
        return r.nextInt(3) == 0 ? r.nextInt(places) : -1;
    }

    /** The ticks a walk over this many blocks takes: 5 a block, at least a minute. */
    public static long walkTicks(double chunkDistance) {
        return Math.max(1200L, Math.round(Math.max(0, chunkDistance) * 5.0));
    }

    /** The eighth of the day a day time falls in, 0..7; 6 and 7 are the night. */
    public static int slice(long dayTime) {
        return (int) (Math.floorMod(dayTime, 24_000L) / 3_000L);
    }

    /**
     * A fighter's day: eight slices, the last two always rest. The six of the day are rolled by
     * the seed and the day, weighed by his style and his focus; without exploring, an explore
     * is a walk.
     */
    public static Slice[] plan(long seed, long day, Style style, Focus focus, boolean explore) {
        // weights in Slice order: REST, WALK, EXPLORE, MEDITATE, KI, KATA
        int[] w = switch (style == null ? Style.DISCIPLINED : style) {
            case COMPETITIVE -> new int[]{1, 1, 1, 0, 2, 3};
            case SOCIABLE -> new int[]{2, 3, 1, 0, 1, 1};
            case HONORABLE -> new int[]{1, 1, 1, 2, 1, 2};
            case DISCIPLINED -> new int[]{1, 0, 0, 3, 1, 3};
        };
        switch (focus == null ? Focus.BALANCED : focus) {
            case STRENGTH -> w[Slice.KATA.ordinal()] += 2;
            case KI -> w[Slice.KI.ordinal()] += 2;
            case SPEED -> {
                w[Slice.WALK.ordinal()]++;
                w[Slice.EXPLORE.ordinal()]++;
            }
            default -> { }
        }
        if (!explore) {
            w[Slice.WALK.ordinal()] += w[Slice.EXPLORE.ordinal()];
            w[Slice.EXPLORE.ordinal()] = 0;
        }
        int sum = 0;
        for (int x : w) sum += x;
        SplittableRandom r = new SplittableRandom(seed * 31L + day);
        Slice[] out = new Slice[8];
        for (int i = 0; i < out.length; i++) {
            if (i >= 6) {
                out[i] = Slice.REST;
                continue;
            }
            int pick = r.nextInt(sum);
            int k = 0;
            while (pick >= w[k]) {
                pick -= w[k];
                k++;
            }
            out[i] = Slice.values()[k];
        }
        return out;
    }

    /** A roll of its own for a fighter, a day and what it decides. */
    private static SplittableRandom roll(String key, long day, int what) {
        return new SplittableRandom((key == null ? 0 : key.hashCode()) * 1_000_003L + day * 31L + what);
    }

    // ===== FIGHTS AND ODDS ====================================================================

    /** Who of two fighters wins a spar nobody watches: the stronger one more often, by share. */
    public static boolean pairWinner(long pa, long pb, int roll0_999) {
        long a = Math.max(1, pa), b = Math.max(1, pb);
        // Equal powers win half of the rolls; twice the power wins two thirds.
        return roll0_999 < Math.round(1000.0 * a / (a + b));
    }

    /**
     * How a fighter sizes up a foe: the blows he needs against the blows he can take, a ranged
     * foe counting worse, and weighed by the two powers where both are known.
     */
    public static Odds odds(float health, float ownDamage, long ownPower, float foeHealth,
                            double foeDamage, boolean ranged, long foePower) {
        double toWin = Math.max(0.0, foeHealth) / Math.max(0.5, ownDamage);
        double toLose = Math.max(0.0, health) / Math.max(0.5, foeDamage);
        double ratio = toLose / Math.max(1.0, toWin) * (ranged ? 0.8 : 1.0);
        if (ownPower > 0 && foePower > 0) {
            ratio *= Math.sqrt(Math.max(0.5, Math.min(2.0, (double) ownPower / foePower)));
        }
        return ratio >= 1.25 ? Odds.WIN : ratio < 0.8 ? Odds.LOSE : Odds.EVEN;
    }

    /** Whether a fighter breaks off: sure of winning below 20 %, even below 35 %, losing below 60 %. */
    public static boolean retreats(float health, float max, Odds odds) {
        if (max <= 0) {
            return false;
        }
        float share = health / max;
        return share < switch (odds == null ? Odds.EVEN : odds) {
            case WIN -> 0.20f;
            case EVEN -> 0.35f;
            case LOSE -> 0.60f;
        };
    }

    /**
     * Whether a fighter leaves a mob alone: a protected figure and a resident always; an invader
     * never otherwise; quest, raid, boss, story and bound mobs are spared.
     */
    public static boolean spared(boolean quest, boolean raid, boolean boss, boolean story,
                                 boolean bound, boolean resident, boolean protectedFigure,
                                 boolean invasion) {
        if (protectedFigure || resident) {
            return true;
        }
        if (invasion) {
            return false;
        }
        return quest || raid || boss || story || bound;
    }

    /** Whether a fighter may take on a foe he fled from: once the avoiding has run out. */
    public static boolean mayEngage(long avoidUntil, long now) {
        return now >= avoidUntil;
    }

    /** Outside blows further apart than this are forgotten. */
    static final long BLOW_WINDOW = 200L;

    /**
     * How a player's blow outside a spar is taken. In a fight it counts at once. Otherwise the
     * first blow is warned about, a second one is let go, and a third within the window counts.
     * {@code lastTwo} holds the times of the two blows before and is updated.
     */
    public static Blow outsideBlow(long[] lastTwo, long now, boolean fighting) {
        int recent = 0;
        for (long t : lastTwo) {
            if (t >= 0 && now - t >= 0 && now - t <= BLOW_WINDOW) recent++;
        }
        lastTwo[0] = lastTwo[1];
        lastTwo[1] = now;
        if (fighting || recent >= 2) {
            return Blow.REAL;
        }
        return recent == 0 ? Blow.WARN : Blow.IGNORED;
    }

    /** The share of the max health a yielding fighter keeps in a spar. */
    static final float YIELD = 0.25f;

    /**
     * The share of his max health a player's spar blow takes from a fighter: a tenth for equal
     * powers, more for a stronger player, within 2 and 37.5 %.
     */
    public static float share(long playerPower, long fighterPower) {
        double ratio = (double) Math.max(1, playerPower) / Math.max(1, fighterPower);
        return (float) Math.max(0.02, Math.min(0.375, 0.1 * Math.sqrt(ratio)));
    }

    /**
     * A spar blow: the health left and whether the fighter yields (1) or not (0). The health is
     * never below the yield mark; reaching it yields.
     */
    public static float[] blow(float health, float max, float share) {
        float mark = max * YIELD;
        float left = health - max * Math.max(0f, share);
        return left <= mark ? new float[]{mark, 1f} : new float[]{left, 0f};
    }

    /**
     * Whether a fighter defends himself against a player: the player he defends against, while
     * it lasts, within 24 blocks, not in creative or spectator, and not while sparring.
     */
    public static boolean defends(boolean isAgainst, long now, long until, double distSq,
                                  boolean creativeOrSpectator, boolean sparring) {
        return isAgainst && now <= until && distSq <= 24.0 * 24.0 && !creativeOrSpectator && !sparring;
    }

    /** Ticks without a blow after which a sparring fighter calls out, and calls the spar off. */
    static final long SPAR_CALL = 400L;
    static final long SPAR_OFF = 1200L;

    /** The next move in a spar with a player. */
    public static SparStep sparStep(long now, long readyAt, long engagedAt, boolean close,
                                    boolean canShoot, boolean called) {
        if (now < readyAt) return SparStep.READY;
        if (close) return SparStep.STRIKE;
        if (canShoot) return SparStep.SHOOT;
        long lull = now - Math.max(readyAt, engagedAt);
        if (lull >= SPAR_OFF && called) return SparStep.OFF;
        if (lull >= SPAR_CALL && !called) return SparStep.CALL;
        return SparStep.CHASE;
    }

    /**
     * A sidestep away from a body closer than one block: a block and a half straight away from
     * it, or, standing on the very spot, in a direction of the body's own.
     */
    public static double[] stepAside(double dx, double dz, int entityId) {
        double d2 = dx * dx + dz * dz;
        if (d2 >= 1.0) {
            return null;
        }
        double x, z;
        if (d2 < 1.0E-4) {
            // The golden angle spreads bodies on one spot in different directions.
            double a = entityId * 2.399963229728653;
            x = Math.cos(a);
            z = Math.sin(a);
        } else {
            double d = Math.sqrt(d2);
            x = dx / d;
            z = dz / d;
        }
        return new double[]{x * 1.5, z * 1.5};
    }

    // ===== STANDING, TALK AND RIVALRY =========================================================

    /** The lowest value of each stage, from NEMESIS up. */
    static final int[] STAGE_FROM = {-100, -59, -29, -9, 10, 30, 55, 80};
    /** Talk alone never takes a standing past this. */
    static final int TALK_MOST = 20;

    /** The stage of a standing value; values outside -100..100 are held to it. */
    public static Stage stage(int value) {
        int v = Math.max(-100, Math.min(100, value));
        Stage out = Stage.NEMESIS;
        for (Stage s : Stage.values()) {
            if (v >= STAGE_FROM[s.ordinal()]) out = s;
        }
        return out;
    }

    /** What an event does to a standing before the style weighs it. */
    static int base(Event e) {
        return switch (e) {
            case TRAINING -> 6;
            case TALK -> 2;
            case SPAR_WON -> 3;
            case SPAR_LOST -> 2;
            case SPAR_DRAW -> 3;
            case MEDITATION -> 5;
            case RESCUE -> 15;
            case ENCOUNTER -> 1;
            case ATTACKED -> -25;
        };
    }

    /** How much a style weighs an event, in percent. */
    static int weight(Style style, Event e) {
        return switch (style == null ? Style.DISCIPLINED : style) {
            case COMPETITIVE -> switch (e) {
                case SPAR_WON, SPAR_LOST, SPAR_DRAW -> 200;
                case TALK -> 50;
                default -> 100;
            };
            case SOCIABLE -> switch (e) {
                case TALK, ENCOUNTER -> 200;
                default -> 100;
            };
            case HONORABLE -> switch (e) {
                case RESCUE, ATTACKED -> 150;
                default -> 100;
            };
            case DISCIPLINED -> switch (e) {
                case TRAINING, MEDITATION -> 150;
                case TALK -> 50;
                default -> 100;
            };
        };
    }

    /**
     * A standing after an event, weighed by the fighter's style and held to -100..100. Talk
     * alone never takes it past 20, and never lowers one that already is.
     */
    public static int apply(int value, Style style, Event e) {
        if (e == null) {
            return Math.max(-100, Math.min(100, value));
        }
        int delta = (int) Math.round(base(e) * weight(style, e) / 100.0);
        int next = value + delta;
        if (e == Event.TALK) {
            next = value >= TALK_MOST ? value : Math.min(TALK_MOST, next);
        }
        return Math.max(-100, Math.min(100, next));
    }

    /** Seven days in ticks: a meeting after them is a long time. */
    static final long LONG_AGO = 7L * 24_000L;

    /**
     * The topic of a greeting: a first meeting, a rival's (ready for the rematch or proud of
     * the last win), an enemy's, a tense one's, a friend's, after a long time, or a known face's.
     */
    public static String greeting(boolean metBefore, Stage stage, Rivalry rivalry, long since) {
        if (!metBefore) return "first";
        if (rivalry != null && rivalry.any()) {
            if (rivalry.rematch()) return "rival_ready";
            if ("lost".equals(rivalry.last())) return "rival_proud";
        }
        Stage s = stage == null ? Stage.NEUTRAL : stage;
        if (s.ordinal() <= Stage.ENEMY.ordinal()) return "enemy";
        if (s == Stage.TENSE) return "tense";
        if (s.ordinal() >= Stage.FRIEND.ordinal()) return "friend";
        return since >= LONG_AGO ? "long" : "known";
    }

    /**
     * What has changed since the last meeting, as far as the player knew it then: stronger (by a
     * tenth or more), a higher rank, new techniques.
     */
    public static List<String> since(long powerThen, Rank rankThen, int techsThen,
                                     long power, Rank rank, int techs) {
        List<String> out = new ArrayList<>();
        if (powerThen > 0 && power * 10 >= powerThen * 11) out.add("stronger");
        if (rankThen != null && rank != null && rank.ordinal() > rankThen.ordinal()) out.add("rank");
        if (techs > techsThen) out.add("techniques");
        return out;
    }

    /** Who joins a meditation: familiar faces sit along, only friends count. */
    public static Together together(Stage stage) {
        int s = (stage == null ? Stage.NEUTRAL : stage).ordinal();
        return s >= Stage.FRIEND.ordinal() ? Together.COUNTS
                : s >= Stage.FAMILIAR.ordinal() ? Together.JOINS : Together.NONE;
    }

    /** Whether a new talk may begin: once the last one is over. */
    public static boolean mayTalk(long talkUntil, long now) {
        return now >= talkUntil;
    }

    /** Whether a line may be said again: never said, the gap passed, or the clock went back. */
    public static boolean maySay(long last, long now, long gap) {
        return last <= 0 || now < last || now - last >= gap;
    }

    /** Which of a line's variants is said: by the roll, but not the last one twice. */
    public static int variant(int pool, int last, int roll) {
        if (pool <= 1) {
            return 0;
        }
        int pick = Math.floorMod(roll, pool);
        return pick == last ? (pick + 1) % pool : pick;
    }

    /** Whether a fighter trains with a player: from familiar on. */
    public static boolean mayTrainTogether(Stage stage) {
        return stage != null && stage.ordinal() >= Stage.FAMILIAR.ordinal();
    }

    /** Whether a fighter joins a player: from the configured stage on (FRIEND when none). */
    public static boolean mayRecruit(Stage stage, Stage configured) {
        Stage need = configured == null ? Stage.FRIEND : configured;
        return stage != null && stage.ordinal() >= need.ordinal();
    }

    /** Ticks side by side a training together takes, and the most it may run. */
    static final int TRAIN_BESIDE = 6_000;
    static final long TRAIN_MOST = 12_000L;

    /**
     * How a training together stands: "done" after five minutes side by side, "left" once the
     * player is gone or more than 32 blocks away, "timeout" after ten minutes; null goes on.
     */
    public static String trainState(boolean near, double dist, long besideTicks, long started, long now) {
        if (!near || dist > 32.0 * 32.0) return "left";
        if (besideTicks >= TRAIN_BESIDE) return "done";
        if (now - started > TRAIN_MOST) return "timeout";
        return null;
    }

    /**
     * A fighter's alignment (0..100) by his style, the same for the same key: honourable ones
     * 80..100, disciplined 70..94, sociable 60..89, competitive 40..74.
     */
    public static int alignment(String key, Style style) {
        int[] range = switch (style == null ? Style.DISCIPLINED : style) {
            case HONORABLE -> new int[]{80, 21};
            case DISCIPLINED -> new int[]{70, 25};
            case SOCIABLE -> new int[]{60, 30};
            case COMPETITIVE -> new int[]{40, 35};
        };
        return range[0] + Math.floorMod(key == null ? 0 : key.hashCode() * 31 + 7, range[1]);
    }

    /** The event a spar's end means, named from the player's side; null for a spar called off. */
    public static Event sparEvent(String why) {
        if (why == null) return null;
        return switch (why) {
            case "won" -> Event.SPAR_WON;
            case "lost", "yielded" -> Event.SPAR_LOST;
            case "timeout" -> Event.SPAR_DRAW;
            default -> null;
        };
    }

    /** The outcome of a spar for the rivalry: "won", "lost", "draw", or "off" when called off. */
    public static String outcome(String why) {
        if (why == null) return "off";
        return switch (why) {
            case "won" -> "won";
            case "lost", "yielded" -> "lost";
            case "timeout" -> "draw";
            default -> "off";
        };
    }

    /**
     * The rivalry after a spar. A player's win makes the fighter want a rematch, his own win
     * settles it, a draw leaves the wish as it was; a spar called off changes nothing.
     */
    public static Rivalry after(Rivalry rivalry, String outcome) {
        Rivalry rv = rivalry == null ? Rivalry.NONE : rivalry;
        return switch (outcome == null ? "off" : outcome) {
            case "won" -> new Rivalry(rv.playerWins() + 1, rv.playerLosses(), rv.draws(), "won", true);
            case "lost" -> new Rivalry(rv.playerWins(), rv.playerLosses() + 1, rv.draws(), "lost", false);
            case "draw" -> new Rivalry(rv.playerWins(), rv.playerLosses(), rv.draws() + 1, "draw", rv.rematch());
            default -> rv;
        };
    }

    // ===== THE PERSON VIEW ====================================================================

    /** Meetings after which a fighter's power is known without sensing it. */
    static final int KNOWN_AFTER = 3;

    /** Whether a player knows a fighter's power: once learnt, by sensing, as a rival, or after three meetings. */
    public static boolean powerKnown(boolean known, int meetings, boolean rival, boolean senses) {
        return known || senses || rival || meetings >= KNOWN_AFTER;
    }

    /** What a player may see: all of his own; the rank from familiar on, the form from friend on. */
    public static boolean sees(Stage stage, boolean mine, Sight what) {
        if (mine) return true;
        int s = (stage == null ? Stage.NEUTRAL : stage).ordinal();
        return switch (what == null ? Sight.FORM : what) {
            case RANK -> s >= Stage.FAMILIAR.ordinal();
            case FORM -> s >= Stage.FRIEND.ordinal();
        };
    }

    /**
     * The step of the ladder a player stands on: -1 hostile, 0 stranger, 1 familiar, 2 friend,
     * 3 close friend, 4 his own companion.
     */
    public static int ladder(Stage stage, boolean mine) {
        if (mine) return 4;
        return switch (stage == null ? Stage.NEUTRAL : stage) {
            case NEMESIS, ENEMY -> -1;
            case TENSE, NEUTRAL -> 0;
            case FAMILIAR -> 1;
            case FRIEND -> 2;
            case CLOSE_FRIEND, TRUSTED_ALLY -> 3;
        };
    }

    /** The values at which the ladder's steps begin: familiar, friend, close friend. */
    static final int[] LADDER_AT = {10, 30, 55};

    /** The value of the next step of the ladder; 0 when the top is reached. */
    public static int nextAt(int value) {
        for (int at : LADDER_AT) {
            if (value < at) return at;
        }
        return 0;
    }

    /** How far a value has come on its step of the ladder, 0..1; the top step fills up to 100. */
    public static float progress(int value) {
        int v = Math.max(0, Math.min(100, value));
        int from = 0;
        for (int at : LADDER_AT) {
            if (v < at) return (float) (v - from) / (at - from);
            from = at;
        }
        return (float) (v - from) / (100 - from);
    }

    /** How many entries of a fighter's life a player may see: all of his own, more the closer he is. */
    public static int lifeShown(Stage stage, boolean mine, int size) {
        int n = Math.max(0, size);
        if (mine) return n;
        int most = switch (stage == null ? Stage.NEUTRAL : stage) {
            case NEMESIS, ENEMY, TENSE, NEUTRAL -> 0;
            case FAMILIAR -> 2;
            case FRIEND -> 4;
            case CLOSE_FRIEND -> 8;
            case TRUSTED_ALLY -> n;
        };
        return Math.min(n, most);
    }

    // ===== THE GATE ===========================================================================

    /**
     * Self-test of the roaming fighters: these rules, and the fighter checks nobody else runs
     * (the data, stats, config, record, techniques, flight, forms, mentors, power scale, circle
     * and tutoring). Returns what is wrong.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // anchors: rising, and an unknown era moves nothing
        for (int i = 1; i < ANCHORS.length; i++) {
            if (ANCHORS[i] <= ANCHORS[i - 1]) wrong.add("the era anchors do not rise at " + Era.values()[i]);
        }
        if (anchor(Era.UNKNOWN) != anchor(Era.PROLOGUE) || anchor(null) != anchor(Era.PROLOGUE)
                || anchor(Era.SAIYAN_INVASION) != 1_500L) {
            wrong.add("an unknown era moves a fighter's anchor, or the Saiyan invasion is not anchored at 1500");
        }
        // start power: 40-110 % of the anchor, never 0, a planet's range inside it
        if (startPower(Era.PROLOGUE, 0, 0, 0) != 120 || startPower(Era.PROLOGUE, 0, 0, 999) != 330
                || startPower(Era.PROLOGUE, 0, 0, -5) < 1 || startPower(Era.NAMEK_CONFLICT, 0, 0, 500) <= 2_400
                || startPower(Era.PROLOGUE, 1000, 1300, 999) != 1300
                || homeAnchor(1000, 1300) != 1150 || homeAnchor(0, 0) != 0) {
            wrong.add("a new fighter does not start at 40-110 % of the world's era, or a planet's range is not kept");
        }
        // the cap: by potential and era, never below the power
        if (cap(100, 300, 1500, 1000) != 3750 || cap(10_000, 300, 300, 1000) != 10_000
                || cap(1, 300, 300, 600) >= cap(1, 300, 300, 1400) || cap(1, 300, 300, 0) != 750) {
            wrong.add("a fighter's cap is not set by potential and era, or falls below his power");
        }
        // ranks: never lost, floors met exactly, techniques by rank
        long a = 1000;
        if (rank(rankFloor(Rank.VETERAN, a), a, Rank.ROOKIE) != Rank.VETERAN
                || rank(rankFloor(Rank.VETERAN, a) - 1, a, Rank.ROOKIE) != Rank.TRAINED
                || rank(1, a, Rank.MASTER) != Rank.MASTER || rank(1, a, null) != Rank.ROOKIE
                || rankFloor(Rank.ROOKIE, a) != 1 || rankAnchor(300, 1500) != 1500
                || !techniques(Rank.ROOKIE).isEmpty()
                || !techniques(Rank.MASTER).equals(List.of("ki_small", "ki_blast"))) {
            wrong.add("a rank is lost, its floor does not reach it, or techniques do not follow the rank");
        }
        // the time away: once, capped, the same every time, a rival harder, tempo 0 frozen
        long day = 24_000L, week = 7 * day;
        long once = catchUp(1000, 5000, 1000, 3 * day, week, 100, false);
        if (once <= 1000 || once != catchUp(1000, 5000, 1000, 3 * day, week, 100, false)
                || catchUp(1000, 5000, 1000, 30 * day, week, 100, false) != catchUp(1000, 5000, 1000, week, week, 100, false)
                || catchUp(1000, 5000, 1000, 3 * day, week, 100, true) <= once
                || catchUp(1000, 5000, 1000, 3 * day, week, 0, false) != 1000
                || catchUp(1000, 1200, 1000, 60 * day, 60 * day, 100, true) > 1200) {
            wrong.add("the time away is not caught up the same every time and capped, a rival does not train harder, or tempo 0 does not freeze");
        }
        // standings: -100..100 in eight stages, weighed by four styles, talk never past 20
        if (Stage.values().length != 8 || stage(-1000) != Stage.NEMESIS || stage(1000) != Stage.TRUSTED_ALLY
                || stage(0) != Stage.NEUTRAL || stage(10) != Stage.FAMILIAR || stage(9) != Stage.NEUTRAL
                || stage(30) != Stage.FRIEND || stage(-30) != Stage.ENEMY) {
            wrong.add("a standing is not one of eight stages from -100 to 100");
        }
        int talked = 0;
        for (int i = 0; i < 50; i++) talked = apply(talked, Style.SOCIABLE, Event.TALK);
        if (talked != TALK_MOST || apply(40, Style.SOCIABLE, Event.TALK) != 40
                || apply(100, Style.HONORABLE, Event.RESCUE) != 100
                || apply(-90, Style.HONORABLE, Event.ATTACKED) != -100
                || apply(0, Style.COMPETITIVE, Event.SPAR_DRAW) <= apply(0, Style.SOCIABLE, Event.SPAR_DRAW)
                || apply(0, Style.SOCIABLE, Event.TALK) <= apply(0, Style.DISCIPLINED, Event.TALK)) {
            wrong.add("talk alone goes past 20, a standing leaves -100..100, or a style does not weigh what it cares for");
        }
        // a rivalry: wins, losses, the last outcome and a rematch wish
        Rivalry rv = after(after(after(Rivalry.NONE, "won"), outcome("timeout")), outcome("lost"));
        if (rv.playerWins() != 1 || rv.draws() != 1 || rv.playerLosses() != 1 || !"lost".equals(rv.last())
                || rv.rematch() || !after(Rivalry.NONE, "won").rematch() || Rivalry.NONE.any()
                || after(rv, "off") != rv || sparEvent("yielded") != Event.SPAR_LOST || sparEvent("off") != null) {
            wrong.add("a rivalry does not keep wins, losses, draws, the last outcome and the wish for a rematch");
        }
        // greetings and what changed since, from what was known
        if (!"first".equals(greeting(false, Stage.FRIEND, null, 0))
                || !"rival_ready".equals(greeting(true, Stage.NEUTRAL, after(Rivalry.NONE, "won"), 0))
                || !"rival_proud".equals(greeting(true, Stage.NEUTRAL, after(Rivalry.NONE, "lost"), 0))
                || !"enemy".equals(greeting(true, Stage.NEMESIS, Rivalry.NONE, 0))
                || !"long".equals(greeting(true, Stage.NEUTRAL, null, LONG_AGO))
                || !"known".equals(greeting(true, Stage.FAMILIAR, null, 10))
                || !since(1000, Rank.ROOKIE, 0, 1100, Rank.TRAINED, 1).equals(List.of("stronger", "rank", "techniques"))
                || !since(1000, null, 2, 1050, Rank.MASTER, 2).isEmpty()) {
            wrong.add("a greeting or 'since we last met' does not follow what was known");
        }
        // bodies: the cap is exact
        if (!mayAddBody(2, 3) || mayAddBody(3, 3) || mayAddBody(0, 0)) {
            wrong.add("the cap of fighters near a player is not exact");
        }
        // a spar blow never below the yield mark
        float[] hit = blow(30, 100, 0.2f);
        if (hit[0] != 25f || hit[1] <= 0 || blow(100, 100, 0.25f)[1] != 0 || blow(100, 100, 0.25f)[0] != 75f
                || share(1, 1_000_000) < 0.02f || share(1_000_000, 1) > 0.375f) {
            wrong.add("a spar blow falls below the yield mark, or a blow's share is not bounded");
        }
        // outside blows: warned, let go, then real; a fight counts at once
        long[] two = {-1, -1};
        if (outsideBlow(two, 100, false) != Blow.WARN || outsideBlow(two, 110, false) != Blow.IGNORED
                || outsideBlow(two, 120, false) != Blow.REAL || outsideBlow(new long[]{-1, -1}, 5, true) != Blow.REAL
                || outsideBlow(new long[]{0, 10}, 10 + BLOW_WINDOW + 1, false) != Blow.WARN) {
            wrong.add("a blow outside a spar is not warned first and counted only when repeated");
        }
        // p-k2: health and blows from the power held to the era's ceiling, never below 60/6
        double[] weak = body(1, Era.PROLOGUE, 0);
        if (weak[0] != LEAST_HEALTH || weak[1] != LEAST_BLOW || weak[2] != LEAST_BLOW
                || body(1_000_000_000L, Era.PROLOGUE, 0)[0] != body(bodyCeiling(Era.PROLOGUE, 0), Era.PROLOGUE, 0)[0]
                || body(1_000_000_000L, Era.GOD_ERA, 0)[0] <= body(1_000_000_000L, Era.PROLOGUE, 0)[0]) {
            wrong.add("a body's health and blows are not from the power held to the era's ceiling, or fall below 60/6");
        }
        // the sizing-up changed by the power
        if (odds(100, 10, 1000, 100, 10, false, 1000) != Odds.EVEN
                || odds(100, 10, 4000, 100, 10, false, 1000) != Odds.WIN
                || odds(100, 10, 1000, 100, 10, false, 4000) != Odds.LOSE
                || !retreats(30, 100, Odds.EVEN) || retreats(30, 100, Odds.WIN) || retreats(1, 0, Odds.LOSE)) {
            wrong.add("the sizing-up of a foe is not changed by the power, or a retreat not by the odds");
        }
        // recruiting from the configured stage
        if (!mayRecruit(Stage.FRIEND, null) || mayRecruit(Stage.FAMILIAR, Stage.FRIEND)
                || !mayRecruit(Stage.CLOSE_FRIEND, Stage.CLOSE_FRIEND) || mayRecruit(Stage.FRIEND, Stage.CLOSE_FRIEND)) {
            wrong.add("a fighter is recruited before the configured stage");
        }
        // familiar faces join a meditation and only friends count; one bond a day
        if (together(Stage.NEUTRAL) != Together.NONE || together(Stage.FAMILIAR) != Together.JOINS
                || together(Stage.FRIEND) != Together.COUNTS
                || !bondsToday(-1, 0) || bondsToday(5, 5) || !bondsToday(5, 6) || bondsToday(6, 5)) {
            wrong.add("a meditation is joined by strangers, counted for the merely familiar, or bonds more than once a day");
        }
        // the person view
        if (ladder(Stage.ENEMY, false) != -1 || ladder(Stage.NEMESIS, true) != 4 || nextAt(0) != 10
                || nextAt(60) != 0 || progress(20) != 0.5f || lifeShown(Stage.NEUTRAL, false, 5) != 0
                || lifeShown(Stage.NEUTRAL, true, 5) != 5 || lifeShown(Stage.TRUSTED_ALLY, false, 3) != 3
                || sees(Stage.NEUTRAL, false, Sight.RANK) || !sees(Stage.FAMILIAR, false, Sight.RANK)
                || sees(Stage.FAMILIAR, false, Sight.FORM) || !powerKnown(false, 0, false, true)) {
            wrong.add("the person view shows more, or less, than the standing allows");
        }
        // a day: eight slices, the night at rest, the same plan for the same day
        Slice[] p = plan(7, 3, Style.COMPETITIVE, Focus.KI, false);
        boolean explores = false;
        for (Slice s : p) explores |= s == Slice.EXPLORE;
        if (p.length != 8 || p[6] != Slice.REST || p[7] != Slice.REST || explores
                || !java.util.Arrays.equals(p, plan(7, 3, Style.COMPETITIVE, Focus.KI, false))
                || slice(0) != 0 || slice(23_999) != 7 || slice(-1) != 7) {
            wrong.add("a fighter's day is not eight slices with the night at rest, the same for the same day");
        }
        // the spar and the step aside
        if (sparStep(5, 10, 0, true, true, false) != SparStep.READY
                || sparStep(20, 10, 10, true, true, false) != SparStep.STRIKE
                || sparStep(20 + SPAR_CALL, 10, 20, false, false, false) != SparStep.CALL
                || sparStep(20 + SPAR_OFF, 10, 20, false, false, true) != SparStep.OFF
                || stepAside(2, 0, 1) != null || stepAside(0, 0, 1) == null) {
            wrong.add("a sparring fighter does not wait, strike, call and give up in turn, or does not step aside");
        }
        // Gegenprobe: a stranger is no enemy, and a friend's greeting is not a stranger's
        if (stage(0).ordinal() <= Stage.ENEMY.ordinal() || "first".equals(greeting(true, Stage.FRIEND, null, 0))) {
            wrong.add("Gegenprobe: a stranger counts as an enemy, or a friend is greeted as a stranger");
        }
        // the fighter checks nobody else runs
        wrong.addAll(Fighters.checkData());
        wrong.addAll(DmzStats.check());
        wrong.addAll(FighterConfig.check());
        wrong.addAll(FighterRecord.check());
        wrong.addAll(FighterTechniques.check());
        wrong.addAll(Flight.check());
        wrong.addAll(FormLadder.check());
        wrong.addAll(Mentors.check());
        wrong.addAll(PowerScale.check());
        wrong.addAll(SaiyanCircle.check());
        wrong.addAll(Tutoring.check());
        return wrong;
    }
}
