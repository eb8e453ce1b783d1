// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.ki.KiBlastEntity (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities.ki;

import com.dragonminez.common.init.MainEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/** A ki ball or blast. */
public class KiBlastEntity extends AbstractKiProjectile {
    public KiBlastEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public KiBlastEntity(Level level, LivingEntity owner) {
        super(MainEntities.KI_BLAST.get(), level, owner);
    }

    private boolean parked;
    private boolean minorClashAttack;
    private int volleyTarget = -1;

    /** A small ki shot. */
    public void setupKiSmall(LivingEntity owner, float damage, float speed, int color) {
        m_5602_(owner);
        setKiDamage(damage);
        setKiSpeed(speed);
        setColors(color, color, color);
        setKiType(KiType.SMALL_BALL);
        minorClashAttack = true;
    }

    /** A ki blast with border colour and size. */
    public void setupKiBlast(LivingEntity owner, float damage, float speed, int color, int border, float size, int castTime) {
        m_5602_(owner);
        setKiDamage(damage);
        setKiSpeed(speed);
        setColors(color, border, border);
        setSize(size);
        setCastTime(castTime);
        setKiType(size >= 2.0F ? KiType.GIANT_BALL : KiType.MEDIUM_BALL);
    }

    private boolean chargingGenki;

    /** A spirit bomb raised over the caster in his level, growing with what others give. */
    public void setupKiGenkiPlayer(LivingEntity owner, float damage, float speed, float size) {
        m_5602_(owner);
        setKiDamage(damage);
        setKiSpeed(speed);
        setSize(size);
        setColors(0x8FD8FF, 0xFFFFFF, 0xFFFFFF);
        setKiType(KiType.GIANT_BALL);
        chargingGenki = true;
        parked = true;
        raiseOver(owner);
    }

    /** The held ball is put into its owner's level, over his head (on the server). */
    private void raiseOver(LivingEntity owner) {
        if (owner == null || !(owner.m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return;
        m_6034_(owner.m_20185_(), owner.m_20186_() + owner.m_20206_() + 1.0 + getSize(), owner.m_20189_());
        if (!isAddedToWorld()) level.m_7967_(this);
    }

    public boolean isChargingGenki() { return chargingGenki; }

    /** Energy given to the spirit bomb: more damage and size. */
    public void absorbGenkiDonation(float amount) {
        if (!chargingGenki) return;
        setKiDamage(getKiDamage() + amount);
        setSize(getSize() + amount * 0.01F);
    }

    @Override
    public void fireHability(int finalMaxLife) {
        chargingGenki = false;
        parked = false;
        super.fireHability(finalMaxLife);
    }

    /** The Saiyans' false moon: a ball raised over its owner in his level, thrown up and hanging there. */
    public void setupFakeMoonPlayer(LivingEntity owner, float speed, int color, int border, float size) {
        m_5602_(owner);
        setKiDamage(0.0F);
        setKiSpeed(speed);
        setColors(color, border, border);
        setSize(size);
        setKiType(KiType.MEDIUM_BALL);
        parked = true;
        raiseOver(owner);
    }

    /** A parked ball (the spirit bomb, the false moon) waits until it is fired. */
    @Override
    protected boolean holds() { return parked; }

    public boolean isParked() { return parked; }
    public void setParked(boolean v) { parked = v; }
    public boolean isMinorClashAttack() { return minorClashAttack; }
    public void setVolleyTarget(int entityId) { volleyTarget = entityId; }
    public int getVolleyTarget() { return volleyTarget; }
}
