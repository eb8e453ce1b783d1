// Stand-in for DragonMineZ's com.dragonminez.client.render.shader.DMZShaders (DragonMineZ can't be had here).
package com.dragonminez.client.render.shader;

import net.minecraft.client.renderer.ShaderInstance;

/** DragonMineZ's shaders, set once the resource reload has loaded them (null before). */
public class DMZShaders {
    public static ShaderInstance auraShader;
    public static ShaderInstance ki3dShader;
}
