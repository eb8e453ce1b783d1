// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.properties.DoubleBlockHalf (Minecraft can't be had here).
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf implements net.minecraft.util.StringRepresentable {
    UPPER, LOWER;

    public String getSerializedName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    @Override
    public String m_7912_() {
        return getSerializedName();
    }
}
