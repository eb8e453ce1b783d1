package com.nornelio.dmzsparking.vegeta;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.story.Arrival;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Where the Vegeta pod is set down: on the pad of the slice underneath, or - when there is no pad -
 * on the nearest safe ground of a chunk that no slice covers.
 */
public final class VegetaLanding {

    /** The reach of the disc of chunks made ready around the landing point. */
    static final int PAD_REACH = 24;

    /** How many free chunks to look at when the pad is lost, and how far away they may lie. */
    static final int FREE_CHUNKS = 12;
    static final int FREE_REACH = 8;

    /** The spacepod destination list in the jar. */
    static final String DESTINATIONS = "/data/dragonminez/spacepod/zz_dmzsparking.json";

    private VegetaLanding() {
    }

    /**
     * Makes this arrival's disc real and decides where the pod goes.
     *
     * @param point     the landing point
     * @param standable the general landing rule
     * @return where to set down, or null where no safe spot lies near - then the general rule decides.
     */
    public static Vec3 prepare(ServerLevel level, Vec3 point, Predicate<Vec3> standable) {
        BlockPos at = BlockPos.m_274446_(point);

        //1) place the slices on the disc around the point
        int[] placed = {0};
        VegetaPalaceBuilder.Ready ready = VegetaPalaceBuilder.ensure(level, Arrival.discChunks(List.of(at), PAD_REACH), placed);

        //2) the pad stands: land exactly at the point
        if (standable.test(point)) {
            DMZSparking.LOGGER.info("[Vegeta] pod at {}: the pad stands ({}; {} slice(s) placed for it now) - it lands there.",
                    at.m_123344_(), ready, placed[0]);
            return point;
        }

        //3) no pad: the nearest standable spot on the first free chunk that has one
        for (ChunkPos chunk : VegetaPalaceBuilder.freeChunks(at, FREE_REACH, FREE_CHUNKS)) {
            level.m_6325_(chunk.f_45578_, chunk.f_45579_);
            Vec3 best = null;
            double bestD = Double.MAX_VALUE;
            for (int x = chunk.m_45604_(); x <= chunk.m_45608_(); x++) {
                for (int z = chunk.m_45605_(); z <= chunk.m_45609_(); z++) {
                    // Squared horizontal distance suffices for comparison; columns that cannot
                    // beat the current best skip the heightmap read.
                    double d = (x + 0.5 - point.f_82479_) * (x + 0.5 - point.f_82479_)
                            + (z + 0.5 - point.f_82481_) * (z + 0.5 - point.f_82481_);
                    // On equal distance the first column scanned keeps the spot.
                    if (d >= bestD) continue;
                    int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    if (top <= level.m_141937_()) continue;
                    // Only the top block and the two above it are tried; the lowest standable one
                    // wins for this column.
                    for (int y = top; y <= top + 2; y++) {
                        Vec3 spot = new Vec3(x + 0.5, y, z + 0.5);
                        if (standable.test(spot)) {
                            best = spot;
                            bestD = d;
                            break;
                        }
                    }
                }
            }
            if (best != null) {
                DMZSparking.LOGGER.warn("[Vegeta] pod at {}: no pad to land on ({}; {} slice(s) placed now) - set down at {} on chunk {} {}, which no slice covers.",
                        at.m_123344_(), ready, placed[0], BlockPos.m_274446_(best).m_123344_(),
                        chunk.f_45578_, chunk.f_45579_);
                return best;
            }
        }

        //4) nothing found: the general landing rule from the point
        DMZSparking.LOGGER.warn("[Vegeta] pod at {}: no pad ({}) and no free safe ground within {} chunks "
                + "- the general landing rule decides.", at.m_123344_(), ready, FREE_REACH);
        // Null hands the decision back to the caller's general landing rule.
        return null;
    }

    /** The sparking_vegeta landing point from the destination list, or null if it cannot be read. */
    static Vec3 destination() {
        try (InputStream in = VegetaLanding.class.getResourceAsStream(DESTINATIONS)) {
            if (in == null) return null;
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            for (JsonElement e : root.getAsJsonArray("destinations")) {
                JsonObject o = e.getAsJsonObject();
                // A missing "id" in any entry before the match throws, and the whole read then
                // returns null.
                if (!"sparking_vegeta".equals(o.get("id").getAsString())) continue;
                // The first entry with that id wins; later duplicates are ignored.
                return new Vec3(o.get("x").getAsDouble(), o.get("y").getAsDouble(), o.get("z").getAsDouble());
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Self-check: the destination point lies on a slice, and the way out offers free chunks
     * that carry no slice. Returns the list of failures, empty when all holds.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        Vec3 point = destination();
        if (point == null) {
            wrong.add("no sparking_vegeta point in " + DESTINATIONS);
            return wrong;
        }
        BlockPos at = BlockPos.m_274446_(point);
        if (!VegetaPalaceBuilder.sliceOn(new ChunkPos(at)))
            wrong.add("the point " + at.m_123344_() + " lies on a chunk without a slice - no pad to place there");
        List<ChunkPos> free = VegetaPalaceBuilder.freeChunks(at, FREE_REACH, FREE_CHUNKS);
        if (free.isEmpty())
            wrong.add("no chunk without a slice within " + FREE_REACH + " chunks of " + at.m_123344_());
        // Guards that freeChunks really returns only chunks without a slice, since prepare sets
        // the pod down there.
        for (ChunkPos c : free) if (VegetaPalaceBuilder.sliceOn(c))
            wrong.add("the way out offers chunk " + c.f_45578_ + " " + c.f_45579_ + ", which carries a slice");
        return wrong;
    }
}
