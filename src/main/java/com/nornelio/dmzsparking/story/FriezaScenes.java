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

/**
 * Frieza saga scenes on Namek: the quest tables, ally pose and fight rules, and the tick
 * handling for the player's scene.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class FriezaScenes {
    private static final Map<UUID, Map<String, Vec3>> FORCE_SPOTS = new ConcurrentHashMap<>();

    private static final Map<UUID, Meet> MEETS = new ConcurrentHashMap<>();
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
    static final ResourceLocation NAMEK = new ResourceLocation("dragonminez", "namek");
    static final String TOLD = "friezaTold";
    static final String RESUME = "friezaBeat";
    static final String RESUME_RECOOME = "friezaBeatRecoome";
    static final int T_LANDING = 1;
    static final String LANDING_SITE = "namekLandingSite";
    static final double LANDING_AHEAD = 32.0;
    /**
     * A single bit of the told flags (1 << 23), tested by guruDies.
     */
    static final int T_GURU = 8388608;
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
        // Quest 8 saves its beat under its own key, so it never overwrites the beat saved for
        // other quests.
        return Q8.equals(questKey) ? RESUME_RECOOME : RESUME;
    }

    static final ResourceLocation HEALING = new ResourceLocation("dragonminez", "healing_liquid_block");
    static final int TANK_REACH = 24;
    static final int POD_REACH = 256;
    /** Ally name to the entity type that plays it. */
    static final Map<String, String> TYPE = Map.of("krillin", KRILLIN, "gohan", GOHAN, "vegeta", VEGETA,
            "goku", GOKU, "goku_ssj", GOKU_SSJ, "piccolo", PICCOLO, "goku_ginyu", GINYU, "dende", DENDE,
            "namekian", NAMEKIAN);
    static final int NAMEK_ARMOUR = 1;
    static final Set<String> TRANSFORMS = Set.of("dragonminez:saga_zarbon", "dragonminez:saga_frieza_second");
    static final double GATHER = 48.0;
    static final double SHOWN = 96.0;
    static final double ALLY_DISTANCE = 12.0;
    static final String JEICE = "dragonminez:saga_jeice";

    enum Pose {
        STAND,
        DOWN,
        GONE
    }

    private FriezaScenes() {}

    /** How each Frieza quest's enemy ends; null where the player ends it. */
    public static ClassicEnds.End endFor(String questKey) {
        if (questKey == null) return null;
        return switch (questKey) {
            case Q2, Q4, Q5, Q7, Q8, Q9 -> ClassicEnds.End.FELLED_BY_OTHER;
            case Q6 -> ClassicEnds.End.RETREATS;
            case Q10, Q12, Q13, Q14 -> ClassicEnds.End.TRANSFORMATION_ENDS;
            case Q11 -> ClassicEnds.End.KNOCKOUT;
            case Q15 -> ClassicEnds.End.FELLED_BY_OTHER;
            default -> null;
        };
    }

    /** As above, except that Jeice retreats in quest 9. */
    static ClassicEnds.End endFor(String questKey, String typeId) {
        if (Q9.equals(questKey) && JEICE.equals(typeId)) return ClassicEnds.End.RETREATS;
        return endFor(questKey);
    }

    /** Whether this quest's enemy of this type is ended by the scene. */
    public static boolean ends(String questKey, String typeId) {
        return ends(questKey, typeId, false);
    }

    /** As above, but {@code forced} also covers enemies that transform. */
    public static boolean ends(String questKey, String typeId, boolean forced) {
        // Enemies that transform are left out unless forced, so their scene is not ended by this
        // rule.
        return endFor(questKey) != null && (forced || !TRANSFORMS.contains(typeId));
    }

    /** Who stands beside the player in one Frieza quest. The order is the placement order. */
    static List<String> allies(String questKey) {
        if (questKey == null) return List.of();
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
        // Quest 6 has no allies but is still staged.
        return !allies(questKey).isEmpty() || Q6.equals(questKey);
    }

    /** Whether the set keeps standing after the quest's enemy is gone, while the player stays near. */
    static boolean lingers(String questKey) {
        return Q20.equals(questKey);
    }

    /** Whether the Guru dies now: quest 12, not told yet, and no Porunga near. */
    static boolean guruDies(String questKey, int told, boolean porungaNear) {
        return Q12.equals(questKey) && (told & T_GURU) == 0 && !porungaNear;
    }

    /** The next beat: beat 1 starts once the player is near, later beats once the enemy's
     *  health has dropped to that beat's threshold. Unknown health keeps the beat. */
    static int nextBeat(String questKey, int beat, boolean near, double health) {
        if (beat < 1) return near ? 1 : beat;
        if (health < 0.0) return beat;
        double[] at = momentsAt(questKey);
        // Moves at most one beat per call. For quest 8, with thresholds {0.75, 0.5}: beat 1 at
        // health 0.7 becomes 2, beat 2 at 0.5 becomes 3, and beat 3 stays, because 3 is past the
        // table's length. Quests with an empty table never get past beat 1.
        return beat <= at.length && health <= at[beat - 1] ? beat + 1 : beat;
    }

    /** Health fractions at which a quest's fight moves on a beat. */
    static double[] momentsAt(String questKey) {
        return Q8.equals(questKey) ? new double[]{0.75, 0.5}
                : Q14.equals(questKey) ? new double[]{0.6, 0.35}
                : Q15.equals(questKey) ? new double[]{0.5} : new double[0];
    }

    /** The health floor the enemy is held at during the owner's fight of this quest. */
    static double heldAt(UUID owner, String questKey) {
        Fight fight = owner == null ? null : FIGHTS.get(owner);
        // questKey must not be null when a fight exists, or equals throws. The show id built here
        // must match show(), or the floor is computed as if nothing were showing.
        return fight != null && questKey.equals(fight.quest)
                ? SaiyanScenes.momentFloor(momentsAt(questKey), fight.beat, ClassicScenes.showing(owner + ":frieza"))
                : 0.0;
    }

    /** The ally who arrives on this beat, if any. */
    static String arrives(String questKey, int beat) {
        if (Q8.equals(questKey)) return beat == 3 ? "goku" : null;
        if (Q14.equals(questKey)) return beat == 2 ? "goku" : null;
        return Q13.equals(questKey) && beat == 1 ? "piccolo" : null;
    }

    /** How an ally is shown on one beat of one quest. */
    static Pose pose(String questKey, int beat, String ally) {
        if (!allies(questKey).contains(ally)) return Pose.GONE;
        // An ally who arrives on a later beat is not there yet.
        for (int later = beat + 1; later <= 3; later++) {
            if (ally.equals(arrives(questKey, later))) return Pose.GONE;
        }
        return switch (ally) {
            // In quest 15, Goku stands only before beat 1; from beat 1 goku_ssj takes his place
            // and Krillin leaves.
            case "goku" -> !Q7.equals(questKey) && (!Q8.equals(questKey) || beat >= 3)
                    && (!Q14.equals(questKey) || beat >= 2)
                    && (!Q15.equals(questKey) || beat < 1) ? Pose.STAND : Pose.GONE;
            case "goku_ssj" -> beat >= 1 ? Pose.STAND : Pose.GONE;
            case "goku_ginyu" -> Pose.DOWN;
            // Quest 14 reaches beat 3 only after health falls to 0.35.
            case "vegeta" -> Q14.equals(questKey) && beat >= 3 ? Pose.DOWN : Pose.STAND;
            case "krillin" -> Q15.equals(questKey) && beat >= 1 ? Pose.GONE : Pose.STAND;
            case "gohan" -> Q8.equals(questKey) && beat == 2 ? Pose.DOWN : Pose.STAND;
            default -> Pose.STAND;
        };
    }

    static final Set<String> VEGETA_FIGHTS = Set.of(Q7, Q8, Q9, Q10, Q11, Q20, Q12, Q13, Q14);

    /** Whether a standing ally attacks the quest's enemies on this beat. */
    static boolean fights(String questKey, int beat, String ally) {
        // Before beat 1 no ally attacks, even while standing.
        if (beat < 1 || pose(questKey, beat, ally) != Pose.STAND) return false;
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
        return (told & toldBit(questKey)) != 0 ? 1 : 0;
    }

    /** The bit of the told flags that belongs to a quest; 0 outside 1..30. */
    static int toldBit(String questKey) {
        int n = number(questKey);
        // Bit 0 is never returned, so T_LANDING (bit 0) cannot clash with a quest bit. The cap of
        // 30 keeps the shift off the sign bit: quest 30 gives 1 << 30, and 31 or more gives 0.
        return n > 0 && n <= 30 ? 1 << n : 0;
    }

    /** The number of a Frieza saga quest, or 0 for any other key. */
    static int number(String questKey) {
        if (questKey != null && questKey.startsWith(SAGA)) {
            try {
                // A non-numeric or empty suffix, as in "frieza_saga:" alone, throws here and
                // counts as 0.
                return Integer.parseInt(questKey.substring(SAGA.length()));
            } catch (NumberFormatException notFrieza) {
                return 0;
            }
        }
        return 0;
    }

    /** A fight's progress, kept in memory only. */
    static final class Fight {
        final String quest;
        int beat;
        /** Whether the saved beat has been applied yet. */
        boolean resumed;
        final Map<String, Vec3> spots = new HashMap<>();
        /** Allies no longer placed by the fight loop. */
        final Set<String> scripted = new HashSet<>();
        Vec3 enemy;
        Vec3 tank;
        boolean tankSought;

        Fight(String quest, int beat) {
            this.quest = quest;
            this.beat = beat;
        }
    }

    private static final Map<UUID, Fight> FIGHTS = new ConcurrentHashMap<>();

    /** The show id a player's Frieza scene is filed under. */
    static String show(ServerPlayer owner) {
        // heldAt builds the same id from the UUID, so the two forms must stay alike.
        return owner.m_20148_() + ":frieza";
    }

    /** One ally's key inside that show; the {@code .down} form is the lying figure. */
    static String key(UUID owner, String ally, boolean down) {
        // Standing and lying figures have separate keys. ends and fight look for both.
        return owner + ":frieza." + ally + (down ? ".down" : "");
    }

    /** The story tick for the Frieza saga on Namek. */
    static StoryStatus.Status tick(ServerPlayer player, StoryStatus.Status status) {
        if (!ClassicScenes.scenesOn() || status == null || !ClassicEnds.driven(player)) return status;
        // Runs before the status filter, so it sees every reason, including those passed straight
        // back.
        NamekFate.observe(player, status.reason());
        switch (status.reason()) {
            case NO_CHARACTER, PROLOGUE_PENDING, PARTY_MEMBER,
                 NOT_TAKEN_OVER, CLASSIC_MODE, DIFFICULTY -> {
                return status;
            }
            default -> {
            }
        }
        try {
            String quest = StorySnapshot.currentQuest(player);
            ServerLevel level = player.m_284548_();
            // Off Namek or outside the saga: release everything this player's scene holds.
            if (number(quest) == 0 || !NAMEK.equals(level.m_46472_().m_135782_())) {
                ScenePlaces.releaseAll(player.m_20148_());
                release(player);
                // Force and meeting figures are kept while the scene is still showing. They are
                // removed on a later tick, once it has stopped.
                if (FORCE_SPOTS.containsKey(player.m_20148_()) && !ClassicScenes.showing(show(player))) {
                    FORCE_SPOTS.remove(player.m_20148_());
                    removeForce(player.m_20194_(), player.m_20148_(), true);
                }
                if (MEETS.containsKey(player.m_20148_()) && !ClassicScenes.showing(show(player))) {
                    MEETS.remove(player.m_20148_());
                    removeMeeting(player.m_20194_(), player.m_20148_());
                }
                return status;
            }
            if (Q1.equals(quest)) landing(player, level);
            presentAtSites(player, level, quest);
            if (Q16.equals(quest)) {
                release(player);
                collapse(player, level);
                // Quest 16 returns whatever escape gives, not the incoming status, and never
                // reaches the fight code.
                return escape(player, level, status);
            }
            int told = ClassicScenes.phase(player, TOLD);
            // The cheap test first; the Porunga search runs only when it passes.
            if (guruDies(quest, told, false)
                    && guruDies(quest, told, near(level, player, PORUNGA, 128.0))) guruDeath(player, level);
            if (!staged(quest)) {
                release(player);
            } else {
                fight(player, level, quest);
            }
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
        // While the scene shows, the fight is kept and only settled. The entry may be null, and it
        // is passed on as is.
        if (ClassicScenes.showing(show(player))) {
            ServerLevel namek = player.m_20194_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, NAMEK));
            if (namek != null) settle(namek, player, FIGHTS.get(player.m_20148_()));
            return;
        }
        // The fight is dropped before its figures are sent off, so a later tick starts fresh.
        Fight over = FIGHTS.remove(player.m_20148_());
        if (over != null) {
            ServerLevel namek = player.m_20194_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, NAMEK));
            if (namek != null) ends(namek, player, over.quest);
        }
    }

    /** Sends every figure of the ended quest's scene off. Once the quest is done, allies who
     *  are not in the next quest take their saga exit; the rest move on to the next scene. */
    private static void ends(ServerLevel namek, ServerPlayer player, String quest) {
        UUID o = player.m_20148_();
        AllyFight.forget(o);
        // Done means the player has moved past this quest. While it is still current, every figure
        // goes on to the next scene.
        boolean done = !quest.equals(StorySnapshot.currentQuest(player));
        List<String> next = allies(StorySnapshot.currentQuest(player));
        Vec3 from = player.m_20182_();
        for (String ally : TYPE.keySet()) {
            for (String k : List.of(key(o, ally, false), key(o, ally, true))) {
                if (ClassicScenes.figure(namek, k) == null || ClassicScenes.walking(k)) continue;
                // Figures that have no saga exit for this quest fall back to NEXT_SCENE.
                Regie.Exit exit = done && !next.contains(ally) ? SagaRegie.exit(quest, ally) : null;
                ClassicScenes.exit(namek, k, exit != null ? exit : Regie.Exit.NEXT_SCENE, from);
            }
        }
        // Tank Goku takes a saga exit only when quest 20 is done. Otherwise he moves on like the
        // rest.
        Regie.Exit tank =
                done && Q20.equals(quest) ? SagaRegie.exit(Q20, "goku") : Regie.Exit.NEXT_SCENE;
        ClassicScenes.exit(namek, tankKey(o), tank, from);
    }

    /** The key of Goku in the healing tank. */
    static String tankKey(UUID owner) {
        return owner + ":frieza.tank.goku";
    }

    /** Runs the quest's fight: places the allies around the nearest enemy, lets the standing
     *  ones fight, and moves the beat on as the enemy loses health. */
    private static void fight(ServerPlayer player, ServerLevel level, String quest) {
        List<LivingEntity> enemies = enemies(level, player, quest);
        LivingEntity enemy = enemies.isEmpty() ? null : enemies.get(0);
        // A lingering quest keeps its set while the player stays near where the enemy was.
        Fight held = FIGHTS.get(player.m_20148_());
        // The 96 here equals SHOWN, the search reach for enemies, so a lingering set is held as
        // far out as enemies are looked for.
        if (enemy == null && lingers(quest) && held != null && quest.equals(held.quest)
                && held.enemy != null && player.m_20182_().m_82554_(held.enemy) <= 96) {
            settle(level, player, held);
            return;
        }
        if (enemy == null) { release(player); return; }

        Fight fight = FIGHTS.get(player.m_20148_());
        // A quest change replaces the fight. Starting at beat 1 when already told skips the
        // approach wait.
        if (fight == null || !fight.quest.equals(quest)) {
            fight = new Fight(quest, startBeat(ClassicScenes.phase(player, TOLD), quest));
            FIGHTS.put(player.m_20148_(), fight);
        }
        List<String> allies = allies(quest);

        // First contact: fix the enemy's spot and the allies' spots between it and the player.
        // An ally figure already standing near the enemy keeps its place.
        if (fight.enemy == null) {
            fight.enemy = enemy.m_20182_();
            List<Vec3> spots = SaiyanScenes.allySpots(fight.enemy, player.m_20182_(),
                    ALLY_DISTANCE, allies.size());
            for (int i = 0; i < allies.size(); i++) {
                Entity there = ClassicScenes.figure(level, key(player.m_20148_(), allies.get(i), false));
                if (there == null) there = ClassicScenes.figure(level, key(player.m_20148_(), allies.get(i), true));
                // spots.get(i) relies on allySpots giving one spot per ally, in the order of
                // allies().
                fight.spots.put(allies.get(i), there != null && there.m_20182_().m_82554_(fight.enemy) <= GATHER
                        ? there.m_20182_() : spots.get(i));
            }
            SaiyanScenes.tor3(level, player, quest + " allies (Namek)", BlockPos.m_274446_(fight.enemy),
                    "allies " + Math.round(ALLY_DISTANCE) + " from the quest's enemy towards the player", true,
                    player.m_20182_().m_82554_(fight.enemy));
        }

        if (Q20.equals(quest)) inTank(level, player, fight);

        // A maximum that is not positive gives -1, which nextBeat and the resume step treat as
        // unknown health.
        double health = enemy.m_21233_() > 0 ? enemy.m_21223_() / enemy.m_21233_() : -1.0;
        boolean near = player.m_20182_().m_82554_(enemy.m_20182_()) <= GATHER;
        // Once per fight, with the enemy's health known: pick up the saved beat.
        if (!fight.resumed && health >= 0) {
            fight.beat = SceneResume.resume(fight.beat,
                    SceneResume.saved(player, resumeKey(quest), quest, SceneResume.attempt(player, quest)),
                    SceneResume.settle(0, b -> nextBeat(quest, b, true, health)));
            fight.resumed = true;
        }
        int before = fight.beat;
        fight.beat = nextBeat(quest, fight.beat, near, health);
        // Only enemies still on their feet are fought.
        List<LivingEntity> foes = new ArrayList<>();
        for (LivingEntity e : enemies) if (!ClassicEnds.isDown(e)) foes.add(e);
        for (String ally : allies) {
            if (fight.scripted.contains(ally)) continue;
            if (ClassicScenes.walking(key(player.m_20148_(), ally, false))) continue;
            Pose pose = pose(quest, fight.beat, ally);
            place(level, player.m_20148_(), ally, pose, fight.spots.get(ally), enemy.m_20182_());
            // A standing ally with nothing to fight goes back to its spot.
            if (pose == Pose.STAND && !AllyFight.step(ClassicScenes.figure(level, key(player.m_20148_(), ally, false)), player.m_20148_(), fights(quest, fight.beat, ally) ? foes : List.of())) {
                AllyFight.home(level, player, key(player.m_20148_(), ally, false), TYPE.get(ally),
                        fight.spots.get(ally), fight.enemy);
                dress(ClassicScenes.figure(level, key(player.m_20148_(), ally, false)));
            }
        }
        // The new beat is saved before its effects run.
        if (fight.beat != before) {
            SceneResume.save(player, resumeKey(quest), quest, SceneResume.attempt(player, quest), fight.beat);
            beat(level, player, quest, fight, enemy, before); }
    }

    /** The living enemies of this quest that belong to this player's scene, nearest first. */
    private static List<LivingEntity> enemies(ServerLevel level, ServerPlayer player, String quest) {
        List<LivingEntity> out = new ArrayList<>();
        String owner = player.m_20149_();
        // The search area is the player's box grown by SHOWN on every side, a cube and not a
        // sphere. Only living entities tagged with this quest and owned by this player count.
        for (Entity e : level.m_6249_((Entity) null, player.m_20191_().m_82400_(SHOWN), x ->
                x instanceof LivingEntity le && le.m_6084_()
                && quest.equals(x.getPersistentData().m_128461_("dmz_quest_key"))
                && owner.equals(StoryController.sceneOwnerOf(level.m_7654_(), x.getPersistentData())))) {
            out.add((LivingEntity) e);
        }
        // Sorted by squared distance, so get(0) in fight is the nearest enemy.
        out.sort(Comparator.comparingDouble(e -> e.m_20280_(player)));
        return out;
    }

}
