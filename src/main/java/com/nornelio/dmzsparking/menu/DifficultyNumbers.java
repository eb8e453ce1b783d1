package com.nornelio.dmzsparking.menu;

import com.dragonminez.common.quest.Difficulty;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The per-difficulty multipliers, as the SERVER has them.
 *
 * The server reads each {@link Difficulty} and sends the numbers to a player when they log in;
 * the client keeps the last set it received.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class DifficultyNumbers {

    /** Message id of the packet on the channel it is registered on. */
    static final int ID = 100;

    /** More than there are difficulties; only to tell a corrupt packet from a real one. */
    static final int MAX = 32;

    private static SimpleChannel channel;

    /** The four multipliers of one difficulty. */
    public record Numbers(double health, double damage, double tp, double reward) { }

    /**
     * Empty until the first packet arrives, so of() answers null for every difficulty until then.
     */
    private static volatile Map<String, Numbers> received = Map.of();

    private DifficultyNumbers() { }

    public static void register(SimpleChannel on) {
        channel = on;
        on.messageBuilder(Packet.class, ID, NetworkDirection.PLAY_TO_CLIENT).encoder(Packet::encode)
                .decoder(Packet::new).consumerMainThread(Packet::handle).add();
    }

    /** The numbers a party should read, or null where they have not arrived. */
    public static Numbers of(Difficulty difficulty) {
        // Entries are keyed by enum name, so a difficulty the client lacks is simply never asked
        // for.
        return received.get(difficulty.name());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Nothing is sent before register has supplied a channel, or for a logging-in entity that
        // is not a server player.
        if (channel == null || !(event.getEntity() instanceof ServerPlayer player)) return;

        // Insertion order keeps the packet in declaration order of the difficulties.
        Map<String, Numbers> now = new LinkedHashMap<>();
        for (Difficulty difficulty : Difficulty.values()) {
            try {
                now.put(difficulty.name(), new Numbers(difficulty.hpMultiplier(), difficulty.damageMultiplier(),
                        difficulty.tpMultiplier(), difficulty.questRewardMultiplier()));
            } catch (RuntimeException unreadable) {
                // One difficulty not being readable must not hide the others, and must not keep the
                // packet from going at all.
                DMZSparking.LOGGER.warn("[Difficulty] {} could not be read on the server: {}",
                        difficulty.name(), unreadable.toString());
            }
        }
        channel.send(PacketDistributor.PLAYER.with(() -> player), new Packet(now));
    }

    public record Packet(Map<String, Numbers> numbers) {
        public Packet(FriendlyByteBuf buf) {
            this(read(buf));
        }

        private static Map<String, Numbers> read(FriendlyByteBuf buf) {
            int count = buf.m_130242_();
            // A count outside 0..MAX fails decoding at once, so a corrupt packet cannot drive the
            // loop below through dozens of bogus entries.
            if (count < 0 || count > MAX) {
                throw new IllegalArgumentException("difficulty numbers: " + count + " entries");
            }
            Map<String, Numbers> out = new LinkedHashMap<>();
            for (int i = 0; i < count; i++) {
                // Fields are read in exactly the order encode writes them: name, then health,
                // damage, tp, reward. Changing either side alone shifts every later value. The 64
                // must match the one in encode.
                out.put(buf.m_130136_(64),
                        new Numbers(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble()));
            }
            return out;
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(numbers.size());
            numbers.forEach((name, value) -> {
                buf.m_130072_(name, 64);
                buf.writeDouble(value.health());
                buf.writeDouble(value.damage());
                buf.writeDouble(value.tp());
                buf.writeDouble(value.reward());
            });
        }

        public void handle(Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The map is swapped whole for an unmodifiable copy on the main thread. Together with
            // the volatile field, readers see either the old set or the new one, never a
            // half-filled map.
            context.enqueueWork(() -> DifficultyNumbers.received = Map.copyOf(numbers));
            context.setPacketHandled(true);
        }
    }
}
