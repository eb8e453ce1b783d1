package com.nornelio.dmzsparking.quest;

import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.EntitySweep;
import com.nornelio.dmzsparking.story.ClassicScenes;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Puts quest-NPCs <b>next to their host story mob</b> instead of at a fixed
 * coordinate.
 *
 * <p>A NearEntity NPC does not spawn on a fixed timer, it appears <i>when its
 * host joins the level</i>.</p>
 *
 * <p>The offset an NPC has to its anchor in the source world is kept relative to
 * the anchor's <i>current</i> facing, so a host that sits differently rotated
 * does not misplace its NPC.</p>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class NearEntityPlacer {

    private static final String QUEST_NPC = "dragonminez:quest_npc";
    private static final String NAMEK = "dragonminez:namek";

    /**
     * A null body marks an NPC still to be placed; a body means one that stands and is only
     * watched.
     */
    private record Pending(ServerLevel level, Entity anchor, JsonObject npc, long dueAt, Entity body) {
        Pending(ServerLevel level, Entity anchor, JsonObject npc, long dueAt) {
            this(level, anchor, npc, dueAt, null);
        }
    }

    /**
     * One queue for all levels; each entry carries its own level.
     */
    private static final Deque<Pending> WAITING = new ArrayDeque<>();
    /** let the host come to rest before the NPC appears - it is placed relative to it. */
    private static final int SETTLE_TICKS = 100;

    private NearEntityPlacer() {
    }

    @SubscribeEvent
    public static void anchorAppeared(EntityJoinLevelEvent incoming) {
        // Only server levels place NPCs.
        if (incoming.getLevel().m_5776_() || !(incoming.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Entity anchor = incoming.getEntity();

        // An NPC placed beside a host does not belong on Namek.
        String placed = anchor.getPersistentData().m_128461_("dmz_npc_placement_id");
        // This applies only to entities already carrying a placement marker whose id is a
        // NearEntity id. The join is cancelled and the entity discarded before any NPC is queued
        // for it.
        if (NAMEK.equals(level.m_46472_().m_135782_().toString()) && !placed.isEmpty()
                && NpcInstaller.nearEntityId(placed)) {
            incoming.setCanceled(true);
            anchor.m_146870_();
            DMZSparking.LOGGER.info("[NPC] {} removed from Namek - it was set beside a Namek contact.", placed);
            return;
        }

        ResourceLocation kind = ForgeRegistries.ENTITY_TYPES.getKey(anchor.m_6095_());
        if (kind == null) {
            return;
        }
        for (JsonObject npc : NpcInstaller.nearEntity(kind.toString())) {
            // One entry per NPC listed for this type, due 100 ticks after the join. That is five
            // seconds at the usual 20 ticks per second.
            WAITING.add(new Pending(level, anchor, npc, level.m_46467_() + SETTLE_TICKS));
        }
    }

    /**
     * Works through the waiting entries that are due, once per level tick.
     * Entries not yet due go back into the queue.
     */
    @SubscribeEvent
    public static void settle(TickEvent.LevelTickEvent incoming) {
        if (incoming.phase != TickEvent.Phase.END || !(incoming.level instanceof ServerLevel)
                || WAITING.isEmpty()) {
            return;
        }

        long now = incoming.level.m_46467_();
        // The budget is the queue size at entry, so entries re-added during this pass (not yet
        // due, retried or still watched) wait for a later tick instead of being polled again and
        // looping forever.
        int budget = WAITING.size();
        while (budget-- > 0) {
            Pending job = WAITING.poll();
            if (job == null) {
                return;
            }
            if (job.dueAt() > now) {
                WAITING.add(job);
                continue;
            }
            // A dead or removed anchor drops the entry for good. The NPC is queued again only when
            // an anchor joins a level anew.
            if (!job.anchor().m_6084_() || job.anchor().m_213877_()) {
                continue;
            }
            // A host that is itself a scene's cast figure gets no NPC; the entry is
            // dropped, not deferred.
            if (ClassicScenes.cast(job.anchor())) {
                continue;
            }
            try {
                // A body already placed is only watched for a scene figure.
                if (job.body() != null) {
                    watch(job, now);
                    continue;
                }

                Placed outcome = place(job.level(), job.anchor(), job.npc());
                switch (outcome) {
                    // The NPC cannot be placed at all; it is not retried.
                    case NEVER -> {
                    }
                    // The home is not open: unknown, not loaded, no ground, blocked
                    // or stood on by a player. Try again later - no substitute spot.
                    case CLOSED -> WAITING.add(new Pending(job.level(), job.anchor(), job.npc(),
                            now + 20L * 60));
                    // A scene figure of the same person stands near, or the spot is
                    // watched. Look again shortly.
                    case YIELDS -> WAITING.add(new Pending(job.level(), job.anchor(), job.npc(),
                            now + SETTLE_TICKS));
                    // The NPC stands: keep watching its body in case a scene figure
                    // of the same person turns up near it.
                    case STANDS -> {
                        // The body is looked up again by its marker. If none is found, nothing is
                        // watched and the entry ends.
                        Entity body = findExisting(job.level(), job.anchor(), job.npc().get("id").getAsString());
                        if (body != null) {
                            WAITING.add(new Pending(job.level(), job.anchor(), job.npc(),
                                    now + SETTLE_TICKS, body));
                        }
                    }
                }
            } catch (Exception e) {
                // Must not escape the level-tick listener.
                DMZSparking.LOGGER.error("[NPC] {} could not be placed.", job.npc().get("id").getAsString(), e);
            }
        }
    }

    private enum Placed {
        /** the NPC stands at home now. */
        STANDS,
        /** the home is not open - wait. */
        CLOSED,
        /** a scene figure of the same person stands near, or the spot is watched - wait. */
        YIELDS,
        /** the NPC cannot be placed at all. */
        NEVER
    }

    /**
     * @return what {@code id} comes to while {@code anchor} stands in the level.
     */
    private static Placed place(ServerLevel level, Entity anchor, JsonObject npc) {
        // An entry needs id, x, y, z, anchor_yaw and a three-number anchor_nbt. A quest NPC body
        // also needs npc_id, model and texture. Missing entity and yaw fall back to the quest NPC
        // type and 0.
        String id = npc.get("id").getAsString();
        String wanted = npc.has("entity") ? npc.get("entity").getAsString() : QUEST_NPC;

        // Only the exact placement marker identifies an NPC that already stands.
        Entity standing = findExisting(level, anchor, id);
        if (standing != null) {
            // A scene figure of the same person is near: step aside unseen.
            if (sceneHolds(level, role(npc), wanted, standing.m_20182_())) {
                yieldTo(level, standing, id);
                return Placed.YIELDS;
            }
            refresh(standing, npc);
            return Placed.STANDS;
        }

        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.parse(wanted));
        if (type == null) {
            // An unknown entity type keeps the NPC out.
            DMZSparking.LOGGER.error("[NPC] {} is unknown - {} stays out.", wanted, id);
            return Placed.NEVER;
        }

        // The stored offset to the anchor, turned by the anchor's change of facing.
        double[] home = triple(npc.get("anchor_nbt"));
        double anchorYaw = npc.get("anchor_yaw").getAsDouble();
        // Example: anchor_yaw 0 and the anchor now faces 95 degrees, so 95 / 90 rounds to 1
        // quarter turn. A stored offset of dx 2, dz 0 becomes 0, 2, and the NPC's yaw gains 90.
        int turn = quarterTurns(anchor.m_146908_() - anchorYaw);

        double dx = npc.get("x").getAsDouble() - home[0];
        double dy = npc.get("y").getAsDouble() - home[1];
        double dz = npc.get("z").getAsDouble() - home[2];
        double[] spun = spin(dx, dz, turn);

        double x = anchor.m_20185_() + spun[0];
        double y = anchor.m_20186_() + dy;
        double z = anchor.m_20189_() + spun[1];
        float yaw = (npc.has("yaw") ? npc.get("yaw").getAsFloat() : 0f) + turn * 90f;

        Vec3 feet = new Vec3(x, y, z);
        // While a scene figure of the same person stands near, the NPC stays out.
        if (sceneHolds(level, role(npc), wanted, feet)) {
            // Said once, so the absence can be read in the log.
            notHome(level, id, feet, "a scene's figure of the same person stands near (one body each)");
            return Placed.YIELDS;
        }

        // An NPC taken away for a scene does not reappear where a player sees it.
        if (HIDDEN.contains(level.m_46472_().m_135782_() + "|" + id)
                && watched(level, feet.m_82520_(0.0, 1.5, 0.0))) {
            return Placed.YIELDS;
        }

        // A closed home gets no substitute spot.
        if (!homeOpen(level, id, feet, type)) {
            return Placed.CLOSED;
        }

        Entity fresh = type.m_20615_(level);
        if (fresh == null) {
            return Placed.NEVER;
        }

        fresh.m_7678_(x, y, z, yaw, 0f);
        fresh.m_5616_(yaw);
        fresh.m_5618_(yaw);

        if (fresh instanceof QuestNPCEntity quest) {
            quest.setNpcId(npc.get("npc_id").getAsString());
            quest.setNpcModel(npc.get("model").getAsString());
            quest.setNpcTexture(npc.get("texture").getAsString());
            // keeps the NPC's idle wandering around its placed spot
            quest.setHomePosition(x, z);
        }
        if (fresh instanceof Mob mob) {
            mob.m_21530_();
        }

        // The marker is set before the entity is added. Its own join event therefore already sees
        // the id, so the Namek rule in anchorAppeared applies to this very NPC, and findExisting
        // can find it from then on.
        fresh.getPersistentData().m_128359_("dmz_npc_placement_id", id);
        if (!level.m_7967_(fresh)) {
            DMZSparking.LOGGER.warn("[NPC] {} could not be added to the world.", id);
            return Placed.NEVER;
        }
        // The hidden mark is cleared only after the body was actually added.
        HIDDEN.remove(level.m_46472_().m_135782_() + "|" + id);
        DMZSparking.LOGGER.info("[NPC] {} placed next to {} at {}, {}, {}.",
                id, ForgeRegistries.ENTITY_TYPES.getKey(anchor.m_6095_()),
                Math.round(x), Math.round(y), Math.round(z));
        return Placed.STANDS;
    }

    /**
     * Places {@code id} next to {@code anchor} at once, <b>if</b> a NearEntity NPC
     * with that id is listed for the anchor's type.
     *
     * @return whether the NPC stands now.
     */
    public static boolean placeNow(ServerLevel level, Entity anchor, String id) {
        // A scene's cast figure is no anchor.
        if (ClassicScenes.cast(anchor)) {
            return false;
        }
        ResourceLocation kind = ForgeRegistries.ENTITY_TYPES.getKey(anchor.m_6095_());
        // An unregistered type is looked up as "".
        for (JsonObject npc : NpcInstaller.nearEntity(kind == null ? "" : kind.toString())) {
            if (id.equals(npc.get("id").getAsString())) {
                // Also true when the NPC already stood before the call.
                return place(level, anchor, npc) == Placed.STANDS;
            }
        }
        return false;
    }

    /** Scene entity types per role that count as the same person; beyond these,
     *  the very same non-generic type does too. */
    static final Map<String, Set<String>> SCENE_TYPES = Map.ofEntries(
            Map.entry("puar", Set.of("dmzsparking:saga_cl_puar")),
            Map.entry("launch", Set.of("dmzsparking:saga_cl_launch")),
            Map.entry("oolong", Set.of("dragonminez:saga_oolong", "dragonminez:saga_oolong_transformed")),
            Map.entry("yajirobe", Set.of("dragonminez:saga_yajirobe")),
            Map.entry("chi_chi", Set.of("dragonminez:saga_chichi")),
            Map.entry("videl", Set.of("dragonminez:saga_videl")),
            // all of Goten's forms are one person
            Map.entry("goten", Set.of("dragonminez:saga_goten", "dragonminez:saga_goten_ssj",
                    "dragonminez:saga_goten_gt", "dragonminez:saga_goten_gt_ssj",
                    "dragonminez:saga_goten_gt_baby", "dmzsparking:saga_super_goten")),
            // like Goten, Trunks' forms are one person
            Map.entry("kid_trunks", Set.of("dragonminez:saga_kid_trunks", "dragonminez:saga_kid_trunks_ssj",
                    "dmzsparking:saga_super_trunks", "dragonminez:saga_trunks_gt",
                    "dragonminez:saga_trunks_gt_ssj", "dragonminez:saga_trunks_gt_baby")),
            Map.entry("shin", Set.of("dragonminez:saga_shin")),
            // Tien at every age is one person
            Map.entry("tien", Set.of("dragonminez:saga_young_tien", "dragonminez:saga_tien_early",
                    "dragonminez:saga_tien_t23", "dmzsparking:saga_super_tien")),
            Map.entry("buu", Set.of("dragonminez:saga_buufat")));

    /**
     * Body types shared by many people: the very same type of one of these says
     * nothing about who the figure is.
     */
    private static final Set<String> GENERIC = Set.of(
            QUEST_NPC, "dmzsparking:saiyan_resident");

    /** NPCs taken away for a scene, kept per dimension and id. */
    private static final Set<String> HIDDEN = ConcurrentHashMap.newKeySet();

    /** The figure a mission speaks of - {@code npc_id} names the person themselves. */
    private static String role(JsonObject npc) {
        return npc.has("npc_id") ? npc.get("npc_id").getAsString() : npc.get("id").getAsString();
    }

    /** Whether a scene figure of {@code sceneType} is the same person as the NPC of {@code role} and {@code ownType}. */
    public static boolean samePerson(String role, String ownType, String sceneType) {
        // A body type in GENERIC never matches itself. Two quest NPC bodies are therefore not the
        // same person unless the role map lists the scene type.
        return SCENE_TYPES.getOrDefault(role, java.util.Set.of()).contains(sceneType)
                || (!GENERIC.contains(ownType) && ownType.equals(sceneType));
    }

    public static void notHome(ServerLevel level, String who, Vec3 home, String why) {
        // The key is dimension, id and packed block position, shared with homeOpen. Only notHome
        // never clears it, so its message appears once per spot.
        if (CLOSED_SAID.add(level.m_46472_().m_135782_() + "|" + who + "|" + BlockPos.m_274446_(home).m_123344_())) {
            DMZSparking.LOGGER.info("[Story] {} home not open at {} - {}; not placed.",
                    who, BlockPos.m_274446_(home).m_123344_(), why);
        }
    }

    /** Homes already reported as not open, so each is said only once. */
    private static final Set<String> CLOSED_SAID = ConcurrentHashMap.newKeySet();

    /** why a home is NOT open, "" when it is. Pure - the world is read in homeOpen(). */
    public static String homeClosed(boolean known, boolean loaded, boolean ground, boolean bodyFree, boolean occupied) {
        // Checks run in this order, and the first failing one gives the reason. "" comes back only
        // when every check passes.
        if (!known) {
            return "its home is not known yet";
        }
        if (!loaded) {
            return "the ground there is not loaded";
        }
        if (!ground) {
            return "no ground under the feet";
        }
        if (!bodyFree) {
            return "feet or head are blocked or under water";
        }
        return occupied ? "a player stands on the spot" : "";
    }

    /** A figure without a known home goes nowhere; a closed home is no excuse either. */
    public static <T> T homeOrNothing(T home, String closed) {
        // Null unless the home is known and no reason was given. No other spot is ever returned.
        return home == null || !closed.isEmpty() ? null : home;
    }

    /** May a figure stand at this home? Says so once per (role, home) when not. */
    public static boolean homeOpen(ServerLevel level, String who, Vec3 home, EntityType<?> type) {
        String why;
        if (home == null) {
            why = homeClosed(false, false, false, false, false);
        } else {
            // Without a type, a box 0.6 wide and 1.95 tall, centred on the home, stands in for the
            // body.
            AABB body = type == null
                    ? new AABB(home.f_82479_ - 0.3, home.f_82480_, home.f_82481_ - 0.3,
                            home.f_82479_ + 0.3, home.f_82480_ + 1.95, home.f_82481_ + 0.3)
                    : type.m_20585_(home.f_82479_, home.f_82480_, home.f_82481_);
            boolean loaded = true;
            // Chunk coordinates are floored block coordinates shifted right by 4, which is floor
            // division by 16. A box from x -0.3 to 0.3 spans blocks -1 and 0, so chunks -1 and 0
            // must both be loaded.
            for (int cx = Mth.m_14107_(body.f_82288_) >> 4; cx <= Mth.m_14107_(body.f_82291_) >> 4; cx++) {
                for (int cz = Mth.m_14107_(body.f_82290_) >> 4; cz <= Mth.m_14107_(body.f_82293_) >> 4; cz++) {
                    loaded &= level.m_7232_(cx, cz);
                }
            }
            // Every world test is guarded by loaded, so blocks and players in unloaded chunks are
            // never read. Ground means the 0.5-deep slab just below the box collides. The body box
            // must be free of collision and liquid. Only a living non-spectator player within 0.5
            // of the box counts as occupying the spot.
            why = homeClosed(true, loaded,
                    loaded && !level.m_45772_(new AABB(body.f_82288_, body.f_82289_ - 0.5, body.f_82290_,
                            body.f_82291_, body.f_82289_, body.f_82293_)),
                    loaded && level.m_45772_(body) && !level.m_46855_(body),
                    loaded && !level.m_6443_(Player.class,
                            body.m_82400_(0.5), player -> player.m_6084_() && !player.m_5833_()).isEmpty());
        }
        String key = level.m_46472_().m_135782_() + "|" + who + "|"
                + (home == null ? "?" : BlockPos.m_274446_(home).m_123344_());
        // An open home forgets its key, so a later closing of the same spot is logged again.
        if (homeOrNothing(home, why) != null) {
            CLOSED_SAID.remove(key);
            return true;
        }
        if (CLOSED_SAID.add(key)) {
            DMZSparking.LOGGER.info("[Story] {} home not open at {} - {}; not placed.",
                    who, home == null ? "an unknown place" : BlockPos.m_274446_(home).m_123344_(), why);
        }
        return false;
    }

    /**
     * Self-check of the home and scene rules: the real rules must pass every case,
     * and each mutated rule must fail at least one. Empty = all hold.
     */
    public static List<String> homeCheck() {
        List<String> wrong = new ArrayList<>();

        Function<boolean[], String> rule = f -> homeClosed(f[0], f[1], f[2], f[3], f[4]);
        BiFunction<Vec3, String, Vec3> place = NearEntityPlacer::homeOrNothing;

        String broken = homeCases(rule, place);
        if (!broken.isEmpty()) wrong.add(broken);

        // Bug classes rather than single-case inversions:
        Vec3 substitute = new Vec3(30.5, 70, 2.5);
        // Each mutant must make homeCases fail. A mutant that passes every case means the cases
        // cannot tell the wrong rule apart, and it is reported.
        if (homeCases(rule, (h, why) -> why.isEmpty() ? h : substitute).isEmpty())
            wrong.add("mutant 'falls back to a substitute (the player's side, a searched open spot)' is not told apart");
        if (homeCases(rule, (h, why) -> h).isEmpty())
            wrong.add("mutant 'sets the figure at its home whatever stands there' is not told apart");
        if (homeCases((f) -> homeClosed(f[0], true, f[2], f[3], f[4]), place).isEmpty())
            wrong.add("mutant 'unloaded ground counts as open' is not told apart");
        if (homeCases((f) -> homeClosed(f[0], f[1], f[2], f[3], false), place).isEmpty())
            wrong.add("mutant 'a player on the spot is no matter' is not told apart");

        wrong.addAll(sceneCheck());
        return wrong;
    }

    /** An open home is used as it is; an unknown or closed one gets nothing, here or elsewhere. */
    private static String homeCases(Function<boolean[], String> rule,
                                    BiFunction<Vec3, String, Vec3> place) {
        Vec3 home = new Vec3(10.5, 64, -3.5);
        // The comparison is by reference: only the very same Vec3 counts as "used as it is", so
        // any copy or other spot fails the case.
        if (place.apply(home, rule.apply(new boolean[]{true, true, true, true, false})) != home)
            return "home check: an open home is not used as it is";
        boolean[][] closed = {
                {false, true, true, true, false},   // unknown
                {true, false, true, true, false},   // not loaded
                {true, true, false, true, false},   // without ground
                {true, true, true, false, false},   // blocked at feet or head
                {true, true, true, true, true},     // stood on by a player
        };
        String[] names = {"unknown", "not loaded", "without ground", "blocked at feet or head", "stood on by a player"};
        for (int i = 0; i < closed.length; i++) {
            String why = rule.apply(closed[i]);
            if (why.isEmpty() || place.apply(home, why) != null)
                return "home check: a home " + names[i] + " still gets its figure, here or elsewhere";
        }
        if (place.apply(null, "") != null) return "home check: a figure without a known home is set somewhere";
        return "";
    }

    /** How near a scene's figure has to stand to keep the NPC of the same person away, in blocks. */
    public static final double SCENE_REACH = 64.0;

    public static boolean sceneHolds(String role, String ownType, Vec3 home, List<Map.Entry<String, Vec3>> cast) {
        for (Map.Entry<String, Vec3> c : cast) {
            if (c.getValue().m_82554_(home) < SCENE_REACH && samePerson(role, ownType, c.getKey())) return true;
        }
        return false;
    }

    public static boolean sceneHolds(ServerLevel level, String role, String ownType, Vec3 home) {
        List<Map.Entry<String, Vec3>> cast = new ArrayList<>();
        // The query box is a cube reaching 64 blocks each way. The distance test in the other
        // overload trims it to a sphere. Dead cast figures and types without a registry key are
        // left out.
        for (Entity e : level.m_6249_((Entity) null, new AABB(home, home).m_82400_(SCENE_REACH), ClassicScenes::cast)) {
            ResourceLocation k = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
            if (k != null && e.m_6084_()) cast.add(Map.entry(k.toString(), e.m_20182_()));
        }
        return sceneHolds(role, ownType, home, cast);
    }

    /** Whether a player (not a spectator) within reach looks toward the spot with
        a clear line of sight to it. */
    static boolean watched(ServerLevel level, Vec3 at) {
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_() || player.m_20182_().m_82554_(at) > SCENE_REACH) continue;
            Vec3 eye = player.m_146892_();
            // A dot product above 0.3 between the view vector and the direction to the spot means
            // the spot lies within about 72 degrees of where the player looks. The ray uses visual
            // block shapes and ignores fluids, and only a miss counts as a clear line of sight.
            if (player.m_20252_(1.0F).m_82526_(at.m_82546_(eye).m_82541_()) > 0.3
                    && level.m_45547_(new ClipContext(eye, at,
                    ClipContext.Block.VISUAL,
                    ClipContext.Fluid.NONE, player)).m_6662_()
                    == HitResult.Type.MISS) return true;
        }
        return false;
    }

    /**
     * Takes a standing NPC away for a scene, but only <b>unseen</b>. It is
     * remembered as hidden, so it does not reappear where a player watches.
     *
     * @return whether the NPC was taken away.
     */
    private static boolean yieldTo(ServerLevel level, Entity standing, String id) {
        // The check is made at the NPC's eye position. A watched NPC stays put, and the caller
        // keeps it queued.
        if (watched(level, standing.m_146892_())) return false;
        // The id is marked hidden before the body goes, so its next placement is also kept out of
        // sight.
        HIDDEN.add(level.m_46472_().m_135782_() + "|" + id);
        DMZSparking.LOGGER.info("[NPC] {} taken away unseen at {} - a scene's figure of the same person stands near; back after the scene.",
                id, standing.m_20183_().m_123344_());
        standing.m_146870_();
        return true;
    }

    /**
     * Keeps watching a placed body: once a scene figure of the same person stands
     * near and nobody sees it, the body is taken away; otherwise it is watched
     * again later.
     */
    private static void watch(Pending job, long now) {
        Entity body = job.body();
        // A body removed by other means ends the watch; the entry is not re-queued.
        if (body.m_213877_()) {
            return;
        }
        String wanted = job.npc().has("entity") ? job.npc().get("entity").getAsString() : QUEST_NPC;
        boolean went = sceneHolds(job.level(), role(job.npc()), wanted, body.m_20182_())
                && yieldTo(job.level(), body, job.npc().get("id").getAsString());
        // Once the body is taken away, the entry goes back as unplaced, so place() decides again:
        // it yields while the scene holds and returns unseen afterwards.
        WAITING.add(new Pending(job.level(), job.anchor(), job.npc(),
                now + SETTLE_TICKS, went ? null : body));
    }

    /**
     * Self-check of the scene rule: the real rule must pass every case, and each
     * mutated rule must fail at least one. Empty = all hold.
     */
    public static List<String> sceneCheck() {
        List<String> wrong = new ArrayList<>();

        String broken = sceneCases(NearEntityPlacer::sceneHolds);
        if (!broken.isEmpty()) wrong.add(broken);

        // The three mutants drop, in turn, the role map, the distance bound and the person match.
        // Each must fail at least one case in sceneCases.
        if (sceneCases((r, t, h, c) -> c.stream()
                .anyMatch(e -> e.getKey().equals(t) && e.getValue().m_82554_(h) < SCENE_REACH)).isEmpty())
            wrong.add("mutant 'only the very same type is the same person' is not told apart");
        if (sceneCases((r, t, h, c) -> c.stream().anyMatch(e -> samePerson(r, t, e.getKey()))).isEmpty())
            wrong.add("mutant 'a scene figure anywhere in the level' is not told apart");
        if (sceneCases((r, t, h, c) -> c.stream().anyMatch(e -> e.getValue().m_82554_(h) < SCENE_REACH)).isEmpty())
            wrong.add("mutant 'any scene figure near, whoever it is' is not told apart");

        // every companion role needs its scene types
        for (String role : List.of("puar", "launch", "oolong", "yajirobe", "chi_chi", "videl",
                "goten", "kid_trunks", "shin", "tien", "buu")) {
            if (!SCENE_TYPES.containsKey(role))
                wrong.add("scene check: the companion role " + role + " has no scene types");
        }
        return wrong;
    }

    /** the scene rule as a value, so mutated versions of it can be checked. */
    private interface SceneRule {
        boolean holds(String role, String ownType, Vec3 home, List<Map.Entry<String, Vec3>> cast);
    }

    /** The cases a scene rule has to get right; "" when it gets all of them. */
    private static String sceneCases(SceneRule rule) {
        // A scene figure at this offset is about 31.4 blocks away, inside SCENE_REACH.
        Vec3 home = new Vec3(2216.5, 77, 1476.5);
        Vec3 scene = home.m_82520_(0, -12, 29);

        if (!rule.holds("puar", QUEST_NPC, home, List.of(Map.entry("dmzsparking:saga_cl_puar", scene))))
            return "scene check: the scene's Puar (saga_cl_puar) 30 blocks away still lets the companion Puar (quest NPC) stand";
        if (!rule.holds("goten", QUEST_NPC, home, List.of(Map.entry("dragonminez:saga_goten_ssj", scene))))
            return "scene check: a scene's Super Saiyan Goten still lets the companion Goten stand";
        if (!rule.holds("tien", "dmzsparking:master_tien", home, List.of(Map.entry("dmzsparking:master_tien", scene))))
            return "scene check: a scene's copy in the very same body type still lets the place's own stand";
        if (rule.holds("puar", QUEST_NPC, home, List.of(Map.entry("dmzsparking:saga_cl_puar", home.m_82520_(65, 0, 0)))))
            return "scene check: a scene's Puar beyond reach keeps the companion away";
        if (rule.holds("puar", QUEST_NPC, home,
                List.of(Map.entry("dragonminez:saga_teen_yamcha", scene),
                        Map.entry(QUEST_NPC, scene))))
            return "scene check: another person (Yamcha) or a generic quest NPC body keeps the companion Puar away";
        if (rule.holds("kid_trunks", QUEST_NPC, home, List.of(Map.entry("dragonminez:saga_ftrunks_base", scene))))
            return "scene check: Future Trunks counts as kid Trunks";
        // no scene figure - nothing keeps the companion away
        if (rule.holds("puar", QUEST_NPC, home, List.of()))
            return "scene check: with no scene figure the companion is kept away";
        return "";
    }

    private static double[] triple(JsonElement raw) {
        JsonArray array = raw.getAsJsonArray();
        // Only the first three numbers of the array are read.
        return new double[]{array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble()};
    }

    /** how many quarter turns separate two facings - snapped to the nearest one. */
    private static int quarterTurns(double degrees) {
        // The remainder keeps the sign of the input, so it is lifted into 0..360 first. For
        // example, -90 becomes 270, which is 3 turns. The final % 4 folds 359 degrees, which
        // rounds to 4 turns, back to 0.
        double d = degrees % 360;
        if (d < 0) {
            d += 360;
        }
        return ((int) Math.round(d / 90.0)) % 4;
    }

    /** rotates a horizontal offset by {@code turns} quarter turns. */
    private static double[] spin(double x, double z, int turns) {
        // Exact quarter-turn rotation of the horizontal offset. The vertical offset dy is never
        // turned.
        return switch (turns) {
            case 1 -> new double[]{-z, x};
            case 2 -> new double[]{-x, -z};
            case 3 -> new double[]{z, -x};
            default -> new double[]{x, z};
        };
    }

    /** Updates a standing quest NPC's model and texture from its entry, in place. */
    private static void refresh(Entity standing, JsonObject npc) {
        if (!(standing instanceof QuestNPCEntity quest)) {
            return;
        }
        String model = npc.get("model").getAsString();
        String texture = npc.get("texture").getAsString();
        // Nothing is set or logged when model and texture already match.
        if (model.equals(quest.getNpcModel()) && texture.equals(quest.getNpcTexture())) {
            return;
        }

        quest.setNpcModel(model);
        quest.setNpcTexture(texture);
        DMZSparking.LOGGER.info("[NPC] {} switched to model {} / texture {}.", npc.get("id").getAsString(), model, texture);
    }

    /** The NPC placed under {@code id}; any further copies are discarded. */
    private static Entity findExisting(ServerLevel level, Entity anchor, String id) {
        // Every matching placement belongs to this id; only one body may stand.
        List<Entity> placed = EntitySweep.collect(level.m_8583_(),
                e -> id.equals(e.getPersistentData().m_128461_("dmz_npc_placement_id")));
        if (placed.isEmpty()) {
            return null;
        }
        Entity keeper = placed.get(0);
        // A view of the list past the keeper.
        int removed = EntitySweep.discard(placed.subList(1, placed.size()));
        if (removed > 0) {
            DMZSparking.LOGGER.warn("[NPC] removed {} duplicate(s) of {}.", removed, id);
        }
        return keeper;
    }
}
