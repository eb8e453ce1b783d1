// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.Screen (Minecraft can't be had here).
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/**
 * A screen: title, size, widgets (children) and the ones that render. init(Minecraft, w, h) sets
 * the size and builds the widgets again; input goes to the children. Rendering renders the
 * renderables (which draw nothing but their texts).
 */
public class Screen implements Renderable, GuiEventListener {
    protected final Component f_96539_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_;
    public int f_96544_;

    private final List<GuiEventListener> children = new ArrayList<>();
    protected final List<Renderable> f_169369_ = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public Component getTitle() {
        return this.f_96539_;
    }

    public Component m_96636_() {
        return getTitle();
    }

    // --- life cycle ---------------------------------------------------------------------

    /** Sets client, font and size, drops the old widgets and builds them again with init(). */
    public final void init(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.font;
        this.f_96543_ = width;
        this.f_96544_ = height;
        clearWidgets();
        m_7522_(null);
        m_7856_();
    }

    public final void m_6575_(Minecraft minecraft, int width, int height) {
        init(minecraft, width, height);
    }

    /** Drops the widgets and builds them again at the current size. */
    protected void rebuildWidgets() {
        clearWidgets();
        m_7522_(null);
        m_7856_();
    }

    protected void m_232761_() {
        rebuildWidgets();
    }

    public void resize(Minecraft minecraft, int width, int height) {
        init(minecraft, width, height);
    }

    public void m_6574_(Minecraft minecraft, int width, int height) {
        resize(minecraft, width, height);
    }

    /** Builds the widgets; called by init(Minecraft, w, h). */
    protected void m_7856_() {
    }

    public void m_86600_() {
    }

    public void m_7861_() {
    }

    /** Closes this screen: the client opens no screen. */
    public void m_7379_() {
        if (this.f_96541_ != null) this.f_96541_.m_91152_(null);
    }

    public boolean m_7043_() {
        return true;
    }

    public boolean m_6913_() {
        return true;
    }

    // --- widgets ------------------------------------------------------------------------

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        this.f_169369_.add(widget);
        this.children.add(widget);
        return widget;
    }

    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        return addRenderableWidget(widget);
    }

    protected <T extends GuiEventListener> T addWidget(T listener) {
        this.children.add(listener);
        return listener;
    }

    protected <T extends GuiEventListener> T m_7787_(T listener) {
        return addWidget(listener);
    }

    protected void removeWidget(GuiEventListener listener) {
        this.children.remove(listener);
        if (listener instanceof Renderable r) this.f_169369_.remove(r);
        if (this.focused == listener) this.focused = null;
    }

    protected void m_169411_(GuiEventListener listener) {
        removeWidget(listener);
    }

    protected void clearWidgets() {
        this.f_169369_.clear();
        this.children.clear();
    }

    protected void m_169413_() {
        clearWidgets();
    }

    public List<? extends GuiEventListener> children() {
        return this.children;
    }

    public List<? extends GuiEventListener> m_6702_() {
        return children();
    }

    public GuiEventListener getFocused() {
        return this.focused;
    }

    public GuiEventListener m_7222_() {
        return getFocused();
    }

    public void setFocused(GuiEventListener listener) {
        if (this.focused != null && this.focused != listener) this.focused.m_93692_(false);
        this.focused = listener;
        if (listener != null) listener.m_93692_(true);
    }

    public void m_7522_(GuiEventListener listener) {
        setFocused(listener);
    }

    // --- drawing ------------------------------------------------------------------------

    /** Renders every renderable in the order added. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : new ArrayList<>(this.f_169369_)) {
            renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * This stub draws nothing here, whereas Minecraft's version paints the screen's background.
     */
    public void renderBackground(GuiGraphics graphics) {
    }

    public void m_280273_(GuiGraphics graphics) {
        renderBackground(graphics);
    }

    // --- input --------------------------------------------------------------------------

    public static boolean hasShiftDown() {
        // This reads the static Keys flags that a host sets. Minecraft instead asks the window
        // whether either shift key is held, and does likewise for control (Command on macOS) and
        // alt below.
        return Keys.shift;
    }

    public static boolean m_96638_() {
        return hasShiftDown();
    }

    public static boolean hasControlDown() {
        return Keys.control;
    }

    public static boolean m_96637_() {
        return hasControlDown();
    }

    public static boolean hasAltDown() {
        return Keys.alt;
    }

    public static boolean m_96639_() {
        return hasAltDown();
    }

    /** Modifier keys a host holds down. */
    public static final class Keys {
        public static boolean shift;
        public static boolean control;
        public static boolean alt;

        private Keys() {
        }
    }

    /** Escape closes the screen (when it allows); other keys go to the focused child. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Besides Escape, Minecraft moves focus with Tab and the arrow keys here before handing
        // the key to the focused child. This stub handles only Escape.
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        return this.focused != null && this.focused.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        return this.focused != null && this.focused.m_7920_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        return this.focused != null && this.focused.m_5534_(codePoint, modifiers);
    }

    /** The first child under the mouse that takes the click becomes focused. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : new ArrayList<>(this.children)) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                if (button == 0) this.dragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0) this.dragging = false;
        return this.focused != null && this.focused.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return this.focused != null && this.dragging && button == 0
                && this.focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        for (GuiEventListener child : new ArrayList<>(this.children)) {
            // Every child under the mouse is tried until one takes the scroll. Minecraft offers
            // the scroll only to the first child under the mouse.
            if (child.m_5953_(mouseX, mouseY) && child.m_6050_(mouseX, mouseY, delta)) return true;
        }
        return false;
    }

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        for (GuiEventListener child : new ArrayList<>(this.children)) child.m_94757_(mouseX, mouseY);
    }

    @Override
    public boolean m_93696_() {
        return true;
    }

    @Override
    public void m_93692_(boolean focused) {
    }
}
