/*
 * Draws an OwnShipBody as the block states it lists, each one a block model placed at its own
 * offset from the entity. When the body reports its blocks hidden, only the base renderer's output
 * remains. The blocks come from body.drawn, called with the limit OwnShipBody.mostDrawn(). All
 * blocks share the entity's light value.
 */
package com.nornelio.dmzsparking.vehicle.own.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.nornelio.dmzsparking.vehicle.own.OwnShipBody;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * Zeichnet die Blöcke eines Schiffskörpers.
 */
public class OwnShipBodyRenderer extends EntityRenderer<OwnShipBody> {
    public OwnShipBodyRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(OwnShipBody body, float yaw, float tick, PoseStack pose, MultiBufferSource buffers, int light) {
        super.m_7392_(body, yaw, tick, pose, buffers, light);

        if (body.blocksHidden()) {
            return;
        }

        // Jeder Block um seinen Versatz verschoben, in X und Z auf die Entity zentriert.
        BlockRenderDispatcher blocks = Minecraft.m_91087_().m_91289_();
        for (OwnShipBody.Drawn d : body.drawn(OwnShipBody.mostDrawn())) {
            // Each push is paired with the pop after drawing, so one block's translation never
            // adds onto the next one's.
            pose.m_85836_();
            // X and Z are shifted by half a block to centre each block on the entity, while Y is
            // not. For example, offset (2, 1, -1) becomes a translation of (1.5, 1, -1.5).
            pose.m_85837_(d.offset().m_123341_() - 0.5D, d.offset().m_123342_(), d.offset().m_123343_() - 0.5D);
            // Every block gets the same light value passed in for the entity, not a light value of
            // its own.
            blocks.m_110912_(d.state(), pose, buffers, light, OverlayTexture.f_118083_);
            pose.m_85849_();
        }
    }

    /** Die Blöcke kommen aus dem Block-Atlas. */
    @Override
    public ResourceLocation m_5478_(OwnShipBody body) {
        return InventoryMenu.f_39692_;
    }
}
