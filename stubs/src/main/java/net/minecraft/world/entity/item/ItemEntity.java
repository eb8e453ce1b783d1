// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.item.ItemEntity (Minecraft can't be had here).
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemExpireEvent;

/** An item stack lying in the level. */
public class ItemEntity extends Entity implements TraceableEntity {
    private ItemStack item = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;
    private UUID thrower;
    private UUID target;
    private int health = 5;
    public int lifespan = 6000;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        this.item = stack;
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(level, x, y, z, stack);
        m_20334_(dx, dy, dz);
    }

    public ItemStack m_32055_() {
        return item;
    }

    public ItemStack getItem() {
        return m_32055_();
    }

    public void m_32010_(int ticks) {
        this.pickupDelay = ticks;
    }

    /** The usual short delay before the item can be picked up. */
    public void m_32060_() {
        this.pickupDelay = 10;
    }

    public void m_32052_(UUID thrower) {
        this.thrower = thrower;
    }

    /** The entity that threw the item, when it is in the same level. */
    @Override
    public Entity m_19749_() {
        if (thrower == null || m_9236_() == null) {
            return null;
        }
        return m_9236_().m_46003_(thrower);
    }

    public Entity getOwner() {
        return m_19749_();
    }

    /**
     * One tick: the item falls (0.04 a tick) and slows (the air takes 2 % of its motion, the ground
     * stops its sliding); its age counts on and, lying its lifespan on a server, it expires: Forge's
     * ItemExpireEvent, which may keep it that much longer (cancelled, with extra life), else it goes.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (pickupDelay > 0 && pickupDelay != 32767) {
            pickupDelay--;
        }
        net.minecraft.world.phys.Vec3 motion = m_20184_();
        if (!m_20068_()) motion = motion.m_82520_(0, -0.04, 0);
        m_6478_(net.minecraft.world.entity.MoverType.SELF, motion);
        double slide = m_20096_() ? 0.0 : 0.98;
        m_20334_(motion.f_82479_ * slide, m_20096_() ? 0.0 : motion.f_82480_ * 0.98, motion.f_82481_ * slide);
        if (age != -32768) {
            age++;
        }
        if (!item.m_41619_() && age >= lifespan && age != -32768 && m_9236_() != null && !m_9236_().f_46443_) {
            ItemExpireEvent expire = new ItemExpireEvent(this, 6000);
            if (MinecraftForge.EVENT_BUS.post(expire)) lifespan += expire.getExtraLife();
            else m_146870_();
        }
        if (item.m_41619_()) {
            m_146870_();
        }
    }

    /**
     * A player touches the item: once its pickup delay is over, and unless it is meant for another
     * player, as much of it as his inventory takes goes there; it goes when nothing is left.
     */
    public void m_6123_(net.minecraft.world.entity.player.Player player) {
        if (m_9236_() == null || m_9236_().f_46443_ || pickupDelay != 0
                || target != null && lifespan - age > 200 && !target.equals(player.m_20148_())) {
            return;
        }
        if (player.m_150109_().m_36054_(item)) {
            m_146870_();
        }
    }

    /**
     * A blow (fire, lava, an explosion, a cactus, /damage): unless the item withstands it (a fire-resistant
     * one takes no fire), its health (5) loses the damage and, none left, it goes (discarded, as the game's
     * does); the server answers false, as the game's does.
     */
    @Override
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
        if (m_6673_(source) || item.m_41720_().m_41475_() && source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268745_)) {
            return false;
        }
        if (m_9236_() != null && m_9236_().f_46443_) {
            return true;
        }
        health = (int) (health - amount);
        if (health <= 0) {
            m_146870_();
        }
        return false;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        age = tag.m_128448_("Age");
        pickupDelay = tag.m_128448_("PickupDelay");
        if (tag.m_128403_("Thrower")) {
            thrower = tag.m_128342_("Thrower");
        }
        if (tag.m_128403_("Owner")) {
            target = tag.m_128342_("Owner");
        }
        item = ItemStack.m_41712_(tag.m_128469_("Item"));
        if (item.m_41619_()) {
            m_146870_();
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128376_("Age", (short) age);
        tag.m_128376_("PickupDelay", (short) pickupDelay);
        if (thrower != null) {
            tag.m_128362_("Thrower", thrower);
        }
        if (target != null) {
            tag.m_128362_("Owner", target);
        }
        if (!item.m_41619_()) {
            tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
        }
    }
}
