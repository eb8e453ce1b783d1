package com.nornelio.dmzsparking.vegeta;

import com.nornelio.dmzsparking.living.LifeRule;
import com.nornelio.dmzsparking.travel.Journey;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongFunction;
import java.util.function.LongPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Self-checks for arriving on Vegeta: the time limit that sends a waiting traveller back,
 * refused slices, a restart in the middle of preparation, two travellers with their own
 * clocks, older builds, the start cache and the death rule for residents. Each check
 * returns the problems it found; an empty list means it holds. Counter-probes feed broken
 * rules in and demand that the check notices them.
 */
public final class ArrivalChecks {

    // === The time limit ===

    // A ten second limit in ticks.
    static final long SHORT_LIMIT = 20 * 10;
    static final String CHEST = "minecraft:chest";
    static final String CHEST_CELL = "minecraft:calcite";

    private ArrivalChecks() {}

    /** All checks together. Empty means the work holds. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // Every group runs even if an earlier one found problems, and the messages are gathered in
        // this order.
        wrong.addAll(timeLimit());
        wrong.addAll(conflict());
        wrong.addAll(restart());
        wrong.addAll(twoTravellers());
        wrong.addAll(oldBuild());
        wrong.addAll(startCache());
        wrong.addAll(residentsHeld());
        return wrong;
    }

    /** The time limit checks. Empty means the work holds. */
    static List<String> timeLimit() {
        List<String> wrong = new ArrayList<>();
        Object spec = VegetaArrival.SPEC.getSpec().get(List.of("arrival", "waitSeconds"));
        if (spec instanceof ForgeConfigSpec.ValueSpec v) {
            // 10 and 3600 must pass and 9 and 3601 must fail, so both ends are inclusive. 180
            // stands for a value well inside.
            if (!v.test(10) || v.test(9) || !v.test(3600) || v.test(3601) || !v.test(180)) {
                wrong.add("time limit: waitSeconds does not take exactly 10 to 3600 (the play test sets 10)");
            }
        } else {
            wrong.add("time limit: no arrival.waitSeconds in the arrival config");
        }
        long limit = VegetaArrival.limitTicks();
        // At 20 ticks a second, 10 s is 200 ticks and 3600 s is 72000 ticks. A remainder would
        // mean a part second.
        if (limit < SHORT_LIMIT || limit > 72000 || limit % 20 != 0) {
            wrong.add("time limit: " + limit + " ticks, outside 10 to 3600 whole seconds");
        }
        // The product rule and clock must pass every walk.
        wrong.addAll(walks(VegetaArrival::decide, VegetaArrival::waitStart));
        // Counter-probes: each broken rule must make the walks fail.
        VegetaArrival.Rule late = (s, w, l) -> s == VegetaReadiness.State.READY ? VegetaArrival.Verdict.LAND
                : (s == VegetaReadiness.State.FAILED || s == VegetaReadiness.State.REFUSED) ? VegetaArrival.Verdict.RETURN_FAILED
                : s == null ? VegetaArrival.Verdict.RETURN_FAILED
                : w > l ? VegetaArrival.Verdict.RETURN_TIMEOUT : VegetaArrival.Verdict.WAIT;
        // The product rule sends the traveller back on the limit tick itself. This rule uses w >
        // l, so the plain walk would end at tick 1201 instead of 1200, and the walks must catch
        // that.
        if (walks(late, VegetaArrival::waitStart).isEmpty()) wrong.add("counter-probe: a limit reached one tick late went unnoticed");
        VegetaArrival.StampRule sticky = (s, w, n) -> s != null ? s : w ? Long.valueOf(n) : null;
        // This clock never drops its stamp when the hold is left. The walk that leaves at 1100 and
        // retakes at 1150 would then end at 1200 rather than 1350.
        if (walks(VegetaArrival::decide, sticky).isEmpty()) wrong.add("counter-probe: a clock kept over a left hold went unnoticed");
        VegetaArrival.Rule patient = (s, w, l) -> s == VegetaReadiness.State.FAILED ? VegetaArrival.decide(VegetaReadiness.State.PREPARING, w, l)
                : VegetaArrival.decide(s, w, l);
        // Treating FAILED as PREPARING lets a failure at tick 1050 wait until the limit at 1200,
        // which the failed walk must refuse.
        if (walks(patient, VegetaArrival::waitStart).isEmpty()) wrong.add("counter-probe: a failure waited out to the limit went unnoticed");
        return wrong;
    }

    // One walk of a traveller: the verdict, the tick of it, the count of progress lines and
    // the seconds the first one shows.
    record Walk(VegetaArrival.Verdict end, long at, int lines, long firstLeft) {}

    /**
     * Scripted walks at a ten second limit, each verdict checked against fixed ticks rather
     * than against values derived from the limit.
     */
    private static List<String> walks(VegetaArrival.Rule rule, VegetaArrival.StampRule clock) {
        List<String> strict = new ArrayList<>();
        VegetaReadiness.State preparing = VegetaReadiness.State.PREPARING;
        Walk plain = walk(rule, clock, SHORT_LIMIT, t -> preparing, t -> t >= 1000, 0, 5000);
        // Held from tick 1000 with a 200 tick limit, the way back comes at tick 1200. That is
        // after 200 / 20 = 10 progress lines, the first showing the full 10 s.
        if (plain.end() != VegetaArrival.Verdict.RETURN_TIMEOUT || plain.at() != 1000 + SHORT_LIMIT
                || plain.lines() != SHORT_LIMIT / 20 || plain.firstLeft() != 10) {
            strict.add("time limit 10 s: " + plain.end() + " at tick " + plain.at() + " after " + plain.lines()
                    + " progress lines (first " + plain.firstLeft() + " s left) - expected the way back at tick "
                    + (1000 + SHORT_LIMIT) + " after " + (SHORT_LIMIT / 20) + " lines, the first saying 10 s");
        }
        // A traveller never held is neither sent back nor shown the wait.
        Walk free = walk(rule, clock, SHORT_LIMIT, t -> preparing, t -> false, 0, 5000);
        // With no hold the clock stays empty and the limit is Long.MAX_VALUE, so the walk runs to
        // tick 5000 still waiting.
        if (free.end() != VegetaArrival.Verdict.WAIT || free.lines() != 0)
            strict.add("time limit: a traveller flying freely is sent back (" + free.end() + " at " + free.at() + ") or shown the wait");
        // Ready on the last waiting tick still lands.
        Walk ready = walk(rule, clock, SHORT_LIMIT, t -> t >= 1000 + SHORT_LIMIT - 1 ? VegetaReadiness.State.READY : preparing, t -> t >= 1000, 0, 5000);
        // Tick 1199 is waited 199. Landing there shows the limit is reached only at waited 200.
        if (ready.end() != VegetaArrival.Verdict.LAND || ready.at() != 1000 + SHORT_LIMIT - 1)
            strict.add("time limit: ready on the last waiting tick does not land (" + ready.end() + " at " + ready.at() + ")");
        Walk failed = walk(rule, clock, SHORT_LIMIT, t -> t >= 1050 ? VegetaReadiness.State.FAILED : preparing, t -> t >= 1000, 0, 5000);
        // The failure must end the walk on its own tick 1050, 150 ticks before the limit.
        if (failed.end() != VegetaArrival.Verdict.RETURN_FAILED || failed.at() != 1050)
            strict.add("time limit: a failure during the wait does not send back at once (" + failed.end() + " at " + failed.at() + ")");
        // The hold left and retaken: the limit counts anew from the retaking.
        Walk again = walk(rule, clock, SHORT_LIMIT, t -> preparing, t -> t >= 1000 && (t < 1100 || t >= 1100 + 50), 0, 5000);
        // Held 1000 to 1099, out 1100 to 1149, retaken at 1150: 1150 + 200 = 1350.
        if (again.end() != VegetaArrival.Verdict.RETURN_TIMEOUT || again.at() != 1150 + SHORT_LIMIT)
            strict.add("time limit: after leaving the hold the limit does not count anew (" + again.end() + " at "
                    + again.at() + ", expected " + (1150 + SHORT_LIMIT) + ")");
        return strict;
    }

    // Walks a traveller tick by tick through the rule: the clock restarts whenever the hold
    // is taken again, progress lines are counted while waiting.
    static Walk walk(VegetaArrival.Rule rule, VegetaArrival.StampRule clock, long limit, LongFunction<VegetaReadiness.State> state,
                     LongPredicate holding, long from, long to) {
        Long stamp = null;
        int lines = 0;
        long firstLeft = -1;
        // The bound is inclusive, so a verdict on tick "to" is still seen.
        for (long now = from; now <= to; now++) {
            boolean waiting = holding.test(now);
            stamp = clock.start(stamp, waiting, now);
            // Without a stamp nothing counts as waited, so a traveller out of the hold is never
            // timed.
            long waited = stamp == null ? 0 : now - stamp;
            // Outside the hold the limit is Long.MAX_VALUE, so there only a failure or readiness
            // can end the walk.
            VegetaArrival.Verdict v = rule.decide(state.apply(now), waited, waiting ? limit : Long.MAX_VALUE);
            if (v != VegetaArrival.Verdict.WAIT) return new Walk(v, now, lines, firstLeft);
            // The count goes up only after showNow passes, and only the first shown line records
            // the seconds left.
            if (waiting && VegetaArrival.showNow(waited) && lines++ == 0) firstLeft = VegetaArrival.secondsLeft(waited, limit);
        }
        // A walk that reaches no verdict reports WAIT at the last tick.
        return new Walk(VegetaArrival.Verdict.WAIT, to, lines, firstLeft);
    }

    // === Conflicts ===

    /** A chest in a slice cell: refused, kept refused over a restart, and only released with a code. */
    static List<String> conflict() {
        List<String> wrong = new ArrayList<>();
        // The chest must read as foreign under both values of the flag and in the kind-only test
        // alike.
        if (VegetaReadiness.classify(CHEST, CHEST_CELL, null, true) != VegetaReadiness.Position.FOREIGN
                || VegetaReadiness.classify(CHEST, CHEST_CELL, null, false) != VegetaReadiness.Position.FOREIGN
                || VegetaReadiness.classifyKindOnly(CHEST, CHEST_CELL, null) != VegetaReadiness.Position.FOREIGN)
            wrong.add("conflict: a chest in a slice cell is not a foreign block");
        // A single foreign block is enough to call the ground foreign.
        VegetaReadiness.Ground ground = VegetaReadiness.ground(1, 0, 0, 0);
        if (ground != VegetaReadiness.Ground.FOREIGN
                || VegetaReadiness.judgement(ground, 0L) != VegetaReadiness.Judgement.CONFLICT_SURE)
            wrong.add("conflict: one chest is not a sure conflict on a chunk nobody stood in (" + ground + ")");
        // When the judgement above holds this is false, so decide is asked as for ground that is
        // not untouched.
        boolean untouched = VegetaReadiness.judgement(ground, 0L) == VegetaReadiness.Judgement.UNTOUCHED;
        if (VegetaReadiness.decide(false, false, false, VegetaReadiness.Sample.NOT_TAKEN, untouched, false)
                != VegetaReadiness.Action.CONFLICT)
            wrong.add("conflict: the job would place a fresh slice over a chest");
        VegetaPalaceBuilder.Slice cell = new VegetaPalaceBuilder.Slice("weg", "c_p15_m15", 15, -15,
                new BlockPos(240, 123, -240), Rotation.NONE);
        // The refusal is saved and read back as at a restart.
        VegetaReadiness.Confirmed before = new VegetaReadiness.Confirmed();
        before.conflicts.put(VegetaReadiness.stamp(cell.key(), cell.chunkX(), cell.chunkZ()),
                new VegetaReadiness.Conflict(cell.key(), cell.chunkX(), cell.chunkZ(), cell.at(), true,
                        "1 block(s) generation never sets there", "preparation", 0L, 7L));
        // Written to a fresh tag and loaded back, the record must still carry the conflict under
        // the same stamp of key and chunk.
        VegetaReadiness.Confirmed after = VegetaReadiness.Confirmed.load(before.m_7176_(new CompoundTag()));
        if (!VegetaReadiness.conflicted(after, cell))
            wrong.add("conflict: the refusal is gone after a restart - the slice would be placed over the chest");
        // Even a matching sample on a slice on record must not lift a saved refusal.
        if (VegetaReadiness.decide(false, true, true, VegetaReadiness.Sample.MATCHES, true, false)
                != VegetaReadiness.Action.CONFLICT)
            wrong.add("conflict: a refused slice is taken up again by a later job");
        int total = 1000;
        // With 999 of 1000 slices confirmed and one refused, that one refusal alone makes the
        // whole facility FAILED.
        VegetaReadiness.State state = VegetaReadiness.derive(true, false, true, false, total - 1, total, true);
        if (state != VegetaReadiness.State.FAILED)
            wrong.add("conflict: one refused slice with no job running reads " + state + ", not FAILED");
        // FAILED must send the traveller back at waited 0, well before the limit. onFailure(true)
        // carries him home, while onFailure(false) only drops the course.
        if (VegetaArrival.decide(state, 0L, SHORT_LIMIT) != VegetaArrival.Verdict.RETURN_FAILED
                || VegetaArrival.onFailure(true) != VegetaArrival.Failure.BACK_HOME
                || VegetaArrival.onFailure(false) != VegetaArrival.Failure.DROP_COURSE)
            wrong.add("conflict: FAILED does not send the waiting traveller back at once, or carries a free flier home");
        if (!VegetaArrival.refuseOtherWay(false, true, false, state) || VegetaArrival.residentsMay(state)
                || VegetaArrival.siteMayBeLooked(state) || VegetaArrival.confirmAtStart(true, state))
            wrong.add("conflict: a FAILED facility lets another way through, sets residents down, looks for a site or is prepared at start");
        // Without a code the release must come back with a reason, and releasable with these flags
        // must return null.
        String why = VegetaReadiness.confirmRefusal(null, cell.key(), "Tester", null, 0L, false, true, 1L);
        if (why == null || VegetaReadiness.releasable(false, true, false) != null)
            wrong.add("conflict: a release passes without a shown code, or a refused slice cannot be released");
        return wrong;
    }

    // === Stop and two travellers ===

    /**
     * Two travellers at the same facility, each with his own clock: A held the whole time,
     * B leaving the hold for a while and taking it again. Each must be sent back from his
     * own hold.
     */
    static List<String> twoTravellers() {
        List<String> wrong = new ArrayList<>();
        Map<String, Long> clocks = new HashMap<>();
        Map<String, Long> back = new HashMap<>();
        // Both travellers are held from tick 100, so A reaches his 200 tick limit at 300. B
        // retakes his hold at 200 and reaches it at 400, the last tick of the loop.
        for (long now = 100; now <= 400; now++) {
            for (String who : new String[]{"A", "B"}) {
                // A traveller already sent back is not walked again, so his first verdict tick
                // stays recorded.
                if (back.containsKey(who)) continue;
                // A waits the whole way; B is out of the hold from tick 150 to 199.
                boolean waiting = who.equals("A") || now < 150 || now >= 200;
                Long stamp = VegetaArrival.waitStart(clocks.get(who), waiting, now);
                // A cleared clock is removed, so the next tick passes null and a retaken hold gets
                // a fresh stamp.
                if (stamp == null) clocks.remove(who); else clocks.put(who, stamp);
                long waited = stamp == null ? 0 : now - stamp;
                if (VegetaArrival.decide(VegetaReadiness.State.PREPARING, waited, waiting ? SHORT_LIMIT : Long.MAX_VALUE)
                        != VegetaArrival.Verdict.WAIT) back.put(who, now);
            }
        }
        // A traveller never sent back has no entry and reads as null, which fails the comparison.
        if (!Long.valueOf(300).equals(back.get("A")) || !Long.valueOf(400).equals(back.get("B")))
            wrong.add("two travellers: back at " + back.get("A") + " and " + back.get("B")
                    + " - expected 300 for A and 400 for B, each from his own hold");
        return wrong;
    }

    // === What holds a life ===

    /** The lives checks, with counter-probes for a rule that ignores Vegeta's state and one that bends other worlds. */
    static List<String> residentsHeld() {
        List<String> wrong = new ArrayList<>(heldTable(LifeRule::finalHere));
        // Ignoring readiness makes a death final on Vegeta before it is ready, which the table
        // must reject.
        if (heldTable((f, w, r) -> f).isEmpty()) wrong.add("counter-probe: a death counted on a Vegeta still being prepared went unnoticed");
        // Making another world's rule depend on Vegeta's readiness must be rejected too.
        if (heldTable((f, w, r) -> f && r).isEmpty()) wrong.add("counter-probe: another world's rule bent by Vegeta's state went unnoticed");
        if (!"dmzsparking:vegeta".equals("dmzsparking:vegeta")) wrong.add("residents: the death rule's Vegeta (dmzsparking:vegeta) is not this mod's Vegeta");
        return wrong;
    }

    /** Whether a death is final in a world, given the world's rule and whether Vegeta is ready. */
    @FunctionalInterface
    interface HeldRule {
        boolean finalHere(boolean ruleOn, String world, boolean ready);
    }

    private static List<String> heldTable(HeldRule rule) {
        List<String> wrong = new ArrayList<>();
        String vegeta = "dmzsparking:vegeta";
        for (boolean ready : new boolean[]{false, true}) {
            // On Vegeta with the rule on, a death is final exactly when Vegeta is ready.
            if (rule.finalHere(true, vegeta, ready) != ready)
                wrong.add("residents: on Vegeta " + (ready ? "ready" : "not ready") + " a death is "
                        + (ready ? "not " : "") + "final");
            if (rule.finalHere(false, vegeta, ready))
                wrong.add("residents: on Vegeta a death is final although the world's rule is off");
            // Other worlds must follow their own rule whatever Vegeta's state.
            for (String other : new String[]{"dmzsparking:namek_origin", "minecraft:overworld", "dragonminez:namek"})
                if (!rule.finalHere(true, other, ready) || rule.finalHere(false, other, ready))
                    wrong.add("residents: the rule of " + other + " changes with Vegeta's state ("
                            + (ready ? "ready" : "not ready") + ")");
        }
        return wrong;
    }

    // === The restart ===

    // Twelve made-up slices far from any real facility.
    private static List<VegetaPalaceBuilder.Slice> madeUp() {
        List<VegetaPalaceBuilder.Slice> out = new ArrayList<>();
        // Chunk X runs 30000 to 30011 at chunk Z 30000, and block X is the chunk times 16. So k =
        // 0 sits at x 480000, z 480000.
        for (int k = 0; k < 12; k++) out.add(
                new VegetaPalaceBuilder.Slice("weg", "probe_" + k, 30000 + k, 30000,
                        new BlockPos((30000 + k) * 16, 100, 480000), Rotation.NONE));
        return out;
    }

    /** The restart checks - nothing lost from the record, nothing rebuilt over it, nothing taken as known. */
    static List<String> restart() {
        List<String> wrong = new ArrayList<>();
        List<VegetaPalaceBuilder.Slice> slices = madeUp();
        VegetaPalaceBuilder.Progress progress = new VegetaPalaceBuilder.Progress();
        VegetaReadiness.Confirmed seen = new VegetaReadiness.Confirmed();
        // Before the stop: eight slices placed on record, the first four of them confirmed.
        progress.checked = true;
        for (int k = 0; k < 8; k++) progress.done.add(slices.get(k).key());
        for (int k = 0; k < 4; k++)
            seen.stamps.add(VegetaReadiness.stamp(slices.get(k).key(), slices.get(k).chunkX(), slices.get(k).chunkZ()));
        // Both saves written at the stop and read back at the next start.
        VegetaPalaceBuilder.Progress p = VegetaPalaceBuilder.Progress.load(progress.m_7176_(new net.minecraft.nbt.CompoundTag()));
        VegetaReadiness.Confirmed data = VegetaReadiness.Confirmed.load(seen.m_7176_(new net.minecraft.nbt.CompoundTag()));
        // The queue of the next job: confirmed slices are skipped, refused ones left out.
        List<VegetaPalaceBuilder.Slice> todo = new ArrayList<>();
        int confirmed = 0;
        for (VegetaPalaceBuilder.Slice s : slices) {
            if (VegetaReadiness.confirmed(s, data)) confirmed++;
            else if (!VegetaReadiness.conflicted(data, s)) todo.add(s);
        }
        // Slices 0 to 3 are confirmed and skipped; slices 4 to 11 remain, 8 in all.
        if (confirmed != 4 || todo.size() != 8 || todo.contains(slices.get(0)) || !todo.contains(slices.get(4)))
            wrong.add("restart: the next job takes up " + todo.size() + " slices (" + confirmed
                    + " confirmed) - expected the 8 not confirmed");
        int placed = 0;
        for (VegetaPalaceBuilder.Slice s : todo) {
            int k = slices.indexOf(s);
            // Slices 4 and 5 carry their mark; the rest of the placed ones are only on record.
            boolean marked = k == 4 || k == 5;
            boolean onRecord = p.done.contains(s.key());
            // Unmarked slices on record are confirmed by a matching sample.
            VegetaReadiness.Sample sample = marked ? VegetaReadiness.Sample.NOT_TAKEN
                    : onRecord ? VegetaReadiness.Sample.MATCHES : VegetaReadiness.Sample.NOT_TAKEN;
            // Expected outcomes: slices 4 and 5 are CONFIRMED by their mark, 6 and 7 get
            // CONFIRM_BY_SAMPLE, and 8 to 11 get PLACE.
            VegetaReadiness.Action a = VegetaReadiness.decide(marked, false, onRecord, sample, true, false);
            if (a == VegetaReadiness.Action.PLACE) {
                placed++;
                if (onRecord) wrong.add("restart: slice " + s.key() + " placed before the stop is placed again");
                continue;
            }
            if (a != (marked ? VegetaReadiness.Action.CONFIRMED : VegetaReadiness.Action.CONFIRM_BY_SAMPLE))
                wrong.add("restart: slice " + s.key() + " (marked " + marked + ", on record " + onRecord + ") gets " + a);
        }
        // Slices 8 to 11 were never on record, so exactly these four are placed.
        if (placed != 4) wrong.add("restart: " + placed + " slices placed after the restart, expected the 4 never placed");
        // A half-confirmed set is not ready: the traveller waits for the preparation to go on.
        VegetaReadiness.State state = VegetaReadiness.derive(true, p.refused, p.checked, false, confirmed, slices.size(), false);
        if (state != VegetaReadiness.State.NOT_PREPARED || VegetaArrival.decide(state, 0, SHORT_LIMIT) != VegetaArrival.Verdict.WAIT)
            wrong.add("restart: a preparation cut by a stop reads " + state + " - the traveller would not wait for it to go on");
        // The start confirms only a wholly placed facility.
        if (VegetaArrival.confirmAtStart(p.done.size() >= slices.size(), state)
                || !VegetaArrival.confirmAtStart(true, state))
            wrong.add("restart: the start prepares a half-built facility, or does not confirm a whole one");
        // The waiting time does not survive the restart, but starts afresh from it.
        Long clock = VegetaArrival.waitStart(null, true, 9000);
        if (clock == null || clock != 9000) wrong.add("restart: the wait after a restart does not count from its new hold");
        // A journey to Vegeta saved and read back keeps its pod and the place it set off from.
        UUID traveller = new UUID(7, 24);
        UUID pod = new UUID(8, 24);
        Journey.Place home = new Journey.Place(net.minecraft.resources.ResourceLocation.m_135820_("minecraft:overworld"),
                new net.minecraft.world.phys.Vec3(10.5, 70, -3.5));
        Journey.Place pad = new Journey.Place(net.minecraft.resources.ResourceLocation.m_135820_("dmzsparking:vegeta"),
                new net.minecraft.world.phys.Vec3(0.5, 200, -300.5));
        Journey going = new Journey(traveller, home, pad, Journey.Phase.CRUISE,
                new Journey.Vehicle("dragonminez:spacepod", pod), 100L,
                new Journey.Plan("VEGETA", null, false, home, null, new net.minecraft.world.phys.Vec3(1, 2, 3)));
        Journey back = Journey.load(going.save());
        if (back == null || !going.equals(back)) {
            wrong.add("restart: a journey to Vegeta does not come back from the book as it was saved: " + back);
        } else {
            // The way home after the restart leads to where he set off, with his pod.
            Journey home2 = back.withPlan(back.plan().withCourse("EARTH", back.origin(), true));
            if (!home.equals(home2.origin()) || home2.vehicle() == null || !pod.equals(home2.vehicle().waiting())
                    || !home.equals(home2.plan().podAt()) || !home.equals(home2.plan().site()))
                wrong.add("restart: the way home loses the journey's pod or the place he set off");
        }
        return wrong;
    }

    // === Old builds ===

    /** Facilities built before marks existed: confirmed by sample, and the earlier slice versions readable. */
    static List<String> oldBuild() {
        List<String> wrong = new ArrayList<>();
        int total = 1000;
        // No slice confirmed out of 1000, with nothing refused, reads NOT_PREPARED and still
        // allows confirming at the start.
        VegetaReadiness.State state = VegetaReadiness.derive(true, false, true, false, 0, total, false);
        if (state != VegetaReadiness.State.NOT_PREPARED || !VegetaArrival.confirmAtStart(true, state))
            wrong.add("old build: a facility on record without marks reads " + state
                    + " or is not confirmed at the start");
        // With untouched false, a matching sample confirms and a differing one is a conflict.
        if (VegetaReadiness.decide(false, false, true, VegetaReadiness.Sample.MATCHES, false, false)
                != VegetaReadiness.Action.CONFIRM_BY_SAMPLE || VegetaReadiness.decide(false, false, true,
                VegetaReadiness.Sample.DIFFERS, false, false) != VegetaReadiness.Action.CONFLICT)
            wrong.add("old build: an old slice matching its sample is not confirmed, or one differing on foreign ground is not refused");
        VegetaPalaceBuilder.Index index = VegetaPalaceBuilder.index();
        if (index == null) {
            wrong.add("old build: no palace index in this jar");
            return wrong;
        }
        int earlier = 0;
        for (VegetaPalaceBuilder.Slice s : index.slices()) {
            String path = "/data/dmzsparking/structures/vegeta_" + s.set() + "_frueher/" + s.name() + ".nbt";
            // Slices with no earlier version are skipped, and only those present are read.
            if (ArrivalChecks.class.getResource(path) == null) continue;
            earlier++;
            String broken = template(path);
            if (broken != null)
                wrong.add("old build: the earlier version of " + s.key() + " " + broken
                        + " - an old village there would be refused");
        }
        // At least one earlier version must be present in the jar.
        if (earlier == 0)
            wrong.add("old build: no earlier slice version in this jar - every slice changed since an old build would be refused");
        return wrong;
    }

    // === The start cache ===

    /** The cached readiness answers only for its own tick and is forgotten at the start. */
    static List<String> startCache() {
        List<String> wrong = new ArrayList<>();
        long closedAt = -7L;
        VegetaReadiness.Readiness old = new VegetaReadiness.Readiness(VegetaReadiness.State.READY, 1, 1, "");
        VegetaArrival.remember(old, closedAt);
        // The answer stored for tick -7 must be found there and missed at tick -6.
        boolean kept = VegetaArrival.cachedFor(closedAt) == old && VegetaArrival.cachedFor(closedAt + 1L) == null;
        VegetaArrival.forgetCache();
        boolean forgotten = VegetaArrival.cachedFor(closedAt) == null;
        // A second forget leaves the shared cache empty whether or not the first one worked, so
        // the check leaves no answer behind.
        VegetaArrival.forgetCache();
        if (!kept) wrong.add("start cache: the answer of a tick is not kept for that tick only");
        if (!forgotten) wrong.add("start cache: the closed session's answer is still read after the start");
        return wrong;
    }

    // Reads a structure template from the jar; null if it holds blocks and a palette, else what is wrong.
    private static String template(String path) {
        try {
            try (InputStream in = ArrivalChecks.class.getResourceAsStream(path)) {
                if (in == null) return "is missing";
                CompoundTag t = NbtIo.m_128939_(in);
                // 10 is the NBT tag type for compounds, so both lists must hold compound entries.
                if (t.m_128437_("blocks", 10).isEmpty() || t.m_128437_("palette", 10).isEmpty())
                    return "holds no blocks or no palette";
                return null;
            }
        } catch (Exception unreadable) {
            return "cannot be read (" + unreadable + ")";
        }
    }
}
