/*
 * Shows story dialogue for one Present.Show and any follow-up shows, and reports the player's
 * progress and answer back through PresentClient.answer with the show's token. Each show's lines
 * are added to a shared list. layout re-wraps that list into fixed-height pages whenever the
 * screen size, the line count or the presence of choices changes. A tick counter reveals each page
 * a few characters at a time. Keys and clicks go through next, which first finishes the typing,
 * then turns the page, and at the end asks for more lines, closes, or leaves the choices on show.
 */
package com.nornelio.dmzsparking.client.present;

import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.story.Present;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;

/**
 * Dialogue shown in a band along the bottom of the screen: the speaker's
 * portrait on the left, the text typed out page by page beside it, and any
 * choices down the right margin. The game is not paused.
 */
@Deprecated
public final class StoryDialogScreen extends Screen {

    private static final int MARGIN = 16;
    private static final int LINE_H = 11;
    private static final int TAB_RISE = 16;
    private static final int OPTION_W = 150;
    private static final int OPTION_H = 20;
    private static final int BUTTON_W = 88;
    private static final int BUTTON_H = 20;

    /**
     * Fractions of the screen size; the pixel floors and caps applied in bandTop and portraitW
     * take precedence.
     */
    private static final float BAND_SHARE = 0.35f;
    private static final float PORTRAIT_SHARE = 0.24f;
    private static final float DIM = 0.25f;
    private static final int TYPE_PER_TICK = 2;

    private static final int FIELD_TOP = 0xF0102016;
    private static final int FIELD_BOTTOM = 0xF8060C08;
    private static final int EDGE = 0xFFC8D0C8;
    private static final int TAB = 0xFF1C6A2C;
    private static final int TAB_EDGE = 0xFFC8D0C8;
    private static final int BUTTON_TOP = 0xFF16391E;
    private static final int BUTTON_BOTTOM = 0xFF0C2010;
    private static final int BUTTON_HOT = 0xFF2E7A3C;

    /**
     * True for talk-through dialogue, which never offers choices and asks for more lines at its
     * end; false for a choice that must be answered.
     */
    private final boolean talk;
    /**
     * Lines from every show taken so far, only ever appended; pages is rebuilt from them.
     */
    private final List<Component> lines = new ArrayList<>();
    private final List<Component> choices = new ArrayList<>();
    private Component name;
    /**
     * Id of the speaking entity; a negative value means no portrait is drawn.
     */
    private int entity;
    private String token;

    private final List<List<String>> pages = new ArrayList<>();
    /**
     * Key of the last layout; -1 never matches a real key, so the next layout call always
     * re-wraps.
     */
    private int laidOutFor = -1;
    private int page;
    /**
     * Characters revealed on the current page, counted across its rows without breaks; it can
     * exceed the page length.
     */
    private int typed;
    /**
     * Set after more lines were asked for (-2); cleared when add brings them.
     */
    private boolean waiting;
    private boolean ended;
    /**
     * Makes choose and the close override send at most one answer for a choice.
     */
    private boolean answered;

    StoryDialogScreen(Present.Show show, boolean talk) {
        super(show.name());
        this.talk = talk;
        take(show);
    }

    /** Whether this is talked through or waved away. */
    boolean talk() {
        return talk;
    }

    /** Takes this show's speaker, entity, token and choices and appends its
     *  pages. A line split into speaker and text names the speaker when none is
     *  set, and loses its name when it repeats the current speaker. */
    private void take(Present.Show show) {
        name = show.name();
        entity = show.entity();
        token = show.token();
        choices.clear();
        choices.addAll(show.choices());
        for (Component line : show.pages()) {
            // Only a show with no speaker yet takes one from its first splittable line; after
            // that, name is set, so later lines go through the second branch.
            String[] split = name.getString().isEmpty()
                    ? PresentClient.split(line.getString()) : null;
            if (split != null) {
                name = Component.m_237113_(split[0]);
                lines.add(Component.m_237113_(split[1]));
                continue;
            }
            String[] own = PresentClient.split(line.getString());
            // A line naming the current speaker is stripped down to its text, while a line naming
            // someone else is kept whole.
            lines.add(own != null && own[0].equals(name.getString())
                    ? Component.m_237113_(own[1]) : line);
        }
        laidOutFor = -1; // forces a new layout
    }

    /** A following show: its lines are appended, and a player waiting at the
     *  end moves on to the first new page. */
    void add(Present.Show show) {
        // Read before take and layout add pages, which would make lastPage false.
        boolean atEnd = lastPage();
        take(show);
        layout();
        if (atEnd && waiting) {
            // With 3 pages, a reader waiting on page 2 moves to page 3 (index) once the new show
            // adds 2 pages; if nothing was added, min keeps the index on the last page.
            page = Math.min(page + 1, pages.size() - 1);
            typed = 0;
            waiting = false;
        }
    }

    /** No more lines are coming: the talking ends here. */
    void end() {
        ended = true;
        // If the reader already asked for more, closing now sends nothing further, because the
        // close override skips its answers when waiting is set at the end; otherwise next closes
        // once the reader reaches the end.
        if (waiting) {
            m_7379_();
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_86600_() {
        // next sets typed to Integer.MAX_VALUE / 2, which leaves room for these additions without
        // overflowing.
        typed += TYPE_PER_TICK;
    }

    private int bandTop() {
        // The band is 35% of the height but at least 118 pixels: height 240 gives top 122, and
        // height 480 gives 168 pixels, so top 312.
        return this.f_96544_ - Math.max(118, (int) (this.f_96544_ * BAND_SHARE));
    }

    private int portraitW() {
        // Clamped to 120..220 pixels: width 427 gives 102, which is raised to 120.
        return Math.max(120, Math.min(220, (int) (this.f_96543_ * PORTRAIT_SHARE)));
    }

    private int textX() {
        return portraitW() + 20;
    }

    private int textW() {
        // The choices column takes OPTION_W + 16 pixels from the text only while the show has
        // choices.
        return Math.max(120, this.f_96543_ - textX() - MARGIN - (choices.isEmpty() ? 0 : OPTION_W + 16));
    }

    private int rowsPerPage() {
        // Height left below the 14-pixel header, the foot button and the margin; at height 240
        // that is (118-14-20-16)/11 = 6 rows.
        return Math.max(2, (this.f_96544_ - bandTop() - 14 - BUTTON_H - MARGIN) / LINE_H);
    }

    private void layout() {
        // Width, height, line count and choice presence all shift the key, so a change in any of
        // them re-wraps every line.
        int key = this.f_96543_ * 31 + this.f_96544_ + lines.size() * 1009 + (choices.isEmpty() ? 0 : 7);
        if (key == laidOutFor) {
            return;
        }
        laidOutFor = key;
        pages.clear();
        int rows = rowsPerPage();
        for (Component line : lines) {
            List<FormattedText> wrapped = this.f_96547_.m_92865_()
                    .m_92414_(MenuPaint.inFont(line), textW(), Style.f_131099_);
            // Each line starts a fresh page; with 6 rows, a line that wraps to 14 rows becomes
            // pages of 6, 6 and 2.
            for (int i = 0; i < wrapped.size(); i += rows) {
                List<String> p = new ArrayList<>();
                for (int j = i; j < Math.min(wrapped.size(), i + rows); j++) {
                    p.add(wrapped.get(j).getString());
                }
                pages.add(p);
            }
        }
        // Keeps the current page valid after a re-wrap; with no pages it falls to 0.
        page = Math.min(page, Math.max(0, pages.size() - 1));
    }

    private int pageLength() {
        return page >= pages.size() ? 0 : pages.get(page).stream().mapToInt(String::length).sum();
    }

    private boolean typedOut() {
        return typed >= pageLength();
    }

    private boolean lastPage() {
        // Also true when there are no pages (0 >= -1).
        return page >= pages.size() - 1;
    }

    private void next() {
        if (!typedOut()) {
            // The first press finishes the typing instead of turning the page.
            typed = Integer.MAX_VALUE / 2;
            return;
        }
        if (!lastPage()) {
            page++;
            typed = 0;
            return;
        }
        // In a choice show that has choices, the last page does nothing here, so an answer must
        // come from a number key or a click on an option.
        if (talk) {
            if (ended) {
                m_7379_();
            } else if (!waiting) {
                // Out of lines: ask for more, once.
                waiting = true;
                PresentClient.answer(token, -2);
            }
        } else if (choices.isEmpty()) {
            choose(-1);
        }
    }

    private void choose(int index) {
        // The answer is sent once, and the screen is left in either case.
        if (!answered) {
            answered = true;
            PresentClient.answer(token, index);
        }
        Minecraft.m_91087_().m_91152_(null);
    }

    @Override
    public void m_7379_() {
        // The codes are -1 for leaving or declining and -2 for asking for more; a choice already
        // answered through choose sends nothing here.
        if (!talk && !answered) {
            // Escape on a choice is calling for no: the show is waiting on an answer.
            answered = true;
            PresentClient.answer(token, -1);
        } else if (talk && (!ended || !lastPage() || !typedOut())) {
            // Leaving mid-talk.
            PresentClient.answer(token, -1);
        } else if (talk && !waiting) {
            // The talking is over and nothing has been asked yet.
            PresentClient.answer(token, -2);
        }
        super.m_7379_();
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        if (key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            next();
            return true;
        }
        // Keys 1 to 9 map to indices 0 to 8, only while the choices are on show; pressing 3 needs
        // at least three choices.
        if (!talk && lastPage() && typedOut() && key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_9
                && key - GLFW.GLFW_KEY_1 < choices.size()) {
            choose(key - GLFW.GLFW_KEY_1);
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Lays out first, so the page state and hit boxes match the current size even before the
        // next render.
        layout();
        if (!talk && lastPage() && typedOut() && !choices.isEmpty()) {
            for (int i = 0; i < choices.size(); i++) {
                int[] r = optionBox(i);
                if (inside(mx, my, r)) {
                    choose(i);
                    return true;
                }
            }
            // A click that misses every option is taken, so it cannot fall through to next.
            return true;
        }
        next();
        return true;
    }

    private static boolean inside(double mx, double my, int[] r) {
        // r holds x, y, width and height; the right and bottom edges are excluded.
        return mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
    }

    private int[] optionBox(int i) {
        // Options stack down from the band's top, 26 pixels apart: option 2 starts 66 pixels below
        // top.
        return new int[]{this.f_96543_ - MARGIN - OPTION_W, bandTop() + 14 + i * (OPTION_H + 6), OPTION_W, OPTION_H};
    }

    private int[] footBox() {
        return new int[]{textX(), this.f_96544_ - 10 - BUTTON_H, BUTTON_W, BUTTON_H};
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        layout();
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x3F000000);

        int top = bandTop();
        g.m_280024_(0, top, this.f_96543_, this.f_96544_, FIELD_TOP, FIELD_BOTTOM);
        g.m_280509_(0, top, this.f_96543_, top + 2, EDGE);

        portrait(g, top);

        int tx = textX();
        Component shown = MenuPaint.inFont(name);
        // The name tab is 22 pixels wider than the name.
        int nw = this.f_96547_.m_92852_(shown) + 22;
        MenuPaint.panel(g, tx - 4, top - TAB_RISE, nw, TAB_RISE, 6, TAB, 0xFF0F4A1C, TAB_EDGE, 1.0f);
        MenuPaint.text(g, this.f_96547_, shown, tx + 4, top - TAB_RISE + 4, -1, true);

        if (page < pages.size()) {
            // The budget runs across the rows: rows of 10 and 8 characters with typed 14 show the
            // first row whole and 4 characters of the second.
            int left = Math.max(0, typed);
            List<String> rows = pages.get(page);
            for (int i = 0; i < rows.size() && left > 0; i++) {
                String row = rows.get(i);
                String part = row.substring(0, Math.min(row.length(), left));
                left -= row.length();
                MenuPaint.text(g, this.f_96547_, MenuPaint.inFont(Component.m_237113_(part)), tx, top + 14 + i * LINE_H, 0xFFF2F2F2, false);
            }
        }

        boolean done = typedOut();
        // The choices replace the foot button only once the last page is fully typed.
        if (!talk && lastPage() && done && !choices.isEmpty()) {
            for (int i = 0; i < choices.size(); i++) {
                int[] r = optionBox(i);
                button(g, r, Component.m_237113_((i + 1) + "  ").m_7220_(choices.get(i)), inside(mx, my, r));
            }
        } else {
            // Waiting takes precedence; otherwise the last page reads close for choice shows, or
            // for talk once ended, and next in every other case.
            String key = waiting ? "gui.dmzsparking.present.waiting"
                    : (lastPage() && (!talk || ended) ? "gui.dmzsparking.present.close" : "gui.dmzsparking.present.next");
            int[] r = footBox();
            button(g, r, Component.m_237115_(key), inside(mx, my, r));
            // The page counter only appears when there is more than one page.
            if (pages.size() > 1) {
                Component count = MenuPaint.inFont(Component.m_237113_((page + 1) + " / " + pages.size()));
                MenuPaint.text(g, this.f_96547_, count, r[0] + r[2] + 10, r[1] + 6, 0xFF9AA49A, false);
            }
        }
    }

    private void button(GuiGraphics g, int[] r, Component label, boolean hot) {
        // Hovering lightens only the top of the gradient; the left edge is 2 pixels wide and the
        // top edge 1 pixel.
        g.m_280024_(r[0], r[1], r[0] + r[2], r[1] + r[3], hot ? BUTTON_HOT : BUTTON_TOP, BUTTON_BOTTOM);
        g.m_280509_(r[0], r[1], r[0] + 2, r[1] + r[3], TAB_EDGE);
        g.m_280509_(r[0], r[1], r[0] + r[2], r[1] + 1, TAB_EDGE);
        Component shown = MenuPaint.inFont(label);
        MenuPaint.text(g, this.f_96547_, shown, r[0] + 10, r[1] + 6, -1, true);
    }

    /**
     * Draws the speaking entity in the portrait column on the left, turned to
     * face the viewer, and restores its rotations afterwards.
     */
    private void portrait(GuiGraphics g, int top) {
        // Looked up by id in the client's level; with no level or a negative id there is no
        // portrait.
        Entity e = Minecraft.m_91087_().f_91073_ != null && entity >= 0
                ? Minecraft.m_91087_().f_91073_.m_6815_(entity) : null;
        if (!(e instanceof LivingEntity body)) {
            return; // no entity, no portrait
        }
        int pw = portraitW();
        // The entity's height is floored at 1 in the division; at height 240 with top 122, a body
        // 1.8 high gives 188/1.8*0.95, so size 99.
        int size = (int) ((this.f_96544_ - top + 70) / Math.max(1f, body.m_20206_()) * 0.95f);
        // Sets the feet 42% of the drawn height below the screen: 99*1.8*0.42 is about 74, so foot
        // is 314.
        int foot = this.f_96544_ + (int) (size * body.m_20206_() * 0.42f);
        // The live entity's rotations are overwritten below to face the viewer, so they are saved
        // here.
        float yBody = body.f_20883_;
        float yBodyO = body.f_20884_;
        float yRot = body.m_146908_();
        float yRotO = body.f_19859_;
        float xRot = body.m_146909_();
        float xRotO = body.f_19860_;
        float head = body.f_20885_;
        float headO = body.f_20886_;
        g.m_280168_().m_85836_();
        try {
            // Straight at the watcher, head level: a speaker is facing us.
            body.f_20884_ = 200;
            body.f_20883_ = 200;
            body.m_146922_(200);
            body.f_19859_ = 200;
            body.m_146926_(0);
            body.f_19860_ = 0;
            body.f_20886_ = 200;
            body.f_20885_ = 200;
            g.m_280588_(0, top - 90, pw, this.f_96544_);
            InventoryScreen.m_280432_(g, pw / 2, foot, size,
                    new Quaternionf().rotateZ((float) Math.PI), null, body);
            g.m_280618_();
        } finally {
            g.m_280168_().m_85849_();
            body.f_20883_ = yBody;
            body.f_20884_ = yBodyO;
            body.m_146922_(yRot);
            body.f_19859_ = yRotO;
            body.m_146926_(xRot);
            body.f_19860_ = xRotO;
            body.f_20885_ = head;
            body.f_20886_ = headO;
        }
    }
}
