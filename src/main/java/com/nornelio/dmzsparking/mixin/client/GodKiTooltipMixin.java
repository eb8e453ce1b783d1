package com.nornelio.dmzsparking.mixin.client;

import com.dragonminez.client.gui.character.SkillsMenuScreen;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.racial.impl.GlindDivinity;
import com.dragonminez.common.stats.StatsData;
import com.nornelio.dmzsparking.form.AndroidLines;
import com.nornelio.dmzsparking.form.GodKiCombos;
import com.nornelio.dmzsparking.form.GodKiForms;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adjusts the skills screen for God Ki: filters the form tree nodes, blocks purchases of earned forms and rewrites
 * the tooltips of the God Ki related nodes.
 */
@Mixin(value = SkillsMenuScreen.class, remap = false)
public abstract class GodKiTooltipMixin {

    /**
     * Read by all three hooks. Only the innate divine ki check guards against it being null.
     */
    @Shadow
    private StatsData statsData;

    /** Keeps only the nodes that {@link GodKiCombos} lists and {@link AndroidLines} shows. */
    @Redirect(method = "buildFormsTree", require = 1,
            at = @At(value = "INVOKE", target = "Lcom/dragonminez/common/config/FormConfig;getForms()Ljava/util/Map;"))
    private Map<String, FormConfig.FormData> dmzsparking$hiddenNodes(FormConfig group) {
        // LinkedHashMap keeps the shown nodes in the original map's iteration order.
        Map<String, FormConfig.FormData> shown = new LinkedHashMap<>();
        // The listed combos are computed once per group, before the per-node filtering.
        List<FormConfig.FormData> combos = GodKiCombos.listed(statsData, group.getGroupName(), group.getForms().values());
        group.getForms().forEach((name, data) -> {
            // A node is kept only when both checks pass. contains matches FormData by equals.
            if (combos.contains(data) && AndroidLines.shown(statsData, group.getGroupName(), name)) shown.put(name, data);
        });
        return shown;
    }

    /** Earned forms report -1 so they cannot be bought. */
    @Inject(method = "getUpgradeCostForTargetLevel", at = @At("HEAD"), cancellable = true, require = 1)
    private void dmzsparking$earnedNotPurchased(String skillKey, int targetLevel, CallbackInfoReturnable<Integer> cir) {
        // The God Ki enhancement skill is blocked at every target level. The key comparison
        // ignores case.
        if ("godkienhancement".equalsIgnoreCase(skillKey)) {
            cir.setReturnValue(-1);
        } else if (GodKiForms.managesTarget(statsData, skillKey, targetLevel)) {
            cir.setReturnValue(-1);
        }
    }

    /**
     * Rewrites the tooltip lines of God Ki related nodes. In order: the Ultra Instinct and Ultra Ego groups lose the
     * priceless line and get a pending note, the Namekian divine forms get their own note, and the God Ki
     * enhancement, Saiyan god forms and bio-android god forms lose the priceless line and get the God Ki hints.
     */
    @ModifyArg(method = "renderFormsTree", require = 1,
            at = @At(value = "INVOKE",
                    target = "Lcom/dragonminez/client/util/TextUtil;renderAdvancedTooltip("
                            + "Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/gui/Font;IIIILnet/minecraft/network/chat/Component;"
                            + "Ljava/util/List;Ljava/util/List;I)V"),
            index = 7)
    private List<Component> dmzsparking$trainingHint(List<Component> base) {
        // Takes the first line keyed to the Ultra Instinct or Ultra Ego group and keeps the last
        // key segment. For example, "ultrainstinct" yields
        // "godki.dmzsparking.ultrainstinct.pending". Lines that are not translatable map to "" and
        // never match.
        String angel = base.stream()
                .map(c -> c.m_214077_() instanceof TranslatableContents tc ? tc.m_237508_() : "")
                .filter(k -> k.equals("race.dragonminez.stack.group.ultrainstinct")
                        || k.equals("race.dragonminez.stack.group.ultraego"))
                .findFirst().map(k -> k.substring(k.lastIndexOf('.') + 1)).orElse(null);
        // Each case returns early, so a tooltip gets at most one of the three rewrites.
        if (angel != null) {
            List<Component> lines = new ArrayList<>(base);
            lines.removeIf(c -> c.m_214077_() instanceof TranslatableContents tc && tc.m_237508_().equals("gui.dragonminez.skills.priceless"));
            lines.add(Component.m_237115_("godki.dmzsparking." + angel + ".pending"));
            return lines;
        }
        if (base.stream().anyMatch(c -> c.m_214077_() instanceof TranslatableContents tc
                && tc.m_237508_().equals("race.dragonminez.namekian.group.divineforms"))) {
            // The Namekian note keeps the priceless line, unlike the other two cases.
            List<Component> lines = new ArrayList<>(base);
            lines.add(Component.m_237115_("godki.dmzsparking.tooltip.namek"));
            return lines;
        }
        boolean ours = base.stream().anyMatch(c -> c.m_214077_() instanceof TranslatableContents tc
                && (tc.m_237508_().equals("race.dragonminez.stack.group.godkienhancement")
                || tc.m_237508_().equals("race.dragonminez.saiyan.group.godforms")
                || tc.m_237508_().equals("race.dragonminez.bioandroid.group.biogodforms")));
        // Unrelated tooltips get back the same list instance, unchanged.
        if (!ours) return base;
        List<Component> lines = new ArrayList<>(base);
        lines.removeIf(c -> c.m_214077_() instanceof TranslatableContents tc && tc.m_237508_().equals("gui.dragonminez.skills.priceless"));
        lines.add(Component.m_237115_("godki.dmzsparking.tooltip"));
        lines.add(Component.m_237115_("godki.dmzsparking.tooltip.effect"));
        // players with innate divine ki get an extra line
        if (statsData != null && GlindDivinity.hasDivineKi(statsData)) {
            lines.add(Component.m_237115_("godki.dmzsparking.tooltip.innate"));
        }
        return lines;
    }
}
