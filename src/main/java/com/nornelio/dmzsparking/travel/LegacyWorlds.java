package com.nornelio.dmzsparking.travel;

import com.nornelio.dmzsparking.DMZSparking;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Dimensions that released versions shipped. Placeholder dimensions are kept closed:
 * their old folders on disk are deleted once, travel into them is cancelled, and
 * players found inside them are moved out.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class LegacyWorlds {
    /**
     * Holds only static handlers, so no instances are made.
     */
    private LegacyWorlds() {}

    /** What released versions shipped. */
    static final Set<String> SHIPPED = Set.of(
            "beerus_planet", "frost_origin", "future_earth", "namek_origin", "new_namek",
            "null_realm", "ship_interiors", "space", "universal_arena", "vampa",
            "vegeta", "yardrat", "zeno_expo", "zeno_palace");

    /** Shipped dimensions that are only placeholders. */
    static final Set<String> PLACEHOLDERS = Set.of("zeno_expo");

    /**
     * Null dimensions and other namespaces are never placeholders.
     */
    static boolean placeholder(ResourceKey<Level> dimension) {
        return dimension != null && dimension.m_135782_().m_135827_().equals("dmzsparking")
                && PLACEHOLDERS.contains(dimension.m_135782_().m_135815_());
    }

    /**
     * Kept at <world>/dmzsparking, one cleared id per line.
     */
    static final String LEDGER = "legacy_worlds_cleared.txt";

    /**
     * Before the server loads, deletes each placeholder's old dimension folder once.
     * The ledger records what was cleared: a removal that fails is tried again at the
     * next start, and one that worked is never tried again.
     */
    @SubscribeEvent
    public static void onAboutToStart(ServerAboutToStartEvent event) {
        // The world's save folder. Dimension folders sit under dimensions/<namespace>/<id> inside
        // it.
        Path root = event.getServer().m_129843_(LevelResource.f_78182_);
        Path ledger = root.resolve("dmzsparking").resolve(LEDGER);
        Set<String> cleared = new HashSet<>();
        try {
            if (Files.isRegularFile(ledger)) cleared.addAll(Files.readAllLines(ledger, StandardCharsets.UTF_8));
            for (String id : PLACEHOLDERS) {
                // Once listed, an id is never cleared again, even if its folder comes back.
                if (cleared.contains(id)) continue;
                Path folder = root.resolve("dimensions").resolve("dmzsparking").resolve(id);
                // A missing folder still counts as cleared and gets recorded.
                if (Files.isDirectory(folder)) {
                    long[] gone = clear(folder);
                    DMZSparking.LOGGER.info("[LegacyWorlds] old dimension {}:{} cleared - {} files, {} bytes deleted ({})",
                            "dmzsparking", id, gone[0], gone[1], folder);
                }
                cleared.add(id);
                // The ledger is rewritten after each id, so a later failure keeps earlier
                // progress. Sorting keeps the file's content stable.
                Files.createDirectories(ledger.getParent());
                Files.write(ledger, cleared.stream().sorted().toList(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // Any IOException ends the loop for this start. Ids not yet in the ledger, including a
            // half-deleted folder, are retried.
            DMZSparking.LOGGER.warn("[LegacyWorlds] clearing the old dimension folders failed, tried again at the next start", e);
        }
    }

    private static long[] clear(Path folder) throws IOException {
        long[] gone = new long[2]; // files, bytes
        List<Path> all;
        try (Stream<Path> walk = Files.walk(folder)) {
            // Reverse order puts each child before its parent, so every directory is empty when it
            // is deleted.
            all = walk.sorted(Comparator.reverseOrder()).toList();
        }
        for (Path p : all) {
            // Size is read before delete, and only regular files count toward the totals.
            if (Files.isRegularFile(p)) { gone[0]++; gone[1] += Files.size(p); }
            Files.delete(p);
        }
        return gone;
    }

    // Nobody may travel into a placeholder.
    @SubscribeEvent
    public static void onTravel(EntityTravelToDimensionEvent event) {
        if (placeholder(event.getDimension())) {
            // Cancelling keeps the entity where it is.
            event.setCanceled(true);
            DMZSparking.LOGGER.info("[LegacyWorlds] {} kept out of the legacy placeholder {}",
                    event.getEntity().m_7755_().getString(), event.getDimension().m_135782_());
        }
    }

    /**
     * A player who logs in or respawns inside a placeholder is moved out.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) rescue(player);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) rescue(player);
    }

    static void rescue(ServerPlayer player) {
        // A respawn point inside a placeholder is dropped in favour of the overworld.
        if (placeholder(player.m_8963_())) player.m_9158_(Level.f_46428_, null, 0.0f, false, false);
        // Players outside a placeholder stay where they are.
        if (!placeholder(player.m_9236_().m_46472_())) return;
        MinecraftServer server = player.m_20194_();
        ResourceLocation from = player.m_9236_().m_46472_().m_135782_();
        // Back to the respawn point if there is one, else to the overworld's spawn.
        Vec3 respawn = SafeReturn.respawn(player);
        // The respawn dimension was reset above if it was a placeholder, so the target here is
        // never one.
        ServerLevel level = respawn != null ? server.m_129880_(player.m_8963_()) : server.m_129783_();
        Vec3 to = respawn != null ? respawn : SafeReturn.worldSpawn(level);
        // No fall damage from the move.
        player.f_19789_ = 0;
        player.m_8999_(level, to.f_82479_, to.f_82480_, to.f_82481_, player.m_146908_(), player.m_146909_());
        DMZSparking.LOGGER.info("[LegacyWorlds] {} stood in the legacy placeholder {} - set down at {} in {}",
                player.m_36316_().getName(), from, BlockPos.m_274446_(to).m_123344_(), level.m_46472_().m_135782_());
        player.m_213846_(Component.m_237115_("message.dmzsparking.travel.legacy_world")
                .m_130940_(ChatFormatting.GRAY));
    }

    /**
     * Checks that every shipped dimension is loaded and has its dimension type
     * registered. Returns the missing ones, or an empty string when all are present.
     */
    public static String probe(MinecraftServer server) {
        // A shipped id counts as present only when its level is loaded and its dimension type is
        // registered.
        List<String> missing = new ArrayList<>();
        for (String id : SHIPPED) {
            ResourceLocation at = ResourceLocation.fromNamespaceAndPath("dmzsparking", id);
            if (server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, at)) == null
                    || !server.m_206579_().m_175515_(Registries.f_256787_).m_7804_(at))
                missing.add(at.toString());
        }
        // Every placeholder must be one of the shipped dimensions.
        if (!SHIPPED.containsAll(PLACEHOLDERS)) missing.add("a placeholder that was never shipped");
        // The empty string means every shipped dimension is present. Set iteration order is
        // unspecified, so the order of missing ids can vary.
        return missing.isEmpty() ? "" : "worlds from released versions would not open, missing: " + String.join(", ", missing);
    }
}
