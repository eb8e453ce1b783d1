/*
 * Registers the client-side look of the personal dragon balls on the mod event bus during client
 * startup. It gives the Black Star and corrupted ball items a shared "dmzsparking:star" property
 * whose value is the stack's star rating from PersonalBallItem.star. It also binds the personal
 * ball block entity type to PersonalBallRenderer.
 */
package com.nornelio.dmzsparking.dragonballs;

import com.nornelio.dmzsparking.SparkingItems;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** The client's half of the personal dragon balls: their item look and their block renderer. */
@Mod.EventBusSubscriber(modid = "dmzsparking", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PersonalBallsClient {

    private PersonalBallsClient() {}

    @SubscribeEvent
    public static void onSetup(FMLClientSetupEvent event) {
        // Setup handlers may run off the main thread, so enqueueWork defers the property
        // registration to it.
        event.enqueueWork(() -> {
            // Both items use one property id, so a 4-star stack reports 4.0 to either item's model
            // overrides.
            ResourceLocation star = new ResourceLocation("dmzsparking", "star");
            ItemProperties.register(SparkingItems.BLACK_STAR_DRAGON_BALL.get(), star,
                    (stack, level, entity, seed) -> (float) PersonalBallItem.star(stack));
            ItemProperties.register(SparkingItems.CORRUPTED_DRAGON_BALL.get(), star,
                    (stack, level, entity, seed) -> (float) PersonalBallItem.star(stack));
        });
    }

    /** Registers the renderer of the personal ball block entity. */
    @SubscribeEvent
    public static void onRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The factory ignores the context and builds a fresh PersonalBallRenderer each time it is
        // called.
        event.registerBlockEntityRenderer(PersonalBallBlocks.ENTITY.get(),
                context -> new PersonalBallRenderer());
    }
}
