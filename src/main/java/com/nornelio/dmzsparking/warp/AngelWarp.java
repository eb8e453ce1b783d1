/*
 * Runs a group teleport led by a ferryman entity, in stages. A request builds a Trip stored in
 * TRIPS under the lead's id, asks nearby party members through choice windows, and collects their
 * answers through the warp command. On each server tick, step moves the trip from ASKING to
 * DEPARTING, and then close writes a travel book into every traveller's persistent data. While a
 * player carries a book, the same tick holds him at a stored spot, rising with the cube when one
 * rides along. At the book's end tick he is set down on safe ground near the destination. An
 * arriving Whis lead may get a temporary Whis figure and a landing cube, tracked in GLOWS and
 * CUBES until they are removed. HURT is filled by damage and death events and emptied once per
 * tick; all four collections are cleared when the server stops.
 */
package com.nornelio.dmzsparking.warp;

import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.server.storage.StorageManager;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.PackagePause;
import com.nornelio.dmzsparking.choice.ChoiceCard;
import com.nornelio.dmzsparking.choice.Choices;
import com.nornelio.dmzsparking.divine.DivineChat;
import com.nornelio.dmzsparking.origin.EarthLanding;
import com.nornelio.dmzsparking.quest.TimeMachine;
import com.nornelio.dmzsparking.quest.TravelC2SPacket;
import com.nornelio.dmzsparking.quest.TravelDestinations;
import com.nornelio.dmzsparking.sparring.SparringService;
import com.nornelio.dmzsparking.story.ClassicScenes;
import com.nornelio.dmzsparking.story.WhisLift;
import com.nornelio.dmzsparking.vehicle.SceneryPath;
import com.nornelio.dmzsparking.vehicle.SceneryShip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The angel warp: Whis (or another ferryman) takes the lead and the party
 * members who agree to come along to a destination. The group is asked,
 * gathers in the ring round the ferryman, is held inside a shield of light
 * for a while and is then set down at the destination.
 *
 * While travelling, a player carries a BOOK in his persistent data that
 * holds the destination, the end tick and the place where he is held.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class AngelWarp {

    /**
     * Window id used both to open the ask cards and to drop them again in closeWindows, so the two
     * must match.
     */
    private static final String WINDOW = "warp";

    /** Key of the travel book in the player's persistent data. */
    static final String BOOK = "dmzsparking_engelwarp";

    // Fields of the travel book.
    private static final String TO = "ziel";
    /**
     * X, Y and Z hold the landing block's integer coordinates, while the HOLD_ fields hold the
     * exact double position the player had when the shield closed.
     */
    private static final String X = "x";
    private static final String Y = "y";
    private static final String Z = "z";
    /**
     * Absolute tick from the same game clock that onServerTick reads; onLogout sets it to 0 so the
     * player lands on his first tick back.
     */
    private static final String END = "ende";
    private static final String SAY = "nachricht";
    private static final String HOLD_X = "halt_x";
    private static final String HOLD_Y = "halt_y";
    private static final String HOLD_Z = "halt_z";
    private static final String HOLD_IN = "halt_welt";
    /**
     * Written as true only for the lead of a Whis trip (index 0); arrive uses it to decide on the
     * Whis figure and the landing cube.
     */
    private static final String WHIS = "whis";
    /**
     * The lead's yaw when the shield closed; used for the beam and landing effects and for the
     * landing cube's facing.
     */
    private static final String HEADING = "richtung";
    /**
     * CUBE_RISE and CUBE_FROM are written only when the cube vehicle existed at close, and inWarp
     * lifts the hold only when both are present.
     */
    private static final String CUBE_RISE = "wuerfel_hoehe";
    private static final String CUBE_FROM = "wuerfel_ab";

    /** The look of Champa's Cube as a scenery ship. */
    static final String CUBE_LOOK = "cube";

    /** The cube rises at most this high. */
    static final double CUBE_RISE_MAX = 30.0;

    /** A cube that flies off again: world, holder, when it leaves. */
    private record CubeLeave(ResourceKey<Level> world, String holder, long at) {}

    /**
     * Copy-on-write, so cubesLeave can remove entries while it iterates over the list.
     */
    private static final List<CubeLeave> CUBES = new CopyOnWriteArrayList<>();

    /** Ticks before the end at which the beam is shown at the destination. */
    public static final int BEAM_TICKS = 6;

    /** Furthest from the ferryman the lead may be before the trip is called off. */
    private static final double LEAD_REACH = 8.0;

    /** The name Whis is given when he lands. */
    public static final String WHIS_NAME = "dmzsparking.angelwarp.whis";

    /** Entity type of the Whis set beside the arrived group. */
    private static final String WHIS_TYPE = "dmzsparking:saga_whis";

    /**
     * ASKING waits for answers; DEPARTING runs the gathering countdown that step ends by calling
     * close.
     */
    private enum Stage { ASKING, DEPARTING }

    /** One requested trip: the group assembles in the ring round the ferryman. */
    private static final class Trip {
        /**
         * Same id as the trip's key in TRIPS; close and callOff remove the trip by it.
         */
        final UUID lead;
        final String target, place;
        final TimeMachine.Landing landing;
        final ResourceKey<Level> from;
        /**
         * The ferryman's position at request time; it is fixed, and every ring and reach distance
         * is measured from it, not from where the ferryman stands later.
         */
        final Vec3 centre;
        final boolean whis;
        /** Whether Champa's Cube rides along. */
        boolean cube;
        /**
         * Entity id handed to the effects so the ferryman is drawn with the group; -1 is passed
         * instead when the ferryman is not Whis.
         */
        final int ferrymanId;
        /** The members who were asked: null = not answered yet. */
        final Map<UUID, Boolean> asked = new LinkedHashMap<>();
        /**
         * Absolute tick after which unanswered members are treated as staying.
         */
        final long askUntil;
        Stage stage = Stage.ASKING;
        /**
         * Set by depart; step counts the departure ticks from it.
         */
        long departAt;

        /**
         * Fields are set once here; only cube, asked, stage and departAt change afterwards.
         */
        Trip(UUID lead, String target, String place, TimeMachine.Landing landing, ResourceKey<Level> from,
             Vec3 centre, boolean whis, int ferrymanId, long askUntil) {
            this.lead = lead; this.target = target; this.place = place; this.landing = landing;
            this.from = from; this.centre = centre; this.whis = whis;
            this.ferrymanId = ferrymanId; this.askUntil = askUntil;
        }

        /** The lead and everyone who said yes. */
        List<UUID> going() {
            // The lead is always put first, and close relies on that, treating index 0 as the lead
            // who lands on the exact spot.
            List<UUID> out = new ArrayList<>();
            out.add(lead);
            // The LinkedHashMap keeps the asking order, so the members' slot indices follow the
            // order in which they were asked.
            asked.forEach((who, yes) -> { if (Boolean.TRUE.equals(yes)) out.add(who); });
            return out;
        }
    }

    /**
     * One trip per lead; the concurrent map lets onServerTick and close remove trips while the
     * values are being iterated.
     */
    private static final Map<UUID, Trip> TRIPS = new ConcurrentHashMap<>();

    /** Who was hurt since the last tick. Cleared on every tick. */
    private static final Set<UUID> HURT = ConcurrentHashMap.newKeySet();

    /** A Whis set beside an arrived group: taken away when his time is up or a Whis is seen there. */
    private record Glow(ResourceKey<Level> world, Vec3 at, long until, String figure) {}

    /**
     * Copy-on-write, so glows can remove entries during its own loop.
     */
    private static final List<Glow> GLOWS = new CopyOnWriteArrayList<>();

    // ---------------------------------------------------------------------------
    // The request
    // ---------------------------------------------------------------------------

    /** Height above the landing spot from which the cube comes down. */
    private static final double CUBE_LAND_FROM = 12.0;

    /** Ticks the cube takes to come down. */
    private static final long CUBE_LAND_TICKS = 20;

    /** Request from a player: only for a destination offered nearby. */
    public static boolean ask(ServerPlayer player, String target) {
        // Destinations refused as venues are turned away before any nearby check.
        if (AngelWarpRules.venueRefused(false, target)) {
            PackagePause.refuse(player, "arena");
            return false;
        }
        // A player may only ask for a destination that something near him offers; other callers go
        // straight to request.
        if (!TravelC2SPacket.offeredNear(player, target)) {
            player.m_5661_(Component.m_237115_("message.dmzsparking.angel_warp.nobody_here_can_take_you_there")
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }
        // From here the checks are shared with callers that skip the nearby-offer test.
        return request(player, target);
    }

    /**
     * Returns true when a trip was started or the time machine rode; false after every refusal,
     * each of which sends the player a red message.
     */
    public static boolean request(ServerPlayer player, String target) {
        // The "maschine" target, or a disabled warp, hands the player to the time machine instead
        // of building a trip.
        if ("maschine".equals(target) || !AngelWarpConfig.read(AngelWarpConfig.ENABLED, true))
            return TimeMachine.ride(player, target);
        // Refuses a second trip while the player leads one, has a pending or yes answer, or still
        // carries a book.
        if (involved(player.m_20148_()) || player.getPersistentData().m_128441_(BOOK)) {
            player.m_5661_(Component.m_237115_("message.dmzsparking.angel_warp.you_are_already_on_your_way")
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }
        // The nearest ferryman within eight blocks that offers this target; null means none is in
        // reach.
        Entity ferryman = ferryman(player, target);
        if (ferryman == null) {
            player.m_5661_(Component.m_237115_("message.dmzsparking.angel_warp.nobody_here_can_take_you_there")
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }
        // Whis only takes the player when DivineChat reports this player as his current speaker;
        // other ferrymen need no talk.
        if (TravelDestinations.isWhis(ferryman) && !DivineChat.speaker(player, ferryman, "whis")) {
            player.m_5661_(Component.m_237115_("message.dmzsparking.angel_warp.stand_next_to_whis_and_talk")
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }
        // The ferryman's own label for the target becomes the place name shown in the messages.
        return begin(player, target, ferryman, TravelDestinations.isWhis(ferryman),
                placeName(ferryman, player, target), false);
    }

    /** Story lift with a given Whis, without the cube. */
    public static boolean storyLift(ServerPlayer player, Entity whis, String target, String place) {
        // Overload that passes false for the cube flag.
        return storyLift(player, whis, target, place, false);
    }

    /** Story lift with a given Whis; the cube rides along when asked for. */
    public static boolean storyLift(ServerPlayer player, Entity whis, String target, String place,
                                    boolean cube) {
        // Same venue refusal as ask, applied before the config check.
        if (AngelWarpRules.venueRefused(false, target)) {
            PackagePause.refuse(player, "arena");
            return false;
        }
        if (!AngelWarpConfig.read(AngelWarpConfig.ENABLED, true))
            return TimeMachine.ride(player, target);
        // Refusals here are silent: the player is already travelling, or the given Whis is
        // missing, dead or in another world.
        if (onTheWay(player) || whis == null || !whis.m_6084_() || whis.m_9236_() != player.m_9236_())
            return false;
        // The flag reaches the trip inside begin, so a departure at once carries the cube as well.
        return begin(player, target, whis, true, place, cube);
    }

    /** Whether the player takes part in a trip or carries a travel book. */
    public static boolean onTheWay(ServerPlayer player) {
        // Also used by other code to keep a traveller out of new scenes until his book is gone.
        return involved(player.m_20148_()) || player.getPersistentData().m_128441_(BOOK);
    }

    /** Search reach for a safe landing spot. */
    private static final int KEPT_REACH = 4;

    /** Whis lands: named, with sound, particles and the arrival effect. */
    public static void whisLands(ServerLevel level, Entity whis) {
        // Names the entity with the WHIS_NAME translation key, the same name whisBeside gives its
        // figure.
        whis.m_6593_(Component.m_237115_(WHIS_NAME));
        Vec3 feet = whis.m_20182_();
        sound(level, feet, AngelWarpConfig.FALL_SOUND, "minecraft:block.beacon.deactivate", 1.4F);
        // Twelve particles spread round the upper body, the same burst arrive plays at a
        // traveller's feet.
        level.m_8767_(ParticleTypes.f_175830_, feet.f_82479_, feet.f_82480_ + 1.0, feet.f_82481_,
                12, 0.6, 0.8, 0.6, 0.2);
        // The landing effect runs 20 ticks and is drawn on this Whis alone.
        AngelWarpFx.show(level, feet, AngelWarpFx.LAND, whis.m_146908_(),
                20, -1, List.of(whis.m_19879_()));
    }

    /** Whis leaves with the rising effect; the figure is removed. */
    public static void whisGoes(ServerLevel level, String figure) {
        // Nothing happens when no figure with this key exists in the level.
        Entity whis = ClassicScenes.figure(level, figure);
        if (whis == null) return;
        // The effect is played at the figure's position before removeFigure takes it away.
        AngelWarpFx.show(level, whis.m_20182_(), AngelWarpFx.GO,
                whis.m_146908_(), 14, -1, List.of());
        sound(level, whis.m_20182_(), AngelWarpConfig.RISE_SOUND, "minecraft:block.beacon.activate", 1.6F);
        // Removal follows the effect and sound so both still have a position to use.
        ClassicScenes.removeFigure(level, figure, false);
    }

    // ---------------------------------------------------------------------------
    // Asking the group
    // ---------------------------------------------------------------------------

    private static boolean begin(ServerPlayer player, String target, Entity ferryman, boolean whis, String place,
                                 boolean cube) {
        // Without a landing there is nowhere to go, so no trip is created and no message is sent.
        TimeMachine.Landing landing = TimeMachine.landingFor(player, target);
        if (landing == null) return false;

        MinecraftServer server = player.f_8924_;
        // Every deadline in a trip and a book uses this same clock, which onServerTick reads again
        // each tick.
        long now = server.m_129783_().m_46467_();
        // Defaults of 5 blocks for the ring and 6 for the group size apply when the config gives
        // nothing.
        int ring = AngelWarpConfig.read(AngelWarpConfig.RING, 5);
        int max = AngelWarpConfig.read(AngelWarpConfig.GROUP, 6);

        // askUntil is the current tick plus 20 ticks per ask second; with the default 10 seconds
        // it is now + 200.
        Trip trip = new Trip(player.m_20148_(), target, place, landing, player.m_9236_().m_46472_(),
                ferryman.m_20182_(), whis, ferryman.m_19879_(),
                now + 20L * AngelWarpConfig.read(AngelWarpConfig.ASK_SECONDS, 10));
        // The cube flag is set before any departure, so depart and close see it even when nobody
        // is asked.
        trip.cube = cube;

        // Party members are asked, or told why they stay behind.
        List<Component> staying = new ArrayList<>();
        // The lead is skipped, and so are null entries from the party list.
        for (ServerPlayer member : PartyManager.getAllPartyMembers(player)) {
            if (member == null || member == player) continue;
            // The size passed on counts the lead plus those already asked; with three members
            // already asked it is 4.
            String why = AngelWarpRules.notAsked(member.m_9236_() == player.m_9236_(),
                    member.m_20182_().m_82554_(trip.centre), ring, busy(member),
                    1 + trip.asked.size(), max);
            // A null value marks an asked member who has not answered yet.
            if (why == null) trip.asked.put(member.m_20148_(), null);
            else staying.add(Component.m_237110_("message.dmzsparking.angel_warp.staying_one",
                    member.m_36316_().getName(), Component.m_237115_("message.dmzsparking.angel_warp.why." + why.replace(' ', '_'))));
        }

        // The trip is registered before the windows open, so answers that come back can find it
        // through TRIPS.
        TRIPS.put(player.m_20148_(), trip);
        // Logs the route and the asked and staying counts, reading each staying entry as a plain
        // string.
        DMZSparking.LOGGER.info("[AngelWarp] {} asks for {} from {} -> {} {} | asked: {} | staying: {}",
                player.m_36316_().getName(), target, trip.from.m_135782_(),
                landing.level().m_46472_().m_135782_(), landing.at().m_123344_(), trip.asked.size(),
                staying.stream().map(Component::getString).toList());

        // Whis trips and other ferrymen use different name keys in the same "takes you" line.
        MutableComponent head = Component.m_237110_("message.dmzsparking.angel_warp.takes_you",
                Component.m_237115_(trip.whis ? "message.dmzsparking.angel_warp.whis" : "message.dmzsparking.angel_warp.ferry"), place)
                .m_130940_(ChatFormatting.AQUA);
        // The names of those staying are joined with commas; the first entry gets an empty prefix.
        if (!staying.isEmpty()) {
            MutableComponent list = Component.m_237119_();
            for (int i = 0; i < staying.size(); i++)
                list.m_7220_(i == 0 ? Component.m_237119_() : Component.m_237113_(", ")).m_7220_(staying.get(i));
            head.m_7220_(Component.m_237110_("message.dmzsparking.angel_warp.staying", list)
                    .m_130940_(ChatFormatting.GRAY));
        }

        // When nobody was asked, the lead only gets the chat line and the group departs at once,
        // with no window opened.
        if (trip.asked.isEmpty()) {
            player.m_213846_(head);
            depart(server, trip, now);
            return true;
        }

        // The lead may cancel; the asked ones answer yes or no.
        ChoiceCard.of(player, WINDOW)
                .speaker(ferryman.m_5446_()).entity(ferryman)
                .say(head.m_7220_(Component.m_237110_("message.dmzsparking.angel_warp.asking",
                                names(server, trip.asked.keySet()),
                                AngelWarpConfig.read(AngelWarpConfig.ASK_SECONDS, 10))
                                .m_130940_(ChatFormatting.GRAY))
                        .m_7220_(button("message.dmzsparking.angel_warp.button.cancel",
                                ChatFormatting.RED, "/dmzsparking warp cancel")))
                .ask();

        // Each asked member gets his own yes/stay card; closing it with escape runs the no answer.
        for (UUID who : trip.asked.keySet()) {
            ServerPlayer member = server.m_6846_().m_11259_(who);
            // Offline members get no card but stay in asked, and step later marks them as staying.
            if (member == null) continue;
            ChoiceCard.of(member, WINDOW)
                    .speaker(ferryman.m_5446_()).entity(ferryman)
                    .esc("/dmzsparking warp no")
                    .say(Component.m_237110_("message.dmzsparking.angel_warp.travels_with",
                                    player.m_36316_().getName(),
                                    Component.m_237115_(trip.whis ? "message.dmzsparking.angel_warp.whis" : "message.dmzsparking.angel_warp.the_ferry"),
                                    place).m_130940_(ChatFormatting.AQUA)
                            .m_7220_(button("message.dmzsparking.angel_warp.button.come_along", ChatFormatting.GREEN, "/dmzsparking warp yes"))
                            .m_7220_(Component.m_237113_(" "))
                            .m_7220_(button("message.dmzsparking.angel_warp.button.stay", ChatFormatting.RED, "/dmzsparking warp no")))
                    .ask();
        }
        // The trip now waits in ASKING; step decides when it departs.
        return true;
    }

    /** /dmzsparking warp yes|no|cancel */
    public static LiteralArgumentBuilder<CommandSourceStack> answers() {
        // Registers a single word argument; answer interprets it as yes, no or cancel.
        return Commands.m_82127_("warp")
                .then(Commands.m_82129_("answer", StringArgumentType.word())
                        .executes(c -> {
                            // Only a player source can answer, since the answer is bound to his
                            // UUID.
                            Entity source = c.getSource().m_81373_();
                            if (!(source instanceof ServerPlayer player)) {
                                c.getSource().m_81352_(Component.m_237115_("message.dmzsparking.angel_warp.only_a_player_answers_whis"));
                                return 0;
                            }
                            // Answer returns true or false, which the command result turns into 1
                            // or 0.
                            return answer(player, StringArgumentType.getString(c, "answer")) ? 1 : 0;
                        }));
    }

    /**
     * Handles cancel for the lead and yes or no for asked members; returns whether anything
     * changed.
     */
    static boolean answer(ServerPlayer player, String answer) {
        // Cancelling works only for the lead's own trip and only while it is still asking.
        if ("cancel".equals(answer)) {
            Trip own = TRIPS.get(player.m_20148_());
            if (own == null || own.stage != Stage.ASKING) {
                player.m_5661_(Component.m_237115_("message.dmzsparking.angel_warp.there_is_nothing_to_call_off")
                        .m_130940_(ChatFormatting.GRAY), true);
                return false;
            }
            // callOff removes the trip, closes every window and tells all involved.
            callOff(player.f_8924_, own, Component.m_237115_("message.dmzsparking.angel_warp.off"));
            return true;
        }

        // Any word other than yes, no or cancel is rejected with a hint.
        boolean yes = "yes".equals(answer);
        if (!yes && !"no".equals(answer)) {
            player.m_5661_(Component.m_237115_("message.dmzsparking.angel_warp.answer_yes_or_no")
                    .m_130940_(ChatFormatting.GRAY), true);
            return false;
        }

        // askedBy skips trips where this player already said no, and the null check rejects a
        // second answer.
        Trip trip = askedBy(player.m_20148_());
        if (trip == null || trip.stage != Stage.ASKING || trip.asked.get(player.m_20148_()) != null) {
            player.m_5661_(Component.m_237115_("message.dmzsparking.angel_warp.nobody_is_waiting_for_your_answer")
                    .m_130940_(ChatFormatting.GRAY), true);
            return false;
        }

        // A yes only counts from inside the ring and while not busy.
        if (yes && (player.m_9236_().m_46472_() != trip.from
                || player.m_20182_().m_82554_(trip.centre) > AngelWarpConfig.read(AngelWarpConfig.RING, 5)
                || busy(player))) {
            // A yes from outside the ring, from another world or from a busy player is stored as
            // no, and the lead is told.
            player.m_5661_(Component.m_237115_("message.dmzsparking.angel_warp.step_into_the_ring_round_whis")
                    .m_130940_(ChatFormatting.RED), true);
            trip.asked.put(player.m_20148_(), false);
            tellLead(player.f_8924_, trip, Component.m_237110_("message.dmzsparking.angel_warp.stays_not_in_ring",
                    player.m_36316_().getName()));
            return false;
        }

        // From here on the answer is final, because the null check above blocks any change.
        trip.asked.put(player.m_20148_(), yes);
        player.m_5661_(Component.m_237115_(yes ? "message.dmzsparking.angel_warp.stay_close"
                : "message.dmzsparking.angel_warp.you_stay").m_130940_(ChatFormatting.AQUA), true);
        // The lead sees every answer as a grey line.
        tellLead(player.f_8924_, trip, Component.m_237110_(yes ? "message.dmzsparking.angel_warp.comes_along"
                : "message.dmzsparking.angel_warp.stays", player.m_36316_().getName()));
        return true;
    }

    // ---------------------------------------------------------------------------
    // The tick
    // ---------------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, at the end phase only.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // Read once, so every trip and book in this tick compares against the same tick.
        long now = server.m_129783_().m_46467_();

        // A failing trip is dropped alone; the others go on.
        for (Trip trip : TRIPS.values()) {
            // An exception in one trip's step removes only that trip; books already written are
            // not touched.
            try {
                step(server, trip, now);
            } catch (RuntimeException e) {
                DMZSparking.LOGGER.error(
                        "[AngelWarp] trip of {} failed - called off, nobody moved.", trip.lead, e);
                // Nobody gets a message here; the error log is the only trace.
                TRIPS.remove(trip.lead);
            }
        }
        // Cleared after all trips have been stepped, so damage taken between two ticks is counted
        // in exactly one step.
        HURT.clear();

        // Everyone carrying a travel book is held or set down.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Only players who carry a book are held or landed.
            if (!player.getPersistentData().m_128441_(BOOK)) continue;
            try {
                inWarp(player, now);
            } catch (RuntimeException e) {
                DMZSparking.LOGGER.error(
                        "[AngelWarp] {}'s book could not be read - torn out, he stays where he is.",
                        player.m_36316_().getName(), e);
                // A book that throws while being read is removed, so the error cannot repeat on
                // the next tick.
                player.getPersistentData().m_128473_(BOOK);
            }
        }
        // The Whis figures and the cubes are tidied after the books, so an arrival in this tick
        // can already add to both lists.
        glows(server, now);
        cubesLeave(server, now);
    }

    /**
     * Advances one trip by one tick: checks the lead first, then runs the asking or the departing
     * stage.
     */
    private static void step(MinecraftServer server, Trip trip, long now) {
        // Null when the lead is offline, which calls the trip off below.
        ServerPlayer lead = server.m_6846_().m_11259_(trip.lead);
        // The lead has to stay alive, in the same world and near the ferryman.
        if (lead == null || !lead.m_6084_() || lead.m_9236_().m_46472_() != trip.from
                || lead.m_20182_().m_82554_(trip.centre) > LEAD_REACH) {
            // The message names the lead only when he is still online.
            callOff(server, trip, lead == null ? Component.m_237115_("message.dmzsparking.angel_warp.off_gone")
                    : Component.m_237110_("message.dmzsparking.angel_warp.off_left", lead.m_36316_().getName()));
            return;
        }
        // Read every tick, so a config change affects trips already running.
        int ring = AngelWarpConfig.read(AngelWarpConfig.RING, 5);

        // While asking, members are only checked for staying in the ring; nobody is moved.
        if (trip.stage == Stage.ASKING) {
            // Whoever leaves the ring while asked stays behind.
            for (Map.Entry<UUID, Boolean> e : trip.asked.entrySet()) {
                ServerPlayer member = server.m_6846_().m_11259_(e.getKey());
                // Members who already said no are left alone, so the lead hears about each of them
                // at most once.
                if (Boolean.FALSE.equals(e.getValue())) continue;
                // An offline member counts as having left the ring.
                if (member == null || member.m_9236_().m_46472_() != trip.from
                        || member.m_20182_().m_82554_(trip.centre) > ring) {
                    // Changing an entry's value is not a structural change, so the loop over
                    // entries goes on unharmed.
                    e.setValue(false);
                    tellLead(server, trip, Component.m_237110_("message.dmzsparking.angel_warp.stays_left_ring",
                            member == null ? Component.m_237115_("message.dmzsparking.angel_warp.one_asked")
                                    : Component.m_237113_(member.m_36316_().getName())));
                }
            }
            // Time is up or everyone has answered: unanswered ones stay.
            if (now >= trip.askUntil || !trip.asked.containsValue(null)) {
                // Turns every pending null into false, so after this each asked member is either
                // coming or staying.
                trip.asked.replaceAll((who, yes) -> Boolean.TRUE.equals(yes));
                // Depart switches the stage, so the departing checks start on the next tick.
                depart(server, trip, now);
            }
            return;
        }

        // Departing: whoever drops out stays behind; if the lead drops out, the trip is off.
        int departTicks = AngelWarpConfig.read(AngelWarpConfig.DEPART_TICKS, 30);
        // Ticks since depart was called; when this reaches the departure length, close runs.
        long f = now - trip.departAt;
        // The lead was checked to be in the starting world, so his level serves as that world for
        // the comparisons below.
        ServerLevel level = lead.m_284548_();

        // going builds a fresh list, so marking members as staying inside the loop does not change
        // what is being iterated.
        for (UUID who : trip.going()) {
            ServerPlayer p = server.m_6846_().m_11259_(who);
            // The lead may stand up to 8 blocks from the centre; the others get the ring plus one,
            // which is 6 with the default ring of 5.
            double reach = who.equals(trip.lead) ? LEAD_REACH
                    : ring + 1.0;
            // A traveller stays in when he is online, in this level, alive, and dropsOut says no
            // given his distance and whether he was hurt.
            if (p != null && p.m_9236_() == level && p.m_6084_()
                    && !AngelWarpRules.dropsOut(p.m_20182_().m_82554_(trip.centre), reach, HURT.contains(who)))
                continue;
            // The trip cannot go on without the lead, so it is called off for everyone.
            if (who.equals(trip.lead)) {
                callOff(server, trip, Component.m_237110_("message.dmzsparking.angel_warp.off_stepped_out",
                        lead.m_36316_().getName()));
                return;
            }
            // A dropped member stays in asked as false, so going leaves him out and close writes
            // him no book.
            trip.asked.put(who, false);
            if (p != null) p.m_5661_(Component.m_237115_("message.dmzsparking.angel_warp.you_stepped_out_of_the_light")
                    .m_130940_(ChatFormatting.GRAY), true);
        }

        // Departure length defaults to 30 ticks here.
        if (f >= departTicks) close(server, trip, lead, now);
    }

    // ---------------------------------------------------------------------------
    // Depart: the group gathers round the ferryman
    // ---------------------------------------------------------------------------

    private static void depart(MinecraftServer server, Trip trip, long now) {
        // The stage changes first, so answers arriving after this are rejected.
        trip.stage = Stage.DEPARTING;
        // Removes the windows of the lead and every asked member, including those who said no.
        closeWindows(server, trip);
        trip.departAt = now;

        // Missing level: the stage and timer are set but nobody is moved, and no effects play.
        ServerLevel level = server.m_129880_(trip.from);
        if (level == null) return;
        // The staff sound marks the start of the departure.
        sound(level, trip.centre, AngelWarpConfig.STAFF_SOUND, "dragonminez:staff_slam", 1.0F);

        // With Whis, the travellers take their places round him, starting from the lead's side.
        List<UUID> going = trip.going();
        // Null lead leaves side at 0.
        ServerPlayer lead = server.m_6846_().m_11259_(trip.lead);
        // Angle in radians from the centre to the lead in the x-z plane; a lead standing due east
        // (+x) gives 0.
        double side = lead == null ? 0
                : Math.atan2(lead.m_20189_() - trip.centre.f_82481_, lead.m_20185_() - trip.centre.f_82479_);
        // Offline travellers are skipped, but their index i still counts, so the slots of the
        // others do not shift.
        for (int i = 0; i < going.size(); i++) {
            ServerPlayer p = server.m_6846_().m_11259_(going.get(i));
            if (p == null) continue;
            // Only a Whis trip moves travellers into slots round him; with another ferryman they
            // stay where they are.
            if (trip.whis)
                holdOn(level, p, trip.centre, AngelWarpRules.holdSlot(i, side));
            p.m_5661_(Component.m_237115_(trip.whis
                    ? "message.dmzsparking.angel_warp.hold_on"
                    : "message.dmzsparking.angel_warp.stay_inside").m_130940_(ChatFormatting.AQUA), true);
        }

        // The tap effect is sized from the departure length, read with a default of 12.
        AngelWarpFx.show(level, trip.centre, AngelWarpFx.TAP, lead == null ? 0.0F : lead.m_146908_(),
                AngelWarpConfig.read(AngelWarpConfig.DEPART_TICKS, 12),
                trip.whis ? trip.ferrymanId : -1, ids(server, going));

        // Champa's Cube is set round the group.
        if (trip.cube) {
            // One-element array that ensure fills with whether the ship was newly made.
            boolean[] made = new boolean[1];
            // The ship is looked up or created under the lead's holder key, so close and arrive
            // find the same cube.
            SceneryShip vehicle = SceneryShip.ensure(level, cubeHolder(trip.lead),
                    CUBE_LOOK, trip.centre, lead == null ? 0.0F : lead.m_146908_(), made);
            // Kept alive for 1200 ticks (60 s) from now, long enough to cover the departure.
            if (vehicle != null) vehicle.keep(now + 1200L);
            DMZSparking.LOGGER.info(
                    "[AngelWarp] Champa's Cube round {}'s group at {}: {}.", trip.lead,
                    BlockPos.m_274446_(trip.centre).m_123344_(),
                    vehicle == null ? "its place is not loaded - the group travels without it" : "set");
        }
    }

    /** Holder key of the lead's cube. */
    private static String cubeHolder(UUID lead) {
        // The lead's UUID plus a fixed suffix, so each lead owns at most one cube key.
        return lead + ":angelwarp.cube";
    }

    /** Free blocks straight above a spot, counted up to 35. */
    private static int freeAbove(ServerLevel level, Vec3 at) {
        // Counts upward from the block above the spot until a block with a non-empty collision
        // shape is found; if that block is 4 above, the result is 3.
        BlockPos base = BlockPos.m_274446_(at);
        for (int dy = 1; dy <= CUBE_RISE_MAX + 5; dy++)
            if (!level.m_8055_(base.m_6630_(dy)).m_60812_(level, base.m_6630_(dy)).m_83281_())
                return dy - 1;
        // No solid block within 35 blocks returns 35, the upper limit.
        return (int) CUBE_RISE_MAX + 5;
    }

    /** Puts a traveller at his slot round Whis, facing him; if the slot is blocked he stays where he is. */
    private static void holdOn(ServerLevel level, ServerPlayer p, Vec3 whis, double[] slot) {
        // The slot keeps Whis's height; only x and z are shifted.
        Vec3 to = new Vec3(whis.f_82479_ + slot[0], whis.f_82480_, whis.f_82481_ + slot[1]);
        // Tests for collisions with the player's hitbox moved by the same offset as the player; a
        // blocked slot leaves him where he stands.
        if (!level.m_45756_(p, p.m_20191_().m_82383_(to.m_82546_(p.m_20182_())))) {
            DMZSparking.LOGGER.info("[AngelWarp] {}'s place at Whis ({}) is blocked - he travels from where he stands.",
                    p.m_36316_().getName(), BlockPos.m_274446_(to).m_123344_());
            return;
        }
        // A yaw that faces back toward Whis; a slot of (0, 1), south of him, gives atan2(0, -1) =
        // 180°, which faces north.
        float yaw = (float) Math.toDegrees(Math.atan2(slot[0], -slot[1]));
        // Teleports through the player's connection, so the client takes both the new position and
        // the facing.
        p.f_8906_.m_9774_(to.f_82479_, to.f_82480_, to.f_82481_, yaw, 0.0F);
        // Sets the body and head yaw too, so the player does not turn back to his old facing.
        p.m_5618_(yaw);
        p.m_5616_(yaw);
    }

    /** Entity ids of the online players among the given ones. */
    private static List<Integer> ids(MinecraftServer server, List<UUID> who) {
        // Offline players are left out, so the list may be shorter than the input.
        List<Integer> out = new ArrayList<>();
        for (UUID u : who) {
            ServerPlayer p = server.m_6846_().m_11259_(u);
            if (p != null) out.add(p.m_19879_());
        }
        return out;
    }

    // ---------------------------------------------------------------------------
    // Close: the shield closes, the books are written
    // ---------------------------------------------------------------------------

    private static void close(MinecraftServer server, Trip trip, ServerPlayer lead, long now) {
        // Removed first, so the travellers are no longer seen as asked, only as book carriers.
        TRIPS.remove(trip.lead);

        // The shield lasts 56 ticks by default; end is the absolute tick at which each book lands.
        int warpTicks = AngelWarpConfig.read(AngelWarpConfig.WARP_TICKS, 56);
        long end = now + warpTicks;

        List<UUID> going = trip.going();
        List<Integer> shown = new ArrayList<>();
        List<CompoundTag> books = new ArrayList<>();
        // Holds the smallest free height above any cube traveller; it starts at MAX_VALUE so the
        // first one sets it.
        int free = Integer.MAX_VALUE;
        for (int i = 0; i < going.size(); i++) {
            ServerPlayer p = server.m_6846_().m_11259_(going.get(i));
            // Offline travellers get no book, but i still advances past them.
            if (p == null) continue;

            // Index 0 is the lead, who gets the exact landing spot.
            BlockPos spot = trip.landing.at();
            // Each other traveller gets his own slot round the spot, turned by the lead's yaw.
            if (i > 0) {
                // Everyone but the lead lands at his own slot beside the landing spot.
                double[] d = AngelWarpRules.slotInWorld(i, lead.m_146908_());
                // The offset is added to the block's centre (+0.5) before rounding back to a
                // block.
                BlockPos wanted = BlockPos.m_274561_(spot.m_123341_() + 0.5 + d[0], spot.m_123342_(),
                        spot.m_123343_() + 0.5 + d[1]);
                // Searches within KEPT_REACH (4) blocks for safe ground in the destination level
                // as it is now.
                EarthLanding.Spot safe = EarthLanding.nearestNow(trip.landing.level(), p, wanted, KEPT_REACH, false);
                DMZSparking.LOGGER.info("[AngelWarp] place {} for {} -> {} | {}",
                        i, p.m_36316_().getName(), safe.at() == null ? "NONE" : "POINT", safe.line());
                if (safe.at() == null) {
                    p.m_5661_(Component.m_237115_("message.dmzsparking.angel_warp.no_safe_ground_for_you_beside")
                            .m_130940_(ChatFormatting.RED), true);
                    // A traveller without safe ground gets no book and simply stays behind.
                    continue;
                }
                spot = BlockPos.m_274446_(safe.at());
            }

            CompoundTag book = new CompoundTag();
            book.m_128359_(TO, trip.landing.level().m_46472_().m_135782_().toString());
            book.m_128405_(X, spot.m_123341_());
            book.m_128405_(Y, spot.m_123342_());
            book.m_128405_(Z, spot.m_123343_());
            book.m_128356_(END, end);
            book.m_128359_(SAY, trip.landing.message());
            // The player's exact position now, where inWarp holds him until the end tick.
            book.m_128347_(HOLD_X, p.m_20185_());
            book.m_128347_(HOLD_Y, p.m_20186_());
            book.m_128347_(HOLD_Z, p.m_20189_());
            book.m_128359_(HOLD_IN, p.m_9236_().m_46472_().m_135782_().toString());
            // Only the lead of a Whis trip is marked, so the Whis figure and the landing cube
            // appear once per group.
            book.m_128379_(WHIS, i == 0 && trip.whis);
            book.m_128350_(HEADING, lead.m_146908_());
            // Books are collected only for a cube trip, so the rise can be added to them once it
            // is known.
            if (trip.cube) {
                books.add(book);
                // Free room is measured above each traveller's own position.
                free = Math.min(free, freeAbove(lead.m_284548_(), p.m_20182_()));
            }

            p.getPersistentData().m_128365_(BOOK, book);
            shown.add(p.m_19879_());
        }

        // The cube rises as far as the room above the group allows; the books carry the rise.
        if (trip.cube) {
            // The centre's room counts as well; cubeRise turns the smallest free height into the
            // actual rise.
            double rise = AngelWarpRules.cubeRise(
                    Math.min(free, freeAbove(lead.m_284548_(), trip.centre)));
            // Returns the ship depart made, or makes one; the made flag is not needed here.
            SceneryShip vehicle = SceneryShip.ensure(lead.m_284548_(), cubeHolder(trip.lead),
                    CUBE_LOOK, trip.centre, lead.m_146908_(), new boolean[1]);
            if (vehicle != null) {
                // The cube moves from the centre straight up by rise over the whole shield time.
                vehicle.path(trip.centre, trip.centre.m_82520_(0, rise, 0), now, warpTicks, 1, 0.0);
                // Kept alive two ticks past the end, so it is still there when the travellers
                // land.
                vehicle.keep(end + 2);
                // Written only when the vehicle exists, so without it inWarp holds the travellers
                // at their original height.
                for (CompoundTag book : books) {
                    book.m_128347_(CUBE_RISE, rise);
                    book.m_128356_(CUBE_FROM, now);
                }
            }
            DMZSparking.LOGGER.info(
                    "[AngelWarp] Champa's Cube rises {} blocks with {} traveller(s) (free above {}, at most {}).",
                    rise, books.size(), free, CUBE_RISE_MAX);
        }

        // The rise sound and effect play at the centre even when every traveller was skipped.
        sound(lead.m_284548_(), trip.centre, AngelWarpConfig.RISE_SOUND, "minecraft:block.beacon.activate", 1.6F);
        // The rise effect is drawn on the travellers who got a book, plus Whis on a Whis trip.
        AngelWarpFx.show(lead.m_284548_(), trip.centre, AngelWarpFx.RISE, lead.m_146908_(), warpTicks,
                trip.whis ? trip.ferrymanId : -1, shown);

        DMZSparking.LOGGER.info(
                "[AngelWarp] shield closed round {} traveller(s) of {} for {}, ends at {}.",
                shown.size(), lead.m_36316_().getName(), trip.target, end);
    }

    // ---------------------------------------------------------------------------
    // The ride: holding the body
    // ---------------------------------------------------------------------------

    private static void inWarp(ServerPlayer player, long now) {
        // Called only when the book exists.
        CompoundTag book = player.getPersistentData().m_128469_(BOOK);

        // Any missing field removes the book, so the player stays put and is never left half-held.
        if (!AngelWarpRules.bookComplete(
                book.m_128441_(TO), book.m_128441_(X), book.m_128441_(Y), book.m_128441_(Z),
                book.m_128441_(END), book.m_128441_(HOLD_X), book.m_128441_(HOLD_Y),
                book.m_128441_(HOLD_Z), book.m_128441_(HOLD_IN))) {
            DMZSparking.LOGGER.warn(
                    "[AngelWarp] {}'s book misses a field ({}) - broken, torn out; he stays where he is.",
                    player.m_36316_().getName(), book);
            player.getPersistentData().m_128473_(BOOK);
            return;
        }

        // A player in another world than the one stored in HOLD_IN loses his book and is not
        // landed.
        if (!player.m_9236_().m_46472_().m_135782_().toString().equals(book.m_128461_(HOLD_IN))) {
            player.getPersistentData().m_128473_(BOOK);
            DMZSparking.LOGGER.info(
                    "[AngelWarp] {} is no longer where the warp began - the trip ends there.",
                    player.m_36316_().getName());
            return;
        }

        // Uses >=, so a book whose end has already passed lands on the next tick.
        if (now >= book.m_128454_(END)) {
            // Wait until the player's stored data is loaded.
            if (StorageManager.isLoadPending(player))
                return;
            // Arrive removes the book first, so this branch runs once per book.
            arrive(player, book);
            return;
        }

        // Held in place; with the cube, the hold rises along with it.
        Vec3 hold = new Vec3(book.m_128459_(HOLD_X), book.m_128459_(HOLD_Y), book.m_128459_(HOLD_Z));
        // The hold is raised by CUBE_RISE times the share of the path covered, taken over the span
        // from CUBE_FROM to END.
        if (book.m_128441_(CUBE_RISE) && book.m_128441_(CUBE_FROM)) {
            long from = book.m_128454_(CUBE_FROM);
            hold = hold.m_82520_(0, book.m_128459_(CUBE_RISE)
                    * SceneryPath.share(from, book.m_128454_(END) - from, 1, now), 0);
        }
        // Teleports only when the squared distance exceeds 0.5 (about 0.71 blocks), so small drift
        // is allowed without resending the position every tick.
        if (player.m_20182_().m_82557_(hold) > 0.5)
            player.f_8906_.m_9774_(hold.f_82479_, hold.f_82480_, hold.f_82481_,
                    player.m_146908_(), player.m_146909_());
        // Clearing the velocity each tick stops falls and knockback from building up while the
        // player is held.
        player.m_20256_(Vec3.f_82478_);

        // Shortly before the end, the beam is shown at the destination.
        if (now == book.m_128454_(END) - BEAM_TICKS) {
            // Uses ==, so the beam is started only on the tick that is exactly BEAM_TICKS (6)
            // before the end.
            ServerLevel there = player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                    new ResourceLocation(book.m_128461_(TO))));
            // Block centre at the stored landing height.
            Vec3 spot = new Vec3(book.m_128451_(X) + 0.5, book.m_128451_(Y), book.m_128451_(Z) + 0.5);
            AngelWarpFx.show(there, spot, AngelWarpFx.BEAM, book.m_128457_(HEADING), BEAM_TICKS, -1, List.of());
        }
    }

    // ---------------------------------------------------------------------------
    // Arrive: the group is set down
    // ---------------------------------------------------------------------------

    private static void arrive(ServerPlayer player, CompoundTag book) {
        // Removed before any check, so a failed landing does not retry and the player stays where
        // he is.
        player.getPersistentData().m_128473_(BOOK);

        // The world is looked up by the id string stored in TO.
        ServerLevel level = player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                new ResourceLocation(book.m_128461_(TO))));
        if (level == null) {
            player.m_5661_(Component.m_237115_("message.dmzsparking.angel_warp.that_world_is_not_there_any")
                    .m_130940_(ChatFormatting.RED), true);
            DMZSparking.LOGGER.warn("[AngelWarp] {}: world {} is gone - not moved.",
                    player.m_36316_().getName(), book.m_128461_(TO));
            return;
        }

        // The destination is checked again for safe ground.
        BlockPos wanted = new BlockPos(book.m_128451_(X), book.m_128451_(Y), book.m_128451_(Z));
        // The destination is checked again, since the ground may have changed during the shield
        // time.
        EarthLanding.Spot safe = EarthLanding.nearestNow(level, player, wanted, KEPT_REACH, false);
        DMZSparking.LOGGER.info("[AngelWarp] arrival of {} -> {} | {}",
                player.m_36316_().getName(), safe.at() == null ? "NONE" : "POINT", safe.line());
        // With no safe ground the player is told and stays where he was held.
        if (safe.at() == null) {
            player.m_5661_(Component.m_237115_("message.dmzsparking.angel_warp.no_safe_ground_there_any_more")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }
        // The landing block is rounded from the safe position that was found.
        BlockPos at = BlockPos.m_274446_(safe.at());

        // When setDown fails, nothing else happens: no sound, no effect, no cube, no Whis.
        if (!TimeMachine.setDown(player, new TimeMachine.Landing(level, at,
                book.m_128461_(SAY)), at, false))
            return;

        // Read after setDown, so the effects play at the arrival point.
        Vec3 feet = player.m_20182_();
        long now = player.f_8924_.m_129783_().m_46467_();
        // Same fall sound and particles as whisLands.
        sound(level, feet, AngelWarpConfig.FALL_SOUND, "minecraft:block.beacon.deactivate", 1.4F);
        level.m_8767_(ParticleTypes.f_175830_, feet.f_82479_, feet.f_82480_ + 1.0, feet.f_82481_,
                12, 0.6, 0.8, 0.6, 0.2);

        // The landing effect is drawn on this player only, turned by the stored heading.
        AngelWarpFx.show(level, feet, AngelWarpFx.LAND, book.m_128457_(HEADING),
                20, -1, List.of(player.m_19879_()));

        // With the cube, the lead's cube comes down beside him and flies off again later.
        if (book.m_128471_(WHIS) && book.m_128441_(CUBE_RISE)) {
            // Only the Whis-marked lead whose book carries a cube rise gets a landing cube.
            boolean[] made = new boolean[1];
            SceneryShip vehicle = SceneryShip.ensure(level, cubeHolder(player.m_20148_()),
                    CUBE_LOOK, feet.m_82520_(0, CUBE_LAND_FROM, 0),
                    book.m_128457_(HEADING), made);
            if (vehicle != null) {
                // The cube stays 20 ticks per Whis second, but at least 3 seconds; the default of
                // 5 gives 100 ticks.
                long stay = 20L * Math.max(3, AngelWarpConfig.read(AngelWarpConfig.WHIS_SECONDS, 5));
                // The cube comes down from 12 blocks above the feet to the feet in 20 ticks.
                vehicle.path(feet.m_82520_(0, CUBE_LAND_FROM, 0), feet, now, CUBE_LAND_TICKS, 0, 0.0);
                // Kept 60 ticks past its departure, leaving time for the leave flight.
                vehicle.keep(now + CUBE_LAND_TICKS + stay + 60);
                // The leave is queued at now + 20 + stay; with the defaults that is now + 120.
                CUBES.add(new CubeLeave(level.m_46472_(), cubeHolder(player.m_20148_()), now + CUBE_LAND_TICKS + stay));
            }
        }

        // Other travellers have WHIS false, so only the lead can bring Whis.
        if (book.m_128471_(WHIS)) whisBeside(level, player, now);
    }

    /** Sets a Whis in front of the arrived lead for a few seconds, unless a Whis is already in sight. */
    private static void whisBeside(ServerLevel level, ServerPlayer lead, long now) {
        // A setting of zero or less turns the figure off.
        int seconds = AngelWarpConfig.read(AngelWarpConfig.WHIS_SECONDS, 5);
        if (seconds <= 0) return;
        // An existing Whis in sight of the lead means no figure is added.
        Entity seen = WhisLift.worldsWhis(level, lead.m_20182_());
        if (seen != null) {
            DMZSparking.LOGGER.info("[AngelWarp] Whis stands in sight at {} for {} - nobody is set beside the group.",
                    seen.m_20183_().m_123344_(), lead.m_36316_().getName());
            return;
        }
        // Key tied to the lead, used later to find and remove the figure.
        String key = lead.m_20148_() + ":angelwarp.whis";
        double rad = Math.toRadians(lead.m_146908_());
        // Three blocks ahead along the lead's look direction, from -sin(yaw) for x and cos(yaw)
        // for z; a yaw of 0 puts the point 3 blocks toward +z.
        Vec3 front = lead.m_20182_().m_82520_(-Math.sin(rad) * 3.0, 0.0, Math.cos(rad) * 3.0);
        // The figure is placed at front and given the lead's position as its second argument.
        Entity whis = ClassicScenes.spawnFigure(level, WHIS_TYPE, front, lead.m_20182_(), -1, key, false);
        if (whis == null) {
            DMZSparking.LOGGER.info("[AngelWarp] Whis could not be set beside {} at {} - the group arrives without him.",
                    lead.m_36316_().getName(), BlockPos.m_274446_(front).m_123344_());
            return;
        }
        // Named the same way as a Whis landing through whisLands.
        whis.m_6593_(Component.m_237115_(WHIS_NAME));
        // Removed by glows after the set seconds; the default of 5 gives 100 ticks.
        GLOWS.add(new Glow(level.m_46472_(), whis.m_20182_(), now + 20L * seconds, key));
    }

    // ---------------------------------------------------------------------------
    // Leaving: cubes fly off, Whis vanishes
    // ---------------------------------------------------------------------------

    private static void cubesLeave(MinecraftServer server, long now) {
        // Entries in an unloaded level are dropped, but only once their time has passed.
        for (CubeLeave c : CUBES) {
            ServerLevel level = server.m_129880_(c.world());
            if (level != null && now < c.at()) continue;
            // Removed before leave is called, so each cube leaves once.
            CUBES.remove(c);
            // The cube flies 40 blocks up over 50 ticks, handled by SceneryShip.
            if (level != null) SceneryShip.leave(level, c.holder(),
                    new Vec3(0, 40, 0), 50L);
        }
    }

    /**
     * Removes each figure once its time is up, or earlier when worldsWhis finds no Whis at its
     * stored spot.
     */
    private static void glows(MinecraftServer server, long now) {
        for (Glow g : GLOWS) {
            ServerLevel level = server.m_129880_(g.world());
            // Entries for a missing level are dropped without any effect.
            if (level == null) {
                GLOWS.remove(g);
                continue;
            }
            // Kept while time remains and a Whis is still found at the stored spot.
            if (now < g.until() && WhisLift.worldsWhis(level, g.at()) == null) continue;
            GLOWS.remove(g);
            Entity whis = ClassicScenes.figure(level, g.figure());
            // Without the figure, the effect falls back to the position stored at spawn.
            Vec3 at = whis == null ? g.at() : whis.m_20182_();
            AngelWarpFx.show(level, at, AngelWarpFx.GO,
                    whis == null ? 0.0F : whis.m_146908_(),
                    14, -1, List.of());
            // Same leaving sound and effect as whisGoes, then the figure is removed by its key.
            sound(level, at, AngelWarpConfig.RISE_SOUND, "minecraft:block.beacon.activate", 1.6F);
            ClassicScenes.removeFigure(level, g.figure(), false);
        }
    }

    // ---------------------------------------------------------------------------
    // Events
    // ---------------------------------------------------------------------------

    /** Marks hurt players who take part in a trip. */
    @SubscribeEvent
    public static void onHurt(LivingDamageEvent event) {
        // Only players in a trip are recorded, so step can drop them while departing.
        if (event.getEntity() instanceof ServerPlayer p && involved(p.m_20148_()))
            HURT.add(p.m_20148_());
    }

    /** A dead player loses his travel book and drops out. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // A canceled death keeps the book.
        if (event.getEntity() instanceof ServerPlayer p && !event.isCanceled()) {
            // Losing the book stops the hold, and the HURT mark lets step drop a departing
            // traveller.
            p.getPersistentData().m_128473_(BOOK);
            HURT.add(p.m_20148_());
        }
    }

    /**
     * Handles a leaving lead first, then a leaving traveller who carries a book.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // A lead who logs out either sends the group off at once or calls the trip off.
        Trip own = TRIPS.get(player.m_20148_());
        // When travelsOnLogout allows it and the lead is alive and in the starting world, his trip
        // closes at once instead of being called off.
        if (own != null && AngelWarpRules.travelsOnLogout(true, false)
                && player.m_6084_() && player.m_9236_().m_46472_() == own.from) {
            // Closing the windows and turning pending answers into no mirrors the normal end of
            // asking.
            closeWindows(player.f_8924_, own);
            own.asked.replaceAll((who, yes) -> Boolean.TRUE.equals(yes));
            // close needs the lead's player object, which is still valid during the logout event.
            close(player.f_8924_, own, player, player.f_8924_.m_129783_().m_46467_());
        } else if (own != null) {
            // Any other leaving lead ends his trip for everyone.
            callOff(player.f_8924_, own, Component.m_237115_("message.dmzsparking.angel_warp.off_gone"));
        }

        // A traveller inside the shield lands as soon as he is back.
        CompoundTag book = player.getPersistentData().m_128469_(BOOK);
        // The book is changed only if it exists and the rule allows travelling on logout.
        if (player.getPersistentData().m_128441_(BOOK)
                && AngelWarpRules.travelsOnLogout(false, true)) {
            // An end of 0 is already past, so the first tick after login lands him once his stored
            // data has loaded.
            book.m_128356_(END, 0L);
            DMZSparking.LOGGER.info(
                    "[AngelWarp] {} left inside the shield - he lands at {} when he is back.",
                    player.m_36316_().getName(), book.m_128461_(TO));
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Trips and queued effects only live in memory; the books stay in persistent data.
        TRIPS.clear();
        HURT.clear();
        GLOWS.clear();
        CUBES.clear();
    }

    // ---------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------

    private static void callOff(MinecraftServer server, Trip trip, Component why) {
        // Removed first, so the trip is gone even when server is null.
        TRIPS.remove(trip.lead);
        // Without a server there is nobody to tell and no window to close.
        if (server == null) return;
        closeWindows(server, trip);

        // Everyone asked is told, including those who said no, and the lead is added.
        List<UUID> told = new ArrayList<>(trip.asked.keySet());
        told.add(trip.lead);
        for (UUID who : told) {
            ServerPlayer p = server.m_6846_().m_11259_(who);
            // Each player gets a copy, which is then coloured grey.
            if (p != null) p.m_5661_(why.m_6881_().m_130940_(ChatFormatting.GRAY), true);
        }
        DMZSparking.LOGGER.info("[AngelWarp] trip of {} to {} called off: {}",
                trip.lead, trip.target, why.getString());
    }

    /**
     * True for a lead, or for an asked member whose answer is pending or yes.
     */
    static boolean involved(UUID who) {
        return TRIPS.containsKey(who) || askedBy(who) != null;
    }

    /**
     * Returns the first trip in which this player is asked and has not said no.
     */
    private static Trip askedBy(UUID who) {
        for (Trip t : TRIPS.values())
            if (t.asked.containsKey(who) && !Boolean.FALSE.equals(t.asked.get(who))) return t;
        return null;
    }

    /**
     * Busy covers being in a trip, carrying a book, being dead, spectating, riding, or sparring.
     */
    private static boolean busy(ServerPlayer p) {
        return involved(p.m_20148_()) || p.getPersistentData().m_128441_(BOOK)
                || !p.m_6084_() || p.m_5833_() || p.m_20159_()
                || SparringService.isSparring(p.m_20148_());
    }

    /** The nearest ferryman who offers the target. */
    private static Entity ferryman(ServerPlayer player, String target) {
        // Looks in the player's hitbox grown by 8 blocks on every side.
        AABB around = player.m_20191_().m_82400_(8.0);
        Entity best = null;
        for (Entity who : player.m_9236_().m_6249_(null, around, TravelDestinations::isFerryman)) {
            boolean offers = TravelDestinations.targetsFor(who, player).stream()
                    .anyMatch(t -> t.key().equals(target));
            // Among ferrymen offering the target, the one with the smallest squared distance wins;
            // ties keep the first one found.
            if (offers && (best == null || who.m_20280_(player) < best.m_20280_(player))) best = who;
        }
        return best;
    }

    /**
     * Falls back to the raw target key when the ferryman has no label for it.
     */
    private static String placeName(Entity ferryman, ServerPlayer player, String target) {
        return TravelDestinations.targetsFor(ferryman, player).stream()
                .filter(t -> t.key().equals(target))
                .map(TravelDestinations.Target::label).findFirst().orElse(target);
    }

    /**
     * Nothing is sent when the lead is offline.
     */
    private static void tellLead(MinecraftServer server, Trip trip, Component line) {
        ServerPlayer lead = server.m_6846_().m_11259_(trip.lead);
        if (lead != null)
            lead.m_5661_(line.m_6881_().m_130940_(ChatFormatting.GRAY), true);
    }

    /**
     * Offline players appear as "?", so the list keeps one entry per asked member.
     */
    private static String names(MinecraftServer server, Collection<UUID> who) {
        List<String> out = new ArrayList<>();
        for (UUID u : who) {
            ServerPlayer p = server.m_6846_().m_11259_(u);
            out.add(p == null ? "?" : p.m_36316_().getName());
        }
        return String.join(", ", out);
    }

    /** Closes the choice windows of the lead and of everyone asked. */
    private static void closeWindows(MinecraftServer server, Trip trip) {
        // Called with a null player when someone is offline; Choices.drop gets that null as it is.
        Choices.drop(server.m_6846_().m_11259_(trip.lead), WINDOW);
        for (UUID who : trip.asked.keySet())
            Choices.drop(server.m_6846_().m_11259_(who), WINDOW);
    }

    /**
     * Builds "[label]" in the given colour; clicking it runs the command as the clicking player.
     */
    private static MutableComponent button(String key, ChatFormatting colour, String command) {
        return Component.m_237113_("[").m_7220_(Component.m_237115_(key)).m_130946_("]")
                .m_130948_(Style.f_131099_.m_131140_(colour)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command)));
    }

    /**
     * Plays the sound set in the config, else the fallback, else nothing.
     */
    private static void sound(ServerLevel level, Vec3 at, ForgeConfigSpec.ConfigValue<String> which,
                              String fallback, float pitch) {
        String id = AngelWarpConfig.read(which, fallback);
        // An id that cannot be parsed gives null here and goes to the fallback.
        ResourceLocation key = ResourceLocation.m_135820_(id);
        SoundEvent sound = key == null ? null : ForgeRegistries.SOUND_EVENTS.getValue(key);
        // The fallback is also used when the parsed id is not a registered sound.
        if (sound == null) sound = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation(fallback));
        if (sound != null)
            level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                    sound, SoundSource.PLAYERS, 0.9F, pitch);
    }
}
