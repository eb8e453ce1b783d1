package com.nornelio.dmzsparking.living;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The world's population: the people of the recurring places (SitePeople) and the guests of the inns (Lodging),
 * rebuilt from the save on top of the base world.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Population {

    /**
     * Dimension ids of the levels already rebuilt since the last forget; add returns true only the
     * first time an id is seen.
     */
    private static final Set<String> BUILT = ConcurrentHashMap.newKeySet();

    private Population() {}

    /** Forgets which levels have been built. */
    static void forget() {
        // Clearing both makes the next pass treat every level as fresh and rebuild it.
        BUILT.clear();
        SitePeople.forget();
    }

    /** Rebuilds the level's people when it is first seen, when its recurring places changed or when the inns changed. */
    static void pass(ServerLevel level) {
        var base = LivingData.base(level.m_46472_()).orElse(null);
        // nothing to do without base data, guest rooms, crews or takeovers
        if (base == null
                || base.guests().count() == 0
                && base.crews().isEmpty()
                && noTakeover(base))
            return;

        // The level counts as fresh on first sight or when its recurring places changed; either
        // one rebuilds once before lodging.
        boolean fresh = BUILT.add(level.m_46472_().m_135782_().toString());
        fresh |= SitePeople.look(level, base);
        if (fresh) rebuild(level, base);
        // Lodging gets the extended data when there is any, else the base; when the inns change, a
        // second rebuild follows, so one pass may rebuild twice.
        if (Lodging.pass(level,
                LivingData.of(level.m_46472_()).orElse(base)))
            rebuild(level, base);
    }

    /** True when no person of the base world takes over another. */
    private static boolean noTakeover(LivingData.World base) {
        for (var p : base.persons()) if (p.takesOver() != null) return false;
        return true;
    }

    /**
     * Merges the recurring-place persons into the base first, so that the guests are drawn against
     * data that already holds them.
     */
    static void rebuild(ServerLevel level, LivingData.World base) {
        // the recurring places before the inn guests
        var sites = SitePeople.added(base, SitePeople.Record.of(level));
        var withSites = LivingData.merged(base, sites.persons(), sites.places(), sites.roles());

        var people = People.of(level.m_7654_());
        var source = People.source(level.m_46472_().m_135782_());

        var pulled = new ArrayList<>(sites.persons());
        pulled.addAll(Lodging.guests(withSites, people, source));

        // extend before the lives reread their data
        LivingData.extend(level.m_46472_(), pulled, sites.places(), sites.roles());
        for (var life : Village.lives(level)) life.reread();
        DMZSparking.LOGGER.debug("[Living] {}: the world's people rebuilt from the save - {} added.", source, pulled.size());
    }

    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        var base = LivingData.base(level.m_46472_()).orElse(null);
        if (base == null
                || base.guests().count() == 0 && base.crews().isEmpty() && noTakeover(base))
            return;
        rebuild(level, base);
        // Marked after the rebuild, so the next pass does not count this level as fresh again.
        BUILT.add(level.m_46472_().m_135782_().toString());
    }

    /** Self-check of homes, lodging and recurring places. */
    public static List<String> check() {
        var wrong = new ArrayList<String>();
        Homes.check().forEach(l -> wrong.add("homes: " + l));
        Lodging.check().forEach(l -> wrong.add("lodging: " + l));
        SitePeople.check().forEach(l -> wrong.add("recurring places: " + l));
        return wrong;
    }
}
