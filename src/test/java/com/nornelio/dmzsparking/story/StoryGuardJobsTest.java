/*
 * Boots one ExampleHost in a temporary directory for all tests, moves the player Dev between
 * worlds and acts through host command lines or direct entity calls, then checks what the host
 * prints or what the world holds. The breaks helper is shared: it lays a stone, sends a break line
 * and reports refusal from the output. Host state such as Dev's world, op status and game mode
 * carries from one test to the next, so each test sets Dev's world first and undoes op or creative
 * mode before it ends.
 */
package com.nornelio.dmzsparking.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Event-driven story jobs: guarded worlds, the scene shield and the staged endings,
 *  driven by the Forge events the game posts. */
class StoryGuardJobsTest {
    /**
     * Static, so JUnit makes one directory for the whole class and it exists before boot runs.
     */
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        // Every test goes through host, so it must be started before any of them.
        host = ExampleHost.start(dir);
    }

    @AfterAll
    static void shutDown() {
        // If start threw, host stays null and there is nothing to stop.
        if (host != null) host.stop();
    }

    /**
     * Asks the server for a level in the dmzsparking namespace, e.g. "beerus_planet" gives
     * dmzsparking:beerus_planet.
     */
    private static ServerLevel level(String path) {
        return host.server().createLevel(ResourceKey.m_135785_(Registries.f_256858_,
                ResourceLocation.fromNamespaceAndPath("dmzsparking", path)));
    }

    /** Dev breaks the block under his feet (a stone laid there), as the host's line does; answers whether it stayed. */
    private static boolean breaks(StringBuilder told) {
        var dev = host.player();
        BlockPos pos = dev.m_20183_().m_7495_();
        // The stone makes sure there is a block to break, whatever the world held at that spot.
        dev.m_9236_().m_46597_(pos, Blocks.STONE.defaultBlockState());
        // The coordinates are joined by spaces, e.g. a block at 10 64 -3 gives "break 10 64 -3".
        String said = host.run("break " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_());
        told.append(said);
        // True means the block was refused; the caller's builder keeps the text so the refusal
        // message can be checked.
        return said.contains("it stays");
    }

    @Test
    void guardedWorldsRefuseBreaking() {
        var dev = host.player();
        StringBuilder told = new StringBuilder();
        dev.m_5489_(level("universal_arena"));
        assertTrue(breaks(told), "a block broke in the ring world");
        assertTrue(told.toString().contains("This arena is not yours to break."), told.toString());
        dev.m_5489_(level("beerus_planet"));
        // Cleared so the message check sees only the second world's text.
        told.setLength(0);
        assertTrue(breaks(told), "a block broke on Beerus' planet");
        assertTrue(told.toString().contains("Beerus' planet is not yours to break."), told.toString());

        // Dev is still on Beerus' planet: as an operator in creative mode the block must go, so
        // breaks has to answer false.
        host.run("op");
        dev.m_143403_(GameType.CREATIVE);
        assertFalse(breaks(told), "an operator in creative may not break");
        host.run("deop");
        dev.m_143403_(GameType.SURVIVAL);
        // Op and survival are restored first, since the host carries them into later tests; here
        // the block must break.
        dev.m_5489_(host.server().m_129783_());
        told.setLength(0);
        assertFalse(breaks(told), "the overworld is guarded: " + told);
    }

    /** Dev sets a block beside him and pours a bucket where he looks, as the host's lines do: refused in a guarded world. */
    @Test
    void guardedWorldsRefuseBuildingAndBuckets() {
        var dev = host.player();
        dev.m_5489_(level("universal_arena"));
        BlockPos ground = dev.m_20183_().m_7495_();
        dev.m_9236_().m_46597_(ground, Blocks.STONE.defaultBlockState());
        host.run("use dmzsparking:beerus_stone");
        // The int sum runs before the string joins, so an x of 10 gives "11 64 -3", not "101 64
        // -3".
        String at = ground.m_123341_() + 1 + " " + ground.m_123342_() + " " + ground.m_123343_();
        dev.m_9236_().m_46597_(ground.m_122029_(), Blocks.STONE.defaultBlockState());
        String told = host.run("useblock " + at);
        assertTrue(told.contains("This arena is not yours to build on."), told);
        // Air above the target shows nothing was placed there.
        assertTrue(dev.m_9236_().m_8055_(ground.m_122029_().m_7494_()).isAir(), "the block stands in the ring world");

        dev.m_5489_(level("beerus_planet"));
        dev.m_9236_().m_46597_(ground.m_122029_(), Blocks.STONE.defaultBlockState());
        host.run("useblock " + at); // he looks at it
        told = host.run("use minecraft:water_bucket");
        assertTrue(told.contains("Beerus' planet is not yours to build on."), told);
        // An empty fluid at the spot shows the bucket was refused.
        assertTrue(dev.m_9236_().m_6425_(ground.m_122029_().m_7494_()).m_76178_(), "water was poured on Beerus' planet");

        dev.m_5489_(host.server().m_129783_());
        dev.m_9236_().m_46597_(ground.m_122029_(), Blocks.STONE.defaultBlockState());
        host.run("useblock " + at);
        host.run("use minecraft:water_bucket");
        // In the overworld the same steps must leave water at the spot.
        assertTrue(dev.m_9236_().m_6425_(ground.m_122029_().m_7494_()).m_76170_(), "no water was poured in the overworld");
        host.run("use dmzsparking:beerus_stone");
        host.run("useblock " + at);
        assertEquals("dmzsparking:beerus_stone", String.valueOf(net.minecraftforge.registries.ForgeRegistries.BLOCKS
                .getKey(dev.m_9236_().m_8055_(ground.m_122029_().m_7494_()).m_60734_())), "no block was set in the overworld");
    }

    /** A Saibaman standing on a block near Dev falls to the operator's /kill and blows itself up: a crater but in a guarded world. */
    @Test
    void aSaibamansBlastSparesTheGuardedWorlds() {
        var dev = host.player();
        host.run("op");
        // Null stands for the overworld, so one guarded and one unguarded world are tried with the
        // same steps.
        for (String world : new String[] {"universal_arena", null}) {
            dev.m_5489_(world == null ? host.server().m_129783_() : level(world));
            BlockPos ground = dev.m_20183_().m_7495_().m_122030_(7); // out of the blast's reach of him
            dev.m_9236_().m_46597_(ground, Blocks.STONE.defaultBlockState());
            LivingEntity saibaman = (LivingEntity) net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES
                    .getValue(new ResourceLocation("dragonminez", "saga_saibaman1")).m_20615_(dev.m_9236_());
            saibaman.m_6034_(ground.m_123341_() + 0.5, ground.m_123342_() + 1, ground.m_123343_() + 0.5);
            dev.m_9236_().m_7967_(saibaman);
            // The /kill line needs the op status set above.
            String told = host.run("/kill @e[type=dragonminez:saga_saibaman1]");
            assertTrue(saibaman.m_21224_(), told);
            // The ground is expected to stand only when world is not null, i.e. in the ring world.
            assertEquals(world != null, !dev.m_9236_().m_8055_(ground).isAir(), (world == null ? "the overworld's ground stood" : "the ring world's ground went") + "\n" + told);
        }
        host.run("deop");
    }

    /**
     * Each call makes a new entity in the server's level without adding it to the world; the tests
     * hurt it directly.
     */
    private static LivingEntity mob() {
        return EntityType.f_147034_.m_20615_(host.server().m_129783_());
    }

    @Test
    void sceneFiguresAndPicturesHurtNobody() {
        var dev = host.player();
        LivingEntity figure = mob();
        // The tag's value joins Dev's id with ":vegeta".
        figure.getPersistentData().m_128359_("dmzsparking.classicCast", dev.m_20149_() + ":vegeta");
        float full = figure.m_21223_();
        // A refused hit answers false and leaves health at its full value.
        assertFalse(figure.m_6469_(new DamageSource(DamageTypes.f_268566_, dev), 4f), "a scene figure was hurt");
        assertEquals(full, figure.m_21223_());

        LivingEntity picture = mob();
        picture.getPersistentData().m_128379_(SceneTechnique.PICTURE_TAG, true);
        LivingEntity plain = mob();
        // The picture is the direct source and Dev the causer, so the refusal rests on the
        // picture's tag.
        assertFalse(plain.m_6469_(new DamageSource(DamageTypes.f_268464_, picture, dev), 4f),
                "a scene picture's hit landed");
        assertTrue(figure.m_6469_(new DamageSource(DamageTypes.f_268724_), 4f), "the void does not cut through");
        assertTrue(plain.m_6469_(new DamageSource(DamageTypes.f_268566_, dev), 4f), "a plain mob is not hurt");
        // The plain mob loses exactly the 4 points dealt.
        assertEquals(full - 4f, plain.m_21223_());
    }

    @Test
    void storyEnemyGoesDownAtItsThreshold() {
        var dev = host.player();
        LivingEntity enemy = mob();
        enemy.getPersistentData().m_128359_("dmz_quest_owner", dev.m_20149_());
        enemy.getPersistentData().m_128359_(ClassicEnds.END_TAG, "classic_saga:4");
        float max = enemy.m_21233_();
        // Marks the output's length so only text printed after this point is read.
        int from = host.output().length();
        // Five times the maximum health is a killing blow; the tagged enemy must end down, not
        // dead.
        enemy.m_6469_(new DamageSource(DamageTypes.f_268566_, dev), max * 5);
        String told = host.output().substring(from);
        assertFalse(enemy.m_21224_(), "the story enemy died:\n" + told);
        assertTrue(ClassicEnds.isDown(enemy), "the story enemy is not down:\n" + told);
        assertTrue(told.contains("is down at"), told);

        LivingEntity plain = mob();
        plain.m_6469_(new DamageSource(DamageTypes.f_268566_, dev), max * 5);
        assertTrue(plain.m_21224_(), "a plain mob survived a killing blow");
    }
}
