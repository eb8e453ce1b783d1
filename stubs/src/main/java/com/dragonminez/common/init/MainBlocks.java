// Stand-in for DragonMineZ's com.dragonminez.common.init.MainBlocks (DragonMineZ can't be had here).
package com.dragonminez.common.init;

import com.dragonminez.common.dragonball.DragonBallPackManager;
import com.dragonminez.common.dragonball.DragonBallSetDefinition;
import com.dragonminez.common.init.block.custom.DragonBallBlock;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * DragonMineZ's dragon balls, those of each set its packs define (Earth's dball1..7, dball1_namek.., dball1_demon..,
 * and a pack's own), with their items;
 * the kikono station, a helm two blocks tall that faces one way; Namek's ground and flowers, the healing liquid
 * and the engine room's parts as plain blocks.
 */
public final class MainBlocks {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "dragonminez");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "dragonminez");

    static {
        // The balls of every set the packs define (DragonMineZ' own three and those a pack adds), a block and its item a star.
        for (DragonBallSetDefinition set : DragonBallPackManager.loadAll().ballSets.values()) {
            set.getBlockRegistryNamesByStar().forEach((star, id) -> {
                String name = id.substring(id.indexOf(':') + 1);
                RegistryObject<Block> block = BLOCKS.register(name, () -> new DragonBallBlock(Block.Properties.of(), set.getId(), star));
                ITEMS.register(name, () -> new BlockItem(block.get(), new Item.Properties()));
            });
        }
        // Namek's ground and flowers, the healing pool's liquid and the parts of a ship's engine room, plain blocks.
        for (String name : java.util.List.of("namek_dirt", "namek_grass_block", "namek_sacred_grass_block", "namek_stone",
                "chrysanthemum_flower", "amaryllis_flower", "marigold_flower", "healing_liquid_block", "energy_cable",
                "fuel_generator", "gete_block", "gravity_device", "time_chamber_block")) {
            BLOCKS.register(name, () -> new Block(Block.Properties.of()));
        }
        BLOCKS.register("kikono_station", () -> new Block(Block.Properties.of()) {
            @Override
            protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
                builder.add(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61374_,
                        net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61401_);
            }
        });
    }

    private MainBlocks() {
    }

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
    }
}
