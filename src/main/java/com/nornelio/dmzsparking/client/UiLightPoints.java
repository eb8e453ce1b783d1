/*
 * Each client tick, this picks nearby visible players whose active Ultra Instinct stack form is
 * mastered or sign, with an aura on and the 3D aura in use, and spawns light-point particles
 * around them through FormLookOverlay. LIVE keeps the particles spawned for each player so that
 * the cap from LookParticles.allowed can be enforced. Before spawning, it is pruned of players no
 * longer shown and of dead particles, and it is emptied when the client level changes. uiWithAura
 * decides whether a player qualifies and at which stage.
 */
package com.nornelio.dmzsparking.client;

import com.dragonminez.client.render.effects.Aura3DRenderer;
import com.dragonminez.client.render.effects.AuraModeState;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.BetaWhitelist;
import com.nornelio.dmzsparking.client.aura.SilhouetteAura;
import com.nornelio.dmzsparking.form.preview.LookParticles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Light-point particles around players in an Ultra Instinct stack form with an active aura.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class UiLightPoints {
    /** The particles each shown player currently has alive. */
    private static final Map<UUID, List<Particle>> LIVE = new HashMap<>();
    /**
     * The level LIVE belongs to; it is compared by identity each tick to notice a world change.
     */
    private static ClientLevel level;

    private UiLightPoints() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the end phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != level) { // world change: old particles went with the level
            LIVE.clear();
            level = mc.f_91073_;
        }
        // The level check above runs before this return, so LIVE is also cleared on the tick the
        // level becomes null.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91104_()) {
            return;
        }
        // The particle setting's ordinal is turned into a rate multiplier by LookParticles.
        double factor = LookParticles.rateFactor(mc.f_91066_.m_231929_().m_231551_().ordinal());
        // Invisible players and players farther than 32 blocks get no particles.
        Map<AbstractClientPlayer, Boolean> shown = new HashMap<>();
        for (AbstractClientPlayer player : mc.f_91073_.m_6907_()) {
            // 1024 is 32 squared, compared against the squared distance to the local player.
            if (player.m_20145_() || player.m_20280_(mc.f_91074_) > 1024.0d) {
                continue;
            }
            String stage = uiWithAura(player);
            if (stage == null || FormLookOverlay.mutesShell("ultrainstinct." + stage)) {
                continue;
            }
            // The value marks the mastered stage; any other accepted stage is sign.
            shown.put(player, stage.equals("mastered"));
        }
        Set<UUID> present = new HashSet<>();
        shown.keySet().forEach(p -> present.add(p.m_20148_()));
        // Removing the entries of players no longer shown drops their lists from the count.
        LIVE.keySet().retainAll(present);
        LIVE.values().forEach(list -> list.removeIf(p -> !p.m_107276_()));

        // One cap applies to every player, computed from how many players are shown this tick.
        int allowed = LookParticles.allowed(shown.size());
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (Map.Entry<AbstractClientPlayer, Boolean> entry : shown.entrySet()) {
            AbstractClientPlayer player = entry.getKey();
            boolean mastered = entry.getValue();
            List<Particle> own = LIVE.computeIfAbsent(player.m_20148_(), id -> new ArrayList<>());
            // Per-tick spawn chance: mastered 0.6, sign 0.3, scaled by the particle setting.
            double rate = (mastered ? 0.6d : 0.3d) * factor;
            // Example: mastered with a factor of 0.5 gives a 0.3 chance this tick. A player at the
            // cap spawns nothing until some of their particles die.
            if (own.size() >= allowed || random.nextDouble() >= rate) {
                continue;
            }
            // Mastered spawns stardust about 70% of the time; divine points are skipped for
            // whitelisted beta players.
            boolean stardust = mastered && random.nextInt(100) < 70;
            if (!stardust && BetaWhitelist.isAllowed(player.m_36316_().getName())) {
                continue;
            }
            Particle made = stardust
                    ? FormLookOverlay.stardust(mc, player, random)
                    : FormLookOverlay.divine(mc, player, random,
                            mastered ? LookParticles.PALETTE : LookParticles.SIGN_PALETTE);
            // FormLookOverlay may return null, and then nothing is counted against the cap.
            if (made != null) {
                // Each particle's lifetime comes from a uniform random value passed through
                // LookParticles.lifetime.
                made.m_107257_(LookParticles.lifetime(random.nextDouble()));
                own.add(made);
            }
        }
    }

    /**
     * Whether the player shows the Ultra Instinct group with the 3D aura available and enabled.
     */
    static boolean uiIn3D(Player player, String stackGroup) {
        // The group name is compared case-insensitively. Both the 3D aura renderer and the
        // player's 3D aura mode must be on.
        return "ultrainstinct".equalsIgnoreCase(stackGroup)
                && Aura3DRenderer.isAvailable()
                && AuraModeState.isAura3D(player);
    }

    /** The stack's own stage name, if the player is seen in the UI group right now. */
    private static String uiWithAura(AbstractClientPlayer player) {
        // Players without stats or without a created character never qualify.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || !stats.getStatus().isHasCreatedCharacter()) {
            return null;
        }
        com.dragonminez.common.stats.character.Character character = stats.getCharacter();
        if (!character.hasActiveStackForm()
                || !"ultrainstinct".equalsIgnoreCase(character.getActiveStackFormGroup())) {
            return null;
        }
        // Any one of the three aura flags counts as an active aura.
        if (!stats.getStatus().isAuraActive()
                && !stats.getStatus().isPermanentAura() && !stats.getStatus().isForcedAura()) {
            return null;
        }
        // Where the silhouette shell is drawn, the particles stop.
        if (SilhouetteAura.owns(player)) {
            return null;
        }
        if (!uiIn3D(player, character.getActiveStackFormGroup())) {
            return null;
        }
        String form = character.getActiveStackForm();
        // The stage comes back in lowercase whatever the form's case, so the caller's overlay key
        // and mastered check match. Other forms of the group yield null.
        return "mastered".equalsIgnoreCase(form) ? "mastered"
                : "sign".equalsIgnoreCase(form) ? "sign" : null;
    }
}
