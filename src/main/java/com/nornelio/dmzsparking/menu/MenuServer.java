package com.nornelio.dmzsparking.menu;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.PackagePause;
import com.nornelio.dmzsparking.dev.DevMode;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.form.SparkingServerConfig;
import com.nornelio.dmzsparking.origin.PrologueReset;
import com.nornelio.dmzsparking.story.ManualStart;
import com.nornelio.dmzsparking.story.Present;
import com.nornelio.dmzsparking.story.Stages;
import com.nornelio.dmzsparking.story.StoryController;
import com.nornelio.dmzsparking.story.StorySnapshot;
import com.nornelio.dmzsparking.story.StoryTracker;

import io.netty.buffer.Unpooled;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The menu's server side: answers each request with a fresh snapshot, throttled per player and
 * per kind (refresh or action), and tells the clients which story mode the menu shows.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class MenuServer {
    /** The fewest ticks between two answers of one kind. */
    static final int MIN_TICKS_BETWEEN = 10; // 0,5 Sekunden bei 20 TPS

    /**
     * Refreshes and actions keep separate clocks, so a refresh never uses up the slot of a button
     * press, or the other way round.
     */
    private static final Map<UUID, Integer> lastRefresh = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> lastAction = new ConcurrentHashMap<>();

    private MenuServer() {}

    /** Has enough time passed for an answer?
     *
     * A shrinking clock means there was a restart, and then the rule starts over.
     */
    public static boolean answers(Integer last, int now) {
        // With last = 100: now 105 is refused, 110 is answered, and 50 (the clock started over) is
        // answered.
        return last == null || now - last >= MIN_TICKS_BETWEEN || now < last;
    }

    /** A request from the player. */
    static void handle(ServerPlayer player, MenuRequestC2SPacket.Action action) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        int now = server.m_129921_();
        Map<UUID, Integer> clock = action == MenuRequestC2SPacket.Action.REFRESH ? lastRefresh : lastAction;
        // A throttled request gets no snapshot at all.
        if (!answers(clock.get(player.m_20148_()), now)) return;
        // The time is stored before the action runs, so an action that does nothing still uses the
        // slot.
        clock.put(player.m_20148_(), now);
        // Timing starts after the throttle, so it covers the action and the snapshot build but not
        // the send.
        long started = System.nanoTime();

        String notice = "";
        switch (action) {
            case TRACK_ON -> StoryTracker.setOn(player, true);
            case TRACK_OFF -> StoryTracker.setOn(player, false);
            case FACE -> notice = StorySnapshot.face(player);
            // Story actions run only in dynamic mode. Otherwise the notice stays empty, but the
            // player still gets a snapshot.
            case SKIP -> {
                if (StoryController.dynamic()) notice = StoryController.skip(player);
            }
            case LOCATE_ARENA -> {
                // This action is always refused, and the notice stays empty.
                PackagePause.refuse(player, "arena");
            }
            case START_QUEST -> {
                if (StoryController.dynamic()) notice = ManualStart.start(player);
            }
            case SUMMON_AGAIN -> {
                if (StoryController.dynamic()) notice = ManualStart.summonAgain(player);
            }
            case CONTINUE_TALK -> notice = Present.resume(player)
                    ? "conversation continued" : "nothing paused";
            case SKIP_PROLOGUE -> {
                if (StoryController.dynamic()) notice = PrologueReset.skipOwn(player);
            }
            /* Only an operator may change whether allies fight; anyone else gets a notice
             * instead of nothing. */
            case ALLIES_ON, ALLIES_OFF -> {
                if (!player.m_20310_(2)) {
                    notice = "only an operator can change this";
                } else {
                    boolean on = action == MenuRequestC2SPacket.Action.ALLIES_ON;
                    notice = SparkingServerConfig.setAlliesFight(on)
                            ? "allies fight: " + (on ? "on" : "off")
                            : "the server's settings are not loaded";
                }
            }
            case GIVE_UP -> {
                if (StoryController.dynamic()) notice = Stages.giveUp(player);
            }
            // REFRESH lands here: nothing changes and only a fresh snapshot is sent.
            default -> {}
        }

        // Refreshes stay out of the log. Every other action is logged, even when it did nothing.
        if (action != MenuRequestC2SPacket.Action.REFRESH) {
            DMZSparking.LOGGER.info("[Menu] {}: {}{}", player.m_36316_().getName(), action,
                    notice.isEmpty() ? "" : " - " + notice);
        }

        MenuSnapshotS2CPacket snapshot = StorySnapshot.build(player, notice);
        /* Timed only in dev mode. */
        if (DevMode.on()) measure(player, action, System.nanoTime() - started, snapshot);
        SparkingNetwork.sendMenu(player, snapshot);
    }

    /** Logs how long an answer took and how many bytes its snapshot encodes to. */
    private static void measure(ServerPlayer player, MenuRequestC2SPacket.Action action,
                                long ruleNanos, MenuSnapshotS2CPacket snapshot) {
        /* A refresh that took less than a millisecond is not worth a report. */
        if (action == MenuRequestC2SPacket.Action.REFRESH && ruleNanos < 1_000_000) return;
        // The snapshot is encoded a second time into a scratch buffer only to count its bytes. The
        // finally block frees the buffer even if encoding throws.
        io.netty.buffer.ByteBuf buf = Unpooled.buffer();
        try {
            snapshot.encode(new FriendlyByteBuf(buf));
            DMZSparking.LOGGER.info("[MenuTempo] server {} {}: action+snapshot {} ms, {} bytes",
                    player.m_36316_().getName(), action, String.format(Locale.ROOT, "%.2f", ruleNanos / 1e6),
                    buf.writerIndex());
        } finally {
            buf.release();
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            /* Tell the client which story mode the menu shows. */
            SparkingNetwork.sendMenuMode(sp, new MenuModeS2CPacket(StoryController.dynamic()));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping both clocks keeps the maps to online players, and a player who logs back in is
        // answered at once.
        lastRefresh.remove(event.getEntity().m_20148_());
        lastAction.remove(event.getEntity().m_20148_());
    }

    /** Tells every player's menu the story mode again when the server config is reloaded. */
    @Mod.EventBusSubscriber(modid = "dmzsparking", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ConfigWatch {
        private ConfigWatch() {}

        @SubscribeEvent
        public static void onReload(ModConfigEvent.Reloading event) {
            // Reloads of any other config are ignored.
            if (event.getConfig().getSpec() != SparkingServerConfig.SPEC) return;
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // Without a running server there is no one to tell.
            if (server == null) return;
            // The send runs through server.execute, and one packet is built and sent to every
            // player.
            server.execute(() -> {
                MenuModeS2CPacket packet = new MenuModeS2CPacket(StoryController.dynamic());
                for (ServerPlayer sp : server.m_6846_().m_11314_()) {
                    SparkingNetwork.sendMenuMode(sp, packet);
                }
            });
        }
    }
}
