package com.nornelio.dmzsparking.origin;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * DragonMineZ opens a HUD tutorial window for a new character. While it stands, the
 * arrival on the island does not come. The client reports the tutorial's open/closed;
 * this file answers only one question: who is held right now.
 *
 * The arrival does not wait forever: a client that never reports "closed" would
 * otherwise hold it for good. A hold older than {@link #MOST_TICKS} is released.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class HudTutorialHold {

    static final int ID = 44;

    /** Five minutes (6000 server ticks). */
    static final long MOST_TICKS = 6000L;

    /** Since when the tutorial stands (server tick) - absent: closed. */
    private static final Map<UUID, Long> OPEN_SINCE = new ConcurrentHashMap<>();

    /**
     * Volatile because register() and tell() may run on different threads; tell() reads it once
     * into a local.
     */
    private static volatile SimpleChannel channel;

    private HudTutorialHold() {}

    /** Registers the client-to-server message on the channel and keeps the channel. */
    public static void register(SimpleChannel on) {
        // The handler runs on the main thread, so reported() and holds() see the map from the same
        // thread that ticks the arrival.
        on.messageBuilder(HudTutorialC2S.class, ID, NetworkDirection.PLAY_TO_SERVER)
                .encoder(HudTutorialC2S::encode).decoder(HudTutorialC2S::new)
                .consumerMainThread(HudTutorialC2S::handle).add();
        // The channel is kept only after the message is registered. Until then, tell() sends
        // nothing.
        channel = on;
    }

    /** The client's half: tells the server whether the tutorial is open. No channel, no tell. */
    public static void tell(boolean open) {
        SimpleChannel on = channel;
        if (on != null) on.sendToServer(new HudTutorialC2S(open));
    }

    /** A tell from the client: the hold is set or dropped - a double report changes nothing. */
    static void reported(ServerPlayer player, boolean open) {
        // Without a server, no report is recorded, and holds() answers false for the same case.
        if (player.m_20194_() == null) return;
        if (!open) {
            OPEN_SINCE.remove(player.m_20148_());
            return;
        }
        // putIfAbsent keeps the first timestamp, so repeated "open" reports never extend the hold
        // and only the first one is logged. An entry past MOST_TICKS stays until a "closed" report
        // or logout, so a later "open" report does not start a new wait.
        if (OPEN_SINCE.putIfAbsent(player.m_20148_(), (long) player.m_20194_().m_129921_()) == null) {
            DMZSparking.LOGGER.debug("[Origin] {}: DragonMineZ' HUD tutorial is open - an arrival "
                    + "on the island waits for it.", player.m_36316_().getName());
        }
    }

    /**
     * The arrival waits while the tutorial stands - and stops waiting after {@link #MOST_TICKS},
     * so a lost "closed" report cannot hold the arrival forever.
     */
    static boolean holds(ServerPlayer player) {
        if (player.m_20194_() == null) return false;
        return holds(OPEN_SINCE.get(player.m_20148_()), player.m_20194_().m_129921_());
    }

    /** The pure hold test: no open tutorial - no wait; a wait past {@link #MOST_TICKS} - none either. */
    static boolean holds(Long openSince, long now) {
        // The window is half-open. With openSince 100, the hold lasts through tick 6099 and ends
        // at 6100 (100 + MOST_TICKS). The probe below checks both edges.
        return openSince != null && now - openSince < MOST_TICKS;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A re-login starts with no hold until the client reports again.
        OPEN_SINCE.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        OPEN_SINCE.clear();
    }

    /**
     * Self-test: the hold starts, lasts and ends. "" = fine, otherwise what went wrong.
     */
    static String probe() {
        StringBuilder wrong = new StringBuilder();
        if (holds(null, 100L)) wrong.append("the arrival waits without a tutorial open; ");
        if (!holds(100L, 100L) || !holds(100L, 100L + MOST_TICKS - 1)) {
            wrong.append("the arrival does not wait while the tutorial is open; ");
        }
        if (holds(100L, 100L + MOST_TICKS)) {
            wrong.append("the wait has no end - a client that never says 'closed' would hold "
                    + "the arrival for good; ");
        }
        return wrong.toString();
    }
}
