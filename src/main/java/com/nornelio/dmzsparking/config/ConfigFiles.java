/*
 * Moves the mod's legacy configuration files from the config root into the dmzsparking folder,
 * archiving each original under dmzsparking/legacy. The FILES table drives migrate, which first
 * checks the two folders and every listed path, then moves or keeps files and returns one report
 * line each. prepare runs it on the Forge config folder and logs the lines, and check runs it on a
 * temporary folder to prove its behaviour. Because every handled legacy file is moved away, a
 * later run reports nothing.
 */
package com.nornelio.dmzsparking.config;

import com.nornelio.dmzsparking.DMZSparking;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;

/** Keeps every Sparking setting under the mod's own configuration folder once, and only once. */
public final class ConfigFiles {
    /**
     * Every name below is relative to the config root and serves as the current path of an Entry.
     */
    public static final String ROOT = "dmzsparking/";
    public static final String COMMON = ROOT + "common.toml";
    public static final String CLIENT = ROOT + "client.toml";
    public static final String ARRIVAL = ROOT + "vegeta-arrival.toml";
    public static final String GRAVITY = ROOT + "gravity.toml";
    public static final String EVENTS = ROOT + "world-events.toml";
    public static final String CRUISE = ROOT + "cruise.toml";
    public static final String FIGHTERS = ROOT + "fighters.toml";
    public static final String MEDITATION = ROOT + "meditation.toml";
    public static final String OPEN_WORLD = ROOT + "openworld.toml";
    public static final String ANGEL_WARP = ROOT + "angel-warp.toml";
    /** The client's own angel-warp settings. */
    public static final String ANGEL_WARP_CLIENT = ROOT + "angel-warp-client.toml";
    public static final String TRACKER_CLIENT = ROOT + "tracker-client.toml";
    /** The client's own aura settings. */
    public static final String AURA_CLIENT = ROOT + "aura-client.toml";
    public static final String PEOPLE_CLIENT = ROOT + "people-client.toml";
    public static final String COMFORT = ROOT + "comfort.toml";
    public static final String COMFORT_CLIENT = ROOT + "comfort-client.toml";
    public static final String FORMS = ROOT + "forms.json";
    public static final String JUDGED = ROOT + "forms-judged.json";
    public static final String LIVING = ROOT + "living.json";
    public static final String SEEN = ROOT + "offerings-seen.json";
    public static final String RETURNED = ROOT + "offerings-returned.json";

    private ConfigFiles() {
    }

    /** Moves every known configuration file into the mod's folder, logging what was moved. */
    public static void prepare() {
        // Any IOException becomes an IllegalStateException that stops loading, so the migration
        // never finishes half done and unreported.
        try {
            for (String message : migrate(FMLPaths.CONFIGDIR.get())) {
                // The word DIFFERENT comes from the report text migrate writes when archived
                // settings differ from the kept ones, so those lines log as WARN.
                if (message.contains("DIFFERENT")) {
                    DMZSparking.LOGGER.warn("[Config] {}", message);
                } else {
                    DMZSparking.LOGGER.info("[Config] {}", message);
                }
            }
        } catch (IOException error) {
            throw new IllegalStateException("DMZ Sparking configuration migration failed; original settings are preserved. Resolve the reported path before starting again, rather than accepting new defaults.", error);
        }
    }

    /**
     * Moves each legacy file from the config root to its place under {@code dmzsparking/}. A file that
     * already exists there is kept; the legacy file is then archived under {@code dmzsparking/legacy}
     * without being merged, numbered when an archive of that name already exists.
     *
     * @return one report line per legacy file that was handled.
     */
    public static List<String> migrate(Path configRoot) throws IOException {
        // Normalized absolute paths let the startsWith checks further down compare like with like.
        Path root = configRoot.toAbsolutePath().normalize();
        Path own = root.resolve("dmzsparking");
        Path archive = own.resolve("legacy");
        directory(own);
        // Comparing real paths confirms that, once links are followed, the folder is exactly
        // root/dmzsparking.
        if (!own.toRealPath().equals(root.toRealPath().resolve("dmzsparking"))) {
            throw new IOException("Config directory redirects outside its expected location: " + own);
        }
        directory(archive);
        if (!archive.toRealPath().equals(own.toRealPath().resolve("legacy"))) {
            throw new IOException("Config archive redirects outside its expected location: " + archive);
        }
        // All paths are checked before anything moves, so one directory or link at a listed path
        // aborts the run with nothing changed.
        for (Entry entry : FILES) {
            regularOrMissing(root.resolve(entry.legacy()));
            regularOrMissing(root.resolve(entry.current()));
        }
        List<String> report = new ArrayList<>();
        for (Entry entry : FILES) {
            Path old = root.resolve(entry.legacy());
            Path target = root.resolve(entry.current());
            // A missing legacy file is skipped, which is why a second run returns an empty report.
            if (!Files.exists(old, LinkOption.NOFOLLOW_LINKS)) {
                continue;
            }
            // A file already at the target is the newer choice and is never overwritten by its
            // legacy copy.
            boolean kept = Files.exists(target, LinkOption.NOFOLLOW_LINKS);
            if (!kept) {
                // The copy is staged inside the own folder and compared byte for byte, so nothing
                // reaches the target name until it matches the original.
                Path stage = Files.createTempFile(own, ".migration-", ".tmp");
                try {
                    Files.copy(old, stage, StandardCopyOption.REPLACE_EXISTING);
                    if (Files.mismatch(old, stage) != -1) {
                        throw new IOException("Configuration copy differs: " + old);
                    }
                    // Without REPLACE_EXISTING this move fails if the target appeared meanwhile.
                    Files.move(stage, target);
                } catch (IOException failure) {
                    // The staged copy is removed before the failure is rethrown, so no temp files
                    // pile up in the folder.
                    Files.deleteIfExists(stage);
                    throw failure;
                }
            }
            // A freshly copied target always matches. A kept target can differ:
            // dmzsparking-server.toml holding "server" is compared with the common.toml already
            // migrated from dmzsparking-common.toml holding "common", and is reported DIFFERENT.
            boolean different = Files.mismatch(old, target) != -1;
            Path backup = archive.resolve(entry.legacy());
            int n = 1;
            // An archive of that name is never replaced: with dmzsparking-gravity.toml already
            // archived, the next goes to dmzsparking-gravity.toml.1, then .2.
            while (Files.exists(backup, LinkOption.NOFOLLOW_LINKS)) {
                backup = archive.resolve(entry.legacy() + "." + n);
                n++;
            }
            // Both paths must stay under their folders before the legacy file is moved.
            if (!backup.normalize().startsWith(archive) || !old.normalize().startsWith(root)) {
                throw new IOException("Configuration archive escapes its directory");
            }
            // Moving the legacy file out of the root is what marks it as handled for every later
            // start.
            Files.move(old, backup);
            report.add((kept ? "Kept existing " : "Migrated to ") + entry.current() + "; original saved as " + root.relativize(backup) + (different ? " (DIFFERENT old settings retained in archive, not merged)." : " (byte-identical)."));
        }
        return List.copyOf(report);
    }

    /** Runs the migration against a temporary directory; returns what went wrong, empty when correct. */
    public static List<String> check() {
        // Each step below sets up a case and records a complaint when the result differs from what
        // migrate promises.
        List<String> complaints = new ArrayList<>();
        Path tmp = null;
        try {
            tmp = Files.createTempDirectory("dmzsparking-config-check");
            // An empty config root must produce no report but still get both folders.
            if (!migrate(tmp).isEmpty() || !Files.isDirectory(tmp.resolve("dmzsparking/legacy"))) {
                complaints.add("a fresh config directory reported a migration or got no own folder");
            }
            Path old = tmp.resolve("dmzsparking-gravity.toml");
            Path now = tmp.resolve("dmzsparking/gravity.toml");
            Path foreign = tmp.resolve("othermod-common.toml");
            Files.writeString(old, "old");
            Files.writeString(foreign, "theirs");
            Files.writeString(tmp.resolve("dmzsparking-common.toml"), "common");
            Files.writeString(tmp.resolve("dmzsparking-server.toml"), "server");
            // Common and server both map to common.toml, and common is listed first in FILES, so
            // its content must win and the server file must only be archived.
            List<String> first = migrate(tmp);
            if (!"old".equals(Files.readString(now)) || Files.exists(old) || !"old".equals(Files.readString(tmp.resolve("dmzsparking/legacy/dmzsparking-gravity.toml")))) {
                complaints.add("an old file was not moved byte for byte with its original archived");
            }
            if (!"common".equals(Files.readString(tmp.resolve("dmzsparking/common.toml"))) || !"server".equals(Files.readString(tmp.resolve("dmzsparking/legacy/dmzsparking-server.toml")))) {
                complaints.add("the older server alias won over the common file, or was not archived");
            }
            if (first.stream().noneMatch(m -> m.contains("DIFFERENT"))) {
                complaints.add("the differing server alias was not reported as DIFFERENT");
            }
            // The first run moved all four legacy names out, so nothing is left to migrate.
            if (!migrate(tmp).isEmpty()) {
                complaints.add("a second start migrated again");
            }
            // A newer current file plus a fresh legacy file must keep "new" and archive "older" as
            // .1 beside the first archive.
            Files.writeString(now, "new");
            Files.writeString(old, "older");
            List<String> conflict = migrate(tmp);
            if (!"new".equals(Files.readString(now)) || !"older".equals(Files.readString(tmp.resolve("dmzsparking/legacy/dmzsparking-gravity.toml.1"))) || conflict.stream().noneMatch(m -> m.contains("Kept existing") && m.contains("DIFFERENT"))) {
                complaints.add("an old file overwrote a newer decision, or its copy replaced the first archive");
            }
            // Files not named in FILES must be left alone.
            if (!"theirs".equals(Files.readString(foreign))) {
                complaints.add("a foreign config file was touched");
            }
        } catch (IOException failure) {
            complaints.add("the migration failed on a plain directory: " + failure);
        } finally {
            if (tmp != null) {
                // Reverse order deletes children before their folders; cleanup failures are
                // ignored so they cannot hide the complaints.
                try (Stream<Path> walk = Files.walk(tmp)) {
                    walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                } catch (IOException ignored) {
                }
            }
        }
        return complaints;
    }

    private static void directory(Path path) throws IOException {
        // Read as symlink, or something existing that is not a directory; both refuse the path
        // before createDirectories could follow or trip on it.
        if (Files.isSymbolicLink(path) || Files.exists(path, LinkOption.NOFOLLOW_LINKS) && !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Not a real config directory: " + path);
        }
        Files.createDirectories(path);
    }

    private static void regularOrMissing(Path path) throws IOException {
        // With NOFOLLOW_LINKS a symbolic link is not a regular file, so a link at a listed path
        // also fails.
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS) && !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Not a regular configuration file: " + path);
        }
    }

    /**
     * legacy is a file name in the config root; current is the path under the root it should move
     * to.
     */
    public record Entry(String legacy, String current) {
    }

    /**
     * The order is the order of handling, so dmzsparking-common.toml takes common.toml before the
     * server alias is compared against it.
     */
    public static final List<Entry> FILES = List.of(new Entry("dmzsparking-common.toml", COMMON), new Entry("dmzsparking-server.toml", COMMON), new Entry("dmzsparking-client.toml", CLIENT), new Entry("dmzsparking-vegeta-arrival.toml", ARRIVAL), new Entry("dmzsparking-gravity.toml", GRAVITY), new Entry("dmzsparking-world-events.toml", EVENTS), new Entry("dmzsparking-fighters.toml", FIGHTERS), new Entry("dmzsparking-meditation.toml", MEDITATION), new Entry("dmzsparking-forms.json", FORMS), new Entry("dmzsparking-forms-judged.json", JUDGED), new Entry("dmzsparking-living.json", LIVING), new Entry("dmzsparking-offerings-seen.json", SEEN), new Entry("dmzsparking-offerings-returned.json", RETURNED));
}
