// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Display (Minecraft can't be had here).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/** A display entity: it only shows something; its look (billboard, glow, transformation, ...) is kept as read. */
public abstract class Display extends Entity {
    private CompoundTag look = new CompoundTag();

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        look = tag.m_6426_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        for (String key : look.m_128431_()) {
            if (!tag.m_128441_(key)) tag.m_128365_(key, look.m_128423_(key).m_6426_());
        }
    }

    /** Shows an item (the "item" stack tag). */
    public static class ItemDisplay extends Display {
        public ItemDisplay(EntityType<? extends ItemDisplay> type, Level level) {
            super(type, level);
        }
    }
}
