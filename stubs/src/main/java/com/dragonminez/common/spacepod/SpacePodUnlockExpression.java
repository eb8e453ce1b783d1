// Stand-in for DragonMineZ's com.dragonminez.common.spacepod.SpacePodUnlockExpression (DragonMineZ can't be had here).
package com.dragonminez.common.spacepod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import net.minecraft.world.entity.player.Player;

/** When a space pod destination is open to a player: a rule, or all/any of several. */
public interface SpacePodUnlockExpression {
    boolean test(Player player);

    enum Rule { ALWAYS, NEVER, QUEST, SKILL, TAG }

    SpacePodUnlockExpression ALWAYS = new Primitive(Rule.ALWAYS, "");

    /** One rule with its argument (quest key, "skill:level" or entity tag). */
    record Primitive(Rule rule, String argument) implements SpacePodUnlockExpression {
        @Override
        public boolean test(Player player) {
            return switch (rule) {
                case ALWAYS -> true;
                case NEVER -> false;
                case TAG -> player != null && player.m_19880_().contains(argument);
                case QUEST -> player != null && StatsProvider.get(StatsCapability.INSTANCE, player)
                        .map(d -> d.getPlayerQuestData().isQuestCompleted(argument)).orElse(false);
                case SKILL -> {
                    int colon = argument.lastIndexOf(':');
                    String skill = colon > 0 ? argument.substring(0, colon) : argument;
                    int level = colon > 0 ? Integer.parseInt(argument.substring(colon + 1)) : 1;
                    yield player != null && StatsProvider.get(StatsCapability.INSTANCE, player)
                            .map(d -> d.getSkills().getSkillLevel(skill) >= level).orElse(false);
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

    /**
     * The "unlock_rules" value of a destination: a rule name ("ALWAYS", "NEVER"), an object with one rule
     * ({"tag": t}, {"quest": q}, {"skill": s, "level": n}) or several ({"all": [...]}, {"any": [...]}), or an
     * array (all of them). Anything unreadable is NEVER.
     */
    static SpacePodUnlockExpression fromJson(JsonElement json) {
        if (json == null || json.isJsonNull()) return ALWAYS;
        if (json.isJsonArray()) return new All(parts(json.getAsJsonArray()));
        if (json.isJsonPrimitive()) {
            String name = json.getAsString().trim();
            try {
                Rule rule = Rule.valueOf(name.toUpperCase(Locale.ROOT));
                if (rule == Rule.ALWAYS || rule == Rule.NEVER) return new Primitive(rule, "");
            } catch (IllegalArgumentException ignored) {
                // falls through: not a rule of its own
            }
            return new Primitive(Rule.NEVER, name);
        }
        JsonObject o = json.getAsJsonObject();
        if (o.has("all")) return new All(parts(o.getAsJsonArray("all")));
        if (o.has("any")) return new Any(parts(o.getAsJsonArray("any")));
        if (o.has("tag")) return new Primitive(Rule.TAG, o.get("tag").getAsString());
        if (o.has("quest")) return new Primitive(Rule.QUEST, o.get("quest").getAsString());
        if (o.has("skill")) {
            int level = o.has("level") ? o.get("level").getAsInt() : 1;
            return new Primitive(Rule.SKILL, o.get("skill").getAsString() + ":" + level);
        }
        return new Primitive(Rule.NEVER, o.toString());
    }

    private static List<SpacePodUnlockExpression> parts(JsonArray array) {
        List<SpacePodUnlockExpression> out = new ArrayList<>();
        for (JsonElement e : array) out.add(fromJson(e));
        return out;
    }

    /** The value as {@link #fromJson} reads it. */
    static JsonElement toJson(SpacePodUnlockExpression expression) {
        if (expression instanceof All all) return group("all", all.parts());
        if (expression instanceof Any any) return group("any", any.parts());
        Primitive p = (Primitive) expression;
        JsonObject o = new JsonObject();
        switch (p.rule()) {
            case ALWAYS, NEVER -> { return new JsonPrimitive(p.rule().name()); }
            case TAG -> o.addProperty("tag", p.argument());
            case QUEST -> o.addProperty("quest", p.argument());
            case SKILL -> {
                int colon = p.argument().lastIndexOf(':');
                o.addProperty("skill", colon > 0 ? p.argument().substring(0, colon) : p.argument());
                o.addProperty("level", colon > 0 ? Integer.parseInt(p.argument().substring(colon + 1)) : 1);
            }
        }
        return o;
    }

    private static JsonObject group(String key, List<SpacePodUnlockExpression> parts) {
        JsonArray a = new JsonArray();
        for (SpacePodUnlockExpression part : parts) a.add(toJson(part));
        JsonObject o = new JsonObject();
        o.add(key, a);
        return o;
    }
}
