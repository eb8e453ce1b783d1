package com.nornelio.dmzsparking.story;

import com.dragonminez.common.alignment.NpcDispositionService;
import com.dragonminez.common.init.entities.AllMastersEntity;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.network.C2S.NPCActionC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.OpenQuestNPCDialogueS2C;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.storage.StorageManager;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.farworld.LookoutKami;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Decides per player whether Dende has come to the lookout. Before that, the lookout
 * Dende is hidden and Kami stands in his place; afterwards it is the other way round.
 * Mr. Popo carries Dende's services while Dende has not arrived or is not nearby.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class LookoutPhase {

    /** The quest after which Dende counts as arrived at the lookout. */
    public static final String ANCHOR = "frieza_saga:22";

    /** Sagas whose quests alone do not show that the player is past the anchor. */
    static final Set<String> BEFORE = Set.of("classic_saga", "saiyan_saga", "frieza_saga", "movies_saga");

    /** Quests whose presence, accepted or completed, means Dende has arrived. */
    static final java.util.Set<String> DENDE_QUESTS = java.util.Set.of(
            "movies_saga:1",
            "android_saga:21",
            "frieza_dende_gratitude",
            "dende_lookout_vigil",
            "gt_tuffle_cure"
    );

    /** Radius within which a lookout Dende counts as near the player. */
    static final double DENDE_NEAR = 16.0;

    /** Radius within which Kami counts as near the player. */
    static final double POPO_REACH = 8.0;

    public static final String NODE = "dmzsparking:lookout_kami";

    /**
     * These NBT keys hold each player's recorded arrival, so renaming either one makes every
     * existing record unreadable and sends those players back to the quest check.
     */
    static final String ROOT = "dmzsparking_ausguck";
    static final String ARRIVED = "dendeDa";

    private LookoutPhase() {}

    /** Decision kernel. Without a story phase, Dende has always been at the lookout. */
    static boolean arrived(boolean phasing, boolean recorded, boolean progressShows) {
        return !phasing || recorded || progressShows;
    }

    /**
     * Does the player's quest progress show that Dende has arrived? True for a completed
     * anchor, any of Dende's quests, a quest of a saga outside {@link #BEFORE}, or a
     * completed frieza_saga quest that comes after the anchor in the Namek order.
     */
    static boolean progressShows(Collection<String> accepted, Collection<String> completed) {
        if (completed.contains(ANCHOR)) return true;
        // This is the anchor's position in the Namek order, not its number. If 22 is missing it is
        // -1, and then every listed frieza_saga quest counts as past the anchor.
        int anchorAt = NamekContacts.ORDER.indexOf(22);
        // Accepted quests are scanned first, then completed ones. The identity test below tells
        // the two passes apart, so if the same collection is passed for both, its entries count as
        // completed in the first pass.
        for (Collection<String> keys : List.of(accepted, completed)) {
            for (String key : keys) {
                if (key == null) continue;
                if (dendeQuest(key)) return true;
                int colon = key.indexOf(':');
                // Keys with no saga prefix, such as garlic_jr_spice_boys, are skipped here, after
                // the Dende check. This is why an unrelated side quest never shows arrival.
                if (colon <= 0 || !key.substring(0, colon).endsWith("_saga")) continue;
                String saga = key.substring(0, colon);
                // A quest of any later saga shows arrival even if it is only accepted, for example
                // android_saga:1 or gt_saga:3.
                if (!BEFORE.contains(saga)) return true;
                // Only a completed frieza_saga quest placed after the anchor counts; accepted ones do not.
                if (keys == completed && "frieza_saga".equals(saga)) {
                    try {
                        // Positions are compared, not quest numbers. frieza_saga:13 counts because
                        // the order places 13 after 22, while frieza_saga:20 does not. A number
                        // missing from the order gives -1 and is skipped.
                        if (NamekContacts.ORDER.indexOf(Integer.parseInt(key.substring(colon + 1))) <= anchorAt) continue;
                        return true;
                    } catch (NumberFormatException ignored) { /* a non-numeric id is not counted */ }
                }
            }
        }
        return false;
    }

    static boolean dendeQuest(String key) {
        for (String q : DENDE_QUESTS) {
            // A namespaced or path-prefixed key also matches, for example
            // side:frieza_dende_gratitude.
            if (key.equals(q) || key.endsWith(":" + q) || key.endsWith("/" + q)) return true;
        }
        return false;
    }

    /** Kami stands there exactly until Dende has come to the lookout. */
    static boolean kamiShows(boolean arrived) {
        return !arrived;
    }

    /** Kami serves only while he is shown and near the player. */
    static boolean kamiServes(boolean arrived, boolean kamiNear) {
        return kamiShows(arrived) && kamiNear;
    }

    /** Mr. Popo carries Dende's services unless an arrived Dende is nearby. */
    static boolean popoCarries(boolean arrived, boolean dendeNear) {
        return !arrived || !dendeNear;
    }

    public static boolean arrived(ServerPlayer player) {
        boolean phasing = StoryModules.story();
        if (!phasing) return true;
        CompoundTag root = root(player);
        // Once set, the flag is never cleared here, so arrival stays true whatever the quest data
        // later says.
        if (root.m_128471_(ARRIVED)) return true;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        PlayerQuestData pqd = data == null ? null : data.getPlayerQuestData();
        // While quest data is missing or still loading, Dende counts as not arrived and nothing is
        // recorded. Kami is shown until the load completes.
        if (pqd == null || StorageManager.isLoadPending(player)) return false;
        boolean shows = progressShows(pqd.getAcceptedQuestIds(), pqd.getCompletedQuestIds());
        // With phasing on this reduces to shows; the kernel is kept so selfTest covers the same
        // rule.
        if (!arrived(phasing, false, shows)) return false;

        // Record the arrival so it is not recomputed from quest progress again.
        root.m_128379_(ARRIVED, true);
        // The compound is put back explicitly because the tag read in root() may not yet be
        // attached when ROOT did not exist, and the flag would then be lost.
        player.getPersistentData().m_128469_("PlayerPersisted").m_128365_(ROOT, root);
        DMZSparking.LOGGER.info("[Story] {}: Dende has come to the lookout (his own progress is past {}).",
                player.m_36316_().getName(), ANCHOR);
        return true;
    }

    private static CompoundTag root(ServerPlayer player) {
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        // PlayerPersisted is written back for the same reason. Under Forge this key is carried
        // over when the player respawns, so the record survives death.
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
        return persisted.m_128469_(ROOT);
    }

    /** A Dende master entity that is not tagged as a classic cast member. */
    public static boolean lookoutDende(Entity entity) {
        // Dende entities carrying a classicCast value are never treated as the lookout guardian:
        // they are never hidden and never count as near.
        return entity instanceof AllMastersEntity.MasterDendeEntity
                && entity.getPersistentData().m_128461_("dmzsparking.classicCast").isEmpty();
    }

    /**
     * Do we hide this guardian from this player? The lookout Dende is hidden until he has
     * arrived, Kami once he has.
     */
    public static boolean hiddenFrom(Entity entity, ServerPlayer player) {
        if (lookoutDende(entity)) return !arrived(player);
        if (LookoutKami.is(entity)) return !kamiShows(arrived(player));
        return false;
    }

    public static boolean kamiServes(ServerPlayer player) {
        return kamiServes(arrived(player), LookoutKami.near(player, POPO_REACH));
    }

    public static boolean popoCarries(ServerPlayer player) {
        boolean before = arrived(player);
        // The entity search runs only after arrival; before it, Mr. Popo always carries. The area
        // is the player's box grown by DENDE_NEAR on every side, so it is a box, not a sphere.
        return popoCarries(before, before && !player.m_284548_()
                .m_6443_(AllMastersEntity.MasterDendeEntity.class, player.m_20191_().m_82400_(DENDE_NEAR),
                        e -> e.m_6084_() && lookoutDende(e))
                .isEmpty());
    }

    /** Cancels server-side interactions with a guardian hidden from the player. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Visibility is decided only on the server; client-side events pass through untouched.
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The cancel runs at HIGHEST priority so that later handlers never open the hidden
        // guardian's dialogue.
        if (hiddenFrom(event.getTarget(), player)) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteractAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (hiddenFrom(event.getTarget(), player)) event.setCanceled(true);
    }

    /**
     * Choice 0 at Mr. Popo: opens Dende's menu through him when he carries Dende's
     * services, otherwise tells the player Dende is here.
     */
    public static void fromPopo(ServerPlayer player, int entityId, int choiceIndex) {
        if (player == null || choiceIndex != 0 || StorageManager.isLoadPending(player)) {
            return;
        }
        Entity popo = player.m_284548_().m_6815_(entityId);
        if (!(popo instanceof MastersEntity m) || !"popo".equals(m.getMasterName())) return;
        // This is a squared distance, so 100 means 10 blocks.
        if (!popo.m_6084_() || player.m_20280_(popo) > 100.0D) return;
        if (!popoCarries(player)) {
            player.m_5661_(Component.m_237115_("message.dmzsparking.lookout.popo.dende_here")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        // If a disposition blocker applies, the player has already been told, and neither the Kami
        // line nor the log entry follows.
        if (!openDendeMenu(player, popo)) return;
        // Before Dende's arrival, Mr. Popo speaks for Kami.
        if (!arrived(player)) {
            Present.line(player, popo, popo.m_5446_(), Component.m_237115_("message.dmzsparking.lookout.popo.kami"));
        }
        // Reaching here with arrived true means Dende has come but is not near, because otherwise
        // popoCarries would have returned false.
        DMZSparking.LOGGER.info("[Story] {}: Kami's services through Mr. Popo (Dende {}).",
                player.m_36316_().getName(), arrived(player) ? "not near" : "not come yet");
    }

    /** Kami addressed himself: only within range and while he is shown. */
    public static void fromKami(ServerPlayer player, Entity kami) {
        if (player == null || kami == null || !kami.m_6084_() || !LookoutKami.is(kami)
                || StorageManager.isLoadPending(player)) return;
        // The same 10-block limit applies, and Kami refuses once Dende has arrived even if the
        // entity is still loaded.
        if (player.m_20280_(kami) > 100.0D || !kamiShows(arrived(player))) return;
        if (openDendeMenu(player, kami)) {
            DMZSparking.LOGGER.info("[Story] {}: Kami's services from Kami himself.", player.m_36316_().getName());
        }
    }

    /**
     * Opens Dende's quest dialogue with empty quest options, spoken by the given entity,
     * unless a disposition blocker prevents it.
     */
    private static boolean openDendeMenu(ServerPlayer player, Entity speaker) {
        Component blocker = NpcDispositionService.getDialogueBlocker(player, speaker);
        if (blocker != null) { player.m_5661_(blocker, true); return false; }

        // Dende's menu opens with no quests offered; only his services are reached through the
        // speaker.
        QuestService.NPCQuestOptions none = new QuestService.NPCQuestOptions(List.of(), List.of(), List.of(), List.of());
        NetworkHandler.sendToPlayer(new OpenQuestNPCDialogueS2C("dende", none, true,
                NpcDispositionService.dislikes(player, speaker, "dende"),
                speaker.m_19879_()), player);
        return true;
    }

    /** Reports mixins that did not get applied, detected by their marker methods. */
    public static List<String> wovenCheck() {
        List<String> out = new ArrayList<>();
        // Each mixin adds a method whose name contains the marker, so a missing marker means it
        // was not applied.
        if (Arrays.stream(NPCActionC2S.class.getDeclaredMethods())
                .noneMatch(m -> m.getName().contains("lookoutServiceApplied"))) {
            out.add("lookout phase: LookoutServiceReachMixin is not woven into NPCActionC2S - Dende's services would not reach Mr. Popo");
        }
        if (Arrays.stream(Entity.class.getDeclaredMethods())
                .noneMatch(m -> m.getName().contains("lookoutTrackingApplied"))) {
            out.add("lookout phase: LookoutGuardianTrackingMixin is not woven into Entity - Dende would be sent to players before Porunga");
        }
        return out;
    }

    /** Checks the decision kernel and the Namek order it relies on. */
    public static List<String> selfTest() {
        List<String> out = new ArrayList<>();
        if (!arrived(false, false, false) || arrived(true, false, false) || !arrived(true, true, false)
                || !arrived(true, false, true)) {
            out.add("lookout phase: Dende's arrival is read wrong (classic, record or own progress)");
        }

        List<String> none = List.of();
        /* before the anchor: nothing, an active anchor, earlier quests, an unrelated side quest */
        if (progressShows(none, none)
                || progressShows(List.of("frieza_saga:22"), List.of("saiyan_saga:12", "frieza_saga:21"))
                || progressShows(none, List.of("classic_saga:46", "movies_saga:3", "frieza_saga:20", "frieza_saga:x"))
                || progressShows(List.of("garlic_jr_spice_boys"), none)) {
            out.add("lookout phase: Dende comes before Porunga (an active anchor, an earlier quest or an unrelated side quest)");
        }
        /* past the anchor: completion, a later era, a quest of Dende's */
        if (!progressShows(none, List.of("frieza_saga:22")) || !progressShows(none, List.of("frieza_saga:13"))
                || !progressShows(List.of("android_saga:1"), none) || !progressShows(List.of("gt_saga:3"), none)
                || !progressShows(List.of("movies_saga:1"), none)
                || !progressShows(none, List.of("dende_lookout_vigil"))
                || !progressShows(List.of("side:frieza_dende_gratitude"), none)) {
            out.add("lookout phase: Dende stays away after Porunga, in a later era, or while a quest of his runs");
        }

        if (!popoCarries(false, false) || !popoCarries(false, true) || !popoCarries(true, false)
                || popoCarries(true, true)) {
            out.add("lookout phase: a service of Dende's has a gap, or Mr. Popo takes it from a Dende who stands there");
        }

        if (!kamiShows(false) || kamiShows(true) || !kamiServes(false, true) || kamiServes(true, true)
                || kamiServes(false, false)) {
            out.add("lookout phase: Kami stands or serves for a player Dende has come to, or not for one before Porunga");
        }

        /* exactly one of the two guardians is shown */
        for (boolean recorded : new boolean[] { false, true }) {
            for (boolean shows : new boolean[] { false, true }) {
                // Both calls have the same inputs, so equal results mean both guardians or neither
                // would be shown.
                if (kamiShows(arrived(true, recorded, shows)) == arrived(true, recorded, shows)) {
                    out.add("lookout phase: a player would see both guardians or neither");
                }
            }
        }

        /* The order that decides "before" still has the anchor ahead of quest 12. */
        if (NamekContacts.ORDER.indexOf(22) < 0 || NamekContacts.ORDER.indexOf(12) <= NamekContacts.ORDER.indexOf(22)) {
            out.add("lookout phase: DragonMineZ' Frieza order no longer has Porunga before Frieza's forms");
        }
        return out;
    }
}
