package com.nornelio.dmzsparking.arena.v2;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.battlepower.BattlePowerApply;
import com.nornelio.dmzsparking.compat.OverhaulGate;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player's combat reading: level, active form and stack form, power release, battle power,
 * health, defense and damage stats, and optionally their full-power reading.
 */
public record CombatSnapshot(UUID id, String name, int level, String formKey, String stackKey,
                             int powerRelease, long battlePower, double maxHealth, double defense,
                             double melee, double strike, double ki,
                             long fullPower, String fullFormKey, String fullStackKey) {

    /** Relative change above which a drifting stat counts as different. */
    public static final double MATERIAL_SHARE = 0.02;

    /** The face of a body that has not stood at the table. */
    public static final CombatSnapshot NOBODY =
            new CombatSnapshot(new UUID(0, 0), "", 0, "", "", 0, 0, 0, 0, 0, 0, 0, -1, "", "");

    /**
     * A null player gives NOBODY. Missing stats give a reading with only id, name and max health
     * set.
     */
    public static CombatSnapshot of(ServerPlayer player) {
        if (player == null) return NOBODY;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        String name = player.m_36316_().getName();
        if (data == null) {
            // Without stats, only the health is known.
            return new CombatSnapshot(player.m_20148_(), name, 0, "", "", 0, 0, player.m_21233_(),
                    0, 0, 0, 0, -1, "", "");
        }
        com.dragonminez.common.stats.character.Character character = data.getCharacter();
        String form = "";
        String stack = "";
        if (character != null) {
            if (character.hasActiveForm()) {
                // Form keys read race.dragonminez.<race>.form.<group>.<form>, while stack keys
                // leave the race out.
                form = "race.dragonminez." + character.getRaceName()
                        + ".form." + character.getActiveFormGroup() + "." + character.getActiveForm();
            }
            if (character.hasActiveStackForm()) {
                stack = "race.dragonminez.stack.form." + character.getActiveStackFormGroup()
                        + "." + character.getActiveStackForm();
            }
        }
        // fullPower starts at -1, meaning no reading, until withFullPower fills it in. With
        // Overhaul loaded, strike mirrors melee.
        return new CombatSnapshot(player.m_20148_(), name, data.getLevel(), form, stack,
                data.getResources().getPowerRelease(), Math.max(0, BattlePowerApply.trueValue(player)),
                player.m_21233_(), data.getDefense(), data.getMeleeDamage(),
                OverhaulGate.loaded() ? data.getMeleeDamage() : data.getStrikeDamage(),
                data.getKiDamage(), -1, "", "");
    }

    /** Adds the full-power reading when one is available. */
    public CombatSnapshot withFullPower(FullPower.Result full) {
        if (full == null || !full.available()) return this;
        return new CombatSnapshot(id, name, level, formKey, stackKey, powerRelease, battlePower,
                maxHealth, defense, melee, strike, ki, full.battlePower(), full.formKey(), full.stackKey());
    }

    public boolean isNobody() {
        // Nobody is judged only by an empty name, so any real player's reading, even one without
        // stats, is not nobody.
        return name.isEmpty();
    }

    public boolean hasFullPower() {
        // Zero is a valid full power; only the -1 marker means none.
        return fullPower >= 0L;
    }

    /**
     * Is the new reading worth telling anybody about?
     *
     * Form, stack form and power release must match exactly; battle power, health, defense and the
     * damage stats only count as changed when they drift by more than {@link #MATERIAL_SHARE}.
     */
    public boolean materiallyDiffers(CombatSnapshot other) {
        // A missing earlier reading always counts as changed.
        if (other == null) return true;
        if (!formKey.equals(other.formKey) || !stackKey.equals(other.stackKey)
                || powerRelease != other.powerRelease) {
            return true;
        }
        return drifts(battlePower, other.battlePower)
                || drifts(maxHealth, other.maxHealth)
                || drifts(defense, other.defense)
                || drifts(melee, other.melee)
                || drifts(strike, other.strike)
                || drifts(ki, other.ki);
    }

    private static boolean drifts(double a, double b) {
        // Drift is measured against the larger magnitude. For example, 100 to 103 drifts (3/103 ≈
        // 2.9%), but 100 to 101.5 does not, and two zeros never drift.
        double base = Math.max(Math.abs(a), Math.abs(b));
        return base > 0 && Math.abs(a - b) / base > MATERIAL_SHARE;
    }

    /**
     * Field order and encodings must match read exactly. A change to one side without the other
     * garbles every later field.
     */
    public void write(FriendlyByteBuf buf) {
        buf.m_130077_(id);
        buf.m_130070_(name);
        buf.m_130130_(level);
        buf.m_130070_(formKey);
        buf.m_130070_(stackKey);
        buf.m_130130_(powerRelease);
        buf.m_130103_(battlePower);
        buf.writeDouble(maxHealth);
        buf.writeDouble(defense);
        buf.writeDouble(melee);
        buf.writeDouble(strike);
        buf.writeDouble(ki);
        buf.writeLong(fullPower);
        buf.m_130070_(fullFormKey);
        buf.m_130070_(fullStackKey);
    }

    /**
     * Java evaluates these arguments left to right, so they are read in the same order write
     * produced them.
     */
    public static CombatSnapshot read(FriendlyByteBuf buf) {
        return new CombatSnapshot(buf.m_130259_(), buf.m_130277_(), buf.m_130242_(),
                buf.m_130277_(), buf.m_130277_(), buf.m_130242_(), buf.m_130258_(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readLong(), buf.m_130277_(), buf.m_130277_());
    }
}
