package com.nornelio.dmzsparking;

import com.nornelio.dmzsparking.arena.v2.CombatSnapshot;
import com.nornelio.dmzsparking.arena.v2.Match;
import com.nornelio.dmzsparking.arena.v2.net.ActionC2SPacket;
import com.nornelio.dmzsparking.arena.v2.net.StatusS2CPacket;
import com.nornelio.dmzsparking.arena.v2.tournament.TournamentView;
import com.nornelio.dmzsparking.menu.ArenaPageRules;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraftforge.fml.common.Mod;

/**
 * Checks the arena page's rules against hand-built statuses. Failures are logged through
 * SelfTestReport and never thrown, so a broken rule shows up in the log without stopping anything.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SelfTest {

    /**
     * Collects every broken rule before reporting, so one run lists all of them rather than only
     * the first.
     */
    private static void verifyArenaPage() {
        List<String> problems = new ArrayList<>();
        // Any RuntimeException ends the remaining checks and becomes one more problem, and the
        // problems found before it are still reported.
        try {
            String idle = "FREE", waiting = "QUEUED", hosting = "LOBBY", fighting = "FIGHTING";
            // Small fixed UUIDs keep the host, challenger and stranger distinct and the same on
            // every run.
            UUID host = new UUID(0L, 11L);
            UUID challenger = new UUID(0L, 12L);
            UUID stranger = new UUID(0L, 13L);
            UUID lobbyId = new UUID(0L, 21L);
            CombatSnapshot asHost = new CombatSnapshot(
                    host, "Host", 30, "", "", 100, 5_000L, 200.0,
                    10.0, 10.0, 10.0, 10.0, 9_000L, "", "");
            CombatSnapshot asChallenger = new CombatSnapshot(
                    challenger, "Guest", 31, "", "", 100, 6_000L, 200.0,
                    10.0, 10.0, 10.0, 10.0, 9_500L, "", "");
            // Same numbers as the challenger and a different UUID and name, so a confirmation
            // subject can only tell them apart by identity.
            CombatSnapshot asStranger = new CombatSnapshot(
                    stranger, "Other", 31, "", "", 100, 6_000L, 200.0,
                    10.0, 10.0, 10.0, 10.0, 9_500L, "", "");
            CombatSnapshot nobody = CombatSnapshot.NOBODY;

            java.util.function.Function<StatusS2CPacket, List<ArenaPageRules.Act>> offered = ArenaPageRules::arenaActions;
            ArenaPageRules.Act leaveRing = ArenaPageRules.Act.LEAVE_LINE, sendHome = ArenaPageRules.Act.CLOSE_LOBBY,
                    void_ = ArenaPageRules.Act.LEAVE_LOBBY;
            ArenaPageRules.Act guestOut = ArenaPageRules.Act.REMOVE_GUEST, wait = ArenaPageRules.Act.NOT_READY,
                    quit = ArenaPageRules.Act.SURRENDER, walk = ArenaPageRules.Act.WITHDRAW;

            // Every act on the page has to be a way out: leaving, removing, withdrawing or taking READY back.
            for (ArenaPageRules.Act act : ArenaPageRules.Act.values()) {
                ActionC2SPacket packet = ArenaPageRules.packetOf(act);
                ActionC2SPacket.Action kind = packet.action();
                // SET_READY counts as a way out only with ready false; SET_READY with ready true
                // would be a way in.
                boolean ok = kind == ActionC2SPacket.Action.LEAVE || kind == ActionC2SPacket.Action.KICK
                        || kind == ActionC2SPacket.Action.TOURNAMENT_WITHDRAW
                        || (kind == ActionC2SPacket.Action.SET_READY && !packet.ready());
                if (!ok) problems.add(act + " sends " + kind
                        + (packet.ready() ? " (ready=true)" : "") + " - a way in");
            }

            StatusS2CPacket idleStatus = new StatusS2CPacket(
                    idle, 0, false, 30, 5_000L, List.of(), null, false, "", "", "", "", null);
            if (!offered.apply(idleStatus).isEmpty()) {
                problems.add("a free player is offered " + offered.apply(idleStatus));
            }

            // A roster fight in line can only be left.
            StatusS2CPacket queued = new StatusS2CPacket(
                    waiting, 2, true, 30, 5_000L, List.of(), null, false,
                    "saga_raditz", "ORIGINAL", "NORMAL", "", null);
            if (!offered.apply(queued).equals(List.of(leaveRing))) {
                problems.add("a roster fight in line offers "
                        + offered.apply(queued) + " instead of LEAVE_LINE");
            }

            // A tournament pairing in line offers nothing: LEAVE would only move it to the back of the line.
            StatusS2CPacket paired = new StatusS2CPacket(
                    waiting, 2, true, 30, 5_000L, List.of(), null, true, "", "ORIGINAL", "NORMAL", "", null);
            if (!offered.apply(paired).isEmpty() || !ArenaPageRules.pairingInLine(paired)) {
                problems.add("a tournament pairing in line is offered "
                        + offered.apply(paired) + " - LEAVE only moves it to the back (Guard.driveTournament)");
            }

            // A lobby with nobody in it can only be closed.
            StatusS2CPacket loneLobby = new StatusS2CPacket(
                    hosting, 1, false, 30, 5_000L,
                    List.of(new StatusS2CPacket.LobbyRow(lobbyId, asHost, nobody, false, false)),
                    lobbyId, true, "", "MATCHED", "NORMAL", "", null);
            if (!offered.apply(loneLobby).equals(List.of(sendHome))) {
                problems.add("a host alone is offered " + offered.apply(loneLobby));
            }

            // A ready host with a challenger can take READY back, remove him or close the lobby.
            StatusS2CPacket room = new StatusS2CPacket(
                    hosting, 1, false, 30, 5_000L,
                    List.of(new StatusS2CPacket.LobbyRow(lobbyId, asHost, asChallenger, true, false)),
                    lobbyId, true, "", "MATCHED", "NORMAL", "", null);
            // List.equals compares order too, so the acts must come as NOT_READY, REMOVE_GUEST,
            // CLOSE_LOBBY.
            if (!offered.apply(room).equals(List.of(wait, guestOut, sendHome))) {
                problems.add("a ready host with a challenger is offered " + offered.apply(room));
            }

            // READY is the host's to give and his to take back - never the challenger's.
            StatusS2CPacket joined = new StatusS2CPacket(
                    hosting, 1, false, 31, 6_000L,
                    List.of(new StatusS2CPacket.LobbyRow(lobbyId, asHost, asChallenger, true, false)),
                    lobbyId, false, "", "MATCHED", "NORMAL", "", null);
            // Same lobby row as in room, but the viewer is the challenger and the flag after
            // lobbyId is false.
            if (!offered.apply(joined).equals(List.of(void_))) {
                problems.add("a challenger who is not ready is offered " + offered.apply(joined)
                        + " - the host's READY is not his to take back");
            }

            // Surrender is offered during the fight, not once the verdict is in.
            String fightLine = "1a2b3c4d " + Match.Kind.PVE_1V1 + " " + Match.Phase.FIGHT
                    + ": Host vs Raditz";
            // The ENDING phase stands for the verdict being in, so surrender must be gone there.
            String decided = "1a2b3c4d " + Match.Kind.PVE_1V1 + " " + Match.Phase.ENDING
                    + ": Host (out: defeated) vs Raditz - Raditz wins!";
            StatusS2CPacket inFight = new StatusS2CPacket(
                    fighting, 0, true, 30, 5_000L, List.of(), null, false, "", "", "", fightLine, null);
            StatusS2CPacket aftermath = new StatusS2CPacket(
                    fighting, 0, true, 30, 5_000L, List.of(), null, false, "", "", "", decided, null);
            if (!offered.apply(inFight).equals(List.of(quit)) || !offered.apply(aftermath).isEmpty()) {
                problems.add("surrender offered " + offered.apply(inFight)
                        + " in the fight and " + offered.apply(aftermath) + " after the verdict");
            }

            // A confirmation belongs to its situation: another challenger or an emptied lobby
            // changes it, a READY or a new number does not.
            StatusS2CPacket roomFull = new StatusS2CPacket(
                    hosting, 1, false, 30, 5_000L,
                    List.of(new StatusS2CPacket.LobbyRow(lobbyId, asHost, asStranger, false, false)),
                    lobbyId, true, "", "MATCHED", "NORMAL", "", null);
            // Same UUID and name as the challenger, with a tenfold power figure and higher last
            // number, so only the numbers change.
            CombatSnapshot toughened = new CombatSnapshot(
                    challenger, "Guest", 31, "", "", 100, 60_000L, 200.0,
                    10.0, 10.0, 10.0, 10.0, 90_000L, "", "");
            // Also flips the ready flags, and the REMOVE subject must still match room.
            StatusS2CPacket stronger = new StatusS2CPacket(
                    hosting, 1, true, 30, 5_000L,
                    List.of(new StatusS2CPacket.LobbyRow(lobbyId, asHost, toughened, false, true)),
                    lobbyId, true, "", "MATCHED", "NORMAL", "", null);
            // Confirmed against one challenger, the column must know it is not the next.
            String confirmed = ArenaPageRules.subject(guestOut, room);
            if (confirmed.equals(ArenaPageRules.subject(guestOut, roomFull)))
                problems.add("REMOVE confirmed for one challenger would remove the next one");
            if (!confirmed.equals(ArenaPageRules.subject(guestOut, stronger)))
                problems.add("a READY or a changed number drops the host's REMOVE confirmation");
            if (ArenaPageRules.subject(sendHome, room).equals(ArenaPageRules.subject(sendHome, loneLobby)))
                problems.add("CLOSE confirmed with a challenger in the lobby survives his leaving"
                        + " - the words changed");

            // Every Kind and Phase pair must round-trip through the fight line, with an
            // eight-character id and sides kept as "A vs B: C" even though they contain a colon.
            for (Match.Kind kind : Match.Kind.values()) {
                for (Match.Phase phase : Match.Phase.values()) {
                    ArenaPageRules.Fight read = ArenaPageRules.fight(
                            "0f0f0f0f " + kind + " " + phase + ": A vs B: C");
                    if (!read.read() || !read.kind().equals(kind.name())
                            || !read.phase().equals(phase.name())
                            || !read.sides().equals("A vs B: C") || !read.id().equals("0f0f0f0f"))
                        problems.add("the fight line of " + kind + "/" + phase
                                + " does not read: " + read);
                }
            }
            // A line in another format is not read but kept whole.
            ArenaPageRules.Fight untouched = ArenaPageRules.fight("somebody fights: somewhere");
            if (untouched.read() || !untouched.sides().equals("somebody fights: somewhere"))
                problems.add("a line of another format is not kept whole: " + untouched);

            // Only entrants still in the draw are offered the withdrawal.
            TournamentView.Entrant me = new TournamentView.Entrant(0, "Host", false, false, "", host);
            TournamentView.Entrant raditz = new TournamentView.Entrant(1, "Raditz", true, false, "", null);
            TournamentView.Entrant meDown = new TournamentView.Entrant(0, "Host", false, true, "defeated", host);
            TournamentView.PairingView called = new TournamentView.PairingView(0, 1, -2, 0);
            TournamentView signup = new TournamentView("SIGNUP", List.of(me, raditz), List.of(), 0,
                    "", "Sign-up is open.", 8, true, "NORMAL", 1, 1, "overworld  0 64 0");
            TournamentView drawn = new TournamentView("RUNNING", List.of(me, raditz), List.of(List.of(called)), 0,
                    "0/0", "Next: Host vs Raditz", 2, true, "NORMAL", 1, 1, "overworld  0 64 0");
            TournamentView knockedOut = new TournamentView("RUNNING", List.of(meDown, raditz), List.of(List.of(called)),
                    0, "0/0", "", 2, true, "NORMAL", 1, 1, "overworld  0 64 0");
            // Differs from drawn only by -1 in place of 0, and that alone must take the withdrawal
            // away.
            TournamentView spectating = new TournamentView("RUNNING", List.of(me, raditz), List.of(List.of(called)),
                    -1, "0/0", "", 2, true, "NORMAL", 1, 1, "overworld  0 64 0");
            java.util.function.Function<TournamentView, StatusS2CPacket> in = view ->
                    new StatusS2CPacket(idle, 0, false, 30, 5_000L, List.of(), null, false, "", "", "", "", view);

            if (!ArenaPageRules.tournamentActions(in.apply(signup)).equals(List.of(walk))
                    || !ArenaPageRules.tournamentActions(in.apply(drawn)).equals(List.of(walk))
                    || !ArenaPageRules.tournamentActions(in.apply(knockedOut)).isEmpty()
                    || !ArenaPageRules.tournamentActions(in.apply(spectating)).isEmpty())
                problems.add("the withdrawal is offered to the wrong people");

            // The withdrawal is held back exactly while a tournament verdict is being recorded.
            String duel = "1a2b3c4d " + Match.Kind.TOURNAMENT_1V1 + " ";
            StatusS2CPacket fought = new StatusS2CPacket(fighting, 0, true, 30, 5_000L, List.of(), null, false, "", "",
                    "", duel + Match.Phase.FIGHT + ": Host vs Raditz", drawn);
            StatusS2CPacket recording = new StatusS2CPacket(fighting, 0, true, 30, 5_000L, List.of(), null, false,
                    "", "", "", duel + Match.Phase.ENDING + ": Host vs Raditz", drawn);
            if (ArenaPageRules.withdrawalWaits(fought) || !ArenaPageRules.withdrawalWaits(recording))
                problems.add("the withdrawal is not held back exactly while the verdict is recorded");

            // The withdrawal's consequence is read from the status alone.
            java.util.ArrayList<ArenaPageRules.Withdrawal> consequences = new java.util.ArrayList<>();
            // Order matters: sign-up, in the ring, then called.
            consequences.add(ArenaPageRules.withdrawal(in.apply(signup)));
            consequences.add(ArenaPageRules.withdrawal(fought));
            consequences.add(ArenaPageRules.withdrawal(in.apply(drawn)));
            if (!consequences.equals(
                    List.of(ArenaPageRules.Withdrawal.SIGNUP, ArenaPageRules.Withdrawal.RING,
                            ArenaPageRules.Withdrawal.CALLED)))
                problems.add("the withdrawal's consequence is read wrong: " + consequences);
            // The withdrawal's question changes once the draw is made.
            if (ArenaPageRules.subject(walk, in.apply(signup)).equals(ArenaPageRules.subject(walk, in.apply(drawn))))
                problems.add("a withdrawal confirmed during sign-up survives the draw - the consequence changed");

            // THE DRAW. Sixteen entrants on five rows page as two pages of four; a later round
            // stands between the two pairings it grew from, and the final stays on the page.
            int fan = ArenaPageRules.block(8, 5);
            int pages = ArenaPageRules.pages(8, fan);
            int[] firstPage = ArenaPageRules.range(1, 4, 1, fan);
            int[] secondPage = ArenaPageRules.range(3, 1, 1, fan);
            if (fan != 4 || pages != 2 || firstPage[0] != 2 || firstPage[1] != 4
                    || secondPage[0] != 0 || secondPage[1] != 1)
                problems.add("16 entrants on five rows do not page as 4+4: block "
                        + fan + ", pages " + pages);
            // grown must lie midway between gapLeft and gapRight within 0.001, and the final must
            // sit at fan / 2, which is 2.0 for a block of 4.
            float gapLeft = ArenaPageRules.centre(0, 4, 1, fan);
            float gapRight = ArenaPageRules.centre(0, 5, 1, fan);
            float grown = ArenaPageRules.centre(1, 2, 1, fan);
            float last = ArenaPageRules.centre(3, 0, 1, fan);
            if (Math.abs(grown - (gapLeft + gapRight) / 2f) > 0.001f
                    || last != fan / 2f
                    || ArenaPageRules.pageOf(1, 3, fan) != 1
                    || ArenaPageRules.pages(4, ArenaPageRules.block(4, 5)) != 1)
                problems.add("a pairing does not stand between the two it grew from ("
                        + gapLeft + ", " + gapRight + " -> " + grown + "), or the final leaves the page (" + last + ")");
            // The tested values fit log2(n) + 1: 1 gives 1, 4 gives 3, 32 gives 6.
            if (ArenaPageRules.roundsFor(4) != 3 || ArenaPageRules.roundsFor(1) != 1
                    || ArenaPageRules.roundsFor(32) != 6)
                problems.add("the number of rounds is counted wrong");
            // The called pairing is read only when it lies inside the draw.
            TournamentView odd = new TournamentView("RUNNING", List.of(me, raditz), List.of(List.of(called)), 0,
                    "7/0", "", 2, true, "NORMAL", 1, 1, "");
            // The != test checks reference identity, so current must return the very PairingView
            // stored in the view.
            if (ArenaPageRules.currentAt(odd) != null || ArenaPageRules.current(drawn) != called)
                problems.add("the called pairing is read outside the draw, or not read inside it");

            // THE TWO COLUMNS fit side by side at every tested screen size.
            int[][] sizes = {{320, 240}, {448, 240}, {619, 331}, {854, 457}};
            for (int[] size : sizes) {
                ArenaPageRules.Split split = ArenaPageRules.split(size[0], size[1]);
                // Rules held at every size: at least 8 units between the columns, 12 clear at the
                // right edge, the band 10 short of the panel, widths of at least 146 and 140, and
                // 120 units of column height.
                if (split.leftX() + split.leftW() + 8 > split.panelX()
                        || split.panelX() + split.panelW() > size[0] - 12
                        || split.bandW() > split.panelX() - 10
                        || split.leftW() < 146 || split.panelW() < 140
                        || split.bottom() - split.columnY() < 120)
                    problems.add("the columns do not fit " + size[0] + "x" + size[1] + ": " + split);
            }
            // At 619x331 the detail panel keeps its approved place.
            ArenaPageRules.Split yami = ArenaPageRules.split(619, 331);
            // 412 + 195 = 607, which is exactly 619 - 12, so the panel sits flush against the
            // right margin.
            if (yami.panelX() != 412 || yami.panelW() != 195)
                problems.add("the detail panel left its approved place at 619 units: " + yami);
            // The lobby list keeps room for its pager.
            if (ArenaPageRules.rowsFit(62, 25, 3, 18) != 1 || ArenaPageRules.rowsFit(151, 25, 3, 18) != 6)
                problems.add("the lobby list does not keep room for its pager");
            // Battle power is written in the arena's compact form.
            if (!"2.6K".equals(ArenaPageRules.compact(2_600L))
                    || !"16.0M".equals(ArenaPageRules.compact(16_000_000L))
                    || !"999".equals(ArenaPageRules.compact(999L)))
                problems.add("battle power does not read like the arena's own screens");
        } catch (RuntimeException thrown) {
            problems.add("threw " + thrown);
        }
        // One error line per problem, and the summary below is logged only when no problem was
        // found.
        for (String p : problems) SelfTestReport.error("[SelfTest] arena page: {}", p);
        if (problems.isEmpty()) SelfTestReport.info(
                "[SelfTest] arena page: only ways out, a pairing is never 'left', "
                        + "every confirmation dies with its situation, the fight line reads, "
                        + "the draw pages cleanly, both columns fit 320x240 and 619x331.");
    }

}
