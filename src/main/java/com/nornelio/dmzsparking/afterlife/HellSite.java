/*
 * Turns the otherworld's blocks into the facts HellRules judges, and finds and reports landing
 * spots on the fixed anchor column. ground walks that column from the top down. At each height it
 * builds LandingFacts through facts and asks HellRules.landing for a verdict. measure formats the
 * block names around a spot for the probes. Every block read here is guarded by chunkLoaded, so an
 * unloaded chunk yields a refusal or "?" instead of a read.
 */
package com.nornelio.dmzsparking.afterlife;

import com.dragonminez.server.world.dimension.OtherworldDimension;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/** The thin Minecraft edges of the rule (HellRules) - server bits, no judgement. */
public final class HellSite {
    private HellSite() { }

    public static ServerLevel otherworld(MinecraftServer server) {
        // A null server gives a null level, so callers must handle null before scanning or
        // measuring.
        return server == null ? null : server.m_129880_(OtherworldDimension.OTHERWORLD_KEY);
    }

    public static BlockPos anchor(int y) {
        return new BlockPos(HellRules.ANCHOR_X, y, HellRules.ANCHOR_Z);
    }

    public static boolean chunkLoaded(ServerLevel level, BlockPos feet) {
        // Shifting right by 4 turns block coordinates into chunk coordinates and rounds toward
        // negative infinity, so the anchor z of -600 lies in chunk -38, not -37.
        return level.m_7726_().m_5563_(feet.m_123341_() >> 4, feet.m_123343_() >> 4);
    }

    public static HellRules.LandingFacts facts(ServerLevel level, BlockPos feet) {
        // Unloaded chunks get all-false facts, and HellRules.landing tests chunkLoaded first, so
        // the verdict is always "chunk not loaded".
        if (!chunkLoaded(level, feet)) return new HellRules.LandingFacts(
                false, feet.m_123342_(), false, false, false, false, false, false);

        BlockPos under = feet.m_7495_();
        BlockPos above = feet.m_7494_();

        BlockState floor = level.m_8055_(under);
        BlockState body = level.m_8055_(feet);
        BlockState head = level.m_8055_(above);

        boolean sturdy = floor.m_60783_(level, under, Direction.UP);
        // The floor is tested against the same tags and blocks as burns, so floor, feet and head
        // count as hazardous alike.
        boolean hazardous = floor.m_204336_(BlockTags.f_13076_) || floor.m_204336_(BlockTags.f_13087_)
                || floor.m_60713_(Blocks.f_50450_) || floor.m_60713_(Blocks.f_49991_)
                || floor.m_60713_(Blocks.f_50128_) || floor.m_60713_(Blocks.f_50685_)
                || floor.m_60713_(Blocks.f_50070_) || floor.m_60713_(Blocks.f_152499_);

        return new HellRules.LandingFacts(true, feet.m_123342_(), sturdy, hazardous,
                free(level, feet, body), !body.m_60819_().m_76178_(),
                free(level, above, head), !head.m_60819_().m_76178_());
    }

    /** Without collision AND not hazardous. */
    private static boolean free(ServerLevel level, BlockPos pos, BlockState state) {
        // A fluid without collision still counts as free here. The separate fluid flags let the
        // rule refuse it.
        return state.m_60812_(level, pos).m_83281_() && !burns(state);
    }

    private static boolean burns(BlockState state) {
        return state.m_204336_(BlockTags.f_13076_) || state.m_204336_(BlockTags.f_13087_)
                || state.m_60713_(Blocks.f_50450_) || state.m_60713_(Blocks.f_49991_)
                || state.m_60713_(Blocks.f_50128_) || state.m_60713_(Blocks.f_50685_)
                || state.m_60713_(Blocks.f_50070_) || state.m_60713_(Blocks.f_152499_);
    }

    /** The topmost real landing spot at the anchor, scanning down from SCAN_TOP, or null if there is none. */
    public static BlockPos ground(ServerLevel level) {
        if (!chunkLoaded(level, anchor(HellRules.SCAN_TOP))) return null; // no scan in an unloaded chunk

        int floor = Math.max(level.m_141937_(), HellRules.WORLD_BOTTOM);
        // With a bound of -64 the last feet height tested is -62. Its floor read at -63 stays
        // inside the world, and the rule's own bottom refusal is never reached.
        for (int y = HellRules.SCAN_TOP; y > floor + 1; y--) { // +1 so that the floor block stays inside the world
            BlockPos feet = anchor(y);
            // The first accepted height going down from SCAN_TOP (92) is returned, so the topmost
            // spot wins.
            if (HellRules.landing(facts(level, feet)) == null) return feet;
        }
        return null;
    }

    /** The one line both probes speak - what is at the given coordinates. */
    public static String measure(ServerLevel level, String who, String where, BlockPos feet,
                                 boolean onGround, String refused) {
        boolean loaded = chunkLoaded(level, feet);
        // In an unloaded chunk all three blocks print as "?" and nothing is read.
        String under = loaded ? name(level.m_8055_(feet.m_7495_())) : "?";
        String body = loaded ? name(level.m_8055_(feet)) : "?";
        String head = loaded ? name(level.m_8055_(feet.m_7494_())) : "?";
        return String.format(Locale.ROOT,
                "[Hell] %s %s: anchor %d,%d,%d | below %s | at feet %s | above head %s | target-y %d | onGround %b | landing rule %s",
                who, where, feet.m_123341_(), feet.m_123342_(), feet.m_123343_(), under, body, head,
                feet.m_123342_(), onGround, refused == null ? "ok" : "refused: " + refused);
    }

    static String name(BlockState state) {
        return "" + ForgeRegistries.BLOCKS.getKey(state.m_60734_()); // "" keeps a missing key readable as "null"
    }
}
