package com.nornelio.dmzsparking.client;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.particles.AuraParticle;
import com.dragonminez.common.init.particles.KiTrailParticle;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.form.SparkingServerConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A flight aura sweep and ki trail laid behind every flying player.
 *
 * <p>The plumes are DMZ's own {@code MainParticles.AURA} in the body's aura colour, and the motes
 * are DMZ's {@code MainParticles.KI_TRAIL}.</p>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class FlightTrails {

    /** White when there is no character to take a colour from. */
    private static final float[] FALLBACK_COLOR = {1f, 1f, 1f};

    /** How far up the body the aura is carried, before the body scale. */
    private static final double BODY_CENTRE = 0.9;

    /** How far a plume reaches back from that centre, before the body scale. */
    private static final double SWEEP_LENGTH = 2.0;

    /** How much of a plume's radius is lost at the far end of its reach. */
    private static final double SWEEP_TAPER = 0.65;

    /** How far from the axis a plume begins at the body's centre, before the body scale. */
    private static final double RING_MIN = 0.15;

    /** How far a plume spreads beyond that, picked fresh for every particle. */
    private static final double RING_SPAN = 0.45;

    /** How fast a plume particle drifts away from the axis. */
    private static final double OUTWARD_DRIFT = 0.03;

    /** How fast a plume particle drifts behind the body. */
    private static final double BACKWARD_DRIFT = 0.04;

    /** How far a mote can start from the spot it was thrown at. */
    private static final double MOTE_SPREAD = 0.22;

    /** How fast a mote drifts behind the body. */
    private static final double MOTE_DRIFT = 0.015;

    /** Draw nobody further away than this. */
    private static final double VISIBLE_RANGE = 64.0;

    private static final RandomSource RANDOM = RandomSource.m_216327_();

    private static boolean announced;

    private FlightTrails() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91104_()) return;

        int sweep = SparkingServerConfig.flightAuraSweepPerTick();
        int motes = SparkingServerConfig.flightTrailsPerTick();
        // When both counts are off, the per-player work is skipped. When only one is off, just its
        // loop is skipped.
        if (sweep <= 0 && motes <= 0) return;

        double slowest = SparkingServerConfig.flightTrailMinSpeed();
        for (Player player : mc.f_91073_.m_6907_()) {
            // Squared distances are compared, so the limit is 4096.
            if (player.m_20280_(mc.f_91074_) > VISIBLE_RANGE * VISIBLE_RANGE) continue;
            emit(mc, player, sweep, motes, slowest);
        }
    }

    private static void emit(Minecraft mc, Player player, int sweep, int motes, double slowest) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Only the fly skill counts here, unlike the wider flying check in FlightAura.
        if (stats == null || stats.getSkills() == null || !stats.getSkills().isSkillActive("fly")) return;

        Vec3 moved = new Vec3(
                player.m_20185_() - player.f_19854_,
                player.m_20186_() - player.f_19855_,
                player.m_20189_() - player.f_19856_);
        double speed = moved.m_82553_();
        // This is the full 3D distance moved in blocks per tick. With a minimum of zero or more,
        // speed is positive past here, which the division below relies on.
        if (speed <= slowest) return;

        float[] color = auraColor(stats);
        float scale = bodyScale(stats);
        // The heading is smoothed rather than read once, so the trail does not swing round
        // all at once when the body turns.
        Vec3 back = FlightHeading.back(player, moved.m_82490_(-1 / speed));

        // One basis per trail rather than per plume: they all hang round the same axis.
        Vec3 helper = Math.abs(back.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 right = back.m_82537_(helper).m_82541_();
        // right and up are unit vectors perpendicular to back and to each other, and they span the
        // plume's ring.
        Vec3 up = right.m_82537_(back).m_82541_();

        // Plume particles are sized by the body scale times the configured sweep scale.
        float sweepScale = (float) SparkingServerConfig.flightAuraSweepScale();
        for (int i = 0; i < sweep; i++) {
            // Particle size uses the body scale times the sweep scale, while ring size and reach
            // use the body scale alone.
            plume(mc, player, moved, back, right, up, color, scale * sweepScale, scale);
        }

        float moteScale = (float) SparkingServerConfig.flightTrailScale();
        for (int i = 0; i < motes; i++) {
            // Staggered along this tick's path so the motes form a line rather than a clump.
            mote(mc, player, moved, back, color, moteScale, (i + RANDOM.m_188500_()) / motes);
        }

        if (!announced) {
            announced = true;
            DMZSparking.LOGGER.info("[FlightTrails] Flight aura sweep active ({} plume + {} motes per tick above {} blocks per tick).",
                    sweep, motes, slowest);
        }
    }

    /** One plume particle: a point in a tapering cone of the body's aura laid backwards from it. */
    private static void plume(Minecraft mc, Player player, Vec3 moved, Vec3 back,
                              Vec3 right, Vec3 up, float[] color, float particleScale, float bodyScale) {
        // A random point along this tick's path, a random distance back, on a ring that narrows
        // with that distance.
        double along = RANDOM.m_188500_();
        double reach = RANDOM.m_188500_();
        // The ring radius is 0.15 to 0.6 times the body scale and shrinks by up to 65% at full
        // reach. For example, 0.6 at a reach of 1 becomes 0.21.
        double radius = (RING_MIN + RANDOM.m_188500_() * RING_SPAN) * bodyScale * (1 - SWEEP_TAPER * reach);
        double angle = RANDOM.m_188500_() * Math.PI * 2;
        Vec3 offset = right.m_82490_(Math.cos(angle) * radius).m_82549_(up.m_82490_(Math.sin(angle) * radius));

        // The position starts from last tick's position plus a fraction of this tick's movement,
        // lifted to the scaled body centre.
        Vec3 at = new Vec3(
                player.f_19854_ + moved.f_82479_ * along,
                player.f_19855_ + moved.f_82480_ * along + BODY_CENTRE * bodyScale,
                player.f_19856_ + moved.f_82481_ * along)
                .m_82549_(back.m_82490_(reach * SWEEP_LENGTH * bodyScale))
                .m_82549_(offset);

        // Here the last three arguments carry the colour, and the drift is set on the particle
        // afterwards. The mote call uses the same slots for its drift.
        Particle produced = mc.f_91061_.m_107370_(MainParticles.AURA.get(),
                at.f_82479_, at.f_82480_, at.f_82481_, color[0], color[1], color[2]);
        // Any other result, including null, is left without resizing or drift.
        if (produced instanceof AuraParticle aura) {
            aura.resize(particleScale);
            // A particle on the axis has no outward direction; it only drifts backwards.
            Vec3 outward = offset.m_82556_() > 1.0e-6 ? offset.m_82541_().m_82490_(OUTWARD_DRIFT) : Vec3.f_82478_;
            Vec3 drift = outward.m_82549_(back.m_82490_(BACKWARD_DRIFT));
            aura.m_172260_(drift.f_82479_, drift.f_82480_, drift.f_82481_);
        }
    }

    /** One ki trail mote, drifting slowly backwards from where it was emitted. */
    private static void mote(Minecraft mc, Player player, Vec3 moved, Vec3 back,
                             float[] color, float scale, double along) {
        double x = player.f_19854_ + moved.f_82479_ * along + (RANDOM.m_188500_() - 0.5) * MOTE_SPREAD;
        // Motes are lifted by the unscaled 0.9, unlike plumes, and scatter by up to 0.11 on each
        // axis.
        double y = player.f_19855_ + moved.f_82480_ * along + BODY_CENTRE + (RANDOM.m_188500_() - 0.5) * MOTE_SPREAD;
        double z = player.f_19856_ + moved.f_82481_ * along + (RANDOM.m_188500_() - 0.5) * MOTE_SPREAD;

        Particle produced = mc.f_91061_.m_107370_(MainParticles.KI_TRAIL.get(),
                x, y, z, back.f_82479_ * MOTE_DRIFT, back.f_82480_ * MOTE_DRIFT, back.f_82481_ * MOTE_DRIFT);
        if (produced instanceof KiTrailParticle trail) {
            trail.setKiColor(color[0], color[1], color[2]);
            trail.setKiScale(scale);
        }
    }

    /**
     * The first resolved model scaling of the character, or 1 when there is none.
     */
    private static float bodyScale(StatsData stats) {
        Character character = stats.getCharacter();
        if (character == null) return 1.0f;
        Float[] scaling = character.getResolvedModelScaling();
        // A missing, null, zero or negative first scaling falls back to 1.
        return scaling == null || scaling.length == 0 || scaling[0] == null || scaling[0] <= 0 ? 1.0f : scaling[0];
    }

    /**
     * The aura colour of the active stack form, then of the active form, then the character's own.
     */
    private static float[] auraColor(StatsData stats) {
        Character character = stats.getCharacter();
        if (character == null) return FALLBACK_COLOR;

        if (character.hasActiveStackForm() && character.getActiveStackFormData() != null) {
            FormConfig.FormData form = character.getActiveStackFormData();
            // A form without an aura colour string falls through to the next source.
            if (form.getAuraColor() != null && !form.getAuraColor().isEmpty()) {
                return valid(form.getRgbAuraColor());
            }
        }
        if (character.hasActiveForm() && character.getActiveFormData() != null) {
            FormConfig.FormData form = character.getActiveFormData();
            if (form.getAuraColor() != null && !form.getAuraColor().isEmpty()) {
                return valid(form.getRgbAuraColor());
            }
        }
        return valid(character.getRgbAuraColor());
    }

    private static float[] valid(float[] color) {
        // Fewer than three channels gives white, and extra entries are ignored. The fallback array
        // is shared and only read by callers here.
        return color != null && color.length >= 3 ? color : FALLBACK_COLOR;
    }
}
