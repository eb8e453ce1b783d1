package com.nornelio.dmzsparking.story;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestPrerequisites;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.galaxy.GalaxyEvents;
import com.nornelio.dmzsparking.galaxy.GalaxyState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Stages {

    // Running site searches, per event id.
    private static final Map<String, StageSearch.Job> SEARCHES = new ConcurrentHashMap<>();
    // Pods already struck this run, keyed "eventId#podIndex".
    private static final Set<String> STRUCK = ConcurrentHashMap.newKeySet();

    /**
     * The arrival of one stage: while planned it verifies its craters and schedules the pods'
     * flights; once incoming, each pod comes down at its own impact tick.
     */
    private static void tickArrival(MinecraftServer server, ServerLevel level, StoryEvent event,
                                    Stage stage, GalaxyState.StageState state, CompoundTag data, long now) {
        int r = stage.craterRadius();
        List<BlockPos> craters = stage.craters();
        // The pod index is read from the stored stage, so it follows the markPod call made once
        // the site is verified.
        List<BlockPos> held = StructurePods.dug(craters, StructurePods.podIndex(GalaxyState.stage(data, event.id())));
        if (state == GalaxyState.StageState.PLANNED_UNVERIFIED || state == GalaxyState.StageState.PLANNED) {
            // Preparation is gated per event; when mayPrepare refuses, this tick does nothing and
            // the next tick tries again.
            if (!Arrival.mayPrepare(level, event.id())) return;
            Arrival.hold(level, event.id(), held, heldRadius(event.id(), r));
            // Nothing goes on until every dug crater's disc is loaded.
            for (BlockPos crater : held) {
                if (!StageSearch.discLoaded(level, crater, heldRadius(event.id(), r))) return;
            }
            if (state == GalaxyState.StageState.PLANNED_UNVERIFIED) {
                // A PENDING clearance means the structures around the craters are not known yet.
                // The candidate is neither accepted nor refused, only retried on a later tick.
                if (StructureClearance.check(level, craters).verdict() == StructureClearance.Verdict.PENDING) {
                    Arrival.stillLoading(event.id(), now);
                    return;
                }
                List<BlockPos> grounds = new ArrayList<>();
                for (BlockPos crater : craters) {
                    StringBuilder why = new StringBuilder();
                    // relaxed() picks the last-resort validator. It gets neither the placement nor
                    // the other stages' centres, and every crater accepted by it is logged as a
                    // warning.
                    StageSearch.Validated ok = relaxed(event.id())
                            ? StageSearch.validateRelaxed(level, crater.m_123341_(), crater.m_123343_(), r, why)
                            : StageSearch.validate(level, crater.m_123341_(), crater.m_123343_(),
                            event.placement(), otherStageCentres(server, event.id()), why, r);
                    if (ok != null && relaxed(event.id())) {
                        DMZSparking.LOGGER.warn("[Story] crater {} of the arrival of {} lands by the last resort - {}.",
                                grounds.size() + 1, event.id(), why);
                    }
                    // One refused crater throws out the whole candidate, even after earlier
                    // craters passed. grounds.size() + 1 is the 1-based number of the crater that
                    // failed.
                    if (ok == null) {
                        // The candidate is dropped and its search told why.
                        GalaxyEvents.discardUnverifiedStage(server, event.id(), "crater " + (grounds.size() + 1) + ": " + why);
                        Arrival.release(server, event.id(), "the world refused the candidate");
                        StageSearch.Job refused = SEARCHES.get(event.id());
                        if (refused != null) refused.refused(why.toString(), stage.center());
                        return;
                    }
                    grounds.add(ok.ground());
                }
                // With a single validated crater and more than one pod, the second crater is the
                // pod structure's position.
                BlockPos podGround = grounds.size() == 1 && event.scene().pods() > 1
                        ? StructurePods.podFor(server, event) : null;
                // The verified stage is rebuilt from the validated grounds. Its second crater is
                // the second ground if there is one, otherwise the pod structure's position,
                // otherwise none.
                Stage verified = Stage.arrival(event.id(), stage.dimension(), grounds.get(0),
                        grounds.size() > 1 ? grounds.get(1) : podGround,
                        r, stage.detectRadius(), stage.fightRadius());
                CompoundTag verifiedData = verified.save();
                // Marking index 1 is what later makes the INCOMING branch treat that crater as the
                // pod structure and dig nothing there.
                if (podGround != null) StructurePods.markPod(verifiedData, 1);
                // If the verification is not recorded, the stage stays unverified and the whole
                // check runs again on a later tick.
                if (!GalaxyEvents.verifyStage(server, event.id(), verifiedData)) return;
                DMZSparking.LOGGER.info("[Story] site for the arrival of {} verified: craters at {}; the chunks came in {} ticks.",
                        event.id(), grounds, Arrival.heldForTicks(event.id(), now));
                // Reassigned so the schedule below is built from the verified craters, not from
                // the candidate's.
                stage = verified;
                craters = stage.craters();
            }
            // The schedule: every pod's impact tick and where its flight starts.
            long[] impactAts = new long[craters.size()];
            double[][] from = new double[craters.size()][];
            for (int i = 0; i < craters.size(); i++) {
                Arrival.Flight flight = Arrival.flightTo(level, craters.get(i), event.id());
                // Pod i lands 300 ticks from now plus i times the second-pod delay. For example,
                // with now = 1000 and a delay of 100, the first pod lands at 1300 and the second
                // at 1400. The 15 s in the log below is these 300 ticks at 20 ticks per second, so
                // both change together.
                impactAts[i] = now + 300L + (long) i * event.scene().secondPodDelay();
                from[i] = new double[]{flight.start().f_82479_, flight.start().f_82480_, flight.start().f_82481_};
            }
            if (GalaxyEvents.incomingArrival(server, event.id(), impactAts, 300, from)) {
                // The search is dropped only once the arrival is recorded as incoming. Until then
                // every tick builds the schedule again.
                SEARCHES.remove(event.id());
                for (ServerPlayer player : level.m_6907_()) {
                    player.m_5661_(Component.m_237115_(
                            craters.size() > 1 ? "message.dmzsparking.story.meteors"
                                    : "message.dmzsparking.story.meteor")
                            .m_130940_(ChatFormatting.GOLD), false);
                }
                DMZSparking.LOGGER.info("[Story] the arrival of {} is INCOMING: {} pod(s), first impact in {} s at {}.",
                        event.id(), craters.size(), 15, craters);
            }
            return;
        }
        if (state != GalaxyState.StageState.INCOMING) return;
        // INCOMING: each pod comes down at its own impact tick; the last crater ends the arrival.
        Arrival.hold(level, event.id(), held, r);
        double[][] flights = GalaxyState.flights(data, event.id());
        if (flights == null) return;
        for (int i = 0; i < flights.length && i < craters.size(); i++) {
            // Row i holds pod i's impact tick at index 0 and a flag at index 5 stored as a double.
            // Above 0.5 counts as set, and the pod is skipped.
            if (flights[i][5] > 0.5 || now < (long) flights[i][0]) continue;
            String key = event.id() + "#" + i;
            // STRUCK keeps a pod from coming down twice on later ticks before its crater is
            // recorded as built.
            if (STRUCK.contains(key)) continue;
            BlockPos crater = craters.get(i);
            if (i == StructurePods.podIndex(GalaxyState.stage(data, event.id()))) {
                // The pod's crater holds DragonMineZ' own structure: nothing is dug there.
                STRUCK.add(key);
                Arrival.land(level, key);
                GalaxyEvents.craterBuilt(server, event.id(), i);
                // thunderOnce lets only the first pod to come down announce the arrival.
                if (GalaxyEvents.thunderOnce(server, event.id())) {
                    Arrival.announce(level, stage, event, now);
                }
                DMZSparking.LOGGER.info("[Story] the arrival of {}: pod {} came down at DragonMineZ' {} at {} - nothing dug there.",
                        event.id(), i + 1, event.podStructure(), crater);
            } else if (!StageSearch.discLoaded(level, crater, r)) {
                Arrival.stillLoading(event.id(), now);
            } else {
                // Copied into an effectively final local for the lambda.
                int idx = i;
                STRUCK.add(key);
                Arrival.land(level, key);
                // The crater is recorded as built only when the strike runs its callback.
                CrashSite.strike(level, crater, r, () -> GalaxyEvents.craterBuilt(server, event.id(), idx));
                if (GalaxyEvents.thunderOnce(server, event.id())) {
                    Arrival.announce(level, stage, event, now);
                }
                DMZSparking.LOGGER.info("[Story] the arrival of {}: pod {} struck at {} in {}.",
                        event.id(), i + 1, crater, stage.dimension());
            }
        }
        // The arrival ends only when every crater is recorded as built and the stage build
        // succeeds. The hold is released 200 ticks later.
        if (GalaxyState.allCratersBuilt(data, event.id()) && GalaxyEvents.buildStage(server, event.id(), null)) {
            Arrival.releaseLater(event.id(), now + 200L);
            DMZSparking.LOGGER.info("[Story] the arrival of {} is complete: {} crater(s) and wreck(s) at East City at {} - the world remembers it.",
                    event.id(), craters.size(), craters);
        }
    }

    /**
     * The scene: no craters - the stage IS its centre. Settling it validates the ground and
     * remembers the centre; the actors wait for a player to come near.
     */
    private static void tickScene(MinecraftServer server, ServerLevel level, StoryEvent event,
                                  Stage stage, GalaxyState.StageState state, long now) {
        // Scenes act only while planned. Once settled, this method does nothing.
        if (state != GalaxyState.StageState.PLANNED_UNVERIFIED && state != GalaxyState.StageState.PLANNED) return;
        if (!Arrival.mayPrepare(level, event.id())) return;
        // With a combat figure the hold is widened to cover the figure's fighting ground as well
        // as the disc.
        int held = holdRadius(stage.craterRadius(), combatWidth(event),
                !event.scene().combatFigure().isEmpty());
        Arrival.hold(level, event.id(), List.of(stage.center()), held);
        if (!StageSearch.discLoaded(level, stage.center(), held)) {
            Arrival.stillLoading(event.id(), now);
            return;
        }
        Vec3 grounds = null;
        // Validation runs only for an unverified candidate. An already verified stage goes
        // straight to settling.
        if (state == GalaxyState.StageState.PLANNED_UNVERIFIED) {
            if (StructureClearance.check(level, List.of(stage.center())).verdict() == StructureClearance.Verdict.PENDING) {
                Arrival.stillLoading(event.id(), now);
                return;
            }
            StringBuilder why = new StringBuilder();
            StageSearch.Validated ok = StageSearch.validate(level, stage.center().m_123341_(), stage.center().m_123343_(),
                    event.placement(), otherStageCentres(server, event.id()), why, stage.craterRadius(),
                    CrashSite.toleranceOf(event.scene().profile()));
            if (ok == null) {
                GalaxyEvents.discardUnverifiedStage(server, event.id(), why.toString());
                Arrival.release(server, event.id(), "the world refused the candidate");
                StageSearch.Job job = SEARCHES.get(event.id());
                if (job != null) job.refused(why.toString(), stage.center());
                return;
            }
            // The paprika scene refuses a candidate with more than PAPRIKA_MAX_TRUNKS tree
            // trunks in its disc.
            if (PAPRIKA.equals(event.scene().biome())) {
                int trunks = CrashSite.trunks(level, ok.ground(), stage.craterRadius());
                if (trunks > PAPRIKA_MAX_TRUNKS) {
                    why.append("too many trees: ").append(trunks)
                            .append(" trunks in the disc, at most ").append(PAPRIKA_MAX_TRUNKS);
                    GalaxyEvents.discardUnverifiedStage(server, event.id(), why.toString());
                    Arrival.release(server, event.id(), "the world refused the candidate");
                    StageSearch.Job job = SEARCHES.get(event.id());
                    if (job != null) job.refused(why.toString(), stage.center());
                    return;
                }
            }
            // A scene with a combat figure needs a point the figure can stand and fight on,
            // or the candidate is refused with the cause.
            if (!event.scene().combatFigure().isEmpty()) {
                grounds = combatPoint(level, event, ok.ground(), why);
                if (grounds == null) {
                    GalaxyEvents.discardUnverifiedStage(server, event.id(), why.toString());
                    Arrival.release(server, event.id(), "the world refused the candidate");
                    StageSearch.Job job = SEARCHES.get(event.id());
                    if (job != null) job.refused(why.toString(), stage.center());
                    return;
                }
            }
            Stage verified = Stage.scene(event.id(), stage.dimension(), ok.ground(), stage.craterRadius(),
                    stage.detectRadius(), stage.fightRadius(), event.scene().actors(), grounds);
            // If the verification is not recorded, nothing is settled this tick.
            if (!GalaxyEvents.verifyStage(server, event.id(), verified.save())) return;
            DMZSparking.LOGGER.info("[Story] site for the scene of {} verified: centre {}; plane rise {}; maximum residual {}; the chunks came in {} ticks.",
                    event.id(), ok.ground(),
                    String.format(java.util.Locale.ROOT, "%.1f", ok.fit().rise()),
                    String.format(java.util.Locale.ROOT, "%.1f", ok.fit().residual()),
                    Arrival.heldForTicks(event.id(), now));
        }
        // SEARCHES is cleared and the dressing placed only when settling succeeds.
        if (GalaxyEvents.settleStage(server, event.id())) {
            SEARCHES.remove(event.id());
            Arrival.releaseLater(event.id(), now + 200L);
            if (PAPRIKA.equals(event.scene().biome())) {
                SceneDressing.paprika(level, stage.center(), stage.craterRadius());
            }
            DMZSparking.LOGGER.info("[Story] the scene of {} is set at {} ({}) - nothing built, its actors come with the first player near.",
                    event.id(), stage.center(), event.scene().location());
        }
    }

    /**
     * The fighting ground: a point near {@code ground} where the scene's combat figure can stand,
     * or {@code null} with the reason appended to {@code why}.
     */
    private static Vec3 combatPoint(ServerLevel level, StoryEvent event, BlockPos ground, StringBuilder why) {
        EntityType<?> figure = ForgeRegistries.ENTITY_TYPES.getValue(
                ResourceLocation.m_135820_(event.scene().combatFigure()));
        if (figure == null) {
            why.append("the scene's combat figure ").append(event.scene().combatFigure()).append(" is no entity of this game");
            return null;
        }
        // The top centre of the ground block: x and z are shifted by 0.5 to the block's middle,
        // and y by 1 to stand on it.
        Vec3 centre = new Vec3(ground.m_123341_() + 0.5, ground.m_123342_() + 1.0, ground.m_123343_() + 0.5);
        WaitingActor.Stand room = new WaitingActor.Stand(event.scene().openSky(), figure);
        Vec3 grounds = WaitingActor.standable(level, centre, room);
        if (grounds == null) {
            // The 16 in this message matches the 16 holdRadius adds for the figure's walk. The
            // footprint is 2 * radius + 1 wide, so a radius of 2 needs a level 5 by 5.
            why.append("no combat point for ").append(figure.m_20676_().getString())
                    .append(" within ").append(16)
                    .append(" blocks of the centre - its hitbox (")
                    .append(figure.m_20678_()).append(" x ").append(figure.m_20679_())
                    .append(") needs a ").append(2 * WaitingActor.Stand.footprintRadius(figure.m_20678_()) + 1)
                    .append("-wide level footprint and ").append(WaitingActor.Stand.headroom(figure.m_20679_()))
                    .append(" free blocks");
            return null;
        }
        DMZSparking.LOGGER.info("[Story] combat point of {} for {} at {} {} {} - {} blocks from the centre; the waiting one stands and fights there, his larger form appears there.",
                event.id(), figure.m_20676_().getString(),
                (int) Math.floor(grounds.f_82479_), (int) Math.floor(grounds.f_82480_), (int) Math.floor(grounds.f_82481_),
                String.format(java.util.Locale.ROOT, "%.1f", grounds.m_82554_(centre)));
        return grounds;
    }

    /**
     * The radius preparation holds a site: its crater, widened for the combat figure's ground
     * when the scene has one.
     */
    public static int holdRadius(int craterRadius, double figureWidth, boolean combatFigure) {
        if (!combatFigure) return craterRadius;
        // Example: craterRadius 10 and a footprint radius of 1 give walk = max(2, 2) = 2 and a
        // hold of max(10, 16 + 2) = 18. The crater radius alone is kept when it is larger.
        int walk = Math.max(2, WaitingActor.Stand.footprintRadius(figureWidth) + 1);
        return Math.max(craterRadius, 16 + walk);
    }

    /** Hitbox width of the scene's combat figure, 0 if it has none. */
    private static double combatWidth(StoryEvent event) {
        // An empty figure id and an id unknown to the entity registry both give width 0.
        EntityType<?> figure = event.scene().combatFigure().isEmpty() ? null
                : ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.m_135820_(event.scene().combatFigure()));
        return figure == null ? 0.0D : figure.m_20678_();
    }

    // Events whose built stage has no fighting ground; each is warned about once.
    private static final Set<String> PLACEMENT_PENDING = ConcurrentHashMap.newKeySet();

    /** Translation keys of the fight refusals. */
    static final String LEVEL_SOLO = "message.dmzsparking.story.level_needed";
    static final String LEVEL_PARTY = "message.dmzsparking.story.level_needed_party";
    static final String GROUND = "message.dmzsparking.story.ground_not_ready";
    static final String PAPRIKA = "paprika_open_wasteland";
    static final int PAPRIKA_MAX_TRUNKS = 3;

    static final long PRESENCE_GUARD_TICKS = 40L;

    /**
     * Gives a built stage its combat point if it lacks one, and moves the waiting actors there.
     */
    private static void ensureCombatPoint(MinecraftServer server, ServerLevel level, StoryEvent event, Stage stage) {
        // Nothing is moved until the entities around the centre are loaded, or waiting actors
        // could be missed.
        if (!WaitingActor.entitiesLoaded(level, Vec3.m_82512_(stage.center()))) return;
        EntityType<?> figure = ForgeRegistries.ENTITY_TYPES.getValue(
                ResourceLocation.m_135820_(event.scene().combatFigure()));
        if (WaitingActor.onHold(level,
                new Vec3(stage.center().m_123341_() + 0.5, stage.center().m_123342_() + 1.0,
                        stage.center().m_123343_() + 0.5), figure)) return;
        StringBuilder why = new StringBuilder();
        Vec3 point = combatPoint(level, event, stage.center(), why);
        if (point == null) {
            // add() is true only the first time, so the warning is written once per event until a
            // point is found.
            if (PLACEMENT_PENDING.add(event.id())) {
                DMZSparking.LOGGER.warn("[Story] PLACEMENT_PENDING: the built stage of {} has no fighting ground - {}. Its confrontation is refused until the stage is re-planned.",
                        event.id(), why);
            }
            return;
        }
        if (!GalaxyEvents.setCombatPoint(server, event.id(), point)) return;
        // Cleared so that a later loss of the fighting ground warns again.
        PLACEMENT_PENDING.remove(event.id());
        // Assumes the stage has at least one actor spawn.
        Stage.ActorSpawn old = stage.actorSpawns().get(0);
        // A box 64 wide and 80 high centred on the old spawn: 32 blocks each way horizontally and
        // 40 up and down.
        AABB around = AABB.m_165882_(old.pos(), 64.0, 80.0, 64.0);
        // Observers and other events' waiting actors are left where they are.
        for (Entity idle : level.m_6249_((Entity) null, around,
                e -> WaitingActor.isWaiting(e) && !WaitingActor.isObserver(e)
                        && event.id().equals(WaitingActor.stageOf(e)))) {
            // Placed on the ground at the point, facing the stage centre. The velocity is zeroed
            // next so it does not drift off the point.
            idle.m_7678_(point.f_82479_, WaitingActor.groundedY(level, point), point.f_82481_,
                    StoryController.yawTowards(point, Vec3.m_82512_(stage.center())), 0.0F);
            idle.m_20256_(Vec3.f_82478_);
            DMZSparking.LOGGER.info("[Story] the waiting {} of {} moved from {} to the combat point {} {} {} - once, the stage keeps its centre.",
                    idle.m_6095_().m_20676_().getString(), event.id(), old.pos(),
                    (int) Math.floor(point.f_82479_), (int) Math.floor(point.f_82480_), (int) Math.floor(point.f_82481_));
        }
    }

    /**
     * A refused confrontation: its translation key, the players below the level, and the level needed.
     */
    public record Gate(String key, String below, int level) {

        /** Plain statement of which gate turned the confrontation back. */
        public String detail() {
            return GROUND.equals(key) ? "no fighting ground for the largest figure yet"
                    : "level " + level + " needed: " + below;
        }

        /** The chat line, in the recipient's own language. */
        MutableComponent line(StoryEvent event) {
            // Each key's translation takes its arguments in its own order, so the order differs
            // per key.
            if (LEVEL_PARTY.equals(key)) return Component.m_237110_(key, below, level, event.actorName());
            if (LEVEL_SOLO.equals(key)) return Component.m_237110_(key, event.actorName(), level);
            return Component.m_237110_(key, event.actorName());
        }
    }

    /**
     * A shared scene's fight: which players are below the level, and whether the combat figure
     * has a point to fight on. {@code null} means let in.
     */
    public static Gate sceneGate(StoryEvent event, int need, boolean hasCombatPoint,
                                 Map<String, Integer> partyLevels) {
        // Only shared scenes are gated. Every other kind is let in.
        if (event.kind() != StoryEvent.Kind.SHARED_SCENE) return null;
        // A need of 0 skips the level check. Otherwise, with need 20 and levels {A: 25, B: 18},
        // the party key is returned naming "B".
        if (need > 0) {
            List<String> below = new ArrayList<>();
            for (Map.Entry<String, Integer> member : partyLevels.entrySet()) {
                if (member.getValue() < need) below.add(member.getKey());
            }
            if (!below.isEmpty()) {
                // The solo key is used when the map holds the player alone, or is empty.
                return new Gate(partyLevels.size() <= 1 ? LEVEL_SOLO : LEVEL_PARTY,
                        String.join(", ", below), need);
            }
        }
        // The level gate is checked before the ground gate, so a party below the level is never
        // told about the ground.
        if (!event.scene().combatFigure().isEmpty() && !hasCombatPoint) {
            return new Gate(GROUND, "", need);
        }
        return null;
    }

    /** Level requirement the quest carries, {@code 0} if none. */
    static int levelFor(StoryEvent event, String questId) {
        // The event does not change the result; only the quest's own start conditions count.
        return dmzLevelFor(questId);
    }

    /** Highest LEVEL start condition of the quest, {@code 0} if none. */
    static int dmzLevelFor(String questId) {
        // A null id, an unknown quest, missing start requirements or a LEVEL condition without a
        // minimum all count as no requirement.
        Quest quest = questId == null ? null : QuestRegistry.getQuest(questId);
        QuestPrerequisites start = quest == null ? null : quest.getStartRequirements();
        int level = 0;
        if (start != null && start.conditions() != null) {
            for (QuestPrerequisites.Condition c : start.conditions()) {
                if (c.getType() == QuestPrerequisites.ConditionType.LEVEL && c.getMinLevel() != null) {
                    level = Math.max(level, c.getMinLevel());
                }
            }
        }
        return level;
    }

    /** Level of the player and of every member of the player's party, by name. */
    static Map<String, Integer> partyLevels(ServerPlayer player) {
        // Insertion order keeps the player first. A party member with the same name as an earlier
        // entry only replaces the level and keeps the position.
        Map<String, Integer> levels = new LinkedHashMap<>();
        levels.put(player.m_36316_().getName(), levelOf(player));
        for (ServerPlayer ally : PartyManager.getAllPartyMembers(player)) {
            if (ally == null) continue;
            levels.put(ally.m_36316_().getName(), levelOf(ally));
        }
        return levels;
    }

    /** The player's level, 0 without stats. */
    private static int levelOf(ServerPlayer player) {
        // A player without the stats capability counts as level 0.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return data == null ? 0 : data.getLevel();
    }

    /**
     * Crater positions of every other event's stage already recorded; the validators keep
     * candidates away from them.
     */
    static List<BlockPos> otherStageCentres(MinecraftServer server, String exceptEventId) {
        // Every crater of every other recorded stage is collected, not only their centres. Events
        // with no stored stage add nothing.
        List<BlockPos> out = new ArrayList<>();
        CompoundTag data = GalaxyState.of(server).data();
        for (StoryEvent event : StoryEvents.all()) {
            if (event.id().equals(exceptEventId)) continue;
            CompoundTag tag = GalaxyState.stage(data, event.id());
            Stage stage = tag == null ? null : Stage.load(event.id(), tag);
            if (stage != null) out.addAll(stage.craters());
        }
        return out;
    }

    /** Strikes the stage at its centre and records it as built. */
    private static boolean build(MinecraftServer server, StoryEvent event, Stage stage, ServerPlayer actor) {
        ServerLevel origin = levelOf(server, stage);
        // A stage whose dimension is not loaded is neither struck nor recorded.
        if (origin == null) {
            DMZSparking.LOGGER.warn("[Story] the stage of {} lies in {}, which is not loaded - not built.",
                    event.id(), stage.dimension());
            return false;
        }
        // The strike happens before the build is recorded. A false from buildStage still returns
        // false after the strike.
        CrashSite.strike(origin, stage.center());
        if (!GalaxyEvents.buildStage(server, event.id(), actor)) return false;
        long now = origin.m_46467_();
        Arrival.announce(origin, stage, event, now);
        Arrival.releaseLater(event.id(), now + 200L);
        DMZSparking.LOGGER.info("[Story] the stage of {} struck at {} in {}.",
                event.id(), stage.center(), stage.dimension());
        return true;
    }

}
