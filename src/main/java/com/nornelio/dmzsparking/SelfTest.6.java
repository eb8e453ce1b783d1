package com.nornelio.dmzsparking;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.nornelio.dmzsparking.divine.MirroredTags;
import com.nornelio.dmzsparking.form.FormSetup;
import com.nornelio.dmzsparking.form.SparkingServerConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraftforge.fml.common.Mod;

/**
 * Each check runs on its own temp directory and collects its findings as text, so a failing check
 * logs instead of throwing.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SelfTest {

    /**
     * Drives one temp config tree through a first install, operator edits, a refresh, profile
     * passes and a switch back. Each check reads what the earlier runs left behind.
     */
    private static void verifyFormInstallerChain() {
        List<String> complaints = new ArrayList<>();
        Path tmp = null;
        // Set before the try so the finally always turns it back off, even when the temp directory
        // cannot be created.
        FormSetup.quiet(true);
        try {
            tmp = Files.createTempDirectory("dmzsparking-forms");
            ClassLoader loader = SelfTest.class.getClassLoader();
            Set<String> owned = Set.of(
                    "forms/friezabiodata.json", "forms/frostgodforms.json",
                    "forms/piccolobiodata.json",
                    "races/saiyan/forms/godforms.json");
            // First install into the empty directory.
            FormSetup.run(tmp, loader, false, Set.of(), "classic");

            Path file = tmp.resolve("forms/friezabiodata.json");
            if (!Files.isRegularFile(file)) {
                complaints.add("the first install did not create forms/friezabiodata.json");
            } else {
                Gson g = new GsonBuilder().setPrettyPrinting().create();
                JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                JsonObject black = root.getAsJsonObject("forms").getAsJsonObject("blackbioandroid");
                // Baseline from the first classic install. The switch checks below need the
                // sparking value to differ from it, and switching back must restore it exactly.
                double classicGolden = root.getAsJsonObject("forms").getAsJsonObject("goldenbioandroid")
                        .get("strMultiplier").getAsDouble();

                // --- edits the operator made: a balance value, a colour,
                // an attack speed and a drain factor ---------------------------
                black.addProperty("strMultiplier", 9.0);
                black.addProperty("hairColor", "#123456");
                black.addProperty("attackSpeed", 0.42);
                black.addProperty("stackDrainMultiplier", 7.7);
                // A pack maker's own mastery gate, which the installer must
                // leave alone.
                black.addProperty("unlockOnMastery", 30.0);
                // A field the file lacks, which a refresh must add back.
                black.remove("tintColor");
                // Writing the edits back makes the next run see this form as operator-edited
                // rather than stock.
                Files.writeString(file, g.toJson(root));

                // An edited Ultra Instinct value that must survive the next pass.
                Path ui = tmp.resolve("forms/ultrainstinct.json");
                // This file comes from the first install. If it is absent, the read throws and the
                // catch reports it.
                JsonObject uiRoot = JsonParser.parseString(Files.readString(ui)).getAsJsonObject();
                uiRoot.getAsJsonObject("forms").getAsJsonObject("mastered")
                        .addProperty("strMultiplier", 3.3);
                Files.writeString(ui, g.toJson(uiRoot));
                Path bio = tmp.resolve("races/bioandroid/forms/bioevolution.json");
                JsonObject bioRoot = new JsonObject();
                // A marker value. Any rewrite of this shared file by the installer would be caught
                // by the configVersion check.
                bioRoot.addProperty("configVersion", 99);
                bioRoot.addProperty("groupName", "bioevolution");
                bioRoot.addProperty("formType", "superforms");
                // DragonMineZ' own entry in a shared file, which must stay as it is.
                JsonObject perfect = new JsonObject();
                perfect.addProperty("name", "perfect");
                perfect.addProperty("strMultiplier", 3.6);
                perfect.addProperty("hairColor", "#00FF00");
                JsonObject bioForms = new JsonObject();
                bioForms.add("perfect", perfect);
                bioRoot.add("forms", bioForms);
                Files.writeString(bio, g.toJson(bioRoot));
                // A Bio-Android character file with no form skill costs yet.
                Path bioCharacter = tmp.resolve("races/bioandroid/character.json");
                JsonObject costs = new JsonObject();
                JsonObject charRoot = new JsonObject();
                charRoot.add("formSkillsCosts", costs);
                Files.writeString(bioCharacter, g.toJson(charRoot));
                Path saiyanChar = tmp.resolve("races/saiyan/character.json");
                JsonObject saiyanRoot = new JsonObject();
                JsonObject saiyanCosts = new JsonObject();
                // A legendary list of three -1 entries, to be extended to five
                // with the -1 kept.
                JsonObject legendary = new JsonObject();
                legendary.addProperty("buyFromMaster", false);
                JsonArray legendaryPrices = new JsonArray();
                // Three -1 entries. After the migration the check below expects exactly
                // [-1,-1,-1,-1,-1].
                for (int p : new int[]{-1, -1, -1}) legendaryPrices.add(p);
                legendary.add("prices", legendaryPrices);
                saiyanCosts.add("legendaryforms", legendary);
                // An edited superforms list, which must stay as written.
                JsonObject superEntry2 = new JsonObject();
                superEntry2.addProperty("buyFromMaster", false);
                JsonArray superPrices2 = new JsonArray();
                // The first price, 99999, differs from the stock list's 13000 (compare
                // verifyConfigEntries), which marks this list as edited. Only the size and both
                // ends are checked afterwards.
                for (int p : new int[]{99999, 21000, 31000, 42000, 52000, 65000, 78000, 104000}) {
                    superPrices2.add(p);
                }
                superEntry2.add("prices", superPrices2);
                saiyanCosts.add("superforms", superEntry2);
                // An empty godforms list, which the migration must fill.
                JsonObject godEmpty = new JsonObject();
                godEmpty.addProperty("buyFromMaster", false);
                // An empty list, which the check below expects to come back as [-1,-1,-1,-1].
                godEmpty.add("prices", new JsonArray());
                saiyanCosts.add("godforms", godEmpty);
                saiyanRoot.add("formSkillsCosts", saiyanCosts);
                Files.writeString(saiyanChar, g.toJson(saiyanRoot));
                // A broken config this pass must not replace.
                Path divine = tmp.resolve("races/saiyan/forms/evildivineforms.json");
                // Not valid JSON. It is compared character for character afterwards, so even a
                // reformat counts as a replacement.
                String broken = "{ this is not json";
                Files.writeString(divine, broken);
                // Each entry: the file, the form before, and its follow-up form.
                String[][] chains = {
                        {"forms/frostgodforms.json", "golden", "black"},
                        {"forms/piccolobiodata.json", "orangebioandroid", "orangegiantbioandroid"},
                        {"forms/ultrainstinct.json", "sign", "mastered"},
                        {"forms/ultraego.json", "sign", "mastered"},
                        {"races/namekian/forms/divineforms.json", "potentialunleashed", "golden"},
                        {"races/namekian/forms/divineforms.json", "golden", "awakenedgoldengiant"},
                        {"races/namekian/forms/divineforms.json", "awakenedgoldengiant", "supernamekiangod"}};

                // --- a refresh, then a pass on the sparking profile -----------
                FormSetup.run(tmp, loader, true, owned, "classic");
                FormSetup.run(tmp, loader, false, owned, "sparking");

                root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                black = root.getAsJsonObject("forms").getAsJsonObject("blackbioandroid");
                if (black.get("strMultiplier").getAsDouble() != 9.0)
                    complaints.add("a refresh overwrote an edited balance value");
                if (!"#123456".equals(black.get("hairColor").getAsString()))
                    complaints.add("a refresh overwrote an edited cosmetic field");
                if (black.get("attackSpeed").getAsDouble() != 0.42
                        || black.get("stackDrainMultiplier").getAsDouble() != 7.7)
                    complaints.add("a refresh overwrote an edited attack speed or drain factor");
                if (!black.has("tintColor"))
                    complaints.add("a refresh did not add a field the file lacked");

                uiRoot = JsonParser.parseString(Files.readString(ui)).getAsJsonObject();
                if (uiRoot.getAsJsonObject("forms").getAsJsonObject("mastered")
                        .get("strMultiplier").getAsDouble() != 3.3)
                    complaints.add("an edited Ultra Instinct value was overwritten");

                // --- Potential Unleashed is gated on Super Namekian ------------
                JsonObject divineRoot = JsonParser.parseString(
                        Files.readString(tmp.resolve("races/namekian/forms/divineforms.json")))
                        .getAsJsonObject();
                JsonObject pu = divineRoot.getAsJsonObject("forms").getAsJsonObject("potentialunleashed");
                if (pu.get("unlockOnMastery").getAsDouble() != FormSetup.followUpGate()
                        || !"superforms.supernamekian".equals(pu.get("formRequisite").getAsString()))
                    complaints.add("Potential Unleashed is not gated at 25"
                            + " on Super Namekian (got " + pu.get("unlockOnMastery") + ")");

                // --- the Saiyan price lists: the stock one extended, the edited
                // one kept, the empty one filled ---------------------------------
                JsonObject saiyanAfter = JsonParser.parseString(Files.readString(saiyanChar))
                        .getAsJsonObject().getAsJsonObject("formSkillsCosts");
                JsonArray legendaryAfter = saiyanAfter.getAsJsonObject("legendaryforms").getAsJsonArray("prices");
                JsonArray superAfter = saiyanAfter.getAsJsonObject("superforms").getAsJsonArray("prices");
                JsonArray godAfter = saiyanAfter.getAsJsonObject("godforms").getAsJsonArray("prices");
                // Compared through Gson's compact toString, so the order and the count both have
                // to match exactly.
                if (!legendaryAfter.toString().equals("[-1,-1,-1,-1,-1]"))
                    complaints.add("the Saiyan legendary list was not extended to five"
                            + " with the mutant -1 kept (got " + legendaryAfter + ")");
                if (superAfter.size() != 8 || superAfter.get(0).getAsInt() != 99999
                        || superAfter.get(7).getAsInt() != 104000)
                    complaints.add("the edited Saiyan superforms list was changed"
                            + " (got " + superAfter + ")");
                if (!godAfter.toString().equals("[-1,-1,-1,-1]"))
                    complaints.add("the empty Saiyan godforms list was not filled (got " + godAfter + ")");

                // --- the pack maker's own gate survives ------------------------
                if (black.get("unlockOnMastery").getAsDouble() != 30.0)
                    complaints.add("a pack maker's own Black gate was overwritten"
                            + " (got " + black.get("unlockOnMastery") + ")");

                // --- every follow-up is gated on mastery of the form before it -
                for (String[] chain : chains) {
                    JsonObject cr = JsonParser.parseString(Files.readString(tmp.resolve(chain[0]))).getAsJsonObject();
                    // The form before must have a positive per-hit and a positive passive mastery
                    // gain, or the gate on its follow-up could never be reached.
                    JsonObject before = cr.getAsJsonObject("forms").getAsJsonObject(chain[1]);
                    JsonObject after = cr.getAsJsonObject("forms").getAsJsonObject(chain[2]);
                    String group = cr.get("groupName").getAsString();
                    if (after.get("unlockOnMastery").getAsDouble() != FormSetup.followUpGate()
                            || !(group + "." + chain[1]).equals(after.get("formRequisite").getAsString()))
                        complaints.add(group + "." + chain[2] + " is not gated at 25 on " + chain[1]
                                + " (got " + after.get("unlockOnMastery") + ")");
                    // ... and the form before it must be able to earn that mastery.
                    if (before.get("masteryPerHitDealt").getAsDouble() <= 0.0
                            || before.get("passiveMasteryEveryFiveSeconds").getAsDouble() <= 0.0)
                        complaints.add(group + "." + chain[1]
                                + " cannot earn the mastery its follow-up needs");
                }

                // --- DragonMineZ' own Bio-Android entry survives unchanged -----
                bioRoot = JsonParser.parseString(Files.readString(bio)).getAsJsonObject();
                // JsonObject.equals compares structurally, so the re-read entry must match the one
                // written above field for field. configVersion 99 shows the file header was left
                // alone too.
                if (!perfect.equals(bioRoot.getAsJsonObject("forms").get("perfect"))
                        || bioRoot.get("configVersion").getAsInt() != 99)
                    complaints.add("a refresh or migration touched DragonMineZ' own"
                            + " entry in a shared file");

                // --- cellmax is master-only with a locked price, and a side
                // branch of perfect ----------------------------------------------
                charRoot = JsonParser.parseString(Files.readString(bioCharacter)).getAsJsonObject();
                JsonObject cellEntry = charRoot.getAsJsonObject("formSkillsCosts").getAsJsonObject("cellmax");
                JsonArray cellPrices = cellEntry.getAsJsonArray("prices");
                // The isJsonNull test runs before getAsInt, because getAsInt on a JSON null throws
                // and would end the whole chain. A locked price is a single Integer.MAX_VALUE.
                if (cellPrices.size() != 1 || cellPrices.get(0).isJsonNull()
                        || cellPrices.get(0).getAsInt() != Integer.MAX_VALUE
                        || !cellEntry.get("buyFromMaster").getAsBoolean())
                    complaints.add("the cellmax skill is not master-only with a locked price (got " + cellEntry + ")");
                JsonObject cellRoot = JsonParser.parseString(Files.readString(tmp.resolve("races/bioandroid/forms/cellmax.json")))
                        .getAsJsonObject();
                JsonObject cellMax = cellRoot.getAsJsonObject("forms").getAsJsonObject("corruptedgiant");
                // A side branch: not stackable, requiring bioevolution.perfect, and unlocked at
                // skill level 1.
                if (cellMax.get("formStackable").getAsBoolean()
                        || !"bioevolution.perfect".equals(cellMax.get("formRequisite").getAsString())
                        || cellMax.get("unlockOnSkillLevel").getAsInt() != 1)
                    complaints.add("cellmax.json is not the side branch it should be: " + cellMax);
                // Orange Giant Bio-Android must list Cell Max as incompatible.
                JsonArray giantList = JsonParser.parseString(Files.readString(tmp.resolve("forms/piccolobiodata.json")))
                        .getAsJsonObject().getAsJsonObject("forms").getAsJsonObject("orangegiantbioandroid")
                        .getAsJsonArray("incompatibleWith");
                // JsonArray.contains uses element equality, so the string must match exactly.
                if (!giantList.contains(new com.google.gson.JsonPrimitive("cellmax.corruptedgiant")))
                    complaints.add("Orange Giant Bio-Android is not incompatible with Cell Max: " + giantList);
                // --- an unreadable file is left alone --------------------------
                if (!broken.equals(Files.readString(divine)))
                    complaints.add("an unreadable divineforms.json was replaced"
                            + " instead of left alone");

                // --- a profile switch counts as a change, moves untouched forms
                // and spares edited ones -----------------------------------------
                FormSetup.run(tmp, loader, false, owned, "classic");
                FormSetup.Report switched = FormSetup.run(tmp, loader, false, owned, "sparking");
                root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                black = root.getAsJsonObject("forms").getAsJsonObject("blackbioandroid");
                double golden = root.getAsJsonObject("forms").getAsJsonObject("goldenbioandroid")
                        .get("strMultiplier").getAsDouble();
                if (!switched.changed() || switched.profileMoved() == 0)
                    complaints.add("a profile switch alone did not count as a change");
                if (black.get("strMultiplier").getAsDouble() != 9.0
                        || !switched.profileKept().contains("friezabiodata.blackbioandroid"))
                    complaints.add("the profile switch touched or did not name the edited form");
                if (golden == classicGolden)
                    complaints.add("the profile switch left an untouched form on classic");
                // Switch back: the untouched form returns to its classic value.
                FormSetup.run(tmp, loader, false, owned, "classic");
                root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                if (root.getAsJsonObject("forms").getAsJsonObject("goldenbioandroid")
                        .get("strMultiplier").getAsDouble() != classicGolden)
                    complaints.add("switching back to classic did not restore the classic value");
                // A second run on the same profile with nothing new must report no change.
                FormSetup.Report again = FormSetup.run(tmp, loader, false, owned, "classic");
                if (again.changed())
                    complaints.add("a pass without news still changed: " + again.changes());
            }
        } catch (Exception e) {
            // Any throw, such as a missing file or a null from getAsJsonObject, becomes this one
            // complaint. Every check after the throwing line is skipped.
            complaints.add("the chain threw: " + e);
        } finally {
            // The temp dir is deleted unconditionally.
            FormSetup.quiet(false);

            if (tmp != null) {
                try (Stream<Path> walk = Files.walk(tmp)) {
                    // Deletes in reverse path order so each directory's files go before the
                    // directory itself, since deleteIfExists fails on a non-empty directory.
                    // Failures are swallowed, so a stuck file leaves the temp tree behind without
                    // any report.
                    walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                        } catch (IOException ignored) {
                        }
                    });
                } catch (IOException ignored) {
                }
            }
        }
        // Findings are logged one per line. The success line is logged only when there is none.
        for (String c : complaints) SelfTestReport.error("[SelfTest] form installer chain: {}", c);
        if (complaints.isEmpty())
            SelfTestReport.info("[SelfTest] form installer chain: edits survive a refresh, a profile "
                    + "switch counts, moves the untouched and spares the edited, and switches back.");
    }

    /** Checks that the form setup adds this mod's config entries while the
     *  operator's and DragonMineZ' own entries stay as they are. */
    private static void verifyConfigEntries() {
        // Uses a fresh temp tree and an empty owned set, then runs a single classic pass and a
        // repeat pass.
        List<String> complaints = new ArrayList<>();
        Path tmp = null;
        FormSetup.quiet(true);
        try {
            tmp = Files.createTempDirectory("dmzsparking-entries");
            ClassLoader loader = SelfTest.class.getClassLoader();

            // A config with DragonMineZ' own entries, an operator's price and
            // allow-list, and nothing of ours.
            Files.writeString(tmp.resolve("skills.json"),
                    "{\"formSkills\": [\"superforms\", \"godforms\"],"
                    + "\"stackSkills\": [\"kaioken\"],"
                    + "\"skills\": {"
                    + "\"frostgodforms\": {\"costs\": [1], \"allowedRaces\": [\"frostdemon\"]},"
                    + "\"ultraego\": {\"costs\": [75000, 150000], \"allowedRaces\": [\"saiyan\", \"human\"]}},"
                    + "\"skillOfferings\": {"
                    + "\"gohan\": [\"kicontrol\", \"masenko\"], "
                    + "\"default\": [\"kicontrol\", \"jump\"]}}");
            // A price list that is not exactly ours, with a -1 and a gap.
            Path saiyan = tmp.resolve("races/saiyan/character.json");
            // Files.writeString creates no parent directories, so the race folder has to exist
            // first.
            Files.createDirectories(saiyan.getParent());
            Files.writeString(saiyan,
                    "{\"formSkillsCosts\": {\"superforms\": {"
                    + "\"buyFromMaster\": false,"
                    + "\"prices\": [13000, 21000, 31000, 42000, 52000, 65000, 78000, 104000, -1, null]}}}");
            FormSetup.run(tmp, loader, false, Set.of(), "classic");

            JsonObject root = JsonParser.parseString(Files.readString(tmp.resolve("skills.json")))
                    .getAsJsonObject();

            // --- ours joined DragonMineZ' without replacing them ----------
            JsonArray formSkills = root.getAsJsonArray("formSkills");
            for (String mine : new String[]{"beastforms", "cellmax", "evildivineforms"})
                if (!formSkills.contains(new com.google.gson.JsonPrimitive(mine)))
                    complaints.add("form skill " + mine + " was not added");
            // superforms still being first shows that ours were appended, not put in front.
            if (!formSkills.get(0).getAsString().equals("superforms"))
                complaints.add("DragonMineZ' own entries moved: " + formSkills);
            // Stack skills: DragonMineZ' first, then Ultra Instinct and Bio Absorption.
            JsonArray stack = root.getAsJsonArray("stackSkills");
            if (!"kaioken".equals(stack.get(0).getAsString())
                    || !stack.contains(new com.google.gson.JsonPrimitive("ultrainstinct"))
                    || !stack.contains(new com.google.gson.JsonPrimitive("friezabiodata")))
                complaints.add("the stack skills are not DragonMineZ' first, then ours: " + stack);

            JsonObject skills = root.getAsJsonObject("skills");
            // An operator's price is only checked while edited prices are kept.
            if (SparkingServerConfig.keepEditedPrices()
                    && skills.getAsJsonObject("frostgodforms").getAsJsonArray("costs").get(0).getAsInt() != 1)
                complaints.add("an operator's price was overwritten");
            // A missing Ultra Instinct entry is written open: an empty allowedRaces.
            if (!skills.getAsJsonObject("ultrainstinct").getAsJsonArray("allowedRaces").isEmpty())
                complaints.add("a missing Ultra Instinct entry was not written open to every race");
            // An edited Ultra Ego entry keeps its allowed races.
            if (skills.getAsJsonObject("ultraego").getAsJsonArray("allowedRaces").size() != 2)
                complaints.add("an edited Ultra Ego entry was changed");
            // Our own divine form is priced as a skill.
            if (!skills.has("evildivineforms"))
                complaints.add("evildivineforms was not priced");

            // --- Gohan's offering keeps DragonMineZ' entries and gains ours -
            JsonObject offerings = root.getAsJsonObject("skillOfferings");
            JsonArray gohan = offerings.getAsJsonArray("gohan");
            if (!"kicontrol".equals(gohan.get(0).getAsString())
                    || !"masenko".equals(gohan.get(1).getAsString())
                    || !gohan.contains(new com.google.gson.JsonPrimitive("beastforms")))
                complaints.add("Gohan's offering lost DragonMineZ' entries or lacks ours: " + gohan);
            // Each of these teachers offers exactly these skills.
            Map<String, List<String>> needed = Map.of(
                    "beerus", List.of("ultraego"),
                    "whis", List.of("ultrainstinct"),
                    "frieza", List.of("frostgodforms"),
                    "cell", List.of("friezabiodata", "piccolobiodata"));
            // Map.of iterates in no fixed order, so these complaints may come out in any order.
            for (Map.Entry<String, List<String>> e : needed.entrySet()) {
                JsonArray offered = offerings.getAsJsonArray(e.getKey());
                List<String> got = new ArrayList<>();
                // A teacher with no offering yields an empty list, so the complaint shows []
                // instead of throwing.
                if (offered != null) offered.forEach(je -> got.add(je.getAsString()));
                // List.equals is order-sensitive, so "exactly" also means in this order.
                if (!got.equals(e.getValue()))
                    complaints.add(e.getKey() + " teaches " + got
                            + ", not exactly " + e.getValue());
            }
            // Buu's and Tien's techniques belong to SkillsInstaller; the form
            // setup creates no offering for either.
            if (offerings.has("buu") || offerings.has("tien"))
                complaints.add("the form setup created an offering for Buu or Tien"
                        + " - their techniques are SkillsInstaller's");
            // The default offering stays as DragonMineZ' has it.
            if (offerings.getAsJsonArray("default").size() != 2)
                complaints.add("DragonMineZ' default offering was changed");

            // --- the Saiyan price lists ------------------------------------
            JsonObject costs = JsonParser.parseString(Files.readString(saiyan))
                    .getAsJsonObject().getAsJsonObject("formSkillsCosts");
            JsonArray superPrices = costs.getAsJsonObject("superforms").getAsJsonArray("prices");
            // While edited prices are kept, a list not exactly ours keeps its
            // -1 and its gap.
            if (SparkingServerConfig.keepEditedPrices()
                    && (superPrices.size() != 10
                    || superPrices.get(8).getAsInt() != -1 || !superPrices.get(9).isJsonNull()))
                complaints.add("a price list that is not exactly ours was changed: " + superPrices);
            // beastforms is master-only and not for sale.
            JsonObject beast = costs.getAsJsonObject("beastforms");
            // The null test comes first, so a missing entry is reported with its value instead of
            // throwing.
            if (beast == null || !beast.get("buyFromMaster").getAsBoolean()
                    || beast.getAsJsonArray("prices").get(0).getAsInt() != -1)
                complaints.add("beastforms was not written master-only and not for sale"
                        + " (Rowan 28.10.2026): " + beast);

            // --- and a second pass changes nothing ------------------------
            FormSetup.Report again = FormSetup.run(tmp, loader, false, Set.of(), "classic");
            if (again.changed())
                complaints.add("a second pass without news still changed: " + again.changes());

            // --- the mirror admits only listed tags, each once ------------
            String tag = "dmzsparking.beerus_planet_unlocked";
            // From [tag, "op", tag], exactly [tag] must come back: the second entry is not
            // admitted, and the repeated tag appears once.
            if (!java.util.List.of(tag).equals(MirroredTags.admitted(java.util.List.of(tag, "op", tag))))
                complaints.add("the tag mirror lets an unlisted tag through or doubles a listed one");
        } catch (Exception e) {
            complaints.add("the check threw: " + e);
        } finally {
            // The temp dir is deleted unconditionally.
            FormSetup.quiet(false);

            if (tmp != null) {
                try (Stream<Path> walk = Files.walk(tmp)) {
                    walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                        } catch (IOException ignored) {
                        }
                    });
                } catch (IOException ignored) {
                }
            }
        }
        for (String c : complaints) SelfTestReport.error("[SelfTest] config entries: {}", c);
        if (complaints.isEmpty())
            SelfTestReport.info("[SelfTest] config entries: ours are added, operators' and DragonMineZ' stay, a list not exactly ours keeps its -1 and its gap, a second pass is quiet, the mirror admits only listed tags.");
    }

}
