package com.nornelio.dmzsparking.story;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

/** The Frieza saga's scenes on Namek: the villain meetings, the Body Change and the frog, and the
 *  departure to the medical machine. */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class FriezaScenes {
	static final ResourceLocation NAMEK = new ResourceLocation("dragonminez", "namek");
	static final ResourceLocation AJISSA = new ResourceLocation("dragonminez", "ajissa_plains");
	/** Per owner: where the swapped bodies were placed, by role. */
	private static final Map<UUID, Map<String, Vec3>> FORCE_SPOTS = new ConcurrentHashMap<>();

	/** Ginyu's Body Change: the beam, then Ginyu in Goku's body and Goku in Ginyu's. */
	private static void bodyChange(ServerLevel level, ServerPlayer me, Vec3 forcePos, String moved, long now) {
		UUID uid = me.m_20148_();
		String player = uid + ":frieza.swap";
		String ginyu = forceKey(uid, "ginyu");
		Entity ki = ClassicScenes.figure(level, key(uid, "goku", false));
		// Without Goku's figure, the fallback spot is 3 blocks from forcePos against the direction
		// returned by leaveTowards.
		Vec3 spot = ki != null ? ki.m_20182_() : forcePos.m_82549_(leaveTowards(me.m_20182_(), forcePos, forcePos)
				.m_82490_(-3.0));
		Entity ging = ClassicScenes.spawnFigure(level, "dragonminez:saga_ginyu", forcePos, spot, -1, ginyu, false);
		if (ging != null) {
			ClassicScenes.face(ging, spot);
			SceneFx.anger(level, ging, 70, 0xB45CFF);
		}
		ClassicScenes.lines(moved, level, forcePos, me, now, 70,
				ClassicScenes.line("frieza.bodychange.1", "Ginyu", "Body... CHANGE!"),
				ClassicScenes.line("frieza.bodychange.2", null, "A beam of light joins Ginyu and Goku. When it fades, Goku's body laughs - and Ginyu's body lies in the grass."),
				ClassicScenes.line("frieza.bodychange.3", "Goku", "(from Ginyu's body) Wh-what... this isn't me! He has my body!"),
				ClassicScenes.line("frieza.bodychange.4", "Ginyu", "(in Goku's body) Magnificent! Such power... Now, who wants to go first?"));
		// The beams fly both ways 20 ticks in. At 70 ticks both figures are replaced by their
		// swapped bodies, and the places used are recorded for the owner.
		ClassicScenes.beat(player, now + 20L, () -> {
			blast(level, forcePos.m_82520_(0, 1.4, 0), spot.m_82520_(0, 1.4, 0));
			blast(level, spot.m_82520_(0, 1.4, 0), forcePos.m_82520_(0, 1.4, 0));
		});
		ClassicScenes.beat(player, now + 70L, () -> {
			SceneFx.changeAt(level, forcePos);
			SceneFx.changeAt(level, spot);
			ClassicScenes.removeFigure(level, key(uid, "goku", false), false);
			ClassicScenes.removeFigure(level, ginyu, false);
			ClassicScenes.spawnFigure(level, "dragonminez:saga_ginyu_goku", spot, me.m_20182_(), -1, forceKey(uid, "ginyu_goku"), false);
			ClassicScenes.spawnFigure(level, "dragonminez:saga_ginyu", forcePos, spot, -1, forceKey(uid, "goku_ginyu"), true);
			// The per-owner map is created on the first swap, and its two entries are overwritten
			// on later swaps. Only the outer map is concurrent.
			java.util.Map<String, Vec3> spots = FORCE_SPOTS.computeIfAbsent(uid, x -> new java.util.HashMap<>());
			spots.put("ginyu_goku", spot);
			spots.put("goku_ginyu", forcePos);
		});
	}

	/** The swap's ending: Ginyu into the frog, Goku back into himself and the squad off. */
	private static void frog(ServerLevel level, ServerPlayer me, Vec3 forcePos, String moved, long now) {
		UUID uid = me.m_20148_();
		String player = uid + ":frieza.swap";
		String ginyu = forceKey(uid, "ginyu");
		String frog = uid + ":frieza.frog";
		Entity ki = ClassicScenes.figure(level, key(uid, "goku_ginyu", true));
		Entity ve = ClassicScenes.figure(level, key(uid, "vegeta", false));
		Vec3 bodyPos = ki != null ? ki.m_20182_() : forcePos.m_82520_(1.5, 0, 0);
		Vec3 velPos = ve != null ? ve.m_20182_() : me.m_20182_();
		ClassicScenes.spawnFigure(level, "dragonminez:saga_ginyu_goku", forcePos, me.m_20182_(), -1, forceKey(uid, "ginyu_goku"), true);
		long t = ClassicScenes.lines(moved, level, forcePos, me, now, 70,
				ClassicScenes.line("frieza.frog.1", "Ginyu", "Then your body will do, Vegeta! Body... CHANGE!"),
				ClassicScenes.line("frieza.frog.2", null, "Goku throws himself into the beam - and then a frog, caught in his hand. The light fades."),
				ClassicScenes.line("frieza.frog.3", null, "Goku lies in his own body again, battered. Where Ginyu stood, a frog croaks with Ginyu's voice."),
				ClassicScenes.line("frieza.frog.4", "Goku", "Ugh... my body's in bad shape. I need to rest before Frieza comes."),
				ClassicScenes.line("frieza.force.after.1", "Vegeta", "Frieza's ship has a medical machine. Kakarot goes in - and you guard it. I need him alive. For now."));
		// Beats run at 20, 70 and 140 ticks: the beam at Vegeta, the swap back, then Ginyu's body
		// turning into the frog.
		ClassicScenes.beat(player, now + 20L, () -> blast(level, forcePos.m_82520_(0, 1.4, 0), velPos.m_82520_(0, 1.4, 0)));
		ClassicScenes.beat(player, now + 70L, () -> {
			SceneFx.changeAt(level, forcePos);
			SceneFx.changeAt(level, bodyPos);
			ClassicScenes.removeFigure(level, forceKey(uid, "ginyu_goku"), false);
			ClassicScenes.removeFigure(level, key(uid, "goku_ginyu", true), false);
			ClassicScenes.spawnFigure(level, "dragonminez:saga_goku_mid_base", forcePos, me.m_20182_(), -1, key(uid, "goku", true), true);
			ClassicScenes.spawnFigure(level, "dragonminez:saga_ginyu", bodyPos, forcePos, -1, ginyu, false);
		});
		ClassicScenes.beat(player, now + 140L, () -> {
			blast(level, bodyPos.m_82520_(0, 1.4, 0), bodyPos.m_82520_(1.0, 0.2, 0));
			SceneFx.changeAt(level, bodyPos);
			ClassicScenes.removeFigure(level, ginyu, false);
			// This key matches the frog key that departure sends off at the end.
			ClassicScenes.spawnFigure(level, "dragonminez:namek_frog_ginyu", bodyPos, forcePos, -1, frog, false);
		});
		departure(level, me, forcePos, player, moved, t);
	}

	/** Off to the medical machine: Vegeta carries Goku towards the ship, Krillin and Gohan leave the other way. */
	private static void departure(ServerLevel level, ServerPlayer me, Vec3 forcePos, String player, String moved, long t) {
		UUID uid = me.m_20148_();
		StoryTracker.Target ship = Guidance.known("frieza_ship");
		// the ship hint only counts while it points into Namek
		Vec3 object = ship != null && NAMEK.equals(ship.dimension()) ? ship.pos() : null;
		Vec3 leave = leaveTowards(forcePos, object, me.m_20182_());
		SaiyanScenes.tor3(level, me, "11 departure to the medical machine",
				object == null ? null : BlockPos.m_274446_(object),
				object == null ? "ship unknown to DragonMineZ: away from the player"
						: "towards DragonMineZ' frieza_ship hint",
				true, object == null ? 0.0 : me.m_20182_().m_82554_(object));
		long last = ClassicScenes.lines(moved, level, forcePos, me, t, 70,
				ClassicScenes.line("frieza.rescue.1b", null, "Vegeta hauls Goku over his shoulder. Krillin and Gohan take off to fetch the Dragon Balls."),
				ClassicScenes.line("frieza.rescue.2b", null, "Vegeta flies off with Goku towards Frieza's ship - follow him to the medical machine."));
		// sideways to the leaving direction
		Vec3 side = new Vec3(-leave.f_82481_, 0, leave.f_82479_);
		String vegeta = key(uid, "vegeta", false);
		String goku = key(uid, "goku", true);
		ClassicScenes.beat(player, t, () -> {
			Entity ki = ClassicScenes.figure(level, goku);
			Vec3 carry = (ki != null ? ki.m_20182_() : forcePos).m_82549_(side.m_82490_(1.2));
			// Goku is mounted only after Vegeta has walked up to him, and only if both figures
			// still exist. After that, Vegeta leaves along the leaving direction.
			ClassicScenes.walk(level, vegeta, carry, true, () -> {
				Entity v = ClassicScenes.figure(level, vegeta);
				Entity k = ClassicScenes.figure(level, goku);
				if (v != null && k != null) k.m_7998_(v, true);
				end(level, vegeta, "frieza_saga:11", "vegeta", leave);
			});
			end(level, key(uid, "krillin", false), "frieza_saga:11", "krillin", side.m_82490_(-1));
			end(level, key(uid, "gohan", false), "frieza_saga:11", "gohan", side.m_82490_(-1));
		});
		// The frog and Jeice leave 60 ticks after the last departure line.
		ClassicScenes.beat(player, last + 60L, () -> {
			end(level, uid + ":frieza.frog", "frieza_saga:11", "frog", leave);
			end(level, jeiceBack(uid), "frieza_saga:10", "jeice", leave);
		});
	}

	/** A point ten blocks ahead of where the player looks. */
	private static Vec3 ahead(ServerPlayer me) {
		// Pitch is fixed at 0, so the point stays level with the player whatever his vertical
		// look.
		return me.m_20182_().m_82549_(Vec3.m_82498_(0.0F, me.m_146908_()).m_82490_(10.0));
	}

	private static boolean plains(ServerLevel level, ServerPlayer who) {
		return level.m_204166_(who.m_20183_()).m_203373_(AJISSA);
	}

	private static boolean accepted(ServerPlayer who, String questKey) {
		// A player without stats data never counts as having accepted the quest.
		StatsData data = (StatsData) StatsProvider.get(StatsCapability.INSTANCE, who).orElse(null);
		return data != null && data.getPlayerQuestData().isQuestAccepted(questKey);
	}

	/** The friezaTold bit each meeting sets once it has played. */
	static int metBit(String q) {
		// Meetings use bits 25 to 29 of friezaTold, and quest 7 uses bit 24. A result of 0 means
		// the quest has no meeting.
		return switch (number(q)) {
			case 2 -> 1 << 25;
			case 4 -> 1 << 26;
			case 5 -> 1 << 27;
			case 6 -> 1 << 28;
			case 12 -> 1 << 29;
			default -> 0;
		};
	}

	/** The villain figure waiting for the player at the quest's meeting. */
	static String meets(String questKey) {
		return switch (number(questKey)) {
			case 2 -> "dragonminez:saga_cui";
			case 4 -> "dragonminez:saga_dodoria";
			case 5 -> "dragonminez:saga_zarbon";
			case 6 -> "dragonminez:saga_vegeta_namek";
			case 12 -> "dragonminez:saga_frieza_first";
			default -> null;
		};
	}

	/** Who the player is guided to, by name. */
	static String comer(String questKey) {
		return switch (number(questKey)) {
			case 2 -> "Cui";
			case 4 -> "Dodoria";
			case 5 -> "Zarbon";
			case 6 -> "Vegeta";
			case 12 -> "Frieza";
			default -> "Somebody";
		};
	}

	/** The allies standing at the meeting. */
	static List<String> meetWith(String questKey) {
		return switch (number(questKey)) {
			case 2, 4, 5 -> List.of("vegeta");
			case 12 -> List.of("krillin", "vegeta", "gohan");
			default -> List.of();
		};
	}

	/** The bit a quest's scene waits on: quest 7 has its own, the meetings their met bit. */
	static int waitBit(String questKey) {
		return "frieza_saga:7".equals(questKey)
				? 1 << 24
				: metBit(questKey);
	}

	static boolean waits(int told, String questKey, boolean showingThis) {
		int bit = waitBit(questKey);
		// A quest without a bit never waits. Otherwise it waits until its bit is set, or while its
		// own scene is showing.
		return bit != 0 && ((told & bit) == 0 || showingThis);
	}

	/** A meeting is due while its quest is not yet accepted and it has not played. */
	static boolean meetingDue(int told, String questKey, boolean accepted, boolean ready) {
		// Both meetingDue and villainStands depend on the met bit. One is true before the meeting
		// plays and the other after, and neither holds once the quest is accepted.
		return metBit(questKey) != 0 && !accepted && (told & metBit(questKey)) == 0 && ready;
	}

	/** After the meeting has played, the villain keeps standing until the quest is accepted. */
	static boolean villainStands(int told, String questKey, boolean accepted) {
		return metBit(questKey) != 0 && !accepted && (told & metBit(questKey)) != 0;
	}

	/** Where the allies stand around the villain: a lone Vegeta off to the side, a group in a row. */
	static Map<String, Vec3> meetSpots(String questKey, Vec3 villain, Vec3 from) {
		Map<String, Vec3> out = new HashMap<>();
		List<String> with = meetWith(questKey);
		if (with.equals(List.of("vegeta"))) {
			Vec3 dir = leaveTowards(villain, null, from);
			Vec3 side = new Vec3(-dir.f_82481_, 0.0, dir.f_82479_);
			// A lone Vegeta stands 5 blocks along the direction and 7 blocks to the side of the
			// villain.
			out.put("vegeta", villain.m_82549_(dir.m_82490_(5.0)).m_82549_(side.m_82490_(7.0)));
		} else if (!with.isEmpty()) {
			List<Vec3> row = SaiyanScenes.allySpots(villain, from, 13.0, 5);
			// Krillin, Vegeta and Gohan take slots 1, 3 and 0 of the five-slot row. The bound on
			// place.length stops any extra ally from reading past the table.
			int[] place = {1, 3, 0};
			for (int i = 0; i < with.size() && i < place.length; i++) {
				out.put(with.get(i), row.get(place[i]));
			}
		}
		return out;
	}

	record Meet(Vec3 villain, Vec3 from) {}

	/** Per owner: where the standing villain was placed. */
	private static final Map<UUID, Meet> MEETS = new ConcurrentHashMap<>();

	static String meetKey(UUID owner) {
		return owner + ":frieza.meet";
	}

	/** The shared place the player's current scene would use, or null when there is none nearby. */
	static String heldPlace(ServerLevel level, ServerPlayer player, String quest) {
		int n = number(quest);
		// Quests 7 to 11 all share the single "frieza.force" place, while each meeting quest gets
		// its own place named by its number. The place is claimed only within 96 blocks of the
		// scene spot.
		boolean force = n >= 7 && n <= 11;
		Vec3[] ground = force ? forceGround(level, player)
				: metBit(quest) != 0 && !accepted(player, quest) ? meetGround(level, player, quest) : null;
		return ground != null && player.m_20182_().m_82554_(ground[1]) <= 96.0
				? ScenePlaces.place(force ? "frieza.force" : "frieza.meet." + n, level.m_46472_(),
				BlockPos.m_274446_(ground[1])) : null;
	}

	/** Takes the scene's place for the player; if another player's scene holds it, clears this player's figures and waits. */
	private static boolean placeFree(ServerPlayer player, ServerLevel level, String quest) {
		String place = heldPlace(level, player, quest);
		UUID o = player.m_20148_();
		// With no scene nearby, the player holds no place, so every place he took before is
		// released.
		if (place == null) {
			ScenePlaces.releaseAll(o);
			return true;
		}
		if (ScenePlaces.take(place, o, quest, level.m_46467_())) {
			return true;
		}
		// When another player's scene holds the place, this player's own figures are removed so
		// the two scenes never stand in the same spot.
		if (FORCE_SPOTS.remove(o) != null) {
			removeForce(player.m_20194_(), o, true);
		}
		if (MEETS.remove(o) != null) {
			removeMeeting(player.m_20194_(), o);
		}
		// The chat message and the log line come only when tellWaiting returns true. A failed take
		// without that gives no feedback.
		if (ScenePlaces.tellWaiting(place, o)) {
			player.m_5661_(Component.m_237113_("Someone else's scene is playing here right now. It's yours once theirs is over - come back in a moment.")
					.m_130940_(ChatFormatting.GRAY), false);
			DMZSparking.LOGGER.info("[Story] Frieza {} for {}: the place {} is held by another player's scene - he waits.",
					quest, player.m_36316_().getName(), place);
		}
		return false;
	}

	static boolean placeHeld(ServerPlayer player, String quest) {
		String place = heldPlace(player.m_284548_(), player, quest);
		// This only checks whether another player holds the place, without taking it.
		return place != null && ScenePlaces.heldByOther(place, player.m_20148_(), player.m_9236_().m_46467_());
	}

	/** Guides the player to the meeting, plays it when due, and keeps the villain and his company standing afterwards. */
	private static void meetings(ServerPlayer player, ServerLevel level, String quest) {
		UUID o = player.m_20148_();
		String villain = meets(quest);
		if (villain == null) {
			if (MEETS.remove(o) != null) {
				ClassicScenes.removeFigure(level, meetKey(o), false);
			}
			return;
		}
		boolean accepted = accepted(player, quest);
		boolean showing = ClassicScenes.showing(show(player));
		int told = ClassicScenes.phase(player, "friezaTold");
		Vec3[] ground = accepted ? null : meetGround(level, player, quest);
		// When there is no meeting ground, for example after the quest is accepted, the player
		// counts as being there.
		boolean there = ground == null || player.m_20182_().m_82554_(ground[1]) <= 40.0;
		if (ground != null && !there && (told & metBit(quest)) == 0) {
			StoryTracker.aimPlace(player,
					new StoryTracker.Target(NAMEK, ground[1],
							Component.m_237113_("frieza_saga:2".equals(quest) ? "The ruined village" : "The Ajissa village"),
							Component.m_237113_(comer(quest)), 0.0));
		}
		// A meeting starts only when no scene is showing, the player is within 40 blocks of the
		// ground, is on the ground and is standing in the Ajissa plains.
		if (meetingDue(told, quest, accepted, !showing && there && player.m_20096_() && plains(level, player))) {
			meeting(player, level, quest);
			return;
		}
		// While a scene is showing, the standing villain and allies are left exactly as they are.
		if (showing) {
			return;
		}
		if (!villainStands(told, quest, accepted)) {
			ClassicScenes.removeFigure(level, meetKey(o), false);
			return;
		}
		Meet m = MEETS.get(o);
		// The standing meeting is rebuilt when none is stored or the player is more than 96 blocks
		// away. Old figures are removed first, and the rebuild waits until the player is on the
		// ground in the plains.
		if (m == null || m.villain().m_82554_(player.m_20182_()) > 96.0) {
			removeMeeting(player.m_20194_(), o);
			if (!player.m_20096_() || !plains(level, player)) {
				return;
			}
			Vec3[] fixed = meetGround(level, player, quest);
			Vec3 spot = fixed != null ? fixed[1]
					: SaiyanScenes.allySpots(player.m_20182_(), ahead(player), 12.0, 1).get(0);
			m = new Meet(spot, fixed != null ? fixed[0] : player.m_20182_());
			MEETS.put(o, m);
			SaiyanScenes.tor3(level, player, quest + " meeting again", BlockPos.m_274446_(spot),
					"no meeting near the player (restart, away, never met in this session)", true, 12.0);
		}
		Entity v = ClassicScenes.spawnFigure(level, villain, m.villain(), m.from(), -1, meetKey(o), false);
		// The name plate shows only within 64 blocks of the villain.
		if (v != null && player.m_20270_(v) <= 64.0) {
			Encounters.plate(player, v, quest);
		}
		for (Map.Entry<String, Vec3> a : meetSpots(quest, m.villain(), m.from()).entrySet()) {
			ClassicScenes.spawnFigure(level, TYPE.get(a.getKey()), a.getValue(), m.villain(),
					look(TYPE.get(a.getKey())), key(o, a.getKey(), false), false);
		}
	}

	/** Removes the owner's meeting villain and allies from Namek. */
	private static void removeMeeting(MinecraftServer server, UUID owner) {
		// If Namek is not loaded, nothing is removed. All three allies are cleared whichever quest
		// placed them.
		ServerLevel namek = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, NAMEK));
		if (namek == null) {
			return;
		}
		ClassicScenes.removeFigure(namek, meetKey(owner), false);
		for (String ally : List.of("krillin", "vegeta", "gohan")) {
			ClassicScenes.removeFigure(namek, key(owner, ally, false), false);
		}
	}
}
