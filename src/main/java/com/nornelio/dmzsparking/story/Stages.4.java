package com.nornelio.dmzsparking.story;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.galaxy.GalaxyState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Stages {
	/** Keys of messages already sent, so each is told only once. */
	private static final Set<String> TOLD = ConcurrentHashMap.newKeySet();

// --- Presence -----------------------------------------------------------------------------------------------

	private static void tellTooFar(ServerPlayer lead, List<UUID> party, StoryEvent event) {
		for (ServerPlayer member : PartyManager.getAllPartyMembers(lead)) {
			// Everyone in the party who is not in the list is told that the lead went on without
			// them.
			if (member != null && !party.contains(member.m_20148_())) {
				member.m_5661_(Component.m_237110_("message.dmzsparking.story.party_too_far", event.actorName(),
					lead.m_36316_().getName()).m_130940_(ChatFormatting.GRAY), false);
			}
		}
	}

	// --- Prerequisite cards ---------------------------------------------------------------------------------

	private static String leadLineKey(StoryEvent event, ServerPlayer player) {
		return event.id() + "|" + player.m_20148_() + "|lead";
	}

	private static StoryStatus.Status queued(ServerPlayer player, StageSession session, int position) {
		// The key holds the session and the position, so each player hears each queue position
		// once per session.
		String told = session.sessionId() + "|" + player.m_20148_() + "|queued" + position;
		if (TOLD.add(told)) {
			player.m_5661_(position <= 1
				? Component.m_237115_("message.dmzsparking.story.queued_next").m_130940_(ChatFormatting.GRAY)
				: Component.m_237110_("message.dmzsparking.story.queued", position - 1).m_130940_(
					ChatFormatting.GRAY), false);
		}
		// Position 1 or less means next in line; position 3 reads as "2 ahead of you".
		return new StoryStatus.Status(StoryStatus.Reason.QUEUED,
			position <= 1 ? "you are next" : (position - 1) + " ahead of you");
	}

	static ChatFormatting dangerColour(Prerequisites.Danger danger) {
		// A null danger is grey; any danger other than READY or RISKY is red.
		return danger == null ? ChatFormatting.GRAY
			: danger == Prerequisites.Danger.READY ? ChatFormatting.GREEN
			: danger == Prerequisites.Danger.RISKY ? ChatFormatting.YELLOW : ChatFormatting.RED;
	}

	private static Component faceLink(StoryEvent event) {
		return Component.m_237110_("message.dmzsparking.story.face", event.actorName()).m_130938_(style ->
			style.m_131140_(ChatFormatting.YELLOW).m_131136_(true)
				.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
					"/dmzsparking story face " + event.id())));
	}

	/** Where is it, from where you stand -- straight-line distance and direction. */
	static String whereIsIt(ServerPlayer player, Stage stage) {
		// In another dimension only the dimension is named, since a distance across worlds has no
		// meaning.
		if (!player.m_284548_().m_46472_().m_135782_().equals(stage.dimension()))
			return "in " + stage.dimension();
		return roundedDistance(stage.distanceFrom(player.m_20182_())) + " blocks to the "
			+ StoryController.compass(player.m_20182_(), stage.center());
	}

	/**
	* Keeps each built stage's waiting figures in step with who is near: observers and the idle figure while a
	* driver is in range, and the scene's close once nobody drives it any more.
	*/
	static void tickPresence(MinecraftServer server) {
		GalaxyState galaxy = GalaxyState.of(server);
		CompoundTag data = galaxy.data();
		for (StoryEvent event : StoryEvents.all()) {
			// Crash stages use their own presence rules and never reach the shared-scene handling
			// below.
			if (event.kind() == StoryEvent.Kind.SHARED_STAGE_PERSONAL_ENCOUNTER) {
				crashPresence(server, data, event);
				continue;
			}
			if (event.kind() == StoryEvent.Kind.SHARED_SCENE
				&& GalaxyState.stageState(data, event.id()) == GalaxyState.StageState.BUILT) {
				Stage stage = Stage.load(event.id(), GalaxyState.stage(data, event.id()));
				ServerLevel level = stage == null ? null : levelOf(server, stage);
				if (level == null) continue;
				ResourceLocation dim = level.m_46472_().m_135782_();
				if (leavePendingLegacy(server, event.id())) {
					List<UUID> online = new ArrayList<>();
					for (ServerPlayer p : level.m_6907_()) online.add(p.m_20148_());
					observersLeave(level, event, stage, online);
				} else if ("LOCAL_DEPARTED".equals(departure(server, event.id()))) {
					Stage there = nextSceneStage(server, event);
					StoryEvent next = nextScene(event);
					if (there != null) {
						setDeparture(server, event.id(), "DESTINATION_READY");
						// Players whose own departure is still LOCAL_DEPARTED are moved along with
						// the stage, so both records end up in step.
						for (ServerPlayer p : server.m_6846_().m_11314_()) {
							if ("LOCAL_DEPARTED".equals(StoryState.departure(p, event.id()))) {
								StoryState.setDeparture(p, event.id(), "DESTINATION_READY", null);
							}
						}
						DMZSparking.LOGGER.info("[Story] {} destination ready - the trail after {} points at {} from now on; {} left the scene long ago.",
							next == null ? "the next" : placeName(next.scene().location()), event.id(),
							there.center(), observerNames(event));
					} else {
						ensureNextSceneSearch(server, event);
					}
				}
				// A combat stage with no combat point yet only gets one looked for this tick; its
				// figures are left alone until the point exists.
				if (!event.scene().combatFigure().isEmpty() && stage.combatPoint() == null) {
					ensureCombatPoint(server, level, event, stage);
					continue;
				}
				// A missing guard reads as 0, so the stage is only held back while an entry is set
				// and the game time is still below it.
				if (level.m_46467_() < PRESENCE_GUARD.getOrDefault(event.id(), 0L)) continue;
				boolean driven = false;
				boolean idle = false;
				for (ServerPlayer player : level.m_6907_()) {
					if (!stage.inFightRange(dim, player.m_20182_())) continue;
					ServerPlayer controller = controllerOf(player);
					if (!StoryController.drives(controller, event)) continue;
					driven = true;
					if (idleAllowed(server, event, stage, controller)) {
						idle = true;
						// Once one driver allows the idle figure, driven is already true, so
						// nobody else needs to be looked at.
						break;
					}
				}
				if (driven && !heldByDeparture(event)) {
					WaitingActor.ensureObservers(level, event, stage);
					if (idle) WaitingActor.ensureIdle(level, event, stage);
				} else if (!driven && !departing(event.id())
					&& StageSessions.of(event.id()).state() == StageSession.State.FREE) {
					sceneOverHere(level, event, stage);
				}
			}
		}
	}

	private static void sceneOverHere(ServerLevel level, StoryEvent event, Stage stage) {
		ResourceLocation dim = level.m_46472_().m_135782_();
		List<UUID> done = new ArrayList<>();
		for (ServerPlayer player : level.m_6907_()) {
			StatsData d = stage.inFightRange(dim, player.m_20182_())
				? (StatsData) StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null) : null;
			if (d != null && d.getPlayerQuestData() != null
				&& d.getPlayerQuestData().isQuestCompleted(event.closingQuest())) {
				done.add(player.m_20148_());
			}
		}
		// Players count only if they are in fight range and have finished the closing quest; with
		// none, nothing changes.
		if (done.isEmpty()) return;
		UUID figure = WaitingActor.figureOf(event.id());
		Entity waiting = figure == null ? null : level.m_8791_(figure);
		// A figure that is not idle is left standing.
		if (waiting != null && WaitingActor.isIdle(waiting)) {
			waiting.m_146870_();
			DMZSparking.LOGGER.info("[Story] the scene of {} is over for everybody near - its waiting {} (entity {}) goes.",
				event.id(), waiting.m_6095_().m_20675_(), figure);
		}
		boolean watched = false;
		for (Stage.ActorSpawn at : stage.actorSpawns()) {
			// With |= the right side is still evaluated for every spawn; spawns without an actor
			// never count.
			watched |= !at.actor().isEmpty() && WaitingActor.observer(level, event, at.actor(), at.pos()) != null;
		}
		if (watched) observersLeave(level, event, stage, done);
	}

// --- Crash-site presence ------------------------------------------------------------------------------------

	private static void crashPresence(MinecraftServer server, CompoundTag data, StoryEvent event) {
		if (GalaxyState.stageState(data, event.id()) == GalaxyState.StageState.BUILT && CrashSite.pendingEdits() <= 0) {
			Stage stage = Stage.load(event.id(), GalaxyState.stage(data, event.id()));
			ServerLevel level = stage != null && !stage.actorSpawns().isEmpty() ? levelOf(server, stage) : null;
			if (level == null) return;
			ResourceLocation dim = level.m_46472_().m_135782_();
			boolean idle = false;
			for (ServerPlayer player : level.m_6907_()) {
				if (!stage.inFightRange(dim, player.m_20182_())) continue;
				ServerPlayer controller = controllerOf(player);
				if (StoryController.drives(controller, event) && idleAllowed(server, event, stage, controller)) {
					idle = true;
					break;
				}
			}
			// The figure is only ensured when the chunks within 16 blocks of the first spawn are
			// ready, so it is never placed into an area that is still loading.
			if (idle && !heldByDeparture(event) && entitiesLoadedAround(level, stage.firstSpawn().pos(), 16)) {
				WaitingActor.ensureIdle(level, event, stage);
			}
			return;
		}
	}

	/** The first and last chunk coordinate covered by {@code coordinate} plus or minus {@code reach} blocks. */
	public static int[] chunkSpan(double coordinate, int reach) {
		// Arithmetic shift floors negative values too, so 8.5 with reach 16 gives
		// floor(-7.5)=-8>>4=-1 and 24>>4=1, the span -1..1, and -0.5 gives -17>>4=-2 up to
		// 15>>4=0.
		return new int[]{Mth.m_14107_(coordinate - reach) >> 4, Mth.m_14107_(coordinate + reach) >> 4};
	}

	private static boolean entitiesLoadedAround(ServerLevel level, Vec3 spot, int reach) {
		int[] xs = chunkSpan(spot.f_82479_, reach);
		int[] zs = chunkSpan(spot.f_82481_, reach);
		for (int cx = xs[0]; cx <= xs[1]; cx++) {
			for (int cz = zs[0]; cz <= zs[1]; cz++) {
				// Every chunk in the square must pass both checks; the first one that fails
				// returns false, so the figure waits for the whole area.
				if (level.m_7726_().m_7131_(cx, cz) == null || !level.m_143319_(ChunkPos.m_45589_(cx, cz))) {
					return false;
				}
			}
		}
		return true;
	}

	/** Self-check of the presence rules; returns what is wrong, or an empty string. */
	public static String presenceProbe() {
		List<String> wrong = new ArrayList<>();
		int reach = 16;
		double[][] known = {{8.5, -1.0, 1.0}, {0.5, -1.0, 1.0}, {15.5, -1.0, 1.0}, {16.5, 0.0, 2.0}, {-0.5, -2.0, 0.0},
			{-16.5, -3.0, -1.0}};
		for (double[] k : known) {
			int[] span = chunkSpan(k[0], reach);
			if (span[0] != (int) k[1] || span[1] != (int) k[2]) {
				wrong.add("the chunks around " + k[0] + " run " + span[0] + ".." + span[1] + ", not " + (int) k[1]
					+ ".." + (int) k[2]);
			}
		}
		Vec3 rim = Stage.crash("raditz_arrives", ResourceLocation.m_135820_("minecraft:overworld"),
			new BlockPos(640, 70, -320), 48, 128, null).firstSpawn().pos();
		int[] xs = chunkSpan(rim.f_82479_, reach);
		int[] zs = chunkSpan(rim.f_82481_, reach);
		int bx = Mth.m_14107_(rim.f_82479_);
		int bz = Mth.m_14107_(rim.f_82481_);
		boolean covered = true;
		for (int d = -reach; d <= reach; d++) {
			// Addition binds tighter than the shift, so this is (bx + d) >> 4; every block within
			// reach of the rim spot must fall inside the span.
			covered &= bx + d >> 4 >= xs[0] && bx + d >> 4 <= xs[1] && bz + d >> 4 >= zs[0] && bz + d >> 4 <= zs[1];
		}
		int[] cornerX = chunkSpan(0.5, reach);
		int[] cornerZ = chunkSpan(-0.5, reach);
		// A spot at 0.5 spans -1..1 and one at -0.5 spans -2..0, three chunks each way, so nine in
		// all.
		if (!covered || (cornerX[1] - cornerX[0] + 1) * (cornerZ[1] - cornerZ[0] + 1) != 9) {
			wrong.add("the chunks waited for do not hold every block the rim spot " + rim
				+ " can move to, or a spot in a chunk's corner does not wait for nine");
		}
		StoryEvent raditz = StoryEvents.byId("raditz_arrives");
		if (raditz == null || raditz.kind() != StoryEvent.Kind.SHARED_STAGE_PERSONAL_ENCOUNTER
			|| raditz.quests().size() != 1) {
			wrong.add("Raditz is no crash stage with one quest - the crash presence was built for that");
		}
		List<String> one = List.of("saiyan_saga:1");
		if (!WaitingActor.standsAt(one, 0, "saiyan_saga:1", false)
			|| WaitingActor.standsAt(one, 0, "saiyan_saga:1", true)) {
			wrong.add("the crash stage's figure does not wait on a free stage, or waits beside the fight");
		}
		return String.join("; ", wrong);
	}

	private static final Map<String, Long> PRESENCE_GUARD = new ConcurrentHashMap<>();

// --- The pursuit ---------------------------------------------------------------------------------------------------

	static final int CAST_TO_HIT = 25;

	public static final int FIRE_TO_HIT = 10;

	public static final double APPROACH_STOP = 1.75;

	public static final double WALK_SPEED = 0.22;

	public static final double FLY_SPEED = 0.45;

	public static final double FLY_BEYOND = 10;

	public static final int APPROACH_LIMIT = 60;

	public static final int LOOK_DOWN_TICKS = 25;

	public static final double THROW_HEIGHT = 9;

	public static final int THROW_TICKS = 14;

	public static final int HOLD_TICKS = 12;

	static final int TAKEOFF_PAUSE = 20;

// --- Party control ------------------------------------------------------------------------------------------

	static boolean idleAllowed(MinecraftServer server, StoryEvent event, Stage stage, ServerPlayer driver) {
		String driverQuest = currentQuestOf(driver, event);
		if (driverQuest != null && WaitingActor.standsFor(event, stage, driverQuest, false)) {
			StageSession session = StageSessions.of(event.id());
			// A free stage always allows the idle figure; while fighting, it depends on the
			// fighter's current quest; any other state refuses.
			if (session.state() == StageSession.State.FREE) return true;
			if (session.state() == StageSession.State.FIGHTING && session.controller() != null) {
				ServerPlayer controller = server.m_6846_().m_11259_(session.controller());
				String fightQuest = controller == null ? null : currentQuestOf(controller, event);
				return fightQuest != null && WaitingActor.waitsDuring(event, stage, fightQuest);
			}
			return false;
		}
		return false;
	}

	static String currentQuestOf(ServerPlayer player, StoryEvent event) {
		StatsData data = player == null ? null
			: (StatsData) StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		PlayerQuestData pqd = data == null ? null : data.getPlayerQuestData();
		return pqd == null ? null : event.currentQuest(pqd::isQuestCompleted);
	}

	public static ServerPlayer controllerOf(ServerPlayer player) {
		// A party member who is not the leader is driven by the leader, unless no leader is found;
		// in dynamic mode only while following.
		if (player != null && PartyManager.isInParty(player) && !PartyManager.isPartyLeader(player)) {
			ServerPlayer leader = PartyManager.getPartyLeader(player);
			if (leader == null) return player;
			if (!StoryController.dynamic()) return leader;
			return PartyLead.follows(leader, player) ? leader : player;
		}
		return player;
	}

	static ServerPlayer stageLead(ServerPlayer player) {
		if (player != null && StoryController.dynamic()) {
			ServerPlayer leader = PartyManager.isInParty(player) ? PartyManager.getPartyLeader(player) : null;
			boolean opens = PartyStage.leaderOpens(PartyManager.isInParty(player), PartyManager.isPartyLeader(player),
				leader != null, leader != null && PartyLead.able(PartyLead.side(leader)));
			return opens ? leader : player;
		}
		return player;
	}

	static boolean presentAt(ServerPlayer member, Stage stage, ServerPlayer confirmer) {
		if (member == null) return false;
		boolean sameWorld = member.m_284548_().m_46472_().m_135782_().equals(stage.dimension());
		// No confirmer, or one in another level, counts as infinitely far.
		double toConfirmer = confirmer != null && confirmer.m_9236_() == member.m_9236_() ? member.m_20270_(confirmer)
			: Double.MAX_VALUE;
		// The player list lookup must give back this same object, so a stale player instance is
		// not counted as present.
		return PartyStage.present(member.m_20194_().m_6846_().m_11259_(member.m_20148_()) == member,
			member.m_6084_() && !PartyDown.isDown(member), able(member), sameWorld,
			sameWorld ? stage.distanceFrom(member.m_20182_()) : Double.MAX_VALUE, toConfirmer);
	}

	static List<UUID> presentParty(ServerPlayer lead, Stage stage, ServerPlayer confirmer) {
		List<UUID> out = new ArrayList<>();
		// The lead always comes first and the confirmer second, present or not; no id is added
		// twice.
		out.add(lead.m_20148_());
		if (confirmer != null && !confirmer.m_20148_().equals(lead.m_20148_())) out.add(confirmer.m_20148_());
		for (ServerPlayer member : PartyManager.getAllPartyMembers(lead)) {
			if (member != null && !out.contains(member.m_20148_())
				&& presentAt(member, stage, confirmer == null ? lead : confirmer)) {
				out.add(member.m_20148_());
			}
		}
		return out;
	}

	static ServerPlayer runnerAt(ServerPlayer lead, ServerPlayer player, StoryEvent event, Stage stage) {
		List<ServerPlayer> candidates = new ArrayList<>();
		candidates.add(lead);
		// Reference comparison, so the player is only skipped when it is the lead object itself.
		if (player != lead) candidates.add(player);
		for (ServerPlayer member : PartyManager.getAllPartyMembers(lead)) {
			if (member != null && !candidates.contains(member) && presentAt(member, stage, lead)) {
				candidates.add(member);
			}
		}
		List<Integer> steps = new ArrayList<>();
		for (ServerPlayer c : candidates) {
			// Other candidates who do not drive the event count as -1, as does a quest outside the
			// event's list.
			String quest = c != player && !StoryController.drives(c, event) ? null : currentQuestOf(c, event);
			steps.add(quest == null ? -1 : event.quests().indexOf(quest));
		}
		int at = PartyStage.runner(steps);
		// With no runner picked, the asking player runs the stage.
		return at < 0 ? player : candidates.get(at);
	}

	static ServerPlayer sessionRunner(StageSession session, ServerPlayer player) {
		ServerPlayer runner = session.controller() == null ? null
			: player.m_20194_().m_6846_().m_11259_(session.controller());
		// The session's controller runs only while online and while the session owns this player.
		return runner != null && session.owns(player.m_20148_()) ? runner : player;
	}

	static List<UUID> memberIds(ServerPlayer controller) {
		List<UUID> out = new ArrayList<>();
		if (!StoryController.dynamic()) {
			for (ServerPlayer member : PartyManager.getAllPartyMembers(controller)) {
				if (member != null) out.add(member.m_20148_());
			}
			// Outside dynamic mode the controller stands alone when no party members are returned.
			if (out.isEmpty()) out.add(controller.m_20148_());
			return out;
		}
		PartyLead.Side own = PartyLead.side(controller);
		// In dynamic mode the controller is always first, followed by members on the same step.
		out.add(controller.m_20148_());
		for (ServerPlayer member : PartyManager.getAllPartyMembers(controller)) {
			if (member != null && !member.m_20148_().equals(controller.m_20148_())
				&& PartyLead.sameStep(own, PartyLead.side(member))) {
				out.add(member.m_20148_());
			}
		}
		return out;
	}

	static List<ServerPlayer> followers(ServerPlayer controller) {
		List<ServerPlayer> out = new ArrayList<>();
		for (ServerPlayer member : PartyManager.getAllPartyMembers(controller)) {
			if (member != null && !member.m_20148_().equals(controller.m_20148_())
				&& (!StoryController.dynamic() || controller.m_20148_().equals(controllerOf(member).m_20148_()))) {
				out.add(member);
			}
		}
		return out;
	}

	static void mirrorToFollowers(ServerPlayer controller) {
		String quest = StoryState.activeQuest(controller);
		boolean byStep = StoryController.dynamic();
		// In dynamic mode a member is mirrored only if it holds the controller's active quest.
		StoryState.mirror(controller, followers(controller), member -> !byStep || PartyLead.dmzHolds(member, quest));
	}
}
