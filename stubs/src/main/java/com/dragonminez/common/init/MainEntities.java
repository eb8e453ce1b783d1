// Stand-in for DragonMineZ's com.dragonminez.common.init.MainEntities (DragonMineZ can't be had here).
package com.dragonminez.common.init;

import com.dragonminez.common.init.entities.CarEntity;
import com.dragonminez.common.init.entities.FriezaCapsuleEntity;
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

    public static final RegistryObject<EntityType<SpacePodEntity>> SPACE_POD = ENTITY_TYPES.register("space_pod",
            () -> EntityType.Builder.<SpacePodEntity>m_20704_(SpacePodEntity::new, MobCategory.MISC).m_20699_(1.6F, 2.0F).m_20712_("space_pod"));
    public static final RegistryObject<EntityType<CarEntity>> CAR = ENTITY_TYPES.register("car",
            () -> EntityType.Builder.<CarEntity>m_20704_(CarEntity::new, MobCategory.MISC).m_20699_(2.0F, 1.5F).m_20712_("car"));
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

    /** Whis as a master (the angel that travels along with a God of Destruction). */
    public static final RegistryObject<EntityType<com.dragonminez.common.init.entities.MastersEntity>> MASTER_WHIS = ENTITY_TYPES.register("master_whis",
            () -> EntityType.Builder.<com.dragonminez.common.init.entities.MastersEntity>m_20704_(com.dragonminez.common.init.entities.MastersEntity::new, MobCategory.MISC).m_20699_(0.6F, 1.9F).m_20712_("master_whis"));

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

    private MainEntities() {
    }

    private static RegistryObject<EntityType<DBSagasEntity>> saga(String name) {
        return ENTITY_TYPES.register(name,
                () -> EntityType.Builder.<DBSagasEntity>m_20704_(DBSagasEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.9F).m_20712_(name));
    }

    public static void register(IEventBus bus) {
        ENTITY_TYPES.register(bus);
    }
}
