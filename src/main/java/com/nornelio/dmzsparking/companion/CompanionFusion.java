package com.nornelio.dmzsparking.companion;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Status;
import com.dragonminez.common.util.CuriosUtil;
import com.dragonminez.server.util.FusionLogic;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.choice.ChoiceCard;
import com.nornelio.dmzsparking.fighter.FighterConfig;
import com.nornelio.dmzsparking.fighter.Fighters;
import com.nornelio.dmzsparking.living.CompanionPeople;
import com.nornelio.dmzsparking.living.FighterPeople;
import com.nornelio.dmzsparking.living.SaiyanLook;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Fusion with one of your own companions, through DragonMineZ' own two rites: the
 * fusion dance and Potara. The player is handed to DragonMineZ' own fusion state, which
 * does appearance, stats and time; the companion takes the partner's place.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class CompanionFusion {

	/** The two rites, as DragonMineZ' fusion type keys. */
	public static final String DANCE = "METAMORU";
	public static final String POTARA = "POTHALA";

	/** How far two people may stand apart for each rite. */
	static final double DANCE_REACH = 5.0;
	static final double POTARA_REACH = 20.0;

	/** Which fusion is running for whom. */
	record Session(String key, String type, String name) {}

	/**
	 * One session per player UUID; a player holds at most one fusion of ours.
	 */
	private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

	private CompanionFusion() {
	}

	/**
	 * The companion's id in DragonMineZ' terms. It is derived from the companion's key, so
	 * the start and the end of a fusion name the same partner without remembering anything.
	 */
	static UUID partnerId(String key) {
		// A name-based UUID, so the same key always gives the same id and different keys give
		// different ids.
		return UUID.nameUUIDFromBytes(("dmzsparking:fusion:" + key).getBytes(StandardCharsets.UTF_8));
	}

	/** Whether the owner is fused with this companion. */
	public static boolean fusedWith(ServerPlayer owner, String key) {
		Session s = SESSIONS.get(owner.m_20148_());
		return s != null && s.key().equals(key);
	}

	/** The pure refusal: DragonMineZ' fusion rules, tried in order; null when allowed. */
	static String refusal(boolean enabled, boolean aliveFighter,
						  double distance, String type,
						  boolean fused, boolean onCooldown, boolean warmedUp,
						  boolean android, String ownRace, String partnerRace,
						  boolean ownForm, boolean partnerForm,
						  boolean danceLearned, boolean potaraWorn,
						  long ownStats, long partnerStats, double threshold) {
		if (!enabled) return "fusion_off";
		if (!aliveFighter) return "fusion_fighter";
		if (fused) return "fusion_fused";
		// Both cooldowns give the same reason. The caller passes the "CombatTimer" cooldown as
		// warmedUp.
		if (onCooldown || warmedUp) return "fusion_wait";
		if (distance > (DANCE.equals(type) ? DANCE_REACH : POTARA_REACH)) return "fusion_far";

		// Potara needs only the earring, no skill.
		if (POTARA.equals(type)) return potaraWorn ? null : "fusion_earring";

		if (!danceLearned) return "fusion_skill";
		if (android) return "fusion_android";
		// The dance needs the same race and both sides on the same footing of forms.
		if (ownRace == null || !ownRace.equals(partnerRace)) return "fusion_race";
		if (ownForm != partnerForm) return "fusion_form";
		// And too far apart in power it is refused as well.
		long strongest = Math.max(ownStats, partnerStats);
		// A threshold of zero or below switches the gap check off, and a strongest total of 0
		// skips the division. 1000 against 100 is a gap of 0.9, which is over 0.5 and so refused.
		if (threshold > 0 && strongest > 0
				&& (double) Math.abs(ownStats - partnerStats) / strongest > threshold) {
			return "fusion_gap";
		}
		return null;
	}

	/**
	 * Both sides' stats, weighted together: 1.25 to 2.0 as close as the values are -
	 * Potara with 1.75 to 2.5.
	 */
	static double multiplier(String type, long ownStats, long partnerStats) {
		// A larger total of 0 or less counts as closeness 0, so the rite gets its lowest factor.
		// 100 against 50 gives closeness 0.5, which is 1.625 for a dance and 2.125 for Potara.
		double closeness = Math.max(ownStats, partnerStats) <= 0 ? 0
				: (double) Math.min(ownStats, partnerStats) / Math.max(ownStats, partnerStats);
		double low = POTARA.equals(type) ? 1.75 : 1.25;
		double high = POTARA.equals(type) ? 2.5 : 2.0;
		return low + closeness * (high - low);
	}

	/**
	 * What a rite lasts, in ticks: a dance scales with the skill level up to the full time
	 * at the top level, Potara always gets the full time.
	 */
	static int duration(String type, int maxSeconds, int skillLevel, int maxLevel) {
		int full = Math.max(0, maxSeconds) * 20;
		// Divides before multiplying, so each level is worth a whole number of ticks. 300 s over
		// 10 levels gives 600 per level, and level 5 gets 3000. When the full time doesn't divide
		// evenly the top level falls short: 6000 over 7 levels gives 857 per level, 5999 at level
		// 7. A level above the maximum runs past the full time.
		return POTARA.equals(type) ? full : full / Math.max(1, maxLevel) * Math.max(0, skillLevel);
	}

	/**
	 * The name of a fused being, glued from both. A dance takes one half from each, Potara
	 * the beginning and end the other way round.
	 */
	static String fusedName(String ownName, String partnerName, String type) {
		// An empty or null own name gives the partner's name alone, or "" if both are missing.
		if (ownName == null || ownName.isEmpty()) return partnerName == null ? "" : partnerName;
		if (partnerName == null || partnerName.isEmpty()) return ownName;
		// Sort alphabetically, so that it is not A+B and B+A that build two names, but one.
		int cmp = Character.toLowerCase(ownName.charAt(0)) - Character.toLowerCase(partnerName.charAt(0));
		if (cmp == 0) cmp = ownName.compareToIgnoreCase(partnerName);
		String a = cmp <= 0 ? ownName : partnerName;
		String b = cmp <= 0 ? partnerName : ownName;
		if (POTARA.equals(type)) { String t = a; a = b; b = t; }
		// Each name is split at (length + 1) / 2, so the first name keeps its longer half and the
		// second loses it. With Goku and Vegeta, "Go" + "eta" gives "Goeta". For Potara the names
		// are swapped first, so "Veg" + "ku" gives "Vegku".
		return a.substring(0, (a.length() + 1) / 2) + b.substring((b.length() + 1) / 2);
	}

	/** Two hex colours, averaged - a fusion is the colour of both. */
	static String mixHex(String a, int otherRgb) {
		try {
			// A leading "#" is dropped. Text that won't parse, a null, or an eight-digit value
			// that overflows int falls through to the catch, which returns the input unchanged.
			int ownRgb = Integer.parseInt(a.startsWith("#") ? a.substring(1) : a, 16);
			// Halves are truncated: 0xff plus 0x00 gives 127, which is 7f.
			int r = (((ownRgb >> 16) & 0xff) + ((otherRgb >> 16) & 0xff)) / 2;
			int g = (((ownRgb >> 8) & 0xff) + ((otherRgb >> 8) & 0xff)) / 2;
			int b = ((ownRgb & 0xff) + (otherRgb & 0xff)) / 2;
			// Written lowercase and without "#", whatever form the input had.
			return String.format(Locale.ROOT, "%02x%02x%02x", r, g, b);
		} catch (RuntimeException unreadable) {
			return a;
		}
	}

	/**
	 * One of a companion's six stats in DragonMineZ' own order (STR, SKP, RES, VIT,
	 * PWR, ENE).
	 */
	static int statOf(int[] stats, String stat) {
		if (stats == null) return 0;
		int which = switch (stat == null ? "" : stat.toUpperCase(Locale.ROOT)) {
			case "STR" -> 0;
			case "SKP" -> 1;
			case "RES" -> 2;
			case "VIT" -> 3;
			case "PWR" -> 4;
			case "ENE" -> 5;
			default -> -1;
		};
		// An unknown name, or an index past a short array, gives 0; negative values count as 0.
		return which < 0 || which >= stats.length ? 0 : Math.max(0, stats[which]);
	}

	static StatsData stats(ServerPlayer p) {
		return StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
	}

	/** The whole decision about this pairing, the alive body and all. */
	static String refusal(ServerPlayer owner, String key, String type) {
		StatsData d = stats(owner);
		CompanionBody body = Companions.bodyOf(owner.f_8924_, Companions.record(owner.f_8924_, key));
		// No stats, no key, or a companion the owner doesn't have all give the fighter reason
		// before any other rule.
		if (d == null || key == null || !Companions.all(owner).contains(key)) return "fusion_fighter";
		int[] sheet = Fighters.statsOf(owner.f_8924_, key);
		long partnerStats = sum(sheet);
		boolean potara = !CuriosUtil.getFirstStackForItem(owner, "head_tech", "pothala").m_41619_();
		double threshold = ConfigManager.getServerConfig().getGameplay().getMetamoruFusionThreshold();
		return refusal(FighterConfig.companionFusion(),
				FighterPeople.isFighter(owner.f_8924_, key) && sheet != null && body != null && body.m_6084_(),
				body == null || body.m_9236_() != owner.m_9236_() ? Double.MAX_VALUE : Math.sqrt(owner.m_20280_(body)), type,
				d.getStatus().isFused() || d.getStatus().getFusionPartnerUUID() != null || SESSIONS.containsKey(owner.m_20148_()),
				d.getCooldowns().hasCooldown("FusionCooldown"), d.getCooldowns().hasCooldown("CombatTimer"),
				d.getStatus().isAndroidUpgraded(),
				d.getCharacter().getRaceName(), FighterPeople.race(owner.f_8924_, key),
				d.getCharacter().hasActiveForm() || d.getCharacter().hasActiveStackForm(),
				body != null && !body.puppetForm().isEmpty(),
				d.getSkills().hasSkill("fusion"), potara, d.getStats().getTotalStats(), partnerStats, threshold);
	}

	static long sum(int[] stats) {
		if (stats == null) return 0;
		long total = 0;
		// Negative entries add nothing, and the sum is a long so six large ints cannot overflow.
		for (int v : stats) total += Math.max(0, v);
		return total;
	}

	/**
	 * Starts a fusion. Success fuses, failure hands the reason over - never a quiet
	 * nothing, the player deserves a sentence because the dance didn't work.
	 */
	public static String start(ServerPlayer owner, String key, String type) {
		String refused = refusal(owner, key, type);
		if (refused != null) return refused;

		StatsData d = stats(owner);
		CompanionBody body = Companions.bodyOf(owner.f_8924_, Companions.record(owner.f_8924_, key));
		// A cancelled event returns before any state is touched.
		if (MinecraftForge.EVENT_BUS.post(new DMZEvent.FusionEvent(owner, body, POTARA.equals(type)
				? DMZEvent.FusionEvent.FusionType.POTHALA : DMZEvent.FusionEvent.FusionType.METAMORU))) {
			return "fusion_cancelled";
		}

		int[] sheet = Fighters.statsOf(owner.f_8924_, key);
		long ownStats = d.getStats().getTotalStats();
		long partnerStats = sum(sheet);
		double mult = multiplier(type, ownStats, partnerStats);
		GeneralServerConfig.GameplayConfig gameplay = ConfigManager.getServerConfig().getGameplay();
		int ticks = duration(type, gameplay.getFusionDurationSeconds(),
				d.getSkills().getSkillLevel("fusion"), d.getSkills().getMaxSkillLevel("fusion"));
		// This check comes after the event is posted. A dance at skill level 0, or a configured
		// time of 0, ends here.
		if (ticks <= 0) return "fusion_skill";

		String name = fusedName(owner.m_36316_().getName(), CompanionPeople.name(owner.f_8924_, key), type);

		// Keep our own appearance first, so the end of the fusion can restore it.
		CompoundTag original = new CompoundTag();
		d.getCharacter().saveAppearance(original);
		Status status = d.getStatus();
		status.setOriginalAppearance(original);

		status.setFused(true);
		// The player always leads; the companion is only recorded as the partner.
		status.setFusionLeader(true);                    // the companion only joins
		// The same key always gives the same id, and tick compares against it to tell this fusion
		// from DragonMineZ' own.
		status.setFusionPartnerUUID(partnerId(key));
		status.setFusionType(type);
		status.setFusionName(name);
		status.setFusionTimer(ticks);

		// The companion's skin and hair colours are mixed into the player's.
		SaiyanLook look = CompanionPeople.look(owner.f_8924_, key);
		if (look != null) {
			d.getCharacter().setBodyColor(mixHex(d.getCharacter().getBodyColor(), look.skinColor()));
			d.getCharacter().setHairColor(mixHex(d.getCharacter().getHairColor(), look.hairColor()));
		}
		// The companion's stats times the factor, under their own bonus source.
		for (String stat : gameplay.getFusionBoosts()) {
			// The bonus is the companion's stat times the factor, not the player's: a STR of 40 at
			// x1.625 adds 65.
			d.getBonusStats().addBonusSplit(stat, "FusionBonus", "+", statOf(sheet, stat) * mult, true);
		}

		if (POTARA.equals(type)) {
			// Green when the worn earring item's string contains "green", yellow for anything
			// else.
			status.setPothalaColor(CuriosUtil.getFirstStackForItem(owner, "head_tech", "pothala").m_41720_()
					.m_5524_().contains("green") ? "green" : "yellow");
		}

		// The session is stored only once every step of the start has run, so a refused start
		// leaves none behind.
		SESSIONS.put(owner.m_20148_(), new Session(key, type, name));
		// The effect lasts exactly as many ticks as the timer.
		owner.m_7292_(new MobEffectInstance(MainEffects.FUSED.get(), ticks, 0, false, false));
		owner.refreshDisplayName();
		owner.refreshTabListName();
		NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(owner), owner);
		owner.m_9236_().m_6263_(null, owner.m_20185_(), owner.m_20186_(), owner.m_20189_(),
				MainSounds.FUSION.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
		owner.m_5661_(Component.m_237110_("message.dragonminez.fusion.success",
				new Object[]{Companions.name(owner.f_8924_, key)}), true);
		owner.m_213846_(Component.m_237110_("chat.dmzsparking.fusion.began",
				new Object[]{Component.m_237113_(name), Companions.name(owner.f_8924_, key), ticks / 20})
				.m_130940_(ChatFormatting.GOLD));

		// If there is a body, it is now part of something else.
		Companions.takeBody(body, false);
		CompanionPeople.happened(owner.f_8924_, key, "fusion", owner.m_36316_().getName() + " / " + type);
		DMZSparking.LOGGER.info("[Fusion] {} fused with companion {} ({}): {} for {} ticks, x{} on stats {}.",
				owner.m_36316_().getName(), key, type, name, ticks, String.format(Locale.ROOT, "%.2f", mult),
				Arrays.toString(sheet));
		return null;
	}

	/**
	 * The one per-tick hook: counts our fusion down and ends it when the time runs out or
	 * the companion is gone. Returns whether this fusion is ours.
	 */
	public static boolean tick(ServerPlayer player, StatsData data) {
		Session s = SESSIONS.get(player.m_20148_());
		if (s == null) return false;

		Status status = data.getStatus();
		// When DragonMineZ' state no longer shows a fusion with this companion's derived id, the
		// session is dropped and the tick is left to DragonMineZ.
		if (!status.isFused() || !partnerId(s.key()).equals(status.getFusionPartnerUUID())) {
			// Fused, but not with us - it is a fusion of DragonMineZ', and we are not keeping watch.
			SESSIONS.remove(player.m_20148_());
			return false;
		}

		int timer = status.getFusionTimer();
		// The fusion ends early when the companion dies or no longer belongs to the owner.
		boolean gone = !CompanionPeople.alive(player.f_8924_, s.key()) || !Companions.all(player).contains(s.key());
		// A timer of 1 or less ends the fusion on this tick instead of counting to zero. A
		// companion that is dead or no longer owned ends it at once, with partnerGone set.
		if (timer - 1 <= 0 || gone) {
			end(player, data, gone);
		} else {
			status.setFusionTimer(timer - 1);
		}
		return true;
	}

	/** Ends the fusion through DragonMineZ' own ending, then does the rest. */
	static void end(ServerPlayer player, StatsData data, boolean partnerGone) {
		// The session is removed before DragonMineZ' ending runs. Without a session there is no
		// earring break and no message.
		Session s = SESSIONS.remove(player.m_20148_());
		FusionLogic.endFusion(player, data, partnerGone);
		// A Potara fusion that ends normally breaks the earring.
		if (s != null && POTARA.equals(s.type()) && !partnerGone) FusionLogic.breakPothala(player);
		if (s != null) {
			player.m_213846_(Component.m_237110_("chat.dmzsparking.fusion.ended",
					new Object[]{Companions.name(player.f_8924_, s.key())}).m_130940_(ChatFormatting.GRAY));
		}
	}

	// ---------------------------------------------------------------- answer from the GUI

	/**
	 * A fusion dance with the first fighter companion within reach. It goes through the
	 * very same pairing and the same refusal message as any other rite.
	 */
	public static boolean danceWithCompanion(ServerPlayer player) {
		for (String key : Companions.all(player)) {
			CompanionBody body = Companions.bodyOf(player.f_8924_, Companions.record(player.f_8924_, key));
			// The dimension is checked before the squared distance, which is compared with 25 so
			// no square root is taken.
			if (body != null && body.m_9236_() == player.m_9236_()
					&& player.m_20280_(body) <= DANCE_REACH * DANCE_REACH
					&& FighterPeople.isFighter(player.f_8924_, key)) {
				// Only the first companion in reach is tried. If it is refused, no other companion
				// is attempted.
				String refused = start(player, key, DANCE);
				if (refused != null) {
					player.m_5661_(Component.m_237110_("chat.dmzsparking.companion.refused." + refused,
							new Object[]{Companions.name(player.f_8924_, key)}), true);
				}
				return refused == null;
			}
		}
		return false;
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Without a session after logging back in, tick returns false and the fusion is left to
		// DragonMineZ.
		SESSIONS.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Sessions live only in memory, so they are dropped when the server stops.
		SESSIONS.clear();
	}

	// ---------------------------------------------------------------- the fusion GUI

	static String card(ServerPlayer owner, String named) {
		Companions.Chosen chosen = Companions.chosen(owner, named);
		String key = chosen.key();
		// No key means the choice failed; its reason is returned as the refusal.
		if (key == null) return chosen.why();

		StatsData d = stats(owner);
		int[] sheet = Fighters.statsOf(owner.f_8924_, key);
		Component name = Companions.name(owner.f_8924_, key);
		ChoiceCard card = ChoiceCard.of(owner, "companion fuse")
				.title(Component.m_237115_("gui.dmzsparking.fusion.title"))
				.speaker(name)
				.entity(Companions.bodyOf(owner.f_8924_, Companions.record(owner.f_8924_, key)))
				.esc("/dmzsparking companion show " + Companions.quoted(key))
				.say(Component.m_237110_("gui.dmzsparking.fusion.intro", new Object[]{name})
						.m_130940_(ChatFormatting.GOLD));

		for (String type : List.of(DANCE, POTARA)) {
			String word = DANCE.equals(type) ? "dance" : "potara";
			String refused = refusal(owner, key, type);
			Component thisName = Component.m_237115_("gui.dmzsparking.fusion." + word);
			// A refused rite is still shown, locked, with its reason.
			if (refused != null) {
				card.locked("tile", thisName,
						Component.m_237110_("chat.dmzsparking.companion.refused." + refused, new Object[]{name}));
				continue;
			}
			// The multiplier and time are computed here only for rites that pass.
			long ownStats = d.getStats().getTotalStats();
			long partnerStats = sum(sheet);
			int ticks = duration(type, ConfigManager.getServerConfig().getGameplay().getFusionDurationSeconds(),
					d.getSkills().getSkillLevel("fusion"), d.getSkills().getMaxSkillLevel("fusion"));
			card.option("tile", thisName,
					Component.m_237110_("gui.dmzsparking.fusion.sub",
							new Object[]{fusedName(owner.m_36316_().getName(), CompanionPeople.name(owner.f_8924_, key), type),
									ticks / 20}),
					Component.m_237110_("gui.dmzsparking.fusion.how." + word,
							new Object[]{String.format(Locale.ROOT, "%.2f", multiplier(type, ownStats, partnerStats)), ticks / 20}),
					"/dmzsparking companion fuse " + word + " " + Companions.quoted(key));
		}

		card.option("foot", Component.m_237115_("chat.dmzsparking.companion.button.back"),
				Component.m_237119_(), Component.m_237119_(), "/dmzsparking companion show " + Companions.quoted(key));
		card.ask();
		return null;
	}

	static LiteralArgumentBuilder<CommandSourceStack> node() {
		LiteralArgumentBuilder<CommandSourceStack> fuse = Commands.m_82127_("fuse")
				.executes(c -> reply(c.getSource(), card(c.getSource().m_81375_(), null)))
				.then(Commands.m_82129_("who", StringArgumentType.string())
						.executes(c -> reply(c.getSource(), card(c.getSource().m_81375_(),
								StringArgumentType.getString(c, "who")))));
		for (String word : List.of("dance", "potara")) {
			String type = "dance".equals(word) ? DANCE : POTARA;
			fuse.then(Commands.m_82127_(word)
					.then(Commands.m_82129_("who", StringArgumentType.string())
							.executes(c -> {
								ServerPlayer owner = c.getSource().m_81375_();
								Companions.Chosen chosen = Companions.chosen(owner, StringArgumentType.getString(c, "who"));
								// A companion that can't be chosen returns its reason without
								// starting anything.
								return reply(c.getSource(), chosen.key() == null ? chosen.why() : start(owner, chosen.key(), type), chosen.key());
							})));
		}
		return fuse;
	}

	static int reply(CommandSourceStack source, String refused) {
		return reply(source, refused, null);
	}

	static int reply(CommandSourceStack source, String refused, String key) {
		// 1 reports success to the command; 0 reports a refusal, with the companion's name, or "?"
		// where no companion was chosen.
		if (refused == null) return 1;
		source.m_81352_(Component.m_237110_("chat.dmzsparking.companion.refused." + refused,
				new Object[]{key == null ? Component.m_237113_("?") : Companions.name(source.m_81377_(), key)}));
		return 0;
	}

	/** Every refusal key there is. */
	static final List<String> WORDS = List.of("fusion_off", "fusion_fighter", "fusion_fused",
			"fusion_wait", "fusion_far", "fusion_earring", "fusion_skill",
			"fusion_android", "fusion_race", "fusion_form", "fusion_gap", "fusion_cancelled");

	/** The rules, on the bench: every limit of the fusion with a companion. */
	static List<String> check() {
		// Returns one sentence per broken rule; an empty list means every rule holds.
		List<String> wrong = new ArrayList<>();
		// A fair dance with a companion passes.
		if (refusal(true, true, 3.0, DANCE, false, false, false, false,
				"saiyan", "saiyan", false, false, true, false, 1000L, 900L, 0.5) != null) {
			wrong.add("a fair fusion dance with a companion is refused");
		}
		// DragonMineZ' own limits: another race, too much power in between, too far, no skill, a form taken, an android:
		if (!"fusion_race".equals(refusal(true, true, 3.0, DANCE, false, false, false, false,
				"saiyan", "human", false, false, true, false, 1000L, 900L, 0.5))
				|| !"fusion_gap".equals(refusal(true, true, 3.0, DANCE, false, false, false, false,
				"saiyan", "saiyan", false, false, true, false, 1000L, 100L, 0.5))
				|| !"fusion_far".equals(refusal(true, true, 6.0, DANCE, false, false, false, false,
				"saiyan", "saiyan", false, false, true, false, 1000L, 900L, 0.5))
				|| !"fusion_skill".equals(refusal(true, true, 3.0, DANCE, false, false, false, false,
				"saiyan", "saiyan", false, false, false, true, 1000L, 900L, 0.5))
				|| !"fusion_form".equals(refusal(true, true, 3.0, DANCE, false, false, false, false,
				"saiyan", "saiyan", true, false, true, false, 1000L, 900L, 0.5))
				|| !"fusion_android".equals(refusal(true, true, 3.0, DANCE, false, false, false, true,
				"saiyan", "saiyan", false, false, true, false, 1000L, 900L, 0.5))) {
			wrong.add("a fusion dance passes DragonMineZ' own conditions (race, gap, reach, skill, form, android)");
		}
		// Potara needs only the earring, within twenty blocks.
		if (refusal(true, true, 15.0, POTARA, false, false, false, true,
				"saiyan", "human", true, false, false, true, 1000L, 10L, 0.5) != null
				|| !"fusion_earring".equals(refusal(true, true, 3.0, POTARA, false, false, false, false,
				"saiyan", "saiyan", false, false, true, false, 1L, 1L, 0.5))
				|| !"fusion_far".equals(refusal(true, true, 21.0, POTARA, false, false, false, false,
				"saiyan", "saiyan", false, false, true, true, 1L, 1L, 0.5))) {
			wrong.add("Potara with a companion follows the dance's rules or no earring");
		}
		// Things that must not happen automatically:
		if (!"fusion_off".equals(refusal(false, true, 1.0, DANCE, false, false, false, false, "a", "a", false, false, true, true, 1L, 1L, 0.0))
				|| !"fusion_fused".equals(refusal(true, true, 1.0, DANCE, true, false, false, false, "a", "a", false, false, true, true, 1L, 1L, 0.0))
				|| !"fusion_wait".equals(refusal(true, true, 1.0, DANCE, false, true, false, false, "a", "a", false, false, true, true, 1L, 1L, 0.0))
				|| !"fusion_fighter".equals(refusal(true, false, 1.0, DANCE, false, false, false, false, "a", "a", false, false, true, true, 1L, 1L, 0.0))) {
			wrong.add("a fusion starts though switched off, fused already, waiting, or with no fighter");
		}
		// 1.25 to 2.0, closer means stronger - and Potara biases higher:
		if (Math.abs(multiplier(DANCE, 100, 100) - 2.0) > 1e-9
				|| Math.abs(multiplier(POTARA, 100, 100) - 2.5) > 1e-9
				|| Math.abs(multiplier(DANCE, 100, 0) - 1.25) > 1e-9
				|| Math.abs(multiplier(POTARA, 100, 0) - 1.75) > 1e-9
				|| multiplier(DANCE, 100, 50) >= multiplier(DANCE, 100, 90)) {
			wrong.add("the fusion multiplier is not DragonMineZ' (1.25-2.0 dance, 1.75-2.5 Potara, closer = stronger)");
		}
		// The time caps: Potara at once completely, the dance by the skill level:
		if (duration(POTARA, 300, 1, 10) != 6000
				|| duration(DANCE, 300, 5, 10) != 3000
				|| duration(DANCE, 300, 0, 10) != 0) {
			wrong.add("the fusion lasts not DragonMineZ' time (Potara full, a dance by the skill level)");
		}
		// The name: half and half, sorted alphabetically - one name no matter who starts:
		if (!"Goeta".equals(fusedName("Goku", "Vegeta", DANCE))
				|| !"Goeta".equals(fusedName("Vegeta", "Goku", DANCE))) {
			wrong.add("the fused name is not half and half: " + fusedName("Goku", "Vegeta", DANCE));
		}
		// Potara the other way round from the beginning and end:
		if (!"Vegku".equals(fusedName("Goku", "Vegeta", POTARA))
				|| !"Nira".equals(fusedName("Nira", "", DANCE))) {
			wrong.add("the Potara name is not the other way round: " + fusedName("Goku", "Vegeta", POTARA));
		}
		// DragonMineZ' order of stats, and nothing for an unknown name or a missing sheet.
		if (statOf(new int[]{1, 2, 3, 4, 5, 6}, "PWR") != 5
				|| statOf(new int[]{1, 2, 3, 4, 5, 6}, "XYZ") != 0
				|| statOf(null, "STR") != 0) {
			wrong.add("DragonMineZ' stat names do not meet our six");
		}
		// The colours are mixed, and a hex string that cannot be read is kept as it is:
		if (!"7f7f7f".equals(mixHex("#ffffff", 0x000000))
				|| !"ff0000".equals(mixHex("ff0000", 0xff0000))
				|| !"zz".equals(mixHex("zz", 0x000000))) {
			wrong.add("the colours are not mixed half and half");
		}
		// One companion, one id, as often as it is asked:
		if (!partnerId("kaempfer:7").equals(partnerId("kaempfer:7"))
				|| partnerId("kaempfer:7").equals(partnerId("kaempfer:8"))) {
			wrong.add("a companion's fusion id changes or two share one");
		}
		return wrong;
	}
}
