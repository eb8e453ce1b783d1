package com.nornelio.dmzsparking.city.people;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.city.Cities;
import com.nornelio.dmzsparking.city.CityConfig;
import com.nornelio.dmzsparking.living.CityFolk;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Working the cities' residents out from their real plans, and settling
 * them into the save.
 *
 * <p>A city has shops, offices, a park and - for the King Castle - officers,
 * and their people are the plan's rooms and streets, not a rule applied to
 * every city alike. This is the thin wiring: every 200 ticks, the first town
 * a player stands in whose people are not settled yet this run, works its
 * roster off that town's own plan on a worker thread, and sends its slots
 * back to the server thread to be written into the save.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class CityPeople {

    /**
     * Set while one town's roster is out on the worker thread. Only the compareAndSet in
     * onLevelTick sets it, and every path out of check must clear it, or no other town is settled
     * until the server stops.
     */
    private static final AtomicBoolean PENDING = new AtomicBoolean();

    /** Towns already settled (or judged to need no settling) this run. */
    private static final Set<String> DONE = ConcurrentHashMap.newKeySet();

    private CityPeople() {}

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        // Cheap tests come first so the structure lookups below run at most once every 200 ticks,
        // and never while a roster is pending.
        if (level.m_46472_() != Level.f_46428_ || level.m_46467_() % 200L != 0L
                || level.m_6907_().isEmpty() || PENDING.get() || !CityFolk.lived(level)) {
            return;
        }
        // one town at a time: its roster is read off its own plan, out on the
        // worker thread, and the people are placed when it comes back
        for (Cities.Town town : Cities.ALL) {
            Structure city = level.m_9598_().m_175515_(Registries.f_256944_)
                    .m_6246_(town.key());
            // A town whose structure is not in this world's registry is skipped, not an error.
            if (city == null) {
                continue;
            }
            for (ServerPlayer player : level.m_6907_()) {
                StructureStart start = level.m_215010_()
                        .m_220524_(player.m_20183_(), city);
                // The key is the town's dir plus the start's chunk, so each placement of a town is
                // settled on its own. compareAndSet is tested last so the flag is claimed only
                // when there is a town to work on; from then on check owns clearing it.
                if (start.m_73603_() && !DONE.contains(town.dir() + start.m_163625_())
                        && PENDING.compareAndSet(false, true)) {
                    check(level, town, start);
                    // At most one town is started per try, even if players stand in several.
                    return;
                }
            }
        }
    }

    private static void check(ServerLevel level, Cities.Town town, StructureStart start) {
        ChunkPos at = start.m_163625_();
        String key = town.dir() + at;
        CityRoster.Plan plan;
        try {
            plan = CityRoster.plan(town);
        } catch (RuntimeException e) {
            // a plan that does not read is one city's own problem: it stays
            // exactly as it generated, everyone else's behaviour is untouched
            PENDING.set(false);
            // Marked done so a broken plan is not re-read and re-logged every 200 ticks this run.
            DONE.add(key);
            DMZSparking.LOGGER.error("[City] {}'s plan could not be read - the city stays as it is this run.",
                    town.dir(), e);
            return;
        }
        int wanted = CityConfig.residents(plan.buildings().size());
        int has = CityFolk.count(level, at);
        // Only an exact match counts as settled: more or fewer people than the setting both lead
        // to a fresh roster.
        if (has == wanted) {
            PENDING.set(false);
            DONE.add(key);
            census(level, -1);
            return; // set, whether we settled them just now or earlier
        }
        DMZSparking.LOGGER.info(
                "[City] {} at {}: {} people in the save, {} by the setting - working the city out again.",
                town.dir(), at, has, wanted);
        MinecraftServer server = level.m_7654_();
        // The corner is worked out here on the server thread; the worker thread only turns the
        // plan and its beds into plan-relative slots.
        BlockPos corner = Cities.corner(town, start);
        CompletableFuture.supplyAsync(() -> {
            List<BlockPos> beds = CityBeds.heads(town, plan);
            return new Worked(CityRoster.roster(plan, beds, wanted, town.castle()),
                    beds.size(), plan.buildings().stream()
                            .filter(CityRoster.Building::shop).count());
        }, Util.m_183991_()).whenComplete((worked, failed) -> server.execute(() -> {
            // whenComplete may run on the worker thread, so the result is handed back through
            // server.execute. The flag is cleared and the town marked done even on failure, so a
            // failing town is tried once per run.
            PENDING.set(false);
            DONE.add(key);
            if (failed != null) {
                DMZSparking.LOGGER.error(
                        "[City] {}'s people could not be worked out - the city stays as it is this run.",
                        town.dir(), failed);
                return;
            }
            apply(level, town, at, corner, worked);
        }));
    }

    /**
     * The bed and shop counts are only used for the log lines.
     */
    private record Worked(List<CityRoster.Planned> roster, int beds, long shops) {}

    /**
     * Write the slots into the save, the plan's spots moved by the city's
     * own corner.
     */
    private static void apply(ServerLevel level, Cities.Town town, ChunkPos at,
                              BlockPos corner, Worked plan) {
        List<CityFolk.Resident> residents = new ArrayList<>();
        for (CityRoster.Planned p : plan.roster()) {
            CityFolk.Resident r = p.resident();
            List<CityFolk.Spot> spots = new ArrayList<>();
            for (CityFolk.Spot s : r.spots()) {
                // Plan positions are relative to the city's corner and are moved by it here, so
                // the same roster fits wherever the city generated.
                spots.add(new CityFolk.Spot(s.part(),
                        corner.m_121955_(s.stand()), corner.m_121955_(s.target())));
            }
            residents.add(new CityFolk.Resident(r.role(),
                    r.home() == null ? null : corner.m_121955_(r.home()), List.copyOf(spots)));
            DMZSparking.LOGGER.info("[City] {}: {}.", town.dir(), p.note());
        }
        int written = CityFolk.settle(level, at, residents);
        DMZSparking.LOGGER.info(
                "[City] {} at {} (corner {}): settled {} of {} planned from the plan, {} beds in its tiles.",
                town.dir(), at, corner.m_123344_(), written, residents.size(), plan.beds());
        census(level, plan.shops());
    }

    /** What stands: the residents, and how many of them keep a shop. */
    private static void census(ServerLevel level, long planShops) {
        // n[0] is every resident and n[1] those with the SHOP role; nothing is logged while no one
        // lives in the cities.
        int[] n = CityFolk.census(level, CityRoster.SHOP);
        if (n[0] > 0) {
            DMZSparking.LOGGER.info("[City] the cities: {} residents, {} shops{}.",
                    n[0], n[1], planShops < 0 ? "" : " (" + planShops + " in the plan)");
        }
    }

    /** Log what stands when the overworld loads. */
    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level
                && level.m_46472_() == Level.f_46428_) {
            census(level, -1);
        }
    }

    /** Forget the run so a fresh world's cities are worked out all over again. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Both sets are static and outlive a world within one process. Without this a second world
        // would inherit the first world's done keys, or a flag stuck by work that never came back.
        PENDING.set(false);
        DONE.clear();
    }

    /**
     * Self-test: each part's findings, prefixed by the part. An empty list means every check
     * passed.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        com.nornelio.dmzsparking.city.CityConfig.check()
                .forEach(l -> wrong.add("city setting: " + l));
        CityRoster.check().forEach(l -> wrong.add("city roster: " + l));
        CityBeds.check().forEach(l -> wrong.add("city beds: " + l));
        CityFolk.check(CityRoster.ROLES, CityRoster.SHOP)
                .forEach(l -> wrong.add("city people: " + l));
        return wrong;
    }
}
