/*
 * Runs a Saiyan circle, an alternative way to hand a recipient player DragonMineZ' god-ritual
 * form, or Limit Breaker when the lb flag is set. A call to offer checks the recipient and lists
 * every nearby donor with its refusal reason: other players and the recipient's own companion
 * fighters. If enough donors are ready, it stores a one-time tokened offer with begin and back
 * buttons. begin repeats every check and records a Circle in RUNNING. The server tick then watches
 * each circle until its end tick and either cancels it or completes it. OFFERS and RUNNING are
 * keyed by recipient UUID and are emptied on logout and server stop.
 */
package com.nornelio.dmzsparking.fighter;

import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.GodRitualHelper;
import com.dragonminez.server.events.players.GodRitualService;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.choice.ChoiceCard;
import com.nornelio.dmzsparking.companion.CompanionBody;
import com.nornelio.dmzsparking.companion.Companions;
import com.nornelio.dmzsparking.form.MasterTrials;
import com.nornelio.dmzsparking.form.TrainingConfig;
import com.nornelio.dmzsparking.living.FighterPeople;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SaiyanCircle {

	private SaiyanCircle() {
	}

	/**
	 * Key into DragonMineZ' per-player cooldown store; complete sets it on player donors, and
	 * donors treats a positive value as a reason to refuse that player.
	 */
	static final String COOLDOWN = "GodRitualCooldown";

	/**
	 * Added to the game time to make Offer.until; begin refuses only once the game time is past
	 * until, so the last tick still counts.
	 */
	static final long OFFER_TICKS = 1200L; // one minute to accept what was counted

	/**
	 * token must match the number carried by the begin or back button; until is an absolute game
	 * tick; lb selects the Limit Breaker variant.
	 */
	record Offer(long token, long until, boolean lb) {
	}

	/**
	 * A running circle: centre and world of the recipient at begin, companion donors both as
	 * runtime entity ids and as person keys, player donors by UUID, and the game tick at which it
	 * completes.
	 */
	record Circle(UUID recipient, ResourceKey<Level> world, Vec3 at, List<Integer> bodies,
	              List<String> keys, List<UUID> players, long end, boolean lb) {
	}

	/**
	 * why is null when the donor is ready, or else a message-key suffix; key is the companion's
	 * person key and null for players.
	 */
	record Donor(Component name, boolean player, String why, Entity body, String key) {
	}

	/**
	 * One pending offer per recipient; a new offer replaces the old one, so buttons from an
	 * earlier card stop matching.
	 */
	private static final Map<UUID, Offer> OFFERS = new ConcurrentHashMap<>();

	/**
	 * Circles in progress, one per recipient; also read by donors and holds to keep one donor out
	 * of two circles.
	 */
	private static final Map<UUID, Circle> RUNNING = new ConcurrentHashMap<>();

	/**
	 * Plain static counter, read and incremented only inside the class lock in offer.
	 */
	private static long nextToken = 1;

	/**
	 * Limit Breaker variant: passing Integer.MIN_VALUE as pureMin means alignment can never fall
	 * below it, and restUntil 0 never exceeds a non-negative now, so heart and rest never refuse.
	 * Only the form refusal is renamed, so race and friendship keys stay shared.
	 */
	static String npcWhy(boolean lb, String race, boolean hasDonorForm,
	                     FighterRules.Stage stage, FighterRules.Stage needed,
	                     int alignment, int pureMin, long restUntil, long now) {
		String why = npcWhy(race, hasDonorForm, stage, needed,
				alignment, lb ? Integer.MIN_VALUE : pureMin, lb ? 0 : restUntil, now);
		return lb && "npc_form".equals(why) ? "lb_npc_form" : why;
	}

	/**
	 * Checks run in a fixed order and the first failure wins: race, donor form, friendship stage,
	 * alignment, rest. A missing stage or requirement counts as too low a stage. Rest ends at
	 * restUntil itself, e.g. restUntil 5 and now 5 gives null.
	 */
	static String npcWhy(String race, boolean hasDonorForm, FighterRules.Stage stage,
	                     FighterRules.Stage needed,
	                     int alignment, int pureMin, long restUntil, long now) {
		if (!"saiyan".equals(race)) return "npc_race";
		if (!hasDonorForm) return "npc_form";
		if (stage == null || needed == null || stage.ordinal() < needed.ordinal()) return "npc_friend";
		if (alignment < pureMin) return "npc_heart";
		return restUntil > now ? "npc_rest" : null;
	}

	// Self-check of the refusal rules; returns a description of every rule that misbehaves.
	static List<String> check() {
		List<String> wrong = new ArrayList<>();
		var close = FighterRules.Stage.CLOSE_FRIEND;
		if (!"npc_race".equals(npcWhy("human", false,
				FighterRules.Stage.TRUSTED_ALLY, close, 100, 90, 0, 5)))
			wrong.add("a human fighter is told of a form instead of the plain race requirement");
		if (!"npc_form".equals(npcWhy("saiyan", false,
				FighterRules.Stage.TRUSTED_ALLY, close, 100, 90, 0, 5)))
			wrong.add("a Saiyan fighter without a donor form DragonMineZ unlocks for him is let into the circle");
		if (!"npc_heart".equals(npcWhy("saiyan", true,
				FighterRules.Stage.TRUSTED_ALLY, close, 89, 90, 0, 5)))
			wrong.add("a close friend without a pure heart stands in the circle - friendship taken for a pure heart");
		if (!"npc_friend".equals(npcWhy("saiyan", true,
				FighterRules.Stage.FRIEND, close, 100, 90, 0, 5)))
			wrong.add("a pure-hearted Saiyan who is no close friend stands in the circle");
		// Pins the rest boundary: restUntil 10 at now 5 is resting, while restUntil 5 at now 5 is
		// free.
		if (!"npc_rest".equals(npcWhy("saiyan", true, close, close, 95, 90, 10, 5))
				|| npcWhy("saiyan", true, close, close, 95, 90, 5, 5) != null)
			wrong.add("a fighter's rest after the circle is not kept, or outlasts its end");
		// An alignment of -100 with restUntil 10 must still pass under lb, while the same heart
		// must fail with lb false.
		if (npcWhy(true, "saiyan", true, close, close, -100, 90, 10, 5) != null
				|| !"npc_race".equals(npcWhy(true, "human", true, close, close, 100, 90, 0, 5))
				|| !"lb_npc_form".equals(npcWhy(true, "saiyan", false, close, close, 100, 90, 0, 5))
				|| !"npc_friend".equals(npcWhy(true, "saiyan", true, FighterRules.Stage.FRIEND, close, 100, 90, 0, 5))
				|| !"npc_heart".equals(npcWhy(false, "saiyan", true, close, close, -100, 90, 0, 5)))
			wrong.add("the Limit Breaker circle asks a fighter's heart, or lets a human or a stranger give");
		if (lbPlayerWhy(true, true, false) != null
				|| !"player_race".equals(lbPlayerWhy(false, true, false))
				|| !"lb_player_form".equals(lbPlayerWhy(true, false, false))
				|| !"player_rest".equals(lbPlayerWhy(true, true, true)))
			wrong.add("a player gives to the Limit Breaker circle without being a Saiyan in a god form, or while in another ritual");
		return wrong;
	}

	/**
	 * Yields null both for a null player and for a player without the stats capability.
	 */
	private static StatsData stats(ServerPlayer p) {
		return p == null ? null : StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
	}

	/**
	 * Race is tested before form and form before busy, so a non-Saiyan is always told about race
	 * even when also busy.
	 */
	static String lbPlayerWhy(boolean saiyan, boolean inDonorForm, boolean busy) {
		return !saiyan ? "player_race" : !inDonorForm ? "lb_player_form" : busy ? "player_rest" : null;
	}

	/**
	 * Unlike recipientWhy, this checks only DragonMineZ' own ritual, this class's running circles
	 * and MasterTrials' readiness.
	 */
	static String lbRecipientWhy(ServerPlayer p) {
		if (GodRitualService.isParticipant(p) || RUNNING.containsKey(p.getUUID())) return "running";
		return MasterTrials.limitBreakerReady(p) ? null : "lb_needs";
	}

	/**
	 * Compares the exact "group.form" string against the list, so both parts must match an entry.
	 */
	static boolean inForm(StatsData sd, List<String> forms) {
		String now = sd.getCharacter().getActiveFormGroup() + "." + sd.getCharacter().getActiveForm();
		return forms.contains(now);
	}

	/**
	 * The first failing check decides the message: this mod's switch, DragonMineZ' config, an
	 * ongoing ritual or circle, race, already holding the ritual form, recipient form, then pure
	 * heart.
	 */
	static String recipientWhy(ServerPlayer p, StatsData sd, GeneralServerConfig.GodRitualConfig cfg) {
		if (!FighterConfig.ritualNpc()) return "off";
		if (cfg == null || !cfg.getEnabled() || sd == null) return "dmz_off";
		if (GodRitualService.isParticipant(p) || RUNNING.containsKey(p.getUUID())) return "running";
		if (!GodRitualHelper.isSaiyan(sd)) return "not_saiyan";
		if (GodRitualHelper.isActiveForm(sd)) return "already";
		if (!GodRitualHelper.isInAnyForm(sd, cfg.getRecipientForms())) return "recipient_form";
		return GodRitualHelper.isPureHeart(sd) ? null : "impure";
	}

	/**
	 * Players are listed first, then the recipient's own living companions. Donors that fail are
	 * kept with their reason so the card can show them. The AABB only narrows the entity search;
	 * inCircle applies the real cylinder test.
	 */
	static List<Donor> donors(ServerPlayer p, GeneralServerConfig.GodRitualConfig cfg, boolean lb) {
		var lbForms = lb ? TrainingConfig.lbForms() : List.<String>of();
		List<Donor> out = new ArrayList<>();
		double r = cfg.getRitualRadius();
		double v = cfg.getRitualVerticalRange();
		AABB box = p.getBoundingBox().inflate(r, v, r);
		for (ServerPlayer o : p.serverLevel().players()) {
			if (o == p || !o.isAlive() || !inCircle(p.position(), o.position(), r, v)) continue;
			StatsData sd = stats(o);
			// For Limit Breaker a player counts as busy while in DragonMineZ' ritual, while
			// receiving a circle, or while donating to one; the normal path also refuses a
			// positive COOLDOWN.
			String why = lb
					? lbPlayerWhy(sd != null && GodRitualHelper.isSaiyan(sd), sd != null && inForm(sd, lbForms),
					GodRitualService.isParticipant(o) || RUNNING.containsKey(o.getUUID()) || anyCircleHasPlayer(o.getUUID()))
					: sd == null || !GodRitualHelper.isSaiyan(sd) ? "player_race"
					: !GodRitualHelper.isInAnyForm(sd, cfg.getDonorForms()) ? "player_form"
					: !GodRitualHelper.isPureHeart(sd) ? "impure"
					: sd.getCooldowns().getCooldown(COOLDOWN) > 0 || GodRitualService.isParticipant(o)
					|| anyCircleHasPlayer(o.getUUID()) ? "player_rest" : null;
			out.add(new Donor(o.getDisplayName(), true, why, o, null));
		}
		MinecraftServer server = p.server;
		long now = Fighters.now(server);
		// With the NPC switch off, the Limit Breaker circle lists players only; the normal circle
		// never gets here in that case because recipientWhy already refused.
		if (lb && !FighterConfig.ritualNpc()) return out;
		for (CompanionBody e : p.serverLevel().getEntitiesOfClass(CompanionBody.class, box,
				x -> x.isAlive() && p.getUUID().equals(x.ownerId()))) {
			String key = e.person();
			// A companion already held by a running circle is left out of the list entirely rather
			// than shown as refused.
			if (key == null || !inCircle(p.position(), e.position(), r, v) || anyCircleHas(key)) continue;
			// Companions whose person is not alive or has no record are shown with the npc_student
			// reason.
			FighterRecord rec = FighterPeople.alive(server, key) ? Fighters.record(server, key) : null;
			if (rec == null) {
				out.add(new Donor(e.getDisplayName(), false, "npc_student", e, key));
				continue;
			}
			FighterRecord.Standing s = rec.known(p.getUUID());
			var forms = lb ? lbForms : cfg.getDonorForms();
			// Fighters.now divided by 24000 gives a day count for FormLadder. The fighter only
			// counts as holding a form when it is a Saiyan with stats and one held form is in the
			// donor list.
			boolean form = "saiyan".equals(rec.race) && rec.stats != null
					&& FormLadder.held(rec, Fighters.now(server) / 24000).stream().anyMatch(forms::contains);
			String why = npcWhy(lb, rec.race, form,
					s == null ? FighterRules.Stage.NEUTRAL : FighterRules.stage(s.value),
					FighterConfig.ritualStage(), FighterRules.alignment(key, rec.style),
					cfg.getPureGoodMinAlignment(), rec.ritualUntil, now);
			out.add(new Donor(e.getDisplayName(), false, why, e, key));
		}
		return out;
	}

	/**
	 * Vertical cylinder test. With r 5 and v 2, a point at dx 3, dz 4, dy 2 lies exactly on the
	 * edge (9 + 16 = 25) and counts as inside.
	 */
	static boolean inCircle(Vec3 centre, Vec3 at, double r, double v) {
		double dx = at.x - centre.x, dz = at.z - centre.z;
		return dx * dx + dz * dz <= r * r && Math.abs(at.y - centre.y) <= v;
	}

	/**
	 * Matches runtime entity ids only, ignoring which level a circle is in.
	 */
	static boolean holds(Entity body) {
		for (Circle c : RUNNING.values()) if (c.bodies().contains(body.getId())) return true;
		return false;
	}

	private static boolean anyCircleHas(String key) {
		for (Circle c : RUNNING.values()) if (c.keys().contains(key)) return true;
		return false;
	}

	private static boolean anyCircleHasPlayer(UUID id) {
		for (Circle c : RUNNING.values()) if (c.players().contains(id)) return true;
		return false;
	}

	public static void offer(ServerPlayer p) {
		offer(p, false);
	}

	public static void offerLimitBreaker(ServerPlayer p) {
		offer(p, true);
	}

	/**
	 * Refuses with a red message, or builds a choice card listing each donor. Companions.gather
	 * runs before donors are counted, so the count reflects the state after it. Only when enough
	 * donors are ready does it issue a token and add the buttons.
	 */
	private static void offer(ServerPlayer p, boolean lb) {
		var cfg = GodRitualHelper.config();
		String why = cfg == null ? "dmz_off" : lb ? lbRecipientWhy(p) : recipientWhy(p, stats(p), cfg);
		if (why != null) {
			p.sendSystemMessage(Component.translatable("chat.dmzsparking.circle.refused." + why)
					.withStyle(ChatFormatting.RED));
			return;
		}
		Companions.gather(p);
		var all = donors(p, cfg, lb);
		int players = (int) all.stream().filter(d -> d.player && d.why == null).count();
		int ready = (int) all.stream().filter(d -> d.why == null).count();
		int needed = lb ? TrainingConfig.lbDonors() : cfg.getRequiredDonors();
		var card = ChoiceCard.of(p, "circle");
		card.say(Component.translatable(lb ? "chat.dmzsparking.circle.lb.title" : "chat.dmzsparking.circle.title", ready, needed)
				.withStyle(ChatFormatting.GOLD));
		// With nobody around, the radius is shown rounded, e.g. 7.6 shows as 8.
		if (all.isEmpty()) card.say(Component.translatable("chat.dmzsparking.circle.nobody",
				Math.round(cfg.getRitualRadius())).withStyle(ChatFormatting.GRAY));
		for (Donor d : all) {
			var line = Component.literal(" - ").append(d.name).append(": ");
			line.append(d.why == null
					? Component.translatable("chat.dmzsparking.circle.ready").withStyle(ChatFormatting.GREEN)
					: Component.translatable("chat.dmzsparking.circle.why." + d.why).withStyle(ChatFormatting.GRAY));
			card.say(line);
		}
		// Checked before the shortage: if ready players alone meet the requirement, the normal
		// circle is not offered and the card shows the dmz_enough line instead.
		if (!lb && players >= needed) {
			card.say(Component.translatable("chat.dmzsparking.circle.dmz_enough").withStyle(ChatFormatting.YELLOW));
			card.ask();
			return;
		}
		// Shows how many are missing, e.g. needed 3 and ready 1 shows 2.
		if (ready < needed) {
			card.say(Component.translatable("chat.dmzsparking.circle.short", needed - ready)
					.withStyle(ChatFormatting.YELLOW));
			card.ask();
			return;
		}
		long token;
		// The lock makes concurrent offers get distinct tokens, since the increment is not atomic.
		synchronized (SaiyanCircle.class) {
			token = nextToken++;
		}
		OFFERS.put(p.getUUID(), new Offer(token, p.level().getGameTime() + OFFER_TICKS, lb));
		// Registers the back command for the card's escape, so leaving the card withdraws this
		// exact offer.
		card.esc("/dmzsparking fighters circle back " + token);
		// Channel time is shown in seconds at 20 ticks each, e.g. 100 ticks shows 5.
		card.say(Component.translatable(lb ? "chat.dmzsparking.circle.lb.how" : "chat.dmzsparking.circle.how",
				Math.round(cfg.getChannelTicks() / 20.0)).withStyle(ChatFormatting.GRAY));
		card.say(Component.empty()
				.append(button("begin", "begin " + token)).append(" ")
				.append(button("back", "back " + token)));
		card.ask();
	}

	/**
	 * Builds a clickable label; for example label begin with command "begin 7" runs "/dmzsparking
	 * fighters circle begin 7".
	 */
	private static Component button(String label, String command) {
		return Component.translatable("chat.dmzsparking.circle.button." + label)
				.withStyle(s -> s.withColor(ChatFormatting.AQUA)
						.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
								"/dmzsparking fighters circle " + command))
						.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
								Component.translatable("chat.dmzsparking.circle.hover." + label))));
	}

	/**
	 * Silently ignores a token that is not the current one, so an old card's back button cannot
	 * cancel a newer offer.
	 */
	static void back(ServerPlayer p, long token) {
		Offer o = OFFERS.get(p.getUUID());
		if (o == null || o.token() != token) return;
		OFFERS.remove(p.getUUID());
		p.sendSystemMessage(Component.translatable("chat.dmzsparking.circle.closed")
				.withStyle(ChatFormatting.GRAY));
	}

	static void begin(ServerPlayer p, long token) {
		// The offer is removed once its token matches, before any other check, so each token can
		// start at most one attempt, even a refused one.
		Offer o = OFFERS.get(p.getUUID());
		// The two-argument remove only succeeds while the map still holds this same offer, so two
		// clicks racing on one token cannot both get through.
		if (o == null || o.token() != token || !OFFERS.remove(p.getUUID(), o)
				|| p.level().getGameTime() > o.until()) {
			p.sendSystemMessage(Component.translatable("chat.dmzsparking.circle.refused.stale")
					.withStyle(ChatFormatting.RED));
			return;
		}
		var cfg = GodRitualHelper.config();
		boolean lb = o.lb();
		// Everything is checked again because players, companions and stats may have changed
		// during the offer minute.
		String why = cfg == null ? "dmz_off" : lb ? lbRecipientWhy(p) : recipientWhy(p, stats(p), cfg);
		if (why == null) Companions.gather(p);
		var all = why == null ? donors(p, cfg, lb) : List.<Donor>of();
		var ready = all.stream().filter(d -> d.why == null).toList();
		long players = ready.stream().filter(Donor::player).count();
		int needed = lb ? TrainingConfig.lbDonors() : cfg.getRequiredDonors();
		// Reads as (not lb and players alone are enough) or too few ready; either turns an
		// accepted offer into the changed refusal.
		if (why == null && (!lb && players >= needed || ready.size() < needed)) why = "changed";
		if (why != null) {
			p.sendSystemMessage(Component.translatable("chat.dmzsparking.circle.refused." + why)
					.withStyle(ChatFormatting.RED));
			return;
		}
		// Player donors are stored by UUID and companions by entity id and key, matching how
		// broken later looks each of them up.
		List<Integer> bodies = new ArrayList<>();
		List<String> keys = new ArrayList<>();
		List<UUID> donorsPlayers = new ArrayList<>();
		for (Donor d : ready) {
			if (d.player) {
				donorsPlayers.add(d.body.getUUID());
				continue;
			}
			bodies.add(d.body.getId());
			keys.add(d.key);
			// Only FighterBody companions are stopped and given a speech bubble here; the tick
			// keeps any Mob donor still afterwards.
			if (d.body instanceof FighterBody f) {
				f.getNavigation().stop();
				f.bubble("chat.dmzsparking.fighter.bubble.circle", 100);
			}
		}
		// Lists are copied immutably. The end is at least 20 ticks away, e.g. channelTicks 0 still
		// gives 20 ticks.
		RUNNING.put(p.getUUID(), new Circle(p.getUUID(), p.level().dimension(), p.position(),
				List.copyOf(bodies), List.copyOf(keys), List.copyOf(donorsPlayers),
				p.level().getGameTime() + Math.max(20, cfg.getChannelTicks()), lb));
		p.sendSystemMessage(Component.translatable("chat.dmzsparking.circle.begun").withStyle(ChatFormatting.GOLD));
		DMZSparking.LOGGER.info("[Circle] {} began the Saiyan circle{} with {} fighter(s) {} and {} player(s).",
				p.getGameProfile().getName(), lb ? " for Limit Breaker" : "", keys.size(), keys, donorsPlayers.size());
	}

	/**
	 * Runs after each server tick. It iterates over a copy because entries are removed inside the
	 * loop.
	 */
	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || RUNNING.isEmpty()) return;
		MinecraftServer server = event.getServer();
		for (Circle c : List.copyOf(RUNNING.values())) {
			ServerPlayer p = server.getPlayerList().getPlayer(c.recipient());
			// broken returns "left" when the player is offline, so p is non-null from here on.
			String broken = broken(server, p, c);
			if (broken != null) {
				RUNNING.remove(c.recipient());
				if (p != null) p.sendSystemMessage(Component.translatable("chat.dmzsparking.circle.broken." + broken)
						.withStyle(ChatFormatting.RED));
				DMZSparking.LOGGER.info("[Circle] the circle of {} broke ({}) - nothing was set.", c.recipient(), broken);
				continue;
			}
			// Each tick donor mobs are halted and turned toward the recipient so they do not
			// wander out of the circle.
			for (int id : c.bodies()) {
				if (p.level().getEntity(id) instanceof Mob m) {
					m.getNavigation().stop();
					m.getLookControl().setLookAt(p, 30f, 30f);
				}
			}
			if (p.level().getGameTime() >= c.end()) {
				// Removed before completing, so a completion that fails or refuses is never
				// retried.
				RUNNING.remove(c.recipient());
				if (c.lb()) completeLimitBreaker(server, p, c);
				else complete(server, p, c);
			}
		}
	}

	/**
	 * The first failing condition names the break. Companion ids are looked up in the recipient's
	 * level, so a body in another level reads as missing.
	 */
	static String broken(MinecraftServer server, ServerPlayer p, Circle c) {
		if (p == null) return "left";
		if (!p.isAlive()) return "died";
		var cfg = GodRitualHelper.config();
		if (p.level().dimension() != c.world()
				|| !inCircle(c.at(), p.position(), cfg.getRitualRadius(), cfg.getRitualVerticalRange())) return "moved";
		if (GodRitualService.isParticipant(p)) return "dmz";
		// Limit Breaker readiness is rechecked only on game ticks divisible by 20, once a second.
		if (c.lb() && p.level().getGameTime() % 20 == 0 && !MasterTrials.limitBreakerReady(p)) return "lb_lost";
		for (int id : c.bodies()) {
			Entity e = p.level().getEntity(id);
			if (e == null || !e.isAlive() || !inCircle(c.at(), e.position(), cfg.getRitualRadius(),
					cfg.getRitualVerticalRange())) return "donor";
		}
		for (UUID id : c.players()) {
			ServerPlayer o = server.getPlayerList().getPlayer(id);
			if (o == null || !o.isAlive() || o.level() != p.level()
					|| !inCircle(c.at(), o.position(), cfg.getRitualRadius(), cfg.getRitualVerticalRange())) return "donor";
		}
		return null;
	}

	/**
	 * Applies DragonMineZ' ritual form to the recipient and puts the player donors on cooldown,
	 * then sets each fighter donor's rest and plays the sounds.
	 */
	static void complete(MinecraftServer server, ServerPlayer p, Circle c) {
		var cfg = GodRitualHelper.config();
		var sd = stats(p);
		try {
			var form = GodRitualHelper.formData();
			if (form == null || sd == null) {
				p.sendSystemMessage(Component.translatable("chat.dmzsparking.circle.broken.dmz")
						.withStyle(ChatFormatting.RED));
				DMZSparking.LOGGER.error("[Circle] DragonMineZ' ritual form {}.{} is missing - nothing set.",
						cfg.getGroupName(), cfg.getFormName());
				return;
			}
			// Marks the form as used before, only when absent, so repeated rituals do not add
			// duplicates.
			if (!sd.getCharacter().getFormsUsedBefore().getFormGroup(cfg.getGroupName())
					.contains(form.getName())) {
				sd.getCharacter().getFormsUsedBefore().putForm(cfg.getGroupName(), form.getName());
			}
			// Multiplier resources are saved before the form switch and reapplied after it, so
			// switching form does not reset them.
			float[] kept = sd.snapshotMultiplierResources();
			sd.getCharacter().clearPreviousFormRecord();
			sd.getCharacter().setActiveForm(cfg.getGroupName(), form.getName());
			sd.restoreMultiplierGains(p, kept);
			sd.getStatus().setGodRitualTicks(cfg.getDurationTicks());
			sd.getResources().setActionCharge(0);
			// Duration -1 makes the effect last until removed; it is added only when absent so an
			// existing instance stays.
			if (!p.hasEffect(MainEffects.TRANSFORMED.get())) {
				p.addEffect(new MobEffectInstance(MainEffects.TRANSFORMED.get(), -1, 0, false, false, true));
			}
			p.refreshDimensions();
			p.resetFallDistance();
			// Slow falling for 160 ticks, unless the fly skill is active.
			if (!sd.getSkills().isSkillActive("fly")) {
				p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 160, 0, false, false, false));
			}
			for (UUID id : c.players()) {
				ServerPlayer o = server.getPlayerList().getPlayer(id);
				var od = stats(o);
				if (od != null) {
					// Taking the maximum keeps a longer existing cooldown from being shortened.
					od.getCooldowns().setCooldown(COOLDOWN,
							Math.max(od.getCooldowns().getCooldown(COOLDOWN), cfg.getCooldownTicks()));
					NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(o), o);
					o.sendSystemMessage(Component.translatable("chat.dmzsparking.circle.done.donor", p.getDisplayName())
							.withStyle(ChatFormatting.GOLD));
				}
			}
			NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(p), p);
		} catch (LinkageError changedDragonMineZ) {
			p.sendSystemMessage(Component.translatable("chat.dmzsparking.circle.broken.dmz")
					.withStyle(ChatFormatting.RED));
			DMZSparking.LOGGER.error("[Circle] DragonMineZ' ritual calls changed - the circle sets nothing.",
					changedDragonMineZ);
			return;
		}
		long now = Fighters.now(server);
		for (String key : c.keys()) {
			var r = Fighters.record(server, key);
			if (r != null) {
				// Sets the rest that npcWhy compares against now, keeping this fighter out of
				// circles until it passes.
				r.ritualUntil = now + FighterConfig.ritualCooldownTicks();
				Fighters.write(server, key, r);
				FighterPeople.happened(server, key, now, "kreis", p.getGameProfile().getName());
			}
		}
		p.level().playSound(null, p.getX(), p.getY(), p.getZ(), MainSounds.FUSION.get(),
				SoundSource.PLAYERS, 1f, 1f);
		p.level().playSound(null, p.getX(), p.getY(), p.getZ(), MainSounds.TRANSFORM_ON.get(),
				SoundSource.PLAYERS, 1f, 0.9f);
		p.displayClientMessage(Component.translatable("message.dragonminez.godritual.transformed"), true);
		p.sendSystemMessage(Component.translatable("chat.dmzsparking.circle.done").withStyle(ChatFormatting.GOLD));
		DMZSparking.LOGGER.info("[Circle] {} received DragonMineZ' ritual form through the Saiyan circle ({} fighter(s), {} player(s)).",
				p.getGameProfile().getName(), c.keys().size(), c.players().size());
	}

	/**
	 * Readiness is checked again because broken only tests it once a second. Unlike complete,
	 * donors get no cooldown and fighters no rest.
	 */
	static void completeLimitBreaker(MinecraftServer server, ServerPlayer p, Circle c) {
		if (!MasterTrials.limitBreakerReady(p)) {
			p.sendSystemMessage(Component.translatable("chat.dmzsparking.circle.broken.lb_lost")
					.withStyle(ChatFormatting.RED));
			return;
		}
		MasterTrials.grantLimitBreaker(p);
		long now = Fighters.now(server);
		for (String key : c.keys()) {
			if (Fighters.record(server, key) != null) {
				FighterPeople.happened(server, key, now, "kreis", p.getGameProfile().getName());
			}
		}
		for (UUID id : c.players()) {
			ServerPlayer o = server.getPlayerList().getPlayer(id);
			if (o != null) o.sendSystemMessage(Component.translatable("chat.dmzsparking.circle.done.donor", p.getDisplayName())
					.withStyle(ChatFormatting.GOLD));
		}
		p.level().playSound(null, p.getX(), p.getY(), p.getZ(), MainSounds.TRANSFORM_ON.get(),
				SoundSource.PLAYERS, 1f, 0.9f);
		DMZSparking.LOGGER.info("[Circle] {} received Limit Breaker through the Saiyan circle ({} fighter(s), {} player(s)).",
				p.getGameProfile().getName(), c.keys().size(), c.players().size());
	}

	/**
	 * Drops the leaving player's offer and any circle they receive; a donor leaving is caught by
	 * broken as "donor" instead.
	 */
	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		OFFERS.remove(event.getEntity().getUUID());
		RUNNING.remove(event.getEntity().getUUID());
	}

	/**
	 * The maps are static, so they are emptied here to stop offers and circles outliving the
	 * server; nextToken keeps counting.
	 */
	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		OFFERS.clear();
		RUNNING.clear();
	}
}
