package com.nornelio.dmzsparking.testbau.rumpf;

import com.nornelio.dmzsparking.dev.DevMode;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The on/off of the hull experiment, and a mark in the world's saved data that records that the
 * world has been armed.
 */
public final class HullSwitch {

    public static final boolean ENABLED = true;

    /** Name of the mark in the overworld's saved data. */
    static final String MARK = "dmzsparking_test_hull";

    private HullSwitch() {
    }

    public static boolean on() {
        // The result follows DevMode alone.
        if (DevMode.on()) {
            return true;
        }
        return false;
    }

    /**
     * Whether the overworld carries the mark.
     */
    static boolean armed(MinecraftServer server) {
        ServerLevel overworld = server.m_129783_();
        // This lookup creates nothing. A null result means the mark does not exist in this world.
        return overworld != null && overworld.m_8895_().m_164858_(Mark::load, MARK) != null;
    }

    /** Creates the mark if needed and flags it for saving. */
    static void arm(MinecraftServer server) {
        ServerLevel overworld = server.m_129783_();
        if (overworld != null) {
            // Both lookups load through Mark::load, so an existing mark keeps its stored time.
            overworld.m_8895_().m_164861_(Mark::load, Mark::new, MARK).m_77762_();
        }
    }

    /** The mark itself: the time of its first save. */
    static final class Mark extends SavedData {

        private long since;

        static Mark load(CompoundTag tag) {
            Mark data = new Mark();
            data.since = tag.m_128454_("since");
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            // A value of 0 means not yet stamped. The first save stamps the current time, and
            // later saves write the same value back.
            if (since == 0) {
                since = System.currentTimeMillis();
            }
            tag.m_128356_("since", since);
            return tag;
        }
    }
}
