package com.nornelio.dmzsparking.arena;

import com.nornelio.dmzsparking.place.SuperPlaces;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * The palace dimension and the point where players arrive in it.
 */
public final class ExpoLevel {

    /**
     * Resource key of the dmzsparking:zeno_palace dimension. Code that looks up or sends players
     * to the palace level uses this key.
     */
    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(
            Registries.f_256858_, ResourceLocation.fromNamespaceAndPath("dmzsparking", "zeno_palace"));

    /** Arrival point in the palace dimension. */
    public static final BlockPos ARRIVAL = BlockPos.m_274446_(SuperPlaces.EXPO_ARRIVAL);

    /**
     * Constants only, never instantiated.
     */
    private ExpoLevel() {}
}
