/*
 * Lays the Saiyan saga's scenes over DragonMineZ quests: each player tick, tick reads the current
 * quest and either drives a staged fight through stage, plays one-time scenes at Piccolo's house,
 * the pod or Kame House, or tends Snake Way and King Kai's planet. A staged fight keeps a
 * per-player Fight in FIGHTS whose beat is advanced by side-effect-free functions (raditzBeat,
 * nappaBeat and duelBeat, chosen by step), saved through SceneResume and played by beat as lines,
 * landings and effects. Pose decides which ally figures stand, lie or are gone at each beat, and
 * place and home keep them at their spots. The callbacks onCompleted, onDown, onEnded and tells
 * play the closing scenes, timed against fight.after so they follow lines already running. Logout
 * clears one player's entries and server stop clears every static map.
 */
package com.nornelio.dmzsparking.story;

import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.quest.NearEntityPlacer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

/**
 * The Saiyan saga staged around DragonMineZ' own quests: allies, beats and
 * lines at Raditz, the battlefield and the duel, and the short scenes at
 * Piccolo's house, King Kai's planet, Korin and Kame House.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SaiyanScenes {

    /**
     * Quest keys are this prefix plus the saga step number; number() turns a key back into that
     * step, and Q1 to Q15 are compared with equals throughout.
     */
    static final String SAGA = "saiyan_saga:";
    static final String Q1 = SAGA + "1";
    static final String Q2 = SAGA + "2";
    static final String Q3 = SAGA + "3";
    static final String Q4 = SAGA + "4";
    static final String Q5 = SAGA + "5";
    static final String Q6 = SAGA + "6";
    static final String Q7 = SAGA + "7";
    static final String Q8 = SAGA + "8";
    static final String Q9 = SAGA + "9";
    static final String Q10 = SAGA + "10";
    static final String Q11 = SAGA + "11";
    static final String Q12 = SAGA + "12";
    static final String Q13 = SAGA + "13";
    static final String Q14 = SAGA + "14";
    static final String Q15 = SAGA + "15";

    /**
     * Stage ids, looked up through StoryEvents.byId and StageSessions.of in stage(); step also
     * uses DUEL to pick duelBeat for Q11 and Q12.
     */
    static final String RADITZ_STAGE = "raditz_arrives";
    static final String BATTLEFIELD = "saiyan_battlefield";
    static final String DUEL = "vegeta_duel";

    // per-player phase keys
    static final String WILDS = "saiyanWilds";
    /**
     * Per-player phase set to K_MET once King Kai's visit lines have played; kaiVisit decides
     * when.
     */
    static final String KAI = "saiyanKai";
    /**
     * Holds a bitmask of the T_ flags; a one-time scene ORs its flag in through setPhase before
     * its lines start, so it is not told again.
     */
    static final String TOLD = "saiyanTold";
    /**
     * Set to K_MET once Snake Way's lines play; snakeWay reuses kaiVisit, so the same quest window
     * of 2 to 10 applies.
     */
    static final String SNAKE = "saiyanSnake";
    /**
     * Also the key under which saveBeat stores fight.beat through SceneResume, per quest and
     * encounter mark.
     */
    static final String BEAT = "saiyanBeat"; // the furthest a fight's lines have been spoken

    // WILDS' values
    static final int W_NONE = 0, W_MET = 1;
    // KAI's values
    static final int K_NONE = 0, K_MET = 1;
    // TOLD's bits: the lines each quest speaks exactly once
    static final int T_RADITZ = 1, T_SAIBAMEN = 2, T_NAPPA = 4, T_VEGETA = 8;
    /**
     * Each flag is a distinct power of two, so told | flag records one scene without clearing the
     * others; for example told 5 means the Raditz and Nappa lines (1 + 4) have both been spoken.
     */
    static final int T_OOZARU = 16, T_KAME = 32, T_POD = 64, T_FAREWELL = 128;
    /**
     * T_YAMCHA also feeds floorBeat, which keeps the Q8 beat at 2 once Yamcha's fall has been
     * told.
     */
    static final int T_YAMCHA = 256;

    // -- DragonMineZ' own figures ---------------------------------------------

    public static final String GOKU = "dragonminez:saga_goku_early";
    public static final String PICCOLO = "dragonminez:saga_piccolo";
    public static final String GOHAN = "dragonminez:saga_kid_gohan";
    public static final String KRILLIN = "dragonminez:saga_krillin";
    public static final String TIEN = "dragonminez:saga_tien_early";
    public static final String CHIAOTZU = "dragonminez:saga_chaoz";
    public static final String YAMCHA = "dragonminez:saga_yamcha";
    public static final String OOZARU = "dragonminez:saga_ozaru";
    static final String MASTER_PICCOLO = "dragonminez:master_piccolo";
    static final String KING_KAI = "dragonminez:master_kaiosama";
    static final String YAJIROBE = "dragonminez:saga_yajirobe";
    /**
     * The two dmzsparking ids are this mod's own types; kaiFriends builds their figure keys from
     * the text after "saga_".
     */
    static final String BUBBLES = "dmzsparking:saga_bubbles";
    static final String GREGORY = "dmzsparking:saga_gregory";
    /**
     * Structure ids handed to Guidance.known by towards(), so departures head for these places
     * when they are in the player's dimension.
     */
    static final String PICCOLO_HOUSE = "dragonminez:piccolo_house";
    static final String KAME_HOUSE = "dragonminez:roshi_house";

    /** The beat a quest cannot fall below once its one-time lines were told. */
    static int floorBeat(String questKey, int told) {
        // Example: Q8 with told holding 256 (T_YAMCHA) gives 2, so a restart cannot put Yamcha
        // back on his feet; Q8 before his fall, or any other quest, gives 0.
        return Q8.equals(questKey) && (told & T_YAMCHA) != 0 ? 2 : 0;
    }

    /**
     * The Other World dimension id; tick compares the player's dimension with it and runs kai()
     * there instead of a staged fight.
     */
    static final ResourceLocation OTHERWORLD = new ResourceLocation("dragonminez", "otherworld");

    /**
     * Each list sets both the figures place() manages for a stage and the order of allySpots, the
     * first ally taking the most negative side offset; FIELD_ALLIES is NAPPA_ALLIES plus Goku,
     * whom pose keeps away until Q9 beat 6.
     */
    static final List<String> RADITZ_ALLIES = List.of("goku", "piccolo");
    static final List<String> NAPPA_ALLIES = List.of("yamcha", "tien", "chiaotzu", "krillin", "gohan", "piccolo");
    static final List<String> FIELD_ALLIES = List.of("yamcha", "tien", "chiaotzu", "krillin", "gohan", "piccolo",
            "goku");
    /**
     * The giant Gohan is a separate ally with his own figure keys; pose never lets boy and giant
     * stand at the same beat, which selfTest checks for beats 0 to 5.
     */
    static final List<String> DUEL_ALLIES = List.of("krillin", "goku", "gohan", "gohan_oozaru");
    // who flies in when the battlefield gathers at 8
    static final List<String> LAND_AT_8 = List.of("krillin", "tien", "chiaotzu", "yamcha");
    /**
     * Maps ally names to entity type ids; removeAllies walks its keys and place spawns through it,
     * so any ally a stage shows needs an entry here.
     */
    static final Map<String, String> TYPE = Map.of(
            "goku", GOKU, "piccolo", PICCOLO, "gohan", GOHAN, "krillin", KRILLIN, "tien", TIEN,
            "chiaotzu", CHIAOTZU, "yamcha", YAMCHA, "gohan_oozaru", OOZARU);

    /**
     * An ally farther than this from his spot is sent back by home().
     */
    static final double HOME = 4.0;
    /**
     * Reach for the Master Piccolo, Roshi, pod and Bulma checks; the scenes there play only within
     * this distance of the player.
     */
    static final double AT_MASTER = 24.0;
    static final double AT_KAI = 16.0;
    /**
     * A player within this distance of the fight's enemy position counts as near, which is what
     * moves every stage from beat 0 to 1.
     */
    static final double GATHER = 48.0;
    /**
     * Beyond this distance stage() removes the figures but keeps the Fight, so coming back
     * respawns them at the same spots.
     */
    static final double SHOWN = 160.0; // farther from the stage's centre no allies are shown
    static final double RADITZ_ALLY_DISTANCE = 9.0;
    static final double NAPPA_ALLY_DISTANCE = 16.0;
    static final double DUEL_ALLY_DISTANCE = 12.0;
    /**
     * Blocks per tick handed to Stages.flightStep by fly(); riseTicks divides the climb by it.
     */
    static final double FLY = 0.8;
    static final int FLY_TICKS = 50;
    static final int LEAVE_TICKS = 70;
    static final double LEAVE_DISTANCE = 48.0;
    /**
     * carry() climbs at least this high above the lying figure, even where ClassicScenes.cruise
     * finds no higher roofs on the way.
     */
    static final double LEAVE_HEIGHT = 12.0;

    // the Stages moments this class tells as a scene instead of the chat line
    static final Map<String, Set<String>> TOLD_MOMENTS = Map.of(
            "saiyan_saga:9", Set.of("down", "executed"),
            "saiyan_saga:11", Set.of("down", "power_ball", "moon_rises", "moon_gaze", "becomes_giant"),
            "saiyan_saga:12", Set.of("down", "collapses", "spared"));

    /**
     * Spoken as the last line of each gathering scene: Raditz, the battlefield and the duel.
     */
    static final String ALLY_RULE = "Your friends fight beside you - but this is your fight: "
            + "they never land more than you, and the last blow is yours.";

    /**
     * Beat forced by tailsCut at Q12; pose reads beat 5 as Goku and the boy Gohan lying and the
     * giant gone.
     */
    static final int TAILS_CUT = 5;
    /**
     * Beat set by nimbusIn at Q9; pose shows Goku standing from 6 on, and no health fraction
     * reaches it.
     */
    static final int GOKU_LANDED = 6;

    /**
     * STAND and DOWN use separate figure keys, key(..., false) and key(..., true); GONE removes
     * both.
     */
    enum Pose { STAND, DOWN, GONE }

    private SaiyanScenes() {
    }

    /** How ClassicEnds ends this quest's enemy; null where it does not. */
    public static ClassicEnds.End endFor(String questKey) {
        // The null check comes first because a switch on a null String throws
        // NullPointerException.
        if (questKey == null) return null;
        // Only Raditz, Gohan's giant and the two sparring quests get an ending here; the
        // battlefield and duel quests fall to default and return null, as selfTest checks.
        return switch (questKey) {
            case Q1 -> ClassicEnds.End.FELLED_BY_OTHER;
            case Q4 -> ClassicEnds.End.CALMED;
            case Q5, Q7 -> ClassicEnds.End.CONCEDES;
            default -> null;
        };
    }

    /** Raditz: the allies speak once the player is near, Piccolo charges at half health. */
    static int raditzBeat(int beat, boolean near, double health) {
        // Beat 0 waits for the player to come near; beat 1 moves to 2 at half health or less. A
        // health of -1 stands for no living enemy and never starts the charge. Example: beat 1 at
        // 0.5 gives 2, at 0.6 stays 1; beat 2 never moves again.
        if (beat < 1) return near ? 1 : beat;
        return beat == 1 && health >= 0 && health <= 0.5 ? 2 : beat;
    }

    /** One beat of the battlefield: at most one step at a time, nothing while the player is away. */
    static int nappaBeat(String questKey, int beat, boolean near, int saibamenLeft, double nappaHealth) {
        if (beat < 1) return near ? 1 : beat;
        // At Q8 Yamcha's fall (beat 2) comes once four or fewer Saibamen are left; -1 means they
        // were not counted, as for a player who does not control the session, and holds the beat.
        if (Q8.equals(questKey)) return beat == 1 && saibamenLeft >= 0 && saibamenLeft <= 4 ? 2 : beat;
        // At Q9 a negative health holds the beat; otherwise beat n advances once health is at or
        // below the n-th fraction of momentsAt.
        if (Q9.equals(questKey) && !(nappaHealth < 0)) {
            double[] at = momentsAt(questKey);
            // Example: beat 2 at health 0.6 gives 3; beat 1 at 0.10 gives only 2, one step per
            // call however far health fell. Beat 5 lies past the four fractions and stays, so only
            // nimbusIn lifts Q9 to 6.
            return beat <= at.length && nappaHealth <= at[beat - 1] ? beat + 1 : beat;
        }
        return beat;
    }

    /** The health fractions at which each quest's moments are played, in beat order. */
    static double[] momentsAt(String questKey) {
        // Fractions fall in order, one per moment: Q9's four drive beats 2 to 5, Q11's two drive 2
        // and 3, Q12's three drive 2 to 4; any other quest gets an empty array and is never held.
        return Q9.equals(questKey) ? new double[]{0.85, 0.6, 0.48, 0.35}
                : Q11.equals(questKey) ? new double[]{0.6, 0.4}
                : Q12.equals(questKey) ? new double[]{0.75, 0.5, 0.3}
                : new double[0];
    }

    /**
     * Shorthand that looks up the quest's fractions and defers to the array form below.
     */
    static double momentFloor(String questKey, int beat, boolean speaking) {
        return momentFloor(momentsAt(questKey), beat, speaking);
    }

    /**
     * The index of the moment still ahead is max(beat, 1) - 1, so beats 0 and 1 both wait on the
     * first fraction. Example for Q9: beat 1 holds at 0.85; beat 3 after its lines holds at 0.48;
     * beat 5 is past the four moments and gives 0.0, so the enemy is released.
     */
    static double momentFloor(double[] at, int beat, boolean speaking) {
        // while a moment is spoken the enemy is held at that moment's health
        int next = Math.max(beat, 1) - 1;
        // While the lines of the moment just reached are running, the floor stays at that moment's
        // own fraction: Q9 beat 3 speaking holds at 0.6, not 0.48.
        if (speaking && beat >= 2 && beat - 2 < at.length) return at[beat - 2];
        return next < at.length ? at[next] : 0.0;
    }

    /** The health fraction the enemy of this owner's fight is held at; 0 when none. */
    public static double heldAt(UUID owner, String questKey) {
        // A null owner or no fight gives no Fight, and then 0.
        Fight f = owner == null ? null : FIGHTS.get(owner);
        // Returns 0 for a quest other than the fight's or with scenes switched off, so no other
        // stage's enemy is held.
        if (f == null || !questKey.equals(f.quest) || !ClassicScenes.scenesOn()) return 0.0;
        // Speaking is whether the owner's line channel (owner + ":saiyan") still shows lines,
        // which selects the floor of the moment being told.
        return momentFloor(questKey, f.beat, ClassicScenes.showing(owner + ":" + SHOW));
    }

    /**
     * Used for Q11 and Q12: the same near gate as the others, then one fraction per step. Example:
     * Q12 beat 3 at 0.30 gives 4, and beat 4 stays because Q12 has three fractions; health -1
     * holds, and a quest without fractions such as Q10 never passes beat 1.
     */
    static int duelBeat(String questKey, int beat, boolean near, double health) {
        if (beat < 1) return near ? 1 : beat;
        double[] at = momentsAt(questKey);
        return health >= 0 && beat <= at.length && health <= at[beat - 1] ? beat + 1 : beat;
    }

    /** One beat of a stage's game. */
    static int step(String questKey, String stageId, int beat, boolean near, int saibamenLeft, double health) {
        // Q1 is chosen by quest, the duel by stage id, and everything else, the battlefield's Q8
        // and Q9, falls to nappaBeat.
        return Q1.equals(questKey) ? raditzBeat(beat, near, health)
                : DUEL.equals(stageId) ? duelBeat(questKey, beat, near, health)
                : nappaBeat(questKey, beat, near, saibamenLeft, health);
    }

    /** Steps until the beat no longer moves. */
    static int settle(String questKey, String stageId, int beat, boolean near, int saibamenLeft, double health) {
        // Six tries at most; a beat moves one step per call and no stage has more than five, so
        // the loop always comes to rest. Example: Q9 from 0, near, health 0.30 goes 0, 1, 2, 3, 4,
        // 5 and stops at 5; not near it stays 0.
        for (int guard = 0; guard <= 5; guard++) {
            int n = step(questKey, stageId, beat, near, saibamenLeft, health);
            if (n == beat) break;
            beat = n;
        }
        return beat;
    }

    /** The save mark of this quest's encounter; empty where there is none. */
    static String encounter(String questKey, String attempt, int saibamenLeft) {
        // An empty or missing attempt gives no mark, and so does Q8 with a negative Saibamen
        // count, so a save is never read against a group that was not counted.
        if (attempt == null || attempt.isEmpty()) return "";
        if (Q8.equals(questKey) && saibamenLeft < 0) return "";
        return attempt;
    }

    /** A new group of Saibamen after Yamcha's fall was saved. */
    static boolean freshGroup(String questKey, int savedBeat, int saibamenLeft) {
        // Example: saved beat 2 with six Saibamen alive means the old group was beaten and a new
        // one planted, so the saved beat is dropped; with three left it is the same group and the
        // save holds.
        return Q8.equals(questKey) && savedBeat >= 2 && saibamenLeft > 4;
    }

    /** Where one ally stands at one beat. */
    static Pose pose(String questKey, int beat, String ally) {
        // At Raditz only Goku and Piccolo stand, at every beat.
        if (Q1.equals(questKey))
            return RADITZ_ALLIES.contains(ally) ? Pose.STAND : Pose.GONE;

        // At Q11 only Goku is on the field; Krillin and Gohan come with Q12.
        if (Q11.equals(questKey))
            return "goku".equals(ally) ? Pose.STAND : Pose.GONE;

        // Goku lies from beat 2 once crushed; Krillin stands from beat 1; Gohan stands at 1 to 3,
        // gives way to his giant at 4 and lies from 5 once the giant has shrunk.
        if (Q12.equals(questKey)) {
            return switch (ally) {
                case "goku" -> beat >= 2 ? Pose.DOWN : Pose.STAND;
                case "krillin" -> beat >= 1 ? Pose.STAND : Pose.GONE;
                case "gohan" -> beat >= 5 ? Pose.DOWN : beat == 4 ? Pose.GONE
                        : beat >= 1 ? Pose.STAND : Pose.GONE;
                case "gohan_oozaru" -> beat == 4 ? Pose.STAND : Pose.GONE;
                default -> Pose.GONE;
            };
        }

        // Goku is absent at Q8 and at Q9 until beat 6, which only nimbusIn sets, so no health
        // reading brings him in.
        if ("goku".equals(ally) && (Q8.equals(questKey) || Q9.equals(questKey)))
            return Q9.equals(questKey) && beat >= 6 ? Pose.STAND : Pose.GONE;

        // Here poses only worsen as the quest and beat advance, in the order STAND, DOWN, GONE,
        // which selfTest checks from Q8 beat 1 to Q9 beat 5.
        if (NAPPA_ALLIES.contains(ally) && (Q8.equals(questKey) || Q9.equals(questKey))) {
            boolean nine = Q9.equals(questKey);
            // The four who fly in at Q8 are absent before the gathering beat.
            if (!nine && beat < 1 && LAND_AT_8.contains(ally)) return Pose.GONE;
            // Yamcha stands only at Q8 before his fall and lies at Q9; Chiaotzu is gone from Q9
            // beat 2, Tien lies from 3 and Piccolo from 5; Krillin and Gohan stand throughout.
            return switch (ally) {
                case "yamcha" -> !nine && beat < 2 ? Pose.STAND : Pose.DOWN;
                case "chiaotzu" -> nine && beat >= 2 ? Pose.GONE : Pose.STAND;
                case "tien" -> nine && beat >= 3 ? Pose.DOWN : Pose.STAND;
                case "piccolo" -> nine && beat >= 5 ? Pose.DOWN : Pose.STAND;
                default -> Pose.STAND;
            };
        }

        // Every other quest shows no allies, which is what puts them out when a quest has no
        // stage.
        return Pose.GONE;
    }

    /** {@code count} spots in a row, {@code distance} from {@code enemy} on the player's side. */
    static List<Vec3> allySpots(Vec3 enemy, Vec3 player, double distance, int count) {
        // Only the horizontal offset from enemy to player is used, so all spots keep the enemy's
        // height.
        Vec3 dir = new Vec3(player.f_82479_ - enemy.f_82479_, 0, player.f_82481_ - enemy.f_82481_);
        // A player less than one block from the enemy horizontally gives +x.
        dir = dir.m_82556_() < 1.0 ? new Vec3(1, 0, 0) : dir.m_82541_(); // player on the enemy: any side
        // The direction turned a quarter turn about the vertical; the row of allies runs along
        // this.
        Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
        Vec3 base = enemy.m_82549_(dir.m_82490_(distance));
        List<Vec3> out = new ArrayList<>(count);
        // Offsets are centred on the base: for 6 allies (i - 2.5) * 2.5 gives -6.25 to 6.25, 2.5
        // blocks apart. Example: enemy at (0, 64, 0), player at (30, 64, 0), distance 16 puts all
        // six at x 16, z from -6.25 to 6.25. A count of 0 gives an empty list.
        for (int i = 0; i < count; i++) out.add(base.m_82549_(side.m_82490_((i - (count - 1) / 2.0) * 2.5)));
        return out;
    }

    static int kaiVisit(int phase, int questNumber, boolean nearKai) {
        // Moves to K_MET once only (phase below K_MET), only near King Kai and only for quest
        // numbers 2 to 10: quest 1 or 11 leaves the phase as it was.
        return phase < K_MET && nearKai && questNumber >= 2 && questNumber <= 10 ? K_MET : phase;
    }

    /** Is a position on DragonMineZ' Snake Way road? */
    static boolean onSnakeWay(double x, double y, double z) {
        // All bounds are inclusive, so (13, 122, 72) is on the road and x 14 or z 990 is off it.
        return x >= -64 && x <= 13 && y >= 122 && y <= 212 && z >= 72 && z <= 970;
    }

    static int wilds(int phase, String questKey, boolean nearPiccolo) {
        // Only Q2 near Piccolo marks Gohan as left with him; a phase already at W_MET stays there.
        return phase < W_MET && Q2.equals(questKey) && nearPiccolo ? W_MET : phase;
    }

    /** A quest's number in the Saiyan saga; 0 outside it. */
    static int number(String questKey) {
        // A null key or one without the saga prefix gives 0.
        if (questKey == null || !questKey.startsWith(SAGA)) return 0;
        try {
            return Integer.parseInt(questKey.substring(SAGA.length()));
        } catch (NumberFormatException notSaiyan) {
            return 0;
        }
    }

    static boolean toldAsScene(String questKey, String moment) {
        // A null quest or one without told moments gives false.
        Set<String> moments = questKey == null ? null : TOLD_MOMENTS.get(questKey);
        return moments != null && moments.contains(moment);
    }

    /** Towards the target, else away from the player, else along x. */
    static Vec3 leaveDir(Vec3 from, Vec3 target, Vec3 player) {
        // With no target, d is zero and falls to the away-from-player case; a target within one
        // block horizontally does too.
        Vec3 d = target == null ? Vec3.f_82478_
                : new Vec3(target.f_82479_ - from.f_82479_, 0, target.f_82481_ - from.f_82481_);
        if (d.m_82556_() < 1.0) d = new Vec3(from.f_82479_ - player.f_82479_, 0, from.f_82481_ - player.f_82481_);
        // The result is flat and of length one. Example: from the origin with the player at z -10
        // and no target it is (0, 0, 1); towards (100, 70, 0) it is (1, 0, 0); with the player on
        // the spot as well it is (1, 0, 0).
        return d.m_82556_() < 1.0e-4 ? new Vec3(1, 0, 0) : d.m_82541_();
    }

    /**
     * One per player in FIGHTS, read and changed by the tick, by scheduled lambdas and by
     * onDetonate.
     */
    static final class Fight {
        final String stage;
        String quest; // the stage's quest as of the last tick
        UUID session; // the attempt these beats were fought on
        /**
         * The step reached in the stage's scene: advanced through step, floorBeat, nimbusIn and
         * tailsCut, and reset to 0 on a new quest or a new attempt.
         */
        int beat;
        /**
         * stage() fills this with putIfAbsent, so Goku's spot from Q11 and Yamcha's crater survive
         * later recomputation.
         */
        final Map<String, Vec3> spots = new HashMap<>(); // ally -> spot
        /**
         * The enemy's position, fixed once in stage() and used as the centre for spots, lines and
         * departures; cleared when Q12 begins so the duel's second fight measures from its new
         * enemy.
         */
        Vec3 enemy;
        /**
         * tells, raditzBeam and the closing scenes use this so a later scene starts only after the
         * running one.
         */
        long after; // game time the last scene is over
        boolean resumed; // this encounter's save has been read
        String encounter = ""; // the save mark of the attempt
        /**
         * Set by onDetonate before Yamcha's fall; yamchaFalls lays him down here.
         */
        Vec3 blast; // where Yamcha's Saibaman went off

        Fight(String stage, String quest) {
            this.stage = stage;
            this.quest = quest;
        }
    }

    /**
     * Keyed by the player's UUID; concurrent, since the event handlers and the tick both touch it.
     */
    private static final Map<UUID, Fight> FIGHTS = new ConcurrentHashMap<>();
    /**
     * Game tick at which Piccolo's beam is due, stored by onDown at Raditz and taken out by
     * raditzBeam.
     */
    private static final Map<UUID, Long> GRIP = new ConcurrentHashMap<>();
    /**
     * Players whose Raditz beam scene raditzBeam has already played; onCompleted takes the entry
     * out and plays only the departure.
     */
    private static final Set<UUID> STRUCK = ConcurrentHashMap.newKeySet();
    static final int MAKANKOSAPPO = 3; // Piccolo's beam technique id

    /**
     * Every scene key starts with the owner's UUID followed by ":saiyan", which lets
     * ClassicScenes.ownerOf recover the owner, as selfTest checks.
     */
    private static final String SHOW = "saiyan";

    /**
     * The line channel; moves and fx are separate channels, so flights, walks and technique
     * effects are scheduled apart from the lines.
     */
    static String show(ServerPlayer owner) {
        return owner.m_20148_() + ":" + SHOW;
    }

    static String key(UUID owner, String ally, boolean down) {
        // Example: key(u, "yamcha", true) gives "<u>:saiyan.yamcha.down", the lying figure;
        // without down it names the standing one.
        return owner + ":" + SHOW + "." + ally + (down ? ".down" : "");
    }

    static String moves(UUID owner) {
        return owner + ":" + SHOW + ".moves";
    }

    static String fx(UUID owner) {
        return owner + ":" + SHOW + ".fx";
    }

    // -- tick ----------------------------------------------------------------

    static StoryStatus.Status tick(ServerPlayer player, StoryStatus.Status status) {
        // The status is returned unchanged on every path; this method only adds scenes. Scenes
        // off, no status, or a player ClassicEnds does not drive leaves everything as it is.
        if (!ClassicScenes.scenesOn() || status == null || !ClassicEnds.driven(player)) return status;
        switch (status.reason()) {
            // These reasons mean the story is not running for this player, so no scene is touched,
            // not even release.
            case NO_CHARACTER, PROLOGUE_PENDING, PARTY_MEMBER, NOT_TAKEN_OVER, CLASSIC_MODE, DIFFICULTY:
                return status;
            default:
        }
        try {
            // Runs before any quest test, so figures made by present() are cleared even after the
            // player has left the saga.
            sweepPresent(player);
            String quest = StorySnapshot.currentQuest(player);
            // Outside the Saiyan saga the staged allies are taken down.
            if (number(quest) == 0) {
                release(player);
                return status;
            }
            ServerLevel level = player.m_284548_();
            // In the Other World the Earth fight's figures go and only Snake Way and King Kai's
            // planet are tended.
            if (OTHERWORLD.equals(level.m_46472_().m_135782_())) {
                release(player);
                kai(player, level, quest);
                return status;
            }
            // Other dimensions get no staged scene.
            if (level.m_46472_() != Level.f_46428_) {
                release(player);
                return status;
            }

            // Without DragonMineZ stats nothing runs this tick, but the Fight is kept for the
            // next.
            PlayerQuestData pqd = pqd(player);
            if (pqd == null) return status;

            // Quests 1, 8, 9, 11 and 12 have a stage; the rest fall to the home scenes below.
            if (Q1.equals(quest)) stage(player, level, RADITZ_STAGE, quest, RADITZ_ALLIES, RADITZ_ALLY_DISTANCE, "Raditz");
            else if (Q8.equals(quest) || Q9.equals(quest)) stage(player, level, BATTLEFIELD, quest, FIELD_ALLIES, NAPPA_ALLY_DISTANCE, "Nappa");
            else if (Q11.equals(quest) || Q12.equals(quest)) stage(player, level, DUEL, quest, DUEL_ALLIES, DUEL_ALLY_DISTANCE, "Vegeta");
            else {
                // No stage here, so a fight left from an earlier quest is released before the home
                // scenes run.
                release(player);
                if (Q2.equals(quest) && pqd.isQuestAccepted(Q2)) piccoloHouse(player, level);
                homeScenes(player, level, quest);
            }
        } catch (RuntimeException broken) {
            // visual layer only - DragonMineZ still owns the fight
            DMZSparking.LOGGER.debug("[Story] Saiyan scene for {} skipped: {}",
                player.m_36316_().getName(), broken.toString());
        }
        return status;
    }

    static void release(ServerPlayer player) {
        // With neither lines nor moves of this player running, the Fight is dropped, and its
        // figures go only if a Fight existed.
        if (!ClassicScenes.showing(show(player)) && !ClassicScenes.showing(moves(player.m_20148_()))) {
            if (FIGHTS.remove(player.m_20148_()) != null)
                removeAllies(player.m_20194_().m_129783_(), player.m_20148_());
            return;
        }
        // a scene is still running: only send the allies back to their spots
        settle(player.m_20194_().m_129783_(), player, FIGHTS.get(player.m_20148_()));
    }

    static void removeAllies(ServerLevel level, UUID owner) {
        removeAllies(level, owner, List.of());
    }

    /**
     * Each ally in TYPE is removed in both poses unless its key is in kept; Yajirobe also honours
     * kept, while Raditz's held and lying figures always go. AllyFight is told to forget this
     * owner first.
     */
    static void removeAllies(ServerLevel level, UUID owner, List<String> kept) {
        AllyFight.forget(owner);
        for (String ally : TYPE.keySet())
            for (String k : List.of(key(owner, ally, false), key(owner, ally, true)))
                if (!kept.contains(k)) ClassicScenes.removeFigure(level, k, false);
        if (!kept.contains(key(owner, "yajirobe", false)))
            ClassicScenes.removeFigure(level, key(owner, "yajirobe", false), false);
        ClassicScenes.removeFigure(level, key(owner, "raditz", false), false);
        ClassicScenes.removeFigure(level, key(owner, "raditz", true), false);
    }

    private static void stage(ServerPlayer player, ServerLevel level, String stageId, String quest,
                              List<String> allies, double distance, String enemyActor) {
        // A stage that cannot be resolved for this event releases the fight.
        StoryEvent event = StoryEvents.byId(stageId);
        Stage stage = event == null ? null : Stages.stage(player.m_20194_(), event);
        if (stage == null) {
            release(player);
            return;
        }
        StageSession session = StageSessions.of(stageId);
        // The player controls the stage only while its session is not FREE and names him as
        // controller.
        boolean mine = session.state() != StageSession.State.FREE && player.m_20148_().equals(session.controller());
        Fight fight = FIGHTS.get(player.m_20148_());
        // Once the session frees up, the same stage's Fight stays shown, so the aftermath scenes
        // still find the allies.
        boolean kept = session.state() == StageSession.State.FREE && fight != null && fight.stage.equals(stageId);
        double fromCentre = player.m_20182_().m_82554_(Vec3.m_82539_(stage.center()));
        // Neither controller nor in an aftermath: release. Farther than SHOWN from the centre:
        // only the figures go, and the Fight stays so coming back restores the same spots.
        if ((!mine && !kept) || fromCentre > SHOWN) {
            if (!mine && !kept) release(player);
            else removeAllies(level, player.m_20148_());
            return;
        }

        // A first visit, or a move to another stage, starts a new Fight.
        if (fight == null || !fight.stage.equals(stageId)) {
            fight = new Fight(stageId, quest);
            FIGHTS.put(player.m_20148_(), fight);
        }
        // The beat restarts with each quest; at Q12 only Goku's spot from Q11 is kept, and the
        // others are recomputed from the new enemy.
        if (!quest.equals(fight.quest)) {
            fight.quest = quest;
            fight.beat = 0;
            fight.resumed = false; // the next quest's save loads for itself
            if (Q12.equals(quest)) {
                fight.enemy = null;
                fight.spots.keySet().retainAll(List.of("goku"));
            }
        }
        // A session id different from the recorded one means a new attempt; the very first id is
        // only recorded and keeps the beat.
        if (mine && session.sessionId() != null && !session.sessionId().equals(fight.session)) {
            // a new attempt: its beats start over
            if (fight.session != null) {
                fight.beat = 0;
                fight.resumed = true;
                fight.encounter = "";
                if (Q8.equals(quest)) GROWN.clear(); // the earlier attempt's Saibamen are not counted again
                // Beat 0 is saved at once, so a restart resumes the new attempt and not the failed
                // one.
                saveBeat(player, quest, fight);
            }
            fight.session = session.sessionId();
        }
        // Only the controller gets the live enemy; everyone else works from the stored position.
        Entity enemy = mine ? Stages.sessionEnemy(level, session, stage, quest) : null;
        if (fight.enemy == null) {
            UUID waitingId = session.waitingActor() != null ? session.waitingActor()
                    : WaitingActor.figureOf(stageId);
            Entity waits = waitingId == null ? null : level.m_8791_(waitingId);
            Stage.ActorSpawn spawn = stage.spawnOf(enemyActor);
            // Order of choice: the live enemy, then the waiting actor if it is alive, then the
            // named spawn, then the stage's first spawn, and last the block centre of the stage.
            fight.enemy = enemy != null ? enemy.m_20182_()
                : waits != null && waits.m_6084_() ? waits.m_20182_()
                : spawn != null ? spawn.pos()
                : !stage.actorSpawns().isEmpty() ? stage.firstSpawn().pos() : Vec3.m_82539_(stage.center());
        }
        // Spots are computed only while an ally of this stage lacks one, from the player's
        // position at that moment.
        if (!fight.spots.keySet().containsAll(allies)) {
            List<Vec3> spots = allySpots(fight.enemy, player.m_20182_(), distance, allies.size());
            for (int i = 0; i < allies.size(); i++) fight.spots.putIfAbsent(allies.get(i), spots.get(i));
            logPlaceRule(level, player, stageId + " allies", BlockPos.m_274446_(fight.enemy),
                "allies " + Math.round(distance) + " from " + enemyActor + " towards the player", true,
                player.m_20182_().m_82554_(fight.enemy));
        }

        // A fraction of max health, or -1 when there is no living enemy with positive max health;
        // the beat functions treat negatives as no reading.
        double health = enemy instanceof LivingEntity le && le.m_21233_() > 0 ? le.m_21223_() / le.m_21233_() : -1.0;
        boolean near = player.m_20182_().m_82554_(fight.enemy) <= GATHER;
        // -1 when not controller or not at Q8, which holds Q8's beat and blocks its encounter
        // mark.
        int saibamen = mine && Q8.equals(quest) ? saibamenLeft(level, session, stage) : -1;
        // freshly planted Saibamen sprout out of the ground once
        if (mine && Q8.equals(quest))
            for (LivingEntity s : saibamen(level, session, stage))
                if (sprouts(s.f_19797_, GROWN.contains(s.m_20148_()))) {
                    GROWN.add(s.m_20148_());
                    SceneFx.grow(level, s);
                }
        String now = encounter(quest, SceneResume.attempt(player, quest), saibamen);
        // The save is read once per encounter: resumed is set afterwards and cleared only by a
        // quest change. The saved beat, or 0 for a fresh group, is combined by SceneResume.resume
        // with the current beat and the beat that settle reaches from 0 with this tick's readings.
        if (!fight.resumed && !now.isEmpty()) {
            int saved = SceneResume.saved(player, BEAT, quest, now);
            fight.beat = SceneResume.resume(fight.beat, freshGroup(quest, saved, saibamen) ? 0 : saved,
                settle(quest, stageId, 0, true, saibamen, health));
            fight.resumed = true;
            // A resume into Q9 beat 5 reschedules Goku's nimbus arrival 40 ticks on, since the
            // earlier schedule may be lost.
            if (Q9.equals(quest) && fight.beat == 5) nimbusIn(level, player, fight, level.m_46467_() + 40);
        }
        if (!now.isEmpty()) fight.encounter = now;
        // Never below the floor the TOLD bits allow; raising it is saved at once.
        int floor = floorBeat(quest, ClassicScenes.phase(player, TOLD));
        if (fight.beat < floor) {
            fight.beat = floor;
            saveBeat(player, quest, fight);
        }
        int before = fight.beat;
        // Only one step per tick, so each beat's lines are played in turn even when health dropped
        // past several fractions.
        fight.beat = step(quest, stageId, fight.beat, near, saibamen, health);

        // Non-controllers give their allies no foes.
        List<LivingEntity> foes = mine ? foes(level, session, stage, quest, enemy) : List.of();
        boolean flying = ClassicScenes.showing(moves(player.m_20148_()));
        for (String ally : allies) {
            Pose pose = pose(quest, fight.beat, ally);
            // Yamcha's fall is laid out once: only while his lying figure does not exist yet.
            if ("yamcha".equals(ally) && pose == Pose.DOWN
                    && ClassicScenes.figure(level, key(player.m_20148_(), ally, true)) == null)
                yamchaFalls(level, player, fight);
            place(level, player.m_20148_(), quest, ally, pose, fight.spots.get(ally), fight.enemy);
            // while a flight or walk runs, nobody else moves the ally
            boolean moving = flying || ClassicScenes.walking(key(player.m_20148_(), ally, false));
            // A standing, unmoving ally that AllyFight.step does not drive this tick is sent home;
            // fights() decides whether he is given foes at all.
            if (pose == Pose.STAND && !moving
                    && !AllyFight.step(ClassicScenes.figure(level, key(player.m_20148_(), ally, false)),
                        player.m_20148_(), fights(quest, fight.beat, ally) ? foes : List.of()))
                home(level, player, ally, fight);
        }
        // Each new beat is saved before its scene plays, so a restart mid-scene does not replay
        // it.
        if (fight.beat != before) {
            saveBeat(player, quest, fight);
            beat(level, player, quest, fight, before, enemy);
        }
    }

    static void saveBeat(ServerPlayer player, String quest, Fight fight) {
        // The encounter mark is saved with the beat, so a save from another attempt does not apply
        // to this one.
        SceneResume.save(player, BEAT, quest, fight.encounter, fight.beat);
    }

    private static int saibamenLeft(ServerLevel level, StageSession session, Stage stage) {
        return saibamen(level, session, stage).size();
    }

    private static List<LivingEntity> saibamen(ServerLevel level, StageSession session, Stage stage) {
        List<LivingEntity> left = new ArrayList<>();
        AABB box = new AABB(stage.center()).m_82400_(stage.fightRadius());
        // Candidates are entities in the stage's fight box tagged with Q8's quest key; each must
        // be alive, belong to this session and be a LivingEntity.
        for (Entity e : level.m_6249_((Entity) null, box,
                x -> Q8.equals(x.getPersistentData().m_128461_("dmz_quest_key"))))
            if (e.m_6084_() && session.sessionId() != null && session.sessionId().equals(WaitingActor.sessionOf(e))
                    && e instanceof LivingEntity living)
                left.add(living);
        return left;
    }

    private static List<LivingEntity> foes(ServerLevel level, StageSession session, Stage stage, String quest,
                                           Entity enemy) {
        List<LivingEntity> out = new ArrayList<>();
        // At Q8 the foes are the Saibamen; elsewhere only the live enemy. Anyone down by Stages'
        // or ClassicEnds' test is left out.
        for (LivingEntity foe : Q8.equals(quest) ? saibamen(level, session, stage)
                : enemy instanceof LivingEntity l && l.m_6084_() ? List.of(l) : List.<LivingEntity>of())
            if (!Stages.isDown(foe) && !ClassicEnds.isDown(foe)) out.add(foe);
        return out;
    }

    /** Whether an ally fights at this beat - never Piccolo while he charges, never Gohan's giant. */
    static boolean fights(String questKey, int beat, String ally) {
        // No ally fights before the gathering (beat 0), Piccolo stops at Raditz once he starts
        // charging (beat 2), and the giant Gohan never fights.
        return beat >= 1 && (!Q1.equals(questKey) || beat < 2 || !"piccolo".equals(ally))
                && !"gohan_oozaru".equals(ally);
    }

    private static void home(ServerLevel level, ServerPlayer owner, String ally, Fight fight) {
        String k = key(owner.m_20148_(), ally, false);
        Entity body = ClassicScenes.figure(level, k);
        Vec3 spot = fight == null ? null : fight.spots.get(ally);
        // Nothing happens without a body or spot, or while a flight or walk is running.
        if (body == null || spot == null || ClassicScenes.showing(moves(owner.m_20148_())) || ClassicScenes.walking(k))
            return;
        // AllyFight.hold is applied to the body before the distance test.
        AllyFight.hold(body);
        double away = body.m_20182_().m_82554_(spot);
        // Within HOME blocks of his spot the ally stays where he is.
        if (away <= HOME) return;
        logPlaceRule(level, owner, "ally " + ally + " back from " + body.m_20183_().m_123344_(),
            BlockPos.m_274446_(spot), "away from his spot > 4.0", true, away);
        // At Raditz the ally is put back by removing and respawning him at his spot; elsewhere he
        // walks there and then faces the enemy.
        if (Q1.equals(fight.quest)) {
            ClassicScenes.removeFigure(level, k, false);
            ClassicScenes.spawnFigure(level, TYPE.get(ally), spot, fight.enemy, -1, k, false);
        } else {
            ClassicScenes.walk(level, k, spot, body.m_20068_(), () -> {
                Entity there = ClassicScenes.figure(level, k);
                if (there != null && fight.enemy != null) ClassicScenes.face(there, fight.enemy);
            });
        }
    }

    private static void settle(ServerLevel level, ServerPlayer owner, Fight fight) {
        if (fight == null) return;
        // Every ally with a spot is sent home; a null fight does nothing.
        for (String ally : List.copyOf(fight.spots.keySet())) home(level, owner, ally, fight);
    }

    private static void place(ServerLevel level, UUID owner, String quest, String ally, Pose pose, Vec3 spot,
                              Vec3 enemy) {
        String up = key(owner, ally, false);
        String down = key(owner, ally, true);
        // An ally whose exit at this quest is PERISHES and who still stands plays his exit instead
        // of vanishing; the ".perish" show key keeps it from starting twice.
        if (pose == Pose.GONE && SagaRegie.exit(quest, ally) == Regie.Exit.PERISHES
                && ClassicScenes.figure(level, up) != null) {
            if (!ClassicScenes.showing(up + ".perish")) end(level, up, quest, ally, enemy);
            return;
        }
        switch (pose) {
            case STAND -> {
                // Standing removes the lying figure first, so an ally is never shown in both
                // poses.
                ClassicScenes.removeFigure(level, down, false);
                ClassicScenes.spawnFigure(level, TYPE.get(ally), spot, enemy, -1, up, false);
            }
            case DOWN -> {
                Entity standing = ClassicScenes.figure(level, up);
                // He lies where his standing figure was, or at his spot when none is shown.
                Vec3 at = standing == null ? spot : standing.m_20182_();
                ClassicScenes.removeFigure(level, up, false);
                ClassicScenes.spawnFigure(level, TYPE.get(ally), at, enemy, -1, down, true);
            }
            case GONE -> {
                ClassicScenes.removeFigure(level, up, false);
                ClassicScenes.removeFigure(level, down, false);
            }
        }
    }

    /** The lines and effects of a beat that has just been reached. */
    private static void beat(ServerLevel level, ServerPlayer player, String quest, Fight fight, int from, Entity enemy) {
        // The lines start ten ticks from now. Only the gathering beats and Yamcha's fall set a
        // TOLD bit; the other beats carry none.
        String show = show(player);
        UUID o = player.m_20148_();
        long t = level.m_46467_() + 10;
        Vec3 at = fight.enemy;
        int told = ClassicScenes.phase(player, TOLD);
        // Raditz's gathering: the allies fly in and the first lines start together.
        if (Q1.equals(quest) && fight.beat == 1 && (told & T_RADITZ) == 0) {
            ClassicScenes.setPhase(player, TOLD, told | T_RADITZ);
            // arrive lifts the standing allies up behind their spots and flies them down over
            // FLY_TICKS.
            arrive(level, player, fight, RADITZ_ALLIES, t);
            ClassicScenes.lines(show, level, at, player, t, 60,
                ClassicScenes.line("saiyan.raditz.1", null, "Two figures land at the crater's rim: Goku, and beside him the Demon King's son, Piccolo."),
                ClassicScenes.line("saiyan.raditz.2", "Goku", "He's my brother, and he took Gohan. We stop him here - together."),
                ClassicScenes.line("saiyan.raditz.3", "Piccolo", "Don't get the wrong idea. Once he is gone, you're next."),
                ClassicScenes.line("saiyan.allies.rule", null, ALLY_RULE));
        } else if (Q1.equals(quest) && fight.beat == 2) {
            // Piccolo's charge; fights() keeps him out of the fight from this beat on.
            ClassicScenes.lines(show, level, at, player, t, 60,
                ClassicScenes.line("saiyan.raditz.charge.1", "Piccolo", "Keep him busy! I need time - this technique was meant for Goku."),
                ClassicScenes.line("saiyan.raditz.charge.2", null, "Piccolo touches two fingers to his brow. The air around them starts to crackle."));
        } else if (Q8.equals(quest) && fight.beat == 1 && (told & T_SAIBAMEN) == 0) {
            ClassicScenes.setPhase(player, TOLD, told | T_SAIBAMEN);
            // The four land 12 ticks apart.
            for (int i = 0; i < LAND_AT_8.size(); i++) landIn(level, player, fight, LAND_AT_8.get(i), t + 12L * i);
            // The lines start once the last landing has had LAND_TICKS: with four allies that is t
            // + 36 + 120 = t + 156.
            ClassicScenes.lines(show, level, at, player, t + 12L * (LAND_AT_8.size() - 1) + LAND_TICKS, 60,
                ClassicScenes.line("saiyan.field.1b", null, "Krillin, Tien, Chiaotzu and Yamcha land beside Piccolo and Gohan. Goku is still on Snake Way."),
                ClassicScenes.line("saiyan.field.vegeta", "Vegeta", "Earthlings, all lined up. Nappa - plant the Saibamen."),
                ClassicScenes.line("saiyan.field.grow", null, "Nappa presses seeds into the soil. Six green figures break out of the ground."),
                ClassicScenes.line("saiyan.field.2b", "Krillin", "We just have to hold out until Goku gets here."),
                ClassicScenes.line("saiyan.allies.rule", null, ALLY_RULE));
        } else if (Q8.equals(quest) && fight.beat == 2 && (told & T_YAMCHA) == 0) {
            ClassicScenes.setPhase(player, TOLD, told | T_YAMCHA);
            // The blast is drawn at Yamcha's spot; yamchaFalls may move that spot to the crater on
            // the same tick.
            boom(level, fight.spots.get("yamcha"));
            ClassicScenes.lines(show, level, at, player, t, 60,
                ClassicScenes.line("saiyan.field.yamcha.1", null, "A Saibaman leaps onto Yamcha's back and clings there - and explodes."),
                ClassicScenes.line("saiyan.field.yamcha.2", "Krillin", "YAMCHA! You monsters... you'll pay for that!"));
        } else if (Q9.equals(quest) && fight.beat == 1 && (told & T_NAPPA) == 0) {
            ClassicScenes.setPhase(player, TOLD, told | T_NAPPA);
            ClassicScenes.lines(show, level, at, player, t, 60,
                ClassicScenes.line("saiyan.nappa.1", "Tien", "Chiaotzu, stay behind me. This one is not like the little green ones."),
                ClassicScenes.line("saiyan.nappa.2", "Gohan", "M-Mr. Piccolo... he's so big..."));
        } else if (Q9.equals(quest) && fight.beat == 2) {
            ClassicScenes.lines(show, level, at, player, t, 60,
                ClassicScenes.line("saiyan.nappa.chiaotzu.1", null, "Chiaotzu flies at Nappa's back and holds on. \"Goodbye, Tien.\" A blinding light."),
                ClassicScenes.line("saiyan.nappa.chiaotzu.2", null, "When the dust settles, Nappa stands there, scorched - and Chiaotzu is gone."),
                ClassicScenes.line("saiyan.nappa.chiaotzu.3", "Tien", "CHIAOTZU!"));
        } else if (Q9.equals(quest) && fight.beat == 3) {
            ClassicScenes.lines(show, level, at, player, t, 60,
                ClassicScenes.line("saiyan.nappa.tien.1", "Tien", "Tri-Beam... HA! ...and again... HA!"),
                ClassicScenes.line("saiyan.nappa.tien.2", null, "Tien gives everything he has left. He falls - and Nappa is still standing."));
        } else if (Q9.equals(quest) && fight.beat == 4) {
            ClassicScenes.lines(show, level, at, player, t, 60,
                ClassicScenes.line("saiyan.nappa.tail.1", null, "Piccolo slips behind Nappa and seizes his tail. \"Gohan - now!\""),
                ClassicScenes.line("saiyan.nappa.tail.2", "Nappa", "Heh. Elite Saiyans trained that weakness away long ago."),
                ClassicScenes.line("saiyan.nappa.tail.3", null, "Nappa's elbow smashes down on Piccolo's head. He reels - and stays on his feet."));
        } else if (Q9.equals(quest) && fight.beat == 5) {
            ClassicScenes.lines(show, level, at, player, t, 60,
                ClassicScenes.line("saiyan.nappa.piccolo.1", null, "Nappa's blast roars at Gohan. Piccolo throws himself in front of the boy."),
                ClassicScenes.line("saiyan.nappa.piccolo.2", "Piccolo", "Gohan... the year with you... it was the only time anyone... Don't die."),
                ClassicScenes.line("saiyan.nappa.piccolo.3", "Gohan", "MR. PICCOLO!"));
            // Goku's arrival is scheduled 200 ticks on; his lines follow 70 ticks after that, at t
            // + 270.
            nimbusIn(level, player, fight, t + 200);
            ClassicScenes.lines(show, level, at, player, t + 200 + 50 + 20, 60,
                ClassicScenes.line("saiyan.nappa.goku.1", null, "A golden cloud streaks in over the wasteland: Goku, on the Flying Nimbus - back at last."),
                ClassicScenes.line("saiyan.nappa.goku.2", "Goku", "Sorry I'm late. Krillin, Gohan - stand back. I'll take it from here."));
        } else if (Q11.equals(quest) && fight.beat == 1 && (told & T_VEGETA) == 0) {
            ClassicScenes.setPhase(player, TOLD, told | T_VEGETA);
            ClassicScenes.lines(show, level, at, player, t, 60,
                ClassicScenes.line("saiyan.duel.1", null, "Vegeta waits on a ledge of the wasteland, arms crossed. He picked this place himself."),
                ClassicScenes.line("saiyan.duel.2", "Vegeta", "So you came. Nappa was a fool, but he was strong. Who are you, to have stood against him?"),
                ClassicScenes.line("saiyan.duel.3b", null, "Goku stands beside you - he led Vegeta out here, away from the others."),
                ClassicScenes.line("saiyan.duel.4", "Goku", "Sorry I'm late - and thanks for holding them off. Vegeta... you killed your own friend."),
                ClassicScenes.line("saiyan.duel.5", "Vegeta", "Kakarot. A low-class warrior with a toy power level. Come, both of you - it changes nothing."),
                ClassicScenes.line("saiyan.allies.rule", null, ALLY_RULE));
        } else if (Q11.equals(quest) && fight.beat == 2) {
            // The Kaioken aura goes on Goku's standing figure.
            kaioken(level, o);
            ClassicScenes.lines(show, level, at, player, t, 60,
                ClassicScenes.line("saiyan.duel.kaioken.1", "Goku", "He's too fast... King Kai said never past double. Kaio-ken... times three!"),
                ClassicScenes.line("saiyan.duel.kaioken.2", null, "A red blaze bursts around Goku. He slams into Vegeta, again and again."));
        } else if (Q11.equals(quest) && fight.beat == 3) {
            // The beam struggle begins 60 ticks from now; see techniqueClash.
            techniqueClash(level, player, enemy);
            ClassicScenes.lines(show, level, at, player, t, 60,
                ClassicScenes.line("saiyan.duel.clash.1", "Vegeta", "Enough! I'll blow you and this whole planet away - Galick Gun... FIRE!"),
                ClassicScenes.line("saiyan.duel.clash.2", "Goku", "Kamehame... HA! Kaio-ken... times FOUR!"),
                ClassicScenes.line("saiyan.duel.clash.3", null, "The two beams meet halfway and push against each other - then Goku's breaks through."));
        } else if (Q12.equals(quest) && fight.beat == 1 && (told & T_OOZARU) == 0) {
            ClassicScenes.setPhase(player, TOLD, told | T_OOZARU);
            landIn(level, player, fight, "krillin", t);
            landIn(level, player, fight, "gohan", t + 12);
            ClassicScenes.lines(show, level, at, player, t, 60,
                ClassicScenes.line("saiyan.oozaru.come.1", null, "Two lights streak in across the wasteland: Krillin - and Gohan with him."),
                ClassicScenes.line("saiyan.oozaru.come.2", "Krillin", "We couldn't just sit and wait! Is that... Vegeta?!"),
                ClassicScenes.line("saiyan.oozaru.come.3", "Goku", "Gohan, Krillin - keep your distance. One wrong step and he crushes you."));
        } else if (Q12.equals(quest) && fight.beat == 2) {
            // A crunch is played at Goku's spot when the ape seizes him.
            Vec3 goku = fight.spots.get("goku");
            if (goku != null)
                level.m_6263_(null, goku.f_82479_, goku.f_82480_, goku.f_82481_, MainSounds.CRITICO1.get(),
                    SoundSource.HOSTILE, 1.0F, 0.6F);
            ClassicScenes.lines(show, level, at, player, t, 60,
                ClassicScenes.line("saiyan.oozaru.crush.1", null, "The giant ape snatches Goku up in one hand and squeezes. Bones crack."),
                ClassicScenes.line("saiyan.oozaru.crush.2", "Goku", "AAAARGH!"),
                ClassicScenes.line("saiyan.oozaru.crush.3", "Gohan", "DAD!"));
        } else if (Q12.equals(quest) && fight.beat == 3) {
            long thrown = ClassicScenes.lines(show, level, at, player, t, 60,
                ClassicScenes.line("saiyan.oozaru.bomb.1", "Goku", "Krillin... I gathered the energy for a Spirit Bomb. I can't throw it - you do it!"),
                ClassicScenes.line("saiyan.oozaru.bomb.2", null, "A sphere of light swells over Krillin's hands - he hurls it at the giant."));
            // The bomb is thrown 60 ticks before the tick that lines returns.
            spiritBomb(level, o, enemy, t, thrown - 60);
        } else if (Q12.equals(quest) && fight.beat == 4) {
            // The giant's transformation effect and growl play at the giant's spot, if one was
            // set.
            Vec3 giant = fight.spots.get("gohan_oozaru");
            if (giant != null) {
                SceneFx.changeAt(level, giant);
                level.m_6263_(null, giant.f_82479_, giant.f_82480_, giant.f_82481_,
                    MainSounds.VEGETA_OOZARU_GROWL.get(), SoundSource.HOSTILE, 2.0F, 1.3F);
            }
            ClassicScenes.lines(show, level, at, player, t, 60,
                ClassicScenes.line("saiyan.oozaru.gohan.1", null, "Gohan stares up at the false moon. His tail has grown back."),
                ClassicScenes.line("saiyan.oozaru.gohan.2", null, "With a roar, Gohan swells into a giant ape of his own!"),
                ClassicScenes.line("saiyan.oozaru.gohan.3", "Krillin", "Gohan... go get him!"));
        }
        DMZSparking.LOGGER.info("[Story] Saiyan {} for {}: beat {} -> {}.",
            quest, player.m_36316_().getName(), from, fight.beat);
    }

    /**
     * UUIDs of Saibamen whose growth effect has played; cleared on a new Q8 attempt and at server
     * stop.
     */
    private static final Set<UUID> GROWN = ConcurrentHashMap.newKeySet();
    static final int SPROUT_AGE = 20;
    /**
     * The delay between the start of an ally's landing and the lines that follow it.
     */
    static final int LAND_TICKS = 120;
    /**
     * Horizontal distance a carry flies before the figures are removed.
     */
    static final double CARRY_AWAY = 72.0;

    /** a Saibaman younger than SPROUT_AGE ticks grows out of the ground, once */
    static boolean sprouts(int age, boolean grown) {
        // Example: age 0 and not grown gives true; age 20, or any age once grown, gives false.
        return !grown && age < SPROUT_AGE;
    }

    private static void nimbusIn(ServerLevel level, ServerPlayer player, Fight fight, long start) {
        UUID o = player.m_20148_();
        ClassicScenes.beat(moves(o), start, () -> {
            // The scheduled arrival does nothing if the player's fight was replaced or has moved
            // past Q9.
            if (FIGHTS.get(o) != fight || !Q9.equals(fight.quest)) return;
            // The beat is raised to 6, never lowered, and saved, so a restart finds Goku standing.
            fight.beat = Math.max(fight.beat, GOKU_LANDED);
            saveBeat(player, Q9, fight);
            String gk = key(o, "goku", false), nk = o + ":" + SHOW + ".goku.nimbus";
            Vec3 spot = fight.spots.get("goku");
            Entity g = spot == null ? null : ClassicScenes.spawnFigure(level, GOKU, spot, fight.enemy, -1, gk, false);
            if (g == null) return;
            Vec3 down = g.m_20182_();
            // The target is the point as far past the player as the player is from the enemy, so
            // the direction runs from the enemy through the player.
            Vec3 back = leaveDir(fight.enemy, player.m_20182_().m_82549_(player.m_20182_().m_82546_(fight.enemy)), player.m_20182_());
            // The start of the descent: 24 blocks along that direction and 18 blocks up from
            // Goku's spot.
            Vec3 high = down.m_82549_(back.m_82490_(24.0)).m_82520_(0, 18, 0);
            // The nimbus spawns 3 blocks along the same direction from Goku's spot.
            Entity n = ClassicScenes.spawnFigure(level, "dragonminez:flying_nimbus", down.m_82549_(back.m_82490_(3.0)),
                fight.enemy, -1, nk, false);
            if (n == null) { // a missing vehicle must not strand a man in the sky
                g.m_20242_(true);
                g.m_6034_(high.f_82479_, high.f_82480_, high.f_82481_);
                ClassicScenes.walk(level, gk, down, true, null);
            } else {
                n.m_20242_(true);
                n.m_6034_(high.f_82479_, high.f_82480_, high.f_82481_);
                // Goku rides the cloud, so moving the cloud carries him down.
                g.m_7998_(n, true);
                // When the cloud reaches the spot, Goku dismounts, is placed on the spot facing
                // the enemy, and the cloud flies off as seen from the player.
                ClassicScenes.walk(level, nk, down, true, () -> {
                    Entity on = ClassicScenes.figure(level, gk);
                    Entity cloud = ClassicScenes.figure(level, nk);
                    if (on != null) {
                        on.m_8127_();
                        on.m_7678_(down.f_82479_, down.f_82480_, down.f_82481_, on.m_146908_(), 0);
                        ClassicScenes.face(on, fight.enemy);
                    }
                    if (cloud != null) {
                        cloud.m_20242_(true);
                        ClassicScenes.exit(level, nk, Regie.Exit.FLIES_OFF, player.m_20182_());
                    }
                });
            }
            DMZSparking.LOGGER.info("[Story] Saiyan 9 for {}: Goku comes down on the nimbus ({}) to {} - beat {}.",
                player.m_36316_().getName(), n != null, BlockPos.m_274446_(down).m_123344_(), 6);
        });
    }

    private static Vec3 towardsStage(ServerLevel level, String stageId, Vec3 from, ServerPlayer player) {
        StoryEvent event = StoryEvents.byId(stageId);
        Stage stage = event == null ? null : Stages.stage(player.m_20194_(), event);
        return leaveDir(from, stage == null ? null : Vec3.m_82539_(stage.center()), player.m_20182_());
    }

    /** Lifts a standing ally into the sky behind the player and walks him down to his spot. */
    private static void landIn(ServerLevel level, ServerPlayer player, Fight fight, String ally, long start) {
        // Only an ally whose standing figure exists is lifted; his landing spot is where he stood.
        UUID o = player.m_20148_();
        String k = key(o, ally, false);
        Entity e = ClassicScenes.figure(level, k);
        if (e == null) return;
        Vec3 spot = e.m_20182_();
        Vec3 back = leaveDir(fight.enemy, player.m_20182_().m_82549_(player.m_20182_().m_82546_(fight.enemy)), player.m_20182_());
        // 24 blocks along the enemy-to-player direction and 18 up, the same approach nimbusIn
        // uses.
        Vec3 high = spot.m_82549_(back.m_82490_(24.0)).m_82520_(0, 18, 0);
        e.m_20242_(true);
        e.m_6034_(high.f_82479_, high.f_82480_, high.f_82481_);
        // The walk back down is scheduled for start with flight on.
        ClassicScenes.beat(moves(o), start, () -> ClassicScenes.walk(level, k, spot, true, null));
    }

    /** The first carrier picks up the lying figure, then every carrier leaves by the saga's table. */
    private static void carryOff(ServerLevel level, UUID owner, long start, String quest,
                                 String carried, Vec3 lying, Vec3 dir, String... carriers) {
        // The carriers' exits start from 10 blocks behind the lying figure, against dir.
        Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
        Vec3 from = lying.m_82546_(dir.m_82490_(10.0));
        ClassicScenes.beat(moves(owner), start, () -> {
            // carriers holds key and figure pairs; carriers after the first (indices 2, 4, ...)
            // walk to the far side, 1.5 blocks out for the second and 3.0 for the third.
            for (int i = 2; i + 1 < carriers.length; i += 2)
                ClassicScenes.walk(level, carriers[i], lying.m_82549_(side.m_82490_(-1.5 * (i / 2))), true, null);
            // The first carrier walks to 1.2 blocks on the near side; only when he arrives does
            // the carried figure mount him and every carrier exit.
            ClassicScenes.walk(level, carriers[0], lying.m_82549_(side.m_82490_(1.2)), true, () -> {
                Entity c = ClassicScenes.figure(level, carriers[0]);
                Entity b = ClassicScenes.figure(level, carried);
                if (c != null && b != null) b.m_7998_(c, true);
                for (int j = 0; j + 1 < carriers.length; j += 2)
                    end(level, carriers[j], quest, carriers[j + 1], from);
            });
        });
        DMZSparking.LOGGER.info("[Story] Tor-3 carry off of {} from {} ({} carrier(s)) along {} {} - below {}; "
                + "rule 'carried on the first carrier, then the table's ending of each carrier' = {}.",
            carried, BlockPos.m_274446_(lying).m_123344_(), carriers.length / 2,
            Math.round(dir.f_82479_ * 10) / 10.0, Math.round(dir.f_82481_ * 10) / 10.0,
            level.m_8055_(BlockPos.m_274446_(lying).m_7495_()).m_60734_(), carriers.length >= 2);
    }

    private static void arrive(ServerLevel level, ServerPlayer player, Fight fight,
                               List<String> allies, long start) {
        // The allies come in from behind their spots, along the enemy-to-player direction.
        UUID o = player.m_20148_();
        Vec3 back = leaveDir(fight.enemy, player.m_20182_().m_82549_(player.m_20182_().m_82546_(fight.enemy)),
                             player.m_20182_());
        Map<String, Vec3> to = new HashMap<>();
        for (String ally : allies) {
            Entity e = ClassicScenes.figure(level, key(o, ally, false));
            if (e == null) continue;
            Vec3 spot = e.m_20182_();
            Vec3 high = spot.m_82549_(back.m_82490_(24.0)).m_82520_(0, 18, 0);
            e.m_20242_(true);
            e.m_6034_(high.f_82479_, high.f_82480_, high.f_82481_);
            // Each target is the ally's own spot; fly lands them there at the end.
            to.put(key(o, ally, false), spot);
        }
        fly(level, moves(o), start, to, FLY, FLY_TICKS, true);
    }

    /** Carriers pick the lying figure up, rise over the roofs and fly out of sight.
     *  Returns the tick after the figures are removed. */
    private static long carry(ServerLevel level, UUID owner, long start,
                              List<String> carriers, String carried, Vec3 lying, Vec3 dir) {
        Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
        // 72 blocks along dir and 12 up; the figures are removed once there.
        Vec3 far = lying.m_82549_(dir.m_82490_(CARRY_AWAY)).m_82520_(0, LEAVE_HEIGHT, 0);
        // The flight height clears the roofs ClassicScenes.cruise finds between the two points,
        // and is at least 12 above the lying figure.
        double over = Math.max(ClassicScenes.cruise(level, lying, far), lying.f_82480_ + LEAVE_HEIGHT);
        Map<String, Vec3> pick = new HashMap<>(); // where the carriers walk to first
        Map<String, Vec3> rise = new HashMap<>(); // then climb, together, over the roofs
        Map<String, Vec3> away = new HashMap<>(); // then fly off
        for (int i = 0; i < carriers.size(); i++) {
            // Example: carriers 0 and 1 take +1.2 and -1.2, carriers 2 and 3 take +2.4 and -2.4 on
            // the side axis.
            double s = (i % 2 == 0 ? 1.2 : -1.2) * (1 + i / 2); // alternate flanks, widening per pair
            Vec3 at = lying.m_82549_(side.m_82490_(s)).m_82520_(0, 0.3, 0);
            pick.put(carriers.get(i), at);
            rise.put(carriers.get(i), new Vec3(at.f_82479_, over, at.f_82481_));
            away.put(carriers.get(i), new Vec3(far.f_82479_, over, far.f_82481_).m_82549_(side.m_82490_(s)));
        }
        // The carried figure is not in pick, so it waits during the walk, then rises and flies 0.4
        // below the carriers.
        rise.put(carried, new Vec3(lying.f_82479_, over - 0.4, lying.f_82481_));
        away.put(carried, new Vec3(far.f_82479_, over - 0.4, far.f_82481_));
        String moves = moves(owner);
        // Three legs run back to back: 25 ticks to walk over, enough ticks to climb, then 80 ticks
        // at 0.96 per tick away.
        long lifted = fly(level, moves, start, pick, FLY, 25, false);
        long risen = fly(level, moves, lifted, rise, FLY, riseTicks(lying.f_82480_, over), false);
        long gone = fly(level, moves, risen, away, 0.96, 80, false);
        // All flown figures, carried included, are removed when the last leg ends.
        ClassicScenes.beat(moves, gone, () -> {
            for (String k : away.keySet()) ClassicScenes.removeFigure(level, k, false);
        });
        DMZSparking.LOGGER.info("[Story] Tor-3 carry off from {} ({} carrier(s)): below {}, rise to y {} "
                + "(roofs on the way + {}), then {} blocks away; rule 'up over the roofs, then past sight {}' = {}.",
            BlockPos.m_274446_(lying).m_123344_(), carriers.size(),
            level.m_8055_(BlockPos.m_274446_(lying).m_7495_()).m_60734_(), Math.round(over),
            2.0, Math.round(CARRY_AWAY), 64.0, over >= lying.f_82480_ + LEAVE_HEIGHT);
        return gone + 1;
    }

    static int riseTicks(double from, double over) {
        // Example: a climb from y 64 to 76 needs 12 / 0.8 = 15 ticks, plus 5, so 20.
        return (int) Math.ceil(Math.max(0, over - from) / FLY) + 5;
    }

    private static Vec3 towards(String structure, Vec3 from, ServerPlayer player) {
        StoryTracker.Target target = Guidance.known(structure);
        // A known target in another dimension is ignored, so the departure turns away from the
        // player.
        boolean here = target != null && target.dimension().equals(player.m_284548_().m_46472_().m_135782_());
        return leaveDir(from, here ? target.pos() : null, player.m_20182_());
    }

    private static long fly(ServerLevel level, String moves, long start, Map<String, Vec3> to,
                            double speed, int ticks, boolean land) {
        // One scheduled step per tick; each moves every listed figure one flightStep towards its
        // target and turns it to face the way it goes.
        for (int i = 0; i < ticks; i++) {
            ClassicScenes.beat(moves, start + i, () -> {
                for (var f : to.entrySet()) {
                    Entity e = ClassicScenes.figure(level, f.getKey());
                    if (e == null) continue;
                    Vec3 step = Stages.flightStep(e.m_20182_(), f.getValue(), speed);
                    if (e instanceof DBSagasEntity saga) {
                        if (!saga.isFlying()) saga.setFlying(true);
                        // Counts as fast while the step is at least 90 percent of full speed, so
                        // the last slow steps show normal flight.
                        saga.setFlyingFast(step.m_82553_() >= speed * 0.9);
                    }
                    e.m_20242_(true);
                    e.m_6478_(MoverType.SELF, step);
                    e.m_20256_(step);
                    // Only horizontal motion turns the figure, so a straight climb keeps its
                    // facing.
                    if (step.m_165925_() > 1.0e-4) face(e, e.m_20182_().m_82549_(step));
                }
            });
        }
        // With land set, each figure is snapped to its target, stopped, given gravity back and
        // stops flying on the tick after the last step.
        if (land) ClassicScenes.beat(moves, start + ticks, () -> {
            for (var f : to.entrySet()) {
                Entity e = ClassicScenes.figure(level, f.getKey());
                if (e == null) continue;
                e.m_6034_(f.getValue().f_82479_, f.getValue().f_82480_, f.getValue().f_82481_);
                e.m_20256_(Vec3.f_82478_);
                e.m_20242_(false);
                if (e instanceof DBSagasEntity saga) {
                    saga.setFlying(false);
                    saga.setFlyingFast(false);
                }
            }
        });
        // The returned tick is where the next leg can begin.
        return start + ticks;
    }

    private static void face(Entity e, Vec3 at) {
        float yaw = StoryController.yawTowards(e.m_20182_(), at);
        e.m_146922_(yaw);
        if (e instanceof LivingEntity le) {
            // Body and head are turned as well for living figures, not only the entity's yaw.
            le.f_20883_ = yaw;
            le.m_5616_(yaw);
        }
    }

    /**
     * Dust colours, as RGB fractions, for the hand-drawn Kamehameha and Galick Gun rays.
     */
    private static final Vector3f KAMEHAMEHA_BLUE = new Vector3f(0.35F, 0.7F, 1.0F);
    private static final Vector3f GALICK_PURPLE = new Vector3f(0.65F, 0.2F, 0.9F);

    /**
     * Aura value and duration handed to SceneFx.anger for Goku's Kaioken.
     */
    static final int KAIOKEN_AURA = 0xDB182C;
    static final int KAIOKEN_TICKS = 200;
    static final String ROSHI = "dragonminez:master_roshi";
    static final String BULMA = "dmzsparking:saga_bulma_namek";
    static final String VEGETA_POD = "dragonminez:vegeta_pod";

    private static void kaioken(ServerLevel level, UUID owner) {
        SceneFx.anger(level, ClassicScenes.figure(level, key(owner, "goku", false)), KAIOKEN_TICKS, KAIOKEN_AURA);
    }

    /** Kamehameha against Galick Gun; drawn by hand when neither technique could be cast. */
    private static void techniqueClash(ServerLevel level, ServerPlayer player, Entity vegeta) {
        UUID o = player.m_20148_();
        long now = level.m_46467_();
        // 60 ticks after the beat both techniques are tried; the hand-drawn clash plays only if
        // neither could be cast.
        ClassicScenes.beat(fx(o), now + 60, () -> {
            Entity goku = ClassicScenes.figure(level, key(o, "goku", false));
            boolean gokuCast = SceneTechnique.cast(goku, vegeta instanceof LivingEntity v ? v : null,
                    DBSagasEntity.KiSkillType.KAMEHAMEHA.getId(), -1, 0, 0, null);
            boolean vegetaCast = SceneTechnique.cast(vegeta, goku instanceof LivingEntity g ? g : null,
                    DBSagasEntity.KiSkillType.GALICK_GUN.getId(), -1, 0, 0, null);
            if (!gokuCast && !vegetaCast) clash(level, o, vegeta);
        });
        // Another 60 ticks on, Vegeta, if alive and a Mob, targets the living player again.
        ClassicScenes.beat(fx(o), now + 60 + 60, () -> {
            if (vegeta instanceof Mob m && m.m_6084_() && player.m_6084_()) m.m_6710_(player);
        });
    }

    /** The two beams meet halfway, then Goku's pushes through. */
    private static void clash(ServerLevel level, UUID owner, Entity vegeta) {
        long now = level.m_46467_();
        // Runs when clash is called, already 60 ticks after the beat, so its five steps fall 120
        // to 160 ticks after the beat, 10 apart.
        for (int i = 0; i < 5; i++) {
            final int n = i;
            ClassicScenes.beat(fx(owner), now + 60 + 10L * i, () -> {
                Entity goku = ClassicScenes.figure(level, key(owner, "goku", false));
                if (goku == null || vegeta == null || !vegeta.m_6084_()) return;
                Vec3 a = goku.m_20182_().m_82520_(0, 1.2, 0);
                Vec3 b = vegeta.m_20182_().m_82520_(0, vegeta.m_20206_() * 0.5, 0);
                // Steps 0 to 3 meet halfway; the last meets three quarters of the way towards
                // Vegeta, so Goku's ray has pushed through.
                Vec3 mid = a.m_82549_(b.m_82546_(a).m_82490_(n < 4 ? 0.5 : 0.75));
                ray(level, a, mid, KAMEHAMEHA_BLUE);
                ray(level, b, mid, GALICK_PURPLE);
                for (int k = 0; k < 8; k++)
                    level.m_8767_(MainParticles.SPARKS.get(), mid.f_82479_ + (level.f_46441_.m_188500_() - 0.5) * 0.8,
                            mid.f_82480_ + (level.f_46441_.m_188500_() - 0.5) * 0.8,
                            mid.f_82481_ + (level.f_46441_.m_188500_() - 0.5) * 0.8, 0, 0.6, 0.8, 1.0, 1.0);
                // The final step ends in a blast; the earlier ones play a spark sound.
                if (n == 4) SceneFx.blast(level, mid, 1.5);
                else level.m_6263_(null, mid.f_82479_, mid.f_82480_, mid.f_82481_, MainSounds.KI_SPARKS.get(),
                        SoundSource.HOSTILE, 1.2F, 1.0F);
            });
        }
    }

    /** Krillin's Spirit Bomb; drawn as a relay of rays when no bomb could be made. */
    private static void spiritBomb(ServerLevel level, UUID owner, Entity giant, long start, long throwAt) {
        // A one-element array lets the bomb made in the first lambda be read by the second.
        KiBlastEntity[] held = new KiBlastEntity[1];
        ClassicScenes.beat(fx(owner), start, () -> {
            Entity krillin = ClassicScenes.figure(level, key(owner, "krillin", false));
            held[0] = SceneTechnique.spiritBomb(krillin instanceof LivingEntity k ? k : null, 3.0F);
            // When no bomb could be made, a ray relay is drawn instead, from now until throwAt.
            if (held[0] == null) relay(level, owner, giant, level.m_46467_(), throwAt);
        });
        ClassicScenes.beat(fx(owner), throwAt, () -> {
            // A bomb whose target is gone or dead is discarded rather than thrown.
            if (held[0] != null && giant != null && giant.m_6084_()) {
                SceneTechnique.throwBomb(held[0], giant.m_20182_().m_82520_(0, giant.m_20206_() * 0.6, 0));
            } else if (held[0] != null) held[0].m_146870_();
        });
    }

    private static void relay(ServerLevel level, UUID owner, Entity giant, long start, long throwAt) {
        ClassicScenes.beat(fx(owner), start, () -> {
            // The first ray comes from Goku's lying figure, so it shows only once he is down.
            Entity goku = ClassicScenes.figure(level, key(owner, "goku", true));
            Entity krillin = ClassicScenes.figure(level, key(owner, "krillin", false));
            if (goku == null || krillin == null) return;
            ray(level, goku.m_20182_().m_82520_(0, 0.4, 0), krillin.m_20182_().m_82520_(0, 3, 0), KAMEHAMEHA_BLUE);
        });
        // Every 10 ticks until throwAt, a ki trail gathers 3 blocks above Krillin.
        for (long t = start + 10; t < throwAt; t += 10) ClassicScenes.beat(fx(owner), t, () -> {
            Entity krillin = ClassicScenes.figure(level, key(owner, "krillin", false));
            if (krillin == null) return;
            Vec3 p = krillin.m_20182_().m_82520_(0, 3, 0);
            level.m_8767_(MainParticles.KI_TRAIL.get(), p.f_82479_, p.f_82480_, p.f_82481_, 24, 0.6, 0.6, 0.6, 0.01);
        });
        ClassicScenes.beat(fx(owner), throwAt, () -> {
            Entity krillin = ClassicScenes.figure(level, key(owner, "krillin", false));
            if (krillin == null || giant == null || !giant.m_6084_()) return;
            // Aimed at 60 percent of the giant's height.
            Vec3 hit = giant.m_20182_().m_82520_(0, giant.m_20206_() * 0.6, 0);
            ray(level, krillin.m_20182_().m_82520_(0, 3, 0), hit, KAMEHAMEHA_BLUE);
            SceneFx.blast(level, hit, 2.0);
        });
    }

    private static void ray(ServerLevel level, Vec3 from, Vec3 to, Vector3f colour) {
        Vec3 step = to.m_82546_(from);
        // About three segments per block and at least four: a 10-block ray gives 30 segments, 31
        // points.
        int n = (int) Math.max(4, step.m_82553_() * 3);
        DustParticleOptions dust = new DustParticleOptions(colour, 1.8F);
        for (int i = 0; i <= n; i++) {
            Vec3 p = from.m_82549_(step.m_82490_(i / (double) n));
            level.m_8767_(dust, p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.08, 0.08, 0.08, 0.0);
        }
    }

    /** Yamcha lies down where the Saibaman exploded, else where he stood. */
    private static void yamchaFalls(ServerLevel level, ServerPlayer player, Fight fight) {
        Entity standing = ClassicScenes.figure(level, key(player.m_20148_(), "yamcha", false));
        // The crater is preferred, then where his standing figure is, then his stored spot; with
        // none of them nothing happens.
        Vec3 at = fight.blast != null ? fight.blast
                : standing != null ? standing.m_20182_() : fight.spots.get("yamcha");
        if (at == null) return;
        // The new spot is stored, so place() and home() keep him lying there.
        fight.spots.put("yamcha", at);
        // The standing figure is moved to the crater at ground height before place() turns him
        // into his lying figure there.
        if (fight.blast != null && standing != null)
            standing.m_7678_(at.f_82479_, WaitingActor.groundedY(level, at), at.f_82481_, standing.m_146908_(), 0F);
        logPlaceRule(level, player, "Yamcha falls", BlockPos.m_274446_(at),
            fight.blast != null ? "the Saibaman's crater" : "where he stood", true,
            standing == null ? -1 : standing.m_20182_().m_82554_(at));
    }

    /** Records where a battlefield Saibaman exploded before Yamcha's fall. */
    @SubscribeEvent
    public static void onDetonate(ExplosionEvent.Detonate event) {
        Entity by = event.getExplosion().getExploder();
        // Client-side explosions, ones without an exploder, and exploders not tagged with Q8's
        // quest key are ignored.
        if (by == null || event.getLevel().m_5776_()
            || !Q8.equals(by.getPersistentData().m_128461_("dmz_quest_key"))) return;
        UUID session = WaitingActor.sessionOf(by);
        // Matched by session; the crater is recorded only while beat is below 2, before Yamcha's
        // fall is played, and each such detonation replaces the last.
        for (Fight f : FIGHTS.values())
            if (session != null && session.equals(f.session) && Q8.equals(f.quest) && f.beat < 2)
                f.blast = event.getExplosion().getPosition();
    }

    private static void boom(ServerLevel level, Vec3 at) {
        if (at == null) return;
        // Drawn one block above the spot.
        SceneFx.blast(level, at.m_82520_(0, 1, 0), 2.0);
    }

    /** Gohan is left with Piccolo at his house, once. */
    private static void piccoloHouse(ServerPlayer player, ServerLevel level) {
        int phase = ClassicScenes.phase(player, WILDS);
        // Once only: nothing after WILDS has reached W_MET.
        if (phase >= W_MET) return;
        Entity piccolo = near(level, player.m_20182_(), MASTER_PICCOLO, 96.0);
        if (piccolo == null) return;
        String o = player.m_20148_().toString();
        String gohan = o + ":" + SHOW + ".wilds.gohan";
        // Gohan is shown beside Piccolo as long as Piccolo is within 96 blocks, even before the
        // player comes near.
        present(level, player, gohan, GOHAN, piccolo.m_20182_().m_82520_(2, 0, 1), piccolo.m_20182_(), -1, false);
        // The lines play only once the player is within AT_MASTER of Piccolo.
        if (wilds(phase, Q2, piccolo.m_20270_(player) <= AT_MASTER) == phase) return;
        ClassicScenes.setPhase(player, WILDS, W_MET);
        logPlaceRule(level, player, "Piccolo's house (Piccolo at " + piccolo.m_20183_().m_123344_() + ")", piccolo.m_20183_(),
            "at Piccolo (<= 24)", true, piccolo.m_20270_(player));
        Vec3 at = piccolo.m_20182_();
        long t = ClassicScenes.lines(show(player), level, at, player, level.m_46467_() + 10, 60,
            ClassicScenes.line("saiyan.wilds.1", null, "Gohan stands beside Piccolo, eyes red from crying. He has not stopped asking for his father."),
            ClassicScenes.line("saiyan.wilds.2", "Piccolo", "Crying won't bring Goku back. You have power, boy - more than any of us. I'll drag it out of you."),
            ClassicScenes.line("saiyan.wilds.3", "Piccolo", "Six months alone in the wilds first. Survive, and then I train you."),
            ClassicScenes.line("saiyan.wilds.4", "Gohan", "A-alone? Mr. Piccolo, wait...!"));
        // When the lines end, Gohan leaves by the saga's table from Piccolo's position.
        ends(level, show(player), t, Q2, at, gohan, "gohan");
    }

    /**
     * Both Bulma types count, and so does a DragonMineZ quest NPC with the id "bulma".
     */
    static final Set<String> BULMAS = Set.of("dragonminez:saga_bulma", BULMA);
    static final String QUEST_BULMA = "bulma";
    static final double PRESENT_REACH = 96.0;

    static Entity bulmaNear(ServerLevel level, Vec3 at, double reach) {
        Entity best = null;
        for (Entity e : level.m_6249_((Entity) null, new AABB(at, at).m_82400_(reach),
            x -> x.m_6084_() && isBulma(typeId(x), x instanceof QuestNPCEntity npc ? npc.getNpcId() : null))) {
            // The search box is a cube, so the distance is checked again to keep only the sphere
            // of reach; the nearest wins.
            if (e.m_20182_().m_82554_(at) <= reach
                    && (best == null || e.m_20238_(at) < best.m_20238_(at))) best = e;
        }
        return best;
    }

    static boolean isBulma(String typeId, String questNpcId) {
        return BULMAS.contains(typeId) || QUEST_BULMA.equals(questNpcId);
    }

    /** Vegeta's pod at 14, Kame House at 13 and 15. */
    private static void homeScenes(ServerPlayer player, ServerLevel level, String quest) {
        int told = ClassicScenes.phase(player, TOLD);
        UUID o = player.m_20148_();
        String show = show(player);
        if (Q14.equals(quest)) {
            StoryTracker.Target pod = Guidance.known(VEGETA_POD);
            // The pod scene plays once, only when the pod is known, in this dimension and within
            // 24 blocks.
            if ((told & T_POD) != 0 || pod == null || !pod.dimension().equals(level.m_46472_().m_135782_())
                || pod.pos().m_82554_(player.m_20182_()) > AT_MASTER) return;
            ClassicScenes.setPhase(player, TOLD, told | T_POD);
            Entity her = bulmaNear(level, pod.pos(), AT_MASTER);
            logPlaceRule(level, player, "14 Vegeta's pod (Bulma "
                + (her == null ? "none" : typeId(her) + " at " + her.m_20183_().m_123344_()) + ")",
                BlockPos.m_274446_(pod.pos()), "at DragonMineZ' vegeta_pod (<= 24)", true,
                pod.pos().m_82554_(player.m_20182_()));
            // Bulma speaks at her own position if one is near the pod, else at the pod.
            ClassicScenes.lines(show, level, her == null ? pod.pos() : her.m_20182_(), player,
                level.m_46467_() + 20, 70,
                ClassicScenes.line("saiyan.pod.0", "Bulma", "If I can repair this pod, I'll learn how they fly between planets. Bring me what I need!"));
            return;
        }
        if (!Q13.equals(quest) && !Q15.equals(quest)) return;
        // Kame House is found through the nearest Roshi within 96 blocks; without him nothing is
        // shown.
        Entity roshi = near(level, player.m_20182_(), ROSHI, PRESENT_REACH);
        if (roshi == null) return;
        Vec3 house = roshi.m_20182_();
        String goku = o + ":" + SHOW + ".kame.goku";
        String bulma = o + ":" + SHOW + ".kame.bulma";
        // only figures DragonMineZ does not already show there are brought
        if (ClassicScenes.figure(level, goku) == null
                && near(level, house, GOKU, AT_MASTER) == null)
            present(level, player, goku, GOKU, house.m_82520_(2.5, 0, 1.5), house, -1, true);
        if (ClassicScenes.figure(level, bulma) == null
                && bulmaNear(level, house, AT_MASTER) == null)
            present(level, player, bulma, BULMA, house.m_82520_(-2.5, 0, 1.5), house.m_82520_(2.5, 0, 1.5), -1, false);
        // The figures appear from 96 blocks, the lines only within 24 of Roshi.
        if (roshi.m_20270_(player) > AT_MASTER) return;
        // Q13 and Q15 each have their own bit, so each scene plays once.
        int bit = Q13.equals(quest) ? T_KAME : T_FAREWELL;
        if ((told & bit) != 0) return;
        ClassicScenes.setPhase(player, TOLD, told | bit);
        logPlaceRule(level, player, quest + " Kame House (Roshi at " + roshi.m_20183_().m_123344_() + ")",
            roshi.m_20183_(), "at Roshi (<= 24)", true, roshi.m_20270_(player));
        long t = level.m_46467_() + 20;
        if (Q13.equals(quest)) {
            long end = ClassicScenes.lines(show, level, house, player, t, 70,
                ClassicScenes.line("saiyan.kame.0", null, "Goku lies in Kame House, bandaged from head to toe."),
                ClassicScenes.line("saiyan.kame.carrots", "Krillin", "He needs his strength back. Golden carrots - a dozen of them. Can you bring them to me?"),
                ClassicScenes.line("saiyan.kame.1", "Bulma", "Goku will pull through - he's too stubborn not to. But listen: Vegeta's pod is still out there!"),
                ClassicScenes.line("saiyan.kame.2", "Bulma", "If I can repair it, I can learn how they fly between planets. Namek is where Piccolo and Kami came from."));
            ends(level, show, end, quest, house, goku, "goku", bulma, "bulma");
            return;
        }
        String gohan = o + ":" + SHOW + ".kame.gohan";
        // Gohan is spawned beside the player and walks up to him only if the spawn worked.
        if (ClassicScenes.spawnFigure(level, GOHAN, ClassicScenes.beside(player, -10, 3), player.m_20182_(),
                -1, gohan, false) != null) ClassicScenes.walkUp(level, gohan, player, false, null);
        long end = ClassicScenes.lines(show, level, house, player, t, 70,
            ClassicScenes.line("saiyan.farewell.1", "Goku", "Go on ahead to Namek. As soon as I'm out of this bed, I'll follow."),
            ClassicScenes.line("saiyan.farewell.2", "Gohan", "Mom said I can go if I study on the way! Let's go!"));
        // Goku, Bulma and Gohan leave by the table when the farewell ends.
        ends(level, show, end, quest, house, goku, "goku", bulma, "bulma", gohan, "gohan");
    }

    /**
     * Figure key to owner UUID for figures present() spawned; sweepPresent and end() remove
     * entries, and logout drops an owner's.
     */
    private static final Map<String, UUID> PRESENT = new ConcurrentHashMap<>();

    /** Spawns a figure under its key unless one is already there, and remembers its owner. */
    static Entity present(ServerLevel level, ServerPlayer owner, String key, String typeId,
                          Vec3 at, Vec3 lookAt, int variant, boolean lying) {
        // An existing figure under the key is returned as it is and is not recorded.
        Entity e = ClassicScenes.figure(level, key);
        if (e == null) {
            e = ClassicScenes.spawnFigure(level, typeId, at, lookAt, variant, key, lying);
            if (e != null) PRESENT.put(key, owner.m_20148_());
        }
        return e;
    }

    /** Removes this owner's present figures that are far away and unseen. */
    private static void sweepPresent(ServerPlayer owner) {
        // Removing while iterating is allowed on a ConcurrentHashMap.
        for (var p : PRESENT.entrySet()) {
            if (!owner.m_20148_().equals(p.getValue())) continue;
            ServerLevel level = owner.m_284548_();
            Entity e = ClassicScenes.figure(level, p.getKey());
            // Not in the player's level: other levels are searched, and unseen copies there are
            // removed.
            if (e == null) {
                boolean elsewhere = false;
                for (ServerLevel other : owner.m_20194_().m_129785_()) {
                    Entity there = other == level ? null : ClassicScenes.figure(other, p.getKey());
                    if (there != null && !ClassicScenes.seen(other, there))
                        ClassicScenes.removeFigure(other, p.getKey(), false);
                    elsewhere |= there != null;
                }
                // The entry is forgotten only when the figure was found in no level; one just
                // removed elsewhere is forgotten on a later sweep.
                if (!elsewhere) PRESENT.remove(p.getKey());
            } else if (e.m_20270_(owner) > 112.0 && !ClassicScenes.seen(level, e)) {
                PRESENT.remove(p.getKey());
                ClassicScenes.removeFigure(level, p.getKey(), false);
            }
        }
    }

    private static void ends(ServerLevel level, String show, long t, String quest, Vec3 from, String... keyAndFigure) {
        ClassicScenes.beat(show, t, () -> {
            // keyAndFigure holds key and figure pairs; an odd last element is ignored.
            for (int i = 0; i + 1 < keyAndFigure.length; i += 2)
                end(level, keyAndFigure[i], quest, keyAndFigure[i + 1], from);
        });
    }

    /** How one figure leaves, by the saga's table; the next scene where the table has none. */
    static void end(ServerLevel level, String key, String quest, String figure, Vec3 from) {
        // Once it leaves, the figure is no longer swept as a present figure.
        PRESENT.remove(key);
        Regie.Exit exit = SagaRegie.exit(quest, figure);
        // Without an exit in the saga's table, the figure leaves as NEXT_SCENE.
        ClassicScenes.exit(level, key, exit == null ? Regie.Exit.NEXT_SCENE : exit, from);
    }

    static void intros() {
        Encounters.intro(Q4, (level, owner, spot) -> {
            // The waiting figure's key for this owner at Q4, read again when the change is due.
            String w = Encounters.waiting(owner.m_20148_(), Q4);
            // The full moon rises in the owner's sky; it sets when the giant is calmed.
            SceneMoonNet.send(owner, true);
            // The giant's transformation plays 100 ticks after the intro starts.
            ClassicScenes.beat(fx(owner.m_20148_()), level.m_46467_() + 40 + 60, () -> {
                Entity giant = w == null ? null : ClassicScenes.figure(level, w);
                SceneFx.change(level, giant);
                level.m_6263_(null, spot.f_82479_, spot.f_82480_, spot.f_82481_, MainSounds.VEGETA_OOZARU_GROWL.get(),
                    SoundSource.HOSTILE, 2.0F, 1.3F);
            });
            return new Component[]{
                ClassicScenes.line("saiyan.moon.1", null, "A full moon. Gohan stares up at it - his tail twitches."),
                ClassicScenes.line("saiyan.moon.2", null, "With a roar he swells into a giant ape. Right-click him to fight."),
                ClassicScenes.line("saiyan.moon.3", "Piccolo", "(from far away) The tail... that's where the power comes from!")};
        });
        Encounters.intro(Q5, (level, owner, spot) -> new Component[]{
            ClassicScenes.line("saiyan.spar.intro.1", "Piccolo", "Show me what the months out there have given you."),
            ClassicScenes.line("saiyan.spar.intro.2", "Gohan", "I'm ready! Right-click me when you are.")});
        // An anonymous Intro, because Q7 also dresses the scene with partners around the waiting
        // figure.
        Encounters.intro(Q7, new Encounters.Intro() {
            @Override
            public Component[] tell(ServerLevel level, ServerPlayer owner, Vec3 spot) {
                return new Component[]{
                    ClassicScenes.line("saiyan.lookout.spar.1", null, "Krillin, Yamcha and Tien are training on the lookout's court."),
                    ClassicScenes.line("saiyan.lookout.spar.2", "Krillin", "The Saiyans will be here soon. Show us what you've got - right-click one of us!")};
            }

            @Override
            public void dress(ServerLevel level, ServerPlayer owner, Vec3 spot, Entity waiting) {
                // the training partners stand in a ring around the waiting one
                Vec3 centre = waiting == null ? spot : waiting.m_20182_();
                for (int i = 0; i < LOOKOUT_FRIENDS.size(); i++) {
                    String k = lookoutKey(owner.m_20148_(), LOOKOUT_FRIENDS.get(i));
                    // Each partner that spawns is kept by ClassicScenes for the owner.
                    if (ClassicScenes.spawnFigure(level, TYPE.get(LOOKOUT_FRIENDS.get(i)),
                            SpawnPlans.ringSpot(centre, i + 1, 6, 2, Encounters.spread(3)), centre, -1, k, false) != null)
                        ClassicScenes.keep(level, k, owner.m_20148_());
                }
            }
        });
    }

    static final List<String> LOOKOUT_FRIENDS = List.of("yamcha", "tien");

    static String lookoutKey(UUID owner, String friend) {
        return owner + ":" + SHOW + ".lookout." + friend;
    }

    /** A DragonMineZ sparring partner spawned at 7 takes the place of our waiting figure of the same type. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLookoutJoin(EntityJoinLevelEvent event) {
        // Only newly spawned entities on the server tagged with Q7's quest key are considered, at
        // LOW priority.
        if (!event.loadedFromDisk() && event.getLevel() instanceof ServerLevel level
                && Q7.equals(event.getEntity().getPersistentData().m_128461_("dmz_quest_key"))) {
            String owner = StoryController.sceneOwnerOf(level.m_7654_(), event.getEntity().getPersistentData());
            ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(event.getEntity().m_6095_());
            for (String friend : LOOKOUT_FRIENDS) {
                // The same key lookoutKey builds for this owner and friend.
                String k = owner + ":" + SHOW + ".lookout." + friend;
                // Only a friend of the same entity type is replaced.
                Entity ours = type != null && type.toString().equals(TYPE.get(friend))
                        ? ClassicScenes.figure(level, k) : null;
                if (ours == null) continue;
                // DragonMineZ's partner takes our figure's position and yaw, then our figure is
                // removed.
                event.getEntity().m_7678_(ours.m_20185_(), ours.m_20186_(), ours.m_20189_(), ours.m_146908_(), 0F);
                ClassicScenes.removeFigure(level, k, false);
                DMZSparking.LOGGER.info("[Story] Saiyan 7: DragonMineZ' {} takes the place of the {} who waited at {}.",
                    type, friend, ours.m_20183_().m_123344_());
            }
        }
    }

    // -- King Kai's planet ---------------------------------------------------

    private static void kai(ServerPlayer player, ServerLevel level, String quest) {
        snakeWay(player, level, quest);
        Entity kai = near(level, player.m_20182_(), KING_KAI, AT_KAI);
        // Bubbles and Gregory are placed if King Kai is within 96 blocks, even before the visit
        // lines.
        kaiFriends(player, level, quest, kai != null ? kai : near(level, player.m_20182_(), KING_KAI, PRESENT_REACH));
        int phase = ClassicScenes.phase(player, KAI);
        // The visit plays once, for quests 2 to 10, within 16 blocks of King Kai.
        if (kaiVisit(phase, number(quest), kai != null) == phase) return;
        ClassicScenes.setPhase(player, KAI, K_MET);
        // kai is not null here, because kaiVisit changes the phase only when near him.
        logPlaceRule(level, player, "King Kai's planet (King Kai at " + kai.m_20183_().m_123344_() + ")",
            kai.m_20183_(), "at King Kai (<= 16)", true, kai.m_20270_(player));
        ClassicScenes.lines(show(player), level, kai.m_20182_(), player, level.m_46467_() + 10, 60,
            ClassicScenes.line("saiyan.kai.visit.1", null, "A tiny planet at the end of Snake Way. The gravity is ten times Earth's - every step is work."),
            ClassicScenes.line("saiyan.kai.visit.2", "King Kai", "Another visitor! Goku ran the whole of Snake Way to get here. A million kilometres!"),
            ClassicScenes.line("saiyan.kai.visit.3", "King Kai", "He chased my monkey Bubbles for days, then my cricket Gregory with a hammer. You'll find them around here somewhere."),
            ClassicScenes.line("saiyan.kai.visit.4", "King Kai", "Now he knows the Kaioken and the Spirit Bomb. The Saiyans won't know what hit them."));
    }

    // Bubbles and Gregory: offsets from King Kai
    static final Map<String, double[]> KAI_FRIENDS = Map.of(
        BUBBLES, new double[]{4, 2}, GREGORY, new double[]{-3.5, 3});

    static boolean kaiFriendsThere(int questNumber, boolean nearKai) {
        // Bubbles and Gregory are shown only for quests 2 to 7, and only with King Kai found.
        return nearKai && questNumber >= 2 && questNumber <= 7;
    }

    private static void kaiFriends(ServerPlayer player, ServerLevel level, String quest, Entity kai) {
        if (!kaiFriendsThere(number(quest), kai != null)) return;
        for (var f : KAI_FRIENDS.entrySet()) {
            // A friend already within 32 blocks of King Kai, however it got there, is not added
            // again.
            if (near(level, kai.m_20182_(), f.getKey(), 32) != null) continue;
            Vec3 home = kai.m_20182_().m_82520_(f.getValue()[0], 0, f.getValue()[1]);
            // The spot is dropped to the ground before NearEntityPlacer.homeOpen decides whether
            // the figure fits there.
            home = new Vec3(home.f_82479_, WaitingActor.groundedY(level, home), home.f_82481_);
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(f.getKey()));
            if (!NearEntityPlacer.homeOpen(level, f.getKey(), home, type)) continue;
            // Example: "dmzsparking:saga_bubbles" gives the key suffix ".kai.bubbles".
            String k = player.m_20148_() + ":" + SHOW + ".kai."
                + f.getKey().substring(f.getKey().indexOf("saga_") + 5);
            present(level, player, k, f.getKey(), home, kai.m_20182_(), -1, false);
        }
    }

    private static void snakeWay(ServerPlayer player, ServerLevel level, String quest) {
        Vec3 p = player.m_20182_();
        int phase = ClassicScenes.phase(player, SNAKE);
        // The Snake Way lines play once, for quests 2 to 10, when the player stands inside the
        // road's box.
        if (kaiVisit(phase, number(quest), onSnakeWay(p.f_82479_, p.f_82480_, p.f_82481_)) == phase) return;
        ClassicScenes.setPhase(player, SNAKE, K_MET);
        BlockPos at = player.m_20183_();
        logPlaceRule(level, player, "Snake Way (below " + level.m_8055_(at.m_7495_()).m_60734_() + ", at feet "
            + level.m_8055_(at).m_60734_() + ", onGround " + player.m_20096_() + ")",
            at, "on DragonMineZ' road x -64..13, y 122..212, z 72..970", true, 0);
        ClassicScenes.lines(show(player), level, p, player, level.m_46467_() + 10, 60,
            ClassicScenes.line("saiyan.snake.1", null, "A stone road coils through the clouds, on and on, further than any eye can follow: Snake Way."),
            ClassicScenes.line("saiyan.snake.2", "King Kai", "(from far away) Goku ran this road to train with me - a million kilometres to my planet at its end. Don't fall off: Hell lies below."));
    }

    // -- completed quests ----------------------------------------------------

    static void onCompleted(ServerLevel level, ServerPlayer member, String questKey, boolean leads) {
        // Only the leading member of a completed Saiyan quest gets these scenes.
        if (!leads || number(questKey) == 0) return;
        String show = show(member);
        long t = level.m_46467_() + 40;
        Vec3 here = member.m_20182_();
        switch (questKey) {
            case Q1 -> { // after our own beam only the departure is left
                if (STRUCK.remove(member.m_20148_())) raditzAfter(level, member);
                else raditzEnd(level, member);
            }
            case Q2 -> ClassicScenes.lines(show, level, here, member, t, 70,
                ClassicScenes.line("saiyan.kai.road.1", null, "A voice in your head, out of nowhere: \"Can you hear me? This is King Kai, from the Other World.\""),
                ClassicScenes.line("saiyan.kai.road.2", "King Kai", "Kami sent Goku to me. He's on Snake Way now - a million kilometres of road, and if he falls off, he lands in Hell."),
                ClassicScenes.line("saiyan.kai.road.3", "King Kai", "One year until the Saiyans come. Train hard down there - Gohan, too."));
            case Q3 -> ClassicScenes.lines(show, level, here, member, t, 70,
                ClassicScenes.line("saiyan.wilds.survived.1", null, "Gohan is still out there, alone - and he has stopped crying. He has started to eat what he can catch."));
            case Q5 -> ClassicScenes.lines(show, level, here, member, t, 70,
                ClassicScenes.line("saiyan.kai.planet.1", "King Kai", "Good news! Goku made it to my planet. Fell off Snake Way only once, too."),
                ClassicScenes.line("saiyan.kai.planet.2", "King Kai", "Now he's chasing my monkey Bubbles in ten times Earth's gravity. Next is my cricket Gregory."));
            case Q7 -> ClassicScenes.lines(show, level, here, member, t, 70,
                ClassicScenes.line("saiyan.kai.warning.1", "King Kai", "Listen! Two Saiyans are about to land - Vegeta and Nappa. Both are far stronger than Raditz."),
                ClassicScenes.line("saiyan.kai.warning.2", "King Kai", "The Dragon Balls have brought Goku back, but Snake Way is long. Hold them until he gets there."));
            case Q6 -> ClassicScenes.lines(show, level, here, member, t, 70,
                ClassicScenes.line("saiyan.lookout.1", "Mr. Popo", "Kami thanks you for the food. Your friends train up here - see how far you have come."));
            case Q8 -> ClassicScenes.lines(show, level, here, member, t, 70,
                ClassicScenes.line("saiyan.field.after.1", "Tien", "Six of those things... and Yamcha. Don't let it be for nothing."),
                ClassicScenes.line("saiyan.field.wait.1", "Vegeta", "Nappa, stop. We wait for Kakarot - three hours. Then you may kill them all."),
                ClassicScenes.line("saiyan.field.wait.2", "Nappa", "Three hours? Fine. Not one minute more."));
            case Q9 -> nappaEnd(level, member);
            // Korin's scene spawns Yajirobe beside the player and lets him walk up.
            case Q10 -> korin(level, member, show, t);
            case Q12 -> duelEnd(level, member);
            case Q13 -> ClassicScenes.lines(show, level, here, member, t, 70,
                ClassicScenes.line("saiyan.kame.after", "Krillin", "Thanks. He'll be on his feet in no time - well, in a few weeks."));
            case Q14 -> ClassicScenes.lines(show, level, here, member, t, 70,
                ClassicScenes.line("saiyan.pod.1", "Bulma", "It works! Give me a little while - I'll build a ship from this that can reach Namek."));
            case Q15 -> ClassicScenes.lines(show, level, here, member, t, 70,
                ClassicScenes.line("saiyan.farewell.3", "Krillin", "Namek's Dragon Balls can bring everyone back. Into the ship - next stop, Namek."));
            default -> { }
        }
    }

    private static void korin(ServerLevel level, ServerPlayer member, String show, long t) {
        String yajirobe = member.m_20148_() + ":" + SHOW + ".korin.yajirobe";
        // He is spawned 8 blocks beside the player and walks up to him.
        ClassicScenes.spawnFigure(level, YAJIROBE, ClassicScenes.beside(member, -8, 3), member.m_20182_(), -1, yajirobe, false);
        ClassicScenes.walkUp(level, yajirobe, member, false, null);
        long end = ClassicScenes.lines(show, level, member.m_20182_(), member, t, 70,
            ClassicScenes.line("saiyan.korin.1", "Master Korin", "Senzu beans. One heals any wound and fills you for ten days. You will want them against Vegeta."),
            ClassicScenes.line("saiyan.korin.yajirobe.1", "Yajirobe", "(chewing) Don't look at me. Saiyans? No thanks. I'm staying right here."),
            ClassicScenes.line("saiyan.korin.2b", "King Kai", "Vegeta waits in the rocky wasteland - and Goku is there with him. Hurry!"),
            ClassicScenes.line("saiyan.korin.yajirobe.2", "Yajirobe", "...Fine. Maybe I'll come and watch. From far away. Behind a big rock."));
        // When the lines end Yajirobe leaves by the Q10 table.
        ends(level, show, end, Q10, member.m_20182_(), yajirobe, "yajirobe");
    }

    // -- Raditz --------------------------------------------------------------

    private static void raditzEnd(ServerLevel level, ServerPlayer owner) {
        Fight fight = FIGHTS.get(owner.m_20148_());
        // The allies are brought home first, so the scene starts from their spots.
        settle(level, owner, fight);
        UUID o = owner.m_20148_();
        Entity goku = ClassicScenes.figure(level, key(o, "goku", false));
        Entity piccolo = ClassicScenes.figure(level, key(o, "piccolo", false));
        // Without a fight or enemy position the scene plays at the player.
        Vec3 at = fight != null && fight.enemy != null ? fight.enemy : owner.m_20182_();
        String show = show(owner);
        long t = ClassicScenes.lines(show, level, at, owner,
                level.m_46467_() + 20, 60,
            ClassicScenes.line("saiyan.raditz.end.1", null, "Raditz staggers, barely on his feet. Goku locks both arms around him from behind."),
            ClassicScenes.line("saiyan.raditz.end.2", "Goku", "Now, Piccolo! I can't hold him for long!"),
            ClassicScenes.line("saiyan.raditz.end.3", "Piccolo", "Special... Beam... CANNON!"));
        // When the grip lines end the beam is drawn and Goku is replaced by his lying figure where
        // he stood.
        ClassicScenes.beat(show, t, () -> {
            if (piccolo != null && piccolo.m_6084_())
                beam(level, piccolo.m_20182_().m_82520_(0, 1.4, 0), at.m_82520_(0, 1.2, 0));
            if (goku != null && goku.m_6084_()) {
                Vec3 lies = goku.m_20182_();
                ClassicScenes.removeFigure(level, key(o, "goku", false), false);
                ClassicScenes.spawnFigure(level, GOKU, lies, at, -1, key(o, "goku", true), true);
            }
        });
        // The next lines follow 30 ticks after the beam.
        t = ClassicScenes.lines(show, level, at, owner, t + 30, 70,
            ClassicScenes.line("saiyan.raditz.end.4", null, "The beam pierces them both. Raditz falls - and Goku with him."),
            ClassicScenes.line("saiyan.raditz.end.5", "Goku", "Gohan... take care of him... I'll be back..."),
            ClassicScenes.line("saiyan.raditz.end.6", null, "Goku's body fades away. Kami has taken him to the Other World."));
        // Goku's lying figure goes when those lines end, and Piccolo's departure starts 20 ticks
        // later.
        ClassicScenes.beat(show, t, () -> ClassicScenes.removeFigure(level, key(o, "goku", true), true));
        raditzLeave(level, owner, at, t + 20);
    }

    private static void raditzAfter(ServerLevel level, ServerPlayer owner) {
        Fight fight = FIGHTS.get(owner.m_20148_());
        Vec3 at = fight != null && fight.enemy != null ? fight.enemy : owner.m_20182_();
        // The departure waits for any scene still running, as recorded in fight.after.
        raditzLeave(level, owner, at, Math.max(level.m_46467_() + 20,
                fight == null ? 0 : fight.after));
    }

    /** Goku grips Raditz from behind; returns when Piccolo's beam is due. */
    private static long raditzGrip(ServerLevel level, ServerPlayer owner, Vec3 at, long from) {
        UUID o = owner.m_20148_();
        // The allies return to their spots before Goku moves behind Raditz.
        settle(level, owner, FIGHTS.get(o));
        if (ClassicScenes.figure(level, key(o, "goku", false)) != null) {
            ClassicScenes.removeFigure(level, key(o, "goku", false), false);
            // A standing Goku is respawned one unit from Raditz by ClassicScenes.away, relative to
            // the player.
            ClassicScenes.spawnFigure(level, GOKU, ClassicScenes.away(at, owner.m_20182_(), 1),
                    at, -1, key(o, "goku", false), false);
        }
        long t = ClassicScenes.lines(show(owner), level, at, owner, from, 60,
            ClassicScenes.line("saiyan.raditz.end.1", null, "Raditz staggers, barely on his feet. Goku locks both arms around him from behind."),
            ClassicScenes.line("saiyan.raditz.end.2", "Goku", "Now, Piccolo! I can't hold him for long!"),
            ClassicScenes.line("saiyan.raditz.end.3", "Piccolo", "Special... Beam... CANNON!"));
        // hold the allies' moves until the grip's lines are over
        ClassicScenes.beat(moves(o), t, () -> {});
        // The tick at which the grip lines end, which is when the beam is due.
        return t;
    }

    private static void raditzBeam(ServerLevel level, LivingEntity enemy, ServerPlayer owner) {
        UUID o = owner.m_20148_();
        Vec3 at = enemy.m_20182_();
        String type = typeId(enemy);
        String show = show(owner);
        // The grip from onDown is used once; without it the grip plays now.
        Long due = GRIP.remove(o);
        // The beam waits for the grip lines, and at least five ticks.
        long beamAt = due != null ? Math.max(due, level.m_46467_() + 5)
                            : raditzGrip(level, owner, at, level.m_46467_() + 5);
        String held = key(o, "raditz", false);
        // A figure of Raditz's own type is spawned where he fell, for Piccolo to aim at and to lie
        // down later.
        ClassicScenes.spawnFigure(level, type, at, owner.m_20182_(), -1, held, false);
        ClassicScenes.beat(show, beamAt, () -> {
            Entity piccolo = ClassicScenes.figure(level, key(o, "piccolo", false));
            Runnable picture = () -> {
                if (piccolo != null && piccolo.m_6084_())
                    beam(level, piccolo.m_20182_().m_82520_(0, 1.4, 0), at.m_82520_(0, 1.2, 0));
            };
            Entity heldBody = ClassicScenes.figure(level, held);
            // Piccolo's technique is cast at the held figure; if it cannot be cast, the particle
            // beam is drawn instead.
            if (!SceneTechnique.cast(piccolo, heldBody instanceof LivingEntity aim ? aim : null,
                    MAKANKOSAPPO, -1, 0, 0, picture)) picture.run();
        });
        // both fall where they stood
        ClassicScenes.beat(show, beamAt + 30, () -> {
            for (String who : List.of("goku", "raditz")) {
                Entity up = ClassicScenes.figure(level, key(o, who, false));
                if (up == null) continue;
                Vec3 lies = up.m_20182_();
                ClassicScenes.removeFigure(level, key(o, who, false), false);
                ClassicScenes.spawnFigure(level,
                        "goku".equals(who) ? GOKU : type, lies,
                        at, -1, key(o, who, true), true);
            }
        });
        // The collapse lines start together with the fall, 30 ticks after the beam.
        long t = ClassicScenes.lines(show, level, at, owner, beamAt + 30, 70,
            ClassicScenes.line("saiyan.raditz.end.4", null, "The beam pierces them both. Raditz falls - and Goku with him."),
            ClassicScenes.line("saiyan.raditz.end.5", "Goku", "Gohan... take care of him... I'll be back..."),
            ClassicScenes.line("saiyan.raditz.end.6", null, "Goku's body fades away. Kami has taken him to the Other World."));
        ClassicScenes.beat(show, t, () -> {
            ClassicScenes.removeFigure(level, key(o, "goku", true), true);
            ClassicScenes.removeFigure(level, key(o, "raditz", true), true);
        });
        // An empty moves beat keeps the allies from being sent home until the lines end.
        ClassicScenes.beat(moves(o), t, () -> {});
        Fight fight = FIGHTS.get(o);
        // The completion scene will wait at least until 20 ticks after these lines.
        if (fight != null) fight.after = Math.max(fight.after, t + 20);
        // Marks the beat as played, so onCompleted plays only the departure.
        STRUCK.add(o);
        DMZSparking.LOGGER.info("[Story] Raditz ({}) for {}: Goku's grip, Piccolo's beam due at {} - the kill goes to "
            + "DragonMineZ once, the aftermath follows its completion.", type, owner.m_36316_().getName(), beamAt);
    }

    private static void raditzLeave(ServerLevel level, ServerPlayer owner, Vec3 at, long from) {
        UUID o = owner.m_20148_();
        String show = show(owner);
        long t = ClassicScenes.lines(show, level, at, owner, from, 70,
            ClassicScenes.line("saiyan.raditz.end.7", "Piccolo", "Two more are coming, he said. Stronger. In a year."),
            ClassicScenes.line("saiyan.raditz.end.8", "Piccolo", "The boy has a power even he doesn't know. I'm taking him. Come to my house in the wilds if you want to see him."),
            ClassicScenes.line("saiyan.raditz.end.9", null, "Piccolo pulls the unconscious Gohan out of Raditz' pod and takes off with him - towards his house in the wilds."));
        Vec3 pod = at.m_82520_(1.5, 0, 1.5);
        String gohan = key(o, "gohan", true);
        // Gohan's lying figure appears at t - 70, one tick before Piccolo starts walking over to
        // pick him up.
        ClassicScenes.beat(moves(o), t - 70,
            () -> ClassicScenes.spawnFigure(level, GOHAN, pod, owner.m_20182_(), -1, gohan, true));
        Vec3 dir = towards(PICCOLO_HOUSE, pod, owner);
        logPlaceRule(level, owner, "1 Piccolo leaves with Gohan", BlockPos.m_274446_(pod),
            "towards DragonMineZ' piccolo_house, else away from the player", true,
            owner.m_20182_().m_82554_(pod));
        // Piccolo is the one carrier; he and Gohan fly off towards the house, or away from the
        // player.
        long gone = carry(level, o, t - 69, List.of(key(o, "piccolo", false)), gohan, pod, dir);
        // the fight ends once the carriers are out of sight
        ClassicScenes.beat(moves(o), gone, () -> { FIGHTS.remove(o); removeAllies(level, o); });
    }

    private static void nappaEnd(ServerLevel level, ServerPlayer owner) {
        Fight fight = FIGHTS.get(owner.m_20148_());
        // Allies go home first so the aftermath starts from their spots.
        settle(level, owner, fight);
        Vec3 at = fight != null && fight.enemy != null ? fight.enemy : owner.m_20182_();
        UUID o = owner.m_20148_();
        String show = show(owner);
        // Goku's lines are included only when his standing figure is on the field.
        boolean goku = ClassicScenes.figure(level, key(o, "goku", false)) != null;
        // At least 160 ticks from now, and after any scene recorded in fight.after, such as
        // Nappa's down and executed moments.
        long t = ClassicScenes.lines(show, level, at, owner,
            Math.max(level.m_46467_() + 160, fight == null ? 0 : fight.after), 70,
            goku
                ? new Component[]{
                    ClassicScenes.line("saiyan.nappa.after.goku.1", "Goku", "Vegeta wants me - not you. I'll take him somewhere nobody else gets hurt."),
                    ClassicScenes.line("saiyan.nappa.after.1", "Krillin", "Yamcha, Chiaotzu, Tien... Piccolo. And the Dragon Balls went with Piccolo."),
                    ClassicScenes.line("saiyan.nappa.after.2", "Gohan", "Mr. Piccolo saved me... he really did..."),
                    ClassicScenes.line("saiyan.nappa.after.3b", "Krillin", "Korin has senzu beans. Get to his tower - then follow them to the wasteland.")}
                : new Component[]{
                    ClassicScenes.line("saiyan.nappa.after.1", "Krillin", "Yamcha, Chiaotzu, Tien... Piccolo. And the Dragon Balls went with Piccolo."),
                    ClassicScenes.line("saiyan.nappa.after.2", "Gohan", "Mr. Piccolo saved me... he really did..."),
                    ClassicScenes.line("saiyan.nappa.after.3", "Krillin", "Vegeta's still out there. Korin has senzu beans - get to his tower before you face him.")});
        if (goku) // Goku leaves on the nimbus towards the duel's stage
            ClassicScenes.beat(moves(o), t - 140, () -> {
                // 140 ticks before the lines end Goku is looked up again and handed to nimbusOff
                // with a point 10 blocks from him against the duel stage's direction.
                Entity g = ClassicScenes.figure(level, key(o, "goku", false));
                if (g != null) {
                    Vec3 dir = towardsStage(level, DUEL, g.m_20182_(), owner);
                    ClassicScenes.nimbusOff(level, key(o, "goku", false), g.m_20182_().m_82546_(dir.m_82490_(10)));
                }
            });
        // When the lines end, each battlefield ally in both poses leaves by the Q9 table.
        ClassicScenes.beat(show, t, () -> {
            FIGHTS.remove(o);
            AllyFight.forget(o);
            for (String ally : NAPPA_ALLIES)
                for (boolean down : new boolean[]{false, true})
                    end(level, key(o, ally, down), Q9, ally, at);
        });
    }

    private static void duelEnd(ServerLevel level, ServerPlayer owner) {
        Fight fight = FIGHTS.get(owner.m_20148_());
        settle(level, owner, fight);
        UUID o = owner.m_20148_();
        Vec3 at = fight != null && fight.enemy != null ? fight.enemy : owner.m_20182_();
        String show = show(owner);
        // At least 40 ticks from now and after any running moment recorded in fight.after.
        long t = ClassicScenes.lines(show, level, at, owner,
            Math.max(level.m_46467_() + 40, fight == null ? 0 : fight.after), 70,
            ClassicScenes.line("saiyan.duel.after.1", "Krillin", "He's gone... Goku, can you move?"),
            ClassicScenes.line("saiyan.duel.after.2", "Goku", "Not a finger. Heh... but we did it. All of us."),
            ClassicScenes.line("saiyan.duel.after.3", "Gohan", "Mr. Piccolo is gone... and Kami, and the Dragon Balls with them."),
            ClassicScenes.line("saiyan.duel.after.4", "Krillin", "Then we find another way. First we get Goku to Kame House."),
            ClassicScenes.line("saiyan.duel.after.5", null, "Krillin and Gohan lift Goku between them and fly off towards Kame House."));
        Entity lying = ClassicScenes.figure(level, key(o, "goku", true));
        // Without a lying Goku there is nothing to carry: the remaining figures leave by the table
        // when the lines end.
        if (lying == null) {
            ClassicScenes.beat(show, t, () -> {
                FIGHTS.remove(o);
                AllyFight.forget(o);
                end(level, key(o, "krillin", false), Q12, "krillin", at);
                end(level, key(o, "gohan", false), Q12, "gohan", at);
                end(level, key(o, "gohan", true), Q12, "gohan", at);
                end(level, key(o, "yajirobe", false), Q12, "yajirobe", at);
            });
            return;
        }
        Vec3 goku = lying.m_20182_();
        // Gohan gets up to help carry
        ClassicScenes.beat(moves(o), t - 70, () -> {
            Entity asleep = ClassicScenes.figure(level, key(o, "gohan", true));
            if (asleep != null) {
                Vec3 p = asleep.m_20182_();
                ClassicScenes.removeFigure(level, key(o, "gohan", true), false);
                ClassicScenes.spawnFigure(level, GOHAN, p, goku, -1, key(o, "gohan", false), false);
            }
        });
        // Yajirobe leaves by the table at the same time.
        ClassicScenes.beat(moves(o), t - 70,
            () -> end(level, key(o, "yajirobe", false), Q12, "yajirobe", at));
        Vec3 dir = towards(KAME_HOUSE, goku, owner);
        logPlaceRule(level, owner, "12 Goku carried off", BlockPos.m_274446_(goku),
            "towards DragonMineZ' roshi_house, else away from the player", true, owner.m_20182_().m_82554_(goku));
        // Krillin is the first carrier and picks Goku up; Gohan walks to the far side.
        carryOff(level, o, t - 69, Q12, key(o, "goku", true), goku, dir, key(o, "krillin", false),
            "krillin", key(o, "gohan", false), "gohan");
        ClassicScenes.beat(show, t, () -> {
            FIGHTS.remove(o);
            AllyFight.forget(o);
        });
    }

    /** Tells a Stages moment as this scene's lines; false where the chat line stays. */
    public static boolean tells(ServerLevel level, ServerPlayer owner, String questKey, String moment, Vec3 at) {
        // False leaves the moment to Stages' chat line: no owner, a moment this class does not
        // tell, scenes off, or a player ClassicEnds does not drive.
        if (owner == null || !toldAsScene(questKey, moment) || !ClassicScenes.scenesOn() || !ClassicEnds.driven(owner))
            return false;
        UUID o = owner.m_20148_();
        Fight fight = FIGHTS.get(o);
        String show = show(owner);
        long t = level.m_46467_() + 5;
        Component[] lines = switch (questKey + "|" + moment) {
            case "saiyan_saga:9|down" -> new Component[]{
                ClassicScenes.line("saiyan.nappa.down.1", null, "Nappa sinks to one knee, smoking, and reaches out a hand."),
                ClassicScenes.line("saiyan.nappa.down.2", "Nappa", "V-Vegeta... help me up..."),
                ClassicScenes.line("saiyan.nappa.down.3", "Vegeta", "Of course, Nappa.")};
            case "saiyan_saga:9|executed" -> new Component[]{
                ClassicScenes.line("saiyan.nappa.executed.1", null, "Vegeta's blast tears through Nappa - his own comrade."),
                ClassicScenes.line("saiyan.nappa.executed.2", "Vegeta", "A Saiyan who can't fight is no use to me. I'll be waiting in the wasteland - bring Kakarot, if he ever shows.")};
            case "saiyan_saga:11|down" -> new Component[]{
                ClassicScenes.line("saiyan.duel.down.1", "Vegeta", "Impossible... pushed back by a low-class warrior and an Earthling?!"),
                ClassicScenes.line("saiyan.duel.down.2", "Vegeta", "Enough games. Now you will see the true power of a Saiyan!")};
            case "saiyan_saga:11|power_ball" -> new Component[]{
                ClassicScenes.line("saiyan.duel.ball.1", null, "Vegeta rises over the wasteland and gathers a ball of pale light in his hand."),
                ClassicScenes.line("saiyan.duel.ball.2", "Vegeta", "No moon tonight? A Saiyan elite makes his own!")};
            case "saiyan_saga:11|moon_rises" -> new Component[]{
                ClassicScenes.line("saiyan.duel.moon.1", null, "He hurls it into the sky - it bursts into a false full moon.")};
            case "saiyan_saga:11|moon_gaze" -> new Component[]{
                ClassicScenes.line("saiyan.duel.gaze.1", "Goku", "A full moon... so that's his plan!"),
                ClassicScenes.line("saiyan.duel.gaze.2", null, "Vegeta stares into it. His heartbeat thunders across the wasteland.")};
            case "saiyan_saga:11|becomes_giant" -> new Component[]{
                ClassicScenes.line("saiyan.duel.giant.1", null, "Vegeta swells into a giant ape, towering over the rocks."),
                ClassicScenes.line("saiyan.duel.giant.2", "Goku", "A giant ape... so that was the monster that killed Grandpa. It was me...")};
            // The tail cut also moves the beat and brings in Yajirobe, so it is built by tailsCut.
            case "saiyan_saga:12|down" -> tailsCut(level, owner, fight, at);
            case "saiyan_saga:12|collapses" -> new Component[]{
                ClassicScenes.line("saiyan.oozaru.fall.1", null, "The giant ape crashes into the rocks and lies still."),
                ClassicScenes.line("saiyan.oozaru.fall.2", "Krillin", "He's shrinking... it's Vegeta again!")};
            case "saiyan_saga:12|spared" -> new Component[]{
                ClassicScenes.line("saiyan.oozaru.spared.1", null, "Vegeta, bloody and shaking, staggers up in his own body."),
                ClassicScenes.line("saiyan.oozaru.spared.2", "Krillin", "He's still alive! Goku - let me finish him with Yajirobe's sword!"),
                ClassicScenes.line("saiyan.oozaru.spared.3", "Goku", "Krillin... let him go. Please. He's a Saiyan like me - I want to face him again."),
                ClassicScenes.line("saiyan.oozaru.spared.4", "Vegeta", "Kakarot! Remember this day. Next time, I'll kill every one of you!"),
                ClassicScenes.line("saiyan.oozaru.spared.5", null, "Vegeta rises into the sky, towards his pod - and is gone.")};
            default -> new Component[0];
        };
        long after = ClassicScenes.lines(show, level, at, owner, t, 50, lines);
        if (fight != null) fight.after = Math.max(fight.after, after);
        DMZSparking.LOGGER.info("[Story] Saiyan {} '{}' for {}: told as the scene ({} line(s)) instead of Stages' chat line.",
            questKey, moment, owner.m_36316_().getName(), lines.length);
        return true;
    }

    /** Yajirobe cuts Vegeta's tail; Gohan's giant shrinks back if he stood. */
    private static Component[] tailsCut(ServerLevel level, ServerPlayer owner, Fight fight, Vec3 giantAt) {
        UUID o = owner.m_20148_();
        // The giant is standing only at beat 4, and only then is his fall told.
        boolean giant = fight != null && fight.beat == 4;
        if (fight != null) {
            // The beat is forced to 5 and saved, so a restart keeps the tail cut.
            fight.beat = TAILS_CUT;
            saveBeat(owner, Q12, fight);
        }
        Entity big = ClassicScenes.figure(level, key(o, "gohan_oozaru", false));
        // The shrink effect plays where the giant stands; place removes him at beat 5 because pose
        // shows him as gone.
        if (big != null) SceneFx.changeAt(level, big.m_20182_());
        String cutter = key(o, "yajirobe", false);
        // Yajirobe spawns 10 units from the giant's spot, relative to the player, and walks to it,
        // slashing on arrival.
        ClassicScenes.spawnFigure(level, YAJIROBE,
            ClassicScenes.away(giantAt, owner.m_20182_(), 10), giantAt, -1, cutter, false);
        ClassicScenes.walk(level, cutter, giantAt, false, () -> {
            Entity y = ClassicScenes.figure(level, cutter);
            if (y != null)
                level.m_6263_(null, y.m_20185_(), y.m_20186_(), y.m_20189_(),
                    MainSounds.KATANA_SLASH.get(), SoundSource.NEUTRAL, 1.0F, 1.0F);
        });
        Component yajirobe = ClassicScenes.line("saiyan.oozaru.tail.2", null,
            "Yajirobe lunges out from behind a rock: one stroke of his sword, and Vegeta's tail is gone.");
        return giant
            ? new Component[]{ClassicScenes.line("saiyan.oozaru.tail.1", null,
                "Gohan's giant seizes Vegeta's. Vegeta slices Gohan's tail off - and the shrinking giant crashes down on him."),
                yajirobe}
            : new Component[]{yajirobe};
    }

    private static void beam(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 step = to.m_82546_(from);
        // About three points per block and at least four segments, as in ray.
        int n = (int) Math.max(4, step.m_82553_() * 3);
        for (int i = 0; i <= n; i++) {
            Vec3 p = from.m_82549_(step.m_82490_(i / (double) n));
            level.m_8767_(ParticleTypes.f_123810_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.02, 0.02, 0.02, 0.0);
            level.m_8767_(ParticleTypes.f_175830_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.08, 0.08, 0.08, 0.0);
        }
        // One sound at the beam's source.
        level.m_6263_(null, from.f_82479_, from.f_82480_, from.f_82481_, SoundEvents.f_11739_, SoundSource.HOSTILE, 1.0F, 1.6F);
    }

    /** An enemy downed by the player. */
    static void onDown(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String questKey) {
        if (owner == null) return;
        // A show key of its own, separate from the fight's lines.
        String show = owner.m_20148_() + ":" + SHOW + ".down";
        Vec3 at = enemy.m_20182_();
        long t = level.m_46467_() + 5;
        switch (questKey) {
            case Q1 -> {
                // Raditz is stood up again, so he stays on his feet for Goku's grip.
                enemy.m_20124_(net.minecraft.world.entity.Pose.STANDING);
                // The tick the grip returns is kept for raditzBeam as the time the beam is due.
                GRIP.put(owner.m_20148_(), raditzGrip(level, owner, at, t));
            }
            case Q4 -> ClassicScenes.lines(show, level, at, owner, t, 30,
                ClassicScenes.line("saiyan.oozaru.down", null, "The giant ape sways - the tail! That's where its power comes from."));
            case Q5 -> ClassicScenes.lines(show, level, at, owner, t, 30,
                ClassicScenes.line("saiyan.spar.gohan", "Gohan", "Okay, okay - I give up! You're really strong!"));
            case Q7 -> {
                String type = typeId(enemy);
                // The spar line is picked by the downed entity's type; anyone neither Krillin nor
                // Yamcha gets Tien's line.
                ClassicScenes.lines(show, level, at, owner, t, 30,
                    KRILLIN.equals(type)
                        ? ClassicScenes.line("saiyan.spar.krillin", "Krillin", "Alright, alright, you win! Save some for the Saiyans!")
                    : YAMCHA.equals(type)
                        ? ClassicScenes.line("saiyan.spar.yamcha", "Yamcha", "That's enough - I yield. You've gotten good.")
                        : ClassicScenes.line("saiyan.spar.tien", "Tien", "Enough. You've proven yourself."));
            }
            default -> { }
        }
    }

    /** An enemy's fight has ended: Raditz' beam at 1, Gohan's giant calmed at 4. */
    static void onEnded(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String questKey) {
        if (Q1.equals(questKey)) { raditzBeam(level, enemy, owner); return; }
        if (!Q4.equals(questKey)) return;
        // The moon sent at the Q4 intro is taken down.
        SceneMoonNet.send(owner, false);
        Vec3 at = enemy.m_20182_();
        String o = owner.m_20148_().toString();
        SceneFx.changeAt(level, at);
        String gohan = o + ":" + SHOW + ".oozaru.gohan";
        String piccolo = o + ":" + SHOW + ".oozaru.piccolo";
        // Gohan lies where the giant fell, and Piccolo lands 3 blocks beside him.
        ClassicScenes.spawnFigure(level, GOHAN, at, owner.m_20182_(), -1, gohan, true);
        ClassicScenes.spawnFigure(level, PICCOLO, at.m_82520_(3, 0, 0), at, -1, piccolo, false);
        ClassicScenes.landsAt(level, piccolo, AT_KAI);
        String show = o + ":" + SHOW + ".oozaru";
        long t = ClassicScenes.lines(show, level, at, owner, level.m_46467_() + 60, 70,
            ClassicScenes.line("saiyan.oozaru.end.1", null, "Piccolo lands beside the ape. One cut - the tail falls, and the giant shrinks back into a sleeping boy."),
            ClassicScenes.line("saiyan.oozaru.end.2", "Piccolo", "So that's the Saiyans' secret. No tail, no monster."),
            ClassicScenes.line("saiyan.oozaru.end.3", "Piccolo", "Now his training begins. He'll be ready when they come."));
        // Piccolo carries Gohan off away from the player, since there is no target.
        carryOff(level, owner.m_20148_(), t, Q4, gohan, at, leaveDir(at, null, owner.m_20182_()), piccolo, "piccolo");
    }

    /** The nearest living entity of a type within reach. */
    static Entity near(ServerLevel level, Vec3 at, String typeId, double reach) {
        Entity best = null;
        for (Entity e : level.m_6249_((Entity) null, new AABB(at, at).m_82400_(reach),
            x -> x.m_6084_() && typeId.equals(typeId(x)))) {
            // The box is a cube, so the distance is checked again; the nearest in the sphere wins.
            if (e.m_20182_().m_82554_(at) <= reach
                    && (best == null || e.m_20238_(at) < best.m_20238_(at))) best = e;
        }
        return best;
    }

    static String typeId(Entity e) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        // An unregistered type gives "", which equals no type id.
        return id == null ? "" : id.toString();
    }

    private static PlayerQuestData pqd(ServerPlayer player) {
        // Null when the player has no DragonMineZ stats capability.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return data == null ? null : data.getPlayerQuestData();
    }

    /** Logs where a scene placed something, with the player's surroundings and the rule's result. */
    static void logPlaceRule(ServerLevel level, ServerPlayer player, String place, BlockPos anchor, String rule,
                     boolean result, double distance) {
        BlockPos feet = player.m_20183_();
        // Logs where a scene placed something: the anchor, the blocks below, at and above the
        // player, ground and flight state, biome, and the rule with its result and rounded
        // distance.
        DMZSparking.LOGGER.info("[Story] Tor-3 {} for {}: place {}, player at {} - below {}, at feet {}, above head {}; "
            + "on ground {}, flying {}, biome {}; rule '{}' = {} at {} blocks.",
            place, player.m_36316_().getName(), anchor == null ? "none" : anchor.m_123344_(),
            feet.m_123344_(), level.m_8055_(feet.m_7495_()).m_60734_(),
            level.m_8055_(feet).m_60734_(), level.m_8055_(feet.m_6630_(2)).m_60734_(),
            player.m_20096_(), player.m_150110_().f_35935_ || player.m_21255_(),
            level.m_204166_(feet).m_203543_().map(k -> k.m_135782_().toString()).orElse("?"),
            rule, result, Math.round(distance));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout drops this player's fight, grip, beam mark and present figures' entries, and
        // tells AllyFight to forget him.
        FIGHTS.remove(event.getEntity().m_20148_());
        AllyFight.forget(event.getEntity().m_20148_());
        GRIP.remove(event.getEntity().m_20148_());
        STRUCK.remove(event.getEntity().m_20148_());
        PRESENT.values().removeIf(event.getEntity().m_20148_()::equals);
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Server stop clears every static map, including GROWN.
        FIGHTS.clear();
        GRIP.clear();
        STRUCK.clear();
        PRESENT.clear();
        GROWN.clear();
    }

    /** Checks that every moment is played, one per step, and the enemy is held while it is told. */
    static List<String> momentsHold() {
        List<String> wrong = new ArrayList<>();
        for (String q : List.of(Q9, Q11, Q12)) {
            double[] at = momentsAt(q);
            List<Integer> played = new ArrayList<>();
            // Simulates a fight whose damage stops at each floor: the enemy's health is pinned at
            // the current floor and stepped, at most 40 times, until every moment has been passed.
            for (int beat = 1, blow = 0; blow < 40 && beat <= at.length; blow++) {
                double floor = momentFloor(q, beat, false);
                double health = Math.max(floor, 0);
                // Health at or below the stage's own fall (0.25 at Q11, 0.01 otherwise) would end
                // the fight before this moment plays.
                if (health <= (Q11.equals(q) ? 0.25 : 0.01)) {
                    wrong.add(q + ": the stage's fall comes before the moment at " + at[beat - 1] + " is played (Befund 21)");
                    break;
                }
                // Four Saibamen is passed so Q8's rule would not hold the beat if it were reached.
                int next = step(q, Q9.equals(q) ? BATTLEFIELD : DUEL, beat, true, 4, health);
                if (next > beat + 1) wrong.add(q + ": two moments in one step (" + beat + " -> " + next + ")");
                if (next != beat) {
                    played.add(beat);
                    // Once a moment is reached, its floor while speaking must not be below its own
                    // fraction.
                    if (momentFloor(q, next, true) < at[beat - 1] - 1e-9)
                        wrong.add(q + ": while the moment at " + at[beat - 1] + " is said the enemy is not held there");
                }
                beat = next;
            }
            if (played.size() != at.length)
                wrong.add(q + ": " + played.size() + " of " + at.length + " moments played before the fall");
            // Past the last moment the floor must be 0, so the stage's own end can come.
            if (momentFloor(q, at.length + 1, false) != 0)
                wrong.add(q + ": the enemy is still held after his last moment - the stage's threshold never comes");
        }
        // Quests without moments must not hold their enemy.
        if (momentFloor(Q8, 1, false) != 0 || momentFloor(Q1, 1, false) != 0)
            wrong.add("an enemy without moments of ours is held (the Saibamen, the accepted Raditz)");
        if (floorBeat(Q8, T_YAMCHA) != 2 || floorBeat(Q8, 0) != 0 || floorBeat(Q9, T_YAMCHA) != 0)
            wrong.add("mutant: a new group of Saibamen plays Yamcha's fall a second time, or a beat is held where it is not his");
        // Checks WaitingActor.restandHold against fixed values.
        if (WaitingActor.restandHold(0) != 0 || WaitingActor.restandHold(1) != 100
                || WaitingActor.restandHold(2) != 200 || WaitingActor.restandHold(40) != 6000
                || WaitingActor.restandHold(1) < 20)
            wrong.add("mutant: a figure that vanishes right after it is stood is stood again every second (Befund 18)");
        return wrong;
    }

    public static List<String> selfTest() {
        // Collects complaint strings; an empty list means every check held.
        List<String> complaints = new ArrayList<>();
        if (endFor(Q4) != ClassicEnds.End.CALMED
                || endFor(Q5) != ClassicEnds.End.CONCEDES
                || endFor(Q7) != ClassicEnds.End.CONCEDES
                || endFor(Q1) != ClassicEnds.End.FELLED_BY_OTHER
                || endFor(Q3) != null || endFor(Q8) != null
                || endFor(Q9) != null || endFor(Q11) != null || endFor(Q12) != null
                || endFor("classic_saga:5") != null
                || endFor(null) != null)
            complaints.add("saiyan: a friend dies in a sparring or as Gohan's Oozaru, Raditz is not held for Piccolo's "
                + "beam (E1), or our ending reaches another stage's fight (8, 9, 11, 12) or another saga");
        EndRoles.Cast raditz = EndRoles.castFor(Q1);
        if (raditz == null || raditz.role() != EndRoles.Role.PRESSURE
                || !"saiyan.piccolo".equals(raditz.charger())
                || fights(Q1, 2, "piccolo") || !Q1.equals("saiyan_saga:1"))
            complaints.add("saiyan: Raditz' fall does not wait for the player keeping him busy while Piccolo charges, "
                + "or the beam is not Makankosappo");
        if (raditzBeat(0, false, 1.0) != 0 || raditzBeat(0, true, 1.0) != 1
            || raditzBeat(1, true, 0.6) != 1 || raditzBeat(1, true, 0.5) != 2
            || raditzBeat(1, true, -1) != 1
            || raditzBeat(2, true, 0.10) != 2)
            complaints.add("saiyan: Goku and Piccolo speak before the player is near, or Piccolo charges at the wrong time or twice");
        if (nappaBeat(Q8, 0, true, 6, -1) != 1 || nappaBeat(Q8, 1, true, 5, -1) != 1 || nappaBeat(Q8, 1, true, 4, -1) != 2
            || nappaBeat(Q8, 1, true, -1, -1) != 1 || nappaBeat(Q8, 2, true, 0, -1) != 2
            || nappaBeat(Q9, 1, true, -1, 0.90) != 1 || nappaBeat(Q9, 1, true, -1, 0.85) != 2
            || nappaBeat(Q9, 2, true, -1, 0.70) != 2 || nappaBeat(Q9, 2, true, -1, 0.60) != 3
            || nappaBeat(Q9, 3, true, -1, 0.49) != 3 || nappaBeat(Q9, 3, true, -1, 0.48) != 4
            || nappaBeat(Q9, 4, true, -1, 0.40) != 4 || nappaBeat(Q9, 4, true, -1, 0.35) != 5
            || nappaBeat(Q9, 5, true, -1, 0.10) != 5
            || nappaBeat(Q9, 1, true, -1, 0.10) != 2
            || nappaBeat(Q9, 1, true, -1, -1) != 1 || nappaBeat(Q9, 0, false, -1, 0.10) != 0)
            complaints.add("saiyan: the battlefield's losses come out of order, more than one at a step, "
                + "without the enemy, or before the player is there");
        if (pose(Q8, 1, "yamcha") != Pose.STAND || pose(Q8, 2, "yamcha") != Pose.DOWN
            || pose(Q9, 0, "yamcha") != Pose.DOWN || pose(Q9, 1, "chiaotzu") != Pose.STAND
            || pose(Q9, 2, "chiaotzu") != Pose.GONE || pose(Q9, 2, "tien") != Pose.STAND
            || pose(Q9, 3, "tien") != Pose.DOWN
            || pose(Q9, 3, "piccolo") != Pose.STAND
            || pose(Q9, 4, "piccolo") != Pose.STAND
            || pose(Q9, 5, "piccolo") != Pose.DOWN
            || pose(Q9, 5, "krillin") != Pose.STAND
            || pose(Q9, 5, "gohan") != Pose.STAND
            || pose(Q8, 2, "chiaotzu") != Pose.STAND
            || pose(Q1, 0, "goku") != Pose.STAND || pose(Q1, 0, "piccolo") != Pose.STAND
            || pose(Q1, 0, "krillin") != Pose.GONE
            || pose(Q10, 4, "krillin") != Pose.GONE
            || pose(Q9, 4, "goku") != Pose.GONE)
            complaints.add("saiyan: an ally falls who lives in the show (Krillin, Gohan), falls early, comes back, or stands at a quest he is not in");
        for (String ally : NAPPA_ALLIES) {
            if (!TYPE.containsKey(ally))
                complaints.add("saiyan: no DragonMineZ figure for " + ally);
            int worst = 0;
            for (String[] at : new String[][]{{Q8, "1"}, {Q8, "2"}, {Q9, "0"}, {Q9, "1"}, {Q9, "2"}, {Q9, "3"}, {Q9, "4"}, {Q9, "5"}}) {
                int now = pose(at[0], Integer.parseInt(at[1]), ally).ordinal();
                if (now < worst) complaints.add("saiyan: " + ally + " comes back at " + at[0] + " beat " + at[1]);
                worst = Math.max(worst, now);
            }
        }

        // -- spots: side by side, between the enemy and the player
        Vec3 enemy = new Vec3(0, 64, 0);
        // Enemy at (0, 64, 0) and player at (30, 64, 0) put six spots at x 16 and z -6.25 to 6.25,
        // so the ends are 12.5 apart.
        List<Vec3> spots = allySpots(enemy, new Vec3(30, 64, 0), NAPPA_ALLY_DISTANCE, 6);
        boolean sideBySide = spots.size() == 6
                && Math.abs(spots.get(0).f_82481_ - spots.get(5).f_82481_ + 12.5) < 1.0e-6;
        for (Vec3 s : spots) sideBySide &= Math.abs(s.f_82479_ - NAPPA_ALLY_DISTANCE) < 1.0e-6 && s.f_82480_ == 64;
        // With the player on the enemy the direction falls back to +x, so the first spot is at x
        // 9.
        List<Vec3> onTop = allySpots(enemy, enemy, RADITZ_ALLY_DISTANCE, 2);
        if (!sideBySide || onTop.size() != 2 || Math.abs(onTop.get(0).f_82479_ - RADITZ_ALLY_DISTANCE) > 1.0e-6
                || allySpots(enemy, enemy, RADITZ_ALLY_DISTANCE, 0).size() != 0)
            complaints.add("saiyan: the allies do not stand side by side between the enemy and the player, or a player on the enemy breaks the rule");

        // -- King Kai's planet and Snake Way
        if (kaiVisit(0, 2, true) != 1 || kaiVisit(0, 10, true) != 1
            || kaiVisit(0, 1, true) != 0 || kaiVisit(0, 11, true) != 0
            || kaiVisit(0, 5, false) != 0 || kaiVisit(1, 5, true) != 1)
            complaints.add("saiyan: King Kai's planet is told outside 2-10, away from him, or twice");
        // A point inside the road box, a corner on its bound, and points just outside each limit.
        if (!onSnakeWay(-30, 150, 500) || !onSnakeWay(13, 122, 72)
                || onSnakeWay(54.5, 299, 1031.5) || onSnakeWay(-30, 150, 990)
                || onSnakeWay(14, 150, 500) || onSnakeWay(-30, 100, 500)
                || onSnakeWay(-30, 150, 60))
            complaints.add("saiyan: Snake Way is told off DragonMineZ' road, or on King Kai's planet");

        // -- Piccolo's house
        if (wilds(0, Q2, true) != 1 || wilds(0, Q2, false) != 0
            || wilds(0, Q3, true) != 0 || wilds(1, Q2, true) != 1)
            complaints.add("saiyan: Gohan is left with Piccolo away from him, outside 2, or twice");
        if (number(Q10) != 10 || number("classic_saga:10") != 0
            || number("saiyan_saga:x") != 0 || number(null) != 0)
            complaints.add("saiyan: a quest outside the Saiyan saga is read as one of its steps");

        if (!fights(Q1, 1, "goku") || !fights(Q1, 1, "piccolo")
            || fights(Q1, 2, "piccolo") || !fights(Q1, 2, "goku") || fights(Q1, 0, "goku")
            || fights(Q8, 0, "krillin") || !fights(Q8, 1, "yamcha")
            || !fights(Q9, 4, "gohan") || !fights(Q9, 3, "piccolo"))
            complaints.add("saiyan: an ally fights before the gathering, or Piccolo fights while he charges the Special Beam Cannon");
        if (duelBeat(Q11, 0, false, 1.0) != 0 || duelBeat(Q11, 0, true, 1.0) != 1
            || duelBeat(Q11, 1, true, 0.61) != 1 || duelBeat(Q11, 1, true, 0.60) != 2
            || duelBeat(Q11, 2, true, 0.41) != 2 || duelBeat(Q11, 2, true, 0.40) != 3
            || duelBeat(Q11, 3, true, 0.10) != 3
            || duelBeat(Q11, 1, true, -1) != 1 || duelBeat(Q11, 1, true, 0.10) != 2
            || duelBeat(Q12, 1, true, 0.75) != 2 || duelBeat(Q12, 2, true, 0.50) != 3
            || duelBeat(Q12, 3, true, 0.31) != 3 || duelBeat(Q12, 3, true, 0.30) != 4
            || duelBeat(Q12, 4, true, 0.05) != 4 || duelBeat(Q12, 5, true, 0.05) != 5
            || duelBeat(Q10, 1, true, 0.10) != 1)
            complaints.add("saiyan: Gizard's moments come before the player is there, out of order, more than one "
                + "at a step, after the stage's threshold, or twice");
        if (pose(Q11, 0, "goku") != Pose.STAND || pose(Q11, 1, "goku") != Pose.STAND
            || pose(Q11, 3, "krillin") != Pose.GONE || pose(Q11, 3, "gohan") != Pose.GONE
            || pose(Q12, 1, "goku") != Pose.STAND || pose(Q12, 2, "goku") != Pose.DOWN
            || pose(Q12, 5, "goku") != Pose.DOWN || pose(Q12, 0, "krillin") != Pose.GONE
            || pose(Q12, 1, "krillin") != Pose.STAND || pose(Q12, 5, "krillin") != Pose.STAND
            || pose(Q12, 3, "gohan") != Pose.STAND || pose(Q12, 4, "gohan") != Pose.GONE
            || pose(Q12, 4, "gohan_oozaru") != Pose.STAND || pose(Q12, 3, "gohan_oozaru") != Pose.GONE
            || pose(Q12, 5, "gohan_oozaru") != Pose.GONE || pose(Q12, 5, "gohan") != Pose.DOWN
            || pose(Q12, 2, "piccolo") != Pose.GONE || pose(Q9, 5, "gohan_oozaru") != Pose.GONE
            || pose(Q13, 1, "goku") != Pose.GONE)
            complaints.add("saiyan: at Gizard someone stands who is not there in the show, Goku gets up again, "
                + "Krillin falls, or Gohan is boy and giant at once");
        for (String ally : DUEL_ALLIES) {
            if (!TYPE.containsKey(ally)) complaints.add("saiyan: no DragonMineZ figure for " + ally);
            for (int b = 0; b <= 5; b++)
                if (pose(Q12, b, "gohan") != Pose.GONE && pose(Q12, b, "gohan_oozaru") != Pose.GONE)
                    complaints.add("saiyan: Gohan stands twice at 12 beat " + b);
        }
        if (fights(Q12, 4, "gohan_oozaru") || !fights(Q12, 1, "krillin")
            || !fights(Q11, 2, "goku") || fights(Q11, 0, "goku"))
            complaints.add("saiyan: Gohan's giant fights as a second Oozaru, or an ally does not fight at "
                + "Gizard from the gathering on");

        if (!toldAsScene(Q11, "power_ball") || !toldAsScene(Q12, "spared")
            || !toldAsScene(Q9, "executed")
            || toldAsScene(Q12, "spared_fallen")
            || toldAsScene(Q11, "spared") || toldAsScene(Q9, "relocate")
            || toldAsScene("frieza_saga:9", "down") || toldAsScene(null, "down")
            || toldAsScene(Q1, "down"))
            complaints.add("saiyan: a Stages moment is taken from the chat that this scene does not tell, "
                + "or one it tells is left to the chat");

        // -- departures: towards the target, else away from the player
        Vec3 here = new Vec3(0, 64, 0), me = new Vec3(0, 64, -10);
        // Checks the three departure cases: towards a target, away from the player, and the fixed
        // +x with neither; the near target at (0.3, 0.3) falls to away-from-player.
        Vec3 toHouse = leaveDir(here, new Vec3(100, 70, 0), me);
        Vec3 away = leaveDir(here, null, me);
        Vec3 stillDir = leaveDir(here, null, here);
        Vec3 atHouse = leaveDir(here, new Vec3(0.3, 64, 0.3), me);
        if (Math.abs(toHouse.f_82479_ - 1) > 1.0e-6 || toHouse.f_82480_ != 0 || Math.abs(away.f_82481_ - 1) > 1.0e-6
                || Math.abs(stillDir.m_82553_() - 1) > 1.0e-6 || Math.abs(atHouse.f_82481_ - 1) > 1.0e-6)
            complaints.add("saiyan: a departure flies not towards the next quest's place, not away from the player "
                + "without one, or has no direction");
        // The move and effect channels must start with the owner's UUID and differ from the line
        // channel.
        final UUID u0 = new UUID(5, 6);
        if (!moves(u0).startsWith(u0 + ":") || !fx(u0).startsWith(u0 + ":")
                || moves(u0).equals(show(u0.toString())))
            complaints.add("saiyan: a flight would not wait for its reader, would outlive his logout, or would keep the scene's lines alive");

        // -- resuming after a restart
        if (settle(Q12, DUEL, 1, true, -1, 0.2) != 4
                || settle(Q12, DUEL, 1, true, -1, -1) != 1
                || settle(Q9, BATTLEFIELD, 0, true, -1, 0.30) != 5
                || settle(Q9, BATTLEFIELD, 0, false, -1, 0.30) != 0
                || settle(Q1, RADITZ_STAGE, 0, true, -1, 0.40) != 2
                || settle(Q8, BATTLEFIELD, 0, true, 3, -1) != 2
                || settle(Q11, DUEL, 0, true, -1, 0.3) != 3
                || SceneResume.resume(0, 5, settle(Q12, DUEL, 0, true, -1, 0.9)) != 5
                || step(Q12, DUEL, SceneResume.resume(0, 0, settle(Q12, DUEL, 0, true, -1, 0.2)), true, -1, 0.2) != 4
                || !freshGroup(Q8, 2, 6) || freshGroup(Q8, 2, 3)
                || freshGroup(Q8, 1, 6) || freshGroup(Q9, 5, 6)
                || !encounter(Q8, "7", 6).equals("7") || !encounter(Q8, "7", -1).isEmpty()
                || !encounter(Q12, "", -1).isEmpty() || !encounter(Q12, null, 3).isEmpty()
                || !encounter(Q12, "7", -1).equals("7"))
            complaints.add("saiyan: after a restart the scene tells told beats again, loses the tails cut, "
                + "or takes a fresh Saibamen group for the old one");

        // -- Goku lands at Nappa after Piccolo's fall
        if (pose(Q9, 5, "goku") != Pose.GONE || pose(Q9, 6, "goku") != Pose.STAND
                || pose(Q8, 6, "goku") != Pose.GONE || !fights(Q9, 6, "goku")
                || !FIELD_ALLIES.contains("goku") || !TYPE.containsKey("goku")
                || settle(Q9, BATTLEFIELD, 0, true, -1, 0.01) >= 6
                || nappaBeat(Q9, 6, true, -1, 0.01) != 6
                || pose(Q9, 6, "piccolo") != Pose.DOWN
                || pose(Q9, 6, "chiaotzu") != Pose.GONE
                || pose(Q11, 1, "goku") != Pose.STAND
                || SagaRegie.part(Q11, "goku").arrival() != Regie.Arrival.PRESENT)
            complaints.add("saiyan: Goku does not land at Nappa after Piccolo's fall, lands by health, "
                + "stands at 8, or lands a second time at Gizard");
        // Bubbles and Gregory at 2 and 7 but not at 1 or 8, and a Saibaman that sprouts only young
        // and once.
        if (!kaiFriendsThere(2, true) || !kaiFriendsThere(7, true)
            || kaiFriendsThere(8, true) || kaiFriendsThere(1, true)
            || kaiFriendsThere(5, false) || KAI_FRIENDS.size() != 2
            || !sprouts(0, false) || sprouts(0, true) || sprouts(SPROUT_AGE, false))
            complaints.add("saiyan: Bubbles or Gregory stand outside King Kai's planet or 2-7, "
                + "or a Saibaman grows twice or as an old one");
        for (String ally : LAND_AT_8) {
            // Each Q8 lander must be absent at beat 0, stand at 1, and arrive by LANDS in the
            // saga's table.
            if (pose(Q8, 0, ally) != Pose.GONE || pose(Q8, 1, ally) != Pose.STAND
                    || SagaRegie.part(Q8, ally).arrival() != Regie.Arrival.LANDS)
                complaints.add("saiyan: " + ally + " stands on the battlefield before he lands at 8, or does not land there");
        }
        if (pose(Q8, 0, "piccolo") != Pose.STAND || pose(Q8, 0, "gohan") != Pose.STAND
                || pose(Q9, 0, "krillin") != Pose.STAND || pose(Q11, 0, "goku") != Pose.STAND)
            complaints.add("saiyan: who is there already (Piccolo and Gohan at 8, the defenders at 9, Goku at 11) is missing before the gathering");

        // LAND_TICKS must not be below this fixed bound.
        if (LAND_TICKS < Math.ceil(113.33333333333333))
            complaints.add("saiyan: a landing's line comes before ClassicScenes' flight has set the figure down");

        if (!BULMA.equals("dmzsparking:saga_bulma_namek") || !isBulma(BULMA, null)
                || !isBulma("dragonminez:saga_bulma", null)
                || !isBulma("dragonminez:quest_npc", "bulma")
                || isBulma("dragonminez:quest_npc", "krillin")
                || isBulma("dragonminez:saga_krillin", null)
                || isBulma("dragonminez:quest_npc", null))
            complaints.add("saiyan: Bulma wears another model than her arc's, or one body of her is not seen as Bulma (a second would be set)");
        // The checks of the other story helpers are added to this list.
        complaints.addAll(SagaRegie.selfTest());
        complaints.addAll(AllyRules.selfTest());
        complaints.addAll(momentsHold());
        complaints.addAll(SceneGap.selfTest());
        complaints.addAll(MomentHold.selfTest());

        UUID u = new UUID(3, 4);
        // ClassicScenes.ownerOf must read the owner back from a show key, and figure keys must
        // start with his UUID.
        if (!u.equals(ClassicScenes.ownerOf(show(new UUID(3, 4).toString())))
                || !key(u, "yamcha", true).startsWith(u + ":"))
            complaints.add("saiyan: a scene would not wait for its reader, or its figures would not go at his logout");
        return complaints;
    }

    /**
     * Builds the same line channel as show(ServerPlayer) from a UUID's text, as used by selfTest.
     */
    private static String show(String owner) {
        return owner + ":" + SHOW;
    }
}
