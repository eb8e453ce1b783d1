/*
 * Checks each server player once per twenty values of the player's tick counter for race-specific
 * form breakthroughs, and raises a skill when the rule methods in FormPathRules, NewForms or
 * AndroidLines say the conditions hold. onTick gathers the inputs for those rules through usable,
 * mastery, in and fighting: masteries, the active form, quest completion, alignment and combat
 * state. A positive result goes through breakthrough, which grants the level, announces it, shows
 * progress and logs it. For a player stuck short of a stage, why logs the inputs, but only when
 * they differ from the last text logged for that player and breakthrough, kept in the shared WHY
 * map. brolyCalmed is an entry point called from elsewhere that uses the same grant path for
 * Legendary 4.
 */
package com.nornelio.dmzsparking.form;

import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skills;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.quest.QuestProgress;

import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Breakthroughs that raise one skill level once their conditions hold, checked once a second per player.
 *
 * <p>Every breakthrough also tells the player where it stands, see {@link MasterTrials#where}.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class FormBreakthroughs {

    private FormBreakthroughs() {
    }

    /**
     * Every key gets the prefix "formtrial.dmzsparking.", so "kicker_breakthrough" becomes
     * "formtrial.dmzsparking.kicker_breakthrough".
     */
    private static Component text(String code, Object... args) {
        return Component.m_237110_("formtrial.dmzsparking." + code, args);
    }

    /** A usable character's stats, or null while there is none. */
    private static StatsData usable(ServerPlayer player) {
        // orElse(null) covers a player without the capability; each later condition also turns the
        // result into null, so callers only need one null check.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return data != null && data.getCharacter() != null && data.getStatus().isHasCreatedCharacter()
                && !data.getStatus().isFused() && data.getStatus().getFusionPartnerUUID() == null
                && !com.dragonminez.server.storage.StorageManager.isLoadPending(player) ? data : null;
    }

    /** The mastery of one form, read from the game's own store. */
    private static double mastery(StatsData data, String group, String form) {
        return data.getCharacter().getFormMasteries().getMastery(group, form);
    }

    /** Whether the player stands in exactly this active form. */
    private static boolean in(StatsData data, String group, String form) {
        // The constant is compared first, so a null active group or form simply fails the match.
        return group.equals(data.getCharacter().getActiveFormGroup())
                && form.equals(data.getCharacter().getActiveForm());
    }

    private static boolean fighting(ServerPlayer player) {
        // && binds tighter than ||, so the 100-tick window limits only the m_21214_ branch; a
        // non-null m_21188_ counts as fighting on its own.
        return player.m_21188_() != null || player.m_21214_() != null
                && player.f_19797_ - player.m_21215_() < 100; // ~5 seconds
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // The START half of each tick and client-side players are ignored, so each check runs once
        // per server tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Only a remainder of 7 passes, which is one value in every twenty, so the work below runs
        // at most once per twenty ticks per player.
        if (player.f_19797_ % 20 != 7) return;
        StatsData data = usable(player);
        if (data == null) return;
        Skills skills = data.getSkills();

        // Races other than the five listed fall to default and get no checks.
        switch (data.getCharacter().getRaceName()) {
            case "saiyan" -> {
                // Super Saiyan 4 by FP
                int fp = MasterTrials.fpLevel();
                boolean ssj4 = in(data, "oozaru", "supersaiyan4") || in(data, "supersaiyan", "supersaiyan4");
                // The form can sit under either group, so the higher of the two masteries is the
                // one weighed.
                double ssj4Mastery = Math.max(mastery(data, "oozaru", "supersaiyan4"), mastery(data, "supersaiyan", "supersaiyan4"));
                if (FormPathRules.ssj4FpBreaks("saiyan", skills.getSkillLevel("superforms"), fp, ssj4, ssj4Mastery,
                        MasterTrials.questDone(data, "gt_saga:21"), fighting(player))) {
                    // The target level is the fp value itself, not a fixed number.
                    breakthrough(player, data, "superforms", fp, "ssj4fp", "oozaru");
                }

                // Super Saiyan Legendary 3: in Legendary Full Power, the film quest done, and low health in a fight.
                int legendary = skills.getSkillLevel("legendaryforms");
                boolean inFp = in(data, "legendaryforms", "ssjfullpower");
                boolean film = MasterTrials.questDone(data, "dmzsparking_s6_broly:5");
                double fpMastery = mastery(data, "legendaryforms", "ssjfullpower");
                if (FormPathRules.lssj3Breaks("saiyan", legendary, inFp, fpMastery, film,
                        player.m_21223_(), player.m_21233_(), fighting(player))) {
                    breakthrough(player, data, "legendaryforms", 4, "lssj3", "legendaryforms");
                } else if (legendary == 3) { // makes a stuck player show where it hangs
                    // The last field asks the rule again with health forced to 0.1 of 1.0 and
                    // fighting set to true, so the log shows whether only low health in a fight is
                    // still missing.
                    why(player, "lssj3", "legendaryforms " + legendary + ", in Full Power " + inFp + ", its mastery "
                            + Math.round(fpMastery) + ", Broly film dmzsparking_s6_broly:5 (or 1.4's "
                            + FormPathRules.legacy("dmzsparking_s6_broly:5") + ") done " + film
                            + " -> below 25 % in a fight it breaks: " + FormPathRules.lssj3Breaks("saiyan", legendary,
                            inFp, fpMastery, film, 0.1, 1.0, true));
                }

                // Super Saiyan Rose up the line from the current evildivineforms level.
                int rose = skills.getSkillLevel("evildivineforms");
                boolean divine = GodKiRules.learned(data);
                boolean black = MasterTrials.questDone(data, "dmzsparking_s4_black:12");
                int alignment = data.getResources().getAlignment();
                boolean evil = com.dragonminez.common.alignment.AlignmentBand.fromValue(alignment)
                        == com.dragonminez.common.alignment.AlignmentBand.EVIL;
                // At rose level 0 the mastery is 0; otherwise it is the mastery of the form at the
                // current level, clamped to the list end: rose 2 reads index 1,
                // "supersaiyanroseevolved", while rose 6 still reads index 3. A result of 0 means
                // no stage is due.
                int next = FormPathRules.roseNext("saiyan", rose, divine, black, evil,
                        rose < 1 ? 0 : mastery(data, "evildivineforms", ROSE.get(Math.min(rose, ROSE.size()) - 1)));
                if (next > 0) {
                    breakthrough(player, data, "evildivineforms", next, "rose", "evildivineforms");
                } else if (rose < 1 && evil) { // makes a stuck player show where it hangs
                    why(player, "rose", "alignment " + alignment + " ("
                            + com.dragonminez.common.alignment.AlignmentBand.fromValue(alignment)
                            + "), Divine Ki " + divine + ", evildivineforms " + rose
                            + ", saga black_saga registered " + (QuestRegistry.getSaga("black_saga") != null)
                            + ", dmzsparking_s4_black:12 (or 1.4's " + FormPathRules.legacy("dmzsparking_s4_black:12")
                            + ") done " + black + " -> next stage " + next);
                }
            }
            case "namekian" -> {
                // Orange Giant: in a giant form or Golden, with the masteries far enough.
                GiantStack.player(player, data);
                if (FormPathRules.orangeGiantBreaks("namekian", skills.getSkillLevel("godforms"),
                        mastery(data, "divineforms", "golden"), GiantStack.mastery(data),
                        in(data, "superforms", "giant") || in(data, "giant", "giant")
                        || GiantStack.worn(data) || in(data, "divineforms", "golden"))) {
                    // Orange Giant is godforms level 3; any of the four form states listed counts
                    // as standing in a qualifying form.
                    breakthrough(player, data, "godforms", 3, "orange_giant", "divineforms");
                }
            }
            case "bioandroid" -> {
                // Cell MAX by the dmzsparking_s7_superhero:4 quest.
                if (FormPathRules.cellMaxEarned("bioandroid", skills.getSkillLevel("cellmax"),
                        MasterTrials.questDone(data, "dmzsparking_s7_superhero:4"))) {
                    breakthrough(player, data, "cellmax", 1, "cell_max", "cellmax");
                }
            }
            case "majin" -> {
                if (NewForms.shapeUpEarned("majin", skills.getSkillLevel("shapeup"),
                        MasterTrials.questDone(data, "classic_saga:46"))) {
                    breakthrough(player, data, "shapeup", 1, "shapeup", "shapeup");
                }
                if (NewForms.mimicryEarned("majin", skills.getSkillLevel("mimicry"),
                        skills.getSkillLevel("superforms"), MasterTrials.questDone(data, "daima_saga:11"))) {
                    breakthrough(player, data, "mimicry", 1, "mimicry", "mimicry");
                }
            }
            case "human" -> {
                // Overclock: android upgrade done, androidforms and Super Android mastery far enough.
                boolean android = data.getStatus().isAndroidUpgraded();
                if (NewForms.overclockEarned(android, skills.getSkillLevel("overclock"),
                        skills.getSkillLevel("androidforms"), mastery(data, "androidforms", "superandroid"))) {
                    breakthrough(player, data, "overclock", 1, "overclock", "overclock");
                }
                // Majin Cells up the line from the current majincells level, weighed on the previous stage's mastery.
                int majin = skills.getSkillLevel("majincells");
                // The mastery weighed is the previous stage's: fusedandroid at 0, the higher of
                // the two level-1 branches at 1, and connoisseur from 2 upward.
                double before = majin == 0 ? mastery(data, "androidforms", "fusedandroid")
                        : majin == 1 ? Math.max(mastery(data, "majincells", "trueform"),
                                    mastery(data, "majincells", "ravenous"))
                        : mastery(data, "majincells", "connoisseur");
                // AndroidLines counts kinds from the player's persistent data stored under this
                // key.
                int kinds = AndroidLines.kinds(player.getPersistentData().m_128469_("dmzsparking_kampfdaten"));
                int next = AndroidLines.majinNext(android, majin, before,
                        MasterTrials.questDone(data, "buu_saga:35"), MasterTrials.questDone(data, "gt_saga:46"),
                        MasterTrials.questDone(data, "dmzsparking_s3_u7vsu6:8"),
                        MasterTrials.questDone(data, "dmzsparking_s5_top:35"), kinds);
                if (next > 0) {
                    // The alignment picks the branch of the stage.
                    boolean evil = com.dragonminez.common.alignment.AlignmentBand.fromValue(data.getResources().getAlignment())
                            == com.dragonminez.common.alignment.AlignmentBand.EVIL;
                    // The phase text follows the stage and the alignment: 1 gives ravenous or
                    // trueform, 2 gives connoisseur, and any other value gives perfectfeast or
                    // soullink; for example, next 3 with EVIL alignment gives "perfectfeast".
                    breakthrough(player, data, "majincells", next,
                            next == 2 ? "connoisseur" : next == 1 ? (evil ? "ravenous" : "trueform")
                            : (evil ? "perfectfeast" : "soullink"), "majincells");
                } else if (android && majin < 3) { // makes a stuck player show where it hangs
                    why(player, "majincells", "majincells " + majin + ", mastery before " + Math.round(before)
                            + ", kinds " + kinds + ", buu buu_saga:35 " + MasterTrials.questDone(data, "buu_saga:35")
                            + ", gt " + MasterTrials.questDone(data, "gt_saga:46") + ", u6 "
                            + MasterTrials.questDone(data, "dmzsparking_s3_u7vsu6:8") + ", top "
                            + MasterTrials.questDone(data, "dmzsparking_s5_top:35") + " -> next " + next);
                }
            }
            default -> { }
        }
    }

    /** The Super Saiyan Rose row in its learning order. */
    private static final java.util.List<String> ROSE = java.util.List.of("supersaiyanrose", "supersaiyanroseevolved",
            "supersaiyanrose3", "supersaiyanrosefullpower");

    /** The Broly calm: Legendary 4 breaks through. */
    public static void brolyCalmed(ServerPlayer player) {
        // GodKiCombos gets the calm before the Legendary 4 test, and only for a usable character.
        StatsData data = usable(player);
        if (data != null) GodKiCombos.brolyCalmed(player, data);
        if (data == null) return;
        String race = data.getCharacter().getRaceName();
        int legendary = data.getSkills().getSkillLevel("legendaryforms");
        boolean inLssj3 = in(data, "legendaryforms", "ssjlegendary3");
        boolean tail = data.getCharacter().isHasSaiyanTail();
        boolean gt = QuestProgress.sagaCompleted(player, "gt_saga");
        double lssj3Mastery = mastery(data, "legendaryforms", "ssjlegendary3");
        // GT completion is read through QuestProgress.sagaCompleted for the whole saga here, not
        // through one quest.
        boolean earned = FormPathRules.lssj4Earned(race, legendary, inLssj3, lssj3Mastery, tail, gt);
        if (earned) breakthrough(player, data, "legendaryforms", 5, "lssj4", "legendaryforms");
        else why(player, "lssj4", "race " + race + ", legendaryforms " + legendary + " (needs 4), in Legendary 3 "
                + inLssj3 + ", its mastery " + Math.round(lssj3Mastery) + ", tail " + tail + ", GT saga done " + gt
                + " -> earned " + earned);
    }

    /** What held the last check back, per player and breakthrough - logged only when it changes. */
    private static final Map<String, String> WHY = new java.util.concurrent.ConcurrentHashMap<>();

    /** One line into the log whenever the reason we could see changed. */
    private static void why(ServerPlayer player, String breakthrough, String fields) {
        // put returns the previous text for this player-and-breakthrough key, or null for a new
        // key, so the first reason is always logged; an identical reason on the next check is
        // stored again but not logged.
        if (!fields.equals(WHY.put(player.m_20148_() + "|" + breakthrough, fields)))
            DMZSparking.LOGGER.info("[FormPath] {}: no {} yet - {}.",
                    player.m_36316_().getName(), breakthrough, fields);
    }

    private static void breakthrough(ServerPlayer player, StatsData data, String skill, int level,
                                     String phase, String group) {
        // Conditions keep holding on later checks, so this guard stops the same level from being
        // granted and announced again each time; it also never lowers a skill.
        if (data.getSkills().getSkillLevel(skill) >= level) return;
        MasterTrials.grant(player, data, skill, level);
        com.nornelio.dmzsparking.story.Present.chapter(player, text("kicker_breakthrough"),
                text("breakthrough." + phase + ".name"), text("breakthrough." + phase + ".earned"));
        // MasterTrials.where runs after the grant, so the progress shown already includes the new
        // level.
        MasterTrials.where(player, data, group);
        DMZSparking.LOGGER.info("[FormPath] {} broke through to {} level {}.",
                player.m_36316_().getName(), skill, level);
    }
}
