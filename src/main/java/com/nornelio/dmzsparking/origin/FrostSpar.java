package com.nornelio.dmzsparking.origin;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.entity.SparkingEntities;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.hud.StatusBoard;
import com.nornelio.dmzsparking.story.Present;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The combat lesson on the Frieza ship: a word to the instructor offers a
 * spar of strikes, blocks and a bout against a sealed fighting body
 * ({@link FrostSparPartner}) that is summoned in his place and removed again
 * when the lesson ends. The instructor himself is hidden while the lesson
 * runs and shown at his post afterwards.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class FrostSpar {

    private FrostSpar() {
    }

    /** On the fighting body: its spar tag and its owner key. */
    static final String TAG = "dmzsparking.frostspar";
    private static final String OWNER = "dmzsparking_frostspar_owner";

    /** The post the instructor stands at. */
    static final String POST = "ausbilder";

    /** The crew member who teaches the lesson. */
    static final String INSTRUCTOR = "frost_ausbilder";

    /** How close a word must be spoken. */
    static final double TALK_REACH = 6.0;
    static final double GROUND = 6.0;
    /** While the lesson runs: the player walking further off ends it. */
    static final double LEAVE_REACH = 16.0;

    /** Player to the fighting body of his lesson. */
    private static final Map<UUID, UUID> FIGHTS = new ConcurrentHashMap<>();
    /**
     * A player has an entry only while his lesson runs; inSpar rests on that.
     */
    private static final Map<UUID, IslandSpar.Phase> PHASES = new ConcurrentHashMap<>();
    /**
     * Counts the current phase only and is reset to 0 at each phase change.
     */
    private static final Map<UUID, Integer> COUNTS = new ConcurrentHashMap<>();
    /** The game tick of the player's last block in the bout. */
    private static final Map<UUID, Long> BLOCKED_AT = new ConcurrentHashMap<>();
    /** The game tick of the last counted harm. */
    private static final Map<UUID, Long> LAST_HARM = new ConcurrentHashMap<>();
    /** Game time before which the instructor may not open another lesson for this player. */
    private static final Map<UUID, Long> AGAIN_AT = new ConcurrentHashMap<>();

    /** The rest after a lost bout before a new lesson. */
    private static final long BREATH_TICKS = 100L;

    /** The skin the instructor wears while hidden for a lesson. */
    private static final String HIDDEN_SKIN = "dmzsparking:textures/entity/resident_voice.png";

    /** The line a second player hears while another's lesson runs. */
    static final String TAKEN_LINE = "prologue.dmzsparking.frost.spar.taken";

    /**
     * The player whose running lesson this body is, or {@code null} when the
     * body belongs to no running lesson.
     */
    static ServerPlayer ownerOf(Entity body) {
        UUID id = body.getPersistentData().m_128403_(OWNER)
                ? body.getPersistentData().m_128342_(OWNER) : null;
        MinecraftServer server = body.m_20194_();
        ServerPlayer player = id != null && server != null
                ? server.m_6846_().m_11259_(id) : null;
        // Both the body's owner key and FIGHTS must agree, so a body left from an ended lesson has
        // no owner.
        if (player == null || !body.m_20148_().equals(FIGHTS.get(id))) {
            return null;
        }
        return player;
    }

    /** The player's current phase, or {@code null} when no lesson runs. */
    static IslandSpar.Phase phaseOf(ServerPlayer player) {
        return PHASES.get(player.m_20148_());
    }

    /** Whether the player is currently mid-lesson. */
    public static boolean inSpar(ServerPlayer player) {
        return PHASES.containsKey(player.m_20148_());
    }

    /** Whether the body (by uuid) is that player's spar opponent. */
    public static boolean opposes(UUID player, UUID body) {
        return body.equals(FIGHTS.get(player));
    }

    /** The instructor's "down" line. */
    static void callDown(ServerPlayer player) {
        says(player, "down");
    }

    /** A line in the instructor's own voice. */
    private static void says(ServerPlayer player, String key, Object... args) {
        Present.line(player, FrostCrew.find(player.m_284548_(), INSTRUCTOR),
                Component.m_237115_("entity.dragonminez.questnpc." + INSTRUCTOR),
                Component.m_237110_("prologue.dmzsparking.frost.spar." + key, args));
    }

    /** A bare note (no speaker). */
    private static void notice(ServerPlayer player, String key) {
        Present.line(player, null, Component.m_237115_("prologue.dmzsparking.frost.spar." + key));
    }

    // ---- the word to the instructor ----------------------------------------

    /** What a word to the instructor finds. */
    enum Answer {
        /** No lesson running: he offers one. */
        OFFER,
        /** The offer stands: the lesson begins. */
        BEGIN,
        /** The player's own lesson already runs. */
        BUSY,
        /** Too far to speak. */
        FAR,
        /** The player still rests after a lost bout. */
        BREATH,
        /** Another player's lesson runs. */
        TAKEN
    }

    /** The verdict on a word - pure (entity-free) so every branch is probed. */
    static Answer answer(boolean sparring, boolean offerStands, double distance, boolean breathing) {
        // Order matters: BUSY beats FAR, and FAR beats BREATH. BREATH is returned even when the
        // offer stands.
        if (sparring) {
            return Answer.BUSY;
        }
        if (distance > TALK_REACH) {
            return Answer.FAR;
        }
        if (breathing) {
            return Answer.BREATH;
        }
        return offerStands ? Answer.BEGIN : Answer.OFFER;
    }

    /** Whether someone other than the asker is sparring. */
    static boolean taken(Collection<UUID> sparring, UUID asker) {
        // An empty collection, or one holding only the asker, is not taken.
        return sparring.stream().anyMatch(player -> !player.equals(asker));
    }

    /** Whether the lesson may be given: at the spar step or as a guest aboard. */
    static boolean mayLearn(boolean withTheStep, boolean aboardTheShip) {
        return withTheStep || aboardTheShip;
    }

    /** Whether the player is a guest aboard the ship with no prologue step. */
    static boolean guestLesson(ServerPlayer player) {
        return FrostPrologue.talkStep(player) == null && ShipGuests.aboard(player);
    }

    /** A word to the instructor. */
    static void talk(ServerPlayer player, QuestNPCEntity entity) {
        // A prologue player at the spar step is sent to the drill first.
        if (!guestLesson(player) && FrostPrologue.talkStep(player) == FrostPrologue.Step.SPARRING
                && !StartTraining.done(PrologueState.record(player))) {
            says(player, "drill");
            return;
        }
        switch (verdict(player, entity)) {
            case BREATH -> says(player, "breath");
            case BUSY -> says(player, "busy");
            case FAR -> says(player, "far");
            case TAKEN -> says(player, "taken");
            default -> offer(player, entity);
        }
    }

    /** The verdict on this word for this player, right now. */
    private static Answer verdict(ServerPlayer player, QuestNPCEntity entity) {
        // First: another player's lesson runs.
        if (taken(FIGHTS.keySet(), player.m_20148_())) {
            return Answer.TAKEN;
        }
        long now = player.m_284548_().m_46467_();
        double distance = Math.sqrt(player.m_20280_(entity));
        // The offer is never taken as standing here, so the word yields OFFER rather than BEGIN. A
        // missing AGAIN_AT reads as 0, so no rest is owed.
        return answer(inSpar(player), false, distance, now < AGAIN_AT.getOrDefault(player.m_20148_(), 0L));
    }

    /**
     * The offer: begin or not now. Begin is checked again when chosen, since
     * things may have changed since the offer.
     */
    private static void offer(ServerPlayer player, QuestNPCEntity entity) {
        String k = "prologue.dmzsparking.frost.spar.";
        Present.dialog(player, entity, entity.m_7755_(), List.of(
                        Component.m_237115_(guestLesson(player) ? k + "offer.guest" : k + "offer.why"),
                        Component.m_237110_(k + "offer.title", entity.m_7755_()).m_130946_(" ")
                                .m_7220_(Component.m_237115_(k + "offer.strength")),
                        Component.m_237110_(k + "offer.parts", 5,
                                Component.m_237117_("key.dragonminez.block_key"), 3, 8)),
                List.of(Component.m_237115_(k + "choice.begin"),
                        Component.m_237115_(k + "choice.later")),
                (chose, choice) -> {
                    if (choice != 0) {
                        notice(chose, "declined");
                        return;
                    }
                    boolean standsHere = mayLearn(FrostPrologue.talkStep(chose) == FrostPrologue.Step.SPARRING,
                            guestLesson(chose))
                            && entity.m_6084_() && entity.m_9236_() == chose.m_9236_();
                    // Re-checked on choosing. Between offer and choice the step may have moved,
                    // the instructor may be gone or in another level, or another lesson may have
                    // begun.
                    if (standsHere && verdict(chose, entity) == Answer.OFFER) {
                        begin(chose, entity);
                    } else {
                        notice(chose, "refused");
                        DMZSparking.LOGGER.info("[Prologue] {}: said Begin, refused (step {}, instructor here {}).",
                                name(chose), FrostPrologue.step(chose), standsHere);
                    }
                });
        DMZSparking.LOGGER.info("[Prologue] {}: the instructor offers the spar (Begin or Not now).", name(player));
    }

    /** Summons the fighting body in the instructor's place and starts the strike phase. */
    private static void begin(ServerPlayer player, QuestNPCEntity entity) {
        ServerLevel level = player.m_284548_();
        FrostSparPartner body = SparkingEntities.FROST_SPAR_PARTNER.get().m_20615_(level);
        if (body == null) {
            notice(player, "refused");
            return;
        }
        // Placed where the instructor stood, under his name.
        body.m_7678_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(), 0);
        body.m_6593_(entity.m_7755_());
        body.m_20340_(true);
        body.m_21530_();
        body.m_20049_(TAG);
        // The owner key lets onJoin, onAttack and onInteract tell whose body it is without the
        // maps.
        body.getPersistentData().m_128362_(OWNER, player.m_20148_());
        // The lesson maps are only filled once the body is in the world, so a failed spawn leaves
        // no lesson behind. onJoin ignores fresh spawns, so this body is not removed before FIGHTS
        // names it.
        if (!level.m_7967_(body)) {
            notice(player, "refused");
            return;
        }
        FIGHTS.put(player.m_20148_(), body.m_20148_());
        PHASES.put(player.m_20148_(), IslandSpar.Phase.STRIKE);
        COUNTS.put(player.m_20148_(), 0);
        // The instructor hides while the lesson runs.
        showTalker(level, false, null);
        says(player, "start");
        progress(player);
        DMZSparking.LOGGER.info("[Prologue] {} spars with the Frieza ship's instructor.", name(player));
    }

    // ---- the fight's bookkeeping ------------------------------------------

    /**
     * The per-tick watch of one player: walking off the lesson's ground or
     * losing the fighting body ends the lesson. Without a running lesson the
     * instructor is looked for every two seconds.
     */
    static void watch(ServerPlayer player) {
        BlockPos post = OriginWorld.FROST.spot(POST);
        // With the post unknown the distance reads 0, so walking off never ends the lesson and the
        // instructor is always within reach.
        double distance = post == null ? 0 : Math.sqrt(player.m_20238_(Vec3.m_82539_(post)));
        UUID bodyId = FIGHTS.get(player.m_20148_());
        if (bodyId == null) {
            // No lesson runs: every two seconds, look for (and fetch back) the
            // instructor.
            if (player.f_19797_ % 40 != 0) {
                return;
            }
            lookForInstructor(player, distance, post);
            return;
        }
        if (distance > LEAVE_REACH) {
            end(player.m_20194_(), player.m_20148_(), "walked off the lesson's ground");
            notice(player, "left");
            return;
        }
        ServerLevel level = player.m_284548_();
        // The body is looked up in the player's current level. A player in another level ends the
        // lesson through onChangedDimension first.
        if (level.m_8791_(bodyId) == null) {
            end(player.m_20194_(), player.m_20148_(), "the instructor's fighting body is gone");
            notice(player, "left");
            return;
        }
        if (player.f_19797_ % 40 == 0) {
            progress(player);
        }
    }

    /** Whether the instructor is to be fetched back for a player nearby. */
    static boolean callsInstructor(boolean sparring, boolean atPost, double distance) {
        // The reach is inclusive: exactly LEAVE_REACH still calls him back.
        return !sparring && !atPost && distance <= LEAVE_REACH;
    }

    /**
     * Brings the instructor back when he stands hidden with no lesson running
     * or is missing from his post, and tells what was found.
     */
    private static void lookForInstructor(ServerPlayer player, double distance, BlockPos post) {
        ServerLevel level = player.m_284548_();
        QuestNPCEntity entity = FrostCrew.find(level, INSTRUCTOR);
        // He counts as hidden only while no lesson runs anywhere, so one hidden for another's
        // lesson is left alone.
        boolean hidden = entity != null
                && (entity.m_20145_() || HIDDEN_SKIN.equals(entity.getNpcTexture()))
                && FIGHTS.isEmpty();
        // Found and not hidden counts as at his post here; his position is not checked.
        if (!callsInstructor(inSpar(player), entity != null && !hidden, distance)) {
            return;
        }
        if (hidden) {
            showTalker(level, true, null);
        } else {
            FrostCrew.ensure(level);
        }
        boolean after = FrostCrew.find(level, INSTRUCTOR) != null;
        FrostPrologue.logPlaceRule(player, hidden
                        ? "the instructor stood hidden with no lesson running"
                        : "the instructor was not at his post", post,
                after ? "back on his post"
                        : "not placed yet (his chunk or its entities not loaded) - asked again in two seconds");
        notice(player, after ? "back" : "absent");
    }

    /** Only the lesson's owner may touch the fighting body; others hear it is taken. */
    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        Entity target = event.getTarget();
        if (!target.m_19880_().contains(TAG)
                || !(event.getEntity() instanceof ServerPlayer player)
                || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        UUID owner = target.getPersistentData().m_128403_(OWNER)
                ? target.getPersistentData().m_128342_(OWNER) : null;
        if (!player.m_20148_().equals(owner)) {
            says(player, "taken");
        }
    }

    // ---- the exercise against the foe -------------------------------------

    /** Hits on the fighting body do no harm; the owner's hits count strikes and bout blows. */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity target = event.getEntity();
        if (!target.m_19880_().contains(TAG)
                || event.getSource().m_276093_(DamageTypes.f_268724_)) {
            return;
        }
        // Every attack on a tagged body is canceled, whoever deals it, except the damage type
        // excluded above. Only the owner's hits on the body of his current lesson go on to count.
        event.setCanceled(true);
        UUID owner = target.getPersistentData().m_128403_(OWNER)
                ? target.getPersistentData().m_128342_(OWNER) : null;
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)
                || !player.m_20148_().equals(owner)
                || !target.m_20148_().equals(FIGHTS.get(owner))) {
            return;
        }
        IslandSpar.Phase phase = PHASES.get(owner);
        if (target instanceof SparPartner partner && phase == IslandSpar.Phase.STRIKE) {
            partner.flinch(player);
        }
        // Because of the && the count only rises in the matching phase, so hits in the block phase
        // are not counted. The fifth strike (counts 1 to 5) moves to BLOCK with the count reset to
        // 0.
        if (phase == IslandSpar.Phase.STRIKE && count(player) >= 5) {
            PHASES.put(owner, IslandSpar.Phase.BLOCK);
            COUNTS.put(owner, 0);
            says(player, "block", Component.m_237117_("key.dragonminez.block_key"));
            DMZSparking.LOGGER.info("[Prologue] {}: frost spar - strikes done, now blocking.", name(player));
        } else if (phase == IslandSpar.Phase.BOUT && count(player) >= 8) {
            won(player);
            return;
        }
        progress(player);
    }

    /** Blocks against the fighting body, as the DMZ block event reports them. */
    @SubscribeEvent
    public static void onBlock(DMZEvent.PlayerBlockEvent event) {
        blocked(event.getVictim(), event.getAttacker());
    }

    /** The block leg of {@link #onBlock}: counts blocks, and in the bout marks the block's tick. */
    public static void blocked(ServerPlayer player, LivingEntity by) {
        // Blocks against anything other than this player's own fighting body are ignored.
        if (player == null || by == null || !by.m_20148_().equals(FIGHTS.get(player.m_20148_()))) {
            return;
        }
        // In the bout a block counts nothing. It only marks the tick so that onDamage zeroes a
        // blow landing on that same tick.
        if (PHASES.get(player.m_20148_()) == IslandSpar.Phase.BOUT) {
            BLOCKED_AT.put(player.m_20148_(), player.m_284548_().m_46467_());
            return;
        }
        if (PHASES.get(player.m_20148_()) != IslandSpar.Phase.BLOCK) {
            return;
        }
        // The third counted block moves to the bout and resets the count.
        if (count(player) >= 3) {
            PHASES.put(player.m_20148_(), IslandSpar.Phase.BOUT);
            COUNTS.put(player.m_20148_(), 0);
            says(player, "bout");
            DMZSparking.LOGGER.info("[Prologue] {}: frost spar - blocks done, the bout begins.", name(player));
        }
        progress(player);
    }

    private static int count(ServerPlayer player) {
        // merge stores and returns the count after adding one, so the first call yields 1, not 0.
        return COUNTS.merge(player.m_20148_(), 1, Integer::sum);
    }

    /** Shows the current phase's count on the board. */
    private static void progress(ServerPlayer player) {
        IslandSpar.Phase phase = PHASES.get(player.m_20148_());
        int n = COUNTS.getOrDefault(player.m_20148_(), 0);
        if (phase == IslandSpar.Phase.STRIKE) {
            IslandSpar.board(player, 1,
                    Component.m_237110_("prologue.dmzsparking.frost.bar.strike", n, 5), "", n, 5);
        } else if (phase == IslandSpar.Phase.BLOCK) {
            IslandSpar.board(player, 2,
                    Component.m_237110_("prologue.dmzsparking.frost.bar.block",
                            Component.m_237117_("key.dragonminez.block_key"), n, 3),
                    "key.dragonminez.block_key", n, 3);
        } else if (phase == IslandSpar.Phase.BOUT) {
            IslandSpar.board(player, 3,
                    Component.m_237110_("prologue.dmzsparking.frost.bar.bout", n, 8), "", n, 8);
        }
    }

    // ---- the bout's concession --------------------------------------------

    /**
     * During a lesson the fighting body's blows only do a measured harm in
     * the bout; a blow that would down the player ends the lesson as a loss
     * and heals him. The fighting body itself never dies.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (target instanceof ServerPlayer player && FIGHTS.containsKey(player.m_20148_())) {
            Entity from = event.getSource().m_7639_();
            boolean fists = from != null && from.m_20148_().equals(FIGHTS.get(player.m_20148_()));
            IslandSpar.Phase phase = PHASES.get(player.m_20148_());
            if (fists) {
                event.setCanceled(true);
                if (phase != IslandSpar.Phase.BOUT) {
                    return;
                }
                long now = player.m_284548_().m_46467_();
                // This only matches when the block event ran earlier in the same game tick as the
                // blow. The -1 default never equals a game time, so a player who never blocked is
                // never parried.
                boolean parried = BLOCKED_AT.getOrDefault(player.m_20148_(), -1L) == now;
                // At most one harm per second, none for a blow blocked this tick.
                boolean sameTick = now - LAST_HARM.getOrDefault(player.m_20148_(), -4611686018427387904L) < 20;
                // Worked numbers: at 20 max health 4% is 0.8, raised to the floor of 1; at 100 it
                // is 4. A blow on the tick of a block, or within 20 ticks of the last counted
                // harm, does nothing.
                float harm = parried || sameTick ? 0f : Math.max(1f, player.m_21233_() * 0.04f);
                if (harm > 0f) {
                    LAST_HARM.put(player.m_20148_(), now);
                }
                float health = player.m_21223_();
                float absorption = player.m_6103_();
                // Harm that would leave the player standing is applied here by hand, split over
                // health and absorption. Harm that would down him falls through to the loss below.
                if (harm < health + absorption) {
                    float[] all = IslandSpar.afterHarm(health, absorption, harm);
                    player.m_7911_(all[1]);
                    player.m_21153_(all[0]);
                    return;
                }
            } else if (event.getAmount() < player.m_21223_() + player.m_6103_()) {
                return;
            }
            // The loss: the player is healed and must rest before the next lesson.
            event.setCanceled(true);
            player.m_21153_(player.m_21233_());
            AGAIN_AT.put(player.m_20148_(), player.m_284548_().m_46467_() + BREATH_TICKS);
            end(player.m_20194_(), player.m_20148_(), "the player dropped");
            says(player, "lost");
            return;
        }
        // Outside a lesson, harm that would kill the fighting body is canceled, and smaller harm
        // passes.
        if (target.m_19880_().contains(TAG) && event.getAmount() >= target.m_21223_()) {
            event.setCanceled(true);
        }
    }

    // ---- ending -----------------------------------------------------------

    /** The bout is won: the lesson ends; a guest's win moves nothing of the prologue. */
    private static void won(ServerPlayer player) {
        end(player.m_20194_(), player.m_20148_(), "the instructor calls it");
        if (guestLesson(player)) {
            says(player, "won_guest");
            DMZSparking.LOGGER.info("[Origin] guest {} passed the Frieza ship's combat lesson - nothing of the prologue moves.",
                    name(player));
            return;
        }
        says(player, "won");
        FrostPrologue.sparWon(player);
    }

    /**
     * Ends the lesson for one player: the fighting body leaves the world, and
     * the instructor is shown again once no lesson runs anymore.
     */
    private static void end(MinecraftServer server, UUID player, String why) {
        // The player may be offline here, in which case a null player is passed.
        StatusBoard.clear(server == null ? null : server.m_6846_().m_11259_(player), false);
        // The maps are cleared before the FIGHTS.isEmpty check below, so the lesson being ended no
        // longer keeps the instructor hidden. AGAIN_AT is kept, so a rest owed after a loss
        // outlives the lesson.
        UUID bodyId = FIGHTS.remove(player);
        PHASES.remove(player);
        COUNTS.remove(player);
        BLOCKED_AT.remove(player);
        LAST_HARM.remove(player);
        ServerLevel level = server == null ? null
                : server.m_129880_(OriginWorld.FROST.dimension());
        if (level != null) {
            Vec3 standingAt = null;
            Entity body = bodyId == null ? null : level.m_8791_(bodyId);
            if (body != null) {
                // Where the body last stood, if it was on the ground.
                standingAt = body.m_20096_() ? body.m_20182_() : null;
                body.m_146870_();
            }
            // Another player's running lesson keeps the instructor hidden.
            if (FIGHTS.isEmpty()) {
                showTalker(level, true, standingAt);
            }
        }
        DMZSparking.LOGGER.info("[Prologue] frost spar of {} ended: {}.", player, why);
    }

    /**
     * Shows or hides the instructor. Shown, he is put back at his post, or
     * where the fighting body last stood when the post is unknown.
     */
    private static void showTalker(ServerLevel level, boolean human, Vec3 standingAt) {
        QuestNPCEntity entity = FrostCrew.find(level, INSTRUCTOR);
        FrostCrew.Member member = FrostCrew.member(INSTRUCTOR);
        if (entity == null || member == null) {
            return;
        }
        // Hidden means both the skin and the flag. lookForInstructor and onJoin treat either one
        // as hidden.
        entity.setNpcTexture(human ? member.texture() : HIDDEN_SKIN);
        entity.m_6842_(!human);
        if (human) {
            BlockPos post = OriginWorld.FROST.spot(POST);
            // The post wins; the body's last spot is used only when the post is unknown. With
            // neither, the instructor stays where he is.
            Vec3 at = post != null ? Vec3.m_82539_(post) : standingAt;
            if (at != null) {
                entity.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, member.yaw(), 0.0F);
                entity.setHomePosition(at.f_82479_, at.f_82481_);
            }
        }
    }

    // ---- the rope: nothing orphaned ---------------------------------------

    /** Logging out ends the lesson and forgets the rest. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID player = event.getEntity().m_20148_();
        // The rest owed after a lost bout is forgotten on logout, so logging back in lifts it.
        AGAIN_AT.remove(player);
        if (FIGHTS.containsKey(player)) {
            end(event.getEntity().m_20194_(), player, "logged out");
        }
    }

    /** Leaving the ship's dimension ends the lesson. */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        UUID player = event.getEntity().m_20148_();
        if (FIGHTS.containsKey(player)) {
            end(event.getEntity().m_20194_(), player, "left the ship");
        }
    }

    /** Ends all lessons when the server stops. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // A fixed copy, since end removes entries from FIGHTS while this loops.
        for (UUID player : List.copyOf(FIGHTS.keySet())) {
            end(event.getServer(), player, "server stops");
        }
        AGAIN_AT.clear();
    }

    /** A sealed body without a lesson is dropped on load; a hidden instructor is shown again. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        // Fresh spawns (such as the body from begin) are not touched; only entities loaded from
        // disk are.
        if (!event.loadedFromDisk()) {
            return;
        }
        if (entity.m_19880_().contains(TAG)) {
            UUID owner = entity.getPersistentData().m_128403_(OWNER)
                    ? entity.getPersistentData().m_128342_(OWNER) : null;
            // The lesson maps live only in memory, so after a restart every saved body has no
            // lesson and is dropped on load.
            if (owner == null || !entity.m_20148_().equals(FIGHTS.get(owner))) {
                event.setCanceled(true);
                DMZSparking.LOGGER.info("[Prologue] a frost spar body without a lesson was left in the world - removed on load.");
            }
        }
        // The instructor loaded hidden while no lesson runs gets his face back.
        if (FrostCrew.isCrew(entity) && entity instanceof QuestNPCEntity npc
                && INSTRUCTOR.equals(npc.getNpcId())
                && (npc.m_20145_() || HIDDEN_SKIN.equals(npc.getNpcTexture()))
                && FIGHTS.isEmpty()) {
            FrostCrew.Member member = FrostCrew.member(INSTRUCTOR);
            npc.m_6842_(false);
            npc.setNpcTexture(member.texture());
        }
    }

    /** Checks the pure rules of the lesson; "" when sound. */
    static String probe() {
        StringBuilder wrong = new StringBuilder();
        // The word's verdict, branch by branch (sparring, offer, distance,
        // breathing -> answer).
        Object[][] cases = {
                {false, false, 2.0, false, Answer.OFFER},
                {false, true, 2.0, false, Answer.BEGIN},
                {true, true, 2.0, false, Answer.BUSY},
                {false, true, 7.0, false, Answer.FAR},
                {false, true, 2.0, true, Answer.BREATH},
                {false, false, 2.0, true, Answer.BREATH},
        };
        for (Object[] c : cases) {
            Answer got = answer((boolean) c[0], (boolean) c[1], (double) c[2], (boolean) c[3]);
            if (got != c[4]) {
                wrong.append("a word to the instructor (sparring=").append(c[0])
                        .append(", offer=").append(c[1]).append(", distance=").append(c[2])
                        .append(", breathing=").append(c[3]).append(") does ")
                        .append(got).append(" instead of ").append(c[4]).append("; ");
            }
        }
        // Another player's running lesson answers TAKEN; one's own or none does not.
        UUID first = new UUID(0, 1);
        UUID second = new UUID(0, 2);
        if (!taken(List.of(first), second)
                || taken(List.of(first), first) || taken(List.of(), first)) {
            wrong.append("a second player's word does not wait for the lesson that runs, or one's own lesson or none blocks him; ");
        }
        // A missing instructor is called back for a waiting player within the
        // leave reach, never during a lesson.
        if (!callsInstructor(false, false, 4.0) || callsInstructor(true, false, 4.0)
                || callsInstructor(false, true, 4.0) || callsInstructor(false, false, 17.0)
                || !callsInstructor(false, false, FrostSpar.LEAVE_REACH)) {
            wrong.append("a missing instructor is not called back for a waiting player, or is during a lesson or from afar; ");
        }
        // The lesson is offered at the spar step or to a guest, to no one else.
        if (!FrostSpar.mayLearn(true, false) || !FrostSpar.mayLearn(false, true)
                || FrostSpar.mayLearn(false, false)) {
            wrong.append("the lesson is offered to someone neither at the spar step nor a guest, or refused to one of them; ");
        }
        return wrong.toString();
    }

    private static String name(ServerPlayer player) {
        return player.m_36316_().getName();
    }
}
