// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.EntityGetter (Minecraft can't be had here).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/** Something entities can be looked up in. Implementors list their entities; the queries filter them. */
public interface EntityGetter {
    /** Every entity present (not removed). */
    List<? extends Entity> allEntities();

    List<? extends Player> m_6907_();
    default List<? extends Player> players() { return m_6907_(); }

    /** Entities other than {@code except} whose box meets {@code box} and that pass {@code test}. */
    default List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> test) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : allEntities())
            if (e != except && !e.m_213877_() && e.m_20191_().intersects(box) && test.test(e)) out.add(e);
        return out;
    }
    default List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> test) { return m_6249_(except, box, test); }

    default List<Entity> m_45933_(Entity except, AABB box) { return m_6249_(except, box, e -> !e.m_5833_()); }
    default List<Entity> getEntities(Entity except, AABB box) { return m_45933_(except, box); }

    /** Entities of the given type whose box meets {@code box} and that pass {@code test}. */
    @SuppressWarnings("unchecked")
    default <T extends Entity> List<T> m_142425_(EntityType<T> type, AABB box, Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (Entity e : allEntities())
            if (!e.m_213877_() && e.m_6095_() == type && e.m_20191_().intersects(box) && test.test((T) e)) out.add((T) e);
        return out;
    }
    default <T extends Entity> List<T> getEntities(EntityType<T> type, AABB box, Predicate<? super T> test) { return m_142425_(type, box, test); }

    default <T extends Entity> List<T> m_6443_(Class<T> clazz, AABB box, Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (Entity e : allEntities())
            if (!e.m_213877_() && clazz.isInstance(e) && e.m_20191_().intersects(box) && test.test(clazz.cast(e))) out.add(clazz.cast(e));
        return out;
    }
    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box, Predicate<? super T> test) { return m_6443_(clazz, box, test); }

    default <T extends Entity> List<T> m_45976_(Class<T> clazz, AABB box) { return m_6443_(clazz, box, e -> !e.m_5833_()); }
    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box) { return m_45976_(clazz, box); }

    /** The nearest player within {@code dist} (any distance when negative) passing {@code test}. */
    default Player m_5788_(double x, double y, double z, double dist, Predicate<Entity> test) {
        Player best = null;
        double bestD = -1;
        for (Player p : m_6907_()) {
            if (test != null && !test.test(p)) continue;
            double d = p.m_20182_().distanceToSqr(x, y, z);
            if ((dist < 0 || d < dist * dist) && (bestD < 0 || d < bestD)) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }
    default Player getNearestPlayer(double x, double y, double z, double dist, Predicate<Entity> test) { return m_5788_(x, y, z, dist, test); }

    /** The nearest player within {@code dist}; {@code creativeOnlyExcluded} leaves out creative/spectator players. */
    default Player m_45924_(double x, double y, double z, double dist, boolean creativeOnlyExcluded) {
        return m_5788_(x, y, z, dist, creativeOnlyExcluded ? (e -> !e.m_5833_() && !(e instanceof Player p && p.m_7500_())) : e -> !e.m_5833_());
    }
    default Player getNearestPlayer(double x, double y, double z, double dist, boolean creativeOnlyExcluded) { return m_45924_(x, y, z, dist, creativeOnlyExcluded); }

    default Player m_45930_(Entity e, double dist) { return m_45924_(e.m_20185_(), e.m_20186_(), e.m_20189_(), dist, false); }
    default Player getNearestPlayer(Entity e, double dist) { return m_45930_(e, dist); }

    default boolean m_45914_(double x, double y, double z, double dist) {
        for (Player p : m_6907_())
            if (!p.m_5833_() && p.m_6084_() && p.m_20182_().distanceToSqr(x, y, z) < dist * dist) return true;
        return false;
    }
    default boolean hasNearbyAlivePlayer(double x, double y, double z, double dist) { return m_45914_(x, y, z, dist); }

    /** The boxes (as shapes) of the entities other than {@code entity} that can be collided with and meet the box. */
    default List<net.minecraft.world.phys.shapes.VoxelShape> m_183134_(Entity entity, AABB box) {
        List<net.minecraft.world.phys.shapes.VoxelShape> out = new ArrayList<>();
        for (Entity e : allEntities())
            if (e != entity && !e.m_213877_() && e.m_5829_() && e.m_20191_().intersects(box))
                out.add(net.minecraft.world.phys.shapes.Shapes.create(e.m_20191_()));
        return out;
    }
    default List<net.minecraft.world.phys.shapes.VoxelShape> getEntityCollisions(Entity entity, AABB box) { return m_183134_(entity, box); }

    default Player m_46003_(UUID id) {
        for (Player p : m_6907_()) if (id.equals(p.m_20148_())) return p;
        return null;
    }
    default Player getPlayerByUUID(UUID id) { return m_46003_(id); }
}
