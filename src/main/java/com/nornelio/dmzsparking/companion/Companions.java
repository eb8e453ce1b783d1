/*
 * Keeps each player's companions in step between the per-person record in CompanionPeople and at
 * most one live CompanionBody, driven by Forge events on the server. Every 40 ticks the tick
 * handler first notes whether each player in the player list has stood still, then looks at each
 * of that player's companions in pointer order; the list index is also the companion's place in
 * the fan of spots behind the owner. Each look reads the record, spawns, moves or removes the body
 * to match its mode (HOME, WAITS, FOLLOWS, AWAY), and writes the record back only when it changed.
 * Login, logout, death, respawn, world change and entity join handlers repair pointers, retire
 * bodies and refuse stray bodies, and SETTLED holds back spawning for 40 ticks after a player
 * arrives. The rest builds the chat and card panels and the target facts handed to CompanionRules.
 */
package com.nornelio.dmzsparking.companion;

import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.init.entities.worldboss.WorldBossEntity;
import com.dragonminez.common.quest.PartyManager;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.arena.ArenaEvent;
import com.nornelio.dmzsparking.arena.v2.Guard;
import com.nornelio.dmzsparking.arena.v2.Match;
import com.nornelio.dmzsparking.arena.v2.Return;
import com.nornelio.dmzsparking.battlepower.BattlePowerApply;
import com.nornelio.dmzsparking.battlepower.BattlePowerText;
import com.nornelio.dmzsparking.choice.ChoiceCard;
import com.nornelio.dmzsparking.entity.SparkingEntities;
import com.nornelio.dmzsparking.entity.VegetaFigure;
import com.nornelio.dmzsparking.fighter.FighterConfig;
import com.nornelio.dmzsparking.fighter.FighterLife;
import com.nornelio.dmzsparking.fighter.FighterRecord;
import com.nornelio.dmzsparking.fighter.FighterTechniques;
import com.nornelio.dmzsparking.fighter.Fighters;
import com.nornelio.dmzsparking.fighter.KanonCast;
import com.nornelio.dmzsparking.fighter.PersonCard;
import com.nornelio.dmzsparking.living.CompanionPeople;
import com.nornelio.dmzsparking.living.FighterPeople;
import com.nornelio.dmzsparking.living.Growth;
import com.nornelio.dmzsparking.living.ProtectedFigures;
import com.nornelio.dmzsparking.living.SagaResident;
import com.nornelio.dmzsparking.living.SaiyanLook;
import com.nornelio.dmzsparking.living.SaiyanResident;
import com.nornelio.dmzsparking.origin.EarthLanding;
import com.nornelio.dmzsparking.origin.SparPartner;
import com.nornelio.dmzsparking.story.StageSession;
import com.nornelio.dmzsparking.story.StageSessions;
import com.nornelio.dmzsparking.tournament.WayBack;
import com.nornelio.dmzsparking.travel.Journeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps the companion records and their bodies in step: every companion is a
 * named person in {@link CompanionPeople}, its record is the truth, and at
 * most one live body belongs to it.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Companions {


    static final double STAND_BACK = 12.0;
    /**
     * Search reach passed to EarthLanding.nearestNow when spot() looks for a free place around the
     * fan position behind the owner.
     */
    static final int SPOT_REACH = 4;
    /**
     * Blocks within which a new target may be taken up; fair() compares squared distances, so the
     * bound is 24 * 24 = 576.
     */
    static final double ENGAGE = 24.0;
    /**
     * Ticks since the last hurt or attack that still count as a reason to fight in reasonFor(); a
     * hit 100 or more ticks ago is ignored.
     */
    static final int REASON_TICKS = 100;

    private Companions() {
    }
    /** The companion record of a person ({@code null}: not one). */
    static CompanionRecord record(MinecraftServer server, String key) {
        // The stored block in CompanionPeople is the only source: no copy is kept in this class,
        // so each call sees whatever write() stored just before.
        return CompanionRecord.read(CompanionPeople.block(server, key));
    }

    /** The record of a person, if it is a companion ({@code null}: not one). */
    public static CompanionRecord recordOf(MinecraftServer server, String key) {
        return record(server, key);
    }

    /** A chat word: fighters, and everyone while the school is not shown, take the fighter word. */
    static String word(MinecraftServer server, String key, String base) {
        return wordFor(FighterPeople.isFighter(server, key), School.shown(), base);
    }

    /**
     * Example: base "home" gives "home" only for a non-fighter while the school is shown; a
     * fighter, or anyone while the school is hidden, gets "home.fighter".
     */
    static String wordFor(boolean fighter, boolean schoolShown, String base) {
        return fighter || !schoolShown ? base + ".fighter" : base;
    }

    static void write(MinecraftServer server, String key, CompanionRecord record) {
        // The current block is passed in so CompanionRecord.write can build on it rather than on
        // an empty tag; recruit() is the one place that starts from null.
        CompanionPeople.putBlock(server, key, record.write(CompanionPeople.block(server, key)));
    }

    /** All set companions of a player - several, not one. */
    public static List<String> all(ServerPlayer player) {
        // Every other method reaches a player's companions through this list, so a stale pointer
        // is dropped the first time anything asks for the list.
        List<String> out = new ArrayList<>();
        for (String key : CompanionLink.persons(player)) {
            CompanionRecord record = record(player.f_8924_, key);
            // The record decides: a pointer counts only when a record exists and names this player
            // as owner, so a companion released or taken over elsewhere falls out here.
            if (record == null || !player.m_20148_().equals(record.owner())) {
                // A pointer without a matching record: drop the pointer and say so.
                CompanionLink.remove(player, key);
                DMZSparking.LOGGER.info("[Companion] {} pointed to {} - the person {}; "
                        + "the pointer is gone (People decides).", player.m_36316_().getName(), key,
                        record == null ? "is no companion" : "belongs to " + record.owner());
                continue;
            }
            // Order follows CompanionLink, and that order is what the tick loop and gather() use
            // as each companion's place.
            out.add(key);
        }
        return out;
    }

    /** The single-companion shortcut: the first one ({@code null} if none). */
    public static String of(ServerPlayer player) {
        List<String> all = all(player);
        // Follows the pointer order of all(), so "the first" is the first valid pointer after
        // stale ones are dropped.
        return all.isEmpty() ? null : all.get(0);
    }

    /** Whether recruiting one more would exceed the limit. */
    public static boolean full(ServerPlayer player) {
        // Counts only valid companions, because all() has already dropped broken pointers before
        // the size is taken.
        return CompanionRules.full(all(player).size(), FighterConfig.maxCompanions());
    }

    /** Which companion an order hits. */
    record Chosen(String key, String why) {
    }

    static Chosen chosen(ServerPlayer owner, String named) {
        // When the returned key is null, why carries the reason, which the panel verbs below
        // return unchanged to their caller.
        return CompanionRules.chosen(all(owner), named);
    }

    static Component name(MinecraftServer server, String key) {
        String name = CompanionPeople.name(server, key);
        // A person without a stored name is shown with a translated placeholder rather than a
        // blank.
        return name != null ? Component.m_237113_(name) : Component.m_237115_("chat.dmzsparking.companion.unnamed");
    }

    /** What the companion can show, from its true power and the owner's. */
    static long shownOf(MinecraftServer server, String key, long own, long ownerPower) {
        // Fighters show their own power, at least 1; every other companion's shown value is worked
        // out by CompanionRules.shown from its own power and the owner's.
        return FighterPeople.isFighter(server, key) ? Math.max(1L, own) : CompanionRules.shown(own, ownerPower);
    }

    /** What the companion may grow up to. */
    static long capOf(MinecraftServer server, String key, long ownerPower) {
        // Fighters take their cap from Fighters.companionCap; the rest are capped by
        // CompanionRules.cap from the owner's power alone.
        return FighterPeople.isFighter(server, key) ? Fighters.companionCap(server, key) : CompanionRules.cap(ownerPower);
    }

    /** The true power of a companion. */
    static long power(MinecraftServer server, String key) {
        // Read from the person's values tag under POWER; callers lift a zero to 1 with Math.max,
        // and panel() shows "?" for a value of 0 or less.
        return CompanionPeople.values(server, key).m_128454_(POWER);
    }

    static void say(ServerPlayer player, String key, Object... args) {
        // A null player (an owner who is offline, as after logout) makes every message a no-op, so
        // callers need not check.
        if (player != null) {
            player.m_213846_(Component.m_237110_("chat.dmzsparking.companion." + key, args)
                    .m_130940_(ChatFormatting.GOLD));
        }
    }

    // --- the loop ---------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so the work below runs once per server tick, not twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        // One level's game time serves as the shared clock for all players, so the two-second
        // cadence and the SETTLED and STILL times are on one scale.
        long now = server.m_129783_().m_46467_();
        if (now % 40 != 0) {
            // looked at every two seconds
            return;
        }
        // Stillness is updated before the companions are looked at, so resting() within this look
        // sees the current position.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            still(player, now);
            // The index i is passed as the companion's place, which fixes its spot in the fan
            // behind the owner.
            List<String> keys = all(player);
            for (int i = 0; i < keys.size(); i++) {
                // One bad record must not stop the look at the others.
                try {
                    look(server, player, keys.get(i), now, i);
                } catch (RuntimeException e) {
                    DMZSparking.LOGGER.error("[Companion] looking at {}'s companion {} failed - "
                            + "left as it is until the next look.",
                            player.m_36316_().getName(), keys.get(i), e);
                }
            }
        }
        // now is already a multiple of 40 here, so this runs when now is a multiple of 200: every
        // fifth look, every ten seconds.
        if (now % 200 == 0) {
            newcomers(server, now);
        }
        // Runs on every look, after all records have been updated, so the view is built from this
        // look's state.
        CompanionView.tick(server);
    }

    /** Where the owner last stood still, and since when. */
    private record Still(Vec3 at, long since) {
    }

    /**
     * Earliest game time at which a body may be spawned for each player; no entry means no delay.
     * Set 40 ticks ahead on login, respawn, world change and death, and cleared on recruit.
     */
    private static final Map<UUID, Long> SETTLED = new ConcurrentHashMap<>();
    /**
     * Per player, the position last seen and the game time since when the player has stood there
     * without fighting; updated by still() on each look.
     */
    private static final Map<UUID, Still> STILL = new ConcurrentHashMap<>();

    /**
     * Starts a new still span when the player moved more than 0.5 blocks (squared 0.25) since the
     * last mark or was hurt or attacked within the last 100 ticks; otherwise since stays, so quiet
     * time adds up.
     */
    private static void still(ServerPlayer player, long now) {
        Still was = STILL.get(player.m_20148_());
        // f_19797_ is the player's tick count; comparing it with the last hurt and last attack
        // ticks gives how long ago each happened.
        boolean fought = player.f_19797_ - player.m_21213_() < 100
                || player.f_19797_ - player.m_21215_() < 100;
        if (was == null || was.at().m_82557_(player.m_20182_()) > 0.25 || fought) {
            STILL.put(player.m_20148_(), new Still(player.m_20182_(), now));
        }
    }

    /** Whether the owner has stood quietly together with this companion for ten seconds. */
    static boolean resting(CompanionBody body) {
        // An owner who is offline or was never seen by still() has no entry, so resting is false
        // for them.
        ServerPlayer owner = body.owner();
        Still still = owner == null ? null : STILL.get(owner.m_20148_());
        // Example: still since 1000, time now 1200, body 9 blocks away (81 < 100): resting. A
        // waiting body counts at any distance in the same level.
        return still != null && owner.m_9236_() == body.m_9236_()
                && (body.waiting || body.m_20280_(owner) < 100.0)
                && owner.m_9236_().m_46467_() - still.since() >= 200;
    }

    /** Sets the following companions that are free and near into their places around the owner. */
    public static void gather(ServerPlayer owner) {
        // Each companion keeps its list index as place, so gathered companions land on the same
        // fan spots the tick loop uses.
        List<String> keys = all(owner);
        for (int i = 0; i < keys.size(); i++) {
            CompanionRecord rec = record(owner.f_8924_, keys.get(i));
            CompanionBody body = rec != null && rec.mode() == CompanionRecord.Mode.FOLLOWS
                    ? bodyOf(owner.f_8924_, rec) : null;
            // Only a following body that is not waiting, has no target, is in the owner's level
            // and no farther than 24 blocks (576 squared) is moved; a busy body stays in its
            // fight.
            if (body != null && !body.waiting && body.m_5448_() == null
                    && body.m_9236_() == owner.m_9236_() && !(body.m_20280_(owner) > 24.0 * 24.0)) {
                // Each companion gets its own place, so two never stand on the same block.
                EarthLanding.Spot spot = spot(owner, i);
                if (spot.at() != null) {
                    // Navigation is stopped so the body does not keep walking toward an old path
                    // goal after being set down.
                    body.m_21573_().m_26573_();
                    body.m_6021_(spot.at().f_82479_, spot.at().f_82480_, spot.at().f_82481_);
                    DMZSparking.LOGGER.info("[Companion] {} stepped into {}'s circle: {}", keys.get(i),
                            owner.m_36316_().getName(), spot.line());
                }
            }
        }
    }

    /** Whether a body is within eight blocks of its owner. */
    static boolean near(CompanionBody body) {
        ServerPlayer owner = body.owner();
        // 64.0 is the square of the eight blocks in the doc comment, since squared distance is
        // compared.
        return owner != null && owner.m_9236_() == body.m_9236_()
                && body.m_20280_(owner) <= 64.0;
    }

    /** How many of the owner's companions are meditating within the radius of the anchor. */
    public static int meditatingWith(ServerPlayer owner, Vec3 anchor, double radius) {
        // Only bodies running the MEDITATE order that also report meditating() count; the radius
        // is compared as radius * radius against squared distance.
        int n = 0;
        for (String key : all(owner)) {
            CompanionBody body = bodyOf(owner.f_8924_, record(owner.f_8924_, key));
            if (body != null && body.order == CompanionOrders.Order.MEDITATE
                    && body.meditating() && body.m_9236_() == owner.m_9236_()
                    && body.m_20182_().m_82557_(anchor) <= radius * radius) {
                n++;
            }
        }
        return n;
    }

    private static void look(MinecraftServer server, ServerPlayer owner, String key, long now, int place) {
        // was stays untouched so the end of this method can tell whether anything changed and skip
        // the write otherwise.
        CompanionRecord was = record(server, key);
        // A living owner moves the record on by the 40 ticks of one look through played(40); a
        // dead owner leaves it as it is.
        CompanionRecord rec = owner.m_6084_() ? was.played(40) : was;
        CompanionBody body = bodyOf(server, rec);
        // every thirty seconds a fighter notes the owner's era
        if (now / 40 % 15 == 0 && FighterPeople.isFighter(server, key)) {
            Fighters.noteOwnerEra(server, key, owner);
        }
        if (body != null) {
            boolean fighter = FighterPeople.isFighter(server, key);
            // Non-fighters always pass an empty form; form() reports whether something changed,
            // and only a fighter's body is then rebuilt to its new form.
            if (body.form(fighter ? Fighters.shownForm(server, key, body.m_5448_() != null) : "")
                    && fighter) {
                Fighters.companionBody(body, server, key, false);
            }
            // Growth runs before the mode switch, so training banked in the body is saved even
            // when the switch below removes that body.
            grow(server, key, owner, body);
            // A running order ends when the owner stands back, is in one of our
            // fights, or the companion no longer follows.
            if (body.order != CompanionOrders.Order.NONE
                    && (standBack(owner) || inOurFight(owner) || rec.mode() != CompanionRecord.Mode.FOLLOWS)) {
                CompanionOrders.end(body, owner, "called_away");
            }
        }
        // Only the returned record is written; the switch never writes except through goHome and
        // spawn, which store their own results too.
        switch (rec.mode()) {
            case HOME -> {
                if (body != null) {
                    // A body of a companion at home is removed quietly, without particles.
                    takeBody(body, false);
                    rec = rec.withMode(CompanionRecord.Mode.HOME);
                }
            }
            case WAITS -> {
                // A waiting body in the owner's level holds its place and is no longer standing
                // back.
                if (body != null && body.m_9236_() == owner.m_9236_()) {
                    body.waiting = true;
                    body.standingBack = false;
                } else {
                    if (body != null) {
                        takeBody(body, false);
                    }
                    // Waiting without a body here means going home.
                    rec = goHome(server, key, rec, owner);
                }
            }
            // FOLLOWS and AWAY share one path: follow() decides between spawning, moving, removing
            // or keeping the body.
            case FOLLOWS, AWAY -> rec = follow(server, owner, key, rec, body, now, place);
            default -> {
            }
        }
        // Relies on CompanionRecord equality, so a look that changes nothing writes nothing.
        if (!rec.equals(was)) {
            write(server, key, rec);
        }
    }

    private static CompanionRecord follow(MinecraftServer server, ServerPlayer owner,
            String key, CompanionRecord rec, CompanionBody body, long now, int place) {
        // A knocked-out companion has no body until the knockout ends; any body still around is
        // removed.
        if (rec.knockedOut()) {
            if (body != null) {
                takeBody(body, false);
            }
            return rec.bodyGone();
        }
        boolean allowed = allowed(owner);
        // A non-null absent is a reason from KanonCast that the companion may not be here now;
        // only the reason "double" removes the body with a puff of particles.
        String absent = KanonCast.absent(owner, key, body);
        if (absent != null) {
            if (body != null) {
                takeBody(body, "double".equals(absent));
            }
            // An AWAY record stays AWAY; a following one loses its body reference so the next look
            // spawns again.
            return rec.mode() == CompanionRecord.Mode.FOLLOWS ? rec.bodyGone() : rec;
        }
        if (body == null) {
            CompanionRecord gone = rec.mode() == CompanionRecord.Mode.FOLLOWS ? rec.bodyGone() : rec;
            // SETTLED holds spawns back for a moment after login, respawn, world change or death;
            // no entry means no delay.
            Long settled = SETTLED.get(owner.m_20148_());
            // Example: owner logged in at time 1000, so settled is 1040; at 1040 the owner is on
            // the ground and allowed, so spawn() runs with this place.
            if (allowed && owner.m_20096_() && (settled == null || now >= settled)) {
                return spawn(server, owner, key, gone, place);
            }
            return gone;
        }
        if (allowed && body.m_9236_() == owner.m_9236_()) {
            body.waiting = false;
            body.standingBack = standBack(owner);
            // The squared distance is handed to CompanionRules.mustCatchUp; the jump only happens
            // while the owner is on the ground, so the spot search starts from a steady position.
            if (CompanionRules.mustCatchUp(true, body.m_20280_(owner)) && owner.m_20096_()) {
                // Too far behind: set beside the owner.
                EarthLanding.Spot spot = spot(owner, place);
                if (spot.at() != null) {
                    // The target is dropped so a companion set beside the owner does not run
                    // straight back to a fight left behind.
                    body.m_6710_(null);
                    body.m_6021_(spot.at().f_82479_, spot.at().f_82480_, spot.at().f_82481_);
                    body.m_21573_().m_26573_();
                    DMZSparking.LOGGER.info("[Companion] {} caught up with {} (R1): {}",
                            key, owner.m_36316_().getName(), spot.line());
                }
            }
            // The record is returned as it came; moving the body does not change it.
            return rec;
        }
        // Not allowed here or in another world: the body goes.
        takeBody(body, false);
        return rec.bodyGone();
    }

    /** Whether the owner may have a companion body beside him right now. */
    static boolean allowed(ServerPlayer owner) {
        // The world id as text is what CompanionRules.bodyAllowed decides on, together with alive,
        // spectator, journey, prologue and own-fight state.
        String world = owner.m_9236_().m_46472_().m_135782_().toString();
        boolean journey = Journeys.of(owner.f_8924_).of(owner.m_20148_()) != null;
        return CompanionRules.bodyAllowed(world, owner.m_6084_(), owner.m_5833_(), journey,
                School.current().inOwnPrologue(owner), inOurFight(owner));
    }

    /** Whether the owner owns or takes part in a stage session. */
    static boolean standBack(ServerPlayer owner) {
        UUID id = owner.m_20148_();
        // Any stage session the owner owns or belongs to counts; the first match ends the search.
        for (StageSession s : StageSessions.all()) {
            if (s.owns(id) || s.members().contains(id)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the owner is in one of our own fights: a match, its queue, a way back or the arena. */
    static boolean inOurFight(ServerPlayer owner) {
        UUID id = owner.m_20148_();
        Match match = Guard.active();
        // Read as (a match involves the owner) or (the owner is in the match queue), as && binds
        // tighter than ||.
        if (match != null && match.involves(id) || Guard.queue().of(id) != null) {
            return true;
        }
        if (Return.has(owner) || WayBack.has(owner)) {
            return true;
        }
        // The arena is checked last; an owner not free there counts as in a fight.
        return !ArenaEvent.free(owner);
    }

    /**
     * Brings up to {@code most} of the owner's followed companions along (the
     * rest stays behind). Returns how many actually came.
     */
    public static int bringAlong(ServerPlayer owner, ServerLevel from, Vec3 left, double reach, int most) {
        // Only companions in the level the owner is in right now can come; a level passed in that
        // is not the owner's current one brings nobody.
        if (most <= 0 || from != owner.m_284548_()) {
            return 0;
        }
        // place counts every companion, skipped ones too, so fan spots stay the same as in the
        // tick loop; with three followers and the middle one too far, places 0 and 2 are used.
        int place = 0;
        int came = 0;
        for (String key : all(owner)) {
            CompanionRecord rec = record(owner.f_8924_, key);
            CompanionBody body = bodyOf(owner.f_8924_, rec);
            // Once came reaches most, every later companion is skipped; a body farther than reach
            // from the left position stays behind.
            if (came >= most || rec == null || rec.mode() != CompanionRecord.Mode.FOLLOWS
                    || body == null || body.m_9236_() != from
                    || body.m_20182_().m_82557_(left) > reach * reach) {
                place++;
                continue;
            }
            // A companion whose spot cannot be found still uses up its place but does not count as
            // having come.
            EarthLanding.Spot spot = spot(owner, place++);
            if (spot.at() != null) {
                body.m_6710_(null);
                body.m_6021_(spot.at().f_82479_, spot.at().f_82480_, spot.at().f_82481_);
                body.m_21573_().m_26573_();
                came++;
                DMZSparking.LOGGER.info("[Companion] {} came along {}'s Instant Transmission: {}",
                        key, owner.m_36316_().getName(), spot.line());
            }
        }
        return came;
    }

    /** Where a companion stands: behind the owner, fanned out by its place ({@link CompanionRules#fan}). */
    static EarthLanding.Spot spot(ServerPlayer owner, int place) {
        // A unit vector from the owner's yaw, turned by CompanionRules.fan(place) and scaled by
        // -2, points two blocks behind the owner for this place.
        Vec3 back = Vec3.m_82498_(0.0f, owner.m_146908_() + CompanionRules.fan(place)).m_82490_(-2.0);
        BlockPos centre = BlockPos.m_274561_(owner.m_20185_() + back.f_82479_,
                owner.m_20186_(), owner.m_20189_() + back.f_82481_);
        // A null at() means no free spot within SPOT_REACH; every caller then leaves things as
        // they are and tries again on a later look.
        return EarthLanding.nearestNow(owner.m_284548_(), owner, centre, SPOT_REACH, false);
    }

    // --- spawn ----------------------------------------------------------------

    private static CompanionRecord spawn(MinecraftServer server, ServerPlayer owner,
            String key, CompanionRecord rec, int place) {
        // No free spot means no spawn this look; the record is returned unchanged so the next look
        // tries again.
        EarthLanding.Spot spot = spot(owner, place);
        if (spot.at() == null) {
            return rec;
        }
        ServerLevel level = owner.m_284548_();
        CompanionBody body = SparkingEntities.COMPANION.get().m_20615_(level);
        if (body == null) {
            return rec;
        }
        // newBody ties the record to the new body's UUID and a new generation; bind gives the body
        // the same key, owner and generation so owns() later matches only this body.
        CompanionRecord next = rec.newBody(body.m_20148_());
        body.bind(key, owner.m_20148_(), next.generation());
        SaiyanLook look = CompanionPeople.look(server, key);
        String name = CompanionPeople.name(server, key);
        body.dress(look, name);
        body.race(FighterPeople.race(server, key));
        if (FighterPeople.isFighter(server, key)) {
            Fighters.companionBody(body, server, key, true);
        }
        // The body faces the owner: the owner's yaw turned by 180 degrees.
        body.m_7678_(spot.at().f_82479_, spot.at().f_82480_, spot.at().f_82481_,
                owner.m_146908_() + 180.0F, 0.0f);
        // The shown battle power is set before the body joins, from its stored power (at least 1)
        // and the owner's true power.
        body.setBattlePower(BattlePowerApply.fieldValue(
                shownOf(server, key, Math.max(1L, power(server, key)), BattlePowerApply.trueValue(owner))));
        // The new record must be stored before the body joins the level: onJoin cancels any body
        // the record does not own, so the order of these two steps matters.
        write(server, key, next);
        // If the level refuses the body, the old record is written back so it does not point at a
        // body that never arrived.
        if (!level.m_7967_(body)) {
            write(server, key, rec);
            return rec;
        }
        DMZSparking.LOGGER.info("[Companion] {} set beside {} (generation {}): {}",
                key, owner.m_36316_().getName(), next.generation(), spot.line());
        // A record that was knocked out is marked recovered once its body stands again, and the
        // owner is told.
        if (rec.knockedOutUntil() > 0) {
            say(owner, "back", name(server, key));
            return next.recovered();
        }
        return next;
    }

    /** A live change of the look. */
    public static void wear(MinecraftServer server, String key, SaiyanLook look) {
        // Only a live body changes at once; the look itself is presumably read from
        // CompanionPeople when the next body is spawned.
        CompanionBody body = bodyOf(server, record(server, key));
        if (body != null) {
            body.dress(look, null);
        }
    }

    /** Deletes the body without touching the record. */
    static void takeBody(CompanionBody body, boolean puff) {
        // Fighters keep their health in their own record, so it is saved before the body goes.
        if (body.m_20194_() != null && body.person() != null) {
            Fighters.keepHealth(body.m_20194_(), body.person(), body);
        }
        // ownRemoval is set before the body is discarded, marking this removal as one made by this
        // class.
        body.ownRemoval = true;
        // The particle puff is only sent on a server level and only when asked for, as for a
        // "double" absence or a fallen body.
        if (puff && body.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123759_,
                    body.m_20185_(), body.m_20186_() + 1.0, body.m_20189_(), 16, 0.3, 0.6, 0.3, 0.02);
        }
        body.m_146870_();
    }

    /** The live body of a record, if set anywhere (null otherwise). */
    public static CompanionBody bodyOf(MinecraftServer server, CompanionRecord rec) {
        // No record, or a record without a body UUID, has no body.
        if (rec == null || rec.body() == null) {
            return null;
        }
        // Each level is searched by UUID; a body found but already removed does not count, so a
        // discarded body is never returned.
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_8791_(rec.body()) instanceof CompanionBody body && !body.m_213877_()) {
                return body;
            }
        }
        return null;
    }

    // --- training and presence --------------------------------------------------

    private static void grow(MinecraftServer server, String key, ServerPlayer owner,
                             CompanionBody body) {
        // The owner's true power feeds the cap for non-fighters and the shown value at the end.
        long ownerPower = BattlePowerApply.trueValue(owner);
        CompoundTag values = CompanionPeople.values(server, key);
        long power = Math.max(1L, values.m_128454_(POWER));
        boolean changed = false;
        boolean grewFighter = false;
        // body.trained holds ticks trained since the last look; it is set to zero at once so the
        // same ticks are never counted twice.
        if (body.trained > 0) {
            long ticks = values.m_128454_(TRAINED_TICKS) + body.trained;
            body.trained = 0;
            // Every full minute of training is one growth step.
            int minutes = (int) (ticks / 1200L);
            if (minutes > 0) {
                // A fighter with no ceiling in the config grows through Fighters.companionTrained;
                // everyone else takes Growth.step under capOf.
                boolean unbound = FighterPeople.isFighter(server, key)
                        && FighterConfig.noCeiling();
                long grown = unbound ? Fighters.companionTrained(server, key, power, minutes)
                        : Growth.step(power, capOf(server, key, ownerPower), minutes, 1,
                                Growth.potentialOf(server, key));
                // For capped fighters, the grown value is passed on to Fighters.onDmzMeasure,
                // which may change it again.
                if (grown != power && !unbound && FighterPeople.isFighter(server, key)) {
                    grown = Fighters.onDmzMeasure(server, key, power, grown);
                }
                if (grown != power) {
                    DMZSparking.LOGGER.info("[Companion] {} trained {} minute(s): power {} -> {} (cap {}).",
                            key, minutes, power, grown, capOf(server, key, ownerPower));
                    power = grown;
                    values.m_128356_(POWER, power);
                    // Noted so the fighter's body is rebuilt after the together step below, with
                    // the new power.
                    grewFighter = FighterPeople.isFighter(server, key);
                }
                ticks -= minutes * 1200L;
            }
            // The remainder below a minute stays for the next look.
            values.m_128356_(TRAINED_TICKS, ticks);
            changed = true;
        }
        if (changed) {
            CompanionPeople.putValues(server, key, values);
        }
        // Surplus over a lesson stays in together, so time is not lost when a look finds more than
        // one lesson's worth.
        if (body.together >= CompanionOrders.LESSON_TICKS) {
            body.together -= CompanionOrders.LESSON_TICKS;
            if (FighterPeople.isFighter(server, key) && FighterConfig.playerAsMaster()) {
                Fighters.lesson(server, key, owner);
            }
            if (FighterPeople.isFighter(server, key)) {
                FighterTechniques.learnFrom(server, key, owner);
                Fighters.bondTogether(server, key, owner);
            }
        }
        if (grewFighter) {
            Fighters.companionBody(body, server, key, false);
        }
        // Fighters show the power of their current form, the rest their own power.
        long fights = FighterPeople.isFighter(server, key)
                ? Fighters.bodyPower(server, key, body.puppetForm()) : power;
        int field = BattlePowerApply.fieldValue(shownOf(server, key, fights, ownerPower));
        // The battle power is only set when it changed, so a steady companion causes no update.
        if (body.getBattlePower() != field) {
            body.setBattlePower(field);
        }
    }

    // --- states and orders -----------------------------------------------------

    static CompanionRecord goHome(MinecraftServer server, String key, CompanionRecord rec,
            ServerPlayer owner) {
        // The place stored in the record at recruiting wins over the person's current place in
        // CompanionPeople.
        String slot = rec.schoolPlace() != null ? rec.schoolPlace()
                : CompanionPeople.placeOf(server, key);
        CompanionRecord home = rec.withMode(CompanionRecord.Mode.HOME);
        // The HOME record is stored before the place is claimed, so the record is already home
        // even when the place is held and the person stays without a body.
        write(server, key, home);
        boolean placed = CompanionPeople.takePlace(server, key, slot);
        DMZSparking.LOGGER.info("[Companion] {} went home to {} ({}).", key, slot,
                placed ? "his place" : "the place is held - without a body");
        // owner may be null, as from onLogout; say() then sends nothing.
        Fighters.backToOwnLife(server, key, owner);
        say(owner, word(server, key, "home"), name(server, key));
        return home;
    }

    /** The panel verbs ({@code null}: done; otherwise the reason). */
    static String follow(ServerPlayer owner, String named) {
        // Each panel verb starts the same way: a null key means why is returned as the reason,
        // null return means done.
        Chosen chosen = chosen(owner, named);
        String key = chosen.key();
        if (key == null) {
            return chosen.why();
        }
        CompanionRecord rec = record(owner.f_8924_, key);
        // A fighter at home is not called away from there.
        if (rec.mode() == CompanionRecord.Mode.HOME && FighterPeople.isFighter(owner.f_8924_, key)) {
            return "at_school.fighter";
        }
        if (rec.mode() == CompanionRecord.Mode.HOME) {
            // While the person holds its place the verb refuses with the at_school word; otherwise
            // any place claim is given up before following.
            if (CompanionPeople.holdsPlace(owner.f_8924_, key)) {
                return word(owner.f_8924_, key, "at_school");
            }
            CompanionPeople.leavePlace(owner.f_8924_, key);
        }
        CompanionBody body = bodyOf(owner.f_8924_, rec);
        if (body != null) {
            body.waiting = false;
        }
        // Without a body the companion is away until one is set.
        write(owner.f_8924_, key, rec.withMode(body != null
                ? CompanionRecord.Mode.FOLLOWS : CompanionRecord.Mode.AWAY));
        // Fighters.withdraw is called on every successful follow, whatever the previous mode.
        Fighters.withdraw(owner.f_8924_, key);
        say(owner, "follows", name(owner.f_8924_, key));
        return null;
    }

    static String waitHere(ServerPlayer owner, String named) {
        Chosen chosen = chosen(owner, named);
        String key = chosen.key();
        if (key == null) {
            return chosen.why();
        }
        CompanionRecord rec = record(owner.f_8924_, key);
        CompanionBody body = bodyOf(owner.f_8924_, rec);
        // The owner must be in the same level and no farther than six blocks (36 squared) from the
        // body.
        if (body == null || body.m_9236_() != owner.m_9236_()
                || body.m_20280_(owner) > 6.0 * 6.0) {
            return "far";
        }
        body.waiting = true;
        body.m_21573_().m_26573_();
        // The spot stores the world id as text and the body's block position, so the record keeps
        // where the companion waits.
        write(owner.f_8924_, key, rec.waiting(new CompanionRecord.Spot(
                body.m_9236_().m_46472_().m_135782_().toString(), body.m_20183_())));
        say(owner, "waits", name(owner.f_8924_, key));
        return null;
    }

    static String sendHome(ServerPlayer owner, String named) {
        Chosen chosen = chosen(owner, named);
        String key = chosen.key();
        if (key == null) {
            return chosen.why();
        }
        CompanionRecord rec = record(owner.f_8924_, key);
        // A companion already at home is not sent again; the reason word is returned instead.
        if (rec.mode() == CompanionRecord.Mode.HOME) {
            return word(owner.f_8924_, key, "at_school");
        }
        CompanionBody body = bodyOf(owner.f_8924_, rec);
        if (body != null) {
            takeBody(body, false);
        }
        // bodyGone is applied before goHome so the stored HOME record no longer points at the
        // removed body.
        goHome(owner.f_8924_, key, rec.bodyGone(), owner);
        return null;
    }

    /**
     * Releases a companion: its record is removed and the person goes back to
     * its place, or lives on without a body while the place is held.
     *
     * @param server   the server the person lives on
     * @param key      the person
     * @param owner    the former owner, if anything may be said to him
     * @param by       who gave the parting, noted in the person's history
     */
    public static void release(MinecraftServer server, String key, ServerPlayer owner, String by) {
        CompanionRecord rec = record(server, key);
        if (rec == null) {
            return;
        }
        CompanionBody body = bodyOf(server, rec);
        if (body != null) {
            takeBody(body, false);
        }
        String slot = rec.schoolPlace() != null ? rec.schoolPlace()
                : CompanionPeople.placeOf(server, key);
        // A null block removes the record; a pointer left in an offline owner's list is dropped
        // later by all(), since it then finds no record.
        CompanionPeople.putBlock(server, key, null);
        boolean placed = CompanionPeople.takePlace(server, key, slot);
        // Noted in the person's history with who gave the parting; the stored event key is kept as
        // it is.
        CompanionPeople.happened(server, key, "entlassen", by);
        Fighters.backToOwnLife(server, key, owner);
        if (owner != null) {
            CompanionLink.remove(owner, key);
            say(owner, word(server, key, "released"), name(server, key));
        }
        DMZSparking.LOGGER.info("[Companion] {} released by {} - {}.", key, by,
                placed ? "back at his place " + slot
                        : "the place " + slot + " is held: he lives on without a body");
    }

    /** Makes a living resident a companion of {@code owner}. */
    static void recruit(ServerPlayer owner, String key, Entity residentBody,
            boolean schoolPlace) {
        MinecraftServer server = owner.f_8924_;
        long now = server.m_129783_().m_46467_();
        // A fighter has no school place to leave.
        String slot = FighterPeople.isFighter(server, key) ? null
                : CompanionPeople.placeOf(server, key);
        // The record is built fresh from a null block, so nothing of an earlier companion block
        // survives.
        CompoundTag block = CompanionRecord.recruited(owner.m_20148_(), now, slot).write(null);
        if (schoolPlace) {
            // Only a recruit from a school place gets a newcomer time; newcomers() fills the place
            // once this time is reached.
            block.m_128356_(NEWCOMER_AT, now + CompanionRules.NEWCOMER_TICKS); // a newcomer moves in after 24000 ticks
        }
        CompanionPeople.putBlock(server, key, block);
        // The start power is set once, from the owner's power.
        CompoundTag values = CompanionPeople.values(server, key);
        // A person recruited again keeps its earlier power; only a first recruit sets it from the
        // owner's power.
        if (!values.m_128441_(POWER)) {
            values.m_128356_(POWER, CompanionRules.startPower(BattlePowerApply.trueValue(owner)));
            CompanionPeople.putValues(server, key, values);
        }
        CompanionPeople.leavePlace(server, key);
        CompanionPeople.takeAway(residentBody);
        Fighters.withdraw(server, key);
        // If the pointer were added first and the save failed, all() would find no record and drop
        // the pointer again.
        CompanionLink.add(owner, key); // the pointer only after the record is saved
        CompanionPeople.happened(server, key, "begleiter", owner.m_36316_().getName());
        // A delay left from login or death is cleared, so the new companion may get its body on
        // the next look.
        SETTLED.remove(owner.m_20148_());
        DMZSparking.LOGGER.info("[Companion] {} goes along with {} (place {}{}).",
                key, owner.m_36316_().getName(), slot, schoolPlace ? ", a newcomer moves in in 20 minutes" : "");
        say(owner, "recruited", name(server, key));
    }

    /** Takes a resident companion along again, away from his place. */
    static void fetch(ServerPlayer owner, String key, Entity residentBody) {
        MinecraftServer server = owner.f_8924_;
        CompanionRecord rec = record(server, key);
        // AWAY makes the next look try to set a body beside the owner.
        write(server, key, rec.withMode(CompanionRecord.Mode.AWAY));
        CompanionPeople.leavePlace(server, key);
        CompanionPeople.takeAway(residentBody);
        Fighters.withdraw(server, key);
        say(owner, "follows", name(server, key));
    }

    // --- newcomer replacement ----------------------------------------------------

    static final String NEWCOMER_AT = "nachruecken_ab";
    static final String TRAINED_TICKS = "trainiert";
    static final String POWER = "kampfkraft";

    private static void newcomers(MinecraftServer server, long now) {
        // Each person with a companion block is checked; one is due once the stored NEWCOMER_AT
        // time is at or below now.
        for (String key : CompanionPeople.withBlock(server)) {
            CompoundTag block = CompanionPeople.block(server, key);
            if (block == null || !block.m_128441_(NEWCOMER_AT)
                    || block.m_128454_(NEWCOMER_AT) > now) {
                continue;
            }
            // Read from the block under its stored key; a missing entry gives an empty slot.
            String slot = block.m_128461_("schulplatz");
            // The place key keeps the person key's prefix up to ':'.
            String placeKey = key.substring(0, key.indexOf(':') + 1) + slot;
            // Either way the flag is spent.
            String role = School.roleOfPlace(slot);
            // A slot that maps to no school role gets no newcomer.
            String arrived = role == null ? null
                    : CompanionPeople.schoolNewcomer(server, placeKey,
                            com.nornelio.dmzsparking.origin.School.studentLook(role));
            // The flag is removed and saved whether or not a newcomer came, so a due place is
            // handled once only.
            block.m_128473_(NEWCOMER_AT);
            CompanionPeople.putBlock(server, key, block);
            if (arrived == null) {
                DMZSparking.LOGGER.info("[Companion] no newcomer for {} - the place is held"
                        + " again or is no school place.", placeKey);
            }
        }
    }

    // --- who a companion may hit ---------------------------------------------------

    /**
     * Whom the companion should fight: the owner's attacker, the owner's
     * target, its own attacker, then the attacker of a near party member. The
     * rule itself lives in {@link CompanionRules}.
     */
    static LivingEntity reasonFor(CompanionBody self) {
        // A body without a live owner has no reason to fight.
        ServerPlayer owner = self.owner();
        if (owner == null) {
            return null;
        }
        // A body without a person has a null mode, which CompanionOrders.takes is asked about like
        // any other.
        FighterConfig.FightMode mode = self.person() == null ? null
                : CompanionOrders.fightMode(owner.f_8924_, self.person());
        // Order of choice: the owner's recent attacker, then the owner's recent target, then the
        // body's own recent attacker; the first fair one wins.
        if (CompanionOrders.takes(mode, true, false) && owner.f_19797_ - owner.m_21213_() < REASON_TICKS
                && fair(self, owner, owner.m_21188_())) {
            return owner.m_21188_();
        }
        if (CompanionOrders.takes(mode, false, false) && owner.f_19797_ - owner.m_21215_() < REASON_TICKS
                && fair(self, owner, owner.m_21214_())) {
            return owner.m_21214_();
        }
        // The body's own attacker is checked without consulting the fight mode, so a hit companion
        // may always strike back if the target is fair.
        if (self.f_19797_ - self.m_21213_() < REASON_TICKS && fair(self, owner, self.m_21188_())) {
            return self.m_21188_();
        }
        // A waiting body, or a fight mode that does not take the owner's fights, stops here
        // without looking at the party.
        if (self.waiting || !CompanionOrders.takes(mode, false, false)) {
            return null;
        }
        // Fights of the owner's party count too, but only close in.
        List<ServerPlayer> party = PartyManager.isInParty(owner)
                ? PartyManager.getAllPartyMembers(owner) : List.of();
        // Only other party members in the same level within PARTY_GUARD blocks who were hurt
        // recently count.
        for (ServerPlayer member : party) {
            if (member != owner && member.m_9236_() == self.m_9236_()
                    && member.m_20280_(self) <= CompanionRules.PARTY_GUARD * CompanionRules.PARTY_GUARD
                    && member.f_19797_ - member.m_21213_() < REASON_TICKS
                    && fair(self, owner, member.m_21188_())) {
                return member.m_21188_();
            }
        }
        return null;
    }

    /** Whether {@code candidate} is a target the companion may take up. */
    private static boolean fair(CompanionBody self, ServerPlayer owner,
            LivingEntity candidate) {
        // A candidate must be alive, not removed, in the same level, within ENGAGE blocks, and
        // allowed by CompanionRules.mayTarget on what seen() reports.
        return candidate != null && candidate != self && candidate.m_6084_()
                && !candidate.m_213877_() && candidate.m_9236_() == self.m_9236_()
                && candidate.m_20280_(self) <= ENGAGE * ENGAGE
                && CompanionRules.mayTarget(seen(self, owner, candidate, true));
    }

    /** Whether an already chosen target may keep being held. */
    static boolean mayKeep(CompanionBody self, LivingEntity target) {
        ServerPlayer owner = self.owner();
        // Holding allows 32 blocks, more than the 24 of ENGAGE, so a target just past the pick-up
        // range is not dropped at once.
        return owner != null
                && target.m_6084_() && !target.m_213877_() && target.m_9236_() == self.m_9236_()
                && target.m_20280_(self) <= 32.0 * 32.0
                && CompanionRules.mayTarget(seen(self, owner, target, true));
    }

    /** What the targeting rules see about the target. */
    static CompanionRules.Seen seen(CompanionBody self, ServerPlayer owner,
            LivingEntity t, boolean why) {
        // The target's persistent data tags decide most flags; each check only asks whether a key
        // exists.
        CompoundTag d = t.getPersistentData();
        boolean quest = d.m_128441_("dmz_quest_key") || d.m_128441_("dmz_quest_owner")
                || d.m_128441_("dmz_quest_objective_index");
        boolean raid = d.m_128441_("dmz_raid_id");
        boolean boss = t instanceof WorldBossEntity;
        boolean story = d.m_128441_("dmzsparking.stageId")
                || d.m_128441_("dmzsparking.sessionId")
                || d.m_128441_("dmzsparking.actor");
        // Bound to a fight of its own: a match, a quest or a spar.
        boolean bound = d.m_128441_("dmzsparking_v2_match")
                || d.m_128471_("dmz_quest_no_transform")
                || d.m_128441_("dmzsparking_spar_owner")
                || t instanceof SparPartner;
        boolean marked = quest || raid || boss || story;
        // involved requires a quest, raid, boss or story mark and Participation.joins for the
        // owner; the last field also needs StoryHelp.wants for this person.
        boolean involved = marked && Participation.joins(owner, t);
        // why is passed through as given; the constant false fills the following field for every
        // caller of this method.
        return new CompanionRules.Seen(kindOf(t), quest, raid, boss, story, bound, why,
                false,
                standBack(owner), inOurFight(owner),
                involved && StoryHelp.wants(owner.f_8924_, self.person()));
    }

    /** The {@link CompanionRules.Kind} of an entity. */
    public static CompanionRules.Kind kindOf(Entity t) {
        // Checks run in this order and the first match wins: a player is PLAYER whatever tags it
        // carries, and a companion body is COMPANION before any owned-animal check.
        if (t instanceof Player) return CompanionRules.Kind.PLAYER;
        if (t instanceof CompanionBody) return CompanionRules.Kind.COMPANION;
        if (t instanceof QuestNPCEntity) return CompanionRules.Kind.QUEST_NPC;
        if (t instanceof MastersEntity) return CompanionRules.Kind.MASTER;
        if (t.m_19880_().contains("dmzsparking.resident") || t instanceof SaiyanResident
                || t instanceof SagaResident) return CompanionRules.Kind.RESIDENT;
        if (ProtectedFigures.isProtected(t) || t instanceof VegetaFigure) return CompanionRules.Kind.PROTECTED;
        if (t.getPersistentData().m_128441_("dmzsparking.classicCast")) return CompanionRules.Kind.CLASSIC_CAST;
        // Only an ownable entity whose owner id is set counts as an owned animal; an untamed one
        // falls through to the later checks.
        if (t instanceof OwnableEntity pet && pet.m_21805_() != null) return CompanionRules.Kind.OWNED_ANIMAL;
        if (t instanceof AbstractVillager || t instanceof IronGolem) return CompanionRules.Kind.VILLAGER;
        return CompanionRules.Kind.OTHER;
    }

    // --- safety rules ---------------------------------------------------------------

    /** What a fallen body costs its record. */
    static void fallen(CompanionBody body, DamageSource source) {
        // The body is removed with particles before the record is checked, so even a stale body
        // disappears.
        MinecraftServer server = body.m_20194_();
        String key = body.person();
        CompanionRecord rec = key == null ? null : record(server, key);
        takeBody(body, true);
        // A body from an older generation or with another UUID does not change the record.
        if (rec == null || !rec.owns(body.generation(), body.m_20148_())) {
            return;
        }
        // Falling out of the world or a generic kill counts as a technical loss.
        boolean technical = source.m_276093_(DamageTypes.f_286979_)
                || source.m_276093_(DamageTypes.f_268724_);
        if (!technical && FighterPeople.isFighter(server, key)) {
            Fighters.fellAsCompanion(body, key, source);
            say(server.m_6846_().m_11259_(rec.owner()), "fallen.fighter", name(server, key));
            return;
        }
        // Technical losses cost less time than lost fights.
        write(server, key, rec.knockedOut(technical ? CompanionRules.LOST_TICKS : CompanionRules.KNOCKOUT_TICKS));
        ServerPlayer owner = server.m_6846_().m_11259_(rec.owner());
        DMZSparking.LOGGER.info("[Companion] {} {} ({}).", key,
                technical ? "was lost - back in 60 s" : "is knocked out - back in 5 minutes",
                source.m_19385_());
        say(owner, technical ? "lost" : "knocked_out", name(server, key));
    }

    /**
     * A body removed for good from outside leaves no live record behind: it
     * counts as knocked out when killed, as lost otherwise.
     */
    static void left(CompanionBody body, Entity.RemovalReason reason) {
        // Only removals that destroy the body count; a body unloaded with its chunk keeps its
        // record as it is.
        if (reason == null || !reason.m_146965_() || body.m_20194_() == null) {
            return;
        }
        String key = body.person();
        CompanionRecord rec = key == null ? null : record(body.m_20194_(), key);
        if (rec == null || !rec.owns(body.generation(), body.m_20148_())) {
            return;
        }
        // Killed means knocked out; any other destroying removal counts as lost, with the shorter
        // LOST_TICKS.
        boolean killed = reason == Entity.RemovalReason.KILLED;
        if (killed && FighterPeople.isFighter(body.m_20194_(), key)) {
            DamageSource last = body.m_21225_();
            // Without a last damage source, a generic damage source from the body's own damage
            // sources is used.
            Fighters.fellAsCompanion(body, key, last != null ? last
                    : body.m_269291_().m_269264_());
            say(body.m_20194_().m_6846_().m_11259_(rec.owner()), "fallen.fighter", name(body.m_20194_(), key));
            return;
        }
        write(body.m_20194_(), key, rec.knockedOut(killed ? CompanionRules.KNOCKOUT_TICKS : CompanionRules.LOST_TICKS));
        DMZSparking.LOGGER.info("[Companion] {}'s body was taken ({}) - {}.", key, reason,
                killed ? "knocked out" : "lost, back in 60 s");
    }

    /** A joining body that is not the record's one body, with its owner online, is cancelled. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only server-side joins are checked.
        if (!(event.getEntity() instanceof CompanionBody body) || event.getLevel().m_5776_()) {
            return;
        }
        MinecraftServer server = event.getLevel().m_7654_();
        String key = body.person();
        CompanionRecord rec = key == null || server == null ? null : record(server, key);
        // Kept only when the record owns this exact body and its owner is online; a body of an
        // older generation loaded again with its chunk is refused here.
        if (rec != null && rec.owns(body.generation(), body.m_20148_())
                && server.m_6846_().m_11259_(rec.owner()) != null) {
            return;
        }
        // ownRemoval is set before cancelling, so the refused body counts as removed by this
        // class.
        body.ownRemoval = true;
        event.setCanceled(true);
        DMZSparking.LOGGER.info("[Companion] a body of {} (generation {}) was taken away the moment"
                + " it joined - not the one body of the record.", key, body.generation());
    }

    // --- login, logout and world changes ---------------------------------------------

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // 40 ticks after login pass before follow() may spawn a body, so the player has landed
        // first.
        SETTLED.put(player.m_20148_(), player.f_8924_.m_129783_().m_46467_() + 40L);
        // Every record naming this player as owner gets its pointer back.
        List<String> pointed = all(player);
        for (String key : CompanionPeople.withBlock(player.f_8924_)) {
            CompanionRecord rec = record(player.f_8924_, key);
            if (rec != null && player.m_20148_().equals(rec.owner())
                    && !pointed.contains(key)) {
                CompanionLink.add(player, key);
                pointed.add(key);
                DMZSparking.LOGGER.info("[Companion] {} had no pointer to {} - People names him"
                        + " as the owner; the pointer is set again.",
                        player.m_36316_().getName(), key);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // All per-player state kept here is dropped; login sets SETTLED again.
        SETTLED.remove(player.m_20148_());
        STILL.remove(player.m_20148_());
        CompanionView.forget(player.m_20148_());
        // Every body goes when its owner leaves: WAITS goes home without a message, FOLLOWS loses
        // its body reference, HOME and AWAY records stay as they are.
        for (String key : all(player)) {
            CompanionRecord rec = record(player.f_8924_, key);
            CompanionBody body = bodyOf(player.f_8924_, rec);
            if (body != null) {
                takeBody(body, false);
            }
            if (rec.mode() == CompanionRecord.Mode.WAITS) {
                goHome(player.f_8924_, key, rec.bodyGone(), null); // no owner to tell
            } else if (rec.mode() == CompanionRecord.Mode.FOLLOWS) {
                write(player.f_8924_, key, rec.bodyGone());
            }
        }
    }

    @SubscribeEvent
    public static void onChangedWorld(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Following bodies are left in the old world; the next look spawns them anew beside
            // the owner.
            leaveBehind(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The respawned player gets a 40-tick delay before bodies are set beside him.
            SETTLED.put(player.m_20148_(), player.f_8924_.m_129783_().m_46467_() + 40L);
        }
    }

    @SubscribeEvent
    public static void onOwnerDeath(LivingDeathEvent event) {
        // A cancelled death is not a death, so bodies stay.
        if (event.getEntity() instanceof ServerPlayer player && !event.isCanceled()) {
            leaveBehind(player);
        }
    }

    private static void leaveBehind(ServerPlayer player) {
        // The delay is set first, so no body is spawned again right after the owner moves or dies.
        SETTLED.put(player.m_20148_(), player.f_8924_.m_129783_().m_46467_() + 40L);
        for (String key : all(player)) {
            CompanionRecord rec = record(player.f_8924_, key);
            CompanionBody body = bodyOf(player.f_8924_, rec);
            // A waiting body stays put; if the owner is now in another level, the next look finds
            // it elsewhere and sends it home.
            if (body == null || rec.mode() == CompanionRecord.Mode.WAITS) {
                continue; // a waiting companion keeps waiting
            }
            takeBody(body, false);
            write(player.f_8924_, key, rec.bodyGone());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static maps outlive a single server run in the same process, so they are cleared when
        // the server stops.
        CompanionView.forgetAll();
        SETTLED.clear();
        STILL.clear();
    }

    // --- the panel ------------------------------------------------------------------

    /** Click on the body: the owner gets the panel, anyone else learns whose it is. */
    static void clicked(CompanionBody body, ServerPlayer clicker) {
        // A body without a person or whose person has no record gives no reaction.
        String key = body.person();
        CompanionRecord rec = key == null ? null : record(clicker.f_8924_, key);
        if (rec == null) {
            return;
        }
        if (clicker.m_20148_().equals(rec.owner())) {
            panel(clicker, key);
        } else {
            ServerPlayer owner = clicker.f_8924_.m_6846_().m_11259_(rec.owner());
            // An offline owner is shown as "?".
            clicker.m_5661_(Component.m_237110_("chat.dmzsparking.companion.belongs",
                    name(clicker.f_8924_, key),
                    owner == null ? Component.m_237113_("?") : owner.m_5446_()).m_130940_(ChatFormatting.GOLD), true);
        }
    }

    /** No argument: all companions - or how to get one. */
    static void panel(ServerPlayer owner) {
        List<String> keys = all(owner);
        // Without companions the player is told so, and, while the school is shown, what the
        // school still lacks.
        if (keys.isEmpty()) {
            say(owner, "none");
            String missing = com.nornelio.dmzsparking.origin.School.missing(owner.f_8924_);
            if (missing != null && School.shown()) {
                say(owner, "school." + missing);
            }
        } else if (keys.size() == 1) {
            panel(owner, keys.get(0));
        } else {
            // With several companions the first card only lists them; each option runs the show
            // command for one named companion.
            ChoiceCard pick = ChoiceCard.of(owner, "companion pick")
                    .title(Component.m_237115_("gui.dmzsparking.menu.companions.title"))
                    .say(Component.m_237110_("chat.dmzsparking.companion.panel.count",
                            keys.size(), FighterConfig.maxCompanions()).m_130940_(ChatFormatting.GOLD));
            for (String key : keys) {
                CompanionRecord rec = record(owner.f_8924_, key);
                // A knockout is shown before the mode; only HOME uses the fighter-dependent word.
                String state = rec.knockedOut() ? "knocked_out"
                        : rec.mode() == CompanionRecord.Mode.HOME
                                ? word(owner.f_8924_, key, rec.mode().word()) : rec.mode().word();
                pick.option(name(owner.f_8924_, key),
                        Component.m_237115_("chat.dmzsparking.companion.mode." + state),
                        "/dmzsparking companion show " + quoted(key));
            }
            pick.ask();
        }
    }

    /** The card of one named companion; {@code null} done, else the reason. */
    static String card(ServerPlayer owner, String named) {
        Chosen chosen = chosen(owner, named);
        // Resolves a name the same way the verbs do and opens that companion's card.
        if (chosen.key() == null) {
            return chosen.why();
        }
        panel(owner, chosen.key());
        return null;
    }

    /**
     * These names match the order strings in the view entry; lowercased they become both the page
     * keys and the command words.
     */
    private static final String[] ORDERS = {"TRAIN", "SPAR", "MEDITATE"};
    private static final String[] FIGHT_MODES = {"HELP_ALWAYS", "WHEN_HIT", "STAY_OUT"};
    private static final String[] FOCUSES = {"BALANCED", "STRENGTH", "KI", "SPEED"};
    private static final String[] MENTORING = {"ALLOW", "DENY"};

    /** The card of one companion on the shared {@link ChoiceCard} system. */
    static void panel(ServerPlayer owner, String key) {
        MinecraftServer server = owner.f_8924_;
        CompanionRecord rec = record(server, key);
        long ownerPower = BattlePowerApply.trueValue(owner);
        long own = power(server, key);
        // A power of 0 or less shows "?" rather than a number.
        Component shown = own <= 0L
                ? Component.m_237113_("?")
                : Component.m_237113_(BattlePowerText.of(shownOf(server, key, own, ownerPower)));
        // Without an owner power a non-fighter has no cap to show; fighters always have one from
        // Fighters.
        Component cap = ownerPower <= 0L && !FighterPeople.isFighter(server, key)
                ? Component.m_237113_("?")
                : Component.m_237113_(BattlePowerText.of(capOf(server, key, ownerPower)));
        String state = rec.knockedOut() ? "knocked_out"
                : rec.mode() == CompanionRecord.Mode.HOME
                        ? word(server, key, rec.mode().word()) : rec.mode().word();
        // e is null when the view has no entry for this companion, which locks orders and hides
        // the toggles below.
        CompanionView.Entry e = CompanionView.entry(owner, owner, key);
        String who = " " + quoted(key);
        CompanionBody body = bodyOf(server, rec);
        Component name = name(server, key);
        ChoiceCard card = ChoiceCard.of(owner, "companion " + key)
                .title(name)
                .speaker(Component.m_237115_("gui.dmzsparking.person.kicker.companion"))
                .entity(body)
                .say(Component.m_237110_("chat.dmzsparking.companion.panel",
                        name, shown, cap,
                        Component.m_237115_("chat.dmzsparking.companion.mode." + state))
                        .m_130940_(ChatFormatting.GOLD));
        boolean near = e != null && e.near();
        card.value(Component.m_237115_("gui.dmzsparking.person.value.power"),
                shown.m_6881_().m_130940_(ChatFormatting.WHITE),
                Component.m_237110_("gui.dmzsparking.person.power.cap", cap));
        // In the same level the distance in metres is the square root of the squared distance;
        // otherwise only a home companion shows where home is.
        boolean sameWorld = body != null && body.m_9236_() == owner.m_9236_();
        card.value(Component.m_237115_("gui.dmzsparking.person.value.where"),
                near ? Component.m_237115_("gui.dmzsparking.person.where.beside")
                        : Component.m_237115_("chat.dmzsparking.companion.mode." + state),
                sameWorld
                        ? Component.m_237110_("gui.dmzsparking.person.where.metres_only",
                                (int) Math.round(Math.sqrt(owner.m_20280_(body))))
                        : rec.mode() == CompanionRecord.Mode.HOME
                                ? homeAt(server, owner, key)
                                : Component.m_237119_());
        // The order NONE and a missing view entry both mean no running order.
        String order = e != null && !"NONE".equals(e.order()) ? e.order() : "";
        card.value(Component.m_237115_("gui.dmzsparking.person.value.now"),
                (order.isEmpty() ? Component.m_237115_("gui.dmzsparking.person.now.free")
                        : page("order." + order.toLowerCase(Locale.ROOT)))
                        .m_6881_().m_130940_(ChatFormatting.AQUA),
                Component.m_237119_());
        // Wait is offered only to a near following body; a following body too far off gets a
        // locked button explaining why.
        if (rec.mode() == CompanionRecord.Mode.FOLLOWS) {
            if (near) {
                card.option("tile", tr("wait"), Component.m_237115_(
                                "gui.dmzsparking.person.sub.follows"), hover("wait"),
                        command("wait" + who));
            } else {
                card.locked("tile", tr("wait"), Component.m_237115_(
                        "gui.dmzsparking.menu.companions.wait_far"));
            }
        } else if (rec.mode() != CompanionRecord.Mode.HOME
                || !FighterPeople.isFighter(server, key)) {
            // A fighter at home is not called to follow from here.
            card.option("tile", tr("follow"),
                    Component.m_237115_("chat.dmzsparking.companion.mode." + state), hover("follow"),
                    command("follow" + who));
        }
        // The orders are always visible; without a near, following body they say why not.
        for (String o : ORDERS) {
            Component label = page("order." + o.toLowerCase(Locale.ROOT));
            Component how = page("doing." + o.toLowerCase(Locale.ROOT));
            Component sub = Component.m_237115_(
                    "gui.dmzsparking.person.sub.order." + o.toLowerCase(Locale.ROOT));
            // Orders need a following companion with a view entry; the running order turns into a
            // stop button, others need the body near.
            if (rec.mode() != CompanionRecord.Mode.FOLLOWS || e == null) {
                card.locked("tile", label,
                        Component.m_237115_("gui.dmzsparking.person.locked.follow_first"));
            } else if (o.equals(order)) {
                // The running order stops on the same button.
                card.option("tile", label,
                        Component.m_237115_("gui.dmzsparking.person.sub.running"), how,
                        command("stop" + who), true);
            } else if (near) {
                card.option("tile", label, sub, how, command(o.toLowerCase(Locale.ROOT) + who));
            } else {
                card.locked("tile", label,
                        Component.m_237115_("gui.dmzsparking.menu.companions.wait_far"));
            }
        }
        // Every mode but HOME has a home button; its label uses the fighter-dependent word.
        if (rec.mode() != CompanionRecord.Mode.HOME) {
            String home = word(server, key, "home");
            card.option("foot", Component.m_237115_("chat.dmzsparking.companion.button." + home),
                    Component.m_237119_(), hover(home), command("home" + who));
        }
        if (FighterPeople.isFighter(server, key)) {
            card.option("foot", Component.m_237115_("gui.dmzsparking.menu.companions.life"),
                    Component.m_237119_(),
                    Component.m_237115_(FighterLife.he("gui.dmzsparking.menu.companions.life.how",
                            FighterLife.pronoun(server, key))), "/dmzsparking fighters life" + who);
        }
        extras(card, owner, key, who);
        card.option("danger", tr("dismiss"), Component.m_237119_(),
                hover("dismiss"), command("dismiss person" + who));
        // The toggles show the current setting from the view entry.
        if (e != null) {
            for (String m : FIGHT_MODES) {
                card.toggle("fight", page("fight." + m.toLowerCase(Locale.ROOT)),
                        page("fight." + m.toLowerCase(Locale.ROOT) + ".how"),
                        command("fight " + m + who), m.equals(e.fight()));
            }
            if (!e.focus().isEmpty()) {
                for (String f : FOCUSES) {
                    card.toggle("focus", page("focus." + f.toLowerCase(Locale.ROOT)),
                            page("focus.how"), command("focus " + f + who), f.equals(e.focus()));
                }
            }
            if (!e.mentoring().isEmpty()) {
                for (String m : MENTORING) {
                    card.toggle("mentoring", page("mentoring." + m.toLowerCase(Locale.ROOT)),
                            page("mentoring.how"), command("mentoring " + m + who),
                            m.equals(e.mentoring()));
                }
            }
        }
        // Shown only when the ritual option is on and the companion is a Saiyan fighter.
        if (FighterConfig.ritualNpc() && Fighters.saiyan(server, key)) {
            card.option("tile", Component.m_237115_("gui.dmzsparking.person.action.circle"),
                    Component.m_237115_("gui.dmzsparking.person.sub.circle"),
                    Component.m_237115_("gui.dmzsparking.person.sub.circle"),
                    "/dmzsparking fighters circle");
        }
        card.person(PersonCard.companion(server, owner,
                key, name, order.isEmpty()
                        ? Component.m_237119_()
                        : page("doing." + order.toLowerCase(Locale.ROOT))));
        card.ask();
    }

    /** Where a home is: the coordinates, and how far away in the same world. */
    private static Component homeAt(MinecraftServer server, ServerPlayer owner, String key) {
        // The overworld id is the default; a fighter's home world replaces it.
        String world = Level.f_46428_.m_135782_().toString();
        BlockPos at;
        if (FighterPeople.isFighter(server, key)) {
            FighterRecord r = Fighters.recordOf(server, key);
            if (r == null || r.homeChunk == null) {
                return Component.m_237119_();
            }
            ChunkPos home = new ChunkPos(r.homeChunk.longValue());
            world = r.homeWorld;
            // The home chunk gives the x and z; the owner's own height is used so the distance
            // below is horizontal.
            at = new BlockPos(home.m_151390_(), owner.m_146904_(), home.m_151393_());
        } else {
            at = com.nornelio.dmzsparking.origin.School.spot(server, "hof");
            if (at == null) {
                return Component.m_237119_();
            }
        }
        // In the same world the coordinates and rounded distance are shown; elsewhere the
        // coordinates and the world id.
        return owner.m_9236_().m_46472_().m_135782_().toString().equals(world)
                ? Component.m_237110_("gui.dmzsparking.person.where.home_at",
                        at.m_123341_(), at.m_123343_(),
                        (int) Math.round(Math.sqrt(
                                owner.m_20183_().m_123331_(at.m_175288_(owner.m_146904_())))))
                : Component.m_237110_("gui.dmzsparking.person.where.home_elsewhere",
                        at.m_123341_(), at.m_123343_(), world);
    }

    /** Fusion, merge and haircut buttons of a fighter on the card. */
    private static void extras(ChoiceCard card, ServerPlayer owner, String key, String who) {
        MinecraftServer server = owner.f_8924_;
        // Only fighters get these buttons.
        if (!FighterPeople.isFighter(server, key)) {
            return;
        }
        if (FighterConfig.companionFusion()) {
            card.option("foot", Component.m_237115_("gui.dmzsparking.fusion.button"),
                    Component.m_237119_(),
                    Component.m_237115_("gui.dmzsparking.fusion.button.how"),
                    command("fuse" + who));
        }
        if (FighterConfig.namekMerge() && "namekian".equals(FighterPeople.race(server, key))) {
            card.option("foot", Component.m_237115_("gui.dmzsparking.merge.button"),
                    Component.m_237119_(),
                    Component.m_237115_("gui.dmzsparking.merge.button.how"),
                    command("merge" + who));
        }
        // No refusal: the button; a refusal other than "off" or "popo": greyed out with the reason.
        String cut = OwnWishes.haircutRefusal(owner, key);
        if (cut == null) {
            card.option("foot", Component.m_237115_("gui.dmzsparking.own.haircut.button"),
                    Component.m_237119_(),
                    Component.m_237115_("gui.dmzsparking.own.haircut.button.how"),
                    command("haircut" + who));
        } else if (!"haircut_off".equals(cut) && !"haircut_popo".equals(cut)) {
            card.locked("foot", Component.m_237115_("gui.dmzsparking.own.haircut.button"),
                    Component.m_237110_("chat.dmzsparking.companion.refused." + cut, name(server, key)));
        }
    }

    // --- panel helpers -------------------------------------------------------------

    private static Component tr(String label) {
        return Component.m_237115_("chat.dmzsparking.companion.button." + label);
    }

    private static Component hover(String label) {
        return Component.m_237115_("chat.dmzsparking.companion.hover." + label);
    }

    private static Component page(String key) {
        return Component.m_237115_("gui.dmzsparking.menu.companions." + key);
    }

    private static String command(String rest) {
        return "/dmzsparking companion " + rest;
    }

    /** Names travel quoted on the command line. */
    static String quoted(String key) {
        // Quoting is left to CompanionView so names built here match those parsed from panel
        // commands.
        return CompanionView.quoted(key);
    }

    /** A panel button. */
    static Component button(String label, String command) {
        // A clickable button: aqua text, a click that runs the companion command, and a hover with
        // the matching hover key.
        return Component.m_237115_("chat.dmzsparking.companion.button." + label)
                .m_130938_(s -> s.m_131140_(ChatFormatting.AQUA)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/dmzsparking companion " + command))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237115_("chat.dmzsparking.companion.hover." + label))));
    }

    /** Admin info line. */
    static String info(MinecraftServer server, String key) {
        // A key without a record gives a short line rather than an error.
        CompanionRecord rec = record(server, key);
        if (rec == null) {
            return key + ": no companion";
        }
        CompanionBody body = bodyOf(server, rec);
        // Locale.ROOT keeps the number format the same on every server.
        return String.format(Locale.ROOT,
                "%s: owner %s, mode %s, generation %d, body %s, knocked out %s, place %s, power %d",
                key, rec.owner(), rec.mode().word(), rec.generation(),
                body == null ? "none" : body.m_20183_().m_123344_() + " in " + body.m_9236_().m_46472_().m_135782_(),
                rec.knockedOut(), rec.schoolPlace(),
                power(server, key));
    }
}
