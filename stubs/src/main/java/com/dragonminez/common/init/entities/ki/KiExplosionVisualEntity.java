// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.ki.KiExplosionVisualEntity (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities.ki;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** The visible burst of a ki explosion: colours and size, gone after a while. */
public class KiExplosionVisualEntity extends Entity {
    private int color = 0xFFFFFF;
    private int colorBorder = 0xFFFFFF;
    private int colorOutline = 0xFFFFFF;
    private float size = 1.0F;
    private int age;

    public KiExplosionVisualEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public void setupExplosion(int color, int border, int outline, float size) {
        this.color = color;
        this.colorBorder = border;
        this.colorOutline = outline;
        this.size = size;
    }

    public int getColor() { return color; }
    public int getColorBorder() { return colorBorder; }
    public int getColorOutline() { return colorOutline; }
    public float getSize() { return size; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (++age > 40) m_146870_();
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        size = tag.m_128457_("Size");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Size", size);
    }
}
