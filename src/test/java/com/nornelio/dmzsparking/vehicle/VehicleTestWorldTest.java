package com.nornelio.dmzsparking.vehicle;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The dev tools of ships in a test world (its name begins with "Test"). */
class VehicleTestWorldTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        System.setProperty("dmzsparking.world", "TestShips");
        try {
            host = ExampleHost.start(dir);
        } finally {
            System.clearProperty("dmzsparking.world");
        }
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    private static String vt(String c) {
        return host.run("/dmzsparking vehicle test " + c) + host.run("tick 30");
    }

    @Test
    void devShipTemplates() {
        host.run("op");
        assertTrue(vt("list").contains("[to Dev] No ships in the book."));
        assertTrue(vt("grant cube").contains("[to Dev] Capsule of cube given"));
        String placed = vt("place cube");
        assertTrue(placed.contains("[to Dev] Building cube (template, at rest) at 0, 63, 6") && placed.contains("complete at 0, 63, 6"), placed);
        host.player().m_6021_(0.5, 64, 40.5);
        assertTrue(vt("info").contains("[to Dev] No ship within 16 blocks."), "info from far away");
        host.player().m_6021_(0.5, 64, 9.5);
        assertTrue(vt("info").contains("[to Dev] cube (template): number "));
        assertTrue(vt("sit 0").contains("[to Dev] Seated on place 0."));
        assertTrue(vt("allow Dev passenger").contains("[to Dev] Dev may now ride along in cube."));
        assertTrue(vt("disallow Dev").contains("[to Dev] Dev is no longer let aboard cube."));
        assertTrue(vt("pack").contains("[to Dev] Someone aboard"), "packed with Dev aboard");
        host.player().m_8127_();
        assertTrue(vt("remove").contains("[to Dev] Removed cube (and its book entry)."));
        for (int x = -20; x <= 20; x++) for (int z = -20; z <= 20; z++)
            host.player().m_284548_().m_7731_(new net.minecraft.core.BlockPos(x, 63, z), net.minecraft.world.level.block.Blocks.STONE.m_49966_(), 2);
        host.player().m_6021_(0.5, 64, 0.5);
        String round = host.run("/dmzsparking vehicle test place bardock_leek");
        assertTrue(round.contains("[to Dev] Set bardock_leek (template, at rest)"), round);
        RoundShipEntity ship = host.player().m_284548_()
                .m_45976_(RoundShipEntity.class, host.player().m_20191_().m_82400_(20)).get(0);
        host.player().m_6021_(ship.m_20185_(), 64, ship.m_20189_() + 3);
        int from = host.output().length();
        ship.m_6096_(host.player(), net.minecraft.world.InteractionHand.MAIN_HAND);
        host.run("tick 25");
        // The hatch opens (20 ticks without a hatch group in the spec), then Dev sits at the helm.
        String boarded = host.output().substring(from);
        assertTrue(boarded.contains("Dev boards bardock_leek") && boarded.contains("on seat 0")
                && boarded.contains("star chart opened for Dev at the helm of bardock_leek"), boarded);
        host.player().m_8127_();
        assertTrue(vt("place nosuch").contains("[to Dev] Unknown ship 'nosuch'. Ships: "));
        assertTrue(vt("sit 99").contains("Integer must not be more than 31"));
        host.run("deop");
        assertTrue(vt("list").contains("[to Dev] Incorrect argument"));
    }
}
