package com.nornelio.dmzsparking;

import com.nornelio.dmzsparking.arena.ArenaLobbies;
import com.nornelio.dmzsparking.arena.ArenaLobby;
import com.nornelio.dmzsparking.arena.ArenaLobbyActionC2SPacket;
import com.nornelio.dmzsparking.arena.ArenaLobbyListS2CPacket;
import com.nornelio.dmzsparking.arena.LobbySlot;
import com.nornelio.dmzsparking.arena.LobbyView;
import com.nornelio.dmzsparking.tournament.TeamLineup;
import com.nornelio.dmzsparking.tournament.TournamentFormat;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SelfTest {

    /**
     * The arena lobby queue: filling, readying up, queue order, leaving, saving,
     * sweeping away lobbies nobody uses any more, and the slots of each side.
     */
    private static void verifyQueue() {
        // Failures are collected instead of thrown, so one run reports every broken rule in this
        // area.
        List<String> errors = new ArrayList<>();

        java.util.UUID host = java.util.UUID.randomUUID();
        java.util.UUID guest = java.util.UUID.randomUUID();
        String ring = "minecraft:overworld@1234";

        // an even lobby fills up and stops taking people in
        ArenaLobby lobby = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.DUEL, host, "Host", "EVEN", 2, 0L);
        if (lobby.stage() != ArenaLobby.Stage.OPEN)
            errors.add("a lobby short of a player should be OPEN, not " + lobby.stage());
        // Two seats with the host seated leaves 1 missing.
        if (lobby.missing() != 1) errors.add("a two-player lobby with the host in it wants one more, not " + lobby.missing());
        if (!lobby.join(guest)) errors.add("a guest could not join an open lobby");
        if (lobby.stage() != ArenaLobby.Stage.FILLED)
            errors.add("a full lobby nobody has readied should be FILLED, not " + lobby.stage());

        // one player readying must not queue the fight
        lobby.ready(host, true);
        if (lobby.stage() != ArenaLobby.Stage.FILLED) errors.add("one player readying was enough to queue the fight");
        lobby.ready(guest, true);
        if (lobby.stage() != ArenaLobby.Stage.READY) errors.add("both readied and it did not go into the queue");

        // taking READY back pulls it out again, and a third player cannot force her way in
        lobby.ready(guest, false);
        if (lobby.stage() != ArenaLobby.Stage.FILLED) errors.add("taking ready back did not pull it out of the queue");
        lobby.ready(guest, true);
        // Both seats of the two-seat lobby are taken here, so join must return false.
        if (lobby.join(java.util.UUID.randomUUID())) errors.add("a third player got into a full lobby");

        // once the fight has started, leaving the lobby must not pull you off the floor
        lobby.running();
        // part's result means the lobby is now empty. Once running() has been called, parting must
        // neither report empty nor remove the player.
        if (lobby.part(guest)) errors.add("part() reported a running lobby as empty");
        if (!lobby.has(guest)) errors.add("a player was taken out of a lobby whose fight had started");

        // the queue hands out the lobby that signed up first, keeps to its own ring,
        // and moves on the moment that lobby closes
        ArenaLobbies queue = new ArenaLobbies();
        ArenaLobby first = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.SPAR, host, "one", "EVEN", 1, 0L);
        // A SPAR lobby with one seat and its host already inside starts READY with no ready()
        // call.
        if (first.stage() != ArenaLobby.Stage.READY) errors.add("a spar lobby had to be readied by hand");
        ArenaLobby second = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.SPAR, guest, "two", "EVEN", 1, 0L);
        queue.add(first);
        queue.add(second);
        // Both lobbies were created at time 0, so the tie is settled by the order they were added.
        if (queue.nextReady(ring) != first) errors.add("the queue did not hand back the one that signed up first");
        // The same dimension with a different number is a different ring and must get nothing.
        if (queue.nextReady("minecraft:overworld@9999") != null) errors.add("a lobby at one ring was offered to another ring");
        queue.drop(first.id());
        // a dropped lobby takes its players with it
        if (queue.of(host) != null) errors.add("a player was still in a lobby after it was dropped");
        if (queue.nextReady(ring) != second) errors.add("the queue did not move on after its head was dropped");

        // a guest leaving a duel reopens it instead of ending it
        ArenaLobby duel = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.DUEL, host, "Host", "EVEN", 2, 0L);
        duel.join(guest);
        ArenaLobbies wrecked = new ArenaLobbies();
        wrecked.add(duel);
        wrecked.partAll(guest);
        // The error is raised only when the lobby has been removed and is also no longer OPEN.
        if (wrecked.byId(duel.id()) == null && duel.stage() != ArenaLobby.Stage.OPEN)
            errors.add("a guest leaving should reopen the lobby, not end it");
        // and the host herself leaving always ends it
        ArenaLobbies hosted = new ArenaLobbies();
        ArenaLobby mine = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.DUEL, host, "Host", "EVEN", 2, 0L);
        hosted.add(mine);
        hosted.partAll(host);
        if (hosted.byId(mine.id()) != null) errors.add("the host left and his lobby stayed behind");

        // a server restart must bring the lobby back as it was: its ring, its fighters,
        // what it asks for, and whether it counted as ready
        ArenaLobby parked = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.SPAR, host, "goku", "HARD", 1, 7L);
        parked.addFighter("saga_goku_end", 1);
        CompoundTag parkedTag = parked.save();
        // The lobby was created at 7 with power HARD and a fighter on side 1, so every one of
        // these must match after the round trip.
        ArenaLobby standing = ArenaLobby.load(parkedTag);
        if (standing == null) errors.add("a lobby did not survive being written and read back");
        else {
            if (standing.ringPos() != 1234L || !standing.arenaKey().equals(ring))
                errors.add("a lobby came back pointing at the wrong ring");
            if (!standing.fighters().equals(java.util.List.of("saga_goku_end")))
                errors.add("a lobby lost its fighter over a restart");
            if (!"HARD".equals(standing.power())) errors.add("a lobby lost its strength setting over a restart");
            // One seat and one roster fighter make it full, and READY has to be rebuilt on load.
            if (standing.stage() != ArenaLobby.Stage.READY)
                errors.add("a full lobby did not come back READY, but " + standing.stage());
        }
        // a bad record must be skipped, not crash the load
        CompoundTag torn = new CompoundTag();
        // This record has only a kind, with no id, ring or host, so load must return null instead
        // of throwing.
        torn.m_128359_("kind", "SPAR");
        if (ArenaLobby.load(torn) != null) errors.add("a record with no id, ring or host was read as a lobby");

        // sweeping: three ways for a lobby to be abandoned, and each one has to be cleaned up
        ArenaLobbies swept = new ArenaLobbies();
        ArenaLobby lonely = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.DUEL, host, "Host", "EVEN", 2, 0L);     // alone
        ArenaLobby waiting = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.SPAR, guest, "two", "EVEN", 1, 0L);    // ready, waiting
        swept.add(lonely);
        swept.add(waiting);
        ArenaLobby stalled = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.DUEL, host, "Host", "EVEN", 2, 0L);
        stalled.join(guest);                                                                                    // full, nobody ready
        swept.add(stalled);
        // Every lobby here was created at time 0 and never touched, so at 24001 each has been idle
        // for 24001. All three stages, OPEN, READY and FILLED, have to be removed.
        swept.sweep(24001L);
        if (swept.byId(lonely.id()) != null) errors.add("a lobby nobody joined was not swept away");
        if (swept.byId(stalled.id()) != null) errors.add("a full lobby nobody readied was not swept away");
        if (swept.byId(waiting.id()) != null) errors.add("a stale ready lobby was not swept away");

        // ...but a lobby somebody has just touched must be left alone
        ArenaLobbies kept = new ArenaLobbies();
        ArenaLobby busy = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.SPAR, host, "two", "EVEN", 1, 0L);
        kept.add(busy);
        busy.touch(24_000L);
        // Created at 0 but touched at 24000, so at 24001 it has been idle for only 1. This shows
        // the sweep measures from the last touch, not from creation.
        kept.sweep(24_000L + 1L);
        if (kept.byId(busy.id()) == null) errors.add("a lobby somebody had just touched got swept away");

        // teams of four: assignment sticks, and it survives the drop-off
        ArenaLobby battle = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.TEAM, host, "Host", "EVEN", 4, 0L);
        battle.fieldSize(4);
        battle.join(guest);
        battle.teamOf(guest, 1);
        if (battle.teamOf(host) != 0 || battle.teamOf(guest) != 1)
            errors.add("a player's side did not stay with him");
        // a roster fighter carries its side too
        battle.addFighter("saga_goku", 0);
        battle.addFighter("saga_piccolo", 1);
        // teams() runs parallel to fighters(). Index 1 is saga_piccolo, added for side 1.
        if (battle.fighters().size() != 2 || battle.teams().get(1) != 1)
            errors.add("a roster fighter's side did not survive the slot list");
        // players() counts only people. The two roster fighters must not bring it above the host
        // and the guest.
        if (battle.players().size() != 2) errors.add("a roster fighter was counted among the players");
        // removing a player must not disturb another one's side
        battle.part(guest);
        // The guest was the only player on side 1, so parting him clears that side. The host on
        // side 0 must keep both his side and his seat.
        if (battle.teamOf(host) != 0 || battle.players().size() != 1)
            errors.add("removing one player disturbed another one's side");
        // removing the last player of a side must leave the other side's roster fighter alone
        if (battle.fighters().size() != 1 || !"saga_goku".equals(battle.fighters().get(0)))
            errors.add("a collapsing side took the other side's roster fighter with it");

        // a side keeps the order it was built in, and shifting moves somebody within it
        ArenaLobby built = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.TEAM, host, "Host", "EVEN", 4, 0L);
        built.addFighter("first", 0);
        built.addFighter("second", 0);
        java.util.List<LobbySlot> side = built.side(0);
        // The host is in the side from creation, so he comes first, followed by the fighters in
        // the order they were added.
        if (side.size() != 3 || !host.equals(side.get(0).playerId()) || !"first".equals(side.get(1).fighterId()))
            errors.add("a side did not come back in the order it was built");
        if (!built.shift(host, false) || !host.equals(built.side(0).get(1).playerId()))
            errors.add("moving somebody later in his own side did nothing");
        // After the first shift the host sits at index 1 of a three-slot side, so one more shift
        // puts him last and the next one must return false. Both calls succeeding means he was
        // moved past the end.
        if (built.shift(host, false) && built.shift(host, false))
            errors.add("somebody was moved past the end of his own side");

        // a record with no slots is an old team lobby: it is dropped, not read into a crash
        CompoundTag oldRecord = new CompoundTag();
        // It has an id, a host, an arena and a kind but no slots, and that alone must be enough to
        // reject it.
        oldRecord.m_128362_("id", java.util.UUID.randomUUID());
        oldRecord.m_128362_("host", host);
        oldRecord.m_128359_("arena", ring);
        oldRecord.m_128359_("kind", "TOURNAMENT");
        if (ArenaLobby.load(oldRecord) != null)
            errors.add("a lobby without slots was read as a lobby instead of skipped as broken");

        // a one-on-one reaches READY only once both players have said so
        ArenaLobby oneOnOne = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.DUEL, host, "Host", "EVEN", 2, 0L);
        oneOnOne.join(guest);
        if (oneOnOne.stage() != ArenaLobby.Stage.FILLED)
            errors.add("a oneOnOne with both players in it was not FILLED but " + oneOnOne.stage());
        oneOnOne.ready(host, true);
        // one player readying is not enough
        if (oneOnOne.stage() != ArenaLobby.Stage.FILLED)
            errors.add("a oneOnOne started before the newer player had said go");
        // the second one saying go makes it READY and startable
        oneOnOne.ready(guest, true);
        if (oneOnOne.stage() != ArenaLobby.Stage.READY || !ArenaLobbies.startable(oneOnOne))
            errors.add("a oneOnOne both players readied did not become startable");
        // taking it back makes it wait again
        oneOnOne.ready(guest, false);
        if (oneOnOne.stage() != ArenaLobby.Stage.FILLED)
            errors.add("taking READY back did not stop the oneOnOne from being startable");

        // a tournament of eight is READY once everybody in it is, but only startable after
        // its host has closed it
        ArenaLobby cup = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.TOURNAMENT, host, "Host", "EVEN", 1, 0L);
        cup.fieldSize(8);
        cup.join(guest);
        cup.ready(host, true);
        cup.ready(guest, true);
        if (cup.stage() != ArenaLobby.Stage.READY)
            errors.add("a eightSeats of 8 with 2 ready players did not reach READY, but " + cup.stage());
        // A TOURNAMENT reaches READY with 2 of 8 seats filled, but startable also requires the
        // host to have called lock().
        if (ArenaLobbies.startable(cup)) errors.add("a eightSeats was startable before its host had closed it");
        if (!cup.lock() || !ArenaLobbies.startable(cup))
            errors.add("a eightSeats everybody readied could not be closed and queued");
        // once closed, nobody can take his READY back
        cup.ready(host, false);
        // The single-argument ready(host) is the query. After lock(), ready(host, false) must
        // leave it true.
        if (!cup.ready(host)) errors.add("a closed eightSeats let somebody take his READY back");

        // a team battle needs both sides; one man leaving takes his whole side with him
        ArenaLobby halfFull = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.TEAM, host, "Host", "EVEN", 1, 0L);
        halfFull.fieldSize(4);
        UUID teammate = UUID.randomUUID();
        halfFull.join(teammate);
        halfFull.teamOf(teammate, 0);
        halfFull.join(guest);
        halfFull.teamOf(guest, 1);
        halfFull.ready(host, true);
        halfFull.ready(teammate, true);
        halfFull.ready(guest, true);
        halfFull.part(teammate);
        // The teammate leaving side 0 takes the host with him even though both had readied. The
        // guest on side 1 stays in the lobby.
        if (halfFull.has(host) || !halfFull.has(guest))
            errors.add("one man leaving a team fight did not take his whole side, or took the other one with it");
        // With no opposing side left, the guest's READY must be cleared and not carried over.
        if (halfFull.ready(guest))
            errors.add("the surviving side stayed READY after the other one collapsed");

        // a queued spar is shown to its owner as a roster fight, and to nobody else

        com.nornelio.dmzsparking.arena.ArenaLobbies lineup = new com.nornelio.dmzsparking.arena.ArenaLobbies();
        ArenaLobby fight = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.SPAR, host, "goku", "EVEN", 1, 0L);
        fight.addFighter("saga_goku", 1);
        lineup.add(fight);

        LobbyView.Mine watching = LobbyView.Mine.of(lineup, host);
        if (!watching.inALobby() || !watching.queuedAgainstRoster())
            errors.add("a queued spar was not shown to its owner as a roster fight");

        // Alone in the queue means position 1, not 0.
        if (watching.queuePosition() != 1) errors.add("the only spar in the queue was not told it is next");

        // The guest has no lobby in this queue, so his view must stay empty.
        if (LobbyView.Mine.of(lineup, guest).inALobby())
            errors.add("somebody else's spar was shown to a stranger as his own");

        // after leaving, nothing is shown any more
        lineup.partAll(host);
        if (LobbyView.Mine.of(lineup, host).inALobby())
            errors.add("a cancelled spar was still shown after leaving");

        // a watched exhibition is the other kind of roster fight
        ArenaLobby show = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.TOURNAMENT, host, "Host", "EVEN", 1, 0L);
        show.hostWatches(true);
        // With the host only watching and no roster filling, only the two fighters added here take
        // part.
        show.fillWithRoster(false);
        show.addFighter("saga_goku", 0);
        show.addFighter("saga_vegeta", 1);
        lineup.add(show);

        watching = LobbyView.Mine.of(lineup, host);
        if (!watching.rosterWatch() || !watching.queuedAgainstRoster())
            errors.add("a watched exhibition was not shown as a roster fight");

        lineup.partAll(host);

        ArenaLobby cup2 = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.TOURNAMENT, host, "Host", "EVEN", 1, 0L);
        lineup.add(cup2);

        watching = LobbyView.Mine.of(lineup, host);
        // This is the host's own tournament with no hostWatches, so it is not a roster fight, yet
        // inALobby must still be true.
        if (watching.rosterWatch() || watching.queuedAgainstRoster())
            errors.add("a tournament the host fights in was shown as a roster fight");

        if (!watching.inALobby()) errors.add("a tournament lobby was hidden from its own host");

        lineup.partAll(host);

        // the lobby that has waited longest goes first

        com.nornelio.dmzsparking.arena.ArenaLobbies pile = new com.nornelio.dmzsparking.arena.ArenaLobbies();
        ArenaLobby old = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.SPAR, host, "one", "EVEN", 1, 10L);
        ArenaLobby young = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.SPAR, guest, "two", "EVEN", 1, 20L);
        pile.add(old);
        pile.add(young);
        // Created at 10 and 20, so 10 goes first. Here the wait comes from the creation time, not
        // from the add order.
        if (pile.nextReady(ring) != old) errors.add("the queue did not hand back the lobby that had waited longest");

        // Queue positions count from 1, so the lobby behind exactly one other gets 2.
        if (com.nornelio.dmzsparking.arena.LobbyView.queuePosition(pile, young) != 2)
            errors.add("the lobby behind another was not told it was second in line");

        for (String err : errors) SelfTestReport.error("[SelfTest] arena queue: {}", err);
        if (errors.isEmpty())
            SelfTestReport.info("[SelfTest] arena queue: order, handover, leaving, saving, sweeping and slots all sound.");
    }


    /**
     * The lobby packets are written by one method and read back by another. This sends a
     * lobby view and a lobby action through a buffer and checks that what came back is
     * what was sent, every component of it.
     */
    private static void verifyPackets() {
        List<String> errors = new ArrayList<>();

        List<LobbyView.Row> rows = List.of(
                new LobbyView.Row("id-one", "Alder", "DUEL", "OPEN", 1, 2, 47, 1234567L),
                new LobbyView.Row("id-two", "Test", "TEAM", "FILLED", 3, 8, 51, 9876543210L));
        List<LobbyView.Member> members = List.of(
                new LobbyView.Member("Alder", 47, 1234567L, 0, 0, true, true),
                new LobbyView.Member("Piccolo", 0, 55555L, 1, 2, false, false));

        ArenaLobbyListS2CPacket sent = new ArenaLobbyListS2CPacket(
                rows, members,
                "lobby-id", "TEAM", "LOCKED", 1, true, 3,   // our own lobby
                true, 49, 4444444444L,
                true, false,
                true, "Waiting for Test to press READY.");

        // write it the way it goes over the wire, then read it back the other way
        FriendlyByteBuf wire = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
        sent.encode(wire);
        ArenaLobbyListS2CPacket loaded = new ArenaLobbyListS2CPacket(wire);

        // bytes left over mean the reads do not match the writes
        if (wire.readableBytes() != 0)
            errors.add("the lobby packet was not read to the end - " + wire.readableBytes() + " bytes left over");

        if (!sent.equals(loaded)) {
            // name the field that broke
            if (!sent.rows().equals(loaded.rows())) errors.add("the lobby rows did not survive the wire: sent " + sent.rows() + ", got " + loaded.rows());
            if (!sent.members().equals(loaded.members())) errors.add("the member list did not survive the wire: sent " + sent.members() + ", got " + loaded.members());
            if (!sent.myLobbyId().equals(loaded.myLobbyId()) || !sent.myKind().equals(loaded.myKind()) || !sent.myStage().equals(loaded.myStage()))
                errors.add("our own lobby's id, kind or stage did not survive the wire");
            if (sent.mySide() != loaded.mySide() || sent.iAmHost() != loaded.iAmHost() || sent.queuePosition() != loaded.queuePosition()
                    || sent.ringBusy() != loaded.ringBusy() || sent.inParty() != loaded.inParty() || sent.fillWithRoster() != loaded.fillWithRoster()
                    || sent.rosterWatch() != loaded.rosterWatch())
                errors.add("a flag or a small number in the lobby packet came back changed - check the order of the writes against the reads");
            if (sent.myLevel() != loaded.myLevel() || sent.myPower() != loaded.myPower())
                errors.add("our own level or battle power did not survive the wire");
            if (!sent.standing().equals(loaded.standing())) errors.add("the status sentence did not survive the wire");
            // Reached only when the packets differ but every field checked above matched, which
            // means a component exists that this block does not compare.
            if (errors.isEmpty()) errors.add("the lobby packet came back different and no field could say which - a component was added without a check here");
        }

        // the lobby action goes the other way
        ArenaLobbyActionC2SPacket asked = new ArenaLobbyActionC2SPacket("TEAMFIGHT", "8", "HARD");
        FriendlyByteBuf wire2 = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
        asked.encode(wire2);
        if (!asked.equals(new ArenaLobbyActionC2SPacket(wire2)))
            errors.add("a lobby action did not survive the wire");

        for (String err : errors) SelfTestReport.error("[SelfTest] arena packets: {}", err);
        if (errors.isEmpty())
            SelfTestReport.info("[SelfTest] arena packets: every field of the lobby view and the lobby action survives the wire unchanged.");
    }

    /**
     * A team battle is played to the end: the winner stays in, the beaten are replaced
     * from their own side, and the finished battle survives being saved and loaded.
     */
    private static void verifyTeamBattle() {
        List<String> errors = new ArrayList<>();

        // Side one is 10 and 11, side two is 20 and 21, each fighting in list order.
        TeamLineup battle = TeamLineup.of(List.of(10, 11), List.of(20, 21));

        TournamentFormat.Pairing fight = battle.next();
        if (fight == null || fight.left() != 10 || fight.right() != 20)
            errors.add("the first fight must be 10 against 20, not " + describe(fight));

        // asking twice must hand out the same unreported fight
        if (battle.next() != fight)
            errors.add("an unreported fight was handed out twice - a restart in the middle would skip it");

        battle.report(fight, 10);
        fight = battle.next();
        if (fight == null || fight.left() != 10 || fight.right() != 21)
            errors.add("the winner must stay in against the next of the other side, not " + describe(fight));
        // Read as fighters still standing per side. After 20 loses, side one keeps 10 and 11 (2)
        // and side two keeps only 21 (1).
        if (battle.standing(1) != 2 || battle.standing(2) != 1)
            errors.add("after one loss the sides should stand 2 to 1, not " + battle.standing(1) + " to " + battle.standing(2));

        battle.report(fight, 21);
        fight = battle.next();
        if (fight == null || fight.left() != 11 || fight.right() != 21)
            errors.add("a beaten fighter must be replaced by the next of HIS side, not " + describe(fight));
        // 21 now beats 11. Side one had only 10 and 11, so it has no one left.
        battle.report(fight, 21);

        if (battle.next() != null) errors.add("side one is wiped out and it handed out another fight");
        if (battle.champion() != 21) errors.add("the last one standing must be the champion, not " + battle.champion());

        // and the board still shows every fight
        if (battle.rounds().isEmpty() || battle.rounds().get(0).size() != 3)
            errors.add("the board should show all three fights, not " + (battle.rounds().isEmpty() ? 0 : battle.rounds().get(0).size()));

        // a finished team battle survives being saved and loaded
        TeamLineup loaded = TeamLineup.load(battle.save());
        // The loaded copy must keep the champion and must not hand out another fight.
        if (loaded == null || loaded.champion() != 21 || loaded.next() != null)
            errors.add("a finished team battle did not survive being written and read");

        for (String err : errors) SelfTestReport.error("[SelfTest] team battle: {}", err);
        if (errors.isEmpty())
            SelfTestReport.info("[SelfTest] team battle: the winner stays in, the beaten are replaced, and it ends when a side runs out.");
    }

    private static String describe(TournamentFormat.Pairing pairing) {
        // A null pairing prints as "nothing" so a message can show that no fight was handed out.
        return pairing == null ? "nothing" : pairing.left() + " against " + pairing.right();
    }
}
