package com.nornelio.dmzsparking.story;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.form.SparkingServerConfig;
import com.nornelio.dmzsparking.hud.StatusBoard;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * What a classic encounter's ending asks beyond the threshold in {@link ClassicEnds}:
 * a role that has to be fulfilled before the enemy may fall.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class EndRoles {
    /** Longest pause (ticks) between two blows that still counts towards the charge. */
    static final int PAUSE = 60;
    /** Health fraction below which a role starts. */
    static final double START = 0.5;
    /** Health fraction below which a finishing role starts. */
    static final double FINISH_START = 0.15;
    /** Health fraction an enemy gets back after a missed opening. */
    static final double RECOVER = 0.25;

    private EndRoles() {
    }

    /** How an ending is earned. */
    public enum Role {
        /** Blows, with pauses capped, until the charge is full. */
        PRESSURE,
        /** One blow opens, the next one ends it while the opening lasts. */
        OPENING,
        /** The party's blow has to follow an ally's blow closely. */
        TOGETHER,
        /** Players charging their ki near the charger fill the charge. */
        ENERGY,
        /** The enemy falls once below {@link #FINISH_START}; the speaker calls the finish. */
        FINISH
    }

    /**
     * Who carries a role for a quest: the speaking name (display only) and the figure
     * that charges, if any.
     */
    record Cast(Role role, String speaker, String charger) {
    }

    /** Quests whose start is already told by their own scene. */
    static final Set<String> SCENE_STARTS = Set.of("saiyan_saga:1");
    /** Minimum ticks between two hints. */
    static final int HINT_GAP = 100;
    /** How close a giver has to stand to the charger. */
    static final double REACH = 8.0;
    /** Ticks between two energy tests, and the charge each test gives. */
    static final int STEP = 10;

    /** The table - one place that decides who carries which role. */
    static Cast castFor(String questKey) {
        if (questKey == null) return null;
        // Keys whose number is positive are looked up by their id. A null key has no role.
        String q = SuperScenes.number(questKey) > 0 ? SuperScenes.id(questKey) : questKey;
        return switch (q) {
            case "saiyan_saga:1" -> new Cast(Role.PRESSURE, "Piccolo", "saiyan.piccolo");
            case "dmzsparking_s4_black:7" -> new Cast(Role.FINISH, "Beerus", null);
            // The charger matters only to charging(), not to whether the enemy may fall.
            case "dmzsparking_s4_black:12" -> new Cast(Role.FINISH, "Trunks", "super.ftrunks_ssj");
            case "dmzsparking_s7_superhero:5" -> new Cast(Role.FINISH, "Gohan", null);
            case "dmzsparking_s2_rof:4" -> new Cast(Role.FINISH, "Tagoma", null);
            case "dmzsparking_s2_rof:5" -> new Cast(Role.FINISH, "Vegeta", null);
            case "dmzsparking_s2_rof:8" -> new Cast(Role.FINISH, "Goku", null);
            case "dmzsparking_s5_top:22" -> new Cast(Role.FINISH, "Frieza", null);
            case "dmzsparking_s5_top:32" -> new Cast(Role.FINISH, "Vegeta", null);
            case "dmzsparking_s5_top:35" -> new Cast(Role.FINISH, "Android 17", null);
            case "android_saga:1" -> new Cast(Role.FINISH, "Trunks", null);
            case "android_saga:5" -> new Cast(Role.FINISH, "Vegeta", null);
            case "android_saga:15" -> new Cast(Role.FINISH, "Gohan", null);
            case "future_saga:6" -> new Cast(Role.FINISH, "Trunks", null);
            case "buu_saga:34" -> new Cast(Role.FINISH, "Goku", null);
            case "daima_saga:17" -> new Cast(Role.FINISH, "Goku", null);
            case "gt_saga:21" -> new Cast(Role.FINISH, "Goku", null);
            case "gt_saga:30" -> new Cast(Role.FINISH, "Goku", null);
            case "gt_saga:32" -> new Cast(Role.FINISH, "Goku", null);
            case "gt_saga:33" -> new Cast(Role.FINISH, "Goku", null);
            case "gt_saga:34" -> new Cast(Role.FINISH, "Goku", null);
            case "gt_saga:35" -> new Cast(Role.FINISH, "Goku", null);
            case "gt_saga:37" -> new Cast(Role.FINISH, "Goku", null);
            case "gt_saga:46" -> new Cast(Role.FINISH, "Goku", null);
            default -> null;
        };
    }

    public static Role roleFor(String questKey) {
        Cast c = castFor(questKey);
        return c == null ? null : c.role();
    }

    /**
     * The role numbers, read once per moment they are needed and passed to every
     * decision, so one decision never mixes values from two config reloads.
     */
    record Values(int pressure, int opening, int together, int energy) {
        static Values now() {
            // -1 marks a together ending that needs no ally's blow.
            return new Values(SparkingServerConfig.rolePressureTicks(),
                    SparkingServerConfig.roleOpeningTicks(),
                    SparkingServerConfig.alliesFight()
                            ? SparkingServerConfig.roleTogetherTicks() : -1, // no allied fighting: no shared blow needed
                    SparkingServerConfig.roleEnergyTicks());
        }

        /** Per level: where allies do not fight, a together ending needs no ally's blow. */
        static Values now(Level level) {
            Values v = now();
            // The level can only switch the together requirement off, never on.
            return AllyFight.fightsIn(level) ? v : new Values(v.pressure(), v.opening(), -1, v.energy());
        }
    }

    /** The charge after a blow at {@code now}, given {@code lastHit} was the one before. */
    static long pressure(long progress, long lastHit, long now) {
        // Each blow adds the ticks since the previous counting blow, capped at PAUSE and never
        // negative. For example, a last hit at 100 and a blow at 400 add 60, and a further blow at
        // 420 adds 20, giving a charge of 80.
        return progress + Math.max(0L, Math.min(now - lastHit, PAUSE));
    }

    /** Is the opening open on this tick - not yet on the tick it opened. */
    static boolean open(long openedAt, long until, long now) {
        // Open from the tick after it opened up to and including until. For example, opened at
        // 1000 with until 1060, it is open on ticks 1001 to 1060, so a second blow on tick 1000
        // cannot use it.
        return openedAt >= 0 && now > openedAt && now <= until;
    }

    /** Was an ally's blow close enough in front of this one? */
    static boolean together(long lastAlly, long now, int reach) {
        // The reach is inclusive. With an ally's blow at 500 and a reach of 40, a blow at 540
        // counts and one at 541 does not. A time earlier than the ally's blow never counts.
        return lastAlly >= 0 && now >= lastAlly && now - lastAlly <= reach;
    }

    /** Where one enemy stands in its role - kept in memory only. */
    static final class State {
        final Cast cast;
        /** Whose encounter this is. */
        final String owner;
        /** The enemy's quest, for its call. */
        String quest;
        /** The enemy's dimension, to find it again on the server tick. */
        ResourceKey<Level> dimension;
        /** When the role started; -1 = not yet. */
        long started = -1;
        /** The last counting blow (the pause measures against it). */
        long lastHit = -1;
        long progress;
        /** Opening: when it opened, -1 = closed. */
        long openedAt = -1;
        long until = -1;
        long lastAlly = -1;
        /** When a hint was last given - no hint twice within {@link #HINT_GAP}. */
        long lastHint = Long.MIN_VALUE / 2;
        /** The ending was announced once: after that the role has nothing to say. */
        boolean announced;
        /** What is to be said on the current blow, set by {@link #judge}. */
        Say said = Say.NONE;

        State(Cast cast, String owner) {
            this.cast = cast;
            this.owner = owner;
        }
    }

    /** What the role's speaker says beyond the verdict. */
    enum Say {
        NONE,
        /** The role begins. */
        START,
        /** The enemy is held at its threshold. */
        HELD,
        /** The charge is full. */
        READY,
        /** The opening is open. */
        NOW,
        /** The opening was missed and the enemy recovered. */
        RECOVERED,
        /** Energy: not enough is being given. */
        MORE
    }

    /** Is the role done, so the enemy may fall? */
    static boolean ready(State s, long now, Values v) {
        return switch (s.cast.role()) {
            case PRESSURE -> s.started >= 0 && s.progress >= v.pressure();
            case ENERGY -> s.started >= 0 && s.progress >= v.energy();
            // A negative together value means no ally's blow is needed, so the ending is always
            // ready.
            case TOGETHER -> v.together() < 0 || together(s.lastAlly, now, v.together());
            case OPENING -> open(s.openedAt, s.until, now);
            // The enemy is never held. FINISH only changes when the call comes, via FINISH_START.
            case FINISH -> true;
        };
    }

    /** Finishing calls by quest - the English fallback for {@link #callKey}. */
    static final Map<String, String> CALLS = Map.ofEntries(
            Map.entry("dmzsparking_s4_black:7",
                    "Hold him there, mortal. A God of Destruction does not need a second try."),
            Map.entry("dmzsparking_s4_black:12",
                    "Everyone's energy is flowing into my sword... keep Zamasu busy!"),
            Map.entry("dmzsparking_s7_superhero:5",
                    "Hold it still for me - one Special Beam Cannon, straight through its core!"),
            Map.entry("dmzsparking_s2_rof:4",
                    "Hmph. Keep at him, child. I will deal with what is left of him."),
            Map.entry("dmzsparking_s2_rof:5",
                    "Keep him busy - and keep your body to yourself. This one is mine."),
            Map.entry("dmzsparking_s2_rof:8",
                    "Hold him there - one more Kamehameha, and this time he doesn't get to finish!"),
            Map.entry("dmzsparking_s5_top:22",
                    "My lesser copy is tiring. Keep him at the edge - I'll do the rest."),
            Map.entry("dmzsparking_s5_top:32",
                    "Keep him busy... everything I have goes into one blast!"),
            Map.entry("dmzsparking_s5_top:35",
                    "Keep Jiren busy. When I'm ready, we push him over the edge."),
            Map.entry("android_saga:1", "Keep him on the ground for me - my sword does the rest."),
            Map.entry("android_saga:5", "Keep that machine busy. One Big Bang Attack and it's scrap."),
            Map.entry("android_saga:15",
                    "Dad is with me... Keep Cell busy - one more Kamehameha, with everything I have!"),
            Map.entry("future_saga:6",
                    "Don't give him a moment to regenerate - one clean cut and he's gone for good."),
            Map.entry("buu_saga:34",
                    "Keep Buu busy! The whole world is giving me its energy - just a little longer!"),
            Map.entry("daima_saga:17", "Keep him busy down there - I need one clean shot at the giant."),
            Map.entry("gt_saga:21",
                    "Hold Baby there - one ten-times Kamehameha, and he's out of Vegeta for good."),
            Map.entry("gt_saga:30", "Keep Super 17 busy - everything I have goes into one fist!"),
            Map.entry("gt_saga:32", "Stay out of his smog and keep Haze busy - one blast ends him."),
            Map.entry("gt_saga:33", "Mind the lightning, keep Rage busy - I'll end him with one blast."),
            Map.entry("gt_saga:34", "Keep her busy - one blast, and that's the end of her wind."),
            Map.entry("gt_saga:35", "That's for Pan. Keep Naturon busy - one blast and he's done."),
            Map.entry("gt_saga:37", "Keep Eis busy - one Dragon Fist and the cold is over."),
            Map.entry("gt_saga:46", "The whole universe is sending its energy... keep Omega busy!"));

    /** The translation key of a quest's finishing call. */
    static String callKey(String quest) {
        // For example, gt_saga:21 becomes role.finish.gt_saga.21. The quest must not be null.
        return "role.finish." + quest.replace(':', '.');
    }

    /**
     * Decides one blow: it may start or advance the role, and the verdict DOWN is
     * turned into BLOCK while the role is not done.
     */
    static ClassicEnds.Verdict judge(State s, ClassicEnds.Verdict verdict, boolean counts,
                                     boolean wasAlly, boolean under, long now, Values v) {
        s.said = Say.NONE;
        if (wasAlly) s.lastAlly = now;
        Role role = s.cast.role();
        if (counts) {
            // OPENING never sets started; its progress lives in openedAt/until instead. A role
            // starts only on a counting blow that leaves health at or below the start fraction.
            if (s.started < 0 && under && role != Role.OPENING) {
                // The first counting blow below the start fraction begins the role.
                s.started = now;
                s.lastHit = now;
                s.said = Say.START;
            } else if (s.started >= 0 && (role == Role.PRESSURE || role == Role.FINISH)) {
                s.progress = pressure(s.progress, s.lastHit, now);
                s.lastHit = now;
            }
            // Only a counting blow uses the opening, and it returns DOWN even when the incoming
            // verdict was PASS or BLOCK, so any light blow ends the fight.
            if (role == Role.OPENING && open(s.openedAt, s.until, now)) {
                // Both fields are cleared so that recovers() does not later report this used
                // opening as missed.
                s.until = -1;
                s.openedAt = -1;
                return ClassicEnds.Verdict.DOWN; // the blow into the opening ends the fight
            }
        }
        // Non-fatal verdicts pass unchanged. Only PRESSURE announces readiness here; ENERGY
        // announces it in give().
        if (verdict != ClassicEnds.Verdict.DOWN) {
            if (role == Role.PRESSURE && !s.announced && ready(s, now, v)) {
                s.announced = true;
                s.said = Say.READY;
            }
            return verdict;
        }
        if (ready(s, now, v)) return verdict;            // role done: down is allowed
        // Every fatal blow that is not let through (re)opens the window for v.opening() ticks from
        // now. A second DOWN on the same tick sets the same values again.
        if (role == Role.OPENING) {
            s.openedAt = now;                            // at the threshold - the opening opens now
            s.until = now + v.opening();
            s.said = Say.NOW;
        } else if (s.said == Say.NONE && now - s.lastHint >= HINT_GAP) {
            s.said = Say.HELD;
        }
        return ClassicEnds.Verdict.BLOCK;
    }

    /** Did this opening close unused by this tick? Then it is reset. */
    static boolean recovers(State s, long now) {
        // Reports a missed opening exactly once. With until 1060 it is true at 1061, then the
        // reset makes it false at 1062.
        if (s.until >= 0 && now > s.until) {
            s.until = -1;
            s.openedAt = -1;
            return true;
        }
        return false;
    }

    /** One energy test: while players give, the charge grows by {@link #STEP}. */
    static Say give(State s, boolean standsByIt, long now, Values v) {
        // Tests run every STEP ticks and each adds STEP, so progress counts the ticks players
        // spent giving. An energy value of 200 needs 20 successful tests. Nothing is added after
        // the announcement.
        if (s.cast.role() != Role.ENERGY || s.started < 0 || !standsByIt || s.announced) return Say.NONE;
        s.progress += STEP;
        if (ready(s, now, v)) {
            s.announced = true;
            return Say.READY;
        }
        return Say.NONE;
    }

    /**
     * Keyed by the enemy's UUID. Entries live only in memory and are dropped when the enemy is
     * gone or down, or when the server stops.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    /** Bodies currently shown charging their ki. */
    private static final Set<UUID> CHARGING = ConcurrentHashMap.newKeySet();

    /** Every blow against an enemy with a role passes here; the role decides the verdict. */
    static ClassicEnds.Verdict onBlow(ServerLevel level, LivingEntity figure, String questKey,
                                      Entity cause, boolean counts, float amount,
                                      ClassicEnds.Verdict verdict) {
        Cast cast = castFor(questKey);
        if (cast == null) return verdict;
        String owner = figure.getPersistentData().m_128461_("dmz_quest_owner");
        // Cast and owner are fixed by the first blow; later blows keep them. The quest and
        // dimension are refreshed on every blow.
        State s = STATES.computeIfAbsent(figure.m_20148_(), id -> new State(cast, owner));
        // Normalised the same way as castFor, so the quest matches the keys of CALLS.
        s.quest = SuperScenes.number(questKey) > 0 ? SuperScenes.id(questKey) : questKey;
        s.dimension = level.m_46472_();
        UUID endingOwner = ClassicEnds.ownerId(figure);
        // Only an ally fighting for the ending's owner counts as an ally.
        AllyRules.Side side = cause == null ? null
                : AllyFight.SIDES.sideOf(cause.m_20148_());
        // If the ending has no owner, equals(null) is false and no blow counts as an ally's.
        boolean isAlly = side != null && side.owner.equals(endingOwner);
        long now = level.m_46467_();
        // Health after this blow against the body's maximum.
        boolean under = figure.m_21223_() - amount <= figure.m_21233_()
                * (cast.role() == Role.FINISH ? FINISH_START : START);
        ClassicEnds.Verdict judged = judge(s, verdict, counts, isAlly, under, now, Values.now(level));
        // Compared with the key as passed in, not the normalised quest.
        if (s.said == Say.START && SCENE_STARTS.contains(questKey)) {
            // This fight's start is already told by its own scene.
            s.said = Say.NONE;
        }
        say(level, figure, s, s.said, now);
        if (verdict == ClassicEnds.Verdict.DOWN && judged == ClassicEnds.Verdict.BLOCK) {
            DMZSparking.LOGGER.info("[Story] {} ({}) held at its threshold - role {} not done (charge {}, ally {} ticks ago).",
                    figure.m_6095_().m_20675_(), questKey, cast.role(),
                    s.progress, s.lastAlly < 0 ? "never" : (now - s.lastAlly));
        } else if (judged == ClassicEnds.Verdict.DOWN) {
            DMZSparking.LOGGER.info("[Story] {} ({}) - role {} done (charge {}).",
                    figure.m_6095_().m_20675_(), questKey, cast.role(), s.progress);
        }
        // Uses the level-free values, which is fine because the pressure number does not depend on
        // the level.
        if (cast.role() == Role.PRESSURE && s.started >= 0 && counts && !s.announced) {
            bar(level, figure, s, s.progress, Values.now().pressure());
        }
        return judged;
    }

    /** May this enemy fall now? If not, the speaker says why, at most once per hint gap. */
    static boolean mayFall(LivingEntity figure, String questKey) {
        Cast cast = castFor(questKey);
        if (cast == null) return true;
        State s = STATES.get(figure.m_20148_());
        // With no state yet (no blow seen), the enemy may not fall unless the role is FINISH or
        // TOGETHER without allies. Both ready() and the hint need a state.
        boolean charged = s != null && ready(s, figure.m_9236_().m_46467_(), Values.now(figure.m_9236_()));
        if (!charged && figure.m_9236_() instanceof ServerLevel sl) {
            // A state is created here if needed, so the hint spacing holds from the first refused
            // fall.
            State seated = s != null ? s
                    : STATES.computeIfAbsent(figure.m_20148_(), id -> new State(cast,
                    figure.getPersistentData().m_128461_("dmz_quest_owner")));
            if (seated.dimension == null) seated.dimension = sl.m_46472_();
            long now = sl.m_46467_();
            if (now - seated.lastHint >= HINT_GAP) {
                say(sl, figure, seated, Say.HELD, now);
            }
        }
        return charged;
    }

    /** Is this body the charger of a role that has started? */
    static boolean charging(Entity figure) {
        // The stored cast has the form owner + ":" + charger. An empty value means the body is no
        // charger. Any started role with that charger for that owner counts.
        String dying = figure.getPersistentData().m_128461_("dmzsparking.classicCast");
        if (dying.isEmpty()) return false;
        for (State s : STATES.values()) {
            String need = s.cast.charger();
            if (need != null && s.started >= 0 && dying.equals(s.owner + ":" + need)) return true;
        }
        return false;
    }

    /** Turns a saga body's ki charge display on or off, only when it changes. */
    static void showCharge(Entity figure, boolean on) {
        if (figure instanceof DBSagasEntity db) {
            if (on) {
                // Set.add and remove return true only on a change, so setKiCharge is called only
                // when the display actually flips.
                if (CHARGING.add(figure.m_20148_())) db.setKiCharge(true);
            } else if (CHARGING.remove(figure.m_20148_())) {
                db.setKiCharge(false);
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the END phase, and does nothing while no enemy has a role.
        if (event.phase != TickEvent.Phase.END || STATES.isEmpty()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // Read once per tick for every enemy.
        Values v = Values.now();
        // Iterates a copy so states can be removed during the loop.
        for (var e : List.copyOf(STATES.entrySet())) {
            State s = e.getValue();
            ServerLevel figureLevel = s.dimension == null ? null : server.m_129880_(s.dimension);
            Entity figure = figureLevel == null ? null : figureLevel.m_8791_(e.getKey());
            // An enemy that cannot be found in its stored dimension is treated as gone, so its
            // state is dropped too.
            if (!(figure instanceof LivingEntity body) || !body.m_6084_() || ClassicEnds.isDown(body)) {
                // The enemy is gone or down: its state goes with it.
                STATES.remove(e.getKey());
                continue;
            }
            long now = figureLevel.m_46467_();
            // Opening missed: the enemy recovers to at least RECOVER of its health.
            if (s.cast.role() == Role.OPENING && recovers(s, now)) {
                // Health is only raised, never lowered. For example, with max 1000 and health 80,
                // it goes to 250, while health of 400 stays 400.
                body.m_21153_(Math.max(body.m_21223_(), (float) (body.m_21233_() * RECOVER)));
                say(figureLevel, body, s, Say.RECOVERED, now);
                DMZSparking.LOGGER.info("[Story] {} - the opening was missed, the enemy is back at {} %.",
                        body.m_6095_().m_20675_(),
                        Math.round(RECOVER * 100));
            }
            // Energy: every STEP ticks, players charging near the charger give.
            if (s.cast.role() == Role.ENERGY && s.started >= 0 && !s.announced
                    && now % STEP == 0) {
                boolean standing = givers(figureLevel, body, s) > 0;
                Say said = give(s, standing, now, v);
                say(figureLevel, body, s, said, now);
                if (standing) {
                    bar(figureLevel, body, s, s.progress, v.energy());
                } else if (now - s.lastHint >= HINT_GAP * 3L) {
                    say(figureLevel, body, s, Say.MORE, now);
                }
            }
        }
    }

    /** How many of the owner's party charge their ki within reach of the charger (or the enemy). */
    private static int givers(ServerLevel level, LivingEntity figure, State s) {
        UUID owner = ClassicEnds.ownerId(figure);
        Entity charger = owner == null ? null : ClassicScenes.figure(level, owner + ":" + s.cast.charger());
        // Without the charger, distance is measured to the enemy.
        Entity stand = charger != null ? charger : figure;
        int n = 0;
        for (ServerPlayer p : level.m_6907_()) {
            if (StoryController.fightsFor(p, s.owner)
                    && p.m_20270_(stand) <= REACH) {
                StatsData sd = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
                // A player without the stats capability is not counted.
                if (sd != null && sd.getStatus().isChargingKi()) n++;
            }
        }
        return n;
    }

    /** Speaks the role's line to the encounter's owner. */
    private static void say(ServerLevel level, LivingEntity figure, State s, Say said, long now) {
        if (said == null || said == Say.NONE) return;
        // Without an online owner nothing is said.
        ServerPlayer owner = ClassicEnds.ownerOf(level.m_7654_(), figure);
        // With the owner offline, lastHint stays unchanged, so the hint is tried again at the next
        // chance.
        if (owner == null) return;
        // Set even when the role has no line for this Say (FINISH HELD, for instance), which still
        // spaces the hints.
        s.lastHint = now;
        // The speaker's name is display only; the key depends on the role.
        String who = s.cast.speaker();
        String role = s.cast.role().name().toLowerCase(Locale.ROOT);
        Component line = switch (said) {
            case START -> switch (s.cast.role()) {
                case PRESSURE -> ClassicScenes.line("role.pressure.start", who,
                        "I need time to gather it - keep him busy! Don't let up, not for a moment!");
                case TOGETHER -> ClassicScenes.line("role.together.start", who,
                        "We finish this together - bring him to me and strike when I strike!");
                case ENERGY -> ClassicScenes.line("role.energy.start", who,
                        "Give me your energy! Stand by me and charge your ki - everything you have!");
                case FINISH -> call(s, who);
                // OPENING never starts (see judge), so it has no start line.
                case OPENING -> null;
            };
            case HELD -> switch (s.cast.role()) {
                case PRESSURE -> ClassicScenes.line("role.pressure.held", who,
                        "Not yet - keep hitting him, I'm almost there!");
                case TOGETHER -> ClassicScenes.line("role.together.held", who,
                        "Not alone - hit him right after I do!");
                case ENERGY -> ClassicScenes.line("role.energy.held", who,
                        "Not yet - come here and charge your ki!");
                case OPENING, FINISH -> null;
            };
            case READY -> ClassicScenes.line("role." + role + ".ready", who,
                    "It's ready! Now bring him down!");
            case NOW -> ClassicScenes.line("role.opening.now", who, "Now! He's open - hit him!");
            case RECOVERED -> ClassicScenes.line("role.opening.recovered", null,
                    "Too late - he has caught himself. Wear him down again.");
            case MORE -> ClassicScenes.line("role.energy.more", who, "More - stand by me and charge your ki!");
            case NONE -> null;
        };
        if (line != null) ClassicScenes.say(level, figure.m_20182_(), owner, line);
    }

    /** The finishing call of the state's quest, or null if it has none. */
    private static Component call(State s, String who) {
        String english = s.quest == null ? null : CALLS.get(s.quest);
        return english == null ? null : ClassicScenes.line(callKey(s.quest), who, english);
    }

    /** Shows the charge as a percentage board to the owner's party near the enemy. */
    private static void bar(ServerLevel level, LivingEntity figure, State s, long progress, int full) {
        // Math.max(1, full) avoids dividing by zero when the configured value is 0, and the result
        // is capped at 100. For example, a charge of 80 of 240 gives 33.
        int pct = (int) Math.min(100, Math.round(100.0 * progress / Math.max(1, full)));
        var board = StatusBoard.percent(
                StatusBoard.title("charge"), figure.m_5446_(), pct / 100F);
        for (ServerPlayer p : level.m_6907_()) {
            // Only party members within 64 blocks of the enemy see the board.
            if (StoryController.fightsFor(p, s.owner) && p.m_20270_(figure) <= 64) {
                StatusBoard.show(p, board);
            }
        }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // The static maps would otherwise carry enemy states into the next server started in the
        // same process.
        STATES.clear();
        CHARGING.clear();
    }

    /** Checks the role table and the role rules; returns one complaint per failure. */
    public static List<String> selfTest() {
        List<String> complaints = new ArrayList<>();
        ClassicEnds.Verdict down = ClassicEnds.Verdict.DOWN;
        ClassicEnds.Verdict pass = ClassicEnds.Verdict.PASS;
        ClassicEnds.Verdict block = ClassicEnds.Verdict.BLOCK;
        // Fixed test numbers, so the checks do not depend on the live config.
        Values v = new Values(240, 60, 40, 200); // pressure / opening / together / energy (ticks)

        // ----- the table: who carries which role -----
        Object[][] ends = {
                {"saiyan_saga:1", Role.PRESSURE, "Raditz"},
                {"dmzsparking_s4_black:12", Role.FINISH, "Fused Zamasu"},
                {"dmzsparking_s4_black:7", Role.FINISH, "Zamasu"},
                {"dmzsparking_s7_superhero:5", Role.FINISH, "Cell Max"},
                {"dmzsparking_s2_rof:4", Role.FINISH, "Shisami"},
                {"dmzsparking_s2_rof:5", Role.FINISH, "Ginyu"},
                {"dmzsparking_s2_rof:8", Role.FINISH, "Golden Frieza"},
                {"dmzsparking_s5_top:22", Role.FINISH, "Frost"},
                {"dmzsparking_s5_top:32", Role.FINISH, "Toppo"},
                {"dmzsparking_s5_top:35", Role.FINISH, "Jiren"},
                {"android_saga:1", Role.FINISH, "Mecha Frieza"},
                {"android_saga:5", Role.FINISH, "Android 19"},
                {"android_saga:15", Role.FINISH, "Cell"},
                {"future_saga:6", Role.FINISH, "the future's Cell"},
                {"buu_saga:34", Role.FINISH, "Kid Buu"},
                {"daima_saga:17", Role.FINISH, "Gomah"},
                {"gt_saga:21", Role.FINISH, "Baby"},
                {"gt_saga:30", Role.FINISH, "Super 17"},
                {"gt_saga:32", Role.FINISH, "Haze Shenron"},
                {"gt_saga:33", Role.FINISH, "Rage Shenron"},
                {"gt_saga:34", Role.FINISH, "Oceanus Shenron"},
                {"gt_saga:35", Role.FINISH, "Naturon Shenron"},
                {"gt_saga:37", Role.FINISH, "Eis Shenron"},
                {"gt_saga:46", Role.FINISH, "Omega Shenron"},
        };
        for (Object[] e : ends) {
            String q = (String) e[0];
            Cast c = castFor(q);
            if (c == null || c.role() != e[1]
                    || ClassicEnds.endFor(q) != ClassicEnds.End.FELLED_BY_OTHER
                    // A pressure role needs a charging figure, a finishing role a call.
                    || (c.role() == Role.PRESSURE && c.charger() == null)
                    || (c.role() == Role.FINISH && !CALLS.containsKey(q))) {
                complaints.add("roles: " + e[2] + " (" + q + ") lacks its role " + e[1]
                        + ", its figure's ending, its charging figure or its call");
            }
        }
        // FINISH: the call comes only below 15 %, and the enemy is never held.
        State fin = new State(new Cast(Role.FINISH, "Goku", null), "o");
        // Blow at 10 above 15 % does not start the role. Blow at 20 under it gives START. A fatal
        // blow falls both after the start and with no start at all.
        if (judge(fin, pass, true, false, false, 10, v) != pass || fin.started >= 0
                || judge(fin, pass, true, false, true, 20, v) != pass || fin.said != Say.START
                || judge(fin, down, true, false, true, 30, v) != down
                || judge(new State(new Cast(Role.FINISH, "Goku", null), "o"), down, true, false, true, 5, v) != down) {
            complaints.add("roles FINISH: the call comes above 15 %, or the enemy is held at its threshold instead of falling");
        }
        // Quests that must not carry a role.
        for (String q : new String[]{"saiyan_saga:9", "frieza_saga:5", "frieza_saga:9",
                "frieza_saga:14", "frieza_saga:15", "buu_saga:17", "movies_saga:40", "gt_saga:23",
                "future_saga:5", null, "classic_saga:21",
                "movies_saga:6", "movies_saga:10", "movies_saga:13", "movies_saga:19",
                "dmzsparking_s4_black:10",
                "movies_saga:25"}) {
            if (castFor(q) != null) complaints.add("roles: " + q + " got a role nobody decided");
        }

        // ----- M1: pressure -----
        State m1 = new State(castFor("saiyan_saga:1"), "o");
        // Start at 100. A non-counting blow at 400 charges nothing. The counting blow at 400 adds
        // the capped 60. The fatal blow at 420 adds 20, for a charge of 80 of 240, so the enemy is
        // held.
        if (judge(m1, pass, true, false, true, 100, v) != pass || m1.said != Say.START
                // A stranger's blow does not charge.
                || judge(m1, pass, false, false, true, 400, v) != pass || m1.progress != 0
                // A long pause counts only PAUSE ticks.
                || judge(m1, pass, true, false, true, 400, v) != pass || m1.progress != 60
                || judge(m1, down, true, false, true, 420, v) != block || m1.progress != 80) {
            complaints.add("roles M1: a pause counts more than 3 s, a stranger's blow charges, or the enemy falls before the charge is full");
        }
        // Full charge: announced, and the next fatal blow ends the fight.
        for (long t = 440; t <= 700; t += 20) judge(m1, pass, true, false, true, t, v);
        if (!m1.announced || judge(m1, down, true, false, true, 710, v) != down) {
            complaints.add("roles M1: a full charge (" + m1.progress
                    + ") is not announced or does not let the enemy fall");
        }
        // Above half the charge does not begin.
        State early = new State(castFor("saiyan_saga:1"), "o");
        if (judge(early, pass, true, false, false, 10, v) != pass || early.started >= 0) {
            complaints.add("roles M1: the charge begins above half the enemy's health");
        }

        // ----- M2: opening -----
        State m2 = new State(new Cast(Role.OPENING, "Goku", null), "o");
        // Opens at 1000 until 1060. A same-tick blow is held, and a light counting blow at 1060
        // still falls.
        if (judge(m2, down, true, false, true, 1000, v) != block || m2.said != Say.NOW
                // A second blow in the same tick does not use the opening.
                || judge(m2, down, true, false, true, 1000, v) != block
                || judge(m2, pass, true, false, true, 1060, v) != down) {
            complaints.add("roles M2: the opening does not take a light blow at +60, or a second blow in the same tick falls");
        }
        // After the opening it closes, and a stranger's blow never uses it.
        State late = new State(new Cast(Role.OPENING, "Piccolo", null), "o");
        judge(late, down, true, false, true, 1000, v);
        // After 1060 the opening is missed once at 1061 and already reset at 1062.
        if (judge(late, pass, true, false, true, 1061, v) != pass || !recovers(late, 1061) || recovers(late, 1062)
                || judge(late, pass, false, false, true, 1001, v) != pass) {
            complaints.add("roles M2: a blow after the opening still falls, it never closes, or a stranger's blow uses it");
        }
        // The next time at the threshold it opens again.
        if (judge(late, down, true, false, true, 2000, v) != block || late.said != Say.NOW) {
            complaints.add("roles M2: the next time at the threshold the opening does not open again");
        }

        // ----- M3: together -----
        State m3 = new State(new Cast(Role.TOGETHER, "Trunks", null), "o");
        // Ally's blow at 500, the owner's at 540 = +40 falls; +41 does not.
        if (judge(m3, pass, false, true, true, 500, v) != pass
                || judge(m3, down, true, false, true, 540, v) != down
                || judge(m3, down, true, false, true, 541, v) != block
                // The ally's blow alone ends nothing.
                || judge(m3, block, false, true, true, 600, v) != block) {
            complaints.add("roles M3: the shared blow is not 40 ticks, or the ally's blow alone ends the fight");
        }
        // Where allies do not fight, no ally's blow is needed.
        State still = new State(new Cast(Role.TOGETHER, "Trunks", null), "o");
        Values standing = new Values(240, 60, -1, 200);
        if (judge(still, down, true, false, true, 700, standing) != down) {
            complaints.add("roles M3: with allies standing by, a together ending waits for an ally's blow that never comes");
        }

        // ----- M5: energy -----
        State m5 = new State(new Cast(Role.ENERGY, "Goku", "buu.goku"), "o");
        // 19 tests give 190 of 200, so the enemy is held. The 20th test gives READY and the enemy
        // falls.
        if (give(m5, true, 0, v) != Say.NONE || m5.progress != 0) {
            complaints.add("roles M5: energy is given before the role began");
        }
        judge(m5, pass, true, false, true, 0, v); // starts
        give(m5, false, 10, v);                   // idle: gives nothing
        for (int i = 0; i < 19; i++) give(m5, true, 20 + i * 10, v);
        if (m5.progress != 190 || judge(m5, down, true, false, true, 300, v) != block
                || give(m5, true, 310, v) != Say.READY || judge(m5, down, true, false, true, 320, v) != down) {
            complaints.add("roles M5: idle time gives energy, the enemy falls before 200 ticks, or not after");
        }

        // The recovery has to stay above the ending threshold.
        if (RECOVER <= ClassicEnds.End.FELLED_BY_OTHER.threshold) {
            complaints.add("roles: the pause window, the start at half, the recovery above the threshold or the giving reach changed");
        }
        return complaints;
    }
}
