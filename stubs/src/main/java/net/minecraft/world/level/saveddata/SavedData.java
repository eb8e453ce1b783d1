// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.saveddata.SavedData (Minecraft can't be had here).
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

/** Data a level keeps by name; written to its file by its storage when marked dirty. */
public abstract class SavedData {
    private boolean dirty;

    public SavedData() {
    }

    /**
     * Writes this data into {@code tag} and returns it. Subclasses override this or save (the
     * storage calls save, which comes here); without either nothing is written.
     */
    public CompoundTag m_7176_(CompoundTag tag) { return tag; }

    public CompoundTag save(CompoundTag tag) { return m_7176_(tag); }

    public void m_77762_() { setDirty(true); }
    public void setDirty() { m_77762_(); }

    public void m_77760_(boolean dirty) { this.dirty = dirty; }
    public void setDirty(boolean dirty) { m_77760_(dirty); }

    public boolean m_77764_() { return dirty; }
    public boolean isDirty() { return m_77764_(); }

    /** Writes this data, when dirty, to its file (gzipped NBT, this data under "data") and marks it clean. */
    public void m_77757_(java.io.File file) {
        if (!isDirty()) return;
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("data", save(new CompoundTag()));
        try {
            java.nio.file.Files.createDirectories(file.toPath().getParent());
            try (java.io.OutputStream out = java.nio.file.Files.newOutputStream(file.toPath())) {
                net.minecraft.nbt.NbtIo.m_128947_(tag, out);
            }
        } catch (java.io.IOException e) {
            System.out.println("[server] Could not save data " + this + ": " + e);
        }
        setDirty(false);
    }
    public void save(java.io.File file) { m_77757_(file); }
}
