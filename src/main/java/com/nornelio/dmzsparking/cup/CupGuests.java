package com.nornelio.dmzsparking.cup;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.TournamentDefinition;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.world.tournament.Tournament;
import com.nornelio.dmzsparking.comfort.ComfortConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The guest fighters: who they are, how tough, and who wins.
 *
 * <p>{@link #fighter} builds the definition a guest fights with from the values stored for a cup
 * run. {@link #roll} decides the winner of a match between two computer fighters by their strength.
 * {@link #check} tests the rules with numbers in them.
 */
public final class CupGuests {

    /** The most guests {@link #met} returns. */
    public static final int MOST = 32;

    /**
     * Bounds of the free percent: 10 is a tenth of the guest's values, 1000 is ten times them.
     */
    public static final int FREE_MIN = 10;
    public static final int FREE_MAX = 1000;

    /**
     * How the guests' fighting power is worked out. Read from its index; an unknown index is
     * {@link #DMZ}.
     */
    public enum Mode {
        DMZ,
        SCALED,
        RANDOM,
        FREE;

        /**
         * The index arrives as a number, so reordering the constants changes what stored indexes
         * mean.
         */
        static Mode of(int index) {
            return index >= 0 && index < values().length ? values()[index] : DMZ;
        }
    }

    /** A guest's health, melee and ki damage, and AI tier. */
    public record Values(double health, double melee, double ki, int tier) {}

    /**
     * A saga mob the player has beaten.
     *
     * @param entity  the mob's entity id, from the kill objective
     * @param name    the mob's display name
     * @param values  its values from the kill objective
     */
    public record Guest(String entity, String name, Values values) {}

    /**
     * Shared by the value rolls and the match draws; it is not seeded.
     */
    private static final Random RANDOM = new Random();

    /** The tournament id of the run whose matches are being decided. */
    private static String drawing;

    private CupGuests() {
    }

    // --- power -------------------------------------------------------------

    /**
     * A guest at a given power.
     *
     * @param dmz     the guest's own values; returned as they are when null or without health
     * @param roll    the random mode's multiple of the guest's values. 1.0 is exactly them.
     * @param percent the free mode's number, held here to 10-1000.
     */
    public static Values apply(Mode mode, Values dmz, double hostHealth, double roll, int percent) {
        // A guest with no health keeps its values unscaled, so null stays null.
        if (dmz == null || dmz.health() <= 0) {
            return dmz;
        }
        double factor = switch (mode) {
            case DMZ -> 1.0;
            // Example: host health 20 against a guest of 1000/100/50 gives factor 0.02, so 20/2/1.
            // The proportions stay, only the size changes.
            case SCALED -> hostHealth > 0 ? hostHealth / dmz.health() : 1.0;
            case RANDOM -> roll > 0 ? roll : 1.0;
            // Example: percent 5 is held at 10, giving factor 0.1. Percent 250 gives factor 2.5.
            case FREE -> Math.max(FREE_MIN, Math.min(FREE_MAX, percent)) / 100.0;
        };
        // Health never drops below 1 and damage never below 0. The tier is never scaled.
        return new Values(
                Math.max(1.0, dmz.health() * factor),
                Math.max(0.0, dmz.melee() * factor),
                Math.max(0.0, dmz.ki() * factor),
                dmz.tier());
    }

    /**
     * How strong a guest is in total: health times the sum of its two damages (at least 1).
     */
    public static double strength(Values v) {
        if (v == null) {
            return 0.0;
        }
        // The damage sum is floored at 1, so a harmless mob still has its health as strength. 1000
        // health with 100+50 damage gives 150000.
        return Math.max(0.0, v.health()) * Math.max(1.0, v.melee() + v.ki());
    }

    // --- the luck ----------------------------------------------------------

    /**
     * The chance that the first of two will win.
     *
     * <p>{@code (s1/s2)^weight / (1 + (s1/s2)^weight)}. At weight 1, 300 against 100 wins three
     * times in four. At weight 0 or below, or when either strength is not positive, it is a coin.
     * Equal strengths are an even game at every weight.
     */
    public static double winChance(double strengthA, double strengthB, double weight) {
        if (strengthA <= 0.0 || strengthB <= 0.0 || weight <= 0.0) {
            return 0.5;
        }
        // Same as the documented formula, rearranged: 300 against 100 at weight 1 gives ratio 1/3,
        // so 1/(1+1/3) = 0.75. If B is so small against A that the ratio underflows to 0, the
        // chance is 1.0.
        double ratio = Math.pow(strengthB / strengthA, weight);
        if (!Double.isFinite(ratio)) {
            // One side astronomically stronger. The other cannot win.
            return strengthB > strengthA ? 0.0 : 1.0;
        }
        return 1.0 / (1.0 + ratio);
    }

    /**
     * The multiple the random mode lands on: {@code fraction} of the way between the two percents,
     * in whichever order they are given.
     */
    public static double roll(double fraction, int minPercent, int maxPercent) {
        int lo = Math.min(minPercent, maxPercent);
        int hi = Math.max(minPercent, maxPercent);
        // fraction is expected in [0,1). For 50-150 at 0.5: (50 + 0.5*100)/100 = 1.0. Swapped
        // bounds give the same result.
        return (lo + fraction * (hi - lo)) / 100.0;
    }

    // --- who comes ---------------------------------------------------------

    /**
     * The saga mobs this player has beaten, with the values of their kill objectives.
     *
     * <p>Read from the player's completed quests, and empty when story guests are turned off. Only
     * quests DragonMineZ marks as saga quests count, and only objectives to kill exactly one mob of
     * a known entity type. The strongest {@link #MOST} are returned, strongest first.
     */
    public static List<Guest> met(ServerPlayer host) {
        List<Guest> out = new ArrayList<>();
        if (!ComfortConfig.cupStoryGuests()) {
            return out;
        }
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, host).orElse(null);
        PlayerQuestData pqd = data == null ? null : data.getPlayerQuestData();
        if (pqd == null) {
            return out;
        }

        Map<String, Guest> best = new LinkedHashMap<>();
        for (String key : pqd.getCompletedQuestIds()) {
            Quest quest = QuestRegistry.getQuest(key);
            if (quest == null || !quest.isSagaQuest()) {
                continue;
            }
            for (QuestObjective objective : quest.getObjectives()) {
                // Tag objectives and kills of more than one mob give no single mob to fight, so
                // they are skipped.
                if (!(objective instanceof KillObjective kill) || kill.isTag() || kill.getCount() != 1) {
                    continue;
                }
                if (kill.getEntityId() == null || kill.getHealth() <= 0.0) {
                    continue; // a mob the id of which we do not know is one we cannot fight
                }
                EntityType<?> type = kill.resolveEntityType();
                if (type == null) {
                    continue; // the entity type no longer exists
                }
                Values v = new Values(kill.getHealth(), kill.getMeleeDamage(), kill.getKiDamage(), Math.max(1, kill.getAiTier()));
                // Keyed by entity id. With equal health, the guest found first stays.
                Guest before = best.get(kill.getEntityId());
                // A mob beaten in two quests is one guest, with the higher health.
                if (before == null || before.values().health() < v.health()) {
                    best.put(kill.getEntityId(), new Guest(kill.getEntityId(), type.m_20676_().getString(), v));
                }
            }
        }
        out.addAll(best.values());
        // Negated for strongest first. The sort is stable, so equal strengths keep quest order.
        out.sort(Comparator.comparingDouble((Guest g) -> -strength(g.values())));
        // Copied so the returned list does not stay a view of the longer one.
        return out.size() > MOST ? new ArrayList<>(out.subList(0, MOST)) : out;
    }

    // --- one fighter's values ----------------------------------------------

    static double hostHealth(ServerPlayer host) {
        return host.m_21233_();
    }

    static Values values(Mode mode, Values dmz, ServerPlayer host, int percent) {
        // A random multiple is drawn on every call, whatever the mode; only RANDOM uses it.
        double r = roll(RANDOM.nextDouble(), ComfortConfig.cupRandomMin(), ComfortConfig.cupRandomMax());
        return apply(mode, dmz, hostHealth(host), r, percent);
    }

    /**
     * Straight from the entity type's default attributes: its max health, and its attack damage
     * (1 without one) as both melee and ki. null for an unknown type, one without default
     * attributes or max health, or one without health.
     */
    static Values ofType(String typeId) {
        EntityType<?> type = typeId == null ? null
                : ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(typeId));
        AttributeSupplier supplier = type == null ? null
                : DefaultAttributes.m_22301_(type) ? DefaultAttributes.m_22297_(type) : null;
        if (supplier == null || !supplier.m_22258_(Attributes.f_22276_)) {
            return null;
        }
        double health = supplier.m_22253_(Attributes.f_22276_);
        double damage = supplier.m_22258_(Attributes.f_22281_) ? supplier.m_22253_(Attributes.f_22281_) : 1.0;
        // Types read this way always get tier 2; zero health gives null, like a missing type.
        return health > 0.0 ? new Values(health, damage, damage, 2) : null;
    }

    static Values of(TournamentDefinition.Fighter f) {
        return new Values(f.healthOr(100), f.meleeDamageOr(5), f.kiDamageOr(5), f.aiTierOr(2));
    }

    // --- the winner --------------------------------------------------------

    /** Remember the run whose matches {@link #roll(String, String)} decides next. */
    public static void drawing(Tournament.Run run) {
        drawing = run == null ? null : run.getTournamentId();
    }

    private static Map<String, Values> valuesOf(String runId) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Only cup runs on a running server have stored values.
        if (server == null || !CupRules.ours(runId)) {
            return null;
        }
        CupState.Entry e = CupState.of(server).get(runId);
        return e == null ? null : e.guests();
    }

    // --- the fighter ---------------------------------------------------------

    /**
     * Build the definition a guest fights with, out of the values stored for the cup run.
     * null for a slot we hold no values for.
     */
    public static TournamentDefinition.Fighter fighter(Tournament.Bracket bracket, String slot) {
        if (bracket == null || slot == null) {
            return null;
        }
        Map<String, Values> map = valuesOf(bracket.getTournamentId());
        Values v = map == null ? null : map.get(slot);
        if (v == null) {
            return null;
        }
        TournamentDefinition.Fighter f = new TournamentDefinition.Fighter();
        f.setEntityId(slot);
        f.setHealth(v.health());
        f.setMeleeDamage(v.melee());
        f.setKiDamage(v.ki());
        f.setAiTier(v.tier());
        // The stored values are used as they are, without growing from round to round.
        f.setPerRoundScaling(1.0);
        return f;
    }

    private static double strengthOf(String runId, String slot) {
        Map<String, Values> map = valuesOf(runId);
        // Stored values win over the definition's own fighter values.
        if (map != null && map.get(slot) != null) {
            return strength(map.get(slot));
        }
        // No stored values: look the slot up in the definition. Unknown slot, no strength.
        TournamentDefinition def = ConfigManager.getTournament(runId);
        if (def == null) {
            return 0.0;
        }
        // A copy, so adding champion and semifinalist does not change the definition's list. Those
        // may be null, which the loop skips.
        List<TournamentDefinition.Fighter> named = new ArrayList<>(def.getContenders());
        named.add(def.getChampion());
        named.add(def.getSemifinalist());
        if (def.hasFinalist()) {
            named.add(def.getFinalist());
        }
        for (TournamentDefinition.Fighter f : named) {
            if (f != null && slot.equals(f.getEntityId())) {
                return strength(of(f));
            }
        }
        // A strength of 0 makes winChance return 0.5, so an unknown slot fights a coin flip.
        return 0.0;
    }

    /**
     * Who wins between these two computer fighters, in the run set by {@link #drawing}, drawn by
     * {@link #winChance} with the configured weight.
     *
     * <p>null when the run is not one of ours, when a slot is null or empty, or when either slot is
     * a player's.
     */
    public static String roll(String slotA, String slotB) {
        // Read once, so the whole draw uses the same run even if drawing is set again meanwhile.
        String run = drawing;
        if (run == null || !CupRules.ours(run)) {
            return null;
        }
        if (slotA == null || slotB == null || slotA.isEmpty() || slotB.isEmpty()) {
            return null;
        }
        // Returning null leaves matches with a player to be decided elsewhere.
        if (Tournament.Bracket.isPlayerSlot(slotA) || Tournament.Bracket.isPlayerSlot(slotB)) {
            return null;
        }
        double chance = winChance(strengthOf(run, slotA), strengthOf(run, slotB), ComfortConfig.cupWeight());
        // nextDouble is below 1, so a chance of 1.0 always picks A and 0.0 always picks B.
        return RANDOM.nextDouble() < chance ? slotA : slotB;
    }

    // --- the self-test -----------------------------------------------------

    public static List<String> check() {
        // One message per broken rule; an empty list means every rule held.
        List<String> out = new ArrayList<>();
        Values goku = new Values(1000, 100, 50, 3);

        // In DMZ mode host health, roll and percent must all be ignored.
        if (!goku.equals(apply(Mode.DMZ, goku, 5, 2.0, 300))) {
            out.add("cup guests: DragonMineZ' mode changed the values");
        }
        // Host 500 against guest health 1000 gives factor 0.5: 500/50/25, tier kept at 3.
        Values scaled = apply(Mode.SCALED, goku, 500, 1.0, 100);
        if (scaled.health() != 500 || scaled.melee() != 50 || scaled.ki() != 25 || scaled.tier() != 3) {
            out.add("cup guests: the scaled mode does not give the host's health with the guest's proportions");
        }
        // Percent 5 is held at 10, so health is 100. Percent 250 turns melee 100 into 250.
        Values free = apply(Mode.FREE, goku, 0, 1.0, 5);
        if (free.health() != 100 || apply(Mode.FREE, goku, 0, 1.0, 250).melee() != 250.0) {
            out.add("cup guests: the free percent is not applied, or not held at its lowest 10 %");
        }
        // The luck: 50-150 must land between its own percents, whatever is rolled.
        if (apply(Mode.RANDOM, goku, 0, 1.5, 100).ki() != 75.0
                || roll(0.0, 50, 150) != 0.5 || roll(0.5, 50, 150) != 1.0 || roll(0.5, 150, 50) != 1.0) {
            out.add("cup guests: the random roll is not between the owner's percents");
        }
        // 100 against 300 at weight 2 gives ratio 9, so 1/10. The 1e300 case underflows the ratio
        // to 0 and must give exactly 1.0.
        if (winChance(100, 100, 1.0) != 0.5 || winChance(300, 100, 1.0) != 0.75
                || winChance(300, 100, 0.0) != 0.5 || winChance(0, 100, 1.0) != 0.5
                || winChance(100, 300, 2.0) != 0.1 || winChance(1e300, 1e-300, 4.0) != 1.0) {
            out.add("cup guests: the strength chance is not ratio^weight, a coin at weight 0, or breaks on extremes");
        }
        if (strength(goku) <= strength(new Values(1000, 10, 10, 3)) || strength(null) != 0.0) {
            out.add("cup guests: a harder hitter is not stronger");
        }
        if (Mode.of(2) != Mode.RANDOM || Mode.of(9) != Mode.DMZ || Mode.of(-1) != Mode.DMZ) {
            out.add("cup guests: an unknown mode from the client is not read as DragonMineZ'");
        }
        return out;
    }
}
