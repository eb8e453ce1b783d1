// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.NumericTag (Minecraft can't be had here).
package net.minecraft.nbt;

/** A tag holding one number. */
public abstract class NumericTag implements Tag {
    public abstract Number m_8103_();

    @Override
    public String m_7916_() {
        return toString();
    }
}
