/*
 * Gives a player the GT ship once, from Bulma, when the own-ship config enables it and the ship is
 * unlocked. A periodic end-of-tick check finds due players and calls give. give also serves a
 * forced path that skips the checks and grants with the TEST source. Success writes MARK into
 * VehicleBook and sends a green chat line; failures return a message key.
 */
package com.nornelio.dmzsparking.vehicle;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.vehicle.own.OwnShipConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class GtShipGift {
	private GtShipGift() {
	}

	static final String MARK = "gt_bulma";

	static final int LOOK_EVERY = 200;

	static boolean due(boolean on, boolean unlocked, boolean had) {
		return on && unlocked && !had;
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p)
				|| (p.f_19797_ + p.m_19879_()) % LOOK_EVERY != 0) {
			return;
		}
		// The config and the reward mark are checked first. The unlock check then runs inside the
		// try, and any runtime failure is logged with nothing given.
		if (!OwnShipConfig.gtShip()
				|| VehicleBook.of(p.f_8924_).rewarded(p.m_20148_(), MARK)) {
			return;
		}
		try {
			if (due(true, VehicleAcquisition.unlocked(p, VehicleKind.GT_SHIP), false)) {
				give(p, false);
			}
		} catch (RuntimeException failure) {
			DMZSparking.LOGGER.error("[Vehicle] the look for the GT ship of {} failed"
					+ " - nothing given: {}", p.m_36316_().getName(), failure.toString());
		}
	}

	public static String give(ServerPlayer p, boolean force) {
		VehicleBook book = VehicleBook.of(p.f_8924_);
		// force skips all three conditions, the reward mark included, so a command can give the
		// ship again; the mark is still written afterwards.
		if (!force && !due(OwnShipConfig.gtShip(),
				VehicleAcquisition.unlocked(p, VehicleKind.GT_SHIP),
				book.rewarded(p.m_20148_(), MARK))) {
			return "message.dmzsparking.vehicle.order_locked";
		}
		String why = VehicleAcquisition.grant(p.f_8924_, p, VehicleKind.GT_SHIP,
				force ? VehicleAcquisition.Source.TEST : VehicleAcquisition.Source.GIFT_BULMA);
		if (why != null) {
			return why;
		}
		book.markRewarded(p.m_20148_(), MARK);
		p.m_213846_(Component.m_237115_("message.dmzsparking.ownship.gt_ready")
				.m_130940_(ChatFormatting.GREEN));
		DMZSparking.LOGGER.info("[Vehicle] Bulma gives {} the GT ship{}.",
				p.m_36316_().getName(), force ? " (by command)" : "");
		return null;
	}

	static List<String> check() {
		List<String> wrong = new ArrayList<>();
		if (!due(true, true, false) || due(false, true, false)
				|| due(true, false, false) || due(true, true, true)) {
			wrong.add("Bulma gives the GT ship while off, before the take-off or twice"
					+ " - or not when it is due");
		}
		VehicleAcquisition.Yard y = VehicleAcquisition.yard().get(VehicleKind.GT_SHIP);
		// The unlock list must be exactly this one entry. Of the kinds checked, the Bulma gift
		// must give only this ship and take no price, while a harbour purchase does take one.
		if (y == null || !y.unlock().equals(List.of("gt_saga:2"))) {
			wrong.add("the GT ship is not opened by DragonMineZ' GT take-off (gt_saga:2) alone");
		}
		if (!VehicleAcquisition.gives(VehicleAcquisition.Source.GIFT_BULMA, VehicleKind.GT_SHIP)
				|| VehicleAcquisition.gives(VehicleAcquisition.Source.GIFT_BULMA, VehicleKind.CC_NAMEK)
				|| VehicleAcquisition.takesPrice(VehicleAcquisition.Source.GIFT_BULMA)
				|| !VehicleAcquisition.takesPrice(VehicleAcquisition.Source.PURCHASE_HARBOUR)) {
			wrong.add("Bulma's gift gives another ship, or takes parts and a place in the ship limit"
					+ " as an order does - or an order does not");
		}
		return wrong;
	}
}
