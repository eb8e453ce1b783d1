package com.nornelio.dmzsparking.fighter;

import com.nornelio.dmzsparking.story.Era;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Regeln fuer das Leben der Kaempfer: Wesen und Hobby, Stimmung, Gespraeche,
 * Tagebuch, Tagesvorhaben, Aktivitaeten und Spiele.
 * Spieler, Welt und Zufall kommen als Werte herein - die Regeln laufen ohne Minecraft.
 */
public final class LifeRules {

    private LifeRules() {
    }

    /* ============ Wesen (Temperament & Hobby) ============ */

    /** Wie ein Kaempfer mit anderen umgeht. */
    public enum Temperament {
        /**
         * The declaration order is the index order of the weight rows in temperament(). Reordering
         * the constants gives every seed a different temperament.
         */
        SUPPORTIVE, WARM, TEASING, BLUNT, ALOOF
    }

    /** Was ein Kaempfer gern tut. */
    public enum Hobby {
        /**
         * The declaration order is the index order of the weight array in hobby(). Reordering the
         * constants gives every seed a different hobby.
         */
        FISHING, STARS, FOOD, FLOWERS, CLOUDS, SCOUTING, STUDY, HUNTING, CAMPING, DANCING
    }

    /**
     * Wesen aus dem Stil: so ist er eben. Gewichtete Wahl aus fester Zahl -
     * dieselbe Zahl wuerfelt immer dasselbe.
     *
     * @param seed eine feste Zahl fuer DIESEN Kaempfer
     */
    public static Temperament temperament(long seed, FighterRules.Style style) {
        FighterRules.Style s = style == null ? FighterRules.Style.DISCIPLINED : style;
        // { unterstuetzend, warm, neckend, schroff, kuehl }
        int[] w = switch (s) {
            case SOCIABLE -> new int[] {2, 4, 3, 1, 0};
            case COMPETITIVE -> new int[] {1, 1, 3, 3, 2};
            case HONORABLE -> new int[] {4, 2, 1, 2, 1};
            case DISCIPLINED -> new int[] {1, 1, 1, 3, 4};
        };
        // The multiplier and offset differ from those in hobby(), so one seed draws temperament
        // and hobby from two different mixed values. Seed 42 gives weighted(1309, w) here and
        // weighted(717, w) there.
        return Temperament.values()[weighted(seed * 31 + 7, w)];
    }

    /**
     * Hobby aus fester Zahl und der Art: der Saiyajin jagt und isst mehr, der
     * Namekianer nie.
     */
    public static Hobby hobby(long seed, String race) {
        // { Fischen, Sterne, Essen, Blumen, Wolken, Sondieren, Lernen, Jagen, Zelten, Tanzen }
        int[] w = {3, 3, 3, 2, 2, 2, 2, 3, 2, 1};
        // The race must match exactly; null or any other race keeps the base weights, which total
        // 23. A Saiyan has FOOD 3 to 6 and HUNTING 3 to 4, so the total is 27.
        if ("saiyan".equals(race)) {
            w[Hobby.FOOD.ordinal()] *= 2;
            w[Hobby.HUNTING.ordinal()]++;
        }
        if ("namekian".equals(race)) {
            // Zero weights are never drawn, so a Namekian never gets FOOD or HUNTING. His total
            // drops to 17.
            w[Hobby.FOOD.ordinal()] = 0;
            w[Hobby.HUNTING.ordinal()] = 0;
        }
        return Hobby.values()[weighted(seed * 17 + 3, w)];
    }

    /** Wahl nach Gewicht aus fester Eintrittszahl (gemischt, damit Folge-Zahlen streuen). */
    static int weighted(long seed, int[] weights) {
        // Negative weights count as 0, both in the total and in the walk below.
        int total = 0;
        for (int x : weights) {
            total += Math.max(0, x);
        }
        // With no positive weight, index 0 is returned even if its own weight is 0.
        if (total <= 0) {
            return 0;
        }
        // mix can return a negative long, so floorMod keeps pick in 0..total-1. With total 10 and
        // a mixed value of -3, pick is 7.
        int pick = (int) Math.floorMod(mix(seed), (long) total);
        // Walks the weights and stops where the remaining pick drops below zero. With {2, 4, 3, 1,
        // 0} and pick 5: 5-2=3, then 3-4=-1, so index 1 is returned. A weight of 0 never takes
        // pick below zero, so it is never chosen.
        for (int i = 0; i < weights.length; i++) {
            pick -= Math.max(0, weights[i]);
            if (pick < 0) {
                return i;
            }
        }
        return weights.length - 1;
    }

    /** Mischt die Bits einer Zahl (SplitMix64-Schritt). */
    static long mix(long z) {
        // The same input always gives the same output, and neighbouring inputs such as seed and
        // seed+1 land far apart. That is why temperament, hobby and pick can feed it simple sums
        // of seed, day and unit.
        z += 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /* ============ Stimmung - es geht ihm gut oder schlecht ============ */

    /** Stimmung eines Kaempfers (Staerke 0-100, klingt ab). */
    public enum Mood {
        /** Gut gelaunt. */
        UPBEAT,
        /** Ruhig, neutral - der Grundzustand. */
        CONTENT,
        /** Konzentriert - will trainieren. */
        FOCUSED,
        /** Vorsichtig - weicht frueher zurueck. */
        WARY,
        /** Gereizt - verweigert Gespraeche unter Freundschaft. */
        IRRITATED,
        /** Bedrueckt - klingt dreimal langsamer ab. */
        SOMBER,
        /** Erschoepft - will sich erholen. */
        WEARY
    }

    /** Eine Laune: welche Stimmung gilt und wie stark sie noch drueckt. */
    public record Feeling(Mood mood, int strength) {

        /** Keine besondere Laune - der Rest jeder Kurve. */
        public static final Feeling CALM = new Feeling(Mood.CONTENT, 0);
    }

    /** Wie schnell eine Laune halbiert *wird*: duestere Stimmungen bleiben laenger (drei Mal). */
    public static long halfLife(Mood mood) {
        // 24000 ticks is one Minecraft day, so SOMBER halves over three days and every other mood
        // halves over one.
        return mood == Mood.SOMBER ? 72000 : 24000;
    }

    /**
     * Eine Laune halbiert sich je Halbwertszeit seit ihrem Einsetzen;
     * {@code elapsed} sind die Ticks seitdem. Ohne vergangene Zeit bleibt sie,
     * wie sie ist. Eine leere oder ruhige Laune ist der Ruhezustand, und unter
     * 10 schwindet sie.
     */
    public static Feeling fade(Feeling feeling, long elapsed) {
        // CONTENT always collapses to CALM, whatever its strength, so a CONTENT feeling never
        // decays separately.
        if (feeling == null || feeling.mood() == Mood.CONTENT || feeling.strength() <= 0) {
            return Feeling.CALM;
        }
        // Without this return, a negative elapsed would raise the strength, because 0.5 to a
        // negative power exceeds 1. The same instance comes back, and the self-check compares it
        // by identity.
        if (elapsed <= 0) {
            return feeling;
        }
        // One half-life halves the strength. UPBEAT 80 after 24000 ticks gives 40. SOMBER 80 after
        // 24000 ticks gives 80 * 0.5^(1/3), about 63.5, which floors to 63.
        double left = feeling.strength() * Math.pow(0.5, (double) elapsed / halfLife(feeling.mood()));
        int s = (int) Math.floor(left);
        // Anything under 10 ends as CALM. UPBEAT 80 after 96000 ticks is 5, so it becomes CALM.
        // The min keeps the result from exceeding the starting strength.
        return s < 10 ? Feeling.CALM : new Feeling(feeling.mood(), Math.min(feeling.strength(), s));
    }

    /**
     * Eine neue Laune druecken: gleiche Stimmung addiert sich (bis 100), eine
     * staerkere Stimmung verdraengt, eine schwaechere laesst es sein. Content
     * beruhigt: zieht seine Staerke von der Laune ab, und reicht sie, ist er ruhig.
     */
    public static Feeling push(Feeling current, Mood incoming, int weight) {
        Feeling now = current == null ? Feeling.CALM : current;
        // A weight over 100 counts as 100, and a negative weight counts as 0, which leaves the
        // feeling unchanged.
        int w = Math.max(0, Math.min(100, weight));
        if (w == 0 || incoming == null) {
            return now;
        }
        // Calming subtracts its weight. SOMBER 80 calmed by 40 is SOMBER 40. A weight equal to or
        // above the strength, such as 80 or 90, ends in CALM.
        if (incoming == Mood.CONTENT) {
            return now.mood() != Mood.CONTENT && w < now.strength()
                    ? new Feeling(now.mood(), now.strength() - w) : Feeling.CALM;
        }
        // Same mood adds, capped at 100: UPBEAT 80 plus 30 gives 100.
        if (now.mood() == incoming) {
            return new Feeling(incoming, Math.min(100, now.strength() + w));
        }
        // Only a strictly stronger push takes over, and it takes the new weight rather than a sum.
        // SOMBER 80 stays as it is (same instance) under UPBEAT 20 and under UPBEAT 80, and
        // becomes UPBEAT 90 under UPBEAT 90.
        return w > now.strength() ? new Feeling(incoming, w) : now;
    }

    /**
     * Ab welchem Anteil Leben ein Kaempfer sich zurueckzieht - die Stimmung
     * verschiebt die Schwelle: vorsichtig frueher, gereizt spaeter. Gehalten
     * zwischen 8 und 38 %, ohne aktive Laune derselbe Wert.
     */
    public static float retreatAt(float bondRetreat, Feeling feeling) {
        // The shift is in percentage points at full strength and is scaled down by the feeling's
        // strength.
        int shift = switch (feeling == null ? Mood.CONTENT : feeling.mood()) {
            case IRRITATED -> -5;  // weicht spaeter
            case WARY -> 6;        // faengt frueher zu weichen an
            case UPBEAT -> -3;
            case SOMBER -> 4;
            case WEARY -> 5;
            case FOCUSED -> -2;
            default -> 0;
        };
        // Die Stimmung wirkt so stark, wie sie vorliegt.
        float strength = feeling == null ? 0 : Math.max(0, Math.min(100, feeling.strength())) / 100f;
        // Worked example: 0.20 with WARY 50 gives 0.20 + 6 * 0.5 / 100 = 0.23. WARY 100 from 0.36
        // would give 0.42 and is held at 0.38. The clamp also applies with no mood, so a
        // bondRetreat outside 0.08..0.38 comes back clamped. The ends are returned as the literal
        // bounds, which the self-check compares exactly.
        return Math.max(0.08f, Math.min(0.38f, bondRetreat + shift * strength / 100f));
    }

    /**
     * Weist ein Kaempfer ein Gespraech zurueck? Gereizt (ab 60) unter Freundschaft,
     * bedrueckt (ab 80) unter enger Freundschaft. Sind die Stimmungen aus, nie.
     *
     * @return den Anlass ({@code mood_irritated} / {@code mood_somber}), sonst null
     */
    public static String refusal(boolean moodEnabled, Feeling mood,
            FighterRules.Stage stage) {
        if (!moodEnabled || mood == null || stage == null) {
            return null;
        }
        // Both thresholds are inclusive, and the stage test compares declaration order of Stage.
        // An IRRITATED feeling is tested first and never falls through to the SOMBER rule.
        if (mood.mood() == Mood.IRRITATED && mood.strength() >= 60
                && stage.ordinal() < FighterRules.Stage.FRIEND.ordinal()) {
            return "mood_irritated";
        }
        if (mood.mood() == Mood.SOMBER && mood.strength() >= 80
                && stage.ordinal() < FighterRules.Stage.CLOSE_FRIEND.ordinal()) {
            return "mood_somber";
        }
        return null;
    }

    /* ============ Gespraech - etwas sagen statt nur reden ============ */

    /** Worueber man etwas sagen kann. */
    public enum Topic {
        ASK_DAY, ENCOURAGE, PRAISE, ASK_PLANS, CHALLENGE, ASK_FRIENDS
    }

    /** Ab welcher Bekanntschaft ein Thema offensteht. */
    public static FighterRules.Stage topicFrom(Topic topic) {
        return switch (topic) {
            case ASK_DAY -> FighterRules.Stage.NEUTRAL;
            case ENCOURAGE, PRAISE, ASK_PLANS -> FighterRules.Stage.FAMILIAR;
            case CHALLENGE, ASK_FRIENDS -> FighterRules.Stage.FRIEND;
        };
    }

    /** Was ein Thema wirkt: Bindung, Stimmung, deren Staerke (0 = keine) und der Ton. */
    public record Effect(int bond, Mood mood, int strength, String line) {
    }

    /**
     * Was ein Thema wirkt - je nach Wesen, Stil und Stimmung. Bindung nie mehr als 3.
     */
    public static Effect talk(Topic topic, FighterRules.Style style,
            Temperament temperament, Feeling mood) {
        Mood m = mood == null ? Mood.CONTENT : mood.mood();
        FighterRules.Style s = style == null ? FighterRules.Style.DISCIPLINED : style;
        // topic must not be null; a switch on null throws NullPointerException.
        return switch (topic) {
            // Locale.ROOT keeps the key the same on every system locale; "WEARY" is always
            // "weary".
            case ASK_DAY -> new Effect(1, null, 0, m.name().toLowerCase(Locale.ROOT));
            case ENCOURAGE -> {
                // Wem es schlecht geht, dem hilft Ermutigung mehr.
                if (m == Mood.SOMBER || m == Mood.WEARY || m == Mood.IRRITATED || m == Mood.WARY) {
                    // This is the largest bond any topic gives, 3. The self-check holds every
                    // topic to that.
                    int bond = temperament == Temperament.SUPPORTIVE ? 3 : 2;
                    yield new Effect(bond, Mood.CONTENT, 40, "lifted");
                }
                yield new Effect(1, Mood.UPBEAT, 15, "fine");
            }
            case PRAISE -> {
                if (temperament == Temperament.ALOOF) {
                    yield new Effect(0, null, 0, "aloof");
                }
                int bond = s == FighterRules.Style.HONORABLE
                        || s == FighterRules.Style.COMPETITIVE ? 2 : 1;
                yield new Effect(bond, Mood.UPBEAT, 20, "pleased");
            }
            case ASK_PLANS -> new Effect(1, Mood.FOCUSED, 10, "plans");
            case CHALLENGE -> {
                // Competitive or teasing is tested first, so a competitive fighter with a warm
                // temperament accepts.
                if (s == FighterRules.Style.COMPETITIVE || temperament == Temperament.TEASING) {
                    yield new Effect(2, Mood.FOCUSED, 30, "accepts");
                }
                if (s == FighterRules.Style.SOCIABLE || temperament == Temperament.WARM) {
                    yield new Effect(-1, Mood.IRRITATED, 20, "declines");
                }
                yield new Effect(1, Mood.FOCUSED, 10, "nods");
            }
            case ASK_FRIENDS -> new Effect(s == FighterRules.Style.SOCIABLE ? 2 : 1, null, 0, "friends");
        };
    }

    /**
     * Bindung nach einem Gespraech: Gewinne nur bis hoechstens 20,
     * Verluste bis -100.
     */
    public static int afterTalk(int bond, int gain) {
        // Gains stop at 20, but a bond already at or above 20 keeps its value. 19 + 3 gives 20,
        // and 40 + 3 stays 40.
        if (gain > 0) {
            return bond >= 20 ? bond : Math.min(20, bond + gain);
        }
        // A gain of 0 also ends here, so a bond below -100 is raised to -100.
        return Math.max(-100, bond + gain);
    }

    /* ============ Tagebuch - wovon ein Kaempfer erzaehlt ============ */

    /** Hoechste Bindung im Tagebuch. */
    public static final int BOND_MOST = 12;
    public static final int FRIENDS_AT = 6;
    /** Tage, die ein Tagebucheintrag bleibt. */
    public static final int DIARY_DAYS = 7;

    /**
     * Worueber ein Kaempfer im Tagebuch erzaehlt.
     */
    public enum Memory {
        BEAT, LOST_TO, JOINED, WENT_ALONG, FRIEND_FELL, FRIEND_REVIVED,
        SAVED_BY, SAW_FORM, SAGA, INVASION, CELL_GAMES, VISITED;

        /** Alltaegliches (bis WENT_ALONG) wird zusammengefasst, Wichtiges bleibt einzeln. */
        public boolean merged() {
            // Depends on declaration order: BEAT, LOST_TO, JOINED and WENT_ALONG are merged. A
            // constant inserted before WENT_ALONG joins them.
            return ordinal() <= WENT_ALONG.ordinal();
        }
    }

    /** Bindung nach einer Aenderung, gehalten zwischen 0 und BOND_MOST. */
    public static int bondAfter(int bond, int delta) {
        // 11 + 3 gives 12, and 1 - 3 gives 0.
        return Math.max(0, Math.min(BOND_MOST, bond + delta));
    }

    /** Freunde ab FRIENDS_AT. */
    public static boolean friends(int bond) {
        return bond >= FRIENDS_AT;
    }

    /** Ein Tagebucheintrag bleibt DIARY_DAYS Tage. */
    public static boolean kept(long entryDay, long today) {
        // An entry from day 10 is kept through day 16 and dropped on day 17. A day in the future
        // is always kept.
        return today - entryDay < DIARY_DAYS;
    }

    /* ============ Tagesvorhaben - was ein Kaempfer tun will ============ */

    /** Ein Vorhaben fuer den Tag. */
    public enum Intent {
        /** Trainiert, ehrgeizig oder konzentriert. */
        TRAIN,
        /** Erschoepft, erholt sich. */
        RECOVER,
        /** Bedrueckt, denkt nach. */
        REFLECT,
        /** Will Gesellschaft. */
        SOCIAL,
        /** Geht seinem Hobby nach. */
        HOBBY,
        /** Ein Rivale ist voraus - holt auf. */
        CATCH_UP
    }

    /** Das Vorhaben eines Kaempfers - rein aus Laune, Stil und ob ein Rivale voraus ist. */
    public static Intent intent(Feeling mood, FighterRules.Style style,
            boolean rivalAhead) {
        Mood m = mood == null ? Mood.CONTENT : mood.mood();
        // Mood outranks a rival: a SOMBER fighter reflects even when a rival is ahead, and a WEARY
        // one recovers.
        if (m == Mood.SOMBER) {
            return Intent.REFLECT;
        }
        if (m == Mood.WEARY) {
            return Intent.RECOVER;
        }
        if (rivalAhead) {
            return Intent.CATCH_UP;
        }
        // A null style falls to HOBBY unless the mood is FOCUSED.
        if (m == Mood.FOCUSED || style == FighterRules.Style.COMPETITIVE) {
            return Intent.TRAIN;
        }
        return style == FighterRules.Style.SOCIABLE ? Intent.SOCIAL : Intent.HOBBY;
    }

    /* ============ Tagesaktivitaet - was ein Kaempfer heute tut ============ */

    /** In welcher Haltung es passiert. */
    public enum Pose { STAND, SIT, LIE, MEDITATE }

    /** Was das Tun in der Welt braucht. */
    public enum Needs { NONE, WATER, FLOWER, LEAVES, PREY, OPEN_SKY, FLIGHT }

    /** Was eine Aktivitaet einbringt. */
    public enum Reward { APPLE, FISH, MEAT, TRAINING_POINTS, REST, NONE }

    /** Eine sichtbare Aktivitaet. */
    public enum Activity {
        /**
         * The declaration order is also the order pick() builds its candidate list in. Reordering
         * changes which activity a given seed draws.
         */
        FISHING(FighterRules.Slice.REST, 0, Pose.SIT, "giessen", "minecraft:fishing_rod", Hobby.FISHING, Needs.WATER),
        CAMPFIRE(FighterRules.Slice.REST, 0, Pose.SIT, "", "", Hobby.CAMPING, Needs.NONE),
        NAP(FighterRules.Slice.REST, 1, Pose.LIE, "", "", Hobby.CLOUDS, Needs.NONE),
        STARGAZING(FighterRules.Slice.REST, 2, Pose.LIE, "", "", Hobby.STARS, Needs.OPEN_SKY),
        EATING(FighterRules.Slice.REST, 0, Pose.SIT, "kisten", "minecraft:cooked_beef", Hobby.FOOD, Needs.NONE),
        CLOUDS(FighterRules.Slice.REST, 1, Pose.LIE, "", "", Hobby.CLOUDS, Needs.OPEN_SKY),
        FLOWER(FighterRules.Slice.WALK, 1, Pose.STAND, "beet", "", Hobby.FLOWERS, Needs.FLOWER),
        APPLE(FighterRules.Slice.WALK, 1, Pose.STAND, "", "", Hobby.FOOD, Needs.LEAVES),
        HUNT(FighterRules.Slice.WALK, 1, Pose.STAND, "", "", Hobby.HUNTING, Needs.PREY),
        JOG(FighterRules.Slice.WALK, 1, Pose.STAND, "", "", null, Needs.NONE),
        STROLL(FighterRules.Slice.WALK, 0, Pose.STAND, "", "", null, Needs.NONE),
        FLY(FighterRules.Slice.EXPLORE, 1, Pose.STAND, "", "", Hobby.CLOUDS, Needs.FLIGHT),
        SCOUT(FighterRules.Slice.EXPLORE, 1, Pose.STAND, "analyse", "minecraft:spyglass", Hobby.SCOUTING, Needs.NONE),
        STUDY(FighterRules.Slice.MEDITATE, 0, Pose.SIT, "analyse", "minecraft:book", Hobby.STUDY, Needs.NONE),
        KI_BALL(FighterRules.Slice.KI, 0, Pose.STAND, "", "", null, Needs.NONE),
        TRAINING(FighterRules.Slice.KATA, 0, Pose.STAND, "", "", null, Needs.NONE),
        DANCE(FighterRules.Slice.WALK, 1, Pose.STAND, "", "", Hobby.DANCING, Needs.NONE);

        public final FighterRules.Slice slice;
        /** 0 jede Zeit, 1 nur am Tag, 2 nur in der Nacht. */
        public final int time;
        public final Pose pose;
        public final String work;
        public final String prop;
        /** Das Hobby, das dieses Tun naehrt (null = hat keines). */
        public final Hobby hobby;
        public final Needs needs;

        Activity(FighterRules.Slice slice, int time, Pose pose, String work, String prop,
                Hobby hobby, Needs needs) {
            this.slice = slice;
            this.time = time;
            this.pose = pose;
            this.work = work;
            this.prop = prop;
            this.hobby = hobby;
            this.needs = needs;
        }

        /** Aus seinem gespeicherten Namen - unbekannt gibt null. */
        public static Activity of(String stored) {
            // Matches the exact, case-sensitive constant name. A null or renamed stored name gives
            // null.
            for (Activity a : values()) {
                if (a.name().equals(stored)) {
                    return a;
                }
            }
            return null;
        }
    }

    /** Anzahl der Living-World-Aktivitaeten: diese hier und zwei weitere. */
    public static final int LIVING_WORLD_ACTIVITIES = Activity.values().length + 2;

    public static final int JOIN_SECONDS = 60;
    public static final double JOIN_REACH = 8.0;
    public static final int RPS_TO = 2;
    /**
     * 400 ticks is 20 seconds at 20 ticks per second.
     */
    public static final long SHADOWBOX_TICKS = 400;
    public static final long MINING_TICKS = 1200;
    public static final long HIDE_TICKS = 1800;
    public static final double FOUND_AT = 3.0;
    public static final double HIDE_FROM = 15.0;
    public static final double HIDE_TO = 30.0;
    /** Wie weit er eine Verwandlung bemerkt. */
    public static final double REACT_REACH = 26.0;
    /** Wie viele zugleich reagieren. */
    public static final int REACT_MOST = 2;
    /** Ab dieser Bindung reagiert er persoenlich. */
    public static final int PERSONAL_FROM = 60;
    /** Unter diesem Anteil Leben springt er ein. */
    public static final float NEED_AT = 0.32f;
    /** Wie weit er einem Freund zu Hilfe kommt. */
    public static final double HELP_REACH = 48.0;
    /**
     * 1200 ticks, one minute, must pass between two helps.
     */
    public static final long HELP_EVERY = 1200L;
    public static final long ALONG_TICKS = 2400L;
    public static final int ALONG_BOND = 2;
    /** Ab welcher Naehe er angekommen ist, und wie weit er beim Gang bleiben darf. */
    public static final double ALONG_ARRIVED = 6.0;
    public static final double ALONG_WITH = 12.0;
    public static final long VISIT_TICKS = 3600L;
    public static final double INVASION_REACH = 48.0;

    /**
     * Was ein Kaempfer in dieser Schicht tut, fest gewuerfelt aus Kaempfer, Tag
     * und Abschnitt. {@code share} ist der Anteil in Prozent, zu dem er
     * ueberhaupt etwas tut.
     *
     * @return die Aktivitaet, oder null
     */
    public static Activity pick(long seed, long day, int unit, FighterRules.Slice slice,
            boolean night, Hobby hobby, Temperament temperament, Feeling mood,
            boolean canFly, int share) {
        if (slice == null || share <= 0) {
            return null;
        }
        // Tut er ueberhaupt etwas - nach dem Anteil des Betreibers in Prozent.
        long dice = mix(seed * 1_000_003L + day * 131 + unit);
        // A share above 100 counts as 100, so every roll passes. At 50, rolls 0..49 pass, about
        // half of all units. floorMod keeps the roll in 0..99 for a negative dice.
        if (Math.floorMod(dice, 100) >= Math.min(100, share)) {
            return null;
        }
        Mood m = mood == null ? Mood.CONTENT : mood.mood();
        // Nachts liegen nur Sternengucker und Bedrueckte wach unter dem Himmel.
        if (night && slice == FighterRules.Slice.REST) {
            // At night, REST skips the weighted draw entirely. Only STARGAZING is possible, and
            // only for a STARS hobby or a SOMBER mood. The share roll above still applies, so
            // share 0 stays null.
            return hobby == Hobby.STARS || m == Mood.SOMBER
                    ? Activity.STARGAZING : null;
        }
        // Tanzen nur die Neckenden und die Warmen.
        List<Activity> fit = new ArrayList<>();
        List<Integer> weight = new ArrayList<>();
        // Of the needs, only FLIGHT is filtered here. time 1 drops out at night, and time 2 drops
        // out by day.
        for (Activity a : Activity.values()) {
            if (a.slice != slice
                    || a.time == 1 && night || a.time == 2 && !night
                    || a.needs == Needs.FLIGHT && !canFly
                    || a == Activity.DANCE
                            && temperament != Temperament.TEASING
                            && temperament != Temperament.WARM) {
                continue;
            }
            // Base weight 2, plus 6 when the activity feeds the fighter's hobby. A null hobby
            // never matches, because activities without a hobby are excluded. For a daytime REST
            // slot with hobby FISHING, FISHING weighs 8 against CAMPFIRE, NAP, EATING and CLOUDS
            // at 2 each: 8 of 16. Without that hobby it is 2 of 10.
            int w = 2 + (a.hobby != null && a.hobby == hobby ? 6 : 0);
            if (m == Mood.WEARY && (a.pose == Pose.LIE || a.pose == Pose.SIT)) {
                w += 3;
            }
            if (m == Mood.UPBEAT && (a == Activity.JOG || a == Activity.DANCE || a == Activity.FLY)) {
                w += 3;
            }
            if (m == Mood.SOMBER && (a == Activity.STARGAZING || a == Activity.CLOUDS || a == Activity.STROLL)) {
                w += 3;
            }
            fit.add(a);
            weight.add(w);
        }
        // This happens when nothing fits the slice, for example a FLIGHT-only choice for a fighter
        // who cannot fly.
        if (fit.isEmpty()) {
            return null;
        }
        int[] w = new int[weight.size()];
        for (int i = 0; i < w.length; i++) {
            w[i] = weight.get(i);
        }
        // The draw mixes dice >>> 8 once more, so the choice is not the same number that decided
        // the share roll. Its index refers to the filtered list, in Activity declaration order.
        return fit.get(weighted(dice >>> 8, w));
    }

    /**
     * Zaehlt ein Spieler als mitgemacht? {@code distance} ist der Abstand zum
     * Kaempfer; zu weit weg zaehlt nie (beim Fliegen 24, sonst 8 Bloecke).
     * Beim Fliegen, Angeln und Bewegen zaehlt nur, wer wirklich mittut.
     */
    public static boolean joinCounts(Activity a, double distance, boolean playerFlies,
            boolean holdsRod, boolean playerMoved) {
        // The limit is inclusive: 8.0 blocks counts, and FLY allows 24.
        if (a == null || distance > (a == Activity.FLY ? 24.0 : JOIN_REACH)) {
            return false;
        }
        // Other activities count by nearness alone.
        return switch (a) {
            case FLY -> playerFlies;
            case FISHING -> holdsRod;
            case JOG, DANCE, HUNT -> playerMoved;
            default -> true;
        };
    }

    /** Was eine Aktivitaet hergibt. */
    public static Reward reward(Activity a) {
        if (a == null) {
            return Reward.NONE;
        }
        // Unlisted activities give NONE: FLOWER, STROLL, SCOUT and DANCE.
        return switch (a) {
            case APPLE -> Reward.APPLE;
            case FISHING -> Reward.FISH;
            case HUNT, EATING -> Reward.MEAT;
            case JOG, FLY, TRAINING, KI_BALL, STUDY -> Reward.TRAINING_POINTS;
            case NAP, CLOUDS, STARGAZING, CAMPFIRE -> Reward.REST;
            default -> Reward.NONE;
        };
    }

    /** Zahlt es heute noch? Hoechstens ein Mal am Tag. */
    public static boolean paysToday(long lastDay, long today) {
        // A negative lastDay means it has never paid. If today is earlier than lastDay, it does
        // not pay.
        return lastDay < 0 || today > lastDay;
    }

    /* ============ Spiele - mit dem Kaempfer spielen ============ */

    /** Eine Freizeitbeschaeftigung mit dem Kaempfer. */
    public enum Game { RPS, SHADOWBOX, MINING, HIDE_SEEK }

    /** Ab welcher Bekanntschaft es geht - Verstecken erst unter Freunden. */
    public static FighterRules.Stage gameFrom(Game game) {
        return game == Game.HIDE_SEEK
                ? FighterRules.Stage.FRIEND : FighterRules.Stage.FAMILIAR;
    }

    public enum Hand { ROCK, PAPER, SCISSORS }

    /** 1 wenn a gewinnt, -1 wenn b, 0 bei Gleichstand. */
    public static int rps(Hand a, Hand b) {
        if (a == b) {
            return 0;
        }
        // ROCK, PAPER, SCISSORS each beat the constant before them, wrapping around. Adding 3
        // keeps the difference non-negative. PAPER against ROCK is (1-0+3)%3 = 1, a win. ROCK
        // against SCISSORS is (0-2+3)%3 = 1, also a win.
        return (a.ordinal() - b.ordinal() + 3) % 3 == 1 ? 1 : -1;
    }

    /**
     * Die Hand eines Kaempfers. Der Neckende schlaegt bei geradem Wurf deine
     * letzte Hand; sonst entscheidet der Wurf.
     */
    public static Hand hand(Temperament temperament, Hand playerLast, int roll) {
        if (temperament == Temperament.TEASING && playerLast != null
                && Math.floorMod(roll, 2) == 0) {
            // The next constant is the one that beats playerLast, so ROCK is answered with PAPER.
            return Hand.values()[(playerLast.ordinal() + 1) % 3];
        }
        // floorMod keeps a negative roll at a valid index.
        return Hand.values()[Math.floorMod(roll, 3)];
    }

    /** Punkte eines Kaempfers beim Schattenboxen: Rang, Laune und Wurf. */
    public static int shadowboxScore(FighterRules.Rank rank, Feeling mood, int roll) {
        // With roll 0..6 and form -4..+2, scores span 14..20 for ROOKIE and 32..44 for MASTER.
        // VETERAN WEARY with roll 0 gives 30 - 4 = 26.
        int base = switch (rank == null ? FighterRules.Rank.ROOKIE : rank) {
            case ROOKIE -> 18;
            case TRAINED -> 24;
            case VETERAN -> 30;
            case MASTER -> 36;
        };
        Mood m = mood == null ? Mood.CONTENT : mood.mood();
        // Gut gelaunt trifft er besser, erschoepft schlechter.
        int form = m == Mood.UPBEAT ? 2 : (m == Mood.WEARY ? -4 : 0);
        return base + form + Math.floorMod(roll, 7);
    }

    /** Punkte eines Kaempfers beim Wettgraben: Rang und Wurf. */
    public static int miningScore(FighterRules.Rank rank, int roll) {
        int base = switch (rank == null ? FighterRules.Rank.ROOKIE : rank) {
            case ROOKIE -> 10;
            case TRAINED -> 14;
            case VETERAN -> 18;
            case MASTER -> 22;
        };
        // The roll adds 0..5, so TRAINED ranges 14..19.
        return base + Math.floorMod(roll, 6);
    }

    /** Wettstreit: 1 wenn der Spieler vorn liegt, -1 wenn der Kaempfer, 0 sonst. */
    public static int contest(int player, int fighter) {
        return Integer.compare(player, fighter);
    }

    /** Was ein Spiel der Bindung gibt: 2, bei einem Sieg gegen einen Ehrgeizigen 3. */
    public static int gameBond(int verdict, FighterRules.Style style) {
        // A verdict above 0 is a player win, as from contest() or rps().
        return verdict > 0 && style == FighterRules.Style.COMPETITIVE ? 3 : 2;
    }

    /* ============ Verwandlungs-Reaktion ============ */

    /** Wie einer auf eine Transformation reagiert. */
    public enum Reaction { NONE, WATCH, STEP_BACK, ANSWER, PERSONAL }

    /**
     * Wie ein Kaempfer auf eine Transformation in der Naehe reagiert - nach
     * Bindung, Stil und Wesen.
     */
    public static Reaction react(double distance, int bond, FighterRules.Style style,
            Temperament temperament, boolean alreadyIntervened) {
        // The reach is inclusive: 26.0 still reacts. Once a fighter has intervened, he never
        // reacts again to the same case.
        if (alreadyIntervened || distance > REACT_REACH) {
            return Reaction.NONE;
        }
        // Bond is tested before style, so a competitive fighter with bond 60 reacts PERSONAL, not
        // ANSWER.
        if (bond >= PERSONAL_FROM) { return Reaction.PERSONAL; }
        if (style == FighterRules.Style.COMPETITIVE) { return Reaction.ANSWER; }
        // A null style and temperament fall through to STEP_BACK.
        return temperament == Temperament.ALOOF
                || style == FighterRules.Style.DISCIPLINED
                ? Reaction.WATCH : Reaction.STEP_BACK;
    }

    /**
     * Ist der Anstieg der Kraft ein Sprung - um mindestens die Haelfte, und nie aus nichts?
     */
    public static boolean spike(long power, long power2) {
        // Integer division: from 1000 it takes 1500, and from 3 it takes 4. A power of 0 or below
        // never counts.
        return power > 0 && power2 >= power + power / 2;
    }

    /** Rettet ein Freund den Spieler, wenn es eng wird? */
    public static boolean intervenes(boolean functionEnabled, FighterRules.Stage stage,
            FighterRules.Stage must, float health, boolean friendlyFire, boolean burns,
            boolean busy, long sinceHelp) {
        // Health must be strictly under NEED_AT, so 0.32 itself does not trigger. At least
        // HELP_EVERY ticks must have passed since the last help.
        return functionEnabled && stage != null && must != null
                && stage.ordinal() >= must.ordinal() && health < NEED_AT
                && !friendlyFire && !burns && !busy && sinceHelp >= HELP_EVERY;
    }

    /** Wohin ein Freund den Spieler mitnimmt: nach Hause, zu einem Freund, an einen Ort. */
    public enum Occasion { HOME, FRIEND, PLACE }

    /**
     * Laedt ein Freund den Spieler ein? Erst ab Freundschaft, nicht beschaeftigt,
     * und hoechstens alle {@code everyMinutes} Minuten; 0 stellt es ab.
     */
    public static boolean invites(boolean functionEnabled, FighterRules.Stage stage,
            boolean busy, long sinceInvite, int everyMinutes) {
        // everyMinutes is turned into ticks, 1200 per minute, in long arithmetic. At 20 minutes,
        // 24000 ticks pass and 23999 does not.
        return functionEnabled && everyMinutes > 0 && stage != null
                && stage.ordinal() >= FighterRules.Stage.FRIEND.ordinal() && !busy
                && sinceInvite >= everyMinutes * 1200L;
    }

    /**
     * Besucht ein enger Freund den Spieler zu Hause? Nach Wahrscheinlichkeit in
     * Prozent (0 stellt es ab), nicht beschaeftigt, hoechstens einmal am Tag.
     */
    public static boolean visits(int visitPct, int roll, FighterRules.Stage stage,
            boolean atHome, boolean busy, long sinceVisit) {
        // A roll of 0..99 below the percentage passes, so 5 % lets rolls 0..4 through. A value
        // over 100 acts as 100. 24000 ticks is one day.
        return visitPct > 0 && Math.floorMod(roll, 100) < Math.min(100, visitPct)
                && stage != null
                && stage.ordinal() >= FighterRules.Stage.CLOSE_FRIEND.ordinal()
                && atHome && !busy && sinceVisit >= 24000;
    }

    /**
     * Spuert ein Kaempfer eine Kraft? Alles muss an sein (Server, Spieler, Ki-Sinn),
     * die Kraft in Reichweite liegen und seit der letzten Meldung genug Zeit vergangen sein.
     *
     * @param enabled serverweit an
     * @param playerOn fuer den Spieler an
     * @param senses der Kaempfer hat Ki-Sinn
     * @param range Reichweite in Bloecken
     * @param sinceLast Ticks seit der LETZTEN Meldung dieses Kaempfers
     * @param cooldownMin Mindestabstand in Minuten
     */
    public static boolean sensed(boolean enabled, boolean playerOn, boolean senses,
            double distance, int range, long sinceLast, int cooldownMin) {
        // Range is inclusive, and a range of 0 or less never senses. A negative cooldown counts as
        // 0, which means no limit. 3 minutes is 3600 ticks.
        return enabled && playerOn && senses && range > 0 && distance <= range
                && sinceLast >= Math.max(0, cooldownMin) * 1200L;
    }

    /**
     * Ist die Kraft stark genug - mindestens der Anteil des Betreibers an der Kraft
     * des Spielers? Ohne Anteil oder ohne Kraft des Spielers zaehlt jede.
     */
    public static boolean strong(long rivalPower, long playerMight, int visiblePercent) {
        if (visiblePercent <= 0 || playerMight <= 0) {
            return true;
        }
        // Compared by multiplication, so no fraction is lost. 500 * 100 = 50000 equals 1000 * 50,
        // so it passes; 499 fails.
        return rivalPower * 100 >= playerMight * visiblePercent;
    }

    /**
     * Die Himmelsrichtung eines Abstands.
     * <p>Ein Minecraft-Kompass: Norden ist -z, Osten ist +x, in acht Richtungen.
     * Unter sechzehn Bloecken Abstand ist es "here".
     */
    public static String direction(double dx, double dz) {
        // Compares squared lengths, so no square root is taken. A distance under 16 blocks is
        // "here".
        if (dx * dx + dz * dz < 16 * 16) {
            return "here";
        }
        // Winkel 0 ist Norden, wachsend nach Osten.
        double degrees = Math.toDegrees(Math.atan2(dx, -dz));
        // Angle 0 is north, and east is +90. Dividing by 45 and rounding picks the nearest of
        // eight sectors. floorMod maps negative angles: (-100, 1) is about -90.6 degrees, which
        // rounds to -2, giving 6, "west". Due south comes out as +180 or -180, and both map to 4.
        int octant = Math.floorMod(Math.round(degrees / 45), 8);
        return new String[] {"north", "north_east", "east", "south_east",
                "south", "south_west", "west", "north_west"}[octant];
    }

    /**
     * Welche Saga ein Kaempfer kommentiert: die des Spielers, wenn sie weiter ist
     * als die zuletzt kommentierte. Nie bei der ersten Begegnung oder einer
     * unbekannten Aera; {@code null} heisst: nichts.
     */
    public static Era sagaToComment(Era player, Era told, boolean firstMeeting) {
        if (player == null || player == Era.UNKNOWN || firstMeeting) {
            return null;
        }
        // A null or UNKNOWN told counts as PROLOGUE. A player still at PROLOGUE therefore gets
        // nothing.
        Era seen = told == null || told == Era.UNKNOWN ? Era.PROLOGUE : told;
        // Depends on the declaration order of Era: only a later era is commented.
        return player.ordinal() > seen.ordinal() ? player : null;
    }

    /** Verteidigt ein Kaempfer Vegeta? Nur wenn an, laufend, in seiner Welt, in Reichweite und frei. */
    public static boolean defends(boolean helpEnabled, boolean atFocus,
            boolean sameWorld, double distance, boolean busy) {
        // The reach is inclusive: 48.0 defends and 49.0 does not.
        return helpEnabled && atFocus && sameWorld && distance <= INVASION_REACH && !busy;
    }

    /** Zuschauer bei den Cell Games: wie eingestellt, hoechstens acht, nicht mehr als verfuegbar. */
    public static int spectators(int configured, int available) {
        // (20, 20) gives 8, (3, 1) gives 1, and a negative configured or available value gives 0.
        return Math.max(0, Math.min(Math.min(configured, 8), available));
    }

    /* ============ Selbstcheck - ohne Minecraft ============ */

    public static List<String> check() {
        // Runs every rule without Minecraft. An empty list means every expectation held; each
        // entry names one that failed.
        List<String> wrong = new ArrayList<>();

        // Das Wesen ist fest: dieselbe Zahl, dasselbe Ergebnis.
        if (temperament(42, FighterRules.Style.SOCIABLE)
                        != temperament(42, FighterRules.Style.SOCIABLE)
                || hobby(5, "human") != hobby(5, "human")) {
            wrong.add("a fighter's temperament or hobby changes between two reads (it must be fixed by who he is)");
        }
        // Gesellige sind warm, nie kuehl; der Namekianer jagt und isst nicht, der Saiyajin isst gern.
        int[] perTemperament = new int[Temperament.values().length];
        boolean namekHunts = false;
        int saiyanFood = 0;
        int humanFood = 0;
        for (long s = 0; s < 4000; s++) {
            perTemperament[temperament(s, FighterRules.Style.SOCIABLE).ordinal()]++;
            namekHunts |= hobby(s, "namekian") == Hobby.HUNTING
                    || hobby(s, "namekian") == Hobby.FOOD;
            saiyanFood += hobby(s, "saiyan") == Hobby.FOOD ? 1 : 0;
            humanFood += hobby(s, "human") == Hobby.FOOD ? 1 : 0;
        }
        // Sociable weights are 4 for WARM and 1 for BLUNT. Over 4000 seeds, about four times as
        // many are warm, and twice is the bar.
        if (perTemperament[Temperament.ALOOF.ordinal()] != 0
                || perTemperament[Temperament.WARM.ordinal()] < perTemperament[Temperament.BLUNT.ordinal()] * 2
                || namekHunts || saiyanFood <= humanFood) {
            wrong.add("a temperament or hobby is not weighted by style and race (sociable warm, never aloof; Namekians never eat or hunt; Saiyans love food)");
        }

        // Eine Laune halbiert sich in einem Tag (Trauer in drei) und endet unter 10.
        Feeling grief = new Feeling(Mood.SOMBER, 80);
        Feeling upbeat = new Feeling(Mood.UPBEAT, 80);
        // UPBEAT 80 gives 40 after one day and 5 after four days, which becomes CALM. SOMBER 80
        // keeps 63 after one day, above 60.
        if (fade(upbeat, 24000).strength() != 40
                || fade(grief, 24000).strength() <= 60
                || fade(upbeat, 96000).mood() != Mood.CONTENT
                || fade(upbeat, 0) != upbeat
                || fade(null, 5) != Feeling.CALM
                || fade(upbeat, -5) != upbeat) {
            wrong.add("a mood does not fade by half a day (grief by three) or does not end under 10");
        }
        // Gleiches addiert, Staerkeres verdraengt, Schwaecheres bleibt, Content beruhigt.
        if (push(upbeat, Mood.UPBEAT, 30).strength() != 100
                || push(Feeling.CALM, Mood.WARY, 30).mood() != Mood.WARY
                || push(grief, Mood.UPBEAT, 20) != grief
                || push(grief, Mood.UPBEAT, 90).mood() != Mood.UPBEAT
                || push(grief, Mood.CONTENT, 40).strength() != 40
                || push(grief, Mood.CONTENT, 90) != Feeling.CALM
                || push(upbeat, Mood.WARY, 0) != upbeat) {
            wrong.add("a mood is not pushed (same adds, stronger takes over, weaker leaves it, content calms)");
        }
        // Stimmungen schieben die Rueckzugsschwelle innerhalb 8..38 % Leben.
        if (retreatAt(0.20f, new Feeling(Mood.WARY, 100)) <= 0.20f
                || retreatAt(0.20f, new Feeling(Mood.IRRITATED, 100)) >= 0.20f
                || retreatAt(0.36f, new Feeling(Mood.WARY, 100)) != 0.38f
                || retreatAt(0.09f, new Feeling(Mood.IRRITATED, 100)) != 0.08f
                || retreatAt(0.20f, Feeling.CALM) != 0.20f
                || Math.abs(retreatAt(0.20f, new Feeling(Mood.WARY, 50)) - 0.23f) > 0.0001f) {
            wrong.add("a mood does not move the retreat (wary earlier, irritated later) within 8-38 %");
        }
        // Gereizte oder bedrueckte Laune sagt je nach Stufe Nein.
        if (refusal(true, new Feeling(Mood.IRRITATED, 60), FighterRules.Stage.FAMILIAR) == null
                || refusal(true, new Feeling(Mood.IRRITATED, 59), FighterRules.Stage.FAMILIAR) != null
                || refusal(true, new Feeling(Mood.IRRITATED, 90), FighterRules.Stage.FRIEND) != null
                || refusal(true, new Feeling(Mood.SOMBER, 80), FighterRules.Stage.FRIEND) == null
                || refusal(true, new Feeling(Mood.SOMBER, 80), FighterRules.Stage.CLOSE_FRIEND) != null
                || refusal(false, new Feeling(Mood.IRRITATED, 100), FighterRules.Stage.NEUTRAL) != null) {
            wrong.add("a talk is refused by the wrong mood or stage, or still refused with moods switched off");
        }

        // Gespraeche wirken nach Person - nie mehr als 3.
        Effect cheer = talk(Topic.ENCOURAGE, FighterRules.Style.HONORABLE,
                Temperament.SUPPORTIVE, grief);
        if (cheer.bond() != 3 || cheer.mood() != Mood.CONTENT
                || talk(Topic.ENCOURAGE, FighterRules.Style.HONORABLE,
                        Temperament.WARM, upbeat).bond() != 1
                || talk(Topic.CHALLENGE, FighterRules.Style.COMPETITIVE,
                        Temperament.BLUNT, null).bond() != 2
                || talk(Topic.CHALLENGE, FighterRules.Style.SOCIABLE,
                        Temperament.WARM, null).bond() != -1
                || talk(Topic.PRAISE, FighterRules.Style.HONORABLE,
                        Temperament.ALOOF, null).bond() != 0) {
            wrong.add("a topic's effect does not follow the person (encouragement, challenge, praise)");
        }
        if (afterTalk(19, 3) != 20 || afterTalk(40, 3) != 40
                || afterTalk(5, -1) != 4 || afterTalk(-100, -1) != -100
                || topicFrom(Topic.ASK_DAY) != FighterRules.Stage.NEUTRAL
                || topicFrom(Topic.CHALLENGE) != FighterRules.Stage.FRIEND) {
            wrong.add("a talk passes the cap of 20, lowers below -100, or a topic opens at the wrong stage");
        }
        for (Topic t : Topic.values()) {
            for (Temperament w : Temperament.values()) {
                Effect e = talk(t, FighterRules.Style.SOCIABLE, w, grief);
                if (Math.abs(e.bond()) > 3 || e.line() == null || e.line().isEmpty()) {
                    wrong.add("a topic gives more than 3 or has no line: " + t + "/" + w);
                }
            }
        }

        // Das Tagebuch fasst Alltaegliches zusammen und haelt eine Woche.
        if (!Memory.BEAT.merged() || !Memory.WENT_ALONG.merged()
                || Memory.FRIEND_FELL.merged() || Memory.SAGA.merged()
                || bondAfter(11, 3) != 12 || bondAfter(1, -3) != 0
                || friends(5) || !friends(6)
                || !kept(10, 16) || kept(9, 16)) {
            wrong.add("routine memories are not merged, the important kept each, bonds leave 0-12, friends not from 6, or the diary not a week");
        }

        // Das Tagesvorhaben folgt dem Zustand.
        if (intent(grief, FighterRules.Style.COMPETITIVE, true) != Intent.REFLECT
                || intent(new Feeling(Mood.WEARY, 50), null, false) != Intent.RECOVER
                || intent(Feeling.CALM, FighterRules.Style.SOCIABLE, true) != Intent.CATCH_UP
                || intent(Feeling.CALM, FighterRules.Style.SOCIABLE, false) != Intent.SOCIAL
                || intent(Feeling.CALM, FighterRules.Style.COMPETITIVE, false) != Intent.TRAIN
                || intent(Feeling.CALM, FighterRules.Style.HONORABLE, false) != Intent.HOBBY) {
            wrong.add("today's intent does not follow grief, weariness, a rival ahead, the style");
        }

        // Die Living World hat neunzehn Aktivitaeten.
        if (LIVING_WORLD_ACTIVITIES != 19) {
            // There are 17 Activity constants plus 2, which is 19. A new constant trips this
            // unless the count is kept.
            wrong.add("Living World's nineteen activities are not all rebuilt: "
                    + LIVING_WORLD_ACTIVITIES);
        }

        // Aktivitaeten passen zu Schicht und Tageszeit, und das Hobby gewichtet sie.
        int mine = 0;
        // Counts FISHING picks in daytime REST slots, split by whether the fighter's hobby is
        // FISHING. Expected shares are 8 of 16 and 2 of 10.
        int theirs = 0;
        int minedays = 0;
        int theirdays = 0;
        int flights = 0;
        boolean awake = false;
        boolean wrongSlice = false;
        boolean wrongTime = false;
        boolean noneAtZero = true;
        boolean alwaysAtFull = true;
        boolean danceyNight = false;
        // Night alternates with the seed's parity. canFly is false, so FLY must never appear.
        for (long s = 0; s < 3000; s++) {
            for (FighterRules.Slice sl : FighterRules.Slice.values()) {
                boolean nightNow = s % 2 == 0;
                Activity a = pick(s, s / 7, (int) (s % 8), sl, nightNow,
                        s % 3 == 0 ? Hobby.FISHING : Hobby.STUDY,
                        Temperament.TEASING, Feeling.CALM, false, 100);
                if (a != null && a.slice != sl) {
                    wrongSlice = true;
                }
                if (a != null && (a.time == 1 && nightNow || a.time == 2 && !nightNow)) {
                    wrongTime = true;
                }
                flights += a == Activity.FLY ? 1 : 0;
                if (pick(s, s, 1, sl, nightNow, Hobby.FISHING, Temperament.WARM,
                        Feeling.CALM, true, 0) != null) {
                    noneAtZero = false;
                }
                // Bei vollem Anteil tut er tagsueber in der Ruhe immer etwas.
                if (sl == FighterRules.Slice.REST && !nightNow && a == null) {
                    alwaysAtFull = false;
                }
                // Nachts liegt ohne Sternen-Hobby keiner wach.
                awake |= sl == FighterRules.Slice.REST && nightNow && a != null;
                if (sl == FighterRules.Slice.REST && !nightNow) {
                    minedays += s % 3 == 0 ? 1 : 0;
                    theirdays += s % 3 != 0 ? 1 : 0;
                    mine += a == Activity.FISHING && s % 3 == 0 ? 1 : 0;
                    theirs += a == Activity.FISHING && s % 3 != 0 ? 1 : 0;
                }
                // Nachts tanzt auch nicht, wer es liebt.
                danceyNight |= pick(s, s, 2, FighterRules.Slice.WALK, true, Hobby.DANCING, Temperament.WARM,
                        Feeling.CALM, true, 100) == Activity.DANCE;
            }
        }
        // The hobby share must exceed twice the other share. It is compared cross-multiplied in
        // long, so no division is needed.
        if (wrongSlice || wrongTime || flights > 0 || !noneAtZero || !alwaysAtFull
                || danceyNight || awake || (long) mine * theirdays <= 2L * theirs * minedays) {
            wrong.add("an activity is drawn for the wrong slice or time, without flight, at share 0, or a hobby does not weigh it");
        }
        // Ein schroffer Kaempfer tanzt nicht.
        if (pick(1L, 1L, 1, FighterRules.Slice.WALK, false, Hobby.DANCING, Temperament.BLUNT,
                Feeling.CALM, false, 100) == Activity.DANCE) {
            wrong.add("a blunt fighter dances (only the warm and the teasing do)");
        }
        // Der Betreiber regelt, wie aktiv sie insgesamt sind (Prozent).
        int half = 0;
        for (long s = 0; s < 2000; s++) {
            half += pick(s, s / 5, (int) (s % 6), FighterRules.Slice.REST, false, Hobby.FISHING,
                    Temperament.WARM, Feeling.CALM, false, 50) != null ? 1 : 0;
        }
        // About 1000 of 2000 are expected at 50 %; the band allows for chance.
        if (half < 800 || half > 1200) {
            wrong.add("the operator's activity share is not kept (50 % gave " + half + " of 2000)");
        }
        // Ein Sternengucker liegt nachts auch wach.
        boolean wach = false;
        boolean off = true;
        for (long s = 0; s < 200 && !wach; s++) {
            wach = pick(s, 3, 6, FighterRules.Slice.REST, true, Hobby.STARS, Temperament.WARM,
                    Feeling.CALM, false, 100) == Activity.STARGAZING;
        }
        if (!wach || pick(9, 3, 6, FighterRules.Slice.REST, true, Hobby.STARS, Temperament.WARM,
                Feeling.CALM, false, 0) != null) {
            off = false;
        }
        if (!off) {
            wrong.add("a stargazer never lies awake under the night sky, or does at share 0");
        }

        // Mitmachen zaehlt: nahe ist noch keine Beteiligung, nur das Tun ist es.
        if (!joinCounts(Activity.STUDY, 7, false, false, false)
                || joinCounts(Activity.STUDY, 9, false, false, false)
                || joinCounts(Activity.FLY, 10, false, false, true)
                || !joinCounts(Activity.FLY, 20, true, false, false)
                || joinCounts(Activity.FISHING, 2, false, false, true)
                || !joinCounts(Activity.FISHING, 2, false, true, false)
                || joinCounts(Activity.JOG, 2, false, false, false)
                || joinCounts(null, 1, true, true, true)) {
            wrong.add("joining an activity counts without being near or doing the thing (fly along, hold a rod, move along)");
        }

        // Jede Aktivitaet traegt ihren Preis, und der wird nur EINMAL am Tag gezahlt.
        if (reward(Activity.APPLE) != Reward.APPLE
                || reward(Activity.FISHING) != Reward.FISH
                || reward(Activity.HUNT) != Reward.MEAT
                || reward(Activity.TRAINING) != Reward.TRAINING_POINTS
                || reward(Activity.NAP) != Reward.REST
                || reward(null) != Reward.NONE
                || !paysToday(-1, 0) || paysToday(5, 5) || !paysToday(5, 6)) {
            wrong.add("an activity's yield is not its own, or it pays twice a day");
        }
        // Jede Aktivitaet steht unter einer Schicht und behaelt ihren Namen.
        for (Activity a : Activity.values()) {
            // Every name must read back through of(). A REST activity limited to daytime must lie
            // down, NAP excepted.
            if (Activity.of(a.name()) != a || a.slice == null
                    || a.slice == FighterRules.Slice.REST && a.time == 1
                            && a.pose != Pose.LIE && a != Activity.NAP) {
                wrong.add("an activity cannot be read back or has no slice: " + a);
            }
        }

        // Schere-Stein-Papier ist lueckenlos entschieden.
        if (rps(Hand.ROCK, Hand.SCISSORS) != 1 || rps(Hand.SCISSORS, Hand.PAPER) != 1
                || rps(Hand.PAPER, Hand.ROCK) != 1
                || rps(Hand.ROCK, Hand.PAPER) != -1 || rps(Hand.PAPER, Hand.PAPER) != 0
                || hand(Temperament.TEASING, Hand.ROCK, 0) != Hand.PAPER
                || hand(Temperament.WARM, Hand.ROCK, 0) != Hand.ROCK) {
            wrong.add("rock, paper, scissors is not decided as the game is, or a teasing fighter does not answer the last hand");
        }
        // MASTER CALM with roll 6 gives 36 + 6 = 42. TRAINED with roll 5 gives 14 + 5 = 19.
        if (shadowboxScore(FighterRules.Rank.ROOKIE, Feeling.CALM, 0) != 18
                || shadowboxScore(FighterRules.Rank.MASTER, Feeling.CALM, 6) != 42
                || shadowboxScore(FighterRules.Rank.VETERAN, new Feeling(Mood.WEARY, 50), 0) != 26
                || miningScore(FighterRules.Rank.TRAINED, 5) != 19
                || contest(5, 4) != 1 || contest(4, 4) != 0 || contest(3, 4) != -1
                || gameBond(1, FighterRules.Style.COMPETITIVE) != 3
                || gameBond(-1, FighterRules.Style.COMPETITIVE) != 2
                || gameFrom(Game.HIDE_SEEK) != FighterRules.Stage.FRIEND) {
            wrong.add("a contest's score or verdict, or a game's bond, is not the rule");
        }

        // Die Reaktion auf eine Verwandlung folgt Bindung, Stil und Reichweite.
        if (react(10, 70, FighterRules.Style.SOCIABLE, Temperament.WARM, false) != Reaction.PERSONAL
                || react(10, 10, FighterRules.Style.COMPETITIVE, Temperament.WARM, false) != Reaction.ANSWER
                || react(10, 10, FighterRules.Style.DISCIPLINED, Temperament.WARM, false) != Reaction.WATCH
                || react(10, 10, FighterRules.Style.SOCIABLE, Temperament.WARM, false) != Reaction.STEP_BACK
                || react(27, 90, FighterRules.Style.SOCIABLE, Temperament.WARM, false) != Reaction.NONE
                || react(5, 90, FighterRules.Style.SOCIABLE, Temperament.WARM, true) != Reaction.NONE) {
            wrong.add("a fighter's reaction to a transformation is not by his bond, style and reach");
        }
        // Ein Sprung ist erst die Haelfte mehr, und nie aus nichts.
        if (!spike(1000, 1500) || spike(1000, 1499) || spike(0, 99999)) {
            wrong.add("a rise of power counts as a spike below half again, or from nothing");
        }
        // Ein enger Freund springt ein - nicht gegen Story-Gegner oder Spieler, nicht zu oft.
        FighterRules.Stage cf = FighterRules.Stage.CLOSE_FRIEND;
        // 0.31 is below NEED_AT, and 0.32 is not.
        if (!intervenes(true, cf, cf, 0.31f, false, false, false, HELP_EVERY)
                || intervenes(true, cf, cf, 0.32f, false, false, false, HELP_EVERY)
                || intervenes(true, FighterRules.Stage.FRIEND, cf, 0.10f, false, false, false, HELP_EVERY)
                || intervenes(true, cf, cf, 0.10f, true, false, false, HELP_EVERY)
                || intervenes(true, cf, cf, 0.10f, false, true, false, HELP_EVERY)
                || intervenes(true, cf, cf, 0.10f, false, false, true, HELP_EVERY)
                || intervenes(true, cf, cf, 0.10f, false, false, false, HELP_EVERY - 1)
                || intervenes(false, cf, cf, 0.10f, false, false, false, HELP_EVERY)) {
            wrong.add("a friend steps in for the wrong player, too often, against a story foe or another player, or switched off");
        }

        // Ein Freund laedt ein - nie vor der Zeit, nie beschaeftigt.
        FighterRules.Stage fr = FighterRules.Stage.FRIEND;
        if (!invites(true, fr, false, 24000, 20)
                || invites(true, FighterRules.Stage.FAMILIAR, false, 24000, 20)   // zu fremd
                || invites(true, fr, false, 23999, 20)                            // zu frueh
                || invites(true, fr, true, 99999, 20)                             // beschaeftigt
                || invites(true, fr, false, 99999, 0)                             // 0 stellt ihn ab
                || invites(false, fr, false, 99999, 20)) {                        // alles aus
            wrong.add("a fighter asks along too early, too often, while busy, short of a friend, or switched off");
        }
        // Ein Besuch kommt nach Wahrscheinlichkeit, nur von engen Freunden, nach Hause,
        // einmal am Tag, und 0 Prozent zeigen keinen.
        if (!visits(5, 4, cf, true, false, 24000) || visits(5, 5, cf, true, false, 24000)
                || visits(0, 0, cf, true, false, 24000)                 // 0 = nie
                || visits(100, 0, fr, true, false, 24000)               // kein enger Freund
                || visits(100, 0, cf, false, false, 24000)              // nicht zu Hause
                || visits(100, 0, cf, true, false, 23999)               // zu frueh
                || visits(100, 0, cf, true, true, 24000)) {             // beschaeftigt
            wrong.add("a visit comes by the wrong chance, from less than a close friend, to a player away from home, twice a day or while busy");
        }
        // Eine Kraft wird nur in Reichweite gespuert, mit Ki-Sinn, wenn fuer Spieler und
        // Server an, und nicht oefter als alle X Minuten.
        if (!sensed(true, true, true, 500, 512, 3600, 3)           // nah, lange genug
                || sensed(true, true, true, 513, 512, 3600, 3)     // zu weit
                || sensed(true, true, false, 5, 512, 3600, 3)      // ohne Ki-Sinn
                || sensed(true, false, true, 5, 512, 3600, 3)      // fuer den Spieler aus
                || sensed(false, true, true, 5, 512, 3600, 3)      // serverweit aus
                || sensed(true, true, true, 5, 512, 3599, 3)       // Tempolimit greift noch
                || !sensed(true, true, true, 5, 512, 0, 0)         // 0 Minuten = kein Limit
                || sensed(true, true, true, 5, 0, 3600, 3)) {
            wrong.add("a power is sensed out of range, without ki sense, switched off for the player or the server, or too often");
        }
        // 499 * 100 is below 1000 * 50. With a share of 0 or no player power, any power counts.
        if (!strong(500, 1000, 50) || strong(499, 1000, 50)
                || !strong(1, 1000, 0) || !strong(1, 0, 50)) {
            wrong.add("a fight is felt short of the operator's share of the player's power");
        }

        // Die Richtungsangabe ist ein Minecraft-Kompass: Norden ist -z, Osten ist +x.
        if (!"north".equals(direction(0, -100))
                || !"east".equals(direction(100, 0))
                || !"south_west".equals(direction(-70, 70))
                || !"north_east".equals(direction(70, -70))
                || !"here".equals(direction(3, 3))
                || !"west".equals(direction(-100, 1))) {
            wrong.add("a direction is not Minecraft's compass (north = -z)");
        }

        // Nur eine neue Saga wird kommentiert, und nie bei der ersten Begegnung.
        if (sagaToComment(Era.NAMEK_CONFLICT, Era.SAIYAN_INVASION, false)
                        != Era.NAMEK_CONFLICT
                || sagaToComment(Era.NAMEK_CONFLICT, Era.NAMEK_CONFLICT, false) != null
                || sagaToComment(Era.NAMEK_CONFLICT, null, true) != null
                || sagaToComment(Era.SAIYAN_INVASION, null, false) != Era.SAIYAN_INVASION
                || sagaToComment(Era.UNKNOWN, Era.PROLOGUE, false) != null
                || sagaToComment(Era.PROLOGUE, Era.UNKNOWN, false) != null) {
            wrong.add("a saga is commented twice, at the first meeting, or an unknown era is commented");
        }

        // Er verteidigt Vegeta nur in Reichweite, in seiner Welt und frei;
        // bei den Cell Games schauen hoechstens acht zu.
        if (!defends(true, true, true, 48.0, false)
                || defends(true, true, true, 49.0, false)
                || defends(true, false, true, 5, false)   // laeuft nicht
                || defends(true, true, false, 5, false)   // andere Welt
                || defends(true, true, true, 5, true)     // beschaeftigt
                || defends(false, true, true, 5, false)   // abgeschaltet
                || spectators(3, 10) != 3                 // konfiguriert
                || spectators(3, 1) != 1                  // nur einer ist da
                || spectators(20, 20) != 8                // hoechstens acht
                || spectators(-1, 5) != 0) {
            wrong.add("a fighter defends Vegeta out of reach, in another world, while busy, or too many come to watch the Cell Games");
        }

        return wrong;
    }
}
