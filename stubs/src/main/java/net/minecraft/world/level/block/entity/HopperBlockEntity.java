// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.HopperBlockEntity (Minecraft can't be had here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * A hopper: 5 slots. Each tick it is not cooling down it pushes one item into the container below,
 * then takes one in from the container above, or else what lies on it; having moved something it
 * waits 8 ticks.
 */
public class HopperBlockEntity extends RandomizableContainerBlockEntity {
    private int cooldownTime;

    public HopperBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, 5);
    }

    public HopperBlockEntity(BlockPos pos, BlockState state) {
        this(BlockEntityType.HOPPER, pos, state);
    }

    /** The hopper's ticker (its block gives it on the server). */
    public static void pushItemsTick(Level level, BlockPos pos, BlockState state, HopperBlockEntity hopper) {
        if (--hopper.cooldownTime > 0) return;
        boolean moved = ejectItems(level, pos, hopper);
        moved |= suckInItems(level, hopper);
        hopper.cooldownTime = moved ? 8 : 0;
        if (moved) hopper.m_6596_();
    }

    /** One item of its first slot that the container below takes goes there. */
    private static boolean ejectItems(Level level, BlockPos pos, HopperBlockEntity hopper) {
        return level.m_7702_(pos.m_7495_()) instanceof Container below && moveOne(hopper, below);
    }

    /** One item of the first slot of one container that the other takes goes over; both are marked changed. */
    private static boolean moveOne(Container from, Container to) {
        for (int i = 0; i < from.m_6643_(); i++) {
            if (from.m_8020_(i).m_41619_()) continue;
            ItemStack before = from.m_8020_(i).m_41777_();
            if (m_59326_(from, to, from.m_7407_(i, 1), Direction.UP).m_41619_()) {
                from.m_6596_();
                to.m_6596_();
                return true;
            }
            from.m_6836_(i, before);
        }
        return false;
    }

    /** One item out of the container above, or, with none there, what lies on the hopper (in the block above). */
    private static boolean suckInItems(Level level, HopperBlockEntity hopper) {
        BlockPos above = hopper.m_58899_().m_7494_();
        if (level.m_7702_(above) instanceof Container from) return moveOne(from, hopper);
        for (ItemEntity item : level.m_45976_(ItemEntity.class, new AABB(above))) {
            if (m_59331_(hopper, item)) return true;
        }
        return false;
    }

    /** addItem(Container, ItemEntity): takes in what of the lying item fits; the item goes when none is left. */
    public static boolean m_59331_(Container hopper, ItemEntity item) {
        ItemStack lying = item.m_32055_();
        int taken = lying.m_41613_() - m_59326_(null, hopper, lying.m_41777_(), null).m_41613_();
        if (taken <= 0) return false;
        lying.m_41774_(taken);
        if (lying.m_41619_()) item.m_146870_();
        return true;
    }

    /**
     * addItem(Container, Container, ItemStack, Direction): puts the stack into the container's slots
     * (onto the same item, then into an empty slot) by the given side; returns what is left.
     */
    public static ItemStack m_59326_(Container from, Container to, ItemStack stack, Direction side) {
        for (int i = 0; i < to.m_6643_() && !stack.m_41619_(); i++) {
            ItemStack in = to.m_8020_(i);
            if (in.m_41619_()) {
                to.m_6836_(i, stack);
                return ItemStack.f_41583_;
            }
            if (ItemStack.m_150942_(in, stack) && in.m_41613_() < in.m_41741_()) {
                int n = Math.min(stack.m_41613_(), in.m_41741_() - in.m_41613_());
                in.m_41769_(n);
                stack.m_41774_(n);
            }
        }
        return stack;
    }
}
