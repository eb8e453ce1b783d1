package com.nornelio.dmzsparking.story;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.quest.QuestParty;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.server.events.QuestEvents;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.dmz.DmzVersions;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.story.classic.ClassicRegie;
import com.nornelio.dmzsparking.story.classic.ClassicSections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Staged endings for story quest enemies. An enemy marked with its quest key is not simply killed by
 * its owner's side: at its threshold it goes down, and after a delay DragonMineZ is handed the quest
 * kill without a death. Endings that are plain kills are left to DragonMineZ' own death, and the
 * scene is told after it.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class ClassicEnds {

    /**
     * Holds the quest key of a marked enemy.
     */
    static final String END_TAG = "dmzsparking.classicEnd";
    /**
     * Holds a tick; its presence alone means the enemy is down.
     */
    static final String DOWN_TAG = "dmzsparking.classicDown";
    static final String CREDITED = "credited";
    /** Ticks between the fall and the hand-over of the kill. */
    static final int END_DELAY = 60;

    /**
     * How a marked enemy ends. {@code threshold} is the health fraction at which it counts as finished.
     */
    public enum End {
        /**
         * All endings currently finish at 1 % health; the self-test holds CALMED and RETREATS to
         * it.
         */
        TRANSFORMATION_ENDS(0.01),
        GIVES_UP(0.01),
        RETREATS(0.01),
        CALMED(0.01),
        CONCEDES(0.01),
        /** The enemy sleeps; it does not die. */
        KNOCKOUT(0.01),
        FRIEND(0.01),
        /** The enemy lies down asleep as well. */
        FELLED_BY_OTHER(0.01);

        final double threshold;

        End(double threshold) {
            this.threshold = threshold;
        }
    }

    /** What a blow does: it lands, it is blocked, or it puts the enemy down. */
    public enum Verdict { PASS, BLOCK, DOWN }

    /** A fallen enemy waiting for its ending. */
    private record Pending(UUID entity, ResourceLocation dimension, String questKey, UUID owner, long due) {}

    /**
     * One entry per entity UUID; a new put replaces the earlier one.
     */
    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();

    private ClassicEnds() {
    }

    /**
     * The ending of one quest: the classic quests 2-5 first, then the scene class of the quest's saga,
     * the super and movie quests and finally the classic sections.
     */
    public static End endFor(String questKey) {
        // A missing key has no ending, which callers read as unmarked.
        if (questKey == null) return null;
        return switch (questKey) {
            case "classic_saga:2" -> End.TRANSFORMATION_ENDS;
            case "classic_saga:3" -> End.GIVES_UP;
            case "classic_saga:4" -> End.RETREATS;
            case "classic_saga:5" -> End.CALMED;
            // The saga prefixes are tried first, then super and movie quests by a number above 0,
            // and every remaining key goes to the classic sections.
            default -> questKey.startsWith("saiyan_saga:") ? SaiyanScenes.endFor(questKey)
                    : questKey.startsWith("frieza_saga:") ? FriezaScenes.endFor(questKey)
                    : questKey.startsWith("android_saga:") ? AndroidScenes.endFor(questKey)
                    : questKey.startsWith("buu_saga:") ? BuuScenes.endFor(questKey)
                    : questKey.startsWith("future_saga:") ? FutureScenes.endFor(questKey)
                    : questKey.startsWith("gt_saga:") ? GtScenes.endFor(questKey)
                    : questKey.startsWith("daima_saga:") ? DaimaScenes.endFor(questKey)
                    : SuperScenes.number(questKey) > 0 ? SuperScenes.endFor(questKey)
                    : MovieScenes.number(questKey) > 0 ? MovieScenes.endFor(questKey)
                    : ClassicSections.endFor(questKey);
        };
    }

    /**
     * The ending of a quest for one entity type. Frieza saga quests decide per type; every other
     * quest keeps the ending of the quest.
     */
    public static End endFor(String questKey, String typeId) {
        End fallback = endFor(questKey);
        if (fallback == null) return null;
        // A Frieza quest is asked per type only when the quest has an ending at all; without one
        // the result stays null.
        if (questKey.startsWith("frieza_saga:")) return FriezaScenes.endFor(questKey, typeId);
        return fallback;
    }

    /** The ending an entity is marked for, resolved by its type. */
    static End endOf(Entity entity) {
        return endFor(entity.getPersistentData().m_128461_(END_TAG), SaiyanScenes.typeId(entity));
    }

    /**
     * A blow from the owner's side lands above the threshold and puts the enemy down at it; a blow
     * from the world lands above it and is blocked at it. A third player's blow and any blow on a
     * fallen enemy are blocked.
     */
    public static Verdict verdict(float health, float amount, float maxHealth, double threshold,
                                  boolean down, boolean byPlayer, boolean byParty) {
        // A fallen enemy and a third player's blow are settled before any health is compared, so
        // neither can ever land.
        if (down || (byPlayer && !byParty)) return Verdict.BLOCK;
        // Strictly above the limit the blow lands, and at or below it the fight ends. With max 100
        // and threshold 0.15 the limit is 15: 100 - 50 = 50 passes, while 100 - 90 = 10 puts the
        // enemy down for the owner's side and is blocked for the world.
        return health - amount > maxHealth * threshold ? Verdict.PASS : byPlayer ? Verdict.DOWN : Verdict.BLOCK;
    }

    /**
     * Is a fallen enemy still to be handed to DragonMineZ' kill check? Not when the quest or this goal
     * is already in the record.
     */
    public static boolean credits(Collection<String> credited, String questKey, int objective) {
        // A null key is never credited. A record holding the bare quest key also blocks the goal,
        // as well as the goal's own key.
        return questKey != null
                && !credited.contains(questKey)
                && !credited.contains(creditKey(questKey, objective));
    }

    /** How a goal's credit is recorded. */
    public static String creditKey(String questKey, int objective) {
        return questKey + "#" + objective;
    }

    /** The objective index the enemy was marked for, 0 when none is stored. */
    static int objectiveOf(Entity entity) {
        return entity.getPersistentData().m_128451_("dmz_quest_objective_index");
    }

    /**
     * Whether the story drives an owner: a prologue record exists, its story is open and its stored
     * start is a driven one.
     */
    public static boolean drivenOwner(CompoundTag ownerState) {
        return ownerState != null && PrologueState.storyOpen(ownerState)
                && StoryProgress.driven(StoryProgress.stored(ownerState));
    }

    static Set<String> credited(ServerPlayer owner) {
        // A copy of the recorded keys, so changes to it do not touch the record.
        return new HashSet<>(ClassicScenes.classic(owner).m_128469_(CREDITED).m_128431_());
    }

    /** Does the owner steer the storyline? - only then does a mark go on the enemy. */
    static boolean driven(ServerPlayer owner) {
        // A missing owner is never driven, so no mark is set.
        return owner != null && drivenOwner(PrologueState.record(owner));
    }

    /**
     * Marks a living quest enemy for its staged ending when its quest has one and the owner is driven
     * by the story.
     */
    static void mark(Entity entity, ServerPlayer owner) {
        if (!(entity instanceof LivingEntity)) return;
        String questKey = entity.getPersistentData().m_128461_("dmz_quest_key");
        // The mark carries the quest key, so a later change of dmz_quest_key does not move the
        // enemy to another ending.
        if (endFor(questKey) == null || !driven(owner)) return;
        entity.getPersistentData().m_128359_(END_TAG, questKey);
    }

    /** Is the entity marked with a known ending? */
    public static boolean ours(Entity entity) {
        // A tag holding a key without an ending does not count as marked.
        return entity != null && endFor(entity.getPersistentData().m_128461_(END_TAG)) != null;
    }

    /** Endings that come through DragonMineZ' own kill instead of a down state. */
    public static boolean plainKill(End end) {
        return end == End.CONCEDES || end == End.KNOCKOUT || end == End.GIVES_UP;
    }

    /**
     * A marked enemy with a plain-kill ending killed by a player: the scenes of the ending are told
     * after DragonMineZ' own death, and unless it is a knockout or the table moves on, the enemy stands
     * again shortly after.
     */
    @SubscribeEvent
    public static void onPlainKill(LivingDeathEvent event) {
        LivingEntity living = event.getEntity();
        if (!(living.m_9236_() instanceof ServerLevel level)) return;
        // An enemy already down took the staged path, so its death is not told a second time.
        if (!living.getPersistentData().m_128441_(END_TAG) || isDown(living) || !ClassicScenes.scenesOn()) return;
        String questKey = living.getPersistentData().m_128461_(END_TAG);
        End end = endOf(living);
        ServerPlayer owner = ownerOf(level.m_7654_(), living);
        // Only a death caused by a player is told; world deaths of plain-kill enemies pass untold.
        if (end == null || !plainKill(end) || owner == null || !(event.getSource().m_7639_() instanceof ServerPlayer)) return;
        // Marking the enemy down here stops its targeting (onTarget) and keeps this handler from
        // running again for it.
        living.getPersistentData().m_128356_(DOWN_TAG, level.m_46467_());
        ClassicScenes.onDown(level, living, owner, questKey, end);
        ClassicScenes.onEnded(level, living, owner, questKey, end);
        ClassicScenes.afterFall(level, living, owner, questKey);
        boolean classic = ClassicSections.number(questKey) > 0;
        Regie.Exit tableEnd = ClassicRegie.foeExit(questKey);
        // A knockout never stands again. A classic-section enemy stands only when its table exit
        // is STAYS; any other enemy stands unless the exit is NEXT_SCENE.
        if (end != End.KNOCKOUT && (classic ? tableEnd == Regie.Exit.STAYS : tableEnd != Regie.Exit.NEXT_SCENE)) {
            // The enemy stands up again a second later.
            ClassicScenes.beat(owner.m_20148_() + ":stands." + living.m_20148_(),
                    level.m_46467_() + 20L, () -> ClassicScenes.standsAgain(level, living, owner));
        }
        DMZSparking.LOGGER.info("[Story] {} ({}) fell to DragonMineZ' own kill - {} told after it.",
                living.m_6095_().m_20675_(), questKey, end);
    }

    /**
     * An unmarked classic-section enemy without an ending killed by a player: the fall is still told
     * for a driven owner.
     */
    @SubscribeEvent
    public static void onClassicKill(LivingDeathEvent event) {
        LivingEntity living = event.getEntity();
        if (!(living.m_9236_() instanceof ServerLevel level) || living.getPersistentData().m_128441_(END_TAG)
                || !ClassicScenes.scenesOn() || !(event.getSource().m_7639_() instanceof ServerPlayer)) return;
        String questKey = living.getPersistentData().m_128461_("dmz_quest_key");
        // Only a classic-section quest without an ending of its own gets an owner; for any other,
        // owner stays null and driven() fails.
        ServerPlayer owner = ClassicSections.number(questKey) != 0 && endFor(questKey) == null
                ? ownerOf(level.m_7654_(), living) : null;
        if (driven(owner)) ClassicScenes.afterFall(level, living, owner, questKey);
    }

    public static boolean isDown(Entity entity) {
        return entity != null && entity.getPersistentData().m_128441_(DOWN_TAG);
    }

    /**
     * A blow on a marked enemy: it lands above the threshold, puts the enemy down at it when it comes
     * from the owner's side, and is cancelled otherwise. Runs last, after other damage changes.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent hurt) {
        LivingEntity living = hurt.getEntity();
        if (!(living.m_9236_() instanceof ServerLevel level) || !living.getPersistentData().m_128441_(END_TAG)) return;
        CompoundTag data = living.getPersistentData();
        String questKey = data.m_128461_(END_TAG);
        End end = endOf(living);
        if (end == null || !ClassicScenes.scenesOn()) return;
        // Plain kills are left to DragonMineZ' own death.
        if (plainKill(end)) return;

        Entity attacker = hurt.getSource().m_7639_();
        boolean byPlayer = attacker instanceof ServerPlayer;
        boolean byParty = byPlayer && StoryController.fightsFor((ServerPlayer) attacker, data.m_128461_("dmz_quest_owner"));
        var verdict = verdict(living.m_21223_(), hurt.getAmount(), living.m_21233_(), end.threshold,
                isDown(living), byPlayer, byParty);
        // The enemy's role may still change the verdict while it stands.
        var withWill = isDown(living) ? verdict
                : EndRoles.onBlow(level, living, questKey, attacker, byParty, hurt.getAmount(), verdict);
        // Only a DOWN the role turned into BLOCK counts as spared; it keeps the threshold message
        // below from being logged for a blow the role chose to stop.
        boolean willSpared = verdict == Verdict.DOWN && withWill == Verdict.BLOCK;
        verdict = withWill;
        if (verdict == Verdict.PASS) return;

        // DOWN cancels the blow as well; fall() sets the threshold health itself, so the damage
        // never reaches the entity.
        hurt.setCanceled(true);
        if (verdict == Verdict.BLOCK) {
            // Logged only when the blow would have reached the threshold, so ordinary blocked
            // blows from a third player stay quiet.
            if (!willSpared && !isDown(living)
                    && living.m_21223_() - hurt.getAmount() <= living.m_21233_() * end.threshold) {
                DMZSparking.LOGGER.debug("[Story] {} ({}) kept above its threshold - the blow came from {}, not from its owner's side.",
                        living.m_6095_().m_20675_(), questKey,
                        attacker != null ? attacker.m_7755_().getString() : hurt.getSource().m_19385_());
            }
            return;
        }

        fall(level, living, questKey, end);
        DMZSparking.LOGGER.info("[Story] {} ({}) is down at {} % by {} - {}; DragonMineZ is handed the kill in {} ticks, once.",
                living.m_6095_().m_20675_(), questKey,
                Math.round(end.threshold * 100), attacker.m_7755_().getString(), end, END_DELAY);
    }

    /**
     * Puts an enemy down and schedules its ending. Returns whether it was freshly put down; an enemy
     * already down stays untouched.
     */
    private static boolean fall(ServerLevel level, LivingEntity living, String questKey, End end) {
        // Returning false here lets ringOut() fall through to normal handling, and keeps a second
        // fall from scheduling the ending twice.
        if (isDown(living)) return false;
        ServerPlayer owner = ownerOf(level.m_7654_(), living);
        down(level, living, end);
        // The tick at which the kill is handed over.
        long due = level.m_46467_() + END_DELAY;
        // isDown() checks only that this key is present; the stored tick is the hand-over time
        // here, but the current time in onPlainKill.
        living.getPersistentData().m_128356_(DOWN_TAG, due);
        PENDING.put(living.m_20148_(), new Pending(living.m_20148_(), level.m_46472_().m_135782_(), questKey,
                ownerId(living), due));
        ClassicScenes.onDown(level, living, owner, questKey, end);
        return true;
    }

    /**
     * An enemy pushed out of the ring goes down as at its threshold.
     *
     * @return {@code true} when the ending of a marked enemy takes over, {@code false} -> normal
     */
    public static boolean ringOut(ServerLevel level, LivingEntity living) {
        String questKey = living.getPersistentData().m_128461_(END_TAG);
        End end = endOf(living);
        if (end == null || !ClassicScenes.scenesOn() || !EndRoles.mayFall(living, questKey)
                || !fall(level, living, questKey, end)) return false;
        DMZSparking.LOGGER.info("[Story] {} ({}) is out of the ring - {}; DragonMineZ is handed the kill in {} ticks, once.",
                living.m_6095_().m_20675_(), questKey, end, END_DELAY);
        return true;
    }

    /**
     * The enemy lies at its threshold health (at least 1), invulnerable and still; it sleeps only at a
     * knockout or when felled by another.
     */
    static void down(ServerLevel level, LivingEntity living, End end) {
        // Health never drops below 1 so the enemy stays alive. A max of 50 at 0.01 gives 0.5,
        // raised to 1.
        living.m_21153_(Math.max(1.0F, (float) (living.m_21233_() * end.threshold)));
        living.m_20331_(true);
        living.m_20256_(Vec3.f_82478_);
        if (end == End.KNOCKOUT || end == End.FELLED_BY_OTHER) living.m_20124_(Pose.SLEEPING);
        if (living instanceof Mob mob) {
            mob.m_21557_(true);
            mob.m_6710_(null);
        }
        if (living instanceof DBSagasEntity saga) {
            saga.stopCasting();
            saga.setKiCharge(false);
        }
    }

    /** No aggro from a fallen or calmed enemy. */
    @SubscribeEvent
    public static void onTarget(LivingChangeTargetEvent event) {
        // Only taking a new target is cancelled; dropping a target to none is still allowed.
        if (event.getNewTarget() != null && (isDown(event.getEntity()) || ClassicScenes.isCalm(event.getEntity()))) {
            event.setCanceled(true);
        }
    }

    /**
     * Hands due enemies to DragonMineZ. While the owner is offline the enemy is hidden and tried again
     * later, as when nobody can take the credit yet; an entry whose entity stays missing is dropped
     * after 12000 ticks.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The ledger is only worked at the end of a server tick, and not at all while empty.
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
        var server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        long now = server.m_129783_().m_46467_();
        // The loop puts and removes entries while it runs, so it walks a snapshot of the ledger.
        for (Pending p : List.copyOf(PENDING.values())) {
            if (now < p.due()) continue;
            var level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, p.dimension()));
            Entity entity = level == null ? null : level.m_8791_(p.entity());
            if (!(entity instanceof LivingEntity living)) {
                // Unloaded: the ledger keeps it until it is loaded again or too long overdue.
                if (now - p.due() > 12_000) PENDING.remove(p.entity());
                continue;
            }
            ServerPlayer owner = p.owner() == null ? null : server.m_6846_().m_11259_(p.owner());
            // The owner is offline - hide the enemy and try again later.
            if (owner == null) {
                living.m_6842_(true);
                // The hidden enemy is retried every 40 ticks for as long as its owner stays
                // offline; it is never dropped while its entity is loaded.
                PENDING.put(p.entity(), new Pending(p.entity(), p.dimension(), p.questKey(), p.owner(), now + 40));
                continue;
            }
            // Unhidden again as soon as the owner is online, even if no creditor is found below.
            living.m_6842_(false);
            ServerPlayer creditor = PausedShare.creditorFor(level, living, owner, p.questKey());
            if (creditor == null) {
                PENDING.put(p.entity(), new Pending(p.entity(), p.dimension(), p.questKey(), p.owner(), now + 40));
                continue;
            }
            finish(level, living, creditor, p.questKey());
            PENDING.remove(p.entity());
        }
    }

    /**
     * Tells the ending, credits the quest kill to the owner or a party member still owed it, and
     * removes the enemy without a death.
     */
    static void finish(ServerLevel level, LivingEntity living, ServerPlayer owner, String questKey) {
        End end = endFor(questKey, SaiyanScenes.typeId(living));
        ClassicScenes.onEnded(level, living, owner, questKey, end);
        if (ClassicSections.number(questKey) > 0) ClassicScenes.afterFall(level, living, owner, questKey);
        // If the owner is not owed the goal, the nearest party member who is takes it.
        int objective = objectiveOf(living);
        // The second check below runs on whoever is chosen now. If neither the owner nor a member
        // is owed the goal, the figure is only removed and nothing is recorded.
        if (!owedByDmz(owner, questKey, objective)) {
            var carrier = memberStillOwed(level, living, owner, questKey, objective);
            if (carrier != null) owner = carrier;
        }
        if (owedByDmz(owner, questKey, objective)) {
            QuestEvents.creditQuestKill(owner, living);
            CompoundTag classic = ClassicScenes.classic(owner);
            CompoundTag credited = classic.m_128469_(CREDITED);
            // The record is written under the goal key (quest key, '#', index, e.g.
            // "classic_saga:4#0"), which credits() then treats as done.
            credited.m_128379_(creditKey(questKey, objective), true);
            classic.m_128365_(CREDITED, credited);
            DMZSparking.LOGGER.info("[Story] {} ({} goal {}) handed to DragonMineZ as {}'s kill - {}, without a death.",
                    living.m_6095_().m_20675_(), questKey, objective,
                    owner.m_36316_().getName(), end);
        } else {
            DMZSparking.LOGGER.info("[Story] {} ({} goal {}): DragonMineZ owes {} and his party nothing for it (goal full or quest not accepted) - only the figure goes.",
                    living.m_6095_().m_20675_(), questKey, objective,
                    owner.m_36316_().getName());
        }
        // Removed without a death, so neither death handler here runs for a staged ending.
        living.m_146870_();
    }

    /**
     * The nearest living party member in share range and in the same level who is still owed the
     * goal, or {@code null}.
     */
    private static ServerPlayer memberStillOwed(ServerLevel level, LivingEntity enemy, ServerPlayer owner,
                                                String questKey, int objective) {
        var range = DmzVersions.partyShareRange();
        ServerPlayer best = null;
        // Distances are compared squared: the start value is the range squared. With '<=', the
        // later of two equally near members wins.
        double bestDistance = range * range;
        for (ServerPlayer member : PartyManager.getAllPartyMembers(owner)) {
            // The owner was already checked by the caller; other levels and dead members are
            // skipped.
            if (member == null || member == owner || member.m_9236_() != level || !member.m_6084_()) continue;
            var data = QuestParty.questData(member);
            double distance = member.m_20280_(enemy);
            if (data != null && owedByDmz(member, questKey, objective) && distance <= bestDistance) {
                best = member;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** Does DragonMineZ still owe this player the goal? */
    static boolean owedByDmz(ServerPlayer player, String questKey, int objective) {
        var data = player == null ? null : QuestParty.questData(player);
        var quest = QuestRegistry.getQuest(questKey);
        return data != null && quest != null && PartyStage.owed(
                data.getQuestStatus(questKey), data.getObjectiveProgress(questKey, objective),
                quest.getObjectiveRequired(data, questKey, objective));
    }

    /**
     * An enemy saved while down is put down again when it is loaded, and its ending follows shortly
     * after.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only entities read back from disk; freshly spawned ones are never put down by this
        // handler.
        if (!event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel level)) return;
        Entity entity = event.getEntity();
        CompoundTag data = entity.getPersistentData();
        if (!data.m_128441_(DOWN_TAG) || !(entity instanceof LivingEntity living)) return;
        End end = endOf(living);
        // With no known ending the enemy is not laid down again, yet its hand-over is still
        // scheduled.
        if (end != null) down(level, living, end);
        // After loading, the hand-over follows in 20 ticks, not END_DELAY.
        long due = level.m_46467_() + 20L;
        data.m_128356_(DOWN_TAG, due);
        PENDING.put(entity.m_20148_(), new Pending(entity.m_20148_(), level.m_46472_().m_135782_(),
                data.m_128461_(END_TAG), ownerId(entity), due));
        DMZSparking.LOGGER.info("[Story] {} ({}) was saved while down - its ending follows once.",
                entity.m_6095_().m_20675_(), data.m_128461_(END_TAG));
    }

    /** The ledger lives in memory only; a stopped server drops it. */
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        PENDING.clear();
    }

    /** The scene owner's UUID, or {@code null} when it is malformed. */
    static UUID ownerId(Entity entity) {
        try {
            return UUID.fromString(StoryController.sceneOwnerOf(entity.m_20194_(), entity.getPersistentData()));
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    static ServerPlayer ownerOf(MinecraftServer server, Entity entity) {
        UUID id = ownerId(entity);
        // An offline or unparsable owner gives null.
        return id == null ? null : server.m_6846_().m_11259_(id);
    }

    /**
     * Self-test - pure logic: which end belongs to which quest, which blow lands, what is credited
     * and which owners the story drives.
     *
     * @return the errors found - empty = everything fine
     */
    public static List<String> selfTest() {
        List<String> complaints = new ArrayList<>();
        if (endFor("classic_saga:1") != null
                || endFor("classic_saga:2") != End.TRANSFORMATION_ENDS
                || endFor("classic_saga:3") != End.GIVES_UP
                || endFor("classic_saga:4") != End.RETREATS
                || endFor("classic_saga:5") != End.CALMED
                || endFor("classic_saga:6") != null
                || endFor("saiyan_saga:4") != End.CALMED
                || endFor("saiyan_saga:1") != End.FELLED_BY_OTHER
                || endFor("saiyan_saga:9") != null
                || endFor("saiyan_saga:12") != null
                || endFor("classic_saga:18") != End.CONCEDES
                || endFor(null) != null
                || endFor("frieza_saga:11") != End.KNOCKOUT
                || endFor("frieza_saga:1") != null
                || endFor("frieza_saga:16") != null) {
            complaints.add("an ending applies to a quest outside Classic 2-5 and the built sections, Classic 2-5 lack theirs, Goku dies in 18, or Raditz is not held for Piccolo's beam (E1)");
        }

        // Endings by type: only the Frieza saga decides per type, every other quest keeps its own.
        if (endFor("frieza_saga:9", "dragonminez:saga_jeice") != End.RETREATS
                || endFor("frieza_saga:9", "dragonminez:saga_burter") != End.FELLED_BY_OTHER
                || endFor("frieza_saga:9", null) != End.FELLED_BY_OTHER
                || endFor("frieza_saga:8", "dragonminez:saga_jeice") != End.FELLED_BY_OTHER
                || endFor("frieza_saga:1", "dragonminez:saga_jeice") != null
                || endFor("saiyan_saga:1", "dragonminez:saga_raditz") != End.FELLED_BY_OTHER) {
            complaints.add("an ending by type reaches another quest, Jeice does not flee at Frieza 9, or Burter does not fall");
        }
        if (End.CALMED.threshold != 0.01 || End.RETREATS.threshold != 0.01) {
            complaints.add("the thresholds are not 1 % for the Oozaru and the others");
        }

        if (!plainKill(End.CONCEDES) || !plainKill(End.KNOCKOUT) || !plainKill(End.GIVES_UP)
                || plainKill(End.FELLED_BY_OTHER)
                || plainKill(End.RETREATS) || plainKill(End.TRANSFORMATION_ENDS) || plainKill(End.CALMED)
                || plainKill(End.FRIEND))
            complaints.add("classic ends: a plain kill and a staged ending are mixed up");

        // The verdict of the blow: the owner's own blow ends at the threshold, a third player's
        // blow is blocked, the world's blow is blocked at the threshold and a fallen one takes no more.
        if (verdict(100F, 50F, 100F, 0.15, false, true, true) != Verdict.PASS
                || verdict(100F, 90F, 100F, 0.15, false, true, true) != Verdict.DOWN)
            complaints.add("the owner's blow does not go on above the threshold or does not end the fight at it");
        // Third player at full health is blocked; the world at 20 - 10 = 10, at or below 15, is
        // blocked; the world at 100 - 10 = 90 passes; a fallen enemy blocks everything.
        if (verdict(100F, 10F, 100F, 0.15, false, true, false) != Verdict.BLOCK
                || verdict(20F, 10F, 100F, 0.15, false, false, false) != Verdict.BLOCK
                || verdict(100F, 10F, 100F, 0.15, false, false, false) != Verdict.PASS
                || verdict(15F, 1F, 100F, 0.15, true, true, true) != Verdict.BLOCK)
            complaints.add("a third player's blow lands, the world ends a scene, or a fallen enemy takes another blow");

        // A goal is credited only once.
        if (!credits(List.of(), "classic_saga:4", 0)
                // Both the goal key and the plain quest key count as credited.
                || credits(List.of(creditKey("classic_saga:4", 0)), "classic_saga:4", 0)
                || credits(List.of("classic_saga:4"), "classic_saga:4", 0)
                || credits(List.of(), null, 0))
            complaints.add("a kill would be handed to DragonMineZ twice (also after a record from before C0), or never");

        // Only an owner the story drives gets the ending.
        CompoundTag tagged = new CompoundTag();
        PrologueState.beginLegacy(tagged, "namekian");
        if (drivenOwner(tagged) || drivenOwner(null))
            complaints.add("an owner the story does not drive (no decision, LEGACY) would get the ending");
        tagged.m_128359_("storyStart", StoryProgress.Start.TEST.name());
        // The copy is taken before the start is switched to BESTAND, so the TEST case is checked
        // on its own record.
        CompoundTag booked = tagged.m_6426_();
        if (!drivenOwner(booked)) complaints.add("a TEST owner would not get the ending");
        tagged.m_128359_("storyStart", StoryProgress.Start.BESTAND.name());
        if (drivenOwner(tagged)) complaints.add("a BESTAND owner would get the ending");

        return complaints;
    }
}
