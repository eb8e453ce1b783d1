// Stand-in for Minecraft 1.20.1's net.minecraft.tags.TagKey (Minecraft can't be had here).
package net.minecraft.tags;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The name of a tag (a named set of entries) of one registry. Keys are interned. */
public final class TagKey<T> {
    /**
     * Keys stored here are never dropped, unlike the game's TagKey, which interns them weakly; in
     * both, equal keys are the same object.
     */
    private static final Map<String, TagKey<?>> INTERNED = new ConcurrentHashMap<>();

    private final ResourceKey<? extends Registry<T>> registry;
    private final ResourceLocation location;

    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    @SuppressWarnings("unchecked")
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        String id = registry.m_135782_() + " / " + location;
        return (TagKey<T>) INTERNED.computeIfAbsent(id, k -> new TagKey<>(registry, location));
    }

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return m_203882_(registry, location);
    }

    public ResourceKey<? extends Registry<T>> registry() {
        return registry;
    }

    public ResourceLocation location() {
        return location;
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.m_135782_() + " / " + location + "]";
    }
}
