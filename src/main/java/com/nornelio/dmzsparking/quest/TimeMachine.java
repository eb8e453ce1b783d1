/*
 * Moves players between levels and places story figures in some of them. Every named route target
 * except the time machine becomes a Landing (level, block, message) in landingFor. setDown then
 * teleports the player, checks that the world really changed, and saves the point the player left
 * in persistent data. Landing blocks come from a fixed arrival, a pod point, a saved return point
 * or the world spawn, each tested for safe ground by EarthLanding. On login or after a dimension
 * change, work queued on the server places quest NPCs in four levels. Per-level saved data records
 * each placement, so each figure is spawned once per spot.
 */
package com.nornelio.dmzsparking.quest;

import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.spacepod.SpacePodDestinationDefinition;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.dragonminez.server.world.dimension.OtherworldDimension;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.EntitySweep;
import com.nornelio.dmzsparking.afterlife.HellSite;
import com.nornelio.dmzsparking.arena.CityBuilder;
import com.nornelio.dmzsparking.arena.ExpoLevel;
import com.nornelio.dmzsparking.arena.NullRealm;
import com.nornelio.dmzsparking.arena.PalaceLevel;
import com.nornelio.dmzsparking.divine.DestroyerPlanetBuilder;
import com.nornelio.dmzsparking.divine.PodLanding;
import com.nornelio.dmzsparking.origin.EarthLanding;
import com.nornelio.dmzsparking.place.BrolyField;
import com.nornelio.dmzsparking.place.SuperPlaces;
import com.nornelio.dmzsparking.vegeta.VegetaLanding;
import com.nornelio.dmzsparking.vegeta.VegetaWorldgen;
import com.nornelio.dmzsparking.warp.ShinGate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Viagens entre mundos: a maquina do tempo (para o futuro e de volta) e os
 * outros destinos das rotas. Tambem poe os personagens nos mundos de destino.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking") public final class TimeMachine {

    /**
     * Scoreboard tag put on every NPC this class spawns. put and placeShin only update or remove
     * entities that carry it, so quest NPCs placed by other means are left alone.
     */
    public static final String MARKER = "dmzsparking.zeitmaschine";

    /**
     * travel compares the player's current level with this key to choose the direction, and upkeep
     * uses it to recognise the future world.
     */
    public static final ResourceKey<Level> FUTURE = ResourceKey.m_135785_(
        Registries.f_256858_, ResourceLocation.fromNamespaceAndPath("dmzsparking", "future_earth"));

    /**
     * Entity type id looked up in the Forge registry by put. If the registry has no entry, put
     * logs a warning and places nothing.
     */
    private static final ResourceLocation QUEST_NPC =
        ResourceLocation.fromNamespaceAndPath("dragonminez", "quest_npc");

    private static final ResourceKey<Level> SACRED_LEVEL = ResourceKey.m_135785_(
        Registries.f_256858_, ResourceLocation.fromNamespaceAndPath("dragonminez", "sacredkaiplanet"));

    /**
     * Block that contains the stored Vec3 of SuperPlaces. It is also the centre of the radius-2
     * city build in upkeep.
     */
    private static final BlockPos MAI_SPOT =
        BlockPos.m_274446_(SuperPlaces.RESISTANCE_MAI);
    /**
     * Also returned by machineSpot, so the time machine and future Trunks share this block.
     */
    private static final BlockPos TRUNKS_SPOT = new BlockPos(128, 64, -7);
    // Onde o viajante pousa no futuro.
    private static final BlockPos ARRIVAL = new BlockPos(127, 64, -3);

    /**
     * A route to this world with no fixed target lands at ARENA_ARRIVAL. The "turnier" route
     * passes that block explicitly, which also makes where build the city around it.
     */
    private static final ResourceKey<Level> ARENA = ResourceKey.m_135785_(
        Registries.f_256858_, ResourceLocation.fromNamespaceAndPath("dmzsparking", "universal_arena"));
    private static final BlockPos ARENA_ARRIVAL = BlockPos.m_274446_(SuperPlaces.ARENA_ARRIVAL);

    // Raio de busca de chao seguro em volta de um ponto guardado.
    static final int KEPT_REACH = 4;
    // Raio de busca em volta do ponto de pouso de um destino.
    static final int BEERUS_REACH = 16;
    // Raio de busca em volta do spawn do mundo, o ultimo recurso.
    static final int SPAWN_REACH = 16;

    // Ponto de volta da maquina do tempo.
    private static final String BACK_X = "dmzsparking_rueck_x";
    /**
     * These three keys are written only by travel on the way out and read only by travel on the
     * way back. Routes that go through setDown never touch them, so the two return points stay
     * apart.
     */
    private static final String BACK_Y = "dmzsparking_rueck_y";
    private static final String BACK_Z = "dmzsparking_rueck_z";
    // Ponto de volta das outras rotas, com o mundo de onde o jogador saiu.
    private static final String ARENA_BACK_X = "dmzsparking_arena_x";
    private static final String ARENA_BACK_Y = "dmzsparking_arena_y";
    private static final String ARENA_BACK_Z = "dmzsparking_arena_z";
    /**
     * Holds the level id as a string. returnSpot uses the saved point only when this string equals
     * the destination's id, so a point saved in one world is never used in another.
     */
    private static final String ARENA_BACK_D = "dmzsparking_arena_dim";

    private TimeMachine() {
    }

    /**
     * A null subject gives false before TravelDestinations.isTrunks is asked.
     */
    public static boolean isTimeTraveller(Entity subject) {
        return subject != null && TravelDestinations.isTrunks(subject);
    }

    private static final String[] TARGETS = {
        "maschine", "erde", "zukunft", "palast", "jenseits", "turnier", "nullreich", "expo",
        "sacred_world_u10", "broly_field", "zuno"
    };

    private static final ResourceKey<Level> OTHERWORLD = ResourceKey.m_135785_(
        Registries.f_256858_, ResourceLocation.fromNamespaceAndPath("dragonminez", "otherworld"));

    /**
     * "maschine" goes to travel, which works out on its own whether to go forward or back. Every
     * other target goes through landingFor. A null landing means the player has already been told
     * why, so this only returns false. Otherwise the player is set down with both sounds. Example:
     * "erde" from the future gives a Landing in the overworld at the saved return point or near
     * spawn.
     */
    public static boolean ride(ServerPlayer player, String target) {
        if ("maschine".equals(target)) return travel(player);
        Landing landing = landingFor(player, target);
        return landing != null && setDown(player, landing, landing.at(), true);
    }
    /**
     * message is turned into a translatable component. Keys resolve through the language files,
     * and plain English strings that are not keys show as written.
     */
    public record Landing(ServerLevel level, BlockPos at, String message) {}

    /**
     * Each failing branch sends its own red action-bar message before yielding null, so callers
     * only need to check for null. An unknown target string also yields null after the
     * unknown_destination message.
     */
    public static Landing landingFor(ServerPlayer player, String target) {
        return switch (target) {
            case "erde" -> where(player, Level.f_46428_, null, "Back on Earth.");
            case "zukunft" -> {
                ServerLevel future = player.f_8924_.m_129880_(FUTURE);
                // When the future level does not exist, ARRIVAL is passed unchanged so that where
                // reports the missing world. The city is not built in that case.
                BlockPos at = future == null ? ARRIVAL : futureArrival(player, future, "ferry");
                if (at == null) {
                    player.m_5661_(Component.m_237115_("message.dmzsparking.time_machine.no_safe_ground_to_set_you").m_130940_(ChatFormatting.RED), true);
                    yield null;
                }
                yield where(player, FUTURE, at, "The sky goes dark. This is what is left.");
            }
            case "palast" -> where(player, PalaceLevel.DIMENSION, PalaceLevel.ARRIVAL, "The palace of the king of everything.");
            // No fixed block is given. where swaps in the spirit arrival for this key, so the
            // saved return point and spawn are never tried here.
            case "jenseits" -> where(player, OTHERWORLD, null, "Other World. Mind the road.");
            case "turnier" -> where(player, ARENA, ARENA_ARRIVAL, "Set down at the edge of the ring.");
            case "expo" -> where(player, ExpoLevel.DIMENSION, ExpoLevel.ARRIVAL, "The exhibition hall. Two kings, and everyone watching.");
            case "zerstoererplanet" -> toDestroyerPlanet(player);
            case "sacred_world_u10" -> where(player, SuperPlaces.U10, BlockPos.m_274446_(SuperPlaces.U10_ARRIVAL),
                    "The Sacred World of Universe Ten. Gowasu's tea is still warm.");
            case "zuno" -> where(player, SuperPlaces.ZUNO, BlockPos.m_274446_(SuperPlaces.ZUNO_AVENUE),
                    "Zuno's planet. Up the avenue, the wisest being in the universe answers questions.");
            // This arrival is computed for each player by BrolyField, not read from a constant.
            case "broly_field" -> where(player, BrolyField.DIMENSION, BrolyField.arrival(player),
                    "Snow, ice and a cold wind. Somewhere out there, a Saiyan is waking.");
            case "nullreich" -> where(player, NullRealm.DIMENSION, NullRealm.ARRIVAL,
                    "There is no sky here, and no ground but this.");
            // The Demon World landing comes entirely from ShinGate, including its failure
            // messages.
            case "daemonenwelt" -> ShinGate.landing(player, target);
            // With no fixed block, the landing falls to returnSpot: the saved point if the player
            // last left from this world, otherwise ground near spawn. The message here is a
            // translation key.
            case "kaioshinwelt" -> where(player, ShinGate.Worlds.SACRED, null,
                    "message.dmzsparking.shin_gate.back_sacred");
            default -> {
                player.m_5661_(Component.m_237115_("message.dmzsparking.time_machine.unknown_destination").m_130940_(ChatFormatting.RED), true);
                yield null;
            }
        };
    }

    /**
     * Builds a Landing in this order. A missing level sends a red message, logs a warning and
     * returns null. A fixed target is used exactly as given, after CityBuilder builds around it
     * with radius KEPT_REACH, and no safe-ground search is made. Otherwise the arena and the
     * otherworld get their own arrival blocks, and any other world goes through returnSpot. Only
     * returnSpot can fail after that point.
     */
    private static Landing where(ServerPlayer player, ResourceKey<Level> destinationKey, BlockPos fixedTarget, String message) {
        ServerLevel destination = player.f_8924_.m_129880_(destinationKey);
        if (destination == null) {
            player.m_5661_(Component.m_237115_("message.dmzsparking.time_machine.that_world_is_not_there").m_130940_(ChatFormatting.RED), true);
            DMZSparking.LOGGER.warn("[Travel] Dimension {} is missing.", destinationKey.m_135782_());
            return null;
        }
        BlockPos target = fixedTarget;
        if (target != null) {
            CityBuilder.buildAround(destination, target, KEPT_REACH);
        }
        // Sem ponto fixo: arena e otherworld tem chegada propria, o resto vai ao
        // ponto guardado ou ao spawn do mundo.
        if (target == null && destinationKey.equals(ARENA)) target = ARENA_ARRIVAL;
        // Reached only when the caller passed no fixed block. An explicit target is never
        // replaced.
        if (target == null && destinationKey.equals(OTHERWORLD)) target = otherworldArrival();
        if (target == null) {
            // returnSpot already tried the saved point and spawn. Null means neither had safe
            // ground, so the player is not moved at all.
            target = returnSpot(player, destination, destinationKey);
            if (target == null) {
                player.m_5661_(Component.m_237115_("message.dmzsparking.time_machine.no_safe_ground_to_set_you").m_130940_(ChatFormatting.RED), true);
                return null;
            }
        }
        return new Landing(destination, target, message);
    }

    /**
     * target is separate from landing.at() so a caller can land somewhere other than the Landing's
     * own block. ride and setDownByOperator both pass landing.at(). The old level and block are
     * read before the teleport because the teleport changes both. Returns false with no sound and
     * nothing saved when the world change does not happen.
     */
    public static boolean setDown(ServerPlayer player, Landing landing, BlockPos target, boolean tones) {
        ServerLevel destination = landing.level();
        ServerLevel from = player.m_284548_();
        BlockPos leftAt = player.m_20183_();
        // Adding 0.5 centres the player on the block in x and z. y is used as given, so the feet
        // stand at the block's lower face. Yaw and pitch are kept.
        player.m_8999_(destination, target.m_123341_() + 0.5, target.m_123342_(),
            target.m_123343_() + 0.5, player.m_146908_(), player.m_146909_());
        // A troca de mundo pode ser recusada.
        if (player.m_284548_() != destination) {
            DMZSparking.LOGGER.warn(
                "[Travel] {} was not moved into {} - the change of world was refused.",
                player.m_36316_().getName(), destination.m_46472_().m_135782_());
            player.m_5661_(Component.m_237115_("message.dmzsparking.time_machine.something_holds_you_here_you_stay")
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }
        // so guarda a volta numa troca de mundo de verdade
        if (from != destination) storeReturnPath(player, leftAt, from.m_46472_());
        if (tones) {
            // Passing no player to the sound call lets everyone near the block hear it, traveller
            // included. The departure sound plays in the old level at the old block and the
            // arrival sound in the new level. Pitch is 1.9 here, against 1.6 in travel.
            from.m_5594_(null, leftAt, SoundEvents.f_11738_, SoundSource.PLAYERS, 0.8F, 1.9F);
            destination.m_5594_(null, target, SoundEvents.f_11736_, SoundSource.PLAYERS, 0.8F, 1.9F);
        }
        player.m_5661_(Component.m_237115_(landing.message())
            .m_130940_(ChatFormatting.AQUA), true);
        return true;
    }

    // Planeta do Beerus: pousa perto do ponto da pod "sparking_beerus", depois
    // que o planeta estiver construido.
    private static Landing toDestroyerPlanet(ServerPlayer player) {
        // Each check has to pass in turn. The level must exist and the "sparking_beerus" pod
        // destination must have all three coordinates. The map templates must be present, and
        // buildNow must finish. Then safe ground must lie within BEERUS_REACH of the pod point.
        // Each failure sends its own message and returns null. Only the first search form is used
        // here, without the retry that near makes.
        ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("dmzsparking", "beerus_planet"));
        ServerLevel level = player.f_8924_.m_129880_(key);
        SpacePodDestinationDefinition entry = SpacePodDestinationRegistry.getServerDestination("sparking_beerus");
        if (level == null || entry == null || entry.x() == null || entry.y() == null || entry.z() == null) {
            player.m_5661_(Component.m_237115_("message.dmzsparking.time_machine.beerus_planet_has_no_landing_point").m_130940_(ChatFormatting.RED), true);
            DMZSparking.LOGGER.warn("[Travel] Beerus' planet: world {} or its pod destination with x/y/z is missing - not travelled.",
                level == null ? "missing" : "there");
            return null;
        }
        BlockPos point = BlockPos.m_274561_(entry.x(), entry.y(), entry.z());
        if (DestroyerPlanetBuilder.mapMissing(level)) {
            player.m_5661_(Component.m_237115_("message.dmzsparking.time_machine.beerus_planet_has_no_map_on").m_130940_(ChatFormatting.RED), true);
            DMZSparking.LOGGER.warn("[Travel] Beerus' planet: its map templates are missing from this jar - not travelled.");
            return null;
        }
        // While buildNow reports false the player stays put and is told the planet is still being
        // built. A later attempt repeats the whole chain.
        if (!DestroyerPlanetBuilder.buildNow(level, point, 8)) {
            player.m_5661_(Component.m_237115_("message.dmzsparking.time_machine.beerus_planet_is_still_being_built").m_130940_(ChatFormatting.GRAY), true);
            return null;
        }
        EarthLanding.Spot safe = EarthLanding.nearestNow(level, player, point, BEERUS_REACH, false);
        DMZSparking.LOGGER.info("[Travel] Beerus' planet -> {} | {}", safe.at() == null ? "NONE" : "POINT", safe.line());
        if (safe.at() == null) {
            player.m_5661_(Component.m_237115_("message.dmzsparking.time_machine.no_safe_ground_near_beerus_landing").m_130940_(ChatFormatting.RED), true);
            DMZSparking.LOGGER.warn("[Travel] Beerus' planet: no safe ground within {} of its landing point {} - not travelled.",
                BEERUS_REACH, point.m_123344_());
            return null;
        }
        // The message is a translation key, unlike most literal messages in landingFor.
        return new Landing(level, BlockPos.m_274446_(safe.at()), "message.dmzsparking.time_machine.beerus_landing");
    }

    // dimension -> id do destino da pod
    private static final Map<String, String> POD_POINTS = Map.of(
        "dmzsparking:vegeta", "sparking_vegeta",
        "dmzsparking:new_namek", "sparking_new_namek",
        "dmzsparking:yardrat", "sparking_yardrat",
        "dmzsparking:vampa", "sparking_vampa"
    );

    // Ligado enquanto o comando de operador move o jogador.
    private static boolean operatorMove;

    /**
     * The same model names upkeep passes as literals for the palace figures.
     */
    static final String ZENO_MODEL = "dmzsparking_zeno";
    static final String GUARD_MODEL = "dmzsparking_zeno_guard";
    static final String PRIEST_MODEL = "dmzsparking_grand_priest";

    /**
     * Se o pouso em andamento vem do comando de operador.
     */
    public static boolean operatorMove() {
        // True only during the setDown call that setDownByOperator makes, false at all other
        // times. It is one static flag shared by every player, not stored per player.
        return operatorMove;
    }

    /** O mesmo pouso, marcado como movimento de operador. */
    public static boolean setDownByOperator(ServerPlayer player, Landing landing) {
        // The flag is set before the call and cleared in finally, so an exception thrown from
        // setDown still leaves it false.
        operatorMove = true;
        try {
            return setDown(player, landing, landing.at(), true);
        } finally {
            operatorMove = false;
        }
    }

    /**
     * Pouso perto do ponto da pod do planeta; sem esse ponto, como os outros
     * destinos sem ponto fixo.
     */
    public static Landing planetLanding(ServerPlayer player, ResourceLocation dimension, String message) {
        // The dimension id is mapped to a pod destination. Example: "dmzsparking:yardrat" becomes
        // "sparking_yardrat", and its x/y/z become the search centre. A missing level, an unmapped
        // dimension or a pod destination without all three coordinates falls back to where with no
        // fixed block. where then reports the missing world or uses the saved point or spawn.
        ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, dimension);
        ServerLevel level = player.f_8924_.m_129880_(key);
        String podId = POD_POINTS.get(dimension.toString());
        // The registry is asked only when the level exists and the dimension is mapped. Otherwise
        // entry stays null and the fallback above applies.
        var entry = (level == null || podId == null) ? null : SpacePodDestinationRegistry.getServerDestination(podId);
        if (entry == null || entry.x() == null || entry.y() == null || entry.z() == null) {
            return where(player, key, null, message);
        }
        Vec3 point = new Vec3(entry.x().doubleValue(), entry.y().doubleValue(), entry.z().doubleValue());
        // For Vegeta, VegetaLanding.prepare gets a test of whether the pod rules accept a spot. A
        // null result keeps the original pod point.
        if (key.equals(VegetaWorldgen.VEGETA)) {
            // Em Vegeta o ponto pode dar lugar a uma plataforma preparada.
            Vec3 pad = VegetaLanding.prepare(level, point, spot -> PodLanding.standableFor(level, spot));
            point = pad == null ? point : pad;
        }
        return near(player, level, BlockPos.m_274446_(point), message, "pod point");
    }

    /**
     * Pouso no inferno do otherworld, perto do chao na ancora da administracao.
     */
    public static Landing hellLanding(ServerPlayer player) {
        // Without the otherworld, where is used for OTHERWORLD with an empty message. It then
        // reports the missing world or lands at the spirit arrival.
        ServerLevel level = HellSite.otherworld(player.f_8924_);
        if (level == null) return where(player, OTHERWORLD, null, "");
        // The anchor is used only to load its chunk and in the warning. The ground block itself
        // comes from HellSite.ground.
        BlockPos anchor = HellSite.anchor(92);
        level.m_46865_(anchor); // carrega o chunk da ancora
        BlockPos ground = HellSite.ground(level);
        if (ground == null) {
            player.m_5661_(Component.m_237115_("message.dmzsparking.time_machine.no_safe_ground_to_set_you").m_130940_(ChatFormatting.RED), true);
            DMZSparking.LOGGER.warn("[Travel] hell: no ground at the administration's anchor {} - not travelled.", anchor.m_123344_());
            return null;
        }
        return near(player, level, ground, "Hell. Nobody comes here by choice.", "hell anchor");
    }

    /**
     * Chao seguro perto do ponto: primeiro na altura dele, depois numa busca
     * mais livre.
     */
    private static Landing near(ServerPlayer player, ServerLevel level, BlockPos point,
                                String message, String what) {
        // The two search forms run in a fixed order around point, both within BEERUS_REACH. The
        // false form, which the comment above calls the search at the point's height, runs first.
        // The true form runs only when it finds nothing. Each result is logged with what naming
        // the point's origin. Null is returned only when both searches fail.
        EarthLanding.Spot safe = EarthLanding.nearestNow(level, player, point, BEERUS_REACH, false);
        if (safe.at() == null) {
            DMZSparking.LOGGER.info("[Travel] operator travel, {} at its height -> NONE | {}", what, safe.line());
            safe = EarthLanding.nearestNow(level, player, point, BEERUS_REACH, true);
        }
        DMZSparking.LOGGER.info("[Travel] operator travel, {} -> {} | {}",
            what, safe.at() == null ? "NONE" : "POINT", safe.line());
        if (safe.at() == null) {
            player.m_5661_(Component.m_237115_("message.dmzsparking.time_machine.no_safe_ground_to_set_you").m_130940_(ChatFormatting.RED), true);
            return null;
        }
        return new Landing(level, BlockPos.m_274446_(safe.at()), message);
    }

    /**
     * The saved point counts only when the stored dimension string equals this key's id. Example:
     * a stored "minecraft:overworld" gives a kept point for an overworld trip, while any other
     * destination gets null and goes to spawn. storeReturnPath always writes all four keys
     * together, so a matching id means x, y and z are there too.
     */
    private static BlockPos returnSpot(ServerPlayer player, ServerLevel destination, ResourceKey<Level> key) {
        CompoundTag marker = player.getPersistentData();
        BlockPos kept = marker.m_128441_(ARENA_BACK_D) && marker.m_128461_(ARENA_BACK_D)
            .equals(key.m_135782_().toString())
            ? new BlockPos(marker.m_128451_(ARENA_BACK_X), marker.m_128451_(ARENA_BACK_Y),
                marker.m_128451_(ARENA_BACK_Z))
            : null;
        return landing(player, destination, kept, "ferry");
    }

    // Ponto guardado, se la houver chao seguro; senao chao seguro perto do
    // spawn do mundo; senao null.
    private static BlockPos landing(ServerPlayer player, ServerLevel destination, BlockPos kept,
                                    String what) {
        // The saved point is searched only when it lies inside the world's bounds, and then
        // narrowly, within KEPT_REACH. The spawn search, in the freer form within SPAWN_REACH, is
        // skipped when the saved point already gave ground. Its null then shows as "not needed" in
        // the log.
        EarthLanding.Spot near = kept != null && destination.m_46739_(kept)
            ? EarthLanding.nearestNow(destination, player, kept, KEPT_REACH, false)
            : null;
        EarthLanding.Spot spawn = near != null && near.at() != null ? null
            : EarthLanding.nearestNow(destination, player, destination.m_220360_(), SPAWN_REACH, true);
        // Example: a saved point exists but has no ground nearby, and spawn has ground. That gives
        // choose(true, false, true), which is SPAWN, and the spawn result is used.
        Source source = choose(kept != null, near != null && near.at() != null,
            spawn != null && spawn.at() != null);
        DMZSparking.LOGGER.info("[Travel] {} into {} -> {} | kept: {} | spawn: {}",
            what, destination.m_46472_().m_135782_(), source,
            near == null ? (kept == null ? "none" : kept.m_123344_() + " outside the world") : near.line(),
            spawn == null ? "not needed" : spawn.line());
        // KEPT is chosen only when near found a block, and SPAWN only when spawn did, so neither
        // case reads a null result.
        return switch (source) {
            case KEPT -> BlockPos.m_274446_(near.at());
            case SPAWN -> BlockPos.m_274446_(spawn.at());
            case NONE -> null;
        };
    }

    /** De onde vem o ponto de pouso. */
    enum Source { KEPT, SPAWN, NONE }

    /**
     * The saved point wins only when it exists and proved safe. A safe flag without a saved point
     * still falls to spawn. With neither safe, the result is NONE, and callers then refuse to move
     * the player.
     */
    static Source choose(boolean hasKept, boolean keptSafe, boolean spawnSafe) {
        if (hasKept && keptSafe) return Source.KEPT;
        return spawnSafe ? Source.SPAWN : Source.NONE;
    }

    /** Testes das regras de pouso: devolve os erros achados, ou texto vazio. */
    public static String probe() {
        // Runs without touching a world. It checks the choose table, a set of EarthLanding.safe
        // argument patterns, and EarthLanding's own probes. Every failed rule adds one line, and
        // the lines are joined with "; ", so an empty string means everything passed.
        List<String> wrong = new ArrayList<>();
        if (choose(true, true, true) != Source.KEPT || choose(true, true, false) != Source.KEPT)
            wrong.add("a safe kept spot is not taken first");
        if (choose(true, false, true) != Source.SPAWN
            || choose(false, false, true) != Source.SPAWN
            || choose(false, true, true) != Source.SPAWN)
            wrong.add("without a safe kept spot the world spawn's safe place is not taken");
        if (choose(true, false, false) != Source.NONE || choose(false, false, false) != Source.NONE)
            wrong.add("with nothing safe he is moved anyway - the old fixed height");
        // Adds an error only when EarthLanding.safe accepts a case that must be refused.
        BiConsumer<String, Boolean> unsafe = (what, got) -> {
            if (got) wrong.add("taken as safe: " + what);
        };
        unsafe.accept("in lava", EarthLanding.safe(true, true, true, false, true, true));
        unsafe.accept("on lava", EarthLanding.safe(true, false, false, false, true, true));
        unsafe.accept("in fire on stone", EarthLanding.safe(true, false, true, true, false, true));
        unsafe.accept("on magma or a campfire", EarthLanding.safe(true, false, false, true, true, true));
        unsafe.accept("over nothing", EarthLanding.safe(true, false, false, false, false, true));
        unsafe.accept("under the world", EarthLanding.safe(true, false, false, true, false, false));
        unsafe.accept("in water", EarthLanding.safe(true, true, false, true, false, true));
        unsafe.accept("a block at the head", EarthLanding.safe(false, false, false, true, false, true));
        // The only argument pattern here that must be accepted. Refusing it is reported as an
        // error.
        if (!EarthLanding.safe(true, false, false, true, false, true))
            wrong.add("dry stone with the head free is refused");
        String harms = EarthLanding.probeHarms();
        if (!harms.isEmpty()) wrong.add(harms);
        // Runs the edge probe of the near search for the saved-point radius and for the pod/Beerus
        // radius.
        for (int reach : new int[]{KEPT_REACH, BEERUS_REACH}) {
            String edge = EarthLanding.probeNear(reach);
            if (!edge.isEmpty()) wrong.add(edge);
        }
        return String.join("; ", wrong);
    }

    /**
     * The same block where upkeep stands future Trunks.
     */
    public static BlockPos machineSpot() {
        return TRUNKS_SPOT;
    }

    // Constroi a cidade em volta da chegada no futuro e procura chao seguro nela.
    static BlockPos futureArrival(ServerPlayer player, ServerLevel future, String what) {
        // The city chunks around ARRIVAL are built first, so the narrow search within KEPT_REACH
        // looks at finished ground. The count of chunks built is only logged. Null means no safe
        // block was found, and both the time machine and the "zukunft" route then refuse the trip.
        int built = CityBuilder.buildAround(future, ARRIVAL, KEPT_REACH);
        EarthLanding.Spot safe = EarthLanding.nearestNow(future, player, ARRIVAL, KEPT_REACH, false);
        DMZSparking.LOGGER.info("[TimeMachine] {} into the future -> {} | city chunks built now: {} | {}",
            what, safe.at() == null ? "NONE" : "POINT", built, safe.line());
        return safe.at() == null ? null : BlockPos.m_274446_(safe.at());
    }

    // Chegada dos espiritos no otherworld.
    public static BlockPos otherworldArrival() {
        // The spirit arrival vector, turned into the block that contains it.
        return BlockPos.m_274446_(OtherworldDimension.SPIRIT_ARRIVAL);
    }

    // Guarda de onde o jogador saiu, para a volta.
    private static void storeReturnPath(ServerPlayer player, BlockPos at, ResourceKey<Level> world) {
        // Overwrites any earlier return point. Only the latest world change is remembered.
        CompoundTag marker = player.getPersistentData();
        marker.m_128405_(ARENA_BACK_X, at.m_123341_());
        marker.m_128405_(ARENA_BACK_Y, at.m_123342_());
        marker.m_128405_(ARENA_BACK_Z, at.m_123343_());
        marker.m_128359_(ARENA_BACK_D, world.m_135782_().toString());
    }

    // Maquina do tempo: para o futuro, guardando o ponto de saida, ou de volta
    // a esse ponto na Terra.
    private static boolean travel(ServerPlayer player) {
        // Every level other than the future counts as outbound, and the future returns to the
        // overworld. The teleport is done here directly, not through setDown, so no ARENA_* return
        // point is written and the sounds use pitch 1.6.
        boolean toward = player.m_9236_().m_46472_() != FUTURE;
        ServerLevel destination = player.f_8924_.m_129880_(toward ? FUTURE : Level.f_46428_);
        if (destination == null) {
            player.m_5661_(Component.m_237115_("message.dmzsparking.time_machine.the_machine_will_not_start").m_130940_(ChatFormatting.RED), true);
            DMZSparking.LOGGER.warn("[TimeMachine] Target level missing (outbound={}).", toward);
            return false;
        }

        CompoundTag marker = player.getPersistentData();
        BlockPos target;
        if (toward) {
            target = futureArrival(player, destination, "time machine");
            if (target == null) {
                player.m_5661_(Component.m_237115_("message.dmzsparking.time_machine.no_safe_ground_to_set_you").m_130940_(ChatFormatting.RED), true);
                return false;
            }
            // Saved only after ground in the future was found, so a refused trip keeps the old
            // return point. The world is not saved with it. Example: leaving from another
            // dimension at (100, 40, 20) makes the return trip try (100, 40, 20) in the overworld.
            marker.m_128405_(BACK_X, player.m_146903_());
            marker.m_128405_(BACK_Y, player.m_146904_());
            marker.m_128405_(BACK_Z, player.m_146907_());
        } else {
            // Only BACK_X is checked, because travel always writes all three keys together. With
            // no saved point, landing falls to ground near the overworld spawn.
            target = landing(player, destination,
                marker.m_128441_(BACK_X)
                    ? new BlockPos(marker.m_128451_(BACK_X), marker.m_128451_(BACK_Y), marker.m_128451_(BACK_Z))
                    : null,
                "time machine");
            if (target == null) {
                player.m_5661_(Component.m_237115_("message.dmzsparking.time_machine.no_safe_ground_to_set_you").m_130940_(ChatFormatting.RED), true);
                return false;
            }
        }
        // Played before the teleport, while the player's level is still the old one.
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 0.8F, 1.6F);
        player.m_8999_(destination, target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5,
            player.m_146908_(), player.m_146909_());
        destination.m_5594_(null, target, SoundEvents.f_11736_, SoundSource.PLAYERS, 0.8F, 1.6F);
        player.m_5661_(Component.m_237115_(toward
            ? "gui.dmzsparking.menu.routes.target.time_machine.there.desc"
            : "gui.dmzsparking.menu.routes.target.time_machine.back.desc")
            .m_130940_(ChatFormatting.AQUA), true);
        return true;
    }

    /**
     * Runs after a dimension change, like the login handler below. Both pass the player to the
     * same queued upkeep.
     */
    @SubscribeEvent
    public static void arrived(PlayerEvent.PlayerChangedDimensionEvent incoming) {
        upkeep(incoming.getEntity());
    }

    @SubscribeEvent
    public static void loggedIn(PlayerEvent.PlayerLoggedInEvent incoming) {
        upkeep(incoming.getEntity());
    }

    /**
     * Only server players are handled. The level is captured at event time. The work then runs
     * later on the server's task queue, and any Throwable is caught and logged so a failed
     * placement does not escape the task.
     */
    private static void upkeep(Player subject) {
        if (!(subject instanceof ServerPlayer player)) return;
        // Roda depois, na fila do servidor.
        ServerLevel level = player.m_284548_();
        level.m_7654_().execute(() -> {
            try {
                upkeep(level);
            } catch (Throwable t) {
                DMZSparking.LOGGER.error("[TimeMachine] Arrival in {} failed.", level.m_46472_().m_135782_(), t);
            }
        });
    }

    // Poe os personagens do mundo em que alguem chegou.
    public static void upkeep(ServerLevel level) {
        // Picks the work by the level's key. Any other level gets nothing. This runs on every
        // arrival and login, so put must be safe to repeat, and the Progress entries make it so.
        if (level.m_46472_() == SACRED_LEVEL) {
            placeShin(level);
        } else if (level.m_46472_() == FUTURE) {
            // The city around Mai's spot is built before she is placed, so she stands in finished
            // surroundings.
            CityBuilder.buildAround(level, MAI_SPOT, 2);
            put(level, MAI_SPOT, "mai", "saga_future_mai", "saga_future_mai");
            put(level, TRUNKS_SPOT, "trunks", "saga_trunks", "saga_ftrunks_base");
        } else if (level.m_46472_() == PalaceLevel.DIMENSION) {
            put(level, PalaceLevel.ZENO_SPOT, "zeno", "dmzsparking_zeno", "dmzsparking_zeno");
            put(level, PalaceLevel.GUARD_LEFT, "zeno_guard_left", "dmzsparking_zeno_guard", "dmzsparking_zeno_guard");
            put(level, PalaceLevel.GUARD_RIGHT, "zeno_guard_right", "dmzsparking_zeno_guard", "dmzsparking_zeno_guard");
            put(level, PalaceLevel.PRIEST, "grand_priest", "dmzsparking_grand_priest", "dmzsparking_grand_priest");
        } else if (level.m_46472_() == ShinGate.Worlds.REALM) {
            // The Shin figure follows the gate's current position. A null gate places nothing.
            BlockPos gate = ShinGate.standing(level);
            if (gate != null) put(level, gate, "shin", "saga_shin", "saga_shin");
        }
    }

    // No mundo sagrado o Shin fica so por conta do NearEntityPlacer: tira do
    // registro e do mundo os Shin que esta maquina tinha posto.
    private static void placeShin(ServerLevel level) {
        // Removes the "shin" and "shin@..." entries and marks the data dirty only if something was
        // removed. Marked Shin NPCs are then swept from this level. Progress belongs to this
        // level's data storage, so Shin entries recorded in the gate realm are not touched.
        // Nothing is logged when neither step changed anything.
        Progress m = marker(level);
        boolean listed = m.placed.removeIf(e -> e.equals("shin") || e.startsWith("shin@"));
        if (listed) m.m_77762_();
        int removed = EntitySweep.sweep(level.m_142646_().m_142273_(),
                e -> e instanceof QuestNPCEntity n
                && retiredShin(e.m_19880_().contains(MARKER), n.getNpcId()));
        if (listed || removed > 0) DMZSparking.LOGGER.info(
            "[TimeMachine] Shin is NearEntityPlacer's alone - took back {} Shin(s) this machine had set in {}.",
            removed, level.m_46472_().m_135782_());
    }

    // So o Shin marcado por esta maquina e tirado.
    public static boolean retiredShin(boolean machineMarked, String npcId) {
        // Both conditions are needed. Example: retiredShin(false, "shin") is false, so a Shin
        // without the tag stays.
        return machineMarked && "shin".equals(npcId);
    }

    /**
     * Name of the saved data in each level's own storage. Every level keeps its own set.
     */
    private static final String PROGRESS_KEY = "dmzsparking_figuren";

    // Poe o personagem uma vez por ponto; se ja esta posto, so atualiza modelo e
    // textura. Antes de por, tira as copias deste id que a maquina deixou.
    private static void put(ServerLevel level, BlockPos at, String npcId, String model, String textureFile) {
        // Entries take the form npcId@x,y,z, for example "trunks@128,64,-7". A known entry spawns
        // nothing. It only brings marked NPCs with this id up to the given model and texture. That
        // decision rests on the entry alone, so if no such entity is loaded the loop finds nothing
        // and returns.
        Progress m = marker(level);
        String entry = npcId + "@" + at.m_123341_() + "," + at.m_123342_() + "," + at.m_123343_();
        if (m.placed.contains(entry)) {
            for (Entity e : level.m_142646_().m_142273_())
                if (e.m_19880_().contains(MARKER) && e instanceof QuestNPCEntity n && npcId.equals(n.getNpcId())
                        && (!model.equals(n.getNpcModel()) || !textureFile.equals(n.getNpcTexture()))) {
                    n.setNpcModel(model);
                    n.setNpcTexture(textureFile);
                    DMZSparking.LOGGER.info(
                        "[TimeMachine] {} in {} now wears {}.",
                        npcId, level.m_46472_().m_135782_(), model);
                }
            return; // ja esta de pe
        }
        // A new spot for the same id drops the id's older entries, such as a Shin gate that moved.
        // It also sweeps every marked NPC with this id from the level, so only one copy remains.
        // The count only feeds the log.
        m.placed.removeIf(e -> e.equals(npcId) || e.startsWith(npcId + "@"));
        int removed = 0;
        removed += EntitySweep.sweep(level.m_142646_().m_142273_(), entity ->
            entity.m_19880_().contains(MARKER)
                && entity instanceof QuestNPCEntity n
                && npcId.equals(n.getNpcId()));
        // A missing registry entry or a created entity that is not a QuestNPCEntity ends here with
        // a warning, before anything is added to the world.
        EntityType<?> variant = ForgeRegistries.ENTITY_TYPES.getValue(QUEST_NPC);
        Entity spawned = variant == null ? null : variant.m_20615_(level);
        if (!(spawned instanceof QuestNPCEntity npc)) {
            DMZSparking.LOGGER.warn("[TimeMachine] {} is not registered.", QUEST_NPC);
            return;
        }
        npc.setNpcId(npcId);
        npc.setNpcModel(model);
        npc.setNpcTexture(textureFile);
        // Centred on the block, facing yaw 180 with pitch 0. The home position is the same x and
        // z.
        npc.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 180F, 0.0F);
        npc.setHomePosition(at.m_123341_() + 0.5, at.m_123343_() + 0.5);
        // Tagged so later calls recognise the NPC, and made persistent so it does not despawn.
        npc.m_20049_(MARKER);
        npc.m_21530_();
        // Certos blocos no ponto dos pes sao tirados antes de por o personagem.
        Block block = level.m_8055_(at).m_60734_();
        if (block == Blocks.f_50330_ || block == Blocks.f_50090_ || block == Blocks.f_50268_)
            level.m_7731_(at, Blocks.f_50016_.m_49966_(), 2);
        // When the world rejects the entity, no entry is recorded, so the next arrival tries
        // again.
        if (!level.m_7967_(npc)) {
            DMZSparking.LOGGER.warn("[TimeMachine] {} could not be placed in {}.", npcId, level.m_46472_().m_135782_());
            return;
        }
        // Recorded only after a successful spawn. setDirty makes the level save the new entry.
        m.placed.add(entry);
        m.m_77762_();
        DMZSparking.LOGGER.info(
            "[TimeMachine] {} stands in {} at {} as {} | below {}, feet {}, head {}{}.",
            npcId, level.m_46472_().m_135782_(), at, model, level.m_8055_(at.m_7495_()).m_60734_(),
            level.m_8055_(at).m_60734_(), level.m_8055_(at.m_6630_(2)).m_60734_(),
            removed == 0 ? "" : " (" + removed + " duplicates removed)");
    }

    /**
     * Loads the level's saved set, or creates an empty one when none is stored.
     */
    private static Progress marker(ServerLevel level) {
        return level.m_8895_().m_164861_(Progress::load, Progress::new, PROGRESS_KEY);
    }

    /**
     * Saved data for one level: the set of npcId@x,y,z entries that put has placed there.
     */
    public static final class Progress extends SavedData {

        final Set<String> placed = new HashSet<>();

        static Progress load(CompoundTag t) {
            Progress m = new Progress();
            // Type 8 is the NBT string tag. A "placed" key that is absent or of another type reads
            // as an empty list.
            ListTag entries = t.m_128437_("placed", 8);
            for (int i = 0; i < entries.size(); i++) m.placed.add(entries.m_128778_(i));
            return m;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag t) {
            ListTag entries = new ListTag();
            for (String s : placed) entries.add(StringTag.m_129297_(s));
            t.m_128365_("placed", entries);
            return t;
        }
    }
}
