package com.nornelio.dmzsparking.story;
import com.dragonminez.server.world.structure.helper.DMZStructures;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.origin.StructureSite;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class FriezaScenes {
    /** The Namek dimension. */
    static final ResourceLocation NAMEK = new ResourceLocation("dragonminez", "namek");

    /** The Ginyu Force's roles, in the order they stand in the arrival line. */
    static final List<String> LINE_UP = List.of("recoome", "burter", "ginyu", "jeice", "guldo");
    /** The allies standing beside the player during the Ginyu Force's arrival. */
    static final List<String> ARRIVAL_ALLIES = List.of("vegeta", "krillin", "gohan");
    /** Offsets beside the player for the arrival allies: Vegeta, Krillin, Gohan. */
    static final double[][] BESIDE = {{1, 3}, {1, -2.5}, {2, -4.5}};

    /** The biome of the Ajissa plains. */
    static final ResourceLocation AJISSA = new ResourceLocation("dragonminez", "ajissa_plains");
    /** The village of Ajissa, the structure the fourth to sixth meetings are anchored to. */
    static final ResourceLocation AJISSA_VILLAGE = new ResourceLocation("dragonminez", "village_ajissa");
    /** Where each role of the Ginyu Force stands, per owning player. */
    private static final Map<UUID, Map<String, Vec3>> FORCE_SPOTS = new ConcurrentHashMap<>();

    /** True when the captain should fly in to the line: quest 10, not yet accepted, not yet
        told, and no captain standing already. */
    static boolean captainLands(int told, String questKey, boolean accepted, boolean ginyuStands) {
        // Bit 0x40000000 of the told phase marks the captain's landing; ginyuForce sets it before
        // anything flies in, so the landing plays once per player.
        return "frieza_saga:10".equals(questKey) && !accepted
                && (told & 0x40000000) == 0 && !ginyuStands;
    }

    /** The figure key of the Jeice who flies in beside the captain. */
    static String jeiceBack(UUID owner) {
        return owner + ":frieza.force.jeice.back";
    }

    /** The role of the line whose fight this quest is and whose type matches, or null. */
    static String handoff(String questKey, String typeId) {
        // A quest whose number is not above 0 matches no role, so it gets null even when the type
        // fits.
        int n = number(questKey);
        for (Map.Entry<String, String> role : FORCE_TYPE.entrySet())
            if (n > 0 && fightsIn(role.getKey()) == n && role.getValue().equals(typeId))
                return role.getKey();
        return null;
    }

    /** A click on a story figure of the Frieza scenes starts the owner's fight instead of
        interacting with the entity. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onForceClick(PlayerInteractEvent.EntityInteract event) {
        String cast = event.getTarget().getPersistentData().m_128461_("dmzsparking.classicCast");
        // Cast keys are the owner's UUID followed by ":frieza.force.<role>" or ending in
        // ":frieza.meet"; at is where the owner part ends.
        int at = cast.indexOf(":frieza.force.");
        if (at < 0 && cast.endsWith(":frieza.meet")) at = cast.length() - ":frieza.meet".length();
        if (at < 0) return;
        // Cancelled before the side and hand checks, so the client and the off hand never reach
        // the entity's own interaction either.
        event.setCanceled(true); // a cast figure answers to the story's keys
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof ServerPlayer player)
                || event.getHand() != InteractionHand.MAIN_HAND) return;
        ServerPlayer controller = Stages.controllerOf(player);
        // The owner is compared with the controller's UUID, not the clicking player's, so a player
        // that Stages maps to a controller can start that controller's fight.
        if (!cast.substring(0, at).equals(controller.m_20148_().toString())) {
            player.m_5661_(Component.m_237113_("They are waiting for somebody else's fight.")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        String refused = ManualStart.start(player);
        if (!refused.isEmpty())
            player.m_5661_(Component.m_237113_(refused).m_130940_(ChatFormatting.YELLOW), true);
    }

    /**
     * The ground in front of the structure a meeting is anchored to: the viewer's spot and the
     * meeting spot, 10 blocks off the structure's south edge (north edge for Frieza's ship in
     * quest 12), or null when the quest has no anchor, the structure is unknown or the spot is
     * not in the Ajissa plains.
     */
    static Vec3[] meetGround(ServerLevel level, ServerPlayer near, String quest) {
        ResourceKey<Structure> structure = switch (number(quest)) {
            case 2 -> DMZStructures.NAMEK_RUINS;
            case 4, 5, 6 -> ResourceKey.m_135785_(Registries.f_256944_, AJISSA_VILLAGE);
            case 12 -> DMZStructures.FRIEZA_SHIP;
            default -> null;
        };
        // Only Frieza's ship in quest 12 is met on its north side; every other anchor is met on
        // the south side.
        boolean north = number(quest) == 12;
        if (structure == null) return null;
        ResourceKey<Level> namek = ResourceKey.m_135785_(Registries.f_256858_, NAMEK);
        StructureSite.state(level.m_7654_(), namek, structure, near.m_20183_());
        StructureStart start = StructureSite.start(namek, structure);
        if (start == null) return null;
        BoundingBox b = start.m_73601_();
        // Centre of the box plus 0.5 puts the spot in the middle of a block; a box from x 100 to
        // 131 gives 115.5 + 0.5 = 116.0.
        double cx = (b.m_162395_() + b.m_162399_()) / 2.0 + 0.5;
        // One block above the box's floor, 10 blocks past maxZ (south) or before minZ (north).
        Vec3 near12 = new Vec3(cx, b.m_162396_() + 1, north ? b.m_162398_() - 10.0 : b.m_162401_() + 10.0);
        // Only the meeting spot is checked for the plains biome, not the viewer's spot.
        if (!level.m_204166_(BlockPos.m_274446_(near12)).m_203373_(AJISSA)) return null;
        // The viewer stands 12 blocks further out from the structure than the meeting spot, facing
        // it.
        return new Vec3[]{near12.m_82520_(0, 0, north ? -12 : 12), near12};
    }

    /**
     * The Ginyu Force's ground in front of Frieza's ship: the viewer's spot and the line's spot,
     * moved to the nearest Ajissa plains when the front of the ship is not in them, or null when
     * the ship is not known.
     */
    static Vec3[] forceGround(ServerLevel level, ServerPlayer near) {
        ResourceKey<Level> namek = ResourceKey.m_135785_(Registries.f_256858_, NAMEK);
        StructureSite.state(level.m_7654_(), namek, DMZStructures.FRIEZA_SHIP, near.m_20183_());
        StructureStart start = StructureSite.start(namek, DMZStructures.FRIEZA_SHIP);
        if (start == null) return null;
        BoundingBox b = start.m_73601_();
        double cx = (b.m_162395_() + b.m_162399_()) / 2.0 + 0.5;
        // The line's front is 14 blocks south of the ship's box, 4 further out than a meeting
        // spot.
        Vec3 front = new Vec3(cx, b.m_162396_() + 1, b.m_162401_() + 14);
        // The plains spot for a front is looked up once and remembered; a move is logged once.
        Vec3 plains = PLAINS_GROUND.computeIfAbsent(
                BlockPos.m_274446_(front).m_121878_(), k -> nearestPlains(level, front));
        if (!plains.equals(front) && PLAINS_LOGGED.add(BlockPos.m_274446_(front).m_121878_()))
            DMZSparking.LOGGER.info("[Story] the Ginyu Force's ground in front of Frieza's ship {} "
                    + "is not Ajissa Plains - the nearest plains at {} instead.",
                    BlockPos.m_274446_(front).m_123344_(), BlockPos.m_274446_(plains).m_123344_());
        // The viewer's spot is 12 blocks south of the line, the same side as the front.
        return new Vec3[]{plains.m_82520_(0, 0, 12), plains};
    }

    /** The nearest Ajissa plains column to {@code from}, scanned in square rings of 4 blocks up
        to 128 blocks out; on the surface where the chunk is loaded, else at {@code from}'s
        height. Returns {@code from} when it is already in the plains or none is found. */
    static Vec3 nearestPlains(ServerLevel level, Vec3 from) {
        BlockPos here = BlockPos.m_274446_(from);
        if (level.m_204166_(here).m_203373_(AJISSA)) return from;
        // 32 rings, r = 4, 8, ..., 128, on a 4-block grid. The first ring with any plains column
        // wins, so a farther ring is never tried: at r = 12 a corner lies about 17 blocks off,
        // while ring 16 has columns 16 blocks off.
        for (int r = 4; r <= 128; r += 4) {
            Vec3 best = null;
            for (int dx = -r; dx <= r; dx += 4)
                for (int dz = -r; dz <= r; dz += 4) {
                    // Inner points of the square were already tried by smaller rings.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue; // only the ring
                    // The biome is read at from's height, so a column counts by the biome at that
                    // level.
                    BlockPos column = BlockPos.m_274561_(from.f_82479_ + dx, from.f_82480_, from.f_82481_ + dz);
                    if (level.m_204166_(column).m_203373_(AJISSA)) {
                        Vec3 c = new Vec3(column.m_123341_() + 0.5, from.f_82480_, column.m_123343_() + 0.5);
                        // The surface is read only where the chunk is loaded, so the scan never
                        // asks for unloaded terrain.
                        if (level.m_46805_(column))
                            c = new Vec3(c.f_82479_, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                    column.m_123341_(), column.m_123343_()), c.f_82481_);
                        // Within one ring, the column with the smallest squared distance to from
                        // wins.
                        if (best == null || c.m_82557_(from) < best.m_82557_(from)) best = c;
                    }
                }
            if (best != null) return best;
        }
        return from;
    }

    private static final Map<Long, Vec3> PLAINS_GROUND = new ConcurrentHashMap<>();
    private static final Set<Long> PLAINS_LOGGED = ConcurrentHashMap.newKeySet();

    /** True when the Ginyu Force's arrival should play: quest 7, not yet accepted, not yet
        told, and the player ready for it. */
    static boolean arrivalDue(int told, String questKey, boolean accepted, boolean ready) {
        // Bit 0x1000000 of the told phase marks the arrival; arrival() sets it as its first step.
        return "frieza_saga:7".equals(questKey) && !accepted
                && (told & 0x1000000) == 0 && ready;
    }

    /** True while the arrival has not played yet or a scene is still showing. */
    static boolean holds(int told, boolean showing) {
        return (told & 0x1000000) == 0 || showing;
    }

    /** The flat direction to leave in: toward the ship when known, else away from the player. */
    static Vec3 leaveTowards(Vec3 from, Vec3 ship, Vec3 staging) {
        Vec3 d = ship != null ? ship.m_82546_(from) : from.m_82546_(staging);
        d = new Vec3(d.f_82479_, 0, d.f_82481_);
        // A flat difference under 0.01 blocks cannot be normalised, so the direction falls back to
        // +x.
        return d.m_82556_() < 1.0e-4 ? new Vec3(1, 0, 0) : d.m_82541_();
    }

    /** The figure key of a role of the Ginyu Force. */
    static String forceKey(UUID owner, String role) {
        // goku_ginyu is keyed like an ally figure, not like the other roles of the line.
        return "goku_ginyu".equals(role) ? key(owner, role, true) : owner + ":frieza.force." + role;
    }

    /** Why the quest cannot start yet while its scene is waiting on the plains, or null. */
    static StoryStatus.Status hold(ServerPlayer player, String questKey) {
        // A bit of 0 means this quest has no scene that waits on the plains, so nothing holds it.
        int bit = waitBit(questKey);
        if (bit == 0 || !ClassicEnds.driven(player)
                || !NAMEK.equals(player.m_9236_().m_46472_().m_135782_())
                || !plains(player.m_284548_(), player)) return null;
        if (placeHeld(player, questKey))
            return new StoryStatus.Status(StoryStatus.Reason.SCENE,
                "Someone else's scene is playing here right now. It's yours once theirs is over - come back in a moment.");
        int told = ClassicScenes.phase(player, "friezaTold");
        if (!waits(told, questKey, ClassicScenes.showing(show(player)))) return null;
        String who = "frieza_saga:7".equals(questKey) ? "The Ginyu Force" : comer(questKey);
        // With the quest's bit already told, the figure has landed and only its lines are left.
        return new StoryStatus.Status(StoryStatus.Reason.SCENE, (told & bit) != 0
                ? who + " has landed in front of you - once they have spoken, press START under NOW."
                : "frieza_saga:7".equals(questKey)
                ? "Five power levels are heading for Frieza's ship - meet them on the ground in front of it."
                : "A power level is coming down fast - wait for " + who + " on the ground of the Ajissa plains.");
    }

    /** Why START is refused while the scene is still landing or another scene holds the place,
        or null. */
    static String holdsStart(ServerPlayer controller, String questKey) {
        if (waitBit(questKey) == 0 || !ClassicEnds.driven(controller)
                || !NAMEK.equals(controller.m_9236_().m_46472_().m_135782_())
                || !plains(controller.m_284548_(), controller)) return null;
        if (placeHeld(controller, questKey))
            return "Not yet - someone else's scene is playing at this place. Wait until it is over.";
        return waits(ClassicScenes.phase(controller, "friezaTold"), questKey,
                        ClassicScenes.showing(show(controller)))
                ? "Not yet - " + ("frieza_saga:7".equals(questKey)
                ? "the Ginyu Force" : comer(questKey)) + " is still landing." : null;
    }

    /** Keeps the Ginyu Force standing in line for the current quest: plays the arrival when due,
        removes roles the quest no longer lists, lines the force up again near the player, and
        flies the captain in for quest 10. */
    private static void ginyuForce(ServerPlayer player, ServerLevel level, String quest) {
        boolean accepted = accepted(player, quest);
        boolean showing = ClassicScenes.showing(show(player));
        // The ship's ground is used only while quest 7 is open and not yet accepted.
        Vec3[] ground = "frieza_saga:7".equals(quest) && !accepted ? forceGround(level, player) : null;
        // With no known ground the player counts as there, so the arrival plays where the player
        // stands.
        boolean there = ground == null || player.m_20182_().m_82554_(ground[1]) <= 40.0;
        // Point the player to the ground in front of the ship until the arrival has played.
        if (ground != null && !there && (ClassicScenes.phase(player, "friezaTold") & 0x1000000) == 0)
            StoryTracker.aimPlace(player, new StoryTracker.Target(NAMEK, ground[1],
                    Component.m_237113_("Frieza's ship"), Component.m_237113_("The Ginyu Force"), 0));
        if (arrivalDue(ClassicScenes.phase(player, "friezaTold"), quest, accepted,
                !showing && there && player.m_20096_() && plains(level, player))) {
            if (ground == null)
                DMZSparking.LOGGER.info("[Story] {}: Frieza's ship is not known yet - the Ginyu Force "
                        + "lands where he stands (old way).", player.m_36316_().getName());
            arrival(player, level);
            return;
        }
        // While a scene shows, the line is neither changed nor rebuilt.
        if (showing) return;
        UUID o = player.m_20148_();
        List<String> standing = force(quest, accepted);
        // Roles this quest no longer lists leave, unless they are still walking.
        for (String role : FORCE_TYPE.keySet())
            if (!standing.contains(role)
                    && !("frieza_saga:11".equals(quest) && "goku_ginyu".equals(role))
                    && !ClassicScenes.walking(forceKey(o, role)))
                ClassicScenes.removeFigure(level, forceKey(o, role), false);
        if (standing.isEmpty()) {
            // The spots are kept through quests 7 to 11.
            if (!(number(quest) >= 7 && number(quest) <= 11)) FORCE_SPOTS.remove(o);
            return;
        }
        Map<String, Vec3> spots = FORCE_SPOTS.computeIfAbsent(o, k -> new HashMap<>());
        boolean near = false;
        for (String role : standing) {
            Vec3 s = spots.get(role);
            // One listed role within 96 blocks is enough to keep the line where it is.
            near |= s != null && s.m_82554_(player.m_20182_()) <= 96.0;
        }
        // Line the force up again ahead of the player when none of it is near or a role is missing.
        if (!near || !spots.keySet().containsAll(standing)) {
            // The arrival allies are removed too, but only while quest 7 is open and not accepted.
            removeForce(player.m_20194_(), o, "frieza_saga:7".equals(quest) && !accepted);
            // Off the ground or outside the plains the figures stay removed and the old spots are
            // kept until a later call can rebuild.
            if (!player.m_20096_() || !plains(level, player)) return;
            List<Vec3> line = SaiyanScenes.allySpots(player.m_20182_(), ahead(player), 12, standing.size());
            spots.clear();
            // Roles take the line's spots in the order the quest lists them.
            for (int i = 0; i < standing.size(); i++) spots.put(standing.get(i), line.get(i));
            SaiyanScenes.tor3(level, player, quest + " Ginyu Force in line again",
                    BlockPos.m_274446_(line.get(0)), "no line of the Force near the player (restart, away, never landed in this session)", true, 12.0);
        }
        int told = ClassicScenes.phase(player, "friezaTold");
        if (captainLands(told, quest, accepted, ClassicScenes.figure(level, forceKey(o, "ginyu")) != null)
                && spots.containsKey("ginyu")) {
            // The bit is set before the flights start, so a second call cannot land a second
            // captain.
            ClassicScenes.setPhase(player, "friezaTold", told | 0x40000000);
            Vec3 g = spots.get("ginyu");
            // With no ship given, the direction points from the player through the captain's spot.
            Vec3 from = leaveTowards(g, null, player.m_20182_());
            // Flights start 10 ticks after the current game time.
            long t = level.m_46467_() + 10;
            flyIn(level, o + ":frieza.in.captain", forceKey(o, "ginyu"), "dragonminez:saga_ginyu",
                    g, player.m_20182_(), from, t);
            // Jeice lands 3 blocks to the side of the captain, a second after him.
            flyInLater(level, o, "jeice.back", jeiceBack(o), "dragonminez:saga_jeice",
                    g.m_82549_(new Vec3(-from.f_82481_, 0, from.f_82479_).m_82490_(3)),
                    player.m_20182_(), from, t + 20);
            // The lines start at t + 140: Jeice's start at t + 20, plus 120 ticks.
            ClassicScenes.lines(show(player), level, g, player, t + 20 + 120, 70,
                    ClassicScenes.line("frieza.captain.land.1", null, "Two lights come down to the line: Jeice - and Captain Ginyu himself."),
                    ClassicScenes.line("frieza.captain.land.2", "Jeice",
                            "Captain, these are the ones! They took out Burter and Recoome!"));
            return;
        }
        for (String role : standing) {
            Entity e = ClassicScenes.spawnFigure(level, FORCE_TYPE.get(role), spots.get(role),
                    player.m_20182_(), -1, forceKey(o, role), "goku_ginyu".equals(role));
            if (!accepted && e != null && Encounters.foughtHere(quest, e)
                    && player.m_20270_(e) <= 64.0)
                Encounters.plate(player, e, quest);
        }
    }

    /** Removes the Ginyu Force's figures of an owner from Namek, and the arrival allies too
        when asked. */
    private static void removeForce(MinecraftServer server, UUID owner, boolean allies) {
        ServerLevel namek = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, NAMEK));
        if (namek == null) return;
        for (String role : FORCE_TYPE.keySet())
            ClassicScenes.removeFigure(namek, forceKey(owner, role), false);
        ClassicScenes.removeFigure(namek, jeiceBack(owner), false);
        if (allies) for (String ally : List.of("vegeta", "krillin", "gohan"))
            ClassicScenes.removeFigure(namek, key(owner, ally, false), false);
    }

    /** The Ginyu Force's arrival: the five fly down into a line in front of Frieza's ship (or
        ahead of the player when the ship is not known), the allies stand beside the player,
        and the introduction is spoken. */
    private static void arrival(ServerPlayer player, ServerLevel level) {
        // The arrival bit is set first, so an early return or a second call cannot replay the
        // arrival.
        ClassicScenes.setPhase(player, "friezaTold", ClassicScenes.phase(player, "friezaTold") | 0x1000000);
        UUID o = player.m_20148_();
        String show = show(player);
        String flight = o + ":frieza.flight";
        Vec3 me = player.m_20182_();
        Vec3 ahead = ahead(player);
        Vec3[] ground = forceGround(level, player);
        Vec3 viewer = ground != null ? ground[0] : me;
        Vec3 front = ground != null ? ground[1] : ahead;
        Vec3 dir = leaveTowards(front, null, viewer);
        List<Vec3> line = SaiyanScenes.allySpots(viewer, front, 12.0, LINE_UP.size());
        Map<String, Vec3> spots = new HashMap<>();
        Map<String, Vec3> to = new HashMap<>();
        Map<String, Entity> born = new HashMap<>();
        for (int i = 0; i < LINE_UP.size(); i++) {
            String role = LINE_UP.get(i);
            Entity e = ClassicScenes.spawnFigure(level, FORCE_TYPE.get(role), line.get(i), me,
                    -1, forceKey(o, role), false);
            // A figure that spawned keeps the place it actually got; one that did not keeps the
            // planned spot.
            spots.put(role, (e == null ? line.get(i) : e.m_20182_()));
            if (e != null) born.put(role, e);
        }
        FORCE_SPOTS.put(o, spots);
        for (int i = 0; i < ARRIVAL_ALLIES.size(); i++) {
            String ally = ARRIVAL_ALLIES.get(i);
            ClassicScenes.spawnFigure(level, TYPE.get(ally),
                    ClassicScenes.beside(player, BESIDE[i][0], BESIDE[i][1]), ahead,
                    look(TYPE.get(ally)), key(o, ally, false), false);
        }
        // Lift each figure 24 blocks back and 20 up, to fly down to its spot.
        for (Map.Entry<String, Entity> b : born.entrySet()) {
            Vec3 spot = spots.get(b.getKey());
            // dir points from the viewer toward the line, so each figure starts 24 blocks beyond
            // its spot and 20 blocks up.
            Vec3 high = spot.m_82549_(dir.m_82490_(24)).m_82520_(0, 20.0, 0);
            b.getValue().m_20242_(true);
            b.getValue().m_6034_(high.f_82479_, high.f_82480_, high.f_82481_);
            to.put(forceKey(o, b.getKey()), spot);
        }
        // line.get(2) is the middle of the five spots, the point the scene is centred on.
        SaiyanScenes.tor3(level, player, "7 Ginyu Force arrival", BlockPos.m_274446_(line.get(2)),
                "7 open, on ground in the Ajissa plains, never flown", true, 12.0);
        long t = level.m_46467_() + 10;
        // One figure sets off every 4 ticks and faces the player once landed.
        int i = 0;
        // Figures set off in the HashMap's iteration order, not the LINE_UP order.
        for (Map.Entry<String, Vec3> f : to.entrySet()) {
            String k = f.getKey();
            // Departures at t, t + 4, t + 8, t + 12 and t + 16, one figure each.
            ClassicScenes.beat(flight, t + 4L * i++, () -> ClassicScenes.walk(level, k, f.getValue(), true,
                    () -> pose(level, ClassicScenes.figure(level, k), player.m_20182_())));
        }
        long landed = ClassicScenes.lines(show, level, line.get(2), player, t, 70,
                ClassicScenes.line("frieza.arrival.1", null, "Five lights streak down out of the green sky - in formation, straight at you."));
        // The introduction waits for the first line to finish and for at least 120 ticks after t,
        // so the flights can land first.
        ClassicScenes.lines(show, level, line.get(2), player, Math.max(landed, t + 120), 70,
                ClassicScenes.line("frieza.ginyu.1", null, "Five figures land in a row and strike their poses, one after another."),
                ClassicScenes.line("frieza.arrival.2", "Ginyu",
                        "Recoome! Burter! Jeice! Guldo! And I, Captain Ginyu! Together we are... the Ginyu Force!"),
                ClassicScenes.line("frieza.ginyu.2", "Krillin", "The Ginyu Force... they're posing? Are they serious?"),
                ClassicScenes.line("frieza.ginyu.3", "Vegeta",
                        "Laugh, and you die. Listen: today we fight on the same side. Don't get used to it."),
                ClassicScenes.line("frieza.arrival.3", "Ginyu", "One at a time, as is proper! Guldo won the draw - Guldo, you're up!"));
    }

    /** Turns a landed figure to face the player. */
    private static void pose(ServerLevel level, Entity figure, Vec3 player) {
        if (figure == null) return;
        ClassicScenes.face(figure, player);
    }

    /** A quest enemy joined: meetings go their own way; otherwise a Ginyu Force member takes
        the place of his standing figure in the line when the owner is within 48 blocks. */
    static void onJoin(ServerLevel level, Entity enemy, ServerPlayer owner, String questKey) {
        // Quests with a meeting bit are handled by meetingJoin and never take a spot in the line.
        if (metBit(questKey) != 0) {
            meetingJoin(level, enemy, owner, questKey);
            return;
        }
        String role = handoff(questKey, SaiyanScenes.typeId(enemy));
        Map<String, Vec3> spots = FORCE_SPOTS.get(owner.m_20148_());
        Vec3 spot = role != null && spots != null ? spots.get(role) : null;
        // A spot is handed over only while its standing figure exists and the owner is within 48
        // blocks of it.
        if (spot == null
                || ClassicScenes.figure(level, forceKey(owner.m_20148_(), role)) == null
                || owner.m_20182_().m_82554_(spot) > 48.0) {
            return;
        }
        enemy.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_,
                StoryController.yawTowards(spot, owner.m_20182_()), 0f);
        // The enemy is placed at the spot before the standing figure is removed.
        ClassicScenes.removeFigure(level, forceKey(owner.m_20148_(), role), false);
        DMZSparking.LOGGER.info("[Story] Frieza {}: {} steps out of the Ginyu Force's line at {} {} {}.",
                        questKey, role, (long) Math.round(spot.f_82479_),
                        (long) Math.round(spot.f_82480_), (long) Math.round(spot.f_82481_));
    }
}
