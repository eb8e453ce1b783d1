/*
 * Builds a settings page whose options are collected once per init into a flat list, each entry
 * holding a float value, its reference value, a range and a setter closure. Every frame, layout
 * turns that list into category header rows and option rows, filtered by the search query and the
 * shared expansion set. Clicks are mapped to rows through rowAt and click, and modify then steps
 * the value, writes it back through the setter and triggers side effects. A held plus or minus
 * button repeats through tickPage until the mouse is released, and closing the page saves the user
 * config.
 */
package com.nornelio.dmzsparking.client.menu.frame;

import com.dragonminez.client.gui.tutorial.TutorialManager;
import com.dragonminez.client.render.effects.AuraModeState;
import com.dragonminez.client.util.ScrollbarState;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.C2S.DynamicGrowthToggleC2S;
import com.dragonminez.common.network.C2S.ReserveFirstHotbarSlotC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.racial.impl.GlindDivinity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.extras.DynamicGrowthStat;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.SlantButton;
import com.nornelio.dmzsparking.menu.FrameRules;
import com.nornelio.dmzsparking.menu.SettingsFit;
import com.nornelio.dmzsparking.menu.SettingsRules;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.FormattedCharSequence;

/** Settings page listing the DragonMineZ user-config options in one searchable list. */
public final class DragonMineZPage extends MenuFrame {

    /**
     * The two scale keys get a separate stepping rule in modify, and the aura style key is shown
     * as a translated name in valueText instead of a number.
     */
    private static final String MENU_SCALE = "config.menuScaleMultiplier";
    private static final String UTILITY_SCALE = "config.utilityMenuScaleMultiplier";
    private static final String AURA_STYLE = "config.aura3DStyle";
    /**
     * Header and option row heights in UI units; the scrollbar steps one option row per notch and
     * its thumb is never shorter than a header.
     */
    private static final float HEADER = 12f;
    private static final float ROW = 11f;
    /**
     * How long an action row shows its confirmation label after being clicked.
     */
    private static final long FLASH_MILLIS = 1500L;
    private static final int DMZ_GOLD = 0xFFFFD700;
    private static final int DMZ_AQUA = 0xFF7CFDD6;
    /**
     * Static, so which categories are open is shared by every instance of this page and kept
     * across reopenings; it starts empty, so all categories begin collapsed.
     */
    private static final EnumSet<Category> EXPANDED = EnumSet.noneOf(Category.class);

    /**
     * Filled by initPage; within a category, rows appear in the order options were added.
     */
    private final List<Option> options = new ArrayList<>();
    /**
     * Rebuilt from scratch by layout on every render, each row with its unscrolled y offset inside
     * the list.
     */
    private final List<Row> rows = new ArrayList<>();
    private final ScrollbarState scroll = new ScrollbarState().step(ROW).minThumb(HEADER);
    /**
     * These four buttons are single shared instances that draw moves to each row in turn; their
     * own actions do nothing because click hit-tests the same areas by coordinates.
     */
    private final SlantButton chip = new SlantButton(0, 0, 24, 9, 2.5f, Component.m_237119_(),
            SlantButton.Look.PAGE, null, () -> { }).scale(0.6f);
    private final SlantButton minus = new SlantButton(0, 0, 12, 9, 2.5f, MenuPaint.lit("-"),
            SlantButton.Look.ACTION, null, () -> { }).scale(0.8f);
    private final SlantButton plus = new SlantButton(0, 0, 12, 9, 2.5f, MenuPaint.lit("+"),
            SlantButton.Look.ACTION, null, () -> { }).scale(0.8f);
    private final SlantButton act = new SlantButton(0, 0, 50, 9, 2.5f, Component.m_237119_(),
            SlantButton.Look.ACTION, null, () -> { }).scale(0.65f);

    private GeneralUserConfig config;
    private EditBox search;
    /**
     * Normalized search text; while it is empty no filtering happens and headers follow EXPANDED.
     */
    private String query = "";
    /**
     * Auto-repeat state for a held plus or minus button; a null key means nothing is held.
     */
    private String heldKey;
    private int heldDelta;
    private int holdTicks;

    public DragonMineZPage() {
        super(FrameRules.Page.DRAGONMINEZ);
    }

    protected boolean hasCenterModel() {
        return true;
    }

    /**
     * Recomputed from the current UI size on every call, so all positions follow a resize without
     * cached state.
     */
    private FrameRules.Box plate() {
        return SettingsRules.wide(getUiWidth(), getUiHeight());
    }

    private float listTop() {
        return SettingsFit.dmzListTop(plate());
    }

    private float listBottom() {
        return SettingsFit.dmzListBottom(plate());
    }

    private float valueRight() {
        return SettingsFit.dmzValueRight(plate());
    }

    @Override
    protected void initPage() {
        this.config = ConfigManager.getUserConfig();
        // A freshly constructed config whose getters supply each option's reference value for the
        // changed marker.
        GeneralUserConfig d = new GeneralUserConfig();
        // Clearing first keeps a repeated initPage call from duplicating every option.
        this.options.clear();

        action(Category.INTERFACE, "config.hudEditor", "gui.dragonminez.config.open",
                () -> Minecraft.m_91087_().m_91152_(new HudLayoutPage(this)));
        toggle(Category.INTERFACE, "config.alwaysVisibleHudValues", config.getAlwaysVisibleHudValues(),
                d.getAlwaysVisibleHudValues(), config::setAlwaysVisibleHudValues);
        toggle(Category.INTERFACE, "config.hideHudNumbers", config.getHideHudNumbers(),
                d.getHideHudNumbers(), config::setHideHudNumbers);
        toggle(Category.INTERFACE, "config.partyMarkers", config.getPartyMarkers(),
                d.getPartyMarkers(), config::setPartyMarkers);
        toggle(Category.INTERFACE, "config.showAccumulativeDamage", config.getShowAccumulativeDamage(),
                d.getShowAccumulativeDamage(), config::setShowAccumulativeDamage);
        toggle(Category.INTERFACE, "config.advancedDescription", config.getAdvancedDescription(),
                d.getAdvancedDescription(), config::setAdvancedDescription);
        toggle(Category.INTERFACE, "config.advancedDescriptionPercentage",
                config.getAdvancedDescriptionPercentage(), d.getAdvancedDescriptionPercentage(),
                config::setAdvancedDescriptionPercentage);
        toggle(Category.INTERFACE, "config.hexagonStatsDisplay", config.getHexagonStatsDisplay(),
                d.getHexagonStatsDisplay(), config::setHexagonStatsDisplay);
        // Both scale multipliers are limited to 0.5 through 2.5.
        number(Category.INTERFACE, MENU_SCALE, SettingsRules.Kind.FLOAT, config.getMenuScaleMultiplier(),
                d.getMenuScaleMultiplier(), 0.5f, 2.5f, config::setMenuScaleMultiplier);
        number(Category.INTERFACE, UTILITY_SCALE, SettingsRules.Kind.FLOAT,
                config.getUtilityMenuScaleMultiplier(), d.getUtilityMenuScaleMultiplier(), 0.5f, 2.5f,
                config::setUtilityMenuScaleMultiplier);
        toggle(Category.INTERFACE, "config.tutorialsEnabled", config.getTutorialsEnabled(),
                d.getTutorialsEnabled(), config::setTutorialsEnabled);
        action(Category.INTERFACE, "config.resetTutorials", "gui.dragonminez.config.reset",
                TutorialManager::resetSeen);
        action(Category.INTERFACE, "config.dmzsparking_classic_menu", "gui.dragonminez.config.open",
                FrameRouting::openClassic);

        toggle(Category.GAMEPLAY, "config.cameraMovementDuringFlight",
                config.getCameraMovementDuringFlight(), d.getCameraMovementDuringFlight(),
                config::setCameraMovementDuringFlight);
        number(Category.GAMEPLAY, "config.flightTurnSensitivity", SettingsRules.Kind.FLOAT,
                config.getFlightTurnSensitivity(), d.getFlightTurnSensitivity(), 0.2f, 2f,
                config::setFlightTurnSensitivity);
        action(Category.GAMEPLAY, "config.overShoulderCamera", "gui.dragonminez.config.open",
                () -> switchMenu(new CameraPage(this)));
        // The local config is always updated; the server packet is sent only when the checked
        // client object is non-null.
        toggle(Category.GAMEPLAY, "config.reserveFirstHotbarSlot", config.isReserveFirstHotbarSlot(),
                d.isReserveFirstHotbarSlot(), on -> {
                    config.setReserveFirstHotbarSlot(on);
                    if (Minecraft.m_91087_().m_91403_() != null) {
                        NetworkHandler.sendToServer(new ReserveFirstHotbarSlotC2S(on));
                    }
                });
        // Called here so the per-stat toggles land in GAMEPLAY right after the hotbar option.
        dynamicGrowth();

        toggle(Category.VISUALS, "config.aura3DPersonal", config.getAura3DPersonal(),
                d.getAura3DPersonal(), config::setAura3DPersonal);
        // The aura style is edited as an index from 0 to 2, or only up to 1 without the god aura;
        // the current value comes from AuraModeState rather than the config, and the setter maps
        // back, for example 1.0 becomes "sparking".
        number(Category.VISUALS, AURA_STYLE, SettingsRules.Kind.INT,
                auraIndex(AuraModeState.localStyle()), auraIndex(d.getAura3DStyle()), 0f,
                godAuraAllowed() ? 2f : 1f, v -> config.setAura3DStyle(auraAt(v.intValue())));
        toggle(Category.VISUALS, "config.aura3DEntities", config.getAura3DEntities(),
                d.getAura3DEntities(), config::setAura3DEntities);
        toggle(Category.VISUALS, "config.transformationOutlines", config.getTransformationOutlines(),
                d.getTransformationOutlines(), config::setTransformationOutlines);
        toggle(Category.VISUALS, "config.impactFramesEnabled", config.isImpactFramesEnabled(),
                d.isImpactFramesEnabled(), config::setImpactFramesEnabled);
        toggle(Category.VISUALS, "config.firstPersonAnimated", config.getFirstPersonAnimated(),
                d.getFirstPersonAnimated(), config::setFirstPersonAnimated);
        toggle(Category.VISUALS, "config.taiyokenInvertPalette", config.getTaiyokenInvertPalette(),
                d.getTaiyokenInvertPalette(), config::setTaiyokenInvertPalette);

        // Volume is stepped as a whole number from 0 to 100 and truncated with intValue before
        // storing.
        number(Category.AUDIO, "config.kiSoundVolume", SettingsRules.Kind.INT,
                config.getKiSoundVolume(), d.getKiSoundVolume(), 0f, 100f,
                v -> config.setKiSoundVolume(v.intValue()));

        FrameRules.Box box = plate();
        // The search box sits inside the framed field that drawPlate paints at the plate's top.
        this.search = new EditBox(this.f_96547_, box.x() + 14, box.y() + 27, box.w() - 32, 9,
                MenuPaint.tr("gui.dragonminez.config.search"));
        this.search.m_94182_(false);
        this.search.m_94199_(32);
        this.search.m_94202_(0xFFFFFF);
        Style style = Style.f_131099_.m_131150_(MenuPaint.DMZ_FONT);
        this.search.m_94149_((s, i) -> FormattedCharSequence.m_13714_(s, style));
        this.search.m_257771_(MenuPaint.tr("gui.dragonminez.config.search").m_130940_(ChatFormatting.GRAY));
        // query survives initPage because it is an instance field, so a rebuilt box restores the
        // previous filter.
        this.search.m_94144_(this.query);
        // The scroll resets only when the normalized text really changes, so edits that normalize
        // to the same query keep the list position.
        this.search.m_94151_(s -> {
            String q = SettingsRules.normal(s);
            if (!q.equals(this.query)) {
                this.query = q;
                this.scroll.scrollTo(0f);
            }
        });
        left(this.search);
    }

    /** Adds the dynamic-growth toggles, one per stat, only when the server enables dynamic growth. */
    private void dynamicGrowth() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || !ConfigManager.getServerConfig().getDynamicGrowth().isEnabled()) {
            return;
        }
        // If the capability is absent no toggles are added; each toggle has a NaN reference so it
        // never shows the changed dot, and its setter only sends a packet instead of writing to
        // the config.
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
            for (DynamicGrowthStat stat : DynamicGrowthStat.values()) {
                options.add(new Option(Category.GAMEPLAY, "config.dynamicGrowthFor" + stat.key(),
                        SettingsRules.Kind.BOOLEAN, data.getDynamicGrowth().isGrowthEnabled(stat) ? 1f : 0f,
                        Float.NaN, 0f, 1f, v -> NetworkHandler.sendToServer(
                                new DynamicGrowthToggleC2S(stat.key(), v > 0f)), null, null));
            }
        });
    }

    /**
     * Booleans are stored as 1 or 0 with range 0 to 1, and the setter treats any positive value as
     * on.
     */
    private void toggle(Category category, String key, boolean value, boolean initial,
                        Consumer<Boolean> setter) {
        options.add(new Option(category, key, SettingsRules.Kind.BOOLEAN, value ? 1f : 0f,
                initial ? 1f : 0f, 0f, 1f, v -> setter.accept(v > 0f), null, null));
    }

    private void number(Category category, String key, SettingsRules.Kind kind, float value,
                        float initial, float min, float max, Consumer<Float> setter) {
        options.add(new Option(category, key, kind, value, initial, min, max, setter, null, null));
    }

    /**
     * Actions carry no setter and a NaN reference, so they never show the changed dot; click runs
     * them directly and never routes them through modify.
     */
    private void action(Category category, String key, String label, Runnable run) {
        options.add(new Option(category, key, SettingsRules.Kind.ACTION, 0f, Float.NaN, 0f, 0f, null,
                run, label));
    }

    /** True when the local player's race grants the god aura. */
    private static boolean godAuraAllowed() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player != null && StatsProvider.get(StatsCapability.INSTANCE, player)
                .map((StatsData data) -> GlindDivinity.grantsGodAura(data.getCharacter().getRaceName()))
                .orElse(false);
    }

    /**
     * Any other string, including null, maps to index 0.
     */
    private static int auraIndex(String style) {
        return "god".equals(style) ? 2 : "sparking".equals(style) ? 1 : 0;
    }

    /**
     * Any index other than 1 or 2 falls back to "smooth".
     */
    private static String auraAt(int index) {
        return index == 2 ? "god" : index == 1 ? "sparking" : "smooth";
    }

    private Component name(Option option) {
        return MenuPaint.tr("gui.dragonminez." + option.key);
    }

    /**
     * The query is tested against both the translated option name and its category label, so
     * typing a category name lists all of its options.
     */
    private boolean matches(Option option) {
        return SettingsRules.matches(this.query, name(option).getString(),
                MenuPaint.tr(option.category.key()).getString());
    }

    /**
     * FLOAT uses Locale.US so the separator is always a dot, for example 1.5 gives "1.50"; other
     * kinds are truncated, so a boolean shows 1 or 0.
     */
    private String valueText(Option option) {
        if (AURA_STYLE.equals(option.key)) {
            String k = (int) option.value == 2 ? "god"
                    : (int) option.value == 1 ? "sparking" : "smooth";
            return MenuPaint.tr("gui.dragonminez.customization.aura." + k).getString();
        }
        return option.kind == SettingsRules.Kind.FLOAT
                ? String.format(Locale.US, "%.2f", option.value)
                : String.valueOf((int) option.value);
    }

    /**
     * Positions accumulate from 0 in list space, and categories with no matching option are
     * dropped entirely. For example, all 13 INTERFACE options expanded take 12 + 13 * 11 = 155
     * units, so GAMEPLAY's header starts at 155, while a collapsed category takes only 12. The
     * final y is the content height handed to the scrollbar.
     */
    private void layout() {
        this.rows.clear();
        float y = 0f;
        for (Category category : Category.values()) {
            List<Option> options = new ArrayList<>();
            for (Option option : this.options) {
                if (option.category == category && matches(option)) {
                    options.add(option);
                }
            }
            if (options.isEmpty()) {
                continue;
            }
            this.rows.add(new Row(category, null, y, HEADER));
            y += HEADER;
            if (!this.query.isEmpty() || EXPANDED.contains(category)) {
                for (Option option : options) {
                    this.rows.add(new Row(category, option, y, ROW));
                    y += ROW;
                }
            }
        }
        FrameRules.Box box = plate();
        this.scroll.layout(box.x() + 4, Math.round(listTop()), box.w() - 8,
                Math.round(listBottom() - listTop()), y).barAt(box.right() - 7);
    }

    /**
     * Converts a list-space offset to screen y: list top plus the row offset minus the current
     * scroll amount.
     */
    private float rowY(Row row) {
        return listTop() + row.y() - this.scroll.scroll();
    }

    private Row rowAt(double mx, double my) {
        FrameRules.Box box = plate();
        // Points outside the list area are rejected first, so rows scrolled out of the clip can
        // never be hit.
        if (mx < box.x() + 4 || mx >= box.right() - 8 || my < listTop() || my >= listBottom()) {
            return null;
        }
        for (Row row : this.rows) {
            float y = rowY(row);
            if (my >= y && my < y + row.h()) {
                return row;
            }
        }
        return null;
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Layout runs every frame so query, expansion and size changes show without extra
        // bookkeeping.
        layout();
        FrameRules.Box box = plate();
        // Player model is centred in the space right of the plate, scaled to fit above the floor.
        int floor = getUiHeight() - 50 - 6;
        // Example: a UI height of 200 gives a floor of 144, (144 - 14) / 180 is about 0.72, and
        // the scale is round(54.2) = 54; taller screens are capped at 75.
        int scale = Math.round(75f * Math.min(1f, ((floor - 8) - 6) / 180f));
        renderPlayer(g, (box.right() + getUiWidth()) / 2, floor, scale, mouseX, mouseY, partialTick);
        int left = leftOffset(partialTick);
        g.m_280168_().m_85836_();
        // The plate is drawn shifted by the slide offset, so the mouse x passed in is shifted back
        // by the same amount to keep hover tests aligned with what is drawn.
        g.m_280168_().m_252880_(left, 0, 0);
        drawPlate(g, box, mouseX - left, mouseY, partialTick);
        g.m_280168_().m_85849_();
    }

    private void drawPlate(GuiGraphics g, FrameRules.Box box, int mx, int my, float partialTick) {
        MenuPaint.plate(g, box.x(), box.y(), box.w(), box.h(), 200, true);
        float labelLeft = box.x() + 64;
        float valuesLeft = box.right() - 52;
        // The two column headers split the plate width at the midpoint between their label
        // positions.
        float mid = (labelLeft + valuesLeft) / 2f;
        MenuPaint.band(g, this.f_96547_, labelLeft, box.y() + 6,
                MenuPaint.tr("gui.dragonminez.config.options").m_130940_(ChatFormatting.BOLD),
                DMZ_GOLD, box.x() + 8, mid);
        MenuPaint.band(g, this.f_96547_, valuesLeft, box.y() + 6,
                MenuPaint.tr("gui.dragonminez.config.values").m_130940_(ChatFormatting.BOLD),
                DMZ_GOLD, mid, box.right() - 8);

        boolean focused = this.search != null && this.search.m_93696_();
        field(g, box.x() + 10, box.y() + 25, box.w() - 24, 12, focused);
        float left = box.x() + 10;
        float vx = valueRight();
        Row hovered = rowAt(mx, my);
        if (this.rows.isEmpty()) {
            MenuPaint.centred(g, this.f_96547_, MenuPaint.tr("gui.dragonminez.config.no_results"),
                    box.x() + box.w() / 2f, listTop() + 8, 0xFFAAAAAA, false);
        }
        this.scroll.beginClip(g, false);
        for (Row row : this.rows) {
            // Only rows inside the visible window are drawn.
            if (!this.scroll.isVisible(listTop() + row.y(), row.h())) {
                continue;
            }
            float y = rowY(row);
            boolean hot = row == hovered;
            if (row.option() == null) {
                MenuPaint.rect(g, box.x() + 4, y, box.w() - 12, row.h() - 1f,
                        hot ? 0x30FFFFFF : 0x1CFFFFFF);
                arrow(g, left, y + 3, !this.query.isEmpty() || EXPANDED.contains(row.category()));
                MenuPaint.text(g, this.f_96547_,
                        MenuPaint.tr(row.category().key()).m_130940_(ChatFormatting.BOLD),
                        left + 8, y + 2, hot ? DMZ_AQUA : DMZ_GOLD, true, 0.85f);
                // The count covers every matching option in the category, so it is shown even when
                // the category is collapsed.
                int count = 0;
                for (Option option : this.options) {
                    if (option.category == row.category() && matches(option)) {
                        count++;
                    }
                }
                Component n = MenuPaint.lit(String.valueOf(count));
                MenuPaint.text(g, this.f_96547_, n, vx - this.f_96547_.m_92852_(n) * 0.75f, y + 2.5f,
                        0xFF9FB8AE, false, 0.75f);
                continue;
            }
            Option option = row.option();
            if (hot) {
                MenuPaint.rect(g, box.x() + 4, y, box.w() - 12, row.h() - 1f, 0x16FFFFFF);
            }
            if (option.changed()) {
                MenuPaint.newDot(g, left - 5, y + 3);
            }
            // The name is drawn at 0.72 scale, so the available width is divided by 0.72 to get
            // the unscaled width that fit works with; 200 units of space give (200 - 66) / 0.72,
            // about 186.
            MenuPaint.text(g, this.f_96547_,
                    MenuPaint.fit(this.f_96547_, name(option), Math.round((vx - 66 - left) / 0.72f)),
                    left + 2, y + 2, 0xFFECECEC, false, 0.72f);
            value(g, option, vx, y + 1, mx, my, partialTick);
        }
        this.scroll.endClip(g);
        this.scroll.renderBar(g, mx, my);
        // The dot and its label form a legend for the changed marker drawn beside modified rows.
        MenuPaint.newDot(g, left - 5, box.bottom() - 11);
        MenuPaint.text(g, this.f_96547_, MenuPaint.tr("gui.dmzsparking.frame.settings.changed"),
                left, box.bottom() - 12, 0xFF969EB0, false, 0.6f);
    }

    /**
     * All controls are right-aligned to vx: the chip spans vx-24 to vx, the action button spans
     * vx-50 to vx, and the number text is centred near vx-31, with half its width scaled by 0.75
     * giving the 0.375 factor. click tests hit areas slightly wider than these.
     */
    private void value(GuiGraphics g, Option option, float vx, float y, int mx, int my, float partialTick) {
        int top = Math.round(y);
        switch (option.kind) {
            case BOOLEAN -> {
                this.chip.m_93666_(MenuPaint.tr(option.value > 0f
                        ? "gui.dragonminez.config.on" : "gui.dragonminez.config.off"));
                this.chip.look(option.value > 0f ? SlantButton.Look.AREA_CHOSEN : SlantButton.Look.PAGE);
                draw(g, this.chip, Math.round(vx) - 24, top, mx, my, partialTick);
            }
            case ACTION -> {
                // Compared with wall-clock time, so the label reverts by itself on a later frame.
                boolean flashing = System.currentTimeMillis() < option.flashUntil;
                this.act.m_93666_(flashing
                        ? MenuPaint.tr("gui.dragonminez.config.done").m_130938_(s -> s.m_178520_(0x55FF55))
                        : MenuPaint.tr(option.actionLabel));
                draw(g, this.act, Math.round(vx) - 50, top, mx, my, partialTick);
            }
            default -> {
                // A bound button is greyed when the value sits at that end of the range.
                this.minus.look(option.value <= option.min
                        ? SlantButton.Look.DEAD : SlantButton.Look.ACTION);
                this.plus.look(option.value >= option.max
                        ? SlantButton.Look.DEAD : SlantButton.Look.ACTION);
                draw(g, this.minus, Math.round(vx) - 62, top, mx, my, partialTick);
                draw(g, this.plus, Math.round(vx) - 12, top, mx, my, partialTick);
                Component v = MenuPaint.lit(valueText(option));
                MenuPaint.text(g, this.f_96547_, v,
                        vx - 31 - this.f_96547_.m_92852_(v) * 0.375f, y + 1.5f, 0xFFECECEC, false, 0.75f);
            }
        }
    }

    /**
     * Moves the shared button to this row and renders it, which is why one instance serves every
     * row.
     */
    private static void draw(GuiGraphics g, SlantButton button, int x, int y, int mx, int my,
                             float partialTick) {
        button.m_252865_(x);
        button.m_253211_(y);
        button.m_88315_(g, mx, my, partialTick);
    }

    /**
     * Draws three bars 4.8, 3.2 and 1.6 long, each offset by 0.8, forming a downward triangle when
     * open and a rightward one when closed.
     */
    private static void arrow(GuiGraphics g, float x, float y, boolean open) {
        for (int i = 0; i < 3; i++) {
            if (open) {
                MenuPaint.rect(g, x + i * 0.8f, y + 1 + i * 0.8f, 4.8f - i * 1.6f, 0.8f, DMZ_GOLD);
            } else {
                MenuPaint.rect(g, x + i * 0.8f, y + i * 0.8f, 0.8f, 4.8f - i * 1.6f, DMZ_GOLD);
            }
        }
    }

    /**
     * Dark fill with an outline whose colour depends on focus, used behind the search box.
     */
    static void field(GuiGraphics g, float x, float y, float w, float h, boolean focus) {
        MenuPaint.rect(g, x, y, w, h, 0x96000000);
        MenuPaint.outline(g, x, y, w, h, focus ? 0xFFEE781E : 0xFF465270);
    }

    private void modify(Option option, int delta) {
        boolean scaleStep = MENU_SCALE.equals(option.key) || UTILITY_SCALE.equals(option.key);
        // Both scale keys use a separate stepping rule; a static Screen flag and the option's
        // bounds are passed along, and the result is written straight back to the option.
        option.value = SettingsRules.step(option.kind, option.value, delta, scaleStep,
                Screen.m_96638_(), option.min, option.max);
        option.setter.accept(option.value);
        if (MENU_SCALE.equals(option.key)) {
            // The held repeat is cancelled before the scale change is applied, so a menu-scale
            // click changes the value only once.
            this.heldKey = null;
            applyMenuScaleChange();
        }
        // Aura changes are pushed after the setter so the pushed preference sees the new value.
        if ("config.aura3DPersonal".equals(option.key) || AURA_STYLE.equals(option.key)) {
            AuraModeState.pushLocalPreference();
        }
        if ("config.tutorialsEnabled".equals(option.key)) {
            TutorialManager.setEnabled(option.value > 0f);
        }
    }

    private void playUi(SoundEvent sound) {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(sound, 1.0f));
    }

    /**
     * Half-open bounds, so a point on the right or bottom edge is outside.
     */
    private static boolean inside(double mx, double my, float x, float y, float w, float h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Returns false when the click misses a row's control, so the caller can fall through to the
     * superclass.
     */
    private boolean click(Row row, double mx, double my) {
        if (row.option() == null) {
            // While a query is active every category is forced open, so a header click is
            // swallowed without changing EXPANDED.
            if (this.query.isEmpty()) {
                // remove returns false when the category was closed, which makes this a toggle.
                if (!EXPANDED.remove(row.category())) {
                    EXPANDED.add(row.category());
                }
                playUi(MainSounds.PIP_MENU.get());
            }
            return true;
        }
        Option option = row.option();
        float vx = valueRight();
        float y = rowY(row);
        switch (option.kind) {
            case BOOLEAN -> {
                if (!inside(mx, my, vx - 28, y, 32, row.h())) {
                    return false;
                }
                modify(option, 1);
                playUi(option.value > 0f ? MainSounds.SWITCH_ON.get() : MainSounds.SWITCH_OFF.get());
            }
            case ACTION -> {
                if (!inside(mx, my, vx - 50, y, 50, row.h())) {
                    return false;
                }
                playUi(MainSounds.PIP_MENU.get());
                // Only reset actions flash the confirmation label.
                option.flashUntil = option.actionLabel.endsWith(".reset")
                        ? System.currentTimeMillis() + FLASH_MILLIS : 0L;
                option.action.run();
            }
            default -> {
                // The minus hit area is vx-63 to vx-49 and the plus area is vx-13 to vx+1; a click
                // between them changes nothing.
                int delta = inside(mx, my, vx - 63, y, 14, row.h()) ? -1
                        : inside(mx, my, vx - 13, y, 14, row.h()) ? 1 : 0;
                if (delta == 0) {
                    return false;
                }
                playUi(MainSounds.UI_NAVE_COOLDOWN.get());
                // Held state is recorded and the first step is applied at once; tickPage supplies
                // the repeats.
                this.heldKey = option.key;
                this.heldDelta = delta;
                this.holdTicks = 0;
                modify(option, delta);
            }
        }
        return true;
    }

    @Override
    protected void tickPage() {
        if (this.search != null) {
            this.search.m_94120_();
        }
        // The counter advances only while a key is held. Repeats start at tick 12 and then fire
        // every second tick, so the first step lands on click and later steps are two ticks apart.
        if (this.heldKey != null && ++this.holdTicks > 10 && this.holdTicks % 2 == 0) {
            // The option is looked up by key and the first match is stepped.
            for (Option option : this.options) {
                if (option.key.equals(this.heldKey)) {
                    modify(option, this.heldDelta);
                    break;
                }
            }
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        double mx = toUiX(mouseX);
        double my = toUiY(mouseY);
        // A click outside the focused search box drops its focus before any other handling.
        if (this.search != null && this.search.m_93696_() && !this.search.m_5953_(mx, my)) {
            this.search.m_93692_(false);
            m_7522_(null);
        }
        // The scrollbar gets first claim on the click, and rows react only to the left button
        // while the frame is not animating.
        if (this.scroll.mouseClicked(mx, my, button)) {
            return true;
        }
        if (button == 0 && isNotAnimating()) {
            Row row = rowAt(mx, my);
            if (row != null && click(row, mx, my)) {
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Releasing any button ends the auto-repeat, even when the scrollbar consumes the release.
        this.heldKey = null;
        return this.scroll.mouseReleased() || super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return this.scroll.mouseDragged(toUiX(mouseX), toUiY(mouseY))
                || super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The wheel scrolls the list only while the pointer is over the plate; elsewhere it goes
        // to the superclass.
        FrameRules.Box box = plate();
        if (inside(toUiX(mouseX), toUiY(mouseY), box.x(), box.y(), box.w(), box.h())) {
            this.scroll.scrollWheel(delta);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // While the search box has focus every key is consumed, and Escape only removes focus
        // instead of reaching the superclass.
        if (this.search != null && this.search.m_93696_()) {
            if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
                this.search.m_93692_(false);
                m_7522_(null);
            } else {
                this.search.m_7933_(keyCode, scanCode, modifiers);
            }
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7861_() {
        // The user config is saved before the superclass handler runs, so every setter change made
        // on this page is persisted here.
        ConfigManager.saveGeneralUserConfig();
        super.m_7861_();
    }

    /**
     * Declaration order sets the order of sections in layout.
     */
    private enum Category {
        INTERFACE, GAMEPLAY, VISUALS, AUDIO;

        /**
         * For example, VISUALS gives "gui.dragonminez.config.category.visuals".
         */
        String key() {
            return "gui.dragonminez.config.category." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Only value and flashUntil change after construction; a NaN reference value turns off the
     * changed marker.
     */
    private static final class Option {
        final Category category;
        final String key;
        final SettingsRules.Kind kind;
        final float min;
        final float max;
        final float initial;
        final Consumer<Float> setter;
        final Runnable action;
        final String actionLabel;
        float value;
        long flashUntil;

        Option(Category category, String key, SettingsRules.Kind kind, float value, float initial,
               float min, float max, Consumer<Float> setter,
               Runnable action, String actionLabel) {
            this.category = category;
            this.key = key;
            this.kind = kind;
            this.value = value;
            this.initial = initial;
            this.min = min;
            this.max = max;
            this.setter = setter;
            this.action = action;
            this.actionLabel = actionLabel;
        }

        /**
         * A tolerance of 0.001 absorbs float stepping noise, so 1.0 against 1.0004 does not count
         * as changed.
         */
        boolean changed() {
            return !Float.isNaN(this.initial) && Math.abs(this.value - this.initial) > 0.001f;
        }
    }

    /**
     * A null option marks a category header, and y is the unscrolled offset within the list.
     */
    private record Row(Category category, Option option, float y, float h) {
    }
}
