package com.nornelio.dmzsparking.origin;

import com.dragonminez.common.events.DMZEvent;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.companion.Recruit;
import com.nornelio.dmzsparking.entity.SparkingEntities;
import com.nornelio.dmzsparking.living.Residents;
import com.nornelio.dmzsparking.living.SaiyanLook;
import com.nornelio.dmzsparking.living.SaiyanResident;
import com.nornelio.dmzsparking.sparring.BlockClick;
import com.nornelio.dmzsparking.vegeta.VegetaWorldgen;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class DojoSpar {

    static final String OWNER = "dmzsparking_dojospar_owner";
    static final double LEAVE = 24.0;
    static final long HOLD_TICKS = 100L;
    static final int VEGETA_STRIKES = 3;
    static final int VEGETA_BLOCKS = 2;
    static final int VEGETA_EVADES = 1;
    static final int VEGETA_BLASTS = 1;
    static final int FREE_HITS = 4;
    static final int FREE_BLOCKS = 1;
    static final int FREE_EVADES = 1;
    static final long FREE_GIVE_UP = 1800L;
    static final int WIND_UP = 22;
    static final int BEAT = 60;
    static final long WALK_MOST = 200L;
    static final long HINT_TICKS = 100L;
    static final String LESSON = "gui.dmzsparking.lesson.school.";
    static final String KEY_ATTACK = "key.attack";
    static final String BLAST_STANCE = "blast_stance";

    enum Phase { STRIKE, BLOCK, BOUT, EVADE, BLAST, WAIT, FREE }

    /**
     * Where the pupil spars: the prefix of its language keys, and whether it runs the clearance
     * lessons (Vegeta's ground and the training ground) rather than the school's basics.
     */
    enum Ground {
        SCHOOL("human", false), VEGETA("vegeta", true), DRILL("training", true);
        final String lang;
        final boolean clearance;

        Ground(String lang, boolean clearance) {
            this.lang = lang;
            this.clearance = clearance;
        }

        String key(String tail) { return "prologue.dmzsparking." + lang + ".spar." + tail; }
    }

    private static final class Fight {
        final UUID body;
        final int circle;
        final Ground ground;
        final ResourceKey<Level> world;
        final BlockPos centre;
        final List<String> standIn;
        Phase phase = Phase.STRIKE;
        int count;
        long blockedAt = -1L;
        /**
         * Starts far in the past so that the first partner blow is never taken as within a second
         * of an earlier one. Half of Long.MIN_VALUE keeps "now - lastHarm" from overflowing, where
         * Long.MIN_VALUE itself would wrap to a negative difference.
         */
        long lastHarm = Long.MIN_VALUE / 2;
        int hits;
        int blocks;
        int evades;
        long freeSince = -1L;
        long calledAt = -1L;
        long strikeAt = -1L;
        long dashedAt = -1L;
        long hitAt = -1L;

        /** The trial student this spar is against, or null for the prologue's spars. */
        String student;
        Component studentName;
        boolean own;
        Vec3 home;
        float homeYaw;
        long since;
        long arrivedAt = -1L;

        Fight(UUID body, int circle, Ground ground, ResourceKey<Level> world, BlockPos centre, List<String> standIn) {
            this.body = body;
            this.circle = circle;
            this.ground = ground;
            this.world = world;
            this.centre = centre;
            this.standIn = standIn;
        }
    }

    /**
     * Keyed by the pupil's UUID, so a player holds at most one spar. Lookups by body go through
     * all values.
     */
    private static final Map<UUID, Fight> FIGHTS = new ConcurrentHashMap<>();

    static boolean fighting(UUID body) {
        for (Fight f : FIGHTS.values()) if (f.body.equals(body)) return true;
        return false;
    }

    /** Whether the figure is the body in this player's spar. */
    public static boolean partnerOf(Entity figure, Entity player) {
        // The map is keyed by player, and the body is matched against the fight's value.
        Fight f = figure == null || player == null ? null : FIGHTS.get(player.m_20148_());
        return f != null && f.body.equals(figure.m_20148_());
    }

    /** Whether the figure is in a spar or still walking home from one. */
    public static boolean busy(Entity figure) {
        return figure != null && (HOMEWARD.containsKey(figure.m_20148_()) || fighting(figure.m_20148_()));
    }

    /** The phases in which the pupil is meant to strike his partner. */
    static boolean hitPhase(Phase phase) {
        return phase == Phase.STRIKE || phase == Phase.BOUT || phase == Phase.BLAST || phase == Phase.FREE;
    }

    public static UUID hitPupil(UUID body) {
        // The pupil is returned only while his spar is in a lesson meant for hitting the partner.
        for (var e : FIGHTS.entrySet()) if (e.getValue().body.equals(body) && hitPhase(e.getValue().phase)) return e.getKey();
        return null;
    }

    private DojoSpar() {}

    /** The lowest circle not taken, or -1 when all are. */
    static int freeCircle(Set<Integer> taken, int circles) {
        // For example, with circles 0 and 2 taken of 3, this gives 1.
        for (int i = 0; i < circles; i++) if (!taken.contains(i)) return i;
        return -1;
    }

    public static boolean inSpar(ServerPlayer player) { return FIGHTS.containsKey(player.m_20148_()); }

    /** Whether this player's spar is against the given body. */
    public static boolean opposes(UUID player, UUID body) {
        Fight f = FIGHTS.get(player);
        return f != null && f.body.equals(body);
    }

    /** Opens a school spar in the first free circle of the school. */
    static String start(ServerPlayer player) { return start(player, null, null, null); }

    static String startLesson(ServerPlayer player, SaiyanLook look, Component name) {
        return start(player, null, look, name);
    }

    /** The school spar raised against a trial student; refused as "school" without one. */
    public static String startTrial(ServerPlayer player, String student, SaiyanLook look, Component name) {
        return student == null ? "school" : start(player, student, look, name);
    }

    private static String start(ServerPlayer player, String student, SaiyanLook look, Component name) {
        if (FIGHTS.containsKey(player.m_20148_())) return "busy";
        MinecraftServer server = player.m_20194_();
        ServerLevel level = player.m_284548_();
        // The school spar runs only when the school is built and the player is in the one
        // dimension checked here.
        if (server == null || !School.built(server) || !level.m_46472_().equals(Level.f_46428_))
            return "school";
        int circle = freeCircle(taken(Ground.SCHOOL), SchoolPlan.CIRCLES.size());
        if (circle < 0) return "rings";
        BlockPos centre = School.toWorld(server, SchoolPlan.CIRCLES.get(circle));
        if (centre == null) return "school";
        SchoolFigure partner = partnerNear(player, student, name);
        // A partner already playing in another spar refuses the new one.
        if (partner != null && fighting(partner.m_20148_())) return "partner";
        return begin(player, level, Ground.SCHOOL, circle, centre, look, name, List.of(), student, null,
            partner);
    }

    /**
     * The nearest school figure within 16 blocks that is the given trial student, or bears the
     * given name; null when there is none or nothing to look for.
     */
    private static SchoolFigure partnerNear(ServerPlayer player, String student, Component name) {
        if (student == null && name == null) return null;
        String wanted = name == null ? null : name.getString();
        SchoolFigure best = null;
        for (SchoolFigure f : player.m_284548_().m_6443_(SchoolFigure.class,
                player.m_20191_().m_82400_(16.0),
                e -> e.m_6084_() && e.m_19880_().contains("dmzsparking.schule") && !e.sparBody() && !e.target())) {
            boolean him = student != null
                ? student.equals(com.nornelio.dmzsparking.companion.School.current().studentKey(f))
                : wanted.equals(f.m_5446_().getString());
            if (him && (best == null || f.m_20280_(player) < best.m_20280_(player))) best = f;
        }
        return best;
    }

    /**
     * Opens a spar on Vegeta's training ground at the given centre and sets its lesson. Refused
     * while the player already spars, outside Vegeta's dimension, or while the ground is taken.
     */
    static String startOnVegeta(ServerPlayer player, BlockPos centre, SaiyanLook look, Component name,
                                List<String> standIn, Phase phase) {
        if (FIGHTS.containsKey(player.m_20148_())) return "busy";
        if (!player.m_9236_().m_46472_().equals(VegetaWorldgen.VEGETA)) return "ground";
        if (vegetaTaken()) return "taken";
        String refused = begin(player, player.m_284548_(), Ground.VEGETA, 0, centre, look, name,
            standIn, null, null, null);
        // begin returns null on success. Only then does the spar exist for setPhase to change.
        if (refused == null) setPhase(player, phase);
        return refused;
    }

    /**
     * Opens a spar on the training ground at the given centre, against a body of the given race,
     * and sets its lesson.
     */
    static String startDrill(ServerPlayer player, BlockPos centre, String race, SaiyanLook look,
                             Component name, Phase phase) {
        if (FIGHTS.containsKey(player.m_20148_())) return "busy";
        String refused = begin(player, player.m_284548_(), Ground.DRILL, 0, centre, look, name,
            List.of(), null, race, null);
        if (refused == null) setPhase(player, phase);
        return refused;
    }

    /** Whether the position lies in the area around a running training-ground spar. */
    static boolean drillGuards(Level level, BlockPos pos) {
        for (Fight f : FIGHTS.values()) {
            if (f.ground != Ground.DRILL || !f.world.equals(level.m_46472_())) continue;
            // The guarded area is 24 blocks each way across, from 8 below the centre to 30 above.
            if (Math.abs(pos.m_123341_() - f.centre.m_123341_()) <= 24
                && Math.abs(pos.m_123343_() - f.centre.m_123343_()) <= 24
                && pos.m_123342_() >= f.centre.m_123342_() - 8 && pos.m_123342_() <= f.centre.m_123342_() + 30) return true;
        }
        return false;
    }

    /** Moves a running clearance spar to another lesson and resets its counts. */
    static void setPhase(ServerPlayer player, Phase phase) {
        Fight f = FIGHTS.get(player.m_20148_());
        // Setting the phase it already has does nothing, so the counts are not reset by a repeated
        // call.
        if (f == null || !f.ground.clearance || phase == null || f.phase == phase) return;
        f.phase = phase;
        f.count = 0;
        f.evades = 0;
        f.blocks = 0;
        f.hits = 0;
        f.dashedAt = -1L;
        f.strikeAt = -1L;
        f.calledAt = -1L;
        // The give-up clock runs only in the free lesson.
        f.freeSince = phase == Phase.FREE ? player.m_284548_().m_46467_() : -1L;
        DMZSparking.LOGGER.info("[Prologue] {}: the partner's lesson is now {}.", name(player), phase);
        progress(player);
    }

    /** The body the pupil is fighting, or null when there is none in his level. */
    static Entity bodyOf(ServerPlayer player) {
        Fight f = FIGHTS.get(player.m_20148_());
        return f == null ? null : player.m_284548_().m_8791_(f.body);
    }

    /** Whether Vegeta's single training ground is taken. */
    static boolean vegetaTaken() { return freeCircle(taken(Ground.VEGETA), 1) < 0; }

    private static Set<Integer> taken(Ground ground) {
        Set<Integer> taken = new HashSet<>();
        FIGHTS.values().forEach(f -> { if (f.ground == ground) taken.add(f.circle); });
        return taken;
    }

    /**
     * Opens the fight. A given {@link SchoolFigure} plays the partner and walks home after the
     * spar; without one a throw-away body is set down in the circle and removed at the end.
     */
    private static String begin(ServerPlayer player, ServerLevel level, Ground ground, int circle,
                                BlockPos centre, SaiyanLook look, Component name, List<String> standIn,
                                String student, String race, SchoolFigure partner) {
        SchoolFigure body = partner;
        if (body == null) {
            // With the level full of figures, no body is made and the spar is refused.
            body = SchoolFigure.full(level)
                ? null : SparkingEntities.SCHOOL_FIGURE.get().m_20615_(level);
            if (body == null) return ground == Ground.SCHOOL ? "school" : "ground";

            // Without a look of its own the school's body is dressed as the spar partner.
            if (ground == Ground.SCHOOL && student == null && look == null) body.dress("spar");
            else body.dressAs(look, name);
            if (race != null) body.puppetRace(race);
            // The owner tag lets onJoin tell a body of a running fight from one left behind.
            body.getPersistentData().m_128362_(OWNER, player.m_20148_());
            body.m_7678_(centre.m_123341_() + 0.5, centre.m_123342_(), centre.m_123343_() + 0.5,
                player.m_146908_() + 180.0F, 0.0F);
            // The body could not be added to the level, and the spar is refused.
            if (!level.m_7967_(body)) return ground == Ground.SCHOOL ? "school" : "ground";
        }
        Fight fight = new Fight(body.m_20148_(), circle, ground, level.m_46472_(), centre, standIn);
        fight.student = student;
        fight.studentName = name;
        fight.since = level.m_46467_();
        if (partner != null) {
            // A partner still walking home from an earlier spar keeps that home.
            Home back = HOMEWARD.remove(partner.m_20148_());
            fight.own = true;
            fight.home = back != null ? back.at() : partner.m_20182_();
            fight.homeYaw = back != null ? back.yaw() : partner.m_146908_();
        } else {
            fight.arrivedAt = fight.since;
        }
        // The fight must be in FIGHTS before progress() and the words below, which look it up by
        // the player.
        FIGHTS.put(player.m_20148_(), fight);
        standAside(level, standIn, level.m_46467_() + HOLD_TICKS, centre);
        if (ground == Ground.SCHOOL) {
            SaiyanPrologue.show(player, words(fight, "start", circle + 1));
        }
        progress(player);
        DMZSparking.LOGGER.info("[Prologue] {} spars ({}) in circle {} at {}{}{}.",
            name(player), ground, circle + 1, centre.m_123344_(),
            standIn.isEmpty() ? "" : ", standing in for " + standIn.get(0),
            partner != null ? ", the partner walks in from " + partner.m_20183_().m_123344_()
                : ground == Ground.SCHOOL ? ", a body set down (partner not near)" : "");
        return null;
    }

    /**
     * Holds the named residents until the given time, and walks any that are in sight of the circle
     * out of it. A time already past releases them.
     */
    private static void standAside(ServerLevel level, List<String> standIn, long until, BlockPos centre) {
        if (level == null) return;
        for (String id : standIn) {
            SaiyanResident real = Residents.hold(level, id, until);
            // A hold time that is not in the future releases the resident and sends it nowhere.
            Vec3 away = real == null || until <= level.m_46467_() ? null : awayFrom(centre, real.m_20182_());
            if (away != null) real.m_21573_().m_26519_(away.f_82479_, away.f_82480_, away.f_82481_, 1.0);
        }
    }

    /**
     * A point eight blocks beyond sight of the circle, straight away from it, or null when the
     * position is already out of sight.
     */
    static Vec3 awayFrom(BlockPos centre, Vec3 at) {
        double dx = at.f_82479_ - (centre.m_123341_() + 0.5);
        double dz = at.f_82481_ - (centre.m_123343_() + 0.5);
        double d = Math.sqrt(dx * dx + dz * dz);
        if (d >= OUT_OF_SIGHT) return null;
        // Within 1 block of the centre there is no usable direction, so the point is sent along
        // +x.
        if (d < 1.0) { dx = 1.0; dz = 0.0; d = 1.0; }
        // A resident at x 10.5 from a circle at the origin is at d = 10, so it is sent to x 0.5 +
        // 56 = 56.5.
        double to = OUT_OF_SIGHT + 8.0;
        return new Vec3(centre.m_123341_() + 0.5 + dx / d * to, at.f_82480_, centre.m_123343_() + 0.5 + dz / d * to);
    }

    /** The spar circle this pupil stands in, or null without one. */
    static BlockPos circleOf(ServerPlayer player) {
        Fight f = FIGHTS.get(player.m_20148_());
        return f == null ? null : f.centre;
    }

    /** Whose body this figure is, or null when it plays nobody in any spar. */
    static ServerPlayer ownerOf(Entity body) {
        MinecraftServer server = body.m_20194_();
        for (var e : FIGHTS.entrySet()) {
            if (e.getValue().body.equals(body.m_20148_())) {
                return server == null ? null : server.m_6846_().m_11259_(e.getKey());
            }
        }
        return null;
    }

    /** The phase of this pupil's spar, or null outside a spar. */
    static Phase phaseOf(ServerPlayer player) {
        Fight f = FIGHTS.get(player.m_20148_());
        return f == null ? null : f.phase;
    }

    /**
     * The partner was struck by its own pupil. Clearance grounds count the blow for their lessons;
     * at the school five strikes lead to the block phase and eight blows in the bout win it.
     */
    static void struck(SchoolFigure body, ServerPlayer player, boolean ki) {
        // Only the pupil whose spar this body plays may count blows, and that also guarantees f is
        // not null below.
        if (ownerOf(body) != player) return;
        Fight f = FIGHTS.get(player.m_20148_());
        if (f.ground.clearance) {
            // A ki blast in the blast lesson is shown as caught by the partner.
            if (f.phase == Phase.BLAST && ki) caught(body);
            struckOnVegeta(player, f, ki);
            return;
        }
        if (f.phase == Phase.STRIKE) {
            // The school's totals (5 strikes, 3 blocks, 8 bout blows) must match those shown by
            // lesson().
            if (++f.count >= 5) {
                f.phase = Phase.BLOCK;
                f.count = 0;
                SaiyanPrologue.show(player, words(f, "block", Component.m_237117_("key.dragonminez.block_key")));
                DMZSparking.LOGGER.info("[Prologue] {}: spar phase strike done - now blocking.", name(player));
            }
        } else if (f.phase == Phase.BOUT && ++f.count >= 8) {
            // end() removes the fight first. The local f still supplies the words and the student
            // afterwards.
            end(player.m_20194_(), player.m_20148_(), "the partner yields");
            SaiyanPrologue.show(player, words(f, "won"));
            if (f.student != null) Recruit.boutWon(player, f.student);
            else if (f.ground == Ground.SCHOOL) HumanPrologue.sparWon(player);
            else SaiyanPrologue.sparWon(player);
            return;
        }
        progress(player);
    }

    /** The partner catches a blast: a swing, particles and a sound. */
    private static void caught(SchoolFigure body) {
        if (!(body.m_9236_() instanceof ServerLevel level)) return;
        body.m_6674_(InteractionHand.MAIN_HAND);
        level.m_8767_(ParticleTypes.f_123797_, body.m_20185_(),
            body.m_20186_() + 1.2, body.m_20189_(), 14, 0.3, 0.4, 0.3, 0.2);
        level.m_5594_(null, body.m_20183_(), SoundEvents.f_12316_,
            SoundSource.NEUTRAL, 0.8F, 1.2F);
    }

    private static void struckOnVegeta(ServerPlayer player, Fight f, boolean ki) {
        // Fists count in the strike and free lessons, ki only in the blast lesson.
        boolean counts = (f.phase == Phase.STRIKE || f.phase == Phase.FREE) && !ki
            || f.phase == Phase.BLAST && ki;
        if (!counts) return;
        FirstClearance.hitTp(player);
        if (f.phase == Phase.STRIKE && ++f.count >= VEGETA_STRIKES) {
            passed(player, f);
        } else if (f.phase == Phase.BLAST && ++f.count >= VEGETA_BLASTS) {
            passed(player, f);
        } else if (f.phase == Phase.FREE) {
            f.hits++;
            freeCheck(player, f);
        }
        progress(player);
    }

    private static void passed(ServerPlayer player, Fight f) {
        DMZSparking.LOGGER.info("[Prologue] {}: partner lesson {} passed.", name(player), f.phase);
        if (f.ground == Ground.DRILL) StartTraining.partnerLessonPassed(player, f.phase);
        else SaiyanPrologue.partnerLessonPassed(player, f.phase);
    }

    /** Passes the free spar once it has all its parts: hits, a block and a dodge. */
    private static void freeCheck(ServerPlayer player, Fight f) {
        if (f.phase == Phase.FREE && freeDone(f.hits, f.blocks, f.evades)) passed(player, f);
    }

    /** Whether the free spar has all its parts. */
    static boolean freeDone(int hits, int blocks, int evades) {
        return hits >= FREE_HITS && blocks >= FREE_BLOCKS && evades >= FREE_EVADES;
    }

    /** Whether the free spar has run out: it has been {@code FREE_GIVE_UP} ticks without passing. */
    static boolean givesUp(long since, long now) {
        return since >= 0 && now - since >= FREE_GIVE_UP;
    }

    /**
     * Whether a dodge happened: a dash between the partner's call and his strike, with the strike
     * neither landed nor blocked.
     */
    static boolean evaded(long calledAt, long strikeAt, long dashedAt, long hitAt, long blockedAt) {
        // The strike must belong to this call, and the dash must lie between call and strike, both
        // ends included. For example, a call at 100 and a strike at 122 (WIND_UP later) accept a
        // dash from 100 to 122. A hit or block in the strike's own tick cancels the dodge.
        return calledAt >= 0 && strikeAt >= calledAt && dashedAt >= calledAt && dashedAt <= strikeAt
            && hitAt != strikeAt && blockedAt != strikeAt;
    }

    /** Records a dash made while the partner's call stands, up to its strike. */
    @SubscribeEvent
    public static void onDash(DMZEvent.PlayerDashEvent event) {
        ServerPlayer player = event.getPlayer();
        Fight f = player == null ? null : FIGHTS.get(player.m_20148_());
        if (f == null || !f.ground.clearance || (f.phase != Phase.EVADE && f.phase != Phase.FREE)
            || f.calledAt < 0) return;
        long now = player.m_284548_().m_46467_();
        // A dash counts from the call on. It counts until the strike once the strike has fallen,
        // and at any time while this call has no strike yet (strikeAt still below calledAt).
        if (now >= f.calledAt && (f.strikeAt < f.calledAt || now <= f.strikeAt)) f.dashedAt = now;
    }

    /** DragonMineZ reports that a player blocked a blow. */
    @SubscribeEvent
    public static void onBlock(DMZEvent.PlayerBlockEvent event) {
        blockedBy(event.getVictim(), event.getAttacker());
    }

    static void blockedBy(ServerPlayer player, LivingEntity by) {
        Fight f = player == null ? null : FIGHTS.get(player.m_20148_());
        if (f == null || by == null || !by.m_20148_().equals(f.body)) return;
        if (f.ground.clearance) {
            DMZSparking.LOGGER.info("[Prologue] {}: DragonMineZ reports a block of the partner's blow ({}).",
                name(player), f.phase);
            guarded(player, f);
            return;
        }
        if (f.phase == Phase.BOUT) {
            // In the bout the block only marks this tick, so the blow's damage is dropped.
            f.blockedAt = player.m_284548_().m_46467_();
            return;
        }
        if (f.phase == Phase.BLOCK) {
            // One guarded blow is counted once, however many reports of it arrive in its tick.
            long now = player.m_284548_().m_46467_();
            if (f.blockedAt == now) return;
            f.blockedAt = now;
        }
        if (f.phase == Phase.BLOCK && ++f.count >= 3) {
            f.phase = Phase.BOUT;
            f.count = 0;
            SaiyanPrologue.show(player, words(f, "bout"));
            DMZSparking.LOGGER.info("[Prologue] {}: spar phase block done - the bout begins.", name(player));
        }
        progress(player);
    }

    /** Counts a guarded blow of the partner in the block or free lesson. */
    private static void guarded(ServerPlayer player, Fight f) {
        f.blockedAt = player.m_284548_().m_46467_();
        if (f.phase == Phase.BLOCK && ++f.count >= VEGETA_BLOCKS) {
            passed(player, f);
        } else if (f.phase == Phase.FREE) {
            f.blocks++;
            freeCheck(player, f);
        }
        progress(player);
    }

    /**
     * Shows how far the pupil is in his lesson: the clearance grounds report to their story, the
     * school shows its own {@link LessonHud}.
     */
    static void progress(ServerPlayer player) {
        Fight f = FIGHTS.get(player.m_20148_());
        if (f == null) return;
        if (f.ground.clearance) {
            // The free spar counts its parts, each capped at what passes it.
            int done = f.phase == Phase.FREE
                ? Math.min(f.hits, FREE_HITS) + Math.min(f.blocks, FREE_BLOCKS)
                    + Math.min(f.evades, FREE_EVADES) : f.count;
            if (f.ground == Ground.DRILL) StartTraining.partnerProgress(player, f.phase, done);
            else SaiyanPrologue.partnerProgress(player, f.phase, done);
            return;
        }
        lesson(player, f);
    }

    /**
     * The school spar's HUD: the phase (strike, block, bout) with its count and total. Before the
     * partner stands in the circle the strike phase shows the walk instead.
     */
    private static void lesson(ServerPlayer player, Fight f) {
        String tail = switch (f.phase) {
            case BLOCK -> "block";
            case BOUT -> "bout";
            default -> "strike";
        };
        int total = f.phase == Phase.BLOCK ? 3
            : f.phase == Phase.BOUT ? 8 : 5;
        // Until a borrowed partner stands in the circle, the strike phase shows the walk in.
        String action = f.phase == Phase.STRIKE && f.arrivedAt < 0
            ? LESSON + "walk" : LESSON + tail;
        LessonHud.show(player, new LessonHud.State(true,
            LESSON + "title." + tail,
            action,
            f.phase == Phase.BLOCK ? "key.dragonminez.block_key" : KEY_ATTACK,
            Math.min(f.count, total), total, false));
    }

    /**
     * Damage to a sparring pupil. The partner's blows are dropped outside the phases meant to hurt;
     * inside them they cost a small share of health at most once a second, and nothing when blocked.
     * A blow that would drop the pupil ends the spar as lost and heals him instead.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Fight f = FIGHTS.get(player.m_20148_());
        if (f == null) return;
        Entity by = event.getSource().m_7639_();
        boolean fromPartner = by != null && by.m_20148_().equals(f.body);
        // The school hurts only in the bout. The clearance grounds hurt in every lesson except
        // strike, blast and wait. Blows in the other lessons are cancelled outright.
        boolean harms = f.phase == Phase.BOUT
            || f.ground.clearance && f.phase != Phase.STRIKE && f.phase != Phase.BLAST && f.phase != Phase.WAIT;
        if (fromPartner && !harms) {
            event.setCanceled(true);
            return;
        }
        if (fromPartner) {
            event.setCanceled(true);
            long now = player.m_284548_().m_46467_();
            // A block reported by DragonMineZ in this same tick turns the blow into a blocked one.
            // This relies on the block event arriving before the damage event in the tick.
            boolean blocked = f.blockedAt == now;
            if (!blocked) f.hitAt = now;
            // The partner may cost health at most once per 20 ticks, one second. Blows inside that
            // window still count as hits but cost nothing.
            boolean spent = now - f.lastHarm < 20L;
            float harm = blocked || spent ? 0F
                : Math.max(1F, player.m_21233_() * 0.04F);
            float before = player.m_21223_();
            float shield = player.m_6103_();
            // Absorption counts toward what the pupil can take. A blow that would use up both
            // health and absorption falls through to the lost spar below instead of being applied.
            if (harm < before + shield) {
                if (harm > 0F) f.lastHarm = now;
                float[] left = IslandSpar.afterHarm(before, shield, harm);
                player.m_7911_(left[1]);
                player.m_21153_(left[0]);
                return;
            }
        } else if (event.getAmount() < player.m_21223_() + player.m_6103_()) {
            return;
        }
        event.setCanceled(true);
        player.m_21153_(player.m_21233_());
        end(player.m_20194_(), player.m_20148_(), "the player dropped");
        SaiyanPrologue.show(player, words(f, "lost"));
        // A trial-student spar ends here. Its story hears nothing of the loss.
        if (f.student != null) return;
        if (f.ground == Ground.SCHOOL) HumanPrologue.sparLost(player);
        else if (f.ground == Ground.DRILL) StartTraining.sparOff(player, "lost");
        else SaiyanPrologue.sparLost(player);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || FIGHTS.isEmpty()) return;
        // The spar is checked once per 10 player ticks, at the end of the tick.
        if (!(event.player instanceof ServerPlayer player) || player.f_19797_ % 10 != 0) return;
        Fight f = FIGHTS.get(player.m_20148_());
        if (f == null) return;
        BlockPos circle = f.centre;
        Entity body = player.m_284548_().m_8791_(f.body);
        String why = null;
        if (!player.m_9236_().m_46472_().equals(f.world)) why = "left the world";
        else if (body == null || !body.m_6084_()) why = "the partner is gone";
        else if (f.ground.clearance
            ? horizontal(player, circle) > 24 * 24
            : player.m_20275_(circle.m_123341_() + 0.5, circle.m_123342_(), circle.m_123343_() + 0.5) > 24 * 24) why = "walked away";
        if (why != null) {
            end(player.m_20194_(), player.m_20148_(), why);
            SaiyanPrologue.show(player, words(f, "off"));
            if (f.student != null) return;
            if (f.ground == Ground.SCHOOL) HumanPrologue.sparOff(player);
            else if (f.ground == Ground.DRILL) StartTraining.sparOff(player, "off");
            else SaiyanPrologue.sparOff(player);
            return;
        }
        // Each check renews the hold HOLD_TICKS (100) ahead. Checks run every 10 ticks, so the
        // hold never lapses while the spar runs.
        standAside(player.m_284548_(), f.standIn,
            player.m_284548_().m_46467_() + HOLD_TICKS, f.centre);
        // This fires only while FREE, and freeSince is set only on entering FREE in setPhase.
        if (f.phase == Phase.FREE && givesUp(f.freeSince, player.m_284548_().m_46467_())) {
            DMZSparking.LOGGER.info("[Prologue] {}: the free spar ran {} s with {} hit(s), {} block(s), {} dodge(s) - not passed, offered again.",
                name(player), FREE_GIVE_UP / 20, f.hits, f.blocks, f.evades);
            end(player.m_20194_(), player.m_20148_(), "the free spar ran out - not passed");
            if (f.ground == Ground.DRILL) {
                StartTraining.freeSparRanOut(player, f.hits, f.blocks, f.evades);
            } else {
                SaiyanPrologue.freeSparRanOut(player, f.hits, f.blocks, f.evades);
            }
        }
    }

    private static double horizontal(ServerPlayer player, BlockPos circle) {
        double dx = player.m_20185_() - (circle.m_123341_() + 0.5);
        double dz = player.m_20189_() - (circle.m_123343_() + 0.5);
        return dx * dx + dz * dz;
    }

    /**
     * The words of a spar line: the ground's keys alone for the clearance grounds; with the
     * partner's name as first argument for the school, and the companion's keys for a trial student.
     */
    private static Component words(Fight f, String tail, Object... args) {
        // Clearance grounds without a trial student take only the given arguments, with no name
        // added.
        if (f.student == null && f.ground != Ground.SCHOOL) {
            return Component.m_237110_(f.ground.key(tail), args);
        }
        // The partner's name leads the arguments.
        Object[] all = new Object[args.length + 1];
        all[0] = partnerName(f);
        System.arraycopy(args, 0, all, 1, args.length);
        return f.student == null
            ? Component.m_237110_(f.ground.key(tail), all)
            : Component.m_237110_("chat.dmzsparking.companion.spar." + tail, all);
    }

    /** The partner's given name, or the school student's general one. */
    private static Component partnerName(Fight f) {
        return f.studentName != null ? f.studentName : Component.m_237115_("entity.dmzsparking.school.schueler");
    }

    /**
     * Ends this player's spar: a set-down body is removed, a borrowed partner walks home to where
     * he stood when the spar began.
     */
    static void end(MinecraftServer server, UUID player, String why) {
        end(server, player, why, false);
    }

    /** With {@code now} a borrowed partner is put at his home at once instead of walking there. */
    private static void end(MinecraftServer server, UUID player, String why, boolean now) {
        Fight f = FIGHTS.remove(player);
        if (f == null) return;
        ServerLevel level = server == null ? null : server.m_129880_(f.world);
        if (level != null) {
            Entity body = level.m_8791_(f.body);
            // Set-down bodies are removed. A borrowed partner (own) is never removed and instead
            // goes home.
            if (body != null && !f.own) body.m_146870_();
            else if (body instanceof SchoolFigure partner) {
                // Words stop with the lesson.
                partner.setSpeech("");
                if (now) setHome(partner, f.home, f.homeYaw);
                else HOMEWARD.put(partner.m_20148_(), new Home(f.home, f.homeYaw, level.m_46467_() + 200L));
            }
            // Releases the residents that stood aside.
            standAside(level, f.standIn, 0, f.centre);
        }
        // Only the school spar shows the lesson HUD.
        ServerPlayer online = f.ground == Ground.SCHOOL && server != null
            ? server.m_6846_().m_11259_(player) : null;
        if (online != null) LessonHud.clear(online);
        DMZSparking.LOGGER.info("[Prologue] {} spar of {} in circle {} ended: {}.",
            f.ground, player, f.circle + 1, why);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        end(event.getEntity().m_20194_(), event.getEntity().m_20148_(), "logged out");
    }

    /** Ends every open spar with the server and puts every borrowed partner straight home. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Copied first, because end() removes entries from FIGHTS while iterating.
        for (UUID player : new ArrayList<>(FIGHTS.keySet())) end(event.getServer(), player, "server stops", true);
        // Partners still walking home are set there now.
        for (Map.Entry<UUID, Home> e : HOMEWARD.entrySet()) {
            if (event.getServer().m_129783_().m_8791_(e.getKey()) instanceof SchoolFigure partner) {
                setHome(partner, e.getValue().at(), e.getValue().yaw());
            }
        }
        HOMEWARD.clear();
    }

    /** Puts the partner at his home spot at once, still and facing as before. */
    private static void setHome(SchoolFigure partner, Vec3 at, float yaw) {
        partner.m_21573_().m_26573_();
        partner.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        partner.m_20256_(Vec3.f_82478_);
        partner.m_146922_(yaw);
        partner.m_5616_(yaw);
        partner.m_5618_(yaw);
    }

    /** Where a borrowed partner walks back to after a spar, and until which tick he may walk. */
    private static final class Home {
        final Vec3 at;
        final float yaw;
        final long until;

        Home(Vec3 at, float yaw, long until) {
            this.at = at;
            this.yaw = yaw;
            this.until = until;
        }

        Vec3 at() { return at; }

        float yaw() { return yaw; }

        long until() { return until; }
    }

    private static final Map<UUID, Home> HOMEWARD = new ConcurrentHashMap<>();
    static final double OUT_OF_SIGHT = 48.0;

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // FIGHTS lives only in memory, so a spar body saved with the world has no fight once the
        // world loads again and is refused. The OWNER tag ties a loaded body to its pupil while
        // his fight still runs.
        if (!event.loadedFromDisk() || !(event.getEntity() instanceof SchoolFigure body)
            || !body.sparBody()) return;
        UUID owner = body.getPersistentData().m_128403_(OWNER)
            ? body.getPersistentData().m_128342_(OWNER) : null;
        Fight f = owner == null ? null : FIGHTS.get(owner);
        if (f == null || !body.m_20148_().equals(f.body)) {
            event.setCanceled(true);
            DMZSparking.LOGGER.info("[Prologue] a spar body without a fight was left in the world - removed on load.");
        }
    }

    /**
     * The spar body's goal: faces its pupil, walks into the circle, acts out the lessons, and walks
     * a borrowed partner home afterwards.
     */
    static final class Bout extends Goal {
        private final SchoolFigure self;
        /**
         * This counts the goal's tick calls. BEAT, the 25-tick swings and the alternation of the
         * free spar are all measured in it.
         */
        private int clock;

        Bout(SchoolFigure self) {
            this.self = self;
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // The goal runs only on the server, and only while the body plays in a spar or walks
            // home.
            return !self.m_9236_().f_46443_
                && (HOMEWARD.containsKey(self.m_20148_()) || ownerOf(self) != null);
        }

        @Override
        public boolean m_8045_() {
            return m_8036_();
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8041_() {
            // No line or walk outlives the goal.
            self.setSpeech("");
            self.m_21573_().m_26573_();
        }

        @Override
        public void m_8037_() {
            ServerPlayer player = ownerOf(self);
            if (player == null) {
                homeward();
                return;
            }
            self.m_21563_().m_24960_(player, 30.0F, 30.0F);
            Phase phase = phaseOf(player);
            double distSq = self.m_20280_(player);
            clock++;
            Fight fight = FIGHTS.get(player.m_20148_());
            if (fight != null && fight.ground.clearance) {
                vegeta(player, fight, distSq);
                return;
            }
            // A borrowed partner walks into the circle before the lessons start.
            if (fight != null && fight.arrivedAt < 0 && !walkIn(player, fight)) return;
            if (phase == Phase.STRIKE) {
                self.m_21573_().m_26573_();
                boolean hint = fight != null && self.m_9236_().m_46467_() - fight.arrivedAt < HINT_TICKS;
                self.setSpeech(hint ? fight.ground.key("hint") : "");
                return;
            }
            if (phase == Phase.BLOCK) {
                self.m_21573_().m_26573_();
                // Calls the guard on the beat, and swings a little later.
                int beat = clock % BEAT;
                if (beat == 0) {
                    Fight f = FIGHTS.get(player.m_20148_());
                    self.setSpeech((f == null ? Ground.SCHOOL : f.ground).key("guard"));
                } else if (beat == 25) {
                    self.setSpeech("");
                    if (distSq <= 9.0) {
                        self.m_6674_(InteractionHand.MAIN_HAND);
                        // A swing refused while the pupil holds his guard counts as a block.
                        if (!self.m_7327_(player) && BlockClick.blocking(player)) blockedBy(player, self);
                    }
                }
                return;
            }
            self.setSpeech("");
            // The bout partner closes to 2 blocks (squared 4) and then swings every 25 ticks.
            if (distSq > 4.0) {
                self.m_21573_().m_5624_(player, 1.6);
            } else {
                self.m_21573_().m_26573_();
                if (clock % 25 == 0) {
                    self.m_6674_(InteractionHand.MAIN_HAND);
                    self.m_7327_(player);
                }
            }
        }

        /**
         * The clearance lessons: the partner stands still in the strike, blast and wait lessons;
         * otherwise he follows the pupil, calls a guard or a wind-up on each beat, strikes after the
         * wind-up, and checks two ticks later whether the pupil dodged.
         */
        private void vegeta(ServerPlayer player, Fight f, double distSq) {
            if (f.phase == Phase.STRIKE || f.phase == Phase.BLAST || f.phase == Phase.WAIT) {
                self.m_21573_().m_26573_();
                self.setSpeech(f.phase == Phase.BLAST ? f.ground.key(BLAST_STANCE) : "");
                return;
            }
            // The partner follows until within 2.5 blocks (squared 6.25).
            if (distSq > 6.25) self.m_21573_().m_5624_(player, 1.2);
            else self.m_21573_().m_26573_();
            long now = self.m_9236_().m_46467_();
            int beat = clock % BEAT;
            // The call comes only on the beat and only when the pupil is within 4 blocks. Calling
            // resets the strike and dash marks for the new round.
            if (beat == 0 && distSq <= 16.0) {
                f.calledAt = now;
                f.strikeAt = -1L;
                f.dashedAt = -1L;
                // The block lesson always calls the guard; the free spar alternates guard and wind-up.
                boolean guard = f.phase == Phase.BLOCK || f.phase == Phase.FREE && clock / BEAT % 2 == 0;
                self.setSpeech(f.ground.key(guard ? "guard" : "windup"));
                DMZSparking.LOGGER.info("[Prologue] {}: partner calls {} ({}, {} blocks).",
                    name(player), guard ? "guard" : "windup", f.phase,
                    String.format(Locale.ROOT, "%.1f", Math.sqrt(distSq)));
            } else if (f.calledAt >= 0 && f.strikeAt < f.calledAt
                && now - f.calledAt >= WIND_UP) {
                f.strikeAt = now;
                self.setSpeech("");
                self.m_6674_(InteractionHand.MAIN_HAND);
                // The blow reaches 3 blocks (squared 9). Out of reach it is swung but never lands.
                boolean landed = distSq <= 9.0 && self.m_7327_(player);
                DMZSparking.LOGGER.info("[Prologue] {}: partner strikes ({}, {} blocks, in reach {}, hurt call {}, blocked this tick {}).",
                    name(player), f.phase,
                    String.format(Locale.ROOT, "%.1f", Math.sqrt(distSq)), distSq <= 9.0, landed, f.blockedAt == now);
                // The check on blockedAt stops a block already reported this tick from being
                // counted a second time.
                if (!landed && distSq <= 9.0 && f.blockedAt != now
                    && f.ground.clearance && BlockClick.blocking(player)) {
                    // A blow in reach refused while the guard is held counts as a block.
                    DMZSparking.LOGGER.info("[Prologue] {}: the blow was refused, the guard held - counted as a block ({}).",
                        name(player), f.phase);
                    guarded(player, f);
                }
            } else if (f.strikeAt >= 0 && now == f.strikeAt + 2) {
                if ((f.phase == Phase.EVADE || f.phase == Phase.FREE) && evaded(f.calledAt, f.strikeAt, f.dashedAt, f.hitAt, f.blockedAt)) {
                    if (f.phase == Phase.EVADE && ++f.count >= VEGETA_EVADES) passed(player, f);
                    else if (f.phase == Phase.FREE) { f.evades++; freeCheck(player, f); }
                    progress(player);
                }
                f.calledAt = -1L;
            }
        }

        /**
         * Walks the partner to the circle's centre. Returns true once he stands there; when the walk
         * takes too long he is set there.
         */
        private boolean walkIn(ServerPlayer player, Fight f) {
            double cx = f.centre.m_123341_() + 0.5;
            double cz = f.centre.m_123343_() + 0.5;
            double dx = self.m_20185_() - cx;
            double dz = self.m_20189_() - cz;
            long now = self.m_9236_().m_46467_();
            // The walk in ends within 1 block of the centre, or after WALK_MOST ticks (200, ten
            // seconds) when the partner is set there.
            if (dx * dx + dz * dz <= 1.0 || now - f.since >= WALK_MOST) {
                self.m_21573_().m_26573_();
                if (dx * dx + dz * dz > 1.0) self.m_6034_(cx, f.centre.m_123342_(), cz);
                f.arrivedAt = now;
                DMZSparking.LOGGER.info("[Prologue] {}: the partner stands in circle {} after {} ticks ({}).",
                    name(player), f.circle + 1, now - f.since,
                    dx * dx + dz * dz > 1.0 ? "set there, the walk ran out" : "walked");
                progress(player);
                return true;
            }
            self.setSpeech("");
            // A new path is asked for only when the last one is finished, so a walk in progress is
            // not restarted every tick.
            if (self.m_21573_().m_26571_()) {
                self.m_21573_().m_26519_(cx, f.centre.m_123342_(), cz, 1.0);
            }
            return false;
        }

        /** Walks a borrowed partner home; once there, or when his time runs out, he is set there. */
        private void homeward() {
            Home home = HOMEWARD.get(self.m_20148_());
            if (home == null) return;
            self.setSpeech("");
            double dx = self.m_20185_() - home.at().f_82479_;
            double dz = self.m_20189_() - home.at().f_82481_;
            // The partner counts as home within 0.6 blocks (squared 0.36), or once the time from
            // end() has passed.
            if (dx * dx + dz * dz <= 0.36 || self.m_9236_().m_46467_() >= home.until()) {
                HOMEWARD.remove(self.m_20148_());
                setHome(self, home.at(), home.yaw());
            } else if (self.m_21573_().m_26571_()) {
                self.m_21573_().m_26519_(home.at().f_82479_, home.at().f_82480_, home.at().f_82481_, 1.0);
            }
        }
    }

    /** Self-checks of the spar rules; returns what is wrong, empty when all hold. */
    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        UUID pupil = new UUID(9, 1), body = new UUID(9, 2), other = new UUID(9, 3);
        // The probe is put into the shared FIGHTS under fixed UUIDs and removed again before any
        // result is judged.
        Fight probe = new Fight(body, 0, Ground.values()[0], Level.f_46428_, BlockPos.f_121853_, List.of());
        FIGHTS.put(pupil, probe);
        boolean strikes = pupil.equals(hitPupil(body)) && hitPupil(other) == null;
        boolean partnerFights = fighting(body) && !fighting(other);
        probe.phase = Phase.BLOCK;
        boolean blockIsNone = hitPupil(body) == null;
        probe.phase = Phase.BLAST;
        boolean blast = pupil.equals(hitPupil(body));
        FIGHTS.remove(pupil);
        boolean over = hitPupil(body) == null;
        if (!partnerFights || fighting(body))
            wrong.add("the school's partner is not in his fight while it runs, or still in it after");
        if (!strikes || !blockIsNone || !blast || !over
            || hitPhase(Phase.EVADE) || hitPhase(Phase.WAIT) || !hitPhase(Phase.FREE)
            || !hitPhase(Phase.BOUT))
            wrong.add("a tutorial body could be struck as a foe outside its pupil's hit lesson, by another player or after it - or not within it");
        if (freeCircle(Set.of(), 3) != 0
            || freeCircle(Set.of(0), 3) != 1
            || freeCircle(Set.of(0, 2), 3) != 1
            || freeCircle(Set.of(0, 1, 2), 3) != -1)
            wrong.add("the circles are not given out one each, or a fourth player gets one");
        if (freeCircle(Set.of(), 1) != 0 || freeCircle(Set.of(0), 1) != -1)
            wrong.add("Vegeta's training ground takes a second spar at once");
        // A resident in sight of the circle walks out of it; one out of sight is left where it is.
        Vec3 near = awayFrom(BlockPos.f_121853_, new Vec3(10.5, 64.0, 0.5));
        Vec3 onIt = awayFrom(BlockPos.f_121853_, new Vec3(0.5, 64.0, 0.5));
        if (near == null || near.f_82479_ < OUT_OF_SIGHT
            || Math.abs(near.f_82481_ - 0.5) > 1.0e-6 || near.f_82480_ != 64.0
            || onIt == null || Math.hypot(onIt.f_82479_ - 0.5, onIt.f_82481_ - 0.5) < OUT_OF_SIGHT
            || awayFrom(BlockPos.f_121853_, new Vec3(60.5, 64.0, 0.5)) != null)
            wrong.add("a held resident in sight of the spar circle does not walk out of it, or one out of sight is moved");
        if (SchoolPlan.CIRCLES.size() != 3)
            wrong.add("the school has not three circles");
        if (!"prologue.dmzsparking.human.spar.won".equals(Ground.SCHOOL.key("won"))
            || !"prologue.dmzsparking.vegeta.spar.won".equals(Ground.VEGETA.key("won")))
            wrong.add("a spar ground speaks another ground's words");
        if (!Residents.held(100, 99) || Residents.held(100, 100) || Residents.held(0, 5))
            wrong.add("a resident's hold does not end at its time, or a released one stays held");
        // A dodge counts only for a dash between the call and the strike, with the strike neither
        // landed nor blocked.
        if (!evaded(100, 122, 110, -1, -1) || evaded(100, 122, 99, -1, -1)
            || evaded(100, 122, 123, -1, -1) || evaded(100, 122, 110, 122, -1) || evaded(100, 122, 110, -1, 122)
            || evaded(-1, 122, 110, -1, -1) || evaded(100, 122, -1, -1, -1) || !evaded(100, 122, 122, 90, 50))
            wrong.add("a dodge counts without a dash in the window, or with the blow landed or blocked");
        // The free spar passes at its numbers exactly and runs out at its time exactly.
        if (!freeDone(4, 1, 1) || freeDone(3, 1, 1) || freeDone(9, 0, 3) || freeDone(9, 3, 0)
            || !givesUp(0, 1800) || givesUp(0, 1799) || givesUp(-1, 99999))
            wrong.add("the free spar is not done exactly at four hits, a block and a dodge, or does not end after 90 s");
        // The school lesson names its partner first; Vegeta's words take no name.
        Fight school = new Fight(body, 0, Ground.SCHOOL, Level.f_46428_, BlockPos.f_121853_, List.of());
        school.studentName = Component.m_237113_("Kenji");
        Component start = words(school, "start", 2);
        Component vegeta = words(new Fight(body, 0, Ground.VEGETA, Level.f_46428_, BlockPos.f_121853_, List.of()), "won");
        if (!(start.m_214077_() instanceof TranslatableContents t)
            || !Ground.SCHOOL.key("start").equals(t.m_237508_())
            || t.m_237523_().length != 2
            || !(t.m_237523_()[0] instanceof Component n) || !"Kenji".equals(n.getString())
            || !(vegeta.m_214077_() instanceof TranslatableContents v) || v.m_237523_().length != 0)
            wrong.add("the school's spar does not name its partner first, or Vegeta's words changed");
        return wrong;
    }

    private static String name(ServerPlayer player) { return player.m_36316_().getName(); }
}
