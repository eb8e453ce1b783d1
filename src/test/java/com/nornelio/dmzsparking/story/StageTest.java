/*
 * Builds stages with the crash, arrival and scene factories and checks what each lays out:
 * craters, artifacts on crater floors, and actor spawns. Each stage is then saved and loaded back.
 * Stages are only compared through their accessors, so load has to rebuild every field the
 * assertions read. The scene helper at the end serves both tests.
 */
package com.nornelio.dmzsparking.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The sites of story events: what each kind lays out, and that galaxy.dat gives it back. */
class StageTest {
    /**
     * Shared dimension key; the range checks compare it, so a point in any other dimension is out
     * of range.
     */
    private static final ResourceLocation OVERWORLD = new ResourceLocation("minecraft", "overworld");

    @Test
    void factoriesLayOutCratersArtifactsAndSpawns() {
        // A crash: one bowl of the default radius, the meteor on its floor, the waiting one south on the rim.
        BlockPos c = new BlockPos(640, 70, -320);
        Stage crash = Stage.crash("raditz_arrives", OVERWORLD, c, 48, 128, new CrashSite.Fit(70.0, 0.10, -0.05, 4.0, 1.0, 37));
        assertEquals(List.of(c), crash.craters());
        // The meteor rests one block above the bowl's lowest block: with centre y 70 and depth d,
        // it sits at 70 - d + 1.
        assertEquals(List.of(new BlockPos(640, 70 - CrashSite.depthFor(CrashSite.RADIUS) + 1, -320)), crash.artifacts());
        assertEquals(CrashSite.RADIUS, crash.craterRadius());
        assertEquals(1, crash.actorSpawns().size());
        Stage.ActorSpawn waiting = crash.firstSpawn();
        assertEquals("", waiting.actor());
        // Z grows to the south, so a spot south of the rim has a z beyond the centre's z plus the
        // radius.
        assertTrue(waiting.pos().f_82481_ > c.m_123343_() + CrashSite.RADIUS, "the waiting one is not south on the rim: " + waiting);
        // Yaw 180 and -180 face the same way, so only the size is checked.
        assertEquals(180.0, Math.abs(waiting.yaw()), 1e-3, "the waiting one does not look north into the bowl");
        assertFalse(crash.arrival());

        // An arrival: a pod on the floor of each of its two craters, nobody waiting.
        Stage arrival = Stage.arrival("saiyans_arrive", OVERWORLD, new BlockPos(100, 70, 100), new BlockPos(130, 71, 100), 12, 48, 128);
        assertTrue(arrival.arrival());
        assertEquals(List.of(new BlockPos(100, 70, 100), new BlockPos(130, 71, 100)), arrival.craters());
        // With radius 12 the test expects depth 7: 70 - 7 + 1 = 64 and 71 - 7 + 1 = 65, so each
        // pod keeps its own crater's height.
        assertEquals(List.of(new BlockPos(100, 70 - 7 + 1, 100), new BlockPos(130, 71 - 7 + 1, 100)), arrival.artifacts());
        assertTrue(arrival.actorSpawns().isEmpty());

        // A scene: nothing dug, the cast in a row 9 apart inside the disc, first one to a combat point.
        Stage scene = scene(null);
        assertTrue(scene.artifacts().isEmpty());
        assertEquals(List.of(new BlockPos(0, 70, 0)), scene.craters());
        assertEquals("Nappa", scene.firstSpawn().actor());
        Stage.ActorSpawn vegeta = scene.spawnOf("vegeta");
        assertNotNull(vegeta);
        assertEquals(9.0, vegeta.pos().m_82554_(scene.firstSpawn().pos()), 1e-9);
        for (Stage.ActorSpawn s : scene.actorSpawns()) {
            // The disc is measured from the middle of the centre block (0.5, 0.5), with the
            // scene's radius 14.
            assertTrue(Math.hypot(s.pos().f_82479_ - 0.5, s.pos().f_82481_ - 0.5) <= 14, s.actor() + " stands outside the disc");
        }
        Vec3 point = new Vec3(3.5, 71.0, -2.5);
        // Only the first spawn moves to the point; the check on Vegeta below shows the others stay
        // where they were.
        Stage pointed = scene.withCombatPoint(point);
        assertEquals(point, pointed.firstSpawn().pos());
        assertEquals("Nappa", pointed.firstSpawn().actor());
        // spawnOf was called with "vegeta" above and "Vegeta" here, so the test relies on the
        // lookup finding him either way.
        assertEquals(vegeta.pos(), pointed.spawnOf("Vegeta").pos(), "the others must keep their spots");
    }

    @Test
    void recordsLoadBackAsSaved() {
        BlockPos c = new BlockPos(640, 70, -320);
        // Saves a freshly built crash and loads it back under the same event id.
        Stage crash = Stage.load("raditz_arrives",
                Stage.crash("raditz_arrives", OVERWORLD, c, 48, 128, new CrashSite.Fit(70.0, 0.10, -0.05, 4.0, 1.0, 37)).save());
        assertNotNull(crash);
        assertEquals(c, crash.center());
        assertEquals(1, crash.artifacts().size());
        assertEquals(1, crash.actorSpawns().size());
        assertFalse(crash.arrival());
        assertEquals(0.10, crash.slopeX(), 1e-9);
        assertEquals(-0.05, crash.slopeZ(), 1e-9);
        assertEquals(CrashSite.ALGORITHM, crash.algorithm());
        // Ranges: 40 east is noticed, 60 east only fought over, another dimension never counts.
        assertTrue(crash.inDetectRange(OVERWORLD, new Vec3(680, 70, -320)));
        // 60 east lies past the first range handed to Stage.crash (48) but inside the second
        // (128).
        assertFalse(crash.inDetectRange(OVERWORLD, new Vec3(700, 70, -320)));
        assertTrue(crash.inFightRange(OVERWORLD, new Vec3(700, 70, -320)));
        assertFalse(crash.inDetectRange(new ResourceLocation("minecraft", "the_nether"), new Vec3(640, 70, -320)));

        Stage arrival = Stage.load("saiyans_arrive",
                Stage.arrival("saiyans_arrive", OVERWORLD, new BlockPos(100, 70, 100), new BlockPos(130, 71, 100), 12, 48, 128).save());
        assertNotNull(arrival);
        assertTrue(arrival.arrival());
        assertEquals(2, arrival.craters().size());
        // Second pod: 71 - 7 + 1 = 65, the same as before saving.
        assertEquals(new BlockPos(130, 65, 100), arrival.artifacts().get(1));
        assertEquals(12, arrival.craterRadius());
        assertTrue(arrival.actorSpawns().isEmpty());

        // A combat point survives the record; a stage saved without one loads without one.
        Vec3 point = new Vec3(3.5, 71.0, -2.5);
        Stage plain = Stage.load("saiyan_battlefield", scene(null).save());
        // The same scene saved with and without a combat point, so only that field differs between
        // the two records.
        Stage pointed = Stage.load("saiyan_battlefield", scene(point).save());
        assertNotNull(plain);
        assertNull(plain.combatPoint());
        // Load keeps the actors in the order the scene listed them.
        assertEquals(List.of("Nappa", "Vegeta"), plain.actorSpawns().stream().map(Stage.ActorSpawn::actor).toList());
        assertEquals(14, plain.craterRadius());
        assertNotNull(pointed);
        assertEquals(point, pointed.combatPoint());
        assertEquals(point, pointed.firstSpawn().pos());
        assertEquals("Nappa", pointed.firstSpawn().actor());

        // A record that cannot be read gives no stage.
        assertNull(Stage.load("x", new CompoundTag()));
        CompoundTag unknownKind = scene(null).save();
        unknownKind.m_128359_("kind", "volcano");
        assertNull(Stage.load("x", unknownKind));
    }

    /**
     * Builds the two-actor battlefield scene on a 14-block disc at the origin; combatPoint may be
     * null for a stage without one.
     */
    private static Stage scene(Vec3 combatPoint) {
        return Stage.scene("saiyan_battlefield", OVERWORLD, new BlockPos(0, 70, 0), 14, 48, 128,
                List.of(new StoryEvent.SceneActor("Nappa", "dragonminez:saga_nappa", StoryEvent.ActorRole.WAITING),
                        new StoryEvent.SceneActor("Vegeta", "dragonminez:saga_vegeta", StoryEvent.ActorRole.EXECUTIONER)),
                combatPoint);
    }
}
