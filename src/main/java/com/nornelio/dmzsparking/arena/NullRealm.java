/*
 * Names a level by a registry key and keeps the block where arrivals there land, both fixed once
 * when the class loads.
 */
package com.nornelio.dmzsparking.arena;

import com.nornelio.dmzsparking.place.SuperPlaces;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class NullRealm {

    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(
            Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("dmzsparking", "null_realm"));

    public static final BlockPos ARRIVAL = BlockPos.m_274446_(SuperPlaces.VOID_ARRIVAL);

    /**
     * Private constructor: only the static fields are used, so no instance is ever made.
     */
    private NullRealm() {
    }
}
