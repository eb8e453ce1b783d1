package com.nornelio.dmzsparking.form;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.storage.StorageManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.divine.MirroredTags;
import com.nornelio.dmzsparking.story.Present;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Hidden God Ki combinations. Each one is a {@code godkienhancement} stack form that may only be worn
 * over one specific base form, and is found by meeting its condition while wearing the
 * {@code controlled} enhancement over that base at full mastery.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class GodKiCombos {

	private GodKiCombos() {}

	/** One combination and the base forms ({@code "<group>.<form>"}) it may be worn over. */
	public record Combo(String name, Set<String> bases) {}

	/**
	 * forBase takes the first combination whose bases match, so order decides if two combinations
	 * ever share a base. The bases are disjoint now.
	 */
	public static final List<Combo> ALL = List.of(
			new Combo("rage", Set.of("supersaiyan.supersaiyan2")),
			new Combo("primalgod", Set.of("legendaryforms.ssjfullpower", "legendaryforms.ssjlegendary3")),
			new Combo("awakenedheir", Set.of("majuubstyle.awakened")),
			new Combo("stolendivinity", Set.of("pureforms.kid")));

	/** The stack-form group the combinations belong to. */
	private static final String ENHANCEMENT = "godkienhancement";

	/** The enhancement's own form that must be worn for a find. */
	private static final String CARRIER = "controlled";

	/** Prefix of the entity tag that records a find on the player. */
	static final String TAG = "dmzsparking.verborgen.";

	/** Every combination's tag. */
	public static final List<String> TAGS = ALL.stream().map(c -> TAG + c.name()).toList();

	/** The base-form mastery a find requires. */
	static final double MASTERY = 100.0D;

	/** The health fraction Rage's fall must go under. */
	static final float LOW = 0.2F;
	/** Ticks after the low point within which a kill or quest still counts for Rage. */
	static final long LOW_WINDOW = 6000L;

	/** Foes whose death completes Rage, and the one whose death completes the Kid Buu combinations. */
	static final Set<String> BLACK = Set.of(
			"saga_goku_black", "saga_goku_black_rose", "saga_zamasu", "saga_zamasu_fused", "saga_zamasu_mutated");
	static final Set<String> KID_BUU = Set.of("saga_kidbuu");

	/** The quests whose completion credits the combinations. */
	static final String KID_BUU_END = "buu_saga:34";
	static final String BLACK_END = "dmzsparking_s4_black:12";

	/** Game time each player was last seen under the low point. Memory only: a restart forgets it. */
	private static final Map<UUID, Long> LOW_AT = new ConcurrentHashMap<>();

	/** The combination an id names, or {@code null} if it names none of ours. */
	public static Combo of(String form) {
		if (form == null) return null;
		// Matching ignores case, and the canonical name is returned so tags and config lookups use
		// one spelling.
		for (Combo c : ALL) if (c.name().equalsIgnoreCase(form)) return c;
		return null;
	}

	/** Whether a stack form is one of the combinations. */
	public static boolean isCombo(String group, String form) {
		return ENHANCEMENT.equals(group) && of(form) != null;
	}

	/** Whether a combination may be worn over the given base form. */
	public static boolean fits(String combo, String baseGroup, String baseForm) {
		Combo c = of(combo);
		// The key joins group and form with a dot, e.g. supersaiyan and supersaiyan2 give
		// "supersaiyan.supersaiyan2". A null part never matches.
		return c != null && baseGroup != null && baseForm != null && c.bases().contains(baseGroup + "." + baseForm);
	}

	/** The combination this base form carries, or {@code null} if none fits it. */
	public static Combo forBase(String baseGroup, String baseForm) {
		for (Combo c : ALL) if (fits(c.name(), baseGroup, baseForm)) return c;
		return null;
	}

	/** The server switch for the hidden combinations. */
	public static boolean enabled() {
		return SparkingServerConfig.hiddenGodKiCombinations();
	}

	/** Whether the player carries the find's tag. */
	public static boolean found(Player p, String combo) {
		// The tag is built from the canonical name, so "Rage" and "rage" test the same tag.
		return p != null && of(combo) != null && p.m_19880_().contains(TAG + of(combo).name());
	}

	/** Whether a form list may show the combination: the player's own find for a real player,
	 *  otherwise any find recorded in the world. */
	public static boolean visible(StatsData data, String combo) {
		if (of(combo) == null || !enabled()) return false;
		Player p = data == null ? null : data.getPlayer();
		// A real player sees only their own finds. A fake player or stats without a player fall
		// back to the world record.
		return p != null && !(p instanceof FakePlayer) ? found(p, combo) : Finds.any(combo);
	}

	/** The forms a player is shown: unfound combinations removed, other groups untouched. */
	public static List<FormConfig.FormData> listed(StatsData data, String group, Collection<FormConfig.FormData> forms) {
		return listed(group, forms, combo -> visible(data, combo));
	}

	static List<FormConfig.FormData> listed(String group, Collection<FormConfig.FormData> forms, Predicate<String> visible) {
		List<FormConfig.FormData> out = new ArrayList<>(forms);
		// The input is copied, so the caller's collection is never changed. Null entries and forms
		// that are not combinations are always kept.
		if (ENHANCEMENT.equals(group)) out.removeIf(f -> f != null && of(f.getName()) != null && !visible.test(f.getName()));
		return out;
	}

	/** The stack form the cycle lands on next. DragonMineZ's own answer passes through; from
	 *  {@code controlled} a visible combination of the worn base follows; a combination is never
	 *  reached unless it is visible. */
	static String next(String current, String dmzNext, String baseCombo, Predicate<String> visible) {
		// A non-null answer that is not one of our combinations is DragonMineZ's own form and is
		// always returned unchanged.
		final boolean dmzOwn = dmzNext != null && of(dmzNext) == null;
		if (current == null || current.isEmpty()) {
			if (dmzOwn) return dmzNext;
			// Nothing worn yet: a combination is only entered if it is visible.
			return dmzNext != null && !visible.test(dmzNext) ? null : dmzNext;
		}
		// From the carrier, a combination DragonMineZ offers is replaced by the worn base's own
		// combination. next(controlled, primalgod, rage, all) gives rage, and it gives null when
		// that combination is not visible or the base carries none.
		if ("controlled".equalsIgnoreCase(current)) return dmzOwn ? dmzNext : (baseCombo != null && visible.test(baseCombo) ? baseCombo : null);
		// From a combination, the cycle never moves on to another combination; only a DragonMineZ
		// form or null follows.
		return dmzOwn ? dmzNext : null;
	}

	/** The next stack form for a player, applying {@link #next(String, String, String, Predicate)} to the
	 *  enhancement group only. */
	public static FormConfig.FormData next(StatsData data, FormConfig.FormData dmzNext) {
		com.dragonminez.common.stats.character.Character c = data == null ? null : data.getCharacter();
		if (c == null) return dmzNext;
		// The group worn wins over the selected one, so the selected group only decides while no
		// stack form is active.
		String group = c.hasActiveStackForm() ? c.getActiveStackFormGroup() : c.getSelectedStackFormGroup();
		if (!ENHANCEMENT.equals(group)) return dmzNext;

		Combo base = forBase(c.getActiveFormGroup(), c.getActiveForm());
		String name = next(c.hasActiveStackForm() ? c.getActiveStackForm() : "",
				dmzNext == null ? null : dmzNext.getName(),
				base == null ? null : base.name(),
				combo -> visible(data, combo));
		if (name == null) return null;
		// DragonMineZ's own answer passes through untouched.
		if (dmzNext != null && name.equalsIgnoreCase(dmzNext.getName())) return dmzNext;
		// A combination is only handed out to a player who owns the enhancement.
		return GodKiRules.owns(data) ? ConfigManager.getStackForm(ENHANCEMENT, name) : null;
	}

	// --------------------------------------------------------------------- finding

	/** The preconditions every find shares. */
	static boolean mayFind(boolean enabled, boolean learned, boolean owns, boolean fused, boolean already,
	                       boolean fits, boolean enhanced, double mastery) {
		// Infinity would pass the comparison and NaN is rejected anyway, so isFinite keeps both
		// out; exactly 100 is enough.
		return enabled && learned && owns && !fused && !already && fits && enhanced
				&& Double.isFinite(mastery) && mastery >= MASTERY;
	}

	/** The player's stats, or {@code null} while there is no created, loaded character. */
	private static StatsData usable(ServerPlayer p) {
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
		// Stats are withheld while a load is pending or before a character exists, so no find or
		// rumour reads half-loaded data.
		return d == null || d.getCharacter() == null || d.getStatus() == null
				|| !d.getStatus().isHasCreatedCharacter() || StorageManager.isLoadPending(p) ? null : d;
	}

	/** The combination this player may find right now, if any. */
	private static Combo candidate(ServerPlayer p, StatsData d) {
		com.dragonminez.common.stats.character.Character c = d.getCharacter();
		Combo r = forBase(c.getActiveFormGroup(), c.getActiveForm());
		if (r == null) return null;
		// Either the fused flag or a recorded partner counts as fused.
		boolean fused = d.getStatus().isFused() || d.getStatus().getFusionPartnerUUID() != null;
		boolean enhanced = ENHANCEMENT.equals(c.getActiveStackFormGroup()) && CARRIER.equals(c.getActiveStackForm());
		// fits is passed as true because forBase already matched the worn base.
		return mayFind(enabled(), GodKiRules.learned(d), GodKiRules.owns(d), fused,
				found(p, r.name()), true, enhanced,
				c.getFormMasteries().getMastery(c.getActiveFormGroup(), c.getActiveForm())) ? r : null;
	}

	/** Grants a find: tags the player, records it in the world and announces it. Nothing is granted
	 *  when the configuration no longer holds the combination. */
	private static void find(ServerPlayer p, StatsData d, Combo r) {
		// A second call for the same player and combination does nothing, so a death and a quest
		// in the same tick grant once.
		if (found(p, r.name())) return;
		// The configuration is checked before the tag is added, so no player is tagged for a form
		// that cannot be handed out.
		if (ConfigManager.getStackForm(ENHANCEMENT, r.name()) == null) {
			DMZSparking.LOGGER.info("[GodKi] {} met the condition of {}, which godkienhancement.json no longer holds - nothing granted.",
					p.m_36316_().getName(), r.name());
			return;
		}
		p.m_20049_(TAG + r.name());
		Finds.mark(p.m_20194_(), r.name());
		MirroredTags.send(p);
		Present.chapter(p, Component.m_237115_("formtrial.dmzsparking.kicker_breakthrough"),
				Component.m_237115_("race.dragonminez.stack.form." + ENHANCEMENT + "." + r.name()),
				Component.m_237115_("godki.dmzsparking.combo." + r.name() + ".earned"));
		MasterTrials.where(p, d, ENHANCEMENT);
		DMZSparking.LOGGER.info("[GodKi] {} found the hidden combination {}.",
				p.m_36316_().getName(), r.name());
	}

	/** Once a second, remembers when a Rage candidate is under the low point. */
	@SubscribeEvent
	public static void onTick(TickEvent.PlayerTickEvent e) {
		// Works on the END phase and on only one tick in twenty, so the low point is sampled once
		// a second rather than every tick.
		if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p) || p.f_19797_ % 20 != 13) return;
		StatsData d = usable(p);
		if (d == null) return;
		Combo r = candidate(p, d);
		if (r == null) return;
		// The stamp is overwritten every second the player stays low, so the window counts from
		// the last second seen under the low point. With 40 maximum health the player must be at 8
		// or below.
		if ("rage".equals(r.name()) && p.m_21223_() <= p.m_21233_() * LOW) LOW_AT.put(p.m_20148_(), p.m_284548_().m_46467_());
	}

	/** Whether the low point lies no later than now and at most {@link #LOW_WINDOW} ticks back. */
	static boolean rageWon(Long lowAt, long now) {
		// A stamp later than now is rejected. With the low point at 1000, a kill at 7000 still
		// counts and one at 7001 does not; at 20 ticks a second the window is five minutes.
		return lowAt != null && now >= lowAt && now - lowAt <= LOW_WINDOW;
	}

	/** Whether killing this foe completes this combination; Rage also needs the fall. */
	static boolean completes(String combo, String foe, boolean rage) {
		return switch (combo) {
			case "rage" -> BLACK.contains(foe) && rage;
			case "awakenedheir", "stolendivinity" -> KID_BUU.contains(foe);
			default -> false;
		};
	}

	/** Runs last, so a cancelled death counts for nothing. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onDeath(LivingDeathEvent e) {
		// At LOWEST priority the cancellation seen here is final. Client-side deaths are ignored.
		if (e.isCanceled() || e.getEntity().m_9236_().m_5776_()) return;
		if (!(e.getSource().m_7639_() instanceof ServerPlayer p)) return;
		// Only DragonMineZ's and this mod's own entities count.
		ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(e.getEntity().m_6095_());
		// Only the namespace is checked here; the path is what completes compares against the foe
		// sets.
		if (id == null || (!"dragonminez".equals(id.m_135827_()) && !"dmzsparking".equals(id.m_135827_()))) return;
		StatsData d = usable(p);
		Combo r = d == null ? null : candidate(p, d);
		// The Rage window is worked out for every candidate but only the rage branch reads it.
		if (r != null && completes(r.name(), id.m_135815_(), rageWon(LOW_AT.get(p.m_20148_()), p.m_284548_().m_46467_())))
			find(p, d, r);
	}

	/** A completed quest may complete the combination the player stands ready for. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onQuestCompleted(DMZEvent.QuestCompletedEvent e) {
		ServerPlayer p = e.getPlayer();
		// A quest event without a player or key, or from a fake player, never credits a find.
		if (e.isCanceled() || p == null || p instanceof FakePlayer || e.getQuestKey() == null) return;
		StatsData d = usable(p);
		Combo r = d == null ? null : candidate(p, d);
		if (r != null && completesQuest(r.name(), e.getQuestKey(), rageWon(LOW_AT.get(p.m_20148_()), p.m_284548_().m_46467_())))
			find(p, d, r);
	}

	/** Whether completing this quest completes this combination; Rage also needs the fall. */
	static boolean completesQuest(String combo, String quest, boolean rage) {
		return switch (combo) {
			case "rage" -> BLACK_END.equals(quest) && rage;
			case "awakenedheir", "stolendivinity" -> KID_BUU_END.equals(quest);
			default -> false;
		};
	}

	/** Primal God is found when Broly is calmed by a candidate who has learned Ultra Ego. */
	static void brolyCalmed(ServerPlayer p, StatsData d) {
		Combo r = candidate(p, d);
		// Any Ultra Ego level from 1 up qualifies; every other candidate precondition still
		// applies.
		if (r != null && "primalgod".equals(r.name()) && d.getSkills().getSkillLevel("ultraego") >= 1) find(p, d, r);
	}

	/** Carries the find tags over to the new player entity. */
	@SubscribeEvent
	public static void onClone(PlayerEvent.Clone e) {
		if (e.getEntity().m_9236_().m_5776_()) return;
		// Only this class's tags are copied; other tags on the original are left alone.
		for (String t : TAGS) if (e.getOriginal().m_19880_().contains(t)) e.getEntity().m_20049_(t);
	}

	/** The low point is forgotten at the end of the session. */
	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
		// The low point never outlives the session, so a fall before a relog does not count after
		// it.
		LOW_AT.remove(e.getEntity().m_20148_());
	}

	// ------------------------------------------------------------------- rumours

	/** The combination an NPC hints at in a talk: Whis on God Ki names the race's combination, Beerus on
	 *  Ultra Ego names Primal God to a Saiyan who has it. Never one already found. */
	static String rumour(String npc, String topic, String race, boolean learned, int ultraEgo,
	                     Predicate<String> found, boolean enabled) {
		if (!enabled || !learned || race == null) return null;
		String combo = null;
		if ("whis".equals(npc) && "godki".equals(topic)) {
			combo = switch (race) {
				case "saiyan" -> "rage";
				case "human" -> "awakenedheir";
				case "majin" -> "stolendivinity";
				default -> null;
			};
		} else if ("beerus".equals(npc) && "ultraego".equals(topic) && "saiyan".equals(race) && ultraEgo >= 1)
			combo = "primalgod";
		// A combination the player already found is never hinted.
		return combo == null || found.test(combo) ? null : combo;
	}

	public static String rumour(ServerPlayer p, String npc, String topic) {
		StatsData d = usable(p);
		if (d == null) return null;
		return rumour(npc, topic, d.getCharacter().getRaceName(), GodKiRules.learned(d),
				d.getSkills().getSkillLevel("ultraego"), combo -> found(p, combo), enabled());
	}

	// --------------------------------------------------------------------- memory of the finds

	/** Every combination found anywhere in this world, saved with the overworld. */
	public static final class Finds extends SavedData {
		static final String NAME = "dmzsparking_verborgene_formen";
		static final String KEY = "gefunden";
		/**
		 * Insertion order is kept so the saved list keeps the order of the finds.
		 */
		private final Set<String> found = new LinkedHashSet<>();

		static Finds load(CompoundTag t) {
			Finds f = new Finds();
			// Type 8 is NBT's string tag, so only string entries are read.
			ListTag l = t.m_128437_(KEY, 8);
			for (int i = 0; i < l.size(); i++) f.found.add(l.m_128778_(i));
			return f;
		}

		@Override
		public CompoundTag m_7176_(CompoundTag t) {
			ListTag l = new ListTag();
			found.forEach(s -> l.add(StringTag.m_129297_(s)));
			t.m_128365_(KEY, l);
			return t;
		}

		private static Finds of(MinecraftServer s) {
			// The record lives in the overworld's data storage and is created empty on first use.
			return s == null ? null : s.m_129783_().m_8895_().m_164861_(Finds::load, Finds::new, NAME);
		}

		static void mark(MinecraftServer s, String combo) {
			Finds f = of(s);
			// The data is marked for saving only when the name is new; a repeat find writes
			// nothing.
			if (f != null && f.found.add(combo)) f.m_77762_();
		}

		/** Only answered on the server thread; elsewhere nothing counts as found. */
		static boolean any(String combo) {
			MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
			Finds f = s != null && s.m_18695_() ? of(s) : null;
			return f != null && f.found.contains(combo);
		}
	}

	// --------------------------------------------------------------------- self-check

	/** Checks the rules of this class, the shipped godkienhancement.json and the installer; returns a
	 *  description of every problem found. */
	public static List<String> check() {
		List<String> wrong = new ArrayList<>();

		if (!fits("rage", "supersaiyan", "supersaiyan2") || fits("rage", "supersaiyan", "supersaiyan") ||
				fits("rage", "supersaiyan", "supersaiyan3") || !fits("primalgod", "legendaryforms", "ssjfullpower") ||
				!fits("primalgod", "legendaryforms", "ssjlegendary3") || fits("primalgod", "legendaryforms", "ssjlegendary4") ||
				fits("primalgod", "legendaryforms", "ikari") || !fits("awakenedheir", "majuubstyle", "awakened") ||
				!fits("stolendivinity", "pureforms", "kid") || fits("stolendivinity", "pureforms", "super") ||
				fits(CARRIER, "supersaiyan", "supersaiyan2") || fits("rage", null, null))
			wrong.add("a combination is worn on a base not its own");
		for (Combo c : ALL) {
			if (c.name().startsWith("divine") || DivineRemoval.STACKS.contains(c.name()) ||
					CARRIER.equals(c.name()))
				wrong.add("combination " + c.name() + " carries a removed or the enhancement's own name");
			// Every base must be one the enhancement can be worn on.
			for (String b : c.bases()) {
				// Each base holds exactly one dot; a base without one would make g[1] throw here.
				String[] g = b.split("\\.");
				if (!GodKiRules.eligible(g[0], g[1]))
					wrong.add("the enhancement cannot be worn on " + b + ", so " + c.name() + " is unreachable");
			}
		}

		// Each precondition of a find, broken one at a time.
		if (!mayFind(true, true, true, false, false, true, true, MASTERY) ||
				mayFind(false, true, true, false, false, true, true, MASTERY) ||
				mayFind(true, false, true, false, false, true, true, MASTERY) ||
				mayFind(true, true, false, false, false, true, true, MASTERY) ||
				mayFind(true, true, true, true, false, true, true, MASTERY) ||
				mayFind(true, true, true, false, true, true, true, MASTERY) ||
				mayFind(true, true, true, false, false, false, true, MASTERY) ||
				mayFind(true, true, true, false, false, true, false, MASTERY) ||
				mayFind(true, true, true, false, false, true, true, MASTERY - 0.01D) ||
				mayFind(true, true, true, false, false, true, true, Double.NaN))
			wrong.add("a find ignores the switch, God Ki, the enhancement worn, fusion, an earlier find or the base mastery");

		if (!completes("rage", "saga_goku_black", true) ||
				completes("rage", "saga_goku_black", false) ||
				completes("rage", "saga_kidbuu", true) ||
				!completes("stolendivinity", "saga_kidbuu", false) ||
				!completes("awakenedheir", "saga_kidbuu", false) ||
				completes("stolendivinity", "saga_zamasu", false) ||
				completes("primalgod", "saga_kidbuu", true))
			wrong.add("the wrong foe completes a combination, or Rage without the fall under a fifth");
		if (!completesQuest("rage", BLACK_END, true) ||
				completesQuest("rage", BLACK_END, false) ||
				!completesQuest("awakenedheir", KID_BUU_END, false) ||
				!completesQuest("stolendivinity", KID_BUU_END, true) ||
				completesQuest("stolendivinity", "buu_saga:35", false) ||
				completesQuest("awakenedheir", "cell_saga:34", false) ||
				completesQuest("primalgod", KID_BUU_END, true) ||
				completesQuest("rage", KID_BUU_END, true))
			wrong.add("a completed quest credits the wrong combination, or Kid Buu's and Black's own quests do not credit theirs");
		// Both ends of the window: too late, and before the low point.
		if (!rageWon(1_000L, 1_000L + LOW_WINDOW) ||
				rageWon(1_000L, 1_000L + LOW_WINDOW + 1L) ||
				rageWon(null, 5L) ||
				rageWon(1_000L, 999L))
			wrong.add("Rage's fall is kept beyond its window, or before it happened");

		Predicate<String> all = c -> true;
		Predicate<String> none = c -> false;

		if (!"rage".equals(next(CARRIER, "rage", "rage", all)) ||
				next(CARRIER, "rage", "rage", none) != null ||
				!"rage".equals(next(CARRIER, "primalgod", "rage", all)) ||
				next(CARRIER, "rage", null, all) != null ||
				next("rage", "primalgod", "rage", all) != null ||
				!"mine".equals(next(CARRIER, "mine", "rage", none)) ||
				!CARRIER.equals(next("", CARRIER, "rage", none)) || next("", "rage", "rage", none) != null ||
				!"rage".equals(next(null, "rage", "rage", all)) || next(CARRIER, null, null, all) != null)
			wrong.add("charging again from the enhancement does not give exactly the base's found combination");

		if (rumour("whis", "godki", "saiyan", true, 0, none, true) == null ||
				rumour("whis", "godki", "saiyan", false, 0, none, true) != null ||
				rumour("whis", "godki", "saiyan", true, 0, all, true) != null ||
				rumour("whis", "godki", "saiyan", true, 0, none, false) != null ||
				!"primalgod".equals(rumour("beerus", "ultraego", "saiyan", true, 1, none, true)) ||
				rumour("beerus", "ultraego", "saiyan", true, 0, none, true) != null ||
				rumour("whis", "food", "saiyan", true, 0, none, true) != null ||
				!"awakenedheir".equals(rumour("whis", "godki", "human", true, 0, none, true)) ||
				!"stolendivinity".equals(rumour("whis", "godki", "majin", true, 0, none, true)) ||
				rumour("whis", "godki", "namekian", true, 0, none, true) != null)
			wrong.add("a rumour comes without God Ki, after the find, with the switch off, to the wrong race or in the wrong talk");

		FormConfig.FormData a = new FormConfig.FormData(); a.setName(CARRIER);
		FormConfig.FormData b = new FormConfig.FormData(); b.setName("rage");
		if (listed(ENHANCEMENT, List.of(a, b), none).size() != 1 ||
				listed(ENHANCEMENT, List.of(a, b), all).size() != 2 ||
				listed("kaioken", List.of(a, b), none).size() != 2)
			wrong.add("an unfound combination is listed, or another group is filtered");

		// The shipped combinations: ours, within the enhancement's stat budget, unlocked at level 1,
		// each with an aura colour of its own.
		try {
			JsonObject g = FormBundle.json(
					GodKiCombos.class.getClassLoader(), "forms/" + ENHANCEMENT + ".json").getAsJsonObject("forms");
			Set<String> owned = FormBundle.ownForms(GodKiCombos.class.getClassLoader());
			Set<String> hues = new HashSet<>();
			for (Combo c : ALL) {
				JsonObject f = g.getAsJsonObject(c.name());
				if (f == null || !owned.contains(ENHANCEMENT + "." + c.name())) {
					wrong.add(c.name() + " is not shipped or not ours, so an existing " + ENHANCEMENT
							+ ".json never receives it");
					continue;
				}
				// The four multipliers together may exceed 1 each by exactly 0.24, e.g. 1.06 four
				// times gives 4.24 - 4 = 0.24, within 1e-6.
				double boost = f.get("strMultiplier").getAsDouble() + f.get("skpMultiplier").getAsDouble()
						+ f.get("pwrMultiplier").getAsDouble() + f.get("speedMultiplier").getAsDouble() - 4.0D;
				if (Math.abs(boost - 0.24D) > 1.0e-6D || f.get("maxStatsMultiplier").getAsDouble() > 1.25D ||
						f.get("unlockOnSkillLevel").getAsInt() != 1)
					wrong.add(c.name() + " leaves the enhancement's budget or unlock level");
				// add returns false on a repeat colour, so two combinations cannot share one.
				// #71CFFF is also refused for every combination.
				if (!hues.add(f.get("auraColor").getAsString()) || "#71CFFF".equalsIgnoreCase(f.get("auraColor").getAsString()))
					wrong.add(c.name() + " shares its aura colour");
			}
		} catch (Exception ex) {
			wrong.add("godkienhancement.json unreadable in the jar: " + ex);
		}

		installCheck(wrong);
		return wrong;
	}

	/** Runs the installer against an existing godkienhancement.json with edited values and missing
	 *  combinations in a temporary directory: edited values must survive, missing combinations must be
	 *  added, and a second pass must change nothing. */
	private static void installCheck(List<String> wrong) {
		ClassLoader cl = GodKiCombos.class.getClassLoader();
		Path tmp = null;
		try {
			tmp = Files.createTempDirectory("dmzsparking-godki");
			Path file = tmp.resolve("forms/" + ENHANCEMENT + ".json");
			Files.createDirectories(file.getParent());

			// An existing install: the operator's values in it and three combinations absent.
			JsonObject root = FormBundle.json(cl, "forms/" + ENHANCEMENT + ".json");
			JsonObject forms = root.getAsJsonObject("forms");
			// These edits stand in for an operator's changes, and the three removals for
			// combinations an older file lacks.
			forms.getAsJsonObject("controlled").addProperty("strMultiplier", 1.5D);
			forms.getAsJsonObject("rage").addProperty("hairColor", "#123456");
			forms.remove("primalgod");
			forms.remove("awakenedheir");
			forms.remove("stolendivinity");
			Files.writeString(file, root.toString());

			FormSetup.run(tmp, cl, true, Set.<String>of(), "sparking");

			JsonObject after = JsonParser.parseString(
					Files.readString(file)).getAsJsonObject().getAsJsonObject("forms");
			if (after.getAsJsonObject("controlled").get("strMultiplier").getAsDouble() != 1.5D ||
					!"#123456".equals(after.getAsJsonObject("rage").get("hairColor").getAsString()))
				wrong.add("the installer changed an operator's value in godkienhancement.json");
			for (Combo c : ALL) if (!after.has(c.name()))
				wrong.add("the installer did not add the missing " + c.name() + " to an existing " + ENHANCEMENT + ".json");

			// A converged file must not be rewritten.
			byte[] once = Files.readAllBytes(file);
			FormSetup.run(tmp, cl, true, Set.<String>of(), "sparking");
			if (!Arrays.equals(once, Files.readAllBytes(file)))
				wrong.add("a second install pass rewrote " + ENHANCEMENT + ".json");
		} catch (Exception ex) {
			wrong.add("install check failed: " + ex);
		} finally {
			if (tmp != null) try (Stream<Path> s = Files.walk(tmp)) {
				// Reverse order deletes files before the directories that hold them, since a walk
				// yields parents first.
				s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			} catch (IOException ignored) {}
		}
	}
}
