// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.GameRenderer (Minecraft can't be had here).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

/** Holds the main camera, the render distance and the built-in shaders. */
public class GameRenderer {
    /**
     * These shaders exist from class load and nothing is compiled; in the game the built-in
     * shaders are loaded from resources on reload and their getters give null before that.
     */
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance POSITION_COLOR_TEX = new ShaderInstance("position_color_tex", DefaultVertexFormat.POSITION_COLOR_TEX);
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex", DefaultVertexFormat.POSITION_TEX);
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color", DefaultVertexFormat.POSITION_TEX_COLOR);

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    /**
     * This starts at 192 and changes only through setRenderDistance, whereas the game's renderer
     * resets it every frame from the render distance option times 16.
     */
    private float renderDistance = 192.0F;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() {
        return this.mainCamera;
    }

    public Camera m_109153_() {
        return getMainCamera();
    }

    /** View distance in blocks. */
    public float getRenderDistance() {
        return this.renderDistance;
    }

    public float m_109152_() {
        return getRenderDistance();
    }

    public void setRenderDistance(float blocks) {
        this.renderDistance = blocks;
    }

    /** Far plane: four times the view distance. */
    public float getDepthFar() {
        return this.renderDistance * 4.0F;
    }

    public float m_172790_() {
        return getDepthFar();
    }

    public static ShaderInstance getPositionColorShader() {
        return POSITION_COLOR;
    }

    public static ShaderInstance m_172811_() {
        return getPositionColorShader();
    }

    public static ShaderInstance getPositionColorTexShader() {
        return POSITION_COLOR_TEX;
    }

    public static ShaderInstance m_172814_() {
        return getPositionColorTexShader();
    }

    public static ShaderInstance getPositionTexShader() {
        return POSITION_TEX;
    }

    public static ShaderInstance m_172817_() {
        return getPositionTexShader();
    }

    public static ShaderInstance getPositionTexColorShader() {
        return POSITION_TEX_COLOR;
    }

    public static ShaderInstance m_172820_() {
        return getPositionTexColorShader();
    }
}
