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

        public static final com.mojang.serialization.Codec<Projection> CODEC = com.mojang.serialization.Codec.STRING.xmap(
                s -> valueOf(s.toUpperCase(Locale.ROOT)), Projection::m_7912_);

        @Override
        public String m_7912_() { return name().toLowerCase(Locale.ROOT); }
    }

    /** The registry of template pools (data files under worldgen/template_pool). */
    public static final net.minecraft.resources.ResourceKey<net.minecraft.core.Registry<StructureTemplatePool>> REGISTRY =
            net.minecraft.resources.ResourceKey.createRegistryKey(new net.minecraft.resources.ResourceLocation("minecraft", "worldgen/template_pool"));

    /** A pool as its data file gives it: "elements", each with its "weight" (repeated that often here). */
    public static final com.mojang.serialization.Codec<StructureTemplatePool> DIRECT_CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.<com.mojang.datafixers.util.Pair<StructurePoolElement, Integer>>create(i -> i.group(
                    StructurePoolElement.CODEC.fieldOf("element").forGetter(com.mojang.datafixers.util.Pair::getFirst),
                    com.mojang.serialization.Codec.intRange(1, 150).fieldOf("weight").forGetter(com.mojang.datafixers.util.Pair::getSecond)
            ).apply(i, com.mojang.datafixers.util.Pair::of)).listOf().fieldOf("elements").codec().xmap(entries -> {
                List<StructurePoolElement> all = new ArrayList<>();
                for (var e : entries) for (int n = 0; n < e.getSecond(); n++) if (e.getFirst() != null) all.add(e.getFirst());
                return new StructureTemplatePool(all);
            }, pool -> pool.elements.stream().map(e -> com.mojang.datafixers.util.Pair.of(e, 1)).toList());

    /** Pools by id (or written out in place). */
    public static final com.mojang.serialization.Codec<net.minecraft.core.Holder<StructureTemplatePool>> CODEC =
            net.minecraft.resources.RegistryOps.holder(REGISTRY, () -> DIRECT_CODEC);

    private final List<StructurePoolElement> elements;

    public StructureTemplatePool(List<StructurePoolElement> elements) {
        this.elements = Collections.unmodifiableList(new ArrayList<>(elements));
    }

    public List<StructurePoolElement> elements() { return elements; }

    public int size() { return elements.size(); }
}
