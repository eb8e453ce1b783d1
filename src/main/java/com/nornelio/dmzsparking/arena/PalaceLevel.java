/*
 * Names the palace level by a registry key and keeps five block positions inside it, each built
 * once at class load from the matching SuperPlaces value.
 */
package com.nornelio.dmzsparking.arena;

import com.nornelio.dmzsparking.place.SuperPlaces;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class PalaceLevel {

    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(
            Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("dmzsparking", "zeno_palace"));

    /**
     * Where arrivals land; the four below mark the spots for the seat, the two guards and the
     * priest.
     */
    public static final BlockPos ARRIVAL = BlockPos.m_274446_(SuperPlaces.PALACE_ARRIVAL);
    public static final BlockPos ZENO_SPOT = BlockPos.m_274446_(SuperPlaces.ZENO_SEAT);
    public static final BlockPos GUARD_LEFT = BlockPos.m_274446_(SuperPlaces.GUARD_LEFT);
    public static final BlockPos GUARD_RIGHT = BlockPos.m_274446_(SuperPlaces.GUARD_RIGHT);
    public static final BlockPos PRIEST = BlockPos.m_274446_(SuperPlaces.PRIEST);

    /**
     * Private: the class only holds constants.
     */
    private PalaceLevel() {
    }
}
