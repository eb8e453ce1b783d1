package com.nornelio.dmzsparking.galaxy;

import com.nornelio.dmzsparking.DMZSparking;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * {@code dmzsparking_bestand} - the activation list of the current world.
 *
 * <p>On every server start with recording enabled, the uuids of the
 * {@code playerdata/<uuid>.dat} files present right then are folded into the
 * list. A start with recording disabled writes nothing.
 *
 * <p><b>The clock:</b> {@code listed.<uuid> = <epoch millis>} is the moment this
 * uuid was <i>first recorded</i>. Listing again never changes that.
 *
 * <p><b>Versions:</b> data stored with a version newer than {@link #VERSION}
 * is read only - the list is used as it stands and nothing is added.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class ClassificationWorld extends SavedData {
    static final String NAME = "dmzsparking_bestand";
    static final int VERSION = 1;
    /** uuid -> first listing time, epoch millis. */
    static final String LISTED = "listed";
    /** Appended on every writing start: {at, build, files, added}. */
    static final String ACTIVATIONS = "activations";

    /**
     * Volatile so that readers of ready() and startedAt() on other threads see the values the
     * start and stop events set.
     */
    private static volatile boolean ready;
    private static volatile long startedAt;

    private final CompoundTag data;
    private final int storedVersion;

    public ClassificationWorld() {
        this(new CompoundTag(), VERSION);
    }

    private ClassificationWorld(CompoundTag data, int storedVersion) {
        this.data = data;
        this.storedVersion = storedVersion;
    }

    public static ClassificationWorld load(CompoundTag tag) {
        CompoundTag copy = tag.m_6426_();
        // A tag without "version" loads as 0. That is below VERSION, so the list stays writable
        // and the next save stamps it with VERSION.
        return new ClassificationWorld(copy, copy.m_128441_("version") ? copy.m_128451_("version") : 0);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // data still holds the "version" key it was loaded with. Writing the version after the
        // merge makes the max below win.
        tag.m_128391_(data);
        // never lower a newer build's version
        tag.m_128405_("version", Math.max(storedVersion, VERSION));
        return tag;
    }

    /** True when written by a newer build - used as it stands, never extended. */
    boolean readOnly() {
        // For example, stored 2 with VERSION 1 is read-only, while stored 0 or 1 is writable.
        return storedVersion > VERSION;
    }

    /** True once this start's activation list is in place. */
    public static boolean ready() {
        return ready;
    }

    /**
     * The time of this start's activation, epoch millis. 0 before it.
     */
    public static long startedAt() {
        return startedAt;
    }

    private static ClassificationWorld existing(MinecraftServer server) {
        // Any Throwable, errors included, counts as unavailable storage. Callers then treat every
        // uuid as not listed.
        try {
            return server.m_129783_().m_8895_().m_164858_(ClassificationWorld::load, NAME);
        } catch (Throwable notReady) {
            return null; // storage not available
        }
    }

    /** True when this uuid is in the world's activation list. */
    public static boolean listed(MinecraftServer server, UUID player) {
        // A stored time of 0 still counts as listed. Only the -1 sentinel means absent.
        return listedAt(server, player) >= 0L;
    }

    /** The first-listing time in epoch millis, or -1 when not listed. */
    public static long listedAt(MinecraftServer server, UUID player) {
        ClassificationWorld world = existing(server);
        if (world == null) {
            return -1L;
        }
        CompoundTag listed = world.data.m_128469_(LISTED);
        // Keys are the canonical lowercase uuid string, the same form merge writes.
        return listed.m_128441_(player.toString()) ? listed.m_128454_(player.toString()) : -1L;
    }

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        // The reset comes first so that a start without recording, or with a failed listing, never
        // shows the previous start's state.
        ready = false;
        startedAt = 0L;
        if (!Classification.records()) {
            return; // a start without recording writes nothing
        }
        activate(event.getServer());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        ready = false;
        startedAt = 0L;
    }

    static void activate(MinecraftServer server) {
        long now = System.currentTimeMillis();
        // The files are listed before the saved data is touched, so a failed listing fetches,
        // creates and marks nothing.
        Set<UUID> names = readNames(server.m_129843_(LevelResource.f_78176_));
        if (names == null) {
            // unknown is not new: no list, so every character stays unknown for this
            // start too - and nothing is written that would mark one of them as seen
            DMZSparking.LOGGER.warn("[Classification] The world's player files could not be listed - this start keeps no activation list, so every character stays unknown (never new, no prologue). Nothing written.");
            return;
        }
        ClassificationWorld world = server.m_129783_().m_8895_()
                .m_164861_(ClassificationWorld::load, ClassificationWorld::new, NAME);
        if (world.readOnly()) {
            DMZSparking.LOGGER.warn("[Classification] {} was written by a newer build (version {}, this one knows {}) - read only: the list is used as it stands, nothing is added.",
                    NAME, world.storedVersion, VERSION);
        } else {
            CompoundTag listed = world.data.m_128469_(LISTED);
            int added = merge(listed, names, now);
            world.data.m_128365_(LISTED, listed);
            ListTag activations = world.data.m_128437_(ACTIVATIONS, 10); // 10: compound tags
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("at", now);
            // This is null when the jar manifest has no Implementation-Version, so "?" is stored
            // instead.
            String build = DMZSparking.class.getPackage().getImplementationVersion();
            entry.m_128359_("build", build == null ? "?" : build);
            entry.m_128405_("files", names.size());
            entry.m_128405_("added", added);
            activations.add(entry);
            world.data.m_128365_(ACTIVATIONS, activations);
            world.m_77762_(); // the start is recorded even when nothing was added
            DMZSparking.LOGGER.info("[Classification] Activation list for this start: {} player file(s) in the world, {} new; {} listed in all. Characters are classified after DragonMineZ has loaded them - nothing in DragonMineZ' data is changed.",
                    names.size(), added, listed.m_128440_());
        }
        // These are set even for a read-only list, because the stored list still answers listed().
        // ready is set last, after startedAt.
        startedAt = now;
        ready = true;
    }

    /**
     * The uuids of the playerdata files in the directory. Other file names are
     * skipped; an unreadable directory is {@code null} (unknown, not new).
     */
    static Set<UUID> readNames(Path dir) {
        // The TreeSet drops duplicates and gives merge a fixed, sorted order.
        Set<UUID> out = new TreeSet<>();
        // A missing directory is an empty set, not null. A world without player files has nobody
        // to list, which is not the same as unknown.
        if (!Files.isDirectory(dir)) {
            return out; // no player files yet
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.dat")) {
            for (Path file : files) {
                UUID id = uuidOf(file.getFileName().toString());
                if (id != null) {
                    out.add(id);
                }
            }
            return out;
        } catch (IOException | RuntimeException failure) {
            DMZSparking.LOGGER.debug("[Classification] listing {} failed: {}", dir, failure.toString());
            return null;
        }
    }

    /** Strict: only the exact form {@code <uuid>.dat} of the player-data files counts. */
    static UUID uuidOf(String fileName) {
        if (fileName == null || !fileName.endsWith(".dat")) {
            return null;
        }
        try {
            // The last four characters are ".dat".
            UUID id = UUID.fromString(fileName.substring(0, fileName.length() - 4));
            // fromString also accepts non-canonical forms - a list entry must match the file 1:1
            return id.toString().equalsIgnoreCase(fileName.substring(0, fileName.length() - 4)) ? id : null;
        } catch (IllegalArgumentException notOne) {
            return null; // level.dat and other non-uuid names
        }
    }

    /**
     * Adds the unknown uuids with the given time - an already listed uuid
     * keeps its first listing time. Returns the number of newcomers.
     */
    static int merge(CompoundTag listed, Collection<UUID> names, long at) {
        int added = 0;
        for (UUID id : names) {
            // Only an absent key is written, so a second listing never moves the first time.
            if (!listed.m_128441_(id.toString())) {
                listed.m_128356_(id.toString(), at);
                added++;
            }
        }
        return added;
    }

    /** Pure self-check; empty means every truth holds. */
    static List<String> check() {
        List<String> out = new ArrayList<>();
        UUID a = UUID.fromString("00000000-0000-0000-0000-00000000000a");
        UUID b = UUID.fromString("00000000-0000-0000-0000-00000000000b");
        if (!a.equals(uuidOf(a + ".dat")) || uuidOf(a + ".dat_old") != null || uuidOf("level.dat") != null
                || uuidOf("x.dat") != null || uuidOf(null) != null) {
            out.add("the player file names are not read as exactly <uuid>.dat");
        }
        CompoundTag listed = new CompoundTag();
        // a is added at 100. The next call adds only b, at 200, and a keeps 100, so both calls
        // return 1.
        int first = merge(listed, List.of(a), 100L);
        int second = merge(listed, List.of(a, b), 200L);
        if (first != 1 || second != 1 || listed.m_128454_(a.toString()) != 100L || listed.m_128454_(b.toString()) != 200L) {
            out.add("listing again did not keep the first listing time, or did not add the newcomer");
        }
        return out;
    }
}
