package com.nornelio.dmzsparking.dmz;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.locating.IModFile;
import net.minecraftforge.registries.ForgeRegistries;

import static java.util.Map.entry;

/**
 * Checks our files inside DragonMineZ' namespace against the installed DragonMineZ jar: a file DragonMineZ ships
 * itself is hidden by ours, and a skin variant of an entity DragonMineZ registers dresses that entity. Known,
 * intended collisions are listed in {@link #KNOWN}. A self-test of the judging runs first.
 */
public final class NamespaceGuard {

    /** Our files inside DragonMineZ' namespace, in the jar and in the bundled HD pack. */
    private static final String[] ROOTS = {"assets/dragonminez", "data/dragonminez", "resourcepacks/dmzsparking_hd/assets/dragonminez"};

    /** A bundled pack's prefix; stripped to get the path as it is loaded. */
    private static final Pattern PACK = Pattern.compile("^resourcepacks/[^/]+/");

    /** A skin variant file; group 1 is the entity name without its numeric suffix. */
    private static final Pattern ART = Pattern.compile(
            "^assets/dragonminez/(?:geo|textures)/entity/(?:master|sagas)/([a-z0-9_]+?)(?:_\\d+)?\\.(?:geo\\.json|png)$");

    /**
     * One reason string is shared by the geo and texture entries of the same entity.
     */
    private static final String BEERUS = "DragonMineZ registers master_beerus without art (robot fallback); our art since 1.x, our "
            + "Super model since 11.11.2026 (Doku/39)";
    private static final String WHIS = "DragonMineZ registers master_whis without art (robot fallback); our art since 1.x, our "
            + "Super model since 11.11.2026 (Doku/39)";

    /**
     * Collisions kept on purpose, each with its reason; {@link #judge} skips these paths.
     */
    static final Map<String, String> KNOWN = Map.ofEntries(
            entry("data/dragonminez/tags/worldgen/structure/ki_griefing_protected.json",
                    "tag with replace false: merged with DragonMineZ' list, nothing of it is lost (Doku/90 N5)"),
            entry("data/dragonminez/worldgen/structure_set/vegeta_pod.json",
                    "the pod beside West City (Tamsin 14.11.2026, PodBesideCity): a structure set can only"
                            + " be moved at its own path; DragonMineZ' salt, biomes, structure, template and quest"
                            + " stay, its rocky placement lives on as the fallback (play test 15.11., finding 23)"),
            entry("assets/dragonminez/geo/entity/master/master_beerus.geo.json", BEERUS),
            entry("assets/dragonminez/textures/entity/master/master_beerus.png", BEERUS),
            entry("assets/dragonminez/geo/entity/master/master_whis.geo.json", WHIS),
            entry("assets/dragonminez/textures/entity/master/master_whis.png", WHIS),
            entry("assets/dragonminez/textures/entity/sagas/saga_piccolo_kami_109.png",
                    "Orange Piccolo's skin variant (MasterTrials.ORANGE_PICCOLO_VARIANT): DBSagaModel reads"
                            + " variants only in its own namespace and rolls only an unbroken _1.._16, so 109 shows"
                            + " only where we set it (Tamsin 28.10.2026)"));

    /** The number of {@link #KNOWN} entries. */
    public static final int KNOWN_COUNT = KNOWN.size();

    /** How many of our asset paths the last {@link #check()} looked at — diagnostic and test anchor. */
    private static int looked;

    private NamespaceGuard() {
    }

    public static List<String> check() {
        List<String> complaints = new ArrayList<>(planted());
        IModFile ours = file("dmzsparking");
        IModFile dmz = file("dragonminez");
        if (ours == null || dmz == null) {
            complaints.add("mod file not found (ours " + (ours != null) + ", DragonMineZ " + (dmz != null) + ") - nothing compared");
            return complaints;
        }
        List<String> paths = new ArrayList<>();
        for (String root : ROOTS) {
            Path base = ours.findResource(root);
            if (Files.isDirectory(base)) {
                // Unlike the lang walk, this walk has no depth limit.
                try (Stream<Path> walk = Files.walk(base)) {
                    walk.filter(Files::isRegularFile)
                            .forEach(p -> paths.add(root + "/" + base.relativize(p).toString().replace('\\', '/')));
                } catch (IOException failed) {
                    complaints.add("could not read " + root + ": " + failed.getMessage());
                }
            }
        }
        // This counts every file found, including those later skipped as known.
        looked = paths.size();
        // Both tests use the loaded path: a file in DragonMineZ' jar, or a dragonminez:<name>
        // entity in the registry.
        complaints.addAll(judge(paths,
                path -> Files.exists(dmz.findResource(path)),
                name -> ForgeRegistries.ENTITY_TYPES.containsKey(ResourceLocation.fromNamespaceAndPath("dragonminez", name)),
                KNOWN));
        return complaints;
    }

    /** How many of our asset paths the last {@link #check()} looked at (for diagnostics and tests). */
    public static int looked() {
        return looked;
    }

    /**
     * The judgement, separated from everything that needs a real jar. Paths are compared as loaded, without a
     * pack prefix; known paths are skipped.
     *
     * <ol>
     *   <li>A path DragonMineZ ships itself: ours hides it.</li>
     *   <li>A skin variant of an entity DragonMineZ registers: ours dresses it.</li>
     * </ol>
     */
    static List<String> judge(List<String> ours, Predicate<String> dmzShips, Predicate<String> dmzEntity,
                               Map<String, String> known) {
        // A sorted set gives a stable order; jar and pack copies of one file produce different
        // texts, so both stay.
        TreeSet<String> complaints = new TreeSet<>();
        for (String jarPath : ours) {
            String loaded = PACK.matcher(jarPath).replaceFirst("");
            // Known paths are skipped before both tests.
            if (known.containsKey(loaded)) {
                continue;
            }
            if (dmzShips.test(loaded)) {
                complaints.add(jarPath + " hides DragonMineZ' own file at " + loaded + " - move ours to our namespace");
                // A hidden file is not reported a second time as dressing an entity.
                continue;
            }
            Matcher art = ART.matcher(loaded);
            // Only a variant file whose base name is a registered DragonMineZ entity counts.
            if (art.matches() && dmzEntity.test(art.group(1))) {
                complaints.add(jarPath + " dresses DragonMineZ' entity dragonminez:" + art.group(1)
                        + ", which ships no art of its own - move ours or name it in the known list");
            }
        }
        return new ArrayList<>(complaints);
    }

    private static List<String> planted() {
        List<String> slipped = new ArrayList<>();
        // Self-test of judge with planted faults.
        List<String> paths = List.of(
                "assets/dragonminez/geo/entity/master/master_x.geo.json",             // a jar at DragonMineZ' path
                "resourcepacks/dmzsparking_hd/assets/dragonminez/textures/entity/master/master_x.png",  // a pack at DragonMineZ' path
                "assets/dragonminez/textures/entity/sagas/saga_y_2.png",              // a variant of a registered DragonMineZ entity
                "assets/dragonminez/textures/entity/sagas/saga_ours.png",             // an ours variant that stays silent
                "data/dragonminez/tags/known.json");
        // Expected: the jar geo and the pack png each hide, saga_y_2 dresses saga_y, saga_ours is
        // silent since it is unregistered, and known.json is skipped although it is shipped,
        // giving 3 complaints.
        List<String> found = judge(paths,
                p -> p.endsWith("master_x.geo.json") || p.endsWith("master_x.png") || p.endsWith("known.json"),
                name -> name.equals("saga_y"),
                Map.of("data/dragonminez/tags/known.json", "planted"));
        if (found.stream().noneMatch(c -> c.startsWith("assets/dragonminez/geo/entity/master/master_x.geo.json hides"))) {
            slipped.add("planted fault slipped by: a jar file at DragonMineZ' path");
        }
        if (found.stream().noneMatch(c -> c.startsWith("resourcepacks/dmzsparking_hd/") && c.contains(" hides "))) {
            slipped.add("planted fault slipped by: a pack file at DragonMineZ' path");
        }
        if (found.stream().noneMatch(c -> c.contains("dresses DragonMineZ' entity dragonminez:saga_y,"))) {
            slipped.add("planted fault slipped by: a skin variant dressing a DragonMineZ entity");
        }
        if (found.size() != 3) {
            slipped.add("planted check expected 3 complaints, got " + found.size() + ": " + found);
        }
        return slipped;
    }

    private static IModFile file(String modId) {
        IModFileInfo info = ModList.get().getModFileById(modId);
        return info == null ? null : info.getFile();
    }
}
