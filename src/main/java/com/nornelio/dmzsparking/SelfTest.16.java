package com.nornelio.dmzsparking;

import com.dragonminez.common.dialogue.DialogueAction;
import com.dragonminez.common.dialogue.DialogueRegistry;
import com.dragonminez.common.dialogue.DialogueTree;
import com.dragonminez.common.quest.objectives.TalkToObjective;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.dragonminez.server.world.dimension.OtherworldDimension;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.command.SparkingCommands;
import com.nornelio.dmzsparking.divine.BeerusPlaceholder;
import com.nornelio.dmzsparking.divine.LandingRule;
import com.nornelio.dmzsparking.divine.MirroredTags;
import com.nornelio.dmzsparking.divine.PodLanding;
import com.nornelio.dmzsparking.menu.BoardLayout;
import com.nornelio.dmzsparking.menu.EpisodeCards;
import com.nornelio.dmzsparking.menu.Films;
import com.nornelio.dmzsparking.menu.Grounds;
import com.nornelio.dmzsparking.quest.FerryDialogue;
import com.nornelio.dmzsparking.quest.TimeMachine;
import com.nornelio.dmzsparking.space.StarSystem;
import com.nornelio.dmzsparking.story.FigureTops;
import com.nornelio.dmzsparking.story.FilmGate;
import com.nornelio.dmzsparking.story.LookoutGuardian;
import com.nornelio.dmzsparking.story.QuestMark;
import com.nornelio.dmzsparking.story.StageSession;
import com.nornelio.dmzsparking.story.StoryStatus;
import com.nornelio.dmzsparking.travel.PodTakeover;
import com.nornelio.dmzsparking.travel.SafeReturn;
import com.nornelio.dmzsparking.warp.AngelWarpRules;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

/**
 * Runs the module's self-checks. Each check gathers its problems into a list and logs either one
 * info line listing what holds or an error with the problems, so a failing check never stops the
 * others.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SelfTest {

    /**
     * Checks that the safe-arrival rule only touches trips that start or end in one of our worlds,
     * and runs the probes of the ferry, the operator's travel, the angel warp and the safe return.
     * Each probe returns an empty string when it passes and a description of the fault otherwise.
     */
    private static void verifyTravelSafety() {
        List<String> problems = new ArrayList<>();

        BiFunction<String, String, Boolean> ours = (from, to) ->
                PodLanding.ourRoute(ResourceLocation.m_135820_(from), ResourceLocation.m_135820_(to));
        // Trips only among DragonMineZ' and vanilla worlds must not count as ours; if any did,
        // DragonMineZ' own arrival would be overridden.
        if (ours.apply("minecraft:overworld", "dragonminez:namek")
                || ours.apply("dragonminez:namek", "minecraft:overworld")
                || ours.apply("dragonminez:otherworld", "minecraft:overworld")
                || ours.apply("minecraft:overworld", "dragonminez:time_chamber")) {
            problems.add("a trip between DragonMineZ' own worlds counts as ours - DragonMineZ' arrival would be changed");
        }
        // Any trip with a dmzsparking world at either end must count, including one that ends in a
        // DragonMineZ world.
        if (!ours.apply("dmzsparking:beerus_planet", "minecraft:overworld")
                || !ours.apply("minecraft:overworld", "dmzsparking:beerus_planet")
                || !ours.apply("dmzsparking:vegeta", "dragonminez:namek")
                || !ours.apply("dmzsparking:namek_origin", "minecraft:overworld")) {
            problems.add("a trip from or to one of our worlds is not judged");
        }
        BlockPos arrival = TimeMachine.otherworldArrival();
        Vec3 spirit = OtherworldDimension.SPIRIT_ARRIVAL;
        // The ferry's arrival is a block, while DragonMineZ' spirit arrival is a point at the
        // block's centre. For example, block x 10 matches point x 10.5. Y is compared as the
        // truncated height, and the 1e-9 tolerance absorbs floating-point error in the half-block
        // offset.
        if (Math.abs(arrival.m_123341_() + 0.5 - spirit.f_82479_) > 1e-9
                || arrival.m_123342_() != (int) spirit.f_82480_
                || Math.abs(arrival.m_123343_() + 0.5 - spirit.f_82481_) > 1e-9) {
            problems.add("the ferry's Other World arrival " + arrival + " is not DragonMineZ' " + spirit);
        }
        String landing = TimeMachine.probe();
        if (!landing.isEmpty()) {
            problems.add("the ferry's landing: " + landing);
        }
        String service = SparkingCommands.travelProbe();
        if (!service.isEmpty()) {
            problems.add("the operator's travel: " + service);
        }
        String privileges = AngelWarpRules.probe();
        if (!privileges.isEmpty()) {
            problems.add("the angel warp: " + privileges);
        }
        String clean = SafeReturn.probe();
        if (!clean.isEmpty()) {
            problems.add("the safe return: " + clean);
        }
        // Vegeta must stay listed on the chart while it is still shut; Beerus and New Namek must
        // stay hidden.
        if (!(StarSystem.Body.VEGETA.listedWhileLocked()
                && !StarSystem.Body.BEERUS.listedWhileLocked()
                && !StarSystem.Body.NEW_NAMEK.listedWhileLocked())) {
            problems.add("our chart's listing while shut is not Vegeta yes, Beerus and New Namek no");
        }
        String flag = "dmzsparking.vegeta_unlocked";
        String far = "dmzsparking.beerus_planet_unlocked";
        // The mirror must keep only our two unlock tags, drop "op", drop the repeated flag and
        // keep first-seen order. For example, [flag, op, far, flag] gives [flag, far].
        if (!List.of(flag, far).equals(MirroredTags.admitted(List.of(flag, "op", far, flag)))) {
            problems.add("the tag mirror does not carry Vegeta's test unlock beside Beerus'");
        }

        // A missing resource gives a null stream, and a missing field throws. Either one lands in
        // the catch below and is reported once for the whole file, so the entries after the
        // failing one go unchecked.
        try (InputStream stream =
                     SelfTest.class.getResourceAsStream("/data/dragonminez/spacepod/zz_dmzsparking.json")) {
            JsonObject file = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement element : file.getAsJsonArray("destinations")) {
                JsonObject destination = element.getAsJsonObject();
                String id = destination.get("id").getAsString();
                String tag = destination.getAsJsonObject("unlock_rules").get("tag").getAsString();
                // An entry passes only when it is hidden while locked and its tag is one the
                // mirror lists. Otherwise a player could see or reach it before the unlock reaches
                // the client.
                boolean safe = !destination.get("show_when_locked").getAsBoolean() && MirroredTags.LISTED.contains(tag);
                if (!safe) {
                    problems.add(id + " shows while locked or its tag " + tag + " is not mirrored");
                }
            }
        } catch (Exception failure) {
            problems.add("our pod destinations could not be read: " + failure);
        }

        // This summary states every rule checked above, so it must change whenever a check is
        // added or dropped.
        if (problems.isEmpty()) {
            SelfTestReport.info("[SelfTest] travel safety: the safe arrival judges only trips from or to "
                    + "our worlds, the ferry sets down on DragonMineZ' Other World arrival, the ferry, the time "
                    + "machine and the way to Beerus set down only where the landing's rule holds (kept spot, then the world spawn, else no move; lava, fire, magma, campfire, cactus, berry bush, wither rose, water, nothing below "
                    + "and a blocked head refused; every searched column in the chunks loaded for it, at a chunk's "
                    + "edge and corner too), our pod destinations stay hidden until their tag and the mirror "
                    + "carries both tags, our chart still lists Vegeta while shut, and a journey ended with our flight"
                    + " off goes to the pod, the respawn point or the world spawn - never space - with its pod along, waiting or as item.");
        } else {
            SelfTestReport.error("[SelfTest] travel safety: {}", String.join("; ", problems));
        }
    }

    /**
     * Checks our ferry tree for Whis from this jar: it parses, every node has a way out and every
     * trip is a known ferry destination. The add rule is run over plain maps, and the mixin hook
     * is found by name.
     */
    private static void verifyFerryDialogue() {
        List<String> problems = new ArrayList<>();

        List<DialogueTree> ours = FerryDialogue.ours();
        // Exactly one tree must come back, and it must be for "whis"; the node checks below only
        // run on that one tree.
        if (ours.size() != 1 || !"whis".equals(ours.get(0).getNpcId())) {
            problems.add("our ferry tree for Whis does not parse with DragonMineZ' parser");
        } else {
            DialogueTree tree = ours.get(0);
            DialogueTree.DialogueNode start = tree.getNode(tree.getStartNodeId());
            // If the start node is missing or has no choices, there is no first choice, and that
            // is reported as well.
            DialogueTree.DialogueChoice first =
                    start == null || start.getChoices().isEmpty() ? null : start.getChoices().get(0);
            // The first choice must open DragonMineZ' quest screen with no conditions at all, so
            // the training choice is always offered first.
            if (first == null || first.getConditions() != null
                    || first.getActions().stream().noneMatch(a -> a.getType() == DialogueAction.Type.OPEN_QUESTS)) {
                problems.add("Training (DragonMineZ' master screen) is not the first choice, or it has a condition");
            }
            for (DialogueTree.DialogueNode node : tree.getNodes().values()) {
                // A way out is a choice with neither a next node nor actions, so each node can
                // always be left without side effects.
                boolean out = node.getChoices().stream().anyMatch(
                        c -> c.getGotoNodeId() == null && c.getActions().isEmpty());
                if (!out) {
                    problems.add("node " + node.getId() + " has no way out");
                }
                for (DialogueTree.DialogueChoice choice : node.getChoices()) {
                    if (choice.getGotoNodeId() != null && tree.getNode(choice.getGotoNodeId()) == null) {
                        problems.add("node " + node.getId() + " leads to a node that is not there: "
                                + choice.getGotoNodeId());
                    }
                    for (DialogueAction action : choice.getActions()) {
                        if (action.getType() == DialogueAction.Type.COMMAND) {
                            // The command must be exactly this prefix followed by a destination
                            // SparkingCommands knows. %player% is matched literally, as it is
                            // written in the tree before substitution.
                            String prefix = "dmzsparking ferry %player% ";
                            String value = action.getValue();
                            boolean known = value.startsWith(prefix)
                                    && SparkingCommands.knownDestination(value.substring(prefix.length()));
                            if (!known) {
                                problems.add("a trip runs something else than the ferry to a known destination: "
                                        + value);
                            }
                        }
                    }
                }
            }

            // The add rule over plain maps: with an operator's tree loaded, with none, and with
            // a stale tree of ours left from an earlier load.
            DialogueTree operatorTree = new DialogueTree("whis", "s", Map.of());
            // The operator's tree has a start id but no nodes. Only its identity matters here.
            String talker = "whis";
            Map<String, DialogueTree> before = new HashMap<>();
            before.put(talker, operatorTree);
            // Identity sets compare trees by reference, so a tree that merely looks like ours is
            // never taken for ours.
            Set<DialogueTree> ferryBefore = Collections.newSetFromMap(new IdentityHashMap<>());

            Map<String, DialogueTree> fresh = new HashMap<>();
            Set<DialogueTree> freshFerry = Collections.newSetFromMap(new IdentityHashMap<>());

            // The order of these calls matters. The first call leaves `before` unchanged for the
            // stale-tree case, and the third call expects `fresh` and `freshFerry` as the second
            // call left them.
            boolean offOurs = FerryDialogue.apply(before, ours, ferryBefore, true).isEmpty()
                    && before.get(talker) == operatorTree && ferryBefore.isEmpty();
            boolean offEmpty = FerryDialogue.apply(fresh, ours, freshFerry, true).equals(List.of(talker))
                    && fresh.get(talker) == ours.get(0) && freshFerry.contains(ours.get(0));
            // With the module off, the tree added just above must be removed again, and its record
            // must be cleared.
            boolean offOurs2 = FerryDialogue.apply(fresh, ours, freshFerry, false).isEmpty()
                    && !fresh.containsKey(talker) && freshFerry.isEmpty();
            Set<DialogueTree> staleFerry = Collections.newSetFromMap(new IdentityHashMap<>());
            // The stale tree is a different instance from the operator's tree. Removing it must
            // therefore leave the operator's tree under "whis" in place.
            staleFerry.add(new DialogueTree(talker, "s", Map.of()));
            boolean offOperator = FerryDialogue.apply(before, ours, staleFerry, false).isEmpty()
                    && before.get(talker) == operatorTree;

            if (!offOurs || !offEmpty)
                problems.add("with the module on, ours replaces a loaded tree, or is not added where none stands");
            if (!offOurs2 || !offOperator)
                problems.add("with the module off, a tree of ours stays, or an operator's tree is touched");
        }

        boolean wired = false;
        // The hook is matched by a substring of the method name, so any declared method whose name
        // contains it counts as applied.
        for (java.lang.reflect.Method method : DialogueRegistry.class.getDeclaredMethods()) {
            if (method.getName().contains("ferryDialogueGate")) {
                wired = true;
                break;
            }
        }
        if (!wired) {
            problems.add("the dialogue mixin is not applied - an earlier tree of ours would not be taken out at the next load");
        }

        // Neither setting may add a tree of ours in front of Whis' own options.
        if (FerryDialogue.adds(true) || FerryDialogue.adds(false)) {
            problems.add("a tree of ours would stand in front of Whis' own options (skills, training) in DragonMineZ' dialogue");
        }

        if (problems.isEmpty()) {
            SelfTestReport.info("[SelfTest] ferry dialogue: none of ours is added - Whis keeps DragonMineZ' whole "
                    + "dialogue, the ferry is on the ROUTES page; the tree in the jar still parses, every node has a way out, every trip is a known "
                    + "ferry destination, the add rule leaves an operator's tree alone; the mixin is applied.");
        } else {
            SelfTestReport.error("[SelfTest] ferry dialogue: {}", String.join("; ", problems));
        }
    }

    /**
     * Checks that the pod search stays inside its ticket when it starts from the middle, an edge
     * or a corner of a chunk.
     */
    private static void verifyPodSearchTicket() {
        List<String> problems = new ArrayList<>();
        // These cover the middle, an edge and a corner of a chunk, plus negative coordinates. For
        // example, x -1 is the last column of chunk -1, and x -16 is that chunk's first column.
        for (int[] column : new int[][]{{8, 8}, {0, 8}, {15, 8}, {0, 0}, {15, 15}, {-1, -1}, {-16, 15}}) {
            BlockPos anchor = new BlockPos(column[0], 64, column[1]);
            if (!PodTakeover.ticketCovers(anchor)) {
                problems.add("a search around " + column[0] + "," + column[1] + " reaches outside its ticket");
            }
        }
        if (problems.isEmpty()) {
            SelfTestReport.info("[SelfTest] pod landing search: ticket covers every ring from "
                    + "middle, edge and corner.");
        } else {
            SelfTestReport.error("[SelfTest] pod landing search: {}", String.join("; ", problems));
        }
    }

    /**
     * The Beerus placeholder is hidden only when all three conditions hold; an opened or moved
     * entry does not count as the placeholder. The mixin hook is found by name.
     */
    private static void verifyBeerusPlaceholder() {
        List<String> problems = new ArrayList<>();
        // All eight on/off combinations of the three conditions are tried; only 0b111 (all three)
        // may hide.
        for (int mask = 0; mask < 8; mask++) {
            boolean expected = mask == 0b111;
            if (BeerusPlaceholder.hide((mask & 1) != 0, (mask & 2) != 0, (mask & 4) != 0) != expected) {
                problems.add("the rule hides with only " + Integer.toBinaryString(mask) + " of three");
            }
        }
        // The three entries differ in one field each: opened changes only unlock_rules, and moved
        // changes only the dimension.
        String placeholder = "{\"destinations\":[{\"id\":\"beerus\",\"dimension\":\"dmzsuper:beerus_planet\",\"unlock_rules\":\"NEVER\"}]}";
        String opened = "{\"destinations\":[{\"id\":\"beerus\",\"dimension\":\"dmzsuper:beerus_planet\",\"unlock_rules\":\"ALWAYS\"}]}";
        String moved = "{\"destinations\":[{\"id\":\"beerus\",\"dimension\":\"dragonminez:beerus\",\"unlock_rules\":\"NEVER\"}]}";
        if (!BeerusPlaceholder.isPlaceholder(placeholder)
                || BeerusPlaceholder.isPlaceholder(opened) || BeerusPlaceholder.isPlaceholder(moved)) {
            problems.add("an opened or moved Beerus entry counts as the placeholder");
        }
        boolean wired = false;
        for (java.lang.reflect.Method method : SpacePodDestinationRegistry.class.getDeclaredMethods()) {
            if (method.getName().contains("placeholderGate")) {
                wired = true;
                break;
            }
        }
        if (!wired) {
            problems.add("the placeholder mixin is not applied - DragonMineZ' list goes out unfiltered");
        }
        if (problems.isEmpty()) {
            SelfTestReport.info("[SelfTest] Beerus placeholder: hidden only when unchanged, unusable and ours is there; an opened or moved entry stays; the mixin is applied.");
        } else {
            SelfTestReport.error("[SelfTest] Beerus placeholder: {}", String.join("; ", problems));
        }
    }

    /**
     * Reports the landing rule's own probe.
     */
    private static void verifyLandingRule() {
        String problem = LandingRule.probe();
        if (problem.isEmpty()) {
            SelfTestReport.info("[SelfTest] landing rule: unsafe is under the world, in blocks, "
                    + "in lava or fire, or over no ground - in that order; a place needs a free, "
                    + "dry box on solid ground that does not burn; the search rings cover "
                    + "17 x 17 columns once, nearest first.");
        } else {
            SelfTestReport.error("[SelfTest] landing rule: {}", problem);
        }
    }

    /**
     * Reports the board layout's own probe.
     */
    private static void verifyBoardLayout() {
        String problem = BoardLayout.probe();
        if (problem.isEmpty()) {
            SelfTestReport.info("[SelfTest] board layout: list, panel, body and action fit "
                    + "320 to 1600 by 240 to 400 units, clear of the navigation; 619 x 331 is "
                    + "the approved wide board, 320 x 240 one column.");
        } else {
            SelfTestReport.error("[SelfTest] board layout: {}", problem);
        }
    }

    /**
     * Reports the episode cards' own probe.
     */
    private static void verifyEpisodeCards() {
        String problem = EpisodeCards.probe();
        if (problem.isEmpty()) {
            SelfTestReport.info("[SelfTest] episode cards: paging only over known episodes "
                    + "across begun sagas, no wrap, no unknown saga; the card fits "
                    + "320 to 1600 units.");
        } else {
            SelfTestReport.error("[SelfTest] episode cards: {}", problem);
        }
    }

    /**
     * Reports the films page's own probe.
     */
    private static void verifyFilms() {
        String problem = Films.probe();
        if (problem.isEmpty()) {
            SelfTestReport.info("[SelfTest] films: fifteen films over the one chain of 49, "
                    + "quest 1 in Dead Zone, only known films to page to, the page's names "
                    + "are the server's.");
        } else {
            SelfTestReport.error("[SelfTest] films: {}", problem);
        }
    }

    private static void verifyFilmGate() {
        List<String> problems = new ArrayList<>();
        // Each case gives the six inputs to FilmGate.decide and the block expected back.
        record Case(String name, boolean dynamicWorld, boolean ourFight, boolean ending,
                    boolean onStage, boolean staging, boolean inTransit, FilmGate.Block expected) {}
        // The order in which checks win shows here. A non-dynamic world allows everything. After
        // that come our own fight, then a scene still ending, then a stage or held quest, and
        // finally a pod in transit.
        Case[] cases = {
                new Case("the classic world", false, true, true, true, true, true, FilmGate.Block.NONE),
                new Case("a waiting story (checkpoint, reservation, trail)", true, false, false, false, false, false, FilmGate.Block.NONE),
                new Case("a fight of ours", true, true, true, true, true, true, FilmGate.Block.OWN_FIGHT),
                new Case("a scene still ending", true, false, true, true, false, true, FilmGate.Block.SCENE_ENDING),
                new Case("the fight on a stage", true, false, false, true, false, true, FilmGate.Block.STORY_FIGHT),
                new Case("a held quest away from any stage", true, false, false, false, true, false, FilmGate.Block.STORY_FIGHT),
                new Case("a pod on its way down", true, false, false, false, false, true, FilmGate.Block.ARRIVAL)
        };
        for (Case c : cases) {
            FilmGate.Block got = FilmGate.decide(c.dynamicWorld(), c.ourFight(), c.ending(),
                    c.onStage(), c.staging(), c.inTransit());
            if (got != c.expected()) {
                problems.add(c.name() + ": " + got + " instead of " + c.expected());
            }
        }

        for (String owed : List.of("DOWN", "APPROACHING", "THROWING", "CASTING", "EXECUTED", "POWER_BALL", "COLLAPSED")) {
            if (!FilmGate.sceneEnding(owed)) {
                problems.add("the owed " + owed + " does not count as a scene still ending");
            }
        }
        // A transform retried in the background, an empty state and a null state must all let a
        // film start.
        if (FilmGate.sceneEnding("TRANSFORM_PENDING") || FilmGate.sceneEnding("")
                || FilmGate.sceneEnding(null)) {
            problems.add("a change retried in the background, or nothing owed, counts as a scene still ending");
        }

        for (FilmGate.Block block : FilmGate.Block.values()) {
            // NONE alone has an empty code; every other block names what refused the film.
            if ((block == FilmGate.Block.NONE) != block.code().isEmpty()) {
                problems.add("the code of " + block + " does not say whether a film may start");
            }
        }

        // Unlike the earlier checks, each problem here is logged as its own error line.
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] film gate: {}", problem);
        }
        if (problems.isEmpty()) {
            SelfTestReport.info("[SelfTest] film gate: a film starts beside a waiting story and "
                    + "never beside its fight, a scene still ending, a fight of ours or a "
                    + "falling pod; classic untouched ({} cases).", cases.length);
        }
    }

    // --- the lookout guardian's rules ---

    /**
     * The guardian is present only on a planned lookout in a world that builds structures, and
     * only a talk to "dende" asks for him.
     */
    private static void verifyLookoutGuardian() {
        List<String> problems = new ArrayList<>();
        LookoutGuardian.State present = LookoutGuardian.State.PRESENT;
        LookoutGuardian.State remnant = LookoutGuardian.State.NO_LOOKOUT;
        // Only a planned lookout in a world that builds structures gives PRESENT; every other
        // combination gives NO_LOOKOUT.
        if (LookoutGuardian.decide(true, true) != present
                || LookoutGuardian.decide(false, true) != remnant
                || LookoutGuardian.decide(true, false) != remnant
                || LookoutGuardian.decide(false, false) != remnant) {
            problems.add("the guardian's state does not follow the lookout and the world's structures");
        }
        // Only a talk objective for "dende" asks for the guardian; another target, an empty list
        // and null do not.
        if (!LookoutGuardian.talksToGuardian(List.of(new TalkToObjective("dende")))
                || LookoutGuardian.talksToGuardian(List.of(new TalkToObjective("piccolo")))
                || LookoutGuardian.talksToGuardian(List.of())
                || LookoutGuardian.talksToGuardian(null)) {
            problems.add("a quest asks for the guardian by anything but DragonMineZ' talk to \"dende\"");
        }
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] lookout guardian: {}", problem);
        }
        if (problems.isEmpty()) {
            SelfTestReport.info("[SelfTest] lookout guardian: present only with a planned lookout "
                    + "in a world that builds structures; only a talk to \"dende\" asks for him.");
        }
    }

    // --- the quest mark's rule ---

    /**
     * The "!" marks the figure waiting for the player - reserved for him, at a checkpoint,
     * cooled off, on his way - and no figure another player holds or fights.
     */
    private static void verifyQuestMark() {
        List<String> problems = new ArrayList<>();
        // The expected set is written out here. Any Reason added later falls to default, so the
        // check then requires QuestMark not to mark it.
        for (StoryStatus.Reason reason : StoryStatus.Reason.values()) {
            boolean marks = false;
            switch (reason) {
                case RESERVED, RESERVED_SCENE, CHECKPOINT, LOST_INTEREST, TRAVEL -> marks = true;
                default -> {
                }
            }
            boolean got = QuestMark.marks(reason);
            if (got != marks) {
                problems.add("the story at " + reason + (marks ? " marks nobody" : " marks a figure"));
            }
        }
        // A figure with no story must never be marked.
        if (QuestMark.marks(null)) {
            problems.add("no story at all marks a figure");
        }

        // The stage offers the player's own reserved figure, none while another holds or
        // fights it, and the scene's while free.
        UUID player = new UUID(3, 3);
        UUID scene = new UUID(4, 4);
        StageSession.State held = StageSession.State.RESERVED;
        StageSession.State running = StageSession.State.FIGHTING;
        StageSession.State free = StageSession.State.FREE;
        // Held and his own gives the player; held by another gives nobody; fighting gives nobody;
        // free gives the scene's figure, or nobody if there is none.
        if (!player.equals(QuestMark.offered(held, true, player, scene))
                || QuestMark.offered(held, false, player, scene) != null
                || QuestMark.offered(running, true, player, scene) != null
                || !scene.equals(QuestMark.offered(free, false, null, scene))
                || QuestMark.offered(free, false, null, null) != null) {
            problems.add("a stage offers the wrong figure: his own reserved one,"
                    + " none while another holds or fights it, the scene's while free");
        }

        // The mark stands over the visible head, not the hitbox.
        double tall = FigureTops.visibleTop("dragonminez:saga_vegeta", 1.8);
        double headless = FigureTops.visibleTop("dragonminez:saga_nappa", 2.8);
        double oozaru = FigureTops.visibleTop("dragonminez:saga_ozaruvegeta", 4.5);
        double small = FigureTops.visibleTop("dragonminez:saga_saibaman3", 1.6);
        double unknown = FigureTops.visibleTop("dragonminez:saga_frieza", 2.1);
        // The measured tops lie in ranges around the hitbox. Vegeta's is 2.3-2.5 over a 1.8 box,
        // Nappa's is below his 2.8 box and above 2.2, Oozaru's is over 12 from a 4.5 box, and the
        // Saibaman's is 1.6-1.8. An unknown id or a null id must return the given height exactly.
        if (!(tall > 2.3 && tall < 2.5) || !(headless < 2.8 && headless > 2.2)
                || !(oozaru > 12.0) || !(small > 1.6 && small < 1.8)
                || unknown != 2.1 || FigureTops.visibleTop(null, 1.0) != 1.0) {
            problems.add("the mark does not stand over the visible heads (Vegeta " + tall
                    + ", Nappa " + headless + ", Oozaru " + oozaru + ", Saibaman " + small
                    + ", unmeasured " + unknown + ")");
        }

        // The podium's ground follows the quest's place.
        String problem = Grounds.probe();
        if (!problem.isEmpty()) {
            problems.add("podium ground: " + problem);
        }

        for (String line : problems) {
            SelfTestReport.error("[SelfTest] quest mark: {}", line);
        }
        if (problems.isEmpty()) {
            SelfTestReport.info("[SelfTest] quest mark: the \"!\" marks the figure waiting for "
                    + "the player (reserved for him, checkpoint, cooled, on his way) and nobody "
                    + "another holds or fights; it stands over the visible head, not the "
                    + "hitbox; the podium's ground follows the quest's place.");
        }
    }

}
