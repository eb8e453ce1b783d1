// Stand-in for DragonMineZ's com.dragonminez.common.config.SkillsConfig (DragonMineZ can't be had here).
package com.dragonminez.common.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import net.minecraft.network.chat.Component;

/** skills.json: skill prices per level, skill categories, which races may learn what and which master offers what. */
public class SkillsConfig {
    /** TP costs of a skill, one entry per level. */
    public static class SkillCosts {
        private List<Integer> costs = new ArrayList<>();
        private List<String> allowedRaces = new ArrayList<>();

        public SkillCosts() {
        }

        public SkillCosts(List<Integer> costs) {
            this.costs = costs == null ? new ArrayList<>() : costs;
        }

        public SkillCosts(List<Integer> costs, List<String> allowedRaces) {
            this(costs);
            this.allowedRaces = allowedRaces == null ? new ArrayList<>() : allowedRaces;
        }

        public List<Integer> getCosts() {
            if (costs == null) costs = new ArrayList<>();
            return costs;
        }

        public void setCosts(List<Integer> costs) { this.costs = costs; }

        public List<String> getAllowedRaces() {
            if (allowedRaces == null) allowedRaces = new ArrayList<>();
            return allowedRaces;
        }

        public int getMaxLevel() { return getCosts().size(); }

        public Integer getCost(int level) {
            return level >= 0 && level < getCosts().size() ? getCosts().get(level) : null;
        }
    }

    /** Each offered skill's TP price per level, as DragonMineZ ships them. */
    private Map<String, SkillCosts> skills = shippedSkills();
    private List<String> formSkills = new ArrayList<>();
    private List<String> stackSkills = new ArrayList<>();
    /** DragonMineZ' own techniques among the offers, by kind; the other offers are skills bought by level. */
    private List<String> kiSkills = new ArrayList<>(PredefinedTechniques.SHIPPED_KI);
    private List<String> strikeSkills = new ArrayList<>(PredefinedTechniques.SHIPPED_STRIKE);
    private List<String> evasionSkills = new ArrayList<>(PredefinedTechniques.SHIPPED_EVASION);
    private List<String> racialSkill = new ArrayList<>();
    private List<String> androidBlacklistedForms = new ArrayList<>();
    /** What each master offers, as DragonMineZ ships it. */
    private Map<String, List<String>> skillOfferings = shippedOfferings();

    private static Map<String, List<String>> shippedOfferings() {
        Map<String, List<String>> out = new LinkedHashMap<>();
        out.put("buu", new ArrayList<>(List.of("assault_rain", "gum_punch", "mystic_ball", "sleep_recovery",
                "candy_beam", "gum_bind")));
        out.put("cell", new ArrayList<>(List.of("kicontrol", "instant_transmission", "kimanipulation", "ki_infusion",
                "kiprotection", "defense_penetration", "healing_reduction", "kiboost", "kamehameha", "kienzan",
                "galick_gun", "masenko", "death_beam", "ki_barrage", "afterimage", "deadly_dance", "meteor",
                "android_combo", "perfect_rush")));
        out.put("frieza", new ArrayList<>(List.of("kicontrol", "fly", "jump", "sprint", "kisense", "meditation",
                "potentialunlock", "death_beam", "emperor_death_beam", "supernova", "kienzan_doble", "deadly_dance",
                "meteor", "death_chaser")));
        out.put("gohan", new ArrayList<>(List.of("kicontrol", "kiboost", "kiprotection", "kisense", "masenko",
                "makkanko", "kamehameha", "ki_barrage")));
        out.put("goku", new ArrayList<>(List.of("kicontrol", "fly", "instant_transmission", "fusion", "kamehameha",
                "spiritbomb", "dragon_fist", "super_god_fist", "oozaru_fist", "beam_sword_slash")));
        out.put("kingkai", new ArrayList<>(List.of("kicontrol", "kaioken", "potentialunlock", "kimanipulation",
                "kaioken_attack", "spiritbomb")));
        out.put("krillin", new ArrayList<>(List.of("kicontrol", "sprint", "kisense", "kienzan", "kienzan_doble",
                "ki_barrage", "taiyoken", "afterimage", "deadly_dance")));
        out.put("piccolo", new ArrayList<>(List.of("potentialunlock", "kicontrol", "masenko", "makkanko", "ki_barrage",
                "kienzan", "hellzone_grenade", "darkness_eye_beam")));
        out.put("roshi", new ArrayList<>(List.of("jump", "meditation", "kicontrol", "kamehameha", "afterimage")));
        out.put("tien", new ArrayList<>(List.of("kicontrol", "taiyoken", "dodonpa", "kikoho", "neo_kikoho")));
        out.put("trunks", new ArrayList<>(List.of("kicontrol", "kiboost", "kiprotection", "burning_attack", "heat_dome",
                "shining_sword_attack", "galick_gun", "ki_barrage", "meteor")));
        out.put("vegeta", new ArrayList<>(List.of("kicontrol", "defense_penetration", "potentialunlock", "galick_gun",
                "big_bang", "final_flash", "final_explosion", "fake_moon", "deadly_dance_vegetto", "spirit_breaker",
                "spirit_breaking_cannon")));
        out.put("yamcha", new ArrayList<>(List.of("kicontrol", "ki_infusion", "wolf_fang", "sokidan", "kamehameha",
                "ki_barrage")));
        return out;
    }

    /**
     * A price for each skill the masters offer: 1000 TP a level, one level each but for the levels
     * the mod reads (instant transmission's menu from 5 and other worlds at 10, ki manipulation 5,
     * potential unlock 10: the full power release of 100 its God Ki training asks for).
     */
    private static Map<String, SkillCosts> shippedSkills() {
        Map<String, Integer> levels = Map.of("instant_transmission", 10, "kimanipulation", 5, "potentialunlock", 10);
        Map<String, SkillCosts> out = new TreeMap<>();
        for (List<String> offered : shippedOfferings().values()) {
            for (String skill : offered) {
                List<Integer> costs = new ArrayList<>();
                for (int level = 1; level <= levels.getOrDefault(skill, 1); level++) costs.add(1000 * level);
                out.put(skill, new SkillCosts(costs));
            }
        }
        return out;
    }

    public Map<String, SkillCosts> getSkills() { if (skills == null) skills = new LinkedHashMap<>(); return skills; }
    public List<String> getFormSkills() { if (formSkills == null) formSkills = new ArrayList<>(); return formSkills; }
    public List<String> getStackSkills() { if (stackSkills == null) stackSkills = new ArrayList<>(); return stackSkills; }
    public List<String> getKiSkills() { if (kiSkills == null) kiSkills = new ArrayList<>(); return kiSkills; }
    public List<String> getStrikeSkills() { if (strikeSkills == null) strikeSkills = new ArrayList<>(); return strikeSkills; }
    public List<String> getEvasionSkills() { if (evasionSkills == null) evasionSkills = new ArrayList<>(); return evasionSkills; }
    public List<String> getRacialSkill() { if (racialSkill == null) racialSkill = new ArrayList<>(); return racialSkill; }
    public List<String> getAndroidBlacklistedForms() { if (androidBlacklistedForms == null) androidBlacklistedForms = new ArrayList<>(); return androidBlacklistedForms; }
    public Map<String, List<String>> getSkillOfferings() { if (skillOfferings == null) skillOfferings = new LinkedHashMap<>(); return skillOfferings; }

    public SkillCosts getSkillCosts(String name) {
        SkillCosts c = getSkills().get(name == null ? "" : name.toLowerCase(Locale.ROOT));
        return c != null ? c : new SkillCosts();
    }

    /** A skill with no race list is open to every race. */
    public boolean isSkillAllowedForRace(String skill, String race) {
        SkillCosts c = getSkills().get(skill == null ? "" : skill.toLowerCase(Locale.ROOT));
        if (c == null || c.getAllowedRaces().isEmpty()) return true;
        return race != null && c.getAllowedRaces().contains(race.toLowerCase(Locale.ROOT));
    }

    /** As above; an upgraded android may also learn what androids may. */
    public boolean isSkillAllowedForRace(String skill, String race, boolean androidUpgraded) {
        return isSkillAllowedForRace(skill, race) || androidUpgraded && isSkillAllowedForRace(skill, "android");
    }

    /** A ki, strike or evasion technique skill. */
    public boolean isTechniqueSkill(String skill) {
        return getKiSkills().contains(skill) || getStrikeSkills().contains(skill) || getEvasionSkills().contains(skill);
    }

    public Component describeAllowedRaces(String skill) {
        SkillsConfig.SkillCosts c = getSkills().get(skill == null ? "" : skill.toLowerCase(Locale.ROOT));
        String text = c == null || c.getAllowedRaces().isEmpty() ? "all" : String.join(", ", c.getAllowedRaces());
        return Component.m_237113_(text);
    }
}
