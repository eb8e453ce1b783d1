/*
 * Persists story scenes in the overworld's saved-data storage, keyed by scene id, each with its
 * quest key, owner, dimension, block position, arrival and open flag. `of` loads the store or
 * creates an empty one, and `put` and `close` flag it for writing, so edits reach disk on the next
 * save. Closed scenes stay stored and still count in `anyWithin`.
 */
package com.nornelio.dmzsparking.story;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persisted story scenes, keyed by scene id: which quest a scene belongs to, its owner,
 * place and arrival, and whether it is still open.
 */
public final class StoryScenes extends SavedData {

    private static final String NAME = "dmzsparking_story_scenes";

    public record Scene(String id, String questKey, UUID owner, ResourceLocation dimension,
                        BlockPos pos, Scenes.Arrival arrival, boolean open) {

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("id", id);
            tag.m_128359_("quest", questKey);
            tag.m_128362_("owner", owner);
            tag.m_128359_("dim", dimension.toString());
            tag.m_128405_("x", pos.m_123341_());
            tag.m_128405_("y", pos.m_123342_());
            tag.m_128405_("z", pos.m_123343_());
            tag.m_128359_("arrival", arrival.name());
            tag.m_128379_("open", open);
            return tag;
        }

        /**
         * Any runtime failure while decoding, such as an arrival name unknown to `Scenes.Arrival`
         * or an unparsable dimension string, yields null instead of an exception, so one broken
         * entry cannot stop the whole store from loading.
         */
        static Scene load(CompoundTag tag) {
            try {
                return new Scene(tag.m_128461_("id"), tag.m_128461_("quest"), tag.m_128342_("owner"),
                        ResourceLocation.parse(tag.m_128461_("dim")),
                        new BlockPos(tag.m_128451_("x"), tag.m_128451_("y"), tag.m_128451_("z")),
                        Scenes.Arrival.valueOf(tag.m_128461_("arrival")), tag.m_128471_("open"));
            } catch (RuntimeException broken) {
                return null;
            }
        }

        /**
         * Records are immutable, so closing builds a copy that differs only in `open`.
         */
        Scene closed() {
            return new Scene(id, questKey, owner, dimension, pos, arrival, false);
        }
    }

    /**
     * Insertion order is kept, so `all()`, `openFor` and the saved list come out in the order
     * scenes were first put. Putting an existing id replaces the scene in its old position.
     */
    private final Map<String, Scene> all = new LinkedHashMap<>();

    public static StoryScenes of(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(StoryScenes::load, StoryScenes::new, NAME);
    }

    public Scene get(String id) {
        return all.get(id);
    }

    /**
     * Returns a snapshot, so callers cannot change the map through it.
     */
    public List<Scene> all() {
        return List.copyOf(all.values());
    }

    public void put(Scene scene) {
        all.put(scene.id(), scene);
        m_77762_();
    }

    /** Marks an open scene as closed. */
    public void close(String id) {
        Scene s = all.get(id);
        // Closing an unknown or already closed id changes nothing and leaves the store unflagged.
        if (s != null && s.open()) {
            all.put(id, s.closed());
            m_77762_();
        }
    }

    /** The open scenes owned by {@code owner}. */
    public List<Scene> openFor(UUID owner) {
        List<Scene> out = new ArrayList<>();
        for (Scene s : all.values()) {
            if (s.open() && s.owner().equals(owner)) {
                out.add(s);
            }
        }
        return out;
    }

    /** Whether any scene, open or closed, lies in the dimension within {@code range} of the position. */
    public boolean anyWithin(ResourceLocation dimension, BlockPos pos, double range) {
        // Squared distances are compared to avoid a square root. For example, range 8 gives 64,
        // and a scene offset by (6, 0, 6) has 72, so it is outside.
        double r2 = range * range;
        for (Scene s : all.values()) {
            if (s.dimension().equals(dimension) && s.pos().m_123331_(pos) <= r2) {
                return true;
            }
        }
        return false;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag out = new ListTag();
        for (Scene s : all.values()) {
            out.add(s.save());
        }
        tag.m_128365_("scenes", out);
        return tag;
    }

    public static StoryScenes load(CompoundTag tag) {
        StoryScenes made = new StoryScenes();
        ListTag list = tag.m_128437_("scenes", 10); // 10 = compound tag type
        for (int i = 0; i < list.size(); i++) {
            Scene s = Scene.load(list.m_128728_(i));
            // Entries that failed to decode are skipped, and the rest still load.
            if (s != null) {
                made.all.put(s.id(), s);
            }
        }
        return made;
    }
}
