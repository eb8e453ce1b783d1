package com.nornelio.dmzsparking;

import com.dragonminez.common.wish.Wish;
import com.dragonminez.common.wish.wishes.ItemWish;
import com.nornelio.dmzsparking.compat.FightOdds;
import com.nornelio.dmzsparking.compat.MixinProbe;
import com.nornelio.dmzsparking.compat.OverhaulForms;
import com.nornelio.dmzsparking.compat.OverhaulGate;
import com.nornelio.dmzsparking.compat.OverhaulScaleCheck;
import com.nornelio.dmzsparking.dmz.BlackRoseEvents;
import com.nornelio.dmzsparking.form.FormPathRules;
import com.nornelio.dmzsparking.form.FormSetup;
import com.nornelio.dmzsparking.form.GodKiForms;
import com.nornelio.dmzsparking.living.Residents;
import com.nornelio.dmzsparking.story.ArcBalance;
import com.nornelio.dmzsparking.story.OverhaulQuests;
import com.nornelio.dmzsparking.testbau.StoolSeat;
import com.nornelio.dmzsparking.testbau.TestbauBlocks;
import com.nornelio.dmzsparking.vegeta.FarRoadFeature;
import com.nornelio.dmzsparking.vegeta.FarRoadNetwork;
import com.nornelio.dmzsparking.vegeta.FarRoadPlan;
import com.nornelio.dmzsparking.vegeta.FarRoadPlanner;
import com.nornelio.dmzsparking.vegeta.FarRoadRules;
import com.nornelio.dmzsparking.vegeta.FarRoadStore;
import com.nornelio.dmzsparking.vegeta.FelslandForms;
import com.nornelio.dmzsparking.vegeta.FelslandSites;
import com.nornelio.dmzsparking.vegeta.HarbourShips;
import com.nornelio.dmzsparking.vegeta.PalaceFixtures;
import com.nornelio.dmzsparking.vegeta.SiteBiomeRules;
import com.nornelio.dmzsparking.vegeta.SitePlan;
import com.nornelio.dmzsparking.vegeta.SurveyMemory;
import com.nornelio.dmzsparking.vegeta.ValleyDescent;
import com.nornelio.dmzsparking.vegeta.ValleyExits;
import com.nornelio.dmzsparking.vegeta.VegetaPalaceBuilder;
import com.nornelio.dmzsparking.vegeta.VegetaSiteGround;
import com.nornelio.dmzsparking.vegeta.VegetaSiteStructure;
import com.nornelio.dmzsparking.wish.PorungaList;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The class is registered on the Forge bus for mod id "dmzsparking".
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SelfTest {

    /**
     * Nothing here catches exceptions, unlike verifyCellMax. A check that throws skips the reports
     * after it.
     */
    private static void verifyOverhaul() {
        // The gate.
        OverhaulGate.announce();
        // The gate is announced and the server probe logged before any check, so both appear even
        // when a check fails.
        MixinProbe.logServer();
        // The fight danger rule.
        List<String> fightProblems = FightOdds.check();
        if (fightProblems.isEmpty()) {
            // The rule text is a fixed string, not read from FightOdds. It must be changed along
            // with the rule.
            SelfTestReport.info("[SelfTest] overhaul gate: {}; fight danger rule: ready at twice the fight's length, risky at once, dangerous below, \"?\" where a number is missing.", OverhaulGate.describe());
        } else {
            // The gate description is logged in both outcomes, so a failure shows which gate state
            // it ran under.
            SelfTestReport.error("[SelfTest] overhaul gate: {} - {}", OverhaulGate.describe(), fightProblems);
        }
        // The story reward rule over the arcs.
        List<String> arcProblems = ArcBalance.check();
        if (arcProblems.isEmpty()) {
            // This summary is literal text and states the ranges in force. Update it when
            // ArcBalance's numbers change.
            SelfTestReport.info("[SelfTest] arc balance: Beerus to the Super films bosses 0.9-1.85 x GT 46 (ToP 2.15, films 2.3), each continuing arc on from the one that opens it, without Overhaul and on Overhaul's ladder with it (GT 46 reference), lesser enemies below, attribute rewards on DragonMineZ' curve, no quest file of ours paying fixed TP.");
        } else {
            SelfTestReport.error("[SelfTest] arc balance: {}", String.join("; ", arcProblems));
        }
        // The form profiles.
        List<String> formProblems = new ArrayList<>(OverhaulForms.check());
        formProblems.addAll(FormSetup.overhaulCheck());
        if (formProblems.isEmpty()) {
            // The document count and whether Overhaul is present are read at run time. The rest of
            // the text is fixed.
            SelfTestReport.info("[SelfTest] overhaul forms: DragonMineZ' groups take Overhaul's own documents whole and once, only while generating; ours are scaled by their reference form, no double scale, existing files only with [overhaul] applyFormProfile, without Overhaul the balance profile as before; SSJ5 above Limit Breaker; Overhaul {} ({} documents).", OverhaulGate.present() ? "present" : "absent", OverhaulForms.documents().size());
        } else {
            SelfTestReport.error("[SelfTest] overhaul forms: {}", String.join("; ", formProblems));
        }
    }

    private static void verifyOverhaulQuests() {
        // The scaling rule of the quest fights.
        List<String> questProblems = OverhaulQuests.check();
        if (questProblems.isEmpty()) {
            // The describe() text comes first in both outcomes, so the log shows the quest setup
            // even on success.
            SelfTestReport.info("[SelfTest] overhaul quests: {}; scaling rule sound (reference, distance, defense per melee, level curve, no level gate kept).", OverhaulQuests.describe());
        } else {
            SelfTestReport.error("[SelfTest] overhaul quests: {} - {}", OverhaulQuests.describe(), questProblems);
        }
        // The scale warning.
        List<String> warningProblems = OverhaulScaleCheck.check();
        if (warningProblems.isEmpty()) {
            // This is logged only when OverhaulScaleCheck reports nothing.
            SelfTestReport.info("[SelfTest] overhaul scale check: {}; warning names counts and both switches.", OverhaulScaleCheck.describe());
        } else {
            SelfTestReport.error("[SelfTest] overhaul scale check: {}", warningProblems);
        }
    }

    /**
     * The Porunga list loses the Cell Max token and only that, the token item is gone, and the
     * film's reward goes to a Bio-Android alone.
     */
    private static void verifyCellMax() {
        // Problems are collected first so that the success line is printed only when none were
        // found.
        List<String> problems = new ArrayList<>();
        try {
            Map<String, List<Wish>> all = new LinkedHashMap<>();
            Wish wishA = new ItemWish("a.name", "a.desc", "minecraft:apple", 1);
            Wish wishB = new ItemWish("b.name", "b.desc", "minecraft:stone", 2);
            // The token sits between two ordinary wishes. This checks that removing it does not
            // drop or reorder its neighbours.
            Wish cellMax = new ItemWish("owner.own.name", "x", "dmzsparking:cell_max_wish", 1);
            all.put("shenron", List.of(wishA));
            // Shenron's list holds wishA as well, so removal must touch only Porunga's list even
            // though the two lists share a wish.
            all.put("porunga", List.of(wishA, cellMax, wishB));
            Map<String, List<Wish>> cleaned = PorungaList.withoutToken(all);
            // List.of equality depends on order, so the two kept wishes must stay in their
            // original order (wishA, then wishB). Shenron's list must keep its single wish.
            if (!List.of(wishA, wishB).equals(cleaned.get("porunga")) || cleaned.get("shenron").size() != 1) {
                problems.add("the Cell Max token did not leave Porunga's list alone: " + cleaned.get("porunga"));
            }
            // The test compares by reference, so a map that has no token must come back as the
            // very same instance. A copy with equal contents would fail here, even though it looks
            // identical.
            if (PorungaList.withoutToken(cleaned) != cleaned) {
                problems.add("a list without the token changed again");
            }
            // This map holds only Shenron, to cover the case where the key is missing.
            Map<String, List<Wish>> dragonballsOnly = new LinkedHashMap<>();
            dragonballsOnly.put("shenron", List.of(wishA));
            // A map without a "porunga" key must also come back as the same instance. This also
            // rules out adding an empty Porunga entry.
            if (PorungaList.withoutToken(dragonballsOnly) != dragonballsOnly) {
                problems.add("a Porunga list was made up");
            }
            // The check passes only when the registry lookup for this id returns Items.f_41852_.
            // Any other item means the token is still registered.
            if (ForgeRegistries.ITEMS.getValue(ResourceLocation.fromNamespaceAndPath("dmzsparking", "cell_max_wish")) != Items.f_41852_) {
                problems.add("the token item dmzsparking:cell_max_wish still exists");
            }
            // Cell Max is earned only by a Bio-Android who defeated it in the film.
            if (!FormPathRules.cellMaxEarned("bioandroid", 0, true)
                    || FormPathRules.cellMaxEarned("bioandroid", 0, false)
                    || FormPathRules.cellMaxEarned("bioandroid", 1, true)
                    || FormPathRules.cellMaxEarned("saiyan", 0, true)) {
                problems.add("Cell Max is not a Bio-Android's own reward for defeating it in the film");
            }
        } catch (Exception failure) {
            problems.add("the check threw: " + failure);
        }
        // Each problem is logged on its own line. The info line follows only when there are none.
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] cell max: {}", problem);
        }
        if (problems.isEmpty()) {
            // This is printed only when every Cell Max check passed and nothing threw.
            SelfTestReport.info("[SelfTest] cell max: no wish and no item; the film's reward goes to a Bio-Android alone.");
        }
    }

    /**
     * Pure logic: the Black Rose decision table with its edges, and the Whis trial's heart check.
     */
    private static void verifyRoseGuard() {
        List<String> problems = new ArrayList<>();
        // selGroup and selForm are compared with Objects.equals, so null and "" are different
        // expectations. A decision that returns "" where a case expects null fails.
        record Case(String name, boolean evil, int roseLevel, String selG, String selF,
                    String actG, String actF, boolean endActive,
                    String selGroup, String selForm, boolean roseInstead) {}
        // The expected Rose form depends on the Blue form and the Rose level. Evolved at Rose 4
        // expects supersaiyanrosefullpower, but Evolved at Rose 1 expects plain supersaiyanrose.
        // Perfected at Rose 4 expects supersaiyanroseevolved.
        Case[] cases = {
                new Case("Blue active, not evil", false, 0, "godforms", "supersaiyanblue", "godforms", "supersaiyanblue",
                        false, null, null, false),
                new Case("Blue active, evil, Rose 2", true, 2, "godforms", "supersaiyanblue", "godforms", "supersaiyanblue",
                        true, "evildivineforms", "supersaiyanrose", true),
                new Case("Evolved selected, evil, Rose 4", true, 4, "godforms", "supersaiyanblueevolved", "", "",
                        false, "evildivineforms", "supersaiyanrosefullpower", true),
                new Case("Perfected selected, evil, Rose 4", true, 4, "godforms", "supersaiyanblueperfected", "", "",
                        false, "evildivineforms", "supersaiyanroseevolved", true),
                new Case("Evolved selected, evil, Rose 1", true, 1, "godforms", "supersaiyanblueevolved", "", "",
                        false, "evildivineforms", "supersaiyanrose", true),
                new Case("Blue selected, evil, no Rose", true, 0, "godforms", "supersaiyanblue", "", "",
                        false, "", "", false),
                new Case("SSG active, evil, Rose 3", true, 3, "godforms", "supersaiyangod", "godforms", "supersaiyangod",
                        true, "evildivineforms", "supersaiyanrose", true),
                new Case("Rose active, evil, Rose 1", true, 1, "evildivineforms", "supersaiyanrose", "evildivineforms", "supersaiyanrose",
                        false, null, null, false),
                new Case("Rose active, not evil", false, 1, "evildivineforms", "supersaiyanrose", "evildivineforms", "supersaiyanrose",
                        true, "", "", false),
                new Case("Rose selected, not active, not evil", false, 1, "evildivineforms", "supersaiyanroseevolved", "", "",
                        false, "", "", false),
                new Case("Rose active, evil, skill missing", true, 0, "evildivineforms", "supersaiyanrose3", "evildivineforms", "supersaiyanrose3",
                        true, "", "", false),
                new Case("Everything, then Blue (not evil)", false, 4, "godforms", "supersaiyanblueperfected", "godforms", "supersaiyanblueperfected",
                        false, null, null, false),
                new Case("no form at all, evil", true, 4, "", "", "", "",
                        false, null, null, false),
                new Case("Kaioken-only Saiyan, not evil", false, 0, "supersaiyan", "supersaiyan2", "supersaiyan", "supersaiyan2",
                        false, null, null, false),
        };
        // Every case runs even after one fails, so a single run reports all the mismatches.
        for (Case c : cases) {
            BlackRoseEvents.Decision decision = BlackRoseEvents.decide(
                    c.evil(), c.roseLevel(), c.selG(), c.selF(), c.actG(), c.actF());
            // All four fields must match. The message prints the whole decision, so one failing
            // case shows every field it got.
            if (decision.endActive() != c.endActive()
                    || !java.util.Objects.equals(decision.selectGroup(), c.selGroup())
                    || !java.util.Objects.equals(decision.selectForm(), c.selForm())
                    || decision.roseInstead() != c.roseInstead()) {
                // The expected side is printed as group.form, so a null expectation shows as
                // "null.null".
                problems.add(c.name() + ": got " + decision + ", expected end=" + c.endActive()
                        + " select=" + c.selGroup() + "." + c.selForm() + " instead=" + c.roseInstead());
            }
        }
        // The Whis trial: group, alignment and whether the heart refuses it.
        Object[][] heartCases = {
                {"godforms", 0, true},
                {"godforms", 40, true},
                {"godforms", 41, false},
                {"godforms", 100, false},
                {"biogodforms", 0, false},
                {"divineforms", 0, false},
        };
        // The boundary is between 40 and 41. Godforms is refused at 40 and below and allowed at 41
        // and above. The other groups are never refused, even at 0.
        for (Object[] hc : heartCases) {
            // The casts unbox Integer and Boolean from the Object rows. A row of the wrong type
            // throws ClassCastException, which nothing in this method catches.
            if (GodKiForms.heartBlocks((String) hc[0], (int) hc[1]) != (boolean) hc[2]) {
                problems.add("Whis trial " + hc[0] + " at alignment " + hc[1] + " should " + ((boolean) hc[2] ? "" : "not ") + "be refused");
            }
        }
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] rose guard: {}", problem);
        }
        if (problems.isEmpty()) {
            // The case count is taken from the table, so adding cases updates the log line.
            SelfTestReport.info("[SelfTest] rose guard: the heart decides - invalid Rose ends, a god form on an evil heart gives way to Rose, everything valid stays ({} cases).", cases.length);
        }
    }

    /**
     * The Vegeta palace: its builder, the armoury's fixtures and the harbour's ships.
     */
    private static void verifyVegetaPalace() {
        // Copied for the same reason, so the fixture and ship problems can be appended.
        List<String> problems = new ArrayList<>(VegetaPalaceBuilder.check());
        // The armoury's stands.
        problems.addAll(PalaceFixtures.check());
        // The harbour's ships.
        problems.addAll(HarbourShips.check());
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] vegeta palace: {}", problem);
        }
        // Problems from all three checks are pooled, and one success line covers them all.
        if (problems.isEmpty()) {
            // This is a fixed summary of what the three checks cover. Keep it in step with them.
            SelfTestReport.info("[SelfTest] vegeta palace: index and every slice in the jar, plaza on the spur's rock, throne on the axis, progress kept by name over save and load; the armoury's stands each once, on a palace slice, in Saiyan guard gear with every slot locked, their record kept over save and load; the parked pods a block without item, drop or entity; the harbour's eight grey domes found whole in the slices and replaced by pods only there, two Bardock ships over clear landing deck.");
        }
    }

    /**
     * The rock land: its forms and the sites kept in the world's data.
     */
    private static void verifyVegetaRockLand() {
        // The rock forms themselves.
        List<String> problems = new ArrayList<>(FelslandForms.check());
        // The sites read from the world's data.
        problems.addAll(FelslandSites.checkWorldData());
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] vegeta rock land: {}", problem);
        }
        if (problems.isEmpty()) {
            // The two counts are read from FelslandSites at log time. The wording around them is
            // fixed.
            SelfTestReport.info("[SelfTest] vegeta rock land: pillars, tables, table rocks, bridges, plates and boulders - real geometry, nothing floating, whole across chunk edges and corners, the same rock in any order of chunks, none in water; none in the valley, on a slice or by the north road; none on a far way, its head room or beside it in any order of chunks ({}); {}.",
                    FelslandSites.farWayCounts(), FelslandSites.counts());
        }
    }

    /**
     * The valley exits: their ways and their data.
     */
    private static void verifyVegetaValleyExits() {
        // Copied so the data check's problems can join the way check's problems in one list.
        List<String> problems = new ArrayList<>(ValleyExits.check());
        problems.addAll(ValleyExits.checkData());
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] vegeta valley exits: {}", problem);
        }
        if (problems.isEmpty()) {
            // The 96 in this text is fixed and is not taken from ValleyExits.
            SelfTestReport.info("[SelfTest] vegeta valley exits: a way from an exit crosses the mixing belt, never enters a slice chunk or the pure valley beyond 96 of its exit, is laid chunk by chunk as whole and walks at the node's ground right beside the seam; the plain valley rule lays none; both exits stand in the pure valley outside every slice chunk, beside a slice column carrying the road at their height, with the belt in reach.");
        }
    }

    /**
     * The descent from the valley exits: its ramps and their data.
     */
    private static void verifyVegetaValleyDescent() {
        // Copied so the data check's problems can join the ramp check's problems.
        List<String> problems = new ArrayList<>(ValleyDescent.check());
        problems.addAll(ValleyDescent.checkData());
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] vegeta valley descent: {}", problem);
        }
        if (problems.isEmpty()) {
            SelfTestReport.info("[SelfTest] vegeta valley descent: every valley exit joined walkably - every foot's variant leads from the node to its opening in half steps with free head room and no cell in a slice chunk; a ramp and the far way from its end reach a place in half steps, without water on the way and with full head room, laid chunk by chunk as whole, with the ramp's end in the middle of a chunk, on its edge and on its corner, and over water at the foot on a dam.");
        }
    }

    /**
     * The far-way plan: the planned ways, their store and the planner.
     */
    private static void verifyVegetaFarRoadPlan() {
        // Copied so the store and planner problems can be appended.
        List<String> problems = new ArrayList<>(FarRoadPlan.check());
        // The stored plan.
        problems.addAll(FarRoadStore.check());
        // The planner.
        problems.addAll(FarRoadPlanner.check());
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] vegeta far-way plan: {}", problem);
        }
        if (problems.isEmpty()) {
            // Fixed text. Only the checks themselves decide success.
            SelfTestReport.info("[SelfTest] vegeta far-way plan: a way planned on the coarse model is walkable laid chunk by chunk, keeps out of water and closed ground, is the same when planned again and asks the exact ground only at its two ends (before: thousands of columns a way); the world's plan reads back whole, keeps unknown points unknown, is dropped for another seed or plan version and drops its oldest first at its bounds, ways not laid and exact duty ways included; the planner asks the rings beyond the view distance and the line ahead.");
        }
    }

    /**
     * The far ways asked around a single chunk instead of a whole tile.
     */
    private static void verifyVegetaFarRoadsLazy() {
        // Filled by the check: ways laid out, candidates, farthest end from the middle.
        int[] sideB = new int[3];
        // checkLazy writes into sideB. The message below reads index 0 as ways laid out, 1 as
        // candidates and 2 as the farthest end, so the array needs at least three slots.
        List<String> problems = FarRoadNetwork.checkLazy(sideB);
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] vegeta far ways near a chunk: {}", problem);
        }
        if (problems.isEmpty()) {
            // The bound 128 is printed as written here and is not read from the check. It must be
            // kept in step with the check by hand.
            SelfTestReport.info("[SelfTest] vegeta far ways near a chunk: the same ways as the whole tile's on 12 random fields, a chunk's first ask laid out {} of {} candidates (budget two thirds, before: all); every way out ends within {} of its middle (bound {}).",
                    sideB[0], sideB[1], sideB[2], 128);
        }
    }

    /**
     * The arrival area round the plaza and the palace slices does not ask the far-way network.
     */
    private static void verifyVegetaArrivalWithoutNetwork() {
        // Used as returned, since nothing is appended to it.
        List<String> problems = FarRoadFeature.checkArrival();
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] vegeta arrival and far ways: {}", problem);
        }
        if (problems.isEmpty()) {
            // The chunk count comes from FarRoadFeature. The budget 0 in the text is fixed.
            SelfTestReport.info("[SelfTest] vegeta arrival and far ways: none of the {} chunks round the plaza and the palace slices asks the far-way network (budget 0); both exits' chunks and open land still ask.",
                    FarRoadFeature.arrivalChunks());
        }
    }

    /**
     * The far-way rules: profile, walkability, chunk-by-chunk laying and the network.
     */
    private static void verifyVegetaFarRoads() {
        // Used as returned, since nothing is appended to it.
        List<String> problems = FarRoadRules.check();
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] vegeta far ways: {}", problem);
        }
        if (problems.isEmpty()) {
            // The figures in this text (0.22, 16, 256/256, four blocks) are fixed. They are not
            // read from FarRoadRules.
            SelfTestReport.info("[SelfTest] vegeta far ways: the profile keeps 0.22 a sample with a level forecourt at both exits; on rolling hills, at a cliff with one ramp, at a river with one ford, round a place, at a place with three ways and a spur and on a field of 16 places every neighbouring walking column lies within half a block with four blocks of head room; no sample in water or on blocked ground; laid chunk by chunk (edges and the corner 256/256) the columns equal the whole; the same ground gives the same way; the network is the same in any order, no way longer than its limit, spurs to the nearest trunk place, a cluster within reach connected, a tile with its margin gets the whole's ways; a valley exit with no way in reach is linked round a lake to the nearest place a way reaches, to the next where that way is turned down, across a river on a dam a block above the water, and gets none, with the reason, when shut in by wide water.");
        }
    }

    /**
     * The Vegeta places: plans, structures, ground, biome rules and the survey's memory.
     */
    private static void verifyVegetaSites() {
        // Copied so the four further checks can append their problems to one list that is reported
        // together.
        List<String> problems = new ArrayList<>(SitePlan.check());
        problems.addAll(VegetaSiteStructure.check());
        problems.addAll(VegetaSiteGround.check());
        problems.addAll(SiteBiomeRules.check());
        problems.addAll(SurveyMemory.check());
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] vegeta places: {}", problem);
        }
        if (problems.isEmpty()) {
            // Only the forest list is read at run time. The ranges (6-14, 2 to 5, 3 to 5) are
            // fixed text.
            SelfTestReport.info("[SelfTest] vegeta places: every checked plan of village, hamlet, outpost, landing place, training camp and tech hamlet matches the tool's, every element template in the jar, every house with a doorway placed to face its path; skirts stop at the next element's box; the approach is level with the floor for three cells and rises one per cell beyond, in all four facings; landing places only in biomes without forest (forest: " + SiteBiomeRules.forestList() + "), every element tested; the survey remembers places per server and lists one run; every checked village has the drawn number of houses (6-14), on a stripe of water whole or not at all with nothing in it and every required path dry, every doorway free, no path through a house, every entrance and stub joined to the square; post and tower optional, reached by a path where placed. Every checked hamlet has 2 to 5 houses with paths to its fireplace; on a stripe of water whole or not at all, nothing of it and no path in the water. Every checked tech hamlet (steppe only, every element tested) has its supply hall and 3 to 5 dwellings, no path through a part; on a stripe of water whole or not at all.");
        }
    }

    /**
     * The residents of Vegeta and the island, probed in their worlds.
     */
    private static void verifyLivingWorlds() {
        // An empty string means every probe passed. Any other text is the failure and is logged
        // whole.
        String failure = Residents.probeWorlds("dmzsparking:vegeta", "dragonminez:namek");
        if (failure.isEmpty()) {
            // Fixed text, printed only when every world probe passed.
            SelfTestReport.info("[SelfTest] living worlds: Vegeta's people read from its data within their settlements' caps, every name and line in the language file, each look rolled the same from the same seed and inside its frame (DragonMineZ' hair presets, armour sets and scouters all registered), a saved look surviving and a missing field falling back to the default; rounds in the data's order on the island and there and back on Vegeta; the island's data read exactly as before; our hair codes read with DragonMineZ' codec inside its hair limits, thousands of rolls per group inside the group's palette and never a named figure's double (Raditz, Nappa, Fasha, Bardock and Gine caught), a look saved before round 2 read, written and kept exactly as it was.");
        } else {
            SelfTestReport.error("[SelfTest] living worlds: {}", failure);
        }
    }

    private static void verifyStoolSit() {
        // Copied so the round-insert check below can add to the seat's problems.
        List<String> problems = new ArrayList<>(StoolSeat.check());
        // A round insert saved before the sizes existed has the default state: a medium window.
        BlockState oldInsert = TestbauBlocks.SAIYAN_ROUND_WINDOW.get().m_49966_();
        // Both the size and the window flag must match the default. A default state with the right
        // size but no window also fails.
        if (oldInsert.m_61143_(TestbauBlocks.RoundWindow.SIZE) != TestbauBlocks.InsertSize.MEDIUM
                || !(Boolean) oldInsert.m_61143_(TestbauBlocks.RoundWindow.WINDOW)) {
            problems.add("a round insert saved before the sizes would no longer read as a medium window");
        }
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] stool sit: {}", problem);
        }
        if (problems.isEmpty()) {
            // Printed only after both the seat check and the insert check pass.
            SelfTestReport.info("[SelfTest] stool sit: the seat stands over the stool's middle, the thighs rest on its top; a round insert without size reads as a medium window.");
        }
    }

}
