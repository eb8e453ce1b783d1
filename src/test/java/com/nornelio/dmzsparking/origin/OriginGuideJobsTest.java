package com.nornelio.dmzsparking.origin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.menu.MenuRequestC2SPacket;
import com.nornelio.dmzsparking.story.Present;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A player skips his own prologue stuck on one step (NOW menu button), which switches his guide beam off. */
class OriginGuideJobsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        System.setProperty("dmzsparking.world", "TestGuide");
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

    /** The menu button "skip prologue" of this player's client, as its packet reaches the server. */
    static String skip(ServerPlayer p) throws Exception {
        Method handle = Class.forName("com.nornelio.dmzsparking.menu.MenuServer")
                .getDeclaredMethod("handle", ServerPlayer.class, MenuRequestC2SPacket.Action.class);
        handle.setAccessible(true);
        int from = host.output().length();
        handle.invoke(null, p, MenuRequestC2SPacket.Action.SKIP_PROLOGUE);
        host.run("tick 20");
        return host.output().substring(from);
    }

    @Test
    void playerSkipsHisStuckPrologue() throws Exception {
        String preview = host.run("/dmzsparking origin school preview");
        Matcher m = Pattern.compile("school place (\\S+)'").matcher(preview);
        assertTrue(m.find(), preview);
        host.run("/dmzsparking origin school place " + m.group(1));
        host.run("tick 200");
        // Hum joins and makes a human in DragonMineZ' creation screen.
        System.setProperty(ExampleHost.NEW_CHARACTER, "human");
        host.run("join Hum");
        ServerPlayer hum = host.player("Hum");
        host.run("tick 240");
        String start = host.run("/dmzsparking origin school start Hum confirm");
        assertTrue(start.contains("[to Dev] Hum begins the human prologue"), start);
        host.run("tick 300");
        // Mistake: the prologue has just begun, nothing is stuck.
        String early = skip(hum);
        assertTrue(early.contains("[Menu] Hum: SKIP_PROLOGUE - There is no stuck prologue to skip."), early);
        host.run("/tp 600 65 600"); // Dev waits out the night far from the school, Hum stays in it
        host.run("tick 18100");   // 18000 active ticks on the waking step
        assertEquals(PrologueState.Stage.ACTIVE, PrologueState.stage(PrologueState.record(hum)));
        // The night (from tick 13000) brought monsters round Dev, none into the school's peace round Hum;
        // the mod's own fighters, who walk the world, may come there.
        ServerLevel level = host.server().m_129783_();
        BlockPos school = School.of(host.server()).floor();
        java.util.function.Predicate<Monster> wild = e -> !"dmzsparking".equals(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()).m_135827_());
        assertFalse(level.m_6443_(Monster.class, host.player().m_20191_().m_82400_(128.0), wild).isEmpty(), "no monster came in the night");
        assertTrue(level.m_6443_(Monster.class, new AABB(school).m_82400_(79.0), wild).isEmpty(), "a monster came into the school's peace");
        String late = skip(hum);
        assertTrue(late.contains("[Menu] Hum: SKIP_PROLOGUE - Prologue skipped. Your story begins now.")
                && late.contains("[to Hum] Skipped self"), late);
        assertFalse(PrologueState.stage(PrologueState.record(hum)) == PrologueState.Stage.ACTIVE, "the prologue still runs");
        // The skip ended everything live of the prologue: the guide beam on Hum's client is switched off.
        var beams = sent(SparkingNetwork.class, hum, GuideBeamS2CPacket.class);
        assertEquals(GuideBeamS2CPacket.OFF, beams.get(beams.size() - 1));
        assertTrue(skip(hum).contains("There is no stuck prologue to skip."), "a second skip");
    }

    @Test
    void namekRitualLandingTakesTheLessonHudDown() throws Exception {
        // Nam joins and makes a Namekian; the operator starts his prologue in Ajissa's village.
        System.setProperty(ExampleHost.NEW_CHARACTER, "namekian");
        host.run("join Nam");
        ServerPlayer nam = host.player("Nam");
        host.run("tick 240");
        String start = host.run("/dmzsparking origin prologue start Nam confirm") + host.run("tick 100");
        assertTrue(start.contains("[to Dev] Nam begins the Namekian prologue"), start);
        // His save stands after the Warrior Clan's trial, passed: the elder's charge is what is left.
        CompoundTag record = PrologueState.record(nam);
        PrologueState.setStep(record, NamekPrologue.Step.AUFTRAG.id());
        record.m_128379_(NamekPrologue.ZIEL, true);
        host.run("tick 40");
        // Standing by Nautil, the charge opens; his client reads it on (Next, Next) and takes it, as DragonMineZ' dialogue screen answers.
        List<Present.Show> shows = sent(Present.class, nam, Present.Show.class);
        Present.Show charge = shows.get(shows.size() - 1);
        assertEquals(Present.Kind.DIALOG, charge.kind());
        for (int page = 0; page < 2; page++) Present.choiceFromDialogue(nam, "dmzsparking:" + charge.token(), Present.PAGE_NEXT);
        Present.choiceFromDialogue(nam, "dmzsparking:" + charge.token(), 0);
        int before = sent(LessonHud.class, nam, LessonHud.State.class).size();
        String ritual = host.run("tick 400");
        assertTrue(ritual.contains("[Prologue] Nam: set down on Earth and proven there"), ritual);
        // The prologue's end took its lesson HUD down on Nam's client.
        List<LessonHud.State> lessons = sent(LessonHud.class, nam, LessonHud.State.class);
        assertTrue(lessons.subList(before, lessons.size()).contains(LessonHud.State.NONE), ritual);
    }
}
