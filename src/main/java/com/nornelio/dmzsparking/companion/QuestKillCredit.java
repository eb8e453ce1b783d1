package com.nornelio.dmzsparking.companion;

import com.dragonminez.server.events.QuestEvents;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hands the death of a DragonMineZ quest creature to DragonMineZ as a player's kill when no player
 * struck the last blow: a companion's kill goes to its owner, anything else to the last player who hit it.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class QuestKillCredit {

	private QuestKillCredit() {
	}

	/** Whose hand should hold the card, or no one at all. */
	static UUID creditTo(boolean quest, boolean weHitIt, UUID companionOwner, UUID lastHit) {
		// Only a creature carrying both quest tags counts; any other death is left alone.
		if (!quest) return null;
		// With no player on the last blow, the companion's owner wins over the last player who hit
		// it; with neither, null, so nothing is credited.
		if (!weHitIt) return companionOwner != null ? companionOwner : lastHit;
		// A player's own blow is already counted by DragonMineZ.
		return null;
	}

	/**
	 * Lowest priority runs after the other handlers, so a death they cancel is seen as cancelled
	 * and skipped below.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onDeath(LivingDeathEvent event) {
		LivingEntity dead = event.getEntity();
		if (event.isCanceled() || !(dead.m_9236_() instanceof ServerLevel level)) return;

		CompoundTag tags = dead.getPersistentData();
		boolean quest = tags.m_128441_("dmz_quest_key") && tags.m_128441_("dmz_quest_owner");
		Entity killer = event.getSource().m_7639_();

		UUID companionOwner = killer instanceof CompanionBody body ? body.ownerId() : null;
		UUID lastHit = dead.m_21232_() instanceof ServerPlayer hit ? hit.m_20148_() : null;
		UUID owner = creditTo(quest, killer instanceof ServerPlayer, companionOwner, lastHit);
		// If no player is found for this id, nothing is credited and nothing is logged.
		ServerPlayer who = owner == null ? null : level.m_7654_().m_6846_().m_11259_(owner);
		if (who == null) return;

		QuestEvents.creditQuestKill(who, dead);
		DMZSparking.LOGGER.info("[Story] {} ({}) fell to {} - handed to DragonMineZ as {}'s kill.",
			dead.m_6095_().m_20675_(), tags.m_128461_("dmz_quest_key"),
			killer == null ? event.getSource().m_19385_() : killer.m_7755_().getString(),
			who.m_36316_().getName());
	}

	/** Self-test of the credit rule. */
	public static List<String> check() {
		List<String> wrong = new ArrayList<>();
		// Two distinct fixed ids, so a mix-up between owner and last hitter shows in the result.
		UUID owner = new UUID(1, 1), crumb = new UUID(2, 2);
		if (creditTo(true, true, owner, crumb) != null || creditTo(false, false, owner, crumb) != null)
			wrong.add("a player's own blow, or a creature no quest spawned, is counted again");
		if (!owner.equals(creditTo(true, false, owner, crumb))
			|| !crumb.equals(creditTo(true, false, null, crumb))
			|| creditTo(true, false, null, null) != null)
			wrong.add("a companion's blow does not go to its owner, or an explosion not to the last player who hit");
		return wrong;
	}
}
