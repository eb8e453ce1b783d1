/*
 * Runs Broly's rampage in the Vampa as a two-phase state machine held in the single static run:
 * WARNING, then RAGE. A start comes either from the sparring offer, where offer records the tick
 * in OFFERS and a "yes" through answer calls start, or from three quick blows counted in onAttack.
 * tick counts the warning down through tickWarning, whose last step either calls it off or lets
 * rage spawn the boss; after that tick watches that the boss body still exists. Every end, whether
 * calmed, returned, stopped, fled or missing, goes through finish, which clears run and restores
 * the residents. The pure static decisions near the top are what both the wiring and check() rely
 * on.
 */
package com.nornelio.dmzsparking.vampa;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.world.worldboss.WorldBossManager;
import com.dragonminez.server.world.worldboss.WorldBossSession;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.choice.ChoiceCard;
import com.nornelio.dmzsparking.form.FormBreakthroughs;
import com.nornelio.dmzsparking.form.MasterTrials;
import com.nornelio.dmzsparking.hud.StatusBoard;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Broly's cave in the Vampa: a sparring offer next to him, or three quick blows,
 * start a warning that can still be called off; after it Broly turns into a
 * DragonMineZ world boss that can be calmed, can wipe its fighters, or is
 * called off. State lives in server memory only.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class VampaBroly {

    /**
     * Boss key matched against a DragonMineZ session's bossKey in calmed, noteWipe and ours; a
     * session with any other key is never treated as this rampage.
     */
    public static final String KEY = "dmzsparking_vampa_broly";

    /** Ticks of warning before the rampage begins. */
    static final int WARN_TICKS = 600;
    /** Window for an answer to the sparring offer. */
    static final int OFFER_TICKS = 1200;
    /** Hits within this window count as one provocation. */
    static final int PROVOKE_WINDOW = 200;
    /**
     * Number of counted blows that provokes a start; onAttack compares the running count with >=,
     * so the third blow inside one window starts it.
     */
    static final int PROVOKE_HITS = 3;
    /** Ticks the boss's body may be missing before the fight counts as called off. */
    static final int MISSING_LIMIT = 200;
    /** Reach around the arena. */
    static final double REACH = 64.0;
    /** Sparring holds only while Broly is right next to the player. */
    static final double SPAR_REACH = 8.0;
    /** Ticks per in-world day. */
    static final long DAY = 24_000L;

    /**
     * The one rampage the whole server can have; null means none is running, and every path that
     * ends a rampage sets it back to null through finish or clear.
     */
    private static Run run;
    /**
     * Player UUID to the world tick of their open sparring offer; answer removes the entry on any
     * answer but "stop", so each offer can be answered once.
     */
    private static final Map<UUID, Long> OFFERS = new ConcurrentHashMap<>();
    /**
     * Player UUID to {blow count, tick the window opened}, as built by blow; the window start
     * stays fixed while the count grows.
     */
    private static final Map<UUID, long[]> BLOWS = new ConcurrentHashMap<>();

    private VampaBroly() {
    }

    /**
     * True in both phases, unlike brolyAway, which only holds once the boss is out.
     */
    static boolean running() {
        return run != null;
    }

    /** True while the rampaging boss is out. */
    static boolean brolyAway() {
        return run != null && run.phase == Phase.RAGE;
    }

    /**
     * Centre of the arena that all reach checks measure from: titles, countdowns, flight, death
     * protection and block protection.
     */
    static Vec3 arena() {
        return new Vec3(0.5, 71.0, 46.5);
    }

    // ======================== the pure decisions (self-test food) ========================

    /** Why a start is refused - or {@link #NONE} when it may begin. */
    enum Refusal {
        NONE, NOT_OPEN, RESTING, BUSY, AWAY
    }

    /**
     * Checks run in a fixed order, so the first failing condition wins: a closed Vampa is reported
     * before a busy rampage, and distance before rest. For example, a player who is not open and
     * far away gets NOT_OPEN, never AWAY.
     */
    static Refusal refusal(boolean open, long now, long restUntil, boolean busy, boolean near) {
        if (!open) {
            return Refusal.NOT_OPEN;
        }
        if (busy) {
            return Refusal.BUSY;
        }
        if (!near) {
            return Refusal.AWAY;
        }
        // Rest ends exactly at restUntil: now 10 with restUntil 11 gives RESTING, now 11 gives
        // NONE.
        return now < restUntil ? Refusal.RESTING : Refusal.NONE;
    }

    /** A blow inside the window is counted; otherwise a new window opens. */
    static long[] blow(long[] before, long now) {
        // The window is measured from its first blow, not the latest: blows at 100 and 150 give
        // {2, 100}; a blow at 300 (200 after the start) still counts as the third, but one at 351
        // (251 after) opens a fresh {1, 351}. A missing entry also opens a fresh window.
        if (before == null || now - before[1] > PROVOKE_WINDOW) {
            return new long[]{1, now};
        }
        return new long[]{before[0] + 1, before[1]};
    }

    /** The starter has fled when offline, in another level or beyond reach of the arena. */
    static boolean fled(boolean online, boolean here, double distance) {
        // Any one condition is enough; with distance 65 against REACH 64 the starter has fled, at
        // 63 they stay.
        return !online || !here || distance > REACH;
    }

    /** Legendary at half life or below. */
    static int stage(float health, float max) {
        // With max 100, health 50 gives stage 1 and health 100 gives 0; exactly half already
        // counts as the higher stage.
        return health <= max * 0.5f ? 1 : 0;
    }

    /** Calmed: at a tenth of life or below - subdued, not slain. */
    static boolean calmedAt(float health, float max) {
        // With max 100, health 10 counts as calmed and 11 does not.
        return health <= max * 0.1f;
    }

    enum End {
        CALMED, DOWN, CALLED_OFF
    }

    /** Calm wins over a wipe: the fight was still won. */
    static End endOf(boolean calmed, boolean wiped) {
        // Calm is checked first, so a fight both calmed and wiped ends CALMED; only neither gives
        // CALLED_OFF.
        return calmed ? End.CALMED : wiped ? End.DOWN : End.CALLED_OFF;
    }

    /** The starter is always rewarded; helpers only once their rest is over. */
    static boolean rewarded(boolean starter, long now, long restUntil) {
        // The starter needs this exemption because start has already set their own "ruhe" value to
        // a future rest, so they would otherwise always read as resting here.
        return starter || now >= restUntil;
    }

    /** The world time at which a rest of the given days ends. */
    static long restUntil(long now, int days) {
        // DAY is a long, so the product is computed in long arithmetic; negative day counts are
        // clamped to zero. Example: now 1000 and 3 days gives 1000 + 72000 = 73000, while -2 days
        // gives 1000.
        return now + Math.max(0, days) * DAY;
    }

    // ======================== the wiring ========================

    static boolean nearBroly(ServerPlayer player) {
        // Outside the Vampa level, or with no calm Broly figure found there, the player is never
        // near; otherwise the figure must stand within SPAR_REACH blocks.
        if (!(player.m_9236_() instanceof ServerLevel level)
                || level.m_46472_() != Vampa.VAMPA) {
            return false;
        }
        VampaFigure calm = Vampa.find(level, VampaFigure.Kind.BROLY);
        return calm != null && calm.m_20270_(player) <= SPAR_REACH;
    }

    static Refusal refusalFor(ServerPlayer player) {
        // Gathers the live inputs for refusal: the stored "ruhe" value serves as the rest end, and
        // any running rampage, in either phase, counts as busy.
        return refusal(Vampa.isOpen(player),
                player.m_9236_().m_46467_(),
                Vampa.record(player).m_128454_("ruhe"),
                run != null,
                nearBroly(player));
    }

    static void tellRefusal(ServerPlayer player, Refusal r) {
        switch (r) {
            case NOT_OPEN -> Vampa.say(player, VampaFigure.Kind.CHEELAI,
                    "He doesn't know you. Leave him be.");
            case BUSY -> player.m_5661_(Component.m_237115_("message.dmzsparking.vampa_broly.broly_is_not_himself_right_now").m_130940_(ChatFormatting.RED), true);
            case AWAY -> player.m_5661_(Component.m_237115_("message.dmzsparking.vampa_broly.stand_next_to_broly_at_the").m_130940_(ChatFormatting.GRAY), true);
            case RESTING -> {
                // Rounds the remaining rest up to whole days and shows at least one: 1 tick left
                // gives 1 day, 24001 ticks left gives (24001 + 23999) / 24000 = 2 days.
                long days = Math.max(1, (Vampa.record(player).m_128454_("ruhe")
                        - player.m_9236_().m_46467_() + DAY - 1) / DAY);
                Vampa.say(player, VampaFigure.Kind.CHEELAI,
                        "He's still worn out from last time. Give him " + days
                                + (days == 1 ? " more day." : " more days."));
            }
            default -> {
            }
        }
    }

    /** Offers a spar next to Broly. */
    static void offer(ServerPlayer player, VampaFigure calm) {
        // The same refusal is checked again when the answer comes, since the player may move, or a
        // rampage may start, between offer and answer.
        Refusal r = refusalFor(player);
        if (r != Refusal.NONE) {
            tellRefusal(player, r);
            return;
        }
        // The offer tick is what answer later compares against OFFER_TICKS to expire it.
        OFFERS.put(player.m_20148_(), player.m_9236_().m_46467_());
        Vampa.say(player, VampaFigure.Kind.BROLY, "A spar...? I'll try to hold back.");
        // With no calm figure found, the card gets a null speaker and entity; the escape command
        // is the same "no" as the red button.
        ChoiceCard.of(player, "vampa").speaker(calm == null ? null : calm.m_5446_()).entity(calm)
                .esc("/dmzsparking vampa no")
                .say(Component.m_237115_("message.dmzsparking.vampa_broly.spar_with_broly")
                        .m_130944_(ChatFormatting.GREEN, ChatFormatting.BOLD)
                        .m_7220_(Component.m_237115_("message.dmzsparking.vampa_broly.strength").m_130940_(ChatFormatting.GRAY)))
                .say(Component.m_237115_("message.dmzsparking.vampa_broly.offer").m_130940_(ChatFormatting.GRAY))
                .say(Component.m_237115_("message.dmzsparking.vampa_broly.offer_form").m_130940_(ChatFormatting.GRAY))
                // The trial line and button only show for those who hold Broly's trial.
                .say(Component.m_237115_(trialOpen(player) ? "message.dmzsparking.vampa_broly.trial_line" : "message.dmzsparking.vampa_broly.trial_saiyans_only")
                        .m_130940_(ChatFormatting.GRAY))
                .say((trialOpen(player)
                        ? button("message.dmzsparking.vampa_broly.button.trial", ChatFormatting.GOLD,
                        "/dmzsparking vampa trial").m_7220_(Component.m_237113_("  "))
                        : Component.m_237119_())
                        .m_7220_(button("message.dmzsparking.vampa_broly.button.spar", ChatFormatting.GREEN,
                                "/dmzsparking vampa yes"))
                        .m_7220_(Component.m_237113_("  "))
                        .m_7220_(button("message.dmzsparking.vampa_broly.button.not_now", ChatFormatting.RED,
                                "/dmzsparking vampa no")))
                .ask();
    }

    /** Whether the player holds Broly's master trial. */
    static boolean trialOpen(ServerPlayer player) {
        // Read twice in offer, once for the text line and once for the button, and again in answer
        // so a button clicked after losing the trial is still refused.
        return MasterTrials.holdsTrial(player, "broly");
    }

    /**
     * Builds a bracketed, translated label that runs the given command on click, so the card's
     * answers arrive through the same command path a typed answer takes.
     */
    private static MutableComponent button(String key, ChatFormatting colour, String command) {
        return Component.m_237113_("[").m_7220_(Component.m_237115_(key)).m_130946_("]")
                .m_130948_(Style.f_131099_.m_131140_(colour)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command)));
    }

    /** The answer layer: yes, no or trial to the offer, stop to call off mid-warning. */
    public static LiteralArgumentBuilder<CommandSourceStack> answers() {
        // Registers the "vampa" literal with the vignette subcommand and a single-word answer
        // argument; the answer's boolean result becomes the command result 1 or 0.
        return Commands.m_82127_("vampa")
                .then(VampaVignette.command())
                .then(Commands.m_82129_("answer", StringArgumentType.word())
                .executes(c -> {
                            // Only a player entity can answer; any other source, such as the
                            // console, gets an error message and result 0.
                            Entity source = c.getSource().m_81373_();
                            if (source instanceof ServerPlayer player) {
                                return answer(player, StringArgumentType.getString(c, "answer")) ? 1 : 0;
                            }
                            c.getSource().m_81352_(Component.m_237115_("message.dmzsparking.vampa_broly.only_a_player_answers_broly"));
                            return 0;
                        }));
    }

    /**
     * "stop" is handled apart from the offer, since it targets a running warning; every other word
     * first consumes the pending offer, then is matched against "no", "trial" and "yes".
     */
    static boolean answer(ServerPlayer player, String answer) {
        if ("stop".equals(answer)) {
            // Only the starter can call off, and only during WARNING; once the boss is out, "stop"
            // reports there is nothing to call off.
            if (run != null && run.phase == Phase.WARNING && run.starter.equals(player.m_20148_())) {
                if (player.m_9236_() instanceof ServerLevel level) {
                    Vampa.sayAll(level, VampaFigure.Kind.CHEELAI,
                            "Broly! Look at me. Breathe... that's it.", REACH);
                    finish(level, End.CALLED_OFF);
                }
                return true;
            }
            player.m_5661_(Component.m_237115_("message.dmzsparking.vampa_broly.there_is_nothing_to_call_off").m_130940_(ChatFormatting.GRAY), true);
            return false;
        }
        // Removed before the word is checked, so even an unknown answer uses up the offer and the
        // player has to ask again.
        Long asked = OFFERS.remove(player.m_20148_());
        // Offers expire after OFFER_TICKS: one made at tick 1000 is still valid at 2200 but not at
        // 2201.
        if (asked == null || player.m_9236_().m_46467_() - asked > OFFER_TICKS) {
            player.m_5661_(Component.m_237115_("message.dmzsparking.vampa_broly.ask_broly_first_stand_next_to").m_130940_(ChatFormatting.GRAY), true);
            return false;
        }
        if ("no".equals(answer)) {
            player.m_5661_(Component.m_237115_("message.dmzsparking.vampa_broly.broly_nods_and_goes_back_to").m_130940_(ChatFormatting.GRAY), true);
            return true;
        }
        if ("trial".equals(answer)) {
            Refusal r = refusalFor(player);
            VampaFigure calm = Vampa.find(player.m_284548_(), VampaFigure.Kind.BROLY);
            // The trial needs Broly within six blocks.
            if (r == Refusal.NONE && (calm == null || player.m_20280_(calm) > 36.0)) {
                r = Refusal.AWAY;
            }
            if (r != Refusal.NONE) {
                tellRefusal(player, r);
                return false;
            }
            if (!trialOpen(player)) {
                player.m_5661_(Component.m_237115_("message.dmzsparking.vampa_broly.trial_saiyans_only").m_130940_(ChatFormatting.GRAY), true);
                return false;
            }
            // calm cannot be null here, because a missing figure turned r into AWAY above and
            // returned early.
            MasterTrials.fromDialogue(player, "broly", calm.m_19879_(), 0);
            return true;
        }
        // Reached only for words other than stop, no and trial; the offer was already used up
        // above.
        if (!"yes".equals(answer)) {
            player.m_5661_(Component.m_237115_("message.dmzsparking.vampa_broly.answer_yes_or_no").m_130940_(ChatFormatting.GRAY), true);
            return false;
        }
        // Refusal is checked again right before starting, because the offer may have been made
        // under different conditions up to OFFER_TICKS earlier.
        Refusal r = refusalFor(player);
        if (r != Refusal.NONE) {
            tellRefusal(player, r);
            return false;
        }
        start(player, false);
        return true;
    }

    /**
     * Shared by the spar path, where provoked is false, and the three-blow path, where it is true;
     * the flag only changes the log text and who speaks.
     */
    static void start(ServerPlayer player, boolean provoked) {
        // A second start while a run exists does nothing, which keeps run the only rampage; a
        // player whose level is not a ServerLevel cannot start one either.
        if (run != null || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        long now = level.m_46467_();
        // The warning deadline is WARN_TICKS (600) after now, which the log and title present as
        // 30 seconds.
        run = new Run(player.m_20148_(), player.m_36316_().getName(), now + WARN_TICKS);
        // The starter rests even if the rampage is called off.
        Vampa.put(player, "ruhe", restUntil(now, VampaConfig.read(VampaConfig.CALLED_OFF_REST_DAYS, 1)));
        // Drops every pending offer, so no other player can answer "yes" into the running rampage.
        OFFERS.clear();
        DMZSparking.LOGGER.info("[Vampa] {} {} Broly - 30 s warning.",
                run.name, provoked ? "provoked" : "asked to spar with");
        // Only players within REACH of the arena get the big title; the spoken line is sent
        // through sayAll with the same range.
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_20182_().m_82554_(arena()) <= REACH) {
                title(p,
                        Component.m_237115_("message.dmzsparking.vampa_broly.broly_is_losing_control").m_130940_(ChatFormatting.GREEN),
                        Component.m_237115_("message.dmzsparking.vampa_broly.get_away_from_the_cave_30").m_130940_(ChatFormatting.GRAY));
            }
        }
        Vampa.sayAll(level,
                provoked ? VampaFigure.Kind.BROLY : VampaFigure.Kind.CHEELAI,
                provoked
                        ? "Stop... I said STOP!"
                        : "Broly, easy - easy! ...Oh no. He's losing it!",
                REACH);
        // Only the starter gets the call-off button, and answer likewise accepts "stop" only from
        // the starter.
        ChoiceCard.of(player, "vampa")
                .title(Component.m_237115_("message.dmzsparking.vampa_broly.broly_is_losing_control").m_130940_(ChatFormatting.GREEN))
                .say(Component.m_237115_("message.dmzsparking.vampa_broly.call_it_off_within_30_seconds").m_130940_(ChatFormatting.GRAY))
                .say(button("message.dmzsparking.vampa_broly.button.call_off", ChatFormatting.YELLOW,
                        "/dmzsparking vampa stop"))
                .ask();
    }

    private static void title(ServerPlayer p, Component title, Component subtitle) {
        // Timings are sent before the texts so the title shows with a 5-tick fade-in, 60 ticks on
        // screen and a 10-tick fade-out.
        p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 60, 10));
        p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(subtitle));
        p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(title));
    }

    /**
     * Reads run once into r so the whole pass works on one Run object even if finish clears the
     * static field part way through.
     */
    static void tick(MinecraftServer server, ServerLevel level) {
        Run r = run;
        if (r == null) {
            return;
        }
        long now = level.m_46467_();
        if (r.phase == Phase.WARNING) {
            tickWarning(server, level, r, now);
        } else if (now % 20 == 0) {
            // During RAGE the boss is checked once a second, on ticks divisible by 20; each miss
            // adds 20 ticks, so ten misses in a row reach MISSING_LIMIT and call the fight off,
            // while any sighting resets the count to zero.
            Entity boss = r.boss == null ? null : level.m_8791_(r.boss);
            if (boss == null || !boss.m_6084_()) {
                r.missing += 20;
                if (r.missing >= MISSING_LIMIT) {
                    DMZSparking.LOGGER.info("[Vampa] the rampage's body is gone - called off.");
                    finish(level, End.CALLED_OFF);
                }
            } else {
                r.missing = 0;
            }
        }
    }

    /**
     * Drives the warning: once a second it shows growing particles, sound and the countdown; two
     * lines fire at fixed points; when left reaches zero the starter is checked and the rage
     * begins or is called off.
     */
    private static void tickWarning(MinecraftServer server, ServerLevel level, Run r, long now) {
        VampaFigure calm = Vampa.find(level, VampaFigure.Kind.BROLY);
        long left = r.warnUntil - now;
        if (now % 20 == 0 && calm != null) {
            // grow rises from 0 to 1 as the warning runs out: with left 300 it is 0.5, giving 10 +
            // 20 = 30 particles spread 1.0 wide, a sound volume of 2.0, and a countdown of 300 /
            // 20 = 15 seconds.
            float grow = 1f - left / (float) WARN_TICKS;
            level.m_8767_(new DustParticleOptions(new Vector3f(0.35f, 1f, 0.25f), 1.6f),
                    calm.m_20185_(), calm.m_20186_() + 1.1, calm.m_20189_(), 10 + (int) (40 * grow),
                    0.5 + grow, 1.0, 0.5 + grow, 0.02);
            level.m_5594_(null, calm.m_20183_(), SoundEvents.f_215762_, SoundSource.HOSTILE,
                    1.0f + 2.0f * grow, 0.7f);
            for (ServerPlayer p : level.m_6907_()) {
                if (p.m_20182_().m_82554_(arena()) <= REACH) {
                    StatusBoard.show(p, StatusBoard.countdown(StatusBoard.title("broly"),
                            Component.m_237115_("status.dmzsparking.board.broly.line"), Math.max(0, left / 20)).atHotbar());
                }
            }
        }
        // These fire only on the tick where left is exactly 300 or 100, that is 15 and 5 seconds
        // before the rage.
        if (left == 300) {
            Vampa.sayAll(level, VampaFigure.Kind.LEMO, "Everybody back! Now!", REACH);
        } else if (left == 100) {
            Vampa.sayAll(level, VampaFigure.Kind.BROLY, "Rrrr... aaaagh...!", REACH);
        }
        // Until the deadline nothing more happens; the checks below run from the first tick at
        // which left is zero or below.
        if (left > 0) {
            return;
        }
        // The starter is looked up by UUID on the server; when they are offline or in another
        // level, the distance passed is Double.MAX_VALUE so fled is true.
        ServerPlayer starter = server.m_6846_().m_11259_(r.starter);
        boolean here = starter != null && starter.m_9236_() == level;
        if (fled(starter != null && starter.m_6084_(), here,
                here ? starter.m_20182_().m_82554_(arena()) : Double.MAX_VALUE)) {
            Vampa.sayAll(level, VampaFigure.Kind.CHEELAI,
                    "They're gone... Broly. It's over. Come back to me.", REACH);
            finish(level, End.CALLED_OFF);
            return;
        }
        // calm may be null here; rage then falls back to a fixed spawn point.
        rage(level, starter, calm);
    }

    /**
     * Spawns the boss where the calm figure stood, or at a fixed point when none was found,
     * anchors it to the arena and switches the run to RAGE.
     */
    private static void rage(ServerLevel level, ServerPlayer starter, VampaFigure calm) {
        Vec3 at = calm != null ? calm.m_20182_() : new Vec3(-2.5, 78.0, 24.5);
        BrolyRampage boss = Vampa.RAMPAGE.get().m_20615_(level);
        // If the boss entity cannot be created, the run is ended as called off instead of being
        // left stuck in WARNING.
        if (boss == null) {
            finish(level, End.CALLED_OFF);
            return;
        }
        if (calm != null) {
            calm.m_146870_();
        }
        boss.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0f, 0f);
        boss.setAnchor(BlockPos.m_274446_(arena()));
        level.m_7967_(boss);
        // Phase and boss UUID are set right after the boss is added, because tick's missing-body
        // check and the UUID guards in calmed and returned depend on them.
        run.phase = Phase.RAGE;
        run.boss = boss.m_20148_();
        boss.fallAsleep();
        boss.wakeUp(starter);
        level.m_5594_(null, boss.m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 2.0f, 0.6f);
        Vampa.sayAll(level, VampaFigure.Kind.CHEELAI,
                "BROLY! ...Everyone, hold him off - don't let him hurt himself!", REACH);
        DMZSparking.LOGGER.info("[Vampa] the rampage begins at {} (starter {}, DragonMineZ session {}).",
                boss.m_20183_().m_123344_(), run.name, WorldBossManager.activeFor(starter) != null);
    }

    /** Broly subdued: participants who are not resting get the reward and a new rest. */
    static void calmed(BrolyRampage boss) {
        // Ignores any boss that is not this run's boss, and any call made after the run has
        // already ended.
        if (!(boss.m_9236_() instanceof ServerLevel level)
                || run == null || !boss.m_20148_().equals(run.boss)) {
            return;
        }
        long now = level.m_46467_();
        int tp = VampaConfig.read(VampaConfig.REWARD_TP, 120_000);
        int days = VampaConfig.read(VampaConfig.REST_DAYS, 3);
        for (ServerPlayer p : level.m_6907_()) {
            WorldBossSession s = WorldBossManager.activeFor(p);
            // Only players in a DragonMineZ session whose key is KEY, and who are participants of
            // it, count as having helped.
            if (s == null || !KEY.equals(s.bossKey()) || !s.isParticipant(p)) {
                continue;
            }
            // Every participant of this session takes the breakthrough, resting or not.
            FormBreakthroughs.brolyCalmed(p);
            // The starter is matched by UUID against run.starter, which rewarded then exempts from
            // the rest check.
            boolean starter = p.m_20148_().equals(run.starter);
            // A resting helper still gets the breakthrough above, but no points and no new rest.
            if (!rewarded(starter, now, Vampa.record(p).m_128454_("ruhe"))) {
                p.m_213846_(Component.m_237115_("message.dmzsparking.vampa_broly.you_helped_calm_broly_but_you").m_130940_(ChatFormatting.GRAY));
                continue;
            }
            // Each rewarded player's rest starts over from now, using the configured REST_DAYS.
            Vampa.put(p, "ruhe", restUntil(now, days));
            // A one-element array because a lambda cannot assign a local; it stays false when no
            // stats capability is present, which switches the message and log to the no-points
            // variant.
            final boolean[] given = {false};
            StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(stats -> {
                stats.getResources().addTrainingPoints(tp, false);
                given[0] = true;
            });
            p.m_213846_((given[0]
                    ? Component.m_237110_("message.dmzsparking.vampa_broly.calm_reward", tp)
                    : Component.m_237115_("message.dmzsparking.vampa_broly.calm")).m_130940_(ChatFormatting.GREEN));
            DMZSparking.LOGGER.info("[Vampa] {} rewarded for calming Broly: {} TP ({}), rests {} days.",
                    p.m_36316_().getName(), tp, given[0] ? "given" : "DragonMineZ' data missing", days);
        }
        // Tell DragonMineZ the boss was subdued.
        WorldBossManager.onBossSubdued(boss);
        Vampa.sayAll(level, VampaFigure.Kind.BROLY, "I... I'm sorry. I'm all right now.", REACH);
        // finish also extends the starter's rest, but only up to the later of the value just set
        // and a new REST_DAYS rest.
        finish(level, End.CALMED);
    }

    /** The rampage went back without being calmed: down if its fighters were wiped, else called off. */
    static void returned(BrolyRampage boss) {
        if (!(boss.m_9236_() instanceof ServerLevel level)
                || run == null || !boss.m_20148_().equals(run.boss)) {
            return;
        }
        // Never CALMED here: the wipe flag set by noteWipe alone decides between DOWN and
        // CALLED_OFF.
        End end = endOf(false, run.wiped);
        Vampa.sayAll(level, end == End.DOWN ? VampaFigure.Kind.CHEELAI : VampaFigure.Kind.LEMO,
                end == End.DOWN
                        ? "Broly, stop - they're down! ...Good. Go to Ba, go on."
                        : "Nobody left to fight... he's settling down.", REACH);
        finish(level, end);
    }

    // ======================== the seam and the facade ========================

    /** Marks the running rampage as wiped when this boss's session wipes. */
    public static void noteWipe(String bossKey) {
        // Only sets the flag while a run exists; returned reads it later to pick DOWN over
        // CALLED_OFF.
        if (KEY.equals(bossKey) && run != null) {
            run.wiped = true;
        }
    }

    /**
     * True only for KEY itself; check confirms other boss keys are rejected.
     */
    public static boolean ours(String bossKey) {
        return KEY.equals(bossKey);
    }

    /**
     * The single exit for every end: it clears run, removes the boss entity if still loaded,
     * extends the starter's rest, silences the figures and restores the residents.
     */
    private static void finish(ServerLevel level, End end) {
        Run r = run;
        if (r == null) {
            return;
        }
        // run is cleared before the boss is touched, so any call to calmed, returned or finish
        // made during cleanup finds no run and returns.
        run = null;
        if (r.boss != null) {
            Entity boss = level.m_8791_(r.boss);
            if (boss != null) {
                boss.m_146870_();
            }
        }
        ServerPlayer starter = level.m_7654_().m_6846_().m_11259_(r.starter);
        // A called-off rampage keeps only the shorter rest set in start; a calmed or wiped end
        // extends it without ever shortening a longer rest already stored.
        if (starter != null && end != End.CALLED_OFF) {
            Vampa.put(starter, "ruhe", Math.max(Vampa.record(starter).m_128454_("ruhe"),
                    restUntil(level.m_46467_(), VampaConfig.read(VampaConfig.REST_DAYS, 3))));
        }
        // Goes through every figure kind, not only Broly, since several of them speak during the
        // rampage.
        for (VampaFigure.Kind k : VampaFigure.Kind.values()) {
            VampaFigure f = Vampa.find(level, k);
            if (f != null) {
                // Clear any speech left over from the rampage.
                f.setSpeech("");
            }
        }
        // Put the residents back.
        Vampa.ensureResidents(level, false);
        // Logs with the name captured at start, because run is already null at this point.
        DMZSparking.LOGGER.info("[Vampa] the rampage {} ended: {}.", r.name, end);
    }

    /** Forgets all state. */
    static void clear() {
        // Drops the running rampage without calling finish, so no boss is removed and no rest is
        // set.
        run = null;
        OFFERS.clear();
        BLOWS.clear();
    }

    /**
     * Drops only the leaving player's offer and blow count; a running rampage they started is left
     * to tick's flight check.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Forget the player's pending offer and counted blows.
        OFFERS.remove(event.getEntity().m_20148_());
        BLOWS.remove(event.getEntity().m_20148_());
    }

    // ======================== the guards ========================

    /** Hits on a Vampa figure are cancelled; three quick blows provoke Broly. */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        // Applies to every Vampa figure, not only Broly; attacks by non-player entities pass
        // untouched.
        if (!(event.getTarget() instanceof VampaFigure figure)
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Figures never take damage from players, whether or not the blow counts toward a
        // provocation.
        event.setCanceled(true);
        // During a rampage, blows on figures are cancelled but not counted.
        if (run != null) {
            return;
        }
        long now = player.m_9236_().m_46467_();
        // The blow is counted before refusal is checked, so blows by closed or resting players
        // still fill BLOWS.
        long[] count = BLOWS.compute(player.m_20148_(), (u, before) -> blow(before, now));
        // busy false and near true leave only NOT_OPEN, RESTING or NONE as possible results here.
        Refusal r = refusal(Vampa.isOpen(player), now,
                Vampa.record(player).m_128454_("ruhe"), false, true);
        if (r == Refusal.NOT_OPEN) {
            Vampa.say(player, VampaFigure.Kind.CHEELAI, "Hey! Who do you think you are?");
            return;
        }
        if (r == Refusal.RESTING) {
            Vampa.say(player, VampaFigure.Kind.BROLY, "...Please. Not again.");
            return;
        }
        // The count is removed before starting, so the next window opens fresh; unlike a spar, a
        // provoked start needs no nearness to Broly.
        if (count[0] >= PROVOKE_HITS) {
            BLOWS.remove(player.m_20148_());
            start(player, true);
        } else if (count[0] == 1) {
            // The first blow in a window gets a warning from Broly only if he was the one hit; any
            // other figure's first blow gets Cheelai's line, and the second blow gets Cheelai's
            // final warning.
            Vampa.say(player, figure.kind() == VampaFigure.Kind.BROLY ? VampaFigure.Kind.BROLY : VampaFigure.Kind.CHEELAI,
                    figure.kind() == VampaFigure.Kind.BROLY ? "Stop..." : "Hey! Cut it out!");
        } else {
            Vampa.say(player, VampaFigure.Kind.CHEELAI,
                    "Don't! You'll set him off!");
        }
    }

    /**
     * While Broly rages, players in the Vampa near the arena do not die but are
     * left at 1 HP.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // Runs at the lowest priority and respects an earlier cancel; it only saves players in the
        // Vampa within REACH + 16 = 80 blocks of the arena, and only while the boss is out.
        if (event.isCanceled()
                || !(event.getEntity() instanceof ServerPlayer player)
                || !brolyAway() || player.m_9236_().m_46472_() != Vampa.VAMPA
                || player.m_20182_().m_82554_(arena()) > REACH + 16.0) {
            return;
        }
        event.setCanceled(true);
        player.m_21153_(1.0f);
        player.m_5661_(Component.m_237115_("message.dmzsparking.vampa_broly.you_go_down_hard_but_you").m_130940_(ChatFormatting.RED), true);
    }

    // ======================== the view contract ========================

    /**
     * Whether a block in the Vampa is protected: anything near the arena while a
     * rampage runs, otherwise the fixed box above y 68.
     */
    public static boolean protects(Level level, BlockPos pos) {
        // A null level or position, a client-side level, or any level other than the Vampa is
        // never protected.
        if (level == null || pos == null || level.f_46443_
                || level.m_46472_() != Vampa.VAMPA) {
            return false;
        }
        // During either phase, every block within REACH + 8 = 72 blocks of the arena centre is
        // protected.
        if (run != null && Vec3.m_82512_(pos).m_82554_(arena()) <= REACH + 8.0) {
            return true;
        }
        // The fixed box: x from -36 to 36, z from -24 to 39 and y above 68; (10, 69, 0) is inside,
        // (10, 68, 0) is not.
        return Math.abs(pos.m_123341_()) <= 36
                && pos.m_123343_() >= -24
                && pos.m_123343_() <= 39
                && pos.m_123342_() > 68;
    }

    // ======================== verification data ========================

    /** Pure-data witnesses for each decision; empty means all hold. */
    static List<String> check() {
        // Each failed group of checks adds one readable line to the list; each group pins down one
        // decision with boundary values such as 10 against 11 ticks, or 63 against 65 blocks.
        List<String> wrong = new ArrayList<>();
        if (refusal(false, 0, 0, false, true) != Refusal.NOT_OPEN
                || refusal(true, 0, 0, true, true) != Refusal.BUSY
                || refusal(true, 0, 0, false, false) != Refusal.AWAY
                || refusal(true, 10, 11, false, true) != Refusal.RESTING
                || refusal(true, 11, 11, false, true) != Refusal.NONE
                || refusal(true, 0, 0, false, true) != Refusal.NONE) {
            wrong.add("a start is let through without the film, during another rampage, from afar or while resting");
        }
        long[] b = blow(null, 100);
        b = blow(b, 150);
        long[] c = blow(b, 351);
        if (b[0] != 2 || blow(b, 200)[0] != 3 || c[0] != 1) {
            wrong.add("blows are not counted within the window, or not begun again after it");
        }
        if (!fled(false, true, 1) || !fled(true, false, 1) || !fled(true, true, 65)
                || fled(true, true, 63)) {
            wrong.add("the flight is not told from staying");
        }
        if (stage(100, 100) != 0 || stage(50, 100) != 1
                || calmedAt(11, 100) || !calmedAt(10, 100)) {
            wrong.add("Legendary does not come under half, or calm at a tenth");
        }
        if (endOf(true, true) != End.CALMED || endOf(false, true) != End.DOWN
                || endOf(false, false) != End.CALLED_OFF) {
            wrong.add("the end is told wrong");
        }
        if (!rewarded(true, 0, 100) || rewarded(false, 0, 100) || !rewarded(false, 100, 100)) {
            wrong.add("a resting helper is rewarded, or the starter is not");
        }
        if (restUntil(1000, 3) != 1000 + 3 * DAY || restUntil(1000, 0) != 1000
                || restUntil(1000, -2) != 1000) {
            wrong.add("the rest is not counted in days of the world's time");
        }
        // Searches WorldBossSession's declared methods for one whose name contains
        // brolyWipeApplied, which the failure message ties to BrolyWipeReleaseMixin being woven
        // in.
        boolean woven = false;
        for (Method m : WorldBossSession.class.getDeclaredMethods()) {
            woven |= m.getName().contains("brolyWipeApplied");
        }
        if (!woven) {
            wrong.add("BrolyWipeReleaseMixin is not woven into WorldBossSession - a lost rampage would kill its fighters (V4)");
        }
        if (!ours(KEY) || ours("janemba") || ours("turles")) {
            wrong.add("our boss key is not ours alone");
        }
        return wrong;
    }

    /** Stage of a running rampage. */
    enum Phase {
        /**
         * WARNING lasts until warnUntil; RAGE starts once rage has spawned the boss.
         */
        WARNING, RAGE
    }

    /**
     * Per-rampage state. The starter UUID and name are fixed at start, the boss UUID and phase are
     * set by rage, and missing and wiped change during RAGE.
     */
    private static final class Run {
        final UUID starter;
        final String name;
        Phase phase = Phase.WARNING;
        long warnUntil;
        UUID boss;
        /**
         * Ticks the boss body has gone unseen, in steps of 20; it resets to 0 whenever the body is
         * found alive.
         */
        int missing;
        /**
         * Set by noteWipe when the session with this boss key wipes; read only by returned.
         */
        boolean wiped;

        Run(UUID starter, String name, long warnUntil) {
            this.starter = starter;
            this.name = name;
            this.warnUntil = warnUntil;
        }
    }
}
