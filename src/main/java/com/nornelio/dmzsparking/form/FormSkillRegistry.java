/*
 * Adds a set of form and stack skills, their prices and the masters who offer them to the
 * DragonMineZ skill catalog once the server has started. It edits both the in-memory SkillsConfig
 * and the skills.json file under the config directory. register patches the live config first and
 * then rewrites the file with matching edits. Most groups of edits are gated by NoeaCompat.skip,
 * so a skipped group is neither listed, priced nor offered; cellmax and the namekiandivine removal
 * are not gated. Every add ignores case and does nothing on a repeat, and an existing price
 * survives when SparkingServerConfig.keepEditedPrices() is true.
 */
package com.nornelio.dmzsparking.form;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.config.SkillsConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class FormSkillRegistry {
    /**
     * Skill ids shared by the live and file edits; other ids are written as literals in both
     * methods, so a rename must change each occurrence.
     */
    public static final String BEAST_FORMS = "beastforms";
    public static final String FROST_GOD_FORMS = "frostgodforms";
    public static final String ULTRA_EGO = "ultraego";
    public static final String ULTRA_INSTINCT = "ultrainstinct";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Pretty printing keeps the rewritten skills.json readable for hand edits.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final List<String> Z_FIGHTERS = List.of(
        "goku", "vegeta", "gohan", "piccolo", "krillin", "trunks", "yamcha", "roshi"
    );

    private FormSkillRegistry() {
    }

    /**
     * Lowest priority places this after listeners with higher priority on the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void register(ServerStartedEvent event) {
        applyToLiveConfig();
        persistClientSkillCatalog();
        LOGGER.info("Form skills registered. {} shared groups were left to Dragon Block Noea.",
            NoeaCompat.weOwnForms() ? 0 : 9);
    }

    /**
     * Any failure is swallowed, so this can be called again later, and each edit is idempotent, so
     * repeated calls leave one copy of each entry and the same prices.
     */
    public static void applyToLiveConfig() {
        try {
            SkillsConfig skills = ConfigManager.getSkillsConfig();
            // Without a loaded catalog there is nothing to patch, and the call returns without
            // logging.
            if (skills == null) {
                return;
            }
            if (!NoeaCompat.skip(BEAST_FORMS)) {
                addUnique(skills.getFormSkills(), BEAST_FORMS);
                addOffering(skills, "gohan", BEAST_FORMS);
            }
            // cellmax is added to form skills whatever NoeaCompat reports.
            addUnique(skills.getFormSkills(), "cellmax");
            // Drop the stale race-scoped Divine cost entry from the namekian race.
            RaceCharacterConfig namekian = ConfigManager.getRaceCharacter("namekian");
            if (namekian != null && namekian.getFormSkillsCosts() != null) {
                namekian.getFormSkillsCosts().remove("namekiandivine");
            }
            if (!NoeaCompat.skip("piccolobiodata")) {
                // piccolobiodata moves from form skills to stack skills. The explicit removal is
                // needed because addUnique on the stack list would not clear the form-list entry.
                // Matching ignores case, so "PiccoloBioData" is removed too.
                skills.getFormSkills().removeIf(name -> "piccolobiodata".equalsIgnoreCase(name));
                addUnique(skills.getStackSkills(), "piccolobiodata");
                // The price is set at skill level, with bioandroid as the only allowed race. The
                // race-scoped entry for the same id is removed just after.
                price(skills, "piccolobiodata",
                    costs(List.of(400_000, 1_550_000), List.of("bioandroid")));
                addOffering(skills, "cell", "piccolobiodata");
                RaceCharacterConfig bio = ConfigManager.getRaceCharacter("bioandroid");
                if (bio != null && bio.getFormSkillsCosts() != null) {
                    bio.getFormSkillsCosts().remove("piccolobiodata");
                }
            }
            if (!NoeaCompat.skip("friezabiodata")) {
                addUnique(skills.getStackSkills(), "friezabiodata");
                price(skills, "friezabiodata",
                    costs(List.of(350_000, 1_800_000), List.of("bioandroid")));
                addOffering(skills, "cell", "friezabiodata");
            }
            if (!NoeaCompat.skip(FROST_GOD_FORMS)) {
                addUnique(skills.getStackSkills(), FROST_GOD_FORMS);
                price(skills, FROST_GOD_FORMS,
                    costs(List.of(100_000, 500_000), List.of("frostdemon")));
                addOffering(skills, "frieza", FROST_GOD_FORMS);
            }
            if (!NoeaCompat.skip(ULTRA_EGO)) {
                addUnique(skills.getStackSkills(), ULTRA_EGO);
                price(skills, ULTRA_EGO, costs(List.of(75_000, 150_000), List.of("saiyan")));
                addOffering(skills, "beerus", ULTRA_EGO);
            }
            if (!NoeaCompat.skip(ULTRA_INSTINCT)) {
                addUnique(skills.getStackSkills(), ULTRA_INSTINCT);
                price(skills, ULTRA_INSTINCT,
                    costs(List.of(75_000, 150_000), List.of("saiyan")));
                addOffering(skills, "whis", ULTRA_INSTINCT);
            }
        } catch (Throwable failure) {
            // The live config may not be usable yet; skip quietly and let a later call apply it.
            LOGGER.debug("DMZ live skill catalog is not ready yet: {}", failure.toString());
        }
    }

    /**
     * Stores ours under id unless an entry already exists and edited prices are to be kept. With
     * keepEditedPrices false, any existing entry is replaced.
     */
    private static void price(
        SkillsConfig skills, String id, SkillsConfig.SkillCosts ours) {
        if (skills.getSkills().containsKey(id) && SparkingServerConfig.keepEditedPrices()) {
            return;
        }
        skills.getSkills().put(id, ours);
    }

    /**
     * Copies both lists into ArrayLists because List.of results are immutable, so the config ends
     * up holding mutable lists.
     */
    private static SkillsConfig.SkillCosts costs(List<Integer> prices, List<String> allowedRaces) {
        return new SkillsConfig.SkillCosts(new ArrayList<>(prices), new ArrayList<>(allowedRaces));
    }

    private static void patchRaceCosts(
        RaceCharacterConfig race, String skill, List<Integer> prices) {
        patchRaceCosts(race, skill, prices, false);
    }

    /**
     * Follows the same keep-or-replace rule as price, but on a race's form-skill cost map. A null
     * race or null map makes this a no-op, and fromMaster is stored as given.
     */
    private static void patchRaceCosts(
        RaceCharacterConfig race, String skill, List<Integer> prices,
        boolean fromMaster) {
        if (race == null || race.getFormSkillsCosts() == null) {
            return;
        }
        if (race.getFormSkillsCosts().containsKey(skill) && SparkingServerConfig.keepEditedPrices()) {
            return;
        }
        race.getFormSkillsCosts().put(skill,
            new RaceCharacterConfig.FormSkillCost(fromMaster, new ArrayList<>(prices)));
    }

    /**
     * Extends {@code config/dragonminez/skills.json} with the same forms, prices and offerings
     * that are applied to the live catalog above, and writes it back.
     */
    private static void persistClientSkillCatalog() {
        // The path is fixed under the Forge config directory. If it is not a regular file, nothing
        // is created or written.
        Path file = FMLPaths.CONFIGDIR.get().resolve("dragonminez")
            .resolve("skills.json");
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            JsonElement parsed = JsonParser.parseString(
                Files.readString(file, StandardCharsets.UTF_8));
            // A file whose top level is an array or a primitive is left untouched rather than
            // overwritten.
            if (!parsed.isJsonObject()) {
                return;
            }
            JsonObject root = parsed.getAsJsonObject();
            // object and array create missing or wrongly typed sections in place, so every later
            // edit has a target. A "skills" value that is not an object is replaced by an empty
            // one.
            JsonObject skills = object(root, "skills");
            JsonObject offerings = object(root, "skillOfferings");
            if (!NoeaCompat.skip(BEAST_FORMS)) {
                addUnique(array(root, "formSkills"), BEAST_FORMS);
                addUnique(array(offerings, "gohan"), BEAST_FORMS);
            }
            addUnique(array(root, "formSkills"), "cellmax");
            // namekiandivine is dropped both from the formSkills list and from the skills price
            // table.
            removeFrom(array(root, "formSkills"), "namekiandivine");
            skills.remove("namekiandivine");
            // evildivineforms is only written to the file here; applyToLiveConfig does not add or
            // price it.
            if (!NoeaCompat.skip("evildivineforms")) {
                addUnique(array(root, "formSkills"), "evildivineforms");
                priceInFile(skills, "evildivineforms",
                    skillEntry(List.of(200_000, 400_000, 800_000, 1_500_000),
                        List.of("saiyan")));
            }
            if (!NoeaCompat.skip("piccolobiodata")) {
                removeFrom(array(root, "formSkills"), "piccolobiodata");
                addUnique(array(root, "stackSkills"), "piccolobiodata");
                priceInFile(skills, "piccolobiodata",
                    skillEntry(List.of(400_000, 1_550_000), List.of("bioandroid")));
                addUnique(array(offerings, "cell"), "piccolobiodata");
            }
            if (!NoeaCompat.skip("friezabiodata")) {
                addUnique(array(root, "stackSkills"), "friezabiodata");
                priceInFile(skills, "friezabiodata",
                    skillEntry(List.of(350_000, 1_800_000), List.of("bioandroid")));
                addUnique(array(offerings, "cell"), "friezabiodata");
            }
            if (!NoeaCompat.skip(FROST_GOD_FORMS)) {
                addUnique(array(root, "stackSkills"), FROST_GOD_FORMS);
                priceInFile(skills, FROST_GOD_FORMS,
                    skillEntry(List.of(100_000, 500_000), List.of("frostdemon")));
                addUnique(array(offerings, "frieza"), FROST_GOD_FORMS);
            }
            if (!NoeaCompat.skip(ULTRA_EGO)) {
                addUnique(array(root, "stackSkills"), ULTRA_EGO);
                priceInFile(skills, ULTRA_EGO,
                    skillEntry(List.of(75_000, 150_000), List.of("saiyan")));
                addUnique(array(offerings, "beerus"), ULTRA_EGO);
            }
            if (!NoeaCompat.skip(ULTRA_INSTINCT)) {
                addUnique(array(root, "stackSkills"), ULTRA_INSTINCT);
                priceInFile(skills, ULTRA_INSTINCT,
                    skillEntry(List.of(75_000, 150_000), List.of("saiyan")));
                addUnique(array(offerings, "whis"), ULTRA_INSTINCT);
            }
            // The whole tree is re-serialized, so the original formatting is lost and newly added
            // keys follow existing ones. A trailing line separator ends the file.
            Files.writeString(file, GSON.toJson(root) + System.lineSeparator(),
                StandardCharsets.UTF_8);
        } catch (RuntimeException | IOException failure) {
            // Parse errors surface as RuntimeException and read or write errors as IOException.
            // Either way the error is logged and server start continues.
            LOGGER.error("Could not extend the client copy of skills.json", failure);
        }
    }

    private static void priceInFile(
        JsonObject skills, String id, JsonObject ours) {
        // Same keep-or-replace rule as price, applied to the JSON skills object. has() matches the
        // key exactly, unlike addUnique, which ignores case.
        if (skills.has(id) && SparkingServerConfig.keepEditedPrices()) {
            return;
        }
        skills.add(id, ours);
    }

    /**
     * For example, costs [75000, 150000] with races ["saiyan"] yield
     * {"costs":[75000,150000],"allowedRaces":["saiyan"]}.
     */
    private static JsonObject skillEntry(List<Integer> costs, List<String> races) {
        JsonObject entry = new JsonObject();
        JsonArray costArray = new JsonArray();
        costs.forEach(costArray::add);
        JsonArray raceArray = new JsonArray();
        races.forEach(raceArray::add);
        entry.add("costs", costArray);
        entry.add("allowedRaces", raceArray);
        return entry;
    }

    private static void addOffering(
        SkillsConfig skills, String master, String skill) {
        // computeIfAbsent gives a master with no offerings yet a new list, so the skill is always
        // appended under that master unless already present.
        List<String> offerings = skills.getSkillOfferings()
            .computeIfAbsent(master, ignored -> new ArrayList<>());
        addUnique(offerings, skill);
    }

    /**
     * Returns the array under key. If the key is missing or holds a non-array, it installs and
     * returns an empty array, discarding the old value.
     */
    private static JsonArray array(JsonObject owner, String key) {
        JsonElement value = owner.get(key);
        if (value != null && value.isJsonArray()) {
            return value.getAsJsonArray();
        }
        JsonArray created = new JsonArray();
        owner.add(key, created);
        return created;
    }

    private static JsonObject object(JsonObject owner, String key) {
        JsonElement value = owner.get(key);
        if (value != null && value.isJsonObject()) {
            return value.getAsJsonObject();
        }
        JsonObject created = new JsonObject();
        owner.add(key, created);
        return created;
    }

    private static void removeFrom(JsonArray values, String value) {
        // Walks from the end so that removing index i does not shift elements still to be checked.
        // For example, removing "x" from ["a","X","x"] deletes index 2, then index 1.
        for (int i = values.size() - 1; i >= 0; i--) {
            JsonElement element = values.get(i);
            // Only primitives are compared, so objects and arrays in the list are ignored instead
            // of failing getAsString.
            if (element.isJsonPrimitive()
                && value.equalsIgnoreCase(element.getAsString())) {
                values.remove(i);
            }
        }
    }

    private static void addUnique(List<String> values, String value) {
        // Membership ignores case, so adding "UltraEgo" to a list holding "ultraego" does nothing
        // and the existing spelling is kept.
        if (values.stream().noneMatch(value::equalsIgnoreCase)) {
            values.add(value);
        }
    }

    /**
     * JSON form of the same case-insensitive rule, where only primitive elements are compared.
     */
    private static void addUnique(JsonArray values, String value) {
        for (JsonElement element : values) {
            if (element.isJsonPrimitive()
                && value.equalsIgnoreCase(element.getAsString())) {
                return;
            }
        }
        values.add(value);
    }
}
