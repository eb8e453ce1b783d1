/*
 * Merges this mod's entries into DragonMineZ' skills.json through a ConfigWorkspace. apply reads
 * the file and adds missing names to the formSkills and stackSkills arrays. It then prices the
 * skills in PRICES under skills and adds master offerings under skillOfferings. Each change is
 * recorded as a short note, and the joined notes are passed to work.edited only when at least one
 * exists. Price entries are the only place an existing value may be overwritten, and
 * prices.keepEditedPrices, read through SparkingServerConfig, governs that.
 */
package com.nornelio.dmzsparking.form;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds our form skills, stack skills, prices and master offerings to DragonMineZ'
 * {@code skills.json} wherever they are missing.
 */
final class SkillEntries {

    /**
     * Name passed to every ConfigWorkspace call here, both for reading the file and for reporting
     * edits.
     */
    static final String FILE = "skills.json";

    /**
     * Names ensured in the root formSkills array; a name is noted only when the add call returns
     * true.
     */
    private static final List<String> FORM_SKILLS = List.of(
            "beastforms", "cellmax", "evildivineforms", "majuubstyle",
            "dmzsparking_af", "god", "shapeup", "hellfusion", "majincells");

    /**
     * Names ensured in the root stackSkills array; every one of them also has an entry in PRICES.
     */
    private static final List<String> STACK_SKILLS = List.of(
            "piccolobiodata", "friezabiodata", "frostgodforms", "ultraego", "ultrainstinct",
            "godkienhancement", "mimicry", "overclock");

    /**
     * Shared cost list for ultraego and ultrainstinct, so both get the same two-level entry.
     */
    private static final List<Integer> ANGEL_PRICES = List.of(-1, -1);

    /**
     * One skills entry; costs and races become the costs and allowedRaces arrays built by entry.
     */
    record Price(String skill, List<Integer> costs, List<String> races) {
    }

    /**
     * Shop entries for our skills: the cost per level and the races allowed to buy them
     * (an empty list allows every race).
     */
    static final List<Price> PRICES = List.of(
            new Price("divineki",           List.of(-1),           List.of()),
            new Price("godkienhancement",   List.of(-1),           List.of()),
            new Price("evildivineforms",    List.of(-1, -1, -1, -1), List.of("saiyan")),
            new Price("piccolobiodata",     List.of(-1, -1),       List.of("bioandroid")),
            new Price("friezabiodata",      List.of(-1, -1),       List.of("bioandroid")),
            new Price("frostgodforms",      List.of(-1, -1),       List.of("frostdemon")),
            new Price("ultraego",           ANGEL_PRICES,          List.of()),
            new Price("ultrainstinct",      ANGEL_PRICES,          List.of()),
            new Price("mimicry",            List.of(-1),           List.of("majin")),
            new Price("overclock",          List.of(-1),           List.of("human")));

    /**
     * One master key under skillOfferings and the skills to ensure in that master's array.
     */
    record Teaching(String master, List<String> skills) {
    }

    /**
     * Which master offers which of our skills.
     */
    static final List<Teaching> TEACHING = List.of(
            new Teaching("beerus",  List.of("ultraego")),
            new Teaching("cell",    List.of("friezabiodata", "piccolobiodata")),
            new Teaching("frieza",  List.of("frostgodforms")),
            new Teaching("gohan",   List.of("beastforms")),
            new Teaching("whis",    List.of("ultrainstinct")));

    private SkillEntries() {
    }

    /**
     * Edits root in place and reports only through work.edited. When nothing is missing and no
     * price is reset, no notes collect and edited is never called.
     */
    static void apply(ConfigWorkspace work) {
        JsonObject root = work.read(FILE);
        // A null root ends the pass with nothing applied, whether the file is absent or could not
        // be read.
        if (root == null) {
            // Only a missing file is reported here; an unreadable one is left alone.
            if (!work.present(FILE)) {
                String line = "[Forms] {} is not there yet - DragonMineZ writes it on its first start; our entries follow on the next.";
                // The quiet flag lowers the missing-file message from warn to debug; the text
                // stays the same.
                if (ConfigWorkspace.quiet) {
                    DMZSparking.LOGGER.debug(line, FILE);
                } else {
                    DMZSparking.LOGGER.warn(line, FILE);
                }
            }
            return;
        }

        List<String> notes = new ArrayList<>();

        // Each add that returns true is a newly inserted name and gets a form skill note.
        JsonArray formSkills = JsonEdits.arrayAt(root, "formSkills");
        for (String skill : FORM_SKILLS) {
            if (JsonEdits.add(formSkills, skill)) {
                notes.add("form skill " + skill);
            }
        }

        JsonArray stackSkills = JsonEdits.arrayAt(root, "stackSkills");
        for (String skill : STACK_SKILLS) {
            if (JsonEdits.add(stackSkills, skill)) {
                notes.add("stack skill " + skill);
            }
        }

        // Pricing is delegated to price, which appends its own notes to the shared list.
        JsonObject skills = JsonEdits.objectAt(root, "skills");
        for (Price price : PRICES) {
            price(skills, price, notes);
        }

        JsonObject offerings = JsonEdits.objectAt(root, "skillOfferings");
        for (Teaching teaching : TEACHING) {
            // Read before arrayAt so the note can tell a master that already had a key from one
            // first listed in this pass, e.g. 'new offering gohan teaches beastforms'.
            boolean listed = offerings.has(teaching.master());
            JsonArray offered = JsonEdits.arrayAt(offerings, teaching.master());
            List<String> added = new ArrayList<>();
            for (String skill : teaching.skills()) {
                if (JsonEdits.add(offered, skill)) {
                    added.add(skill);
                }
            }
            // A master whose skills were all already present adds no note.
            if (!added.isEmpty()) {
                notes.add((listed ? teaching.master() : "new offering " + teaching.master())
                        + " teaches " + String.join(", ", added));
            }
        }

        // Notes join with '; ', e.g. 'form skill god; stack skill mimicry'.
        if (!notes.isEmpty()) {
            work.edited(FILE, String.join("; ", notes));
        }
    }

    /**
     * Writes our price for a skill that has no entry yet. An existing entry that differs from
     * ours is set back to our price unless {@code prices.keepEditedPrices} is on.
     */
    private static void price(JsonObject skills, Price price, List<String> notes) {
        // Built fresh for each call and compared structurally with the stored element, so an entry
        // that matches ours field for field is left as it is.
        JsonObject ours = entry(price.costs(), price.races());
        JsonElement had = skills.get(price.skill());
        if (had == null) {
            skills.add(price.skill(), ours);
            notes.add(price.skill() + " priced " + price.costs());
            return;
        }
        // Example: a server that changed mimicry's costs to [500] keeps them while
        // keepEditedPrices is on. When it is off, the whole entry, allowedRaces included, is
        // replaced by ours.
        if (!SparkingServerConfig.keepEditedPrices() && !had.equals(ours)) {
            skills.add(price.skill(), ours);
            notes.add(price.skill() + " set back to our price (prices.keepEditedPrices = false)");
        }
    }

    /**
     * Produces the shape {costs: [...], allowedRaces: [...]}; an empty races list yields an empty
     * allowedRaces array.
     */
    private static JsonObject entry(List<Integer> costs, List<String> races) {
        JsonObject entry = new JsonObject();
        JsonArray costArray = new JsonArray();
        costs.forEach(costArray::add);
        JsonArray raceArray = new JsonArray();
        races.forEach(raceArray::add);
        entry.add("costs", costArray);
        entry.add("allowedRaces", raceArray);
        return entry;
    }
}
