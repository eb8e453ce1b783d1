package com.nornelio.dmzsparking.travel;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.dev.DevMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The book of where a traveller's spacepod is - and the way to move it so that a stop
 * between the saves loses nothing.
 *
 * <ul>
 *   <li><b>A - write the plan:</b> the book gets the pod at its old stop, moving from there
 *       to the new one. A stop here is settled by {@link #settle} on the way back.</li>
 *   <li><b>B - the move:</b> the target chunk is held and loaded and the pod is carried
 *       there; then the book gets its new stop and vehicle.</li>
 *   <li><b>C - let go:</b> the chunk of the old stop is let go.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class PodBook {

    /** Chunk ticket that holds the chunk of a pod's stop, one per traveller. */
    static final TicketType<UUID> TICKET =
            TicketType.m_9462_("dmzsparking_journey_pod", UUID::compareTo);

    /** Inside this, two positions of the same pod count as one place - NOT copies. */
    static final double SAME_PLACE = 4.0;

    private PodBook() {}

    /** What sits at a stop: the pod found, or still waiting. */
    public enum Look { FOUND, WAITING }

    public record Found(Look look, SpacePodEntity pod) {
        /**
         * A shared constant; its pod is always null.
         */
        static final Found WAITING = new Found(Look.WAITING, null);
    }

    // ----- where the book says it is -----------------------------------------------------------

    /** Where the book says a traveller's pod is right now: the pod's stop once set, else the destination. */
    public static Journey.Place place(Journey journey) {
        // A plan without a pod stop falls back to the journey's destination.
        return journey.plan() != null && journey.plan().podAt() != null
                ? journey.plan().podAt() : journey.destination();
    }

    /** What to do about the pod of a move: keep B and drop A, keep B, move A to B, make one in B, or wait. */
    public enum Settle { KEEP_B_DROP_A, KEEP_B, MOVE_A_TO_B, MAKE_IN_B, WAIT }

    /**
     * THE DECISION TABLE, testable without a server: from whether the pod is at the stop it
     * leaves (A), at the stop it goes to (B), and whether both stops are loaded, comes what
     * must be done.
     */
    public static Settle settleMove(boolean bothLoaded, boolean inA, boolean inB) {
        // Finding the pod at B settles the move whatever is loaded. A new pod is made only when
        // both stops are loaded, since an absent pod in an unloaded chunk may just not be in yet.
        if (inB) return inA ? Settle.KEEP_B_DROP_A : Settle.KEEP_B;
        if (inA) return Settle.MOVE_A_TO_B;
        return bothLoaded ? Settle.MAKE_IN_B : Settle.WAIT;
    }

    // ----- the chunk --------------------------------------------------------------------------

    static ServerLevel level(MinecraftServer server, Journey.Place place) {
        // With no place there is no level, and callers treat that as waiting or as nothing to do.
        return place == null ? null
                : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, place.dimension()));
    }

    /** Hold the chunk of a stop for the traveller - with no such dimension it does nothing. */
    static void hold(MinecraftServer server, Journey.Place place, UUID traveller) {
        ServerLevel level = level(server, place);
        // This uses the same ticket type, level 1 and traveller key as letGo, so each hold has a
        // matching removal.
        if (level != null) level.m_7726_().m_8387_(TICKET,
                new ChunkPos(BlockPos.m_274446_(place.pos())), 1, traveller);
    }

    static void letGo(MinecraftServer server, Journey.Place place, UUID traveller) {
        ServerLevel level = level(server, place);
        if (level != null) level.m_7726_().m_8438_(TICKET,
                new ChunkPos(BlockPos.m_274446_(place.pos())), 1, traveller);
    }

    /** Whether a stop's chunk is present with its entities loaded. */
    static boolean loaded(ServerLevel level, Vec3 pos) {
        ChunkPos chunk = new ChunkPos(BlockPos.m_274446_(pos));
        // Both the chunk and its entities must be present; either alone is not enough.
        return level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) != null
                && level.m_143319_(chunk.m_45588_());
    }

    // ----- reading the world ----------------------------------------------------------------

    /** The pod, if it is alive and is of this traveller - and only then. */
    private static SpacePodEntity ours(ServerLevel level, UUID pod, UUID traveller) {
        if (level == null || pod == null) return null;
        Entity entity = level.m_8791_(pod);
        // A live pod reserved for another traveller counts as not found.
        return entity instanceof SpacePodEntity found && found.m_6084_()
                && traveller.equals(PodTakeover.reservedFor(found)) ? found : null;
    }

    /**
     * Finds the traveller's pod where the book says it is, or tells that it is still waiting.
     * A pod is only made anew where the chunk and its entities are loaded.
     */
    static Found settle(MinecraftServer server, Journeys journeys, Journey journey) {
        UUID traveller = journey.traveller();
        // With no vehicle the id is null, so ours never finds a pod and the lookup always falls
        // through to making one.
        UUID podId = journey.vehicle() == null ? null : journey.vehicle().waiting();

        Journey.Move move = journey.plan() == null ? null : journey.plan().podMove();
        // A written move takes precedence over the booked stop, because the pod may be at either
        // end of it.
        if (move != null) return settleMove(server, journeys, journey, podId, move);

        Journey.Place place = place(journey);
        // The chunk is held before the loaded check, so it comes in and a later settle can find
        // the pod there.
        hold(server, place, traveller);
        ServerLevel level = level(server, place);
        if (level == null) return Found.WAITING;

        SpacePodEntity pod = ours(level, podId, traveller);
        if (pod != null) return new Found(Look.FOUND, pod);
        // A pod missing from an unloaded chunk may still be on disk there, and making one now
        // would leave two.
        if (!loaded(level, place.pos())) return Found.WAITING; // waits until the chunk is loaded

        // Before a new pod is set where the book says, a copy of ours in any other world goes.
        for (ServerLevel other : server.m_129785_()) {
            // This scans every other level by the same id; with a null id nothing matches and
            // nothing is removed.
            if (other == level || ours(other, podId, traveller) == null) continue;
            SpacePodEntity copy = ours(other, podId, traveller);
            DMZSparking.LOGGER.warn("[PodBook] {}'s pod is in {}, the book has it at {} in {}"
                            + " - the copy goes, it is set where the book says.",
                    traveller, other.m_46472_().m_135782_(),
                    BlockPos.m_274446_(place.pos()).m_123344_(), place.dimension());
            copy.m_146870_();
        }

        DMZSparking.LOGGER.warn("[PodBook] {}'s pod is not at {} in {} with that chunk and its"
                        + " beings loaded - set there once.",
                traveller, BlockPos.m_274446_(place.pos()).m_123344_(), place.dimension());
        SpacePodEntity made = make(level, place.pos(), traveller);
        if (made == null) return Found.WAITING;
        // The book is read again rather than trusting the passed journey; if it has no journey
        // now, the pod is made and returned but not booked.
        Journey now = journeys.of(traveller);
        if (now != null) {
            journeys.put(now.withVehicle(new Journey.Vehicle("dragonminez:spacepod", made.m_20148_())));
            Journeys.saveNow(server);
        }
        return new Found(Look.FOUND, made);
    }

    /** The decision for a pod that was in the middle of a move when the server stopped. */
    private static Found settleMove(MinecraftServer server, Journeys journeys, Journey journey,
                                    UUID podId, Journey.Move move) {
        UUID traveller = journey.traveller();
        // Both chunks are held before looking so that they stay in while this waits. The one at A
        // is let go only after the book is settled.
        hold(server, move.from(), traveller);
        hold(server, move.to(), traveller);
        ServerLevel levelA = level(server, move.from());
        ServerLevel levelB = level(server, move.to());
        // Without the destination level nothing can be made or moved there: wait.
        if (levelB == null) return Found.WAITING;

        // A missing source level counts as loaded, because it can hold no pod and must not block
        // making one in B.
        boolean both = (levelA == null || loaded(levelA, move.from().pos()))
                && loaded(levelB, move.to().pos());
        SpacePodEntity atA = ours(levelA, podId, traveller);
        SpacePodEntity atB = ours(levelB, podId, traveller);
        // In one level both lookups find the same pod, so it is counted once, at A, first.
        if (levelA == levelB) atB = null;
        // In the same level and within SAME_PLACE of B, the pod found at A is the pod at B.
        if (atA != null && atB == null && levelA == levelB
                && atA.m_20182_().m_82554_(move.to().pos()) < SAME_PLACE) {
            atB = atA; atA = null;
        }
        SpacePodEntity keep = switch (settleMove(both, atA != null, atB != null)) {
            case KEEP_B_DROP_A -> {
                DMZSparking.LOGGER.warn("[PodBook] {}'s pod was in {} and {} after a stop in the"
                                + " middle of its move - the copy at {} goes.",
                        traveller, move.from().dimension(), move.to().dimension(),
                        BlockPos.m_274446_(atA.m_20182_()).m_123344_());
                atA.m_146870_();
                yield atB;
            }
            case KEEP_B -> atB;
            case MOVE_A_TO_B -> {
                DMZSparking.LOGGER.info("[PodBook] {}'s pod was still at {} after a stop in the"
                                + " middle of its move - moved on to {}.",
                        traveller, BlockPos.m_274446_(atA.m_20182_()).m_123344_(),
                        BlockPos.m_274446_(move.to().pos()).m_123344_());
                yield relocate(atA, levelB, move.to().pos());
            }
            case MAKE_IN_B -> {
                DMZSparking.LOGGER.warn("[PodBook] {}'s pod is neither at {} nor at {} with both"
                                + " loaded - set once at {}.",
                        traveller, BlockPos.m_274446_(move.from().pos()).m_123344_(),
                        BlockPos.m_274446_(move.to().pos()).m_123344_(),
                        BlockPos.m_274446_(move.to().pos()).m_123344_());
                yield make(levelB, move.to().pos(), traveller);
            }
            case WAIT -> null;
        };
        // On WAIT, or a failed make or relocate, the plan keeps its move, so the next settle tries
        // again.
        if (keep == null) return Found.WAITING;
        Journey settled = journeys.of(traveller);
        if (settled != null && settled.plan() != null) {
            // Writing the stop with a null move ends the move, so the next settle takes the plain
            // path.
            journeys.put(settled.withPlan(settled.plan().withPod(move.to(), null))
                    .withVehicle(new Journey.Vehicle("dragonminez:spacepod", keep.m_20148_())));
            Journeys.saveNow(server);
        }
        // A is let go only after the save, so a stop before this point still has both chunks held
        // on the way back.
        letGo(server, move.from(), traveller);
        return new Found(Look.FOUND, keep);
    }

    private static SpacePodEntity make(ServerLevel level, Vec3 at, UUID traveller) {
        SpacePodEntity pod = new SpacePodEntity(MainEntities.SPACE_POD.get(), level);
        pod.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        // The pod is reserved before it is added. onJoin ignores pods not loaded from disk, so a
        // fresh pod is never checked there.
        reserve(pod, traveller);
        // If the level refuses the pod, null makes the caller wait.
        return level.m_7967_(pod) ? pod : null;
    }

    /**
     * RESERVES a pod for its traveller - the mark lives in the pod's own data - and hides it.
     * The book is also told the pod is reused.
     */
    static void reserve(SpacePodEntity pod, UUID traveller) {
        // The same key is removed in free and setFree.
        pod.getPersistentData().m_128362_("dmzsparking_reserved_for", traveller);
        pod.m_6842_(true);
        if (pod.m_20194_() != null) {
            Journeys.of(pod.m_20194_()).reused(pod.m_20148_());
        }
    }

    // ----- the pod in the middle of a flight ---------------------------------------------------

    /**
     * Carries a pod to another stop: FIRST the plan with both stops is written, then the pod
     * moves, and LATER the book is written with the pod at its new stop. A stop in between is
     * resolved by {@link #settle} on the way back. Returns the pod at the new stop - or null,
     * if the target level is missing or the pod could not be carried.
     */
    static SpacePodEntity move(MinecraftServer server, Journeys journeys, Journey journey,
                               SpacePodEntity pod, Journey.Place to) {
        UUID traveller = journey.traveller();
        // The old stop is taken from where the pod really is, not from the book.
        Journey.Place from = new Journey.Place(pod.m_9236_().m_46472_().m_135782_(),
                pod.m_20182_());
        ServerLevel target = level(server, to);
        // With no target level the pod keeps its stop and the book does not change.
        if (target == null) return null;
        // Already at the stop: nothing to do.
        if (pod.m_9236_() == target && pod.m_20182_().m_82554_(to.pos()) < 0.01) {
            return pod;
        }
        hold(server, to, traveller);
        target.m_46865_(BlockPos.m_274446_(to.pos())); // loads the target chunk
        // Each halt point sits before a save step. A leaves the book untouched, B leaves only the
        // plan with its move written, and C leaves the new stop written with A's chunk still held.
        halt("A");
        // A: only the PLAN is written - the pod at its old stop, moving from there to the target.
        journeys.put(journey.withPlan(journey.plan().withPod(from, new Journey.Move(from, to))));
        Journeys.saveNow(server);

        SpacePodEntity moved = relocate(pod, target, to.pos());
        // If the carry fails, the plan with its move stays written, and settle resolves it later.
        if (moved == null) return null;
        halt("B");
        // B: the pod has arrived; the book gets its new stop and vehicle.
        Journey written = journeys.of(traveller);
        // This reads back the journey just put, so the entry from A is expected to be present.
        journeys.put(written.withPlan(written.plan().withPod(to, null))
                .withVehicle(new Journey.Vehicle("dragonminez:spacepod", moved.m_20148_())));
        Journeys.saveNow(server);

        halt("C");
        letGo(server, from, traveller);
        DMZSparking.LOGGER.info("[PodBook] {}'s pod moved from {} in {} to {} in {}"
                        + " (book written before and after).",
                traveller, BlockPos.m_274446_(from.pos()).m_123344_(), from.dimension(),
                BlockPos.m_274446_(to.pos()).m_123344_(), to.dimension());
        return moved;
    }

    /** Moves a live pod within its level, or to another dimension, keeping its turn. */
    private static SpacePodEntity relocate(SpacePodEntity pod, ServerLevel target, Vec3 at) {
        if (pod.m_9236_() == target) {
            pod.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, pod.m_146908_(), pod.m_146909_());
            return pod;
        }
        Entity moved = pod.changeDimension(target, new ITeleporter() {
            @Override
            public PortalInfo getPortalInfo(Entity entity, ServerLevel destination,
                                            Function<ServerLevel, PortalInfo> defaultPortalInfo) {
                // The pod lands exactly at the stop and keeps its own rotation.
                return new PortalInfo(at, Vec3.f_82478_, entity.m_146908_(), entity.m_146909_());
            }

            @Override
            public boolean playTeleportSound(ServerPlayer player, ServerLevel sourceWorld,
                                             ServerLevel destWorld) {
                return false;
            }
        });
        // Anything other than a pod coming back counts as a failed carry.
        return moved instanceof SpacePodEntity found ? found : null;
    }

    // ----- when a ship ends --------------------------------------------------------------------

    /**
     * A clean end: the pod is freed where the book has it, the end is written in the book
     * ({@link Journeys.Ended}) and the chunk of its stop is let go.
     */
    static void free(MinecraftServer server, Journeys journeys, Journey journey) {
        UUID podId = journey.vehicle() == null ? null : journey.vehicle().waiting();
        Journey.Place place = place(journey);
        if (podId == null || place == null) return;
        ServerLevel level = level(server, place);
        SpacePodEntity pod = ours(level, podId, journey.traveller());
        if (pod != null) {
            pod.getPersistentData().m_128473_("dmzsparking_reserved_for");
            pod.m_6842_(false);
        }
        // The end is stamped with a game time taken from the server's level.
        journeys.ended(podId, place, server.m_129783_().m_46467_());
        letGo(server, place, journey.traveller());
    }

    /**
     * The journey ends away from the pod: the book marks the pod gone, and any loaded copy at
     * its stops goes.
     */
    static void endAway(MinecraftServer server, Journeys journeys, Journey journey, Journey.Place at) {
        UUID podId = journey.vehicle() == null ? null : journey.vehicle().waiting();
        if (podId != null) journeys.gone(podId, at);
        Journey.Move move = journey.plan() == null ? null : journey.plan().podMove();
        // Every stop the pod may be at: both stops of a move, and where the book has it.
        List<Journey.Place> places = new ArrayList<>();
        // Both ends of a move are checked, since the pod may be at either of them.
        if (move != null) { places.add(move.from()); places.add(move.to()); }
        if (place(journey) != null) places.add(place(journey));
        for (Journey.Place stop : places) {
            // With a null pod id nothing is removed here; only the chunks are let go.
            SpacePodEntity loaded = ours(level(server, stop), podId, journey.traveller());
            if (loaded != null) loaded.m_146870_();
            letGo(server, stop, journey.traveller());
        }
    }

    // ========================================================================================
    // A reserved pod loaded from disk
    // ========================================================================================

    /**
     * A reserved pod that comes in from disk is checked against the book before it joins:
     * <ul>
     *   <li>Its journey ended with the pod back as an item: the pod goes.</li>
     *   <li>Its journey ended with the pod left elsewhere: this old copy goes; otherwise it
     *       is set free.</li>
     *   <li>It is the booked pod of a journey: left alone in the middle of a move, otherwise
     *       an old copy away from where the book has it goes.</li>
     *   <li>No journey owns it: it is set free.</li>
     * </ul>
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!event.loadedFromDisk()
                || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof SpacePodEntity pod)) return;
        UUID traveller = PodTakeover.reservedFor(pod);
        if (traveller == null) return; // not reserved for a traveller

        Journeys journeys = Journeys.of(level.m_7654_());

        // Ended pods are checked first, so a pod from a finished journey is never taken back into
        // a journey.
        Journeys.Ended ended = journeys.endedPod(pod.m_20148_());
        if (ended != null) {
            if (ended.gone()) {
                DMZSparking.LOGGER.warn("[PodBook] a pod its traveller got back as an item came"
                                + " in at {} in {} - it goes, the item is the pod.",
                        BlockPos.m_274446_(pod.m_20182_()).m_123344_(),
                        level.m_46472_().m_135782_());
                // Cancelling keeps this entity from joining the level at all.
                event.setCanceled(true); // the copy goes, the item is the pod
            } else if (elsewhere(level, pod, ended.at())) {
                DMZSparking.LOGGER.warn("[PodBook] an old copy of a freed pod came in at {} in {}"
                                + " - it was left at {} in {}; the copy goes.",
                        BlockPos.m_274446_(pod.m_20182_()).m_123344_(),
                        level.m_46472_().m_135782_(),
                        BlockPos.m_274446_(ended.at().pos()).m_123344_(), ended.at().dimension());
                event.setCanceled(true); // the real one is elsewhere - this is an old copy
            } else {
                setFree(pod);
            }
            return;
        }

        Journey journey = journeys.of(traveller);
        UUID booked = journey == null || journey.vehicle() == null
                ? null : journey.vehicle().waiting();
        if (journey != null && pod.m_20148_().equals(booked)) {
            // In the middle of a move the pod is left to settle.
            if (journey.plan() != null && journey.plan().podMove() != null) return;
            if (elsewhere(level, pod, place(journey))) {
                DMZSparking.LOGGER.warn("[PodBook] an old copy of {}'s pod came in at {} in {} -"
                                + " the book has it at {} in {}; the copy goes.",
                        traveller, BlockPos.m_274446_(pod.m_20182_()).m_123344_(),
                        level.m_46472_().m_135782_(),
                        BlockPos.m_274446_(place(journey).pos()).m_123344_(),
                        place(journey).dimension());
                event.setCanceled(true);
            }
            return; // the booked pod comes in reserved, as always
        }

        // No journey owns it: it comes in free.
        if (journey == null || !pod.m_20148_().equals(booked)) {
            DMZSparking.LOGGER.info("[PodBook] a pod marked for {} came in at {} in {} - no"
                            + " journey owns it; it is free.",
                    traveller, BlockPos.m_274446_(pod.m_20182_()).m_123344_(),
                    level.m_46472_().m_135782_());
            setFree(pod);
        }
    }

    /** Whether the place is unknown, or the pod is more than SAME_PLACE away from it. */
    private static boolean elsewhere(ServerLevel level, SpacePodEntity pod, Journey.Place place) {
        // An unknown place counts as elsewhere. Exactly SAME_PLACE away still counts as the same
        // place.
        return place == null
                || !level.m_46472_().m_135782_().equals(place.dimension())
                || pod.m_20182_().m_82554_(place.pos()) > SAME_PLACE;
    }

    /** Clears the pod's reservation and makes it visible again. */
    private static void setFree(SpacePodEntity pod) {
        pod.getPersistentData().m_128473_("dmzsparking_reserved_for");
        pod.m_6842_(false);
    }

    // ----- crash test ---------------------------------------------------------------------------

    private static volatile String haltAt;

    /**
     * The test stop of {@link #move}: when armed at this point, the server halts at once
     * without saving.
     */
    private static void halt(String point) {
        // While disarmed haltAt is null, so this never matches.
        if (point.equals(haltAt)) {
            DMZSparking.LOGGER.error("[PodBook] TEST STOP at point {} of a pod move - the server"
                    + " halts now without saving (armed by an operator).", point);
            // halt skips shutdown hooks, so nothing is saved after this point.
            Runtime.getRuntime().halt(1);
        }
    }

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // `pod halt <point>` arms or disarms the test stop; operators of level 4 only.
        return Commands.m_82127_("pod")
                .requires(source -> source.m_6761_(4))
                // endtest also needs dev mode on
                .then(Commands.m_82127_("endtest")
                        .requires(source -> DevMode.on() && source.m_6761_(4))
                        .executes(context -> PodTakeover.endTest(context.getSource())))
                .then(Commands.m_82127_("halt")
                .then(Commands.m_82129_("point", StringArgumentType.word()).suggests((c, b) ->
                                SharedSuggestionProvider.m_82970_(List.of("A","B","C", "off"), b))
                        .executes(context -> {
                            // The point is upper-cased so that "off" matches "OFF".
                            String point = StringArgumentType.getString(context, "point").toUpperCase(Locale.ROOT);
                            if (!point.equals("A") && !point.equals("B") && !point.equals("C") && !point.equals("OFF")) {
                                context.getSource().m_81352_(Component.m_237113_("Point A, B, C or off."));
                                return 0;
                            }
                            // Disarming stores null, which no point equals.
                            haltAt = point.equals("OFF") ? null : point;
                            DMZSparking.LOGGER.warn("[PodBook] test stop {} by {}.",
                                    haltAt == null ? "disarmed" : "armed at point " + haltAt,
                                    context.getSource().m_81368_());
                            context.getSource().m_288197_(() -> Component.m_237113_(haltAt == null
                                    ? "Pod test stop off."
                                    : "Pod test stop armed at " + haltAt + ": the next pod move"
                                            + " halts the server there without saving. Only in a"
                                            + " copy of a test world."), true);
                            return 1;
                        })));
    }
}
