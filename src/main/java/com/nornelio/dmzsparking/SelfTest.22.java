package com.nornelio.dmzsparking;
import com.dragonminez.common.quest.Difficulty;
import com.nornelio.dmzsparking.arena.ArenaProtection;
import com.nornelio.dmzsparking.arena.TournamentHostGuard;
import com.nornelio.dmzsparking.arena.v2.CombatSnapshot;
import com.nornelio.dmzsparking.arena.v2.Fighters;
import com.nornelio.dmzsparking.arena.v2.FullPower;
import com.nornelio.dmzsparking.arena.v2.Guard;
import com.nornelio.dmzsparking.arena.v2.Match;
import com.nornelio.dmzsparking.arena.v2.MatchId;
import com.nornelio.dmzsparking.arena.v2.Queue;
import com.nornelio.dmzsparking.arena.v2.Ring;
import com.nornelio.dmzsparking.arena.v2.Rules;
import com.nornelio.dmzsparking.arena.v2.Strength;
import com.nornelio.dmzsparking.arena.v2.TenkaichiRoster;
import com.nornelio.dmzsparking.arena.v2.net.ActionC2SPacket;
import com.nornelio.dmzsparking.arena.v2.net.OpenS2CPacket;
import com.nornelio.dmzsparking.arena.v2.net.StatusS2CPacket;
import com.nornelio.dmzsparking.arena.v2.tournament.TournamentView;
import com.nornelio.dmzsparking.travel.PodGuard;
import com.nornelio.dmzsparking.travel.TravelPod;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

/**
 * Checks that print which parts of the setup are broken.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SelfTest {

    /**
     * The travel pod guard: the verdicts for holders and strangers at various
     * distances, and the clock nudge that brings a pod's clock back to real time
     * by at most one step per tick.
     */
    static boolean travelGuardHolds() {
        // With wave = 9.9 the squared distance 98.01 must pass, and six waves (59.4) must still
        // fit inside the 64-block limit that 4096 = 64 * 64 marks.
        double wave = 9.9;
        // the verdicts: a holder is always held, a stranger passes only within range
        if (PodGuard.judge(true, 0.0) != PodGuard.Verdict.HOLD
                || PodGuard.judge(true, 272_484.0) != PodGuard.Verdict.HOLD
                || PodGuard.judge(false, 4096.0) != PodGuard.Verdict.PASS
                || PodGuard.judge(false, 4108.8099999999995) != PodGuard.Verdict.REFUSE
                || PodGuard.judge(false, 4083.21) != PodGuard.Verdict.PASS
                || PodGuard.judge(false, 272_484.0) != PodGuard.Verdict.REFUSE
                || PodGuard.judge(false, wave * wave) != PodGuard.Verdict.PASS
                || 64.0 < 6.0 * wave
                || !PodGuard.keepsOwn(51.0 * 51.0) || PodGuard.keepsOwn(272_484.0)
                || TravelPod.clockNudge(100, 90, 10) != 1
                || TravelPod.clockNudge(90, 100, 10) != -1
                || TravelPod.clockNudge(100, 96, 10) != 0
                || TravelPod.clockNudge(100, 90, 11) != 0) {
            // A stranger passes at 63.9 squared (4083.21) and at exactly 64 squared (4096), and is
            // refused at 64.1 squared (about 4108.81), so the limit is inclusive.
            return false;
        }
        // clock: never more than one step per tick, and it ends close to real time
        long start = 0;
        // The pod clock starts 50 ahead of real time and is nudged once per tick for 1000 ticks;
        // no single nudge may exceed one step.
        for (int tick = 0; tick < 1_000; tick++) {
            // Each nudge moves start by its sign, and a higher start lowers the effective time by
            // the same amount.
            long effective = tick - start + 50;
            int move = TravelPod.clockNudge(effective, tick, tick);
            if (Math.abs(move) > 1) {
                return false;
            }
            start += move;
        }
        // This reduces to 50 - start, so start must have climbed to between 46 and 54 for the lag
        // to be at most 4.
        long lag = (1_000 - start + 50) - 1_000;
        return Math.abs(lag) <= 4 && start <= 100;
    }

    /**
     * Both prefixes are five characters wide so the labels after them line up.
     */
    private static String phrase(boolean fine, String whatKind) {
        return (fine ? "yes  " : "NO   ") + whatKind;
    }

    /**
     * Queue order, protection polarity, ring ownership and the exact wire of both
     * packets.
     */
    private static void verifyArenaV2() {
        // Every failed check is collected and logged at the end, so one run reports all problems
        // instead of stopping at the first.
        List<String> broken = new ArrayList<>();
        Queue queue = new Queue();
        UUID hostA = UUID.randomUUID();
        UUID guestA = UUID.randomUUID();
        UUID solo = UUID.randomUUID();

        // The lobby is opened with 1 and the PvE request with 3, so the lobby stands first in line
        // and the PvE request second.
        if (!queue.openPvp(hostA, 1L).ok()) {
            broken.add("a fresh host could not open a lobby");
        }
        if (queue.openPvp(hostA, 2L).ok()) {
            broken.add("one player opened two lobbies");
        }
        if (!queue.enqueuePve(solo, "saga_yamcha", Strength.MATCHED,
                Difficulty.NORMAL, 3L).ok()) {
            broken.add("a PvE request behind an open lobby was refused");
        }
        // The open lobby is not startable, the PvE request is - so the PvE one is
        // taken over the older lobby, and it stands second.
        Queue.Entry ready = queue.nextStartable();
        if (ready == null || !ready.owner().equals(solo)
                || ready.kind() != Match.Kind.PVE_1V1) {
            broken.add("the oldest STARTABLE entry should be the PvE one, not "
                    + (ready == null ? "nothing" : ready.kind()));
        }
        if (queue.position(solo) != 2) {
            broken.add("the PvE entry stands second in line, not " + queue.position(solo));
        }
        // Removing the PvE entry leaves the lobby as the only entry, which the isEmpty check after
        // the host leaves relies on.
        queue.remove(ready);

        // Setting ready and setting ready again must leave it set, not toggle it.
        if (queue.setReady(hostA, true).ok()) {
            broken.add("a host readied with nobody to fight");
        }
        if (!queue.join(guestA, queue.of(hostA).id()).ok()) {
            broken.add("a guest could not join an open lobby");
        }
        if (queue.join(solo, queue.of(hostA).id()).ok()) {
            broken.add("a third player joined a full lobby");
        }
        queue.setReady(hostA, true);
        // The second call with the same value checks that the flag is set and not toggled.
        queue.setReady(hostA, true);
        if (!queue.of(hostA).hostReady()) {
            broken.add("SET_READY(true) twice left the host unready - that is a toggle");
        }
        if (queue.nextStartable() != null) {
            broken.add("one ready flag was enough to start a PvP fight");
        }
        // Only after the guest is also ready may the lobby become startable.
        queue.setReady(guestA, true);
        if (queue.nextStartable() == null) {
            broken.add("both ready and the lobby did not become startable");
        }

        // A withdrawing guest reopens the lobby and clears the ready flags.
        queue.leave(guestA);
        Queue.Entry reopened = queue.of(hostA);
        if (reopened == null || reopened.guest() != null || reopened.hostReady()) {
            broken.add("a guest leaving did not reopen the lobby with flags cleared");
        }

        // KICK is the host evicting, nobody else - same reopening rule as a withdrawal.
        if (queue.kick(hostA).ok()) {
            broken.add("kicking an empty seat succeeded");
        }
        // reopened is the same entry object, so the guest check after the kick reads the state the
        // kick left behind.
        queue.join(guestA, reopened.id());
        if (!queue.kick(hostA).ok() || reopened.guest() != null) {
            broken.add("the host could not remove his guest");
        }
        if (queue.kick(guestA).ok()) {
            broken.add("a guest kicked somebody");
        }

        // The host leaving closes the lobby and drops the guest too.
        queue.join(guestA, reopened.id());
        // The guest is seated again first, so the host's leaving has to drop him as well.
        queue.leave(hostA);
        if (queue.of(hostA) != null || queue.of(guestA) != null || !queue.isEmpty()) {
            broken.add("the host left and the lobby survived him");
        }
        if (queue.setReady(guestA, true).ok()) {
            broken.add("a player readied in a lobby that is gone");
        }

        // Two holders of one ring, both sides of ownership.
        Ring ring = new Ring(Level.f_46428_, new BlockPos(0, 64, 0),
                new BlockPos(0, 65, 0), new BlockPos(-9, 65, -9), new BlockPos(9, 65, 9),
                new AABB(-100, 35, -100, 100, 145, 100));
        // The grounds box spans -100 to 100 on x and z and 35 to 145 on y, so (90, 70, 0) lies
        // inside it while x = 101 and y = 146 lie just outside.
        MatchId idA = MatchId.fresh();
        MatchId idB = MatchId.fresh();
        if (!ring.claim(idA) || ring.claim(idB)) {
            broken.add("a second match claimed a held ring");
        }
        if (ring.free(idB) || !ring.free(idA) || !ring.isFree()) {
            broken.add("a ring was freed by a match that did not hold it");
        }

        // A spot over the lawn but inside the arena grounds is not fleeing.
        Vec3 lawn = new Vec3(90, 70, 0);
        if (Rules.fled(ring, lawn)) {
            broken.add("a spot inside the arena grounds counted as fleeing");
        }
        // Being over the lawn or below the floor only counts on the ground.
        if (Rules.groundOut(false, 65, 65, true)) {
            broken.add("a fighter in the air over the lawn was ringed out");
        }
        if (!Rules.groundOut(true, 65, 65, true)) {
            broken.add("a fighter standing on the lawn was not ringed out");
        }
        if (Rules.groundOut(true, 65, 65, false)) {
            broken.add("a fighter standing on the ring was ringed out");
        }
        // Together these cases require that nothing rings out while the first flag is false. With
        // it true, either the last flag or 60 lying below 65 rings out.
        if (!Rules.groundOut(true, 60, 65, false) || Rules.groundOut(false, 60, 65, false)) {
            broken.add("below the floor counts only on the ground");
        }
        // Leaving the arena grounds sideways or upwards counts as fleeing.
        if (!Rules.fled(ring, new Vec3(101, 70, 0))
                || !Rules.fled(ring, new Vec3(0, 146, 0))) {
            broken.add("outside the arena grounds did not count as fleeing");
        }

        // --- full-power availability: an unknown full power must stay unknown, and a
        // change in form or release must count as a change.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // The host snapshot carries a known full power of 16,000,000. The guest's -1 means none is
        // known.
        CombatSnapshot heldBy = new CombatSnapshot(hostA, "Rivet", 42,
                "race.dragonminez.saiyan.form.godforms.supersaiyangod", "", 80,
                1_234_567L, 1200.5, 310.25, 48.0, 61.5, 72.75, 16_000_000L,
                "race.dragonminez.saiyan.form.godforms.supersaiyanblue",
                "race.dragonminez.stack.form.godkienhancement.kaioken");
        CombatSnapshot heldByGuest = new CombatSnapshot(guestA, "Test", 17, "",
                "race.dragonminez.stack.form.godkienhancement.kaioken", 55, 98_765L,
                640.0, 120.0, 21.0, 30.0, 33.0, -1L, "", "");
        StatusS2CPacket.LobbyRow row = new StatusS2CPacket.LobbyRow(reopened.id(), heldBy,
                heldByGuest, true, false);
        StatusS2CPacket.LobbyRow emptySeat = new StatusS2CPacket.LobbyRow(UUID.randomUUID(),
                new CombatSnapshot(solo, "Solo", 3, "", "", 100, 4L, 20.0,
                        0.0, 1.0, 1.0, 1.0, 4L, "", ""),
                CombatSnapshot.NOBODY, false, true);
        // The empty seat is built from CombatSnapshot.NOBODY and must report no guest and a null
        // guest id.
        if (row.hasGuest() == emptySeat.hasGuest() || emptySeat.guestId() != null) {
            broken.add("LobbyRow does not tell an empty seat from a taken one");
        }
        // Drift below one percent of PL must NOT withdraw a ready; a form switch must.
        CombatSnapshot jitter = new CombatSnapshot(hostA, "Rivet", 42, heldBy.formKey(), "", 80,
                1_246_000L, 1210.0, 312.0, 48.5, 62.0, 73.0, -1L, "", "");
        CombatSnapshot transformed = new CombatSnapshot(hostA, "Rivet", 42,
                "race.dragonminez.saiyan.form.godforms.supersaiyanblue", "", 80,
                16_000_000L, 1200.5, 310.25, 48.0, 61.5, 72.75, -1L, "", "");
        CombatSnapshot releasedTo100 = new CombatSnapshot(hostA, "Rivet", 42, heldBy.formKey(),
                "", 100, 1_234_567L, 1200.5, 310.25, 48.0, 61.5, 72.75, -1L, "", "");
        // Applying an UNAVAILABLE result must not overwrite the full power the snapshot already
        // carries.
        if (!heldBy.hasFullPower() || heldByGuest.hasFullPower()
                || heldBy.withFullPower(FullPower.Result.UNAVAILABLE).fullPower() != 16_000_000L) {
            broken.add("full power does not travel with the snapshot as it should");
        }

        // --- the snapshot caches are keyed by UUID, so both deletion paths are
        // exercised here. And forgetting one player must not touch another.
        FullPower.Result stale = new FullPower.Result(16_000_000L, "old", "");
        Queue cacheQueue = new Queue();
        UUID keeper = UUID.randomUUID();
        UUID leaver = UUID.randomUUID();
        UUID ghost = UUID.randomUUID();
        Guard.plantFullPower(keeper, stale);
        Guard.plantFullPower(leaver, stale);
        Guard.plantFullPower(ghost, stale);
        // Only ghost is forgotten, and keeper's cache entry must survive it.
        Guard.forgetSnapshots(ghost);
        if (Guard.cachesKnow(ghost) || !Guard.cachesKnow(keeper)) {
            broken.add("forgetting the kicked guest touched the wrong player");
        }
        cacheQueue.openPvp(keeper, 1L);               // a host waiting for challengers
        // leaver was planted but never joined cacheQueue, so pruning must drop him while keeper,
        // who hosts a lobby, stays.
        Guard.pruneSnapshotCaches(cacheQueue);
        if (Guard.cachesKnow(leaver) || !Guard.cachesKnow(keeper)) {
            broken.add("pruning kept a player who left, or dropped one still in a lobby");
        }
        // a guest who leaves a ready lobby must not leave his full power behind

        final UUID guestGone = UUID.randomUUID();
        Guard.plantFullPower(guestGone, stale);
        Queue.Entry toDispose = cacheQueue.of(keeper);
        if (toDispose == null || !cacheQueue.join(guestGone, toDispose.id()).ok()
                || !cacheQueue.setReady(keeper, true).ok()
                || !cacheQueue.setReady(guestGone, true).ok()) {
            broken.add("the cache test could not build a ready lobby");
        }
        // The guest leaves a lobby in which both players are ready, and pruning must still drop
        // his cache entry.
        cacheQueue.leave(guestGone);
        Guard.pruneSnapshotCaches(cacheQueue);
        if (Guard.cachesKnow(guestGone) || !Guard.cachesKnow(keeper)) {
            broken.add("a removed guest kept his cache, or the waiting host lost his");
        }
        cacheQueue.leave(keeper);
        Guard.pruneSnapshotCaches(cacheQueue);
        if (Guard.cachesKnow(keeper)) {
            broken.add("a closed lobby left its host's full power in the cache");
        }
        // Passing null to forgetSnapshots must be accepted and must not throw.
        Guard.forgetSnapshots((UUID) null);           // a null player must be accepted

        // The pick must be the strongest compatible pair - not the strongest form,
        // not the strongest incompatible one.
        FullPower.Result picked = FullPower.best(List.of(
                new FullPower.Candidate("", "", true, 1_200_000L),
                new FullPower.Candidate("ssj", "", true, 6_000_000L),
                new FullPower.Candidate("ssj2", "", true, 16_000_000L),
                new FullPower.Candidate("ssj2", "kaioken", false, 40_000_000L),
                new FullPower.Candidate("ssj", "kaioken", true, 9_000_000L)));
        // ssj2 with kaioken (40,000,000) is flagged incompatible and must be skipped. The
        // compatible ssj with kaioken (9,000,000) loses to ssj2 alone (16,000,000).
        if (picked.battlePower() != 16_000_000L
                || !"ssj2".equals(picked.formKey()) || !picked.stackKey().isEmpty()) {
            broken.add("full power did not pick the strongest compatible pair: " + picked);
        }
        FullPower.Result baseOnly = FullPower.best(List.of(
                new FullPower.Candidate("", "", true, 1_200_000L)));
        if (baseOnly.battlePower() != 1_200_000L || !baseOnly.formKey().isEmpty()) {
            broken.add("full power of a player without forms is not his Base");
        }
        // Pinning Candidate to four components makes any new field fail here, so the checks have
        // to be revisited.
        if (FullPower.best(List.of()).available()
                || FullPower.Candidate.class.getRecordComponents().length != 4) {
            broken.add("full power without candidates must be unavailable");
        }
        // The PL moves from 1,234,567 to 1,246,000, a difference of 11,433 or about 0.93 percent,
        // which stays below the one-percent threshold.
        if (heldBy.materiallyDiffers(jitter)) {
            broken.add("one percent of drift withdraws a READY");
        }
        // A different form key, or a release raised from 80 to 100, must count as a material
        // change even where the PL stays the same.
        if (!heldBy.materiallyDiffers(transformed)
                || !heldBy.materiallyDiffers(releasedTo100)) {
            broken.add("a transformation or a release change does not count as a change");
        }

        // --- the wire, through a real Netty buffer, both directions
        StatusS2CPacket status = new StatusS2CPacket("LOBBY", 1, true, 42, 1_234_567L,
                List.of(row, emptySeat), reopened.id(), true, "saga_yamcha", "MATCHED",
                "HARD", "a fight",
                new TournamentView("RUNNING",
                        List.of(new TournamentView.Entrant(0, "Rivet", false, false, "", UUID.randomUUID()),
                                new TournamentView.Entrant(1, "Cell", true, true, "defeated", null)),
                        List.of(List.of(new TournamentView.PairingView(0, 1, 0, 2),
                                        new TournamentView.PairingView(2, -1, 2, 0))),
                        0, "0/0", "Next: Rivet vs Goku", 16, true, "HARD", 1, 1,
                        "overworld  1 2 3"));
        // The encoded bytes are decoded by the reading constructor and must compare equal to the
        // original.
        status.encode(buf);
        StatusS2CPacket backStatus = new StatusS2CPacket(buf);
        if (!status.equals(backStatus)) {
            broken.add("StatusS2CPacket changed on the wire: " + backStatus);
        }
        // Leftover bytes would mean the decoder reads less than the encoder writes.
        if (buf.readableBytes() != 0) {
            broken.add("StatusS2CPacket left " + buf.readableBytes() + " bytes unread");
        }

        // The buffer is reused, so clear resets its indices before the next packet is written.
        buf.clear();
        ActionC2SPacket action = ActionC2SPacket.pvpJoin(reopened.id());
        action.encode(buf);
        ActionC2SPacket backAction = new ActionC2SPacket(buf);
        if (!action.equals(backAction)) {
            broken.add("ActionC2SPacket changed on the wire: " + backAction);
        }
        buf.clear();
        ActionC2SPacket pveAction = ActionC2SPacket.pveStart("saga_yamcha",
                Strength.MATCHED, Difficulty.NORMAL);
        pveAction.encode(buf);
        if (!pveAction.equals(new ActionC2SPacket(buf))) {
            broken.add("ActionC2SPacket.pveStart changed on the wire");
        }
        // The organiser's packet must survive the wire and be marked as the
        // organiser's, while a plain join is not.
        buf.clear();
        ActionC2SPacket organise = ActionC2SPacket.tournamentOpen(16, true,
                Difficulty.HARD);
        organise.encode(buf);
        ActionC2SPacket backTournament = new ActionC2SPacket(buf);
        // The decoded packet must equal the original and consume every byte. Only tournamentOpen
        // carries the organiser mark, and a plain pvpJoin does not.
        if (!organise.equals(backTournament) || buf.readableBytes() != 0
                || !organise.action().organiser()
                || (action.action().organiser())) {
            broken.add("the organiser's packet changed on the wire or is not marked as the organiser's");
        }

        // --- Tenkaichi roster: this locks down what is on it and what is left out.
        List<TenkaichiRoster.Era> eras = TenkaichiRoster.eras();
        List<String> catalogue = TenkaichiRoster.ids();
        // The roster is expected to hold exactly 8 eras and at least one fighter.
        if (eras.size() != 8 || catalogue.isEmpty()) {
            broken.add("the Tenkaichi roster did not load: " + eras.size() + " eras, "
                    + catalogue.size() + " fighters");
        }
        // A set smaller than the list means some id is listed twice.
        if (new HashSet<>(catalogue).size() != catalogue.size()) {
            broken.add("the Tenkaichi roster lists a fighter twice");
        }
        // fighters that must stay off the allowlist
        for (String excluded : new String[]{"saga_ozaruvegeta", "saga_ozaru", "saga_mv_cell_max",
                "saga_hirudegarn", "saga_invisible_man", "saga_u6_magetta", "saga_kibito",
                "saga_janemba_fat", "saga_cl_cymbal", "saga_u10_murichim", "saga_gt_baby_oozaru"}) {
            if (TenkaichiRoster.contains(excluded)) {
                broken.add(excluded + " is on the allowlist although Doku/59 keeps it out");
            }
        }
        // fighters that must stay on the allowlist
        for (String newcomer : new String[]{"saga_goku_early", "saga_frieza_fp", "saga_giran",
                "saga_spopovitch", "saga_shin", "saga_u2_ribrianne", "saga_whis", "saga_cui",
                "saga_tien_early", "saga_u2_kakunsa", "saga_bujin", "saga_broly_base",
                "saga_gt_dragon4", "saga_gt_dragon7t"}) {
            if (!TenkaichiRoster.contains(newcomer)) {
                broken.add(newcomer + " is missing from the allowlist");
            }
        }
        // the roster describes entities that exist - a renamed id would otherwise be a
        // mysterious empty space in the catalogue
        int phantoms = 0;
        for (String id : catalogue) {
            // Each unknown id is logged by name before the total is added to the broken list.
            if (!Fighters.exists(id)) {
                phantoms++;
                SelfTestReport.error(
                        "[SelfTest] Tenkaichi roster names {} but no such entity is registered", id);
            }
        }
        if (phantoms > 0) {
            broken.add(phantoms + " roster fighters have no registered entity");
        }
        // a family without branches would be a fight you cannot start
        for (TenkaichiRoster.Era era : eras) {
            for (TenkaichiRoster.Family family : era.families()) {
                if (family.branches().isEmpty()) {
                    broken.add("family " + family.id() + " in " + era.name()
                            + " has no branches");
                }
            }
        }

        buf.clear();
        OpenS2CPacket catalogPacket = new OpenS2CPacket(eras, "saga_goku_early");
        catalogPacket.encode(buf);
        OpenS2CPacket backCatalog = new OpenS2CPacket(buf);
        if (!catalogPacket.equals(backCatalog)) {
            broken.add("OpenS2CPacket changed the catalogue on the wire");
        }
        // The decoded catalogue must keep the fighters in the same order as the ids the roster
        // lists.
        if (!backCatalog.ids().equals(catalogue)) {
            broken.add("the catalogue on the wire lists fighters in another order");
        }

        // --- host routing: the announcer and the Grand Priest resolve, everything else does not
        if (TournamentHostGuard.routeOf("tournament_announcer")
                != TournamentHostGuard.Route.ARENA_V2) {
            broken.add("the announcer does not route to arena.v2");
        }
        if (TournamentHostGuard.routeOf("saga_gp_daishinkan")
                != TournamentHostGuard.Route.GRAND_PRIEST_V1) {
            broken.add("the Grand Priest does not keep his own way");
        }
        // The empty string and null must both resolve to NONE and must not throw.
        for (String other : new String[]{"saga_goku", "master_roshi", "", null}) {
            if (TournamentHostGuard.routeOf(other) != TournamentHostGuard.Route.NONE) {
                broken.add("an NPC that is no host is routed: " + other);
            }
        }
        // Adding or removing a route changes this count and makes the check fail until the cases
        // above are revisited.
        if (TournamentHostGuard.Route.values().length != 3) {
            broken.add("host routes changed without this test noticing");
        }

        // The arena protection refuses only in the one case it is meant to.
        if (ArenaProtection.refuses(false, false)
                || ArenaProtection.refuses(true, true)
                || !ArenaProtection.refuses(true, false)) {
            broken.add("the arena protection refuses the wrong people");
        }
        // Problems go to the error log one at a time. The summary line is written only when none
        // were found.
        for (String problem : broken) {
            SelfTestReport.error("[SelfTest] arena v2: {}", problem);
        }
        if (broken.isEmpty()) {
            SelfTestReport.info("[SelfTest] arena v2: queue order, set-ready, lobby life,"
                    + " ring ownership, ring-out height and both codecs all sound.");
        }
    }
}
