/*
 * Checks that a server-side job removes dropped items lying inside one of the mod's structures,
 * does so once per structure, and waits until an unfinished structure is whole. One ExampleHost
 * runs over a temporary world folder and is shared by every test. A test first places a fake
 * structure start in chunk 0,0 of the overworld with village, then spawns item entities. It then
 * advances the server with "tick" commands and asserts which items were removed. The restart test
 * replaces the shared host, so later tests see the reopened world.
 */
package com.nornelio.dmzsparking.world;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.arena.IncrementalFlatJigsawStructure;
import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.vegeta.VegetaSiteStructure;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Structure aftercare: once per structure of ours near a player, dropped items inside are cleared away. */
class StructureAftercareJobsTest {
    /**
     * Static, so every test and the restarted host use one world folder, which is what lets the
     * second test reopen the same world.
     */
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.start(dir);
    }

    @AfterAll
    static void shutDown() {
        // host is null if ExampleHost.start threw in boot; after the restart test it refers to the
        // reopened host, so that one is stopped.
        if (host != null) host.stop();
    }

    /** A start of the village in chunk 0,0, as the chunk generator would have placed and referenced it. */
    private static void village(ServerLevel level) {
        village(level, "vegeta_dorf", s -> new VegetaSiteStructure(s, "dorf", false), 0, 0);
    }

    /** A start of our structure in chunk 0,0 over chunks 0,0 to east,0, referenced by the chunks built so far (0,0 to built,0). */
    private static void village(ServerLevel level, String path, Function<Structure.StructureSettings, Structure> make, int east, int built) {
        // The registry is cast through Object to MappedRegistry because only that type offers add.
        @SuppressWarnings("unchecked")
        MappedRegistry<Structure> structures = (MappedRegistry<Structure>) (Object) level.m_9598_().m_175515_(Registries.f_256944_);
        ResourceLocation id = new ResourceLocation("dmzsparking", path);
        // An existing entry for the id is reused, so calling village again for the same path does
        // not add it a second time.
        Structure dorf = structures.m_7804_(id) ? structures.m_7745_(id) : structures.add(id, make.apply(
                new Structure.StructureSettings(null, Map.of(), GenerationStep.Decoration.SURFACE_STRUCTURES, TerrainAdjustment.NONE))).m_203334_();
        // The box spans x 0 to 16 * east + 15, y 50 to 80 and z 0 to 15; with east = 1 that is x 0
        // to 31, covering chunks 0,0 and 1,0.
        StructurePiece piece = new StructurePiece(null, 0, new BoundingBox(0, 50, 0, 16 * east + 15, 80, 15)) {
            // The piece saves nothing and places no blocks; it exists only to give the start its
            // bounding box.
            @Override
            protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {}

            @Override
            public void m_213694_(WorldGenLevel l, StructureManager s, ChunkGenerator g, RandomSource r, BoundingBox b, ChunkPos c, BlockPos p) {}
        };
        level.m_6325_(0, 0).m_213792_(dorf, new StructureStart(dorf, new ChunkPos(0, 0), 0, new PiecesContainer(List.of(piece))));
        // Only chunks 0 through built reference the start; with east = 1 and built = 0, chunk 1,0
        // is left without a reference, which is how an unfinished structure is set up.
        for (int x = 0; x <= built; x++) level.m_6325_(x, 0).m_213843_(dorf, ChunkPos.m_45589_(0, 0));
    }

    @Test
    void droppedItemsInsideOurStructureAreClearedOnce() {
        ServerLevel level = host.server().m_129783_();
        village(level);
        // 8.5, 64, 8.5 falls inside the box (y 64 lies within 50 to 80).
        ItemEntity inside = new ItemEntity(level, 8.5, 64, 8.5, new ItemStack(Items.f_42410_));
        level.m_7967_(inside);
        // 200.5 lies in chunk 12, far beyond the box in x and z.
        ItemEntity outside = new ItemEntity(level, 200.5, 64, 200.5, new ItemStack(Items.f_42410_));
        level.m_7967_(outside);
        // The command output is kept so a failed assertion shows what the run logged.
        String ran = host.run("tick 120");
        assertTrue(inside.m_213877_(), "the dropped item inside the village is still there\n" + ran);
        assertFalse(outside.m_213877_(), "an item far outside was taken");
        // Done once: an item dropped later stays.
        ItemEntity later = new ItemEntity(level, 8.5, 64, 8.5, new ItemStack(Items.f_42410_));
        // The item is dropped at the same spot after the first clearing, so only a second clearing
        // would remove it.
        level.m_7967_(later);
        host.run("tick 120");
        assertFalse(later.m_213877_(), "the aftercare ran a second time over the same village");
    }

    /** A city still being built when the world closes is cared for once the world, reopened in the same game, has it whole. */
    @Test
    void aCityUnfinishedAtTheStopIsCaredForAfterTheRestart() throws Exception {
        Function<Structure.StructureSettings, Structure> city = s -> new IncrementalFlatJigsawStructure(s,
                new ResourceLocation("dmzsparking", "capsule_city"), null, null, Optional.empty(), 32, 16, 1, 5, Integer.MIN_VALUE);
        // The east chunk is built = 0, so after these ticks the city must not yet count as cared
        // for.
        village(host.server().m_129783_(), "capsule_city", city, 1, 0); // its east chunk not built yet
        host.run("tick 120");
        host.stop();
        // Stopping and starting again on dir reopens the saved world; the new host replaces the
        // field so shutDown stops it.
        host = ExampleHost.start(dir);
        ServerLevel level = host.server().m_129783_();
        // The start is placed again on the reopened level, now with built = 1 so both chunks
        // reference it.
        village(level, "capsule_city", city, 1, 1); // built whole
        // x 24.5 lies in chunk 1,0, the chunk that was not built before the restart.
        ItemEntity inside = new ItemEntity(level, 24.5, 64, 8.5, new ItemStack(Items.f_42410_));
        level.m_7967_(inside);
        String ran = host.run("tick 120");
        // Passing needs both the item removed and a log line naming the structure id with its
        // start chunk 0,0.
        assertTrue(inside.m_213877_() && ran.contains("[Structure] dmzsparking:capsule_city@0,0 cared for"),
                "the item dropped in the city is still there\n" + ran);
    }
}
