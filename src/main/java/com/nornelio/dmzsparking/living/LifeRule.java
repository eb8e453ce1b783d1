/*
 * Decides, per dimension, whether a person's death is final, how a removed body counts, when a
 * person is set down again and whether a revival wish may act. It also carries self-checks for
 * those rules. The decisions sit behind three small interfaces whose real implementations depend
 * only on their arguments and constants. The static mode methods feed them the shared state (the
 * connected revival and the tested worlds), plus the Vegeta facility's readiness for a loaded
 * level. checkLife and checkRevival run fixed cases against each real implementation and a broken
 * one, and also against People and Village records, returning failure messages.
 */
package com.nornelio.dmzsparking.living;

import com.nornelio.dmzsparking.vegeta.VegetaArrival;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/** Life and death in the origin world: Vegeta's people die for good only once a revival is connected (or a test asks for it); everywhere else a lost body returns. */
public final class LifeRule {
    private LifeRule() {}
    /** The connected revival; null while none is connected. */
    private static volatile String revival = null;
    /**
     * Volatile, so a connection made on one thread is seen by rule checks on another; passing null
     * has the same effect as disconnecting.
     */
    public static void connectRevival(String how) { revival = how; }
    static void disconnectRevival() { revival = null; }
    static boolean revivalConnected() { return revival != null; }
    /** Worlds a test has switched the rule on for. */
    private static final java.util.Set<String> TESTED = java.util.concurrent.ConcurrentHashMap.newKeySet();
    public static final String VEGETA_WORLD = "dmzsparking:vegeta";
    /** The worlds whose people can die for good. */
    static final java.util.Set<String> FINAL_WORLDS = java.util.Set.of(VEGETA_WORLD);
    /**
     * Switching a world on makes REAL.mode treat it as tested, but only worlds in FINAL_WORLDS can
     * turn FINAL; testing any other world has no effect on the outcome.
     */
    static void test(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, boolean on) {
        if (on) TESTED.add(dimension.m_135782_().toString());
        else TESTED.remove(dimension.m_135782_().toString());
    }
    static void forgetTests() { TESTED.clear(); }
    /**
     * RETURNS means a lost body comes back, and FINAL means a kill is a lasting death.
     */
    enum Mode { RETURNS, FINAL }
    /**
     * KEEP means the body was only unloaded and nothing changes, LOST means it is gone but the
     * person may return, and DEAD means the person died.
     */
    enum Leave { KEEP, LOST, DEAD }
    /**
     * WAIT means not yet, SET_DOWN means place the person now, and NEVER means never again.
     */
    enum Next { WAIT, SET_DOWN, NEVER }
    /**
     * Kept as plain values in and out, so check can drive REAL and BROKEN without a running
     * server.
     */
    interface Rules {
        Mode mode(String world, boolean revivalConnected, boolean tested);
        Leave leave(net.minecraft.world.entity.Entity.RemovalReason why, Mode mode);
        Next next(boolean polluted, boolean known, Long goneAt, boolean goneLoaded, long now);
        /** Null means yes, otherwise the refusal. */
        String refusal(String state, java.util.List<People.Revival> before, String dragon);
    }

    /**
     * Key-only variant: it ignores facility readiness, so it can say FINAL for Vegeta where the
     * level variant below says RETURNS.
     */
    static Mode mode(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) {
        String world = dimension.m_135782_().toString();
        return REAL.mode(world, revivalConnected(), TESTED.contains(world));
    }
    static boolean vulnerable(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) { return mode(dimension) == Mode.FINAL; }
    /** The rule bites in the Vegeta world only once its facility is ready. */
    public static boolean finalHere(boolean ruleOn, String world, boolean facilityReady) {
        return ruleOn && (!VEGETA_WORLD.equals(world) || facilityReady);
    }
    /**
     * Only a FINAL result can be downgraded. For a non-Vegeta world the readiness argument is
     * true, so the base mode stands. For Vegeta both finalHere and its argument reduce to
     * readiness, so FINAL holds only once VegetaArrival reports ready, and otherwise the result is
     * RETURNS.
     */
    static Mode mode(net.minecraft.server.level.ServerLevel level) {
        Mode base = mode(level.m_46472_());
        return base != Mode.FINAL || finalHere(true, level.m_46472_().m_135782_().toString(),
            !VEGETA_WORLD.equals(level.m_46472_().m_135782_().toString())
                || VegetaArrival.readiness(level).ready())
            ? base : Mode.RETURNS;
    }
    static boolean vulnerable(net.minecraft.server.level.ServerLevel level) { return mode(level) == Mode.FINAL; }
    /** Appends, then drops from the front until at most `most` remain. */
    static <T> void append(java.util.List<T> list, T item, int most) {
        list.add(item);
        while (list.size() > most) list.remove(0);
    }

    /**
     * The rule set the game uses; checkLife expects it to pass every case in check without a
     * message.
     */
    static final Rules REAL = new Rules() {
        // The world must be listed and one of the two switches must be on; e.g.
        // ("dmzsparking:namek_origin", true, true) gives RETURNS.
        @Override public Mode mode(String world, boolean revivalConnected, boolean tested) {
            return FINAL_WORLDS.contains(world) && (revivalConnected || tested) ? Mode.FINAL : Mode.RETURNS;
        }
        @Override public Leave leave(net.minecraft.world.entity.Entity.RemovalReason why, Mode mode) {
            // A null reason and both unload reasons are treated as the body still existing
            // somewhere, in every mode.
            if (why == null || why == net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_TO_CHUNK
                || why == net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER) return Leave.KEEP;
            /* a kill under the final rule is a death; any other removal a loss */
            return why == net.minecraft.world.entity.Entity.RemovalReason.KILLED && mode == Mode.FINAL ? Leave.DEAD : Leave.LOST;
        }
        // Checked in order: polluted wins over everything (the checks treat it as the dead case),
        // then a person with no known body is placed at once, then a body gone without a time is
        // placed only if its chunk is loaded. Otherwise AGAIN ticks must pass: goneAt 100 and now
        // 1299 give 1199 < 1200, so WAIT; now 1300 gives SET_DOWN.
        @Override public Next next(boolean polluted, boolean known, Long goneAt, boolean goneLoaded, long now) {
            if (polluted) return Next.NEVER;
            if (!known) return Next.SET_DOWN;
            if (goneAt == null) return goneLoaded ? Next.SET_DOWN : Next.WAIT;
            return now - goneAt < AGAIN ? Next.WAIT : Next.SET_DOWN;
        }
        // The state must be exactly "tot". Only "shenron" is limited by earlier revivals;
        // "porunga" or any other dragon name is allowed however often the person was revived.
        @Override public String refusal(String state, java.util.List<People.Revival> before, String dragon) {
            if (state == null) return "nobody of that name lives in this save";
            if (!"tot".equals(state)) return "they are not dead";
            if ("shenron".equals(dragon)) {
                for (People.Revival r : before) if ("shenron".equals(r.dragon())) return "Shenron cannot bring them back a second time";
            }
            return null;
        }
    };

    /**
     * Unlike Rules, the real version here is ASKING and the broken one BROKEN_ASKING, both checked
     * by checkAsking.
     */
    interface Asking {
        /** Null means acted on, otherwise the refusal. */
        String admit(int credits, boolean offered, boolean tokenMatches, long now, long expires, long lastTick, String world);
        /** Index of the first wish the canon allows, -1 when none does. */
        int pick(java.util.List<String> dragons, String state, java.util.List<People.Revival> before);
    }

    /** Appends the one entry once to each listed list that lacks it, as a copy; lists that have it or are missing stay as they are. */
    interface Appending {
        <T> java.util.Map<String, java.util.List<T>> append(java.util.Map<String, java.util.List<T>> wishes, java.util.List<String> lists, java.util.function.Predicate<T> ours, java.util.function.Function<String, T> make);
    }

    /**
     * The number of check messages BROKEN must produce: it ignores the world in mode, makes every
     * kill a death, ignores polluted in next and lets Shenron revive twice, which is four cases
     * failing.
     */
    private static final int BROKEN_FAULTS = 4;

    /**
     * BROKEN_ASKING admits everything, which fails five admit cases, and its pick of index 0 fails
     * the Shenron-then-Porunga case, so six messages in all.
     */
    private static final int BROKEN_ASKING_FAULTS = 6;
    /** A deliberately broken choice rule the cases must catch. */
    static final Asking BROKEN_ASKING = new Asking() {
        @Override public String admit(int credits, boolean offered, boolean tokenMatches, long now, long expires, long lastTick, String world) { return null; }
        @Override public int pick(java.util.List<String> dragons, String state, java.util.List<People.Revival> before) {
            return dragons.isEmpty() ? -1 : 0;
        }
    };

    static final Asking ASKING = new Asking() {
        // The refusals are tried in this order, so a player without credits hears that first even
        // when the list has also expired. now equal to expires is still in time, and a lastTick of
        // Long.MIN_VALUE stands for no earlier choice.
        @Override public String admit(int credits, boolean offered, boolean tokenMatches, long now, long expires, long lastTick, String world) {
            if (credits <= 0) return "you have no dragon's wish kept for this";
            if (!offered || !tokenMatches) return "this list is not the current one";
            if (now > expires) return "this list has run out - here it is afresh";
            if (lastTick == now) return "one choice at a time";
            return world != null && FINAL_WORLDS.contains(world) ? null
                : "nobody of that world can be brought back this way";
        }
        // Delegates to REAL.refusal per dragon in list order; with ["shenron", "porunga"] and an
        // earlier Shenron revival, index 0 is refused and 1 is returned.
        @Override public int pick(java.util.List<String> dragons, String state, java.util.List<People.Revival> before) {
            for (int i = 0; i < dragons.size(); i++) if (REAL.refusal(state, before, dragons.get(i)) == null) return i;
            return -1;
        }
    };

    /**
     * Copy-on-write: the input map and its lists are never modified, so an unmodifiable map can be
     * passed in, and when no list needs the entry the very same map object is returned, which
     * checkAppend tests by identity.
     */
    static final Appending APPEND = new Appending() {
        @Override public <T> java.util.Map<String, java.util.List<T>> append(java.util.Map<String, java.util.List<T>> wishes, java.util.List<String> lists, java.util.function.Predicate<T> ours, java.util.function.Function<String, T> make) {
            java.util.Map<String, java.util.List<T>> with = null;
            for (String list : lists) {
                java.util.List<T> now = wishes.get(list);
                // A missing list is skipped, so no list is ever created; any element matching ours
                // counts as the entry already present, wherever it sits.
                if (now == null || now.stream().anyMatch(ours)) continue;
                java.util.List<T> longer = new java.util.ArrayList<>(now);
                longer.add(make.apply(list));
                // The copy of the map is made only on the first change, keeping the original
                // insertion order; later changes reuse it.
                if (with == null) with = new java.util.LinkedHashMap<>(wishes);
                // List.copyOf makes the stored list unmodifiable and throws on a null element, so
                // make must not return null.
                with.put(list, java.util.List.copyOf(longer));
            }
            return with == null ? wishes : with;
        }
    };

    private static final int BROKEN_APPEND_FAULTS = 3;
    /** A deliberately broken append the cases must catch. */
    static final Appending BROKEN_APPEND = new Appending() {
        // Always returns a new map, puts the entry at index 0, adds it again even when present,
        // and creates lists that were missing; checkAppend should report three messages for it.
        @Override public <T> java.util.Map<String, java.util.List<T>> append(java.util.Map<String, java.util.List<T>> wishes, java.util.List<String> lists, java.util.function.Predicate<T> ours, java.util.function.Function<String, T> make) {
            java.util.Map<String, java.util.List<T>> with = new java.util.LinkedHashMap<>(wishes);
            for (String list : lists) {
                java.util.List<T> longer = new java.util.ArrayList<>(wishes.getOrDefault(list, java.util.List.of()));
                longer.add(0, make.apply(list));
                with.put(list, java.util.List.copyOf(longer));
            }
            return with;
        }
    };

    /**
     * Returns failure messages; an empty list means REAL passed every case, BROKEN was caught at
     * least BROKEN_FAULTS times and the record checks passed.
     */
    public static List<String> checkLife() {
        List<String> wrong = check(REAL);
        List<String> caught = check(BROKEN);
        if (caught.size() < BROKEN_FAULTS)
            wrong.add("the cases catch " + caught.size() + " of " + BROKEN_FAULTS + " faults of a broken rule set: " + caught);
        wrong.addAll(checkRecords());
        return wrong;
    }

    /** A deliberately broken rule set the cases must catch. */
    static final Rules BROKEN = new Rules() {
        // Ignores the world, so the Namek and overworld cases in check turn FINAL.
        @Override public Mode mode(String world, boolean revivalConnected, boolean tested) {
            return !revivalConnected && !tested ? Mode.RETURNS : Mode.FINAL;
        }
        @Override public Leave leave(net.minecraft.world.entity.Entity.RemovalReason why, Mode mode) {
            return why == net.minecraft.world.entity.Entity.RemovalReason.KILLED ? Leave.DEAD : REAL.leave(why, mode);
        }
        @Override public Next next(boolean polluted, boolean known, Long goneAt, boolean goneLoaded, long now) {
            return REAL.next(false, known, goneAt, goneLoaded, now);
        }
        @Override public String refusal(String state, java.util.List<People.Revival> before, String dragon) {
            return "tot".equals(state) ? null : REAL.refusal(state, before, dragon);
        }
    };

    /**
     * Each group of cases adds at most one message, so the message count is how many groups the
     * given rules fail.
     */
    private static List<String> check(Rules r) {
        List<String> wrong = new ArrayList<>();
        String vegeta = "dmzsparking:vegeta";
        String namek = "dmzsparking:namek_origin";

        /* death only once a revival is connected or a test asks */
        if (r.mode(vegeta, false, false) != Mode.RETURNS)
            wrong.add("Vegeta's people die before a revival is connected");
        // Either switch alone must be enough.
        if (r.mode(vegeta, true, false) != Mode.FINAL || r.mode(vegeta, false, true) != Mode.FINAL)
            wrong.add("Vegeta's people do not die once the revival is connected or a test asks");
        /* no other world has the rule */
        if (r.mode(namek, true, true) != Mode.RETURNS || r.mode(namek, false, false) != Mode.RETURNS
            || r.mode("minecraft:overworld", true, true) != Mode.RETURNS)
            wrong.add("a world other than Vegeta - the Namek island - has the death rule");

        /* an unloaded body is kept, a discarded one lost */
        for (Mode m : Mode.values()) {
            // Every Mode value is tried, so the unload and discard outcomes must not depend on the
            // mode.
            if (r.leave(null, m) != Leave.KEEP
                || r.leave(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_TO_CHUNK, m) != Leave.KEEP
                || r.leave(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER, m) != Leave.KEEP)
                wrong.add("an unloaded body counts as gone (" + m + ")");
            if (r.leave(net.minecraft.world.entity.Entity.RemovalReason.DISCARDED, m) != Leave.LOST
                || r.leave(net.minecraft.world.entity.Entity.RemovalReason.CHANGED_DIMENSION, m) != Leave.LOST)
                wrong.add("a discarded body is not a lost one (" + m + ")");
        }
        if (r.leave(net.minecraft.world.entity.Entity.RemovalReason.KILLED, Mode.RETURNS) != Leave.LOST)
            wrong.add("a kill without the rule is not a lost body - the island would change");
        if (r.leave(net.minecraft.world.entity.Entity.RemovalReason.KILLED, Mode.FINAL) != Leave.DEAD)
            wrong.add("a kill under the rule is not a death");

        /* when a person is set down again, and that the dead never are */
        if (r.next(false, false, null, false, 0L) != Next.SET_DOWN
            || r.next(false, true, null, false, 0L) != Next.WAIT
            || r.next(false, true, null, true, 0L) != Next.SET_DOWN
            || r.next(false, true, 100L, true, 100L + AGAIN - 1) != Next.WAIT
            || r.next(false, true, 100L, false, 100L + AGAIN) != Next.SET_DOWN)
            wrong.add("a living person is not set down as before (first body, unloaded chunk, lost without trace, a minute after)");
        // The last case waits a thousand times AGAIN, so no length of wait may place a polluted
        // person.
        if (r.next(true, true, null, true, 0L) != Next.NEVER
            || r.next(true, false, null, true, 0L) != Next.NEVER
            || r.next(true, true, 0L, true, AGAIN * 1000) != Next.NEVER)
            wrong.add("a dead person is set down again without a revival");

        /* only the dead are revived, and Shenron only once a person */
        java.util.List<People.Revival> none = java.util.List.of();
        // A record of one earlier revival by "shenron"; its other fields do not affect refusal.
        java.util.List<People.Revival> byShenron = java.util.List.of(new People.Revival(1L, "a", "shenron"));
        if (r.refusal("tot", none, "shenron") != null || r.refusal("tot", byShenron, "porunga") != null
            || r.refusal("tot", byShenron, "test") != null)
            wrong.add("a dead person cannot be revived as the canon allows");
        if (r.refusal("tot", byShenron, "shenron") == null)
            wrong.add("Shenron revives the same person twice");
        if (r.refusal("lebend", none, "porunga") == null || r.refusal("ruhend", none, "porunga") == null
            || r.refusal(null, none, "porunga") == null)
            wrong.add("someone alive, resting or unknown can be 'revived'");
        return wrong;
    }

    /** Ticks a lost body is waited for before the person is set down again. */
    static final long AGAIN = 1200;
    static final long OFFER_TICKS = 6000L;

    /**
     * Runs the append, choice and People checks in that order and returns their messages together.
     */
    public static List<String> checkRevival() {
        List<String> wrong = checkAppend(APPEND);
        List<String> caught = checkAppend(BROKEN_APPEND);
        if (caught.size() < BROKEN_APPEND_FAULTS)
            wrong.add("the entry cases catch " + caught.size() + " of " + BROKEN_APPEND_FAULTS
                + " faults of a broken append: " + caught);

        wrong.addAll(checkAsking(ASKING));
        List<String> caughtAsking = checkAsking(BROKEN_ASKING);
        if (caughtAsking.size() < BROKEN_ASKING_FAULTS)
            wrong.add("the choice cases catch " + caughtAsking.size() + " of " + BROKEN_ASKING_FAULTS
                + " faults of a broken rule set: " + caughtAsking);

        // A People read from an empty tag starts with no credits; two are added, saved into a
        // fresh tag and read back, and spending the first must succeed once and then fail, leaving
        // only the second.
        People none = People.read(new CompoundTag());
        UUID yami = new UUID(3, 4);
        if (!none.credits(yami).isEmpty()) wrong.add("a world from before W has a kept wish");
        People.Credit shenron = new People.Credit("shenron", "shenron", 10);
        People.Credit porunga = new People.Credit("porunga_daima", "porunga", 11);
        none.credit(yami, shenron);
        none.credit(yami, porunga);
        People back = People.read(none.m_7176_(new CompoundTag()));
        if (!List.of(shenron, porunga).equals(back.credits(yami))
            || !back.spend(yami, shenron) || back.spend(yami, shenron)
            || !List.of(porunga).equals(back.credits(yami)))
            wrong.add("a kept wish is not saved, read back and spent exactly once");

        /* only the dead of the Vegeta world are offered */
        CompoundTag tag = new CompoundTag();
        // Builds a "personen" tag with two dead entries, one per world, to check that dead()
        // offers only the Vegeta one.
        CompoundTag all = new CompoundTag();
        CompoundTag dead = new CompoundTag();
        dead.m_128359_("zustand", "tot");
        all.m_128365_("vegeta:a", dead.m_6426_());
        all.m_128365_("namek_origin:b", dead.m_6426_());
        tag.m_128365_("personen", all);
        List<People.Person> offered = People.read(tag).dead();
        if (offered.size() != 1 || !"vegeta:a".equals(offered.get(0).key))
            wrong.add("the dead offered for a wish are not Vegeta's only (the island must never be)");
        // Expected key parsing: the part before the first colon names the world, a slash in it
        // becomes a colon, and a key without a colon has no world.
        if (!VEGETA_WORLD.equals(People.worldOf("vegeta:a")) || !"ns:p".equals(People.worldOf("ns/p:x"))
            || People.worldOf("nokey") != null)
            wrong.add("a key's world is misread");
        return wrong;
    }

    /**
     * The fixtures use strings: an entry is ours when it starts with "ours", and make builds
     * "ours:" plus the list name.
     */
    private static List<String> checkAppend(Appending rules) {
        List<String> wrong = new ArrayList<>();
        Predicate<String> ours = s -> s.startsWith("ours");
        Function<String, String> make = list -> "ours:" + list;
        List<String> lists = List.of("shenron", "porunga");
        Map<String, List<String>> start = new LinkedHashMap<>();
        start.put("shenron", List.of("a", "b"));
        start.put("porunga", List.of("c"));
        start.put("porunga_daima", List.of());
        Map<String, List<String>> once;
        try {
            // Map.copyOf hands over an unmodifiable map, so any implementation that writes into
            // the input throws here and the remaining cases are skipped.
            once = rules.append(Map.copyOf(start), lists, ours, make);
        } catch (RuntimeException e) {
            wrong.add("appending to DragonMineZ' unmodifiable lists fails: " + e);
            return wrong;
        }
        if (!List.of("a", "b", "ours:shenron").equals(once.get("shenron"))
            || !List.of("c", "ours:porunga").equals(once.get("porunga")))
            wrong.add("the entry is not added once at the end, every wish before it kept at its index");
        // The second call gets the first result back and must return that same object, not an
        // equal copy.
        Map<String, List<String>> twice = rules.append(once, lists, ours, make);
        if (twice != once)
            wrong.add("a second start, /reload or /dmzreload adds the entry again");
        // "porunga_daima" is not among the lists passed, so its empty list must stay empty.
        if (!List.of().equals(once.get("porunga_daima")))
            wrong.add("Porunga Daima's own empty list is touched (its screen uses Porunga's list)");
        Map<String, List<String>> partial = new LinkedHashMap<>();
        partial.put("shenron", List.of("ours:pack", "a"));
        Map<String, List<String>> after = rules.append(partial, lists, ours, make);
        if (after.containsKey("porunga") || !List.of("ours:pack", "a").equals(after.get("shenron")))
            wrong.add("a missing list is made up, or a list that has the entry gets a second one");
        Map<String, List<String>> empty = new LinkedHashMap<>();
        empty.put("shenron", List.of());
        if (!List.of("ours:shenron").equals(rules.append(empty, lists, ours, make).get("shenron")))
            wrong.add("an emptied list (after /reload) does not get the entry once");
        return wrong;
    }

    /**
     * Each admit case changes one argument from a fair choice, so each message points at one
     * guard.
     */
    private static List<String> checkAsking(Asking rules) {
        List<String> wrong = new ArrayList<>();
        String vegeta = "dmzsparking:vegeta";
        long now = 1000L;
        // The second case sits on both edges at once: now equals expires, and lastTick is one tick
        // earlier.
        if (rules.admit(1, true, true, now, now + 10L, Long.MIN_VALUE, vegeta) != null
            || rules.admit(1, true, true, now, now, now - 1L, vegeta) != null)
            wrong.add("a fair choice (kept wish, current list, in time) is refused");
        if (rules.admit(0, true, true, now, now + 10L, Long.MIN_VALUE, vegeta) == null)
            wrong.add("a choice without a kept wish is acted on");
        if (rules.admit(1, false, false, now, now + 10L, Long.MIN_VALUE, vegeta) == null
            || rules.admit(1, true, false, now, now + 10L, Long.MIN_VALUE, vegeta) == null)
            wrong.add("a choice from a list that was never shown or is no longer current is acted on");
        if (rules.admit(1, true, true, now + 11L, now + 10L, Long.MIN_VALUE, vegeta) == null)
            wrong.add("a choice after the list ran out is acted on");
        if (rules.admit(1, true, true, now, now + 10L, now, vegeta) == null)
            wrong.add("a second choice in the same tick is acted on");
        if (rules.admit(1, true, true, now, now + 10L, Long.MIN_VALUE, "dmzsparking:namek_origin") == null
            || rules.admit(1, true, true, now, now + 10L, Long.MIN_VALUE, null) == null)
            wrong.add("a person of the Namek island (or of no world) can be chosen");
        List<People.Revival> byShenron = List.of(new People.Revival(1L, "a", "shenron"));
        // pick cases: a Shenron-revived person skips to Porunga, only Shenron leaves nothing, no
        // history takes the first, a "porunga_daima" wish counts as not Shenron, and a living
        // person gets -1.
        if (rules.pick(List.of("shenron", "porunga"), "tot", byShenron) != 1
            || rules.pick(List.of("shenron"), "tot", byShenron) != -1
            || rules.pick(List.of("shenron", "porunga"), "tot", List.of()) != 0
            || rules.pick(List.of("porunga_daima"), "tot", byShenron) != 0
            || rules.pick(List.of("porunga"), "lebend", List.of()) != -1)
            wrong.add("the wish spent is not the oldest the canon allows (Shenron once a person, Porunga again)");
        return wrong;
    }

    /**
     * Covers adoption from an old village record, tolerance of missing or extra fields on read and
     * write, the history cap, death and revival round trips, and newcomer keys.
     */
    private static List<String> checkRecords() {
        List<String> wrong = new ArrayList<>();
        /* a person of an old village record is taken over */
        CompoundTag village = new CompoundTag();
        CompoundTag old = new CompoundTag();
        CompoundTag one = new CompoundTag();
        one.m_128362_("body", new UUID(1, 2));
        one.m_128356_("chunk", 77L);
        one.m_128365_("look", SaiyanLook.DEFAULT.save());
        old.m_128365_("palast_wache_platz", one);
        village.m_128365_("people", old);
        Village.Record record = Village.Record.read(village);
        People people = People.read(new CompoundTag());
        String key = "vegeta:palast_wache_platz";
        // Adopting with the chunk and look from the village record must create a living person,
        // and adopting the same key again must return that same object even with other arguments.
        People.Person met = people.adopt(key, VEGETA_WORLD, record.chunk.get("palast_wache_platz"),
            record.looks.get("palast_wache_platz"));
        if (met.dead() || !met.said().equals("lebend") || !met.history.isEmpty() || met.chunk == null
            || met.chunk.longValue() != 77L || !SaiyanLook.DEFAULT.equals(met.look)
            || people.adopt(key, "x", 1L, null) != met)
            wrong.add("a person of an old world is not taken over alive, without a story, with their chunk and look - once");
        if (!record.body.containsKey("palast_wache_platz") || record.goneAt.containsKey("palast_wache_platz"))
            wrong.add("the old village record is not read as before");

        CompoundTag later = new CompoundTag();
        CompoundTag all = new CompoundTag();
        CompoundTag resting = new CompoundTag();
        resting.m_128359_("zustand", "ruhend");
        resting.m_128359_("fraktion", "garde");
        all.m_128365_("vegeta:a", resting);
        all.m_128365_("vegeta:b", new CompoundTag());
        later.m_128365_("personen", all);
        People read = People.read(later);
        CompoundTag again = read.m_7176_(new CompoundTag()).m_128469_("personen");
        // "vegeta:b" has no fields at all and must read as alive without gaining a state on save;
        // "vegeta:a" keeps its resting state and its extra faction field.
        if (read.get("vegeta:b").dead() || !"lebend".equals(read.get("vegeta:b").said())
            || read.get("vegeta:a").dead()
            || !"ruhend".equals(again.m_128469_("vegeta:a").m_128461_("zustand"))
            || !"garde".equals(again.m_128469_("vegeta:a").m_128461_("fraktion"))
            || again.m_128469_("vegeta:b").m_128441_("zustand"))
            wrong.add("a missing or later field is reinterpreted or lost");

        People.Person dying = people.get(key);
        // 35 events plus the death make 36 history entries; after a save and read only the newest
        // 32 may remain, the last being the death.
        for (int i = 0; i < 35; i++) people.happened(dying, i, "verloren", "test");
        people.died(dying, new People.Death(500, 0, "player", VEGETA_WORLD, new BlockPos(1, 64, 2), "Fenwick", "u"));
        People saved = People.read(people.m_7176_(new CompoundTag()));
        People.Person dead = saved.get(key);
        if (dead == null || !dead.dead() || dead.death == null || !"Fenwick".equals(dead.death.by())
            || dead.history.size() != 32 || !"tot".equals(dead.history.get(31).kind()))
            wrong.add("a death is not kept over a save with its story capped at 32");
        // The first revival makes the person alive again, so the second finds them not dead and
        // must not be done; their last death record stays attached.
        People.Result first = saved.reviveRecord(key, "Fenwick", "porunga", 600);
        People.Result second = saved.reviveRecord(key, "Gast", "porunga", 600);
        People.Person back2 = saved.get(key);
        if (!first.done() || second.done() || back2.dead() || back2.revived.size() != 1
            || !SaiyanLook.DEFAULT.equals(back2.look)
            || !"belebt".equals(back2.history.get(back2.history.size() - 1).kind())
            || back2.death == null)
            wrong.add("a revival does not bring back the same person once, with look, last death and story");
        if (saved.reviveRecord("vegeta:niemand", "Fenwick", "porunga", 600).done())
            wrong.add("an unknown person is 'revived'");
        // A key containing "~" counts as a newcomer, while a key adopted from the data does not.
        if (!People.newcomer("vegeta:markt~1") || People.newcomer(key))
            wrong.add("a newcomer's key is not told apart from a person of the data");
        return wrong;
    }
}
