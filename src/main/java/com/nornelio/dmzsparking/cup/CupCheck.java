/*
 * Builds the /tournament command and a set of self-checks of the cup against DragonMineZ's
 * tournament classes. check gathers the complaint strings from the other cup parts' own checks. It
 * then adds four local checks: reflective lookups of required DragonMineZ methods, a run and
 * bracket round trip through DragonMineZ's tag format, bench and crowd rules, and pick roles with
 * network-frame round trips. Every local check reports a failed expectation by appending to the
 * one shared list, so a caller sees all such failures together.
 */
package com.nornelio.dmzsparking.cup;

import com.dragonminez.server.world.tournament.Tournament;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Self-checks of the cup against DragonMineZ' tournament classes and formats,
 *  by round trip, plus the tournament command. */
public final class CupCheck {
    private CupCheck() {}

    /** The /tournament command, with the op-only venues subcommand. */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("tournament")
                .executes(ctx -> {
                    // The bare command sends the caller the current offer with no error and
                    // reports 1. The venues branch first requires a permission check at level 2
                    // before CupService.venues runs.
                    ServerPlayer player = ctx.getSource().m_81375_();
                    CupService.sendOffer(player, null);
                    return 1;
                })
                .then(Commands.m_82127_("venues")
                        .requires(source -> source.m_6761_(2))
                        .executes(ctx -> CupService.venues(ctx.getSource().m_81375_())));
    }

    /** Runs every check and returns the complaints; an empty list means all passed. */
    public static List<String> check() {
        // Copies the first part's list so the rest can be appended to it; the call order fixes the
        // order of the complaints.
        List<String> complaints = new ArrayList<>(CupRules.check());
        complaints.addAll(CupState.check());
        complaints.addAll(CupOrphans.check());
        complaints.addAll(TournamentShield.check());
        complaints.addAll(CupKnockout.check());
        complaints.addAll(CupGuests.check());
        complaints.addAll(CupHosts.check());
        complaints.addAll(CupHostFigures.check());
        complaints.addAll(CupWatchers.check());
        // The local checks run last and write into the same list.
        signatures(complaints);
        roundTrip(complaints);
        bench(complaints);
        picksAndFrames(complaints);
        return complaints;
    }

    /**
     * Only picks with the role Q or F count, and the request's and the
     * offer's frames read back exactly as they were written.
     */
    private static void picksAndFrames(List<String> complaints) {
        // 1. only Q and F picks carry a role
        if (CupService.role("Q:tier:1") != 'Q' || CupService.role("F:title:champion") != 'F'
                || CupService.role("X:tier:1") != '\0' || CupService.role("Q:") != '\0'
                || CupService.role("Qtier:1") != '\0' || CupService.role(null) != '\0') {
            // Expected roles are 'Q' and 'F' for that letter followed by a colon and more text.
            // The result is '\0' for any other letter ('X:'), for nothing after the colon ('Q:'),
            // for no colon after the letter ('Qtier:1') and for null.
            complaints.add("tor 6: a pick without the role Q or F was taken");
        }
        // 2. the request's frame
        CupActionC2S sent = new CupActionC2S(CupActionC2S.CONFIRM, true,
                List.of("Q:tier:0", "F:title:semi"), new UUID(4, 5), (byte) 2,
                250, -77L, 31);
        // The sample request has percent 250, draw -77 and npc 31. The record read back must equal
        // it field by field, with the picks list and the UUID compared by value.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        sent.encode(buf);
        if (!sent.equals(new CupActionC2S(buf))) {
            complaints.add("tor 6: the window's request did not read back as sent");
        }
        // 3. the offer, with and without a watched ring
        List<BlockPos> stages = Arrays.<BlockPos>asList(
                new BlockPos(640, 70, 0), null);
        // Each sample offer is encoded and decoded twice, once with a watched ring at (640, 70, 0)
        // and once with none, and must equal its source both times.
        for (BlockPos watch : stages) {
            CupOfferS2C offer = new CupOfferS2C((byte) 0, 8, true, false, List.of(),
                    List.of(), true, "", 12, "entity.dmzsparking.saga_super_vados", false,
                    List.of(new CupVenues.Line(8, "gui.dmzsparking.cup.board.running", "Host|1")),
                    List.of("dragonminez:saga_raditz", "fighter:tien"), 8, watch);
            FriendlyByteBuf ob = new FriendlyByteBuf(Unpooled.buffer());
            offer.encode(ob);
            if (!offer.equals(new CupOfferS2C(ob))) {
                complaints.add("p-turnier2: the window's offer did not read back as sent"
                        + " (fill, fillTo or the watched ring " + watch + ")");
            }
        }
        // 4. too many entrants do not read
        FriendlyByteBuf big = new FriendlyByteBuf(Unpooled.buffer());
        // Only action, ringOut and a count of 19 are written. readPicks must throw on the count
        // before it reaches the missing bytes, so arriving at the next statement means the limit
        // did not hold.
        big.writeByte(CupActionC2S.CONFIRM);
        big.writeBoolean(false);
        big.m_130130_(CupActionC2S.MOST_PICKS + 1);
        try {
            new CupActionC2S(big);
            complaints.add("tor 6: a request with too many entrants was read");
        } catch (IllegalArgumentException expected) { }
    }

    /**
     * Who waits on the bench beside the ring, checked on brackets loaded from
     * DragonMineZ' own format, and where the crowd stands.
     */
    private static void bench(List<String> complaints) {
        // p is used only to make the one player slot among the seeds.
        UUID p = new UUID(1, 1);
        // one player and three computer fighters
        List<String> seeds = new ArrayList<>(List.of(Tournament.Bracket.slotFor(p),
                "dragonminez:saga_raditz", "dragonminez:saga_nappa", "dragonminez:saga_dodoria"));
        // The map stays empty, so no computer fighter gets a strength index here.
        Map<String, Integer> cpu = new LinkedHashMap<>();
        Tournament.Bracket b = Tournament.Bracket.load(CupService.bracketTag(
                "dmzsparking_cupnpc_1", seeds, cpu, "dragonminez:saga_zarbon", "", "dragonminez:saga_ginyu"));
        // The expected bench is nappa and dodoria, then zarbon and ginyu from bracketTag's extra
        // arguments. Raditz, counted as a fighter of the next bout, and the player slot are left
        // off.
        List<String> waiting = CupWatch.waiting(b);
        if (!waiting.equals(List.of("dragonminez:saga_nappa", "dragonminez:saga_dodoria",
                "dragonminez:saga_zarbon", "dragonminez:saga_ginyu"))) {
            complaints.add("bench: round one's waiting fighters are " + waiting);
        }
        // This is checked apart from the exact list, so it also catches raditz or any player slot
        // in an otherwise different bench.
        if (waiting.contains("dragonminez:saga_raditz") || waiting.stream().anyMatch(Tournament.Bracket::isPlayerSlot)) {
            complaints.add("bench: a fighter of the next bout or a player stands on the bench");
        }
        // after round one the semifinalist fights now and does not wait
        Tournament.Bracket semi = Tournament.Bracket.load(CupService.bracketTag(
                "dmzsparking_cupnpc_1", new ArrayList<>(List.of("dragonminez:saga_raditz", "dragonminez:saga_nappa")),
                new LinkedHashMap<>(), "dragonminez:saga_zarbon", "", "dragonminez:saga_ginyu"));
        // Raditz wins match 0 and the round advances. Afterwards the bench must hold only ginyu,
        // so zarbon, who stood on the round-one bench above, must be gone.
        semi.recordWinner(0, "dragonminez:saga_raditz");
        semi.advanceRound();
        if (!CupWatch.waiting(semi).equals(List.of("dragonminez:saga_ginyu"))) {
            complaints.add("bench: in the semifinal the bench holds " + CupWatch.waiting(semi)
                    + " - the semifinalist fights now");
        }
        // sixteen entrants: no more than eight wait at the ring
        List<String> many = new ArrayList<>();
        // Sixteen computer seeds, named saga_e0 to saga_e15, with no extra fighters; the bench
        // size must come out at exactly eight.
        for (int i = 0; i < 16; i++) {
            many.add("dragonminez:saga_e" + i);
        }
        if (CupWatch.waiting(Tournament.Bracket.load(CupService.bracketTag(
                "dmzsparking_cupnpc_1", many, new LinkedHashMap<>(), "", "", ""))).size() != 8) {
            complaints.add("bench: more than 8 fighters stand at the ring");
        }
        // the crowd for 6 stands wider than the crowd for 1, and both clear the ring
        if (CupWatch.crowdHalf(6) <= CupWatch.crowdHalf(1) || CupWatch.crowdHalf(1) <= 6) {
            // Requires crowdHalf(6) > crowdHalf(1) > 6. For example, halves of 9 and 7 pass, while
            // a half of 6 for argument 1 fails.
            complaints.add("crowd: Cell's crowd stands on the platform, or a lawn's on the ring");
        }
    }

    /** Every DragonMineZ method the cup relies on must exist in the loaded jar. */
    private static void signatures(List<String> complaints) {
        // Each row is a binary class name, with $ for nested classes, plus a method name. Only the
        // name is matched, so any overload or parameter list satisfies the row.
        String[][] wanted = {
                {"com.dragonminez.server.world.tournament.Tournament$Run", "load"},
                {"com.dragonminez.server.world.tournament.Tournament$Run", "eliminate"},
                {"com.dragonminez.server.world.tournament.Tournament$Run", "setPhase"},
                {"com.dragonminez.server.world.tournament.Tournament$Run", "setActiveFighter"},
                {"com.dragonminez.server.world.tournament.Tournament$Run", "setActiveRival"},
                {"com.dragonminez.server.world.tournament.Tournament$Progress", "putRun"},
                {"com.dragonminez.server.world.tournament.Tournament$Progress", "activeRuns"},
                {"com.dragonminez.server.world.tournament.Tournament$Service", "openForAll"},
                {"com.dragonminez.server.world.tournament.Tournament$Service", "pushBracket"},
                {"com.dragonminez.server.world.tournament.Tournament$Service", "sendBracket"},
                {"com.dragonminez.server.world.tournament.Tournament$Manager", "knockOut"},
                {"com.dragonminez.server.world.tournament.Tournament$Manager", "knockOutOpponent"},
                {"com.dragonminez.server.world.tournament.Tournament$Manager", "isFighting"},
                {"com.dragonminez.server.world.tournament.Tournament$Manager", "isInGrace"},
                {"com.dragonminez.server.world.tournament.Tournament$Manager", "ownerOf"},
                {"com.dragonminez.server.world.tournament.Tournament$Manager", "fighterFor"},
                {"com.dragonminez.server.world.tournament.Tournament$Manager", "nextBout"},
                {"com.dragonminez.server.world.tournament.Tournament$Manager", "roll"},
                {"com.dragonminez.server.world.tournament.Tournament$Bracket", "resolveFighter"},
                {"com.dragonminez.server.world.tournament.Tournament$RingAnchor", "toWorld"},
                {"com.dragonminez.server.world.tournament.Tournament$RingAnchor", "arenaAt"},
        };
        for (String[] one : wanted) {
            try {
                boolean found = false;
                // getDeclaredMethods covers methods declared on the class itself, private ones
                // included, but not inherited ones.
                for (Method m : Class.forName(one[0]).getDeclaredMethods()) {
                    found |= m.getName().equals(one[1]);
                }
                if (!found) complaints.add("DragonMineZ no longer has " + one[0] + "." + one[1]);
            } catch (ClassNotFoundException missing) {
                // A missing class yields one complaint for that row, and the loop goes on with the
                // next row.
                complaints.add("DragonMineZ no longer has " + one[0]);
            }
        }
    }

    /**
     * Lays out a cup run and bracket in DragonMineZ's tag format, loads them through DragonMineZ's
     * classes and checks that the keys and fields survive. It then checks that a chosen computer
     * fighter keeps its strength index.
     */
    private static void roundTrip(List<String> complaints) {
        UUID a = new UUID(1, 1);
        UUID b = new UUID(2, 2);
        UUID c = new UUID(3, 3);

        // three players: four seats and one bye
        List<String> entrants = List.of(Tournament.Bracket.slotFor(a),
                Tournament.Bracket.slotFor(b), Tournament.Bracket.slotFor(c));
        // board pads the three player slots to four seats, the fourth being a bye, as the seed
        // check below expects.
        List<String> board = CupRules.board(entrants);
        Map<String, Integer> sources = new LinkedHashMap<>();
        CompoundTag bracketTag = CupService.bracketTag("dmzsparking_cup_1", board, sources,
                "", "", "");
        // The run has deadline 1200, ring centre (10, 27, -5) and the overworld, and the second
        // argument is left null.
        CompoundTag runTag = CupService.runTag("dmzsparking_cup_1", null, List.of(a, b, c),
                bracketTag, 1200L, new BlockPos(10, 27, -5), "minecraft:overworld");
        Tournament.Run run = Tournament.Run.load(runTag);

        // ours -> theirs -> ours: none of our keys may be dropped
        CompoundTag back = run.save();
        // Only the presence of each key is compared here; the values are checked through the
        // getters below.
        for (String key : runTag.m_128431_()) {
            if (!back.m_128441_(key)) {
                complaints.add("DragonMineZ' run dropped our key " + key);
            }
        }
        // our fields land in theirs
        if (!run.getTournamentId().equals("dmzsparking_cup_1")
                || !run.getParticipants().equals(List.of(a, b, c))
                || run.getPhase() != Tournament.Run.Phase.RULES
                || !new BlockPos(10, 27, -5).equals(run.getRingCentre())
                || !a.equals(run.getActiveFighter()) || run.getPhaseDeadline() != 1200L) {
            // The active fighter is expected to be a, the first participant, and the phase is
            // expected to be RULES.
            complaints.add("a run in DragonMineZ' format did not read back as laid out");
        }

        Tournament.Bracket bracket = run.getBracket();
        if (!bracket.getSeeds().equals(board) || bracket.getSeeds().size() != 4) {
            complaints.add("three players did not get four seats with one bye");
        }
        // With only player slots and an empty source map, hasContenders must be false.
        if (bracket.hasContenders()) {
            complaints.add("a field of players counts a computer fighter");
        }
        // the semifinal's second slot, the champion and the finalist are still empty
        String[] semi = bracket.matchSlots(bracket.semiRound(), 0);
        if (semi.length != 2 || !semi[1].isEmpty() || !bracket.getChampion().isEmpty()
                || bracket.hasFinalist()) {
            // In the semifinal's first match the second slot must be an empty string, the champion
            // must be empty too, and no finalist may be set.
            complaints.add("the empty title chain is not empty in DragonMineZ' bracket");
        }

        // a chosen computer fighter counts and keeps its strength index
        List<String> mixed = new ArrayList<>(entrants);
        mixed.add("dragonminez:saga_kid_goku");
        Map<String, Integer> cpu = new LinkedHashMap<>();
        // kid_goku gets strength index 3; once loaded, hasContenders must be true and sourceOf
        // must return 3.
        cpu.put("dragonminez:saga_kid_goku", 3);
        Tournament.Bracket withCpu = Tournament.Bracket.load(CupService.bracketTag(
                "dmzsparking_cupnpc_1", CupRules.board(mixed), cpu, "", "", ""));
        if (!withCpu.hasContenders() || withCpu.sourceOf("dragonminez:saga_kid_goku") != 3) {
            complaints.add("a chosen computer fighter lost its strength index");
        }
    }
}
