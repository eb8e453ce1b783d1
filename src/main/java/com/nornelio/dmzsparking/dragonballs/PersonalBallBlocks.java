/*
 * Registers the two personal ball blocks and one block entity type shared by both, all under the
 * "dmzsparking" namespace. Nothing is registered until register(bus) attaches both deferred
 * registers to the mod event bus.
 */
package com.nornelio.dmzsparking.dragonballs;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Die persönlichen Kapseln: NUR die beiden Sonderbälle, mit einem
 * gemeinsamen Block-Entity-Typ.
 */
public final class PersonalBallBlocks {

    private PersonalBallBlocks() {
    }

    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(
            ForgeRegistries.BLOCKS, "dmzsparking");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(
            ForgeRegistries.BLOCK_ENTITY_TYPES, "dmzsparking");

    public static final RegistryObject<Block> BLACK_STAR = BLOCKS.register("black_star_dragon_ball",
            () -> new PersonalBallBlock(PersonalBalls.Kind.BLACK_STAR));
    public static final RegistryObject<Block> CORRUPTED = BLOCKS.register("corrupted_dragon_ball",
            () -> new PersonalBallBlock(PersonalBalls.Kind.CORRUPTED));

    /**
     * The supplier calls get() on both block objects, so it only works after block registration
     * has run.
     */
    public static final RegistryObject<BlockEntityType<PersonalBallBlockEntity>> ENTITY =
            BLOCK_ENTITIES.register("personal_dragon_ball", () -> BlockEntityType.Builder
                    .m_155273_(PersonalBallBlockEntity::new, BLACK_STAR.get(), CORRUPTED.get()).m_58966_(null));

    /**
     * Any kind other than BLACK_STAR resolves to the corrupted block.
     */
    public static Block block(PersonalBalls.Kind kind) {
        return (kind == PersonalBalls.Kind.BLACK_STAR ? BLACK_STAR : CORRUPTED).get();
    }

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        BLOCK_ENTITIES.register(bus);
    }
}
