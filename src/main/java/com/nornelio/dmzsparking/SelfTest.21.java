package com.nornelio.dmzsparking;
import com.dragonminez.common.quest.Difficulty;
import com.nornelio.dmzsparking.arena.v2.Match;
import com.nornelio.dmzsparking.arena.v2.Participant;
import com.nornelio.dmzsparking.arena.v2.Queue;
import com.nornelio.dmzsparking.arena.v2.Ring;
import com.nornelio.dmzsparking.arena.v2.tournament.Bracket;
import com.nornelio.dmzsparking.arena.v2.tournament.Tournament;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SelfTest {

    /** The v2 draw and the tournament lifecycle. */
    private static void verifyTournamentV2() {
        // Failures are collected as messages and reported together at the end instead of stopping
        // at the first one, so one run shows every broken rule.
        List<String> errors = new ArrayList<>();

        // Every draw has to carry every entrant to the end on its own, whatever the field size.
        for (int fighters : new int[]{2, 3, 5, 6, 7, 8, 13}) {
            List<Integer> slots = new ArrayList<>();
            for (int i = 0; i < fighters; i++) slots.add(i);
            Bracket bracket = Bracket.draw(slots, 42L);

            // The draw size is the next power of two at or above the field. For example, 5
            // fighters give 8, so 4 first-round pairings and 3 byes.
            int size = 1;
            while (size < fighters) size *= 2;
            java.util.List<Bracket.Pairing> round0 = bracket.rounds().get(0);
            if (round0.size() != size / 2) {
                errors.add("draw of " + fighters + " has " + round0.size() + " first-round pairings");
            }

            java.util.Set<Integer> seeded = new java.util.HashSet<>();
            int byes = 0;
            for (Bracket.Pairing pairing : round0) {
                if (pairing.a() == -1 && pairing.b() == -1) {
                    errors.add("draw of " + fighters + " pairs a bye against a bye");
                }
                for (int slot : new int[]{pairing.a(), pairing.b()}) {
                    if (slot == -1) byes++;
                    else if (!seeded.add(slot)) {
                        errors.add("draw of " + fighters + " lists slot " + slot + " twice");
                    }
                }
                // Pairings against a bye have to be closed by the draw itself, or the play-out
                // would wait on them.
                if (pairing.isBye() && pairing.open()) {
                    errors.add("draw of " + fighters + " left a bye unresolved");
                }
            }
            // Byes must fill exactly the gap to the power of two, and every real slot must appear
            // once. For example, 13 fighters give 16 - 13 = 3 byes and 13 distinct slots.
            if (byes != size - fighters || seeded.size() != fighters) {
                errors.add("draw of " + fighters + ": " + byes + " byes, "
                        + seeded.size() + " slots");
            }

            // The same field and the same seed give exactly this bracket back.
            if (fighters == 8) {
                java.util.List<Bracket.Pairing> first = bracket.rounds().get(0);
                List<Bracket.Pairing> again = Bracket.draw(slots, 42L).rounds().get(0);
                for (int i = 0; i < first.size(); i++) {
                    if (first.get(i).a() != again.get(i).a() || first.get(i).b() != again.get(i).b()) {
                        errors.add("the same seed drew two different brackets");
                        break;
                    }
                }
            }

            // Play it out: always take a bye winner when one appears, otherwise the lower slot.
            int guard = 0;
            // The guard caps the loop at 64 reports so a bracket that never finishes fails the
            // check instead of hanging. The largest field here, 13 in a draw of 16, needs at most
            // 15 pairings.
            while (!bracket.finished() && guard++ < 64) {
                Bracket.Pairing pair = bracket.next();
                if (pair == null) {
                    errors.add("draw of " + fighters + " has no next pairing but is not finished");
                    break;
                }
                // A bye side is -1, so when the minimum is -1 the real slot is the maximum;
                // otherwise the lower slot wins. This keeps the play-out deterministic.
                int winner = Math.min(pair.a(), pair.b()) == -1
                        ? Math.max(pair.a(), pair.b()) : Math.min(pair.a(), pair.b());
                bracket.report(pair, winner, false);
            }
            // The rounds list must be fully built when the bracket finishes, not only the rounds
            // that were played.
            if (!bracket.finished() || bracket.champion() < 0
                    || bracket.rounds().size() != bracket.roundCount()) {
                errors.add("draw of " + fighters + " did not play out to a champion: "
                        + bracket.champion());
            }
        }

        // A counted replay keeps the pairing open and decides nothing.
        Bracket four = Bracket.draw(java.util.List.of(0, 1, 2, 3), 7L);
        Bracket.Pairing semi = four.next();
        // Reporting with the replay flag set counts a replay and leaves the pairing open. The
        // second call must raise the count to 2.
        four.report(semi, -1, true);

        four.report(semi, -1, true);
        if (!semi.open() || semi.replays() != 2) {
            errors.add("a counted replay decided a pairing");
        }
        // Reporting -1 without the replay flag closes the pairing with nobody advancing.
        four.report(semi, -1, false);           // closes the semi-final without a winner
        Bracket.Pairing semi2 = four.next();
        four.report(semi2, semi2.a(), false);

        // An empty semi-final makes the winner of the other one the champion.
        if (!four.finished() || four.champion() != semi2.a()) {
            errors.add("an empty semi-final did not become a bye for the other winner");
        }
        // Report returns false for a pairing that is already closed, so a late second result
        // cannot overwrite the first.
        if (four.report(semi2, semi2.a(), false)) {
            errors.add("a closed pairing accepted a second result");
        }

        // The tournament lifecycle: sign-up, draw, withdrawal, hold, save.
        Ring spec = new Ring(Level.f_46428_, new BlockPos(10, 64, 10), new BlockPos(10, 64, 10),
                new BlockPos(5, 64, 5), new BlockPos(15, 64, 15),
                new AABB(0.0, 60.0, 0.0, 20.0, 80.0, 20.0));
        Tournament t = new Tournament(spec);
        java.util.UUID pa = java.util.UUID.randomUUID();
        java.util.UUID pb = java.util.UUID.randomUUID();
        java.util.UUID pc = java.util.UUID.randomUUID();
        // Sign-up returns null on success and a message on refusal. Signing the same player up
        // twice must be refused.
        if (t.signup(pa, "A") != null || t.signup(pb, "B") != null || t.signup(pc, "C") != null
                || t.signup(pa, "A") == null) {
            errors.add("sign-up did not behave");
        }
        if (t.close(1L) != null) errors.add("close with three players refused");
        if (t.phase() != Tournament.Phase.RUNNING) errors.add("closing sign-up did not start the tournament");

        // CPU fill adds a place; withdrawing during sign-up renumbers the slots.
        Tournament t3 = new Tournament(spec);
        t3.signup(pa, "A"); t3.signup(pb, "B"); t3.signup(pc, "C");
        if (t3.fill(java.util.List.of("saga_yamcha"), id -> "Yamcha") != null || t3.entrants().size() != 4
                || t3.cpuCount() != 1) {
            errors.add("CPU fill did not add the place");
        }
        // Withdrawing the entrant in slot 2 moves the CPU from slot 3 down into slot 2.
        if (t3.withdraw(pc) != null || t3.entrants().size() != 3 || t3.entrant(2) == null
                || !t3.entrant(2).cpu()) {
            errors.add("withdrawing during sign-up did not renumber the slots");
        }

        // A result for a match nobody staged is ignored; an abort decides nothing; three in a row hold.
        t3.close(5L);
        Bracket.Pairing pair = t3.current();
        String matchId = java.util.UUID.randomUUID().toString();
        t3.called(100L);
        t3.staged(matchId);
        // This result carries a match id that was never staged, so the pairing must stay open.
        t3.report("someone else", pair.a(), false, 200L);  // a stale result is ignored
        if (!pair.open()) errors.add("a result for another match was taken");
        // An abort must not count as a double knock-out (replays stays 0) and must clear the match
        // id.
        t3.report(matchId, -1, true, 200L);                // technical abort: not a double knock-out, clears the match id
        if (!pair.open() || pair.replays() != 0 || !t3.matchId().isEmpty()) {
            errors.add("a technical abort counted as a double knock-out or kept the match id");
        }
        // Each report is preceded by staging, so every result matches the current match id.
        for (int i = 0; i < 3; i++) {
            t3.staged(matchId);
            t3.report(matchId, -1, false, 300 + i);        // three genuine double knock-outs
        }
        // The third double knock-out in a row holds the tournament, with the replay count at 3.
        if (t3.phase() != Tournament.Phase.HELD || pair.replays() != 3) {
            errors.add("three double knock-outs did not hold the tournament: " + t3.phase());
        }
        // The organiser's replay returns null on success and puts the tournament back to RUNNING.
        if (t3.replayHeld() != null || t3.phase() != Tournament.Phase.RUNNING) {
            errors.add("the organiser could not replay the held pairing");
        }

        // After the organiser resumes, the double-knock-out count starts again.
        t3.staged(matchId);
        t3.report(matchId, -1, false, 400L);
        if (t3.phase() != Tournament.Phase.RUNNING) {
            errors.add("one double knock-out after a resume held the tournament again");
        }

        // Save and load in the middle of a match; the loaded tournament is PAUSED.
        net.minecraft.nbt.CompoundTag nbt = t3.save();
        // A loaded tournament comes back PAUSED with no match id and keeps its seed and ring, so
        // play has to be resumed explicitly.
        Tournament loaded = Tournament.load(nbt);
        if (loaded == null || loaded.phase() != Tournament.Phase.PAUSED || loaded.entrants().size() != 3
                || loaded.bracket() == null || loaded.bracket().seed() != 5L
                || !loaded.matchId().isEmpty()                 // no match id is carried over
                || !loaded.ring().same(spec)) {
            errors.add("the tournament did not survive save and load as PAUSED");
        }
        if (loaded != null && loaded.resume() != null) errors.add("resume after a restart refused");

        // Two absent finalists do not produce a champion.
        Tournament t4 = new Tournament(spec);
        t4.signup(pa, "A"); t4.signup(pb, "B");
        t4.close(9L);
        // Both finalists are absent, so the tournament ends DONE with no champion (-1) and both
        // out.
        t4.settleAbsent(java.util.List.of(0, 1));
        if (t4.phase() != Tournament.Phase.DONE || t4.bracket().champion() != -1
                || !t4.isOut(0) || !t4.isOut(1)) {
            errors.add("two absent finalists produced a champion or kept someone in");
        }

        // The verdict: 0 when neither or both sides meet the winning condition,
        // otherwise 1 or 2 for the side that alone does.
        if (Match.verdict(false, false) != 0
                || Match.verdict(true, true) != 0
                || Match.verdict(true, false) != 1
                || Match.verdict(false, true) != 2) {
            errors.add("the verdict rule is wrong");
        }

        // Withdrawals before the call, in play, and from the called pairing.
        Tournament t5 = new Tournament(spec);
        java.util.UUID q1 = java.util.UUID.randomUUID();
        java.util.UUID q2 = java.util.UUID.randomUUID();
        java.util.UUID q3 = java.util.UUID.randomUUID();
        t5.signup(q1, "D1"); t5.signup(q2, "D2"); t5.signup(q3, "D3");
        t5.close(11L);
        Bracket.Pairing pairing = t5.current();
        java.util.UUID owner = null;
        java.util.UUID bystander = null;
        for (Tournament.Entrant entrant : t5.entrants()) {
            // The entrant whose slot is in the called pairing is the owner. The remaining one of
            // the three is the bystander.
            if (pairing.has(entrant.slot())) owner = entrant.player();
            else bystander = entrant.player();
        }
        // A withdrawal before the call only takes the entrant out. The pairing stays open and the
        // player is no longer bound.
        if (t5.withdraw(bystander) != null || !t5.isOut(t5.entrantOf(bystander).slot())
                || t5.binds(bystander) || !pairing.open()) {
            errors.add("a withdrawal before the call did not just take the entrant out");
        }
        // A withdrawal in play takes the entrant out but leaves the pairing to be settled by the
        // match.
        if (t5.withdrawInPlay(owner) != null || !pairing.open()
                || !t5.isOut(t5.entrantOf(owner).slot())) {
            errors.add("a withdrawal in play settled the pairing or kept the entrant in");
        }
        if (t5.withdrawInPlay(owner) == null) errors.add("a second withdrawal was accepted");

        Tournament t6 = new Tournament(spec);
        t6.signup(q1, "D1"); t6.signup(q2, "D2");
        t6.close(12L);
        Bracket.Pairing only = t6.current();
        java.util.UUID leaver = t6.entrant(only.a()).player();
        // With only two entrants, withdrawing from the called pairing is a walkover for slot b and
        // ends the tournament.
        if (t6.withdraw(leaver) != null || only.open()
                || only.winner() != only.b() || t6.phase() != Tournament.Phase.DONE) {
            errors.add("a withdrawal from the called pairing was not a walkover for the rival");
        }

        // Staging failures are counted, and resuming from HELD starts the count afresh.
        Tournament t7 = new Tournament(spec);
        t7.signup(q1, "D1"); t7.signup(q2, "D2");
        t7.close(13L);
        t7.stagingFailed(); t7.stagingFailed();
        // The third consecutive failure must return 3.
        if (t7.stagingFailed() != 3) errors.add("staging failures are not counted");
        t7.hold("held");
        if (t7.phase() != Tournament.Phase.HELD || t7.replayHeld() != null
                || t7.phase() != Tournament.Phase.RUNNING) {
            errors.add("a held tournament could not be resumed by the organiser");
        }
        // After the resume the count restarts, so the next failure returns 1.
        if (t7.stagingFailed() != 1) errors.add("resuming from HELD did not give three fresh staging attempts");

        // CPU fill takes the nearest free fighters; the median of an even list is the mean of the middle two.
        java.util.Map<String, Long> candidates = new java.util.LinkedHashMap<>();
        candidates.put("x", 100L);
        candidates.put("y", 900L);
        candidates.put("z", 1100L);
        candidates.put("w", 5000L);
        // Target 1000, two places, "y" excluded. Distances are x 900, z 100 and w 4000, so the
        // nearest free fighters are z, then x.
        List<String> received = com.nornelio.dmzsparking.arena.v2.tournament.CpuFill.pick(
                1000L, 2, java.util.Set.of("y"),
                new java.util.ArrayList<>(candidates.keySet()), candidates::get);
        if (!received.equals(java.util.List.of("z", "x"))) {
            errors.add("the CPU pick did not take the nearest free fighters: " + received);
        }
        // Sorted, this is 1, 5, 7, 9, so the median is (5 + 7) / 2 = 6.
        if (com.nornelio.dmzsparking.arena.v2.tournament.CpuFill.median(
                java.util.List.of(1L, 9L, 5L, 7L)) != 6L) {
            errors.add("the median is wrong");
        }

        // The pairing is in the line as one entry and can be found by its player.
        Queue line = new Queue();
        Participant.PlayerParticipant waiting = new Participant.PlayerParticipant(pa);
        Participant.RosterParticipant cpu = new Participant.RosterParticipant("saga_yamcha", null);
        // A second enqueue under the same pairing key is refused, and the difficulty from the
        // first one stays.
        if (!line.enqueueTournament(waiting, cpu, "t/0/0", Difficulty.HARD, 1L).ok()
                        || line.enqueueTournament(waiting, cpu, "t/0/0", null, 2L).ok()
                || line.nextStartable() == null || line.of(pa) == null || line.pairingEntry("t/0/0") == null
                || line.pairings().size() != 1
                        || line.pairingEntry("t/0/0").difficulty() != Difficulty.HARD) {
            errors.add("the tournament pairing did not line up as one startable entry with its difficulty");
        }

        // The organiser's sign-up settings: the defaults, the floor and ceiling of places,
        // the field stops accepting entries at the set number of places, a
        // raise reopens it, and the settings enter the save file.
        Difficulty easy = Difficulty.EASY;
        Tournament s1 = new Tournament(spec);
        if (s1.places() != 8 || !s1.cpuFill()
                || s1.cpuDifficulty() != Difficulty.NORMAL) {
            errors.add("a fresh tournament does not carry the default settings");
        }
        // Configure returns null when accepted: 2 places is accepted, 1 and 65 are refused.
        if (s1.configure(2, false, easy) != null
                || s1.configure(1, false, easy) == null
                || s1.configure(65, false, easy) == null) {
            errors.add("the places floor and ceiling are not enforced");
        }
        s1.signup(pa, "A"); s1.signup(pb, "B");
        if (s1.signup(pc, "C") == null || s1.entrants().size() != 2) {
            errors.add("a full field still took a sign-up");
        }
        if (s1.configure(4, false, easy) != null
                || s1.signup(pc, "C") != null || s1.entrants().size() != 3) {
            errors.add("raising the places did not open the field again");
        }
        // Lowering places below the three entrants already in is refused, and places stays 4.
        if (s1.configure(2, false, easy) == null || s1.places() != 4) {
            errors.add("places could be set below the entrants already in");
        }
        // Two CPUs for one free place are refused as a whole; adding one then fills the field to
        // 4.
        if (s1.fill(java.util.List.of("saga_yamcha", "saga_krillin"), id -> id) == null
                || s1.fill(java.util.List.of("saga_yamcha"), id -> "Yamcha") != null
                || s1.entrants().size() != 4) {
            errors.add("CPU fill ignored the places");
        }
        // Striking an unknown player is refused. Striking slot 0 renumbers so "B" moves to slot 0.
        if (s1.remove(java.util.UUID.randomUUID()) == null
                || s1.remove(pa) != null || s1.entrants().size() != 3
                || s1.entrant(0) == null || !"B".equals(s1.entrant(0).name())
                || s1.humanCount() != 2 || s1.cpuCount() != 1) {
            errors.add("the organiser's strike did not remove and renumber");
        }
        net.minecraft.nbt.CompoundTag saved = s1.save();
        Tournament reloaded = Tournament.load(saved);
        if (reloaded == null || reloaded.places() != 4 || reloaded.cpuFill()
                || reloaded.cpuDifficulty() != easy) {
            errors.add("the settings did not survive save and load");
        }
        // A save without the settings keys gets the defaults.
        saved.m_128473_("plaetze");
        saved.m_128473_("cpu_auffuellen");
        saved.m_128473_("cpu_schwierigkeit");
        Tournament older = Tournament.load(saved);
        if (older == null || older.places() != 8 || !older.cpuFill()
                || older.cpuDifficulty() != Difficulty.NORMAL) {
            errors.add("a save without settings did not get the defaults");
        }
        // After the draw, settings changes and strikes are refused.
        if (s1.close(9L) != null || s1.configure(8, true, easy) == null
                || s1.remove(pb) == null) {
            errors.add("settings or strikes were still accepted after the draw");
        }

        for (String error : errors) {
            SelfTestReport.error("[SelfTest] tournament v2: {}", error);
        }
        if (errors.isEmpty()) {
            SelfTestReport.info("[SelfTest] tournament v2: draw, outcomes, holds, save, CPU pick and line all sound.");
        }
    }
}
