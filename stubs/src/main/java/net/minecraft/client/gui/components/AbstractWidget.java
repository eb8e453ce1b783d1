// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.AbstractWidget (Minecraft can't be had here).
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** A widget: message, position, size, visibility, active state, focus and tooltip. */
public abstract class AbstractWidget implements Renderable, GuiEventListener {
    protected int f_93618_;
    protected int f_93619_;
    public boolean f_93623_ = true;
    public boolean f_93624_ = true;
    protected boolean f_93622_;
    protected float f_93577_ = 1.0F;
    private int x;
    private int y;
    private Component message;
    private boolean focused;
    private Tooltip tooltip;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    /** Keeps the hover state and, when visible, draws the widget with m_87963_. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!this.f_93624_) return;
        this.f_93622_ = mouseX >= this.x && mouseY >= this.y && mouseX < this.x + this.f_93618_
                && mouseY < this.y + this.f_93619_;
        // Unlike Minecraft, no tooltip is shown after drawing, so one set with m_257544_ never
        // appears.
        m_87963_(graphics, mouseX, mouseY, partialTick);
    }

    /** Draws the widget; the plain widget prints its message centred in its box. */
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Minecraft leaves this abstract; here a subclass that does not override it still shows
        // its message.
        if (this.message != null) {
            net.minecraft.client.gui.Font font = Minecraft.getInstance().font;
            graphics.m_280653_(font, this.message, this.x + this.f_93618_ / 2, this.y + (this.f_93619_ - 8) / 2,
                    this.f_93623_ ? 0xFFFFFF : 0xA0A0A0);
        }
    }

    // --- message, position, size ----------------------------------------------------------

    public Component m_6035_() {
        return this.message;
    }

    public void m_93666_(Component message) {
        this.message = message;
    }

    public int m_252754_() {
        return this.x;
    }

    public int m_252907_() {
        return this.y;
    }

    public void m_252865_(int x) {
        this.x = x;
    }

    public void m_253211_(int y) {
        this.y = y;
    }

    public void m_264152_(int x, int y) {
        m_252865_(x);
        m_253211_(y);
    }

    public int m_5711_() {
        return this.f_93618_;
    }

    public int m_93694_() {
        return this.f_93619_;
    }

    public void m_93674_(int width) {
        this.f_93618_ = width;
    }

    public void m_93650_(float alpha) {
        this.f_93577_ = alpha;
    }

    // --- state ---------------------------------------------------------------------------

    public boolean m_142518_() {
        return this.f_93624_ && this.f_93623_;
    }

    public boolean m_274382_() {
        return this.f_93622_;
    }

    public boolean m_198029_() {
        return this.f_93622_ || this.focused;
    }

    @Override
    public boolean m_93696_() {
        return this.focused;
    }

    @Override
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    public void m_257544_(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public Tooltip m_278622_() {
        return this.tooltip;
    }

    // --- input ---------------------------------------------------------------------------

    protected boolean m_93680_(double mouseX, double mouseY) {
        return this.f_93623_ && this.f_93624_ && mouseX >= this.x && mouseY >= this.y
                && mouseX < this.x + this.f_93618_ && mouseY < this.y + this.f_93619_;
    }

    protected boolean m_7972_(int button) {
        return button == 0;
    }

    /** A left click inside an active, visible widget plays the click sound and runs m_5716_. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (this.f_93623_ && this.f_93624_ && m_7972_(button) && m_93680_(mouseX, mouseY)) {
            m_7435_(Minecraft.getInstance().getSoundManager());
            m_5716_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (m_7972_(button)) {
            m_7691_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (m_7972_(button)) {
            m_7212_(mouseX, mouseY, dragX, dragY);
            return true;
        }
        return false;
    }

    public void m_5716_(double mouseX, double mouseY) {
    }

    public void m_7691_(double mouseX, double mouseY) {
    }

    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return this.f_93623_ && this.f_93624_ && mouseX >= this.x && mouseY >= this.y
                && mouseX < this.x + this.f_93618_ && mouseY < this.y + this.f_93619_;
    }

    /** The click sound; nothing is played here. */
    public void m_7435_(SoundManager sounds) {
    }

    // --- narration -----------------------------------------------------------------------

    protected MutableComponent m_5646_() {
        return m_168799_(m_6035_());
    }

    /** "Button: message" for a narrator. */
    protected static MutableComponent m_168799_(Component message) {
        return Component.m_237110_("gui.narrate.button", message);
    }

    /**
     * Empty here, where Minecraft makes subclasses supply it.
     */
    protected void m_168797_(NarrationElementOutput output) {
    }

    protected void m_168802_(NarrationElementOutput output) {
        // Minecraft adds the "Button: message" narration from m_5646_ here, and a usage hint when
        // active; this stub adds the bare message only.
        output.add(net.minecraft.client.gui.narration.NarratedElementType.TITLE, m_6035_());
    }
}
