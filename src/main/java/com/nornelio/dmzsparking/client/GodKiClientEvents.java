/*
 * Client-only holder on the mod event bus that keeps one shared renderer provider, which turns
 * each renderer context it is given into a new DragonMineZ sagas renderer.
 */
package com.nornelio.dmzsparking.client;

import com.dragonminez.client.init.entities.renderer.sagas.DBSagasRenderer;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribes only on the client dist and the mod bus, the bus where Forge posts renderer
 * registration events.
 */
@Mod.EventBusSubscriber(
        modid = "dmzsparking",
        bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT
)
public final class GodKiClientEvents {

    /**
     * One stateless provider is shared, yet each call still builds a fresh renderer.
     */
    private static final EntityRendererProvider PROVIDER = new Provider();

    private GodKiClientEvents() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
    }

    /** Supplies DragonMineZ's sagas renderer. */
    private static final class Provider implements EntityRendererProvider {

        /**
         * The context passed in is handed straight to the renderer's constructor.
         */
        @Override
        public EntityRenderer m_174009_(EntityRendererProvider.Context context) {
            return new DBSagasRenderer(context);
        }
    }
}
