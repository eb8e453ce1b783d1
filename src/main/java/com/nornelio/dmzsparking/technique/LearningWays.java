/*
 * Tracks, per player, how each technique learning way moves from closed to learned, and hands out
 * the technique at the end. The WAYS table drives everything: the pure helpers mastered, step and
 * counts decide the rules, and stepOf feeds them live state from the stats capability, completed
 * quests and the practice counters kept in the player's persistent NBT. Self-study ways advance in
 * onHurt and are offered in a dialog. Teacher ways are gated in onQuestStart and paid out in
 * onQuestCompleted. Both paths end in finish. Two per-player time maps pace the HUD hint and the
 * offers, and are emptied on logout and on server stop.
 */
package com.nornelio.dmzsparking.technique;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.objectives.TalkToObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.TechniqueData;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.form.InstinctEgoStack;
import com.nornelio.dmzsparking.living.SagaResident;
import com.nornelio.dmzsparking.origin.LessonHud;
import com.nornelio.dmzsparking.origin.SaiyanPrologue;
import com.nornelio.dmzsparking.quest.SafeQuestInstaller;
import com.nornelio.dmzsparking.story.Present;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Where techniques are learned. A way opens after one of its saga quests is
 * completed; it is then either taught by a master in a side quest of its own,
 * or learned by self-study, counting hits on enemies.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class LearningWays {

    /** NBT key of the per-way practice counters. */
    static final String STORED = "dmzsparking_lernwege";
    /** Hits needed for the Broly self-studies. */
    static final int HITS_BROLY = 16;
    /** Hits needed for the Revenge Death Ball self-study. */
    static final int HITS_REVENGE = 8;

    /**
     * Each SELF way in WAYS carries a Practice and no quest or master; each TEACHER way carries a
     * quest and a master and a null Practice, so that is the field to check when telling them
     * apart.
     */
    enum Kind {
        /** Taught by the master, in a quest of its own. */
        TEACHER,
        /** Trained by the player through practice hits. */
        SELF
    }

    /** One self-study: hits on an enemy counted up to {@code needed}. */
    record Practice(String kiType, String technique, boolean legendary, int needed) {}

    /**
     * One way. {@code masteredAnyOf} lists technique ids and/or {@code *KI_TYPE}
     * entries (any learned ki of that type); {@code skill} is either a skill id
     * needed at level 1, or {@code @group.form} for a form stage to be mastered.
     */
    record Way(String id, String technique, List<TechniqueRewards.Reward> opens,
               Kind kind, String quest, String master, List<String> masteredAnyOf,
               String skill, Practice practice) {}

    /**
     * Order matters: check() reaches ways by index (0–1 Black, 2 Eraser, 3 Omega, 4 Revenge, 5
     * Karma, 6–8 the ultrainstinct ways), and onLogin acts on the first way that needs attention.
     * Each Reward's questTitle and target are handed to TechniqueRewards.completed by opened(),
     * and any one of them opens the way.
     */
    static final List<Way> WAYS = List.of(
            new Way("black", "kamehameha_black",
                    List.of(new TechniqueRewards.Reward("kamehameha_black",
                            "quest.dmzsparking.black.1.name", "dmzsparking:saga_goku_black")),
                    Kind.TEACHER, "learn_black_kamehameha", "whis",
                    List.of("kamehameha"), null, null),
            new Way("black_super", "kamehameha_black_super",
                    List.of(new TechniqueRewards.Reward("kamehameha_black_super",
                            "quest.dmzsparking.black.5.name", "dmzsparking:saga_goku_black_rose")),
                    Kind.TEACHER, "learn_black_kamehameha_super", "whis",
                    List.of("kamehameha_black"), null, null),
            new Way("eraser", "eraser_cannon",
                    List.of(new TechniqueRewards.Reward("eraser_cannon",
                            "quest.dmzsparking.movies.103.name", "dmzsparking:saga_mv_broly_wrath"),
                            new TechniqueRewards.Reward("eraser_cannon",
                            "quest.dmzsparking.film_broly.2.name", "dmzsparking:saga_super_broly_ikari")),
                    Kind.SELF, null, null, List.of(), null,
                    new Practice("MEDIUM_BALL", null, true, HITS_BROLY)),
            new Way("omega", "omega_blaster",
                    List.of(new TechniqueRewards.Reward("omega_blaster",
                            "quest.dmzsparking.movies.105.name", "dmzsparking:saga_mv_broly_lssj"),
                            new TechniqueRewards.Reward("omega_blaster",
                            "quest.dmzsparking.film_broly.5.name", "dmzsparking:saga_super_broly_lssj")),
                    Kind.SELF, null, null, List.of("eraser_cannon"), null,
                    new Practice(null, "eraser_cannon", true, HITS_BROLY)),
            new Way("revenge", "revenge_death_ball",
                    List.of(new TechniqueRewards.Reward("revenge_death_ball",
                            "dmz.quest.gt20.name", "dragonminez:saga_super_baby_vegeta2")),
                    Kind.SELF, null, null, List.of("*GIANT_BALL"), null,
                    new Practice("GIANT_BALL", null, false, HITS_REVENGE)),
            new Way("karma", "negative_karma_ball",
                    List.of(new TechniqueRewards.Reward("negative_karma_ball",
                            "dmz.quest.gt46.name", "dragonminez:saga_omega_shenron")),
                    Kind.TEACHER, "learn_negative_karma_ball", "kingkai",
                    List.of("spiritbomb"), null, null),
            new Way("divine", "kamehameha_divine",
                    List.of(new TechniqueRewards.Reward("kamehameha_divine",
                            "quest.dmzsparking.top.27.name", "dmzsparking:saga_tk_kefla")),
                    Kind.TEACHER, "learn_divine_kamehameha", "whis", List.of("kamehameha"),
                    "@ultrainstinct.sign", null),
            new Way("unpolished", "unpolished_instinct",
                    List.of(new TechniqueRewards.Reward("unpolished_instinct",
                            "quest.dmzsparking.top.27.name", "dmzsparking:saga_tk_kefla")),
                    Kind.TEACHER, "learn_unpolished_instinct", "whis", List.of(),
                    "@ultrainstinct.sign", null),
            new Way("supreme", "kamehameha_supreme",
                    List.of(new TechniqueRewards.Reward("kamehameha_supreme",
                            "quest.dmzsparking.top.34.name", "dmzsparking:saga_jiren_fp")),
                    Kind.TEACHER, "learn_supreme_kamehameha", "whis", List.of("kamehameha_divine"),
                    "@ultrainstinct.mastered", null));

    /** Game time the lesson hint was last shown, per player; it is cleared after 200 ticks. */
    private static final Map<UUID, Long> LAST_SHOWN = new ConcurrentHashMap<>();
    /** Game time a self-study was last offered, per player; offered again after 6000 ticks at most. */
    private static final Map<UUID, Long> LAST_OFFER = new ConcurrentHashMap<>();
    /**
     * Only static members; no instances are made.
     */
    private LearningWays() {}

    /**
     * A ki is mastered once any upgrade level is bought, or once its experience
     * covers the cost of the first upgrade. Without an upgrade cost, experience
     * alone never counts.
     */
    static boolean mastered(int levels, int experience, int upgradeCost) {
        // For example, mastered(0, 100, 100) and mastered(2, 0, 100) are true, mastered(0, 99,
        // 100) is false, and mastered(0, 500, 0) is false because a zero cost turns the experience
        // test off.
        return levels > 0 || (upgradeCost > 0 && experience >= upgradeCost);
    }

    /** Where a way stands for a player. */
    enum Step { CLOSED, LOCKED, PRACTISE, REQUIRE, READY, LEARNED }

    /**
     * Shorthand with no android lock; check() uses it to test the order of the other steps.
     */
    static Step step(boolean opened, boolean learned, boolean requirementMet, int practised, int needed) {
        return step(opened, learned, false, requirementMet, practised, needed);
    }

    /** The full step — {@code locked} puts the android lock between opening and learning. */
    static Step step(boolean opened, boolean learned, boolean locked, boolean requirementMet,
                     int practised, int needed) {
        // Learned is tested first so a technique already given shows as LEARNED even when the way
        // is closed or locked.
        if (learned) return Step.LEARNED;
        if (!opened) return Step.CLOSED;
        if (locked) return Step.LOCKED;
        if (!requirementMet) return Step.REQUIRE;
        // Teacher ways pass practised 0 and needed 0, so they become READY as soon as the
        // requirement is met; a self-study at 15 of 16 hits is still PRACTISE.
        return practised >= needed ? Step.READY : Step.PRACTISE;
    }

    /**
     * Does a hit count for the practice: on an enemy, in the legendary form if
     * the practice asks for it, with the named technique or else the ki type?
     */
    static boolean counts(Practice p, String techniqueId, String kiType, boolean enemy, boolean legendaryActive) {
        // A null practice, a non-enemy target, or a legendary practice hit outside the legendary
        // form never counts.
        if (p == null || !enemy || p.legendary() && !legendaryActive) return false;
        // A practice names either a technique or a ki type, and the technique wins when both are
        // set. onHurt passes an empty ki type when it is unknown, so such a hit matches no ki-type
        // practice.
        return p.technique() != null ? p.technique().equals(techniqueId) : p.kiType().equals(kiType);
    }

    // --- data, flags, steps ---------------------------------------------------

    private static StatsData data(ServerPlayer player) {
        // Null when the player has no stats capability; every caller checks for that.
        return StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
    }

    /**
     * CompoundTag.getCompound returns a new empty tag when the key is missing, so a player with no
     * counters reads as zero everywhere. Changes to that fresh tag only stick once write() puts it
     * back.
     */
    private static CompoundTag record(ServerPlayer player) {
        return player.getPersistentData().getCompound("PlayerPersisted").getCompound(STORED);
    }

    /**
     * Puts the counters back into PlayerPersisted and PlayerPersisted back into the root. This
     * makes writes land even when either compound did not exist before.
     */
    private static void write(ServerPlayer player, CompoundTag stored) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.getCompound("PlayerPersisted");
        persisted.put(STORED, stored);
        root.put("PlayerPersisted", persisted);
    }

    /** Has any of the quests that open the way been completed? */
    static boolean opened(ServerPlayer player, Way way) {
        // A way with an empty opens list could never open.
        for (TechniqueRewards.Reward r : way.opens())
            if (TechniqueRewards.completed(player, r.questTitle(), r.target())) return true;
        return false;
    }

    /** Was the technique already given, or is it already unlocked? */
    static boolean learned(ServerPlayer player, Way way) {
        StatsData d = data(player);
        // Either mark is enough: the reward ledger of TechniqueRewards, or the technique already
        // sitting among the unlocked base techniques.
        return TechniqueRewards.given(player, way.technique())
                || d != null && d.getBaseTechniques() != null
                && d.getBaseTechniques().getUnlockedTechniques().containsKey(way.technique());
    }

    /** The upgrade cost falls back to 100 when it cannot be read yet. */
    private static boolean masteredNow(KiAttackData ki) {
        // The levels of all six upgrade paths are added up, so one level in any path makes the ki
        // mastered.
        int levels = ki.getDamageLevel() + ki.getSizeLevel() + ki.getSpeedLevel()
                + ki.getArmorPenLevel() + ki.getCastTimeLevel() + ki.getCooldownLevel();
        int cost;
        try {
            cost = ki.getUpgradeXpCost("damage");
        } catch (RuntimeException notLoaded) {
            // Only the cost of the damage upgrade is used as the first-upgrade cost. If reading it
            // throws, 100 is used so that mastery by experience can still be judged.
            cost = 100;
        }
        return mastered(levels, ki.getExperience(), cost);
    }

    /** A mastered technique of the listed ones, and the skill or form stage the way asks for. */
    static boolean requirementMet(ServerPlayer player, Way way) {
        StatsData d = data(player);
        if (d == null || d.getBaseTechniques() == null) return false;
        Map<String, TechniqueData> learned = d.getBaseTechniques().getUnlockedTechniques();
        // An empty masteredAnyOf list needs no mastered technique, so the loop below is skipped
        // and only the skill test is left.
        boolean any = way.masteredAnyOf().isEmpty();
        for (String want : way.masteredAnyOf())
            for (Map.Entry<String, TechniqueData> e : learned.entrySet())
                if (e.getValue() instanceof KiAttackData ki) {
                    // Only KiAttackData entries can match. A "*" entry such as "*GIANT_BALL"
                    // matches any learned ki whose type name is GIANT_BALL; any other entry must
                    // equal the technique id key.
                    boolean match = want.startsWith("*")
                            ? ki.getKiType() != null && ki.getKiType().name().equals(want.substring(1))
                            : want.equals(e.getKey());
                    // One mastered match is enough; the loops keep running, but any stays true
                    // once set.
                    any |= match && masteredNow(ki);
                }
        if (!any) return false;
        if (way.skill() == null) return true;
        // A leading "@" means a form stage, for example "@ultrainstinct.sign" is checked as group
        // "ultrainstinct", form "sign". Any other value is a skill that must be at level 1 or
        // higher.
        return way.skill().startsWith("@") ? stageMastered(d, way.skill().substring(1))
                : d.getSkills() != null && d.getSkills().getSkillLevel(way.skill()) >= 1;
    }

    /** Is the form stage, given as {@code group.form}, mastered? */
    static boolean stageMastered(StatsData d, String groupForm) {
        int dot = groupForm.indexOf('.');
        // A missing dot, or a dot in first place (empty group), fails the check rather than
        // building an empty group name.
        if (dot <= 0 || d.getCharacter() == null || d.getSkills() == null) return false;
        String group = groupForm.substring(0, dot);
        String form = groupForm.substring(dot + 1);
        // The higher of the stacked-form and plain-form mastery is used, so progress in either
        // kind counts.
        double mastery = Math.max(
                d.getCharacter().getStackFormMasteries().getMastery(group, form),
                d.getCharacter().getFormMasteries().getMastery(group, form));
        // The group's skill level, the form name and that mastery are passed on, and
        // InstinctEgoStack.stageMastered makes the decision.
        return InstinctEgoStack.stageMastered(d.getSkills().getSkillLevel(group), form, mastery);
    }

    static int practised(ServerPlayer player, Way way) {
        // Counters are keyed by way id in the stored compound; ways without practice always report
        // 0.
        return way.practice() == null ? 0 : record(player).getInt(way.id());
    }

    /** A practice in the legendary form is locked for android-upgraded players. */
    static boolean locked(ServerPlayer player, Way way) {
        StatsData d = data(player);
        // Only legendary practices are locked; teacher ways and the Revenge practice are never
        // locked, whatever the android status.
        return way.practice() != null && way.practice().legendary()
                && d != null && d.getStatus() != null && d.getStatus().isAndroidUpgraded();
    }

    /** Where a way actually stands for this player. */
    static Step stepOf(ServerPlayer player, Way way) {
        // Each call reads the whole live state again (quests, stats, NBT), so the result reflects
        // changes made since the last call.
        return step(opened(player, way), learned(player, way), locked(player, way),
                requirementMet(player, way),
                practised(player, way), way.practice() == null ? 0 : way.practice().needed());
    }

    // --- self-study -----------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent event) {
        // Runs at lowest priority and skips cancelled events, so hits stopped by other handlers
        // never count.
        if (event.isCanceled()) return;
        // The direct source must be a ki projectile and its owner a server player; melee and
        // non-player shots are ignored.
        if (!(event.getSource().getDirectEntity() instanceof AbstractKiProjectile shot)) return;
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        // Hits on any player, including the shooter, never count.
        if (event.getEntity() == player || (event.getEntity() instanceof Player)) return;
        // A failed read is logged, never thrown into the damage event.
        try {
        // Everything below runs inside the try so that a failed read is logged and the damage
        // event goes on.
        StatsData d = data(player);
        String id = shot.getTechniqueId();
        if (d == null || id == null || d.getBaseTechniques() == null) return;
        TechniqueData used = d.getBaseTechniques().getUnlockedTechniques().get(id);
        // The ki type comes from the player's own unlocked entry for the projectile's technique
        // id, not from the projectile itself; a missing entry or type yields "".
        String kiType = used instanceof KiAttackData ki && ki.getKiType() != null
                ? ki.getKiType().name() : "";
        // Saga entities count as enemies unless they are saga residents, which never count even if
        // they are also monsters.
        boolean enemy = (event.getEntity() instanceof Enemy
                || event.getEntity() instanceof DBSagasEntity)
                && !(event.getEntity() instanceof SagaResident);
        String group = d.getCharacter() == null ? null : d.getCharacter().getActiveFormGroup();
        // The legendary flag is true only while the active form group is exactly "legendaryforms".
        boolean legendary = "legendaryforms".equals(group);
        CompoundTag stored = record(player);
        boolean changed = false;
        // Every way is checked, so one hit may advance more than one practice.
        for (Way way : WAYS) {
            if (way.practice() == null
                    || !counts(way.practice(), id, kiType, enemy, legendary)) continue;
            Step step = stepOf(player, way);
            // Counting only in PRACTISE means hits on a closed, locked, unmet, ready or learned
            // way change nothing.
            if (step != Step.PRACTISE) continue;
            // The counter is capped at needed; with 16 needed, a stored 15 becomes 16, the HUD
            // shows ready and the offer is made. Later hits find the way READY and are skipped.
            int now = Math.min(way.practice().needed(), stored.getInt(way.id()) + 1);
            stored.putInt(way.id(), now);
            changed = true;
            show(player, way, now, way.practice().needed(), now >= way.practice().needed());
            if (now >= way.practice().needed()) offer(player, way);
        }
        // The NBT is written once, after the loop, and only when some counter moved.
        if (changed) write(player, stored);
        } catch (RuntimeException e) {
            DMZSparking.LOGGER.error("[Learning] a practice hit could not be counted: {}", e.toString());
        }
    }

    // --- hints ----------------------------------------------------------------

    private static void show(ServerPlayer player, Way way, int done, int total, boolean ready) {
        // Nothing is shown while the Saiyan prologue runs, and no time is stamped, so onTick has
        // nothing to clear.
        if (SaiyanPrologue.runs(player)) return; // not during the prologue
        // Stamping the game time lets onTick clear this hint later.
        LAST_SHOWN.put(player.getUUID(), player.serverLevel().getGameTime());
        LessonHud.show(player, new LessonHud.State(true,
                "gui.dmzsparking.learning.title." + way.id(),
                ready ? "gui.dmzsparking.learning.ready"
                        : "gui.dmzsparking.learning.action." + way.id(),
                "", done, total, ready));
    }

    /** Clears the hint once 200 ticks have passed since it was last shown. */
    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Runs once per second per player, at the end of the tick, and only on the server side.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player) || player.tickCount % 20 != 0) return;
        Long shown = LAST_SHOWN.get(player.getUUID());
        if (shown == null) return;
        // The check runs on 20-tick steps, so a hint shown at game time 1000 is cleared at the
        // first check after time 1200, up to about 20 ticks late. Hints are kept while the
        // prologue runs.
        if (player.serverLevel().getGameTime() - shown > 200 && !SaiyanPrologue.runs(player)) {
            LAST_SHOWN.remove(player.getUUID());
            LessonHud.clear(player);
        }
    }

    /** Offers a ready self-study, at most once every 6000 ticks per player. */
    static void offer(ServerPlayer player, Way way) {
        long now = player.serverLevel().getGameTime();
        Long last = LAST_OFFER.get(player.getUUID());
        // With the last offer at 10000, nothing is offered until game time 16000; a player never
        // offered before passes at once.
        if (last != null && now - last < 6000) return;
        // The time is stamped before the answer comes back, so declining with "Later" also waits
        // the full 6000 ticks.
        LAST_OFFER.put(player.getUUID(), now);
        Present.dialog(player, null, Component.empty(),
                List.of(Component.translatable("gui.dmzsparking.learning.offer." + way.id()),
                        Component.translatable("gui.dmzsparking.learning.not_canon")),
                List.of(Component.translatable("gui.dmzsparking.learning.learn"),
                        Component.translatable("gui.dmzsparking.learning.later")),
                (who, choice) -> {
                    // Choice 0 is the first option, "learn"; every other choice just closes the
                    // offer.
                    if (choice != 0) return; // "Later" is an answer, not a default
                    // The step may have changed between the offer and the answer.
                    if (stepOf(who, way) != Step.READY) {
                        who.displayClientMessage(Component.translatable(
                                "gui.dmzsparking.learning.refused").withStyle(ChatFormatting.GOLD), true);
                        return;
                    }
                    // The answer goes to the player who replied (who), which is the player the
                    // dialog was shown to.
                    finish(who, way, "self-study done");
                });
    }

    private static void finish(ServerPlayer player, Way way, String why) {
        // If giveWay refuses, nothing is shown and the time is not stamped; the reason string is
        // passed along to TechniqueRewards.
        if (!TechniqueRewards.giveWay(player, way.technique(), "learning way " + way.id() + ": " + why)) return;
        LessonHud.show(player, new LessonHud.State(true,
                "gui.dmzsparking.learning.title." + way.id(), "gui.dmzsparking.learning.learned",
                "", 1, 1, true));
        // Stamped so onTick clears the "learned" panel after 200 ticks, like any other hint.
        LAST_SHOWN.put(player.getUUID(), player.serverLevel().getGameTime());
    }

    /**
     * At most one thing happens per login: the loop returns after the first ready offer or hint,
     * in WAYS order.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        try {
        for (Way way : WAYS) {
            Step step = stepOf(player, way);
            // Only self-study ways are offered here; a READY teacher way waits for its quest to be
            // started.
            if (way.kind() == Kind.SELF && step == Step.READY) {
                offer(player, way);
                return;
            }
            if (step == Step.LOCKED) {
                hint(player, way, "gui.dmzsparking.learning.locked.android");
                return;
            }
            // A legendary practice in progress gets a hint only when the player lacks the
            // legendary forms skill entirely.
            if (step == Step.PRACTISE && way.practice() != null && way.practice().legendary()
                    && !hasLegendaryForm(player)) {
                hint(player, way, "gui.dmzsparking.learning.needs_legendary");
                return;
            }
        }
        } catch (RuntimeException e) {
            DMZSparking.LOGGER.error("[Learning] ways could not be checked at login: {}", e.toString());
        }
    }

    /** Shows why a way cannot go on. */
    private static void hint(ServerPlayer player, Way way, String reason) {
        if (SaiyanPrologue.runs(player)) return;
        LAST_SHOWN.put(player.getUUID(), player.serverLevel().getGameTime());
        // Zero done of zero total and not ready: the panel shows only the title and the reason.
        LessonHud.show(player, new LessonHud.State(true,
                "gui.dmzsparking.learning.title." + way.id(), reason, "", 0, 0, false));
    }

    /** Has the player unlocked the legendary forms? */
    private static boolean hasLegendaryForm(ServerPlayer player) {
        StatsData d = data(player);
        // True from skill level 1, the same level requirementMet asks of plain skills.
        return d != null && d.getSkills() != null && d.getSkills().getSkillLevel("legendaryforms") >= 1;
    }

    // --- the quests -----------------------------------------------------------

    /** The teacher way a quest belongs to, if it is one of these. */
    static Way wayOfQuest(String key) {
        // The first way whose quest id matches is returned; self-study ways have null quests and
        // never match.
        for (Way way : WAYS)
            if (way.quest() != null && way.quest().equals(key)) return way;
        return null;
    }

    /** A side quest of ours, talking to this way's master. */
    static boolean oursQuest(Way way, String title, List<String> talkTo) {
        // Both must hold: the title must be exactly "quest.dmzsparking.side.<quest>.name", and
        // some talk objective must name the way's master. A null title fails.
        return ("quest.dmzsparking.side." + way.quest() + ".name").equals(title)
                && talkTo.contains(way.master());
    }

    private static List<String> talks(Quest quest) {
        List<String> out = new ArrayList<>();
        // A null quest or objective list yields an empty list, which makes oursQuest false.
        if (quest == null || quest.getObjectives() == null) return out;
        for (Object o : quest.getObjectives())
            if (o instanceof TalkToObjective talk && talk.getNpcId() != null) out.add(talk.getNpcId());
        return out;
    }

    /**
     * Cancels a teacher quest that is not ours, or whose way is closed, short
     * of its requirement or already learned.
     */
    @SubscribeEvent
    public static void onQuestStart(DMZEvent.QuestStartEvent event) {
        // Quests that belong to no way are left alone.
        final Way way = wayOfQuest(event.getQuestKey());
        if (way == null || event.getPlayer() == null) return;
        ServerPlayer player = event.getPlayer();
        Step step = stepOf(player, way);
        // The reasons are tested in order, so a foreign quest is always "not_ours" whatever its
        // step. The Divine way short of its requirement, for example, sends the key
        // "gui.dmzsparking.learning.start.require.divine".
        String why = !oursQuest(way, event.getQuest() == null ? null : event.getQuest().getTitle(), talks(event.getQuest())) ? "not_ours"
                : step == Step.CLOSED ? "closed"
                : step == Step.REQUIRE ? "require." + way.id()
                : step == Step.LEARNED ? "learned" : null;
        // LOCKED, PRACTISE and READY let the quest start; teacher ways never reach LOCKED or
        // PRACTISE.
        if (why != null) {
            event.setCanceled(true);
            player.sendSystemMessage(Component.translatable(
                    "gui.dmzsparking.learning.start." + why).withStyle(ChatFormatting.GOLD));
        }
    }

    /** Gives the technique once its teacher quest is completed. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onQuestCompleted(DMZEvent.QuestCompletedEvent event) {
        // Runs at lowest priority; the step is not checked again here, and finish relies on
        // giveWay to decide.
        Way way = wayOfQuest(event.getQuestKey());
        if (way == null || event.getPlayer() == null) return;
        if (!oursQuest(way, event.getQuest() == null ? null : event.getQuest().getTitle(), talks(event.getQuest()))) return;
        finish(event.getPlayer(), way, "the talk with " + way.master());
    }

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        // Quest files go under the world folder's "dragonminez" directory, with a ledger taken
        // from the world root.
        Path world = event.getServer().getWorldPath(LevelResource.ROOT);
        for (Way way : WAYS) {
            // Self-study ways have no quest and are skipped.
            if (way.quest() == null) continue; // only teacher ways have quests
            try {
                SafeQuestInstaller.Entry entry = new SafeQuestInstaller.Entry(
                        "sidequests/training/dmzsparking_" + way.quest() + ".json", "", jarQuest(way.quest()));
                DMZSparking.LOGGER.info("[Quest] {}: {}", entry.file(), SafeQuestInstaller.install(
                        world.resolve("dragonminez"), SafeQuestInstaller.ledger(world), entry));
            } catch (Exception failure) {
                // Each way has its own try, so one missing or broken quest does not stop the rest
                // from being installed; the outcome is only logged.
                DMZSparking.LOGGER.error("[Quest] learning way {} not written: {}", way.id(), failure.toString());
            }
        }
    }

    /** Reads a quest bundled in the jar. */
    static JsonObject jarQuest(String id) throws IOException {
        String resource = "/dmzsparking/sidequests/training/" + id + ".json";
        // The resource path is absolute inside the jar; try-with-resources closes the stream after
        // parsing.
        try (InputStream in = LearningWays.class.getResourceAsStream(resource)) {
            // A missing resource would otherwise fail as a null stream; it is reported as
            // FileNotFoundException with the path instead.
            if (in == null) throw new FileNotFoundException(resource);
            // A top level that is not a JSON object makes getAsJsonObject throw.
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /**
     * Dropping both entries means the next login starts with no hint timer and no offer cooldown.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        LAST_SHOWN.remove(event.getEntity().getUUID());
        LAST_OFFER.remove(event.getEntity().getUUID());
    }

    /** Clears the maps so that the next world starts without old cooldowns. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Game time belongs to a world, so stamps left from a stopped server would give wrong gaps
        // in the next one.
        LAST_SHOWN.clear();
        LAST_OFFER.clear();
    }

    // --- hard checks ----------------------------------------------------------

    public static List<String> check() {
        // Collects one message per broken rule; an empty list means every check passed.
        List<String> wrong = new ArrayList<>();

        // Pins the mastery rule: a bought level or experience equal to the cost counts, one point
        // less does not, and a zero cost never counts.
        if (!mastered(1, 0, 100) || !mastered(0, 100, 100) || mastered(0, 99, 100) || mastered(0, 500, 0))
            wrong.add("DragonMineZ' first upgrade is not the measure of mastery");
        // These use the five-argument step, where the third argument is requirementMet. Step(true,
        // false, true, 0, 0) checks that a way with nothing to practise is READY at once.
        if (step(false, false, true, 99, 1) != Step.CLOSED || step(true, true, false, 0, 1) != Step.LEARNED
                || step(true, false, false, 99, 1) != Step.REQUIRE
                || step(true, false, true, 0, 16) != Step.PRACTISE
                || step(true, false, true, 16, 16) != Step.READY
                || step(true, false, true, 0, 0) != Step.READY)
            wrong.add("a way's steps are out of order - learnable while closed, before its requirement or its practice");

        // The Black ways ask for no skill or form.
        if (WAYS.get(0).skill() != null || WAYS.get(1).skill() != null)
            wrong.add("a Black way asks for a skill or form - Tamsin wants none");

        // The android lock is its own step, after opening and before learning.
        if (step(true, false, true, true, 16, 16) != Step.LOCKED
                || step(true, true, true, true, 0, 16) != Step.LEARNED
                || step(false, false, true, true, 0, 16) != Step.CLOSED)
            wrong.add("the android lock is not its own visible step, or it hides a learned technique");

        // Only DragonMineZ' own GT quests open these ways.
        for (Way way : WAYS)
            for (TechniqueRewards.Reward r : way.opens())
                if (r.questTitle().startsWith("quest.dmzsparking.gt.")
                        || r.target().startsWith("dmzsparking:saga_gt"))
                    wrong.add("our old GT still opens the " + way.id() + " way");
        // Compares whole lists, so an added opening quest fails as well as a changed one.
        if (!WAYS.get(5).opens().equals(List.of(new TechniqueRewards.Reward(
                "negative_karma_ball", "dmz.quest.gt46.name", "dragonminez:saga_omega_shenron")))
                || !WAYS.get(4).opens().equals(List.of(new TechniqueRewards.Reward(
                "revenge_death_ball", "dmz.quest.gt20.name", "dragonminez:saga_super_baby_vegeta2"))))
            wrong.add("Karma does not open after DragonMineZ' GT 46 alone, or Revenge not after its GT 20 alone");
        try {
            // Reads the jar twice and matches the raw JSON text, so the check depends on how Gson
            // serialises the object, not only on what it means.
            if (!jarQuest("learn_negative_karma_ball").toString()
                    .contains("{\"type\":\"SAGA_QUEST\",\"sagaId\":\"gt_saga\",\"questId\":46}")
                    || jarQuest("learn_negative_karma_ball").toString().contains("\"questId\":31"))
                wrong.add("the Karma quest does not open after DragonMineZ' GT 46 alone");
        } catch (Exception e) { wrong.add("the Karma quest cannot be read from the jar: " + e); }

        // Practice counts only the promised hits.
        Practice broly = WAYS.get(2).practice(), omega = WAYS.get(3).practice(),
                revenge = WAYS.get(4).practice();
        // Broly's practice needs a MEDIUM_BALL hit on an enemy in legendary form; each of the
        // other three calls leaves out one of those conditions.
        if (!counts(broly, "big_bang", "MEDIUM_BALL", true, true)
                || counts(broly, "big_bang", "MEDIUM_BALL", true, false)
                || counts(broly, "kamehameha", "WAVE", true, true)
                || counts(broly, "big_bang", "MEDIUM_BALL", false, true))
            wrong.add("Broly's practice counts a hit without the legendary form, of another type or on no enemy");
        // The Omega practice names a technique, so a MEDIUM_BALL hit with another technique must
        // not count.
        if (!counts(omega, "eraser_cannon", "MEDIUM_BALL", true, true)
                || counts(omega, "big_bang", "MEDIUM_BALL", true, true))
            wrong.add("the Omega Blaster's practice counts another technique");
        // Revenge needs no legendary form, so the hits are tested with legendary off.
        if (!counts(revenge, "supernova", "GIANT_BALL", true, false)
                || counts(revenge, "masenko", "WAVE", true, false)
                || counts(revenge, "supernova", "GIANT_BALL", false, false))
            wrong.add("the Revenge Death Ball's practice counts the wrong hits");

        // The last ways are Whis', after the Tournament of Power, behind an Ultra Instinct stage.
        for (int i = 6; i < WAYS.size(); i++) {
            // Indexes 6 onward must all be taught by "whis", ask for an "@ultrainstinct." stage
            // and open after a quest whose title starts "quest.dmzsparking.top.".
            Way way = WAYS.get(i);
            if (!"whis".equals(way.master()) || way.skill() == null
                    || !way.skill().startsWith("@ultrainstinct.") || way.opens().isEmpty()
                    || !way.opens().get(0).questTitle().startsWith("quest.dmzsparking.top."))
                wrong.add("the " + way.id() + " way is not Whis' after the Tournament of Power with the UI stage mastered");
        }
        // Also pins the table at nine ways, so adding a way means updating these index-based
        // checks.
        if (WAYS.size() != 9 || !"@ultrainstinct.mastered".equals(WAYS.get(8).skill())
                || !WAYS.get(8).masteredAnyOf().equals(List.of("kamehameha_divine")))
            wrong.add("the Supreme Kamehameha asks for less than Mastered UI at 100 and a mastered Divine Kamehameha");

        // Every way names a technique that exists, and every teacher way a side quest that exists.
        for (Way way : WAYS) {
            // Each technique id must be known to TechniqueCatalog.isOurs.
            if (!TechniqueCatalog.isOurs(way.technique()))
                wrong.add(way.technique() + " is no registered technique of ours");
            if (way.kind() != Kind.TEACHER) continue;
            // A quest with the right title must be accepted when it talks to the master and
            // refused when it talks only to someone else.
            if (!oursQuest(way, "quest.dmzsparking.side." + way.quest() + ".name", List.of(way.master()))
                    || oursQuest(way, "quest.dmzsparking.side." + way.quest() + ".name", List.of("goku")))
                wrong.add("the teacher quest of " + way.id() + " is taken without its master");
            try {
                JsonObject q = jarQuest(way.quest());
                String text = q.toString();
                // The jar's quest must carry the same id and a TALK_TO objective naming the way's
                // master, or the talk would never complete.
                if (!way.quest().equals(q.get("id").getAsString())
                        || !text.contains("\"npcId\":\"" + way.master() + "\"") || !text.contains("TALK_TO"))
                    wrong.add("the jar's teacher quest " + way.quest() + " is not the agreed one");
            } catch (Exception e) { wrong.add("the jar's teacher quest " + way.quest() + " cannot be read: " + e); }
        }
        // An empty list means all checks passed; the caller decides what to do with any messages.
        return wrong;
    }
}
