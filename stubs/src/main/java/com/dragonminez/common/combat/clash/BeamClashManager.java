// Stand-in for DragonMineZ's com.dragonminez.common.combat.clash.BeamClashManager (DragonMineZ can't be had here).
package com.dragonminez.common.combat.clash;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Beam clashes under way, by the entities in them: two fired waves whose beams meet clash; both
 * are held where they met (they grow no further) until one of them is gone.
 */
public final class BeamClashManager {
    private static final Set<UUID> CLASHING = new HashSet<>();
    /** Each wave in a clash, with the wave it clashes with. */
    private static final Map<AbstractKiProjectile, AbstractKiProjectile> PAIRS = new HashMap<>();

    private BeamClashManager() {
    }

    public static synchronized boolean isClashing(UUID entity) { return CLASHING.contains(entity); }
    public static synchronized void startClash(UUID a, UUID b) { CLASHING.add(a); CLASHING.add(b); }
    public static synchronized void endClash(UUID a, UUID b) { CLASHING.remove(a); CLASHING.remove(b); }

    /**
     * A fired wave's tick (or its removal): whether it is held in a clash. A clash one of whose
     * waves is gone ends; a fired wave in none asks, of each other wave in its level, whether their
     * beams clash, and the first that does starts a clash of their owners.
     */
    public static synchronized boolean holds(KiWaveEntity wave) {
        AbstractKiProjectile other = PAIRS.get(wave);
        boolean on = !wave.m_213877_() && wave.isFiring();
        if (other != null) {
            if (on && !other.m_213877_() && other.isFiring()) return true;
            PAIRS.remove(wave);
            PAIRS.remove(other);
            endClash(owner(wave), owner(other));
            return false;
        }
        if (!on) return false;
        double reach = wave.getBeamLength() + wave.getKiSpeed() + 64.0;
        for (KiWaveEntity o : wave.m_9236_().m_45976_(KiWaveEntity.class, wave.m_20191_().m_82400_(reach))) {
            if (o != wave && !PAIRS.containsKey(o) && beamsClash(wave, o)) {
                PAIRS.put(wave, o);
                PAIRS.put(o, wave);
                startClash(owner(wave), owner(o));
                return true;
            }
        }
        return false;
    }

    /** Whether two shots' beams clash: both fired waves of two owners, the tip of one within reach of the other's beam. */
    public static boolean beamsClash(AbstractKiProjectile first, AbstractKiProjectile second) {
        if (!(first instanceof KiWaveEntity a) || !(second instanceof KiWaveEntity b) || !a.isFiring() || !b.isFiring()) return false;
        Entity ownerA = a.m_19749_();
        Entity ownerB = b.m_19749_();
        if (ownerA == null || ownerB == null || ownerA == ownerB) return false;
        double touch = (a.getSize() + b.getSize()) / 2.0;
        return distance(a.getBeamEnd(), b.m_20182_(), b.getBeamEnd()) <= touch
                || distance(b.getBeamEnd(), a.m_20182_(), a.getBeamEnd()) <= touch;
    }

    private static UUID owner(AbstractKiProjectile wave) {
        Entity owner = wave.m_19749_();
        return owner != null ? owner.m_20148_() : wave.m_20148_();
    }

    /** The distance from the point to the segment from-to. */
    private static double distance(Vec3 point, Vec3 from, Vec3 to) {
        Vec3 line = to.m_82546_(from);
        double len = line.m_82526_(line);
        double t = len < 1.0e-9 ? 0.0 : Math.max(0.0, Math.min(1.0, point.m_82546_(from).m_82526_(line) / len));
        return point.m_82554_(from.m_82549_(line.m_82490_(t)));
    }
}
