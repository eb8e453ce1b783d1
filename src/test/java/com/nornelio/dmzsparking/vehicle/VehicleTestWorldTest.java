package com.nornelio.dmzsparking.vehicle;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The dev tools of ships in a test world (its name begins with "Test"), and a voyage from the helm. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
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
    @Order(1)
    void devShipTemplates() {
        host.run("op");
        assertTrue(vt("list").contains("[to Dev] No ships in the book."));
        assertTrue(vt("grant cube").contains("[to Dev] Capsule of cube given"));
        String placed = vt("place cube");
        assertTrue(placed.contains("[to Dev] Building cube (template, at rest) at 0, 65, 6") && placed.contains("complete at 0, 65, 6"), placed);
        host.player().m_6021_(0.5, 65, 40.5);
        assertTrue(vt("info").contains("[to Dev] No ship within 16 blocks."), "info from far away");
        host.player().m_6021_(0.5, 65, 9.5);
        assertTrue(vt("info").contains("[to Dev] cube (template): number "));
        assertTrue(vt("sit 0").contains("[to Dev] Seated on place 0."));
        // At the helm the star chart key opens the chart: DragonMineZ' own destinations, Earth and Namek.
        String chart = host.run("key key.dmzsparking.star_chart") + host.run("tick 2") + host.run("screen");
        assertTrue(chart.contains("(2 destinations, 2 open)") && chart.contains(": earth") && chart.contains(": namek"), chart);
        assertTrue(vt("allow Dev passenger").contains("[to Dev] Dev may now ride along in cube."));
        assertTrue(vt("disallow Dev").contains("[to Dev] Dev is no longer let aboard cube."));
        assertTrue(vt("pack").contains("[to Dev] Someone aboard"), "packed with Dev aboard");
        host.run("sneak");
        assertTrue(vt("remove").contains("[to Dev] Removed cube (and its book entry)."));
        host.player().m_6021_(0.5, 65, 0.5);
        String round = host.run("/dmzsparking vehicle test place bardock_leek");
        assertTrue(round.contains("[to Dev] Set bardock_leek (template, at rest)"), round);
        RoundShipEntity ship = host.player().m_284548_()
                .m_45976_(RoundShipEntity.class, host.player().m_20191_().m_82400_(20)).get(0);
        host.player().m_6021_(ship.m_20185_(), 65, ship.m_20189_() + 3);
        // The hatch opens (20 ticks without a hatch group in the spec), then Dev sits at the helm.
        String boarded = host.run("interact bardock_ship") + host.run("tick 25");
        assertTrue(boarded.contains("Dev boards bardock_leek") && boarded.contains("on seat 0")
                && boarded.contains("star chart opened for Dev at the helm of bardock_leek"), boarded);
        host.run("sneak");
        assertTrue(vt("place nosuch").contains("[to Dev] Unknown ship 'nosuch'. Ships: "));
        assertTrue(vt("sit 99").contains("Integer must not be more than 31"));
        host.run("deop");
        assertTrue(vt("list").contains("[to Dev] Incorrect argument"));
    }

    /** Bardock's ship at the helm: Yardrat opens with Goku's return, the chart's course lifts off, picks its landing
     *  site on Yardrat's own ground and, on the autopilot, comes down there. */
    @Test
    @Order(2)
    void helmVoyageLandsOnYardrat() {
        host.run("op");
        host.run("/dmzsparking storytest androids Dev confirm");
        host.run("/tp 80.5 66 80.5");
        assertTrue(host.run("tick 100").contains("[to Dev] Yardrat open"));
        java.util.regex.Matcher set = java.util.regex.Pattern.compile("Set bardock_leek \\(template, at rest\\) at (-?\\d+), 65, (-?\\d+)")
                .matcher(host.run("/dmzsparking vehicle test place bardock_leek"));
        assertTrue(set.find(), "the ship is not set on the ground");
        host.run("/tp " + set.group(1) + ".5 66 " + (Integer.parseInt(set.group(2)) + 6));
        String boarded = vt("sit 0") + host.run("tick 20");
        assertTrue(boarded.contains("star chart opened for Dev at the helm of bardock_leek"), boarded);
        // Yardrat's row in the chart's list (its line "Far voyage: ..."), then the course.
        host.run("click Far voyage");
        String lift = host.run("click Ship set course") + host.run("tick 300");
        assertTrue(lift.contains("to dmzsparking:yardrat") && lift.contains("Dev left the sky of EARTH - in space")
                && lift.matches("(?s).*will come down at -?\\d+, 79, -?\\d+ in dmzsparking:yardrat.*"), lift);
        // Dev's client rides the flying body's tracked copy: the autopilot key flies the course, then the way in.
        String flight = host.run("key key.dmzsparking.pod_autopilot") + host.run("tick 2700");
        assertTrue(flight.contains("Dev comes out in the system of YARDRAT"), flight);
        flight = host.run("key key.dmzsparking.pod_autopilot") + host.run("tick 1200");
        assertTrue(flight.contains("[to Dev] Travel arrived: dmzsparking:yardrat")
                && flight.matches("(?s).*bardock_leek \\S+ landed at -?\\d+, \\d+, -?\\d+ in dmzsparking:yardrat.*"), flight);
        host.run("deop");
    }
}
