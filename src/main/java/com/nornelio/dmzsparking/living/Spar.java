package com.nornelio.dmzsparking.living;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.hud.StatusBoard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * "Let's spar." - a safe fight between a player and a resident.
 *
 * The resident closes in on the player, strikes at close range and fires techniques from the
 * middle distance. The player's hits on the resident are counted; eight and the spar is won.
 * Harm to the player is capped and never takes health below a quarter of the maximum; reaching
 * that floor loses the spar. Blocking and invulnerability stop a blow. A spar also ends when the
 * two are more than 24 blocks apart, in different worlds, or after the time limit.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Spar {

    private Spar() {
    }

    static final String SPAR = "spar";
    static final String YIELD = "yield";
    /** The player's hits needed to win a spar. */
    static final int WIN_HITS = 8;
    /** Harm cap: 4 % a blow, 8 % a technique, once a second, never below a quarter. */
    static final float HIT_CAP = 0.04f;
    static final float TECH_CAP = 0.08f;
    /**
     * 20 ticks, which is one second at the normal tick rate.
     */
    static final long HARM_EVERY = 20;
    public static final float FLOOR = 0.25f;
    /** Ticks between two counted hits of the player. */
    static final long HIT_EVERY = 10;
    /** A spar lasts three minutes at most. */
    static final long MOST = 20 * 60 * 3;
    /** Beyond this distance between player and resident the spar ends. */
    static final double LEAVE = 24.0;
    /** Within this distance the resident stops walking and strikes. */
    public static final double REACH = 2.8;
    /** Ticks between the resident's blows, before the random spread. */
    public static final long BLOW_EVERY = 25;
    /** The resident fires techniques only from the middle distance, not at point-blank. */
    public static final double SHOT_FROM = 3.5;
    public static final double SHOT_TO = 20.0;
    public static final float SHOT_DAMAGE = 2.0f;

    /** The active spars: player -> his bout. Not persisted. */
    private static final Map<UUID, Bout> BOUTS = new ConcurrentHashMap<>();

    /**
     * Why this one will not fight, or null if he will. Pure.
     */
    static String refusal(boolean fighter, boolean named, boolean playerSpars, boolean bodyTaken,
            boolean defending, boolean free) {
        // The order decides which reason is shown. Both a taken body and a resident that is not
        // free give "spar_busy".
        if (!fighter) return "spar_civilian";
        if (named) return "spar_named";
        if (playerSpars) return "spar_self";
        if (bodyTaken) return "spar_busy";
        if (defending) return "spar_defend";
        if (!free) return "spar_busy";
        return null;
    }

    /**
     * Takes the bout for the player - check and registration in one step, so two asks within
     * one tick cannot give one body or one player two spars.
     */
    static String claim(Map<UUID, Bout> bouts, UUID player, Bout bout) {
        // The player is checked before the body, so a player asking twice gets "spar_self" even if
        // the body is also taken. Each body check scans every bout.
        if (bouts.containsKey(player)) return "spar_self";
        for (Bout b : bouts.values()) {
            if (b.body.equals(bout.body)) return "spar_busy";
        }
        bouts.put(player, bout);
        return null;
    }

    /** The harm one blow does: a fraction of the max health, at least one point. */
    static float harm(float maxHealth, boolean technique) {
        // Max 20 gives 0.8, which is raised to 1. Max 100 gives 4 for a blow and 8 for a
        // technique.
        return Math.max(1.0f, maxHealth * (technique ? TECH_CAP : HIT_CAP));
    }

    /**
     * Takes the harm off: first the absorption, then health - and never below the floor, or
     * below the current health if that is already lower. Index 2 = the floor was reached.
     */
    static float[] after(float health, float shield, float harm, float floor) {
        // Absorption is used up first: health 20, absorption 3 and harm 2 give health 20 and
        // absorption 1.
        float take = Math.min(shield, harm);
        float left = health - (harm - take);
        // Landing exactly on the floor counts as reaching it: max 20, health 6, harm 1 gives 5 and
        // a loss.
        boolean knocked = left <= floor;
        // Once the floor is reached, health becomes the lower of the current health and the floor,
        // so a player already below it is never raised. Max 20, floor 5: health 6 with harm 1
        // gives 5 and a loss; health 3 with harm 1.6 stays at 3.
        return new float[]{knocked ? Math.min(health, floor) : left, shield - take, knocked ? 1 : 0};
    }

    /**
     * Whether a blow lands: not blocked, not invulnerable, and at most once per HARM_EVERY.
     */
    static boolean landed(boolean blocking, boolean invulnerable, long sinceLastHarm) {
        return !blocking && !invulnerable && sinceLastHarm >= HARM_EVERY;
    }

    /**
     * Whether the spar ends, and why: leaving comes before the win, the win before the time.
     */
    static String over(boolean sameWorld, double distanceSqr, boolean bodyThere, long ticks, int hits) {
        // Leaving is checked before the win. A player who reaches eight hits while more than 24
        // blocks away ends with "off", not "won". The comparison is strict, so exactly 24 blocks
        // (576 squared) keeps the spar going.
        if (!sameWorld || !bodyThere || distanceSqr > LEAVE * LEAVE) return "off";
        if (hits >= WIN_HITS) return "won";
        if (ticks >= MOST) return "timeout";
        return null;
    }

    // --- entry and exit ----------------------------------------------------------------

    /** Takes the bout for a non-resident partner. */
    public static String claimFor(ServerPlayer player, Entity body, String person) {
        // The start time is read from the player's world, and onPlayerTick measures the elapsed
        // time there too.
        return claim(BOUTS, player.m_20148_(),
                new Bout(body.m_20148_(), person, body.m_9236_().m_46472_(), player.m_9236_().m_46467_()));
    }

    public static void endFor(MinecraftServer server, UUID player, String why) {
        end(server, player, why);
    }

    public static boolean partnerOf(ServerPlayer player, Entity body) {
        Bout b = BOUTS.get(player.m_20148_());
        return b != null && b.body.equals(body.m_20148_());
    }

    /** Is the player sparring. */
    public static boolean spars(ServerPlayer player) {
        return BOUTS.containsKey(player.m_20148_());
    }

    /** Is the player in a spar against this body. */
    public static boolean opposes(UUID player, UUID body) {
        Bout b = BOUTS.get(player);
        return b != null && b.body.equals(body);
    }

    /** Is this body sparring with anyone. */
    public static boolean taken(Entity body) {
        for (Bout b : BOUTS.values()) {
            if (b.body.equals(body.m_20148_())) return true;
        }
        return false;
    }

    /** Does this resident fight - a fighter, not a named figure. */
    static boolean fighter(Life life) {
        return life != null && life.person() != null
                && "kaempfer".equals(Techniques.group(life))
                && !Growth.named(life.person());
    }

    /** Starts a spar. Returns null on success, otherwise the refusal key. */
    static String start(ServerPlayer player, SaiyanResident body) {
        Life life = body.life();
        if (life == null || life.person() == null) return "gone";
        LivingData.Role role = life.world().roles().get(life.person().role());
        boolean fighter = role != null && "kaempfer".equals(Techniques.group(life));
        // This runs before the answer, so it happens for refused asks too.
        Residents.talk(life, player.m_20148_(), 0L);
        boolean free = life.calmNow() && !life.held() && body.m_7962_() == null && !body.m_5803_();
        String why = refusal(fighter, Growth.named(life.person()), spars(player), taken(body),
                PlanetFolk.defends(life), free);
        long now = player.m_9236_().m_46467_();
        // First the answer, then the bout is claimed in one step.
        if (why == null) {
            // Claiming can still refuse after refusal() passed, when another ask took the player
            // or body first.
            why = claim(BOUTS, player.m_20148_(),
                    new Bout(body.m_20148_(), life.id(), body.m_9236_().m_46472_(), now));
        }
        if (why != null) {
            DMZSparking.LOGGER.info("[Living] {} asked {} for a spar - refused: {}.",
                    player.m_36316_().getName(), life.id(), why);
            return why;
        }
        life.take(new Fight(player.m_20148_()));
        player.m_213846_(Component.m_237110_("chat.dmzsparking.resident.spar.start",
                body.m_5446_(), WIN_HITS).m_130940_(ChatFormatting.GOLD));
        player.m_213846_(Component.m_237115_("chat.dmzsparking.resident.spar.how")
                .m_130940_(ChatFormatting.GRAY));
        DMZSparking.LOGGER.info("[Living] {} spars with {} at {} (knows {}).",
                player.m_36316_().getName(), life.id(), body.m_20183_().m_123344_(),
                Techniques.knownBy(life));
        return null;
    }

    /** The only way out of a spar; every ending runs through here. */
    static void end(MinecraftServer server, UUID player, String why) {
        // Removing the bout first makes every later call for this player return at once. If
        // replacing the resident's act below stops the Fight, its stop() calls end() again, and
        // that call does nothing.
        Bout b = BOUTS.remove(player);
        if (b == null) return;
        ServerLevel level = server == null ? null : server.m_129880_(b.world);
        Entity e = level == null ? null : level.m_8791_(b.body);
        // Capped at MOST, and 0 when the world cannot be found, so training never counts more than
        // three minutes.
        long ticks = level == null ? 0 : Math.min(MOST, level.m_46467_() - b.since);
        if (e instanceof SaiyanResident body && body.life() != null) {
            Life life = body.life();
            // The act is only cleared if it is still this player's Fight, so a resident that has
            // moved on keeps its new act.
            if (life.act() instanceof Fight f && f.player.equals(player)) life.take(null);
            if ("won".equals(why)) body.m_6674_(InteractionHand.MAIN_HAND);
            Growth.trained(life, ticks, 2);
        } else if (e instanceof Partner partner) {
            partner.sparEnded(player, why, ticks);
        }
        ServerPlayer p = server == null ? null : server.m_6846_().m_11259_(player);
        StatusBoard.clear(p, false);
        // No message when the player logs out or the server stops.
        if (p != null && !"logout".equals(why) && !"stop".equals(why)) {
            Component who = e == null
                    ? Component.m_237115_("gui.dmzsparking.resident.someone") : e.m_5446_();
            // The message key is built from the reason, so each reason that reaches here needs its
            // own translation.
            p.m_213846_(Component.m_237110_("chat.dmzsparking.resident.spar.end." + why, who)
                    .m_130940_(ChatFormatting.GOLD));
        }
        DMZSparking.LOGGER.info("[Living] spar of {} with {} ended after {} s with {} blow(s): {}.",
                player, b.person, ticks / 20, b.hits, why);
    }

    // --- the blows ---------------------------------------------------------------------

    /**
     * The player hits his sparring resident: counted at most once per HIT_EVERY, shown on the
     * status board; eight and the spar is won. True if the hit belongs to a spar.
     */
    static boolean struck(SaiyanResident body, DamageSource source) {
        // False lets other handling of the hit go on for players outside a spar with this body.
        if (!(source.m_7639_() instanceof ServerPlayer player) || !partnerOf(player, body)) {
            return false;
        }
        Bout b = BOUTS.get(player.m_20148_());
        long now = body.m_9236_().m_46467_();
        // A hit inside the spacing still counts as a spar hit, but not towards the win. Hits at
        // ticks 100, 105 and 110 count twice.
        if (now - b.lastHit < HIT_EVERY) return true;
        b.lastHit = now;
        b.hits++;
        body.m_6674_(InteractionHand.OFF_HAND);
        StatusBoard.show(player, StatusBoard.steps(StatusBoard.title("spar"),
                        Component.m_237110_("chat.dmzsparking.resident.spar.bar", b.hits, WIN_HITS), "",
                        b.hits, WIN_HITS).hold(600));
        // The bout is gone after this, and b stays only as a local.
        if (b.hits >= WIN_HITS) end(player.f_8924_, player.m_20148_(), "won");
        return true;
    }

    /**
     * Sparring harm to players: the normal attack is cancelled and replaced by capped,
     * floored harm, and only when the player is not blocking.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Bout b = BOUTS.get(player.m_20148_());
        Entity by = event.getSource().m_7639_();
        if (b == null || by == null || !by.m_20148_().equals(b.body)) return;
        // Cancelled before any other check, so a blocked, early or invulnerable blow from the
        // resident does no normal damage either.
        event.setCanceled(true);
        long now = player.m_284548_().m_46467_();
        // A technique's direct entity is its projectile, not the resident.
        boolean technique = event.getSource().m_7640_() != by;
        // Blocking is only reported once the harm spacing has passed. A blocked blow does not
        // reset lastHarm, so the next blow in the same window returns quietly instead of logging
        // again.
        boolean blocked = now - b.lastHarm >= HARM_EVERY && blocking(player);
        if (!landed(blocked, player.m_150110_().f_35934_, now - b.lastHarm)) {
            if (blocked) DMZSparking.LOGGER.info("[Living] spar {}: {}'s {} blocked by {}.",
                    b.person, by.m_7755_().getString(), technique ? "shot" : "blow",
                    player.m_36316_().getName());
            return;
        }
        // Only a landed blow restarts the spacing.
        b.lastHarm = now;
        float before = player.m_21223_();
        float[] left = after(player.m_21223_(), player.m_6103_(),
                harm(player.m_21233_(), technique), player.m_21233_() * FLOOR);
        player.m_7911_(left[1]);
        player.m_21153_(left[0]);
        DMZSparking.LOGGER.info("[Living] spar {}: {}'s {} lands on {}: health {} -> {} of {} "
                        + "(floor {}).", b.person, by.m_7755_().getString(), technique ? "shot" : "blow",
                player.m_36316_().getName(), before, left[0], player.m_21233_(),
                player.m_21233_() * FLOOR);
        player.m_9236_().m_269196_(player, event.getSource());
        // Health has already been set to the floor when the spar ends as lost.
        if (left[2] > 0) end(player.f_8924_, player.m_20148_(), "lost"); // floor reached: the spar is lost
    }

    /**
     * A blow of a non-resident partner: same caps and floor as in a spar. True if the blow
     * took the player to the floor.
     */
    public static boolean harmPartner(ServerPlayer player) {
        // Unlike onAttack, there is no HARM_EVERY spacing here; each call applies one capped blow.
        if (player.m_150110_().f_35934_ || blocking(player)) return false;
        float[] left = after(player.m_21223_(), player.m_6103_(),
                harm(player.m_21233_(), false), player.m_21233_() * FLOOR);
        player.m_7911_(left[1]);
        player.m_21153_(left[0]);
        player.m_9236_().m_7605_(player, (byte) 2);
        return left[2] > 0;
    }

    private static boolean blocking(ServerPlayer player) {
        var cap = StatsProvider.get(StatsCapability.INSTANCE, player);
        // A player without the stats capability never counts as blocking.
        return cap.map(stats -> stats.getStatus().isBlocking()).orElse(false);
    }

    // --- end conditions: leaving, time, death ------------------------------------------

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // The checks run at the end of the tick and only on one call in ten by f_19797_, so
        // leaving or the time limit is noticed up to ten ticks late.
        if (event.phase != TickEvent.Phase.END || BOUTS.isEmpty()
                || !(event.player instanceof ServerPlayer player) || player.f_19797_ % 10 != 0) {
            return;
        }
        Bout b = BOUTS.get(player.m_20148_());
        if (b == null) return;
        boolean sameWorld = player.m_9236_().m_46472_().equals(b.world);
        // In another world the body is not looked up; MAX_VALUE and bodyThere false both lead to
        // "off".
        Entity body = sameWorld ? player.m_284548_().m_8791_(b.body) : null;
        double distance = body == null ? Double.MAX_VALUE : player.m_20280_(body);
        String why = over(sameWorld, distance, body != null && body.m_6084_(),
                player.m_284548_().m_46467_() - b.since, b.hits);
        if (why != null) end(player.f_8924_, player.m_20148_(), why);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Any player death goes through here; end() returns at once when there is no bout.
            end(player.f_8924_, player.m_20148_(), "off");
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        end(event.getEntity().m_20194_(), event.getEntity().m_20148_(), "off");
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        end(event.getEntity().m_20194_(), event.getEntity().m_20148_(), "logout");
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // A copy of the keys is used, because end() removes from the map during the loop.
        for (UUID player : new ArrayList<>(BOUTS.keySet())) {
            end(event.getServer(), player, "stop");
        }
    }

    // --- state -------------------------------------------------------------------------

    static final class Bout {
        final UUID body;
        final String person;
        final ResourceKey<Level> world;
        final long since;
        int hits;
        /**
         * Half of Long.MIN_VALUE, so that now - lastHit cannot overflow to a negative value for
         * any game time of zero or more. With Long.MIN_VALUE itself, 0 - MIN_VALUE would wrap
         * around.
         */
        long lastHit = Long.MIN_VALUE / 2;
        /** Far in the past, so the first blow always lands, even at game time 0. */
        long lastHarm = Long.MIN_VALUE / 2;

        Bout(UUID body, String person, ResourceKey<Level> world, long since) {
            this.body = body;
            this.person = person;
            this.world = world;
            this.since = since;
        }
    }

    /**
     * A sparring partner that is not a resident; told when its spar ends.
     */
    public interface Partner {
        void sparEnded(UUID player, String why, long ticks);
    }

    /**
     * The resident's act during a spar: follows the player, fires techniques from the middle
     * distance and strikes at close range.
     */
    static final class Fight implements Acts.Act {
        final UUID player;
        private final Acts.Stride stride = new Acts.Stride();
        private long nextPath;
        private long nextBlow;

        Fight(UUID player) {
            this.player = player;
        }

        @Override
        public boolean tick(Life life, long now) {
            Bout b = BOUTS.get(player);
            ServerPlayer p = life.level().m_7654_().m_6846_().m_11259_(player);
            // The act ends when the bout is gone, the player is offline, the bout belongs to
            // another body, or the two are in different levels.
            if (b == null || p == null || !b.body.equals(life.self.m_20148_()) || p.m_9236_() != life.level()) {
                return false; // the spar is over
            }
            double d = life.self.m_20270_(p);
            Acts.face(life.self, p.m_146892_(), 30.0f);
            if (d > REACH) {
                // The path is renewed at most every 10 ticks, but the stride advances every tick.
                if (now >= nextPath) {
                    stride.to(life, p.m_20183_(), 1.3);
                    nextPath = now + 10L;
                }
                stride.tick(life, now);
                // Shots are only fired while closing in, between 3.5 and 20 blocks inclusive.
                // Between 20 and 24 the resident only follows.
                if (d >= SHOT_FROM && d <= SHOT_TO) {
                    Techniques.aimAt(life, p,
                            Techniques.Target.PLAYER, Techniques.Purpose.SPAR, SHOT_DAMAGE, 120L);
                }
                return true;
            }
            life.self.m_21573_().m_26573_();
            if (now >= nextBlow) {
                // The spacing is BLOW_EVERY plus life.random(10).
                nextBlow = now + BLOW_EVERY + life.random(10); // does not swing like a clock
                life.self.m_6674_(InteractionHand.MAIN_HAND);
                // If this source names the resident as its cause, onAttack cancels it and applies
                // the capped harm instead of the 2.0.
                p.m_6469_(life.level().m_269111_().m_269333_(life.self), 2.0f);
            }
            return true;
        }

        @Override
        public void stop(Life life) {
            life.self.m_21573_().m_26573_();
            // Ends the spar as "interrupted"; this does nothing if the spar has already ended.
            end(life.level().m_7654_(), player, "interrupted");
        }

        @Override
        public boolean calm() {
            // A spar never counts as calm, so start() treats a sparring resident as not free.
            return false;
        }

        @Override
        public String describe() {
            return "spars with " + player;
        }
    }

    // --- check -------------------------------------------------------------------------

    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // Each refusal and the free case.
        if (refusal(true, false, false, false, false, true) != null) {
            wrong.add("a free fighter refuses a spar");
        }
        if (!"spar_civilian".equals(refusal(false, false, false, false, false, true))
                || !"spar_named".equals(refusal(true, true, false, false, false, true))
                || !"spar_self".equals(refusal(true, false, true, false, false, true))
                || !"spar_busy".equals(refusal(true, false, false, true, false, true))
                || !"spar_defend".equals(refusal(true, false, false, false, true, true))
                || !"spar_busy".equals(refusal(true, false, false, false, false, false))) {
            wrong.add("a civilian, a named figure, a player already sparring, a taken, defending "
                    + "or busy resident is not refused as such");
        }
        // Claiming: one body or one player never ends up in two spars.
        Map<UUID, Bout> bouts = new HashMap<>();
        UUID a = new UUID(7, 1), c = new UUID(7, 2);
        UUID body1 = new UUID(7, 11), body2 = new UUID(7, 12);
        boolean first = claim(bouts, a, new Bout(body1, "x", null, 0)) == null;
        boolean secondBody = "spar_busy".equals(claim(bouts, c, new Bout(body1, "x", null, 0)));
        boolean secondPlayer = "spar_self".equals(claim(bouts, a, new Bout(body2, "y", null, 0)));
        boolean other = claim(bouts, c, new Bout(body2, "y", null, 0)) == null;
        if (!first || !secondBody || !secondPlayer || !other || bouts.size() != 2) {
            wrong.add("two asks in one tick end in two spars with one body or one player - or "
                    + "two players cannot spar with two bodies");
        }
        // No series of blows takes health below the floor (or the current health) or to nothing.
        for (float max : new float[]{20, 40, 200}) {
            float floor = max * FLOOR;
            // Starting health goes down from max in steps of max / 7, down to just above 0.5, so
            // some starts lie below the floor.
            for (float start = max; start > 0.5f; start -= max / 7) {
                float h = start;
                float s = 4;
                boolean ended = false;
                for (int i = 0; i < 400 && !ended; i++) {
                    float[] left = after(h, s, harm(max, i % 3 == 0), floor);
                    // The tolerance absorbs float rounding in the comparison with the floor.
                    if (left[0] < Math.min(start, floor) - 1.0e-4f || left[0] <= 0) {
                        wrong.add("a spar's harm takes health below the floor or to nothing (max " + max + ", from " + start + ")");
                        ended = true;
                    } else {
                        h = left[0];
                        s = left[1];
                        ended = left[2] > 0;
                    }
                }
                if (!ended) {
                    wrong.add("a spar never ends at the floor (max " + max + ")");
                }
            }
        }
        // The caps: 4 % a blow and 8 % a technique of the max health, at least one point.
        if (harm(20, false) != 1f || harm(100, false) != 4f || harm(100, true) != 8f) {
            wrong.add("a spar's harm is not capped (4 % a blow, 8 % a technique, once a second, "
                    + "never below a quarter)");
        }
        // Absorption is taken first.
        float[] shielded = after(20, 3, 2, 5);
        if (shielded[0] != 20 || shielded[1] != 1 || shielded[2] != 0) {
            wrong.add("a spar's harm does not take the absorption first");
        }
        // Ending conditions: another world, the resident gone, beyond 24 blocks, the win, the time.
        if (over(true, 4, true, 0, 0) != null
                || !"off".equals(over(false, 4, true, 0, 0))
                || !"off".equals(over(true, 4, false, 0, 0))
                || !"off".equals(over(true, 24.1 * 24.1, true, 0, 0)) // just beyond the limit
                || over(true, 24.0 * 24.0, true, 0, 0) != null         // exactly at the limit
                || !"won".equals(over(true, 4, true, 0, WIN_HITS))
                || !"timeout".equals(over(true, 4, true, MOST, 0))) {
            wrong.add("a spar does not end on another world, the resident gone, 24 blocks, "
                    + "the win or the time - or ends without one");
        }
        // Blocked, invulnerable or too soon: no blow lands; a fair one does.
        if (!landed(false, false, HARM_EVERY) || landed(true, false, HARM_EVERY)
                || landed(false, true, HARM_EVERY) || landed(false, false, HARM_EVERY - 1)) {
            wrong.add("a spar's blow lands while blocked, in creative or twice in a second - or a fair one does not land");
        }
        // Counter-check: a blow that a defended player's defence would drop still lands in a spar.
        double flatDefence = 5, blow = 2, threshold = 2.5;
        if (!(flatDefence >= blow * threshold) || !landed(false, false, HARM_EVERY)) {
            wrong.add("Gegenprobe: a defended player's blow is not one DragonMineZ would drop, "
                    + "or ours does not land it");
        }
        // Counter-check: the floor stops what plain damage would make a death.
        float raw = 1.5f - harm(20, true);
        // harm(20, true) is 1.6, so raw is -0.1, a death with plain damage. after() keeps health
        // at 1.5.
        if (raw > 0 || after(1.5f, 0, harm(20, true), 5)[0] <= 0) {
            wrong.add("Gegenprobe: the floor does not stop what plain damage would make a death");
        }
        return wrong;
    }
}
