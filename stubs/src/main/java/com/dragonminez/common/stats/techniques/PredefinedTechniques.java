// Stand-in for DragonMineZ's com.dragonminez.common.stats.techniques.PredefinedTechniques (DragonMineZ can't be had here).
package com.dragonminez.common.stats.techniques;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The techniques DragonMineZ ships, by id; mods may put their own. */
public final class PredefinedTechniques {
    public static final Map<String, KiAttackData> REGISTRY = new LinkedHashMap<>();
    public static final Map<String, StrikeAttackData> STRIKE_REGISTRY = new LinkedHashMap<>();
    public static final Map<String, EvasionAttackData> EVASION_REGISTRY = new LinkedHashMap<>();

    /** DragonMineZ' own ki, strike and evasion techniques, the ones its masters offer (skills.json's kiSkills, strikeSkills, evasionSkills). */
    public static final List<String> SHIPPED_KI = new ArrayList<>();
    public static final List<String> SHIPPED_STRIKE = new ArrayList<>();
    public static final List<String> SHIPPED_EVASION = new ArrayList<>();

    /** In their plainest form: the id, its name key and, for a ki technique, the shape its name tells. */
    static {
        ki(KiAttackData.KiType.WAVE, "kamehameha", "masenko", "galick_gun", "final_flash", "kikoho", "neo_kikoho",
                "spirit_breaking_cannon", "candy_beam");
        ki(KiAttackData.KiType.LASER, "makkanko", "death_beam", "emperor_death_beam", "darkness_eye_beam", "gum_bind");
        ki(KiAttackData.KiType.DISK, "kienzan", "kienzan_doble");
        ki(KiAttackData.KiType.BARRAGE, "ki_barrage", "hellzone_grenade", "assault_rain");
        ki(KiAttackData.KiType.SMALL_BALL, "sokidan");
        ki(KiAttackData.KiType.MEDIUM_BALL, "big_bang", "mystic_ball", "burning_attack");
        ki(KiAttackData.KiType.GIANT_BALL, "spiritbomb", "supernova");
        ki(KiAttackData.KiType.EXPLOSION, "final_explosion", "heat_dome");
        for (String id : List.of("gum_punch", "dragon_fist", "super_god_fist", "oozaru_fist", "beam_sword_slash", "wolf_fang",
                "kaioken_attack", "spirit_breaker", "shining_sword_attack", "deadly_dance", "deadly_dance_vegetto", "meteor",
                "android_combo", "perfect_rush", "death_chaser")) {
            STRIKE_REGISTRY.put(id, named(new StrikeAttackData(), id));
            SHIPPED_STRIKE.add(id);
        }
        EVASION_REGISTRY.put("afterimage", named(new EvasionAttackData(), "afterimage"));
        SHIPPED_EVASION.add("afterimage");
    }

    private PredefinedTechniques() {
    }

    private static void ki(KiAttackData.KiType type, String... ids) {
        for (String id : ids) {
            KiAttackData technique = named(new KiAttackData(), id);
            technique.setKiType(type);
            REGISTRY.put(id, technique);
            SHIPPED_KI.add(id);
        }
    }

    private static <T extends TechniqueData> T named(T technique, String id) {
        technique.setId(id);
        technique.setName(nameKey(id));
        return technique;
    }

    public static boolean isPredefinedTechniqueId(String id) {
        return REGISTRY.containsKey(id) || STRIKE_REGISTRY.containsKey(id) || EVASION_REGISTRY.containsKey(id);
    }

    public static String nameKey(String id) {
        return "technique.dragonminez." + id;
    }
}
