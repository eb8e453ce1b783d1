// Stand-in for DragonMineZ's com.dragonminez.common.init.MainEntities (DragonMineZ can't be had here).
package com.dragonminez.common.init;

import com.dragonminez.common.init.entities.AllMastersEntity;
import com.dragonminez.common.init.entities.CarEntity;
import com.dragonminez.common.init.entities.FriezaCapsuleEntity;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.init.entities.ki.KiBarrierEntity;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.init.entities.ki.KiDiskEntity;
import com.dragonminez.common.init.entities.ki.KiExplosionVisualEntity;
import com.dragonminez.common.init.entities.ki.KiLaserEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import com.dragonminez.common.init.entities.ki.SPDragonFistEntity;
import com.dragonminez.common.init.entities.ki.SPMajinCandyEntity;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** DragonMineZ's entity types; created when {@link #register} has attached them to the mod bus. */
public final class MainEntities {
    /** The spawn category of DragonMineZ's wild enemies. */
    public static final MobCategory WILD_ENEMY = MobCategory.DRAGONMINEZ_WILD_ENEMY;

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "dragonminez");

    /** Every saga fighter type, for their attributes. */
    public static final java.util.List<RegistryObject<EntityType<DBSagasEntity>>> SAGAS = new java.util.ArrayList<>();

    public static final RegistryObject<EntityType<SpacePodEntity>> SPACE_POD = ENTITY_TYPES.register("space_pod",
            () -> EntityType.Builder.<SpacePodEntity>m_20704_(SpacePodEntity::new, MobCategory.MISC).m_20699_(1.6F, 2.0F).m_20712_("space_pod"));
    public static final RegistryObject<EntityType<CarEntity>> CAR = ENTITY_TYPES.register("car",
            () -> EntityType.Builder.<CarEntity>m_20704_(CarEntity::new, MobCategory.MISC).m_20699_(2.0F, 1.5F).m_20712_("car"));
    /** The cc576 that stands in West City, known by its id alone. */
    public static final RegistryObject<EntityType<net.minecraft.world.entity.PathfinderMob>> CC576 = ENTITY_TYPES.register("cc576",
            () -> EntityType.Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((type, level) -> new net.minecraft.world.entity.PathfinderMob(type, level) { },
                    MobCategory.MISC).m_20699_(0.6F, 1.9F).m_20712_("cc576"));
    public static final RegistryObject<EntityType<FriezaCapsuleEntity>> FRIEZA_CAPSULE = ENTITY_TYPES.register("frieza_capsule",
            () -> EntityType.Builder.<FriezaCapsuleEntity>m_20704_(FriezaCapsuleEntity::new, MobCategory.MISC).m_20699_(1.4F, 1.2F).m_20712_("frieza_capsule"));
    public static final RegistryObject<EntityType<KiExplosionVisualEntity>> KI_EXPLOSION_VISUAL = ENTITY_TYPES.register("ki_explosion_visual",
            () -> EntityType.Builder.<KiExplosionVisualEntity>m_20704_(KiExplosionVisualEntity::new, MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20712_("ki_explosion_visual"));
    public static final RegistryObject<EntityType<KiBlastEntity>> KI_BLAST = ENTITY_TYPES.register("ki_blast",
            () -> EntityType.Builder.<KiBlastEntity>m_20704_(KiBlastEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20712_("ki_blast"));
    public static final RegistryObject<EntityType<KiWaveEntity>> KI_WAVE = ENTITY_TYPES.register("ki_wave",
            () -> EntityType.Builder.<KiWaveEntity>m_20704_(KiWaveEntity::new, MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20712_("ki_wave"));
    public static final RegistryObject<EntityType<KiLaserEntity>> KI_LASER = ENTITY_TYPES.register("ki_laser",
            () -> EntityType.Builder.<KiLaserEntity>m_20704_(KiLaserEntity::new, MobCategory.MISC).m_20699_(0.3F, 0.3F).m_20712_("ki_laser"));
    public static final RegistryObject<EntityType<KiDiskEntity>> KI_DISK = ENTITY_TYPES.register("ki_disk",
            () -> EntityType.Builder.<KiDiskEntity>m_20704_(KiDiskEntity::new, MobCategory.MISC).m_20699_(1.0F, 0.2F).m_20712_("ki_disk"));
    public static final RegistryObject<EntityType<KiBarrierEntity>> KI_BARRIER = ENTITY_TYPES.register("ki_barrier",
            () -> EntityType.Builder.<KiBarrierEntity>m_20704_(KiBarrierEntity::new, MobCategory.MISC).m_20699_(2.0F, 2.0F).m_20712_("ki_barrier"));
    public static final RegistryObject<EntityType<SPMajinCandyEntity>> SP_MAJIN_CANDY = ENTITY_TYPES.register("sp_majin_candy",
            () -> EntityType.Builder.<SPMajinCandyEntity>m_20704_(SPMajinCandyEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20712_("sp_majin_candy"));
    public static final RegistryObject<EntityType<SPDragonFistEntity>> SP_DRAGON_FIST = ENTITY_TYPES.register("sp_dragon_fist",
            () -> EntityType.Builder.<SPDragonFistEntity>m_20704_(SPDragonFistEntity::new, MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20712_("sp_dragon_fist"));

    /** Quest NPCs (masters, ferrymen, hosts): who they are is their NPC id. */
    public static final RegistryObject<EntityType<QuestNPCEntity>> QUEST_NPC = ENTITY_TYPES.register("quest_npc",
            () -> EntityType.Builder.<QuestNPCEntity>m_20704_(QuestNPCEntity::new, MobCategory.MISC).m_20699_(0.6F, 1.9F).m_20712_("quest_npc"));

    /** The punching machine (training targets are spawned by this id). */
    public static final RegistryObject<EntityType<com.dragonminez.common.init.entities.PunchMachineEntity>> PUNCH_MACHINE = ENTITY_TYPES.register("punch_machine",
            () -> EntityType.Builder.<com.dragonminez.common.init.entities.PunchMachineEntity>m_20704_(com.dragonminez.common.init.entities.PunchMachineEntity::new, MobCategory.MISC).m_20699_(0.9F, 1.9F).m_20712_("punch_machine"));

    /** Whis as a master (the angel that travels along with a God of Destruction), known by his master name. */
    public static final RegistryObject<EntityType<com.dragonminez.common.init.entities.MastersEntity>> MASTER_WHIS = ENTITY_TYPES.register("master_whis",
            () -> EntityType.Builder.<com.dragonminez.common.init.entities.MastersEntity>m_20704_(com.dragonminez.common.init.entities.AllMastersEntity.MasterWhisEntity::new, MobCategory.MISC).m_20699_(0.6F, 1.9F).m_20712_("master_whis"));

    /** Saga fighters (plain saga entities). */
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_GIRAN = saga("saga_giran");
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_TIEN_EARLY = saga("saga_tien_early");
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_GOKU_EARLY = saga("saga_goku_early");
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_CUI = saga("saga_cui");
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_FRIEZA_FP = saga("saga_frieza_fp");
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_GOHAN_END_ULTIMATE = saga("saga_gohan_end_ultimate");
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_CELL_PERFECT = saga("saga_cell_perfect");
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_SPOPOVITCH = saga("saga_spopovitch");
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_SHIN = saga("saga_shin");
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_BROLY_BASE = saga("saga_broly_base");
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_BUJIN = saga("saga_bujin");
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_RADITZ = saga("saga_raditz");
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_NAPPA = saga("saga_nappa");
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_VEGETA = saga("saga_vegeta");
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_SAIBAMAN1 = saga("saga_saibaman1");
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_FRIEZASOLDIER01 = saga("saga_friezasoldier01");
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_FRIEZASOLDIER02 = saga("saga_friezasoldier02");
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_FRIEZASOLDIER03 = saga("saga_friezasoldier03");

    /** The other fighters and mobs of DragonMineZ's sagas, Red Ribbon and the wild, by id. */
    static {
        for (String name : java.util.List.of("saga_uub",
            "bandit", "saga_krillin", "saga_kid_gohan", "saga_guldo", "saga_goku_early_noweights", "saga_ginyu_goku",
            "saga_king_cold", "saga_dodoria", "saga_zarbon", "saga_vegeta_namek", "saga_zarbont1", "saga_burter",
            "saga_jeice", "saga_recoome", "saga_nail", "saga_ginyu", "saga_ozaruvegeta", "saga_frieza_first",
            "saga_frieza_second", "saga_frieza_third", "saga_a16", "saga_a13", "saga_a14", "saga_a15", "saga_a19",
            "saga_fgohan_base", "saga_super_a13", "saga_buufat", "saga_dabura", "saga_evilbuu", "saga_goten",
            "saga_kibito", "saga_kidbuu", "saga_paikuhan", "saga_superbuu_gohan", "saga_fgohan_ssj", "saga_bido",
            "saga_bio_broly", "saga_bio_broly_giant", "saga_bojack", "saga_broly_ssj_restricted", "saga_cooler",
            "saga_dore", "saga_dr_wheelo", "saga_garlick_jr", "saga_garlick_jr_transformed", "saga_gete_robot",
            "saga_hirudegarn", "saga_hirudegarn_incomplete1", "saga_hirudegarn_incomplete2", "saga_janemba_fat",
            "saga_metal_cooler", "saga_metal_cooler_core", "saga_neiz", "saga_paragus", "saga_salza", "saga_slug",
            "saga_super_hirudegarn", "saga_super_janemba", "saga_turles", "saga_zangya", "saga_bojack_fp",
            "saga_goten_ssj", "saga_broly_ssj", "robot1", "saga_goku_mid_base", "saga_cell_imperfect",
            "saga_cell_semiperfect", "saga_drgero", "saga_ftrunks_base", "saga_ftrunks_kid_base", "saga_ftrunks_ssg3",
            "saga_gohan_mid_base", "saga_piccolo_kami", "saga_vegeta_mid_base", "saga_goku_mid_ssj",
            "saga_ftrunks_kid_ssj", "saga_ftrunks_ssj", "saga_gohan_mid_ssj", "saga_vegeta_mid_ssj",
            "saga_gohan_mid_ssj2", "saga_a17", "saga_a18", "saga_videl", "saga_babidi", "saga_gohan_end_base",
            "saga_goku_end_base", "saga_kid_trunks", "saga_superbuu", "saga_vegeta_end_base", "saga_vegeta_majin",
            "saga_vegetto_base", "saga_puipui", "saga_yakon", "saga_gotenks", "saga_gotenks_ssj", "saga_gotenks_ssj3",
            "saga_superbuu_piccolo", "saga_superbuu_gotenks", "saga_gohan_end_ssj", "saga_goku_end_ssj",
            "saga_kid_trunks_ssj", "saga_vegeta_end_ssj", "saga_vegetto_ssj", "saga_gohan_end_ssj2",
            "saga_goku_end_ssj2", "saga_vegeta_end_ssj2", "saga_goku_end_ssj3", "red_ribbon_soldier",
            "saga_invisible_man", "saga_nam", "saga_colonel_silver", "saga_jackie_chun", "saga_tambourine",
            "saga_drum", "saga_chaoz", "saga_ozaru", "saga_yamcha", "saga_piccolo", "robot3", "saga_ledgic",
            "saga_luud", "saga_rilldo", "saga_baby", "saga_super_17", "robot2", "saga_slug_giant", "saga_broly_lssj",
            "saga_cooler_5ta", "saga_gokua", "saga_mecha_frieza", "saga_cell_superperfect", "saga_frieza_base",
            "saga_cell_jr", "saga_vegeta_mid_ssg2", "saga_kid_goku", "saga_kid_krillin", "saga_general_blue",
            "saga_piccolo_daimao_old", "saga_tao_pai_pai", "saga_majunia", "dino1", "saga_saiyan_soldier", "mini_buu",
            "saga_shu_robot", "saga_general_black_robot", "saga_a18_gt", "saga_a8", "saga_baby_vegeta", "saga_bulma",
            "saga_chichi", "saga_glorio", "saga_goku_black", "saga_goku_daima", "saga_goku_gt", "saga_goku_gt_ssj",
            "saga_goku_gt_ssj3", "saga_goku_gt_ssj4", "saga_goku_mini", "saga_goku_mini_ssj4", "saga_goku_t23",
            "saga_gomah_mini", "saga_gomah_soldier_1", "saga_gomah_third_eye", "saga_goten_gt", "saga_goten_gt_baby",
            "saga_goten_gt_ssj", "saga_liu_xing_long", "saga_mai_robot", "saga_majin_duu", "saga_majin_kuu",
            "saga_mr_satan", "saga_neo_shenron", "saga_neo_shenron_transformed", "saga_ninja_murasaki", "saga_ogre_blue",
            "saga_ogre_red", "saga_omega_shenron", "saga_oolong", "saga_oolong_transformed", "saga_piccolo_daimao_young",
            "saga_pilaf_robot", "saga_qi_xing_long", "saga_saibaman2", "saga_saibaman3", "saga_saiyan_elite",
            "saga_sergeant_metallic", "saga_slug_soldier", "saga_super_baby_vegeta", "saga_super_baby_vegeta2",
            "saga_tamagami_1", "saga_tamagami_2", "saga_tamagami_3", "saga_teen_yamcha", "saga_tien_t23", "saga_trunks_gt",
            "saga_trunks_gt_baby", "saga_trunks_gt_ssj", "saga_u2_kakunsa", "saga_vegeta_daima", "saga_vegeta_gt",
            "saga_vegeta_mini", "saga_vegeta_mini_ssj", "saga_vegeta_mini_ssj2", "saga_vegeta_mini_ssj3",
            "saga_world_tournament_announcer", "saga_wu_xing_long", "saga_yajirobe", "saga_yamcha_t23", "saga_young_tien",
            "red_ribbon_commander", "dino2", "dino3", "sabertooth")) {
            saga(name);
        }
    }

    /** The Namekian warriors of Namek's villages. */
    public static final RegistryObject<EntityType<com.dragonminez.common.init.entities.namek.NamekWarriorEntity>> NAMEK_WARRIOR = ENTITY_TYPES.register("namek_warrior",
            () -> EntityType.Builder.<com.dragonminez.common.init.entities.namek.NamekWarriorEntity>m_20704_(com.dragonminez.common.init.entities.namek.NamekWarriorEntity::new, MobCategory.MISC).m_20699_(0.6F, 1.9F).m_20712_("namek_warrior"));

    /** The masters by id, each known by its master name (Roshi, Goku, King Kai and Dende of their own class). */
    static {
        for (String name : java.util.List.of("beerus", "dende", "gohan", "goku", "kaiosama", "karin", "krillin", "oldkai",
                "piccolo", "popo", "roshi", "tien", "trunks", "uranai_earth", "vegeta", "yamcha")) {
            ENTITY_TYPES.register("master_" + name, () -> EntityType.Builder.<MastersEntity>m_20704_((type, level) -> master(name, type, level),
                    MobCategory.MISC).m_20699_(0.6F, 1.9F).m_20712_("master_" + name));
        }
    }

    /** The creatures and things the story sets down as figures: the flying nimbus, the giant fish, the frogs. */
    static {
        for (String name : java.util.List.of("flying_nimbus", "giant_fish", "ginyu_frog", "namek_frog_ginyu")) {
            ENTITY_TYPES.register(name, () -> EntityType.Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_(
                    (type, level) -> new net.minecraft.world.entity.PathfinderMob(type, level) { }, MobCategory.MISC).m_20699_(0.6F, 1.9F).m_20712_(name));
        }
    }

    /** The wish dragons, one type each, by the dragon's id: Shenron (Earth's balls) and Porunga (Namek's). */
    static {
        for (String name : java.util.List.of("shenron", "porunga")) {
            ENTITY_TYPES.register(name, () -> EntityType.Builder.<com.dragonminez.common.init.entities.dragon.DragonWishEntity>m_20704_(
                    com.dragonminez.common.init.entities.dragon.DragonWishEntity::new, MobCategory.MISC).m_20699_(3.0F, 8.0F).m_20712_(name));
        }
    }

    /** A player's shadow dummy (SummonPlayerShadowDummyC2S): a figure of him at a share of his health. */
    public static final RegistryObject<EntityType<net.minecraft.world.entity.PathfinderMob>> SHADOW_DUMMY = ENTITY_TYPES.register("shadow_dummy",
            () -> EntityType.Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_((type, level) -> new net.minecraft.world.entity.PathfinderMob(type, level) { },
                    MobCategory.MISC).m_20699_(0.6F, 1.9F).m_20712_("shadow_dummy"));

    private MainEntities() {
    }

    private static MastersEntity master(String name, EntityType<MastersEntity> type, net.minecraft.world.level.Level level) {
        MastersEntity master = switch (name) {
            case "roshi" -> new AllMastersEntity.MasterRoshiEntity(type, level);
            case "goku" -> new AllMastersEntity.MasterGokuEntity(type, level);
            case "kaiosama" -> new AllMastersEntity.MasterKingKaiEntity(type, level);
            case "dende" -> new AllMastersEntity.MasterDendeEntity(type, level);
            default -> new MastersEntity(type, level);
        };
        if (master.getMasterName().isEmpty()) master.setMasterName(name);
        return master;
    }

    private static RegistryObject<EntityType<DBSagasEntity>> saga(String name) {
        RegistryObject<EntityType<DBSagasEntity>> type = ENTITY_TYPES.register(name,
                () -> EntityType.Builder.<DBSagasEntity>m_20704_(DBSagasEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.9F).m_20712_(name));
        SAGAS.add(type);
        return type;
    }

    public static void register(IEventBus bus) {
        ENTITY_TYPES.register(bus);
    }
}
