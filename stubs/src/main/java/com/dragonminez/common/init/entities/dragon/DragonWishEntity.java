// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.dragon.DragonWishEntity (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities.dragon;

import com.dragonminez.common.dragonball.DragonBallDefinitions;
import com.dragonminez.common.dragonball.DragonDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A summoned wish dragon: which dragon it is and who summoned it. */
public class DragonWishEntity extends Mob {
    private String dragonId = "";
    private String ownerName = "";
    private boolean grantedWish;
    private int fadeTicks = -1;

    public boolean hasGrantedWish() { return grantedWish; }
    public void setGrantedWish(boolean v) { grantedWish = v; if (v && fadeTicks < 0) fadeTicks = 100; }
    public boolean isFading() { return fadeTicks >= 0; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (fadeTicks > 0 && --fadeTicks == 0) m_146870_();
    }

    public DragonWishEntity(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public DragonDefinition getDragonDefinition() { return DragonBallDefinitions.getDragon(dragonId); }
    public String getDragonId() { return dragonId; }
    public void setDragonId(String id) { dragonId = id == null ? "" : id; }
    public String getOwnerName() { return ownerName; }
    public void setOwnerName(String name) { ownerName = name == null ? "" : name; }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("DragonId", dragonId);
        tag.m_128359_("OwnerName", ownerName);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        dragonId = tag.m_128461_("DragonId");
        ownerName = tag.m_128461_("OwnerName");
    }
}
