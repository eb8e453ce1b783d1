// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.LevelResource (Minecraft can't be had here).
package net.minecraft.world.level.storage;

/** A named file or folder inside a world's save folder. */
public class LevelResource {
    public static final LevelResource PLAYER_ADVANCEMENTS_DIR = new LevelResource("advancements");
    public static final LevelResource PLAYER_STATS_DIR = new LevelResource("stats");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
    public static final LevelResource f_78176_ = PLAYER_DATA_DIR;
    public static final LevelResource LEVEL_DATA_FILE = new LevelResource("level.dat");
    public static final LevelResource GENERATED_DIR = new LevelResource("generated");
    public static final LevelResource DATAPACK_DIR = new LevelResource("datapacks");
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource f_78182_ = ROOT;

    private final String id;

    /**
     * This constructor is public here, so any name can be made. In Minecraft it is private, so
     * only the class's own constants exist.
     */
    public LevelResource(String id) {
        this.id = id;
    }

    public String getId() { return id; }
    public String m_78187_() { return getId(); }

    @Override
    public String toString() { return "/" + id; }
}
