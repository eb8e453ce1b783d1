// Stand-in for DragonMineZ's com.dragonminez.common.racial.RacialRegistry (DragonMineZ can't be had here).
package com.dragonminez.common.racial;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.dragonminez.common.stats.StatsData;

/** Racial skills by race. */
public final class RacialRegistry {
    private static final Map<String, RacialSkill> BY_RACE = new LinkedHashMap<>();

    private RacialRegistry() {
    }

    public static synchronized void register(RacialSkill skill) { BY_RACE.put(skill.race(), skill); }

    public static synchronized Optional<RacialSkill> forRace(String race) { return Optional.ofNullable(BY_RACE.get(race)); }

    public static Optional<RacialSkill> forPlayer(StatsData data) {
        return data == null ? Optional.empty() : forRace(data.getCharacter().getRaceName());
    }
}
