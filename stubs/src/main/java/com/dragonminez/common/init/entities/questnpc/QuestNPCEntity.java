// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.questnpc.QuestNPCEntity (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities.questnpc;

import software.bernie.geckolib.animatable.GeoEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/** A quest NPC: id (who it is for quests and dialogues), model, texture and a home spot it stays at. */
public class QuestNPCEntity extends PathfinderMob implements GeoEntity {
    private static final EntityDataAccessor<String> NPC_ID = SynchedEntityData.m_135353_(QuestNPCEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> NPC_MODEL = SynchedEntityData.m_135353_(QuestNPCEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> NPC_TEXTURE = SynchedEntityData.m_135353_(QuestNPCEntity.class, EntityDataSerializers.f_135030_);

    private double homeX = Double.NaN;
    private double homeZ = Double.NaN;

    public QuestNPCEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(NPC_ID, "");
        this.f_19804_.m_135372_(NPC_MODEL, "");
        this.f_19804_.m_135372_(NPC_TEXTURE, "");
    }

    public String getNpcId() { return this.f_19804_.m_135370_(NPC_ID); }
    public void setNpcId(String id) { this.f_19804_.m_135381_(NPC_ID, id == null ? "" : id); }
    public String getNpcModel() { return this.f_19804_.m_135370_(NPC_MODEL); }
    public void setNpcModel(String model) { this.f_19804_.m_135381_(NPC_MODEL, model == null ? "" : model); }
    public String getNpcTexture() { return this.f_19804_.m_135370_(NPC_TEXTURE); }
    public void setNpcTexture(String texture) { this.f_19804_.m_135381_(NPC_TEXTURE, texture == null ? "" : texture); }

    /** A quest NPC that stands for a master (its master name is its NPC id). */
    public boolean isMasterNpc() { return getPersistentData().m_128471_("dmz_master_npc"); }
    public void setMasterNpc(boolean v) { getPersistentData().m_128379_("dmz_master_npc", v); }
    public String getMasterName() { return getNpcId(); }

    public void setHomePosition(double x, double z) { this.homeX = x; this.homeZ = z; }
    public boolean hasHomePosition() { return !Double.isNaN(homeX); }
    public double getHomeX() { return homeX; }
    public double getHomeZ() { return homeZ; }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("NpcId", getNpcId());
        tag.m_128359_("NpcModel", getNpcModel());
        tag.m_128359_("NpcTexture", getNpcTexture());
        if (hasHomePosition()) {
            tag.m_128347_("HomeX", homeX);
            tag.m_128347_("HomeZ", homeZ);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        setNpcId(tag.m_128461_("NpcId"));
        setNpcModel(tag.m_128461_("NpcModel"));
        setNpcTexture(tag.m_128461_("NpcTexture"));
        if (tag.m_128441_("HomeX")) setHomePosition(tag.m_128459_("HomeX"), tag.m_128459_("HomeZ"));
    }

    // ---- GeckoLib ----

    private final software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache geoCache =
            software.bernie.geckolib.util.GeckoLibUtil.createInstanceCache(this);

    /** Walks when moving, idles otherwise. */
    @Override
    public void registerControllers(software.bernie.geckolib.core.animation.AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new software.bernie.geckolib.core.animation.AnimationController<>(this, "controller", 5,
                state -> state.setAndContinue(state.isMoving()
                        ? com.dragonminez.common.init.entities.sagas.helper.DBSagasAnimations.ANIM_WALK
                        : com.dragonminez.common.init.entities.sagas.helper.DBSagasAnimations.ANIM_IDLE)));
    }

    @Override
    public software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }
}
