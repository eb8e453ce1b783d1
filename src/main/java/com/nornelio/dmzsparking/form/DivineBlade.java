package com.nornelio.dmzsparking.form;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The divine blade - a learned skill that raises the damage of the player's own hits while a ki
 * blade or ki scythe is drawn, by the configured percent.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class DivineBlade {

    public static final String SKILL = "divineblade";

    private DivineBlade() {}

    /** The damage boost as a pure function. The bonus reaches blades and scythes only. */
    static float boosted(float amount, boolean learned, String weapon, int bonusPercent) {
        // Weapon names match case-insensitively; a percent of zero or less and NaN or infinite
        // damage pass through unchanged.
        if (!learned || weapon == null || !WEAPONS.contains(weapon.toLowerCase(java.util.Locale.ROOT))
                || bonusPercent <= 0 || !Float.isFinite(amount)) {
            return amount;
        }
        // Example: 10 damage at 25 percent gives 10 × 1.25 = 12.5.
        return amount * (1.0F + bonusPercent / 100.0F);
    }

    /** Ki weapon kinds the bonus applies to. */
    static final java.util.List<String> WEAPONS = java.util.List.of("blade", "scythe");

    /** Is a ki weapon active, and is it a blade or a scythe? */
    static boolean drawn(ServerPlayer p, StatsData d) {
        return com.dragonminez.common.combat.logic.player.PlayerAttackHelper.isKiWeaponActive(p)
                && d.getStatus().getKiWeaponType() != null
                && WEAPONS.contains(d.getStatus().getKiWeaponType().toLowerCase(java.util.Locale.ROOT));
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // Only hits dealt directly by the player qualify, so projectiles and other indirect damage
        // are skipped, as is non-positive damage.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer p) || event.getSource().m_7640_() != p
                || event.getAmount() <= 0.0F) {
            return;
        }
        // Without stats data the hit stays as it is.
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (d == null) {
            return;
        }
        // Any skill level of one or more counts as learned; higher levels add nothing.
        boolean learned = d.getSkills().getSkillLevel(SKILL) >= 1;
        if (!learned || !drawn(p, d)) {
            return;
        }
        event.setAmount(boosted(event.getAmount(), true, d.getStatus().getKiWeaponType(),
                TrainingConfig.bladeBonusPercent()));
    }

    /** Self-check of the pure damage rule: weapon reach, learned gate and percent. */
    public static java.util.List<String> check() {
        java.util.List<String> wrong = new java.util.ArrayList<>();
        // Exact float comparison works here because 1.25, 12.5 and 20 are exactly representable.
        if (boosted(10.0F, true, "blade", 25) != 12.5F
                || boosted(10.0F, true, "Scythe", 100) != 20.0F
                || boosted(10.0F, false, "blade", 25) != 10.0F        // unlearned
                || boosted(10.0F, true, "clawlance", 25) != 10.0F     // not a blade
                || boosted(10.0F, true, "blade", 0) != 10.0F          // 0% = no effect
                || boosted(10.0F, true, null, 25) != 10.0F) {         // no weapon
            wrong.add("divine blade: the bonus reaches another weapon, an unlearned player, or ignores its percent");
        }
        return wrong;
    }
}
