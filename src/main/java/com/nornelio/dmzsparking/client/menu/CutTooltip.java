package com.nornelio.dmzsparking.client.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Shows the whole text of a clipped line as a tooltip when the cursor is over it.
 *
 * <p>Each frame, every remembered line that is drawn records its screen rectangle; after the
 * screen renders, the cursor is tested against those rectangles back to front, so the line drawn
 * last wins. The list is cleared before and after every frame.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class CutTooltip {
    /** The cut sequences this client has seen, and their whole text. Weak, so closing a screen
     * does not have to clear it. */
    private static final Map<FormattedCharSequence, Component> CUT = new WeakHashMap<>();

    private static final List<Spot> DRAWN = new ArrayList<>();

    private record Spot(float x0, float y0, float x1, float y1, Component whole) {
    }

    private CutTooltip() {
    }

    /** The painted line is returned unchanged so the call can wrap the {@code font.split} that
     * produced it. */
    public static FormattedCharSequence remember(FormattedCharSequence cut, Component whole) {
        CUT.put(cut, whole);
        return cut;
    }

    /** Record where a remembered line was painted, through the current pose. */
    public static void drawn(GuiGraphics g, Font font, FormattedCharSequence text) {
        Component whole = CUT.get(text);
        if (whole == null) {
            return; // not a line this tooltip knows
        }
        // Screen pixels through the CURRENT matrix, because that is what the cursor is measured
        // against. Positive size, corner order whatever the matrix is doing.
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        // The box runs from y -1 to 9 in the line's own space, and the line is width wide.
        Vector3f topLeft = pose.transformPosition(0, -1, 0, new Vector3f()); // the height the line draws from
        Vector3f bottomRight = pose.transformPosition(
                font.m_92724_(text), 9, 0, new Vector3f());
        // Taking the min and max keeps x0 ≤ x1 and y0 ≤ y1 even under a flipping or mirroring
        // pose.
        DRAWN.add(new Spot(Math.min(topLeft.x, bottomRight.x),
                Math.min(topLeft.y, bottomRight.y),
                Math.max(topLeft.x, bottomRight.x),
                Math.max(topLeft.y, bottomRight.y), whole));
    }

    /** The same bookkeeping for a line drawn at (x, y). Untracked lines cost one map lookup. */
    public static void drawn(GuiGraphics g, Font font, FormattedCharSequence text,
            float x, float y) {
        // This check avoids a push and pop of the pose for lines the tooltip does not track.
        if (!CUT.containsKey(text)) {
            return;
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        drawn(g, font, text);
        // The pop undoes the translation, so the caller's pose is unchanged afterwards.
        g.m_280168_().m_85849_();
    }

    /** Before the page draws: nothing from the last frame may answer this one's cursor. */
    @SubscribeEvent
    public static void onRenderPre(ScreenEvent.Render.Pre event) {
        DRAWN.clear();
    }

    /** After the screen renders: a hovered widget with its own tooltip takes precedence. */
    @SubscribeEvent
    public static void onRenderPost(ScreenEvent.Render.Post event) {
        for (GuiEventListener child : event.getScreen().m_6702_()) {
            if (child instanceof AbstractWidget widget
                    && widget.m_274382_() && widget.m_278622_() != null) {
                // The list is cleared here as well, so nothing drawn this frame lingers.
                DRAWN.clear();
                return;
            }
        }
        float mx = event.getMouseX();
        float my = event.getMouseY();
        for (int i = DRAWN.size() - 1; i >= 0; i--) { // later draws sit on top
            Spot s = DRAWN.get(i);
            // Each rectangle is half-open, so a cursor on the shared edge of two stacked lines
            // matches only one of them.
            if (mx >= s.x0() && mx < s.x1() && my >= s.y0() && my < s.y1()) {
                Font font = Minecraft.m_91087_().f_91062_;
                // The wrap width is half the screen but never less than 120 px. On a 480 px wide
                // screen it is 240.
                int room = Math.max(120, event.getScreen().f_96543_ / 2);
                event.getGuiGraphics().m_280245_(font,
                        font.m_92923_(s.whole(), room), event.getMouseX(), event.getMouseY());
                break;
            }
        }
        // Clearing after the frame means the Components are not held between frames.
        DRAWN.clear();
    }
}
