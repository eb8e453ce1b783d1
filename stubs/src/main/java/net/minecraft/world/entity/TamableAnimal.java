// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.TamableAnimal (Minecraft can't be had here).
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** An animal that a player can tame and own. */
public abstract class TamableAnimal extends net.minecraft.world.entity.animal.Animal implements OwnableEntity {
    private UUID owner;
    private boolean tame;
    private boolean orderedToSit;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (owner != null) {
            tag.m_128362_("Owner", owner);
        }
        tag.m_128379_("Sitting", orderedToSit);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("Owner")) {
            owner = tag.m_128342_("Owner");
            tame = true;
        }
        orderedToSit = tag.m_128471_("Sitting");
    }

    @Override
    public UUID m_21805_() {
        return owner;
    }

    public void m_21816_(UUID owner) {
        this.owner = owner;
    }

    public boolean m_21824_() {
        return tame;
    }

    public void m_7105_(boolean tame) {
        this.tame = tame;
    }

    /**
     * Unlike Minecraft, which also fires the tame-animal advancement trigger for a server player,
     * this stub only sets the tame flag and the owner id.
     */
    public void m_21828_(Player player) {
        m_7105_(true);
        m_21816_(player.m_20148_());
    }

    public void tame(Player player) {
        m_21828_(player);
    }

}
