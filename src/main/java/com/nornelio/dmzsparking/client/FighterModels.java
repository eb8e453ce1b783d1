package com.nornelio.dmzsparking.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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
 * Looks up and caches a fighter's entity "dummy" so it can be drawn in GUIs ({@link #draw}).
 *
 * <p>The dummy is built with {@code EntityType#create} and drawn with
 * {@code InventoryScreen.renderEntityInInventory}.</p>
 *
 * <p>The entity type is resolved as {@code dmzsparking:<fighter>} if it exists, otherwise
 * {@code dragonminez:<fighter>}. Anything else has no entity to draw.</p>
 */
public final class FighterModels {

    /**
     * The first namespace that defines the id wins, so a dmzsparking entity takes priority over a
     * dragonminez one with the same path.
     */
    private static final String[] NAMESPACES = {"dmzsparking", "dragonminez"};
    /**
     * This is the height in blocks that the scale passed to fitting is meant for.
     */
    private static final float HUMAN = 1.8f;

    private final Map<String, LivingEntity> dummies = new HashMap<>();
    /**
     * Fighters that could not be modelled are remembered here so the lookup and creation are not
     * retried on every frame. close empties this set.
     */
    private final Set<String> failed = new HashSet<>();

    /** The entity type behind a fighter id, or {@code null} if neither namespace defines it. */
    public static EntityType<?> typeOf(String fighter) {
        for (String namespace : NAMESPACES) {
            ResourceLocation key = ResourceLocation.fromNamespaceAndPath(namespace, fighter);
            if (ForgeRegistries.ENTITY_TYPES.containsKey(key)) {
                return ForgeRegistries.ENTITY_TYPES.getValue(key);
            }
        }
        return null;
    }

    /** The entity type's display name for a fighter, or the raw id if it has no entity type. */
    public static Component nameOf(String fighter) {
        EntityType<?> type = typeOf(fighter);
        return type == null ? Component.m_237113_(fighter) : type.m_20676_();
    }

    /**
     * The dummy for a fighter, or {@code null} if there is no model to show: no world is open yet,
     * the fighter has no entity on either namespace, or creating it failed before.
     */
    public LivingEntity dummyOf(String fighter) {
        // Only living dummies are ever stored, so a hit here is never null.
        if (dummies.containsKey(fighter)) return dummies.get(fighter);

        Minecraft mc = Minecraft.m_91087_();
        // A fighter asked for before any world exists is not marked as failed, so it is tried
        // again once a world is open.
        if (failed.contains(fighter) || mc.f_91073_ == null) return null;

        EntityType<?> type = typeOf(fighter);
        if (type != null) {
            try {
                Entity entity = type.m_20615_(mc.f_91073_);
                if (entity instanceof LivingEntity living) {
                    dummies.put(fighter, living);
                    return living;
                }
            } catch (Exception ignored) {
                // fall through and report the fighter as unmodelled
            }
        }

        // This is reached when there is no type, when creation threw, or when the entity is not
        // living. All three are cached the same way.
        failed.add(fighter);
        return null;
    }

    /**
     * Draw a fighter's model, bottom-centred on {@code (x, bottom)}, sized by {@link #fitting}
     * and pushed forward by {@code depth}.
     *
     * @param yaw the facing, in degrees
     */
    public void draw(GuiGraphics g, String fighter, int x, int bottom, int scale, float yaw, int depth) {
        LivingEntity dummy = dummyOf(fighter);
        if (dummy == null) return;

        face(dummy, yaw);

        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(0.0, 0.0, depth);
        InventoryScreen.m_280432_(g, x, bottom, fitting(dummy, scale),
                new Quaternionf().rotateZ((float) Math.PI), new Quaternionf(), dummy);
        g.m_280168_().m_85849_();
    }

    /** {@link #draw}, centred horizontally in a window and cut off at its edges. */
    public void drawInside(GuiGraphics g, String fighter, int windowLeft, int windowTop,
                            int windowRight, int windowBottom, int bottom, int scale,
                            float yaw, int depth) {
        g.m_280588_(windowLeft, windowTop, windowRight, windowBottom);
        // Integer division rounds the centre down. For example, a window from 10 to 21 draws at x
        // 15.
        draw(g, fighter, (windowLeft + windowRight) / 2, bottom, scale, yaw, depth);
        g.m_280618_();
    }

    /**
     * The scale that keeps this entity no taller than a human drawn at {@code forHuman}.
     */
    public static int fitting(LivingEntity dummy, int forHuman) {
        float height = Math.max(0.5f, dummy.m_20206_());
        // Entities up to 1.8 blocks tall keep the full scale. Taller ones shrink in proportion,
        // but never below 4. With forHuman 30, a height of 3.6 gives 15 and a height of 1.2 gives
        // 30.
        return Math.max(4, Math.round(forHuman * (HUMAN / Math.max(HUMAN, height))));
    }

    /** Turn body and head to {@code yaw}, looking level. */
    public static void face(LivingEntity dummy, float yaw) {
        dummy.f_20883_ = yaw;
        dummy.f_20884_ = yaw;
        dummy.m_146922_(yaw);
        dummy.f_19859_ = yaw;
        dummy.m_146926_(0.0F);
        dummy.f_19860_ = 0.0F;
        dummy.f_20885_ = yaw;
        dummy.f_20886_ = yaw;
    }

    /** Release the dummies (they are never placed in the level). */
    public void close() {
        for (LivingEntity dummy : dummies.values()) {
            if (dummy != null) dummy.m_146870_();
        }
        dummies.clear();
        // Failures are cleared as well, so every fighter gets a fresh attempt after close.
        failed.clear();
    }
}
