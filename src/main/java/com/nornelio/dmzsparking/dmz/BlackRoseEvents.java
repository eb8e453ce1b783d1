package com.nornelio.dmzsparking.dmz;

import com.dragonminez.common.alignment.AlignmentBand;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.TransformationsHelper;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side check of a Saiyan's divine forms against alignment, every half second. An evil Saiyan gets the Rose
 * of the trained level in place of a god form (or no Rose at all when none is earned); a Saiyan who is not evil
 * loses a selected or active Rose. Each change is synced and told to the player.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class BlackRoseEvents {

    /**
     * Ten ticks between checks: at 20 ticks per second the check runs every half second.
     */
    private static final int INTERVAL = 10;

    /**
     * Compared case-insensitively against the form groups; ROSE_GROUP is also the skill id read
     * for the Rose level.
     */
    static final String ROSE_GROUP = "evildivineforms";
    static final String GOD_GROUP = "godforms";

    /** The Rose forms, indexed by skill level minus one. */
    static final String[] ROSE_BY_LEVEL = {
            "supersaiyanrose", "supersaiyanroseevolved", "supersaiyanrose3", "supersaiyanrosefullpower"};

    /**
     * What has to change; a null group and a false end flag mean there is nothing to do.
     */
    public record Decision(boolean endActive, String selectGroup, String selectForm, boolean roseInstead) {
        /**
         * False means nothing is cleared, synced or messaged.
         */
        public boolean acts() {
            return endActive || selectGroup != null;
        }
    }

    private BlackRoseEvents() {
    }

    /** The rule as a pure function of alignment, Rose level and the selected and active forms. */
    public static Decision decide(boolean evil, int roseLevel, String selectedGroup, String selectedForm,
                                  String activeGroup, String activeForm) {
        // Each flag needs both the group and the form to match, so a Rose name in another group
        // counts as neither.
        boolean roseSelected = ROSE_GROUP.equalsIgnoreCase(selectedGroup) && isRose(selectedForm);
        boolean roseActive = ROSE_GROUP.equalsIgnoreCase(activeGroup) && isRose(activeForm);
        boolean godSelected = GOD_GROUP.equalsIgnoreCase(selectedGroup) && isGod(selectedForm);
        boolean godActive = GOD_GROUP.equalsIgnoreCase(activeGroup) && isGod(activeForm);

        if (evil) {
            // The evil branch with no trained Rose: empty strings clear the selection, an active
            // Rose is ended, and roseInstead stays false.
            if (roseLevel < 1 && (roseSelected || roseActive)) {
                // A Rose without any trained level is taken away.
                return new Decision(roseActive, roseSelected ? "" : null, roseSelected ? "" : null, false);
            }
            // The selected god form decides the grade before the active one. Example: selected
            // supersaiyanblueevolved at Rose level 2 gives supersaiyanroseevolved.
            if (godSelected || godActive) {
                String wanted = godSelected ? selectedForm : activeForm;
                String instead = roseFor(wanted, roseLevel);
                // selectGroup is never null here, so a god form on an evil Saiyan always acts;
                // with no earned Rose the selection is emptied instead.
                return new Decision(godActive, instead == null ? "" : ROSE_GROUP,
                        instead == null ? "" : instead, instead != null);
            }
            return new Decision(false, null, null, false);
        }
        // A Saiyan who is not evil loses only Rose forms; god forms are left alone.
        if (roseSelected || roseActive) {
            return new Decision(roseActive, roseSelected ? "" : null, roseSelected ? "" : null, false);
        }
        return new Decision(false, null, null, false);
    }

    /**
     * The Rose matching a god form's grade (Evolved up to the fourth rung, Perfected up to the second, any other
     * the first), capped at the trained level; null below the first rung.
     */
    static String roseFor(String godForm, int roseLevel) {
        String g = godForm == null ? "" : godForm.toLowerCase(Locale.ROOT);
        // Any god form other than the two named ones is stage 1. Example: Evolved at level 3 gives
        // min(4, 3) = 3, which is supersaiyanrose3.
        int stage = g.equals("supersaiyanblueevolved") ? 4 : g.equals("supersaiyanblueperfected") ? 2 : 1;
        int level = Math.min(stage, roseLevel);
        // Stage is at most 4, so the index stays within ROSE_BY_LEVEL; a level of 0 or below gives
        // null.
        return level >= 1 ? ROSE_BY_LEVEL[level - 1] : null;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase runs, so each player tick is checked once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Client-side players are skipped; the modulo lets one tick in INTERVAL through.
        if (!(event.player instanceof ServerPlayer player) || player.f_19797_ % INTERVAL != 0) {
            return;
        }
        try {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (stats == null) {
                return;
            }
            com.dragonminez.common.stats.character.Character character = stats.getCharacter();
            // Only Saiyans: "saiyan" itself or a namespaced race id ending in ":saiyan".
            String race = character.getRace();
            if (race == null || (!"saiyan".equals(race) && !race.endsWith(":saiyan"))) {
                return;
            }

            int alignment = stats.getResources().getAlignment();
            boolean evil = AlignmentBand.fromValue(alignment) == AlignmentBand.EVIL;
            int roseLevel = stats.getSkills().getSkillLevel(ROSE_GROUP);

            Decision decision = decide(evil, roseLevel,
                    character.getSelectedFormGroup(), character.getSelectedForm(),
                    character.getActiveFormGroup(), character.getActiveForm());
            if (!decision.acts()) {
                return;
            }
            // The active form is ended before the selection changes; clearActiveForm takes the
            // player.
            if (decision.endActive()) {
                character.clearActiveForm(player);
            }
            if (decision.selectGroup() != null) {
                character.setSelectedFormGroup(decision.selectGroup());
                character.setSelectedForm(decision.selectForm());
                // An emptied selection falls back to DragonMineZ' default form.
                if (decision.selectGroup().isEmpty()) {
                    TransformationsHelper.ensureSelectedFormDefault(stats);
                }
            }
            // The sync goes out after every change, so the player and everyone tracking them see
            // the new forms.
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);

            // Evil players hear whether a Rose replaced their god form or none is earned; others
            // hear that Rose needs evil alignment.
            String key = evil
                    ? (decision.roseInstead()
                        ? "message.dmzsparking.blue.rose_instead"
                        : "message.dmzsparking.blue.rose_not_earned")
                    : "message.dmzsparking.rose.evil_required";
            // The alignment value is passed as the message's translation argument.
            player.m_5661_(Component.m_237110_(key, alignment), true);
        } catch (Throwable failure) {
            // A failed check is logged and skipped.
            DMZSparking.LOGGER.debug("[Rose] Form check skipped: {}", failure.toString());
        }
    }

    static boolean isRose(String form) {
        // Case-insensitive prefix match that covers all four ROSE_BY_LEVEL names.
        return form != null && form.toLowerCase(Locale.ROOT).startsWith("supersaiyanrose");
    }

    static boolean isGod(String form) {
        String f = form == null ? "" : form.toLowerCase(Locale.ROOT);
        // An exact match for supersaiyangod, plus any name beginning with supersaiyanblue, such as
        // the Evolved and Perfected forms.
        return f.equals("supersaiyangod") || f.startsWith("supersaiyanblue");
    }
}
