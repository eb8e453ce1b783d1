package com.nornelio.dmzsparking.technique;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 20, round 2: shots Dev fires that the mod reshapes on joining or on the next server tick. */
class TechniqueShotsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.start(dir);
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    @Test
    void scatteringBulletVolleyBecomesRain() {
        var dev = host.player();
        KiBlastEntity rain = new KiBlastEntity(dev.m_284548_(), dev);
        rain.setTechniqueId(ScatteringBullet.ID);
        rain.setKiRenderType(9);
        KiBlastEntity other = new KiBlastEntity(dev.m_284548_(), dev);
        other.setTechniqueId("ki_barrage");
        other.setKiRenderType(9);
        dev.m_284548_().m_7967_(rain);
        dev.m_284548_().m_7967_(other);
        host.run("tick 1");
        assertEquals(12, rain.getKiRenderType(), "the volley did not turn into the rain");
        assertEquals(-1, rain.getVolleyTarget());
        assertEquals(9, other.getKiRenderType(), "another technique's volley was switched");
    }

    @Test
    void guidedKamehamehaSteersAndPlainWaveDoesNot() {
        var dev = host.player();
        KiWaveEntity guided = new KiWaveEntity(dev.m_284548_(), dev);
        guided.setTechniqueId(SignatureShots.GUIDED);
        KiWaveEntity plain = new KiWaveEntity(dev.m_284548_(), dev);
        plain.setTechniqueId("kamehameha");
        dev.m_284548_().m_7967_(guided);
        dev.m_284548_().m_7967_(plain);
        host.run("tick 1");
        assertTrue(guided.isContinuousFollow() && guided.getSteerRate() == 3.0F, "the guided wave does not follow the look");
        assertTrue(!plain.isContinuousFollow(), "a plain kamehameha was made to steer");
    }

    @Test
    void galaxyBreakerWaveIsSwappedForOurs() {
        var dev = host.player();
        KiWaveEntity wave = new KiWaveEntity(dev.m_284548_(), dev);
        wave.setTechniqueId("galaxy_breaker");
        wave.setKiDamage(7.0F);
        assertTrue(!dev.m_284548_().m_7967_(wave), "DMZ's wave joined the level");
        SparkingWaveEntity ours = null;
        for (var e : dev.m_284548_().m_8583_()) if (e instanceof SparkingWaveEntity s) ours = s;
        assertTrue(ours != null, "no own wave in the level");
        assertEquals("galaxy_breaker", ours.getTechniqueId());
        assertEquals(7.0F, ours.getKiDamage());
        assertTrue(ours.m_19749_() == dev, "the owner was lost");
        KiWaveEntity kame = new KiWaveEntity(dev.m_284548_(), dev);
        kame.setTechniqueId("kamehameha");
        assertTrue(dev.m_284548_().m_7967_(kame), "an unlisted wave was kept out");
    }
}
