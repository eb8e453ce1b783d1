package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.client.MomentSky;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Server side of the story moments: keeps which figure holds which posture and
 * which players are under a darkened sky, and tells the clients concerned.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class MomentNet {

    /**
     * Message indices on the channel given to register; each must differ from every other message
     * on that channel, and both sides must use the same numbers.
     */
    static final int POSE = 103;
    static final int SKY = 104;

    /** How many game ticks a darkened sky lasts at most. */
    static final long SKY_MOST = 4_800L;

    /**
     * Each user copies this into a local once, so the null check and the send see the same
     * channel.
     */
    private static volatile SimpleChannel channel;

    /**
     * The posture each figure holds. NONE is never stored: it is the absence
     * of a hold.
     */
    private static final Map<UUID, MomentPose.Posture> HELD = new ConcurrentHashMap<>();

    /**
     * A darkness around a spot in a world. {@code until} is the last game tick
     * it still holds.
     */
    private record Dark(ResourceKey<Level> world, Vec3 at, long until) {}
    private static final Map<UUID, Dark> DARK = new ConcurrentHashMap<>();

    /** Players last told that their sky is dark. */
    private static final Set<UUID> DARK_SENT = ConcurrentHashMap.newKeySet();

    private MomentNet() {}

    public static void register(SimpleChannel on) {
        on.messageBuilder(PoseS2C.class, POSE, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PoseS2C::encode)
                .decoder(PoseS2C::new)
                .consumerMainThread(PoseS2C::handle)
                .add();
        on.messageBuilder(SkyS2C.class, SKY, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SkyS2C::encode)
                .decoder(SkyS2C::new)
                .consumerMainThread(SkyS2C::handle)
                .add();
        // Set only after both messages are added, so no sender can use a channel missing them.
        channel = on;
    }

    /**
     * Holds the posture, or lets it go with NONE. Only an actual change is sent
     * to the watchers.
     */
    static void hold(Entity figure, MomentPose.Posture posture, boolean atOnce) {
        // A slap is never stored; slap() sends it without touching HELD.
        if (figure == null || posture == MomentPose.Posture.SLAP) return;
        // Both branches return the previous hold, or null when there was none.
        var was = posture == MomentPose.Posture.NONE
                ? HELD.remove(figure.m_20148_())
                : HELD.put(figure.m_20148_(), posture);
        // Sends nothing when the posture is already held, or when NONE releases a figure that held
        // nothing.
        if (was == posture || (posture == MomentPose.Posture.NONE && was == null)) return;
        toWatchers(figure, new PoseS2C(figure.m_20148_(), posture, atOnce));
    }

    /** A slap is sent once and never held. */
    static void slap(Entity figure) {
        if (figure != null) toWatchers(figure, new PoseS2C(figure.m_20148_(), MomentPose.Posture.SLAP, false));
    }

    static MomentPose.Posture held(UUID figure) {
        return HELD.getOrDefault(figure, MomentPose.Posture.NONE);
    }

    private static void toWatchers(Entity figure, PoseS2C packet) {
        var on = channel;
        if (on != null && !figure.m_9236_().f_46443_) {
            on.send(PacketDistributor.TRACKING_ENTITY.with(() -> figure), packet);
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        var posture = HELD.get(event.getTarget().m_20148_());
        var on = channel;
        // A player who starts watching late gets the current hold with atOnce set, so the figure
        // shows fully posed instead of blending in.
        if (posture != null && on != null && event.getEntity() instanceof ServerPlayer player) {
            on.send(PacketDistributor.PLAYER.with(() -> player),
                    new PoseS2C(event.getTarget().m_20148_(), posture, true));
        }
    }

    /** A figure that leaves its level drops its hold. */
    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        // Dropping the hold here sends nothing to watchers.
        if (!event.getLevel().m_5776_()) HELD.remove(event.getEntity().m_20148_());
    }

    /**
     * Darkens the sky for everyone who can see the owner's spot, until
     * {@link #light} takes it back or {@link #SKY_MOST} ticks have passed.
     */
    static void darken(ServerPlayer owner, Vec3 at) {
        var level = owner.m_284548_();
        // For example, at game tick 1000 this gives until = 5800. A second darken by the same
        // owner replaces the spot and restarts the clock.
        DARK.put(owner.m_20148_(), new Dark(level.m_46472_(), at,
                level.m_46467_() + SKY_MOST));
    }

    static void light(UUID owner) {
        DARK.remove(owner);
    }

    static boolean dark(UUID owner) {
        return DARK.containsKey(owner);
    }

    /**
     * Every ten ticks, works out who is in the audience of a darkness and tells
     * each player whose sky has changed.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Keeps running while DARK_SENT is non-empty, so players still learn their sky is light
        // after the last darkness is gone.
        if (event.phase != TickEvent.Phase.END
                || (DARK.isEmpty() && DARK_SENT.isEmpty())) return;
        var server = event.getServer();
        // The audience is worked out only on ticks whose game time is a multiple of ten, so
        // changes reach players up to ten ticks late.
        if (server.m_129783_().m_46467_() % 10 != 0) return;

        // The union of all audiences. A player seeing several darknesses counts once and is lit
        // only when in none.
        Set<UUID> see = new HashSet<>();
        for (var loan : DARK.entrySet()) {
            var owner = server.m_6846_().m_11259_(loan.getKey());
            ServerLevel level = server.m_129880_(loan.getValue().world());
            if (owner == null || level == null
                    || level.m_46467_() > loan.getValue().until()) {
                // Expired, or its owner or its world is gone.
                DARK.remove(loan.getKey(), loan.getValue());
                continue;
            }
            // Only while the owner is still in the darkened world.
            if (owner.m_9236_() == level) {
                for (var watcher : ClassicScenes.audience(level, loan.getValue().at(), owner)) {
                    see.add(watcher.m_20148_());
                }
            }
        }
        for (var player : server.m_6846_().m_11314_()) {
            boolean under = see.contains(player.m_20148_());
            boolean was = DARK_SENT.contains(player.m_20148_());
            // Only a change is sent, so DARK_SENT always mirrors the last message each online
            // player got.
            if (under != was) sky(player, under);
        }
        // Forget players who are no longer online.
        DARK_SENT.removeIf(id -> server.m_6846_().m_11259_(id) == null);
    }

    /**
     * With no channel nothing is sent and DARK_SENT stays as it was, so the same change is tried
     * again at the next check.
     */
    private static void sky(ServerPlayer player, boolean dark) {
        var on = channel;
        if (on == null) return;
        on.send(PacketDistributor.PLAYER.with(() -> player), new SkyS2C(dark));
        if (dark) DARK_SENT.add(player.m_20148_());
        else DARK_SENT.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The darkness a player owns ends with their logout. Its audience is lit at the next
        // check.
        DARK.remove(event.getEntity().m_20148_());
        DARK_SENT.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        HELD.clear();
        DARK.clear();
        DARK_SENT.clear();
    }

    public record SkyS2C(boolean dark) {
        public SkyS2C(FriendlyByteBuf buffer) {
            this(buffer.readBoolean());
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.writeBoolean(dark);
        }

        public void handle(Supplier<NetworkEvent.Context> supplier) {
            var context = supplier.get();
            // The work is queued to the main thread and runs only on a client distribution.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> MomentSky.apply(dark)));
            context.setPacketHandled(true);
        }
    }

    public record PoseS2C(UUID figure, MomentPose.Posture posture, boolean atOnce) {
        public PoseS2C(FriendlyByteBuf buffer) {
            // Fields are read in the order encode writes them: UUID, posture ordinal as a byte,
            // then atOnce.
            this(buffer.m_130259_(), posture(buffer.readByte()), buffer.readBoolean());
        }

        /** An unknown ordinal reads as NONE. */
        private static MomentPose.Posture posture(int ordinal) {
            var all = MomentPose.Posture.values();
            // A negative or too-large ordinal becomes NONE instead of throwing.
            return ordinal >= 0 && ordinal < all.length ? all[ordinal] : MomentPose.Posture.NONE;
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130077_(figure);
            // The ordinal goes out as one byte, so both sides need Posture in the same order.
            buffer.writeByte(posture.ordinal());
            buffer.writeBoolean(atOnce);
        }

        public void handle(Supplier<NetworkEvent.Context> supplier) {
            var context = supplier.get();
            // Runs only on the client.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> MomentPose.hold(figure, posture, atOnce)));
            context.setPacketHandled(true);
        }
    }
}
