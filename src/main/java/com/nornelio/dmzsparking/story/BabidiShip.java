/*
 * Guides a group through the four levels of Babidi's ship in the overworld, from the walk down to
 * the fight and back out. Every 20 ticks a server tick finds each player's ship and room. It
 * dissolves the black-concrete seal over the next shaft when a player stands one level above the
 * quest's room, and it sets up a waiting figure that claims that room for the player's controller.
 * press plans the quest's real enemy where that figure stands, and onJoin removes the figure once
 * that enemy enters the world. Shaft axes taken from the seal positions also cushion falls and
 * drive a sneak-to-lift back to the surface, while claims and cached seal layouts sit in static
 * maps that are cleared when the server stops.
 */
package com.nornelio.dmzsparking.story;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.world.structure.helper.DMZStructures;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class BabidiShip {
    /**
     * Prefix of every quest key handled here; roomOf maps its numbers 11 to 14 onto rooms 1 to 4.
     */
    static final String SAGA = "buu_saga:";
    /**
     * Separator in waiting-figure keys, which are built as controller UUID + WAIT + room;
     * onInteract splits a figure's cast tag on it to read the owning UUID back.
     */
    static final String WAIT = ":ship.wait.";
    /**
     * onServerTick acts only on game ticks divisible by this, so seals, figures and claims are
     * looked at every 20 ticks.
     */
    static final int LOOK_EVERY = 20;
    /**
     * A claim whose seen time is more than this many ticks old is dropped and its figure removed.
     * ensureWaiting refreshes the claim on every look while the group stays in the room, so 200
     * ticks allows ten missed looks.
     */
    static final long CLAIM_TICKS = 200;

    /**
     * The three template pieces of one ship, told apart by the height of their bounding boxes in
     * partOf.
     */
    enum Part { SURFACE, TOP, BOTTOM }

    /**
     * Template-local spot on the surface piece where lifts and leadOut set players down; world()
     * turns it into world coordinates.
     */
    static final Vec3 LANDING = new Vec3(19.5, 1, 7.5);
    /**
     * Templates whose seal layers sealLocal reads: TOP holds the seals of rooms 1 and 2, and
     * BOTTOM holds those of rooms 3 and 4.
     */
    static final ResourceLocation TOP_TEMPLATE = new ResourceLocation("dragonminez", "babidi_top");
    static final ResourceLocation BOTTOM_TEMPLATE = new ResourceLocation("dragonminez", "babidi_bottom");

    /**
     * One room taken by a group: the controller's UUID, the key of the figure standing there, and
     * the game time of the last refresh.
     */
    private record Claim(UUID owner, String figureKey, long seen) {}

    /**
     * Claims keyed by Ship.roomKey, so the same level of two placed ships is claimed separately.
     */
    private static final Map<String, Claim> CLAIMS = new ConcurrentHashMap<>();
    /**
     * Cache of template-local seal blocks per template and layer, filled lazily by sealLocal and
     * cleared on server stop.
     */
    private static final Map<String, List<BlockPos>> SEALS = new ConcurrentHashMap<>();

    private BabidiShip() {}

    /**
     * Maps a quest key to the room where its enemy is fought, from buu_saga:11 giving 1 to
     * buu_saga:14 giving 4. Null, empty and any other key give 0, which every caller reads as not
     * a ship quest.
     */
    static int roomOf(String questKey) {
        return switch (questKey == null ? "" : questKey) {
            case SAGA + "11" -> 1;
            case SAGA + "12" -> 2;
            case SAGA + "13" -> 3;
            case SAGA + "14" -> 4;
            default -> 0;
        };
    }

    /**
     * Identifies a piece by its box height: 20 is the surface, 62 the top piece and 85 the bottom
     * piece. Any other height gives null, which room() and at() treat as no piece.
     */
    static Part partOf(int ySpan) {
        return ySpan == 20 ? Part.SURFACE : ySpan == 62 ? Part.TOP : ySpan == 85 ? Part.BOTTOM : null;
    }

    /**
     * Turns feet height, measured from a piece's lowest layer, into a room: 0 on the surface and 1
     * to 4 inside. It gives -1 for a null part or for a known piece between rooms, such as inside
     * a shaft. Room 2 straddles both pieces, covering local 0 to 15 of TOP and 82 upward of
     * BOTTOM. Example: feet at local 50 in TOP give -1, and feet at 47 in BOTTOM give 3.
     */
    static int room(Part part, int localFeetY) {
        if (part == null) return -1;
        return switch (part) {
            case SURFACE -> 0;
            case TOP -> localFeetY >= 31 && localFeetY <= 49 ? 1
                    : localFeetY >= 0 && localFeetY <= 15 ? 2 : -1;
            case BOTTOM -> localFeetY >= 82 ? 2
                    : localFeetY >= 47 && localFeetY <= 65 ? 3
                    : localFeetY >= 1 && localFeetY <= 29 ? 4 : -1;
        };
    }

    /**
     * Rooms up to 2 are sealed in TOP and any higher room in BOTTOM, matching sealLayer.
     */
    static Part sealPart(int room) {
        return room <= 2 ? Part.TOP : Part.BOTTOM;
    }

    /**
     * Local layer of the seal above a room, which is the floor of the room before it. 61 lies
     * under the surface, 29 under room 1 (31 to 49), 80 under BOTTOM's share of room 2 (82 up) and
     * 45 under room 3 (47 to 65). Any room other than 1 to 3 falls to 45.
     */
    static int sealLayer(int room) {
        return switch (room) {
            case 1 -> 61;
            case 2 -> 29;
            case 3 -> 80;
            default -> 45;
        };
    }

    /**
     * A room's seal opens only from the room directly above it: at 0 with need 1 opens the hatch
     * from the surface. Positions -1 and -2, or the room itself, never open it, and need 0 never
     * opens.
     */
    static boolean opens(int at, int need) {
        return need >= 1 && at == need - 1;
    }

    /**
     * Template-local spot where a room's enemy waits when no guard stands to be replaced; room 1
     * lies in TOP and every other room in BOTTOM, as guard() uses them.
     */
    static Vec3 guardSpot(int room) {
        return switch (room) {
            case 1 -> new Vec3(25.6, 31.4, 13.3);
            case 2 -> new Vec3(36.0, 83.0, 13.0);
            case 3 -> new Vec3(27.9, 47.0, 33.0);
            default -> new Vec3(30.5, 1.0, 36.5);
        };
    }

    /**
     * Any room other than 1 to 3 is named the great hall.
     */
    static String ordinal(int room) {
        return switch (room) {
            case 1 -> "first level";
            case 2 -> "second level";
            case 3 -> "third level";
            default -> "great hall at the bottom";
        };
    }

    /** Directions for a player in room {@code at} to the enemy's room {@code need}, or null when already there. */
    static String way(int at, int need, String enemy) {
        if (at == need) return null;
        String where = enemy + " waits on the " + ordinal(need) + " of Babidi's ship";
        // -2 means no ship was found or the player is outside all three pieces, so the direction
        // is the hatch.
        if (at == -2) return where + ". Find the ship and go in through the hatch at its top.";
        // -1 (inside a piece between rooms) and any room above the target point down; a deeper
        // room points back up, for example at 3 with need 2.
        return where + (at == -1 || at < need ? " - go down through the shaft in the middle of the floor."
                : " - go back up the shaft.");
    }

    /** The three pieces of one placed ship. */
    record Ship(StructureStart start, PoolElementStructurePiece surface,
                PoolElementStructurePiece top, PoolElementStructurePiece bottom) {

        /**
         * Claim key: a value taken from this structure start, then ':' and the room, so levels of
         * different ships never share a key.
         */
        String roomKey(int room) {
            return start.m_163625_().m_45588_() + ":" + room;
        }

        /**
         * Any part other than SURFACE or TOP, null included, gives the bottom piece.
         */
        PoolElementStructurePiece piece(Part part) {
            return part == Part.SURFACE ? surface : part == Part.TOP ? top : bottom;
        }

        /**
         * The first of surface, top and bottom whose box contains the feet decides the room. It
         * uses feet height minus that box's lowest Y. -1 means inside a piece between rooms and -2
         * means outside all three.
         */
        int roomAt(BlockPos feet) {
            for (PoolElementStructurePiece p : List.of(surface, top, bottom)) {
                BoundingBox box = p.m_73547_();
                if (box.m_71051_(feet)) {
                    return room(partOf(box.m_71057_()), feet.m_123342_() - box.m_162396_());
                }
            }
            return -2;
        }

        /**
         * World box of a room, spanning its piece's full X and Z and the same local heights as
         * room(), with 1 added to each upper bound so the last block layer counts. Room 2 reaches
         * from BOTTOM's layer 82 up to TOP's layer 15 across the union of both pieces' X and Z.
         * Any room other than 1 to 3 gets room 4's box.
         */
        AABB roomBox(int room) {
            BoundingBox t = top.m_73547_(), b = bottom.m_73547_();
            return switch (room) {
                case 1 -> new AABB(t.m_162395_(), t.m_162396_() + 31, t.m_162398_(),
                        t.m_162399_() + 1, t.m_162396_() + 50, t.m_162401_() + 1);
                case 2 -> new AABB(Math.min(t.m_162395_(), b.m_162395_()), b.m_162396_() + 82,
                        Math.min(t.m_162398_(), b.m_162398_()),
                        Math.max(t.m_162399_(), b.m_162399_()) + 1, t.m_162396_() + 16,
                        Math.max(t.m_162401_(), b.m_162401_()) + 1);
                case 3 -> new AABB(b.m_162395_(), b.m_162396_() + 47, b.m_162398_(),
                        b.m_162399_() + 1, b.m_162396_() + 66, b.m_162401_() + 1);
                default -> new AABB(b.m_162395_(), b.m_162396_() + 1, b.m_162398_(),
                        b.m_162399_() + 1, b.m_162396_() + 30, b.m_162401_() + 1);
            };
        }

        /**
         * The local position is rotated by the piece's rotation about the template origin, without
         * mirroring, then moved by the piece's position.
         */
        Vec3 world(Part part, Vec3 local) {
            PoolElementStructurePiece p = piece(part);
            return StructureTemplate.m_74578_(local, Mirror.NONE, p.m_6830_(), BlockPos.f_121853_)
                    .m_82549_(Vec3.m_82528_(p.m_72646_()));
        }

        Vec3 guard(int room) {
            return world(room == 1 ? Part.TOP : Part.BOTTOM, guardSpot(room));
        }
    }

    /** The whole ship standing at this position in the overworld, if any. */
    static Ship at(ServerLevel level, BlockPos pos) {
        // Only the overworld is searched, so lookups in any other dimension give null.
        if (level.m_46472_() != Level.f_46428_) return null;
        // Asks the level's structure manager for the BABIDI start at this position; an invalid
        // start means there is no ship here.
        StructureStart start = level.m_215010_().m_220488_(pos, DMZStructures.BABIDI);
        if (!start.m_73603_()) return null;
        PoolElementStructurePiece s = null, t = null, b = null;
        for (StructurePiece piece : start.m_73602_()) {
            if (!(piece instanceof PoolElementStructurePiece p)) continue;
            // Pieces are sorted by box height. A piece of any other height is ignored, and a later
            // piece of the same height replaces an earlier one.
            Part part = partOf(p.m_73547_().m_71057_());
            if (part == Part.SURFACE) s = p;
            else if (part == Part.TOP) t = p;
            else if (part == Part.BOTTOM) b = p;
        }
        // A ship missing any of its three pieces counts as no ship.
        return s == null || t == null || b == null ? null : new Ship(start, s, t, b);
    }

    // --- seals -----------------------------------------------------------------------------

    /** The seal's black concrete, as offsets from the template's origin. */
    private static List<BlockPos> sealLocal(ServerLevel level, ResourceLocation template, int layer) {
        // Computed once per template and layer, then cached. A template that cannot be loaded
        // caches an empty list, which stays until the server stops.
        return SEALS.computeIfAbsent(template + "@" + layer, key ->
                level.m_215082_().m_230407_(template).map(tpl -> {
                    List<BlockPos> out = new ArrayList<>();
                    // The template is scanned once per block kind, at the origin with default
                    // settings, so positions stay template-local.
                    for (Block block : List.of(Blocks.f_50505_, Blocks.f_50678_)) {
                        for (StructureTemplate.StructureBlockInfo info
                                : tpl.m_74603_(BlockPos.f_121853_, new StructurePlaceSettings(), block)) {
                            // Only blocks on the requested layer belong to this seal.
                            if (info.f_74675_().m_123342_() != layer) continue;
                            // Jigsaw blocks count only where they turn into black concrete.
                            if (block == Blocks.f_50505_
                                    || "minecraft:black_concrete".equals(info.f_74677_() == null ? "" :
                                    info.f_74677_().m_128461_("final_state"))) {
                                out.add(info.f_74675_());
                            }
                        }
                    }
                    // The list is shared through the cache, so it is stored immutable.
                    return List.copyOf(out);
                }).orElse(List.of()));
    }

    /** The real position of a room's own seal inside the placed template. */
    static List<BlockPos> sealWorld(ServerLevel level, Ship ship, int room) {
        // Positions follow sealLocal's order, each rotated and moved like world(). They come from
        // the template, so they stay the same whether the seal is still in place or already
        // dissolved.
        Part part = sealPart(room);
        PoolElementStructurePiece piece = ship.piece(part);
        List<BlockPos> world = new ArrayList<>();
        for (BlockPos l : sealLocal(level, part == Part.TOP ? TOP_TEMPLATE : BOTTOM_TEMPLATE, sealLayer(room))) {
            world.add(StructureTemplate.m_74593_(l, Mirror.NONE, piece.m_6830_(), BlockPos.f_121853_)
                    .m_121955_(piece.m_72646_()));
        }
        return world;
    }

    /**
     * Clusters seal blocks given as {x, z} into shafts and returns each cluster's centre, the mean
     * of its block centres. Example: a 21-block diamond around (30, 30) gives axis (30.5, 30.5). A
     * second diamond around (30, 8) lies 22 away on Z, so it becomes its own axis (30.5, 8.5).
     */
    static List<double[]> shaftAxes(List<int[]> blocks) {
        List<List<int[]>> groups = new ArrayList<>();
        for (int[] b : blocks) {
            List<int[]> into = null;
            for (List<int[]> g : groups) {
                int[] f = g.get(0);
                // A block joins the first group whose first block lies within 4 on both X and Z.
                // It is measured against that first block only, so block order can decide grouping
                // at the edges.
                if (Math.abs(f[0] - b[0]) <= 4 && Math.abs(f[1] - b[1]) <= 4) { into = g; break; }
            }
            if (into == null) { into = new ArrayList<>(); groups.add(into); }
            into.add(b);
        }
        List<double[]> out = new ArrayList<>();
        for (List<int[]> g : groups) {
            double x = 0, z = 0;
            for (int[] b : g) { x += b[0] + .5; z += b[1] + .5; }
            out.add(new double[] {x / g.size(), z / g.size()});
        }
        return out;
    }

    /** The axes of the shafts running through a room's floor. */
    static List<double[]> shafts(ServerLevel level, Ship ship, int room) {
        // A room's shafts are the clusters of its own seal blocks, which sit in the floor of the
        // room above.
        List<int[]> blocks = new ArrayList<>();
        for (BlockPos p : sealWorld(level, ship, room)) blocks.add(new int[] { p.m_123341_(), p.m_123343_() });
        return shaftAxes(blocks);
    }

    /**
     * True when (x, z) lies within reach of any axis horizontally, compared on squared distances;
     * an empty list gives false. Example: (31.5, 9.0) is about 1.1 from axis (30.5, 8.5), inside
     * LIFT_REACH of 2.5.
     */
    static boolean underShaft(double x, double z, List<double[]> axes, double reach) {
        for (double[] a : axes) {
            if ((x - a[0]) * (x - a[0]) + (z - a[1]) * (z - a[1]) <= reach * reach) return true;
        }
        return false;
    }

    /** Dissolves the seal over a room's shaft, but only when the whole seal lies in the loaded piece. */
    static void openSeal(ServerLevel level, Ship ship, int room, ServerPlayer by) {
        Part part = sealPart(room);
        PoolElementStructurePiece piece = ship.piece(part);
        List<BlockPos> local = sealLocal(level, part == Part.TOP ? TOP_TEMPLATE : BOTTOM_TEMPLATE,
                sealLayer(room));
        List<BlockPos> world = sealWorld(level, ship, room);
        // Each seal position counts as outside (not in the piece's box or not loaded), as black
        // concrete, or as any other block.
        int black = 0, other = 0, outside = 0;
        for (BlockPos p : world) {
            if (!piece.m_73547_().m_71051_(p) || !level.m_46749_(p)) { outside++; continue; }
            if (level.m_8055_(p).m_60713_(Blocks.f_50505_)) black++; else other++;
        }
        // No black block also covers an empty seal list and a seal lying wholly outside, so those
        // cases end here before the log.
        if (black == 0) return; // already open
        // A seal counts as sound when it is n*21 blocks and none of them is outside or unloaded.
        boolean sound = !local.isEmpty() && local.size() % 21 == 0 && outside == 0;
        DMZSparking.LOGGER.info("[Story] Babidi's ship: seal over room {} for {} at {} | template blocks {},"
                        + " black concrete {}, other {}, outside/unloaded {} | rule n*21 in the piece -> {}",
                room, by.m_36316_().getName(), world.isEmpty() ? "-" : world.get(world.size() / 2).m_123344_(),
                local.size(), black, other, outside, sound);
        // Example: one shaft of 21 blocks, all inside, is sound. 20 template blocks, or any
        // unloaded block, leave the seal untouched, and the next look tries again.
        if (!sound) return;
        for (BlockPos p : world) {
            // Only black concrete becomes air; flag 3 updates neighbours and sends the change to
            // clients, and any other block at a seal position stays.
            if (level.m_8055_(p).m_60713_(Blocks.f_50505_)) level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
        }
        // The middle entry of the seal list anchors the dust, sound and message; it exists because
        // black is above 0.
        BlockPos mid = world.get(world.size() / 2);
        SceneFx.dust(level, Vec3.m_82539_(mid), 60);
        level.m_5594_(null, mid, SoundEvents.f_12012_,
                SoundSource.BLOCKS, 1.2F, 0.6F);
        by.m_5661_(Component.m_264642_("message.dmzsparking.babidi.seal",
                "The seal in the floor dissolves - the shaft down to the %s is open.", ordinal(room))
                .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
    }

    // --- the enemies -----------------------------------------------------------------------

    /** Why this level is taken by someone else's fight, or null when it is free. */
    private static String busy(ServerLevel level, Ship ship, int room, UUID owner, String questKey) {
        // Another group's claim blocks the room only while its figure can still be found; a claim
        // whose figure is gone is passed over.
        Claim c = CLAIMS.get(ship.roomKey(room));
        if (c != null && !c.owner().equals(owner) && ClassicScenes.figure(level, c.figureKey()) != null) {
            return "someone else is facing him on this level";
        }
        String me = owner.toString();
        // Any living entity in the room box tagged with a quest of this room must belong to this
        // owner's scene. An untagged entity reads as an empty key, room 0, and is skipped.
        for (Entity e : level.m_6249_((Entity) null, ship.roomBox(room),
                x -> x instanceof LivingEntity && x.m_6084_())) {
            String quest = e.getPersistentData().m_128461_("dmz_quest_key");
            if (roomOf(quest) != room) continue;
            if (!me.equals(StoryController.sceneOwnerOf(level.m_7654_(), e.getPersistentData()))) {
                return "someone else is fighting him on this level";
            }
        }
        return null;
    }

    /** A guard of the quest's type in the room that belongs to no story and is not fought by another group. */
    private static Mob freeGuard(ServerLevel level, Ship ship, int room, EntityType<?> type,
                                 ServerPlayer controller, boolean[] foughtByOther) {
        // Candidates are live entities of the quest's type in the room box that carry neither a
        // quest key nor a classic-cast tag, so entities placed by stories are never taken. The
        // first mob not fought by another group is returned; skipped mobs set foughtByOther[0] so
        // the caller can tell "none here" from "all taken".
        for (Entity e : level.m_142425_(type, ship.roomBox(room),
                x -> x.m_6084_() && !x.getPersistentData().m_128441_("dmz_quest_key")
                        && !x.getPersistentData().m_128441_("dmzsparking.classicCast"))) {
            if (!(e instanceof Mob mob)) continue;
            LivingEntity target = mob.m_5448_();
            LivingEntity hurtBy = mob.m_21188_();
            // Someone outside the controller's group is fighting it.
            boolean other = target instanceof ServerPlayer p && Stages.controllerOf(p) != controller
                    || hurtBy instanceof ServerPlayer h
                    && Stages.controllerOf(h) != controller && mob.f_19797_ - mob.m_21213_() < 200;
            // A hit counts only if it came less than 200 of the mob's own ticks ago, while a
            // target from another group counts at any time.
            if (other) { foughtByOther[0] = true; continue; }
            return mob;
        }
        return null;
    }

    /** Puts the quest's enemy in the room to wait for the controller's group and claims the room. */
    private static void ensureWaiting(ServerLevel level, Ship ship, int room, ServerPlayer controller,
            String questKey, long now) {
        // The room key ties the claim to this ship's level, and the figure key ties the figure to
        // the controller, so each group has its own figure name per room.
        String rk = ship.roomKey(room);
        String key = controller.m_20148_() + WAIT + room;
        // Nothing is placed while another group holds or fights on this level.
        if (busy(level, ship, room, controller.m_20148_(), questKey) != null) return;
        KillObjective kill = killOf(questKey);
        EntityType<?> type = kill == null ? null : kill.resolveEntityType();
        // A quest without a kill objective, or with an entity type that does not resolve, gets no
        // figure.
        if (type == null) return;

        Entity standing = ClassicScenes.figure(level, key);
        if (standing == null) {
            boolean[] foughtByOther = { false };
            Mob guard = freeGuard(level, ship, room, type, controller, foughtByOther);
            // No free guard, but one fought by another group: step back rather than put a figure
            // into their fight.
            if (guard == null && foughtByOther[0]) return;
            // A free guard is replaced by a figure on its spot; otherwise the figure stands on the template's spot.
            Vec3 spot = guard != null ? guard.m_20182_() : ship.guard(room);
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
            standing = id == null ? null : ClassicScenes.spawnFigure(level, id.toString(),
                    spot, controller.m_20182_(), -1, key, false);
            // The guard is discarded only once the figure exists, so a failed spawn leaves the
            // guard standing and makes no claim.
            if (standing != null && guard != null) guard.m_146870_();
            if (standing != null) {
                BlockPos feet = standing.m_20183_();
                DMZSparking.LOGGER.info(String.format(Locale.ROOT,
                        "[Story] Babidi's ship: %s waits in room %d for %s at %.1f %.1f %.1f (%s) | below %s,"
                        + " feet %s, head %s | rule in room %d -> %d",
                        id, room, controller.m_36316_().getName(),
                        standing.m_20185_(), standing.m_20186_(), standing.m_20189_(),
                        guard != null ? "DragonMineZ' guard replaced" : "template spot",
                        level.m_8055_(feet.m_7495_()).m_60734_(), level.m_8055_(feet).m_60734_(),
                        level.m_8055_(feet.m_6630_(2)).m_60734_(), room, ship.roomAt(feet)));
            }
        }
        // For a figure already standing, this only refreshes the claim time, which keeps the claim
        // within CLAIM_TICKS while the group stays in the room.
        if (standing != null) CLAIMS.put(rk, new Claim(controller.m_20148_(), key, now));
    }

    /**
     * Starts the fight of a ship quest where the player stands. Returns what the player is told
     * instead, or null once the enemy is planned or when the quest is none of the ship's.
     */
    static String press(ServerPlayer player, ServerPlayer controller, String questKey, boolean again) {
        // Non-ship quests and disabled scenes return null, with nothing told to the player.
        int need = roomOf(questKey);
        if (need == 0 || !ClassicScenes.scenesOn()) return null;
        ServerLevel level = player.m_284548_();
        Ship ship = at(level, player.m_20183_());
        KillObjective kill = killOf(questKey);
        EntityType<?> type = kill == null ? null : kill.resolveEntityType();
        String enemy = type == null ? "The enemy" : type.m_20676_().getString();
        // No ship at the player's position counts as -2, outside.
        String way = way(ship == null ? -2 : ship.roomAt(player.m_20183_()), need, enemy);
        // way is null only in the quest's room. Since need is at least 1 and a missing ship gives
        // -2, ship is never null past this check.
        if (way != null) {
            // Point the tracker at the enemy's room.
            if (ship != null) {
                Vec3 g = ship.guard(need);
                StoryTracker.aimPlace(player, new StoryTracker.Target(Level.f_46428_.m_135782_(), g,
                        Component.m_237113_("Babidi's ship, " + ordinal(need)), Component.m_237113_(enemy), 0));
            }
            return way;
        }
        String busy = busy(level, ship, need, controller.m_20148_(), questKey);
        // Another group's claim or fight returns a wait message instead of planning the enemy.
        if (busy != null) return "Not yet - " + busy + ". Wait until that fight is over.";
        // The enemy is planned where the waiting figure stands, facing the player.
        Entity waiting = ClassicScenes.figure(level, controller.m_20148_() + WAIT + need);
        // When no figure stands, for example because its spawn failed, the template guard spot is
        // used.
        Vec3 spot = waiting != null ? waiting.m_20182_() : ship.guard(need);
        // The yaw turns the planned enemy toward the pressing player; onJoin removes the figure
        // once that enemy joins.
        SpawnPlans.register(level, controller.m_20148_(), questKey, spot,
                StoryController.yawTowards(spot, player.m_20182_()), 0, 0, true);
        // again only changes the log line.
        DMZSparking.LOGGER.info("[Story] Babidi's ship: {} starts {} in room {}{} - DragonMineZ' enemy "
                + "planned at {} {} {}.", player.m_36316_().getName(), questKey, need,
                again ? " again" : "", Math.round(spot.f_82479_), Math.round(spot.f_82480_),
                Math.round(spot.f_82481_));
        return null;
    }

    // --- playing -----------------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick at the END phase, and only while scenes are on and the story is
        // dynamic.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        if (!ClassicScenes.scenesOn() || !StoryController.dynamic()) return;
        // Only overworld players are looked at, matching at(), which finds no ship anywhere else.
        ServerLevel level = event.getServer().m_129783_();
        long now = level.m_46467_();
        if (now % LOOK_EVERY != 0) return;

        // Each player is judged by their controller's current quest, so every member of a group
        // works toward the same room.
        for (ServerPlayer player : level.m_6907_()) {
            ServerPlayer controller = Stages.controllerOf(player);
            String quest = StorySnapshot.currentQuest(controller);
            int need = roomOf(quest);
            if (need == 0 || player.m_5833_()) continue;
            PlayerQuestData pqd = questData(controller);
            // Seals and figures are handled only before the quest is accepted or completed.
            if (pqd == null || pqd.isQuestAccepted(quest) || pqd.isQuestCompleted(quest)) continue;
            Ship ship = at(level, player.m_20183_());
            if (ship == null) continue;
            int at = ship.roomAt(player.m_20183_());
            // Example with buu_saga:13 (room 3): a player in room 2 dissolves the seal at BOTTOM
            // layer 80. Once they drop into room 3, the figure is set up there or its claim is
            // refreshed.
            if (opens(at, need)) openSeal(level, ship, need, player);
            if (at == need) ensureWaiting(level, ship, need, controller, quest, now);
        }

        // Claims not refreshed for a while lose their figure.
        CLAIMS.entrySet().removeIf(e -> {
            // Example: a claim last seen at tick 1000 survives the look at 1200 (200 old) and is
            // dropped at 1220.
            if (now - e.getValue().seen() <= CLAIM_TICKS) return false;
            ClassicScenes.removeFigure(level, e.getValue().figureKey(), true);
            return true;
        });
    }

    /** When a quest's enemy joins the world, the figure that waited for it in its room goes. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onJoin(EntityJoinLevelEvent event) {
        // Entities loaded from disk are skipped, so only freshly added ones replace a figure.
        if (event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel level)) return;
        String quest = event.getEntity().getPersistentData().m_128461_("dmz_quest_key");
        int room = roomOf(quest);
        if (room == 0) return;
        // Rebuilds the figure key from the entity's scene owner; it matches ensureWaiting's key
        // when that owner is the controller's UUID string.
        String key = StoryController.sceneOwnerOf(level.m_7654_(), event.getEntity().getPersistentData())
                + WAIT + room;
        if (ClassicScenes.figure(level, key) != null) ClassicScenes.removeFigure(level, key, false);
        // Claims naming this figure go too; after this the enemy's own quest tag keeps other
        // groups out through busy.
        CLAIMS.values().removeIf(c -> c.figureKey().equals(key));
    }

    /** Talking to a waiting figure starts its fight, but only for the group it waits for. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // A missing tag reads as an empty string, so indexOf gives -1 and ordinary entities are
        // left alone.
        String cast = event.getTarget().getPersistentData().m_128461_("dmzsparking.classicCast");
        int at = cast.indexOf(WAIT);
        if (at < 0) return;
        // The event is cancelled before the side and hand checks, and at the highest priority, so
        // no other interaction runs on a waiting figure on either side.
        event.setCanceled(true);
        if (event.getLevel().m_5776_()
                || !(event.getEntity() instanceof ServerPlayer player)
                || event.getHand() != InteractionHand.MAIN_HAND) return;
        ServerPlayer controller = Stages.controllerOf(player);
        // The text before WAIT is the UUID of the controller the figure was placed for.
        if (!cast.substring(0, at).equals(controller.m_20148_().toString())) {
            player.m_5661_(Component.m_237113_("He is waiting for somebody else's fight.")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        // An empty string means the start was accepted; any other text is shown as the refusal.
        String refused = ManualStart.start(player);
        if (!refused.isEmpty()) {
            player.m_5661_(Component.m_237113_(refused).m_130940_(ChatFormatting.YELLOW), true);
        }
    }

    // --- quiet falls and lifts ----------------------------------------------------------------

    /** How near a shaft's axis a fall is cushioned and a lift carries, and how long a lift takes. */
    static final double FALL_REACH = 5.0;
    static final double LIFT_REACH = 2.5;
    /**
     * LIFTING grows by 10 per look, so 40 means four sneaking looks in a row.
     */
    static final int LIFT_TICKS = 40;

    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        // Only server players are cushioned.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ServerLevel level = player.m_284548_();
        Ship ship = at(level, player.m_20183_());
        int room = ship == null ? -2 : ship.roomAt(player.m_20183_());
        // Falls are handled only from between rooms (-1) or inside rooms 1 to 4. The surface,
        // outside and no ship (-2) return, so ship is not null below.
        if (room != -1 && room < 1) return;
        // All four rooms' shafts are tested, whatever room the fall ends in. Within 5 blocks of
        // any axis horizontally, the fall deals no damage.
        for (int r = 1; r <= 4; r++) {
            if (underShaft(player.m_20185_(), player.m_20189_(), shafts(level, ship, r), FALL_REACH)) {
                event.setDamageMultiplier(0);
                return;
            }
        }
    }

    /**
     * Per player, the sneak time gathered under a shaft so far; any look that finds them elsewhere
     * or not sneaking removes it.
     */
    private static final Map<UUID, Integer> LIFTING = new ConcurrentHashMap<>();
    /**
     * Per player, the game time of the last lift hint, which limits hints to one per 1200 ticks.
     */
    private static final Map<UUID, Long> LIFT_HINTED = new ConcurrentHashMap<>();

    /** Standing under a shaft, holding sneak, carries a player up and out onto the ship's surface. */
    @SubscribeEvent
    public static void onLiftTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        ServerLevel level = event.getServer().m_129783_();
        long now = level.m_46467_();
        // Looks every 10 ticks and, unlike onServerTick, runs whether scenes are on or not.
        if (now % 10 != 0) return;
        for (ServerPlayer player : level.m_6907_()) {
            Ship ship = at(level, player.m_20183_());
            int room = ship == null ? -2 : ship.roomAt(player.m_20183_());
            // A lift needs room 1 to 4, feet on the ground and a spot within LIFT_REACH of that
            // room's own shafts, which pass through its ceiling. Failing any of these resets the
            // count.
            if (room < 1 || !player.m_20096_()
                    || !underShaft(player.m_20185_(), player.m_20189_(), shafts(level, ship, room), LIFT_REACH)) {
                LIFTING.remove(player.m_20148_());
                continue;
            }
            if (!player.m_6144_()) {
                LIFTING.remove(player.m_20148_());
                Long hinted = LIFT_HINTED.get(player.m_20148_());
                // The hint shows when none was shown yet or the last is more than 1200 ticks old.
                if (hinted == null || now - hinted > 1200) {
                    LIFT_HINTED.put(player.m_20148_(), now);
                    player.m_5661_(Component.m_264568_("message.dmzsparking.babidi.lift",
                            "Sneak here beneath the shaft to be carried up and out of the ship.")
                            .m_130940_(ChatFormatting.GRAY), true);
                }
                continue;
            }
            // merge adds 10 per sneaking look; the fourth in a row reaches 40 and lifts, as in
            // counts 10, 20, 30, 40.
            if (LIFTING.merge(player.m_20148_(), 10, Integer::sum) >= LIFT_TICKS) {
                LIFTING.remove(player.m_20148_());
                // The landing is on the surface piece of the same ship, whatever room the lift
                // started from.
                Vec3 land = ship.world(Part.SURFACE, LANDING);
                BlockPos feet = BlockPos.m_274446_(land);
                DMZSparking.LOGGER.info("[Story] Babidi's ship: {} carried up from room {} to {} | below {},"
                        + " feet {}, head {}", player.m_36316_().getName(), room, feet.m_123344_(),
                        level.m_8055_(feet.m_7495_()).m_60734_(), level.m_8055_(feet).m_60734_(),
                        level.m_8055_(feet.m_7494_()).m_60734_());
                // Effects play at the old spot, then the player is moved with their own facing,
                // then effects play at the landing.
                SceneFx.teleportOut(level, player);
                player.m_8999_(level, land.f_82479_, land.f_82480_, land.f_82481_,
                        player.m_146908_(), player.m_146909_());
                SceneFx.teleportIn(level, player);
            }
        }
    }

    @SubscribeEvent
    public static void onLiftLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping both entries makes a rejoin start counting from zero and allows a fresh hint.
        LIFTING.remove(event.getEntity().m_20148_());
        LIFT_HINTED.remove(event.getEntity().m_20148_());
    }

    // --- the way out -----------------------------------------------------------------------

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // The static maps outlive a world, so clearing them keeps claims and seal layouts of one
        // server run out of the next.
        CLAIMS.clear();
        SEALS.clear();
    }

    /** Kibito takes every member of the owner's group who is in the ship out to its landing spot. */
    static void leadOut(ServerLevel level, ServerPlayer owner) {
        // The ship is found from the owner's position; an owner outside any ship leads nobody out.
        Ship ship = at(level, owner.m_20183_());
        if (ship == null) return;
        Vec3 land = ship.world(Part.SURFACE, LANDING);
        double x = land.f_82479_, y = land.f_82480_, z = land.f_82481_;
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer member : level.m_6907_()) {
            // Members share the owner's controller by identity and stand inside any piece, between
            // rooms included (-1). Players only near the ship (-2) stay where they are.
            if (Stages.controllerOf(member) == Stages.controllerOf(owner) && ship.roomAt(member.m_20183_()) >= -1) {
                out.add(member);
            }
        }
        BlockPos feet = BlockPos.m_274446_(land);
        DMZSparking.LOGGER.info("[Story] Babidi's ship: Kibito takes {} out to {} | below {},"
                + " feet {}, head {}", out.size(), feet.m_123344_(),
                level.m_8055_(feet.m_7495_()).m_60734_(), level.m_8055_(feet).m_60734_(),
                level.m_8055_(feet.m_7494_()).m_60734_());
        for (ServerPlayer member : out) {
            SceneFx.teleportOut(level, member);
            member.m_8999_(level, x, y, z, member.m_146908_(), member.m_146909_());
            SceneFx.teleportIn(level, member);
        }
    }

    // --- helpers ---------------------------------------------------------------------------

    private static KillObjective killOf(String questKey) {
        // Returns the first kill objective of the registered quest, or null when the quest is
        // unknown or has none; every ship fight takes its enemy type from it.
        Quest quest = QuestRegistry.getQuest(questKey);
        if (quest == null) return null;
        for (QuestObjective objective : quest.getObjectives()) {
            if (objective instanceof KillObjective kill) return kill;
        }
        return null;
    }

    private static PlayerQuestData questData(ServerPlayer player) {
        // Null when the player has no stats capability.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return data == null ? null : data.getPlayerQuestData();
    }

    /** Checks the ship's rules without a running world. */
    public static List<String> selfTest() {
        // Checks the pure rules and returns one message per broken rule; an empty list means all
        // of them hold.
        List<String> out = new ArrayList<>();
        Map<String, Integer> rooms = new HashMap<>();
        rooms.put(SAGA + "11", 1);
        rooms.put(SAGA + "12", 2);
        rooms.put(SAGA + "13", 3);
        rooms.put(SAGA + "14", 4);
        // Neighbouring keys and the empty string must map to no room.
        rooms.put(SAGA + "10", 0); rooms.put(SAGA + "15", 0); rooms.put(SAGA + "1", 0); rooms.put("", 0);
        rooms.forEach((q, expected) -> {
            if (roomOf(q) != expected) out.add("babidi ship: " + q + " is fought in room " + roomOf(q) + ", not " + expected);
        });
        if (roomOf(null) != 0) out.add("babidi ship: no quest has a room");
        // Each case is {index into Part.values(), local feet height, expected room}, where 0 is
        // SURFACE, 1 TOP and 2 BOTTOM. The heights sit on the edges of each range, for example TOP
        // 49 in room 1 and 50 between rooms.
        int[][] cases = { {0,0,0},{0,19,0},{1,31,1},{1,49,1},{1,50,-1},{1,30,-1},{1,16,-1},{1,15,2},{1,0,2},
                {2,82,2},{2,84,2},{2,81,-1},{2,66,-1},{2,65,3},{2,47,3},{2,46,-1},{2,30,-1},{2,29,4},{2,1,4} };
        Part[] parts = Part.values();
        for (int[] c : cases) {
            if (room(parts[c[0]], c[1]) != c[2]) out.add("babidi ship: feet at " + parts[c[0]] + " " + c[1]
                    + " are taken for room " + room(parts[c[0]], c[1]) + ", not " + c[2]);
        }
        if (partOf(20) != Part.SURFACE || partOf(62) != Part.TOP || partOf(85) != Part.BOTTOM
                || partOf(30) != null || room((Part) null, 5) != -1) {
            out.add("babidi ship: the pieces are not told apart by their height");
        }
        if (sealPart(1) != Part.TOP || sealLayer(1) != 61 || sealPart(2) != Part.TOP || sealLayer(2) != 29
                || sealPart(3) != Part.BOTTOM || sealLayer(3) != 80 || sealPart(4) != Part.BOTTOM || sealLayer(4) != 45) {
            out.add("babidi ship: a seal is looked for on the wrong layer");
        }
        // Each case checks that a seal opens only from the level right above.
        if (!opens(0, 1) || !opens(3, 4) || opens(1, 1) || opens(-1, 2) || opens(2, 4) || opens(-2, 1) || opens(0, 0)) {
            out.add("babidi ship: a seal opens from the wrong level");
        }
        // Two seals of 21 blocks each, far enough apart to be two shafts.
        List<int[]> two = new ArrayList<>();
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            // |dx|+|dz| <= 3 inside the 5 by 5 square drops the four corners, leaving 21 blocks
            // per diamond, and the two diamonds lie 22 apart on Z.
            if (Math.abs(dx) + Math.abs(dz) <= 3) { two.add(new int[] {30 + dx, 30 + dz}); two.add(new int[] {30 + dx, 8 + dz}); }
        }
        List<double[]> axes = shaftAxes(two);
        // Expected axes are (30.5, 30.5) and (30.5, 8.5). (30.5, 19.5) lies 11 from both and
        // (40.5, 30.5) lies 10 from the first, so neither is under a shaft. (30.5, 33.5) is 3 from
        // the first, beyond LIFT_REACH.
        if (two.size() != 42 || axes.size() != 2 || !underShaft(30.5, 30.5, axes, FALL_REACH)
                || !underShaft(31.5, 9.0, axes, LIFT_REACH) || underShaft(30.5, 19.5, axes, FALL_REACH)
                || underShaft(40.5, 30.5, axes, FALL_REACH) || underShaft(30.5, 33.5, axes, LIFT_REACH)) {
            out.add("babidi ship: the shafts' axes are wrong, or a fall or lift counts beside a shaft");
        }
        // Each guard spot lies inside its own room.
        for (int r = 1; r <= 4; r++) {
            Vec3 g = guardSpot(r);
            // Local Y is floored, so room 1's 31.4 becomes 31, its lowest layer.
            if (room(r == 1 ? Part.TOP : Part.BOTTOM, (int) Math.floor(g.f_82480_)) != r) {
                out.add("babidi ship: the one waiting in room " + r + " stands outside it");
            }
        }
        // Checks each branch of way: arrived, from the room above, from below, from outside and
        // from between rooms.
        if (way(1, 1, "Pui Pui") != null || way(0, 1, "Pui Pui") == null
                || !way(0, 1, "X").contains("down") || !way(3, 2, "X").contains("up")
                || !way(-2, 1, "X").contains("hatch") || !way(-1, 3, "X").contains("down")) {
            out.add("babidi ship: the press points the wrong way");
        }
        return out;
    }
}
