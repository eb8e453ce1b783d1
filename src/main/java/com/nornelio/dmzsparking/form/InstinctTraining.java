/*
 * Runs two server-side flows for a player: a three-step lesson track saved in the player's
 * PrologueState tag, and an assessment trial held in memory while a sparring match runs. begin
 * checks the step and readiness, stores a Panel with a random token and hands off to
 * TrainingLessons; lessonResult then advances the saved step, keeps the best id and may raise the
 * "ultrainstinct" skill level. For the assessment, watchAssessment registers a Trial, damage
 * counts hits dealt and taken when called, tick adds pressure and enforces limits every five
 * ticks, and ended reports the outcome. PANELS and TRIALS are keyed by player UUID and cleared on
 * logout and server stop.
 */
package com.nornelio.dmzsparking.form;

import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.FormRequisites;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.sparring.SparringService;
import com.nornelio.dmzsparking.story.Present;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Whis's Ultra Instinct lessons and the instinct assessment trial.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class InstinctTraining {
    private InstinctTraining() {}

    /**
     * Persistent-data key written by mark and read by marked; an entity carrying it counts as a
     * valid opponent in stance.
     */
    private static final String MARK = "dmzsparking_instinct_trial";
    private static final String BEST = "bestwerte";
    /**
     * Indexed by lesson step 0 to 2, both as the key of each best score in the BEST tag and as the
     * suffix of each row's label, so any step used here must stay within that range.
     */
    private static final String[] KEYS = {"ui1","ui2","ui3"};
    /**
     * The token is sent to the client with every panel update; expires is set to the game time at
     * begin plus 1200 ticks.
     */
    private record Panel(UUID teacher, UUID token, long expires) {}
    private static final Map<UUID,Panel> PANELS = new HashMap<>();
    private static final Map<UUID,Trial> TRIALS = new HashMap<>();
    /**
     * Passing an assessment needs at least 10 spaced hits, 300 raw pressure (shown to players as
     * 300 / 20 = 15) and no more than 8 hits taken.
     */
    private static final int HITS = 10, PRESSURE = 300, MISTAKES = 8;
    /**
     * Minimum health fraction: with 20 max health the player must keep at least 7 health, since 7
     * / 20 = 0.35.
     */
    private static final double FLOOR = .35D;

    /**
     * Yields null when the player has no stats capability, so callers must handle null.
     */
    private static StatsData data(ServerPlayer p) {
        return StatsProvider.get(StatsCapability.INSTANCE,p).orElse(null);
    }

    /**
     * Returns the "instinkt_laufbahn" compound of the PrologueState tag, putting a fresh
     * CompoundTag there first when the check fails, so callers get a tag they can read and write.
     */
    static CompoundTag record(ServerPlayer p) {
        CompoundTag root = PrologueState.tag(p);
        if (!root.m_128425_("instinkt_laufbahn",10)) root.m_128365_("instinkt_laufbahn",new CompoundTag());
        return root.m_128469_("instinkt_laufbahn");
    }

    private static int lesson(ServerPlayer p) {
        StatsData d = data(p);
        // The saved "completed" value is normalised by InstinctRules.lesson, then, when stats
        // exist, reconciled with the actual skill level through InstinctRules.held.
        int saved = InstinctRules.lesson(record(p).m_128451_("completed"));
        return d == null ? saved : InstinctRules.held(saved,d.getSkills().getSkillLevel("ultrainstinct"));
    }

    public static int whisLessons(ServerPlayer p) { return lesson(p); }
    /**
     * True once the first lesson, step 0, is behind the player.
     */
    public static boolean dodged(ServerPlayer p) { return lesson(p) > 0; }
    /**
     * Both read the "module" value from the GodKiTraining record and test it with
     * DivineTrainingRules.has against 8 and 9.
     */
    private static boolean meditated(ServerPlayer p) { return DivineTrainingRules.has(GodKiTraining.record(p).m_128451_("module"),8); }
    private static boolean heavy(ServerPlayer p) { return DivineTrainingRules.has(GodKiTraining.record(p).m_128451_("module"),9); }

    /**
     * Takes the higher of the stack-form and plain form mastery for "ultrainstinct"/"sign", so
     * progress in either source counts.
     */
    private static double signMastery(StatsData d) {
        return Math.max(
                d.getCharacter().getStackFormMasteries().getMastery("ultrainstinct","sign"),
                d.getCharacter().getFormMasteries().getMastery("ultrainstinct","sign"));
    }

    private static boolean ready(ServerPlayer p) {
        StatsData d = data(p); int step = lesson(p);
        // mayTrain runs before the null check, so it receives a null StatsData when the capability
        // is missing.
        if (!GodKiTraining.mayTrain(p,d) || d == null || !InstinctRules.available(step,GodKiRules.learned(d),
                meditated(p),heavy(p),d.getSkills().getSkillLevel("ultrainstinct"),signMastery(d))) return false;
        // Steps 1 and 2 also need the configured stack form ("sign" or "mastered") to exist and be
        // unlocked; a missing form config blocks the lesson.
        if ((step == 1 || step == 2)) {
            FormConfig.FormData form = ConfigManager.getStackForm("ultrainstinct",
                    step == 1 ? "sign" : "mastered");
            if (form == null || FormRequisites.check(d,form,false).isLocked()) return false;
        }
        return true;
    }

    static Component begin(ServerPlayer p,Entity teacher,int step) {
        // A step mismatch, failed readiness or an ongoing sparring match all return the
        // requirements text instead of starting.
        if (lesson(p) != step || !ready(p) || SparringService.isSparring(p.m_20148_()))
            return requirements(p);
        StatsData d = data(p);
        // The last lesson must begin while the player is already in the "ultrainstinct" group's
        // "sign" stack form.
        if (step == 2 && (!"ultrainstinct".equals(d.getCharacter().getActiveStackFormGroup())
                || !"sign".equals(d.getCharacter().getActiveStackForm())))
            return text("stance");
        // Each begin replaces any earlier panel, so the previous token is discarded.
        PANELS.put(p.m_20148_(),new Panel(teacher.m_20148_(),UUID.randomUUID(),
                p.m_284548_().m_46467_() + 1_200L));
        return TrainingLessons.start(p,step == 0 ? TrainingLessons.Kind.DODGE
                : step == 1 ? TrainingLessons.Kind.SIGN : TrainingLessons.Kind.MASTERED);

    }

    static List<TrainingRow> whisRows(ServerPlayer p,StatsData d) {
        // Row ids are shifted by 100 and status 2 is reported as 1; for example row 1 with status
        // 2 becomes id 101 with status 1.
        return rows(p,d).stream().map(r -> new TrainingRow(100 + r.id(),r.name(),
                r.status() == 2 ? 1 : r.status(),r.best(),r.need(),r.reqs())).toList();
    }

    static void lessonResult(ServerPlayer p,int step,boolean win,int id) {
        StatsData d = data(p);
        // A loss, missing stats or a step that no longer matches the current lesson all report
        // failure without touching the record.
        if (!win || d == null || lesson(p) != step) { send(p,false,text("failed")); return; }
        // completed only ever grows, because the new value is the maximum of the stored value and
        // InstinctRules.after(step).
        CompoundTag st = record(p); st.m_128405_("completed",Math.max(st.m_128451_("completed"),
                InstinctRules.after(step)));
        // The best id for the step is replaced only by a strictly higher one.
        CompoundTag best = st.m_128469_(BEST); if (id > best.m_128451_(KEYS[step])) {
            best.m_128405_(KEYS[step],id); st.m_128365_(BEST,best); }
        int stage = InstinctRules.grants(step);
        // The skill is raised only when the stage granted by this step exceeds the current level,
        // so repeating a lesson does not re-present the chapter.
        if (stage > d.getSkills().getSkillLevel("ultrainstinct")) {
            if (d.getSkills().getMaxSkillLevel("ultrainstinct") < stage)
                d.getSkills().registerDefaultSkill("ultrainstinct",2);
            d.getSkills().setSkillLevel("ultrainstinct",stage);
            // Clients tracking the player, and the player, receive the new progression before the
            // chapter is shown.
            NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(p),p);
            Present.chapter(p,text("title"),
                    Component.m_237115_("training.dmzsparking.ui.rank."+step),text("passed"));
        }
        send(p,false,text("passed"));

    }

    // ---- instinct assessment ----
    private static final class Trial { final UUID opponent; final int step; final long start;
        Vec3 lastPosition; int pressure, hits, taken; long lastHit = -20L;
        Trial(UUID o,int s,long t,Vec3 p){opponent=o;step=s;start=t;lastPosition=p;} }
    /**
     * Replaces any trial already running for this player and starts the clock at the current game
     * time.
     */
    public static void watchAssessment(ServerPlayer p,Entity enemy) {
        TRIALS.put(p.m_20148_(),new Trial(enemy.m_20148_(),-1,
                p.m_284548_().m_46467_(),p.m_20182_()));
    }
    public static boolean assessing(ServerPlayer p) {
        Trial t = TRIALS.get(p.m_20148_()); return t != null && t.step < 0; }
    public static int assessmentHits(ServerPlayer p){ Trial t=TRIALS.get(p.m_20148_());return t==null?0:t.hits; }
    /**
     * Raw pressure divided by 20 in integer arithmetic: 150 shows as 7.
     */
    public static int assessmentPressure(ServerPlayer p){ Trial t=TRIALS.get(p.m_20148_());return t==null?0:t.pressure/20; }
    public static int assessmentTaken(ServerPlayer p){ Trial t=TRIALS.get(p.m_20148_());return t==null?0:t.taken; }
    private static boolean passed(Trial t,double floor) {
        // A NaN or infinite floor fails outright, as does any health fraction below 0.35.
        return t.pressure >= PRESSURE && t.hits >= HITS && t.taken >= 0
                && t.taken <= MISTAKES && Double.isFinite(floor) && floor >= FLOOR;
    }
    public static void mark(Entity e) { e.getPersistentData().m_128379_(MARK,true); }
    public static boolean marked(Entity e) {
        return e != null && e.getPersistentData().m_128471_(MARK); }
    /**
     * The opponent is looked up by UUID in the player's level; marked returns false for a missing
     * entity, so a vanished opponent can only pass through GodKiTraining.trial.
     */
    private static boolean stance(ServerPlayer p,Trial t) {
        Entity enemy = p.m_284548_().m_8791_(t.opponent);
        return (marked(enemy) || GodKiTraining.trial(enemy))
                && !GodKiTraining.trialChanged(p,enemy);
    }

    public static void damage(LivingDamageEvent e) {
        // Canceled, zero, negative and non-finite damage changes nothing.
        if (e.isCanceled() || e.getAmount() <= 0.0F || !Float.isFinite(e.getAmount())) return;
        if (e.getSource().m_7639_() instanceof ServerPlayer p && TRIALS.containsKey(p.m_20148_())) {
            Trial t = TRIALS.get(p.m_20148_());
            // Hitting anything other than the registered opponent, or losing a valid opponent,
            // makes the player leave the sparring match.
            if (!stance(p,t) || !t.opponent.equals(e.getEntity().m_20148_()))
                { SparringService.playerLeft(p); return; }
            long nx = p.m_284548_().m_46467_();
            // Hits count at most once per 10 game ticks: hits at times 100, 105 and 112 count
            // twice, at 100 and 112.
            if (nx - t.lastHit >= 10L) { t.hits++; t.lastHit = nx; }
        }
        if (e.getEntity() instanceof ServerPlayer p && TRIALS.containsKey(p.m_20148_())) {
            Trial t = TRIALS.get(p.m_20148_());
            // Damage with no source entity compares the opponent to null, which fails, so it also
            // ends the match.
            if (!t.opponent.equals(e.getSource().m_7639_() == null
                    ? null : e.getSource().m_7639_().m_20148_()))
                { SparringService.playerLeft(p); return; }
            t.taken++;
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        // Runs once per tick at the END phase, and only on player ticks divisible by 5.
        if (e.phase == TickEvent.Phase.END && e.player instanceof ServerPlayer p
                && p.f_19797_ % 5 == 0) {
            Trial t = TRIALS.get(p.m_20148_()); if (t == null) return;
            // A trial whose sparring match is gone is closed as a loss.
            if (!SparringService.isSparring(p.m_20148_())) { ended(p,false); return; }
            StatsData d = data(p);
            // Health fraction; dividing by at least 1 keeps a zero max health from producing a
            // non-finite value.
            double floor = p.m_21223_()/Math.max(1D,p.m_21233_());
            long now = p.m_284548_().m_46467_() - t.start;
            // The trial aborts when training is no longer allowed, the opponent is invalid,
            // elapsed time is negative or above 4800 ticks, health falls below 0.35, or more than
            // 8 hits were taken.
            if (!GodKiTraining.mayTrain(p,d) || !stance(p,t) || now < 0L
                    || now > 4_800L || floor < FLOOR || t.taken > MISTAKES)
                { SparringService.playerLeft(p); return; }
            Entity figure = p.m_284548_().m_8791_(t.opponent);
            // Each qualifying check adds 5, so reaching 300 takes 60 checks, at least 300 ticks of
            // qualifying play; the player must have moved at least 0.01 from the last sampled
            // position.
            if (figure instanceof Mob m && m.m_5448_() == p && m.m_142582_(p)
                    && m.m_20280_(p) <= 16D && p.m_20182_().m_82557_(t.lastPosition) >= .01D
                    && p.m_20096_()) t.pressure += 5;
            // Updated on every check, so movement is always measured between consecutive five-tick
            // samples.
            t.lastPosition = p.m_20182_();
            if (passed(t,floor)) { SparringService.completeTrainingTrial(p); return; }
            // Progress notices go out every tenth tick, half as often as the checks.
            if (p.f_19797_ % 10 == 0)
                GodKiTraining.assessmentNotice(p,t.hits,HITS,t.pressure/20,PRESSURE/20,t.taken);
        }
    }

    public static void ended(ServerPlayer p,boolean win) {
        // A running lesson takes priority; when TrainingLessons handles the end, any trial is left
        // in place.
        if (TrainingLessons.ended(p,win)) return;
        Trial t = TRIALS.remove(p.m_20148_()); if (t == null) return;
        StatsData d = data(p);
        // A win is reported only if training is still allowed, the opponent is still valid and the
        // pass conditions hold at this moment.
        GodKiTraining.completed(p,win && GodKiTraining.mayTrain(p,d) && stance(p,t)
                && passed(t,p.m_21223_()/Math.max(1D,p.m_21233_())));
    }

    private static Component text(String k) { return Component.m_237115_("instinct.training."+k); }
    private static Component requirements(ServerPlayer p) {
        MutableComponent out = Component.m_237119_().m_6881_();
        // With no stats the result is an empty component.
        StatsData d = data(p); int step = lesson(p); if (d == null) return out;
        out.m_7220_(Component.m_237110_("instinct.training.status",new Object[]{
                text(GodKiRules.learned(d) ? "known" : "unknown"),d.getSkills().getSkillLevel("kicontrol"),
                d.getMaxPowerRelease(),String.format(Locale.ROOT,"%.1f",signMastery(d))}));
        CombatConfig combat = ConfigManager.getCombatConfig();
        // Speed dodging reads as enabled only when the combat config exists and both the speed
        // system and speed dodge flags are on.
        out.m_130946_("\n").m_7220_(Component.m_237110_("instinct.training.dodge_status",new Object[]{
                d.getSkills().getSkillLevel("meditation"),text(combat != null
                        && combat.getEnableSpeedSystem() && combat.getEnableSpeedDodge()
                        ? "enabled" : "disabled")}));
        if (step == 1 || step == 2) {
            FormConfig.FormData form = ConfigManager.getStackForm("ultrainstinct",
                    step == 1 ? "sign" : "mastered");
            if (form != null) { var lock = FormRequisites.check(d,form,false);
                if (lock.isLocked()) out.m_130946_("\n").m_7220_(FormRequisites.describeInline(lock,false)); }
        }
        return out;
    }
    private static List<TrainingRow> rows(ServerPlayer p,StatsData d) {
        int step = lesson(p); CompoundTag best = record(p).m_128469_(BEST);
        boolean god = GodKiRules.learned(d); List<TrainingRow> rows = new ArrayList<>();
        for (int i = 0; i <= 2; i++) {
            // Missing requirements are computed only for the current step; other rows use an empty
            // string.
            String miss = i == step ? InstinctRules.missing(i,god,meditated(p),heavy(p),
                    d.getSkills().getSkillLevel("ultrainstinct"),signMastery(d)) : "";
            // Status 3 marks finished steps, 1 the current step when nothing is missing, and 0
            // everything else.
            int st = i < step ? 3 : i == step && miss.isEmpty() ? 1 : 0;
            List<TrainingRow.Req> reqs = new ArrayList<>();
            // Future rows list the divine requirement and a "previous" requirement that is always
            // shown unmet.
            if (i > step) reqs.addAll(List.of(new TrainingRow.Req(god,
                    Component.m_237115_("training.dmzsparking.req.divine")),
                    new TrainingRow.Req(false,Component.m_237115_("training.dmzsparking.req.previous"))));
            else if (i == step) {
                reqs.addAll(GodKiTraining.basics(p,d,"whis"));
                reqs.addAll(TrainingRow.reqs(InstinctRules.prerequisites(i,god,meditated(p),
                        heavy(p),d.getSkills().getSkillLevel("ultrainstinct"),signMastery(d))));
                if (i == 1 || i == 2) {
                    FormConfig.FormData form = ConfigManager.getStackForm("ultrainstinct",
                            i == 1 ? "sign" : "mastered");
                    // The form requirement is met only when the form exists and is unlocked; its
                    // label falls back to the "native" text when the form is missing or unlocked.
                    var lock = form == null ? null : FormRequisites.check(d,form,false);
                    reqs.add(new TrainingRow.Req(lock != null && !lock.isLocked(),
                            lock != null && lock.isLocked() ? FormRequisites.describeInline(lock,false)
                                    : Component.m_237115_("training.dmzsparking.req.native")));
                }
                if (i == 2) reqs.add(new TrainingRow.Req("ultrainstinct".equals(
                                d.getCharacter().getActiveStackFormGroup())
                        && "sign".equals(d.getCharacter().getActiveStackForm()),
                        Component.m_237115_("training.dmzsparking.req.stance_ui")));
            }
            // Each row's best value comes from the BEST tag under the step's key, reading 0 when
            // none was stored.
            rows.add(new TrainingRow(i,"training.dmzsparking.ui."+KEYS[i],st,
                    best.m_128451_(KEYS[i]),Component.m_237119_(),reqs));
        }
        return TrainingRow.markCurrent(rows);
    }
    /**
     * Sends a live update, leaving the main message empty.
     */
    static void hud(ServerPlayer p,Component msg) { send(p,false,Component.m_237119_(),msg); }
    private static void send(ServerPlayer p,boolean open,Component msg) {
        send(p,open,msg,Component.m_237119_()); }
    /**
     * Nothing is sent without a panel or stats; while a lesson runs the training figure stands in
     * as teacher, and a missing teacher is sent as id -1.
     */
    private static void send(ServerPlayer p,boolean open,Component msg,Component live) { Panel pa=PANELS.get(p.m_20148_());if(pa==null)return;Entity
            teacher=p.m_284548_().m_8791_(pa.teacher());StatsData d=data(p);if(d==null)return;
            boolean lessonRunning=TrainingLessons.running(p);if(lessonRunning) teacher=SparringService.trainingFigure(p);
            int step=lesson(p);DestroyerCareerNet.send(p,new DestroyerCareerNet.State(open,teacher==null?-1:teacher.m_19879_(),
                    pa.token(),step,d.getSkills().getSkillLevel("ultrainstinct"),ready(p),lessonRunning?step:-1,msg,true,rows(p,d),
                    live,0)); }
    /**
     * Logout drops both the trial and the panel of the leaving player.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e){clear(e.getEntity().m_20148_());}
    /**
     * Server stop discards every player's trial and panel state.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent e){TRIALS.clear();PANELS.clear();}
    private static void clear(UUID p){TRIALS.remove(p);PANELS.remove(p);}
}
