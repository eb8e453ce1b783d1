package com.nornelio.dmzsparking.technique;

import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.TechniqueData;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.entity.SparkingEntities;

import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Replaces DMZ's ki waves of the techniques listed in {@link #FORM} with our
 * own wave entity, which takes over their properties and gets our shape.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class WaveSwap {

    // The shape our wave takes, per technique id.
    public static final Map<String, Integer> FORM = Map.of(
        "galaxy_breaker", 1);

    // Techniques whose wave goes up, with this length limit and without
    // block destruction.
    public static final Map<String, Float> UP_LIMIT = Map.of(
        "galaxy_breaker", 24.0F);

    /**
     * Holds only static members and an event handler, so it is never instantiated.
     */
    private WaveSwap() {}

    /**
     * The swap. A DMZ wave of a listed technique joining a server level is
     * cancelled, and ours with the same properties is added in its place.
     */
    @SubscribeEvent
    public static void onAppear(EntityJoinLevelEvent e) {
        // With no listed techniques there is nothing to swap. Only waves joining a server level
        // are handled.
        if (FORM.isEmpty() || e.getLevel().m_5776_()) return;
        if (!(e.getEntity() instanceof KiWaveEntity previous)) return;
        // Our own waves stay as they are.
        if (previous instanceof SparkingWaveEntity) return;
        String id = previous.getTechniqueId();
        // A wave without a technique id is never swapped.
        Integer form = id == null ? null : FORM.get(id);
        if (form == null) return;

        try {
            SparkingWaveEntity fresh = new SparkingWaveEntity(
                SparkingEntities.SPARKING_WAVE.get(), e.getLevel());
            // Must run before the size, shape and upward settings below, since it copies the size
            // and block destruction that those then override.
            adopt(previous, fresh);
            // The owner's learned size overrides the one copied from the
            // DMZ wave.
            float own = learnedSize(previous.m_19749_(), id);
            // Zero means no learned size was found, so the size copied from the DMZ wave stays.
            if (own > 0.0F) fresh.setSize(own);
            fresh.setShape(form);
            Float limit = UP_LIMIT.get(id);
            if (limit != null) {
                fresh.setWaveDirection(1);   // up
                fresh.setLengthLimit(limit);
                fresh.setBlockDestructionEnabled(false);
            }
            fresh.m_7678_(previous.m_20185_(), previous.m_20186_(), previous.m_20189_(),
                previous.m_146908_(), previous.m_146909_());
            fresh.m_20256_(previous.m_20184_());
            // Keep the owner of the DMZ wave.
            if (previous.m_19749_() != null) fresh.m_5602_(previous.m_19749_());

            // The DMZ wave is cancelled before ours is added, so only one of the two joins the
            // level.
            e.setCanceled(true);
            boolean ok = e.getLevel().m_7967_(fresh);
            fresh.setShape(form);   // set again once the wave has joined
            DMZSparking.LOGGER.info("[Technique] own wave added: {} (id {}, lives {})",
                ok, fresh.m_19879_(), fresh.m_6084_());
            DMZSparking.LOGGER.info("[Technique] {}: DMZ wave swapped for our own, shape {} (size {}, colors {}).",
                id, form, previous.getSize(), previous.getColorOutline());
        } catch (RuntimeException ex) {
            DMZSparking.LOGGER.error("[Technique] Swap for {} failed ({}) - the DMZ wave stays.", id, ex.toString());
        }
    }

    /** The size the player has levelled to for this technique, read from the
     *  character data; 0 = nothing (preset stays). */
    private static float learnedSize(Entity owner, String id) {
        // An owner that is not a player, including a null owner, gives 0.
        if (!(owner instanceof Player player)) return 0.0F;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Any missing part of the character data gives 0 instead of failing the swap.
        if (stats == null || stats.getTechniques() == null || stats.getTechniques().getUnlockedTechniques() == null) return 0.0F;
        TechniqueData learned =
                stats.getTechniques().getUnlockedTechniques().get(id);
        return learned instanceof KiAttackData ki ? ki.getSize() : 0.0F;
    }

    /** Copies every property of the DMZ wave that must survive the swap. */
    static void adopt(KiWaveEntity source, SparkingWaveEntity target) {
        target.setTechniqueId(source.getTechniqueId());
        target.setKiType(source.getKiType());
        target.setKiRenderType(source.getKiRenderType());
        target.setKiDamage(source.getKiDamage());
        target.setKiSpeed(source.getKiSpeed());
        target.setSize(source.getSize());
        target.setCastSize(source.getCastSize());
        target.setCastWave(source.getCastWave());
        target.setColors(source.getColor(), source.getColorBorder(), source.getColorOutline());
        target.setMaxLife(source.getMaxLife());
        target.setFiring(source.isFiring());
        target.setHeal(source.isHeal());
        target.setFireTick(source.getFireTick());
        target.setArmorPenetration(source.getArmorPenetration());
        target.setContinuousFollow(source.isContinuousFollow());
        target.setBlockDestructionEnabled(source.isBlockDestructionEnabled());
    }
}
