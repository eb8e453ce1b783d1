// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.TooltipFlag (Minecraft can't be had here).
package net.minecraft.world.item;

/** Whether tooltips show advanced details. */
public interface TooltipFlag {
    TooltipFlag f_256752_ = () -> false;
    TooltipFlag f_256730_ = () -> true;

    boolean m_7050_();

    default boolean m_257552_() {
        return false;
    }
}
