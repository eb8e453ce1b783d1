/*
 * Declares every entity type the mod adds and gives attribute sets to the saga enemies and to a
 * hand-picked list of other types. Each static field hands a builder supplier to the shared
 * DeferredRegister, and Forge runs that supplier later, during registration. Saga enemies go
 * through the register helper, which also records each handle in ALL_ENTRIES under its id. All of
 * this runs in static initializers, in textual order, when the class loads, so REGISTER and
 * ALL_ENTRIES must exist before the first helper call. Later, on the mod event bus, setValues
 * walks ALL_ENTRIES plus a fixed list of other types, puts an attribute set for each, and logs the
 * saga ids.
 */
package com.nornelio.dmzsparking.entity;

import com.dragonminez.common.init.entities.PunchMachineEntity;
import com.dragonminez.common.init.entities.namek.NamekWarriorEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.companion.CompanionBody;
import com.nornelio.dmzsparking.fighter.FighterBody;
import com.nornelio.dmzsparking.living.ResidentWarrior;
import com.nornelio.dmzsparking.living.SaiyanResident;
import com.nornelio.dmzsparking.origin.FrostSparPartner;
import com.nornelio.dmzsparking.origin.SchoolFigure;
import com.nornelio.dmzsparking.origin.SealKeeper;
import com.nornelio.dmzsparking.origin.ShinSparPartner;
import com.nornelio.dmzsparking.origin.SparPartner;
import com.nornelio.dmzsparking.origin.TrainingPost;
import com.nornelio.dmzsparking.space.ShipEntity;
import com.nornelio.dmzsparking.story.SceneCivilian;
import com.nornelio.dmzsparking.technique.SparkingWaveEntity;
import com.nornelio.dmzsparking.travel.TravelPod;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's entity types, registered under the {@code dmzsparking} namespace, and their
 * attribute defaults.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SparkingEntities {

    /**
     * Static initializers run top to bottom when the class loads, and every later field calls
     * REGISTER.register, so this must stay the first field. If it were declared below any of them,
     * that initializer would dereference null and class loading would fail. The suppliers given to
     * it are not run here; Forge runs them when it fires its registration event. Forge's
     * DeferredRegister rejects a name registered twice and any registration made after that event,
     * so this class must be loaded before the event fires.
     */
    public static final DeferredRegister<EntityType<?>> REGISTER =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "dmzsparking");

    /** The wave projectile — not an enemy. */
    public static final RegistryObject<EntityType<SparkingWaveEntity>> SPARKING_WAVE =
            REGISTER.register("sparking_wave", () -> EntityType.Builder.<SparkingWaveEntity>m_20704_(
                            SparkingWaveEntity::new, MobCategory.MISC)
                    .m_20699_(0.6F, 0.6F)
                    .m_20698_()
                    .setTrackingRange(12)
                    .setUpdateInterval(1)
                    .m_20712_(ResourceLocation.fromNamespaceAndPath("dmzsparking", "sparking_wave").toString()));

    /** id -> type, in registration order — filled by {@link #register}. */
    public static final Map<String, RegistryObject<EntityType<SparkingSagaEntity>>> ALL_ENTRIES =
            new LinkedHashMap<>();

    // ---------- saga enemies (registration order = log order) ----------

    public static final RegistryObject<EntityType<SparkingSagaEntity>> BEERUS = register("saga_beerus", 0.7F, 2.0F);
    /**
     * Every enemy field in these blocks uses the three-float register helper, so each gets
     * MobCategory.MONSTER, the default 5-chunk range and the two floats as width and height. This
     * one becomes dmzsparking:saga_whis at 0.6 by 2.1. Declaration order is also the order in
     * ALL_ENTRIES, and so the order of the log line in setValues. ALL_ENTRIES has to stay declared
     * above BEERUS, or the first register call would put into a map that is still null.
     */
    public static final RegistryObject<EntityType<SparkingSagaEntity>> WHIS = register("saga_whis", 0.6F, 2.1F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_PILAF = register("saga_super_pilaf", 0.5F, 1.4F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_MAI = register("saga_super_mai", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_SHU = register("saga_super_shu", 0.5F, 1.6F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_GOKU = register("saga_super_goku", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_GOKU_SSG = register("saga_super_goku_ssg", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_GOKU_WHIS = register("saga_super_goku_whis", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_VEGETA_WHIS = register("saga_super_vegeta_whis", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> ROF_SORBET = register("saga_rof_sorbet", 0.6F, 1.6F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> ROF_SHISAMI = register("saga_rof_shisami", 0.8F, 3.1F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> ROF_TAGOMA = register("saga_rof_tagoma", 0.8F, 2.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> ROF_GOLDEN_FRIEZA = register("saga_rof_golden_frieza", 0.6F, 1.9F);

    // ---------- saga enemies, part II ----------

    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_CHAMPA = register("saga_super_champa", 1.0F, 2.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_VADOS = register("saga_super_vados", 0.7F, 2.5F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_GOHAN = register("saga_super_gohan", 0.6F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_TIEN = register("saga_super_tien", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_ROSHI = register("saga_super_roshi", 0.6F, 1.7F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_GOTEN = register("saga_super_goten", 0.5F, 1.4F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_TRUNKS = register("saga_super_trunks", 0.5F, 1.4F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_VEGETA = register("saga_super_vegeta", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_GOKU_SSB = register("saga_super_goku_ssb", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_VEGETA_SSB = register("saga_super_vegeta_ssb", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_GOHAN_SSJ = register("saga_super_gohan_ssj", 0.6F, 2.0F);

    /**
     * The string passed here becomes the registry path and the ALL_ENTRIES key; the field name
     * plays no part in either. The string must be a valid lowercase resource path, because an
     * invalid one throws when the id is built.
     */
    public static final RegistryObject<EntityType<SparkingSagaEntity>> BUBBLES = register("saga_bubbles", 0.6F, 1.4F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> GREGORY = register("saga_gregory", 0.5F, 1.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> BULMA_CLASSIC = register("saga_bulma_classic", 0.54F, 1.62F);

    // ---------- saga enemies, part III ----------

    public static final RegistryObject<EntityType<SparkingSagaEntity>> BULMA_NAMEK = register("saga_bulma_namek", 0.6F, 1.8F);
    /**
     * Each line here repeats the same pattern. A new enemy needs only one more register line
     * anywhere below ALL_ENTRIES, and it then shows up in setValues and in the log automatically,
     * at the position where it is declared.
     */
    public static final RegistryObject<EntityType<SparkingSagaEntity>> BULMA_ANDROID = register("saga_bulma_android", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> BULMA_BUU = register("saga_bulma_buu", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> BULMA_GT = register("saga_bulma_gt", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U6_FROST = register("saga_u6_frost", 0.6F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U6_FROST_FINAL = register("saga_u6_frost_final", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U6_CABBA = register("saga_u6_cabba", 0.6F, 2.3F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U6_CABBA_SSJ = register("saga_u6_cabba_ssj", 0.6F, 2.3F);
    /**
     * Field and id differ here: U6_HIT registers as saga_hit, with no u6 part. Code that looks
     * this type up in ALL_ENTRIES or by registry id must use saga_hit. The same goes for TOP_HIT
     * (saga_hit_top) and the FILM_ fields, whose ids start with saga_super_.
     */
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U6_HIT = register("saga_hit", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_JACO = register("saga_super_jaco", 0.6F, 1.6F);

    // ---------- saga enemies, part IV — divine realm + Universe 6 ----------

    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_ZENO = register("saga_super_zeno", 0.6F, 1.6F, 10);
    /**
     * This and SUPER_ZENO are the only enemies registered through the four-argument overload. They
     * pass 10 instead of the default 5, so their tracking range is twice the chunk count of every
     * other enemy.
     */
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_GRAND_PRIEST = register("saga_super_grand_priest", 0.6F, 2.3F, 10);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_ZENO_GUARD = register("saga_super_zeno_guard", 0.8F, 3.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U6_BOTAMO = register("saga_u6_botamo", 1.4F, 3.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U6_GEPPUMAN = register("saga_u6_geppuman", 0.7F, 2.3F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_ZUNO = register("saga_super_zuno", 0.6F, 1.8F);

    // ---------- saga enemies, part V — future trunks saga ----------

    public static final RegistryObject<EntityType<SparkingSagaEntity>> GOKU_BLACK = register("saga_goku_black", 0.6F, 2.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> GOKU_BLACK_ROSE = register("saga_goku_black_rose", 0.6F, 2.4F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> ZAMASU = register("saga_zamasu", 0.6F, 2.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> ZAMASU_FUSED = register("saga_zamasu_fused", 0.6F, 2.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> ZAMASU_MUTATED = register("saga_zamasu_mutated", 0.8F, 2.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_FUTURE_MAI = register("saga_super_future_mai", 0.6F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_GOWASU = register("saga_super_gowasu", 0.6F, 2.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_FUTURE_ZENO = register("saga_super_future_zeno", 0.5F, 1.5F);

    // ---------- saga enemies, part VI — fusions ----------

    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_VEGITO_SSB = register("saga_super_vegito_ssb", 0.6F, 2.4F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_GOGETA = register("saga_super_gogeta", 0.6F, 2.3F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_GOGETA_SSB = register("saga_super_gogeta_ssb", 0.6F, 2.3F);

    // ---------- saga enemies, part VII ----------

    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_GOHAN_BEAST = register("saga_super_gohan_beast", 0.6F, 2.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_A17_RANGER = register("saga_super_a17_ranger", 0.6F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_A18_TOP = register("saga_super_a18_top", 0.6F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_A18_PARTY = register("saga_super_a18_party", 0.6F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_GOKU_FARMER = register("saga_super_goku_farmer", 0.6F, 2.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_GOKU_SAB = register("saga_super_goku_sab", 0.6F, 2.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_VEGETA_JACKE = register("saga_super_vegeta_jacke", 0.6F, 2.4F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_BULMA_SKI = register("saga_super_bulma_ski", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_MONAKA = register("saga_super_monaka", 0.7F, 1.8F);

    // ---------- saga enemies, part VIII — film line ----------

    public static final RegistryObject<EntityType<SparkingSagaEntity>> FILM_BROLY = register("saga_super_broly", 0.8F, 2.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> FILM_BROLY_IKARI = register("saga_super_broly_ikari", 0.9F, 2.3F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> FILM_BROLY_GIANT = register("saga_super_broly_giant", 1.2F, 3.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> FILM_BROLY_SSJ = register("saga_super_broly_ssj", 0.9F, 2.3F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> FILM_BROLY_LSSJ = register("saga_super_broly_lssj", 1.1F, 2.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> FILM_GAMMA1 = register("saga_super_gamma1", 0.6F, 2.1F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> FILM_GAMMA2 = register("saga_super_gamma2", 0.6F, 2.2F);
    /**
     * At 2.4 by 6.8 this hitbox is far above the usual 0.6 by about 2. Large types like this one
     * still get the default 5-chunk range, because the three-float helper sets the same range for
     * every enemy it registers.
     */
    public static final RegistryObject<EntityType<SparkingSagaEntity>> FILM_CELL_MAX = register("saga_super_cell_max", 2.4F, 6.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> FILM_PAN = register("saga_super_pan", 0.4F, 1.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> FILM_PICCOLO_ORANGE = register("saga_super_piccolo_orange", 0.6F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> FILM_PICCOLO_GIANT = register("saga_super_piccolo_giant", 1.8F, 6.0F);

    // ---------- saga enemies, part IX — Universe 9 ----------

    public static final RegistryObject<EntityType<SparkingSagaEntity>> U9_BASIL = register("saga_u9_basil", 0.6F, 2.4F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U9_LAVENDER = register("saga_u9_lavender", 0.6F, 2.3F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U9_BERGAMO = register("saga_u9_bergamo", 0.8F, 2.7F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U9_BERGAMO_GIANT = register("saga_u9_bergamo_giant", 1.2F, 4.0F);

    // ---------- saga enemies, part X — Universe 10 ----------

    public static final RegistryObject<EntityType<SparkingSagaEntity>> U10_DIUM = register("saga_u10_dium", 0.6F, 2.4F);

    // ---------- saga enemies, part XI — Universe 4 ----------

    public static final RegistryObject<EntityType<SparkingSagaEntity>> U4_SHOSA = register("saga_u4_shosa", 0.8F, 2.5F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U4_MAJORA = register("saga_u4_majora", 0.8F, 2.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U4_DERCORI = register("saga_u4_dercori", 0.8F, 2.6F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U4_GANOS = register("saga_u4_ganos", 0.8F, 2.6F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U4_GANOS_TRUE = register("saga_u4_ganos_true", 1.2F, 4.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U4_MONNA = register("saga_u4_monna", 0.6F, 2.0F);

    // ---------- saga enemies, part XII — Universe 11 ----------

    public static final RegistryObject<EntityType<SparkingSagaEntity>> U11_KAHSERAL = register("saga_u11_kahseral", 0.6F, 2.4F);

    // ---------- saga enemies, part XIII — Tournament of Power (Toppo, Jiren, gods) ----------

    public static final RegistryObject<EntityType<SparkingSagaEntity>> TK_TOPPO = register("saga_tk_toppo", 0.8F, 3.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> TK_TOPPO_GOD = register("saga_tk_toppo_god", 0.8F, 3.3F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> TK_DYSPO = register("saga_tk_dyspo", 0.8F, 2.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> JIREN = register("saga_jiren", 0.8F, 2.5F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> JIREN_FP = register("saga_jiren_fp", 0.8F, 3.1F);

    // ---------- saga enemies, part XIV — Universe 2 ----------

    public static final RegistryObject<EntityType<SparkingSagaEntity>> U2_RIBRIANNE = register("saga_u2_ribrianne", 0.8F, 3.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U2_ROASIE = register("saga_u2_roasie", 0.8F, 2.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U2_PRUM = register("saga_u2_prum", 0.8F, 2.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U2_HARMIRA = register("saga_u2_harmira", 0.8F, 2.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U2_ZIRLOIN = register("saga_u2_zirloin", 0.8F, 3.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U2_RABANRA = register("saga_u2_rabanra", 0.6F, 2.3F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U2_ZARBUTO = register("saga_u2_zarbuto", 0.6F, 2.3F);

    // ---------- saga enemies, part XV — Universe 6 ----------

    public static final RegistryObject<EntityType<SparkingSagaEntity>> U6_SAONEL = register("saga_u6_saonel", 0.6F, 2.4F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U6_PILINA = register("saga_u6_pilina", 0.8F, 2.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> U6_MAGETTA = register("saga_u6_magetta", 1.2F, 4.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> TOP_FROST = register("saga_u6_frost_top", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> TOP_MAGETTA = register("saga_u6_magetta_top", 1.2F, 4.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> TOP_CABBA = register("saga_u6_cabba_top", 0.6F, 2.3F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> TOP_HIT = register("saga_hit_top", 0.6F, 1.9F);

    // ---------- saga enemies, part XVI ----------

    public static final RegistryObject<EntityType<SparkingSagaEntity>> TK_CAULIFLA = register("saga_tk_caulifla", 0.6F, 2.4F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> TK_KALE = register("saga_tk_kale", 0.8F, 2.5F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> TK_KALE_BERSERK = register("saga_tk_kale_berserk", 0.6F, 2.5F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> TK_KEFLA = register("saga_tk_kefla", 0.6F, 2.4F);

    // ---------- saga enemies, part XVII — Universe 3 / extras ----------

    public static final RegistryObject<EntityType<SparkingSagaEntity>> U3_AGNILASA = register("saga_u3_agnilasa", 1.2F, 4.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SUPER_GOHAN_TOP = register("saga_super_gohan_top", 0.6F, 2.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> TOP_STUDENT = register("saga_top_student", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> TOP_ASSASSIN = register("saga_top_assassin", 0.6F, 1.9F);

    // ---------- saga enemies, part XVIII — Dragon Ball GT ----------

    public static final RegistryObject<EntityType<SparkingSagaEntity>> DRAGON2 = register("saga_gt_dragon2", 1.2F, 2.4F);
    /**
     * Field names in this block drop the gt part that the ids carry, so DRAGON2 is registered as
     * saga_gt_dragon2.
     */
    public static final RegistryObject<EntityType<SparkingSagaEntity>> DRAGON3 = register("saga_gt_dragon3", 1.0F, 2.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> DRAGON4 = register("saga_gt_dragon4", 1.0F, 2.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> DRAGON4FP = register("saga_gt_dragon4fp", 1.1F, 2.4F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> DRAGON5 = register("saga_gt_dragon5", 1.0F, 2.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> DRAGON5FP = register("saga_gt_dragon5fp", 1.1F, 2.4F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> DRAGON6 = register("saga_gt_dragon6", 1.0F, 2.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> DRAGON6T = register("saga_gt_dragon6t", 1.2F, 2.6F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> DRAGON7 = register("saga_gt_dragon7", 0.9F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> DRAGON7T = register("saga_gt_dragon7t", 1.2F, 2.6F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> DRAGON7PAN = register("saga_gt_dragon7pan", 1.0F, 2.3F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> SYN = register("saga_gt_syn", 1.2F, 2.6F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> OMEGA = register("saga_gt_omega", 1.4F, 3.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> RILLDO_META = register("saga_gt_rilldo_meta", 1.4F, 3.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> LUUD_FP = register("saga_gt_luud_fp", 1.5F, 3.4F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> BABY2 = register("saga_gt_baby2", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> BABY_SSJ = register("saga_gt_baby_ssj", 0.7F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> BABY_SSJ2 = register("saga_gt_baby_ssj2", 0.7F, 2.0F);
    /**
     * At 6.5 wide and 10.0 tall this is the largest saga enemy size in the class. Like every
     * ALL_ENTRIES entry, it takes its attributes from SparkingSagaEntity.values() in setValues, so
     * the size here affects only its registered dimensions.
     */
    public static final RegistryObject<EntityType<SparkingSagaEntity>> BABY_OOZARU = register("saga_gt_baby_oozaru", 6.5F, 10.0F);

    // ---------- saga enemies, part XIX — Movie-verse ----------

    public static final RegistryObject<EntityType<SparkingSagaEntity>> MV_BROLY_BASE = register("saga_mv_broly_base", 0.8F, 2.2F);
    /**
     * The movie-verse ids use mv_ where the film-line block uses super_. So saga_mv_broly_base and
     * saga_super_broly are two separate types, each with its own handle.
     */
    public static final RegistryObject<EntityType<SparkingSagaEntity>> MV_BROLY_WRATH = register("saga_mv_broly_wrath", 0.9F, 2.4F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> MV_BROLY_SSJ = register("saga_mv_broly_ssj", 1.0F, 2.5F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> MV_BROLY_LSSJ = register("saga_mv_broly_lssj", 1.2F, 2.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> MV_PARAGUS = register("saga_mv_paragus", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> MV_GAMMA1 = register("saga_mv_gamma1", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> MV_GAMMA2 = register("saga_mv_gamma2", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> MV_CELL_MAX = register("saga_mv_cell_max", 3.0F, 7.2F);

    // ---------- saga enemies, part XX ----------

    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_BACTERIAN = register("saga_cl_bacterian", 1.0F, 2.6F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_JACKIE_CHUN2 = register("saga_cl_jackie_chun2", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_JACKIE_CHUN3 = register("saga_cl_jackie_chun3", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_KING_CHAPPA = register("saga_cl_king_chappa", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_MAN_WOLF = register("saga_cl_man_wolf", 0.7F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_PAMPUT = register("saga_cl_pamput", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_CHIAOTZU = register("saga_cl_chiaotzu", 0.5F, 1.3F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_CHIAOTZU2 = register("saga_cl_chiaotzu2", 0.5F, 1.3F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_MASTER_SHEN = register("saga_cl_master_shen", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_KAMI = register("saga_cl_kami", 0.6F, 2.0F);
    /**
     * The field name is shortened, but the id keeps the full saga_cl_tournament_announcer, which
     * is the name ALL_ENTRIES and the log show.
     */
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_ANNOUNCER = register("saga_cl_tournament_announcer", 0.6F, 1.8F);

    // ---------- saga enemies, part XXI ----------

    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_ANDROID8 = register("saga_cl_android8", 1.0F, 2.3F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_BUYON = register("saga_cl_buyon", 1.9F, 2.4F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_COLONEL_VIOLET = register("saga_cl_colonel_violet", 0.6F, 1.9F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_COMMANDER_RED = register("saga_cl_commander_red", 0.6F, 1.7F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_CYMBAL = register("saga_cl_cymbal", 0.8F, 2.5F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_DEVIL = register("saga_cl_devil", 0.8F, 2.5F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_FORTUNETELLER_BABA = register("saga_cl_fortuneteller_baba", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_GENERAL_BLUE = register("saga_cl_general_blue", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_GENERAL_WHITE = register("saga_cl_general_white", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_GRANDPA_GOHAN = register("saga_cl_grandpa_gohan", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_KING_PICCOLO = register("saga_cl_king_piccolo", 0.8F, 2.5F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_KING_PICCOLO2 = register("saga_cl_king_piccolo2", 0.8F, 2.5F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_LAUNCH = register("saga_cl_launch", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_MAI = register("saga_cl_mai", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_MAI_MECHA = register("saga_cl_mai_mecha", 1.6F, 2.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_MAJOR_METALLITRON = register("saga_cl_major_metallitron", 1.0F, 2.5F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_MERCENARY_TAO = register("saga_cl_mercenary_tao", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_MERCENARY_TAO2 = register("saga_cl_mercenary_tao2", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_MUMMY = register("saga_cl_mummy", 0.8F, 2.3F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_NINJA_MURASAKI = register("saga_cl_ninja_murasaki", 0.8F, 2.3F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_OFFICER_BLACK = register("saga_cl_officer_black", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_OFFICER_BLACK2 = register("saga_cl_officer_black2", 0.7F, 2.1F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_GIANT_PICCOLO = register("saga_cl_giant_piccolo", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_PIANO = register("saga_cl_piano", 0.5F, 1.4F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_PILAF = register("saga_cl_pilaf", 0.5F, 1.4F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_PUAR = register("saga_cl_puar", 0.5F, 1.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_SAIYAN1 = register("saga_cl_saiyan1", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_SAIYAN2 = register("saga_cl_saiyan2", 0.6F, 1.8F);

    // ---------- saga enemies, part XXII ----------

    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_PILAF_MECHA = register("saga_cl_pilaf_mecha", 1.2F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_PILAF_MECHA_COMBINED = register("saga_cl_pilaf_mecha_combined", 2.4F, 5.2F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_RED_RIBBON_SOLDIER_BAZOOKA = register("saga_cl_red_ribbon_soldier_bazooka", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_RED_RIBBON_SOLDIER_GUNNER = register("saga_cl_red_ribbon_soldier_gunner", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_SHU = register("saga_cl_shu", 0.5F, 1.6F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_SHU_MECHA = register("saga_cl_shu_mecha", 1.4F, 5.5F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> CL_VAMPIRE = register("saga_cl_vampire", 0.7F, 2.2F);

    /**
     * This sits outside the numbered blocks but uses the same helper, so it lands in ALL_ENTRIES
     * right after CL_VAMPIRE. GOGETA_SSJ and GOGETA_BLUE sit lower in the file, after the figures,
     * and they are the only entries added to the map after this one. Their names therefore close
     * the logged list.
     */
    public static final RegistryObject<EntityType<SparkingSagaEntity>> GOGETA_BASE = register("saga_gogeta_base", 0.7F, 2.0F);

    // ---------- helpers of our own family ----------

    public static final RegistryObject<EntityType<ResidentWarrior>> NAMEK_RESIDENT = REGISTER.register("namek_resident",
            () -> EntityType.Builder.m_20704_(ResidentWarrior::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.95F)
                    .m_20712_(ResourceLocation.fromNamespaceAndPath("dmzsparking", "namek_resident").toString()));

    /**
     * The helper types from here down call REGISTER.register directly instead of the helper, so
     * none of them enters ALL_ENTRIES. Any of them that needs attributes has to be listed by hand
     * in setValues, as this one is.
     */
    public static final RegistryObject<EntityType<SaiyanResident>> SAIYAN_RESIDENT = REGISTER.register("saiyan_resident",
            () -> EntityType.Builder.m_20704_(SaiyanResident::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.95F)
                    .m_20712_(ResourceLocation.fromNamespaceAndPath("dmzsparking", "saiyan_resident").toString()));

    /** The companion's body. */
    public static final RegistryObject<EntityType<CompanionBody>> COMPANION = REGISTER.register("companion",
            () -> EntityType.Builder.m_20704_(CompanionBody::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.95F)
                    .m_20716_()
                    .m_20698_()
                    .m_20712_(ResourceLocation.fromNamespaceAndPath("dmzsparking", "companion").toString()));

    /** The opponent body. */
    public static final RegistryObject<EntityType<FighterBody>> FIGHTER = REGISTER.register("fighter",
            () -> EntityType.Builder.m_20704_(FighterBody::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.95F)
                    .m_20716_()
                    .m_20698_()
                    .m_20712_(ResourceLocation.fromNamespaceAndPath("dmzsparking", "fighter").toString()));

    /**
     * This is built with only its constructor, category and size. COMPANION, FIGHTER, SEAL_KEEPER
     * and SCENE_CIVILIAN also chain m_20716_ and m_20698_, so check which chain you start from
     * when copying one of these blocks.
     */
    public static final RegistryObject<EntityType<SchoolFigure>> SCHOOL_FIGURE = REGISTER.register("school_figure",
            () -> EntityType.Builder.m_20704_(SchoolFigure::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.95F)
                    .m_20712_(ResourceLocation.fromNamespaceAndPath("dmzsparking", "school_figure").toString()));

    public static final RegistryObject<EntityType<SealKeeper>> SEAL_KEEPER = REGISTER.register("seal_keeper",
            () -> EntityType.Builder.m_20704_(SealKeeper::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.95F)
                    .m_20716_()
                    .m_20698_()
                    .m_20712_(ResourceLocation.fromNamespaceAndPath("dmzsparking", "seal_keeper").toString()));

    public static final RegistryObject<EntityType<SceneCivilian>> SCENE_CIVILIAN = REGISTER.register("scene_civilian",
            () -> EntityType.Builder.m_20704_(SceneCivilian::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.95F)
                    .m_20716_()
                    .m_20698_()
                    .m_20712_(ResourceLocation.fromNamespaceAndPath("dmzsparking", "scene_civilian").toString()));

    /**
     * A MISC-category type sized 1.5 by 1.5, yet setValues still puts an attribute set for it,
     * taken from PunchMachineEntity.createAttributes().
     */
    public static final RegistryObject<EntityType<TrainingPost>> TRAINING_POST = REGISTER.register("training_post",
            () -> EntityType.Builder.m_20704_(TrainingPost::new, MobCategory.MISC)
                    .m_20699_(1.5F, 1.5F)
                    .m_20712_(ResourceLocation.fromNamespaceAndPath("dmzsparking", "training_post").toString()));

    /**
     * The three spar partner types share a 0.6 by 1.8 size, and setValues gives all three the
     * builder from DBSagasEntity.createAttributes().
     */
    public static final RegistryObject<EntityType<SparPartner>> NAMEK_SPAR_PARTNER = REGISTER.register("namek_spar_partner",
            () -> EntityType.Builder.m_20704_(SparPartner::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.8F)
                    .m_20712_(ResourceLocation.fromNamespaceAndPath("dmzsparking", "namek_spar_partner").toString()));

    public static final RegistryObject<EntityType<FrostSparPartner>> FROST_SPAR_PARTNER = REGISTER.register("frost_spar_partner",
            () -> EntityType.Builder.m_20704_(FrostSparPartner::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.8F)
                    .m_20712_(ResourceLocation.fromNamespaceAndPath("dmzsparking", "frost_spar_partner").toString()));

    /**
     * The field, id and class names do not line up here: GLIND_SPAR_PARTNER builds ShinSparPartner
     * under the id glind_spar_partner.
     */
    public static final RegistryObject<EntityType<ShinSparPartner>> GLIND_SPAR_PARTNER = REGISTER.register("glind_spar_partner",
            () -> EntityType.Builder.m_20704_(ShinSparPartner::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.8F)
                    .m_20712_(ResourceLocation.fromNamespaceAndPath("dmzsparking", "glind_spar_partner").toString()));

    /**
     * The explicit <TravelPod> type argument fixes the builder's type parameter directly, instead
     * of leaving it to inference from the constructor reference, so the built type matches the
     * field's EntityType<TravelPod>. This type and SHIP set their range and update interval
     * through Forge's setTrackingRange and setUpdateInterval, not through the chunk argument the
     * saga helper passes.
     */
    public static final RegistryObject<EntityType<TravelPod>> TRAVEL_POD = REGISTER.register("travel_pod",
            () -> EntityType.Builder.<TravelPod>m_20704_(TravelPod::new, MobCategory.MISC)
                    .m_20699_(2.0F, 2.0F)
                    .m_20716_()
                    .m_20698_()
                    .m_20719_()
                    .setTrackingRange(10)
                    .setUpdateInterval(1)
                    .m_20712_(ResourceLocation.fromNamespaceAndPath("dmzsparking", "travel_pod").toString()));

    /**
     * Registered under the id cc_ship, not ship. At 12 by 14 it is the largest type in the class,
     * and among the types that set an update interval, its 2 is the only one above 1.
     */
    public static final RegistryObject<EntityType<ShipEntity>> SHIP = REGISTER.register("cc_ship",
            () -> EntityType.Builder.<ShipEntity>m_20704_(ShipEntity::new, MobCategory.MISC)
                    .m_20699_(12.0F, 14.0F)
                    .m_20698_()
                    .m_20719_()
                    .setTrackingRange(16)
                    .setUpdateInterval(2)
                    .m_20712_(ResourceLocation.fromNamespaceAndPath("dmzsparking", "cc_ship").toString()));

    // ---------- figures ----------

    public static final RegistryObject<EntityType<VegetaFigure>> KING_VEGETA = figure("saga_king_vegeta");
    /**
     * Both figures come from the figure helper, so they share VegetaFigure, MobCategory.CREATURE
     * and a 0.7 by 2.0 size, and differ only in id. The helper does not add them to ALL_ENTRIES,
     * which is why setValues lists KING_VEGETA and GINE one by one.
     */
    public static final RegistryObject<EntityType<VegetaFigure>> GINE = figure("saga_gine");

    /**
     * Static initializers above may call this method even though it is declared mid-class, because
     * methods need no initialization. What it does need is REGISTER, which the first field has
     * already set by the time any figure field runs.
     */
    private static RegistryObject<EntityType<VegetaFigure>> figure(String name) {
        // The lambda captures name, so the id string is built only when Forge runs the supplier.
        // For saga_gine, for example, the value passed to m_20712_ is dmzsparking:saga_gine.
        return REGISTER.register(name, () -> EntityType.Builder.m_20704_(VegetaFigure::new, MobCategory.CREATURE)
                .m_20699_(0.7F, 2.0F)
                .m_20712_(ResourceLocation.fromNamespaceAndPath("dmzsparking", name).toString()));
    }

    /**
     * Declared among the figures and dragons, yet this is a saga enemy: register adds it to
     * ALL_ENTRIES, so setValues picks it up without a line of its own.
     */
    public static final RegistryObject<EntityType<SparkingSagaEntity>> GOGETA_SSJ =
            register("saga_gogeta_ssj", 0.7F, 2.0F);
    public static final RegistryObject<EntityType<SparkingSagaEntity>> GOGETA_BLUE =
            register("saga_gogeta_blue", 0.7F, 2.0F);

    // ---------- scene dragons ----------

    public static final RegistryObject<EntityType<SceneDragon>> SCENE_SHENRON = sceneDragon("scene_shenron");
    public static final RegistryObject<EntityType<SceneDragon>> SCENE_SHENRON_ULTIMATE = sceneDragon("scene_shenron_ultimate");
    public static final RegistryObject<EntityType<SceneDragon>> SCENE_SUPER_SHENRON = sceneDragon("scene_super_shenron");

    /**
     * Every scene dragon shares SceneDragon, MobCategory.MISC, a 1.0 by 2.0 size and a tracking
     * range of 10, with no update interval set. None of them is in ALL_ENTRIES, and setValues puts
     * no attributes for them.
     */
    private static RegistryObject<EntityType<SceneDragon>> sceneDragon(String name) {
        return REGISTER.register(name, () -> EntityType.Builder.m_20704_(SceneDragon::new, MobCategory.MISC)
                .m_20699_(1.0F, 2.0F)
                .m_20716_()
                .m_20698_()
                .m_20719_()
                .setTrackingRange(10)
                .m_20712_(ResourceLocation.fromNamespaceAndPath("dmzsparking", name).toString()));
    }

    static final int ZENO_SEEN = 10;

    /**
     * The private constructor and the final class mean nothing outside can instantiate this holder
     * of static registrations.
     */
    private SparkingEntities() {
    }

    /**
     * Shortcut for the common case: it fills in 5 chunks. So register("saga_whis", 0.6F, 2.1F)
     * behaves exactly like register("saga_whis", 0.6F, 2.1F, 5).
     */
    private static RegistryObject<EntityType<SparkingSagaEntity>> register(String name, float width, float height) {
        return register(name, width, height, 5);
    }

    /** {@code chunksSent} is the client tracking range, in chunks. */
    private static RegistryObject<EntityType<SparkingSagaEntity>> register(String name, float width, float height, int chunksSent) {
        // REGISTER.register stores the supplier and returns a handle at once. The builder chain
        // inside runs later, at registration, using the captured name, width, height and
        // chunksSent. Calling get() on the returned handle before that point fails.
        RegistryObject<EntityType<SparkingSagaEntity>> entry = REGISTER.register(name,
                () -> EntityType.Builder.m_20704_(SparkingSagaEntity::new, MobCategory.MONSTER)
                        .m_20699_(width, height)
                        .m_20702_(chunksSent)
                        .m_20712_(ResourceLocation.fromNamespaceAndPath("dmzsparking", name).toString()));
        // The map is written only after REGISTER.register returns, so a name it rejects never
        // reaches the map. LinkedHashMap keeps insertion order, which is what makes registration
        // order the log order. A repeated key would replace the value but keep its first position.
        ALL_ENTRIES.put(name, entry);
        // Returning the same handle means each field and its ALL_ENTRIES value are one object, so
        // either can be used for get().
        return entry;
    }

    /**
     * The class-level EventBusSubscriber annotation, set to the MOD bus, delivers this event.
     * Entity types are already registered when it fires, so each get() here returns a built
     * EntityType instead of throwing. A type that needs attributes but is neither in ALL_ENTRIES
     * nor in the list below gets none from this method.
     */
    @SubscribeEvent
    public static void setValues(EntityAttributeCreationEvent event) {
        // One put per saga enemy, in map order. SparkingSagaEntity.values() is called again for
        // each entry and finished with m_22265_, so every enemy gets whatever that method sets up.
        ALL_ENTRIES.values().forEach(entry -> event.put(entry.get(), SparkingSagaEntity.values().m_22265_()));
        // The three spar partners, and the two figures further down, reuse DBSagasEntity's
        // attribute builder instead of one of their own.
        event.put(NAMEK_SPAR_PARTNER.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(FROST_SPAR_PARTNER.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(GLIND_SPAR_PARTNER.get(), DBSagasEntity.createAttributes().m_22265_());
        // Starts from NamekWarriorEntity's attribute builder and passes Attributes.f_22277_ with
        // 64.0 to m_22268_ before building. That one extra call is all that separates this set
        // from NamekWarriorEntity's.
        event.put(NAMEK_RESIDENT.get(), NamekWarriorEntity.createAttributes()
                .m_22268_(Attributes.f_22277_, 64.0D).m_22265_());
        event.put(SAIYAN_RESIDENT.get(), SaiyanResident.createAttributes().m_22265_());
        // The companion and fighter bodies each build from their own class's createAttributes.
        event.put(COMPANION.get(), CompanionBody.createAttributes().m_22265_());
        event.put(FIGHTER.get(), FighterBody.createAttributes().m_22265_());
        event.put(SCHOOL_FIGURE.get(), SchoolFigure.createAttributes().m_22265_());
        // SEAL_KEEPER and SCENE_CIVILIAN have classes of their own but take SaiyanResident's
        // attribute set. A change to SaiyanResident.createAttributes() therefore changes these two
        // types as well.
        event.put(SEAL_KEEPER.get(), SaiyanResident.createAttributes().m_22265_());
        event.put(SCENE_CIVILIAN.get(), SaiyanResident.createAttributes().m_22265_());
        // The training post borrows the attribute set of the PunchMachineEntity imported from the
        // dragonminez common package.
        event.put(TRAINING_POST.get(), PunchMachineEntity.createAttributes().m_22265_());
        // KING_VEGETA and GINE are not in ALL_ENTRIES, so they must be put here by hand; a new
        // figure made through figure() needs its own line here.
        event.put(KING_VEGETA.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(GINE.get(), DBSagasEntity.createAttributes().m_22265_());

        // Logs only the saga enemies. The count and names come from ALL_ENTRIES in registration
        // order, so the directly registered residents, bodies, figures, dragons, ship, pod and
        // wave do not appear in this line.
        DMZSparking.LOGGER.info("[Entities] {} own saga enemies registered: {}",
                ALL_ENTRIES.size(), String.join(", ", ALL_ENTRIES.keySet()));
    }
}
