// Stand-in for DragonMineZ's com.dragonminez.common.init.EntityAttributes (DragonMineZ can't be had here).
package com.dragonminez.common.init;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** DragonMineZ's entity attributes; created when {@link #register} has attached them to the mod bus. */
public final class EntityAttributes {
    public static final DeferredRegister<Attribute> REGISTRY = DeferredRegister.create(ForgeRegistries.ATTRIBUTES, "dragonminez");

    public static final RegistryObject<Attribute> KI_BLAST_DAMAGE = REGISTRY.register("ki_blast_damage",
            () -> new Attribute("attribute.name.dragonminez.ki_blast_damage", 1.0, 0.0, 2048.0));

    private EntityAttributes() {
    }

    public static void register(IEventBus bus) {
        REGISTRY.register(bus);
    }
}
