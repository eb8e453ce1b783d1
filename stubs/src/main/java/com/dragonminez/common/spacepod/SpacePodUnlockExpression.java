// Stand-in for DragonMineZ's com.dragonminez.common.spacepod.SpacePodUnlockExpression (DragonMineZ can't be had here).
package com.dragonminez.common.spacepod;

import java.util.List;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.world.entity.player.Player;

/** When a space pod destination is open to a player: a rule, or all/any of several. */
public interface SpacePodUnlockExpression {
    boolean test(Player player);

    enum Rule { ALWAYS, NEVER, QUEST, SKILL, TAG }

    /** One rule with its argument (quest key, "skill:level" or entity tag). */
    record Primitive(Rule rule, String argument) implements SpacePodUnlockExpression {
        @Override
        public boolean test(Player player) {
            return switch (rule) {
                case ALWAYS -> true;
                case NEVER -> false;
                case TAG -> player != null && player.m_19880_().contains(argument);
                case QUEST -> StatsProvider.get(StatsCapability.INSTANCE, player)
                        .map(d -> d.getPlayerQuestData().isQuestCompleted(argument)).orElse(false);
                case SKILL -> {
                    int colon = argument.indexOf(':');
                    String skill = colon > 0 ? argument.substring(0, colon) : argument;
                    int level = colon > 0 ? Integer.parseInt(argument.substring(colon + 1)) : 1;
                    yield StatsProvider.get(StatsCapability.INSTANCE, player).map(d -> d.getSkills().getSkillLevel(skill) >= level).orElse(false);
                }
            };
        }
    }

    record All(List<SpacePodUnlockExpression> parts) implements SpacePodUnlockExpression {
        @Override
        public boolean test(Player player) { return parts.stream().allMatch(p -> p.test(player)); }
    }

    record Any(List<SpacePodUnlockExpression> parts) implements SpacePodUnlockExpression {
        @Override
        public boolean test(Player player) { return parts.stream().anyMatch(p -> p.test(player)); }
    }

    /** "always", "never", "quest:&lt;key&gt;", "skill:&lt;name&gt;:&lt;level&gt;", "tag:&lt;tag&gt;", joined by "&amp;" or "|". */
    static SpacePodUnlockExpression parse(String text) {
        if (text == null || text.isBlank()) return new Primitive(Rule.ALWAYS, "");
        if (text.contains("|")) return new Any(java.util.Arrays.stream(text.split("\\|")).map(SpacePodUnlockExpression::parse).toList());
        if (text.contains("&")) return new All(java.util.Arrays.stream(text.split("&")).map(SpacePodUnlockExpression::parse).toList());
        String t = text.trim();
        int colon = t.indexOf(':');
        String head = colon > 0 ? t.substring(0, colon) : t;
        String arg = colon > 0 ? t.substring(colon + 1) : "";
        try {
            return new Primitive(Rule.valueOf(head.toUpperCase(java.util.Locale.ROOT)), arg);
        } catch (IllegalArgumentException e) {
            return new Primitive(Rule.NEVER, t);
        }
    }
}
