// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.CampfireBlockEntity (Minecraft can't be had here).
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A campfire: four cooking slots. */
public class CampfireBlockEntity extends BlockEntity {
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(4, ItemStack.f_41583_));

    public CampfireBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The four slots (the list itself, so changes stick). */
    public List<ItemStack> getItems() { return items; }
    public List<ItemStack> m_59065_() { return getItems(); }
}
