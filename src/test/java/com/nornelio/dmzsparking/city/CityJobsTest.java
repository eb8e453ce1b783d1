package com.nornelio.dmzsparking.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.origin.StructureSite;
import com.nornelio.dmzsparking.story.Encounters;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The four towns of the overworld: built out with their land laid round them, then lived in and driven through. */
class CityJobsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        // The operator switches the traffic on in the city options before the start.
        Files.createDirectories(dir.resolve("config/dmzsparking"));
        Files.writeString(dir.resolve("config/dmzsparking/cities.toml"), "[cities]\n\ttraffic = true\n");
        host = ExampleHost.start(dir);
        host.run("op");
        // The build-out keeps to its budget of milliseconds a tick, so it takes as many ticks as the machine needs.
        for (int i = 0; i < 20 && !host.output().contains("[City] satan_city: built out"); i++) host.run("tick 500");
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    private static BoundingBox box(Cities.Town town) {
        return StructureSite.start(Level.f_46428_, town.key()).m_73601_();
    }

    /** The West City corner plus a plan position, as Dev's /tp line. */
    private static String tpWest(int x, int z) {
        BoundingBox b = box(Cities.WEST_CITY);
        return "/tp " + (b.m_162395_() + x) + " 63 " + (b.m_162398_() + z);
    }

    @Test
    void everyTownIsBuiltOutWithItsTilesInTheWorld() {
        for (Cities.Town town : Cities.ALL) {
            assertTrue(host.output().contains("[City] " + town.dir() + ": built out - "), town.dir() + "\n" + host.output());
        }
        ServerLevel level = host.server().m_129783_();
        BoundingBox b = box(Cities.SATAN_CITY);
        // The tile's stone floor, the natural ground cleared over it.
        assertEquals(Blocks.f_50069_, level.m_8055_(new BlockPos(b.m_162395_() + 5, b.m_162396_() + 4, b.m_162398_() + 5)).m_60734_());
        assertEquals(Blocks.f_50016_, level.m_8055_(new BlockPos(b.m_162395_() + 5, b.m_162396_() + 5, b.m_162398_() + 5)).m_60734_());
    }

    @Test
    void theLandRoundATownIsLaidDownToItsFloor() {
        ServerLevel level = host.server().m_129783_();
        BoundingBox b = box(Cities.CENTRAL_CITY);
        int floor = b.m_162396_() + 4;
        // One block out of the town the ground stands at the town's floor; far out it is untouched.
        assertEquals(Blocks.f_50016_, level.m_8055_(new BlockPos(b.m_162399_() + 1, floor + 1, b.m_162398_() + 40)).m_60734_());
        assertEquals(Blocks.f_50069_, level.m_8055_(new BlockPos(b.m_162399_() + 1, floor, b.m_162398_() + 40)).m_60734_());
        assertEquals(Blocks.f_50069_, level.m_8055_(new BlockPos(b.m_162399_() + 200, floor + 1, b.m_162398_() + 40)).m_60734_());
    }

    @Test
    void capsuleCorporationGetsItsFigures() {
        String ran = host.run(tpWest(420, 264)) + host.run("tick 200");
        for (String who : new String[] {"dr_brief set at", "mrs_brief set at", "dragonminez:saga_kid_trunks set at",
                "dragonminez:cc576 set at", "minecraft:cat set at", "minecraft:wolf set at"}) {
            assertTrue(host.output().contains("[City] west_city_tiles: " + who), who + "\n" + ran);
        }
    }

    @Test
    void aTownIsSettledFromItsPlanAndItsPeopleAreSetDown() {
        String ran = host.run(tpWest(24, 8)) + host.run("tick 400");
        assertTrue(host.output().contains("[City] west_city_tiles at [-26, 93] (corner "), ran);
        assertTrue(host.output().contains("settled 2 of 2 planned from the plan"), ran);
        assertTrue(host.output().contains("[Living] ort_zentralstadt_m26_p93_01 set down at"), ran);
    }

    @Test
    void carsDriveTheStreetsOfATownOnceTheOperatorAllowsThem() {
        String ran = host.run(tpWest(24, 20)) + host.run("tick 200");
        assertTrue(host.output().contains("[City] traffic: first car at"), ran);
        assertTrue(host.output().contains("on its lane true"), ran);
    }

    @Test
    void storyPlacesInATownLieInItsTiles() {
        ServerLevel level = host.server().m_129783_();
        // The lawn of Capsule Corporation, as Bulma's guests and the canon cast look it up.
        Vec3 lawn = Encounters.template(Level.f_46428_, Encounters.WEST_CITY, "dmzsparking:west_city",
                new Vec3(417.5, 7, 269.5), "the lawn of Capsule Corporation", false).spot(level, host.player());
        assertNotNull(lawn, "no West City piece found");
        BoundingBox b = box(Cities.WEST_CITY);
        assertEquals(new Vec3(b.m_162395_() + 417.5, b.m_162396_() + 7, b.m_162398_() + 269.5), lawn);
        assertTrue(b.m_71051_(BlockPos.m_274446_(lawn)), lawn + " outside " + b);
        // The places stand on their town's floor: the lawn, and the wrecked street of Satan City (GT 10 and 11).
        Vec3 street = Encounters.template(Level.f_46428_, Encounters.SATAN_CITY, "dmzsparking:satan_city",
                new Vec3(128.5, 5, 272.5), "the wrecked street of Satan City", false).spot(level, host.player());
        for (Vec3 place : new Vec3[] {lawn, street}) {
            assertEquals(Blocks.f_50069_, level.m_8055_(BlockPos.m_274446_(place).m_7495_()).m_60734_(), place + " stands in the air");
            assertEquals(Blocks.f_50016_, level.m_8055_(BlockPos.m_274446_(place)).m_60734_(), place + " stands in the floor");
        }
    }
}
