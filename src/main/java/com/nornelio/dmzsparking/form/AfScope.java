package com.nornelio.dmzsparking.form;

import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.hair.HairCodec;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.TransformationsHelper;
import com.google.gson.JsonObject;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The AF scope: of the AF Saiyan forms only Super Saiyan 5 stays playable, the forms above it are parked.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class AfScope {

    public static final String GROUP = "dmzsparking_af";
    public static final String KEPT = "ssj5";
    /**
     * Entries must stay lowercase: parked() lowercases the form before the lookup, so an uppercase
     * entry would never match.
     */
    public static final Set<String> PARKED = Set.of("ssj6", "ssj7", "ssj8", "ssj9", "ssj10");

    private AfScope() {
    }

    /** Single source of truth for "is this form parked". Case-insensitive, never throws on null identifiers. */
    public static boolean parked(String group, String form) {
        // Nulls are tested first so toLowerCase never sees one. Locale.ROOT keeps the lowercasing
        // from changing with the default locale.
        return group != null && form != null
                && GROUP.equalsIgnoreCase(group)
                && PARKED.contains(form.toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * Login downgrade. A player logging in on a parked form goes back to base form, and a parked selected form falls back to SSJ5;
     * mastery and unlocks are kept.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players carry stats worth fixing and can be sent a sync.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        com.dragonminez.common.stats.character.Character character = stats == null ? null : stats.getCharacter();
        if (character == null) return;

        boolean changed = false;
        if (character.hasActiveForm() && parked(character.getActiveFormGroup(), character.getActiveForm())) {
            // Read before reverting, so the message and log name the parked form the player was
            // on.
            String was = character.getActiveForm();
            TransformationsHelper.revertToBaseForm(player, stats);
            player.m_213846_(Component.m_237110_("message.dmzsparking.form.af_parked",
                    Component.m_237115_("race.dragonminez.saiyan.form.dmzsparking_af." + was.toLowerCase(java.util.Locale.ROOT))));
            DMZSparking.LOGGER.info("[Forms] {}: {} is out of the 1.5 scope - back to base form at login, mastery and unlocks kept.",
                    player.m_36316_().getName(), was);
            changed = true;
        }
        // Checked even when the active form was fine, because a parked form can be selected
        // without being active.
        if (parked(character.getSelectedFormGroup(), character.getSelectedForm())) {
            character.setSelectedForm(KEPT);
            changed = true;
        }
        // One sync covers both changes, and nothing is sent when the login needed no downgrade.
        if (changed) {
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        }
    }

    /**
     * Verifies the scope contract and the shipped AF file. Returns violations, empty when sound.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        if (parked(GROUP, KEPT)) {
            wrong.add("SSJ5 is parked - it must stay playable");
        }
        for (String form : PARKED) {
            // Group and form must both match regardless of case.
            if (!parked(GROUP, form) || !parked("DMZSPARKING_AF", form.toUpperCase(java.util.Locale.ROOT))) {
                wrong.add(form + " is still playable");
            }
        }
        // Each of these must be false: another group, a null group, a null form, and an unrelated
        // pair.
        if (parked("supersaiyan", "ssj6") || parked(null, "ssj6") || parked(GROUP, null) || parked("oozaru", "supersaiyan4")) {
            wrong.add("the scope reaches outside the AF group");
        }
        wrong.addAll(shippedCheck());
        return wrong;
    }

    /**
     * Verifies what actually ships: the AF file holds only SSJ5, hung on Super Saiyan 4 Limit Breaker at mastery 100, with its own
     * white hair colour and hair code, and a Ki drain above Super Saiyan 4's.
     */
    static List<String> shippedCheck() {
        List<String> wrong = new ArrayList<>();
        try {
            JsonObject file = FormBundle.json(AfScope.class.getClassLoader(), "races/saiyan/forms/" + GROUP + ".json");
            JsonObject forms = file.getAsJsonObject("forms");
            JsonObject ssj5 = forms.getAsJsonObject(KEPT);
            // Returns at once, because the later checks would read from a missing SSJ5 entry.
            if (forms.size() != 1 || ssj5 == null) return List.of("the shipped AF file carries more than SSJ5");
            if (!"oozaru.supersaiyan4lb".equals(ssj5.get("formRequisite").getAsString())
                    || ssj5.get("unlockOnMastery").getAsDouble() < 100.0
                    || !GROUP.equals(file.get("formType").getAsString())) {
                wrong.add("shipped SSJ5 does not follow Limit Breaker at mastery 100 or left its skill");
            }
            if (!"#F5F5F5".equalsIgnoreCase(ssj5.get("hairColor").getAsString())) {
                wrong.add("shipped SSJ5 has no hair colour of its own (B2)");
            }
            CustomHair hair = HairCodec.fromCode(ssj5.get("forcedHairCode").getAsString());
            if (hair == null || !"#FFFFFF".equalsIgnoreCase(hair.getGlobalColor())
                    || hair.getVisibleStrandCount() <= 0) {
                wrong.add("shipped SSJ5 hair code does not decode to white strands (B2)");
            }
            // 0.523 is Super Saiyan 4's own drain.
            if (!(ssj5.get("energyDrain").getAsDouble() > 0.523)) {
                wrong.add("shipped SSJ5 drains no more Ki than Super Saiyan 4");
            }
        } catch (Exception unreadable) {
            wrong.add("shipped SSJ5 unreadable: " + unreadable);
        }
        return wrong;
    }
}
