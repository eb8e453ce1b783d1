/*
 * Makes a translucent copy of a vehicle texture on demand. of caches results by source texture.
 * make reads the image through the resource manager, lowers every alpha above MOST to MOST without
 * touching color, and registers the result as a DynamicTexture under a dmzsparking ship_glass id.
 * If any step throws, the source texture itself is cached and returned, so the failed copy is not
 * retried.
 */
package com.nornelio.dmzsparking.vehicle.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * 载具玻璃贴图的运行时变体.
 *
 * 读入原贴图, 把 alpha 高于 MOST 的像素压到 MOST, 注册成一张动态贴图, 好让玻璃画出来是透的.
 * 每张原贴图只做一次; 读不到时退回原贴图.
 */
public final class ShipGlass {

    /** 玻璃贴图里 alpha 的上限 */
    static final int MOST = 165;

    /**
     * Maps each source texture to the id to draw with: the made copy, or after a failure the
     * source itself.
     */
    private static final Map<ResourceLocation, ResourceLocation> MADE = new ConcurrentHashMap<>();

    private ShipGlass() {}

    public static ResourceLocation of(ResourceLocation texture) {
        // ConcurrentHashMap.computeIfAbsent runs make at most once per key, including when calls
        // for the same texture overlap.
        return MADE.computeIfAbsent(texture, ShipGlass::make);
    }

    /** 把 alpha 压到不超过 MOST */
    static int capped(int alpha) {
        return Math.min(alpha, MOST);
    }

    private static ResourceLocation make(ResourceLocation texture) {
        Minecraft mc = Minecraft.m_91087_();
        try (InputStream in = mc.m_91098_().m_215595_(texture)) {
            NativeImage image = NativeImage.m_85058_(in);
            int opaque = 0;
            for (int y = 0; y < image.m_85084_(); y++) {
                for (int x = 0; x < image.m_84982_(); x++) {
                    int c = image.m_84985_(x, y);
                    // The unsigned shift and mask take the top byte as alpha. For c = 0xF0xxxxxx,
                    // a = 240, which is written back as 165 << 24 with the low 24 bits unchanged.
                    int a = c >>> 24 & 0xff;
                    if (a > MOST) {
                        opaque++;
                        // 只压 alpha, 颜色保持原样
                        image.m_84988_(x, y, capped(a) << 24 | (c & 0x00ffffff));
                    }
                }
            }
            // Slashes in the path become underscores, so textures/entity/ship.png gives
            // ship_glass/textures_entity_ship.png; two textures differing only in namespace map to
            // the same id.
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("dmzsparking", "ship_glass/" + texture.m_135815_().replace('/', '_'));
            mc.m_91097_().m_118495_(id, new DynamicTexture(image));
            // opaque counts only the pixels that were lowered; pixels at or below MOST are not
            // rewritten.
            DMZSparking.LOGGER.info("[Vehicle] glass of {} drawn see-through: {} pixels above alpha {} lowered to it.", texture, opaque, MOST);
            return id;
        } catch (Exception unreadable) {
            DMZSparking.LOGGER.warn("[Vehicle] glass of {} could not be copied - drawn from the texture as shipped: {}", texture, unreadable.toString());
            return texture;
        }
    }
}
