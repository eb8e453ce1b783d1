package com.nornelio.dmzsparking.dmz.mixin.client;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.wish.Wish;
import com.dragonminez.common.wish.wishes.ReviveWish;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds lines to the revive wish tooltip saying that fallen residents are listed too and share the wish's targets
 * with players, and, for wishes with targets, that an unavailable target can be chosen again.
 */
@Mixin(value = Wish.class, remap = false)
public abstract class SharedReviveTooltipMixin {
	@Inject(method = "getTooltipExtras", at = @At("RETURN"), cancellable = true, require = 1)
	private void dmzsparking$sayWhoElse(StatsData data, CallbackInfoReturnable<List<Component>> back) {
		// Injected into Wish, so every wish passes here; only a ReviveWish gets the extra lines.
		if (!((Object) this instanceof ReviveWish)) return;

		// The lines are added to a new list rather than to the one getTooltipExtras returned.
		List<Component> lines = new ArrayList<>(back.getReturnValue());
		lines.add(Component.m_264568_("wish.dmzsparking.revive_shared.residents", "Also lists our fallen residents.").m_130940_(ChatFormatting.GRAY));
		lines.add(Component.m_264568_("wish.dmzsparking.revive_shared.share", "Players and residents share this wish's targets.").m_130940_(ChatFormatting.GRAY));
		// The line about choosing again appears only when the wish has at least one target.
		if (((Wish) (Object) this).getMaxTargets() > 0) {
			lines.add(Component.m_264568_("wish.dmzsparking.revive_shared.lost", "If a selected revival target is no longer available, choose again without spending this wish.").m_130940_(ChatFormatting.GRAY));
		}
		back.setReturnValue(lines);
	}
}
