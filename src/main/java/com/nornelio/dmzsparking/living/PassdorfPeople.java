package com.nornelio.dmzsparking.living;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.entity.SparkingEntities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

/**
 * The pass village's people: the crew the world's data names under {@code passdorf}, settled
 * once onto the village's standing spots.
 * <p>
 * Every spot is proven by a trial way from the square before it becomes a place; spots that
 * cannot be reached are left out, and so are the beds of their houses.
 * <p>
 * Which crew steps in is read off the overworld's data; the people speak the {@code erde.*}
 * lines.
 */
public final class PassdorfPeople {

    /** The world cast key this village's crew is named under ({@code passdorf = […]}). */
    static final String KIND = "passdorf";

    private PassdorfPeople() {
    }

    /** The steadfast site key of a village on its square: {@code ort_passdorf_m<x>_p<z>}. */
    static String id(BlockPos square) {
        // The id depends only on the square's chunk, so moving the square within its chunk keeps
        // the id.
        return SitePeople.siteId("passdorf", new ChunkPos(square));
    }

    /**
     * Is this village already settled? A village whose crew the world's data does not name
     * can never be settled, so it counts as settled: the village simply stays empty.
     */
    public static boolean settled(ServerLevel overworld, BlockPos square) {
        return SitePeople.Record.of(overworld).sites.containsKey(id(square)) || crew(overworld) == null;
    }

    /** The pass-village crew off the world's data, or {@code null}. */
    private static LivingData.SiteCrew crew(ServerLevel overworld) {
        LivingData.World world = LivingData.base(overworld.m_46472_()).orElse(null);
        return world == null ? null : world.crews().get(KIND);
    }

    /** Said at most once when the world's data names no pass-village crew. */
    private static boolean toldNoCrew;

    /** One spot of the village walk: who, which part of the day, where to stand, where to look, which home it opens. */
    public record Spot(String name, String part, BlockPos stand, BlockPos target, String house) {
    }

    /**
     * Settles this village at most once: its standing spots come out of the place-walk, and
     * the beds of houses whose home spot did not hold are not handed out.
     */
    public static void settle(ServerLevel overworld, BlockPos square, List<Spot> village, Map<String, BlockPos> beds) {
        String id = id(square);
        SitePeople.Record record = SitePeople.Record.of(overworld);
        // Settling is keyed by the chunk id, so a second call for any square in the same chunk
        // returns here and adds nothing.
        if (record.sites.containsKey(id)) {
            return;
        }
        // the crew comes off the world's data - a world that names none keeps its pass empty, said once
        LivingData.World world = LivingData.base(overworld.m_46472_()).orElse(null);
        LivingData.SiteCrew crew = world == null ? null : world.crews().get(KIND);
        if (crew == null) {
            // The flag is static, so the warning is logged once for all villages and worlds, not
            // once per village.
            if (!toldNoCrew) {
                toldNoCrew = true;
                DMZSparking.LOGGER.warn("[Living] {}: the world's data names no crew for '{}' - the village stays empty.", id, KIND);
            }
            return;
        }
        // the place-walk: every spot is proven reachable by a trial way from the square
        // before it becomes a place
        List<LivingData.Place> places = new ArrayList<>();
        // Houses whose "@wohnen" spot was dropped, either for having no stand or for being
        // unreachable. Their beds are withheld below.
        Set<String> out = new HashSet<>();
        // The walker stays null until the first "@platz" spot is met, so spots listed before it
        // are tried with no start. The order of the village list therefore matters.
        BlockPos walker = null;
        PathfinderMob walkerProxy = null;
        for (Spot spot : village) {
            BlockPos stand = SitePeople.standNear(overworld, spot.stand());
            if (stand == null) {
                SitePeople.told(overworld, id, spot.name() + " (no spot to stand - left out)", spot.stand());
                if ("@wohnen".equals(spot.part())) {
                    out.add(spot.house());
                }
                continue;
            }
            SitePeople.told(overworld, id, spot.name() + " (" + spot.part() + ")", stand);
            if (!"@platz".equals(spot.part())) {
                Path way = AjissaPeople.way(overworld, walkerProxy, walker, stand);
                // A null way counts as lost, the same as a way that does not reach.
                boolean reached = way != null && way.m_77403_();
                DMZSparking.LOGGER.info("[Living] {}: {} {} at {} from the square at {}: {} (way ends at {}, {} nodes){}.",
                        id, spot.name(), spot.part(), stand.m_123344_(), walker == null ? "-" : walker.m_123344_(),
                        reached ? "reached" : "LOST", way == null || way.m_77395_() == null ? "-" : way.m_77395_().m_77288_().m_123344_(),
                        way == null ? 0 : way.m_77398_(), reached ? "" : " - left out");
                if (!reached) {
                    if ("@wohnen".equals(spot.part())) {
                        out.add(spot.house());
                    }
                    continue;
                }
            } else if (walker == null) {
                // the square is where every trial way starts
                walker = stand;
                // A single entity is made once per settle and serves every trial way that follows.
                walkerProxy = (PathfinderMob) ((EntityType<?>) SparkingEntities.SAIYAN_RESIDENT.get()).m_20615_(overworld);
            }
            places.add(SitePeople.point(id + ":" + spot.name(), SitePeople.group(id, spot.part()), stand, spot.target()));
        }
        // the spare beds: the bed-heads of the houses whose home spot was not left out
        List<BlockPos> free = new ArrayList<>();
        beds.forEach((house, bed) -> {
            // A bed is handed out only if its block is still a bed head when the village is
            // settled.
            if (!out.contains(house) && Homes.isBedHead(overworld.m_8055_(bed)))
                free.add(bed);
        });
        // The places list is also passed to crewOf, which gets the list as built here.
        SitePeople.Site site = new SitePeople.Site(id, KIND, square, overworld.m_46467_(), List.copyOf(places),
                SitePeople.crewOf(world, crew, id, places, free), new CompoundTag(), false);
        // The site goes into the record before the population rebuild, so the rebuild sees it.
        record.sites.put(id, site);
        record.m_77762_();
        // rebuild the population now that the site is recorded
        Population.rebuild(overworld, world);
        DMZSparking.LOGGER.info("[Living] the pass village at {} is lived in from now on: {} place(s), {} people - {}.",
                square.m_123344_(), site.places().size(), site.people().size(),
                site.people().stream()
                        .map(p -> p.id() + " (" + p.template() + (p.home() == null ? ", no bed" : ", bed " + p.home().m_123344_()) + ")")
                        .toList());
    }

    /** Self-test: the village's id; the pass-village people read whole and right off Earth's data. */
    static List<String> check() {
        List<String> problems = new ArrayList<>();
        // derivation: the id reads off the square's CHUNK, so a settled position is fixed
        if (!"ort_passdorf_m2_p3".equals(id(new BlockPos(-20, 70, 50)))) {
            problems.add("the village's id is not read off its square's chunk");
        }
        // the crew off Earth's data: three roles of recurring places with their own outfits
        LivingData.World overworld = LivingData.base(Level.f_46428_).orElse(null);
        LivingData.SiteCrew crew = overworld == null ? null : overworld.crews().get(KIND);
        // Exactly one pass village and three members are expected. Anything else stops the check,
        // since the later steps need the crew.
        if (crew == null || crew.places() != 1 || crew.members().size() != 3) {
            problems.add("the overworld's data has no crew of three for one pass village");
            return problems;
        }
        // every villager is a human and speaks Earth's lines
        if (!"mensch".equals(overworld.body()) || overworld.looks() == null || !"erde".equals(overworld.speech())) {
            problems.add("the pass village's people are not humans with looks and lines of Earth");
        }
        // Earth's whole data parses cleanly
        String probe = LivingData.probe(overworld);
        if (!probe.isEmpty()) {
            problems.add("the overworld's data: " + probe);
        }
        // each role: recurring places with its own outfit and its own voice
        Set<String> voices = new HashSet<>();
        for (LivingData.SiteMember member : crew.members()) {
            LivingData.Role role = overworld.roles().get(member.role());
            if (role == null || !role.template() || overworld.looks() == null || overworld.looks().outfit(role.outfit()) == null) {
                problems.add(member.role() + " is no role of recurring places with an outfit");
                continue;
            }
            voices.add(role.voice());
            // Each role's voice needs at least one "erde.click.<voice>" line.
            if (Speech.LINES.getOrDefault("erde.click." + role.voice(), 0) <= 0) {
                problems.add(member.role() + " has no lines of its own when spoken to");
            }
            // no villager keeps a market stall
            if (role.steps().stream().anyMatch(step -> "markt".equals(step.work()))) {
                problems.add(member.role() + " keeps a stall");
            }
        }
        // This comes out below three if two roles share a voice, and also if a role was skipped
        // above.
        if (voices.size() != 3) {
            problems.add("two of the village's people speak as one");
        }
        return problems;
    }
}
