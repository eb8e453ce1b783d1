// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.FogRenderer (Minecraft can't be had here).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.Camera;

/** Sets the shader fog (kept in RenderSystem). */
public class FogRenderer {
    public enum FogMode {
        FOG_SKY, FOG_TERRAIN
    }

    /** No fog: the fog starts beyond any distance. */
    public static void setupNoFog() {
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
    }

    public static void m_109017_() {
        setupNoFog();
    }

    /** Plain distance fog for the view distance (terrain: from 90 %, sky: from 0). */
    public static void setupFog(Camera camera, FogMode mode, float renderDistance, boolean thick, float partialTick) {
        if (mode == FogMode.FOG_SKY) {
            RenderSystem.setShaderFogStart(0.0F);
            RenderSystem.setShaderFogEnd(renderDistance);
            RenderSystem.setShaderFogShape(FogShape.SPHERE);
        } else {
            RenderSystem.setShaderFogStart(thick ? renderDistance * 0.05F : renderDistance - Math.min(renderDistance * 0.1F, 32.0F));
            RenderSystem.setShaderFogEnd(thick ? Math.min(renderDistance, 192.0F) * 0.5F : renderDistance);
            RenderSystem.setShaderFogShape(FogShape.CYLINDER);
        }
    }

    public static void m_234172_(Camera camera, FogMode mode, float renderDistance, boolean thick, float partialTick) {
        setupFog(camera, mode, renderDistance, thick, partialTick);
    }
}
