package com.nornelio.dmzsparking.origin;

import com.dragonminez.common.init.entities.SpacePodEntity;
import com.mojang.datafixers.util.Pair;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.galaxy.PrologueState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The arrival places of the prologue on Earth: up to {@link #MOST} places by a River, each held by one
 * player while his arrival is pending, proven when his pod lands by a River or dropped for good otherwise,
 * and released again once his scout pod is gone or he has no arrival left.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class ArrivalSites extends SavedData {

    /**
     * The name of the saved-data entry; another name would start every world with no places.
     */
    static final String NAME = "dmzsparking_prolog_ankunft";
    static final int MOST = 4;
    /** A held place of an away player is given up once it has been held this long - a full game day. */
    static final long ORPHAN_TICKS = 24000L;
    /** How long a scout pod stays after it was left before it is removed. */
    static final long REMOVE_AFTER = 1200L;
    /** How far a new place must stand from every known and every dropped place. */
    static final int APART = 48;
    /** How far from the spawn the search for a River reaches. */
    static final int RIVER_REACH = 2400;
    /** Tag marking a prologue scout pod. */
    public static final String POD_TAG = "dmzsparking.prolog_kapsel";
    static final String POD_OWNER = "dmzsparking_kapsel_von";
    static final String POD_DUE = "dmzsparking_kapsel_weg_ab";
    /** Key of the scout pod's UUID on the player's record and on the held place. */
    static final String RECORD_POD = "kapsel";
    /** Key marking that the crater of a place has been dug. */
    static final String RECORD_CRATER = "krater";

    /** Candidate and proven places; a held one carries its player under "fuer". */
    private final List<CompoundTag> sites = new ArrayList<>();
    /**
     * Places whose arrival found no River. They are kept for the rest of the world so that no new
     * candidate comes close to them again.
     */
    private final List<CompoundTag> dropped = new ArrayList<>();

    static ArrivalSites load(CompoundTag tag) {
        ArrivalSites arrivals = new ArrivalSites();
        // 10 = compound tags
        for (Tag t : tag.m_128437_("stellen", 10)) {
            arrivals.sites.add(((CompoundTag) t).m_6426_());
        }
        for (Tag t : tag.m_128437_("verworfen", 10)) {
            arrivals.dropped.add(((CompoundTag) t).m_6426_());
        }
        return arrivals;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag savedSites = new ListTag();
        sites.forEach(site -> savedSites.add(site.m_6426_()));
        ListTag savedDropped = new ListTag();
        dropped.forEach(site -> savedDropped.add(site.m_6426_()));
        tag.m_128365_("stellen", savedSites);
        tag.m_128365_("verworfen", savedDropped);
        return tag;
    }

    static ArrivalSites of(ServerLevel earth) {
        // Loaded from Earth's data storage on first use, or created empty.
        return earth.m_8895_().m_164861_(ArrivalSites::load, ArrivalSites::new, NAME);
    }

    /**
     * The landing spot for a player: the place he already holds, else a free proven one, else a new
     * River candidate while fewer than {@link #MOST} places are known. Null when there is none.
     */
    static Vec3 landingFor(ServerLevel earth, ServerPlayer player) {
        ArrivalSites arrivals = of(earth);
        // The held place comes first, so a player asking again gets the same spot.
        CompoundTag site = arrivals.heldBy(player.m_20148_());
        if (site == null) {
            site = arrivals.sites.stream()
                    .filter(s -> !s.m_128403_("fuer") && s.m_128471_("geprueft"))
                    .findFirst().orElse(null);
        }
        // MOST counts every entry in sites, proven or not, held or free. Dropped places do not
        // count, so a dropped candidate frees a slot.
        if (site == null && arrivals.sites.size() < MOST) {
            BlockPos river = arrivals.riverCandidate(earth);
            if (river != null) {
                site = new CompoundTag();
                site.m_128405_("x", river.m_123341_());
                site.m_128405_("y", river.m_123342_());
                site.m_128405_("z", river.m_123343_());
                site.m_128379_("geprueft", false);
                arrivals.sites.add(site);
                DMZSparking.LOGGER.info("[Prologue] arrival site candidate by a river at {} for {} ({} known).",
                        river.m_123344_(), player.m_36316_().getName(), arrivals.sites.size());
            }
        }
        if (site == null) {
            return null;
        }
        // The holder and the time held are set only on first hold, so repeated calls do not
        // restart the ORPHAN_TICKS clock.
        if (!site.m_128403_("fuer")) {
            site.m_128362_("fuer", player.m_20148_());
            site.m_128356_("seit", earth.m_46467_());
        }
        // Marked dirty on every call, even when the place was already held.
        arrivals.m_77762_();
        return Vec3.m_82539_(pos(site));
    }

    private static BlockPos pos(CompoundTag site) {
        return new BlockPos(site.m_128451_("x"), site.m_128451_("y"), site.m_128451_("z"));
    }

    private CompoundTag heldBy(UUID player) {
        for (CompoundTag site : sites) {
            if (site.m_128403_("fuer") && site.m_128342_("fuer").equals(player)) {
                return site;
            }
        }
        return null;
    }

    /** How long a failed River search blocks the next one - five minutes. */
    static final long RETRY_RIVER = 6000L;
    /** Game time until which the River search is not tried again. */
    private static long riverMissUntil = Long.MIN_VALUE;

    /**
     * A River position near the spawn at least {@link #APART} blocks from every known and dropped place,
     * or null; a miss blocks the search for {@link #RETRY_RIVER} ticks.
     */
    private BlockPos riverCandidate(ServerLevel earth) {
        if (riverBlocked(earth.m_46467_())) {
            return null;
        }
        BlockPos spawn = earth.m_220360_();
        // The spawn first, then eight points 500 blocks out around it.
        int[][] ways = {{0, 0}, {1, 0}, {0, 1}, {-1, 0}, {0, -1}, {1, 1}, {-1, -1}, {1, -1}, {-1, 1}};
        for (int[] w : ways) {
            // The diagonals are 500 out on both axes, about 707 blocks from the spawn.
            BlockPos from = spawn.m_7918_(w[0] * 500, 0, w[1] * 500);
            Pair<BlockPos, Holder<Biome>> found =
                    earth.m_215069_(b -> b.m_203656_(BiomeTags.f_207605_), from, RIVER_REACH, 32, 64);
            if (found == null) {
                continue;
            }
            // Only x and z of the hit are kept; the height comes from earth.m_5736_().
            BlockPos at = new BlockPos(
                    found.getFirst().m_123341_(), earth.m_5736_(), found.getFirst().m_123343_());
            // A hit too close to a known place is not searched past; the next direction is tried
            // instead.
            if (farFromAll(at)) {
                return at;
            }
        }
        // Set only after all nine directions failed. 6000 ticks is five minutes at 20 ticks per
        // second.
        riverMissUntil = earth.m_46467_() + RETRY_RIVER;
        DMZSparking.LOGGER.info("[Prologue] no further River biome within {} blocks of the spawn"
                + " - asked again in 5 minutes.", RIVER_REACH);
        return null;
    }

    /** Whether no place is known and a River was looked for recently and came up empty. */
    static boolean noRiver(ServerLevel earth) {
        // True only while no place is known and a miss still blocks the search.
        return of(earth).sites.isEmpty() && riverBlocked(earth.m_46467_());
    }

    /** Whether a recent miss still blocks the River search. */
    static boolean riverBlocked(long now) {
        // Long.MIN_VALUE means never blocked.
        return now < riverMissUntil;
    }

    /** Lets the next River search run at once. */
    static void forgetRiverMiss() {
        riverMissUntil = Long.MIN_VALUE;
    }

    private boolean farFromAll(BlockPos at) {
        for (List<CompoundTag> all : List.of(sites, dropped)) {
            for (CompoundTag site : all) {
                double dx = site.m_128451_("x") - at.m_123341_();
                double dz = site.m_128451_("z") - at.m_123343_();
                // Only x and z count, because dropped places keep no y. With APART at 48 the bound
                // is 2304. The squares are taken in double, so far coordinates cannot overflow an
                // int.
                if (dx * dx + dz * dz < (double) APART * APART) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The place held by a player, or null. */
    static CompoundTag siteOf(ServerLevel earth, UUID player) {
        return of(earth).heldBy(player);
    }

    /**
     * Called when the player's pod has landed: a proven place stays, an unproven one is proven by a River
     * at or near the landing, and dropped for good otherwise.
     */
    static boolean arrived(ServerLevel earth, ServerPlayer player, BlockPos at) {
        ArrivalSites arrivals = of(earth);
        CompoundTag site = arrivals.heldBy(player.m_20148_());
        if (site == null) {
            return false;
        }
        // A proven place keeps its position wherever the pod came down.
        if (site.m_128471_("geprueft")) {
            site.m_128379_("gelandet", true);
            arrivals.m_77762_();
            return true;
        }
        // Judged by the biome at or near the pod, the way the candidate was chosen.
        boolean river = earth.m_204166_(at).m_203656_(BiomeTags.f_207605_)
                || riverNear(earth, at, 24);
        if (river) {
            // The place moves to where the pod actually landed, not where the candidate stood.
            site.m_128405_("x", at.m_123341_());
            site.m_128405_("y", at.m_123342_());
            site.m_128405_("z", at.m_123343_());
            site.m_128379_("geprueft", true);
            site.m_128379_("gelandet", true);
        } else {
            // Kept for the rest of this world so that no new candidate comes close to it again.
            CompoundTag out = new CompoundTag();
            // Only x and z are kept, the only fields farFromAll reads.
            out.m_128405_("x", site.m_128451_("x"));
            out.m_128405_("z", site.m_128451_("z"));
            arrivals.dropped.add(out);
            // Removing it frees a slot under MOST. The dropped entry keeps new candidates APART
            // blocks away.
            arrivals.sites.remove(site);
        }
        arrivals.m_77762_();
        DMZSparking.LOGGER.info("[Prologue] arrival site at {} {} (River biome at or near the pod: {}).",
                at.m_123344_(), river ? "proven" : "dropped for good", river);
        return river;
    }

    /** Whether a River biome lies within {@code reach} blocks of the place, sampled every 6 blocks in loaded chunks. */
    private static boolean riverNear(ServerLevel level, BlockPos at, int reach) {
        // With reach 24 this samples -24, -18, ... 24 on each axis: 81 points.
        for (int dx = -reach; dx <= reach; dx += 6) {
            for (int dz = -reach; dz <= reach; dz += 6) {
                BlockPos p = at.m_7918_(dx, 0, dz);
                if (level.m_46805_(p) && level.m_204166_(p).m_203656_(BiomeTags.f_207605_)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the crater of this place has been dug out. */
    static boolean crater(CompoundTag site) {
        return site != null && site.m_128471_(RECORD_CRATER);
    }

    /** Marks the crater dug and moves the place to its floor. */
    static void craterDug(ServerLevel earth, CompoundTag site, BlockPos floor) {
        // Later landings and logs use the crater floor from here on.
        site.m_128379_(RECORD_CRATER, true);
        site.m_128405_("x", floor.m_123341_());
        site.m_128405_("y", floor.m_123342_());
        site.m_128405_("z", floor.m_123343_());
        of(earth).m_77762_();
    }

    /** Gives back the place held by a player and logs why. */
    static void release(ServerLevel earth, UUID player, String reason) {
        ArrivalSites arrivals = of(earth);
        CompoundTag site = arrivals.free(player);
        // Nothing is logged or marked when the player held no place.
        if (site != null) {
            arrivals.m_77762_();
            DMZSparking.LOGGER.info("[Prologue] arrival site at {} {} ({}).",
                    pos(site).m_123344_(),
                    site.m_128471_("geprueft") ? "free again" : "forgotten, never proven", reason);
        }
    }

    /** Gives a held place back - and forgets it again, when it has not been proven yet. */
    CompoundTag free(UUID player) {
        CompoundTag site = heldBy(player);
        if (site != null) {
            // Every holder field is cleared so that a proven place can be given out fresh.
            site.m_128473_("fuer");
            site.m_128473_("seit");
            site.m_128473_("gelandet");
            site.m_128473_("kapsel");
            site.m_128473_("kapsel_frist");
            // An unproven place is forgotten, not dropped, so its area may be chosen again.
            if (!site.m_128471_("geprueft")) {
                sites.remove(site);
            }
        }
        return site;
    }

    /** Tags the scout pod with its owner and records it on the player's record and on his held place. */
    static void claimPod(ServerPlayer player, SpacePodEntity pod) {
        // The tag lets the join event pass over other pods cheaply; the owner and due time sit on
        // the pod's persistent data.
        pod.m_20049_(POD_TAG);
        pod.getPersistentData().m_128362_(POD_OWNER, player.m_20148_());
        CompoundTag record = PrologueState.record(player);
        if (record != null) {
            record.m_128362_(RECORD_POD, pod.m_20148_());
        }
        CompoundTag site = siteOf(player.m_284548_(), player.m_20148_());
        if (site != null) {
            // Kept on the place as well, so the pod is still found while its player is offline.
            site.m_128362_(RECORD_POD, pod.m_20148_());
            of(player.m_284548_()).m_77762_();
        }
    }

    /** Sets when the pod that was left is to be removed, on the pod and on its owner's held place. */
    static void podLeft(ServerLevel earth, SpacePodEntity pod) {
        long due = earth.m_46467_() + REMOVE_AFTER;
        pod.getPersistentData().m_128356_(POD_DUE, due);
        // Also kept on the held place: the pod may be unloaded when its time comes.
        CompoundTag d = pod.getPersistentData();
        CompoundTag site = d.m_128403_(POD_OWNER) ? siteOf(earth, d.m_128342_(POD_OWNER)) : null;
        if (site != null) {
            site.m_128356_("kapsel_frist", due);
            of(earth).m_77762_();
        }
    }

    /** Whether the pod of a held place is done: its time is set and over, and the pod is not loaded. */
    static boolean podDone(boolean called, long due, long now, boolean loaded) {
        // called tells whether a due time was set at all; without it a missing time of 0 would
        // count as over.
        return called && now >= due && !loaded;
    }

    /** Whether a scout pod may be removed: tagged as ours, its time set and over, and not ridden. */
    static boolean mayRemove(boolean ownPod, long due, long now, boolean ridden) {
        // due > 0 because a pod without a due time reads 0 here, so it is never removed.
        return ownPod && due > 0L && now >= due && !ridden;
    }

    /** Removes a tagged scout pod whose time is over and releases its owner's place on Earth. */
    private static boolean removeIfDue(ServerLevel level, Entity e) {
        if (e instanceof SpacePodEntity pod) {
            CompoundTag d = pod.getPersistentData();
            if (!mayRemove(pod.m_19880_().contains(POD_TAG),
                    d.m_128441_(POD_DUE) ? d.m_128454_(POD_DUE) : 0L,
                    level.m_46467_(), pod.m_20160_())) {
                return false;
            }
            UUID owner = d.m_128403_(POD_OWNER) ? d.m_128342_(POD_OWNER) : null;
            // Release only on Earth: the places live in Earth's saved data, and of(level) on
            // another dimension would read and mark a different store.
            pod.m_146870_();
            if (owner != null && level.m_46472_().equals(Level.f_46428_)) {
                release(level, owner, "his scout pod is gone");
            }
            DMZSparking.LOGGER.info("[Prologue] scout pod of {} at {} removed (its time after the arrival).",
                    owner, pod.m_20183_().m_123344_());
            return true;
        }
        return false;
    }

    /** Removes a due scout pod as it joins a level again. */
    @SubscribeEvent
    public static void onArrivalPodJoins(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level && event.getEntity().m_19880_().contains(POD_TAG)
                && removeIfDue(level, event.getEntity())) {
            // Cancelling keeps a due pod from entering the level at all when its chunk reloads.
            event.setCanceled(true);
        }
    }

    /** Every 40 ticks removes the due pods of online players and of held places; sweeps every 1200 ticks. */
    @SubscribeEvent
    public static void onArrivalPodsTick(TickEvent.ServerTickEvent event) {
        // Runs once every 40 ticks, at the end of the tick.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 40 != 0) {
            return;
        }
        ServerLevel earth = event.getServer().m_129783_();
        for (ServerPlayer p : event.getServer().m_6846_().m_11314_()) {
            CompoundTag record = PrologueState.record(p);
            if (record != null && record.m_128403_(RECORD_POD)) {
                // A lookup by UUID finds only loaded entities, so an unloaded pod is skipped here
                // and left to the sweep.
                Entity pod = earth.m_8791_(record.m_128342_(RECORD_POD));
                if (pod != null && removeIfDue(earth, pod)) {
                    // The record's pod key is cleared only when the pod was actually removed.
                    record.m_128473_(RECORD_POD);
                }
            }
        }
        // Pods of held places whose players are not online.
        for (CompoundTag site : new ArrayList<>(of(earth).sites)) {
            if (site.m_128403_(RECORD_POD)) {
                Entity pod = earth.m_8791_(site.m_128342_(RECORD_POD));
                if (pod != null) {
                    removeIfDue(earth, pod);
                }
            }
        }
        // Checked only on ticks that already passed the 40-tick test, so this interval must stay a
        // multiple of 40; 1200 ticks is one minute at 20 ticks per second.
        if (event.getServer().m_129921_() % 1200 == 0) {
            sweep(event.getServer());
        }
    }

    /** Clears a River miss left over from a previous world and sweeps the places. */
    @SubscribeEvent
    public static void onArrivalSitesStart(net.minecraftforge.event.server.ServerStartedEvent event) {
        // Cleared so that a miss of the world that ran before in this process cannot block this
        // one.
        forgetRiverMiss();
        sweep(event.getServer());
    }

    /** Sweeps the places when a player logs in. */
    @SubscribeEvent
    public static void onArrivalSitesLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && player.m_20194_() != null) {
            sweep(player.m_20194_());
        }
    }

    /**
     * Releases every held place whose pod's time is over with the pod unloaded, whose online player has no
     * impact, voyage or pod left, or whose away player has held it for more than {@link #ORPHAN_TICKS}
     * without landing and without a pod.
     */
    static void sweep(MinecraftServer server) {
        ServerLevel earth = server.m_129783_();
        ArrivalSites arrivals = of(earth);
        long now = earth.m_46467_();
        // A copy again, since release inside the loop may remove unproven places from sites.
        for (CompoundTag site : new ArrayList<>(arrivals.sites)) {
            if (!site.m_128403_("fuer")) {
                continue;
            }
            UUID who = site.m_128342_("fuer");
            ServerPlayer p = server.m_6846_().m_11259_(who);
            // Only an unloaded pod counts here; a loaded one is left to removeIfDue in the tick.
            // The unloaded pod keeps its own due time and is dropped by onArrivalPodJoins when its
            // chunk loads again.
            if (podDone(site.m_128441_("kapsel_frist"), site.m_128454_("kapsel_frist"), now,
                    site.m_128403_(RECORD_POD) && earth.m_8791_(site.m_128342_(RECORD_POD)) != null)) {
                if (p != null && PrologueState.record(p) != null) {
                    PrologueState.record(p).m_128473_(RECORD_POD);
                }
                release(earth, who, "his scout pod's time is over, its chunk unloaded");
                continue;
            }
            boolean orphaned;
            if (p != null) {
                CompoundTag r = PrologueState.record(p);
                // An online player keeps his place while his record has "einschlag", "voyage" set
                // or a pod.
                orphaned = r == null || !(r.m_128441_("einschlag") || r.m_128471_("voyage") || r.m_128403_(RECORD_POD));
            } else {
                // Passed: whether the pod landed, whether a pod is recorded, and the ticks held
                // since "seit".
                orphaned = orphaned(site.m_128471_("gelandet"), site.m_128403_(RECORD_POD), now - site.m_128454_("seit"));
            }
            if (orphaned) {
                release(earth, who, p != null ? "no arrival or pod of his any more" : "its player away for a game day");
            }
        }
    }

    /** Whether an away player's place is orphaned: not landed, no pod, and held longer than {@link #ORPHAN_TICKS}. */
    static boolean orphaned(boolean alive, boolean ridden, long offline) {
        // Exactly ORPHAN_TICKS does not yet count; it takes one tick more.
        return !alive && !ridden && offline > ORPHAN_TICKS;
    }

    /** Self-check of the place rules; returns the failures found, empty when all hold. */
    static List<String> check() {
        // Pod removal: only our own pods, once their time is over, and never while ridden.
        if (!mayRemove(true, 10L, 10L, false) || mayRemove(false, 10L, 20L, false)
                || mayRemove(true, 30L, 20L, false)
                || mayRemove(true, 10L, 20L, true) || mayRemove(true, 0L, 20L, false)) {
            // Returns at the first failing rule, so the list holds one entry at most.
            return List.of("a scout pod could go while ridden, too early, unmarked - or never");
        }
        // Away players: only places without landing and pod, and only after a full game day.
        if (orphaned(true, false, 240000L) || orphaned(false, true, 240000L)
                || !orphaned(false, false, ORPHAN_TICKS + 1) || orphaned(false, false, ORPHAN_TICKS - 1)) {
            return List.of("an away player's arrival site could be let go with its landing or pod still there - or never");
        }
        // A River miss must not outlive the start of the next world; the throttle is restored afterwards.
        long kept = riverMissUntil;
        // Any value in the future works; the real throttle is put back at once so the check
        // changes nothing.
        riverMissUntil = 1006000L;
        forgetRiverMiss();
        boolean freshMemory = !riverBlocked(0L);
        riverMissUntil = kept;
        if (!freshMemory) {
            return List.of("a river search miss of one world could block the next world's arrivals");
        }
        // Releasing all places: unproven candidates go, a proven place stays but loses its player and pod.
        ArrivalSites candidates = new ArrivalSites();
        CompoundTag proven = null;
        for (int i = 0; i < MOST; i++) {
            CompoundTag site = new CompoundTag();
            // Only index 0 is proven; all are held and carry a pod.
            site.m_128379_("geprueft", i == 0);
            site.m_128362_("fuer", new UUID(0, i));
            site.m_128356_("seit", 1);
            site.m_128362_(RECORD_POD, new UUID(1, i));
            candidates.sites.add(site);
            proven = i == 0 ? site : proven;
        }
        for (int i = 0; i < MOST; i++) {
            candidates.free(new UUID(0, i));
        }
        // Compared by identity: the proven tag itself must remain, stripped of its player and pod.
        if (candidates.sites.size() != 1 || candidates.sites.get(0) != proven || proven.m_128403_("fuer")
                || proven.m_128403_(RECORD_POD) || candidates.heldBy(new UUID(0, 0)) != null) {
            return List.of("released candidates could keep the " + MOST + " arrival places"
                    + " - or a proven site be lost or stay held");
        }
        // A place's pod is done only with its time set and over and the pod not loaded.
        if (!podDone(true, 100L, 100L, false)
                || podDone(true, 100L, 99L, false)
                || podDone(true, 100L, 200L, true)
                || podDone(false, 0L, 200L, false)) {
            return List.of("a site whose pod was unloaded could stay held for good - or be let go before its time or with its pod standing");
        }
        return List.of();
    }
}
