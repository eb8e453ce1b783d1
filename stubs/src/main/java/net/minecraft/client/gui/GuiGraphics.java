// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.GuiGraphics (Minecraft can't be had here).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector4f;

/**
 * Drawing surface of screens and HUDs. Nothing is drawn; every text it is asked to draw is printed
 * as one line "x,y: text" (its screen position after the pose) on standard output, so a screen can
 * be read there. Pose, scissor and colour are kept.
 */
public class GuiGraphics {
    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final float[] color = {1f, 1f, 1f, 1f};

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    /** Prints one drawn text: its position on screen (through the current pose) and its plain text. */
    protected void print(int x, int y, String text) {
        Vector4f at = this.pose.last().pose().transform(new Vector4f(x, y, 0.0F, 1.0F));
        System.out.println(Math.round(at.x()) + "," + Math.round(at.y()) + ": " + text);
    }

    public int guiWidth() {
        return this.minecraft.getWindow().getGuiScaledWidth();
    }

    public int m_280182_() {
        return guiWidth();
    }

    public int guiHeight() {
        return this.minecraft.getWindow().getGuiScaledHeight();
    }

    public int m_280206_() {
        return guiHeight();
    }

    public PoseStack pose() {
        return this.pose;
    }

    public PoseStack m_280168_() {
        return pose();
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return this.bufferSource;
    }

    public MultiBufferSource.BufferSource m_280091_() {
        return bufferSource();
    }

    public void flush() {
        this.bufferSource.endBatch();
    }

    public void m_280262_() {
        flush();
    }

    public void drawManaged(Runnable drawing) {
        drawing.run();
        flush();
    }

    public void m_286007_(Runnable drawing) {
        drawManaged(drawing);
    }

    /**
     * Only stored: unlike Minecraft, which tints later drawing with it, nothing here reads it.
     */
    public void setColor(float red, float green, float blue, float alpha) {
        this.color[0] = red;
        this.color[1] = green;
        this.color[2] = blue;
        this.color[3] = alpha;
    }

    public void m_280246_(float red, float green, float blue, float alpha) {
        setColor(red, green, blue, alpha);
    }

    /**
     * Only stacked: unlike Minecraft, nothing is clipped, so text outside the area is still
     * printed.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        this.scissors.push(new int[] {x1, y1, x2, y2});
    }

    public void m_280588_(int x1, int y1, int x2, int y2) {
        enableScissor(x1, y1, x2, y2);
    }

    public void disableScissor() {
        if (this.scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        this.scissors.pop();
    }

    public void m_280618_() {
        disableScissor();
    }

    // --- shapes and images: nothing is drawn ------------------------------------------------

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        fill(x1, y1, x2, y2, color);
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
    }

    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        fillGradient(x1, y1, x2, y2, colorFrom, colorTo);
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
    }

    public void m_280637_(int x, int y, int width, int height, int color) {
        renderOutline(x, y, width, height, color);
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
    }

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
        blit(texture, x, y, u, v, width, height, textureWidth, textureHeight);
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        blit(texture, x, y, width, height, u, v, uWidth, vHeight, textureWidth, textureHeight);
    }

    public void blitRepeating(ResourceLocation texture, int x, int y, int width, int height, int u, int v,
            int sourceWidth, int sourceHeight) {
    }

    public void m_280543_(ResourceLocation texture, int x, int y, int width, int height, int u, int v,
            int sourceWidth, int sourceHeight) {
        blitRepeating(texture, x, y, width, height, u, v, sourceWidth, sourceHeight);
    }

    public void blitNineSliced(ResourceLocation texture, int x, int y, int width, int height, int sliceSize,
            int uWidth, int vHeight, int u, int v) {
    }

    public void m_280260_(ResourceLocation texture, int x, int y, int width, int height, int sliceSize,
            int uWidth, int vHeight, int u, int v) {
        blitNineSliced(texture, x, y, width, height, sliceSize, uWidth, vHeight, u, v);
    }

    public void renderItem(ItemStack stack, int x, int y) {
    }

    public void m_280480_(ItemStack stack, int x, int y) {
        renderItem(stack, x, y);
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    public void m_280370_(Font font, ItemStack stack, int x, int y) {
        renderItemDecorations(font, stack, x, y);
    }

    // --- text: printed ---------------------------------------------------------------------

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int m_280488_(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color);
    }

    /**
     * The colour is ignored and not printed, where Minecraft draws the text in it.
     */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        print(x, y, text);
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        return drawString(font, text, x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawString(font, Font.plain(text), x, y, color, shadow);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawString(font, text, x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, Font.plain(text), x, y, color, shadow);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text, x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void m_280137_(Font font, String text, int x, int y, int color) {
        drawCenteredString(font, text, x, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, Font.plain(text), x, y, color);
    }

    public void m_280653_(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text, x, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawCenteredString(font, Font.plain(text), x, y, color);
    }

    public void m_280364_(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawCenteredString(font, text, x, y, color);
    }

    /** Wraps the text to the width; each line is printed one line height lower. */
    public void drawWordWrap(Font font, FormattedText text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) {
            drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    public void m_280554_(Font font, FormattedText text, int x, int y, int width, int color) {
        drawWordWrap(font, text, x, y, width, color);
    }

    // --- tooltips: their lines are printed ---------------------------------------------------

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        // The position is never moved to keep the tooltip on screen, as Minecraft would move it.
        print(mouseX + 12, mouseY - 12, Font.plain(text));
    }

    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {
        renderTooltip(font, text, mouseX, mouseY);
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        // Lines go ten pixels apart from the mouse plus (12, -12), without Minecraft's shift to
        // keep the tooltip on screen or its extra gap under the first line.
        int y = mouseY - 12;
        for (FormattedCharSequence line : lines) {
            print(mouseX + 12, y, Font.plain(line));
            y += font.lineHeight + 1;
        }
    }

    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        renderTooltip(font, lines, mouseX, mouseY);
    }

    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        // Only the item's hover name is printed, where Minecraft shows the item's full tooltip
        // lines.
        print(mouseX + 12, mouseY - 12, Font.plain(stack.m_41786_()));
    }

    public void m_280153_(Font font, ItemStack stack, int mouseX, int mouseY) {
        renderTooltip(font, stack, mouseX, mouseY);
    }
}
