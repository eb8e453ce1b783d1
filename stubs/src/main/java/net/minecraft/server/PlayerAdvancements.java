// Stand-in for Minecraft 1.20.1's net.minecraft.server.PlayerAdvancements (Minecraft can't be had here).
package net.minecraft.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;

/** Which criteria of which advancements a player has met. */
public class PlayerAdvancements {
    private final Map<ResourceLocation, Set<String>> met = new HashMap<>();

    /** Marks the criterion met; false when it already was or the advancement has no such criterion. */
    public boolean m_135988_(Advancement advancement, String criterion) {
        if (!advancement.criteria().isEmpty() && !advancement.criteria().contains(criterion)) return false;
        return met.computeIfAbsent(advancement.m_138327_(), k -> new HashSet<>()).add(criterion);
    }

}
