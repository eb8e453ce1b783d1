package com.nornelio.dmzsparking.story;

import com.dragonminez.common.init.MainSounds;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.place.SuperPlaces;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The Tournament of Power (Super saga 5, "dmzsparking_s5_top:"): the gathering of the team before
 * it, the stage in the World of Void, the ring-outs off its edge, the Great Priest's calls and the
 * cues only this arc has - Zeno's erasure, Ultra Instinct's silver, the fusion of the two sisters.
 */
public final class TopArc {
    private TopArc() {}

    /** Prefix of every quest id here; it must equal the saga's entry in SuperScenes.SAGAS. */
    static final String SAGA = SuperScenes.S5;
    /** The arc's quests in the Super engine. */
    static final int QUESTS = 35;
    /** The tournament's bouts on the stage, quests 14 to 35. */
    static final int BOUTS = 22;
    /** The quest before the first bout. */
    static final int BEFORE = 13;
    /** The quest that has no scene: the team is chosen in DragonMineZ' own talk. */
    static final int TALK_ONLY = 11;
    /** The tournament lasts 48 minutes; each bout takes its share. */
    static final int MINUTES = 48;

    /** The stage's floor row: a body below it by more than 8 blocks is out. */
    static final int STAGE_FLOOR = (int) Math.floor(SuperPlaces.VOID_STAGE.f_82480_) - 1;
    /** How far past the edge a rung-out body flies, and how deep it falls. */
    static final double OUT_FAR = 36.0D;
    static final double OUT_DROP = 24.0D;

    static int index() { return SuperScenes.SAGAS.indexOf(SAGA); }

    /** The quest number of the n-th bout on the stage, 1 to 22. */
    static int tp(int n) {
        return BEFORE + n;
    }

    /** Whether the quest is one of the tournament's bouts on the stage. */
    static boolean bout(String quest) {
        int n = SuperScenes.saga(quest) == index() ? SuperScenes.number(quest) : 0;
        return n >= tp(1) && n <= tp(BOUTS);
    }

    /** The tournament's stage as a story ring, so a body off its edge is known to be out. */
    static final StoryRings.Ring STAGE = new StoryRings.Ring(SuperPlaces.VOID, SuperPlaces.VOID_STAGE,
            STAGE_FLOOR, "the Tournament of Power's stage");

    // === the scenes =====================================================================

    /**
     * The arc's scenes, one per quest but the team's choosing (11). The exhibition at Zeno's Expo
     * (2 to 5) and the bouts on the stage seat Zeno, the Great Priest, Beerus and Whis in their
     * first take. The bouts (3 to 5, 7 to 9, 12 and the stage's 14 to 35) end without a kill;
     * those another hand finishes (22, 32, 35) are felled by it. The talks (1, 6, 10, 13) stage
     * nothing. The language file holds none of this arc's lines; Whis' line that ends the talk 13,
     * which the lift asks for, is a bracketed placeholder that names it.
     */
    static void table(java.util.function.BiFunction<Integer, Integer, SuperScenes.Scene> at) {
        Regie.Arrival present = Regie.Arrival.PRESENT;
        Regie.Exit stays = Regie.Exit.STAYS;
        for (int n = 1; n <= QUESTS; n++) {
            if (n == TALK_ONLY) continue;
            SuperScenes.Scene s = at.apply(index(), n);
            if (n == BEFORE) s.after("Whis", "[Tournament of Power 13, after - line 1]");
            boolean expo = n >= 2 && n <= 5;
            if (expo || bout(SAGA + n)) {
                String place = expo ? "expo." : "top.";
                s.cast("zeno", present, stays).cast("priest", present, stays)
                        .cast("beerus", present, stays).cast("whis", present, stays)
                        .opening(SuperTakes.take(SuperTakes.says(),
                                        SuperTakes.onSeat("zeno", place + "zeno"), SuperTakes.onSeat("priest", place + "priest"),
                                        SuperTakes.onSeat("beerus", place + "box7.0"), SuperTakes.onSeat("whis", place + "box7.1")),
                                SuperTakes.take(SuperTakes.says()), SuperTakes.take(SuperTakes.says()),
                                SuperTakes.take(SuperTakes.says()));
            }
            if (n == 22 || n == 32 || n == QUESTS) {
                s.end(ClassicEnds.End.FELLED_BY_OTHER);
            } else if (n >= 3 && n <= 5 || n >= 7 && n <= 9 || n == 12 || bout(SAGA + n)) {
                s.end(ClassicEnds.End.KNOCKOUT);
            }
        }
    }

    // === places =======================================================================

    /**
     * The stage's ring, and the places of the quests before it that no other table gives: the
     * team gathers on the lawn of Capsule Corporation (10 to 13).
     */
    static void places() {
        StoryRings.register(STAGE);
        Encounters.Site lawn = BuuArc.lawn(Level.f_46428_);
        for (int n = 10; n <= BEFORE; n++) {
            if (n == TALK_ONLY || Encounters.siteOf(SAGA + n) != null) continue;
            Encounters.register(SAGA + n, n == BEFORE ? Encounters.unstaffed(lawn) : lawn);
        }
    }

    // === the stage ====================================================================

    /**
     * The figure under {@code key} is knocked off the stage: it flies out past the edge, away from
     * {@code origin}, falls into the void and is gone. With {@code announce} the Great Priest calls
     * it out.
     */
    static void ringOut(ServerLevel level, ServerPlayer owner, String key, Vec3 origin, boolean announce) {
        Entity e = ClassicScenes.figure(level, key);
        if (e == null) return;
        Vec3 past = ClassicScenes.away(origin, e.m_20182_(), OUT_FAR);
        ClassicScenes.walk(level, key, past, true, () -> {
            Entity flying = ClassicScenes.figure(level, key);
            Vec3 there = flying == null ? past : flying.m_20182_();
            ClassicScenes.walk(level, key, there.m_82520_(0.0D, -OUT_DROP, 0.0D), true,
                    () -> ClassicScenes.removeFigure(level, key, false));
        });
        if (announce && owner != null) {
            ClassicScenes.say(level, origin, owner, ClassicScenes.line("top.out", "Great Priest",
                    e.m_7755_().getString() + " is out of the ring!"));
        }
    }

    /**
     * The beaten enemy of a bout leaves by the edge: at {@code when} a body of his stands where he
     * fell and is rung out, called out by the Great Priest.
     */
    static void ringOutEnemy(ServerLevel level, ServerPlayer owner, SuperScenes.Scene s, LivingEntity enemy,
                             Vec3 at, long when) {
        if (owner == null || enemy == null) return;
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(enemy.m_6095_());
        if (type == null) return;
        String key = owner.m_20148_() + ":super.leave";
        Vec3 from = Vec3.m_82539_(net.minecraft.core.BlockPos.m_274446_(SuperPlaces.VOID_STAGE));
        ClassicScenes.beat(SuperScenes.show(owner) + ".out", when, () -> {
            Entity body = ClassicScenes.spawnFigure(level, type.toString(), at, from, -1, key, false);
            if (body == null) return;
            ringOut(level, owner, key, level.m_46472_() == SuperPlaces.VOID ? from : at, true);
            DMZSparking.LOGGER.info("[Story] Tournament of Power {} for {}: {} rung out.", s.quest,
                    owner.m_36316_().getName(), type);
        });
    }

    // === the cues =====================================================================

    /**
     * The cues this arc plays itself; the others are left to the takes (false). The erasure's
     * white is taken back after a breath, and the props of the moment go with the erased.
     */
    static boolean cue(ServerLevel level, ServerPlayer owner, SuperTakes.Fx fx, Entity who, Vec3 at,
                       Set<UUID> props) {
        long now = level.m_46467_();
        String show = owner.m_20148_() + ":super.take.fx";
        switch (fx) {
            case SILVER -> {
                // Ultra Instinct: a silver flash and a pale aura.
                SceneFx.flash(level, who, 0xD8E4FF, 2.5D);
                SceneFx.anger(level, who, 100, 0xC8D4FF);
            }
            case FUSE -> {
                SceneFx.flash(level, who, 0xFFF2B0, 3.0D);
                level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, MainSounds.FUSION.get(),
                        SoundSource.HOSTILE, 1.4F, 1.0F);
            }
            case CHANGE -> {
                if (who != null) SceneFx.change(level, who);
                else SceneFx.changeAt(level, at);
            }
            case BLAST -> SceneFx.blast(level, at, 3.0D);
            case SPARKLE -> level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 1.0D, at.f_82481_,
                    30, 1.2D, 1.0D, 1.2D, 0.02D);
            case ZENO -> level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, MainSounds.TP.get(),
                    SoundSource.AMBIENT, 1.0F, 1.6F);
            case COSMIC -> {
                SuperScenes.white(level, owner, at, SuperTakes.ERASE_WHITE / 2);
                level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 2.0D, at.f_82481_,
                        80, 3.0D, 2.0D, 3.0D, 0.05D);
                ClassicScenes.beat(show + ".cosmic", now + SuperTakes.ERASE_WHITE, () ->
                        SuperScenes.white(level, owner, at, 0));
            }
            case WIPE -> {
                // Zeno erases a universe: the white, and everything the moment set up is gone.
                SuperScenes.white(level, owner, at, SuperTakes.ERASE_WHITE);
                for (UUID prop : List.copyOf(props)) {
                    Entity p = level.m_8791_(prop);
                    if (p != null) p.m_146870_();
                    props.remove(prop);
                }
                if (who != null) SceneFx.perishPicture(level, who);
                ClassicScenes.beat(show + ".wipe", now + SuperTakes.ERASE_WHITE + 40L, () ->
                        SuperScenes.white(level, owner, at, 0));
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    // === the beats ====================================================================

    /**
     * The Great Priest's calls in a bout: the rules at the first bout's gathering, the time that is
     * left at each bout's half.
     */
    static void onBeat(ServerLevel level, ServerPlayer player, SuperScenes.Scene s, List<String> due, Vec3 at) {
        if (!bout(s.quest)) return;
        int n = SuperScenes.number(s.quest) - BEFORE;
        long t = level.m_46467_() + 20L;
        String show = SuperScenes.show(player) + ".priest";
        if (n == 1 && due.contains("gather")) {
            ClassicScenes.lines(show, level, at, player, t, 60,
                    ClassicScenes.line("top.rules.1", "Great Priest",
                            "No killing. No weapons. Whoever falls from the stage is out."),
                    ClassicScenes.line("top.rules.2", "Great Priest",
                            "A universe whose fighters are all out is erased. You have forty-eight minutes. Begin!"));
        }
        if (due.contains("half")) {
            ClassicScenes.lines(show, level, at, player, t, 60, ClassicScenes.line("top.time." + n, "Great Priest",
                    minutesLeft(n) + " minutes remain."));
        }
    }

    /** The minutes left at the n-th bout's half: the tournament's time shared out over the bouts. */
    static int minutesLeft(int n) {
        int bout = Math.max(1, Math.min(BOUTS, n));
        return Math.max(0, MINUTES - (int) Math.round((bout - 0.5D) * MINUTES / BOUTS));
    }

    /**
     * Who waits for the click at a bout: a foe standing at the end of the opening who is not rung
     * out in it; the takes' own choice when there is none such.
     */
    static String waitingFoe(SuperScenes.Scene s) {
        if (s == null) return null;
        Map<String, SuperTakes.State> end = SuperTakes.standing(s.opening, s.opening.size());
        for (Map.Entry<String, SuperTakes.State> e : end.entrySet()) {
            Regie.Part part = s.cast.get(e.getKey());
            if (SuperTakes.foe(e.getKey()) && e.getValue().shown()
                    && (part == null || part.exit() != Regie.Exit.RING_OUT)) {
                return e.getKey();
            }
        }
        return SuperTakes.waitingFoe(s);
    }

    // === the self-test =================================================================

    static List<String> selfTest(Map<String, SuperScenes.Scene> table) {
        List<String> out = new ArrayList<>();
        if (index() < 0 || SuperScenes.SIZES[index()] != QUESTS || !SuperScenes.DIRECTED.contains(index())) {
            out.add("top: the Tournament of Power is not " + QUESTS + " directed quests in the Super engine");
        }
        if (tp(1) != 14 || tp(BOUTS) != QUESTS || !bout(SAGA + 14) || !bout(SAGA + 35) || bout(SAGA + 13)
                || bout("dmzsparking_s4_black:14")) {
            out.add("top: the bouts are not quests 14 to 35 on the stage");
        }
        if (table.containsKey(SAGA + TALK_ONLY)) {
            out.add("top: the team's choosing (" + SAGA + TALK_ONLY + ") has a scene of its own");
        }
        // The stage's edge: a fall counts, a step does not.
        if (!SuperScenes.playerOut(STAGE_FLOOR - 9.0D, STAGE_FLOOR) || SuperScenes.playerOut(STAGE_FLOOR, STAGE_FLOOR)
                || STAGE.dimension() != SuperPlaces.VOID) {
            out.add("top: a fall from the stage is missed, or the stage lies outside the World of Void");
        }
        // The clock runs down and is out at the end.
        if (minutesLeft(1) <= minutesLeft(2) || minutesLeft(BOUTS) < 0 || minutesLeft(BOUTS) >= 3
                || minutesLeft(1) > MINUTES) {
            out.add("top: the Great Priest's clock does not run down over the bouts");
        }
        for (int n = 1; n <= BOUTS; n++) {
            SuperScenes.Scene s = table.get(SAGA + tp(n));
            if (s == null) continue;
            if (s.waits && waitingFoe(s) == null) {
                out.add("top: bout " + n + " (" + s.quest + ") waits, but nobody stands to be clicked");
            }
        }
        return out;
    }
}
