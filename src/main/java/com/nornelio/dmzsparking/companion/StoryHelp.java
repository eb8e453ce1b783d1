package com.nornelio.dmzsparking.companion;

import com.nornelio.dmzsparking.fighter.FighterConfig;
import com.nornelio.dmzsparking.living.CompanionPeople;
import com.nornelio.dmzsparking.story.AllyRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Whether a companion joins a DragonMineZ quest fight on his owner's side, and how his blows count there.
 *
 * <p>He joins only his owner's quest fights, only on Normal, and only while the server-wide switch is
 * on; each companion's own flag, on unless switched off, can be set with a command.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class StoryHelp {

	private StoryHelp() {
	}

	/** Whether the companion wants to help in story fights; an unknown one does. */
	public static boolean wants(MinecraftServer server, String key) {
		CompoundTag block = key == null ? null : CompanionPeople.block(server, key);
		return wants(block);
	}

	/** Reads the flag from a data block; a missing block or flag counts as on. */
	static boolean wants(CompoundTag block) {
		// Only a flag stored as false turns help off; a missing block or flag means on.
		return block == null || !block.m_128441_(OWN) || block.m_128471_(OWN);
	}

	/** Switches a companion's story help ON or OFF. {@code null} on success, otherwise the reason key. */
	static String choose(ServerPlayer owner, String arg, String on) {
		Companions.Chosen chosen = Companions.chosen(owner, arg);
		String key = chosen.key();
		if (key == null) return chosen.why();
		// ON and OFF are case-sensitive; the companion is resolved first, so a bad name is
		// reported before a bad word.
		if (!"ON".equals(on) && !"OFF".equals(on)) return "order.unknown";
		CompoundTag block = CompanionPeople.block(owner.f_8924_, key);
		if (block == null) return "none";
		// The change is made on the block this returns and stored only through putBlock.
		block = block.m_6426_();
		block.m_128379_(OWN, "ON".equals(on));
		CompanionPeople.putBlock(owner.f_8924_, key, block);
		Companions.say(owner, "story_help." + on.toLowerCase(Locale.ROOT),
			Companions.name(owner.f_8924_, key));
		return null;
	}

	/** ON or OFF for display, or empty while story help is switched off server-wide. */
	public static String word(MinecraftServer server, String key) {
		// The server-wide switch wins over each companion's own flag.
		return !FighterConfig.storyHelp() ? ""
			: wants(server, key) ? "ON" : "OFF";
	}

	/** Pure, so the check can test it without a quest fight. */
	static boolean joins(boolean flag, boolean ownersQuest, Difficulty where) {
		// Only Normal: Peaceful, Easy and Hard never let a companion join.
		return flag && ownersQuest && where == Difficulty.NORMAL;
	}

	/** Whether the enemy belongs to this owner's quest fight and the companion may join it. */
	static boolean joins(ServerPlayer owner, LivingEntity quest) {
		CompoundTag tags = quest.getPersistentData();
		// The owner must match the creature's quest-owner tag as text; a creature without the tag
		// is nobody's quest.
		boolean ownersQuest = tags.m_128441_("dmz_quest_owner")
			&& owner.m_20149_().equals(tags.m_128461_("dmz_quest_owner"));
		return joins(FighterConfig.storyHelp(),
			ownersQuest, quest.m_9236_().m_46791_());
	}

	@SubscribeEvent
	public static void onServerStarted(ServerStartedEvent event) {
		// The rule is handed over while the server runs and withdrawn when it stops.
		Participation.use(StoryHelp::joins);
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		Participation.use(null);
		USED.clear();
	}

	/** What companion blows have already used up, per quest creature; dropped when it dies. */
	private static final Map<UUID, Float> USED = new ConcurrentHashMap<>();

	/** Scales a companion's blow against a quest creature by {@link AllyRules#tagBlow}; a blow left
	 * with nothing is cancelled. */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onHurt(LivingHurtEvent event) {
		LivingEntity quest = event.getEntity();
		// Only a blow whose source entity is a companion, against a creature with a quest owner,
		// is scaled.
		if (quest.m_9236_().m_5776_()
			|| !(event.getSource().m_7639_() instanceof CompanionBody)
			|| !quest.getPersistentData().m_128441_("dmz_quest_owner")) return;
		// ruling[0] is the new amount, ruling[1] the running total the creature has taken from
		// companion blows.
		float[] ruling = AllyRules.tagBlow(
			event.getAmount(), quest.m_21223_(), quest.m_21233_(),
			USED.getOrDefault(quest.m_20148_(), 0f));
		// Stored before the amount is applied, so a cancelled blow still moves the total.
		USED.put(quest.m_20148_(), ruling[1]);
		event.setAmount(ruling[0]);
		// A blow left with nothing is cancelled rather than dealt as zero.
		if (ruling[0] <= 0f) event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		// Cleared for every death; for creatures never hit by a companion this does nothing.
		USED.remove(event.getEntity().m_20148_());
	}

	/** Self-test of the rules above. */
	public static List<String> check() {
		List<String> wrong = new ArrayList<>();
		// Each condition is turned off on its own, so each one is shown to block joining.
		if (!joins(true, true, Difficulty.NORMAL)
			|| joins(false, true, Difficulty.NORMAL)
			|| joins(true, false, Difficulty.NORMAL)
			|| joins(true, true, Difficulty.HARD)
			|| joins(true, true, Difficulty.EASY))
			wrong.add("a companion joins a quest fight that is not his owner's, not on Normal, or with the switch off");
		// A missing flag must come out as on
		CompoundTag no = new CompoundTag(); no.m_128379_(OWN, false);
		CompoundTag yes = new CompoundTag(); yes.m_128379_(OWN, true);
		if (!wants((CompoundTag) null) || !wants(new CompoundTag())
			|| wants(no) || !wants(yes))
			wrong.add("a companion's own story help does not read missing as on, or ignores his owner's no");
		return wrong;
	}

	/** The key of a companion's own story-help flag. */
	public static final String OWN = "storyhilfe";
}
