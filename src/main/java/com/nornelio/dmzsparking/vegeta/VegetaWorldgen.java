/*
 * Declares the key of the vegeta level and creates seven Forge deferred registers under the
 * "dmzsparking" namespace. They hold suppliers for density function codecs, biome source codecs,
 * structure and piece types, placement modifiers, features and structure placements. The
 * RegistryObject fields resolve only after register(bus) has attached every register to the mod
 * event bus and the registry events have run, so none of them should be read during static setup.
 */
package com.nornelio.dmzsparking.vegeta;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * All world generation registries of the Vegeta dimension.
 */
public final class VegetaWorldgen {

    /**
     * Level key "dmzsparking:vegeta"; any code that looks up this level must use the same
     * namespace and path.
     */
    public static final ResourceKey<Level> VEGETA = ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("dmzsparking", "vegeta"));

    /**
     * The class holds only static registers and keys, so it is never instantiated.
     */
    private VegetaWorldgen() {}

    public static final DeferredRegister<Codec<? extends net.minecraft.world.level.levelgen.DensityFunction>>
            DENSITY = DeferredRegister.create(Registries.f_256746_, "dmzsparking");
    public static final DeferredRegister<Codec<? extends net.minecraft.world.level.biome.BiomeSource>>
            BIOME_SOURCES = DeferredRegister.create(Registries.f_256826_, "dmzsparking");

    /**
     * The bound method reference reads VegetaDensity.CODEC when this class initialises, so that
     * field must already be set by then; only the call itself waits until registration.
     */
    public static final RegistryObject<Codec<? extends net.minecraft.world.level.levelgen.DensityFunction>>
            GROUND = DENSITY.register("vegeta_ground", VegetaDensity.CODEC::f_216232_);

    /**
     * Unlike GROUND, the lambda reads VegetaBiomeSource.CODEC only when the entry is created.
     */
    public static final RegistryObject<Codec<? extends net.minecraft.world.level.biome.BiomeSource>>
            BIOMES = BIOME_SOURCES.register("vegeta", () -> VegetaBiomeSource.CODEC);

    public static final DeferredRegister<net.minecraft.world.level.levelgen.structure.StructureType<?>>
            STRUCTURE_TYPES = DeferredRegister.create(Registries.f_256938_, "dmzsparking");
    public static final DeferredRegister<net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType>
            PIECES = DeferredRegister.create(Registries.f_256786_, "dmzsparking");

    /**
     * The outer lambda is the registration supplier; the inner one is the StructureType itself,
     * which returns the codec.
     */
    public static final RegistryObject<net.minecraft.world.level.levelgen.structure.StructureType<VegetaSiteStructure>>
            SITE = STRUCTURE_TYPES.register("vegeta_site",
            () -> () -> VegetaSiteStructure.CODEC);

    /**
     * The constructor reference serves as the piece type, so VegetaPathPiece needs a constructor
     * matching that interface's single method; the same holds for VegetaSiteGround below.
     */
    public static final RegistryObject<net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType>
            PATH_PIECE = PIECES.register("vegeta_path", () -> (VegetaPathPiece::new));

    public static final RegistryObject<net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType>
            SITE_GROUND_PIECE = PIECES.register("vegeta_site_ground", () -> (VegetaSiteGround::new));

    public static final DeferredRegister<net.minecraft.world.level.levelgen.placement.PlacementModifierType<?>>
            PLACEMENTS = DeferredRegister.create(Registries.f_256843_, "dmzsparking");

    /** Placement modifier that keeps features off the north road. */
    public static final RegistryObject<net.minecraft.world.level.levelgen.placement.PlacementModifierType<RoadClearance>>
            ROAD_CLEARANCE = PLACEMENTS.register("abseits_nordstrasse", () -> (() -> RoadClearance.CODEC));

    public static final DeferredRegister<net.minecraft.world.level.levelgen.feature.Feature<?>>
            FEATURES = DeferredRegister.create(Registries.f_256833_, "dmzsparking");

    /**
     * Constructor references act as the suppliers here, so each feature class needs a no-argument
     * constructor.
     */
    public static final RegistryObject<SliceSafeFeature> SLICE_SAFE =
            FEATURES.register("ohne_scheibenkollision", SliceSafeFeature::new);

    public static final RegistryObject<FelslandFeature> FELSLAND =
            FEATURES.register("felsland", FelslandFeature::new);

    public static final RegistryObject<FarRoadFeature> FAR_ROAD =
            FEATURES.register("fernweg", FarRoadFeature::new);

    public static final RegistryObject<ValleyDescentFeature> DESCENT =
            FEATURES.register("talabstieg", ValleyDescentFeature::new);

    public static final DeferredRegister<net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType<?>>
            PLACEMENT_TYPES = DeferredRegister.create(Registries.f_256888_, "dmzsparking");

    /** Structure placement at a fixed position instead of the stock grid. */
    public static final RegistryObject<net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType<FixedPlacement>>
            FIXED_PLACEMENT = PLACEMENT_TYPES.register("feste_lage", () -> (() -> FixedPlacement.CODEC));

    /**
     * A register left out here would never have its entries created, which would leave its
     * RegistryObjects empty.
     */
    public static void register(IEventBus bus) {
        DENSITY.register(bus);
        BIOME_SOURCES.register(bus);
        STRUCTURE_TYPES.register(bus);
        PIECES.register(bus);
        PLACEMENTS.register(bus);
        FEATURES.register(bus);
        PLACEMENT_TYPES.register(bus);
    }
}
