package com.nornelio.dmzsparking.client;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.dev.DevMode;
import com.nornelio.dmzsparking.travel.TravelPod;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps a player riding a pod in space drawn.
 *
 * <p>For players sitting in a SPACE pod frustum culling is suspended
 * client-side (player.f_19811_), and put back as soon as they get out,
 * leave the world or the client disconnects.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class PodRiderCulling {

	private PodRiderCulling() {
	}

	private static void log(String message, Object... args) {
		// Info in dev mode, debug otherwise.
		if (DevMode.on()) DMZSparking.LOGGER.info(message, args);
		else DMZSparking.LOGGER.debug(message, args);
	}

	// the value before we touched it, keyed by the player. WeakHashMap:
	// players that are no longer referenced anywhere drop out by
	// themselves.
	private static final Map<Player, Boolean> BEFORE = new WeakHashMap<>();

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.m_91087_();

		// Restoring runs first and removes through the iterator; with no world every player is put
		// back.
		Iterator<Map.Entry<Player, Boolean>> it = BEFORE.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Player, Boolean> e = it.next();
			Player p = e.getKey();
			// A player whose level differs from the current world counts as gone.
			if (mc.f_91073_ == null || p.m_9236_() != mc.f_91073_ || !seated(p)) {
				putBack(p, e.getValue());
				it.remove();
			}
		}

		if (mc.f_91073_ == null) return;
		for (Player p : mc.f_91073_.m_6907_()) {
			// The original value is saved only on first seating, so the forced true is never
			// stored as the value before.
			if (seated(p) && !BEFORE.containsKey(p)) {
				BEFORE.put(p, p.f_19811_);
				p.f_19811_ = true;
				log("[PodRider] {} sits in a pod in space: drawn without the frustum test (was {}).",
						p.m_36316_().getName(), BEFORE.get(p));
			}
		}
	}

	/**
	 * Disconnect from the world: put back what is still changed.
	 */
	@SubscribeEvent
	public static void onLeave(ClientPlayerNetworkEvent.LoggingOut event) {
		for (Map.Entry<Player, Boolean> e : BEFORE.entrySet()) putBack(e.getKey(), e.getValue());
		// Cleared so the next world starts without stale entries.
		BEFORE.clear();
	}

	private static boolean seated(Player p) {
		return !p.m_213877_()
				&& p.m_20202_() instanceof TravelPod pod
				&& pod.flight() == TravelPod.Flight.SPACE;
	}

	private static void putBack(Player p, boolean before) {
		// Restores only while the flag is still true; if something cleared it meanwhile, that
		// stays.
		if (p.f_19811_) p.f_19811_ = before;
		log("[PodRider] {} no longer sits in a pod in space: the frustum test as before ({}).",
				p.m_36316_().getName(), p.f_19811_);
	}
}
