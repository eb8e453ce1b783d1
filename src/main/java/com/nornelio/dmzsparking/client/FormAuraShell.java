package com.nornelio.dmzsparking.client;

import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.client.aura.SilhouetteAura;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegistryObject;

/**
 * A rotating shell of coloured particles around players in a handful of forms. Each tuned form spawns a
 * round of tufts on a circle around the player, at random heights up to about the player's height, with every
 * {@code accentEvery}-th tuft using the accent particle.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class FormAuraShell {

    /**
     * Holds only static event handlers and is never instantiated.
     */
    private FormAuraShell() {}

    /** A shell's tuning: {@code perRound} tufts per round, 1 in {@code accentEvery} of them the accent particle,
     *  one round every {@code spacing} ticks; {@code radius} the circle's radius; {@code rotation} radians/tick. */
    private record ProfileEntry(Supplier<ParticleOptions> main, Supplier<ParticleOptions> accent,
                            int accentEvery, int perRound, int spacing, double radius,
                            double rotation, float[] color) {}

    private static Supplier<ParticleOptions> p(RegistryObject<? extends ParticleOptions> ro) {
        // The registry lookup is deferred to spawn time instead of when this class loads.
        return ro::get;
    }

    /**
     * Converts 0 to 255 channel values to the 0 to 1 floats the particles receive.
     */
    private static float[] rgb(int r, int g, int b) { return new float[] {r / 255f, g / 255f, b / 255f}; }

    /** Shell tunings keyed by lower-case {@code group.form}. */
    private static final Map<String, ProfileEntry> SHELLS = Map.ofEntries(
            Map.entry("oozaru.supersaiyan4lb", new ProfileEntry(p(MainParticles.AURA), p(MainParticles.DIVINE), 4, 7, 2, 0.72, 0.19, rgb(255, 22, 79))),
            Map.entry("ultrainstinct.sign", new ProfileEntry(p(MainParticles.AURA), p(MainParticles.DIVINE), 4, 6, 2, 0.72, 0.17, rgb(232, 240, 255))),
            Map.entry("ultrainstinct.mastered", new ProfileEntry(p(MainParticles.AURA), p(MainParticles.DIVINE), 4, 7, 2, 0.72, 0.19, rgb(248, 251, 255))),
            Map.entry("godkienhancement.rage", new ProfileEntry(p(MainParticles.AURA), p(MainParticles.DIVINE), 3, 6, 2, 0.72, 0.21, rgb(42, 205, 238))),
            Map.entry("godkienhancement.primalgod", new ProfileEntry(p(MainParticles.AURA), p(MainParticles.DIVINE), 4, 8, 2, 0.86, 0.26, rgb(214, 167, 252))),
            Map.entry("godkienhancement.awakenedheir", new ProfileEntry(p(MainParticles.DIVINE), p(MainParticles.DIVINE), 1, 3, 4, 0.66, 0.08, rgb(255, 212, 71)))
    );

    /** Top of the shell as a multiple of the player's height. */
    private static final double HEIGHT_RATIO = 1.05;
    /** Lowest tuft height above the feet, in blocks, and the random angle jitter per tuft, in radians. */
    private static final double HEIGHT_BOTTOM = 0.08;
    private static final double SPREAD = 0.18;

    /**
     * A single counter is shared by every player, so all shells turn in phase. It does not advance
     * while paused or without a level.
     */
    private static int tick;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.m_91104_()) return;
        tick++;
        for (AbstractClientPlayer player : level.m_6907_()) {
            if (player.m_20145_()) continue;
            ProfileEntry profileData = profileFor(player);
            // A round spawns when tick is a multiple of spacing. Spacing 2 means every other tick
            // and 4 means every fourth.
            if (profileData == null || tick % profileData.spacing != 0) continue;
            setShell(level, player, profileData);
        }
    }

    /** The active stack form's shell if it has one, otherwise the active form's. */
    private static ProfileEntry profileFor(AbstractClientPlayer player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) return null;
        com.dragonminez.common.stats.character.Character character = data.getCharacter();
        if (character == null) return null;
        // Players drawn with the silhouette aura get no shell.
        if (SilhouetteAura.owns(player)) return null;
        // The stack form's shell wins unless uiIn3D holds for its group. If the stack form has no
        // shell, the active form's shell is tried next.
        if (character.hasActiveStackForm() && !UiLightPoints.uiIn3D(player, character.getActiveStackFormGroup())) {
            ProfileEntry sink = lookUp(character.getActiveStackFormGroup(), character.getActiveStackForm());
            if (sink != null) return sink;
        }
        if (!character.hasActiveForm()) return null;
        return lookUp(character.getActiveFormGroup(), character.getActiveForm());
    }

    private static ProfileEntry lookUp(String group, String form) {
        if (group == null || form == null) return null;
        // A muted key yields no shell even when SHELLS has an entry for it.
        String key = (group + "." + form).toLowerCase(Locale.ROOT);
        if (FormLookOverlay.mutesShell(key)) return null;
        return SHELLS.get(key);
    }

    private static void setShell(ClientLevel level, AbstractClientPlayer player, ProfileEntry profileData) {
        ThreadLocalRandom randomSource = ThreadLocalRandom.current();
        double headHeight = player.m_20206_() * HEIGHT_RATIO;
        // Tufts are spread evenly around the circle. With perRound 7 each segment is about 0.898
        // rad.
        double segment = 2.0 * Math.PI / profileData.perRound;
        float[] color = profileData.color;
        for (int i = 0; i < profileData.perRound; i++) {
            // The base angle advances rotation per tick. For example, 0.19 rad with spacing 2
            // turns the shell 0.38 rad between rounds, plus up to ±0.18 rad of jitter per tuft.
            double angle = tick * profileData.rotation + i * segment + randomSource.nextDouble(-SPREAD, SPREAD);
            double x = player.m_20185_() + Math.cos(angle) * profileData.radius;
            // ThreadLocalRandom.nextDouble throws unless headHeight exceeds HEIGHT_BOTTOM, so
            // m_20206_ must be above about 0.076.
            double y = player.m_20186_() + randomSource.nextDouble(HEIGHT_BOTTOM, headHeight);
            double z = player.m_20189_() + Math.sin(angle) * profileData.radius;
            // Tuft 0 is always an accent. With accentEvery 4 and perRound 7, tufts 0 and 4 are
            // accents, and accentEvery 1 makes every tuft an accent. accentEvery must be at least
            // 1 to avoid division by zero.
            ParticleOptions variant = (i % profileData.accentEvery == 0) ? profileData.accent.get() : profileData.main.get();
            // The shell colour is passed in the velocity arguments.
            level.m_7106_(variant, x, y, z, color[0], color[1], color[2]);
        }
    }
}
