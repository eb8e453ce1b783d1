package com.nornelio.dmzsparking.cruise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Princess Bulma: called by an operator, her search, berth and departure. */
class CruiseJobsTest {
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
    void calledShipFindsNoSeaThenBerthsOnAWarmOneAndIsSentOff() {
        host.run("deop");
        assertTrue(host.run("/dmzsparking cruise").contains("[to Dev] The ship is away"));
        assertTrue(host.run("/dmzsparking cruise call").contains("[to Dev] Incorrect argument"), "call without op");
        host.run("op");
        String noSea = host.run("/dmzsparking cruise call") + host.run("tick 200");
        assertTrue(noSea.contains("[to Dev] Called") && noSea.contains("No place: 2048"), noSea);
        assertTrue(host.run("/dmzsparking cruise depart").contains("[to Dev] Not here"));
        // The spawn's sea turns warm: the ship comes, is built and berths.
        Holder.Reference<Biome> warm = new Holder.Reference<>(Biomes.f_48166_, new Biome("minecraft:warm_ocean", 0.5F));
        warm.bindTags(List.of(BiomeTags.f_207603_));
        ServerLevel overworld = host.server().m_129783_();
        overworld.setDefaultBiome(warm);
        String berthed = host.run("/dmzsparking cruise call") + host.run("tick 400");
        assertTrue(berthed.contains("Berthed: 0, 0") && berthed.contains("lies at anchor at 0, 62, 0"), berthed);
        assertTrue(host.run("/dmzsparking cruise").contains("[to Dev] The ship is berthed at"));
        assertTrue(overworld.m_8055_(new BlockPos(0, 62, 0)).m_60734_() == Blocks.OAK_PLANKS, "the template's block is not built");
        // Hands off the Princess: Dev, an operator but not in creative, may not break her.
        BlockEvent.BreakEvent smash = new BlockEvent.BreakEvent(overworld, new BlockPos(0, 62, 0),
                overworld.m_8055_(new BlockPos(0, 62, 0)), host.player());
        MinecraftForge.EVENT_BUS.post(smash);
        assertTrue(smash.isCanceled(), "the berthed ship could be broken");
        String off = host.run("/dmzsparking cruise depart") + host.run("tick 20") + host.run("/dmzsparking cruise");
        assertTrue(off.contains("Leaves soon: 5") && off.contains("[to Dev] Sent off")
                && off.contains("The ship will leave soon from"), off);
        host.run("deop");
    }

    /** A ship chair seats who right-clicks it; a fridge is no seat. */
    @Test
    void shipFurnitureSeats() {
        ServerLevel level = host.server().m_129783_();
        ServerPlayer p = host.player();
        p.m_8127_();
        BlockPos chair = new BlockPos(2, 64, 0);
        BlockPos fridge = new BlockPos(-2, 64, 0);
        Block chairBlock = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("dmzsparking", "ship_chair"));
        Block fridgeBlock = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("dmzsparking", "ship_fridge"));
        level.m_7731_(chair, chairBlock.m_49966_(), 3);
        level.m_7731_(fridge, fridgeBlock.m_49966_(), 3);
        InteractionResult none = level.m_8055_(fridge).m_60664_(level, p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(fridge), Direction.UP, fridge, false));
        assertEquals(InteractionResult.PASS, none);
        InteractionResult sat = level.m_8055_(chair).m_60664_(level, p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(chair), Direction.UP, chair, false));
        assertEquals(InteractionResult.CONSUME, sat);
        assertTrue(p.m_20202_() instanceof CruiseSeat, "Dev does not sit: " + p.m_20202_());
        level.m_7731_(chair, Blocks.AIR.m_49966_(), 3);
        host.run("tick 2");
        assertTrue(p.m_20202_() == null, "the chair went, Dev still sits");
        // The client's renderers for seat, guests and the prize bowl (nothing is drawn in the host).
        assertTrue(ExampleHost.ENTITY_RENDERERS.get(CruiseBlocks.SEAT.get()) != null
                && ExampleHost.ENTITY_RENDERERS.get(CruiseBlocks.GUEST.get()) != null
                && ExampleHost.BLOCK_ENTITY_RENDERERS.get(CruiseBlocks.BOWL.get()) != null, "cruise renderers missing");
    }
}
