package com.nornelio.dmzsparking;
import com.nornelio.dmzsparking.galaxy.GalaxyEvents;
import com.nornelio.dmzsparking.galaxy.GalaxyState;
import com.nornelio.dmzsparking.galaxy.Planets;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.galaxy.RaceHook;
import com.nornelio.dmzsparking.galaxy.Travel;
import com.nornelio.dmzsparking.story.StoryState;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SelfTest {

    /** One path through the galaxy: states, events, home worlds and travel. */
    private static void verifyGalaxy() {
        // Every check that fails adds one message here and the method carries on, so a single run
        // reports all broken rules instead of stopping at the first one.
        List<String> plaenkte = new ArrayList<>();
        try {
            CompoundTag g = GalaxyState.fresh();
            GalaxyState.PlanetState INTACT = GalaxyState.PlanetState.INTACT;
            GalaxyState.PlanetState ATTACK = GalaxyState.PlanetState.UNDER_ATTACK;
            GalaxyState.PlanetState SAVED = GalaxyState.PlanetState.SURVIVED;
            GalaxyState.PlanetState FALLEN = GalaxyState.PlanetState.DESTROYED;
            GalaxyState.PlanetState UNKNOWN = GalaxyState.PlanetState.UNKNOWN;
            // Random IDs keep the two participants distinct.
            UUID anna = UUID.randomUUID();
            UUID bob = UUID.randomUUID();
            String angriff = "frieza_attack_vegeta";

            // An untouched planet is INTACT under its default ruler.
            if (GalaxyState.planetState(g, "vegeta") != INTACT
                    || !"saiyan_royal_house".equals(GalaxyState.ruler(g, "vegeta"))) {
                plaenkte.add("an absent planet is not INTACT under its default ruler");
            }

            // The matrix goes one way, and one way only.
            if (!INTACT.mayBecome(ATTACK) || INTACT.mayBecome(SAVED) || INTACT.mayBecome(FALLEN)
                    || !ATTACK.mayBecome(SAVED) || !ATTACK.mayBecome(FALLEN) || ATTACK.mayBecome(INTACT)
                    || SAVED.mayBecome(ATTACK) || FALLEN.mayBecome(INTACT) || FALLEN.mayBecome(SAVED)
                    || UNKNOWN.mayBecome(INTACT) || UNKNOWN.mayBecome(ATTACK) || INTACT.mayBecome(UNKNOWN)) {
                plaenkte.add("a planet may take a road it must not");
            }

            // An event runs once: it cannot be joined before it starts, nor started twice.
            if (GalaxyEvents.startOutcome(GalaxyState.phase(g, angriff)) != GalaxyEvents.Outcome.STARTED) {
                plaenkte.add("a fresh event does not start");
            }
            // Joining is refused before the event has started.
            if (GalaxyState.join(g, angriff, anna)) {
                plaenkte.add("somebody joined an event that has not begun");
            }
            // The second start differs in position and tick yet must still be refused; an event
            // starts once.
            if (!GalaxyState.startEvent(g, angriff, "dmzsparking:vegeta", new BlockPos(0, 64, 0), 1000L)
                    || GalaxyState.startEvent(g, angriff, "dmzsparking:vegeta", null, 1001L)) {
                plaenkte.add("the event did not start exactly once");
            }
            if (GalaxyEvents.startOutcome(GalaxyState.phase(g, angriff)) != GalaxyEvents.Outcome.ALREADY_RUNNING) {
                plaenkte.add("a second start is not told the event is running");
            }

            // The planet moves only along the matrix; each participant counts once.
            if (!GalaxyState.setPlanetState(g, "vegeta", ATTACK, 1000L, List.of(anna), angriff)
                    || GalaxyState.setPlanetState(g, "vegeta", INTACT, 1002L, List.of(anna), angriff)
                    || GalaxyState.setPlanetState(g, "vegeta", UNKNOWN, 1002L, List.of(anna), angriff)) {
                plaenkte.add("the planet did not go under attack, or went back, or became UNKNOWN");
            }
            // The first join of a participant returns true and a repeat returns false; two
            // distinct participants give a count of 2.
            if (!GalaxyState.join(g, angriff, anna) || GalaxyState.join(g, angriff, anna)
                    || !GalaxyState.join(g, angriff, bob)
                    || GalaxyState.participants(g, angriff).size() != 2) {
                plaenkte.add("participants are not counted once each");
            }

            // A restart or a login decides whether an open event keeps running or waits.
            if (GalaxyEvents.afterServerStart(GalaxyState.Phase.RUNNING, false) != GalaxyState.Phase.PENDING_RESUME
                    || GalaxyEvents.afterServerStart(GalaxyState.Phase.RUNNING, true) != GalaxyState.Phase.RUNNING
                    || GalaxyEvents.afterServerStart(GalaxyState.Phase.PENDING_RESUME, false) != GalaxyState.Phase.PENDING_RESUME
                    || GalaxyEvents.afterLogin(GalaxyState.Phase.PENDING_RESUME, false) != GalaxyState.Phase.PENDING_RESUME
                    || GalaxyEvents.afterLogin(GalaxyState.Phase.PENDING_RESUME, true) != GalaxyState.Phase.RUNNING) {
                plaenkte.add("a restart or a login treats an open event wrongly");
            }

            // Only active time counts as event time; paused time is kept apart.
            if (GalaxyState.elapsed(g, angriff, 1100L) != 100L) {
                plaenkte.add("a running event does not count its time (got "
                        + GalaxyState.elapsed(g, angriff, 1100L) + ")");
            }
            // Started at 1000, so 100 ticks have run by 1100. Pausing an event that is already
            // paused must return false.
            if (!GalaxyState.pauseEvent(g, angriff, 1100L) || GalaxyState.pauseEvent(g, angriff, 1100L)) {
                plaenkte.add("the pause did not take, or took twice");
            }
            // 12000 ticks is ten minutes at 20 ticks per second; a paused event must still read
            // 100.
            if (GalaxyState.elapsed(g, angriff, 13100L) != 100L) {
                plaenkte.add("ten minutes of waiting counted as event time (got "
                        + GalaxyState.elapsed(g, angriff, 13100L) + ")");
            }
            // The mark from 1100 already exists, so this must report no change; moving it to 5000
            // would count 1100..5000 as 3900 active ticks.
            if (GalaxyState.ensurePausedAt(g, angriff, 5000L)) {
                plaenkte.add("a restart moved the pause mark of an event that had one");
            }
            // Resuming at 13100 adds 13100 - 1100 = 12000 to the paused total; elapsed stays at
            // 100 and the event is still the only open one.
            if (!GalaxyState.resumeEvent(g, angriff, 13100L)
                    || GalaxyState.pausedTicks(g, angriff) != 12000L
                    || GalaxyState.elapsed(g, angriff, 13100L) != 100L
                    || GalaxyState.openEvents(g).size() != 1) {
                plaenkte.add("the resume did not add the wait to the paused total (paused "
                        + GalaxyState.pausedTicks(g, angriff)
                        + ", elapsed " + GalaxyState.elapsed(g, angriff, 13100L) + ")");
            }
            // Pause, restart, resume, pause, resume: only the active stretches count,
            // and an existing pause mark is not moved.
            GalaxyState.pauseEvent(g, angriff, 13200L);
            // Worked total: the pause at 13200 adds 100 active ticks (200 so far). The mark stays
            // at 13200 despite ensurePausedAt at 20000. The resume at 20000 adds 6800 paused
            // (18800), the pause at 20050 adds 50 active (250), and the resume at 30000 adds 9950
            // paused (28750). At 30100 another 100 have run, so elapsed is 30100 - 1000 - 28750 =
            // 350.
            GalaxyState.ensurePausedAt(g, angriff, 20000L);
            GalaxyState.resumeEvent(g, angriff, 20000L);
            GalaxyState.pauseEvent(g, angriff, 20050L);
            GalaxyState.resumeEvent(g, angriff, 30000L);
            if (GalaxyState.elapsed(g, angriff, 30100L) != 350L
                    || GalaxyState.pausedTicks(g, angriff) != 28750L) {
                plaenkte.add("pause, restart, pause, login did not count only the active time"
                        + " (elapsed " + GalaxyState.elapsed(g, angriff, 30100L)
                        + ", paused " + GalaxyState.pausedTicks(g, angriff) + ")");
            }
            // An event that is already paused but has no mark gets one now.
            CompoundTag ohne = GalaxyState.fresh();
            GalaxyState.startEvent(ohne, "x", "d", null, 0L);
            GalaxyState.pauseEvent(ohne, "x", 100L);
            // Drops the stored pause mark, leaving an event that is paused but has no mark.
            ohne.m_128469_("events").m_128469_("x").m_128473_("pausedAt");
            // The mark is set at 500, so 100..500 counts as active time: elapsed at 900 is 500 - 0
            // = 500, not 100, and the wait after 500 does not count.
            if (!GalaxyState.ensurePausedAt(ohne, "x", 500L)
                    || GalaxyState.elapsed(ohne, "x", 900L) != 500L) {
                plaenkte.add("a paused event without a mark did not get one now"
                        + " (elapsed " + GalaxyState.elapsed(ohne, "x", 900L) + ", expected 500)");
            }

            // One write ends the event and sets the planet's new state; a second writer changes nothing.
            if (!GalaxyState.finishEvent(g, angriff, "destroyed", "vegeta", FALLEN, 30100L)) {
                plaenkte.add("the event did not end");
            }
            if (GalaxyState.finishEvent(g, angriff, "survived", "vegeta", SAVED, 30100L)) {
                plaenkte.add("the second writer in the same tick changed the result");
            }
            // History holds two entries, the move to UNDER_ATTACK and the move to DESTROYED.
            // Elapsed is frozen at 350 after the end, even when read at 99999.
            if (GalaxyState.phase(g, angriff) != GalaxyState.Phase.DONE
                    || !"destroyed".equals(GalaxyState.result(g, angriff))
                    || GalaxyState.planetState(g, "vegeta") != FALLEN
                    || GalaxyState.history(g, "vegeta").size() != 2
                    || !GalaxyState.openEvents(g).isEmpty()
                    || GalaxyState.elapsed(g, angriff, 99999L) != 350L) {
                plaenkte.add("the end and the planet's new state are not one write ("
                        + GalaxyState.phase(g, angriff) + ", " + GalaxyState.planetState(g, "vegeta")
                        + ", elapsed " + GalaxyState.elapsed(g, angriff, 99999L) + ")");
            }
            if (GalaxyState.join(g, angriff, UUID.randomUUID())) {
                plaenkte.add("somebody joined an event that is over");
            }

            // An end the planet cannot take is not written at all.
            CompoundTag andere = GalaxyState.fresh();
            GalaxyState.startEvent(andere, "frieza_return_vegeta", "dmzsparking:vegeta", null, 10L);
            // INTACT may not become SURVIVED, so the finish must be refused as a whole: the event
            // stays RUNNING and the planet stays INTACT.
            if (GalaxyState.finishEvent(andere, "frieza_return_vegeta", "x", "vegeta", SAVED, 20L)
                    || GalaxyState.phase(andere, "frieza_return_vegeta") != GalaxyState.Phase.RUNNING
                    || GalaxyState.planetState(andere, "vegeta") != INTACT) {
                plaenkte.add("an end the planet cannot take was half-written");
            }

            // Values that are not known fail closed: nothing starts, moves, lands or decides,
            // and the stored values stay as they were.
            CompoundTag kaputt = GalaxyState.fresh();
            GalaxyState.silence(true);
            try {
                // The strings are written straight into the tag, so the readers meet values that
                // are not enum constants.
                kaputt.m_128469_("planets").m_128365_("vegeta", new CompoundTag());
                kaputt.m_128469_("planets").m_128469_("vegeta").m_128359_("state", "OCCUPIED_BY_TUFFLES");
                kaputt.m_128469_("events").m_128365_(angriff, new CompoundTag());
                kaputt.m_128469_("events").m_128469_(angriff).m_128359_("phase", "ARCHIVED");
                // Refused moves must leave the stored string exactly as it was written, not
                // replace it with a known state.
                if (GalaxyState.planetState(kaputt, "vegeta") != UNKNOWN
                        || GalaxyState.setPlanetState(kaputt, "vegeta", ATTACK, 1L, List.of(), angriff)
                        || GalaxyState.setPlanetState(kaputt, "vegeta", FALLEN, 1L, List.of(), angriff)
                        || !"OCCUPIED_BY_TUFFLES".equals(kaputt.m_128469_("planets").m_128469_("vegeta").m_128461_("state"))) {
                    plaenkte.add("an unknown planet state was read as something, or moved");
                }
                if (GalaxyState.phase(kaputt, angriff) != GalaxyState.Phase.UNKNOWN
                        || GalaxyEvents.startOutcome(GalaxyState.phase(kaputt, angriff)) != GalaxyEvents.Outcome.REFUSED
                        || GalaxyState.startEvent(kaputt, angriff, "d", null, 1L)
                        || GalaxyState.join(kaputt, angriff, anna)
                        || GalaxyState.pauseEvent(kaputt, angriff, 1L)
                        || GalaxyState.resumeEvent(kaputt, angriff, 1L)
                        || GalaxyState.finishEvent(kaputt, angriff, "r", null, null, 1L)
                        || !GalaxyState.openEvents(kaputt).isEmpty()
                        || !"ARCHIVED".equals(kaputt.m_128469_("events").m_128469_(angriff).m_128461_("phase"))) {
                    plaenkte.add("an unknown event phase could start, be joined, pause, resume or end");
                }
                // An unknown planet state allows no landing and decides no prologue.
                if (Travel.landing(UNKNOWN, true) != Travel.Landing.UNKNOWN
                        || Travel.landing(null, true) != Travel.Landing.UNKNOWN
                        || PrologueState.variantFor(UNKNOWN) != null
                        || RaceHook.readyToBegin(true, UNKNOWN) != null) {
                    plaenkte.add("an unknown planet state allowed a landing or decided a prologue");
                }
                // A file from a newer build is read only: changes stay out of what is saved,
                // and its version is kept.
                CompoundTag neuer = g.m_6426_();
                neuer.m_128405_("version", 2);
                GalaxyState lese = GalaxyState.load(neuer);
                GalaxyState.startEvent(lese.data(), "later_event", "d", null, 1L);
                GalaxyState.setRuler(lese.data(), "vegeta", "tuffles");
                // Saving the read-only load must not include the changes made after loading: the
                // event added later reads PENDING and the ruler reads its default. Version 2 is
                // kept, while the loaded data still shows the FALLEN state it was loaded with.
                CompoundTag zurück = lese.m_7176_(new CompoundTag());
                if (!lese.readOnly()
                        || zurück.m_128451_("version") != 2
                        || GalaxyState.phase(zurück, "later_event") != GalaxyState.Phase.PENDING
                        || !"saiyan_royal_house".equals(GalaxyState.ruler(zurück, "vegeta"))
                        || GalaxyState.planetState(lese.data(), "vegeta") != FALLEN) {
                    plaenkte.add("a file from a newer build was written, or its version rewritten, or not readable");
                }
            } finally {
                // Runs even when a check throws, so silence is never left on for the checks that
                // follow.
                GalaxyState.silence(false);
            }
            // A fresh file carries its version.
            CompoundTag gespeichert = new GalaxyState().m_7176_(new CompoundTag());
            // Round trip of the main tag: the two participants and the 28750 paused ticks must
            // survive.
            GalaxyState geladen = GalaxyState.load(g.m_6426_());
            if (gespeichert.m_128451_("version") != 1
                    || geladen.readOnly()
                    || GalaxyState.planetState(geladen.data(), "vegeta") != FALLEN
                    || GalaxyState.participants(geladen.data(), angriff).size() != 2
                    || GalaxyState.pausedTicks(geladen.data(), angriff) != 28750L) {
                plaenkte.add("the galaxy does not survive save and load");
            }

            // The old scene history moves into the prologue record once and whole,
            // and the old key is gone afterwards.
            CompoundTag saved = new CompoundTag();
            CompoundTag prologue = new CompoundTag();
            StoryState.markStaged(saved, "saiyan_saga:1");
            StoryState.markStaged(saved, "saiyan_saga:3");
            StoryState.markStaged(prologue, "saiyan_saga:3");
            int moved = StoryState.migrateHistory(saved, prologue);
            // The old record has scenes 1 and 3 and the new one already has 3, so only scene 1
            // moves (moved == 1). The old key is removed, the new list has 2 entries and a second
            // run moves 0. Tag type 8 is the NBT string type.
            if (moved != 1
                    || saved.m_128441_("staged")
                    || prologue.m_128437_("staged", 8).size() != 2
                    || !StoryState.staged(prologue, "saiyan_saga:1")
                    || StoryState.migrateHistory(saved, prologue) != 0
                    || PrologueState.staged(prologue).size() != 2) {
                plaenkte.add("the scene history did not move once and whole (moved " + moved
                        + ", old has staged: " + saved.m_128441_("staged") + ")");
            }

            // The race hook tells a character with state, an old one, a new one and one not ready yet apart.
            if (RaceHook.classify(true, false, true) != RaceHook.Case.HAS_STATE
                    || RaceHook.classify(false, true, true) != RaceHook.Case.LEGACY
                    || RaceHook.classify(false, false, true) != RaceHook.Case.NEW_CHARACTER
                    || RaceHook.classify(false, false, false) != RaceHook.Case.NOT_YET) {
                plaenkte.add("the race hook cannot tell an old character from a new one");
            }
            CompoundTag veteran = new CompoundTag();
            PrologueState.beginLegacy(veteran, "saiyan");
            // A legacy record is done from the start with no variant, and activate must be refused
            // without changing its stage.
            if (!PrologueState.done(veteran)
                    || PrologueState.stage(veteran) != PrologueState.Stage.LEGACY
                    || !"legacy".equals(PrologueState.origin(veteran))
                    || !"born_here".equals(PrologueState.arrivalKind(veteran))
                    || PrologueState.variant(veteran) != PrologueState.Variant.NONE
                    || PrologueState.broken(veteran)
                    || PrologueState.activate(veteran, PrologueState.Variant.NATIVE, "wake")
                    || PrologueState.stage(veteran) != PrologueState.Stage.LEGACY) {
                plaenkte.add("a legacy character is not done, born here, owing nothing - or began a prologue");
            }

            // Without content the prologue record waits instead of calling itself done.
            CompoundTag warten = new CompoundTag();
            PrologueState.waitForContent(warten, "saiyan", "vegeta");
            // Without content, readyToBegin gives no variant, even for an intact home world.
            if (PrologueState.done(warten)
                    || PrologueState.stage(warten) != PrologueState.Stage.WAITING_FOR_CONTENT
                    || warten.m_128471_("done")
                    || !"vegeta".equals(PrologueState.origin(warten))
                    || RaceHook.readyToBegin(false, INTACT) != null) {
                plaenkte.add("a new character without a prologue to play was not left waiting");
            }
            // Once content is there, the home world's state picks the version, and the
            // waiting record begins exactly once.
            PrologueState.Variant spaeter = RaceHook.readyToBegin(true, INTACT);
            if (spaeter != PrologueState.Variant.NATIVE
                    || RaceHook.readyToBegin(true, FALLEN) != PrologueState.Variant.ESCAPE_POD) {
                plaenkte.add("the version for a waiting record does not follow the home world's state");
            }
            // The second activate must be refused and leave the step at "wake".
            if (!PrologueState.activate(warten, spaeter, "wake")
                    || PrologueState.stage(warten) != PrologueState.Stage.ACTIVE
                    || !"wake".equals(PrologueState.step(warten))
                    || PrologueState.done(warten)
                    || PrologueState.variant(warten) != PrologueState.Variant.NATIVE
                    || !"saiyan".equals(PrologueState.race(warten))
                    || PrologueState.activate(warten, spaeter, "again")
                    || !"wake".equals(PrologueState.step(warten))) {
                plaenkte.add("the waiting record did not begin the prologue exactly once when the content arrived");
            }
            // Only a destroyed home world changes the version; an attack does not.
            if (PrologueState.variantFor(INTACT) != PrologueState.Variant.NATIVE
                    || PrologueState.variantFor(ATTACK) != PrologueState.Variant.NATIVE
                    || PrologueState.variantFor(SAVED) != PrologueState.Variant.NATIVE
                    || PrologueState.variantFor(FALLEN) != PrologueState.Variant.ESCAPE_POD) {
                plaenkte.add("the prologue's version does not follow the home world's state");
            }
            CompoundTag spieler = new CompoundTag();
            PrologueState.begin(spieler, "saiyan", "vegeta", PrologueState.Variant.NATIVE, "wake");
            PrologueState.choose(spieler, "king", "kneel");
            // 130 must read back as 100; -30 is kept as given.
            PrologueState.relate(spieler, "royal_house", 130);
            PrologueState.relate(spieler, "frieza_force", -30);
            // Recording a joined event must not mark the character as arrived.
            PrologueState.joined(spieler, angriff, "lost");
            if (PrologueState.done(spieler)
                    || PrologueState.stage(spieler) != PrologueState.Stage.ACTIVE
                    || !"wake".equals(PrologueState.step(spieler))
                    || !"kneel".equals(PrologueState.choice(spieler, "king"))
                    || PrologueState.relation(spieler, "royal_house") != 100
                    || PrologueState.relation(spieler, "frieza_force") != -30
                    || !PrologueState.hasJoined(spieler, angriff)
                    || PrologueState.arrived(spieler)) {
                plaenkte.add("the prologue record does not hold what it is given");
            }
            PrologueState.finish(spieler);
            if (!PrologueState.done(spieler) || PrologueState.stage(spieler) != PrologueState.Stage.DONE) {
                plaenkte.add("a finished prologue is not done");
            }
            // A record marked done without a race is broken; an empty record is not.
            CompoundTag defekt = new CompoundTag();
            // A record holding only done=true has no race: it counts as broken and reads as stage
            // LEGACY.
            defekt.m_128379_("done", true);
            if (!PrologueState.broken(defekt)
                    || PrologueState.broken(new CompoundTag())
                    || PrologueState.stage(defekt) != PrologueState.Stage.LEGACY) {
                plaenkte.add("a finished prologue without a race is not called broken, or an empty record is");
            }

            // Each race has its home world, in the right dimension.
            if (Planets.homeOf("saiyan") != Planets.VEGETA
                    || Planets.homeOf("namekian") != Planets.NAMEK
                    || Planets.homeOf("majin") != Planets.EARTH
                    || !"dmzsparking:vegeta".equals(Planets.VEGETA.dimension().toString())
                    || !"dragonminez:namek".equals(Planets.NAMEK.dimension().toString())) {
                plaenkte.add("a race's home is wrong, or Vegeta is not ours / Namek not DragonMineZ'");
            }

            // The landing rule reads the matrix.
            if (Travel.landing(INTACT, true) != Travel.Landing.ALLOWED
                    || Travel.landing(INTACT, false) != Travel.Landing.LOCKED
                    || Travel.landing(ATTACK, true) != Travel.Landing.INTO_EVENT
                    || Travel.landing(ATTACK, false) != Travel.Landing.LOCKED
                    || Travel.landing(SAVED, true) != Travel.Landing.ALLOWED
                    || Travel.landing(FALLEN, true) != Travel.Landing.GONE
                    || Travel.landing(FALLEN, false) != Travel.Landing.GONE) {
                plaenkte.add("the landing rule does not read the matrix");
            }
            // Every planet except Namek is unlocked. Results follow the order of Planets.all():
            // index 0 is Vegeta, which is GONE because it was destroyed above despite being
            // unlocked; index 1 is Namek, LOCKED; index 2 is ALLOWED.
            List<Travel.Destination> ziele = Travel.destinations(g, p -> p != Planets.NAMEK);
            if (ziele.size() != Planets.all().size()
                    || ziele.get(0).landing() != Travel.Landing.GONE
                    || ziele.get(1).landing() != Travel.Landing.LOCKED
                    || ziele.get(2).landing() != Travel.Landing.ALLOWED) {
                plaenkte.add("the destination list does not follow state and unlock (" + ziele + ")");
            }
            // A planet that cannot be read is shown as such and cannot be landed on.
            GalaxyState.silence(true);
            try {
                // Index 0 is Vegeta, whose stored state is not a known value in this tag.
                if (Travel.destinations(kaputt, p -> true).get(0).landing() != Travel.Landing.UNKNOWN) {
                    plaenkte.add("a planet in an unknown state can be landed on");
                }
            } finally {
                GalaxyState.silence(false);
            }
        } catch (Throwable t) {
            // Any exception or error thrown by a check becomes one failure entry instead of
            // escaping; the checks after the one that threw are skipped.
            plaenkte.add("the check itself failed: " + t);
        }
        // Each failure is logged as an error; the summary line is logged only when nothing failed.
        for (String p : plaenkte) {
            SelfTestReport.error("[SelfTest] galaxy: {}", p);
        }
        if (plaenkte.isEmpty()) {
            SelfTestReport.info("[SelfTest] galaxy: planets go one way, an event runs once and ends once with the planet, a wait counts as no time, unknown values fail closed, a newer file is never written, the prologue record waits for content instead of calling itself done, the scene history moves once, the landing rule reads the matrix.");
        }
    }

}
