/*
 * Runs the Red Ribbon stretch of the classic saga for quests classic_saga:13 to 17. It decides
 * whether a quest may start and keeps a per-player scene phase under the "redRibbon" key. It also
 * stages figures and dialogue when a fight joins, goes down, ends or completes. tick and
 * holdsStart hold the three tower quests (14, 15, 16) until the player is inside the stored Muscle
 * Tower and within 48 blocks horizontally, and tick's first arrival raises the phase to 2. The
 * hooks share figure keys built from owner.m_20148_() plus a ":redribbon..." suffix, so a figure
 * spawned in one hook can be ended in a later one. The small pure rules are re-checked by
 * selfTest.
 */
package com.nornelio.dmzsparking.story.classic;

import com.dragonminez.common.quest.PlayerQuestData;
import com.nornelio.dmzsparking.story.ClassicEnds;
import com.nornelio.dmzsparking.story.ClassicScenes;
import com.nornelio.dmzsparking.story.Encounters;
import com.nornelio.dmzsparking.story.SceneResume;
import com.nornelio.dmzsparking.story.StoryStatus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The path through the Red Ribbon Army: Colonel Silver and his soldiers, then the Muscle Tower with
 * Sergeant Metallic, Ninja Murasaki and Android 8 under General White, and finally General Blue in
 * the cave. Quests: {@code classic_saga:13} Colonel Silver, {@code 14} Sergeant Metallic,
 * {@code 15} Ninja Murasaki, {@code 16} Android 8, {@code 17} General Blue.
 */
public final class ClassicRedRibbon {

    // Quest ids.
    static final String Q13 = "classic_saga:13"; // colonel
    static final String Q14 = "classic_saga:14"; // metallic
    static final String Q15 = "classic_saga:15"; // murasaki
    static final String Q16 = "classic_saga:16"; // a8
    static final String Q17 = "classic_saga:17"; // blue
    /**
     * Key for ClassicScenes.phase and setPhase. onJoin also builds SCENE + "Join" for SceneResume,
     * which is the same text as JOIN.
     */
    static final String SCENE = "redRibbon";
    // Scene phases.
    static final int R_NONE = 0;
    /**
     * Phase values this code sets: onJoin raises Q13 to at least 1, arrive gives 2, onEnded raises
     * Q16 to at least 3, and onCompleted sets 5 after Q17.
     */
    static final int R_SILVER = 1;
    static final int R_TOWER = 2;
    static final int R_FRIEND = 3;
    static final int R_CAVE = 4;
    static final int R_DONE = 5;
    /**
     * Entity type ids handed to ClassicScenes.spawnFigure.
     */
    static final String SOLDIER = "dragonminez:red_ribbon_soldier";
    static final String SILVER = "dragonminez:saga_colonel_silver";
    static final String A8 = "dragonminez:saga_a8";
    /**
     * Horizontal distance limit in blocks. refusal and tick compare against the same 48.0 written
     * inline.
     */
    static final double AT_TOWER = 48.0;
    static final double AT_CAVE = 40.0;
    static final String MURASAKI = "dragonminez:saga_ninja_murasaki";
    static final String WHITE = "dmzsparking:saga_cl_general_white";
    static final String JOIN = "redRibbonJoin";

    /**
     * Holds only static members and is never instantiated.
     */
    private ClassicRedRibbon() {
    }

    /**
     * How a fight ends: Android 8 becomes a friend, Blue retreats, the others have no special end.
     */
    static ClassicEnds.End endFor(String questKey) {
        // Any other key, such as classic_saga:18, falls through to null, meaning no special end.
        if (Q16.equals(questKey)) return ClassicEnds.End.FRIEND;
        if (Q17.equals(questKey)) return ClassicEnds.End.RETREATS;
        return null;
    }

    /**
     * Fights resolved at the Muscle Tower itself, where the player must already stand.
     */
    static boolean atTowerQuest(String questKey) {
        // Quests 13 (Silver) and 17 (Blue) are not tower quests, so every tower rule below leaves
        // them alone.
        return Q14.equals(questKey) || Q15.equals(questKey) || Q16.equals(questKey);
    }

    /**
     * Why a Red Ribbon quest may not start yet, or null. The tower ones are fought inside the tower
     * itself — a position nearby is not good enough.
     */
    static String refusal(String questKey, boolean placeKnown, double distance, boolean inside) {
        // With no known tower, only tower quests are refused. Q13 and Q17 pass with null at any
        // distance.
        if (!placeKnown) {
            return atTowerQuest(questKey)
                    ? "The snowy Muscle Tower has not been located yet. The fight waits at the tower; the quest remains open."
                    : null;
        }
        // Both conditions must hold. Distance 3.0 while outside is refused, 47.0 inside passes,
        // and exactly 48.0 inside passes because the comparison is strict.
        if (atTowerQuest(questKey) && (distance > 48.0 || !inside)) {
            return "Enter the selected Muscle Tower itself. Nearby snow is not the tower's battlefield.";
        }
        return null;
    }

    /** The scene phase after arriving. Arrivals are told once, and only for their own quest. */
    static int arrive(int phase, String questKey, boolean there) {
        // The phase can only rise, never fall. arrive(1, Q14, true) gives 2, arrive(3, Q17, true)
        // stays 3, and arrive(0, Q13, true) stays 0 because Q13 is not a tower quest.
        if (!there) return phase;
        if (atTowerQuest(questKey) && phase < 2) return 2;
        return phase;
    }

    /** General White shows up in person only in Android 8's quest. */
    static boolean whiteSeen(String questKey) {
        return Q16.equals(questKey);
    }

    /**
     * Murasaki's shadow trick plays once per try.
     */
    static boolean trick(String questKey, int savedBeat) {
        // savedBeat is the value SceneResume stores for the current attempt. 0 lets the trick
        // play; 1 or more, written after the first play, suppresses it.
        return Q15.equals(questKey) && savedBeat < 1;
    }

    /**
     * The tower quests: points the player to the Muscle Tower and plays the arrival scene once they
     * stand inside it.
     */
    static StoryStatus.Status tick(ServerPlayer player, PlayerQuestData pqd, String questKey, StoryStatus.Status status) {
        // Runs each tick for the player. It returns the status unchanged, or a replacement that
        // points the player toward the tower.
        ServerLevel level = player.m_284548_();
        // Leaves the status alone unless the level is Level.f_46428_ and the quest is a tower
        // quest.
        if (level.m_46472_() != Level.f_46428_ || !atTowerQuest(questKey)) return status;
        // While fighting holds, the search and far messages below are not allowed to overwrite a
        // status that belongs to an ongoing fight.
        boolean fighting = ClassicPlaces.preserveFight(pqd.isQuestAccepted(questKey), status.reason());
        BlockPos place = ClassicPlaces.muscleTower(player);
        // Without a tower position, a fight keeps its status; otherwise the player is told the
        // tower is still being searched for.
        if (place == null) {
            return fighting ? status : ClassicPlaces.searchingTower(player, "muscleTower", "snowy Muscle Tower");
        }
        double d = ClassicPlaces.horizontal(player.m_20182_(), place);
        // Distance and inside are both needed for "there", the same pair refusal demands.
        boolean inside = ClassicPlaces.insideTower(player, "muscleTower");
        int phase = ClassicScenes.phase(player, SCENE);
        int to = arrive(phase, questKey, inside && d <= 48.0);
        // The phase changes only when arrive raises it, which happens on the first arrival below
        // phase 2. The gate scene therefore plays once and is not replayed on later ticks.
        if (to != phase) {
            ClassicScenes.setPhase(player, SCENE, to);
            ClassicPlaces.logPlaceRule(level, player, "Muscle Tower", place, "at the tower (<= 48)", true, d);
            // Two soldiers flank the gate between the player and the tower.
            Vec3 gate = ClassicScenes.away(Vec3.m_82539_(place), player.m_20182_(), -Math.min(12.0, d * 0.5));
            String show = show(player);
            for (int i = 0; i < 2; i++) {
                // Each soldier is offset from the gate along a direction built from
                // player.m_146908_() plus 90 degrees, scaled by +2 for the first and -2 for the
                // second.
                Vec3 side = gate.m_82549_(Vec3.m_82498_(0.0F,
                        player.m_146908_() + 90.0F).m_82490_(i == 0 ? 2.0 : -2.0));
                // The keys owner id + ":redribbon.gate" + i are reused in the beat below to end
                // exactly these two figures.
                ClassicScenes.spawnFigure(level, SOLDIER, side, player.m_20182_(), -1,
                		player.m_20148_() + ":redribbon.gate" + i, false);
            }
            // The four lines run under the player's show key, scheduled from level.m_46467_() +
            // 10.
            ClassicScenes.lines(show, level, player.m_20182_(), player, level.m_46467_() + 10, 60,
                    ClassicScenes.line("redribbon.tower.1", null,
                            "A grey tower rises out of the snow, the red emblem on every wall. Soldiers patrol the gate."),
                    ClassicScenes.line("redribbon.tower.gate", "Red Ribbon's Soldier",
                            "Intruder at the gate! Sound the alarm - tell General White!"),
                    ClassicScenes.line("redribbon.tower.2", null,
                            "Sergeant Metallic guards the second floor, Ninja Murasaki the third - and something big waits at the top."),
                    ClassicScenes.line("redribbon.tower.3", null, "Right-click each fighter where he waits."));
            // Scheduled 130 after the current m_46467_() value on the same show. It ends both gate
            // soldiers through regieEnd under Q14's "soldiers" role.
            ClassicScenes.beat(show, level.m_46467_() + 130, () -> {
                for (int i = 0; i < 2; i++) {
                    ClassicScenes.regieEnd(level, Q14, "soldiers",
                            player.m_20148_() + ":redribbon.gate" + i, player.m_20182_());
                }
            });
        }
        // Outside a fight and not yet there, the status becomes a directions message toward the
        // tower.
        if (!fighting && !(inside && d <= 48.0)) {
            return ClassicPlaces.far(player, place, "inside the Muscle Tower, standing in the snow",
                    "the Muscle Tower", "Red Ribbon Army");
        }
        return status;
    }

    /**
     * Hold the player at the tower door — inside the selected building, within 48 blocks, or no
     * fight starts. The quest is open but unstarted, and says what is missing.
     */
    static String holdsStart(ServerPlayer controller, String questKey) {
        // Non-tower quests are never held here.
        if (!atTowerQuest(questKey)) return null;
        // Reads only the stored tower position. Unlike tick, it does not look the tower up again.
        BlockPos place = ClassicPlaces.stored(controller, "muscleTower");
        // When no tower is stored, 0.0 is only a filler: refusal rejects on placeKnown false
        // before it looks at distance.
        double distance = place == null
        		? 0.0
                : ClassicPlaces.horizontal(controller.m_20182_(), place);
        boolean inside = ClassicPlaces.insideTower(controller, "muscleTower");
        String why = refusal(questKey, place != null, distance, inside);
        // Logs every check, passed or not, with pass meaning refusal gave no reason.
        ClassicPlaces.logPlaceRule(controller.m_284548_(), controller, "Muscle Tower start", place,
                "inside selected native tower and within 48", why == null, distance);
        return why;
    }

    /**
     * Stages the start of a fight once the enemy has joined. Each quest key gets its own extras.
     */
    static void onJoin(ServerLevel level, Entity enemy, ServerPlayer owner, String questKey) {
        Vec3 at = enemy.m_20182_();
        switch (questKey) {
            case Q13 -> {
                // Two soldiers stand 3 blocks to either side of the enemy's facing. Their keys
                // ":redribbon.soldier" + i match the ones the Q13 intro spawns and onCompleted
                // later ends.
                for (int i = 0; i < 2; i++) {
                    Vec3 side = at.m_82549_(Vec3.m_82498_(0.0F,
                            enemy.m_146908_() + (i == 0 ? 90.0F : -90.0F)).m_82490_(3.0));
                    ClassicScenes.spawnFigure(level, SOLDIER, side, owner.m_20182_(), -1,
                    		owner.m_20148_() + ":redribbon.soldier" + i, false);
                }
                // Math.max keeps a later phase from being pulled back to 1 if Silver's fight joins
                // again.
                ClassicScenes.setPhase(owner, SCENE, Math.max(1, ClassicScenes.phase(owner, SCENE)));
                // Silver's lines play here only if the intro has not told them already.
                if (!Encounters.told(owner.m_20148_(), Q13)) {
                    ClassicScenes.lines(show(owner), level, at, owner, level.m_46467_() + 10, 60, silverLines());
                }
            }
            case Q14 -> join(level, enemy, owner, questKey, null);
            case Q15 -> {
            	join(level, enemy, owner, questKey, null);
            	// The saved beat is stored per attempt, so a new try of the quest can show the
            	// trick again.
            	String attempt = SceneResume.attempt(owner, questKey);
                if (trick(questKey, SceneResume.saved(owner, SCENE + "Join", questKey, attempt))) {
                	// The beat is saved before the shadows spawn, so a repeated join in the same
                	// attempt finds 1 and skips the trick.
                	SceneResume.save(owner, SCENE + "Join", questKey, attempt, 1);
                	shadows(level, enemy, owner);
                }
            }
            case Q16 -> join(level, enemy, owner, questKey, null);
            // Only Blue gets a spoken line on join; the other joins pass null and just log.
            case Q17 -> join(level, enemy, owner, questKey, ClassicScenes.line("redribbon.blue", "General Blue",
                    "Let's see how long you last against a true officer of the Red Ribbon!"));
            default -> {
            }
        }
    }

    /**
     * Shared join step: logs where a tower fight happens and speaks the optional line at the
     * enemy.
     */
    private static void join(ServerLevel level, Entity enemy, ServerPlayer owner, String questKey, Component line) {
        if (!Q17.equals(questKey)) {
            // Blue is fought in the cave, not at the tower.
            BlockPos place = ClassicPlaces.stored(owner, "muscleTower");
            // The log names the enemy type and block position. It reports distance -1.0 when no
            // tower is stored.
            ClassicPlaces.logPlaceRule(level, owner, "Red Ribbon fight " + enemy.m_6095_().m_20675_() +
                            " at " + enemy.m_20183_().m_123344_(), place, "enemy at the place",
                    place != null, place == null ? -1.0 : ClassicPlaces.horizontal(enemy.m_20182_(), place));
        }
        if (line != null) {
            ClassicScenes.say(level, enemy.m_20182_(), owner, line);
        }
    }

    /**
     * Colonel Silver's greeting.
     */
    private static Component[] silverLines() {
        // Used both by the Q13 intro and by onJoin. Encounters.told decides which of them speaks.
        return new Component[]{
                ClassicScenes.line("redribbon.silver.1", "Colonel Silver",
                        "A kid out here alone? The Red Ribbon Army is collecting Dragon Balls. Hand over what you've found."),
                ClassicScenes.line("redribbon.silver.2", "Red Ribbon Soldier",
                        "Colonel, that's the one who's been asking about the balls!")
        };
    }

    /**
     * Registers one intro per quest. Each lambda receives level, owner and spot and returns the
     * lines to be told.
     */
    public static void intros() {
        Encounters.intro(Q13, (level, owner, spot) -> {
            // toward is derived from the owner's position and spot, and across is built from
            // toward's components with the middle one 0. Both only set where the soldiers appear
            // and walk.
            Vec3 toward = owner.m_20182_().m_82546_(spot).m_82542_(1.0, 0.0, 1.0).m_82541_();
            Vec3 across = new Vec3(-toward.f_82481_, 0, toward.f_82479_);
            for (int i = 0; i < 2; i++) {
                String key = owner.m_20148_() + ":redribbon.soldier" + i;
                // Each soldier spawns 8 along toward back from spot and 3 to one side along
                // across. It then walks to the same side offset at spot itself, but only if the
                // spawn returned a figure.
                if (ClassicScenes.spawnFigure(level, SOLDIER, spot.m_82546_(toward.m_82490_(8.0)).m_82549_(across.m_82490_(i == 0 ? 3.0 : -3.0)), owner.m_20182_(), -1, key, false) != null) {
                    ClassicScenes.walk(level, key, spot.m_82549_(across.m_82490_(i == 0 ? 3.0 : -3.0)), false, null);
                }
            }
            // Silver's lines come from the shared builder, so intro and join tell the same text.
            return silverLines();
        });
        Encounters.intro(Q14, (level, owner, spot) -> new Component[]{
                ClassicScenes.line("redribbon.white.speaker", "General White",
                        "(over the loudspeaker) So you got in. Sergeant Metallic - the second floor is yours. Crush it."),
                ClassicScenes.line("redribbon.metallic", "Sergeant Metallic",
                        "Intruder. Second floor. You will go no further.")
        });
        Encounters.intro(Q15, (level, owner, spot) -> new Component[]{
                ClassicScenes.line("redribbon.murasaki", "Ninja Murasaki",
                        "You got past Metallic? Then face the shadows of the third floor!")
        });
        Encounters.intro(Q16, (level, owner, spot) -> new Component[]{
                ClassicScenes.line("redribbon.a8", "Android 8",
                        "General White says... I must stop you. I'm sorry. I don't want to.")
        });
        Encounters.intro(Q17, (level, owner, spot) -> new Component[]{
                ClassicScenes.line("redribbon.cave.1", null,
                        "Water drips in the dark. Somewhere ahead, boots echo on wet stone."),
                ClassicScenes.line("redribbon.cave.2", "General Blue",
                        "So the brat from the tower followed me down here. How very tiresome.")
        });
    }

    /**
     * The trick: two more Murasakis walk in and take their places left and right of the real one.
     */
    private static void shadows(ServerLevel level, Entity enemy, ServerPlayer owner) {
        // Uses its own ".trick" show key, so these lines run on a timeline apart from the player's
        // main show.
        Vec3 at = enemy.m_20182_();
        String show = show(owner) + ".trick";
        // back is a direction built from the enemy's m_146908_() plus 180. Each shadow spawns 8
        // along it from the enemy.
        Vec3 back = Vec3.m_82498_(0.0F, enemy.m_146908_() + 180.0F);
        for (int i = 0; i < 2; i++) {
            Vec3 side = Vec3.m_82498_(0.0F,
                    enemy.m_146908_() + (i == 0 ? 90.0F : -90.0F)).m_82490_(4.0);
            String key = brotherKey(owner, i);
            if (ClassicScenes.spawnFigure(level, MURASAKI,
            		at.m_82549_(back.m_82490_(8.0)).m_82549_(side), owner.m_20182_(), -1, key, false) != null) {
                ClassicScenes.walk(level, key, at.m_82549_(side), false, null);
            }
        }
        // The lines start 40 after the current m_46467_() value, which gives the shadows time to
        // walk in.
        ClassicScenes.lines(show, level, at, owner, level.m_46467_() + 40, 50,
                ClassicScenes.line("redribbon.murasaki.trick.1", null,
                        "Footsteps left and right - three Murasakis stand there, three blades raised."),
                ClassicScenes.line("redribbon.murasaki.trick.2", "Ninja Murasaki",
                        "Which of us is real? Choose wrong, and it's over!"));
    }

    /**
     * Figure key of one of Murasaki's shadows.
     */
    static String brotherKey(ServerPlayer owner, int i) {
        // onCompleted uses the same keys for i = 0 and 1 to end both shadows.
        return owner.m_20148_() + ":redribbon.shadow" + i;
    }

    /**
     * Lines when Android 8 or Blue goes down; General White steps in behind Android 8.
     */
    static void onDown(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String questKey) {
        // Without an owner there is no one to show lines to, so nothing happens.
        if (owner == null) return;
        if (Q16.equals(questKey)) {
            ClassicScenes.lines(show(owner) + ".down", level, enemy.m_20182_(), owner, level.m_46467_() + 5, 40,
                    ClassicScenes.line("redribbon.a8.down.1", "Android 8",
                            "Stop... please. I never wanted to hurt anyone."),
                    ClassicScenes.line("redribbon.a8.down.2b", null,
                            "The giant lowers his fists and will not fight on."));
            // In this branch questKey is Q16, so whiteSeen holds and White is staged.
            if (whiteSeen(questKey)) {
                // White comes down himself and walks up behind Android 8.
                Vec3 back = Vec3.m_82498_(0.0F, enemy.m_146908_() + 180.0F);
                // The same key lets onEnded find White again through ClassicScenes.figure.
                String key = owner.m_20148_() + ":redribbon.white";
                // White spawns 10 behind the enemy, facing its position, and walks to 5 behind it.
                ClassicScenes.spawnFigure(level, WHITE, enemy.m_20182_().m_82549_(back.m_82490_(10)), enemy.m_20182_(), -1, key, false);
                ClassicScenes.walk(level, key, enemy.m_20182_().m_82549_(back.m_82490_(5)), false, null);
                ClassicScenes.lines(show(owner) + ".white", level, enemy.m_20182_(), owner, level.m_46467_() + 50, 40,
                        ClassicScenes.line("redribbon.white.top", "General White",
                                "Get up, Eighter! Finish the intruder - or I press the button and you blow up with him!"));
            }
        } else if (Q17.equals(questKey)) {
            // Separate ".down" show key, so these lines do not share the main show timeline.
            ClassicScenes.lines(show(owner) + ".down", level, enemy.m_20182_(), owner, level.m_46467_() + 5, 40,
                    ClassicScenes.line("redribbon.blue.down", "General Blue",
                            "Impossible... beaten by a child?! This isn't over!"));
        }
    }

    /**
     * What each victory looks like: Android 8 turns on White, Blue flees into the cave.
     */
    static void onEnded(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String questKey) {
        Vec3 at = enemy.m_20182_();
        // For Android 8 the ending is a chain of callbacks. First White's flee lines play. At
        // their end A8 walks to White and White is ended, then the knockdown line plays. After
        // that A8 walks up to the player and thanks them, and finally A8 itself is ended.
        if (Q16.equals(questKey)) {
            // Android 8 stays, strikes down White and then thanks the player.
            String key = owner.m_20148_() + ":redribbon.a8";
            // A8 is re-created as a scene figure at the spot where the fought enemy stands.
            ClassicScenes.spawnFigure(level, A8, at, owner.m_20182_(), -1, key, false);
            // Phase at least 3 marks Android 8 as won over, without lowering a later phase.
            ClassicScenes.setPhase(owner, SCENE, Math.max(3, ClassicScenes.phase(owner, SCENE)));
            String show = show(owner);
            String white = owner.m_20148_() + ":redribbon.white";
            // w is the value ClassicScenes.lines returns; the beat below is scheduled at it.
            long w = ClassicScenes.lines(show + ".white", level, at, owner, level.m_46467_() + 5, 40,
                    ClassicScenes.line("redribbon.white.flee", "General White",
                            "Eighter, you traitor! ...Stay back, both of you! I'm getting out of here!"));
            // Looked up once, now. If White's figure is gone, A8 walks to the enemy's own position
            // instead.
            Entity standing = ClassicScenes.figure(level, white);
            // Defined here but only run after White's knockdown line, through the beat at d.
            Runnable thanks = () -> ClassicScenes.walkUp(level, key, owner, false, () -> {
                long t = ClassicScenes.lines(show, level, owner.m_20182_(), owner, level.m_46467_() + 10, 70,
                        ClassicScenes.line("redribbon.a8.end.1", "Android 8",
                                "You didn't destroy me... Thank you. My friends call me... well, I never had friends."),
                        ClassicScenes.line("redribbon.a8.end.2b", "Android 8",
                                "Then I'll call you one. General White won't trouble anyone now - the Dragon Ball went with General Blue."),
                        ClassicScenes.line("redribbon.a8.end.3", "Android 8",
                                "Blue hides in a pirate cave in the hills. Be careful."));
                // A8's figure is ended only after the thanks lines, at t.
                ClassicScenes.beat(show, t, () -> ClassicScenes.regieEnd(level, Q16, "foe", key, owner.m_20182_()));
            });
            ClassicScenes.beat(show + ".white", w, () -> ClassicScenes.walk(level, key,
            		standing == null ? at : ClassicScenes.away(standing.m_20182_(), at, -2.0), false, () -> {
                // White is ended when A8 arrives, before the knockdown line is told.
                ClassicScenes.regieEnd(level, Q16, "white", white, owner.m_20182_());
                long d = ClassicScenes.lines(show + ".white", level, at, owner, level.m_46467_() + 5, 40,
                        ClassicScenes.line("redribbon.white.down", null,
                                "One swing of the giant's fist - General White drops and does not get up."));
                ClassicScenes.beat(show, d, thanks);
            }));
        } else if (Q17.equals(questKey)) {
            ClassicScenes.lines(show(owner), level, at, owner, level.m_46467_() + 5, 60,
                    ClassicScenes.line("redribbon.blue.end.b", null,
                            "General Blue scrambles off into the dark of the cave - back to Red Ribbon headquarters."));
        }
    }

    /**
     * Closing lines of each quest for the leading member; after Silver his soldiers run off toward
     * the Muscle Tower.
     */
    static void onCompleted(ServerLevel level, ServerPlayer member, String questKey, boolean leads) {
        // Only the leading member gets Silver's closing scene; other members get nothing for Q13.
        if (Q13.equals(questKey)) {
            if (!leads) return;
            String show = show(member);
            long t = ClassicScenes.lines(show, level, member.m_20182_(), member, level.m_46467_() + 30, 60,
                    ClassicScenes.line("redribbon.silver.done.1", "Red Ribbon Soldier",
                            "The colonel is down! Fall back - report to General White at the Muscle Tower!"),
                    ClassicScenes.line("redribbon.silver.done.2", null,
                            "The soldiers run off toward the snow. NOW shows where their tower stands."));
            // Where the soldiers leave toward depends on whether a tower is stored.
            BlockPos tower = ClassicPlaces.stored(member, "muscleTower");
            // With a tower stored, the end point is ClassicScenes.away from the member with 30.0
            // relative to the tower. Without one it is the member's own position.
            Vec3 from = tower == null ? member.m_20182_() : ClassicScenes.away(member.m_20182_(), Vec3.m_82539_(tower), 30.0);
            // Scheduled 60 before the returned t, so the soldiers leave while the last line is
            // still being told.
            ClassicScenes.beat(show, t - 60, () -> {
                for (int i = 0; i < 2; i++) {
                    ClassicScenes.regieEnd(level, Q13, "soldiers",
                            member.m_20148_() + ":redribbon.soldier" + i, from);
                }
            });
        } else if (Q14.equals(questKey) && leads) {
            ClassicScenes.lines(show(member), level, member.m_20182_(), member, level.m_46467_() + 30, 60,
                    ClassicScenes.line("redribbon.metallic.done.1b", null,
                            "Metallic topples like a statue and does not move again - no breath, no groan. A machine, all along."),
                    ClassicScenes.line("redribbon.metallic.done.2", "General White",
                            "(over the loudspeaker) Metallic?! ...Murasaki! The third floor - stop it there!"),
                    ClassicScenes.line("redribbon.metallic.done.3", null,
                            "A stairway leads up into the dark. NOW: the third floor, here at the tower."));
        } else if (Q15.equals(questKey) && leads) {
            // Ends both shadow figures by their brotherKey keys before the closing lines.
            for (int i = 0; i < 2; i++) {
                ClassicScenes.regieEnd(level, Q15, "brothers", brotherKey(member, i), member.m_20182_());
            }
            ClassicScenes.lines(show(member), level, member.m_20182_(), member, level.m_46467_() + 30, 60,
                    ClassicScenes.line("redribbon.murasaki.done.1b", null,
                            "Murasaki and his brothers lie still. Above you, something heavy shifts."),
                    ClassicScenes.line("redribbon.murasaki.done.2", "General White",
                            "(over the loudspeaker) Android 8! The intruder is coming up. Do your job - or else!"),
                    ClassicScenes.line("redribbon.murasaki.done.3", null,
                            "NOW: the top floor of the tower."));
        } else if (Q17.equals(questKey) && ClassicScenes.phase(member, SCENE) < 5) {
            // Phase 5 is set for every member, leader or not, and only while still below 5. Only
            // the leader hears the closing line.
            ClassicScenes.setPhase(member, SCENE, 5);
            if (leads) {
                ClassicScenes.lines(show(member), level, member.m_20182_(), member, level.m_46467_() + 30, 60,
                        ClassicScenes.line("redribbon.done", null,
                                "The Dragon Ball lies in the cave. Far away, Commander Red hears of his losses - and sends for the world's most expensive assassin."));
            }
        }
    }

    /**
     * Base show key per player. Suffixes such as ".trick", ".down" and ".white" give separate
     * timelines.
     */
    static String show(ServerPlayer owner) {
        return owner.m_20148_() + ":redribbon";
    }

    /**
     * Checks the rules above; one complaint for each that is broken.
     */
    static List<String> selfTest() {
        // An empty list means every rule held. Each failed group adds one message.
        List<String> errors = new ArrayList<>();
        if (endFor(Q16) != ClassicEnds.End.FRIEND || endFor(Q17) != ClassicEnds.End.RETREATS
                || endFor(Q13) != null || endFor(Q14) != null || endFor(Q15) != null || endFor("classic_saga:18") != null) {
            errors.add("red ribbon: Android 8 does not become a friend, Blue does not escape, or a villain or machine is spared");
        }
        // Covers the refusal cases. A tower quest is refused when too far, outside, or with no
        // known tower; 47 inside passes; Q17 and Q13 always pass.
        if (refusal(Q14, true, 100.0, true) == null
        		|| refusal(Q16, true, 47.0, true) != null
        		|| refusal(Q15, false, 9999.0, false) == null
        		|| refusal(Q14, true, 3.0, false) == null
                || refusal(Q17, true, 9999.0, true) != null
                || refusal(Q17, false, 10.0, false) != null
                || refusal(Q13, true, 9999.0, false) != null
                || refusal(Q13, false, 9999.0, false) != null) {
            errors.add("red ribbon: a tower fight starts at an unknown site or outside the actual structure, Blue is held by a second cave, or Silver is held");
        }
        // Covers arrive: it raises a tower quest to 2 only when there, keeps a higher phase, and
        // leaves Q13 at 0.
        if (arrive(1, Q14, true) != 2 || arrive(1, Q14, false) != 1
        		|| arrive(2, Q15, true) != 2 || arrive(3, Q17, true) != 3
        		|| arrive(0, Q13, true) != 0) {
            errors.add("red ribbon: an arrival is told twice, away from its place, or for another quest");
        }
        // The trick plays only for Q15 with beat 0.
        if (!trick(Q15, 0) || trick(Q15, 1) || trick(Q14, 0) || trick(Q16, 0)) {
            errors.add("red ribbon: Murasaki's trick is shown twice in one try, never, or at another floor");
        }
        if (!whiteSeen(Q16) || whiteSeen(Q13) || whiteSeen(Q14) || whiteSeen(Q15) || whiteSeen(Q17)) {
            errors.add("red ribbon: General White is seen below the top floor, or not on it");
        }
        return errors;
    }
}
