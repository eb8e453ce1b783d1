/*
 * Spawns a crowd of quest NPC spectators around an arena, using seat offsets from a bundled JSON
 * file. read() parses that file once and caches the result in seating and hasRead. serverStopped
 * clears the cache so the next server run reads the file again. The public set(level, corner)
 * first sets the shared center field and then calls the private set for each seat. The private set
 * uses center to turn each NPC toward the ring, so it must only be called after center has been
 * assigned.
 */
package com.nornelio.dmzsparking.arena;

import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Die Zuschauer auf den Rängen des universellen Kampffelds.
 *
 * <p>Die Plätze stehen in {@code universal_arena.json}; jeder Platz bekommt einen
 * {@code quest_npc} mit Marker-Tag. Stehen bereits Zuschauer in der Nähe, wird
 * nichts nachgesetzt.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Spectators {

    /** Tag jedes Publikums-NPCs. */
    public static final String MARKER = "dmzsparking.publikum";

    /** Zusatz-Tag für Zeno. */
    public static final String MARKER_ZENO = "dmzsparking.zeno";

    /**
     * The leading slash makes this a classpath-absolute path, resolved through DMZSparking.class.
     */
    private static final String PATH = "/data/dmzsparking/structures/universal_arena.json";

    /** Nach dem Serverende wird die Sitzordnung neu eingelesen. */
    @SubscribeEvent
    public static void serverStopped(net.minecraftforge.event.server.ServerStoppedEvent event) {
        seating = null;
        // Clearing hasRead is what lets read() parse the file again; seating alone would not
        // trigger a re-read.
        hasRead = false;
        center = null;
    }

    private static final net.minecraft.resources.ResourceLocation QUEST_NPC =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dragonminez", "quest_npc");

    /**
     * Groups are processed in this order. A group missing from "plaetze" is skipped, and only
     * "zeno" gets the special id and extra tag.
     */
    private static final java.util.List<String> GROUPS =
            java.util.List.of("u7", "u6", "loge", "zeno", "zuschauer");

    private static JsonObject seating;
    /**
     * This flag is kept apart from seating so that a failed read, which leaves seating null, is
     * not retried until the server stops.
     */
    private static boolean hasRead;

    private Spectators() {}

    private static JsonObject read() {
        if (hasRead) {
            return seating;
        }
        // The flag is set before the attempt, so a missing or broken file is logged once per
        // server run and later calls just return null.
        hasRead = true;
        try (java.io.InputStream in = DMZSparking.class.getResourceAsStream(PATH)) {
            if (in == null) {
                DMZSparking.LOGGER.warn("[Spectators] {} is missing.", PATH);
                return null;
            }
            seating = JsonParser.parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (Exception exception) {
            DMZSparking.LOGGER.error("[Spectators] Seating is unreadable.", exception);
        }
        return seating;
    }

    /**
     * Stellt die Zuschauer auf. Die Plätze sind relativ zur {@code ringmitte}
     * angegeben, die ihrerseits relativ zur Ecke der Arena liegt.
     */
    public static void set(ServerLevel level, BlockPos cornerPos) {
        JsonObject data = read();
        if (data == null) {
            return;
        }
        EntityType<?> variant = ForgeRegistries.ENTITY_TYPES.getValue(QUEST_NPC);
        if (variant == null) {
            DMZSparking.LOGGER.warn("[Spectators] {} is not registered.", QUEST_NPC);
            return;
        }

        // Stehen schon Zuschauer im Umkreis, bleibt alles, wie es ist
        AABB surroundings = new AABB(cornerPos).m_82377_(300.0, 150.0, 300.0);
        // If any entity carrying MARKER is inside the box around the corner, nothing is spawned,
        // so repeated calls do not stack duplicate crowds.
        if (!level.m_6249_((Entity) null, surroundings, entity -> entity.m_19880_().contains(MARKER)).isEmpty()) {
            return;
        }

        JsonArray middle = data.getAsJsonArray("ringmitte");
        // Example: corner (100,64,200) with ringmitte [10,2,-5] gives center (110,66,195); seat
        // offsets are then added to this center.
        center = cornerPos.m_7918_(middle.get(0).getAsInt(), middle.get(1).getAsInt(), middle.get(2).getAsInt());
        JsonObject places = data.getAsJsonObject("plaetze");
        int placed = 0;
        for (String group : GROUPS) {
            if (!places.has(group)) {
                continue;
            }
            // Figure i fills slot i. Extra figures are ignored, and if there are fewer figures
            // than slots, the loop stops and the remaining seats stay empty.
            List<FigureSpec> figures = names(data, group);
            JsonArray slots = places.getAsJsonArray(group);
            for (int i = 0; i < slots.size(); i++) {
                if (i >= figures.size()) {
                    DMZSparking.LOGGER.info(
                            "[Spectators] Group {} has {} markers but only {} figures - the remaining seats stay empty.",
                            group, slots.size(), figures.size());
                    break;
                }
                JsonArray offset = slots.get(i).getAsJsonArray();
                BlockPos at = center.m_7918_(
                        offset.get(0).getAsInt(), offset.get(1).getAsInt(), offset.get(2).getAsInt());
                if (set(level, variant, at, figures.get(i), "zeno".equals(group))) {
                    // Only successful spawns are counted, so the logged total can be lower than
                    // the number of slots.
                    placed++;
                }
            }
        }
        DMZSparking.LOGGER.info("[Spectators] {} spectators placed, ring centre at {}.", placed, center);
    }

    private record FigureSpec(String key, String name) {}

    /**
     * Each element of the top-level array named after the group must be an array whose first two
     * entries are strings.
     */
    private static List<FigureSpec> names(JsonObject data, String group) {
        List<FigureSpec> figures = new ArrayList<>();
        data.getAsJsonArray(group).forEach(element -> {
            JsonArray pairOne = element.getAsJsonArray();
            figures.add(new FigureSpec(pairOne.get(0).getAsString(), pairOne.get(1).getAsString()));
        });
        return figures;
    }

    private static BlockPos center = BlockPos.f_121853_;

    private static boolean set(
            ServerLevel level,
            EntityType<?> variant,
            BlockPos at,
            FigureSpec figureData,
            boolean isZeno) {
        if (!(variant.m_20615_(level) instanceof QuestNPCEntity npc)) {
            return false;
        }
        String shapeData = figureData.key();
        // Zeno gets the fixed id "zeno"; any other key such as "goku" becomes "dmzsparking_goku".
        // The same key also selects the model and texture.
        npc.setNpcId(isZeno ? "zeno" : "dmzsparking_" + shapeData);
        npc.setNpcModel(shapeData);
        npc.setNpcTexture(shapeData);

        // Blick zur Ringmitte
        float yawAngle = (float) (Mth.m_14136_(
                center.m_123343_() - at.m_123343_(), center.m_123341_() - at.m_123341_()) * (180.0 / Math.PI))
                - 90.0F;
        // The yaw above is the atan2 angle from seat to center, converted to degrees and reduced
        // by 90. Example: center 10 blocks toward +z with dx 0 gives 90 - 90 = 0. Adding 0.5
        // places the NPC in the middle of the block.
        npc.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, yawAngle, 0.0F);
        npc.m_5616_(yawAngle);
        npc.m_5618_(yawAngle);

        // The check in the public set looks for this tag to detect an existing crowd.
        npc.m_20049_(MARKER);
        if (isZeno) {
            npc.m_20049_(MARKER_ZENO);
        }
        npc.m_20331_(true);
        npc.m_21530_();
        npc.m_21557_(true);
        npc.m_20242_(true);

        ArenaSpawnGuard.ours(npc);

        // The result of adding the entity to the level decides whether it counts as placed.
        return level.m_7967_(npc);
    }
}
