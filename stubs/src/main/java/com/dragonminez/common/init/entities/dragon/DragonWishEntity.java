// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.dragon.DragonWishEntity (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities.dragon;

import com.dragonminez.client.gui.WishesScreen;
import com.dragonminez.common.dragonball.DragonBallDefinitions;
import com.dragonminez.common.dragonball.DragonDefinition;
import com.dragonminez.common.network.ClientboundSync;
import com.dragonminez.common.network.NetworkHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.LocalConnection;

/**
 * A summoned wish dragon: which dragon it is and who summoned it (both seen by the clients), and
 * whether it has granted. It hovers where it was summoned; its summoner's right-click opens its
 * wish screen on his client; once granted it fades and leaves after 100 ticks.
 */
public class DragonWishEntity extends Mob {
    private static final EntityDataAccessor<String> DRAGON_ID = SynchedEntityData.m_135353_(DragonWishEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> OWNER_NAME = SynchedEntityData.m_135353_(DragonWishEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Boolean> GRANTED = SynchedEntityData.m_135353_(DragonWishEntity.class, EntityDataSerializers.f_135035_);
    private int fadeTicks = -1;

    public boolean hasGrantedWish() { return this.f_19804_.m_135370_(GRANTED); }
    public void setGrantedWish(boolean v) { this.f_19804_.m_135381_(GRANTED, v); if (v && fadeTicks < 0) fadeTicks = 100; }
    public boolean isFading() { return fadeTicks >= 0 || hasGrantedWish(); }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (fadeTicks > 0 && --fadeTicks == 0) m_146870_();
    }

    public DragonWishEntity(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DRAGON_ID, "");
        this.f_19804_.m_135372_(OWNER_NAME, "");
        this.f_19804_.m_135372_(GRANTED, false);
    }

    public DragonDefinition getDragonDefinition() { return DragonBallDefinitions.getDragon(getDragonId()); }
    public String getDragonId() { return this.f_19804_.m_135370_(DRAGON_ID); }
    public void setDragonId(String id) { this.f_19804_.m_135381_(DRAGON_ID, id == null ? "" : id); }
    public String getOwnerName() { return this.f_19804_.m_135370_(OWNER_NAME); }
    public void setOwnerName(String name) { this.f_19804_.m_135381_(OWNER_NAME, name == null ? "" : name); }

    /** Its summoner's right-click (main hand), before it has granted: the wish screen opens on his client. */
    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        DragonDefinition dragon = getDragonDefinition();
        if (hand != InteractionHand.MAIN_HAND || !(player instanceof ServerPlayer wisher) || dragon == null || hasGrantedWish()
                || !getOwnerName().equals(wisher.m_7755_().getString())) return InteractionResult.PASS;
        int id = m_19879_();
        if (LocalConnection.handledHere(wisher)) NetworkHandler.sendToPlayer((ClientboundSync) () ->
                Minecraft.m_91087_().m_91152_(new WishesScreen(id, dragon.getWishScreenId(), dragon.getWishCount())), wisher);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("DragonId", getDragonId());
        tag.m_128359_("OwnerName", getOwnerName());
        tag.m_128379_("GrantedWish", hasGrantedWish());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        setDragonId(tag.m_128461_("DragonId"));
        setOwnerName(tag.m_128461_("OwnerName"));
        setGrantedWish(tag.m_128471_("GrantedWish"));
    }
}
