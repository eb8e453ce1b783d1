package com.nornelio.dmzsparking.form;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.common.util.TransformationsHelper;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Cell Max form group of the bio-android: diagnosis, revocation and a login
 * report when the skill is owned but the form is not unlocked.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class CellMax {

    /** The form group. */
    public static final String GROUP = "cellmax";

    /** The only form of the group. */
    public static final String FORM = "corruptedgiant";

    /** The skill behind the group, named like it. */
    public static final String SKILL = GROUP;

    /** The older group whose "perfect" mastery is shown in the diagnosis. */
    static final String OLD_GROUP = "bioevolution";

    /** Price shown for a locked skill. */
    public static final int LOCKED_PRICE = Integer.MAX_VALUE;

    private CellMax() { }

    /**
     * Describes everything that decides whether the player can use Cell Max.
     */
    public static String diagnose(final ServerPlayer player, final StatsData data) {
        // Missing data gives a readable line instead of an exception.
        if (data == null || data.getCharacter() == null || data.getSkills() == null)
            return "no DragonMineZ character data";
        final String race = data.getCharacter().getRaceName();
        // A null skill is shown as "none"; otherwise level/maximum, e.g. "1/1".
        final Skill skill = data.getSkills().getSkill(SKILL);
        final SkillsConfig skillsConfig = ConfigManager.getSkillsConfig();
        final FormConfig group = ConfigManager.getFormGroup(race, GROUP);
        final RaceCharacterConfig raceConfig = ConfigManager.getRaceCharacter(race);
        final List<String> unlocked = new ArrayList<>();
        for (final FormConfig.FormData f : TransformationsHelper.getUnlockedForms(data, race, GROUP))
            unlocked.add(f.getName());
        final List<String> selectable = TransformationsHelper.getSelectableFormNames(data, race, GROUP);
        final FormConfig.FormData form = group == null ? null : group.getForm(FORM);
        // Locale.ROOT keeps the decimal point of %.1f the same on every server locale.
        return String.format(Locale.ROOT,
                "race=%s skill=%s formSkills.has=%s allowedForRace=%s "
                        + "racePrices=%s "
                        + "group=%s formType=%s form=%s unlockLevel=%s requisite=%s needMastery=%s perfectMastery=%.1f stackable=%s "
                        + "unlocked=%s selectable=%s selected=%s.%s androidUpgraded=%s creative=%s",
                race, skill == null ? "none" : skill.getLevel() + "/" + skill.getMaxLevel(),
                skillsConfig != null && skillsConfig.getFormSkills().contains(SKILL),
                skillsConfig != null && skillsConfig.isSkillAllowedForRace(SKILL, race),
                raceConfig == null ? "no race config" : Arrays.toString(raceConfig.getFormSkillTpCosts(SKILL)),
                group != null, group == null ? "-" : group.getFormType(),
                form != null, form == null ? "-" : form.getUnlockOnSkillLevel(),
                form == null ? "-" : form.getFormRequisite(),
                form == null ? "-" : form.getUnlockOnMastery(),
                data.getCharacter().getFormMasteries().getMastery(OLD_GROUP, "perfect"),
                form == null ? "-" : form.getFormStackable(),
                unlocked, selectable,
                data.getCharacter().getSelectedFormGroup(), data.getCharacter().getSelectedForm(),
                data.getStatus().isAndroidUpgraded(), player.m_7500_());
    }

    /**
     * Removes the Cell Max skill from the player and syncs it; false if they did not have it.
     */
    public static boolean revoke(final ServerPlayer player, final StatsData data) {
        // A level below 1 counts as not owned: nothing is removed and no sync is sent.
        if (data == null || data.getSkills() == null || data.getSkills().getSkillLevel(SKILL) < 1)
            return false;
        data.getSkills().removeSkill(SKILL);
        // The sync goes to the player and to those tracking them.
        NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(player), player);
        return true;
    }

    /** What {@link #grant} did. */
    public enum Outcome {
        /** The skill was given and synced. */
        GRANTED,
        /** The player already owns the skill. */
        ALREADY,
        /** Only a bio-android can take Cell Max. */
        NOT_BIOANDROID,
        /** No DragonMineZ character data. */
        NO_CHARACTER,
        /** The group is not in the loaded config, so the skill would unlock nothing. */
        NOT_INSTALLED
    }

    /**
     * Gives the Cell Max skill at level 1 to a bio-android who does not own it yet and syncs it;
     * nothing changes on any other outcome.
     */
    public static Outcome grant(final ServerPlayer player, final StatsData data) {
        if (data == null || data.getCharacter() == null || data.getSkills() == null)
            return Outcome.NO_CHARACTER;
        // The race name is compared ignoring case, as in reportLocked.
        if (!"bioandroid".equalsIgnoreCase(data.getCharacter().getRaceName()))
            return Outcome.NOT_BIOANDROID;
        if (data.getSkills().getSkillLevel(SKILL) >= 1)
            return Outcome.ALREADY;
        final FormConfig group = ConfigManager.getFormGroup(data.getCharacter().getRaceName(), GROUP);
        if (group == null || group.getForm(FORM) == null)
            return Outcome.NOT_INSTALLED;
        // The registered maximum is raised first so the skill can hold level 1.
        if (data.getSkills().getMaxSkillLevel(SKILL) < 1)
            data.getSkills().registerDefaultSkill(SKILL, 1);
        data.getSkills().setSkillLevel(SKILL, 1);
        NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(player), player);
        DMZSparking.LOGGER.info("[Forms] Cell Max granted to {}.", player.m_36316_().getName());
        return Outcome.GRANTED;
    }

    /** Checks each joining player for an owned but locked Cell Max. */
    @SubscribeEvent
    public static void onLogin(final PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players are checked; any other entity is skipped.
        if (!(event.getEntity() instanceof final ServerPlayer player)) return;
        // A player without the stats capability is skipped without a report.
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> reportLocked(player, data));
    }

    /**
     * Warns when a bio-android owns the Cell Max skill but has no form of the group unlocked.
     */
    static void reportLocked(final ServerPlayer player, final StatsData data) {
        if (data == null || data.getCharacter() == null || data.getSkills() == null) return;
        // Only the bioandroid race is reported; the name is compared ignoring case.
        if (!"bioandroid".equalsIgnoreCase(data.getCharacter().getRaceName()))
            return;
        if (data.getSkills().getSkillLevel(SKILL) < 1) return;
        // Any unlocked form of the group counts as fine and ends the check.
        if (!TransformationsHelper.getUnlockedForms(data, data.getCharacter().getRaceName(), GROUP).isEmpty())
            return;
        // The diagnosis is built only when a warning is actually written.
        final String reason = diagnose(player, data);
        DMZSparking.LOGGER.warn("[Forms] Cell Max is granted but not unlocked for {}: {}",
                player.m_36316_().getName(), reason);
    }
}
