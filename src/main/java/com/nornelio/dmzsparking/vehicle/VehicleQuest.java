package com.nornelio.dmzsparking.vehicle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.quest.SafeQuestInstaller;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Bulma's CC ship side quest.
 *
 * <p>The quest is shipped as a resource and installed into the world's
 * DragonMineZ quest folder before the server starts.  It sits behind
 * DragonMineZ's {@code saiyan_saga} quest 15 and rewards with the command
 * {@value #REWARD_COMMAND}, which gives the ship.</p>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class VehicleQuest {

    private VehicleQuest() {}

    /**
     * The leading slash makes the path absolute on the classpath rather than relative to this
     * class's package.
     */
    static final String RESOURCE = "/dmzsparking/vehicle/bulma_cc_ship.json";

    /** Where the quest is installed, relative to the DragonMineZ folder. */
    static final String FILE = "sidequests/tech/dmzsparking_bulma_cc_ship.json";

    /** The reward command, without a leading slash. */
    static final String REWARD_COMMAND = "dmzsparking vehicle reward cc_bulma";

    /**
     * A missing resource becomes FileNotFoundException, so callers handle one IOException rather
     * than a null stream.
     */
    static JsonObject content() throws IOException {
        try (InputStream in = VehicleQuest.class.getResourceAsStream(RESOURCE)) {
            if (in == null)
                throw new FileNotFoundException(RESOURCE);
            // A top level that is not a JSON object throws a RuntimeException, which both callers
            // catch.
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        // The DragonMineZ folder and the ledger are both resolved against this world path.
        Path world = event.getServer().m_129843_(LevelResource.f_78182_);
        try {
            // The ledger lives in the mod's own folder, apart from the quests it installs.
            var outcome = SafeQuestInstaller.install(world.resolve("dragonminez"),
                    world.resolve("dmzsparking").resolve("quest_ledger.json"),
                    new SafeQuestInstaller.Entry(FILE, "", content()));
            DMZSparking.LOGGER.info("[Quest] {}: {}", FILE, outcome);
        } catch (IOException | RuntimeException e) {
            // A missing quest is not a reason to refuse the world.
            DMZSparking.LOGGER.error("[Quest] Bulma's CC ship quest not installed: {}", e.toString());
        }
    }

    // --- mechanical self-test ------------------------------------------

    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        try {
            JsonObject q = content();
            // Only the first reward is checked; a missing member throws and is reported below.
            var reward = q.getAsJsonArray("rewards").get(0).getAsJsonObject();
            if (!REWARD_COMMAND.equals(reward.get("command").getAsString()))
                wrong.add("Bulma's CC quest rewards with '" + reward.get("command").getAsString()
                        + "', not the command that gives the ship");
            // Behind the mainline quest that asks for it.
            var pre = q.getAsJsonObject("prerequisites").getAsJsonArray("conditions")
                    .get(0).getAsJsonObject();
            // Only the first prerequisite condition is checked.
            if (!"saiyan_saga".equals(pre.get("sagaId").getAsString())
                    || pre.get("questId").getAsInt() != 15)
                wrong.add("Bulma's CC quest is not behind DragonMineZ' saiyan quest 15");
            // An identity carrying the mod's prefix.
            if (!q.get("id").getAsString().startsWith("dmzsparking_")
                    || !FILE.contains("dmzsparking_"))
                wrong.add("Bulma's CC quest does not carry our prefix");
        } catch (IOException | RuntimeException e) {
            // Any read or shape error becomes one entry instead of aborting the self-test.
            wrong.add("Bulma's CC quest does not read: " + e);
        }
        return wrong;
    }
}
