// Stand-in for DragonMineZ's com.dragonminez.common.init.EntityAttributes (DragonMineZ can't be had here).
package com.dragonminez.common.init;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** DragonMineZ's entity attributes, found once DragonMineZ has registered them. */
public final class EntityAttributes {
    public static final RegistryObject<Attribute> KI_BLAST_DAMAGE = RegistryObject.create(new ResourceLocation("dragonminez", "ki_blast_damage"), ForgeRegistries.ATTRIBUTES);

    private EntityAttributes() {
    }
}
