package com.nornelio.dmzsparking.origin;

import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.living.CrewWatch;
import com.nornelio.dmzsparking.story.Present;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BedBlock;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class FrostCrew {

    /** The marker on every placed crewman - how we recognise them. */
    static final String MARKER = "dmzsparking.frost_crew";

    /**
     * One crewman: the post he keeps, the model and the skin he wears, and where he faces on his post.
     *
     * @param anchor      the ship's data's name for his post, {@code "medtech"} and so on.
     * @param model       the quest NPC model he wears.
     * @param texture     the skin he wears.
     * @param yaw         the way he is turned when he stands on his post.
     * @param section     which section of the ship his post is in - the watch is shared within a section.
     */
    record Member(String anchor, String model, String texture, float yaw, String section) {
        /** The {@code npcId} we give him. */
        String npcId() {
            // For example, the anchor medtech gives the id frost_medtech.
            return "frost_" + anchor;
        }
        /** The name of his rest spot in the ship's data. */
        String restAnchor() {
            return "pause_" + anchor;
        }
    }

    private static final ResourceLocation QUEST_NPC =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "quest_npc");

    // The models the crew wears; the skins are these names with a numbered suffix.
    static final String SOLDIER = "saga_friezasoldier01";
    static final String TROOPER = "saga_friezasoldier02";
    static final String OFFICER = "saga_friezasoldier03";

    /** The posts of the ship, by section. Every entry's post is a spot of the ship's data (probed). */
    static final List<Member> CREW = List.of(
            new Member("medtech", SOLDIER, SOLDIER, 180.0F, "sick_bay"),
            new Member("wache_krankenstation", TROOPER, TROOPER + "_1", 0.0F, "sick_bay"),
            new Member("offizier", OFFICER, OFFICER, -90.0F, "command"),
            new Member("wache_kommando", TROOPER, TROOPER + "_2", -90.0F, "command"),
            new Member("deckchef", OFFICER, OFFICER + "_1", 0.0F, "hangar"),
            new Member("mechaniker", SOLDIER, SOLDIER, 180.0F, "hangar"),
            new Member("rampenwache", TROOPER, TROOPER + "_3", 90.0F, "hangar"),
            new Member("ausbilder", OFFICER, OFFICER + "_2", 90.0F, "hangar"));

    /** A player this near keeps a crewman on his post from being turned back to his post's facing. */
    private static final double ATTENTION = 6.0;
    /** The navigation speed a crewman walks at. */
    private static final double PACE = 0.05;
    /** One leg may last 600 ticks; past that a walking body is judged stuck and set down at its goal. */
    private static final long WALK_LIMIT = 600L;
    /** A walk home: the goal, the facing there, when the current leg began, the reckoned legs and
     *  which leg he is on. */
    private record Walk(BlockPos to, float yaw, long since, List<BlockPos> legs, int leg) {
        /** The point this leg is walked to. */
        BlockPos next() { return leg < legs.size() ? legs.get(leg) : to; }
        /**
         * The next leg starts now, and its time limit starts with it.
         */
        Walk onward(long now) { return new Walk(to, yaw, now, legs, leg + 1); }
    }
    /** The bodies we are bringing home, by entity UUID. */
    private static final Map<UUID, Walk> WALKS = new ConcurrentHashMap<>();
    /** The arrivals already logged - each crewman and spot is reported once, unless he was set down late. */
    private static final Set<String> TOLD = ConcurrentHashMap.newKeySet();

    /** How long of his night's free watch a crewman spends at the mess before going to his bunk. */
    static final long MEAL = 2500L;
    static final long RETURN = 2000L;

    /**
     * Said instead of his duty line while he is more than three blocks from his post.
     */
    static final String REST_LINE = "prologue.dmzsparking.frost.crew.rest";
    /** What one says when you touch him while he is asleep in his bunk. */
    static final String ASLEEP_LINE = "prologue.dmzsparking.frost.crew.asleep";

    /** Where a crewman is at this hour: on his post, at his rest spot, at the mess or at his bunk. */
    enum Where { POST, REST, MESS, BUNK }

    private FrostCrew() {}

    /**
     * A linear search; an id no crewman has gives null.
     */
    static Member member(String npcId) {
        for (var m : CREW) {
            if (m.npcId().equals(npcId)) return m;
        }
        return null;
    }

    static boolean isCrew(Entity entity) {
        // Only quest NPCs that carry the marker count; other quest NPCs are never touched.
        return entity instanceof QuestNPCEntity && entity.m_19880_().contains(MARKER);
    }

    /** Places the crewmen whose post lies in a freshly built chunk. */
    static void chunkBuilt(ServerLevel level, ChunkPos chunk) {
        for (var m : CREW) {
            BlockPos spot = OriginWorld.FROST.spot(m.anchor());
            if (spot != null && new ChunkPos(spot).equals(chunk)) place(level, m, spot);
        }
    }

    /** Furnishes the quarters and places every crewman whose post is loaded and built, at the spot
     *  where he belongs right now. */
    static void ensure(ServerLevel level) {
        // Furnished first, because spotNow below sends a crewman to his rest spot when his mess
        // place or bunk is not there.
        ShipQuarters.furnish(level);
        List<FrostPrologue.Step> steps = stepsAboard(level);
        long dayTime = dayTime(level);
        for (var m : CREW) {
            BlockPos spot = OriginWorld.FROST.spot(m.anchor());
            if (spot == null) continue;
            // >> 4 turns block coordinates into chunk coordinates. A chunk that is not loaded is
            // skipped rather than loaded.
            if (level.m_7726_().m_7131_(spot.m_123341_() >> 4, spot.m_123343_() >> 4) == null) continue;
            if (!OriginBuilder.ready(level, OriginWorld.FROST, spot, 0)) continue;
            place(level, m, spotNow(level, m, dayTime, steps));
        }
    }

    /** The overworld's day time - the crew's watch runs on it. */
    static long dayTime(ServerLevel level) {
        // The crew's watch always reads the overworld's clock, not this level's own.
        return level.m_7654_().m_129783_().m_46468_();
    }

    /** The prologue steps of every player in this level who has one. */
    static List<FrostPrologue.Step> stepsAboard(ServerLevel level) {
        List<FrostPrologue.Step> steps = new ArrayList<>();
        for (ServerPlayer player : level.m_6907_()) {
            FrostPrologue.Step step = FrostPrologue.step(player);
            if (step != null) steps.add(step);
        }
        return steps;
    }

    /** Does this crewman need to be on his post for this step? */
    static boolean needed(Member m, FrostPrologue.Step step) {
        // The instructor is always needed.
        if ("ausbilder".equals(m.anchor())) return true;
        // The officer is needed up to and including the orders.
        if ("offizier".equals(m.anchor()) && step.ordinal() <= FrostPrologue.Step.BEFEHL.ordinal()) return true;
        String line = lineOf(m, step);
        // A step needs him whenever his line is anything but the plain duty line. A null line,
        // which the instructor has at the spar, also counts as needed.
        return line == null || !line.endsWith(".duty");
    }

    /** Is he on his post now? A step that needs him keeps him there; otherwise the section's watch decides. */
    static boolean onPost(Member m, long dayTime, List<FrostPrologue.Step> steps) {
        for (var step : steps) if (needed(m, step)) return true;
        List<Member> section = CREW.stream().filter(o -> o.section().equals(m.section())).toList();
        // The index is his place within his section, in the order of CREW.
        int index = section.indexOf(m);
        // Off watch still counts as on post once the night's free watch has run 4000 ticks: the
        // first 2500 are spent at the mess and the rest in the bunk. So a night-off value of 1000
        // means mess, 3000 means bunk, and 4500 means back on post.
        return !CrewWatch.off(index, section.size(), dayTime)
                || CrewWatch.nightOff(index, section.size(), dayTime) >= 4000L;
    }

    /** Where he is: on post, or off - at his rest spot by day, at night first at the mess, then in his bunk. */
    static Where where(Member m, long dayTime, List<FrostPrologue.Step> steps) {
        if (onPost(m, dayTime, steps)) return Where.POST;
        List<Member> section = CREW.stream().filter(o -> o.section().equals(m.section())).toList();
        long night = CrewWatch.nightOff(section.indexOf(m), section.size(), dayTime);
        // A negative night-off value means his free time falls by day, so he goes to his rest
        // spot. Otherwise 0 to 2499 is the mess and 2500 up to the 4000 cut in onPost is the bunk.
        return night < 0 ? Where.REST : night < MEAL ? Where.MESS : Where.BUNK;
    }

    static BlockPos spotOf(Member m, Where where) {
        BlockPos post = OriginWorld.FROST.spot(m.anchor());
        BlockPos rest = OriginWorld.FROST.spot(m.restAnchor());
        // The index runs over the whole crew, so every crewman has his own mess place and bunk.
        // The sections only share the watch.
        int index = CREW.indexOf(m);
        BlockPos at = switch (where) {
            case POST -> post;
            case REST -> rest;
            case MESS -> ShipQuarters.mess(index);
            case BUNK -> ShipQuarters.bunkSide(index);
        };
        // A spot that is missing falls back to the rest spot, then to the post.
        return at != null ? at : rest != null ? rest : post;
    }

    static BlockPos spotNow(Member m, long dayTime, List<FrostPrologue.Step> steps) {
        return spotOf(m, where(m, dayTime, steps));
    }

    /** Where he is now - but a mess place or bunk that is not there yet sends him to his rest spot. */
    static BlockPos spotNow(ServerLevel level, Member m, long dayTime, List<FrostPrologue.Step> steps) {
        Where where = where(m, dayTime, steps);
        int index = CREW.indexOf(m);
        // A mess place or bunk that is not built yet sends him to his rest spot.
        if (where == Where.MESS && !ShipQuarters.messThere(level, index)) where = Where.REST;
        else if (where == Where.BUNK && !ShipQuarters.bunkThere(level, index)) where = Where.REST;
        return spotOf(m, where);
    }

    /** The way he faces at that place: his post's own yaw on post, fixed yaws at the mess and the bunk,
     *  and toward his post anywhere else. */
    static float yawAt(Member m, BlockPos at) {
        BlockPos post = OriginWorld.FROST.spot(m.anchor());
        if (post == null || post.equals(at)) return m.yaw();
        int index = CREW.indexOf(m);
        if (at.equals(ShipQuarters.mess(index))) return 0.0F;
        if (at.equals(ShipQuarters.bunkSide(index))) return -90.0F;
        // atan2(dz, dx) gives the angle from the x axis; subtracting 90 turns it into a yaw where
        // 0 faces +z. A post 3 blocks toward +x gives atan2(0, 3) = 0, so the yaw is -90, which
        // faces +x.
        return (float) (Math.toDegrees(Math.atan2(post.m_123343_() - at.m_123343_(), post.m_123341_() - at.m_123341_())) - 90.0);
    }

    /** Is he more than three blocks from his post? */
    static boolean resting(QuestNPCEntity npc, Member m) {
        BlockPos post = OriginWorld.FROST.spot(m.anchor());
        // 9.0 is 3 blocks squared, measured from the post's block centre.
        return post != null && npc.m_20275_(post.m_123341_() + 0.5, post.m_123342_(), post.m_123343_() + 0.5) > 9.0;
    }

    /** The body of this crewman in the level, if there is one. */
    static QuestNPCEntity find(ServerLevel level, String npcId) {
        // The first matching body still in the level; null when there is none.
        for (Entity entity : level.m_142646_().m_142273_()) {
            if (isCrew(entity) && entity instanceof QuestNPCEntity npc
                    && npcId.equals(npc.getNpcId()) && !npc.m_213877_()) return npc;
        }
        return null;
    }

    private static void place(ServerLevel level, Member m, BlockPos at) {
        // He is not placed until the entities of the target chunk are loaded.
        if (!level.m_143319_(ChunkPos.m_45589_(at.m_123341_() >> 4, at.m_123343_() >> 4))) return;
        // Nothing is done until the entities of every spot he may go to are loaded.
        for (var where : Where.values()) {
            BlockPos may = spotOf(m, where);
            if (may != null && !level.m_143319_(ChunkPos.m_45589_(may.m_123341_() >> 4, may.m_123343_() >> 4))) return;
        }
        List<QuestNPCEntity> found = new ArrayList<>();
        for (Entity entity : level.m_142646_().m_142273_()) {
            if (isCrew(entity) && entity instanceof QuestNPCEntity npc
                    && m.npcId().equals(npc.getNpcId()) && !npc.m_213877_()) found.add(npc);
        }
        // One body per post: every further one is removed.
        for (int i = 1; i < found.size(); i++) {
            found.get(i).m_146870_();
            DMZSparking.LOGGER.info("[Origin] frost_origin: a second {} at {} taken away - one body per post.",
                    m.npcId(), found.get(i).m_20183_().m_123344_());
        }
        if (!found.isEmpty()) {
            QuestNPCEntity npc = found.get(0);
            Walk going = WALKS.get(npc.m_20148_());
            // place moves bodies by teleport, not by walking. A walk toward any goal other than
            // this spot is dropped first, so the two never pull him different ways.
            if (going != null && !going.to().equals(at)) {
                // Walking somewhere else: the walk is called off.
                WALKS.remove(npc.m_20148_());
                npc.m_21573_().m_26573_();
                going = null;
            }
            // 9.0 is 3 blocks squared, measured to the block centre. A body within 3 blocks of the
            // spot is left where it stands.
            if (going == null && npc.m_20275_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5) > 9.0) {
                // He is woken before the move so he does not stay lying at the old spot.
                if (npc.m_5803_()) npc.m_5796_();
                npc.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, yawAt(m, at), 0.0F);
                npc.setHomePosition(at.m_123341_() + 0.5, at.m_123343_() + 0.5);
                DMZSparking.LOGGER.info("[Origin] frost_origin: {} back {} at {}.", m.npcId(),
                        at.equals(OriginWorld.FROST.spot(m.anchor())) ? "on his post" : "on his rest spot",
                        at.m_123344_());
            }
            return;
        }
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(QUEST_NPC);
        // create may return null or another type. In either case nobody is set down and a warning
        // is logged.
        if (type == null || !(type.m_20615_(level) instanceof QuestNPCEntity npc)) {
            DMZSparking.LOGGER.warn("[Origin] {} is not registered - {} is not set down.", QUEST_NPC, m.npcId());
            return;
        }
        npc.setNpcId(m.npcId());
        npc.setNpcModel(m.model());
        npc.setNpcTexture(m.texture());
        npc.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, yawAt(m, at), 0.0F);
        npc.m_5616_(yawAt(m, at));
        npc.setHomePosition(at.m_123341_() + 0.5, at.m_123343_() + 0.5);
        // The marker tag is what isCrew recognises.
        npc.m_20049_(MARKER);
        // He is made persistent so the game does not despawn him.
        npc.m_21530_();
        // addFreshEntity may refuse the body; the log line is written only on success.
        if (level.m_7967_(npc)) {
            DMZSparking.LOGGER.info("[Origin] frost_origin: {} stands on his post at {} ({} / {}).",
                    m.npcId(), at.m_123344_(), m.model(), m.texture());
        }
    }

    /** Turns away a crewman loaded from disk outside the ship, at a post this build does not know,
     *  or as a second body at his post. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only bodies loaded from disk are checked here. Freshly spawned ones come from place,
        // which removes extra bodies itself.
        if (!(event.getLevel() instanceof ServerLevel level) || !event.loadedFromDisk()
                || !isCrew(event.getEntity())) return;
        QuestNPCEntity npc = (QuestNPCEntity) event.getEntity();
        String why = null;
        if (!level.m_46472_().equals(OriginWorld.FROST.dimension())) why = "outside the Frieza ship";
        else if (member(npc.getNpcId()) == null) why = "a post this build does not know";
        else {
            QuestNPCEntity standing = find(level, npc.getNpcId());
            // The UUIDs are compared so a body that the search returns as itself is not turned
            // away.
            if (standing != null && !standing.m_20148_().equals(npc.m_20148_())) {
                why = "his post already has a body at " + standing.m_20183_().m_123344_();
            }
        }
        if (why != null) {
            // Cancelling the join keeps the body out of the level.
            event.setCanceled(true);
            DMZSparking.LOGGER.info("[Origin] crewman {} at {} not placed: {}.",
                    npc.getNpcId(), npc.m_20183_().m_123344_(), why);
        }
    }

    /** The crew cannot be struck. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onStrike(AttackEntityEvent event) {
        // HIGHEST priority, so the strike is cancelled before other handlers see it.
        if (isCrew(event.getTarget())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // These static sets would otherwise carry walks and logged arrivals over to the next
        // server started in the same process.
        WALKS.clear();
        TOLD.clear();
        ShipQuarters.forget();
    }

    /** The translation key of what this crewman says at this step; null where he has nothing to say. */
    static String lineOf(Member m, FrostPrologue.Step step) {
        String base = "prologue.dmzsparking.frost.crew." + m.anchor() + ".";
        if (step == null) return base + "duty";
        return switch (m.anchor()) {
            case "medtech" -> step == FrostPrologue.Step.ERWACHEN || step == FrostPrologue.Step.KI ? base + "ki" : base + "duty";
            case "wache_krankenstation" -> step == FrostPrologue.Step.KI ? base + "ki" : base + "duty";
            case "offizier" -> switch (step) {
                case BEFEHL -> base + "orders";
                case ERWACHEN, KI -> base + "duty";
                case SCHWIERIGKEIT, FLUG -> base + "reading";
                default -> base + "after";
            };
            case "wache_kommando" -> step == FrostPrologue.Step.BEFEHL ? base + "orders" : base + "duty";
            case "deckchef" -> step == FrostPrologue.Step.ABFLUG ? base + "launch"
                    : step == FrostPrologue.Step.SPARRING ? base + "spar" : base + "duty";
            case "mechaniker" -> step == FrostPrologue.Step.ABFLUG ? base + "launch" : base + "duty";
            case "rampenwache" -> step == FrostPrologue.Step.FLUG ? base + "flight" : base + "duty";
            case "ausbilder" -> switch (step) {
                case ERWACHEN, KI, BEFEHL -> base + "early";
                case SCHWIERIGKEIT, FLUG -> base + "flight";
                // A null here means "nothing to say". needed() reads null as needed, so the
                // instructor stays on post for the spar.
                case SPARRING -> null; // the spar takes his talk instead
                case ABFLUG -> base + "after";
            };
            default -> base + "duty";
        };
    }

    /** The complete set of the crew's keys. */
    static Set<String> allLines() {
        Set<String> all = new HashSet<>();
        all.add(REST_LINE);
        all.add(ASLEEP_LINE);
        for (var m : CREW) {
            // lineOf with a null step gives the duty line, so every crewman's duty key is
            // included.
            all.add(lineOf(m, null));
            for (var step : FrostPrologue.Step.values()) {
                String line = lineOf(m, step);
                if (line != null) all.add(line);
            }
        }
        return all;
    }

    /**
     * You speak to him: asleep he says so, the instructor offers the spar, the ramp guard speaks to
     * guests, the officer gives the orders, and everyone else says his line for your step.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onTalk(PlayerInteractEvent.EntityInteract event) {
        if (!isCrew(event.getTarget()) || !(event.getTarget() instanceof QuestNPCEntity npc)) return;
        // The interaction is cancelled on both sides and for both hands, so no default handling
        // runs. Only the server's main-hand event goes on to speak.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getHand() != InteractionHand.MAIN_HAND) return;
        Member m = member(npc.getNpcId());
        if (m == null) return;
        FrostPrologue.Step step = FrostPrologue.talkStep(player);
        Component name = npc.m_7755_();
        // A player counts as a guest only when he has no prologue step.
        boolean guest = step == null && ShipGuests.aboard(player);
        if (npc.m_5803_()) {
            Present.line(player, npc, name,
                    Component.m_237115_("prologue.dmzsparking.frost.crew.asleep"));
            return;
        }
        if ("ausbilder".equals(m.anchor()) && (step == FrostPrologue.Step.SPARRING
                || guest && !npc.m_20145_() && !resting(npc, m))) {
            FrostSpar.talk(player, npc);
            return;
        }
        if (guest && "frost_rampenwache".equals(m.npcId()) && !resting(npc, m)) {
            ShipGuests.rampWord(player, npc);
            return;
        }
        // An invisible crewman is taken by the spar.
        if (npc.m_20145_()) {
            Present.line(player, npc, name, Component.m_237115_("prologue.dmzsparking.frost.spar.taken"));
            return;
        }
        String line = lineOf(m, step);
        if (line == null) return;
        // Away from his post he does not talk of his duty.
        if (line.endsWith(".duty") && resting(npc, m)) line = REST_LINE;
        // At the orders step the officer hands over to the prologue, and the line worked out above
        // goes unused.
        if ("offizier".equals(m.anchor()) && step == FrostPrologue.Step.BEFEHL) {
            FrostPrologue.reportForOrders(player, npc, "talked to the duty officer");
            return;
        }
        Present.dialog(player, npc, name, List.of(Component.m_237110_(line, keyFor(line))),
                List.of(), null);
    }

    /** The key the line names, as its argument: ki charge, flight, or nothing. */
    private static Component keyFor(String line) {
        // With no key named, the argument is an empty component.
        if (line.endsWith(".ki")) return Component.m_237117_("key.dragonminez.ki_charge");
        if (line.endsWith(".flight") || line.endsWith(".reading")) return Component.m_237117_("key.dragonminez.fly_key");
        return Component.m_237119_();
    }

    // ======== Watch over the posts ========

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Only at the end of the tick, only in the ship's dimension, and only while players are
        // there.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || !level.m_46472_().equals(OriginWorld.FROST.dimension())
                || level.m_6907_().isEmpty()) return;
        if (!WALKS.isEmpty()) walk(level);
        // Walks advance every tick, the watch is checked every 40 ticks, and ensure runs every
        // 200. 200 is a multiple of 40, so that check is always reached.
        if (level.m_46467_() % 40L != 0L) return;
        if (level.m_46467_() % 200L == 0L) ensure(level);
        List<FrostPrologue.Step> steps = stepsAboard(level);
        long dayTime = dayTime(level);
        for (Entity entity : level.m_142646_().m_142273_()) {
            if (!isCrew(entity) || !(entity instanceof QuestNPCEntity npc) || npc.m_20145_()) continue;
            Member m = member(npc.getNpcId());
            if (m == null) continue;
            BlockPos to = spotNow(level, m, dayTime, steps);
            if (to == null) continue;
            Walk going = WALKS.get(npc.m_20148_());
            // He is already walking to this spot, so nothing is changed.
            if (going != null && going.to().equals(to)) continue;
            // A sleeper stays in bed while his spot is the bunk; otherwise he gets up.
            boolean bunk = to.equals(ShipQuarters.bunkSide(CREW.indexOf(m)));
            if (npc.m_5803_()) {
                if (bunk) continue;
                npc.m_5796_();
            }
            float yaw = yawAt(m, to);
            // 2.25 is 1.5 blocks squared. A walk to some other goal is replaced by a new route
            // even when he is already close.
            if (going != null || npc.m_20275_(to.m_123341_() + 0.5, to.m_123342_(), to.m_123343_() + 0.5) > 2.25) {
                // Walk him there along the route ShipQuarters reckons, one leg at a time.
                List<BlockPos> legs = ShipQuarters.route(level, npc.m_20183_(), to);
                // With no route reckoned the leg list is empty, so next() gives the goal itself
                // and the walk is one leg.
                Walk walk = new Walk(to, yaw, level.m_46467_(), legs == null ? List.of() : legs, 0);
                WALKS.put(npc.m_20148_(), walk);
                BlockPos first = walk.next();
                npc.m_21573_().m_26519_(first.m_123341_() + 0.5, first.m_123342_(), first.m_123343_() + 0.5, PACE);
                DMZSparking.LOGGER.debug("[Origin] frost crew: {} walks to {} ({}, {}).",
                        m.npcId(), to.m_123344_(),
                        where(m, dayTime, steps), legs == null ? "no reckoned way - one leg" : legs.size() + " legs");
            } else if (bunk) {
                sleep(npc, m);
            } else {
                // Without a player near, he turns back to his spot's facing.
                if (level.m_45930_(npc, ATTENTION) == null) {
                    npc.m_146922_(yaw);
                    npc.m_5616_(yaw);
                    npc.m_5618_(yaw);
                }
            }
        }
    }

    /** Leads the walkers on, leg by leg, and sets them down at their goal on arrival or when late. */
    private static void walk(ServerLevel level) {
        // The map is concurrent, so removing entries while iterating is allowed. The iterator is
        // weakly consistent and throws no ConcurrentModificationException.
        for (var e : WALKS.entrySet()) {
            Walk w = e.getValue();
            // Looking him up by UUID gives nothing once the body is no longer in this level.
            if (!(level.m_8791_(e.getKey()) instanceof QuestNPCEntity npc) || npc.m_213877_()) {
                WALKS.remove(e.getKey()); // the body is gone - the walk is off with it
                continue;
            }
            BlockPos aim = w.next();
            boolean last = aim.equals(w.to());
            double x = aim.m_123341_() + 0.5, z = aim.m_123343_() + 0.5;
            double left = (npc.m_20185_() - x) * (npc.m_20185_() - x) + (npc.m_20189_() - z) * (npc.m_20189_() - z);
            boolean late = level.m_46467_() - w.since() > WALK_LIMIT;
            // The last leg is walked close to the spot, every one before it only within 1.5 blocks.
            double near = last ? 0.36 : 2.25;
            // A leg point was reached. The next leg gets a fresh start time, so WALK_LIMIT counts
            // per leg, not per whole walk.
            if (left <= near && !last && !late) {
                Walk on = w.onward(level.m_46467_());
                WALKS.put(e.getKey(), on);
                BlockPos next = on.next();
                // His home is kept at his current x and z while walking, and only set to the goal
                // once he is put down.
                npc.setHomePosition(npc.m_20185_(), npc.m_20189_());
                npc.m_21573_().m_26519_(next.m_123341_() + 0.5, next.m_123342_(), next.m_123343_() + 0.5, PACE);
                continue;
            } else if (left > near && !late && !npc.m_21573_().m_26571_()) {
                // Still walking this leg.
                npc.setHomePosition(npc.m_20185_(), npc.m_20189_());
                continue;
            } else if (left > near && !late) {
                // The navigation stopped short of the leg's point: send him on again.
                npc.setHomePosition(npc.m_20185_(), npc.m_20189_());
                npc.m_21573_().m_26519_(x, aim.m_123342_(), z, PACE);
                continue;
            }
            // Reached only when the last leg is within 0.6 blocks or the leg is late. Either way
            // he is put exactly on the goal's block centre with the walk's facing.
            x = w.to().m_123341_() + 0.5;
            z = w.to().m_123343_() + 0.5;
            WALKS.remove(e.getKey());
            npc.m_21573_().m_26573_();
            npc.m_7678_(x, w.to().m_123342_(), z, w.yaw(), 0f);
            npc.m_5616_(w.yaw());
            npc.m_5618_(w.yaw());
            npc.setHomePosition(x, z);
            // Log the ground at each spot the first time it is reached, and every late set-down.
            if (late || TOLD.add(npc.getNpcId() + "@" + w.to().m_123344_())) {
                BlockPos at = w.to();
                DMZSparking.LOGGER.info("[Origin] frost crew {} {} {}: below {}, feet {}, head {}, "
                                + "onGround {}, standable {}.",
                        npc.getNpcId(), late ? "set down after " + WALK_LIMIT + " ticks at" : "arrived at", at.m_123344_(),
                        level.m_8055_(at.m_7495_()).m_60734_(), level.m_8055_(at).m_60734_(),
                        level.m_8055_(at.m_7494_()).m_60734_(), npc.m_20096_(),
                        level.m_8055_(at.m_7495_()).m_60783_(level, at.m_7495_(), Direction.UP)
                        && level.m_8055_(at).m_60812_(level, at).m_83281_()
                        && level.m_8055_(at.m_7494_()).m_60812_(level, at.m_7494_()).m_83281_());
            }
            // Arrived at his bunk: he lies down.
            Member lying = member(npc.getNpcId());
            // Arriving at his bunk side lays him down in the bunk.
            if (lying != null && w.to().equals(ShipQuarters.bunkSide(CREW.indexOf(lying)))) sleep(npc, lying);
        }
    }

    /** Lays him down in his bunk, if it is there and free. */
    private static void sleep(QuestNPCEntity npc, Member m) {
        int index = CREW.indexOf(m);
        BlockPos head = ShipQuarters.bunk(index);
        // Nothing happens if he already sleeps, has no bunk, or is not in a server level.
        if (npc.m_5803_() || head == null || !(npc.m_9236_() instanceof ServerLevel level)) return;
        // The bed's OCCUPIED property is true when someone already lies in it; he is then left
        // standing.
        if (!ShipQuarters.bunkThere(level, index) || level.m_8055_(head).m_61143_(BedBlock.f_49441_)) return;
        npc.m_21573_().m_26573_();
        npc.m_5802_(head);
        npc.setHomePosition(head.m_123341_() + 0.5, head.m_123343_() + 0.5);
        DMZSparking.LOGGER.debug("[Origin] frost crew: {} asleep in his bunk at {}.", m.npcId(), head.m_123344_());
    }

    /** The crew's bunks are not for players aboard the ship: a right click on one is refused with a line. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBunk(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only beds among the crew's cells are refused, and only to a player on the ship.
        if (!FrostPrologue.onShip(player) || !(player.m_9236_().m_8055_(event.getPos()).m_60734_() instanceof BedBlock)
                || !ShipQuarters.cells().contains(event.getPos())) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // The event comes for both hands; the line is said once.
        if (event.getHand() == InteractionHand.MAIN_HAND) {
            player.m_5661_(Component.m_237115_("prologue.dmzsparking.frost.crew.bunk"), true);
        }
    }

    /** Checks the crew's data, watch and lines; returns every fault found, or an empty string. */
    static String probe() {
        StringBuilder wrong = new StringBuilder();
        Set<String> ids = new HashSet<>();
        for (var m : CREW) {
            // npcId is built from the anchor, so this finds a post listed twice.
            if (!ids.add(m.npcId())) wrong.append("the post ").append(m.anchor()).append(" is manned twice; ");
            if (OriginWorld.FROST.spot(m.anchor()) == null) {
                wrong.append("the post ").append(m.anchor()).append(" is no spot of the ship's data; ");
            }
            // The skin must begin with the model's name, like saga_friezasoldier02_1.
            if (!m.model().startsWith("saga_friezasoldier") || !m.texture().startsWith(m.model())) {
                wrong.append("the post ").append(m.anchor()).append(" wears ").append(m.model()).append(" / ")
                        .append(m.texture()).append(" instead of a Frieza soldier's body and its own skin; ");
            }
        }
        for (String place : List.of("medtech", "offizier", "deckchef", "ausbilder", "rampenwache")) {
            if (member("frost_" + place) == null) wrong.append("no crewman at ").append(place).append("; ");
        }
        // Neither a post nor the spar's ground may reach one of the five capsule places.
        BlockPos instructor = OriginWorld.FROST.spot("ausbilder");
        for (int i = 0; i < 5; i++) {
            BlockPos capsule = OriginWorld.FROST.spot("kapsel");
            if (capsule == null) break;
            // Capsule places lie 3 blocks apart along +x: offsets 0, 3, 6, 9 and 12. A post within
            // Manhattan distance 1 is reported.
            BlockPos place = capsule.m_7918_(i * 3, 0, 0);
            for (var m : CREW) {
                BlockPos post = OriginWorld.FROST.spot(m.anchor());
                if (post != null && post.m_123333_(place) < 2) {
                    wrong.append(m.anchor()).append(" stands on capsule place ").append(i).append("; ");
                }
            }
            // distSqr under 36 means the instructor's post is within 6 blocks of that capsule
            // place.
            if (instructor != null && instructor.m_123331_(place) < 36.0) {
                wrong.append("the spar's ground reaches capsule place ").append(i).append("; ");
            }
        }
        // Every post has a rest spot of its own, away from every post.
        Set<BlockPos> rests = new HashSet<>();
        for (var m : CREW) {
            BlockPos rest = OriginWorld.FROST.spot(m.restAnchor());
            // A rest spot already taken by another crewman is also reported.
            if (rest == null || !rests.add(rest)) {
                wrong.append("the post ").append(m.anchor()).append(" has no rest spot of its own; ");
                continue;
            }
            for (var other : CREW) {
                BlockPos post = OriginWorld.FROST.spot(other.anchor());
                // A rest spot within Manhattan distance 3 of any post counts as being at it.
                if (post != null && post.m_123333_(rest) < 4) {
                    wrong.append("the rest spot of ").append(m.anchor()).append(" is at the post ")
                            .append(other.anchor()).append("; ");
                }
            }
        }
        for (String w : CrewWatch.check()) wrong.append("crew watch: ").append(w).append("; ");
        // Over the whole day: no section is ever empty, and no needed crewman is ever off his post.
        for (long t = 0L; t < 24000L; t += 500L) {
            for (String section : List.of("sick_bay", "command", "hangar")) {
                long at = t;
                if (CREW.stream().filter(c -> c.section().equals(section)).noneMatch(c -> onPost(c, at, List.of()))) {
                    wrong.append("the section ").append(section).append(" is empty at ").append(t).append("; ");
                }
            }
            for (var step : FrostPrologue.Step.values()) {
                for (var m : CREW) {
                    String line = lineOf(m, step);
                    // This restates the rule of needed() on its own, so a change to needed() that
                    // drops a need is caught here.
                    boolean hint = line == null || !line.endsWith(".duty") || "ausbilder".equals(m.anchor())
                            || "offizier".equals(m.anchor()) && step.ordinal() <= FrostPrologue.Step.BEFEHL.ordinal();
                    if (hint && !onPost(m, t, List.of(step))) {
                        wrong.append(m.anchor()).append(" is off his post at ").append(t).append(" while ").append(step)
                                .append(" needs him; ");
                    }
                }
            }
        }
        // The medtech is needed at ERWACHEN, where his line is ki. The mechanic is not needed at
        // KI, where he only has his duty line.
        if (!onPost(member("frost_medtech"), 0L, List.of(FrostPrologue.Step.ERWACHEN))
                || needed(member("frost_mechaniker"), FrostPrologue.Step.KI)) {
            wrong.append("the prologue's need of a post is read wrong; ");
        }
        for (String line : allLines()) {
            if (!line.startsWith("prologue.dmzsparking.frost.crew.")) {
                wrong.append("a crew line outside the crew's keys: ").append(line).append("; ");
            }
        }
        Member medtech = member("frost_medtech");
        Member sickBayGuard = member("frost_wache_krankenstation");
        if (where(medtech, 12500L, List.of()) != Where.MESS || where(medtech, 14500L, List.of()) != Where.BUNK
                || where(medtech, 16000L, List.of()) != Where.POST || where(medtech, 6000L, List.of()) != Where.POST
                || where(medtech, 12500L, List.of(FrostPrologue.Step.ERWACHEN)) != Where.POST
                || where(sickBayGuard, 19000L, List.of()) != Where.MESS
                || where(sickBayGuard, 12500L, List.of()) != Where.POST) {
            wrong.append("the night's free watch does not go mess - bunk - post, or a prologue's need or the other half is not kept; ");
        }
        for (var m : CREW) {
            List<Member> section = CREW.stream().filter(o -> o.section().equals(m.section())).toList();
            long day = CrewWatch.breakStart(section.indexOf(m), section.size());
            // Only a section of more than one takes day breaks.
            if (section.size() > 1 && where(m, day, List.of()) != Where.REST) {
                wrong.append(m.anchor()).append(" does not take his day's break at his rest spot; ");
            }
            BlockPos mess = spotOf(m, Where.MESS);
            BlockPos bunk = spotOf(m, Where.BUNK);
            // Both may fall back to the same rest spot, which is reported.
            if (mess == null || bunk == null || mess.equals(bunk)) {
                wrong.append(m.anchor()).append(" has no place at the mess or no bunk; ");
            }
        }
        for (String w : List.of(ShipQuarters.probe(), ShipGuests.probe(), ShipFigures.probe())) wrong.append(w);
        if (lineOf(member("frost_ausbilder"), FrostPrologue.Step.SPARRING) != null
                || !lineOf(member("frost_offizier"), FrostPrologue.Step.BEFEHL).endsWith(".orders")) {
            wrong.append("the instructor does not offer the spar or the officer does not give the orders; ");
        }
        if (!lineOf(member("frost_ausbilder"), FrostPrologue.Step.FLUG).endsWith(".flight")
                || !lineOf(member("frost_ausbilder"), FrostPrologue.Step.BEFEHL).endsWith(".early")
                || !lineOf(member("frost_offizier"), FrostPrologue.Step.SCHWIERIGKEIT).endsWith(".reading")
                || !lineOf(member("frost_offizier"), FrostPrologue.Step.FLUG).endsWith(".reading")
                || !lineOf(member("frost_offizier"), FrostPrologue.Step.SPARRING).endsWith(".after")) {
            wrong.append("a crewman still asks for the orders after they were given, or speaks of them before; ");
        }
        // An empty string means nothing was found.
        return wrong.toString();
    }
}
