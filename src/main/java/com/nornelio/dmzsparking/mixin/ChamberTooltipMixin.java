package com.nornelio.dmzsparking.mixin;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Adds a "Chamber Mastery" line to the multiplier tooltip of the Character
 * Stats screen while the player is inside the Hyperbolic Time Chamber.
 *
 * <p>Without an active form the line asks the player to transform; with a
 * form that has a positive passive mastery rate it shows
 * &times;{@link #CHAMBER_FACTOR} and the form's current mastery.</p>
 *
 * <p>The line list handed to {@code TextUtil.renderAdvancedTooltip} is the
 * argument at {@code index = 8}. {@code require = 0} lets the screen keep
 * working if the target ever changes, and any failure returns the original
 * lines.</p>
 */
@Mixin(targets = "com.dragonminez.client.gui.character.CharacterStatsScreen", remap = false)
public abstract class ChamberTooltipMixin {

    /** DMZ's Hyperbolic Time Chamber dimension. */
    private static final ResourceKey<Level> DMZSPARKING$CHAMBER = ResourceKey.m_135785_(
            Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("dragonminez", "time_chamber"));

    /** Multiplier shown on the chamber mastery line. */
    private static final double CHAMBER_FACTOR = 10.0;

    /**
     * Index 8 counts from zero over GuiGraphics, Font, four ints, Component, List, List and int,
     * so it selects the second List.
     */
    @ModifyArg(method = "renderTpMultiplierInfo",
               at = @At(value = "INVOKE",
                        target = "Lcom/dragonminez/client/util/TextUtil;renderAdvancedTooltip(" +
                                 "Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/gui/Font;" +
                                 "IIIILnet/minecraft/network/chat/Component;Ljava/util/List;Ljava/util/List;I)V"),
               index = 8, require = 0)
    private List<Component> dmzsparking$chamberLine(List<Component> lines) {
        try {
            Player player = Minecraft.m_91087_().f_91074_;
            // There is no local player outside a world, for example on the title screen.
            if (player == null) return lines;
            // Outside the chamber dimension, the lines pass through unchanged.
            if (player.m_9236_().m_46472_() != DMZSPARKING$CHAMBER) return lines;

            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (data == null) return lines;
            com.dragonminez.common.stats.character.Character character = data.getCharacter();

            // Without an active form there is no form mastery to show, only
            // a hint to transform.
            String group = character.getActiveFormGroup();
            String form  = character.getActiveForm();
            // Lines are added to a copy, so the list passed in is never modified. Every early
            // return hands back that original list.
            List<Component> extended = new ArrayList<>(lines);
            if (group == null || group.isEmpty() || form == null || form.isEmpty()) {
                extended.add(Component
                        .m_237113_("Chamber Mastery: transform to use")
                        .m_130940_(ChatFormatting.DARK_GRAY));
                return extended;
            }

            FormConfig.FormData formData = character.getActiveFormData();
            // A missing form config or a null rate counts as 0.0, which hides the line.
            double baseRate = formData != null && formData.getPassiveMasteryEveryFiveSeconds() != null
                    ? formData.getPassiveMasteryEveryFiveSeconds() : 0.0;
            if (baseRate <= 0.0) return lines; // no passive gain to inform about

            double mastery = character.getFormMasteries().getMastery(group, form);
            // %.0f prints 10.0 as "10", and mastery gets one decimal plus a literal percent sign.
            // For example, 42.26 shows "(42.3%)".
            extended.add(Component
                    .m_237113_(String.format("Chamber Mastery: x%.0f  (%.1f%%)",
                            CHAMBER_FACTOR, mastery))
                    .m_130940_(ChatFormatting.AQUA));
            return extended;
        } catch (Throwable t) {
            DMZSparking.LOGGER.debug("[ChamberTooltipMixin] recovering from {}", t.toString());
            return lines;
        }
    }
}
