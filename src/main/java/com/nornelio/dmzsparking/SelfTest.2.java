package com.nornelio.dmzsparking;
import com.dragonminez.server.world.dimension.OtherworldDimension;
import com.nornelio.dmzsparking.afterlife.HellAdministration;
import com.nornelio.dmzsparking.afterlife.HellGuide;
import com.nornelio.dmzsparking.afterlife.HellQuarters;
import com.nornelio.dmzsparking.afterlife.HellRules;
import com.nornelio.dmzsparking.afterlife.HellSiteRecord;
import com.nornelio.dmzsparking.afterlife.HellSouls;
import com.nornelio.dmzsparking.battlepower.ValueOnly;
import com.nornelio.dmzsparking.choice.Choices;
import com.nornelio.dmzsparking.client.aura.SilhouetteRules;
import com.nornelio.dmzsparking.client.lockon.LockOnAim;
import com.nornelio.dmzsparking.client.wish.WishRules;
import com.nornelio.dmzsparking.companion.CompanionCheck;
import com.nornelio.dmzsparking.config.ConfigFiles;
import com.nornelio.dmzsparking.divine.DivineChat;
import com.nornelio.dmzsparking.divine.UltraEgoFuel;
import com.nornelio.dmzsparking.dmz.LanguageGuard;
import com.nornelio.dmzsparking.dmz.NamespaceGuard;
import com.nornelio.dmzsparking.dragonballs.PersonalBalls;
import com.nornelio.dmzsparking.entity.FigureLook;
import com.nornelio.dmzsparking.entity.GineSkirtMesh;
import com.nornelio.dmzsparking.entity.RetiredTien;
import com.nornelio.dmzsparking.entity.SparkingEntities;
import com.nornelio.dmzsparking.farworld.FarWorlds;
import com.nornelio.dmzsparking.fighter.FighterRules;
import com.nornelio.dmzsparking.form.AndroidLines;
import com.nornelio.dmzsparking.form.BlueOrder;
import com.nornelio.dmzsparking.form.DestroyerRules;
import com.nornelio.dmzsparking.form.DivineBlade;
import com.nornelio.dmzsparking.form.DivineRemoval;
import com.nornelio.dmzsparking.form.DivineTrainingRules;
import com.nornelio.dmzsparking.form.FormPathRules;
import com.nornelio.dmzsparking.form.FormSetup;
import com.nornelio.dmzsparking.form.GiantStack;
import com.nornelio.dmzsparking.form.GodKiRules;
import com.nornelio.dmzsparking.form.InstinctEgoStack;
import com.nornelio.dmzsparking.form.InstinctRules;
import com.nornelio.dmzsparking.form.MajinOrder;
import com.nornelio.dmzsparking.form.NewForms;
import com.nornelio.dmzsparking.form.OwnLooks;
import com.nornelio.dmzsparking.form.TrainingPatterns;
import com.nornelio.dmzsparking.form.WhisStaff;
import com.nornelio.dmzsparking.galaxy.FriezaInvasion;
import com.nornelio.dmzsparking.galaxy.InvasionRules;
import com.nornelio.dmzsparking.galaxy.NamekFate;
import com.nornelio.dmzsparking.galaxy.PlanetWish;
import com.nornelio.dmzsparking.living.Acts;
import com.nornelio.dmzsparking.living.Bonds;
import com.nornelio.dmzsparking.living.BubbleRule;
import com.nornelio.dmzsparking.living.Factions;
import com.nornelio.dmzsparking.living.GameGround;
import com.nornelio.dmzsparking.living.Goals;
import com.nornelio.dmzsparking.living.Growth;
import com.nornelio.dmzsparking.living.Interaction;
import com.nornelio.dmzsparking.living.Journeys;
import com.nornelio.dmzsparking.living.LifeRule;
import com.nornelio.dmzsparking.living.LivingOperator;
import com.nornelio.dmzsparking.living.OfflineRevival;
import com.nornelio.dmzsparking.living.PlanetProfiles;
import com.nornelio.dmzsparking.living.Population;
import com.nornelio.dmzsparking.living.ProtectedFigures;
import com.nornelio.dmzsparking.living.PuppetGait;
import com.nornelio.dmzsparking.living.ResidentNames;
import com.nornelio.dmzsparking.living.SaiyanResident;
import com.nornelio.dmzsparking.living.SaiyanStature;
import com.nornelio.dmzsparking.living.SharedRevival;
import com.nornelio.dmzsparking.living.Spar;
import com.nornelio.dmzsparking.living.Techniques;
import com.nornelio.dmzsparking.living.Threats;
import com.nornelio.dmzsparking.living.Trade;
import com.nornelio.dmzsparking.living.VillageWatch;
import com.nornelio.dmzsparking.living.WishRevival;
import com.nornelio.dmzsparking.meditation.Meditation;
import com.nornelio.dmzsparking.openworld.DailyOrders;
import com.nornelio.dmzsparking.openworld.Discovery;
import com.nornelio.dmzsparking.openworld.OpenWorld;
import com.nornelio.dmzsparking.origin.BardockLesson;
import com.nornelio.dmzsparking.origin.Passdorf;
import com.nornelio.dmzsparking.origin.SaiyanPrologue;
import com.nornelio.dmzsparking.origin.SchoolPeace;
import com.nornelio.dmzsparking.origin.TutorialSafety;
import com.nornelio.dmzsparking.origin.VegetaGuard;
import com.nornelio.dmzsparking.place.SuperPlaces;
import com.nornelio.dmzsparking.scene.FirstScenes;
import com.nornelio.dmzsparking.space.StarSystem;
import com.nornelio.dmzsparking.sparring.BlockClick;
import com.nornelio.dmzsparking.sparring.SparringRoster;
import com.nornelio.dmzsparking.technique.EvilContainmentWave;
import com.nornelio.dmzsparking.technique.Hakai;
import com.nornelio.dmzsparking.technique.LearningWays;
import com.nornelio.dmzsparking.technique.MysticAttack;
import com.nornelio.dmzsparking.technique.OfferRestore;
import com.nornelio.dmzsparking.technique.ScatteringBullet;
import com.nornelio.dmzsparking.technique.SignatureShots;
import com.nornelio.dmzsparking.technique.SkillsInstaller;
import com.nornelio.dmzsparking.technique.StruckReturn;
import com.nornelio.dmzsparking.technique.TechniqueRewards;
import com.nornelio.dmzsparking.technique.TechniqueSync;
import com.nornelio.dmzsparking.testbau.IncubatorHair;
import com.nornelio.dmzsparking.testbau.IncubatorPasses;
import com.nornelio.dmzsparking.testbau.IncubatorSelection;
import com.nornelio.dmzsparking.vampa.Vampa;
import com.nornelio.dmzsparking.vegeta.ArrivalChecks;
import com.nornelio.dmzsparking.vegeta.GravityMastery;
import com.nornelio.dmzsparking.vegeta.TransporterFixtures;
import com.nornelio.dmzsparking.vegeta.VegetaAdaptation;
import com.nornelio.dmzsparking.vegeta.VegetaArrival;
import com.nornelio.dmzsparking.vegeta.VegetaGravity;
import com.nornelio.dmzsparking.vegeta.VegetaPreparation;
import com.nornelio.dmzsparking.vegeta.VegetaReadiness;
import com.nornelio.dmzsparking.vehicle.VehicleChecks;
import com.nornelio.dmzsparking.warp.ShinGate;
import com.nornelio.dmzsparking.wish.ShenronPotentialWish;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribes statically to the Forge event bus under the mod id "dmzsparking"; every member of the
 * class is static.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SelfTest {

    /**
     * Runs every startup check once the server has started, always in this fixed order. Each group
     * follows the same pattern. It collects message strings, logs each one as an error, and logs a
     * single info summary only when the group's list is empty. A summary line therefore means
     * every check in that group passed. The extended list from check(server) comes last and runs
     * only when the system property is set.
     */
    private static void runChecks(ServerStartedEvent incoming) {

        verifyMixinTargets();

        verifyDmzState();

        verifyStackPurchase();

        verifySsj4Tail();

        verifyAfScope();

        verifyStackFormNames();

        verifyFormPreview();

        verifyFormBalance();

        verifyPackageOne();

        // This step takes the running server, which exists only once ServerStartedEvent has fired,
        // so it cannot be moved ahead of server start. The same holds for every verify step below
        // that receives the server.
        verifyArenaPaused(incoming.getServer());

        verifyBracket();

        verifyRestart();

        verifyQueue();

        verifyPackets();

        verifyTeamBattle();

        verifyArenaV2();

        verifyTournamentV2();

        verifyFormProfile();

        verifyFormInstallerChain();

        verifyConfigEntries();

        verifyCellMax();

        verifyRoseGuard();

        verifyStory();

        verifyDynamicWorld22();

        verifyDepartureHold(incoming.getServer());

        verifyStoryActorRange(incoming.getServer());

        verifyUltraForms();

        verifyOverhaul();

        verifyOverhaulQuests();

        verifyStoryTracker();

        verifyTrackerMark();

        verifySceneFigureOnce();

        verifyStageFigureWalk();

        verifyEpisodeCards();

        verifyBoardLayout();

        verifyFilms();

        verifyFilmGate();

        verifyLookoutGuardian();

        verifyQuestMark();

        verifyLandingRule();

        verifyTravelSafety();

        verifyPodSearchTicket();

        verifyBeerusPlaceholder();

        verifyFerryDialogue();

        verifySpaceSlice();

        verifyGroundSky();

        verifyBeerusOrbit();

        verifyCourseFlight();

        verifySpaceWorldHeight(incoming.getServer());

        verifyLegacyWorlds(incoming.getServer());

        verifyOriginPassage();

        verifyNamekPrologue();

        verifyFrostPrologue();

        verifyCommandRights(incoming.getServer());

        verifyCommandLanguage(incoming.getServer());

        verifyCups();

        verifySparkingMenu();

        verifyMenuReach();

        verifyMeasuringHull();

        verifyMenuSymbols();

        verifySideQuestRules();

        verifySideQuestTabs();

        verifyArenaPage();

        verifyAlliesTravel();

        verifyGalaxy();

        verifyRewardPolicy();

        verifyBattlePowerKeys();

        verifyShownPower(incoming.getServer());

        verifyShaderPoll();

        verifyVegetaGround();

        verifyVegetaRegions();

        verifyVegetaVioletForest();

        verifyVegetaRockLand();

        verifyRoadClearance();

        verifySliceSafeTrees();

        verifyVegetaPalace();

        // An empty list is the pass condition. Any message becomes one error line and withholds
        // the summary below.
        List<String> prep = VegetaPreparation.check();
        prep.forEach(m -> SelfTestReport.error("[SelfTest] vegeta preparation: {}", m));
        if (prep.isEmpty()) {
            SelfTestReport.info("[SelfTest] vegeta preparation: chunk tickets held while a taken-up slice needs them, slices cut into bounded steps.");
        }

        List<String> ready = VegetaReadiness.checkReadiness();
        ready.forEach(m -> SelfTestReport.error("[SelfTest] vegeta readiness: {}", m));
        if (ready.isEmpty()) {
            SelfTestReport.info("[SelfTest] vegeta readiness: a slice counts only with its chunk's mark, one job a world, conflicts refused and kept across restarts, the ground judged before every placing, a slice released only one at a time by a confirmed code over the very ground it saved, every ticket returned.");
        }

        List<String> arrive = VegetaArrival.check();
        arrive.forEach(m -> SelfTestReport.error("[SelfTest] vegeta arrival: {}", m));
        if (arrive.isEmpty()) {
            SelfTestReport.info("[SelfTest] vegeta arrival: a landing only over the confirmed facility, a failure sends back only who waits and drops a free flight's course, a wait ends at its own limit counted from its own start, other ways refused until ready, a cut journey's pod home from Vegeta, a built facility confirmed at the start, residents only when ready, DragonMineZ' pod to and from Vegeta taken over.");
        }

        // Read once and shared by the language, guide, first-scene and star-chart checks below, so
        // all of them judge against the same set of keys.
        Set<String> ourKeys = SaiyanPrologue.ourKeys();
        // Collects the whole second block under one report prefix. Each tag names a report group,
        // not a class. Several classes report under the same tag, for example god ki, new forms
        // and form paths.
        List<String> verifyErrors = new ArrayList<>();
        GodKiRules.check().forEach(m -> verifyErrors.add("god ki: " + m));
        DivineRemoval.check().forEach(m -> verifyErrors.add("divine removal: " + m));
        DivineTrainingRules.check().forEach(m -> verifyErrors.add("god ki: " + m));
        // LockOnAim's messages are added without a tag, so they appear under block 2 with no group
        // label.
        LockOnAim.check().forEach(verifyErrors::add);
        InstinctRules.check().forEach(m -> verifyErrors.add("god ki: " + m));
        DestroyerRules.check().forEach(m -> verifyErrors.add("god ki: " + m));
        UltraEgoFuel.check().forEach(m -> verifyErrors.add("ultra ego: " + m));
        InstinctEgoStack.check().forEach(m -> verifyErrors.add("ui/ue stack: " + m));
        Hakai.check().forEach(m -> verifyErrors.add("hakai: " + m));
        DivineChat.check().forEach(m -> verifyErrors.add("divine chat: " + m));
        ScatteringBullet.check().forEach(m -> verifyErrors.add("scattering bullet: " + m));
        SignatureShots.check().forEach(m -> verifyErrors.add("signature shots: " + m));
        ShinGate.check().forEach(m -> verifyErrors.add("shin gate: " + m));
        MysticAttack.check().forEach(m -> verifyErrors.add("mystic attack: " + m));
        EvilContainmentWave.check().forEach(m -> verifyErrors.add("evil containment wave: " + m));
        TrainingPatterns.check().forEach(m -> verifyErrors.add("training: " + m));
        FormPathRules.check().forEach(m -> verifyErrors.add("form paths: " + m));
        GiantStack.check().forEach(m -> verifyErrors.add("giant stack: " + m));
        DivineBlade.check().forEach(m -> verifyErrors.add("masters: " + m));
        WhisStaff.check().forEach(m -> verifyErrors.add("whis staff: " + m));
        MajinOrder.check().forEach(m -> verifyErrors.add("new forms: " + m));
        BlueOrder.check().forEach(m -> verifyErrors.add("new forms: " + m));
        NewForms.check().forEach(m -> verifyErrors.add("new forms: " + m));
        AndroidLines.check().forEach(m -> verifyErrors.add("new forms: " + m));
        OwnLooks.check().forEach(m -> verifyErrors.add("own looks: " + m));
        ShenronPotentialWish.check().forEach(m -> verifyErrors.add("form paths: " + m));
        PersonalBalls.check().forEach(m -> verifyErrors.add("story dragon balls: " + m));
        PersonalBalls.checkSets().forEach(m -> verifyErrors.add("story dragon balls: " + m));
        TutorialSafety.check().forEach(m -> verifyErrors.add("tutorial safety: " + m));
        SaiyanPrologue.check().forEach(m -> verifyErrors.add("saiyan prologue: " + m));
        SaiyanPrologue.landingCheck().forEach(m -> verifyErrors.add("saiyan prologue: " + m));
        SaiyanPrologue.langCheck(ourKeys).forEach(m -> verifyErrors.add("saiyan prologue: " + m));
        SaiyanPrologue.guideCheck(ourKeys).forEach(m -> verifyErrors.add("saiyan prologue: " + m));
        VegetaGuard.check().forEach(m -> verifyErrors.add("vegeta guard: " + m));
        VegetaGravity.check().forEach(m -> verifyErrors.add("vegeta gravity: " + m));
        VegetaGravity.checkCatches().forEach(m -> verifyErrors.add("vegeta gravity: " + m));
        VegetaGravity.wovenCheck().forEach(m -> verifyErrors.add("vegeta gravity: " + m));
        VegetaAdaptation.check().forEach(m -> verifyErrors.add("vegeta adaptation: " + m));
        GravityMastery.check().forEach(m -> verifyErrors.add("gravity mastery: " + m));
        GravityMastery.checkCatches().forEach(m -> verifyErrors.add("gravity mastery: " + m));
        GravityMastery.wovenCheck().forEach(m -> verifyErrors.add("gravity mastery: " + m));
        // FirstScenes and StarSystem receive the key set as a membership test rather than as the
        // set itself.
        FirstScenes.check(ourKeys::contains).forEach(m -> verifyErrors.add("first scenes: " + m));
        StarSystem.langCheck(ourKeys::contains).forEach(m -> verifyErrors.add("star chart names: " + m));
        SparringRoster.trialCheck().forEach(m -> verifyErrors.add("divine trials: " + m));
        SuperPlaces.arenaCheck(4).forEach(m -> verifyErrors.add("arrivals: " + m));
        // A single failure anywhere in the block is enough to withhold the whole block 2 summary.
        verifyErrors.forEach(m -> SelfTestReport.error("[SelfTest] block 2: {}", m));
        // The two placeholders in this summary are filled with fixed text, not with results of the
        // checks above.
        if (verifyErrors.isEmpty()) {
            SelfTestReport.info("[SelfTest] block 2: Saiyan prologue (ten steps from waking to the pod, only a destroyed Vegeta evacuates, Paragus' yes within a minute, mission and landing marks read back, both fights Saiyans-on-Vegeta only and from no tree, every line has its text; the escape pod of a destroyed Vegeta from the crash to the hunt, its record, death and launch rules; the pod crater once per world, never under the player; the guide's panel, mark and beam for every step), its death and ground rules, Vegeta's gravity (operator first, acclimated feel the default, visitors ours, nothing outside Vegeta, record default and broken cases, wrong rules caught, mixin {}), gravity mastery (max over DragonMineZ' resistance and untouched at 1 g, 26 stages to 1000 g only under their gravity and below the hard stop, TP factor logarithmic to x1.5 and on Overhaul's scale, melee hits only on living foes, old Vegeta stages as mastery, broken records left alone, nine wrong rules caught, mixin woven) and the first-event scenes (short, translated, full once) sound - {}.",
                    "woven", "active (scenes locked until their own activation)");
        }

        List<String> walks = ArrivalChecks.check();
        walks.forEach(m -> SelfTestReport.error("[SelfTest] vegeta arrival walks: {}", m));
        if (walks.isEmpty()) {
            SelfTestReport.info("[SelfTest] vegeta arrival walks: a waiting traveller back on the limit's own tick after one line a second, at once on a failure, a free flier never; a chest in a slice cell refused for sure, kept across a restart, back without waiting once the job ends; a restart re-places nothing already placed and waits instead of failing, one pod and the origin kept; two travellers on their own clocks; an older build's earlier slice versions present and readable; a start never reads the closed session's readiness; Vegeta's residents neither hurt nor dead for good until the facility is ready, every other world's rule unchanged; five broken rules caught.");
        }

        // Copied into a new list, so the addAll calls below extend this copy and never the list
        // returned by OpenWorld.check().
        List<String> lw = new ArrayList<>(OpenWorld.check());
        lw.addAll(DailyOrders.check());
        lw.addAll(Discovery.check());
        lw.forEach(m -> SelfTestReport.error("[SelfTest] open world: {}", m));
        if (lw.isEmpty()) {
            SelfTestReport.info("[SelfTest] open world: wage 0.85 minigame minutes per minute at S 500 / 20 000 / 300 000 (39.7 / 9.2 / 3.1 points for ten minutes), budget and story cap off by default and cutting only when on, eight broken rules caught; daily orders six eras of four, three a day per player and the same all day, spawner-proof, written once and unchanged after, gate woven; milestones once each; OW-4..OW-8: zones read and found, villain chain, wage along the chain, outposts rebuilt, schedule once and fresh, weekly goal only when reached - six broken rules caught; training grounds where DragonMineZ has them; posters a stable draw, board packets round trip.");
        }

        List<String> worlds = FarWorlds.check();
        worlds.forEach(m -> SelfTestReport.error("[SelfTest] far worlds: {}", m));
        if (worlds.isEmpty()) {
            SelfTestReport.info("[SelfTest] far worlds: New Namek opens with the farewell after Frieza 16 and Yardrat with Goku's return, each once, from a record an older save reads as nothing seen; six houses round the spring two blocks apart on level ground, every door on a path, the rock tables in the sea, no tree in the village; Moori welcomes once and writes nothing for a guest; the ramp runs from the platform to the canyon floor, pillars, hall, start circle and towers where they belong; pillars handed out one by one, falling and flying told from standing, the ki read against Minecraft's yaw.");
        }

        List<String> vampaErrors = Vampa.check();
        vampaErrors.forEach(m -> SelfTestReport.error("[SelfTest] vampa: {}", m));
        if (vampaErrors.isEmpty()) {
            SelfTestReport.info("[SelfTest] vampa: opens once with the Broly film's end; the dwelling (fire, moss, tent) only set down after the film and once; residents stand free on ledge and chamber floor, mouth open, fire inside; Ba once and the beasts on their pits' floors, goliamites on free ground; stairs climb to the raised ledge one block a step, an earlier build's cliff keeps its ramp and lower residents; goliamites held by a player's and a place's cap, a pit's beast back only when empty, after its days away, over an untouched floor, today's or an earlier build's, one beast of its kind; wide pits are the body's outline with the back 4.5 under the rim; rock without rings at fixed heights, layered crater walls, porous needles off the craters; bones sparingly under the back; the round-5 vignette only for DevMode in test worlds, far from the dwelling; pits sink away from the dwelling; a rampage starts only after the film, out of rest, near Broly, one at a time; three blows in ten seconds provoke; flight told from staying; Legendary under half, calm at a tenth; resting helpers not rewarded; the wipe releases instead of killing.");
        }

        List<String> figureErrors = FigureLook.check();
        figureErrors.forEach(m -> SelfTestReport.error("[SelfTest] figure look: {}", m));
        if (figureErrors.isEmpty()) {
            SelfTestReport.info("[SelfTest] figure look: head held within 75 degrees of the body the short way across +-180, edge included; a head behind stays at the limit; a following body waits to 30 and turns at most 4 a tick; a fixed body never turns.");
        }

        // Copied for the same reason. The six hell rule sets and the spirit arrival check all
        // report under the one hell administration group.
        List<String> hellErrors = new ArrayList<>(HellRules.check());
        hellErrors.addAll(HellAdministration.check());
        hellErrors.addAll(HellSiteRecord.check());
        hellErrors.addAll(HellGuide.check());
        hellErrors.addAll(HellQuarters.check());
        hellErrors.addAll(HellSouls.check());
        Vec3 hellSpawn = OtherworldDimension.SPIRIT_ARRIVAL;
        // 0.5 and -44.5 are exactly representable as doubles, so != is an exact test here; any
        // shift, however small, is reported. Only these two coordinates are pinned, and the third
        // may change without an error.
        if (hellSpawn.f_82479_ != 0.5 || hellSpawn.f_82481_ != -44.5) {
            // The message prints the whole moved vector. Because it joins the hell errors, a moved
            // arrival also withholds the hell summary.
            hellErrors.add("DragonMineZ' spirit arrival moved to " + hellSpawn
                    + " - the nearer anchor's distance is computed from the old one");
        }
        hellErrors.forEach(m -> SelfTestReport.error("[SelfTest] hell administration: {}", m));
        if (hellErrors.isEmpty()) {
            SelfTestReport.info("[SelfTest] hell administration: the site clear of DragonMineZ' regions, Janemba and the tournament at the nearer anchor; the plan inside its box and under DragonMineZ' ceiling, the lodge at Y 112 out of the stampede and walked to from the gate, lit inside and out; a site generated before refused, a broken record refused; the guide gives way; blood lake, prison and battlefield on their own sites clear of each other, inside their boxes, the lake held, every spot walked to from the entry; the soul file read from DragonMineZ' quests as Doku/67 says.");
        }

        List<String> transporterErrors = TransporterFixtures.check();
        transporterErrors.forEach(m -> SelfTestReport.error("[SelfTest] parked transporters: {}", m));
        if (transporterErrors.isEmpty()) {
            SelfTestReport.info("[SelfTest] parked transporters: five at the harbour, every cell in place, door and cleanup rules sound.");
        }

        List<String> passErrors = IncubatorPasses.check();
        passErrors.forEach(m -> SelfTestReport.error("[SelfTest] incubator passes: {}", m));
        if (passErrors.isEmpty()) {
            SelfTestReport.info("[SelfTest] incubator passes: main picture cut also under a shader, shadow pass uncut and without glow or hair strands, own buffers only without a pack, doubt uncut; nine broken rules caught.");
        }

        List<String> hairErrors = IncubatorHair.check();
        hairErrors.forEach(m -> SelfTestReport.error("[SelfTest] incubator hair: {}", m));
        if (hairErrors.isEmpty()) {
            SelfTestReport.info("[SelfTest] incubator hair: only faces wholly inside another block or the skull left out, faces on a surface kept, far form keeps root and tip and only DMZ's own block shape, enters at its distance and leaves a band nearer; four broken distance rules caught.");
        }

        List<String> pickErrors = IncubatorSelection.check();
        pickErrors.forEach(m -> SelfTestReport.error("[SelfTest] incubator selection: {}", m));
        if (pickErrors.isEmpty()) {
            SelfTestReport.info("[SelfTest] incubator selection: coloured capsules, the home incubator and every capsule outside Vegeta on, eight fixed yellow places on in Vegeta's hall, the other yellow ones there switched off with a faint standby light, the development switch turns all on; eight broken rules caught.");
        }

        List<String> compareErrors = VegetaPreparation.checkCompare();
        compareErrors.forEach(m -> SelfTestReport.error("[SelfTest] vegeta comparison: {}", m));
        if (compareErrors.isEmpty()) {
            SelfTestReport.info("[SelfTest] vegeta comparison: every slice visited once, areas and passes as planned, hangs classified by their own time.");
        }

        List<String> skirtErrors = GineSkirtMesh.check();
        skirtErrors.forEach(m -> SelfTestReport.error("[SelfTest] gine skirt: {}", m));
        if (skirtErrors.isEmpty()) {
            SelfTestReport.info("[SelfTest] gine skirt: band row fixed, no cloth inside a thigh up to 25 degrees, stride stretch within a tenth.");
        }

        List<String> shaderErrors = SilhouetteRules.check();
        shaderErrors.forEach(m -> SelfTestReport.error("[SelfTest] silhouette aura: {}", m));
        if (shaderErrors.isEmpty()) {
            SelfTestReport.info("[SelfTest] silhouette aura: skin, overlays and hair taken with their textures, hair told apart, no aura, ki, flash or shadow type; a broken colour or number leaves its palette out and is named; the cut-out holds its points, stops at the screen's edge and is empty off screen; standing calmer than charging, followed smoothly; drawn means planned now or drawn a frame ago; lit-to-black is caught.");
        }

        List<String> gaitErrors = PuppetGait.check();
        gaitErrors.forEach(m -> SelfTestReport.error("[SelfTest] puppet gait: {}", m));
        if (gaitErrors.isEmpty()) {
            SelfTestReport.info("[SelfTest] puppet gait: a walk is seen within a quarter second, a stop within half, a nudge is none, the legs keep the measured gait and are capped.");
        }

        List<String> statureErrors = SaiyanStature.check();
        statureErrors.forEach(m -> SelfTestReport.error("[SelfTest] saiyan stature: {}", m));
        if (statureErrors.isEmpty()) {
            // This summary is logged before the registered box is compared below, so it can appear
            // even when that comparison then fails.
            SelfTestReport.info("[SelfTest] saiyan stature: box and eyes scale with the size, a broken size is size 1, a two-high door takes up to 1.02 - and each planted fault is caught.");
        }
        // The registered resident box must match the stature rule's 0.6 x 1.95.
        EntityDimensions residentBox =
                ((EntityType) SparkingEntities.SAIYAN_RESIDENT.get()).m_20680_();
        // This is an exact float comparison. The registered size must be built from the same float
        // values 0.6F and 1.95F, and any value that rounds differently fails. A mismatch is logged
        // directly and has no success line of its own.
        if (residentBox.f_20377_ != 0.6F
                || residentBox.f_20378_ != 1.95F) {
            SelfTestReport.error("[SelfTest] saiyan stature: registered box {} x {} is not the rule's {} x {}",
                    residentBox.f_20377_, residentBox.f_20378_,
                    0.6F, 1.95F);
        }

        verifyIncubatorGlow();

        verifyVegetaSites();

        verifyVegetaFarRoads();

        verifyVegetaValleyExits();

        verifyVegetaValleyDescent();

        verifyVegetaArrivalWithoutNetwork();

        verifyVegetaFarRoadsLazy();

        verifyVegetaFarRoadPlan();

        verifyVegetaLanding();

        verifyThroneSit();

        verifyStoolSit();

        verifyLivingWorlds();

        List<String> life = LifeRule.checkLife();
        life.forEach(m -> SelfTestReport.error("[SelfTest] living life: {}", m));
        if (life.isEmpty()) {
            SelfTestReport.info("[SelfTest] living life: unloading is never a death, a kill is one only on Vegeta with a way back (never on the Namek island), the dead are never set down by themselves, a revival brings the same person back - and a broken rule set is caught.");
        }

        List<String> revive = LifeRule.checkRevival();
        revive.forEach(m -> SelfTestReport.error("[SelfTest] living revival: {}", m));
        if (revive.isEmpty()) {
            SelfTestReport.info("[SelfTest] living revival: wishes kept from the former entry are saved, read back and spent once; a choice needs a kept wish, the current list, its time, one a tick and a person of Vegeta (never the island); the canon picks the wish; the append rule (no longer used for an entry) still adds once at the end - and broken rules are caught.");
        }

        List<String> sharedRevive = SharedRevival.check();
        // Each injection that was not applied is added to the list that check() returned, so that
        // list must accept additions. An unapplied injection fails the group just like a broken
        // rule.
        for (String missing : SharedRevival.missingInjections()) {
            sharedRevive.add("not applied: " + missing);
        }
        sharedRevive.forEach(m -> SelfTestReport.error("[SelfTest] shared revive wish: {}", m));
        if (sharedRevive.isEmpty()) {
            SelfTestReport.info("[SelfTest] shared revive wish: E1-E3 applied; a person's id is never a player's, stays the same while the list is open and is worth nothing to another player or after its time; players first, persons into the places left; each person once per wish and per grant; only Vegeta's dead; DragonMineZ' wish has no Shenron-once, the old kept wishes still do - and a broken rule set is caught.");
        }

        List<String> offline = OfflineRevival.check();
        offline.forEach(m -> SelfTestReport.error("[SelfTest] offline revival: {}", m));
        if (offline.isEmpty()) {
            SelfTestReport.info("[SelfTest] offline revival: only offline players DragonMineZ held dead are marked, once, within the wish's targets, and nothing counts unmarked; marks survive a restart; the login revives only the still dead with an unchanged death count and a safe place, once - and a broken rule set is caught.");
        }

        List<String> history = WishRevival.check();
        history.forEach(m -> SelfTestReport.error("[SelfTest] way back: {}", m));
        if (history.isEmpty()) {
            SelfTestReport.info("[SelfTest] way back: our former revival entry joins no list (only Porunga's token is added, once), the death rule is on only with DragonMineZ' revive wish in Shenron's or Porunga's list and E1-E3 applied, wishes kept in an old save are still redeemed and spent once, no wish of ours can make a new one - and a broken set is caught.");
        }

        List<String> wishCard = WishRules.check();
        wishCard.forEach(m -> SelfTestReport.error("[SelfTest] wish screen: {}", m));
        if (wishCard.isEmpty()) {
            SelfTestReport.info("[SelfTest] wish screen: every DragonMineZ wish type in its theme, only others, the world, the irreversible, the unknown and a wish without effect for this player (7.1, named, never locked) ask first, the story reset warning reads DragonMineZ' own factor, our picks follow DragonMineZ' clicks and send its very packet.");
        }

        List<String> folder = ConfigFiles.check();
        folder.forEach(m -> SelfTestReport.error("[SelfTest] config folder: {}", m));
        if (folder.isEmpty()) {
            SelfTestReport.info("[SelfTest] config folder: fresh, old-only, both common names, conflict, repeat and second archive copy behave; no foreign file touched.");
        }

        List<String> protectRule = ProtectedFigures.check();
        protectRule.forEach(m -> SelfTestReport.error("[SelfTest] protected figures: {}", m));
        if (protectRule.isEmpty()) {
            SelfTestReport.info("[SelfTest] protected figures: DragonMineZ' captures (Majin absorption, Bio-Android drain, Namek assimilation) find no sheltered resident, no player's companion and no recorded King Vegeta or Gine; ordinary residents, second bodies, test figures, players and every other entity keep DragonMineZ' answer - and filters for everyone, for nobody and for players are caught.");
        }

        List<String> nameRule = ResidentNames.check();
        nameRule.forEach(m -> SelfTestReport.error("[SelfTest] resident names: {}", m));
        if (nameRule.isEmpty()) {
            SelfTestReport.info("[SelfTest] resident names: every ordinary Vegeta resident named once from the list, none twice, none a known figure's; the same names whoever is met first; kept through saving, a death, a revival and a change of role; Bardock's crew, King Vegeta, Gine and the island keep their names; an old record is named at the next meeting, a blank name is broken - and a spent list and a reserved name are caught.");
        }

        // Trade and Interaction share one report group, so a failure in either withholds the trade
        // summary.
        List<String> trading = new ArrayList<>(Trade.check());
        trading.addAll(Interaction.check());
        trading.forEach(m -> SelfTestReport.error("[SelfTest] trade rules: {}", m));
        if (trading.isEmpty()) {
            SelfTestReport.info("[SelfTest] trade rules: Vegeta's traders offer P1-P5 and its technicians T1-T4 from the data, the island none, every item known; a broken offer is left out; a missing stock is full, a use never passes the offer's uses, the stock survives saving and restocks 24000 ticks after the last restock at the next opening, never before; a colleague of the same role and settlement keeps a dead trader's stall, all dead = shut; the lists are released for normal play, and with the switch off nobody trades; the menu shows only what there is, locks off duty and while busy, and a choice is refused when stale, twice in a tick, far, gone or locked - with Gegenproben.");
        }

        List<String> windows = Choices.check();
        windows.forEach(m -> SelfTestReport.error("[SelfTest] choice window: {}", m));
        if (windows.isEmpty()) {
            SelfTestReport.info("[SelfTest] choice window: an answer is taken only for the question shown, within its life, in range and unlocked, once a tick; Esc is always an answer; a question with the same key replaces the waiting one in its place - with a Gegenprobe.");
        }

        List<String> bubbleRule = BubbleRule.check();
        bubbleRule.forEach(m -> SelfTestReport.error("[SelfTest] speech bubbles: {}", m));
        if (bubbleRule.isEmpty()) {
            SelfTestReport.info("[SelfTest] speech bubbles: a line shows only with a player within 12 blocks (12 yes, 12.01 no), never within 8 of another bubble (7.99 crowded, 8 free), never as the same line within 16 (16 echo, 16.01 free) - an echo tries the next line, an answer to a player ends what it crowds or echoes instead of giving way - with Gegenproben.");
        }

        List<String> workRule = SaiyanResident.checkWorkPoses();
        workRule.forEach(m -> SelfTestReport.error("[SelfTest] work poses: {}", m));
        if (workRule.isEmpty()) {
            SelfTestReport.info("[SelfTest] work poses: every work the data may name has a pose in sparking.animation.json - no work without a gesture, none swings.");
        }

        List<String> holdRule = Acts.checkWorkHold();
        holdRule.forEach(m -> SelfTestReport.error("[SelfTest] work hold: {}", m));
        if (holdRule.isEmpty()) {
            SelfTestReport.info("[SelfTest] work hold: no change of a far stand under 60 s or with less than 60 s left, none across a player within 8 blocks of the way; a row's next field (up to 2.5 blocks) as before.");
        }

        List<String> recruits = CompanionCheck.check();
        recruits.forEach(m -> SelfTestReport.error("[SelfTest] companions: {}", m));
        if (recruits.isEmpty()) {
            SelfTestReport.info("[SelfTest] companions: the record reads back as written (a later field kept, a missing one a default or broken), one body per generation, a knock-out lasts 5 minutes of the owner's play, never a player, quest, raid, boss, story, arena or protected target and only for a reason, no body in space, the other world, a journey, a prologue or an arena fight, catching up from exactly 48 blocks, a quarter to start and half the owner's power as cap, never 0, every recruiting refusal and two players in one tick - with Gegenproben.");
        }

        List<String> clickRule = BlockClick.check();
        clickRule.forEach(m -> SelfTestReport.error("[SelfTest] block click: {}", m));
        if (clickRule.isEmpty()) {
            SelfTestReport.info("[SelfTest] block click: our figures never take a click while their player blocks, another mod's only while it fights him, a fight's own opponent and our figure in a fight with him none at all, every other figure as before, never on a player - with Gegenproben.");
        }

        // Twelve rule sets are gathered into one living core list here. They are reported only
        // after the roaming fighters below.
        List<String> liveWorld = new ArrayList<>(PlanetProfiles.check());
        liveWorld.addAll(Growth.check());
        liveWorld.addAll(Bonds.check());
        liveWorld.addAll(Factions.check());
        liveWorld.addAll(Goals.check());
        liveWorld.addAll(Techniques.check());
        liveWorld.addAll(Journeys.check());
        liveWorld.addAll(Spar.check());
        liveWorld.addAll(Threats.check());
        liveWorld.addAll(VillageWatch.check());
        liveWorld.addAll(GameGround.check());
        liveWorld.addAll(SchoolPeace.check());

        // The roaming fighters are checked and reported in between collecting the living core
        // errors and logging them. Their lines therefore come out first in the log.
        List<String> wanderers = FighterRules.check();
        wanderers.forEach(m -> SelfTestReport.error("[SelfTest] roaming fighters: {}", m));
        if (wanderers.isEmpty()) {
            SelfTestReport.info("[SelfTest] roaming fighters: new fighters anchored at the world's era (only ever rising, an unknown era moves nothing), 40-110 % of it and never 0, a cap by potential and era never below the power; ranks never lost, techniques by rank; the time away caught up once, capped and the same every time, a rival training harder, tempo 0 frozen; standings bounded to -100..100 in eight stages, weighed by four social styles, talk alone never past 20; a rivalry with wins, losses, last outcome and a rematch wish; greetings and 'since we last met' from what was known; the cap of bodies exact, known people first and new ones only up to the stock; a spar blow never below the yield mark; the record and two players' standings read back with later fields kept and broken fields caught; p-k2: health and blows from the power held to the era's ceiling and never below 60/6, the sizing-up changed by it, recruiting from the configured stage, one record across the change of role, familiar faces join a meditation and only friends count, one bond a day - with Gegenproben.");
        }
        liveWorld.forEach(m -> SelfTestReport.error("[SelfTest] living core: {}", m));
        if (liveWorld.isEmpty()) {
            SelfTestReport.info("[SelfTest] living core: planet profiles for Earth, Vegeta, Namek, the Namek island and Frieza's ship read and hold against their data (every settlement, named figure, teaching role and generic role known), only a missing file is written and a pack's file is read over the jar's field by field; a potential fixed by the key, a start inside the group's range, growth up to the cap and never down, a spar counting twice, a higher potential growing faster, the companion's step kept exactly, named figures fixed; a stranger, a known face, a regular after five meetings on three days, a friend, a cross one after a blow, one friendly day per day and one trade a day, memory and bonds read back with later fields kept and bounded; p-lw2: a faction wary after one blow and friendly with two friends, conflicts both ways but never between friends, ranks and goals (teacher, rival, next rank, peak) from the profile, techniques only for fighters by rank and capped, journeys by the clock and the day's count, a body left unloaded replaced at once and kept over a restart, who travels and where read from Vegeta's data; p-lw3: a technique fired only at a fighter's own spar partner or, defending, at an invader, aimed along the line, the gear by rank from Vegeta's table, a spar asked for only by the player, one per player and resident, capped and never below a quarter of the health, ended by every way out - with Gegenproben.");
        }

        List<String> operate = LivingOperator.check();
        operate.forEach(m -> SelfTestReport.error("[SelfTest] living operator: {}", m));
        if (operate.isEmpty()) {
            SelfTestReport.info("[SelfTest] living operator: a restore needs a dead person of Vegeta still in the data and brings back the same person (key, name, look, story), counts for no canon and pushes nobody out; a newcomer needs a place whose people are all dead and is a new person with key, name and look of their own while the one before stays dead; the place goes back to the one restored when the newcomer dies; a code is one operator's, for one person or place, once, 60 s; a player or the console only; a record from before reads as before - and a broken rule set is caught.");
        }

        List<String> crew = Population.check();
        crew.forEach(m -> SelfTestReport.error("[SelfTest] living population: {}", m));
        if (crew.isEmpty()) {
            SelfTestReport.info("[SelfTest] living population: night is the closed half of the day and a guest's bed the nearest free one; the holder of a place a named figure takes over moves into a guest place as the same person and never a dead one, the figure waits until then; someone restored while another holds their place pushes nobody out and holds it again once it is free; a held guest place is never free; lived-in recurring places, a broken record among them, come back from their save as they were.");
        }

        List<String> villageRules = Passdorf.check();
        villageRules.forEach(m -> SelfTestReport.error("[SelfTest] pass village: {}", m));
        if (villageRules.isEmpty()) {
            SelfTestReport.info("[SelfTest] pass village: no two parts, the road or the school share a column; every door opens to its side path at the road; every resident's spot is walked to from its door on the plan; one bed per house and one guest bed nobody is given; flat land takes the whole village, a player's build leaves its house out alone, a wet or lifted square or a blocked road refuses it, a ramp never steps more than a block; the record survives saving, a broken or later one is kept and never built over; the one chunk set holds every column at a chunk's middle, edge and corner for every turn.");
        }

        List<String> guarded = NamespaceGuard.check();
        guarded.forEach(m -> SelfTestReport.error("[SelfTest] dragonminez namespace: {}", m));
        if (guarded.isEmpty()) {
            // looked() is read only after check() has run, and it is printed together with
            // KNOWN_COUNT.
            SelfTestReport.info("[SelfTest] dragonminez namespace: {} of our files under DragonMineZ' paths, none hides one of DragonMineZ' own, none dresses a DragonMineZ entity beyond the {} known; three planted faults caught.",
                    NamespaceGuard.looked(), NamespaceGuard.KNOWN_COUNT);
        }
        List<String> tongued = LanguageGuard.check();
        tongued.forEach(m -> SelfTestReport.error("[SelfTest] dragonminez language: {}", m));
        if (tongued.isEmpty()) {
            SelfTestReport.info("[SelfTest] dragonminez language: {} keys of ours compared, none repeats one DragonMineZ ships in the same language; planted overlap caught.",
                    LanguageGuard.looked());
        }

        // The messages from check() are logged before the live cases are added. Entries from
        // liveCases therefore do not pass through this forEach; they only keep the summary from
        // printing.
        List<String> restored = new ArrayList<>(OfferRestore.check());
        restored.forEach(m -> SelfTestReport.error("[SelfTest] offer restore: {}", m));
        restored.addAll(liveCases("offer restore", OfferRestore.checkLive()));
        if (restored.isEmpty()) {
            SelfTestReport.info("[SelfTest] offer restore: a Buu or Tien list of ours gets DragonMineZ' offer back once - a 2.1.3 file, a 2.2 alpha file DragonMineZ appended to, a Tien list with kikoho appended - never on a second start, never onto an operator's list, a fresh list or a recorded teacher; DragonMineZ' offers and baseline still match the cases.");
        }
        List<String> unwritten = new ArrayList<>(FormSetup.writePathCheck());
        unwritten.forEach(m -> SelfTestReport.error("[SelfTest] write paths: {}", m));
        if (unwritten.isEmpty()) {
            SelfTestReport.info("[SelfTest] write paths: a price list that is not exactly ours - empty, shorter, locked or with a gap - stays.");
        }
        // The teacher hand-over and TechniqueSync's own check share one report group.
        List<String> handoverErrors = new ArrayList<>(SkillsInstaller.handOverCheck());
        handoverErrors.addAll(TechniqueSync.checkOwn());
        handoverErrors.forEach(m -> SelfTestReport.error("[SelfTest] skills hand-over: {}", m));
        if (handoverErrors.isEmpty()) {
            SelfTestReport.info("[SelfTest] skills hand-over: every technique of ours has a teacher; learned techniques keep their values at login.");
        }
        List<String> techniqueRules = new ArrayList<>(TechniqueRewards.check());
        techniqueRules.addAll(BardockLesson.check());
        techniqueRules.addAll(LearningWays.check());
        techniqueRules.forEach(m -> SelfTestReport.error("[SelfTest] story techniques: {}", m));
        if (techniqueRules.isEmpty()) {
            SelfTestReport.info("[SelfTest] story techniques: switched off - no saga, film or login gives a technique by itself; Bardock's lesson is on (Frieza done, his yes, the fight where he is - Vegeta, the exile camp or his spirit on King Kai's planet - back to him, once) and the six learning ways (opened by the story, ended deliberately); the rules hold (never twice, only remembered when owned, nothing for another quest).");
        }
        // DragonMineZ' combat classes compared against the values our lock-on range and upgrade steps rely on.
        List<String> dmzDrift = TechniqueSync.dmzClassesChanged();
        // A change in DragonMineZ' classes is logged as a warning through the mod logger rather
        // than as a self-test error. It only withholds the confirmation line below.
        dmzDrift.forEach(m -> DMZSparking.LOGGER.warn("[SelfTest] dmz values: {}", m));
        if (dmzDrift.isEmpty()) {
            SelfTestReport.info("[SelfTest] dmz values: LockOnEvent and UpgradeTechniqueC2S are DragonMineZ 103c78c8's - our lock-on range and upgrade steps were taken from exactly these.");
        }
        // As with offer restore, the messages from check() are logged before the live cases are
        // added. Live-case entries only keep the summary from printing.
        List<String> tienLists = new ArrayList<>(StruckReturn.check());
        tienLists.forEach(m -> SelfTestReport.error("[SelfTest] teacher lists: {}", m));
        tienLists.addAll(liveCases("teacher lists",
                StruckReturn.checkLive(SkillsInstaller.baselineOffers(), SkillsInstaller.baselineSkills())));
        if (tienLists.isEmpty()) {
            SelfTestReport.info("[SelfTest] teacher lists: eleven DragonMineZ teachers we cut or added to get DragonMineZ' current offer plus ours, once - from a 2.1.3 file, a 2.2 alpha file, a file DragonMineZ appended to, a list from before 1.3; an operator's list, a bare baseline, Tien and Buu are left; never on a second start; DragonMineZ' offers and baseline still match the cases and none of DragonMineZ' entries counts as ours.");
        }
        List<String> retiredTien = RetiredTien.check();
        retiredTien.forEach(m -> SelfTestReport.error("[SelfTest] retired Tien: {}", m));
        if (retiredTien.isEmpty()) {
            SelfTestReport.info("[SelfTest] retired Tien: ours is placed nowhere and stays registered for the worlds that hold him; DragonMineZ' Tien sells 'tien' and stands in the Budokai, the masters page sends players there, the parked arena tile is guarded.");
        }

        List<String> vehicleErrors = VehicleChecks.check();
        vehicleErrors.forEach(m -> SelfTestReport.error("[SelfTest] vehicle core: {}", m));
        if (vehicleErrors.isEmpty()) {
            SelfTestReport.info("[SelfTest] vehicle core: six templates read with seats and cells, cells and points turn back in all facings and keep their volume, every access group changes its collision, CC and transporter chunk cases 1/2/4, exit rule, book, cleanup, the transporter stowage and the undecided ship rules (all off) sound.");
        }

        List<String> shownPower = ValueOnly.check();
        shownPower.forEach(m -> SelfTestReport.error("[SelfTest] value only: {}", m));
        if (shownPower.isEmpty()) {
            SelfTestReport.info("[SelfTest] value only: Bioman reads DragonMineZ' 1,100 and no arena, tournament or sparring roster offers him.");
        }

        List<String> eventErrors = new ArrayList<>(InvasionRules.check());
        eventErrors.addAll(PlanetWish.check());
        eventErrors.addAll(NamekFate.check());
        eventErrors.addAll(FriezaInvasion.check());
        eventErrors.forEach(m -> SelfTestReport.error("[SelfTest] world event: {}", m));
        if (eventErrors.isEmpty()) {
            SelfTestReport.info("[SelfTest] world event: the chance follows the worked examples (10-85 %), the roll is drawn once and kept across a restart, each soldier and resident counts once, a group never exceeds its size, rewards follow the contribution without halving; planets take only their actor's roads (restored from destroyed only, never back to intact), Earth and DragonMineZ' worlds are never destroyed; the planet wish joins and leaves Shenron's and Porunga's lists whole; DragonMineZ' soldiers and Vegeta's four post places are there.");
        }

        List<String> sittingErrors = Meditation.check();
        sittingErrors.forEach(m -> SelfTestReport.error("[SelfTest] meditation: {}", m));
        if (sittingErrors.isEmpty()) {
            SelfTestReport.info("[SelfTest] meditation: five stages at 0/1/3/5/10 min with factors 1 to the top, points only within the day's and the session's minutes (kept across a relog and a death, given back by a new day or the session pause only), nothing paid beside gravity or the chamber, a group raises the rate up to its cap, mastery from Deep for the active forms only, floating from Deep with the skill and never under gravity; DragonMineZ' minigame sessions readable - and every planted fault is caught.");
        }

        // The full list of checks runs only when the dmzsparking.selftest property is set.
        if (System.getProperty("dmzsparking.selftest") == null) {
            // Without the property the method ends here, after every check above has already run.
            // Only the extended list below is optional.
            return;
        }
        // Every line returned by check(server) is logged at info level, whatever it reports.
        for (String line : check(incoming.getServer())) {
            SelfTestReport.info("[SelfTest] {}", line);
        }
    }

}
