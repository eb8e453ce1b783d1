package com.nornelio.dmzsparking.story;

import com.dragonminez.common.combat.HealContext;
import com.dragonminez.common.init.item.consumables.SenzuBeanItem;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.combat.CombatEvent;
import com.dragonminez.server.util.BabaReviveService;
import com.dragonminez.server.world.tournament.Tournament;
import com.dragonminez.server.world.worldboss.WorldBossManager;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.form.SparkingServerConfig;
import com.nornelio.dmzsparking.hud.StatusBoard;
import com.nornelio.dmzsparking.living.Spar;
import com.nornelio.dmzsparking.origin.GlindSpar;
import com.nornelio.dmzsparking.story.classic.RingBooking;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Party knockout (opt-in): instead of dying in a story fight - or, depending on the scope, in an open fight - a player
 * is laid down for a window in which a helper holding a healing senzu bean can revive him. When the window runs out
 * he dies of the death he was spared.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class PartyDown {
    /** The knocked state inside the player's StoryState. */
    static final String RECORD = "partyko";
    /** The rescue times inside RECORD, for the per-window limit. */
    static final String WINDOW_KEY = "rettungszeiten";
    /**
     * All distances are squared so they compare directly with distanceToSqr. The keep range (4.5
     * blocks) is wider than the start range (4) so a rescue begun at the edge survives small
     * drift.
     */
    private static final double START_RANGE_SQ = 16.0;
    private static final double KEEP_RANGE_SQ = 20.25;
    /**
     * Movement is measured from the position stored when the rescue started, so small steps add up
     * against this one block.
     */
    private static final double MOVE_TOLERANCE_SQ = 1.0;
    /**
     * Calls reach partners up to 24 blocks away: 24 * 24 = 576.
     */
    private static final double CALL_RANGE_SQ = 24.0 * 24.0;
    private static final int HOLD_TICKS = 10 * 20;
    /**
     * DOWN and RESCUES are keyed by the downed player's UUID, so a downed player has at most one
     * rescue. That a helper runs only one is enforced by scanning values in rescuing().
     */
    private static final Map<UUID, Down> DOWN = new ConcurrentHashMap<>();
    private static final Map<UUID, Rescue> RESCUES = new ConcurrentHashMap<>();
    /** Attempts a defeat ended while the member was offline; they are ended once he logs back in. */
    private static final Map<UUID, Ended> ENDED_LATER = new ConcurrentHashMap<>();
    /** Players whose death finish() is running - onDeath lets that death through. */
    private static final Set<UUID> FINISHING = ConcurrentHashMap.newKeySet();

    private PartyDown() {}

    public static boolean isDown(Player player) {
        return player != null && DOWN.containsKey(player.getUUID());
    }

    // ===== pure rules, checked by check() =====

    /** What happens to a downed player in a story fight at the closing tick. OVER stands him up, HOLD keeps him lying. */
    enum Step { HOLD, DIES, OVER, DEFEAT }

    /** Nobody standing and no outsider allowed to rescue is the group's defeat. */
    static Step step(boolean fightOn, boolean inRange, boolean out, long ticksLeft, boolean anyoneStanding,
                     boolean othersMayRescue) {
        // The order is the rule. An ended fight stands everyone up, even the out or expired. The
        // window and leaving the square kill only a player who is not out. Defeat comes before the
        // out death.
        if (!fightOn) return Step.OVER;
        // ticksLeft <= 0 also covers giving up, which pulls the window end to now. Example:
        // windowEnd 1000, now 1000, gives 0 and DIES.
        if (!out && (ticksLeft <= 0 || !inRange)) return Step.DIES;
        // With rescuers other than ANYONE, nobody standing defeats the whole group, out players
        // included. With ANYONE an out player dies alone on the next line.
        if (!anyoneStanding && !othersMayRescue) return Step.DEFEAT;
        // An out player never dies of the window or of range. He dies only once no partner stands,
        // e.g. step(true, true, true, 0, false, true) is DIES.
        if (!anyoneStanding && out) return Step.DIES;
        return Step.HOLD;
    }

    /** The rescues used: the counter counts only for the same quest and attempt - an empty attempt counts nothing. */
    static int used(String savedQuest, String savedAttempt, int saved, String quest, String attempt) {
        // A changed quest or attempt resets the count to 0. A negative saved count reads as 0.
        // fall() refuses outright when the attempt is empty.
        if (attempt.isEmpty() || !quest.equals(savedQuest) || !attempt.equals(savedAttempt)) return 0;
        return Math.max(0, saved);
    }

    /** Why a rescue refuses, the empty string means it starts, null means PartyDown does not take the bean at all. */
    static String refusal(boolean sameParty, boolean sameFight, boolean helperDown, boolean targetOut,
                          double distanceSq, boolean beanCooling, boolean targetBusy, boolean helperBusy,
                          int used, int max, boolean windowSpent) {
        // The first failing check names the refusal, so order matters. With used 2 of 2 and the
        // window spent, the answer is "spent", not "window". A downed helper gets null, and
        // start() then says nothing.
        if (helperDown) return null;
        if (!sameParty || !sameFight) return "party";
        if (targetOut) return "out";
        if (used >= max) return "spent";
        if (windowSpent) return "window";
        if (targetBusy) return "busy";
        if (helperBusy) return "self_busy";
        // START_RANGE_SQ is 16, a 4-block reach. Exactly 16 still starts; 17 is "far".
        if (distanceSq > START_RANGE_SQ) return "far";
        if (beanCooling) return "cooling";
        return "";
    }

    /** A rescue holds while the helper stays able, close to the downed, nearly in place, unhurt and with the bean in hand. */
    static boolean holds(boolean helperAble, double movedSq, double distanceSq, boolean beanInHand, boolean hurt,
                         boolean targetDown) {
        // targetDown is false once DOWN no longer holds the target or he is out. Any of the six
        // conditions failing cancels the rescue on the next tick.
        return helperAble && targetDown && beanInHand && !hurt
                && movedSq <= MOVE_TOLERANCE_SQ && distanceSq <= KEEP_RANGE_SQ;
    }

    /** A member holds the fight while online, alive, not down and in range. */
    static boolean holdsFight(boolean online, boolean alive, boolean down, boolean inRange) {
        // partners() passes down = false when downToo is set, so downed members then count as
        // present; online is always true there because offline players are skipped first.
        return online && alive && !down && inRange;
    }

    /** Only a record written in the fight his group is still fighting lays a player down again on login. */
    static boolean liesOn(boolean markedDown, boolean fighting, boolean sameSession, boolean member) {
        return markedDown && fighting && sameSession && member;
    }

    /** Who dealt a blow: a player (or his pet), another living entity, or nothing living. */
    enum Hit { NONE, NPC, PLAYER }

    /** The world's blow, never a player's, and never a kill that bypasses invulnerability. */
    static boolean pveFall(boolean bypassesShield, Hit blow, Hit recent) {
        // Neither the blow nor the last mob that hurt him may be a player or a player's pet, and
        // at least one must be a living non-player. A fall or fire death with no mob involved
        // stays a death.
        return !bypassesShield && blow != Hit.PLAYER && recent != Hit.PLAYER
                && (blow == Hit.NPC || recent == Hit.NPC);
    }

    /** The rescues inside the sliding window; stamps from the future do not count. */
    static int inWindow(long[] stamps, long now, long windowTicks) {
        int n = 0;
        // Example, window 12000 at now 13000: stamp 100 is 12900 old and out; 11000, 12100 and
        // 13000 count, giving 3. A stamp exactly 12000 old is out, and a stamp above now never
        // counts.
        for (long t : stamps) if (t <= now && now - t < windowTicks) n++;
        return n;
    }

    /** Whether no rescue is left inside the window - a limit of 0 is not "none" but no time limit. */
    static boolean windowSpent(int inWindow, int limit) {
        // A limit of 0 means no per-window limit at all; a limit of 1 is spent after one rescue in
        // the window.
        return limit > 0 && inWindow >= limit;
    }

    /** The stamps to keep - inside the window, not from a future, plus the new rescue at its time. */
    static long[] withRescue(long[] stamps, long now, long windowTicks) {
        // Stale and future stamps are dropped on every write, so the stored array holds at most
        // the rescues of one window plus the new one.
        return java.util.stream.LongStream.concat(
                java.util.Arrays.stream(stamps).filter(t -> t <= now && now - t < windowTicks),
                java.util.stream.LongStream.of(now)).toArray();
    }

    /** An open fight's downed player dies exactly when his window has run out. */
    static boolean openDies(long ticksLeft) {
        return ticksLeft <= 0;
    }

    /** Whether a player can act as a helper: allowed, alive, not down, not watching and in the same level. */
    static boolean helperAble(boolean mayRescue, boolean alive, boolean down, boolean watching, boolean sameLevel) {
        return mayRescue && alive && !down && !watching && sameLevel;
    }

    /** Why giving up is refused, the empty string means it is allowed. */
    static String giveUpRefusal(boolean down, boolean out, boolean beingRevived) {
        if (!down) return "not_down";
        if (out) return "out";
        return beingRevived ? "busy" : "";
    }

    /** Self-check of the pure rules: one message for every rule that does not hold. */
    public static List<String> check() {
        // An empty list means every pure rule holds; each failing group adds one message.
        List<String> c = new ArrayList<>();
        if (!"".equals(giveUpRefusal(true, false, false))
                || !"not_down".equals(giveUpRefusal(false, false, false))
                || !"out".equals(giveUpRefusal(true, true, false))
                || !"busy".equals(giveUpRefusal(true, false, true)))
            c.add("party down: giving up works for a player who is not down, out or being revived, or is refused while down");

        // Giving up ends the window - the same death as when it runs out, in a story fight or an open one.
        if (step(true, true, false, 0, true, false) != Step.DIES
                || step(true, true, false, 0, false, true) != Step.DIES
                || !openDies(0))
            c.add("party down: giving up does not end the window the way it runs out (the death, in a story fight as in an open one)");

        // An ended fight stands the downed up.
        if (step(false, true, false, 100, true, false) != Step.OVER || step(false, false, true, 0, false, false) != Step.OVER)
            c.add("party down: a fight that ended (won, freed, restarted) does not stand the downed up");

        // Nobody standing and nobody else allowed to come: the group is defeated.
        if (step(true, true, false, 100, false, false) != Step.DEFEAT
                || step(true, true, true, 0, false, false) != Step.DEFEAT
                || step(true, true, true, 0, false, true) != Step.DIES)
            c.add("party down: nobody standing and nobody else allowed to revive is not the group's defeat");

        // ANYONE: a stranger may still revive the downed within the window.
        if (step(true, true, false, 100, false, true) != Step.HOLD)
            c.add("party down: with rescuers = ANYONE the downed die before their window ends although a stranger may still come");

        // The window and leaving the fight are death; a player back from a logout lies on as out.
        if (step(true, true, false, 0, true, false) != Step.DIES
                || step(true, false, false, 100, true, false) != Step.DIES
                || step(true, true, true, 0, true, false) != Step.HOLD
                || step(true, true, false, 1, true, false) != Step.HOLD)
            c.add("party down: the window or leaving the fight is not his death, or a player back from a logout dies without a window");

        // The counter counts only for the attempt of the quest it stands for.
        if (used("q", "10", 2, "q", "10") != 2
                || used("q", "10", 2, "q", "11") != 0
                || used("q", "10", 2, "p", "10") != 0
                || used("", "", 0, "q", "10") != 0
                // An empty attempt counts nothing, even when the marks match.
                || used("q", "", 1, "q", "") != 0
                || used("q", "10", -3, "q", "10") != 0)
            c.add("party down: the counter is not kept per player and story attempt");

        // The start of a rescue.
        if (!"".equals(refusal(true, true, false, false, 9, false, false, false, 1, 2, false))
                || !"party".equals(refusal(false, true, false, false, 1, false, false, false, 0, 2, false))
                || !"party".equals(refusal(true, false, false, false, 1, false, false, false, 0, 2, false))
                || !"far".equals(refusal(true, true, false, false, 17, false, false, false, 0, 2, false))
                || !"busy".equals(refusal(true, true, false, false, 1, false, true, false, 0, 2, false))
                || !"self_busy".equals(refusal(true, true, false, false, 1, false, false, true, 0, 2, false))
                || !"spent".equals(refusal(true, true, false, false, 1, false, false, false, 2, 2, false))
                || !"out".equals(refusal(true, true, false, true, 1, false, false, false, 0, 2, false))
                || !"cooling".equals(refusal(true, true, false, false, 1, true, false, false, 0, 2, false))
                // A helper who is down himself is ignored silently.
                || refusal(true, true, true, false, 1, false, false, false, 0, 2, false) != null)
            c.add("party down: a rescue starts for a stranger, from afar, twice, beyond the limit or without a usable bean");

        // A running rescue.
        if (!holds(true, 0.5, 9, true, false, true)
                || holds(true, 1.5, 9, true, false, true)        // moved
                || holds(true, 0.0, 25, true, false, true)       // too far away
                || holds(true, 0.0, 1, false, false, true)       // the bean is no longer held
                || holds(true, 0.0, 1, true, true, true)         // hit on the way
                || holds(false, 0.0, 1, true, false, true)       // the helper is no longer able
                || holds(true, 0.0, 1, true, false, false)) {    // the partner is no longer down
            c.add("party down: a rescue holds although the helper moved, left, was hit, put the bean away or the partner is no longer down");
        }

        // Offline, dead, downed and distant members are not standing.
        if (holdsFight(false, true, false, true)   // offline
                || holdsFight(true, true, true, true)      // downed
                || holdsFight(true, false, false, true)    // dead
                || holdsFight(true, true, false, false)    // out of range
                || !holdsFight(true, true, false, true))
            c.add("party down: an offline, downed, dead or distant member keeps the group from its defeat (O2)");

        // A login lays a player down again only in his own running fight.
        if (!liesOn(true, true, true, true)
                || liesOn(false, true, true, true)  // fighting, but not lying
                || liesOn(true, false, true, true)  // lying, but nothing is being fought
                || liesOn(true, true, false, true)  // another session
                || liesOn(true, true, true, false))
            c.add("party down: a relog heals or resets a downed player in his running fight, or lays him down in another (O1)");

        // A player back from a logout cannot be rescued again in the same fight.
        if (!"out".equals(refusal(true, true, false, true, 1, false, false, false, 0, 2, false)))
            c.add("party down: a player back from a logout can be rescued again in the same fight");

        // The per-window limit refuses a start; an open fight's unlimited attempt does not.
        if (!"window".equals(refusal(true, true, false, false, 1, false, false, false, 0, 2, true))
                || !"spent".equals(refusal(true, true, false, false, 1, false, false, false, 2, 2, true))
                || !"".equals(refusal(true, true, false, false, 1, false, false, false, 0, Integer.MAX_VALUE, false)))
            c.add("party down: a rescue starts beyond the rescues per window, or the open fight's unlimited attempt refuses it");

        // The per-window limit: 0 is no time limit, otherwise the window's own rescues count against it.
        if (windowSpent(5, 0)
                || windowSpent(0, 1) || !windowSpent(1, 1) || !windowSpent(3, 2))
            c.add("party down: rescuesPerWindow = 0 does not mean no time limit, or the limit is off by one");
        // 12000 ticks is ten minutes at 20 ticks a second.
        long w = 12000;
        if (inWindow(new long[]{100, 11000, 12100, 13000}, 13000, w) != 3 // 100 fell out
                || inWindow(new long[]{1000}, 13000, w) != 0               // exactly a window old - out
                || inWindow(new long[]{20000}, 13000, w) != 0              // from the future
                || inWindow(new long[0], 0, w) != 0)
            c.add("party down: the sliding window counts rescues outside it, or from a future");
        if (withRescue(new long[]{100, 11000}, 13000, w).length != 2 // the old one out, the new one in
                || withRescue(new long[0], 5, w)[0] != 5)
            c.add("party down: the window record keeps stale stamps or loses the new one");

        // ALL_PVE takes the world's blows, never a fight between players.
        if (!pveFall(false, Hit.NPC, Hit.NONE) || !pveFall(false, Hit.NONE, Hit.NPC)
                || !pveFall(false, Hit.NPC, Hit.NPC)
                || pveFall(false, Hit.PLAYER, Hit.NONE)                  // a player's blow
                || pveFall(false, Hit.NPC, Hit.PLAYER)                   // a player hit him last
                || pveFall(false, Hit.NONE, Hit.PLAYER)
                || pveFall(false, Hit.NONE, Hit.NONE)                    // nothing living - stays death
                || pveFall(true, Hit.NPC, Hit.NPC))                      // bypasses invulnerability - stays death
            c.add("party down: ALL_PVE lays down a player in PvP, after a death by the world alone, or after the void or /kill");

        // An open fight's downed player dies exactly when the window ends.
        if (!openDies(0) || openDies(1) || openDies(100))
            c.add("party down: an open fight's downed player lies on past his window, or dies before it ends (a helper walking off)");

        // The helper side.
        if (!helperAble(true, true, false, false, true)
                || helperAble(false, true, false, false, true)   // not allowed to rescue
                || helperAble(true, false, false, false, true)   // dead
                || helperAble(true, true, true, false, true)     // down
                || helperAble(true, true, false, true, true)     // watching
                || helperAble(true, true, false, false, false))  // another level
            c.add("party down: a stranger under PARTY, a dead, downed or watching player, or one in another dimension counts as a helper");
        return c;
    }

    // ===== knockdown instead of death =====

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeath(LivingDeathEvent event) {
        // Only server-side players are handled; client copies of the event are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide) return;
        // The death run by finish() goes through.
        if (FINISHING.contains(player.getUUID())) return;
        // A death while down ends the knockdown.
        if (DOWN.containsKey(player.getUUID())) { drop(player.getUUID()); writeLying(player, false); return; }
        // With the feature off, only deaths of players already down are handled above.
        if (!SparkingServerConfig.partyKnockout()) return;
        // Any failure is only logged at debug level, and the death then goes on unless it was
        // already canceled.
        try {
            // The story fall: a downed state in a story fight instead of the death.
            if (StoryController.dynamic()) fall(event, player);
            // The open fall: under ALL_PVE, or against a quest foe of the player, outside a story fight.
            if (!event.isCanceled() && sessionOf(player) == null
                    && (SparkingServerConfig.partyKnockoutScope() == SparkingServerConfig.KnockoutScope.ALL_PVE
                        || questFoe(player, event))) fallOpen(event, player);
        } catch (Throwable t) {
            DMZSparking.LOGGER.debug("[Story] party knockout not applied: {}", t.toString());
        }
    }

    // A mob tagged with a quest owner that the player fights for - the killer, or else the last mob that hurt him.
    private static boolean questFoe(ServerPlayer player, LivingDeathEvent event) {
        // A killer that is not living, or is a player, is replaced by the last mob that hurt him,
        // which still must not be a player.
        Entity by = event.getSource().getEntity();
        if (!(by instanceof LivingEntity) || by instanceof Player) by = player.getLastHurtByMob();
        return by != null && !(by instanceof Player) && by.getPersistentData().contains("dmz_quest_owner")
                && StoryController.fightsFor(player, by);
    }

    /**
     * A null entity yields NONE, since instanceof is false for null.
     */
    private static Hit hit(Entity entity) {
        if (entity instanceof Player) return Hit.PLAYER;
        if (entity instanceof OwnableEntity pet && pet.getOwner() instanceof Player) return Hit.PLAYER;
        return entity instanceof LivingEntity ? Hit.NPC : Hit.NONE;
    }

    private static void fallOpen(LivingDeathEvent event, ServerPlayer player) {
        DamageSource source = event.getSource();
        // A disconnecting player is not laid down.
        if (player.hasDisconnected() || !pveFall(source.is(DamageTypeTags.BYPASSES_INVULNERABILITY),
                hit(source.getEntity()), hit(player.getLastHurtByMob()))) return;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // The story fall's guards: already knocked down, a temporary revive, a world boss or a paused participant.
        if (data == null || data.getStatus().isKnockedDown() || BabaReviveService.isTempReviveActive(data)
                || WorldBossManager.activeFor(player) != null || ParticipantPause.of(player) != null) return;
        // Fights with their own death rules.
        UUID id = player.getUUID();
        // Story, tournament, spar and ring fights keep their own deaths; the open fall stays out
        // of them.
        if (StoryController.busyFighting(player) || Tournament.Manager.isFighting(id)
                || Tournament.Progress.get(player.server.overworld()).runOf(id) != null
                || Spar.spars(player) || GlindSpar.inSpar(player) || RingBooking.fighting(id)) return;
        // Nobody near who could revive him - the death stands.
        if (helpers(player, helperRangeSq()).isEmpty()) return;
        long now = player.getServer().overworld().getGameTime();
        CompoundTag record = record(player);
        // Only the per-window limit applies here; open fights have no attempt budget.
        if (windowSpent(record, now)) return; // no rescue left in the window - the death stands
        // The death source is kept for the end of the window.
        event.setCanceled(true);
        player.setHealth(1.0F);
        // Seconds become ticks, e.g. 30 s is 600 ticks.
        int window = SparkingServerConfig.partyKnockoutWindowSeconds() * 20;
        // A null stage id marks the open fight (see Down.open()), and the source is kept so
        // finish() can replay this death.
        DOWN.put(id, new Down(null, null, "", "", now + window, false, source));
        // The session is cleared and "offen" set, so onLogin finds no session and he comes to,
        // while onLoginEarly leaves his combat timer alone.
        record.putString("sitzung", "");
        record.putBoolean("offen", true);
        record.putBoolean("liegt", true);
        lay(player, data);
        DMZSparking.LOGGER.info("[Story] {} is down in an open fight instead of dying - by {}, window {} ticks.",
                player.getGameProfile().getName(), source.getMsgId(), window);
        tellNear(player, Component.translatable("message.dmzsparking.party_down.fell", player.getDisplayName(), window / 20).withStyle(ChatFormatting.GOLD));
        offerGiveUp(player);
    }

    /**
     * With no limit configured, the stamps are not read at all.
     */
    private static boolean windowSpent(CompoundTag record, long now) {
        int limit = SparkingServerConfig.partyKnockoutRescuesPerWindow();
        return limit > 0 && windowSpent(inWindow(record.getLongArray(WINDOW_KEY), now, windowTicks()), limit);
    }

    private static long windowTicks() {
        // Minutes become ticks in long arithmetic, e.g. 10 minutes is 12000 ticks.
        return SparkingServerConfig.partyKnockoutWindowMinutes() * 60L * 20L;
    }

    private static void fall(LivingDeathEvent event, ServerPlayer player) {
        DamageSource source = event.getSource();
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        // A PvP death stays a death.
        if (source.getEntity() instanceof Player) return;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Already knocked down - no second knockdown.
        if (data == null || data.getStatus().isKnockedDown()) return;
        // A temporary revive keeps its own rules.
        if (BabaReviveService.isTempReviveActive(data)) return;
        // A world boss fight keeps its own rules.
        if (WorldBossManager.activeFor(player) != null) return;
        // A paused participant is left alone.
        if (ParticipantPause.of(player) != null) return;

        MinecraftServer server = player.getServer();
        StageSession session = sessionOf(player);
        StoryEvent storyEvent = session == null ? null : StoryEvents.byId(session.stageId());
        Stage stage = storyEvent == null ? null : Stages.stage(server, storyEvent);
        // No stage for his session means no story fight, and the death stands.
        if (stage == null) return;
        // Only on the fight square.
        if (!stage.inFightRange(player.serverLevel().dimension().location(), player.position())) return;
        // Without a partner on the square, downed or not, the death stands.
        if (partners(server, session, stage, player, true).isEmpty()) return;

        // The quest the controller plays decides the attempt.
        ServerPlayer controller = session.controller() == null ? null : server.getPlayerList().getPlayer(session.controller());
        // The controller's quest decides when he is online; otherwise the dying player's own.
        String quest = Stages.currentQuestOf(controller == null ? player : controller, storyEvent);
        if (quest == null) return;
        String attempt = attemptOf(player, data, quest);

        CompoundTag record = record(player);
        int used = used(record.getString("quest"), record.getString("versuch"), record.getInt("rettungen"), quest, attempt);
        int max = SparkingServerConfig.partyKnockoutRescues();
        long now = server.overworld().getGameTime();
        // The counter survives across deaths of the same attempt, so a spent budget makes later
        // deaths real.
        if (attempt.isEmpty() || used >= max || windowSpent(record, now)) return;

        event.setCanceled(true);
        player.setHealth(1.0F);
        int window = SparkingServerConfig.partyKnockoutWindowSeconds() * 20;
        DOWN.put(player.getUUID(), new Down(session.stageId(), session.sessionId(), quest, attempt, now + window, false, source));
        record.putString("quest", quest);
        record.putString("versuch", attempt);
        // Writing used back also resets the stored counter to 0 when a new quest or attempt
        // starts.
        record.putInt("rettungen", used);
        record.putString("buehne", session.stageId());
        record.putString("sitzung", session.sessionId().toString());
        record.putBoolean("offen", false);
        record.putBoolean("liegt", true);
        lay(player, data);

        DMZSparking.LOGGER.info("[Story] {} is down on the stage of {} ({} attempt {}) instead of dying - by {}, window {} ticks, rescues used {}/{}.",
                player.getGameProfile().getName(), session.stageId(), quest, attempt, source.getMsgId(), window, used, max);
        // The whole group learns it, wherever they are.
        tell(server, session, Component.translatable("message.dmzsparking.party_down.fell", player.getDisplayName(), window / 20).withStyle(ChatFormatting.GOLD), false);
        offerGiveUp(player);
    }

    /** The attempt the rescue counter belongs to: the player's own when he accepted the quest himself. */
    private static String attemptOf(ServerPlayer player, StatsData data, String quest) {
        // A non-negative accept time means he accepted the quest himself and the counter follows
        // his own attempt.
        long own = data.getPlayerQuestData().getQuestAcceptedGameTime(quest);
        return own >= 0 ? SceneResume.ownAttempt(player, quest) : SceneResume.attempt(player, quest);
    }

    /**
     * Both cooldowns last 200 ticks; keepDown() renews them before they drop below 60. The sync
     * goes to the player and everyone tracking him.
     */
    private static void lay(ServerPlayer player, StatsData data) {
        data.getStatus().setKnockedDown(true);
        data.getCooldowns().setCooldown("KnockdownDuration", 200);
        data.getCooldowns().setCooldown("KnockdownInvulnerability", 200);
        data.getStatus().setChargingKi(false);
        data.getStatus().setActionCharging(false);
        data.getStatus().setBlocking(false);
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
    }

    /**
     * DOWN is cleared before the knockdown is released, so isDown() is already false for whatever
     * the release sets off.
     */
    private static void standUp(ServerPlayer player) {
        StatusBoard.clear(player);
        drop(player.getUUID());
        writeLying(player, false);
        StatsProvider.get(StatsCapability.INSTANCE, player)
                .ifPresent(data -> CombatEvent.releaseKnockdown(player, data));
    }

    /** Lifts the runtime state of a lying player and of every rescue he is part of. */
    private static void drop(UUID player) {
        // Drop covers both roles: the rescue of him and any rescue he was giving.
        DOWN.remove(player);
        RESCUES.remove(player);
        RESCUES.values().removeIf(r -> r.rescuer.equals(player));
    }

    // ===== persistent record =====

    private static CompoundTag record(ServerPlayer player) {
        // The record is created on first use and is the tag stored inside StoryState, so writes to
        // it persist with that state.
        CompoundTag root = StoryState.tag(player);
        if (!root.contains(RECORD)) root.put(RECORD, new CompoundTag());
        return root.getCompound(RECORD);
    }

    /** Writes down whether the player lies - only into an existing record. */
    private static void writeLying(ServerPlayer player, boolean lying) {
        CompoundTag root = StoryState.tag(player);
        // Unlike record(), this never creates the record; a player without one stays without.
        if (root.contains(RECORD)) root.getCompound(RECORD).putBoolean("liegt", lying);
    }

    // ===== reading the fight =====

    private static StageSession sessionOf(ServerPlayer player) {
        // The first FIGHTING session that owns him is taken.
        for (StageSession session : StageSessions.all()) {
            if (session.state() == StageSession.State.FIGHTING && session.owns(player.getUUID())) return session;
        }
        return null;
    }

    /** The other members on the fight square; with downToo the downed ones count as well. */
    private static List<ServerPlayer> partners(MinecraftServer server, StageSession session, Stage stage, ServerPlayer self, boolean downToo) {
        List<ServerPlayer> out = new ArrayList<>();
        for (UUID id : session.members()) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null && p != self
                    && holdsFight(true, p.isAlive(), !downToo && isDown(p), stage.inFightRange(p.serverLevel().dimension().location(), p.position())))
                out.add(p);
        }
        return out;
    }

    /** Players in range who may revive the downed: anyone under ANYONE, otherwise only his party. */
    private static List<ServerPlayer> helpers(ServerPlayer downed, double rangeSq) {
        boolean anyone = SparkingServerConfig.partyKnockoutRescuers() == SparkingServerConfig.Rescuers.ANYONE;
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : downed.serverLevel().players()) {
            if (p != downed && p.distanceToSqr(downed) <= rangeSq && able(p, downed, anyone)) out.add(p);
        }
        return out;
    }

    private static boolean able(ServerPlayer p, ServerPlayer downed, boolean anyone) {
        // A player whose stats are missing counts as down and is never a helper.
        boolean down = isDown(p) || StatsProvider.get(StatsCapability.INSTANCE, p).map(d -> d.getStatus().isKnockedDown()).orElse(true);
        // Spectators, invulnerable or tagged players and paused participants count as watching.
        boolean watching = p.isSpectator() || p.isInvulnerable() || p.getTags().contains("dmzsparking_unantastbar")
                || ParticipantPause.of(p) != null;
        return helperAble(anyone || PartyManager.areInSameParty(p, downed), p.isAlive(),
                down, watching, p.level() == downed.level());
    }

    /**
     * The configured range is squared for distanceToSqr, e.g. 8 blocks gives 64.
     */
    private static double helperRangeSq() {
        double r = SparkingServerConfig.partyKnockoutHelperRange();
        return r * r;
    }

    private static double presenceRangeSq() {
        double r = SparkingServerConfig.partyKnockoutPresenceRange();
        return r * r;
    }

    /** Tells the downed and every player within the presence range. */
    private static void tellNear(ServerPlayer downed, Component line) {
        for (ServerPlayer p : downed.serverLevel().players()) {
            if (p == downed || p.distanceToSqr(downed) <= presenceRangeSq()) p.displayClientMessage(line, false);
        }
    }

    private static void tell(MinecraftServer server, StageSession session, Component line, boolean bar) {
        for (UUID id : session.members()) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null) p.displayClientMessage(line, bar);
        }
    }

    // ===== window and rescue in one tick =====

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Nothing runs while nobody is down. A rescue is started only for a downed target, and
        // drop() removes it with him.
        if (event.phase != TickEvent.Phase.END || DOWN.isEmpty()) return;
        MinecraftServer server = event.getServer();
        try {
            // Rescues run before the once-a-second pass, so a rescue completed this tick stands
            // him up before his window is checked.
            if (!RESCUES.isEmpty()) tickRescues(server);
            // Rescues advance every tick; the window and stage logic runs once a second, on ticks
            // whose count leaves 3 when divided by 20.
            if (server.getTickCount() % 20 != 3) return;
            tickDown(server);
        } catch (Throwable t) {
            DMZSparking.LOGGER.debug("[Story] party knockout tick skipped: {}", t.toString());
        }
    }

    private static void tickDown(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        // The loop works on a copy because finish(), defeat() and drop() change DOWN while it
        // runs.
        for (Map.Entry<UUID, Down> entry : List.copyOf(DOWN.entrySet())) {
            // An earlier entry of this loop may already have dropped this one.
            Down down = DOWN.get(entry.getKey());
            if (down == null) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // Offline: only runtime state goes; the record keeps "liegt", and onLogin decides.
            if (player == null) { drop(entry.getKey()); continue; }
            if (down.open()) { tickOpen(player, down, now); continue; }
            StageSession session = StageSessions.of(down.stageId());
            StoryEvent storyEvent = StoryEvents.byId(down.stageId());
            Stage stage = storyEvent == null ? null : Stages.stage(server, storyEvent);
            // A restarted fight has a new session id, so the old downed player stands up as OVER.
            boolean fightOn = stage != null && session.state() == StageSession.State.FIGHTING
                    && down.sessionId().equals(session.sessionId()) && session.owns(player.getUUID());
            boolean inRange = stage != null && stage.inFightRange(player.serverLevel().dimension().location(), player.position());
            boolean standing = fightOn && !partners(server, session, stage, player, false).isEmpty();
            boolean others = SparkingServerConfig.partyKnockoutRescuers() == SparkingServerConfig.Rescuers.ANYONE;
            // For an out player windowEnd is his login time, so ticksLeft is never positive, yet
            // step() does not let that kill him.
            switch (step(fightOn, inRange, down.out(), down.windowEnd() - now, standing, others)) {
                case OVER -> {
                    standUp(player);
                    // A completed quest decides whether he is told he won.
                    boolean won = StatsProvider.get(StatsCapability.INSTANCE, player)
                            .map(d -> d.getPlayerQuestData().isQuestCompleted(down.quest())).orElse(false);
                    player.displayClientMessage(Component.translatable(won ? "message.dmzsparking.party_down.won"
                            : "message.dmzsparking.party_down.over").withStyle(ChatFormatting.GRAY), false);
                    DMZSparking.LOGGER.info("[Story] {} comes to - the fight on the stage of {} is over ({}).",
                            player.getGameProfile().getName(), down.stageId(), won ? "won" : "not won");
                }
                case DIES -> {
                    tell(server, session, Component.translatable("message.dmzsparking.party_down.fell_out", player.getDisplayName()).withStyle(ChatFormatting.RED), false);
                    finish(player, down);
                }
                // Nobody stands to fight and nobody else may come: the group's try is over.
                case DEFEAT -> defeat(server, session, down, player);
                case HOLD -> hold(server, session, stage, player, down, now);
            }
        }
    }

    // Ends the attempt for every member - offline ones when they log back in - and lets every downed player of the
    // session die.
    private static void defeat(MinecraftServer server, StageSession session, Down down, ServerPlayer player) {
        DMZSparking.LOGGER.info("[Story] nobody stands on the stage of {} any more - the group is defeated without a death; the try of {} is over.", down.stageId(), down.quest());
        for (UUID id : List.copyOf(session.members())) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            // Offline members are kept in ENDED_LATER and their attempt ends at their next login.
            if (p != null) SceneResume.endAttempt(p, down.quest(), down.sessionId());
            else ENDED_LATER.put(id, new Ended(down.quest(), down.sessionId()));
        }
        for (var other : List.copyOf(DOWN.entrySet())) {
            // Open-fight entries have a null session id and are never taken into a story defeat;
            // this downed player is included.
            if (!down.sessionId().equals(other.getValue().sessionId())) continue;
            ServerPlayer p = server.getPlayerList().getPlayer(other.getKey());
            if (p == null) { drop(other.getKey()); continue; }
            p.displayClientMessage(Component.translatable("message.dmzsparking.party_down.defeat").withStyle(ChatFormatting.RED), false);
            finish(p, other.getValue());
        }
    }

    // An open fight: the window's end is death; meanwhile every able helper near is called.
    private static void tickOpen(ServerPlayer player, Down down, long now) {
        if (openDies(down.windowEnd() - now)) {
            finish(player, down);
            return;
        }
        keepDown(player);
        // A running rescue shows its own bars, so neither countdown nor calls overwrite them.
        if (RESCUES.containsKey(player.getUUID())) return;
        // Rounds up to whole seconds: 21 ticks left shows 2, 20 shows 1, and a negative rest shows
        // 0.
        long seconds = Math.max(0, (down.windowEnd() - now + 19) / 20);
        // Calls in an open fight use the presence range, not the helper range that decided the
        // fall.
        List<ServerPlayer> near = helpers(player, presenceRangeSq());
        StatusBoard.show(player, StatusBoard.countdown(StatusBoard.title("down"),
                near.isEmpty()
                        ? Component.translatable("message.dmzsparking.party_down.open_alone_bar",
                                seconds, SparkingServerConfig.partyKnockoutPresenceRange())
                        : Component.translatable("message.dmzsparking.party_down.open_bar", seconds),
                seconds).atHotbar());
        for (ServerPlayer helper : near) {
            if (!rescuing(helper.getUUID())) call(helper, player, seconds);
        }
    }

    /**
     * At high priority the combat timer is gone before lower-priority login handlers run.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLoginEarly(PlayerEvent.PlayerLoggedInEvent event) {
        // A player who logs back in while marked down in a story fight loses the combat timer.
        CompoundTag record = event.getEntity() instanceof ServerPlayer p ? StoryState.tag(p).getCompound(RECORD) : null;
        // A missing record reads as an empty tag, so "liegt" is then false and nothing happens.
        if (event.getEntity() instanceof ServerPlayer player && !DOWN.containsKey(player.getUUID())
                && record.getBoolean("liegt") && !record.getBoolean("offen")) {
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(d -> d.getCooldowns().removeCooldown("CombatTimer"));
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || DOWN.containsKey(player.getUUID())) return;
        // An attempt a defeat ended while he was away ends now.
        Ended ended = ENDED_LATER.remove(player.getUUID());
        if (ended != null) SceneResume.endAttempt(player, ended.quest(), ended.sessionId());
        CompoundTag record = StoryState.tag(player).getCompound(RECORD);
        if (!record.getBoolean("liegt")) return;
        UUID sessionId = sessionIdOf(record.getString("sitzung"));
        StageSession session = sessionId == null ? null : StageSessions.bySessionId(sessionId);
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // A missing session, a different session id, a finished fight or lost membership lets him
        // come to.
        if (data == null || !liesOn(true, session != null && session.state() == StageSession.State.FIGHTING,
                session != null && sessionId.equals(session.sessionId()), session != null && session.owns(player.getUUID()))) {
            // The fight is gone - he comes to; the rescues used stay in the record.
            writeLying(player, false);
            player.displayClientMessage(Component.translatable("message.dmzsparking.party_down.came_to").withStyle(ChatFormatting.GRAY), false);
            DMZSparking.LOGGER.info("[Story] {} was down when the fight was left ({} attempt {}) - that fight is over, comes to, rescues used {} kept.",
                    player.getGameProfile().getName(), record.getString("quest"), record.getString("versuch"), record.getInt("rettungen"));
            return;
        }
        // Back while the fight runs: he lies on as out.
        long now = player.getServer().overworld().getGameTime();
        // He returns as out, with the window ending now and no death source, so finish() would use
        // a generic kill.
        DOWN.put(player.getUUID(), new Down(session.stageId(), sessionId, record.getString("quest"), record.getString("versuch"), now, true, null));
        lay(player, data);
        player.displayClientMessage(Component.translatable("message.dmzsparking.party_down.back_out").withStyle(ChatFormatting.GRAY), false);
        DMZSparking.LOGGER.info("[Story] {} is back while the fight on the stage of {} runs - lies on as out ({} attempt {}, rescues used {}).",
                player.getGameProfile().getName(), session.stageId(), record.getString("quest"), record.getString("versuch"), record.getInt("rettungen"));
    }

    private static UUID sessionIdOf(String text) {
        // An empty or malformed id reads as no session, and he comes to.
        try { return text.isEmpty() ? null : UUID.fromString(text); }
        catch (IllegalArgumentException broken) { return null; }
    }

    /** No runtime state survives a server stop. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Persisted records still mark the lying, so onLogin decides afresh after a restart.
        DOWN.clear();
        RESCUES.clear();
        ENDED_LATER.clear();
    }

    private record Ended(String quest, UUID sessionId) {}

    private static void hold(MinecraftServer server, StageSession session, Stage stage, ServerPlayer player, Down down, long now) {
        keepDown(player);
        // Back from a logout: he lies on as out, without countdown or calls.
        if (down.out()) {
            StatusBoard.clear(player, true);
            StatusBoard.show(player, StatusBoard.steps(StatusBoard.title("down"),
                    Component.translatable("message.dmzsparking.party_down.out_bar"), "", 0, 0));
            return;
        }
        // A running rescue shows its own bars.
        if (RESCUES.containsKey(player.getUUID())) return;
        long seconds = Math.max(0, (down.windowEnd() - now + 19) / 20);
        // Rescues left are shown as budget minus used, never below 0.
        int left = SparkingServerConfig.partyKnockoutRescues() - record(player).getInt("rettungen");
        StatusBoard.show(player, StatusBoard.countdown(StatusBoard.title("down"),
                Component.translatable("message.dmzsparking.party_down.down_bar", seconds, Math.max(0, left)), seconds)
                .atHotbar());
        // Partners within the call range are called.
        for (ServerPlayer helper : partners(server, session, stage, player, false)) {
            // Only partners standing on the square are called, up to 24 blocks away, and none
            // already rescuing someone.
            if (helper.distanceToSqr(player) <= CALL_RANGE_SQ && !rescuing(helper.getUUID())) call(helper, player, seconds);
        }
    }

    // The window ran out: the knockdown is released and the spared death runs through the vanilla chain.
    private static void finish(ServerPlayer player, Down down) {
        UUID id = player.getUUID();
        // The runtime state goes first, so onDeath no longer finds him in DOWN and only the
        // FINISHING check decides.
        drop(id);
        writeLying(player, false);
        StatsProvider.get(StatsCapability.INSTANCE, player)
                .ifPresent(data -> CombatEvent.releaseKnockdown(player, data));
        // The death he was spared; a player back from a logout has none kept and dies of a generic kill.
        DamageSource cause = down.cause() != null ? down.cause() : player.damageSources().genericKill();
        DMZSparking.LOGGER.info("[Story] {} was not revived ({}) - dies of {}.",
                player.getGameProfile().getName(), down.open() ? "open fight" : "stage of " + down.stageId(), cause.getMsgId());
        // The flag is set only around die(), so onDeath lets exactly this death through instead of
        // laying him down again; finally clears it even if die() throws.
        FINISHING.add(id);
        try {
            player.setHealth(0.0F);
            player.die(cause);
        } finally {
            FINISHING.remove(id);
        }
    }

    // Renews the knockdown before it runs out.
    private static void keepDown(ServerPlayer player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // This pass runs once a second, so renewing below 60 ticks keeps the 200-tick knockdown
        // from lapsing between checks.
        if (data != null && (!data.getStatus().isKnockedDown() || data.getCooldowns().getCooldown("KnockdownDuration") < 60)) lay(player, data);
    }

    private static void call(ServerPlayer helper, ServerPlayer downed, long seconds) {
        StatusBoard.show(helper, StatusBoard.countdown(StatusBoard.title("revive_call", downed.getDisplayName()),
                Component.translatable("message.dmzsparking.party_down.call_bar",
                        downed.getDisplayName(), SparkingServerConfig.partyKnockoutRescueSeconds(), seconds), seconds)
                .atHotbar());
    }

    private static boolean rescuing(UUID helper) {
        for (Rescue r : RESCUES.values()) if (r.rescuer.equals(helper)) return true;
        return false;
    }

    private static boolean healingBean(ItemStack stack) {
        return stack.getItem() instanceof SenzuBeanItem bean && bean.getSenzuType().restoresHealth();
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        Player helper = event.getEntity();
        // A downed player interacts with nobody.
        if (isDown(helper)) {
            event.setCanceled(true);
            return;
        }
        if (event.getTarget() instanceof Player target && healingBean(helper.getItemInHand(event.getHand()))) {
            // The client cancels too, so it does not start eating the bean on a knocked-down
            // target.
            if (event.getLevel().isClientSide) {
                // The client does not feed a bean to a knocked-down player either.
                boolean knocked = StatsProvider.get(StatsCapability.INSTANCE, target)
                        .map(d -> d.getStatus().isKnockedDown()).orElse(false);
                if (knocked) {
                    event.setCanceled(true);
                    event.setCancellationResult(InteractionResult.SUCCESS);
                }
                return;
            }
            // A bean on a downed player starts a rescue instead of being eaten.
            if (helper instanceof ServerPlayer rescuer && target instanceof ServerPlayer downed && isDown(downed)) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                // Only the main hand starts a rescue.
                if (event.getHand() != InteractionHand.MAIN_HAND) return;
                start(rescuer, downed);
                return;
            }
            // Knocked down, but not by this class: the bean is refused.
            if (target instanceof ServerPlayer other && StatsProvider.get(StatsCapability.INSTANCE, other)
                    .map(d -> d.getStatus().isKnockedDown()).orElse(false)) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                if (event.getHand() == InteractionHand.MAIN_HAND) {
                    String why = WorldBossManager.activeFor(other) != null ? "world_boss" : "not_ours";
                    helper.displayClientMessage(Component.translatable(
                            "message.dmzsparking.party_down.refuse." + why, target.getDisplayName())
                            .withStyle(ChatFormatting.GRAY), true);
                }
            }
        }
    }

    private static void start(ServerPlayer rescuer, ServerPlayer downed) {
        Down down = DOWN.get(downed.getUUID());
        ItemStack bean = rescuer.getMainHandItem();
        // In a story fight only the session's own members may rescue, unless rescuers = ANYONE.
        boolean anyone = SparkingServerConfig.partyKnockoutRescuers() == SparkingServerConfig.Rescuers.ANYONE;
        // Different levels are never the same fight, in story or open.
        boolean sameFight = rescuer.level() == downed.level();
        if (!down.open()) {
            StageSession session = StageSessions.of(down.stageId());
            sameFight &= down.sessionId().equals(session.sessionId()) && (anyone || session.owns(rescuer.getUUID()));
        }
        CompoundTag record = record(downed);
        // able() runs with anyone set, so only alive, not down, not watching and same level decide
        // helperDown; party membership is checked by the first argument.
        String why = refusal(anyone || PartyManager.areInSameParty(rescuer, downed), sameFight, !able(rescuer, downed, true), down.out(),
                rescuer.distanceToSqr(downed), rescuer.getCooldowns().isOnCooldown(bean.getItem()),
                RESCUES.containsKey(downed.getUUID()), rescuing(rescuer.getUUID()),
                down.open() ? 0 : record.getInt("rettungen"),
                // An open fight has no rescue budget.
                down.open() ? Integer.MAX_VALUE : SparkingServerConfig.partyKnockoutRescues(),
                windowSpent(record, rescuer.getServer().overworld().getGameTime()));
        // null: the helper is not able to rescue at all - nothing is said.
        if (why == null) return;
        if (!why.isEmpty()) {
            rescuer.displayClientMessage(Component.translatable("message.dmzsparking.party_down.refuse." + why, downed.getDisplayName())
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }

        // The bean is taken only when the rescue completes.
        long now = rescuer.getServer().overworld().getGameTime();
        // The helper's position at this moment is the origin for the movement tolerance.
        RESCUES.put(downed.getUUID(), new Rescue(downed.getUUID(), rescuer.getUUID(), now, rescuer.position()));
        DMZSparking.LOGGER.info("[Story] {} starts reviving {} {}.", rescuer.getGameProfile().getName(), downed.getGameProfile().getName(),
                down.open() ? "in an open fight" : "on the stage of " + down.stageId());
    }

    // ===== running rescue =====

    private static void tickRescues(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        // Seconds become ticks, e.g. 5 s needs 100 held ticks.
        int needed = SparkingServerConfig.partyKnockoutRescueSeconds() * 20;
        for (Rescue rescue : List.copyOf(RESCUES.values())) {
            ServerPlayer target = server.getPlayerList().getPlayer(rescue.target);
            ServerPlayer rescuer = server.getPlayerList().getPlayer(rescue.rescuer);
            Down down = DOWN.get(rescue.target);
            boolean able = rescuer != null && target != null && rescuer.isAlive() && !isDown(rescuer)
                    && rescuer.level() == target.level();
            boolean helperAble = able && holds(true,
                    rescuer.position().distanceToSqr(rescue.origin), rescuer.distanceToSqr(target),
                    healingBean(rescuer.getMainHandItem()), rescue.hurt, down != null && !down.out());
            if (!helperAble) {
                cancel(rescue, rescuer, target);
                continue;
            }
            long held = now - rescue.start;
            if (held >= needed) complete(rescue, rescuer, target, down);
            else if (held % 5 == 0) {
                // Progress bars for both, every five ticks.
                int pct = (int) (held * 100 / needed);
                StatusBoard.show(rescuer, StatusBoard.percent(StatusBoard.title("reviving", target.getDisplayName()),
                        Component.translatable("message.dmzsparking.party_down.rescuing_bar", target.getDisplayName(), pct),
                        pct / 100f).atHotbar());
                StatusBoard.show(target, StatusBoard.percent(StatusBoard.title("revived", rescuer.getDisplayName()),
                        Component.translatable("message.dmzsparking.party_down.rescued_bar", rescuer.getDisplayName(), pct),
                        pct / 100f).atHotbar());
            }
        }
    }

    /**
     * Both boards are cleared on every call; the message comes only from the call whose remove
     * succeeded.
     */
    private static void cancel(Rescue rescue, ServerPlayer rescuer, ServerPlayer target) {
        StatusBoard.clear(rescuer, true);
        StatusBoard.clear(target, true);
        // Told only once, by whoever removes the rescue.
        if (RESCUES.remove(rescue.target, rescue) && rescuer != null) rescuer.displayClientMessage(
                Component.translatable("message.dmzsparking.party_down.cancelled",
                        target == null ? Component.literal("?") : target.getDisplayName())
                .withStyle(ChatFormatting.GRAY), true);
    }

    private static void complete(Rescue rescue, ServerPlayer rescuer, ServerPlayer target, Down down) {
        // Removing by key and value makes completion happen once; a rescue replaced or removed
        // since this tick's snapshot is skipped.
        if (!RESCUES.remove(rescue.target, rescue)) return; // already removed elsewhere
        StatusBoard.clear(rescuer, true);
        ItemStack bean = rescuer.getMainHandItem();
        // The bean is checked again at the end because the helper may have swapped or used it. The
        // rescue is already removed here, so the remove inside cancel() fails and no cancel
        // message is shown.
        if (!healingBean(bean) || rescuer.getCooldowns().isOnCooldown(bean.getItem())) {
            cancel(rescue, rescuer, target);
            return;
        }
        // A single-item copy is taken before shrinking, so the effect still has a stack of one
        // when the helper's last bean is used up.
        ItemStack one = bean.copyWithCount(1);
        if (!rescuer.getAbilities().instabuild) bean.shrink(1);
        // Only story rescues count against the attempt's budget.
        CompoundTag record = record(target);
        // Open-fight rescues leave the story budget as it is, but they still add a stamp to the
        // window record below.
        int used = record.getInt("rettungen") + (down.open() ? 0 : 1);
        record.putInt("rettungen", used);
        long now = target.getServer().overworld().getGameTime();
        record.putLongArray(WINDOW_KEY, withRescue(record.getLongArray(WINDOW_KEY), now, windowTicks()));
        // Standing up before the bean takes effect matters: onHeal cancels every non-system heal
        // while isDown() holds, so the bean's healing would be lost if DOWN still held the target.
        standUp(target);
        // The bean takes effect on the target as if he had eaten it himself.
        ItemStack rest = one.copy().finishUsingItem(target.level(), target);
        ForgeEventFactory.onItemUseFinish(target, one, 0, rest);
        Component line = Component.translatable("message.dmzsparking.party_down.rescued", target.getDisplayName(), rescuer.getDisplayName())
                .withStyle(ChatFormatting.GREEN);
        if (down.open()) {
            tellNear(target, line);
            DMZSparking.LOGGER.info("[Story] {} revived {} with {} in an open fight - rescues in the window {}/{}.",
                    rescuer.getGameProfile().getName(), target.getGameProfile().getName(), one.getItem(),
                    inWindow(record.getLongArray(WINDOW_KEY), now, windowTicks()), SparkingServerConfig.partyKnockoutRescuesPerWindow());
        } else {
            tell(target.getServer(), StageSessions.of(down.stageId()), line, false);
            DMZSparking.LOGGER.info("[Story] {} revived {} with {} on the stage of {} - rescues used {}/{} in attempt {} of {}.",
                    rescuer.getGameProfile().getName(), target.getGameProfile().getName(), one.getItem(), down.stageId(),
                    used, SparkingServerConfig.partyKnockoutRescues(), down.attempt(), down.quest());
        }
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // Any damage to a helper marks his rescue, which fails on the next tick; damage to the
        // downed target does not.
        if (RESCUES.isEmpty() || event.getEntity().level().isClientSide) return;
        UUID hit = event.getEntity().getUUID();
        // A helper who is hurt breaks his rescue.
        for (Rescue r : RESCUES.values()) if (r.rescuer.equals(hit)) r.hurt = true;
    }

    // ===== giving up =====

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // The plain command only asks; "confirm" ends the window.
        return Commands.literal("giveup")
                .executes(context -> giveUp(context.getSource().getPlayerOrException(), false))
                .then(Commands.literal("confirm")
                        .executes(context -> giveUp(context.getSource().getPlayerOrException(), true)));
    }

    private static int giveUp(ServerPlayer player, boolean confirm) {
        Down down = DOWN.get(player.getUUID());
        String why = giveUpRefusal(down != null, down != null && down.out(), RESCUES.containsKey(player.getUUID()));
        if (!why.isEmpty()) {
            player.displayClientMessage(Component.translatable("message.dmzsparking.party_down.give_up.refuse." + why)
                    .withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        if (!confirm) {
            player.displayClientMessage(Component.translatable(down.open() ? "message.dmzsparking.party_down.give_up.ask_open"
                    : "message.dmzsparking.party_down.give_up.ask_story").withStyle(ChatFormatting.GOLD).append(" ")
                    .append(button("message.dmzsparking.party_down.give_up.confirm", "/dmzsparking giveup confirm")), false);
            // Asking ends nothing; only the confirm button or command does.
            return 1;
        }
        // The window ends now; the next closing tick runs it out as usual.
        long now = player.server.overworld().getGameTime();
        // Replace only if the entry is still this one; min keeps an earlier end. The next
        // once-a-second pass then treats it as a window run out.
        DOWN.replace(player.getUUID(), down, new Down(down.stageId(), down.sessionId(), down.quest(), down.attempt(),
                Math.min(down.windowEnd(), now), false, down.cause()));
        DMZSparking.LOGGER.info("[Story] {} gives up while down {} - the window ends now.", player.getGameProfile().getName(),
                down.open() ? "in an open fight" : "on the stage of " + down.stageId());
        return 1;
    }

    private static Component button(String key, String command) {
        return Component.translatable(key)
                .withStyle(Style.EMPTY.withColor(ChatFormatting.RED).withUnderlined(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(command))));
    }

    private static void offerGiveUp(ServerPlayer player) {
        player.displayClientMessage(Component.translatable("message.dmzsparking.party_down.give_up.offer")
                .withStyle(ChatFormatting.GRAY).append(" ")
                .append(button("message.dmzsparking.party_down.give_up.button", "/dmzsparking giveup")), false);
    }

    // A downed player uses no item, and a helper in a rescue eats no bean himself.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseStart(LivingEntityUseItemEvent.Start event) {
        // A helper busy rescuing cannot eat any senzu bean himself.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (isDown(player) || (event.getItem().getItem() instanceof SenzuBeanItem && rescuing(player.getUUID())))
            event.setCanceled(true);
    }

    // A downed player uses no item in the air either.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof ServerPlayer player && isDown(player)) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHeal(LivingHealEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only heals marked as system heals reach a downed player.
        if (isDown(player) && !HealContext.isSystemHeal()) event.setCanceled(true);
    }

    /**
     * At high priority the combat timer is gone before lower-priority logout handlers run.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        Down down = DOWN.get(id);
        // Downed in a story fight: the combat timer goes, so the logout is no combat logout.
        if (down != null && !down.open()) {
            StatsProvider.get(StatsCapability.INSTANCE, event.getEntity())
                    .ifPresent(data -> data.getCooldowns().removeCooldown("CombatTimer"));
            DMZSparking.LOGGER.info("[Story] {} logged out while down - spared DragonMineZ' combat-logout kill, out of this fight while away.",
                    event.getEntity().getGameProfile().getName());
        }
        // Open-fight downs keep their combat timer; either way the runtime state goes and the
        // record keeps "liegt".
        drop(id);
    }

    /** A downed player; stageId is null in an open fight, out marks one back from a logout. */
    private record Down(String stageId, UUID sessionId, String quest, String attempt, long windowEnd, boolean out,
                        DamageSource cause) {
        /**
         * Only open-fight records have no stage id.
         */
        boolean open() {
            return stageId == null;
        }
    }

    /** A running rescue, from where the helper started it. */
    private static final class Rescue {
        final UUID target;
        final UUID rescuer;
        final long start;
        final Vec3 origin;
        /**
         * Set by onHurt and read by the next rescue tick.
         */
        boolean hurt;

        Rescue(UUID target, UUID rescuer, long start, Vec3 origin) {
            this.target = target;
            this.rescuer = rescuer;
            this.start = start;
            this.origin = origin;
        }
    }
}
