package com.nornelio.dmzsparking.fighter;

import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.ITTeleportHelper;
import com.dragonminez.server.events.players.combat.DashHandler;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.client.menu.frame.TransmissionPage;
import com.nornelio.dmzsparking.companion.CompanionRecord;
import com.nornelio.dmzsparking.companion.CompanionRules;
import com.nornelio.dmzsparking.companion.Companions;
import com.nornelio.dmzsparking.galaxy.NamekFate;
import com.nornelio.dmzsparking.living.FighterPeople;
import com.nornelio.dmzsparking.living.KiMemory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Instant transmission to a known fighter. The client asks for the list of targets or for a
 * jump; the server answers with the targets, or performs the jump with DragonMineZ' teleport
 * helpers (effects, cooldown, ki cost). The jump works from skill level 5 inside the own world
 * and from level 10 into other worlds.
 *
 * The landing is looked for on the ground near the target: a recorded Y is never used as a
 * landing height as it is, and a jump without a safe spot is refused.
 */
public final class FighterTransmission {
	static final int ASK = 76;
	static final int TARGETS = 77;
	
	/** The skill level the jump needs, the level for other worlds, and the most targets sent. */
	static final int LEVEL = 5;
	static final int ANY_WORLD = 10;
	static final int MOST = 64;
	private static final int TEXT = 96;
	private static final long ASK_EVERY_MS = 500L;
	
	private static volatile SimpleChannel channel;
	/** When each player last asked for the list; the list is sent at most every {@link #ASK_EVERY_MS}. */
	private static final Map<UUID, Long> ASKED = new ConcurrentHashMap<>();
	
	private FighterTransmission() {}
	
	// ---------------------------------------------------------------- records
	
	/**
	 * The question: the target list ({@code travel} false), or a jump to the fighter with
	 * {@code key}. Strings are clipped on both sides to bounded reads.
	 */
	public record Ask(boolean travel, String key) {
		Ask(FriendlyByteBuf b) { this(b.readBoolean(), b.m_130136_(TEXT)); }
		void encode(FriendlyByteBuf b) {
			b.writeBoolean(travel);
			// Writes are clipped to the same 96 the reader allows, so a long name cannot exceed
			// the read limit.
			b.m_130072_(clip(key), TEXT);
		}
		void handle(Supplier<NetworkEvent.Context> supplier) {
			NetworkEvent.Context context = supplier.get();
			ServerPlayer player = context.getSender();
			// The sender is taken on the network thread; the answer runs on the main thread.
			context.enqueueWork(() -> answer(player, this));
			context.setPacketHandled(true);
		}
	}
	
	/**
	 * A target as the player sees it: the fighter's key, name and world, whether a jump there
	 * could land, and its ki cost.
	 */
	public record Target(String key, String name, String dimension, boolean reachable, int kiCost) {
		Target(FriendlyByteBuf b) {
			this(b.m_130136_(TEXT), b.m_130136_(TEXT), b.m_130136_(TEXT), b.readBoolean(), b.m_130242_());
		}
		void encode(FriendlyByteBuf b) {
			b.m_130072_(clip(key), TEXT);
			b.m_130072_(clip(name), TEXT);
			b.m_130072_(clip(dimension), TEXT);
			b.writeBoolean(reachable);
			// A negative cost is sent as 0.
			b.m_130130_(Math.max(0, kiCost));
		}
	}
	
	/** The answer: the player's targets, capped at {@link #MOST} rows on both sides. */
	public record Targets(List<Target> rows) {
		Targets(FriendlyByteBuf b) { this(read(b)); }
		private static List<Target> read(FriendlyByteBuf b) {
			// The count is capped before allocating, so a large count cannot size the list past
			// 64.
			int n = Math.min(MOST, b.m_130242_());
			List<Target> out = new ArrayList<>(n);
			for(int i = 0; i < n; i++) out.add(new Target(b));
			return List.copyOf(out);
		}
		void encode(FriendlyByteBuf b) {
			// The count and the written rows use the same cap, so the reader gets as many rows as
			// announced.
			b.m_130130_(Math.min(MOST, rows.size()));
			rows.stream().limit(MOST).forEach(t -> t.encode(b));
		}
		void handle(Supplier<NetworkEvent.Context> supplier) {
			NetworkEvent.Context context = supplier.get();
			// Keeps the client page class off a dedicated server.
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> TransmissionPage.receivedFighters(rows)));
			context.setPacketHandled(true);
		}
	}
	
	// ---------------------------------------------------------------- transport
	
	public static void register(SimpleChannel on) {
		on.messageBuilder(Ask.class, ASK, NetworkDirection.PLAY_TO_SERVER).encoder(Ask::encode)
			.decoder(Ask::new).consumerMainThread(Ask::handle).add();
		on.messageBuilder(Targets.class, TARGETS, NetworkDirection.PLAY_TO_CLIENT).encoder(Targets::encode)
			.decoder(Targets::new).consumerMainThread(Targets::handle).add();
		// Set after both messages are registered; before that, ask and answer do nothing.
		channel = on;
	}
	
	/** Client: ask for the list, or for a jump to one fighter. */
	public static void ask(boolean travel, String key) {
		SimpleChannel on = channel;
		// A null key goes out as "".
		if(on != null) on.sendToServer(new Ask(travel, key == null ? "" : key));
	}
	
	/** Server: jump, or send the list back when the player has not asked too recently. */
	static void answer(ServerPlayer player, Ask ask) {
		SimpleChannel on = channel;
		if(player == null || on == null) return;
		// Jumps skip this throttle; their only limit is the teleport cooldown checked in refusal.
		if(ask.travel()) { travel(player, ask.key()); return; }
		long now = System.currentTimeMillis();
		// Every ask stores the new time, even a throttled one, so a player asking faster than
		// every 500 ms gets only the first list until a gap of 500 ms or more.
		Long last = ASKED.put(player.m_20148_(), now);
		if(last == null || now - last >= ASK_EVERY_MS)
			on.send(PacketDistributor.PLAYER.with(() -> player), new Targets(targets(player)));
	}
	
	// ---------------------------------------------------------------- targets
	
	/**
	 * Where a fighter is: the world, a position ({@code at}'s Y is NaN when only the record
	 * chunk is known), and the body when it is loaded.
	 */
	record Whereabouts(String dimension, Vec3 at, Entity body) {}
	
	/** Who the player may aim at: the own companions and every fighter the player has met. */
	static Set<String> knownKeys(ServerPlayer player) {
		MinecraftServer server = player.f_8924_;
		// The linked set keeps companions first and lists a key met several ways once.
		Set<String> out = new LinkedHashSet<>(Companions.all(player));
		for(String key : FighterPeople.keys(server)) {
			FighterRecord r = Fighters.record(server, key);
			FighterRecord.Standing s = r == null ? null : r.known(player.m_20148_());
			// A fighter with no record, or never met by this player, is left out.
			if(s != null && s.meetings > 0) out.add(key);
		}
		return out;
	}
	
	/**
	 * Where one fighter is right now: an own waiting companion's body or waiting spot, an own
	 * companion's body, the fighter's loaded body, or his record chunk. Null when he is not a
	 * target or cannot be placed.
	 */
	static Whereabouts whereabouts(ServerPlayer player, String key, Set<String> known) {
		MinecraftServer server = player.f_8924_;
		CompanionRecord c = Companions.recordOf(server, key);
		boolean mine = c != null && player.m_20148_().equals(c.owner());
		boolean waits = mine && c.mode() == CompanionRecord.Mode.WAITS && c.waitAt() != null;
		// Rules are checked before any lookup. An own companion passes even while away with a
		// player.
		if(!target(known.contains(key), FighterPeople.alive(server, key), FighterPeople.withPlayer(server, key), mine)) return null;
		if(waits) {
			ResourceLocation id = ResourceLocation.m_135820_(c.waitAt().dimension());
			ServerLevel there = id == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
			Entity e = there != null && c.body() != null ? there.m_8791_(c.body()) : null;
			// When the waiting body is not found in its world, the stored waiting spot is used.
			return e != null ? new Whereabouts(c.waitAt().dimension(), e.m_20182_(), e)
				: new Whereabouts(c.waitAt().dimension(), Vec3.m_82539_(c.waitAt().at()), null);
		}
		// An own companion that is not waiting is wherever his body is.
		if(mine) {
			Entity e = Companions.bodyOf(server, c);
			if(e != null) return new Whereabouts(e.m_9236_().m_46472_().m_135782_().toString(), e.m_20182_(), e);
		}
		FighterBody body = Fighters.body(key);
		if(body != null) return new Whereabouts(body.m_9236_().m_46472_().m_135782_().toString(),
			body.m_20182_(), body);
		// Only the record chunk is known: its centre, with no height.
		Long chunk = FighterPeople.chunk(server, key);
		String dimension = FighterPeople.dimension(server, key);
		// Neither a body nor a full record: the fighter cannot be placed.
		if(chunk == null || dimension == null) return null;
		ChunkPos cp = new ChunkPos(chunk);
		// A NaN Y marks the height as unknown; landing and cost both handle it.
		return new Whereabouts(dimension, new Vec3(cp.m_151390_() + 0.5, Double.NaN, cp.m_151393_() + 0.5), null);
	}
	
	/** The player's targets, each with whether a jump could land and what it would cost. */
	static List<Target> targets(ServerPlayer player) {
		MinecraftServer server = player.f_8924_;
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		int skill = data == null ? 0 : data.getSkills().getSkillLevel("instant_transmission");
		String here = player.m_9236_().m_46472_().m_135782_().toString();
		Set<String> known = knownKeys(player);
		List<Target> out = new ArrayList<>();
		for(String key : known) {
			Whereabouts w = whereabouts(player, key, known);
			if(w == null) continue;
			ResourceLocation to = ResourceLocation.m_135820_(w.dimension());
			// Namek is shut for this player and the target is there while the player is not.
			boolean shut = to != null && NamekFate.isNamek(to) && NamekFate.shut(player)
				&& !NamekFate.isNamek(player.m_9236_().m_46472_().m_135782_());
			// Cooldown and ki are left out here: the row only tells whether the target can be reached.
			String why = refusal(skill, true, here.equals(w.dimension()),
				here, w.dimension(), false, true, reachable(server, w), 0, 0);
			out.add(new Target(key, Fighters.name(server, key), w.dimension(), why == null && !shut, cost(player, w)));
			// The cap follows set order, so own companions come first and are kept.
			if(out.size() >= MOST) break;
		}
		return out;
	}
	
	/**
	 * The ki a jump to this target would cost: five times the flying dash cost, scaled by
	 * DragonMineZ' travel cost over the horizontal distance in the same world.
	 */
	static int cost(ServerPlayer player, Whereabouts w) {
		String here = player.m_9236_().m_46472_().m_135782_().toString();
		double see = here.equals(w.dimension())
			? Math.sqrt(player.m_20275_(w.at().f_82479_, player.m_20186_(), w.at().f_82481_)) : 0.0;
		// The player's own Y is passed, so the distance is horizontal and a NaN target Y cannot
		// reach it. Player at x 0, z 0, target at x 30, z 40 gives 50. Another world gives 0.
		return ITTeleportHelper.travelKiCost(DashHandler.getFlyDashKiCost() * 5, see, here, w.dimension());
	}
	
	// ---------------------------------------------------------------- the jump
	
	/**
	 * The jump itself: resolves the target fresh, finds the landing, checks the rules again
	 * with the real cost, then pays and teleports. A refusal is shown to the player.
	 */
	static void travel(ServerPlayer player, String fighter) {
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		// A stunned player or one without stats is dropped without a message.
		if(data == null || data.getStatus().isStunned()) return;
		MinecraftServer server = player.f_8924_;
		int skill = data.getSkills().getSkillLevel("instant_transmission");
		// Creative and spectator players jump for free and without cooldown.
		boolean free = player.m_7500_() || player.m_5833_();
		String here = player.m_9236_().m_46472_().m_135782_().toString();
		// Below the needed level the target is not looked up; refusal then returns "" and the
		// failure stays silent.
		Whereabouts w = skill < LEVEL ? null : whereabouts(player, fighter, knownKeys(player));
		// First pass with the landing taken as found, unlimited energy and zero cost, so only
		// skill, target, world, lock and cooldown can refuse before the landing is searched.
		String why = refusal(skill, w != null, w != null && here.equals(w.dimension()),
			here, w == null ? "" : w.dimension(), data.getCooldowns().hasCooldown("TeleportCooldown"),
			free, true, Float.MAX_VALUE, 0);
		ResourceLocation id = w == null ? null : ResourceLocation.m_135820_(w.dimension());
		ServerLevel level = why != null || id == null ? null
			: server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
		// The target's world is not loaded on this server.
		if(why == null && level == null) why = "unknown";
		if(why != null) { fail(player, why); return; }
		// Runs only after the rules pass and the level resolves; when it denies, nothing is paid
		// and no failure text is sent from here.
		if(NamekFate.denyTransmission(player, id)) return;

		BlockPos spot = landing(level, w);
		
		// The price is read off the distance to the final landing.
		int cost = ITTeleportHelper.travelKiCost(DashHandler.getFlyDashKiCost() * 5,
			here.equals(w.dimension()) && spot != null ? Math.sqrt(player.m_20238_(Vec3.m_82539_(spot))) : 0, here, w.dimension());
		// Second pass with the real landing and cost; cooldown is passed as false because the
		// first pass already checked it.
		why = refusal(skill, true, here.equals(w.dimension()), here, w.dimension(),
			false, free, spot != null, data.getResources().getCurrentEnergy(), cost);
		// A null spot is refused here as "blocked", so the spot is never null below.
		if(why != null) { fail(player, why); return; }
		// Pay only once the jump is certain, and sync the gauge to the client.
		if(!free) {
			data.getResources().removeEnergy(cost);
			NetworkHandler.sendToTrackingEntityAndSelf(new ResourceSyncS2C(player), player);
		}
		
		// The cooldown starts only for a paid jump, after payment and before the teleport.
		if(!free) ITTeleportHelper.applyTeleportCooldown(player, data);
		if(player.m_20159_()) player.m_8127_();
		// Face the fighter: his body when loaded, else his known position.
		Vec3 face = w.body() != null ? w.body().m_20182_() : w.at();
		// Degrees from atan2(dz, dx), minus 90 for Minecraft's yaw, where 0 faces +Z. A target 10
		// blocks toward +Z gives 90 - 90 = 0; 10 blocks toward +X gives 0 - 90 = -90.
		float yaw = (float)(Math.atan2(face.f_82481_ - (spot.m_123343_() + 0.5),
			face.f_82479_ - (spot.m_123341_() + 0.5)) * (180F / Math.PI)) - 90F;
		ITTeleportHelper.departVfx(player, MainSounds.TP.get());
		player.m_8999_(level, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5,
			yaw, player.m_146909_());
		ITTeleportHelper.arriveVfx(player, MainSounds.TP.get());
		DMZSparking.LOGGER.info("[Transmission] {} to fighter {} ({}): at {} in {}, cost {}.",
			player.m_36316_().getName(), Fighters.name(server, fighter), fighter, spot.m_123344_(), w.dimension(), free ? 0 : cost);
	}
	
	/**
	 * Whether a jump to the target can land. A target without a body in an unloaded chunk
	 * gets the benefit of the doubt; otherwise a landing spot must be found.
	 */
	static boolean reachable(MinecraftServer server, Whereabouts w) {
		ResourceLocation id = ResourceLocation.m_135820_(w.dimension());
		ServerLevel level = id == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
		if(level == null) return false;
		// Reads as (no body and the column is not loaded) or a landing found, since && binds
		// tighter than ||. The column is tested at the world's bottom Y only to see whether the
		// chunk is loaded.
		return w.body() == null
			&& !level.m_46805_(BlockPos.m_274561_(w.at().f_82479_, level.m_141937_(), w.at().f_82481_))
			|| landing(level, w, false) != null;
	}
	
	/** A safe landing near the target, logged; null when there is none and the jump is refused. */
	static BlockPos landing(ServerLevel level, Whereabouts w) { return landing(level, w, true); }

	/**
	 * A safe landing on the ground near the target, or null. KiMemory's spot near the base is
	 * tried first, then DragonMineZ' safe position finder; {@code told} logs the outcome.
	 */
	static BlockPos landing(ServerLevel level, Whereabouts w, boolean told) {
		// floor, not a cast alone, so -0.5 maps to block -1 and not 0.
		int x = (int)Math.floor(w.at().f_82479_);
		int z = (int)Math.floor(w.at().f_82481_);
		int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
		// A body counts as standing when it is on the ground; a recorded position when it has a Y.
		boolean standing = w.body() != null ? w.body().m_20096_() : !Double.isNaN(w.at().f_82480_);
		// A NaN Y falls back to the ground top, and standing is false in that case, so base
		// returns the top.
		int bodyY = Double.isNaN(w.at().f_82480_) ? top : (int)Math.floor(w.at().f_82480_);
		Integer y = base(standing, bodyY, top, level.m_141937_());
		BlockPos at = y == null ? null : new BlockPos(x, y, z);
		BlockPos near = at == null ? null : KiMemory.landing(level, at);
		// KiMemory's spot is used only when the safety check accepts it; otherwise the fallback
		// below runs.
		BlockPos spot = near != null && ITTeleportHelper.isSafe(level, near) ? near : null;
		String how = "near";
		if(spot == null && at != null) {
			spot = ITTeleportHelper.findSafeTeleportPos(level, at);
			// Only a log label: the fallback landed straight above the base and that block is not
			// safe.
			how = spot.equals(at.m_7494_()) && !ITTeleportHelper.isSafe(level, spot)
				? "over the target" : "DragonMineZ' ring";
		}
		if(told)
		DMZSparking.LOGGER.info("[Transmission] landing for {} at {} ({}): spot {} ({}) - under {}, feet {}, head {}; target y {}, on ground {}; safe {}.",
			w.body() != null ? w.body().m_7755_().getString() : "a fighter unseen", at == null ? "no ground" : at.m_123344_(),
			w.body() != null ? "body" : Double.isNaN(w.at().f_82480_) ? "record chunk" : "waiting spot",
			spot == null ? "-" : spot.m_123344_(), spot == null ? "none" : how,
			spot == null ? "-" : level.m_8055_(spot.m_7495_()).m_60734_(),
			spot == null ? "-" : level.m_8055_(spot).m_60734_(),
			spot == null ? "-" : level.m_8055_(spot.m_7494_()).m_60734_(),
			y == null ? "-" : y, w.body() != null && w.body().m_20096_(), spot != null && ITTeleportHelper.isSafe(level, spot));
		return spot;
	}
	
	/**
	 * The Y to search a landing from: the target's own Y when he stands, otherwise the lower of
	 * his Y and the ground top. Null when there is no ground above the world's bottom.
	 */
	static Integer base(boolean standing, int targetY, int top, int minY) {
		// A standing target keeps its Y even over the void; the void test applies only when the
		// height is unknown or the target is off the ground.
		if(standing) return targetY;
		// A ground top at or below the bottom means an empty column: no base and no landing.
		if(top <= minY) return null;
		// The lower of the two. Target at 90 over ground top 64 gives 64; target at 40 under a top
		// of 64 gives 40.
		return top <= targetY ? top : targetY;
	}
	
	/** Worlds no jump may enter or leave. */
	static boolean locked(String world) { return CompanionRules.NO_BODY_WORLDS.contains(world); }
	
	private static void fail(ServerPlayer player, String why) {
		// An empty reason (skill too low) stays silent.
		if(!why.isEmpty())
			player.m_5661_(Component.m_237115_("gui.dragonminez.transmission.fail." + why), true);
	}
	
	// ---------------------------------------------------------------- decisions
	
	/** A target is known and alive, and not away with a player unless it is the own companion. */
	static boolean target(boolean known, boolean alive, boolean away, boolean mine) {
		return known && alive && (!away || mine);
	}
	
	/**
	 * Why a jump is refused, or null when it may go. "" means the skill is too low and the
	 * refusal is not shown. Free jumps skip the cooldown and the ki check.
	 */
	static String refusal(int skill, boolean target, boolean sameWorld,
			String here, String there, boolean cooling, boolean free, boolean spot,
			float energy, int cost) {
		// The order sets which reason wins. Low skill beats all, so it stays silent. A locked
		// world reports "blocked" before any cooldown or ki problem.
		if(skill < LEVEL) return "";
		if(!target) return "not_found";
		if(!sameWorld && skill < ANY_WORLD) return "too_far";
		if(locked(here) || locked(there)) return "blocked";
		if(!free && cooling) return "cooldown";
		if(!spot) return "blocked";
		// Energy equal to the cost is enough.
		if(!free && energy < cost) return "no_ki";
		return null;
	}
	
	private static String clip(String s) {
		// Clips by UTF-16 chars, matching the length limit used by the reads.
		return s == null ? "" : s.length() > TEXT ? s.substring(0, TEXT) : s;
	}
	
	// ---------------------------------------------------------------- checks
	
	/** Self-check of the target rule, the landing base and the refusal rules; lists what is wrong. */
	public static List<String> check() {
		List<String> wrong = new ArrayList<>();
		if(!target(true, true, false, false) || target(false, true, false, false)
			|| target(true, false, false, false) || target(true, true, true, false)
			|| !target(true, true, true, true) || target(true, false, true, true)
			|| target(false, true, true, true))
			wrong.add("a fighter is a target when unknown, fallen or away with a player, or the own companion waiting is not");
		int sky = 64, floor = -64;
		if(base(true, 70, sky, floor) != 70 || base(false, 90, sky, floor) != sky
			|| base(false, 40, sky, floor) != 40 || base(false, sky, sky, floor) != sky
			|| base(false, 90, floor, floor) != null || base(true, 90, floor, floor) != 90)
			wrong.add("the landing is not looked for at the ground under a flying or swimming target, or the void is jumped to");
		String o = "minecraft:overworld", n = "dragonminez:namek";
		if(!"".equals(refusal(LEVEL - 1, true, true, o, o, false, false, true, 1e9f, 1)))
			wrong.add("below DragonMineZ' list level the jump is not refused silently");
		if(!"not_found".equals(refusal(ANY_WORLD, false, true, o, o, false, false, true, 1e9f, 1)))
			wrong.add("a person not known is a target");
		if(!"too_far".equals(refusal(ANY_WORLD - 1, true, false, o, n, false, false, true, 1e9f, 1))
			|| refusal(ANY_WORLD, true, false, o, n, false, false, true, 1e9f, 1) != null)
			wrong.add("another world is not from DragonMineZ' level 10 on");
		// Locked worlds are refused both ways, into them and out of them.
		for(String world : List.of("dmzsparking:space", "dmzsparking:ship_interiors",
			"dragonminez:otherworld", "dmzsparking:universal_arena")) {
			// Free with zero energy, so only the lock can refuse.
			if(!"blocked".equals(refusal(ANY_WORLD, true, false, o, world, false, true, true, 0, 0))
				|| !"blocked".equals(refusal(ANY_WORLD, true, false, world, o, false, true, true, 0, 0)))
				wrong.add("a jump into or out of " + world + " is not refused");
		}
		if(!"cooldown".equals(refusal(LEVEL, true, true, o, o, true, false, true, 1e9f, 1))
			|| refusal(LEVEL, true, true, o, o, true, true, true, 0, 1) != null)
			wrong.add("the cooldown does not hold, or holds for creative");
		if(!"blocked".equals(refusal(LEVEL, true, true, o, o, false, true, false, 0, 0)))
			wrong.add("a jump without a landing spot is not refused");
		// Exactly enough ki is enough.
		if(!"no_ki".equals(refusal(LEVEL, true, true, o, o, false, false, true, 99, 100))
			|| refusal(LEVEL, true, true, o, o, false, false, true, 100, 100) != null)
			wrong.add("the ki cost is not DragonMineZ' (enough is exactly the cost)");
		return wrong;
	}
}
