/*
 * Draws and drives a two-plate menu page for the player's skills and techniques. On the forms page
 * it instead shows a pannable, zoomable tree of transformation forms, with a preview figure
 * wearing the chosen form. refresh() re-reads the client stats on every tenth tick and condenses
 * everything the buttons depend on into the buttonState string; signature() exposes that string,
 * and the frame rebuilds the widgets through initPage(). Clicks on list rows, slot buttons and
 * tree nodes change the selection and send upgrade, equip, delete or import packets to the server.
 * Import answers come back through static fields read by reflection and appear as a fading status
 * line.
 */
package com.nornelio.dmzsparking.client.menu.frame;

import com.dragonminez.client.gui.character.SkillsMenuScreen;
import com.dragonminez.client.gui.character.TechniqueCreatorScreen;
import com.dragonminez.client.gui.character.TechniqueDraft;
import com.dragonminez.client.gui.character.TechniqueStyleScreen;
import com.dragonminez.client.gui.character.util.FormPreview;
import com.dragonminez.client.gui.character.util.RacialSkillParts;
import com.dragonminez.client.gui.hud.HudRender;
import com.dragonminez.client.gui.tutorial.TutorialManager;
import com.dragonminez.client.gui.tutorial.TutorialRect;
import com.dragonminez.client.gui.tutorial.TutorialStep;
import com.dragonminez.client.render.layer.DMZSkinLayer;
import com.dragonminez.client.util.ScrollbarState;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.network.C2S.DeleteTechniqueC2S;
import com.dragonminez.common.network.C2S.EquipTechniqueC2S;
import com.dragonminez.common.network.C2S.ImportTechniqueC2S;
import com.dragonminez.common.network.C2S.UpdateSkillC2S;
import com.dragonminez.common.network.C2S.UpgradeTechniqueC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.common.stats.techniques.EvasionAttackData;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.dragonminez.common.stats.techniques.StrikeAttackData;
import com.dragonminez.common.stats.techniques.TechniqueData;
import com.dragonminez.common.util.TransformationsHelper;
import com.mojang.blaze3d.systems.RenderSystem;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.SlantButton;
import com.nornelio.dmzsparking.menu.FrameRules;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * Skills, techniques and forms page: a list plate and a detail plate for skills and the three technique
 * categories, or a pannable, zoomable form tree with a preview figure for forms.
 */
public final class SkillsPage extends MenuFrame {
    /**
     * The constructor maps the page to a starting category. Afterwards only the technique switcher
     * and the strike-creator return check in initPage change it, so the forms and skills pages
     * keep FORMS and SKILLS.
     */
    private enum Category { SKILLS, KI, STRIKE, EVASION, FORMS }

    /** The import answer is held in static fields of dm-z's skills screen; they are read reflectively and fail safe to null. */
    private static final Field PENDING_TEXT = pending("pendingImportStatusText");
    private static final Field PENDING_COLOUR = pending("pendingImportStatusColor");
    private static final Field PENDING_SUCCESS = pending("pendingImportSuccess");
    /** How long the status line remains visible. */
    private static final int STATUS_TICKS = 60;

    /** The id of the add-technique entry. */
    private static final String NEW_SKILL = "__new_skill__";
    /** The id of the class-passive entry shown after the racial skills in the SKILLS list. */
    private static final String CLASS_PASSIVE = "__class_passive__";
    /** The placeholder entry shown while a skills tutorial runs and the list holds no real skill. */
    private static final String SAMPLE = "__sample_skill__";
    /** The character-buttons sheet the icon buttons take their icons from. */
    private static final ResourceLocation CHARACTER_BUTTONS = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/buttons/characterbuttons.png");
    /** The quest exclamation mark, shown on a form node that can be bought. */
    private static final ResourceLocation EXCLAMATION = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/quest/exclamation_mark_quest.png");

    /**
     * The colours below are full ARGB values with opaque alpha, passed directly to the text, rect
     * and panel helpers.
     */
    private static final int LIST_TITLE = 0xFFFBC51C;
    private static final int INFO_TITLE = 0xFFFFD700;
    private static final int CHOSEN = 0xFFFFAA00;
    private static final int HOVER = 0xFFAAAAAA;
    private static final int GREY_AA = 0xFFAAAAAA;
    private static final int DESC = 0xFFCCCCCC;
    private static final int GREEN_55 = 0xFF55FF55;
    private static final int RED_55 = 0xFFFF5555;
    private static final int TYPE_DD = 0xFFDDDDDD;
    private static final int KI_COST = 0xFFFFAAAA;
    private static final int PASSIVE = 0xFFFFD200;
    private static final int MASTER = 0xFFFF55FF;

    /**
     * The frame page this instance serves; it picks the starting category and decides whether the
     * centre model is drawn.
     */
    private final FrameRules.Page page;

    /**
     * The client copy of the player's stats, replaced by each refresh(). It is null while there is
     * no local player or the capability is absent, and most drawing and input handlers return
     * early in that case.
     */
    private StatsData stats;
    /**
     * The category whose list and detail are shown; techniques() groups KI, STRIKE and EVASION.
     */
    private Category category;
    /**
     * The id of the chosen list entry: a technique id, skill name, racial part id, or one of the
     * NEW_SKILL, CLASS_PASSIVE and SAMPLE sentinels. Null means nothing is chosen and the detail
     * plate shows the hint paragraph.
     */
    private String selected;
    /**
     * True while the eight slot buttons replace the normal technique buttons. It is cleared by an
     * equip, the back button, a new list selection or a category switch, and forced off for
     * race-locked techniques.
     */
    private boolean binding;

    /**
     * Opens the import box above the share buttons; importText mirrors the box so typed text
     * survives a widget rebuild, and importFocused, sampled each tick, tells initPage to hand
     * focus back to the rebuilt box.
     */
    private boolean importing;
    private String importText = "";
    private boolean importFocused;
    private EditBox importBox;
    private SlantButton importButton;
    private SlantButton exportButton;
    /**
     * Slot buttons in slot order, so index i here is slot i; slotLine relies on that order to name
     * the hovered slot's content.
     */
    private final List<SlantButton> slotButtons = new ArrayList<>();

    private final ScrollbarState listScroll = new ScrollbarState().step(24f).minThumb(12f).barWidth(2).colors(0x96000000, 0xFF465270, 0xFFF5C850);
    private final ScrollbarState descScroll = new ScrollbarState().step(16f).minThumb(8f).barWidth(2).colors(0x96000000, 0xFF465270, 0xFFF5C850);

    /** The last import or export status line, drawn at the bottom of the detail plate and fading out. */
    private Component status = Component.m_237119_();
    /**
     * Plain RGB without alpha; statusLine puts the fading alpha on top when drawing.
     */
    private int statusColour = 0xFFFFFF;
    /**
     * Ticks left for the status line, set to STATUS_TICKS by setStatus and counted down once per
     * tick call.
     */
    private int statusTimer;
    /**
     * The last pending import text seen, compared by identity so only a newly stored answer object
     * produces a status line.
     */
    private Object seenImport;
    /** Last sampled button state; the widgets rebuild when it changes. refresh() runs every 10 ticks. */
    private String buttonState = "";
    /**
     * Counter that limits refresh() to every tenth tick call.
     */
    private int ticks;

    /** The form tree's nodes for the current character. */
    private List<SkillsForms.Node> nodes = List.of();
    /** The node the preview figure wears, or null for base. */
    private SkillsForms.Node chosenNode;
    /** The shared transform-preview toolkit, built on first use. */
    private FormPreview preview;
    /** The chosen node's preview index, or -1 when no preview option matches it. */
    private int previewIndex = -1;
    /** The tree's camera: pan offset and zoom. */
    private float panX, panY, zoom = 1f;
    /** The window and tree shape the camera was fitted for, "WxH|columnsxrows"; a change re-fits the camera. */
    private String cameraFor = "";
    /**
     * dragging is set by a press on empty tree and cleared on release.
     */
    private boolean dragging;
    /**
     * The press point in UI coordinates, so a drag moves the pan by the total travel since the
     * press instead of summing small steps.
     */
    private double dragX, dragY;
    /**
     * The pan at the moment of the press, the base that the drag travel is added to.
     */
    private float dragPanX, dragPanY;
    /**
     * Time of the previous node click in milliseconds; a second click on the chosen node within
     * 500 ms of it buys that node.
     */
    private long lastNodeClick;
    /** The tree's row labels and how many nodes each row holds. */
    private final Map<Integer, Component> lineNames = new HashMap<>();
    private final Map<Integer, Integer> lineSizes = new HashMap<>();
    /** Resolved form icons by form type, falling back to superforms.png. */
    private final Map<String, ResourceLocation> icons = new HashMap<>();

    /**
     * Forms page starts on FORMS, techniques page on KI, and any other page on SKILLS.
     */
    public SkillsPage(FrameRules.Page page) {
        super(page);
        this.page = page;
        this.category = page == FrameRules.Page.FORMS ? Category.FORMS
                : page == FrameRules.Page.TECHNIQUES ? Category.KI : Category.SKILLS;
        /* Only an answer that arrives after this page opens counts. */
        this.seenImport = read(PENDING_TEXT);
    }

    /** The forms page draws its own figure beside the tree instead of the centre model. */
    protected boolean hasCenterModel() {
        return page != FrameRules.Page.FORMS;
    }

    private boolean techniques() {
        // The three technique categories share list layout, the switcher, XP values and the
        // technique detail; SKILLS and FORMS do not.
        return category == Category.KI || category == Category.STRIKE || category == Category.EVASION;
    }

    /**
     * Reloads the stats and, with none, marks the state "none" and stops. On FORMS it rebuilds the
     * node list, drops a chosen node that is no longer in the tree and relabels the rows.
     * Elsewhere a selection that vanished from the list is cleared together with binding; the
     * sample is exempt, since rightPlate decides when it goes.
     */
    private void refresh() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        stats = p == null ? null : StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (stats == null) {
            this.buttonState = "none";
            return;
        }
        if (category == Category.FORMS) {
            nodes = SkillsForms.tree(stats);
            if (chosenNode != null && !nodes.contains(chosenNode)) chosenNode = null;
            refreshLabels();
            this.buttonState = "forms";
            return;
        }
        if (selected != null && !SAMPLE.equals(selected) && !visibleNames().contains(selected)) { selected = null; binding = false; }
        this.buttonState = buttonState();
    }

    /** The signature of everything the buttons branch on: the widgets rebuild when this changes. */
    private String buttonState() {
        // The fields are joined with separators. For a skill it adds level, max-level flag, cost,
        // affordability and whether a refusal exists. For a technique it adds XP, race permission,
        // the equipped slots and, for each of six stats, both upgradability and affordability. Any
        // change that alters which buttons exist or how they look therefore alters the string.
        StringBuilder b = new StringBuilder().append(category).append('|').append(selected).append('|')
                .append(binding).append('|').append(importing);
        // With no selection or no stats only the category, selection and mode flags matter.
        if (selected == null || stats == null) return b.toString();
        Skill skill = stats.getSkills().getSkill(selected);
        if (!techniques() && skill != null) {
            int cost = SkillsForms.cost(stats, selected, skill.getLevel());
            b.append(skill.getLevel()).append(skill.isMaxLevel()).append(cost)
                    .append(canAfford(cost)).append(SkillsForms.refusal(stats, selected) != null);
        }
        TechniqueData tech = technique(selected);
        if (tech != null) {
            b.append(tech.getExperience()).append(raceAllowed(selected))
                    .append(String.join(",", nullSafe(stats.getTechniques().getEquippedSlots())));
            for (String stat : new String[]{"damage", "size", "speed", "armor_pen", "duration", "cooldown"})
                b.append(canUpgrade(tech, stat)).append(enoughXp(tech, stat));
        }
        return b.toString();
    }

    /** A copy of the slot array with nulls turned into "null", so it can be joined. */
    private static String[] nullSafe(String[] slots) {
        // Example: slots {"a", null} give {"a", "null"}, and a null array gives an empty one, so
        // String.join never meets a null.
        String[] out = slots == null ? new String[0] : slots.clone();
        for (int i = 0; i < out.length; i++) out[i] = String.valueOf(out[i]);
        return out;
    }

    /** Whether the current Training Points cover a cost. */
    private boolean canAfford(int cost) {
        // No stats counts as unaffordable; otherwise the exact, possibly fractional, Training
        // Points are compared against the integer cost.
        return stats != null && stats.getResources().getTrainingPointsExact() >= cost;
    }

    @Override
    public void m_86600_() {
        // The status line counts down first, then focus is sampled, the import answer polled and,
        // every tenth call, the stats refreshed before the frame's own tick runs.
        if (statusTimer > 0) statusTimer--;
        // Sampling focus here lets initPage restore focus to the new box after a rebuild.
        importFocused = importBox != null && importBox.m_93696_();
        readImportAnswer();
        // ticks runs 1 to 10 and resets, so refresh happens on the 10th, 20th, 30th call and so
        // on.
        if (++ticks >= 10) {
            ticks = 0;
            refresh();
        }
        super.m_86600_();
    }

    @Override
    protected Object signature() {
        // Page, button-state string and whether stats are missing, concatenated into one string.
        return page + buttonState + (stats == null);
    }

    /**
     * Builds the ids the list plate shows for the current category, in display order; FORMS yields
     * an empty list.
     */
    private List<String> visibleNames() {
        List<String> names = new ArrayList<>();
        if (stats == null) return names;
        SkillsConfig config = ConfigManager.getSkillsConfig();
        String race = stats.getCharacter().getRaceName();
        switch (category) {
            // SKILLS skips every skill the config files under ki, strike, evasion, stack or form
            // skills. Of the rest it keeps those allowed for the race that OverhaulSkills does not
            // mark as class skills.
            case SKILLS -> stats.getSkills().getAllSkills().forEach((name, skill) -> {
                if (config.getKiSkills().contains(name) || config.getStrikeSkills().contains(name)
                        || config.getEvasionSkills().contains(name)
                        || config.getStackSkills().contains(name)
                        || config.getFormSkills().contains(name)) return;
                if (config.isSkillAllowedForRace(name, race) && !OverhaulSkills.classSkill(name)) names.add(name);
            });
            // KI always offers the new-skill entry, STRIKE only with the overhaul on, and EVASION
            // never. The entries themselves are the unlocked techniques filtered by their data
            // class.
            case KI -> { names.add(NEW_SKILL); stats.getTechniques().getUnlockedTechniques().forEach((id, t) -> { if (t instanceof KiAttackData) names.add(id); }); }
            case STRIKE -> {
                if (OverhaulSkills.on()) names.add(NEW_SKILL);
                stats.getTechniques().getUnlockedTechniques().forEach((id, t) -> { if (t instanceof StrikeAttackData) names.add(id); });
            }
            case EVASION -> stats.getTechniques().getUnlockedTechniques().forEach((id, t) -> { if (t instanceof EvasionAttackData) names.add(id); });
            default -> {}
        }
        // Sorting is case-insensitive by display name; the new-skill entry, when present, is then
        // moved to the top.
        names.sort((a, b) -> displayName(a).compareToIgnoreCase(displayName(b)));
        if (names.remove(NEW_SKILL)) names.add(0, NEW_SKILL);
        if (category == Category.SKILLS) {
            /* The racial rows lead the SKILLS list and the class passive follows them. */
            List<RacialSkillParts.Part> parts = racialParts();
            // Example: racial parts [a, b] and sorted names [x, y] become [a, b, CLASS_PASSIVE, x,
            // y], with the parts kept in their own order because they are inserted after the sort.
            for (int i = 0; i < parts.size(); i++) names.add(i, parts.get(i).id());
            names.add(parts.size(), CLASS_PASSIVE);
        }
        // The sample is added only while a skills tutorial runs on this screen and no real entry
        // exists. real() counts the sample itself as real, so selectTutorialEntry can choose it.
        if (sampleTutorialActive() && names.stream().noneMatch(SkillsPage::real)) names.add(SAMPLE);
        return names;
    }

    /** A concrete skill or technique, as opposed to the new-skill, class-passive and racial entries. */
    private static boolean real(String name) {
        return !NEW_SKILL.equals(name) && !CLASS_PASSIVE.equals(name) && !name.startsWith("racial_");
    }

    private List<RacialSkillParts.Part> racialParts() {
        // The race name is lowercased for the config lookup. A missing race or config gives no
        // parts, and the android-upgrade flag is passed through to the parts lookup.
        String race = stats == null ? null : stats.getCharacter().getRaceName();
        RaceCharacterConfig config = race == null || race.isEmpty() ? null : ConfigManager.getRaceCharacter(race.toLowerCase(Locale.ROOT));
        return config == null ? List.of() : RacialSkillParts.forPlayer(config.getRacialSkill(), stats.getStatus().isAndroidUpgraded());
    }

    private String displayName(String id) {
        // Sentinels use translated labels. Techniques use their stored name, translated when it
        // contains a dot and shown literally otherwise, and anything else falls back to the raw
        // id.
        if (NEW_SKILL.equals(id)) return Component.m_237115_("gui.dragonminez.skills.new_skill").getString();
        if (SAMPLE.equals(id)) return Component.m_237115_("gui.dragonminez.tutorial.skills.sample.name").getString();
        TechniqueData t = technique(id);
        if (t == null || t.getName() == null || t.getName().isEmpty()) return id;
        return t.getName().contains(".") ? Component.m_237115_(t.getName()).getString() : t.getName();
    }

    private Component listName(String id) {
        // Technique categories and the sample use displayName. The class passive and racial parts
        // have their own titles, an unknown racial id shows as itself, and other skills translate
        // "skill.dragonminez." plus the id.
        if (techniques() || SAMPLE.equals(id)) return MenuPaint.lit(displayName(id));
        if (CLASS_PASSIVE.equals(id)) return MenuPaint.lit(classPassiveTitle());
        if (id.startsWith("racial_")) {
            RacialSkillParts.Part part = RacialSkillParts.find(racialParts(), id);
            return MenuPaint.lit(part == null ? id : part.name().getString());
        }
        return MenuPaint.tr("skill.dragonminez." + id);
    }

    /** The class passive's title: OverhaulSkills' own when it has one, else the class name plus the passive word, formatting stripped. */
    private String classPassiveTitle() {
        String overhaul = OverhaulSkills.classPassiveTitle(stats);
        if (overhaul != null) return overhaul;
        String cls = stats.getCharacter().getCharacterClass();
        return ChatFormatting.m_126649_(Component.m_237115_("class.dragonminez." + cls).getString()
                + " " + Component.m_237115_("class.dragonminez.passive").getString());
    }

    private TechniqueData technique(String id) {
        // Only unlocked techniques are found; any other id gives null, which hides the technique
        // detail and its buttons.
        return stats == null || id == null ? null : stats.getTechniques().getUnlockedTechniques().get(id);
    }

    private boolean raceAllowed(String id) {
        // With no stats or no id the technique counts as allowed; the android flag is part of the
        // race check.
        return stats == null || id == null || ConfigManager.getSkillsConfig().isSkillAllowedForRace(id, stats.getCharacter().getRaceName(), stats.getStatus().isAndroidUpgraded());
    }

    private boolean canUpgrade(TechniqueData tech, String stat) {
        // A race-locked technique upgrades nothing. Ki and evasion data answer for themselves and
        // custom strikes ask their strike data. Any other technique, such as a plain strike,
        // offers only damage and cooldown.
        if (!raceAllowed(selected)) return false;
        if (tech instanceof KiAttackData ki) return ki.canUpgradeStat(stat);
        if (tech instanceof EvasionAttackData ev) return ev.canUpgradeStat(stat);
        if (OverhaulSkills.customStrike(tech)) return ((StrikeAttackData) tech).canUpgradeStat(stat);
        return "damage".equals(stat) || "cooldown".equals(stat);
    }

    private static int xpCost(TechniqueData tech, String stat) {
        // Types outside the three fall back to 100 XP, the same default the Required-XP row in
        // techRows starts from.
        if (tech instanceof KiAttackData ki) return ki.getUpgradeXpCost(stat);
        if (tech instanceof StrikeAttackData st) return st.getUpgradeXpCost(stat);
        if (tech instanceof EvasionAttackData ev) return ev.getUpgradeXpCost(stat);
        return 100;
    }

    private static boolean enoughXp(TechniqueData tech, String stat) {
        // Example: 250 XP against a stat cost of 300 gives false, and that stat's + button is
        // built with the DEAD look.
        return tech.getExperience() >= xpCost(tech, stat);
    }

    private boolean sampleTutorialActive() {
        // Needs a tutorial active on this screen and one of the two skills tutorials by id; the
        // forms tutorial does not count.
        return TutorialManager.isActive(this)
                && (TutorialManager.isActive("skills_general") || TutorialManager.isActive("skills_techniques"));
    }

    private static float scaleUnit(FrameRules.Box box) {
        // Layout uses a design height of 200, so design units are multiplied by h/200; a 150-high
        // plate gives 0.75.
        return box.h() / 200f;
    }

    private static float yAt(FrameRules.Box box, float design) {
        // Example: box y 20, height 150, design 30 gives 20 + 30 × 0.75 = 42.5.
        return box.y() + design * scaleUnit(box);
    }

    /**
     * List rows start at design 26. Technique pages push them a further 14 design units down to
     * clear the switcher, so a 200-high plate at y puts the first row at y + 40.
     */
    private float listTop(FrameRules.Box l) { return yAt(l, 26f) + (techniques() ? 14f * scaleUnit(l) : 0f); }
    private static float listPitch(FrameRules.Box l) { return FrameRules.pitch(12, l); }
    /**
     * The list ends 6 units above the plate's bottom edge.
     */
    private static float listBottom(FrameRules.Box l) { return l.bottom() - 6; }

    /** The detail plate's button row, a fixed distance above the plate's bottom. */
    private static int buttonY(FrameRules.Box r) { return r.bottom() - 22; }
    /** The technique rows' pitch: design 11 scaled with the plate, never below 8.5. */
    private static float techPitch(FrameRules.Box r) { return Math.max(8.5f, 11f * scaleUnit(r)); }
    /**
     * Row i starts below the name and XP lines, at design 30 + 26 plus i pitches, with 2 extra
     * design units from the third row on to separate the type and race rows from the stats. For a
     * 200-high plate the rows sit at y+56, y+67, y+80 and y+91.
     */
    private static float techRow(FrameRules.Box r, int i) {
        return yAt(r, 30f) + 26f * scaleUnit(r) + i * techPitch(r) + (i >= 2 ? 2f * scaleUnit(r) : 0f);
    }

    /**
     * A copy moved horizontally by dx; the plates are drawn at the frame's left and right offsets
     * this way.
     */
    private static FrameRules.Box shift(FrameRules.Box b, int dx) {
        return new FrameRules.Box(b.x() + dx, b.y(), b.w(), b.h());
    }

    /**
     * Counts from the largest column index plus one, with a floor of 1, so an empty tree still
     * gives a 1x1 shape for the camera key.
     */
    private int columns() { int c = 1; for (SkillsForms.Node n : nodes) c = Math.max(c, n.column() + 1); return c; }

    /**
     * Same as columns() for rows; nodeY and the fitted zoom both depend on it.
     */
    private int rows() { int r = 1; for (SkillsForms.Node n : nodes) r = Math.max(r, n.row() + 1); return r; }

    /** The forms page's small plate in the top-right corner naming the chosen form. */
    private FrameRules.Box previewPlate() {
        // 104 wide, 30 high, 8 from the top and 112 from the right edge; renderForms draws a copy
        // shifted by the right offset.
        return new FrameRules.Box(getUiWidth() - 112, 8, 104, 30);
    }

    @Override
    protected void initPage() {
        // The strike create button calls markStrikeCreator before opening the creator; when this
        // check is true on the techniques page, the page lands back on the STRIKE list with
        // nothing selected.
        if (page == FrameRules.Page.TECHNIQUES && OverhaulSkills.consumeStrikeReturn()) {
            category = Category.STRIKE;
            selected = null;
        }
        refresh();
        importBox = null;
        importButton = null;
        exportButton = null;
        slotButtons.clear();
        // Without stats no widgets are built, and renderContent draws nothing either.
        if (stats == null) return;
        if (category == Category.FORMS) {
            holdCamera();
            requestTutorial();
            return;
        }

        FrameRules.Plates p = plates();
        FrameRules.Box l = p.left();
        FrameRules.Box r = p.right();

        if (techniques()) switcher(l);
        // The sample gets no buttons. SKILLS entries get an upgrade button, which racial and
        // passive rows lack because they have no Skill. The new-skill entry opens the style screen
        // for ki or the creator for strike, and other technique ids get the technique buttons.
        if (selected != null && !SAMPLE.equals(selected)) {
            if (category == Category.SKILLS) upgradeButton(r);
            else if (NEW_SKILL.equals(selected)) {
                if (category == Category.KI) {
                    right(new SlantButton(r.x() + 30, buttonY(r), r.w() - 60, 14, 3.5f,
                            MenuPaint.tr("gui.dragonminez.skills.create_skill"), SlantButton.Look.PRIMARY, null,
                            () -> Minecraft.m_91087_().m_91152_(new TechniqueStyleScreen(this))).scale(0.9f));
                } else if (category == Category.STRIKE && OverhaulSkills.on()) {
                    /* Strike techniques open the creator directly. */
                    right(new SlantButton(r.x() + 30, buttonY(r), r.w() - 60, 14, 3.5f,
                            MenuPaint.tr("gui.dragonminez.skills.create_skill"), SlantButton.Look.PRIMARY, null,
                            () -> { OverhaulSkills.markStrikeCreator();
                                Minecraft.m_91087_().m_91152_(new TechniqueCreatorScreen(this, TechniqueDraft.create())); }).scale(0.9f));
                }
            }
            else techniqueButtons(r);
        }
        requestTutorial();
    }

    /** The three category buttons (ki, strike, evasion) at the top of the list plate on technique pages. */
    private void switcher(FrameRules.Box l) {
        final Category[] kinds = {Category.KI, Category.STRIKE, Category.EVASION};
        final String[] keys = {"ki", "strike", "evasion"};
        float[] widths = new float[3];
        float total = 0;
        for (int i = 0; i < 3; i++) {
            // Each width is the label's text width at the 0.65 button scale plus 10 units of
            // padding.
            widths[i] = f_96547_.m_92852_(MenuPaint.tr("gui.dmzsparking.frame.techniques." + keys[i])) * 0.65f + 10f;
            total += widths[i];
        }
        float room = l.w() - 16 - 4; /* plate insets plus the gaps between buttons */
        // When the total exceeds the room, all three widths shrink by the same factor: widths
        // totalling 120 in a room of 90 are scaled by 0.75.
        float squeeze = total > room ? room / total : 1f;
        float x = l.x() + 8;
        // Two units above design 26, the row that listTop shifts the technique entries below.
        int y = Math.round(yAt(l, 26f)) - 2;
        for (int i = 0; i < 3; i++) {
            final Category kind = kinds[i];
            int w = Math.round(widths[i] * squeeze);
            left(new SlantButton(Math.round(x), y, w, 10, 2.5f,
                    MenuPaint.tr("gui.dmzsparking.frame.techniques." + keys[i]),
                    kind == category ? SlantButton.Look.PAGE_CHOSEN : SlantButton.Look.PAGE, null, () -> {
                        // Pressing the chosen category does nothing. A new one clears the
                        // selection, binding and both scroll positions before rebuilding, since
                        // the old id would not exist in the new list.
                        if (category != kind) {
                            category = kind;
                            selected = null;
                            binding = false;
                            listScroll.reset();
                            descScroll.reset();
                            rebuild();
                        }
                    }).scale(0.65f));
            // A 2-unit gap follows each button, matching the 4 units reserved for the two gaps.
            x += w + 2;
        }
    }

    /**
     * Builds nothing for a missing, maxed, unpriced or refused skill; otherwise the button is
     * PRIMARY when affordable and DEAD when not. The name and cost are captured when built, and a
     * change of level or cost changes buttonState, so the button is rebuilt with the new values.
     */
    private void upgradeButton(FrameRules.Box r) {
        Skill skill = stats.getSkills().getSkill(selected);
        if (skill == null || skill.isMaxLevel()) return;
        int cost = SkillsForms.cost(stats, selected, skill.getLevel());
        if (!SkillsForms.priced(cost) || SkillsForms.refusal(stats, selected) != null) return;
        String name = selected;
        boolean can = canAfford(cost);
        right(new SlantButton(r.x() + 30, buttonY(r), r.w() - 60, 14, 3.5f,
                MenuPaint.tr("gui.dragonminez.skills.upgrade"), can ? SlantButton.Look.PRIMARY : SlantButton.Look.DEAD, null,
                () -> { NetworkHandler.sendToServer(new UpdateSkillC2S(UpdateSkillC2S.SkillAction.UPGRADE, name, cost)); refresh(); }).scale(0.9f));
    }

    /**
     * Adds the + buttons, the delete icon, and then either the eight-slot picker or the share and
     * bind buttons, depending on binding.
     */
    private void techniqueButtons(FrameRules.Box r) {
        TechniqueData tech = technique(selected);
        if (tech == null) return;
        String id = selected;
        boolean allowed = raceAllowed(id);
        // Forcing binding off means a race-locked technique never shows the slot picker, even if
        // binding was on before the check.
        if (!allowed) binding = false;
        List<TechRow> rows = techRows(tech);
        // The + buttons are as high as the row pitch, capped at 10.
        int plusH = Math.round(Math.min(10f, techPitch(r)));
        for (int i = 0; i < rows.size(); i++) {
            // Index i matches the row drawn by techniqueDetail, since both use techRows and
            // techRow; rows without an upgrade stat, and stats that cannot be upgraded, get no
            // button.
            String stat = rows.get(i).upgrade();
            if (stat == null || !canUpgrade(tech, stat)) continue;
            right(new SlantButton(r.right() - 24, Math.round(techRow(r, i)) - 2, 14, plusH, 2.5f, MenuPaint.lit("+"),
                    enoughXp(tech, stat) ? SlantButton.Look.ACTION : SlantButton.Look.DEAD, null,
                    () -> NetworkHandler.sendToServer(new UpgradeTechniqueC2S(id, stat))).scale(0.8f));
        }

        int by = buttonY(r);
        /* A race strike technique gets no delete button. */
        if (!OverhaulSkills.raceStrike(tech)) {
            // The danger icon sits at the right of the name line. Deleting clears the selection
            // and import state locally and rebuilds without waiting for the server.
            right(new IconButton(r.right() - 26, Math.round(yAt(r, 30f)) - 2, 16, 12,
                    10, 0, 10, 10, true, () -> {
                        NetworkHandler.sendToServer(new DeleteTechniqueC2S(id));
                        selected = null; importing = false; importText = ""; rebuild();
                    }));
        }
        // Only ki techniques that are not predefined can be shared, so import and export appear
        // just for those.
        boolean share = tech instanceof KiAttackData && !PredefinedTechniques.isPredefinedTechniqueId(id);
        if (binding) {
            String[] slots = stats.getTechniques().getEquippedSlots();
            // Eight slots share the plate width minus 18, at most 16.5 each. A 120-wide plate
            // gives a pitch of 102 / 8 = 12.75 and buttons round(12.75 − 2.5) = 10 wide.
            float pitch = Math.min(16.5f, (r.w() - 18) / 8f);
            for (int i = 0; i < 8; i++) {
                final int slot = i;
                // The slot that already holds this technique is drawn as chosen.
                boolean here = slots != null && i < slots.length && id.equals(slots[i]);
                slotButtons.add(right(new SlantButton(Math.round(r.x() + 9 + i * pitch), by - 13, Math.round(pitch - 2.5f), 12, 2.5f,
                        MenuPaint.lit(String.valueOf(i + 1)), here ? SlantButton.Look.PAGE_CHOSEN : SlantButton.Look.PAGE, null,
                        () -> { NetworkHandler.sendToServer(new EquipTechniqueC2S(slot, id)); binding = false; importing = false; rebuild(); }).scale(0.8f)));
            }
            right(new SlantButton(r.right() - 40, by + 1, 31, 10, 2.5f, MenuPaint.tr("gui.dragonminez.skills.creator.back"), SlantButton.Look.PAGE,
                    null, () -> { binding = false; rebuild(); }).scale(0.65f));
            // Returning here leaves out the share and bind buttons while the picker is open.
            return;
        }
        if (share) {
            importButton = right(new IconButton(r.x() + 9, by + 1, 16, 12, 166, 4, 12, 12, false, () -> {
                // The first press opens and focuses the box; a press while it is open attempts the
                // import with the typed text.
                if (!importing) { importing = true; importFocused = true; rebuild(); } else attemptImport();
            }));
            exportButton = right(new IconButton(r.right() - 25, by + 1, 16, 12, 186, 4, 12, 12, false, () -> {
                // The code comes from the ki data. A null or empty code shows invalid_code in red;
                // otherwise the code is handed to the client's keyboard handler and a green copied
                // status shows.
                String code = tech instanceof KiAttackData ki ? ki.generateExportCode() : null;
                if (code == null || code.isEmpty()) setStatus(
                        Component.m_237115_("gui.dragonminez.skills.status.invalid_code"), 0xFF5555);
                else { Minecraft.m_91087_().f_91068_.m_90911_(code);
                    setStatus(Component.m_237115_("gui.dragonminez.skills.status.copied"), 0x55FF55); }
            }));
            if (importing) {
                // The box sits one row above the share buttons and spans the plate minus 18 units.
                importBox = right(new EditBox(f_96547_, r.x() + 9, by - 14, r.w() - 18, 10, Component.m_237119_()));
                importBox.m_94199_(65536);
                importBox.m_94144_(importText);
                // The new box starts from the saved importText and writes every change back to it,
                // which is what carries the text across rebuilds.
                importBox.m_94151_(value -> importText = value);
                if (importFocused) {
                    // Focus returns to the rebuilt box only when the old one had it, as sampled by
                    // the tick.
                    m_7522_(importBox);
                    importBox.m_93692_(true);
                }
            }
        }
        // Race-locked techniques get no bind button; techniqueDetail writes the race_locked line
        // instead.
        if (allowed) {
            right(new SlantButton(r.x() + 30, by, r.w() - 60, 14, 3.5f, MenuPaint.tr("gui.dragonminez.skills.bind_to_slot"),
                    SlantButton.Look.PRIMARY, null, () -> { binding = true; rebuild(); }).scale(0.9f));
        }
    }

    private void attemptImport() {
        // Null counts as empty and whitespace is trimmed. An empty code or one over 16384
        // characters is refused locally, and anything else goes to the server, whose answer
        // readImportAnswer picks up.
        String code = importText == null ? "" : importText.trim();
        if (code.isEmpty() || code.length() > 16384) {
            setStatus(Component.m_237115_("gui.dragonminez.skills.status.invalid_code"), 0xFF5555);
        } else {
            NetworkHandler.sendToServer(new ImportTechniqueC2S(code));
        }
    }

    private void rebuild() {
        // Refreshing first makes stats and buttonState current before initPage branches on them.
        refresh();
        rebuildWidgetsWithoutTransition();
    }

    private void requestTutorial() {
        // Nothing starts while another tutorial runs. The SKILLS and technique tutorials get
        // clearSample so a selected sample can be dropped through it, and all technique categories
        // share one tutorial.
        if (stats == null || TutorialManager.isActive()) return;
        switch (category) {
            case SKILLS -> {
                if (TutorialManager.shouldRun("skills_general"))
                    TutorialManager.request(this, "skills_general", generalTutorial(), this::clearSample);
            }
            case FORMS -> {
                if (TutorialManager.shouldRun("skills_forms"))
                    TutorialManager.request(this, "skills_forms", formsTutorial());
            }
            default -> {
                if (TutorialManager.shouldRun("skills_techniques"))
                    TutorialManager.request(this, "skills_techniques", techniqueTutorial(), this::clearSample);
            }
        }
    }

    /**
     * Three steps: a full-width strip 50 units above the window bottom, the list (which selects an
     * entry on entering), and the detail plate.
     */
    private List<TutorialStep> generalTutorial() {
        String prefix = "gui.dragonminez.tutorial.skills.";
        List<TutorialStep> steps = new ArrayList<>();
        steps.add(TutorialStep.of(prefix + "tabs").title(prefix + "tabs.title")
                .highlightOne(() -> TutorialRect.of(8f, getUiHeight() - 50 - 1, getUiWidth() - 16, 17f)).build());
        steps.add(TutorialStep.of(prefix + "list").title(prefix + "list.title")
                .highlightOne(this::listRect).onEnter(this::selectTutorialEntry).build());
        steps.add(TutorialStep.of(prefix + "details").title(prefix + "details.title")
                .highlightOne(() -> rect(plates().right())).padding(1f).build());
        return steps;
    }

    private List<TutorialStep> techniqueTutorial() {
        String prefix = "gui.dragonminez.tutorial.skills.techniques.";
        List<TutorialStep> steps = new ArrayList<>();
        steps.add(TutorialStep.of(prefix + "list").title(prefix + "list.title")
                .highlightOne(this::listRect).onEnter(this::selectTutorialEntry).build());
        steps.add(TutorialStep.of(prefix + "details").title(prefix + "details.title")
                .highlightOne(() -> rect(plates().right())).padding(1f).build());
        return steps;
    }

    /**
     * Each step shows only when its row exists in the tree. Entering it resets the camera so the
     * highlighted nodes sit where rowRect measures them.
     */
    private List<TutorialStep> formsTutorial() {
        String prefix = "gui.dragonminez.tutorial.skills.forms.";
        List<TutorialStep> steps = new ArrayList<>();
        steps.add(TutorialStep.of(prefix + "main").title(prefix + "main.title")
                .when(() -> rowRect("superforms") != null).highlightOne(() -> rowRect("superforms"))
                .onEnter(this::resetCamera).padding(6f).build());
        steps.add(TutorialStep.of(prefix + "legendary").title(prefix + "legendary.title")
                .when(() -> rowRect("legendaryforms") != null).highlightOne(() -> rowRect("legendaryforms"))
                .onEnter(this::resetCamera).padding(6f).build());
        return steps;
    }

    private TutorialRect listRect() {
        FrameRules.Box l = plates().left();
        // On technique pages the rectangle starts at design 24 to include the switcher buttons;
        // elsewhere it starts 2 above the first row.
        float top = techniques() ? yAt(l, 24f) : listTop(l) - 2f;
        return TutorialRect.of(l.x() + 4, top, l.w() - 8, listBottom(l) - top);
    }

    private static TutorialRect rect(FrameRules.Box b) {
        return TutorialRect.of(b.x(), b.y(), b.w(), b.h());
    }

    /** The union of a skill's main-row nodes in the tree, or null when it has none. */
    private TutorialRect rowRect(String skillName) {
        // Stack nodes are skipped. A node belongs when its form type maps to the given skill name,
        // and each rect follows the current pan and zoom as a 32 × zoom square.
        List<TutorialRect> rects = new ArrayList<>();
        for (SkillsForms.Node n : nodes) {
            if (n.stack() || !skillName.equals(TransformationsHelper.getSkillNameForType(n.formType()))) continue;
            rects.add(TutorialRect.of(nodeX(n), nodeY(n), 32f * zoom, 32f * zoom));
        }
        return rects.isEmpty() ? null : TutorialRect.union(rects);
    }

    /** Selects the first real entry, or the first entry of any kind, for the tutorial's list step. */
    private void selectTutorialEntry() {
        // When only sentinels exist, or the sample, the first entry of any kind is used; an empty
        // list leaves the selection alone. Both scrolls go back to the top.
        List<String> names = visibleNames();
        String pick = names.stream().filter(SkillsPage::real).findFirst()
                .orElse(names.isEmpty() ? null : names.get(0));
        if (pick == null) return;
        selected = pick;
        listScroll.scrollTo(0f);
        descScroll.scrollTo(0f);
        rebuild();
    }

    private void clearSample() {
        // Does nothing unless the sample is the selection.
        if (!SAMPLE.equals(selected)) return;
        selected = null;
        rebuild();
    }

    /** A technique's detail row: text, colour and the stat its + button upgrades, or null. */
    private record TechRow(Component text, int colour, String upgrade) {}

    /**
     * Builds the detail rows per technique type. xpReq starts at 100 and cooldown at the base
     * cooldown, and each type overwrites them with its own figures. The shared cooldown, energy
     * cost, required XP and optional category rows follow.
     */
    private List<TechRow> techRows(TechniqueData tech) {
        List<TechRow> r = new ArrayList<>();
        int xpReq = 100;
        int cooldown = tech.getCooldown();
        if (tech instanceof KiAttackData ki) {
            xpReq = ki.getUpgradeXpCost("damage");
            cooldown = ki.getActualCooldown();
            // Damage is the ki damage stat times three multipliers and the output multiplier,
            // truncated: 40 × 1.5 × 1.0 × 1.2 = 72.
            int dmg = (int)(stats.getKiDamage() * ki.getActualDamageMultiplier() * ki.getConfiguredDamageMultiplier() * ki.getOutputMultiplier());
            r.add(row("gui.dragonminez.technique.type",
                    Component.m_237115_("technique.type." + ki.getKiType().name().toLowerCase(Locale.ROOT)), TYPE_DD, null));
            r.add(raceRow());
            // Heal utility relabels the damage row; the value and its upgrade stat stay the same.
            String util = ki.getEffectiveUtility() == KiAttackData.Utility.HEAL ?
                    "gui.dragonminez.technique.heal" : "gui.dragonminez.technique.damage";
            r.add(row(util, Component.m_237113_(MenuPaint.number(dmg)), 0xFFFFFFFF, "damage"));
            r.add(row("gui.dragonminez.technique.size", Component.m_237113_(String.format(Locale.US, "%.1f", ki.getSize())), 0xFFFFFFFF, "size"));
            r.add(row("gui.dragonminez.technique.speed", Component.m_237113_(String.format(Locale.US, "%.1f", ki.getSpeed())), 0xFFFFFFFF, "speed"));
            r.add(row("gui.dragonminez.technique.armor_pen", Component.m_237113_(String.valueOf(ki.getArmorPenetration())), 0xFFFFFFFF, "armor_pen"));
        } else if (tech instanceof StrikeAttackData st) {
            cooldown = st.getActualCooldown();
            boolean custom = OverhaulSkills.customStrike(st);
            /* With the overhaul on, strikes scale from melee damage; otherwise from strike damage. */
            double base = OverhaulSkills.on() ? stats.getMeleeDamage() : stats.getStrikeDamage();
            // Custom strikes use the actual multiplier, others the plain one.
            int dmg = (int)(base * (custom ? st.getActualDamageMultiplier() : st.getDamageMultiplier()));
            r.add(row("gui.dragonminez.technique.type", Component.m_237115_("technique.type.strike"), TYPE_DD, null));
            r.add(raceRow());
            r.add(row("gui.dragonminez.technique.damage", Component.m_237113_(MenuPaint.number(dmg)), 0xFFFFFFFF, "damage"));
            // Only custom strikes show speed and armour rows and take their damage XP cost from
            // the strike data.
            if (custom) {
                xpReq = st.getUpgradeXpCost("damage");
                r.add(row("gui.dragonminez.technique.speed", Component.m_237113_(String.format(Locale.US, "%.1f", OverhaulSkills.dashSpeed(st))), 0xFFFFFFFF, "speed"));
                r.add(row("gui.dragonminez.technique.armor_pen", Component.m_237113_(String.valueOf(OverhaulSkills.armorPen(st))), 0xFFFFFFFF, "armor_pen"));
            }
        } else if (tech instanceof EvasionAttackData ev) {
            xpReq = ev.getUpgradeXpCost("duration");
            cooldown = ev.getActualCooldown();
            r.add(row("gui.dragonminez.technique.type", Component.m_237115_("technique.type.evasion"), TYPE_DD, null));
            r.add(raceRow());
            r.add(row("gui.dragonminez.technique.duration", Component.m_237113_(String.format(Locale.US, "%.1fs", ev.getActualDurationTicks() / 20f)), 0xFFFFFFFF, "duration"));
        }
        // Cooldowns and durations are in ticks and shown as seconds at 20 per second, e.g. 50
        // ticks become "2.5s". Locale.US keeps a dot as the decimal mark.
        r.add(row("gui.dragonminez.technique.cooldown", Component.m_237113_(String.format(Locale.US, "%.1fs", cooldown / 20f)), 0xFFFFFFFF, "cooldown"));
        r.add(row("gui.dragonminez.technique.energy_cost", Component.m_237113_(String.format(Locale.US, "%.1f", tech.getCalculatedCost(stats))), KI_COST, null));
        r.add(new TechRow(MenuPaint.tr("gui.dragonminez.technique.req_xp", MenuPaint.number(xpReq)), GREY_AA, null));
        // The local name shadows the category field; OverhaulSkills may supply one extra row,
        // added last.
        Component category = OverhaulSkills.category(tech);
        if (category != null) r.add(new TechRow(category, 0xFFFFFFFF, null));
        return r;
    }

    private static TechRow row(String key, Component value, int colour, String upgrade) {
        // Builds "label: value" from the translated key and the value component.
        return new TechRow(MenuPaint.tr(key).m_130946_(": ").m_7220_(value), colour, upgrade);
    }

    /** The allowed-races row, red when the player's race may not use the technique. */
    private TechRow raceRow() {
        boolean allowed = raceAllowed(selected);
        // Reads the selection, so it describes the currently chosen technique.
        Component races = ConfigManager.getSkillsConfig().describeAllowedRaces(selected);
        return new TechRow(MenuPaint.tr("gui.dragonminez.technique.races").m_130946_(": ").m_7220_(races),
                allowed ? TYPE_DD : RED_55, null);
    }

    /**
     * Draws the name, XP, the rows from techRows, the race-locked note, the slot hint and the
     * import and export tooltips.
     */
    private void techniqueDetail(GuiGraphics g, FrameRules.Box r, int mx, int my) {
        TechniqueData tech = technique(selected);
        if (tech == null) return;
        {
            float y = yAt(r, 30f);
            Component name = MenuPaint.lit(displayName(selected)).m_130940_(ChatFormatting.BOLD);
            // The name is fitted to the plate width minus 48, leaving room for the delete icon at
            // the right.
            FormattedCharSequence nameLine = MenuPaint.fit(f_96547_, name, r.w() - 48);
            MenuPaint.text(g, f_96547_, nameLine, r.x() + (r.w() - f_96547_.m_92724_(nameLine)) / 2f, y, 0xFFFFFFFF, true);
            // The XP line sits 12 design units below the name at 0.8 scale.
            centredLine(g, r, MenuPaint.tr("gui.dragonminez.technique.xp", MenuPaint.number(tech.getExperience())), y + 12f * scaleUnit(r), GREEN_55, 0.8f, false);

            List<TechRow> rows = techRows(tech);
            float last = 0;
            for (int i = 0; i < rows.size(); i++) {
                float ry = techRow(r, i);
                TechRow row = rows.get(i);
                // The fit width is divided by 0.75 because the text is drawn at 0.75 scale. last
                // records each row's bottom for the binding hint's gap check.
                MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, row.text(), Math.round((r.w() - 40) / 0.75f)),
                        r.x() + 9, ry, row.colour(), false, 0.75f);
                last = ry + 7;
            }
            int by = buttonY(r);
            // The race-locked note sits on the button row when there are no share buttons.
            // Otherwise it sits one row above them, unless the import box takes that spot.
            if (!raceAllowed(selected)) {
                if (importButton == null) centredLine(g, r, MenuPaint.tr("gui.dragonminez.technique.race_locked"), by + 3, RED_55, 0.75f, true);
                else if (!importing) centredLine(g, r, MenuPaint.tr("gui.dragonminez.technique.race_locked"), by - 11, RED_55, 0.75f, true);
            }
            if (binding) {
                // The bind hint is drawn only when it fits at least 1 unit below the last row.
                if (by - 24 >= last + 1) MenuPaint.text(g, f_96547_, MenuPaint.tr("gui.dragonminez.skills.bind_to_slot"), r.x() + 9, by - 24, 0xFFF5C850, false, 0.75f);
                slotLine(g, r, by);
                MenuPaint.newDot(g, r.right() - 44, by + 4);
            }
            hoverIcon(g, importButton, mx, my, "gui.dragonminez.skills.import");
            hoverIcon(g, exportButton, mx, my, "gui.dragonminez.skills.export");
        }
    }

    /** Under the slot buttons: what the hovered slot currently holds. */
    private void slotLine(GuiGraphics g, FrameRules.Box r, int by) {
        // Shows at most one line, for whichever slot button is hovered; a missing, null or empty
        // slot reads as empty.
        String[] slots = stats.getTechniques().getEquippedSlots();
        for (int i = 0; i < slotButtons.size(); i++) {
            if (slotButtons.get(i).m_274382_()) {
                String held = slots != null && i < slots.length ? slots[i] : null;
                Component what = held != null && !held.isEmpty() ? MenuPaint.lit(displayName(held))
                        : MenuPaint.tr("gui.dmzsparking.frame.techniques.slot_empty");
                MenuPaint.newDot(g, r.x() + 4, by + 4);
                Component line = MenuPaint.tr("gui.dmzsparking.frame.techniques.slot", i + 1, what);
                // The width is divided by 0.65 for the draw scale and leaves 56 units for the dot
                // and margins.
                MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, line, Math.round((r.w() - 56) / 0.65f)),
                        r.x() + 9, by + 3, 0xFF969EB0, false, 0.65f);
            }
        }
    }

    private void hoverIcon(GuiGraphics g, SlantButton b, int mx, int my, String key) {
        // A tooltip for the import or export icon while the pointer is over it; a missing button
        // is skipped.
        if (b != null && b.m_274382_()) {
            tooltip(g, mx, my, MenuPaint.tr(key), List.of(), List.of(), 0xFFFFFF);
        }
    }

    /** The status line at the bottom of the detail plate, fading over the ticks it has left. */
    private void statusLine(GuiGraphics g, FrameRules.Box r) {
        if (statusTimer <= 0) return;
        // Alpha is the share of STATUS_TICKS left: 30 of 60 ticks gives round(127.5) = 128.
        int alpha = Mth.m_14045_(Math.round(statusTimer / (float) STATUS_TICKS * 255f), 0, 255);
        // Below 8 the line is not drawn, so a timer of 1 (alpha 4) already hides it, while 2 gives
        // 9 and still shows.
        if (alpha < 8) return;
        RenderSystem.enableBlend();
        centredLine(g, r, MenuPaint.inFont(status), r.bottom() - 7.5f, (alpha << 24) | (statusColour & 0xFFFFFF), 0.65f, false);
        RenderSystem.disableBlend();
    }

    /** The FORMS page: the tree, the chosen-form plate and the preview figure. */
    private void renderForms(GuiGraphics g, int mx, int my, float partialTick, int floor, int left, int right) {
        // Called every frame so a window resize or a changed tree shape re-fits the camera.
        holdCamera();
        tree(g, mx, my);
        FrameRules.Box pp = shift(previewPlate(), right);
        MenuPaint.plate(g, pp.x(), pp.y(), pp.w(), pp.h(), 200, true);
        float cx = pp.x() + pp.w() / 2f;
        // The title is the chosen node's group name, falling back to the group id when
        // untranslated, or the base form when nothing is chosen.
        Component title = chosenNode == null ? MenuPaint.tr("forms.dragonminez.base") : MenuPaint.inFont(shown(SkillsForms.groupName(stats, chosenNode), chosenNode.group()));
        Component sub = chosenNode == null ? MenuPaint.tr("gui.dmzsparking.frame.forms.none") : MenuPaint.inFont(formLabel(chosenNode));
        FormattedCharSequence titleLine = MenuPaint.fit(f_96547_, title, Math.round((pp.w() - 10) / 0.9f));
        MenuPaint.text(g, f_96547_, titleLine, cx - f_96547_.m_92724_(titleLine) * 0.45f, pp.y() + 5, 0xFFF5C850, true, 0.9f);
        FormattedCharSequence subLine = MenuPaint.fit(f_96547_, sub, Math.round((pp.w() - 18) / 0.7f));
        float sw = f_96547_.m_92724_(subLine) * 0.7f;
        MenuPaint.newDot(g, cx - sw / 2f - 5f, pp.y() + 18);
        MenuPaint.text(g, f_96547_, subLine, cx - sw / 2f, pp.y() + 17, 0xFFCDD4E4, false, 0.7f);
        int scale = Math.round(60f * Math.min(1f, (floor - pp.bottom() - 6) / 135f)); /* shrinks when the plate leaves less than 135 px of height */
        // The figure stands 60 units left of the right edge plus the right offset, on the same
        // floor as the plates.
        figure(g, getUiWidth() - 60 + right, floor, scale, mx, my, partialTick);
    }

    /** The text, or the fallback when it is a translation key with no translation. */
    private static Component shown(Component text, String fallback) {
        // Example: a component whose translation key has no entry is replaced by the literal
        // fallback text, while literal or translated text passes through.
        return text.m_214077_() instanceof TranslatableContents key && !I18n.m_118936_(key.m_237508_()) ? Component.m_237113_(fallback) : text;
    }

    private Component formLabel(SkillsForms.Node node) {
        return shown(SkillsForms.formName(stats, node), node.data().getName());
    }

    /** Rebuilds the row labels and row sizes from the current nodes. */
    private void refreshLabels() {
        lineNames.clear();
        lineSizes.clear();
        if (stats == null) return;
        for (SkillsForms.Node n : nodes) {
            // Counts the nodes in each row; treeX and resetCamera use these counts.
            lineSizes.merge(n.row(), 1, Integer::sum);
            // Each row takes its label from its column-0 node.
            if (n.column() == 0) lineNames.put(n.row(), shown(SkillsForms.groupName(stats, n), n.group()));
        }
    }

    /** Re-fits the camera when the window size or the tree's shape changes; pan and zoom are otherwise kept. */
    private void holdCamera() {
        // Fills the row sizes before the camera key and fit use them.
        if (lineSizes.isEmpty() && !nodes.isEmpty()) refreshLabels();
        // Example key "854x480|5x3": a new window size or tree shape gives a new key and a camera
        // reset.
        String key = getUiWidth() + "x" + getUiHeight() + "|" + columns() + "x" + rows();
        if (!key.equals(cameraFor)) {
            cameraFor = key;
            resetCamera();
        }
    }

    /** Screen position of a node's top-left under pan and zoom, centred on the window. */
    private float nodeX(SkillsForms.Node n) {
        // The column's offset from FormsFit, given the row's node count (1 when unknown), scaled
        // by zoom and added to the window centre and the pan.
        return getUiWidth() / 2f + panX + FormsFit.treeX(n.column(), lineSizes.getOrDefault(n.row(), 1)) * zoom;
    }

    private float nodeY(SkillsForms.Node n) {
        // Vertical position comes from the row and total row count, scaled and offset the same
        // way.
        return getUiHeight() / 2f + panY + FormsFit.treeY(n.row(), rows()) * zoom;
    }

    /** Whether the point is on the tree, i.e. anywhere but the preview plate. */
    private boolean overTree(double x, double y) {
        FrameRules.Box pp = previewPlate();
        // Points on the plate's edges count as on the plate.
        return x < pp.x() || x > pp.right() || y < pp.y() || y > pp.bottom();
    }

    /** The form tree: dimmed backdrop, a grid that moves with the pan, connectors, row labels and nodes. */
    private void tree(GuiGraphics g, int mx, int my) {
        // Draws the whole form tree, then any hovered node's tooltip.
        int w = getUiWidth();
        int h = getUiHeight();
        MenuPaint.rect(g, 0, 0, w, h, 0x78000000);
        float spacing = 20f;
        // The grid offset is a positive remainder of the pan: panX −25 with spacing 20 gives (−5 +
        // 20) % 20 = 15. Drawing starts one spacing earlier so the left and top edges stay filled.
        float offX = ((panX % spacing) + spacing) % spacing;
        float offY = ((panY % spacing) + spacing) % spacing;
        for (float x = offX - spacing; x < w; x += spacing) HudRender.rect(g, x, 0, 1, h, 0xB0222244);
        for (float y = offY - spacing; y < h; y += spacing) HudRender.rect(g, 0, y, w, 1, 0xB0222244);

        float size = 32f * zoom;
        /* Connectors between neighbouring nodes of the same group and row, lit when the next node is unlocked. */
        for (int i = 0; i + 1 < nodes.size(); i++) {
            SkillsForms.Node cur = nodes.get(i);
            SkillsForms.Node next = nodes.get(i + 1);
            if (!cur.group().equals(next.group()) || cur.row() != next.row()) continue;
            float thick = Math.max(1f, 3f * zoom);
            float cy = nodeY(cur) + size / 2f;
            float x0 = nodeX(cur) + size;
            boolean lit = SkillsForms.unlocked(stats, next);
            MenuPaint.rect(g, x0, cy - thick / 2f, nodeX(next) - x0, thick, lit ? 0xFF2E9E3A : 0xFF555555);
        }

        Map<Integer, Boolean> owned = new HashMap<>();
        // A row counts as owned when any of its nodes is unlocked; owned rows get the gold label
        // colour.
        for (SkillsForms.Node n : nodes) owned.merge(n.row(), SkillsForms.unlocked(stats, n), Boolean::logicalOr);
        boolean inTree = overTree(mx, my);
        SkillsForms.Node hovered = null;
        float nameScale = FormsFit.nameScale(zoom);
        for (SkillsForms.Node n : nodes) {
            float nx = nodeX(n);
            float ny = nodeY(n);
            if (n.column() == 0) {
                // Row labels are drawn before the cull check, so a label stays even when its first
                // node is off-screen.
                lineLabel(g, n, nx, ny + size / 2f, owned.getOrDefault(n.row(), false));
            }
            // Nodes fully outside the window are skipped, with 9 units below each node allowed for
            // its name.
            if (nx > w || nx + size < 0 || ny > h || ny + size + 9f < 0) continue;
            // Hovering counts only off the preview plate; when nodes overlap, the last one hit
            // wins.
            if (inTree && over(mx, my, nx, ny, size, size)) hovered = n;
            node(g, n, nx, ny, size, n.equals(hovered));
            // Names are skipped when FormsFit gives a zero scale. The fit width is the 80 × zoom
            // slot minus 3, divided by the scale.
            if (nameScale > 0) {
                FormattedCharSequence name = MenuPaint.fit(f_96547_, MenuPaint.inFont(formLabel(n)), Math.round((80f * zoom - 3f) / nameScale));
                MenuPaint.text(g, f_96547_, name, nx + size / 2f - f_96547_.m_92724_(name) * nameScale / 2f,
                        ny + size + 3f * zoom, SkillsForms.unlocked(stats, n) ? 0xFFCDD4E4 : 0xFF969EB0, false, nameScale);
            }
        }

        // No tooltip while panning.
        if (hovered != null && !dragging) {
            tooltip(g, mx, my, null, SkillsForms.tooltip(stats, hovered), null, 0xFFFFFF);
        }
    }

    /** A row's label left of its first node, with the form's aura colour as an accent bar. */
    private void lineLabel(GuiGraphics g, SkillsForms.Node first, float firstX, float centreY, boolean owned) {
        Component label = lineNames.get(first.row());
        if (label == null) return;
        float scale = FormsFit.labelScale(zoom);
        // Room is the gap left of the node, clamped to 20..160 and divided by the scale. Example:
        // node at x 100, zoom 1, scale 0.8 gives 86 / 0.8, rounded to 108.
        int room = Math.round(Math.min(160f, Math.max(20f, firstX - 10f * zoom - 4f)) / scale);
        FormattedCharSequence text = MenuPaint.fit(f_96547_, MenuPaint.inFont(label), room);
        // The label is right-aligned 8 × zoom units left of the first node.
        float x = firstX - 8f * zoom - f_96547_.m_92724_(text) * scale;
        float y = centreY - 9f * scale / 2f;
        float[] rgb = first.data().getRgbAuraColor();
        // Each aura channel is clamped to 0..1 and packed: {1, 0.5, 0} gives 0xFFFF8000. Without a
        // usable colour the accent falls back to slate.
        int accent = rgb != null && rgb.length >= 3
                ? 0xFF000000 | Math.round(Mth.m_14036_(rgb[0], 0f, 1f) * 255f) << 16
                | Math.round(Mth.m_14036_(rgb[1], 0f, 1f) * 255f) << 8
                | Math.round(Mth.m_14036_(rgb[2], 0f, 1f) * 255f) : 0xFF465270;
        MenuPaint.rect(g, x - 3f, y - 0.5f, 1.5f, 9f * scale, accent);
        MenuPaint.text(g, f_96547_, text, x, y, owned ? 0xFFF5C850 : 0xFFCDD4E4, true, scale);
    }

    /** One tree node: a rim coloured by state (chosen, unlocked, buyable, master-locked), the form icon and a buy marker. */
    private void node(GuiGraphics g, SkillsForms.Node n, float nx, float ny, float size, boolean hovered) {
        boolean on = SkillsForms.unlocked(stats, n);
        boolean buyable = !on && SkillsForms.buyable(stats, n);
        // Rim priority runs chosen, then unlocked, then buyable, then master-only (checked only on
        // the node that is next to buy), then dark grey.
        int ring = n.equals(chosenNode) ? 0xFFFFFF00
                : on ? 0xFF00AA00 : buyable ? 0xFFF5C850 : nextToBuy(n) && SkillsForms.masterOnly(stats, n.formType(), Math.max(0, n.required() - 1))
                ? MASTER : 0xFF333333;
        HudRender.rect(g, nx - 2, ny - 2, size + 4, size + 4, ring);
        HudRender.rect(g, nx, ny, size, size, 0xFF111111);
        if (hovered) MenuPaint.outline(g, nx - 2, ny - 2, size + 4, size + 4, 0xFFFFFFFF);
        float[] rgb = n.data().getRgbAuraColor();
        /* The icon is greyed while locked and tinted with the aura colour once unlocked. */
        if (!on) RenderSystem.setShaderColor(0.4f, 0.4f, 0.4f, 1f);
        else if (rgb != null && rgb.length >= 3) RenderSystem.setShaderColor(rgb[0], rgb[1], rgb[2], 1f);
        RenderSystem.enableBlend();
        HudRender.blit(g, formIcon(n.formType()), nx + 4f * zoom, ny + 4f * zoom, 0, 0, 24f * zoom, 24f * zoom, 1, 1, 1, 1);
        // The shader colour goes back to white so later draws are not tinted.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        if (buyable) {
            // The exclamation mark sits above the node's top-right corner, sized with the zoom.
            HudRender.blit(g, EXCLAMATION, nx + size - 6f * zoom, ny - 10f * zoom, 0, 0, 6f * zoom, 15f * zoom, 97, 250, 97, 250);
        }
        RenderSystem.disableBlend();
    }

    /** Whether the node is the next level of its skill to buy. */
    private boolean nextToBuy(SkillsForms.Node node) {
        Skill s = SkillsForms.skill(stats, node);
        // A missing skill counts as level 0, so a node requiring level 1 is next to buy; with
        // level 2, only a node requiring 3 is.
        return node.required() == (s == null ? 0 : s.getLevel()) + 1;
    }

    /** The form's icon by form type or skill name, else superforms.png; cached. */
    private ResourceLocation formIcon(String formType) {
        // Cached by lowercased form type, so the resource check runs once per type. The form type
        // is tried first, then its skill name, and only icons present in the resource manager are
        // used.
        return icons.computeIfAbsent(formType.toLowerCase(Locale.ROOT), key -> {
            for (String name : new String[]{key, TransformationsHelper.getSkillNameForType(key)}) {
                ResourceLocation icon = name == null ? null
                        : ResourceLocation.m_214293_("dragonminez", "textures/gui/icons/" + name + ".png");
                if (icon != null && Minecraft.m_91087_().m_91098_().m_213713_(icon).isPresent()) return icon;
            }
            return ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/icons/superforms.png");
        });
    }

    /** Centres the camera and fits the zoom to the window and tree shape. */
    private void resetCamera() {
        // Clears the pan, then fits the zoom to the window and the widest row.
        panX = 0;
        panY = 0;
        int widest = 1;
        for (int s : lineSizes.values()) widest = Math.max(widest, s);
        zoom = FormsFit.startZoom(getUiWidth(), getUiHeight(), widest, rows());
    }

    /** The preview figure wearing the chosen form; the player's real form state is restored afterwards. */
    private void figure(GuiGraphics g, int x, int floor, int scale, int mx, int my, float partialTick) {
        // Without a player, stats or a chosen node the figure is drawn as the player currently is.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        SkillsForms.Node node = chosenNode;
        StatsData live = player == null || node == null ? null : StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (live == null) {
            renderPlayer(g, x, floor, scale, mx, my, partialTick);
            return;
        }
        FormPreview.Snapshot snapshot = null;
        com.dragonminez.common.stats.character.Character c = live.getCharacter();
        // The active form, stack form and android flag are saved so they can be put back after the
        // draw.
        String group = c.getActiveFormGroup();
        String form = c.getActiveForm();
        String stackGroup = c.getActiveStackFormGroup();
        String stackForm = c.getActiveStackForm();
        boolean android = live.getStatus().isAndroidUpgraded();
        // A matched preview option is applied through FormPreview, which hands back a snapshot for
        // restoring.
        if (preview != null && previewIndex >= 0) {
            preview.select(previewIndex);
            snapshot = preview.apply(player);
        } else {
            /* No preview option: set the form directly on the client copy for this draw. */
            c.clearActiveForm();
            c.clearActiveStackForm();
            if (node.stack()) c.setActiveStackForm(node.group(), node.data().getName());
            else c.setActiveForm(node.group(), node.data().getName());
            // Android forms are previewed on an upgraded android; the flag is set only for this
            // draw.
            if ("androidforms".equals(node.group()) && !android) live.getStatus().setAndroidUpgraded(true);
        }
        // The preview flag is set only during the draw, and the finally block clears it and
        // restores forms even if the draw fails.
        DMZSkinLayer.PREVIEW_MODE = true;
        try {
            renderPlayer(g, x, floor, scale, mx, my, partialTick);
        } finally {
            DMZSkinLayer.PREVIEW_MODE = false;
            if (snapshot != null) preview.restore(player, snapshot);
            else {
                c.clearActiveForm();
                c.clearActiveStackForm();
                c.setActiveForm(group, form);
                c.setActiveStackForm(stackGroup, stackForm);
                live.getStatus().setAndroidUpgraded(android);
            }
        }
    }

    /** Selects a node and finds its preview option: -1 for stack forms or when none matches. */
    private void choose(SkillsForms.Node node) {
        // Resets the preview index before searching, so stack nodes and unmatched forms keep −1.
        chosenNode = node;
        previewIndex = -1;
        if (node == null || node.stack() || stats == null) return;
        // The preview toolkit is created once, for the race it was first built with.
        if (preview == null) preview = new FormPreview(stats.getCharacter().getRaceName().toLowerCase(Locale.ROOT));
        // Each option is selected in turn and compared on group and form name ignoring case,
        // skipping the base option. The toolkit is left on the last option tried, so figure
        // selects previewIndex again on every draw.
        for (int i = 0; i < preview.size(); i++) {
            preview.select(i);
            FormPreview.Option o = preview.current();
            if (!o.isBase() && o.group().equalsIgnoreCase(node.group()) && o.form().equalsIgnoreCase(node.data().getName())) {
                previewIndex = i;
                return;
            }
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // While the import box is focused it receives every key except Escape, and a key it
        // handles, or that its second check accepts, is not passed on.
        if (importBox != null && importBox.m_93696_()
                && keyCode != 256 /* Escape */
                && (importBox.m_7933_(keyCode, scanCode, modifiers) || importBox.m_94204_())) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The frame's own widgets get the click first.
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        if (stats == null) return false;
        double x = toUiX(mouseX);
        double y = toUiY(mouseY);
        if (category == Category.FORMS) return clickTree(x, y, button);
        // Scrollbars take the click before any list row.
        if (listScroll.mouseClicked(x, y, button) || ScrollbarState.clicked(x, y, button, descScroll)) return true;

        // The left plate at its resting offset (partial tick 0), the same box the list scroll was
        // laid out in.
        FrameRules.Box l = shift(plates().left(), leftOffset(0));
        if (button != 0 || !listScroll.isInView(x, y)) return false;
        float top = listTop(l);
        // Rows are measured from two units above the first row in scrolled content space: y 100,
        // scroll 0, top 40 and pitch 12 give floor(62 / 12) = 5.
        int index = (int) Math.floor((y + listScroll.scroll() - (top - 2)) / listPitch(l));
        List<String> names = visibleNames();
        if (index < 0 || index >= names.size()) return false;
        selected = names.get(index);
        // A new row closes the slot picker and resets the description scroll before rebuilding.
        binding = false;
        descScroll.reset();
        rebuild();
        return true;
    }

    /** A click on a node selects it and a second click within 500 ms buys it; a click on empty tree starts a pan. */
    private boolean clickTree(double x, double y, int button) {
        // Only left clicks off the preview plate are handled.
        if (button != 0 || !overTree(x, y)) return false;
        float size = 32f * zoom;
        SkillsForms.Node clicked = null;
        for (SkillsForms.Node n : nodes) {
            float nx = nodeX(n);
            float ny = nodeY(n);
            // The first node whose 32 × zoom square contains the point wins.
            if (x >= nx && x <= nx + size && y >= ny && y <= ny + size) { clicked = n; break; }
        }
        if (clicked == null) {
            // A press on empty tree starts a pan from the current pan values.
            dragging = true;
            dragX = x;
            dragY = y;
            dragPanX = panX;
            dragPanY = panY;
            return true;
        }
        long now = System.currentTimeMillis();
        // The first click chooses the node; a second click on that same node within 500 ms sends
        // an UPGRADE for its form type at the current price, but only when it is buyable. Every
        // node click restarts the 500 ms window.
        if (clicked.equals(chosenNode) && now - lastNodeClick < 500) {
            if (SkillsForms.buyable(stats, clicked)) {
                NetworkHandler.sendToServer(new UpdateSkillC2S(UpdateSkillC2S.SkillAction.UPGRADE, clicked.formType(), SkillsForms.price(stats, clicked)));
                refresh();
            }
        } else {
            choose(clicked);
        }
        lastNodeClick = now;
        return true;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX2, double dragY2) {
        double x = toUiX(mouseX);
        double y = toUiY(mouseY);
        if (dragging && button == 0) {
            // The pan is the pan at press plus the total mouse travel, so releasing and pressing
            // again continues from wherever the tree was left.
            panX = dragPanX + (float)(x - this.dragX);
            panY = dragPanY + (float)(y - this.dragY);
            return true;
        }
        // Otherwise the list or description scrollbar gets the drag.
        if (ScrollbarState.dragged(x, y, listScroll, descScroll)) return true;
        return super.m_7979_(mouseX, mouseY, button, dragX2, dragY2);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Ending a pan consumes the release.
        if (dragging) { dragging = false; return true; }
        if (ScrollbarState.released(listScroll, descScroll)) return true;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Under that screen check, or without stats, the wheel goes to the frame.
        if (Screen.m_96639_() || stats == null) return super.m_6050_(mouseX, mouseY, delta);
        double x = toUiX(mouseX);
        double y = toUiY(mouseY);
        if (category == Category.FORMS) {
            if (overTree(x, y)) {
                // Each notch moves the zoom by 0.1 in the wheel's direction, clamped to 0.25..2;
                // three notches up from 1.0 give 1.3.
                zoom = Mth.m_14036_(zoom + (float) Math.signum(delta) * 0.1f, 0.25f, 2f);
                return true;
            }
            return super.m_6050_(mouseX, mouseY, delta);
        }
        // The list scrolls when the pointer is over it; otherwise the description scroll gets the
        // wheel.
        if (listScroll.isInView(x, y)) { listScroll.scrollWheel(delta); return true; }
        if (ScrollbarState.scrolled(x, y, delta, descScroll)) return true;
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private void setStatus(Component text, int colour) {
        // Starts a full-length status line that statusLine fades out.
        status = text;
        statusColour = colour;
        statusTimer = STATUS_TICKS;
    }

    /** Polled each tick: a new pending import text is shown as the status line, in the pending colour. */
    private void readImportAnswer() {
        Object now = read(PENDING_TEXT);
        // A null answer, or the same object already seen, is ignored, which also skips answers
        // stored before the page opened.
        if (now == null || now == seenImport) return;
        seenImport = now;
        Object colour = read(PENDING_COLOUR);
        // A colour that is missing or not an Integer falls back to white.
        setStatus((Component) now, colour instanceof Integer c ? c : 0xFFFFFF);
        /* A successful import closes the import box. */
        if (Boolean.TRUE.equals(read(PENDING_SUCCESS))) { importing = false; importText = ""; rebuild(); }
    }

    /** Looks up a static field of dm-z's skills screen; null when it is missing. */
    private static Field pending(String name) {
        try {
            // Looks up the declared field and makes it accessible so read() can fetch its static
            // value.
            Field f = SkillsMenuScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any lookup failure yields null, and read() returns null for a null field, so imports
            // simply show no status.
            return null;
        }
    }

    private static Object read(Field f) {
        try {
            // Static fields are read with a null target; any failure reads as null.
            return f == null ? null : f.get(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** A small button showing an icon from the character-buttons sheet; the danger variant draws a red panel. */
    private static final class IconButton extends SlantButton {
        /**
         * u, v, w, h are the icon's region on the 256 × 256 character-buttons sheet; the button's
         * own size is passed to the superclass.
         */
        private final int u, v, w, h;
        private final boolean danger;

        IconButton(int x, int y, int width, int height, int u, int v, int w, int h, boolean danger, Runnable press) {
            super(x, y, width, height, 2.5f, Component.m_237119_(), SlantButton.Look.ACTION, null, press);
            this.u = u;
            this.v = v;
            this.w = w;
            this.h = h;
            this.danger = danger;
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            if (danger) {
                // The danger panel is brighter, with a stronger rim, while hovered; other icons
                // use the normal button look.
                boolean hot = m_198029_();
                MenuPaint.panel(g, m_252754_(), m_252907_(), f_93618_, f_93619_, 2.5f, hot ? 0xFA5A1E24 : 0xFA3A1418, 0xFA220C0E, 0xFFFF6054, hot ? 0.75f : 0.5f);
            } else super.m_87963_(g, mouseX, mouseY, partialTick);
            // The icon is a square 3 units smaller than the button's height, centred horizontally
            // and drawn 1.5 units from the top.
            float size = f_93619_ - 3f;
            MenuPaint.icon(g, CHARACTER_BUTTONS, m_252754_() + (f_93618_ - size) / 2f, m_252907_() + 1.5f,
                    size, u, v, w, h, 256, 256);
        }
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draws nothing without stats. The floor is 56 units above the window bottom; FORMS draws
        // its own tree and figure, and other categories draw the centre model and both plates.
        if (stats == null) return;
        FrameRules.Plates p = plates();
        int floor = getUiHeight() - 50 - 6;
        int left = leftOffset(partialTick);
        int right = rightOffset(partialTick);
        if (category == Category.FORMS) {
            renderForms(g, mouseX, mouseY, partialTick, floor, left, right);
            return;
        }
        // The model shrinks when the floor is less than 135 below the top plate (after 6 units of
        // margin): a room of 90 gives 75 × 90 / 135 = 50.
        int scale = Math.round(75f * Math.min(1f, (floor - p.top().bottom() - 6) / 135f));
        renderPlayer(g, getUiWidth() / 2, floor, scale, mouseX, mouseY, partialTick);
        leftPlate(g, shift(p.left(), left), mouseX, mouseY);
        rightPlate(g, shift(p.right(), right), mouseX, mouseY);
    }

    private static boolean over(int mx, int my, float x, float y, float w, float h) {
        // Edges count as inside.
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    /**
     * Draws the list plate: title band, then the clipped, scrollable rows with each entry's name
     * and value.
     */
    private void leftPlate(GuiGraphics g, FrameRules.Box l, int mx, int my) {
        MenuPaint.plate(g, l.x(), l.y(), l.w(), l.h(), 200, true);
        String s;
        switch (category) {
            case KI -> s = "gui.dragonminez.skills.tab.kiattacks";
            case STRIKE -> s = "gui.dragonminez.skills.tab.strikeattacks";
            case EVASION -> s = "gui.dragonminez.skills.tab.evasionattacks";
            default -> s = "gui.dragonminez.skills.tab.skills";
        }
        final String title = s;
        MenuPaint.band(g, f_96547_, l.x() + l.w() / 2f, yAt(l, 6f), MenuPaint.tr(title), LIST_TITLE, l.x() + 8, l.right() - 8);

        List<String> names = visibleNames();
        float top = listTop(l);
        float pitch = listPitch(l);
        float bottom = listBottom(l);
        float hl = Math.min(11f, pitch);
        // Content height is the row count times the pitch, and the bar sits 6 units inside the
        // right edge.
        listScroll.layout(l.x() + 4, Math.round(top - 2f), l.w() - 8, Math.round(bottom - top + 2f), names.size() * pitch).barAt(l.right() - 6);
        float x0 = l.x() + 10;
        // The right margin widens from 10 to 14 when a scrollbar is shown.
        float x1 = l.right() - (listScroll.canScroll() ? 14 : 10);

        boolean inView = listScroll.isInView(mx, my);
        listScroll.beginClip(g);
        for (int i = 0; i < names.size(); i++) {
            String id = names.get(i);
            float y = top + i * pitch;
            // Rows outside the scroll view are skipped.
            if (!listScroll.isVisible(y - 2, hl)) continue;
            boolean chosen = id.equals(selected);
            // Rows are placed in unscrolled content space, so the mouse y is shifted by the scroll
            // before the hover test.
            boolean hovered = inView && over(mx, Math.round(my + listScroll.scroll()), x0 - 2, y - 2, x1 - x0 + 4, hl);
            int colour = 0xFFECECEC;
            if (chosen) {
                MenuPaint.panel(g, x0 - 3, y - 2, x1 - x0 + 6, hl, 2.5f, 0xEC2A2414, 0xEC16120A, 0xFFF5C850, 0.75f);
                colour = CHOSEN;
            } else if (hovered) {
                MenuPaint.rect(g, x0 - 2, y - 2, x1 - x0 + 4, hl, MenuPaint.withAlpha(0xFF465270, 70));
                colour = HOVER;
            }
            String value = entryValue(id);
            // The value is drawn at 0.85 scale, and its width is taken off the room left for the
            // name.
            float vw = value == null ? 0 : f_96547_.m_92852_(MenuPaint.lit(value)) * 0.85f;
            // The name's room is the row width minus the value and a 4-unit gap, divided by 0.85
            // for the draw scale.
            FormattedCharSequence name = MenuPaint.fit(f_96547_, listName(id), Math.round((x1 - x0 - vw - 4) / 0.85f));
            MenuPaint.text(g, f_96547_, name, x0, y, colour, false, 0.85f);
            if (value != null) {
                MenuPaint.text(g, f_96547_, MenuPaint.lit(value), x1 - vw, y, chosen ? colour : 0xFFCDD4E4, false, 0.85f);
            }
        }
        listScroll.endClip(g);
        listScroll.renderBar(g, mx, my);
    }

    /** The number shown at the right of a list entry: technique XP or skill level. */
    private String entryValue(String id) {
        // Technique rows show XP, and skill rows the level from OverhaulSkills; the sample and
        // unknown ids show nothing.
        if (techniques()) {
            TechniqueData t = technique(id);
            return t == null ? null : MenuPaint.number(t.getExperience());
        }
        Skill skill = SAMPLE.equals(id) ? null : stats.getSkills().getSkill(id);
        return skill == null ? null : String.valueOf(OverhaulSkills.level(stats, id, skill));
    }

    private void rightPlate(GuiGraphics g, FrameRules.Box r, int mx, int my) {
        // The description scroll is cleared every frame, and only details that draw a description
        // lay it out again.
        descScroll.clear();
        MenuPaint.plate(g, r.x(), r.y(), r.w(), r.h(), 200, true);
        MenuPaint.band(g, f_96547_, r.x() + r.w() / 2f, yAt(r, 6f), MenuPaint.tr("gui.dragonminez.character_stats.info"),
                INFO_TITLE, r.x() + 8, r.right() - 8);
        // A sample selection left over after the tutorial ends is dropped here.
        if (SAMPLE.equals(selected) && !sampleTutorialActive()) selected = null;
        if (selected == null) emptyDetail(g, r,
                techniques() ? "gui.dragonminez.tutorial.skills.techniques.list" : "gui.dragonminez.tutorial.skills.list");
        else if (SAMPLE.equals(selected)) sampleDetail(g, r, mx, my);
        else if (NEW_SKILL.equals(selected)) newSkillDetail(g, r);
        else if (techniques()) techniqueDetail(g, r, mx, my);
        else skillDetail(g, r, mx, my);
        // The status line is drawn last, over the detail.
        statusLine(g, r);
    }

    /** The hint shown when nothing is selected: a dot and a wrapped paragraph. */
    private void emptyDetail(GuiGraphics g, FrameRules.Box r, String key) {
        float y = yAt(r, 30f);
        MenuPaint.newDot(g, r.x() + 4, y + 1f);
        // Wrapped at the plate width minus 18, divided by the 0.7 draw scale, in 8-unit lines
        // without clipping.
        for (FormattedCharSequence line : MenuPaint.wrap(f_96547_, MenuPaint.tr(key), Math.round((r.w() - 18) / 0.7f))) {
            MenuPaint.text(g, f_96547_, line, r.x() + 9, y, 0xFF969EB0, false, 0.7f);
            y += 8f;
        }
    }

    /** One line, fitted to the plate and centred on it at the given scale. */
    private void centredLine(GuiGraphics g, FrameRules.Box r, Component text, float y, int colour, float scale, boolean border) {
        // Fitted to the plate width minus 16 at the given scale and centred using the scaled
        // width.
        FormattedCharSequence line = MenuPaint.fit(f_96547_, text, Math.round((r.w() - 16) / scale));
        MenuPaint.text(g, f_96547_, line, r.x() + (r.w() - f_96547_.m_92724_(line) * scale) / 2f, y, colour, border, scale);
    }

    /** The tutorial sample's detail: name, level, cost and description. */
    private void sampleDetail(GuiGraphics g, FrameRules.Box r, int mx, int my) {
        float y = yAt(r, 30f);
        centredLine(g, r, MenuPaint.tr("gui.dragonminez.tutorial.skills.sample.name").m_130940_(ChatFormatting.BOLD), y, 0xFFFFFFFF, 1f, true);
        centredLine(g, r, MenuPaint.tr("gui.dragonminez.tutorial.skills.sample.level"), y + 12f * scaleUnit(r), CHOSEN, 0.8f, false);
        centredLine(g, r, MenuPaint.tr("gui.dragonminez.tutorial.skills.sample.cost"), y + 22f * scaleUnit(r), 0xFFFFE593, 0.8f, false);
        // The sample description runs to 6 units above the plate's bottom.
        description(g, r, MenuPaint.tr("gui.dragonminez.tutorial.skills.sample.desc"), y + 36f * scaleUnit(r), r.bottom() - 6, mx, my);
    }

    /** The new-skill detail: its title, and for ki techniques the list hint above the button row. */
    private void newSkillDetail(GuiGraphics g, FrameRules.Box r) {
        float y = yAt(r, 30f);
        centredLine(g, r, MenuPaint.tr("gui.dragonminez.skills.new_skill").m_130940_(ChatFormatting.BOLD), y + 8f * scaleUnit(r), 0xFFFFFFFF, 1f, true);
        // Only ki shows the hint; the strike entry just has its title and the create button.
        if (category != Category.KI) return;
        float ty = y + 24f * scaleUnit(r);
        MenuPaint.newDot(g, r.x() + 4, ty + 1f);
        for (FormattedCharSequence line : MenuPaint.wrap(f_96547_, MenuPaint.tr("gui.dragonminez.tutorial.skills.techniques.list"), Math.round((r.w() - 18) / 0.7f))) {
            // Lines stop before they would reach the button row.
            if (ty + 8f > buttonY(r) - 2) break;
            MenuPaint.text(g, f_96547_, line, r.x() + 9, ty, 0xFF969EB0, false, 0.7f);
            ty += 8f;
        }
    }

    private void skillDetail(GuiGraphics g, FrameRules.Box r, int mx, int my) {
        Skill skill = stats.getSkills().getSkill(selected);
        boolean passive = CLASS_PASSIVE.equals(selected);
        boolean racial = selected.startsWith("racial_");
        // A missing skill is drawn only for the class passive and racial parts.
        if (skill == null && !racial && !passive) return;

        Component name;
        Component desc;
        // Passive text comes from OverhaulSkills when it supplies some, else from the class
        // translation keys.
        if (passive) {
            name = MenuPaint.lit(classPassiveTitle());
            Component overhaul = OverhaulSkills.classPassiveDescription(stats);
            desc = overhaul != null ? overhaul : MenuPaint.tr("class.dragonminez." + stats.getCharacter().getCharacterClass() + ".passive.desc");
        }
        else if (racial && OverhaulSkills.racial(stats, selected) != null) {
            /* OverhaulSkills supplies its own name and description for this racial skill. */
            Component[] own = OverhaulSkills.racial(stats, selected);
            name = MenuPaint.inFont(own[0]);
            desc = MenuPaint.inFont(own[1]);
        }
        else if (racial) {
            // An unknown racial id draws nothing.
            RacialSkillParts.Part part = RacialSkillParts.find(racialParts(), selected);
            if (part == null) return;
            name = MenuPaint.inFont(part.name());
            desc = MenuPaint.inFont(part.description());
        } else {
            name = MenuPaint.tr("skill.dragonminez." + selected);
            desc = MenuPaint.tr("skill.dragonminez." + selected + ".desc");
        }
        float y = yAt(r, 30f);
        float scale = scaleUnit(r);
        // The name is bolded, fitted and centred at full scale with a shadow border.
        centredLine(g, r, name.m_6881_().m_130940_(ChatFormatting.BOLD), y, 0xFFFFFFFF, 1f, true);
        int by = buttonY(r);
        /* The description runs to the plate's bottom, or stops above the upgrade button or refusal text when those exist. */
        float descBottom = r.bottom() - 6;
        float descTop;
        if (skill != null) {
            centredLine(g, r, MenuPaint.tr("gui.dragonminez.skills.level", skill.getLevel(), skill.getMaxLevel()), y + 12f * scale, GREY_AA, 0.8f, false);
            int cost = SkillsForms.cost(stats, selected, skill.getLevel());
            // Integer.MAX_VALUE and zero or negative costs mean the skill is not priced, so no
            // cost or points lines are drawn.
            boolean priced = cost != Integer.MAX_VALUE && cost > 0;
            if (priced) {
                centredLine(g, r, MenuPaint.lit("%d TPS".formatted(cost)), y + 22f * scale, GREY_AA, 0.8f, false);
                /* Available Training Points, coloured by whether they cover the cost. */
                float ty = y + 36f * scale;
                MenuPaint.newDot(g, r.x() + 4, ty + 1f);
                MenuPaint.text(g, f_96547_, MenuPaint.tr("gui.dragonminez.skills.creator.available_tp"), r.x() + 9, ty, 0xFF969EB0, false, 0.7f);
                double tp = stats.getResources().getTrainingPointsExact();
                Component value = MenuPaint.lit(MenuPaint.number(tp));
                // The available points are right-aligned and turn red when they fall short of the
                // cost.
                MenuPaint.text(g, f_96547_, value, r.right() - 9 - f_96547_.m_92852_(value) * 0.7f, ty, tp >= cost ? 0xFFFFCD53 : 0xFFFF5555, false, 0.7f);
            }
            // A divider at design 47; the description begins at design 52.
            MenuPaint.rect(g, r.x() + 8, y + 47f * scale, r.w() - 16, 1f, 0xFF465270);
            descTop = y + 52f * scale;
            // When the upgrade button can exist, the description stops 4 units above the button
            // row, or 3 above the refusal block when one is drawn in place of the button.
            if (!skill.isMaxLevel() && SkillsForms.priced(SkillsForms.cost(stats, selected, skill.getLevel()))) {
                Component refused = SkillsForms.refusal(stats, selected);
                descBottom = refused == null ? by - 4 : refusalBlock(g, r, refused) - 3;
            }
        } else {
            // Passive and racial entries get a coloured kind line and a description starting at
            // design 28.
            centredLine(g, r, passive ? MenuPaint.tr("class.dragonminez.passive") : MenuPaint.tr("gui.dragonminez.skills.racial"),
                    y + 12f * scale, passive ? PASSIVE : GREEN_55, 0.8f, false);
            descTop = y + 28f * scale;
        }
        description(g, r, desc, descTop, descBottom, mx, my);
    }

    /** Draws the refusal text wrapped and centred at the plate's bottom and returns its top y. */
    private float refusalBlock(GuiGraphics g, FrameRules.Box r, Component refused) {
        java.util.List<FormattedCharSequence> lines = MenuPaint.wrap(f_96547_, MenuPaint.inFont(refused),
                Math.round((r.w() - 18) / 0.7f));
        // Lines stack up from 6 units above the plate's bottom: three lines start 6 + 24 units
        // above it, and that top y is returned.
        float top = r.bottom() - 6 - lines.size() * 8;
        float y = top;
        for (FormattedCharSequence line : lines) {
            MenuPaint.text(g, f_96547_, line, r.x() + (r.w() - f_96547_.m_92724_(line) * 0.7f) / 2f, y, MASTER, false, 0.7f);
            y += 8f;
        }
        return top;
    }

    /** A wrapped, scrollable description between top and bottom. */
    private void description(GuiGraphics g, FrameRules.Box r, Component desc, float top, float bottom, int mx, int my) {
        List<FormattedCharSequence> lines = MenuPaint.wrap(f_96547_, desc, Math.round((r.w() - 22) / 0.7f));
        // The view is at least 8 units high, even when top and bottom cross.
        int height = Math.max(8, Math.round(bottom - top));
        // Content height is 8 units per wrapped line, and the bar sits 7 units inside the right
        // edge.
        descScroll.layout(r.x() + 8, Math.round(top), r.w() - 16, height, lines.size() * 8f).barAt(r.right() - 7);
        descScroll.beginClip(g);
        float y = top;
        for (FormattedCharSequence line : lines) {
            if (descScroll.isVisible(y, 8f)) {
                MenuPaint.text(g, f_96547_, line, r.x() + 9, y, DESC, false, 0.7f);
            }
            y += 8f;
        }
        descScroll.endClip(g);
        descScroll.renderBar(g, mx, my);
    }
}
