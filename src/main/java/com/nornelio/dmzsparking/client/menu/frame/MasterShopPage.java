/*
 * Sells one master's skills and techniques to the local player for training points, on a client
 * screen page. initPage re-reads the player's stats, keeps the categories 0 to 4 that hold at
 * least one offer for the player's race, and builds their tab buttons plus, when buy() yields a
 * purchase, a button that sends a PURCHASE request. Clicks and wheel turns over the plates change
 * selected, listScroll and descScroll, and changed list state rebuilds the widgets. signature()
 * hashes the same state the widgets are built from, and every tenth call of m_86600_ re-reads the
 * stats so levels and points stay current.
 */
package com.nornelio.dmzsparking.client.menu.frame;

import com.dragonminez.common.alignment.AlignmentBand;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.network.C2S.UpdateSkillC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.dragonminez.common.util.FormRequisites;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.SlantButton;
import com.nornelio.dmzsparking.form.GodKiForms;
import com.nornelio.dmzsparking.form.StackSkillPurchase;
import com.nornelio.dmzsparking.menu.CharacterFit;
import com.nornelio.dmzsparking.menu.FrameRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

/**
 * The master shop: the master's model between two plates, the skills this master
 * offers on the left (grouped into category tabs, each with its owned level), and
 * on the right the chosen entry's details with its price and the purchase button.
 */
public final class MasterShopPage extends MenuFrame {
    /**
     * Indexed by category number: 0 skills, 1 ki, 2 forms, 3 strike, 4 evasion. initPage walks
     * exactly these five indices, and techniqueDetails reads 1 as ki, 3 as strike and any other
     * technique category as evasion.
     */
    private static final String[] TABS = {
            "gui.dragonminez.skills.tab.skills", "gui.dmzsparking.frame.masters.tab.ki",
            "gui.dragonminez.skills.tab.forms", "gui.dmzsparking.frame.masters.tab.strike",
            "gui.dmzsparking.frame.masters.tab.evasion"
    };
    private static final int TITLE = 0xFFFBC51C;
    private static final int INFO = 0xFFFFD700;
    private static final int CHOSEN = 0xFFFFAA00; // the chosen skill row

    private static final int HOVER = 0xFFAAAAAA;
    private static final int TYPE = 0xFFDDDDDD;
    private static final int LOCK = 0xFFFF5555;   // refusals and locks
    private static final int LEARNED = 0xFF55AA55;
    private static final int DESCRIPTION = 0xFFCCCCCC;
    private static final int KI_COST = 0xFFFFAAAA;
    private static final int YARDRAT = 0xFF55FFFF;

    /**
     * Never null, because the constructor turns null into an empty string. Its trimmed,
     * lower-cased form is the key for the offers map and for the name plate.
     */
    private final String masterName;
    /**
     * May be null, when neither the reflected field nor the nearby lookup found a body; stage then
     * draws only the name plate.
     */
    private final LivingEntity masterEntity;

    /**
     * Null until refresh finds the stats capability. skillsFor, buy and both plates return early
     * or stay empty while it is null.
     */
    private StatsData stats;
    /**
     * Index into TABS; initPage moves it to the first active category when it points at a category
     * with no offers.
     */
    private int category = 0;
    /**
     * The categories with at least one offer, refilled on each initPage and hashed into
     * signature().
     */
    private final List<Integer> active = new ArrayList<>();

    /** The chosen skill's name. */
    private String selected;
    /**
     * List index of the first visible row, kept between 0 and the offer count minus the visible
     * rows.
     */
    private int listScroll;
    /**
     * Pixel offset into the description, moved 18 per wheel notch and clamped to descMax.
     */
    private int descScroll;
    /**
     * Recomputed on every right-plate draw, and reset to 0 when nothing is selected so the wheel
     * cannot scroll an empty panel.
     */
    private int descMax;
    private int ticks;

    public MasterShopPage(String masterName, LivingEntity masterEntity) {
        super(FrameRules.Page.MASTERS);
        this.masterName = masterName == null ? "" : masterName;
        this.masterEntity = masterEntity;
    }

    /**
     * Builds the shop from DragonMineZ' own master screen: the name is that screen's
     * title, the body is read off its "masterEntity" field. When the field cannot be
     * read, the body is the nearby master of that name, if any.
     */
    public static MasterShopPage from(Screen dmz) {
        String name = dmz.m_96636_().getString();
        LivingEntity body = null;
        // The field is read reflectively; a value that is not a LivingEntity leaves body null,
        // which triggers the fallback below.
        try {
            var field = dmz.getClass().getDeclaredField("masterEntity");
            field.setAccessible(true);
            if (field.get(dmz) instanceof LivingEntity living) body = living;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            DMZSparking.LOGGER.debug("[Menu] master shop: DragonMineZ' master body could not be read ({})",
                    failure.toString());
        }
        var player = Minecraft.m_91087_().f_91074_;
        // Without a local player there is nothing to search around, so the shop opens with no
        // model.
        if (body == null && player != null) {
            var near = MastersPage.nearby(player)
                    .get(name.trim().toLowerCase(Locale.ROOT));
            body = near instanceof LivingEntity living ? living : null;
        }
        return new MasterShopPage(name, body);
    }

    protected boolean hasCenterModel() {
        return true;
    }

    private void refresh() {
        var player = Minecraft.m_91087_().f_91074_;
        // The field is only assigned when the capability is present, so a missing capability keeps
        // the previous stats, or null on the first call.
        if (player != null) StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(s -> stats = s);
    }

    @Override
    public void m_86600_() {
        // Counts calls and refreshes on every tenth, resetting the counter so stats are re-read at
        // a steady interval while the page is open.
        if (++ticks >= 10) {
            ticks = 0;
            refresh();
        }
        super.m_86600_();
    }

    // -- the master's offer -------------------------------------------------------------
    private List<String> masterSkills() {
        // Unknown master names fall back to the "default" offer; when neither exists the shop
        // offers nothing.
        var offers = MastersPage.offers(ConfigManager.getSkillsConfig());
        var offered = offers.getOrDefault(masterName.trim().toLowerCase(Locale.ROOT), offers.get("default"));
        if (offered == null) return List.of();
        // Copied into a new list so that removeIf changes only this result and not the map's own
        // list.
        var out = new ArrayList<>(offered);
        // Skills that can only be earned are never sold.
        out.removeIf(GodKiForms::earnedOnlySkill);
        return out;
    }

    private List<String> skillsFor(int wanted) {
        var skills = ConfigManager.getSkillsConfig();
        // Empty when stats or config are missing, which leaves active empty in initPage and draws
        // no tabs.
        if (stats == null || skills == null) return List.of();
        var race = MastersPage.raceOf(stats);
        var out = new ArrayList<String>();
        // Keeps the master's offer order and drops skills that are not for the player's race or
        // not in the wanted category.
        for (var skill : masterSkills()) {
            if (MastersPage.forRace(skills, skill, race) && MastersPage.category(skills, skill) == wanted)
                out.add(skill);
        }
        return out;
    }

    /** The training-point cost of {@code level} of {@code skill}, or {@code Integer.MAX_VALUE}
     *  when none is configured. Form skills read the race's form-skill costs. */
    private int upgradeCost(String skill, int level) {
        var config = ConfigManager.getSkillsConfig();
        // Form skills are matched by lower-cased name and priced per race. For example, a race
        // array of {100, 250} gives 100 for level 0, 250 for level 1 and Integer.MAX_VALUE for
        // level 2 or a null slot.
        if (config.getFormSkills().contains(skill.toLowerCase())) {
            var race = ConfigManager.getRaceCharacter(MastersPage.raceOf(stats));
            var costs = race != null ? race.getFormSkillTpCosts(skill) : null;
            return costs != null && level >= 0 && level < costs.length && costs[level] != null
                    ? costs[level] : Integer.MAX_VALUE;
        }
        // Other skills read their own cost list: a missing skill, a missing list, a level past its
        // end or a null entry all give Integer.MAX_VALUE.
        var data = config.getSkills().get(skill);
        if (data == null || data.getCosts() == null || level >= data.getCosts().size()
                || data.getCosts().get(level) == null) return Integer.MAX_VALUE;
        return data.getCosts().get(level);
    }

    /** Whether a price is worth showing: {@code Integer.MAX_VALUE} (unpriced) and
     *  {@code -1} are not. */
    private static boolean shownCost(int cost) {
        return cost != Integer.MAX_VALUE && cost != -1;
    }

    /**
     * Why {@code skill} cannot be bought here, as visible text, or null when nothing refuses.
     */
    private Component refusal(String skill) {
        // Checks run in order and the first refusal wins: a stack skill marked not for sale first,
        // then the alignment rule. Callers must have non-null stats, which buy() ensures.
        if (StackSkillPurchase.isStackSkill(skill) && StackSkillPurchase.notForSale(skill))
            return MenuPaint.tr("message.dmzsparking.stack.not_for_sale", MastersPage.offerName(skill, category));
        var band = AlignmentBand.fromValue(stats.getResources().getAlignment());
        // This one skill needs the EVIL alignment band; the message quotes the player's current
        // alignment value.
        if ("evildivineforms".equalsIgnoreCase(skill)
                && band != AlignmentBand.EVIL)
            return MenuPaint.tr("message.dmzsparking.rose.evil_required",
                    stats.getResources().getAlignment());
        return null;
    }

    /**
     * The purchase the page draws: its cost, whether the press is live, and the refusal
     * text if any. Null = no buy button at all (nothing selected, not allowed for the
     * race, already owned or learned elsewhere, or unpriced).
     */
    private static record Buy(int cost, boolean live, Component refusal) {}

    /**
     * Each early return means no button is drawn. A result is drawn live only when affordable and
     * unrefused: with 120 training points and a cost of 100 it gives Buy(100, true, null), while
     * with 80 points it gives Buy(100, false, null), a dead button.
     */
    private Buy buy() {
        var config = ConfigManager.getSkillsConfig();
        if (selected == null || stats == null || config == null) return null;
        // Race-denied skills are never sold; techniques are exempt from that check.
        var raceId = MastersPage.raceOf(stats);
        // Techniques skip the race check here, while races() still shows them in red when the race
        // is not allowed.
        if (!config.isSkillAllowedForRace(selected, raceId, stats.getStatus().isAndroidUpgraded())
                && !config.isTechniqueSkill(selected)) return null;
        var owned = stats.getSkills().getSkill(selected);
        // A skill counts as owned only when it is present and above level 0, so a stored level-0
        // entry can still be bought.
        if (stats.getSkills().hasSkill(selected) && owned != null && owned.getLevel() != 0) return null;
        if (MastersPage.technique(category)
                && stats.getTechniques().getUnlockedTechniques().containsKey(selected)) return null;
        if (MastersPage.learnedElsewhere(selected)) return null;
        // Only the first level is sold here, so the price is always the level-0 cost.
        int cost = upgradeCost(selected, 0);
        if (!shownCost(cost)) return null;
        // Being able to pay is not enough: the level-1 requirements must also be unlocked.
        boolean canAfford = stats.getResources().getTrainingPointsExact() >= cost
                && !FormRequisites.checkSkillLevel(stats, selected, 1, true).isLocked();
        var refusal = refusal(selected);
        return new Buy(cost, canAfford && refusal == null, refusal);
    }

    @Override
    protected Object signature() {
        // The state the widgets are built from, including the purchase button.
        var buy = buy();
        // Buy is a record, so its hash combines cost, live and refusal; a change in affordability
        // alters the signature even when the selection stays the same. The stats == null flag
        // makes the value differ once stats first arrive.
        return Objects.hash(category, selected, listScroll, active, buy, stats == null);
    }

    private static float at(FrameRules.Box b, float design) {
        return CharacterFit.at(b, design);
    }

    // -- the list rows, shared by drawing and mouse handling ----------------------------
    private float rowTop(FrameRules.Box l) {
        return CharacterFit.shopRowTop(l);
    }

    private float rowPitch(FrameRules.Box l) {
        return CharacterFit.shopRowPitch(l);
    }

    private int rows(FrameRules.Box l) {
        return CharacterFit.shopRows(l);
    }

    private int buttonY(FrameRules.Box r) {
        return CharacterFit.shopButtonY(r);
    }

    @Override
    protected void initPage() {
        // Stats are read before the tabs and button are built, so active and buy() reflect the
        // current values.
        refresh();
        active.clear();
        for (int c = 0; c <= 4; c++) {
            if (!skillsFor(c).isEmpty()) active.add(c);
        }
        // With no active categories, category keeps its old value and no tabs are added.
        if (!active.isEmpty() && !active.contains(category)) category = active.get(0);

        var l = plates().left();
        var r = plates().right();

        // The tab row, fitted to the plate by a uniform scale and padding.
        int[] words = new int[active.size()];
        // Label widths are measured unscaled; shopTabs turns them into a shared scale and gap that
        // fit within the plate width minus 8 on each side.
        for (int i = 0; i < words.length; i++) {
            words[i] = f_96547_.m_92852_(MenuPaint.tr(TABS[active.get(i)]));
        }
        var fit = CharacterFit.shopTabs(words, l.w() - 16);
        float tabScale = fit[0];
        float gap = fit[1];
        int x = l.x() + 8;
        int y = Math.round(at(l, 25));
        for (int c : active) {
            var name = MenuPaint.tr(TABS[c]);
            // Each tab is its scaled label plus the gap, with 2 more between tabs.
            int w = Math.round(f_96547_.m_92852_(name) * tabScale + gap);
            left(new SlantButton(x, y, w, 10, 2.5f, name,
                    c == category
                            ? SlantButton.Look.PAGE_CHOSEN
                            : SlantButton.Look.PAGE,
                    null, () -> {
                // Switching category clears the selection and both scrolls, since the row indices
                // refer to a different list.
                category = c;
                selected = null;
                listScroll = 0;
                descScroll = 0;
                rebuildWidgetsWithoutTransition();
            }).scale(tabScale));
            x += w + 2;
        }

        // The purchase button, live only when affordable and not refused.
        var buy = buy();
        if (buy != null) {
            // Name and cost are captured at build time, so the press sends exactly the price that
            // was shown.
            var learn = selected;
            int cost = buy.cost();
            // The button is 74 wide and placed at the plate's centre minus 37, which centres it.
            right(new SlantButton(r.x() + r.w() / 2 - 37, buttonY(r), 74, 14, 4f,
                    MenuPaint.tr("gui.dragonminez.skills.purchase"),
                    buy.live()
                            ? SlantButton.Look.PRIMARY : SlantButton.Look.DEAD, null,
                    () -> {
                NetworkHandler.sendToServer(new UpdateSkillC2S(UpdateSkillC2S.SkillAction.PURCHASE, learn, cost));
                // Reads whatever stats are present right after sending; later server changes
                // arrive through the periodic refresh in m_86600_.
                refresh();
            }).scale(0.9f));
        }
    }

    @Override
    protected void initNavigationButtons() {
        // The current "masters" chip reopens the masters directory.
        String masters = FrameBar.pageLabel(FrameRules.Page.MASTERS).getString();
        // Only the chosen chip whose label equals the masters page label is swapped for a copy
        // with the same bounds whose press opens the masters directory. Every other widget is
        // added unchanged.
        for (var w : FrameBar.widgets(framePage(), getUiWidth(), getUiHeight(), this::switchMenu)) {
            if (w instanceof SlantButton b
                    && b.look() == SlantButton.Look.PAGE_CHOSEN
                    && masters.equals(b.m_6035_().getString())) {
                w = new SlantButton(b.m_252754_(), b.m_252907_(), b.m_5711_(), b.m_93694_(), 4f,
                        b.m_6035_(), SlantButton.Look.PAGE_CHOSEN, null,
                        () -> {
                    var directory = FramePages.open(FrameRules.Page.MASTERS);
                    // When the directory cannot be opened, the press does nothing.
                    if (directory != null) switchMenu(directory);
                }).centred();
            }
            m_142416_(w);
        }
    }

    // -- scroll + pick, both answered where the rows are drawn --------------------------
    /** The row under a (UI-space) point, or -1. */
    private int rowAt(double x, double y) {
        var l = plates().left();
        // Hit-testing uses a 6-pixel inset and starts 2 pixels above rowTop, matching where the
        // row highlight is drawn.
        if (x < l.x() + 6 || x > l.right() - 6 || y < rowTop(l) - 2) return -1;
        // For example, with rowTop 40, pitch 12 and y 53: (53 - 40 + 2) / 12 = 1, so the result is
        // listScroll + 1. Callers still check the index against the list size.
        int row = (int) ((y - rowTop(l) + 2) / rowPitch(l));
        return row < rows(l) ? listScroll + row : -1;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so tab and button presses never select a row.
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        var skills = skillsFor(category);
        int row = rowAt(toUiX(mouseX), toUiY(mouseY));
        // Only button 0 selects. A new selection resets the description scroll and rebuilds so the
        // purchase button matches the new row.
        if (button == 0 && row >= 0 && row < skills.size()) {
            String skill = skills.get(row);
            selected = skill;
            descScroll = 0;
            rebuildWidgetsWithoutTransition();
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        double x = toUiX(mouseX), y = toUiY(mouseY);
        var l = plates().left();
        var r = plates().right();
        if (x >= l.x() && x <= l.right() && y >= l.y() && y <= l.bottom()) {
            // Each notch moves one row and the result is clamped to size minus visible rows. With
            // 10 skills, 6 rows and scroll 4, scrolling down stays at 4; with fewer skills than
            // rows the bound is negative and Math.max gives 0.
            int next = Math.max(0, Math.min(skillsFor(category).size() - rows(l), listScroll - (int) Math.signum(delta)));
            if (next != listScroll) {
                listScroll = next;
                rebuildWidgetsWithoutTransition();
            }
            // The event is consumed over the plate even when the scroll did not change.
            return true;
        }
        if (x >= r.x() && x <= r.right() && y >= r.y() && y <= r.bottom()) {
            // The description needs no rebuild, because rightPlate reads descScroll on every draw.
            descScroll = Math.max(0, Math.min(descMax, descScroll - (int) Math.signum(delta) * 18));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The model stage first, then each plate in its own slide offset.
        var p = plates();
        stage(g, p, mouseX, mouseY, partialTick);
        // Each plate is shifted by its own slide offset inside a push and pop, so one plate's
        // offset never leaks into the other.
        int lx = leftOffset(partialTick), ry = rightOffset(partialTick);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(lx, 0, 0);
        // The mouse x is shifted back by the same offset, so hover tests line up with the slid
        // rows; the right plate takes no mouse input.
        leftPlate(g, p.left(), mouseX - lx, mouseY);
        g.m_280168_().m_85849_();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(ry, 0, 0);
        rightPlate(g, p.right());
        g.m_280168_().m_85849_();
    }

    /** The left plate: the category band over the offer list with owned levels. */
    private void leftPlate(GuiGraphics g, FrameRules.Box l, int mx, int my) {
        MenuPaint.plate(g, l.x(), l.y(), l.w(), l.h(), 200, true);
        float x0 = l.x() + 8;
        float x1 = l.right() - 8;
        MenuPaint.band(g, f_96547_, l.x() + l.w() / 2f, at(l, 6), MenuPaint.tr(MastersPage.CATEGORIES[category]), TITLE, x0, x1);

        if (stats == null) return;
        var skills = skillsFor(category);
        int shown = rows(l);
        // Re-clamped on each draw because the list can shrink between frames; with fewer skills
        // than rows the result is 0.
        listScroll = Math.max(0, Math.min(listScroll, skills.size() - shown));
        int hover = rowAt(mx, my);
        // A thin scrollbar takes the right edge when the list overflows.
        boolean bar = skills.size() > shown;
        // The level column moves 4 pixels left when the scrollbar is drawn, leaving room for it.
        float valueX = bar ? x1 - 4 : x1;
        for (int i = 0; i < shown && (listScroll + i) < skills.size(); i++) {
            int index = listScroll + i;
            String skill = skills.get(index);
            float y = rowTop(l) + i * rowPitch(l);
            boolean on = skill.equals(selected);
            int color = on ? CHOSEN : index == hover ? HOVER : 0xFFFFFFFF;
            // The highlight is at most 12 tall and one less than the pitch, so highlights of
            // adjacent rows never touch.
            if (on) MenuPaint.rect(g, l.x() + 6, y - 2, l.w() - 12, Math.min(12f, rowPitch(l) - 1),
                    MenuPaint.withAlpha(0xFFEE781E, 40));
            // Name on the left, owned level (0 when unlearned) right-aligned.
            var owned = stats.getSkills().getSkill(skill);
            var level = MenuPaint.lit(owned != null && owned.getLevel() > 0 ? String.valueOf(owned.getLevel()) : "0");
            float lw = f_96547_.m_92852_(level) * 0.85f;
            var name = MastersPage.offerName(skill, category);
            MenuPaint.text(g, f_96547_,
                    MenuPaint.fit(f_96547_, name, Math.round((valueX - lw - 6 - (x0 + 4)) / 0.85f)),
                    x0 + 4, y, color, false, 0.85f);
            MenuPaint.text(g, f_96547_, level, valueX - lw, y, color, false, 0.85f);
        }
        if (bar) {
            float top = rowTop(l) - 2, h = shown * rowPitch(l);
            // Thumb height is proportional with a floor of 10: 6 visible of 12 skills over a
            // 72-pixel track gives 36. Its position divides by size minus shown, which is positive
            // whenever the bar is drawn.
            float thumb = Math.max(10f, h * shown / skills.size());
            MenuPaint.rect(g, l.right() - 6, top, 1.5f, h, MenuPaint.withAlpha(0xFF465270, 140));
            MenuPaint.rect(g, l.right() - 6, top + (h - thumb) * listScroll / (skills.size() - shown), 1.5f, thumb, 0xFFF5C850);
        }
    }

    /** The right plate: the info band, the selected entry's details and, low, any
     *  refusal above the purchase button. */
    private void rightPlate(GuiGraphics g, FrameRules.Box r) {
        MenuPaint.plate(g, r.x(), r.y(), r.w(), r.h(), 200, true);
        float x0 = r.x() + 8;
        float x1 = r.right() - 8;
        float cx = r.x() + r.w() / 2f;
        MenuPaint.band(g, f_96547_, cx, at(r, 6),
                MenuPaint.tr("gui.dragonminez.character_stats.info"), INFO, x0, x1);
        descMax = 0;
        if (selected == null || stats == null) return;

        // The bottom of the details: above the button, and above the refusal text if any.
        var buy = buy();
        // The details run down to 8 above the plate bottom, or 3 above the button when one is
        // drawn. The refusal text sits in between: two lines above a button at 180 start at 163
        // and leave the details ending at 161.
        float block = r.bottom() - 8;
        if (buy != null) {
            block = buttonY(r) - 3;
            if (buy.refusal() != null) {
                var lines = MenuPaint.wrap(f_96547_, buy.refusal(),
                        Math.round((x1 - x0) / 0.65f));
                float ly = block - lines.size() * 7;
                MenuPaint.newDot(g, x0 - 5, ly + 1);
                for (var line : lines) {
                    MenuPaint.text(g, f_96547_, line, x0, ly, LOCK, false, 0.65f);
                    ly += 7;
                }
                block -= lines.size() * 7 + 2;
            }
        }

        float y = at(r, 26);
        if (MastersPage.technique(category)) {
            techniqueDetails(g, r, y, x0, x1, cx);
        } else {
            skillDetails(g, y, x0, x1, cx, block);
        }
    }

    /** Skill detail: name, level, price or lock, a rule, the scrolled description. */
    private void skillDetails(GuiGraphics g, float y, float x0, float x1, float cx, float block) {
        var owned = stats.getSkills().getSkill(selected);
        // An unowned skill gets a level-0 placeholder, so the code below reads a level without
        // null checks.
        if (owned == null) owned = new Skill(selected, 0, false, 10);

        centred(g, MenuPaint.tr("skill.dragonminez." + selected).m_130940_(ChatFormatting.BOLD),
                cx, y, 0xFFFFFFFF, 1f, true, x1 - x0);
        y += 12;
        var level = owned.getLevel() > 0
                ? MenuPaint.tr("gui.dragonminez.skills.level", owned.getLevel(), owned.getMaxLevel())
                : MenuPaint.tr("gui.dragonminez.skills.not_learned");
        centred(g, level, cx, y, HOVER, 0.8f, false, x1 - x0);
        y += 10;

        if (owned.getLevel() == 0) {
            // A level-0 skill shows either the note that it is learned elsewhere or its price,
            // followed by any unmet level-1 requirements in the refusal tone.
            if (MastersPage.learnedElsewhere(selected)) {
                y = yardrat(g, cx, y, x1 - x0);
            } else {
                int cost = upgradeCost(selected, 0);
                if (shownCost(cost)) {
                    centred(g, MenuPaint.lit(cost + " TPS"), cx, y, HOVER, 0.8f, false, x1 - x0);
                    y += 10;
                }
                // The first level's requirements, wrapped, when they are not met yet.
                var lock = FormRequisites.checkSkillLevel(stats, selected, 1, true);
                if (lock.isLocked()) {
                    for (var line : MenuPaint.wrap(f_96547_,
                            MenuPaint.inFont(FormRequisites.describeInline(lock, true)),
                            Math.round((x1 - x0) / 0.75f))) {
                        // Each requirement line is centred by hand using its width times 0.75.
                        MenuPaint.text(g, f_96547_, line, cx - f_96547_.m_92724_(line) * 0.75f / 2, y, LOCK, false, 0.75f);
                        y += 9;
                    }
                }
            }
        } else {
            centred(g, MenuPaint.tr("gui.dragonminez.skills.already_learned"), cx, y, LEARNED, 0.8f, false, x1 - x0);
            y += 10;
        }

        // The rule, then the description, scrolled within the space left above the block.
        y += 4;
        MenuPaint.rect(g, x0, y, x1 - x0, 1, 0xFF465270);
        y += 5;
        var lines = new MastersPage.Lines(f_96547_, x1 - x0, 0.75f, 9);
        lines.wrap(MenuPaint.tr("skill.dragonminez." + selected + ".desc"), DESCRIPTION);
        // How far the description overflows the space between the rule and the block. For example,
        // a 120-pixel text in an 80-pixel space allows a scroll of 40.
        descMax = Math.max(0, Math.round(lines.height() - (block - y)));
        // Clamped again because a new selection or a taller refusal can shrink descMax below the
        // stored scroll.
        descScroll = Math.min(descScroll, descMax);
        lines.draw(g, x0, y, block, descScroll, x1 - 4);
    }

    /** Technique detail: the stat rows of the ki, strike or evasion technique, then
     *  its learned state and price. */
    private void techniqueDetails(GuiGraphics g, FrameRules.Box r, float y, float x0, float x1, float cx) {
        // Parallel lists filled through row(), so tones.get(i) colours rows.get(i).
        var rows = new ArrayList<Component>();
        var tones = new ArrayList<Integer>();
        Component title;
        if (category == 1) {
            var technique = PredefinedTechniques.REGISTRY.get(selected);
            // A name missing from the registry leaves only the info band drawn.
            if (technique == null) return;
            title = MenuPaint.tr(technique.getName());
            // Truncated product of the player's ki damage and both multipliers. For example, 50 ×
            // 1.5 × 1.2 gives 90.
            int damage = (int) (stats.getKiDamage() * technique.getDamageMultiplier() * technique.getOutputMultiplier());
            var util = technique.getUtility() == KiAttackData.Utility.HEAL
                    ? "gui.dragonminez.technique.heal" : "gui.dragonminez.technique.damage";
            row(rows, tones, MenuPaint.tr("gui.dragonminez.technique.type")
                    .m_130946_(": ").m_7220_(MenuPaint.tr("technique.type." + technique.getKiType().name().toLowerCase(Locale.ROOT))), TYPE);
            races(rows, tones);
            row(rows, tones, MenuPaint.tr(util).m_130946_(": " + damage), 0xFFFFFFFF);
            row(rows, tones, MenuPaint.tr("gui.dragonminez.technique.size").m_130946_(": " + String.format(Locale.US, "%.1f", technique.getSize())), 0xFFFFFFFF);
            row(rows, tones, MenuPaint.tr("gui.dragonminez.technique.speed").m_130946_(": " + String.format(Locale.US, "%.1f", technique.getSpeed())), 0xFFFFFFFF);
            row(rows, tones, MenuPaint.tr("gui.dragonminez.technique.armor_pen").m_130946_(": " + technique.getArmorPenetration()), 0xFFFFFFFF);
            row(rows, tones, seconds("gui.dragonminez.technique.cast_time", technique.getActualCastTime()), 0xFFFFFFFF);
            row(rows, tones, seconds("gui.dragonminez.technique.cooldown", technique.getActualCooldown()), 0xFFFFFFFF);
            row(rows, tones, MenuPaint.tr("gui.dragonminez.technique.energy_cost")
                    .m_130946_(": " + String.format(Locale.US, "%.1f", technique.getCalculatedCost(stats))), KI_COST);
        } else if (category == 3) {
            var technique = PredefinedTechniques.STRIKE_REGISTRY.get(selected);
            if (technique == null) return;
            title = MenuPaint.tr(technique.getName());
            // Strike damage uses the player's strike damage and the technique's single multiplier,
            // truncated.
            int damage = (int) (stats.getStrikeDamage() * technique.getDamageMultiplier());
            row(rows, tones, MenuPaint.tr("gui.dragonminez.technique.type")
                    .m_130946_(": ").m_7220_(MenuPaint.tr("technique.type.strike")), TYPE);
            races(rows, tones);
            row(rows, tones, MenuPaint.tr("gui.dragonminez.technique.damage").m_130946_(": " + damage), 0xFFFFFFFF);
            row(rows, tones, seconds("gui.dragonminez.technique.cast_time", technique.getActualCastTime()), 0xFFFFFFFF);
            row(rows, tones, seconds("gui.dragonminez.technique.cooldown", technique.getActualCooldown()), 0xFFFFFFFF);
            row(rows, tones, MenuPaint.tr("gui.dragonminez.technique.energy_cost")
                    .m_130946_(": " + String.format(Locale.US, "%.1f", technique.getCalculatedCost(stats))), KI_COST);
        } else {
            var technique = PredefinedTechniques.EVASION_REGISTRY.get(selected);
            if (technique == null) return;
            title = MenuPaint.tr(technique.getName());
            row(rows, tones, MenuPaint.tr("gui.dragonminez.technique.type")
                    .m_130946_(": ").m_7220_(MenuPaint.tr("technique.type.evasion")), TYPE);
            races(rows, tones);
            // Only evasions that deal a hit print a damage row.
            if (technique.getActualDamageMultiplier() > 0) {
                row(rows, tones, MenuPaint.tr("gui.dragonminez.technique.damage")
                        .m_130946_(": " + (int) technique.getActualHitDamage(stats)), 0xFFFFFFFF);
            }
            row(rows, tones, seconds("gui.dragonminez.technique.duration", technique.getActualDurationTicks()), 0xFFFFFFFF);
            row(rows, tones, seconds("gui.dragonminez.technique.cooldown", technique.getActualCooldown()), 0xFFFFFFFF);
            row(rows, tones, MenuPaint.tr("gui.dragonminez.technique.energy_cost")
                    .m_130946_(": " + String.format(Locale.US, "%.1f", technique.getCalculatedCost(stats))), KI_COST);
        }

        // The title is copied before bolding, so the style is applied to the copy only.
        centred(g, title.m_6881_().m_130940_(ChatFormatting.BOLD),
                cx, y, 0xFFFFFFFF, 1f, true, x1 - x0);
        y += 14;
        // The pitch follows the plate's height.
        float pitch = FrameRules.pitch(11, r);
        for (int i = 0; i < rows.size(); i++) {
            MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, rows.get(i), Math.round((x1 - x0) / 0.8f)),
                    x0, y, tones.get(i), false, 0.8f);
            y += pitch;
        }
        // Technique ownership is read from the unlocked techniques, not from the skills used in
        // skillDetails.
        boolean learned = stats.getTechniques().getUnlockedTechniques().containsKey(selected);
        // Below the verdict, an unlearned technique shows where it is learned, or its price.
        y += 2;
        centred(g, MenuPaint.tr(learned ? "gui.dragonminez.skills.already_learned" : "gui.dragonminez.skills.not_learned"),
                cx, y, learned ? LEARNED : HOVER, 0.8f, false, x1 - x0);
        if (!learned) {
            y += 10;
            if (MastersPage.learnedElsewhere(selected)) {
                // Only one of the note or the price is shown, at the same line below the verdict.
                yardrat(g, cx, y, x1 - x0);
            } else {
                int cost = upgradeCost(selected, 0);
                if (shownCost(cost)) {
                    centred(g, MenuPaint.lit(cost + " TPS"), cx, y, HOVER, 0.8f, false, x1 - x0);
                }
            }
        }
    }

    private static void row(List<Component> rows, List<Integer> tones, Component line, int tone) {
        // Both lists grow together so their indices stay paired.
        rows.add(line);
        tones.add(tone);
    }

    /** The races line of a technique's details, one copy for all three categories. */
    private void races(List<Component> rows, List<Integer> tones) {
        var skills = ConfigManager.getSkillsConfig();
        boolean allowed = skills.isSkillAllowedForRace(selected, MastersPage.raceOf(stats),
                stats.getStatus().isAndroidUpgraded());
        // Plain when the player's race is allowed, red otherwise.
        row(rows, tones, MenuPaint.tr("gui.dragonminez.technique.races")
                .m_130946_(": ").m_7220_(skills.describeAllowedRaces(selected)), allowed ? TYPE : LOCK);
    }

    /** A duration readout, one copy for all three categories. */
    private static MutableComponent seconds(String key, int ticks) {
        // Divides ticks by 20, the game's tick rate: 30 ticks prints "1.5s".
        return MenuPaint.tr(key).m_130946_(": "
                + String.format(Locale.US, "%.1fs", ticks / 20f));
    }

    /**
     * The note for a skill that is learned elsewhere than in a shop: a centred line
     * with a dot at its left edge, where a price would otherwise be.
     */
    private float yardrat(GuiGraphics g, float cx, float y, float w) {
        Component copy = MenuPaint.tr("gui.dmzsparking.frame.masters.yardrat");
        // The text width is capped at w, as fit caps the drawn text, so the dot sits 5 pixels left
        // of the text's real left edge.
        float tw = Math.min(w, f_96547_.m_92852_(copy) * 0.8f);
        MenuPaint.newDot(g, cx - tw / 2 - 5, y + 1);
        centred(g, copy, cx, y, YARDRAT, 0.8f, false, w);
        // Returns the y for the next line, 10 below.
        return y + 10;
    }

    private void centred(GuiGraphics g, Component text, float cx, float y, int tone, float scale, boolean shadow, float w) {
        // Fitted to w divided by the scale because fit measures unscaled text, then offset by half
        // the scaled width to centre it on cx.
        var fit = MenuPaint.fit(f_96547_, text, Math.round(w / scale));
        MenuPaint.text(g, f_96547_, fit, cx - f_96547_.m_92724_(fit) * scale / 2, y, tone, shadow, scale);
    }

    /** The model stage + name strip, computed from the two plates around it. */
    private void stage(GuiGraphics g, FrameRules.Plates p, int mouseX, int mouseY, float partialTick) {
        // The model stands midway between the left plate's right edge and the right plate's left
        // edge.
        float cx = (p.left().right() + p.right().x()) / 2f;
        // The model's feet sit 76 pixels above the UI bottom, and the name plate starts 4 below
        // them.
        int foot = getUiHeight() - 50 - 26;

        g.m_280168_().m_85836_();
        // The whole stage, model and name plate alike, moves with the centre-panel switch offset.
        g.m_280168_().m_252880_(0, getCenterPanelSwitchOffset(partialTick), 0);
        if (masterEntity != null) {
            // Half the space above the foot, capped at 100.
            int size = getAdjustedModelScale(Math.round(Math.min(100, (foot - p.left().y()) / 2f)));
            renderMaster(Math.round(cx), foot, size, mouseX, mouseY, g);
        }
        String id = masterName.trim().toLowerCase(Locale.ROOT);
        MastersPage.namePlate(g, f_96547_, MastersPage.masterName(id, MastersPage.kindOf(id)),
                cx, foot + 4, p.right().x() - p.left().right() - 8);
        g.m_280168_().m_85849_();
    }

    /** Renders the master facing the mouse, restoring its live angles afterwards. */
    private void renderMaster(int x, int y, int size, float mouseX, float mouseY, GuiGraphics g) {
        LivingEntity body = masterEntity;
        // Angles are the atan of the mouse offset over 40. A mouse 40 pixels left of the model
        // gives atan(1) ≈ 0.785, so the body angle is set to 180 + 0.785 × 20 ≈ 195.7.
        float xRotation = (float) Math.atan((double) (y - mouseY) / 40.0);
        float yRotation = (float) Math.atan((double) (x - mouseX) / 40.0);
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf camera = new Quaternionf().rotateX(xRotation * 20 * ((float) Math.PI / 180F));
        pose.mul(camera);

        // Posed angles in for the render, the live angles back afterwards.
        float bodyRot = body.f_20883_, yRot = body.m_146908_(), xRot = body.m_146909_();
        float headRotO = body.f_20886_, headRot = body.f_20885_;
        body.f_20883_ = 180.0F + yRotation * 20;
        body.m_146922_(180.0F + yRotation * 40);
        body.m_146926_(-xRotation * 20);
        // Both head angle fields take the posed yaw, so the head faces the same way as the body.
        body.f_20885_ = body.m_146908_();
        body.f_20886_ = body.m_146908_();
        g.m_280168_().m_85836_();
        // Lifted 150 on z so the model draws in front of the plates.
        g.m_280168_().m_252880_(0, 0, 150);
        try {
            InventoryScreen.m_280432_(g, x, y, size, pose, camera, body);
        } finally {
            g.m_280168_().m_85849_();
            body.f_20883_ = bodyRot;
            body.m_146922_(yRot);
            body.m_146926_(xRot);
            body.f_20886_ = headRotO;
            body.f_20885_ = headRot;
        }
    }
}
