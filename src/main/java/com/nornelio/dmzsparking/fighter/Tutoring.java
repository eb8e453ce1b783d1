package com.nornelio.dmzsparking.fighter;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.TpSource;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.battlepower.BattlePowerApply;
import com.nornelio.dmzsparking.battlepower.BattlePowerText;
import com.nornelio.dmzsparking.choice.ChoiceCard;
import com.nornelio.dmzsparking.companion.CompanionView;
import com.nornelio.dmzsparking.companion.Companions;
import com.nornelio.dmzsparking.living.FighterPeople;
import com.nornelio.dmzsparking.living.Interaction;
import com.nornelio.dmzsparking.story.Era;
import com.nornelio.dmzsparking.story.Present;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The training with a player (Living World 6): a fighter who is much stronger than the player becomes
 * his master, a fighter who is much weaker becomes his student (by the share {@link Mentors} uses).
 * A training ends at the fighter's death, when he is away, when the powers are even, or when the
 * player ends it; each lesson is given at most once per day.
 */
public final class Tutoring {

    /** The fighter is the player's master; each lesson pays the player training points. */
    public static final String MASTER = "meister";
    /** The fighter is the player's student; each lesson raises the fighter's power. */
    public static final String STUDENT = "schueler";

    /** The lowest ladder on which a training may be offered. */
    static final int LADDER = 3;

    private Tutoring() {
    }

    /**
     * The training on offer, and who bears it: {@link #MASTER} if the fighter may teach the player,
     * {@link #STUDENT} if he may learn from him — by the same share of power as {@link Mentors} uses.
     * Null if neither, if his ladder is below {@link #LADDER}, if he walks as a companion, or if either
     * power is not known.
     *
     * @param ladder    the fighter's ladder
     * @param walking   whether he is a companion
     * @param fighter   his battle power
     * @param meeting   the player's battle power
     * @param stronger  the share of power that makes a teacher, the way {@link Mentors} uses it
     * @return the kind of training, or null
     */
    static String offer(int ladder, boolean walking, long fighter, long meeting, int stronger) {
        // A power of zero or below counts as unknown and offers nothing.
        if (ladder < LADDER || walking || fighter <= 0 || meeting <= 0) return null;
        // Master is tested first, so if both directions held, the fighter would teach.
        if (Mentors.mayTeach(fighter, meeting, stronger)) return MASTER;
        if (Mentors.mayTeach(meeting, fighter, stronger)) return STUDENT;
        return null;
    }

    /**
     * Whether a running training ends now, and why: at the fighter's death, when he is away, when the
     * player has caught up with his master, or when the student has caught up with the player. An
     * unknown power ends nothing.
     *
     * @param alive   whether the fighter still lives
     * @param away    whether he walks as a companion or stays elsewhere
     * @param kind    the kind of training
     * @param fighter his battle power
     * @param meeting the player's battle power
     * @return "fallen", "gone", "even", or null if the training runs on
     */
    static String ends(boolean alive, boolean away, String kind, long fighter, long meeting) {
        if (!alive) return "fallen";
        if (away) return "gone";
        // Life and presence are checked before power, so death or absence ends a training even
        // when a power is unknown.
        if (fighter <= 0 || meeting <= 0) return null;
        // Any kind other than MASTER is judged as a student. Equal powers end either kind, so 10
        // against 10 is "even" both ways.
        return MASTER.equals(kind)
                ? (fighter <= meeting ? "even" : null)
                : (meeting <= fighter ? "even" : null);
    }

    /**
     * Whether another training of a kind still fits under the operator's limit.
     *
     * @param held the trainings of that kind the player has already
     * @param most the operator's limit for that kind
     * @return true if a new training of that kind may begin
     */
    static boolean room(int held, int most) {
        // Strictly below, so a limit of 0 never leaves room.
        return held < most;
    }

    /**
     * The training points for a lesson: DragonMineZ' training TP per minute over the given ticks,
     * at least 1 if the rate is positive, 0 otherwise.
     *
     * @param perMinute DragonMineZ' training TP per minute for the player
     * @param ticks     the ticks the lesson counts for
     * @return the TP for the lesson, may be 0
     */
    static int lessonTp(double perMinute, long ticks) {
        // Lessons count in ticks at 1200 per minute. For example, 12.0 TP per minute over 6000
        // ticks gives 12 * 6000 / 1200 = 60. A rate of 0.01 rounds to 0 and is lifted to 1, so any
        // positive rate pays something.
        return perMinute <= 0 ? 0 : (int) Math.max(1, Math.round(perMinute * ticks / 1200.0D));
    }

    /**
     * The operator's limit for a kind of training: the player's masters, or his students. 0 if players
     * may not be masters.
     */
    static int most(String kind) {
        // The masters' limit is read always. The students' limit only counts when players may be
        // masters.
        return MASTER.equals(kind) ? FighterConfig.playerMasters()
                : FighterConfig.playerAsMaster() ? FighterConfig.playerStudents() : 0;
    }

    /**
     * Whether the fighter walks as a companion or stays elsewhere — then no training runs and a running
     * one ends.
     */
    static boolean away(MinecraftServer server, String key, FighterRecord record) {
        // An empty stay counts as not away.
        return Companions.recordOf(server, key) != null
                || (record.stay != null && !record.stay.isEmpty());
    }

    /**
     * How many trainings of a kind the player has. Trainings whose fighter has died or is away are
     * ended here and not counted.
     */
    static int held(MinecraftServer server, ServerPlayer player, String kind) {
        int n = 0;
        UUID uuid = player.m_20148_();
        // Building the card can end trainings: each fallen or absent fighter's training is ended
        // and saved during the count.
        for (String key : FighterPeople.keys(server)) {
            FighterRecord record = Fighters.record(server, key);
            FighterRecord.Standing s = record == null ? null : record.known(uuid);
            if (s == null || !kind.equals(s.tutor)) continue;
            // Powers are passed so that only a death or a leaving can end the training here.
            String why = ends(FighterPeople.alive(server, key), away(server, key, record), kind, 1, 0);
            if (why != null) {
                end(server, key, record, s, player.m_36316_().getName(), why);
                Fighters.write(server, key, record);
            } else n++;
        }
        return n;
    }

    /** Whether another player already holds this fighter as a student. */
    static boolean taken(FighterRecord record, UUID uuid) {
        // The asking player is excluded, and only a student is exclusive. Several players may
        // share the same fighter as master.
        return record.players.entrySet().stream()
                .anyMatch(e -> !e.getKey().equals(uuid) && STUDENT.equals(e.getValue().tutor));
    }

    /**
     * The actions the training adds to the card: during a training, ending it; otherwise the offered
     * training, locked with its reason if it is taken or the limit is reached.
     */
    static void actions(MinecraftServer server, String key, FighterRecord record,
                        FighterRecord.Standing s, ServerPlayer player, List<Interaction.Action> out) {
        // During a training, ending it is the only action, and no new offer is made.
        if (s != null && s.tutor != null) {
            out.add(new Interaction.Action("tutor_end", true, "", "CHEVRON"));
            return;
        }
        // A fighter the player has no standing with offers nothing.
        String kind = s == null ? null : offer(
                FighterRules.ladder(FighterRules.stage(s.value), false),
                Companions.recordOf(server, key) != null, Fighters.power(server, key),
                BattlePowerApply.ratedValue(player), FighterConfig.mentorStronger());
        // With no limit the action is left off the card instead of shown locked.
        if (kind == null || most(kind) <= 0) return;
        // taken is checked first, so held, and the endings it causes, only run when the student is
        // not taken.
        String why = STUDENT.equals(kind) && taken(record, player.m_20148_()) ? "tutor_taken"
                : !room(held(server, player, kind), most(kind)) ? "tutor_full_" + kind : null;
        String id = MASTER.equals(kind) ? "tutor_learn" : "tutor_teach";
        out.add(why == null ? new Interaction.Action(id, true, "", "CHEVRON")
                : new Interaction.Action(id, false, Fighters.reason(why), "LOCK"));
    }

    /**
     * The kind of the running training, or null if there is none. A training whose end is reached is
     * ended here, saved, and the player is told why.
     */
    static String current(MinecraftServer server, String key, FighterRecord record,
                          FighterRecord.Standing s, ServerPlayer player) {
        if (s == null || s.tutor == null) return null;
        // The fighter is taken as living here: lesson only finds a standing when the fighter
        // lives, and held ends the trainings of the dead.
        String why = ends(true, away(server, key, record), s.tutor,
                Fighters.power(server, key), BattlePowerApply.ratedValue(player));
        if (why == null) return s.tutor;
        end(server, key, record, s, player.m_36316_().getName(), why);
        Fighters.write(server, key, record);
        player.m_5661_(Component.m_237110_("chat.dmzsparking.fighter.tutor.ended." + why,
                Component.m_237113_(Fighters.name(server, key))).m_130940_(ChatFormatting.GOLD), false);
        return null;
    }

    /** Ends a training and records it in the fighter's chronicle; the caller saves the record. */
    static void end(MinecraftServer server, String key, FighterRecord record,
                    FighterRecord.Standing s, String player, String why) {
        String kind = s.tutor;
        // tutorLessons is kept so the log shows the count. It is reset only when a new training
        // begins.
        s.tutor = null;
        FighterPeople.happened(server, key, Fighters.now(server), "spielerlehre_ende", player);
        DMZSparking.LOGGER.info("[Fighters] the training of {} as {} of {} ended: {} after {} lesson(s).",
                key, kind, player, why, s.tutorLessons);
    }

    /**
     * Handles a training action from the card: without "_confirm" it asks the player to confirm; with
     * it the training begins or ends. Returns null on success, or a reason key otherwise.
     */
    static String take(FighterBody body, ServerPlayer player, String key, String action) {
        boolean confirm = action.endsWith("_confirm");
        String base = confirm ? action.substring(0, action.length() - "_confirm".length()) : action;
        Interaction.Action a = null;
        // The actions are rebuilt from the current state, so a confirm command is checked again
        // and is refused if the offer has since changed. If ids repeat, the last match wins.
        for (Interaction.Action x : Fighters.actions(body, player)) {
            if (x.id().equals(base)) a = x;
        }
        // A missing tutor_end means no training is running.
        if (a == null) return "tutor_end".equals(base) ? "no_tutor" : "unknown";
        // Only the last dotted segment of the reason is returned. A reason without a dot is
        // returned whole.
        if (!a.available()) return a.reason().substring(a.reason().lastIndexOf('.') + 1);
        MinecraftServer server = player.f_8924_;
        String who = " " + CompanionView.quoted(key) + " ";
        // Without confirmation nothing changes; the player only sees the question.
        if (!confirm) {
            ask(body, player, key, base, who);
            return null;
        }
        FighterRecord record = Fighters.record(server, key);
        FighterRecord.Standing s = record == null ? null : record.known(player.m_20148_());
        // The standing can vanish between the question and the confirmation.
        if (s == null) return "gone";
        String name = player.m_36316_().getName();
        if ("tutor_end".equals(base)) {
            end(server, key, record, s, name, "player");
            Fighters.write(server, key, record);
            player.m_5661_(Component.m_237110_("chat.dmzsparking.fighter.tutor.ended.player",
                    body.m_5446_()).m_130940_(ChatFormatting.GOLD), true);
        } else {
            String kind = "tutor_learn".equals(base) ? MASTER : STUDENT;
            s.tutor = kind;
            // tutorSince counts whole days at 24000 ticks each.
            s.tutorSince = Fighters.now(server) / 24_000L;
            // -1 matches the default read for a standing that never trained, so no day counts as
            // already used.
            s.tutorDay = -1L;
            s.tutorLessons = 0;
            FighterPeople.happened(server, key, Fighters.now(server), "spielerlehre_" + kind, name);
            Fighters.write(server, key, record);
            Fighters.say(player, body, "chat.dmzsparking.fighter.tutor.begun." + kind, true);
            DMZSparking.LOGGER.info("[Fighters] {} is now the {} of {} (powers {} / {}).",
                    key, kind, name, Fighters.power(server, key), BattlePowerApply.trueValue(player));
        }
        PersonCard.show(body, player);
        return null;
    }

    /** Asks the player to confirm the action, or to go back to the card. */
    private static void ask(FighterBody body, ServerPlayer player, String key, String base, String who) {
        MinecraftServer server = player.f_8924_;
        Component name = body.m_5446_();
        String k = "gui.dmzsparking.person.tutor." + base + ".";
        FighterRecord record = Fighters.record(server, key);
        FighterRecord.Standing s = record == null ? null : record.known(player.m_20148_());
        // The fighter's power is shown only if the player knows it; otherwise a red "?".
        boolean knows = s != null && FighterRules.powerKnown(
                s.powerKnown, s.meetings, s.rivalry.any(), Fighters.senses(player));
        ChoiceCard.of(player, "tutor " + key)
                .title(Component.m_237110_(k + "title", name)).speaker(name).entity(body)
                .value(Component.m_237115_("gui.dmzsparking.person.value.power"),
                        knows ? Component.m_237113_(BattlePowerText.of(Fighters.shownPower(server, key)))
                                : Component.m_237113_("?").m_130940_(ChatFormatting.RED),
                        Component.m_237110_("gui.dmzsparking.person.tutor.yours",
                                BattlePowerText.of(BattlePowerApply.trueValue(player))))
                .say(Component.m_237110_(k + "what", name))
                .option(Component.m_237115_(k + "confirm"),
                        Component.m_237110_(k + "confirm.how", name),
                        "/dmzsparking fighters person" + who + base + "_confirm")
                .option(Component.m_237115_("gui.dmzsparking.person.tutor.back"),
                        Component.m_237115_("gui.dmzsparking.person.tutor.back.how"),
                        "/dmzsparking fighters person" + who + "card")
                .ask();
    }

    /**
     * A lesson of a running training, at most once per day. A master pays the player five minutes of
     * DragonMineZ' training TP; a student gains power from the player.
     */
    static void lesson(MinecraftServer server, String key, FighterBody body, ServerPlayer player) {
        // A dead fighter yields no record, no standing and no lesson.
        FighterRecord record = FighterPeople.alive(server, key) ? Fighters.record(server, key) : null;
        FighterRecord.Standing s = record == null ? null : record.known(player.m_20148_());
        String kind = current(server, key, record, s, player);
        if (kind == null) return;
        long today = Fighters.now(server) / 24_000L;
        if (!FighterRules.bondsToday(s.tutorDay, today)) {
            Present.line(player, body, null, Component.m_237110_(
                    "chat.dmzsparking.fighter.tutor.lesson_today", body.m_5446_()));
            return;
        }
        // The day and the count are set before the branch, so both kinds share the once-a-day
        // rule.
        s.tutorDay = today;
        s.tutorLessons++;
        if (MASTER.equals(kind)) {
            // The record is saved before the TP is paid. A failure during payout still uses up the
            // day.
            Fighters.write(server, key, record);
            // Without the stats capability the lesson pays 0, yet it still counts as given.
            int tp = StatsProvider.get(StatsCapability.INSTANCE, player).map(data -> {
                // 6000 ticks are five minutes of training.
                int given = lessonTp(perMinute(data), 6000);
                if (given > 0) data.getResources().addTrainingPoints(given, false);
                return given;
            }).orElse(0);
            // The stats are synced even when nothing was paid.
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
            player.m_5661_(Component.m_237110_(
                    "chat.dmzsparking.fighter.tutor.lesson_master", body.m_5446_(), tp, s.tutorLessons)
                    .m_130940_(ChatFormatting.GREEN), false);
            DMZSparking.LOGGER.info("[Fighters] {} gave {} lesson {}: {} TP.",
                    key, player.m_36316_().getName(), s.tutorLessons, tp);
            return;
        }
        // The student gains power from the lesson, and may break through a threshold with it.
        long before = Fighters.power(server, key);
        // The student's lesson also counts for 6000 ticks.
        Fighters.credit(server, key, record, body, 6000, 2);
        Fighters.breakthrough(server, key, record, "a master's lessons from " + player.m_36316_().getName());
        Fighters.write(server, key, record);
        if (FighterConfig.playerAsMaster()) Fighters.lesson(server, key, player);
        long after = Fighters.power(server, key);
        player.m_5661_(Component.m_237110_(
                "chat.dmzsparking.fighter.tutor.lesson_student", body.m_5446_(),
                BattlePowerText.of(before), BattlePowerText.of(after), s.tutorLessons)
                .m_130940_(ChatFormatting.GREEN), false);
        DMZSparking.LOGGER.info("[Fighters] {} had lesson {} from {}: power {} -> {}.",
                key, s.tutorLessons, player.m_36316_().getName(), before, after);
    }

    /** The training TP the player earns per minute, from DragonMineZ' training config and his stat cost. */
    static double perMinute(StatsData data) {
        int cost = data.getSingleStatCost(data.getTpCostTotalStats());
        // Integer.MAX_VALUE from the stat cost is replaced by the server's minimum TP cost before
        // the rate is computed.
        if (cost == Integer.MAX_VALUE) cost = ConfigManager.getServerConfig().getGameplay().getMinTPCost();
        return ConfigManager.getTrainingConfig().computeTpsPerMinute(cost, null)
                * data.getTpSourceMultiplier(TpSource.TRAINING);
    }

    /**
     * The self-test of the training with the player: the offer, the end of a training, the operator's
     * limit, the TP of a lesson, and the saving of a training.
     */
    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // At a share of 200, a power of 2000 teaches 1000, while 1999 does not.
        if (!MASTER.equals(offer(3, false, 2_000, 1_000, 200))
                || !STUDENT.equals(offer(3, false, 1_000, 2_000, 200))
                || offer(3, false, 1_999, 1_000, 200) != null                 // not much stronger
                || offer(2, false, 5_000, 1_000, 200) != null                 // below the lowest ladder
                || offer(3, true, 5_000, 1_000, 200) != null                  // a companion
                || offer(3, false, 5_000, 0, 200) != null) {                  // an unread power
            wrong.add("Living World 6: an offer comes below CLOSE_FRIEND, to a companion, without a known power, or not at the much-stronger share");
        }
        if (!"fallen".equals(ends(false, false, MASTER, 9, 1))
                || !"gone".equals(ends(true, true, MASTER, 9, 1))
                || !"even".equals(ends(true, false, MASTER, 10, 10))
                || ends(true, false, MASTER, 11, 10) != null                 // the master is still ahead
                || !"even".equals(ends(true, false, STUDENT, 10, 10))
                || ends(true, false, STUDENT, 9, 10) != null                 // still behind
                || ends(true, false, MASTER, 10, 0) != null) {               // an unread power ends nothing
            wrong.add("Living World 6: a training does not end at a death, a leaving or equal power, or ends early or on an unread power");
        }
        // Cases at the limit and at a limit of 0 check the strict bound.
        if (!room(0, 1) || room(1, 1) || room(0, 0) || !room(2, 3) || room(3, 3)) {
            wrong.add("Living World 6: more than the operator's masters or students fit, or none fits when one is free");
        }
        // 0 pays nothing, 0.01 is lifted to 1, and 12.0 over five minutes pays 60.
        if (lessonTp(0, 6000) != 0 || lessonTp(0.01, 6000) != 1 || lessonTp(12.0, 6000) != 60)
            wrong.add("Living World 6: a master's lesson does not pay five minutes of DragonMineZ' training TP");
        // A training survives the save; a standing without one reads back without one.
        FighterRecord r = FighterRecord.born("human", FighterRules.Style.HONORABLE, Era.PROLOGUE, 0L);
        // Fixed ids keep the self-test repeatable.
        UUID a = new UUID(3, 4);
        UUID b = new UUID(5, 6);
        FighterRecord.Standing s = r.standing(a);
        s.tutor = STUDENT;
        s.tutorSince = 7;
        s.tutorDay = 8;
        s.tutorLessons = 2;
        // Player b gets a standing without a training, to test the defaults read back for it and
        // that a's student is taken for b.
        r.standing(b);
        FighterRecord back = FighterRecord.load(r.save());
        FighterRecord.Standing sb = back.known(a);
        if (sb == null || !STUDENT.equals(sb.tutor) || sb.tutorSince != 7 || sb.tutorDay != 8 || sb.tutorLessons != 2
                || back.known(b).tutor != null || back.known(b).tutorDay != -1
                || !taken(back, b) || taken(back, a)) {
            wrong.add("Living World 6: a training does not survive a save, an old standing reads with one, or another player's student is free");
        }
        // An ended training may not come back after a load.
        sb.tutor = null;
        // Besides the read-back, the saved tag under "spieler" for a must hold no "lehre" entry at
        // all.
        if (FighterRecord.load(back.save()).known(a).tutor != null || back.save().m_128469_("spieler").m_128469_(a.toString()).m_128441_("lehre")) {
            wrong.add("Living World 6: an ended training is still read back");
        }
        return wrong;
    }
}
