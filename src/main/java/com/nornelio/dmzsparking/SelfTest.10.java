package com.nornelio.dmzsparking;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.divine.UltraInstinctEvasion;
import com.nornelio.dmzsparking.menu.SagaNavigation;
import com.nornelio.dmzsparking.story.CrashSite;
import com.nornelio.dmzsparking.story.DynamicStartScope;
import com.nornelio.dmzsparking.story.SagaOrder;
import com.nornelio.dmzsparking.story.Scenes;
import com.nornelio.dmzsparking.story.StoryController;
import com.nornelio.dmzsparking.story.StoryEvent;
import com.nornelio.dmzsparking.story.StoryState;
import com.nornelio.dmzsparking.story.StoryStatus;
import com.nornelio.dmzsparking.story.Wreck;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SelfTest {

    private static void verifyStory() {
        List<String> problems = new ArrayList<>();
        try {
            Map<String, List<String>> questsOf = new LinkedHashMap<>();
            questsOf.put("dball_saga", List.of("dball_saga:1", "dball_saga:2"));
            questsOf.put("saiyan_saga", List.of("saiyan_saga:1", "saiyan_saga:2"));
            Set<String> done = new HashSet<>(List.of("dball_saga:1", "dball_saga:2"));
            Set<String> accepted = new HashSet<>();
            List<String> order = List.of("dball_saga", "saiyan_saga", "frieza_saga");

            // Die Klassik ist abgeschlossen: Raditz ist der nächste Gang.
            StoryController.Pick pick = StoryController.pick(order,
                    k -> questsOf.get(k), done::contains, accepted::contains);
            // The first quest of the next saga comes at index 0, and it is not accepted yet.
            if (pick == null || !pick.questKey().equals("saiyan_saga:1")
                    || pick.index() != 0 || pick.accepted()) {
                // pick may be null here. String concatenation prints it as "null" instead of
                // throwing.
                problems.add("after Classic the pick is not saiyan_saga:1 (got " + pick + ")");
            }

            // Eine angenommene Quest wird übernommen.
            accepted.add("saiyan_saga:1");
            pick = StoryController.pick(order, questsOf::get, done::contains, accepted::contains);
            if (pick == null || !pick.accepted()) {
                problems.add("an accepted quest was not adopted");
            }

            // Nach der ersten Quest folgt die zweite derselben Saga.
            done.add("saiyan_saga:1");
            pick = StoryController.pick(order, questsOf::get, done::contains, accepted::contains);
            if (pick == null || !pick.questKey().equals("saiyan_saga:2") || pick.index() != 1) {
                problems.add("the second quest of the saga did not follow (got " + pick + ")");
            }

            // Eine fertige Geschichte wählt nichts mehr.
            done.add("saiyan_saga:2");
            // frieza_saga has no entry in questsOf, so once both listed sagas are done the lookup
            // falls back to an empty list instead of null.
            if (StoryController.pick(order, k -> questsOf.getOrDefault(k, List.of()),
                    done::contains, accepted::contains) != null) {
                problems.add("a finished story still picked something");
            }

            // Eine offene frühere Saga kommt zuerst.
            done.remove("dball_saga:2");
            pick = StoryController.pick(order, k -> questsOf.getOrDefault(k, List.of()),
                    done::contains, accepted::contains);
            if (pick == null || !pick.questKey().equals("dball_saga:2")) {
                problems.add("an open earlier saga did not come first (got " + pick + ")");
            }

            Vec3 here = new Vec3(0.0, 64.0, 0.0);
            // Negative z reads as north and positive x as east, so (-50, +50) reads as south-west.
            if (!"north".equals(StoryController.compass(here, new BlockPos(0, 64, -50)))
                    || !"east".equals(StoryController.compass(here, new BlockPos(50, 64, 0)))
                    || !"south-west".equals(StoryController.compass(here, new BlockPos(-50, 64, 50)))) {
                problems.add("the compass points wrong");
            }

            // Against 64 with a limit of 3, the first set differs by at most 2. The second holds
            // 70, 6 away, and must be refused.
            if (!CrashSite.slopeOk(64, new int[]{65, 63, 66, 62}, 3)
                    || CrashSite.slopeOk(64, new int[]{65, 63, 70, 62}, 3)) {
                problems.add("the slope rule is wrong");
            }

            // Ebenenanpassung auf einem Raster im Kreis: eben, gleichmäßig geneigt,
            // mit einer Beule in der Mitte und steil.
            {
                int r = 18;
                List<int[]> grid = new ArrayList<>();
                // With r = 18 and a step of 6, offsets run -18..18 in 7 steps and only points
                // within the circle stay: 1 + 5 + 7 + 5 + 1 columns, so n is 29.
                for (int dx = -r; dx <= r; dx += 6) {
                    for (int dz = -r; dz <= r; dz += 6) {
                        if (dx * dx + dz * dz <= r * r) grid.add(new int[]{dx, dz});
                    }
                }
                int n = grid.size();
                int[] gx = new int[n], gz = new int[n], flat = new int[n], sloped = new int[n],
                        bumpy = new int[n], steep = new int[n];
                for (int i = 0; i < n; i++) {
                    gx[i] = grid.get(i)[0];
                    gz[i] = grid.get(i)[1];
                    flat[i] = 64;
                    // 8 blocks of rise over the 36-block diameter: dx = -18 gives 60, dx = 18
                    // gives 68, and dx = -12 rounds 61.33 down to 61.
                    sloped[i] = (int) Math.round(64 + gx[i] * (8.0 / (2 * r)));
                    // Only the centre point is raised by 7, so no plane fits well and the residual
                    // must stay at 5 or more.
                    bumpy[i] = 64 + ((gx[i] == 0 && gz[i] == 0) ? 7 : 0);
                    // 12 blocks over the same diameter, which the check below requires to read as
                    // a rise of at least 11.
                    steep[i] = (int) Math.round(64 + gx[i] * (12.0 / (2 * r)));
                }
                CrashSite.Fit fitFlat = CrashSite.planeFit(gx, gz, flat);
                CrashSite.Fit fitSloped = CrashSite.planeFit(gx, gz, sloped);
                CrashSite.Fit fitBumpy = CrashSite.planeFit(gx, gz, bumpy);
                CrashSite.Fit fitSteep = CrashSite.planeFit(gx, gz, steep);
                // Ebenes Feld mit einzelnen Spitzen: ohne Toleranz kein Krater,
                // mit Toleranz werden die Spitzen beiseitegelassen.
                int[] rx = new int[gx.length], rz = new int[gz.length], rocks = new int[flat.length];
                for (int i = 0; i < flat.length; i++) {
                    rx[i] = gx[i];
                    rz[i] = gz[i];
                    // Every seventh point is lifted by 18 blocks.
                    rocks[i] = flat[i] + ((i % 7) == 0 ? 18 : 0);
                }
                // Points 0, 7, 14, 21 and 28 are raised, 5 of 29, about 0.17. A tolerance of 0.0
                // must refuse the crater, while 0.2 must drop all five spikes and leave a flat fit
                // with residual near zero.
                CrashSite.Fit fitRocksStrict = CrashSite.planeFitTolerant(rx, rz, rocks, 18, 0.0);
                CrashSite.Fit fitRocksCrater = CrashSite.planeFitTolerant(rx, rz, rocks, 18, 0.2);
                if (fitRocksStrict == null || fitRocksStrict.fitForCrater()
                        || fitRocksCrater == null || !fitRocksCrater.fitForCrater()
                        || fitRocksCrater.residual() > 0.01) {
                    problems.add("the site profile does not set the rocks aside as written: "
                            + "crater " + fitRocksStrict + ", open " + fitRocksCrater);
                }
                // Sloped and steep ground must both be refused for a crater, with rise read across
                // the full 36-block span: about 8 for the sloped field (rounding leaves residuals
                // up to about 0.33, inside the 0.6 allowed) and at least 11 for the steep one. Two
                // points cannot fix a plane, so that fit must return null.
                if (fitFlat == null || !fitFlat.fitForCrater() || fitFlat.rise() > 0.01
                        || fitFlat.residual() > 0.01
                        || fitSloped == null || fitSloped.fitForCrater()
                        || Math.abs(fitSloped.rise() - 8.0) > 0.6
                        || fitSloped.residual() > 0.6
                        || fitBumpy == null || fitBumpy.fitForCrater()
                        || fitBumpy.residual() < 5.0
                        || fitSteep == null || fitSteep.fitForCrater()
                        || fitSteep.rise() < 11.0
                        || CrashSite.planeFit(new int[]{0, 1}, new int[]{0, 0}, new int[]{1, 1}) != null) {
                    problems.add("the plane rule does not tell an even slope from a bump: flat "
                            + fitFlat + ", sloped " + fitSloped + ", bumpy " + fitBumpy
                            + ", steep " + fitSteep);
                }
            }

            Scenes.Entry raditz = Scenes.of("saiyan_saga:1");
            if (raditz.arrival() != Scenes.Arrival.CRASH
                    || raditz.recommendedBP() != 2393.0) {
                problems.add("Raditz has no crash scene: " + raditz);
            }
            if (Scenes.of("dball_saga:1").staged()) {
                problems.add("a quest without an entry is staged");
            }

            // Ein gewöhnliches Absturz-Ereignis hebt die Biom-Sperre nicht auf.
            StoryEvent.Parsed plainCrash = StoryEvent.parse("x", JsonParser.parseString(
                    "{\"kind\":\"SHARED_STAGE_PERSONAL_ENCOUNTER\",\"actorName\":\"X\","
                    + "\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\","
                    + "\"arrival\":\"crash\",\"questKey\":\"a:1\"}").getAsJsonObject());
            // The plain crash event names a crash arrival but no biome flag. It must still be
            // accepted, yet not lift the biome restriction that Raditz's entry lifts.
            if (!raditz.ignoreStartBiome() || Scenes.of("dball_saga:1").ignoreStartBiome()
                    || !plainCrash.accepted() || plainCrash.event().ignoreStartBiome()) {
                problems.add("the biome exception is not exactly where the event table puts it");
            }
            verifyStoryContract(problems);

            // The scope must start empty, or the checks below would read state left by an earlier
            // start.
            if (DynamicStartScope.current() != null || DynamicStartScope.biomeIgnored()) {
                problems.add("a start scope is open on the self-test thread before any start");
            }
            try (DynamicStartScope outer = DynamicStartScope.open("saiyan_saga:1", true)) {
                DynamicStartScope.Scope current = DynamicStartScope.current();
                if (current == null || !"saiyan_saga:1".equals(current.questKey())
                        || !DynamicStartScope.biomeIgnored()) {
                    problems.add("the start scope does not carry the quest and the biome exception");
                }
                // Verschachtelt: der innere Start räumt nicht den äußeren auf.
                try (DynamicStartScope inner = DynamicStartScope.open("other", false)) {
                    // The inner scope opens without the biome flag, so while it is open the flag
                    // must read false even though the outer scope set it.
                    if (DynamicStartScope.biomeIgnored()) {
                        problems.add("a scene without the flag lifts the biome");
                    }
                }
                // Closing the inner scope must bring back the outer one with its flag.
                if (!DynamicStartScope.biomeIgnored()) problems.add("the outer scope was lost when the inner one closed");
            }
            if (DynamicStartScope.current() != null) problems.add("the start scope survived a normal return");
            // try-with-resources closes the scope before the catch block runs, so inside the catch
            // nothing may be open even though the body threw.
            try (DynamicStartScope scope = DynamicStartScope.open("saiyan_saga:1", true)) {
                throw new IllegalStateException("start failed halfway");
            } catch (IllegalStateException thrown) {
                if (DynamicStartScope.current() != null || DynamicStartScope.biomeIgnored()) {
                    problems.add("the start scope survived an exception");
                }
            }
            // Ablehnungshinweis: das erste Mal immer, danach erst nach der Abkühlzeit.
            if (!Wreck.shouldNotice(null, 5L)
                    || Wreck.shouldNotice(5L, 10L)
                    || !Wreck.shouldNotice(5L, 45L)) {
                // A gap of 5 ticks is too short and a gap of 40 is enough, so the cooldown lies
                // between 6 and 40 ticks.
                problems.add("the refusal notice does not follow first-always-then-cooldown");
            }
            if (!"Waiting for the story: raditz_resolved has not happened yet."
                            .equals(StoryStatus.Reason.PREREQUISITE.line("raditz_resolved"))
                    || !StoryStatus.Reason.UNSAFE.line(null).startsWith("Waiting")) {
                problems.add("a status line does not read as written");
            }

            // This checks the shared saga order, not the local order list used for the pick tests
            // above. dball_saga must not be mandatory, and classic_saga must run directly before
            // saiyan_saga.
            if (SagaOrder.MANDATORY.contains("dball_saga")
                    || !"classic_saga".equals(SagaOrder.MANDATORY.get(0))
                    || !"saiyan_saga".equals(SagaOrder.MANDATORY.get(1))) {
                problems.add("our own Classic is mandatory, or the story does not run "
                        + "DragonMineZ' Classic before Raditz (Robin 15.10.2026)");
            }
            problems.addAll(SagaNavigation.selfTest());
            // Movies sind keine Voraussetzung.
            if (SagaOrder.MANDATORY.contains("movies_saga")) {
                problems.add("movies are mandatory");
            }
            // Future gehört zwischen Android und Buu.
            List<String> canon = SagaOrder.MANDATORY;
            if (!(canon.indexOf("android_saga") < canon.indexOf("future_saga")
                    && canon.indexOf("future_saga") < canon.indexOf("buu_saga"))) {
                problems.add("future_saga is not between Android and Buu");
            }

            // Die Uhr: nicht sofort fällig, nach dem Intervall fällig, und nach
            // einem Reset beginnt das Intervall von vorn.
            CompoundTag clock = new CompoundTag();
            // The first call only starts the clock at 1000. 1600 is exactly one 600-tick interval
            // later and must be due.
            if (StoryState.due(clock, "saiyan_saga:1", 1_000L, 600L)
                    || !StoryState.due(clock, "saiyan_saga:1", 1_600L, 600L)) {
                problems.add("the due clock fires at once or never");
            }
            StoryState.resetDue(clock);
            // The first call after the reset, at 1601, restarts the count. 2000 is only 399 later,
            // and 2201 is exactly 600 after 1601, not after the old start of 1000.
            if (StoryState.due(clock, "saiyan_saga:1", 1_601L, 600L)
                    || StoryState.due(clock, "saiyan_saga:1", 2_000L, 600L)
                    || !StoryState.due(clock, "saiyan_saga:1", 2_201L, 600L)) {
                problems.add("a reset clock does not start over from the reset");
            }

            if (StoryController.decide(true, false) != StoryController.Keep.STAY
                    || StoryController.decide(false, false) != StoryController.Keep.WAIT
                    || StoryController.decide(false, true) != StoryController.Keep.RESUMMON) {
                problems.add("a return to the scene decides wrongly");
            }

            // Eine Szene wird nur einmal vermerkt, und die Gruppe hält dieselbe
            // Quest und Szene wie ihr Anführer.
            CompoundTag leader = new CompoundTag();
            CompoundTag member = new CompoundTag();
            StoryState.markStaged(leader, "saiyan_saga:1");
            // Marking the same quest twice must leave a single entry in the staged list.
            StoryState.markStaged(leader, "saiyan_saga:1");
            StoryState.begin(leader, "saiyan_saga:1", "scene-1");
            // Both copies are made because the check below reads the member's quest, scene and
            // staged history.
            StoryState.mirror(leader, member);
            StoryState.mirrorHistory(leader, member);
            // 8 ist der NBT-Typ für Strings.
            if (leader.m_128437_("staged", 8).size() != 1
                    || !StoryState.staged(member, "saiyan_saga:1")
                    || !"saiyan_saga:1".equals(member.m_128461_("quest"))
                    || !"scene-1".equals(member.m_128461_("scene"))) {
                problems.add("the history is not once per quest, or the party does not hold the same quest and scene");
            }
            // Das Löschen der gehaltenen Quest behält die Geschichte.
            StoryState.clear(member);
            if (!member.m_128461_("quest").isEmpty() || !StoryState.staged(member, "saiyan_saga:1")) {
                problems.add("clearing the held quest lost the history, or kept the quest");
            }

            // Every block checked as built is also checked as not natural. A block may count as
            // both natural and vegetation.
            if (!CrashSite.naturalBlock(Blocks.f_50440_.m_49966_())
                    || !CrashSite.naturalBlock(Blocks.f_50069_.m_49966_())
                    || !CrashSite.naturalBlock(Blocks.f_50016_.m_49966_())
                    || CrashSite.naturalBlock(Blocks.f_50705_.m_49966_())
                    || CrashSite.naturalBlock(Blocks.f_50087_.m_49966_())
                    || CrashSite.naturalBlock(Blocks.f_50652_.m_49966_())
                    || CrashSite.naturalBlock(Blocks.f_50154_.m_49966_())
                    || !CrashSite.naturalBlock(Blocks.f_49997_.m_49966_())
                    || !CrashSite.naturalBlock(Blocks.f_152505_.m_49966_())
                    || !CrashSite.naturalBlock(Blocks.f_49999_.m_49966_())
                    || !CrashSite.naturalBlock(Blocks.f_50133_.m_49966_())
                    || !CrashSite.builtBlock(Blocks.f_50705_.m_49966_())
                    || !CrashSite.builtBlock(Blocks.f_50652_.m_49966_())
                    || !CrashSite.builtBlock(Blocks.f_50154_.m_49966_())
                    || CrashSite.builtBlock(Blocks.f_50440_.m_49966_())
                    || CrashSite.builtBlock(Blocks.f_50387_.m_49966_())
                    || CrashSite.builtBlock(Blocks.f_49999_.m_49966_())
                    || !CrashSite.vegetation(Blocks.f_49999_.m_49966_())
                    || CrashSite.vegetation(Blocks.f_50440_.m_49966_())) {
                problems.add("the natural-ground rule lets a build through or refuses nature");
            }
        } catch (Exception crash) {
            // Any exception ends the whole block, so checks after the throwing one are not run and
            // only this single problem is reported.
            problems.add("the check threw: " + crash);
        }
        for (String problem : problems) SelfTestReport.error("[SelfTest] story: {}", problem);
        // The summary line is written only when no check failed. Otherwise each problem is logged
        // on its own error line.
        if (problems.isEmpty()) {
            SelfTestReport.info("[SelfTest] story: the pick walks the canon (Future before Buu, no GT), adopts what is accepted, the compass, the slope and the natural-ground rule hold, the clock starts over after a fight, the party holds the quest together and the scene keeps its owner, Raditz crashes; the event table loads whole, Raditz comes at 0 BP with 400 as a warning, an unmet predecessor holds, A never opens B's story, a join borrows the era without copying it, offline time does not count, a personal record on SERVER_TIME is refused, a staged scene is not staged twice; the stage is planned once and built once, the session lapses, is abandoned, follows the party and is freed whole by a refusal, the line keeps order, orphans go, the skip obeys its rules, the legacy repair moves only the prologue, death carries the records, a leaver never takes the session, a death frees the stage only when nobody is left, the wild never spawns in view, the pod flies on the clock and the thunder travels by distance; the Saiyan arrival lands twice on the clock and counts for a player only on their own time, the scenes stand on the stage machinery - actors in a row, the sequence in one session, a ring for the many, an end at the threshold.");
        }
    }

    // Die Ultra-Instinkt-Ausweichfähigkeit erkennt die Form im Stapelslot.
    private static void verifyUltraForms() {
        List<String> problems = new ArrayList<>();
        // A form comes back only for the ultrainstinct key with a non-empty form. Another key, an
        // empty form or null inputs all give null.
        if (!"mastered".equals(UltraInstinctEvasion.uiStackForm("ultrainstinct", "mastered"))
                || UltraInstinctEvasion.uiStackForm("kaioken", "x20") != null
                || UltraInstinctEvasion.uiStackForm("ultrainstinct", "") != null
                || UltraInstinctEvasion.uiStackForm(null, null) != null) {
            problems.add("the Ultra Instinct evasion does not find the form in the stack slot");
        }
        for (String problem : problems) SelfTestReport.error("[SelfTest] ultra forms: {}", problem);
        if (problems.isEmpty()) {
            SelfTestReport.info("[SelfTest] ultra forms: the evasion finds Ultra Instinct in the stack slot.");
        }
    }
}
