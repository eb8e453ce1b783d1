package com.nornelio.dmzsparking.fighter;

import com.dragonminez.common.events.DMZEvent;
import com.google.gson.JsonObject;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.battlepower.BattlePowerApply;
import com.nornelio.dmzsparking.living.FighterPeople;
import com.nornelio.dmzsparking.living.Spar;
import com.nornelio.dmzsparking.origin.EarthLanding;
import com.nornelio.dmzsparking.story.SagaEras;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Personal rivals: a living fighter may become one player's rival - as a newcomer, or at login
 * the fighter the player sparred most. The rival grows along with the player's power and
 * challenges him when he unlocks a new form or finishes a saga.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Rivals {

    private Rivals() {}

    // ===== WHO IS HIS RIVAL ===================================================================

    /** The key of the living fighter who is this player's rival, or `null`. */
    static String rivalOf(MinecraftServer server, UUID player) {
        // This scans every fighter, skipping dead ones, so a dead rival leaves the player without
        // a rival. If several living fighters name the player, the first key found wins.
        for (var key : FighterPeople.keys(server)) {
            if (!FighterPeople.alive(server, key)) {
                continue;
            }
            var r = Fighters.record(server, key);
            if (r != null && player.equals(r.rivalOf)) {
                return key;
            }
        }
        return null;
    }

    /** A newcomer becomes the player's rival if rivals are on and the player has none yet. */
    static void newcomer(MinecraftServer server, String key, ServerPlayer player) {
        if (!FighterConfig.rival() || rivalOf(server, player.m_20148_()) != null) {
            return;
        }
        choose(server, key, player, "newcomer");
    }

    private static void choose(MinecraftServer server, String key, ServerPlayer player, String how) {
        var r = Fighters.record(server, key);
        // A fighter is rival to at most one player and is never taken over.
        if (r == null || r.rivalOf != null) {
            return;
        }
        r.rivalOf = player.m_20148_();
        // make sure the fighter has a standing towards the player
        r.standing(player.m_20148_());
        FighterPeople.happened(server, key, Fighters.now(server), "rivale_von", player.m_36316_().getName());
        Fighters.write(server, key, r);
        DMZSparking.LOGGER.info("[Fighters] {} is {}'s personal rival from now on ({}).",
                key, player.m_36316_().getName(), how);
        // grow() reads the record afresh, so it has to come after the write.
        grow(server, key, player);
    }

    /**
     * Raises a living rival's power to the target derived from the player's true battle power
     * and their record against each other; never lowers it.
     */
    static void grow(MinecraftServer server, String key, ServerPlayer player) {
        var r = Fighters.record(server, key);
        if (r == null || !FighterPeople.alive(server, key)) {
            return;
        }
        var s = r.known(player.m_20148_());
        // With no standing yet, wins and losses both count as 0.
        long target = KernRules.rivalTarget(BattlePowerApply.trueValue(player),
                s == null ? 0 : s.rivalry.playerWins(),
                s == null ? 0 : s.rivalry.playerLosses());
        long before = Fighters.power(server, key);
        // A rival's power is never lowered here.
        if (before >= target) {
            return;
        }
        Fighters.grew(server, key, r, before, target, Fighters.body(key));
        Fighters.write(server, key, r);
        DMZSparking.LOGGER.info("[Fighters] rival {} keeps up with {}: power {} -> {} (target {}).",
                key, player.m_36316_().getName(), before, Fighters.power(server, key), target);
    }

    // ===== LOGIN ==============================================================================

    /**
     * At login a player without a rival gets the living, unclaimed fighter he has sparred most
     * with, if that fighter counts as a rival; a player with a rival lets him grow.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !FighterConfig.rival()) {
            return;
        }
        var server = player.f_8924_;
        String key = rivalOf(server, player.m_20148_());
        if (key == null) {
            // no rival yet - the most sparred fighter is chosen
            String best = null;
            int most = 0;
            for (var k : FighterPeople.keys(server)) {
                var r = FighterPeople.alive(server, k) ? Fighters.record(server, k) : null;
                FighterRecord.Standing s;
                // Dead or already claimed fighters count as unknown and score 0.
                if (r == null || r.rivalOf != null) {
                    s = null;
                } else {
                    s = r.known(player.m_20148_());
                }
                int n = s == null ? 0 : s.rivalry.playerWins() + s.rivalry.playerLosses()
                        + s.rivalry.draws();
                // Since most starts at 0, at least one spar is needed. The n test also guards
                // s.rival(), because n is 0 whenever s is null. On a tie the first key is kept.
                if (n > most && s.rival()) {
                    most = n;
                    best = k;
                }
            }
            if (best != null) {
                choose(server, best, player, "the most sparred");
            }
            // A rival chosen here already grew inside choose(), so login ends.
            return;
        }
        grow(server, key, player);
    }

    // ===== THE CHALLENGE ======================================================================

    /** A form the player transforms into for the first time is a milestone. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onForm(DMZEvent.FormChangeEvent event) {
        var player = event.getPlayer();
        if (player == null || !event.isTransform() || event.getNewForm() == null
                || event.getNewForm().isEmpty()) {
            return;
        }
        // forms already seen are no milestone
        String id = event.getNewGroup() + "." + event.getNewForm();
        // Type 8 is the string tag. The list is put back afterwards so that a newly created list
        // is stored too.
        var seen = player.getPersistentData().m_128437_(SEEN_FORMS, 8);
        for (var t : seen) {
            if (id.equals(t.m_7916_())) {
                return;
            }
        }
        // The form is recorded before the milestone, even with rivals off, so a later change into
        // the same form is never a milestone again.
        seen.add(StringTag.m_129297_(id));
        player.getPersistentData().m_128365_(SEEN_FORMS, seen);
        milestone(player, KernRules.Milestone.NEW_FORM);
    }

    /**
     * This key lives in the player's persistent data, so renaming it forgets every seen form.
     */
    static final String SEEN_FORMS = "dmzsparking_rivale_formen";

    /** Completing a saga opener quest is a milestone. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onQuest(DMZEvent.QuestCompletedEvent event) {
        var player = event.getPlayer();
        if (player == null || event.getQuestKey() == null) {
            return;
        }
        if (SagaEras.openers().containsKey(event.getQuestKey())) {
            milestone(player, KernRules.Milestone.SAGA_END);
        }
    }

    /**
     * A milestone lets the rival grow and, if `KernRules.challenges` allows it, challenge the
     * player: he comes over when he is in the player's world, otherwise he waits in his own.
     */
    static void milestone(ServerPlayer player, KernRules.Milestone why) {
        var server = player.f_8924_;
        if (!FighterConfig.rival()) {
            return;
        }
        String key = rivalOf(server, player.m_20148_());
        if (key == null) {
            return;
        }
        grow(server, key, player);
        var r = Fighters.record(server, key);
        long now = Fighters.now(server);
        // challengedAt enters the check as the time elapsed since the last challenge.
        if (r == null || !KernRules.challenges(FighterConfig.rivalChallenges(),
                FighterPeople.alive(server, key), now - r.challengedAt,
                // busy: already sparring, already challenged, or the rival is with the player
                Spar.spars(player) || PENDING.containsKey(player.m_20148_())
                        || FighterPeople.withPlayer(server, key))) {
            return;
        }
        // The stamp is what the next milestone's elapsed time is measured from.
        r.challengedAt = now;
        Fighters.write(server, key, r);
        // Each player has one pending challenge, which runs out 6,000 after now on
        // Fighters.now()'s clock.
        PENDING.put(player.m_20148_(), new Challenge(key, now + 6_000L, why));
        boolean here = FighterRules.metHere(FighterPeople.dimension(server, key),
                player.m_9236_().m_46472_().m_135782_().toString());
        player.m_213846_(Component.m_237110_(
                here ? "chat.dmzsparking.fighter.rival.challenge"
                        : "chat.dmzsparking.fighter.rival.elsewhere",
                Component.m_237113_(Fighters.name(server, key)).m_130940_(ChatFormatting.YELLOW),
                Component.m_237115_("chat.dmzsparking.fighter.rival.why."
                        + why.name().toLowerCase(Locale.ROOT))).m_130940_(ChatFormatting.GOLD));
        FighterPeople.happened(server, key, now, "herausforderung",
                player.m_36316_().getName() + ": "
                        + why.name().toLowerCase(Locale.ROOT));
        DMZSparking.LOGGER.info("[Fighters] rival {} challenges {} ({}), {}.",
                key, player.m_36316_().getName(), why, here ? "comes over" : "waits in his world");
    }

    // ===== PENDING CHALLENGES =================================================================

    /** A pending challenge: the rival's key, the time it runs out, and its reason. */
    record Challenge(String key, long until, KernRules.Milestone why) {}

    /**
     * The map is keyed by player UUID. Only the server stop clears it wholesale, so nothing
     * carries over to a later server in the same process.
     */
    private static final Map<UUID, Challenge> PENDING = new ConcurrentHashMap<>();

    /**
     * Keeps pending challenges going: while one runs and the rival is in the player's world, he
     * is spawned near the player if needed and seeks him out. A challenge ends when the player is
     * gone, the rival is dead, time is up, or they spar.
     */
    static void tick(MinecraftServer server, long now) {
        if (PENDING.isEmpty()) {
            return;
        }
        // The loop runs over a copy because entries are removed during it.
        for (var e : new ArrayList<>(PENDING.entrySet())) {
            var player = server.m_6846_().m_11259_(e.getKey());
            var c = e.getValue();
            var body = Fighters.body(c.key());
            if (player == null || !FighterPeople.alive(server, c.key()) || now >= c.until()
                    || Spar.partnerOf(player, body)) {
                PENDING.remove(e.getKey());
                // seek is cleared only while it still points at this player.
                if (body != null && e.getKey().equals(body.seek)) {
                    body.seek = null;
                }
                // The leave line shows only on a time-out. It does not show when the player is
                // gone, the rival died or they spar.
                if (player != null && now >= c.until() && !Spar.partnerOf(player, body)) {
                    player.m_5661_(Component.m_237110_("chat.dmzsparking.fighter.rival.leaves",
                            Fighters.name(server, c.key())).m_130940_(ChatFormatting.GRAY), true);
                }
                continue;
            }
            // a rival in another world waits there
            if (!FighterRules.metHere(FighterPeople.dimension(server, c.key()),
                    player.m_9236_().m_46472_().m_135782_().toString())) {
                continue;
            }
            // A body is spawned only when the rival has none and is not with the player. A missing
            // spot leaves the spawn for the next tick.
            if (body == null && !FighterPeople.withPlayer(server, c.key())) {
                var spot = Fighters.spot(player.m_284548_(), player);
                if (spot != null && spot.at() != null) {
                    Fighters.spawn(server, player.m_284548_(), c.key(), spot, player);
                    body = Fighters.body(c.key());
                }
            }
            // Only an idle body seeks the player: one not sparring and whose m_5448_() is null.
            if (body != null && body.sparWith == null && body.m_5448_() == null) {
                body.seek = player.m_20148_();
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PENDING.clear();
    }

    /** Whether this fighter has a pending challenge for this player. */
    static boolean challenging(UUID player, String key) {
        // A null player never has a pending challenge.
        var c = player == null ? null : PENDING.get(player);
        return c != null && c.key().equals(key);
    }

    // ===== THE GATE ===========================================================================

    /** The rivals' chat lines have to exist in the language file. */
    static List<String> check(JsonObject lang) {
        var wrong = new ArrayList<String>();
        for (var k : List.of(
                "chat.dmzsparking.fighter.rival.challenge",
                "chat.dmzsparking.fighter.rival.elsewhere",
                "chat.dmzsparking.fighter.rival.leaves",
                "chat.dmzsparking.fighter.rival.why.new_form",
                "chat.dmzsparking.fighter.rival.why.saga_end",
                "chat.dmzsparking.fighter.greet.rival_challenge")) {
            // A null language file skips every key.
            if (lang != null && !lang.has(k)) {
                wrong.add("a rival's line is missing in en_us: " + k);
            }
        }
        return wrong;
    }
}
