package com.nornelio.dmzsparking.companion;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.racial.RacialData;
import com.dragonminez.common.racial.impl.NamekAssimilation;
import com.dragonminez.common.stats.StatsData;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.choice.ChoiceCard;
import com.nornelio.dmzsparking.fighter.FighterConfig;
import com.nornelio.dmzsparking.living.CompanionPeople;
import com.nornelio.dmzsparking.living.FighterPeople;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The branch that is not a fusion: a <b>Namekian</b> may merge with his own
 * <b>Namekian</b> fighter companion.
 *
 * The merge is carried by <b>DragonMineZ' own namekian assimilation system</b>:
 * one assimilation slot per merged companion, with the configured stat boost.
 * The record of who merged with whom, under which bonus and when, sits in the
 * companion's {@code verschmelzung} tag.
 *
 * DragonMineZ' server-configured slot limit caps how many companions can be
 * merged at once; a merge also needs the companion within reach.
 */
public final class NamekMerge {
    static final String BLOCK = "verschmelzung";
    static final String WITH = "mit";
    static final String BONUS = "bonus";
    static final String TIME = "zeit";
    static final double REACH = 5.0;

    private NamekMerge() {}

    /**
     * Which slot of the player's is <em>this</em> companion's: a name-based id
     * with its own prefix, so it never equals the fusion's partnership id.
     */
    static UUID sourceId(String key) {
        // A name-based UUID, so the same key yields the same slot id after a restart. Changing the
        // prefix would orphan every existing slot: slot() would miss them and merged(owner, key)
        // would dissolve those merges.
        return UUID.nameUUIDFromBytes(("dmzsparking:merge:" + key).getBytes(StandardCharsets.UTF_8));
    }

    /** Is this companion merged with somebody - nobody asking who. */
    public static boolean merged(MinecraftServer server, String key) {
        CompoundTag tag = FighterPeople.named(server, key, BLOCK);
        // Only the presence of the partner's id counts as merged; separating clears the whole tag
        // rather than emptying fields.
        return tag != null && tag.m_128403_(WITH);
    }

    /**
     * Is this companion merged - checked against the player's own slots when the
     * merge is his, so a merge whose slot is gone from DragonMineZ is dissolved.
     */
    public static boolean merged(ServerPlayer owner, String key) {
        CompoundTag tag = FighterPeople.named(owner.f_8924_, key, BLOCK);
        if (tag == null || !tag.m_128403_(WITH)) return false;
        // Another player's merge: it stands, and it has nothing to do with us.
        if (!owner.m_20148_().equals(tag.m_128342_(WITH))) return true;
        // The slot was taken out of DragonMineZ, so the merge is gone too.
        var stats = CompanionFusion.stats(owner);
        // Without stats the slot cannot be checked, so the merge is kept rather than dissolved on
        // missing data.
        if (stats == null || slot(stats, key) != null) return true;
        // Passing null removes the record, so this companion counts as unmerged from here on, for
        // every caller.
        FighterPeople.putNamed(owner.f_8924_, key, BLOCK, null);
        CompanionPeople.happened(owner.f_8924_, key, "getrennt", "slot gone");
        owner.m_213846_(Component.m_237110_("chat.dmzsparking.merge.lost",
                Companions.name(owner.f_8924_, key)).m_130940_(ChatFormatting.GOLD));
        DMZSparking.LOGGER.info("[Merge] {}'s assimilation slot of {} is gone (DragonMineZ took it) - he steps out again.",
                owner.m_36316_().getName(), key);
        return false;
    }

    /** The player's assimilation slot that belongs to this companion, or {@code null}. */
    static RacialData.AssimilationSlot slot(StatsData stats, String key) {
        UUID id = sourceId(key);
        for (var slot : stats.getRacialData().getAssimilations()) {
            if (id.equals(slot.sourceId())) return slot;
        }
        return null;
    }

    /**
     * Why this companion cannot merge with this player, or {@code null} if he can
     * - using the fusion's refusal keys where the reason is shared.
     */
    static String refusal(boolean on, boolean fighter, String ownRace, String partnerRace,
                          double distance, boolean merged, boolean fused, int slots, int most) {
        if (!on) return "merge_off";
        if (!fighter) return "fusion_fighter";
        // Both sides must be Namekian. The first failing check decides the reason shown, and the
        // self-check below relies on this order.
        if (!"namekian".equals(ownRace) || !"namekian".equals(partnerRace)) return "merge_race";
        if (merged || fused) return "fusion_fused";
        if (distance > REACH) return "fusion_far";
        // {@code most} is DragonMineZ' slot limit; a negative value means no limit.
        return most >= 0 && slots >= most ? "merge_full" : null;
    }

    /**
     * Only the last assimilation slot may be separated, so that removing one
     * never shifts another companion's slot out of place.
     */
    static boolean separable(int index, int count) { return index >= 0 && index == count - 1; }

    static String refusal(ServerPlayer owner, String key) {
        var stats = CompanionFusion.stats(owner);
        // The body is looked up before the null check below, so a null key only yields a null body
        // here.
        var body = key == null ? null : Companions.bodyOf(owner.f_8924_, Companions.record(owner.f_8924_, key));
        // Missing stats or a companion the player does not own is reported with the shared "not a
        // fighter" reason.
        if (stats == null || key == null || !Companions.all(owner).contains(key)) return "fusion_fighter";
        GeneralServerConfig.NamekianRacialConfig config = ConfigManager.getServerConfig().getRacialSkills().getNamekian();
        return refusal(FighterConfig.namekMerge(),
                FighterPeople.isFighter(owner.f_8924_, key) && body != null && body.m_6084_(),
                stats.getCharacter().getRaceName(), FighterPeople.race(owner.f_8924_, key),
                body == null || body.m_9236_() != owner.m_9236_() ? Double.MAX_VALUE : Math.sqrt(owner.m_20280_(body)),
                merged(owner.f_8924_, key), stats.getStatus().isFused(),
                stats.getRacialData().getAssimilations().size(),
                config.getAssimilationAmount() == null ? -1 : config.getAssimilationAmount().intValue());
    }

    /** Merge the companion into {@code owner} through a DragonMineZ assimilation. */
    static String merge(ServerPlayer owner, String key) {
        // Checked again at confirm time, since the card may have been shown before something
        // changed.
        String why = refusal(owner, key);
        if (why != null) return why;
        var stats = CompanionFusion.stats(owner);
        var body = Companions.bodyOf(owner.f_8924_, Companions.record(owner.f_8924_, key));
        double boost = ConfigManager.getServerConfig().getRacialSkills().getNamekian().getAssimilationStatBoost();
        NamekAssimilation.applyVirtualAssimilation(owner, stats, sourceId(key),
                CompanionPeople.name(owner.f_8924_, key), boost);

        // Read back rather than trusted. If DragonMineZ added no slot, nothing is recorded and the
        // body stays in the world.
        var slot = slot(stats, key);
        if (slot == null) return "merge_full";    // DragonMineZ gave no slot
        CompoundTag tag = new CompoundTag();
        tag.m_128362_(WITH, owner.m_20148_());
        tag.m_128359_(BONUS, slot.bonusName());
        // Stamped with the owner's level game time, in ticks.
        tag.m_128356_(TIME, owner.m_9236_().m_46467_());
        FighterPeople.putNamed(owner.f_8924_, key, BLOCK, tag);

        // The companion's body leaves the world while he is merged.
        Companions.takeBody(body, false);
        CompanionPeople.happened(owner.f_8924_, key, "verschmolzen", owner.m_36316_().getName());
        owner.m_213846_(Component.m_237110_("chat.dmzsparking.merge.done", Companions.name(owner.f_8924_, key))
                .m_130940_(ChatFormatting.GOLD));
        DMZSparking.LOGGER.info("[Merge] {} merged with companion {} (DragonMineZ slot {}).",
                owner.m_36316_().getName(), key, slot.bonusName());
        return null;
    }

    /** The companion steps out again - his slot and its bonus stats are removed. */
    static String separate(ServerPlayer owner, String key) {
        var stats = CompanionFusion.stats(owner);
        var tag = key == null ? null : FighterPeople.named(owner.f_8924_, key, BLOCK);
        // Only the player named in the record may separate. Another player's merge answers as if
        // none existed.
        if (stats == null || tag == null || !tag.m_128403_(WITH) || !owner.m_20148_().equals(tag.m_128342_(WITH))) {
            return "merge_none";
        }
        // Only the last slot may go, so no other companion's slot shifts.
        var order = stats.getRacialData().getAssimilations();
        var slot = slot(stats, key);
        // With the slot already gone from DragonMineZ, nothing is removed below, but the record is
        // still cleared.
        if (slot != null && !separable(order.indexOf(slot), order.size())) return "merge_not_last";
        if (slot != null) {
            // The slot, its bonus stats and its owned bonus name are removed together, all under
            // the same bonus name. The sync then pushes the lowered stats to the player and
            // everyone tracking him.
            order.remove(slot);
            stats.getBonusStats().removeAllBonuses(slot.bonusName());
            stats.getRacialData().removeOwnedBonusName(slot.bonusName());
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(owner), owner);
        }
        FighterPeople.putNamed(owner.f_8924_, key, BLOCK, null);
        CompanionPeople.happened(owner.f_8924_, key, "getrennt", owner.m_36316_().getName());
        owner.m_213846_(Component.m_237110_("chat.dmzsparking.merge.separated", Companions.name(owner.f_8924_, key))
                .m_130940_(ChatFormatting.GOLD));
        DMZSparking.LOGGER.info("[Merge] {} and {} separated by a wish.", owner.m_36316_().getName(), key);
        return null;
    }

    /** The companions merged with this player, for his menu. */
    static List<String> mergedWith(ServerPlayer owner) {
        List<String> out = new ArrayList<>();
        for (String key : Companions.all(owner)) {
            CompoundTag tag = FighterPeople.named(owner.f_8924_, key, BLOCK);
            // Lists only the companions whose merge record names this player.
            if (tag != null && tag.m_128403_(WITH) && owner.m_20148_().equals(tag.m_128342_(WITH))) out.add(key);
        }
        return out;
    }

    // --- the menu --------------------------------------------------------

    /**
     * One card: the merge button (locked with the reason if the merge is refused)
     * and a button back to the companion.
     */
    static String card(ServerPlayer owner, String named) {
        var chosen = Companions.chosen(owner, named);
        String key = chosen.key();
        // No companion could be picked, so the reason from the chooser is passed back as the
        // reply.
        if (key == null) return chosen.why();
        Component name = Companions.name(owner.f_8924_, key);
        String why = refusal(owner, key);

        ChoiceCard card = ChoiceCard.of(owner, "companion merge")
                .title(Component.m_237115_("gui.dmzsparking.merge.title"))
                .speaker(name)
                .entity(Companions.bodyOf(owner.f_8924_, Companions.record(owner.f_8924_, key)))
                .esc("/dmzsparking companion show " + Companions.quoted(key))
                .say(Component.m_237110_("gui.dmzsparking.merge.intro", name).m_130940_(ChatFormatting.GOLD));
        // The reason key becomes part of a translation key, so every refusal key, shared or
        // merge-only, needs a "refused." entry.
        if (why != null) {
            card.locked("tile", Component.m_237115_("gui.dmzsparking.merge.confirm"),
                    Component.m_237110_("chat.dmzsparking.companion.refused." + why, name));
        } else {
            double boost = ConfigManager.getServerConfig().getRacialSkills().getNamekian().getAssimilationStatBoost();
            // The boost fraction is shown as a whole percent, for example 0.25 becomes 25.
            card.option("tile", Component.m_237115_("gui.dmzsparking.merge.confirm"),
                    Component.m_237110_("gui.dmzsparking.merge.sub", Math.round(boost * 100)),
                    Component.m_237110_("gui.dmzsparking.merge.how", name),
                    "/dmzsparking companion merge confirm " + Companions.quoted(key));
        }
        card.option("foot", Component.m_237115_("chat.dmzsparking.companion.button.back"),
                Component.m_237119_(), Component.m_237119_(), "/dmzsparking companion show " + Companions.quoted(key));
        card.ask();
        return null;
    }

    static LiteralArgumentBuilder<CommandSourceStack> node() {
        // "merge" alone shows the card for the chosen companion. "merge <who>" shows it for a
        // named one. Only "merge confirm <who>" performs the merge.
        return Commands.m_82127_("merge")
                .executes(ctx -> CompanionFusion.reply(ctx.getSource(), card(ctx.getSource().m_81375_(), null)))
                .then(Commands.m_82127_("confirm")
                        .then(Commands.m_82129_("who", StringArgumentType.string())
                                .executes(ctx -> {
                                    ServerPlayer owner = ctx.getSource().m_81375_();
                                    var chosen = Companions.chosen(owner, StringArgumentType.getString(ctx, "who"));
                                    return CompanionFusion.reply(ctx.getSource(),
                                            chosen.key() == null ? chosen.why() : merge(owner, chosen.key()), chosen.key());
                                })))
                .then(Commands.m_82129_("who", StringArgumentType.string())
                        .executes(ctx -> CompanionFusion.reply(ctx.getSource(),
                                card(ctx.getSource().m_81375_(), StringArgumentType.getString(ctx, "who")))));
    }

    /** Every refusal key only the merge answers with. */
    static final List<String> WORDS = List.of("merge_off", "merge_race", "merge_full", "merge_none",
            // The shared refusals are answered by the fusion's keys.
            "merge_not_last");

    /** Self-check: a branch wired wrong says so by name. */
    static List<String> check() {
        // Runs only the pure refusal and separable checks plus the id derivation, so no player or
        // world is needed.
        java.util.List<String> wrong = new java.util.ArrayList<>();
        // A Namekian merges with his own Namekian companion.
        if (refusal(true, true, "namekian", "namekian", 3, false, false, 0, 3) != null) {
            wrong.add("a Namekian cannot merge with his Namekian companion");
        }
        // ...and it is closed to every other race.
        if (!"merge_race".equals(refusal(true, true, "saiyan", "namekian", 3, false, false, 0, 3))
                || !"merge_race".equals(refusal(true, true, "namekian", "human", 3, false, false, 0, 3))
                // DragonMineZ' slot limit.
                || !"merge_full".equals(refusal(true, true, "namekian", "namekian", 3, false, false, 3, 3))
                // The reach.
                || !"fusion_far".equals(refusal(true, true, "namekian", "namekian", 6, false, false, 0, 3))
                // The other shared refusals, in the fusion's words.
                || !"fusion_fused".equals(refusal(true, true, "namekian", "namekian", 3, true, false, 0, 3))
                || !"merge_off".equals(refusal(false, true, "namekian", "namekian", 3, false, false, 0, 3))) {
            wrong.add("a merge passes the race, DragonMineZ' slot limit, the reach, a merge already or the switch");
        }
        // No limit from DragonMineZ means no refusal for a full list.
        if (refusal(true, true, "namekian", "namekian", 3, false, false, 9, -1) != null) {
            wrong.add("no slot limit from DragonMineZ refuses a merge");
        }
        // Only the last slot can be separated.
        if (!separable(2, 3) || separable(1, 3) || separable(-1, 3) || separable(0, 0)) {
            // Only the last slot may be separated. Removing an earlier one would shift the slots
            // after it, which is what this message guards against.
            wrong.add("a slot that is not DragonMineZ' last can be separated (two would later share a name)");
        }
        // The merge's id is stable and never collides with the fusion's partnership.
        if (sourceId("kaempfer:7").equals(CompanionFusion.partnerId("kaempfer:7"))
                || !sourceId("kaempfer:7").equals(sourceId("kaempfer:7"))) {
            wrong.add("a merge's source id changes or meets the fusion's");
        }
        return wrong;
    }
}
