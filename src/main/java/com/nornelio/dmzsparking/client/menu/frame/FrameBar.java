/*
 * Builds the bottom navigation of the menu frame. It makes a row of area tabs with a gear tab for
 * settings. Above that row it adds either a row of page tabs or a previous/current/next pager, but
 * only when the current area holds two or more shown pages. Areas and pages come from
 * FramePages.pagesOf, so only those with something to show get a tab. Each click goes through
 * FramePages.open and hands the screen it returns to the caller's switcher.
 */
package com.nornelio.dmzsparking.client.menu.frame;

import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.SlantButton;
import com.nornelio.dmzsparking.menu.BarLayout;
import com.nornelio.dmzsparking.menu.FrameRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class FrameBar {
    private FrameBar() {}

    static List<AbstractWidget> widgets(FrameRules.Page current, int uiWidth, int uiHeight,
                                        Consumer<Screen> switcher) {
        Font font = Minecraft.m_91087_().f_91062_;
        List<FrameRules.Area> areas = new ArrayList<>();
        // SETTINGS is left out of the measured row because it gets the fixed-width gear tab
        // instead; an area whose pages all fail FramePages.shows gets no tab at all.
        for (FrameRules.Area candidate : FrameRules.Area.values()) {
            if (candidate != FrameRules.Area.SETTINGS && !FramePages.pagesOf(candidate).isEmpty()) {
                areas.add(candidate);
            }
        }
        int[] words = new int[areas.size()];
        for (int i = 0; i < areas.size(); i++) {
            words[i] = font.m_92852_(areaLabel(areas.get(i)));
        }
        FrameRules.Bar bar = FrameRules.bar(words, uiWidth);
        List<AbstractWidget> out = new ArrayList<>();
        // The area row sits 30 pixels above the bottom; pageRow puts the page row 20 pixels
        // higher, at uiHeight - 50.
        int y = uiHeight - 30;
        int x = bar.left();
        for (int i = 0; i < areas.size(); i++) {
            FrameRules.Area area = areas.get(i);
            SlantButton box = new SlantButton(x, y, bar.widths()[i], 20, 5f, areaLabel(area),
                    area == current.area() ? SlantButton.Look.AREA_CHOSEN : SlantButton.Look.AREA,
                    null, () -> go(area, current, switcher));
            out.add(box.centred());
            // Tabs sit 4 pixels apart; the extra 4 below makes an 8-pixel gap before the gear.
            x += bar.widths()[i] + 4;
        }

        x += 4;
        SlantButton gear = new SlantButton(x, y, 22, 20, 5f, MenuPaint.tr("gui.dmzsparking.menu.page.config"),
                current.area() == FrameRules.Area.SETTINGS ? SlantButton.Look.AREA_CHOSEN
                        : SlantButton.Look.AREA,
                (g, sx, sy, size) -> MenuPaint.GEAR.draw(g, sx - 3f, sy, size),
                () -> go(FrameRules.Area.SETTINGS, current, switcher));
        out.add(gear.wordless(true));

        pageRow(out, font, current, uiWidth, uiHeight, switcher);
        return out;
    }

    /**
     * Lands on the area's first shown page; clicking the current area, or one with no shown pages,
     * does nothing.
     */
    private static void go(FrameRules.Area area, FrameRules.Page current, Consumer<Screen> switcher) {
        List<FrameRules.Page> pages = FramePages.pagesOf(area);
        if (area != current.area() && !pages.isEmpty()) {
            open(pages.get(0), switcher);
        }
    }

    /**
     * FramePages.open can return null, so the switcher only ever receives a real screen and the
     * current one otherwise stays.
     */
    private static void open(FrameRules.Page page, Consumer<Screen> switcher) {
        Screen screen = FramePages.open(page);
        if (screen != null) {
            switcher.accept(screen);
        }
    }

    private static void pageRow(List<AbstractWidget> out, Font font, FrameRules.Page current,
                                int uiWidth, int uiHeight, Consumer<Screen> switcher) {
        List<FrameRules.Page> pages = FramePages.pagesOf(current.area());
        // With zero or one shown page the area tab is enough, so no page row is added.
        if (pages.size() < 2) {
            return;
        }
        int[] words = new int[pages.size()];
        for (int i = 0; i < pages.size(); i++) {
            words[i] = font.m_92852_(pageLabel(pages.get(i)));
        }
        int y = uiHeight - 50;
        if (BarLayout.pagesFit(words, uiWidth)) {
            BarLayout.Pages layout = BarLayout.pages(words, uiWidth / 2.0f, uiWidth);
            int x = layout.left();
            for (int i = 0; i < pages.size(); i++) {
                FrameRules.Page page = pages.get(i);
                SlantButton tab = new SlantButton(x, y, layout.widths()[i], 15, 4f, pageLabel(page),
                        page == current ? SlantButton.Look.PAGE_CHOSEN : SlantButton.Look.PAGE,
                        null, () -> {
                            if (page != current) {
                                open(page, switcher);
                            }
                        });
                out.add(tab.centred());
                x += layout.widths()[i] + 4;
            }
            return;
        }

        // Too many pages for one row: previous / current / next
        int at = Math.max(0, pages.indexOf(current));
        // Neighbours wrap around: with 5 pages at index 0, previous is (0 + 5 - 1) % 5 = 4 and
        // next is 1; at index 4, next is 0.
        FrameRules.Page previous = pages.get((at + pages.size() - 1) % pages.size());
        FrameRules.Page next = pages.get((at + 1) % pages.size());
        // The middle label is the page's label followed by its 1-based position, so index 2 of 5
        // reads '  3/5'.
        Component label = pageLabel(pages.get(at)).m_6881_()
                .m_7220_(MenuPaint.lit("  " + (at + 1) + "/" + pages.size()));
        int w = font.m_92852_(label) + 18;
        // The three buttons span 16 + 4 + w + 4 + 16 = w + 40 pixels, centred: with uiWidth 400
        // and w 100, left is 130, the label starts at 150 and the next arrow at 254, ending at
        // 270.
        int left = (uiWidth - (w + 40)) / 2;
        out.add(new SlantButton(left, y, 16, 15, 4f, MenuPaint.lit("<"), SlantButton.Look.PAGE,
                null, () -> open(previous, switcher)).centred());
        out.add(new SlantButton(left + 16 + 4, y, w, 15, 4f, label, SlantButton.Look.PAGE_CHOSEN,
                null, () -> {
                }).centred());
        out.add(new SlantButton(left + 16 + 8 + w, y, 16, 15, 4f, MenuPaint.lit(">"),
                SlantButton.Look.PAGE, null, () -> open(next, switcher)).centred());
    }

    /** The label of a {@link FrameRules.Area}. */
    static Component areaLabel(FrameRules.Area area) {
        // Locale.ROOT keeps the key's lowercasing the same on every system locale.
        return MenuPaint.tr("gui.dmzsparking.menu.area." + area.name().toLowerCase(Locale.ROOT));
    }

    /** The label of a {@link FrameRules.Page}. */
    static Component pageLabel(FrameRules.Page page) {
        return MenuPaint.tr("gui.dmzsparking.menu.page." + page.key());
    }
}
