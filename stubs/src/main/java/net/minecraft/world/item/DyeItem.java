// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.DyeItem (Minecraft can't be had here).
package net.minecraft.world.item;

/** A dye of one colour. */
public class DyeItem extends Item {
    private final DyeColor dyeColor;

    public DyeItem(DyeColor dyeColor, Properties properties) {
        super(properties);
        this.dyeColor = dyeColor;
    }

    public DyeColor m_41089_() {
        return dyeColor;
    }

}
