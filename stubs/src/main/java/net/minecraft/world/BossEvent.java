// Stand-in for Minecraft 1.20.1's net.minecraft.world.BossEvent (Minecraft can't be had here).
package net.minecraft.world;

import java.util.UUID;

import net.minecraft.network.chat.Component;

/** A boss bar: name, progress, colour and style. */
public abstract class BossEvent {
    /**
     * Each colour keeps only its name, with no getter; Minecraft's colours also carry a chat
     * formatting and can be read and looked up by name.
     */
    public enum BossBarColor {
        PINK("pink"),
        BLUE("blue"),
        RED("red"),
        GREEN("green"),
        YELLOW("yellow"),
        PURPLE("purple"),
        WHITE("white");

        private final String name;

        BossBarColor(String name) {
            this.name = name;
        }

    }

    public enum BossBarOverlay {
        PROGRESS("progress"),
        NOTCHED_6("notched_6"),
        NOTCHED_10("notched_10"),
        NOTCHED_12("notched_12"),
        NOTCHED_20("notched_20");

        private final String name;

        BossBarOverlay(String name) {
            this.name = name;
        }

    }

    private final UUID id;
    protected Component f_18840_;
    protected float f_146638_;
    protected BossBarColor f_18842_;
    protected BossBarOverlay f_18843_;
    protected boolean f_18844_;
    protected boolean f_18845_;
    protected boolean f_18846_;

    public BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        this.id = id;
        this.f_18840_ = name;
        this.f_18842_ = color;
        this.f_18843_ = overlay;
        this.f_146638_ = 1.0f;
    }

    public void m_6456_(Component name) {
        this.f_18840_ = name;
    }

    public void m_142711_(float progress) {
        this.f_146638_ = progress;
    }

    public void m_6451_(BossBarColor color) {
        this.f_18842_ = color;
    }

}
