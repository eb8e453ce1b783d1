// Stand-in for Forge's net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions (Forge can't be had here).
package net.minecraftforge.client.extensions.common;

import com.mojang.blaze3d.shaders.FogShape;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.resources.ResourceLocation;
import org.joml.Vector3f;

/** Client-side looks of a fluid type: textures, tint and fog. */
public interface IClientFluidTypeExtensions {
    /**
     * Forge's static of(...) lookups for a fluid's registered extensions are absent here; only
     * DEFAULT is reachable statically.
     */
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {
    };

    default int getTintColor() {
        return 0xFFFFFFFF;
    }

    default ResourceLocation getStillTexture() {
        return null;
    }

    default ResourceLocation getFlowingTexture() {
        return null;
    }

    default ResourceLocation getOverlayTexture() {
        return null;
    }

    default ResourceLocation getRenderOverlayTexture(net.minecraft.client.Minecraft mc) {
        return null;
    }

    default Vector3f modifyFogColor(Camera camera, float partialTick, ClientLevel level, int renderDistance,
                                    float darkenWorldAmount, Vector3f fluidFogColor) {
        return fluidFogColor;
    }

    default void modifyFogRender(Camera camera, FogRenderer.FogMode mode, float renderDistance, float partialTick,
                                 float nearDistance, float farDistance, FogShape shape) {
    }
}
