// Stand-in for Mojang Blaze3D (Minecraft 1.20.1)'s com.mojang.blaze3d.platform.Window (it can't be had here).
package com.mojang.blaze3d.platform;

/** The window's size in pixels and its GUI scale (scaled size = size / scale, rounded up). */
public class Window {
    private int width;
    private int height;
    private double guiScale = 1.0;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setGuiScale(double scale) {
        this.guiScale = scale;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int m_85442_() {
        return getHeight();
    }

    public double getGuiScale() {
        return this.guiScale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(this.width / this.guiScale);
    }

    public int m_85445_() {
        return getGuiScaledWidth();
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(this.height / this.guiScale);
    }

    public int m_85446_() {
        return getGuiScaledHeight();
    }
}
