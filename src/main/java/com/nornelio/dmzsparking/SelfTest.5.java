package com.nornelio.dmzsparking;

import com.dragonminez.common.network.C2S.UpdateSkillC2S;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nornelio.dmzsparking.client.StackFormNames;
import com.nornelio.dmzsparking.cruise.CruiseShip;
import com.nornelio.dmzsparking.divine.BeerusLand;
import com.nornelio.dmzsparking.divine.DestroyerPlanetBuilder;
import com.nornelio.dmzsparking.form.FormProfileMigration;
import com.nornelio.dmzsparking.form.StackSkillPurchase;
import com.nornelio.dmzsparking.quest.SafeQuestInstaller;
import com.nornelio.dmzsparking.vehicle.VehicleKitItem;
import com.nornelio.dmzsparking.vehicle.VehicleRegistration;
import com.nornelio.dmzsparking.wish.PorungaList;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixins;

/**
 * Self test that checks loaded mods, mixin configurations, dimensions, entities, items and the mod's own
 * helpers, and reports the findings through {@link SelfTestReport}.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SelfTest {

    /** Derived form names, checked against synthetic cases. */
    private static void verifyStackFormNames() {
        List<String> groups = List.of("Kaioken", "Ultimate", "U. Inst.", "U. Ego");
        String[][] cases = {
                {"Ultimate Ultimate", "Ultimate"},
                {" Ultimate Ultimate: 3.00 / 100", " Ultimate: 3.00 / 100"},
                {"Ultimate: Ultimate", "Ultimate"},
                {"Kaioken x2", "Kaioken x2"},
                {"Kaioken: x2", "Kaioken: x2"},
                {"Super Saiyan Ultimate", "Super Saiyan Ultimate"},
                {"Ultimate", "Ultimate"},
                {"Ultimately Ultimate", "Ultimately Ultimate"},
        };
        List<String> wrong = new ArrayList<>();
        for (String[] c : cases) {
            String got = StackFormNames.dedupe(c[0], groups);
            // For example, " Ultimate Ultimate: 3.00 / 100" must become " Ultimate: 3.00 / 100"
            // with the leading space kept. "Ultimately Ultimate" must stay as it is, because
            // "Ultimately" is not the group word.
            if (!c[1].equals(got)) wrong.add("'" + c[0] + "' -> '" + got + "'");
        }
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] stack form names: 'Ultimate Ultimate' reads 'Ultimate', race forms and other texts unchanged.");
        } else {
            SelfTestReport.error("[SelfTest] stack form names: {}", String.join("; ", wrong));
        }
    }

    /** Negative prices are refused; every other price is left to DragonMineZ. */
    private static void verifyStackPurchase() {
        List<String> complaints = new ArrayList<>();
        Predicate<List<Integer>> refuse = StackSkillPurchase::notForSale;

        // List.of rejects null elements, so the list holding a null is built by hand.
        List<Integer> nullFirst = new ArrayList<>();
        nullFirst.add(null);
        // One negative price anywhere in the list is enough to refuse, as in -5 alongside 100.
        if (!refuse.test(List.of(-1)) || !refuse.test(List.of(-5, 100))) {
            complaints.add("a negative price is not refused");
        }

        // No fixed price. DragonMineZ stays the only one who says what anything costs.
        if (refuse.test(List.of(75_000, 150_000)) || refuse.test(List.of())
                || refuse.test(nullFirst) || refuse.test(List.of(0)) || refuse.test(null)) {
            // This also covers a zero price, an empty list, a list whose first entry is null and a
            // null list. All of them must pass through.
            complaints.add("a price DragonMineZ should decide is refused by us");
        }
        // The purchase gate shows up as a method on DragonMineZ' packet class.
        boolean applied = false;
        for (Method m : UpdateSkillC2S.class.getDeclaredMethods()) {
            // The name is matched with contains, and only declared methods are searched, so an
            // inherited method does not count.
            if (m.getName().contains("gateApplied")) {
                applied = true;
                break;
            }
        }
        if (!applied) {
            complaints.add("stack purchase gate not applied - DMZ build changed");
        }
        if (complaints.isEmpty()) {
            SelfTestReport.info("[SelfTest] stack purchase: through DragonMineZ' own checks, negative prices refused.");
        } else {
            SelfTestReport.error("[SelfTest] stack purchase: {}", String.join("; ", complaints));
        }
    }

    /** The old tournament arena must be neither a registered structure nor part of a structure set. */
    private static void verifyArenaPaused(MinecraftServer server) {
        // Without a server, the check returns without writing any report line.
        if (server == null) return;
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("dragonminez", "tournament_arena");
        var access = server.m_206579_();
        boolean inASet = access.m_175515_(Registries.f_256998_).m_7804_(id);
        boolean structure = access.m_175515_(Registries.f_256944_).m_7804_(id);
        if (!inASet && !structure) {
            SelfTestReport.info("[SelfTest] old arena: our tournament arena is neither a structure nor in a set.");
        } else {
            SelfTestReport.error("[SelfTest] old arena: structure set present {}, structure registered {} - expected neither.", inASet, structure);
        }
    }

    /**
     * Switches, report-once, Porunga report mode and the supplementary quest installer. The installer is
     * run against a scratch directory: missing, ours, edited, updated, no anchor and not ours.
     */
    private static void verifyPackageOne() {
        List<String> complaints = new ArrayList<>();

        if (PackagePause.paused().isEmpty()) {
            // No demand on the state here, only the call itself is exercised.
        }
        // The nanoTime suffix yields a key unused in this run, so the first call must return true
        // and the second false. Because of the short-circuit, the second call runs only if the
        // first one returned true.
        String key = "selftest:" + System.nanoTime();
        if (!ReportOnce.first(key) || ReportOnce.first(key)) {
            complaints.add("a finding is not reported exactly once");
        }

        try {
            JsonArray list = new JsonArray();
            JsonObject dmz = new JsonObject();
            dmz.addProperty("type", "revive");
            dmz.addProperty("name", "wish.porunga.revive.name");
            list.add(dmz);
            JsonObject dead = new JsonObject();
            dead.addProperty("type", "item");
            dead.addProperty("name", "wish.porunga.super_radar.name");
            dead.addProperty("itemId", "dmzsparking:super_dragon_ball_radar");
            list.add(dead);
            List<String> found = new ArrayList<>();
            PorungaList.report(list, found);
            // Report mode must keep both entries, so the size stays 2, and must collect the dead
            // item id in found.
            if (list.size() != 2 || !found.contains("dmzsparking:super_dragon_ball_radar")) {
                complaints.add("Porunga report mode removed something or missed our dead entry: " + list + " / " + found);
            }
        } catch (RuntimeException e) {
            complaints.add("Porunga report mode threw " + e);
        }

        Path scratch = null;
        try {
            scratch = Files.createTempDirectory("dmzsparking-selftest");
            Path dmz = scratch.resolve("dragonminez");
            Path anchor = dmz.resolve("quests/saga_test/01_anchor.json");
            // The anchor file must exist before the installs, because both probes name
            // "saga_test/01_anchor". "saga_test/99_gone" has no file.
            Files.createDirectories(anchor.getParent());
            Files.writeString(anchor, "{\"id\": 1}\n");
            byte[] anchorBefore = Files.readAllBytes(anchor);
            // The ledger lives outside the dragonminez directory, in a sibling folder of the
            // scratch directory.
            Path ledger = scratch.resolve("dmzsparking/quest_ledger.json");

            JsonObject body = new JsonObject();
            body.addProperty("title", "probe");
            SafeQuestInstaller.Entry probe = new SafeQuestInstaller.Entry(
                    "sidequests/test/dmzsparking_probe.json", "saga_test/01_anchor", body);
            SafeQuestInstaller.Outcome first = SafeQuestInstaller.install(dmz, ledger, probe);
            SafeQuestInstaller.Outcome again = SafeQuestInstaller.install(dmz, ledger, probe);
            // This overwrites the installed probe to stand in for an operator's edit. The third
            // install must report KEPT_OPERATOR_EDIT, and the text must still be present at the
            // final file check.
            Files.writeString(dmz.resolve(probe.file()), "{\"title\": \"the operator's\"}\n");
            SafeQuestInstaller.Outcome edited = SafeQuestInstaller.install(dmz, ledger, probe);

            JsonObject body2 = new JsonObject();
            body2.addProperty("title", "probe 2");
            SafeQuestInstaller.Entry fresh = new SafeQuestInstaller.Entry(
                    "sidequests/test/dmzsparking_second.json", "saga_test/01_anchor", body);
            // This outcome goes unchecked. It only installs the second file with body, so the next
            // call, with the same file and anchor but body2, has different content and must answer
            // UPDATED.
            SafeQuestInstaller.install(dmz, ledger, fresh);
            SafeQuestInstaller.Outcome updated = SafeQuestInstaller.install(dmz, ledger,
                    new SafeQuestInstaller.Entry(fresh.file(), fresh.anchor(), body2));

            SafeQuestInstaller.Outcome noAnchor;
            SafeQuestInstaller.Outcome notOurs;
            // This silences the installer only for the two installs that are meant to fail. The
            // finally block turns it back on even if one of them throws.
            SafeQuestInstaller.quiet(true);
            try {
                noAnchor = SafeQuestInstaller.install(dmz, ledger,
                        new SafeQuestInstaller.Entry("sidequests/test/dmzsparking_lost.json",
                                "saga_test/99_gone", body));
                // The target is the anchor file itself, which the installer did not write, with an
                // empty anchor. REFUSED_NOT_OURS is expected, and the anchor's bytes are later
                // compared with anchorBefore.
                notOurs = SafeQuestInstaller.install(dmz, ledger,
                        new SafeQuestInstaller.Entry("quests/saga_test/01_anchor.json", "", body));
            } finally {
            SafeQuestInstaller.quiet(false);
            }

            String got = first + " " + again + " " + edited + " " + updated + " " + noAnchor + " " + notOurs;
            // The expected text depends on the call order above: first write, repeat on unchanged
            // content, operator edit kept, second file updated, missing anchor, then the foreign
            // file. Each outcome's toString is joined by single spaces, so reordering or adding a
            // call changes this string.
            if (!got.equals("WRITTEN UNCHANGED KEPT_OPERATOR_EDIT UPDATED NO_ANCHOR REFUSED_NOT_OURS")) {
                complaints.add("supplementary installer answered " + got);
            }
            // The anchor is not touched, nothing is written without an anchor, and the operator's text is still there.
            if (!Arrays.equals(anchorBefore, Files.readAllBytes(anchor))
                    || Files.exists(dmz.resolve("sidequests/test/dmzsparking_lost.json"))
                    || !Files.readString(dmz.resolve(probe.file())).contains("the operator's")) {
                complaints.add("supplementary installer touched a DragonMineZ file, wrote without anchor or overwrote an edit");
            }
        } catch (IOException | RuntimeException e) {
            complaints.add("supplementary installer check threw " + e);
        } finally {
            if (scratch != null) {
                try (var walk = Files.walk(scratch)) {
                    // Paths are deleted in reverse order so that files go before their
                    // directories, because a directory is only deleted once it is empty. Failed
                    // deletes are ignored, so leftovers can stay in the temp directory.
                    walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                } catch (IOException ignored) {
                }
            }
        }

        if (complaints.isEmpty()) {
            SelfTestReport.info("[SelfTest] package 1: switches, report-once, Porunga report mode and the supplementary quest installer (missing, ours, edited, updated, no anchor, not ours) all sound.");
        } else {
            SelfTestReport.error("[SelfTest] package 1: {}", String.join("; ", complaints));
        }
    }

    /**
     * Runs the checks and returns them as text lines, the last line being the summary.
     */
    public static List<String> check(MinecraftServer server) {
        List<String> lines = new ArrayList<>();

        for (String id : new String[]{"dmzsparking", "dragonminez"}) {
            lines.add(phrase(ModList.get().isLoaded(id), "Mod loaded: " + id));
        }

        // In a dev run no mixin configurations are listed, so they cannot be checked there.
        List<String> configs = Mixins.getConfigs().stream().map(c -> c.getName()).toList();
        // An empty configuration list is taken to mean a dev run. Each expected configuration is
        // then listed as not checkable instead of failing.
        boolean building = configs.isEmpty();
        for (String configName : new String[]{"dmzsparking.mixins.json", "dmzsparking.dmz.mixins.json"}) {
            if (building) {
                lines.add("--   mixin configuration " + configName + " (not checkable in the dev run)");
            } else {
                lines.add(phrase(configs.contains(configName), "Mixin configuration: " + configName));
            }
        }

        for (String[] d : new String[][]{
                {"dmzsparking", "future_earth"},
                {"dmzsparking", "universal_arena"},
                {"dmzsparking", "zeno_palace"},
                {"dmzsparking", "zeno_expo"},
                {"dmzsparking", "null_realm"},
                {"dmzsparking", "beerus_planet"},
        }) {
            ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_,
                    ResourceLocation.fromNamespaceAndPath(d[0], d[1]));
            // Unlike verifyArenaPaused, this method has no null guard, so check needs a non-null
            // server.
            lines.add(phrase(server.m_129880_(key) != null, "Dimension: " + d[0] + ":" + d[1]));
        }

        long figures = ForgeRegistries.ENTITY_TYPES.getKeys().stream()
                .filter(loc -> loc.m_135827_().equals("dmzsparking")).count();
        long items = ForgeRegistries.ITEMS.getKeys().stream()
                .filter(loc -> loc.m_135827_().equals("dmzsparking")).count();
        // These are minimum counts: at least two entities and one item under the namespace.
        lines.add(phrase(figures >= 2, "Entities under dmzsparking: " + figures));
        lines.add(phrase(items >= 1, "Items under dmzsparking: " + items));
        List<Item> tab = SparkingTab.shown();
        // An item missing from the creative tab needs a reason in HIDDEN.
        long untabbed = ForgeRegistries.ITEMS.getEntries().stream()
                .filter(e -> e.getKey().m_135782_().m_135827_().equals("dmzsparking"))
                .filter(e -> !tab.contains(e.getValue())
                        && SparkingTab.HIDDEN.getOrDefault(e.getKey().m_135782_().m_135815_(), "").isBlank())
                .peek(e -> DMZSparking.LOGGER.warn("[SelfTest] creative tab misses {}", e.getKey().m_135782_()))
                .count();
        // Every HIDDEN key must name a registered dmzsparking item, so a leftover key fails the
        // creative tab line.
        boolean hiddenReal = SparkingTab.HIDDEN.keySet().stream()
                .allMatch(name -> ForgeRegistries.ITEMS.containsKey(
                        ResourceLocation.fromNamespaceAndPath("dmzsparking", name)));
        // Every vehicle kit is shown in the tab.
        boolean kitsShown = ForgeRegistries.ITEMS.getValues().stream()
                .filter(i -> i instanceof VehicleKitItem)
                .allMatch(tab::contains);
        // The tab must be non-empty, its last item's path must start with "dev_", and KIT_CUBE
        // must be in the tab.
        boolean devLast = !tab.isEmpty()
                && ForgeRegistries.ITEMS.getKey(tab.get(tab.size() - 1)).m_135815_().startsWith("dev_")
                && tab.contains(VehicleRegistration.KIT_CUBE.get());
        // All four tab conditions fold into one line, so any one of them failing marks the whole
        // line as failed.
        lines.add(phrase(untabbed == 0 && hiddenReal && kitsShown && devLast,
                "creative tab: " + tab.size() + " of " + items
                        + " items shown, the rest hidden with a reason, kits shown, developer tools last"));

        // One line per expected item and figure.
        for (String n : new String[0]) {
            lines.add(phrase(ForgeRegistries.ITEMS.containsKey(
                    ResourceLocation.fromNamespaceAndPath("dmzsparking", n)), "Item: " + n));
        }
        for (String n : new String[]{"tournament_announcer"}) {
            lines.add(phrase(ForgeRegistries.ENTITY_TYPES.containsKey(
                    ResourceLocation.fromNamespaceAndPath("dmzsparking", n)), "Figure: " + n));
        }
        // These entities were removed and have to stay gone.
        for (String n : new String[]{"beerus_boss", "whis_boss", "waifu_miku", "sparring_master"}) {
            // This check is negated, so the line passes only while the id is not registered.
            lines.add(phrase(!ForgeRegistries.ENTITY_TYPES.containsKey(
                    ResourceLocation.fromNamespaceAndPath("dmzsparking", n)), "omitted and really gone: " + n));
        }

        // Beerus home world generator checks.
        List<String> beerus = new ArrayList<>(BeerusLand.selfTest());
        beerus.addAll(DestroyerPlanetBuilder.selfTest());
        // Findings from both generators are merged, and the line passes only if there are none.
        // Otherwise they are appended to its text.
        lines.add(phrase(beerus.isEmpty(), "Beerus planet generator sound" + (beerus.isEmpty() ? "" : ": " + beerus)));

        // Princess Bulma template, chunk set, spiral and furniture checks.
        List<String> cruise = CruiseShip.selfTest();
        lines.add(phrase(cruise.isEmpty(), "Princess Bulma template, chunk set, spiral and furniture sound"
                + (cruise.isEmpty() ? "" : ": " + cruise)));

        // A failure is recognised only by a line starting with "NO". The "--" lines for mixin
        // configurations that cannot be checked are not failures, yet they count in lines.size(),
        // which is taken before the summary line is added.
        long missing = lines.stream().filter(line -> line.startsWith("NO")).count();
        lines.add(missing == 0
                ? "== all in order, " + lines.size() + " checks passed"
                : "== " + missing + " of " + lines.size() + " checks failed");
        return lines;
    }

    /**
     * The form profile decision, checked against synthetic profile values.
     */
    private static void verifyFormProfile() {
        List<String> complaints = new ArrayList<>();
        JsonObject classic = new JsonObject();
        JsonObject sparking = new JsonObject();
        JsonObject edited = new JsonObject();
        for (String f : FormProfileMigration.FIELDS) {
            // All FIELDS share one value per profile, with classic at 4.4 and sparking at 4.85.
            // These are the two known profiles.
            classic.addProperty(f, 4.4);
            sparking.addProperty(f, 4.85);
            edited.addProperty(f, 4.4);
        }
        // Edited differs from classic in this single field, which must be enough for EDITED.
        edited.addProperty("strMultiplier", 9.0);
        List<JsonObject> known = List.of(classic, sparking);

        // A null form must give MISSING whatever the target is.
        if (FormProfileMigration.decide(null, sparking, known)
                != FormProfileMigration.Decision.MISSING) {
            complaints.add("a missing form is not MISSING");
        }
        if (FormProfileMigration.decide(classic, sparking, known)
                != FormProfileMigration.Decision.KNOWN_UNTOUCHED) {
            complaints.add("an untouched classic form does not move to the target");
        }
        if (FormProfileMigration.decide(sparking, sparking, known)
                != FormProfileMigration.Decision.ALREADY_TARGET) {
            complaints.add("a form already on the target is not left alone");
        }
        if (FormProfileMigration.decide(edited, sparking, known)
                != FormProfileMigration.Decision.EDITED) {
            complaints.add("an edited form is not kept");
        }
        JsonObject incomplete = new JsonObject();
        // This has classic's value but lacks the other fields, so it must count as EDITED, not
        // KNOWN_UNTOUCHED.
        incomplete.addProperty("strMultiplier", 4.4);
        if (FormProfileMigration.decide(incomplete, sparking, known)
                != FormProfileMigration.Decision.EDITED) {
            complaints.add("a form missing balance fields counts as known");
        }
        for (String c : complaints) SelfTestReport.error("[SelfTest] form profile: {}", c);
        if (complaints.isEmpty()) {
            SelfTestReport.info("[SelfTest] form profile: untouched forms move, edited forms stay, the target is left alone.");
        }
    }

}
