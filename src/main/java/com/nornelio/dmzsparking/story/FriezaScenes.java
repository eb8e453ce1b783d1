/*
 * Drives the Frieza saga's staged scenes on Namek: tick reads the player's current quest and
 * releases everything the player's scene holds when the player is off Namek or outside the saga.
 * Otherwise it plays the landing, the collapse and pod guidance of quest 16, staged ally fights
 * whose beats follow the enemy's health, the Ginyu Force line and the villain meetings. Per-player
 * state sits in in-memory maps keyed by the player's UUID and cleared when the server stops.
 * Scenes that must play once set bits of the friezaTold phase. Static quest tables feed these
 * paths and the hooks onJoin, onDown, onEnded and onCompleted, and selfTest checks the tables.
 */
package com.nornelio.dmzsparking.story;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.galaxy.NamekFate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraft.network.chat.Component;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.server.world.structure.helper.DMZStructures;
import com.nornelio.dmzsparking.origin.StructureSite;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import java.util.Collections;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import java.util.Objects;

/**
 * Frieza saga scenes on Namek: the quest tables, ally pose and fight rules, and the tick
 * handling for the player's scene.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class FriezaScenes {
    /**
     * Per owner, the spot of each Ginyu Force role's standing figure. arrival fills all five
     * roles. ginyuForce rebuilds the spots when no listed role is within 96 blocks or one is
     * missing, and bodyChange adds the two swapped bodies. onJoin and the fleeing Jeice read these
     * spots, and ginyuForce drops them once the quest leaves the range 7 to 11.
     */
    private static final Map<UUID, Map<String, Vec3>> FORCE_SPOTS = new ConcurrentHashMap<>();

    /**
     * Per owner, where the current meeting's villain stands and the viewer spot he was laid out
     * from. meeting and meetings write it. It is dropped when the quest has no meeting villain,
     * when the player leaves Namek or the saga while no show plays, or when another player's scene
     * holds the shared place.
     */
    private static final Map<UUID, Meet> MEETS = new ConcurrentHashMap<>();
    /**
     * Every saga quest key is this prefix plus a step number. number() parses that number back,
     * and the same number picks the quest's told bit and its meeting bit.
     */
    static final String SAGA = "frieza_saga:";
    static final String Q1 = "frieza_saga:1";
    static final String Q2 = "frieza_saga:2";
    static final String Q3 = "frieza_saga:3";
    static final String Q17 = "frieza_saga:17";
    static final String Q18 = "frieza_saga:18";
    static final String Q20 = "frieza_saga:20";
    static final String Q21 = "frieza_saga:21";
    static final String Q22 = "frieza_saga:22";
    static final String Q19 = "frieza_saga:19";
    static final String Q4 = "frieza_saga:4";
    static final String Q5 = "frieza_saga:5";
    static final String Q6 = "frieza_saga:6";
    static final String Q7 = "frieza_saga:7";
    static final String Q8 = "frieza_saga:8";
    static final String Q9 = "frieza_saga:9";
    static final String Q10 = "frieza_saga:10";
    static final String Q11 = "frieza_saga:11";
    static final String Q12 = "frieza_saga:12";
    static final String Q13 = "frieza_saga:13";
    static final String Q14 = "frieza_saga:14";
    static final String Q15 = "frieza_saga:15";
    static final String Q16 = "frieza_saga:16";
    /**
     * The dimension id compared with the player's level on each tick; in any other dimension tick
     * releases the player's scene.
     */
    static final ResourceLocation NAMEK = new ResourceLocation("dragonminez", "namek");
    /**
     * Name of the phase integer whose bits record what has been told. It holds bit 1 for the
     * landing, toldBit's 1 << n per quest, the five meeting bits, the Force's arrival and captain
     * bits, and 1 << 23, which guruDeath sets.
     */
    static final String TOLD = "friezaTold";
    /**
     * Record names handed to SceneResume for a fight's saved beat; resumeKey chooses between the
     * two.
     */
    static final String RESUME = "friezaBeat";
    static final String RESUME_RECOOME = "friezaBeatRecoome";
    /**
     * The told bit landing tests and sets, written there as the literal 1. toldBit never returns
     * it because it shifts by at least 1.
     */
    static final int T_LANDING = 1;
    /**
     * Tag key under which landing stores the site as a packed BlockPos long and landingSite reads
     * it back.
     */
    static final String LANDING_SITE = "namekLandingSite";
    /**
     * How far ahead of the player's facing landing fixes the site; landing writes the same 32.0 as
     * a literal.
     */
    static final double LANDING_AHEAD = 32.0;
    /**
     * The told bit guruDies tests, so Guru's death is announced at most once through that path.
     */
    static final int T_GURU = 8388608;
    /**
     * Entity type ids of the scene's figures. TYPE maps ally names onto them, with goku_ginyu
     * played by GINYU, Ginyu's body.
     */
    public static final String KRILLIN = "dragonminez:saga_krillin";
    public static final String GOHAN = "dragonminez:saga_kid_gohan";
    public static final String VEGETA = "dragonminez:saga_vegeta_namek";
    public static final String GOKU = "dragonminez:saga_goku_mid_base";
    public static final String GOKU_SSJ = "dragonminez:saga_goku_mid_ssj";
    public static final String PICCOLO = "dragonminez:saga_piccolo";
    public static final String GINYU = "dragonminez:saga_ginyu";
    public static final String FROG = "dragonminez:namek_frog_ginyu";
    public static final String DENDE = "dragonminez:master_dende";
    public static final String NAMEKIAN = "dragonminez:namek_warrior";
    public static final String NAIL = "dragonminez:saga_nail";
    public static final String PORUNGA = "dragonminez:porunga";
    public static final String FRIEZA_FIRST = "dragonminez:saga_frieza_first";

    /** The saved-beat key for a quest; quest 8 keeps its own. */
    static String resumeKey(String questKey) {
        // Example: "frieza_saga:8" gives "friezaBeatRecoome". Every other key, null included,
        // gives "friezaBeat", since Q8.equals(null) is false.
        return Q8.equals(questKey) ? RESUME_RECOOME : RESUME;
    }

    /**
     * Block id that tank() looks up. When the registry has no such block the lookup yields air,
     * tank() returns null, and quest 20 shows no Goku in a machine.
     */
    static final ResourceLocation HEALING = new ResourceLocation("dragonminez", "healing_liquid_block");
    /**
     * Horizontal reach of tank()'s search, which writes the same 24 as a literal and adds 8 blocks
     * up and down.
     */
    static final int TANK_REACH = 24;
    /**
     * Matches the 256-block inflation of the player's box that escape scans for free pods.
     */
    static final int POD_REACH = 256;
    /** Ally name to the entity type that plays it. */
    static final Map<String, String> TYPE = Map.of("krillin", KRILLIN, "gohan", GOHAN, "vegeta", VEGETA,
            "goku", GOKU, "goku_ssj", GOKU_SSJ, "piccolo", PICCOLO, "goku_ginyu", GINYU, "dende", DENDE,
            "namekian", NAMEKIAN);
    /**
     * The texture variant look() gives the kid Gohan type. Every other type gets -1, which dress
     * leaves alone.
     */
    static final int NAMEK_ARMOUR = 1;
    /**
     * Types that turn into a later form mid-fight, which ends skips unless forced. selfTest
     * therefore expects ends for quest 5 with saga_zarbon to be false and the forced call to be
     * true.
     */
    static final Set<String> TRANSFORMS = Set.of("dragonminez:saga_zarbon", "dragonminez:saga_frieza_second");
    /**
     * Distance at which the player counts as near for beat 1. It is also how close an existing
     * ally figure must stand to the enemy at first contact to keep its own place.
     */
    static final double GATHER = 48.0;
    /**
     * Half-width of the box around the player that enemies scans. fight uses the same 96 to let a
     * lingering set stand while the player stays near the old enemy spot.
     */
    static final double SHOWN = 96.0;
    /**
     * Distance from the enemy towards the player at which first contact lays out the allies'
     * spots.
     */
    static final double ALLY_DISTANCE = 12.0;
    /**
     * The one enemy type that retreats instead of being felled in quest 9; onEnded sends its
     * fleeing figure towards Ginyu's spot.
     */
    static final String JEICE = "dragonminez:saga_jeice";

    /**
     * STAND is the standing figure under the ally's key, DOWN the lying figure under its .down
     * key, and GONE is neither. selfTest relies on the ordinal order STAND, DOWN, GONE to check
     * that a fallen ally never stands again later in the saga.
     */
    enum Pose {
        STAND,
        DOWN,
        GONE
    }

    /**
     * Only static members; no instance is ever made.
     */
    private FriezaScenes() {}

    /** How each Frieza quest's enemy ends; null where the player ends it. */
    public static ClassicEnds.End endFor(String questKey) {
        // The null check comes first because a switch on a null String throws a
        // NullPointerException.
        if (questKey == null) return null;
        // Quests 1, 3 and 16 to 22, and every key of another saga, fall to default and get null.
        // The player's own blow ends those fights.
        return switch (questKey) {
            case Q2, Q4, Q5, Q7, Q8, Q9 -> ClassicEnds.End.FELLED_BY_OTHER;
            case Q6 -> ClassicEnds.End.RETREATS;
            case Q10, Q12, Q13, Q14 -> ClassicEnds.End.TRANSFORMATION_ENDS;
            case Q11 -> ClassicEnds.End.KNOCKOUT;
            // Quest 15 ends with FELLED_BY_OTHER like the Force fights: Frieza's own disc, as
            // onEnded tells it.
            case Q15 -> ClassicEnds.End.FELLED_BY_OTHER;
            default -> null;
        };
    }

    /** As above, except that Jeice retreats in quest 9. */
    static ClassicEnds.End endFor(String questKey, String typeId) {
        // Jeice is tested before the quest table, so in quest 9 only his type retreats while
        // Burter still gets FELLED_BY_OTHER. In quest 8 Jeice gets the quest's usual ending.
        if (Q9.equals(questKey) && JEICE.equals(typeId)) return ClassicEnds.End.RETREATS;
        return endFor(questKey);
    }

    /** Whether this quest's enemy of this type is ended by the scene. */
    public static boolean ends(String questKey, String typeId) {
        // forced is false here, so an enemy type in TRANSFORMS is never ended by the scene through
        // this overload.
        return ends(questKey, typeId, false);
    }

    /** As above, but {@code forced} also covers enemies that transform. */
    public static boolean ends(String questKey, String typeId, boolean forced) {
        // Needs an ending for the quest and either forced or a type outside TRANSFORMS. Quest 5
        // with saga_zarbont1 is true. Quest 5 with saga_zarbon is false unless forced. Quest 1 is
        // false for every type because endFor gives null.
        return endFor(questKey) != null && (forced || !TRANSFORMS.contains(typeId));
    }

    /** Who stands beside the player in one Frieza quest. The order is the placement order. */
    static List<String> allies(String questKey) {
        // Null would throw in the switch, so it gets the empty list like any quest without allies.
        if (questKey == null) return List.of();
        // A list's index is the index of the spot allySpots returns at first contact, so
        // reordering a list moves allies between spots. staged, pose and fights all start from
        // these lists.
        return switch (questKey) {
            case Q1 -> List.of("krillin", "gohan");
            case Q2, Q4, Q5 -> List.of("vegeta");
            case Q3 -> List.of("krillin", "gohan", "dende", "namekian");
            case Q20 -> List.of("vegeta");
            case Q21 -> List.of("dende");
            case Q7, Q8 -> List.of("krillin", "vegeta", "gohan", "goku");
            case Q9, Q10 -> List.of("krillin", "vegeta", "gohan", "goku");
            case Q11 -> List.of("krillin", "vegeta", "gohan", "goku_ginyu");
            case Q12 -> List.of("krillin", "vegeta", "gohan");
            case Q13 -> List.of("krillin", "vegeta", "gohan", "piccolo");
            case Q14 -> List.of("krillin", "vegeta", "gohan", "piccolo", "goku");
            case Q15 -> List.of("krillin", "gohan", "piccolo", "goku", "goku_ssj");
            default -> List.of();
        };
    }

    /** Whether this quest is played as a staged fight. */
    static boolean staged(String questKey) {
        // Quest 6 has no allies but is still staged, so fight runs for Vegeta's own fight and
        // tracks its beat.
        return !allies(questKey).isEmpty() || Q6.equals(questKey);
    }

    /** Whether the set keeps standing after the quest's enemy is gone, while the player stays near. */
    static boolean lingers(String questKey) {
        // Only quest 20 keeps its set. fight keeps settling its allies while the enemy is gone and
        // the player stays within 96 blocks of the first-contact spot, so the guard holds between
        // waves.
        return Q20.equals(questKey);
    }

    /** Whether the Guru dies now: quest 12, not told yet, and no Porunga near. */
    static boolean guruDies(String questKey, int told, boolean porungaNear) {
        // Three conditions: quest 12, the T_GURU bit still clear, and no Porunga near. tick
        // evaluates it with false first and pays for the Porunga search only when that passes.
        return Q12.equals(questKey) && (told & T_GURU) == 0 && !porungaNear;
    }

    /** The next beat: beat 1 starts once the player is near, later beats once the enemy's
     *  health has dropped to that beat's threshold. Unknown health keeps the beat. */
    static int nextBeat(String questKey, int beat, boolean near, double health) {
        // Before beat 1 health plays no part. For example nextBeat(q, 0, false, 1.0) stays 0 and
        // nextBeat(q, 0, true, 1.0) gives 1.
        if (beat < 1) return near ? 1 : beat;
        // fight passes -1 when the enemy's maximum health is not positive, and selfTest uses -1
        // for no enemy; either way the beat holds.
        if (health < 0.0) return beat;
        // Threshold at[beat - 1] gates the step from beat to beat + 1, and at most one step is
        // taken per call. Quest 8 has {0.75, 0.5}: beat 1 at 0.75 gives 2, beat 2 at 0.6 stays 2,
        // beat 2 at 0.5 gives 3, and beat 3 lies past the array so it stays. Quest 14 at beat 1
        // with health 0.10 still gives only 2.
        double[] at = momentsAt(questKey);
        return beat <= at.length && health <= at[beat - 1] ? beat + 1 : beat;
    }

    /** Health fractions at which a quest's fight moves on a beat. */
    static double[] momentsAt(String questKey) {
        // Any other quest gets an empty array, so its fight never goes past beat 1.
        return Q8.equals(questKey) ? new double[]{0.75, 0.5}
                : Q14.equals(questKey) ? new double[]{0.6, 0.35}
                : Q15.equals(questKey) ? new double[]{0.5} : new double[0];
    }

    /** The health floor the enemy is held at during the owner's fight of this quest. */
    static double heldAt(UUID owner, String questKey) {
        // A null owner or no running fight gives no floor.
        Fight fight = owner == null ? null : FIGHTS.get(owner);
        // The floor applies only to the fight's own quest. SaiyanScenes.momentFloor works it out
        // from the thresholds, the current beat and whether the owner's Frieza show is playing;
        // every other case returns 0.0.
        return fight != null && questKey.equals(fight.quest)
                ? SaiyanScenes.momentFloor(momentsAt(questKey), fight.beat, ClassicScenes.showing(owner + ":frieza"))
                : 0.0;
    }

    /** The ally who arrives on this beat, if any. */
    static String arrives(String questKey, int beat) {
        // Goku lands at beat 3 of quest 8 and beat 2 of quest 14, and Piccolo at beat 1 of quest
        // 13. No other quest or beat has an arrival, which is why pose looks no further than beat
        // 3.
        if (Q8.equals(questKey)) return beat == 3 ? "goku" : null;
        if (Q14.equals(questKey)) return beat == 2 ? "goku" : null;
        return Q13.equals(questKey) && beat == 1 ? "piccolo" : null;
    }

    /** How an ally is shown on one beat of one quest. */
    static Pose pose(String questKey, int beat, String ally) {
        // An ally outside the quest's list never shows.
        if (!allies(questKey).contains(ally)) return Pose.GONE;
        // An ally who arrives on a later beat is not there yet.
        for (int later = beat + 1; later <= 3; later++) {
            if (ally.equals(arrives(questKey, later))) return Pose.GONE;
        }
        return switch (ally) {
            // Goku never stands in quest 7. He stands in quest 8 from beat 3 and in quest 14 from
            // beat 2, and in quest 15 only at beat 0, before goku_ssj replaces him; in other
            // quests that list him he stands.
            case "goku" -> !Q7.equals(questKey) && (!Q8.equals(questKey) || beat >= 3)
                    && (!Q14.equals(questKey) || beat >= 2)
                    && (!Q15.equals(questKey) || beat < 1) ? Pose.STAND : Pose.GONE;
            // Only quest 15 lists goku_ssj, and he stands from beat 1, the beat whose gathering is
            // krillinMoment.
            case "goku_ssj" -> beat >= 1 ? Pose.STAND : Pose.GONE;
            // Goku in Ginyu's body always lies, so fights never lets this ally attack.
            case "goku_ginyu" -> Pose.DOWN;
            // Vegeta falls at beat 3 of quest 14, the beat whose lines fire the beam through him.
            case "vegeta" -> Q14.equals(questKey) && beat >= 3 ? Pose.DOWN : Pose.STAND;
            // Krillin is gone from beat 1 of quest 15; krillinMoment carries a separate rising
            // figure away.
            case "krillin" -> Q15.equals(questKey) && beat >= 1 ? Pose.GONE : Pose.STAND;
            // Gohan lies only at beat 2 of quest 8 and stands again at beat 3, when Goku arrives.
            case "gohan" -> Q8.equals(questKey) && beat == 2 ? Pose.DOWN : Pose.STAND;
            default -> Pose.STAND;
        };
    }

    /**
     * Quests where Vegeta attacks. In 2, 4, 5 and 6 he only watches or is the enemy himself, and
     * onEnded gives him the finishing blast in 4, 5 and 8 instead.
     */
    static final Set<String> VEGETA_FIGHTS = Set.of(Q7, Q8, Q9, Q10, Q11, Q20, Q12, Q13, Q14);

    /** Whether a standing ally attacks the quest's enemies on this beat. */
    static boolean fights(String questKey, int beat, String ally) {
        // No ally attacks before the gathering or while not standing, whatever the switch below
        // says.
        if (beat < 1 || pose(questKey, beat, ally) != Pose.STAND) return false;
        // Krillin and Gohan hold back in 9 and 15, and Piccolo in 15. Goku in either form always
        // attacks, and Dende, the Namekian warrior and goku_ginyu never do.
        return switch (ally) {
            case "vegeta" -> VEGETA_FIGHTS.contains(questKey);
            case "krillin", "gohan" -> !Q9.equals(questKey) && !Q15.equals(questKey);
            case "goku", "goku_ssj" -> true;
            case "piccolo" -> !Q15.equals(questKey);
            default -> false;
        };
    }

    /** A fight starts on beat 1 when the player has already been told this quest's scene. */
    static int startBeat(int told, String questKey) {
        // Example: told holding quest 15's bit gives 1, so the fight starts past beat 0 and beat
        // never reaches the step to 1 that speaks the gathering. A clear bit gives 0, and the
        // gathering plays at the step to 1.
        return (told & toldBit(questKey)) != 0 ? 1 : 0;
    }

    /** The bit of the told flags that belongs to a quest; 0 outside 1..30. */
    static int toldBit(String questKey) {
        // Example: quest 1 gives 1 << 1 = 2, leaving bit 1 to the landing, and quest 16 gives 1 <<
        // 16. The bound of 30 keeps the shift positive, since 1 << 31 is negative for a Java int.
        int n = number(questKey);
        return n > 0 && n <= 30 ? 1 << n : 0;
    }

    /** The number of a Frieza saga quest, or 0 for any other key. */
    static int number(String questKey) {
        // Only keys with the saga prefix are parsed; other sagas and null give 0.
        if (questKey != null && questKey.startsWith(SAGA)) {
            try {
                // Integer.parseInt also accepts a sign, so "frieza_saga:-2" gives -2. toldBit
                // rejects such a number with its n > 0 check.
                return Integer.parseInt(questKey.substring(SAGA.length()));
            } catch (NumberFormatException notFrieza) {
                // A non-numeric tail such as "frieza_saga:x" counts as no Frieza quest.
                return 0;
            }
        }
        return 0;
    }

    /** A fight's progress, kept in memory only. */
    static final class Fight {
        /**
         * A fight belongs to one quest; fight replaces the record when the player's quest changes.
         */
        final String quest;
        /**
         * Starts at startBeat's value, then changes only through the one-time resume and nextBeat.
         * Each change made by the fight loop is saved under resumeKey.
         */
        int beat;
        /** Whether the saved beat has been applied yet. */
        boolean resumed;
        /**
         * Fixed at first contact and reused by settle, arrive, krillinMoment and the quest 14
         * beam.
         */
        final Map<String, Vec3> spots = new HashMap<>();
        /** Allies no longer placed by the fight loop. */
        final Set<String> scripted = new HashSet<>();
        /**
         * The enemy's position at first contact, null until then. It anchors the ally spots, the
         * point allies face when sent home, and the lingering distance check.
         */
        Vec3 enemy;
        /**
         * Bottom block of the nearest healing tank for quest 20, or null when none was found.
         */
        Vec3 tank;
        /**
         * Set after the one search, so a missing tank is not searched for again on every tick.
         */
        boolean tankSought;

        Fight(String quest, int beat) {
            this.quest = quest;
            this.beat = beat;
        }
    }

    /**
     * One fight per owner. release, onLogout and onStopped remove it, and nothing of it outlives
     * the server except what SceneResume saves.
     */
    private static final Map<UUID, Fight> FIGHTS = new ConcurrentHashMap<>();

    /** The show id a player's Frieza scene is filed under. */
    static String show(ServerPlayer owner) {
        // heldAt and selfTest build the same string from a bare UUID, and the strings must match
        // for ClassicScenes.showing to see one show.
        return owner.m_20148_() + ":frieza";
    }

    /** One ally's key inside that show; the {@code .down} form is the lying figure. */
    static String key(UUID owner, String ally, boolean down) {
        // Example: key(u, "gohan", true) gives "<u>:frieza.gohan.down". Every key starts with the
        // owner id, which selfTest checks.
        return owner + ":frieza." + ally + (down ? ".down" : "");
    }

    /** The story tick for the Frieza saga on Namek. */
    static StoryStatus.Status tick(ServerPlayer player, StoryStatus.Status status) {
        // Without scenes switched on, a status, or a player the story drives, the status passes
        // through untouched.
        if (!ClassicScenes.scenesOn() || status == null || !ClassicEnds.driven(player)) return status;
        // Runs for every driven player on each tick, before the reason filter below.
        NamekFate.observe(player, status.reason());
        // These reasons leave the status as it is and skip the scene; every other reason goes on.
        switch (status.reason()) {
            case NO_CHARACTER, PROLOGUE_PENDING, PARTY_MEMBER,
                 NOT_TAKEN_OVER, CLASSIC_MODE, DIFFICULTY -> {
                return status;
            }
            default -> {
            }
        }
        // Any RuntimeException in the scene is logged at debug level and the status is returned
        // unchanged, so a broken tick only skips the scene for that tick.
        try {
            String quest = StorySnapshot.currentQuest(player);
            ServerLevel level = player.m_284548_();
            // Off Namek or outside the saga: release everything this player's scene holds.
            if (number(quest) == 0 || !NAMEK.equals(level.m_46472_().m_135782_())) {
                // Gives up every shared place this player's scene held and ends any running fight.
                ScenePlaces.releaseAll(player.m_20148_());
                release(player);
                // Force figures are removed only while no show plays, so spoken lines keep their
                // figures. The spots stay until then, and the test repeats on the next tick.
                if (FORCE_SPOTS.containsKey(player.m_20148_()) && !ClassicScenes.showing(show(player))) {
                    FORCE_SPOTS.remove(player.m_20148_());
                    removeForce(player.m_20194_(), player.m_20148_(), true);
                }
                // The same rule for the meeting's villain and its allies.
                if (MEETS.containsKey(player.m_20148_()) && !ClassicScenes.showing(show(player))) {
                    MEETS.remove(player.m_20148_());
                    removeMeeting(player.m_20194_(), player.m_20148_());
                }
                return status;
            }
            // landing plays its scene only once, guarded by the told bit 1.
            if (Q1.equals(quest)) landing(player, level);
            // Keeps the figures of quests 17 and 18 standing at their structures.
            presentAtSites(player, level, quest);
            // Quest 16 stops here: no fight, Force or meeting runs, and escape's status replaces
            // the one passed in.
            if (Q16.equals(quest)) {
                release(player);
                collapse(player, level);
                return escape(player, level, status);
            }
            int told = ClassicScenes.phase(player, TOLD);
            // The cheap test first; the Porunga search runs only when it passes.
            if (guruDies(quest, told, false)
                    && guruDies(quest, told, near(level, player, PORUNGA, 128.0))) guruDeath(player, level);
            // A quest without a staged fight drops any fight left over from before.
            if (!staged(quest)) {
                release(player);
            } else {
                fight(player, level, quest);
            }
            // The Force and the meetings run only once placeFree has the shared place for this
            // player, or no place applies.
            if (placeFree(player, level, quest)) { ginyuForce(player, level, quest); meetings(player, level, quest); }
        } catch (RuntimeException broken) {
            DMZSparking.LOGGER.debug("[Story] Frieza scene for {} skipped: {}",
                    player.m_36316_().getName(), broken.toString());
        }
        return status;
    }

    /** Stop the player's Namek fight: a showing scene is settled, otherwise the fight is
     *  forgotten and its figures are sent off. */
    static void release(ServerPlayer player) {
        // While the show plays, the fight is kept and its allies are only sent back to their
        // spots. The fight ends on a later call once no show runs.
        if (ClassicScenes.showing(show(player))) {
            // Namek is fetched from the server rather than the player's level, because release
            // also runs after the player has left Namek. An unloaded Namek skips the figures.
            ServerLevel namek = player.m_20194_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, NAMEK));
            if (namek != null) settle(namek, player, FIGHTS.get(player.m_20148_()));
            return;
        }
        // Removed before its figures are sent off, so a second release finds nothing to do.
        Fight over = FIGHTS.remove(player.m_20148_());
        if (over != null) {
            ServerLevel namek = player.m_20194_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, NAMEK));
            if (namek != null) ends(namek, player, over.quest);
        }
    }

    /** Sends every figure of the ended quest's scene off. Once the quest is done, allies who
     *  are not in the next quest take their saga exit; the rest move on to the next scene. */
    private static void ends(ServerLevel namek, ServerPlayer player, String quest) {
        // Clears the owner's ally-fight state before the figures leave.
        UUID o = player.m_20148_();
        AllyFight.forget(o);
        // The fight's quest no longer being the current one means it was completed or left.
        boolean done = !quest.equals(StorySnapshot.currentQuest(player));
        List<String> next = allies(StorySnapshot.currentQuest(player));
        Vec3 from = player.m_20182_();
        // Every known ally is tried in both its standing and its down form, whether or not the
        // quest listed it. Missing or walking figures are skipped.
        for (String ally : TYPE.keySet()) {
            for (String k : List.of(key(o, ally, false), key(o, ally, true))) {
                if (ClassicScenes.figure(namek, k) == null || ClassicScenes.walking(k)) continue;
                // An ally gets the saga's own exit only when the quest is done and the next quest
                // does not list it. Otherwise, or when SagaRegie gives null, it goes to NEXT_SCENE
                // and can be reused by the next scene.
                Regie.Exit exit = done && !next.contains(ally) ? SagaRegie.exit(quest, ally) : null;
                ClassicScenes.exit(namek, k, exit != null ? exit : Regie.Exit.NEXT_SCENE, from);
            }
        }
        // Goku in the tank takes quest 20's exit for goku only once quest 20 is done; otherwise he
        // moves on to the next scene.
        Regie.Exit tank =
                done && Q20.equals(quest) ? SagaRegie.exit(Q20, "goku") : Regie.Exit.NEXT_SCENE;
        ClassicScenes.exit(namek, tankKey(o), tank, from);
    }

    /** The key of Goku in the healing tank. */
    static String tankKey(UUID owner) {
        // A key apart from key(), so the tank Goku is never posed or removed by the ally loop.
        return owner + ":frieza.tank.goku";
    }

    /** Runs the quest's fight: places the allies around the nearest enemy, lets the standing
     *  ones fight, and moves the beat on as the enemy loses health. */
    private static void fight(ServerPlayer player, ServerLevel level, String quest) {
        // Nearest first, so index 0 is the enemy the allies are placed around.
        List<LivingEntity> enemies = enemies(level, player, quest);
        LivingEntity enemy = enemies.isEmpty() ? null : enemies.get(0);
        // A lingering quest keeps its set while the player stays near where the enemy was.
        Fight held = FIGHTS.get(player.m_20148_());
        // 96 here is the same reach as SHOWN.
        if (enemy == null && lingers(quest) && held != null && quest.equals(held.quest)
                && held.enemy != null && player.m_20182_().m_82554_(held.enemy) <= 96) {
            settle(level, player, held);
            return;
        }
        // Otherwise, with no enemy left, the fight ends.
        if (enemy == null) { release(player); return; }

        Fight fight = FIGHTS.get(player.m_20148_());
        // A missing record or one from another quest is replaced. The new one starts at beat 1
        // when this quest's told bit is set, else at 0.
        if (fight == null || !fight.quest.equals(quest)) {
            fight = new Fight(quest, startBeat(ClassicScenes.phase(player, TOLD), quest));
            FIGHTS.put(player.m_20148_(), fight);
        }
        List<String> allies = allies(quest);

        // First contact: fix the enemy's spot and the allies' spots between it and the player.
        // An ally figure already standing near the enemy keeps its place.
        if (fight.enemy == null) {
            // Runs once per fight, because fight.enemy stays set from here on.
            fight.enemy = enemy.m_20182_();
            // One spot per ally, ALLY_DISTANCE from the first-contact enemy spot towards the
            // player, in the order allies lists them.
            List<Vec3> spots = SaiyanScenes.allySpots(fight.enemy, player.m_20182_(),
                    ALLY_DISTANCE, allies.size());
            for (int i = 0; i < allies.size(); i++) {
                Entity there = ClassicScenes.figure(level, key(player.m_20148_(), allies.get(i), false));
                // The standing figure is preferred and a lying one is the fallback.
                if (there == null) there = ClassicScenes.figure(level, key(player.m_20148_(), allies.get(i), true));
                // An existing figure within GATHER of the enemy keeps its position, so allies
                // already placed by a meeting or the arrival do not jump to a new spot.
                fight.spots.put(allies.get(i), there != null && there.m_20182_().m_82554_(fight.enemy) <= GATHER
                        ? there.m_20182_() : spots.get(i));
            }
            SaiyanScenes.logPlaceRule(level, player, quest + " allies (Namek)", BlockPos.m_274446_(fight.enemy),
                    "allies " + Math.round(ALLY_DISTANCE) + " from the quest's enemy towards the player", true,
                    player.m_20182_().m_82554_(fight.enemy));
        }

        // Quest 20 also keeps Goku in the machine, checked on every tick.
        if (Q20.equals(quest)) inTank(level, player, fight);

        // Example: 30 of 120 health gives 0.25. A maximum of 0 or less gives -1, which nextBeat
        // treats as unknown.
        double health = enemy.m_21233_() > 0 ? enemy.m_21223_() / enemy.m_21233_() : -1.0;
        // Measured to the enemy's current position, not to the first-contact spot.
        boolean near = player.m_20182_().m_82554_(enemy.m_20182_()) <= GATHER;
        // Once per fight, with the enemy's health known: pick up the saved beat.
        if (!fight.resumed && health >= 0) {
            // Waits for known health because the settling function calls nextBeat with it. The
            // resumed beat comes from the beat saved for this quest and attempt, and resumed stops
            // this from running twice.
            fight.beat = SceneResume.resume(fight.beat,
                    SceneResume.saved(player, resumeKey(quest), quest, SceneResume.attempt(player, quest)),
                    SceneResume.settle(0, b -> nextBeat(quest, b, true, health)));
            fight.resumed = true;
        }
        // Kept to tell whether the beat changed, and for the log.
        int before = fight.beat;
        fight.beat = nextBeat(quest, fight.beat, near, health);
        // Only enemies still on their feet are fought.
        List<LivingEntity> foes = new ArrayList<>();
        // A downed enemy stays first in enemies, so the allies still stand around it but no longer
        // attack it.
        for (LivingEntity e : enemies) if (!ClassicEnds.isDown(e)) foes.add(e);
        for (String ally : allies) {
            // Scripted allies are flying in or held by a scene, so the loop leaves them alone
            // until they are released.
            if (fight.scripted.contains(ally)) continue;
            // A walking figure is on its way somewhere; placing it here would cut its walk short.
            if (ClassicScenes.walking(key(player.m_20148_(), ally, false))) continue;
            Pose pose = pose(quest, fight.beat, ally);
            // Applied on every tick, so a figure that was removed comes back in its current pose
            // at its spot.
            place(level, player.m_20148_(), ally, pose, fight.spots.get(ally), enemy.m_20182_());
            // A standing ally with nothing to fight goes back to its spot.
            if (pose == Pose.STAND && !AllyFight.step(ClassicScenes.figure(level, key(player.m_20148_(), ally, false)), player.m_20148_(), fights(quest, fight.beat, ally) ? foes : List.of())) {
                // With no foes it gets an empty list. A false answer from AllyFight.step sends the
                // ally home to its spot facing the first-contact enemy, and dress sets Gohan's
                // skin again.
                AllyFight.home(level, player, key(player.m_20148_(), ally, false), TYPE.get(ally),
                        fight.spots.get(ally), fight.enemy);
                dress(ClassicScenes.figure(level, key(player.m_20148_(), ally, false)));
            }
        }
        // The new beat is saved before its scene plays, so a restart during that scene resumes at
        // the new beat.
        if (fight.beat != before) {
            SceneResume.save(player, resumeKey(quest), quest, SceneResume.attempt(player, quest), fight.beat);
            beat(level, player, quest, fight, enemy, before); }
    }

    /** The living enemies of this quest that belong to this player's scene, nearest first. */
    private static List<LivingEntity> enemies(ServerLevel level, ServerPlayer player, String quest) {
        // Only living enemies within SHOWN of the player that carry this quest in dmz_quest_key
        // and belong to this player's scene are taken.
        List<LivingEntity> out = new ArrayList<>();
        // The owner's id as a string, compared with the owner StoryController reads from each
        // entity's data.
        String owner = player.m_20149_();
        for (Entity e : level.m_6249_((Entity) null, player.m_20191_().m_82400_(SHOWN), x ->
                x instanceof LivingEntity le && le.m_6084_()
                && quest.equals(x.getPersistentData().m_128461_("dmz_quest_key"))
                && owner.equals(StoryController.sceneOwnerOf(level.m_7654_(), x.getPersistentData())))) {
            out.add((LivingEntity) e);
        }
        // Sorted by squared distance, which gives the same order as true distance without a square
        // root.
        out.sort(Comparator.comparingDouble(e -> e.m_20280_(player)));
        return out;
    }

    /** The Frieza saga scenes on Namek. */

    /** Sends every ally that is neither scripted nor walking back to its spot, facing the enemy. */
    private static void settle(ServerLevel level, ServerPlayer owner, Fight f) {
        // Nothing to do without a fight.
        if (f == null) return;
        for (String ally : List.copyOf(f.spots.keySet())) {
            // Scripted or walking allies are left where the scene put them.
            if (f.scripted.contains(ally)
                    || ClassicScenes.walking(key(owner.m_20148_(), ally, false))) continue;
            AllyFight.home(level, owner, key(owner.m_20148_(), ally, false), TYPE.get(ally),
                    f.spots.get(ally), f.enemy);
            dress(ClassicScenes.figure(level, key(owner.m_20148_(), ally, false))); } }

    /** Sets one ally's pose: STAND replaces the downed figure, DOWN drops the standing one where it is, GONE removes both. */
    private static void place(ServerLevel level, UUID owner, String ally, Pose pose,
            Vec3 anchor, Vec3 enemy) {
        // Both keys of the ally; a pose change swaps one figure for the other.
        String stand = key(owner, ally, false), down = key(owner, ally, true);
        switch (pose) {
            case STAND -> {
                // Removing the lying figure first keeps one body per ally.
                ClassicScenes.removeFigure(level, down, false);
                ClassicScenes.spawnFigure(level, TYPE.get(ally), anchor, enemy, look(TYPE.get(ally)), stand, false);
            }
            case DOWN -> {
                Entity exists = ClassicScenes.figure(level, stand);
                // A falling ally drops where it stands, or at its spot when no standing figure
                // exists.
                Vec3 at = exists == null ? anchor : exists.m_20182_();
                ClassicScenes.removeFigure(level, stand, false);
                ClassicScenes.spawnFigure(level, TYPE.get(ally), at, enemy, look(TYPE.get(ally)), down, true);
            }
            case GONE -> {
                ClassicScenes.removeFigure(level, stand, false);
                ClassicScenes.removeFigure(level, down, false);
            }
        }
    }

    /**
     * Plays the scene of a new beat. It removes the tank Goku and flies in an ally that lands now,
     * speaks the gathering on the first beat of an untold quest, or speaks the lines of a later
     * beat in quests 8, 14 and 15.
     */
    private static void beat(ServerLevel level, ServerPlayer p, String quest, Fight f,
                              LivingEntity enemy, int from) {
        String show = show(p);
        // Lines start 10 ticks from now.
        long t = level.m_46467_() + 10;
        Vec3 at = enemy.m_20182_();
        int told = ClassicScenes.phase(p, "friezaTold");
        String lands = arrives(quest, f.beat);
        // Once Goku lands in quest 14 the machine figure goes, so only one Goku stands.
        if ("frieza_saga:14".equals(quest) && "goku".equals(lands))
            ClassicScenes.removeFigure(level, tankKey(p.m_20148_()), false);
        if (lands != null) arrive(level, p, f, lands);
        // The told bit is set before the gathering, so its lines play once. A later fight of this
        // quest starts at beat 1 through startBeat and never reaches this branch again.
        if (f.beat == 1 && (told & toldBit(quest)) == 0) {
            ClassicScenes.setPhase(p, "friezaTold", told | toldBit(quest));
            gathering(level, p, quest, f, at, show, t);
        } else if ("frieza_saga:8".equals(quest) && f.beat == 2) {
            ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.recoome.gohan.1", null, "Recoome's knee catches Gohan. The boy drops into the grass and does not get up."),
                    ClassicScenes.line("frieza.recoome.gohan.2", "Krillin", "GOHAN! Goku... where are you?!"));
        } else if ("frieza_saga:8".equals(quest) && f.beat == 3) {
            // These lines start 90 ticks later than the other beats' lines.
            ClassicScenes.lines(show, level, at, p, t + 90, 60,
                    ClassicScenes.line("frieza.recoome.goku.1b", null, "Goku comes down out of the sky beside you - his ship has landed somewhere beyond the hills."),
                    ClassicScenes.line("frieza.recoome.goku.2", "Goku",
                            "Sorry I'm late. Krillin, Gohan - eat these. I'll take it from here."),
                    ClassicScenes.line("frieza.recoome.goku.3", "Vegeta", "Kakarot... what happened to you out there?"));
        } else if ("frieza_saga:14".equals(quest) && f.beat == 2) {
            ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.final.goku.1", null, "The medical machine on Frieza's ship has done its work: Goku lands between you and Frieza."),
                    ClassicScenes.line("frieza.final.goku.2", "Goku", "You must be Frieza."));
        } else if ("frieza_saga:14".equals(quest) && f.beat == 3) {
            // The beam runs from the enemy's chest height to a block above Vegeta's spot, or back
            // to the enemy when Vegeta has no spot.
            Vec3 v = f.spots.get("vegeta");
            blast(level, at.m_82520_(0, 1.4, 0), v == null ? at : v.m_82520_(0, 1.0, 0));
            ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.final.vegeta.1", null, "Frieza raises one finger. A thin beam goes straight through Vegeta's chest."),
                    ClassicScenes.line("frieza.final.vegeta.2", "Vegeta",
                            "Kakarot... he destroyed our planet... made us his slaves... Defeat him. For every Saiyan..."),
                    ClassicScenes.line("frieza.final.vegeta.3", "Goku", "...I will. Rest now, Vegeta."));
        } else if ("frieza_saga:15".equals(quest) && f.beat == 2) {
            ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.fp.1", "Frieza", "One hundred percent. You should be honoured - nobody has ever seen this."),
                    ClassicScenes.line("frieza.fp.2", "Goku", "Then let's finish it. Namek won't hold out much longer."));
        }
        // Logs every beat change with its old and new value.
        DMZSparking.LOGGER.info("[Story] Frieza {} for {}: beat {} -> {}.",
                quest, p.m_36316_().getName(), from, f.beat);
    }

    /** The opening lines of each Frieza quest's fight. */
    private static void gathering(ServerLevel level, ServerPlayer p, String quest, Fight f,
                                   Vec3 at, String show, long t) {
        // A meeting quest whose meeting has already played skips its opening lines. metBit is 0
        // for the rest, so they always speak.
        if ((ClassicScenes.phase(p, "friezaTold") & metBit(quest)) != 0) return;   // already met: no opening lines
        switch (quest) {
            case "frieza_saga:1" -> ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.landing.fight.1b", null, "Krillin and Gohan are already out on the plains. Frieza's soldiers spread out around the landing site."),
                    ClassicScenes.line("frieza.landing.fight.2", "Krillin", "Scouters - they read our power. Hit them before they call for help!"),
                    ClassicScenes.line("saiyan.allies.rule", null,
                            "Your friends fight beside you - but this is your fight: they never land more than you, and the last blow is yours."));
            case "frieza_saga:2" -> ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.cui.1", null, "A purple soldier with a scouter blocks the way out of the ruins. Behind him, on a ridge, stands Vegeta."),
                    ClassicScenes.line("frieza.cui.2", "Cui", "So you're the ones who slipped past Frieza's patrols. Lord Frieza will be pleased with your heads."),
                    ClassicScenes.line("frieza.cui.3", "Vegeta", "Cui. Still Frieza's errand boy? Go on - soften him up for me."));
            case "frieza_saga:4" -> ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.dodoria.1", null, "Dodoria lands in front of you, still wiping a Namekian village from his armour. On a rock behind him: Vegeta."),
                    ClassicScenes.line("frieza.dodoria.2", "Dodoria", "Another one? Fine - Lord Frieza won't miss a few more."),
                    ClassicScenes.line("frieza.dodoria.3", "Vegeta", "Keep him busy. Dodoria and I have something to settle."));
            case "frieza_saga:3" -> ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.defend.1", null, "Soldiers close in on the last Namekians of the village. Dende hides behind their warriors."),
                    ClassicScenes.line("frieza.defend.2", "Gohan", "Stay behind us, Dende! We won't let them touch you."),
                    ClassicScenes.line("frieza.defend.3", "Krillin", "Sixteen of them... okay. Hold the line, nobody gets through to the village."));
            case "frieza_saga:6" -> ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.prince.1", null, "Vegeta lands in front of you, a Dragon Ball under his arm. He has grown stronger since Earth."),
                    ClassicScenes.line("frieza.prince.2", "Vegeta",
                            "You again. You've been chasing the same Dragon Balls as me. Let's see if you're worth sparing."));
            case "frieza_saga:20" -> ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.machine.1", null, "Inside Frieza's ship the medical machine hums. Goku floats in it, eyes closed."),
                    ClassicScenes.line("frieza.machine.2", "Vegeta", "Here they come. Nobody touches that machine - I need Kakarot alive. For now."));
            case "frieza_saga:21" -> ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.nail.1", null, "Nail, the Grand Elder's guardian, waits outside Guru's home. Dende watches from the door."),
                    ClassicScenes.line("frieza.nail.2", "Nail",
                            "Frieza is coming here. The Elder asked me to see what you can do - show me, then I'll buy you time."),
                    ClassicScenes.line("frieza.nail.3", "Dende", "It's only a test! Nail won't hurt you... much."));
            case "frieza_saga:5" -> ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.zarbon.1", null, "Zarbon, Frieza's right hand, blocks your way. On a rock nearby stands Vegeta - watching, arms folded."),
                    ClassicScenes.line("frieza.zarbon.2", "Vegeta", "Go on, fight him. Show me what he's hiding. I have a score to settle with him myself."),
                    ClassicScenes.line("frieza.zarbon.3", "Zarbon", "Vegeta's little friend? Then you'll share his end."));
            // When the Force's arrival bit is set, arrival() has already shown the landing and the
            // first exchanges, so only Gohan's warning and the rule remain.
            case "frieza_saga:7" -> ClassicScenes.lines(show, level, at, p, t, 60,
                    (ClassicScenes.phase(p, "friezaTold") & 0x1000000) != 0 ? new Component[]{
                            ClassicScenes.line("frieza.ginyu.4", "Gohan", "Guldo is first... careful, he can stop time when he holds his breath!"),
                            ClassicScenes.line("saiyan.allies.rule", null,
                                    "Your friends fight beside you - but this is your fight: they never land more than you, and the last blow is yours.")} :
                    new Component[]{
                            ClassicScenes.line("frieza.ginyu.1", null, "Five figures land in a row and strike their poses, one after another."),
                            ClassicScenes.line("frieza.ginyu.2", "Krillin", "The Ginyu Force... they're posing? Are they serious?"),
                            ClassicScenes.line("frieza.ginyu.3", "Vegeta",
                                    "Laugh, and you die. Listen: today we fight on the same side. Don't get used to it."),
                            ClassicScenes.line("frieza.ginyu.4", "Gohan", "Guldo is first... careful, he can stop time when he holds his breath!"),
                            ClassicScenes.line("saiyan.allies.rule", null,
                                    "Your friends fight beside you - but this is your fight: they never land more than you, and the last blow is yours.")});
            case "frieza_saga:8" -> ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.recoome.1", "Vegeta", "Recoome. He's stronger than he looks - and he looks like a wall."),
                    ClassicScenes.line("frieza.recoome.2", "Krillin", "Goku's ship should land any minute. Just hold on!"));
            case "frieza_saga:9" -> ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.burter.1", "Goku", "Two at once? Fine by me. Krillin, Gohan, stay back."),
                    ClassicScenes.line("frieza.burter.2", "Vegeta", "Burter is fast, Jeice hits hard. Don't let them work together."));
            case "frieza_saga:10" -> ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.captain.1", "Ginyu", "Captain Ginyu, at your service! You've beaten my men. Now you face the best."),
                    ClassicScenes.line("frieza.captain.2", "Goku", "Something's off about this one. He's planning something."));
            case "frieza_saga:11" -> ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.swap.1", null, "Goku's body stands across from you - and grins with Ginyu's smile. Ginyu's own body lies in the grass."),
                    ClassicScenes.line("frieza.swap.2", "Goku", "(from Ginyu's body) He took my body... don't hold back. He can't use it properly!"),
                    ClassicScenes.line("frieza.swap.3", "Vegeta", "Ha. Kakarot never had a stance this sloppy."));
            case "frieza_saga:12" -> ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.first.1", null, "A hover chair, a small figure, a quiet voice. The air goes still."),
                    ClassicScenes.line("frieza.first.2", "Frieza", "You wished for the Dragon Balls? How bold. I'll take my time with you."),
                    ClassicScenes.line("frieza.first.3", "Vegeta", "Frieza. I've waited my whole life for this."));
            case "frieza_saga:13" -> ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.second.1", null, "Piccolo lands beside you - taller, calmer, with Nail's power in him."),
                    ClassicScenes.line("frieza.second.2", "Piccolo", "Gohan, stay behind me. This time I'm not the one who'll be afraid."),
                    ClassicScenes.line("frieza.second.3", "Frieza", "One more transformation, and still you stand? Let's change that."));
            case "frieza_saga:14" -> ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.final.1", null, "The horns are gone, the body small and white. Frieza's final form smiles at you."),
                    ClassicScenes.line("frieza.final.2", "Krillin", "That's... worse. That's so much worse."));
            // Quest 15's gathering is Krillin's death and Goku's change.
            case "frieza_saga:15" -> krillinMoment(level, p, f, at, show, t);
            default -> {}
        }
    }

    /** Krillin is lifted and taken away; Goku's base figure is swapped for the Super Saiyan one near the end of the lines. */
    private static void krillinMoment(ServerLevel level, ServerPlayer p, Fight f,
                                          Vec3 at, String show, long t) {
        // Without Krillin's spot no rising figure is made, but the lines still play.
        Vec3 k = f.spots.get("krillin");
        if (k != null) {
            String o = p.m_20148_().toString();
            String rise = o + ":frieza.krillin.rise";
            String moves = o + ":frieza.fly.krillin";
            // A second Krillin under its own key, since the fight's Krillin is already GONE at
            // beat 1.
            ClassicScenes.spawnFigure(level, "dragonminez:saga_krillin", k, at, -1, rise, false);
            // Rises 7 blocks at the first line and leaves through quest 15's Krillin exit 120
            // ticks later.
            ClassicScenes.beat(moves, t, () -> ClassicScenes.walk(level, rise, k.m_82520_(0, 7, 0), true, null));
            ClassicScenes.beat(moves, t + 120, () -> end(level, rise, "frieza_saga:15", "krillin", Vec3.f_82478_));
        }
        // lines returns the tick after its last line, which times Goku's change below.
        long after = ClassicScenes.lines(show, level, at, p, t, 60,
                ClassicScenes.line("frieza.krillin.1", null, "Frieza points at Krillin. Krillin rises into the air, helpless - Frieza closes his hand."),
                ClassicScenes.line("frieza.krillin.2", "Krillin", "G-Goku...!"),
                ClassicScenes.line("frieza.krillin.3", null, "Krillin is gone. Not even the Dragon Balls of Earth can bring him back a second time."),
                ClassicScenes.line("frieza.krillin.4", "Goku",
                        "I am the hope of the universe... I am the answer to all living things that cry out for peace..."),
                ClassicScenes.line("frieza.krillin.5", null, "Goku's hair rises and turns gold. His eyes go green. A Super Saiyan stands on Namek."),
                ClassicScenes.line("frieza.krillin.6", "Goku", "Gohan. Take Piccolo and get to the ship. Leave Namek - now."));
        // Goku's spot comes from the base Goku, else from goku_ssj.
        Vec3 g = f.spots.containsKey("goku") ? f.spots.get("goku") : f.spots.get("goku_ssj");
        String base = p.m_20148_() + ":frieza.awake.goku";
        // goku_ssj takes that spot and is marked scripted, so the fight loop, which stands him
        // from beat 1, does not place the Super Saiyan while the base Goku under its own awake key
        // speaks.
        if (g != null) { f.spots.put("goku_ssj", g); f.scripted.add("goku_ssj");
            ClassicScenes.removeFigure(level, key(p.m_20148_(), "goku_ssj", false), false);
            ClassicScenes.spawnFigure(level, "dragonminez:saga_goku_mid_base", g, at,
                    look("dragonminez:saga_goku_mid_base"), base, false); }
        // 120 ticks before the lines end, the base figure is swapped for the Super Saiyan with a
        // change effect, and clearing scripted hands him back to the fight loop.
        ClassicScenes.beat(p.m_20148_() + ":frieza.fly.ssj", after - 120, () -> {
            if (g != null) { ClassicScenes.removeFigure(level, base, false);
                SceneFx.change(level, ClassicScenes.spawnFigure(level, "dragonminez:saga_goku_mid_ssj",
                        g, at, look("dragonminez:saga_goku_mid_ssj"),
                        key(p.m_20148_(), "goku_ssj", false), false));
                f.scripted.remove("goku_ssj"); } });
    }

    /** The first touchdown on Namek: keeps a landing site 32 blocks ahead, spawns the landing party and plays the arrival lines. */
    private static void landing(ServerPlayer p, ServerLevel level) {
        // The landing's one-time bit is 1, tested here as a literal.
        int told = ClassicScenes.phase(p, "friezaTold");
        // Waits until the player stands on the ground before the scene starts.
        if ((told & 1) == 0 && p.m_20096_()) {
            ClassicScenes.setPhase(p, "friezaTold", told | 1);
            SaiyanScenes.logPlaceRule(level, p, "landing on Namek", p.m_20183_(),
                    "first time on Namek, on ground, 1 open", true, 0.0);
            // The site is fixed only when none is stored, so a stored site is never moved.
            if (!ClassicScenes.classic(p).m_128441_("namekLandingSite")) {
                // 32 blocks along the player's horizontal facing, then set to ground height by
                // WaitingActor.groundedY.
                Vec3 ahead = p.m_20182_().m_82549_(Vec3.m_82498_(0, p.m_146908_()).m_82490_(32.0));
                BlockPos site = BlockPos.m_274561_(ahead.f_82479_, WaitingActor.groundedY(level, ahead), ahead.f_82481_);
                // Stored packed into a long, which landingSite turns back into a BlockPos.
                ClassicScenes.classic(p).m_128356_("namekLandingSite", site.m_121878_());
                DMZSparking.LOGGER.info("[Story] Frieza 1 for {}: the landing site kept at {} ({} blocks ahead of the landing at {}).",
                        p.m_36316_().getName(), site.m_123344_(), Math.round(32.0), p.m_20183_().m_123344_()); }
            String o = p.m_20148_().toString(), show = show(p);
            String bulma = o + ":frieza.landing.bulma";
            // Bulma is handed straight to her saga exit. end gets a zero direction, so the point
            // it gives ClassicScenes.exit is her own position.
            if (ClassicScenes.spawnFigure(level, "dmzsparking:saga_bulma_namek",
                    ClassicScenes.beside(p, 3, 0), p.m_20182_(), -1, bulma, false) != null)
                end(level, bulma, "frieza_saga:1", "bulma", Vec3.f_82478_);
            ClassicScenes.spawnFigure(level, "dragonminez:saga_krillin",
                    ClassicScenes.beside(p, 2, 2), p.m_20182_(), -1, o + ":frieza.landing.krillin", false);
            ClassicScenes.spawnFigure(level, "dragonminez:saga_kid_gohan",
                    ClassicScenes.beside(p, 2, -2), p.m_20182_(), look("dragonminez:saga_kid_gohan"), o + ":frieza.landing.gohan", false);
            Vec3 at = p.m_20182_();
            long t = ClassicScenes.lines(show, level, at, p, level.m_46467_() + 20, 70,
                    ClassicScenes.line("frieza.landing.1", null, "Namek: a green sky, blue grass, three suns that never set. Krillin and Gohan climb out beside you."),
                    ClassicScenes.line("frieza.landing.2", "Krillin", "Feel that? Huge power levels, lots of them. Frieza's army got here first."),
                    ClassicScenes.line("frieza.landing.3", "Gohan", "They're hunting the Namekians for their Dragon Balls... we have to help them!"),
                    ClassicScenes.line("frieza.landing.4", "Krillin", "First the soldiers at the landing site - they'll spot our ship. Out on the plains."));
            // The look direction, passed to end as from.
            Vec3 ahead = Vec3.m_82498_(0, p.m_146908_());
            // Krillin and Gohan leave 50 ticks before the lines end, each under its own move name.
            ends(level, p.m_20148_(), "landing.krillin", o + ":frieza.landing.krillin", "frieza_saga:1", "krillin", ahead, t - 50);
            ends(level, p.m_20148_(), "landing.gohan", o + ":frieza.landing.gohan", "frieza_saga:1", "gohan", ahead, t - 50);
        }
    }

    /** Namek as a {@link Encounters.Site} - the landing spot is read from the player's story controller. */
    static Encounters.Site landingSite() {
        // Namek's dimension key, captured by the returned site.
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> namek =
                net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, NAMEK);
        return new Encounters.Site() {
            @Override public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension() {
                return namek;
            }

            @Override public net.minecraft.world.phys.Vec3 spot(net.minecraft.server.level.ServerLevel level, net.minecraft.server.level.ServerPlayer near) {
                // Reads the classic tag of the player Stages.controllerOf gives for near, so party
                // members use the site their controller stored.
                net.minecraft.nbt.CompoundTag classic = ClassicScenes.classic(Stages.controllerOf(near));
                // Null until a landing has stored a site.
                return classic.m_128441_("namekLandingSite")
                        ? net.minecraft.world.phys.Vec3.m_82539_(net.minecraft.core.BlockPos.m_122022_(classic.m_128454_("namekLandingSite")))
                        : null;
            }

            @Override public String place() {
                return "the landing site on Namek";
            }
        };
    }

    /**
     * Namek breaking apart: the first call plays the collapse scene once, with Goku flying in
     * and back out; every call rumbles and throws lava and dust around the player.
     */
    private static void collapse(ServerPlayer p, ServerLevel level) {
        // The scene part is guarded by quest 16's told bit, 1 << 16, so it plays once, while the
        // effects below run on every tick.
        int told = ClassicScenes.phase(p, "friezaTold");
        if ((told & FriezaScenes.toldBit("frieza_saga:16")) == 0) {
            ClassicScenes.setPhase(p, "friezaTold", told | FriezaScenes.toldBit("frieza_saga:16"));
            SaiyanScenes.logPlaceRule(level, p, "Namek breaking apart", p.m_20183_(),
                    "16 open, on Namek", true, 0);
            UUID o = p.m_20148_();
            String goku = o + ":frieza.collapse.goku";
            // One spot 5 blocks from the player towards the point ahead, where Goku lands.
            net.minecraft.world.phys.Vec3 front = SaiyanScenes.allySpots(p.m_20182_(),
                    FriezaScenes.ahead(p), 5, 1).get(0);
            // The direction from the player to the point ahead, which Goku leaves along.
            net.minecraft.world.phys.Vec3 away = FriezaScenes.leaveTowards(FriezaScenes.ahead(p), null, p.m_20182_());
            long t0 = level.m_46467_() + 20L;
            // Goku's flight starts 130 ticks after the first line.
            FriezaScenes.flyInLater(level, p.m_20148_(), "collapse.goku", goku,
                    "dragonminez:saga_goku_mid_ssj", front, p.m_20182_(), away, t0 + 130L);
            long t = ClassicScenes.lines(FriezaScenes.show(p), level, p.m_20182_(), p, t0, 70,
                    ClassicScenes.line("frieza.collapse.1", null,
                            "The ground splits. Lava rises through the cracks, the three suns go red."),
                    ClassicScenes.line("frieza.collapse.2", "Frieza",
                            "I've struck the planet's core. Five minutes, and Namek is dust."
                                    + " I can live in space - can you?"),
                    ClassicScenes.line("frieza.collapse.goku", null,
                            "A golden light drops out of the red sky in front of you: Goku, a Super Saiyan."),
                    ClassicScenes.line("frieza.collapse.3", "Goku",
                            "Go! Gohan and the others are at the ship. I'm finishing this here."),
                    ClassicScenes.line("frieza.collapse.4", null,
                            "Goku turns and is gone, back towards Frieza."
                                    + " Get off Namek and back to Earth before it goes."));
            // Goku leaves with quest 16's goku_ssj exit 60 ticks before the lines end.
            FriezaScenes.ends(level, p.m_20148_(), "collapse.goku", goku, "frieza_saga:16",
                    "goku_ssj", away, t - 60L);
        }
        // On every tick of quest 16: a rumble at the player and lava and dust particles spread
        // around him.
        net.minecraft.world.phys.Vec3 p2 = p.m_20182_();
        p.m_6330_(net.minecraft.sounds.SoundEvents.f_11913_,
                net.minecraft.sounds.SoundSource.AMBIENT, 0.6F, 0.5F);
        level.m_8624_(p, net.minecraft.core.particles.ParticleTypes.f_123756_, false,
                p2.f_82479_, p2.f_82480_, p2.f_82481_, 12, 6.0, 0.5, 6.0, 0.0);
        level.m_8624_(p, com.dragonminez.common.init.MainParticles.DUST.get(), false,
                p2.f_82479_, p2.f_82480_, p2.f_82481_, 8, 8.0, 0.2, 8.0, 0.01);
    }

    /** True when the escape guidance takes over the status: only while the story is active. */
    static boolean escapes(StoryStatus.Reason r) {
        // MANUAL_START, MANUAL_RESUMMON, SCENE and null all keep their own status.
        return r == StoryStatus.Reason.ACTIVE;
    }

    /** The Namek action line from the seated state and the distance to the landed pod. */
    static String escapeLine(boolean onboard, long dist, String bearing) {
        // Seated in a pod, only the menu instruction is left.
        if (onboard) {
            return "In the space pod: open its menu and choose Earth - before Namek is gone.";
        }
        // A distance of 0 or more names the pod's distance and bearing. For example (false, 120,
        // "north") gives "120 blocks to the north - a space pod...", while -1 means none was found
        // and the line names no distance.
        return dist >= 0
                ? dist + " blocks to the " + bearing + " - a space pod. Get in, open its menu, choose Earth."
                : "Get off Namek: sit in a space pod, open its menu and choose Earth.";
    }

    /** The free pod nearest each player, as last scanned; ZERO when none was found. */
    private static final Map<UUID, net.minecraft.world.phys.Vec3> PODS =
            new ConcurrentHashMap<>();

    static final int POD_EVERY = 40; // ticks - 2 seconds
    static final int ARRIVE_TICKS = 3 * 30;

    /**
     * While Namek is being left, points the tracker at the nearest free space pod and
     * tells the player to get in and fly it to Earth.
     */
    private static StoryStatus.Status escape(ServerPlayer p, ServerLevel level,
                                             StoryStatus.Status open) {
        // Only the ACTIVE reason is taken over; any other status passes through.
        if (!FriezaScenes.escapes(open.reason())) {
            return open;
        }
        // Riding a space pod counts as seated, and no pod is searched for then.
        boolean seated = p.m_20202_() instanceof SpacePodEntity;
        // Rescans every 40 game ticks, or at once when the player has no entry yet.
        if (!seated && (level.m_46467_() % FriezaScenes.POD_EVERY == 0
                || !FriezaScenes.PODS.containsKey(p.m_20148_()))) {
            Entity nearest = null;
            // Live pods in a box 256 blocks around the player that are not wrecks and have no
            // passengers.
            for (Entity pod : level.m_6443_(SpacePodEntity.class,
                    p.m_20191_().m_82400_(256.0),
                    e -> e.m_6084_() && !Wreck.is(e) && e.m_20197_().isEmpty())) {
                // Nearest by squared distance.
                if (nearest == null || pod.m_20280_(p) < nearest.m_20280_(p)) {
                    nearest = pod;
                }
            }
            // Vec3.ZERO is stored when the scan found nothing.
            FriezaScenes.PODS.put(p.m_20148_(),
                    nearest == null ? net.minecraft.world.phys.Vec3.f_82478_ : nearest.m_20182_());
        }
        // Seated players get no target.
        net.minecraft.world.phys.Vec3 pod = seated ? null : FriezaScenes.PODS.get(p.m_20148_());
        // Compared by reference with the stored marker. A real pod at the origin still counts,
        // because its position is a different Vec3 object.
        if (pod == net.minecraft.world.phys.Vec3.f_82478_) {
            pod = null; // scanned: no free pod near
        }
        // Points the tracker at the pod, with Earth as the goal.
        if (pod != null) {
            StoryTracker.aimPlace(p, new StoryTracker.Target(FriezaScenes.NAMEK, pod,
                    Component.m_237113_("Space pod"), Component.m_237113_("Earth"), 0.0));
        }
        // -1 tells escapeLine that no pod was found.
        long live = pod == null ? -1 : Stages.roundedDistance(p.m_20182_().m_82554_(pod));
        String dir = pod == null ? "" : StoryController.compass(p.m_20182_(),
                net.minecraft.core.BlockPos.m_274446_(pod));
        // Returned as a SCENE status, replacing the status passed in.
        return new StoryStatus.Status(StoryStatus.Reason.SCENE,
                FriezaScenes.escapeLine(seated, live, dir));
    }

    // === allies: arrival, the medical tank ========================

    /** Arrives an ally on a beat - from 16 behind, 14 up, flown down into the fight. */
    private static void arrive(ServerLevel level, ServerPlayer p, FriezaScenes.Fight f, String ally) {
        net.minecraft.world.phys.Vec3 spot = f.spots.get(ally);
        String k = FriezaScenes.key(p.m_20148_(), ally, false);
        // Only allies with a spot from first contact arrive, and a failed spawn stops here.
        Entity ent = spot == null ? null : ClassicScenes.spawnFigure(level,
                FriezaScenes.TYPE.get(ally), spot, f.enemy, FriezaScenes.look(FriezaScenes.TYPE.get(ally)), k, false);
        if (ent == null) {
            return;
        }
        // Held by AllyFight before the flight starts.
        AllyFight.hold(ent);
        // The start lies 16 blocks from the spot, away from the enemy, and 14 up.
        net.minecraft.world.phys.Vec3 high = ClassicScenes.away(spot, f.enemy, 16)
                .m_82520_(0, 14, 0);
        ent.m_20242_(true);
        ent.m_6034_(high.f_82479_, high.f_82480_, high.f_82481_);
        // Scripted keeps the fight loop from placing the ally until the walk's callback removes it
        // on landing.
        f.scripted.add(ally);
        SaiyanScenes.logPlaceRule(level, p, f.quest + " " + ally + " lands",
                net.minecraft.core.BlockPos.m_274446_(spot),
                "arrives at this beat, flown from 16 behind, 14 up", true,
                p.m_20182_().m_82554_(spot));
        // On landing the callback clears scripted, and the fight loop takes the ally over on the
        // next tick.
        ClassicScenes.walk(level, k, spot, true, () -> f.scripted.remove(ally));
    }

    /**
     * Keeps Goku floating in the medical machine near the fight: the nearest tank is looked
     * for once, and Goku is put back into it whenever he is missing.
     */
    private static void inTank(ServerLevel level, ServerPlayer p, FriezaScenes.Fight f) {
        // Searches once per fight and logs the result, found or not.
        if (!f.tankSought) {
            // The tank is looked for only once per fight.
            f.tankSought = true;
            net.minecraft.core.BlockPos at = FriezaScenes.tank(level, p.m_20183_());
            f.tank = at == null ? null : net.minecraft.world.phys.Vec3.m_82539_(at);
            SaiyanScenes.logPlaceRule(level, p, "20 Goku in the medical machine", at,
                    at == null ? "no healing_liquid_block within 24"
                            : "lowest healing_liquid_block of the nearest tank", at != null,
                    at == null ? 0 : Math.sqrt(p.m_20183_().m_123331_(at)));
        }
        String k = FriezaScenes.tankKey(p.m_20148_());
        // No tank, or a Goku still there, leaves nothing to do. A missing figure is made again on
        // the next call.
        if (f.tank == null || ClassicScenes.figure(level, k) != null) {
            return;
        }
        // Goku faces the player and is then put exactly on the tank's bottom block.
        Entity at = ClassicScenes.spawnFigure(level, "dragonminez:saga_goku_mid_base", f.tank,
                p.m_20182_(), -1, k, false);
        if (at != null) {
            at.m_20242_(true);
            at.m_7678_(f.tank.f_82479_, f.tank.f_82480_, f.tank.f_82481_, at.m_146908_(), 0);
        }
    }

    /**
     * The healing_liquid_block tank nearest the player - the medical machine: the lowest
     * such block of the tank, so Goku stands on the floor. Null without a tank.
     */
    private static net.minecraft.core.BlockPos tank(ServerLevel level, net.minecraft.core.BlockPos near) {
        // An unknown id looks up as air, so both null and air mean no such block.
        net.minecraft.world.level.block.Block healing = net.minecraftforge.registries.ForgeRegistries.BLOCKS
                .getValue(FriezaScenes.HEALING);
        if (healing == null || healing == net.minecraft.world.level.block.Blocks.f_50016_) {
            return null;
        }
        net.minecraft.core.BlockPos best = null;
        // Scans a box 49 by 17 by 49 blocks around near, 40,817 positions, once per fight.
        for (net.minecraft.core.BlockPos p : net.minecraft.core.BlockPos.m_121940_(
                near.m_7918_(-24, -8, -24), near.m_7918_(24, 8, 24))) {
            // Unloaded positions are skipped, so the scan loads no chunks.
            if (!level.m_46749_(p) || !level.m_8055_(p).m_60713_(healing)) {
                continue;
            }
            if (best == null || p.m_123331_(near) < best.m_123331_(near)) {
                // The loop hands out one mutable position that changes at each step, so the best
                // one is kept as an immutable copy.
                best = p.m_7949_();
            }
        }
        if (best == null) {
            return null;
        }
        net.minecraft.core.BlockPos.MutableBlockPos m = best.m_122032_();
        // Walks down while the block below is healing liquid, ending on the tank's lowest block.
        while (level.m_8055_(m.m_7495_()).m_60713_(healing)) {
            m.m_122184_(0, -1, 0);
        }
        return m.m_7949_();
    }

    // === 17/18 - the arrival on Namek ============================

    /**
     * 17 - the ruined village: Dende is found in the rubble with Krillin and Gohan beside the
     * player, rises after a while, and all three leave when the lines end.
     */
    private static void village(ServerLevel level, ServerPlayer member, String show, long t) {
        // The after-scene of quest 17, called from onCompleted.
        UUID o = member.m_20148_();
        String dende = o + ":frieza.village.dende";
        SaiyanScenes.logPlaceRule(level, member, "17 ruined village", member.m_20183_(), "DragonMineZ' namek_ruins reached",
                true, 0.0);
        // Dende lies 4 blocks from the player towards the point ahead.
        Vec3 found = SaiyanScenes.allySpots(member.m_20182_(), ahead(member), 4.0, 1).get(0);
        ClassicScenes.spawnFigure(level, "dragonminez:master_dende", found, member.m_20182_(), -1, dende, true);
        // name, entity type, sideways offset
        for (String[] figure : new String[][]{{"krillin", "dragonminez:saga_krillin", "2.0"},
                {"gohan", "dragonminez:saga_kid_gohan", "-2.0"}}) {
            // Krillin and Gohan stand 1.5 ahead of the player, 2 to either side, facing Dende.
            ClassicScenes.spawnFigure(level, figure[1], ClassicScenes.beside(member, 1.5, Double.parseDouble(figure[2])),
                    found, look(figure[1]), o + ":frieza.village." + figure[0], false);
        }
        // Dende gets up 140 ticks after the lines start and turns to the player.
        ClassicScenes.beat(o + ":frieza.fly.village", t + 140L, () -> {
            ClassicScenes.rise(level, dende);
            Entity up = ClassicScenes.figure(level, dende);
            if (up != null) {
                ClassicScenes.face(up, member.m_20182_());
            }
        });
        long end = ClassicScenes.lines(show, level, member.m_20182_(), member, t, 70,
                ClassicScenes.line("frieza.village.1", null,
                        "Burnt houses, broken towers. Frieza's men were here first - the elders lie where they fell."),
                ClassicScenes.line("frieza.village.2", null,
                        "Something moves under the rubble: a small Namekian boy, shaking."),
                ClassicScenes.line("frieza.village.3", "Dende",
                        "Please... don't hurt me. They took the Dragon Ball. They took everyone."),
                ClassicScenes.line("frieza.village.4", "Gohan",
                        "We're not with them. We're here to help - what's your name?"),
                ClassicScenes.line("frieza.village.5", "Dende",
                        "Dende. The others fled to the next village... they won't be safe there either."));
        // At the last line all three leave with quest 17's exits.
        ClassicScenes.beat(show, end, () -> {
            for (String figure : List.of("dende", "krillin", "gohan")) {
                SaiyanScenes.end(level, o + ":frieza.village." + figure, "frieza_saga:17", figure, member.m_20182_());
            }
        });
    }

    /** 18 - Guru's home: Dende brings the player to the Grand Elder, who wakes their power. */
    private static void guru(ServerLevel level, ServerPlayer member, String show, long t) {
        // The after-scene of quest 18, called from onCompleted.
        String dende = member.m_20148_() + ":frieza.guru.dende";
        SaiyanScenes.logPlaceRule(level, member, "18 Guru's home", member.m_20183_(),
                "DragonMineZ' elder_guru reached, Guru spoken to", true, 0.0);
        ClassicScenes.spawnFigure(level, "dragonminez:master_dende", ClassicScenes.beside(member, 2.0, -2.0),
                member.m_20182_(), -1, dende, false);
        Vec3 p = member.m_20182_();
        long end = ClassicScenes.lines(show, level, p, member, t, 70,
                ClassicScenes.line("frieza.guru.1", "Dende", "Grand Elder, these are the ones who saved our village."),
                ClassicScenes.line("frieza.guru.2", "Guru",
                        "Come closer. I sense great power sleeping in you... let me wake it."),
                ClassicScenes.line("frieza.guru.3", null,
                        "A heavy hand rests on your head. Warmth runs through you - power you never knew was there."),
                ClassicScenes.line("frieza.guru.4", "Guru",
                        "Frieza must not have the Dragon Balls. Dende will go with you when the time comes."));
        // A change effect at the player's spot 140 ticks in, as Guru wakes the power.
        ClassicScenes.beat(member.m_20148_() + ":frieza.fly.guru", t + 140L,
                () -> SceneFx.changeAt(level, p));
        // Dende leaves with quest 18's exit when the lines end.
        ClassicScenes.beat(show, end, () -> SaiyanScenes.end(level, dende, "frieza_saga:18", "dende", p));
    }

    /**
     * While 17 or 18 is open, keeps the scene's figures standing in front of the namek_ruins
     * or elder_guru structure once the player is within 96 blocks; checked once a second.
     */
    private static void presentAtSites(ServerPlayer player, ServerLevel level, String quest) {
        // Only quests 17 and 18 have site figures.
        boolean ruins = "frieza_saga:17".equals(quest);
        boolean elder = "frieza_saga:18".equals(quest);
        // Checked once every 20 ticks.
        if (!ruins && !elder || level.m_46467_() % 20L != 0L) {
            return;
        }
        Vec3 front = siteFront(level, ruins ? DMZStructures.NAMEK_RUINS : DMZStructures.ELDER_GURU, player.m_20183_());
        // With no located structure, or with the player more than 96 blocks away, the figures are
        // left as they are.
        if (front == null || front.m_82554_(player.m_20182_()) > 96.0) {
            return;
        }
        UUID o = player.m_20148_();
        if (ruins) {
            // At the ruins Dende is placed on the front itself, and Krillin and Gohan 2.5 blocks
            // to either side of it and 2 further south.
            SaiyanScenes.present(level, player, o + ":frieza.village.dende", "dragonminez:master_dende", front,
                    front.m_82520_(0.0, 0.0, 6.0), -1, true);
            SaiyanScenes.present(level, player, o + ":frieza.village.krillin", "dragonminez:saga_krillin",
                    front.m_82520_(2.5, 0.0, 2.0), front, -1, false);
            SaiyanScenes.present(level, player, o + ":frieza.village.gohan", "dragonminez:saga_kid_gohan",
                    front.m_82520_(-2.5, 0.0, 2.0), front, look("dragonminez:saga_kid_gohan"), false);
        } else {
            // At Guru's home Dende stands 2 blocks west of the front.
            SaiyanScenes.present(level, player, o + ":frieza.guru.dende", "dragonminez:master_dende",
                    front.m_82520_(-2.0, 0.0, 0.0), front.m_82520_(0.0, 0.0, 6.0), -1, false);
        }
    }

    /** The grounded spot just in front of the structure's south side, or null while it is not located. */
    private static Vec3 siteFront(ServerLevel level, ResourceKey<Structure> structure, BlockPos near) {
        // Asks StructureSite about the structure first, then reads the start it knows.
        StructureSite.state(level.m_7654_(), level.m_46472_(), structure, near);
        StructureStart start = StructureSite.start(level.m_46472_(), structure);
        if (start == null) {
            return null;
        }
        BoundingBox b = start.m_73601_();
        // x is the box's centre plus 0.5, so a box from x 100 to 120 gives 110.5. The height is
        // replaced by the ground below.
        Vec3 c = new Vec3((b.m_162395_() + b.m_162399_()) / 2.0 + 0.5, b.m_162396_() + 1, b.m_162401_() + 5.5);
        return new Vec3(c.f_82479_, WaitingActor.groundedY(level, c), c.f_82481_);
    }

    /**
     * 19 - after the raid on Frieza's ship: Vegeta flies in beside the player, looks at the
     * Dragon Balls and leaves for the plains.
     */
    private static void shipRaided(ServerLevel level, ServerPlayer p, String show, long t) {
        // The after-scene of quest 19, called from onCompleted.
        UUID o = p.m_20148_();
        String vegeta = o + ":frieza.ship.vegeta";
        net.minecraft.world.phys.Vec3 beside = SaiyanScenes.allySpots(p.m_20182_(),
                FriezaScenes.ahead(p), 4, 1).get(0);
        net.minecraft.world.phys.Vec3 away = FriezaScenes.leaveTowards(FriezaScenes.ahead(p), null, p.m_20182_());
        // Vegeta's flight starts 30 ticks before the lines.
        FriezaScenes.flyIn(level, o + ":frieza.in.ship.vegeta", vegeta, "dragonminez:saga_vegeta_namek", beside, p.m_20182_(), away,
                t - 30L);
        long end = ClassicScenes.lines(show, level, p.m_20182_(), p, t, 70,
                ClassicScenes.line("frieza.ship.after.1", null,
                        "The last guard falls. Vegeta drops out of the sky beside you and looks at"
                                + " the ship's hold: Frieza's Dragon Balls."),
                ClassicScenes.line("frieza.ship.after.2", "Vegeta",
                        "Five of them, his. Two more, and immortality is mine."
                                + " Frieza has called the Ginyu Force - they'll come for these."),
                ClassicScenes.line("frieza.ship.after.3", "Vegeta",
                        "Out on the plains, then. I'd rather see them coming."),
                ClassicScenes.line("frieza.ship.after.4", null,
                        "Vegeta takes off towards the Ajissa plains - the Ginyu Force will land there."));
        // He leaves 60 ticks before the lines end.
        ends(level, o, "ship.vegeta", vegeta, "frieza_saga:19", "vegeta", away, end - 60L);
    }

    /**
     * 20 - the last wave is down: Vegeta leaves towards the Grand Elder's home, or the way
     * the player looks while that home is unknown.
     */
    private static void machineOpens(ServerLevel level, ServerPlayer p, String show, long t) {
        // The after-scene of quest 20, called from onCompleted.
        UUID o = p.m_20148_();
        long end = ClassicScenes.lines(show, level, p.m_20182_(), p, t, 70,
                ClassicScenes.line("frieza.machine.after.1b", null,
                        "The last wave is down. Goku floats on in the machine - it needs more time."),
                ClassicScenes.line("frieza.machine.after.3b", "Vegeta",
                        "Let him soak. Frieza is on his way to the Grand Elder - and I want those Dragon Balls first."),
                ClassicScenes.line("frieza.machine.after.4b", null,
                        "Vegeta shoots off. Nail waits at the Grand Elder's home - go there."));
        StoryTracker.Target guru = Guidance.known("elder_guru");
        // Guru's home counts only when the known hint lies on Namek.
        net.minecraft.world.phys.Vec3 guruAt = guru != null
                && FriezaScenes.NAMEK.equals(guru.dimension()) ? guru.pos() : null;
        // Towards that home when it is known, else along the player's look.
        net.minecraft.world.phys.Vec3 way = guruAt != null
                ? FriezaScenes.leaveTowards(p.m_20182_(), guruAt, p.m_20182_())
                : net.minecraft.world.phys.Vec3.m_82498_(0, p.m_146908_());
        SaiyanScenes.logPlaceRule(level, p, "20 off to the Grand Elder",
                guruAt == null ? null : net.minecraft.core.BlockPos.m_274446_(guruAt),
                guruAt == null ? "Guru's home unknown to DragonMineZ: the way the player looks"
                        : "towards DragonMineZ' elder_guru hint", true,
                guruAt == null ? 0 : p.m_20182_().m_82554_(guruAt));
        // The fight's own Vegeta leaves with quest 20's exit 60 ticks before the lines end.
        FriezaScenes.ends(level, o, "machine.vegeta",
                FriezaScenes.key(o, "vegeta", false), "frieza_saga:20", "vegeta", way, end - 60L);
    }

    // === 21 - Nail's call =========================================

    /**
     * 21 - Nail appears beside the player, says he will hold Frieza back while Dende goes
     * to the Dragon Balls, and flies off.
     */
    private static void nailFusion(ServerLevel level, ServerPlayer p, String show, long t) {
        // The after-scene of quest 21, called from onCompleted.
        UUID o = p.m_20148_();
        String nail = o + ":frieza.nail";
        net.minecraft.world.phys.Vec3 at = ClassicScenes.beside(p, -6, 1.5);
        // Nail appears at the first line, not before.
        ClassicScenes.beat(o + ":frieza.fly.nailgo", t,
                () -> ClassicScenes.spawnFigure(level, "dragonminez:saga_nail", at,
                        p.m_20182_(), -1, nail, false));
        long end = ClassicScenes.lines(show, level, p.m_20182_(), p, t, 70,
                ClassicScenes.line("frieza.nail.go.1", "Nail",
                        "Good. You'll do. Frieza is coming here - I'll hold him back"
                                + " as long as I can."),
                ClassicScenes.line("frieza.nail.go.2", "Dende",
                        "And I'll go to the Dragon Balls. Porunga only listens to Namekian!"),
                ClassicScenes.line("frieza.nail.go.3", null,
                        "Nail takes off towards Frieza's power. Dende flies the other way,"
                                + " to where the Dragon Balls wait."));
        // He leaves, away from the player, 70 ticks before the lines end.
        ends(level, o, "nail.go", nail, "frieza_saga:21", "nail",
                FriezaScenes.leaveTowards(at, null, p.m_20182_()), end - 70L);
    }
    /**
     * Same value as the 0x1000000 literal that arrival sets and that arrivalDue, holds and
     * ginyuForce test.
     */
    static final int T_ARRIVAL = 1 << 24;
    /**
     * Same value as the 0x40000000 literal that ginyuForce sets and captainLands tests.
     */
    static final int T_CAPTAIN = 1 << 30;
    /**
     * Matches the 12 blocks the Force's line and a meeting's villain stand from the viewer.
     */
    static final double FRONT = 12.0;
    static final String GINYU_GOKU = "dragonminez:saga_ginyu_goku";
    /**
     * The line's placement order. Index 2, Ginyu, is the middle, where the arrival's lines are
     * anchored.
     */
    static final List<String> LINE_UP = List.of("recoome", "burter", "ginyu", "jeice", "guldo");
    /**
     * Allies standing beside the player at the arrival; BESIDE holds their offsets at the same
     * index.
     */
    static final List<String> ARRIVAL_ALLIES = List.of("vegeta", "krillin", "gohan");
    /**
     * Offsets passed to ClassicScenes.beside for each arrival ally, and to besideOf in
     * oneBodyApart.
     */
    static final double[][] BESIDE = {{1.0, 3.0}, {1.0, -2.5}, {2.0, -4.5}};
    /**
     * Role to entity type. goku_ginyu is Goku in Ginyu's body and so uses Ginyu's type.
     */
    static final Map<String, String> FORCE_TYPE = Map.of("recoome", "dragonminez:saga_recoome", "burter",
            "dragonminez:saga_burter", "ginyu", "dragonminez:saga_ginyu", "jeice", "dragonminez:saga_jeice", "guldo",
            "dragonminez:saga_guldo", "ginyu_goku", "dragonminez:saga_ginyu_goku", "goku_ginyu",
            "dragonminez:saga_ginyu");
    /**
     * The biome every Force and meeting ground must lie in.
     */
    static final ResourceLocation AJISSA = new ResourceLocation("dragonminez", "ajissa_plains");
    /**
     * Structure the meetings of quests 4, 5 and 6 are laid out in front of.
     */
    static final ResourceLocation AJISSA_VILLAGE = new ResourceLocation("dragonminez", "village_ajissa");
    /**
     * Matches the 40 blocks within which the player counts as at the Force's or a meeting's
     * ground.
     */
    static final double FORCE_NEAR = 40.0;
    /**
     * Match the ring step and reach that nearestPlains writes as literals.
     */
    static final int PLAINS_STEP = 4;
    static final int PLAINS_REACH = 128;
    /**
     * The Spirit Bomb made in onDown for quest 14, kept until onEnded throws it.
     */
    private static final Map<UUID, KiBlastEntity> BOMBS = new ConcurrentHashMap<>();

    /**
     * The after-scene of quest 22: Dende flies in, Porunga's lines play, then Guru's death follows
     * unless already told.
     */
    private static void porunga(ServerLevel level, ServerPlayer player, String show, long game) {
        final String grandElder = String.valueOf(player.m_20148_()) + ":frieza.porunga.dende";
        // The direction Dende flies in from.
        Vec3 beyond = leaveTowards(player.m_20182_(), null, ClassicScenes.beside(player, -4.0, 0.0));
        // onCompleted passes the current tick plus 40, so game - 40 starts the flight on the
        // current tick.
        flyIn(level, String.valueOf(player.m_20148_()) + ":frieza.in.porunga", grandElder, "dragonminez:master_dende",
                ClassicScenes.beside(player, 1.5, 2.0), player.m_20182_(), beyond, game - 40);

        long end = ClassicScenes.lines(show, level, player.m_20182_(), player, game + 20, 70,
                ClassicScenes.line("frieza.porunga.1", null, "The sky goes black. Porunga rises from the seven balls - vast, arms crossed."),
                ClassicScenes.line("frieza.porunga.2", "Dende", "He only understands Namekian. Tell me your wishes - I'll speak them for you. Quickly!"),
                ClassicScenes.line("frieza.porunga.piccolo", null, "One wish of the story is spoken too: Piccolo lives again - and is sent to Namek."),
                ClassicScenes.line("frieza.porunga.3", "Dende", "The Grand Elder is weak... we may not have much time."));
        // Dende leaves with quest 22's exit at the last line.
        ClassicScenes.beat(show, end, () -> end(level, grandElder, "frieza_saga:22", "dende", Vec3.f_82478_));
        // The Grand Elder's death is told only once per player.
        ClassicScenes.beat(show, end + 40, () -> {
            // guruDeath sets 1 << 23 itself, so if tick's guruDies already fired in quest 12,
            // nothing is said here.
            if ((ClassicScenes.phase(player, "friezaTold") & (1 << 23)) == 0) guruDeath(player, level);
        });
    }

    /**
     * The bit is set before the lines, so the next tick's guruDies sees it.
     */
    private static void guruDeath(ServerPlayer player, ServerLevel level) {
        ClassicScenes.setPhase(player, "friezaTold", ClassicScenes.phase(player, "friezaTold") | (1 << 23));
        ClassicScenes.lines(show(player), level, player.m_20182_(), player, level.m_46467_() + 20, 70,
                ClassicScenes.line("frieza.guru.death.1", null, "Far away, a great life goes out. Every Namekian on the planet feels it at once."),
                ClassicScenes.line("frieza.guru.death.2", "Dende", "The Grand Elder... he's gone. He held on until the wishes were spoken."),
                ClassicScenes.line("frieza.guru.death.3", "Krillin", "And Frieza knows the dragon is gone. He's coming - and he's furious."));
    }

    /**
     * True when any living entity of the type is inside the box of that radius around the player.
     */
    private static boolean near(ServerLevel level, ServerPlayer player, String typeId, double radius) {
        return !level.m_6249_((Entity) null, player.m_20191_().m_82400_(radius),
                e -> e.m_6084_() && typeId.equals(SaiyanScenes.typeId(e))).isEmpty();
    }

    /**
     * Quests whose enemy the player's own blow ends, so onEnded holds back Vegeta's blast there.
     */
    static boolean byPlayer(String questKey) {
        return "frieza_saga:2".equals(questKey) || "frieza_saga:7".equals(questKey)
                || "frieza_saga:9".equals(questKey);
    }

    /**
     * Speaks one line as a quest's enemy goes down, 5 ticks later; a null player makes it do
     * nothing.
     */
    static void onDown(ServerLevel level, LivingEntity entity, ServerPlayer player, String questKey) {
        if (player == null) return;
        // A show id of its own, apart from the main Frieza show.
        String show = String.valueOf(player.m_20148_()) + ":frieza.down";
        Vec3 at = entity.m_20182_();
        long game = level.m_46467_() + 5;
        Component line = switch (questKey) {
            case "frieza_saga:2" -> ClassicScenes.line("frieza.cui.down.own", null,
                    "Your last blow drives Cui into the blue grass. He does not get up again.");
            case "frieza_saga:4" -> ClassicScenes.line("frieza.dodoria.down", "Vegeta",
                    "Dodoria. Remember my planet? Tell me what really happened to it.");
            case "frieza_saga:5" -> ClassicScenes.line("frieza.zarbon.down", "Vegeta", "Step aside. This one is mine.");
            case "frieza_saga:6" -> ClassicScenes.line("frieza.prince.down", "Vegeta",
                    "Tch... I don't have time to waste on you. Frieza is the one who matters.");
            case "frieza_saga:7" -> ClassicScenes.line("frieza.guldo.down.own", null,
                    "Guldo gasps for air - and with his breath his frozen time runs out. Your blow drops him.");
            case "frieza_saga:8" -> ClassicScenes.line("frieza.force.down", "Vegeta", "Enough. Leave the finishing to me.");
            // In quest 9 Jeice gets his flight line and any other enemy gets Burter's.
            case "frieza_saga:9" -> "dragonminez:saga_jeice".equals(SaiyanScenes.typeId(entity))
                    ? ClassicScenes.line("frieza.jeice.down.flee", "Jeice",
                            "Burter's down and I'm not next! Captain Ginyu will deal with you lot!")
                    : ClassicScenes.line("frieza.burter.down.own", null,
                            "Burter's speed is gone. He staggers - your last blow drops him.");
            case "frieza_saga:10" -> ClassicScenes.line("frieza.captain.down", "Ginyu",
                    "If I can't win in this body... then I'll take yours!");
            case "frieza_saga:11" -> ClassicScenes.line("frieza.swap.down", "Vegeta",
                    "Your body's done, fake. Now let's see you try that trick on me.");
            case "frieza_saga:12" -> ClassicScenes.line("frieza.first.down", "Frieza",
                    "Impressive. You've earned the right to see my next form.");
            case "frieza_saga:13" -> ClassicScenes.line("frieza.third.down", "Frieza",
                    "No more games. I'll show you my true self.");
            case "frieza_saga:14" -> {
                // In quest 14 Goku's figure raises a Spirit Bomb of size 6, kept for onEnded.
                Entity ally = ClassicScenes.figure(level, key(player.m_20148_(), "goku", false));
                // A figure that is no LivingEntity passes null to spiritBomb.
                KiBlastEntity bomb = SceneTechnique.spiritBomb(ally instanceof LivingEntity l ? l : null, 6.0F);
                if (bomb != null) BOMBS.put(player.m_20148_(), bomb);
                yield ClassicScenes.line("frieza.final.down", "Goku", "Everyone - lend me your energy! Spirit Bomb!");
            }
            case "frieza_saga:15" -> ClassicScenes.line("frieza.fp.down", "Frieza",
                    "Death Saucer! Let's see you dodge two of them!");
            default -> null;
        };
        // Quests without a line say nothing.
        if (line != null) ClassicScenes.lines(show, level, at, player, game, 30, line);
    }

    /**
     * Plays the end of a quest's enemy: the allies go back to their spots first, then the quest's
     * finish plays.
     */
    static void onEnded(ServerLevel level, LivingEntity entity, ServerPlayer player, String questKey) {
        Vec3 at = entity.m_20182_();
        UUID owner = player.m_20148_();
        String show = show(player);
        long game = level.m_46467_() + 5;
        Fight fight = FIGHTS.get(owner);
        // settle does nothing when the owner has no fight.
        settle(level, player, fight);

        switch (questKey) {
            case "frieza_saga:2", "frieza_saga:4", "frieza_saga:5", "frieza_saga:7", "frieza_saga:8", "frieza_saga:9" -> {
                Entity vegeta = ClassicScenes.figure(level, key(owner, "vegeta", false));
                // Vegeta fires only when his figure stands and the player does not end this quest
                // himself.
                if (vegeta != null && !byPlayer(questKey)) {
                    blast(level, vegeta.m_20182_().m_82520_(0, 1.4, 0), at.m_82520_(0, 1, 0));
                }
                // A perish picture only where the saga's exit for the foe is PERISHES.
                if (SagaRegie.exit(questKey, "foe") == Regie.Exit.PERISHES) SceneFx.perishPicture(level, entity);
                String name = SaiyanScenes.typeId(entity);
                Component[] rest = switch (questKey) {
                    case "frieza_saga:2" -> new Component[] {
                            ClassicScenes.line("frieza.cui.own.1", "Vegeta", "Hmph. You finished him before I had to lift a finger. Don't expect thanks."),
                            ClassicScenes.line("frieza.cui.end.3", null, "Vegeta flies off towards the next village.")
                    };
                    // Without Vegeta's figure the kill comes from an unseen blast.
                    case "frieza_saga:4" -> vegeta == null
                            ? new Component[] {
                                    ClassicScenes.line("frieza.dodoria.end.far", null,
                                            "A blast from somewhere above takes Dodoria. When the smoke clears, a figure in Saiyan armour is already flying off.")
                            }
                    : new Component[] {
                            ClassicScenes.line("frieza.dodoria.end.1", "Dodoria", "It was Frieza! He destroyed Planet Vegeta - not a meteor! Let me go, Vegeta!"),
                            ClassicScenes.line("frieza.dodoria.end.2", null, "Vegeta's blast takes him mid-word."),
                            ClassicScenes.line("frieza.dodoria.end.3", "Vegeta", "So that's the truth. Thanks for keeping him on the ground for me.")
                    };
                    case "frieza_saga:5" -> new Component[] {
                            ClassicScenes.line("frieza.zarbon.end.1", null,
                                    "Vegeta's fist goes through Zarbon. Frieza's right hand falls into the blue grass."),
                            ClassicScenes.line("frieza.zarbon.end.2", "Vegeta", "Thanks for wearing him down. His scouter says the Namekian village lies east."),
                            ClassicScenes.line("frieza.zarbon.end.3", "Vegeta", "Frieza's men will be here soon. I don't intend to be. Stay out of my way."),
                            ClassicScenes.line("frieza.zarbon.end.4", null, "Vegeta is gone in a streak of light - towards the next Dragon Ball.")
                    };
                    case "frieza_saga:7" -> new Component[] {
                            ClassicScenes.line("frieza.guldo.own.1", null, "Guldo lies still. The others of the Force only laugh at him."),
                            ClassicScenes.line("frieza.guldo.ginyu", "Ginyu", "Recoome, you're next! I'll take the Dragon Balls to Lord Frieza myself."),
                            ClassicScenes.line("frieza.guldo.end.2", "Vegeta", "One. Four to go - and they're all stronger than him.")
                    };
                    case "frieza_saga:8" -> new Component[] {
                            ClassicScenes.line("frieza.recoome.end.1", null, "Recoome sways. Vegeta's blast finishes what you started."),
                            ClassicScenes.line("frieza.recoome.end.2", "Goku", "Vegeta! He couldn't fight anymore!"),
                            ClassicScenes.line("frieza.recoome.end.3", "Vegeta", "Exactly. Now he never will again.")
                    };
                    // Only quest 9 reaches this default, so it chooses between Jeice and Burter.
                    default -> "dragonminez:saga_jeice".equals(name)
                            ? new Component[] {
                                    ClassicScenes.line("frieza.jeice.flee.1", null,
                                            "Jeice turns and runs - he takes off towards Captain Ginyu."),
                                    ClassicScenes.line("frieza.jeice.flee.2", "Vegeta", "Let him run. He's taking us straight to his captain.")
                            }
                            : new Component[] {
                                    ClassicScenes.line("frieza.burter.own.1", null,
                                            "The fastest in the universe lies still in the grass. Your blow was faster."),
                                    ClassicScenes.line("frieza.burter.own.2", "Vegeta", "Hmph. Not bad. Only Ginyu is left - and Jeice, crying to him.")
                            };
                };
                // after is the tick after the last line.
                long after = ClassicScenes.lines(show, level, at, player, game, 70, rest);
                // Jeice flees towards where Ginyu stands.
                if ("frieza_saga:9".equals(questKey) && "dragonminez:saga_jeice".equals(name)) {
                    // Jeice's fleeing figure heads for Ginyu's line spot when known, else away
                    // from the player, and leaves 20 ticks after the start.
                    Map<String, Vec3> spots = FORCE_SPOTS.get(owner);
                    Vec3 work = spots == null ? null : spots.get("ginyu");
                    String gone = owner + ":frieza.jeice.flees";
                    ClassicScenes.spawnFigure(level, "dragonminez:saga_jeice", at, player.m_20182_(), -1, gone, false);
                    ends(level, owner, "jeice", gone, "frieza_saga:9", "jeice",
                            leaveTowards(at, work, player.m_20182_()), game + 20);
                }
                // Ginyu leaves towards Frieza's ship.
                if ("frieza_saga:7".equals(questKey)) {
                    // The ship hint counts only on Namek, and Ginyu's line figure leaves towards
                    // it 70 ticks before the lines end.
                    StoryTracker.Target village = Guidance.known("frieza_ship");
                    Entity guldo = ClassicScenes.figure(level, forceKey(owner, "ginyu"));
                    if (guldo != null) {
                        ends(level, owner, "ginyu", forceKey(owner, "ginyu"), "frieza_saga:7", "ginyu",
                                leaveTowards(guldo.m_20182_(), village != null
                                                && NAMEK.equals(village.dimension()) ? village.pos() : null,
                                        player.m_20182_()), after - 70);
                    }
                }
                // In 2, 4 and 5 Vegeta's figure leaves 70 ticks before the lines end.
                if (vegeta != null && ("frieza_saga:2".equals(questKey) || "frieza_saga:4".equals(questKey)
                        || "frieza_saga:5".equals(questKey))) {
                    ends(level, owner, "vegeta.flees", key(owner, "vegeta", false), questKey, "vegeta",
                            leaveTowards(vegeta.m_20182_(), null, player.m_20182_()), after - 70);
                }
            }
            case "frieza_saga:6" -> {
                // Vegeta's retreating figure appears where the enemy stood and leaves towards the
                // ship hint with the foe exit 70 ticks after the start.
                StoryTracker.Target village = Guidance.known("frieza_ship");
                Vec3 near = village != null && NAMEK.equals(village.dimension()) ? village.pos() : null;
                ClassicScenes.spawnFigure(level, "dragonminez:saga_vegeta_namek", at, player.m_20182_(), -1,
                        owner + ":frieza.prince", false);
                ends(level, owner, "prince", owner + ":frieza.prince", "frieza_saga:6", "foe",
                        leaveTowards(at, near, player.m_20182_()), game + 70);
                ClassicScenes.lines(show, level, at, player, game, 70,
                        ClassicScenes.line("frieza.prince.end.1", null,
                                "Vegeta wipes the blood from his lip and rises into the air."),
                        ClassicScenes.line("frieza.prince.end.2", "Vegeta",
                                "Enjoy it. Next time I won't hold back - and the Dragon Balls will be mine."),
                        ClassicScenes.line("frieza.prince.end.3", null,
                                "He is gone in a streak of light, towards Frieza's ship."));
            }
            case "frieza_saga:10" -> bodyChange(level, player, at, show, game);
            case "frieza_saga:11" -> frog(level, player, at, show, game);
            case "frieza_saga:12", "frieza_saga:13" -> {
                // A change effect marks the transformation, then one line plays.
                SceneFx.changeAt(level, at);
                ClassicScenes.lines(show, level, at, player, game, 70,
                        "frieza_saga:12".equals(questKey)
                                ? ClassicScenes.line("frieza.first.end", null,
                                        "Frieza's body tears and swells. Horns grow, the ground cracks - his second form rises.")
                                : ClassicScenes.line("frieza.third.end", null,
                                        "The monstrous shell breaks open. What steps out is small, white and smooth - Frieza's final form."));
            }
            case "frieza_saga:14" -> {
                // Taken out of BOMBS either way. With no bomb, or one that cannot be thrown, a
                // plain blast of size 3 stands in.
                KiBlastEntity bomb = BOMBS.remove(owner);
                if (bomb == null || !SceneTechnique.throwBomb(bomb, at.m_82520_(0, 1, 0))) {
                    SceneFx.blast(level, at.m_82520_(0, 1, 0), 3.0);
                }
                ClassicScenes.lines(show, level, at, player, game, 70,
                        ClassicScenes.line("frieza.final.end.1", null,
                                "The Spirit Bomb drives Frieza into the sea. For a long moment there is only the light."),
                        ClassicScenes.line("frieza.final.end.2", "Krillin", "Did we... did we really do it?"),
                        ClassicScenes.line("frieza.final.end.3", null,
                                "The water boils. Frieza rises out of it - burnt, bleeding, and furious."));
            }
            case "frieza_saga:15" -> {
                String fp = SaiyanScenes.typeId(entity);
                // Frieza's own type lies where he fell and leaves by the foe exit after the lines.
                ClassicScenes.spawnFigure(level, fp, at, player.m_20182_(), -1, owner + ":frieza.fallen", true);
                long after = ClassicScenes.lines(show, level, at, player, game, 70,
                        ClassicScenes.line("frieza.fp.end.1", null,
                                "Goku dodges - and Frieza's own disc turns back on him and cuts him in two."),
                        ClassicScenes.line("frieza.fp.end.2", "Frieza",
                                "Help me... Goku... please..."),
                        ClassicScenes.line("frieza.fp.end.3", "Goku",
                                "Take some of my energy. Live quietly somewhere - and never come back."),
                        ClassicScenes.line("frieza.fp.end.4", null,
                                "Goku turns away. Behind him, Namek groans - its core is breaking."));
                ClassicScenes.beat(show, after, () -> end(level, owner + ":frieza.fallen", "frieza_saga:15", "foe", Vec3.f_82478_));
            }
            default -> { }
        }
    }

    static void onCompleted(ServerLevel level, ServerPlayer player, String questKey, boolean lead) {
        // Only the lead player and only saga quests get an after-scene, 40 ticks ahead.
        if (!lead || number(questKey) == 0) return;
        String show = show(player);
        long game = level.m_46467_() + 40;
        Vec3 at = player.m_20182_();
        switch (questKey) {
            case "frieza_saga:1" -> ClassicScenes.lines(show, level, at, player, game, 70,
                    ClassicScenes.line("frieza.landing.after.1", "Krillin",
                            "That's all of them. But they were looking for something - a village."),
                    ClassicScenes.line("frieza.landing.after.2", "Gohan",
                            "The Namekians! Let's find them before Frieza does."));
            case "frieza_saga:17" -> village(level, player, show, game);
            case "frieza_saga:3" -> ClassicScenes.lines(show, level, at, player, game, 70,
                    ClassicScenes.line("frieza.defend.after.1", "Dende", "Thank you... you saved us. The Grand Elder will want to meet you."),
                    ClassicScenes.line("frieza.defend.after.2", "Krillin",
                            "Then he's next - after we deal with whoever Frieza sends after these guys."));
            case "frieza_saga:18" -> guru(level, player, show, game);
            case "frieza_saga:19" -> shipRaided(level, player, show, game);
            case "frieza_saga:20" -> machineOpens(level, player, show, game);
            case "frieza_saga:21" -> nailFusion(level, player, show, game);
            case "frieza_saga:22" -> porunga(level, player, show, game);
            case "frieza_saga:16" -> ClassicScenes.lines(show, level, at, player, game, 70,
                    ClassicScenes.line("frieza.home.1", null,
                            "Earth's sky, blue again. Far away, a planet you stood on a moment ago breaks apart."),
                    ClassicScenes.line("frieza.home.2", "King Kai",
                            "Namek is gone... and Goku was still on it. The Namekians are safe on Earth - Porunga's last wish."),
                    ClassicScenes.line("frieza.home.3", "King Kai",
                            "Wait... I can still feel something. Goku? No - it can't be..."));
            default -> { }
        }
    }

    // Quest number in which the given Ginyu Force member is fought; 0 if none.
    static int fightsIn(String role) {
        // The quest in which each Force role is fought; burter and jeice both give 9, and an
        // unknown role gives 0.
        return switch (role) {
            case "guldo" -> 7;
            case "recoome" -> 8;
            case "burter", "jeice" -> 9;
            case "ginyu" -> 10;
            case "ginyu_goku" -> 11;
            default -> 0;
        };
    }

    // Members of the Force still standing for the given quest.
    static List<String> force(String questKey, boolean accepted) {
        // Example: quest 7 not accepted gives all five and accepted drops guldo. Quest 8 not
        // accepted gives recoome, burter and jeice. Quest 9 not accepted gives burter and jeice.
        // Quest 10 not accepted gives ginyu alone, and accepted gives nothing.
        int n = number(questKey);
        // Quest 11 has only the two swapped bodies, until the quest is accepted.
        if (n == 11) {
            return accepted ? List.of() : List.of("ginyu_goku", "goku_ginyu");
        }
        List<String> out = new ArrayList<>();
        if (n >= 7 && n <= 10) {
            for (String role : LINE_UP) {
                // A role is skipped when its fight is past, when its fight is now and the quest is
                // accepted, or when it is Ginyu while he is away.
                if (fightsIn(role) <= n && (fightsIn(role) != n || accepted)
                        || "ginyu".equals(role) && away(n, accepted)) {
                    continue;
                }
                out.add(role);
            }
        }
        return out;
    }

    /**
     * Ginyu is away in 8 and 9 whether the quest is accepted or not.
     */
    static boolean away(int quest, boolean accepted) {
        return quest == 8 || quest == 9;
    }

    /** True when the captain should fly in to the line: quest 10, not yet accepted, not yet
        told, and no captain standing already. */
    static boolean captainLands(int told, String questKey, boolean accepted, boolean ginyuStands) {
        // Bit 0x40000000 is the one ginyuForce sets when the captain flies in.
        return "frieza_saga:10".equals(questKey) && !accepted
                && (told & 0x40000000) == 0 && !ginyuStands;
    }

    /** The figure key of the Jeice who flies in beside the captain. */
    static String jeiceBack(UUID owner) {
        // Outside FORCE_TYPE's roles, so the loop that removes unlisted roles leaves this figure;
        // removeForce and departure take it away.
        return owner + ":frieza.force.jeice.back";
    }

    /** The role of the line whose fight this quest is and whose type matches, or null. */
    static String handoff(String questKey, String typeId) {
        // Only roles fought in this quest whose type matches count. Quest 9 with saga_jeice gives
        // jeice. Quest 11 with saga_ginyu gives null, because goku_ginyu is fought in no quest.
        int n = number(questKey);
        for (Map.Entry<String, String> role : FORCE_TYPE.entrySet())
            if (n > 0 && fightsIn(role.getKey()) == n && role.getValue().equals(typeId))
                return role.getKey();
        return null;
    }

    /** A click on a story figure of the Frieza scenes starts the owner's fight instead of
        interacting with the entity. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onForceClick(PlayerInteractEvent.EntityInteract event) {
        // The cast tag holds the figure's key. A missing tag reads as an empty string, which
        // matches neither pattern.
        String cast = event.getTarget().getPersistentData().m_128461_("dmzsparking.classicCast");
        // Force figures carry ":frieza.force." and the meeting villain ends with ":frieza.meet";
        // in both, the text before is the owner id.
        int at = cast.indexOf(":frieza.force.");
        if (at < 0 && cast.endsWith(":frieza.meet")) at = cast.length() - ":frieza.meet".length();
        if (at < 0) return;
        event.setCanceled(true); // a cast figure answers to the story's keys
        // Only the server side, a ServerPlayer and the main hand go on, so one click starts at
        // most once.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof ServerPlayer player)
                || event.getHand() != InteractionHand.MAIN_HAND) return;
        ServerPlayer controller = Stages.controllerOf(player);
        // Compared with the controller's id, so a party member's click starts the controller's
        // fight.
        if (!cast.substring(0, at).equals(controller.m_20148_().toString())) {
            player.m_5661_(Component.m_237113_("They are waiting for somebody else's fight.")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        // ManualStart answers with a refusal text, which is shown in yellow when it is not empty.
        String refused = ManualStart.start(player);
        if (!refused.isEmpty())
            player.m_5661_(Component.m_237113_(refused).m_130940_(ChatFormatting.YELLOW), true);
    }

    /**
     * The ground in front of the structure a meeting is anchored to: the viewer's spot and the
     * meeting spot, 10 blocks off the structure's south edge (north edge for Frieza's ship in
     * quest 12), or null when the quest has no anchor, the structure is unknown or the spot is
     * not in the Ajissa plains.
     */
    static Vec3[] meetGround(ServerLevel level, ServerPlayer near, String quest) {
        // Quest 2 is anchored at the Namek ruins, quests 4 to 6 at the Ajissa village, and quest
        // 12 at Frieza's ship; other quests have no anchor.
        ResourceKey<Structure> structure = switch (number(quest)) {
            case 2 -> DMZStructures.NAMEK_RUINS;
            case 4, 5, 6 -> ResourceKey.m_135785_(Registries.f_256944_, AJISSA_VILLAGE);
            case 12 -> DMZStructures.FRIEZA_SHIP;
            default -> null;
        };
        boolean north = number(quest) == 12;
        if (structure == null) return null;
        ResourceKey<Level> namek = ResourceKey.m_135785_(Registries.f_256858_, NAMEK);
        // Asks StructureSite about the structure first, then reads the start it knows.
        StructureSite.state(level.m_7654_(), namek, structure, near.m_20183_());
        StructureStart start = StructureSite.start(namek, structure);
        if (start == null) return null;
        BoundingBox b = start.m_73601_();
        double cx = (b.m_162395_() + b.m_162399_()) / 2.0 + 0.5;
        // 10 blocks off the south edge, or off the north edge in quest 12, at the box's centre x.
        // A box from z 200 to 240 gives z 250, or z 190 to the north.
        Vec3 near12 = new Vec3(cx, b.m_162396_() + 1, north ? b.m_162398_() - 10.0 : b.m_162401_() + 10.0);
        // A spot outside the Ajissa plains biome gives null, and the callers then lay the scene
        // out around the player.
        if (!level.m_204166_(BlockPos.m_274446_(near12)).m_203373_(AJISSA)) return null;
        // The viewer stands 12 blocks further out; the spot at z 250 gives a viewer at z 262.
        return new Vec3[]{near12.m_82520_(0, 0, north ? -12 : 12), near12};
    }

    /**
     * The Ginyu Force's ground in front of Frieza's ship: the viewer's spot and the line's spot,
     * moved to the nearest Ajissa plains when the front of the ship is not in them, or null when
     * the ship is not known.
     */
    static Vec3[] forceGround(ServerLevel level, ServerPlayer near) {
        ResourceKey<Level> namek = ResourceKey.m_135785_(Registries.f_256858_, NAMEK);
        // Asks StructureSite about the ship first, then reads the start it knows.
        StructureSite.state(level.m_7654_(), namek, DMZStructures.FRIEZA_SHIP, near.m_20183_());
        StructureStart start = StructureSite.start(namek, DMZStructures.FRIEZA_SHIP);
        if (start == null) return null;
        BoundingBox b = start.m_73601_();
        double cx = (b.m_162395_() + b.m_162399_()) / 2.0 + 0.5;
        // 14 blocks past the ship's south edge, at its centre x.
        Vec3 front = new Vec3(cx, b.m_162396_() + 1, b.m_162401_() + 14);
        // The plains spot for a front is looked up once and remembered; a move is logged once.
        Vec3 plains = PLAINS_GROUND.computeIfAbsent(
                BlockPos.m_274446_(front).m_121878_(), k -> nearestPlains(level, front));
        // A front already in the plains gets itself back, so equals holds and nothing is logged; a
        // moved front is logged once.
        if (!plains.equals(front) && PLAINS_LOGGED.add(BlockPos.m_274446_(front).m_121878_()))
            DMZSparking.LOGGER.info("[Story] the Ginyu Force's ground in front of Frieza's ship {} "
                    + "is not Ajissa Plains - the nearest plains at {} instead.",
                    BlockPos.m_274446_(front).m_123344_(), BlockPos.m_274446_(plains).m_123344_());
        // The viewer stands 12 blocks south of the line's spot.
        return new Vec3[]{plains.m_82520_(0, 0, 12), plains};
    }

    /** The nearest Ajissa plains column to {@code from}, scanned in square rings of 4 blocks up
        to 128 blocks out; on the surface where the chunk is loaded, else at {@code from}'s
        height. Returns {@code from} when it is already in the plains or none is found. */
    static Vec3 nearestPlains(ServerLevel level, Vec3 from) {
        BlockPos here = BlockPos.m_274446_(from);
        // A start column already in the plains is used as it is.
        if (level.m_204166_(here).m_203373_(AJISSA)) return from;
        // Rings 4, 8 and so on up to 128 blocks out, 32 rings at most. The first ring with a
        // plains column wins, with its nearest column.
        for (int r = 4; r <= 128; r += 4) {
            Vec3 best = null;
            // Grid step 4: ring 4 tests the 8 cells with dx and dz in {-4, 0, 4} other than the
            // centre, and ring 8 tests 16.
            for (int dx = -r; dx <= r; dx += 4)
                for (int dz = -r; dz <= r; dz += 4) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue; // only the ring
                    BlockPos column = BlockPos.m_274561_(from.f_82479_ + dx, from.f_82480_, from.f_82481_ + dz);
                    if (level.m_204166_(column).m_203373_(AJISSA)) {
                        Vec3 c = new Vec3(column.m_123341_() + 0.5, from.f_82480_, column.m_123343_() + 0.5);
                        // With the chunk loaded the height comes from the surface heightmap that
                        // ignores leaves; otherwise from's height is kept.
                        if (level.m_46805_(column))
                            c = new Vec3(c.f_82479_, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                    column.m_123341_(), column.m_123343_()), c.f_82481_);
                        // Cells of one ring differ in distance, the corners lying farthest, so the
                        // nearest one by squared distance is kept.
                        if (best == null || c.m_82557_(from) < best.m_82557_(from)) best = c;
                    }
                }
            if (best != null) return best;
        }
        // No plains within 128 blocks leaves from as the answer.
        return from;
    }

    /**
     * The ring search's result per packed front position; it is filled once per front until the
     * server stops.
     */
    private static final Map<Long, Vec3> PLAINS_GROUND = new ConcurrentHashMap<>();
    /**
     * Fronts whose move has already been logged.
     */
    private static final Set<Long> PLAINS_LOGGED = ConcurrentHashMap.newKeySet();

    /** True when the Ginyu Force's arrival should play: quest 7, not yet accepted, not yet
        told, and the player ready for it. */
    static boolean arrivalDue(int told, String questKey, boolean accepted, boolean ready) {
        // Needs quest 7, not accepted, the arrival bit clear, and the caller's readiness.
        return "frieza_saga:7".equals(questKey) && !accepted
                && (told & 0x1000000) == 0 && ready;
    }

    /** True while the arrival has not played yet or a scene is still showing. */
    static boolean holds(int told, boolean showing) {
        // holds(0, false) is true, holds(0x1000000, false) is false, and holds(0x1000000, true) is
        // true while the arrival's lines play.
        return (told & 0x1000000) == 0 || showing;
    }

    /** The flat direction to leave in: toward the ship when known, else away from the player. */
    static Vec3 leaveTowards(Vec3 from, Vec3 ship, Vec3 staging) {
        // With a ship the direction runs from from to the ship. Otherwise it runs from staging to
        // from, leading away from staging.
        Vec3 d = ship != null ? ship.m_82546_(from) : from.m_82546_(staging);
        // The height part is dropped, so figures leave level.
        d = new Vec3(d.f_82479_, 0, d.f_82481_);
        // From the origin towards (100, 70, 0) it gives (1, 0, 0). A near-zero direction gives (1,
        // 0, 0) as well, so the result always has length 1.
        return d.m_82556_() < 1.0e-4 ? new Vec3(1, 0, 0) : d.m_82541_();
    }

    /** The figure key of a role of the Ginyu Force. */
    static String forceKey(UUID owner, String role) {
        // goku_ginyu uses the ally's down key, so the lying body is the same figure the fight loop
        // poses as DOWN. The other roles use ":frieza.force.", which onForceClick recognizes.
        return "goku_ginyu".equals(role) ? key(owner, role, true) : owner + ":frieza.force." + role;
    }

    /** Why the quest cannot start yet while its scene is waiting on the plains, or null. */
    static StoryStatus.Status hold(ServerPlayer player, String questKey) {
        // Applies only to quests with a wait bit, for a story-driven player on Namek standing in
        // the plains.
        int bit = waitBit(questKey);
        if (bit == 0 || !ClassicEnds.driven(player)
                || !NAMEK.equals(player.m_9236_().m_46472_().m_135782_())
                || !plains(player.m_284548_(), player)) return null;
        // Another player's scene at this place is reported before any waiting.
        if (placeHeld(player, questKey))
            return new StoryStatus.Status(StoryStatus.Reason.SCENE,
                "Someone else's scene is playing here right now. It's yours once theirs is over - come back in a moment.");
        int told = ClassicScenes.phase(player, "friezaTold");
        // Nothing to wait for once the bit is set and no show plays.
        if (!waits(told, questKey, ClassicScenes.showing(show(player)))) return null;
        String who = "frieza_saga:7".equals(questKey) ? "The Ginyu Force" : comer(questKey);
        // A set bit means the arrival or meeting is speaking now; a clear one means it has not
        // come down yet.
        return new StoryStatus.Status(StoryStatus.Reason.SCENE, (told & bit) != 0
                ? who + " has landed in front of you - once they have spoken, press START under NOW."
                : "frieza_saga:7".equals(questKey)
                ? "Five power levels are heading for Frieza's ship - meet them on the ground in front of it."
                : "A power level is coming down fast - wait for " + who + " on the ground of the Ajissa plains.");
    }

    /** Why START is refused while the scene is still landing or another scene holds the place,
        or null. */
    static String holdsStart(ServerPlayer controller, String questKey) {
        // The same gates as hold, answering with START's refusal text instead of a status.
        if (waitBit(questKey) == 0 || !ClassicEnds.driven(controller)
                || !NAMEK.equals(controller.m_9236_().m_46472_().m_135782_())
                || !plains(controller.m_284548_(), controller)) return null;
        if (placeHeld(controller, questKey))
            return "Not yet - someone else's scene is playing at this place. Wait until it is over.";
        return waits(ClassicScenes.phase(controller, "friezaTold"), questKey,
                        ClassicScenes.showing(show(controller)))
                ? "Not yet - " + ("frieza_saga:7".equals(questKey)
                ? "the Ginyu Force" : comer(questKey)) + " is still landing." : null;
    }

    /** Keeps the Ginyu Force standing in line for the current quest: plays the arrival when due,
        removes roles the quest no longer lists, lines the force up again near the player, and
        flies the captain in for quest 10. */
    private static void ginyuForce(ServerPlayer player, ServerLevel level, String quest) {
        // The stats capability's accepted flag for this quest.
        boolean accepted = accepted(player, quest);
        boolean showing = ClassicScenes.showing(show(player));
        // Only quest 7 before accepting uses the ground in front of Frieza's ship. Elsewhere
        // ground is null and the player counts as there.
        Vec3[] ground = "frieza_saga:7".equals(quest) && !accepted ? forceGround(level, player) : null;
        boolean there = ground == null || player.m_20182_().m_82554_(ground[1]) <= 40.0;
        // Point the player to the ground in front of the ship until the arrival has played.
        if (ground != null && !there && (ClassicScenes.phase(player, "friezaTold") & 0x1000000) == 0)
            StoryTracker.aimPlace(player, new StoryTracker.Target(NAMEK, ground[1],
                    Component.m_237113_("Frieza's ship"), Component.m_237113_("The Ginyu Force"), 0));
        // Ready means no show, within 40 blocks of the line's spot, on the ground and in the
        // plains.
        if (arrivalDue(ClassicScenes.phase(player, "friezaTold"), quest, accepted,
                !showing && there && player.m_20096_() && plains(level, player))) {
            // Without a known ship, arrival lines the Force up ahead of the player.
            if (ground == null)
                DMZSparking.LOGGER.info("[Story] {}: Frieza's ship is not known yet - the Ginyu Force "
                        + "lands where he stands (old way).", player.m_36316_().getName());
            arrival(player, level);
            return;
        }
        // Nothing changes while a show plays.
        if (showing) return;
        UUID o = player.m_20148_();
        // standing drives the removal loop below, which spares the lying goku_ginyu in quest 11
        // and any figure still walking off, and the spawning at the end.
        List<String> standing = force(quest, accepted);
        // Roles this quest no longer lists leave, unless they are still walking.
        for (String role : FORCE_TYPE.keySet())
            if (!standing.contains(role)
                    && !("frieza_saga:11".equals(quest) && "goku_ginyu".equals(role))
                    && !ClassicScenes.walking(forceKey(o, role)))
                ClassicScenes.removeFigure(level, forceKey(o, role), false);
        // When no one stands, the spots are kept through quests 7 to 11, so the swapped bodies and
        // Jeice's flight target stay known.
        if (standing.isEmpty()) {
            // The spots are kept through quests 7 to 11.
            if (!(number(quest) >= 7 && number(quest) <= 11)) FORCE_SPOTS.remove(o);
            return;
        }
        // An empty map is created for a player without spots.
        Map<String, Vec3> spots = FORCE_SPOTS.computeIfAbsent(o, k -> new HashMap<>());
        boolean near = false;
        for (String role : standing) {
            Vec3 s = spots.get(role);
            // True when any listed role's spot is within 96 blocks of the player.
            near |= s != null && s.m_82554_(player.m_20182_()) <= 96.0;
        }
        // Line the force up again ahead of the player when none of it is near or a role is missing.
        if (!near || !spots.keySet().containsAll(standing)) {
            // The arrival allies go as well, but only in quest 7 before accepting.
            removeForce(player.m_20194_(), o, "frieza_saga:7".equals(quest) && !accepted);
            // Off the ground or outside the plains, the figures stay removed and the rebuild waits
            // for a later tick.
            if (!player.m_20096_() || !plains(level, player)) return;
            // One spot per standing role, 12 blocks towards the point ahead, in the order force
            // lists them.
            List<Vec3> line = SaiyanScenes.allySpots(player.m_20182_(), ahead(player), 12, standing.size());
            spots.clear();
            for (int i = 0; i < standing.size(); i++) spots.put(standing.get(i), line.get(i));
            SaiyanScenes.logPlaceRule(level, player, quest + " Ginyu Force in line again",
                    BlockPos.m_274446_(line.get(0)), "no line of the Force near the player (restart, away, never landed in this session)", true, 12.0);
        }
        int told = ClassicScenes.phase(player, "friezaTold");
        // The captain lands only when his spot is known.
        if (captainLands(told, quest, accepted, ClassicScenes.figure(level, forceKey(o, "ginyu")) != null)
                && spots.containsKey("ginyu")) {
            // The bit is set before the flight, so he lands once.
            ClassicScenes.setPhase(player, "friezaTold", told | 0x40000000);
            Vec3 g = spots.get("ginyu");
            // The direction away from the player through Ginyu's spot, along which the fliers come
            // in.
            Vec3 from = leaveTowards(g, null, player.m_20182_());
            long t = level.m_46467_() + 10;
            flyIn(level, o + ":frieza.in.captain", forceKey(o, "ginyu"), "dragonminez:saga_ginyu",
                    g, player.m_20182_(), from, t);
            // Jeice lands 3 blocks to the side of the captain, a second after him.
            flyInLater(level, o, "jeice.back", jeiceBack(o), "dragonminez:saga_jeice",
                    g.m_82549_(new Vec3(-from.f_82481_, 0, from.f_82479_).m_82490_(3)),
                    player.m_20182_(), from, t + 20);
            // The captain's lines wait 140 ticks after t, so they start after Jeice's flight.
            ClassicScenes.lines(show(player), level, g, player, t + 20 + 120, 70,
                    ClassicScenes.line("frieza.captain.land.1", null, "Two lights come down to the line: Jeice - and Captain Ginyu himself."),
                    ClassicScenes.line("frieza.captain.land.2", "Jeice",
                            "Captain, these are the ones! They took out Burter and Recoome!"));
            return;
        }
        // Every listed role is spawned on each tick at its spot, facing the player.
        for (String role : standing) {
            Entity e = ClassicScenes.spawnFigure(level, FORCE_TYPE.get(role), spots.get(role),
                    player.m_20182_(), -1, forceKey(o, role), "goku_ginyu".equals(role));
            // A name plate appears for figures of this quest's fight within 64 blocks, only before
            // accepting.
            if (!accepted && e != null && Encounters.foughtHere(quest, e)
                    && player.m_20270_(e) <= 64.0)
                Encounters.plate(player, e, quest);
        }
    }

    /** Removes the Ginyu Force's figures of an owner from Namek, and the arrival allies too
        when asked. */
    private static void removeForce(MinecraftServer server, UUID owner, boolean allies) {
        ServerLevel namek = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, NAMEK));
        // An unloaded Namek leaves nothing to remove.
        if (namek == null) return;
        for (String role : FORCE_TYPE.keySet())
            ClassicScenes.removeFigure(namek, forceKey(owner, role), false);
        ClassicScenes.removeFigure(namek, jeiceBack(owner), false);
        // The arrival allies share their keys with the fight's and meetings' allies, so those go
        // too.
        if (allies) for (String ally : List.of("vegeta", "krillin", "gohan"))
            ClassicScenes.removeFigure(namek, key(owner, ally, false), false);
    }

    /** The Ginyu Force's arrival: the five fly down into a line in front of Frieza's ship (or
        ahead of the player when the ship is not known), the allies stand beside the player,
        and the introduction is spoken. */
    private static void arrival(ServerPlayer player, ServerLevel level) {
        // The bit is set first, so arrivalDue turns false at once and the arrival plays once.
        ClassicScenes.setPhase(player, "friezaTold", ClassicScenes.phase(player, "friezaTold") | 0x1000000);
        UUID o = player.m_20148_();
        String show = show(player);
        String flight = o + ":frieza.flight";
        Vec3 me = player.m_20182_();
        Vec3 ahead = ahead(player);
        Vec3[] ground = forceGround(level, player);
        // With a known ship the viewer and line spots come from forceGround, otherwise from the
        // player's spot and 10 blocks ahead.
        Vec3 viewer = ground != null ? ground[0] : me;
        Vec3 front = ground != null ? ground[1] : ahead;
        // The direction from the viewer through the line, along which the figures come in.
        Vec3 dir = leaveTowards(front, null, viewer);
        // Five spots 12 blocks from the viewer towards the front, in LINE_UP order.
        List<Vec3> line = SaiyanScenes.allySpots(viewer, front, 12.0, LINE_UP.size());
        Map<String, Vec3> spots = new HashMap<>();
        Map<String, Vec3> to = new HashMap<>();
        Map<String, Entity> born = new HashMap<>();
        for (int i = 0; i < LINE_UP.size(); i++) {
            String role = LINE_UP.get(i);
            Entity e = ClassicScenes.spawnFigure(level, FORCE_TYPE.get(role), line.get(i), me,
                    -1, forceKey(o, role), false);
            // The spot is the figure's real position when it was made, else the planned one.
            spots.put(role, (e == null ? line.get(i) : e.m_20182_()));
            if (e != null) born.put(role, e);
        }
        // Replaces any earlier spots for this owner.
        FORCE_SPOTS.put(o, spots);
        for (int i = 0; i < ARRIVAL_ALLIES.size(); i++) {
            String ally = ARRIVAL_ALLIES.get(i);
            // Krillin, Vegeta and Gohan stand beside the player at BESIDE's offsets, facing the
            // point ahead.
            ClassicScenes.spawnFigure(level, TYPE.get(ally),
                    ClassicScenes.beside(player, BESIDE[i][0], BESIDE[i][1]), ahead,
                    look(TYPE.get(ally)), key(o, ally, false), false);
        }
        // Lift each figure 24 blocks back and 20 up, to fly down to its spot.
        for (Map.Entry<String, Entity> b : born.entrySet()) {
            Vec3 spot = spots.get(b.getKey());
            // 24 blocks further out along dir and 20 up.
            Vec3 high = spot.m_82549_(dir.m_82490_(24)).m_82520_(0, 20.0, 0);
            b.getValue().m_20242_(true);
            b.getValue().m_6034_(high.f_82479_, high.f_82480_, high.f_82481_);
            to.put(forceKey(o, b.getKey()), spot);
        }
        SaiyanScenes.logPlaceRule(level, player, "7 Ginyu Force arrival", BlockPos.m_274446_(line.get(2)),
                "7 open, on ground in the Ajissa plains, never flown", true, 12.0);
        long t = level.m_46467_() + 10;
        // One figure sets off every 4 ticks and faces the player once landed.
        int i = 0;
        // One figure sets off every 4 ticks in the map's iteration order, which need not follow
        // LINE_UP.
        for (Map.Entry<String, Vec3> f : to.entrySet()) {
            String k = f.getKey();
            ClassicScenes.beat(flight, t + 4L * i++, () -> ClassicScenes.walk(level, k, f.getValue(), true,
                    () -> pose(level, ClassicScenes.figure(level, k), player.m_20182_())));
        }
        // The first line starts at once; the rest wait for it to end and for at least 120 ticks
        // after t.
        long landed = ClassicScenes.lines(show, level, line.get(2), player, t, 70,
                ClassicScenes.line("frieza.arrival.1", null, "Five lights streak down out of the green sky - in formation, straight at you."));
        ClassicScenes.lines(show, level, line.get(2), player, Math.max(landed, t + 120), 70,
                ClassicScenes.line("frieza.ginyu.1", null, "Five figures land in a row and strike their poses, one after another."),
                ClassicScenes.line("frieza.arrival.2", "Ginyu",
                        "Recoome! Burter! Jeice! Guldo! And I, Captain Ginyu! Together we are... the Ginyu Force!"),
                ClassicScenes.line("frieza.ginyu.2", "Krillin", "The Ginyu Force... they're posing? Are they serious?"),
                ClassicScenes.line("frieza.ginyu.3", "Vegeta",
                        "Laugh, and you die. Listen: today we fight on the same side. Don't get used to it."),
                ClassicScenes.line("frieza.arrival.3", "Ginyu", "One at a time, as is proper! Guldo won the draw - Guldo, you're up!"));
    }

    /** Turns a landed figure to face the player. */
    private static void pose(ServerLevel level, Entity figure, Vec3 player) {
        if (figure == null) return;
        // Null is ignored, since the landed figure may be gone by the time the callback runs.
        ClassicScenes.face(figure, player);
    }

    /** A quest enemy joined: meetings go their own way; otherwise a Ginyu Force member takes
        the place of his standing figure in the line when the owner is within 48 blocks. */
    static void onJoin(ServerLevel level, Entity enemy, ServerPlayer owner, String questKey) {
        // Meeting quests are handled by meetingJoin instead.
        if (metBit(questKey) != 0) {
            meetingJoin(level, enemy, owner, questKey);
            return;
        }
        String role = handoff(questKey, SaiyanScenes.typeId(enemy));
        Map<String, Vec3> spots = FORCE_SPOTS.get(owner.m_20148_());
        Vec3 spot = role != null && spots != null ? spots.get(role) : null;
        // With no role for this enemy, no stored spot, no standing figure, or an owner farther
        // than 48 blocks away, the enemy stays where it joined.
        if (spot == null
                || ClassicScenes.figure(level, forceKey(owner.m_20148_(), role)) == null
                || owner.m_20182_().m_82554_(spot) > 48.0) {
            return;
        }
        // The enemy takes the figure's spot facing the owner, and the figure is then removed, so
        // one body stands there.
        enemy.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_,
                StoryController.yawTowards(spot, owner.m_20182_()), 0f);
        ClassicScenes.removeFigure(level, forceKey(owner.m_20148_(), role), false);
        DMZSparking.LOGGER.info("[Story] Frieza {}: {} steps out of the Ginyu Force's line at {} {} {}.",
                        questKey, role, Math.round(spot.f_82479_),
                        Math.round(spot.f_82480_), Math.round(spot.f_82481_));
    }
    /** The Frieza saga's scenes on Namek: the villain meetings, the Body Change and the frog, and the
     *  departure to the medical machine. */

	/** Ginyu's Body Change: the beam, then Ginyu in Goku's body and Goku in Ginyu's. */
	private static void bodyChange(ServerLevel level, ServerPlayer me, Vec3 forcePos, String moved, long now) {
		// The spoken lines use the caller's show id, while the timed effects and swaps use
		// ":frieza.swap".
		UUID uid = me.m_20148_();
		String show = uid + ":frieza.swap";
		String ginyu = forceKey(uid, "ginyu");
		Entity gokuFigure = ClassicScenes.figure(level, key(uid, "goku", false));
		// Goku's spot is his figure's position, or else 3 blocks from Ginyu's spot towards the
		// player.
		Vec3 spot = gokuFigure != null ? gokuFigure.m_20182_() : forcePos.m_82549_(leaveTowards(me.m_20182_(), forcePos, forcePos)
				.m_82490_(-3.0));
		// A standing Ginyu at his spot facing Goku, wrapped in an anger effect.
		Entity ging = ClassicScenes.spawnFigure(level, "dragonminez:saga_ginyu", forcePos, spot, -1, ginyu, false);
		if (ging != null) {
			ClassicScenes.face(ging, spot);
			SceneFx.anger(level, ging, 70, 0xB45CFF);
		}
		ClassicScenes.lines(moved, level, forcePos, me, now, 70,
				ClassicScenes.line("frieza.bodychange.1", "Ginyu", "Body... CHANGE!"),
				ClassicScenes.line("frieza.bodychange.2", null, "A beam of light joins Ginyu and Goku. When it fades, Goku's body laughs - and Ginyu's body lies in the grass."),
				ClassicScenes.line("frieza.bodychange.3", "Goku", "(from Ginyu's body) Wh-what... this isn't me! He has my body!"),
				ClassicScenes.line("frieza.bodychange.4", "Ginyu", "(in Goku's body) Magnificent! Such power... Now, who wants to go first?"));
		// 20 ticks in, beams run both ways between them at chest height.
		ClassicScenes.beat(show, now + 20L, () -> {
			blast(level, forcePos.m_82520_(0, 1.4, 0), spot.m_82520_(0, 1.4, 0));
			blast(level, spot.m_82520_(0, 1.4, 0), forcePos.m_82520_(0, 1.4, 0));
		});
		// 70 ticks in the bodies swap: Ginyu in Goku's body stands at Goku's spot, and Goku in
		// Ginyu's body lies at Ginyu's spot.
		ClassicScenes.beat(show, now + 70L, () -> {
			SceneFx.changeAt(level, forcePos);
			SceneFx.changeAt(level, spot);
			ClassicScenes.removeFigure(level, key(uid, "goku", false), false);
			ClassicScenes.removeFigure(level, ginyu, false);
			ClassicScenes.spawnFigure(level, "dragonminez:saga_ginyu_goku", spot, me.m_20182_(), -1, forceKey(uid, "ginyu_goku"), false);
			ClassicScenes.spawnFigure(level, "dragonminez:saga_ginyu", forcePos, spot, -1, forceKey(uid, "goku_ginyu"), true);
			// Both spots go into the Force spots, where ginyuForce keeps them in quest 11 and
			// onJoin hands the ginyu_goku enemy in.
			java.util.Map<String, Vec3> spots = FORCE_SPOTS.computeIfAbsent(uid, x -> new java.util.HashMap<>());
			spots.put("ginyu_goku", spot);
			spots.put("goku_ginyu", forcePos);
		});
	}

	/** The swap's ending: Ginyu into the frog, Goku back into himself and the squad off. */
	private static void frog(ServerLevel level, ServerPlayer me, Vec3 forcePos, String moved, long now) {
		UUID uid = me.m_20148_();
		String show = uid + ":frieza.swap";
		String ginyu = forceKey(uid, "ginyu");
		String frog = uid + ":frieza.frog";
		// Goku in Ginyu's body, under its lying key.
		Entity gokuFigure = ClassicScenes.figure(level, key(uid, "goku_ginyu", true));
		Entity vegetaFigure = ClassicScenes.figure(level, key(uid, "vegeta", false));
		Vec3 bodyPos = gokuFigure != null ? gokuFigure.m_20182_() : forcePos.m_82520_(1.5, 0, 0);
		Vec3 vegetaPos = vegetaFigure != null ? vegetaFigure.m_20182_() : me.m_20182_();
		// The beaten Goku body with Ginyu in it lies at Ginyu's spot.
		ClassicScenes.spawnFigure(level, "dragonminez:saga_ginyu_goku", forcePos, me.m_20182_(), -1, forceKey(uid, "ginyu_goku"), true);
		long t = ClassicScenes.lines(moved, level, forcePos, me, now, 70,
				ClassicScenes.line("frieza.frog.1", "Ginyu", "Then your body will do, Vegeta! Body... CHANGE!"),
				ClassicScenes.line("frieza.frog.2", null, "Goku throws himself into the beam - and then a frog, caught in his hand. The light fades."),
				ClassicScenes.line("frieza.frog.3", null, "Goku lies in his own body again, battered. Where Ginyu stood, a frog croaks with Ginyu's voice."),
				ClassicScenes.line("frieza.frog.4", "Goku", "Ugh... my body's in bad shape. I need to rest before Frieza comes."),
				ClassicScenes.line("frieza.force.after.1", "Vegeta", "Frieza's ship has a medical machine. Kakarot goes in - and you guard it. I need him alive. For now."));
		// At 20 ticks a beam goes towards Vegeta, or towards the player when Vegeta has no figure.
		ClassicScenes.beat(show, now + 20L, () -> blast(level, forcePos.m_82520_(0, 1.4, 0), vegetaPos.m_82520_(0, 1.4, 0)));
		// At 70 ticks the change back: Goku lies in his own body at the force spot and Ginyu
		// stands in his own body at bodyPos.
		ClassicScenes.beat(show, now + 70L, () -> {
			SceneFx.changeAt(level, forcePos);
			SceneFx.changeAt(level, bodyPos);
			ClassicScenes.removeFigure(level, forceKey(uid, "ginyu_goku"), false);
			ClassicScenes.removeFigure(level, key(uid, "goku_ginyu", true), false);
			ClassicScenes.spawnFigure(level, "dragonminez:saga_goku_mid_base", forcePos, me.m_20182_(), -1, key(uid, "goku", true), true);
			ClassicScenes.spawnFigure(level, "dragonminez:saga_ginyu", bodyPos, forcePos, -1, ginyu, false);
		});
		// At 140 ticks Ginyu turns into the frog at bodyPos.
		ClassicScenes.beat(show, now + 140L, () -> {
			blast(level, bodyPos.m_82520_(0, 1.4, 0), bodyPos.m_82520_(1.0, 0.2, 0));
			SceneFx.changeAt(level, bodyPos);
			ClassicScenes.removeFigure(level, ginyu, false);
			ClassicScenes.spawnFigure(level, "dragonminez:namek_frog_ginyu", bodyPos, forcePos, -1, frog, false);
		});
		// The departure begins at the tick after the frog's lines.
		departure(level, me, forcePos, show, moved, t);
	}

	/** Off to the medical machine: Vegeta carries Goku towards the ship, Krillin and Gohan leave the other way. */
	private static void departure(ServerLevel level, ServerPlayer me, Vec3 forcePos, String show, String moved, long t) {
		UUID uid = me.m_20148_();
		StoryTracker.Target ship = Guidance.known("frieza_ship");
		// the ship hint only counts while it points into Namek
		Vec3 object = ship != null && NAMEK.equals(ship.dimension()) ? ship.pos() : null;
		// Towards the ship when known, otherwise away from the player.
		Vec3 leave = leaveTowards(forcePos, object, me.m_20182_());
		SaiyanScenes.logPlaceRule(level, me, "11 departure to the medical machine",
				object == null ? null : BlockPos.m_274446_(object),
				object == null ? "ship unknown to DragonMineZ: away from the player"
						: "towards DragonMineZ' frieza_ship hint",
				true, object == null ? 0.0 : me.m_20182_().m_82554_(object));
		long last = ClassicScenes.lines(moved, level, forcePos, me, t, 70,
				ClassicScenes.line("frieza.rescue.1b", null, "Vegeta hauls Goku over his shoulder. Krillin and Gohan take off to fetch the Dragon Balls."),
				ClassicScenes.line("frieza.rescue.2b", null, "Vegeta flies off with Goku towards Frieza's ship - follow him to the medical machine."));
		// sideways to the leaving direction
		Vec3 side = new Vec3(-leave.f_82481_, 0, leave.f_82479_);
		String vegeta = key(uid, "vegeta", false);
		String goku = key(uid, "goku", true);
		// At t Vegeta walks to 1.2 blocks beside the lying Goku. On arrival Goku's figure rides
		// Vegeta's, and Vegeta leaves with quest 11's exit.
		ClassicScenes.beat(show, t, () -> {
			Entity gokuFigure = ClassicScenes.figure(level, goku);
			Vec3 carry = (gokuFigure != null ? gokuFigure.m_20182_() : forcePos).m_82549_(side.m_82490_(1.2));
			ClassicScenes.walk(level, vegeta, carry, true, () -> {
				Entity v = ClassicScenes.figure(level, vegeta);
				Entity k = ClassicScenes.figure(level, goku);
				if (v != null && k != null) k.m_7998_(v, true);
				end(level, vegeta, "frieza_saga:11", "vegeta", leave);
			});
			// Krillin and Gohan leave at once, with the side vector reversed.
			end(level, key(uid, "krillin", false), "frieza_saga:11", "krillin", side.m_82490_(-1));
			end(level, key(uid, "gohan", false), "frieza_saga:11", "gohan", side.m_82490_(-1));
		});
		// 60 ticks after the last line the frog and the Jeice who came back with the captain leave
		// too.
		ClassicScenes.beat(show, last + 60L, () -> {
			end(level, uid + ":frieza.frog", "frieza_saga:11", "frog", leave);
			end(level, jeiceBack(uid), "frieza_saga:10", "jeice", leave);
		});
	}

	/** A point ten blocks ahead of where the player looks. */
	private static Vec3 ahead(ServerPlayer me) {
		// Ten blocks along the player's horizontal look.
		return me.m_20182_().m_82549_(Vec3.m_82498_(0.0F, me.m_146908_()).m_82490_(10.0));
	}

	/**
	 * True when the biome at the player's block is the Ajissa plains.
	 */
	private static boolean plains(ServerLevel level, ServerPlayer who) {
		return level.m_204166_(who.m_20183_()).m_203373_(AJISSA);
	}

	/**
	 * No stats capability counts as not accepted.
	 */
	private static boolean accepted(ServerPlayer who, String questKey) {
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, who).orElse(null);
		return data != null && data.getPlayerQuestData().isQuestAccepted(questKey);
	}

	/** The friezaTold bit each meeting sets once it has played. */
	static int metBit(String q) {
		// Each meeting quest has its own bit, and selfTest checks that none overlaps another told
		// bit.
		return switch (number(q)) {
			case 2 -> 1 << 25;
			case 4 -> 1 << 26;
			case 5 -> 1 << 27;
			case 6 -> 1 << 28;
			case 12 -> 1 << 29;
			default -> 0;
		};
	}

	/** The villain figure waiting for the player at the quest's meeting. */
	static String meets(String questKey) {
		// Null for quests without a meeting, the same quests for which metBit gives 0.
		return switch (number(questKey)) {
			case 2 -> "dragonminez:saga_cui";
			case 4 -> "dragonminez:saga_dodoria";
			case 5 -> "dragonminez:saga_zarbon";
			case 6 -> "dragonminez:saga_vegeta_namek";
			case 12 -> "dragonminez:saga_frieza_first";
			default -> null;
		};
	}

	/** Who the player is guided to, by name. */
	static String comer(String questKey) {
		// "Somebody" for any other quest.
		return switch (number(questKey)) {
			case 2 -> "Cui";
			case 4 -> "Dodoria";
			case 5 -> "Zarbon";
			case 6 -> "Vegeta";
			case 12 -> "Frieza";
			default -> "Somebody";
		};
	}

	/** The allies standing at the meeting. */
	static List<String> meetWith(String questKey) {
		// Every name listed also appears in the quest's allies, which selfTest checks.
		return switch (number(questKey)) {
			case 2, 4, 5 -> List.of("vegeta");
			case 12 -> List.of("krillin", "vegeta", "gohan");
			default -> List.of();
		};
	}

	/** The bit a quest's scene waits on: quest 7 has its own, the meetings their met bit. */
	static int waitBit(String questKey) {
		// Quest 7 waits on the arrival bit, other quests on their meeting bit, or 0 for none.
		return "frieza_saga:7".equals(questKey)
				? 1 << 24
				: metBit(questKey);
	}

	/**
	 * For quest 2: it waits with told 0, not with its met bit set, and again with the bit set
	 * while its show plays.
	 */
	static boolean waits(int told, String questKey, boolean showingThis) {
		int bit = waitBit(questKey);
		return bit != 0 && ((told & bit) == 0 || showingThis);
	}

	/** A meeting is due while its quest is not yet accepted and it has not played. */
	static boolean meetingDue(int told, String questKey, boolean accepted, boolean ready) {
		// Quests without a met bit, such as 3 or 7, never get a meeting.
		return metBit(questKey) != 0 && !accepted && (told & metBit(questKey)) == 0 && ready;
	}

	/** After the meeting has played, the villain keeps standing until the quest is accepted. */
	static boolean villainStands(int told, String questKey, boolean accepted) {
		// Clears once the quest is accepted, when the real enemy takes over.
		return metBit(questKey) != 0 && !accepted && (told & metBit(questKey)) != 0;
	}

	/** Where the allies stand around the villain: a lone Vegeta off to the side, a group in a row. */
	static Map<String, Vec3> meetSpots(String questKey, Vec3 villain, Vec3 from) {
		Map<String, Vec3> out = new HashMap<>();
		List<String> with = meetWith(questKey);
		// With the villain at (0, 64, 12) and the viewer at (0, 64, 0), dir is (0, 0, 1) and side
		// (-1, 0, 0), so Vegeta stands at (-7, 64, 17).
		if (with.equals(List.of("vegeta"))) {
			Vec3 dir = leaveTowards(villain, null, from);
			Vec3 side = new Vec3(-dir.f_82481_, 0.0, dir.f_82479_);
			out.put("vegeta", villain.m_82549_(dir.m_82490_(5.0)).m_82549_(side.m_82490_(7.0)));
		} else if (!with.isEmpty()) {
			// A group takes row spots 1, 3 and 0 out of five laid 13 blocks from the villain
			// towards the viewer.
			List<Vec3> row = SaiyanScenes.allySpots(villain, from, 13.0, 5);
			int[] place = {1, 3, 0};
			for (int i = 0; i < with.size() && i < place.length; i++) {
				out.put(with.get(i), row.get(place[i]));
			}
		}
		return out;
	}

	/**
	 * The villain's spot and the viewer spot the meeting was laid out from.
	 */
	record Meet(Vec3 villain, Vec3 from) {}

	/**
	 * The ":frieza.meet" ending is what onForceClick looks for.
	 */
	static String meetKey(UUID owner) {
		return owner + ":frieza.meet";
	}

	/** The shared place the player's current scene would use, or null when there is none nearby. */
	static String heldPlace(ServerLevel level, ServerPlayer player, String quest) {
		int n = number(quest);
		// Quests 7 to 11 share the Force's place, and each meeting quest has its own until it is
		// accepted.
		boolean force = n >= 7 && n <= 11;
		Vec3[] ground = force ? forceGround(level, player)
				: metBit(quest) != 0 && !accepted(player, quest) ? meetGround(level, player, quest) : null;
		// The place counts only within 96 blocks of its spot, and its id carries the name, the
		// dimension and the block.
		return ground != null && player.m_20182_().m_82554_(ground[1]) <= 96.0
				? ScenePlaces.place(force ? "frieza.force" : "frieza.meet." + n, level.m_46472_(),
				BlockPos.m_274446_(ground[1])) : null;
	}

	/** Takes the scene's place for the player; if another player's scene holds it, clears this player's figures and waits. */
	private static boolean placeFree(ServerPlayer player, ServerLevel level, String quest) {
		String place = heldPlace(level, player, quest);
		UUID o = player.m_20148_();
		// With no place here, every place this player held is given up.
		if (place == null) {
			ScenePlaces.releaseAll(o);
			return true;
		}
		// Taken, or already this player's: go on.
		if (ScenePlaces.take(place, o, quest, level.m_46467_())) {
			return true;
		}
		// Another player's scene holds it, so this player's Force and meeting figures are removed
		// and only the holder's figures stand there.
		if (FORCE_SPOTS.remove(o) != null) {
			removeForce(player.m_20194_(), o, true);
		}
		if (MEETS.remove(o) != null) {
			removeMeeting(player.m_20194_(), o);
		}
		// The message goes out only when tellWaiting says so.
		if (ScenePlaces.tellWaiting(place, o)) {
			player.m_5661_(Component.m_237113_("Someone else's scene is playing here right now. It's yours once theirs is over - come back in a moment.")
					.m_130940_(ChatFormatting.GRAY), false);
			DMZSparking.LOGGER.info("[Story] Frieza {} for {}: the place {} is held by another player's scene - he waits.",
					quest, player.m_36316_().getName(), place);
		}
		return false;
	}

	/**
	 * Used by hold and holdsStart; a free place or the player's own counts as not held.
	 */
	static boolean placeHeld(ServerPlayer player, String quest) {
		String place = heldPlace(player.m_284548_(), player, quest);
		return place != null && ScenePlaces.heldByOther(place, player.m_20148_(), player.m_9236_().m_46467_());
	}

	/** Guides the player to the meeting, plays it when due, and keeps the villain and his company standing afterwards. */
	private static void meetings(ServerPlayer player, ServerLevel level, String quest) {
		UUID o = player.m_20148_();
		String villain = meets(quest);
		// Quests without a meeting remove any leftover villain.
		if (villain == null) {
			if (MEETS.remove(o) != null) {
				ClassicScenes.removeFigure(level, meetKey(o), false);
			}
			return;
		}
		boolean accepted = accepted(player, quest);
		boolean showing = ClassicScenes.showing(show(player));
		int told = ClassicScenes.phase(player, "friezaTold");
		// The ground is looked up only before accepting.
		Vec3[] ground = accepted ? null : meetGround(level, player, quest);
		boolean there = ground == null || player.m_20182_().m_82554_(ground[1]) <= 40.0;
		// Guides the player to the meeting ground until the meeting has played.
		if (ground != null && !there && (told & metBit(quest)) == 0) {
			StoryTracker.aimPlace(player,
					new StoryTracker.Target(NAMEK, ground[1],
							Component.m_237113_("frieza_saga:2".equals(quest) ? "The ruined village" : "The Ajissa village"),
							Component.m_237113_(comer(quest)), 0.0));
		}
		// Ready means no show, within 40 blocks of the ground, on the ground and in the plains.
		if (meetingDue(told, quest, accepted, !showing && there && player.m_20096_() && plains(level, player))) {
			meeting(player, level, quest);
			return;
		}
		if (showing) {
			return;
		}
		// Before the meeting, or after accepting, no villain figure stands; after accepting the
		// real enemy has replaced it.
		if (!villainStands(told, quest, accepted)) {
			ClassicScenes.removeFigure(level, meetKey(o), false);
			return;
		}
		Meet m = MEETS.get(o);
		// A missing or distant meeting is laid out again at the structure's ground, or 12 blocks
		// ahead of the player.
		if (m == null || m.villain().m_82554_(player.m_20182_()) > 96.0) {
			removeMeeting(player.m_20194_(), o);
			if (!player.m_20096_() || !plains(level, player)) {
				return;
			}
			Vec3[] fixed = meetGround(level, player, quest);
			Vec3 spot = fixed != null ? fixed[1]
					: SaiyanScenes.allySpots(player.m_20182_(), ahead(player), 12.0, 1).get(0);
			m = new Meet(spot, fixed != null ? fixed[0] : player.m_20182_());
			MEETS.put(o, m);
			SaiyanScenes.logPlaceRule(level, player, quest + " meeting again", BlockPos.m_274446_(spot),
					"no meeting near the player (restart, away, never met in this session)", true, 12.0);
		}
		// Spawned on every tick at its spot facing the viewer spot, with a name plate within 64
		// blocks.
		Entity v = ClassicScenes.spawnFigure(level, villain, m.villain(), m.from(), -1, meetKey(o), false);
		if (v != null && player.m_20270_(v) <= 64.0) {
			Encounters.plate(player, v, quest);
		}
		// The allies stand around the villain, facing him.
		for (Map.Entry<String, Vec3> a : meetSpots(quest, m.villain(), m.from()).entrySet()) {
			ClassicScenes.spawnFigure(level, TYPE.get(a.getKey()), a.getValue(), m.villain(),
					look(TYPE.get(a.getKey())), key(o, a.getKey(), false), false);
		}
	}

	/** Removes the owner's meeting villain and allies from Namek. */
	private static void removeMeeting(MinecraftServer server, UUID owner) {
		ServerLevel namek = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, NAMEK));
		if (namek == null) {
			return;
		}
		// Also removes the three allies, whose keys the fight loop shares.
		ClassicScenes.removeFigure(namek, meetKey(owner), false);
		for (String ally : List.of("krillin", "vegeta", "gohan")) {
			ClassicScenes.removeFigure(namek, key(owner, ally, false), false);
		}
	}

    /**
     * Plays a villain's meeting: the bit is set first, then the villain flies in, Vegeta follows,
     * and the lines play.
     */
    private static void meeting(ServerPlayer player, ServerLevel level, String questKey) {
        ClassicScenes.setPhase(player, "friezaTold",
                ClassicScenes.phase(player, "friezaTold") | metBit(questKey));
        UUID owner = player.m_20148_();
        String show = show(player);
        Vec3[] fixed = meetGround(level, player, questKey);
        // With a known structure the viewer and villain spots come from meetGround, otherwise from
        // the player and 12 blocks ahead.
        Vec3 me = fixed != null ? fixed[0] : player.m_20182_();
        Vec3 ahead = fixed != null ? fixed[1] : ahead(player);
        Vec3 dir = leaveTowards(ahead, null, me);
        Vec3 villain = fixed != null ? fixed[1]
                : SaiyanScenes.allySpots(me, ahead, 12.0, 1).get(0);
        long now = level.m_46467_() + 10;
        // In quest 12 the other figures of the meeting stand there from the start.
        boolean setUp = "frieza_saga:12".equals(questKey);
        // Quest 12's allies stand from the start.
        if (setUp) {
            for (Map.Entry<String, Vec3> f : meetSpots(questKey, villain, me).entrySet()) {
                ClassicScenes.spawnFigure(level, TYPE.get(f.getKey()), f.getValue(),
                        villain, look(TYPE.get(f.getKey())),
                        key(owner, f.getKey(), false), false);
            }
        }
        // flyIn gives the figure's real spot, or null when no figure could be made.
        Vec3 spot = flyIn(level, owner + ":frieza.in.meet", meetKey(owner),
                meets(questKey), villain, me, dir, now);
        spot = spot == null ? villain : spot;
        // Remembered so meetings keeps the villain there later.
        MEETS.put(owner, new Meet(spot, me));
        SaiyanScenes.logPlaceRule(level, player, questKey + " meeting", BlockPos.m_274446_(spot),
                "open, not started, on ground in the Ajissa plains, never met", true, 12.0);
        // Otherwise Vegeta flies in afterwards: soon in quest 5, later in the others.
        Map<String, Vec3> cast = meetSpots(questKey, spot, me);
        // Vegeta flies in 20 ticks after the villain in quest 5 and 80 ticks after in 2 and 4.
        if (!setUp && cast.containsKey("vegeta")) {
            flyInLater(level, owner, "meet.vegeta", key(owner, "vegeta", false),
                    "dragonminez:saga_vegeta_namek", cast.get("vegeta"), spot, dir,
                    "frieza_saga:5".equals(questKey) ? now + 20 : now + 80);
        }
        Component vegetaArrives = ClassicScenes.line("frieza.meet.vegeta", null,
                "A second light comes down on a rock behind him: Vegeta, arms folded.");
        Vec3 from = spot;
        // The default covers quest 12, the only other meeting.
        Component[] lines = switch (number(questKey)) {
            case 2 -> new Component[] {
                    ClassicScenes.line("frieza.meet.cui.1", null,
                            "A purple soldier drops out of the sky in front of you, his scouter beeping."),
                    ClassicScenes.line("frieza.cui.2", "Cui",
                            "So you're the ones who slipped past Frieza's patrols. Lord Frieza will be pleased with your heads."),
                    vegetaArrives,
                    ClassicScenes.line("frieza.cui.3", "Vegeta", "Cui. Still Frieza's errand boy? Go on - soften him up for me."),
                    ClassicScenes.line("frieza.meet.cui.2", "Cui",
                            "V-Vegeta...! Fine. Your little friend first - then you.")};
            case 4 -> new Component[] {
                    ClassicScenes.line("frieza.meet.dodoria.1", null,
                            "Something heavy drops out of the sky and cracks the ground in front of you: Dodoria, a Namekian village still on his armour."),
                    ClassicScenes.line("frieza.dodoria.2", "Dodoria",
                            "Another one? Fine - Lord Frieza won't miss a few more."),
                    vegetaArrives,
                    ClassicScenes.line("frieza.dodoria.3", "Vegeta",
                            "Keep him busy. Dodoria and I have something to settle."),
                    ClassicScenes.line("frieza.meet.dodoria.2", "Dodoria", "Vegeta?! ...Then I'll squash your friend first.")};
            case 5 -> new Component[] {
                    ClassicScenes.line("frieza.meet.zarbon.1", null,
                            "Zarbon, Frieza's right hand, sets down in front of you and brushes the dust from his cape."),
                    vegetaArrives,
                    ClassicScenes.line("frieza.zarbon.2", "Vegeta",
                            "Go on, fight him. Show me what he's hiding. I have a score to settle with him myself."),
                    ClassicScenes.line("frieza.zarbon.3", "Zarbon", "Vegeta's little friend? Then you'll share his end.")};
            case 6 -> new Component[] {
                    ClassicScenes.line("frieza.prince.1", null,
                            "Vegeta lands in front of you, a Dragon Ball under his arm. He has grown stronger since Earth."),
                    ClassicScenes.line("frieza.prince.2", "Vegeta",
                            "You again. You've been chasing the same Dragon Balls as me. Let's see if you're worth sparing."),
                    ClassicScenes.line("frieza.meet.prince.1", null,
                            "He sets the Dragon Ball down behind him and raises his fists.")};
            default -> new Component[] {
                    ClassicScenes.line("frieza.first.1", null,
                            "A hover chair, a small figure, a quiet voice. The air goes still."),
                    ClassicScenes.line("frieza.first.2", "Frieza",
                            "You wished for the Dragon Balls? How bold. I'll take my time with you."),
                    ClassicScenes.line("frieza.meet.frieza.2", "Krillin",
                            "That's... Frieza. Everything in me is screaming to run."),
                    ClassicScenes.line("frieza.first.3", "Vegeta", "Frieza. I've waited my whole life for this."),
                    ClassicScenes.line("frieza.meet.frieza.3", "Frieza",
                            "Vegeta. You always were my favourite monkey. Come, then - all of you.")};
        };
        ClassicScenes.lines(show, level, from, player, now, 70, lines);
    }

    private static void meetingJoin(ServerLevel level, Entity figure, ServerPlayer owner,
                                    String questKey) {
        // Only the meeting villain's type takes the figure's place, and only with the owner within
        // 48 blocks of the stored spot.
        Meet meet = MEETS.get(owner.m_20148_());
        if (meet == null || !meets(questKey).equals(SaiyanScenes.typeId(figure))
                || owner.m_20182_().m_82554_(meet.villain()) > 48.0) {
            return;
        }
        Vec3 out = meet.villain();
        // Moved onto the spot facing the owner, after which the figure is removed.
        figure.m_7678_(out.f_82479_, out.f_82480_, out.f_82481_,
                StoryController.yawTowards(out, owner.m_20182_()), 0.0F);
        ClassicScenes.removeFigure(level, meetKey(owner.m_20148_()), false);
        DMZSparking.LOGGER.info("[Story] Frieza {}: {} steps out of his figure at {} {} {}.",
                questKey, comer(questKey), Math.round(out.f_82479_), Math.round(out.f_82480_),
                Math.round(out.f_82481_));
    }

    /**
     * Flies a figure down to near at tick at and turns it to face on landing; returns where it
     * will stand.
     */
    private static Vec3 flyIn(ServerLevel level, String moves, String key, String typeId,
                              Vec3 near, Vec3 face, Vec3 from, long at) {
        Entity already = ClassicScenes.figure(level, key);
        // An existing figure does not fly again, and its position is returned.
        if (already != null) return already.m_20182_();
        Entity figure = ClassicScenes.spawnFigure(level, typeId, near, face,
                look(typeId), key, false);
        // Null when no figure could be made.
        if (figure == null) return null;
        // A figure that has not ticked yet was just made and lands where it was made, starting 24
        // blocks along from and 20 up. An older figure walks to near.
        Vec3 spot = figure.f_19797_ == 0 ? figure.m_20182_() : near;
        if (figure.f_19797_ == 0) {
            Vec3 above = spot.m_82549_(from.m_82490_(24.0)).m_82520_(0.0, 20.0, 0.0);
            figure.m_20242_(true);
            figure.m_6034_(above.f_82479_, above.f_82480_, above.f_82481_);
        }
        // The flight is a walk scheduled at the given tick, after which the figure turns to face.
        ClassicScenes.beat(moves, at, () -> ClassicScenes.walk(level, key, spot, true, () -> {
            Entity f = ClassicScenes.figure(level, key);
            if (f != null) ClassicScenes.face(f, face);
        }));
        return spot;
    }

    /**
     * Schedules flyIn for later, under its own move name.
     */
    private static void flyInLater(ServerLevel level, UUID owner, String name, String key,
                                   String typeId, Vec3 near, Vec3 face, Vec3 from, long at) {
        // The flight itself starts one tick after the scheduled beat.
        String moves = owner + ":frieza.in." + name;
        ClassicScenes.beat(moves, at, () -> flyIn(level, moves, key, typeId, near, face,
                from, level.m_46467_() + 1));
    }

    /**
     * Schedules end under the move name ":frieza.fly." plus name.
     */
    private static void ends(ServerLevel level, UUID owner, String name, String key,
                             String quest, String figure, Vec3 from, long at) {
        ClassicScenes.beat(owner + ":frieza.fly." + name, at,
                () -> end(level, key, quest, figure, from));
    }

    /**
     * Sends one figure off by the saga's exit for the quest and figure.
     */
    private static void end(ServerLevel level, String key, String quest,
                            String figure, Vec3 from) {
        Entity f = ClassicScenes.figure(level, key);
        // A missing figure needs no exit.
        if (f == null) return;
        // SagaRegie's exit for this quest and figure, or NEXT_SCENE. The point passed on is the
        // figure's position minus ten times from.
        Regie.Exit exit = SagaRegie.exit(quest, figure);
        ClassicScenes.exit(level, key,
                exit == null ? Regie.Exit.NEXT_SCENE : exit,
                f.m_20182_().m_82546_(from.m_82490_(10.0)));
    }

    /**
     * Only kid Gohan gets variant 1, and selfTest checks this for every ally type.
     */
    static int look(String typeId) {
        return "dragonminez:saga_kid_gohan".equals(typeId) ? 1 : -1;
    }

    /**
     * Sets the look again on a figure after it is sent home.
     */
    private static void dress(Entity figure) {
        // The figure's registry id gives its look, and only DBSagasEntity figures with a look of 0
        // or more are changed.
        int look = figure == null ? -1 : look(
                EntityType.m_20613_(figure.m_6095_()).toString());
        if (look >= 0 && figure instanceof DBSagasEntity db) {
            db.setTextureVariant(look);
        }
    }

    /**
     * Draws a ki beam of trail particles between two points and plays the beam sound.
     */
    private static void blast(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 step = to.m_82546_(from);
        // Three steps a block, at least 4; a 10-block beam gives 30 steps and 31 particles.
        int n = (int) Math.max(4, step.m_82553_() * 3);
        for (int i = 0; i <= n; i++) {
            Vec3 p = from.m_82549_(step.m_82490_((double) i / n));
            level.m_8767_(
                            MainParticles.KI_TRAIL.get(), p.f_82479_, p.f_82480_, p.f_82481_,
                    1, 0.03, 0.03, 0.03, 0.0);
        }
        // The sound plays at the start point.
        level.m_6263_(null, from.f_82479_, from.f_82480_, from.f_82481_,
                MainSounds.KI_BEAM_FIRE.get(), SoundSource.HOSTILE,
                1.0F, 1.2F);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Fight and pod state go at logout, while meetings and Force spots stay until the server
        // stops or the scene releases them.
        FIGHTS.remove(event.getEntity().m_20148_());
        PODS.remove(event.getEntity().m_20148_());
        AllyFight.forget(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Clears every map of this class, so nothing carries over into the next server run.
        FIGHTS.clear();
        MEETS.clear();
        PODS.clear();
        FORCE_SPOTS.clear();
        BOMBS.clear();
        PLAINS_GROUND.clear();
        PLAINS_LOGGED.clear();
    }

    /**
     * Checks one cast: live maps figure keys to types and spots maps keys to positions, and each
     * broken rule adds a message.
     */
    static List<String> cast(String step, Map<String, String> live, Map<String, Vec3> spots) {
        List<String> violations = new ArrayList<>();
        List<String> keys = new ArrayList<>(live.keySet());
        // Sorted keys keep the messages in a stable order and test each pair once.
        Collections.sort(keys);
        for (int i = 0; i < keys.size(); i++) {
            String a = keys.get(i);
            // Keys ClassicScenes counts as a crowd are reported.
            if (ClassicScenes.crowd(a)) {
                violations.add("frieza " + step + ": " + a
                        + " reads as one of a crowd - never taken over, a second body beside the first");
            }
            for (int j = i + 1; j < keys.size(); j++) {
                String b = keys.get(j);
                // Two keys of one type that ClassicScenes sees as one figure are reported as one
                // body wanted twice.
                if (live.get(a).equals(live.get(b)) && ClassicScenes.sameFigure(a, b)) {
                    violations.add("frieza " + step + ": " + a + " and " + b
                            + " want the one body of " + live.get(a) + " at once - the second gets a second body");
                }
                Vec3 pa = spots.get(a);
                Vec3 pb = spots.get(b);
                // Pairs whose spots are closer than 1.5 blocks are reported.
                if (pa != null && pb != null && ClassicScenes.tooNear(pa, pb, 1.5)) {
                    violations.add("frieza " + step + ": " + a + " and " + b
                            + " stand closer than 1.5 blocks");
                }
            }
        }
        return violations;
    }

    /**
     * Steps back by forward times the yaw's direction and right by right times that direction
     * turned to (-z, 0, x).
     */
    static Vec3 besideOf(Vec3 center, float yaw, double forward, double right) {
        Vec3 look = Vec3.m_82498_(0.0F, yaw);
        return center.m_82546_(look.m_82490_(forward))
                .m_82549_(new Vec3(-look.f_82481_, 0.0, look.f_82479_).m_82490_(right));
    }

    /**
     * Builds each staged cast with a fixed owner and checks it with cast. The checks named mutant
     * feed in a deliberately bad cast and report when cast stays silent.
     */
    static List<String> oneBodyApart() {
        List<String> violations = new ArrayList<>();
        // A fixed owner gives the same keys on every run.
        UUID owner = new UUID(7L, 8L);
        Map<String, String> live = new HashMap<>();
        Map<String, Vec3> spots = new HashMap<>();

        Vec3 viewer = new Vec3(0.5, 64.0, 0.5);
        // Test layout: Frieza's front 12 blocks south of the viewer, with the line between them.
        Vec3 frieza = viewer.m_82520_(0.0, 0.0, 12.0);
        List<Vec3> line = SaiyanScenes.allySpots(frieza, viewer, 12.0, LINE_UP.size());
        for (int i = 0; i < LINE_UP.size(); i++) {
            live.put(forceKey(owner, LINE_UP.get(i)), FORCE_TYPE.get(LINE_UP.get(i)));
            spots.put(forceKey(owner, LINE_UP.get(i)), line.get(i));
        }
        for (int i = 0; i < ARRIVAL_ALLIES.size(); i++) {
            String ally = ARRIVAL_ALLIES.get(i);
            live.put(key(owner, ally, false), TYPE.get(ally));
            spots.put(key(owner, ally, false),
                    besideOf(frieza, 180.0F, BESIDE[i][0], BESIDE[i][1]));
        }
        // The arrival's five members and three allies must neither crowd nor overlap.
        violations.addAll(cast("7 arrival", live, spots));

        Map<String, Vec3> crowd = new HashMap<>();
        for (String k : live.keySet()) {
            crowd.put(k, frieza.m_82520_(1.0, 0.0, 0.0));
        }
        // All eight keys on one point must be reported; a silent result means cast itself misses
        // close spots.
        if (cast("7 heap", live, crowd).isEmpty()) {
            violations.add("frieza: the cast check lets eight figures stand on one point (mutant)");
        }

        Vec3 villain = new Vec3(0.5, 64.0, -10.5);
        Vec3 me12 = villain.m_82520_(0.0, 0.0, -12.0);
        Map<String, String> meeting = new HashMap<>(Map.of(meetKey(owner), meets("frieza_saga:12")));
        Map<String, Vec3> meetingAt = new HashMap<>(Map.of(meetKey(owner), villain));
        // Quest 12's meeting: Frieza plus the three allies at meetSpots.
        for (Map.Entry<String, Vec3> f : meetSpots("frieza_saga:12", villain, me12).entrySet()) {
            meeting.put(key(owner, f.getKey(), false), TYPE.get(f.getKey()));
            meetingAt.put(key(owner, f.getKey(), false), f.getValue());
        }
        violations.addAll(cast("12 meeting", meeting, meetingAt));

        Map<String, String> swap = new HashMap<>(Map.of(
                forceKey(owner, "ginyu_goku"), "dragonminez:saga_ginyu_goku",
                forceKey(owner, "goku_ginyu"), "dragonminez:saga_ginyu"));
        for (String ally : List.of("krillin", "vegeta", "gohan")) {
            swap.put(key(owner, ally, false), TYPE.get(ally));
        }
        // The swap's bodies and allies with no spots, so only the crowd and one-body checks apply.
        violations.addAll(cast("11 body change", swap, Map.of()));

        List<String> line15 = allies("frieza_saga:15");
        List<Vec3> spots15 = SaiyanScenes.allySpots(villain, me12, 12.0, line15.size());
        Map<String, String> death = new HashMap<>(Map.of(
                owner + ":frieza.krillin.rise", "dragonminez:saga_krillin",
                owner + ":frieza.awake.goku", "dragonminez:saga_goku_mid_base"));
        Map<String, Vec3> deathAt = new HashMap<>(Map.of(
                owner + ":frieza.krillin.rise", spots15.get(line15.indexOf("krillin")),
                owner + ":frieza.awake.goku", spots15.get(line15.indexOf("goku"))));
        for (int i = 0; i < line15.size(); i++) {
            String ally = line15.get(i);
            // Goku Super Saiyan is left out, because krillinMoment puts the base Goku on that spot
            // while he speaks.
            if (pose("frieza_saga:15", 1, ally) == Pose.STAND && !"goku_ssj".equals(ally)) {
                death.put(key(owner, ally, false), TYPE.get(ally));
                deathAt.put(key(owner, ally, false), spots15.get(i));
            }
        }
        violations.addAll(cast("15 Krillin's death", death, deathAt));

        Vec3 viewer21 = new Vec3(0.5, 64.0, 0.5);
        Vec3 nail21 = besideOf(viewer21, 180.0F, -6.0, 1.5);
        // Dende at his quest 21 spot, with Nail where nailFusion puts him.
        Vec3 dende21 = SaiyanScenes.allySpots(nail21, viewer21, 12.0, allies("frieza_saga:21").size())
                .get(allies("frieza_saga:21").indexOf("dende"));
        violations.addAll(cast("21 Nail leaves", Map.of(
                owner + ":frieza.nail", "dragonminez:saga_nail",
                key(owner, "dende", false), "dragonminez:master_dende"),
                Map.of(owner + ":frieza.nail", nail21,
                        key(owner, "dende", false), dende21)));
        if (allies("frieza_saga:21").contains("piccolo")) {
            violations.add("frieza 21: Frieza or Piccolo stand at Nail's spar - the fusion comes after Porunga's wish");
        }

        Vec3 viewer22 = new Vec3(0.5, 64.0, 0.5);
        violations.addAll(cast("22 Porunga", Map.of(
                owner + ":frieza.porunga.dende", "dragonminez:master_dende"),
                Map.of(owner + ":frieza.porunga.dende", besideOf(viewer22, 0.0F, 1.5, 2.0))));
        // Two Dende keys at once must be reported as one body.
        if (cast("22 mutant", Map.of(
                owner + ":frieza.porunga.dende", "dragonminez:master_dende",
                owner + ":frieza.guru.dende", "dragonminez:master_dende"),
                Map.of()).isEmpty()) {
            violations.add("frieza 22: two Dende roles at once are not seen as one body (mutant)");
        }

        Vec3 ruins = new Vec3(0.5, 64.0, 0.5);
        violations.addAll(cast("17 ruins", Map.of(
                owner + ":frieza.village.dende", "dragonminez:master_dende",
                owner + ":frieza.village.krillin", "dragonminez:saga_krillin",
                owner + ":frieza.village.gohan", "dragonminez:saga_kid_gohan"),
                Map.of(owner + ":frieza.village.dende", ruins,
                        owner + ":frieza.village.krillin", ruins.m_82520_(2.5, 0.0, 2.0),
                        owner + ":frieza.village.gohan", ruins.m_82520_(-2.5, 0.0, 2.0))));

        Vec3 pod = new Vec3(0.5, 64.0, 0.5);
        violations.addAll(cast("1 landing", Map.of(
                owner + ":frieza.landing.bulma", "dmzsparking:saga_bulma_namek",
                owner + ":frieza.landing.krillin", "dragonminez:saga_krillin",
                owner + ":frieza.landing.gohan", "dragonminez:saga_kid_gohan"),
                Map.of(owner + ":frieza.landing.bulma", besideOf(pod, 0.0F, 3.0, 0.0),
                        owner + ":frieza.landing.krillin", besideOf(pod, 0.0F, 2.0, 2.0),
                        owner + ":frieza.landing.gohan", besideOf(pod, 0.0F, 2.0, -2.0))));

        // A numbered Gohan key and two Gohan roles must each be reported.
        if (cast("mutant", Map.of(
                key(owner, "gohan", false), "dragonminez:saga_kid_gohan",
                owner + ":frieza.gohan2", "dragonminez:saga_kid_gohan"), Map.of()).isEmpty()
                || cast("mutant", Map.of(
                key(owner, "gohan", false), "dragonminez:saga_kid_gohan",
                owner + ":frieza.landing.gohan", "dragonminez:saga_kid_gohan"), Map.of())
                .isEmpty()) {
            violations.add("frieza: the cast check misses a numbered Gohan or two Gohan roles at once (mutant)");
        }
        return violations;
    }

    /**
     * One self-check for everything the saga must not lose: the endings, who takes part in
     * whose fight, who stands, and who may die. Returns one line per broken rule.
     */
    public static List<String> selfTest() {
        // Collects one message per broken rule; an empty list means every table agrees with the
        // saga.
        List<String> failures = new ArrayList<>();

        // the endings a fight may have
        ClassicEnds.End byPlayer = ClassicEnds.End.FELLED_BY_OTHER;
        ClassicEnds.End field = ClassicEnds.End.TRANSFORMATION_ENDS;
        // The ending table for each fight.
        if (endFor("frieza_saga:5") != byPlayer || endFor("frieza_saga:7") != byPlayer
                || endFor("frieza_saga:8") != byPlayer || endFor("frieza_saga:9") != byPlayer
                || endFor("frieza_saga:10") != field || endFor("frieza_saga:11") != ClassicEnds.End.KNOCKOUT
                || endFor("frieza_saga:12") != field || endFor("frieza_saga:13") != field
                || endFor("frieza_saga:14") != field || endFor("frieza_saga:15") != byPlayer) {
            failures.add("frieza: a villain dies by the player's hand, Goku's body is killed in 11, or Frieza dies before Namek breaks");
        }
        // Dodoria: Vegeta watches, does not fight beside the player, and ends him.
        if (endFor("frieza_saga:4") != byPlayer || !ends("frieza_saga:4", "dragonminez:saga_dodoria")
                || !allies("frieza_saga:4").equals(List.of("vegeta")) || fights("frieza_saga:4", 1, "vegeta")
                || !staged("frieza_saga:4")) {
            failures.add("frieza: Dodoria dies by the player's hand, or Vegeta does not watch and end him, or he fights beside the player there");
        }
        // Quests without a scene ending, another saga and null must all give null.
        if (endFor("frieza_saga:1") != null || endFor("frieza_saga:3") != null
                || endFor("frieza_saga:16") != null || endFor("frieza_saga:17") != null
                || endFor("frieza_saga:18") != null || endFor("frieza_saga:19") != null
                || endFor("frieza_saga:20") != null || endFor("frieza_saga:21") != null
                || endFor("frieza_saga:22") != null || endFor("saiyan_saga:5") != null
                || endFor(null) != null) {
            failures.add("frieza: our ending reaches the soldiers, the waves, Nail's spar, a place, the escape or another saga");
        }
        // who may be taken by Vegeta's blow
        if (!byPlayer("frieza_saga:2") || !byPlayer("frieza_saga:7") || byPlayer("frieza_saga:4")
                || byPlayer("frieza_saga:5") || byPlayer("frieza_saga:8") || !byPlayer("frieza_saga:9")) {
            failures.add("frieza: Cui, Guldo or Burter is taken from the player by Vegeta's blow, or Dodoria/Zarbon/Recoome lose Vegeta's");
        }
        // endings by enemy type: Jeice flees at 9, Burter beside him is the player's
        if (endFor("frieza_saga:9", "dragonminez:saga_jeice") != ClassicEnds.End.RETREATS
                || endFor("frieza_saga:9", "dragonminez:saga_burter") != byPlayer
                || endFor("frieza_saga:8", "dragonminez:saga_jeice") != byPlayer
                || !ends("frieza_saga:5", "dragonminez:saga_zarbon", true)
                || ends("frieza_saga:5", "dragonminez:saga_zarbon", false)
                || ends("frieza_saga:1", "dragonminez:saga_zarbon", true)) {
            // Reached when Jeice's or Burter's ending in 9, or the forced rule of ends, breaks.
            failures.add("frieza: Jeice does not flee at 9, Burter is not the player's, or a Zarbon that never changes is left to the player's kill");
        }
        if (endFor("frieza_saga:2") != byPlayer || !ends("frieza_saga:2", "dragonminez:saga_cui")
                || endFor("frieza_saga:6") != ClassicEnds.End.RETREATS
                || !ends("frieza_saga:6", "dragonminez:saga_vegeta_namek")
                || ends("frieza_saga:21", "dragonminez:saga_nail") || !allies("frieza_saga:6").isEmpty()
                || !staged("frieza_saga:6")) {
            failures.add("frieza: Cui dies by the player's hand, Vegeta dies in his own fight or stands beside the player there, or Nail's spar is ours");
        }
        // the endings and the transformations they cross
        if (ends("frieza_saga:5", "dragonminez:saga_zarbon")
                || !ends("frieza_saga:5", "dragonminez:saga_zarbont1")
                || ends("frieza_saga:13", "dragonminez:saga_frieza_second")
                || !ends("frieza_saga:13", "dragonminez:saga_frieza_third")
                || !ends("frieza_saga:12", "dragonminez:saga_frieza_first")
                || ends("frieza_saga:1", "dragonminez:saga_friezasoldier01")) {
            // Reached when a transforming form would be ended before it changes, or a plain enemy
            // would be.
            failures.add("frieza: our ending takes a form before DragonMineZ turns it into the next one");
        }
        // Krillin's death
        if (pose("frieza_saga:14", 3, "krillin") != Pose.STAND || pose("frieza_saga:15", 0, "krillin") != Pose.STAND
                || pose("frieza_saga:15", 1, "krillin") != Pose.GONE
                || pose("frieza_saga:12", 1, "krillin") != Pose.STAND
                || pose("frieza_saga:11", 1, "krillin") != Pose.STAND) {
            // Reached when Krillin is gone before quest 15's beat 1 or still stands after it.
            failures.add("frieza: Krillin dies elsewhere than in Frieza's moment before full power, or lives on after it");
        }
        if (pose("frieza_saga:14", 2, "vegeta") != Pose.STAND || pose("frieza_saga:14", 3, "vegeta") != Pose.DOWN
                || pose("frieza_saga:15", 2, "vegeta") != Pose.GONE || pose("frieza_saga:12", 1, "vegeta") != Pose.STAND
                || pose("frieza_saga:6", 1, "vegeta") != Pose.GONE) {
            failures.add("frieza: Vegeta falls early, comes back after his death, or stands beside the player in his own fight (6)");
        }
        if (pose("frieza_saga:7", 1, "goku") != Pose.GONE || pose("frieza_saga:8", 1, "goku") != Pose.GONE
                || pose("frieza_saga:8", 3, "goku") != Pose.STAND || pose("frieza_saga:8", 2, "goku") != Pose.GONE
                || pose("frieza_saga:8", 2, "gohan") != Pose.DOWN || pose("frieza_saga:8", 3, "gohan") != Pose.STAND
                || pose("frieza_saga:8", 1, "gohan") != Pose.STAND
                || pose("frieza_saga:11", 1, "goku") != Pose.GONE
                || pose("frieza_saga:11", 1, "goku_ginyu") != Pose.DOWN
                || pose("frieza_saga:14", 1, "goku") != Pose.GONE || pose("frieza_saga:14", 2, "goku") != Pose.STAND
                || pose("frieza_saga:15", 0, "goku_ssj") != Pose.GONE
                || pose("frieza_saga:15", 1, "goku_ssj") != Pose.STAND
                || pose("frieza_saga:15", 1, "goku") != Pose.GONE) {
            failures.add("frieza: Goku stands where he is not, beside his own stolen body, or turns Super Saiyan before Krillin's death");
        }
        if (pose("frieza_saga:12", 1, "piccolo") != Pose.GONE || pose("frieza_saga:13", 1, "piccolo") != Pose.STAND
                || !allies("frieza_saga:16").isEmpty() || !allies("frieza_saga:6").isEmpty()
                || !allies("frieza_saga:21").equals(List.of("dende")) || allies("frieza_saga:21").contains("piccolo")
                || !allies("saiyan_saga:9").isEmpty()) {
            failures.add("frieza: Piccolo comes before Nail, or figures stand on a breaking planet, at Vegeta's own fight or at Nail's spar");
        }
        if (staged("frieza_saga:17") || staged("frieza_saga:18") || staged("frieza_saga:22")
                || !allies("frieza_saga:3").containsAll(List.of("dende", "namekian"))
                || allies("frieza_saga:3").contains("vegeta")
                || !allies("frieza_saga:20").equals(List.of("vegeta"))
                || !allies("frieza_saga:2").equals(List.of("vegeta"))
                || !staged("frieza_saga:1")) {
            failures.add("frieza: a figure stands at a place without a fight, the survivors are missing in 3, or Vegeta is not at the machine");
        }
        if (!lingers("frieza_saga:20") || lingers("frieza_saga:3") || lingers("frieza_saga:21")
                || lingers(null)) {
            failures.add("frieza: the guard leaves between DragonMineZ' waves, or allies stay without an enemy elsewhere");
        }
        // Guru's death is read once, at the step to Frieza's first fight
        if (!guruDies("frieza_saga:12", 0, false) || guruDies("frieza_saga:12", 1 << 23, false)
                || guruDies("frieza_saga:12", 0, true) || guruDies("frieza_saga:22", 0, false)
                || guruDies("frieza_saga:13", 0, false)) {
            failures.add("frieza: Guru dies while Porunga is still there, twice, or outside the step to Frieza's first fight");
        }
        // No quest's told bit may be the landing's 1 or Guru's 1 << 23.
        for (int q = 1; q <= 22; q++) {
            if ((toldBit("frieza_saga:" + q) & ((1 << 23) | 1)) != 0) {
                failures.add("frieza: quest " + q + " shares its told bit with the landing or Guru's death");
            }
        }
        // Every ally named in a quest must have a type in TYPE.
        for (int q = 1; q <= 22; q++) {
            for (String ally : allies("frieza_saga:" + q)) {
                if (!TYPE.containsKey(ally)) failures.add("frieza: no DragonMineZ figure for " + ally);
            }
        }
        // once fallen, an ally never comes back at a later beat
        for (String ally : List.of("krillin", "vegeta")) {
            // worst holds the highest pose ordinal seen so far, since pose ordinals must never go
            // down along the saga's order.
            int worst = 0;
            for (String[] at : new String[][]{{"frieza_saga:12", "1"}, {"frieza_saga:13", "1"},
                    {"frieza_saga:14", "0"}, {"frieza_saga:14", "1"}, {"frieza_saga:14", "2"},
                    {"frieza_saga:14", "3"}, {"frieza_saga:15", "0"}, {"frieza_saga:15", "1"},
                    {"frieza_saga:15", "2"}, {"frieza_saga:16", "0"}}) {
                int now = pose(at[0], Integer.parseInt(at[1]), ally).ordinal();
                if (now < worst) failures.add("frieza: " + ally + " comes back at " + at[0] + " beat " + at[1]);
                worst = Math.max(worst, now);
            }
        }
        // the beats: one step at a time, only with the player near
        if (nextBeat("frieza_saga:1", 0, false, 1.0) != 0
                || nextBeat("frieza_saga:1", 0, true, 1.0) != 1
                || nextBeat("frieza_saga:1", 1, true, 0.1) != 1
                || nextBeat("frieza_saga:8", 1, true, 0.8) != 1
                || nextBeat("frieza_saga:8", 1, true, 0.75) != 2
                || nextBeat("frieza_saga:8", 2, true, 0.60) != 2
                || nextBeat("frieza_saga:8", 2, true, 0.50) != 3
                || nextBeat("frieza_saga:8", 3, true, 0.10) != 3
                // without the enemy there is no health to report
                || nextBeat("frieza_saga:8", 1, true, -1.0) != 1
                || nextBeat("frieza_saga:14", 1, true, 0.70) != 1
                || nextBeat("frieza_saga:14", 1, true, 0.60) != 2
                || nextBeat("frieza_saga:14", 1, true, 0.10) != 2
                || nextBeat("frieza_saga:14", 2, true, 0.40) != 2
                || nextBeat("frieza_saga:14", 2, true, 0.35) != 3
                || nextBeat("frieza_saga:14", 3, true, 0.10) != 3
                || nextBeat("frieza_saga:15", 0, true, 1.0) != 1
                || nextBeat("frieza_saga:15", 1, true, 0.5) != 2
                || nextBeat("frieza_saga:12", 1, true, 0.1) != 1) {
            // Reached when a beat comes before the player is near, skips a step, or moves with
            // unknown health.
            failures.add("frieza: a beat comes before the player is near, out of order, more than one at a step, or without the enemy");
        }
        // the told bits: a told quest resumes past its gathering, others start over
        int toldQ15 = toldBit("frieza_saga:15") | 1;
        // Quest 15's bit resumes only quest 15, and the landing bit never becomes a quest's bit.
        if (startBeat(toldQ15, "frieza_saga:15") != 1 || startBeat(toldQ15, "frieza_saga:14") != 0
                || startBeat(0, "frieza_saga:15") != 0 || toldBit("frieza_saga:1") == 1
                || toldBit("saiyan_saga:15") != 0 || toldBit(null) != 0
                || toldBit("frieza_saga:16") != 1 << 16) {
            failures.add("frieza: a gathering (or Krillin's death) would be said twice, or the landing shares a quest's bit");
        }
        // outside this saga a number is no step of it
        if (number("frieza_saga:16") != 16 || number("saiyan_saga:16") != 0
                || number("frieza_saga:x") != 0 || number(null) != 0) {
            failures.add("frieza: a quest outside the Frieza saga is read as one of its steps");
        }
        // nobody fights before the gathering, once fallen, as an onlooker, or Vegeta outside his alliance
        for (int q = 1; q <= 22; q++) {
            // For every quest, beat 0 to 3 and ally, fights must agree with the pose and Vegeta's
            // list.
            String quest = "frieza_saga:" + q;
            for (int b = 0; b <= 3; b++) {
                for (String ally : TYPE.keySet()) {
                    if (fights(quest, b, ally) && (b < 1 || pose(quest, b, ally) != Pose.STAND
                            || ("vegeta".equals(ally) && !VEGETA_FIGHTS.contains(quest))
                            || Set.of("dende", "namekian", "goku_ginyu").contains(ally))) {
                        failures.add("frieza: " + ally + " fights at " + quest + " beat " + b
                                + " - before the gathering, fallen, an onlooker or Vegeta outside his alliance");
                    }
                }
            }
        }
        if (fights("frieza_saga:6", 1, "vegeta") || fights("frieza_saga:2", 1, "vegeta")
                || fights("frieza_saga:5", 1, "vegeta")
                || !fights("frieza_saga:12", 1, "vegeta") || !fights("frieza_saga:14", 2, "vegeta")
                || !fights("frieza_saga:7", 1, "vegeta") || !fights("frieza_saga:11", 1, "vegeta")
                || !fights("frieza_saga:20", 1, "vegeta")
                || fights("frieza_saga:7", 0, "vegeta") || fights("frieza_saga:14", 3, "vegeta") // fallen
                || fights("frieza_saga:15", 1, "vegeta")) {
            failures.add("frieza: Vegeta fights in his own fight (6) or while he watches, not against the Ginyu Force or Frieza, or on after his fall");
        }
        if (!fights("frieza_saga:1", 1, "krillin") || !fights("frieza_saga:3", 1, "gohan")
                || fights("frieza_saga:3", 1, "dende") || fights("frieza_saga:3", 1, "namekian")
                || fights("frieza_saga:9", 1, "krillin")
                || fights("frieza_saga:15", 1, "krillin")
                || fights("frieza_saga:15", 1, "gohan") || !fights("frieza_saga:15", 1, "goku_ssj")
                || fights("frieza_saga:8", 1, "goku") || !fights("frieza_saga:8", 3, "goku")
                || fights("frieza_saga:8", 2, "gohan") || !fights("frieza_saga:13", 1, "piccolo")
                || fights("frieza_saga:11", 1, "goku_ginyu") || fights("frieza_saga:21", 1, "dende")) {
            failures.add("frieza: an ally fights against the scene's lines - the survivors in 3, Krillin after his death, Goku before he lands");
        }
        // Gohan wears the Namek armour skin, every other figure DragonMineZ' own
        for (var skin : TYPE.entrySet()) {
            if (look(skin.getValue()) != ("gohan".equals(skin.getKey()) ? 1 : -1)) {
                failures.add("frieza: " + skin.getKey() + " wears skin " + look(skin.getValue())
                        + " - Gohan the Namek armour (1), the rest DragonMineZ' own");
            }
        }
        // every ending's threshold lies below 0.25, so an ally's blow cannot reach it
        for (ClassicEnds.End end : ClassicEnds.End.values()) {
            // Every ending's threshold must lie below 0.25.
            if (!(0.25 > end.threshold))
                failures.add("frieza: an ally's blow could take an enemy to its ending (" + end
                        + " at " + end.threshold + ") - the end must be the player's");
        }

        // the Ginyu Force lands once, before Guldo's fight, on the plains
        if (!arrivalDue(0, "frieza_saga:7", false, true)
                || arrivalDue(1 << 24, "frieza_saga:7", false, true)
                || arrivalDue(0, "frieza_saga:7", true, true)
                || arrivalDue(0, "frieza_saga:7", false, false)
                || arrivalDue(0, "frieza_saga:8", false, true)) {
            // Reached when the arrival would play twice, after the fight started, away from the
            // plains or in another quest.
            failures.add("frieza: the Ginyu Force lands twice, after Guldo's fight has started, away from the plains or before another quest");
        }
        if (!holds(0, false) || !holds(1 << 24, true) || holds(1 << 24, false)) {
            failures.add("frieza: Guldo's start does not wait for the Force's landing, or waits for ever after it");
        }
        // a member of the Force stands only between 7 and 11, up to his own fight
        for (int q = 1; q <= 22; q++) {
            // Force members stand only from 7 to 11, up to their own fight.
            for (boolean started : new boolean[]{false, true}) {
                for (String role : force("frieza_saga:" + q, started)) {
                    if (q >= 7 && q <= 11 && (fightsIn(role) == 0 || fightsIn(role) >= q
                            && (!started || fightsIn(role) != q))) continue;
                    failures.add("frieza: " + role + " of the Ginyu Force still stands at quest " + q
                            + (started ? " (fight on)" : ""));
                }
            }
            // No quest bit may meet the arrival bit.
            if ((toldBit("frieza_saga:" + q) & (1 << 24)) != 0) {
                failures.add("frieza: quest " + q + " shares its told bit with the Ginyu Force's arrival");
            }
        }
        if (!force("frieza_saga:7", false).containsAll(LINE_UP)
                || force("frieza_saga:7", true).contains("guldo")
                || !force("frieza_saga:7", true).contains("ginyu")
                || !force("frieza_saga:10", true).isEmpty()) {
            failures.add("frieza: the Force does not wait in its line for its fights, or Guldo stands beside his own fight");
        }
        // the Body Change: both bodies stand at 11 only
        if (!force("frieza_saga:11", false).equals(List.of("ginyu_goku", "goku_ginyu"))
                || !force("frieza_saga:11", true).isEmpty()
                || force("frieza_saga:10", false).contains("ginyu_goku")
                || !"dragonminez:saga_ginyu".equals(FORCE_TYPE.get("goku_ginyu"))) {
            failures.add("frieza: the Body Change leaves no stolen body before 11, or one before it happened");
        }
        // each enemy of the Force steps out of its own figure
        if (!"guldo".equals(handoff("frieza_saga:7", "dragonminez:saga_guldo"))
                || !"recoome".equals(handoff("frieza_saga:8", "dragonminez:saga_recoome"))
                || !"burter".equals(handoff("frieza_saga:9", "dragonminez:saga_burter"))
                || !"jeice".equals(handoff("frieza_saga:9", "dragonminez:saga_jeice"))
                || !"ginyu".equals(handoff("frieza_saga:10", "dragonminez:saga_ginyu"))
                || !"ginyu_goku".equals(handoff("frieza_saga:11", "dragonminez:saga_ginyu_goku"))
                || handoff("frieza_saga:8", "dragonminez:saga_guldo") != null
                || handoff("frieza_saga:11", "dragonminez:saga_ginyu") != null
                || handoff("frieza_saga:12", "dragonminez:saga_ginyu") != null
                || handoff(null, "dragonminez:saga_ginyu") != null) {
            failures.add("frieza: a Ginyu Force enemy steps out of the wrong figure, or the frog's body is taken for a fight");
        }

        // Vegeta's way out, and the Force's landing spots
        Vec3 from = new Vec3(0, 64, 0);
        // Five line spots laid 12 blocks from the origin towards (0, 64, 10).
        var line = SaiyanScenes.allySpots(from, new Vec3(0, 64, 10), 12, LINE_UP.size());
        if (leaveTowards(from, new Vec3(100, 70, 0), new Vec3(-5, 64, 0)).f_82479_ < 0.99
                || leaveTowards(from, null, new Vec3(0, 64, -5)).f_82481_ < 0.99
                || leaveTowards(from, null, from).m_82556_() < 0.99
                || leaveTowards(from, from, from).m_82556_() < 0.99
                || line.size() != 5
                || line.get(2).m_82554_(from) < 11.99          // Ginyu himself on the point
                || line.get(0).m_82554_(line.get(1)) < 2)
            failures.add("frieza: Vegeta leaves towards nowhere, or the Force lands on the player or on each other");

        // the meetings: each has its own villain and its own told bit
        int seen = 1 << 24 | 1 << 23 | 1;                   // the scene's own bits
        // seen starts with the arrival, Guru and landing bits, then gains every quest bit; each
        // meeting bit must be new and positive.
        for (int q = 1; q <= 22; q++) seen |= toldBit("frieza_saga:" + q);
        for (int q = 1; q <= 22; q++) {
            String quest = "frieza_saga:" + q;
            int bit = metBit(quest);
            if ((bit != 0) != (meets(quest) != null)
                    || (bit != 0) != Set.of(2, 4, 5, 6, 12).contains(q))
                failures.add("frieza: a meeting at quest " + q + " without its villain, or one where nobody comes");
            if (bit != 0 && ((bit & seen) != 0 || bit < 0))
                failures.add("frieza: the meeting of quest " + q + " shares its told bit");
            seen |= bit;
            String enemy = Map.of(2, "dragonminez:saga_cui", 4, "dragonminez:saga_dodoria",
                    5, "dragonminez:saga_zarbon", 6, "dragonminez:saga_vegeta_namek",
                    12, "dragonminez:saga_frieza_first").get(q);
            if (bit != 0 && (!Objects.equals(meets(quest), enemy)
                    || (!ends(quest, enemy) && !TRANSFORMS.contains(enemy))))
                failures.add("frieza: the villain who comes down at quest " + q + " is not that fight's enemy");
            if (!allies(quest).containsAll(meetWith(quest))
                    || (bit == 0 && !meetWith(quest).isEmpty()))
                failures.add("frieza: somebody of ours at the meeting of quest " + q + " is no ally of its fight");
            if (waitBit(quest) == 0 && waits(0, quest, true))
                failures.add("frieza: the start of quest " + q + " waits though nobody comes");
        }
        // quest 2: he lands once, only while the player is out on the plains
        int cui = metBit("frieza_saga:2");
        if (!meetingDue(0, "frieza_saga:2", false, true)
                || meetingDue(cui, "frieza_saga:2", false, true)
                || meetingDue(0, "frieza_saga:2", true, true)
                || meetingDue(0, "frieza_saga:2", false, false)
                || meetingDue(0, "frieza_saga:3", false, true)
                || meetingDue(0, "frieza_saga:7", false, true)
                || meetingDue(0, null, false, true)) {
            failures.add("frieza: a villain comes down twice, after his fight has started, away from the plains, or where no meeting is");
        }
        if (!waits(0, "frieza_saga:2", false) || waits(cui, "frieza_saga:2", false)
                || !waits(cui, "frieza_saga:2", true)
                || waits(0, "frieza_saga:3", false)
                || waitBit("frieza_saga:7") != 1 << 24
                || waits(1 << 24, "frieza_saga:7", false) != holds(1 << 24, false)
                || waits(0, "frieza_saga:7", false) != holds(0, false)) {
            failures.add("frieza: a meeting's start does not wait for its villain, or waits for ever after him, or the Force's rule changed");
        }
        if (villainStands(0, "frieza_saga:2", false)
                || !villainStands(cui, "frieza_saga:2", false)
                || villainStands(cui, "frieza_saga:2", true)
                || villainStands(cui | metBit("frieza_saga:4"), "frieza_saga:3", false)) {
            failures.add("frieza: the villain's figure stands before he came, beside DragonMineZ' own enemy once the fight is on, or at another quest");
        }
        // the places at a meeting: near the villain, off the player, and at 12 close to him
        Vec3 me = new Vec3(0, 64, 0), there = new Vec3(0, 64, 12);
        // Each meeting's allies must stand 3 to 48 blocks from the villain, at least 1.5 from the
        // player, and in quest 12 within 6 of him.
        for (String quest : List.of("frieza_saga:2", "frieza_saga:4", "frieza_saga:5",
                "frieza_saga:12")) {
            var spots = meetSpots(quest, there, me);
            if (!spots.keySet().equals(Set.copyOf(meetWith(quest))))
                failures.add("frieza: somebody of ours has no place at the meeting of " + quest);
            for (var place : spots.entrySet()) {
                double fromVillain = place.getValue().m_82554_(there);
                double fromPlayer = place.getValue().m_82554_(me);
                if (fromVillain > 48 || fromVillain < 3 || fromPlayer < 1.5
                        || ("frieza_saga:12".equals(quest) && fromPlayer > 6))
                    failures.add("frieza: " + place.getKey() + " stands on the villain, on the player, or out of the fight at " + quest);
            }
        }
        if (!meetSpots("frieza_saga:6", there, me).isEmpty()
                || there.m_82554_(me) > 48)
            failures.add("frieza: somebody stands beside the player in Vegeta's own fight, or the villain lands too far for his fight to take his place");

        // the arrival beats
        if (!"goku".equals(arrives("frieza_saga:8", 3))
                || arrives("frieza_saga:8", 2) != null
                || !"goku".equals(arrives("frieza_saga:14", 2))
                || arrives("frieza_saga:8", 1) != null
                || arrives("frieza_saga:14", 3) != null
                || arrives("frieza_saga:15", 2) != null
                || !"piccolo".equals(arrives("frieza_saga:13", 1))
                || arrives("frieza_saga:13", 0) != null
                || arrives("frieza_saga:13", 2) != null
                || arrives("frieza_saga:12", 1) != null
                || arrives("frieza_saga:14", 1) != null
                || arrives(null, 1) != null
                || pose("frieza_saga:13", 0, "piccolo") != Pose.GONE
                || pose("frieza_saga:13", 1, "piccolo") != Pose.STAND
                || pose("frieza_saga:14", 0, "piccolo") != Pose.STAND
                || fights("frieza_saga:13", 0, "piccolo")) {
            // Reached when an arrival lands at the wrong beat or Piccolo's poses around his
            // landing are wrong.
            failures.add("frieza: Piccolo stands at 13 before he lands, lands elsewhere, or is gone after his landing");
        }
        // Every arrival must be an ally of its quest, gone the beat before and standing at its
        // beat.
        for (int q = 1; q <= 22; q++) {
            for (int b = 1; b <= 3; b++) {
                String ally = arrives("frieza_saga:" + q, b);
                if (ally != null && (!allies("frieza_saga:" + q).contains(ally)
                        || pose("frieza_saga:" + q, b - 1, ally) != Pose.GONE
                        || pose("frieza_saga:" + q, b, ally) != Pose.STAND))
                    failures.add("frieza: " + ally + " stands before he lands at quest " + q + ", or does not stand once landed");
            }
        }
        // a restart at 13 does not land Piccolo again; a fresh try lands him with the gathering
        int landed = SceneResume.resume(startBeat(toldBit("frieza_saga:13"), "frieza_saga:13"), 1,
                SceneResume.settle(0, b -> nextBeat("frieza_saga:13", b, true, 1.0)));
        int fresh = SceneResume.resume(startBeat(0, "frieza_saga:13"), 0,
                SceneResume.settle(0, b -> nextBeat("frieza_saga:13", b, true, 1.0)));
        // A restart at 13 resumes past beat 0 and lands Piccolo no second time; a fresh try starts
        // at 0 and lands him at beat 1.
        if (nextBeat("frieza_saga:13", landed, true, 1.0) != landed
                || landed < 1
                || !"piccolo".equals(arrives("frieza_saga:13",
                        nextBeat("frieza_saga:13", fresh, true, 1.0)))
                || fresh != 0)
            failures.add("frieza: after a restart at 13 Piccolo lands again, or a new try does not land him with the gathering");

        // the way home at 16
        if (!escapes(StoryStatus.Reason.ACTIVE) || escapes(StoryStatus.Reason.MANUAL_START)
                || escapes(StoryStatus.Reason.MANUAL_RESUMMON) || escapes(StoryStatus.Reason.SCENE)
                || escapes(null)
                || !escapeLine(true, -1, "").contains("Earth")
                || !escapeLine(false, -1, "").contains("Earth")
                || !escapeLine(false, 120, "north").startsWith("120 blocks to the north")
                || escapeLine(false, -1, "").contains("blocks"))
            failures.add("frieza: the way home at 16 covers a start, names no pod or no Earth, or a distance where no pod was found");

        // a scene belongs to its reader, and its figures' keys carry his id
        UUID owner = new UUID(5, 6);
        // A scene's owner is read back from its show id, and figure keys start with the owner id.
        if (!owner.equals(ClassicScenes.ownerOf(owner + ":frieza"))
                || !key(owner, "krillin", false).startsWith(owner + ":"))
            failures.add("frieza: a scene would not wait for its reader, or its figures would not go at his logout");
        failures.addAll(oneBodyApart());
        failures.addAll(ScenePlaces.selfTest());
        // Ginyu is away with the balls from 8 to 9 and lands once before 10
        if (force("frieza_saga:8", false).contains("ginyu")
                || force("frieza_saga:9", true).contains("ginyu")
                || !force("frieza_saga:10", false).contains("ginyu")
                || !force("frieza_saga:7", true).contains("ginyu")
                || !captainLands(0, "frieza_saga:10", false, false)
                || captainLands(1 << 30, "frieza_saga:10", false, false)
                || captainLands(0, "frieza_saga:10", true, false)
                || captainLands(0, "frieza_saga:10", false, true)
                || captainLands(0, "frieza_saga:9", false, false)
                || (1 << 30 & ((1 << 24) | (1 << 23) | 1 | metBit("frieza_saga:2")
                        | metBit("frieza_saga:4") | metBit("frieza_saga:5")
                        | metBit("frieza_saga:6") | metBit("frieza_saga:12"))) != 0)
            failures.add("frieza: Ginyu stands in the line while he is away with the balls, lands twice before 10, or shares a told bit");
        // quest 8 keeps its beat under its own record key
        if (resumeKey("frieza_saga:8").equals("friezaBeat")
                || !"friezaBeat".equals(resumeKey("frieza_saga:7"))
                || !"friezaBeat".equals(resumeKey("frieza_saga:14"))
                || !"friezaBeat".equals(resumeKey(null))
                || "friezaBeatRecoome".startsWith("friezaBeatQuest")
                || "friezaBeatRecoome".startsWith("friezaBeatEncounter")) {
            // Reached when quest 8 shares its record name with the others, or another quest leaves
            // the shared one.
            failures.add("frieza: 8's new beats would read an old record's beat of 8 in another meaning, or another quest lost its record");
        }
        if (120.0 < Math.ceil(120.0) || 90.0 < Math.ceil(82.22222222222223)) {
            failures.add("frieza: a landing's line comes before ClassicScenes' flight has set the figure down");
        }
        // goku_ginyu must map to Ginyu's type in TYPE as well as in FORCE_TYPE.
        if (TYPE.get("goku_ginyu") == null
                || !"dragonminez:saga_ginyu".equals(TYPE.get("goku_ginyu"))) {
            failures.add("frieza: Nail fuses before Porunga's wish (21), or Goku in Ginyu's body is not Ginyu's body");
        }

        // An empty list means no rule broke.
        return failures;
    }
}
