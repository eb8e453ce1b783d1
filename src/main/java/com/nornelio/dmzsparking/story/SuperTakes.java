/*
 * Plays scripted story moments as a list of takes, where each take moves figures, fires effects
 * and then hands out its lines once the movement settles. The small builders and records describe
 * the takes as data. standing, landing, said and darkAfter replay the first k takes so that a
 * moment resumed mid-way, or a scene being checked, sees the figures, poses, sky and lines exactly
 * as they were. Openings run per player in RUNS and endings in CLOSES, both advanced by the server
 * tick through play, speak and mayPlay, and progress is saved through SceneResume after each take.
 * Figures and props a run creates are recorded in a per-player Stay, which letGo clears on a quest
 * change, logout or dimension change. check, ritualSeats and selfTest validate a scene table
 * against these rules.
 */
package com.nornelio.dmzsparking.story;

import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.cruise.PartyGuests;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

/**
 * Stages a super-saga moment as a row of takes: each take moves figures, plays its effects
 * and then says its lines.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SuperTakes {

    /**
     * Kinds of step. In standing, SET, GO and FLY place a role; HOME and TO/CARRY place it
     * relative to a spot or another figure; LIE, KNEEL, BOW and UP change only the posture; SWAP
     * changes the body; OFF, PERISH, RING and MERGE hide the role but keep its last place.
     */
    enum Do {SET, GO, FLY, HOME, TO, LIE, KNEEL, BOW, UP, SWAP, OFF, PERISH, CARRY, RING, MERGE}

    /**
     * who is the role; x and z are frame coordinates (x along the frame's right, z along its
     * ahead) and up is a height. other holds a "seat:" reference for SET/GO, the target role for
     * TO and CARRY, or the new role for SWAP.
     */
    record Step(String who, Do what, double x, double z, double up, String other) {}

    /**
     * Effects a take can fire. In cue, TopArc.cue gets the first chance at each one; SPARKLE,
     * CHANGE, FUSE, SILVER, BLAST, WIPE, COSMIC and ZENO have no case in cue's own switch, so
     * unless TopArc.cue handles them they fall to its empty default.
     */
    enum Fx {
        FLASH, SPLASH, AURA, SPARKLE, RED_LIGHT, BALLS, BALLS_GO, DARK, SLAP, ORB, CRATE, BOWL,
        LANDING, RAGE, POTARA, ERASE, GROW, BURST, BEAM, PERISH, ABSORB,
        CHANGE, FUSE, SILVER, BLAST, WIPE, COSMIC, ZENO
    }

    /**
     * at names the role whose figure places the effect; when it is null, x and z give a frame
     * point instead.
     */
    record Cue(Fx fx, String at, double x, double z) {}

    /**
     * lines are indexes into the Run's line list, not text; steps run first, cues next, and the
     * lines wait until speak finds the movement settled.
     */
    record Take(List<Step> steps, int[] lines, List<Cue> cues) {}


    /**
     * A SET step with height 0. If the first step a role gets in the whole list is a SET, standing
     * keeps that role hidden until the take holding the SET.
     */
    static Step set(String who, double x, double z) {
        return new Step(who, Do.SET, x, z, 0, null);
    }

    /**
     * Same as set, but the figure floats up above the ground; step turns gravity off for it and
     * lifts it by that amount after it spawns.
     */
    static Step setHigh(String who, double x, double z, double up) {
        return new Step(who, Do.SET, x, z, up, null);
    }

    static Step go(String who, double x, double z) {
        return new Step(who, Do.GO, x, z, 0, null);
    }

    /**
     * The x and z stay 0, so if Sidelines.at finds no such seat in the level's dimension, the
     * figure lands on the frame's origin.
     */
    static Step onSeat(String who, String seat) {
        return new Step(who, Do.SET, 0, 0, 0, "seat:" + seat);
    }

    /**
     * Like onSeat, but x and z give the fallback frame point used when the seat cannot be found.
     */
    static Step onSeatOr(String who, String seat, double x, double z) {
        return new Step(who, Do.SET, x, z, 0, "seat:" + seat);
    }

    /**
     * A GO step toward a seat; as with onSeat, the fallback point is the frame's origin.
     */
    static Step toSeat(String who, String seat) {
        return new Step(who, Do.GO, 0, 0, 0, "seat:" + seat);
    }


    /**
     * The seat a step refers to, or null.
     */
    static String seatOf(Step s) {
        // Only SET and GO steps carry seats; TO, CARRY and SWAP also use other, but for a role, so
        // they must return null here. Example: a GO with other "seat:a" returns "a", and a SET
        // with null other returns null.
        return s.what() != Do.SET && s.what() != Do.GO || s.other() == null
                || !s.other().startsWith("seat:")
                ? null : s.other().substring("seat:".length());
    }

    /**
     * Unlike GO, FLY keeps the height in the walk target, and the walk runs in flying mode.
     */
    static Step fly(String who, double x, double z, double up) {
        return new Step(who, Do.FLY, x, z, up, null);
    }

    /**
     * HOME has no coordinates of its own; point resolves it later from the arrival's last landing,
     * the foe's enemy or end spot, or the fight's spot for the role.
     */
    static Step spot(String who) {
        return new Step(who, Do.HOME, 0, 0, 0, null);
    }

    /**
     * Walks to a figure.
     */
    static Step to(String who, String other) {
        // step sends the figure to a point TALK away from the other figure, and both turn to face
        // each other when it arrives.
        return new Step(who, Do.TO, 0, 0, 0, other);
    }

    static Step lie(String who) {
        return new Step(who, Do.LIE, 0, 0, 0, null);
    }

    static Step kneel(String who) {
        return new Step(who, Do.KNEEL, 0, 0, 0, null);
    }

    static Step bow(String who) {
        return new Step(who, Do.BOW, 0, 0, 0, null);
    }

    /**
     * Stands up again.
     */
    static Step up(String who) {
        // UP clears the posture: posture(Do.UP) gives NONE, and step and guestStep pass it to pose
        // like any other posture.
        return new Step(who, Do.UP, 0, 0, 0, null);
    }

    /**
     * The role is this figure from now on.
     */
    static Step swap(String who, String into) {
        // For a guest, standing only changes the type it looks like; for any other role, the old
        // figure is hidden and into appears at the same place.
        return new Step(who, Do.SWAP, 0, 0, 0, into);
    }

    /**
     * standing hides the role; step plays a teleport effect and removes the figure.
     */
    static Step off(String who) {
        return new Step(who, Do.OFF, 0, 0, 0, null);
    }

    static Step perish(String who) {
        return new Step(who, Do.PERISH, 0, 0, 0, null);
    }

    /**
     * Looks through both opening and closing takes, so a role lying down in either one counts.
     */
    static boolean lies(SuperScenes.Scene s, String role) {
        return Stream.concat(s.opening.stream(), s.closing.stream()).anyMatch(t ->
                t.steps().stream().anyMatch(x -> x.what() == Do.LIE && x.who().equals(role)));
    }

    /**
     * In standing a carrier is placed like TO, beside the carried role; step makes the carried
     * figure ride the carrier once the walk ends.
     */
    static Step carry(String who, String carried) {
        return new Step(who, Do.CARRY, 0, 0, 0, carried);
    }

    /**
     * step rings out the role's fighting body if one exists, and standing hides the role
     * afterwards.
     */
    static Step ring(String who) {
        return new Step(who, Do.RING, 0, 0, 0, null);
    }

    /**
     * step removes the figure without any effect, and standing hides the role afterwards.
     */
    static Step merge(String who) {
        return new Step(who, Do.MERGE, 0, 0, 0, null);
    }

    /**
     * The effect is placed on the figure of role; x and z stay 0 and are not used while that
     * figure exists.
     */
    static Cue fx(Fx fx, String role) {
        return new Cue(fx, role, 0, 0);
    }

    /**
     * The effect is placed at a fixed frame point, with no figure attached.
     */
    static Cue fx(Fx fx, double x, double z) {
        return new Cue(fx, null, x, z);
    }

    /**
     * Sorts the varargs into steps and cues, keeping the order of each; any other object is
     * silently dropped. The lists are copied into unmodifiable ones, while the lines array is
     * stored as passed.
     */
    static Take take(int[] lines, Object... parts) {
        List<Step> steps = new ArrayList<>();
        List<Cue> cues = new ArrayList<>();
        for (Object p : parts) {
            if (p instanceof Step s) steps.add(s);
            else if (p instanceof Cue c) cues.add(c);
        }
        return new Take(List.copyOf(steps), lines, List.copyOf(cues));
    }

    /**
     * Varargs helper, so says() gives an empty array for a take with no lines.
     */
    static int[] says(int... lines) {
        return lines;
    }

    /**
     * A resolved position: how is SET, GO, FLY, HOME or TO, and other is the seat name (for
     * SET/GO/FLY) or the target role (for TO).
     */
    record Place(Do how, double x, double z, double up, String other) {}

    /**
     * shown tells whether the role's figure is in the world; place is null until a take has placed
     * it; type is the role whose look it has, which differs from the role only after a guest's
     * SWAP.
     */
    record State(boolean shown, Place place, String type, MomentPose.Posture posture) {}

    /**
     * Who stands where, after which takes.
     */
    static Map<String, State> standing(List<Take> takes, int k) {
        // First pass: every role any take mentions gets an entry, including SWAP targets (hidden
        // at first). A role is shown from the start unless its first step is a SET. Example from
        // selfTest: "vegeta" starts with set, so standing(t, 0) hides it, while "guest:goku"
        // starts with go and is shown with a null place.
        Map<String, State> out = new LinkedHashMap<>();
        for (Take t : takes) {
            for (Step s : t.steps()) {
                out.putIfAbsent(s.who(), new State(s.what() != Do.SET, null, s.who(), MomentPose.Posture.NONE));
                if (s.what() == Do.SWAP) out.putIfAbsent(s.other(), new State(false, null, s.other(), MomentPose.Posture.NONE));
            }
        }
        // Second pass replays only the first k takes (at most all of them), in order; later steps
        // overwrite earlier ones for the same role.
        for (int i = 0; i < Math.min(k, takes.size()); i++) {
            for (Step s : takes.get(i).steps()) {
                State was = out.get(s.who());
                switch (s.what()) {
                    // A move keeps the current posture, so a figure that bowed and then walks is
                    // still bowing (selfTest checks this with "kaio").
                    case SET, GO, FLY -> out.put(s.who(), new State(true,
                            new Place(s.what(), s.x(), s.z(), s.up(), seatOf(s)), was.type(), was.posture()));
                    case HOME -> out.put(s.who(), new State(true, new Place(Do.HOME, 0, 0, 0, null),
                            was.type(), was.posture()));
                    // CARRY is stored as TO toward the carried role, because the carrier ends up
                    // beside it.
                    case TO, CARRY -> out.put(s.who(), new State(true,
                            new Place(Do.TO, 0, 0, 0, s.other()), was.type(), was.posture()));
                    // Posture steps keep visibility and place; UP maps to NONE through posture.
                    case LIE, KNEEL, BOW, UP -> out.put(s.who(), new State(was.shown(),
                            was.place(), was.type(), posture(s.what())));
                    case SWAP -> {
                        // A guest keeps its own body and only takes on a new look, so it stays
                        // shown and its posture is cleared.
                        if (guest(s.who())) {
                            out.put(s.who(), new State(true, was.place(), s.other(), MomentPose.Posture.NONE));
                        } else {
                            // The old figure goes, the new one stands in its place.
                            out.put(s.who(), new State(false, was.place(), was.type(), MomentPose.Posture.NONE));
                            out.put(s.other(), new State(true, was.place(), s.other(), MomentPose.Posture.NONE));
                        }
                    }
                    // Hidden roles keep their last place, so a later SWAP or posture step still
                    // has a place to use.
                    case OFF, PERISH, RING, MERGE ->
                            out.put(s.who(), new State(false, was.place(), was.type(), MomentPose.Posture.NONE));
                    default -> {
                    }
                }
            }
        }
        return out;
    }

    /**
     * The position that a take puts on a role.
     */
    static MomentPose.Posture posture(Do what) {
        // Only LIE, KNEEL and BOW give a posture; UP and every movement or visibility step map to
        // NONE.
        return switch (what) {
            case LIE -> MomentPose.Posture.LIE;
            case KNEEL -> MomentPose.Posture.KNEEL;
            case BOW -> MomentPose.Posture.BOW;
            default -> MomentPose.Posture.NONE;
        };
    }

    /**
     * Whether one of the first k takes has darkened the sky.
     */
    static boolean darkAfter(List<Take> takes, int k) {
        // Example from selfTest: in p the DARK cue sits in the take at index 3, so darkAfter(p, 3)
        // is false and darkAfter(p, 4) and darkAfter(p, 5) are true, since k is capped at the list
        // size.
        for (int i = 0; i < Math.min(k, takes.size()); i++) {
            if (takes.get(i).cues().stream().anyMatch(c -> c.fx() == Fx.DARK)) return true;
        }
        return false;
    }

    /**
     * The lines said by the takes from {@code from} up to {@code to}.
     */
    static List<Integer> said(List<Take> takes, int from, int to) {
        List<Integer> out = new ArrayList<>();
        for (int i = Math.max(0, from); i < Math.min(to, takes.size()); i++) {
            for (int l : takes.get(i).lines()) out.add(l);
        }
        return out;
    }

    /**
     * Where the role was last put by the first k takes, or null.
     */
    static Place landing(List<Take> takes, int k, String role) {
        // The last SET, GO or FLY for the role wins. It is always returned as SET with height 0,
        // keeping only x, z and the seat, because a HOME step during an arrival walks back to this
        // ground point.
        Place out = null;
        for (int i = 0; i < Math.min(k, takes.size()); i++) {
            for (Step s : takes.get(i).steps()) {
                if (s.who().equals(role) && (s.what() == Do.SET || s.what() == Do.GO || s.what() == Do.FLY))
                    out = new Place(Do.SET, s.x(), s.z(), 0, seatOf(s));
            }
        }
        return out;
    }

    /**
     * && binds tighter than ||: the enemy waits whenever an arrival is playing, or before the
     * fight's first beat if the scene has an opening.
     */
    static boolean enemyWaits(boolean arrivalPlays, int beat, boolean hasOpening) {
        return arrivalPlays || beat < 1 && hasOpening;
    }

    /**
     * Clamps a saved take index into 0..size. Example: resumeAt(7, 4) is 4 (already played),
     * resumeAt(-1, 4) is 0, and resumeAt(2, 4) is 2.
     */
    static int resumeAt(int saved, int size) {
        return Math.max(0, Math.min(saved, size));
    }

    /**
     * Only a member who drives and does not follow another member plays the moment, so a party
     * plays it once.
     */
    static boolean plays(boolean drives, boolean followsAnother) {
        return drives && !followsAnother;
    }

    /**
     * The character behind a role, without prefix, universe and form.
     */
    static String character(String role) {
        // Strips the "foe:" (4 chars) or "guest:" (6 chars) prefix, then "saga_super_" or "saga_",
        // then a leading universe tag of "u" plus digits or "tk", and keeps the text before the
        // first underscore. Example: "foe:saga_super_pilaf" becomes "saga_super_pilaf", then
        // "pilaf"; "goku_ssj3" becomes "goku".
        String r = foe(role) ? role.substring(4) : guest(role) ? role.substring(6) : role;
        r = r.startsWith("saga_super_") ? r.substring(11) : r.startsWith("saga_") ? r.substring(5) : r;
        // Checked before the underscore cut, which would otherwise reduce this role to the same
        // character as plain goku roles.
        if (r.startsWith("goku_black")) return "black";
        r = r.replaceFirst("^(u\\d+|tk)_", "");
        int cut = r.indexOf('_');
        return cut < 0 ? r : r.substring(0, cut);
    }

    static boolean guest(String role) {
        return role.startsWith("guest:");
    }

    static boolean foe(String role) {
        return role.startsWith("foe:");
    }

    static String typeOf(String role) {
        // SuperScenes.TYPE wins over EXTRA; null when a role is in neither, which check reports as
        // a step without a figure.
        String t = SuperScenes.TYPE.get(role);
        return t != null ? t : EXTRA.get(role);
    }

    /**
     * A moment starts only for a player within this distance of its place.
     */
    static final double START = 24;

    /**
     * While the owner is farther than this from the frame's origin, the tick pushes run.next
     * forward, so the moment pauses without being stopped.
     */
    static final double AWAY = 40;

    /**
     * Base name under which SceneResume stores the next take to play; recorded also reads the tags
     * TAKT + "Quest" and TAKT + "Encounter".
     */
    static final String TAKT = "superTakt";

    /**
     * Tag put on a guest NPC while a moment directs it; free removes it again.
     */
    public static final String GUEST_TAG = "dmzsparking.moment";

    /**
     * Persistent-data key holding the quest that marked a guest, so stop and freeGuests can
     * release only the guests of one quest.
     */
    static final String GUEST_QUEST = "dmzsparking.momentQuest";

    /**
     * Entity type ids for roles outside SuperScenes.TYPE; typeOf falls back to this map, and the
     * "kaio" entry also lets worldHas find a figure already standing in the world.
     */
    static final Map<String, String> EXTRA = Map.of(
            "kaio", "dragonminez:master_kaiosama",
            "shenron", "dmzsparking:scene_shenron",
            "shenron_super", "dmzsparking:scene_super_shenron",
            "botamo_u6", "dmzsparking:saga_u6_botamo",
            "frost_u6", "dmzsparking:saga_u6_frost",
            "magetta_u6", "dmzsparking:saga_u6_magetta",
            "cabba_u6", "dmzsparking:saga_u6_cabba",
            "hit_u6", "dmzsparking:saga_hit");

    /**
     * Picks the scene's frame in one of three ways. A laid-out scene builds it from template
     * points, but only in the level keyed Level.f_46428_. A deck scene uses the fixed world axes
     * at its site (PartyGuests.SITE if the quest has none). Otherwise the origin is the enemy's
     * position or the site's spot in the same dimension, turned to face the player. Any null
     * result means no moment can play here.
     */
    private static Frame frame(ServerLevel level, ServerPlayer player,
                               SuperScenes.Scene s, Vec3 enemy) {
        if (s.laid != null) {
            return level.m_46472_() == Level.f_46428_ ? s.laid.frame(level, player) : null;
        }
        if (s.deck) {
            Encounters.Site site = Encounters.siteOf(s.quest);
            Vec3 spot = (site != null ? site : PartyGuests.SITE).spot(level, player);
            return spot != null && level.m_46472_() == Level.f_46428_ ? Frame.deck(spot) : null;
        }
        Vec3 origin = enemy;
        if (origin == null) {
            Encounters.Site site = Encounters.siteOf(s.quest);
            origin = site != null && site.dimension() == level.m_46472_() ? site.spot(level, player) : null;
        }
        return origin == null ? null : Frame.toward(origin, player.m_20182_());
    }

    /**
     * The frame point is snapped onto the ground by KaiCall.onTop first, and only then lifted by
     * up, so heights are measured from the surface.
     */
    private static Vec3 at(ServerLevel level, Run run, double x, double z, double up) {
        return KaiCall.onTop(level, run.frame.at(x, z, 0)).m_82520_(0, up, 0);
    }

    /**
     * A named seat from Sidelines wins over the frame point; without one this falls back to the
     * plain point.
     */
    private static Vec3 at(ServerLevel level, Run run, double x, double z, double up, String seat) {
        Vec3 on = Sidelines.at(level.m_46472_(), seat);
        return on != null ? on.m_82520_(0, up, 0) : at(level, run, x, z, up);
    }

    /**
     * Takes away another form of the same character standing near and returns where it stood,
     * so that only one of a character is seen at a time.
     */
    private static Vec3 formerBody(ServerLevel level, UUID owner, String role, Vec3 near) {
        // Guests have their own body and are never swapped out.
        if (guest(role)) return null;
        String who = character(role);
        Set<String> roles = new HashSet<>(SuperScenes.TYPE.keySet());
        roles.addAll(EXTRA.keySet());
        SuperScenes.TYPE.values().forEach(t -> roles.add("foe:" + t.substring(t.indexOf(':') + 1)));
        for (String other : roles) {
            boolean gt = GtRegie.handsOver(role, other);
            // film is true when either role belongs to SuperFilms, BuuArc's one-body list,
            // MovieRegie, or a GT hand-over; such scenes allow a foe and a non-foe form of one
            // character to replace each other.
            boolean film = SuperFilms.ROLES.contains(role) || SuperFilms.ROLES.contains(other)
                   || BuuArc.ONE_BODY.contains(role) || BuuArc.ONE_BODY.contains(other)
                   || gt
                   || MovieRegie.role(role) || MovieRegie.role(other);
            // Matches another role of the same character when neither is a foe, when GT hands
            // over, or in a film when at most one of them is a foe.
            if (!other.equals(role) && character(other).equals(who)
                    && (!foe(role) && !foe(other) || gt || film && (!foe(role) || !foe(other)))) {
                // Checks the fight's two body keys and the take key of the other role, and only a
                // figure within 48 blocks of the new spot counts.
                for (String k : List.of(SuperScenes.key(owner, other, false),
                        SuperScenes.key(owner, other, true), key(owner, other))) {
                    Entity e = ClassicScenes.figure(level, k);
                    if (e == null || e.m_20182_().m_82554_(near) > 48) continue;
                    Vec3 at = e.m_20182_();
                    // In a film, when the old figure already has the entity type the new role
                    // would spawn, the flash is skipped.
                    if (!film || !SaiyanScenes.typeId(e).equals(typeFor(role, List.of())))
                        SceneFx.changeAt(level, at);
                    ClassicScenes.removeFigure(level, k, false);
                    DMZSparking.LOGGER.info(
                            "[Story] {} turns into {} behind a flash at {} - one {} at a time.",
                            k, role, BlockPos.m_274446_(at).m_123344_(), who);
                    // Only the first match is removed, and its position is returned so the new
                    // form can appear there.
                    return at;
                }
            }
        }
        return null;
    }

    /**
     * A place of the scene: origin, the right hand and the way ahead.
     */
    record Frame(Vec3 origin, Vec3 right, Vec3 ahead) {
        /**
         * origin + right*x + ahead*z, then lifted by up. Example: origin (0,64,0), ahead (0,0,1),
         * right (-1,0,0): at(2, 3, 0) gives (-2,64,3).
         */
        Vec3 at(double x, double z, double up) {
            return origin.m_82549_(right.m_82490_(x))
                    .m_82549_(ahead.m_82490_(z))
                    .m_82520_(0, up, 0);
        }

        /**
         * ahead is the flat unit vector from the origin to the player, so z grows toward the
         * player and right is ahead turned a quarter on the horizontal plane.
         */
        static Frame toward(Vec3 origin, Vec3 player) {
            Vec3 flat = new Vec3(player.f_82479_ - origin.f_82479_, 0,
                    player.f_82481_ - origin.f_82481_);
            // If the player stands on the origin's vertical line, the squared length is near 0 and
            // normalising would fail, so +Z is used instead.
            Vec3 ahead = flat.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : flat.m_82541_();
            return new Frame(origin, new Vec3(-ahead.f_82481_, 0, ahead.f_82479_), ahead);
        }

        /**
         * On the deck the axes are the fixed X and Z of the world.
         */
        static Frame deck(Vec3 spot) {
            // The axes are not turned toward the player, so a deck scene always looks the same in
            // world terms.
            return new Frame(spot, new Vec3(1, 0, 0), new Vec3(0, 0, 1));
        }
    }

    /**
     * The live state of one playing moment for one owner. Openings are kept in RUNS and endings in
     * CLOSES; then being set marks an ending.
     */
    static final class Run {
        final String quest;
        /**
         * The quest key the moment was asked for, used to look up the attempt its progress is
         * saved under; it differs from quest when the caller passed a longer key.
         */
        String asked;
        final ResourceKey<Level> dimension;
        final Frame frame;
        final List<Take> takes;
        final List<SuperScenes.Line> lines;
        final SuperScenes.Fight fight;
        /**
         * Index of the next take to play; done when it reaches the size of takes.
         */
        int take;
        /**
         * Earliest game tick at which the next take or line may start; pauses push it forward.
         */
        long next;
        /**
         * Figure keys this run owns, shared with the Stay so that they outlive the run.
         */
        final Set<String> keys;
        final Set<UUID> props;
        /**
         * Entities given a posture; stop resets each of them to NONE.
         */
        final Set<UUID> posed = ConcurrentHashMap.newKeySet();
        /**
         * Ritual place to player, in SEATS order, filled by seats and cleared at take SEATS_UNTIL.
         */
        final Map<String, UUID> seats = new LinkedHashMap<>();
        /**
         * Last tick each seated player was seen charging ki; holds uses it.
         */
        final Map<UUID, Long> charged = new HashMap<>();
        /**
         * Ritual roles whose figure has stepped back for a player, so seats can walk them back
         * when the player leaves.
         */
        final Set<String> aside = new HashSet<>();
        boolean arrival;
        /**
         * Lines of the last played take waiting to be spoken; while not null, no new take plays.
         */
        List<Component> say;
        long played;
        /**
         * Figure keys walked by the current take; speak waits until none of them is walking.
         */
        final Set<String> movers = new HashSet<>();
        /**
         * Guest ids and their targets; speak also waits for these, see settled.
         */
        final Map<UUID, Vec3> going = new HashMap<>();
        /**
         * Cleanup for an ending; it runs once the last lines are handed out, or at once when the
         * ending breaks off or is replaced.
         */
        Runnable then;
        /**
         * The position an ending uses for foes and HOME steps.
         */
        Vec3 endAt;

        Run(String quest, ResourceKey<Level> dimension, Frame frame, List<Take> takes,
            List<SuperScenes.Line> lines, SuperScenes.Fight fight, int take, long next, Stay stay) {
            // keys and props are the Stay's own sets, not copies, so figures and props owned by
            // this run stay listed for letGo after the run ends.
            this.keys = stay.keys;
            this.props = stay.props;
            this.quest = quest;
            this.asked = quest;
            this.dimension = dimension;
            this.frame = frame;
            this.takes = takes;
            this.lines = lines;
            this.fight = fight;
            this.take = take;
            this.next = next;
        }

        /**
         * True once every take has been played, even if its lines are still waiting in say.
         */
        boolean done() {
            return take >= takes.size();
        }
    }

    /**
     * Figures and props kept for one player, for one quest in one dimension; stay swaps it out
     * when either changes.
     */
    static final class Stay {
        final String quest;
        final ResourceKey<Level> dimension;
        final Set<String> keys = ConcurrentHashMap.newKeySet();
        final Set<UUID> props = ConcurrentHashMap.newKeySet();

        Stay(String quest, ResourceKey<Level> dimension) {
            this.quest = quest;
            this.dimension = dimension;
        }
    }

    /**
     * Openings by owner; onServerTick drives them.
     */
    private static final Map<UUID, Run> RUNS = new ConcurrentHashMap<>();
    /**
     * Endings by owner; closings drives them, and they can run alongside an opening.
     */
    private static final Map<UUID, Run> CLOSES = new ConcurrentHashMap<>();
    /**
     * guest -> figure it turns to once it arrives.
     */
    private static final Map<UUID, UUID> FACING = new ConcurrentHashMap<>();

    /**
     * Distance at which a figure stops in front of the one it walks to.
     */
    static final double TALK = 2.5;
    /**
     * The Stay kept for each player across runs of the same quest.
     */
    private static final Map<UUID, Stay> STAYING = new ConcurrentHashMap<>();
    /**
     * Quest whose ending has started for each player, so closing starts it only once; tick drops
     * the entry when the player's quest changes.
     */
    private static final Map<UUID, String> CLOSED = new ConcurrentHashMap<>();
    /**
     * Per role, the model and texture its figure type shows, or an empty array when the type is
     * not a DBSagasEntity; filled by look.
     */
    private static final Map<String, String[]> LOOKS = new ConcurrentHashMap<>();

    private static Stay stay(MinecraftServer server, UUID o, String quest, ResourceKey<Level> dimension) {
        Stay s = STAYING.get(o);
        // A change of quest or dimension lets go of the old figures first, so they never pile up.
        if (s != null && (!s.quest.equals(quest) || s.dimension != dimension)) {
            // The figures of another quest or dimension are let go first.
            letGo(server, o);
            s = null;
        }
        // computeIfAbsent also covers the case where letGo has just removed the entry.
        return s != null ? s : STAYING.computeIfAbsent(o, k -> new Stay(quest, dimension));
    }

    static String key(UUID owner, String role) {
        // Colons in roles become underscores, so "foe:saga_beerus" gives owner +
        // ":super.take.foe_saga_beerus"; closing's cleanup and letGo undo this for foe roles with
        // replaceFirst("^foe_", "foe:").
        return owner + ":super.take." + role.replace(':', '_');
    }

    /**
     * Name of the attempt under which arrival moments save their progress, since an arrival has no
     * fight attempt.
     */
    static final String ARRIVAL = "ankunft";

    /**
     * Prefix of guest NPC ids: the role "guest:x" is played by the NPC whose id is PARTY + "x".
     */
    static final String PARTY = "dmzsparking_ship_";

    static boolean arrivalScene(String quest) {
        SuperScenes.Scene s = SuperScenes.scene(SuperScenes.id(quest));
        // An arrival scene waits for the player, is staged as a fight and has an opening to play.
        return s != null && s.waits && s.staged() && !s.opening.isEmpty();
    }

    static boolean arriving(UUID owner) {
        Run r = RUNS.get(owner);
        return r != null && r.arrival;
    }

    static boolean running(UUID owner) {
        return RUNS.containsKey(owner) || CLOSES.containsKey(owner);
    }

    static boolean endingPlays(UUID owner) {
        return CLOSES.containsKey(owner);
    }

    static boolean standIns(SuperScenes.Scene s) {
        // String.valueOf turns a null other into "null", so a SWAP without a target cannot throw
        // here.
        return s.opening.stream().anyMatch(t -> t.steps().stream().anyMatch(x ->
                foe(x.who()) || x.what() == Do.SWAP && foe(String.valueOf(x.other()))));
    }

    static String firstFoe(SuperScenes.Scene s) {
        for (Take t : s.opening) {
            for (Step x : t.steps()) {
                if (foe(x.who())) return x.who();
            }
        }
        return null;
    }

    /**
     * The figure key of the foe that waits once the opening has played, or null.
     */
    static String waiting(UUID controller, String quest) {
        // Starts from waitingFoe and follows SWAPs in take order to the form still shown once the
        // opening ends, so the key names the body actually standing.
        SuperScenes.Scene s = SuperScenes.scene(SuperScenes.id(quest));
        String role = s != null && s.waits ? waitingFoe(s) : null;
        if (role == null) {
            return null;
        }
        Map<String, State> end = standing(s.opening, s.opening.size());
        for (Take t : s.opening) {
            for (Step x : t.steps()) {
                if (x.what() == Do.SWAP && x.who().equals(role)
                        && end.containsKey(x.other()) && end.get(x.other()).shown()) role = x.other();
            }
        }
        return key(controller, role);
    }

    static String waitingFoe(SuperScenes.Scene s) {
        // Collects foe roles, including SWAP targets, in the order they first appear.
        List<String> foes = new ArrayList<>();
        for (Take t : s.opening) {
            for (Step x : t.steps()) {
                for (String r : x.what() == Do.SWAP ? List.of(x.who(), x.other()) : List.of(x.who())) {
                    if (foe(r) && !foes.contains(r)) foes.add(r);
                }
            }
        }
        Map<String, State> end = standing(s.opening, s.opening.size());
        for (String f : foes) {
            // The first foe still shown at the end of the opening waits; if none is shown, the
            // first foe is returned anyway.
            if (end.get(f) != null && end.get(f).shown()) return f;
        }
        return foes.isEmpty() ? null : foes.get(0);
    }


    private static boolean arrival(ServerPlayer player, String questKey, SuperScenes.Scene s, boolean pressed) {
        UUID o = player.m_20148_();
        ServerLevel level = player.m_284548_();
        Encounters.Site site = Encounters.siteOf(s.quest);
        // Plays only at the quest's site in the same dimension, with no fight running and the
        // quest neither accepted nor completed.
        if (site == null || site.dimension() != level.m_46472_()
                || SuperScenes.fightOf(o) != null || taken(player, questKey)) return false;
        // Only the member who controls the party's scenes starts an arrival.
        if (Stages.controllerOf(player) != player) return false;

        Frame frame = frame(level, player, s, null);
        if (frame == null) return false;
        // A bit in a stored phase value tells whether this arrival was already told; if set, the
        // whole opening counts as played.
        boolean told = (ClassicScenes.phase(player, SuperScenes.toldKey(s.quest))
                & SuperScenes.toldBit(s.quest)) != 0;
        int at = told ? s.opening.size()
                : resumeAt(SceneResume.saved(player, TAKT, s.quest, ARRIVAL), s.opening.size());

        // Arrival runs have no fight and speak the gather lines; the first take may play 10 ticks
        // later.
        Run run = new Run(s.quest, level.m_46472_(), frame, s.opening, s.gather, null, at,
                level.m_46467_() + 10, stay(player.f_8924_, o, s.quest, level.m_46472_()));
        run.arrival = true;
        run.asked = questKey;
        // With every take already played, only the waiting figure is rebuilt, and only if it is
        // gone and the player is within 64 blocks of the origin; rebuild at the full take count
        // places it where the opening left it.
        if (at >= s.opening.size()) {
            // Already played: only put the waiting figure back if it is gone.
            String w = waiting(o, s.quest);
            if (w != null && ClassicScenes.figure(level, w) == null
                    && player.m_20182_().m_82554_(frame.origin()) <= 64) {
                rebuild(level, player, run, List.of());
                DMZSparking.LOGGER.info(
                        "[Story] {} waits again for {} where the arrival moment left him ({}).",
                        w, player.m_36316_().getName(), s.quest);
            }
            return false;
        }
        // A fresh arrival needs the player within START of the frame's origin.
        if (player.m_20182_().m_82554_(frame.origin()) > START) return false;
        // Without a key press the player must stand or ride, indoors also on the site's floor.
        if (!pressed && (!player.m_20096_() && !player.m_20159_()
                || site.indoors() && Math.abs(player.m_20186_() - frame.origin().f_82480_) > 3)) {
            return false;
        }
        start(player, level, run, List.of());
        return true;
    }

    /**
     * A key press starts an arrival scene even off the ground, but never while a run is already
     * playing.
     */
    static boolean arriveOnPress(ServerPlayer controller, String questKey) {
        SuperScenes.Scene s = SuperScenes.scene(SuperScenes.id(questKey));
        return controller == null || s == null || !arrivalScene(s.quest)
            || RUNS.containsKey(controller.m_20148_())
            ? false : arrival(controller, questKey, s, true);
    }

    private static boolean taken(ServerPlayer player, String quest) {
        // Missing stats count as taken, so no arrival plays for a player whose data is not loaded.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return data == null || data.getPlayerQuestData() == null
            || data.getPlayerQuestData().isQuestAccepted(quest)
            || data.getPlayerQuestData().isQuestCompleted(quest);
    }


    static void begin(ServerPlayer player, String quest) {
        // Resets the saved take to 0 under the current attempt, so a new fight starts its opening
        // from the first take.
        SceneResume.save(player, TAKT, quest, SceneResume.attempt(player, quest), 0);
    }

    private static boolean recorded(ServerPlayer player, String quest, String attempt) {
        CompoundTag classic = ClassicScenes.classic(player);
        // An empty attempt never matches, and both the quest and the attempt must be the stored
        // ones.
        return !attempt.isEmpty()
            && quest.equals(classic.m_128461_(TAKT + "Quest"))
            && attempt.equals(classic.m_128461_(TAKT + "Encounter"));
    }

    static void fight(ServerPlayer player, ServerLevel level, SuperScenes.Scene s,
                      SuperScenes.Fight fight, List<LivingEntity> enemies) {
        // A fight's opening starts only after its first beat, and never over a running moment.
        if (s.opening.isEmpty() || fight.beat < 1 || RUNS.containsKey(player.m_20148_())) return;
        // Only resumes a moment that was begun for this very attempt of the fight.
        String attempt = SceneResume.attempt(player, s.quest);
        if (!recorded(player, s.quest, attempt)) return;
        // Resumes at the saved take; once every take has played, nothing starts.
        int at = resumeAt(SceneResume.saved(player, TAKT, s.quest, attempt), s.opening.size());
        if (at >= s.opening.size()) return;
        // The fight's enemy position is the frame origin here, so the takes are laid out around
        // the enemy.
        Frame frame = frame(level, player, s, fight.enemy);
        if (frame == null) return;
        start(player, level, new Run(s.quest, level.m_46472_(), frame, s.opening, s.gather,
                        fight, at, level.m_46467_() + 10,
                        stay(player.f_8924_, player.m_20148_(), s.quest, level.m_46472_())),
                enemies);
    }

    static void tick(ServerPlayer player, String questKey) {
        UUID o = player.m_20148_();
        String quest = SuperScenes.id(questKey);
        int saga = SuperScenes.saga(quest);
        // Sagas outside DIRECTED are skipped unless something is still staying for the player.
        if (!SuperScenes.DIRECTED.contains(saga) && !STAYING.containsKey(o)) return;
        Stay staying = STAYING.get(o);
        // Figures of an old quest are let go only when no opening or ending is playing.
        if (staying != null && !staying.quest.equals(quest)
            && !RUNS.containsKey(o) && !CLOSES.containsKey(o)) {
            letGo(player.f_8924_, o);
        }
        // Returning null from computeIfPresent drops the entry once the player's quest changes, so
        // that quest's ending can play again.
        CLOSED.computeIfPresent(o, (k, q) -> q.equals(quest) ? q : null);
        freeGuests(player, quest);

        SuperScenes.Scene s = SuperScenes.scene(quest);
        // Arrival scenes are handled by arrival and then return, whether or not it started one; a
        // scene being shown or an ending in progress holds them back.
        if (s != null && s.waits && s.staged() && !s.opening.isEmpty()
                && !RUNS.containsKey(o)) {
            if (!CLOSES.containsKey(o) && !ClassicScenes.showing(SuperScenes.show(player))) {
                arrival(player, questKey, s, false);
            }
            return;
        }
        // Staged scenes (fights) start through fight; here only talk scenes with an opening, and
        // only while the quest is open.
        if (s == null || s.opening.isEmpty() || s.staged() || RUNS.containsKey(o)) return;
        if (!open(player, questKey)) return;
        ServerLevel level = player.m_284548_();
        int at = resumeAt(SceneResume.saved(player, TAKT, s.quest, SceneResume.attempt(player, questKey)),
                s.opening.size());
        Frame frame = frame(level, player, s, null);
        if (frame == null) return;
        // A finished talk moment only restores the looks its takes gave the guests.
        if (at >= s.opening.size()) {
            keepLooks(level, o, frame, s);
            return;
        }
        // The player must be within START of the scene's centre, given in frame coordinates.
        if (player.m_20182_().m_82554_(frame.at(s.centre[0], s.centre[1], 0)) > START) return;
        Run run = new Run(s.quest, level.m_46472_(), frame, s.opening, s.open, null, at,
                level.m_46467_() + 10, stay(player.f_8924_, o, s.quest, level.m_46472_()));
        run.asked = questKey;
        start(player, level, run, List.of());
    }

    static void closing(ServerLevel level, ServerPlayer owner, SuperScenes.Scene s,
                        Vec3 at, long t0, List<SuperScenes.Line> lines) {
        UUID o = owner.m_20148_();
        // CLOSED.put returns the previous quest, so a second call for the same quest returns here
        // and the ending plays only once.
        if (s.closing.isEmpty() || s.quest.equals(CLOSED.put(o, s.quest))) return;
        Frame base = frame(level, owner, s, at);
        if (base == null) return;

        // Endings whose takes have no lines get the ending's lines spread over them.
        List<Take> takes = spoken(s.closing, lines.size());
        Run run = new Run(s.quest, level.m_46472_(), base, takes, lines, null, 0, t0,
                new Stay(s.quest, level.m_46472_()));
        // The cleanup reads each role back from its key and then keeps the figure, sends it off
        // through its exit (only in sagas above 0), or removes it.
        Runnable then = () -> {
            for (String k : run.keys) {
                Regie.Exit exit = s.exit(k.substring(k.indexOf(":super.take.")
                        + ":super.take.".length()).replaceFirst("^foe_", "foe:"));
                if (exit != null && Regie.stays(exit)) {
                    ClassicScenes.keep(level, k, o);
                } else if (exit != null && SuperScenes.saga(s.quest) > 0) {
                    ClassicScenes.exit(level, k, exit, owner.m_20182_());
                } else ClassicScenes.removeFigure(level, k, true);
            }
            removeProps(level, run);
            // Lights the sky again only if the ending darkened it and no opening is running to
            // keep it dark.
            if (darkAfter(s.closing, s.closing.size()) && !RUNS.containsKey(o)) {
                MomentNet.light(o);
            }
        };
        run.then = then;
        run.endAt = at;
        // The first take waits for ClassicScenes.delayNow after t0.
        run.next = t0 + ClassicScenes.delayNow();
        Run before = CLOSES.put(o, run);
        // A replaced ending cleans up at once, so its figures are not left behind.
        if (before != null && before.then != null) before.then.run();
        SaiyanScenes.logPlaceRule(level, owner,
                run.quest + " ending moment (" + s.closing.size() + " takes)", BlockPos.m_274446_(at),
                "the ending's lines in its takes, each after its movement", true,
                owner.m_20182_().m_82554_(at));
    }

    /**
     * Takes without any lines get the lines spread over them, one per take, the rest on the last.
     */
    static List<Take> spoken(List<Take> takes, int lines) {
        // Takes that already carry any lines are returned unchanged. Otherwise take i gets line i,
        // and the last take gets every remaining line. Example: 3 takes and 5 lines give [0], [1],
        // [2,3,4]; 3 takes and 1 line give [0], [], [].
        if (takes.stream().anyMatch(t -> t.lines().length > 0)) return takes;
        List<Take> out = new ArrayList<>();
        for (int i = 0; i < takes.size(); i++) {
            Take t = takes.get(i);
            int from = Math.min(i, lines);
            int to = i == takes.size() - 1 ? lines : Math.min(i + 1, lines);
            out.add(new Take(t.steps(), IntStream.range(from, to).toArray(), t.cues()));
        }
        return out;
    }

    static long estimate(List<Take> takes) {
        long t = 0;
        // 30 ticks before, 50 per line and 30 after each take. Example: a take with 2 lines counts
        // 160 ticks.
        for (Take k : takes) t += 30 + k.lines().length * 50L + 30;
        return t;
    }

    private static void closings(MinecraftServer server) {
        for (Map.Entry<UUID, Run> e : CLOSES.entrySet()) {
            UUID o = e.getKey();
            Run run = e.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(o);
            ServerLevel level = server.m_129880_(run.dimension);
            try {
                // With the owner gone or elsewhere, the ending is dropped and cleaned up right
                // away instead of playing on.
                if (player == null || level == null || player.m_9236_() != level) {
                    CLOSES.remove(o, run);
                    run.then.run();
                    continue;
                }
                long now = level.m_46467_();
                // While presenting holds or is paused, next is pushed forward one tick at a time,
                // so the ending resumes where it was.
                if (Present.holding(o) || Present.paused(o)) { run.next = Math.max(run.next, now + 1); continue; }
                if (run.say != null) {
                    // Once the last take's lines are out, the cleanup is scheduled at run.next,
                    // after the lines have been said.
                    if (speak(level, player, run, now) && run.done()) {
                        CLOSES.remove(o, run);
                        ClassicScenes.beat(o + ":super.take.close", run.next, run.then);
                    }
                    continue;
                }
                // In sagas above 0, a take waits while a shown scene's lines are queued or still
                // being read.
                if (!mayPlay(now, run.next,
                        readsFirst(run.quest) && ClassicScenes.showing(SuperScenes.show(player)),
                        readsFirst(run.quest) ? Present.readUntil(o) : 0)) continue;
                // Endings pass endAt, so foes and HOME steps use the ending's position.
                if (!run.done()) play(level, player, run, run.take++, run.endAt, List.of());
            } catch (RuntimeException broken) {
                DMZSparking.LOGGER.error(
                        "[Story] Super ending {} for {} stopped at take {}.",
                        run.quest, o, run.take, broken);
                // A broken ending is logged, its figures are cleared, and it is dropped so that it
                // may play again. The cleanup runs as a beat, so a cleanup that fails too is only
                // logged.
                CLOSES.remove(o, run);
                // Removing CLOSED lets closing start this ending again later.
                CLOSED.remove(o, run.quest);
                ClassicScenes.beat(o + ":super.take.close", 0L, run.then);
            }
        }
    }

    private static void facings(MinecraftServer server) {
        // Both ids are looked up in every level. The pair turns once the guest is not a
        // PathfinderMob or its navigation is done; the entry is also dropped when either entity is
        // gone.
        for (Map.Entry<UUID, UUID> f : FACING.entrySet()) {
            Entity g = null;
            Entity other = null;
            for (ServerLevel level : server.m_129785_()) {
                g = g == null ? level.m_8791_(f.getKey()) : g;
                other = other == null ? level.m_8791_(f.getValue()) : other;
            }
            if (g != null && other != null
                    && (!(g instanceof PathfinderMob mob) || mob.m_21573_().m_26571_())) {
                FACING.remove(f.getKey());
                faceEachOther(g, other);
            } else if (g == null || other == null) FACING.remove(f.getKey());
        }
    }

    static void faceEachOther(Entity a, Entity b) {
        if (a == null || b == null) return;
        // Whoever lies keeps lying as it is.
        if (!ClassicScenes.lying(a)) ClassicScenes.face(a, b.m_20182_());
        if (!ClassicScenes.lying(b)) ClassicScenes.face(b, a.m_20182_());
    }


    private static void start(ServerPlayer player, ServerLevel level, Run run, List<LivingEntity> enemies) {
        UUID o = player.m_20148_();
        // Registered before rebuild, so keyOf and the other lookups already see the run.
        RUNS.put(o, run);
        // Every fighter of the fight is left to the script until finish hands them back.
        if (run.fight != null) run.fight.scripted.addAll(run.fight.spots.keySet());
        // rebuild first puts the figures where the takes played so far left them, then hold quiets
        // the enemies.
        rebuild(level, player, run, enemies);
        hold(level, player, run);
        Vec3 c = run.frame.origin();
        // A resumed moment whose sky was already darkened starts dark.
        if (darkAfter(run.takes, run.take)) MomentNet.darken(player, c);
        // Logs whether the player is within AWAY of the place, with the distance.
        SaiyanScenes.logPlaceRule(level, player,
                run.quest + " moment from take " + (run.take + 1) + " of " + run.takes.size(),
                BlockPos.m_274446_(c), "player within " + START + " of its place",
                player.m_20182_().m_82554_(c) <= AWAY, player.m_20182_().m_82554_(c));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase works, and only when something is playing or waiting to turn.
        if (event.phase != TickEvent.Phase.END
                || RUNS.isEmpty() && CLOSES.isEmpty() && FACING.isEmpty()) {
            return;
        }
        net.minecraft.server.MinecraftServer server = event.getServer();
        closings(server);
        // Guests waiting to face someone are checked every tenth tick.
        if (server.m_129783_().m_46467_() % 10 == 0) facings(server);
        for (Map.Entry<UUID, Run> e : RUNS.entrySet()) {
            UUID o = e.getKey();
            Run run = e.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(o);
            ServerLevel level = server.m_129880_(run.dimension);
            try {
                // A run stops when its owner leaves, changes level, or its fight is no longer the
                // owner's current one.
                if (player == null || level == null || player.m_9236_() != level
                        || run.fight != null && SuperScenes.fightOf(o) != run.fight) {
                    stop(server, o, run);
                    continue;
                }
                long now = level.m_46467_();
                // During the ritual's takes, the places are updated every tenth tick.
                if (now % 10 == 0 && ritual(run)) seats(level, player, run, now);
                // Pausing pushes next forward; hold is renewed every 20 ticks so the enemies'
                // quiet time does not run out.
                if (Present.holding(o) || Present.paused(o) || player.m_20182_().m_82554_(run.frame.origin()) > AWAY) {
                    run.next = Math.max(run.next, now + 1);
                    if (now % 20 == 0) hold(level, player, run);
                    continue;
                }
                if (run.say != null) {
                    // When the last take's lines are out, finish runs at run.next through a beat,
                    // after the lines end.
                    if (speak(level, player, run, now) && run.done()) {
                        RUNS.remove(o, run);
                        ClassicScenes.beat(o + ":super.take.end", run.next, () -> finish(level, player, run));
                    }
                    continue;
                }
                if (!mayPlay(now, run.next,
                        readsFirst(run.quest) && ClassicScenes.showing(SuperScenes.show(player)),
                        readsFirst(run.quest) ? Present.readUntil(o) : 0)) continue;
                // take is raised before saving, so the saved value is the next take to play; a
                // restart does not replay this take and, since said(0, k) plus said(k, size)
                // covers every line once, loses none.
                int n = run.take++;
                SceneResume.save(player, TAKT, run.quest,
                        run.arrival ? ARRIVAL : SceneResume.attempt(player, run.asked), run.take);
                // The audience remembers the take too, so that any of them can resume it.
                for (ServerPlayer m : ClassicScenes.audience(level, run.frame.origin(), player)) {
                    if (m != player) SceneResume.save(m, TAKT, run.quest,
                            run.arrival ? ARRIVAL : SceneResume.attempt(m, run.asked), run.take);
                }
                // When take SEATS_UNTIL plays, the ritual's places are given up; run.take then
                // moves past the ritual range, so seats no longer runs.
                if (n == SEATS_UNTIL) {
                    run.seats.clear();
                    run.aside.clear();
                }
                play(level, player, run, n, null, enemiesOf(level, o, run));
                // hold is renewed with the fewer remaining takes.
                hold(level, player, run);
            } catch (RuntimeException broken) {
                DMZSparking.LOGGER.error("[Story] Super moment {} for {} stopped at take {}.",
                        run.quest, o, run.take, broken);
                stop(server, o, run);
            }
        }
    }

    /**
     * end is non-null only for endings, where it places foes and HOME steps.
     */
    private static void play(ServerLevel level, ServerPlayer owner, Run run, int n,
                             Vec3 end, List<LivingEntity> enemies) {
        Take t = run.takes.get(n);
        long now = level.m_46467_();
        List<Component> words = new ArrayList<>();
        for (int i : t.lines()) {
            // Indexes past the end of the line list are skipped.
            if (i < run.lines.size()) words.add(run.lines.get(i).shown());
        }
        // The lines wait until the movement of the take has settled.
        run.say = words;
        // played starts the IDLE count after which lines go out even if a figure is still moving.
        run.played = now;
        run.movers.clear();
        run.going.clear();
        // Steps run before cues, so a cue aimed at a role finds a figure this take has just
        // spawned.
        for (Step s : t.steps()) step(level, owner, run, s, end, enemies);
        for (Cue x : t.cues()) cue(level, owner, run, x, end, now);
        DMZSparking.LOGGER.info("[Story] Super moment {} for {}: take {} of {}.",
                run.quest, owner.m_36316_().getName(), n + 1, run.takes.size());
    }

    /**
     * @return true when the take's lines have been handed out.
     */
    private static boolean speak(ServerLevel level, ServerPlayer owner, Run run, long now) {
        // sayAt returns -1 while movement goes on, and then speak does nothing yet.
        if (sayAt(settled(level, run), run.played, now) < 0) return false;
        // The lines start AIR ticks from now, each LINE_GAP apart; ClassicScenes.lines returns the
        // tick from which next is counted.
        long t = now + AIR;
        if (!run.say.isEmpty())
            t = ClassicScenes.lines(SuperScenes.show(owner), level, run.frame.origin(), owner, t, LINE_GAP,
                    run.say.toArray(Component[]::new));
        // The next take waits AIR ticks more after that tick.
        run.next = t + AIR;
        run.say = null;
        run.movers.clear();
        run.going.clear();
        return true;
    }

    static boolean readsFirst(String quest) {
        // Only saga quests (saga above 0) make a take wait for reading.
        return SuperScenes.saga(quest) > 0;
    }

    static boolean mayPlay(long now, long next, boolean linesQueued, long readUntil) {
        // A take plays only once its tick has come, no lines are queued and Present.stillReads no
        // longer holds. selfTest checks, for example, that mayPlay(100, 100, false, 0) is true and
        // mayPlay(99, 100, false, 0) is false.
        return now >= next && !linesQueued && !Present.stillReads(readUntil, now);
    }

    /**
     * 200 ticks: the longest wait for movement before lines are said, and how long a ritual place
     * stays with a player after they stop charging.
     */
    static final long IDLE = 200;

    /**
     * @return the tick the lines start on, -1 while the movement is still going.
     */
    static long sayAt(boolean settled, long played, long now) {
        // Example: played 1000 and still moving: now 1100 gives -1, and now 1200 gives 1230,
        // because IDLE has run out.
        return !settled && now - played < IDLE ? -1 : now + AIR;
    }

    private static boolean settled(ServerLevel level, Run run) {
        for (String k : run.movers) {
            // Any figure this take walked by key that is still walking holds the lines.
            if (ClassicScenes.walking(k)) return false;
        }
        for (Map.Entry<UUID, Vec3> g : run.going.entrySet()) {
            Entity e = level.m_8791_(g.getKey());
            // A guest holds the lines only while its navigation is active and it is more than 1.5
            // from its target.
            if (e instanceof PathfinderMob mob && !mob.m_21573_().m_26571_()
                    && e.m_20182_().m_82554_(g.getValue()) > 1.5) return false;
        }
        return true;
    }

    /**
     * Puts every figure where the takes played so far have left it.
     */
    private static void rebuild(ServerLevel level, ServerPlayer owner, Run run, List<LivingEntity> enemies) {
        // Replays the state after run.take takes and applies it, so a resumed moment starts with
        // the right figures.
        for (Map.Entry<String, State> e : standing(run.takes, run.take).entrySet()) {
            String role = e.getKey();
            State st = e.getValue();

            if (guest(role)) {
                PathfinderMob g = guestOf(level, run, role);
                // A guest is touched only if the takes have placed it, posed it or given it
                // another look; otherwise it keeps doing what it was doing.
                if (g != null && (st.place() != null || st.posture() != MomentPose.Posture.NONE
                        || !st.type().equals(role))) {
                    mark(g, run.quest);
                    if (st.place() != null) {
                        Vec3 p = point(level, owner, run, st.place(), role, null, enemies);
                        if (p != null) {
                            // Navigation stops before the teleport so that the guest does not walk
                            // off again.
                            g.m_21573_().m_26573_();
                            g.m_7678_(p.f_82479_, p.f_82480_, p.f_82481_, g.m_146908_(), 0);
                        }
                    }
                    pose(run, g, st.posture(), true);
                    if (!st.type().equals(role)) look(level, g, st.type());
                }
                continue;
            }

            String k = keyOf(owner, run, role);
            // Hidden roles lose their figure; a role shown but never placed keeps whatever stands
            // there.
            if (!st.shown()) {
                ClassicScenes.removeFigure(level, k, false);
                continue;
            }
            if (st.place() == null) continue;

            Vec3 p = point(level, owner, run, st.place(), role, null, enemies);
            String type = typeFor(role, enemies);

            // A world figure is only posed; step and rebuild never spawn or move it.
            if (worldHas(level, run, role)) {
                pose(run, entityOf(level, owner, run, role), st.posture(), true);
            } else if (p != null && type != null) {
                // Any old figure under the key is removed first, so rebuilding twice never makes
                // two.
                ClassicScenes.removeFigure(level, k, false);
                Entity e2 = ClassicScenes.spawnFigure(level, type, p, run.frame.origin(), -1, k, false);
                if (e2 != null) {
                    own(run, k);
                    pose(run, e2, st.posture(), true);
                }
            }
        }
    }

    private static void step(ServerLevel level, ServerPlayer owner, Run run, Step s, Vec3 end,
                             List<LivingEntity> enemies) {
        String role = s.who();

        // A figure the world already has is only posed, never moved.
        if (worldHas(level, run, role)) {
            if (posture(s.what()) != MomentPose.Posture.NONE || s.what() == Do.UP)
                pose(run, entityOf(level, owner, run, role), posture(s.what()), false);
            return;
        }

        if (guest(role)) {
            guestStep(level, owner, run, s, end, enemies);
            return;
        }

        String k = keyOf(owner, run, role);
        Entity e = ClassicScenes.figure(level, k);
        // During an ending, moving a fighter's body takes it away from the fight's control.
        claim(owner, run, role, k, s.what());

        switch (s.what()) {
            case SET -> {
                Vec3 p = at(level, run, s.x(), s.z(), 0, seatOf(s));
                // In the first saga a figure already near walks to its place instead.
                if (e != null && SuperScenes.saga(run.quest) == 1 && e.m_20182_().m_82554_(p) <= 48) {
                    ClassicScenes.walk(level, k, p.m_82520_(0, s.up(), 0),
                            s.up() > 0 || e.m_20068_(), null);
                    run.movers.add(k);
                    own(run, k);
                    break;
                }
                String type = typeFor(role, enemies);
                ClassicScenes.removeFigure(level, k, false);
                // Removes another form of the same character nearby and returns where it stood.
                Vec3 was = formerBody(level, owner.m_20148_(), role, p);
                Entity born = type == null ? null : ClassicScenes.spawnFigure(level, type,
                        was != null ? was : end != null && foe(role) ? end : p, owner.m_20182_(), -1, k, false);
                // A figure born at its former form's spot walks to its place; a floating one does
                // not walk.
                if (born != null && was != null && s.up() <= 0) {
                    // Born where its former form stood, it walks to its place.
                    ClassicScenes.walk(level, k, p, false, null);
                    run.movers.add(k);
                }
                if (born != null) {
                    own(run, k);
                    if (s.up() > 0) {
                        // Gravity is turned off before the lift, so the figure stays at s.up()
                        // above its spawn point.
                        born.m_20242_(true);
                        born.m_6034_(born.m_20185_(), born.m_20186_() + s.up(), born.m_20189_());
                    }
                }
            }
            case GO, FLY -> {
                // GO and FLY do nothing when the figure does not exist yet.
                if (e != null) {
                    ClassicScenes.walk(level, k,
                            at(level, run, s.x(), s.z(), s.what() == Do.FLY ? s.up() : 0, seatOf(s)),
                            s.what() == Do.FLY, null);
                    run.movers.add(k);
                }
            }
            case HOME -> {
                // HOME is resolved through point and also walks in flying mode when the figure has
                // no gravity.
                Vec3 p = point(level, owner, run, new Place(Do.HOME, 0, 0, 0, null), role, end, enemies);
                if (e != null && p != null) {
                    ClassicScenes.walk(level, k, p, e.m_20068_(), null);
                    run.movers.add(k);
                }
            }
            case TO -> {
                Entity other = entityOf(level, owner, run, s.other());
                if (e != null && other != null) {
                    // Stops TALK short of the other figure, and both turn to face each other once
                    // there.
                    ClassicScenes.walk(level, k,
                            ClassicScenes.away(other.m_20182_(), e.m_20182_(), -TALK),
                            false, () -> faceEachOther(e, other));
                    run.movers.add(k);
                }
            }
            case CARRY -> {
                Entity load = entityOf(level, owner, run, s.other());
                // If the carried role has no take figure, its fight body is used.
                load = load != null ? load
                        : ClassicScenes.figure(level, SuperScenes.key(owner.m_20148_(), s.other(), true));
                if (e != null && load != null) {
                    Entity carried = load;
                    // Once there, the carried one rides on the carrier.
                    ClassicScenes.walk(level, k, ClassicScenes.away(carried.m_20182_(), e.m_20182_(), -1.0),
                            e.m_20068_(), () -> {
                                Entity by = ClassicScenes.figure(level, k);
                                if (by != null && carried.m_6084_()) carried.m_7998_(by, true);
                            });
                    run.movers.add(k);
                }
            }
            case RING -> {
                // Rings out the fighting body if there is one, else the take's figure.
                String body = ClassicScenes.figure(level, SuperScenes.key(owner.m_20148_(), role, true)) != null
                        ? SuperScenes.key(owner.m_20148_(), role, true)
                        : ClassicScenes.figure(level, SuperScenes.key(owner.m_20148_(), role, false)) != null
                                ? SuperScenes.key(owner.m_20148_(), role, false) : k;
                TopArc.ringOut(level, owner, body, run.frame.origin(), false);
            }
            case MERGE -> ClassicScenes.removeFigure(level, k, false);
            case LIE, KNEEL, BOW, UP -> pose(run, e, posture(s.what()), false);
            case SWAP -> {
                // Without an existing figure there is no position, and the SWAP does nothing.
                Vec3 p = e == null ? null : e.m_20182_();
                if (p != null) {
                    ClassicScenes.removeFigure(level, k, false);
                    String into = keyOf(owner, run, s.other());
                    // The new form uses keyOf for its own role, so a fight body key is reused when
                    // the fight has that role.
                    Entity born = ClassicScenes.spawnFigure(level,
                            typeFor(s.other(), enemies), p, owner.m_20182_(), -1, into, false);
                    if (born != null) {
                        own(run, into);
                        SceneFx.change(level, born);
                    } else {
                        SceneFx.changeAt(level, p);
                    }
                }
            }
            case OFF -> {
                SceneFx.teleportOut(level, e);
                ClassicScenes.removeFigure(level, k, false);
            }
            // The key is passed on; SceneFx.perish finds the figure itself.
            case PERISH -> SceneFx.perish(level, k);
            default -> {
            }
        }
    }

    /**
     * During an ending, a fighter the take moves is left to the script, not to the fight.
     */
    private static void claim(ServerPlayer owner, Run run, String role, String k, Do what) {
        // Only endings (then set) of sagas above 0 with a live fight claim fighters, and SET and
        // SWAP do not claim.
        SuperScenes.Fight f = SuperScenes.fightOf(owner.m_20148_());
        if (run.then == null || f == null || SuperScenes.saga(run.quest) <= 0
                || what == Do.SET || what == Do.SWAP) return;
        // Only a key that is one of the fight's two body keys marks the role as scripted.
        if (k.equals(SuperScenes.key(owner.m_20148_(), role, false))
                || k.equals(SuperScenes.key(owner.m_20148_(), role, true))) f.scripted.add(role);
    }

    private static void guestStep(ServerLevel level, ServerPlayer owner, Run run, Step s, Vec3 end,
                                  List<LivingEntity> enemies) {
        PathfinderMob g = guestOf(level, run, s.who());
        // A guest NPC not found near the frame's origin is skipped.
        if (g == null) return;
        // Marks the guest as held by this quest, so freeGuests and stop can find and release it.
        mark(g, run.quest);
        switch (s.what()) {
            case SET -> {
                // Guest points skip the ground snap and seats, using the plain frame point at
                // height 0.
                Vec3 p = run.frame.at(s.x(), s.z(), 0);
                g.m_21573_().m_26573_();
                g.m_7678_(p.f_82479_, p.f_82480_, p.f_82481_, g.m_146908_(), 0);
            }
            case GO, FLY -> {
                Vec3 p = run.frame.at(s.x(), s.z(), 0);
                // Guests walk at speed 0.7 through their navigation; going lets settled wait for
                // them.
                g.m_21573_().m_26519_(p.f_82479_, p.f_82480_, p.f_82481_, 0.7);
                run.going.put(g.m_20148_(), p);
            }
            case TO -> {
                Entity other = entityOf(level, owner, run, s.other());
                if (other != null) {
                    Vec3 p = ClassicScenes.away(other.m_20182_(), g.m_20182_(), -TALK);
                    // Speed 0.8; FACING turns guest and target toward each other once the guest's
                    // navigation is done.
                    g.m_21573_().m_26519_(p.f_82479_, p.f_82480_, p.f_82481_, 0.8);
                    run.going.put(g.m_20148_(), p);
                    FACING.put(g.m_20148_(), other.m_20148_());
                }
            }
            case LIE -> {
                // Navigation stops first, so the guest does not walk away lying down.
                g.m_21573_().m_26573_();
                pose(run, g, MomentPose.Posture.LIE, false);
            }
            case KNEEL, BOW, UP -> pose(run, g, posture(s.what()), false);
            case SWAP -> {
                // The guest keeps its own body; only its model and texture change.
                SceneFx.changeAt(level, g.m_20182_());
                look(level, g, s.other());
            }
            default -> {
            }
        }
    }

    private static void cue(ServerLevel level, ServerPlayer owner, Run run, Cue c, Vec3 end, long now) {
        Entity who = c.at() == null ? null : entityOf(level, owner, run, c.at());
        // Position: the cue's figure, else the ending's end for a foe role, else the frame point
        // x, z.
        Vec3 p = who != null ? who.m_20182_()
                : c.at() != null && foe(c.at()) && end != null ? end : run.frame.at(c.x(), c.z(), 0);
        // Beat key shared by this owner's effects.
        String fx = owner.m_20148_() + ":super.take.fx";

        // TopArc gets the first chance at every cue, and a cue it handles stops here.
        if (TopArc.cue(level, owner, c.fx(), who, p, run.props)) return;
        switch (c.fx()) {
            case FLASH -> {
                // The dragon roles get only a sound; any other role teleports in with an effect.
                if ("shenron".equals(c.at()) || "shenron_super".equals(c.at())) {
                    level.m_6263_(null, p.f_82479_, p.f_82480_, p.f_82481_,
                            MainSounds.SHENRON.get(), SoundSource.AMBIENT, 1.5F, 1.0F);
                } else SceneFx.teleportIn(level, who);
            }
            case SPLASH -> {
                // Eight beats 10 ticks apart; each raises two columns of particles 47 below and 35
                // to each side along Z, 24 high in steps of 2.
                for (int i = 0; i < 8; i++) {
                    long when = now + i * 10L;
                    ClassicScenes.beat(fx, when, () -> {
                        for (int side : new int[]{-1, 1}) {
                            Vec3 w = p.m_82520_(0, -47, 35 * side);
                            for (int py = 0; py < 24; py += 2) {
                                level.m_8767_(ParticleTypes.f_123769_, w.f_82479_, w.f_82480_ + py, w.f_82481_,
                                        30, 6.0, 0.6, 2.0, 0.2);
                            }
                        }
                        level.m_6263_(null, p.f_82479_, p.f_82480_, p.f_82481_,
                                SoundEvents.f_11917_, SoundSource.AMBIENT, 1.5F, 0.6F);
                    });
                }
            }
            case AURA -> SceneFx.anger(level, who, 80, ANGER_PURPLE);
            case RED_LIGHT -> {
                // A red column that grows higher with every beat.
                for (int i = 0; i < 10; i++) {
                    int h = 6 + i * 3;
                    ClassicScenes.beat(fx, now + i * 10L, () -> {
                        for (int py = 0; py < h; py++) {
                            level.m_8767_(RITUAL, p.f_82479_, p.f_82480_ + py * 0.8, p.f_82481_,
                                    4, 1.6, 0.3, 1.6, 0);
                        }
                    });
                }
                level.m_6263_(null, p.f_82479_, p.f_82480_, p.f_82481_,
                        MainSounds.KI_CHARGE_LOOP.get(), SoundSource.AMBIENT, 1.4F, 0.6F);
            }
            // BALLS rings the balls wide at ground level; BOWL puts them close together 3.45 up.
            case BALLS -> balls(level, owner, run, p, 1.6, 0.35);
            case BOWL -> balls(level, owner, run, p, 0.28, 3.45);
            case BALLS_GO -> {
                // Seven trails rise from the spots where the balls stood, and then the props are
                // removed.
                for (int i = 0; i < 7; i++) {
                    double a = Math.PI * 2 * i / 7.0;
                    level.m_8767_(MainParticles.KI_TRAIL.get(), p.f_82479_ + Math.cos(a) * 1.6,
                            p.f_82480_ + 0.8, p.f_82481_ + Math.sin(a) * 1.6, 12, 0.1, 2.0, 0.1, 0.4);
                }
                removeProps(level, run);
            }
            case DARK -> {
                // Darkening covers the frame's origin, whatever the cue's spot.
                MomentNet.darken(owner, run.frame.origin());
                level.m_6263_(null, p.f_82479_, p.f_82480_, p.f_82481_,
                        MainSounds.DRAGONBALLS.get(), SoundSource.AMBIENT, 1.2F, 1.0F);
            }
            case SLAP -> {
                MomentNet.slap(who);
                level.m_6263_(null, p.f_82479_, p.f_82480_, p.f_82481_,
                        MainSounds.CRITICO1.get(), SoundSource.NEUTRAL, 1.2F, 1.2F);
            }
            case ORB -> {
                SceneFx.anger(level, who, 120, 16759620);
                level.m_6263_(null, p.f_82479_, p.f_82480_, p.f_82481_,
                        MainSounds.KI_SPIRITBOMB_CHARGE.get(), SoundSource.HOSTILE, 1.2F, 1.0F);
            }
            case CRATE -> {
                // The chest starts from the deck's spot moved by the cue's x, z; without a deck
                // spot it uses the cue's position.
                Vec3 terrace = PartyGuests.SITE.spot(level, owner);
                crate(level, owner, run, terrace == null ? p : terrace.m_82520_(c.x(), 0, c.z()));
            }
            case LANDING -> {
                level.m_6263_(null, p.f_82479_, p.f_82480_ + 20, p.f_82481_,
                        MainSounds.VEHICLE_FRIEZA_CAPSULE_ENGINE.get(), SoundSource.AMBIENT, 2.0F, 0.8F);
                // The engine sounds 20 up at once; the dust and landing sound follow 80 ticks
                // later.
                ClassicScenes.beat(fx, now + 80, () -> {
                    far(level, MainParticles.DUST.get(), p.m_82520_(0, 0.5, 0), 60, 4.0, 0.5, 4.0);
                    level.m_6263_(null, p.f_82479_, p.f_82480_, p.f_82481_,
                            MainSounds.VEHICLE_FRIEZA_CAPSULE_LAND.get(), SoundSource.AMBIENT, 2.0F, 1.0F);
                });
            }
            case RAGE -> SceneFx.anger(level, who, 80, RAGE_GOLD);
            case POTARA -> level.m_6263_(null, p.f_82479_, p.f_82480_, p.f_82481_,
                    MainSounds.FUSION.get(), SoundSource.HOSTILE, 1.4F, 1.0F);
            case PERISH -> {
                // Perish only if the role's figure exists.
                if (who != null) SceneFx.perish(level, keyOf(owner, run, c.at()));
            }
            case ERASE -> {
                // ERASE_WHITE sets the whiteness; after ERASE_WHITE + 40 ticks, 68 in all, it is
                // set back to 0.
                SuperScenes.white(level, owner, p, ERASE_WHITE);
                ClassicScenes.beat(fx + ".erase", now + ERASE_WHITE + 40L, () ->
                        SuperScenes.white(level, owner, p, 0));
            }
            case GROW -> SceneFx.grow(level, who);
            case BURST -> SceneFx.blast(level, p, 3.0);
            case BEAM -> {
                // Aims at the first foe figure this run owns.
                String aim = run.keys.stream()
                        .filter(k -> k.startsWith(owner.m_20148_() + ":super.take.foe_"))
                        .findFirst().orElse(null);
                Entity target = aim == null ? null : ClassicScenes.figure(level, aim);
                // When the target is not living or the kamehameha cast fails, a plain blast is
                // drawn from chest height to the target.
                if (who != null && target != null
                        && (!(target instanceof LivingEntity l)
                        || !SceneTechnique.cast(who, l,
                        DBSagasEntity.KiSkillType.KAMEHAMEHA.getId(), -1, 0, 0, null))) {
                    SuperScenes.blast(level, who.m_20182_().m_82520_(0, 1.4, 0),
                            target.m_20182_().m_82520_(0, 1, 0));
                }
                // The foe that was hit perishes a moment later.
                if (aim != null) ClassicScenes.beat(fx + ".beam", now + 20, () -> SceneFx.perish(level, aim));
            }
            case ABSORB -> {
                if (who != null) {
                    // A green-white flash and a change effect play before the absorbed figure is
                    // removed.
                    SceneFx.flash(level, who, 0xC8FFC8, 2.0);
                    SceneFx.changeAt(level, who.m_20182_());
                    ClassicScenes.removeFigure(level, keyOf(owner, run, c.at()), false);
                }
            }
            default -> {
            }
        }
    }

    private static void finish(ServerLevel level, ServerPlayer owner, Run run) {
        if (run.fight != null) {
            // The fighters go on from where the moment left them.
            for (String f : List.copyOf(run.fight.spots.keySet())) {
                Entity e = ClassicScenes.figure(level, SuperScenes.key(owner.m_20148_(), f, false));
                if (e != null) run.fight.spots.put(f, e.m_20182_());
            }
            run.fight.scripted.removeAll(run.fight.spots.keySet());
            for (String k : List.copyOf(run.keys)) {
                if (k.startsWith(owner.m_20148_() + ":super.take.foe_")) {
                    ClassicScenes.removeFigure(level, k, false);
                    run.keys.remove(k);
                }
            }
        }
        unhold(level, owner.m_20148_(), run);
        // Any darkening is lifted once the opening ends.
        MomentNet.light(owner.m_20148_());
        if (run.arrival) {
            String told = SuperScenes.toldKey(run.quest);
            // Sets the told bit, so arrival treats this opening as played from now on.
            ClassicScenes.setPhase(owner, told,
                    ClassicScenes.phase(owner, told) | SuperScenes.toldBit(run.quest));
            String w = waiting(owner.m_20148_(), run.quest);
            Entity e = w == null ? null : ClassicScenes.figure(level, w);
            SaiyanScenes.logPlaceRule(level, owner, run.quest + " arrival moment played - " +
                    (e == null ? "nobody" : w) + " waits for the click",
                    e == null ? BlockPos.m_274446_(run.frame.origin()) : e.m_20183_(),
                    "the one who waits stands", e != null,
                    e == null ? -1 : owner.m_20182_().m_82554_(e.m_20182_()));
        }
        DMZSparking.LOGGER.info("[Story] Super moment {} for {} played - the {} goes on.",
                run.quest, owner.m_36316_().getName(),
                run.arrival ? "wait for the click" : run.fight != null ? "fight" : "talk");
    }


    /**
     * Breaks a moment off and clears everything it put into the world.
     */
    private static void stop(MinecraftServer server, UUID o, Run run) {
        // The run is removed only if it is still the one registered.
        RUNS.remove(o, run);
        MomentNet.light(o);
        ServerLevel level = server.m_129880_(run.dimension);
        // Without the level nothing in it can be cleared; only the entry and the sky are reset.
        if (level == null) return;
        // Every posed entity goes back to NONE, because removing its figure does not cover guests
        // and world figures.
        for (UUID id : run.posed) MomentNet.hold(level.m_8791_(id), MomentPose.Posture.NONE, false);
        for (String k : run.keys) ClassicScenes.removeFigure(level, k, false);
        removeProps(level, run);
        if (run.fight != null) run.fight.scripted.removeAll(run.fight.spots.keySet());
        unhold(level, o, run);
        // Guests within 160 of the origin that this quest marked are set free.
        for (Entity e : guests(level, run.frame.origin())) {
            if (run.quest.equals(e.getPersistentData().m_128461_(GUEST_QUEST))) free(e);
        }
    }

    /**
     * Lets go of the figures and props kept for a player: they stay, leave or are removed.
     */
    private static void letGo(MinecraftServer server, UUID o) {
        // Removing the Stay first means a second call finds nothing and does nothing.
        Stay s = STAYING.remove(o);
        ServerLevel level = s == null || server == null ? null : server.m_129880_(s.dimension);
        if (level == null) return;
        SuperScenes.Scene scene = SuperScenes.scene(s.quest);
        for (String k : s.keys) {
            // Reads the role back from the figure key, so the scene's exit for it can be found.
            String role = k.substring(k.indexOf(":super.take.") + ":super.take.".length())
                    .replaceFirst("^foe_", "foe:");
            Regie.Exit exit = scene == null ? null : scene.exit(role);
            // Figures whose exit stays are kept; in sagas above 0 the others leave toward the
            // player if still in that level, else from where they stand; the rest are removed.
            if (exit != null && Regie.stays(exit)) ClassicScenes.keep(level, k, o);
            else if (exit != null && SuperScenes.saga(s.quest) > 0) {
                ServerPlayer near = server.m_6846_().m_11259_(o);
                Entity e = ClassicScenes.figure(level, k);
                ClassicScenes.exit(level, k, exit, near != null && near.m_9236_() == level
                        ? near.m_20182_() : e == null ? Vec3.f_82478_ : e.m_20182_());
            } else ClassicScenes.removeFigure(level, k, true);
        }
        // Every prop entity recorded for the player is discarded.
        for (UUID id : s.props) {
            Entity e = level.m_8791_(id);
            if (e != null) e.m_146870_();
        }
    }

    /**
     * Frees guests held by another quest's moment.
     */
    private static void freeGuests(ServerPlayer player, String quest) {
        SuperScenes.Scene s = SuperScenes.scene(quest);
        Set<String> mine = new HashSet<>();
        // Guests the current quest's opening uses are never freed here.
        if (s != null) {
            for (Take t : s.opening) t.steps().forEach(x -> mine.add(x.who()));
        }
        // Looks 160 blocks around the player for guest NPCs carrying GUEST_TAG.
        for (Entity e : player.m_284548_().m_6443_(QuestNPCEntity.class,
                player.m_20191_().m_82400_(160),
                x -> x.m_19880_().contains(GUEST_TAG))) {
            String was = e.getPersistentData().m_128461_(GUEST_QUEST);
            // Only guests marked by another quest, not used by this quest's opening, and only
            // while no opening plays for the player.
            if (!was.equals(quest) && !mine.contains("guest:" + ((QuestNPCEntity) e).getNpcId()
                    .substring(PARTY.length())) && !RUNS.containsKey(player.m_20148_())) {
                free(e);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID o = event.getEntity().m_20148_();
        Run run = RUNS.get(o);
        // An opening is stopped and cleared, an ending's cleanup runs at once, and the kept
        // figures are let go.
        if (run != null && event.getEntity().m_20194_() != null)
            stop(event.getEntity().m_20194_(), o, run);
        Run closing = CLOSES.remove(o);
        if (closing != null) closing.then.run();
        letGo(event.getEntity().m_20194_(), o);
        // The ending of the quest may play again after the next login.
        CLOSED.remove(o);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        UUID o = event.getEntity().m_20148_();
        Run run = RUNS.get(o);
        // Endings are not touched here: closings drops one whose owner is in another level on its
        // next tick.
        if (run != null && event.getEntity().m_20194_() != null)
            stop(event.getEntity().m_20194_(), o, run);
        letGo(event.getEntity().m_20194_(), o);
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Only the maps are cleared; the world they pointed into is gone with the server.
        RUNS.clear();
        CLOSES.clear();
        FACING.clear();
        STAYING.clear();
        CLOSED.clear();
    }

    private static void pose(Run run, Entity e, MomentPose.Posture p, boolean atOnce) {
        if (e == null) return;
        // Only real postures are recorded; stop resets every recorded entity to NONE.
        if (p != MomentPose.Posture.NONE) run.posed.add(e.m_20148_());
        MomentNet.hold(e, p, atOnce);
    }

    /**
     * The key of a role's figure: an ending or an arrival reuses a fighter already standing.
     */
    private static String keyOf(ServerPlayer owner, Run run, String role) {
        // An arrival or an ending reuses a fighter's non-fight body key when that figure stands in
        // the owner's level.
        if (run.fight == null && (run.arrival || run.then != null) && owner.m_9236_() instanceof ServerLevel level
                && ClassicScenes.figure(level, SuperScenes.key(owner.m_20148_(), role, false)) != null)
            return SuperScenes.key(owner.m_20148_(), role, false);
        // An ending also reuses a fight body key when that figure stands.
        if (run.fight == null && run.then != null && owner.m_9236_() instanceof ServerLevel here
                && ClassicScenes.figure(here, SuperScenes.key(owner.m_20148_(), role, true)) != null)
            return SuperScenes.key(owner.m_20148_(), role, true);
        // During a fight, the fight's own roles use their body key; every other role gets a take
        // key.
        return run.fight != null && run.fight.spots.containsKey(role)
                ? SuperScenes.key(owner.m_20148_(), role, false) : key(owner.m_20148_(), role);
    }

    private static void own(Run run, String key) {
        // Only take keys are owned, so fight bodies are never removed or let go by this run.
        if (key.contains(":super.take.")) run.keys.add(key);
    }

    private static String typeFor(String role, List<LivingEntity> enemies) {
        if (foe(role)) {
            for (LivingEntity e : enemies) {
                if (SaiyanScenes.typeId(e).endsWith(":" + role.substring(4))) return SaiyanScenes.typeId(e);
            }
            String path = ":" + role.substring(4);
            // Otherwise any TYPE value with that path, else the id "dmzsparking" + ":" + path.
            return SuperScenes.TYPE.values().stream().filter(t -> t.endsWith(path)).findFirst()
                    .orElse("dmzsparking" + path);
        }
        return typeOf(role);
    }

    private static boolean worldHas(ServerLevel level, Run run, String role) {
        // Only kaio can already stand in the world; one within 48 of the origin with the EXTRA
        // type is used instead of spawning.
        return "kaio".equals(role) && SaiyanScenes.near(level, run.frame.origin(), EXTRA.get("kaio"), 48) != null;
    }

    private static Entity entityOf(ServerLevel level, ServerPlayer owner, Run run, String role) {
        if (guest(role)) return guestOf(level, run, role);
        if ("kaio".equals(role) && worldHas(level, run, role))
            return SaiyanScenes.near(level, run.frame.origin(), EXTRA.get("kaio"), 48);
        return ClassicScenes.figure(level, keyOf(owner, run, role));
    }

    private static Vec3 point(ServerLevel level, ServerPlayer owner, Run run, Place pl, String role, Vec3 end,
                              List<LivingEntity> enemies) {
        switch (pl.how()) {
            case HOME -> {
                // During an arrival HOME means where the role last landed in the takes played so
                // far, or null if it never did.
                if (run.fight == null && run.arrival) {
                    Place down = landing(run.takes, run.take, role);
                    return down == null ? null : at(level, run, down.x(), down.z(), 0, down.other());
                }
                if (foe(role)) {
                    // A foe's home is the ending's end, else its enemy's position, else the
                    // frame's origin.
                    if (end != null) return end;
                    for (LivingEntity e : enemies) {
                        if (SaiyanScenes.typeId(e).endsWith(":" + role.substring(4))) return e.m_20182_();
                    }
                    return run.frame.origin();
                }
                // Other roles go home only during a fight, to their fight spot.
                return run.fight == null ? null : run.fight.spots.get(role);
            }
            case TO -> {
                Entity other = entityOf(level, owner, run, pl.other());
                return other == null ? null : other.m_20182_();
            }
            default -> {
                // SET, GO and FLY places are frame points, or seats when named.
                return at(level, run, pl.x(), pl.z(), pl.up(), pl.other());
            }
        }
    }

    /**
     * Keeps the fight's enemies quiet while the moment plays, hidden if stand-ins play them.
     */
    private static void hold(ServerLevel level, ServerPlayer owner, Run run) {
        if (run.fight == null) return;
        // The quiet lasts the remaining takes plus two, a TAKE each. Example: 6 takes with take 2
        // next gives (6 - 2 + 2) * 100 = 600 ticks.
        long until = level.m_46467_() + (run.takes.size() - run.take + 2) * (long) TAKE;
        // Any foe step in the whole run counts, so the enemies stay hidden for the entire moment.
        boolean standIns = run.takes.stream().anyMatch(t -> t.steps().stream().anyMatch(s -> foe(s.who())));
        for (LivingEntity e : enemiesOf(level, owner.m_20148_(), run)) {
            ClassicScenes.holdWhileSpeaking(e, until);
            if (standIns) e.m_6842_(true);
        }
    }

    private static void unhold(ServerLevel level, UUID owner, Run run) {
        if (run.fight == null) return;
        for (LivingEntity e : enemiesOf(level, owner, run)) {
            // Makes the enemies visible again and releases their hold.
            e.m_6842_(false);
            ClassicScenes.release(e);
        }
    }

    private static List<LivingEntity> enemiesOf(ServerLevel level, UUID owner, Run run) {
        if (run.fight == null) return List.of();
        List<LivingEntity> out = new ArrayList<>();
        String o = owner.toString();
        Vec3 c = run.frame.origin();
        // Living entities within 96 of the origin whose quest key maps to this run's quest and
        // whose scene owner is this owner.
        for (Entity e : level.m_6249_((Entity) null, new AABB(c, c).m_82400_(96),
                x -> x instanceof LivingEntity && x.m_6084_()
                        && run.quest.equals(SuperScenes.id(x.getPersistentData().m_128461_("dmz_quest_key")))
                        && o.equals(StoryController.sceneOwnerOf(level.m_7654_(), x.getPersistentData())))) {
            out.add((LivingEntity) e);
        }
        return out;
    }

    private static List<Entity> guests(ServerLevel level, Vec3 around) {
        // Every party guest NPC within 160 of the point; the list is a mutable copy.
        return new ArrayList<>(level.m_6443_(QuestNPCEntity.class, new AABB(around, around).m_82400_(160),
                x -> x.getNpcId() != null && x.getNpcId().startsWith(PARTY)));
    }

    private static PathfinderMob guestOf(ServerLevel level, Run run, String role) {
        // Strips "guest:" and adds PARTY to get the NPC id.
        String npc = PARTY + role.substring("guest:".length());
        for (Entity e : guests(level, run.frame.origin())) {
            if (npc.equals(((QuestNPCEntity) e).getNpcId())) return (PathfinderMob) e;
        }
        return null;
    }

    private static void mark(Entity g, String quest) {
        // The tag and the quest are both set, so free and freeGuests can tell which quest holds
        // the guest.
        g.m_20049_(GUEST_TAG);
        g.getPersistentData().m_128359_(GUEST_QUEST, quest);
    }

    private static void free(Entity g) {
        // Only a guest that still carried the tag is released; a second call does nothing.
        if (g.m_19880_().remove(GUEST_TAG)) {
            g.getPersistentData().m_128473_(GUEST_QUEST);
            MomentNet.hold(g, MomentPose.Posture.NONE, false);
        }
    }

    /**
     * Gives a guest the model and texture of another role's figure.
     */
    private static void look(ServerLevel level, PathfinderMob g, String role) {
        if (!(g instanceof QuestNPCEntity npc)) return;
        // Computed once per role: a throwaway entity of the role's type is created just to read
        // its model and texture, then discarded. Types that are not DBSagasEntity cache an empty
        // array, which look then ignores.
        String[] look = LOOKS.computeIfAbsent(role, r -> {
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(typeOf(r)));
            Entity probe = type == null ? null : type.m_20615_(level);
            String[] l = probe instanceof DBSagasEntity saga
                    ? new String[]{saga.getGeckolibModelName(), saga.getGeckolibTextureName()} : new String[0];
            if (probe != null) probe.m_146870_();
            return l;
        });
        if (look.length == 2) {
            npc.setNpcModel(look[0]);
            npc.setNpcTexture(look[1]);
        }
    }

    /**
     * Particles seen from far off by the players near.
     */
    private static void far(ServerLevel level, ParticleOptions type, Vec3 at, int n, double dx, double dy, double dz) {
        for (ServerPlayer p : level.m_6907_()) {
            // Sent forced, only to players within 160 blocks, so the dust can be seen from far
            // off.
            if (p.m_20182_().m_82554_(at) <= 160)
                level.m_8624_(p, type, true, at.f_82479_, at.f_82480_, at.f_82481_, n, dx, dy, dz, 0.02);
        }
    }

    /**
     * After the moment, guests keep the look the takes gave them.
     */
    private static void keepLooks(ServerLevel level, UUID o, Frame frame, SuperScenes.Scene s) {
        // Uses the state at the end of the opening.
        Map<String, State> end = standing(s.opening, s.opening.size());
        // The probe run exists only so guestOf can search around this frame's origin; its Stay is
        // fresh.
        Run probe = new Run(s.quest, level.m_46472_(), frame, s.opening, s.open, null, s.opening.size(), 0L,
                new Stay(s.quest, level.m_46472_()));
        for (Map.Entry<String, State> e : end.entrySet()) {
            if (guest(e.getKey()) && !e.getValue().type().equals(e.getKey())) {
                PathfinderMob g = guestOf(level, probe, e.getKey());
                if (g != null) look(level, g, e.getValue().type());
            }
        }
    }

    /**
     * The seven balls in a circle around the spot.
     */
    private static void balls(ServerLevel level, ServerPlayer owner, Run run, Vec3 at, double radius, double up) {
        for (int star = 1; star <= 7; star++) {
            // Angle 2π·star/7, so ball 7 lands at the same angle as 0 and the seven sit evenly
            // round the circle.
            double a = Math.PI * 2 * star / 7.0;
            Entity e = display(level, owner, "dragonminez:dball" + star,
                    at.m_82520_(Math.cos(a) * radius, up, Math.sin(a) * radius), "fixed");
            // Each ball is a prop, removed by BALLS_GO or when the run is cleared.
            if (e != null) run.props.add(e.m_20148_());
        }
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                MainSounds.DRAGONBALLS.get(), SoundSource.NEUTRAL, 1.0F, 1.0F);
    }

    /**
     * A chest that drifts along the water below the deck and is gone after a while.
     */
    private static void crate(ServerLevel level, ServerPlayer owner, Run run, Vec3 deckSpot) {
        // Starts 47 below the deck spot and 34.5 back along Z.
        Vec3 from = deckSpot.m_82520_(0, -47, -34.5);
        Entity e = display(level, owner, "minecraft:chest", from, "fixed");
        if (e == null) return;
        UUID id = e.m_20148_();
        String fx = owner.m_20148_() + ":super.take.fx";
        long now = level.m_46467_();
        // Forty beats every 5 ticks move the chest 0.6 further along -Z each, with a small sine
        // bob: 24 blocks over 200 ticks.
        for (int i = 1; i <= 40; i++) {
            int n = i;
            ClassicScenes.beat(fx, now + i * 5L, () -> {
                Entity c = level.m_8791_(id);
                if (c != null) {
                    c.m_6021_(from.f_82479_, from.f_82480_ + Math.sin(n * 0.6) * 0.1, from.f_82481_ - n * 0.6);
                    level.m_8767_(ParticleTypes.f_123769_, c.m_20185_(), c.m_20186_(), c.m_20189_(),
                            6, 0.4, 0.1, 0.4, 0);
                }
            });
        }
        // Removed at tick 205, just after its last move.
        ClassicScenes.beat(fx, now + 205L, () -> {
            Entity c = level.m_8791_(id);
            if (c != null) c.m_146870_();
        });
        run.props.add(id);
    }

    /**
     * An item display showing the item, fully lit.
     */
    private static Entity display(ServerLevel level, ServerPlayer owner, String item, Vec3 at, String billboard) {
        // Built as entity NBT: an item display with one item, the given billboard and full sky and
        // block light.
        CompoundTag t = new CompoundTag();
        t.m_128359_("id", "minecraft:item_display");
        CompoundTag stack = new CompoundTag();
        stack.m_128359_("id", item);
        stack.m_128344_("Count", (byte) 1);
        t.m_128365_("item", stack);
        t.m_128359_("billboard", billboard);
        CompoundTag light = new CompoundTag();
        light.m_128405_("sky", 15);
        light.m_128405_("block", 15);
        t.m_128365_("brightness", light);
        CompoundTag forge = new CompoundTag();
        // Tags the display with the owner's prop key.
        forge.m_128359_("dmzsparking.classicCast", owner.m_20148_() + ":super.take.prop");
        t.m_128365_("ForgeData", forge);
        Entity e = EntityType.m_20645_(t, level, x -> {
            x.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            return x;
        });
        // null unless the entity was both created and added to the level.
        return e != null && level.m_7967_(e) ? e : null;
    }

    private static void removeProps(ServerLevel level, Run run) {
        for (UUID id : run.props) {
            // Props already gone are skipped; the set is cleared either way.
            Entity e = level.m_8791_(id);
            if (e != null) e.m_146870_();
        }
        run.props.clear();
    }

    /**
     * Ticks a take lasts.
     */
    static final int TAKE = 100;

    /**
     * Ticks of pause before a take's lines start and after they end.
     */
    static final int AIR = 30;

    static final int MOVE_MAX = 200;

    /**
     * Ticks between two lines.
     */
    static final int LINE_GAP = 50;


    /**
     * structure and template select a laid-out place, and local is a point in it.
     */
    record Laid(ResourceKey<Structure> structure, String template, Vec3 local) {
        Frame frame(ServerLevel level, ServerPlayer near) {
            // The origin and one step along local X and Z give the frame; right and ahead are the
            // differences and are not normalised.
            Vec3 o = point(level, near, 0, 0), r = point(level, near, 1, 0),
                a = point(level, near, 0, 1);
            return o == null || r == null || a == null ? null
                    : new Frame(o, r.m_82546_(o), a.m_82546_(o));
        }

        private Vec3 point(ServerLevel level, ServerPlayer near, double dx, double dz) {
            return Encounters.template(Level.f_46428_, structure, template,
                    local.m_82520_(dx, 0, dz), "", false).spot(level, near);
        }
    }

    /**
     * Red dust, size 3, for the ritual's columns.
     */
    private static final DustParticleOptions RITUAL = new DustParticleOptions(new Vector3f(1.0F, 0.2F, 0.15F), 3.0F);
    static final int ANGER_PURPLE = 10040294;
    static final int RAGE_GOLD = 16768341;
    static final int ERASE_WHITE = 28;
    /**
     * Order matters: seat fills the places in this order, so the first player gets the first one.
     */
    static final List<String> SEATS = List.of("guest:videl", "guest:goten", "guest:trunks", "guest:gohan",
            "vegeta_super");
    /**
     * ritual holds for takes 4 to 6; at take 6 the places are cleared.
     */
    static final int SEATS_FROM = 4;
    static final int SEATS_UNTIL = 6;
    /**
     * RING is the reach from the circle's centre; SIT is how close a player must stand to a place
     * to light it.
     */
    static final double RING = 10.0;
    static final double SIT = 1.5;

    /**
     * Whether the ritual's places are played by players in this take.
     */
    static boolean ritual(Run run) {
        // Only this one quest has a ritual, and only for takes SEATS_FROM to SEATS_UNTIL,
        // inclusive.
        return "dmzsparking_s1_beerus:7".equals(run.quest)
               && run.take >= SEATS_FROM && run.take <= SEATS_UNTIL;
    }

    /**
     * Hands out the places in order: whoever had one keeps it, the rest fill the free ones.
     */
    static Map<String, UUID> seat(Map<String, UUID> was, List<UUID> eligible) {
        // First, each place keeps its player if still eligible; then the others fill the free
        // places in SEATS order. Example: no one seated and [a, b] give videl a and goten b; with
        // goten b kept, [b, c] gives goten b and videl c. A sixth player finds no place.
        Map<String, UUID> out = new LinkedHashMap<>();
        for (String r : SEATS) {
            UUID u = was.get(r);
            if (u != null && eligible.contains(u)) out.put(r, u);
        }
        for (UUID u : eligible) {
            if (out.containsValue(u)) continue;
            for (String r : SEATS) {
                if (!out.containsKey(r)) {
                    out.put(r, u);
                    break;
                }
            }
        }
        return out;
    }

    static boolean eligible(boolean online, boolean party, boolean saiyan, boolean atRitual) {
        // Every condition is needed: online, in the party, Saiyan and within the ring.
        return online && party && saiyan && atRitual;
    }

    static boolean holds(long lastCharged, long now) {
        // Example: charged at 801, now 1000 gives 199, still held; charged at 800 gives 200, not
        // held.
        return now - lastCharged < IDLE;
    }

    /**
     * Saiyan players of the party near the circle take the ritual's places while they charge.
     */
    private static void seats(ServerLevel level, ServerPlayer owner, Run run, long now) {
        SuperScenes.Scene s = SuperScenes.scene(run.quest);
        if (s == null) return;
        Vec3 middle = run.frame.at(s.centre[0], s.centre[1], 0);
        // The owner comes first, then the party without repeats, so the owner is offered a place
        // first.
        List<ServerPlayer> party = new ArrayList<>(List.of(owner));
        for (ServerPlayer m : PartyManager.getAllPartyMembers(owner)) {
            if (m != null && party.stream().noneMatch(x -> x.m_20148_().equals(m.m_20148_()))) party.add(m);
        }
        List<UUID> may = new ArrayList<>();
        Map<UUID, ServerPlayer> by = new HashMap<>();
        for (ServerPlayer p : party) {
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
            boolean saiyan = data != null && data.getCharacter() != null
                    && "saiyan".equals(data.getCharacter().getRaceName());
            // The online flag, Saiyan race and being in this level within RING of the middle
            // decide eligibility.
            if (eligible(!p.m_9232_(), true, saiyan,
                    p.m_9236_() == level && p.m_20182_().m_82554_(middle) <= RING)) {
                may.add(p.m_20148_());
                by.put(p.m_20148_(), p);
                // data cannot be null here, because saiyan already required it.
                if (data.getStatus().isChargingKi()) run.charged.put(p.m_20148_(), now);
            }
        }
        Map<String, UUID> next = seat(run.seats, may);
        for (Map.Entry<String, UUID> e : next.entrySet()) {
            // A new seat starts with a charge time of now, so a player has IDLE ticks to start
            // charging.
            run.charged.putIfAbsent(e.getValue(), now);
            // Only a newly seated player is logged, with the distance to its place.
            if (!e.getValue().equals(run.seats.get(e.getKey()))) {
                ServerPlayer p = by.get(e.getValue());
                Vec3 at = seatAt(run, s, e.getKey(), 5);
                SaiyanScenes.logPlaceRule(level, owner,
                        run.quest + " ritual place " + e.getKey() + " for " + p.m_36316_().getName(),
                        BlockPos.m_274446_(at), "in the place within " + SIT, p.m_20182_().m_82554_(at) <= SIT,
                        p.m_20182_().m_82554_(at));
            }
        }
        // Charge times of players who lost their place are dropped.
        run.charged.keySet().retainAll(next.values());
        run.seats.clear();
        run.seats.putAll(next);
        int lit = 0;
        for (String role : SEATS) {
            UUID u = run.seats.get(role);
            ServerPlayer p = u == null ? null : by.get(u);
            boolean held = p != null && holds(run.charged.getOrDefault(u, 0L), now);
            Vec3 place = seatAt(run, s, role, 5);
            Vec3 back = seatAt(run, s, role, 7);
            // While held, the figure steps back to where take 7 puts it and the player's place
            // lights up.
            if (held) {
                // The figure steps back and leaves its place to the player.
                run.aside.add(role);
                moveTo(level, owner, run, role, back);
                // A full column needs the player within SIT of the place and a charge seen in the
                // last 10 ticks; otherwise only a low glow shows.
                boolean charging = place.m_82554_(p.m_20182_()) <= SIT
                                   && now - run.charged.getOrDefault(u, 0L) <= 10L;
                if (charging) {
                    lit++;
                    for (int y = 0; y < 8; y++)
                        level.m_8767_(RITUAL, place.f_82479_, place.f_82480_ + y * 0.6, place.f_82481_,
                                3, 0.35, 0.2, 0.35, 0);
                } else level.m_8767_(RITUAL, place.f_82479_, place.f_82480_ + 0.2, place.f_82481_,
                        8, 0.4, 0.05, 0.4, 0);
            } else if (run.aside.remove(role)) {
                moveTo(level, owner, run, role, place);
            }
        }
        // After take 5, a central column grows with each lit place: 6 + 4*lit rows.
        if (lit > 0 && run.take > 5) for (int y = 0; y < 6 + lit * 4; y++)
            level.m_8767_(RITUAL, middle.f_82479_, middle.f_82480_ + y * 0.8, middle.f_82481_,
                    2 + lit, 1.6, 0.3, 1.6, 0);
    }

    /**
     * Where the role stands after the first k takes of the opening.
     */
    private static Vec3 seatAt(Run run, SuperScenes.Scene s, String role, int k) {
        // A role without a place gives the frame's origin.
        State st = standing(s.opening, k).get(role);
        Place pl = st == null ? null : st.place();
        return pl == null ? run.frame.origin() : run.frame.at(pl.x(), pl.z(), 0);
    }

    private static void moveTo(ServerLevel level, ServerPlayer owner, Run run, String role, Vec3 p) {
        if (guest(role)) {
            PathfinderMob g = guestOf(level, run, role);
            // Moves only when more than 1 away, so repeated calls do not restart the walk.
            if (g != null && g.m_20182_().m_82554_(p) > 1) {
                mark(g, run.quest);
                g.m_21573_().m_26519_(p.f_82479_, p.f_82480_, p.f_82481_, 0.8);
            }
            return;
        }
        Entity e = ClassicScenes.figure(level, keyOf(owner, run, role));
        if (e != null && e.m_20182_().m_82554_(p) > 1) {
            ClassicScenes.walk(level, keyOf(owner, run, role), p, false, null);
        }
    }

    private static boolean open(ServerPlayer player, String quest) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // An open quest is accepted and not completed; missing stats count as closed.
        return data != null && data.getPlayerQuestData() != null
            && data.getPlayerQuestData().isQuestAccepted(quest)
            && !data.getPlayerQuestData().isQuestCompleted(quest);
    }

    /**
     * Checks every scene's takes and returns what is wrong with them.
     */
    static List<String> check(Map<String, SuperScenes.Scene> table) {
        List<String> out = new ArrayList<>();
        for (SuperScenes.Scene sc : table.values()) {
            if (sc.opening.isEmpty() && sc.closing.isEmpty()) continue;
            // Staged scenes speak gather lines and talk scenes open lines.
            List<SuperScenes.Line> lines = sc.staged() ? sc.gather : sc.open;
            if (!sc.opening.isEmpty()) {
                // The opening must last 400 to 800 ticks, 4 to 8 takes of TAKE each (20 to 40
                // seconds).
                long ticks = sc.opening.size() * (long) TAKE;
                if (ticks < 400L || ticks > 800L)
                    out.add("takes: the moment of " + sc.quest + " lasts " + ticks / 20
                            + " s, not 20-40");
                List<Integer> all = said(sc.opening, 0, sc.opening.size());
                // Every line must be said exactly once.
                for (int i = 0; i < lines.size(); i++) {
                    if (Collections.frequency(all, i) != 1)
                        out.add("takes: line " + (i + 1) + " of " + sc.quest + " is said "
                                + Collections.frequency(all, i) + " times");
                }
                if (all.stream().anyMatch(i -> i < 0 || i >= lines.size()))
                    out.add("takes: " + sc.quest + " says a line it does not have");
                // A restart at any take must neither repeat nor lose a line.
                for (int k = 0; k <= sc.opening.size(); k++) {
                    List<Integer> both = new ArrayList<>(said(sc.opening, 0, k));
                    both.addAll(said(sc.opening, resumeAt(k, sc.opening.size()), sc.opening.size()));
                    if (!both.equals(all))
                        out.add("takes: after a restart at take " + (k + 1) + " " + sc.quest
                                + " says a line twice or loses one");
                }
            }
            if (!sc.open.isEmpty() && sc.staged())
                out.add("takes: " + sc.quest + " is a fight and a talk's moment at once");
            for (List<Take> list : List.of(sc.opening, sc.closing)) for (Take t : list) {
                // A take says at most two lines; an ending's take may only use the ending's lines.
                if (t.lines().length > 2
                    || list == sc.closing && Arrays.stream(t.lines()).anyMatch(i -> i >= sc.ends.size()))
                    out.add("takes: a take of " + sc.quest
                            + " says more than two lines, or an ending's take a line the ending does not have");
                for (Step st : t.steps()) {
                    String r = st.who();
                    // A role is known if it is a guest, a foe or has a type. A SWAP needs a target
                    // with a type or a foe role, TO and CARRY need a target, and HOME needs a foe,
                    // ally or rival.
                    boolean known = guest(r) || foe(r) || typeOf(r) != null;
                    if (!known
                        || st.what() == Do.SWAP && (st.other() == null
                            || typeOf(st.other()) == null && !foe(st.other()))
                        || (st.what() == Do.TO || st.what() == Do.CARRY) && st.other() == null
                        || st.what() == Do.HOME && !foe(r) && !sc.allies.contains(r) && !sc.rivals.contains(r))
                        out.add("takes: " + sc.quest + " moves " + r + " (" + st.what()
                                + ") without a figure, a form to turn into or a place");
                }
            }
            // No character may be seen twice at once.
            for (int k = 0; k <= sc.opening.size(); k++) {
                Map<String, State> st = standing(sc.opening, k);
                Map<String, Integer> bodies = new HashMap<>();
                st.forEach((role, state) -> {
                    if (state.shown()) bodies.merge(character(role), 1, Integer::sum);
                });
                // Allies and rivals the takes never mention count as present throughout.
                for (String f : sc.allies) if (!st.containsKey(f))
                    bodies.merge(character(f), 1, Integer::sum);
                for (String f : sc.rivals) if (!st.containsKey(f))
                    bodies.merge(character(f), 1, Integer::sum);
                int take = k;
                bodies.forEach((who, n) -> {
                    if (n > 1) out.add("takes: " + n + " of " + who + " are seen at once at take "
                            + take + " of " + sc.quest);
                });
            }
            Map<String, State> end = standing(sc.opening, sc.opening.size());
            for (Map.Entry<String, State> e : end.entrySet()) {
                // No figure may still bow or kneel once the opening ends.
                if (e.getValue().shown() && (e.getValue().posture() == MomentPose.Posture.BOW
                        || e.getValue().posture() == MomentPose.Posture.KNEEL))
                    out.add("takes: " + e.getKey() + " of " + sc.quest + " is still "
                            + e.getValue().posture() + " when its moment ends");
                if (foe(e.getKey()) && e.getValue().shown() && !sc.waits
                    && (e.getValue().place() == null || e.getValue().place().how() != Do.HOME))
                    out.add("takes: the stand-in " + e.getKey() + " of " + sc.quest
                            + " does not hand over at the enemy's own spot");
            }
        }
        return out;
    }

    /**
     * Checks how the ritual's places are handed out and that each has a spot and a step back.
     */
    static List<String> ritualSeats(Map<String, SuperScenes.Scene> table) {
        List<String> out = new ArrayList<>();
        // Fixed made-up players a, b, c and six more, used only to test seat.
        UUID a = new UUID(0, 1), b = new UUID(0, 2), c = new UUID(0, 3);
        List<UUID> six = new ArrayList<>();
        for (int i = 1; i <= 6; i++) six.add(new UUID(1, i));
        Map<String, UUID> two = seat(Map.of(), List.of(a, b));
        // Checks: places fill in order, a place stays with its player when another leaves, a
        // newcomer fills the free place, and six players fill only five places with the fifth one
        // on "vegeta_super".
        if (!a.equals(two.get("guest:videl")) || !b.equals(two.get("guest:goten"))
            || two.size() != 2
            || !seat(two, List.of(b)).equals(Map.of("guest:goten", b))
            || !seat(Map.of("guest:goten", b), List.of(b, c))
            .equals(Map.of("guest:videl", c, "guest:goten", b))
            || seat(Map.of(), six).size() != 5
            || !new UUID(1, 5).equals(seat(Map.of(), six).get("vegeta_super"))
            || seat(Map.of(), six).containsValue(new UUID(1, 6))
            || !seat(two, List.of()).isEmpty())
            out.add("takes: the ritual's places are not taken in order, move up when one leaves, or seat more than five");
        // Checks eligible against each missing condition and holds at the edge of IDLE.
        if (eligible(true, true, false, true) || !eligible(true, true, true, true)
            || eligible(false, true, true, true) || eligible(true, false, true, true)
            || eligible(true, true, true, false)
            || !seat(Map.of(), List.of(b)).equals(Map.of("guest:videl", b))
            || !holds(TAKE * 8L + 1, TAKE * 10L) || holds(TAKE * 8L, TAKE * 10L)
            || !holds(TAKE * 10L, TAKE * 10L))
            out.add("takes: a non-Saiyan, a logged-out or a far player takes a place, or an idle one keeps it");
        SuperScenes.Scene r = table.get("dmzsparking_s1_beerus:7");
        // The ritual's seventh take must turn guest:goku into goku_ssg, and no seat may belong to
        // goku.
        if (r == null || r.opening.size() <= 6 || r.opening.get(6).steps().stream()
                .noneMatch(st -> st.what() == Do.SWAP && "guest:goku".equals(st.who())
                                 && "goku_ssg".equals(st.other()))
            || SEATS.stream().anyMatch(x -> "goku".equals(character(x))))
            out.add("takes: the ritual's end hangs on its places, or Goku could be replaced");
        else for (String role : SEATS) {
            // Each seated role needs a place after take 5 and a different one after take 7, its
            // step back.
            State in = standing(r.opening, 5).get(role);
            State back = standing(r.opening, 7).get(role);
            if (in == null || in.place() == null || back == null || back.place() == null
                || in.place().x() == back.place().x() && in.place().z() == back.place().z())
                    out.add("takes: the ritual's place of " + role + " has no spot in the circle or no step back");
        }
        return out;
    }

    static List<String> selfTest(Map<String, SuperScenes.Scene> table) {
        List<String> out = new ArrayList<>(check(table));
        // The next take must wait for its tick, for queued lines and for reading.
        if (!mayPlay(TAKE, TAKE, false, 0) || mayPlay(TAKE - 1, TAKE, false, 0)
            || mayPlay(TAKE * 2, TAKE, true, 0) || mayPlay(TAKE * 2, TAKE, false, 181)
            || !mayPlay(TAKE * 2, TAKE, false, 180))
            out.add("takes: the next take plays before the lines before it are said and read");
        // A small scene covering a late SET, a posture, guest and non-guest SWAPs and an OFF, used
        // to test standing.
        List<Take> t = List.of(
            take(says(), set("vegeta", 1, 1), kneel("vegeta")),
            take(says(0), up("vegeta"), go("guest:goku", 2, 2)),
            take(says(1), swap("vegeta", "vegeta_ssj"), swap("guest:goku", "goku_ssg")),
            take(says(), off("shenron")));
        // The state before any take, after 1, after 3 and after all 4.
        Map<String, State> at0 = standing(t, 0), at1 = standing(t, 1),
            at3 = standing(t, 3), at4 = standing(t, 4);
        if (at0.get("vegeta").shown() || at0.get("vegeta_ssj").shown() || !at0.get("guest:goku").shown()
            || at0.get("guest:goku").place() != null
            || at1.get("vegeta").posture() != MomentPose.Posture.KNEEL
            || at3.get("vegeta").shown() || !at3.get("vegeta_ssj").shown()
            || at3.get("vegeta_ssj").place() == null || at3.get("vegeta_ssj").place().x() != 1
            || !"goku_ssg".equals(at3.get("guest:goku").type()) || !at3.get("guest:goku").shown()
            || !at3.get("shenron").shown() || at4.get("shenron").shown())
            out.add("takes: a resumed moment sets a figure before it came, misses a change of form, or keeps one that went");
        // Tests how postures carry through moves, UP and a SWAP, and when the sky darkens.
        List<Take> p = List.of(
            take(says(), set("kaio", 0, 0), bow("kaio"), lie("guest:bulma")),
            take(says(), go("kaio", 1, 1)),
            take(says(), up("kaio"), swap("guest:bulma", "goku_ssg")),
            take(says(), fx(Fx.DARK, 0, 0)), take(says()));
        if (standing(p, 1).get("kaio").posture() != MomentPose.Posture.BOW
            || standing(p, 2).get("kaio").posture() != MomentPose.Posture.BOW
            || standing(p, 3).get("kaio").posture() != MomentPose.Posture.NONE
            || standing(p, 2).get("guest:bulma").posture() != MomentPose.Posture.LIE
            || standing(p, 3).get("guest:bulma").posture() != MomentPose.Posture.NONE
            || standing(p, 0).get("kaio").posture() != MomentPose.Posture.NONE
            || posture(Do.UP) != MomentPose.Posture.NONE || posture(Do.GO) != MomentPose.Posture.NONE
            || posture(Do.LIE) != MomentPose.Posture.LIE)
            out.add("takes: a posture is lost on a move, kept past UP or a change of form, or set before its take");
        if (darkAfter(p, 3) || !darkAfter(p, 4) || !darkAfter(p, 5) || darkAfter(t, 4))
            out.add("takes: the storm sky comes before its take, or a resumed moment after it leaves the sky light");
        SuperScenes.Scene ritual = table.get("dmzsparking_s1_beerus:7");
        if (ritual != null && (darkAfter(ritual.opening, 0) || !darkAfter(ritual.opening, 1)))
            out.add("takes: the ritual's sky is not dark from its first take on");
        out.addAll(MomentPose.check());
        out.addAll(ritualSeats(table));
        // Checks character on prefixed, saga, form and plain roles.
        if (!"pilaf".equals(character("foe:saga_super_pilaf")) || !"beerus".equals(character("foe:saga_beerus"))
            || !"goku".equals(character("guest:goku")) || !"goku".equals(character("goku_ssj3"))
            || !"kaio".equals(character("kaio")) || !"a18".equals(character("a18")))
            out.add("takes: a role is not read as its character - two of one would go unseen");
        if (resumeAt(7, 4) != 4 || resumeAt(-1, 4) != 0 || resumeAt(2, 4) != 2
            || !said(t, 2, 4).equals(List.of(1))
            || !said(t, 0, 9).equals(List.of(0, 1)))
            out.add("takes: a moment resumes past its end, before its start, or says the wrong lines from a take");
        // A party plays a moment only from its leader, and a following member hears it.
        if (!plays(true, false) || plays(false, true) || plays(false, false) || plays(true, true)
            || !ClassicScenes.hears(false, true, true) || ClassicScenes.hears(false, false, true))
            out.add("takes: a party plays one moment twice, or a member who follows the leader does not see it");
        // Broken copies of a real scene must each be caught by the check.
        SuperScenes.Scene base = table.get("dmzsparking_s1_beerus:2");
        if (base != null) for (Consumer<SuperScenes.Scene> m : List.<Consumer<SuperScenes.Scene>>of(
            sc -> sc.opening = List.of(take(says(0, 1, 2)), take(says(3, 4)), take(says()), take(says())),
            sc -> sc.opening = List.of(take(says(0, 1)), take(says(2, 3)), take(says(4)), take(says(4))),
            sc -> sc.opening = List.of(take(says(0, 1)), take(says(2, 3)),
                take(says(4), set("foe:saga_beerus", 0, 0)), take(says())),
            sc -> sc.opening = List.of(take(says(0, 1)),
                take(says(2, 3), swap("goku_ssj3", "nobody")), take(says(4)), take(says())),
            sc -> sc.opening = List.of(take(says(0, 1, 2, 3, 4))),
            sc -> sc.opening = List.of(take(says(0, 1), set("vegeta", 0, 0), kneel("vegeta")),
                take(says(2, 3)), take(says(4)), take(says())),
            sc -> sc.opening = List.of(take(says(0, 1), set("goku_ssj3", 0, 0)),
                take(says(2, 3)), take(says(4)), take(says()))
        )) {
            Map<String, SuperScenes.Scene> mutant = new HashMap<>(table);
            SuperScenes.Scene sc = base.copy();
            sc.waits = false;
            m.accept(sc);
            mutant.put(sc.quest, sc);
            // A mutant that passes check shows a gap in the checks.
            if (check(mutant).isEmpty()) out.add("takes: a mutant moment at " + sc.quest + " was not caught");
        }
        return out;
    }

    /**
     * Only static members; the class is never instantiated.
     */
    private SuperTakes() {}
}
