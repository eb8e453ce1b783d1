/*
 * requisiteMessage decides between a rebuilt message and DMZ's, and requisiteName turns the
 * requisite string into joined, translated form names. Any missing piece on that path falls back
 * to the original component.
 */
package com.nornelio.dmzsparking.dmz.mixin.client;

import com.dragonminez.client.events.ClientStatsEvents;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.FusionForms;
import com.dragonminez.common.util.TransformationsHelper;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Names the requisite forms in the mastery-blocked message when the next form candidate has a mastery unlock and
 * form requisites; otherwise DMZ's original message is shown.
 */
@Mixin(value = ClientStatsEvents.class, remap = false)
public abstract class MasteryMessageMixin {
	/**
	 * Besides the redirected call's receiver and arguments, the handler receives
	 * notifyMasteryBlocked's parameters, which supply the stats and character for the message.
	 */
	@Redirect(
		method = "notifyMasteryBlocked",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;displayClientMessage(Lnet/minecraft/network/chat/Component;Z)V", remap = true),
		remap = false,
		require = 1
	)
	private static void dmzsparking$nameTheRequisite(LocalPlayer localPlayer, Component original, boolean actionBar,
		StatsData data, com.dragonminez.common.stats.character.Character character, LocalPlayer sameLocalPlayer) {

		// The player still gets exactly one message with the original action-bar flag; only its
		// text may change.
		localPlayer.m_5661_(requisiteMessage(data, character, original), actionBar);
	}

	private static Component requisiteMessage(StatsData data, com.dragonminez.common.stats.character.Character character, Component original) {
		FormConfig.FormData blocked = TransformationsHelper.getNextFormCandidate(data);
		if (blocked == null || blocked.getUnlockOnMastery() == null) return original;

		String requisite = blocked.getFormRequisite();
		if (requisite == null || requisite.isEmpty()) return original;

		String race = character.getRaceName();
		Component needed = requisiteName(race, requisite, blocked.getFormRequisiteType());
		if (needed == null) return original;

		// The target form is named within the active form group while transformed, otherwise
		// within the selected group.
		String group = character.hasActiveForm() ? character.getActiveFormGroup() : character.getSelectedFormGroup();
		Component target = Component.m_237115_(FusionForms.formTranslationKey(race, group, blocked.getName()));
		// The translation takes three arguments: the mastery level as an int, the joined requisite
		// names and the target form name.
		return Component.m_237110_("message.dmzsparking.form.no_mastery_on",
			blocked.getUnlockOnMastery().intValue(), needed, target);
	}

	/**
	 * Joins the "group.form" entries of a comma-separated requisite list with "or" or "and", depending on the
	 * requisite type; returns null when no entry is well formed.
	 */
	private static Component requisiteName(String race, String requisite, String type) {
		// Only a type equal to "any", ignoring case, joins with or; any other value, null
		// included, joins with and.
		boolean any = "any".equalsIgnoreCase(type);
		Component joined = null;

		for (String token : requisite.split(",")) {
			String entry = token.trim();
			int dot = entry.indexOf('.');
			// Skips tokens with no dot, a leading dot or a trailing dot, such as blanks from
			// doubled commas; only the first dot splits, so a.b.c gives group a and form b.c.
			if (dot <= 0 || dot >= entry.length() - 1) continue;

			Component one = Component.m_237115_(FusionForms.formTranslationKey(race, entry.substring(0, dot), entry.substring(dot + 1)));
			joined = joined == null
				? one
				: joined.m_6881_()
					.m_7220_(Component.m_237115_(any
						? "message.dmzsparking.form.requisite_or"
						: "message.dmzsparking.form.requisite_and"))
					.m_7220_(one);
		}

		return joined;
	}
}
