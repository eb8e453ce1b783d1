// Stand-in for DragonMineZ's com.dragonminez.server.world.structure.helper.DMZStructures (DragonMineZ can't be had here).
package com.dragonminez.server.world.structure.helper;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Keys of DragonMineZ's structures. */
public class DMZStructures {
    public static final ResourceKey<Structure> BABA_PALACE = key("baba_palace");
    public static final ResourceKey<Structure> BABIDI = key("babidi");
    public static final ResourceKey<Structure> BUDOKAI_TENKAICHI = key("budokai_tenkaichi");
    public static final ResourceKey<Structure> CELL_ARENA = key("cell_arena");
    public static final ResourceKey<Structure> DEMON_VILLAGE = key("demon_village");
    public static final ResourceKey<Structure> ELDER_GURU = key("elder_guru");
    public static final ResourceKey<Structure> FRIEZA_SHIP = key("frieza_ship");
    public static final ResourceKey<Structure> GERO_LAB = key("gero_lab");
    public static final ResourceKey<Structure> GOKU_HOUSE = key("goku_house");
    public static final ResourceKey<Structure> KAMILOOKOUT = key("kamilookout");
    public static final ResourceKey<Structure> NAMEK_RUINS = key("namek_ruins");
    public static final ResourceKey<Structure> OLDKAI_PILLAR = key("oldkai_pillar");
    public static final ResourceKey<Structure> PICCOLO_HOUSE = key("piccolo_house");
    public static final ResourceKey<Structure> ROSHI_HOUSE = key("roshi_house");
    public static final ResourceKey<Structure> TIMECHAMBER = key("timechamber");
    public static final ResourceKey<Structure> TRUNKS_SHIP = key("trunks_ship");
    public static final ResourceKey<Structure> VEGETA_POD = key("vegeta_pod");
    public static final ResourceKey<Structure> YAMCHA_HOUSE = key("yamcha_house");

    /** DragonMineZ' structure placement kinds: placed once per world, and in one fixed chunk. */
    public static final net.minecraftforge.registries.DeferredRegister<net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType<?>>
            PLACEMENTS = net.minecraftforge.registries.DeferredRegister.create(Registries.f_256888_, "dragonminez");
    static {
        PLACEMENTS.register("biome_aware_unique", DMZStructures::unique);
        PLACEMENTS.register("fixed", DMZStructures::fixed);
    }

    private static net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType<?> unique() {
        net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType<com.dragonminez.server.world.structure.placement.BiomeAwareUniquePlacement>
                type = () -> com.dragonminez.server.world.structure.placement.BiomeAwareUniquePlacement.CODEC;
        return com.dragonminez.server.world.structure.placement.BiomeAwareUniquePlacement.TYPE = type;
    }

    private static net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType<?> fixed() {
        net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType<com.dragonminez.server.world.structure.placement.FixedStructurePlacement>
                type = () -> com.dragonminez.server.world.structure.placement.FixedStructurePlacement.CODEC;
        return com.dragonminez.server.world.structure.placement.FixedStructurePlacement.TYPE = type;
    }

    public static void register(net.minecraftforge.eventbus.api.IEventBus bus) {
        PLACEMENTS.register(bus);
    }

    private static ResourceKey<Structure> key(String path) {
        return ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation("dragonminez", path));
    }
}
