package com.nornelio.dmzsparking.client;

import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.space.PodHandoverC2SPacket;
import com.nornelio.dmzsparking.travel.PodGuard;
import com.nornelio.dmzsparking.travel.TravelPod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The receiving half of the pod handover: the server sends the
 * generation, the vehicle id and the landing position, and the client
 * settles on its own ticks once it sits in that vehicle.
 *
 * <p>If the vehicle has drifted too far from the landing position, it
 * is put back there; then the position is reported to the server. A
 * hand-over waits at most GIVE_UP ticks (ten seconds) for the client to
 * enter the vehicle; after that it is dropped.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class PodHandoverClient {

	private PodHandoverClient() {
	}

	private static final int GIVE_UP = 200;

	/**
	 * Echoed unchanged in the report, tying it to the hand-over it answers.
	 */
	private static int gen;

	/**
	 * -1 until the first receive, so no vehicle matches before that.
	 */
	private static int vehicle = -1;

	private static Vec3 origin;

	private static int waited;

	/**
	 * A new hand-over replaces any one still pending and restarts the wait.
	 */
	public static void receive(int g, int v, double x, double y, double z) {
		gen = g;
		vehicle = v;
		origin = new Vec3(x, y, z);
		waited = 0;
		settle();
	}

	@SubscribeEvent
	public static void onTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.START || origin == null) return;
		settle();
	}

	/** Re-asserts the landing position onto the player's own seat. */
	private static void settle() {
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		if (player == null) return;

		Entity body = player.m_20201_();
		// The body being the player itself, or one with another id, counts as not yet seated; only
		// these calls count towards GIVE_UP.
		if (body == player || body.m_19879_() != vehicle) {
			if (++waited > GIVE_UP) origin = null;
			return;
		}

		Vec3 at = body.m_20182_();
		// Positions PodGuard.keepsOwn accepts relative to origin stay; otherwise the vehicle is
		// snapped to origin.
		if (!PodGuard.keepsOwn(at.m_82557_(origin))) {
			at = origin;
			if (body instanceof TravelPod pod) {
				pod.settle(at);
			} else {
				// A vehicle that is not a TravelPod is moved here, and the player with it.
				body.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
				body.m_146867_();
				body.m_7332_(player);
				player.m_146867_();
			}
		}

		// Reported whether snapped or not; clearing origin afterwards makes each hand-over
		// one-shot.
		SparkingNetwork.sendPodHandover(new PodHandoverC2SPacket(
				gen, at.f_82479_, at.f_82480_, at.f_82481_));
		origin = null;
	}
}
