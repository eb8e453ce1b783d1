package com.nornelio.dmzsparking.form;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.SkillsConfig;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Puts our forms, their prices and the form skills into the live (loaded or synced)
 * DragonMineZ configuration held by {@link ConfigManager}.
 *
 * <p>The files in config/dragonminez are the job of {@link FormInstallerEvents} at server
 * start; this class covers the time before that (common setup) and the client, whose
 * configuration a server sync replaces without our additions. Every step only adds what is
 * missing: a group or form already loaded - DragonMineZ' own, another mod's or an operator's
 * edit - stays as it is, and a second run changes nothing.</p>
 */
public final class FormInstaller {

    private static final Gson GSON = new Gson();

    /** Our priced skills, as {@link FormSkillRegistry#applyToLiveConfig()} writes them. */
    private static final List<String> PRICED = List.of(
            "piccolobiodata", "friezabiodata", FormSkillRegistry.FROST_GOD_FORMS,
            FormSkillRegistry.ULTRA_EGO, FormSkillRegistry.ULTRA_INSTINCT);

    /** Skills listed as form skills (race forms). */
    private static final List<String> FORM_SKILLS = List.of(FormSkillRegistry.BEAST_FORMS, CellMax.SKILL);

    /** Skills listed as stack skills. */
    private static final List<String> STACK_SKILLS = PRICED;

    /** Delivered files found unreadable, each logged once. */
    private static final Set<String> UNREADABLE = ConcurrentHashMap.newKeySet();

    /** Set after the first full run of {@link #install()}; later calls only log. */
    private static boolean installed;

    private FormInstaller() {
    }

    /**
     * Common setup: our additions and skills into the loaded configuration, once per run.
     * Failures are logged and never thrown, so loading carries on.
     */
    public static void install() {
        if (installed) {
            DMZSparking.LOGGER.debug("[Forms] Live forms already installed in this run.");
            return;
        }
        if (!SparkingServerConfig.installForms()) {
            DMZSparking.LOGGER.info("[Forms] [forms] installForms = false - nothing added to the loaded DragonMineZ config.");
            return;
        }
        try {
            NoeaCompat.announce();
            int added = addMissing();
            registerSkills();
            installed = true;
            DMZSparking.LOGGER.info("[Forms] {} groups or forms of ours added to the loaded DragonMineZ config, skills {}.",
                    added, skillRegistered() && pricesPresent() ? "registered" : "incomplete");
        } catch (Exception failure) {
            DMZSparking.LOGGER.error("[Forms] Could not add our forms to the loaded DragonMineZ config.", failure);
        }
    }

    /** True when every group we deliver (and do not leave to another mod) is loaded. */
    public static boolean additionsPresent() {
        try {
            for (String file : FormBundle.FILES) {
                Place place = Place.of(file);
                if (NoeaCompat.skip(place.group())) continue;
                Map<String, FormConfig> groups = place.live();
                // A race DragonMineZ has not loaded cannot carry our group; it is not counted.
                if (groups == null) continue;
                if (!groups.containsKey(place.group())) return false;
            }
            return true;
        } catch (Exception notReady) {
            // An unloaded config counts as absent; the next check tries again.
            return false;
        }
    }

    /** Adds our missing groups and forms to the loaded configuration. */
    public static void installAdditions() {
        try {
            int added = addMissing();
            if (added > 0) DMZSparking.LOGGER.info("[Forms] {} groups or forms of ours added to the loaded config again.", added);
        } catch (Exception failure) {
            DMZSparking.LOGGER.warn("[Forms] Our forms could not be added to the loaded config: {}", failure.toString());
        }
    }

    /** True when every skill of ours that carries a price has one in the loaded catalogue. */
    public static boolean pricesPresent() {
        try {
            SkillsConfig skills = ConfigManager.getSkillsConfig();
            if (skills == null) return false;
            for (String skill : PRICED) {
                if (NoeaCompat.skip(skill)) continue;
                SkillsConfig.SkillCosts costs = skills.getSkills().get(skill);
                if (costs == null || costs.getCosts().isEmpty()) return false;
            }
            return true;
        } catch (Exception notReady) {
            return false;
        }
    }

    /** True when our form and stack skills are listed in the loaded catalogue. */
    public static boolean skillRegistered() {
        try {
            SkillsConfig skills = ConfigManager.getSkillsConfig();
            if (skills == null) return false;
            for (String skill : FORM_SKILLS) {
                if (!NoeaCompat.skip(skill) && !listed(skills.getFormSkills(), skill)) return false;
            }
            for (String skill : STACK_SKILLS) {
                if (!NoeaCompat.skip(skill) && !listed(skills.getStackSkills(), skill)) return false;
            }
            return true;
        } catch (Exception notReady) {
            return false;
        }
    }

    /** Lists our skills, their prices and offerings in the loaded catalogue; safe to repeat. */
    public static void registerSkills() {
        FormSkillRegistry.applyToLiveConfig();
    }

    /**
     * Self check: the additions land once and only where they are missing - a second run adds
     * nothing, an entry already there (an operator's edit) is kept, and the skills are listed
     * once however often they are registered. Empty when every check passes.
     */
    public static List<String> onceCheck() {
        List<String> wrong = new ArrayList<>();
        ClassLoader loader = FormInstaller.class.getClassLoader();
        for (String file : List.of("forms/ultraego.json", "races/saiyan/forms/godforms.json")) {
            Place place = Place.of(file);
            JsonObject shipped;
            try {
                shipped = FormBundle.json(loader, file);
            } catch (IOException missing) {
                wrong.add(file + " is not shipped: " + missing.getMessage());
                continue;
            }
            Set<String> ours = Set.of(place.group() + ".*");
            Map<String, FormConfig> groups = new LinkedHashMap<>();
            if (merge(groups, place.group(), shipped, ours) != 1 || !groups.containsKey(place.group())) {
                wrong.add(file + ": a missing group is not added whole");
                continue;
            }
            int formsAfterFirst = groups.get(place.group()).getForms().size();
            if (merge(groups, place.group(), shipped, ours) != 0
                    || groups.get(place.group()).getForms().size() != formsAfterFirst) {
                wrong.add(file + ": a second run adds again");
            }
            // An edited group: one of our forms taken out, another one changed by hand.
            FormConfig edited = groups.get(place.group());
            List<String> names = new ArrayList<>(edited.getForms().keySet());
            if (names.size() < 2) {
                wrong.add(file + ": fewer than two forms shipped");
                continue;
            }
            edited.getForms().remove(names.get(0));
            FormConfig.FormData kept = edited.getForms().get(names.get(1));
            kept.setHairColor("#123456");
            if (merge(groups, place.group(), shipped, ours) != 1 || !edited.getForms().containsKey(names.get(0))) {
                wrong.add(file + ": a missing form of ours is not added back");
            }
            if (edited.getForms().get(names.get(1)) != kept || !"#123456".equals(kept.getHairColor())) {
                wrong.add(file + ": a form already there is replaced");
            }
            // A form that is not ours is never added to a standing group.
            edited.getForms().remove(names.get(0));
            if (merge(groups, place.group(), shipped, Set.of()) != 0 || edited.getForms().containsKey(names.get(0))) {
                wrong.add(file + ": a form not of ours is added to a standing group");
            }
        }
        // The skill lists take each of ours once, whatever the spelling already there.
        List<String> listedOnce = new ArrayList<>(List.of("UltraEgo"));
        addOnce(listedOnce, "ultraego");
        addOnce(listedOnce, "ultraego");
        if (listedOnce.size() != 1 || !"UltraEgo".equals(listedOnce.get(0))) {
            wrong.add("a skill is listed twice, or its spelling there is replaced");
        }
        if (!Place.of("races/bioandroid/forms/cellmax.json").race().equals("bioandroid")
                || Place.of("forms/mimicry.json").race() != null
                || !Place.of("races/human/forms/majincells.json").group().equals("majincells")) {
            wrong.add("a delivered file is placed in the wrong race or group");
        }
        return wrong;
    }

    /** Our missing groups and forms into the loaded config; returns how many were added. */
    private static int addMissing() throws IOException {
        ClassLoader loader = FormInstaller.class.getClassLoader();
        Set<String> ours = FormBundle.ownForms(loader);
        int added = 0;
        for (String file : FormBundle.FILES) {
            Place place = Place.of(file);
            // Groups left to another mod are not ours to add.
            if (NoeaCompat.skip(place.group())) continue;
            Map<String, FormConfig> groups = place.live();
            if (groups == null) continue;
            try {
                added += merge(groups, place.group(), FormBundle.json(loader, file), ours);
            } catch (IOException unreadable) {
                // One unreadable file leaves the others to be added; it is named once a run, as the
                // client asks again every second.
                if (UNREADABLE.add(file))
                    DMZSparking.LOGGER.warn("[Forms] {} not added to the loaded config: {}", file, unreadable.getMessage());
            }
        }
        return added;
    }

    /**
     * A missing group goes in whole; a standing group only gains the forms of ours it lacks
     * ({@code ours} holds "group.form" keys, "group.*" for a whole group). Returns the number
     * of groups and forms added.
     */
    private static int merge(Map<String, FormConfig> groups, String group, JsonObject shipped, Set<String> ours) {
        FormConfig standing = groups.get(group);
        if (standing == null) {
            FormConfig whole = GSON.fromJson(shipped, FormConfig.class);
            if (whole == null) return 0;
            if (whole.getGroupName() == null || whole.getGroupName().isEmpty()) whole.setGroupName(group);
            groups.put(group, whole);
            return 1;
        }
        JsonElement forms = shipped.get("forms");
        if (forms == null || !forms.isJsonObject()) return 0;
        int added = 0;
        for (Map.Entry<String, JsonElement> form : forms.getAsJsonObject().entrySet()) {
            if (!ours.contains(group + "." + form.getKey()) && !ours.contains(group + ".*")) continue;
            if (standing.getForms().containsKey(form.getKey()) || !form.getValue().isJsonObject()) continue;
            FormConfig.FormData data = GSON.fromJson(form.getValue(), FormConfig.FormData.class);
            if (data == null) continue;
            if (data.getName() == null || data.getName().isEmpty()) data.setName(form.getKey());
            standing.getForms().put(form.getKey(), data);
            added++;
        }
        return added;
    }

    private static boolean listed(List<String> values, String value) {
        return values.stream().anyMatch(value::equalsIgnoreCase);
    }

    private static void addOnce(List<String> values, String value) {
        if (!listed(values, value)) values.add(value);
    }

    /**
     * Where a delivered file lands: "forms/x.json" is the stack group x, "races/r/forms/x.json"
     * the group x of race r.
     */
    private record Place(String race, String group) {

        static Place of(String file) {
            String group = file.substring(file.lastIndexOf('/') + 1).replace(".json", "").toLowerCase(Locale.ROOT);
            if (file.startsWith("races/")) {
                String race = file.substring("races/".length(), file.indexOf('/', "races/".length()));
                return new Place(race.toLowerCase(Locale.ROOT), group);
            }
            return new Place(null, group);
        }

        /** The loaded groups this file belongs to; null when its race is not loaded. */
        Map<String, FormConfig> live() {
            if (race == null) return ConfigManager.getAllStackForms();
            if (ConfigManager.getRaceCharacter(race) == null) return null;
            return ConfigManager.getAllFormsForRace(race);
        }
    }
}
