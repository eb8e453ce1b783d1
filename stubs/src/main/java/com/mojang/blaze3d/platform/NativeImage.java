// Stand-in for Mojang Blaze3D (Minecraft 1.20.1)'s com.mojang.blaze3d.platform.NativeImage (it can't be had here).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import javax.imageio.ImageIO;

/**
 * An image in memory. Pixels are ints in Minecraft's ABGR order (alpha in the top byte, red in the
 * lowest). PNG reading and writing go through ImageIO; uploading and downloading do nothing here.
 */
public class NativeImage implements AutoCloseable {
    private final Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    public enum Format {
        RGBA(4), RGB(3), LUMINANCE_ALPHA(2), LUMINANCE(1);

        private final int components;

        Format(int components) {
            this.components = components;
        }

        public int components() {
            return this.components;
        }
    }

    public NativeImage(int width, int height, boolean useCalloc) {
        this(Format.RGBA, width, height, useCalloc);
    }

    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.format = format;
        this.width = width;
        this.height = height;
        // The useCalloc flag is ignored in this stub: pixels sit in a Java array that always
        // starts zeroed, where Minecraft allocates native memory with calloc or malloc as the flag
        // asks.
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        return read(Format.RGBA, in);
    }

    public static NativeImage m_85058_(InputStream in) throws IOException {
        return read(in);
    }

    /** Reads a PNG (or any format ImageIO knows). */
    public static NativeImage read(Format format, InputStream in) throws IOException {
        BufferedImage source = ImageIO.read(in);
        if (source == null) throw new IOException("Could not load image: unknown format");
        // A null format becomes RGBA in this stub, where Minecraft takes it from the file's
        // channel count, and each pixel is kept as a full ABGR int whatever the format.
        NativeImage image = new NativeImage(format == null ? Format.RGBA : format, source.getWidth(), source.getHeight(), false);
        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < source.getWidth(); x++) {
                image.setPixelRGBA(x, y, argbToAbgr(source.getRGB(x, y)));
            }
        }
        return image;
    }

    public static NativeImage m_85048_(Format format, InputStream in) throws IOException {
        return read(format, in);
    }

    private static int argbToAbgr(int argb) {
        return (argb & 0xFF00FF00) | (argb & 0xFF) << 16 | (argb >> 16 & 0xFF);
    }

    private void check(int x, int y) {
        if (this.pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, this.width, this.height));
        }
    }

    public Format format() {
        return this.format;
    }

    public int getWidth() {
        return this.width;
    }

    public int m_84982_() {
        return getWidth();
    }

    public int getHeight() {
        return this.height;
    }

    public int m_85084_() {
        return getHeight();
    }

    public int getPixelRGBA(int x, int y) {
        // This stub reads a pixel of any format, where Minecraft throws for an image that is not
        // RGBA.
        check(x, y);
        return this.pixels[x + y * this.width];
    }

    public int m_84985_(int x, int y) {
        return getPixelRGBA(x, y);
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        check(x, y);
        this.pixels[x + y * this.width] = abgr;
    }

    public void m_84988_(int x, int y, int abgr) {
        setPixelRGBA(x, y, abgr);
    }

    /** Copies the other image's pixels (the overlapping part). */
    public void copyFrom(NativeImage other) {
        // Formats are not compared in this stub, though Minecraft throws when they differ.
        int w = Math.min(this.width, other.width);
        int h = Math.min(this.height, other.height);
        for (int y = 0; y < h; y++) {
            System.arraycopy(other.pixels, y * other.width, this.pixels, y * this.width, w);
        }
    }

    public void m_85054_(NativeImage other) {
        copyFrom(other);
    }

    /** Turns the image upside down. */
    public void flipY() {
        int[] row = new int[this.width];
        for (int y = 0; y < this.height / 2; y++) {
            int other = this.height - 1 - y;
            System.arraycopy(this.pixels, y * this.width, row, 0, this.width);
            System.arraycopy(this.pixels, other * this.width, this.pixels, y * this.width, this.width);
            System.arraycopy(row, 0, this.pixels, other * this.width, this.width);
        }
    }

    public void m_85122_() {
        flipY();
    }

    /** Reads the bound texture back; there is no GPU here, so the pixels stay as they are. */
    public void downloadTexture(int level, boolean opaque) {
        // Nothing is read back; only the opaque step runs, and it sets full alpha whatever the
        // format.
        if (opaque) {
            for (int i = 0; i < this.pixels.length; i++) this.pixels[i] |= 0xFF000000;
        }
    }

    public void m_85045_(int level, boolean opaque) {
        downloadTexture(level, opaque);
    }

    /** Sends pixels to the bound texture; nothing to send to here. */
    public void upload(int level, int xOffset, int yOffset, int unpackSkipPixels, int unpackSkipRows, int width,
            int height, boolean blur, boolean clamp, boolean mipmap, boolean autoClose) {
        if (autoClose) close();
    }

    public void m_85013_(int level, int xOffset, int yOffset, int unpackSkipPixels, int unpackSkipRows, int width,
            int height, boolean blur, boolean clamp, boolean mipmap, boolean autoClose) {
        upload(level, xOffset, yOffset, unpackSkipPixels, unpackSkipRows, width, height, blur, clamp, mipmap, autoClose);
    }

    /** Writes the image as a PNG. */
    public void writeToFile(Path path) throws IOException {
        BufferedImage out = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                out.setRGB(x, y, argbToAbgr(getPixelRGBA(x, y)));
            }
        }
        if (!ImageIO.write(out, "png", path.toFile())) throw new IOException("No PNG writer");
    }

    public void m_85066_(Path path) throws IOException {
        writeToFile(path);
    }

    @Override
    public void close() {
        this.pixels = null;
    }
}
