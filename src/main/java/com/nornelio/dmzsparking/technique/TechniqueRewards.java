package com.nornelio.dmzsparking.technique;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestUnlocks;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.quest.rewards.KiTechniqueReward;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.galaxy.GalaxyState;
import com.nornelio.dmzsparking.galaxy.Planets;
import com.nornelio.dmzsparking.living.CompanionPeople;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class TechniqueRewards {

    private TechniqueRewards() {}

    /**
     * Every technique this class can give, for the startup check: the quest rewards, the learning ways,
     * Bardock's lesson and hakai.
     */
    public static List<String> ids() {
        // The set drops repeats such as eraser_cannon, which is earned through two quests, and
        // keeps first-seen order; the returned list cannot be changed.
        Set<String> out = new LinkedHashSet<>();
        REWARDS.forEach(reward -> out.add(reward.technique()));
        LearningWays.WAYS.forEach(way -> out.add(way.technique()));
        out.add(BARDOCK_TECHNIQUE);
        out.add("hakai");
        return List.copyOf(out);
    }

    /** Gives a technique for a rank; {@code active} decides whether anything happens. */
    static boolean giveRank(ServerPlayer player, String technique, String why, boolean active) {
        // With active unset, mayAct refuses every act, so the player and the record stay
        // unchanged.
        return settle(player, technique, true, why, active);
    }

    // Switches: the automatic quest rewards, Bardock's lesson and the learning ways.
    static final boolean ACTIVE = false;
    static final boolean BARDOCK_LESSON = true;
    static final boolean LEARNING_WAYS = true;

    /** The techniques the learning ways may give. */
    static final Set<String> WAY_TECHNIQUES = Set.of(
        "kamehameha_black", "kamehameha_black_super", "eraser_cannon", "omega_blaster",
        "revenge_death_ball", "negative_karma_ball", "kamehameha_divine", "kamehameha_supreme",
        "unpolished_instinct");

    /** Gives a learning way's technique - only one of {@link #WAY_TECHNIQUES}. */
    static boolean giveWay(ServerPlayer player, String technique, String why) {
        // The check runs first, so a technique outside the set never reaches settle and nothing is
        // recorded for it.
        return WAY_TECHNIQUES.contains(technique) && settle(player, technique, true, why, true);
    }

    /** A technique given for a quest, found by its title and, if set, one of its kill targets. */
    record Reward(String technique, String questTitle, String target) {}

    /** The quest rewards; a technique may be earned through several quests. */
    static final List<Reward> REWARDS = List.of(
        new Reward("eraser_cannon", "quest.dmzsparking.movies.103.name", "dmzsparking:saga_mv_broly_wrath"),
        new Reward("omega_blaster", "quest.dmzsparking.movies.105.name", "dmzsparking:saga_mv_broly_lssj"),
        new Reward("kamehameha_black", "quest.dmzsparking.black.1.name", "dmzsparking:saga_goku_black"),
        new Reward("eraser_cannon", "quest.dmzsparking.film_broly.2.name", "dmzsparking:saga_super_broly_ikari"),
        new Reward("omega_blaster", "quest.dmzsparking.film_broly.5.name", "dmzsparking:saga_super_broly_lssj"),
        new Reward("kamehameha_black_super", "quest.dmzsparking.black.5.name", "dmzsparking:saga_goku_black_rose"),
        // Revenge Death Ball: from DragonMineZ' GT quest and from ours
        new Reward("revenge_death_ball", "dmz.quest.gt20.name", "dragonminez:saga_super_baby_vegeta2"),
        new Reward("revenge_death_ball", "quest.dmzsparking.gt.12.name", "dmzsparking:saga_gt_baby_oozaru"),
        // Negative Karma Ball: from DragonMineZ' GT quest and from ours
        new Reward("negative_karma_ball", "dmz.quest.gt46.name", "dragonminez:saga_omega_shenron"),
        new Reward("negative_karma_ball", "quest.dmzsparking.gt.31.name", "dmzsparking:saga_gt_omega"));

    // Bardock's lesson: his technique, the quest that ends the Frieza saga, and Bardock as a companion person.
    static final String BARDOCK = "bardock";
    static final String BARDOCK_TECHNIQUE = "final_spirit_cannon";
    static final String FRIEZA_DONE = "dmz.quest.frieza16.name";
    static final String NO_TARGET = "";

    /** Bardock's id among the companion people. */
    static final String BARDOCK_PERSON = "vegeta:bardock";

    public static boolean bardockTeaches(ServerPlayer player, Object body) { return false; }

    /** Whether Bardock can no longer teach: Vegeta is destroyed, or Bardock was met and is dead. */
    static boolean bardockGone(MinecraftServer server) {
        // Without a server, Bardock is treated as still able to teach.
        if (server == null) {
            return false;
        }
        boolean vegetaDestroyed = GalaxyState.planetState(GalaxyState.of(server).data(), Planets.VEGETA.id())
            == GalaxyState.PlanetState.DESTROYED;
        boolean bardockRecorded = CompanionPeople.exists(server, BARDOCK_PERSON);
        // Alive is only asked for a recorded Bardock; an unrecorded one counts as not alive but is
        // excluded by withoutBardock.
        boolean bardockAlive = bardockRecorded && CompanionPeople.alive(server, BARDOCK_PERSON);
        // The Frieza saga is passed as done, so only Vegeta's state and Bardock's record decide
        // here.
        return withoutBardock(true, vegetaDestroyed, bardockRecorded, bardockAlive);
    }

    static boolean withoutBardock(boolean friezaDone, boolean vegetaDestroyed, boolean bardockRecorded, boolean bardockAlive) {
        // Bardock counts as gone only if he was recorded and is not alive; a Bardock never met
        // keeps the lesson open unless Vegeta is destroyed.
        return friezaDone && (vegetaDestroyed || (bardockRecorded && !bardockAlive));
    }

    /** What to do with a technique: give it if earned and new, only remember it if owned, nothing if given before or not earned. */
    static Act decide(boolean earned, boolean alreadyKnown, boolean alreadyGiven) {
        // A record of an earlier give wins over everything else, so a technique the player removed
        // after getting it is never given a second time.
        if (alreadyGiven || !earned) {
            return Act.NOTHING;
        }
        // Owned without a record: only remember it
        return alreadyKnown ? Act.MARK : Act.GIVE;
    }

    /** The technique a quest with this title and these kill targets earns, or null. */
    static String rewardFor(String questTitle, List<String> targets) {
        // The first matching reward in list order wins; a quest matching two rewards earns only
        // the first one's technique.
        for (Reward reward : REWARDS) {
            if (marks(questTitle, targets, reward.questTitle(), reward.target())) {
                return reward.technique();
            }
        }
        return null;
    }

    /** A quest matches by its title, and by one of its kill targets if a target is set. */
    static boolean marks(String title, List<String> targets, String questTitle, String target) {
        // The title must match exactly; with no target set, any list of kill targets matches, even
        // an empty one.
        return questTitle.equals(title) && (target.isEmpty() || targets.contains(target));
    }

    /** The kill targets of a quest's objectives. */
    static List<String> targets(Quest quest) {
        List<String> out = new ArrayList<>();
        // A quest without objectives yields an empty list, and kill objectives without an entity
        // id are skipped.
        if (quest.getObjectives() != null) {
            for (Object entry : quest.getObjectives()) {
                if (entry instanceof KillObjective kill && kill.getEntityId() != null) out.add(kill.getEntityId());
            }
        }
        return out;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onQuestCompleted(DMZEvent.QuestCompletedEvent event) {}

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {}

    private static final Set<String> AMBIGUOUS = ConcurrentHashMap.newKeySet();

    /**
     * Whether a quest number occurs exactly once in its saga. Completions are recorded by saga and
     * number, so for a shared number it is unclear which quest was completed.
     */
    static boolean unique(List<Integer> idsInSaga, int questId) {
        // Exactly one occurrence counts: [1, 12, 12, 20] gives 2 for 12 and [1, 20] gives 0, both
        // not unique.
        int seen = 0;
        for (int id : idsInSaga) if (id == questId) seen++;
        return seen == 1;
    }

    /**
     * Whether the player completed a quest with this title (and target), looked up by saga and number.
     * Quests sharing their number with another quest of their saga are skipped, see unique().
     */
    static boolean completed(ServerPlayer player, String questTitle, String questTarget) {
        for (Saga saga : QuestRegistry.getAllSagas().values()) {
            if (saga == null || saga.getQuests() == null) continue;
            // Null quests are left out of the count, so they cannot make a number look shared.
            List<Integer> ids = new ArrayList<>();
            for (Quest quest : saga.getQuests()) if (quest != null) ids.add(quest.getId());
            for (Quest quest : saga.getQuests()) {
                if (quest == null || !marks(quest.getTitle(), targets(quest), questTitle, questTarget)) continue;
                // Completions are looked up as saga id and quest number joined by a colon, for
                // example saga "x" with quest 12 gives "x:12".
                String key = saga.getId() + ":" + quest.getId();
                // The number is checked against every quest of the saga, not only the matching
                // ones: with ids [1, 12, 12, 20], quest 12 is skipped even if only one of the two
                // has this title.
                if (!unique(ids, quest.getId())) {
                    // The warning is logged once per saga and number for the life of the process;
                    // the concurrent set keeps this true when several players are checked at once.
                    if (AMBIGUOUS.add(key)) {
                        DMZSparking.LOGGER.warn("[Technique] {} ({}) shares its number with another quest of its saga - whose completion DragonMineZ recorded under it is unclear, so it gives no technique when looked back on.", key, questTitle);
                    }
                    continue;
                }
                // The first completed match in any saga is enough; several quests may share a
                // title.
                if (QuestUnlocks.isCompleted(player, key)) return true;
            }
        }
        return false;
    }

    /** Techniques given or remembered, kept in their own compound within PlayerPersisted. */
    static final String STORED = "dmzsparking_technikbelohnung";

    private static CompoundTag record(ServerPlayer player) {
        // Only reads; for a player without a record the lookups below find no flag, so given() is
        // false.
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128469_(STORED);
    }

    /** Whether the technique was given or remembered before. */
    static boolean given(ServerPlayer player, String technique) {
        return record(player).m_128471_(technique);
    }

    /**
     * Each compound is put back into its parent after the flag is set, so the flag is kept even
     * when PlayerPersisted or the stored compound did not exist yet.
     */
    private static void remember(ServerPlayer player, String technique) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        CompoundTag stored = persisted.m_128469_(STORED);
        stored.m_128379_(technique, true);
        persisted.m_128365_(STORED, stored);
        root.m_128365_("PlayerPersisted", persisted);
    }

    /** Gives Bardock's technique, whatever the automatic switch says. */
    public static boolean giveLesson(ServerPlayer player, String source) {
        // Force is set, so the lesson is given even while the automatic switch is off.
        return settle(player, BARDOCK_TECHNIQUE, true, source, true);
    }

    /** Whether the player has Bardock's technique - given by us or known already. */
    public static boolean lessonGiven(ServerPlayer player) {
        if (given(player, BARDOCK_TECHNIQUE)) return true;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // True also for a technique recorded earlier and since removed, since the record is
        // checked first.
        return stats != null && stats.getBaseTechniques() != null
            && stats.getBaseTechniques().getUnlockedTechniques().containsKey(BARDOCK_TECHNIQUE);
    }

    /** Whether the player completed a quest with this title, whatever its targets. */
    public static boolean completedQuest(ServerPlayer player, String questTitle) {
        // No target is set, so the quest matches by its title whatever its kill targets.
        return completed(player, questTitle, NO_TARGET);
    }

    private static boolean settle(ServerPlayer player, String technique, boolean earned, String source) {
        // Force is unset here, so mayAct refuses every act and this overload always returns false
        // without writing anything.
        return settle(player, technique, earned, source, false);
    }

    /** Turns {@link #decide} into what the player gets; nothing happens unless {@code force} is set. */
    private static boolean settle(ServerPlayer player, String technique, boolean earned, String source, boolean force) {
        // Without the stats capability or its techniques nothing is given or remembered, so a
        // later call can still act.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || stats.getBaseTechniques() == null) return false;
        boolean alreadyKnown = stats.getBaseTechniques().getUnlockedTechniques().containsKey(technique);
        Act act = decide(earned, alreadyKnown, given(player, technique));
        // With force unset, mayAct refuses GIVE and MARK alike, so not even the record is written.
        if (!mayAct(force, act)) return false;
        switch (act) {
            case MARK -> {
                // owned without a record: only remember it
                remember(player, technique);
                // MARK writes the record but returns false, because nothing new was given.
                DMZSparking.LOGGER.info("[Technique] {} already knows {} - {}, nothing given, remembered.", player.m_36316_().getName(), technique, source);
                return false;
            }
            case GIVE -> {
                // only techniques registered as ours are given
                KiAttackData attack = PredefinedTechniques.REGISTRY.get(technique);
                // Both a registry entry and ownership are required; failing either, nothing is
                // remembered, so the technique can be given once it is registered.
                if (attack == null || !TechniqueCatalog.isOurs(technique)) {
                    DMZSparking.LOGGER.warn("[Technique] {} is not registered as ours - {} gets nothing for {}.", technique, player.m_36316_().getName(), source);
                    return false;
                }
                new KiTechniqueReward(attack).giveReward(player);
                // if DragonMineZ did not add it, nothing is remembered and it is tried again later
                if (!stats.getBaseTechniques().getUnlockedTechniques().containsKey(technique)) {
                    DMZSparking.LOGGER.warn("[Technique] DragonMineZ did not give {} to {} ({}) - tried again at the next login.", technique, player.m_36316_().getName(), source);
                    return false;
                }
                // Remembered only after the unlock is confirmed, so a give that failed above
                // leaves no record and the technique stays open for a later try.
                remember(player, technique);
                // send the new technique list to the player and those tracking them
                NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
                player.m_213846_(Component.m_237110_("technique.dmzsparking.reward.learned",
                    Component.m_237115_(attack.getName())).m_130940_(ChatFormatting.AQUA));
                DMZSparking.LOGGER.info("[Technique] {} learned {} - {}.", player.m_36316_().getName(), technique, source);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Startup check of the switch, the rules and the registry; returns what is wrong.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // mayAct must refuse everything without the switch and act on GIVE with it; any other
        // outcome is reported.
        if (mayAct(false, Act.GIVE) || mayAct(false, Act.MARK)
            || mayAct(true, Act.NOTHING) || !mayAct(true, Act.GIVE)) {
            wrong.add("the switch does not hold: something is given or written while the automatic ways are off");
        }
        // The learning ways give nine techniques, Bardock's not among them
        if (WAY_TECHNIQUES.contains(BARDOCK_TECHNIQUE) || WAY_TECHNIQUES.size() != 9) {
            wrong.add("the learning ways' switch or their techniques are not the nine agreed");
        }

        if (decide(true, false, false) != Act.GIVE) wrong.add("an earned technique not owned is not given");
        if (decide(true, false, true) != Act.NOTHING) wrong.add("a technique given before (and removed by the player) would be given twice");
        if (decide(true, true, false) != Act.MARK) wrong.add("a technique owned already is not only remembered");
        if (decide(false, false, false) != Act.NOTHING || decide(false, true, false) != Act.NOTHING) {
            wrong.add("a technique is given without its quest");
        }
        // other quests give no technique
        if (rewardFor("dmz.quest.gt21.name", List.of("dragonminez:saga_baby")) != null
            || rewardFor("quest.dmzsparking.black.4.name", List.of()) != null
            || rewardFor("", List.of()) != null) {
            wrong.add("somebody else's quest gives a technique");
        }
        if (!"kamehameha_black".equals(rewardFor("quest.dmzsparking.black.1.name", List.of("dmzsparking:saga_goku_black")))
            || !"omega_blaster".equals(rewardFor("quest.dmzsparking.movies.105.name", List.of("dmzsparking:saga_mv_broly_lssj")))) {
            wrong.add("a story quest gives the wrong technique");
        }
        // Revenge Death Ball from our GT quest and from DragonMineZ' one
        if (!"revenge_death_ball".equals(rewardFor("quest.dmzsparking.gt.12.name", List.of("dmzsparking:saga_gt_baby_oozaru")))
            || !"revenge_death_ball".equals(rewardFor("dmz.quest.gt20.name", List.of("dragonminez:saga_super_baby_vegeta2")))
            // Negative Karma Ball likewise
            || !"negative_karma_ball".equals(rewardFor("quest.dmzsparking.gt.31.name", List.of("dmzsparking:saga_gt_omega")))
            || !"negative_karma_ball".equals(rewardFor("dmz.quest.gt46.name", List.of("dragonminez:saga_omega_shenron")))) {
            wrong.add("an old or a DragonMineZ GT quest is not recognised");
        }
        // title and target must both match
        if (rewardFor("dmz.quest.gt20.name", List.of("dmzsparking:saga_gt_dragon5")) != null
            || rewardFor("quest.dmzsparking.gt.20.name", List.of("dmzsparking:saga_gt_dragon5")) != null
            || rewardFor("quest.dmzsparking.gt.12.name", List.of("dragonminez:saga_piccolo_kami")) != null) {
            wrong.add("a GT quest gives a technique by its number or title alone");
        }
        // a quest number is clear only when it occurs once in its saga
        if (!unique(List.of(1, 12, 20), 12)
            || unique(List.of(1, 12, 12, 20), 12)
            || unique(List.of(1, 20), 12)) {
            wrong.add("a quest number shared in its saga is taken as clear");
        }
        // the end of the Frieza saga is matched by its title alone
        if (!marks(FRIEZA_DONE, List.of(), FRIEZA_DONE, NO_TARGET)) {
            wrong.add("the end of DragonMineZ' Frieza saga is not recognised");
        }
        // Bardock's technique is given once Vegeta fell or Bardock is dead
        if (!withoutBardock(true, true, false, false) || !withoutBardock(true, false, true, false)
            || !withoutBardock(true, true, true, true)) {
            wrong.add("Bardock's technique is withheld although Vegeta fell or Bardock is dead");
        }
        // but not without the Frieza saga, with Bardock alive, or for a Bardock never met
        if (withoutBardock(false, true, true, false) || withoutBardock(true, false, true, true)
            || withoutBardock(true, false, false, false)) {
            wrong.add("Bardock's technique is given without the Frieza saga, with Bardock alive, or for a Bardock never met");
        }
        // every technique that can be given must be ours in the registry
        for (String technique : ids()) {
            if (!TechniqueCatalog.isOurs(technique)) {
                wrong.add(technique + " is no technique of ours in the registry - nothing could be given");
            }
        }
        return wrong;
    }

    /**
     * GIVE unlocks and remembers, MARK only remembers an owned technique, NOTHING leaves
     * everything as it is.
     */
    enum Act { GIVE, MARK, NOTHING }

    /**
     * Acts only when active and the act is GIVE or MARK; NOTHING is never acted on.
     */
    static boolean mayAct(boolean active, Act act) { return active && act != Act.NOTHING; }
}
