// Stand-in for GeckoLib 4's software.bernie.geckolib.core.object.Color (it can't be had here).
package software.bernie.geckolib.core.object;

/** An ARGB colour. */
public record Color(int argbInt) {
    public static final Color WHITE = new Color(0xFFFFFFFF);

    public static Color ofRGB(int red, int green, int blue) {
        return ofRGBA(red, green, blue, 255);
    }

    public static Color ofRGBA(int red, int green, int blue, int alpha) {
        return new Color((alpha & 255) << 24 | (red & 255) << 16 | (green & 255) << 8 | blue & 255);
    }

    public static Color ofRGB(float red, float green, float blue) {
        return ofRGBA((int) (red * 255 + 0.5), (int) (green * 255 + 0.5), (int) (blue * 255 + 0.5), 255);
    }

    public int getColor() {
        return this.argbInt;
    }

    public int getAlpha() {
        return this.argbInt >>> 24;
    }

    public int getRed() {
        return this.argbInt >> 16 & 255;
    }

    public int getGreen() {
        return this.argbInt >> 8 & 255;
    }

    public int getBlue() {
        return this.argbInt & 255;
    }
}
