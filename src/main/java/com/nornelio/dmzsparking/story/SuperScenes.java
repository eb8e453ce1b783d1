/*
 * Stages the story fights of the Super-era sagas and the arcs registered beside them. A static
 * table maps each quest id to a Scene built by chained setters, and the arc tables fill it once at
 * class load through at(). Each server tick, tick() passes the player's story status through the
 * arc hooks and then fight(), which keeps one Fight per player UUID in FIGHTS, turns the share of
 * enemy health left into beats, and spawns, lays down, removes or walks home the scene's figures.
 * When the enemy goes down, onDown and onEnded speak the closing lines and send the enemy and its
 * companions off, and onCompleted plays the lines that follow a quest. Forge events drop fight
 * state on logout, dimension change and server stop, while selfTest and the checkers it calls
 * validate the tables and the beat arithmetic.
 */
package com.nornelio.dmzsparking.story;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.common.Mod;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.Vec3;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.quest.SuperSagas;
import java.util.LinkedHashSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import com.dragonminez.common.init.MainParticles;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.origin.RitualS2CPacket;
import com.nornelio.dmzsparking.place.SuperDragonBalls;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SuperScenes {

    /**
     * Quest-id prefixes, one per saga; a quest id is a prefix plus its number, so S1 with 2 gives
     * "dmzsparking_s1_beerus:2". The prefixes from S8 on carry no mod namespace.
     */
    static final String S1 = "dmzsparking_s1_beerus:";
    static final String S2 = "dmzsparking_s2_rof:";
    static final String S3 = "dmzsparking_s3_u7vsu6:";
    static final String S4 = "dmzsparking_s4_black:";
    static final String S5 = "dmzsparking_s5_top:";
    static final String S6 = "dmzsparking_s6_broly:";
    static final String S7 = "dmzsparking_s7_superhero:";
    static final String S8 = "android_saga:";
    static final String S9 = "future_saga:";
    static final String S10 = "buu_saga:";
    static final String S11 = "daima_saga:";
    static final String SG = "gt_saga:";
    static final String SM = "movies_saga:";

    /**
     * The index in this list is the saga number used throughout (0 is the Beerus arc, 2 Universe
     * 6, 4 the Tournament of Power). saga() tests the prefixes in this order and takes the first
     * that matches, and SHORT and SIZES must keep the same order.
     */
    static final List<String> SAGAS = List.of(
            S1, S2, S3, S4, S5, S6, S7, S8, S9, S10, S11, SG, SM);
    /**
     * Short saga names at the same indices as SAGAS; they form the line-key base
     * "super.<short>.<n>" in at() and the record key "superTold.<short>" in toldKey.
     */
    static final List<String> SHORT = List.of(
            "beerus", "rof", "u6", "black", "top", "broly", "hero",
            "android", "future", "buu", "daima", "gt", "movies");
    /**
     * Quest count of each saga, at the same indices as SAGAS. check and ends reject a quest
     * numbered above it, and selfTest sums the directed ones to predict the size of SCENES; the
     * Tournament of Power, for example, holds quests 1 to 35.
     */
    static final int[] SIZES = {11, 9, 8, 12, 35, 5, 5,
            22, 7, 42, 17, 46, 40};

    /**
     * Holds every index from 0 to 12, so every saga counts as directed. check requires each
     * scene's saga to be in this set, and ends() runs its per-quest loop only for sagas outside
     * it.
     */
    static final Set<Integer> DIRECTED = Set.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
    /**
     * These two strings match the literal "superTold." prefix that toldKey builds and the
     * "superBeat" key under which fight() saves and resumes beats.
     */
    static final String TOLD = "superTold.";
    static final String RESUME = "superBeat";

    /**
     * Maps each figure key to the entity type id it is spawned as. This table is merged with
     * GtRegie.TYPES by joined(), and the result goes through MovieRegie.withFilms. Several keys
     * share one body, such as "attendant" and "zenoguard". place(), home(), arrive() and
     * finisher() look up a figure's type here. depart() and removeFigures() sweep only the keys
     * listed here.
     */
    static final Map<String, String> TYPE = MovieRegie.withFilms(joined(GtRegie.TYPES, Map.ofEntries(
            Map.entry("goku_ssj", "dragonminez:saga_goku_end_ssj"),
            Map.entry("goku_ssj3", "dragonminez:saga_goku_end_ssj3"),
            Map.entry("goku_ssj2", "dragonminez:saga_goku_end_ssj2"),
            Map.entry("vegeta_ssj", "dragonminez:saga_vegeta_end_ssj"),
            Map.entry("gohan", "dragonminez:saga_gohan_end_ultimate"),
            Map.entry("piccolo", "dragonminez:saga_piccolo"),
            Map.entry("a18", "dragonminez:saga_a18"),
            Map.entry("whis", "dmzsparking:saga_whis"),
            Map.entry("beerus", "dmzsparking:saga_beerus"),
            Map.entry("gotenks", "dragonminez:saga_gotenks"),
            Map.entry("tien", "dragonminez:saga_tien_t23"),
            Map.entry("goku_super", "dmzsparking:saga_super_goku"),
            Map.entry("goku_gi", "dragonminez:saga_goku_end_base"),
            Map.entry("goku_ssg", "dmzsparking:saga_super_goku_ssg"),
            Map.entry("goku_whis", "dmzsparking:saga_super_goku_whis"),
            Map.entry("vegeta_whis", "dmzsparking:saga_super_vegeta_whis"),
            Map.entry("vegeta_super", "dmzsparking:saga_super_vegeta"),
            Map.entry("champa_super", "dmzsparking:saga_super_champa"),
            Map.entry("vados_super", "dmzsparking:saga_super_vados"),
            Map.entry("buu", "dragonminez:saga_buufat"),
            Map.entry("bulma_super", "dragonminez:saga_bulma"),
            Map.entry("jaco_super", "dmzsparking:saga_super_jaco"),
            Map.entry("zuno_super", "dmzsparking:saga_super_zuno"),
            Map.entry("zeno", "dmzsparking:saga_super_zeno"),
            Map.entry("priest", "dmzsparking:saga_super_grand_priest"),
            Map.entry("zenoguard", "dmzsparking:saga_super_zeno_guard"),
            Map.entry("attendant", "dmzsparking:saga_super_zeno_guard"),
            Map.entry("goku_ssb", "dmzsparking:saga_super_goku_ssb"),
            Map.entry("vegeta_ssb", "dmzsparking:saga_super_vegeta_ssb"),
            Map.entry("ftrunks", "dragonminez:saga_ftrunks_base"),
            Map.entry("ftrunks_ssj", "dragonminez:saga_ftrunks_ssj"),
            Map.entry("vegito_blue", "dmzsparking:saga_super_vegito_ssb"),
            Map.entry("black_rose", "dmzsparking:saga_goku_black_rose"),
            Map.entry("zamasu", "dmzsparking:saga_zamasu"),
            Map.entry("fmai", "dmzsparking:saga_super_future_mai"),
            Map.entry("gowasu", "dmzsparking:saga_super_gowasu"),
            Map.entry("fzeno", "dmzsparking:saga_super_future_zeno"),
            Map.entry("broly_ikari", "dmzsparking:saga_super_broly_ikari"),
            Map.entry("broly_giant", "dmzsparking:saga_super_broly_giant"),
            Map.entry("broly_ssj", "dmzsparking:saga_super_broly_ssj"),
            Map.entry("broly_lssj", "dmzsparking:saga_super_broly_lssj"),
            Map.entry("paragus", "dmzsparking:saga_mv_paragus"),
            Map.entry("freezer", "dragonminez:saga_frieza_fp"),
            Map.entry("gogeta", "dmzsparking:saga_super_gogeta"),
            Map.entry("gogeta_ssb", "dmzsparking:saga_super_gogeta_ssb"),
            Map.entry("videl", "dragonminez:saga_videl"),
            Map.entry("gohan_sh", "dragonminez:saga_gohan_end_base"),
            Map.entry("gohan_sh_ssj", "dragonminez:saga_gohan_end_ssj"),
            Map.entry("gohan_ult", "dragonminez:saga_gohan_end_ultimate"),
            Map.entry("gohan_beast", "dmzsparking:saga_super_gohan_beast"),
            Map.entry("piccolo_orange", "dmzsparking:saga_super_piccolo_orange"),
            Map.entry("piccolo_giant", "dmzsparking:saga_super_piccolo_giant"),
            Map.entry("goten", "dragonminez:saga_goten"),
            Map.entry("trunks_kid", "dragonminez:saga_kid_trunks"),
            Map.entry("gamma1", "dmzsparking:saga_super_gamma1"),
            Map.entry("gamma2", "dmzsparking:saga_super_gamma2"),
            Map.entry("krillin", "dragonminez:saga_krillin"),
            Map.entry("freezer_golden", "dmzsparking:saga_rof_golden_frieza"),
            Map.entry("pilaf", "dmzsparking:saga_super_pilaf"),
            Map.entry("mai", "dmzsparking:saga_super_mai"),
            Map.entry("shu", "dmzsparking:saga_super_shu"),
            Map.entry("sorbet", "dmzsparking:saga_rof_sorbet"),
            Map.entry("tagoma", "dmzsparking:saga_rof_tagoma"),
            Map.entry("gohan_super", "dmzsparking:saga_super_gohan"),
            Map.entry("gohan_ssj", "dmzsparking:saga_super_gohan_ssj"),
            Map.entry("tien_super", "dmzsparking:saga_super_tien"),
            Map.entry("roshi_super", "dmzsparking:saga_super_roshi"),
            Map.entry("frog", "dragonminez:ginyu_frog"),
            Map.entry("soldier1", "dragonminez:saga_friezasoldier01"),
            Map.entry("soldier2", "dragonminez:saga_friezasoldier02"),
            Map.entry("soldier3", "dragonminez:saga_friezasoldier03"),
            Map.entry("frieza_base", "dragonminez:saga_frieza_base"),
            Map.entry("goku_mid", "dragonminez:saga_goku_mid_base"),
            Map.entry("goku_mid_ssj", "dragonminez:saga_goku_mid_ssj"),
            Map.entry("gohan_mid", "dragonminez:saga_gohan_mid_base"),
            Map.entry("gohan_mid_ssj", "dragonminez:saga_gohan_mid_ssj"),
            Map.entry("gohan_mid_ssj2", "dragonminez:saga_gohan_mid_ssj2"),
            Map.entry("vegeta_mid_ssj", "dragonminez:saga_vegeta_mid_ssj"),
            Map.entry("piccolo_kami", "dragonminez:saga_piccolo_kami"),
            Map.entry("yamcha", "dragonminez:saga_yamcha"),
            Map.entry("chichi", "dragonminez:saga_chichi"),
            Map.entry("bulma_android", "dmzsparking:saga_bulma_android"),
            Map.entry("gero", "dragonminez:saga_drgero"),
            Map.entry("a16", "dragonminez:saga_a16"),
            Map.entry("a17", "dragonminez:saga_a17"),
            Map.entry("a19", "dragonminez:saga_a19"),
            Map.entry("king_cold", "dragonminez:saga_king_cold"),
            Map.entry("mecha_frieza", "dragonminez:saga_mecha_frieza"),
            Map.entry("cell_imperfect", "dragonminez:saga_cell_imperfect"),
            Map.entry("cell_semiperfect", "dragonminez:saga_cell_semiperfect"),
            Map.entry("cell_perfect", "dragonminez:saga_cell_perfect"),
            Map.entry("cell_superperfect", "dragonminez:saga_cell_superperfect"),
            Map.entry("satan", "dragonminez:saga_mr_satan"),
            Map.entry("announcer", "dragonminez:saga_world_tournament_announcer"),
            Map.entry("fgohan", "dragonminez:saga_fgohan_base"),
            Map.entry("fgohan_ssj", "dragonminez:saga_fgohan_ssj"),
            Map.entry("youngtrunks", "dragonminez:saga_ftrunks_kid_base"),
            Map.entry("youngtrunks_ssj", "dragonminez:saga_ftrunks_kid_ssj"),
            Map.entry("survivora", "dmzsparking:scene_civilian"),
            Map.entry("survivorb", "dmzsparking:scene_civilian"),
            Map.entry("gohan_top", "dmzsparking:saga_super_gohan_top"),
            Map.entry("goku_ui", "dmzsparking:saga_super_goku"),
            Map.entry("goku_mui", "dmzsparking:saga_super_goku"),
            Map.entry("vegeta_ssbe", "dmzsparking:saga_super_vegeta_ssb"),
            Map.entry("goku_ssbk", "dmzsparking:saga_super_goku_ssb"),
            Map.entry("hit", "dmzsparking:saga_hit_top"),
            Map.entry("cabba", "dmzsparking:saga_u6_cabba_top"),
            Map.entry("toppo", "dmzsparking:saga_tk_toppo"),
            Map.entry("jiren", "dmzsparking:saga_jiren"),
            Map.entry("chaozu", "dragonminez:saga_chaoz"),
            Map.entry("frieza", "dragonminez:saga_frieza_fp"),
            Map.entry("frieza_golden", "dmzsparking:saga_rof_golden_frieza"),
            Map.entry("kefla", "dmzsparking:saga_tk_kefla"),
            Map.entry("caulifla", "dmzsparking:saga_tk_caulifla"),
            Map.entry("kale", "dmzsparking:saga_tk_kale"),
            Map.entry("bandit", "dragonminez:bandit"),
            Map.entry("student", "dmzsparking:saga_top_student"),
            Map.entry("assassin", "dmzsparking:saga_top_assassin"),
            Map.entry("goku_farmer", "dmzsparking:saga_super_goku_farmer"),
            Map.entry("a18_party", "dmzsparking:saga_super_a18_party"),
            Map.entry("a17_ranger", "dmzsparking:saga_super_a17_ranger"),
            Map.entry("a18_top", "dmzsparking:saga_super_a18_top"),
            Map.entry("goku_sab", "dmzsparking:saga_super_goku_sab"),
            Map.entry("vegeta_jacke", "dmzsparking:saga_super_vegeta_jacke"),
            Map.entry("goku_bu", "dragonminez:saga_goku_end_base"),
            Map.entry("goku_bu_ssj", "dragonminez:saga_goku_end_ssj"),
            Map.entry("goku_bu_ssj2", "dragonminez:saga_goku_end_ssj2"),
            Map.entry("goku_bu_ssj3", "dragonminez:saga_goku_end_ssj3"),
            Map.entry("vegeta_bu", "dragonminez:saga_vegeta_end_base"),
            Map.entry("vegeta_bu_ssj", "dragonminez:saga_vegeta_end_ssj"),
            Map.entry("vegeta_bu_ssj2", "dragonminez:saga_vegeta_end_ssj2"),
            Map.entry("vegeta_bu_majin", "dragonminez:saga_vegeta_majin"),
            Map.entry("gohan_bu", "dragonminez:saga_gohan_end_base"),
            Map.entry("gohan_bu_ssj", "dragonminez:saga_gohan_end_ssj"),
            Map.entry("gohan_bu_ult", "dragonminez:saga_gohan_end_ultimate"),
            Map.entry("goten_bu", "dragonminez:saga_goten"),
            Map.entry("goten_bu_ssj", "dragonminez:saga_goten_ssj"),
            Map.entry("trunks_bu", "dragonminez:saga_kid_trunks"),
            Map.entry("trunks_bu_ssj", "dragonminez:saga_kid_trunks_ssj"),
            Map.entry("piccolo_bu", "dragonminez:saga_piccolo"),
            Map.entry("krillin_bu", "dragonminez:saga_krillin"),
            Map.entry("a18_bu", "dragonminez:saga_a18"),
            Map.entry("videl_bu", "dragonminez:saga_videl"),
            Map.entry("shin_bu", "dragonminez:saga_shin"),
            Map.entry("kibito_bu", "dragonminez:saga_kibito"),
            Map.entry("kibitokai_bu", "dragonminez:saga_shin"),
            Map.entry("babidi_bu", "dragonminez:saga_babidi"),
            Map.entry("dabura_bu", "dragonminez:saga_dabura"),
            Map.entry("spopovich_bu", "dragonminez:saga_spopovitch"),
            Map.entry("puipui_bu", "dragonminez:saga_puipui"),
            Map.entry("yakon_bu", "dragonminez:saga_yakon"),
            Map.entry("buufat_bu", "dragonminez:saga_buufat"),
            Map.entry("evilbuu_bu", "dragonminez:saga_evilbuu"),
            Map.entry("superbuu_bu", "dragonminez:saga_superbuu"),
            Map.entry("superbuu_bu_gotenks", "dragonminez:saga_superbuu_gotenks"),
            Map.entry("superbuu_bu_gohan", "dragonminez:saga_superbuu_gohan"),
            Map.entry("kidbuu_bu", "dragonminez:saga_kidbuu"),
            Map.entry("satan_bu", "dragonminez:saga_mr_satan"),
            Map.entry("gotenks_bu", "dragonminez:saga_gotenks"),
            Map.entry("gotenks_bu_ssj", "dragonminez:saga_gotenks_ssj"),
            Map.entry("gotenks_bu_ssj3", "dragonminez:saga_gotenks_ssj3"),
            Map.entry("vegetto_bu", "dragonminez:saga_vegetto_ssj"),
            Map.entry("goku_dm", "dragonminez:saga_goku_mini"),
            Map.entry("goku_dm_ssj4", "dragonminez:saga_goku_mini_ssj4"),
            Map.entry("goku_dm_big", "dragonminez:saga_goku_daima"),
            Map.entry("vegeta_dm", "dragonminez:saga_vegeta_mini"),
            Map.entry("vegeta_dm_ssj3", "dragonminez:saga_vegeta_mini_ssj3"),
            Map.entry("vegeta_dm_big", "dragonminez:saga_vegeta_daima"),
            Map.entry("glorio_dm", "dragonminez:saga_glorio"),
            Map.entry("bandit_dm", "dragonminez:bandit"),
            Map.entry("tamagami_dm3", "dragonminez:saga_tamagami_3"),
            Map.entry("tamagami_dm2", "dragonminez:saga_tamagami_2"),
            Map.entry("tamagami_dm1", "dragonminez:saga_tamagami_1"),
            Map.entry("majin_dm_kuu", "dragonminez:saga_majin_kuu"),
            Map.entry("majin_dm_duu", "dragonminez:saga_majin_duu"),
            Map.entry("soldier_dm", "dragonminez:saga_gomah_soldier_1"),
            Map.entry("gomah_dm", "dragonminez:saga_gomah_mini"),
            Map.entry("gomah_dm_eye", "dragonminez:saga_gomah_third_eye"))));

    /** Merges two figure tables; a figure given two different bodies is an error. */
    private static Map<String, String> joined(Map<String, String> more, Map<String, String> base) {
        // Copies the base table first. A key that both tables hold with the same body keeps base's
        // entry and throws nothing.
        Map<String, String> all = new HashMap<>(base);
        more.forEach((k, v) -> {
            // putIfAbsent returns the body already present, or null when the key is new. Only a
            // present and different body throws, as when "goku_ssj" would map to two different ids
            // in the two tables.
            if (all.putIfAbsent(k, v) != null && !all.get(k).equals(v)) {
                throw new IllegalStateException("super: the figure " + k + " has two bodies");
            }
        });
        // Map.copyOf returns an unmodifiable map that rejects null keys and values.
        return Map.copyOf(all);
    }

    /**
     * Gods and watchers that may stand only as rivals. check requires every rival to be listed
     * here and forbids a listed figure to be the scene's fighter, so these figures watch but never
     * fight.
     */
    static final Set<String> ONLOOKERS = Set.of(
            "whis", "beerus", "champa_super", "vados_super", "gowasu",
            "zamasu", "freezer", "paragus", "tagoma", "zeno", "priest",
            "toppo", "jiren");
    /**
     * The ring dimensions. selfTest asserts there are exactly these three and that "zeno_expo" is
     * among them.
     */
    static final Set<ResourceLocation> RINGS = Set.of(
            ResourceLocation.fromNamespaceAndPath("dmzsparking", "universal_arena"),
            ResourceLocation.fromNamespaceAndPath("dmzsparking", "null_realm"),
            ResourceLocation.fromNamespaceAndPath("dmzsparking", "zeno_expo"));
    static final String QUEST_NPC = "dragonminez:quest_npc";
    /**
     * These four distances match the literals used further down: 48 for taking over or keeping
     * nearby figures, 96 for the enemy and NPC search, 12 between the enemy and the ally and rival
     * rows, and 4 as the home tolerance in home().
     */
    static final double GATHER = 48.0;
    static final double SHOWN = 96.0;
    static final double ALLY_DISTANCE = 12.0;
    static final double HOME = 4.0;

    /**
     * How a figure shows at a beat. place() turns STAND into the standing body, DOWN into the
     * lying body, and GONE into neither.
     */
    enum Pose { STAND, DOWN, GONE }

    enum Leave { STAY, FLY, CARRY, EDGE, WALK }

    private SuperScenes() {
    }

    /**
     * key is the suffix of the line's language key; selfTest expects
     * "message.dmzsparking.classic." plus key in en_us.json.
     */
    record Line(String key, String speaker, String text) {

        /**
         * An empty speaker is passed as null, for narration without a name.
         */
        Component shown() {
            return ClassicScenes.line(key, speaker.isEmpty() ? null : speaker, text);
        }
    }

    /**
     * at is the enemy health share at or below which the turn plays, form is the figure key the
     * fighter becomes, and falls tells whether that form is laid down.
     */
    record Turn(double at, String form, boolean falls, List<Line> lines) {}


    /** One running fight. */
    static final class Fight {

        /**
         * The renamed quest id. It is compared with id(questKey) to tell whether a tick still
         * belongs to this fight.
         */
        final String quest;
        final ResourceKey<Level> dimension;
        final UUID owner;
        /**
         * 0 before the gathering is told and 1 after it, then one more for each moment reached;
         * nextBeat raises it by at most one per call.
         */
        int beat;
        /**
         * Set once the saved beat has been read back, so SceneResume.resume runs only once per
         * Fight.
         */
        boolean resumed;
        /**
         * Figure key to planned position, filled on the first tick that has an enemy; turn forms,
         * joiners, take-overs and failed homings add or change entries.
         */
        final Map<String, Vec3> spots = new HashMap<>();
        /**
         * Figures whose quest NPC already stands near the fight; this class neither spawns nor
         * homes them.
         */
        final Set<String> worlds = new HashSet<>();
        /**
         * Figures moved by another routine, such as an arriving joiner or a companion leaving with
         * the enemy; the per-tick loop and settle() skip them.
         */
        final Set<String> scripted = new HashSet<>();
        /**
         * enemy is the nearest enemy's position on the first tick and stays the anchor for the
         * spots; fell is updated to the enemy's position every tick.
         */
        Vec3 enemy;
        Vec3 fell;
        /**
         * Whether the enemies are held for the opening, so that they are released only once
         * afterwards.
         */
        boolean held;

        Fight(String quest, ResourceKey<Level> dimension, UUID owner, int beat) {
            this.quest = quest;
            this.dimension = dimension;
            this.owner = owner;
            this.beat = beat;
        }
    }

    /** One staged scene, built with chained setters. */
    static final class Scene {

        /**
         * The full quest id, which is also the key under which at() registers the scene.
         */
        final String quest;
        /** Base key for the scene's line keys. */
        final String lineKey;
        /**
         * check requires an end on every staged scene and forbids one on an unstaged scene.
         */
        ClassicEnds.End end;
        /**
         * Allies stand on the player's side of the enemy and rivals on the far side. fighter is
         * the one ally that fights, fallsAtHalf lies from fallBeat on, and finisher lands the last
         * blow in a FELLED_BY_OTHER ending.
         */
        List<String> allies = List.of();
        List<String> rivals = List.of();
        String fighter;
        String fallsAtHalf;
        String finisher;
        /**
         * gather opens the fight and makes the scene staged, half plays on entering beat 2, down
         * plays when the last enemy falls, ends plays at the ending and after on completion; open
         * holds the lines of a talk's opening.
         */
        List<Line> gather = List.of();
        List<Line> half = List.of();
        List<Line> ends = List.of();
        List<Line> after = List.of();
        Line down;
        List<String> goWith = List.of();
        Leave leaves = Leave.STAY;
        /**
         * Takes played by SuperTakes before the fight and after the enemy falls. A non-empty
         * opening holds the enemies still and replaces the gather lines.
         */
        List<SuperTakes.Take> opening = List.of();
        List<SuperTakes.Take> closing = List.of();
        List<Line> open = List.of();
        /**
         * With deck set, the scene is laid out around the x, z offset stored in centre.
         */
        boolean deck;
        double[] centre = {0, 0};
        List<Turn> turns = List.of();
        /**
         * Each cast figure's chosen arrival and exit. castRules, keep, depart and staysAfter all
         * read it.
         */
        Map<String, Regie.Part> cast = Map.of();
        /**
         * waits is demanded by regieOf for Super 2, 3, 5 and 6, and ring is set by sixTable for
         * bouts 4 to 8. laid holds what laid() was given, and joins lists the figures brought in
         * at beat 2 or at the first turn.
         */
        boolean waits;
        boolean ring;
        SuperTakes.Laid laid;
        List<String> joins = List.of();

        Scene(String quest, String lineKey) {
            this.quest = quest;
            this.lineKey = lineKey;
        }

        /** Appends a turn; its lines are keyed by the turn's number, counted from 1. */
        Scene turn(double at, String form, boolean falls, String... pairs) {
            // Copies, appends and freezes again, so a turn list is never mutated in place, and a
            // copy() that shares the old list stays unaffected.
            var t = new java.util.ArrayList<>(turns);
            // The key base uses the count before appending, so the second turn of Super 2 gets
            // keys "super.beerus.2.turn.2.1", "super.beerus.2.turn.2.2" and so on.
            t.add(new Turn(at, form, falls,
                    pairs(lineKey + ".turn." + (turns.size() + 1) + ".", pairs)));
            this.turns = List.copyOf(t);
            return this;
        }

        /** Casts the Universe 6 bench of this bout as present and staying. */
        Scene sixBench(int bout) {
            // Casts every Universe 6 fighter still on the bench for this bout; bout 5 casts
            // everyone except "frost_u6".
            for (String r : SuperScenes.sixBench(bout)) {
                cast(r, Regie.Arrival.PRESENT, Regie.Exit.STAYS);
            }
            return this;
        }

        Scene cast(String figure, Regie.Arrival arrival, Regie.Exit exit) {
            // An insertion-ordered copy lets a later cast of the same figure replace the earlier
            // choice while keeping its first position, and the stored map is read-only.
            var c = new java.util.LinkedHashMap<>(cast);
            c.put(figure, new Regie.Part(arrival, exit));
            this.cast = java.util.Collections.unmodifiableMap(c);
            return this;
        }

        Scene waits() {
            this.waits = true;
            return this;
        }

        Scene finisher(String f) {
            this.finisher = f;
            return this;
        }

        Scene ring() {
            this.ring = true;
            return this;
        }

        Scene laid(ResourceKey<Structure> structure, String template, Vec3 local) {
            this.laid = new SuperTakes.Laid(structure, template, local);
            return this;
        }

        Scene joins(String... j) {
            this.joins = List.of(j);
            return this;
        }

        /** The exit of a cast figure, or null if the figure is not cast. */
        Regie.Exit exit(String figure) {
            var p = cast.get(figure);
            return p == null ? null : p.exit();
        }

        /**
         * The figures in with leave together with the enemy. check requires each of them to be an
         * ally or rival and requires a mode other than STAY.
         */
        Scene leaves(Leave how, String... with) {
            this.leaves = how;
            this.goWith = List.of(with);
            return this;
        }

        Scene opening(SuperTakes.Take... t) { this.opening = List.of(t); return this; }

        Scene closing(SuperTakes.Take... t) { this.closing = List.of(t); return this; }

        Scene open(String... pairs) {
            // Keys run "<lineKey>.open.1", "<lineKey>.open.2" and so on; gather, half, ends and
            // after use the same pair scheme.
            this.open = pairs(lineKey + ".open.", pairs);
            return this;
        }

        /**
         * Stores the centre as a fresh two-element array.
         */
        Scene deck(double x, double z) { this.deck = true; this.centre = new double[] {x, z}; return this; }

        Scene end(ClassicEnds.End e) { this.end = e; return this; }

        Scene allies(String... a) {
            this.allies = List.of(a);
            return this;
        }

        Scene rivals(String... r) {
            this.rivals = List.of(r);
            return this;
        }

        Scene fighter(String f) {
            this.fighter = f;
            return this;
        }

        Scene fallsAtHalf(String f) {
            this.fallsAtHalf = f;
            return this;
        }

        Scene gather(String... pairs) {
            this.gather = pairs(lineKey + ".gather.", pairs);
            return this;
        }

        Scene half(String... pairs) {
            this.half = pairs(lineKey + ".half.", pairs);
            return this;
        }

        Scene down(String speaker, String text) {
            // A single line keyed "<lineKey>.down", with no number.
            this.down = new Line(lineKey + ".down", speaker, text);
            return this;
        }

        Scene ends(String... pairs) {
            this.ends = pairs(lineKey + ".end.", pairs);
            return this;
        }

        Scene after(String... pairs) {
            this.after = pairs(lineKey + ".after.", pairs);
            return this;
        }

        boolean staged() {
            // A scene counts as a staged fight exactly when it has gathering lines; tick() only
            // calls fight() for staged quests.
            return !gather.isEmpty();
        }

        /** Every line of the scene. */
        List<Line> lines() {
            // The order is gather, open, half, each turn's lines, down, ends, after. check uses
            // this list to find line keys repeated across the Beerus arc, and selfTest uses it to
            // look each key up in the language file.
            var all = new ArrayList<>(gather);
            all.addAll(open);
            all.addAll(half);
            turns.forEach(t -> all.addAll(t.lines()));
            if (down != null) {
                all.add(down);
            }
            all.addAll(ends);
            all.addAll(after);
            return all;
        }

        /** A shallow copy of this scene. */
        Scene copy() {
            // Lists, maps and the centre array are shared. Every setter replaces a field instead
            // of mutating it, which lets the self-tests change one field of a copy without
            // touching the original.
            Scene c = new Scene(quest, lineKey);
            c.end = end;
            c.allies = allies;
            c.rivals = rivals;
            c.fighter = fighter;
            c.fallsAtHalf = fallsAtHalf;
            c.gather = gather;
            c.half = half;
            c.ends = ends;
            c.after = after;
            c.down = down;
            c.goWith = goWith;
            c.leaves = leaves;
            c.opening = opening;
            c.closing = closing;
            c.open = open;
            c.deck = deck;
            c.centre = centre;
            c.turns = turns;
            c.cast = cast;
            c.waits = waits;
            c.ring = ring;
            c.finisher = finisher;
            c.laid = laid;
            c.joins = joins;
            return c;
        }

        /** Turns speaker/text pairs into lines keyed prefix + 1, 2, ...; a trailing odd entry is ignored. */
        private static List<Line> pairs(String prefix, String... pairs) {
            var out = new ArrayList<Line>();
            // The test i + 1 < length stops before a lone last entry. With ("Beerus", "a", "",
            // "b") the result is prefix1 spoken by Beerus and prefix2 with no speaker.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                out.add(new Line(prefix + (i / 2 + 1), pairs[i], pairs[i + 1]));
            }
            return List.copyOf(out);
        }
    }

    /**
     * Insertion-ordered, so SCENES iterates the scenes in the order they were registered; at()
     * adds to it while the static block runs.
     */
    private static final Map<String, Scene> BUILDING = new LinkedHashMap<>();

    /** Seats for the Universe 7 bench, the two boxes and the Universe 6 bench of this bout. */
    private static Object[] bench(int bout) {
        // Eight fixed seats for the Universe 7 bench and the two god boxes come first. Then the
        // Universe 6 bench follows, numbered from 0 in SIX order without the bout's fighter; for
        // bout 4 that puts frost, magetta, cabba and hit on seats u6.bench6.0 to u6.bench6.3. The
        // result is an Object[] so that sixTable can append the foe's SET step.
        var out = new java.util.ArrayList<Object>(java.util.List.of(
                SuperTakes.onSeat("goku_whis",   "u6.bench7.0"),
                SuperTakes.onSeat("vegeta_super","u6.bench7.3"),
                SuperTakes.onSeat("piccolo",     "u6.bench7.1"),
                SuperTakes.onSeat("buu",         "u6.bench7.2"),
                SuperTakes.onSeat("beerus",      "u6.box7.0"),
                SuperTakes.onSeat("whis",        "u6.box7.1"),
                SuperTakes.onSeat("champa_super","u6.box6.0"),
                SuperTakes.onSeat("vados_super", "u6.box6.1")));
        var six = sixBench(bout);
        for (int i = 0; i < six.size(); i++) {
            out.add(SuperTakes.onSeat(six.get(i), "u6.bench6." + i));
        }
        return out.toArray();
    }

    /**
     * Declared above the static block, so it is already set when sixTable calls bench() and
     * sixBench() during class initialisation; Java runs static initialisers in textual order.
     */
    static final List<String> SIX =
            List.of("botamo_u6", "frost_u6", "magetta_u6", "cabba_u6", "hit_u6");
    /**
     * A read-only view over BUILDING, assigned after every table has registered.
     */
    static final Map<String, Scene> SCENES;
    static final Map<String, ClassicEnds.End> ENDS;
    static final Set<String> TRANSFORMS;
    /**
     * FIGHTS holds at most one Fight per owner UUID. HOMED holds the tick at which each figure key
     * was last homed, and logout clears that player's entries.
     */
    private static final Map<UUID, Fight> FIGHTS;
    private static final Map<String, Long> HOMED;

    static {
        // The tables register their scenes into BUILDING through at(), in SAGAS order.
        table(SuperScenes::at);
        // Each arc table receives at() as a BiFunction and registers its scenes through it.
        // Because at() puts by quest id, a later table that registers the same quest replaces the
        // earlier scene.
        RofArc.table(SuperScenes::at);
        sixTable(SuperScenes::at);
        BlackArc.table(SuperScenes::at);
        TopArc.table(SuperScenes::at);
        SuperFilms.table(SuperScenes::at);
        CellFuture.table(SuperScenes::at);
        BuuArc.table(SuperScenes::at);
        DaimaArc.table(SuperScenes::at);
        GtRegie.table(SuperScenes::at);
        MovieRegie.table(SuperScenes::at);
        SCENES = java.util.Collections.unmodifiableMap(BUILDING);
        // ENDS comes from ends(), which returns an empty map, so endFor finds endings only through
        // scenes.
        ENDS = ends();
        // DragonMineZ turns these three itself, so only their next forms end the scene.
        TRANSFORMS = Set.of("dmzsparking:saga_u6_frost", "dmzsparking:saga_u6_cabba", "dmzsparking:saga_tk_toppo");
        FIGHTS = new java.util.concurrent.ConcurrentHashMap<>();
        HOMED = new java.util.concurrent.ConcurrentHashMap<>();
    }
    /**
     * These match the literals in homeAgain (200 ticks between homings of one figure) and in
     * leave() (at most 1200 ticks of waiting beyond the ending outside saga 0).
     */
    static final long HOME_AGAIN = 200L;
    static final long LEAVE_WAIT = 1200L;

    /** The Universe 6 fighters on the bench; from bout 4 on, the one in the ring is left out. */
    static List<String> sixBench(int bout) {
        // Bout n from 4 to 8 removes SIX index n - 4: bout 4 drops botamo and bout 8 drops hit.
        // Any other bout number leaves all five, and each call returns a fresh mutable list.
        List<String> out = new ArrayList<>(SIX);
        if (bout >= 4 && bout - 4 < SIX.size()) {
            out.remove(bout - 4);
        }
        return out;
    }

    static Scene at(int saga, int number) {
        // SAGAS.get throws for a saga index outside 0 to 12. at(0, 2) gives quest
        // "dmzsparking_s1_beerus:2" with line base "super.beerus.2".
        String id = SAGAS.get(saga);
        Scene s = new Scene(id + number,
            "super." + SHORT.get(saga) + "." + number);
        BUILDING.put(s.quest, s);
        return s;
    }

    /**
     * The direction of the Beerus arc (saga 0): cast, takes, turns and endings. The language file
     * holds none of this arc's lines, so each is a bracketed placeholder that names it.
     */
    static void table(java.util.function.BiFunction<Integer, Integer, Scene> at) {
        // Super 2 below shows the turn mechanism. Turns at 0.75, 0.5, 0.25 and 0.1 of enemy health
        // take Goku from base through Super Saiyan 1, 2 and 3 and back to base lying down; its
        // fallBeat is 3, and climb() checks the sequence.
        Regie.Arrival present = Regie.Arrival.PRESENT, appears = Regie.Arrival.APPEARS;
        Regie.Exit stays = Regie.Exit.STAYS, next = Regie.Exit.NEXT_SCENE, down = Regie.Exit.STAYS_DOWN,
                teleports = Regie.Exit.TELEPORTS_OFF;
        ClassicEnds.End concedes = ClassicEnds.End.CONCEDES;
        // Beerus' awakening is a talk.
        at.apply(0, 1).after("", "[Super 1, after - line 1]");
        // King Kai's planet: Goku climbs base, Super Saiyan, 2, 3 and is knocked down; Beerus
        // goes again afterwards (he does not stay after Super 2).
        at.apply(0, 2)
                .waits().end(concedes).allies("goku_gi").fighter("goku_gi").rivals("whis")
                .cast("foe:saga_beerus", appears, teleports)
                .cast("whis", appears, teleports)
                .cast("goku_gi", present, down)
                .cast("goku_ssj", present, next)
                .cast("goku_ssj2", present, next)
                .cast("goku_ssj3", present, next)
                .turn(0.75, "goku_ssj", false)
                .turn(0.5, "goku_ssj2", false)
                .turn(0.25, "goku_ssj3", false)
                .turn(0.1, "goku_gi", true)
                .gather("Beerus", "[Super 2, gather - line 1]").down("", "[Super 2, down - line 1]")
                .ends("", "[Super 2, end - line 1]")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_beerus", 0, -6),
                                SuperTakes.set("whis", 1.5, -7), SuperTakes.fx(SuperTakes.Fx.FLASH, "foe:saga_beerus")),
                        SuperTakes.take(SuperTakes.says()),
                        SuperTakes.take(SuperTakes.says(), SuperTakes.go("foe:saga_beerus", 0, -3)),
                        SuperTakes.take(SuperTakes.says()),
                        SuperTakes.take(SuperTakes.says()),
                        SuperTakes.take(SuperTakes.says()),
                        SuperTakes.take(SuperTakes.says(), SuperTakes.go("foe:saga_beerus", 0, 0)));
        // The prize room: Pilaf's gang waits and stays down after the fight.
        at.apply(0, 3)
                .waits().end(ClassicEnds.End.KNOCKOUT)
                .cast("foe:saga_super_pilaf", present, down)
                .cast("foe:saga_super_mai", present, down)
                .cast("foe:saga_super_shu", present, down)
                .gather("Pilaf", "[Super 3, gather - line 1]").down("", "[Super 3, down - line 1]")
                .ends("", "[Super 3, end - line 1]")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_super_pilaf", 0, 0),
                                SuperTakes.set("foe:saga_super_mai", -2, -1), SuperTakes.set("foe:saga_super_shu", 2, -1)),
                        SuperTakes.take(SuperTakes.says()), SuperTakes.take(SuperTakes.says()),
                        SuperTakes.take(SuperTakes.says()), SuperTakes.take(SuperTakes.says()),
                        SuperTakes.take(SuperTakes.says()), SuperTakes.take(SuperTakes.says()))
                .closing(SuperTakes.take(SuperTakes.says(), SuperTakes.lie("foe:saga_super_pilaf"),
                        SuperTakes.lie("foe:saga_super_mai"), SuperTakes.lie("foe:saga_super_shu")));
        // Buu's talk at the party.
        at.apply(0, 4).after("", "[Super 4, after - line 1]");
        // The pudding: Beerus walks up to Buu; Gotenks fights and is down at half, Whis watches,
        // and Beerus stays on deck for Super 6.
        at.apply(0, 5)
                .waits().end(concedes).allies("gotenks", "gohan", "tien", "a18").fighter("gotenks")
                .fallsAtHalf("gotenks").rivals("whis")
                .cast("foe:saga_beerus", present, stays)
                .cast("whis", present, stays)
                .cast("gotenks", present, down)
                .cast("gohan", present, stays)
                .cast("tien", present, stays)
                .cast("a18", present, stays)
                .gather("Beerus", "[Super 5, gather - line 1]").down("", "[Super 5, down - line 1]")
                .ends("", "[Super 5, end - line 1]")
                .opening(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_beerus", 0, -4),
                                SuperTakes.set("whis", 2, -6)),
                        SuperTakes.take(SuperTakes.says(0), SuperTakes.to("foe:saga_beerus", "guest:buu")),
                        SuperTakes.take(SuperTakes.says()), SuperTakes.take(SuperTakes.says()),
                        SuperTakes.take(SuperTakes.says()), SuperTakes.take(SuperTakes.says()),
                        SuperTakes.take(SuperTakes.says(), SuperTakes.go("foe:saga_beerus", 0, 0)));
        // The slap: Vegeta walks up to Bulma before the quarrel.
        at.apply(0, 6)
                .waits().end(concedes).allies("vegeta_super").fighter("vegeta_super").rivals("whis")
                .cast("foe:saga_beerus", present, stays)
                .cast("whis", present, stays)
                .cast("vegeta_super", present, stays)
                .gather("Beerus", "[Super 6, gather - line 1]").down("", "[Super 6, down - line 1]")
                .ends("", "[Super 6, end - line 1]")
                .opening(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_beerus", 0, -4),
                                SuperTakes.set("whis", 2, -6), SuperTakes.set("vegeta_super", 0, 6)),
                        SuperTakes.take(SuperTakes.says(0), SuperTakes.to("vegeta_super", "guest:bulma")),
                        SuperTakes.take(SuperTakes.says()), SuperTakes.take(SuperTakes.says()),
                        SuperTakes.take(SuperTakes.says()), SuperTakes.take(SuperTakes.says()),
                        SuperTakes.take(SuperTakes.says(), SuperTakes.go("foe:saga_beerus", 0, 0)));
        // The ritual stays a talk on the party's deck, its circle round the fights' point: the sky
        // darkens in the first take, the five take their places in the circle before take 5, and
        // in take 6 Goku turns God while they step back.
        at.apply(0, 7).deck(0, 0)
                .cast("guest:goku", present, stays)
                .cast("goku_ssg", present, stays)
                .cast("guest:videl", present, stays)
                .cast("guest:goten", present, stays)
                .cast("guest:trunks", present, stays)
                .cast("guest:gohan", present, stays)
                .cast("vegeta_super", present, stays)
                .open("", "[Super 7, open - line 1]")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.fx(SuperTakes.Fx.DARK, 0, 0)),
                        SuperTakes.take(SuperTakes.says(), SuperTakes.go("guest:goku", 0, 0),
                                SuperTakes.go("guest:videl", 3, 0), SuperTakes.go("guest:goten", 1, 3),
                                SuperTakes.go("guest:trunks", -2.5, 2), SuperTakes.go("guest:gohan", -2.5, -2),
                                SuperTakes.set("vegeta_super", 1, -3)),
                        SuperTakes.take(SuperTakes.says()), SuperTakes.take(SuperTakes.says()),
                        SuperTakes.take(SuperTakes.says()), SuperTakes.take(SuperTakes.says()),
                        SuperTakes.take(SuperTakes.says(), SuperTakes.swap("guest:goku", "goku_ssg"),
                                SuperTakes.go("guest:videl", 5, 0), SuperTakes.go("guest:goten", 1.5, 5),
                                SuperTakes.go("guest:trunks", -4, 3), SuperTakes.go("guest:gohan", -4, -3),
                                SuperTakes.go("vegeta_super", 1.5, -5)));
        // Super 8 to 10 share one shape: a conceding end, one Beerus gathering line, a down line
        // and an end line, with no allies or rivals. They are staged fights without figures of
        // ours, and their placeholder text is built from n.
        for (int n = 8; n <= 10; n++) {
            at.apply(0, n).end(concedes)
                    .gather("Beerus", "[Super " + n + ", gather - line 1]").down("", "[Super " + n + ", down - line 1]")
                    .ends("", "[Super " + n + ", end - line 1]");
        }
        // Whis' lesson: Whis stays after it.
        at.apply(0, 11).end(concedes)
                .cast("foe:saga_whis", present, stays)
                .gather("Whis", "[Super 11, gather - line 1]").down("", "[Super 11, down - line 1]")
                .ends("", "[Super 11, end - line 1]");
    }

    /**
     * The direction of the Universe 6 arc (saga 2), here beside its benches: who waits, how each
     * bout ends and how its fighter leaves. The language file holds none of its lines; Champa's
     * wish at the end of U8, which its check asks for, is a bracketed placeholder that names it.
     */
    static void sixTable(java.util.function.BiFunction<Integer, Integer, Scene> at) {
        Regie.Arrival present = Regie.Arrival.PRESENT, appears = Regie.Arrival.APPEARS;
        Regie.Exit stays = Regie.Exit.STAYS;
        ClassicEnds.End ko = ClassicEnds.End.KNOCKOUT;
        // Champa is cast FLIES_OFF and the scene leaves by FLY; castRules demands exactly that
        // pairing for a foe that flies off.
        at.apply(2, 1)
                .waits().leaves(Leave.FLY).end(ClassicEnds.End.CONCEDES)
                .cast("foe:saga_super_champa", present, Regie.Exit.FLIES_OFF)
                .opening(sevenTakes(SuperTakes.set("foe:saga_super_champa", 0, 0)));
        // The closing take lays Geppuman down, to match his STAYS_DOWN exit.
        at.apply(2, 2)
                .waits().end(ko)
                .cast("foe:saga_u6_geppuman", present, Regie.Exit.STAYS_DOWN)
                .opening(sevenTakes(SuperTakes.set("foe:saga_u6_geppuman", 0, 0)))
                .closing(SuperTakes.take(SuperTakes.says(), SuperTakes.lie("foe:saga_u6_geppuman")));
        // Vegeta's bout ends FRIEND, and he is set back on the centre in the closing and stays.
        at.apply(2, 3)
                .waits().end(ClassicEnds.End.FRIEND)
                .cast("foe:saga_super_vegeta", present, stays)
                .opening(sevenTakes(SuperTakes.set("foe:saga_super_vegeta", 0, 0)))
                .closing(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_super_vegeta", 0, 0)));
        // The bouts in the ring, one against one, the benches and boxes seated in the first take.
        String[] first = {"foe:saga_u6_botamo", "foe:saga_u6_frost", "foe:saga_u6_magetta",
                "foe:saga_u6_cabba", "foe:saga_hit"};
        // Bouts 4 to 8; first[bout - 4] is the Universe 6 fighter, so bout 6 faces Magetta.
        for (int bout = 4; bout <= 8; bout++) {
            String foe = first[bout - 4];
            Object[] seated = bench(bout);
            // Copies the bench seating into an array one slot longer and puts the foe's SET at (0,
            // 0) in the last slot. The first take then seats everyone and places the foe in one
            // list of steps.
            Object[] opening = java.util.Arrays.copyOf(seated, seated.length + 1);
            opening[seated.length] = SuperTakes.set(foe, 0, 0);
            // Each bout casts the remaining Universe 6 bench through sixBench(bout), then the
            // Universe 7 bench, the gods and the foe, all present and staying.
            Scene s = at.apply(2, bout).waits().ring().end(ko).sixBench(bout)
                    .cast("goku_whis", present, stays).cast("vegeta_super", present, stays)
                    .cast("piccolo", present, stays).cast("buu", present, stays)
                    .cast("beerus", present, stays).cast("whis", present, stays)
                    .cast("champa_super", present, stays).cast("vados_super", present, stays)
                    .cast(foe, present, stays)
                    .opening(sevenTakes(opening));
            // The loser of bouts 4 to 6 walks out over the ring's border.
            switch (bout) {
                // Bouts 4 and 6 stand the loser on the centre and then walk it 30 along x. Bout 5
                // swaps in Frost's final form, which is cast RETREATS_HURT and walked out the same
                // way.
                case 4, 6 -> s.closing(SuperTakes.take(SuperTakes.says(), SuperTakes.set(foe, 0, 0)),
                        SuperTakes.take(SuperTakes.says(), SuperTakes.go(foe, 30, 0)));
                case 5 -> s.cast("foe:saga_u6_frost_final", present, Regie.Exit.RETREATS_HURT)
                        .closing(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_u6_frost_final", 0, 0)),
                                SuperTakes.take(SuperTakes.says(), SuperTakes.go("foe:saga_u6_frost_final", 30, 0)));
                // Bout 7 ends with the opponent giving up, and Cabba stays on the centre in his
                // Super Saiyan form.
                case 7 -> s.end(ClassicEnds.End.GIVES_UP)
                        .cast("foe:saga_u6_cabba_ssj", present, stays)
                        .closing(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_u6_cabba_ssj", 0, 0)));
                // Bout 8 ends conceded. Zeno and the dragon each appear with their own effect in
                // one take and go off in the next.
                default -> s.end(ClassicEnds.End.CONCEDES)
                        .ends("Champa", "[Universe 6 8, end - line 1: Champa's wish to bring Earth back]")
                        .cast("zeno", appears, Regie.Exit.TELEPORTS_OFF)
                        .cast("shenron_super", appears, Regie.Exit.TELEPORTS_OFF)
                        .closing(SuperTakes.take(SuperTakes.says(), SuperTakes.set(foe, 0, 0)),
                                SuperTakes.take(SuperTakes.says(), SuperTakes.set("zeno", 0, -8),
                                        SuperTakes.fx(SuperTakes.Fx.ZENO, "zeno")),
                                SuperTakes.take(SuperTakes.says(), SuperTakes.off("zeno")),
                                SuperTakes.take(SuperTakes.says(), SuperTakes.set("shenron_super", 0, -14),
                                        SuperTakes.fx(SuperTakes.Fx.COSMIC, "shenron_super")),
                                SuperTakes.take(SuperTakes.says(), SuperTakes.off("shenron_super")));
            }
        }
    }

    /** Seven takes without lines, the given steps in the first: about 21 s, as the checks ask. */
    static SuperTakes.Take[] sevenTakes(Object... first) {
        // Returns a fresh array of seven takes; callers pass it straight to opening().
        SuperTakes.Take[] out = new SuperTakes.Take[7];
        out[0] = SuperTakes.take(SuperTakes.says(), first);
        for (int i = 1; i < out.length; i++) out[i] = SuperTakes.take(SuperTakes.says());
        return out;
    }

    private static Map<String, ClassicEnds.End> ends() {
        // No saga ends through this table, and selfTest asserts that it stays empty.
        return Map.of();
    }

    static String id(String questKey) {
        // Every table and map here is keyed by the id SuperSagas.renamed returns; null stays null.
        return questKey == null ? null : SuperSagas.renamed(questKey);
    }

    static Scene scene(String questKey) {
        return questKey == null ? null : SCENES.get(id(questKey));
    }

    static int saga(String questKey) {
        String k = id(questKey);
        // Returns the first SAGAS prefix that the renamed key starts with, or -1 for null or a key
        // of no saga.
        for (int i = 0; k != null && i < SAGAS.size(); i++) {
            if (k.startsWith(SAGAS.get(i))) return i;
        }
        return -1;
    }

    static int number(String questKey) {
        int s = saga(questKey);
        if (s < 0) return 0;
        try {
            // Parses the text after the matched prefix. "dmzsparking_s5_top:x" and a key with
            // nothing after the prefix both fail to parse and give 0, as does a key of no saga.
            return Integer.parseInt(id(questKey).substring(SAGAS.get(s).length()));
        } catch (NumberFormatException notOurs) {
            return 0;
        }
    }

    public static ClassicEnds.End endFor(String questKey) {
        Scene s = scene(questKey);
        // When a scene exists, its end wins even if that end is null; only without a scene does
        // ENDS decide.
        return s != null ? s.end
            : questKey == null ? null : ENDS.get(id(questKey));
    }

    public static boolean ends(String questKey, String typeId) {
        // The Buu and Daima prefixes are tested on the raw key, before renaming, and always answer
        // false.
        if (questKey != null
            && (questKey.startsWith("buu_saga:") || questKey.startsWith("daima_saga:"))) {
            return false;
        }
        // Otherwise three things must hold: the quest has an ending, typeId is not one of the
        // TRANSFORMS forms, and either the quest is no film quest or MovieScenes.joins accepts the
        // type. In selfTest, Tournament quest 32 with "dmzsparking:saga_tk_toppo" gives false, and
        // with the God of Destruction form gives true.
        return endFor(questKey) != null && !TRANSFORMS.contains(typeId)
            && (MovieScenes.number(questKey) == 0
                || MovieScenes.joins(StoryModules.films(), questKey, typeId));
    }

    static boolean staged(String questKey) {
        Scene s = scene(questKey);
        return s != null && s.staged();
    }

    /** The health fractions at which the scene's moments play. */
    static double[] momentsAt(Scene s) {
        if (s == null) return new double[0];
        // Turns give their own fractions, so Super 2 yields {0.75, 0.5, 0.25, 0.1}. A scene
        // without turns has one moment at half health only if it has half lines or a figure that
        // falls at half; otherwise it has none.
        if (!s.turns.isEmpty()) {
            return s.turns.stream().mapToDouble(Turn::at).toArray();
        }
        return s.half.isEmpty() && s.fallsAtHalf == null
            ? new double[0] : new double[] { 0.5 };
    }

    static double heldAt(UUID owner, String questKey) {
        Fight fight = owner == null ? null : FIGHTS.get(owner);
        // Applies only when the owner's running fight is for this same quest.
        // SaiyanScenes.momentFloor then gets the moments, the beat and whether the owner's scene
        // lines still show; any other case gives 0.0.
        return fight != null && questKey != null && fight.quest.equals(id(questKey))
            ? SaiyanScenes.momentFloor(momentsAt(scene(questKey)), fight.beat,
                ClassicScenes.showing(owner + ":super"))
            : 0.0;
    }

    static int nextBeat(Scene s, int beat, boolean near, double health) {
        // Beat 0 waits for the player to be near and then moves to 1, the gathering; health plays
        // no part in that step.
        if (beat < 1) return near ? 1 : beat;
        double[] at = momentsAt(s);
        // From beat b, the next moment is momentsAt[b - 1], and the beat rises once health is at
        // or below it and not negative. Super 2 at beat 1 with health 0.7 moves to 2, because 0.7
        // is at or below 0.75. A health of -1 never advances, and past the last moment the beat
        // stays where it is.
        return beat - 1 < at.length && health >= 0.0 && health <= at[beat - 1]
            ? beat + 1 : beat;
    }

    static Turn formAt(Scene s, int beat) {
        Turn now = new Turn(1.0, s.fighter, false, List.of());
        // Beat b shows the turn at index b - 2, and before the first turn (beat 0 or 1) the
        // fighter at full health. With four turns, beat 2 gives turns[0], and beat 5 and higher
        // give turns[3].
        for (int i = 0; i < Math.min(beat - 1, s.turns.size()); i++) {
            now = s.turns.get(i);
        }
        return now;
    }

    static boolean form(Scene s, String figure) {
        // True only in scenes with turns, for the fighter and for every turn form; such figures
        // follow formAt instead of the ally rules below.
        return !s.turns.isEmpty()
            && (figure.equals(s.fighter)
                || s.turns.stream().anyMatch(t -> t.form().equals(figure)));
    }

    static Pose pose(Scene s, int beat, String figure) {
        if (form(s, figure)) {
            Turn now = formAt(s, beat);
            // Only the current form shows, and it lies if its turn falls. At Super 2's beat 5,
            // turns[3] is goku_gi falling, so goku_gi is DOWN and the three Super Saiyan forms are
            // GONE.
            return !figure.equals(now.form()) ? Pose.GONE
                : now.falls() ? Pose.DOWN : Pose.STAND;
        }
        // Not in the scene at all, or a joiner before the beat that brings it in.
        if (!s.allies.contains(figure) && !s.rivals.contains(figure)
            || s.joins.contains(figure) && beat < 2) {
            return Pose.GONE;
        }
        // A plain ally or rival stands, except the fallsAtHalf figure from fallBeat on; Gotenks in
        // Super 5 stands at beat 1 and lies from beat 2.
        return figure.equals(s.fallsAtHalf) && beat >= fallBeat(s)
            ? Pose.DOWN : Pose.STAND;
    }

    static int fallBeat(Scene s) {
        // Without turns, the half moment is beat 2.
        if (s.turns.isEmpty()) return 2;
        // With turns, the fall comes on the beat after the first turn at or below half health.
        // Super 2's second turn is at 0.5 with index 1, so its fallBeat is 3; if no turn
        // qualifies, Integer.MAX_VALUE means the figure never falls.
        for (int i = 0; i < s.turns.size(); i++) {
            if (s.turns.get(i).at() <= 0.5) return i + 2;
        }
        return Integer.MAX_VALUE;
    }

    static List<String> moments(Scene s, int from, int to) {
        List<String> out = new ArrayList<>();
        // Names the moments crossed from beat from to beat to: "gather" on entering beat 1 and
        // "half" on entering beat 2 if half lines exist.
        if (from < 1 && to >= 1) out.add("gather");
        if (from < 2 && to >= 2 && !s.half.isEmpty()) out.add("half");
        // Each beat b passed from 1 on adds "turn:" plus (b - 1); going from 1 to 3 in Super 2
        // yields turn:0 and turn:1.
        for (int b = Math.max(from, 1); b < to && b - 1 < s.turns.size(); b++) {
            out.add("turn:" + (b - 1));
        }
        return out;
    }

    static boolean playerOut(double playerY, double floor) {
        // Out means more than 8 below the floor; with floor 64, 55.5 is out, while 56 and above is
        // not.
        return playerY < floor - 8.0;
    }

    static boolean fights(Scene s, int beat, String figure) {
        String fighter = s.turns.isEmpty() ? s.fighter : formAt(s, beat).form();
        // A figure fights only from beat 1, only as the current fighter (the turn form when turns
        // exist), only as an ally or form, and only while standing. A rival such as Whis never
        // fights, and Gotenks in Super 5 fights at beat 1 but not at 2, where he lies.
        return beat >= 1 && figure.equals(fighter)
            && (s.allies.contains(figure) || form(s, figure))
            && pose(s, beat, figure) == Pose.STAND;
    }

    /** Scenes past 30 are tracked under a second key. */
    static String toldKey(String questKey) {
        int s = saga(questKey);
        int n = number(questKey);
        // Quests 1 to 30 share "superTold.<short>" and quests from 31 on use
        // "superTold.<short>.2", so one int of bits per key suffices; selfTest expects
        // "buu_saga:33" to give "superTold.buu.2". A quest of no saga gets "".
        return s >= 0 && n >= 1
            ? "superTold." + SHORT.get(s) + (n > 30 ? ".2" : "") : "";
    }

    static int toldBit(String questKey) {
        int n = number(questKey);
        // Uses bit n up to quest 30 and bit n - 30 above. Quest 3 and quest 33 both use the value
        // 8, but under different keys, and the largest size, 46, reaches bit 16. Number 0 gives 0,
        // so nothing is marked.
        return n < 1 ? 0 : 1 << (n > 30 ? n - 30 : n);
    }

    static int startBeat(int told, String questKey) {
        // A scene whose gathering was already told starts at beat 1 and skips the gathering;
        // otherwise it starts at 0.
        return (told & toldBit(questKey)) != 0 ? 1 : 0;
    }

    /** The NPC name before the first underscore of a figure key. */
    static String npcOf(String figure) {
        // "goku_ssj3" gives "goku", and "a18" has no underscore and is returned whole. worldHas
        // and finisher compare this with a QuestNPCEntity's npc id.
        int cut = figure.indexOf('_');
        return cut < 0 ? figure : figure.substring(0, cut);
    }

    static Fight fightOf(UUID owner) {
        return FIGHTS.get(owner);
    }

    static String show(ServerPlayer owner) {
        // ClassicScenes.showing on this key tells whether this player's scene lines are still
        // playing.
        return owner.m_20148_() + ":super";
    }

    static String key(UUID owner, String who, boolean down) {
        // Gives "<uuid>:super.<figure>", with ".down" added for the lying body. The standing and
        // lying bodies of one figure are separate entities, and logout drops HOMED entries by the
        // UUID prefix.
        return owner + ":super." + who + (down ? ".down" : "");
    }

    static StoryStatus.Status tick(ServerPlayer player, StoryStatus.Status base) {
        // Returns the status unchanged when scenes are off, when no status is given, or when
        // ClassicEnds does not drive this player.
        if (!ClassicScenes.scenesOn() || base == null) return base;
        if (!ClassicEnds.driven(player)) return base;
        // For these status reasons the status is returned untouched and no scene runs.
        switch (base.reason()) {
            case NO_CHARACTER, PROLOGUE_PENDING, PARTY_MEMBER,
                 NOT_TAKEN_OVER, CLASSIC_MODE, DIFFICULTY -> { return base; }
            default -> { }
        }
        try {
            // The arc hooks run in this order and each may replace the status; all of them see the
            // quest as GtRegie.quest maps it.
            String quest = GtRegie.quest(
                player, StorySnapshot.currentQuest(player));
            base = WhisLift.tick(player, quest, base);
            base = KaiCall.tick(player, quest, base);
            SuperTakes.tick(player, quest);
            base = BlackArc.way(player, quest, base);
            // The player's fight as it stood before this tick.
            Fight held = FIGHTS.get(player.m_20148_());
            // Let go of a fight whose quest is no longer staged or whose world was left.
            if (!staged(quest)
                || (held != null && held.dimension != player.m_9236_().m_46472_())) {
                // release either ends the fight or, while its lines or ending still play, only
                // sends figures home. When the quest is no longer staged, the tick stops here.
                release(player);
                if (!staged(quest)) return base;
            }
            // Runs for a staged quest, either directly or after release when the player has
            // changed dimension.
            fight(player, player.m_284548_(), id(quest));
        } catch (RuntimeException broken) {
            // A runtime failure anywhere above is logged at debug level and the status passes
            // through unchanged.
            DMZSparking.LOGGER.debug(
                "[Story] Super scene for {} skipped: {}",
                player.m_36316_().getName(), broken.toString());
        }
        return base;
    }

    /** The world the fight is in, or the player's own when it cannot be found. */
    private static ServerLevel levelOf(ServerPlayer player, Fight fight) {
        // Looks up the fight's dimension on the server. A null fight, or a lookup that returns
        // null, falls back to the player's current level.
        ServerLevel level = fight == null ? null
            : player.m_20194_().m_129880_(fight.dimension);
        return level == null ? player.m_284548_() : level;
    }

    static void release(ServerPlayer player) {
        Fight fight = FIGHTS.get(player.m_20148_());
        // Outside saga 0, a closing that SuperTakes is still running counts as the scene going on.
        boolean ending = fight != null && saga(fight.quest) > 0
            && SuperTakes.running(player.m_20148_());
        // && binds before ||. The fight is dropped when neither its lines show nor its ending
        // plays, or when there is no fight, or when the player is in another dimension.
        if (!ClassicScenes.showing(show(player)) && !ending
            || fight == null
            || fight.dimension != player.m_9236_().m_46472_()) {
            // Only a fight actually removed here is departed, so a second call finds nothing to
            // do. depart gets the player's current quest as the next quest and the fight's quest
            // as the one done.
            if (FIGHTS.remove(player.m_20148_()) != null) {
                ServerLevel there = levelOf(player, fight);
                depart(player, there,
                    StorySnapshot.currentQuest(player), fight.quest);
            }
            return;
        }
        // The fight goes on while its lines or ending play, and settle walks stray figures back to
        // their spots.
        settle(levelOf(player, fight), player, fight);
    }

    /**
     * Hands the finished scene's figures back: those the next scene keeps
     * stay, the rest leave by the exit their scene chose for them.
     */
    private static void depart(ServerPlayer player, ServerLevel there,
                               String next, String done) {
        // keep runs first and already teleports off, or walks away, the figures with those exits
        // before the loop below looks at them.
        List<String> stay = keep(player, next, done, there);
        // Any quest outside saga 0, including one of no saga, sends figures off one by one by
        // their scene's exits. Saga 0 hands the kept list to ClassicScenes.departing, with a
        // callback that clears every figure.
        if (saga(done) != 0 && there != null) {
            AllyFight.forget(player.m_20148_());
            Scene ended = SCENES.get(done);
            // Exits head away from the player's position when the player is in that level, and
            // otherwise from each figure's own position.
            Vec3 from = player.m_9236_() == there ? player.m_20182_() : null;
            for (String who : TYPE.keySet()) {
                // Both the standing and the lying key of every TYPE figure are tried, since either
                // body may still be there.
                for (boolean down : new boolean[] { false, true }) {
                    String k = key(player.m_20148_(), who, down);
                    Entity e = ClassicScenes.figure(there, k);
                    if (e == null) continue;
                    if (stay.contains(k)) {
                        ClassicScenes.keep(there, k, player.m_20148_());
                    } else {
                        Regie.Exit exit = ended == null ? null : ended.exit(who);
                        // A figure the scene does not cast, or a staying exit that keep did not
                        // list, falls back by posture: a lying body stays down and a standing one
                        // flies off.
                        if (exit == null || Regie.stays(exit)) {
                            exit = down || ClassicScenes.lying(e)
                                ? Regie.Exit.STAYS_DOWN : Regie.Exit.FLIES_OFF;
                        }
                        ClassicScenes.exit(there, k, exit,
                            from == null ? e.m_20182_() : from);
                    }
                }
            }
            return;
        }
        ClassicScenes.departing(player, there, stay,
            () -> removeFigures(there, player.m_20148_()));
    }

    /** Whether the scene's table lets a foe stay after it ends. */
    static boolean staysAfter(String questKey) {
        Scene s = SCENES.get(id(questKey));
        // True when any cast "foe:" figure stays or moves on to the next scene. Super 5 casts
        // Beerus as staying, while Super 2 teleports him off.
        return s != null && s.cast.entrySet().stream().anyMatch(e ->
            SuperTakes.foe(e.getKey())
            && (e.getValue().exit() == Regie.Exit.STAYS
                || e.getValue().exit() == Regie.Exit.NEXT_SCENE));
    }

    static List<String> regie(Map<String, Scene> table) {
        List<String> out = regieOf(table);
        // Stripping Super 2 of its cast choices must add at least one complaint.
        Scene two = table.get("dmzsparking_s1_beerus:2");
        // Copies Super 2, empties its cast, and expects regieOf to report strictly more
        // complaints. This shows that castRules notices the missing arrival and exit choices.
        if (two != null) {
            Scene bare = two.copy();
            bare.cast = Map.of();
            Map<String, Scene> m = new LinkedHashMap<>(table);
            m.put("dmzsparking_s1_beerus:2", bare);
            if (regieOf(m).size() <= out.size()) out.add(
                "regie: a Super 2 without its choices of arrival and ending"
                    + " was not caught");
        }
        return out;
    }

    /**
     * Checks that every figure a scene names has a chosen arrival and exit,
     * and that those choices agree with its first take and its falls.
     */
    static List<String> castRules(Scene s, String where) {
        List<String> out = new ArrayList<>();
        // The figures checked are the allies, the rivals and every figure stepping in the opening
        // or closing, in that order and without duplicates.
        Set<String> figures = new LinkedHashSet<>(s.allies);
        figures.addAll(s.rivals);
        for (List<SuperTakes.Take> takes : List.of(s.opening, s.closing)) {
            for (SuperTakes.Take t : takes) t.steps().forEach(x -> figures.add(x.who()));
        }
        for (String who : figures) {
            Regie.Part part = s.cast.get(who);
            if (part == null) {
                out.add("regie: " + where + " does not choose how " + who
                    + " comes and goes");
                continue;
            }
            // The first step of the opening that involves this figure.
            SuperTakes.Step first = null;
            for (SuperTakes.Take t : s.opening)
                for (SuperTakes.Step x : t.steps())
                    if (first == null && x.who().equals(who)) first = x;
            // Only a SET as the figure's first opening step says where it starts. LANDS then needs
            // it set in the air (up above 0), and PRESENT needs it on the ground.
            boolean set = first != null && first.what() == SuperTakes.Do.SET;
            if ((part.arrival() == Regie.Arrival.LANDS && set && first.up() <= 0)
                || (part.arrival() == Regie.Arrival.PRESENT && set
                    && first.up() > 0)) {
                out.add("regie: " + where + "'s " + who + " should "
                    + part.arrival() + " but its first take sets it "
                    + (first.up() > 0 ? "in the sky" : "on the ground"));
            }
            // A non-foe that stays down must fall somehow: it is the fallsAtHalf figure, it lies
            // in a take according to SuperTakes.lies, or the scene has a falling turn.
            if (part.exit() == Regie.Exit.STAYS_DOWN && !SuperTakes.foe(who)
                && !who.equals(s.fallsAtHalf)
                && s.turns.stream().noneMatch(Turn::falls)
                && !SuperTakes.lies(s, who)) {
                out.add("regie: " + where + "'s " + who
                    + " stays down but never falls");
            }
            // A foe carried off needs Leave.CARRY, and one that flies off needs Leave.FLY.
            if (SuperTakes.foe(who)
                && (part.exit() == Regie.Exit.CARRIED_OFF
                    && s.leaves != Leave.CARRY
                || part.exit() == Regie.Exit.FLIES_OFF
                    && s.leaves != Leave.FLY)) {
                out.add("regie: " + where + "'s enemy should be "
                    + part.exit() + " but leaves " + s.leaves);
            }
        }
        return out;
    }

    private static List<String> regieOf(Map<String, Scene> table) {
        List<String> out = new ArrayList<>();
        // Every Beerus quest from 1 to SIZES[0], which is 11, must have a scene that passes
        // castRules.
        for (int n = 1; n <= SIZES[0]; n++) {
            Scene s = table.get("dmzsparking_s1_beerus:" + n);
            if (s == null) out.add("regie: Super " + n + " has no scene");
            else out.addAll(castRules(s, "Super " + n));
        }
        for (int n : new int[] { 2, 3, 5, 6 }) {
            Scene w = table.get("dmzsparking_s1_beerus:" + n);
            if (w == null || !w.waits || !SuperTakes.standIns(w)
                || !SuperTakes.foe(String.valueOf(SuperTakes.firstFoe(w))))
                out.add("regie: Super " + n + " does not play its scene on"
                    + " arrival and then wait for the click on its enemy");
        }
        // Each opening scene should run between 20 and 60 seconds.
        for (int n : new int[] { 2, 3, 5, 6 }) {
            Scene w = table.get("dmzsparking_s1_beerus:" + n);
            long ticks = w == null ? 0L : SuperTakes.estimate(w.opening);
            // 400 to 1200 ticks is 20 to 60 seconds at 20 ticks a second, which is why the message
            // divides by 20.
            if (ticks < 400L || ticks > 1200L)
                out.add("regie: Super " + n + "'s scene takes " + ticks / 20L
                    + " s - not about 20-60 s");
        }
        if (!walksUpBefore(table.get("dmzsparking_s1_beerus:5"),
                "foe:saga_beerus", "guest:buu", 0)
            || !walksUpBefore(table.get("dmzsparking_s1_beerus:6"),
                "vegeta_super", "guest:bulma", 0))
            out.add("regie: the pudding's or the slap's quarrel is spoken"
                + " before the two stand together");
        // Super 3's closing may carry no CRATE effect, and at its end all three of Pilaf's gang
        // must lie and be cast STAYS_DOWN.
        Scene three = table.get("dmzsparking_s1_beerus:3");
        if (three == null
            || three.closing.stream().anyMatch(t -> t.cues().stream()
                .anyMatch(c -> c.fx() == SuperTakes.Fx.CRATE))
            || !List.of("foe:saga_super_pilaf", "foe:saga_super_mai",
                    "foe:saga_super_shu").stream()
                .allMatch(f -> three.exit(f) == Regie.Exit.STAYS_DOWN && SuperTakes
                        .standing(three.closing, three.closing.size()).get(f).posture()
                    == MomentPose.Posture.LIE))
            out.add("regie: Super 3's three do not stay down after the fight, or"
                + " a crate still drifts off");
        if (!staysAfter("dmzsparking_s1_beerus:11")
            || staysAfter("dmzsparking_s1_beerus:2")
            || !staysAfter("dmzsparking_s1_beerus:5"))
            out.add("regie: Whis does not stay after his lesson, Beerus does not"
                + " stay on deck for Super 6, or Beerus stays after Super 2");
        // enemyWaits is probed with four argument sets whose expected answers are fixed here; what
        // the arguments mean is SuperTakes' concern.
        if (!SuperTakes.enemyWaits(true, 1, false)
            || !SuperTakes.enemyWaits(false, 0, true)
            || SuperTakes.enemyWaits(false, 1, true)
            || SuperTakes.enemyWaits(false, 0, false))
            out.add("regie: the enemy strikes before its scene, or is held after it");
        return out;
    }

    /**
     * The figure keys that outlive the ended scene: those whose exit stays,
     * plus the next scene's allies and rivals. Figures that teleport off or
     * retreat hurt are sent away here.
     */
    private static List<String> keep(ServerPlayer player, String quest,
                                     String done, ServerLevel level) {
        // s is the scene of the next quest and ended is the scene just finished.
        Scene s = quest == null ? null : SCENES.get(id(quest));
        List<String> out = new ArrayList<>();
        Scene ended = done == null ? null : SCENES.get(done);
        if (ended != null && level != null) {
            for (Map.Entry<String, Regie.Part> c : ended.cast.entrySet()) {
                String f = c.getKey();
                Regie.Exit exit = c.getValue().exit();
                // Foe keys, and figures without a body in TYPE, are never kept here.
                if (SuperTakes.foe(f) || !TYPE.containsKey(f)) continue;
                for (boolean down : new boolean[] { false, true }) {
                    String k = key(player.m_20148_(), f, down);
                    Entity e = ClassicScenes.figure(level, k);
                    if (e == null) continue;
                    // Staying figures are kept as they are. Teleporting ones vanish at once with
                    // an effect, and retreating ones leave away from the player; any other exit is
                    // left to the loop in depart.
                    if (Regie.stays(exit)) {
                        out.add(k);
                    } else if (exit == Regie.Exit.TELEPORTS_OFF) {
                        SceneFx.teleportOut(level, e);
                        ClassicScenes.removeFigure(level, k, false);
                    } else if (exit == Regie.Exit.RETREATS_HURT) {
                        ClassicScenes.leave(level, k, player.m_20182_(), false);
                    }
                }
            }
        }
        // The next scene's allies and rivals are kept standing, so a figure on stage in both
        // scenes is not removed between them.
        if (s != null) {
            s.allies.forEach(a -> out.add(key(player.m_20148_(), a, false)));
            s.rivals.forEach(a -> out.add(key(player.m_20148_(), a, false)));
        }
        // Entering Super 3 also keeps Goku's lying body, which Super 2's last turn lays down.
        if ("dmzsparking_s1_beerus:3".equals(id(quest))) {
            out.add(key(player.m_20148_(), "goku_gi", true));
        }
        return out;
    }
    /**
     * Die Super-Szenen der Saga: Kampf am Quest-Gegner mit Figuren, Beats, Formwechseln und Zeilen.
     */

    /** Raeumt die Ally-Kaempfe und alle Figuren des Besitzers ab. */
    static void removeFigures(ServerLevel level, UUID owner) {
        // Clears the owner's ally fights, then both the standing and the lying key of every TYPE
        // figure.
        AllyFight.forget(owner);
        for (String figure : TYPE.keySet()) {
            ClassicScenes.removeFigure(level, key(owner, figure, false), false);
            ClassicScenes.removeFigure(level, key(owner, figure, true), false);
        }
    }

    private static void fight(ServerPlayer player, ServerLevel level, String quest) {
        // Never null here, since tick() only calls fight() for a quest whose scene is staged,
        // under the same renamed id.
        Scene s = SCENES.get(quest);
        // Nearest first, so enemy is the closest enemy of this quest that the player owns.
        List<LivingEntity> enemies = enemies(level, player, quest);
        LivingEntity enemy = enemies.isEmpty() ? null : enemies.get(0);
        if (enemy == null) {
            release(player); // kein Gegner mehr in Reichweite
            return;
        }
        Fight fight = FIGHTS.get(player.m_20148_());
        // A fight for another quest is departed with the new quest as the next one, so figures
        // that both scenes share stay.
        if (fight == null || !fight.quest.equals(quest)) {
            if (fight != null) {
                // Andere Quest: den alten Kampf abschliessen.
                depart(player, levelOf(player, fight), quest, fight.quest);
            }
            // Der Startbeat richtet sich nach dem schon Erzaehlten.
            fight = new Fight(quest, level.m_46472_(), player.m_20148_(),
                    startBeat(ClassicScenes.phase(player, toldKey(quest)), quest));
            FIGHTS.put(player.m_20148_(), fight);
        }
        // On the first tick with an enemy the fight is laid out once, and setting fight.enemy
        // marks that as done.
        if (fight.enemy == null) {
            // Wartet eine Figur am Gegnerplatz, tritt der Gegner an ihre Stelle.
            for (LivingEntity e : enemies) {
                String stand = ClassicScenes.twin(level, player.m_20148_(),
                        e.m_6095_(), e.m_20182_());
                Entity in = stand == null ? null : ClassicScenes.figure(level, stand);
                if (in != null) {
                    e.m_7678_(in.m_20185_(), in.m_20186_(), in.m_20189_(), in.m_146908_(), 0f);
                    ClassicScenes.removeFigure(level, stand, false);
                    SaiyanScenes.logPlaceRule(level, player, quest + " " + SaiyanScenes.typeId(e)
                            + " steps in where the one who waited stood",
                            e.m_20183_(), "the waiting figure's own spot", true,
                            player.m_20182_().m_82554_(e.m_20182_()));
                }
            }
            // The anchor is read after any step-in above, so it reflects the nearest enemy's new
            // position.
            fight.enemy = enemy.m_20182_();
            // Verbuendete auf der einen, Rivalen auf der anderen Seite des Gegners.
            List<Vec3> mine = SaiyanScenes.allySpots(fight.enemy, player.m_20182_(), 12.0, s.allies.size());
            List<Vec3> theirs = SaiyanScenes.allySpots(fight.enemy, player.m_20182_(), -12.0, s.rivals.size());
            for (int i = 0; i < s.allies.size(); i++) {
                fight.spots.put(s.allies.get(i), KaiCall.onTop(level, mine.get(i)));
            }
            for (int i = 0; i < s.rivals.size(); i++) {
                fight.spots.put(s.rivals.get(i), KaiCall.onTop(level, theirs.get(i)));
            }
            // Bei Formwechseln teilen alle Formen den Platz des Kaempfers; steht er schon nahe,
            // gilt seine Stelle.
            if (!s.turns.isEmpty()) {
                // A fighter already standing within 48 of the enemy keeps its current place
                // instead of the computed spot.
                Entity there = ClassicScenes.figure(level, key(player.m_20148_(), s.fighter, false));
                if (there != null && there.m_20182_().m_82554_(fight.enemy) <= 48) {
                    fight.spots.put(s.fighter, there.m_20182_());
                }
                for (Turn t : s.turns) {
                    // Every turn form shares the fighter's spot unless it already has one, so a
                    // form change happens where the fighter stood.
                    fight.spots.putIfAbsent(t.form(), fight.spots.get(s.fighter));
                }
            }
            // Figuren aus dem Opening werden uebernommen, wenn sie nahe stehen oder sitzen.
            for (String figure : List.copyOf(fight.spots.keySet())) {
                String pre = SuperTakes.key(player.m_20148_(), figure);
                Entity there = ClassicScenes.figure(level, pre);
                // Opening figures under SuperTakes keys that stand within 48 of the enemy, or on a
                // seat, are renamed to the fight's key and keep their current position.
                if (there != null && (there.m_20182_().m_82554_(fight.enemy) <= 48
                        || Sidelines.seated(level.m_46472_(), there.m_20182_()))) {
                    ClassicScenes.takeOver(level, pre, key(player.m_20148_(), figure, false), false);
                    fight.spots.put(figure, there.m_20182_());
                }
            }
            // Stellt die Welt die Figur schon als NPC, wird sie nicht gebaut.
            for (String figure : fight.spots.keySet()) {
                // Figures the world already provides are recorded in worlds and skipped in the
                // per-tick loop.
                if (worldHas(level, fight.enemy, npcOf(figure))) {
                    fight.worlds.add(figure);
                }
            }
            // Das Namensschild nur, wenn die Quest keinen eigenen Ort hat.
            if (Encounters.siteOf(quest) == null) {
                // Every player in the audience around the enemy gets the nameplate.
                for (ServerPlayer p : ClassicScenes.audience(level, enemy.m_20182_(), player)) {
                    Encounters.plate(p, enemy, quest);
                }
            }
            SaiyanScenes.logPlaceRule(level, player, quest + " figures (" + level.m_46472_().m_135782_() + ")"
                    + (fight.worlds.isEmpty() ? "" : ", the world's own " + fight.worlds),
                    BlockPos.m_274446_(fight.enemy), "figures " + Math.round(12.0)
                    + " from the quest's enemy", true, player.m_20182_().m_82554_(fight.enemy));
        }
        // Waehrend des Openings halten die Gegner still.
        boolean waiting = SuperTakes.arriving(player.m_20148_())
                || fight.beat < 1 && !s.opening.isEmpty();
        // waiting holds while SuperTakes reports the arrival, or, before the gathering, for any
        // scene that has an opening. The hold is given a tick 40 ahead and renewed every tick
        // while waiting.
        if (waiting) {
            for (LivingEntity e : enemies) {
                ClassicScenes.holdWhileSpeaking(e, level.m_46467_() + 40L);
                // The flag passed here comes from standIns(s), and it is set back to false when
                // the enemies are released.
                e.m_6842_(SuperTakes.standIns(s));
            }
            fight.held = true;
        } else if (fight.held && !SuperTakes.running(player.m_20148_())) {
            // Das Opening ist durch: die Gegner freigeben.
            for (LivingEntity e : enemies) {
                e.m_6842_(false);
                ClassicScenes.release(e);
            }
            fight.held = false;
        }
        // The health share of all enemies together, or -1 when none has a maximum. A value of -1
        // blocks the resume and every step past beat 1.
        double health = shareOf(enemies);
        fight.fell = enemy.m_20182_(); // die letzte Stelle des Gegners
        // Both limits use the same position measure: the player is near within 48, or within 24
        // when the scene has an opening.
        boolean near = player.m_20182_().m_82554_(enemy.m_20182_())
                <= (s.opening.isEmpty() ? 48.0 : 24.0);
        // Einmal je Kampf: einen gespeicherten Beat wieder aufnehmen.
        if (!fight.resumed && health >= 0) {
            // The saved beat for this quest and attempt, the current beat, and the beat that
            // health alone reaches from 0 are combined by SceneResume.
            fight.beat = SceneResume.resume(fight.beat, SceneResume.saved(player, "superBeat",
                    quest, SceneResume.attempt(player, quest)),
                    SceneResume.settle(0, b -> nextBeat(s, b, true, health)));
            fight.resumed = true;
        }
        int before = fight.beat;
        // Moves at most one step per tick. A change is saved first and then played by beat() with
        // the old beat, which tells it what was crossed.
        fight.beat = nextBeat(s, fight.beat, near, health);
        if (fight.beat != before) {
            SceneResume.save(player, "superBeat", quest,
                    SceneResume.attempt(player, quest), fight.beat);
            beat(level, player, s, fight, enemy, before);
        }
        // SuperTakes gets its tick after any beat change, with all enemies including those down.
        SuperTakes.fight(player, level, s, fight, enemies);
        // Nur noch stehende Gegner zaehlen als Ziele der Mitkaempfer.
        List<LivingEntity> foes = new ArrayList<>();
        // Enemies that are down are left out, so allies only target the ones still standing.
        for (LivingEntity e : enemies) {
            if (!ClassicEnds.isDown(e)) {
                foes.add(e);
            }
        }
        for (String figure : fight.spots.keySet()) {
            // Von der Welt gestellte und anderweitig gefuehrte Figuren baut diese Schicht nicht.
            if (fight.worlds.contains(figure) || fight.scripted.contains(figure)) {
                continue;
            }
            // Each tick, pose decides every figure's posture, and place then spawns or removes the
            // two bodies to match.
            Pose pose = pose(s, fight.beat, figure);
            // Wer umkommt, wird nicht hingelegt, sondern vergeht einmal.
            if (pose == Pose.DOWN && s.exit(figure) == Regie.Exit.PERISHES) {
                // A perishing figure is never laid down. Its standing body gets the perish effect
                // unless a show under "<key>.perish" is already playing.
                String up = key(player.m_20148_(), figure, false);
                if (ClassicScenes.figure(level, up) != null
                        && !ClassicScenes.showing(up + ".perish")) {
                    SceneFx.perish(level, up);
                }
                continue;
            }
            place(level, player.m_20148_(), figure, pose, fight.spots.get(figure), fight.enemy);
            // Lying forms, and any lying figure in a scene with turns, are held in the LIE
            // posture.
            if (pose == Pose.DOWN && (form(s, figure) || !s.turns.isEmpty())) {
                MomentNet.hold(ClassicScenes.figure(level,
                        key(player.m_20148_(), figure, true)), MomentPose.Posture.LIE, true);
            }
            // Kaempft die Figur gerade nicht, wird sie auf ihrem Platz gehalten.
            if (pose == Pose.STAND && !AllyFight.step(ClassicScenes.figure(level,
                    key(player.m_20148_(), figure, false)), player.m_20148_(),
                    fights(s, fight.beat, figure) ? foes : List.of())) {
                // A standing figure for which AllyFight.step returns false is walked home; it only
                // gets targets when fights() says it is the fighter.
                home(level, player, figure, fight);
            }
        }
    }

    /**
     * Der gemeinsame Lebensanteil aller Gegner; {@code -1}, wenn keiner Lebenspunkte hat.
     */
    static double shareOf(List<LivingEntity> enemies) {
        double health = 0, max = 0;
        for (LivingEntity e : enemies) {
            // Enemies without a positive maximum are ignored, and negative health counts as 0. Two
            // enemies at 30/100 and 50/100 give 80/200, which is 0.4.
            if (e.m_21233_() > 0) {
                health += Math.max(0, e.m_21223_());
                max += e.m_21233_();
            }
        }
        return share(health, max);
    }

    /** Anteil von {@code health} an {@code max}; {@code -1} ohne Maximum. */
    static double share(double health, double max) {
        return max > 0 ? health / max : -1;
    }

    /** Alle lebenden Gegner dieser Quest und dieses Besitzers in Reichweite, naechste zuerst. */
    private static List<LivingEntity> enemies(ServerLevel level, ServerPlayer player, String quest) {
        List<LivingEntity> out = new ArrayList<>();
        // The player's UUID as text, compared with the scene owner that StoryController reads from
        // the entity's data.
        String owner = player.m_20149_();
        // Searches around the player's bounds, sized by 96. An entity counts when it is a living
        // entity that passes the alive check, when its stored "dmz_quest_key" renames to this
        // quest, and when its owner is this player.
        for (Entity e : level.m_6249_(null,
                player.m_20191_().m_82400_(96),
                x -> x instanceof LivingEntity && x.m_6084_()
                        && quest.equals(id(x.getPersistentData().m_128461_("dmz_quest_key")))
                        && owner.equals(StoryController.sceneOwnerOf(
                                level.m_7654_(), x.getPersistentData())))) {
            out.add((LivingEntity) e);
        }
        out.sort((a, b) -> Double.compare(a.m_20280_(player), b.m_20280_(player)));
        return out;
    }

    /** Steht der Quest-NPC der Figur schon in der Naehe des Kampfs? */
    private static boolean worldHas(ServerLevel level, Vec3 at, String npc) {
        // True when any QuestNPCEntity with this npc id stands within 96 of the point.
        return !level.m_6443_(QuestNPCEntity.class,
                new AABB(at, at).m_82400_(96),
                x -> npc.equals(x.getNpcId())).isEmpty();
    }

    /** Stellt die Figur stehend, liegend oder gar nicht hin. */
    private static void place(ServerLevel level, java.util.UUID owner, String figure, Pose pose,
                              Vec3 spot, Vec3 enemy) {
        // Both keys are derived each time, so a change of pose always clears the other body.
        String up = key(owner, figure, false);
        String down = key(owner, figure, true);
        switch (pose) {
            case STAND -> {
                ClassicScenes.spawnFigure(level, TYPE.get(figure), spot, enemy, -1, up, false);
                ClassicScenes.removeFigure(level, down, false);
            }
            case DOWN -> {
                // Liegend dort, wo er zuletzt stand.
                Entity standing = ClassicScenes.figure(level, up);
                // A lying body appears where its standing body now is, or at the spot if none
                // stands.
                Vec3 at = standing == null ? spot : standing.m_20182_();
                ClassicScenes.spawnFigure(level, TYPE.get(figure), at, enemy, -1, down, true);
                ClassicScenes.removeFigure(level, up, false);
            }
            case GONE -> {
                ClassicScenes.removeFigure(level, up, false);
                ClassicScenes.removeFigure(level, down, false);
            }
            default -> { }
        }
    }

    /**
     * Bringt eine Figur auf ihre Kampfposition zurueck, wenn sie mehr als 4 Bloecke davon ist.
     */
    private static void home(ServerLevel level, ServerPlayer owner, String figure, Fight fight) {
        // Does nothing without a body or a spot. AllyFight.hold is applied before the distance
        // test, so a figure that is already home is held as well.
        String k = key(owner.m_20148_(), figure, false);
        Entity body = ClassicScenes.figure(level, k);
        Vec3 spot = fight == null ? null : fight.spots.get(figure);
        if (body == null || spot == null) {
            return;
        }
        AllyFight.hold(body);
        double away = body.m_20182_().m_82554_(spot);
        // Within 4 of the spot counts as home.
        if (away <= 4.0) {
            return;
        }
        long now = level.m_46467_();
        // Rate limit per figure key, kept in HOMED.
        if (!homeAgain(HOMED.get(k), now)) {
            return;
        }
        HOMED.put(k, now);
        SaiyanScenes.logPlaceRule(level, owner, "figure " + figure + " back from "
                + body.m_20183_().m_123344_(), BlockPos.m_274446_(spot),
                "away from its spot > " + 4.0, true, away);
        // Heimkehr als neuer Auftritt: entfernen und am Platz neu stellen.
        ClassicScenes.removeFigure(level, k, false);
        Entity set = ClassicScenes.spawnFigure(level, TYPE.get(figure), spot,
                fight.enemy, -1, k, false);
        // If the new body stands more than 4 from the spot, its position becomes the spot, so the
        // figure is not sent back to the same blocked place every 200 ticks.
        if (set != null && set.m_20182_().m_82554_(spot) > 4) {
            // Kein Platz an der geplanten Stelle: die neue Stelle gilt von nun an.
            fight.spots.put(figure, set.m_20182_());
            DMZSparking.LOGGER.warn("[Story] {} {}: no room on the planned spot {} - he stands at {} from now on.",
                    fight.quest, figure, BlockPos.m_274446_(spot).m_123344_(),
                    set.m_20183_().m_123344_());
        }
    }

    /** Eine Figur wird fruehestens 200 Ticks nach dem letzten Mal wieder heimgeholt. */
    static boolean homeAgain(Long last, long now) {
        // With last at 1000, now 1150 gives false and now 1200 gives true; a figure never homed
        // gives true.
        return last == null || now - last >= 200;
    }

    /** Holt alle nicht anderweitig gefuehrten Figuren des Kampfs auf ihre Plaetze. */
    private static void settle(ServerLevel level, ServerPlayer owner, Fight fight) {
        if (fight == null) {
            return;
        }
        // Every figure with a spot that is not scripted is homed, working from a snapshot of the
        // keys.
        for (String figure : List.copyOf(fight.spots.keySet())) {
            if (!fight.scripted.contains(figure)) {
                home(level, owner, figure, fight);
            }
        }
    }

    private static void beat(ServerLevel level, ServerPlayer player, Scene s, Fight fight,
                             LivingEntity enemy, int from) {
        String show = show(player);
        // t is 10 ticks ahead and is the start time for lines and turn effects; at is the enemy's
        // position.
        long t = level.m_46467_() + 10L;
        Vec3 at = enemy.m_20182_();
        String told = toldKey(s.quest);
        int bits = ClassicScenes.phase(player, told);
        // The moments crossed from the old beat to the new one.
        List<String> due = moments(s, from, fight.beat);
        // Ohne Formwechsel kommen die Hinzustossenden ab Beat 2.
        if (from < 2 && fight.beat >= 2 && s.turns.isEmpty()) {
            // Scenes with turns give their joiners spots at the first turn instead.
            s.joins.forEach(j -> arrive(level, player, fight, j));
        }
        // The gathering is told only once per quest. Its bit under toldKey is set now, so later
        // fights for the quest start at beat 1 through startBeat.
        if (due.contains("gather") && (bits & toldBit(s.quest)) == 0) {
            ClassicScenes.setPhase(player, told, bits | toldBit(s.quest));
            // Szenen mit Opening beginnen es statt der Sammelzeilen.
            if (s.opening.isEmpty()) {
                // Without an opening the gather lines are shown; with one, SuperTakes plays the
                // opening instead.
                ClassicScenes.lines(show, level, at, player, t, 60, shown(s.gather));
            } else {
                SuperTakes.begin(player, s.quest);
            }
        } else if (due.contains("half")) {
            // Half lines play only when the gathering was not told in this same call.
            ClassicScenes.lines(show, level, at, player, t, 60, shown(s.half));
        }
        // Every turn crossed is played in order; with one step per tick there is usually one.
        for (String m : due) {
            if (m.startsWith("turn:")) {
                turn(level, player, s, fight, Integer.parseInt(m.substring("turn:".length())), t);
            }
        }
        // The arc hooks see all due moments, the gathering included.
        TopArc.onBeat(level, player, s, due, at);
        SuperFilms.onBeat(level, player, s, due, at);
        DMZSparking.LOGGER.info("[Story] Super {} for {}: beat {} -> {}.", s.quest,
                player.m_36316_().getName(), from, fight.beat);
    }

    private static void turn(ServerLevel level, ServerPlayer player, Scene s, Fight fight,
                             int i, long t) {
        // was is the form shown before this turn: formAt(i + 1) gives turns[i - 1], or the fighter
        // when i is 0.
        Turn was = formAt(s, i + 1);
        Turn now = s.turns.get(i);
        Entity body = ClassicScenes.figure(level,
                key(player.m_20148_(), was.form(), false));
        // The change happens where the old form's body stands, or at its planned spot if no body
        // stands.
        Vec3 at = body != null ? body.m_20182_() : fight.spots.get(was.form());
        if (at != null) {
            // The old body is removed only when the form really changes, so a turn to the same
            // form keeps it.
            if (body != null && !now.form().equals(was.form())) {
                // Die alte Form macht der neuen Platz.
                ClassicScenes.removeFigure(level,
                        key(player.m_20148_(), was.form(), false), false);
            }
            // Giving the new form a spot is enough for the per-tick place() to spawn it.
            fight.spots.put(now.form(), KaiCall.onTop(level, at));
            // Beim ersten Wechsel stellen sich die Hinzustossenden daneben.
            if (i == 0) {
                Vec3 beside = at;
                s.joins.forEach(j -> {
                    // Each joiner gets a spot 1.5 along x from the change point, with a change
                    // effect there; all joiners get that same spot.
                    fight.spots.put(j, KaiCall.onTop(level, beside.m_82520_(1.5, 0, 0)));
                    SceneFx.changeAt(level, beside);
                });
            }
            // A falling turn plays a hit sound at once. Otherwise the change effect is scheduled
            // 20 ticks after t, on the new body if it exists by then and at the point if not.
            if (now.falls()) {
                level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                        MainSounds.CRITICO1.get(), SoundSource.NEUTRAL, 1.2f, 1.0f);
            } else {
                Vec3 where = at;
                String formKey = key(player.m_20148_(), now.form(), false);
                ClassicScenes.beat(show(player), t + 20L, () -> {
                    Entity born = ClassicScenes.figure(level, formKey);
                    if (born != null) {
                        SceneFx.change(level, born);
                    } else {
                        // keine neue Form in Sicht: der Effekt an der Stelle
                        SceneFx.changeAt(level, where);
                    }
                });
            }
        }
        // The turn's lines play from the change point, or from the player when no point was found.
        ClassicScenes.lines(show(player), level, at == null ? player.m_20182_() : at, player, t, 50,
                shown(now.lines()));
        DMZSparking.LOGGER.info("[Story] Super {} for {}: turn {} - {}{} at {}.",
                s.quest, player.m_36316_().getName(), i + 1, now.form(),
                now.falls() ? " lies" : "", at == null ? "-" : BlockPos.m_274446_(at).m_123344_());
    }

    /** Geht {@code who} im Opening zu {@code to}, bevor Zeile {@code line} gesprochen wird? */
    static boolean walksUpBefore(Scene s, String who, String to, int line) {
        if (s == null) {
            return false;
        }
        // Takes are scanned in order. A walk-up counts even in the take that speaks the line,
        // because walks are checked before lines.
        for (SuperTakes.Take t : s.opening) {
            boolean walks = t.steps().stream()
                    .anyMatch(x -> x.who().equals(who) && x.what() == SuperTakes.Do.TO && to.equals(x.other()));
            if (walks) {
                return true;
            }
            for (int l : t.lines()) {
                if (l == line) {
                    return false;
                }
            }
        }
        return false;
    }

    private static Component[] shown(List<Line> lines) {
        return lines.stream().map(Line::shown).toArray(Component[]::new);
    }

    /**
     * Der Gegner ist am Boden: steht kein anderer mehr, spricht die Szene ihre Niederlagenzeile.
     */
    static void onDown(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String questKey) {
        Scene s = scene(questKey);
        // Needs an owner, a scene with a down line, and no other enemy of the quest still
        // standing.
        if (owner == null || s == null || s.down == null
                || anotherStands(level, enemy, owner, questKey)) {
            return;
        }
        ClassicScenes.lines(show(owner), level, enemy.m_20182_(), owner,
                level.m_46467_() + 5L, 70, s.down.shown());
    }

    /** Steht in den Sagas 1 und 4 noch ein anderer Gegner derselben Quest? */
    private static boolean anotherStands(ServerLevel level, LivingEntity enemy, ServerPlayer owner,
                                         String questKey) {
        // Only sagas 1 and 4 wait for the last enemy; in any other saga the first enemy down is
        // the one that counts.
        return (saga(questKey) == 1 || saga(questKey) == 4) && owner != null
                && enemies(level, owner, id(questKey)).stream()
                        .anyMatch(e -> e != enemy && !ClassicEnds.isDown(e));
    }

    // ---- the fight and its end ----

    /**
     * The scene's enemy went down: plays the finishing blow, the closing lines
     * and the enemy's departure.
     */
    static void onEnded(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String questKey) {
        Scene s = scene(questKey);
        if (s == null) return;
        if (anotherStands(level, enemy, owner, questKey)) {
            // Another enemy still stands; in saga 4 this one leaves anyway.
            if (saga(questKey) == 4) {
                // In saga 4 a beaten enemy leaves 15 ticks from now while the others fight on.
                leave(level, owner, s, FIGHTS.get(owner.m_20148_()), enemy, enemy.m_20182_(), level.m_46467_() + 15L);
            }
            return;
        }
        Vec3 at = enemy.m_20182_();
        UUID o = owner.m_20148_();
        // The closing starts 5 ticks ahead, and the enemy's departure is timed 70 ticks after
        // that.
        long t0 = level.m_46467_() + 5L;
        Fight fight = FIGHTS.get(o);
        // Figures are walked back to their spots before the closing plays.
        settle(level, owner, fight);
        boolean perished = false;
        if (s.end == ClassicEnds.End.FELLED_BY_OTHER) {
            Entity by = finisher(level, owner, s, fight, at);
            if (by != null) {
                // The ki trail runs from 1.4 above the finisher to 1.0 above the point where the
                // enemy fell.
                blast(level, by.m_20182_().m_82520_(0.0, 1.4, 0.0), at.m_82520_(0.0, 1.0, 0.0));
            }
            // If the scene's first foe perishes, the perish picture plays, and perished keeps it
            // from playing twice below.
            if (s.exit(String.valueOf(SuperTakes.firstFoe(s))) == Regie.Exit.PERISHES) {
                SceneFx.perishPicture(level, enemy);
                perished = true;
            }
        }
        String typeId = SaiyanScenes.typeId(enemy);
        // Without a closing, the enemy's own type decides: "dmzsparking:saga_beerus" is looked up
        // in the cast as "foe:saga_beerus".
        if (!perished && s.closing.isEmpty()
                && s.exit("foe:" + typeId.substring(typeId.indexOf(':') + 1)) == Regie.Exit.PERISHES) {
            SceneFx.perishPicture(level, enemy);
        }
        // A scene with closing takes hands its end lines to SuperTakes.closing; otherwise any end
        // lines are shown directly.
        if (s.closing.isEmpty()) {
            if (!s.ends.isEmpty()) {
                ClassicScenes.lines(show(owner), level, at, owner, t0, 70, shown(s.ends));
            }
        } else {
            SuperTakes.closing(level, owner, s, at, t0, s.ends);
        }
        // Departure is timed for after the 70-tick end line.
        leave(level, owner, s, fight, enemy, at, t0 + 70L);
    }

    /**
     * The figure that lands the finishing blow: one of the owner's figures, a quest NPC
     * nearby, or a newly spawned one.
     */
    private static Entity finisher(ServerLevel level, ServerPlayer owner, Scene s, Fight fight, Vec3 at) {
        if (s.finisher == null) return null;
        // While turns run, the fighter's current form finishes.
        String role = s.finisher.equals(s.fighter) && !s.turns.isEmpty() && fight != null
                ? formAt(s, fight.beat).form() : s.finisher;
        // Three sources are tried in order: the owner's figure under the role key, a quest NPC
        // matching npcOf(finisher) within 48 of the fallen enemy, and a new figure at the role's
        // spot or at ClassicScenes.away(at, player, -6).
        String k = key(owner.m_20148_(), role, false);
        Entity by = ClassicScenes.figure(level, k);
        if (by == null) {
            // A quest NPC of the same figure may already stand nearby.
            List<QuestNPCEntity> world = level.m_6443_(QuestNPCEntity.class,
                    new AABB(at, at).m_82400_(48.0), n -> npcOf(s.finisher).equals(n.getNpcId()));
            by = world.isEmpty() ? null : world.get(0);
        }
        if (by == null) {
            Vec3 spot = fight == null ? null : fight.spots.get(role);
            by = ClassicScenes.spawnFigure(level, TYPE.get(role),
                    spot != null ? spot : ClassicScenes.away(at, owner.m_20182_(), -6.0), at, -1, k, false);
        }
        return by;
    }

    /** Draws a ki trail from one point to another and plays the beam sound. */
    static void blast(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 step = to.m_82546_(from);
        // At least 4 segments, otherwise three per block of length. A 10-block shot gives 30
        // segments and 31 particles, with i / n running from 0 to 1 inclusive.
        int n = (int) Math.max(4.0, step.m_82553_() * 3.0);
        for (int i = 0; i <= n; i++) {
            Vec3 p = from.m_82549_(step.m_82490_((double) i / n));
            level.m_8767_(MainParticles.KI_TRAIL.get(), p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.03, 0.03, 0.03, 0.0);
        }
        // The beam sound plays once, at the shot's origin.
        level.m_6263_(null, from.f_82479_, from.f_82480_, from.f_82481_, MainSounds.KI_BEAM_FIRE.get(), SoundSource.HOSTILE, 1.0F, 1.2F);
    }

    /**
     * Sends the defeated enemy off the way the scene says, together with the figures
     * that go along with it.
     */
    private static void leave(ServerLevel level, ServerPlayer owner, Scene s, Fight fight,
                              LivingEntity enemy, Vec3 at, long when) {
        // STAY leaves the enemy where it fell, and EDGE is handed whole to TopArc.ringOutEnemy.
        if (s.leaves == Leave.STAY) return;
        UUID o = owner.m_20148_();
        if (s.leaves == Leave.EDGE) {
            TopArc.ringOutEnemy(level, owner, s, enemy, at, when);
            return;
        }
        // A fresh body, spawned where the enemy fell, stands in for it on the way out.
        String body = o + ":super.leave";
        ClassicScenes.removeFigure(level, body, false);
        boolean carried = s.leaves == Leave.CARRY;
        Entity leaving = ClassicScenes.spawnFigure(level, SaiyanScenes.typeId(enemy), at, owner.m_20182_(), -1, body, carried);
        // A carried body lies down.
        if (carried) MomentNet.hold(leaving, MomentPose.Posture.LIE, true);
        // Carried bodies fly as well; WALK is the only mode that goes on foot.
        boolean fly = s.leaves == Leave.FLY || carried;
        double far = 40.0;
        Vec3 from = owner.m_20182_();
        // Standing figures that go along are taken over under keys of their own.
        List<String> with = new ArrayList<>();
        // Only companions standing now go along. Each becomes scripted, so the fight loop stops
        // placing and homing it, and is taken over under "<uuid>:super.with.<figure>".
        for (String f : s.goWith) {
            Entity standing = ClassicScenes.figure(level, key(o, f, false));
            if (standing == null) continue;
            if (fight != null) fight.scripted.add(f);
            String k = o + ":super.with." + f;
            ClassicScenes.takeOver(level, key(o, f, false), k, false);
            with.add(k);
        }
        SaiyanScenes.logPlaceRule(level, owner,
                s.quest + " leaves (" + s.leaves + (with.isEmpty() ? "" : ", with " + s.goWith) + ")",
                BlockPos.m_274446_(at), "away from the player " + Math.round(far), true,
                from.m_82554_(at));
        // Waits for the ending to play out; outside saga 0 at most 1200 ticks longer.
        lastBeat(level, o, show(owner), o + ":super.leave.go", when,
                saga(s.quest) == 0 ? when : when + 1200L,
                () -> {
                    // Runs once the lines and the ending are done, or at the latest tick. Saga 0
                    // sets the latest tick to when itself, so there the callback runs at the first
                    // check.
                    Entity b = ClassicScenes.figure(level, body);
                    Vec3 there = b == null ? at : b.m_20182_();
                    if (with.isEmpty()) {
                        goOff(level, s, body, from, far, fly);
                        return;
                    }
                    // The companions are walked out flanking the figure, each a step to either
                    // side, so they are not stacked on it.
                    Vec3 flat = new Vec3(there.f_82479_ - from.f_82479_, 0.0, there.f_82481_ - from.f_82481_);
                    Vec3 right = flat.m_82556_() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0)
                            : new Vec3(-flat.f_82481_, 0.0, flat.f_82479_).m_82541_();
                    for (int i = 0; i < with.size(); i++) {
                        String k = with.get(i);
                        boolean first = i == 0;
                        ClassicScenes.walk(level, k, there.m_82549_(right.m_82490_(i % 2 == 0 ? 1.5 : -1.5)),
                                true, () -> {
                                    // The first companion to arrive also sends the body off.
                                    if (first) goOff(level, s, body, from, far, fly);
                                    goOff(level, s, k, from, far, fly);
                                });
                    }
                });
    }

    /** Whether the departure still waits for a playing ending or showing lines, up to the latest tick. */
    static boolean departureWaits(boolean takes, boolean lines, long now, long latest) {
        // With now 100, latest 200 and lines showing, it waits; at now 200 it never waits,
        // whatever still plays.
        return now < latest && (takes || lines);
    }

    /** Runs {@code go} once the ending has played, checking again every 10 ticks until {@code latest}. */
    private static void lastBeat(ServerLevel level, UUID o, String show, String key,
                                 long when, long latest, Runnable go) {
        // Schedules under key at when, and each check that still has to wait schedules the next
        // one 10 ticks later.
        ClassicScenes.beat(key, when, () -> {
            long now = level.m_46467_();
            if (departureWaits(SuperTakes.endingPlays(o), ClassicScenes.showing(show), now, latest)) {
                lastBeat(level, o, show, key, now + 10L, latest, go);
            } else {
                go.run();
            }
        });
    }

    private static void goOff(ServerLevel level, Scene s, String key, Vec3 from, double far, boolean fly) {
        // Saga 0 walks or flies the figure 40 off from the player; other sagas use the Regie exit,
        // flying off or retreating hurt.
        if (saga(s.quest) == 0) {
            ClassicScenes.walkOff(level, key, from, far, fly);
        } else {
            ClassicScenes.exit(level, key, fly ? Regie.Exit.FLIES_OFF : Regie.Exit.RETREATS_HURT, from);
        }
    }

    // ---- arrival ----

    /** An ally joins mid-fight: spawned behind its spot and walked or flown in. */
    private static void arrive(ServerLevel level, ServerPlayer player, Fight fight, String figure) {
        Vec3 spot = fight.spots.get(figure);
        String k = key(player.m_20148_(), figure, false);
        // A figure the world already holds is not spawned again.
        Entity e = spot != null && !fight.worlds.contains(figure)
                ? ClassicScenes.spawnFigure(level, TYPE.get(figure), spot, fight.enemy, -1, k, false) : null;
        // Nothing happens without a spot, or for a figure the world provides.
        if (e == null) return;
        AllyFight.hold(e);
        // Indoors the ally comes on foot from 10 behind; outdoors it flies in from 16 behind, 14 up.
        Encounters.Site site = Encounters.siteOf(fight.quest);
        // Indoors comes from the quest's Encounters site, and a quest without a site counts as
        // outdoors.
        boolean indoors = site != null && site.indoors();
        // The start lies 10 behind the spot indoors, at the spot's height, and 16 behind and 14 up
        // outdoors, both measured by ClassicScenes.away from the enemy.
        Vec3 from = indoors ? ClassicScenes.away(spot, fight.enemy, 10.0)
                : ClassicScenes.away(spot, fight.enemy, 16.0).m_82520_(0.0, 14.0, 0.0);
        if (indoors) {
            e.m_6034_(from.f_82479_, spot.f_82480_, from.f_82481_);
        } else {
            e.m_20242_(true);
            e.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
        }
        // The figure stays scripted until the walk ends, so the fight loop leaves it alone; the
        // walk's callback clears the mark.
        fight.scripted.add(figure);
        SaiyanScenes.logPlaceRule(level, player, fight.quest + " " + figure + (indoors ? " comes running in" : " lands"),
                BlockPos.m_274446_(spot),
                indoors ? "joins at half on foot from 10 behind, on the floor" : "joins at half, flown from 16 behind, 14 up",
                true, player.m_20182_().m_82554_(spot));
        ClassicScenes.walk(level, k, spot, !indoors, () -> { fight.scripted.remove(figure); });
    }

    /** Sends the white-screen ritual effect to everyone watching. */
    static void white(ServerLevel level, ServerPlayer owner, Vec3 at, int ticks) {
        for (ServerPlayer p : ClassicScenes.audience(level, at, owner)) {
            // Each watcher gets a ritual packet carrying the tick count and the fixed value 3.
            SparkingNetwork.sendRitual(p, new RitualS2CPacket(ticks, 3));
        }
    }

    // ---- what follows ----

    /** A quest was completed: plays what follows it. */
    static void onCompleted(ServerLevel level, ServerPlayer member, String questKey, boolean leads) {
        // Completing Universe 6 quest 8 calls SuperDragonBalls.crustBlown for every member,
        // leading or not.
        if ("dmzsparking_s3_u7vsu6:8".equals(id(questKey))) {
            SuperDragonBalls.crustBlown(member);
        }
        Scene s = scene(questKey);
        // Only the leading member hears the lines that follow.
        if (leads && s != null && !s.after.isEmpty()) {
            // Super 1 logs whether the leader is in the "dragonminez:otherworld" dimension when
            // its after-talk starts.
            if (SuperSagas.renamed("beerus_saga:1").equals(id(questKey))) {
                SaiyanScenes.logPlaceRule(level, member, "Super 1 King Kai's planet", member.m_20183_(),
                        "arrived in " + level.m_46472_().m_135782_(),
                        "dragonminez:otherworld".equals(level.m_46472_().m_135782_().toString()), 0.0);
            }
            long t = level.m_46467_() + 40L;
            // The lines start 40 ticks ahead. The end tick they return goes to WhisLift.afterTalk
            // together with the line count and the same 70.
            long end = ClassicScenes.lines(show(member), level, member.m_20182_(), member, t, 70, shown(s.after));
            WhisLift.afterTalk(level, member, questKey, t, end, s.after.size(), 70);
            return;
        }
    }

    // ---- housekeeping ----

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Forgets the player's fight and AllyFight state.
        FIGHTS.remove(event.getEntity().m_20148_());
        AllyFight.forget(event.getEntity().m_20148_());
        // The player's entries in HOMED start with their UUID.
        String gone = event.getEntity().m_20149_();
        HOMED.keySet().removeIf(k -> k.startsWith(gone));
    }

    /** Changing dimension ends the fight and removes its figures. */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only a running fight leads to removal, and its figures are removed in the fight's own
        // level.
        Fight fight = FIGHTS.remove(player.m_20148_());
        if (fight != null) removeFigures(levelOf(player, fight), player.m_20148_());
    }

    /** Fights do not outlive the server. */
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        FIGHTS.clear();
    }

    /** Checks the scene table for consistency and returns what is wrong with it. */
    static List<String> check(Map<String, Scene> table) {
        List<String> complaints = new ArrayList<>();
        // keys collects the line keys of every Beerus scene, so a key repeated in two different
        // scenes is reported too.
        Set<String> keys = new HashSet<>();
        for (int n = 1; n <= SIZES[0]; n++) {
            Scene sc = table.get("dmzsparking_s1_beerus:" + n);
            // A Beerus quest without a scene, or with a scene without lines, is reported and
            // skipped.
            if (sc == null || sc.lines().isEmpty()) {
                complaints.add("super: dmzsparking_s1_beerus:" + n + " has no scene");
                continue;
            }
            for (Line l : sc.lines()) {
                if (!keys.add(l.key())) complaints.add("super: line key " + l.key() + " twice");
            }
            // A staged fight needs an ending, a gathering line spoken by someone not on stage,
            // closing lines and a way down.
            if (sc.staged() && (sc.end == null || sc.gather.stream().noneMatch(l -> !l.speaker().isEmpty()
                    && concat(sc.allies, sc.rivals).stream().noneMatch(f -> npcOf(f).equalsIgnoreCase(l.speaker())))
                    || sc.ends.isEmpty() || sc.down == null)) {
                // A staged scene needs an end, end lines, a down line, and a gather line whose
                // named speaker matches none of the allies or rivals by npcOf, ignoring case.
                // Super 5's "Beerus" passes, because its rivals hold only "whis".
                complaints.add("super: the conflict at " + sc.quest + " is not seen with its reason and a non-lethal ending");
            }
            if (sc.end != null && !sc.staged()) {
                complaints.add("super: " + sc.quest + " has an ending without a fight");
            }
            // An ending threshold of 0.25 or more is rejected.
            if (sc.end != null && sc.end.threshold >= 0.25) {
                complaints.add("super: an ally could take " + sc.quest + " to its ending");
            }
            // Turns run downward in health share, each with a known form and at most two lines.
            for (int i = 0; i < sc.turns.size(); i++) {
                Turn t = sc.turns.get(i);
                // above is the next turn's fraction, or the end's threshold after the last turn (0
                // without an end). Each turn must lie strictly below the previous one (1.0 for the
                // first) and strictly above this value, as Super 2 does with 0.75, 0.5, 0.25 and
                // 0.1.
                double above = i + 1 < sc.turns.size() ? sc.turns.get(i + 1).at()
                        : sc.end == null ? 0.0 : sc.end.threshold;
                // Only the last turn may fall.
                boolean stranded = t.falls() && i + 1 < sc.turns.size();
                // With turns, a fallsAtHalf figure that is itself a form, or whose fall beat comes
                // after the last turn, is an error; half lines are forbidden alongside turns as
                // well.
                boolean foretold = sc.fallsAtHalf != null
                        && (form(sc, sc.fallsAtHalf) || fallBeat(sc) > sc.turns.size() + 1);
                if (sc.fighter == null || !TYPE.containsKey(t.form())
                        || t.at() >= (i == 0 ? 1.0 : sc.turns.get(i - 1).at()) || t.at() <= above
                        || t.lines().size() > 2 || stranded || !sc.half.isEmpty() || foretold) {
                    complaints.add("super: the turn " + (i + 1) + " of " + sc.quest + " is out of order, has no figure, says too much or falls before the last");
                }
            }
            // The fighter must be one of the allies and may not be a god from ONLOOKERS.
            if (sc.fighter != null && (!sc.allies.contains(sc.fighter) || ONLOOKERS.contains(sc.fighter))) {
                complaints.add("super: " + sc.quest + " has a fighter who is not on the player's side, or a god fights");
            }
            for (String f : sc.allies) {
                // Each ally needs a body in TYPE and may not also be a rival.
                if (!TYPE.containsKey(f) || sc.rivals.contains(f)) {
                    complaints.add("super: no figure for " + f + " at " + sc.quest + ", or on both sides");
                }
            }
            for (String f : sc.rivals) {
                if (!TYPE.containsKey(f) || !ONLOOKERS.contains(f)) {
                    complaints.add("super: the rival bench at " + sc.quest + " holds " + f);
                }
            }
            for (String f : sc.goWith) {
                if (!sc.allies.contains(f) && !sc.rivals.contains(f)) {
                    complaints.add("super: " + f + " goes along at " + sc.quest + " without standing in its scene");
                }
            }
            // Leaving requires an ending, and naming companions requires a mode other than STAY.
            if ((sc.leaves != Leave.STAY && sc.end == null)
                    || (!sc.goWith.isEmpty() && sc.leaves == Leave.STAY)) {
                complaints.add("super: " + sc.quest + " leaves without an ending, or goes along with nobody leaving");
            }
        }
        // Every scene belongs to a directed arc, carries that arc's line keys and lies within its size.
        for (Map.Entry<String, Scene> e : table.entrySet()) {
            int g = saga(e.getKey());
            // This applies to every registered scene, not only the Beerus arc: its saga is
            // directed, its line-key base is "super.<short>." of that saga, and its number lies
            // within 1 and SIZES.
            if (!DIRECTED.contains(g) || !e.getValue().lineKey.startsWith("super." + SHORT.get(g) + ".")
                    || number(e.getKey()) < 1 || number(e.getKey()) > SIZES[g]) {
                complaints.add("super: " + e.getKey()
                        + " has a scene outside the Beerus arc - its figures and lines are the old scenes'");
            }
        }
        // These scenes must end with the opponent conceding.
        for (String q : List.of("dmzsparking_s1_beerus:2", "dmzsparking_s1_beerus:5", "dmzsparking_s1_beerus:6",
                "dmzsparking_s1_beerus:8", "dmzsparking_s1_beerus:9", "dmzsparking_s1_beerus:10",
                "dmzsparking_s1_beerus:11")) {
            // Each listed Beerus quest must end with CONCEDES.
            Scene sc = table.get(q);
            if (sc == null || sc.end != ClassicEnds.End.CONCEDES) {
                complaints.add("super: Beerus or Whis would be fought down at " + q);
            }
        }
        // These scenes stay talks and stage nobody.
        for (String q : List.of("dmzsparking_s1_beerus:7", "dmzsparking_s4_black:8")) {
            // Super 7 and Black quest 8 must remain unstaged talks, without allies or rivals.
            Scene sc = table.get(q);
            if (sc == null || sc.staged() || !sc.allies.isEmpty() || !sc.rivals.isEmpty()) {
                complaints.add("super: " + q + " stages figures - the ritual and the supplies stay talks");
            }
        }
        return complaints;
    }

    /** Checks the endings of the sagas without scenes. */
    static List<String> ends(Map<String, ClassicEnds.End> ends) {
        List<String> out = new ArrayList<>();
        // Every bout needs an ending, and none may have a threshold of a quarter or more.
        for (int g = 1; g < SAGAS.size(); g++)
            for (int n = 1; n <= SIZES[g] && !DIRECTED.contains(g); n++) {
                String q = SAGAS.get(g) + n;
                // A bout is Universe 6 quests 2 to 8 or Tournament quests 3 to 5 and 7 to 35. A
                // bout needs an ending, and no ending may have a threshold of 0.25 or more; this
                // loop only visits sagas outside DIRECTED.
                boolean bout = g == 2 && n >= 2 && n <= 8 || g == 4 && (n >= 3 && n <= 5 || n >= 7 && n <= 35);
                ClassicEnds.End e = ends.get(q);
                if (bout && e == null || e != null && e.threshold >= 0.25)
                    out.add("super: the bout " + q + " could kill, or an ally could take it to its ending");
            }
        // Fights on Frieza's soldiers and talks take no ending of ours.
        for (String q : List.of("dmzsparking_s2_rof:1", "dmzsparking_s2_rof:2", "dmzsparking_s2_rof:3", "dmzsparking_s2_rof:9",
                "dmzsparking_s3_u7vsu6:1", "dmzsparking_s3_u7vsu6:9", "dmzsparking_s4_black:1", "dmzsparking_s4_black:2",
                "dmzsparking_s4_black:4", "dmzsparking_s4_black:7", "dmzsparking_s4_black:11", "dmzsparking_s4_black:12",
                "dmzsparking_s5_top:10", "dmzsparking_s5_top:13", "dmzsparking_s5_top:36"))
            if (ends.get(q) != null)
                out.add("super: our ending reaches " + q + " - Frieza's soldiers or a talk");
        // No ending may name a Beerus quest or a quest outside the sagas.
        if (ends.keySet().stream().anyMatch(q -> q.startsWith("dmzsparking_s1_beerus:") || saga(q) < 1 || number(q) < 1 || number(q) > SIZES[saga(q)]))
            out.add("super: an ending of the sagas without scenes names a Beerus quest or none of ours");
        return out;
    }

    /** Checks Goku's climb through his forms in Super 2. */
    static List<String> climb(Scene s) {
        List<String> out = new ArrayList<>();
        // Super 2 needs exactly four turns, with goku_gi as the fighter.
        if (s == null || s.turns.size() != 4 || !"goku_gi".equals(s.fighter)) return List.of(
                "super: Super 2 has lost Goku's climb - base, Super Saiyan, 2, 3, knocked down");
        int beat = 1; List<String> told = new ArrayList<>();
        // Health falls from 1.00 to 0.01 in steps of 0.01, with one nextBeat per step. Each
        // "turn:" moment may appear only once health is at or below its mark, and the moments seen
        // must be turn:0 to turn:3 in order, ending at beat 5.
        for (int h = 100; h >= 1; h--) {
            int next = nextBeat(s, beat, true, h / 100.0);
            for (String m : moments(s, beat, next)) {
                if (m.startsWith("turn:") && s.turns.get(Integer.parseInt(m.substring(5))).at() < h / 100.0)
                    out.add("super: Super 2's " + m + " comes above its mark");
                told.add(m);
            }
            beat = next;
        }
        if (!told.equals(List.of("turn:0", "turn:1", "turn:2", "turn:3")) || beat != 5)
            out.add("super: Super 2's turns are told " + told + " - not each once, in order");
        // Exactly one form of Goku's shows at every beat — never two, never none.
        List<String> forms = new ArrayList<>(List.of(s.fighter));
        s.turns.forEach(t -> forms.add(t.form()));
        // At every beat from 0 to 5, exactly one of the distinct forms may be present.
        for (int b = 0; b <= 5; b++) {
            int bb = b;
            long there = forms.stream().distinct().filter(f -> pose(s, bb, f) != Pose.GONE).count();
            if (there != 1) out.add("super: at beat " + b + " of Super 2 " + there + " of Goku's forms are there");
        }
        // Knocked down, no form of Goku fights; each form fights in its own beat, and Whis never does.
        if (pose(s, 5, "goku_gi") != Pose.DOWN || forms.stream().anyMatch(f -> fights(s, 5, f))
                || !fights(s, 4, "goku_ssj3") || !fights(s, 1, "goku_gi") || pose(s, 3, "goku_ssj2") != Pose.STAND
                || fights(s, 2, "whis")) out.add("super: Goku fights on knocked down, is not the fighter in his form, or Whis fights");
        // A restart past Super Saiyan 2 resumes in that form without telling a turn again.
        int now = SceneResume.settle(0, b -> nextBeat(s, b, true, 0.5));
        // Health at 0.5 alone must settle at beat 3. With the gathering told and a saved beat of
        // 3, the resumed beat must be 3, with no moment left to tell and Super Saiyan 2 standing.
        int r = SceneResume.resume(startBeat(toldBit(s.quest), s.quest), 3, now);
        if (now != 3 || r != 3 || !moments(s, r, nextBeat(s, r, true, 0.5)).isEmpty() || pose(s, r, "goku_ssj2") != Pose.STAND)
            out.add("super: after a restart past Super Saiyan 2 Goku is in another form, or a turn is told again");
        return out;
    }

    private static List<String> concat(List<String> a, List<String> b) {
        List<String> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }

    /** After a restart no scene tells a moment again, and with its record lost it does not tell missed moments all at once. */
    static List<String> resumed(Map<String, Scene> scenes) {
        List<String> complaints = new ArrayList<>();
        for (var e : scenes.values()) {
            if (!e.staged()) continue;
            // For each staged scene, at health 1.0 and 0.4, the beat is advanced from 0 with the
            // player near, as far as it goes in at most 8 steps; that is the beat a saved record
            // would hold.
            for (double health : new double[]{1.0, 0.4}) {
                int beat = 0;
                for (int i = 0; i < 8; i++) {
                    int next = nextBeat(e, beat, true, health);
                    if (next == beat) break;
                    beat = next;
                }
                // start assumes the gathering was told, and now is the beat that health alone
                // reaches from 0.
                int start = startBeat(toldBit(e.quest), e.quest);
                int now = SceneResume.settle(0, b -> nextBeat(e, b, true, health));
                // A record standing at the beat reached: nothing is said again.
                int r = SceneResume.resume(start, beat, now);
                // Resuming with the record at the reached beat must leave no moment to tell.
                if (!moments(e, r, nextBeat(e, r, true, health)).isEmpty())
                    complaints.add("super: after a restart " + e.quest + " shows a told moment again");
                // With the record lost, at most one moment is said at a time.
                r = SceneResume.resume(start, 0, now);
                // Resuming with a record of 0 may tell at most one moment, and never the
                // gathering.
                List<String> lost = moments(e, r, nextBeat(e, r, true, health));
                if (lost.contains("gather") || lost.size() > 1)
                    complaints.add("super: with its record lost " + e.quest + " shows missed moments one after another");
            }
        }
        return complaints;
    }

    public static List<String> selfTest() {
        // Gathers the complaints of every checker; an empty list means all checks pass.
        List<String> complaints = new ArrayList<>(check(SCENES));
        complaints.addAll(ends(ENDS));
        int directed = 0;
        for (int s : DIRECTED) directed += SIZES[s];
        // The directed sagas' sizes summed, minus one, must equal the scene count, and Tournament
        // quest 11 must have no scene.
        if (SCENES.size() != directed - 1 || SCENES.containsKey("dmzsparking_s5_top:11"))
            complaints.add("super: " + SCENES.size() + " scenes for the directed arcs' " + (directed - 1) + " quests");
        // Every broken scene must be caught by check.
        List<Map.Entry<String, Consumer<Scene>>> mutants = new ArrayList<>();
        // Each mutant changes one field of a copied scene, and check must report something for
        // each one; Super 11 knocked out instead of conceded is one of them.
        mutants.add(Map.entry("dmzsparking_s1_beerus:5", s -> s.end = ClassicEnds.End.FELLED_BY_OTHER));
        mutants.add(Map.entry("dmzsparking_s1_beerus:7", s -> s.allies = List.of("goku_super", "vegeta_super")));
        mutants.add(Map.entry("dmzsparking_s1_beerus:2", s -> s.fighter = "whis"));
        mutants.add(Map.entry("dmzsparking_s1_beerus:2", s -> s.rivals = List.of("goku_super")));
        mutants.add(Map.entry("dmzsparking_s1_beerus:4", s -> s.leaves = Leave.FLY));
        mutants.add(Map.entry("dmzsparking_s4_black:8", s -> s.gather = List.of(new Line("x", "", "x"))));
        mutants.add(Map.entry("dmzsparking_s1_beerus:5", s -> s.ends = List.of()));
        mutants.add(Map.entry("dmzsparking_s1_beerus:5", s -> s.end = null));
        mutants.add(Map.entry("dmzsparking_s1_beerus:11", s -> s.end = ClassicEnds.End.KNOCKOUT));
        for (var m : mutants) {
            Map<String, Scene> mutant = new HashMap<>(SCENES);
            Scene sc = mutant.get(m.getKey()).copy();
            m.getValue().accept(sc);
            mutant.put(m.getKey(), sc);
            if (check(mutant).isEmpty()) complaints.add("super: the mutant at " + m.getKey() + " was not caught");
        }
        // Removing Super 6 from the table must be reported.
        Map<String, Scene> missing = new HashMap<>(SCENES);
        missing.remove("dmzsparking_s1_beerus:6");
        if (check(missing).isEmpty()) complaints.add("super: a quest of the Beerus arc without a scene was not caught");
        Map<String, Scene> old = new HashMap<>(SCENES);
        // A Tournament scene numbered 36, past the arc's 35 quests, must be reported.
        Scene top = new Scene("dmzsparking_s5_top:36", "super.top.36");
        top.gather = List.of(new Line("super.top.1.gather.1", "Zeno", "x"));
        old.put(top.quest, top);
        if (check(old).isEmpty()) complaints.add("super: a scene outside the Beerus arc was not caught");
        // The sagas without scenes stage nothing.
        for (int g = 1; g < SAGAS.size(); g++)
            for (int n = 1; n <= SIZES[g] && !DIRECTED.contains(g); n++) {
                String q = SAGAS.get(g) + n;
                if (scene(q) != null || staged(q))
                    complaints.add("super: " + q + " still sets a scene figure or says a line outside the Beerus arc");
            }
        // An ending on Frieza's soldiers or on a talk must be caught, and the directed sagas end by their scenes only.
        Map<String, ClassicEnds.End> soldiers = new HashMap<>(ENDS);
        // Adding an ending to a soldiers' fight or to a talk must be caught, and ENDS itself must
        // be empty.
        soldiers.put("dmzsparking_s2_rof:3", ClassicEnds.End.KNOCKOUT);
        Map<String, ClassicEnds.End> talk = new HashMap<>(ENDS);
        talk.put("dmzsparking_s5_top:13", ClassicEnds.End.KNOCKOUT);
        if (ends(soldiers).isEmpty() || ends(talk).isEmpty() || !ENDS.isEmpty())
            complaints.add("super: our ending on Frieza's soldiers or on a talk was not caught, or a directed saga still ends by ENDS");
        // Old-style keys such as "top_saga:14" must be read as the Tournament's quest 14 with a
        // knockout; foreign or malformed keys must give no saga, number 0 and no ending.
        if (number("top_saga:14") != 14 || endFor("top_saga:14") != ClassicEnds.End.KNOCKOUT
                || endFor("beerus_saga:5") != ClassicEnds.End.CONCEDES
                || number("frieza_saga:16") != 0 || endFor("frieza_saga:16") != null
                || endFor("saiyan_saga:3") != null || number(null) != 0 || endFor(null) != null
                || number("dmzsparking_s5_top:x") != 0 || endFor("dmzsparking_s2_rof:2") != null
                || saga("u7vsu6_saga:9") != 2)
            complaints.add("super: a quest outside our sagas is read as one, or a 1.4.x id is not");
        // Toppo's first form does not end the fight; his God of Destruction form does.
        if (ends("dmzsparking_s5_top:32", "dmzsparking:saga_tk_toppo")
                || !ends("dmzsparking_s5_top:32", "dmzsparking:saga_tk_toppo_god")
                || !ends("top_saga:32", "dmzsparking:saga_tk_toppo_god")
                || ends("buu_saga:1", "dragonminez:saga_goten")
                || ends("daima_saga:14", "dragonminez:saga_vegeta_mini"))
            complaints.add("super: Toppo's first form would be ended before he turns into a God of Destruction");
        // ClassicEnds hands the Super fights to these endings.
        if (ClassicEnds.endFor("dmzsparking_s5_top:14") != ClassicEnds.End.KNOCKOUT
                || ClassicEnds.endFor("black_saga:12") != ClassicEnds.End.FELLED_BY_OTHER
                || ClassicEnds.endFor("dmzsparking_s2_rof:3") != ClassicEnds.End.KNOCKOUT
                || ClassicEnds.endFor("dmzsparking_s1_beerus:2") != ClassicEnds.End.CONCEDES
                || ClassicEnds.endFor("buu_saga:16") != BuuScenes.endFor("buu_saga:16"))
            complaints.add("super: ClassicEnds does not hand the Super fights to these endings - the quest's KILL would take them");
        // And a beat never comes before the player is near, nor points past its own stages.
        Scene party = SCENES.get("dmzsparking_s1_beerus:5");
        // plain is Super 5 without half lines or a half fall, so after the gathering it has no
        // moment left.
        Scene plain = party.copy();
        plain.half = List.of();
        plain.fallsAtHalf = null;

        // Super 5 at beat 1 moves on only at 0.5 or below and never at -1, while plain stays at
        // beat 1 even at 0.2.
        if (nextBeat(party, 0, false, 1.0) != 0 || nextBeat(party, 0, true, 0.1) != 1
                || nextBeat(party, 1, true, 0.6) != 1 || nextBeat(party, 1, true, 0.5) != 2
                || nextBeat(party, 1, true, -1.0) != 1 || nextBeat(plain, 1, true, 0.2) != 1)
            complaints.add("super: a beat comes before the player is near, out of order, or where the scene has no turn");
        // Gotenks stops fighting once down, and Whis only watches.
        if (pose(party, 1, "gotenks") != Pose.STAND || pose(party, 2, "gotenks") != Pose.DOWN
                || fights(party, 2, "gotenks") || !fights(party, 1, "gotenks") || fights(party, 0, "gotenks")
                || pose(party, 1, "whis") != Pose.STAND || fights(party, 1, "whis")
                || pose(party, 1, "vegeta") != Pose.GONE)
            complaints.add("super: Gotenks fights on after Beerus' tap, or Whis joins the fight");
        // Super 2 climbs turn by turn: base, Super Saiyan, Super 2, Super 3, then down.
        complaints.addAll(climb(SCENES.get("dmzsparking_s1_beerus:2")));
        // Every quest's gathering has a record bit of its own.
        Map<String, Set<Integer>> bits = new HashMap<>();
        // Each scene's bit must be non-zero and must appear only once under its told key.
        for (String q : SCENES.keySet())
            if (toldBit(q) == 0 || !bits.computeIfAbsent(toldKey(q), k -> new HashSet<>()).add(toldBit(q)))
                complaints.add("super: the gathering of " + q + " has no record bit of its own");
        // Tournament quests 3 and 33 must use different told keys, with "superTold.top.2" for 33,
        // and a quest of no saga gets an empty key.
        if (startBeat(toldBit("dmzsparking_s5_top:33"), "dmzsparking_s5_top:33") != 1 || startBeat(0, "dmzsparking_s5_top:33") != 0
                || toldKey("dmzsparking_s5_top:3").equals(toldKey("dmzsparking_s5_top:33"))
                || !toldKey("dmzsparking_s5_top:33").equals("superTold.top.2")
                || !toldKey("top_saga:3").equals("superTold.top") || !toldKey("frieza_saga:3").isEmpty()
                || !toldKey("gt_saga:3").equals("superTold.gt") || !toldKey("buu_saga:33").equals("superTold.buu.2"))
            complaints.add("super: a gathering would be said twice, or two quests share a record bit");
        // A fall from the ring counts, a step off the floor does not.
        double floor = 64.0;
        // With floor 64, 55.5 is out, while 62 and 64 are not.
        if (!playerOut(floor - 8.0 - 0.5, floor) || playerOut(floor - 2, floor) || playerOut(floor, floor))
            complaints.add("super: a player's fall from the ring is missed, or a step off the floor counts");
        if (!RINGS.contains(ResourceLocation.fromNamespaceAndPath("dmzsparking", "zeno_expo")) || RINGS.size() != 3)
            complaints.add("super: Zeno's Expo is no measured ring, or a ring is counted that was never measured");
        complaints.addAll(resumed(SCENES));
        complaints.addAll(WhisLift.selfTest());
        complaints.addAll(KaiCall.selfTest());
        complaints.addAll(SuperTakes.selfTest(SCENES));
        complaints.addAll(RofArc.selfTest());
        complaints.addAll(U6Arc.selfTest(SCENES));
        complaints.addAll(BlackArc.selfTest(SCENES));
        complaints.addAll(SuperFilms.selfTest(SCENES));
        complaints.addAll(CellFuture.selfTest(SCENES));
        complaints.addAll(TopArc.selfTest(SCENES));
        complaints.addAll(Sidelines.selfTest(SCENES));
        complaints.addAll(BuuArc.selfTest(SCENES));
        complaints.addAll(DaimaArc.selfTest(SCENES));
        complaints.addAll(GtRegie.selfTest(SCENES));
        complaints.addAll(MovieRegie.selfTest(SCENES));
        complaints.addAll(regie(SCENES));
        complaints.addAll(Regie.selfTest());
        if (!"goku".equals(npcOf("goku_ssj3")) || !"gohan".equals(npcOf("gohan"))
                || !"a18".equals(npcOf("a18")))
            complaints.add("super: an ally is not matched with the world's own quest figure");
        // Scenes and their figures are keyed by their owner, so they wait for him and go at his logout.
        UUID u = new UUID(11, 11);
        // Uses a fixed UUID to check that the show key resolves back to its owner and that figure
        // keys start with the owner.
        if (!u.equals(ClassicScenes.ownerOf(u + ":super")) || !key(u, "whis", false).startsWith(u + ":"))
            complaints.add("super: a scene would not wait for its reader, or its figures would not go at his logout");
        // Every line of a scene needs a text in the language file.
        try (InputStream in = SuperScenes.class.getResourceAsStream("/assets/dmzsparking/lang/en_us.json")) {
            // A missing resource reads as an empty object, so every line key is then reported.
            // Each key is looked up as "message.dmzsparking.classic." plus the key.
            JsonObject lang = in == null ? new JsonObject()
                    : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            List<String> needed = new ArrayList<>();
            SCENES.values().forEach(sc -> sc.lines().forEach(l -> needed.add(l.key())));
            for (String k : needed)
                if (!lang.has("message.dmzsparking.classic." + k)) complaints.add("super: no text for " + k);
        } catch (Exception unreadable) {
            complaints.add("super: the language file cannot be read: " + unreadable);
        }
        return complaints;
    }
}
