// Stand-in for Mojang Blaze3D (Minecraft 1.20.1)'s com.mojang.blaze3d.platform.GlStateManager (it can't be had here).
package com.mojang.blaze3d.platform;

/** GL state calls; there is no GL context here, so framebuffer calls only keep the bound ids. */
public class GlStateManager {
    private static int readFramebuffer;
    private static int drawFramebuffer;

    private GlStateManager() {
    }

    public enum SourceFactor {
        CONSTANT_ALPHA(32771), CONSTANT_COLOR(32769), DST_ALPHA(772), DST_COLOR(774), ONE(1),
        ONE_MINUS_CONSTANT_ALPHA(32772), ONE_MINUS_CONSTANT_COLOR(32770), ONE_MINUS_DST_ALPHA(773),
        ONE_MINUS_DST_COLOR(775), ONE_MINUS_SRC_ALPHA(771), ONE_MINUS_SRC_COLOR(769), SRC_ALPHA(770),
        SRC_ALPHA_SATURATE(776), SRC_COLOR(768), ZERO(0);

        public final int value;

        SourceFactor(int value) {
            this.value = value;
        }
    }

    public enum DestFactor {
        CONSTANT_ALPHA(32771), CONSTANT_COLOR(32769), DST_ALPHA(772), DST_COLOR(774), ONE(1),
        ONE_MINUS_CONSTANT_ALPHA(32772), ONE_MINUS_CONSTANT_COLOR(32770), ONE_MINUS_DST_ALPHA(773),
        ONE_MINUS_DST_COLOR(775), ONE_MINUS_SRC_ALPHA(771), ONE_MINUS_SRC_COLOR(769), SRC_ALPHA(770),
        SRC_COLOR(768), ZERO(0);

        public final int value;

        DestFactor(int value) {
            this.value = value;
        }
    }

    /** Binds a framebuffer id to GL_READ_FRAMEBUFFER (36008), GL_DRAW_FRAMEBUFFER (36009) or both. */
    public static void _glBindFramebuffer(int target, int framebuffer) {
        if (target == 36008 || target == 36160) readFramebuffer = framebuffer;
        if (target == 36009 || target == 36160) drawFramebuffer = framebuffer;
    }

    public static int boundReadFramebuffer() {
        return readFramebuffer;
    }

    public static int boundDrawFramebuffer() {
        return drawFramebuffer;
    }

    public static void _glBlitFrameBuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0,
            int dstX1, int dstY1, int mask, int filter) {
    }

    /** No GL errors can happen without GL: always GL_NO_ERROR. */
    public static int _getError() {
        return 0;
    }
}
