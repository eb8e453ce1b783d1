// Stand-in for DragonMineZ's com.dragonminez.client.render.util.ModRenderTypes (DragonMineZ can't be had here).
package com.dragonminez.client.render.util;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** DragonMineZ's own render types. */
public class ModRenderTypes {
    /** The see-through scouter glass. */
    public static RenderType scouterLens(ResourceLocation texture) {
        return RenderType.m_110473_(texture);
    }
}
