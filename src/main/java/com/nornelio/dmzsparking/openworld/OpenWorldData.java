/*
 * Keeps the open world's state as one compound tag that is saved with the world. of() fetches or
 * creates it from the server's saved-data storage under NAME, sub() hands out named child tags
 * that callers edit in place, and the save override writes the whole tag out.
 */
package com.nornelio.dmzsparking.openworld;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class OpenWorldData extends SavedData {
    static final String NAME = "dmzsparking_openworld";

    private CompoundTag data = new CompoundTag();

    static OpenWorldData of(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(OpenWorldData::load, OpenWorldData::new, NAME);
    }

    static OpenWorldData load(CompoundTag tag) {
        OpenWorldData d = new OpenWorldData();
        d.data = tag.m_6426_();
        return d;
    }

    CompoundTag data() {
        return data;
    }

    /** One named sub-tag, created on first use. */
    CompoundTag sub(String key) {
        // 10 is the compound tag type
        if (!data.m_128425_(key, 10)) {
            data.m_128365_(key, new CompoundTag());
        }
        // Hands back the stored child itself, so edits made through it land in data and are saved
        // with it.
        return data.m_128469_(key);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128391_(data);
        return tag;
    }
}
