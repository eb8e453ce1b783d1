/*
 * Shows a centered panel listing travel targets, lets a click pick one row, and sends the picked
 * target's key through SparkingNetwork when the Travel button is pressed. The layout fields are
 * computed in m_7856_ and then read by both drawing and the click handler. Pointer positions are
 * converted into UI coordinates before any hit test. Those converted values also go to the
 * superclass, so buttons are tested in the same frame.
 */
package com.nornelio.dmzsparking.client;

import com.dragonminez.client.gui.buttons.TexturedTextButton;
import com.dragonminez.client.gui.character.util.ScaledScreen;
import com.dragonminez.client.util.TextUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.quest.TravelDestinations;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Destination picker: choose a target from the list and {@link SparkingNetwork#travel send the travel request}.
 *
 * <p>Drawing uses the {@link ScaledScreen} machinery — {@link #toUiX}/{@link #toUiY} for hit tests,
 * {@link #beginUiScale}/{@link #endUiScale} around everything drawn, buttons included.
 */
public class TravelScreen extends ScaledScreen {

    private static final ResourceLocation BOARD =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/menu/menubig.png");
    private static final ResourceLocation BUTTON =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/buttons/characterbuttons.png");
    private static final ResourceLocation ICONS =
            ResourceLocation.fromNamespaceAndPath("dmzsparking", "textures/gui/travelicons.png");

    private static final int WIDTH = 141;
    private static final int HEIGHT = 213;

    // Geometry shared between drawing and the hit test, so the two can never disagree.
    private static final int LINE = 24;
    private static final int LIST_WIDTH = 116;
    /**
     * Height reserved for rows; the rows are centered inside it when they need less space.
     */
    private static final int VIEW_UP = 168;

    private static final int GOLD = 0xFFFFD700;
    private static final int LIGHT_BLUE = 0x20E0FF;
    /**
     * The high byte 0x80 makes the fill half-transparent, so row text stays readable under it.
     */
    private static final int SELECTED = 0x80D4AF37;
    private static final int HOVER = 0x80555555;

    private final List<TravelDestinations.Target> targets;

    private int left;
    private int top;
    private int listTop;
    /**
     * Index into targets of the picked row; -1 means nothing is picked yet.
     */
    private int chosen = -1;

    private TexturedTextButton travel;

    public TravelScreen(List<TravelDestinations.Target> targets) {
        super(Component.m_237113_("Where to?"));
        this.targets = targets;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        left = (getUiWidth() - WIDTH) / 2;
        // For listTop below, three targets fill 72 of the 168 pixels, so rows start 48 below top +
        // 35. Eight targets need 192, and Math.max clamps the negative offset to 0.
        top = (getUiHeight() - HEIGHT) / 2;

        // The list is centered within the readout so a short list does not sit at the top of a wide gap.
        listTop = top + 35 + Math.max(0, (VIEW_UP - targets.size() * LINE) / 2);

        travel = new TexturedTextButton.Builder()
                .position(left + 33, top + HEIGHT - 28)
                .size(74, 20)
                .texture(BUTTON)
                .textureCoords(0, 28, 0, 48)
                .textureSize(74, 20)
                .message(txt("Travel"))
                .onPress(b -> depart())
                .build();
        travel.f_93624_ = false; // hidden until something is picked
        m_142416_(travel);
    }

    private void depart() {
        // Returns without sending unless chosen is a valid index into targets and both checked
        // references are non-null.
        if (chosen < 0 || chosen >= targets.size() || f_96541_ == null || f_96541_.f_91074_ == null) return;
        SparkingNetwork.travel(targets.get(chosen).key());
        // Reached only after the request is sent, so the screen stays open when the guard returns
        // early.
        m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int pointerX, int pointerY, float partialTick) {
        // Drawn before beginUiScale, so the UI scale does not apply to it.
        m_280273_(graphics);
        // Hit tests run in the UI's own coordinates, same frame as the buttons.
        int mx = (int) toUiX(pointerX);
        int my = (int) toUiY(pointerY);

        beginUiScale(graphics);
        RenderSystem.setShaderColor(1, 1, 1, 1);
        graphics.m_280163_(BOARD, left, top, 0, 0, WIDTH, HEIGHT, 256, 256);

        TextUtil.drawCenteredStringWithBorder(graphics, f_96547_, txt("Where to?"), left + WIDTH / 2, top + 18, GOLD);

        drawList(graphics, mx, my);

        // Receives the converted mx and my, so buttons hit-test in the same UI frame as the list;
        // being inside the scale, the button is drawn scaled too.
        super.m_88315_(graphics, mx, my, partialTick);
        endUiScale(graphics);
    }

    private void drawList(GuiGraphics graphics, int mx, int my) {
        int listLeft = left + 10;

        for (int i = 0; i < targets.size(); i++) {
            int y = listTop + i * LINE;
            // The bounds are half-open, so a pointer on the line between two rows belongs only to
            // the lower row.
            boolean hovered = mx >= listLeft && mx < listLeft + LIST_WIDTH && my >= y && my < y + LINE;

            // The selected style takes precedence over hover, so the picked row keeps its gold
            // look under the pointer.
            if (i == chosen) {
                graphics.m_280509_(listLeft, y, listLeft + LIST_WIDTH, y + LINE, SELECTED);
                graphics.m_280637_(listLeft, y, LIST_WIDTH, LINE, GOLD);
            } else if (hovered) {
                graphics.m_280509_(listLeft, y, listLeft + LIST_WIDTH, y + LINE, HOVER);
            }

            RenderSystem.setShaderColor(1, 1, 1, 1);
            // Icons are 11 by 11 cells spaced 14 pixels apart vertically, e.g. symbol 2 reads from
            // v = 3 + 2 * 14 = 31.
            graphics.m_280163_(ICONS, listLeft + 5, y + 6, 3, 3 + targets.get(i).symbol() * 14, 11, 11, 256, 256);

            TextUtil.drawStringWithBorder(graphics, f_96547_,
                    txt(targets.get(i).label()).m_130940_(ChatFormatting.BOLD), listLeft + 25, y + 8, LIGHT_BLUE);
        }
    }

    @Override
    public boolean m_6375_(double pointerX, double pointerY, int button) {
        // The superclass sees the click first, so a press on the Travel button is never also taken
        // as a row pick.
        if (super.m_6375_(pointerX, pointerY, button)) return true;

        double x = toUiX(pointerX);
        double y = toUiY(pointerY);
        int listLeft = left + 10;

        if (x < listLeft || x >= listLeft + LIST_WIDTH || y < listTop) return false;
        // The row comes from integer division, e.g. 50 pixels below listTop gives 50 / 24 = row 2;
        // clicks past the last row fail the next check.
        int i = (int) (y - listTop) / LINE;
        if (i < 0 || i >= targets.size()) return false;

        chosen = i;
        // Once shown, the button is not hidden again by this screen.
        travel.f_93624_ = true;
        return true;
    }

    /**
     * The game keeps running while this screen is open.
     */
    @Override
    public boolean m_7043_() {
        return false;
    }
}
