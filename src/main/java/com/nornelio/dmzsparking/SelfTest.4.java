package com.nornelio.dmzsparking;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.TournamentDefinition;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.character.Status;
import com.dragonminez.common.util.TransformationsHelper;
import com.dragonminez.server.world.dimension.OtherworldDimension;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.client.StackFormNames;
import com.nornelio.dmzsparking.form.AfScope;
import com.nornelio.dmzsparking.form.FormInstaller;
import com.nornelio.dmzsparking.form.FormSetup;
import com.nornelio.dmzsparking.form.Ssj4TailRule;
import com.nornelio.dmzsparking.form.StackResolve;
import com.nornelio.dmzsparking.form.preview.FormLookProposals;
import com.nornelio.dmzsparking.technique.EnemyTechniqueRegistry;
import com.nornelio.dmzsparking.tournament.TournamentBracket;
import com.nornelio.dmzsparking.tournament.TournamentFormat;
import com.nornelio.dmzsparking.tournament.TournamentParticipant;
import com.nornelio.dmzsparking.tournament.TournamentState;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Every check here only logs through SelfTestReport or the logger; none of them throws out of its
 * own method or stops loading.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SelfTest {

    // Tournament draw for eight, five and two entrants: pairings, rounds, byes and a
    // result reported twice.
    private static void verifyBracket() {
        List<String> problems = new ArrayList<>();
        TournamentBracket b8 = TournamentBracket.draw(
                List.of(0, 1, 2, 3, 4, 5, 6, 7));
        if (b8.rounds().get(0).size() != 4) {
            problems.add("eight entrants must open with four pairings, not "
                    + b8.rounds().get(0).size());
        }
        // Starts at 1 because the opening round exists straight after the draw and no advance()
        // leads into it.
        int rounds = 1;
        // The loop calls next() twice on each pass, so it relies on next() returning the pending
        // pairing without consuming it; a next() that advanced on each call would skip every other
        // pairing.
        while (b8.next() != null) {
            var p = b8.next();
            // Breaking on a refused result is needed: the pairing would stay pending, next() would
            // keep returning it and the loop would never end.
            if (!b8.report(p, p.left())) {
                problems.add("a pairing refused a result from its own left side");
                break;
            }
            // A round is counted only when the current round has no pending pairing left and
            // advance() reports true. With eight entrants the rounds hold 4, 2 and 1 pairings, so
            // rounds goes 1, 2, 3.
            if (b8.next() == null && b8.advance()) rounds++;
        }
        if (rounds != 3) {
            problems.add("eight entrants must take three rounds, not " + rounds);
        }
        if (b8.champion() != 0) { // the left side always wins, so the first slot is the champion
            problems.add("with the left side always winning the champion must be slot 0, not "
                    + b8.champion());
        }

        TournamentBracket b5 = TournamentBracket.draw(List.of(10, 11, 12, 13, 14));
        if (b5.rounds().get(0).size() != 4) {
            problems.add("five entrants must be padded to four pairings, not "
                    + b5.rounds().get(0).size());
        }
        // Five entrants are padded up to four pairings, that is eight slots, and the draw must
        // place exactly two byes among them.
        long byes = b5.rounds().get(0).stream().filter(TournamentFormat.Pairing::isBye).count();
        if (byes != 2) {
            problems.add("five entrants must give two pairings with a bye, not " + byes);
        }
        for (var p : b5.rounds().get(0)) {
            // A bye pairing must come out of the draw already decided.
            if (p.isBye() && !p.decided()) problems.add("a bye must be decided without a fight");
        }

        TournamentBracket b2 = TournamentBracket.draw(List.of(20, 21));
        var only = b2.next();
        // The first result's return value is ignored; only the refusal of the second one is
        // checked.
        b2.report(only, 20);
        if (b2.report(only, 21)) problems.add("a decided pairing accepted a second result");

        for (String p : problems) {
            SelfTestReport.error("[SelfTest] bracket: {}", p);
        }
        if (problems.isEmpty()) {
            SelfTestReport.info("[SelfTest] tournament draw: eight, five and two all sound.");
        }
    }

    // Restart recovery: a fight that was running must come back as a fight that has to be
    // staged again, and nobody may be lost on the way.
    private static void verifyRestart() {
        List<String> problems = new ArrayList<>();

        var left = TournamentParticipant.of(3, "goku", 0);
        var right = TournamentParticipant.of(6, "vegeta", 1);
        var list = new ListTag();
        list.add(left.save());
        list.add(right.save());
        var tag = new CompoundTag();
        tag.m_128362_("id", UUID.randomUUID());
        tag.m_128359_("kind", "TENKAICHI");
        tag.m_128359_("arena", "minecraft:overworld");
        tag.m_128356_("ring", BlockPos.f_121853_.m_121878_());
        tag.m_128359_("phase", "FIGHTING");
        // The slots 3 and 6 match the two entrants saved below, so the tag names real fighters in
        // the ring before load clears them.
        tag.m_128405_("left", 3);
        tag.m_128405_("right", 6);
        tag.m_128365_("entrants", list);

        // load returns null for a tag it cannot read, and that counts as its own problem.
        var restored = TournamentState.load(tag);
        if (restored == null) {
            problems.add("a sound tournament tag could not be read back");
        } else {
            // A saved FIGHTING phase must load as BETWEEN, with both ring sides cleared but every
            // entrant kept by slot.
            if (restored.phase() != TournamentState.Phase.BETWEEN) {
                problems.add("a fight that was running is carried on instead of staged again: "
                        + "phase came back as " + restored.phase());
            }
            if (restored.left() != null || restored.right() != null) {
                problems.add("the ring still names two fighters after a restart");
            }
            if (restored.bySlot(3) == null || restored.bySlot(6) == null) {
                problems.add("an entrant was lost on the way through disk");
            }
        }

        // A beaten fighter must stay beaten after a restart.
        var beaten = TournamentParticipant.of(1, "cell", 0);
        beaten.downed(true);
        // The downed flag must survive a save() and load() round trip.
        var again = TournamentParticipant.load(beaten.save());
        if (again == null || !again.downed()) {
            problems.add("a beaten fighter comes back from disk unbeaten");
        }

        for (String p : problems) {
            SelfTestReport.error("[SelfTest] tournament restart: {}", p);
        }
        if (problems.isEmpty()) {
            SelfTestReport.info(
                    "[SelfTest] tournament restart: a running fight is staged again, nothing is lost.");
        }
    }

    // Our mixins hook methods of DragonMineZ; a mixin whose target is gone simply does not
    // apply. Each MIXIN_TARGETS entry is { owning class, method-name prefix, description,
    // side ("client" entries are only checked off a dedicated server) }.
    private static void verifyMixinTargets() {
        boolean isClient = !FMLEnvironment.dist.isDedicatedServer();

        int ok = 0, checked = 0;
        for (String[] t : MIXIN_TARGETS) {
            // Client entries are skipped on a dedicated server and not counted in checked, so ok
            // == checked can still hold there.
            if ("client".equals(t[3]) && !isClient) continue;
            checked++;
            try {
                // initialize=false loads the class without running its static initialisers.
                // LinkageError is caught as well because a class can be found but still fail to
                // link.
                Class<?> cls = Class.forName(t[0],
                        false, SelfTest.class.getClassLoader());
                boolean found = false;
                // Only methods declared on the class itself count; an inherited method with a
                // matching prefix does not. Any declared name that starts with the prefix passes.
                for (Method m : cls.getDeclaredMethods()) {
                    if (m.getName().startsWith(t[1])) { found = true; break; }
                }
                if (found) {
                    ok++;
                } else {
                    SelfTestReport.error(
                            "[SelfTest] {} no longer has {} - our mixin does not apply and {} is gone."
                                    + " DragonMineZ has changed.", t[0], t[1], t[2]);
                }
            } catch (ClassNotFoundException | LinkageError e) {
                SelfTestReport.error("[SelfTest] {} does not exist any more - {} is gone.", t[0], t[2]);
            }
        }
        // Failures are logged one by one above; this summary appears only when every checked
        // target was found.
        if (ok == checked) {
            SelfTestReport.info("[SelfTest] mixin targets: all {} present in DragonMineZ{}.",
                    checked, isClient ? "" : " (client screens not checkable on a dedicated server)");
        }

        // Informative, not an error: majin absorption recording is paused while DMZ has no
        // RacialSkillLogic. If it ever comes back, the hook can be reattached.
        try {
            // Finding the class gives a warning and missing it gives only an info, the reverse of
            // the checks above.
            Class.forName("com.dragonminez.server.util.RacialSkillLogic", false,
                    SelfTest.class.getClassLoader());
            DMZSparking.LOGGER.warn("[SelfTest] RacialSkillLogic is back in DragonMineZ - "
                    + "the paused majin form recording could be hooked again.");
        } catch (ClassNotFoundException | LinkageError e) {
            SelfTestReport.info("[SelfTest] majin form recording: paused (DragonMineZ has no"
                    + " RacialSkillLogic); stored absorption data stays untouched.");
        }

        // Enemy techniques must all play one of DragonMineZ' own types, so the list of
        // unresolved ones has to stay empty.
        List<String> unresolved = EnemyTechniqueRegistry.unresolved();
        if (unresolved.isEmpty()) {
            SelfTestReport.info("[SelfTest] enemy techniques: all play DragonMineZ' own"
                    + " types, no own technique numbers in use.");
        } else {
            SelfTestReport.error("[SelfTest] enemy techniques without a DragonMineZ type:"
                    + " {}", unresolved);
        }
    }


    // Is DragonMineZ in the state it was checked against? A difference only gets a
    // warning, never an abort.
    private static void verifyDmzState() {
        List<String> reasons = new ArrayList<>();

        // One try covers all of these checks, so the first failing lookup jumps to the catch and
        // the checks after it in the block are not run; only one reason is recorded per block.
        try {
            DBSagasEntity.KiSkillType[] types = DBSagasEntity.KiSkillType.values();
            // Both the count and the last name are compared, so a type added anywhere, or a
            // reordering at the end, shows up.
            if (types.length != 37
                    || !"GUM_BIND".equals(types[types.length - 1].name())) {
                reasons.add("enemy technique types " + types.length + " ending in "
                        + types[types.length - 1].name() + " instead of 37 ending in GUM_BIND");
            }
            if (TournamentDefinition.HOST_NPCS.size() != 4
                    || !"budokai".equals(
                    TournamentDefinition.HOST_NPCS.get("world_tournament_announcer"))) {
                reasons.add("tournament hosts "
                        + TournamentDefinition.HOST_NPCS.keySet());
            }
            Vec3 arrival = OtherworldDimension.SPIRIT_ARRIVAL;
            // Exact comparison against literal constants: any move of the arrival point, however
            // small, is reported.
            if (arrival.f_82479_ != 0.5 || arrival.f_82480_ != 150.0
                    || arrival.f_82481_ != -44.5) {
                reasons.add("Other World arrival " + arrival);
            }
            DBSagasEntity.class.getMethod("setZanzoken", int.class, int.class);
        } catch (ReflectiveOperationException | LinkageError e) {
            reasons.add(e.toString());
        }

        // Same single-try rule: a missing KiShareC2S hides whether SYNCED and QuestDataMigrations
        // exist.
        try {
            Class.forName("com.dragonminez.common.network.C2S.KiShareC2S", false,
                    SelfTest.class.getClassLoader());
            ConfigManager.class.getDeclaredField("SYNCED");
            Class.forName("com.dragonminez.common.quest.QuestDataMigrations", false,
                    SelfTest.class.getClassLoader());
        } catch (ReflectiveOperationException | LinkageError e) {
            reasons.add(e.toString());
        }

        // The absence of resolveQuestController is part of the checked state.
        for (Method m : PartyManager.class.getDeclaredMethods()) {
            if (m.getName().equals("resolveQuestController")) {
                reasons.add("PartyManager.resolveQuestController is there (a build before 1b139bfc)");
                break;
            }
        }
        // Classes and fields the checked release carries; their absence makes the build unchecked.
        for (String cls : new String[] {
                "com.dragonminez.common.init.entities.vehicle.VehicleEntity",
                "com.dragonminez.common.init.entities.vehicle.VehicleProperties",
                "com.dragonminez.common.network.NetworkFingerprint",
        }) {
            try {
                Class.forName(cls, false, SelfTest.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                // Only the simple class name goes into the reason.
                reasons.add("no " + cls.substring(cls.lastIndexOf('.') + 1));
            }
        }
        try {
            Status.class.getDeclaredField("sleepRecovering");
        } catch (ReflectiveOperationException | LinkageError e) {
            reasons.add("no Status.sleepRecovering");
        }

        // The network fingerprint of the checked 2.2 release; the 2.2.1 release is
        // recognised on its own.
        String protocol = "2.2+1-c170e700c6eb";
        try {
            // invoke(null) calls a static method. RuntimeException is caught too, because the call
            // itself may throw.
            Object value = NetworkHandler.class.getMethod("protocolVersion").invoke(null);
            // This early return drops every reason collected above and skips the EvilCloneEntity
            // check, so on this fingerprint none of the marks for the other release are reported.
            if ("2.2.1+1-81756bdd9c7d".equals(value)) {
                SelfTestReport.info("[SelfTest] DragonMineZ state: the checked 2.2.1 release (039ce269).");
                return;
            }
            if (!protocol.equals(value)) {
                reasons.add("network fingerprint " + value + " instead of " + protocol);
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            reasons.add("no network fingerprint (" + e + ")");
        }
        try {
            Class.forName("com.dragonminez.common.init.entities.sagas.EvilCloneEntity", false,
                    SelfTest.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            reasons.add("no EvilCloneEntity (a build before the 2.2 release)");
        }

        if (reasons.isEmpty()) {
            SelfTestReport.info("[SelfTest] DragonMineZ state: the marks match the checked 2.2 release (b69d922f).");
        } else {
            // A differing build only gets a warning; nothing is aborted or returned.
            DMZSparking.LOGGER.warn("[SelfTest] DragonMineZ state: unchecked build - "
                    + "differs from the 2.2 release b69d922f in: {}", String.join("; ", reasons));
        }
    }

    // On DragonMineZ 2.2.1 a difference to the 2.2 cases is only a warning and no failure is
    // returned; otherwise every difference is reported as an error and returned.
    private static List<String> liveCases(String batch, List<String> failures) {
        Object protocol;
        try {
            protocol = NetworkHandler.class.getMethod("protocolVersion").invoke(null);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            protocol = null;
        }
        // A null protocol, from a failed lookup, falls through to the error branch, so differences
        // then count as failures.
        if ("2.2.1+1-81756bdd9c7d".equals(protocol)) {
            if (!failures.isEmpty()) {
                DMZSparking.LOGGER.warn("[SelfTest] {}: DragonMineZ 2.2.1 renewed its own lists "
                        + "({} differences to the 2.2 cases) - our installer leaves every list as it is there.",
                        batch, failures.size());
            }
            // On this fingerprint the caller always gets an empty list, even when failures were
            // passed in; they are only counted in the warning.
            return List.of();
        }
        failures.forEach(f -> SelfTestReport.error("[SelfTest] {}: {}", batch, f));
        return failures;
    }

    // Checks the SSJ4 tail rule, that its hooks are woven into TransformationsHelper and
    // that DragonMineZ' own tail question is unchanged.
    private static void verifySsj4Tail() {
        // Copied into a new ArrayList so the checks below can add to it whatever list check()
        // returns.
        List<String> failures = new ArrayList<>(Ssj4TailRule.check());

        try {
            Class<?> t = TransformationsHelper.class;
            boolean refusalWoven = false;
            // contains rather than equals, because Mixin merges a handler into the target class
            // under a decorated name that only includes the handler's own name.
            for (Method m : t.getDeclaredMethods()) {
                if (m.getName().contains("ourSsj4NeedsTail")) { refusalWoven = true; break; }
            }
            if (!refusalWoven) {
                failures.add("the redirect in getNextFormCandidate is not woven - FP and LB start without a tail again");
            }
            boolean lbRefusalWoven = false;
            for (Method m : t.getDeclaredMethods()) {
                if (m.getName().contains("refuseTaillessSelection")) { lbRefusalWoven = true; break; }
            }
            if (!lbRefusalWoven) {
                failures.add("the selection refusal is not woven - FP or LB selected without a tail falls back to SSJ4");
            }
            Method isTailOnly = t.getDeclaredMethod(
                    "isTailOnlyOozaruForm", String.class);
            // The method may be non-public; getDeclaredMethod finds it, but invoking it needs
            // access.
            isTailOnly.setAccessible(true);
            for (String form : new String[]{"oozaru", "goldenoozaru"}) {
                if (!(boolean) isTailOnly.invoke(null, form)) {
                    failures.add("DragonMineZ no longer calls " + form + " tail-bound - DMZ changed");
                }
            }
            // base is included to show that the tail question does not simply say yes to every
            // form.
            for (String form : new String[]{"supersaiyan4", "supersaiyan4fp", "supersaiyan4lb", "base"}) {
                if ((boolean) isTailOnly.invoke(null, form)) {
                    failures.add("DragonMineZ' own tail question now binds " + form
                            + " - unlock list and multipliers would change");
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            failures.add("DragonMineZ' tail question not reachable: " + e);
        }

        if (failures.isEmpty()) {
            SelfTestReport.info("[SelfTest] SSJ4 tail rule: FP and LB need the tail to start, SSJ4 does not, Oozaru and Golden Oozaru and DragonMineZ' own tail question unchanged.");
        } else {
            SelfTestReport.error("[SelfTest] SSJ4 tail rule: {}", String.join("; ", failures));
        }
    }

    // AF scope: SSJ5 stays playable, SSJ6-10 are parked; checks that the refusal is woven.
    private static void verifyAfScope() {
        List<String> failures = new ArrayList<>(AfScope.check());
        boolean woven = false;
        // Same contains test: a merged Mixin handler keeps its own name only as part of a
        // decorated one.
        for (Method m : TransformationsHelper.class.getDeclaredMethods()) {
            if (m.getName().contains("parkedAfForms")) { woven = true; break; }
        }
        if (!woven) {
            failures.add("the refusal in getNextFormCandidate is not woven - SSJ6-10 would start again");
        }
        if (failures.isEmpty()) {
            SelfTestReport.info("[SelfTest] AF scope: SSJ5 playable and shipped (after Limit Breaker M100, white hair code), SSJ6-10 parked (refused at start, reverted at login, records kept).");
        } else {
            SelfTestReport.error("[SelfTest] AF scope: {}", String.join("; ", failures));
        }
    }

    // Form balance 5.1-5.3: borrowed time in the Other World, the Buu-saga gate on the first
    // steps, Ultimate kept off the top forms and UI/UE, and the login drop of a stack form.
    private static void verifyFormBalance() {
        List<String> failures = new ArrayList<>(FormSetup.writePathCheck());
        failures.addAll(FormInstaller.onceCheck());
        // Any unreadable input yields null: a missing resource, a parse error, or a missing
        // "forms" object or form key. Every check below treats null as a failure.
        BiFunction<String, String, JsonObject> read = (file, key) -> {
            try (InputStream in = SelfTest.class.getResourceAsStream("/dmzsparking/" + file)) {
                if (in == null) return null;
                return JsonParser
                        .parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonObject("forms").getAsJsonObject(key);
            } catch (Exception e) { return null; }
        };

        // Drains are parsed from these strings with Double.parseDouble.
        String[][] want = {
                // file, form, drain, mastered drain
                {"dmzconfig/races/saiyan/forms/godforms.json", "supersaiyangod", "2.0", "1.25"},
                {"dmzconfig/races/saiyan/forms/godforms.json", "supersaiyanblueevolved", "3.0", "1.5"},
                {"dmzconfig/races/saiyan/forms/evildivineforms.json", "supersaiyanrose", "3.0", "1.5"},
                {"dmzconfig/races/namekian/forms/divineforms.json", "potentialunleashed", "3.0", "1.5"},
                {"dmzconfig/races/bioandroid/forms/biogodforms.json", "perfectgod", "3.0", "1.5"},
                {"dmzconfig/races/bioandroid/forms/cellmax.json", "corruptedgiant", "3.0", "2.5"},
                {"dmzconfig/races/saiyan/forms/beastforms.json", "beast", "3.0", "2.5"},
                {"formadds/saiyan/legendaryforms.json", "ssjlegendary4", "3.0", "2.5"},
                {"formadds/saiyan/oozaru.json", "supersaiyan4lb", "3.0", "1.5"},
        };
        for (String[] c : want) {
            JsonObject f = read.apply(c[0], c[1]);
            // Exact double comparison holds because both sides come from the same decimal text,
            // e.g. 1.25 from the file and from "1.25".
            if (f == null || !f.has("otherworldTimeDrain")
                    || f.get("otherworldTimeDrain").getAsDouble() != Double.parseDouble(c[2])
                    || f.get("otherworldTimeDrainMastered").getAsDouble() != Double.parseDouble(c[3])) {
                failures.add(c[1] + " does not cost " + c[2] + "/" + c[3] + " of borrowed time");
            }
        }
        // Stack forms carry no borrowed-time surcharge.
        JsonObject ui = read.apply("dmzconfig/forms/ultrainstinct.json", "sign");
        if (ui == null || ui.has("otherworldTimeDrain")) {
            failures.add("a stack form carries a borrowed-time surcharge - DragonMineZ' stack forms have none");
        }

        // The first steps are gated behind the end of the Buu saga; later steps carry no gate
        // of their own.
        String[][] gated = {
                {"dmzconfig/races/saiyan/forms/godforms.json", "supersaiyangod"},
                {"dmzconfig/races/saiyan/forms/evildivineforms.json", "supersaiyanrose"},
                {"dmzconfig/races/saiyan/forms/beastforms.json", "beast"},
                {"dmzconfig/forms/ultrainstinct.json", "sign"},
                {"dmzconfig/forms/ultraego.json", "sign"},
                {"dmzconfig/forms/frostgodforms.json", "golden"},
                {"dmzconfig/forms/piccolobiodata.json", "orangebioandroid"},
                {"dmzconfig/forms/friezabiodata.json", "goldenbioandroid"},
        };
        for (String[] g : gated) {
            JsonObject f = read.apply(g[0], g[1]);
            if (f == null || !f.has("sagaRequisite") || !"buu_saga:35".equals(f.get("sagaRequisite").getAsString())) {
                failures.add(g[1] + " is not behind the end of the Buu saga");
            }
        }
        JsonObject blue = read.apply("dmzconfig/races/saiyan/forms/godforms.json", "supersaiyanblue");
        // blue is read once and reused below, where it must not list ultimate.ultimate while the
        // top form must.
        if (blue == null || blue.has("sagaRequisite")) {
            failures.add("a later step carries a saga gate of its own - only the first step is gated");
        }

        // Ultimate is kept off the top form, not off the step below, and off both steps of UI/UE.
        JsonObject top = read.apply("dmzconfig/races/saiyan/forms/godforms.json", "supersaiyanblueevolved");
        // The check passes only when both forms were read; a null for either counts as a failure.
        if (top == null || !top.getAsJsonArray("incompatibleWith").toString().contains("ultimate.ultimate")
                || blue == null || blue.getAsJsonArray("incompatibleWith").toString().contains("ultimate.ultimate")) {
            failures.add("Ultimate is not kept off the top form only");
        }
        for (String file : new String[]{"dmzconfig/forms/ultrainstinct.json", "dmzconfig/forms/ultraego.json"}) {
            for (String step : new String[]{"sign", "mastered"}) {
                JsonObject f = read.apply(file, step);
                if (f == null || !f.getAsJsonArray("incompatibleWith").toString().contains("ultimate.ultimate")) {
                    failures.add(file + " " + step + " does not keep Ultimate off as DragonMineZ' own UI/UE do");
                }
            }
        }

        // A login drops only a stack form that may not be kept.
        Predicate<boolean[]> drop = c -> StackResolve.mustDrop(
                c[0], c[1], c[2], c[3]);
        if (!drop.test(new boolean[]{true, true, false, false})
                || drop.test(new boolean[]{true, true, true, false})
                || drop.test(new boolean[]{true, true, false, true})
                || drop.test(new boolean[]{false, true, false, false})
                || drop.test(new boolean[]{true, false, false, false})) {
            failures.add("the login drops a stack form it may keep, or keeps one it may not");
        }

        if (failures.isEmpty()) {
            // The counts in this text are fixed and do not come from the checks; the 8 matches the
            // rows in gated, so both must change together.
            SelfTestReport.info("[SelfTest] form balance 5.1-5.3: borrowed time on DragonMineZ' scale, Buu gate on the 8 first steps, Ultimate off the 4 top forms and UI/UE (only on a proven own entry, once), a login drops only an incompatible stack.");
        } else {
            SelfTestReport.error("[SelfTest] form balance 5.1-5.3: {}", String.join("; ", failures));
        }
    }

    // Form-look preview, and the styled name cut that must keep each part intact.
    private static void verifyFormPreview() {
        List<String> failures = FormLookProposals.check();
        // The three pieces must join back into " Ultimate: 3 / 100", and the name piece must be
        // exactly "Ultimate", not the doubled input text.
        String head = StackFormNames.cut(" ", 0, 1, 10);
        String name = StackFormNames.cut("Ultimate Ultimate", 1, 1, 10);
        String tail = StackFormNames.cut(": 3 / 100", 18, 1, 10);
        if (!(head + name + tail).equals(" Ultimate: 3 / 100") || !name.equals("Ultimate")) {
            failures.add("the styled name cut gives '" + head + name + tail + "'");
        }
        if (failures.isEmpty()) {
            SelfTestReport.info("[SelfTest] form preview: 30 proposed looks read, only look fields, laid over and taken off cleanly; the 4 patterns' 6 cuts 3D only (outline only UI Mastered A/B), colours from their own palette; comparison hold, outline composition, light-point shares and formshot restore (6 ways out) sound; the name cut keeps each part's style.");
        } else {
            SelfTestReport.error("[SelfTest] form preview: {}", String.join("; ", failures));
        }
    }
}
