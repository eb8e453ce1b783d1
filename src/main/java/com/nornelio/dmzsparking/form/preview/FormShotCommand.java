package com.nornelio.dmzsparking.form.preview;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * {@code formshot} - asks the client of a player with an active form comparison
 * to take a picture, in the state {@code rest} or {@code charge}.
 *
 * <p>Every picture of a session is taken from one fixed spot at a cardinal
 * facing - the anchor of the session, set by the first picture in a dimension.
 *
 * <p>While a picture is taken the overworld is set to noon and clear weather;
 * afterwards the time, the weather and the player's position and facing are
 * put back. The saved state is kept in a {@link ShotLedger}, which hands it out
 * only once, so no path can restore twice.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class FormShotCommand {

    /** How long the client has to answer, in server ticks (35 s). */
    private static final int SERVER_TICKS = 700;

    /**
     * State saved before a shot: the player's dimension, position and facing, the overworld's day
     * time and weather, and the server tick at which it was saved, so the time can be moved on
     * when it is restored.
     */
    private record Before(ResourceKey<Level> dimension,
                          double x, double y, double z, float yaw, float pitch,
                          long dayTime, int clearTime, int rainTime, int thunderTime,
                          boolean raining, boolean thundering, int tick) {
    }

    /** The standing spot and the cardinal the views are taken from; both fixed for a session. */
    private record Anchor(ResourceKey<Level> dimension, double x, double y, double z, float yaw) {
    }

    /**
     * At most one open shot per player. Its entry is removed only by restore.
     */
    private static final ShotLedger<Before> LEDGER = new ShotLedger<>();

    /** Where each player's pictures of this session are taken from. */
    private static final Map<UUID, Anchor> ANCHORS = new HashMap<>();

    private FormShotCommand() {
    }

    /**
     * formshot <state> [label]. The label is greedy and takes the rest of the line, spaces
     * included. Without one, an empty label is sent.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("formshot")
                .then(Commands.m_82129_("state", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.m_82970_(List.of("rest", "charge"), b))
                        .executes(c -> shot(c, ""))
                        .then(Commands.m_82129_("label", StringArgumentType.greedyString())
                                .executes(c -> shot(c, StringArgumentType.getString(c, "label")))));
    }

    /**
     * Every check runs before anything in the world is changed. Returns 1 only when the packet
     * went out.
     */
    private static int shot(CommandContext<CommandSourceStack> c, String label) {
        CommandSourceStack source = c.getSource();
        var player = FormLookCommand.gate(source);
        if (player == null) {
            return 0;
        }
        String state = StringArgumentType.getString(c, "state");
        if (!state.equals("rest") && !state.equals("charge")) {
            source.m_81352_(Component.m_237113_("Say rest or charge."));
            return 0;
        }
        if (!FormLookCommand.comparing(player)) {
            source.m_81352_(Component.m_237113_(
                    "No comparison is active on you - start one first: /dmzsparking test formlook <group.form> current|proposal..."));
            return 0;
        }
        var server = source.m_81377_();
        // Refused here because begin would keep the first saved state anyway, while the world and
        // the player would still be moved a second time.
        if (LEDGER.holds(player.m_20148_())) {
            source.m_81352_(Component.m_237113_("A picture is still being taken - wait for it (at most 35 s)."));
            return 0;
        }
        // The world now and the place to shoot from, before anything is touched.
        ServerLevel level = player.m_284548_();
        ServerLevel overworld = server.m_129783_();
        ServerLevelData data = (ServerLevelData) overworld.m_6106_();
        // Saved before the anchor is applied and the time is changed, so it holds what the player
        // and the world had.
        Before before = new Before(level.m_46472_(),
                player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_(),
                overworld.m_46468_(), data.m_6537_(), data.m_6531_(), data.m_6558_(),
                data.m_6533_(), data.m_6534_(), server.m_129921_());

        Anchor anchor = ANCHORS.get(player.m_20148_());
        // A new anchor is set only when there is none or the dimension differs. Otherwise it is
        // kept even if the player has walked away.
        boolean fresh = anchor == null || !anchor.dimension().equals(level.m_46472_());
        if (fresh) {
            // Yaw is rounded to the nearest multiple of 90: 100 gives 90, 135 gives 180, -50 gives
            // -90.
            anchor = new Anchor(level.m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    Math.round(player.m_146908_() / 90.0F) * 90.0F);
            ANCHORS.put(player.m_20148_(), anchor);
        }
        // Registered before the world is touched, so every failure below finds a state to restore.
        // The deadline is 700 ticks from now.
        LEDGER.begin(player.m_20148_(), before, server.m_129921_() + SERVER_TICKS);

        try {
            // Noon of the current day, clear weather.
            long dayTime = overworld.m_46468_();
            // Goes back or forward to tick 6000 of the current 24000-tick day: 30500 has 6500 into
            // the day, giving 30000. floorMod keeps a negative time on the right day.
            overworld.m_8615_(dayTime - Math.floorMod(dayTime, 24000L) + 6000);
            overworld.m_8606_(12000, 0, false, false);
            // Put the player on the anchor, level pitch.
            player.m_8999_(level, anchor.x(), anchor.y(), anchor.z(), anchor.yaw(), 0.0F);
            // The anchor's yaw travels in the packet.
            if (!FormLookNet.send(player, new FormLookNet.Look(
                    (byte) 5, label, state, Float.floatToIntBits(anchor.yaw()), 0))) {
                // Throwing sends this case through the catch below, so the time and weather are
                // put back too.
                throw new IllegalStateException("the comparison is not registered on this server's channel");
            }
        } catch (RuntimeException e) {
            // This ends the ledger entry, so the timeout and logout paths later find nothing to
            // restore.
            restore(server, player.m_20148_(), "the shot could not start: " + e.getMessage());
            source.m_81352_(Component.m_237113_("No picture: " + e.getMessage()));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Picture '" + state + "'"
                + (fresh ? " - anchor set here, every picture of this session is taken from it" : "")
                + ". Noon and clear weather until it is taken; "
                + (state.equals("charge") ? "hold DragonMineZ' charge key until it is taken." : "keep your hands off keys and mouse.")), false);
        return 1;
    }

    /** Called when the client reports the picture taken, or that it failed. */
    static void done(ServerPlayer player, boolean ok, String note) {
        // A report arriving after the shot already ended by timeout, logout or dimension change
        // finds no entry and changes nothing.
        if (LEDGER.holds(player.m_20148_())) {
            restore(player.m_20194_(), player.m_20148_(), ok ? null : note);
        }
    }

    /**
     * Ends the entry first, so a second call for the same id returns false and writes nothing. A
     * null reason means success and adds nothing to the message.
     */
    private static boolean restore(MinecraftServer server, UUID id, String why) {
        Before before = LEDGER.end(id);
        if (before == null || server == null) {
            return false;
        }
        List<String> back = new ArrayList<>();
        ServerLevel overworld = server.m_129783_();
        // With the daylight cycle on, the saved time moves on by the ticks that passed meanwhile.
        boolean moving = overworld.m_46469_().m_46207_(GameRules.f_46140_);
        // With the cycle on, a time saved as 1000 at tick 5000 and restored at tick 5300 becomes
        // 1300. With the cycle off it stays 1000.
        long skipped = moving ? server.m_129921_() - before.tick() : 0L;
        overworld.m_8615_(before.dayTime() + skipped);
        back.add("time");
        ServerLevelData data = (ServerLevelData) overworld.m_6106_();
        data.m_6393_(before.clearTime());
        data.m_6399_(before.rainTime());
        data.m_6398_(before.thunderTime());
        data.m_5565_(before.raining());
        data.m_5557_(before.thundering());
        back.add("weather");
        var player = server.m_6846_().m_11259_(id);
        // Position and facing are put back only when the player is online and still in the saved
        // dimension. Otherwise only time and weather are restored.
        if (player != null && player.m_9236_().m_46472_().equals(before.dimension())) {
            player.m_8999_(player.m_284548_(), before.x(), before.y(), before.z(), before.yaw(), before.pitch());
            back.add("position and facing");
        }
        String said = "[formshot] put back: " + String.join(", ", back)
                + (why == null ? "" : " (" + why + ")");
        DMZSparking.LOGGER.info("{} for {}", said, id);
        if (player != null) {
            player.m_213846_(Component.m_237113_(said));
        }
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so each tick checks the deadlines once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server != null) {
            // due returns a separate list, so restore can remove entries while this loops.
            LEDGER.due(server.m_129921_()).forEach(id -> restore(server, id,
                    "no answer from the client in 35 s"));
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Runs on every logout. With no open shot, restore returns false and does nothing.
        restore(event.getEntity().m_20194_(), event.getEntity().m_20148_(), "logged out");
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // The saved position belongs to the old dimension, so only time and weather come back
        // here.
        restore(event.getEntity().m_20194_(), event.getEntity().m_20148_(), "world changed");
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // ids is a copy, so restore can remove entries while this loops. Anchors survive logouts
        // and are dropped only here.
        LEDGER.ids().forEach(id -> restore(event.getServer(), id, "server stopping"));
        ANCHORS.clear();
    }
}
