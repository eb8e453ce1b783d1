package com.nornelio.dmzsparking.city;

import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.google.common.collect.Sets;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.fighter.KanonCast;
import com.nornelio.dmzsparking.living.SaiyanResident;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Places the fixed figures named in each town's plan: plain entities, set once per spot and
 * remembered in saved data, and the Brief quest NPCs, which are kept at their spot with the
 * right model.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class CityFigures {

    /** Spot name to the entity type placed there. */
    static final Map<String, String> WHO = Map.of(
            "trunks", "dragonminez:saga_kid_trunks",
            "cc576", "dragonminez:cc576",
            "tier_katze", "minecraft:cat",
            "tier_hund", "minecraft:wolf"
    );

    /** Spot name to the model (and texture) of the quest NPC placed there. */
    static final Map<String, String> BRIEFS = Map.of(
            "dr_brief", "dmzsparking_dr_brief",
            "mrs_brief", "dmzsparking_bikini_dress"
    );

    /** The quest NPC entity type used for the Brief figures. */
    private static final ResourceLocation QUEST_NPC = new ResourceLocation("dragonminez", "quest_npc");

    /** Figures placed without asking whether their home spot is open. */
    static final Set<String> THINGS = Set.of("cc576");
    /** The entity tag worn by the placed Brief quest NPCs. */
    static final String BRIEF_TAG = "dmzsparking_capsule_corp";

    /**
     * Name of the saved-data file that records which plain figures have already been set.
     */
    private static final String DATA = "dmzsparking_stadtfiguren";

    /** The named spots per town directory, read from its plan file. */
    private static final Map<String, Map<String, BlockPos>> SPOTS = new HashMap<>();

    private CityFigures() {}

    /** Every hundred ticks in the overworld, fills the spots of each town a player stands in. */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Runs once every 100 ticks, at the end of an overworld tick, and only while players are
        // in that level.
        if (!(event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_ || level.m_46467_() % 100 != 37
                || level.m_6907_().isEmpty()) {
            return;
        }
        for (Cities.Town town : Cities.ALL) {
            Map<String, BlockPos> spots = spots(town);
            if (spots.isEmpty()) {
                continue;
            }
            // A town whose structure is missing from the registry is skipped, not reported.
            Structure city = level.m_9598_().m_175515_(Registries.f_256944_)
                    .m_6246_(town.key());
            if (city == null) {
                continue;
            }
            // Each player inside a town starts a pass of its own, so two players in one town run
            // it twice. The done set and the lookup of existing NPCs keep that from placing
            // doubles.
            for (ServerPlayer player : level.m_6907_()) {
                StructureStart start = level.m_215010_()
                        .m_220524_(player.m_20183_(), city);
                // The start is invalid when the player stands in no start of this town.
                if (start.m_73603_()) {
                    set(level, town, start, spots);
                }
            }
        }
    }

    /**
     * Sets the figures of one town start. Plain figures are set once per spot and start,
     * recorded in the saved data; quest NPCs are checked on every pass.
     */
    private static void set(ServerLevel level, Cities.Town town, StructureStart start,
                            Map<String, BlockPos> spots) {
        BlockPos corner = Cities.corner(town, start);
        Done done = Done.of(level);
        for (Map.Entry<String, BlockPos> e : spots.entrySet()) {
            // The key includes the start's chunk, so each generated copy of a town keeps its own
            // record per spot.
            String key = town.dir() + "/" + start.m_163625_() + "/" + e.getKey();
            String id = WHO.get(e.getKey());
            BlockPos at = e.getValue().m_121955_(corner);
            String brief = BRIEFS.get(e.getKey());
            // Brief spots are never recorded as done. They are checked on every pass, so a missing
            // NPC or one with the wrong model is put right.
            if (brief != null) {
                EntityType<?> npc = ForgeRegistries.ENTITY_TYPES.getValue(QUEST_NPC);
                if (npc != null && com.nornelio.dmzsparking.quest.NearEntityPlacer.homeOpen(level,
                        town.dir() + " " + e.getKey(), Vec3.m_82539_(at), npc)) {
                    brief(level, town, at, e.getKey(), brief, npc);
                }
                continue;
            }
            // Plan spots without an entry in WHO get nobody. The chunk must have its entities
            // loaded, or the nearby checks below could miss a figure that already stands there.
            if (id == null || !level.m_143319_(ChunkPos.m_151388_(at))) {
                continue;
            }
            // This comes before the done check, so the still figure is removed even at a spot
            // already marked as set.
            if ("trunks".equals(e.getKey()) && KanonCast.livesAsCanon(level.m_7654_(), "kid_trunks")) {
                // The canon fighter lives here: the still figure is removed instead of set.
                retireStill(level, town, at, id);
                continue;
            }
            if (done.set.contains(key) || com.nornelio.dmzsparking.quest.NearEntityPlacer
                    .sceneHolds(level, "trunks".equals(e.getKey()) ? "kid_trunks" : e.getKey(),
                            id, Vec3.m_82539_(at))) {
                continue;
            }
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.m_135820_(id));
            // Figures in THINGS skip the home check. An unregistered type skips it too and reaches
            // the warning below.
            if (type != null && !THINGS.contains(e.getKey())
                    && !com.nornelio.dmzsparking.quest.NearEntityPlacer
                            .homeOpen(level, town.dir() + " " + e.getKey(),
                                    Vec3.m_82539_(at), type)) {
                continue;
            }
            Entity body = type == null ? null : type.m_20615_(level);
            // The spot is marked before spawning. An unregistered type is therefore warned about
            // once and never retried.
            done.set.add(key);
            // Without marking dirty, the new key would not be written to disk.
            done.m_77762_();
            if (body == null) {
                DMZSparking.LOGGER.warn("[City] {}: {} is not registered - its spot stays empty.",
                        town.dir(), id);
                continue;
            }
            // Centres the figure on the block, at yaw and pitch 0.
            body.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
            // retireStill uses this flag to recognise figures placed here.
            body.getPersistentData().m_128379_("dmzsparking.placeFigure", true);
            // Placed mobs stay put: never despawned, no AI.
            if (body instanceof Mob mob) {
                mob.m_21530_();
                mob.m_21557_(true);
                com.nornelio.dmzsparking.arena.SpectatorGuard.protect(mob);
            }
            level.m_7967_(body);
            DMZSparking.LOGGER.info("[City] {}: {} set at {} (below {}, feet {}, head {}).",
                    town.dir(), id, at.m_123344_(),
                    level.m_8055_(at.m_7495_()).m_60734_(),
                    level.m_8055_(at).m_60734_(),
                    level.m_8055_(at.m_6630_(2)).m_60734_());
        }
    }

    /** Removes the placed, AI-less figures of the given type near the spot. */
    private static void retireStill(ServerLevel level, Cities.Town town, BlockPos at, String id) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.m_135820_(id));
        if (type == null) {
            return;
        }
        // Searches the block grown by 4 on every side, a 9×9×9 cube. Only flagged, AI-less mobs of
        // this type are removed, so a mob of that type with AI is left alone.
        for (Entity still : level.m_6249_((Entity) null, new AABB(at).m_82400_(4.0),
                x -> x.m_6095_() == type && x.getPersistentData().m_128471_("dmzsparking.placeFigure")
                        && x instanceof Mob mob && mob.m_21525_())) {
            still.m_146870_();
            DMZSparking.LOGGER.info("[City] {}: the garden's still {} at {} is taken away - the "
                    + "canon fighter lives here now.", town.dir(), id, still.m_20183_().m_123344_());
        }
    }

    /**
     * Sets a Brief quest NPC at its spot: an old standing figure of that name is removed, an
     * existing tagged NPC gets the right model, otherwise a new one is spawned.
     */
    private static void brief(ServerLevel level, Cities.Town town, BlockPos at, String id,
                              String model, EntityType<?> type) {
        Vec3 spot = Vec3.m_82539_(at);
        // Without loaded entities the searches below would see nobody and spawn a duplicate.
        if (!level.m_143319_(ChunkPos.m_151388_(at))) {
            return;
        }
        SaiyanResident old = com.nornelio.dmzsparking.living.StandingFigure
                .find(level, spot, BRIEF_TAG, id);
        if (old != null) {
            old.m_146870_();
            DMZSparking.LOGGER.info("[City] {}: the old {} on the player model is taken back - our "
                    + "model stands there now.", town.dir(), id);
        }
        // Searches a 32-block cube around the spot. Only NPCs with the Brief tag and this id
        // count.
        List<QuestNPCEntity> standing = level.m_6443_(QuestNPCEntity.class,
                new AABB(spot, spot).m_82400_(16.0),
                nearby -> nearby.m_19880_().contains(BRIEF_TAG) && id.equals(nearby.getNpcId()));
        if (!standing.isEmpty()) {
            // Only the first match has its model checked. Other matches stay as they are.
            QuestNPCEntity n = standing.get(0);
            if (!model.equals(n.getNpcModel())) {
                n.setNpcModel(model);
                n.setNpcTexture(model);
            }
            return;
        }
        // Nothing is recorded, so this warning repeats on every pass.
        if (!(type.m_20615_(level) instanceof QuestNPCEntity n)) {
            DMZSparking.LOGGER.warn("[City] {}: {} is not a quest NPC - {} stays away.",
                    town.dir(), QUEST_NPC, id);
            return;
        }
        n.setNpcId(id);
        n.setNpcModel(model);
        n.setNpcTexture(model);
        n.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 0.0F, 0.0F);
        n.setHomePosition(spot.f_82479_, spot.f_82481_);
        n.m_20049_(BRIEF_TAG);
        // Kept from despawning but, unlike the plain mobs, left with its AI.
        n.m_21530_();
        n.getPersistentData().m_128379_("dmzsparking.placeFigure", true);
        level.m_7967_(n);
        DMZSparking.LOGGER.info("[City] {}: {} set at {} as {} (below {}, feet {}, head {}).",
                town.dir(), id, at.m_123344_(), model,
                level.m_8055_(at.m_7495_()).m_60734_(),
                level.m_8055_(at).m_60734_(),
                level.m_8055_(at.m_6630_(2)).m_60734_());
    }

    /** The figure spots of a town, from its plan file ({@code spots} maps name → [x, y, z]). */
    static synchronized Map<String, BlockPos> spots(Cities.Town town) {
        // The result is cached per town directory, empty maps included. A missing or unreadable
        // plan is read only once per run and stays empty.
        return SPOTS.computeIfAbsent(town.dir(), d -> {
            Map<String, BlockPos> out = new java.util.LinkedHashMap<>();
            try (var in = CityFigures.class.getResourceAsStream(town.file("plan.json"))) {
                if (in == null) {
                    return out;
                }
                com.google.gson.JsonObject root = JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                if (root.has("spots")) {
                    // Spots keep their file order. If one entry fails, the entries read before it
                    // stay in the map.
                    for (var e : root.getAsJsonObject("spots").entrySet()) {
                        com.google.gson.JsonArray c = e.getValue().getAsJsonArray();
                        out.put(e.getKey(), new BlockPos(c.get(0).getAsInt(), c.get(1).getAsInt(), c.get(2).getAsInt()));
                    }
                }
            } catch (Exception e) {
                DMZSparking.LOGGER.error("[City] {}'s spots could not be read - nobody is set there.",
                        town.dir(), e);
            }
            return out;
        });
    }

    /** An empty list when every figure has a spot in West City's plan. */
    public static List<String> check() {
        Map<String, BlockPos> spots = spots(Cities.WEST_CITY);
        List<String> wrong = new ArrayList<>();
        // Every spot name in either map must appear in West City's plan, or it is listed as
        // missing.
        for (String name : Sets.union(WHO.keySet(), BRIEFS.keySet())) {
            if (!spots.containsKey(name)) {
                wrong.add("West City's plan has no spot for " + name);
            }
        }
        return wrong;
    }

    /** What has been set. */
    private static final class Done extends SavedData {

        final Set<String> set = new HashSet<>();

        static Done of(ServerLevel level) {
            return level.m_8895_().m_164861_(Done::load, Done::new, DATA);
        }

        static Done load(CompoundTag tag) {
            Done d = new Done();
            // Tag type 8 is string: the stored keys are plain strings.
            for (var element : tag.m_128437_("gesetzt", 8)) {
                d.set.add(element.m_7916_());
            }
            return d;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            // Sorted so the saved list has a stable order.
            set.stream().sorted().forEach(name -> list.add(net.minecraft.nbt.StringTag.m_129297_(name)));
            tag.m_128365_("gesetzt", list);
            return tag;
        }
    }
}
