package com.nornelio.dmzsparking.dragonballs;

import com.dragonminez.common.dragonball.DragonBallDefinitions;
import com.dragonminez.common.dragonball.DragonBallSetDefinition;
import com.dragonminez.common.init.block.custom.DragonBallBlock;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The stone look of the dragon balls on the client: an item model override driven by the
 * {@code dmzsparking:stone} property, and stone block textures for the ball blocks, both used
 * only for sets that {@link BallRest} knows as stone and only when the files are shipped.
 */
public final class StoneBallsClient {

    private StoneBallsClient() {}

    /** The item model override predicate. */
    static final ResourceLocation PROPERTY = new ResourceLocation("dmzsparking", "stone");

    /** The stone ball's item model and its sprite. */
    static final String ITEM_MODEL = "dmzsparking:item/stone_dball";
    static final ResourceLocation ITEM_SPRITE =
            new ResourceLocation("dmzsparking", "textures/item/stone_dball.png");

    /** The textures of the stone ball blocks, one per ball model. */
    static final ResourceLocation BLOCK =
            new ResourceLocation("dmzsparking", "textures/block/stone_dballblock.png");
    static final ResourceLocation BLOCK_NAMEK =
            new ResourceLocation("dmzsparking", "textures/block/stone_dballnamekblock.png");

    /** The model behind each set, which the texture follows. */
    static final ResourceLocation GEO = new ResourceLocation("dragonminez", "geo/block/dball.geo.json");
    static final ResourceLocation GEO_NAMEK = new ResourceLocation("dragonminez", "geo/block/dballnamek.geo.json");

    /** Whether a file is on the class path, looked up once per file. */
    private static final Map<ResourceLocation, Boolean> SHIPPED = new ConcurrentHashMap<>();

    static boolean shipped(ResourceLocation file) {
        // A miss is cached as false too, so a file that turns up later is not seen until restart.
        // Only files visible to this class's loader count.
        return SHIPPED.computeIfAbsent(file, f -> StoneBallsClient.class.getClassLoader()
                .getResource("assets/" + f.m_135827_() + "/" + f.m_135815_()) != null);
    }

    /**
     * The stone texture for a ball block of a stone set, else {@code null}; also {@code null}
     * when the texture file is not shipped.
     */
    public static ResourceLocation blockTexture(String setId, ResourceLocation model) {
        if (!BallRest.Known.stone(setId)) {
            return null;
        }
        // Only DragonMineZ' two ball models have stone textures; any other model gives null even
        // for a stone set.
        ResourceLocation stone = GEO.equals(model) ? BLOCK
                : GEO_NAMEK.equals(model) ? BLOCK_NAMEK : null;
        return stone != null && shipped(stone) ? stone : null;
    }

    /**
     * Adds the stone override to a dragon ball's item model, or {@code null} when the path is not
     * a ball item model or the stone sprite is not shipped.
     */
    public static String withStoneOverride(String path, String json) {
        // The cheap path checks run before the class-path lookup. A null json never gets an
        // override.
        if (json == null || !path.startsWith("models/item/") || !path.endsWith(".json")
                || !shipped(ITEM_SPRITE)) {
            return null;
        }
        // Strips the prefix and suffix, e.g. "models/item/dball4.json" gives "dball4".
        String name = path.substring("models/item/".length(), path.length() - ".json".length());
        boolean ball = false;
        for (DragonBallSetDefinition set : DragonBallDefinitions.getBallSets()) {
            // The item name must equal a ball's block registry name. Every set is scanned, with no
            // early exit.
            ball |= set.getBlockRegistryNamesByStar().containsValue(name);
        }
        return ball ? addOverride(json) : null;
    }

    /** Appends the stone override to the model's overrides. */
    static String addOverride(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        // Existing overrides are kept. The stone one goes last, so it wins over any earlier
        // override that also matches.
        JsonArray overrides = root.has("overrides") ? root.getAsJsonArray("overrides") : new JsonArray();
        JsonObject predicate = new JsonObject();
        // The value 1 matches the 1f the property returns for stone sets.
        predicate.addProperty(PROPERTY.toString(), 1);
        JsonObject override = new JsonObject();
        override.add("predicate", predicate);
        // Same text as ITEM_MODEL; the two must stay in step.
        override.addProperty("model", "dmzsparking:item/stone_dball");
        overrides.add(override);
        // Needed only when the array was new; re-adding an existing array changes nothing.
        root.add("overrides", overrides);
        return root.toString();
    }

    /** Registers the stone property on every dragon ball item. */
    @Mod.EventBusSubscriber(modid = "dmzsparking", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {

        @SubscribeEvent
        public static void onSetup(FMLClientSetupEvent event) {
            event.enqueueWork(() -> {
                int n = 0;
                for (Item item : ForgeRegistries.ITEMS) {
                    // an item placing a dragon ball block
                    if (item instanceof BlockItem block && block.m_40614_() instanceof DragonBallBlock ball) {
                        // The set id is fixed per item, but stone status is looked up on each
                        // evaluation. A set that becomes known later therefore switches look
                        // without registering again.
                        String set = ball.getBallSetId();
                        ItemProperties.register(item, PROPERTY, (stack, level, entity, seed) ->
                                BallRest.Known.stone(set) ? 1f : 0f);
                        n++;
                    }
                }
                // Runs once, at setup. The shipped results are cached from here on.
                DMZSparking.LOGGER.info("[Dragon] stone look: {} ball items, sprite {}, block textures {}/{}.", n,
                        shipped(ITEM_SPRITE) ? "shipped" : "not shipped",
                        shipped(BLOCK) ? "shipped" : "not shipped",
                        shipped(BLOCK_NAMEK) ? "shipped" : "not shipped");
            });
        }
    }

    /** Forgets the known stone sets when the player logs out. */
    @Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
    public static final class Session {

        @SubscribeEvent
        public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
            // Stone sets known on one server must not carry over to the next session.
            BallRest.Known.clear();
        }
    }

    /** Verifies {@link #addOverride} on a plain ball item model. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // This sample has no overrides, so exactly one is expected afterwards and layer0 must be
        // unchanged.
        String dmz = "{\"parent\":\"minecraft:item/generated\","
                + "\"textures\":{\"layer0\":\"dragonminez:item/dball4\"}}";
        JsonObject out = JsonParser.parseString(addOverride(dmz)).getAsJsonObject();
        if (!out.getAsJsonObject("textures").get("layer0").getAsString().equals("dragonminez:item/dball4")
                || out.getAsJsonArray("overrides").size() != 1
                || out.getAsJsonArray("overrides").get(0).getAsJsonObject()
                        .getAsJsonObject("predicate").get("dmzsparking:stone").getAsInt() != 1) {
            wrong.add("stone override: " + out);
        }
        return wrong;
    }
}
