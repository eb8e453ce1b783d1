/*
 * Declares three deferred registers in the dmzsparking namespace, one each for structure types,
 * structure piece types and structure placement types, and adds entries to each as static fields.
 * register must be given the mod event bus so Forge creates the entries during registration; until
 * then the RegistryObject fields cannot be resolved.
 */
package com.nornelio.dmzsparking.arena;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers this mod's structure types, structure piece types and structure placement types.
 */
public final class SparkingStructures {

    private SparkingStructures() {}

    public static final DeferredRegister<StructureType<?>> TYPES =
            DeferredRegister.create(Registries.f_256938_, "dmzsparking");

    public static final RegistryObject<StructureType<FlatJigsawStructure>> FLAT_JIGSAW =
            TYPES.register("flat_jigsaw", () -> () -> FlatJigsawStructure.CODEC);

    public static final RegistryObject<StructureType<IncrementalFlatJigsawStructure>> INCREMENTAL_FLAT_JIGSAW =
            TYPES.register("incremental_flat_jigsaw", () -> () -> IncrementalFlatJigsawStructure.CODEC);

    public static final DeferredRegister<StructurePieceType> PIECES =
            DeferredRegister.create(Registries.f_256786_, "dmzsparking");

    /**
     * The constructor reference serves as the piece type, so its parameters must match the piece
     * type's single method.
     */
    public static final RegistryObject<StructurePieceType> CLEARING_TILE =
            PIECES.register("clearing_tile", () -> ClearingTilePiece::new);

    public static final DeferredRegister<StructurePlacementType<?>> PLACEMENTS =
            DeferredRegister.create(Registries.f_256888_, "dmzsparking");

    public static final RegistryObject<StructurePlacementType<PodBesideCity>> POD_BESIDE_CITY =
            PLACEMENTS.register("pod_beside_city", () -> () -> PodBesideCity.CODEC);

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        PIECES.register(bus);
        PLACEMENTS.register(bus);
    }
}
