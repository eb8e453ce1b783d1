/*
 * Runs an in-memory training course on the pillars of the Yardrat far world. Each server tick,
 * tick advances every active Round through step, and every 10 ticks look checks players near the
 * platform, the start circle and Pybara to greet them, start a lesson through begin, or open a
 * dialogue. A round ends through passed, catchFall or leave, and each of these removes it from
 * ROUNDS so its pillar is free again. passed stores the lesson count and, after the third lesson,
 * hands out the pattern item once. Event handlers cancel fall damage during a round and shortly
 * after a return, end rounds on death or dimension change, and bring players who log in on a
 * pillar back to the terrace.
 */
package com.nornelio.dmzsparking.farworld;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.hud.StatusBoard;
import com.nornelio.dmzsparking.story.Present;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Pybaras Lektionen auf den Yardrat-Säulen: still stehen, gegen Windstöße stehen bleiben, blind den Ruf finden.
 * Wer alle drei besteht, bekommt DragonMineZ' pattern_yardrat.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class YardratTraining {

    private YardratTraining() {
    }

    /**
     * Active lessons keyed by player; a player is "in a round" exactly while an entry exists here,
     * which both onFall and look consult.
     */
    private static final Map<UUID, Round> ROUNDS = new ConcurrentHashMap<>();
    /** Wer als Gast schon begrüßt wurde, und wann Pybara wieder ein Wort sagt. */
    private static final Set<UUID> GUESTS = ConcurrentHashMap.newKeySet();
    /**
     * Game time before which the next reminder line may not start; 0 when absent, so the first
     * word comes at once.
     */
    private static final Map<UUID, Long> WORD_AT = new ConcurrentHashMap<>();

    /**
     * Game time before which crouching near Pybara may not offer the trial again, giving a
     * cooldown of CROUCH_AGAIN ticks.
     */
    private static final Map<UUID, Long> CROUCH_AT = new ConcurrentHashMap<>();
    /** Bis zu welchem Tick nach dem Zurückholen kein Fallschaden zählt. */
    private static final Map<UUID, Long> CAUGHT = new ConcurrentHashMap<>();

    // ---- die Zeilen ----------------------------------------------------------------------------

    static final List<String> MEET = List.of(
        "scene.dmzsparking.yardrat.meet_1",
        "scene.dmzsparking.yardrat.meet_2",
        "scene.dmzsparking.yardrat.meet_3");

    /**
     * Spoken between lessons; AFTER replaces it once all three lessons are done.
     */
    static final String REMIND = "scene.dmzsparking.yardrat.remind";

    static final String GUEST = "scene.dmzsparking.yardrat.guest";
    static final String AFTER = "scene.dmzsparking.yardrat.after_trial";

    // ---- der Takt ------------------------------------------------------------------------------

    static void tick(MinecraftServer server) {
        // The trial is advanced before the rounds, on every tick regardless of whether the Yardrat
        // level is loaded.
        YardratTrial.tick(server);
        // May be null when the dimension is not loaded; every round is then ended below rather
        // than stepped.
        ServerLevel yardrat = server.m_129880_(FarWorlds.YARDRAT);
        // Removing entries through leave while iterating is tolerated because ROUNDS is a
        // ConcurrentHashMap.
        for (var e : ROUNDS.entrySet()) {
            ServerPlayer player = server.m_6846_().m_11259_(e.getKey());
            // A round only continues while its player is online, alive and in the Yardrat level;
            // otherwise its pillar is released.
            if (player == null || !player.m_6084_() || yardrat == null || player.m_9236_() != yardrat) {
                leave(e.getKey(), "left");
                continue;
            }
            step(yardrat, player, e.getValue());
        }
        // Alle 10 Ticks die Spieler ansehen; alle 100 Ticks zusätzlich die Figuren sichern und ausbessern.
        if (yardrat == null || yardrat.m_6907_().isEmpty() || server.m_129921_() % 10 != 0) return;
        // On the 100-tick pass Pybara is ensured (created or repaired); on the other 10-tick
        // passes only an existing figure is looked up, so pybara may be null there.
        boolean look = server.m_129921_() % 100 == 0;
        FarFigure pybara = look
            ? ensurePybara(yardrat)
            : FarFigures.find(yardrat, pybaraSpot(), PYBARA_TAG, "pybara");
        if (look) { ensureYardrats(yardrat); YardratMend.mend(yardrat); }
        for (ServerPlayer player : yardrat.m_6907_()) look(yardrat, player, pybara);
    }

    /** Begrüßung am Platz, Start einer Lektion im Kreis, und was Pybara aus der Nähe sagt. */
    private static void look(ServerLevel level, ServerPlayer player, FarFigure pybara) {
        // Order matters: the arrival greeting runs even during a round, while lesson starts and
        // dialogues are skipped for players already in a round.
        UUID id = player.m_20148_();
        boolean open = FarWorlds.has(player, "yardrat");
        // Fixed platform point; the greeting fires once per player (flag "yr_gruss") when within
        // AT_PLATFORM, that is 25, of it.
        Vec3 platform = new Vec3(0.5, 80.0, -33.5);
        if (open && !FarWorlds.has(player, "yr_gruss") && player.m_20182_().m_82554_(platform) < AT_PLATFORM) {
            FarWorlds.mark(player, "yr_gruss");
            player.m_213846_(Component.m_237115_("message.dmzsparking.farworld.yardrat_arrival").m_130940_(ChatFormatting.AQUA));
        }

        if (ROUNDS.containsKey(id) || !player.m_6084_()) return;
        // Wer im Startkreis auf der Terrasse steht, beginnt die nächste Lektion.
        if (open && FarWorlds.has(player, "pybara") && FarWorlds.lessons(player) < 3
                && player.m_20096_() && !flying(player)
                && Math.hypot(player.m_20185_() - YardratLand.START_X, player.m_20189_() - YardratLand.START_Z) <= YardratLand.START_R
                && Math.abs(player.m_20186_() - YardratLand.START_Y) < 0.6) {
            // Starting requires having met Pybara, fewer than three lessons, standing on ground
            // without flying, horizontally within START_R of the circle centre and within 0.6
            // vertically of START_Y.
            begin(level, player);
            return;
        }

        // The distance is compared against AT_PYBARA squared (25), and no new talk starts while
        // one is running.
        if (pybara == null || Talks.busy(player) || pybara.m_20280_(player) > AT_PYBARA * AT_PYBARA) return;
        // World game time drives both cooldowns below.
        long now = level.m_46467_();
        if (!open) {
            // Ohne Zugang: einmal die Gast-Zeile.
            if (GUESTS.add(id)) Talks.begin(player, pybara, List.of(GUEST), done -> {});
        } else if (!FarWorlds.has(player, "pybara")) {
            // The "pybara" flag is only marked in the completion callback, so an interrupted
            // meeting repeats from the start next time.
            Talks.begin(player, pybara, MEET, done -> {
                FarWorlds.mark(done, "pybara");
                done.m_213846_(Component.m_237115_("message.dmzsparking.farworld.yardrat_go_start").m_130940_(ChatFormatting.AQUA));
                DMZSparking.LOGGER.info("[FarWorlds] {} met Pybara - recorded.", done.m_36316_().getName());
            });
        } else if (FarWorlds.lessons(player) >= 3 && player.m_6144_()) {
            // Crouching near Pybara after all lessons offers the trial; the cooldown stops one
            // long crouch from offering it on every 10-tick pass.
            if (now >= CROUCH_AT.getOrDefault(id, 0L)) {
                CROUCH_AT.put(id, now + CROUCH_AGAIN);
                YardratTrial.offer(player, pybara);
            }
        } else if (now >= WORD_AT.getOrDefault(id, 0L)) {
            // With WORD_AGAIN at 2400 ticks, the reminder or after-lesson line repeats at most
            // once per 2400 ticks per player.
            WORD_AT.put(id, now + WORD_AGAIN);
            Talks.begin(player, pybara, List.of(FarWorlds.lessons(player) >= 3 ? AFTER : REMIND), done -> {});
        }
    }

    // ---- der Anlauf ----------------------------------------------------------------------------

    static int freePillar(Collection<Integer> taken) {
        // Returns the lowest pillar index not in taken, so with 0 and 1 taken it returns 2; -1
        // means every pillar is occupied.
        for (int i = 0; i < YardratLand.PILLARS.length; i++) {
            if (!taken.contains(i)) return i;
        }
        return -1;
    }

    private static void begin(ServerLevel level, ServerPlayer player) {
        // Occupied pillars are gathered from the live rounds, so a pillar freed by any ending
        // round is reusable at once.
        List<Integer> taken = new ArrayList<>();
        ROUNDS.values().forEach(r -> taken.add(r.pillar));
        int pillar = freePillar(taken);
        if (pillar < 0) {
            player.m_5661_(Component.m_237115_("message.dmzsparking.farworld.yardrat_full"), true);
            return;
        }
        // look only calls begin with fewer than three lessons, so stage is 1, 2 or 3 here.
        int stage = nextStage(FarWorlds.lessons(player));
        Round round = new Round(pillar, stage);
        // putIfAbsent keeps a second round from replacing one already running for this player.
        if (ROUNDS.putIfAbsent(player.m_20148_(), round) != null) return;

        // Pillar entries are stored as x, z, then the cap height; the teleport and log below put
        // p[2] in the middle coordinate.
        int[] p = YardratLand.PILLARS[pillar];
        level.m_8767_(ParticleTypes.f_123810_, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 16, 0.3, 0.6, 0.3, 0.02);
        // Auf die Mitte des Säulenkopfs setzen.
        player.m_8999_(level, p[0] + 0.5, p[2] + 1.0, p[1] + 0.5, player.m_146908_(), player.m_146909_());
        player.f_19789_ = 0.0F;
        // Seeding last with the post-teleport position keeps the teleport itself from counting as
        // movement on the first step.
        round.last = player.m_20182_();
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 0.6F, 1.6F);
        player.m_213846_(Component.m_237115_("scene.dmzsparking.yardrat.stage_" + stage).m_130940_(ChatFormatting.AQUA));
        DMZSparking.LOGGER.info("[FarWorlds] {} begins Yardrat lesson {} on pillar {} ({} {} {}).",
            player.m_36316_().getName(), stage, pillar, p[0], p[2] + 1, p[1]);
    }

    /**
     * Outcome of one step's position check; FLYING and FALLEN end the round, HOLDS and MOVED are
     * scored per lesson.
     */
    enum Stand {
        HOLDS,
        MOVED,
        FALLEN,
        FLYING
    }

    /** Wie jemand auf seiner Säule steht: fliegt, ist unter den Kopf gefallen, steht still oder bewegt sich. */
    static Stand stand(double feetY, int top, boolean onGround, boolean onTheCap, boolean flying, double moved) {
        // Flying is tested first, so a flyer is never reported as fallen. Worked case for top 100:
        // feet below 100 + 1 - 1.5 = 99.5 mean FALLEN.
        if (flying) return Stand.FLYING;
        if (feetY < top + 1 - FALLEN) return Stand.FALLEN;
        // Standing on the cap counts as HOLDS only if horizontal movement since the last tick is
        // at most STILL (0.02); anything airborne but not fallen, such as 101.4 above top 100, is
        // MOVED.
        if (onGround && onTheCap) return moved > STILL ? Stand.MOVED : Stand.HOLDS;
        return Stand.MOVED;
    }

    /** Schaut der Blick (Minecraft-Yaw: 0 Süden, 90 Westen) bis auf AIM Grad in Richtung (dx, dz)? */
    static boolean faces(double yawDegrees, double dx, double dz) {
        // Target yaw from the offset: (0, 5) gives atan2(0, 5) = 0 and (-5, 0) gives 90, matching
        // the yaw convention in the doc comment.
        double want = Math.toDegrees(Math.atan2(-dx, dz));
        // Folds the difference into 0 to 180 degrees. Example yaw 350, want 10: (340 + 540) % 360
        // = 160, minus 180 is -20, so off is 20, within AIM of 25.
        double off = Math.abs(((yawDegrees - want) % 360.0 + 540.0) % 360.0 - 180.0);
        return off <= AIM;
    }

    private static void step(ServerLevel level, ServerPlayer player, Round r) {
        int[] p = YardratLand.PILLARS[r.pillar];

        // Der Block knapp unter den Füßen muss der Kopf der eigenen Säule sein.
        BlockPos under = BlockPos.m_274561_(player.m_20185_(), player.m_20186_() - 0.2, player.m_20189_());
        // The block 0.2 below the feet must equal the pillar's recorded cap block exactly, using
        // the x, z, height layout.
        boolean onCap = under.m_123341_() == p[0] && under.m_123343_() == p[1] && under.m_123342_() == p[2];
        Vec3 now = player.m_20182_();
        // Only horizontal movement counts, so small vertical bobbing does not break stillness.
        double moved = r.last == null ? 0.0 : Math.hypot(now.f_82479_ - r.last.f_82479_, now.f_82481_ - r.last.f_82481_);
        r.last = now;
        Stand s = stand(player.m_20186_(), p[2], player.m_20096_(), onCap, flying(player), moved);
        if (s == Stand.FLYING || s == Stand.FALLEN) { catchFall(level, player, s == Stand.FLYING ? "message.dmzsparking.farworld.yardrat_flew" : "message.dmzsparking.farworld.yardrat_fell"); return; }

        if (r.stage == 1 || r.stage == 2) {
            // Lektion 1: still stehen. Lektion 2: auf dem Kopf bleiben, während Windstöße schieben.
            boolean counted = s == Stand.HOLDS || (r.stage == 2 && s == Stand.MOVED && onCap);
            if (counted) {
                r.held++;
            } else if (r.stage == 1 && s == Stand.MOVED) {
                if (r.held > 0) player.m_5661_(Component.m_237115_("message.dmzsparking.farworld.yardrat_still"), true);
                r.held = 0;
            }
            if (r.stage == 2 && r.held > 0 && counted) {
                // Gust timing follows held ticks, not wall time: with GUST_EVERY 100 and GUST_WARN
                // 40, the warning comes at held 60, 160, ... and the push at held 100, 200, ....
                int t = r.held % GUST_EVERY;
                if (t == GUST_EVERY - GUST_WARN) {
                    player.m_5661_(Component.m_237115_("message.dmzsparking.farworld.yardrat_gust"), true);
                } else if (t == 0) {
                    // A random horizontal direction with strength GUST plus a small upward
                    // component, flagged so the client receives the new motion.
                    double angle = player.m_217043_().m_188500_() * Math.PI * 2.0;
                    player.m_5997_(Math.cos(angle) * GUST, 0.05, Math.sin(angle) * GUST);
                    player.f_19864_ = true;
                    level.m_8767_(ParticleTypes.f_123796_, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 6, 0.3, 0.3, 0.3, 0.05);
                }
            }
            // Progress shows every 20 counted ticks; at held 200 it reads 10 of 30 with a fill of
            // 200 / 600.
            if (r.held % 20 == 0 && r.held > 0) {
                StatusBoard.show(player, StatusBoard.percent(
                    StatusBoard.title("yardrat"),
                    Component.m_237110_("message.dmzsparking.farworld.yardrat_hold", r.held / 20, HOLD / 20),
                    r.held / (float) HOLD));
            }
            // HOLD is 600 counted ticks; in lesson 2 the push at held 600 falls on the same tick
            // as passing.
            if (r.held >= HOLD) passed(level, player, r);
            return;
        }

        // Lektion 3: blind; ein Ruf kommt von einer der nahen Säulen, man duckt sich ihr zugewandt.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 40, 0, false, false));
        // A target of -1 means none yet; a new one is drawn from the four nearest pillars,
        // possibly the same as before.
        if (r.target < 0) {
            List<Integer> near = around(r.pillar);
            r.target = near.get(player.m_217043_().m_188503_(near.size()));
            // Setting sinceCall to CALL_EVERY makes the increment below fire the first call on
            // this same tick.
            r.sinceCall = CALL_EVERY;
        }
        if (++r.sinceCall >= CALL_EVERY) {
            r.sinceCall = 0;
            int[] t = YardratLand.PILLARS[r.target];
            // The call sound is sent only to this player, positioned above the target pillar's
            // cap, and repeats every CALL_EVERY (60) ticks.
            player.f_8906_.m_9829_(new ClientboundSoundPacket(BuiltInRegistries.f_256894_.m_263177_(SoundEvents.f_144243_), SoundSource.PLAYERS,
                t[0] + 0.5, t[2] + 1.5, t[1] + 0.5, 4.0F, 1.0F, player.m_217043_().m_188505_()));
            StatusBoard.show(player, StatusBoard.steps(StatusBoard.title("yardrat"),
                Component.m_237110_("message.dmzsparking.farworld.yardrat_sense", r.answers, ANSWERS), "", r.answers, ANSWERS).hold(100));
        }
        // Nur der Beginn des Duckens zählt als Antwort.
        boolean crouch = player.m_6144_();
        // Compares with last tick's crouch state, so holding crouch answers only once.
        if (crouch && !r.crouched) {
            int[] t = YardratLand.PILLARS[r.target];
            // The facing test uses only the horizontal offset between the target pillar and the
            // player's own pillar, not the player's exact position.
            if (faces(player.m_146908_(), t[0] - p[0], t[1] - p[1])) {
                r.answers++;
                // Clearing the target forces a fresh call from a newly drawn pillar on the next
                // tick.
                r.target = -1;
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_11871_, SoundSource.PLAYERS, 0.6F, 1.2F);
                if (r.answers >= ANSWERS) { player.m_21195_(MobEffects.f_19610_); passed(level, player, r); return; }
            } else {
                // A wrong answer repeats the call on the next tick without costing progress.
                r.sinceCall = CALL_EVERY;
                player.m_5661_(Component.m_237115_("message.dmzsparking.farworld.yardrat_wrong"), true);
            }
        }
        r.crouched = crouch;
    }

    /** Bestanden: die Stufe wird gespeichert, die Säule ist frei, nach drei Lektionen gibt es das Muster. */
    private static void passed(ServerLevel level, ServerPlayer player, Round r) {
        // Removed first, so fall cancellation now depends only on the CAUGHT window set in back.
        ROUNDS.remove(player.m_20148_());
        // Taking the maximum means repeating an earlier lesson never lowers the stored count.
        int done = Math.max(FarWorlds.lessons(player), r.stage);
        FarWorlds.put(player, "stufe", done);
        back(level, player);
        DMZSparking.LOGGER.info("[FarWorlds] {} passed Yardrat lesson {} - recorded {}.", player.m_36316_().getName(), r.stage, done);

        if (done < 3) {
            player.m_213846_(Component.m_237110_("message.dmzsparking.farworld.yardrat_passed", r.stage, 3).m_130940_(ChatFormatting.AQUA));
            return;
        }
        // Das Muster nur einmal pro Spieler.
        boolean given = FarWorlds.has(player, "muster");
        if (!given) {
            Item pattern = ForgeRegistries.ITEMS.getValue(ResourceLocation.fromNamespaceAndPath("dragonminez", "pattern_yardrat"));
            // If the item is absent the flag stays unset, so a later completion tries to give it
            // again.
            if (pattern == null || pattern == Items.f_41852_) {
                DMZSparking.LOGGER.error("[FarWorlds] DragonMineZ' pattern_yardrat is missing - {} finished Yardrat without it.",
                    player.m_36316_().getName());
            } else {
                FarWorlds.mark(player, "muster");
                ItemStack stack = new ItemStack(pattern);
                // When the inventory cannot take the stack, it is dropped for the player instead.
                if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
            }
        }
        Component pybara = Component.m_237115_("figure.dmzsparking.pybara");
        Present.line(player, pybara, Component.m_237115_(given ? "scene.dmzsparking.yardrat.done_again" : "scene.dmzsparking.yardrat.done_1"));
        Present.line(player, pybara, Component.m_237115_("scene.dmzsparking.yardrat.done_trial"));
    }

    /** Zurück auf die Terrasse neben den Startkreis, ohne Fallschaden für kurze Zeit. */
    private static void back(ServerLevel level, ServerPlayer player) {
        // A fixed terrace point kept outside the start circle, so the player does not immediately
        // start the next lesson.
        Vec3 spot = returnSpot();
        player.m_8999_(level, spot.f_82479_, spot.f_82480_, spot.f_82481_, player.m_146908_(), player.m_146909_());
        player.f_19789_ = 0.0F;
        player.m_20256_(Vec3.f_82478_);
        player.f_19864_ = true;
        // Fall damage is cancelled until 40 ticks of game time after the return.
        CAUGHT.put(player.m_20148_(), level.m_46467_() + 40);
        level.m_8767_(ParticleTypes.f_123810_, spot.f_82479_, spot.f_82480_ + 1, spot.f_82481_, 16, 0.3, 0.6, 0.3, 0.02);
    }

    /**
     * Ends the round because of flying or falling; blindness is removed since lesson 3 may have
     * applied it.
     */
    private static void catchFall(ServerLevel level, ServerPlayer player, String why) {
        Round r = ROUNDS.remove(player.m_20148_());
        player.m_21195_(MobEffects.f_19610_);
        back(level, player);
        player.m_213846_(Component.m_237115_(why).m_130940_(ChatFormatting.GOLD));
        // The log reads flew or fell from the message key suffix; r can be null if the round was
        // already gone.
        DMZSparking.LOGGER.info("[FarWorlds] {} {} in Yardrat lesson {} - caught, back to the circle.",
            player.m_36316_().getName(), why.endsWith("flew") ? "flew" : "fell", r == null ? "-" : r.stage);
    }

    // ---- die Figuren: Pybara und die Yardrati --------------------------------------------------

    static FarFigure ensurePybara(ServerLevel level) {
        return FarFigures.ensure(level, pybaraSpot(), YardratLand.PYBARA_YAW, PYBARA_TAG, "pybara",
            FarFigure.Kind.PYBARA, 0, "figure.dmzsparking.pybara");
    }

    /**
     * Stale figures are removed before each listed Yardrati is ensured.
     */
    static void ensureYardrats(ServerLevel level) {
        retireMoved(level);
        for (int i = 0; i < YardratLand.YARDRATS.length; i++) {
            double[] y = YardratLand.YARDRATS[i];
            // Entries are x, z, height, then a kind flag (0 picks YARDRATI, anything else the
            // green kind) and a value cast to int for ensure.
            FarFigure.Kind kind = y[3] == 0.0 ? FarFigure.Kind.YARDRATI : FarFigure.Kind.YARDRATI_GREEN;
            FarFigures.ensure(level, new Vec3(y[0], y[2], y[1]), YardratLand.yardratYaw(y),
                YARDRAT_TAG, "yardrati_" + i, kind, (int) y[4],
                "figure.dmzsparking.yardrati");
        }
    }

    /**
     * Entfernt Yardrati am alten Standort, die nicht mehr nahe ihrem eingetragenen Platz stehen
     * oder deren Rolle keinen gültigen Eintrag mehr hat.
     */
    static void retireMoved(ServerLevel level) {
        // Only tagged figures within 14 blocks of this fixed point on each axis are examined.
        Vec3 old = new Vec3(0.5, 80.0, -25.5);
        for (FarFigure f : level.m_6443_(FarFigure.class, new AABB(old, old).m_82400_(14.0),
                figure -> figure.m_19880_().contains(YARDRAT_TAG))) {
            String id = f.getPersistentData().m_128461_("dmzsparking_fernfigur");
            // The id suffix after "yardrati_" (9 characters) is the index into YARDRATS; a missing
            // or unparsable one yields -1 and the figure is removed.
            int i = id.startsWith("yardrati_") ? parseIndex(id.substring(9)) : -1;
            double[] stand = i >= 0 && i < YardratLand.YARDRATS.length ? YardratLand.YARDRATS[i] : null;
            // A figure stays only when its index is valid and it stands within 16 blocks of its
            // entry; the negated comparison keeps exactly 16 as well.
            if (stand != null && !(f.m_20182_().m_82554_(new Vec3(stand[0], stand[2], stand[1])) > 16.0)) continue;
            DMZSparking.LOGGER.info("[FarWorlds] {} at {}: moved to the ramp's foot in round 2 - the old one removed.",
                id, f.m_20183_().m_123344_());
            f.m_146870_();
        }
    }

    private static int parseIndex(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return -1; }
    }

    static void leave(UUID player, String why) {
        // Safe to call repeatedly; only an existing round is removed and logged.
        if (ROUNDS.remove(player) != null) {
            DMZSparking.LOGGER.info("[FarWorlds] {}'s Yardrat round ended ({}) - the pillar is free, the lesson begins again next time.", player, why);
        }
    }

    // ---- Ereignisse ----------------------------------------------------------------------------

    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        // Kein Fallschaden während einer Runde und kurz nach dem Zurückholen.
        if (event.getEntity() instanceof ServerPlayer player
                && (ROUNDS.containsKey(player.m_20148_())
                    || player.m_9236_().m_46467_() <= CAUGHT.getOrDefault(player.m_20148_(), Long.MIN_VALUE))) {
            // Covers both an active round and the game-time window from back; with no CAUGHT entry
            // the default Long.MIN_VALUE never matches.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Runden leben nur im Speicher: wer auf einer Säule einloggt, kommt zurück an den Start.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player.m_9236_().m_46472_() != FarWorlds.YARDRAT
                || !onAPillar(player.m_20185_(), player.m_20186_(), player.m_20189_())) return;
        // Rounds are not persisted, so a player found on a pillar top at login has no round and is
        // returned to the terrace.
        back(player.m_284548_(), player);
        DMZSparking.LOGGER.info("[FarWorlds] {} logged in on a Yardrat pillar - brought back beside the start circle.",
            player.m_36316_().getName());
    }

    /** Steht wer oben auf einer der Säulen (nicht am Boden darunter)? */
    static boolean onAPillar(double x, double y, double z) {
        // Within 1.5 blocks of a pillar centre on both axes and above height 88; the height limit
        // is shared by all pillars, so the canyon floor at 61 and the terrace at 80 never match.
        for (int[] p : YardratLand.PILLARS) {
            if (Math.abs(x - (p[0] + 0.5)) <= 1.5 && Math.abs(z - (p[1] + 0.5)) <= 1.5
                    && y > 88.0) return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only player deaths end rounds; other living deaths are ignored.
        if (event.getEntity() instanceof ServerPlayer player) leave(player.m_20148_(), "death");
    }

    @SubscribeEvent
    public static void onWorldChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        leave(event.getEntity().m_20148_(), "world change");
    }

    /**
     * Empties every in-memory map, including the trial's, so all rounds, greetings and cooldowns
     * start over.
     */
    static void clear() {
        ROUNDS.clear();
        GUESTS.clear();
        WORD_AT.clear();
        CROUCH_AT.clear();
        CAUGHT.clear();
        YardratTrial.clear();
    }

    // ---- Hilfen --------------------------------------------------------------------------------

    /** Die nächste Lektion nach den bestandenen; nach allen dreien keine (0). */
    static int nextStage(int done) {
        // 0 gives 1, 2 gives 3, and 3 or more gives 0 meaning no lesson is left.
        return done >= 3 ? 0 : done + 1;
    }

    /** Die vier nächsten Säulen um die eigene, nach Abstand. */
    static List<Integer> around(int own) {
        // Every pillar except the own one, sorted by horizontal distance; the sort is stable, so
        // equal distances keep index order.
        List<Integer> all = new ArrayList<>();
        for (int i = 0; i < YardratLand.PILLARS.length; i++) if (i != own) all.add(i);
        int[] origin = YardratLand.PILLARS[own];
        all.sort(Comparator.comparingDouble(i -> Math.hypot(
            YardratLand.PILLARS[i][0] - origin[0], YardratLand.PILLARS[i][1] - origin[1])));
        // Takes the first four as an unmodifiable list, the candidates for lesson 3's calls.
        return List.copyOf(all.subList(0, 4));
    }

    static Vec3 pybaraSpot() {
        return new Vec3(YardratLand.PYBARA_X, YardratLand.PYBARA_Y, YardratLand.PYBARA_Z);
    }

    static Vec3 returnSpot() {
        return new Vec3(66.5, 80.0, -26.5);
    }

    /** Fliegt er? Creative-Flug, Elytra oder die DragonMineZ-Fertigkeit „fly“. */
    static boolean flying(ServerPlayer p) {
        // Creative flight or gliding count at once, without consulting the stats capability.
        if (p.m_150110_().f_35935_ || p.m_21255_()) return true;
        try {
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
            return data != null && data.getSkills().isSkillActive("fly");
        } catch (RuntimeException | LinkageError unreadable) {
            return false;
        }
    }

    // ---- Probe ---------------------------------------------------------------------------------

    /** Selbstprüfung: eine Zeile je Fehler. */
    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // Each check compares a helper against hand-worked expected values and adds one line per
        // mismatch.
        if (freePillar(List.of()) != 0 || freePillar(List.of(0, 1)) != 2) {
            wrong.add("pillars are not handed out one after the other");
        }
        List<Integer> all = new ArrayList<>();
        for (int i = 0; i < YardratLand.PILLARS.length; i++) all.add(i);
        if (freePillar(all) != -1) wrong.add("a fifteenth trainee gets a pillar somebody holds");

        int top = 100;
        // Uses top 100, whose cap surface is at 101, to probe each Stand outcome once.
        if (stand(top + 1.0, top, true, true, false, 0.0) != Stand.HOLDS
                || stand(top + 1.0, top, true, true, false, 0.5) != Stand.MOVED
                || stand(top - 1.0, top, false, false, false, 0.0) != Stand.FALLEN
                || stand(top + 1.0, top, true, true, true, 0.0) != Stand.FLYING
                || stand(top + 1.4, top, false, false, false, 0.0) != Stand.MOVED) {
            wrong.add("standing still, moving, falling and flying on a pillar are not told apart");
        }

        // South for (0, 5), west for (-5, 0), east for (5, 0) at yaw -90, and yaw 180 must not
        // face south.
        if (!faces(0, 0, 5) || !faces(90, -5, 0) || faces(180, 0, 5) || !faces(-90, 5, 0)) {
            wrong.add("a turn towards the ki is read against Minecraft's yaw (0 south, 90 west)");
        }
        if (nextStage(0) != 1 || nextStage(2) != 3 || nextStage(3) != 0) {
            wrong.add("the lessons do not follow one another, or one is taken after all are done");
        }
        for (int i = 0; i < YardratLand.PILLARS.length; i++) {
            List<Integer> a = around(i);
            if (a.size() != 4 || a.contains(i)) {
                wrong.add("lesson 3 sounds from the trainee's own pillar or not from four round it");
            }
        }
        Vec3 r = returnSpot();
        // The return spot must lie on the start terrace yet more than 2 blocks from (66.5, -23.5);
        // it sits exactly 3 away.
        if (!YardratLand.onStart((int) Math.floor(r.f_82479_), (int) Math.floor(r.f_82481_))
            || Math.hypot(r.f_82479_ - 66.5, r.f_82481_ - -23.5) <= 2.0) {
            wrong.add("the way back after a lesson or a fall is off the start terrace, "
                + "or inside the circle (the next lesson would begin at once)");
        }
        int[] p0 = YardratLand.PILLARS[0];
        // A pillar top must match, while the same column at 61 and a terrace point at 80 must not.
        if (!onAPillar(p0[0] + 0.5, p0[2] + 1.0, p0[1] + 0.5)
            || onAPillar(p0[0] + 0.5, 61.0, p0[1] + 0.5)
            || onAPillar(66.5, 80.0, -23.5)) {
            wrong.add("a login on a pillar's top is not told from one on the canyon floor or on the start terrace");
        }
        if (FarFigure.Kind.PYBARA.height < 2.6F || FarFigure.Kind.PYBARA.height > 3.0F) {
            wrong.add("Pybara is not about 2.8 blocks tall (Mara 27.10.2026: his size as before, no growing)");
        }
        // The trial's own failures are prefixed and merged into this list.
        YardratTrial.check().forEach(l -> wrong.add("instant transmission trial: " + l));
        return wrong;
    }

    static final int STAGES = 3;
    /** Ticks, die man in Lektion 1 und 2 stehen muss. */
    static final int HOLD = 600;
    /**
     * Ticks of counted holding between two gusts in lesson 2.
     */
    static final int GUST_EVERY = 100;
    /**
     * How many counted ticks before a gust the warning appears.
     */
    static final int GUST_WARN = 40;
    /**
     * Horizontal strength of a gust push.
     */
    static final double GUST = 0.3;
    /**
     * Correct crouch answers needed to pass lesson 3.
     */
    static final int ANSWERS = 3;
    /** Erlaubte Abweichung des Blicks in Grad. */
    static final double AIM = 25.0;
    /**
     * Ticks between repeated calls in lesson 3.
     */
    static final int CALL_EVERY = 60;
    /**
     * Largest horizontal movement per tick still judged as standing still.
     */
    static final double STILL = 0.02;
    /**
     * How far below the cap surface the feet may drop before a fall is declared.
     */
    static final double FALLEN = 1.5;
    static final String PYBARA_TAG = "dmzsparking.pybara";

    /**
     * Talking range to Pybara in blocks, used squared.
     */
    static final double AT_PYBARA = 5.0;
    /**
     * Greeting range around the platform point.
     */
    static final double AT_PLATFORM = 25.0;

    static final String YARDRAT_TAG = "dmzsparking.yardrati";
    /**
     * Reminder cooldown: 2400 ticks.
     */
    static final long WORD_AGAIN = 40 * 60L;
    /**
     * Trial-offer cooldown: 60 ticks.
     */
    static final long CROUCH_AGAIN = 3 * 20L;

    /** Eine laufende Lektion; lebt nur im Speicher. */
    static final class Round {
        /**
         * Index into YardratLand.PILLARS, unique among live rounds.
         */
        final int pillar;
        final int stage;
        /**
         * Counted ticks in lessons 1 and 2; reset only by moving in lesson 1.
         */
        int held;
        /**
         * Pillar index of the current call in lesson 3, or -1 for none.
         */
        int target = -1;
        int answers;
        /**
         * Ticks since the last call, compared against CALL_EVERY.
         */
        int sinceCall;
        /**
         * Position at the previous step, null until first set.
         */
        Vec3 last;
        /**
         * Crouch state of the previous step, used to detect the start of a crouch.
         */
        boolean crouched;
        Round(int pillar, int stage) { this.pillar = pillar; this.stage = stage; }
    }
}
