/*
 * Runs inside the server-side body of the skill-update packet handler, once at its start and once
 * at its end. At the start it checks refusals in a fixed order: the earned-trial refusal, then the
 * god-ki block, then (only for unfused players) form-skill repair, stack-skill purchases and the
 * evil alignment rule. Any refusal cancels the body, so the stock handler spends nothing. A stack
 * purchase stores its level and training points in instance fields, and the end hook reads them to
 * report what the stock handler did.
 */
package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.alignment.AlignmentBand;
import com.dragonminez.common.network.C2S.UpdateSkillC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsData;
import com.nornelio.dmzsparking.form.FormSkillRepair;
import com.nornelio.dmzsparking.form.GodKiForms;
import com.nornelio.dmzsparking.form.MasterTrials;
import com.nornelio.dmzsparking.form.StackSkillPurchase;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gates skill purchases and upgrades before the stock handler spends anything.
 */
@Mixin(value = UpdateSkillC2S.class, remap = false)
public abstract class SkillPurchaseGateMixin {

    /**
     * Both injections read the packet's skill name and action through these shadowed fields.
     */
    @Shadow @Final private String skillName;
    @Shadow @Final private UpdateSkillC2S.SkillAction action;
    /** The stack level before this purchase, so that what actually happened can be told. */
    @Unique private int dmzsparking$levelBefore = -1;
    /**
     * The exact training points at the moment of a stack purchase; the end hook passes them to the
     * report so it can compare them with the points left afterwards.
     */
    @Unique private double dmzsparking$pointsBefore;

    @SuppressWarnings("unused")
    @Unique
    private static boolean dmzsparking$gateApplied() {
        return true;
    }

    /**
     * The injection targets the lambda inside handle, which receives the sender and its stats;
     * cancelling it skips the stock purchase or upgrade logic for this packet.
     */
    @Inject(method = "lambda$handle$0",
            at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private void dmzsparking$gateRosePurchase(ServerPlayer player, StatsData stats, CallbackInfo ci) {
        // The trial refusal goes to chat, not the action bar, because the overlay flag is false. A
        // stats sync is sent after it so the client shows the unchanged state.
        final Component earnedRefusal = MasterTrials.purchaseRefusal(action, stats, skillName);
        if (earnedRefusal != null) {
            player.m_5661_(earnedRefusal, false);
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            ci.cancel();
            return;
        }
        if (GodKiForms.blocksTp(action, stats, skillName)) {
            // Ultra instinct and ultra ego get their own pending key built from the lowercased
            // name, so "UltraEgo" gives "godki.dmzsparking.ultraego.pending". Any other blocked
            // skill gets the tooltip key, shown on the action bar without a stats sync.
            final String kind = "ultrainstinct".equalsIgnoreCase(skillName)
                    || "ultraego".equalsIgnoreCase(skillName)
                    ? "godki.dmzsparking." + skillName.toLowerCase(java.util.Locale.ROOT) + ".pending"
                    : "godki.dmzsparking.tooltip";
            player.m_5661_(Component.m_237115_(kind), true);
            ci.cancel();
            return;
        }
        // Fused players, or players with a fusion partner, leave here before repair and stack
        // tracking, so the stock handler runs unchanged for them.
        if (stats.getStatus().isFused()
                || stats.getStatus().getFusionPartnerUUID() != null) return;
        // The repair runs before the skill level is read below.
        FormSkillRepair.ensure(player, stats);

        // A stack-skill purchase that is not for sale is refused. Otherwise its level (looked up
        // by lowercased name) and points are recorded, and the method returns, so the alignment
        // check never applies to stack skills.
        if (action == UpdateSkillC2S.SkillAction.PURCHASE && StackSkillPurchase.isStackSkill(skillName)) {
            if (StackSkillPurchase.notForSale(skillName)) {
                StackSkillPurchase.refuseNotForSale(player, skillName);
                ci.cancel();
                return;
            }
            dmzsparking$levelBefore = stats.getSkills().getSkillLevel(skillName.toLowerCase(Locale.ROOT));
            dmzsparking$pointsBefore = stats.getResources().getTrainingPointsExact();
            return;
        }
        if (action == UpdateSkillC2S.SkillAction.TOGGLE) return;
        // Only upgrades and purchases reach the alignment check; toggles and any other action pass
        // through.
        if (action != UpdateSkillC2S.SkillAction.UPGRADE
                && action != UpdateSkillC2S.SkillAction.PURCHASE) return;

        Component refusal = null;
        // Evil divine forms need the EVIL alignment band. The refusal message carries the player's
        // current alignment value as its argument.
        if ("evildivineforms".equalsIgnoreCase(skillName)
                && AlignmentBand.fromValue(stats.getResources().getAlignment()) != AlignmentBand.EVIL) {
            refusal = Component.m_237110_("message.dmzsparking.rose.evil_required",
                    new Object[]{stats.getResources().getAlignment()});
        }

        if (refusal != null) {
            player.m_213846_(refusal);
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            ci.cancel();
        }
    }

    /**
     * Reports the outcome of a stack-skill purchase made from level zero, judged from
     * the state after the stock handler ran.
     */
    @Inject(method = "lambda$handle$0", at = @At("RETURN"), remap = false, require = 1)
    private void dmzsparking$reportStackPurchase(ServerPlayer player, StatsData stats, CallbackInfo ci) {
        // Only a purchase recorded at level zero is reported. The value -1 (nothing recorded) and
        // any other level skip the report, and after reporting the field goes back to -1.
        if (dmzsparking$levelBefore != 0) return;
        StackSkillPurchase.report(player, stats, skillName, dmzsparking$pointsBefore);
        dmzsparking$levelBefore = -1;
    }
}
