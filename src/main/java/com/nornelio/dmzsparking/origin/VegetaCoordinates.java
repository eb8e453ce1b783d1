package com.nornelio.dmzsparking.origin;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.galaxy.GalaxyState;
import com.nornelio.dmzsparking.quest.SafeQuestInstaller;
import com.nornelio.dmzsparking.story.PodBlocker;
import com.nornelio.dmzsparking.story.StructurePods;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Vegeta's coordinates: a side quest that leads to DragonMineZ' {@code dragonminez:vegeta_pod}
 * and then to Bulma, and whose completion unlocks Vegeta. The quest file is installed into the
 * world's DragonMineZ folder through SafeQuestInstaller. When the quest starts, a known pod is
 * pointed out and tracked, a pod still being planned makes the quest wait, and a pod that will
 * never generate gives the coordinates without the quest.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class VegetaCoordinates {

    /**
     * The same key is matched against started and completed quest keys, is set as the tracked
     * quest, and must equal the json's "id", which check() verifies.
     */
    static final String ID = "dmzsparking_vegeta_coordinates";
    static final String RESOURCE = "/dmzsparking/vegeta/vegeta_coordinates.json";
    /**
     * Resolves to sidequests/exploration/dmzsparking_vegeta_coordinates.json, relative to the
     * world's dragonminez folder.
     */
    static final String FILE = "sidequests/exploration/" + ID + ".json";

    /** the last quest of DragonMineZ' Saiyan saga - this quest sits behind it. */
    static final int SAGA_END = 16;

    /** the pod structure - only pointed out, DragonMineZ builds it. */
    static final String POD = "dragonminez:vegeta_pod";

    private VegetaCoordinates() { }

    /**
     * Reads the bundled file on every call. A missing resource throws FileNotFoundException, and a
     * file that is not a JSON object throws a RuntimeException. Both callers catch these.
     */
    static JsonObject content() throws IOException {
        try (InputStream in = VegetaCoordinates.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new FileNotFoundException(RESOURCE);
            }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        Path world = event.getServer().m_129843_(LevelResource.f_78182_);
        try {
            SafeQuestInstaller.Outcome outcome = SafeQuestInstaller.install(
                    world.resolve("dragonminez"),
                    world.resolve("dmzsparking").resolve("quest_ledger.json"),
                    new SafeQuestInstaller.Entry(FILE, "", content()));
            DMZSparking.LOGGER.info("[Quest] {}: {}", FILE, outcome);
        } catch (IOException | RuntimeException failure) {
            // RuntimeException too: a broken quest json must not crash the server start.
            DMZSparking.LOGGER.error("[Quest] Vegeta's coordinates quest not installed: {}", failure.toString());
        }
    }

    // ---- the structure handshake: the quest runs, waits, or the coordinates are given --------

    @SubscribeEvent
    public static void onQuestStart(DMZEvent.QuestStartEvent event) {
        ServerPlayer player = event.getPlayer();
        // Any other quest's start passes through untouched, and so does an event without a player.
        if (player == null || !ID.equals(event.getQuestKey())) {
            return;
        }
        if (knows(player)) { // the way is already known: the quest is not started again
            event.setCanceled(true);
            player.m_213846_(Component.m_237115_("prologue.dmzsparking.vegeta.coordinates.known"));
            return;
        }

        // 1. known - point it out, never generate it.
        StructurePods.Found pod = StructurePods.known(player.m_20194_(), POD);
        // A pod that is already known leaves the event uncancelled, so the quest starts and is
        // tracked toward that pod.
        if (pod.found()) {
            player.m_213846_(Component.m_237110_(
                    "prologue.dmzsparking.vegeta.coordinates.pod", pod.ground().m_123341_(), pod.ground().m_123343_()));
            track(player); // the quest becomes the tracked one.
            return;
        }
        // 2. not yet generated, but a pod is planned - finding it is the quest.
        // 3. never will generate - the coordinates are given without the quest, with a log line,
        // so there is never a quest that can not be completed.
        PodBlocker.Assessment plan = PodBlocker.assess(player.m_20194_());
        // Both the pod lookup and the plan verdict are consulted. PLANNING from either one wins.
        Act act = act(pod.why(), plan.verdict());
        // Not cancelling is what lets the quest start. Finding the planned pod is its objective.
        if (act == Act.QUEST) {
            return;
        }
        if (act == Act.WAIT) {
            // the plan is still running: the quest is held back for now, and the log
            // points to the blockers command.
            event.setCanceled(true);
            player.m_213846_(Component.m_237115_("prologue.dmzsparking.vegeta.coordinates.planning"));
            DMZSparking.LOGGER.info("[Story] {} waits for {}: {} - see /dmzsparking story blockers.",
                    ID, POD, plan.evidence());
            return;
        }

        // no pod for good: an unlock, not a quest.
        event.setCanceled(true);
        DMZSparking.LOGGER.warn("[Story] {}: {} is missing for good ({}) - Vegeta's coordinates given to {} without the quest.",
                ID, POD, plan.evidence(), player.m_36316_().getName());
        player.m_213846_(Component.m_237115_("prologue.dmzsparking.vegeta.coordinates.nopod"));
        // When the planet is destroyed, grant does nothing, so the player only sees the nopod
        // line. The quest stays cancelled.
        grant(player, "no " + POD + " in this world (" + pod.why() + ") - given without the quest");
    }

    @SubscribeEvent
    public static void onQuestCompleted(DMZEvent.QuestCompletedEvent event) {
        ServerPlayer player = event.getPlayer();
        // Completion always goes through grant, which keeps the destroyed-planet rule.
        if (player != null && ID.equals(event.getQuestKey())) {
            grant(player, "the pod's navigation data decoded");
        }
    }

    /** A quest already finished without the unlock is granted at login. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The knows check comes first, so questDone is only asked for players who are still
        // locked.
        if (event.getEntity() instanceof ServerPlayer player && !knows(player)
                && SaiyanPrologue.questDone(player, ID)) {
            grant(player, "the pod's navigation data decoded before this login");
        }
    }

    /** The pod is the quest's destination, so the quest becomes the tracked one and is synced. */
    private static void track(ServerPlayer player) {
        // A player without the stats capability is neither tracked nor synced. The sync sends the
        // new tracked id to the client.
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
            data.getPlayerQuestData().setTrackedQuestId(ID);
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        });
    }

    static Act act(StructurePods.Why why, PodBlocker.Verdict plan) {
        // PLANNING is tested before the switch, so it overrides any other verdict. For example,
        // (PLANNING, NO_PLACE) gives WAIT, which checkAct asserts.
        if (why == StructurePods.Why.PLANNING || plan == PodBlocker.Verdict.PLANNING) {
            return Act.WAIT; // a plan is still running
        }
        return switch (plan) {
            case PRESENT, PLANNED, BUILT -> Act.QUEST; // it stands in the plan, it only has to generate
            // Every other verdict, including any added later, falls to GRANT. This means no player
            // is left with a quest that can not be completed.
            default -> Act.GRANT;
        }; // gone for good - given without the quest, with the reason on the log.
    }

    /** Guard: the unlock is never granted twice. */
    static boolean knows(ServerPlayer player) {
        // The unlock counts as known only while this exact tag string is present on the player.
        return player.m_19880_().contains("dmzsparking.vegeta_unlocked");
    }

    private static void grant(ServerPlayer player, String why) {
        if (SaiyanPrologue.planet(player.m_20194_()) == GalaxyState.PlanetState.DESTROYED) {
            return; // no unlock while the planet is destroyed
        }
        // The unlock line is shown only when unlock reports true.
        if (SaiyanPrologue.unlock(player, why)) {
            player.m_213846_(Component.m_237115_("prologue.dmzsparking.vegeta.unlock.coordinates"));
        }
    }

    // ---- check: the quest file and the decision rules; world generation is only seen in a save --

    static List<String> check() {
        // An empty result means every rule held.
        List<String> wrong = new ArrayList<>();

        try {
            JsonObject q = content();
            // A missing member makes this chain throw. That throw is caught below as a single
            // "does not read" entry.
            JsonObject pre = q.getAsJsonObject("prerequisites").getAsJsonArray("conditions").get(0).getAsJsonObject();
            if (!"saiyan_saga".equals(pre.get("sagaId").getAsString()) || pre.get("questId").getAsInt() != SAGA_END) {
                wrong.add("Vegeta's coordinates quest is not behind DragonMineZ' last Saiyan saga quest " + SAGA_END);
            }
            if (!ID.equals(q.get("id").getAsString())) {
                wrong.add("Vegeta's coordinates quest does not carry the id " + ID);
            }
            JsonArray goals = q.getAsJsonArray("objectives");
            // Exactly two objectives, in this order: the pod structure first, then a TALK_TO.
            if (goals.size() != 2
                    || !"STRUCTURE".equals(goals.get(0).getAsJsonObject().get("type").getAsString())
                    || !POD.equals(goals.get(0).getAsJsonObject().get("structure").getAsString())
                    || !"TALK_TO".equals(goals.get(1).getAsJsonObject().get("type").getAsString())) {
                wrong.add("Vegeta's coordinates quest is not the pod, then Bulma");
            }
            // An absent "rewards" array and an empty one both pass.
            if (q.has("rewards") && q.getAsJsonArray("rewards").size() > 0) {
                wrong.add("Vegeta's coordinates quest gives a reward of its own - knowing the way is the"
                        + " reward, no ship, no points");
            }
        } catch (IOException | RuntimeException broken) { // a broken file must not crash the report
            wrong.add("Vegeta's coordinates quest does not read: " + broken);
        }
        // The decision rules are checked even when the file does not read.
        wrong.addAll(checkAct());

        return wrong;
    }

    /** The decision rules, judged on synthetic facts: pure functions, nothing generates. */
    static List<String> checkAct() {
        List<String> wrong = new ArrayList<>();
        // The lookup reason is fixed at NO_PLACE, so in the table only the plan verdict decides
        // the act.
        StructurePods.Why none = StructurePods.Why.NO_PLACE;
        PodBlocker.Plan running = new PodBlocker.Plan(true, false, null, false, false);
        PodBlocker.Plan gaveUp = new PodBlocker.Plan(true, true, null, false, true);
        PodBlocker.Plan held = new PodBlocker.Plan(true, true, new ChunkPos(40, -12), false, false);
        // Columns: label, plan, third Facts argument, fourth Facts argument, fifth Facts argument,
        // expected act. Only the datapack row sets the fourth to false and the fifth to null. Only
        // the "switched off" row sets the third to false.
        Object[][] cases = {
                {"plan running", running, Boolean.TRUE, true, 77_889_900, Act.WAIT},
                {"no plan file yet", PodBlocker.Plan.ABSENT, Boolean.TRUE, true, 77_889_900, Act.WAIT},
                {"structure set parked by a datapack", PodBlocker.Plan.ABSENT, Boolean.TRUE, false, (Integer) null, Act.GRANT},
                {"finished plan gave it up", gaveUp, Boolean.TRUE, true, 77_889_900, Act.GRANT},
                {"structures switched off", PodBlocker.Plan.ABSENT, Boolean.FALSE, true, 77_889_900, Act.GRANT},
                {"planned, not generated yet", held, Boolean.TRUE, true, 77_889_900, Act.QUEST},
        };
        for (Object[] c : cases) {
            PodBlocker.Verdict v = PodBlocker.judge(new PodBlocker.Facts(
                    true, false, (Boolean) c[2], (Boolean) c[3], (Integer) c[4], (PodBlocker.Plan) c[1], null)).verdict();
            if (act(none, v) != c[5]) {
                wrong.add("Vegeta's coordinates: '" + c[0] + "' (" + v + ") is not " + c[5]);
            }
        }
        // This is the override taken alone: a pod still being planned waits even when the plan
        // says NO_PLACE.
        if (act(StructurePods.Why.PLANNING, PodBlocker.Verdict.NO_PLACE) != Act.WAIT) {
            wrong.add("Vegeta's coordinates: a pod still being planned unlocks in its place");
        }
        return wrong;
    }

    enum Act { WAIT, QUEST, GRANT }
}
