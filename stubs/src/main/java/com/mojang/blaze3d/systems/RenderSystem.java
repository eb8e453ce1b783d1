// Stand-in for Mojang Blaze3D (Minecraft 1.20.1)'s com.mojang.blaze3d.systems.RenderSystem (it can't be had here).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;

/**
 * Render state. There is no GPU here: every setting is kept and can be read back, nothing is drawn.
 */
public final class RenderSystem {
    /**
     * No method in this stub checks the calling thread, whereas most of Minecraft's assert the
     * render thread, so a call that passes here from another thread can throw there.
     */
    private static boolean blend;
    private static boolean depthMask = true;
    private static boolean cull = true;
    private static boolean depthTest;
    private static boolean scissor;
    private static boolean polygonOffset;
    private static int depthFunc = 515;
    private static int activeTexture = 33984;
    private static final int[] scissorBox = new int[4];
    private static final int[] viewport = new int[4];
    private static final boolean[] colorMask = {true, true, true, true};
    private static final float[] shaderColor = {1f, 1f, 1f, 1f};
    private static final float[] polygonOffsetValues = new float[2];
    private static final int[] blendFunc = {770, 771, 1, 0};
    private static Supplier<ShaderInstance> shader;
    private static final Map<Integer, Object> shaderTextures = new HashMap<>();
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static Matrix4f savedProjectionMatrix = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static VertexSorting savedVertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static final PoseStack modelViewStack = new PoseStack();
    private static Matrix4f modelViewMatrix = new Matrix4f();
    private static float fogStart;
    private static float fogEnd = 1.0F;
    private static final float[] fogColor = {0f, 0f, 0f, 0f};
    private static FogShape fogShape = FogShape.SPHERE;

    private RenderSystem() {
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    public static boolean isBlendEnabled() {
        return blend;
    }

    public static void defaultBlendFunc() {
        blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
    }

    public static void blendFunc(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest) {
        blendFuncSeparate(source, dest, source, dest);
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor srcRgb, GlStateManager.DestFactor dstRgb,
            GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {
        blendFunc[0] = srcRgb.value;
        blendFunc[1] = dstRgb.value;
        blendFunc[2] = srcAlpha.value;
        blendFunc[3] = dstAlpha.value;
    }

    public static int[] getBlendFunc() {
        return blendFunc.clone();
    }

    public static void depthMask(boolean flag) {
        depthMask = flag;
    }

    public static boolean getDepthMask() {
        return depthMask;
    }

    public static void enableCull() {
        cull = true;
    }

    public static void disableCull() {
        cull = false;
    }

    public static void enableDepthTest() {
        depthTest = true;
    }

    public static void disableDepthTest() {
        depthTest = false;
    }

    public static void depthFunc(int func) {
        depthFunc = func;
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        colorMask[0] = red;
        colorMask[1] = green;
        colorMask[2] = blue;
        colorMask[3] = alpha;
    }

    public static void enableScissor(int x, int y, int width, int height) {
        scissor = true;
        scissorBox[0] = x;
        scissorBox[1] = y;
        scissorBox[2] = width;
        scissorBox[3] = height;
    }

    public static void disableScissor() {
        scissor = false;
    }

    public static void viewport(int x, int y, int width, int height) {
        viewport[0] = x;
        viewport[1] = y;
        viewport[2] = width;
        viewport[3] = height;
    }

    public static void enablePolygonOffset() {
        polygonOffset = true;
    }

    public static void disablePolygonOffset() {
        polygonOffset = false;
    }

    public static void polygonOffset(float factor, float units) {
        polygonOffsetValues[0] = factor;
        polygonOffsetValues[1] = units;
    }

    public static void activeTexture(int texture) {
        activeTexture = texture;
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        shaderColor[0] = red;
        shaderColor[1] = green;
        shaderColor[2] = blue;
        shaderColor[3] = alpha;
    }

    public static float[] getShaderColor() {
        return shaderColor;
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier;
    }

    public static ShaderInstance getShader() {
        return shader == null ? null : shader.get();
    }

    /**
     * The location itself is stored in this stub, for any unit; Minecraft looks the texture up in
     * its texture manager, stores its GL id, and ignores units outside its fixed array.
     */
    public static void setShaderTexture(int unit, ResourceLocation texture) {
        shaderTextures.put(unit, texture);
    }

    public static void setShaderTexture(int unit, int textureId) {
        shaderTextures.put(unit, textureId);
    }

    /**
     * So this returns a ResourceLocation, an Integer or null, where Minecraft returns an int id.
     */
    public static Object getShaderTexture(int unit) {
        return shaderTextures.get(unit);
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    public static VertexSorting getVertexSorting() {
        return vertexSorting;
    }

    public static void backupProjectionMatrix() {
        savedProjectionMatrix = projectionMatrix;
        savedVertexSorting = vertexSorting;
    }

    public static void restoreProjectionMatrix() {
        projectionMatrix = savedProjectionMatrix;
        vertexSorting = savedVertexSorting;
    }

    public static PoseStack getModelViewStack() {
        return modelViewStack;
    }

    public static Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    /** Takes the model-view stack's top as the model-view matrix. */
    public static void applyModelViewMatrix() {
        modelViewMatrix = new Matrix4f(modelViewStack.last().pose());
    }

    public static void setShaderFogStart(float start) {
        fogStart = start;
    }

    public static float getShaderFogStart() {
        return fogStart;
    }

    public static void setShaderFogEnd(float end) {
        fogEnd = end;
    }

    public static float getShaderFogEnd() {
        return fogEnd;
    }

    public static void setShaderFogColor(float red, float green, float blue, float alpha) {
        fogColor[0] = red;
        fogColor[1] = green;
        fogColor[2] = blue;
        fogColor[3] = alpha;
    }

    public static void setShaderFogColor(float red, float green, float blue) {
        setShaderFogColor(red, green, blue, 1.0F);
    }

    public static float[] getShaderFogColor() {
        return fogColor;
    }

    public static void setShaderFogShape(FogShape shape) {
        fogShape = shape;
    }

    public static FogShape getShaderFogShape() {
        return fogShape;
    }
}
