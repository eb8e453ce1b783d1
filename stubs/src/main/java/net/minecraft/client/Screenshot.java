// Stand-in for Minecraft 1.20.1's net.minecraft.client.Screenshot (Minecraft can't be had here).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public class Screenshot {
    /** An image of the target's size with what it holds (nothing is drawn here, so it is blank). */
    public static NativeImage takeScreenshot(RenderTarget target) {
        NativeImage image = new NativeImage(target.f_83915_, target.f_83916_, false);
        target.m_83956_();
        image.m_85045_(0, true);
        target.m_83963_();
        image.m_85122_();
        return image;
    }

    public static NativeImage m_92279_(RenderTarget target) {
        return takeScreenshot(target);
    }
}
