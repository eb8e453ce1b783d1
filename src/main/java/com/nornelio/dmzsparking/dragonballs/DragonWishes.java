package com.nornelio.dmzsparking.dragonballs;

import com.dragonminez.common.dragonball.DragonDefinition;
import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.form.SparkingServerConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Number of wishes a summoned dragon grants, decided once when it joins the
 * level, stored on the entity and sent to the clients tracking it.
 *
 * With Shenron's story wishes turned on in the config, Shenron grants three
 * wishes once its caller has completed the new guardian quest, otherwise one.
 * Every other dragon keeps DragonMineZ' number.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class DragonWishes {
    static final String TAG = "dmzsparking.wishes";
    static final String GUARDIAN = "android_saga:21";
    public static final int ID = 78;

    private static SimpleChannel channel;

    private DragonWishes() {
    }

    /**
     * With story wishes on, Shenron ignores DragonMineZ' number: 3 with the guardian quest done,
     * otherwise 1.
     */
    static int count(String dragonId, int dmz, boolean story, boolean guardian) {
        return story && "shenron".equals(dragonId) ? (guardian ? 3 : 1) : dmz;
    }

    /** DragonMineZ number or, where set, the number previously taken. */
    public static int countOf(DragonWishEntity dragon) {
        DragonDefinition d = dragon.getDragonDefinition();
        // A dragon without a definition counts as one wish.
        int dmz = d == null ? 1 : d.getWishCount();
        // A stored number is read as at least 1, so a stored 0 or a negative one grants a single
        // wish.
        return dragon.getPersistentData().m_128441_(TAG)
                ? Math.max(1, dragon.getPersistentData().m_128451_(TAG)) : dmz;
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof DragonWishEntity dragon)
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        DragonDefinition d = dragon.getDragonDefinition();
        if (d == null) return;

        // Decided only the first time; the value on the entity keeps a later join of the same
        // dragon from rolling again.
        if (!dragon.getPersistentData().m_128441_(TAG)) {
            // The caller is looked up by owner name; when that player is offline the quest counts
            // as not done, so Shenron grants 1.
            ServerPlayer caller = level.m_7654_().m_6846_()
                    .m_11255_(dragon.getOwnerName());
            boolean guardian = caller != null && StatsProvider.get(
                    StatsCapability.INSTANCE, caller)
                    .map(s -> s.getPlayerQuestData().isQuestCompleted(GUARDIAN))
                    .orElse(false);
            int n = count(d.getId(), d.getWishCount(),
                    SparkingServerConfig.shenronStoryWishes(), guardian);
            dragon.getPersistentData().m_128405_(TAG, n);
            DMZSparking.LOGGER.info("[Dragon] {} called by {} grants {} wish(es) ({}).",
                    d.getId(), dragon.getOwnerName(), n,
                    "shenron".equals(d.getId()) ? (guardian
                            ? "the new guardian is there" : "no new guardian yet")
                            : "DragonMineZ' number");
        }
        // Sent on every join, including ones where the number was already stored.
        channel().send(PacketDistributor.TRACKING_ENTITY.with(() -> dragon),
                new Count(dragon.m_19879_(), countOf(dragon)));
    }

    /** Sends the number of an already summoned dragon to a player who starts tracking it. */
    @SubscribeEvent
    public static void onTrack(PlayerEvent.StartTracking event) {
        if (!(event.getTarget() instanceof DragonWishEntity dragon)
                || !(event.getEntity() instanceof ServerPlayer player)
                || !dragon.getPersistentData().m_128441_(TAG)) {
            return;
        }
        channel().send(PacketDistributor.PLAYER.with(() -> player),
                new Count(dragon.m_19879_(), countOf(dragon)));
    }

    private static SimpleChannel channel() {
        // register must run before any dragon joins a server level, or there is no channel to send
        // on.
        return channel;
    }

    public static void register(SimpleChannel simpleChannel) {
        channel = simpleChannel;
        // ID is this message's index on the shared channel and must differ from the channel's
        // other messages.
        simpleChannel.messageBuilder(Count.class, ID, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Count::write).decoder(Count::read)
                .consumerMainThread(Count::handle)
                .add();
    }

    public static List<String> check() {
        List<String> bad = new ArrayList<>();
        // Only Shenron with story wishes on follows the guardian;
        // other dragons keep their number.
        if (count("shenron", 1, true, false) != 1
                || count("shenron", 1, true, true) != 3
                || count("porunga", 3, true, false) != 3
                || count("shenron", 1, false, true) != 1
                || count("black_star", 7, true, true) != 7) {
            bad.add("Shenron's wishes do not follow the new guardian, or another dragon's number changed");
        }
        return bad;
    }

    /** Number of wishes to the client. */
    public record Count(int entityId, int wishes) {
        void write(FriendlyByteBuf buf) {
            // Written and read in the same order: entity id, then wishes.
            buf.m_130130_(entityId);
            buf.m_130130_(wishes);
        }

        static Count read(FriendlyByteBuf buf) {
            // The client clamps the count to 1..10, e.g. 12 is read as 10 and 0 as 1.
            return new Count(buf.m_130242_(), Math.max(1, Math.min(10, buf.m_130242_())));
        }

        void handle(Supplier<NetworkEvent.Context> ctx) {
            // Runs on the main thread and only on a client, where Known is read.
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> Known.put(entityId, wishes)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Wish counts last received on the client, by entity id; cleared once more
     *  than 64 are kept. */
    public static final class Known {
        private static final Map<Integer, Integer> COUNTS = new ConcurrentHashMap<>();

        private Known() {
        }

        static void put(int entityId, int wishes) {
            // Clears the whole map once it holds more than 64 entries, keeping it small; ids
            // dropped this way fall back in of().
            if (COUNTS.size() > 64) COUNTS.clear();
            COUNTS.put(entityId, wishes);
        }

        /** The count last received for the entity, otherwise the fallback. */
        public static int of(int entityId, int fallback) {
            return COUNTS.getOrDefault(entityId, fallback);
        }
    }
}
