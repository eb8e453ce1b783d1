// Stand-in for Minecraft 1.20.1's net.minecraft.util.StringRepresentable (Minecraft can't be had here).
package net.minecraft.util;

/** Something with a stable lower-case name used when it is written out. */
public interface StringRepresentable {
    String m_7912_();
}
