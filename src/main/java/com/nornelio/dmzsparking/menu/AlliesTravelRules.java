/*
 * Decides what the masters and travel pages of the allies menu show. It covers which master ids to
 * list, which talk options and alignment gate each master has, where a master lives and which of
 * eight compass sectors a direction falls in. It also covers the travel routes the player's facts
 * allow and small decisions on pod wear and request timeouts. Ids are trimmed and lowercased with
 * Locale.ROOT before every lookup, so the tables and sets below are held in that form. The
 * alignment limits are read once by reflection from DragonMineZ's NpcDispositionService, when gate
 * or gateKnown is first called. If that read fails, every master is left open.
 */
package com.nornelio.dmzsparking.menu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class AlliesTravelRules {
    private AlliesTravelRules() {}

    public static final String DEFAULT_OFFER = "default";

    /**
     * Lists an id only if its normalized form appears among the existing names; it must also not
     * be empty or "default". Offer entries with a null or empty list are skipped, and the TreeSet
     * both removes duplicates and sorts. For example, offers {" Roshi ": [a], "default": [b]} with
     * existing ["roshi"] give ["roshi"]. Null arguments count as empty, and the result is
     * unmodifiable.
     */
    public static List<String> masterIds(Map<String, ? extends Collection<String>> offers,
                                         Collection<String> sparring, Collection<String> training,
                                         Collection<String> existing) {
        Set<String> real = new HashSet<>();
        if (existing != null)
            for (String name : existing)
                if (name != null) real.add(name.trim().toLowerCase(Locale.ROOT));

        TreeSet<String> out = new TreeSet<>();
        if (offers != null) {
            offers.forEach((id, list) -> {
                if (list == null || list.isEmpty()) return;
                add(out, id, real);
            });
        }
        if (sparring != null) sparring.forEach(id -> add(out, id, real));
        if (training != null) training.forEach(id -> add(out, id, real));
        return List.copyOf(out);
    }

    private static void add(Set<String> out, String id, Set<String> real) {
        if (id == null) return;
        String key = id.trim().toLowerCase(Locale.ROOT);
        if (key.isEmpty() || DEFAULT_OFFER.equals(key)) return;
        if (real.contains(key)) out.add(key);
    }


    public record Talk(boolean skills, boolean train, boolean services,
                       boolean tournament, boolean spar, boolean travel) {}

    public static final Set<String> SERVICE_MASTERS = Set.of(
        "baba", "babidi", "dende", "enma", "gero", "grandkai", "guru", "karin", "kingkai",
        "oldkai", "otherworld_announcer", "piccolo", "popo", "roshi");

    /**
     * Same as the fuller overload, with no tournament masters.
     */
    public static Talk talk(String id, Set<String> textMasters, Set<String> serviceMasters,
                            boolean spars, boolean travels) {
        return talk(id, textMasters, serviceMasters, Set.of(), spars, travels);
    }

    public static Talk talk(String id, Set<String> textMasters, Set<String> serviceMasters,
                            Set<String> tournamentMasters, boolean spars, boolean travels) {
        // Both skills and train are true exactly when the master is not in textMasters. The other
        // flags are plain membership tests, or are passed through. A null id becomes the empty
        // key. None of the three sets may be null.
        String key = id == null ? "" : id.trim().toLowerCase(java.util.Locale.ROOT);
        boolean skillMaster = !textMasters.contains(key);
        return new Talk(
            skillMaster,
            skillMaster,
            serviceMasters.contains(key),
            tournamentMasters.contains(key),
            spars,
            travels);
    }


    public record Gate(int min, int max) {
        /**
         * Admits every alignment from 0 to 100, so open() reports true.
         */
        public static final Gate OPEN = new Gate(0, 100);

        /** No restriction: the master accepts anyone and there is nothing to say. */
        public boolean open() {
            return min <= 0 && max >= 100;
        }

        /** Whether the player's alignment suits this master. */
        public boolean admits(int alignment) {
            return alignment >= min && alignment <= max;
        }
    }

    /**
     * The good list is checked first, so an id in both lists gets the good gate. Unknown ids, and
     * all ids after a failed read, get OPEN.
     */
    public static Gate gate(String id) {
        String key = id == null ? "" : id.trim().toLowerCase(java.util.Locale.ROOT);
        if (Disposition.GOOD.contains(key)) return new Gate(Disposition.GOOD_MIN, 100);
        if (Disposition.EVIL.contains(key)) return new Gate(0, Disposition.EVIL_MAX);
        return Gate.OPEN;
    }

    public static boolean gateKnown() {
        return Disposition.READ;
    }

    /**
     * Holds the alignment rule in its own nested class, so the reflective read runs only on the
     * first use of these fields, not when AlliesTravelRules loads.
     */
    private static final class Disposition {
        static final Set<String> GOOD;
        static final Set<String> EVIL;
        static final int GOOD_MIN;
        static final int EVIL_MAX;
        static final boolean READ;

        static {
            Set<String> good = Set.of();
            Set<String> evil = Set.of();
            int goodMin = 0;
            int evilMax = 100;
            boolean read = false;
            try {
                good = names(field("GOOD_ALIGNED_MASTERS").get(null));
                evil = names(field("EVIL_ALIGNED_MASTERS").get(null));
                goodMin = field("GOOD_ALIGNMENT_MIN").getInt(null);
                evilMax = field("EVIL_ALIGNMENT_MAX").getInt(null);
                read = true;
            } catch (ReflectiveOperationException | RuntimeException failure) {
                good = Set.of();
                evil = Set.of();
                goodMin = 0;
                evilMax = 100;
                com.nornelio.dmzsparking.DMZSparking.LOGGER.warn(
                    "[Menu] DragonMineZ' master alignment rule could not be read ({}) - the masters page shows no alignment gate.",
                    failure.toString());
            }
            GOOD = good;
            EVIL = evil;
            GOOD_MIN = goodMin;
            EVIL_MAX = evilMax;
            READ = read;
        }

        private static java.lang.reflect.Field field(String name) throws NoSuchFieldException {
            java.lang.reflect.Field found =
                com.dragonminez.common.alignment.NpcDispositionService.class.getDeclaredField(name);
            // Needed because the fields may not be public.
            found.setAccessible(true);
            return found;
        }

        /**
         * A value that is not a Collection yields an empty set. Null elements are skipped, and the
         * others are normalized like ids.
         */
        private static Set<String> names(Object value) {
            Set<String> out = new HashSet<>();
            if (value instanceof Collection<?> collection) {
                for (Object one : collection)
                    if (one != null) out.add(one.toString().trim().toLowerCase(java.util.Locale.ROOT));
            }
            return Set.copyOf(out);
        }
    }


    public enum Home {
        BABA_PALACE, BABIDI_SHIP, BEERUS_PLANET, BUDOKAI, BUU_HOUSE, CELL_ARENA,
        CHECK_IN, FRIEZA_SHIP, GERO_LAB, GOKU_HOUSE, GRAND_KAI_PLANET, GURU_HOUSE,
        KAI_PILLAR, KAME_HOUSE, KAMI_LOOKOUT, KING_KAI_PLANET, LOOKOUT_AND_CHAMBER,
        OTHERWORLD_ARENA, PICCOLO_HOUSE, TRUNKS_MACHINE, VEGETA_POD, YAMCHA_HOUSE;

        public String key() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /**
     * Several masters share one home, and the keys are already in normalized form.
     */
    private static final Map<String, Home> HOMES = Map.ofEntries(
        Map.entry("babidi", Home.BABIDI_SHIP),
        Map.entry("baba", Home.CHECK_IN),
        Map.entry("baba_earth", Home.BABA_PALACE),
        Map.entry("beerus", Home.BEERUS_PLANET),
        Map.entry("buu", Home.BUU_HOUSE),
        Map.entry("cell", Home.CELL_ARENA),
        Map.entry("dende", Home.KAMI_LOOKOUT),
        Map.entry("enma", Home.CHECK_IN),
        Map.entry("frieza", Home.FRIEZA_SHIP),
        Map.entry("gero", Home.GERO_LAB),
        Map.entry("gohan", Home.GOKU_HOUSE),
        Map.entry("grandkai", Home.GRAND_KAI_PLANET),
        Map.entry("goku", Home.GOKU_HOUSE),
        Map.entry("guru", Home.GURU_HOUSE),
        Map.entry("karin", Home.KAMI_LOOKOUT),
        Map.entry("kingkai", Home.KING_KAI_PLANET),
        Map.entry("krillin", Home.KAME_HOUSE),
        Map.entry("oldkai", Home.KAI_PILLAR),
        Map.entry("otherworld_announcer", Home.OTHERWORLD_ARENA),
        Map.entry("piccolo", Home.PICCOLO_HOUSE),
        Map.entry("popo", Home.LOOKOUT_AND_CHAMBER),
        Map.entry("roshi", Home.KAME_HOUSE),
        Map.entry("tien", Home.BUDOKAI),
        Map.entry("toribot", Home.KING_KAI_PLANET),
        Map.entry("trunks", Home.TRUNKS_MACHINE),
        Map.entry("vegeta", Home.VEGETA_POD),
        Map.entry("whis", Home.BEERUS_PLANET),
        Map.entry("yamcha", Home.YAMCHA_HOUSE));

    /**
     * Returns null for a null id or for a master with no entry.
     */
    public static Home home(String id) {
        return id == null ? null : HOMES.get(id.trim().toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * Measures the angle clockwise from the -z direction and rounds it to the nearest 45-degree
     * sector. The % 8 folds a full turn back to 0. For dx 1 and dz 0, atan2 gives 90 and the
     * sector is 2. An angle of 350 rounds to 8, which becomes 0.
     */
    public static int wind(double dx, double dz) {
        double angle = Math.toDegrees(Math.atan2(dx, -dz));
        if (angle < 0) angle += 360;
        return (int) Math.round(angle / 45.0) % 8;
    }


    public enum Route {
        FERRY, INSTANT_TRANSMISSION, SPACE_POD, TIME_MACHINE
    }

    /** What is known about the player, gathered by the caller. */
    public record RouteFacts(boolean ridingPod, boolean carryingPod, boolean podFromQuest,
                             boolean destroyerPlanet, boolean metZeno, boolean ferryNear,
                             boolean timeMachine, int transmission) {}

    /** The routes the facts allow, in a fixed order. */
    public static List<Route> known(RouteFacts facts) {
        // Routes come out in enum order. A null facts record gives an empty, mutable list.
        List<Route> out = new ArrayList<>();
        if (facts == null) return out;
        if (facts.destroyerPlanet() || facts.metZeno() || facts.ferryNear()) out.add(Route.FERRY);
        if (facts.transmission() >= 1) out.add(Route.INSTANT_TRANSMISSION);
        if (facts.ridingPod() || facts.carryingPod() || facts.podFromQuest()) out.add(Route.SPACE_POD);
        if (facts.timeMachine()) out.add(Route.TIME_MACHINE);
        return out;
    }

    public static final List<String> ZENO_MET = List.of(
        "u7vsu6_saga:9", "black_saga:11",
        "dmzsparking_s3_u7vsu6:8", "dmzsparking_s4_black:11");

    public static final String POD_ITEM = "dragonminez:saiyan_ship";

    public static final int TRANSMISSION_LIST = 5;

    public static final int TRANSMISSION_ANY_WORLD = 10;

    public static final double SERVER_REACH = 8.0;
    public static final double CLIENT_REACH = 7.5;

    /**
     * Sentinel from wear and takeOff meaning no action; it cannot collide with a slot index, which
     * is never negative.
     */
    public static final int NOTHING = Integer.MIN_VALUE;

    /**
     * Sentinel from takeOff, distinct from every slot index and from NOTHING.
     */
    public static final int TAKE_OFF = -1;

    public static final long ANSWER_MILLIS = 3_000L;

    public static boolean transmissionList(int level) {
        return level >= TRANSMISSION_LIST;
    }

    public static boolean transmissionAnyWorld(int level) {
        return level >= TRANSMISSION_ANY_WORLD;
    }

    public enum PodShow {
        NAMED, LOCKED, HIDDEN
    }

    /**
     * An unlocked pod is always named. Otherwise `never` hides it even when showWhenLocked is set.
     */
    public static PodShow podShow(boolean unlocked, boolean showWhenLocked, boolean never) {
        if (unlocked) return PodShow.NAMED;
        return !never && showWhenLocked ? PodShow.LOCKED : PodShow.HIDDEN;
    }

    /**
     * Matches exactly, with no trimming or case folding. Unknown keys give null.
     */
    public static String targetName(String key) {
        if (key == null) return null;
        return switch (key) {
            case "maschine" -> "time_machine";
            case "erde" -> "earth";
            case "zukunft" -> "future_earth";
            case "palast" -> "palace";
            case "jenseits" -> "other_world";
            case "turnier" -> "arena";
            case "nullreich" -> "void";
            case "expo" -> "expo";
            case "zerstoererplanet" -> "destroyer_planet";
            case "daemonenwelt" -> "demon_realm";
            case "kaioshinwelt" -> "sacred_world";
            default -> null;
        };
    }

    public static int wear(int chosen, int worn, int stored) {
        // Only a slot inside 0..stored-1 that differs from the worn one is worth wearing. For
        // example, chosen 2 and worn 2 give NOTHING, as does chosen 3 with stored 3.
        return chosen >= 0 && chosen < stored && chosen != worn ? chosen : NOTHING;
    }

    public static int takeOff(int worn, int stored) {
        // Asks to take the pod off only when the worn slot is a real stored slot.
        return worn >= 0 && worn < stored ? TAKE_OFF : NOTHING;
    }

    public static boolean unanswered(long sentAt, long now) {
        // A sentAt of 0 or less means nothing is pending. Otherwise the request is unanswered once
        // 3000 ms have passed: sent at 1000, it counts as unanswered at 4000 but not at 3999.
        return sentAt > 0 && now - sentAt >= ANSWER_MILLIS;
    }
}
