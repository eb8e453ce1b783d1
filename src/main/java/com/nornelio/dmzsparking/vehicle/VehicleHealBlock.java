package com.nornelio.dmzsparking.vehicle;

import com.dragonminez.common.init.MainFluids;
import com.nornelio.dmzsparking.DMZSparking;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Hull block of a ship's tank: it holds DragonMineZ' healing fluid, and a sneaking player
 *  inside it leaves the tank. */
public class VehicleHealBlock extends VehicleHullBlock {

    public VehicleHealBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public FluidState m_5888_(BlockState state) {
        // The block always reports a healing source, whatever its state.
        return MainFluids.SOURCE_HEALING.get().m_76145_();
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (!(level instanceof ServerLevel server)) return;
        // Only a sneaking player on the server side leaves the tank.
        if (!(entity instanceof ServerPlayer player) || !player.m_6144_()) return;
        if (player.m_20159_()) return;

        VehicleTanks.leave(server, pos, player);
    }

    /** Whether DragonMineZ' healing fluid is registered; logs and answers false when it is missing. */
    static boolean fluidPresent() {
        try {
            return MainFluids.SOURCE_HEALING.isPresent();
        } catch (Throwable missing) {
            DMZSparking.LOGGER.error("[Vehicle] DragonMineZ' healing fluid is missing - ship tanks do not heal.",
                    missing);
            return false;
        }
    }

}
