// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.properties.BedPart (Minecraft can't be had here).
package net.minecraft.world.level.block.state.properties;

public enum BedPart implements net.minecraft.util.StringRepresentable {
    HEAD, FOOT;

    public String getSerializedName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    @Override
    public String m_7912_() {
        return getSerializedName();
    }
}
