package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.story.classic.CellArena;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * The android saga's scenes: how its fights end, the way to the time chamber for quest 12, and the fight outcomes
 * handed to {@link CellFuture}.
 */
public final class AndroidScenes {

    private AndroidScenes() {
    }

    /**
     * number() parses what follows this prefix, so "android_saga:12" is quest 12.
     */
    static final String SAGA = "android_saga:";
    static final String Q1 = SAGA + 1;
    static final String Q2 = SAGA + 2;
    static final String Q3 = SAGA + 3;
    static final String Q4 = SAGA + 4;
    static final String Q5 = SAGA + 5;
    static final String Q6 = SAGA + 6;
    static final String Q7 = SAGA + 7;
    static final String Q8 = SAGA + 8;
    static final String Q9 = SAGA + 9;
    static final String Q10 = SAGA + 10;
    static final String Q11 = SAGA + 11;
    static final String Q12 = SAGA + 12;
    static final String Q13 = SAGA + 13;
    static final String Q14 = SAGA + 14;
    static final String Q15 = SAGA + 15;
    static final String Q16 = SAGA + 16;
    static final String Q17 = SAGA + 17;
    static final String Q18 = SAGA + 18;
    static final String Q19 = SAGA + 19;
    static final String Q20 = SAGA + 20;
    static final String Q21 = SAGA + 21;
    static final String Q22 = SAGA + 22;

    /**
     * Phase key of the android beats already told.
     */
    static final String TOLD = "androidTold";

    /**
     * Where quest 12's way to the time chamber points in the overworld.
     */
    static final String LOOKOUT = "dragonminez:kamilookout";

    static final ResourceLocation TIME_CHAMBER = new ResourceLocation("dragonminez", "time_chamber");

    /**
     * How a fight of the android saga ends; null for quests that keep DragonMineZ' own ending.
     */
    public static ClassicEnds.End endFor(final String questKey) {
        // A switch on a null String throws, hence the early return.
        if (questKey == null) {
            return null;
        }
        // Quests not listed here keep DragonMineZ' own ending.
        return switch (questKey) {
            case Q1, Q5, Q15 -> ClassicEnds.End.FELLED_BY_OTHER;
            case Q2 -> ClassicEnds.End.KNOCKOUT;
            case Q11 -> ClassicEnds.End.TRANSFORMATION_ENDS;
            case Q6, Q8, Q9, Q10, Q13 -> ClassicEnds.End.RETREATS;
            default -> null;
        };
    }

    /**
     * Whether the quest's fight ends by one of our endings.
     */
    public static boolean ends(final String questKey, final String typeId) {
        // Decided by the quest key alone.
        return endFor(questKey) != null;
    }

    /** The bit of an android quest in the told phase; 0 outside the saga or past 30. */
    static int toldBit(final String questKey) {
        final int n = number(questKey);
        // Bits 1 to 30 only, which keeps clear of the sign bit. Quest 12 gives 1 << 12 = 4096.
        return n > 0 && n <= 30 ? 1 << n : 0;
    }

    static int number(final String questKey) {
        // A key of another saga, such as "frieza_saga:16", reads as 0.
        if (questKey == null || !questKey.startsWith(SAGA)) {
            return 0;
        }
        try {
            // "android_saga:x" fails to parse and gives 0. A negative number passes through here,
            // but toldBit drops it.
            return Integer.parseInt(questKey.substring(SAGA.length()));
        } catch (final NumberFormatException notAndroid) {
            return 0;
        }
    }

    /**
     * Runs the Cell arena and, on quest 12, the way to the time chamber.
     */
    static StoryStatus.Status tick(final ServerPlayer player, StoryStatus.Status status) {
        // Leaves the status as it came when scenes are off or the player is not driven.
        if (!ClassicScenes.scenesOn() || status == null || !ClassicEnds.driven(player)) {
            return status;
        }
        switch (status.reason()) {
            // not ours to drive
            case NO_CHARACTER, PROLOGUE_PENDING, PARTY_MEMBER, NOT_TAKEN_OVER, CLASSIC_MODE, DIFFICULTY -> {
                return status;
            }
            default -> { }
        }
        // A failing step is logged at debug level and not rethrown. If CellArena throws, the
        // status from before it is returned.
        try {
            final String quest = StorySnapshot.currentQuest(player);
            status = CellArena.tick(player, quest, status);
            if (Q12.equals(quest)) {
                chamberWay(player, player.m_284548_());
            }
        } catch (final RuntimeException broken) {
            DMZSparking.LOGGER.debug("[Story] Android step for {} skipped: {}",
                    player.m_36316_().getName(), broken.toString());
        }
        return status;
    }

    /**
     * Points the player to Kami's lookout from the overworld until they reach the time chamber, then marks it told.
     */
    private static void chamberWay(final ServerPlayer player, final ServerLevel level) {
        // A bit mask with one bit per told quest; see toldBit.
        final int told = ClassicScenes.phase(player, TOLD);
        if ((told & toldBit(Q12)) != 0) {
            return;
        }
        // Reaching the time chamber sets quest 12's bit and keeps the others, which ends all
        // further aiming.
        if (TIME_CHAMBER.equals(level.m_46472_().m_135782_())) {
            ClassicScenes.setPhase(player, TOLD, told | toldBit(Q12));
            return;
        }
        // Aims only in the overworld. If the lookout is not yet known, nothing happens and the
        // next tick tries again.
        if (level.m_46472_() == Level.f_46428_) {
            final StoryTracker.Target lookout = Guidance.known(LOOKOUT);
            if (lookout != null) {
                StoryTracker.aimPlace(player, lookout);
            }
        }
    }

    // the fights' outcomes are handed to CellFuture

    static void onDown(final ServerLevel level, final LivingEntity enemy, final ServerPlayer owner, final String questKey) {
        CellFuture.onDown(level, enemy, owner, questKey);
    }

    static void onEnded(final ServerLevel level, final LivingEntity enemy, final ServerPlayer owner, final String questKey) {
        CellFuture.onEnded(level, enemy, owner, questKey);
    }

    static void onCompleted(final ServerLevel level, final ServerPlayer member, final String questKey, final boolean leads) {
        CellFuture.onCompleted(level, member, questKey, leads);
    }

    /**
     * Returns one complaint per broken rule; an empty list means the saga's tables hold.
     */
    public static List<String> selfTest() {
        final List<String> complaints = new ArrayList<>();
        final ClassicEnds.End felled = ClassicEnds.End.FELLED_BY_OTHER;
        final ClassicEnds.End retreats = ClassicEnds.End.RETREATS;
        if (endFor(Q1) != felled || endFor(Q2) != ClassicEnds.End.KNOCKOUT
                || endFor(Q5) != felled || endFor(Q15) != felled
                || endFor(Q11) != ClassicEnds.End.TRANSFORMATION_ENDS
                || endFor(Q13) != retreats || endFor(Q10) != retreats
                || endFor(Q6) != retreats) {
            complaints.add("android: a villain dies by the player's hand, or Cell and Gero end other than the show tells");
        }
        if (endFor(Q8) != retreats || endFor(Q9) != retreats) {
            complaints.add("android: 17 or 18 die by the player's hand");
        }
        // Also checks that ClassicEnds passes android keys through to these endings.
        if (ClassicEnds.endFor(Q1) != felled || ClassicEnds.endFor(Q8) != retreats
                || ClassicEnds.endFor(Q14) != null) {
            complaints.add("android: ClassicEnds does not hand the android saga's fights to these endings - DragonMineZ' KILL would take them");
        }
        // the quests that keep DragonMineZ' own ending, and keys of other sagas
        if (endFor(SAGA + 19) != null || endFor(SAGA + 22) != null || endFor(Q14) != null
                || endFor(Q4) != null || endFor(Q12) != null
                || endFor(Q3) != null || endFor(Q7) != null
                || endFor(SAGA + 16) != null || endFor(SAGA + 17) != null
                || endFor(SAGA + 18) != null || endFor(SAGA + 20) != null
                || endFor(SAGA + 21) != null
                || endFor("frieza_saga:1") != null || endFor("future_saga:3") != null
                || endFor(null) != null) {
            complaints.add("android: our ending reaches DragonMineZ' spars, the Cell Juniors, the training, a place, a talk or another saga");
        }
        // no ending may be reachable by an ally's share of a quarter or more
        for (int q = 1; q <= 22; q++) {
            final ClassicEnds.End e = endFor(SAGA + q);
            if (e != null && e.threshold >= 0.25) {
                complaints.add("android: an ally could take quest " + q + " to its ending");
            }
        }
        // 1 << 22 = 4194304.
        if (toldBit(Q22) != (1 << 22) || toldBit("frieza_saga:15") != 0 || toldBit(null) != 0
                || number(Q16) != 16 || number("frieza_saga:16") != 0 || number(SAGA + "x") != 0) {
            complaints.add("android: a quest outside the android saga is read as one");
        }
        for (int q = 1; q <= 22; q++) {
            if (SuperScenes.scene(SAGA + q) == null) {
                complaints.add("android: quest " + q + " has no scene of the direction table");
            }
        }
        return complaints;
    }
}
