package com.nornelio.dmzsparking;

import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.galaxy.GalaxyState;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.story.CrashSite;
import com.nornelio.dmzsparking.story.Era;
import com.nornelio.dmzsparking.story.Prerequisites;
import com.nornelio.dmzsparking.story.Skip;
import com.nornelio.dmzsparking.story.Stage;
import com.nornelio.dmzsparking.story.StageSearch;
import com.nornelio.dmzsparking.story.Stages;
import com.nornelio.dmzsparking.story.StoryEvent;
import com.nornelio.dmzsparking.story.StoryEvents;
import com.nornelio.dmzsparking.story.StoryState;
import com.nornelio.dmzsparking.story.WorldArrivals;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SelfTest {

    /**
     * Runs every contract check in turn and appends one sentence per broken rule to problems;
     * nothing throws, so later checks still run after an earlier one fails. The blocks share state
     * (world, sess), so their order matters.
     */
    private static void verifyStageContract(List<String> problems) {
        StoryEvent raditz = StoryEvents.byId("raditz_arrives");
        StoryEvent saiyans = StoryEvents.byId("saiyans_arrive");
        // Without both records in the loaded story data there is nothing to check against, and the
        // method returns without reporting anything.
        if (raditz == null || saiyans == null) return;

        // The loader reads kind, actor and arrival strictly.
        StoryEvent.Parsed missingEnums = StoryEvent.parse("x", com.google.gson.JsonParser.parseString(
                "{\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\",\"questKey\":\"a:1\"}").getAsJsonObject());
        StoryEvent.Parsed crashWithoutSite = StoryEvent.parse("x", com.google.gson.JsonParser.parseString(
                "{\"kind\":\"PERSONAL_AMBIENT\",\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\","
                        + "\"arrival\":\"crash\",\"questKey\":\"a:1\"}").getAsJsonObject());
        StoryEvent.Parsed stageWithoutActor = StoryEvent.parse("x", com.google.gson.JsonParser.parseString(
                "{\"kind\":\"SHARED_STAGE_PERSONAL_ENCOUNTER\",\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\","
                        + "\"arrival\":\"crash\",\"questKey\":\"a:1\"}").getAsJsonObject());
        // All three probes must be refused: the first has no kind, actor or arrival; the second
        // asks a PERSONAL_AMBIENT event for a crash, which would dig one crater per player; the
        // third is a shared stage with no actorName. The loaded records must keep Raditz as a
        // named shared-stage actor and the Saiyans as a WORLD_ARRIVAL.
        if (missingEnums.accepted() || crashWithoutSite.accepted() || stageWithoutActor.accepted()
                || !raditz.sharedStage() || !"Raditz".equals(raditz.actorName())
                || saiyans.kind() != StoryEvent.Kind.WORLD_ARRIVAL) {
            problems.add("the loader took a record without a kind, a crater per player, or a nameless stage actor");
        }

        // The crash stage survives save and load, and reads its ranges.
        CompoundTag world = GalaxyState.fresh();
        // Detection radius 48 and fight radius 128 are measured from this centre.
        BlockPos center = new BlockPos(640, 70, -320);
        // The slopes must read back as 0.10 and -0.05 and the algorithm as 3 after a save and
        // load.
        Stage crashStage = Stage.crash("raditz_arrives", new ResourceLocation("minecraft", "overworld"),
                center, 48, 128,
                new com.nornelio.dmzsparking.story.CrashSite.Fit(70.0, 0.10, -0.05, 4.0, 1.0, 37));
        Stage crashBack = Stage.load("raditz_arrives", crashStage.save());
        // Probes: 40 blocks east is inside 48; 60 blocks east is outside 48 but inside 128; the
        // centre itself in the nether is out of range, because another dimension never counts. A
        // crash stage loads back with exactly one artifact and one actor spawn.
        if (crashBack == null || !crashBack.center().equals(center)
                || crashBack.artifacts().size() != 1 || crashBack.actorSpawns().size() != 1
                || Math.abs(crashBack.slopeX() - 0.10) > 1e-9 || Math.abs(crashBack.slopeZ() + 0.05) > 1e-9
                || crashBack.algorithm() != 3
                || crashBack.detectRadius() != 48 || crashBack.fightRadius() != 128
                || !(crashBack.inDetectRange(new ResourceLocation("minecraft", "overworld"),
                    new Vec3(640 + 40, 70, -320)))
                || crashBack.inDetectRange(new ResourceLocation("minecraft", "overworld"),
                    new Vec3(640 + 60, 70, -320))
                || crashBack.inDetectRange(new ResourceLocation("minecraft", "the_nether"),
                    new Vec3(640, 70, -320))
                || !crashBack.inFightRange(new ResourceLocation("minecraft", "overworld"),
                    new Vec3(640 + 60, 70, -320))) {
            problems.add("the stage record does not survive save and load, or its ranges read wrong: " + crashBack);
        }

        // A stage is planned, verified, announced and built once each.
        if (GalaxyState.stage(world, "raditz_arrives") != null
                || GalaxyState.stageState(world, "raditz_arrives") != null
                || !GalaxyState.planStage(world, "raditz_arrives", crashStage.save())
                || GalaxyState.planStage(world, "raditz_arrives", crashStage.save())
                || GalaxyState.stageState(world, "raditz_arrives")
                    != GalaxyState.StageState.PLANNED_UNVERIFIED
                || GalaxyState.buildStage(world, "raditz_arrives", 50L, null)
                || !GalaxyState.discardUnverifiedStage(world, "raditz_arrives")
                || GalaxyState.stage(world, "raditz_arrives") != null
                || !GalaxyState.planStage(world, "raditz_arrives", crashStage.save())
                || !GalaxyState.verifyStage(world, "raditz_arrives", crashStage.save())
                || GalaxyState.verifyStage(world, "raditz_arrives", crashStage.save())
                || GalaxyState.discardUnverifiedStage(world, "raditz_arrives")
                || GalaxyState.stageState(world, "raditz_arrives")
                != GalaxyState.StageState.PLANNED
                || GalaxyState.buildStage(world, "raditz_arrives", 90L, null)
                || GalaxyState.impactAt(world, "raditz_arrives") != -1L
                || !GalaxyState.incomingStage(world, "raditz_arrives", 400L, 300, 1.0, 2.0, 3.0)
                || GalaxyState.incomingStage(world, "raditz_arrives", 500L, 300, 1.0, 2.0, 3.0)
                || GalaxyState.impactAt(world, "raditz_arrives") != 400L
                || GalaxyState.flight(world, "raditz_arrives")[0] != 300.0
                || GalaxyState.flight(world, "raditz_arrives")[3] != 3.0
                // A written flight cannot be discarded as if unwritten.
                || GalaxyState.discardUnverifiedStage(world, "raditz_arrives")
                || GalaxyState.stageState(world, "raditz_arrives") != GalaxyState.StageState.INCOMING
                || !GalaxyState.buildStage(world, "raditz_arrives", 100L, java.util.UUID.randomUUID())
                || GalaxyState.buildStage(world, "raditz_arrives", 200L, null)
                || GalaxyState.stageState(world, "raditz_arrives") != GalaxyState.StageState.BUILT
                || GalaxyState.stage(world, "raditz_arrives").m_128454_("builtAt") != 100L
                || GalaxyState.planStage(world, "raditz_arrives", crashStage.save())) {
            // The chain above walks one stage through its life. Planning succeeds once. Building
            // is refused before verification. An unverified plan may be discarded and planned
            // again. Verification succeeds once, and after it discarding is refused. Building is
            // still refused until a flight is written. impactAt reads -1 until then. incomingStage
            // succeeds once: the second call at 500 is refused and the impact stays at 400.
            // flight() keeps 300 first and the last coordinate 3.0 at index 3. Building succeeds
            // once at 100, builtAt stays 100 after a second try at 200, and a built stage cannot
            // be planned again.
            problems.add("a stage was planned or built twice, or not at all");
        }

        // Two crater centres 30 blocks apart on x, at heights 70 and 71, crater radius 12, detect
        // 48, fight 128.
        Stage arrival = Stage.arrival("saiyans_arrive",
                new ResourceLocation("minecraft", "overworld"),
                new BlockPos(100, 70, 100), new BlockPos(130, 71, 100), 12, 48, 128);
        Stage arrivalBack = Stage.load("saiyans_arrive", arrival.save());
        CompoundTag twinWorld = GalaxyState.fresh();
        // An arrival loads back with two craters and two artifacts and no actor spawns. The second
        // artifact sits at 71 - depthFor(12) + 1 = 71 - 7 + 1 = 65. depthFor(18) is 10. The second
        // crater's offset must not come closer than the 30 asked for. incomingArrival takes one
        // impact tick and one start point per crater, and a second write, even a shorter one, is
        // refused. Each crater index can be marked built once. allCratersBuilt turns true only
        // after both are marked. thunderOnce answers true only the first time.
        if (arrivalBack == null || !arrivalBack.arrival()
                || arrivalBack.craters().size() != 2 || arrivalBack.artifacts().size() != 2
                || arrivalBack.craterRadius() != 12
                || arrivalBack.artifacts().get(1).m_123342_() != 71 - CrashSite.depthFor(12) + 1
                || !arrivalBack.actorSpawns().isEmpty()
                || CrashSite.depthFor(12) != 7 || CrashSite.depthFor(18) != 10
                || Stages.secondCraterOffset("saiyans_arrive", 30)
                    .m_123333_(BlockPos.f_121853_) < 30
                || !GalaxyState.planStage(twinWorld, "saiyans_arrive", arrival.save())
                || !GalaxyState.verifyStage(twinWorld, "saiyans_arrive", arrival.save())
                || GalaxyState.craterBuilt(twinWorld, "saiyans_arrive", 0)
                || !GalaxyState.incomingArrival(twinWorld, "saiyans_arrive",
                        new long[]{500L, 550L}, 300,
                        new double[][]{{0.0, 250.0, 0.0}, {30.0, 250.0, 0.0}})
                || GalaxyState.incomingArrival(twinWorld, "saiyans_arrive", new long[]{500L}, 300,
                        new double[][]{{0.0, 250.0, 0.0}})
                // Both flights survive.
                || GalaxyState.flights(twinWorld, "saiyans_arrive").length != 2
                || GalaxyState.flights(twinWorld, "saiyans_arrive")[1][0] != 550.0
                || GalaxyState.allCratersBuilt(twinWorld, "saiyans_arrive")
                // One crater's slot stops a crater filling twice.
                || !GalaxyState.craterBuilt(twinWorld, "saiyans_arrive", 0)
                || GalaxyState.craterBuilt(twinWorld, "saiyans_arrive", 0)
                || GalaxyState.allCratersBuilt(twinWorld, "saiyans_arrive")
                || !GalaxyState.craterBuilt(twinWorld, "saiyans_arrive", 1)
                || !GalaxyState.allCratersBuilt(twinWorld, "saiyans_arrive")
                // The thunder is one-shot.
                || !GalaxyState.thunderOnce(twinWorld, "saiyans_arrive")
                || GalaxyState.thunderOnce(twinWorld, "saiyans_arrive")
                || !GalaxyState.buildStage(twinWorld, "saiyans_arrive", 600L, null)
                // Only a BUILT arrival with an armed token is ready.
                || WorldArrivals.tokenReady(GalaxyState.StageState.BUILT, false)
                || WorldArrivals.tokenReady(GalaxyState.StageState.INCOMING, true)
                || !WorldArrivals.tokenReady(GalaxyState.StageState.BUILT, true)) {
            problems.add("the arrival's record, flights or token rule do not read as Kanon/03 writes them");
        }

        // The flight is a function of the clock.
        Vec3 sky = new Vec3(0, 300, 0), earth = new Vec3(360, 70, 0);
        // positionAt(from, to, impact, duration, now): before impact - duration, here 700, and at
        // 400, the body is still at from; at impact it is at to. At 850, halfway through the 300
        // ticks, x is 180, half of 360. No thunder delay within 100 blocks, 20 ticks at 500 and
        // 100 ticks at 1860.
        if (!com.nornelio.dmzsparking.story.Arrival.positionAt(sky, earth, 1000, 300, 700).equals(sky)
                || !com.nornelio.dmzsparking.story.Arrival.positionAt(sky, earth, 1000, 300, 1000).equals(earth)
                || !com.nornelio.dmzsparking.story.Arrival.positionAt(sky, earth, 1000, 300, 400).equals(sky)
                || Math.abs(com.nornelio.dmzsparking.story.Arrival.positionAt(sky, earth, 1000, 300, 850).f_82479_ - 180.0) > 1e-9
                || com.nornelio.dmzsparking.story.Arrival.thunderDelayTicks(100.0) != 0
                || com.nornelio.dmzsparking.story.Arrival.thunderDelayTicks(500.0) != 20
                || com.nornelio.dmzsparking.story.Arrival.thunderDelayTicks(1860.0) != 100) {
            problems.add("the arrival does not fly on the clock, or the thunder does not travel by distance");
        }

        // An unknown state is read as unknown and never moved.
        CompoundTag bent = world;
        // Silenced so the deliberately bad state below does not log; the finally block restores
        // logging even if a check throws.
        GalaxyState.silence(true);
        try {
            // bent is the same tag as world, so this rewrites the stage built above in place;
            // later blocks that read world see the same tag.
            GalaxyState.stage(bent, "raditz_arrives").m_128359_("state", "SUNK");
            // An unrecognised state reads as UNKNOWN, buildStage refuses it, and the stored string
            // is left as written.
            if (GalaxyState.stageState(bent, "raditz_arrives") != GalaxyState.StageState.UNKNOWN
                    || GalaxyState.buildStage(bent, "raditz_arrives", 300L, null)
                    || !"SUNK".equals(GalaxyState.stage(bent, "raditz_arrives").m_128461_("state"))) {
                problems.add("an unknown stage state was read as something, or moved");
            }
        } finally {
            GalaxyState.silence(false);
        }

        // The rule and the chronicle are world facts; an unwritten rule has no value.
        if (GalaxyState.worldRule(world, "allowPersonalWaitSkip") != null) {
            problems.add("a fresh world has a skip rule before anybody decided it");
        }
        // A rule reads null until it is set; after this it must read TRUE.
        GalaxyState.setWorldRule(world, "allowPersonalWaitSkip", true);
        // Exactly one chronicle entry, and its text is kept under "what".
        GalaxyState.chronicle(world, 5L, null, "stage raditz_arrives built");
        if (!Boolean.TRUE.equals(GalaxyState.worldRule(world, "allowPersonalWaitSkip"))
                || GalaxyState.chronicle(world).size() != 1
                || !"stage raditz_arrives built".equals(
                ((CompoundTag) GalaxyState.chronicle(world).get(0)).m_128461_("what"))) {
            problems.add("the world rule or the chronicle does not keep what was written");
        }

        // The encounter state is derived from three flags.
        if (com.nornelio.dmzsparking.story.Encounter.of(false, false, false)
                    != com.nornelio.dmzsparking.story.Encounter.State.LOCKED
                || com.nornelio.dmzsparking.story.Encounter.of(false, false, true)
                    != com.nornelio.dmzsparking.story.Encounter.State.AVAILABLE
                || com.nornelio.dmzsparking.story.Encounter.of(false, true, false)
                    != com.nornelio.dmzsparking.story.Encounter.State.ACTIVE
                || com.nornelio.dmzsparking.story.Encounter.of(false, true, true)
                    != com.nornelio.dmzsparking.story.Encounter.State.ACTIVE
                || com.nornelio.dmzsparking.story.Encounter.of(true, true, true)
                    != com.nornelio.dmzsparking.story.Encounter.State.RESOLVED) {
            // Three flags map as follows: none set gives LOCKED; only the third gives AVAILABLE;
            // the second gives ACTIVE whatever the third; all three give RESOLVED.
            problems.add("the encounter states do not read as \u00a712.11.2 defines them");
        }

        // A stage belongs to one session.
        java.util.UUID an = java.util.UUID.randomUUID();
        java.util.UUID bim = java.util.UUID.randomUUID();
        java.util.UUID mate = java.util.UUID.randomUUID();
        java.util.UUID third = java.util.UUID.randomUUID();
        // One session object is driven through every step below, and each check depends on the
        // state the previous one left.
        com.nornelio.dmzsparking.story.StageSession sess =
                new com.nornelio.dmzsparking.story.StageSession("raditz_arrives");
        // Reserved at 1000; a second reserver is refused while the first holds it. The reservation
        // lapses at 1000 + 1200 = 2200, not at 2199.
        if (sess.state() != com.nornelio.dmzsparking.story.StageSession.State.FREE
                || sess.owns(an) || !sess.reserve(an, java.util.List.of(an), 1000L)
                || sess.reserve(bim, java.util.List.of(bim), 1001L)
                || sess.state() != com.nornelio.dmzsparking.story.StageSession.State.RESERVED
                || !sess.owns(an) || sess.owns(bim) || sess.sessionId() == null
                // The reservation lapses after 60 seconds (1200 ticks).
                || sess.reservationExpired(2199L)
                || !sess.reservationExpired(2200L)) {
            problems.add("a stage was reserved twice, by nobody, or the reservation did not lapse after 60 seconds");
        }
        // Kept so that, once freed, this id can be shown to be an orphan against an empty live
        // set.
        java.util.UUID reserved1 = sess.sessionId();
        // A refusal frees the stage whole.
        sess.free();
        if (sess.state() != com.nornelio.dmzsparking.story.StageSession.State.FREE
                || sess.owns(an) || sess.sessionId() != null || !sess.members().isEmpty()
                || !com.nornelio.dmzsparking.story.StageSessions.orphan(reserved1, java.util.Set.of())) {
            problems.add("a refusal did not free the stage whole, or the old session id is still alive");
        }
        // A fight starts from the reservation at 3010, and a second fight call is refused while
        // FIGHTING. Every listed member owns the stage and nobody else does. With nobody present
        // it is abandoned at 3010 + 1200 = 4210.
        if (!sess.reserve(an, java.util.List.of(an, mate), 3000L)
                || !sess.fight(an, java.util.List.of(an, mate), 3010L)
                || sess.fight(an, java.util.List.of(an, mate), 3011L)
                || sess.state() != com.nornelio.dmzsparking.story.StageSession.State.FIGHTING
                || !sess.owns(mate) || sess.owns(third)
                // With nobody on the stage, a fight is abandoned after 60 seconds.
                || sess.abandoned(4209L) || !sess.abandoned(4210L)) {
            problems.add("the fight did not begin from a reservation, or is not abandoned after 60 seconds without anybody (Rowan 29.10.2026)");
        }
        // A present member starts the abandon clock over.
        sess.present(9000L);
        if (sess.abandoned(10199L)
                || !sess.abandoned(10200L)) {
            problems.add("a present member did not start the abandon clock over");
        }
        // A leaver does not carry the session away, and a joiner is taken in.
        sess.refreshMembers(id -> true, leader -> leader.equals(an) ? java.util.List.of(an, third)
                : java.util.List.of(mate), live -> live.equals(mate) ? mate : an);
        // The refresh ran with everyone online and with the leader's party listed as an and third.
        // mate is no longer listed and drops out, third joins, and an stays controller.
        if (!an.equals(sess.controller()) || !sess.owns(an) || !sess.owns(third) || sess.owns(mate)) {
            problems.add("a leaver carried the session away, or the joiner was not taken in: controller "
                    + sess.controller());
        }
        // When the controller leaves, the session passes to the successor.
        sess.refreshMembers(id -> !id.equals(an), leader -> leader.equals(third)
                ? java.util.List.of(third, mate) : java.util.List.of(), live -> third);
        // an is now offline and the successor lookup names third, whose party is third and mate.
        // Control and membership follow third.
        if (!third.equals(sess.controller()) || !sess.owns(third) || !sess.owns(mate) || sess.owns(an)) {
            problems.add("the session did not pass to DragonMineZ' successor when the controller left: controller "
                    + sess.controller());
        }
        // An empty server keeps the members and the controller.
        sess.refreshMembers(id -> false, leader -> java.util.List.of(), live -> null);
        // With nobody online and no party lists, the session keeps its last members and controller
        // rather than emptying.
        if (!third.equals(sess.controller()) || !sess.owns(third) || !sess.owns(mate)) {
            problems.add("an empty server changed the session's members or controller");
        }
        // A death frees a stage nobody is on, and keeps it while somebody is.
        if (sess.freeIfNobodyLeft(java.util.List.of(mate))
                || sess.state() != com.nornelio.dmzsparking.story.StageSession.State.FIGHTING
                || !sess.freeIfNobodyLeft(java.util.List.of())
                || sess.state() != com.nornelio.dmzsparking.story.StageSession.State.FREE
                || sess.freeIfNobodyLeft(java.util.List.of())) {
            // freeIfNobodyLeft answers true only when it actually frees: false while mate remains,
            // true for an empty list, false again once already FREE.
            problems.add("a death did not free the stage when nobody was left, or freed it while somebody was");
        }
        // A free stage is taken by fighting, without a second acceptance.
        sess.fight(an, java.util.List.of(an, mate), 15000L);
        // The stage was already FREE after the death check; free() guarantees the next step starts
        // from FREE whatever the fight at 15000 did.
        sess.free();
        // fight() on a FREE stage must succeed with no reserve() before it, and must create a
        // session id.
        if (!sess.fight(bim, java.util.List.of(bim), 20000L)
                || sess.state() != com.nornelio.dmzsparking.story.StageSession.State.FIGHTING
                || sess.sessionId() == null || !sess.owns(bim)) {
            problems.add("a player with an accepted quest could not take a free stage without a second acceptance");
        }
        // The queue: order of arrival, no doubles, pruning, nobody left.
        if (sess.enqueue(an) != 1 || sess.enqueue(third) != 2
                || sess.enqueue(an) != 1 || sess.queued() != 2 || !sess.isNext(an)
                || sess.isNext(third) || sess.position(third) != 2 || sess.position(mate) != 0) {
            // enqueue returns a 1-based place, and enqueuing again returns the existing place
            // without adding a second entry. position is 0 for someone not in line.
            problems.add("the line does not keep arrival order");
        }
        // The predicate names who stays: only third is kept, so third becomes next.
        sess.prune(id -> id.equals(third));
        if (sess.queued() != 1 || !sess.isNext(third)) {
            problems.add("pruning the line did not drop the one who left");
        }
        sess.dequeue(third);
        // With the line empty, isNext is true for anybody.
        if (sess.queued() != 0 || !sess.isNext(an)) {
            problems.add("an empty line does not let the next comer through");
        }
        // A session id outside the live set is an orphan.
        java.util.Set<java.util.UUID> live = java.util.Set.of(sess.sessionId());
        // A live id is not an orphan; a random id and null are.
        if (com.nornelio.dmzsparking.story.StageSessions.orphan(sess.sessionId(), live)
                || !com.nornelio.dmzsparking.story.StageSessions.orphan(java.util.UUID.randomUUID(), live)
                || !com.nornelio.dmzsparking.story.StageSessions.orphan(null, live)) {
            problems.add("the orphan rule keeps a stranger or drops a live actor");
        }

        // The prerequisites read the record, not a flag.
        java.util.Set<String> done = java.util.Set.of("prologue_done", "arrived_on_earth", "raditz_resolved");
        // A SCHEDULED event on SERVER_TIME, used to reach the WRONG_CLOCK outcome.
        StoryEvent serverClock = StoryEvent.parse("g", JsonParser.parseString(
                        "{\"kind\":\"GALACTIC_EVENT\",\"scope\":\"SERVER\",\"trigger\":\"SCHEDULED\","
                                + "\"delay\":10,\"clock\":\"SERVER_TIME\"}")
                .getAsJsonObject()).event();
        // Outcomes are checked in this order: rule off, then not leader, then no scheduled tick
        // (null), then wrong clock, then prerequisites (an empty done set, or the wrong era), then
        // OK. With the same schedule, asking at 72100 gives ALREADY_DUE. After dueNowAt(200),
        // remaining at 200 must be 0.
        if (Skip.allowed(false, true, saiyans, done, Era.SAIYAN_INVASION, planet -> null, 100L, 200L)
                != Skip.Outcome.RULE_OFF
                || Skip.allowed(true, false, saiyans, done, Era.SAIYAN_INVASION, planet -> null, 100L, 200L)
                != Skip.Outcome.NOT_LEADER
                || Skip.allowed(true, true, raditz, done, Era.SAIYAN_INVASION, planet -> null, null, 200L)
                != Skip.Outcome.NOT_SCHEDULED
                || Skip.allowed(true, true, serverClock, java.util.Set.of(), Era.PROLOGUE, planet -> null, 0L, 5L)
                != Skip.Outcome.WRONG_CLOCK
                || Skip.allowed(true, true, saiyans, java.util.Set.of(), Era.SAIYAN_INVASION, planet -> null,
                        100L, 200L)
                != Skip.Outcome.PREREQUISITES
                || Skip.allowed(true, true, saiyans, done, Era.PROLOGUE, planet -> null, 100L, 200L)
                != Skip.Outcome.PREREQUISITES
                || Skip.allowed(true, true, saiyans, done, Era.SAIYAN_INVASION, planet -> null, 100L, 200L)
                != Skip.Outcome.OK
                || Skip.allowed(true, true, saiyans, done, Era.SAIYAN_INVASION, planet -> null, 100L, 72100L)
                != Skip.Outcome.ALREADY_DUE
                || Prerequisites.remaining(saiyans, Skip.dueNowAt(saiyans, 200L), 200L) != 0L) {
            problems.add("the skip rule lets something through it must not, or holds what it allows");
        }
        // The wait is given in seconds: 90 renders as 1:30, and 5 as 0:05 with a padded second.
        // Hints must never show the rule key, and when the last flag is true and neither of the
        // first two is, the hint is empty.
        if (!Skip.waitDetail(saiyans, 90L).equals("saiyans arrive in 1:30")
                || !Skip.waitDetail(saiyans, 5L).endsWith(" 0:05")
                || !Skip.hint(true, false, "A", true).contains("SKIP THE WAIT")
                || !Skip.hint(false, true, "A", true).contains("A")
                || !Skip.hint(false, true, "A", false).contains("turned skipping off")
                || !Skip.hint(false, false, "A", false).contains("turned skipping off")
                || Skip.hint(false, true, "A", false).contains("allowPersonalWaitSkip")
                || !Skip.hint(false, false, "A", true).isEmpty()) {
            problems.add("the scheduled wait does not name its event and time, or hides from its reader whether it can be skipped");
        }

        // The skip is on by default everywhere, and an operator's off is kept once it is chronicled.
        CompoundTag skipWorld = new CompoundTag();
        // Setting the value alone does not count as decided.
        com.nornelio.dmzsparking.galaxy.GalaxyState.setWorldRule(skipWorld,
                "allowPersonalWaitSkip", false);
        boolean oldDefaultDecided = com.nornelio.dmzsparking.galaxy.GalaxyState.ruleDecided(
                skipWorld, "allowPersonalWaitSkip");
        // A chronicle line for a different rule does not decide this one.
        com.nornelio.dmzsparking.galaxy.GalaxyState.chronicle(skipWorld, 1L, null,
                com.nornelio.dmzsparking.galaxy.GalaxyState.ruleLine("friezaAttack", false));
        boolean otherRuleDecided = com.nornelio.dmzsparking.galaxy.GalaxyState.ruleDecided(
                skipWorld, "allowPersonalWaitSkip");
        // Only a chronicled ruleLine for this same rule makes it decided.
        com.nornelio.dmzsparking.galaxy.GalaxyState.chronicle(skipWorld, 2L, null,
                com.nornelio.dmzsparking.galaxy.GalaxyState.ruleLine("allowPersonalWaitSkip", false));
        // ruleOn(value, decided) is off only for false and decided; null, true, or an undecided
        // false all read as on.
        if (!Skip.ruleOn(null, false) || !Skip.ruleOn(true, false) || !Skip.ruleOn(false, false)
                || Skip.ruleOn(false, true) || !Skip.ruleOn(true, true)
                || oldDefaultDecided || otherRuleDecided
                || !com.nornelio.dmzsparking.galaxy.GalaxyState.ruleDecided(
                skipWorld, "allowPersonalWaitSkip")) {
            problems.add("the skip rule is not on by default everywhere, or an operator's off does not hold");
        }

        // The distance in the chat is rounded to tens, never to units.
        if (Stages.roundedDistance(643.7) != 640 || Stages.roundedDistance(2.0) != 10) {
            // 643.7 becomes 640, and 2.0 becomes 10 rather than 0.
            problems.add("the distance in the chat is not rounded to tens");
        }

        // Raditz: band 500 to 2000 from spawn, 512 clearance. Saiyans: minimum 190 from east_city.
        // An event without its own placement keeps the DEFAULT instance itself.
        if (raditz.placement().minDistance() != 500
                || raditz.placement().maxDistance() != 2000
                || raditz.placement().stageClearance() != 512
                || !"spawn".equals(raditz.placement().anchor())
                || saiyans.placement().minDistance() != 190
                || !"east_city".equals(saiyans.placement().anchor())
                || StoryEvents.byId("wilderness_training").placement()
                != com.nornelio.dmzsparking.story.StoryEvent.Placement.DEFAULT) {
            problems.add("the placement of Raditz' field does not read as written, or the default is not the spawn band: "
                    + raditz.placement());
        }
        // An unknown anchor or an inverted band is refused by the loader.
        com.nornelio.dmzsparking.story.StoryEvent.Parsed badAnchor = com.nornelio.dmzsparking.story.StoryEvent.parse("x",
                com.google.gson.JsonParser.parseString(
                        "{\"kind\":\"SHARED_STAGE_PERSONAL_ENCOUNTER\",\"actorName\":\"X\",\"scope\":\"PARTY\","
                                + "\"trigger\":\"IMMEDIATE\",\"arrival\":\"crash\",\"questKey\":\"a:1\","
                                + "\"placement\":{\"anchor\":\"kame_house\"}}").getAsJsonObject());
        com.nornelio.dmzsparking.story.StoryEvent.Parsed badBand = com.nornelio.dmzsparking.story.StoryEvent.parse("x",
                com.google.gson.JsonParser.parseString(
                        "{\"kind\":\"SHARED_STAGE_PERSONAL_ENCOUNTER\",\"actorName\":\"X\",\"scope\":\"PARTY\","
                                + "\"trigger\":\"IMMEDIATE\",\"arrival\":\"crash\",\"questKey\":\"a:1\","
                                + "\"placement\":{\"minDistance\":900,\"maxDistance\":800}}").getAsJsonObject());
        // Both must be refused: an anchor name not on the known list, and minDistance 900 above
        // maxDistance 800.
        if (badAnchor.accepted() || badBand.accepted()) {
            problems.add("the loader took a placement with an unknown anchor or an inverted band");
        }

        // The departure axis runs from the origin through the centre, else past the observers' row.
        Vec3 bearing = com.nornelio.dmzsparking.story.Stages.departureAxis(
                new net.minecraft.core.BlockPos(0, 70, 0),
                new net.minecraft.core.BlockPos(300, 70, -400), null);
        // With no origin, the direction runs from the centre (0,70,0) toward the observers' spot
        // (0.5,71,-11.5), which comes out as (0,0,-1) within 1e-9.
        Vec3 lastSpot = com.nornelio.dmzsparking.story.Stages.departureAxis(
                null, new net.minecraft.core.BlockPos(0, 70, 0),
                new Vec3(0.5, 71.0, -11.5));
        // With neither origin nor observers it still falls back to (0,0,-1).
        Vec3 fromCentre = com.nornelio.dmzsparking.story.Stages.departureAxis(
                null, new net.minecraft.core.BlockPos(0, 70, 0), null);
        CompoundTag departed = new CompoundTag();
        com.nornelio.dmzsparking.story.StoryState.setDeparture(departed, "saiyan_battlefield",
                "LOCAL_DEPARTED", bearing);
        // With an origin, the bearing must match the direction of (300,0,-400) within 1e-9. The
        // departure is stored per scene, and an unset scene reads as the empty string.
        if (bearing.m_82554_(new Vec3(300, 0, -400).m_82541_()) > 1e-9
                || lastSpot.m_82554_(new Vec3(0, 0, -1)) > 1e-9
                || fromCentre.m_82554_(new Vec3(0, 0, -1)) > 1e-9
                || !"LOCAL_DEPARTED".equals(com.nornelio.dmzsparking.story.StoryState.departure(
                departed, "saiyan_battlefield"))
                || !com.nornelio.dmzsparking.story.StoryState.departure(departed, "vegeta_duel").isEmpty()) {
            problems.add("the local departure drifts: the axis must run from the origin through the centre (else past the observers' row), and the player's record must keep LOCAL_DEPARTED per scene");
        }

        // Gizard Wasteland's profile has three tiers: rocky, sharp ground, the badlands.
        if (StageSearch.gizardTierOf("dragonminez:rocky") != 1
                || StageSearch.gizardTierOf("minecraft:stony_peaks") != 2
                || StageSearch.gizardTierOf("minecraft:windswept_gravelly_hills") != 2
                || StageSearch.gizardTierOf("minecraft:windswept_hills") != 2
                || StageSearch.gizardTierOf("minecraft:eroded_badlands") != 3
                || StageSearch.gizardTierOf("minecraft:plains") != 0
                || StageSearch.gizardTierOf("minecraft:snowy_slopes") != 0
                || StageSearch.gizardTierOf("minecraft:stony_shore") != 0
                || StageSearch.gizardTierOf("minecraft:savanna_plateau") != 0
                || !com.nornelio.dmzsparking.story.StoryEvent.SceneSpec.BIOMES.contains("gizard_rugged_wasteland")) {
            // Tier 0 means the biome does not count. Near matches such as stony_shore,
            // snowy_slopes and savanna_plateau must stay 0.
            problems.add("Gizard Wasteland's profile drifts: DragonMineZ' rocky must be tier 1, stony peaks / windswept (gravelly) hills tier 2, the badlands tier 3, plains, snow, shores and plateaus none");
        }

        // The offsets walk outward: nearer always precedes farther.
        int[][] waiting = com.nornelio.dmzsparking.story.WaitingActor.reachOffsets(8);
        // 197 is the number of integer points (x, z) with x² + z² ≤ 64, so radius 8 yields every
        // cell of the disc exactly once, starting at (0,0).
        boolean byRing = waiting.length == 197 && waiting[0][0] == 0 && waiting[0][1] == 0;
        for (int i = 1; byRing && i < waiting.length; i++) {
            int r0 = waiting[i - 1][0] * waiting[i - 1][0] + waiting[i - 1][1] * waiting[i - 1][1];
            int r1 = waiting[i][0] * waiting[i][0] + waiting[i][1] * waiting[i][1];
            // The flag also gates the loop, so the walk stops at the first pair that shrinks or
            // leaves the disc.
            byRing = r0 <= r1 && r1 <= 8 * 8;
        }
        if (!byRing) {
            problems.add("the open-spot search does not walk outward from the plan: "
                    + waiting.length + " offsets");
        }
        // The open spot is sized to the figure's and the profile's own proportions.
        if (com.nornelio.dmzsparking.story.WaitingActor.Stand.footprintRadius(0.6) != 0
                || com.nornelio.dmzsparking.story.WaitingActor.Stand.footprintRadius(1.4) != 0
                || com.nornelio.dmzsparking.story.WaitingActor.Stand.footprintRadius(2.5) != 1
                || com.nornelio.dmzsparking.story.WaitingActor.Stand.footprintRadius(4.0) != 2
                || com.nornelio.dmzsparking.story.WaitingActor.Stand.headroom(1.8) != 3
                || com.nornelio.dmzsparking.story.WaitingActor.Stand.headroom(4.5) != 5
                || !com.nornelio.dmzsparking.story.StoryEvent.SceneSpec.NONE.openSky()
                || !com.nornelio.dmzsparking.story.StoryEvent.SceneSpec.OUTDOOR_PROFILES.contains("rugged")
                || !com.nornelio.dmzsparking.story.StoryEvent.SceneSpec.OUTDOOR_PROFILES.contains("open")) {
            // Expected sizes: widths 0.6 and 1.4 give radius 0, 2.5 gives 1, and 4.0 gives 2, a
            // 5x5 footprint. Heights 1.8 and 4.5 need 3 and 5 free blocks.
            problems.add("the spot check does not size itself to the figure or the profile: a 4-wide, 4.5-tall figure needs a 5x5 footprint and 5 free blocks, and the Saiyan scenes are outdoors");
        }

        // Every sample of the band search has an index; the saved cursor resumes at it.
        BlockPos homeC = new BlockPos(287, 0, -688);
        // For a band of 800 to 6000 the whole walk must hold between 40000 and 60000 samples.
        // sampleAt(total) is past the end and returns null.
        long total = com.nornelio.dmzsparking.story.StageSearch.totalSamples(800, 6000);
        com.nornelio.dmzsparking.story.StageSearch.Sample first =
                com.nornelio.dmzsparking.story.StageSearch.sampleAt(800, 6000, 0);
        com.nornelio.dmzsparking.story.StageSearch.Sample ofBand1 =
                com.nornelio.dmzsparking.story.StageSearch.sampleAt(800, 6000, 6000);
        com.nornelio.dmzsparking.story.StageSearch.Sample last =
                com.nornelio.dmzsparking.story.StageSearch.sampleAt(800, 6000, total - 1);
        // Band maxima that bandMaxes must give for a placement of 800 to 2000.
        int[] plannedBands = {2000, 3000, 4500, 6000};
        // The second band begins outside the first.
        long seam = 0;
        // Scans for the first sample beyond 2000; that sample must lie at exactly 2048, and bandOf
        // puts 2000 in band 1 and 2048 in band 2.
        while (com.nornelio.dmzsparking.story.StageSearch.sampleAt(800, 6000, seam).dist() <= 2000) {
            seam += 1;
        }
        com.nornelio.dmzsparking.story.StageSearch.Cursor resumed =
                com.nornelio.dmzsparking.story.StageSearch.Cursor.START.withNext(4766);
        com.nornelio.dmzsparking.story.StageSearch.Cursor reloaded =
                com.nornelio.dmzsparking.story.StageSearch.Cursor.load(resumed.save());
        // A tag with another version is not resumed: the walk starts over.
        CompoundTag legacy = resumed.save();
        // Only version 2 is changed, and load must then return a cursor at 0 instead of 4766.
        legacy.m_128405_("version", 2);
        // Two packets never share a spot.
        boolean salted = true;
        long probe = 0;
        // Every 97th index of the first 6000 is compared with the same index 6000 later; none may
        // give the same point.
        while (probe < 6000 && salted) {
            salted = !com.nornelio.dmzsparking.story.StageSearch.samplePoint(homeC, 42, 800, 6000, probe)
                    .equals(com.nornelio.dmzsparking.story.StageSearch.samplePoint(
                    homeC, 42, 800, 6000, probe + 6000));
            probe += 97;
        }
        // The same seed and index give the same point, while seeds 42 and 43 differ. An exhausted
        // cursor must not continue, and a reloaded live one must.
        if (first == null || first.dist() != 800 || ofBand1 == null || ofBand1.dist() <= first.dist()
                || last == null || com.nornelio.dmzsparking.story.StageSearch.sampleAt(800, 6000, total) != null
                || total < 40000 || total > 60000
                || !salted
                || !com.nornelio.dmzsparking.story.StageSearch.samplePoint(homeC, 42, 800, 6000, 1234)
                    .equals(com.nornelio.dmzsparking.story.StageSearch.samplePoint(homeC, 42, 800, 6000, 1234))
                || com.nornelio.dmzsparking.story.StageSearch.samplePoint(homeC, 42, 800, 6000, 1234)
                    .equals(com.nornelio.dmzsparking.story.StageSearch.samplePoint(homeC, 43, 800, 6000, 1234))
                || reloaded.next() != 4766
                || com.nornelio.dmzsparking.story.StageSearch.Cursor.load(legacy).next() != 0
                // A measured distance lands on exactly one planned band.
                || com.nornelio.dmzsparking.story.StageSearch.bandOf(2000, plannedBands) != 1
                || com.nornelio.dmzsparking.story.StageSearch.bandOf(2048, plannedBands) != 2
                || com.nornelio.dmzsparking.story.StageSearch.sampleAt(800, 6000, seam).dist() != 2048
                // An exhausted search must not be started again.
                || com.nornelio.dmzsparking.story.StageSearch.Cursor.START.exhaust().mayContinue()
                || !reloaded.mayContinue()
                || !java.util.Arrays.equals(
                com.nornelio.dmzsparking.story.Stages.bandMaxes(
                    new com.nornelio.dmzsparking.story.StoryEvent.Placement("x", 800, 2000, 512)),
                plannedBands)) {
            problems.add("the search cursor drifts: packets must be disjoint and resume at the saved index, the same seed and index must give the same spot, the second band must begin outside the first, and an exhausted search must not begin again");
        }
        // An empty string means every fallback held; any text is reported as it stands.
        String fallbacks = com.nornelio.dmzsparking.story.StageSearch.fallbackProbe();
        if (!fallbacks.isEmpty()) problems.add("the band's fallbacks: " + fallbacks);

        // The number of angles sampled grows with the ring.
        if (com.nornelio.dmzsparking.story.StageSearch.anglesOn(200) != 26
                || com.nornelio.dmzsparking.story.StageSearch.anglesOn(1200) != 157
                || com.nornelio.dmzsparking.story.StageSearch.anglesOn(50) != 16) {
            // Expected counts: 26 angles on a 200 ring and 157 on a 1200 ring; a 50 ring still
            // gets 16.
            problems.add("the site search samples rings too coarsely: "
                    + com.nornelio.dmzsparking.story.StageSearch.anglesOn(1200) + " on 1200");
        }

        // The seed is deterministic per world, stage and attempt.
        if (com.nornelio.dmzsparking.story.StageSearch.seedFor(42L, "raditz_arrives", 0)
                    != com.nornelio.dmzsparking.story.StageSearch.seedFor(42L, "raditz_arrives", 0)
                || com.nornelio.dmzsparking.story.StageSearch.seedFor(42L, "raditz_arrives", 0)
                    == com.nornelio.dmzsparking.story.StageSearch.seedFor(42L, "raditz_arrives", 1)
                || com.nornelio.dmzsparking.story.StageSearch.seedFor(42L, "raditz_arrives", 0)
                    == com.nornelio.dmzsparking.story.StageSearch.seedFor(42L, "saiyans_arrive", 0)
                || com.nornelio.dmzsparking.story.StageSearch.seedFor(42L, "raditz_arrives", 0)
                    == com.nornelio.dmzsparking.story.StageSearch.seedFor(43L, "raditz_arrives", 0)) {
            // Changing only the attempt, the stage id, or the world seed must change the seed;
            // equal inputs must give equal seeds.
            problems.add("the site search is not deterministic per world, stage and attempt");
        }

        // Death carries the story records whole to the new body, and nothing else.
        CompoundTag beforeDeath = new CompoundTag();
        CompoundTag oldStory = new CompoundTag();
        com.nornelio.dmzsparking.galaxy.PrologueState.waitForContent(oldStory, "saiyan", "vegeta");
        com.nornelio.dmzsparking.galaxy.PrologueState.resolve(oldStory, "raditz_resolved");
        beforeDeath.m_128365_("dmzsparking_prologue", oldStory);
        CompoundTag storyRoot = new CompoundTag();
        storyRoot.m_128359_("quest", "saiyan_saga:1");
        beforeDeath.m_128365_("dmzsparking_story", storyRoot);
        beforeDeath.m_128405_("dmzsparking_rueck_x", 5);   // a key that must not be carried
        CompoundTag afterDeath = new CompoundTag();
        // carry returns how many records it moved: 2 here and 0 for an empty tag. The prologue
        // stage, the resolved set and the quest must arrive intact.
        if (com.nornelio.dmzsparking.galaxy.RecordClone.carry(beforeDeath, afterDeath) != 2
                || com.nornelio.dmzsparking.galaxy.PrologueState.stage(
                afterDeath.m_128469_("dmzsparking_prologue"))
                != com.nornelio.dmzsparking.galaxy.PrologueState.Stage.WAITING_FOR_CONTENT
                || !com.nornelio.dmzsparking.galaxy.PrologueState.resolved(
                afterDeath.m_128469_("dmzsparking_prologue")).contains("raditz_resolved")
                || !"saiyan_saga:1".equals(afterDeath.m_128469_("dmzsparking_story").m_128461_("quest"))
                || afterDeath.m_128441_("dmzsparking_rueck_x")
                || com.nornelio.dmzsparking.galaxy.RecordClone.carry(new CompoundTag(), new CompoundTag()) != 0) {
            problems.add("death did not carry the story records whole to the new body, or carried what it must not");
        }

        // No ambient candidate stands inside the player's view cone.
        Vec3 facing = new Vec3(0, 0, 1);
        // Facing +z: straight ahead at 60 and 20 to the side at 60 are inside the cone. Behind,
        // square to the side, and (60,0,10) are outside.
        if (com.nornelio.dmzsparking.story.AmbientSite.outsideCone(facing, new Vec3(0, 0, 60))
                || com.nornelio.dmzsparking.story.AmbientSite.outsideCone(facing, new Vec3(20, 0, 60))
                || !com.nornelio.dmzsparking.story.AmbientSite.outsideCone(facing, new Vec3(0, 0, -60))
                || !com.nornelio.dmzsparking.story.AmbientSite.outsideCone(facing, new Vec3(60, 0, 0))
                || !com.nornelio.dmzsparking.story.AmbientSite.outsideCone(facing, new Vec3(60, 0, 10))) {
            problems.add("the ambient cone lets a spot in front of the player through, or refuses one behind");
        }
        // Every candidate must lie outside the cone at 48 to 80 blocks, with 0.01 slack, and the
        // first must be behind the player (z < 0).
        java.util.List<Vec3> candidates = com.nornelio.dmzsparking.story.AmbientSite.candidateOffsets(facing, 7);
        boolean allBehind = !candidates.isEmpty();
        boolean voiceFirst = !candidates.isEmpty() && candidates.get(0).f_82481_ < 0;
        for (Vec3 spot : candidates) {
            double reach = Math.sqrt(spot.f_82479_ * spot.f_82479_ + spot.f_82481_ * spot.f_82481_);
            if (!com.nornelio.dmzsparking.story.AmbientSite.outsideCone(facing, spot)
                    || reach < 47.99 || reach > 80.01) {
                allBehind = false;
            }
        }
        if (!allBehind || !voiceFirst) {
            problems.add("the ambient candidates are not all outside the cone within 48-80 blocks, or do not begin behind the player");
        }

        // The capsule flight: records read back whole, one route both ways, and the clocks hold.
        com.nornelio.dmzsparking.travel.Journey ride = new com.nornelio.dmzsparking.travel.Journey(
                java.util.UUID.fromString("00000000-0000-0000-0000-000000000042"),
                new com.nornelio.dmzsparking.travel.Journey.Place(
                        net.minecraft.resources.ResourceLocation.m_135820_("minecraft:overworld"),
                        new Vec3(10.5, 70.0, -3.5)),
                new com.nornelio.dmzsparking.travel.Journey.Place(
                        net.minecraft.resources.ResourceLocation.m_135820_("dragonminez:namek"),
                        new Vec3(12.5, 81.0, -2.5)),
                com.nornelio.dmzsparking.travel.Journey.Phase.DESCENT,
                new com.nornelio.dmzsparking.travel.Journey.Vehicle("dragonminez:spacepod",
                        java.util.UUID.fromString("00000000-0000-0000-0000-000000000043")),
                1234L);
        // A free flight rides nothing.
        com.nornelio.dmzsparking.travel.Journey glide = new com.nornelio.dmzsparking.travel.Journey(
                ride.traveller(), ride.origin(), ride.destination(),
                com.nornelio.dmzsparking.travel.Journey.Phase.ASCENT, null, 99L);
        com.nornelio.dmzsparking.travel.Journey back = com.nornelio.dmzsparking.travel.Journey.load(ride.save());
        com.nornelio.dmzsparking.travel.Journey gliding = com.nornelio.dmzsparking.travel.Journey.load(glide.save());
        // An unknown phase name must load as ARRIVING.
        CompoundTag foreign = ride.save();
        foreign.m_128359_("phase", "CRUISE_IN_HYPERSPACE");
        // A flight without its destination is unreadable.
        CompoundTag headless = ride.save();
        // Without a destination, load returns null.
        headless.m_128473_("destination");
        com.nornelio.dmzsparking.travel.Journey planned = ride.withPlan(
                new com.nornelio.dmzsparking.travel.Journey.Plan("NAMEK", ride.destination(), true,
                        ride.origin(),
                        new com.nornelio.dmzsparking.travel.Journey.Move(ride.origin(), ride.destination()),
                        new Vec3(100.5, 40.0, -7.0)));
        com.nornelio.dmzsparking.travel.Journey plannedBack =
                com.nornelio.dmzsparking.travel.Journey.load(planned.save());
        // A plan with an empty name and no target must round-trip and read as free.
        com.nornelio.dmzsparking.travel.Journey freePlan = ride.withPlan(
                new com.nornelio.dmzsparking.travel.Journey.Plan("", null, false, ride.origin(), null, null));
        // reseatForClient passes only when both flags are true and both tick counts reach 40 (two
        // seconds); 10 in either count refuses. takesOver holds only between the overworld and
        // namek, in either direction. Ascent rises from 0 to 60 over 80 ticks and stays below 30
        // at the midpoint, so it is not linear; descent mirrors it. Both clamp outside 0 to 80.
        // elapsed and sinceStart count across the int boundary: MAX_VALUE + 6 minus MAX_VALUE - 1
        // is 7. sinceStart never goes below 0. heightAt adds the 60 to a base of 70 to give 130.
        if (!ride.equals(back)
                || !glide.equals(gliding) || gliding.vehicle() != null
                || !planned.equals(plannedBack) || back.plan() != null
                || !freePlan.equals(com.nornelio.dmzsparking.travel.Journey.load(freePlan.save()))
                || !com.nornelio.dmzsparking.travel.Journey.load(freePlan.save()).plan().free()
                || com.nornelio.dmzsparking.travel.Journey.load(foreign).phase()
                        != com.nornelio.dmzsparking.travel.Journey.Phase.ARRIVING
                || com.nornelio.dmzsparking.travel.Journey.load(headless) != null
                || com.nornelio.dmzsparking.travel.PodTakeover.reseatForClient(true, false, 100L, 100L)
                || com.nornelio.dmzsparking.travel.PodTakeover.reseatForClient(false, true, 100L, 100L)
                || com.nornelio.dmzsparking.travel.PodTakeover.reseatForClient(true, true, 10L, 100L)
                || com.nornelio.dmzsparking.travel.PodTakeover.reseatForClient(true, true, 100L, 10L)
                || !com.nornelio.dmzsparking.travel.PodTakeover.reseatForClient(true, true, 40L, 40L)
                || !com.nornelio.dmzsparking.travel.PodTakeover.takesOver("minecraft:overworld", "dragonminez:namek")
                || !com.nornelio.dmzsparking.travel.PodTakeover.takesOver("dragonminez:namek", "minecraft:overworld")
                || com.nornelio.dmzsparking.travel.PodTakeover.takesOver(
                        "minecraft:overworld", "dragonminez:otherworld")
                || com.nornelio.dmzsparking.travel.PodTakeover.takesOver(
                        "minecraft:overworld", "dmzsparking:beerus_planet")
                || com.nornelio.dmzsparking.travel.PodTakeover.takesOver(
                        "dragonminez:namek", "dragonminez:namek")
                || com.nornelio.dmzsparking.travel.PodTakeover.ascentHeight(0) != 0.0
                || com.nornelio.dmzsparking.travel.PodTakeover.ascentHeight(80) != 60.0
                || com.nornelio.dmzsparking.travel.PodTakeover.ascentHeight(40) >= 30.0
                || com.nornelio.dmzsparking.travel.PodTakeover.ascentHeight(500) != 60.0
                || com.nornelio.dmzsparking.travel.PodTakeover.descentHeight(0) != 60.0
                || com.nornelio.dmzsparking.travel.PodTakeover.descentHeight(80) != 0.0
                || com.nornelio.dmzsparking.travel.PodTakeover.descentHeight(40) >= 30.0
                || com.nornelio.dmzsparking.travel.PodTakeover.descentHeight(-5) != 60.0
                || com.nornelio.dmzsparking.travel.TravelPod.elapsed(1000, 990) != 10
                || com.nornelio.dmzsparking.travel.TravelPod.elapsed(Integer.MAX_VALUE + 6L, Integer.MAX_VALUE - 1) != 7
                // The raw clock never goes negative and carries across the int wrap.
                || com.nornelio.dmzsparking.travel.TravelPod.sinceStart(1000, 990) != 10
                || com.nornelio.dmzsparking.travel.TravelPod.sinceStart(990, 1000) != 0
                || com.nornelio.dmzsparking.travel.TravelPod.sinceStart(Integer.MAX_VALUE + 6L, Integer.MAX_VALUE - 1) != 7
                || com.nornelio.dmzsparking.travel.TravelPod.sinceStart(Integer.MAX_VALUE - 1, 3) != 0
                || com.nornelio.dmzsparking.travel.TravelPod.heightAt(
                        com.nornelio.dmzsparking.travel.TravelPod.Flight.ASCENT, 70.0, 80) != 130.0
                || com.nornelio.dmzsparking.travel.TravelPod.heightAt(
                        com.nornelio.dmzsparking.travel.TravelPod.Flight.DESCENT, 70.0, 0)
                        != 130.0
                || com.nornelio.dmzsparking.travel.TravelPod.heightAt(
                        com.nornelio.dmzsparking.travel.TravelPod.Flight.DESCENT, 70.0, 200)
                        != 70.0) {
            problems.add("the capsule test's rules do not hold: one route both ways and no other, a journey read back whole with and without a vehicle and with and without the free flight's plan, an unknown phase ending at the destination, rise and fall within their bounds, a client's clock never counting the long way round when it hears of a course late, a client that lost its body given a new one only in flight, while the server has him riding, and not twice in two seconds");
        }

        if (!travelGuardHolds()) {
            problems.add("the travel guard's rules do not hold: a move before a handover's answer held whatever its size, a move of 64 taken and of 64.1 refused, the 522 of the report refused and a hand step never, a course's drift kept at a handover and a wrong place not, a client's course clock bent toward the server's by a tick in ten at most and back within its slack");
        }

        // Wilderness Training is the player's to start; its hint is said once.
        StoryEvent saga = StoryEvents.forQuest("saiyan_saga:3");
        StoryEvent raditzQuest = StoryEvents.forQuest("saiyan_saga:1");
        CompoundTag told = new CompoundTag();
        boolean toldBefore = StoryState.hinted(told, "saiyan_saga:3");
        StoryState.markHinted(told, "saiyan_saga:3");
        // Only saiyan_saga:3 is the player's to start; empty and null keys are not.
        // refusesManualStart refuses only a mandatory saga's quest that is not ambient. The hint
        // flag is false before markHinted, true after it, and set per quest key.
        if (saga == null
                || !com.nornelio.dmzsparking.story.ManualStart.playersToStart("saiyan_saga:3")
                || com.nornelio.dmzsparking.story.ManualStart.playersToStart("saiyan_saga:1")
                || com.nornelio.dmzsparking.story.ManualStart.playersToStart("")
                || com.nornelio.dmzsparking.story.ManualStart.playersToStart(null)
                || com.nornelio.dmzsparking.story.StoryController.refusesManualStart(
                com.nornelio.dmzsparking.story.SagaOrder.isMandatory("saiyan_saga"), saga.ambient())
                || raditzQuest == null
                || !com.nornelio.dmzsparking.story.StoryController.refusesManualStart(
                com.nornelio.dmzsparking.story.SagaOrder.isMandatory("saiyan_saga"), raditzQuest.ambient())
                || !com.nornelio.dmzsparking.story.StoryController.refusesManualStart(true, false)
                || com.nornelio.dmzsparking.story.StoryController.refusesManualStart(false, false)
                || toldBefore
                || !StoryState.hinted(told.m_6426_(), "saiyan_saga:3")
                || StoryState.hinted(told, "saiyan_saga:4")) {
            problems.add("Wilderness Training is not the player's to start with DragonMineZ' button, another mandatory quest is, or its line is not said once");
        }

        CompoundTag leFinished = new CompoundTag();
        com.nornelio.dmzsparking.galaxy.PrologueState.waitForContent(leFinished, "saiyan", "vegeta");
        com.nornelio.dmzsparking.galaxy.PrologueState.resolve(leFinished, "something_else");
        // A record with a race and a finished wait, but no prologue-done mark; it carries one
        // unrelated resolved entry and one staged quest.
        com.nornelio.dmzsparking.story.StoryState.markStaged(leFinished, "other:1");
        // The legacy repair finishes the prologue only, and a repaired record is left alone.
        if (com.nornelio.dmzsparking.galaxy.PrologueState.repairLegacy(leFinished, "saiyan")
                    != com.nornelio.dmzsparking.galaxy.PrologueState.Repair.REPAIRED
                || !com.nornelio.dmzsparking.galaxy.PrologueState.done(leFinished)
                || com.nornelio.dmzsparking.galaxy.PrologueState.stage(leFinished)
                    != com.nornelio.dmzsparking.galaxy.PrologueState.Stage.LEGACY
                || !com.nornelio.dmzsparking.galaxy.PrologueState.arrived(leFinished)
                || !"born_here".equals(
                com.nornelio.dmzsparking.galaxy.PrologueState.arrivalKind(leFinished))
                || com.nornelio.dmzsparking.story.Era.stored(leFinished)
                // every other line of the record is what the old one kept
                || com.nornelio.dmzsparking.galaxy.PrologueState.resolved(leFinished).size() != 1
                || PrologueState.staged(leFinished).size() != 1
                || com.nornelio.dmzsparking.galaxy.PrologueState.resolved(leFinished)
                    .contains("raditz_resolved")
                // the repair may run again, it has nothing left to do
                || com.nornelio.dmzsparking.galaxy.PrologueState.repairLegacy(leFinished, "saiyan")
                    != com.nornelio.dmzsparking.galaxy.PrologueState.Repair.ALREADY_DONE
                || com.nornelio.dmzsparking.galaxy.PrologueState.repairLegacy(
                new CompoundTag(), "") != com.nornelio.dmzsparking.galaxy.PrologueState.Repair.NO_RACE) {
            // Repair finishes the prologue as LEGACY with arrival kind born_here and no stored
            // era. It leaves the one resolved and one staged entry as they were and adds no
            // raditz_resolved. A second run answers ALREADY_DONE, and an empty tag with an empty
            // race answers NO_RACE.
            problems.add("the legacy repair moved more than the prologue, or touched a finished record");
        }
    }
}
