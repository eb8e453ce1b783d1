// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.Advancement (Minecraft can't be had here).
package net.minecraft.advancements;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

/** An advancement: its id and the names of its criteria (done when all are met). */
public class Advancement {
    private final ResourceLocation id;
    private final Set<String> criteria;

    public Advancement(ResourceLocation id, Set<String> criteria) {
        this.id = id;
        this.criteria = Collections.unmodifiableSet(new LinkedHashSet<>(criteria));
    }

    public ResourceLocation m_138327_() {
        return id;
    }

    public Set<String> criteria() {
        return criteria;
    }

    @Override
    public String toString() {
        return "Advancement[" + id + "]";
    }
}
