package com.nornelio.dmzsparking.client.menu.frame;

import com.dragonminez.client.gui.character.minigames.BaseMinigameScreen;
import com.dragonminez.client.util.ScrollbarState;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.TrainingConfig;
import com.dragonminez.common.network.C2S.SummonPlayerShadowDummyC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.training.MinigameOrigin;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.SlantButton;
import com.nornelio.dmzsparking.menu.CharacterFit;
import com.nornelio.dmzsparking.menu.FrameRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.fml.ModList;

/**
 * Minigames page of the frame.
 *
 * <p>Two plates beside the painted figure (layout via {@link FrameRules}).
 *
 * <p>Left: the six minigames as a selectable list — Rhythm, Control,
 * Memory, Precision, Gravity, and the Player Shadow Dummy. Right: name +
 * description of the selection and its gate. Granted games name their
 * master and get a PLAY button that opens {@link BaseMinigameScreen};
 * locked games show who teaches them and the learning progress instead.
 * The Shadow Dummy selection shows its requirements, or, once they are
 * met, the share picker and a SUMMON button.
 */
public final class MinigamesPage extends MenuFrame {

    /**
     * Array order is the list order; selected and row indices point into it.
     */
    private static final String[] GAMES = {
            "rhythm", "control", "memory", "precision", "gravity", "shadowdummy"};
    /**
     * Must equal an entry of GAMES; the gate and the panel switch on it.
     */
    private static final String SHADOW = "shadowdummy";

    private static final int DMZ_GOLD = 0xFFFFD700;
    private static final int HOVER = 0xFF7CFDD6;
    private static final int LOCKED = 0xFF888888;
    private static final int DESC = 0xFFE0E0E0;
    private static final int LEARN = 0xFFFF7777;
    private static final int PROGRESS = 0xFFFFAA55;
    private static final int HIT = 0xFF55FF55;
    private static final int MISS = 0xFFFF5555;
    private static final float DESC_SCALE = 0.75f;
    private static final int LINE = 9;

    /**
     * Index into GAMES, starting at the first game.
     */
    private int selected;
    private int shadowPercent = 50;
    /** Scroll bar of the description. */
    private final ScrollbarState descBar =
            new ScrollbarState().step(12f).minThumb(20f);
    /** Current plate shift, for placing tooltips. */
    private int shiftX;
    private int shiftY;
    /** Right-plate shift, stamped per frame, for mapping the mouse onto
     *  the description bar. */
    private int rightSlide;

    public MinigamesPage() {
        super(FrameRules.Page.MINIGAMES);
    }

    protected boolean hasCenterModel() {
        return true;
    }

    private static StatsData stats() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player == null ? null : StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
    }

    /**
     * The Shadow Dummy ignores unlock-by-default and learned state; only its own gate counts.
     */
    private static boolean hasAccess(int i) {
        if (SHADOW.equals(GAMES[i])) {
            return shadowAccess();
        }
        // Per minigame: each game can be unlocked by default on its own.
        if (ConfigManager.getTrainingConfig().getSettings(GAMES[i])
                .isUnlockedByDefault()) {
            return true;
        }
        // With no stats, a game that isn't unlocked by default counts as locked.
        StatsData d = stats();
        return d != null && d.getCharacter().isMinigameKnown(GAMES[i]);
    }

    /** The Shadow Dummy's gate: a killed dummy, Ki Control, and Ki
     *  Manipulation at level 5 or higher. */
    private static boolean shadowAccess() {
        StatsData d = stats();
        // Short-circuits on null, so the three checks never see a null StatsData.
        return d != null && killedDummy(d) && kiControl(d) && kiManipulation(d);
    }

    private static boolean killedDummy(StatsData d) {
        return d.getStatus().getShadowDummyKillCount() > 0;
    }

    private static boolean kiControl(StatsData d) {
        return d.getSkills().hasSkill("kicontrol");
    }

    private static boolean kiManipulation(StatsData d) {
        // Level 5 itself already passes.
        return d.getSkills().getSkillLevel("kimanipulation") >= 5;
    }

    private static Component master(int i) {
        return MenuPaint.tr("entity.dragonminez.questnpc."
                + ConfigManager.getTrainingConfig().getSettings(GAMES[i])
                .getMasterName());
    }

    /** The minigame's own display name. */
    private static Component gameName(int i) {
        return MenuPaint.tr("gui.dragonminez.minigame." + GAMES[i]);
    }

    /** An all-caps heading line, as a literal. */
    private static Component upper(Component text) {
        return MenuPaint.lit(text.getString().toUpperCase(Locale.ROOT));
    }

    private boolean shadowSelected() {
        return SHADOW.equals(GAMES[selected]);
    }

    @Override
    protected Object signature() {
        // Both parts feed initPage: the play button's look and the share chevrons depend on access
        // as well as on the selection.
        return selected + ":" + hasAccess(selected);
    }

    // ------------------------------------------------------- layout (FrameRules)

    private float uiScale(FrameRules.Box box) {
        // Layout is designed for a 200-high box. A 300-high box gives 1.5, so at(box, 26) lands 39
        // below its top.
        return box.h() / 200f;
    }

    private float at(FrameRules.Box box, float designY) {
        return box.y() + designY * uiScale(box);
    }

    private float listRow(FrameRules.Box l, int i) {
        return CharacterFit.gamesListRow(l, i);
    }

    /** Bottom of the game list. */
    private int listBottom(FrameRules.Box l) {
        return CharacterFit.gamesListBottom(l, GAMES.length);
    }

    private int playY(FrameRules.Box r) {
        return CharacterFit.gamesPlayY(r);
    }

    // ---------------------------------------------------------------- widgets

    @Override
    protected void initPage() {
        FrameRules.Box r = plates().right();
        boolean access = hasAccess(selected);
        boolean shadow = shadowSelected();

        Component label = MenuPaint.tr(shadow
                ? "gui.dragonminez.shadow_dummy.summon"
                : "gui.dragonminez.minigames.play");
        right(new SlantButton(r.x() + 30, playY(r), r.w() - 60, 13, 3f,
                label,
                access ? SlantButton.Look.PRIMARY : SlantButton.Look.DEAD,
                null, this::playSelected).centred().scale(0.85f));
        // The Auto Trainer mod's settings, in the strip below, when it is offered.
        if (AutoTrainer.offered()) {
            right(new SlantButton(r.x() + 30, playY(r) + 16, r.w() - 60, 11, 3f,
                    MenuPaint.tr("gui.dmzsparking.minigames.auto_trainer"),
                    SlantButton.Look.ACTION, null, AutoTrainer::openSettings)
                    .centred().scale(0.75f));
        }

        // The chevrons exist only while the share read-out is shown.
        if (shadow && access) {
            // Chevron buttons beside the share read-out step it by 5.
            int y = Math.round(shareY(r)) - 2;
            right(new SlantButton(r.x() + 10, y, 14, 12, 2.5f, MenuPaint.lit("<"),
                    SlantButton.Look.ACTION, null, () -> adjustShare(-5)).centred().scale(0.9f));
            right(new SlantButton(r.right() - 24, y, 14, 12, 2.5f, MenuPaint.lit(">"),
                    SlantButton.Look.ACTION, null, () -> adjustShare(5)).centred().scale(0.9f));
        }
    }

    /**
     * The Auto Trainer soft-link. Every call below is by name and
     * reflective, so this page works without that mod.
     */
    static final class AutoTrainer {
        private static final String STATE =
                "com.iinitial.dmzautotrainer.client.session.ClientSessionState";
        private static final String SETTINGS =
                "com.iinitial.dmzautotrainer.client.gui.SettingsScreen";

        private AutoTrainer() {
        }

        /** Whether the Auto Trainer mod is loaded and reports itself enabled. */
        static boolean offered() {
            // The mod check runs first, so the Auto Trainer class is never looked up when that mod
            // is absent.
            if (!ModList.get().isLoaded("dmzautotrainer")) {
                return false;
            }
            try {
                // The result must be the Boolean TRUE itself; a null or any other value counts as
                // not enabled. The method is invoked as static.
                return Boolean.TRUE.equals(Class.forName(STATE)
                        .getMethod("isAutoTrainerEnabled").invoke(null));
            } catch (ReflectiveOperationException | LinkageError
                     | RuntimeException unreadable) {
                // Any lookup, linkage or call failure, including a class or method that is
                // missing, reads as not offered, so the page still builds.
                return false;
            }
        }

        static void openSettings() {
            try {
                Minecraft.m_91087_().m_91152_((Screen) Class.forName(SETTINGS)
                        .getConstructor().newInstance());
            } catch (ReflectiveOperationException | LinkageError
                     | RuntimeException unreadable) {
                // A failure is only logged; the current screen stays open.
                DMZSparking.LOGGER.warn("[Menu] Auto Trainer's settings "
                        + "could not be opened: {}", unreadable.toString());
            }
        }
    }

    private void adjustShare(int delta) {
        // Clamped to 25..75. From the starting 50, five presses of "<" reach 25 and later presses
        // stay there.
        shadowPercent = Mth.m_14045_(shadowPercent + delta, 25, 75);
    }

    private void playSelected() {
        // Access is checked again at press time rather than trusting the button's look.
        if (!hasAccess(selected) || f_96541_ == null) return;
        if (shadowSelected()) {
            // The server summons the dummy with the chosen share.
            NetworkHandler.sendToServer(new SummonPlayerShadowDummyC2S(shadowPercent));
        } else {
            f_96541_.m_91152_(BaseMinigameScreen.create(
                    GAMES[selected], MinigameOrigin.MENU));
        }
    }

    private void select(int i) {
        // Choosing the selected row again does nothing and keeps the scroll position.
        if (i != selected) {
            selected = i;
            // A new description starts scrolled to the top.
            descBar.reset();
            rebuildWidgetsWithoutTransition();
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        double x = toUiX(mouseX);
        double y = toUiY(mouseY);
        // The bar moves with the right plate, so the press is mapped
        // through its slide; the bar claims the press first.
        if (descBar.mouseClicked(x - rightSlide, y, button)) {
            return true;
        }
        int row = rowAt(plates().left(), x, y);
        if (row >= 0) {
            select(row);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button,
                           double dragX, double dragY) {
        return descBar.mouseDragged(toUiX(mouseX) - rightSlide, toUiY(mouseY))
                || super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return descBar.mouseReleased()
                || super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The description stands in the right plate, so the wheel maps
        // through that plate's slide.
        return descBar.mouseScrolled(toUiX(mouseX) - rightSlide, toUiY(mouseY), delta)
                || super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * A row's hit band runs from y - 2 to y + LINE, the same 11 units as the selected well in
     * leftPlate, inset 4 on each side. The first matching row wins; -1 means none.
     */
    private int rowAt(FrameRules.Box l, double ux, double uy) {
        for (int i = 0; i < GAMES.length; i++) {
            float y = listRow(l, i);
            if (ux >= l.x() + 4 && ux <= l.right() - 4
                    && uy >= y - 2 && uy <= y + LINE) {
                return i;
            }
        }
        return -1;
    }

    // --------------------------------------------------------------- content

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float pt) {
        StatsData d = stats();
        // With no stats nothing is drawn, the figure included.
        if (d == null) return;

        FrameRules.Plates p = plates();

        int floor = getUiHeight() - 50 - 6;
        // The figure never grows past 75. A UI height of 200 gives floor 144, (144 - 14) / 135 ≈
        // 0.963, so the scale is 72.
        int scale = Math.round(75f * Math.min(1f, (floor - 8 - 6) / 135f));
        renderPlayer(g, getUiWidth() / 2, floor, scale, mouseX, mouseY, pt);

        int left = leftOffset(pt);
        int right = rightOffset(pt);

        // Nothing on this page drifts vertically — the plates only glide,
        // each by its own translate.
        shiftY = 0;

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(left, 0f, 0f);
        // tooltip adds shiftX back to plate-local mouse positions to reach screen space.
        shiftX = left;
        // Each plate gets the mouse in its own translated coordinates.
        leftPlate(g, p.left(), mouseX - left, mouseY);
        g.m_280168_().m_85849_();

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(right, 0f, 0f);
        shiftX = right;
        // Stamped here and read by the next mouse events; it stays 0 until the first frame.
        rightSlide = right;
        rightPlate(g, p.right(), d, mouseX - right, mouseY);
        g.m_280168_().m_85849_();
    }

    private void leftPlate(GuiGraphics g, FrameRules.Box l, int mx, int my) {
        // The plate ends at the list's bottom, not at the box's height.
        MenuPaint.plate(g, l.x(), l.y(), l.w(), listBottom(l) - l.y(), 200, true);
        float x0 = l.x() + 8;

        MenuPaint.band(g, f_96547_, l.x() + l.w() / 2f, at(l, 6f),
                upper(MenuPaint.tr("gui.dragonminez.minigames.list")),
                DMZ_GOLD, x0, l.right() - 8);
        int hover = rowAt(l, mx, my);

        for (int i = 0; i < GAMES.length; i++) {
            float y = listRow(l, i);
            int color;
            if (i == selected) {
                // Selected: a dark well with a gold rail.
                MenuPaint.rect(g, l.x() + 4, y - 2f, l.w() - 8, 11f, 0xC82A2414);
                MenuPaint.rect(g, l.x() + 4, y - 2f, 1f, 11f, 0xFFF5C850);
                color = DMZ_GOLD;
            } else if (i == hover) {
                color = HOVER;
            } else {
                color = hasAccess(i) ? 0xFFFFFFFF : LOCKED;
            }
            // Fit width is divided by the 0.85 draw scale: a 100-wide plate leaves 82 drawn units,
            // 96 unscaled.
            MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, gameName(i),
                            Math.round((l.w() - 18) / 0.85f)),
                    x0 + 2, y, color, false, 0.85f);
        }

        // Every hovered row but the Shadow Dummy gets a tooltip.
        if (hover >= 0 && !SHADOW.equals(GAMES[hover])) {
            MenuPaint.newDot(g, l.x() + 5, listRow(l, hover) + 2f);
            gameTip(g, mx, my, hover);
        }
    }

    private void gameTip(GuiGraphics g, int mx, int my, int i) {
        List<Component> extras = new ArrayList<>();
        if (hasAccess(i)) {
            extras.add(masterLine(i).m_6881_()
                    .m_130940_(ChatFormatting.AQUA));
        } else {
            extras.add(learnLine(i).m_6881_()
                    .m_130938_(s -> s.m_178520_(0xFF7777)));
        }
        // Plate-local mouse positions are shifted back to screen space.
        tooltip(g, mx + shiftX, my + shiftY,
                gameName(i).m_6881_()
                        .m_130938_(s -> s.m_178520_(0x7CFDD6)),
                List.of(MenuPaint.tr("gui.dragonminez.minigame." + GAMES[i] + ".howto")), extras,
                0x7CFDD6);
    }

    /** The game's master, worded for default-unlocked or learned games. */
    private Component masterLine(int i) {
        // Wording follows only the default flag; a default-unlocked game reads as "master" even if
        // it was also learned.
        boolean byDefault = ConfigManager.getTrainingConfig()
                .getSettings(GAMES[i]).isUnlockedByDefault();
        return MenuPaint.tr(byDefault
                ? "gui.dmzsparking.frame.minigames.master"
                : "gui.dmzsparking.frame.minigames.learned_with",
                master(i));
    }

    /** The locked counterpart: who teaches the game. */
    private Component learnLine(int i) {
        return MenuPaint.tr("gui.dragonminez.minigames.learn")
                .m_130946_(" ").m_7220_(master(i));
    }

    private void rightPlate(GuiGraphics g, FrameRules.Box r, StatsData d, int mx, int my) {
        MenuPaint.plate(g, r.x(), r.y(), r.w(), r.h(), 200, true);

        MenuPaint.band(g, f_96547_, r.x() + r.w() / 2f, at(r, 6f),
                upper(gameName(selected)), DMZ_GOLD, r.x() + 8, r.right() - 8);

        // The blocks below are anchored to the fixed play button.
        int bottom = playY(r);

        if (shadowSelected()) {
            // The shadow panel has no description band, so the bar is cleared here.
            descBar.clear();
            shadowPanel(g, r, d);
            return;
        }

        if (hasAccess(selected)) {
            // The master line sits 11 above the play button.
            float y = bottom - 4 - 7;
            MenuPaint.newDot(g, r.x() + 4, y + 1f);
            MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, masterLine(selected),
                            Math.round((r.w() - 16) / 0.65f)),
                    r.x() + 8, y, 0xFF969EB0, false, 0.65f);
            // The description fills the band down to the master line.
            description(g, r, y - 4f, mx, my);
            return;
        }

        // Locked: who teaches the game and the learning progress, stacked
        // above the play button, with the description above them.
        TrainingConfig config = ConfigManager.getTrainingConfig();
        Component progress = MenuPaint.tr("gui.dragonminez.minigames.learn_progress",
                d.getCharacter().getLearnRunsFor(GAMES[selected]),
                Math.max(1, config.getLearnRequiredRuns()),
                Math.max(1, config.getLearnRequiredLevel()));
        int wrap = Math.round((r.w() - 16) / 0.75f);
        List<FormattedCharSequence> learn =
                MenuPaint.wrap(f_96547_, learnLine(selected), wrap);
        List<FormattedCharSequence> runs =
                MenuPaint.wrap(f_96547_, progress, wrap);
        float lineH = 7.75f;
        // Bottom-anchored: more lines grow the block upward.
        float zoneTop = bottom - 6 - (learn.size() + runs.size()) * lineH - 2f;

        MenuPaint.newDot(g, r.x() + 26, bottom + 5);
        // Divider between the description and the learning block.
        MenuPaint.rect(g, r.x() + 8, zoneTop - 4f, r.w() - 16, 1f, 0xFF465270);

        float y = centredLines(g, learn, r, zoneTop, LEARN, lineH) + 2f;
        centredLines(g, runs, r, y, PROGRESS, lineH);

        // The description ends 6 above zoneTop, 2 above the divider drawn at zoneTop - 4.
        description(g, r, zoneTop - 6f, mx, my);
    }

    /**
     * Draws pre-wrapped lines centred on the plate, starting at
     * {@code at} and advancing per line. Returns the Y just under the
     * block.
     */
    private float centredLines(GuiGraphics g, List<FormattedCharSequence> lines,
                               FrameRules.Box r, float at, int color, float lineH) {
        float cx = r.x() + r.w() / 2f;
        float y = at;
        for (FormattedCharSequence line : lines) {
            MenuPaint.text(g, f_96547_, line,
                    cx - f_96547_.m_92724_(line) * DESC_SCALE / 2f, y,
                    color, false, DESC_SCALE);
            y += lineH;
        }
        return y;
    }

    /**
     * The game's description in a clipped, scrollable band from below the
     * title down to {@code bottom}.
     */
    private void description(GuiGraphics g, FrameRules.Box r, float bottom,
                             int mx, int my) {
        int textX = r.x() + 8;
        int top = Math.round(at(r, 26f));
        int barX = r.right() - 6;

        List<FormattedCharSequence> lines = MenuPaint.wrap(f_96547_,
                MenuPaint.tr("gui.dragonminez.minigame." + GAMES[selected] + ".desc"),
                Math.round((barX - 3 - textX) / DESC_SCALE));

        // The view stays at least 20 high, even when bottom lies above top. Content height is
        // lines × LINE.
        int view = Math.max(20, Math.round(bottom) - top);
        descBar.layout(textX - 2, top, barX - (textX - 2), view, lines.size() * (float) LINE)
                .barAt(barX);
        descBar.beginClip(g);
        int y = top;
        for (FormattedCharSequence line : lines) {
            // Lines entirely outside the view are skipped; the clip trims any partly shown.
            if (descBar.isVisible(y, (float) LINE)) {
                MenuPaint.text(g, f_96547_, line, textX, y, DESC, false, DESC_SCALE);
            }
            y += LINE;
        }
        descBar.endClip(g);
        descBar.renderBar(g, mx, my);
    }

    /** Where the share read-out sits, so the < > buttons align. */
    private float shareY(FrameRules.Box r) {
        // Must wrap with the same width and line height as shadowPanel, or the chevrons built in
        // initPage drift away from the drawn read-out.
        int wrap = Math.round((r.w() - 16) / DESC_SCALE);
        int shortLines = MenuPaint.wrap(f_96547_,
                MenuPaint.tr("gui.dragonminez.shadow_dummy.desc_short"), wrap).size();
        return CharacterFit.gamesShareY(r, shortLines, 7.75f);
    }

    /** The in-menu launcher for the Shadow Dummy: its requirements, or the
     *  short description and the share read-out once they are met. */
    private void shadowPanel(GuiGraphics g, FrameRules.Box r, StatsData d) {
        int wrap = Math.round((r.w() - 16) / DESC_SCALE);
        float lineH = 7.75f;
        float cx = r.x() + r.w() / 2f;

        // Re-reads stats instead of using d; a null result shows the requirements path.
        if (shadowAccess()) {
            centredLines(g, MenuPaint.wrap(f_96547_,
                    MenuPaint.tr("gui.dragonminez.shadow_dummy.desc_short"), wrap), r,
                    at(r, 26f), DESC, lineH);
            float y = shareY(r);
            MenuPaint.centred(g, f_96547_,
                    MenuPaint.tr("gui.dragonminez.shadow_dummy.percent", shadowPercent),
                    cx, y, DMZ_GOLD, true);
            // Hint at the share's range below the read-out.
            Component range = MenuPaint.tr("gui.dmzsparking.frame.minigames.share_range");
            MenuPaint.newDot(g, r.x() + 4, y + 14f);
            MenuPaint.text(g, f_96547_, range,
                    cx - f_96547_.m_92852_(range) * 0.6f / 2f, y + 13f,
                    0xFF969EB0, false, 0.6f);
            return;
        }

        MenuPaint.newDot(g, r.x() + 26, playY(r) + 5);
        float y = centredLines(g,
                MenuPaint.wrap(f_96547_,
                        MenuPaint.tr("gui.dragonminez.shadow_dummy.req_title"), wrap),
                r, at(r, 26f), LEARN, lineH) + 3f;

        // keys and met are parallel; their order must match.
        String[] keys = {"req_kill", "req_kicontrol", "req_kimanip"};
        boolean[] met = {killedDummy(d), kiControl(d), kiManipulation(d)};
        for (int i = 0; i < keys.length; i++) {
            // A check or cross mark prefixes each requirement, by whether it is met.
            Component line = Component.m_237113_(met[i] ? "\u2714 " : "\u2718 ")
                    .m_7220_(MenuPaint.tr("gui.dragonminez.shadow_dummy." + keys[i]));
            for (FormattedCharSequence part : MenuPaint.wrap(f_96547_, line, wrap)) {
                MenuPaint.text(g, f_96547_, part, r.x() + 10, y,
                        met[i] ? HIT : MISS, false, DESC_SCALE);
                y += lineH;
            }
            // A 2-unit gap separates requirements, each of which may wrap to several lines.
            y += 2f;
        }
    }
}
