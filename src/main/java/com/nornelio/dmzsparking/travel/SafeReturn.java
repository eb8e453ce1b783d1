package com.nornelio.dmzsparking.travel;

import com.dragonminez.common.util.ITTeleportHelper;
import com.nornelio.dmzsparking.divine.LandingRule;
import com.nornelio.dmzsparking.space.ShipVoyage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Where a returned traveller is put, and what becomes of his pod.
 *
 * He goes to the pod's place if it is safe, else to his respawn point if that is safe, else to
 * a safe spot near the world spawn. Space never counts as ground.
 */
public final class SafeReturn {
    private SafeReturn() {}

    /** Where a returned traveller is put: the pod's place, his respawn point, or the world spawn. */
    enum At { POD, RESPAWN, WORLD_SPAWN }

    /** What becomes of his pod: with him, free on the ground, as an item, or nothing if he has none. */
    enum Pod { WITH_HIM, WAITS_FREE, AS_ITEM, NONE }

    /** How a pod owed as an item is handed back: not owed, already held, given now, or kept
     *  owed until there is room. */
    enum Delivery { NONE, PAID, GIVE, WAIT }

    /** How far around the world spawn, in rings, a safe spot is looked for. */
    static final int SPAWN_REACH = 16;

    /** Whether the dimension is a ground world, that is, known and not space. */
    static boolean groundWorld(ResourceLocation dimension) {
        // A null dimension is never ground.
        return dimension != null && !dimension.equals(ShipVoyage.SPACE.m_135782_());
    }

    /** The player's respawn point, if it is in a ground world and safe; otherwise null. */
    static Vec3 respawn(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        ServerLevel level = server == null ? null : server.m_129880_(player.m_8963_());
        if (level == null || player.m_8961_() == null || !groundWorld(level.m_46472_().m_135782_()))
            return null;
        Optional<Vec3> at = Player.m_36130_(level, player.m_8961_(), player.m_8962_(),
                player.m_8964_(), true);
        // A respawn point outside a ground world, missing, or not safe yields null, and choose
        // then falls back to the world spawn.
        return at.isPresent() && safe(level, at.get()) ? at.get() : null;
    }

    /**
     * How a pod owed as an item comes back: nothing if none is owed, nothing more if he already
     * holds it, given when there is a free slot, otherwise kept owed.
     */
    static Delivery delivery(boolean owed, boolean inDocks, boolean handFree) {
        if (!owed) return Delivery.NONE;
        if (inDocks) return Delivery.PAID;
        return handFree ? Delivery.GIVE : Delivery.WAIT;
    }

    /**
     * The safe pod place first, then a safe respawn point, then the world spawn.
     */
    static At choose(boolean podPlaceSafe, boolean respawnSafe) {
        if (podPlaceSafe)  return At.POD;
        return respawnSafe ? At.RESPAWN : At.WORLD_SPAWN;
    }

    /**
     * What becomes of the pod. A move cut short leaves it as an item; at the pod's place it is
     * with him; elsewhere it waits free where it is, if that place is not in space and its world
     * is there, else it comes as an item.
     */
    static Pod pod(boolean withHim, At at, boolean podSpaceSafe, boolean podWorldSafe, boolean cutShort) {
        if (!withHim)       return Pod.NONE;
        if (cutShort)       return Pod.AS_ITEM;
        if (at == At.POD)   return Pod.WITH_HIM;
        // Outside the pod's place the pod is left free only if it is not in space and its world is
        // safe; every other case returns it as an item.
        return !podSpaceSafe && podWorldSafe ? Pod.WAITS_FREE : Pod.AS_ITEM;
    }

    /**
     * Whether the place is in a ground world and safe to stand on; its chunk is loaded first.
     */
    static boolean safe(ServerLevel level, Vec3 at) {
        if (level == null || at == null || !groundWorld(level.m_46472_().m_135782_())) return false;
        BlockPos pos = BlockPos.m_274446_(at);
        level.m_46865_(pos);
        return ITTeleportHelper.isSafe(level, pos);
    }

    /** The first safe top block in the rings around the world spawn, up to {@link #SPAWN_REACH};
     *  if there is none, the top of the spawn column. */
    static Vec3 worldSpawn(ServerLevel overworld) {
        BlockPos spawn = overworld.m_220360_();
        for (int r = 0; r <= SPAWN_REACH; r++)
            for (int[] d : LandingRule.ring(r)) {
                int x = spawn.m_123341_() + d[0];
                int z = spawn.m_123343_() + d[1];
                // The arithmetic shift gives chunk coordinates that floor for negatives: x = -1
                // gives chunk -1, not 0.
                overworld.m_6325_(x >> 4, z >> 4); // load the chunk before reading its height
                BlockPos top = new BlockPos(x,
                        overworld.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
                // Rings are tried from the spawn outward, so the nearest safe top found is
                // returned.
                if (ITTeleportHelper.isSafe(overworld, top)) return Vec3.m_82539_(top);
            }
        // When no ring has a safe top, the spawn column's top is returned even though it was not
        // found safe.
        return Vec3.m_82539_(overworld.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn));
    }

    /** Self-check of the rules above and of the journey records; returns what is wrong, or an
     *  empty string. */
    public static String probe() {
        List<String> wrong = new ArrayList<>();

        if (choose(true, true) != At.POD || choose(true, false) != At.POD)
            wrong.add("a safe pod place is not taken first");
        if (choose(false, true) != At.RESPAWN || choose(false, false) != At.WORLD_SPAWN)
            wrong.add("without the pod place: respawn, then the world spawn - not so");
        if (pod(true, At.POD, false, true, false) != Pod.WITH_HIM
                || pod(true, At.RESPAWN, false, true, false) != Pod.WAITS_FREE
                || pod(true, At.WORLD_SPAWN, true, true, false) != Pod.AS_ITEM
                || pod(true, At.RESPAWN, false, false, false) != Pod.AS_ITEM
                || pod(true, At.POD, false, true, true) != Pod.AS_ITEM
                || pod(false, At.WORLD_SPAWN, true, false, true) != Pod.NONE)
            wrong.add("the pod does not end with him, free on ground, or as item when out of reach or cut short in a move");

        // the records survive a save: one pod gone, one ended
        UUID id = new UUID(1, 2);
        Journey.Place here = new Journey.Place(
                ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"),
                new Vec3(1.5, 64, 2.5));
        Journeys book = new Journeys();
        book.gone(id, here);
        book.ended(new UUID(3, 4), here, 100L);

        CompoundTag saved = book.m_7176_(new CompoundTag());
        Journeys back = Journeys.load(saved);
        // Mutated only after back is loaded, so back still reads the full record; the check below
        // expects the first ended entry to be id's.
        saved.m_128437_("ended", 10).m_128728_(0).m_128473_("gone"); // an old record: no flag
        Journeys older = Journeys.load(saved);

        if (delivery(false, false, true) != Delivery.NONE
                || delivery(true, true, false) != Delivery.PAID
                || delivery(true, false, true) != Delivery.GIVE
                || delivery(true, false, false) != Delivery.WAIT)
            wrong.add("a pod owed as item is not given once, not left alone when held, or dropped instead of waiting");
        UUID traveller = new UUID(5, 6);
        Journeys debts = new Journeys();
        debts.owe(traveller, id);
        Journeys debtsBack = Journeys.load(debts.m_7176_(new CompoundTag()));
        // A fresh save, so removing the list does not touch the tag debtsBack was loaded from.
        CompoundTag noList = debts.m_7176_(new CompoundTag());
        noList.m_128473_("owed"); // an older record without the list
        if (!id.equals(debtsBack.owed(traveller)) || Journeys.load(noList).owed(traveller) != null)
            wrong.add("a pod owed as item is not kept through a save, or a record without the list owes something");
        // a pod used again loses the end of its last journey
        UUID again = new UUID(7, 8);
        Journeys reuse = new Journeys();
        reuse.ended(again, here, 100L);
        reuse.reused(again);
        if (reuse.endedPod(again) != null)
            wrong.add("a pod used again keeps the end of its last journey - a relog would set it free (B-2)");
        debtsBack.paid(traveller);
        if (debtsBack.owed(traveller) != null)
            wrong.add("a paid debt stays");
        // A pod gone as an item is expected to be kept with an end of Long.MAX_VALUE.
        if (back.endedPod(id) == null || !back.endedPod(id).gone()
                || back.endedPod(id).until() != Long.MAX_VALUE
                || back.endedPod(new UUID(3, 4)).gone() // ended, not gone
                || older.endedPod(id).gone())
            wrong.add("a pod given back as item is not kept as gone through a save, or an older record reads as gone");
        if (groundWorld(ShipVoyage.SPACE.m_135782_())
                || !groundWorld(ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"))
                || groundWorld(null))
            wrong.add("space counts as ground, or Earth does not");

        // Returns an empty string when every rule holds.
        return String.join("; ", wrong);
    }

}
