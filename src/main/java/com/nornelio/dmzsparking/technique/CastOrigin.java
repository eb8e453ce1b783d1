package com.nornelio.dmzsparking.technique;

import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.init.entities.ki.KiLaserEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import com.nornelio.dmzsparking.DMZSparking;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Moves the origin of technique waves and beams from the generic spot to a
 * per-technique attach point and sets their render type.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class CastOrigin {

    // Offset from the player to the cast origin, in blocks: side, up, forward.
    private static final Map<String, float[]> ATTACH_POINTS = Map.ofEntries(
            Map.entry("kamehameha_10x",             new float[]{0.4f, -0.6f, 0.0f}),
            Map.entry("kamehameha_angry",           new float[]{0.34f, 0.59f, 0.3f}),
            Map.entry("kamehameha_true",            new float[]{0.4f, -0.6f, 0.0f}),
            Map.entry("kamehameha_black",           new float[]{0.4f, -0.6f, 0.0f}),
            Map.entry("kamehameha_black_super",     new float[]{0.4f, -0.6f, 0.0f}),
            Map.entry("kamehameha_divine",          new float[]{0.4f, -0.6f, 0.0f}),
            Map.entry("kamehameha_supreme",         new float[]{0.4f, -0.6f, 0.0f}),

            Map.entry("final_burst_cannon",         new float[]{0.0f, +0.47f, 0.71f}),
            Map.entry("super_galick_gun",           new float[]{0.4f, 0.2f, 0.0f}),

            Map.entry("super_masenko",              new float[]{0.0f, 0.9f, 0.2f}),
            Map.entry("ultimate_masenko",           new float[]{0.0f, 0.9f, 0.2f}),
            Map.entry("full_power_special_beam_cannon", new float[]{-0.2f, 0.7f, 0.5f}),

            Map.entry("photon_flash",               new float[]{-0.42f, 0.54f, 0.72f}),
            Map.entry("final_shine_attack",         new float[]{0.4f, 0.34f, 0.15f}),
            Map.entry("power_blitz",                new float[]{0.34f, 0.59f, 0.3f}),
            Map.entry("buster_cannon",              new float[]{0.0f, 0.54f, 0.67f}),
            Map.entry("explosive_demon_wave",       new float[]{-0.42f, 0.54f, 0.72f}),
            Map.entry("death_cannon",               new float[]{-0.42f, 0.54f, 0.72f}),
            Map.entry("galaxy_breaker",             new float[]{0.0f, 0.15f, 0.10f})
    );

    /**
     * Ki render type set per technique.
     */
    private static final Map<String, Integer> RENDER_TYPE = Map.ofEntries(
            Map.entry("kamehameha_10x",             1),
            Map.entry("kamehameha_angry",           1),
            Map.entry("kamehameha_true",            1),
            Map.entry("kamehameha_black",           1),
            Map.entry("kamehameha_black_super",     1),
            Map.entry("kamehameha_divine",          1),
            Map.entry("kamehameha_supreme",         1),
            Map.entry("super_galick_gun",           2),
            Map.entry("final_burst_cannon",         3),
            Map.entry("super_masenko",              4),
            Map.entry("ultimate_masenko",           4),
            Map.entry("photon_flash",               4),
            Map.entry("full_power_special_beam_cannon", 1),
            Map.entry("final_shine_attack",         4),
            Map.entry("buster_cannon",              4),
            Map.entry("explosive_demon_wave",       4),
            Map.entry("death_cannon",               4),
            Map.entry("power_blitz",                4),
            Map.entry("galaxy_breaker",             3)
    );

    /**
     * Cast size per technique for the spawned wave; currently empty.
     */
    private static final Map<String, Float> CHARGE = Map.of();

    static {
        // Fail at load if a name above does not match a technique in the catalog.
        Set<String> unknown = new TreeSet<>(ATTACH_POINTS.keySet());
        // All three key sets are merged. The TreeSet reports each unknown name once, sorted.
        unknown.addAll(RENDER_TYPE.keySet());
        unknown.addAll(CHARGE.keySet());
        unknown.removeAll(TechniqueCatalog.ids());
        if (!unknown.isEmpty()) {
            // Throwing from the static initializer means this class fails to load, so none of its
            // handlers run.
            throw new IllegalStateException(
                    "CastOrigin names techniques that are not in the catalog: " + unknown);
        }
    }

    private CastOrigin() {
    }

    @SubscribeEvent
    public static void onAppear(EntityJoinLevelEvent event) {

        // Everything below runs on the server only.
        if (event.getLevel().m_5776_()) return; // server side only

        Entity entity = event.getEntity();

        // The checks run in order ball, beam, wave. Each branch returns, so an entity is handled
        // at most once.
        if (entity instanceof KiBlastEntity ball) {
            placeBall(ball);
            return;
        }
        if ((Object) entity instanceof KiLaserEntity beamPart) {
            placeBeam(beamPart);
            return;
        }

        // Waves cast by players: log their colours, then apply render type,
        // attach point and cast size for known techniques.
        if (entity instanceof KiWaveEntity waveEntity) {
            // A wave without a Player owner returns before anything is logged or changed.
            if (!(waveEntity.m_19749_() instanceof Player player)) return;

            String id = waveEntity.getTechniqueId();
            String who = (id == null || id.isEmpty()) ? "(no technique)" : id;
            // Masking drops the top byte so that six hex digits are printed. 0xFF3366CC prints as
            // #3366CC.
            DMZSparking.LOGGER.debug("[Color] Wave {}: inner {}, outer {}, edge {}, render type {}",
                    who,
                    String.format("#%06X", waveEntity.getColor() & 0xFFFFFF),
                    String.format("#%06X", waveEntity.getColorBorder() & 0xFFFFFF),
                    String.format("#%06X", waveEntity.getColorOutline() & 0xFFFFFF),
                    waveEntity.getKiRenderType());

            // The immutable map's get throws on null, hence the null check first. A technique
            // needs an attach point here: one with only a render type gets neither.
            float[] am = (id == null || id.isEmpty()) ? null : ATTACH_POINTS.get(id);
            if (am == null) return;

            // The render type may be missing; the final log then shows null.
            Integer rt = RENDER_TYPE.get(id);
            if (rt != null) waveEntity.setKiRenderType(rt);

            // Express the body-relative point in the look frame: right, up and look direction.
            Vec3 handPoint = handPoint(player, am);
            Vec3 lookDir = player.m_20154_().m_82541_();
            Vec3 horizRight = lookDir.m_82537_(new Vec3(0, 1, 0));
            // The cross product is near zero when the look is almost vertical.
            if (horizRight.m_82556_() < 1.0E-4) {
                // looking straight up or down - no unique "right", take it from the body yaw
                float bodyYaw = (float) Math.toRadians(player.f_20883_);
                horizRight = new Vec3(-Math.cos(bodyYaw), 0, -Math.sin(bodyYaw));
            }
            // The fallback and the tilted cross product are not unit length; the projections below
            // need unit axes.
            horizRight = horizRight.m_82541_();
            // This axis is perpendicular to both right and look. When the look is level it is
            // exactly (0,1,0).
            Vec3 horizUp = horizRight.m_82537_(lookDir).m_82541_();
            // The world-space hand point is projected onto the look frame. With a level look along
            // the body yaw, up equals am[1] and forward equals am[2].
            waveEntity.setCastOffsets(
                    (float) handPoint.m_82526_(horizRight),
                    (float) handPoint.m_82526_(horizUp),
                    (float) handPoint.m_82526_(lookDir));

            // Size and offsets are set before realign, so the repositioning uses them.
            manageMass(id, waveEntity);
            
            realign(waveEntity, player);

            // Debug output of where the wave actually ended up relative to the player.
            Vec3 look = player.m_20154_();
            // The check measures along the look yaw, while the target is relative to the body yaw.
            // They match only when the two yaws agree.
            Vec3 flatLook = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_();
            Vec3 flatRight = new Vec3(-flatLook.f_82481_, 0, flatLook.f_82479_);
            Vec3 offset = waveEntity.m_20182_()
                    .m_82546_(player.m_20182_());
            DMZSparking.LOGGER.debug(
                    "[Technique] {} is at side {} | up {} (above foot) | forward {} | target {}/{}/{} | eye height {}",
                    id,
                    offset.m_82526_(flatRight), offset.f_82480_, offset.m_82526_(flatLook),
                    am[0], am[1], am[2],
                    player.m_20188_() - player.m_20186_());
            DMZSparking.LOGGER.debug("[Technique] {}: render type {}, attach point {}/{}/{}.",
                    id, rt, am[0], am[1], am[2]);
        }
    }

    /**
     * Turns a body-relative attach point (side, up, forward; based on the body yaw)
     * into a world-space offset from the player's feet.
     */
    private static Vec3 handPoint(Player player, float[] am) {
        // Yaw 0 gives forward (0,0,1) and side (-1,0,0). Yaw 90 gives forward (-1,0,0) and side
        // (0,0,-1).
        float bodyYaw = (float) Math.toRadians(player.f_20883_);
        Vec3 forward = new Vec3(-Math.sin(bodyYaw), 0, Math.cos(bodyYaw));
        Vec3 side = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        // With {0.4,-0.6,0} at yaw 0 the result is (-0.4,-0.6,0). The Y value is measured from the
        // feet.
        return side.m_82490_(am[0])
                .m_82520_(0, am[1], 0)
                .m_82549_(forward.m_82490_(am[2]));
    }

    /**
     * Hands a new ball to the appearance and growth handlers.
     */
    private static void placeBall(KiBlastEntity ball) {
        BallAppearance.observe(ball);
        BallGrowth.observe(ball);

    }

    /**
     * Sets render type and cast offsets on a beam part of a known technique.
     */
    private static void placeBeam(KiLaserEntity beamPart) {
        String id = beamPart.getTechniqueId();
        // Beams need an id that has a render type; the attach point is optional. This is the
        // reverse of waves.
        if (id == null || id.isEmpty()) return;

        Integer rt = RENDER_TYPE.get(id);
        if (rt == null) return;

        beamPart.setKiRenderType(rt);

        float[] am = ATTACH_POINTS.get(id);
        // Beams get the raw body-relative values, with no look-frame projection.
        if (am != null) beamPart.setCastOffsets(am[0], am[1], am[2]);

    }

    /**
     * Repositions the wave relative to its owner so the new cast offsets take effect.
     * {@code updatePositionRelativeToOwner} is not public, so it is called by reflection.
     *
     * @param waveEntity the wave to reposition
     * @param player     the owner of the wave
     */
    private static void realign(KiWaveEntity waveEntity, Player player) {
        try {
            // The lookup runs for every wave, so a missing method logs a warning each time.
            Method m = KiWaveEntity.class.getDeclaredMethod(
                    "updatePositionRelativeToOwner", LivingEntity.class, boolean.class);
            // RuntimeException is caught too, so a denied setAccessible also falls back to the
            // generic position.
            m.setAccessible(true);
            m.invoke(waveEntity, player, true);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // If the method is missing, the wave keeps its generic position.
            DMZSparking.LOGGER.warn("[Technique] Position could not be realigned ({}) - the CastOrigin stays the generic one.",
                    ex.toString());
        }
    }

    /**
     * Sets the cast size of the wave from {@link #CHARGE}, if the technique has an entry.
     *
     * @param id         the technique id
     * @param waveEntity the spawned wave
     */
    private static void manageMass(String id, KiWaveEntity waveEntity) {
        Float factor = CHARGE.get(id);
        // CHARGE is empty, so this returns every time and the wave keeps its size.
        if (factor == null) return;
        waveEntity.setCastSize(factor);
    }
}
