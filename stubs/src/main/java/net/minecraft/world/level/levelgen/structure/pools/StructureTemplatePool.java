// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** A pool of elements for jigsaw structures. */
public class StructureTemplatePool {
    /** How pieces meet the terrain. */
    public enum Projection implements StringRepresentable {
        TERRAIN_MATCHING, RIGID;

        @Override
        public String m_7912_() { return name().toLowerCase(Locale.ROOT); }
    }

    private final List<StructurePoolElement> elements;

    public StructureTemplatePool(List<StructurePoolElement> elements) {
        this.elements = Collections.unmodifiableList(new ArrayList<>(elements));
    }

    public List<StructurePoolElement> elements() { return elements; }

    public int size() { return elements.size(); }
}
