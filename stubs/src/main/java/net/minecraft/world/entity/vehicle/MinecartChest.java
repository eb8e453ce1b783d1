// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.vehicle.MinecartChest (Minecraft can't be had here).
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A minecart carrying a chest of 27 slots. */
public class MinecartChest extends Entity implements Container {
    private final NonNullList<ItemStack> itemStacks = NonNullList.m_122780_(27, ItemStack.f_41583_);

    public MinecartChest(EntityType<? extends MinecartChest> type, Level level) {
        super(type, level);
    }

    /**
     * The game rolls this loot table into the slots before they are read, taken from or cleared,
     * and then drops the table; this stub never rolls it, so the slots stay as they were set and
     * the table stays until it is replaced.
     */
    private net.minecraft.resources.ResourceLocation lootTable;
    private long lootTableSeed;

    /** Sets the loot table the chest is filled from when first opened. */
    public void m_38236_(net.minecraft.resources.ResourceLocation lootTable, long seed) {
        this.lootTable = lootTable;
        this.lootTableSeed = seed;
    }

    public net.minecraft.resources.ResourceLocation lootTable() {
        return lootTable;
    }

    @Override
    public int m_6643_() {
        return 27;
    }

    @Override
    public boolean m_7983_() {
        for (ItemStack stack : itemStacks) {
            if (!stack.m_41619_()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return itemStacks.get(slot);
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        return ContainerHelper.m_18969_(itemStacks, slot, count);
    }

    @Override
    public ItemStack m_8016_(int slot) {
        return ContainerHelper.m_18966_(itemStacks, slot);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        itemStacks.set(slot, stack);
    }

    @Override
    public void m_6596_() {
    }

    @Override
    public boolean m_6542_(Player player) {
        return !m_213877_() && player.m_20280_(this) <= 64.0;
    }

    @Override
    public void m_6211_() {
        itemStacks.replaceAll(s -> ItemStack.f_41583_);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (lootTable != null) {
            tag.m_128359_("LootTable", lootTable.toString());
            tag.m_128356_("LootTableSeed", lootTableSeed);
            return;
        }
        ContainerHelper.m_18973_(tag, itemStacks);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        m_6211_();
        if (tag.m_128425_("LootTable", 8)) {
            lootTable = new net.minecraft.resources.ResourceLocation(tag.m_128461_("LootTable"));
            lootTableSeed = tag.m_128454_("LootTableSeed");
            return;
        }
        ContainerHelper.m_18980_(tag, itemStacks);
    }
}
