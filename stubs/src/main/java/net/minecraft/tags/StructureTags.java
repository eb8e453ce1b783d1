// Stand-in for Minecraft 1.20.1's net.minecraft.tags.StructureTags (Minecraft can't be had here).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * The vanilla Structure tags the mod asks about. Their real names are not known here, so each is
 * named minecraft:<its field name>; which entries a tag holds is kept with the entries.
 */
public final class StructureTags {
    private StructureTags() {
    }

    private static TagKey<Structure> create(String name) {
        return TagKey.m_203882_(Registries.f_256944_, new ResourceLocation("minecraft", name));
    }

    public static final TagKey<Structure> f_215889_ = create("f_215889_");
}
