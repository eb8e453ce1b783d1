/*
 * Holds a fixed table that maps saga variant ids to a Detail record and answers lookups against
 * it. Callers reach the table either with a raw id string through modelOf, which picks the model
 * name to render, or with an EntityType through of, which first turns the type's registry key into
 * the same kind of id string. A Detail from of can then feed the two builders: coreSize turns its
 * core width and height into collision dimensions, and hitZones makes three body parts for an
 * owner entity. The table is built once when the class initializes and never changes, so no call
 * order is needed.
 */
package com.nornelio.dmzsparking.entity;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/** Variant id → model override, flight flag, size multiplier and collision settings. */
public final class BuildSpec {

    // A null model means "the variant id is its own model".
    public record Detail(String model, boolean flies, float size, double reachDistance, float coreWidth, float coreHeight, boolean hitZones) {}

    /**
     * Map.ofEntries makes the table unmodifiable with no defined iteration order. A repeated key
     * throws IllegalArgumentException while the class initializes, which would make every later
     * use of BuildSpec fail, so search for an id before adding a row. Each Detail is positional:
     * model, flies, size, reachDistance, coreWidth, coreHeight, hitZones. Several ids can share a
     * model; for example, saga_u6_frost_final and saga_u6_frost_top both name
     * dmzsparking_frost_final. Sizes here run from 0.6 to 3.0, and reachDistance is 0 except in
     * the rows that use 9, 20, 24 or 25.
     */
    private static final Map<String, Detail> SPECS = Map.ofEntries(
        Map.entry("saga_gogeta_base",  new Detail("saga_goku",            true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_gogeta_ssj",   new Detail("saga_goku_ssj",        true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_gogeta_blue",  new Detail("saga_goku_ssj",        true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_mv_paragus",   new Detail("dmzsparking_paragus_vampa", true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_beerus",       new Detail("dmzsparking_beerus",         true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_whis",         new Detail("dmzsparking_whis",    true, 1.05f, 0, 0, 0, false)),

        Map.entry("saga_super_pilaf",  new Detail("saga_cl_pilaf",    false, 0.9f, 0, 0, 0, false)),
        Map.entry("saga_super_mai",    new Detail("saga_cl_mai",      false, 0.65f, 0, 0, 0, false)),
        Map.entry("saga_super_shu",    new Detail("saga_cl_shu",      false, 0.8f, 0, 0, 0, false)),
        Map.entry("saga_super_goku",   new Detail("dmzsparking_goku_super",      true, 1.0f, 0, 0, 0, false)),

        Map.entry("saga_super_goku_ssg", new Detail("saga_goku", true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_goku_whis", new Detail("dmzsparking_goku_whis", true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_vegeta_whis", new Detail("dmzsparking_vegeta_whis", true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_rof_sorbet", new Detail("dmzsparking_sorbet", true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_rof_shisami", new Detail("dmzsparking_shisami", true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_rof_tagoma", new Detail("dmzsparking_tagoma", true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_rof_golden_frieza", new Detail("dmzsparking_golden_frieza", true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_champa",  new Detail("dmzsparking_champa",   true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_vados",   new Detail("dmzsparking_vados",    true, 1.0f, 0, 0, 0, false)),

        Map.entry("saga_super_gohan",    new Detail("dmzsparking_gohan_super",  true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_tien",     new Detail("dmzsparking_tien_super",   true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_roshi",    new Detail("dmzsparking_roshi_super",  true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_goten",    new Detail("dmzsparking_goten_super",  true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_trunks",   new Detail("dmzsparking_trunks_super", true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_vegeta",   new Detail("dmzsparking_vegeta_super", true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_goku_ssb", new Detail("dmzsparking_goku_ssb",     true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_vegeta_ssb",new Detail("dmzsparking_vegeta_ssb",  true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_gohan_ssj", new Detail("dmzsparking_gohan_ssj",   true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_bubbles",        new Detail("dmzsparking_bubbles",      false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_gregory",        new Detail("dmzsparking_gregory",      true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_bulma_classic",  new Detail("dmzsparking_bulma_classic", false, 0.9f, 0, 0, 0, false)),
        Map.entry("saga_bulma_namek",    new Detail("dmzsparking_bulma_namek",   false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_bulma_android",  new Detail("dmzsparking_bulma_android", false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_bulma_buu",      new Detail("dmzsparking_bulma_buu",     false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_bulma_gt",       new Detail("dmzsparking_bulma_gt",      false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_u6_frost",       new Detail("dmzsparking_frost",         true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_u6_frost_final", new Detail("dmzsparking_frost_final",   true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_u6_cabba",       new Detail("dmzsparking_cabba",         true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_u6_cabba_ssj",   new Detail("dmzsparking_cabba_ssj",     true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_hit",            new Detail("dmzsparking_hit",           true, 1.0f, 0, 0, 0, false)),

        Map.entry("saga_super_jaco",        new Detail("dmzsparking_jaco",        false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_zeno",        new Detail("dmzsparking_zeno",        true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_grand_priest",new Detail("dmzsparking_grand_priest",true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_zeno_guard",  new Detail("dmzsparking_zeno_guard",  true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_u6_botamo",         new Detail("dmzsparking_botamo",       false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_u6_geppuman",       new Detail("saga_slug_soldier",       false, 1.2f, 0, 0, 0, false)),

        Map.entry("saga_super_zuno", new Detail("dmzsparking_zuno", false, 1.0f, 0, 0, 0, false)),

        Map.entry("saga_goku_black",      new Detail("dmzsparking_goku_black",   true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_goku_black_rose", new Detail("dmzsparking_goku_black_rose", true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_zamasu",          new Detail("dmzsparking_zamasu",       true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_zamasu_fused",    new Detail("dmzsparking_zamasu_fused", true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_zamasu_mutated",  new Detail("dmzsparking_zamasu_mutated", true, 1.0f, 0, 0, 0, false)),

        Map.entry("saga_super_future_mai", new Detail("dmzsparking_future_mai", false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_gowasu",     new Detail("dmzsparking_gowasu",     true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_future_zeno",new Detail("dmzsparking_future_zeno",true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_vegito_ssb", new Detail("dmzsparking_vegito_ssb",  true, 1.0f, 0, 0, 0, false)),

        Map.entry("saga_super_gogeta",     new Detail("dmzsparking_gogeta_super", true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_gogeta_ssb", new Detail("dmzsparking_gogeta_super_ssb", true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_gohan_beast",new Detail("dmzsparking_gohan_beast",  true, 1.0f, 0, 0, 0, false)),

        Map.entry("saga_super_a17_ranger",  new Detail("dmzsparking_a17_ranger",  true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_a18_top",     new Detail("dmzsparking_a18_top",     true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_a18_party",   new Detail("dmzsparking_a18_party",   true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_goku_farmer", new Detail("dmzsparking_goku_farmer", true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_goku_sab",    new Detail("dmzsparking_goku_sab",    true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_vegeta_jacke",new Detail("dmzsparking_vegeta_jacke",true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_bulma_ski",   new Detail("dmzsparking_bulma_ski",   false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_monaka",      new Detail("dmzsparking_monaka",      false, 1.0f, 0, 0, 0, false)),

        Map.entry("saga_super_broly",        new Detail("dmzsparking_broly_base",  true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_broly_ikari",  new Detail("dmzsparking_broly_ikari", true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_broly_giant",  new Detail("dmzsparking_broly_ikari", true, 1.4f, 9,0,0, false)),
        Map.entry("saga_super_broly_ssj",    new Detail("dmzsparking_broly_ssj",   true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_broly_lssj",   new Detail("dmzsparking_broly_lssj",  true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_gamma1",       new Detail("dmzsparking_gamma1",      true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_gamma2",       new Detail("dmzsparking_gamma2",      true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_cell_max",     new Detail("dmzsparking_cell_max", false, 1.0f, 20, 0, 0, false)),
        Map.entry("saga_super_pan",          new Detail("dmzsparking_pan", true, 0.6f, 0, 0, 0, false)),
        Map.entry("saga_super_piccolo_orange",new Detail("saga_piccolo_kami", true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_piccolo_giant",new Detail("saga_piccolo_kami", false, 3.0f, 0, 0, 0, false)),

        Map.entry("saga_u9_basil",         new Detail("dmzsparking_basil",    true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_u9_lavender",      new Detail("dmzsparking_lavender", true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_u9_bergamo",       new Detail("dmzsparking_bergamo",  false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_u9_bergamo_giant", new Detail("dmzsparking_bergamo_giant", false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_u10_dium",         new Detail("dmzsparking_dium",     true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_u4_shosa",         new Detail("dmzsparking_shosa",    true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_u4_majora",        new Detail("dmzsparking_majora",   true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_u4_dercori",       new Detail("dmzsparking_dercori",  true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_u4_ganos",         new Detail("dmzsparking_ganos",       false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_u4_ganos_true",    new Detail("dmzsparking_ganos_true",  true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_u4_monna",         new Detail("dmzsparking_monna",    true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_u11_kahseral",     new Detail("dmzsparking_kahseral", true, 1.0f, 0, 0, 0, false)),

        Map.entry("saga_tk_toppo",     new Detail("dmzsparking_toppo",     true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_tk_toppo_god", new Detail("dmzsparking_toppo_god", true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_tk_dyspo",     new Detail("dmzsparking_dyspo",     true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_jiren",        new Detail("dmzsparking_jiren",     true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_jiren_fp",     new Detail("dmzsparking_jiren_full",true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_u2_ribrianne", new Detail("dmzsparking_ribrianne", true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_u2_roasie",    new Detail("dmzsparking_roasie",    true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_u2_prum",      new Detail("dmzsparking_prum",      true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_u2_harmira",   new Detail("dmzsparking_harmira",   true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_u2_zirloin",   new Detail("dmzsparking_zirloin",   true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_u2_rabanra",   new Detail("dmzsparking_rabanra",   true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_u2_zarbuto",   new Detail("dmzsparking_zarbuto",   true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_u6_saonel",    new Detail("dmzsparking_saonel",    true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_u6_pilina",    new Detail("dmzsparking_pilina",    true, 1.0f, 0, 0, 0, false)),

        Map.entry("saga_u6_magetta",      new Detail("dmzsparking_magetta",      false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_u6_frost_top",    new Detail("dmzsparking_frost_final",  true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_u6_magetta_top",  new Detail("dmzsparking_magetta",      false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_u6_cabba_top",    new Detail("dmzsparking_cabba",        true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_hit_top",         new Detail("dmzsparking_hit",          true, 1.0f, 0, 0, 0, false)),

        Map.entry("saga_tk_caulifla",   new Detail("dmzsparking_caulifla",    true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_tk_kale",       new Detail("dmzsparking_kale",        true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_tk_kale_berserk",new Detail("dmzsparking_kale_berserk",true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_tk_kefla",      new Detail("dmzsparking_kefla",       true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_u3_agnilasa",  new Detail("dmzsparking_agnilasa", false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_super_gohan_top", new Detail("dmzsparking_gohan_top", true, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_top_student",    new Detail("saga_nam",   false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_top_assassin",   new Detail("saga_bujin", true, 1.0f, 0, 0, 0, false)),

        Map.entry("saga_gt_baby_oozaru", new Detail("saga_ozaru", false, 1.8f, 25, 3.0f, 4.5f, true)),
        Map.entry("saga_gt_rilldo_meta", new Detail(null, false, 1.4f, 9, 0, 0, false)),
        Map.entry("saga_gt_luud_fp",     new Detail(null, false, 1.5f, 9, 0, 0, false)),

        Map.entry("saga_cl_bacterian", new Detail(null, false, 1.0f, 9, 0, 0, false)),

        Map.entry("saga_cl_jackie_chun2", new Detail(null, false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_cl_jackie_chun3", new Detail(null, false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_cl_king_chappa",  new Detail(null, false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_cl_man_wolf",     new Detail(null, false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_cl_pamput",       new Detail(null, false, 1.0f, 0, 0, 0, false)),

        Map.entry("saga_cl_master_shen",             new Detail(null, false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_cl_kami",                    new Detail(null, false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_cl_tournament_announcer",    new Detail(null, false, 1.0f, 0, 0, 0, false)),

        Map.entry("saga_cl_android8",  new Detail(null, false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_cl_buyon",    new Detail(null, false, 1.0f, 0, 0, 0, false)),

        Map.entry("saga_cl_colonel_violet", new Detail(null, false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_cl_commander_red",  new Detail(null, false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_cl_devil",          new Detail(null, false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_cl_general_blue",   new Detail(null, false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_cl_general_white",  new Detail(null, false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_cl_grandpa_gohan",  new Detail(null, false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_cl_launch",         new Detail(null, false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_cl_mai",            new Detail(null, false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_cl_major_metallitron", new Detail(null, false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_cl_mercenary_tao",  new Detail(null, false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_cl_mercenary_tao2", new Detail(null, false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_cl_mummy",          new Detail(null, false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_cl_ninja_murasaki", new Detail(null, false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_cl_officer_black",  new Detail(null, false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_cl_officer_black2", new Detail(null, false, 1.0f, 0, 0, 0, false)),

        Map.entry("saga_mv_cell_max", new Detail(null, false, 3.0f, 24, 3.0f, 7.2f, true)),

        Map.entry("saga_cl_giant_piccolo",new Detail("saga_piccolo", false, 3.0f, 20, 2.0f, 5.4f, true)),
        Map.entry("saga_cl_saiyan1",            new Detail(null, false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_cl_saiyan2",            new Detail(null, false, 1.0f, 0, 0, 0, false)),

        Map.entry("saga_cl_pilaf",                     new Detail(null, false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_cl_red_ribbon_soldier_bazooka",new Detail(null, false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_cl_red_ribbon_soldier_gunner", new Detail(null, false, 1.0f, 0, 0, 0, false)),
        Map.entry("saga_cl_shu",                       new Detail(null, false, 1.0f, 0, 0, 0, false))
    );

    /**
     * Private and empty, so the class cannot be instantiated. Every member is static and reads the
     * one shared SPECS table, so there is no per-instance state to set up or keep in sync.
     */
    private BuildSpec() {}

    /** Model id this variant renders as — its own id when the spec has no model, null when unlisted. */
    public static String modelOf(String id) {
        // One lookup on SPECS decides every outcome below. A null here means the id is not a key,
        // which is different from a listed id whose Detail has a null model. Keys are compared
        // with String equality, so an id must match exactly; a string that differs only in case or
        // spacing counts as unlisted.
        Detail d = SPECS.get(id);
        // There are three outcomes: no entry gives null, an entry with a null model gives the id
        // back, and any other entry gives its stored model. For example, saga_whis gives
        // dmzsparking_whis and saga_cl_kami gives saga_cl_kami. saga_super_mai gives saga_cl_mai
        // without a second lookup, even though saga_cl_mai is itself a key, because the result is
        // never fed back into SPECS.
        return d == null ? null : (d.model() == null ? id : d.model());
    }

    /** Spec of a variant, or null when the type is unregistered or unlisted. */
    public static Detail of(EntityType<?> variant) {
        // The registry key is the bridge from an EntityType to the string ids used as SPECS keys.
        // If the registry has no key for the type, the method returns null before any table lookup
        // is tried.
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(variant);
        // Only the string produced by m_135815_ on the key is used for the lookup, so a variant is
        // found only when that string equals a SPECS key exactly. A registered type whose string
        // is not listed also gives null. Callers therefore get null for both unregistered and
        // unlisted types and must handle it before passing the result on, for example to coreSize.
        return key == null ? null : SPECS.get(key.m_135815_());
    }

    /** Legs, torso and head parts for a variant carrying {@code hitZones} in its spec. */
    public static com.dragonminez.common.init.entities.sagas.DBSagasPart[] hitZones(
            com.dragonminez.common.init.entities.sagas.DBSagasEntity owner) {
        // Each call builds a fresh array of three new parts, named legs, torso and head. Each part
        // is tied to the given owner and gets fixed numeric arguments that do not depend on any
        // Detail. The method never reads the hitZones flag itself, so the caller decides when to
        // use it. In the table, only saga_gt_baby_oozaru, saga_mv_cell_max and
        // saga_cl_giant_piccolo set that flag. Because the parts are new objects each time,
        // calling this twice for one owner gives two separate sets.
        return new com.dragonminez.common.init.entities.sagas.DBSagasPart[] {
            new com.dragonminez.common.init.entities.sagas.DBSagasPart(owner, "legs",  5.0f, 4.0f, 0,   0, 2.0f),
            new com.dragonminez.common.init.entities.sagas.DBSagasPart(owner, "torso", 6.0f, 4.0f, 0,   0, 6.0f),
            new com.dragonminez.common.init.entities.sagas.DBSagasPart(owner, "head",  4.5f, 3.5f, 0.5f,0, 9.0f)
        };
    }

    /** Core collision box matching a spec. */
    public static net.minecraft.world.entity.EntityDimensions coreSize(Detail d) {
        // Passes coreWidth and coreHeight straight to EntityDimensions.m_20395_, with no scaling
        // by size and no fallback. Only the three hitZones rows carry nonzero values; for example,
        // saga_mv_cell_max gives width 3.0 and height 7.2, and saga_cl_giant_piccolo gives 2.0 and
        // 5.4. Every other row stores 0 for both, so calling this for them passes a zero width and
        // zero height. A null Detail, which of returns for unlisted types, throws
        // NullPointerException as soon as its accessors are called.
        return net.minecraft.world.entity.EntityDimensions.m_20395_(d.coreWidth(), d.coreHeight());
    }
}
