/*
 * Client-only handlers on the mod event bus. They bind OwnShipBodyRenderer to the BODY entity type
 * and register colour handlers for the plating block and its item. Both colour handlers go through
 * ShipPlatingBlock.tint, so a placed plate and its item of the same colour get the same RGB.
 */
package com.nornelio.dmzsparking.vehicle.own.client;

import com.nornelio.dmzsparking.vehicle.own.OwnShipRegistration;
import com.nornelio.dmzsparking.vehicle.own.ShipPlatingBlock;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.DyeColor;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-Anmeldung: Renderer des Schiffskörpers und Farben der Platten. */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class OwnShipClient {
    private OwnShipClient() {
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The constructor reference serves as the factory the registration event calls to build
        // the renderer.
        event.registerEntityRenderer(OwnShipRegistration.BODY.get(), OwnShipBodyRenderer::new);
    }

    /** Der Block wird in der Farbe seines Zustands eingefärbt. */
    @SubscribeEvent
    public static void blocks(RegisterColorHandlersEvent.Block event) {
        // The tintIndex, level and position are ignored, so every tinted layer of the block takes
        // the colour stored in its COLOR state.
        event.register((state, level, position, tintIndex) ->
                ShipPlatingBlock.tint(state.m_61143_(ShipPlatingBlock.COLOR)), OwnShipRegistration.PLATING.get());
    }

    /** Das Item trägt die Farbe im BlockStateTag; ohne Tag ist es weiß. */
    @SubscribeEvent
    public static void items(RegisterColorHandlersEvent.Item event) {
        event.register((stack, tintIndex) -> {
            // This may be null for an item without a BlockStateTag, and the next line checks for
            // that.
            CompoundTag state = stack.m_41737_("BlockStateTag");
            // With no tag, an empty name goes to DyeColor.m_41057_ along with WHITE, giving the
            // white case named in the comment above.
            return ShipPlatingBlock.tint(DyeColor.m_41057_(state == null ? "" : state.m_128461_("color"), DyeColor.WHITE));
        }, OwnShipRegistration.PLATING_ITEM.get());
    }
}
