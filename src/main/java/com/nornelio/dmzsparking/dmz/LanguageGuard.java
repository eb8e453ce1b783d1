package com.nornelio.dmzsparking.dmz;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.locating.IModFile;

/**
 * Finds language keys that our lang files (in the jar and in its bundled resource packs) carry and DragonMineZ
 * also ships in the same language; ours would replace or shadow DragonMineZ' text. A self-test of the judging
 * runs first, and every problem is returned as a complaint.
 */
public final class LanguageGuard {

    /** Where a language file is, whether it ships in the jar's assets or in one of its resource packs. */
    private static final Pattern LANG = Pattern.compile("^(?:resourcepacks/[^/]+/)?assets/[^/]+/lang/([a-z0-9_]+)\\.json$");

    /** How many of our lang keys the last check looked at. */
    private static int looked;

    private LanguageGuard() {
    }

    public static List<String> check() {
        // Self-test complaints come first, ahead of any real finding.
        List<String> complaints = new ArrayList<>(planted());
        IModFile ours = file("dmzsparking");
        IModFile dmz = file("dragonminez");
        // Without both jars only the self-test result and this one complaint are returned.
        if (ours == null || dmz == null) {
            complaints.add("mod file not found (ours " + (ours != null) + ", DragonMineZ " + (dmz != null) + ")"
                    + " - nothing compared");
            return complaints;
        }
        // Ours: the jar's assets plus every bundled resource pack, kept file by file.
        Map<String, Set<String>> mine = new TreeMap<>();
        List<String> roots = new ArrayList<>();
        roots.add("assets");
        Path packs = ours.findResource("resourcepacks");
        if (Files.isDirectory(packs)) {
            try (Stream<Path> list = Files.list(packs)) {
                // Each directory under resourcepacks adds one root; any slash is stripped from its
                // name so the root stays a single segment.
                list.filter(Files::isDirectory).forEach(p -> roots.add(
                        "resourcepacks/" + p.getFileName().toString().replace("/", "") + "/assets"));
            } catch (IOException failed) {
                complaints.add("could not list resourcepacks: " + failed.getMessage());
            }
        }
        for (String root : roots) {
            // Our keys stay keyed by jar path, so every file is judged on its own.
            complaints.addAll(read(ours, root, mine));
        }
        // DragonMineZ' keys, pooled per language.
        Map<String, Set<String>> theirs = new HashMap<>();
        // Only DragonMineZ' own assets are read, not its resource packs.
        for (Map.Entry<String, Set<String>> file : readOrComplain(dmz, complaints).entrySet()) {
            theirs.computeIfAbsent(language(file.getKey()), l -> new TreeSet<>()).addAll(file.getValue());
        }
        // Keys are summed per file, so a key in two of our files counts twice.
        looked = mine.values().stream().mapToInt(Set::size).sum();
        complaints.addAll(judge(mine, theirs));
        return complaints;
    }

    /** How many of our lang keys {@link #check} looked at — for diagnostics and tests; stable until the next check. */
    public static int looked() {
        return looked;
    }

    /**
     * Judged per file: each of our files is compared against DragonMineZ' keys of the same language, naming up to
     * three of the shared keys.
     */
    static List<String> judge(Map<String, Set<String>> ours, Map<String, Set<String>> dmzByLanguage) {
        List<String> complaints = new ArrayList<>();
        // The sorted copy keeps complaints in path order.
        for (Map.Entry<String, Set<String>> file : new TreeMap<>(ours).entrySet()) {
            String language = language(file.getKey());
            // A language DragonMineZ does not ship yields no clash.
            Set<String> theirs = dmzByLanguage.getOrDefault(language, Set.of());
            TreeSet<String> clash = new TreeSet<>();
            for (String key : file.getValue()) {
                if (theirs.contains(key)) clash.add(key);
            }
            if (clash.isEmpty()) continue;
            // Clashes are sorted, so the first three are named alphabetically. Example: five
            // clashes name three keys followed by ", ...".
            List<String> first = new ArrayList<>(clash).subList(0, Math.min(3, clash.size()));
            complaints.add(file.getKey() + " carries " + clash.size() + " key(s) DragonMineZ ships in " + language
                    + " (" + String.join(", ", first) + (clash.size() > 3 ? ", ..." : "") + ")"
                    + " - ours replace or shadow DragonMineZ' text; keep only keys DragonMineZ lacks");
        }
        return complaints;
    }

    private static List<String> planted() {
        List<String> slipped = new ArrayList<>();
        // Self-test: only the pack's en_us file shares a key with DragonMineZ in its own language.
        Map<String, Set<String>> ours = Map.of(
                "resourcepacks/p/assets/dragonminez/lang/en_us.json", Set.of("dmz.key", "our.key"),
                "assets/dmzsparking/lang/de_de.json", Set.of("dmz.key"),
                "assets/dmzsparking/lang/fr_fr.json", Set.of("our.key"));
        // de_de shares dmz.key but DragonMineZ has no de_de, and fr_fr's our.key is absent from
        // DragonMineZ' fr_fr, so only en_us must be reported.
        List<String> found = judge(ours, Map.of("en_us", Set.of("dmz.key"), "fr_fr", Set.of("other.key")));
        if (found.size() != 1 || !found.get(0).startsWith(
                "resourcepacks/p/assets/dragonminez/lang/en_us.json carries 1 key(s)")) {
            slipped.add("planted check expected exactly the en_us overlap, got " + found);
        }
        return slipped;
    }

    private static Map<String, Set<String>> readOrComplain(IModFile mod, List<String> complaints) {
        Map<String, Set<String>> out = new TreeMap<>();
        complaints.addAll(read(mod, "assets", out));
        return out;
    }

    /**
     * Every language file up to three levels under {@code root} of the mod file, its keys stored by jar path.
     */
    private static List<String> read(IModFile mod, String root, Map<String, Set<String>> out) {
        List<String> complaints = new ArrayList<>();
        Path base = mod.findResource(root);
        // A missing root is no complaint; there is simply nothing to read.
        if (!Files.isDirectory(base)) return complaints;
        try (Stream<Path> walk = Files.walk(base, 3)) {
            for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                // The jar path with forward slashes, e.g. "assets/<ns>/lang/<code>.json".
                String jarPath = root + "/" + base.relativize(p).toString().replace('\\', '/');
                if (!LANG.matcher(jarPath).matches()) continue;
                try {
                    String text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
                    if (text.startsWith("\ufeff")) text = text.substring(1); // strip a byte order mark
                    JsonElement json = JsonParser.parseString(text);
                    // Only top-level keys count; a file whose top level is not a JSON object
                    // throws and becomes a complaint.
                    out.put(jarPath, new TreeSet<>(json.getAsJsonObject().keySet()));
                } catch (IOException | RuntimeException broken) {
                    complaints.add("could not read " + jarPath + " of " + mod.getFileName()
                            + ": " + broken.getMessage());
                }
            }
        } catch (IOException failed) {
            complaints.add("could not walk " + root + " of " + mod.getFileName() + ": " + failed.getMessage());
        }
        return complaints;
    }

    /** The language code a lang path carries, or empty when it is none. */
    private static String language(String jarPath) {
        Matcher m = LANG.matcher(jarPath);
        return m.matches() ? m.group(1) : "";
    }

    private static IModFile file(String modId) {
        ModList list = ModList.get();
        // A missing mod list reads as a missing file.
        IModFileInfo info = list == null ? null : list.getModFileById(modId);
        return info == null ? null : info.getFile();
    }
}
