// Stand-in for DragonMineZ's main mod class (DragonMineZ can't be had here).
package com.dragonminez;

import com.dragonminez.common.init.EntityAttributes;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.MainSounds;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * The "dragonminez" mod. Loading it attaches DragonMineZ's entity types, sounds, items, dragon balls,
 * effects and attributes to its mod bus and reads (on a first start: writes) its configs; its game
 * listeners (DMZServerEvents) are registered as an @Mod.EventBusSubscriber of this mod.
 */
@Mod(DragonMineZ.MOD_ID)
public class DragonMineZ {
    public static final String MOD_ID = "dragonminez";

    public DragonMineZ() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        MainEntities.register(modBus);
        MainSounds.register(modBus);
        MainItems.register(modBus);
        com.dragonminez.common.init.MainBlocks.register(modBus);
        com.dragonminez.common.init.MainFluids.register(modBus);
        MainEffects.register(modBus);
        EntityAttributes.register(modBus);
        com.dragonminez.common.init.MainParticles.register(modBus);
        com.dragonminez.server.world.structure.helper.DMZStructures.register(modBus);
        modBus.addListener(DragonMineZ::onAttributes);
        com.dragonminez.common.config.ConfigManager.initialize();
    }

    /** Attributes of DragonMineZ's living entity types. */
    private static void onAttributes(net.minecraftforge.event.entity.EntityAttributeCreationEvent event) {
        event.put(MainEntities.SPACE_POD.get(), com.dragonminez.common.init.entities.vehicle.VehicleEntity.createAttributes());
        event.put(MainEntities.CAR.get(), com.dragonminez.common.init.entities.vehicle.VehicleEntity.createAttributes());
        event.put(MainEntities.FRIEZA_CAPSULE.get(), com.dragonminez.common.init.entities.vehicle.VehicleEntity.createAttributes());
        for (var saga : MainEntities.SAGAS) {
            event.put(saga.get(), com.dragonminez.common.init.entities.sagas.DBSagasEntity.createAttributes().m_22265_());
        }
    }
}
