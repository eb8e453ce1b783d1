package com.nornelio.dmzsparking;
import com.nornelio.dmzsparking.form.DivineTrainingRules;
import com.nornelio.dmzsparking.form.GodKiTraining;
import com.nornelio.dmzsparking.galaxy.Classification;
import com.nornelio.dmzsparking.galaxy.RaceHook;
import com.nornelio.dmzsparking.living.KiMemory;
import com.nornelio.dmzsparking.menu.StoryClaimAll;
import com.nornelio.dmzsparking.origin.IslandGuard;
import com.nornelio.dmzsparking.origin.IslandSpar;
import com.nornelio.dmzsparking.origin.StartChoice;
import com.nornelio.dmzsparking.quest.NearEntityPlacer;
import com.nornelio.dmzsparking.quest.SafeQuestInstaller;
import com.nornelio.dmzsparking.story.AndroidScenes;
import com.nornelio.dmzsparking.story.BabidiShip;
import com.nornelio.dmzsparking.story.BuuScenes;
import com.nornelio.dmzsparking.story.ClassicEnds;
import com.nornelio.dmzsparking.story.ClassicScenes;
import com.nornelio.dmzsparking.story.ClassicSites;
import com.nornelio.dmzsparking.story.DaimaScenes;
import com.nornelio.dmzsparking.story.DragonFistProbe;
import com.nornelio.dmzsparking.story.Encounters;
import com.nornelio.dmzsparking.story.EndRoles;
import com.nornelio.dmzsparking.story.FriezaScenes;
import com.nornelio.dmzsparking.story.FutureScenes;
import com.nornelio.dmzsparking.story.GtScenes;
import com.nornelio.dmzsparking.story.LookoutPhase;
import com.nornelio.dmzsparking.story.MovieScenes;
import com.nornelio.dmzsparking.story.NamekContacts;
import com.nornelio.dmzsparking.story.NamekHideout;
import com.nornelio.dmzsparking.story.QuestGuide;
import com.nornelio.dmzsparking.story.SagaEras;
import com.nornelio.dmzsparking.story.SaiyanScenes;
import com.nornelio.dmzsparking.story.SceneMusic;
import com.nornelio.dmzsparking.story.SceneShield;
import com.nornelio.dmzsparking.story.SceneTechnique;
import com.nornelio.dmzsparking.story.StoryAnchors;
import com.nornelio.dmzsparking.story.StoryController;
import com.nornelio.dmzsparking.story.StoryModules;
import com.nornelio.dmzsparking.story.StoryProgress;
import com.nornelio.dmzsparking.story.StoryStatus;
import com.nornelio.dmzsparking.story.StoryTracker;
import com.nornelio.dmzsparking.story.StructureClearance;
import com.nornelio.dmzsparking.story.StructurePods;
import com.nornelio.dmzsparking.story.SuperScenes;
import com.nornelio.dmzsparking.story.TestStart;
import com.nornelio.dmzsparking.story.classic.CellArena;
import com.nornelio.dmzsparking.story.classic.ClassicSections;
import com.nornelio.dmzsparking.story.classic.RingBooking;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Gathers the mod's self-checks in one place and reports them through SelfTestReport: failures of
 * every group, plus summaries for the groups that passed.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SelfTest {

    // Runs the dynamic-world checks, logs every failure line under its label and the summaries of passing groups.
    private static void verifyDynamicWorld22() {
        // Insertion order is kept, so the error log lists failures in the order the checks are put
        // below. Each label must be unique: a second put with the same label replaces the earlier
        // result, and its failures are then never logged or counted.
        Map<String, List<String>> results = new LinkedHashMap<>();
        // Each check returns its failures as lines of text, and an empty list means the group
        // passed. The label is only what the log shows, apart from the two labels that are looked
        // up again by name below.
        results.put("dw22 modules", StoryModules.selfTest());
        results.put("k17 story claim all", StoryClaimAll.selfTest());
        results.put("d ki ward", com.nornelio.dmzsparking.comfort.KiWards.check());
        results.put("d classic skip", com.nornelio.dmzsparking.story.ClassicSkip.check());
        results.put("d transmission passengers",
            com.nornelio.dmzsparking.comfort.TransmissionCarry.check());
        results.put("d tournament crowd", com.nornelio.dmzsparking.comfort.CrowdNet.check());
        results.put("p-korrektur1 vegeta pod beside west city",
            com.nornelio.dmzsparking.arena.PodBesideCity.selfTest());
        results.put("p-korrektur1 masters hidden behind a scene's body",
            com.nornelio.dmzsparking.story.MasterHide.selfTest());
        results.put("u02 tracker panel settings",
            com.nornelio.dmzsparking.client.TrackerPanelLayout.selfTest());
        results.put("y-ui start question, companion rows, board rows cut",
            com.nornelio.dmzsparking.client.UiFit.selfTest());
        results.put("status boards: sending",
            com.nornelio.dmzsparking.hud.StatusBoard.selfTest());
        results.put("citizen clothes (04.11.2026)",
            com.nornelio.dmzsparking.living.CitizenClothes.selfTest());
        results.put("future sky by arc (04.11.2026)",
            com.nornelio.dmzsparking.quest.FutureMood.selfTest());
        results.put("imecka (GT 3, 05.11.2026)",
            com.nornelio.dmzsparking.imecka.Imecka.selfTest());
        results.put("ownship (p-schiffe2)",
            com.nornelio.dmzsparking.vehicle.own.OwnShipRules.selfTest());
        results.put("space breath (p-schiffe2)",
            com.nornelio.dmzsparking.space.free.SpaceBreath.selfTest());
        results.put("space encounters (p-schiffe2)",
            com.nornelio.dmzsparking.space.free.SpaceEncounters.selfTest());
        results.put("planet guard (p-schiffe2)",
            com.nornelio.dmzsparking.galaxy.guard.PlanetGuard.selfTest());
        results.put("black star planets (p-schiffe2)",
            com.nornelio.dmzsparking.dragonballs.BlackStarPlanets.selfTest());
        results.put("gt planets: the Namek lift (05.11.2026)",
            com.nornelio.dmzsparking.story.GtPlanets.selfTest());
        results.put("master windows: tabs and who offers what (05.11.2026)",
            com.nornelio.dmzsparking.form.MasterTrials.windowCheck());
        results.put("planet luud (GT 5, 05.11.2026)",
            com.nornelio.dmzsparking.luud.Luud.selfTest());
        results.put("beehay (GT 4, 05.11.2026)",
            com.nornelio.dmzsparking.beehay.Beehay.selfTest());
        results.put("m-2 (GT 6-9, 05.11.2026)",
            com.nornelio.dmzsparking.m2.M2.selfTest());
        results.put("planet tuffle (GT 15-21, 05.11.2026)",
            com.nornelio.dmzsparking.tuffle.Tuffle.selfTest());
        results.put("super and film places: net, door, hell's field (p-orte1)",
            com.nornelio.dmzsparking.place.SuperPlaces.selfTest());
        results.put("broly's field: plots, stages, sky (p-orte1)",
            com.nornelio.dmzsparking.place.BrolyField.selfTest());
        results.put("zuno and new planet vegeta on the chart (p-orte1)",
            com.nornelio.dmzsparking.place.FarPlaces.selfTest());
        results.put("super dragon balls (p-orte1)",
            com.nornelio.dmzsparking.place.SuperDragonBalls.selfTest());
        results.put("super places: every quest at its place (p-orte1)",
            com.nornelio.dmzsparking.story.SuperPlaceSites.selfTest());
        results.put("t2-0 story and prologue locks",
            com.nornelio.dmzsparking.story.StoryPause.check());
        results.put("u0 new menu: plates, bar, take-over",
            com.nornelio.dmzsparking.menu.FrameRules.selfTest());
        results.put("s4 gear pages: plates, steps, search, raw values",
            com.nornelio.dmzsparking.menu.SettingsRules.selfTest());
        results.put("s2 story board on plates",
            com.nornelio.dmzsparking.menu.FrameBoard.selfTest());
        results.put("running prologue: an empty record is none",
            com.nornelio.dmzsparking.galaxy.PrologueState.runningCheck());
        results.put("b1 form builder: fields, live look, export",
            com.nornelio.dmzsparking.form.builder.FormBuilderFields.selfTest());
        results.put("form editor: overrides, own groups, saving rights",
            com.nornelio.dmzsparking.form.builder.FormBuilderStore.selfTest());
        results.put("form editor: who saves, made forms held to the server",
            com.nornelio.dmzsparking.form.builder.FormBuilderNet.selfTest());
        results.put("m1 menu sizes: every window, GUI scale and Menu Panel Scale",
            com.nornelio.dmzsparking.menu.MenuSizes.selfTest());
        results.put("m1 character pages at every size",
            com.nornelio.dmzsparking.menu.CharacterFit.selfTest());
        results.put("m1 allies pages at every size",
            com.nornelio.dmzsparking.menu.AlliesFit.selfTest());
        results.put("m1 travel and arena pages at every size",
            com.nornelio.dmzsparking.menu.TravelArenaFit.selfTest());
        results.put("s2 arena page rows: parked, tournament and operator rows",
            com.nornelio.dmzsparking.client.menu.frame.ArenaRows.selfTest());
        // These checks are put only on the physical client, so a dedicated server never touches
        // the client menu classes. On a server they are absent from the map, so they affect
        // neither the failure log nor the all-pass summary.
        if (FMLEnvironment.dist.isClient()) {
            results.put("s3 NOW page: column geometry",
                com.nornelio.dmzsparking.client.menu.frame.NowPage.selfTest());
            results.put("f2 forms page at every size",
                com.nornelio.dmzsparking.client.menu.frame.FormsFit.selfTest());
            results.put("stats hexagon: Overhaul's curve",
                com.nornelio.dmzsparking.client.menu.frame.StatsPage.hexCurveCheck());
            results.put("f2 forms tree: a modpack's own group, form type and stack group",
                com.nornelio.dmzsparking.client.menu.frame.FormsFit.customFormsSelfTest());
            results.put("s3 PARTY page: rules",
                com.nornelio.dmzsparking.client.menu.frame.PartyPage.selfTest());
        }
        results.put("dw22 classification", Classification.check());
        results.put("t2-2 party", com.nornelio.dmzsparking.story.PartyLead.check());
        results.put("stabil-a party stage", com.nornelio.dmzsparking.story.PartyStage.check());
        results.put("e11c recommended power",
            com.nornelio.dmzsparking.story.RecommendedPower.check());
        results.put("scene figure battle power",
            com.nornelio.dmzsparking.story.ScenePower.check());
        results.put("e1 story figure placement: water, cliff, plateau, cave, chunk edge",
            com.nornelio.dmzsparking.story.WaitingActor.placementCheck());
        results.put("b0 pod blocker", com.nornelio.dmzsparking.story.PodBlocker.check());
        results.put("t2-3 start by button", com.nornelio.dmzsparking.story.ManualStart.check());
        results.put("t2-1 prologue quests", SafeQuestInstaller.prologueCheck());
        results.put("no level gates in our quests", SafeQuestInstaller.levelGateCheck());
        results.put("b-05 saga side quests",
            com.nornelio.dmzsparking.quest.SagaSideQuests.check());
        results.put("super sagas and films",
            com.nornelio.dmzsparking.quest.SuperSagas.check());
        results.put("super films after the story",
            com.nornelio.dmzsparking.story.SagaOrder.check());
        results.put("t2-5 spar absorption", IslandSpar.check());
        results.put("dw22d story gate", com.nornelio.dmzsparking.story.ParticipantPause.check());
        results.put("dw22d paused share", com.nornelio.dmzsparking.story.PausedShare.check());
        results.put("a05 party knockout", com.nornelio.dmzsparking.story.PartyDown.check());
        results.put("dragon rest: base, less a share for each unused wish",
            com.nornelio.dmzsparking.dragonballs.DragonRest.check());
        results.put("dragon wishes: Shenron 1, 3 with the new guardian",
            com.nornelio.dmzsparking.dragonballs.DragonWishes.check());
        results.put("ball rest: resting sets on the wire, the radar filtered",
            com.nornelio.dmzsparking.dragonballs.BallRest.check());
        results.put("ball guard: carried balls drop",
            com.nornelio.dmzsparking.dragonballs.BallGuard.check());
        results.put("ball guard: radar, container and hopper mixins woven",
            com.nornelio.dmzsparking.dragonballs.BallGuard.wovenCheck());
        results.put("stone balls: the item model override",
            com.nornelio.dmzsparking.dragonballs.StoneBallsClient.check());
        results.put("give up: only the starter of the running fight",
            com.nornelio.dmzsparking.story.GiveUpRule.check());
        results.put("whis companion: floating behind the God of Destruction",
            com.nornelio.dmzsparking.form.WhisCompanion.check());
        results.put("destroyer seat: one God of Destruction per server",
            com.nornelio.dmzsparking.form.DestroyerSeat.check());
        results.put("whis card: the bond's steps, its way and the favours' waits",
            com.nornelio.dmzsparking.form.WhisCard.check());
        results.put("k3 quest kill credit: a companion's blow and an explosion count for the quest's player",
            com.nornelio.dmzsparking.companion.QuestKillCredit.check());
        // The woven check's result goes into the map, while the describing line after it is logged
        // as info every time, whether the check passed or not.
        results.put("dw22d paused start woven", com.nornelio.dmzsparking.story.PausedShare.wovenCheck());
        SelfTestReport.info("[SelfTest] dw22d paused start: {}",
            com.nornelio.dmzsparking.story.PausedShare.wovenLine());
        results.put("dw22d interim start", RaceHook.interimCheck());
        results.put("dw22d prologue death", IslandGuard.deathCheck());
        results.put("mensch origin", com.nornelio.dmzsparking.origin.HumanPrologue.check());
        // YouthRules.check returns one failure text instead of a list. An empty text is a pass and
        // becomes an empty list, so this group counts like every other one.
        var youthFail = com.nornelio.dmzsparking.story.YouthRules.check();
        results.put("story youth scale", youthFail.isEmpty() ? List.of() : List.of(youthFail));
        // Passes only when DragonMineZ' Character class implements YouthScale; otherwise one
        // failure line names the story size hook as missing. Referencing Character.class here
        // loads that class from DragonMineZ.
        results.put("story youth woven",
            com.nornelio.dmzsparking.story.YouthScale.class.isAssignableFrom(
                com.dragonminez.common.stats.character.Character.class) ? List.of()
                : List.of("story size hook missing from DMZ Character"));
        results.put("glind origin", com.nornelio.dmzsparking.origin.GlindPrologue.check());
        results.put("dmz set-down", com.nornelio.dmzsparking.origin.DmzArrival.check());
        results.put("dmz place prologues", com.nornelio.dmzsparking.origin.PlacePrologue.check());
        results.put("halfsaiyan origin", com.nornelio.dmzsparking.origin.HalfSaiyan.check());
        results.put("start choice", StartChoice.check());
        results.put("prologue reset", com.nornelio.dmzsparking.origin.PrologueReset.check());
        results.put("prologue skip from now",
            com.nornelio.dmzsparking.origin.PrologueReset.offerCheck());
        results.put("training gate in prologue",
            GodKiTraining.inPrologueCheck());
        results.put("training gate lines",
            GodKiTraining.conditionsCheck());
        results.put("control exam page",
            DivineTrainingRules.examCheck());
        results.put("t2-7 activation lock", com.nornelio.dmzsparking.story.Activation.check());
        // As with the paused start, the activation line is written as info regardless of the lock
        // check's outcome.
        SelfTestReport.info("[SelfTest] t2-7 activation: {}",
            com.nornelio.dmzsparking.story.Activation.line());
        results.put("t2-7 story mixins woven",
            com.nornelio.dmzsparking.story.Activation.wovenCheck());
        results.put("t2-7 activation scope", com.nornelio.dmzsparking.story.Activation.scopeCheck());
        // The scope line is likewise logged unconditionally; only the scope check above decides
        // pass or fail.
        SelfTestReport.info("[SelfTest] t2-7 activation scope: {}",
            com.nornelio.dmzsparking.story.Activation.scopeLine());
        results.put("t2-7 bestand waiting record",
            com.nornelio.dmzsparking.story.StoryController.bestandCheck());
        results.put("t2-7 resummon gate", com.nornelio.dmzsparking.story.ResummonGate.check());
        results.put("t2-7 start biome scope", com.nornelio.dmzsparking.story.DynamicStartScope.check());
        results.put("aru village stands in for a village",
            com.nornelio.dmzsparking.story.DynamicStartScope.villageCheck());
        results.put("structure not built is asked again",
            com.nornelio.dmzsparking.origin.StructureSite.check());
        results.put("city people: roster, beds, data and speech",
            com.nornelio.dmzsparking.city.people.CityPeople.check());
        results.put("city figures: West City names every figure's spot",
            com.nornelio.dmzsparking.city.CityFigures.check());
        results.put("travel: Zuno's planet and Universe 10 in Whis' list by their own record",
            com.nornelio.dmzsparking.quest.TravelDestinations.check());
        results.put("structure care: our places, not the arena, margin on both sides",
            com.nornelio.dmzsparking.world.StructureAftercare.check());
        results.put("city blocks: each piece once, lamps among them",
            com.nornelio.dmzsparking.testbau.CityBlocks.check());
        results.put("city seat: nearest first within reach",
            com.nornelio.dmzsparking.arena.IncrementalFlatJigsawStructure.check());
        results.put("city buildout: middle first with its ring",
            com.nornelio.dmzsparking.city.CityBuildout.check());
        results.put("city traffic: lanes, turns, distance, caps",
            com.nornelio.dmzsparking.city.traffic.StreetPlan.check());
        results.put("terrain blend: ramp at edge and corner, monotone, step height",
            com.nornelio.dmzsparking.world.blend.BlendProfile.check());
        results.put("t2-7 entry without prologue", RaceHook.entryCheck());
        results.put("dw22 anchors", StoryAnchors.selfTest());
        results.put("dw22 clearance", StructureClearance.selfTest());
        results.put("dw22 progress", StoryProgress.selfTest());
        results.put("stabil-d quiet moment", StoryController.quietCheck());
        results.put("d3 guide", QuestGuide.selfTest());
        results.put("p9 saga eras", SagaEras.selfTest());
        results.put("d3 pods", StructurePods.selfTest());
        results.put("d4 teststart", TestStart.selfTest());
        results.put("g2 classic sites", ClassicSites.selfTest());
        results.put("g2 classic ends", ClassicEnds.selfTest());
        results.put("p08 end roles", EndRoles.selfTest());
        results.put("boss kits: tiers, phases, heal floor, budget, files",
            com.nornelio.dmzsparking.entity.BossKits.selfTest());
        results.put("fb005 scene shield", SceneShield.selfTest());
        results.put("p08 dragon fist guard", DragonFistProbe.selfTest());
        results.put("shenron ultimate colours",
            com.nornelio.dmzsparking.entity.SceneDragon.Rules.selfTest());
        results.put("super shenron sky (p-super-shenron)",
            com.nornelio.dmzsparking.entity.SceneDragon.Sky.selfTest());
        results.put("g2 classic scenes", ClassicScenes.selfTest());
        results.put("g2 classic puar", ClassicScenes.puarCheck());
        results.put("classic sections", ClassicSections.selfTest());
        results.put("r1 budokai ring", RingBooking.check());
        results.put("c1 cell arena", CellArena.check());
        results.put("saiyan scenes", SaiyanScenes.selfTest());
        results.put("frieza scenes", FriezaScenes.selfTest());
        results.put("android scenes", AndroidScenes.selfTest());
        results.put("buu scenes", BuuScenes.selfTest());
        results.put("future scenes", FutureScenes.selfTest());
        results.put("babidi ship", BabidiShip.selfTest());
        results.put("scene technique", SceneTechnique.selfTest());
        results.put("scene music", SceneMusic.selfTest());
        results.put("namek contacts", NamekContacts.selfTest());
        results.put("namek contacts woven", NamekContacts.wovenCheck());
        results.put("place figures: home or nothing, never a substitute",
            NearEntityPlacer.homeCheck());
        results.put("lookout phase", LookoutPhase.selfTest());
        results.put("lookout phase woven", LookoutPhase.wovenCheck());
        results.put("namek hideout", NamekHideout.selfTest());
        results.put("encounters", Encounters.selfTest());
        results.put("future start woven", FutureScenes.wovenCheck());
        results.put("gt scenes", GtScenes.selfTest());
        results.put("story tracker aims", StoryTracker.selfTest());
        results.put("story lines for players", StoryStatus.check());
        results.put("daima scenes", DaimaScenes.selfTest());
        results.put("super scenes", SuperScenes.selfTest());
        results.put("movie scenes", MovieScenes.selfTest());
        results.put("ki memory", KiMemory.check());
        // Every failure is logged at error level under its group's label. A group with an empty
        // list writes nothing here, so a passing group stays silent unless a summary below speaks
        // for it.
        for (var entry : results.entrySet()) {
            entry.getValue().forEach(failure -> SelfTestReport.error("[SelfTest] {}: {}",
                entry.getKey(), failure));
        }
        // Looked up by the exact label put for the human origin group. If that label is renamed in
        // only one place, get returns null and this line throws. The detailed summary is printed
        // only when that one group passed, regardless of how the other groups fared.
        if (results.get("mensch origin").isEmpty()) {
            SelfTestReport.info("[SelfTest] mensch origin: the school's plan stands every anchor "
                + "on ground with room above, its gate open and its beds whole in all four turns; "
                + "a place is natural, level, dry and clear of structures, one chunk set at middle, "
                + "edge and corner; seven steps from the dormitory to the gate, the end and "
                + "\"born here\" with the gate in one write; the chapter only for interim humans, "
                + "once, never touching the prologue or the story; answers only from the server's "
                + "offer.");
        }
        // Same rule as the human summary: the key must match the halfsaiyan label word for word,
        // and the text appears only when that group reported no failures.
        if (results.get("halfsaiyan origin").isEmpty()) {
            SelfTestReport.info("[SelfTest] halfsaiyan origin: every existing record reads no "
                + "heritage and is never asked; a new Saiyan waits with his story locked until "
                + "he answers once - Earth makes him the school's pupil with the race kept "
                + "Saiyan, Vegeta his race's own way; a broken word is never guessed; clicks "
                + "only from the server's offer, confirm only after a preview.");
        }
        // The general dw22 summary needs every group in the map to be empty, client-only groups
        // included when running on the client. A single failure anywhere suppresses it, while the
        // failures themselves were already logged above.
        if (results.values().stream().allMatch(List::isEmpty)) {
            SelfTestReport.info("[SelfTest] dw22: modules weigh an old world mode as a decision, the "
                + "anchors sit on DragonMineZ 2.2's quests, the clearance counts top-layer buildings "
                + "over one chunk set at middle, edge and corner and never says clear early, and played, "
                + "carried and open progress stay apart.");
        }
        // Without DragonMineZ' sagas there is nothing to hold the anchors against. This is
        // reported as info, not as an error, and the method ends here, so the registry lines below
        // run only in story mode.
        if (!StoryAnchors.registryLoaded()) {
            SelfTestReport.info("[SelfTest] dw22 registry: DragonMineZ' sagas are not loaded "
                + "(story mode off) - the anchors are not held against them.");
            return;
        }
        // The registry result is kept out of the results map. Its failures never suppress the
        // summaries above, which have already been written by this point.
        var registry = StoryAnchors.checkRegistry();
        registry.forEach(failure -> SelfTestReport.error("[SelfTest] dw22 registry: {}", failure));
        if (registry.isEmpty()) {
            // Printed only when every anchor was found. It speaks for the registry lookup alone,
            // not for the groups in the results map.
            SelfTestReport.info("[SelfTest] dw22 registry: every anchor exists in DragonMineZ' quests, "
                + "with the enemy and the biome its scene stages.");
        }
    }

}
