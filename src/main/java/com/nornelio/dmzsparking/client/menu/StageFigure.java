package com.nornelio.dmzsparking.client.menu;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.arena.v2.client.PreviewOrientationPolicy;
import com.nornelio.dmzsparking.arena.v2.client.PreviewScalePolicy;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Quaternionf;

/**
 * Stands a figure on screen and sways it.
 * <p>
 * The entity is built against the client world but never added to it.
 */
final class StageFigure {

    /** The figure being shown, or null when there is none. */
    private LivingEntity body;

    /** The idle sway: one full swing every six seconds, this many degrees either way. */
    private static final double SWING_MILLIS = 6000.0;
    private static final float SWING = 12.0f;

    private ResourceLocation showing;

    /** Where the figure faces at rest. */
    private float restYaw = 215.0f;

    /** How much of the stage a body may fill, by what kind of body it is. */
    private PreviewScalePolicy.Kind kind = PreviewScalePolicy.Kind.NORMAL;

    /**
     * Stands the figure of the given entity type; asking again for the same type does nothing.
     *
     * @param type the entity type to show, or null for none
     */
    void show(ResourceLocation type) {
        // Asking for the same type again, null included, keeps the figure as it is.
        if (type == null ? showing == null : type.equals(showing)) return;
        // close() clears showing, so it must run before showing is set.
        close();
        showing = type;
        Minecraft mc = Minecraft.m_91087_();
        // showing stays set even when nothing is built, so the same type asked again returns
        // early.
        if (type == null || mc.f_91073_ == null || !ForgeRegistries.ENTITY_TYPES.containsKey(type)) {
            return;
        }
        try {
            EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(type);
            Entity made = entityType == null ? null : entityType.m_20615_(mc.f_91073_);
            if (made instanceof LivingEntity living) {
                body = living;
                kind = PreviewScalePolicy.kindOf(type.m_135815_(), living);
                restYaw = PreviewOrientationPolicy.yawFor(type.m_135815_());
            } else if (made != null) {
                // A type that builds something that is not living is discarded at once.
                made.m_146870_();
            }
        } catch (RuntimeException cannotBuild) {
            // Any failure to build leaves no figure and is only logged at debug.
            DMZSparking.LOGGER.debug("[Menu] no stage figure for {}", type, cannotBuild);
            body = null;
        }
    }

    boolean present() {
        return body != null;
    }

    Component name() {
        return body == null ? Component.m_237119_() : body.m_5446_();
    }

    /** The figure's battle power, or -1 when it is not a {@link DBSagasEntity}. */
    long battlePower() {
        return body instanceof DBSagasEntity sagas ? sagas.getBattlePower() : -1L;
    }

    /**
     * Draws the body with its feet at the given point, through {@link InventoryScreen}'s entity renderer.
     *
     * @param footX the bottom-centre of the drawing
     * @param boxW  the area it has, scaled by {@link PreviewScalePolicy}
     */
    void render(GuiGraphics g, float footX, float footY, int boxW, int boxH) {
        if (body == null) return;
        // phase runs 0 to 1 over six seconds. At 1500 ms it is 0.25, where the sine is 1, so the
        // turn is restYaw + 12.
        double phase = (System.currentTimeMillis() % SWING_MILLIS) / SWING_MILLIS;
        float turn = restYaw + (float) (Math.sin(phase * Math.PI * 2.0) * SWING);
        face(body, turn);
        int scale = PreviewScalePolicy.scale(kind, body, boxW, boxH);

        // Half a turn about Z so the model stands upright in GUI space.
        InventoryScreen.m_280432_(g, Math.round(footX), Math.round(footY), scale,
            new Quaternionf().rotateZ((float) Math.PI), null, body);
    }

    /** Advances the body's tick count, which the renderer reads to keep animations moving. */
    void tick() {
        // The entity is never in the world, so nothing else ticks it.
        if (body != null) body.f_19797_++;
    }

    void close() {
        if (body != null) {
            // Discarded when it is replaced or closed.
            body.m_146870_();
            body = null;
        }
        showing = null;
    }

    /** Sets every yaw, current and previous, since the renderer interpolates between them. */
    private static void face(LivingEntity body, float yaw) {
        body.f_20883_ = yaw;
        body.f_20884_ = yaw;
        body.f_20885_ = yaw;
        body.f_20886_ = yaw;
        body.m_146922_(yaw);
        body.f_19859_ = yaw;
        // Pitch is zeroed, current and previous, so the figure looks straight ahead.
        body.m_146926_(0.0f);
        body.f_19860_ = 0.0f;
    }
}
