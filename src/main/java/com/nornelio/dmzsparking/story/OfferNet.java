package com.nornelio.dmzsparking.story;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.client.StoryTrackerHud;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Server to client: tell the tracker which encounter was just recognized - the entity,
 * its name, the recommended power level, the player's power level and a danger level.
 *
 * <p>A per-player cooldown keeps repeated announcements from opening the card again
 * right away.</p>
 */
public final class OfferNet {
	private OfferNet() {}

	/** Message id on the channel. */
	static final int ID = 101;

	public record Packet(int entity, String name, long recommended, long power, int danger) {
		Packet(FriendlyByteBuf buffer) {
			// Reads must follow the encode order exactly: entity, name of at most 64 characters,
			// recommended, power, danger byte.
			this(buffer.m_130242_(), buffer.m_130136_(64), buffer.m_130258_(), buffer.m_130258_(),
					buffer.readByte());
		}

		void encode(FriendlyByteBuf buffer) {
			buffer.m_130130_(entity);
			buffer.m_130072_(name, 64);
			// Negative values go out as 0.
			buffer.m_130103_(Math.max(0, recommended));
			buffer.m_130103_(Math.max(0, power));
			// Only the low byte is sent. A null danger is sent as values().length, one past the
			// last ordinal.
			buffer.writeByte(danger);
		}

		void handle(Supplier<NetworkEvent.Context> supplier) {
			NetworkEvent.Context context = supplier.get();
			// The client-only tracker class is reached only on the client side.
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> StoryTrackerHud.offer(new StoryTrackerHud.Offer(
							entity, name, recommended, power, danger))));
			context.setPacketHandled(true);
		}
	}

	/** Register the packet on the given channel. */
	public static void register(SimpleChannel on) {
		on.messageBuilder(Packet.class, ID, NetworkDirection.PLAY_TO_CLIENT)
				.encoder(Packet::encode).decoder(Packet::new).consumerMainThread(Packet::handle).add();
		// Until this runs, send and clear do nothing.
		channel = on;
	}

	private static SimpleChannel channel;

	/** Ticks before the same player can be sent the card again. */
	private static final long EVERY = 20L;
	private static final Map<UUID, Long> LAST = new ConcurrentHashMap<>();

	/** Tell one player what the recognition card should show. Silent before register. */
	static void send(ServerPlayer to, int entity, String name, double recommended,
					 double power, Prerequisites.Danger danger) {
		SimpleChannel on = channel;
		if (on == null || to == null || entity < 0) return;
		long now = to.m_284548_().m_46467_(); // game clock, not wall clock: cooldowns run with the world
		Long last = LAST.get(to.m_20148_());
		// Example: last 100 and now 110 is skipped, while now 120 is sent. A clock that went back
		// (now < last) ignores the cooldown.
		if (last != null && now - last < EVERY && now >= last) return;
		// The timestamp is updated only when a packet actually goes out.
		LAST.put(to.m_20148_(), now);
		on.send(PacketDistributor.PLAYER.with(() -> to),
				new Packet(entity, name == null ? "" : name, Math.round(recommended),
						Math.round(power), danger == null ? Prerequisites.Danger.values().length : danger.ordinal()));
	}

	/** Open the card for one recognized entity, reading the player's power level itself. */
	public static void announce(ServerPlayer to, Entity over, String name, long power) {
		if (to == null || over == null) return;
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, to).orElse(null);
		// The given power is sent as the recommended value and the player's battle power as power,
		// which is 0 when stats cannot be read.
		send(to, over.m_19879_(), name, power, stats == null ? 0.0 : stats.getBattlePower(), null);
	}

	/** Close the card for one player. */
	static void clear(ServerPlayer to) {
		SimpleChannel on = channel;
		if (on == null || to == null) return;
		// Removing the timestamp lets the next announcement through at once.
		LAST.remove(to.m_20148_());
		// Entity -1 means close. send refuses negative ids, so only this method sends it.
		on.send(PacketDistributor.PLAYER.with(() -> to), new Packet(-1, "", 0, 0, 0));
	}
}
