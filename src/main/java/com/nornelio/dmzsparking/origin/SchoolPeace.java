package com.nornelio.dmzsparking.origin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Natural hostile spawns in the overworld near the school, and near Passdorf while it stands, are
 * refused. */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SchoolPeace {

    /** Distance around the school and Passdorf, sideways and in height, in which hostile spawns are
     * refused. */
    static final int MARGIN = 64;

    /** Passdorf's bounds, {xMin, zMin, xMax, zMax}. */
    static final int[] VILLAGE = bounds(PassdorfPlan.area());

    private SchoolPeace() {}

    /** The decision, in the school's local coordinates - apart from the event, so that the self-test
     * below can run it without a server. */
    static boolean refused(boolean natural, boolean hostile, boolean dbz, boolean village, int x, int y, int z) {
        if (!natural || !hostile) return false;           // only natural hostile spawns
        if (dbz) return false;                            // the mod's own entities may spawn
        // y is relative to the school's floor: 64 is refused, 65 is not.
        if (Math.abs(y) > MARGIN) return false;           // the margin holds in height too
        // The yard spans -15..15 locally, so with the margin the refused box is -79..79 in x and
        // z.
        int pad = 15;
        if (near(x, z, -pad, -pad, pad, pad)) return true;
        return village && near(x, z, VILLAGE[0], VILLAGE[1], VILLAGE[2], VILLAGE[3]);
    }

    /** Inside the box grown by the margin. */
    private static boolean near(int x, int z, int x0, int z0, int x1, int z1) {
        // Both edges are inclusive.
        return x >= x0 - MARGIN && x <= x1 + MARGIN && z >= z0 - MARGIN && z <= z1 + MARGIN;
    }

    /** The hostile categories: Minecraft's MONSTER and DragonMineZ' WILD_ENEMY. */
    static boolean hostile(net.minecraft.world.entity.MobCategory category) {
        return category == net.minecraft.world.entity.MobCategory.MONSTER
                || category == com.dragonminez.common.init.MainEntities.WILD_ENEMY;
    }

    @SubscribeEvent
    public static void beforeSpawn(net.minecraftforge.event.entity.living.MobSpawnEvent.FinalizeSpawn incoming) {
        var spawns = incoming.getSpawnType();
        // Only natural and chunk-generation spawns are judged; spawners, eggs and commands pass.
        if (spawns != net.minecraft.world.entity.MobSpawnType.NATURAL
                && spawns != net.minecraft.world.entity.MobSpawnType.CHUNK_GENERATION) return;
        var mine = incoming.getEntity().m_6095_();
        if (!hostile(mine.m_20674_())) return;
        if (!(incoming.getLevel() instanceof net.minecraft.server.level.ServerLevel level)) return;
        if (level.m_46472_() != net.minecraft.world.level.Level.f_46428_) return;
        // Only while the school is built or being built.
        School place = School.of(level.m_7654_());
        // A school with no floor yet, or one neither built nor building, refuses nothing.
        if (place.floor() == null || place.stand() != School.Stand.BUILT && place.stand() != School.Stand.BUILDING) return;
        var state = Passdorf.of(level.m_7654_()).stand();
        boolean town = state == Passdorf.Stand.BUILT || state == Passdorf.Stand.BUILDING;
        var id = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(incoming.getEntity().m_6095_());
        // A type with no registry key counts as foreign.
        boolean dbz = id != null && "dmzsparking".equals(id.m_135827_());
        // The spawn's double coordinates are floored to a block.
        BlockPos at = BlockPos.m_274561_(incoming.getX(), incoming.getY(), incoming.getZ());
        // Turns the world position into the school's local frame, so the fixed boxes hold for any
        // rotation.
        BlockPos local = SchoolPlan.local(place.floor(), place.rotation(), at);
        // Natural and hostile are already ensured above, hence true, true.
        if (refused(true, true, dbz, town, local.m_123341_(), local.m_123342_(), local.m_123343_()))
            incoming.setSpawnCancelled(true);
    }

    /** {xMin, zMin, xMax, zMax} of the area's columns. */
    private static int[] bounds(java.util.List<int[]> columns) {
        // An empty area leaves MAX/MIN here, so the village box can never match. check() then
        // reports Passdorf.
        int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (int[] c : columns) {
            b[0] = Math.min(b[0], c[0]); b[1] = Math.min(b[1], c[1]);
            b[2] = Math.max(b[2], c[0]); b[3] = Math.max(b[3], c[1]);
        }
        return b;
    }

    /** Self-test of the spawn rule; returns what is wrong. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        int pad = 15;
        // The corner probe (79, -79) sits exactly on the margin's edge.
        if (!refused(true, true, false, false, 0, 0, 0)
                || !refused(true, true, false, false, pad + MARGIN, 0, -pad - MARGIN)
                || !refused(true, true, false, false, 0, MARGIN, 0)
                || !refused(true, true, false, false, 0, -MARGIN, 0))
            wrong.add("a natural hostile may spawn in the school's yard or its margin (middle, corner, above, below)");
        if (refused(true, true, false, false, pad + MARGIN + 1, 0, 0)
                || refused(true, true, false, false, 0, 0, -pad - MARGIN - 1)
                || refused(true, true, false, false, 0, MARGIN + 1, 0))
            wrong.add("a natural hostile is refused beyond the school's margin");
        // Passdorf's box likewise, at the edge of its margin.
        int vz = VILLAGE[3] + MARGIN;
        // Requires the village box to start past the yard (zMin > 15) and to reach z ≥ 48. This
        // puts vz at 112 or more, well outside the school's box of ±79, so the probes test the
        // village alone.
        if (VILLAGE[1] <= pad || VILLAGE[3] < 48
                || !refused(true, true, false, true, 0, 0, vz)
                || !refused(true, true, false, true, VILLAGE[0] - MARGIN, 0, VILLAGE[3]))
            wrong.add("a natural hostile may spawn in Passdorf or its margin");
        if (refused(true, true, false, true, 0, 0, vz + 1)
                || refused(true, true, false, false, 0, 0, vz))
            wrong.add("a natural hostile is refused beyond Passdorf's margin, or where no village stands");
        if (refused(false, true, false, true, 0, 0, 0)
                || refused(true, false, false, true, 0, 0, 0)
                || refused(true, true, true, true, 0, 0, 0))
            wrong.add("Gegenprobe: a spawn egg, an animal or our own fighter is refused at the school");
        if (!hostile(net.minecraft.world.entity.MobCategory.MONSTER)
                || !hostile(com.dragonminez.common.init.MainEntities.WILD_ENEMY)
                || hostile(net.minecraft.world.entity.MobCategory.CREATURE)
                || hostile(net.minecraft.world.entity.MobCategory.AMBIENT)
                || hostile(net.minecraft.world.entity.MobCategory.WATER_CREATURE))
            wrong.add("the hostile categories are not MONSTER and DragonMineZ' WILD_ENEMY alone");
        // An empty list means every check held.
        return wrong;
    }
}
