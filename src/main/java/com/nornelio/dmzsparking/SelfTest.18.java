package com.nornelio.dmzsparking;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.client.StackFormNames;
import com.nornelio.dmzsparking.story.Arrival;
import com.nornelio.dmzsparking.story.CrashSite;
import com.nornelio.dmzsparking.story.SceneDressing;
import com.nornelio.dmzsparking.story.SpawnPlans;
import com.nornelio.dmzsparking.story.Stage;
import com.nornelio.dmzsparking.story.StageSite;
import com.nornelio.dmzsparking.story.Stages;
import com.nornelio.dmzsparking.story.StoryEvent;
import com.nornelio.dmzsparking.story.StoryEvents;
import com.nornelio.dmzsparking.story.StoryState;
import com.nornelio.dmzsparking.story.WaitingActor;
import com.nornelio.dmzsparking.technique.SparkingWaveEntity;
import com.nornelio.dmzsparking.technique.TechniqueCatalog;
import com.nornelio.dmzsparking.technique.WaveSwap;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

/**
 * Runs startup self-checks. Each broken rule adds a readable complaint to the caller's list
 * instead of stopping at the first failure.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SelfTest {

    /**
     * Checks the loaded saga events, the loader's refusals, owed-state records, chunk coverage,
     * the wave limit, stage choreography, form-name cleanup, the scene gate and the resting rule.
     */
    private static void verifySceneModel(List<String> complaints) {
        StoryEvent battlefield = StoryEvents.byId("saiyan_battlefield");
        StoryEvent duel = StoryEvents.byId("vegeta_duel");
        // Every later check reads these two events, so without them the rest would only pile up
        // follow-on complaints.
        if (battlefield == null || duel == null) {
            complaints.add("the event table lacks saiyan_battlefield or vegeta_duel");
            return;
        }
        StoryEvent.QuestPhase nappa = battlefield.scene().phaseOf("saiyan_saga:9");
        StoryEvent.QuestPhase oozaru = duel.scene().phaseOf("saiyan_saga:12");
        // The conditions short-circuit, so the nappa and oozaru null checks run before their
        // fields are read.
        boolean numbers =
            battlefield.driven() && duel.driven()
                && "paprika_open_wasteland".equals(battlefield.scene().biome())
                && "open".equals(battlefield.scene().profile())
                && "gizard_rugged_wasteland".equals(duel.scene().biome())
                && battlefield.transitionAfter("saiyan_saga:8") == StoryEvent.Transition.CONFIRM
                && battlefield.transitionAfter("saiyan_saga:9") == StoryEvent.Transition.TRAVEL
                && duel.transitionAfter("saiyan_saga:12") == StoryEvent.Transition.TRAVEL
                && duel.transitionAfter("saiyan_saga:11") == StoryEvent.Transition.CONFIRM
                && duel.recommendedBPFor("saiyan_saga:11") == 7_032D
                && duel.recommendedBPFor("saiyan_saga:12") == 8_730D
                && "dragonminez:saga_ozaruvegeta".equals(duel.scene().combatFigure())
                && battlefield.scene().combatFigure().isEmpty()
                && "rugged".equals(duel.scene().profile())
                && "saiyans_arrive".equals(battlefield.scene().relativeTo())
                && "saiyan_battlefield".equals(duel.scene().relativeTo())
                && battlefield.scene().pods() == 0
                && nappa != null && nappa.end() == StoryEvent.PhaseEnd.DISABLED_THEN_EXECUTED
                && nappa.threshold() == 0.01D && "Vegeta".equals(nappa.executioner())
                && battlefield.scene().phaseOf("saiyan_saga:8").spreadMax() == 10
                && duel.scene().phaseOf("saiyan_saga:11").end() == StoryEvent.PhaseEnd.TRANSFORM_NEXT
                && oozaru != null
                && oozaru.end() == StoryEvent.PhaseEnd.SPARED_RETREAT && oozaru.threshold() == 0.01D
                && battlefield.scene().phases().stream().noneMatch(StoryEvent.ScenePhase::executable)
                && "nappa_resolved".equals(duel.requiredEvents().get(0))
                && "saiyans_arrived".equals(battlefield.requiredEvents().get(0));
        if (!numbers) {
            complaints.add("the Saiyan scenes do not read as Kanon/03 writes them: "
                + battlefield.scene() + " / " + duel.scene());
        }
        // A valid scene block. The sound parse below accepts it, and two refusals reuse it
        // unchanged, so their rejection can only come from the surrounding kind or arrival.
        String sceneOk = "\"scene\":{\"location\":\"x.y\",\"biome\":\"rocky\",\"actors\":"
            + "[{\"name\":\"V\",\"entity\":\"a:b\",\"role\":\"executioner\"}],\"questPhases\":"
            + "[{\"questKey\":\"a:1\",\"end\":\"DISABLED_THEN_EXECUTED\",\"threshold\":0.2,"
            + "\"executioner\":\"V\"}],\"phases\":[{\"id\":\"P\"}]}";
        // Each entry pairs a description with JSON that differs from an accepted form in one
        // respect. The loader must reject every one.
        String[][] refusals = new String[][]{
            {"an arrival that starts a quest", "{\"kind\":\"WORLD_ARRIVAL\",\"scope\":\"PARTY\","
                + "\"trigger\":\"IMMEDIATE\",\"arrival\":\"crash\",\"questKey\":\"a:1\","
                + "\"resolves\":\"t\",\"scene\":{\"location\":\"x\",\"pods\":2,\"podSpacing\":30,"
                + "\"craterRadius\":12,\"phases\":[{\"id\":\"P\"}]}}"},
            {"an arrival that does not crash", "{\"kind\":\"WORLD_ARRIVAL\",\"scope\":\"PARTY\","
                + "\"trigger\":\"IMMEDIATE\",\"arrival\":\"present\",\"resolves\":\"t\","
                + "\"scene\":{\"location\":\"x\",\"pods\":2,\"podSpacing\":30,"
                + "\"craterRadius\":12,\"phases\":[{\"id\":\"P\"}]}}"},
            {"three pods", "{\"kind\":\"WORLD_ARRIVAL\",\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\","
                + "\"arrival\":\"crash\",\"resolves\":\"t\",\"scene\":{\"location\":\"x\",\"pods\":3,"
                + "\"podSpacing\":30,\"craterRadius\":12,\"phases\":[{\"id\":\"P\"}]}}"},
            {"two bowls that overlap", "{\"kind\":\"WORLD_ARRIVAL\",\"scope\":\"PARTY\","
                + "\"trigger\":\"IMMEDIATE\",\"arrival\":\"crash\",\"resolves\":\"t\","
                + "\"scene\":{\"location\":\"x\",\"pods\":2,\"podSpacing\":20,"
                + "\"craterRadius\":12,\"phases\":[{\"id\":\"P\"}]}}"},
            {"an arrival without a token", "{\"kind\":\"WORLD_ARRIVAL\",\"scope\":\"PARTY\","
                + "\"trigger\":\"IMMEDIATE\",\"arrival\":\"crash\","
                + "\"scene\":{\"location\":\"x\",\"pods\":2,\"podSpacing\":30,"
                + "\"craterRadius\":12,\"phases\":[{\"id\":\"P\"}]}}"},
            {"a scene that crashes", "{\"kind\":\"SHARED_SCENE\",\"actorName\":\"V\",\"scope\":\"PARTY\","
                + "\"trigger\":\"IMMEDIATE\",\"arrival\":\"crash\",\"questKey\":\"a:1\"," + sceneOk + "}"},
            {"a scene with pods", "{\"kind\":\"SHARED_SCENE\",\"actorName\":\"V\",\"scope\":\"PARTY\","
                + "\"trigger\":\"IMMEDIATE\",\"questKey\":\"a:1\","
                + "\"scene\":{\"location\":\"x\",\"pods\":1,\"phases\":[{\"id\":\"P\"}],"
                + "\"questPhases\":[{\"questKey\":\"a:1\",\"end\":\"KILL\"}]}}"},
            {"a scene without a block", "{\"kind\":\"SHARED_SCENE\",\"actorName\":\"V\","
                + "\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\",\"questKey\":\"a:1\"}"},
            {"an unknown biome", "{\"kind\":\"SHARED_SCENE\",\"actorName\":\"V\",\"scope\":\"PARTY\","
                + "\"trigger\":\"IMMEDIATE\",\"questKey\":\"a:1\","
                + "\"scene\":{\"location\":\"x\",\"biome\":\"desert\",\"phases\":[{\"id\":\"P\"}],"
                + "\"questPhases\":[{\"questKey\":\"a:1\",\"end\":\"KILL\"}]}}"},
            {"a quest without a phase", "{\"kind\":\"SHARED_SCENE\",\"actorName\":\"V\","
                + "\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\",\"questSequence\":[\"a:1\",\"a:2\"],"
                + "\"scene\":{\"location\":\"x\",\"phases\":[{\"id\":\"P\"}],"
                + "\"questPhases\":[{\"questKey\":\"a:1\",\"end\":\"KILL\"}]}}"},
            {"an execution without a threshold", "{\"kind\":\"SHARED_SCENE\",\"actorName\":\"V\","
                + "\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\",\"questKey\":\"a:1\","
                + "\"scene\":{\"location\":\"x\",\"actors\":[{\"name\":\"V\",\"entity\":\"a:b\","
                + "\"role\":\"executioner\"}],\"phases\":[{\"id\":\"P\"}],"
                + "\"questPhases\":[{\"questKey\":\"a:1\",\"end\":\"DISABLED_THEN_EXECUTED\","
                + "\"executioner\":\"V\"}]}}"},
            {"an execution by nobody on the scene", "{\"kind\":\"SHARED_SCENE\",\"actorName\":\"V\","
                + "\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\",\"questKey\":\"a:1\","
                + "\"scene\":{\"location\":\"x\",\"phases\":[{\"id\":\"P\"}],"
                + "\"questPhases\":[{\"questKey\":\"a:1\",\"end\":\"DISABLED_THEN_EXECUTED\","
                + "\"threshold\":0.2,\"executioner\":\"V\"}]}}"},
            {"a kill with a threshold", "{\"kind\":\"SHARED_SCENE\",\"actorName\":\"V\","
                + "\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\",\"questKey\":\"a:1\","
                + "\"scene\":{\"location\":\"x\",\"phases\":[{\"id\":\"P\"}],"
                + "\"questPhases\":[{\"questKey\":\"a:1\",\"end\":\"KILL\",\"threshold\":0.5}]}}"},
            {"a scene without phases", "{\"kind\":\"SHARED_SCENE\",\"actorName\":\"V\","
                + "\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\",\"questKey\":\"a:1\","
                + "\"scene\":{\"location\":\"x\",\"questPhases\":[{\"questKey\":\"a:1\",\"end\":\"KILL\"}]}}"},
            {"a scene block on a stage", "{\"kind\":\"SHARED_STAGE_PERSONAL_ENCOUNTER\","
                + "\"actorName\":\"V\",\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\","
                + "\"arrival\":\"crash\",\"questKey\":\"a:1\"," + sceneOk + "}"},
            {"an IMMEDIATE exit on the closing quest", "{\"kind\":\"SHARED_SCENE\","
                + "\"actorName\":\"V\",\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\","
                + "\"questKey\":\"a:1\",\"scene\":{\"location\":\"x\",\"phases\":[{\"id\":\"P\"}],"
                + "\"questPhases\":[{\"questKey\":\"a:1\",\"end\":\"KILL\",\"transition\":\"IMMEDIATE\"}]}}"},
            {"a TRAVEL between two quests of one scene", "{\"kind\":\"SHARED_SCENE\","
                + "\"actorName\":\"V\",\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\","
                + "\"questSequence\":[\"a:1\",\"a:2\"],\"scene\":{\"location\":\"x\","
                + "\"phases\":[{\"id\":\"P\"}],\"questPhases\":[{\"questKey\":\"a:1\","
                + "\"end\":\"KILL\",\"transition\":\"TRAVEL\"},{\"questKey\":\"a:2\",\"end\":\"KILL\"}]}}"},
            {"an unknown transition", "{\"kind\":\"SHARED_SCENE\",\"actorName\":\"V\","
                + "\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\",\"questKey\":\"a:1\","
                + "\"scene\":{\"location\":\"x\",\"phases\":[{\"id\":\"P\"}],"
                + "\"questPhases\":[{\"questKey\":\"a:1\",\"end\":\"KILL\",\"transition\":\"LATER\"}]}}"}
        };
        // Only acceptance is checked here, not the rejection reason.
        for (String[] r : refusals) {
            StoryEvent.Parsed parsed = StoryEvent.parse("x",
                JsonParser.parseString(r[1]).getAsJsonObject());
            if (parsed.accepted()) {
                complaints.add("the loader took " + r[0]);
            }
        }
        StoryEvent.Parsed sound = StoryEvent.parse("x",
            JsonParser.parseString("{\"kind\":\"SHARED_SCENE\",\"actorName\":\"V\","
                + "\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\",\"questKey\":\"a:1\"," + sceneOk + "}")
                .getAsJsonObject());
        StoryEvent.Parsed twoQuests = StoryEvent.parse("x",
            JsonParser.parseString("{\"kind\":\"SHARED_SCENE\",\"actorName\":\"V\","
                + "\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\",\"questSequence\":[\"a:1\",\"a:2\"],"
                + "\"scene\":{\"location\":\"x\",\"phases\":[{\"id\":\"P\"}],"
                + "\"questPhases\":[{\"questKey\":\"a:1\",\"end\":\"KILL\"},"
                + "{\"questKey\":\"a:2\",\"end\":\"KILL\"}]}}").getAsJsonObject());
        // owe overwrites the owed state for the same event and quest, and settle must clear it.
        // The record is reused so each step sees the previous one.
        CompoundTag record = new CompoundTag();
        StoryState.owe(record, "saiyan_battlefield", "saiyan_saga:4", "DOWN");
        boolean owesDown = StoryState.owes(record, "saiyan_battlefield", "saiyan_saga:4")
            && !StoryState.owes(record, "saiyan_battlefield", "saiyan_saga:3")
            && "DOWN".equals(StoryState.owedState(record));
        StoryState.owe(record, "saiyan_battlefield", "saiyan_saga:4", "THROWING");
        boolean owesThrow = StoryState.owes(record, "saiyan_battlefield", "saiyan_saga:4")
            && !"EXECUTED".equals(StoryState.owedState(record));
        StoryState.owe(record, "saiyan_battlefield", "saiyan_saga:4", "CASTING");
        boolean owesCast = StoryState.owes(record, "saiyan_battlefield", "saiyan_saga:4")
            && !"EXECUTED".equals(StoryState.owedState(record));
        StoryState.owe(record, "saiyan_battlefield", "saiyan_saga:4", "EXECUTED");
        boolean owesCredit = owesThrow && owesCast && "EXECUTED".equals(StoryState.owedState(record));
        StoryState.settle(record);
        if (!owesDown || !owesCredit
            || StoryState.owes(record, "saiyan_battlefield", "saiyan_saga:4")) {
            complaints.add("the execution owed to a player does not walk DOWN -> EXECUTED -> settled in the record");
        }
        // Expected counts are the chunks each block disc spans. At x -130 with radius 18, x runs
        // -148..-112, which is chunks -10..-7. z runs 439..475, which is chunks 27..29. That gives
        // 4 x 3 = 12.
        List<ChunkPos> disc = Arrival.discChunks(java.util.List.of(new BlockPos(-130, 70, 457)), 18);
        List<ChunkPos> discMid = Arrival.discChunks(java.util.List.of(new BlockPos(-504, 63, -217)), 18);
        List<ChunkPos> discCorner = Arrival.discChunks(java.util.List.of(new BlockPos(15, 70, 15)), 18);
        // At (15,15) the disc spans chunks -1..2 on both axes with radius 18 (16 chunks), but only
        // 0..1 with radius 12 (4 chunks).
        List<ChunkPos> discPod = Arrival.discChunks(java.util.List.of(new BlockPos(15, 70, 15)), 12);
        List<ChunkPos> discScene = Arrival.discChunks(java.util.List.of(new BlockPos(8, 70, 8)), 14);
        // Discs at x 0 and x 30 with radius 12 cover chunks -1..0 and 1..2, four each. The
        // distinct check below catches a chunk listed twice.
        List<ChunkPos> discTwo = Arrival.discChunks(
            java.util.List.of(new BlockPos(0, 70, 0), new BlockPos(30, 70, 0)), 12);
        if (disc.size() != 12 || !disc.contains(new ChunkPos(-7, 28)) || !disc.contains(new ChunkPos(-10, 27))
            || discMid.size() != 9 || discCorner.size() != 16 || discPod.size() != 4
            || discScene.size() != 9 || discTwo.size() != 8
            || discTwo.stream().distinct().count() != discTwo.size()) {
            complaints.add("the chunk tickets of a stage do not cover every chunk its disc touches (17.09.2026:"
                + " x -130 reaches chunk -7, the 3x3 stopped at -8; 19.09.2026: crater 2x2, two craters 8)");
        }
        // Only galaxy_breaker may be swapped, and its limit map must have exactly the same keys. A
        // limit of 0 means uncapped: visibleLength(30, 0) stays 30, and limitReached(99, 0) is
        // false.
        Set<String> swapped = WaveSwap.FORM.keySet();
        if (swapped.size() != 1 || !swapped.contains("galaxy_breaker")
            || !WaveSwap.UP_LIMIT.keySet().equals(swapped)
            || WaveSwap.UP_LIMIT.get("galaxy_breaker").floatValue() != 24F
            || !TechniqueCatalog.ids().contains("galaxy_breaker")
            || SparkingWaveEntity.visibleLength(30F, 24F) != 24F
            || SparkingWaveEntity.visibleLength(30F, 0F) != 30F
            || !SparkingWaveEntity.limitReached(24F, 24F) || SparkingWaveEntity.limitReached(23.9F, 24F)
            || SparkingWaveEntity.limitReached(99F, 0F)) {
            complaints.add("the vertical finisher does not hold its rules: only galaxy_breaker swapped,"
                + " limit 24 of its own, pitch a hair off -90");
        }
        // With limit 24 and step 2, lengths 22.5 and 24 both hold at 22, a length of 10 gives -1,
        // and a limit of 0 gives -1. A step larger than the length clamps to 0. The ceiling check
        // starts no lower than 1.
        if (SparkingWaveEntity.heldLength(22.5F, 2F, 24F) != 22F
            || SparkingWaveEntity.heldLength(24F, 2F, 24F) != 22F
            || SparkingWaveEntity.heldLength(10F, 2F, 24F) != -1F
            || SparkingWaveEntity.heldLength(30F, 2F, 0F) != -1F
            || SparkingWaveEntity.heldLength(1F, 30F, 24F) != 0F
            || SparkingWaveEntity.ceilingFrom(0F) != 1.0D || SparkingWaveEntity.ceilingFrom(5F) != 5.0D) {
            complaints.add("the column does not hold at its limit or starts its ceiling check inside the"
                + " ground (19.09.2026: the column ended the tick it fired)");
        }
        // The throw lifts the body 9 blocks.
        net.minecraft.world.phys.Vec3 lying = new net.minecraft.world.phys.Vec3(10.0D, 64.0D, -5.0D);
        net.minecraft.world.phys.Vec3 top = new net.minecraft.world.phys.Vec3(11.5D, 73.0D, -5.0D);
        // The rise in the first tick must beat the even share 9/14 = 0.64, so the throw leaves the
        // hand fast.
        double firstThrowTick = Stages.throwPoint(lying, top, 1L).f_82480_ - lying.f_82480_;
        // Between them, the three showTicks bounds require 10 → at least 120, 42 → at most 160,
        // and 60 → at most 180. approachStep moves at most 0.22 per call and stops 1.75 short of
        // the target. From 1.9 away that is 1.9 - 1.75 = 0.15. The throw reaches the top by tick
        // 14, stays there at tick 34, and still rises from tick 7 to tick 8.
        if (Stages.showTicks(10) < 120 || Stages.showTicks(42) > 160 || Stages.showTicks(60) > 180
            || Stages.approachStep(new net.minecraft.world.phys.Vec3(0, 0, 0),
                new net.minecraft.world.phys.Vec3(10, 0, 0), 0.22D, 1.75D)
                .m_82554_(new net.minecraft.world.phys.Vec3(0.22D, 0, 0)) > 1e-9
            || Stages.approachStep(new net.minecraft.world.phys.Vec3(1, 0, 0),
                net.minecraft.world.phys.Vec3.f_82478_, 0.22D, 1.75D).m_82556_() != 0.0D
            || Math.abs(Stages.approachStep(new net.minecraft.world.phys.Vec3(0, 0, 1.9D),
                net.minecraft.world.phys.Vec3.f_82478_, 0.22D, 1.75D).m_82553_() - 0.15D) > 1e-9
            || Stages.throwPoint(lying, top, 0L).m_82554_(lying) > 1e-9
            || Stages.throwPoint(lying, top, 14L).m_82554_(top) > 1e-9
            || Stages.throwPoint(lying, top, 34L).m_82554_(top) > 1e-9
            || firstThrowTick <= (top.f_82480_ - lying.f_82480_) / 14.0D
            || Stages.throwPoint(lying, top, 7L).f_82480_ >= Stages.throwPoint(lying, top, 8L).f_82480_
            || !"Gizard Wasteland".equals(
                Stages.placeName("earth.gizard_wasteland.vegeta_duel"))) {
            complaints.add("Codex' Paprika choreography (19.09.2026) drifts: 6-8 s from the threshold to the"
                + " blow, the throw fast out of the hand and held at its top, the approach stopping beside"
                + " the fallen one, the departure line naming the place");
        }
        // A leading group name, with or without a colon, is dropped only when the rest of the
        // label still contains it. That is why "Kaioken Kaioken x2" becomes "Kaioken x2" while
        // "Frost Demon God Forms Golden" stays. Near-spellings and labels not starting with a
        // group stay as written. Leading spaces and the empty string pass through unchanged.
        List<String> gruppen = List.of("Kaioken", "Ultimate", "Ultra Instinct", "Ultra Ego",
            "Frost Demon God Forms", "Frost Demon Cell Sample", "Namekian Cell Sample");
        String[][] namen = {
            {"Kaioken Kaioken x2", "Kaioken x2"},
            {"Ultra Instinct Ultra Instinct Sign", "Ultra Instinct Sign"},
            {"Ultimate Ultimate", "Ultimate"},
            {"Kaioken: Kaioken x2", "Kaioken x2"},
            {"  Kaioken Kaioken x20 (12/50)", "  Kaioken x20 (12/50)"},
            {"Ultra Instinct Mastered Ultra Instinct", "Mastered Ultra Instinct"},
            {"Ultra Ego Ultra Ego", "Ultra Ego"},
            {"Ultra Ego: Ultra Ego Sign", "Ultra Ego Sign"},
            {"Ultra Instinct: Mastered Ultra Instinct", "Mastered Ultra Instinct"},
            {"Frost Demon God Forms Golden", "Frost Demon God Forms Golden"},
            {"Frost Demon God Forms: Golden", "Frost Demon God Forms: Golden"},
            {"Ultra Perfect Ultra Instinct Sign", "Ultra Perfect Ultra Instinct Sign"},
            {"Golden Oozaru Golden", "Golden Oozaru Golden"},
            {"Ultra Instinct Ultrainstinct Sign", "Ultra Instinct Ultrainstinct Sign"},
            {"Super Saiyan Kaioken x2", "Super Saiyan Kaioken x2"},
            {"Divine Forms Super Saiyan Blue", "Divine Forms Super Saiyan Blue"},
            {"Level 5,789", "Level 5,789"},
            {"", ""}};
        for (String[] fall : namen) {
            String ist = StackFormNames.dedupe(fall[0], gruppen);
            if (!fall[1].equals(ist)) {
                complaints.add("stack form names: '" + fall[0] + "' became '" + ist + "', expected '"
                    + fall[1] + "'");
            }
        }
        // A saved end must read back as the same enum value. A missing tag and an unknown name
        // such as VANISH both read as null, not as an error.
        CompoundTag owed = new CompoundTag();
        owed.m_128359_("dmzsparking.end", "DISABLED_THEN_EXECUTED");
        owed.m_128359_("dmzsparking.endQuest", "saiyan_saga:4");
        CompoundTag owedUnknown = new CompoundTag();
        owedUnknown.m_128359_("dmzsparking.end", "VANISH");
        owedUnknown.m_128359_("dmzsparking.endQuest", "saiyan_saga:4");
        if (Stages.pendingEnd(owed) != StoryEvent.PhaseEnd.DISABLED_THEN_EXECUTED
            || Stages.pendingEnd(new CompoundTag()) != null
            || Stages.pendingEnd(owedUnknown) != null) {
            complaints.add("a disabled enemy's saved end does not read back as it was written"
                + " (the execution would not resume after a restart)");
        }
        // The finally restores normal logging even if parse throws, so quiet mode cannot leak into
        // later loads.
        StoryEvent.quiet(true);
        StoryEvent.Parsed scheduled;
        try {
            scheduled = StoryEvent.parse("x", JsonParser.parseString("{\"kind\":\"SHARED_SCENE\","
                + "\"actorName\":\"V\",\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\","
                + "\"questSequence\":[\"a:1\",\"a:2\"],\"scene\":{\"location\":\"x\","
                + "\"phases\":[{\"id\":\"P\"}],\"questPhases\":[{\"questKey\":\"a:1\",\"end\":\"KILL\","
                + "\"transition\":\"SCHEDULED\"},{\"questKey\":\"a:2\",\"end\":\"KILL\"}]}}")
                .getAsJsonObject());
        } finally {
            StoryEvent.quiet(false);
        }
        // SCHEDULED after a:1 must leave a:2 unreachable. The default CONFIRM, as in twoQuests,
        // keeps a:2 reachable.
        if (!scheduled.accepted() || !scheduled.event().reachable("a:1")
            || scheduled.event().reachable("a:2")
            || scheduled.event().transitionAfter("a:1") != StoryEvent.Transition.SCHEDULED
            || !twoQuests.accepted() || !twoQuests.event().reachable("a:2")) {
            complaints.add("a SCHEDULED transition must be accepted in the record and lock the quest"
                + " after it (no confirmation reaches it): " + scheduled.rejection());
        }
        // Dressing rolls must be repeatable for the same arguments and fall in [0, 1).
        // paprikaBlock yields nothing at 0.5 but a block at 0.01.
        if (!twoQuests.accepted()
            || twoQuests.event().transitionAfter("a:1") != StoryEvent.Transition.CONFIRM
            || twoQuests.event().transitionAfter("a:2") != StoryEvent.Transition.TRAVEL
            || SceneDressing.paprikaBlock(0.5D) != null
            || !SceneDressing.paprikaBlock(0.01D).m_60713_(net.minecraft.world.level.block.Blocks.f_50546_)
            || SceneDressing.roll(3, 4, 5L) != SceneDressing.roll(3, 4, 5L)
            || SceneDressing.roll(3, 4, 5L) < 0 || SceneDressing.roll(3, 4, 5L) >= 1) {
            complaints.add("the transition defaults (CONFIRM between quests, TRAVEL at the exit)"
                + " or the Paprika dressing do not hold: " + twoQuests.rejection());
        }
        // A phase is not executable unless the JSON marks it so, and the threshold 0.2 in sceneOk
        // must come through as written.
        if (!sound.accepted() || !sound.event().driven()
            || sound.event().scene().phases().get(0).executable()
            || sound.event().scene().phaseOf("a:1").threshold() != 0.2D) {
            complaints.add("the loader refused a sound scene, does not drive it, or marks a phase"
                + " executable by default: " + sound.rejection());
        }
        // Round trip through save and load. A stage saved without a combat point must load with
        // none.
        Stage scene = Stage.scene("saiyan_battlefield",
            new net.minecraft.resources.ResourceLocation("minecraft", "overworld"),
            new BlockPos(0, 70, 0), 14, 48, 128, battlefield.scene().actors(), null);
        Stage sceneBack = Stage.load("saiyan_battlefield", scene.save());
        net.minecraft.world.phys.Vec3 point = new net.minecraft.world.phys.Vec3(3.5D, 71.0D, -2.5D);
        // A combat point given to the stage must survive the record and become the first spawn's
        // position, the one Nappa takes.
        Stage pointed = Stage.load("saiyan_battlefield", scene.withCombatPoint(point).save());
        // calmUntil(1000) = 1240 means 240 ticks, the 12 s of rest at 20 ticks per second.
        // flightStep moves 0.6 at most. At distance 0.5 it takes the whole remaining offset (0.3,
        // 0.4). At 0.02 it stays put. A spared body lies 0.25 up at height 1.8 and at least 1.3 up
        // at height 10.
        if (pointed == null || pointed.combatPoint() == null
            || pointed.combatPoint().m_82554_(point) > 1e-9
            || pointed.firstSpawn().pos().m_82554_(point) > 1e-9
            || !"Nappa".equals(pointed.firstSpawn().actor())
            || sceneBack == null || sceneBack.combatPoint() != null
            || Stages.calmUntil(1000L) != 1240L
            || Stages.POWER_BALL_SKILL != DBSagasEntity.KiSkillType.BIG_BANG.getId()
            || Stages.flightStep(new net.minecraft.world.phys.Vec3(0, 70, 0),
                new net.minecraft.world.phys.Vec3(10, 70, 0), 0.6D)
                .m_82554_(new net.minecraft.world.phys.Vec3(0.6D, 0, 0)) > 1e-9
            || Stages.flightStep(new net.minecraft.world.phys.Vec3(0, 70, 0),
                new net.minecraft.world.phys.Vec3(0.3D, 70.4D, 0), 0.6D)
                .m_82554_(new net.minecraft.world.phys.Vec3(0.3D, 0.4D, 0)) > 1e-9
            || Stages.flightStep(new net.minecraft.world.phys.Vec3(0, 70, 0),
                new net.minecraft.world.phys.Vec3(0.02D, 70, 0), 0.6D).m_82556_() != 0.0D
            || Math.abs(Stages.lyingLift(StoryEvent.PhaseEnd.SPARED_RETREAT, 1.8D) - 0.25D) > 1e-9
            || Stages.lyingLift(StoryEvent.PhaseEnd.SPARED_RETREAT, 10.0D) < 1.3D) {
            complaints.add("the combat point does not survive the stage record or does not become"
                + " the waiting one's spot, or the fake moon's timeline (the change while it stands,"
                + " 12 s of rest, the attack before it sets) or the flight to the point drifts");
        }
        List<String> paprikaQuests = List.of("saiyan_saga:3", "saiyan_saga:4");
        List<String> gizardQuests = List.of("saiyan_saga:5", "saiyan_saga:6");
        java.util.Map<String, Integer> levelsSolo = new java.util.LinkedHashMap<>();
        java.util.Map<String, Integer> levelsLow = new java.util.LinkedHashMap<>();
        java.util.Map<String, Integer> levelsParty = new java.util.LinkedHashMap<>();
        levelsSolo.put("A", 40);
        levelsLow.put("A", 39);
        levelsParty.put("A", 45);
        levelsParty.put("B", 39);
        // Party A 45 and B 39 against level 40 must name B with the party key. Solo A 39 gets the
        // single-player key. The false flag refuses even a qualified solo player with the ground
        // key.
        Stages.Gate gateParty = Stages.sceneGate(duel, 40, true, levelsParty);
        Stages.Gate gateLow = Stages.sceneGate(duel, 40, true, levelsLow);
        Stages.Gate gateGround = Stages.sceneGate(duel, 40, false, levelsSolo);
        net.minecraft.nbt.CompoundTag noted = new net.minecraft.nbt.CompoundTag();
        // Owing the same state again keeps the note. Owing a different quest and state clears it.
        StoryState.owe(noted, "vegeta_duel", "saiyan_saga:6", "TRANSFORM_PENDING");
        StoryState.setOwedNote(noted, "why");
        StoryState.owe(noted, "vegeta_duel", "saiyan_saga:6", "TRANSFORM_PENDING");
        boolean noteKept = "why".equals(StoryState.owedNote(noted));
        StoryState.owe(noted, "vegeta_duel", "saiyan_saga:5", "POWER_BALL");
        boolean noteCleared = StoryState.owedNote(noted).isEmpty();
        // standsAt depends on where the quest sits in the sequence, on the given index, and on the
        // flag. A quest outside the sequence never places the actor.
        if (!WaitingActor.standsAt(paprikaQuests, 1, "saiyan_saga:3", true)
            || WaitingActor.standsAt(paprikaQuests, 1, "saiyan_saga:4", true)
            || !WaitingActor.standsAt(paprikaQuests, 1, "saiyan_saga:4", false)
            || WaitingActor.standsAt(gizardQuests, 0, "saiyan_saga:5", true)
            || !WaitingActor.standsAt(gizardQuests, 0, "saiyan_saga:5", false)
            || WaitingActor.standsAt(gizardQuests, 0, "saiyan_saga:6", true)
            || WaitingActor.standsAt(gizardQuests, 0, "saiyan_saga:6", false)
            || !WaitingActor.standsAt(gizardQuests, -1, "saiyan_saga:6", true)
            || WaitingActor.standsAt(gizardQuests, 0, "other:1", false)
            || Stages.sceneGate(duel, 40, true, levelsSolo) != null
            || Stages.sceneGate(duel, 30, true, levelsLow) != null
            || gateLow == null || !gateLow.key().endsWith("level_needed")
            || gateParty == null || !"B".equals(gateParty.below())
            || !gateParty.key().endsWith("level_needed_party")
            || gateGround == null || !gateGround.key().endsWith("ground_not_ready")
            || Stages.sceneGate(battlefield, 0, false, levelsLow) != null
            || Math.abs(Stages.lyingLift(StoryEvent.PhaseEnd.DISABLED_THEN_EXECUTED, 2.8D)
                - 0.25D) > 1e-9
            || Stages.holdRadius(14, 6.5D, true) != 20
            || Stages.holdRadius(14, 0.6D, false) != 14
            || Stages.holdRadius(30, 6.5D, true) != 30
            || !noteKept || !noteCleared) {
            complaints.add("the Gizard review fixes drift: the waiting actor must stand by the quest's"
                + " place in the sequence, the gate must count every member, an executed one lies"
                + " 0.25 up, the preparation must hold what the search reads, a new owed state forgets its note");
        }
        // Hoehen der Spalten unter dem Koerper; MIN_VALUE = kein Boden in der Spalte.
        final int noGround = Integer.MIN_VALUE;
        // Nine column heights below a body whose feet start at 70. Feet rest one above the highest
        // support: all 66 gives 67, a 70 gives 71, a 72 gives 73. A lone dip at 66 does not lower
        // them. A column up to 75 is refused, and so is a body with no ground at all.
        int[] flat = {69, 69, 69, 69, 69, 69, 69, 69, 69};
        int[] narrow = {69, 69, 69, 69, 66, 69, 69, 69, 69};
        int[] wide = {66, 66, 66, 66, 66, 66, 66, 66, 66};
        int[] heap = {69, 69, 70, 69, 69, 69, 69, 69, 69};
        int[] pile = {69, 69, 69, 69, 72, 69, 69, 69, 69};
        int[] pillar = {69, 69, 69, 69, 75, 69, 69, 69, 69};
        int[] none = {noGround, noGround, noGround, noGround, noGround, noGround, noGround,
            noGround, noGround};
        if (WaitingActor.restingFeet(flat, 70) != 70 || !WaitingActor.restingWhy(flat, 70).isEmpty()
            || WaitingActor.restingFeet(narrow, 70) != 70
            || !WaitingActor.restingWhy(narrow, 70).isEmpty()
            || WaitingActor.restingFeet(wide, 70) != 67
            || !WaitingActor.restingWhy(wide, 70).isEmpty()
            || WaitingActor.restingFeet(heap, 70) != 71
            || !WaitingActor.restingWhy(heap, 70).isEmpty()
            || WaitingActor.restingFeet(pile, 70) != 73
            || !WaitingActor.restingWhy(pile, 70).isEmpty()
            || WaitingActor.restingWhy(pillar, 70).isEmpty()
            || WaitingActor.restingFeet(none, 70) != noGround
            || WaitingActor.restingWhy(none, 70).isEmpty()) {
            complaints.add("the resting rule drifts: a body must rest on the highest support under it"
                + " (rim, floor, heap), and a column in the body or no ground must refuse it");
        }
        java.util.function.Predicate<String> noneDone = q -> false;
        java.util.function.Predicate<String> threeDone = q -> "saiyan_saga:8".equals(q);
        // Ring spots must lie 6 to 10 blocks out horizontally, and spots 0 and 3 at least 8 apart.
        Vec3 ring0 = SpawnPlans.ringSpot(new Vec3(0, 70, 0), 0, 6, 6, 10);
        Vec3 ring3 = SpawnPlans.ringSpot(new Vec3(0, 70, 0), 3, 6, 6, 10);
        double d0 = Math.hypot(ring0.f_82479_, ring0.f_82481_);
        double d3 = Math.hypot(ring3.f_82479_, ring3.f_82481_);
        // -1 marks a missing Vegeta spawn, so the check below fails instead of throwing. The
        // expected gap between the two actors is 9.
        double rows = sceneBack != null && sceneBack.spawnOf("Vegeta") != null
            ? sceneBack.spawnOf("Vegeta").pos().m_82554_(sceneBack.firstSpawn().pos()) : -1;
        // Nur die horizontale Lage zaehlt.
        double nappaOut = sceneBack == null ? 99 : Math.hypot(
            sceneBack.firstSpawn().pos().f_82479_ - 0.5, sceneBack.firstSpawn().pos().f_82481_ - 0.5);
        // Both actors must stand within the crater radius 14, measured from the middle of the
        // centre block (0.5, 0.5).
        double vegetaOut = sceneBack == null || sceneBack.spawnOf("Vegeta") == null ? 99
            : Math.hypot(sceneBack.spawnOf("Vegeta").pos().f_82479_ - 0.5,
                sceneBack.spawnOf("Vegeta").pos().f_82481_ - 0.5);
        // The battlefield moves from saiyan_saga:8 to saiyan_saga:9, and nothing follows 9. The
        // widened band starts at 1500, adds 750 per step, and has stopped growing at 6000 by step
        // 9. The minimum stays 600.
        boolean ringOk = sceneBack != null && sceneBack.actorSpawns().size() == 2
            && "Nappa".equals(sceneBack.firstSpawn().actor())
            && "Vegeta".equals(sceneBack.actorSpawns().get(1).actor())
            && Math.abs(rows - 9) <= 1e-9 && nappaOut <= 14 && vegetaOut <= 14
            && sceneBack.artifacts().isEmpty()
            && !sceneBack.arrival() && sceneBack.spawnOf("Vegeta") != null
            && sceneBack.craterRadius() == 14
            && "saiyan_saga:8".equals(battlefield.currentQuest(noneDone))
            && "saiyan_saga:9".equals(battlefield.currentQuest(threeDone))
            && "saiyan_saga:9".equals(battlefield.questAfter("saiyan_saga:8"))
            && battlefield.questAfter("saiyan_saga:9").isEmpty()
            && battlefield.actorWithRole(StoryEvent.ActorRole.EXECUTIONER) != null
            && d0 >= 5.99D && d0 <= 10.01D && d3 >= 5.99D && d3 <= 10.01D && ring0.m_82554_(ring3) >= 8.0D
            && Stages.reachesThreshold(20, 6, 100, 0.15D)
            && !Stages.reachesThreshold(20, 4, 100, 0.15D)
            && Stages.widened(WIDENING_BAND, 0).maxDistance() == 1500
            && Stages.widened(WIDENING_BAND, 1).maxDistance() == 2250
            && Stages.widened(WIDENING_BAND, 9).maxDistance() == 6000
            && Stages.widened(WIDENING_BAND, 1).minDistance() == 600
            && "paprika_wasteland".equals(battlefield.placement().anchor())
            && battlefield.placement().maxDistance() <= 24
            && StageSite.landmark("paprika_wasteland")
            && !StageSite.landmark("east_city") && CrashSite.toleranceOf("open") == 0.2D
            && CrashSite.toleranceOf("") == 0.0D && !CrashSite.rockyGround(net.minecraft.world.level.block.Blocks.f_50069_.m_49966_());
        if (!ringOk) {
            complaints.add("the scene plan, the sequence, the ring or the threshold do not read"
                + " as Kanon/03 writes them: " + sceneBack);
        }
    }

    /**
     * Base band for the widening checks. It reads back as minimum 600 and maximum 1500 at step 0.
     */
    private static final StoryEvent.Placement WIDENING_BAND =
        new StoryEvent.Placement("spawn", 600, 1500, 512);
}
