package com.nornelio.dmzsparking;
import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.nornelio.dmzsparking.arena.v2.TenkaichiRoster;
import com.nornelio.dmzsparking.battlepower.BattlePower;
import com.nornelio.dmzsparking.battlepower.BattlePowerApply;
import com.nornelio.dmzsparking.battlepower.BattlePowerText;
import com.nornelio.dmzsparking.battlepower.RosterRewardPolicy;
import com.nornelio.dmzsparking.battlepower.ShownPower;
import com.nornelio.dmzsparking.client.ShaderPoll;
import com.nornelio.dmzsparking.compat.OverhaulGate;
import com.nornelio.dmzsparking.sparring.SparringRoster;
import com.nornelio.dmzsparking.testbau.GlowMath;
import com.nornelio.dmzsparking.testbau.NamedFigures;
import com.nornelio.dmzsparking.testbau.TestFigures;
import com.nornelio.dmzsparking.testbau.ThroneArmor;
import com.nornelio.dmzsparking.testbau.ThroneArmorPart;
import com.nornelio.dmzsparking.testbau.ThroneFit;
import com.nornelio.dmzsparking.testbau.ThronePose;
import com.nornelio.dmzsparking.testbau.ThroneRig;
import com.nornelio.dmzsparking.testbau.ThroneSeat;
import com.nornelio.dmzsparking.tournament.TournamentRoster;
import com.nornelio.dmzsparking.vegeta.RoadClearance;
import com.nornelio.dmzsparking.vegeta.SliceSafeFeature;
import com.nornelio.dmzsparking.vegeta.VegetaGround;
import com.nornelio.dmzsparking.vegeta.VegetaLanding;
import com.nornelio.dmzsparking.vegeta.VegetaRegionChecks;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Each check below gathers problem texts, logs every one as an error, and logs its single summary
 * line only when the list stays empty.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SelfTest {

    /**
     * The first list is copied into a new ArrayList, so the addAll calls never write into a list
     * returned by ThroneRig.check().
     */
    private static void verifyThroneSit() {
        List<String> wrong = new ArrayList<>(ThroneRig.check());
        wrong.addAll(ThronePose.check());
        wrong.addAll(TestFigures.check());
        wrong.addAll(NamedFigures.check());
        wrong.addAll(ThroneSeat.check());
        wrong.addAll(ThroneFit.check());
        wrong.addAll(ThroneArmor.check());
        // the armour part check runs on a client only
        if (!FMLEnvironment.dist.isDedicatedServer()) {
            wrong.addAll(ThroneArmorPart.check());
        }
        for (String problem : wrong) {
            SelfTestReport.error("[SelfTest] throne sit: {}", problem);
        }
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] throne sit: a leg box splits into two halves of six at the knee, its texture runs on across the cut and onto the faces at the joint, the layer's half stays under the layer; knees and feet stand apart (player and King Vegeta), the soles on the footstool, the forearm on the pad (player) or sloping onto it (saga); trunk and thighs clear of the throne's collision; the blend runs 0..1; King Vegeta's cape strips lie beside the thighs on the cushion and over its edge; King Vegeta and Gine are placed once per world (the record survives a save, a second body is removed, a lost figure is never dead; a missing body is placed anew only once its loss was seen (after the sheltered team's minute) or its last chunk is loaded without it - unknown whereabouts are never taken for a loss; an old world's removal comes back once; a figure in another world is removed; both are people of the save, nobody is seated with a player near), Gine's counter search finds her spot in the jar's slice, and test figures of every run are removed as they load; a player sits by DMZ's own size (scale 1 unchanged, base form 0.625 px higher): thighs on the cushion, back on the back cushion, soles on the footstool (big figures raise their knees, small ones let their feet hang), knees closer only where the armrests need it; SSJ Full Power fits, Legendary 4 and Oozaru are too big (largest uniform scale 1.70, from the throne's own collision); an armour knee/elbow twin takes its armour bone's item, the armour box is cut at the joint with every face and its texture kept.");
        }
    }

    private static void verifyVegetaLanding() {
        List<String> wrong = VegetaLanding.check();
        for (String problem : wrong) {
            SelfTestReport.error("[SelfTest] vegeta landing: {}", problem);
        }
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] vegeta landing: the pod's point lies on the launch pad's slices, the way out offers only chunks no slice covers.");
        }
    }

    private static void verifyIncubatorGlow() {
        List<String> wrong = GlowMath.check();
        for (String problem : wrong) {
            SelfTestReport.error("[SelfTest] incubator glow: {}", problem);
        }
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] incubator glow: the shader correction gives back every colour through the pack's spider-eyes formula.");
        }
    }

    private static void verifyVegetaRegions() {
        List<String> wrong = VegetaRegionChecks.check();
        for (String problem : wrong) {
            SelfTestReport.error("[SelfTest] vegeta regions: {}", problem);
        }
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] vegeta regions: the valley untouched (no region land at any of its nodes or edge blocks, its hints kept), north mountains, east forest, south sea, south-west rock land and west steppe in their places, the old source far out, no biome border straight for more than 192 blocks, the land continuous.");
        }
    }

    private static void verifyVegetaVioletForest() {
        // The check fills this builder with its own findings, which appear in the summary line
        // only when nothing is wrong.
        StringBuilder info = new StringBuilder();
        List<String> wrong = VegetaRegionChecks.checkVioletForest(info);
        for (String problem : wrong) {
            SelfTestReport.error("[SelfTest] vegeta violet forest: {}", problem);
        }
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] vegeta violet forest: {}; every form whole in its zone, none on the north road, a slice or within 500 of the valley's hold, tops and needles solid.",
                    info);
        }
    }

    private static void verifyVegetaGround() {
        List<String> wrong = VegetaGround.check();
        for (String problem : wrong) {
            SelfTestReport.error("[SelfTest] vegeta ground: {}", problem);
        }
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] vegeta ground: own valley (VN0) - arrival on the level guard terrace in the quiet capital, the spur's plateau carries at 171, rock above and air beneath the overhang, vanilla's land far out.");
        }
    }

    private static void verifySliceSafeTrees() {
        List<String> wrong = SliceSafeFeature.check();
        for (String problem : wrong) {
            SelfTestReport.error("[SelfTest] slice-safe trees: {}", problem);
        }
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] slice-safe trees: the slice cells read and match their sum; a crown in a way's headroom is taken back in the middle of a chunk, across a chunk edge and across a chunk corner, so are a trunk on a foundation, a bush in a way and the bush on Bardock's village ground; a tree beside a house wall, one under a high deck and the bush beside the village stay.");
        }
    }

    private static void verifyRoadClearance() {
        List<String> wrong = RoadClearance.check();
        for (String problem : wrong) {
            SelfTestReport.error("[SelfTest] north road trees: {}", problem);
        }
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] north road trees: the road's columns read and match their sum; no forest tree grows with its trunk closer than 9 to the road.");
        }
    }

    private static void verifyShaderPoll() {
        List<String> wrong = ShaderPoll.check();
        for (String problem : wrong) {
            SelfTestReport.error("[SelfTest] shader poll: {}", problem);
        }
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] shader poll: the first question is asked from any clock (Long.MIN_VALUE included), then every 100 ms, a switch on and off is seen by the clock alone, a clock gone back asks again.");
        }
    }

    private static void verifyShownPower(MinecraftServer server) {
        // The eight cases pin the rule. A nonzero seventh argument wins over the eighth (50 000
        // 000 over 9). A zero seventh falls back to the eighth (1234). The fifth flag gives
        // Long.MAX_VALUE even with both numbers zero. A false first or sixth flag, or a true
        // second, third or fourth, gives 0.
        List<String> wrong = new ArrayList<>();
        if (ShownPower.shown(true, false, false, false, false, true, 50_000_000L, 9L) != 50_000_000L
                || ShownPower.shown(true, false, false, false, false, true, 0L, 1234L) != 1234L
                || ShownPower.shown(true, false, false, false, true, false, 0L, 0L) != Long.MAX_VALUE
                || ShownPower.shown(true, false, false, false, false, false, 50_000_000L, 0L) != 0L
                || ShownPower.shown(false, false, false, false, false, true, 50_000_000L, 0L) != 0L
                || ShownPower.shown(true, true, false, false, false, true, 50_000_000L, 0L) != 0L
                || ShownPower.shown(true, false, true, false, false, true, 50_000_000L, 0L) != 0L
                || ShownPower.shown(true, false, false, true, false, true, 50_000_000L, 0L) != 0L) {
            wrong.add("rule: table, then formula, ??? for a god; nothing without the pause, for ours, DragonMineZ' own, Overhaul or no kill goal");
        }
        // True when OverhaulGate reports not loaded: then every probed enemy must be sent a value;
        // otherwise each must be sent 0.
        boolean otherOverhaul = !OverhaulGate.loaded();
        int checked = 0;
        for (var entry : QuestRegistry.getAllQuests().entrySet()) {
            List<QuestObjective> objectives = entry.getValue().getObjectives();
            // A quest with a null objective list is skipped by the loop condition.
            for (int index = 0; objectives != null && index < objectives.size(); index++) {
                if (!(objectives.get(index) instanceof KillObjective kill)) {
                    continue;
                }
                var type = kill.resolveEntityType();
                // An unresolved or unregistered type leaves id null and is skipped before its
                // namespace is read.
                ResourceLocation id = type == null ? null : ForgeRegistries.ENTITY_TYPES.getKey(type);
                // Only DragonMineZ-namespace enemies are probed, and those whose values
                // DragonMineZ keeps as its own are left out.
                if (id == null || !"dragonminez".equals(id.m_135827_())
                        || BattlePower.dragonMineZOwn(id)) {
                    continue;
                }
                // bind a fresh body to its quest goal, apply, and compare the server field
                if (type.m_20615_(server.m_129783_()) instanceof LivingEntity body) {
                    body.getPersistentData().m_128359_("dmz_quest_key", entry.getKey());
                    body.getPersistentData().m_128405_("dmz_quest_objective_index", index);
                    // Reading the field before and after apply shows whether apply wrote it. A
                    // body without a field reads Integer.MIN_VALUE both times and passes.
                    int before = shownPowerField(body);
                    BattlePowerApply.apply(body);
                    int after = shownPowerField(body);
                    long shown = ShownPower.of(body);
                    checked++;
                    SelfTestReport.info("[SelfTest] shown power: {} goal {} {} - server field {} -> {}, client shows {}",
                            entry.getKey(), index, id, before, after,
                            shown <= 0 ? "DragonMineZ' " + after : BattlePowerText.of(shown));
                    // The shown power must travel to the client alone; any change to the server
                    // field fails.
                    if (after != before) {
                        wrong.add(id + " (" + entry.getKey() + "): the server wrote its field, "
                                + before + " -> " + after);
                    }
                    // && binds tighter than ||: the case fails when nothing positive is sent, or
                    // when the value sent maps to field 20 while our table holds something other
                    // than 20.
                    if (otherOverhaul && (shown <= 0 || BattlePowerApply.fieldValue(shown) == 20
                        && BattlePower.of(id) != 20L)) {
                        wrong.add(id + " (" + entry.getKey() + "): the client is sent " + shown
                                + " - still DragonMineZ' 20");
                    } else if (!otherOverhaul && shown != 0) {
                        wrong.add(id + " (" + entry.getKey() + "): sent " + shown
                                + " although the server writes or Overhaul decides");
                    }
                }
            }
        }
        // Zero probed enemies fails, so an empty quest registry cannot pass unnoticed.
        if (checked == 0) {
            wrong.add("no story kill enemy of DragonMineZ found among " + QuestRegistry.getAllQuests().size() + " quests");
        }
        for (String problem : wrong) {
            SelfTestReport.error("[SelfTest] shown power: {}", problem);
        }
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] shown power: {} story enemies shown with their strength, server field untouched.",
                    checked);
        }
    }

    /**
     * The saga type is tested before the general carrier; Integer.MIN_VALUE marks a body with
     * neither.
     */
    private static int shownPowerField(LivingEntity body) {
        return body instanceof DBSagasEntity saga ? saga.getBattlePower()
                : body instanceof IBattlePower carrier ? carrier.getBattlePower()
                : Integer.MIN_VALUE;
    }

    private static void verifyBattlePowerKeys() {
        List<String> wrong = new ArrayList<>();
        long ours = BattlePower.of("dmzsparking:saga_gogeta_ssj");
        long theirs = BattlePower.of("dragonminez:saga_gogeta_ssj");
        long bare = BattlePower.of("saga_gogeta_ssj");
        // Table lookups need our namespace. The DragonMineZ id of the same path must give 0, and a
        // bare path must resolve like our full id.
        if (ours <= 0 || theirs != 0 || bare != ours) {
            wrong.add("namespaces mixed: ours " + ours + ", DragonMineZ' " + theirs + ", bare key " + bare);
        }
        for (String key : BattlePower.all().keySet()) {
            // tryParse returns null for an invalid key, but it would read a key without ':' under
            // the minecraft namespace, hence the explicit colon check.
            ResourceLocation id = ResourceLocation.m_135820_(key);
            if (id == null || key.indexOf(':') < 0) {
                wrong.add("table key without namespace: " + key);
            } else if (!ForgeRegistries.ENTITY_TYPES.containsKey(id)) {
                wrong.add("table key not registered: " + key);
            }
        }
        // 3 200 000 000 exceeds Integer.MAX_VALUE (2 147 483 647), so fieldValue must clamp to
        // Integer.MAX_VALUE.
        long value = 3_200_000_000L;
        int field = BattlePowerApply.fieldValue(value);
        // needsWrite must answer true for a field of 20 with our tag set, false for a field
        // already matching, and true when the tag is 0.
        if (field != Integer.MAX_VALUE
                || !BattlePowerApply.needsWrite(20, value, value)
                || BattlePowerApply.needsWrite(field, value, value)
                || !BattlePowerApply.needsWrite(field, 0L, value)) {
            wrong.add("reload rule: field 20 with our tag set must write, a correct entity must not, a missing tag must");
        }
        // The guard matches the full id: the same path under our namespace must not count as
        // DragonMineZ' own.
        if (!BattlePower.dragonMineZOwn(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_raditz"))
                || BattlePower.dragonMineZOwn(ResourceLocation.fromNamespaceAndPath("dmzsparking", "saga_raditz"))) {
            wrong.add("DragonMineZ' own values are not protected by full id");
        }
        ResourceLocation cell = ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_cell_perfect");
        ResourceLocation bandit = ResourceLocation.fromNamespaceAndPath("dragonminez", "bandit");
        // Perfect Cell carries DragonMineZ' 2 100 000 000, which still fits an int. The bandit has
        // no table number and must be marked as computed at runtime.
        if (BattlePower.of(cell) != 2_100_000_000L || BattlePower.of(bandit) != 0
                || !BattlePower.dragonMineZRuntime(bandit)
                || BattlePower.dragonMineZRuntime(cell)) {
            wrong.add("protected fighters not carried with DragonMineZ' value: Perfect Cell " + BattlePower.of(cell)
                    + " (DragonMineZ 2,100,000,000), bandit " + BattlePower.of(bandit) + " (computed at runtime, no number per type)");
        }
        // A worth of 0 must pay 0, not the 250 floor.
        if (RosterRewardPolicy.base(0L) != 0) {
            wrong.add("a fighter without battle power is still paid the floor");
        }
        for (String problem : wrong) {
            SelfTestReport.error("[SelfTest] battle power keys: {}", problem);
        }
        // warn about roster fighters without a value of ours
        Map<String, Collection<String>> rosters = new LinkedHashMap<>();
        rosters.put("arena", TenkaichiRoster.ids());
        rosters.put("tournament", TournamentRoster.everyone());
        rosters.put("sparring", SparringRoster.everyFighter());
        for (var roster : rosters.entrySet()) {
            // Sorted so the logged list reads the same on every run. These gaps are only warnings:
            // they never enter wrong and do not stop the summary.
            List<String> unvalued = roster.getValue().stream().filter(id -> !BattlePower.known(id)).sorted().toList();
            if (!unvalued.isEmpty()) {
                DMZSparking.LOGGER.warn("[SelfTest] battle power: {} roster, {} of {} without a value of ours - not offered: {}",
                        roster.getKey(), unvalued.size(), roster.getValue().size(), unvalued);
            }
        }
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] battle power keys: full ids only, reload rule, DragonMineZ' own values protected and read as DragonMineZ's, no pay without a value.");
        }
    }

    private static void verifyRewardPolicy() {
        List<String> wrong = new ArrayList<>();
        var P = RosterRewardPolicy.class;
        var single = RosterRewardPolicy.Bout.SINGLE;
        var tournament = RosterRewardPolicy.Bout.TOURNAMENT;
        var original = RosterRewardPolicy.Basis.ORIGINAL;
        var matched = RosterRewardPolicy.Basis.MATCHED;
        var normal = Difficulty.NORMAL;
        long raditz = BattlePower.of("saga_raditz");
        long jiren = BattlePower.of("saga_mv_broly_lssj");
        int raditzPay = RosterRewardPolicy.reward(single, original, normal, raditz);
        int jirenPay = RosterRewardPolicy.reward(single, original, normal, jiren);
        if (raditzPay >= jirenPay) {
            wrong.add("Broly does not pay more than Raditz at Original (" + raditzPay + " vs " + jirenPay + ")");
        }
        // Matched basis, tournament bouts and Easy must each pay exactly 0.
        if (RosterRewardPolicy.reward(single, matched, normal, jiren) != 0
                || RosterRewardPolicy.reward(tournament, original, normal, jiren) != 0
                || RosterRewardPolicy.reward(single, original, Difficulty.EASY, jiren) != 0) {
            wrong.add("Matched, tournament or Easy paid something");
        }
        if (RosterRewardPolicy.reward(single, original, Difficulty.HARD, jiren) < jirenPay) {
            wrong.add("Hard pays less than Normal");
        }
        // the curve is monotone between the 250 floor and the 70 000 cap
        int previous = 0;
        // Worths 1, 10, 100 … 10^13, fourteen points; previous starts at 0, so the first point is
        // checked only against the range. The last step reaches 10^14 and still fits a long.
        for (long worth = 1; worth <= 10_000_000_000_000L; worth *= 10L) {
            int pay = RosterRewardPolicy.base(worth);
            if (pay < previous || pay < 250 || pay > 70_000) {
                wrong.add("the curve is not monotone within [250, 70000] at " + worth + " (" + pay + ")");
            }
            previous = pay;
        }
        // anchor: the floor at the bottom (Roshi about 253) and the cap at the top
        if (RosterRewardPolicy.base(1) != 250 || RosterRewardPolicy.base(139) > 300 || RosterRewardPolicy.base(5_000_000_000_000L) != 70_000) {
            wrong.add("the curve does not run from the 250 floor (Roshi about 253) to the 70 000 cap");
        }
        for (String problem : wrong) {
            SelfTestReport.error("[SelfTest] reward policy: {}", problem);
        }
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] reward policy: table worth, Original only, single bouts only, 250 to 70 000; Jiren {} TP, Raditz {} TP.",
                    jirenPay, raditzPay);
        }
    }
}
