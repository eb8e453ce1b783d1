// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.Collections;
import java.util.List;

/** A list of block processors (processors themselves are not modelled; the list is kept). */
public class StructureProcessorList {
    /** A processor list as its data file gives it: "processors", kept as read. */
    public static final com.mojang.serialization.Codec<StructureProcessorList> DIRECT_CODEC = new com.mojang.serialization.Codec<>() {
        @Override
        public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<StructureProcessorList, T>> decode(
                com.mojang.serialization.DynamicOps<T> ops, T input) {
            return ops.get(input, "processors").flatMap(ops::getStream)
                    .map(all -> com.mojang.datafixers.util.Pair.of(new StructureProcessorList(all.toList()), input));
        }

        @Override
        public <T> com.mojang.serialization.DataResult<T> encode(StructureProcessorList list, com.mojang.serialization.DynamicOps<T> ops, T prefix) {
            return com.mojang.serialization.DataResult.error(() -> "processor lists are not written here");
        }
    };
    /** Processor lists by id (or written out in place). */
    public static final com.mojang.serialization.Codec<net.minecraft.core.Holder<StructureProcessorList>> CODEC =
            net.minecraft.resources.RegistryOps.holder(net.minecraft.core.registries.Registries.f_257011_, () -> DIRECT_CODEC);

    private final List<Object> list;

    public StructureProcessorList(List<?> list) {
        this.list = Collections.unmodifiableList(new java.util.ArrayList<>(list));
    }

    public List<Object> list() { return list; }

    @Override
    public String toString() { return "ProcessorList[" + list + "]"; }
}
