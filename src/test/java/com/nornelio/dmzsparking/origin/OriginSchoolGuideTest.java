package com.nornelio.dmzsparking.origin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.story.Present;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** At the school: the human prologue's guide beam after the master's talk, and a trial spar with a student. */
class OriginSchoolGuideTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        System.setProperty("dmzsparking.world", "TestSchoolGuide");
        try {
            host = ExampleHost.start(dir);
        } finally {
            System.clearProperty("dmzsparking.world");
        }
        host.run("op");
        ServerLevel level = host.server().m_129783_();
        for (int x = -80; x <= 80; x++)
            for (int z = -80; z <= 80; z++)
                level.m_7731_(new BlockPos(x, 63, z), Blocks.GRAVEL.defaultBlockState(), 3, 512);
        String preview = host.run("/dmzsparking origin school preview");
        Matcher m = Pattern.compile("school place (\\S+)'").matcher(preview);
        assertTrue(m.find(), preview);
        host.run("/dmzsparking origin school place " + m.group(1));
        host.run("tick 200");
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    /** What the server sent to this player's client so far, of this kind. */
    static <T> List<T> sent(Class<?> owner, ServerPlayer p, Class<T> kind) throws Exception {
        var f = owner.getDeclaredField("channel");
        f.setAccessible(true);
        return ((SimpleChannel) f.get(null)).deliveries().stream()
                .filter(d -> d.player() == p && kind.isInstance(d.message())).map(d -> kind.cast(d.message())).toList();
    }

    /** The player's client answers a story dialog (C2S Present.Answer), as its packet reaches the server. */
    static String answer(ServerPlayer p, String token, int choice) throws Exception {
        Method answered = Present.class.getDeclaredMethod("answered", ServerPlayer.class, Present.Answer.class);
        answered.setAccessible(true);
        int from = host.output().length();
        answered.invoke(null, p, new Present.Answer(token, choice));
        host.run("tick 40");
        return host.output().substring(from);
    }

    @Test
    void guideBeamPointsAtThePostsAfterTheMastersTalk() throws Exception {
        // Hum joins and makes a human in DragonMineZ' creation screen.
        System.setProperty(ExampleHost.NEW_CHARACTER, "human");
        host.run("join Hum");
        ServerPlayer hum = host.player("Hum");
        host.run("tick 240");
        String start = host.run("/dmzsparking origin school start Hum confirm");
        assertTrue(start.contains("[to Dev] Hum begins the human prologue"), start);
        host.run("tick 300");
        assertEquals(HumanPrologue.Step.ERWACHEN, HumanPrologue.where(hum).step());

        // Hum walks up to the master and right-clicks him: the wake talk asks "ready" or "more".
        SchoolFigure master = hum.m_284548_().m_6443_(SchoolFigure.class, hum.m_20191_().m_82400_(96.0),
                f -> "meister".equals(f.role())).stream().findFirst().orElse(null);
        assertNotNull(master, "no master at the school");
        hum.m_6034_(master.m_20185_() + 1, master.m_20186_(), master.m_20189_());
        int from = host.output().length();
        master.m_6071_(hum, InteractionHand.MAIN_HAND);
        host.run("tick 5");
        List<Present.Show> shown = sent(Present.class, hum, Present.Show.class);
        assertFalse(shown.isEmpty(), host.output().substring(from));
        String token = shown.get(shown.size() - 1).token();

        // Mistake: an answer to a stale token changes nothing.
        String stale = answer(hum, "0000", 0);
        assertTrue(stale.contains("Hum: an answer to no open conversation (0000) - ignored."), stale);
        // "ready": the master sends Hum to the training posts, and the beam points there.
        String ready = answer(hum, token, 0);
        assertEquals(HumanPrologue.Step.GRUNDLAGEN, HumanPrologue.where(hum).step(), ready);
        var beams = sent(SparkingNetwork.class, hum, GuideBeamS2CPacket.class);
        assertFalse(beams.isEmpty(), ready);
        GuideBeamS2CPacket beam = beams.get(beams.size() - 1);
        assertTrue(beam.on(), "beam off at the posts: " + beam);
        assertEquals(hum.m_9236_().m_46472_().m_135782_(), beam.dimension());
    }

    /** Rewrites a line of the mod's common config and reloads it, as Forge's file watcher would. */
    private static void config(String from, String to) throws Exception {
        ModConfig common = ConfigTracker.INSTANCE.configs(ModConfig.Type.COMMON).stream()
                .filter(c -> c.getFileName().equals("dmzsparking/common.toml")).findFirst().orElseThrow();
        Path file = common.getFullPath();
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            common.save();
        }
        String text = Files.readString(file);
        assertTrue(text.contains(from), "no '" + from + "' in " + file);
        Files.writeString(file, text.replace(from, to));
        ConfigTracker.INSTANCE.reload(common);
    }

    @Test
    void schoolTrialSparWithAStudent() throws Exception {
        // The operator shows the school in this existing world ([school] buildInExistingWorlds).
        config("buildInExistingWorlds = false", "buildInExistingWorlds = true");
        ServerPlayer dev = host.player();
        SchoolFigure student = dev.m_284548_().m_6443_(SchoolFigure.class, dev.m_20191_().m_82400_(160.0),
                f -> "schueler".equals(f.role())).stream().findFirst().orElse(null);
        assertNotNull(student, "no student at the school");
        // Mistake: an answer to an offer never made.
        String stale = host.run("/dmzsparking companion recruit 999");
        assertTrue(stale.contains("refused: stale"), stale);
        host.run("tick 1");
        // Dev steps up to the student and right-clicks him: a training bout is offered.
        dev.m_6034_(student.m_20185_() + 1, student.m_20186_(), student.m_20189_());
        int from = host.output().length();
        student.m_6071_(dev, InteractionHand.MAIN_HAND);
        host.run("tick 1");
        // The card's answer buttons carry the token of this offer ("/dmzsparking companion recruit <token>").
        var offers = Class.forName("com.nornelio.dmzsparking.companion.Recruit").getDeclaredField("OFFERS");
        offers.setAccessible(true);
        Matcher t = Pattern.compile("token=(\\d+), kind=BOUT").matcher(String.valueOf(offers.get(null)));
        assertTrue(t.find(), offers.get(null) + host.output().substring(from));
        String bout = host.run("/dmzsparking companion recruit " + t.group(1));
        assertTrue(bout.contains("for a training bout - it begins."), bout);
        assertTrue(DojoSpar.inSpar(dev), bout);
    }
}
