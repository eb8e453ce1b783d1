/*
 * Runs a player's multi-stage training with one particular NPC and keeps its progress in a
 * compound inside the player's prologue tag: the stage, best scores per step, whether the final
 * bout was won and whether the judgment was decided. A dialogue choice opens a client panel and
 * binds it to a random token and the teacher's UUID, valid for 1200 game ticks. Panel actions must
 * return that token; they are rate-limited and dispatched by lesson stage to lessons, missions or
 * the appointment. Results from lessons and missions feed back through lessonResult, which
 * advances the stage and raises the Ultra Ego skill level. The static maps hold per-player session
 * state and are cleared on logout and on server stop.
 */
package com.nornelio.dmzsparking.form;

import com.dragonminez.common.alignment.NpcDispositionService;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.FormRequisites;
import com.dragonminez.server.storage.StorageManager;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.sparring.SparringService;
import com.nornelio.dmzsparking.story.Present;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Beerus' destroyer training: the Ultra Ego lessons, the missions, the final
 * bout and the appointment to his office, all shown on one panel.
 *
 * <p>Stage 7 means the player holds the office; revoking it drops the player
 * back to stage 6.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class DestroyerCareer {

    public static final String NODE = "dmzsparking:destroyer_training";

    /**
     * RECORD names the training's compound inside the prologue tag and MARK flags the training
     * figure's persistent data; the remaining keys live inside the record.
     */
    private static final String RECORD = "zerstoerer_laufbahn";
    private static final String MARK = "dmzsparking_destroyer_trial";
    private static final String STAGE = "stufe";
    private static final String BEST = "bestwerte";
    private static final String BEATEN = "beerus_besiegt";
    private static final String JUDGED = "urteil";

    /**
     * Indexed by step 0 to 6, serving both as best-score keys and as translation suffixes for the
     * rows, so rows() needs all seven entries.
     */
    private static final String[] KEYS = {"ue1", "ue2", "ue3", "z1", "z2", "z3", "z4"};
    /**
     * Row id of the candidacy row, kept outside the step numbers 0 to 6 so it cannot clash with a
     * step row.
     */
    private static final int CANDIDACY = 100;

    /**
     * teacher is the UUID of the entity the panel was opened at, token must come back with every
     * action, and expires is the game time after which actions are dropped.
     */
    private record Panel(UUID teacher, UUID token, long expires) {}

    /**
     * One panel per player; opening again replaces the entry, so any older token stops working.
     */
    private static final Map<UUID, Panel> PANELS = new HashMap<>();
    /**
     * Two separate rate clocks, so refreshes (REFRESHED) never use up the limit that real actions
     * (LAST) are held to.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();
    private static final Map<UUID, Long> REFRESHED = new HashMap<>();

    private DestroyerCareer() {}

    // ---------------- record

    static CompoundTag record(ServerPlayer p) {
        // Creates the record compound on first use, so every caller gets one it can write into.
        CompoundTag story = PrologueState.tag(p);
        if (!story.m_128425_(RECORD, 10)) {
            story.m_128365_(RECORD, new CompoundTag());
        }
        return story.m_128469_(RECORD);
    }

    static StatsData data(ServerPlayer p) {
        // Null when the player has no stats capability; the callers check for it.
        return StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
    }

    static boolean teacher(ServerPlayer p, Entity e) {
        // Returns false for a null entity or one failing the entity-state, same-level or 36.0
        // distance checks, before the type is looked at at all.
        if (e == null || !e.m_6084_() || e.m_9236_() != p.m_9236_() || p.m_20280_(e) > 36.0) {
            return false;
        }
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        // Either the registered entity type or a quest NPC id of "beerus" is enough, but a
        // dialogue blocker still vetoes it.
        boolean beerus = id != null && "dragonminez".equals(id.m_135827_())
                && "master_beerus".equals(id.m_135815_());
        if (e instanceof QuestNPCEntity npc) {
            beerus |= "beerus".equals(npc.getNpcId());
        }
        return beerus && NpcDispositionService.getDialogueBlocker(p, e) == null;
    }

    /** The stage the player's training has reached according to the record. */
    static int stage(ServerPlayer p) {
        CompoundTag r = record(p);
        // DestroyerRules.stage receives whether the stage key is present with type 3, its value
        // and the "completed" value, and works out the stage from them.
        return DestroyerRules.stage(r.m_128425_(STAGE, 3), r.m_128451_(STAGE), r.m_128451_("completed"));
    }

    /** The lesson a player is actually in — limited by the Ultra Ego level still held. */
    static int lessonStage(ServerPlayer p) {
        StatsData d = data(p);
        // Without stats data the recorded stage is used as is; otherwise DestroyerRules.held
        // limits it by the current Ultra Ego level, so this can be lower than stage().
        return d == null ? stage(p) : DestroyerRules.held(stage(p), d.getSkills().getSkillLevel("ultraego"));
    }

    static void appoint(ServerPlayer p) {
        record(p).m_128405_(STAGE, 7);
        // The office comes with the planet destruction power.
        p.m_20049_("dmzsparking.power.destroy_planet");
        DestroyerMark.crowned(p);
    }

    /** Takes the office away again, together with its power. */
    static void revoke(ServerPlayer p) {
        // Clearing BEATEN as well means the final bout has to be won again before action() offers
        // the confirmation a second time.
        record(p).m_128405_(STAGE, 6);
        record(p).m_128379_(BEATEN, false);
        p.m_20137_("dmzsparking.power.destroy_planet");
        DestroyerMark.fallen(p);
    }

    /** Whether this player holds the destroyer office. */
    public static boolean commissioned(ServerPlayer p) {
        // False while the player's storage is still loading, whatever the record says.
        return !StorageManager.isLoadPending(p) && stage(p) == 7;
    }

    // ---------------- readiness

    private static double mastery(StatsData d, String form) {
        // The larger of the stack-form and the plain form mastery for this Ultra Ego form is used.
        return Math.max(d.getCharacter().getStackFormMasteries().getMastery("ultraego", form),
                d.getCharacter().getFormMasteries().getMastery("ultraego", form));
    }

    /**
     * Combines the general training gate, the service blocker and DestroyerRules.available (given
     * the lesson stage twice). Lessons 1 and 2 also need their target stack form to exist and to
     * be unlocked for the player.
     */
    private static boolean ready(ServerPlayer p) {
        StatsData d = data(p);
        int step = lessonStage(p);
        if (!GodKiTraining.mayTrain(p, d, "beerus") || d == null
                || NpcDispositionService.getServiceBlocker(p, "beerus") != null) {
            return false;
        }
        if (!DestroyerRules.available(step, step, GodKiRules.learned(d),
                d.getSkills().getSkillLevel("ultraego"), mastery(d, "sign"), mastery(d, "mastered"))) {
            return false;
        }
        if (step == 1 || step == 2) {
            FormConfig.FormData target = ConfigManager.getStackForm("ultraego", step == 1 ? "sign" : "mastered");
            if (target == null || FormRequisites.check(d, target, false).isLocked()) {
                return false;
            }
        }
        return true;
    }

    // ---------------- opening the panel

    public static void fromDialogue(ServerPlayer p, String npc, int entityId, int choice) {
        // Opens only for choice 0 of the "beerus" dialogue, once storage has loaded and the given
        // entity passes teacher().
        if (p == null || choice != 0 || !"beerus".equals(npc)
                || StorageManager.isLoadPending(p) || !teacher(p, p.m_284548_().m_6815_(entityId))) {
            return;
        }
        long now = p.m_284548_().m_46467_();
        if (!rate(p, now)) {
            return;
        }
        // A fresh random token and an expiry 1200 ticks ahead; this entry replaces any older
        // panel.
        PANELS.put(p.m_20148_(),
                new Panel(p.m_284548_().m_6815_(entityId).m_20148_(), UUID.randomUUID(), now + 1200));
        // The notice stays empty when the player is ready, otherwise it shows the requirements
        // text.
        send(p, true, ready(p) ? Component.m_237119_() : text("requirements"));
    }

    private static boolean rate(ServerPlayer p, long now) {
        return rate(LAST, p, now);
    }

    /**
     * Refuses a call less than 4 ticks after the last accepted one. For example, with last at 100
     * a call at 103 is refused and leaves the clock alone, while 104 is accepted and stores 104.
     * If the time runs backwards (now < last), the call is accepted and the clock is reset.
     */
    private static boolean rate(Map<UUID, Long> clock, ServerPlayer p, long now) {
        Long last = clock.get(p.m_20148_());
        if (last != null && now >= last && now - last < 4) {
            return false;
        }
        clock.put(p.m_20148_(), now);
        return true;
    }

    // ---------------- actions

    /** Handles a panel action: -1 refreshes, -2 leaves a running lesson,
     *  -3 abandons the mission, 0 starts the current step, 1 confirms the
     *  appointment, 10 and above pick a verdict in the judgment. */
    public static void action(ServerPlayer p, int entityId, UUID token, int action) {
        Panel panel = PANELS.get(p.m_20148_());
        long now = p.m_284548_().m_46467_();
        // Drops the action silently unless a panel exists, the token matches, the panel has not
        // expired and the action lies between -3 and 12.
        if (panel == null || !panel.token().equals(token) || now > panel.expires() || action < -3 || action > 12) {
            return;
        }
        if (!rate(action == -1 ? REFRESHED : LAST, p, now)) {
            return;
        }
        // Leaving a lesson comes before the teacher check, so it works even when the teacher is
        // gone or out of reach.
        if (action == -2) {
            if (TrainingLessons.running(p)) {
                SparringService.playerLeft(p);
            }
            return;
        }
        Entity e = p.m_284548_().m_6815_(entityId);
        // A refresh against a missing or different teacher stays silent; every other action gets a
        // refusal.
        if (!teacher(p, e) || !panel.teacher().equals(e.m_20148_())) {
            if (action != -1) {
                send(p, true, TrainingRow.refusal(lesson("refused.teacher")));
            }
            return;
        }
        // Each accepted action keeps the token and pushes the expiry to 1200 ticks from now.
        PANELS.put(p.m_20148_(), new Panel(panel.teacher(), token, now + 1200));
        if (action == -1) {
            send(p, true, Component.m_237119_());
            return;
        }
        int step = lessonStage(p);
        if (action == -3) {
            TrainingMissions.abandon(p);
            send(p, true, lesson("mission.abandoned"));
            return;
        }
        // Everything below needs readiness and no running spar, including the missions and the
        // confirmation.
        if (!ready(p) || SparringService.isSparring(p.m_20148_())) {
            send(p, true, TrainingRow.refusal(text("requirements")));
            return;
        }
        StatsData d = data(p);
        // After beating him, the appointment waits for an explicit confirmation.
        if (step == 6 && record(p).m_128471_(BEATEN)) {
            if (action != 1) {
                send(p, true, text("confirm"));
                return;
            }
            if (!DestroyerSeat.take(p)) {
                send(p, true, TrainingRow.refusal(Component.m_237110_("destroyer.training.seat_taken",
                        DestroyerSeat.holderName(p.f_8924_))));
                return;
            }
            appoint(p);
            send(p, true, text("commissioned"));
            Present.chapter(p, text("title"), lesson("rank.appointed"), text("commissioned"));
            return;
        }
        // Steps 3 to 5 are missions and get the raw action code.
        if (step >= 3 && step <= 5) {
            mission(p, step, action);
            return;
        }
        if (action != 0) {
            return;
        }
        if (step == 1 || step == 2) {
            // Lessons 1 and 2 need a power release of at least 100; lesson 2 also needs the active
            // stack form to be Ultra Ego "sign".
            if (d.getResources().getPowerRelease() < 100) {
                send(p, true, TrainingRow.refusal(text("full_release")));
                return;
            }
            if (step == 2 && (!"ultraego".equals(d.getCharacter().getActiveStackFormGroup())
                    || !"sign".equals(d.getCharacter().getActiveStackForm()))) {
                send(p, true, TrainingRow.refusal(text("stance")));
                return;
            }
        }
        // Step 0 maps to UE_TARGETS, 1 to UE_READING and 2 to UE_MASTERY; any other step reaching
        // this point starts FINAL.
        TrainingLessons.Kind kind = step == 0 ? TrainingLessons.Kind.UE_TARGETS
                : step == 1 ? TrainingLessons.Kind.UE_READING
                : step == 2 ? TrainingLessons.Kind.UE_MASTERY : TrainingLessons.Kind.FINAL;
        Component why = TrainingLessons.start(p, kind);
        // A null from start() means the lesson began, and the panel is only reopened when it
        // returns a refusal.
        send(p, why != null, why != null ? TrainingRow.refusal(why) : lesson("started.spar"));
    }

    private static void mission(ServerPlayer p, int step, int action) {
        boolean judging = DestroyerRules.judgment(step);
        // While another step's mission (or none) is accepted, only action 0 does anything, and it
        // accepts this step's mission.
        if (TrainingMissions.accepted(p) != step) {
            if (action != 0) {
                return;
            }
            TrainingMissions.begin(p, step);
            send(p, true, lesson(judging ? "mission.accepted.judgment" : "mission.accepted." + step));
            return;
        }
        if (judging) {
            // In a judgment, actions below 10 just refresh, and 10 to 12 choose verdicts 0 to 2
            // for the current case.
            if (action < 10) {
                send(p, true, Component.m_237119_());
                return;
            }
            if (!TrainingMissions.decide(p, action - 10)) {
                send(p, true, TrainingRow.refusal(lesson("z3.recheck")));
                return;
            }
            // More cases left means a right verdict only moves on; after the last case JUDGED is
            // set and the step counts as passed.
            if (TrainingMissions.nextCase(p)) {
                send(p, true, lesson("judgment.right"));
                return;
            }
            record(p).m_128379_(JUDGED, true);
        } else if (action != 0 || !TrainingMissions.complete(p)) {
            send(p, true, TrainingRow.refusal(TrainingMissions.status(p)));
            return;
        }
        // The accepted mission is cleared before the result is booked, with a score of 100.
        TrainingMissions.abandon(p);
        lessonResult(p, step, true, 100);
    }

    // ---------------- panel

    /** Updates the live line of the panel without opening it. */
    static void hud(ServerPlayer p, Component line) {
        // Sends with open false, so an already open panel only receives the new live line.
        send(p, false, Component.m_237119_(), line);
    }

    private static void send(ServerPlayer p, boolean open, Component notice) {
        send(p, open, notice, null);
    }

    private static void send(ServerPlayer p, boolean open, Component notice, Component live) {
        Panel panel = PANELS.get(p.m_20148_());
        if (panel == null) {
            return;
        }
        // Nothing is sent without a panel or stats. During a running lesson the panel points at
        // the training figure instead of the teacher.
        Entity e = p.m_284548_().m_8791_(panel.teacher());
        StatsData d = data(p);
        if (d == null) {
            return;
        }
        boolean running = TrainingLessons.running(p);
        if (running) {
            e = SparringService.trainingFigure(p);
        }
        int stage = lessonStage(p);
        Component line = live != null ? live : TrainingMissions.status(p);
        // During an accepted judgment the case's clues are added to the notice,
        // unless the notice is a refusal.
        boolean judging = DestroyerRules.judgment(stage) && TrainingMissions.accepted(p) == stage;
        if (judging) {
            Component clues = TrainingMissions.clues(p);
            if (!clues.getString().isBlank() && !TrainingRow.refused(notice)) {
                notice = notice.getString().isBlank() ? clues : notice.m_6881_().m_130946_("\n").m_7220_(clues);
            }
        }
        // 1 means judging, 2 awaiting confirmation, and 3 an accepted stage-4 mission; judging is
        // checked first.
        int mission = judging ? 1
                : stage == 6 && record(p).m_128471_(BEATEN) ? 2
                : stage == 4 && TrainingMissions.accepted(p) == stage ? 3
                : 0;
        DestroyerCareerNet.send(p, new DestroyerCareerNet.State(open,
                e == null ? -1 : e.m_19879_(), panel.token(), stage,
                d.getSkills().getSkillLevel("ultraego"), ready(p),
                running ? stage : -1, notice, false, rows(p, d), line, mission));
    }

    // ---------------- observing

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void inspect(PlayerInteractEvent.EntityInteract e) {
        // Only main-hand clicks by server players are considered.
        if (!(e.getEntity() instanceof ServerPlayer p) || e.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        Panel panel = PANELS.get(p.m_20148_());
        Entity figure = SparringService.trainingFigure(p);
        // Only a click on this player's own marked training figure, within the 36.0 bound and
        // while a panel exists, is intercepted.
        if (panel == null || figure == null || !marked(figure) || !figure.m_20148_().equals(e.getTarget().m_20148_())
                || p.m_20280_(figure) > 36.0) {
            return;
        }
        // Cancelling with CONSUME stops the figure's normal interaction; the panel is extended and
        // reopened in its place.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.CONSUME);
        PANELS.put(p.m_20148_(), new Panel(panel.teacher(), panel.token(), p.m_284548_().m_46467_() + 1200));
        send(p, true, Component.m_237119_());
    }

    // ---------------- the figure

    public static void mark(Entity e) {
        // The flag lives in persistent data, and marked() is what inspect() checks for.
        e.getPersistentData().m_128379_(MARK, true);
    }

    public static boolean marked(Entity e) {
        return e != null && e.getPersistentData().m_128471_(MARK);
    }

    public static void damage(LivingDamageEvent event) {
        TrainingLessons.damage(event);
    }

    public static void ended(ServerPlayer p, boolean goal) {
        TrainingLessons.ended(p, goal);
    }

    // ---------------- result

    static void lessonResult(ServerPlayer p, int step, boolean success, int score) {
        // A failure, missing stats or a result for a step other than the current lesson stage only
        // sends "failed", so stale results change nothing.
        StatsData d = data(p);
        int before = lessonStage(p);
        if (!success || d == null || step != before) {
            send(p, false, text("failed"));
            return;
        }
        CompoundTag saved = record(p);
        CompoundTag best = saved.m_128469_(BEST);
        // A best score is only stored when it is higher than the old one.
        if (step < KEYS.length && score > best.m_128451_(KEYS[step])) {
            best.m_128405_(KEYS[step], score);
            // Putting the compound back stores it even when it was not yet part of the record.
            saved.m_128365_(BEST, best);
        }
        // Winning the final bout only marks him as beaten; the appointment
        // follows on confirmation.
        if (step == 6) {
            saved.m_128379_(BEATEN, true);
            send(p, false, lesson("final.won"));
            return;
        }
        // The stage never goes down: DestroyerRules.next is taken together with the current stage
        // through Math.max.
        saved.m_128405_(STAGE,
                Math.max(stage(p), DestroyerRules.next(before, step, true, saved.m_128471_(JUDGED))));
        int level = DestroyerRules.grants(step);
        // The skill is raised only when the granted level is higher, and it is registered again
        // first when its maximum is below that level; the sync then tells tracking clients.
        if (level > d.getSkills().getSkillLevel("ultraego")) {
            if (d.getSkills().getMaxSkillLevel("ultraego") < level) {
                d.getSkills().registerDefaultSkill("ultraego", 2);
            }
            d.getSkills().setSkillLevel("ultraego", level);
            NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(p), p);
        }
        send(p, false, text("passed"));
    }

    // ---------------- display

    private static Component text(String k) {
        // Translation keys for panel texts, while lesson() below builds the ones for training
        // messages.
        return Component.m_237115_("destroyer.training." + k);
    }

    private static Component lesson(String k) {
        return Component.m_237115_("training.dmzsparking." + k);
    }

    /** One row per training step, plus the candidacy row, each with its requirements. */
    private static List<TrainingRow> rows(ServerPlayer p, StatsData d) {
        // Row statuses are 3 for done, 1 for current with nothing missing, and 0 otherwise. At
        // stage 4, row 2 is 3, row 4 is 1 when missing() is empty, and row 6 is 0.
        int stage = lessonStage(p);
        CompoundTag best = record(p).m_128469_(BEST);
        boolean divine = GodKiRules.learned(d);
        double sign = mastery(d, "sign");
        double mastered = mastery(d, "mastered");
        int ego = d.getSkills().getSkillLevel("ultraego");
        List<TrainingRow> rows = new ArrayList<>();
        // Only one player can hold the office at a time.
        String holder = DestroyerSeat.holderName(p.f_8924_);
        // The seat counts as open when no holder name is set or the holder is this player.
        boolean seatOpen = holder.isEmpty() || holder.equals(p.m_36316_().getName());
        TrainingRow.Req seat = new TrainingRow.Req(seatOpen, seatOpen
                ? Component.m_237115_("destroyer.training.seat_free")
                : Component.m_237110_("destroyer.training.seat_held", holder));
        boolean judged = record(p).m_128471_(JUDGED);
        for (int s = 0; s <= 6; s++) {
            // The judgment row is only listed once reached and while still undecided.
            if (s == 5 && (judged || stage < 5)) {
                continue;
            }
            // The candidacy row stands before the missions.
            if (s == 3) {
                // The candidacy row always carries the seat requirement; the divine and stage
                // lines appear only while the player is not a candidate.
                boolean candidate = DestroyerRules.candidate(stage, divine);
                LinkedHashMap<String, Boolean> lines = new LinkedHashMap<>();
                if (!candidate) {
                    lines.put("req.divine", divine);
                    lines.put("req.ue3", stage >= 3);
                }
                List<TrainingRow.Req> z0 = new ArrayList<>(TrainingRow.reqs(lines));
                z0.add(seat);
                rows.add(new TrainingRow(CANDIDACY, "training.dmzsparking.ue.z0",
                        candidate ? 3 : 0, 0, Component.m_237119_(), z0));
            }
            String miss = s == stage ? DestroyerRules.missing(s, stage, divine, ego, sign, mastered) : "";
            // Stage 7 marks every row done, and row 6 is also done once he is beaten.
            boolean done = s < stage || stage == 7
                    || (s == 6 && record(p).m_128471_(BEATEN));
            int status = done ? 3 : (s == stage && miss.isEmpty() ? 1 : 0);
            // An accepted mission shows its progress.
            Component probe = !done && s == stage && miss.isEmpty()
                    && s >= 3 && s <= 5
                    && TrainingMissions.accepted(p) == s
                    ? TrainingMissions.status(p) : Component.m_237119_();
            List<TrainingRow.Req> reqs = new ArrayList<>();
            // Done rows list no requirements. The current row also gets the general basics and the
            // start checks, and row 6 adds the seat.
            if (!done) {
                if (s == stage) {
                    reqs.addAll(GodKiTraining.basics(p, d, "beerus"));
                }
                reqs.addAll(TrainingRow.reqs(DestroyerRules.prerequisites(s, stage, divine, ego, sign, mastered)));
                if (s == stage) {
                    reqs.addAll(start(p, d, s));
                }
                if (s == 6) {
                    reqs.add(seat);
                }
            }
            rows.add(new TrainingRow(s, "training.dmzsparking.ue." + KEYS[s], status,
                    best.m_128451_(KEYS[s]), probe, reqs));
        }
        return TrainingRow.markCurrent(rows);
    }

    /** What the Ultra Ego lessons 1 and 2 need before they can be started. */
    private static List<TrainingRow.Req> start(ServerPlayer p, StatsData d, int step) {
        // Empty for every step except 1 and 2.
        List<TrainingRow.Req> out = new ArrayList<>();
        if (step != 1 && step != 2) {
            return out;
        }
        FormConfig.FormData target = ConfigManager.getStackForm("ultraego",
                step == 1 ? "sign" : "mastered");
        FormRequisites.Lock lock = target == null ? null : FormRequisites.check(d, target, false);
        // Passes only when the target form exists and is unlocked. A lock shows its description; a
        // missing form shows the "req.native" text.
        out.add(new TrainingRow.Req(lock != null && !lock.isLocked(),
                lock != null && lock.isLocked() ? FormRequisites.describeInline(lock, false)
                        : lesson("req.native")));
        out.add(new TrainingRow.Req(d.getResources().getPowerRelease() >= 100, lesson("req.release")));
        if (step == 2) {
            out.add(new TrainingRow.Req("ultraego".equals(d.getCharacter().getActiveStackFormGroup())
                    && "sign".equals(d.getCharacter().getActiveStackForm()), lesson("req.stance_ue")));
        }
        return out;
    }

    // ---------------- housekeeping

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Drops the leaving player's panel and both rate clocks.
        clear(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // Session maps are cleared on server stop, so no panel outlives the server.
        PANELS.clear();
        LAST.clear();
        REFRESHED.clear();
    }

    private static void clear(UUID id) {
        PANELS.remove(id);
        LAST.remove(id);
        REFRESHED.remove(id);
    }
}
