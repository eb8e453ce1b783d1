// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.ChunkStatus (Minecraft can't be had here).
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A stage of chunk generation, in order. */
public class ChunkStatus {
    private static final List<ChunkStatus> ORDER = new ArrayList<>();

    public static final ChunkStatus EMPTY = new ChunkStatus("empty");
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts");
    public static final ChunkStatus STRUCTURE_REFERENCES = new ChunkStatus("structure_references");
    public static final ChunkStatus BIOMES = new ChunkStatus("biomes");
    public static final ChunkStatus NOISE = new ChunkStatus("noise");
    public static final ChunkStatus SURFACE = new ChunkStatus("surface");
    public static final ChunkStatus CARVERS = new ChunkStatus("carvers");
    public static final ChunkStatus FEATURES = new ChunkStatus("features");
    public static final ChunkStatus LIGHT = new ChunkStatus("light");
    public static final ChunkStatus SPAWN = new ChunkStatus("spawn");
    public static final ChunkStatus FULL = new ChunkStatus("full");
    /** SRG names. */
    public static final ChunkStatus f_62315_ = STRUCTURE_STARTS;
    public static final ChunkStatus f_62316_ = STRUCTURE_REFERENCES;
    public static final ChunkStatus f_62322_ = FEATURES;
    public static final ChunkStatus f_62326_ = FULL;

    private final String name;
    private final int index;

    /**
     * A status here carries only a name and its place in the order. The game's statuses also hold
     * their generation task, neighbour range and heightmaps, none of which exist in this stub.
     */
    private ChunkStatus(String name) {
        this.name = name;
        this.index = ORDER.size();
        ORDER.add(this);
    }

    public String getName() { return name; }

    public int getIndex() { return index; }
    public int m_62445_() { return getIndex(); }

    public boolean isOrAfter(ChunkStatus other) { return index >= other.index; }
    public boolean m_62427_(ChunkStatus other) { return isOrAfter(other); }

    public static ChunkStatus byName(String name) {
        for (ChunkStatus s : ORDER) if (s.name.equals(name)) return s;
        return EMPTY;
    }
    public static ChunkStatus m_62397_(String name) { return byName(name); }

    public static List<ChunkStatus> getStatusList() { return Collections.unmodifiableList(ORDER); }

    @Override
    public String toString() { return name; }
}
