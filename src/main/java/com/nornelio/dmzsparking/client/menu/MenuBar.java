/*
 * Builds the widget list for a full-screen menu's bottom bar. It creates one slanted button per
 * area that SparkingMenu shows, laid out by BarLayout, plus a gear for the config page. Above the
 * bar it adds the page tabs from MenuReach: a full strip when BarLayout says they fit, otherwise a
 * single < label > stepper. On the config page, it instead adds two tabs that pick DragonMineZ'
 * settings or the tracker panel. Every button changes screen only through the caller's switcher,
 * and two static flags make each log message appear once.
 */
package com.nornelio.dmzsparking.client.menu;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.menu.BarLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The one bar a full-screen menu shows: a button per shown area, the config gear, and above them
 * the page tabs of the current menu.
 */
public final class MenuBar {

    /** Logged once. */
    private static boolean told;
    /**
     * Set the first time a lent page row is drawn, so that message is logged once, separately from
     * the bar's own log.
     */
    private static boolean toldLent;

    private MenuBar() {
    }

    /** The bottom bar, then — only when this menu carries one — its page tabs above it. */
    public static List<AbstractWidget> widgets(Screen host, int uiWidth, int uiHeight, Consumer<Screen> switcher) {
        Font font = Minecraft.m_91087_().f_91062_;
        // The host may be a screen that is not a known page; current is then null and no area is
        // highlighted.
        SparkingMenu.Page current = SparkingMenu.pageOf(host);
        SparkingMenu.Area chosenArea = current == null ? null : current.area();

        List<SparkingMenu.Area> areas = new ArrayList<>();
        for (SparkingMenu.Area area : SparkingMenu.Area.values()) {
            if (SparkingMenu.shows(area)) areas.add(area);
        }

        int[] words = new int[areas.size()];
        // Stays -1 when the current page belongs to no shown area, and BarLayout receives -1 as
        // "nothing chosen".
        int chosen = -1;
        for (int i = 0; i < areas.size(); i++) {
            words[i] = font.m_92852_(areaLabel(areas.get(i)));
            if (areas.get(i) == chosenArea) chosen = i;
        }
        BarLayout.Row row = BarLayout.areas(words, chosen, uiWidth);

        List<AbstractWidget> out = new ArrayList<>();
        // The bar is 20 units tall, so this leaves 10 units below it.
        int y = uiHeight - 30;
        int x = row.left();
        // Defaults to the middle of the screen, so a page row still centres when no area button is
        // chosen.
        float chosenCentre = uiWidth / 2f;
        float[] centres = new float[areas.size()];
        for (int i = 0; i < areas.size(); i++) {
            SparkingMenu.Area area = areas.get(i);
            int w = row.widths()[i];
            boolean isChosen = (i == chosen);
            // Clicking an area from a page outside it opens that area's first page; clicking from
            // inside the area keeps the current page.
            SlantButton button = new SlantButton(x, y, w, 20, 5f, areaLabel(area),
                    isChosen ? SlantButton.Look.AREA_CHOSEN : SlantButton.Look.AREA,
                    symbolOf(area), () -> {
                List<SparkingMenu.Page> pages = SparkingMenu.pagesOf(area);
                // Only switch when the current page is not already in this area.
                if (current == null || !pages.contains(current)) {
                    switcher.accept(SparkingMenu.open(SparkingMenu.first(area)));
                }
            });
            // A button BarLayout sized to exactly 28 units is drawn without its label.
            button.wordless(w == 28);
            out.add(button);
            // Each button's centre is kept so a lent page row can later sit under its own area's
            // button.
            centres[i] = x + w / 2f;
            if (isChosen) chosenCentre = centres[i];
            // Buttons are separated by 4 units; the gear below adds 4 more, for an 8-unit gap.
            x += w + 4;
        }

        // Then the gear, set a little apart, which opens the config page.
        x += 4;
        // The gear is 22 wide, so x + 11 is its middle; the config tabs centre on this point.
        float gearCentre = x + 11f;
        SlantButton gear = new SlantButton(x, y,
                22, 20, 5f,
                MenuPaint.tr("gui.dmzsparking.menu.page.config"),
                current == SparkingMenu.Page.CONFIG
                        ? SlantButton.Look.AREA_CHOSEN : SlantButton.Look.AREA,
                (g, sx, sy, size) -> MenuPaint.GEAR.draw(g, sx - 3f, sy, size),
                () -> switcher.accept(SparkingMenu.open(SparkingMenu.Page.CONFIG)));
        gear.wordless(true);
        out.add(gear);

        // A null row means this page has no tabs of its own. Only the config page then gets the
        // two settings tabs.
        MenuReach.Row pageRow = MenuReach.row(current, SparkingMenu::pagesOf);
        if (pageRow != null) {
            List<SparkingMenu.Page> pages = pageRow.pages();
            // A lent row sits under the area it belongs to.
            int lentAt = pageRow.lent() ? areas.indexOf(pageRow.area()) : -1;
            // When the lent area is not among the shown areas, indexOf gives -1 and the row falls
            // back to chosenCentre.
            float rowCentre = lentAt >= 0 ? centres[lentAt] : chosenCentre;
            if (pageRow.lent() && !toldLent) {
                toldLent = true;
                DMZSparking.LOGGER.info("[Menu] {} carries the {} page row: {}.",
                        current, pageRow.area(), pages);
            }
            int[] pageWords = new int[pages.size()];
            for (int i = 0; i < pages.size(); i++) pageWords[i] = font.m_92852_(pageLabel(pages.get(i)));
            // Page tabs are 15 tall at uiHeight - 50, ending 35 units above the bottom, 5 units
            // above the bar.
            int py = uiHeight - 50;
            if (BarLayout.pagesFit(pageWords, uiWidth)) {
                BarLayout.Pages layout = BarLayout.pages(pageWords, rowCentre, uiWidth);
                int px = layout.left();
                for (int i = 0; i < pages.size(); i++) {
                    SparkingMenu.Page page = pages.get(i);
                    int w = layout.widths()[i];
                    out.add(new SlantButton(px, py, w, 15, 4f, pageLabel(page),
                            page == current ? SlantButton.Look.PAGE_CHOSEN : SlantButton.Look.PAGE,
                            null, () -> switcher.accept(SparkingMenu.open(page))));
                    px += w + 4;
                }
            } else {
                // Too many for the strip: one label with < and > to step through the pages.
                int n = pages.size();
                MenuReach.Switcher s = MenuReach.switcher(pages, current);
                Component label = pageLabel(s.shown()).m_6881_()
                        .m_7220_(MenuPaint.lit("  " + (s.index() + 1) + "/" + n));
                // The stepper is 16 + 4 + w + 4 + 16 wide and clamped 8 units inside both edges.
                // For example, a label measuring 60 gives w = 78 and total 118; with uiWidth 320
                // and rowCentre 300, round(241) is capped to 194.
                int w = font.m_92852_(label) + 18;
                int total = 16 + 4 + w + 4 + 16;
                int left = Math.max(8, Math.min(uiWidth - 8 - total,
                        Math.round(rowCentre - total / 2f)));
                out.add(new SlantButton(left, py, 16, 15, 4f, MenuPaint.lit("<"),
                        SlantButton.Look.PAGE, null,
                        () -> switcher.accept(SparkingMenu.open(s.previous()))).centred());
                // The label sits 20 units right of the < button, and > sits another w + 4 past it.
                out.add(new SlantButton(left + 16 + 4, py, w, 15, 4f, label,
                        s.onShown() ? SlantButton.Look.PAGE_CHOSEN : SlantButton.Look.PAGE,
                        null, () -> {
                    // Clicking the label only opens the shown page when a step has moved away from
                    // the current one; otherwise it does nothing.
                    if (!s.onShown()) switcher.accept(SparkingMenu.open(s.shown()));
                }));
                out.add(new SlantButton(left + 16 + 8 + w, py, 16, 15, 4f,
                        MenuPaint.lit(">"), SlantButton.Look.PAGE, null,
                        () -> switcher.accept(SparkingMenu.open(s.next()))).centred());
            }
        } else if (current == SparkingMenu.Page.CONFIG) {
            // On the config page: one tab for DragonMineZ' settings, one for the tracker panel,
            // chosen by the screen that is open.
            boolean ours = host instanceof TrackerPanelScreen;
            Component[] labels = {
                    MenuPaint.tr("gui.dmzsparking.tracker_panel.tab.dragonminez"),
                    MenuPaint.tr("gui.dmzsparking.tracker_panel.tab"),
            };
            BarLayout.Pages layout = BarLayout.pages(new int[]{
                    font.m_92852_(labels[0]), font.m_92852_(labels[1]),
            }, gearCentre, uiWidth);
            int px = layout.left();
            for (int i = 0; i < 2; i++) {
                // Tab 1 is chosen exactly when ours is true. For example, on TrackerPanelScreen
                // tab 1 is chosen and tab 0 is not.
                boolean chosenTab = (i == 1) == ours;
                boolean toOurs = (i == 1);
                out.add(new SlantButton(px, uiHeight - 50, layout.widths()[i], 15, 4f, labels[i],
                        chosenTab ? SlantButton.Look.PAGE_CHOSEN : SlantButton.Look.PAGE, null,
                        () -> {
                    // Clicking the tab that is already chosen does nothing, so the open screen is
                    // not rebuilt.
                    if (!chosenTab) {
                        switcher.accept(toOurs ? new TrackerPanelScreen()
                                : SparkingMenu.open(SparkingMenu.Page.CONFIG));
                    }
                }));
                px += layout.widths()[i] + 4;
            }
        }

        if (!told) {
            told = true;
            DMZSparking.LOGGER.info("[Menu] area bar on {} ({}x{} units, {}).",
                    host.getClass().getSimpleName(), uiWidth, uiHeight,
                    row.compact() ? "compact" : "labelled");
        }
        return out;
    }

    public static Component areaLabel(SparkingMenu.Area area) {
        return MenuPaint.tr("gui.dmzsparking.menu.area." + area.key());
    }

    public static Component pageLabel(SparkingMenu.Page page) {
        return MenuPaint.tr("gui.dmzsparking.menu.page." + page.key());
    }

    /** The bar's symbol for an area, drawn from {@link #pictureOf}. */
    static SlantButton.Symbol symbolOf(SparkingMenu.Area area) {
        MenuPaint.Picture picture = pictureOf(area);
        // Adapts the area's Picture to the button's Symbol, drawing with the same position and
        // size.
        return (g, x, y, size) -> picture.draw(g, x, y, size);
    }

    /** The picture each area is drawn with. */
    static MenuPaint.Picture pictureOf(SparkingMenu.Area area) {
        // The switch has no default, so the compiler demands a case for every Area; adding an area
        // fails to build until it gets a picture here.
        return switch (area) {
            case NOW -> MenuPaint.SCOUTER;
            case CHARACTER -> MenuPaint.SAIYAN;
            case WORLD -> MenuPaint.DRAGON_BALL;
            case ALLIES -> MenuPaint.GROUP;
            case TRAVEL -> MenuPaint.POD;
        };
    }
}
