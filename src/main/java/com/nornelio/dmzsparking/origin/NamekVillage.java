package com.nornelio.dmzsparking.origin;

import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The village on Namek during the prologue: its figures, the three target stones of
 * the warrior clan's trial, and the ki shots that are thrown at them.
 *
 * <p>Figures and stones are only kept in the village while a player's prologue needs
 * them, and are taken away again otherwise.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class NamekVillage {

    static final String TAG = "dmzsparking.namek_village";
    static final String STONE_TAG = TAG + ".stone";
    /**
     * This is a key in the entity's persistent data, while STONE_TAG is an entity tag.
     */
    static final String STONE_INDEX = "dmzsparking_zielstein";

    /** The entity type the village figures are spawned as. */
    private static final ResourceLocation QUEST_NPC =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "quest_npc");

    /** The middle of the plaza, in the centre piece's own coordinates. */
    static final Vec3 MIDDLE = new Vec3(6.5, 1, 6.5);

    /** A figure of the village, placed at a point in the centre piece's coordinates. */
    record Figure(String npcId, Vec3 local, String model, String texture) { }

    /**
     * Ids must differ between figures, since the tick groups found figures by id and removes all
     * but one per id.
     */
    static final List<Figure> FIGURES = List.of(
            new Figure("nautil", new Vec3(9.5, 1, 1.5),
                    "dragonminez:geo/entity/enemies/namekian.geo.json",
                    "dragonminez:textures/entity/enemies/namek_trader_2.png"),
            new Figure("limaks", new Vec3(11.5, 1, 6.5),
                    "saga_piccolo", "saga_nail"));

    /** How far from the plaza's middle a free edge is searched for. */
    static final int MAX_REACH = 140;

    /** How deep the free band behind the edge has to be. */
    static final int BAND = 24;

    /** Half the width of the free band. */
    static final int HALF_WIDTH = 6;

    /** Free space kept around every piece so that the band itself cannot touch one. */
    static final int MARGIN = 2;

    record Edge(int dx, int dz, int reach) {
        Vec3 at(Vec3 middle, double forward, double across) {
            // Forward moves along (dx, dz) and across along (-dz, dx), and the height is left as
            // it is. East (1, 0) with forward 33 and across -4 gives x + 33, z - 4.
            return new Vec3(middle.f_82479_ + dx * forward - dz * across, middle.f_82480_,
                    middle.f_82481_ + dz * forward + dx * across);
        }
    }

    /**
     * The side whose free band is nearest: east, south, west or north, or {@code null}
     * if no side is free within {@link #MAX_REACH}.
     */
    static Edge edge(double middleX, double middleZ, List<int[]> boxes) {
        Edge best = null;
        for (int[] dir : new int[][]{{1, 0}, {0, 1}, {-1, 0}, {0, -1}}) {
            for (int reach = HALF_WIDTH; reach <= MAX_REACH; reach++) {
                // Once a side has been found at some reach, the other sides are only searched
                // below that reach. A tie therefore keeps the earlier side in the order east,
                // south, west, north. For example, east found at 31 stops the south scan at 31.
                if (best != null && reach >= best.reach()) break;
                if (clear(middleX, middleZ, dir[0], dir[1], reach, boxes)) {
                    best = new Edge(dir[0], dir[1], reach);
                    break;
                }
            }
        }
        return best;
    }

    private static boolean clear(double mx, double mz, int dx, int dz, int reach, List<int[]> boxes) {
        // The band runs from reach to reach + BAND inclusive, so 25 rows deep for a BAND of 24.
        for (int i = reach; i <= reach + BAND; i++) {
            // the band is scanned across its whole width, not only along its centreline
            for (int side = -HALF_WIDTH; side <= HALF_WIDTH; side += HALF_WIDTH / 2) {
                // Forward runs along (dx, dz) and across along (-dz, dx), the same turn Edge.at
                // uses, so the scanned band and the placed mark and stones agree.
                int x = (int) Math.floor(mx + dx * i - dz * side);
                int z = (int) Math.floor(mz + dz * i + dx * side);
                for (int[] b : boxes) {
                    // Each box is read as {minX, minZ, maxX, maxZ}, inclusive, and widened by
                    // MARGIN on every side.
                    if (x >= b[0] - MARGIN && x <= b[2] + MARGIN
                            && z >= b[1] - MARGIN && z <= b[3] + MARGIN) return false;
                }
            }
        }
        return true;
    }

    /** The nearest free edge, or the east side at {@link #MAX_REACH} when none is free. */
    static Edge edgeOrEast(double middleX, double middleZ, List<int[]> boxes) {
        Edge found = edge(middleX, middleZ, boxes);
        // The fallback band is never checked for being free. The mark then simply stands MAX_REACH
        // + MARK_OUT out to the east.
        return found != null ? found : new Edge(1, 0, MAX_REACH);
    }

    /** Half the side of a target stone. */
    static final double STONE_HALF = 0.6;

    /** The height of a target stone. */
    static final double STONE_HEIGHT = 2;

    /** Extra room around a stone, since a ki shot is not pointlike. */
    static final double SHOT_ROOM = 0.4;

    /** How many ticks a shot is followed before it is discarded. */
    static final int SHOT_TICKS = 200;

    /** The box a shot has to cross to hit the stone standing at this point. */
    static AABB stoneBox(Vec3 stone) {
        // The stone's box is 1.2 wide and 2 high, matching the scale and the centring translation
        // in STONE_CODE. SHOT_ROOM is added on every side, so a shot counts from 0.4 below the
        // base up to 2.4 above it.
        return new AABB(stone.f_82479_ - STONE_HALF, stone.f_82480_, stone.f_82481_ - STONE_HALF,
                stone.f_82479_ + STONE_HALF, stone.f_82480_ + STONE_HEIGHT, stone.f_82481_ + STONE_HALF)
                .m_82400_(SHOT_ROOM);
    }

    /**
     * Whether the way from one point to the next touches the box. A fast shot can move
     * further between two ticks than the box is wide, so the segment itself is clipped.
     */
    static boolean crossed(AABB body, Vec3 from, Vec3 to) {
        // The end points are tested on their own as well, so a step that starts or stops inside
        // the box also counts, not only one whose segment clip reports a hit.
        return body.m_82390_(to) || body.m_82390_(from) || body.m_82371_(from, to).isPresent();
    }

    /** The target stones: distance beyond the mark along the edge, and offset across it. */
    static final int[][] STONES = {{12, -4}, {16, 4}, {20, 0}};

    /** The target stone as a block display. */
    private static final String STONE_CODE =
            "{id:\"minecraft:block_display\",block_state:{Name:\"dragonminez:namek_stone\"},"
            + "transformation:{left_rotation:[0.0f,0.0f,0.0f,1.0f],right_rotation:[0.0f,0.0f,0.0f,1.0f],"
            + "translation:[-" + STONE_HALF + "f,0.0f,-" + STONE_HALF + "f],"
            + "scale:[" + (STONE_HALF * 2) + "f," + STONE_HEIGHT + "f," + (STONE_HALF * 2) + "f]},"
            + "Tags:[\"" + STONE_TAG + "\"]}";

    /** How far beyond the edge's reach the trial's mark stands. */
    static final int MARK_OUT = 2;

    /**
     * SITE caches the village for its current structure start. SPAWNED means something of the
     * prologue may stand in the level, and clear runs only then.
     */
    private static volatile Site SITE;
    private static volatile boolean SPAWNED;

    /**
     * The village as it stands in this world.
     *
     * @param start  the structure start of the village
     * @param centre the piece at the village's centre; local points are placed from it
     * @param boxes  the bounds of every piece of the village
     * @param middle the plaza's middle in world coordinates
     * @param edge   the free edge the trial's mark stands at
     */
    record Site(StructureStart start, StructureSite.Piece centre, List<BoundingBox> boxes,
                Vec3 middle, Edge edge) {

        /** A point stated in the village's own coordinates. */
        Vec3 world(Vec3 local) {
            return centre.world(local);
        }

        /** The trial's mark on the free edge, or {@code null} without an edge. */
        Vec3 mark() {
            // With reach 31 and MARK_OUT 2 the mark stands 33 blocks out from the middle along the
            // edge, at across 0.
            return edge == null ? null : edge.at(middle, edge.reach() + MARK_OUT, 0);
        }

        /** A target stone of the trial, by its offset along the edge and across it. */
        Vec3 stone(int index) {
            // There is no bounds check on index. Callers keep it within 0 to STONES.length - 1.
            return edge == null ? null
                    : edge.at(middle, edge.reach() + MARK_OUT + STONES[index][0], STONES[index][1]);
        }

        /** Is this point inside one of the village's pieces? */
        boolean inside(Vec3 point) {
            for (BoundingBox box : boxes) {
                if (point != null && box.m_191961_(1).m_71051_(BlockPos.m_274446_(point))) return true;
            }
            return false;
        }
    }

    private NamekVillage() {}

    /** The plaza points already taken: where the player wakes and where the figures stand. */
    public static List<Vec3> plazaTaken() {
        List<Vec3> taken = new ArrayList<>();
        taken.add(DmzArrival.Place.NAMEK.local);
        FIGURES.forEach(figure -> taken.add(figure.local()));
        return taken;
    }

    // ============================================================
    // THE VILLAGE
    // ============================================================

    /** The village as it stands, or {@code null} while its structure is not ready. */
    static Site site(MinecraftServer server) {
        DmzArrival.Place place = DmzArrival.Place.NAMEK;
        if (server == null || StructureSite.state(server, place.dimension, place.structure, place.near(server))
                != StructureSite.State.READY) return null;
        StructureStart start = StructureSite.start(place.dimension, place.structure);
        Site known = SITE;
        // The cache is keyed on the identity of the structure start, so a different start rebuilds
        // the site.
        if (known != null && known.start() == start) return known;
        StructureSite.Piece centre = StructureSite.piece(start, place.template);
        if (centre == null) return null;
        List<BoundingBox> boxes = new ArrayList<>();
        List<int[]> flat = new ArrayList<>();
        for (StructurePiece piece : start.m_73602_()) {
            BoundingBox box = piece.m_73547_();
            boxes.add(box);
            // The order x-min, z-min, x-max, z-max has to match what clear() reads from b[0] to
            // b[3].
            flat.add(new int[]{box.m_162395_(), box.m_162398_(), box.m_162399_(), box.m_162401_()});
        }
        Vec3 middle = centre.world(MIDDLE);
        // The edge is computed twice. The raw result is only used to tell the log whether the east
        // fallback stood in.
        Edge found = edge(middle.f_82479_, middle.f_82481_, flat);
        Edge edge = edgeOrEast(middle.f_82479_, middle.f_82481_, flat);
        Site site = new Site(start, centre, List.copyOf(boxes), middle, edge);
        SITE = site;
        Vec3 mark = site.mark();
        DMZSparking.LOGGER.info(String.format(Locale.ROOT,
                "[Namek] Ajissa village: centre piece at %s rotation %s, %d piece(s), spring %.1f %.1f %.1f | edge %s | trial mark %s",
                centre.origin().m_123344_(), centre.rotation(), boxes.size(),
                middle.f_82479_, middle.f_82480_, middle.f_82481_,
                (found == null ? "none within 140 - replaced by rule: " : "") + "dir " + edge.dx() + "/" + edge.dz()
                        + " from " + edge.reach() + " blocks",
                mark == null ? "none" : String.format(Locale.ROOT, "%.1f %.1f", mark.f_82479_, mark.f_82481_)));
        return site;
    }

    /** The npc id of a village figure, or an empty string for any other entity. */
    static String figureOf(Entity entity) {
        // Only quest NPCs carrying the village tag count, so other quest NPCs are left alone.
        return entity instanceof QuestNPCEntity npc && npc.m_19880_().contains(TAG)
                ? npc.getNpcId() : "";
    }

    /** The living village figure with this id on Namek, if there is one. */
    static QuestNPCEntity find(ServerLevel level, String npcId) {
        if (level == null || !level.m_46472_().equals(DmzArrival.NAMEK_WORLD)) return null;
        for (Entity entity : level.m_142646_().m_142273_()) {
            if (npcId.equals(figureOf(entity)) && entity.m_6084_()) {
                return (QuestNPCEntity) entity;
            }
        }
        return null;
    }

    /** Where a figure is meant to stand, or {@code null} while the village is not known. */
    static Vec3 spotOf(MinecraftServer server, String npcId) {
        Site site = server == null ? null : site(server);
        if (site == null) return null;
        for (Figure figure : FIGURES) {
            if (figure.npcId().equals(npcId)) return site.world(figure.local());
        }
        return null;
    }

    // ============================================================
    // THE TICK
    // ============================================================

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so this runs once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // the ki shots are followed every tick
        follow(server);

        // Shots are followed every tick, but the village is checked only every 20th tick.
        if (server.m_129921_() % 20 != 0) return;
        ServerLevel namek = server.m_129880_(DmzArrival.NAMEK_WORLD);
        if (namek == null) return;

        Need need = NamekVillage.need(server);
        // The site is only built while figures are needed. Without it, everything set earlier is
        // cleared.
        Site site = need.figures() ? site(server) : null;
        if (site == null) {
            if (SPAWNED) clear(namek, need.figures() ? "the village is not read yet" : "no prologue needs them");
            return;
        }

        Map<String, List<Entity>> found = new HashMap<>();
        List<Entity> stones = new ArrayList<>();
        for (Entity entity : namek.m_142646_().m_142273_()) {
            if (!figureOf(entity).isEmpty()) {
                found.computeIfAbsent(figureOf(entity), k -> new ArrayList<>()).add(entity);
            } else if (entity.m_19880_().contains(STONE_TAG)) {
                stones.add(entity);
            }
        }
        for (Figure figure : FIGURES) keep(namek, site, figure, found.getOrDefault(figure.npcId(), List.of()));

        if (need.stones()) {
            stones(namek, site, stones);
        } else {
            // Stones go as soon as no one needs them, while the figures may stay.
            stones.forEach(Entity::m_146870_);
        }
    }

    /** What the village has to show for the prologue at this moment. */
    record Need(boolean figures, boolean stones) { }

    private static Need need(MinecraftServer server) {
        boolean figures = false;
        boolean stones = false;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            NamekPrologue.Step step = NamekPrologue.inVillage(player);
            if (step == null) continue;
            figures = true;
            // Stones are needed only while some player is at step AUFTRAG and has not yet passed
            // the trial. Figures are needed for any player with a village step.
            stones |= step == NamekPrologue.Step.AUFTRAG && !NamekPrologue.trialDone(player);
        }
        return new Need(figures, stones);
    }

    private static void keep(ServerLevel level, Site site, Figure figure, List<Entity> found) {
        // Index 0 is kept, and every further figure with the same id is removed. Which one
        // survives follows the level's entity order.
        for (int i = 1; i < found.size(); i++) {
            // only one of each kind is kept
            found.get(i).m_146870_();
            DMZSparking.LOGGER.info("[Namek] a second {} in the village - taken away (one of each).",
                    figure.npcId());
        }
        Vec3 wanted = site.world(figure.local());
        // Nothing is moved or spawned until the level reports the wanted spot as loaded.
        if (!level.m_143340_(BlockPos.m_274446_(wanted))) return;
        Vec3 spot = stand(level, wanted);

        if (!found.isEmpty()) {
            Entity kept = found.get(0);
            // only a figure more than three blocks off its spot is moved back
            if (kept.m_20182_().m_82557_(spot) > 9) {
                kept.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, kept.m_146908_(), 0);
                if (kept instanceof QuestNPCEntity npc) npc.setHomePosition(spot.f_82479_, spot.f_82481_);
                line(level, figure.npcId() + " moved", wanted, spot);
            }
            return;
        }

        // a new figure, turned to face the plaza's middle
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(QUEST_NPC);
        if (!((type == null ? null : type.m_20615_(level)) instanceof QuestNPCEntity npc)) {
            DMZSparking.LOGGER.warn("[Namek] {} is not registered - {} is not set in the village.",
                    QUEST_NPC, figure.npcId());
            return;
        }
        npc.setNpcId(figure.npcId());
        npc.setNpcModel(figure.model());
        npc.setNpcTexture(figure.texture());
        Vec3 toMiddle = site.middle();
        // Yaw is atan2(-dx, dz) in degrees towards the middle. A middle straight east of the spot
        // gives atan2(-1, 0) = -90.
        float facing = (float) Math.toDegrees(Math.atan2(-(toMiddle.f_82479_ - spot.f_82479_),
                toMiddle.f_82481_ - spot.f_82481_));
        npc.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, facing, 0);
        npc.setHomePosition(spot.f_82479_, spot.f_82481_);
        // The tag is set before spawning so that figureOf recognises the figure in the next sweep.
        npc.m_20049_(TAG);
        npc.m_21530_();
        if (level.m_7967_(npc)) {
            // SPAWNED is set only when the level accepted the entity.
            SPAWNED = true;
            line(level, figure.npcId() + " set", wanted, spot);
        }
    }

    /**
     * Keeps one stone per index and sets the missing ones on the ground of their
     * columns, centred on the block.
     */
    private static void stones(ServerLevel level, Site site, List<Entity> found) {
        Entity[] set = new Entity[STONES.length];
        for (Entity stone : found) {
            // A missing key reads as 0, so an untagged stone competes for index 0.
            int index = stone.getPersistentData().m_128451_(STONE_INDEX);
            if (index < 0 || index >= STONES.length || set[index] != null) {
                // a stone without a valid index, or a second one for the same index
                stone.m_146870_();
            } else {
                set[index] = stone;
            }
        }
        for (int index = 0; index < STONES.length; index++) {
            if (set[index] != null) continue;
            Vec3 column = site.stone(index);
            if (column == null || !level.m_143340_(BlockPos.m_274446_(column))) continue;
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(column.f_82479_), (int) Math.floor(column.f_82481_));
            // The stone stands on the top of its column, at the centre of the block.
            Vec3 stand = new Vec3(Math.floor(column.f_82479_) + 0.5, y, Math.floor(column.f_82481_) + 0.5);
            Entity stone = stoneBody(level, stand);
            // The stone data is a constant, so if it fails to parse once it fails for every index,
            // and the loop stops.
            if (stone == null) return;
            // The index is written before the add, so the next sweep can match this stone to its
            // slot.
            stone.getPersistentData().m_128405_(STONE_INDEX, index);
            if (level.m_7967_(stone)) {
                SPAWNED = true;
                line(level, "target stone " + (index + 1) + " set", column, stand);
            }
        }
    }

    private static Entity stoneBody(ServerLevel level, Vec3 at) {
        try {
            CompoundTag tag = TagParser.m_129359_(STONE_CODE);
            return EntityType.m_20645_(tag, level, entity -> {
                entity.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
                return entity;
            });
        } catch (CommandSyntaxException broken) {
            DMZSparking.LOGGER.warn("[Namek] the target stone's data does not parse: {}", broken.getMessage());
            return null;
        }
    }

    /**
     * The nearest height, within three blocks up or down, where a body stands on solid
     * ground with its feet dry and its box free; the spot itself if there is none.
     */
    static Vec3 stand(ServerLevel level, Vec3 spot) {
        // Heights are tried nearest first, and upward before downward at the same distance.
        for (int drop : new int[]{0, 1, -1, 2, -2, 3, -3}) {
            BlockPos floor = BlockPos.m_274561_(spot.f_82479_, spot.f_82480_ + drop, spot.f_82481_);
            boolean solid = !level.m_8055_(floor.m_7495_()).m_60812_(level, floor.m_7495_()).m_83281_();
            boolean dry = level.m_6425_(floor).m_76178_();
            // The tested body is 0.6 wide and 1.95 high, standing on the candidate floor.
            AABB body = new AABB(spot.f_82479_ - 0.3, floor.m_123342_(), spot.f_82481_ - 0.3,
                    spot.f_82479_ + 0.3, floor.m_123342_() + 1.95, spot.f_82481_ + 0.3);
            if (solid && dry && level.m_45772_(body)) {
                return new Vec3(spot.f_82479_, floor.m_123342_(), spot.f_82481_);
            }
        }
        // Without a fitting height the spot is returned unchanged, even if the figure cannot stand
        // there.
        return spot;
    }

    /**
     * This only logs. It repeats the stand test at the final spot so the log shows whether the
     * figure really stands.
     */
    private static void line(ServerLevel level, String statement, Vec3 wanted, Vec3 spot) {
        BlockPos floor = BlockPos.m_274446_(spot);
        boolean solid = !level.m_8055_(floor.m_7495_()).m_60812_(level, floor.m_7495_()).m_83281_();
        boolean clear = level.m_45772_(new AABB(spot.f_82479_ - 0.3, spot.f_82480_, spot.f_82481_ - 0.3,
                spot.f_82479_ + 0.3, spot.f_82480_ + 1.95, spot.f_82481_ + 0.3));
        DMZSparking.LOGGER.info(String.format(Locale.ROOT,
                "[Namek] %s: meant %.2f %.2f %.2f, at %.2f %.2f %.2f | below %s, feet %s, head %s | rule (solid below, box free) -> %s",
                statement, wanted.f_82479_, wanted.f_82480_, wanted.f_82481_, spot.f_82479_, spot.f_82480_, spot.f_82481_,
                level.m_8055_(floor.m_7495_()).m_60734_(), level.m_8055_(floor).m_60734_(),
                level.m_8055_(floor.m_7494_()).m_60734_(), solid && clear ? "stands" : "does not stand"));
    }

    /** Takes every figure and stone of the prologue out of the village. */
    private static void clear(ServerLevel level, String reason) {
        int removed = 0;
        List<Entity> gone = new ArrayList<>();
        for (Entity entity : level.m_142646_().m_142273_()) {
            // This sweeps the whole Namek level, not only the village's pieces.
            if (!figureOf(entity).isEmpty() || entity.m_19880_().contains(STONE_TAG)) {
                gone.add(entity);
                removed++;
            }
        }
        gone.forEach(Entity::m_146870_);
        // SPAWNED is reset even when nothing was found, so the next sweep does not clear again.
        SPAWNED = false;
        if (removed > 0) {
            DMZSparking.LOGGER.info("[Namek] {} figure(s) and stone(s) of the prologue taken from the village - {}.",
                    removed, reason);
        }
    }

    /**
     * Starts following ki shots on Namek, and drops figures and stones loaded from the
     * save that no prologue needs any more.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        // only the server side keeps the village
        if (event.getLevel().m_5776_()) return;
        // Shots are handled before the loaded-from-disk test, so freshly thrown shots are
        // followed.
        if (entity instanceof AbstractKiProjectile ki
                && entity.m_9236_().m_46472_().equals(DmzArrival.NAMEK_WORLD)) {
            shot(ki);
            return;
        }
        // Only entities read back from the save are judged here. Figures and stones spawned by the
        // tick pass through.
        if (!event.loadedFromDisk()) return;
        if (figureOf(entity).isEmpty() && !entity.m_19880_().contains(STONE_TAG)) return;
        // Without a server nothing counts as needed, so the entity is dropped.
        NamekVillage.Need now = entity.m_20194_() == null ? new NamekVillage.Need(false, false)
                : need(entity.m_20194_());
        boolean keep = entity.m_19880_().contains(STONE_TAG) ? now.stones() : now.figures();
        if (!keep) {
            event.setCanceled(true);
            DMZSparking.LOGGER.info("[Namek] a {} of the prologue was left in the village - nobody needs it, removed on load.",
                    entity.m_19880_().contains(STONE_TAG) ? "target stone" : figureOf(entity));
            return;
        }
        // A kept entity from the save sets SPAWNED, so a later clear takes it away again.
        SPAWNED = true;
    }

    // ============================================================
    // THE SHOTS
    // ============================================================

    /** The players in the trial and the index of the stone currently marked for each. */
    private static final Map<UUID, Integer> ROUND = new ConcurrentHashMap<>();

    /** One followed shot: its thrower, its last position and last step, its start tick and whether it strayed. */
    private record Flight(UUID player, Vec3 last, Vec3 stretch, long born, boolean strayed) { }
    private static final Map<UUID, Flight> SHOTS = new ConcurrentHashMap<>();

    /** Starts the trial for a player at the first stone. */
    static void beginRound(ServerPlayer player) {
        ROUND.put(player.m_20148_(), 0);
        DMZSparking.LOGGER.info("[Prologue] {}: the warrior clan's trial begins - three stones, no stray.",
                name(player));
    }

    static void endRound(UUID player) {
        ROUND.remove(player);
        // Shots of the player still in flight are dropped with the round.
        SHOTS.values().removeIf(f -> f.player().equals(player));
    }

    static boolean inRound(ServerPlayer player) {
        return ROUND.containsKey(player.m_20148_());
    }

    /** The marked stone's index, or {@code -1} outside the trial. */
    static int marked(ServerPlayer player) {
        return ROUND.getOrDefault(player.m_20148_(), -1);
    }

    /** The position of the living stone with this index, if there is one. */
    static Vec3 stoneAt(ServerLevel level, int index) {
        for (Entity entity : level.m_142646_().m_142273_()) {
            if (!entity.m_19880_().contains(STONE_TAG)) continue;
            if (entity.getPersistentData().m_128451_(STONE_INDEX) != index) continue;
            if (entity.m_6084_()) return entity.m_20182_();
        }
        return null;
    }

    /**
     * The point of one target stone: the body if there is one, otherwise where it
     * would be set, as long as its chunk is loaded.
     */
    static Vec3 stonePoint(ServerLevel level, Site site, int index) {
        Vec3 set = level == null ? null : stoneAt(level, index);
        // A live stone is preferred over the computed point. Indexes outside STONES yield nothing
        // unless a body with that index exists.
        if (set != null || site == null || index < 0 || index >= STONES.length) return set;
        Vec3 column = site.stone(index);
        BlockPos spot = BlockPos.m_274446_(column);
        // A shift by 4 gives the chunk coordinate, also for negative x: -1 gives chunk -1, where
        // dividing by 16 would give 0.
        if (level.m_7726_().m_7131_(spot.m_123341_() >> 4, spot.m_123343_() >> 4) == null) return null;
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spot.m_123341_(), spot.m_123343_());
        return new Vec3(Math.floor(column.f_82479_) + 0.5, y, Math.floor(column.f_82481_) + 0.5);
    }

    /** Whether a shot ended inside one of the village's pieces, at its last point or one step beyond. */
    static boolean endedInside(Site site, Vec3 last, Vec3 stretch) {
        // Stretch is the shot's last step, so last + stretch is where it would have been one tick
        // later. A shot at 7.5 moving 3 per tick is counted at 10.5 as well.
        return site != null && (site.inside(last) || site.inside(last.m_82549_(stretch)));
    }

    /** Shows the player particles at the marked stone. */
    static void showMarked(ServerPlayer player) {
        Integer stone = ROUND.get(player.m_20148_());
        Vec3 at = stone == null ? null
                : stonePoint(player.m_284548_(), NamekVillage.site(player.m_20194_()), stone);
        if (at == null) return;
        player.m_284548_().m_8624_(player, ParticleTypes.f_123748_, true,
                at.f_82479_, at.f_82480_ + 1, at.f_82481_, 12, 0.4, 0.9, 0.4, 0);
        // and a light above the stone
        player.m_284548_().m_8624_(player, ParticleTypes.f_123810_, true,
                at.f_82479_, at.f_82480_ + 2.4, at.f_82481_, 4, 0.1, 0.3, 0.1, 0.01);
    }

    // ----- following -----

    /**
     * A ki shot of a player in the prologue destroys no blocks; during the trial it is
     * followed.
     */
    private static void shot(AbstractKiProjectile shot) {
        if (!(shot.m_19749_() instanceof ServerPlayer thrower)
                || NamekPrologue.step(thrower) == null) return;
        // Every ki shot of a player in the prologue loses block destruction. Only shots thrown
        // during the trial are followed.
        shot.setBlockDestructionEnabled(false);
        if (ROUND.containsKey(thrower.m_20148_())) {
            // A new flight starts with a zero step and the current game time as its start tick.
            SHOTS.put(shot.m_20148_(), new Flight(thrower.m_20148_(), shot.m_20182_(),
                    Vec3.f_82478_, shot.m_9236_().m_46467_(), false));
        }
    }

    /**
     * Checks every followed shot's way since the last tick against the stones; a shot
     * that vanished inside a piece of the village is judged a stray.
     */
    private static void follow(MinecraftServer server) {
        if (SHOTS.isEmpty()) return;
        ServerLevel level = server.m_129880_(DmzArrival.NAMEK_WORLD);
        Site site = NamekVillage.site(server);
        // Iterating over a copy lets entries be removed and replaced during the loop.
        for (Map.Entry<UUID, Flight> entry : new ArrayList<>(SHOTS.entrySet())) {
            Flight was = entry.getValue();
            ServerPlayer thrower = server.m_6846_().m_11259_(was.player());
            Entity shot = level == null ? null : level.m_8791_(entry.getKey());
            // Shots are dropped when the thrower is offline, the round is over, or after
            // SHOT_TICKS game ticks, 200 ticks being 10 seconds.
            if (thrower == null || level == null || !ROUND.containsKey(was.player())
                    || level.m_46467_() - was.born() > SHOT_TICKS) {
                SHOTS.remove(entry.getKey());
                continue;
            }
            // A shot that vanished outside every piece is simply dropped and costs nothing. Only
            // one that ended inside a piece is a stray.
            if (shot == null || shot.m_213877_()) {
                SHOTS.remove(entry.getKey());
                if (!was.strayed() && endedInside(site, was.last(), was.stretch())) {
                    judge(thrower, Shot.STRAY, "it ended in the village at "
                            + BlockPos.m_274446_(was.last()).m_123344_(), -1);
                }
                continue;
            }
            Vec3 now = shot.m_20182_();
            int marked = ROUND.get(was.player());
            // the first stone the way went through counts
            for (int i = 0; i < STONES.length; i++) {
                Vec3 stone = stonePoint(level, site, i);
                if (stone == null) continue;
                // A shot that already strayed keeps being followed so it is not judged again, but
                // it can no longer hit a stone.
                if (was.strayed() || !crossed(stoneBox(stone), was.last(), now)) continue;
                SHOTS.remove(entry.getKey());
                shot.m_146870_();
                level.m_8767_(ParticleTypes.f_123813_, stone.f_82479_, stone.f_82480_ + 1, stone.f_82481_,
                        1, 0, 0, 0, 0);
                level.m_8767_(ParticleTypes.f_123748_, stone.f_82479_, stone.f_82480_ + 1, stone.f_82481_,
                        20, 0.5, 0.8, 0.5, 0);
                level.m_6263_(null, stone.f_82479_, stone.f_82480_ + 1, stone.f_82481_,
                        SoundEvents.f_12442_, SoundSource.PLAYERS, 1.0F, 0.8F);
                // Crossing the marked stone is a HIT. Any other stone is OTHER_STONE, which leaves
                // the marked index as it was.
                judge(thrower, i == marked ? Shot.HIT : Shot.OTHER_STONE,
                        String.format(Locale.ROOT, "crossed stone %d at %.2f %.2f %.2f on %.2f %.2f %.2f -> %.2f %.2f %.2f",
                                i + 1, stone.f_82479_, stone.f_82480_, stone.f_82481_,
                                was.last().f_82479_, was.last().f_82480_, was.last().f_82481_,
                                now.f_82479_, now.f_82480_, now.f_82481_), i);
                break;
            }
            // The entry is only refreshed while the shot is still followed, so a removed hit is
            // not put back.
            if (SHOTS.containsKey(entry.getKey())) {
                // The step is stored as now minus last, so endedInside can look one step further
                // if the shot vanishes.
                SHOTS.put(entry.getKey(), new Flight(was.player(), now, now.m_82546_(was.last()),
                        was.born(), was.strayed()));
            }
        }
    }

    // ----- judging -----

    /**
     * A followed shot that hits any living entity other than its thrower does no harm
     * and is judged a stray, once per shot.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        // Highest priority lets the cancel happen before other handlers react to the attack.
        if (SHOTS.isEmpty() || event.getSource().m_7640_() == null) return;
        Flight shot = SHOTS.get(event.getSource().m_7640_().m_20148_());
        LivingEntity hurt = event.getEntity();
        // A shot hitting its own thrower is ignored here, and so is an entity without a server.
        if (shot == null || shot.player().equals(hurt.m_20148_()) || hurt.m_20194_() == null) return;
        // The attack is cancelled even for a shot already judged a stray, so a followed shot never
        // harms anyone but its thrower.
        event.setCanceled(true);
        if (shot.strayed()) return; // already judged
        SHOTS.put(event.getSource().m_7640_().m_20148_(), new Flight(shot.player(), shot.last(),
                shot.stretch(), shot.born(), true));
        ServerPlayer thrower = hurt.m_20194_().m_6846_().m_11259_(shot.player());
        if (thrower != null) {
            judge(thrower, Shot.STRAY, "it struck "
                    + BuiltInRegistries.f_256780_.m_7981_(hurt.m_6095_()), -1);
        }
    }

    private static void judge(ServerPlayer player, Shot shot, String detail, int stone) {
        Integer marked = ROUND.get(player.m_20148_());
        if (marked == null) return;
        int next = after(marked, shot);
        DMZSparking.LOGGER.info("[Prologue] {}: trial shot - {} ({}); marked stone {} -> {}.",
                name(player), shot, detail, marked + 1, next + 1);
        // A hit on the last stone gives 3 through after(), which passes the trial and ends the
        // round.
        if (next >= STONES.length) {
            endRound(player.m_20148_());
            NamekPrologue.trialPassed(player, "three stones in order, no stray");
        } else {
            ROUND.put(player.m_20148_(), next);
            NamekPrologue.trialShot(player, shot, next, stone);
        }
    }

    private static String name(ServerPlayer player) {
        return player.m_36316_().getName();
    }

    /** The marked stone after a shot: a hit moves on, a stray starts over, anything else keeps it. */
    static int after(int marked, Shot shot) {
        return switch (shot) {
            // The result is capped at STONES.length, so a hit past the last stone still means
            // passed.
            case HIT -> Math.min(STONES.length, marked + 1);
            case STRAY -> 0;
            case OTHER_STONE, NOTHING -> marked;
        };
    }

    /** What a trial shot came to. */
    enum Shot { NOTHING, HIT, OTHER_STONE, STRAY }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A player who logs out loses the trial's progress and starts again outside a round.
        endRound(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The static state would otherwise carry into the next server started in the same process.
        ROUND.clear();
        SHOTS.clear();
        SITE = null;
        SPAWNED = false;
    }

    // ============================================================
    // THE PROOF
    // ============================================================

    /** Checks the village's rules on made-up cases; returns what is wrong, or an empty string. */
    static String probe() {
        StringBuilder wrong = new StringBuilder();

        List<int[]> boxes = List.of(
                new int[]{-60, -10, 28, 10},   // wall body
                new int[]{-10, -70, 10, -12},  // building north
                new int[]{-10, 12, 10, 70});   // building south
        // The wall's maxX of 28 plus MARGIN 2 blocks up to x 30. With the middle at 0.5, east is
        // free from reach 31. West needs 64 and south more than 70, so east at 31 is expected.
        Edge east = edge(0.5, 0.5, boxes);
        if (east == null || east.dx() != 1 || east.dz() != 0
                || east.reach() <= 30 || east.reach() > 32) {
            wrong.append("the village's edge is not the nearest free band (").append(east).append("); ");
        }

        // a hut inside the band must push the edge past it
        List<int[]> overbuilt = new ArrayList<>(boxes);
        overbuilt.add(new int[]{44, -2, 48, 2}); // hut across it
        Edge shifted = edge(0.5, 0.5, overbuilt);
        // The hut at x 44 to 48 plus the margin covers 42 to 50. A band that overlaps it, meaning
        // reach + 24 ≥ 42 and reach ≤ 50, is wrong. East is expected at 51.
        if (shifted != null && shifted.dx() == 1 && shifted.reach() + BAND >= 42
                && shifted.reach() <= 50) {
            wrong.append("Gegenprobe: a hut inside the trial's band is not seen; ");
        }
        if (edge(0.5, 0.5, List.of(new int[]{-500, -500, 500, 500})) != null) {
            wrong.append("counter-case: a village without any free edge has one; ");
        }
        // without a free side the east side stands in; a found side is kept
        Edge fallback = edgeOrEast(0.5, 0.5, List.of(new int[]{-500, -500, 500, 500}));
        if (fallback == null || fallback.dx() != 1 || fallback.dz() != 0
                || fallback.reach() != MAX_REACH
                || east != null && !east.equals(edgeOrEast(0.5, 0.5, boxes))) {
            wrong.append("a missing edge leaves the trial without a mark, or a found one is replaced; ");
        }

        Site wall = new Site(null, null, List.of(new BoundingBox(10, 60, -2, 14, 70, 2)),
                Vec3.f_82478_, east);
        // The box covers x 10 to 14. A last point of 7.5 plus a step of 3 reaches 10.5, which is
        // inside, while -20.5 stays far outside.
        if (!endedInside(wall, new Vec3(7.5, 64, 0.5), new Vec3(3, 0, 0))
                || endedInside(wall, new Vec3(-20.5, 64, 0.5), new Vec3(3, 0, 0))
                || endedInside(null, new Vec3(11.5, 64, 0.5), Vec3.f_82478_)) {
            wrong.append("a shot that ended in a hut is not a stray, or one far outside is; ");
        }

        for (int[] stone : STONES) {
            // Every stone must lie inside the band, at most 24 out from the edge and at most 6
            // across, and at least 8 beyond the mark.
            if (MARK_OUT + stone[0] > BAND || Math.abs(stone[1]) > HALF_WIDTH || stone[0] < 8) {
                wrong.append("a target stone lies outside the free band or too close to the mark; ");
            }
        }
        // a flight through the stone hits; one beside, short of or over it does not
        AABB target = stoneBox(new Vec3(10.5, 64, 0.5));
        // The stone at 10.5 spans x 9.5 to 11.5, z -0.5 to 1.5 and y 63.6 to 66.4 with room. So z
        // 3.5, an end at x 8, and y 67.5 all miss.
        if (!crossed(target, new Vec3(0.5, 65, 0.5), new Vec3(20.5, 65, 0.5))
                || crossed(target, new Vec3(0.5, 65, 3.5), new Vec3(20.5, 65, 3.5))
                || crossed(target, new Vec3(0.5, 65, 0.5), new Vec3(8, 65, 0.5))
                || crossed(target, new Vec3(0.5, 67.5, 0.5), new Vec3(20.5, 67.5, 0.5))) {
            wrong.append("a ki shot's flight through a target stone is not told from one beside, short of or over it; ");
        }

        if (after(0, Shot.HIT) != 1 || after(2, Shot.HIT) != STONES.length
                || after(2, Shot.STRAY) != 0 || after(1, Shot.OTHER_STONE) != 1
                || after(1, Shot.NOTHING) != 1) {
            wrong.append("the trial does not count the marked stones in order, or a stray does not begin it again; ");
        }

        // every figure stands on the plaza, at plaza height, outside the spring
        for (Figure figure : FIGURES) {
            Vec3 at = figure.local();
            // The plaza is 0 to 13 on both axes at height 1, and the spring covers 3 to 10.
            // Figures must stand on the ring between them.
            boolean on = at.f_82479_ >= 0 && at.f_82479_ <= 13 && at.f_82481_ >= 0 && at.f_82481_ <= 13
                    && at.f_82480_ == 1
                    && !(at.f_82479_ >= 3 && at.f_82479_ <= 10 && at.f_82481_ >= 3 && at.f_82481_ <= 10);
            if (!on) wrong.append(figure.npcId()).append(" does not stand on the plaza ring; ");
        }
        // and never where the player wakes
        Vec3 woke = DmzArrival.Place.NAMEK.local;
        for (Figure figure : FIGURES) {
            // A figure must stand at least 2.5 blocks from where the player wakes.
            if (figure.local().m_82554_(woke) < 2.5)
                wrong.append(figure.npcId()).append(" stands where the player wakes; ");
        }
        return wrong.toString();
    }
}
