package com.nornelio.dmzsparking.client.menu;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestAvailabilityChecker;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestPrerequisites;
import com.dragonminez.common.quest.QuestReward;
import com.dragonminez.common.quest.QuestTextFormatter;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.quest.objectives.TalkToObjective;
import com.dragonminez.common.quest.rewards.GenericItemReward;
import com.dragonminez.common.quest.rewards.ItemReward;
import com.dragonminez.common.quest.rewards.TPSReward;
import com.dragonminez.common.quest.rewards.TransformationReward;
import com.dragonminez.common.stats.StatsData;
import com.nornelio.dmzsparking.client.StackFormGroups;
import com.nornelio.dmzsparking.client.StackFormNames;
import com.nornelio.dmzsparking.menu.BoardLayout;
import com.nornelio.dmzsparking.menu.SideQuestRules;
import com.nornelio.dmzsparking.story.FutureScenes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Layout machinery behind the quest board.
 *
 * <p>{@link Sheet} is the paper a scroll reads on: lines recorded once at a fixed width and drawn
 * as data, so a page lays out the same whatever its scroll offset. {@link Line} is one recorded
 * line and {@link Body} the parts a page divides into. The static methods build these and draw them.
 */
final class QuestBoard {

    /** The glyph a {@link Line} opens with. */
    enum Marker { NONE, OPEN, DONE, SCOUTER, REWARD, COMPASS }

    /** One recorded line: already wrapped, indented and coloured as it will be drawn. */
    record Line(FormattedCharSequence text, float indent, int colour, boolean border,
                Marker marker, FormattedCharSequence right, int rightColour, float height,
                ItemStack icon, double angle) {}

    /**
     * Lines split into beside-the-figure rows and the two columns that follow them.
     *
     * @param figure       whether a figure stands beside {@link #beside}
     */
    record Body(List<Line> beside, List<Line> left, List<Line> right, boolean figure) {
        /**
         * A shared body with nothing in it and no figure.
         */
        static final Body EMPTY = new Body(List.of(), List.of(), List.of(), false);
    }

    /**
     * Only static helpers and nested types; never instantiated.
     */
    private QuestBoard() {}

    /**
     * The paper a page is written on, at a width the {@link Line}s it records already fit.
     *
     * <p>Every line recorded is drawn later by {@link #lines}.
     */
    static final class Sheet {
        private final Font font;
        private final int width;
        private final List<Line> lines = new ArrayList<>();

        /** @param width the space the text may use, in unscaled pixels */
        Sheet(Font font, float width) {
            this.font = font;
            // Recorded lines are drawn scaled by SHEET_TEXT, so the wrap width is the screen width
            // divided back up: 150 screen pixels gives 200 units. The floor of 40 keeps every wrap
            // width positive after the 10 to 20 units the markers and indents take away.
            this.width = Math.max(40, (int) (width / SHEET_TEXT));
        }

        /** A sheet wide as {@code like}, for routing a block through a second one. */
        private Sheet(Sheet like) {
            this.font = like.font;
            this.width = like.width;
        }

        /** @return the width the sheet wraps to, in lines that will be drawn at the sheet scale */
        int width() {
            return width;
        }

        /** A section heading, left where the sheet keeps its left edge. */
        void label(String key) {
            label(MenuPaint.tr(key));
        }

        /** A section heading, left where the sheet keeps its left edge. */
        void label(Component text) {
            lines.add(new Line(text.m_7532_(), 0.0F, 0xFF969EB0, false,
                    Marker.NONE, null, 0, 10.0F, null, 0.0));
        }

        /** A breath of space, skipped when the section it would follow is empty. */
        void gap() {
            // The gap is skipped only when the sheet has recorded nothing at all, so a sheet never
            // opens with blank space.
            if (!lines.isEmpty()) {
                lines.add(new Line(null, 0.0F, 0, false, Marker.NONE, null, 0, 5.0F, null, 0.0));
            }
        }

        /**
         * Wrapped body text.
         *
         * @param shadow whether the text draws its outline
         */
        void para(Component text, float indent, int color, boolean shadow, float height) {
            for (FormattedCharSequence line : MenuPaint.wrap(
                    font, text, (int) (width - indent))) {
                lines.add(new Line(line, indent, color, shadow, Marker.NONE, null, 0,
                        height, null, 0.0));
            }
        }

        /**
         * One objective, marked open or done on its first line, with its count at the right edge.
         *
         * @param progress right-aligned progress, or {@code null} when the task is not counted
         */
        void objective(Component text, boolean done, Component progress) {
            FormattedCharSequence right = progress == null
                    ? null : MenuPaint.inFont(progress).m_7532_();
            // The wrap width takes off 10 for the marker and, when there is a counter, its width
            // plus a 4-unit gap. For example, width 200 and a counter 15 wide leave 200 - 10 - 19
            // = 171.
            int wrap = width - 10 - (right == null
                    ? 0 : font.m_92724_(right) + 4);
            List<FormattedCharSequence> wrapped = MenuPaint.wrap(font, text, wrap);
            for (int i = 0; i < wrapped.size(); i++) {
                // Only the first wrapped line carries the marker and the counter. Later lines keep
                // the 10-unit indent so the text stays aligned.
                boolean first = i == 0;
                lines.add(new Line(wrapped.get(i), 10.0F, 0xFFECECEC, true,
                        first ? done ? Marker.DONE : Marker.OPEN : Marker.NONE,
                        first ? right : null, 0xFF6EE8FF, 10.0F, null, 0.0));
            }
        }

        /** A condition that holds, ticked on its first line. */
        void check(Component text, float indent) {
            List<FormattedCharSequence> wrapped =
                    MenuPaint.wrap(font, text, (int) (width - indent - 10.0F));
            for (int i = 0; i < wrapped.size(); i++) {
                lines.add(new Line(wrapped.get(i), indent + 10.0F, 0xFFCDD4E4, false,
                        i == 0 ? Marker.DONE : Marker.NONE, null, 0, 9.0F, null, 0.0));
            }
        }

        /**
         * A paragraph with a marker drawn to the left of its first line; every line keeps the
         * indent the marker takes.
         *
         * @param icon the thing the line is of, or {@code null} for the generic icon
         */
        void pictured(Marker marker, Component text, int color, boolean shadow, ItemStack icon) {
            // 13 units leave room for the 10-unit icon, which line() draws 12.5 units left of the
            // text.
            List<FormattedCharSequence> wrapped = MenuPaint.wrap(font, text, width - 13);
            for (int i = 0; i < wrapped.size(); i++) {
                lines.add(new Line(wrapped.get(i), 13.0F, color,
                        shadow, i == 0 ? marker : Marker.NONE, null, 0, 10.0F,
                        icon, 0.0));
            }
        }

        /** A compass reading on one fitted line, with the needle at the right edge. */
        void compass(Component text, int color, double angle) {
            // 20 units are kept clear for the compass needle, which is drawn 8 units in from the
            // right edge.
            FormattedCharSequence fitted = MenuPaint.fit(font, text, width - 20);
            lines.add(new Line(fitted, 0.0F, color, true,
                    Marker.COMPASS, null, 0, 12.0F, null, angle));
        }

        /** @return an immutable copy, so the parts a page is built from cannot change under it */
        List<Line> lines() {
            // The copy means later recording cannot change a body already built.
            return List.copyOf(lines);
        }
    }

    /** Height the lines take on screen, at the sheet scale. */
    static float heightOf(List<Line> lines) {
        float height = 0;
        for (Line line : lines) {
            height += line.height();
        }
        // Line heights are recorded in page units and shrink by the sheet scale. A label, two
        // objectives and a gap sum to 35, which takes 26.25 on screen.
        return height * SHEET_TEXT;
    }

    /** Width a block wraps to: the top block narrows only when a figure sits beside it. */
    static float besideWidth(BoardLayout.Layout geo, boolean art) {
        return geo.wide() && art ? geo.beside().w() : geo.single().w();
    }

    /** Width a column wraps to: the narrow board reads as one column, the wide as two. */
    static float columnWidth(BoardLayout.Layout geo) {
        return geo.wide() ? geo.left().w() : geo.single().w();
    }

    /** Height a body drawn at this layout will occupy, for the scroll range. */
    static float bodyHeight(Body body, BoardLayout.Layout geo) {
        if (!geo.wide()) {
            return heightOf(body.beside()) + heightOf(body.left()) + heightOf(body.right());
        }
        // 84 is the figure's minimum height. It must match the 84 that body() reserves, or the
        // scroll range and the drawn page disagree.
        float figure = body.figure() ? 84.0F : 0.0F;
        float top = Math.max(figure, heightOf(body.beside()));
        float bottom = Math.max(heightOf(body.left()), heightOf(body.right()));
        // The divider is counted only when there is both a top block and a column below it. This
        // mirrors the rule body() draws, so both sides must change together.
        return top + (top > 0 && bottom > 0 ? DIVIDER : 0.0F) + bottom;
    }

    // ============================ Building ============================

    static void objectives(Sheet sheet, Quest quest, String key, PlayerQuestData pq, boolean completed) {
        List<QuestObjective> objectives = quest.getObjectives();
        if (objectives == null || objectives.isEmpty()) return;

        sheet.label(objectives.size() == 1
                ? "gui.dmzsparking.menu.side.objective" : "gui.dmzsparking.menu.side.objectives");
        for (int i = 0; i < objectives.size(); i++) {
            QuestObjective objective = objectives.get(i);
            int progress = pq.getObjectiveProgress(key, i);
            int required = quest.getObjectiveRequired(pq, key, i);
            // A required count of 0 never marks an objective done by progress alone; only a
            // completed quest does.
            boolean done = completed || (required > 0 && progress >= required);
            Component counter = SideQuestRules.counted(objective.getType().name())
                    ? MenuPaint.lit((completed ? required : progress) + "/" + required) : null;
            sheet.objective(MenuPaint.inFont(QuestTextFormatter.describeObjective(objective)), done, counter);
        }
        sheet.gap();
    }

    /**
     * Conditions a player must meet, ticked off the way the objectives tick off.
     *
     * @param failure what is wrong, already phrased for the page, or {@code null}
     * @param restrictParty whether to add the note that every party member must meet them
     */
    static void required(Sheet sheet, Quest quest, String key, StatsData stats, Player player,
                         Component failure, boolean cleared, boolean started, boolean restrictParty) {
        // A scratch sheet of the same width collects the conditions, so the heading is written
        // only when something lands under it. Its list starts empty and is separate from the
        // parent's.
        Sheet drawn = new Sheet(sheet);
        if (failure != null) drawn.para(MenuPaint.inFont(failure), 0, 0xFFFF6054, true, 10.0F);
        QuestTextFormatter.RequirementContext context =
                new QuestTextFormatter.RequirementContext(stats, player, key);
        // Prerequisites show as ticked once the quest is cleared, start requirements once it has
        // started.
        conditions(drawn, quest.getPrerequisites(), context, 0, cleared);
        conditions(drawn, quest.getStartRequirements(), context, 0, started);
        if (restrictParty) {
            drawn.para(MenuPaint.tr("gui.dragonminez.party.start_requirements_all"),
                    0, 0xFF969EB0, false, 9f);
        }
        // When nothing was collected, the section leaves no label and no gap.
        if (drawn.lines.isEmpty()) return;
        sheet.label("gui.dmzsparking.menu.episodes.section.required");
        // These lines join the parent sheet directly, after its label.
        sheet.lines.addAll(drawn.lines);
        sheet.gap();
    }

    /**
     * Walks a prerequisite group: a nested or "any" group reads as "All of:" or "Any of:" first,
     * with its conditions indented beneath.
     */
    private static void conditions(
            Sheet sheet, QuestPrerequisites group, QuestTextFormatter.RequirementContext context,
            int depth, boolean ticked
    ) {
        if (group == null || group.conditions() == null || group.conditions().isEmpty()) return;
        // Any operator other than OR, including none, reads as "all".
        boolean all = group.operator() != QuestPrerequisites.Operator.OR;
        // A top-level "all" group lists its conditions flat with no heading. A nested or "any"
        // group gets a heading, and its conditions are indented a further 6 units per level.
        if (depth > 0 || !all) {
            sheet.para(MenuPaint.tr(all
                            ? "gui.dragonminez.quests.requirements_all"
                            : "gui.dragonminez.quests.requirements_any"),
                    depth * 6f, 0xFFCDD4E4, false, 9f);
            depth++;
        }
        for (QuestPrerequisites.Condition condition : group.conditions()) {
            if (condition == null) continue;
            if (condition.isNestedGroup()) {
                // A nested group is ticked only when its parent is ticked and is an "all" group.
                // Inside an "any" group, which conditions hold is not known one by one, so they
                // are listed with dashes.
                conditions(sheet, condition.getNested(), context, depth, ticked && all);
                continue;
            }
            if (condition.getType() == null) continue;
            Component text = MenuPaint.inFont(FutureScenes.pageCondition(condition, context));
            if (ticked && all) sheet.check(text, depth * 6f);
            else sheet.para(MenuPaint.lit("- ").m_7220_(text), depth * 6f, 0xFFCDD4E4, false, 9f);
        }
    }

    /** Why the quest cannot start, from the first check that fails. */
    static Component blocker(Quest quest, String key, StatsData stats, Player player, boolean locked) {
        Component availability = QuestAvailabilityChecker.describeAvailabilityFailure(quest, stats);
        if (availability != null) return availability;
        Component future = FutureScenes.pageBlocker(key, player);
        if (future != null) return future;
        Component start = QuestAvailabilityChecker.describeStartRequirementFailure(quest, key, player, stats);
        if (start != null) return start;
        return Component.m_237115_(locked
                ? "message.dragonminez.quest.start.locked" : "message.dragonminez.quest.start.unavailable");
    }

    static final float ROW_TEXT = 0.8f;
    /**
     * SHEET_TEXT is the scale every recorded line is drawn at. Sheet widths, heightOf and lines()
     * all depend on it, so changing it reflows and re-measures together.
     */
    static final float SHEET_TEXT = 0.75f;
    static final float TAG_TEXT = 0.65f;
    static final float ROW_H = 14f;
    static final float ROW_PITCH = 16f;
    static final float HEAD_H = 10f;
    static final float HEAD_PITCH = 12f;
    static final float NOTE_H = 8f;
    static final float DIVIDER = 9f;

    static final int LOCKED_REWARD = 0xFF777777;
    private static final int ROW_TOP = 0xE11A2036;
    private static final int ROW_BOTTOM = 0xE1101424;
    private static final int ROW_HOT_TOP = 0xF02A3252;
    private static final int ROW_HOT_BOTTOM = 0xF0141A2E;
    private static final int BAND_TOP = 0xFFC86414;
    private static final int BAND_BOTTOM = 0xFF6E2D08;
    private static final int TAG_TOP = 0xFF141828;
    private static final int TAG_BOTTOM = 0xFF0C0E1A;
    private static final int TRACK_GROOVE = 0x66303852;
    private static final int UNKNOWN_EDGE = 0xFF786EA0;
    private static final int UNKNOWN_TEXT = 0xFFC8BEFF;
    /**
     * MIN_TEXT is the smallest scale fitted() shrinks to, and the scale at which row() decides
     * whether the tag still fits.
     */
    static final float MIN_TEXT = 0.7f;

    // =========================== Rewards ===========================

    static void rewards(Sheet sheet, Quest quest, StatsData stats) {
        Sheet drawn = new Sheet(sheet);
        Difficulty selected = stats.getPlayerQuestData().getDifficulty();
        // For locking, an unset difficulty counts as NORMAL.
        Difficulty current = selected != null ? selected : Difficulty.NORMAL;
        boolean tiered = QuestTextFormatter.hasRewardTiers(quest.getRewards());
        for (QuestTextFormatter.RewardGroup group :
                QuestTextFormatter.groupRewardsByDifficulty(quest.getRewards(), true)) {
            // Empty groups are skipped so they get no difficulty heading.
            if (group.rewards().isEmpty()) continue;
            // A difficulty heading appears only when the quest's rewards differ by tier.
            if (tiered) {
                boolean locked = !group.difficulties().contains(current);
                drawn.para(MenuPaint.inFont(
                                QuestTextFormatter.describeRewardDifficulties(group.difficulties())),
                        0f, QuestTextFormatter.rewardDifficultyColor(group.difficulties(), locked),
                        false, 9f);
            }
            for (QuestReward reward : group.rewards()) {
                // Locked rewards are grey with no outline; unlocked ones are gold and outlined.
                boolean locked = !reward.isUnlockedFor(current);
                drawn.pictured(Marker.REWARD, MenuPaint.inFont(rewardText(reward, stats)),
                        locked ? LOCKED_REWARD : 0xFFF5C850, !locked, rewardIcon(reward));
            }
        }
        if (drawn.lines.isEmpty()) return;
        sheet.label("gui.dmzsparking.menu.episodes.section.reward");
        sheet.lines.addAll(drawn.lines);
        sheet.gap();
    }

    /** What the player will gain, with amounts scaled by the chosen difficulty. */
    static Component rewardText(QuestReward reward, StatsData stats) {
        Difficulty difficulty = stats.getPlayerQuestData().getDifficulty();
        // With no difficulty chosen, amounts are shown unscaled, at multiplier 1.0.
        double multiplier = difficulty != null ? OverhaulQuests.reward(difficulty) : 1.0D;
        Component line;
        if (reward instanceof TransformationReward t) {
            String group = t.getFormGroup();
            String form = t.getFormName();
            // A stack form's key depends only on its group and form; any other form's key also
            // includes the player's race name.
            if (isStackFormGroup(group)) {
                line = Component.m_237115_("race.dragonminez.stack.group." + group)
                        .m_130946_(": ").m_7220_(Component.m_237115_(
                                "race.dragonminez.stack.form." + group + "." + form));
            } else {
                String race = stats.getCharacter().getRaceName();
                line = Component.m_237115_("race.dragonminez." + race + ".form." + group + "." + form);
            }
        } else if (reward instanceof TPSReward tps) {
            line = Component.m_237110_("gui.dmzsparking.menu.side.reward_tp",
                    MenuPaint.number(tps.scaledAmount(multiplier)));
        } else {
            line = reward.getDescription(multiplier);
        }
        return StackFormNames.dedupe(line, StackFormGroups.names());
    }

    /** An item to show against a reward line, or {@code null} for the generic icon. */
    static ItemStack rewardIcon(QuestReward reward) {
        try {
            return switch (reward.getType()) {
                case ITEM -> {
                    if (!(reward instanceof ItemReward item)) yield null;
                    ResourceLocation id = ResourceLocation.m_135820_(item.getItemId());
                    Item found = id == null ? null : BuiltInRegistries.f_257033_.m_7745_(id);
                    // A missing item or air gives null. The count is raised to at least 1 because
                    // an empty stack would draw as the generic icon.
                    yield found != null && found != Items.f_41852_
                            ? new ItemStack(found, Math.max(1, item.getCount())) : null;
                }
                case GENERIC_ITEM -> reward instanceof GenericItemReward generic
                        && generic.getItemReward() != null ? generic.getItemReward().getItemStack() : null;
                case TPS -> new ItemStack(MainItems.RED_CAPSULE.get());
                case SKILL -> new ItemStack(MainItems.GETE_BLUE_CAPSULE.get());
                case COMMAND -> new ItemStack(Items.f_42116_);
                case KI_TECHNIQUE -> new ItemStack(MainItems.MERUS_LASER.get());
                case TRANSFORMATION -> new ItemStack(MainItems.MIGHT_TREE_FRUIT.get());
                default -> null;
            };
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    private static boolean isStackFormGroup(String formGroup) {
        if (formGroup == null || formGroup.isEmpty()) return false;
        FormConfig group = ConfigManager.getStackFormGroup(formGroup);
        if (group == null || group.getFormType() == null) return false;
        // A group counts as a stack group only when its form type, lower-cased, is listed among
        // the stack skills.
        return ConfigManager.getSkillsConfig().getStackSkills()
                .contains(group.getFormType().toLowerCase(Locale.ROOT));
    }

    /** Drawn for a reward that has no item of its own. */
    private static final ResourceLocation REWARD_GENERIC = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "textures/gui/quest/reward_generic.png");

    // ============ Queries ============

    /** Whether any of the quest's objectives is a kill. */
    static boolean fights(Quest quest) {
        for (QuestObjective objective : quest.getObjectives()) {
            if (objective instanceof KillObjective) return true;
        }
        return false;
    }

    /** The NPC the next unfinished talk objective points at, or the first named at all. */
    static ResourceLocation partner(Quest quest, PlayerQuestData pq, String questId) {
        List<QuestObjective> objectives = quest.getObjectives();
        String target = null;
        // This returns the NPC of the first talk objective still short of its count. Without quest
        // data, or once all are met, it falls back to the first talk NPC named.
        for (int i = 0; i < objectives.size(); i++) {
            if (!(objectives.get(i) instanceof TalkToObjective talk)) continue;
            if (target == null) target = talk.getNpcId();
            if (pq != null && pq.getObjectiveProgress(questId, i)
                    < quest.getObjectiveRequired(pq, questId, i)) {
                return partnerType(talk.getNpcId());
            }
        }
        return target == null ? null : partnerType(target);
    }

    /** The master entity type registered for an NPC id, or {@code null} when there is none. */
    static ResourceLocation partnerType(String npc) {
        if (npc == null || npc.isBlank()) return null;
        // The id is lower-cased with the root locale so the lookup does not depend on the system
        // language.
        ResourceLocation master = ResourceLocation.fromNamespaceAndPath(
                "dragonminez", "master_" + npc.toLowerCase(Locale.ROOT));
        // When no such entity type is registered the result is null.
        return ForgeRegistries.ENTITY_TYPES.containsKey(master) ? master : null;
    }

    /**
     * Draws one row: a panel, a numbered seal, and the title fitted beside whatever tag fits with it.
     *
     * <p>The tag is dropped before the title would have to shrink below {@link #MIN_TEXT}.
     */
    static void row(GuiGraphics graphics, Font font, float x, float y, float w,
                    boolean done, Component number, Component title, Component tag, int tagColor,
                    boolean chosen, boolean current, boolean hot) {
        // The panel style follows a fixed priority: chosen, then hovered, then current.
        if (chosen) {
            MenuPaint.panel(graphics, x, y, w, ROW_H, 4, 0xFFF68E2C, 0xFFBE5010,
                    0xFFF5C850, 0.75f);
        } else if (hot) {
            MenuPaint.panel(graphics, x, y, w, ROW_H, 4, ROW_HOT_TOP, ROW_HOT_BOTTOM,
                    0xFFF5C850, 0.5f);
        } else {
            MenuPaint.panel(graphics, x, y, w, ROW_H, 4, ROW_TOP, ROW_BOTTOM,
                    current ? 0xFFEE781E : 0xFF465270, current ? 0.75f : 0.5f);
        }

        if (done) {
            MenuPaint.panel(graphics, x + 3, y + 2, 13, 10, 3,
                    TAG_TOP, TAG_BOTTOM, 0xFF3C783C, 0.5f);
            tick(graphics, x + 9.5f, y + 7.0f, 6.0f, 0xFF76DE5C);
        } else {
            // On a chosen row's orange panel the seal turns dark so it stays visible.
            if (chosen) MenuPaint.slant(graphics, x + 3, y + 2, 13, 10, 3, 0xEB281406, 0xEB140A02);
            else MenuPaint.slant(graphics, x + 3, y + 2, 13, 10, 3, 0xFFF68E2C, 0xFFBE5010);
            // The number is centred at x + 9.5, the middle of the seal that spans x + 3 to x + 16.
            MenuPaint.text(graphics, font, number,
                    x + 9.5f - font.m_92852_(number) * TAG_TEXT / 2, y + 4.5f,
                    0xFFECECEC, true, TAG_TEXT);
        }

        float textX = x + 20;
        float textRight = x + w - 5;
        if (tag != null && !tag.getString().isEmpty()) {
            float width = tagWidth(font, tag);
            // The tag is kept only if the title still fits at MIN_TEXT in what is left. For
            // example, w 150 and a tag 30 wide leave 145 - 30 - 4 - 20 = 91. A title 120 wide
            // needs 84 at 0.7, so the tag stays.
            if (font.m_92852_(title) * MIN_TEXT <= textRight - width - 4 - textX) {
                tag(graphics, font, tag, tagColor, textRight - width, y + 2.5f);
                textRight -= width + 4;
            }
        }
        int titleColor = !chosen && !current ? 0xFFCDD4E4 : 0xFFECECEC;
        fitted(graphics, font, title, textX, y + 3.8f + 0.5f,
                textRight - textX, titleColor, true, ROW_TEXT);
    }

    /**
     * A line of text squeezed into the room it is given.
     *
     * @param scale the size to draw at when it all fits, the ceiling otherwise
     */
    static void fitted(GuiGraphics graphics, Font font, Component text, float x, float y,
                       float room, int color, boolean shadow, float scale) {
        // With under 4 pixels of room nothing is drawn.
        if (room < 4) return;
        // The text uses the given scale when it fits. Otherwise it shrinks, but never below
        // min(scale, MIN_TEXT). For example, scale 0.8, room 60 and text 100 wide give 0.6, which
        // is raised to 0.7. The text is then cut to 60 / 0.7 = 85 units.
        float resolved = Math.max(Math.min(scale, MIN_TEXT),
                Math.min(scale, room / Math.max(1, font.m_92852_(text))));
        // The y offset moves shrunken text down by (scale - resolved) * 4 so it stays centred
        // where full-size text would sit: 0.8 down to 0.7 moves it 0.4.
        MenuPaint.text(graphics, font, MenuPaint.fit(font, text, (int) (room / resolved)),
                x, y + (scale - resolved) * 4f, color, shadow, resolved);
    }

    /** Draws one folder heading: an arrow for the folder, the name, and a tick when it is cleared. */
    static void head(GuiGraphics graphics, Font font, float x, float y, float w, Component name,
                     boolean open, boolean done, boolean current) {
        int color = open ? 0xFFF5C850 : current ? 0xFFECECEC : 0xFF969EB0;
        float mx = x + 3, my = y + HEAD_H / 2;
        // An open folder's arrow points down, a closed one's right. Each is a triangle drawn as a
        // quad with a repeated corner.
        if (open) MenuPaint.quad(graphics, mx - 2.5f, my - 1.25f, mx + 2.5f, my - 1.25f,
                mx, my + 1.75f, mx, my + 1.75f, color, color, color, color);
        else MenuPaint.quad(graphics, mx - 1.25f, my - 2.5f, mx + 1.75f, my, mx + 1.75f, my,
                mx - 1.25f, my + 2.5f, color, color, color, color);
        // The name's room leaves 9 units for the arrow and, when cleared, 11 for the tick.
        float room = w - 9 - (done ? 11 : 0);
        fitted(graphics, font, name, x + 9, y + 1.8f, room, color, false, ROW_TEXT);
        // The tick follows the name's drawn width, capped by the room, so it sits right after a
        // shortened name.
        if (done) tick(graphics, x + 9 + Math.min(room, font.m_92852_(name) * ROW_TEXT) + 6, my, 6f, 0xFF76DE5C);
    }

    /** A row whose entry is not known, drawn as a question mark. */
    static void unknown(GuiGraphics graphics, Font font, float x, float y, float w) {
        MenuPaint.panel(graphics, x, y, w, ROW_H, 4, 0xE60E101E, 0xE60A0C16, UNKNOWN_EDGE, 0.5f);
        MenuPaint.text(graphics, font, MenuPaint.lit("?"), x + 8, y + 3.8f + 0.5f,
                UNKNOWN_TEXT, true, ROW_TEXT);
    }

    /** Prints a quest's title centred across the room it is given, scaled to fit. */
    static void middleTitle(GuiGraphics graphics, Font font, Component title,
                            float cx, float y, float room) {
        // The title scale is held between 0.8 and 1.25. Below 0.8 the title is cut rather than
        // shrunk further.
        float scale = Math.max(0.8f, Math.min(1.25f,
                room / Math.max(1, font.m_92852_(title))));
        FormattedCharSequence line = MenuPaint.fit(font, title, (int) (room / scale));
        MenuPaint.text(graphics, font, line, cx - font.m_92724_(line) * scale / 2,
                y + (1.25f - scale) * 4f, 0xFFF5C850, true, scale);
    }

    /**
     * The page's panel: a dark field with a coloured band across its top carrying the title and tag.
     *
     * @param dx   how far the view has slid
     * @param tag  the tag beside the title, or {@code null} for none
     */
    static void panel(GuiGraphics graphics, Font font, BoardLayout.Layout geo, float dx, Component name,
                      Component tag, int tagColor) {
        BoardLayout.Box p = geo.panel();
        float panelX = p.x() + dx;
        MenuPaint.panel(graphics, panelX, p.y(), p.w(), p.h(), 0,
                MenuPaint.withAlpha(0xFF181E34, 238),
                MenuPaint.withAlpha(0xFF0C0F1C, 238),
                0xFF465270, 0.5f);
        MenuPaint.slant(graphics, panelX + 0.5f, p.y() + 0.5f, p.w() - 1, 22,
                0, BAND_TOP, BAND_BOTTOM);
        MenuPaint.slant(graphics, panelX + 0.5f, p.y() + 22, p.w() - 1.25f, 0.75f,
                0, 0xFFF5C850, 0xFFF5C850);

        float right = panelX + p.w() - 8;
        if (tag != null && !tag.getString().isEmpty()) {
            // The panel tag's room is its full-scale text width plus 10.
            float tagRoom = font.m_92852_(tag) + 10;
            tag(graphics, font, tag, tagColor, right - tagRoom, p.y() + 4.5f);
            right -= tagRoom + 6;
        }
        if (name != null) {
            // Upper-cased with the root locale so the title does not change with the system
            // language.
            String label = name.getString().toUpperCase(Locale.ROOT);
            MenuPaint.text(graphics, font, MenuPaint.fit(font,
                            MenuPaint.lit(label), (int) (right - panelX - 7)),
                    panelX + 7, p.y() + 7, 0xFFECECEC, true);
        }
    }

    /**
     * A plate with the title centred on a rule across its top and the tag at its right.
     *
     * @param dx    how far the view has slid
     * @param ink   the tag beside the title, or {@code null} for none
     */
    static void sheetPlate(GuiGraphics graphics, Font font, BoardLayout.Layout geo, float dx, Component name,
                           Component ink, int inkColor) {
        BoardLayout.Box p = geo.panel();
        float panelX = p.x() + dx;
        float breatheX = 8f;

        MenuPaint.plate(graphics, panelX, p.y(), p.w(), p.h(), 200, true);

        float left = panelX + breatheX, right = panelX + p.w() - breatheX;
        if (ink != null && !ink.getString().isEmpty()) {
            float inkW = tagWidth(font, ink);
            tag(graphics, font, ink, inkColor, right - inkW, p.y() + 8.5f);
            right -= inkW + 3;
        }
        if (name != null) {
            band(graphics, font, MenuPaint.lit(name.getString().toUpperCase(Locale.ROOT)),
                    p.y() + 6, left, right);
        }
    }

    /** Centres the section label on a rule with breaks where it falls. */
    static void band(GuiGraphics graphics, Font font, Component name, float y, float left, float right) {
        float width = right - left;
        // The label scale is held between 0.7 and 1.0, with 12 units of padding, 6 per side,
        // inside its panel.
        float scale = Math.max(0.7f, Math.min(1.0f, (width - 12f) / Math.max(1, font.m_92852_(name))));
        FormattedCharSequence line = MenuPaint.fit(font, name, (int) ((width - 12f) / scale));
        float labelWidth = font.m_92724_(line) * scale + 12f;
        float cy = y + 7f;
        float centre = (left + right) / 2f;

        // The two halves of the rule stop 2 units short of the label panel on each side.
        MenuPaint.rect(graphics, left, cy, centre - labelWidth / 2f - left - 2f, 1, 0xFF465270);
        MenuPaint.rect(graphics, centre + labelWidth / 2f + 2f, cy,
                right - (centre + labelWidth / 2f + 2f), 1, 0xFF465270);
        MenuPaint.panel(graphics, centre - labelWidth / 2f, y, labelWidth, 14, 3,
                MenuPaint.withAlpha(0xFF181E34, 240),
                MenuPaint.withAlpha(0xFF0C0F1C, 240),
                0xFFB2B0D0, 0.75f);
        MenuPaint.text(graphics, font, line, centre - font.m_92724_(line) * scale / 2,
                cy - 4 * scale, 0xFFF5C850, true, scale);
    }

    /** Draws a standing figure with a soft shadow, its name above it and an optional caption. */
    static void stage(GuiGraphics graphics, Font font, StageFigure figure, float cx, float footY,
                      int width, int height, Component caption) {
        if (figure == null || !figure.present() || width < 20 || height < 30) return;

        // Stacked translucent bands for the shadow under the feet.
        for (int i = 0; i < 4; i++) {
            // The four bands have radii 24, 19, 14 and 9. Their translucent layers overlap, so the
            // shadow darkens toward the centre.
            float r = 24 - i * 5;
            MenuPaint.slant(graphics, cx - r, footY - 1.5f + i * 0.4f, r * 2, 3 - i * 0.5f,
                    0, 0x18000000, 0x18000000);
        }

        float nameY = footY - height;
        Component caught = MenuPaint.lit(figure.name().getString());
        // The name is drawn at 1.2, so stepping back 0.6 of its width centres it; the caption at
        // 0.7 steps back 0.35.
        MenuPaint.text(graphics, font, caught, cx - font.m_92852_(caught) * 0.6f, nameY,
                0xFFF5C850, true, 1.2f);
        if (caption != null) {
            MenuPaint.text(graphics, font, caption, cx - font.m_92852_(caption) * 0.35f, nameY + 13,
                    0xFF969EB0, false, 0.7f);
        }

        // The figure gives up 16 units to its name, or 26 when a caption follows.
        figure.render(graphics, cx, footY, width, height - (caption != null ? 26 : 16));
    }

    /**
     * A small tag on the row: a sort, a standing, a number, a kind.
     *
     * @return the x it ends at, so two tags can sit side by side
     */
    static float tag(GuiGraphics graphics, Font font, Component text, int color, float x, float y) {
        float tagW = tagWidth(font, text);
        MenuPaint.panel(graphics, x, y, tagW, 9, 2, TAG_TOP, TAG_BOTTOM, color, 0.5f);
        MenuPaint.text(graphics, font, text, x + 4, y + 1.5f, color, false, TAG_TEXT);
        // The end x lets a second tag start where this one stops.
        return x + tagW;
    }

    static float tagWidth(Font font, Component text) {
        return font.m_92852_(text) * TAG_TEXT + 8;
    }

    /**
     * Prints the body, skipping lines scrolled above the page and those below it.
     *
     * <p>On the wide board the top block sits beside the figure, and the two columns follow
     * under one scroll.
     */
    static void body(GuiGraphics graphics, Font font, Body body, BoardLayout.Layout geo,
                     float dx, float scroll, float top, float bottom,
                     StageFigure figure, Component caption) {
        // 2 units of padding at the top, shifted up by the scroll.
        float y = top + 2 - scroll;
        // The narrow board stacks beside, left and right in one column, in the same order
        // bodyHeight sums them.
        if (!geo.wide()) {
            float x = geo.single().x() + dx, w = geo.single().w();
            y = lines(graphics, font, body.beside(), x, y, w, top, bottom);
            y = lines(graphics, font, body.left(), x, y, w, top, bottom);
            lines(graphics, font, body.right(), x, y, w, top, bottom);
            return;
        }

        float rowTop = y;
        // Without a figure the top block takes the full single width; besideWidth must wrap it to
        // the same width.
        float textX = (body.figure() ? geo.beside().x() : geo.single().x()) + dx;
        float textW = body.figure() ? geo.beside().w() : geo.single().w();
        float after = lines(graphics, font, body.beside(), textX, y, textW, top, bottom);
        // The top block is at least 84 tall beside a figure, the same figure bodyHeight reserves
        // for the scroll range.
        float height = Math.max(body.figure() ? 84.0F : 0, after - rowTop);

        // The figure's space is reserved from body.figure alone, but the figure itself is drawn
        // only when one is present.
        if (body.figure() && figure != null && figure.present()) {
            BoardLayout.Box stage = geo.figure();
            figure(graphics, font, figure, stage.x() + dx, rowTop, stage.w(), stage.h(),
                    caption, top, bottom);
        }

        y = rowTop + height;
        // A rule between the top block and the columns, only when there are columns below it.
        boolean followed = !body.left().isEmpty() || !body.right().isEmpty();
        if (height > 0 && followed) {
            float markY = y + DIVIDER / 2 - 1;
            // The rule is drawn only when it falls inside the visible band, though its space is
            // always kept.
            if (markY >= top && markY <= bottom) {
                MenuPaint.rule(graphics, geo.single().x() + dx, markY,
                        geo.single().right() + dx, MenuPaint.withAlpha(0xFF465270, 160));
            }
            y += DIVIDER;
        }

        // Both columns start at the same y and run independently, which is why bodyHeight takes
        // the taller.
        lines(graphics, font, body.left(), geo.left().x() + dx, y, geo.left().w(), top, bottom);
        lines(graphics, font, body.right(), geo.right().x() + dx, y, geo.right().w(), top, bottom);
    }

    /** Draws whatever falls in the visible band, and returns the y the next block starts at. */
    static float lines(GuiGraphics graphics, Font font, List<Line> lines,
                       float x, float y, float w, float top, float bottom) {
        for (Line line : lines) {
            float h = line.height() * SHEET_TEXT;
            // A line is culled only when it lies wholly outside the band; a line partly inside is
            // drawn whole.
            if (y + h >= top && y <= bottom) {
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(x, y, 0);
                graphics.m_280168_().m_85841_(SHEET_TEXT, SHEET_TEXT, 1f);
                // The width goes back into page units so right-edge items, such as the counter and
                // the compass, land at the column edge after scaling.
                line(graphics, font, line, 0, 0, w / SHEET_TEXT);
                graphics.m_280168_().m_85849_();
            }
            // The position advances for skipped lines too, so every line lands where it would
            // whatever the scroll offset.
            y += h;
        }
        return y;
    }

    /**
     * Paints one recorded line at the origin, in page units, for {@link #lines} to scale down
     * when it is drawn: the mark it opens with, its visible text, and whatever it shows at the
     * far edge.
     */
    private static void line(GuiGraphics graphics, Font font, Line line, float x, float y, float w) {
        switch (line.marker()) {
            // The open marker is a red "x" drawn 9 units left of the text.
            case OPEN -> MenuPaint.text(graphics, font, MenuPaint.lit("x"),
                    x + line.indent() - 9, y, 0xFFFF6054, true);
            case DONE -> tick(graphics, x + line.indent() - 6.5f, y + 3.5f, 7f, 0xFF76DE5C);
            case SCOUTER -> MenuPaint.SCOUTER.draw(graphics, x + line.indent() - 12.5f, y - 1.5f, 10);
            case REWARD -> item(graphics, line.icon(), x + line.indent() - 12.5f, y - 1.5f, 10);
            // The needle sits at the line's right edge, inside the 20 units compass() left free.
            case COMPASS -> MenuPaint.compass(graphics, x + w - 8, y + 3.5f, 7, line.angle());
            case NONE -> { }
        }
        if (line.text() != null) {
            MenuPaint.text(graphics, font, line.text(), x + line.indent(), y,
                    line.colour(), line.border());
        }
        if (line.right() != null) {
            MenuPaint.text(graphics, font, line.right(), x + w - font.m_92724_(line.right()), y,
                    line.rightColour(), true);
        }
    }

    /** The figure in its own column beside the top block, with its name and caption beneath. */
    private static void figure(GuiGraphics graphics, Font font, StageFigure figure,
                               float x, float top, float w, float h, Component caption,
                               float vTop, float vBottom) {
        // The name area is 11 units, or 20 with a caption beneath it.
        float nameH = caption != null ? 20 : 11;
        float footY = top + h - nameH;
        float cx = x + w / 2;
        // Shadow and figure, only while their row is on screen.
        if (footY > vTop && footY - (h - nameH) < vBottom) {
            for (int i = 0; i < 4; i++) {
                float r = 18 - i * 4;
                MenuPaint.slant(graphics, cx - r, footY - 1.5f + i * 0.4f, r * 2, 3 - i * 0.5f,
                        0, 0x18000000, 0x18000000);
            }
            figure.render(graphics, cx, footY, Math.round(w - 4), Math.round(h - nameH - 4));
        }

        float nameY = footY + 2;
        // The name is drawn only when its whole 9-unit line is inside the band.
        if (nameY >= vTop && nameY + 9 <= vBottom) {
            Component name = MenuPaint.lit(figure.name().getString().toUpperCase(Locale.ROOT));
            // The name may overhang the column by 4 units on each side.
            FormattedCharSequence named = MenuPaint.fit(font, name, (int) (w + 8));
            MenuPaint.text(graphics, font, named, cx - font.m_92724_(named) / 2, nameY, 0xFFF5C850, true);
        }
        if (caption != null && nameY + 18 <= vBottom && nameY + 9 >= vTop) {
            FormattedCharSequence line = MenuPaint.fit(font, caption, (int) (w + 8));
            MenuPaint.text(graphics, font, line, cx - font.m_92724_(line) / 2, nameY + 9,
                    0xFF969EB0, false);
        }
    }

    /** A reward's item scaled to {@code size}, or the generic icon when there is none. */
    private static void item(GuiGraphics graphics, ItemStack stack, float x, float y, float size) {
        if (stack == null || stack.m_41619_()) {
            MenuPaint.icon(graphics, REWARD_GENERIC, x, y, size, 0, 0, 48, 48, 48, 48);
            return;
        }
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0);
        // The stack is scaled so its art fills size units.
        graphics.m_280168_().m_85841_(size / 16f, size / 16f, 1f);  // vanilla item art is sixteen units
        graphics.m_280480_(stack, 0, 0);
        graphics.m_280168_().m_85849_();
    }

    // =========================== Difficulty ===========================

    /**
     * The difficulty the player chose, right-aligned at {@code right}; nothing is drawn when it
     * does not fit the room.
     *
     * @return the width it took, or 0 when nothing was drawn
     */
    static float difficulty(GuiGraphics graphics, Font font, float right, float top,
                            PlayerQuestData pq, float room) {
        // These checks must stay the same as in difficultyWidth, which predicts this width.
        if (pq == null || !pq.isDifficultyChosen() || pq.getDifficulty() == null) return 0;
        Component label = MenuPaint.tr("gui.dragonminez.quest_tree.difficulty.label");
        Component name = DifficultyScreen.name(pq.getDifficulty());
        // Label 60 wide and name 36 wide give (60 + 4 + 36) * 0.75 = 75.
        float width = (font.m_92852_(label) + 4 + font.m_92852_(name)) * SHEET_TEXT;
        // When it does not fit, nothing is drawn and 0 tells the caller no room was used.
        if (width > room) return 0;
        MenuPaint.text(graphics, font, label, right - width, top,
                0xFFCDD4E4, true, SHEET_TEXT);
        // The name is right-aligned at right and the label starts at right - width, leaving 4 *
        // 0.75 = 3 units between them.
        MenuPaint.text(graphics, font, name, right - font.m_92852_(name) * SHEET_TEXT, top,
                0xFFF5C850, true, SHEET_TEXT);
        return width;
    }

    /** What {@link #difficulty} would draw, for the division that decides whether it gets the room. */
    static float difficultyWidth(Font font, PlayerQuestData pq) {
        if (pq == null || !pq.isDifficultyChosen() || pq.getDifficulty() == null) return 0;
        Component label = MenuPaint.tr("gui.dragonminez.quest_tree.difficulty.label");
        Component name = DifficultyScreen.name(pq.getDifficulty());
        return (font.m_92852_(label) + 4 + font.m_92852_(name)) * SHEET_TEXT;
    }

    static void note(GuiGraphics graphics, Font font, List<FormattedCharSequence> lines,
                     float x, float bottom, int color) {
        // Notes stack upward so the last line ends at bottom; two lines start 16 units above it.
        float y = bottom - lines.size() * NOTE_H;
        for (FormattedCharSequence line : lines) {
            MenuPaint.text(graphics, font, line, x, y, color, true, SHEET_TEXT);
            y += NOTE_H;
        }
    }

    /** The note wrapped to the room, two lines at most. */
    static List<FormattedCharSequence> noteLines(Font font, Component text, float room) {
        // The note is cut to two lines, matching what note() stacks above the bottom.
        return MenuPaint.wrap(font, text, (int) (room / SHEET_TEXT)).stream().limit(2).toList();
    }

    // ====================== Primitive drawing ======================

    /** A check mark made of two strokes. */
    static void tick(GuiGraphics graphics, float cx, float cy, float size, int color) {
        // The stroke is never thinner than 1 unit; size 6 gives 1.08.
        float weight = Math.max(1.0f, size * 0.18f);
        stroke(graphics, cx - size * 0.45f, cy, cx - size * 0.10f, cy + size * 0.35f, weight, color);
        stroke(graphics, cx - size * 0.10f, cy + size * 0.35f, cx + size * 0.50f, cy - size * 0.40f,
                weight, color);
    }

    /** A segment drawn as a quad of the given thickness. */
    private static void stroke(GuiGraphics graphics, float ax, float ay, float bx, float by,
                               float width, int color) {
        float dx = bx - ax, dy = by - ay;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // A zero-length segment is skipped to avoid dividing by zero.
        if (len < 0.0001f) return;
        // This offset is perpendicular to the segment, half the width to each side.
        float nx = -dy / len * width / 2, ny = dx / len * width / 2;
        MenuPaint.quad(graphics, ax - nx, ay - ny, bx - nx, by - ny, bx + nx, by + ny, ax + nx, ay + ny,
                color, color, color, color);
    }

    /** A slim track, drawn only when the content outruns the height that holds it. */
    static void scrollbar(GuiGraphics graphics, float x, float top, float height,
                          float total, float scroll) {
        // There is no track when the content fits, or when the track would be 8 units or shorter.
        if (total <= height || height <= 8) return;
        MenuPaint.slant(graphics, x, top, 2, height, 0, TRACK_GROOVE, TRACK_GROOVE);
        // The thumb is proportional to the visible share, at least 10 tall: height 100 over total
        // 400 gives 25.
        float thumbH = Math.max(10, height * height / total);
        // The scroll fraction is clamped to 0 to 1 so the thumb never leaves the track.
        float thumbY = top + (height - thumbH) * Mth.m_14036_(scroll / (total - height), 0, 1);
        MenuPaint.slant(graphics, x, thumbY, 2, thumbH, 0, 0xFF966E1E, 0xFF966E1E);
    }
}
