package com.nornelio.dmzsparking.form;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.nornelio.dmzsparking.compat.OverhaulForms;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Switches form price lists that still hold one of our earlier defaults to the current
 * lists, where our own levels are Priceless; any other list is left alone.
 */
final class PricelessMigration {

    /**
     * Filled with the race, for example "races/saiyan/character.json".
     */
    private static final String CHARACTER = "races/%s/character.json";

    /** One price list of ours: its file, its key, our earlier default and the current list. */
    record Shipped(String file, String key, List<Integer> before, List<Integer> now) {
    }

    /**
     * The order matters: check() takes index 3 as the Saiyan superforms list.
     */
    static final List<Shipped> SHIPPED = List.of(
            race("bioandroid", "godforms", List.of(160_000, 1_000_000)),
            race("namekian", "godforms", List.of(80_000, 160_000, 320_000, 1_000_000)),
            race("saiyan", "legendaryforms", List.of(-1, -1, -1, 1_500_000, 5_000_000)),
            race("saiyan", "superforms", List.of(13_000, 21_000, 31_000, 42_000, 52_000, 65_000, 78_000, 104_000, 150_000, 250_000)),
            race("saiyan", "godforms", List.of(80_000, 160_000, 320_000, 1_000_000)),
            race("saiyan", "evildivineforms", List.of(200_000, 400_000, 800_000, 1_500_000)),
            race("saiyan", "beastforms", List.of(650_000)),
            skill("evildivineforms", List.of(200_000, 400_000, 800_000, 1_500_000)),
            skill("piccolobiodata", List.of(400_000, 1_550_000)),
            skill("friezabiodata", List.of(350_000, 1_800_000)),
            skill("frostgodforms", List.of(100_000, 500_000)),
            skill("ultraego", List.of(75_000, 150_000)),
            skill("ultrainstinct", List.of(75_000, 150_000)));

    private PricelessMigration() {
    }

    // The now-values are read from the code's own rules - the two tables must not disagree.
    private static Shipped race(String race, String skill, List<Integer> before) {
        // A race list missing from FormRules throws here, which fails loading this class instead
        // of leaving the lists out of step.
        var now = FormRules.RACE_PRICES.stream()
                .filter(r -> r.race().equals(race) && r.skill().equals(skill)).findFirst().orElseThrow().prices();
        return new Shipped(CHARACTER.formatted(race), skill, before, now);
    }

    private static Shipped skill(String skill, List<Integer> before) {
        var now = SkillEntries.PRICES.stream()
                .filter(p -> p.skill().equals(skill)).findFirst().orElseThrow().costs();
        return new Shipped("skills.json", skill, before, now);
    }

    static void apply(ConfigWorkspace work, Path backups, boolean overhaul) {
        // Without a backup folder, nothing is changed at all.
        if (backups == null) return;
        // There is one backup folder per run, named to the second.
        var backup = backups.resolve("priceless-"
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
        // This set is shared across entries, so a file holding several lists (saiyan has five) is
        // backed up once.
        var saved = new HashSet<String>();
        for (var shipped : SHIPPED) {
            var present = present(work.read(shipped.file()), shipped);
            // Overhaul's head prices are passed only when Overhaul is on; otherwise only the plain
            // earlier default qualifies.
            var target = present == null ? null : target(shipped, present, overhaul ? overhaulList(shipped) : null);
            if (target == null) continue;
            // If the backup fails, the list is left as it was.
            if (!DivineRemoval.backup(work.root(), backup, shipped.file(), saved,
                "switching our forms to Priceless")) continue;
            var was = present.toString();
            // This edits in place. The target always has the present list's length, because before
            // and now are equally long (checked in check()).
            for (var i = 0; i < target.size(); i++) present.set(i, new JsonPrimitive(target.get(i)));
            work.edited(shipped.file(), shipped.key() + " " + was + " was an earlier default of ours - now "
                    + present + " (Priceless: earned, never bought), backup in " + backup);
        }
    }

    private static JsonArray present(JsonObject root, Shipped shipped) {
        if (root == null) return null;
        if (shipped.file().equals("skills.json")) {
            var entry = JsonEdits.objectIn(JsonEdits.objectIn(root, "skills"), shipped.key());
            return entry == null ? null : JsonEdits.arrayIn(entry, "costs");
        }
        var costs = JsonEdits.objectIn(root, "formSkillsCosts");
        return costs == null ? null : JsonEdits.prices(costs.get(shipped.key()));
    }

    /** Overhaul's prices for a race's form list; {@code null} for skill entries. */
    private static List<Integer> overhaulList(Shipped shipped) {
        if (!shipped.file().startsWith("races/")) return null;
        // "races/saiyan/character.json" gives "saiyan".
        var race = shipped.file().split("/")[1];
        return OverhaulForms.characterPrices(race, shipped.key());
    }

    /**
     * The list to write when the present one equals our earlier default - also when
     * Overhaul's own prices stand in front of our later levels; {@code null} otherwise.
     */
    static List<Integer> target(Shipped shipped, JsonArray present, List<Integer> overhaulHead) {
        if (same(present, shipped.before())) return shipped.now();
        var dmz = dmzList(shipped);
        // This splice applies only when Overhaul's head differs from DragonMineZ' own list.
        // Otherwise the plain comparison above already decided.
        if (overhaulHead != null && dmz != null && !overhaulHead.equals(dmz)) {
            // As check() sets up: an 8-long DragonMineZ list and 7 Overhaul prices make present 9
            // long. Seven Overhaul prices plus 150000 and 250000 become the same seven plus -1,
            // -1.
            var from = dmz.size();                    // the levels DragonMineZ' own list covers
            var before = new ArrayList<>(overhaulHead);
            before.addAll(shipped.before().subList(from, shipped.before().size()));
            if (!same(present, before)) return null;  // an edited list stays as it is
            var now = new ArrayList<>(overhaulHead);
            now.addAll(shipped.now().subList(from, shipped.now().size()));
            return now;
        }
        return null;
    }

    /** Same length, same numbers, whatever JSON made of them on the way. */
    private static boolean same(JsonArray present, List<Integer> values) {
        // Comparing both int and double rejects a value like 150000.5, whose int form alone would
        // match.
        if (present.size() != values.size()) return false;
        for (var i = 0; i < values.size(); i++)
            if (!JsonEdits.isNumber(present.get(i)) || present.get(i).getAsInt() != values.get(i)
                    || present.get(i).getAsDouble() != values.get(i)) return false;
        return true;
    }

    /** The values as a JSON array. */
    private static JsonArray array(List<Integer> values) {
        var out = new JsonArray();
        values.forEach(out::add);
        return out;
    }

    static List<String> check() {
        var wrong = new ArrayList<String>();
        for (var shipped : SHIPPED) {
            // With no Overhaul head, our earlier default must switch to a list of the same length.
            var to = target(shipped, array(shipped.before()), null);
            if (to == null || to.size() != shipped.before().size()) {
                wrong.add(shipped.file() + " " + shipped.key() + ": our earlier default is not switched");
                continue;
            }
            for (var i = 0; i < to.size(); i++) {
                // A changed level must become Priceless.
                var changed = !to.get(i).equals(shipped.before().get(i));
                // -1 stands for Priceless here.
                if (changed && to.get(i) != -1)
                    wrong.add(shipped.file() + " " + shipped.key() + " level " + (i + 1)
                            + " is changed to a price, not Priceless");
                // Only levels of DragonMineZ' own list may keep a TP price.
                if (!changed && to.get(i) >= 0 && i >= dmzSize(shipped))
                    wrong.add(shipped.file() + " " + shipped.key() + " level " + (i + 1)
                            + " of ours keeps a TP price");
            }
            // One number off makes the list an operator's.
            var edited = new ArrayList<>(shipped.before());
            // Raising the last price by one must make the list count as the operator's.
            edited.set(edited.size() - 1, edited.get(edited.size() - 1) + 1);
            if (target(shipped, array(edited), null) != null
                    || target(shipped, array(shipped.now()), null) != null)
                wrong.add(shipped.file() + " " + shipped.key() + ": an operator's price or our current list would be rewritten");
        }
        // With Overhaul's seven Super Saiyan prices in front, only our later levels switch.
        var saiyanSuper = SHIPPED.get(3);
        var dmzSuper = FormRules.DMZ_PRICES.get("saiyan/superforms");
        if (!saiyanSuper.now().subList(0, dmzSuper.size()).equals(dmzSuper))
            wrong.add("DragonMineZ' own Super Saiyan prices are changed");
        var oh = List.of(13_000, 21_000, 31_000, 52_000, 65_000, 78_000, 104_000);
        var ohOld = new ArrayList<>(oh); ohOld.addAll(List.of(150_000, 250_000));
        var ohNew = new ArrayList<>(oh); ohNew.addAll(List.of(-1, -1));
        var ohEdited = new ArrayList<>(oh); ohEdited.addAll(List.of(150_000, 250_001));
        if (!ohNew.equals(target(saiyanSuper, array(ohOld), oh))
                || target(saiyanSuper, array(ohEdited), oh) != null
                || target(saiyanSuper, array(ohOld), null) != null)
            wrong.add("with Overhaul our old SSJ4 FP/LB prices after Overhaul's seven are not switched, or an edited list is");
        return wrong;
    }

    private static int dmzSize(Shipped shipped) {
        var dmz = dmzList(shipped);
        return dmz == null ? 0 : dmz.size();
    }

    /**
     * Skill entries have no DragonMineZ list, so dmzSize is 0 for them.
     */
    private static List<Integer> dmzList(Shipped shipped) {
        return shipped.file().startsWith("races/")
                ? FormRules.DMZ_PRICES.get(shipped.file().split("/")[1] + "/" + shipped.key()) : null;
    }
}
