/*
 * Builds the Forms tab of the skills menu. tree() gathers the race's ordered forms and the allowed
 * stack-skill groups, filtered against the player's stats through AndroidLines and GodKiCombos,
 * and nodes() lays them out with one group per row and one form per column. Each Node stands for
 * one level of a form skill. cost, masterOnly and refusal feed both buyable, which gates the
 * double-click purchase, and tooltip, which builds the hover text and passes it through godKiLines
 * last. Prices use -1 and Integer.MAX_VALUE as sentinels, and priced() rejects both.
 */
package com.nornelio.dmzsparking.client.menu.frame;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.network.C2S.UpdateSkillC2S;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestReward;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.quest.rewards.SkillReward;
import com.dragonminez.common.racial.impl.GlindDivinity;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.common.util.FormRequisites;
import com.dragonminez.common.util.TransformationsHelper;
import com.nornelio.dmzsparking.form.AndroidLines;
import com.nornelio.dmzsparking.form.GodKiCombos;
import com.nornelio.dmzsparking.form.GodKiForms;
import com.nornelio.dmzsparking.form.MasterTrials;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/** The Forms tab data: which node sits where in the tree (position comes from
 *  form order, never a fixed slot). */
final class SkillsForms {

    /** Form type order for the race's own forms; stack groups follow them. */
    static final List<String> TYPE_ORDER = List.of("superforms", "androidforms", "legendaryforms", "godforms");

    /** One drawable form: its group, form type, data and grid cell. */
    record Node(String group, String formType, FormConfig.FormData data, int column, int row, boolean stack) {
        int required() {
            // A null unlockOnSkillLevel counts as level 0, as the self-test checks.
            Integer level = data.getUnlockOnSkillLevel();
            return level == null ? 0 : level.intValue();
        }
    }

    private SkillsForms() {
    }

    /** The whole tree: one row per group, one column per form in its
     *  group's order. */
    static List<Node> tree(StatsData stats) {
        List<Node> out = new ArrayList<>();
        // Null stats gives an empty tree rather than failing.
        if (stats == null) {
            return out;
        }
        // Lower-cased with Locale.ROOT so the result does not depend on the default locale; it is
        // used both for config lookups and for translation keys.
        String race = stats.getCharacter().getRaceName().toLowerCase(Locale.ROOT);
        SkillsConfig config = ConfigManager.getSkillsConfig();
        // Insertion order becomes row order: first the race's own groups in TYPE_ORDER order, then
        // the stack groups in the order of getStackSkills.
        Map<String, List<FormConfig.FormData>> groups = new LinkedHashMap<>();
        Map<String, String> types = new LinkedHashMap<>();
        for (TransformationsHelper.OrderedFormEntry entry : TransformationsHelper.getOrderedFormsForRace(race, TYPE_ORDER)) {
            if (entry.getFormData() == null) {
                continue;
            }
            // A form is dropped when the race may not use the skill behind its form type, or when
            // AndroidLines hides it for this player.
            if (!config.isSkillAllowedForRace(TransformationsHelper.getSkillNameForType(entry.getFormType()), race)
                    || !AndroidLines.shown(stats, entry.getGroupName(), entry.getFormData().getName())) {
                continue;
            }
            groups.computeIfAbsent(entry.getGroupName(), k -> new ArrayList<>()).add(entry.getFormData());
            // putIfAbsent keeps the form type of the first entry seen for a group.
            types.putIfAbsent(entry.getGroupName(), entry.getFormType());
        }
        for (String stackSkill : config.getStackSkills()) {
            if (!config.isSkillAllowedForRace(stackSkill, race)) continue;
            FormConfig group = ConfigManager.getStackFormGroup(stackSkill);
            if (group == null || group.getForms().isEmpty()) continue;
            // Stack forms are first filtered by GodKiCombos.listed. If a stack group has the same
            // name as a race group, its forms are appended to that group's existing row.
            groups.computeIfAbsent(group.getGroupName(), k -> new ArrayList<>()).addAll(GodKiCombos.listed(stats, group.getGroupName(), group.getForms().values()));
            types.putIfAbsent(group.getGroupName(), group.getFormType());
        }
        // Stack skills are passed on so nodes() can flag stack rows.
        return nodes(groups, types, config.getStackSkills());

    }

    /** The same tree from plain data, so the self-test can build one. */
    static List<Node> nodes(Map<String, List<FormConfig.FormData>> groups, Map<String, String> types, List<String> stackSkills) {
        List<Node> out = new ArrayList<>();
        int row = 0;
        for (Map.Entry<String, List<FormConfig.FormData>> group : groups.entrySet()) {
            // A group with no recorded type falls back to "superforms".
            String type = types.getOrDefault(group.getKey(), "superforms");
            // Only the form type is lower-cased, so the stack skill list must hold lower-case
            // names to match. For example, type "MyStack" matches list entry "mystack".
            boolean stack = stackSkills.contains(type.toLowerCase(Locale.ROOT));
            // Columns restart at 0 for each group. For groups superforms [ssj, ssj2] and
            // vandercustom [a, b, c], this gives ssj at (0,0), ssj2 at (1,0), and a at (0,1).
            int column = 0;
            for (FormConfig.FormData form : group.getValue()) {
                out.add(new Node(group.getKey(), type, form, column++, row, stack));
            }
            // The row number still advances for a group with an empty list, which leaves a blank
            // row.
            row++;
        }
        return out;
    }

    static Component groupName(StatsData stats, Node node) {
        // Stack nodes share race-independent keys, while race forms use
        // race.dragonminez.<race>.group.<group>. godKiLines later recognises groups by exactly
        // these keys.
        return node.stack() ? Component.m_237115_("race.dragonminez.stack.group." + node.group()) : Component.m_237115_("race.dragonminez." + race(stats) + ".group." + node.group());
    }

    static Component formName(StatsData stats, Node node) {
        return node.stack() ? Component.m_237115_("race.dragonminez.stack.form." + node.group() + "." + node.data().getName()) : Component.m_237115_("race.dragonminez." + race(stats) + ".form." + node.group() + "." + node.data().getName());
    }

    private static String race(StatsData stats) {
        return stats.getCharacter().getRaceName().toLowerCase(Locale.ROOT);
    }

    /** TP cost of buying the given level of a skill: form skills read the
     *  race file's costs, other skills the skill config. -1 when God Ki
     *  handles the level, MAX_VALUE when missing or unpriced. */
    static int cost(StatsData stats, String skill, int level) {
        // Missing input is treated as unpriced.
        if (skill == null || skill.isEmpty() || stats == null) {
            return Integer.MAX_VALUE;
        }
        // godkienhancement at every level, and any level GodKiForms manages, returns -1 before any
        // config is read.
        if ("godkienhancement".equalsIgnoreCase(skill) || GodKiForms.managesTarget(stats, skill, level)) {
            return -1;
        }
        String name = skill.toLowerCase(Locale.ROOT);
        SkillsConfig config = ConfigManager.getSkillsConfig();
        // A form skill's cost array is indexed by level. For costs {100, 250}, level 1 costs 250,
        // while level 2 or a null entry gives MAX_VALUE.
        if (config.getFormSkills().contains(name)) {
            RaceCharacterConfig race = ConfigManager.getRaceCharacter(stats.getCharacter().getRaceName());
            Integer[] costs = race == null ? null : race.getFormSkillTpCosts(name);
            if (costs != null && level >= 0 && level < costs.length && costs[level] != null) {
                return costs[level];
            }
            return Integer.MAX_VALUE;
        }
        // Stack skills read getSkillCosts; every other skill reads the skills map.
        SkillsConfig.SkillCosts data = config.getStackSkills().contains(name) ? config.getSkillCosts(name) : config.getSkills().get(name);
        if (data == null || data.getCosts() == null || level < 0 || level >= data.getCosts().size()) {
            return Integer.MAX_VALUE;
        }
        Integer cost = data.getCosts().get(level);
        return cost == null ? Integer.MAX_VALUE : cost.intValue();
    }

    static boolean priced(int cost) {
        return cost != -1 && cost != Integer.MAX_VALUE;
    }

    /** Whether the race file lets only a master grant the first level of
     *  this form skill; stack skills never are. */
    static boolean masterOnly(StatsData stats, String formType, int targetLevel) {
        // Only target level 0, the first level, can be master-only, because callers pass required
        // - 1.
        if (targetLevel != 0 || formType == null || stats == null) {
            return false;
        }
        String lower = formType.toLowerCase(Locale.ROOT);
        if (ConfigManager.getSkillsConfig().getStackSkills().contains(lower)) {
            return false;
        }
        RaceCharacterConfig race = ConfigManager.getRaceCharacter(stats.getCharacter().getRaceName());
        return race != null && race.isFormSkillBuyFromMaster(lower);
    }

    static Component refusal(StatsData stats, String skill) {
        if (stats == null || skill == null) {
            return null;
        }
        // Master trial refusals first, then God Ki blocks.
        Component earned = MasterTrials.purchaseRefusal(UpdateSkillC2S.SkillAction.UPGRADE, stats, skill);
        if (earned != null) {
            return earned;
        }
        if (GodKiForms.blocksTp(UpdateSkillC2S.SkillAction.UPGRADE, stats, skill)) {
            String lower = skill.toLowerCase(Locale.ROOT);
            // Ultra Instinct and Ultra Ego keep their own pending reason.
            return Component.m_237115_(!"ultrainstinct".equals(lower) && !"ultraego".equals(lower) ? "godki.dmzsparking.tooltip" : "godki.dmzsparking." + lower + ".pending");
        }
        return null;
    }

    static Skill skill(StatsData stats, Node node) {
        // Every node in a group shares one skill, looked up by its form type.
        return stats.getSkills().getSkill(node.formType());
    }

    static boolean unlocked(StatsData stats, Node node) {
        Skill skill = skill(stats, node);
        return skill != null && skill.isUnlockedAt(node.required());
    }

    /** One double click away: it must be the very next level, not the first
     *  level of a stack group, not master-only, free of requisite locks,
     *  priced, afforded and not refused. */
    static boolean buyable(StatsData stats, Node node) {
        // The target level index is required - 1, clamped at 0. For example, a node needing level
        // 3 with the skill at level 2 prices index 2 and is the very next level. A node needing
        // level 4 fails required == current + 1. priced() short-circuits before the points check,
        // so a -1 cost never counts as affordable.
        Skill skill = skill(stats, node);
        int current = skill != null ? skill.getLevel() : 0;
        int target = Math.max(0, node.required() - 1);
        int cost = cost(stats, node.formType(), target);
        return !unlocked(stats, node) && node.required() == current + 1 && !(node.stack() && target == 0)
                && !masterOnly(stats, node.formType(), target)
                && !FormRequisites.check(stats, node.data(), true).isLocked() && priced(cost)
                && stats.getResources().getTrainingPointsExact() >= cost
                && refusal(stats, node.formType()) == null;
    }

    static int price(StatsData stats, Node node) {
        // Uses the same level index as buyable.
        return cost(stats, node.formType(), Math.max(0, node.required() - 1));
    }

    /** The node's tooltip: group and form name, the skill and its level,
     *  owned state or price, requisite locks, and why a double click won't
     *  buy — or, without a price, the quests that grant the level. */
    static List<Component> tooltip(StatsData stats, Node node) {
        List<Component> lines = new ArrayList<>();
        // Stack groups are shown in blue and aqua, race groups in gold and yellow.
        if (node.stack()) {
            lines.add(groupName(stats, node).m_6881_().m_130944_(ChatFormatting.BLUE, ChatFormatting.BOLD));
            lines.add(formName(stats, node).m_6881_().m_130940_(ChatFormatting.AQUA));
        } else {
            lines.add(groupName(stats, node).m_6881_().m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
            lines.add(formName(stats, node).m_6881_().m_130940_(ChatFormatting.YELLOW));
        }
        Skill skill = skill(stats, node);
        int current = skill != null ? skill.getLevel() : 0;
        int required = node.required();
        boolean canPurchaseLevel = required == current + 1;
        // Shows the skill level the node needs, not the player's current level.
        lines.add(Component.m_237115_("skill.dragonminez." + node.formType()).m_130940_(ChatFormatting.GRAY)
                .m_130946_(": " + required).m_130940_(ChatFormatting.GRAY));
        int target = Math.max(0, required - 1);
        int cost = cost(stats, node.formType(), target);
        boolean firstStack = node.stack() && target == 0;
        // There are three cases: already owned, priced, or without a price.
        if (unlocked(stats, node)) {
            lines.add(Component.m_237115_("gui.dragonminez.skills.purchased").m_130940_(ChatFormatting.GREEN));
        } else if (priced(cost)) {
            lines.add(Component.m_237110_("gui.dragonminez.quests.rewards.tps", cost).m_130940_(ChatFormatting.AQUA));
            // Requisite locks are listed in red; the same check gates buyable.
            List<Component> locks = FormRequisites.describe(FormRequisites.check(stats, node.data(), true), true);
            for (Component lock : locks) {
                lines.add(lock.m_6881_().m_130940_(ChatFormatting.RED));
            }
            // Refusals are only asked for the very next level.
            Component refused = canPurchaseLevel ? refusal(stats, node.formType()) : null;
            if (masterOnly(stats, node.formType(), target)) {
                // Master-only levels are said even when other locks show.
                lines.add(Component.m_237115_("gui.dragonminez.skills.unlocked_by_master").m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC));
            } else if (refused != null) {
                // A refusal that carries its own colour keeps it; an unstyled one is coloured
                // light purple.
                lines.add(refused.m_7383_().m_131135_() == null ? refused.m_6881_().m_130940_(ChatFormatting.LIGHT_PURPLE) : refused);
            } else if (locks.isEmpty() && canPurchaseLevel && !firstStack && stats.getResources().getTrainingPointsExact() >= cost) {
                lines.add(Component.m_237115_("gui.dragonminez.skills.doubleclick_buy").m_130944_(ChatFormatting.YELLOW, ChatFormatting.ITALIC));
            }
        } else {
            // No price: point to the quests that grant this level, if any.
            List<Component> quests = questsGranting(node.formType(), required);
            if (quests.isEmpty()) {
                lines.add(Component.m_237115_("gui.dragonminez.skills.priceless").m_130940_(ChatFormatting.DARK_RED));
            } else {
                lines.add(Component.m_237115_("gui.dragonminez.skills.unlocked_by_quest").m_130940_(ChatFormatting.LIGHT_PURPLE));
                for (Component title : quests) {
                    lines.add(title.m_6881_().m_130940_(ChatFormatting.GRAY));
                }
            }
        }
        // godKiLines may replace the "priceless" line or add God Ki notes.
        return godKiLines(stats, lines);
    }

    /** The quests whose rewards grant this exact skill level: saga quests by
     *  saga name and position, single quests by their title. */
    private static List<Component> questsGranting(String formType, int level) {
        List<Component> refs = new ArrayList<>();
        if (formType == null || formType.isEmpty()) {
            return refs;
        }
        for (Saga saga : QuestRegistry.getClientSagas().values()) {
            for (Quest quest : saga.getQuests()) {
                // Saga quests are shown as the saga name plus a 1-based position. indexOf returns
                // the first equal quest.
                if (grants(quest, formType, level)) {
                    Component ref = Component.m_237110_("gui.dragonminez.skills.quest_ref",
                            Component.m_237115_(saga.getName()), saga.getQuests().indexOf(quest) + 1);
                    addOnce(refs, ref);
                }
            }
        }
        // Non-saga quests need a non-empty title to be listed.
        for (Quest quest : QuestRegistry.getClientQuests().values()) {
            if (quest.getType() != Quest.QuestType.SAGA && quest.getTitle() != null
                    && !quest.getTitle().isEmpty() && grants(quest, formType, level)) {
                addOnce(refs, Component.m_237115_(quest.getTitle()));
            }
        }
        return refs;
    }

    /** The same reference must not print twice. */
    private static void addOnce(List<Component> refs, Component ref) {
        // Duplicates are judged by the resolved text, so two different components that render the
        // same string count as one.
        String text = ref.getString();
        if (refs.stream().noneMatch(r -> r.getString().equals(text))) {
            refs.add(ref);
        }
    }

    private static boolean grants(Quest quest, String formType, int level) {
        for (QuestReward reward : quest.getRewards()) {
            // The skill name is compared case-blind, and the level must match exactly.
            if (reward instanceof SkillReward skill && formType.equalsIgnoreCase(skill.getSkill())
                    && skill.getLevel() == level) {
                return true;
            }
        }
        return false;
    }

    static List<Component> godKiLines(StatsData stats, List<Component> lines) {
        // Ultra Instinct and Ultra Ego groups get their pending line first.
        String angel = lines.stream().map(SkillsForms::key)
                .filter(key -> key.equals("race.dragonminez.stack.group.ultrainstinct") || key.equals("race.dragonminez.stack.group.ultraego"))
                .findFirst().map(key -> key.substring(key.lastIndexOf('.') + 1)).orElse(null);
        if (angel != null) {
            // A copy is returned whenever lines change; when nothing matches, the given list comes
            // back unchanged.
            List<Component> copy = new ArrayList<>(lines);
            // The pending line replaces "priceless", since the level is reached another way.
            copy.removeIf(line -> key(line).equals("gui.dragonminez.skills.priceless"));
            copy.add(Component.m_237115_("godki.dmzsparking." + angel + ".pending"));
            return copy;
        }
        // Namekian divine forms get their own hint.
        if (lines.stream().anyMatch(line -> key(line).equals("race.dragonminez.namekian.group.divineforms"))) {
            List<Component> copy = new ArrayList<>(lines);
            copy.add(Component.m_237115_("godki.dmzsparking.tooltip.namek"));
            return copy;
        }
        boolean ours = lines.stream().map(SkillsForms::key).anyMatch(key -> key.equals("race.dragonminez.stack.group.godkienhancement")
                || key.equals("race.dragonminez.saiyan.group.godforms") || key.equals("race.dragonminez.bioandroid.group.biogodforms"));
        if (!ours) {
            return lines;
        }
        List<Component> copy = new ArrayList<>(lines);
        copy.removeIf(line -> key(line).equals("gui.dragonminez.skills.priceless"));
        copy.add(Component.m_237115_("godki.dmzsparking.tooltip"));
        copy.add(Component.m_237115_("godki.dmzsparking.tooltip.effect"));
        // The innate line is added only when GlindDivinity.hasDivineKi holds for these stats.
        if (stats != null && GlindDivinity.hasDivineKi(stats)) {
            copy.add(Component.m_237115_("godki.dmzsparking.tooltip.innate"));
        }
        return copy;
    }

    private static String key(Component line) {
        // Lines that are not translatable, such as literal text, give the empty key and so match
        // nothing above.
        return line.m_214077_() instanceof TranslatableContents text ? text.m_237508_() : "";
    }

    static List<String> selfTest() {
        // Collects one message per failed check; an empty list means every check passed.
        List<String> wrong = new ArrayList<>();
        // Three groups, the last a stack type in mixed case; a form with no
        // unlockOnSkillLevel needs level 0.
        Map<String, List<FormConfig.FormData>> groups = new LinkedHashMap<>();
        Map<String, String> types = new LinkedHashMap<>();
        groups.put("superforms", List.of(form("ssj", 1), form("ssj2", 2)));
        types.put("superforms", "superforms");
        groups.put("vandercustom", List.of(form("awakened", 1), form("ascended", 2), form("transcended", 3)));
        types.put("vandercustom", "vanderforms");
        groups.put("mystack", List.of(form("x2", 1), form("x5", 2)));
        types.put("mystack", "MyStack");
        // The stack list holds "mystack" in lower case, while the group's type is "MyStack".
        List<Node> tree = nodes(groups, types, List.of("kaioken", "mystack"));
        if (tree.size() != 7) {
            wrong.add("custom tree: " + tree.size() + " nodes, not 7");
            // Stops here, because the later checks index nodes 0 to 6.
            return wrong;
        }
        String[] names = {"ssj", "ssj2", "awakened", "ascended", "transcended", "x2", "x5"};
        // Pairs of {column, row} expected for each name in order.
        int[][] at = {{0, 0}, {1, 0}, {0, 1}, {1, 1}, {2, 1}, {0, 2}, {1, 2}};
        for (int i = 0; i < tree.size(); i++) {
            Node n = tree.get(i);
            if (!n.data().getName().equals(names[i]) || n.column() != at[i][0] || n.row() != at[i][1]) {
                wrong.add("custom tree: " + n.data().getName() + " at " + n.column() + "," + n.row()
                        + ", not " + names[i] + " at " + at[i][0] + "," + at[i][1]);
            }
        }
        if (!tree.get(2).formType().equals("vanderforms") || tree.get(2).stack() || tree.get(4).required() != 3) {
            wrong.add("custom group lost its form type or level");
        }
        if (!tree.get(5).stack() || tree.get(0).stack()) {
            wrong.add("custom stack group not a stack line (DragonMineZ compares the form type, case-blind)");
        }
        FormConfig.FormData noLevel = form("nolevel", null);
        if (new Node("g", "superforms", noLevel, 0, 0, false).required() != 0) {
            wrong.add("a form without unlockOnSkillLevel is not level 0");
        }
        return wrong;
    }

    private static FormConfig.FormData form(String name, Integer level) {
        // Builds a bare FormData with only a name and an unlock level.
        FormConfig.FormData data = new FormConfig.FormData();
        data.setName(name);
        data.setUnlockOnSkillLevel(level);
        return data;
    }

}
