package com.nornelio.dmzsparking;
import com.nornelio.dmzsparking.origin.FrostPrologue;
import com.nornelio.dmzsparking.origin.NamekPrologue;
import com.nornelio.dmzsparking.origin.OriginPassage;
import com.nornelio.dmzsparking.space.BeerusModel;
import com.nornelio.dmzsparking.space.ShellPicture;
import com.nornelio.dmzsparking.space.ShipVoyage;
import com.nornelio.dmzsparking.space.SpaceChunkMigration;
import com.nornelio.dmzsparking.space.SpaceProbe;
import com.nornelio.dmzsparking.story.WaitingActor;
import com.nornelio.dmzsparking.travel.CourseFlight;
import com.nornelio.dmzsparking.travel.LegacyWorlds;
import com.nornelio.dmzsparking.travel.PodTakeover;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SelfTest {

    /**
     * Headless: the verdict on a saved idle figure when it is loaded, checked case by case, plus
     * which figures stand down when a fight begins and who the scene's figure is afterwards.
     */
    private static void verifySceneFigureOnce() {
        List<String> complaints = new ArrayList<>();
        WaitingActor.Saved STAYS = WaitingActor.Saved.STAYS;
        WaitingActor.Saved HAS = WaitingActor.Saved.SCENE_HAS_ITS_FIGURE;
        WaitingActor.Saved HE = WaitingActor.Saved.ENEMY_IS_HE;
        // Argument order matches savedFigure. From the cases the rules are: a fresh, observer or
        // quest-marked figure always stays. Otherwise the figure's own fight gives HE, even for
        // the scene's own figure. A different figure already standing gives HAS. Anything else
        // stays.
        record Case(String name, boolean fromDisk, boolean observer, boolean questMarked, boolean own,
                    boolean otherStands, boolean fightIsHis, WaitingActor.Saved expected) {}
        Case[] cases = {
            new Case("world start: the reservation stood a second one before he came in",
                    true, false, false, false, true, false, HAS),
            new Case("a face quicker than his chunk: the stood one gone, the fight is his",
                    true, false, false, false, false, true, HE),
            new Case("the old one arriving while DragonMineZ' enemy fights his quest",
                    true, false, false, false, false, true, HE),
            new Case("a lapsed reservation's figure stands at the rim",
                    true, false, false, false, true, false, HAS),
            new Case("the second of two saved ones",
                    true, false, false, false, true, false, HAS),
            new Case("a plain load, nothing stood yet",
                    true, false, false, false, false, false, STAYS),
            new Case("the scene's own figure back with his chunk",
                    true, false, false, true, false, false, STAYS),
            new Case("the scene's own figure back while his own quest is fought",
                    true, false, false, true, false, true, HE),
            new Case("Nappa watching an earlier quest's fight, nobody else standing",
                    true, false, false, false, false, false, STAYS),
            new Case("a fresh figure", false, false, false, false, true, true, STAYS),
            new Case("an observer", true, true, false, false, true, true, STAYS),
            new Case("DragonMineZ' quest mark", true, false, true, false, true, true, STAYS)
        };
        for (Case c : cases) {
            WaitingActor.Saved verdict = WaitingActor.savedFigure(c.fromDisk(), c.observer(),
                    c.questMarked(), c.own(), c.otherStands(), c.fightIsHis());
            if (verdict != c.expected()) {
                complaints.add(c.name() + ": " + verdict + " instead of " + c.expected());
            }
        }
        // Only an idle figure that is neither observer nor quest-marked stands down, and only when
        // the fight is its own quest's. Each of the three flags alone must keep it.
        if (!WaitingActor.standsDownForFight(false, false, false)
                || WaitingActor.standsDownForFight(false, false, true)
                || WaitingActor.standsDownForFight(true, false, false)
                || WaitingActor.standsDownForFight(false, true, false)) {
            complaints.add("a fight's beginning does not send exactly the idle figures home that may not stand beside it");
        }
        List<String> duel = List.of("saiyan_saga:5", "saiyan_saga:6");
        // Both calls pass true as the last argument and must refuse. The duel's own quest and the
        // one after it both count as his.
        if (WaitingActor.standsAt(duel, 0, "saiyan_saga:5", true)
                || WaitingActor.standsAt(duel, 0, "saiyan_saga:6", true)) {
            complaints.add("the scene's actor would stand while his own quest or a later one is fought");
        }
        if (!WaitingActor.standsAt(List.of("saiyan_saga:3", "saiyan_saga:4"), 1,
                "saiyan_saga:3", true)) {
            complaints.add("a figure whose quest comes later would not stand while an earlier one is fought");
        }
        // Any two distinct UUIDs do. Only their inequality matters.
        UUID stood = new UUID(1L, 1L);
        UUID saved = new UUID(2L, 2L);
        // Cases in order: STAYS with nobody else standing makes the saved one the figure, whether
        // or not a stood one was known. HAS and HE keep the stood one. An observer or a
        // quest-marked arrival never becomes the figure.
        if (!saved.equals(WaitingActor.figureAfter(null, false, saved, STAYS, false, false))
                || !saved.equals(WaitingActor.figureAfter(stood, false, saved, STAYS, false, false))
                || !stood.equals(WaitingActor.figureAfter(stood, true, saved, HAS, false, false))
                || !stood.equals(WaitingActor.figureAfter(stood, false, saved, HE, false, false))
                || WaitingActor.figureAfter(null, false, saved, STAYS, true, false) != null
                || WaitingActor.figureAfter(null, false, saved, STAYS, false, true) != null) {
            complaints.add("the scene's figure after an arrival is not the one who stays alone - or an observer or a quest-marked one became it");
        }
        for (String line : complaints) {
            SelfTestReport.error("[SelfTest] scene figure: {}", line);
        }
        if (complaints.isEmpty()) {
            // The count comes from the case table, so adding a case needs no edit here.
            SelfTestReport.info("[SelfTest] scene figure: a saved idle figure gives way to the scene's figure of this run and to DragonMineZ' enemy of his own quest - world start, quick face, fight, lapse, two saved; it stays on a plain load, with its chunk and beside an earlier fight; observers, fresh and quest-marked figures untouched ({} cases).", cases.length);
        }
    }

    /**
     * Headless: one scene's saved figures walked through loads, reservations, lapses, faces and
     * owed fights; after every step at most one waiting figure may stand, and none idle beside
     * his own fight.
     */
    private static void verifyStageFigureWalk() {
        List<String> complaints = new ArrayList<>();
        WaitingActor.Saved stays = WaitingActor.Saved.STAYS;

        final class Figure {
            final String id;
            final UUID uuid;
            boolean loaded;
            boolean gone;
            boolean observer;
            boolean questMarked;
            boolean session;
            boolean waiting = true;

            Figure(String id) {
                this.id = id;
                // The UUID is derived from the id alone, so the same id always maps to the same
                // UUID, in this walk and in every other.
                this.uuid = UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8));
            }

            // A waiting figure no reservation holds.
            boolean idle() {
                return waiting && !session;
            }
        }

        final class Walk {
            final String name;
            final boolean besideFight;              // the fight is an earlier quest's, idle figures may stand beside it
            final Map<String, Figure> world = new LinkedHashMap<>();
            UUID figure;                            // the scene's figure as the mod knows it
            String waitingActor;                    // id of the reservation's figure
            boolean fighting;
            int spawned;

            Walk(String name, boolean besideFight) {
                this.name = name;
                this.besideFight = besideFight;
            }

            Figure saved(String id) {
                Figure f = new Figure(id);
                world.put(id, f);
                return f;
            }

            boolean stands(UUID uuid) {
                for (Figure f : world.values()) {
                    if (f.uuid.equals(uuid)) {
                        return f.loaded && !f.gone;
                    }
                }
                return false;
            }

            Walk load(String id) {
                Figure f = world.get(id);
                f.loaded = true;
                // Only idle figures are judged on load. A figure held by a reservation, or the
                // enemy, is never sent away here.
                if (f.idle()) {
                    // Another figure counts only if it is known, is a different figure, and is
                    // still loaded and not gone. After a quick face the stood one is gone, so the
                    // verdict falls through to the fight rule (HE) instead of HAS.
                    boolean other = figure != null && !figure.equals(f.uuid) && stands(figure);
                    WaitingActor.Saved verdict = WaitingActor.savedFigure(true, f.observer,
                            f.questMarked, f.uuid.equals(figure), other, fighting && !besideFight);
                    // Any verdict but STAYS removes the figure. The scene's figure is recomputed
                    // only when it stays, so a removed figure never becomes it.
                    if (verdict != stays) {
                        f.gone = true;
                    } else {
                        figure = WaitingActor.figureAfter(figure, other, f.uuid, verdict,
                                f.observer, f.questMarked);
                    }
                }
                return check("load " + id);
            }

            Walk unload(String id) {
                world.get(id).loaded = false;
                return this;
            }

            Walk reserve() {
                for (Figure f : world.values()) {
                    // Figures are adopted in insertion order, and observers are never adopted.
                    // Only when no loaded idle figure exists is a new one stood.
                    if (f.loaded && f.idle() && !f.observer) {
                        f.session = true;
                        figure = f.uuid;
                        waitingActor = f.id;
                        return check("reserve (adopt " + f.id + ")");
                    }
                }
                // The counter keeps each stood figure's id, and so its name-based UUID, distinct
                // within a walk.
                Figure fresh = saved("stood" + (++spawned));
                fresh.loaded = true;
                fresh.session = true;
                figure = fresh.uuid;
                waitingActor = fresh.id;
                return check("reserve (stand " + fresh.id + ")");
            }

            Walk lapse() {
                // Both lapse and face need a live reservation first. Without one, the lookup finds
                // no figure and the field access throws.
                world.get(waitingActor).session = false;
                waitingActor = null;
                return check("lapse");
            }

            Walk face() {
                world.get(waitingActor).gone = true;
                waitingActor = null;
                return fightBegins("face");
            }

            Walk owedFight() {
                return fightBegins("owed fight");
            }

            private Walk fightBegins(String step) {
                fighting = true;
                for (Figure f : world.values()) {
                    if (f.loaded && f.idle()
                            && WaitingActor.standsDownForFight(f.observer, f.questMarked, besideFight)) {
                        f.gone = true;
                    }
                }
                // The enemy is added after the stand-down loop, so it is never judged by it. Its
                // waiting flag is false, so check never counts it, and its session flag keeps it
                // from being adopted. A second fight in one walk would replace this "enemy" entry.
                Figure enemy = saved("enemy");
                enemy.waiting = false;
                enemy.questMarked = true;
                enemy.session = true;
                enemy.loaded = true;
                return check(step);
            }

            Walk check(String step) {
                int waitingFigures = 0;
                int idleBeside = 0;
                for (Figure f : world.values()) {
                    // Reserved figures count here too, not only idle ones. At most one loaded,
                    // present, waiting non-observer figure may stand after any step.
                    if (f.loaded && !f.gone && f.waiting && !f.observer) {
                        waitingFigures++;
                        // An idle figure is a fault only while the scene's own fight runs. Beside
                        // an earlier quest's fight it may stay.
                        idleBeside += fighting && !besideFight && f.idle() ? 1 : 0;
                    }
                }
                if (waitingFigures > 1 || idleBeside > 0) {
                    complaints.add(name + ", after " + step + ": " + waitingFigures
                            + " waiting figures, " + idleBeside + " idle beside his own fight");
                }
                return this;
            }

            void expect(String id, boolean gone) {
                if (world.get(id).gone != gone) {
                    // Expecting gone but finding the figure present reports "still stands". The
                    // reverse reports "went".
                    complaints.add(name + ": " + id + (gone ? " still stands" : " went"));
                }
            }
        }

        Walk w = new Walk("world start, the reservation before the saved one", false);
        w.saved("A");
        // Expected path: reserve stands stood1, loading A sees stood1 standing and gives HAS, so A
        // goes. The face then removes stood1.
        w.reserve().load("A").face().expect("A", true);

        w = new Walk("a face quicker than his chunk", false);
        w.saved("A");
        // Expected path: the face removes stood1 first, so loading A sees nobody standing but his
        // fight running, gives HE, and A goes.
        w.reserve().face().load("A").expect("A", true);

        w = new Walk("loaded first, an owed fight begins without a face", false);
        w.saved("A");
        w.load("A").owedFight().expect("A", true);

        w = new Walk("the scene's own figure back with his chunk during his fight", false);
        w.saved("A");
        // A is unloaded when the fight begins and escapes the stand-down. Reloaded during his own
        // fight, he gets HE.
        w.load("A").unload("A").owedFight().load("A").expect("A", true);

        w = new Walk("a lapsed reservation's figure at the rim, a second one saved", false);
        w.saved("A");
        w.saved("B");
        // A is the figure and still stands after the lapse, so B gets HAS and goes while A stays.
        w.load("A").reserve().lapse().load("B").expect("B", true);
        w.expect("A", false);

        // An earlier quest's fight: the idle figure may stand beside it.
        w = new Walk("Nappa beside the Saibamen's fight", true);
        w.saved("N");
        // The fight is an earlier quest's, so N neither stands down nor is removed when reloaded.
        w.load("N").owedFight().unload("N").load("N").expect("N", false);

        w = new Walk("an observer through a face", false);
        w.saved("O").observer = true;
        w.saved("A");
        // O is an observer, so loading it leaves the figure unset and reserve skips it. A is
        // adopted, and the face removes only A.
        w.load("O").load("A").reserve().face().expect("O", false);
        w.expect("A", true);

        for (String line : complaints) {
            SelfTestReport.error("[SelfTest] stage figure walk: {}", line);
        }
        if (complaints.isEmpty()) {
            // The walk count is fixed in the text. Adding or removing a walk means changing it by
            // hand.
            SelfTestReport.info("[SelfTest] stage figure walk: one figure per scene through world start, quick face, an owed fight without a face, his chunk coming back during his fight, a lapse with a second saved one, Nappa beside an earlier fight and an observer (7 walks).");
        }
    }

    private static void verifyNamekPrologue() {
        String wrong = NamekPrologue.probe();
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] namek prologue: eight steps from waking to the ritual, ids unique and found, checkpoints on the island's anchors, no foreign step read as Namekian, the prologue's quests installed and chained teacher by teacher, every moment of every step guided (task, place, mark), the ki bar filling by the share held, pure talks handed back at once and lessons by their teacher, the spar a lesson in three counted phases with his hits capped; the difficulty chosen on our own small panel through DragonMineZ' own packet (its names, its numbers or '?'); the village's people, places and roles read from its data (each place held by one, no resident in a quest figure's skin, every line in the language file, arrival within vanilla's tolerance, a lunge ending at striking distance); the ritual's landing written only after its proof (a mark alone or a failed proof: nothing), the login proving it on Earth, the place rule refusing water, lava, fire, magma and a blocked head, and nobody leaving the island during the prologue but by our own teleport or DragonMineZ' way of the dead; the arrival waits while DragonMineZ' HUD tutorial is open, at most five minutes; the prologue selectable from character creation, with Normal as the alternative.");
        } else {
            SelfTestReport.error("[SelfTest] namek prologue: {}", wrong);
        }
    }

    private static void verifyFrostPrologue() {
        String wrong = FrostPrologue.probe();
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] frost prologue: seven steps from the sick bay over the orders and the combat lesson to the capsule, ids unique and found, eight crewmen of DragonMineZ' Frieza Force on posts of the ship's data (no named figure, none on a capsule place, a line for every step), the instructor's offer answering offer, begin, busy, too far and out of breath as it should, every checkpoint and guided place a spot of the ship's data, a fall during the flight check set back inside the hull, the dome read from where the player stands, the capsule's landing written only after its proof as an arrival by ship, the login proving it on Earth or sending back to the ship, and the Frost Demon row of the prologue table naming the ship and locked while not switched on (Namek's row unchanged).");
        } else {
            SelfTestReport.error("[SelfTest] frost prologue: {}", wrong);
        }
    }

    private static void verifyOriginPassage() {
        String wrong = OriginPassage.probe();
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] origin passage: a running prologue from the planet, a passage under way and an operator's visit stay; finished, legacy, waiting, another race's and no record are brought out (8 cases); on the Frieza ship only its own running prologue, a passage and a visit stay (4 cases), and the ship stands whole before the set-down.");
        } else {
            SelfTestReport.error("[SelfTest] origin passage: {}", wrong);
        }
    }

    private static void verifyLegacyWorlds(MinecraftServer server) {
        // This is the only probe besides the space height that needs the running server.
        String wrong = LegacyWorlds.probe(server);
        if (!wrong.isEmpty()) {
            SelfTestReport.error("[SelfTest] legacy worlds: {}", wrong);
        } else {
            SelfTestReport.info("[SelfTest] legacy worlds: every dimension of a released version is registered - old worlds open.");
        }
    }

    /**
     * The space world's blocks end below the floor of flight, and the height-map sizes the chunk
     * migration restores match Minecraft's.
     */
    private static void verifySpaceWorldHeight(MinecraftServer server) {
        // This is null when the space dimension is not loaded, and that case is reported before
        // any height is read.
        ServerLevel space = server.m_129880_(ShipVoyage.SPACE);
        if (space == null) {
            SelfTestReport.error("[SelfTest] space world: dmzsparking:space is not loaded.");
        } else if (space.m_151558_() == -2016 && !(space.m_151558_() + 1 >= -1990.0)
                && SpaceChunkMigration.heightmapLongs(384) == 37
                && SpaceChunkMigration.heightmapLongs(16) == 22
                && SpaceChunkMigration.heightmapLongs(space.m_141928_()) == 22) {
            SelfTestReport.info("[SelfTest] space world: blocks end at y {}, flight begins at y {} - pods and riders are always drawn.",
                    space.m_151558_(), -1990);
        } else {
            SelfTestReport.error("[SelfTest] space world: its blocks reach y {} (expected {}, floor of flight {}) - pods would flicker out at speed - or the height-map sizes for the migration do not match Minecraft's (384 -> 37, 16 -> 22).",
                    space.m_151558_(), -2016, -1990.0);
        }
    }

    private static void verifyCourseFlight() {
        String wrong = CourseFlight.probe();
        // Probes differ in their success value. CourseFlight, travelFixCheck, landingCheck and
        // ShellPicture return null on success. The other probes, trailCheck among them, return an
        // empty string, and a null from one of those would throw on isEmpty.
        if (wrong != null) {
            SelfTestReport.error("[SelfTest] course flight: {}", wrong);
        } else {
            SelfTestReport.info("[SelfTest] course flight: full thrust on course 60 s, the autopilot 120 s, nothing without either, looking aside nothing and turning round back, never out of 0..1, the thrust rising over a second and never past full whatever the client says, the warp the old jump's rest, open only for a target reached by one's own course flight, the star chart's unlock mask apart and whole over the wire for today's bodies, 64 and 100; the book reads back its progress and start, an old record none.");
        }
        String travel = PodTakeover.travelFixCheck();
        if (travel != null) {
            SelfTestReport.error("[SelfTest] travel fixes: {}", travel);
        } else {
            SelfTestReport.info("[SelfTest] travel fixes: a hand flight meets every landable planet's shell from each side as the autopilot does, never one on another course or looked away from; the warp is chosen only before the run-up and the HUD hears of it.");
        }
        String trail = PodTakeover.trailCheck();
        if (!trail.isEmpty()) {
            SelfTestReport.error("[SelfTest] jump trail: {}", trail);
        } else {
            SelfTestReport.info("[SelfTest] jump trail: 160 sparks thrown back along the way and a ring of 36 puffs across it, a rocket's blast leaving and its twinkle arriving, seen and heard 512 blocks off.");
        }
    }

    private static void verifyBeerusOrbit() {
        List<String> complaints = BeerusModel.check();
        for (String line : complaints) {
            SelfTestReport.error("[SelfTest] Beerus platform: {}", line);
        }
        if (complaints.isEmpty()) {
            SelfTestReport.info("[SelfTest] Beerus platform: {}; open surface meshed once, closed rooms left out, faces toward the eye the farthest first, depth within its band round the shell.",
                    BeerusModel.summary());
        }
        String landing = PodTakeover.landingCheck();
        if (landing != null) {
            SelfTestReport.error("[SelfTest] landing search: {}", landing);
        } else {
            SelfTestReport.info("[SelfTest] landing search: the world spawn is searched once after DragonMineZ' point, never for an own or a story's point.");
        }
        String picture = ShellPicture.check();
        if (picture != null) {
            SelfTestReport.error("[SelfTest] Beerus platform picture: {}", picture);
        } else {
            SelfTestReport.info("[SelfTest] Beerus platform picture: fitted depth keeps the picture and spans the model's reach, off-view pieces left out.");
        }
    }

    private static void verifyGroundSky() {
        String wrong = SpaceProbe.groundSky();
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] ground sky: Vegeta's companions go round in 8 and 3 days from the judged picture's places and stand in Vegeta's sky as the preview, Namek's three suns as the preview, the autopilot bends round the companions on every day of their cycle, every way into Vegeta stays clear, Earth's Moon as before.");
        } else {
            SelfTestReport.error("[SelfTest] ground sky: {}", wrong);
        }
    }

    private static void verifySpaceSlice() {
        String wrong = SpaceProbe.probe();
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] space slice: Earth -> space -> Namek has no seam, a ship waits for a verified site and turns home without one, ships are read back whole, the landing rule refuses water, lava, void, roofs, steps, trees and bad exits; the pod flies free - nothing is a wall, no floor, the autopilot about a minute clear of suns and shells, the way in round the curve, waiting clear of the shell, meetings, waking up and the pod book as Doku/74 says; sun and moon stand where vanilla's do, Namek has no dark face, the sight rule makes Namek a point from Earth and three lights half way.");
        } else {
            SelfTestReport.error("[SelfTest] space slice: {}", wrong);
        }
    }
}
