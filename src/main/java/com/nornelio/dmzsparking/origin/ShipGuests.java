package com.nornelio.dmzsparking.origin;

import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.story.Era;
import com.nornelio.dmzsparking.story.Present;
import com.nornelio.dmzsparking.story.SagaEras;
import com.nornelio.dmzsparking.travel.Journeys;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Frieza ship as a guest: offered from the Namek conflict on or to a
 * Frost Demon, reached by space pod. The pod stays where it was. Guests can
 * neither break nor place blocks aboard, and are turned back from the command
 * room unless they have an audience.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class ShipGuests {

    /** The ship's origin id. */
    public static final String TARGET = "frieza_ship";
    /** Where a guest arrives aboard. */
    static final String ARRIVAL = "gast_ankunft";
    /** Where a guest turned away from the command room is set. */
    static final String BACK = "gast_zurueck";
    /** The guard at the ramp. */
    static final String RAMP_GUARD = "frost_rampenwache";
    /**
     * The command room's box relative to the template origin:
     * min x, y, z, then max x, y, z.
     */
    static final int[] ROOM = {6, 21, 44, 29, 30, 72};

    /**
     * Players who boarded through board(). Held in memory only, so the mark never outlives a
     * logout or a server stop.
     */
    private static final Set<UUID> GUESTS = ConcurrentHashMap.newKeySet();
    /** Who was already given the audience word inside the room. */
    private static final Set<UUID> ADMITTED = ConcurrentHashMap.newKeySet();

    private ShipGuests() {
    }

    public static boolean aboard(ServerPlayer player) {
        return GUESTS.contains(player.m_20148_());
    }

    /** Open from the Namek conflict on, or to a Frost Demon. */
    static boolean opens(Era reached, boolean frost) {
        // A Frost Demon is let in from any era, even PROLOGUE. Anyone else needs NAMEK_CONFLICT or
        // later; UNKNOWN stays shut, as probe() checks.
        return frost || reached.reaches(Era.NAMEK_CONFLICT);
    }

    static java.util.function.Predicate<String> completed(ServerPlayer player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        PlayerQuestData quests = data == null ? null : data.getPlayerQuestData();
        // Without stats or quest data, no quest counts as completed, so saga progress adds nothing
        // and only the record's era counts.
        return quests == null ? key -> false : quests::isQuestCompleted;
    }

    /** Born on the ship, or a Frost Demon. */
    static boolean frost(ServerPlayer player) {
        Story record = Story.of(player);
        // A player whose origin is the ship itself counts like a Frost Demon, whatever their race.
        if (record.origin().equals(TARGET)) {
            return true;
        }
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return data != null && "frostdemon".equals(data.getCharacter().getRaceName());
    }

    /** The further of the record's era and the saga progress, or a Frost Demon. */
    public static boolean open(ServerPlayer player) {
        Story record = Story.of(player);
        Era own = record.era();
        Era progress = SagaEras.reached(completed(player));
        // Takes the later of the two eras. Example: record at SAIYAN_INVASION, quests reaching
        // NAMEK_CONFLICT, so NAMEK_CONFLICT is used and the ship opens.
        return opens(own.reaches(progress) ? own : progress, frost(player));
    }

    /** The player's prologue record, or a blank one when there is none. */
    private record Story(String origin, PrologueState.Stage stage, Era era) {
        static Story of(ServerPlayer player) {
            CompoundTag record = PrologueState.record(player);
            // With no record the era is PROLOGUE and the stage is null, so the ACTIVE-prologue
            // refusal never fires and only frost() can open the ship.
            return record == null
                    ? new Story("", null, Era.PROLOGUE)
                    : new Story(PrologueState.origin(record), PrologueState.stage(record),
                    Era.of(record));
        }
    }

    /** Why a boarding stops, in the dialog's own words. Null = it may open. */
    static String refusal(boolean paused, boolean inPod, boolean alive, boolean journey,
                          boolean inOriginWorld, boolean prologue, boolean open, boolean shipThere) {
        // The order decides which reason is reported when several hold, and probe() pins this
        // order down.
        return paused ? "paused"
                : !inPod ? "not_in_pod"
                : !alive ? "dead"
                : journey ? "already"
                : inOriginWorld ? "here"
                : prologue ? "prologue"
                : !open ? "locked"
                : !shipThere ? "unavailable" : null;
    }

    /** Sends a player in a space pod to the ship as a guest, or says why not. */
    public static void board(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        boolean journey = Journeys.of(server).of(player.m_20148_()) != null;
        // Boarding itself is never paused here; only probe() passes true.
        String why = refusal(false,
                player.m_20202_() instanceof SpacePodEntity,
                player.m_6084_(), journey,
                OriginBuilder.worldOf(player.m_9236_().m_46472_()) != null,
                Story.of(player).stage() == PrologueState.Stage.ACTIVE,
                open(player),
                OriginWorld.FROST.ready() && !OriginBuilder.templateMissing(server, OriginWorld.FROST)
                        && OriginWorld.FROST.spot(ARRIVAL) != null);
        if (why != null) {
            player.m_5661_(Component.m_237115_(
                            "message.dmzsparking.frost.guest.refused." + why)
                    .m_130940_(ChatFormatting.RED), true);
            DMZSparking.LOGGER.info("[Origin] {} asked to visit the Frieza ship - refused: {}.",
                    name(player), why);
            return;
        }
        // Marked before the send so the player already counts as a guest on arrival. Unmarked
        // again if the send fails, so a refused player is never left marked.
        GUESTS.add(player.m_20148_());
        BlockPos podAt = player.m_20202_().m_20183_();
        player.m_8127_();
        if (!OriginPassage.sendGuest(player)) {
            GUESTS.remove(player.m_20148_());
            player.m_5661_(Component.m_237115_(
                    "message.dmzsparking.frost.guest.refused.unavailable")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }
        player.m_5661_(Component.m_237115_("message.dmzsparking.frost.guest.on_the_way"), true);
        DMZSparking.LOGGER.info("[Origin] {} visits the Frieza ship as a guest - the pod stays at {}.",
                name(player), podAt.m_123344_());
    }

    /** The ramp guard's word: leave the ship or stay. */
    static void rampWord(ServerPlayer player, Entity guard) {
        String k = "prologue.dmzsparking.frost.guest.";
        Present.dialog(player, guard, guard.m_7755_(),
                List.of(Component.m_237115_(k + "ramp")),
                List.of(Component.m_237115_(k + "choice.leave"),
                        Component.m_237115_(k + "choice.stay")),
                (who, choice) -> {
                    // Checked again when the answer comes, since the player may have stopped being
                    // a guest or left the ship while the dialog was open.
                    if (choice == 0 && aboard(who) && FrostPrologue.onShip(who)) {
                        OriginPassage.leave(who, "a guest leaves the ship");
                    }
                });
    }

    /** Whether a template-relative position lies in the command room. */
    static boolean inRoom(int x, int y, int z) {
        // All six bounds are inclusive. Example: x runs 6..29, which is 24 blocks; the room is 24
        // x 10 x 29.
        return x >= ROOM[0] && x <= ROOM[3] && y >= ROOM[1] && y <= ROOM[4]
                && z >= ROOM[2] && z <= ROOM[5];
    }

    static boolean inRoom(BlockPos at) {
        BlockPos origin = OriginWorld.FROST.templateOrigin();
        // With no template origin no position counts as in the room, so there is neither greeting
        // nor turning back.
        return origin != null && inRoom(at.m_123341_() - origin.m_123341_(),
                at.m_123342_() - origin.m_123342_(), at.m_123343_() - origin.m_123343_());
    }

    /**
     * Every ten ticks for guests aboard: watches a spar, greets a guest with an
     * audience once in the command room, and sets one without back outside.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % 10 != 0 || !aboard(player) || !FrostPrologue.onShip(player)) {
            return;
        }
        if (FrostSpar.inSpar(player)) {
            FrostSpar.watch(player);
        }
        if (inRoom(player.m_20183_()) && ShipFigures.audience(player)
                && ADMITTED.add(player.m_20148_())) {
            Present.line(player, FrostCrew.find(player.m_284548_(), "frost_wache_kommando"),
                    Component.m_237115_("entity.dragonminez.questnpc.frost_wache_kommando"),
                    Component.m_237115_("prologue.dmzsparking.frost.guest.audience"));
        }
        // The BACK spot must lie outside the room, which probe() checks, or the guest would be set
        // back there every tenth tick. Without a BACK spot nothing happens.
        if (inRoom(player.m_20183_()) && !ShipFigures.audience(player)) {
            BlockPos back = OriginWorld.FROST.spot(BACK);
            if (back != null) {
                player.m_8999_(player.m_284548_(),
                        back.m_123341_() + 0.5, back.m_123342_(), back.m_123343_() + 0.5, -90f, 0f);
                player.m_20256_(Vec3.f_82478_);
                Present.line(player, FrostCrew.find(player.m_284548_(), "frost_wache_kommando"),
                        Component.m_237115_("entity.dragonminez.questnpc.frost_wache_kommando"),
                        Component.m_237115_("prologue.dmzsparking.frost.guest.no_entry"));
                DMZSparking.LOGGER.info("[Origin] guest {} turned back at the command room's door "
                        + "(no audience) - set at {}.", name(player), back.m_123344_());
            }
        }
    }

    /** Guests aboard neither break nor place blocks. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(BlockEvent.BreakEvent event) {
        // HIGH priority cancels the break before normal-priority handlers see it. Players who are
        // not guests, or are off the ship, are untouched.
        if (event.getPlayer() instanceof ServerPlayer player && aboard(player) && FrostPrologue.onShip(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && aboard(player) && FrostPrologue.onShip(player)) {
            event.setCanceled(true);
        }
    }

    /** Leaving the ship's world clears the guest and audience marks. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only leaving the ship's own dimension clears the marks; other dimension changes keep
        // them.
        if (event.getFrom().equals(OriginWorld.FROST.dimension())) {
            GUESTS.remove(event.getEntity().m_20148_());
            ADMITTED.remove(event.getEntity().m_20148_());
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // A guest who respawns still on the ship keeps both marks.
        if (event.getEntity() instanceof ServerPlayer player && !FrostPrologue.onShip(player)) {
            GUESTS.remove(player.m_20148_());
            ADMITTED.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        GUESTS.remove(event.getEntity().m_20148_());
        ADMITTED.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        GUESTS.clear();
        ADMITTED.clear();
    }

    /** Drops a player from the guest list. */
    static void forget(UUID player) {
        // Clears only the guest mark; the audience mark stays until the player leaves the ship's
        // world, logs out or the server stops.
        GUESTS.remove(player);
    }

    /**
     * Gathers each broken rule as a sentence ending in "; ". If nothing is appended, every check
     * held.
     */
    static String probe() {
        StringBuilder wrong = new StringBuilder();
        // The berth: Namek or Frost-Demon blood.
        if (opens(Era.SAIYAN_INVASION, false) || !opens(Era.NAMEK_CONFLICT, false)
                || !opens(Era.GOD_ERA, false) || !opens(Era.PROLOGUE, true)
                || opens(Era.UNKNOWN, false)) {
            wrong.append("the ship opens before Namek, or not from Namek on, or not to a Frost Demon; ");
        }
        // The refusals, in their order, and no boarding beats them.
        if (refusal(false, true, true, false, false, false, true, true) != null
                || !"not_in_pod".equals(refusal(false, false, true, false, false, false, true, true))
                || !"prologue".equals(refusal(false, true, true, false, false, true, true, true))
                || !"locked".equals(refusal(false, true, true, false, false, false, false, true))
                || !"already".equals(refusal(false, true, true, true, false, false, true, true))
                || !"here".equals(refusal(false, true, true, false, true, false, true, true))
                || !"dead".equals(refusal(false, true, false, false, false, false, true, true))
                || !"unavailable".equals(refusal(false, true, true, false, false, false, true, false))
                || !"paused".equals(refusal(true, true, true, false, false, false, true, true))) {
            wrong.append("a boarding is let through or refused for the wrong reason; ");
        }
        // The room's box: spots inside and outside.
        if (!inRoom(23, 21, 59) || !inRoom(27, 21, 59) || inRoom(30, 21, 58)
                || inRoom(38, 20, 58) || inRoom(32, 12, 53)) {
            wrong.append("the command room's box holds the threshold, the corridor or the hangar, or misses the room; ");
        }
        // Both anchors named, and the way back outside the room.
        for (String anchor : List.of(ARRIVAL, BACK)) {
            if (OriginWorld.FROST.spot(anchor) == null) {
                wrong.append("the ship's data names no ").append(anchor).append("; ");
            }
        }
        BlockPos back = OriginWorld.FROST.spot(BACK);
        // A missing BACK is already reported by the loop above, so only a present spot is tested
        // against the room.
        if (back != null && inRoom(back)) {
            wrong.append("the guest's way back lies inside the command room; ");
        }
        return wrong.toString();
    }

    private static String name(ServerPlayer player) {
        return player.m_36316_().getName();
    }
}
