package com.nornelio.dmzsparking.dragonballs;

import com.dragonminez.common.dragonball.DragonBallDefinitions;
import com.dragonminez.common.dragonball.DragonBallSetDefinition;
import com.dragonminez.server.events.DragonBallsHandler;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.form.SparkingServerConfig;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Ball resting: the server works out which dragon ball sets are resting right now and sends that list to
 * the clients. The radar leaves resting sets out.
 *
 * <p>{@link #check()} tests the logic here without a server or a client.</p>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class BallRest {
    /**
     * This discriminator must not clash with other messages on the same channel.
     */
    public static final int ID = 105;

    private BallRest() {}

    // the list last sent to the clients
    private static Set<String> sent = Set.of();
    private static SimpleChannel channel;

    /**
     * The pure core: with the switch off no set rests; otherwise the ids that {@code rests} accepts, in the
     * given order.
     */
    static Set<String> resting(boolean on, Collection<String> setIds, Predicate<String> rests) {
        Set<String> out = new LinkedHashSet<>();
        // With the switch off the predicate is never called.
        if (!on) return out;
        // Insertion order follows setIds; a repeated id appears once.
        for (String id : setIds) if (rests.test(id)) out.add(id);
        return out;
    }

    // the resting sets among all known ball sets, as the server sees them now
    static Set<String> restingNow(MinecraftServer server) {
        List<String> ids = new ArrayList<>();
        for (DragonBallSetDefinition set : DragonBallDefinitions.getBallSets()) ids.add(set.getId());
        return resting(SparkingServerConfig.stoneWhileResting(), ids,
            id -> DragonRest.setResting(server, id));
    }

    // exactly the sets it sent last
    public static Set<String> current() {
        return sent;
    }

    // sends the list to everyone only when it changed
    static void changed(MinecraftServer server) {
        Set<String> now = restingNow(server);
        // Set equality ignores order, so only a change in which sets rest triggers a send and a
        // radar resync.
        if (now.equals(sent)) return;
        // Copied so that later changes to the computed set cannot alter what current() returns.
        sent = Set.copyOf(now);
        DMZSparking.LOGGER.info("[Dragon] resting ball sets: {}", sent.isEmpty() ? "none" : sent);
        // Before register() there is no channel; the state and log still update and the radar is
        // still resynced.
        if (channel != null) channel.send(PacketDistributor.ALL.noArg(), new Resting(sent));
        // the radar leaves resting sets out, so it is synced again now
        DragonBallsHandler.syncRadar(server.m_129783_());
    }

    // once a second
    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so the check runs at most once per tick that passes the
        // modulo test.
        if (event.phase == TickEvent.Phase.END && event.getServer() != null
            && event.getServer().m_129921_() % 20 == 0) changed(event.getServer());
    }

    // "sent" is static, so it is reset for the next server
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Without this reset, an unchanged list on the next server would not be announced.
        sent = Set.of();
    }

    // a player who joins, respawns or changes dimension gets the current list
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        tell(event.getEntity());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        tell(event.getEntity());
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        tell(event.getEntity());
    }

    private static void tell(Player player) {
        // Non-server players are skipped. The list is computed fresh here, so it can differ from
        // the last broadcast until the next check.
        if (player instanceof ServerPlayer p && channel != null) channel.send(PacketDistributor.PLAYER.with(() -> p),
            new Resting(restingNow(p.f_8924_)));
    }

    /**
     * The radar list per set: DragonMineZ' positions plus the loose ones, without duplicates. A resting set
     * gets an empty list. The given maps are not changed.
     */
    public static Map<String, List<BlockPos>> radar(Map<String, List<BlockPos>> dmz, Set<String> resting,
                Map<String, List<BlockPos>> loose) {
        Map<String, List<BlockPos>> out = new LinkedHashMap<>();
        // Keys keep their order: DragonMineZ' sets first, then sets that only the loose map knows.
        Set<String> ids = new LinkedHashSet<>(dmz.keySet());
        ids.addAll(loose.keySet());
        for (String id : ids) {
            // A new list per id, so no input list is shared with or changed by the result.
            List<BlockPos> list = new ArrayList<>();
            // A resting set keeps its key with an empty list rather than being removed.
            if (!resting.contains(id)) {
                list.addAll(dmz.getOrDefault(id, List.of()));
                // Duplicates already inside dmz's list are kept; loose positions are added only if
                // absent. For example, namek [b] plus loose [c, b] gives [b, c].
                for (BlockPos pos : loose.getOrDefault(id, List.of())) if (!list.contains(pos)) list.add(pos);
            }
            out.put(id, list);
        }
        return out;
    }

    // -------------------------------------------------------------------------------------------------
    // The channel. Server → client.
    // -------------------------------------------------------------------------------------------------

    public static void register(SimpleChannel net) {
        channel = net;
        net.messageBuilder(Resting.class, ID, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(Resting::write).decoder(Resting::read).consumerMainThread(Resting::handle).add();
    }

    public record Resting(Set<String> sets) {
        static final int MOST = 64; // most sets in one packet

        void write(FriendlyByteBuf buf) {
            List<String> list = new ArrayList<>(sets);
            // Only the first MOST sets are written; with 70 resting sets, 6 are dropped and the
            // count says 64 so it matches the strings that follow.
            buf.m_130130_(Math.min(MOST, list.size()));
            for (int i = 0; i < Math.min(MOST, list.size()); i++) buf.m_130072_(list.get(i), 128);
        }

        static Resting read(FriendlyByteBuf buf) {
            // The count from the wire is clamped to 0..MOST, so a negative or oversized count
            // never loops past 64 reads.
            int n = Math.min(MOST, Math.max(0, buf.m_130242_()));
            Set<String> sets = new LinkedHashSet<>();
            // The 128 limit matches the one used in write.
            for (int i = 0; i < n; i++) sets.add(buf.m_130136_(128));
            return new Resting(sets);
        }

        void handle(Supplier<NetworkEvent.Context> ctx) {
            // Runs on the main thread; the set is copied again in Known.set.
            ctx.get().enqueueWork(() -> Known.set(sets));
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * The client's copy of the resting sets, as the last packet gave them.
     */
    public static final class Known {
        /**
         * Volatile so a reader on another thread sees the newest immutable copy.
         */
        private static volatile Set<String> sets = Set.of();

        private Known() {}

        static void set(Set<String> now) {
            sets = Set.copyOf(now); // an immutable copy, read from other threads
        }

        public static boolean stone(String setId) {
            // A null id is never resting.
            return setId != null && sets.contains(setId);
        }

        public static void clear() {
            sets = Set.of();
        }
    }

    /**
     * Tests without a server or a client: the on/off switch, the packet round trip, the client's copy and
     * the radar filter. Returns one line per failure.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        List<String> ids = List.of("earth", "namek", "sparking_black_star");
        Set<String> r = resting(true, ids, id -> "earth".equals(id));
        if (!r.equals(Set.of("earth")) || !resting(false, ids, id -> true).isEmpty()) {
            wrong.add("resting sets: " + r + " - or the switch off still sends a set");
        }
        Resting back = Resting.read(wire(new Resting(r)));
        Resting none = Resting.read(wire(new Resting(Set.of())));
        if (!back.sets().equals(r) || !none.sets().isEmpty()) {
            wrong.add("the resting sets do not survive the wire: " + back.sets() + " / " + none.sets());
        }

        // the client follows the last packet, both when a rest starts and when it ends
        Known.set(back.sets());
        boolean seen = Known.stone("earth") && !Known.stone("namek") && !Known.stone(null);
        // This leaves the client copy empty after check() runs.
        Known.set(none.sets());
        if (!seen || Known.stone("earth")) {
            wrong.add("the client's copy does not follow the last packet (start and end of a rest)");
        }

        // the radar leaves resting sets out, merges loose balls without doubles and leaves its input alone
        BlockPos a = new BlockPos(1, 64, 1);
        BlockPos b = new BlockPos(5, 70, 5);
        BlockPos c = new BlockPos(9, 60, 9);
        Map<String, List<BlockPos>> dmz = new LinkedHashMap<>();
        dmz.put("earth", List.of(a));
        dmz.put("namek", List.of(b));
        Map<String, List<BlockPos>> loose = Map.of("namek", List.of(c, b), "datapack", List.of(c));
        Map<String, List<BlockPos>> out = radar(dmz, Set.of("earth"), loose);
        if (!out.get("earth").isEmpty()
            || !out.get("namek").equals(List.of(b, c))
            || !out.get("datapack").equals(List.of(c))
            || !dmz.get("earth").equals(List.of(a))) {
            wrong.add("radar: a resting set still shows, a loose ball is missing or doubled, or DragonMineZ' list was changed: " + out);
        }
        Map<String, List<BlockPos>> mutant = radar(dmz, Set.of(), loose);
        // This proves the empty earth list above comes from the resting filter and not from
        // something else.
        if (mutant.get("earth").isEmpty()) wrong.add("mutant 'no resting filter' is not told apart");
        return wrong;
    }

    private static FriendlyByteBuf wire(Resting r) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        r.write(buf);
        return buf;
    }
}
