package com.nornelio.dmzsparking;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import com.nornelio.dmzsparking.battlepower.BattlePowerText;
import com.nornelio.dmzsparking.command.CommandWords;
import com.nornelio.dmzsparking.cup.CupCheck;
import com.nornelio.dmzsparking.dev.DevMode;
import com.nornelio.dmzsparking.galaxy.GalaxyState;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.story.Era;
import com.nornelio.dmzsparking.story.Prerequisites;
import com.nornelio.dmzsparking.story.Scenes;
import com.nornelio.dmzsparking.story.Stages;
import com.nornelio.dmzsparking.story.StoryController;
import com.nornelio.dmzsparking.story.StoryEvent;
import com.nornelio.dmzsparking.story.StoryEvents;
import com.nornelio.dmzsparking.story.StoryState;
import com.nornelio.dmzsparking.tournament.TournamentPower;
import com.nornelio.dmzsparking.vegeta.SiteSurvey;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.common.Mod;

/**
 * Self checks of the mod; every finding is reported through SelfTestReport.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")

public final class SelfTest {

    /** Walks the live command tree for what a player and an operator can reach. */
    private static void verifyCommandRights(MinecraftServer server) {
        List<String> problems = new ArrayList<>();
        CommandDispatcher<CommandSourceStack> dispatcher =
                server.m_129892_().m_82094_();
        CommandNode<CommandSourceStack> root = dispatcher.getRoot().getChild("dmzsparking");
        CommandNode<CommandSourceStack> alias = dispatcher.getRoot().getChild("sparking");
        // Every later step walks this root, so nothing else is checked without it.
        if (root == null) {
            SelfTestReport.error("[SelfTest] command rights: /dmzsparking is not registered");
            return;
        }
        // Permission level 0 for a plain player, 2 for an operator.
        CommandSourceStack player = server.m_129893_().m_81325_(0);
        CommandSourceStack operator = server.m_129893_().m_81325_(2);
        Set<String> forPlayer = new TreeSet<>();
        // The root itself is not added, so paths are relative to /dmzsparking.
        usableBelow(root, "", player, forPlayer);
        Set<String> expected = new TreeSet<>(List.of(
                "revive", "school", "school choice", "story", "story face", "story face event", "story skip",
                "story status", "tracker", "tracker on", "tracker off",
                "scene", "scene skip", "event", "event help", "event pledge", "event pledge confirm",
                "event decline", "event travel", "event return", "event leave", "planetfate",
                "planetfate restore", "planetfate restore planet", "planetfate restore planet confirm",
                "planetfate destroy", "planetfate destroy confirm",
                "planetfate cancel", "companion", "companion follow", "companion wait", "companion home",
                "companion dismiss", "companion dismiss code", "companion recruit", "companion recruit token",
                "companion back", "companion back token", "companion decline",
                "companion decline token",
                "companion show", "companion show who", "companion follow who", "companion wait who",
                "companion home who", "companion train", "companion train who", "companion spar",
                "companion spar who", "companion meditate", "companion meditate who", "companion stop",
                "companion stop who", "companion fight", "companion fight mode",
                "companion fight mode who", "companion focus", "companion focus focus",
                "companion focus focus who", "companion mentoring", "companion mentoring choice",
                "companion mentoring choice who", "companion dismiss person",
                "companion dismiss person who", "fighters circle", "fighters circle begin",
                "fighters circle begin token", "fighters circle back",
                "fighters circle back token", "fighters person", "fighters person key",
                "fighters person key action", "vampa", "vampa answer", "tournament", "meditate",
                "meditate status", "fighters", "sparring", "sparring leave", "warp", "warp answer",
                "yardrat", "yardrat trial", "giveup", "giveup confirm",
                "cruise", "startz", "startz confirm", "startz decline"));
        // Differences in both directions: extra paths mean an operator branch lacks its
        // requirement, and missing ones mean a player's own branch is locked. TreeSet keeps the
        // reported lists sorted.
        Set<String> tooMuch = new TreeSet<>(forPlayer);
        tooMuch.removeAll(expected);
        Set<String> missing = new TreeSet<>(expected);
        missing.removeAll(forPlayer);
        if (!tooMuch.isEmpty()) {
            problems.add("a player without operator rights reaches " + tooMuch
                    + " - an operator's branch without its requirement");
        }
        if (!missing.isEmpty()) {
            problems.add("a player cannot reach his own " + missing);
        }
        Set<String> forOperator = new TreeSet<>();
        usableBelow(root, "", operator, forOperator);
        // Operators are checked only for containment, so extra branches are not reported here.
        for (String branch : List.of("forms", "status", "world", "story repair",
                "story stand", "tracker",
                "travel", "absorb", "spawn", "vegeta prepare", "vegeta status", "vegeta cancel",
                "vegeta conflicts", "event start", "planetfate operator destroy",
                "planetfate operator restore", "companion info", "companion release")) {
            if (!forOperator.contains(branch)) {
                problems.add("an operator does not reach " + branch);
            }
        }
        // Test branches exist exactly when dev mode is on.
        for (String branch : List.of("event testroll", "companion test win",
                "fighters test", "living test", "living glide")) {
            // Comparing with DevMode.on() reports both directions: a test branch offered in a
            // release start, and one missing in dev mode.
            if (forOperator.contains(branch) != DevMode.on()) {
                problems.add((forOperator.contains(branch)
                        ? "a release start offers the test branch " : "an operator does not reach ") + branch);
            }
        }
        // Identity comparison: the alias must redirect to this very root node, and a plain player
        // must be able to use it.
        if (alias == null || alias.getRedirect() != root || !alias.canUse(player)) {
            problems.add("the short form /sparking does not lead everybody into the same tree");
        }
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] command rights: {}", problem);
        }
        // The summary is written only when no problem was reported.
        if (problems.isEmpty()) {
            SelfTestReport.info("[SelfTest] command rights: a player reaches story face, skip, status, " +
                    "his tracker, his kept revival wishes, his answers at the school and his own companion - " +
                    "nothing else; an operator reaches every branch, also through " +
                    "/sparking.");
        }
    }

    /** Reports the tournament's own checks. */
    private static void verifyCups() {
        List<String> problems = CupCheck.check();
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] dmz tournament: {}", problem);
        }
        if (problems.isEmpty()) {
            SelfTestReport.info("[SelfTest] dmz tournament: seats, byes, ring out (flying is " +
                    "no ground), four venues apart from each other and DragonMineZ' ring, cup records, " +
                    "left-over opponents (only ours without their bout, never a foreign or DragonMineZ' own), " +
                    "bouts sealed from each other and from spectators both ways (outside unchanged), the " +
                    "party-less knock-out (only the pairing's deadly blow, once; a 40-tick window only for " +
                    "that rival), DragonMineZ' members and a run in its save format with byes and an empty " +
                    "title chain sound.");
        }
    }

    /** The command vocabulary is English, every node.
     * The root is walked, not every registration recorded - that way
     * a node nobody listed is caught as well.
     */
    private static void verifyCommandLanguage(MinecraftServer server) {
        // Copied into a new list, so the additions below go only to this list.
        List<String> problems = new ArrayList<>(CommandWords.check());
        CommandNode<CommandSourceStack> root =
                server.m_129892_().m_82094_().getRoot().getChild("dmzsparking");
        // A one-element array lets germanNodes hand back the node count alongside its findings.
        int[] counts = {0};
        if (root == null) {
            problems.add("/dmzsparking is not registered");
        } else {
            for (String found : CommandWords.germanNodes(root, counts)) {
                problems.add("/dmzsparking " + found);
            }
        }
        problems.addAll(SiteSurvey.checkWords());
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] command language: {}", problem);
        }
        if (problems.isEmpty()) {
            SelfTestReport.info("[SelfTest] command language: {} nodes under /dmzsparking, " +
                            "every command word and argument name English; the old German ones are refused.",
                    counts[0]);
        }
    }

    /** Collects every path below node that source may use, as space-separated names. */
    private static void usableBelow(CommandNode<CommandSourceStack> node, String path,
            CommandSourceStack source, Set<String> out) {
        for (CommandNode<CommandSourceStack> child : node.getChildren()) {
            // A node the source cannot use is skipped with its whole subtree, so a usable node
            // beneath it is never listed.
            if (!child.canUse(source)) {
                continue;
            }
            // Top-level children get no leading space, so paths match the expected entries, e.g.
            // "story face".
            String here = path.isEmpty() ? child.getName() : path + " " + child.getName();
            out.add(here);
            usableBelow(child, here, source, out);
        }
    }

    /** A departing NPC holds its own scene - and the hold ends with him. */
    private static void verifyDepartureHold(MinecraftServer server) {
        String result;
        try {
            // An empty result means the probe found nothing wrong.
            result = Stages.departureHoldProbe(server);
        } catch (Exception caught) {
            // A probe that throws counts as a failed check.
            result = "the check threw: " + caught;
        }
        if (result.isEmpty()) {
            SelfTestReport.info("[SelfTest] departure hold: a leaving figure holds its own " +
                    "scene only, and the hold ends when he is gone.");
        } else {
            SelfTestReport.error("[SelfTest] departure hold: {}", result);
        }
    }

    /** The shipped records read as the contract writes them. */
    private static void verifyStoryContract(List<String> problems) {
        List<String> rejected = StoryEvents.rejected();
        if (!rejected.isEmpty()) {
            problems.add("the event table refused a shipped record: " + rejected);
        }
        StoryEvent raditz = StoryEvents.byId("raditz_arrives");
        StoryEvent saiyans = StoryEvents.byId("saiyans_arrive");
        // Later checks dereference both records, so a missing one ends this method after a single
        // report.
        if (raditz == null || saiyans == null) {
            problems.add("the event table lacks raditz_arrives or saiyans_arrive");
            return;
        }
        // All record fields sit in one condition, and a failure prints both records whole.
        boolean recordsOk = "saiyan_saga:1".equals(raditz.questKey())
                && raditz.trigger() == StoryEvent.Trigger.IMMEDIATE
                && raditz.setsPersonalEra() == Era.SAIYAN_INVASION
                && "raditz_resolved".equals(raditz.resolvedToken())
                && "raditz_resolved".equals(saiyans.requiredEvents().get(0))
                && saiyans.requiredPersonalEra() == Era.SAIYAN_INVASION
                && saiyans.trigger() == StoryEvent.Trigger.SCHEDULED
                && saiyans.clock() == StoryEvent.Clock.OWNER_ACTIVE
                && saiyans.delay() == 1800L && "saiyan_saga:7".equals(saiyans.afterQuest())
                && saiyans.podStructure().isEmpty()
                && saiyans.kind() == StoryEvent.Kind.WORLD_ARRIVAL
                && saiyans.quests().isEmpty()
                && "saiyans_arrived".equals(saiyans.resolvedToken())
                && saiyans.scene().pods() == 2 && saiyans.scene().podSpacing() == 30
                && saiyans.scene().craterRadius() == 12 && "plains".equals(saiyans.scene().biome())
                && !saiyans.driven()
                && StoryEvents.forQuest("saiyan_saga:9") != null
                && StoryEvents.forQuest("saiyan_saga:9").kind()
                           == StoryEvent.Kind.SHARED_SCENE
                && "saiyan_saga:9".equals(StoryEvents.forQuest("saiyan_saga:8").closingQuest())
                && "saiyan_saga:12".equals(StoryEvents.forQuest("saiyan_saga:11").closingQuest())
                && StoryEvents.forQuest("saiyan_saga:3") != null
                && StoryEvents.forQuest("saiyan_saga:3").ambient()
                && !StoryEvents.forQuest("saiyan_saga:3").ignoreStartBiome()
                && "message.dmzsparking.story.ambient.wilderness".equals(
                StoryEvents.forQuest("saiyan_saga:3").ambientMessage());
        if (!recordsOk) {
            problems.add("the Raditz and Saiyan records do not read as the contract writes them: "
                    + raditz + " / " + saiyans);
        }
        // The fight scenes must have their figures present and keep their recommended battle power.
        if (Scenes.of("saiyan_saga:8").arrival() != Scenes.Arrival.PRESENT
                || Scenes.of("saiyan_saga:9").arrival() != Scenes.Arrival.PRESENT
                || Scenes.of("saiyan_saga:9").recommendedBP() != 6480.0) {
            problems.add("a fight scene crashes, or lost the recommendation");
        }
        verifySceneModel(problems);
        // Battle power never locks an event; it only rates the danger.
        Set<String> tokens = Set.of("prologue_done", "arrived_on_earth");
        // Battle power is not an argument of check at all. With only the prologue tokens,
        // Era.PROLOGUE, no planet state, no plan and 0 active ticks, the Raditz gate must still be
        // open.
        Prerequisites.Gate atZero = Prerequisites.check(raditz, tokens, Era.PROLOGUE, planet -> null, null, 0L);
        // Ratios: 320 of 400 is 0.8 and must read RISKY, while 260 of 400 is 0.65 and must read
        // DANGEROUS. A recommendation of 0 against 0 must read READY.
        if (!atZero.open()
                || Prerequisites.rate(0.0, 400.0) != Prerequisites.Danger.DANGEROUS
                || Prerequisites.rate(320.0, 400.0) != Prerequisites.Danger.RISKY
                || Prerequisites.rate(260.0, 400.0) != Prerequisites.Danger.DANGEROUS
                || Prerequisites.rate(400.0, 400.0) != Prerequisites.Danger.READY
                || Prerequisites.rate(0.0, 0.0) != Prerequisites.Danger.READY
                || !"Recommended BP: 400. You: 260 - Dangerous".equals(
                Prerequisites.warning(260.0, 400.0))) {
            problems.add("battle power locks the event, or the rating reads wrong: " + atZero);
        }
        // An android's battle power (Float.MAX_VALUE) shows as "???", gets no rating and
        // no scaled rival, both as a double and clamped to a long.
        double androidBpNumber = 3.4028234663852886E38;
        // Both forms must hide. Math.min yields Long.MAX_VALUE as a double (2^63, about 9.22e18),
        // and casting that back gives exactly Long.MAX_VALUE, so an android's scoreboard value is
        // Long.MAX_VALUE.
        long onScoreboard = (long) Math.min(Long.MAX_VALUE, androidBpNumber);
        // A large but finite 2.0e15 must still show as a number. A rival scaled against 0 must
        // keep its base of 5,000 unchanged.
        if (!BattlePowerText.hidden(androidBpNumber)
                || !"???".equals(BattlePowerText.of(onScoreboard))
                || BattlePowerText.hidden(2.0e15D)
                || !"120M".equals(BattlePowerText.of(120_000_000L))
                || Prerequisites.rate(androidBpNumber, 400.0) != null
                || !"Recommended BP: 400. You: ??? - ?".equals(
                Prerequisites.warning(androidBpNumber, 400.0))
                || TournamentPower.EVEN.scale(5_000L, 0L) != 5_000L) {
            problems.add("an android's battle power reads as a number, gets a verdict, or matches an endless rival");
        }
        // The predecessor, the era order, the branched records.
        Set<String> named = new HashSet<>(tokens);
        named.add("raditz_resolved");
        // Planned at 0 and checked at 72,000 active ticks, well past the 1800 delay, so only the
        // predecessor decides. With raditz_resolved it is OPEN, without it MISSING_EVENT, even at
        // GOD_ERA.
        if (Prerequisites.check(saiyans, named, Era.SAIYAN_INVASION, planet -> null, 0L,
                       72_000L).outcome() != Prerequisites.Outcome.OPEN
                || Prerequisites.check(saiyans, tokens, Era.SAIYAN_INVASION, planet -> null, 0L,
                           72_000L).outcome() != Prerequisites.Outcome.MISSING_EVENT
                // A later era does not stand in for a missing predecessor.
                || Prerequisites.check(saiyans, tokens, Era.GOD_ERA, planet -> null, 0L,
                           72_000L).outcome() != Prerequisites.Outcome.MISSING_EVENT) {
            problems.add("an unmet predecessor did not hold, or one player's tokens opened another's story");
        }
        // The predecessor is met here, so only the era decides. PROLOGUE is below the required
        // SAIYAN_INVASION, and UNKNOWN reaches nothing, not even PROLOGUE. parse maps an unknown
        // name to UNKNOWN, while strict gives null for it.
        if (Prerequisites.check(saiyans, named, Era.PROLOGUE, planet -> null, 0L, 72_000L)
                    .outcome() != Prerequisites.Outcome.ERA
                || Prerequisites.check(saiyans, named, Era.UNKNOWN, planet -> null, 0L, 72_000L)
                           .outcome() != Prerequisites.Outcome.ERA
                || Era.UNKNOWN.reaches(Era.PROLOGUE) || !Era.GOD_ERA.reaches(Era.PROLOGUE)
                || Era.parse("TUFFLE_WAR") != Era.UNKNOWN || Era.parse("") != Era.PROLOGUE
                || Era.strict("TUFFLE_WAR") != null) {
            problems.add("the era gate or the era parser is wrong");
        }
        StoryEvent.Parsed patrol = StoryEvent.parse("frieza_patrol", JsonParser.parseString(
                "{\"kind\":\"PERSONAL_AMBIENT\",\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\","
                        + "\"requiredPlanetState\":{\"vegeta\":\"DESTROYED\"},\"questKey\":\"a:1\"}")
                .getAsJsonObject());
        // Only a destroyed planet opens the patrol; intact, unknown or no state keeps it shut.
        if (!patrol.accepted()
                || !Prerequisites.check(patrol.event(), tokens, Era.PROLOGUE,
                        planet -> GalaxyState.PlanetState.DESTROYED, null, 0L).open()
                || Prerequisites.check(patrol.event(), tokens, Era.PROLOGUE,
                                planet -> GalaxyState.PlanetState.INTACT, null, 0L).outcome()
                        != Prerequisites.Outcome.WORLD
                || Prerequisites.check(patrol.event(), tokens, Era.PROLOGUE,
                                planet -> GalaxyState.PlanetState.UNKNOWN, null, 0L).outcome()
                        != Prerequisites.Outcome.WORLD
                || Prerequisites.check(patrol.event(), tokens, Era.PROLOGUE,
                                planet -> null, null, 0L).outcome()
                        != Prerequisites.Outcome.WORLD) {
            problems.add("the world gate reads the planet wrongly: " + patrol);
        }
        // A party's era counts while joined but is not copied; the own era only moves forward.
        CompoundTag era = new CompoundTag();
        Era.advance(era, Era.SAIYAN_INVASION);
        // effective prefers the party era when one is given and falls back to the own era on null.
        // The stored era stays SAIYAN_INVASION either way.
        Era atJoin = Era.effective(Era.of(era), Era.POST_BUU);
        Era alone = Era.effective(Era.of(era), null);
        // advance must return false and keep the era when asked to move backwards, and true when
        // it moves forward.
        if (atJoin != Era.POST_BUU || alone != Era.SAIYAN_INVASION
                || Era.of(era) != Era.SAIYAN_INVASION
                || Era.advance(era, Era.PROLOGUE)
                || Era.of(era) != Era.SAIYAN_INVASION
                || !Era.advance(era, Era.NAMEK_CONFLICT)
                || Era.of(era) != Era.NAMEK_CONFLICT) {
            problems.add("a party join copied the era, or the own era moved backwards");
        }
        CompoundTag unknown = new CompoundTag();
        // An era name the enum does not know must survive: advance refuses even GOD_ERA, and the
        // raw string stays stored.
        unknown.m_128359_("era", "TUFFLE_WAR");
        if (Era.advance(unknown, Era.GOD_ERA)
                || !"TUFFLE_WAR".equals(unknown.m_128461_("era"))
                || Era.of(unknown) != Era.UNKNOWN) {
            problems.add("an unknown stored era was overwritten or read as something");
        }
        // The plan is kept - once, from the player's own clock.
        CompoundTag plan = new CompoundTag();
        PrologueState.tickActive(plan, 1000L);
        // The first schedule at 1000 active ticks must succeed. A second one with another time
        // must be refused and leave 1000 in place. An id never scheduled reads null.
        if (!PrologueState.schedule(plan, saiyans.id(), PrologueState.activeTicks(plan))
                || PrologueState.schedule(plan, saiyans.id(), 5L)
                || PrologueState.scheduledAt(plan, saiyans.id()).longValue() != 1000L
                || PrologueState.scheduledAt(plan, "never") != null) {
            problems.add("a plan was not written once, or was rewritten");
        }
        // The countdown runs on the player's own active ticks: one tick short, it is still scheduled.
        long plannedAt = PrologueState.scheduledAt(plan, saiyans.id());
        // Worked numbers: planned at 1000 with a delay of 1800, the event falls due at 2800.
        // Ticking 1799 more leaves active time at 2799, so exactly 1 tick must remain.
        long oneShort = saiyans.delay() - 1L;
        PrologueState.tickActive(plan, oneShort);
        // A delay below 2 is reported rather than tested, since with a delay of 1 "one short"
        // would add no ticks at all. Without a plan, the full delay is expected whatever the
        // active ticks are.
        if (saiyans.delay() < 2L
                || Prerequisites.remaining(saiyans, plannedAt, PrologueState.activeTicks(plan)) != 1L
                || Prerequisites.check(saiyans, named, Era.SAIYAN_INVASION, planet -> null,
                           plannedAt, PrologueState.activeTicks(plan)).outcome()
                        != Prerequisites.Outcome.SCHEDULED
                || Prerequisites.remaining(saiyans, null, 999_999_999L) != saiyans.delay()) {
            problems.add("the OWNER_ACTIVE clock counted something other than active ticks");
        }
        // The one missing tick brings active time to 2800, the due point, so the gate must now
        // open.
        PrologueState.tickActive(plan, 1L);
        if (!Prerequisites.check(saiyans, named, Era.SAIYAN_INVASION, planet -> null,
                plannedAt, PrologueState.activeTicks(plan)).open()) {
            problems.add("the planned event did not come due after its delay of active ticks");
        }
        // \u00a712.7: a personal or party record may not run on SERVER_TIME, nor a player's
        // cooldown; a scheduled party record needs a clock; an unknown era or scope is refused.
        StoryEvent.Parsed personalOnServerTime = StoryEvent.parse("x", JsonParser.parseString(
                "{\"kind\":\"PERSONAL_AMBIENT\",\"scope\":\"PERSONAL\",\"trigger\":\"SCHEDULED\","
                        + "\"delay\":10,\"clock\":\"SERVER_TIME\",\"questKey\":\"a:1\"}").getAsJsonObject());
        StoryEvent.Parsed noClock = StoryEvent.parse("x", JsonParser.parseString(
                "{\"kind\":\"PERSONAL_AMBIENT\",\"scope\":\"PARTY\",\"trigger\":\"SCHEDULED\","
                        + "\"delay\":10,\"questKey\":\"a:1\"}").getAsJsonObject());
        StoryEvent.Parsed serverOnServerTime = StoryEvent.parse("x", JsonParser.parseString(
                "{\"kind\":\"PERSONAL_AMBIENT\",\"scope\":\"SERVER\",\"trigger\":\"SCHEDULED\","
                        + "\"delay\":10,\"clock\":\"SERVER_TIME\"}").getAsJsonObject());
        StoryEvent.Parsed unknownEra = StoryEvent.parse("x", JsonParser.parseString(
                "{\"kind\":\"PERSONAL_AMBIENT\",\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\","
                        + "\"questKey\":\"a:1\",\"requiredPersonalEra\":\"TUFFLE_WAR\"}").getAsJsonObject());
        StoryEvent.Parsed unknownScope = StoryEvent.parse("x", JsonParser.parseString(
                "{\"kind\":\"PERSONAL_AMBIENT\",\"scope\":\"GLOBAL\",\"trigger\":\"IMMEDIATE\","
                        + "\"questKey\":\"a:1\"}").getAsJsonObject());
        StoryEvent.Parsed playerCooldownOnServerTime = StoryEvent.parse("x", JsonParser.parseString(
                "{\"kind\":\"PERSONAL_AMBIENT\",\"scope\":\"PARTY\",\"trigger\":\"RANDOM\","
                        + "\"chance\":0.02,\"locations\":[\"vampa\"],\"actor\":\"broly\","
                        + "\"cooldowns\":[{\"owner\":\"player\",\"duration\":10,\"clock\":\"SERVER_TIME\"}]}")
                .getAsJsonObject());
        StoryEvent.Parsed actorCooldownOnServerTime = StoryEvent.parse("x", JsonParser.parseString(
                "{\"kind\":\"PERSONAL_AMBIENT\",\"scope\":\"PARTY\",\"trigger\":\"RANDOM\","
                        + "\"chance\":0.02,\"locations\":[\"vampa\"],\"actor\":\"broly\","
                        + "\"cooldowns\":[{\"owner\":\"actor:broly\",\"duration\":10,\"clock\":\"SERVER_TIME\"}]}")
                .getAsJsonObject());
        // Expected outcomes: personal scope on SERVER_TIME is refused with a reason naming
        // SERVER_TIME, and a party schedule without a clock is refused. Server scope on
        // SERVER_TIME is kept. Unknown era and unknown scope are refused. A player cooldown on
        // SERVER_TIME is refused, while an actor cooldown on it is kept.
        if (personalOnServerTime.accepted() || !personalOnServerTime.rejection().contains("SERVER_TIME")
                || noClock.accepted() || !serverOnServerTime.accepted() || unknownEra.accepted()
                || unknownScope.accepted() || playerCooldownOnServerTime.accepted()
                || !actorCooldownOnServerTime.accepted()) {
            problems.add("the loader kept a record \u00a712.7 forbids, or refused one it allows: "
                    + personalOnServerTime.rejection() + " / " + noClock.rejection() + " / "
                    + serverOnServerTime.rejection() + " / " + unknownEra.rejection() + " / "
                    + unknownScope.rejection() + " / " + playerCooldownOnServerTime.rejection()
                    + " / " + actorCooldownOnServerTime.rejection());
        }
        // A resolution is written once; the legacy era follows from the resolved tokens.
        CompoundTag resolved = new CompoundTag();
        // resolve must return true only when it writes. The second call must return false and
        // leave one entry. With no tokens, the legacy era must be PROLOGUE.
        if (!PrologueState.resolve(resolved, "raditz_resolved")
                || PrologueState.resolve(resolved, "raditz_resolved")
                || PrologueState.resolved(resolved).size() != 1
                || StoryController.legacyEra(Set.of("raditz_resolved")) != Era.SAIYAN_INVASION
                || StoryController.legacyEra(Set.of()) != Era.PROLOGUE) {
            problems.add("a resolution was recorded twice, or the legacy era reads wrong");
        }
        verifyStageContract(problems);
        // Staging the same quest twice records it once.
        CompoundTag history = new CompoundTag();
        StoryState.markStaged(history, "saiyan_saga:1");
        StoryState.markStaged(history, "saiyan_saga:1");
        // The history must hold the quest once and still report it as staged.
        if (PrologueState.staged(history).size() != 1
                || !StoryState.staged(history, "saiyan_saga:1")) {
            problems.add("the history staged the same quest twice");
        }
    }

}
