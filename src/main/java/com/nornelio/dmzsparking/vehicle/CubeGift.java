/*
 * Offers the Cube to a server player once per login session when the server config enables the
 * gift, the Cube is unlocked and VehicleBook holds no reward under MARK. A periodic end-of-tick
 * check calls offer, which adds the player to OFFERED and sends a ShipNet offer with accept and
 * later commands. OFFERED is cleared on logout, so a player who has not taken the Cube is offered
 * it again after logging back in. show and accept rerun the checks through refusal, which returns
 * a message key or null. accept grants the Cube, writes the reward mark so it is not offered
 * again, and announces it.
 */
package com.nornelio.dmzsparking.vehicle;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.form.SparkingServerConfig;
import com.nornelio.dmzsparking.story.Present;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class CubeGift {
	private CubeGift() {
	}

	/**
	 * Key under which VehicleBook records the Cube reward; once it is written, refusal answers
	 * with the had message and the tick check stops offering.
	 */
	static final String MARK = "cube_whis";

	static final int LOOK_EVERY = 200;

	/**
	 * Players offered the Cube since their last login; a concurrent set, cleared per player on
	 * logout.
	 */
	private static final Set<UUID> OFFERED = ConcurrentHashMap.newKeySet();

	static boolean due(boolean on, boolean unlocked, boolean had, boolean offeredThisSession) {
		return on && unlocked && !had && !offeredThisSession;
	}

	/**
	 * Checks run in order: had wins over off, and off wins over locked, so a rewarded player sees
	 * the had message even when the gift is disabled. Null means the Cube may be given.
	 */
	static String refusal(boolean on, boolean unlocked, boolean had) {
		if (had) {
			return "message.dmzsparking.vehicle.cube.had";
		}
		if (!on) {
			return "message.dmzsparking.vehicle.cube.off";
		}
		return unlocked ? null : "message.dmzsparking.vehicle.cube.locked";
	}

	private static String refusal(ServerPlayer p) {
		return refusal(SparkingServerConfig.cubeGift(),
				VehicleAcquisition.unlocked(p, VehicleKind.CUBE),
				VehicleBook.of(p.f_8924_).rewarded(p.m_20148_(), MARK));
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Runs only for server players, at the end phase, and on ticks where the player's tick
		// count is a multiple of LOOK_EVERY, once per 200 ticks.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p)
				|| p.f_19797_ % LOOK_EVERY != 0) {
			return;
		}
		if (OFFERED.contains(p.m_20148_()) || !SparkingServerConfig.cubeGift()) {
			return;
		}
		// The config and OFFERED were tested just above, so only the unlock and the reward mark
		// decide here.
		if (due(true, VehicleAcquisition.unlocked(p, VehicleKind.CUBE),
				VehicleBook.of(p.f_8924_).rewarded(p.m_20148_(), MARK), false)) {
			offer(p);
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		OFFERED.remove(event.getEntity().m_20148_());
	}

	static void offer(ServerPlayer p) {
		// The player is recorded before the offer is sent, so the tick check does not offer again
		// this session, whatever the player answers.
		OFFERED.add(p.m_20148_());
		ShipNet.offer(p, Component.m_237115_("ship.dmzsparking.cube"),
				List.of(Component.m_237115_("message.dmzsparking.vehicle.cube.offer"),
						Component.m_237115_("message.dmzsparking.vehicle.cube.preview")),
				Component.m_237115_("message.dmzsparking.vehicle.cube.accept"),
				"dmzsparking vehicle cube accept",
				Component.m_237115_("message.dmzsparking.vehicle.cube.later"),
				"dmzsparking vehicle cube later");
	}

	static String show(ServerPlayer p) {
		String why = refusal(p);
		if (why == null) {
			offer(p);
		}
		return why;
	}

	static String accept(ServerPlayer p) {
		String why = refusal(p);
		if (why != null) {
			return why;
		}
		// The reward mark is written only after the grant returns null, so a failed grant leaves
		// the Cube open to another accept.
		why = VehicleAcquisition.grant(p.f_8924_, p, VehicleKind.CUBE,
				VehicleAcquisition.Source.GIFT_WHIS);
		if (why != null) {
			return why;
		}
		VehicleBook.of(p.f_8924_).markRewarded(p.m_20148_(), MARK);
		OFFERED.add(p.m_20148_());
		Present.line(p, null, Component.m_237115_("message.dmzsparking.vehicle.cube.given"));
		DMZSparking.LOGGER.info("[Vehicle] Whis gives {} the Cube.", p.m_36316_().getName());
		return null;
	}

	/**
	 * Self-test over the due and refusal truth tables and the Cube's yard entry; each failing
	 * group adds one sentence, and an empty list means all passed. The unlock list is compared in
	 * order and must hold exactly these two entries.
	 */
	static List<String> check() {
		List<String> wrong = new ArrayList<>();
		if (!due(true, true, false, false) || due(false, true, false, false)
				|| due(true, false, false, false) || due(true, true, true, false)
				|| due(true, true, false, true)) {
			wrong.add("Whis offers the Cube although it is off, not earned, had or offered already"
					+ " - or not when it is due");
		}
		if (refusal(true, true, false) != null || refusal(true, true, true) == null
				|| refusal(false, true, false) == null || refusal(true, false, false) == null) {
			wrong.add("the Cube is given twice, while off or before the tournament"
					+ " - or refused when it is due");
		}
		VehicleAcquisition.Yard y = VehicleAcquisition.yard().get(VehicleKind.CUBE);
		if (y == null || !y.unlock().equals(List.of("dmzsparking_s3_u7vsu6:8", "u7vsu6_saga:9"))
				|| !y.parts().isEmpty()) {
			wrong.add("the Cube is not opened by the end of the Tournament of Destroyers alone,"
					+ " or takes parts");
		}
		return wrong;
	}
}
