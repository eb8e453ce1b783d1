/*
 * Client-side setup for vehicles, driven by Forge events. The outer class listens on the mod bus
 * to register renderers and item model properties, and `preview` turns a server preview message
 * into an alert or confirm screen. The nested `Outline` and `Fallback` classes listen on the
 * default game bus. `Outline` hides the block outline on vehicle blocks, and `Fallback` hands the
 * after-block-entities stage to `VehicleAnchorRenderer.drawMissed`.
 */
package com.nornelio.dmzsparking.vehicle.client;

import com.nornelio.dmzsparking.vehicle.ShipNet;
import com.nornelio.dmzsparking.vehicle.VehicleAnchorBlock;
import com.nornelio.dmzsparking.vehicle.VehicleHullBlock;
import com.nornelio.dmzsparking.vehicle.VehicleItem;
import com.nornelio.dmzsparking.vehicle.VehicleRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderHighlightEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Client-only wiring: renderers, item properties, preview screens. */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VehicleClient {

    private VehicleClient() {}

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // A new renderer is built per context, and its constructor stores itself in the static
        // instance that drawMissed uses, so the last one built does the fallback drawing.
        event.registerBlockEntityRenderer(VehicleRegistration.ANCHOR_ENTITY.get(), ctx -> new VehicleAnchorRenderer());
        event.registerEntityRenderer(VehicleRegistration.ROUND_SHIP.get(), RoundShipRenderer::new);
        // Seats are drawn as nothing.
        event.registerEntityRenderer(VehicleRegistration.SEAT.get(), NoopRenderer::new);
        event.registerEntityRenderer(VehicleRegistration.SCENERY.get(), SceneryRenderer::new);
        event.registerEntityRenderer(VehicleRegistration.SHIP_HULL.get(), ShipHullRenderer::new);
    }

    @SubscribeEvent
    public static void onSetup(FMLClientSetupEvent event) {
        // Item property registration is queued to the main thread through enqueueWork rather than
        // run directly in the setup event.
        event.enqueueWork(() -> {
            // Item models can switch on the ship_kind and ship_state predicates, whose values come
            // from the stack through VehicleItem.
            ItemProperties.register(VehicleRegistration.SHIP_ITEM.get(),
                    new ResourceLocation("dmzsparking", "ship_kind"),
                    (stack, level, entity, seed) -> VehicleItem.iconKind(stack));
            ItemProperties.register(VehicleRegistration.SHIP_ITEM.get(),
                    new ResourceLocation("dmzsparking", "ship_state"),
                    (stack, level, entity, seed) -> VehicleItem.iconState(stack));
        });
    }

    /**
     * Shows the server's preview lines. With a command and a confirm label it
     * is a confirm screen that sends the command on yes, or the decline
     * command (if any) on no; otherwise a plain alert.
     */
    public static void preview(ShipNet.Preview p) {
        Minecraft mc = Minecraft.m_91087_();
        MutableComponent text = Component.m_237119_();
        // Each line after the first gets a preceding newline, so lines A and B give "A\nB" with no
        // leading break.
        for (int i = 0; i < p.lines().size(); i++) {
            text.m_7220_(i == 0 ? Component.m_237119_() : Component.m_237113_("\n")).m_7220_(p.lines().get(i));
        }
        Component back = Component.m_237115_("message.dmzsparking.vehicle.travel_back");
        // With no command or an empty confirm label there is nothing to confirm, so an alert with
        // the travel-back button is shown, and closing it clears the screen.
        if (p.command().isEmpty() || p.confirm().getString().isEmpty()) {
            mc.m_91152_(new AlertScreen(() -> mc.m_91152_(null), p.title(), text, back, true));
            return;
        }
        // A decline is offered only when the preview carries a decline command.
        boolean offer = !p.decline().isEmpty();
        mc.m_91152_(new ConfirmScreen(yes -> {
            mc.m_91152_(null);
            // Yes sends the command; no sends the decline only when one is offered, and otherwise
            // just closes the screen.
            if (mc.f_91074_ != null && (yes || offer)) mc.f_91074_.f_108617_.m_246623_(yes ? p.command() : p.decline());
        }, p.title(), text, p.confirm(), offer && !p.declineLabel().getString().isEmpty() ? p.declineLabel() : back));
    }

    /** Suppresses the block outline on vehicle hull and anchor blocks. */
    @Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
    public static final class Outline {

        private Outline() {}

        @SubscribeEvent
        public static void onHighlight(RenderHighlightEvent.Block event) {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level == null) return;
            // The block is read from the client level at the targeted position.
            Block block = level.m_8055_(event.getTarget().m_82425_()).m_60734_();
            // Cancelling the event stops the outline being drawn for hull and anchor blocks.
            if (block instanceof VehicleHullBlock || block instanceof VehicleAnchorBlock) event.setCanceled(true);
        }
    }

    /** After the block entities, draws the large ships the block entity pass missed. */
    @Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
    public static final class Fallback {

        private Fallback() {}

        @SubscribeEvent
        public static void onStage(RenderLevelStageEvent event) {
            // The event fires for every stage, so drawMissed runs only once the block entity pass
            // has filled the drawn set, and drawMissed clears that set for the next frame.
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
                VehicleAnchorRenderer.drawMissed(event);
            }
        }
    }
}
