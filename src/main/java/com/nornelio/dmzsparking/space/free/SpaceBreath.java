package com.nornelio.dmzsparking.space.free;

import com.dragonminez.common.spacepod.SpacePodDestinationDefinition;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.ITTeleportHelper;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.divine.LandingRule;
import com.nornelio.dmzsparking.space.ShipVoyage;
import com.nornelio.dmzsparking.space.SpaceLayout;
import com.nornelio.dmzsparking.space.StarSystem;
import com.nornelio.dmzsparking.travel.Journeys;
import com.nornelio.dmzsparking.travel.PodTakeover;
import com.nornelio.dmzsparking.vegeta.VegetaArrival;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Free flight in space: who may float there, the rise out of a world's sky into
 * space, and the way back into a world by flying into its shell.
 *
 * <p>Who may float is decided by switches ({@link SpaceFreeConfig}): the space
 * helmet and suit worn together, the breath wish ({@code dmzsparking.spaceBreath}),
 * the configured races, and creative or spectator mode.</p>
 *
 * <p>A body climbing at or above its world's build top plus
 * {@link SpaceFreeConfig#RISE_ABOVE} blocks, and at least at
 * {@link SpaceFreeConfig#RISE_AT_LEAST}, rises into space just outside its
 * planet's shell. In space it is held weightless; flying into the shell of a
 * landable body sets it down at safe ground in that body's world.</p>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SpaceBreath {
    private SpaceBreath() {}

    /** The switches deciding who may float in space. */
    public record Switches(boolean suit, boolean wish, boolean race, boolean creative) {}

    /** A rule deciding who may float: switches, suit, wish, race and creative. */
    @FunctionalInterface
    interface Rule {
        /**
         * The shape shared by allowed and its broken copies in the self test.
         */
        boolean allows(Switches switches, boolean suit, boolean wish, String race, List<String> raceList, boolean creative);
    }

    /** A rule on the suit: helmet and suit worn. */
    @FunctionalInterface
    interface Suited {
        /**
         * The shape shared by suited and its broken copies in the self test.
         */
        boolean on(boolean helmet, boolean suit);
    }

    /** A rule on the rise: when does a body rise out of the sky. */
    @FunctionalInterface
    interface Rise {
        /**
         * The shape shared by risesAt and the height rules tried against it.
         */
        boolean at(double y, int buildTop, int above, int atLeast);
    }

    /** A rule on the entry: which body does a body find flying into this point. */
    @FunctionalInterface
    interface Entry {
        /**
         * The shape shared by entered and the slack shell tried against it.
         */
        StarSystem.Body of(Vec3 pos, double day);
    }

    /** The rule, isolated from config. */
    static boolean allowed(Switches switches, boolean suit, boolean wish,
                           String race, List<String> raceList, boolean creative) {
        // Each grant needs its own switch. An empty race, meaning no stats or no character, never
        // floats even if the list holds an empty entry.
        return (switches.suit() && suit) || (switches.wish() && wish)
                || (switches.race() && race != null && !race.isEmpty() && raceList.contains(race))
                || (switches.creative() && creative);
    }

    /**
     * Read afresh on every call, so a config change takes effect on the next check.
     */
    static Switches switches() {
        return new Switches(
                SpaceFreeConfig.read(SpaceFreeConfig.SUIT),
                SpaceFreeConfig.read(SpaceFreeConfig.WISH),
                SpaceFreeConfig.read(SpaceFreeConfig.RACE),
                SpaceFreeConfig.read(SpaceFreeConfig.CREATIVE));
    }

    /** Whether this body may float in space, by the switches in effect. */
    public static boolean mayFloat(ServerPlayer player) {
        // A copy of the configured race list.
        List<String> raceList = new ArrayList<>(SpaceFreeConfig.read(SpaceFreeConfig.RACES));
        return allowed(switches(), wearsSuit(player), wished(player),
                race(player), raceList, player.m_7500_() || player.m_5833_());
    }

    /** The space suit and the space helmet on them: the full set, nothing less counts. */
    static boolean wearsSuit(ServerPlayer player) {
        return suited(player.m_6844_(EquipmentSlot.HEAD).m_150930_(SpaceFreeRegistration.SPACE_HELMET.get()),
                player.m_6844_(EquipmentSlot.CHEST).m_150930_(SpaceFreeRegistration.SPACE_SUIT.get()));
    }

    static boolean suited(boolean helmet, boolean suit) {
        return helmet && suit;
    }

    /** Whether the breath wish is in effect. */
    public static boolean wished(ServerPlayer player) {
        // A player who never set the wish reads false.
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128471_(WISH);
    }

    /** Sets or removes the breath wish. */
    public static void wish(ServerPlayer player, boolean wished) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        if (wished) {
            persisted.m_128379_(WISH, true);
        } else {
            persisted.m_128473_(WISH);
        }
        // The compound is written back so that a wish set on a player who had no "PlayerPersisted"
        // tag yet is kept under the root.
        root.m_128365_("PlayerPersisted", persisted);
    }

    private static String race(ServerPlayer player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Missing stats data or a missing character give "", which allowed() never grants.
        return data != null && data.getCharacter() != null ? data.getCharacter().getRaceName() : "";
    }

    /** Whether this body floats weightless in space by our hand, not riding anything. */
    static boolean floating(ServerPlayer player) {
        // The tag alone is not enough. The body must also be in space and not riding.
        return player.getPersistentData().m_128471_("dmzsparking.spaceFloat")
                && player.m_9236_().m_46472_().equals(ShipVoyage.SPACE) && !player.m_20159_();
    }

    /**
     * Holds a body weightless in space and marks the hold as ours; a body already
     * without gravity is left as it is.
     */
    private static void hold(ServerPlayer player) {
        // Only a body that still has gravity is taken and tagged. A body made weightless some
        // other way stays untagged, so release never gives it its gravity back.
        if (!player.m_20068_()) {
            player.m_20242_(true);
            player.f_19789_ = 0.0f;
            player.getPersistentData().m_128379_("dmzsparking.spaceFloat", true);
        }
    }

    /** Whether {@link #hold} holds this body weightless <b>by our hand</b>. */
    public static boolean weightlessByUs(ServerPlayer player) {
        return player.getPersistentData().m_128471_("dmzsparking.spaceFloat");
    }

    static void release(ServerPlayer player) {
        // A no-op without our tag. It runs every check for every player outside space, so it must
        // stay cheap and idempotent.
        if (player.getPersistentData().m_128471_("dmzsparking.spaceFloat")) {
            player.getPersistentData().m_128473_("dmzsparking.spaceFloat");
            player.m_20242_(false);
            player.f_19789_ = 0.0f;
        }
    }

    /**
     * Whether a body has climbed out of its world: at or above the build top plus
     * {@link SpaceFreeConfig#RISE_ABOVE} blocks, and at least at the least height
     * {@link SpaceFreeConfig#RISE_AT_LEAST}.
     */
    static boolean risesAt(double y, int buildTop, int above, int atLeast) {
        // Inclusive bound. With build top 320, above 32 and least 700 the rise is at max(352, 700)
        // = 700. With build top 2032 it is 2064.
        return y >= Math.max(buildTop + above, atLeast);
    }

    static boolean risesAt(ServerPlayer player) {
        return risesAt(player.m_20186_(), player.m_9236_().m_151558_(),
                SpaceFreeConfig.read(SpaceFreeConfig.RISE_ABOVE),
                SpaceFreeConfig.read(SpaceFreeConfig.RISE_AT_LEAST));
    }

    /**
     * Why the rise is refused: the Other World, a world without space, or a climber
     * who may not float.
     * @return the key of the message the climber is told, or {@code null} when they may rise.
     */
    static String skyEnds(boolean onOurSky, boolean otherWorld, boolean mayFloat) {
        // Order matters: the Other World message wins even for a floater on a world with space.
        if (otherWorld) return "message.dmzsparking.space_free.no_space_other_world";
        if (!onOurSky) return "message.dmzsparking.space_free.no_space";
        return mayFloat ? null : "message.dmzsparking.space_free.need_suit";
    }

    /** Where the rise puts them in space, for a climber from a planet. */
    static Vec3 riseTo(SpaceLayout.Planet planet) {
        return SpaceLayout.podStart(planet);
    }

    /** The landable body whose shell this point touches, or {@code null}. */
    static StarSystem.Body entered(Vec3 pos, double day) {
        // Zero slack on purpose. The self test shows that a slack of 40 would let a body that just
        // rose fall straight back into its own shell.
        StarSystem.Body body = StarSystem.touching(pos, day, 0.0);
        return body != null && body.landable() ? body : null;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per EVERY ticks, only at the end of the tick.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % EVERY != 0) return;
        MinecraftServer server = event.getServer();
        ServerLevel space = server.m_129880_(ShipVoyage.SPACE);
        // Without the space level nothing runs, not even the release of bodies outside space.
        if (space == null) return;
        Journeys journeys = Journeys.of(server);
        // A snapshot, so the loop still iterates cleanly if the player list changes while players
        // are being moved.
        for (ServerPlayer player : List.copyOf(server.m_6846_().m_11314_())) {
            boolean inSpace = player.m_9236_().m_46472_().equals(ShipVoyage.SPACE);
            // Riding players and players on a journey are neither held nor set down here.
            boolean free = !player.m_20159_() && journeys.of(player.m_20148_()) == null;
            if (!inSpace) {
                // Out of space: our hold ends.
                release(player);
                // Leaving space forgets the last refused shell, so the next trip is told anew.
                TOLD.remove(player.m_20148_());
                // Of the two modes counted as creative in mayFloat, the second never rises on its
                // own.
                if (free && SpaceFreeConfig.read(SpaceFreeConfig.RISE) && !player.m_5833_()) {
                    rise(player, space);
                }
                continue;
            }
            // A riding or travelling body keeps any hold it had; it is not released here.
            if (!free) continue; // riding or on a journey, not floating through space
            if (!mayFloat(player)) {
                // The grant fell while we held them: set them down by the stranded rule.
                if (player.getPersistentData().m_128471_("dmzsparking.spaceFloat")) {
                    release(player);
                    PodTakeover.strand(player.m_20148_());
                    player.m_213846_(Component.m_237115_("message.dmzsparking.space_free.lost")
                            .m_130940_(ChatFormatting.GOLD));
                    DMZSparking.LOGGER.info("[SpaceFree] {} may no longer float in space at {} - set down by the stranded rule.",
                            player.m_36316_().getName(), player.m_20183_().m_123344_());
                }
                continue;
            }
            // Re-applied every check. It does nothing once the body is weightless.
            hold(player);
            // Entry is tried only after the hold, so a refused body stays held at the shell.
            if (SpaceFreeConfig.read(SpaceFreeConfig.ENTER)) enter(server, player);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Leaving space by any route drops our hold at once, without waiting for the next check.
        if (event.getEntity() instanceof ServerPlayer player
                && !event.getTo().equals(ShipVoyage.SPACE)) release(player);
    }

    /**
     * Carries a climber at the rise height out into space, just outside its
     * planet's shell, held weightless. One who may not rise is told why, once
     * ({@link #skyEnds}).
     */
    private static void rise(ServerPlayer player, ServerLevel space) {
        // Dropping below the rise height forgets the refusal, so the next climb is told again.
        if (!risesAt(player)) {
            TOLD_SKY.remove(player.m_20148_());
            return;
        }
        // A world without a planet gives null here. skyEnds then returns no_space, so past the
        // refusal the planet is never null for riseTo and planet.name().
        SpaceLayout.Planet planet = SpaceLayout.Planet.of(player.m_9236_().m_46472_().m_135782_());
        boolean floats = mayFloat(player);
        String ends = skyEnds(planet != null && StarSystem.Body.of(planet) != null,
                OTHER_WORLD.contains(player.m_9236_().m_46472_().m_135782_().toString()), floats);
        if (ends != null) {
            // Told once, not on every check while they stay up there.
            if (TOLD_SKY.add(player.m_20148_())) {
                player.m_5661_(Component.m_237115_(ends).m_130940_(ChatFormatting.GRAY), true);
                DMZSparking.LOGGER.info("[SpaceFree] {} at Y {} in {} - does not rise: {} "
                                + "(helmet {}, suit {}, wish {}, creative {}).",
                        player.m_36316_().getName(), Math.round(player.m_20186_()),
                        player.m_9236_().m_46472_().m_135782_(), ends,
                        player.m_6844_(EquipmentSlot.HEAD).m_150930_(SpaceFreeRegistration.SPACE_HELMET.get()),
                        player.m_6844_(EquipmentSlot.CHEST).m_150930_(SpaceFreeRegistration.SPACE_SUIT.get()),
                        wished(player), player.m_7500_());
            }
            return;
        }
        TOLD_SKY.remove(player.m_20148_());
        Vec3 up = riseTo(planet);
        // Read before the move, because after it the player's level is space and these would
        // describe the wrong world.
        double heightBefore = player.m_20186_();
        int buildTop = player.m_9236_().m_151558_();
        player.m_8999_(space, up.f_82479_, up.f_82480_, up.f_82481_, player.m_146908_(), player.m_146909_());
        player.m_20256_(Vec3.f_82478_);
        player.f_19864_ = true;
        // The hold comes after the move, so the tag and weightlessness belong to the body in
        // space.
        hold(player);
        player.m_213846_(Component.m_237115_("message.dmzsparking.space_free.rise").m_130940_(ChatFormatting.AQUA));
        // How far outside its planet's shell the rise set them.
        double outside = StarSystem.outsideShell(StarSystem.Body.of(planet), up, player.f_8924_.m_129783_().m_46468_());
        DMZSparking.LOGGER.info("[SpaceFree] {} rose out of the sky of {} at Y {} (build top {} + {}, at least {}) - in space at {}, outside the shell by {} | rule rises -> yes",
                player.m_36316_().getName(), planet.name(), Math.round(heightBefore),
                buildTop, SpaceFreeConfig.read(SpaceFreeConfig.RISE_ABOVE),
                SpaceFreeConfig.read(SpaceFreeConfig.RISE_AT_LEAST),
                BlockPos.m_274446_(up).m_123344_(), Math.round(outside));
    }

    /**
     * Sets a floating body down at the safe ground of the body whose shell they
     * flew into, and leaves the hold.
     */
    private static void enter(MinecraftServer server, ServerPlayer player) {
        UUID id = player.m_20148_();
        StarSystem.Body body = entered(player.m_20182_(), server.m_129783_().m_46468_());
        if (body == null) {
            // Clear of the shell again: told anew when they come back.
            TOLD.remove(id);
            return;
        }
        // A refusal is told once per shell, not on every check while they hover there.
        String refused = null;
        // Null when the body's world is not on this server; that is the no_world refusal.
        ServerLevel level = server.m_129880_(
                ResourceKey.m_135785_(Registries.f_256858_, body.planet.dimension));
        // Nothing is set down on a locked body, without its world, or on Vegeta
        // before its arrival is ready.
        if (PodTakeover.locked(player, body)) refused = "locked";
        else if (level == null) refused = "no_world";
        else if (body == StarSystem.Body.VEGETA
                && !VegetaArrival.request(server, "free flight of " + player.m_36316_().getName()).ready()) {
            refused = "wait";
        }
        // Ground is only searched when nothing refused, since level may be null on a refusal.
        Vec3 arrival = refused == null ? ground(level, anchor(level)) : null;
        // A body with no safe ground within reach is refused like the other cases, and is told
        // once per shell.
        if (refused == null && arrival == null) refused = "no_ground";
        if (refused != null) {
            // put returns the shell last told, so a refusal is told only when the shell differs
            // from the previous one. A second reason at the same shell is not told again.
            if (TOLD.put(id, body) != body) {
                player.m_213846_(
                        Component.m_237110_("message.dmzsparking.space_free.refused." + refused,
                                        Component.m_237115_("gui.dmzsparking.space.body."
                                                + body.name().toLowerCase(Locale.ROOT)))
                                .m_130940_(ChatFormatting.GRAY));
                DMZSparking.LOGGER.info("[SpaceFree] {} at the shell of {} - not set down: {}.",
                        player.m_36316_().getName(), body.name(), refused);
            }
            return;
        }
        // The tag is cleared and gravity restored before the move, so the body never arrives in
        // the world still held weightless.
        TOLD.remove(id);
        release(player);
        player.m_8999_(level, arrival.f_82479_, arrival.f_82480_, arrival.f_82481_, player.m_146908_(), player.m_146909_());
        BlockPos at = BlockPos.m_274446_(arrival);
        player.m_213846_(Component.m_237115_("message.dmzsparking.space_free.enter").m_130940_(ChatFormatting.AQUA));
        DMZSparking.LOGGER.info("[SpaceFree] {} flew into the shell of {} - set down at {} in {} | below={} feet={} head={} | safe={}",
                player.m_36316_().getName(), body.name(), at.m_123344_(),
                level.m_46472_().m_135782_(),
                level.m_8055_(at.m_7495_()).m_60734_(),
                level.m_8055_(at).m_60734_(),
                level.m_8055_(at.m_7494_()).m_60734_(),
                ITTeleportHelper.isSafe(level, at));
    }

    /** The point the landing searches around: the world's pod destination, else its spawn. */
    private static Vec3 anchor(ServerLevel level) {
        // The spawn is both the fallback and the value handed to a destination to resolve against.
        // The first destination naming this dimension wins.
        Vec3 spawn = Vec3.m_82539_(level.m_220360_());
        String dim = level.m_46472_().m_135782_().toString();
        for (SpacePodDestinationDefinition d : SpacePodDestinationRegistry.getServerDestinations()) {
            if (dim.equals(d.dimension())) return d.resolvePosition(spawn);
        }
        return spawn;
    }

    /**
     * The nearest safe ground around a point, ring by ring on the surface.
     *
     * @return the feet, or null on no safe ground within {@link #GROUND_REACH} rings.
     */
    private static Vec3 ground(ServerLevel level, Vec3 around) {
        // Math.floor keeps negative coordinates on the right block: -0.5 gives -1, where a plain
        // cast would give 0.
        int cx = (int) Math.floor(around.f_82479_);
        int cz = (int) Math.floor(around.f_82481_);
        // Rings 0 through GROUND_REACH inclusive, so 17 rings at the default of 16.
        for (int r = 0; r <= GROUND_REACH; r++) {
            for (int[] c : LandingRule.ring(r)) {
                int x = cx + c[0], z = cz + c[1];
                // The chunk is loaded first so that the height query sees real terrain.
                level.m_6325_(x >> 4, z >> 4); // the ground may not be loaded yet
                BlockPos feet = new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
                // The first match in ring order is returned, so nearer rings win over farther
                // ones.
                if (feet.m_123342_() > level.m_141937_() && ITTeleportHelper.isSafe(level, feet)) return Vec3.m_82539_(feet);
            }
        }
        return null;
    }

    /**
     * The free flight held against its cases. The rules are tried on the case list
     * — empty on the live ones — and against broken copies of them that must not
     * pass.
     */
    public static List<String> selfTest() {
        // An empty list means every case and every mutant check passed.
        List<String> wrong = new ArrayList<>(ruleCases(SpaceBreath::allowed));
        // Broken copies of the rule: each must fail the cases.
        java.util.Map<String, Rule> mutants = java.util.Map.of(
                "suit switch ignored", (s, suit, wish, race, races, c) ->
                        suit || (s.wish() && wish) || (s.race() && races.contains(race)) || (s.creative() && c),
                "wish switch ignored", (s, suit, wish, race, races, c) ->
                        (s.suit() && suit) || wish || (s.race() && races.contains(race)) || (s.creative() && c),
                "race list ignored", (s, suit, wish, race, races, c) ->
                        (s.suit() && suit) || (s.wish() && wish) || (s.race() && !race.isEmpty()) || (s.creative() && c),
                "creative switch ignored", (s, suit, wish, race, races, c) ->
                        (s.suit() && suit) || (s.wish() && wish) || (s.race() && races.contains(race)) || c,
                "everyone floats", (s, suit, wish, race, races, c) -> true);
        // A broken copy that passes every case shows the cases are too weak, not that the rule is
        // wrong.
        mutants.forEach((name, mutant) -> {
            if (ruleCases(mutant).isEmpty()) {
                wrong.add("breath rule: the broken rule '" + name + "' passes the cases - they do not hold the rule");
            }
        });
        java.util.Map<String, Suited> suitMutants = java.util.Map.of(
                "suit alone", (helmet, suit) -> suit,
                "helmet alone", (helmet, suit) -> helmet,
                "either piece", (helmet, suit) -> helmet || suit);
        wrong.addAll(suitCases(SpaceBreath::suited));
        suitMutants.forEach((name, mutant) -> {
            if (suitCases(mutant).isEmpty()) {
                wrong.add("suit rule: the broken rule '" + name + "' passes the cases - they do not hold the rule");
            }
        });
        wrong.addAll(routeCases(SpaceBreath::risesAt, SpaceBreath::entered));
        // Ignoring the height above the build top, 351.9 with top 320 would rise, which the cases
        // catch.
        if (routeCases((y, top, above, least) -> y >= Math.max(top, least), SpaceBreath::entered).isEmpty()) {
            wrong.add("rise rule: a rule ignoring the height above the build top passes the cases");
        }
        // Ignoring the least height, 400 with top 320 and above 32 would rise, which the cases
        // catch.
        if (routeCases((y, top, above, least) -> y >= top + above, SpaceBreath::entered).isEmpty()) {
            wrong.add("rise rule: a rule ignoring the least height (700) passes the cases");
        }
        if (skyEnds(true, false, true) != null
                || !"message.dmzsparking.space_free.need_suit".equals(skyEnds(true, false, false))
                || !"message.dmzsparking.space_free.no_space_other_world".equals(skyEnds(false, true, true))
                || !"message.dmzsparking.space_free.no_space".equals(skyEnds(false, false, true))) {
            wrong.add("sky rule: a climber without a suit, in the Other World or in a world without space is not told, or a floater is");
        }
        // A shell with slack would take a body that just rose straight back in.
        if (routeCases(SpaceBreath::risesAt, (pos, day) ->
                StarSystem.touching(pos, day, 40.0)).isEmpty()) {
            wrong.add("entry rule: a shell with slack (a rising floater re-entering at once) passes the cases");
        }
        return wrong;
    }

    /** The cases of the breath rule, against it or against a broken copy of it. */
    private static List<String> ruleCases(Rule b) {
        List<String> wrong = new ArrayList<>();
        Switches all = new Switches(true, true, true, true);
        Switches none = new Switches(false, false, false, false);
        java.util.List<String> races = java.util.List.of("frostdemon", "majin");
        if (!b.allows(all, true, false, "saiyan", races, false)) wrong.add("breath rule: the suit does not let him float");
        // Each switch shuts its own door.
        if (b.allows(new Switches(false, true, true, true), true, false, "saiyan", races, false)) wrong.add("breath rule: the suit works with its switch off");
        if (!b.allows(all, false, true, "human", races, false)) wrong.add("breath rule: the wish does not let him float");
        if (b.allows(new Switches(true, false, true, true), false, true, "human", races, false)) wrong.add("breath rule: the wish works with its switch off");
        // The listed races float.
        if (!b.allows(all, false, false, "frostdemon", races, false)) wrong.add("breath rule: a Frost Demon cannot float");
        if (!b.allows(all, false, false, "majin", races, false)) wrong.add("breath rule: a Majin cannot float");
        // The other races do not get the grant by themselves.
        if (b.allows(all, false, false, "saiyan", races, false)) wrong.add("breath rule: a Saiyan floats without suit or wish");
        if (b.allows(all, false, false, "", races, false)) wrong.add("breath rule: no race (no DragonMineZ data) floats");
        // With the race switch off or an empty list, no race floats by itself.
        if (b.allows(new Switches(true, true, false, true), false, false, "frostdemon", races, false)) wrong.add("breath rule: races float with their switch off");
        if (b.allows(all, false, false, "frostdemon", java.util.List.of(), false)) wrong.add("breath rule: a race floats with an empty list");
        if (!b.allows(all, false, false, "human", races, true)) wrong.add("breath rule: creative does not float");
        if (b.allows(new Switches(true, true, true, false), false, false, "human", races, true)) wrong.add("breath rule: creative floats with its switch off");
        // With every switch off, nothing floats.
        if (b.allows(none, true, true, "frostdemon", races, true)) wrong.add("breath rule: something floats with every switch off");
        return wrong;
    }

    /** Only the whole suit counts, helmet and suit together. */
    private static List<String> suitCases(Suited b) {
        List<String> wrong = new ArrayList<>();
        if (!b.on(true, true)) wrong.add("suit rule: helmet and suit do not count");
        if (b.on(false, true)) wrong.add("suit rule: the suit counts without the helmet");
        if (b.on(true, false)) wrong.add("suit rule: the helmet counts without the suit");
        if (b.on(false, false)) wrong.add("suit rule: nothing worn counts");
        return wrong;
    }

    /** The rise and the way in, on their cases. */
    private static List<String> routeCases(Rise rises, Entry enters) {
        List<String> wrong = new ArrayList<>();
        // 352 is the first height that rises at build top 320 plus 32; 351.9 must not.
        if (rises.at(319.0, 320, 32, 0) || rises.at(351.9, 320, 32, 0)) {
            wrong.add("rise rule: rises below the build top plus its height");
        }
        if (!rises.at(352.0, 320, 32, 0) || !rises.at(320.0, 320, 0, 0)) {
            wrong.add("rise rule: does not rise at the build top plus its height");
        }
        // Build tops below the least height rise at 700...
        if (rises.at(400.0, 320, 32, 700) || rises.at(699.9, 256, 32, 700)
                || !rises.at(700.0, 320, 32, 700) || !rises.at(1000.0, 320, 32, 700)
                // ...while a build top above it rises at the build top plus its height.
                || rises.at(750.0, 2032, 32, 700) || !rises.at(2064.0, 2032, 32, 700)) {
            wrong.add("rise rule: the least height 700 (or a build top above it) is not kept");
        }

        for (SpaceLayout.Planet p : SpaceLayout.Planet.values()) {
            StarSystem.Body b = StarSystem.Body.of(p);
            if (b == null) continue;
            Vec3 out = riseTo(p);
            if (enters.of(out, 0.0) != null) {
                wrong.add("route: rising out of " + p + " lands inside a shell at once ("
                        + BlockPos.m_274446_(out).m_123344_() + ")");
            }
            // A rise point more than 60 blocks outside its own shell is flagged as too far from
            // the planet.
            if (StarSystem.outsideShell(b, out, 0.0) > 60.0) {
                wrong.add("route: rising out of " + p + " comes out far from its planet");
            }
            // Flown into a shell, the way in belongs to its world.
            Vec3 in = b.centre(0.0).m_82520_(0.0, b.half + 40.0 - 1.0, 0.0);
            StarSystem.Body met = enters.of(in, 0.0);
            if (met != b || met.planet.dimension == null || !met.planet.dimension.equals(p.dimension)) {
                wrong.add("route: inside the shell of " + b + " the way in leads to "
                        + (met == null ? "nothing" : met.name()));
            }
        }
        // Open space is no shell.
        if (enters.of(new Vec3(1e7, 0.0, 1e7), 0.0) != null) wrong.add("route: open space counts as a shell");
        // The Moon has no world to set a body down on.
        StarSystem.Body moon = StarSystem.Body.named("MOON");
        // This check is skipped when no body is named MOON.
        if (moon != null && enters.of(moon.centre(0.0), 0.0) != null) wrong.add("route: the Moon (no world) is entered");
        return wrong;
    }

    /** Where the breath wish persists. */
    public static final String WISH = "dmzsparking.spaceBreath";
    /** The tag marking a body held weightless in space by us. */
    static final String FLOATING = "dmzsparking.spaceFloat";
    /** The cadence, in ticks, of the hold, the rise and the way in. */
    static final int EVERY = 10;
    /** How many rings the ground search goes out around its point. */
    static final int GROUND_REACH = 16;

    /** The climbers already told why they do not rise — once, not on every check. */
    private static final Set<UUID> TOLD_SKY = ConcurrentHashMap.newKeySet();
    /** The Other World dimensions: no rise out of them. */
    static final Set<String> OTHER_WORLD = Set.of(
            "dragonminez:otherworld", "dragonminez:sacredkaiplanet");
    /** The shell each floater was last told a refusal at: once per shell. */
    private static final Map<UUID, StarSystem.Body> TOLD = new ConcurrentHashMap<>();
}
