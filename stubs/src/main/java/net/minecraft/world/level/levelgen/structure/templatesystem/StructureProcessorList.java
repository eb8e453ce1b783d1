// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.Collections;
import java.util.List;

/** A list of block processors (processors themselves are not modelled; the list is kept). */
public class StructureProcessorList {
    private final List<Object> list;

    public StructureProcessorList(List<?> list) {
        this.list = Collections.unmodifiableList(new java.util.ArrayList<>(list));
    }

    public List<Object> list() { return list; }

    @Override
    public String toString() { return "ProcessorList[" + list + "]"; }
}
