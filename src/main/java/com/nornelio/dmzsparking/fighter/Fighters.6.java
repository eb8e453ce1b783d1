package com.nornelio.dmzsparking.fighter;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.battlepower.BattlePowerText;
import com.nornelio.dmzsparking.companion.CompanionBody;
import com.nornelio.dmzsparking.companion.CompanionRecord;
import com.nornelio.dmzsparking.companion.Companions;
import com.nornelio.dmzsparking.companion.Recruit;
import com.nornelio.dmzsparking.living.CompanionPeople;
import com.nornelio.dmzsparking.living.FighterPeople;
import com.nornelio.dmzsparking.living.Interaction;
import com.nornelio.dmzsparking.living.SagaResident;
import com.nornelio.dmzsparking.living.Spar;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Fighters {

    /** Home dimension of a fighter to the data file of that planet's fighters. */
    static final Map<String, String> PLANETS = Map.of("minecraft:overworld", "/data/dmzsparking/fighter/erde.json",
            "dmzsparking:vegeta", "/data/dmzsparking/fighter/vegeta.json", "dragonminez:namek",
            "/data/dmzsparking/fighter/namek.json");
    /**
     * Live fighter bodies by person key. A key with no entry here counts as "gone" for recruiting
     * and is skipped by withdraw.
     */
    private static final Map<String, FighterBody> ACTIVE = new ConcurrentHashMap<>();

    /** The refusal reason for a training attempt, or null. */
    static String trainRefusal(FighterBody body, ServerPlayer player, @Nullable FighterRecord.Standing s) {
        // A player with no standing is judged as standing value 0.
        if (!FighterRules.mayTrainTogether(FighterRules.stage(s == null ? 0 : s.value)))
            return "fighter_not_familiar";
        if (body.trainWith != null) return "train_busy";
        if (Spar.spars(player)) return "spar_self";
        // Three different causes all give the same "spar_busy" reason. The last one holds while
        // the world tick is still below fleeUntil.
        if (body.sparWith != null || body.m_5448_() != null
                || body.m_9236_().m_46467_() < body.fleeUntil) return "spar_busy";
        return null;
    }

    /** Starts a training session asked for from the menu. Returns the refusal
     *  reason, or null once the session runs. */
    static String startTraining(FighterBody body, ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        String key = body.person();
        // Only a living person with a record can train; anything else, or a body that fails
        // m_6084_, gets "gone".
        FighterRecord r = key != null && FighterPeople.alive(server, key) ? Fighters.record(server, key) : null;
        if (r == null || !body.m_6084_()) return "gone";
        String why = trainRefusal(body, player, r.known(player.m_20148_()));
        if (why != null) return why;
        body.trainWith = player.m_20148_();
        body.trainStarted = body.m_9236_().m_46467_();
        // Reset so a new session never inherits ticks counted in an earlier one.
        body.trainBeside = 0;
        say(player, body, "chat.dmzsparking.fighter.train.start", true);
        DMZSparking.LOGGER.info("[Fighters] {} trains together with {} at {}.",
                player.m_36316_().getName(), key, body.m_20183_().m_123344_());
        return null;
    }

    /** Ticks one training session: counts the ticks the partner stays close
     *  by and ends the session once the rules say so. */
    static void training(FighterBody body) {
        MinecraftServer server = body.m_20194_();
        if (body.trainWith == null || server == null) return;
        ServerPlayer p = server.m_6846_().m_11259_(body.trainWith);
        boolean near = p != null && p.m_6084_() && p.m_9236_() == body.m_9236_();
        double d = near ? p.m_20280_(body) : 0;
        // A tick counts only while the partner is within 36 and the fighter is neither sparring
        // nor holding an m_5448_. When the partner is away, d stays 0 and near is false;
        // trainState gets both and decides.
        if (near && d <= 36 && body.sparWith == null && body.m_5448_() == null) body.trainBeside++;
        String end = FighterRules.trainState(near, d, body.trainBeside, body.trainStarted,
                body.m_9236_().m_46467_());
        if (end != null) trainEnded(body, p, end);
    }

    /** Closes a training session; a finished one counts towards the bond,
     *  at most once a day. */
    static void trainEnded(FighterBody body, @Nullable ServerPlayer player, String why) {
        UUID with = body.trainWith;
        // Cleared before anything else so training() stops ticking this session even when the
        // method returns early below.
        body.trainWith = null;
        MinecraftServer server = body.m_20194_();
        String key = body.person();
        DMZSparking.LOGGER.info("[Fighters] training together of {} with {} ended: {} ({} ticks side by side).",
                key, with, why, body.trainBeside);
        // Without a player, server or key the session ends silently and nothing is granted.
        if (player == null || server == null || key == null) return;
        // Any reason but "done" becomes the chat key chat.dmzsparking.fighter.train.<why>, for
        // example "stopped" from the menu.
        if (!"done".equals(why)) {
            player.m_5661_(Component.m_237110_("chat.dmzsparking.fighter.train." + why,
                    body.m_5446_()).m_130940_(ChatFormatting.GOLD), true);
            return;
        }
        // Lessons, techniques and the bond only come from a session that ran its course.
        Tutoring.lesson(server, key, body, player);
        FighterTechniques.learnFrom(server, key, player);
        FighterRecord r = FighterPeople.alive(server, key) ? Fighters.record(server, key) : null;
        if (r == null) return;
        // Days are 24000-tick blocks of now(server): 50000 gives day 2, and the next bond is on
        // day 3.
        long today = now(server) / 24000L;
        FighterRecord.Standing known = r.standing(player.m_20148_());
        if (!FighterRules.bondsToday(known.trainedDay, today)) {
            say(player, body, "chat.dmzsparking.fighter.train.again", true);
            return;
        }
        FighterRecord.Standing s = Fighters.event(server, key, r, player, FighterRules.Event.TRAINING);
        // Set on the standing that event returned, then saved by the write below.
        s.trainedDay = today;
        FighterPeople.happened(server, key, now(server), "zusammen_trainiert", player.m_36316_().getName());
        write(server, key, r);
        say(player, body, "chat.dmzsparking.fighter.train.bond", true);
        DMZSparking.LOGGER.info("[Fighters] {} trained five minutes with {} - standing {} ({}), next bond on day {}.",
                key, player.m_36316_().getName(), s.value, FighterRules.stage(s.value), today + 1);
    }

    /** Ends the rivalry with one player: the score is kept, the rivalry is
     *  marked as ended. Returns the refusal reason or null. */
    static String endRivalry(MinecraftServer server, String key, ServerPlayer player) {
        FighterRecord r = key == null ? null : record(server, key);
        FighterRecord.Standing s = r == null ? null : r.known(player.m_20148_());
        if (s == null || !s.rival()) return "no_rivalry";
        FighterRules.Rivalry rv = s.rivalry;
        // The wins, losses, draws and last result carry over; only the final flag is set to false.
        s.rivalry = new FighterRules.Rivalry(rv.playerWins(),
                rv.playerLosses(), rv.draws(), rv.last(), false);
        s.rivalryEnded = true;
        FighterPeople.happened(server, key, now(server), "rivalitaet_ende",
                player.m_36316_().getName() + ": " + rv.playerWins() + ":" + rv.playerLosses());
        write(server, key, r);
        DMZSparking.LOGGER.info("[Fighters] {} ended the rivalry with {} at {}:{} ({} draws).",
                player.m_36316_().getName(), key, rv.playerWins(), rv.playerLosses(), rv.draws());
        return null;
    }

    /** Why a fighter will not join you, or null. */
    static String recruitRefusal(FighterBody body, ServerPlayer player,
                                 @Nullable FighterRecord.Standing s, @Nullable CompanionRecord rec) {
        if (rec != null) return "fighter_taken";
        String canon = KanonCast.recruitRefusal(player, body.person());
        if (canon != null) return canon;
        if (!FighterRules.mayRecruit(FighterRules.stage(s == null ? 0 : s.value),
                FighterConfig.recruitStage())) return "fighter_not_friend";
        if (Companions.full(player)) return "fighter_has_one";
        if (body.sparWith != null || body.m_5448_() != null
                || body.m_9236_().m_46467_() < body.fleeUntil) return "spar_busy";
        return null;
    }

    /** The recruit refusal in its short form, "gone" for a fighter without an
     *  active body, or null if he would join. */
    public static String recruitWhyNot(ServerPlayer player, String key) {
        FighterBody body = key == null ? null : ACTIVE.get(key);
        FighterRecord r = body != null && FighterPeople.alive(player.f_8924_, key)
                ? record(player.f_8924_, key) : null;
        if (r == null) return "gone";
        String why = recruitRefusal(body, player, r.known(player.m_20148_()),
                Companions.recordOf(player.f_8924_, key));
        // Long reasons shrink to short ones. The two kanon reasons pass through unchanged.
        // "spar_busy" and any other reason from KanonCast become "busy".
        return why == null ? null : switch (why) {
            case "fighter_taken" -> "taken";
            case "fighter_not_friend" -> "not_friend";
            case "fighter_has_one" -> "has_one";
            case "kanon_saga", "kanon_villain" -> why;
            default -> "busy";
        };
    }

    // swapping in and despawning
    /** A fighter goes along with a player: his active body is taken away. */
    public static void withdraw(MinecraftServer server, String key) {
        FighterBody body = key == null ? null : ACTIVE.get(key);
        if (body == null) return;
        takeBody(body);
        DMZSparking.LOGGER.info("[Fighters] {} goes along with a player - the fighter body is written back and taken away.", key);
    }

    /** Ends a companionship: the fighter goes back home and lives on his own again. */
    public static void backToOwnLife(MinecraftServer server, String key, @Nullable ServerPlayer owner) {
        // Keys that are not fighters are ignored, so this does nothing for other companions.
        FighterRecord r = key == null || !FighterPeople.isFighter(server, key)
                ? null : record(server, key);
        if (r == null) return;
        // His own life is reckoned from now on.
        r.reckoned = now(server);
        // Without a home he settles where the owner lets him go.
        if (r.homeChunk == null && owner != null) {
            r.homeWorld = owner.m_9236_().m_46472_().m_135782_().toString();
            r.homeChunk = new ChunkPos(owner.m_20183_()).m_45588_();
        }
        write(server, key, r);
        if (r.homeChunk != null) {
            FighterPeople.at(server, key, r.homeWorld, r.homeChunk);
        } else if (owner != null) {
            FighterPeople.at(server, key,
                    owner.m_9236_().m_46472_().m_135782_().toString(),
                    new ChunkPos(owner.m_20183_()).m_45588_());
        }
        if (owner != null && r.homeChunk != null) {
            // Tell the owner where the home is, with the distance if it is in his world.
            ChunkPos home = new ChunkPos(r.homeChunk);
            boolean here = owner.m_9236_().m_46472_().m_135782_().toString().equals(r.homeWorld);
            // The distance is rounded to whole units. It is -1 when the home lies in another
            // world, which also picks the home_elsewhere text.
            long far = here ? Math.round(Math.sqrt(owner.m_20275_(
                    home.m_151390_(), owner.m_20186_(), home.m_151393_()))) : -1L;
            owner.m_213846_(Component.m_237110_(
                    here ? "chat.dmzsparking.companion.home_at"
                            : "chat.dmzsparking.companion.home_elsewhere",
                    Component.m_237113_(name(server, key)),
                    home.m_151390_(), home.m_151393_(), far, r.homeWorld)
                    .m_130940_(ChatFormatting.GRAY));
        }
        DMZSparking.LOGGER.info("[Fighters] {} goes home to {}{} - power {}, rank {} kept.",
                key, r.homeChunk == null ? "?" : place(r.homeWorld, r.homeChunk),
                owner == null ? "" : " from " + owner.m_36316_().getName(),
                power(server, key), r.rank);
    }

    static String sparRefusal(FighterBody body, ServerPlayer player, @Nullable FighterRecord.Standing s) {
        // Only a standing at ENEMY or lower refuses. Unlike training and recruiting, no standing
        // at all is allowed to spar.
        if (s != null && FighterRules.stage(s.value).ordinal() <= FighterRules.Stage.ENEMY.ordinal())
            return "fighter_refuse";
        if (Spar.spars(player)) return "spar_self";
        // Busy here goes by Spar.taken, not by sparWith as in the other checks.
        if (Spar.taken(body) || body.m_5448_() != null || body.m_9236_().m_46467_() < body.fleeUntil)
            return "spar_busy";
        return null;
    }

    // the menu
    /** The lines the menu shows about a fighter, as far as this player knows him. */
    static List<Component> facts(FighterBody body, ServerPlayer player) {
        List<Component> out = new ArrayList<>();
        MinecraftServer server = player.f_8924_;
        String key = body.person();
        FighterRecord r = key == null ? null : record(server, key);
        if (r == null) return out;
        FighterRecord.Standing s = r.known(player.m_20148_());
        out.add(Component.m_237110_("gui.dmzsparking.fighter.fact.who",
                race(r), Component.m_237115_("gui.dmzsparking.fighter.rank."
                        + r.rank.name().toLowerCase(java.util.Locale.ROOT)), r.fights, r.wins));
        out.add(Component.m_237110_("gui.dmzsparking.fighter.fact.doing",
                Component.m_237115_("gui.dmzsparking.fighter.doing."
                        + doing(body).name().toLowerCase(java.util.Locale.ROOT))));
        // A player who senses ki learns the power for good.
        boolean senses = senses(player);
        // Sensing ki sets powerKnown once and saves it. Later looks then show the power even
        // without sensing.
        if (s != null && senses && !s.powerKnown) {
            s.powerKnown = true;
            write(server, key, r);
        }
        boolean knows = s != null && FighterRules.powerKnown(s.powerKnown,
                s.meetings, s.rivalry.any(), senses);
        out.add(Component.m_237110_("gui.dmzsparking.fighter.fact.power",
                knows ? Component.m_237113_(BattlePowerText.of(power(server, key)))
                        : Component.m_237115_("gui.dmzsparking.fighter.power.unknown")));
        int value = s == null ? 0 : s.value;
        out.add(Component.m_237110_("gui.dmzsparking.fighter.fact.standing",
                Component.m_237115_("gui.dmzsparking.fighter.stage."
                        + FighterRules.stage(value).name().toLowerCase(java.util.Locale.ROOT)), value));
        out.add(Component.m_237115_("gui.dmzsparking.fighter.style."
                + r.style.name().toLowerCase(java.util.Locale.ROOT)));
        if (s != null && s.rival()) out.add(rivalry(s.rivalry));
        // What changed about him since this player's last look.
        List<String> since = body.since.getOrDefault(player.m_20148_(), List.of());
        if (!since.isEmpty()) {
            MutableComponent changed = Component.m_237119_();
            // The first entry gets an empty prefix and the rest get ", ": ["a", "b"] reads "a, b".
            for (int i = 0; i < since.size(); i++) {
                changed.m_7220_(i == 0 ? Component.m_237119_() : Component.m_237113_(", "))
                        .m_7220_(Component.m_237115_("gui.dmzsparking.fighter.since." + since.get(i)));
            }
            out.add(Component.m_237110_("gui.dmzsparking.fighter.fact.since", changed));
        }
        // The techniques he knows.
        if (!r.techniques.isEmpty()) {
            MutableComponent list = Component.m_237119_();
            for (int i = 0; i < r.techniques.size(); i++)
                list.m_7220_(i == 0 ? Component.m_237119_() : Component.m_237113_(", "))
                        .m_7220_(FighterTechniques.name(r.techniques.get(i)));
            out.add(Component.m_237110_("gui.dmzsparking.fighter.fact.techniques", list));
        }
        return out;
    }

    /** The race line: fighters from another known planet carry it along. */
    static Component race(FighterRecord r) {
        Component race = Component.m_237115_("gui.dmzsparking.fighter.race." + r.race);
        // The part after the first colon: "dragonminez:namek" gives "namek". Without a colon
        // indexOf is -1, so the whole string is kept.
        String home = r.home.substring(r.home.indexOf(':') + 1);
        // Overworld fighters and homes missing from PLANETS show the plain race.
        return "minecraft:overworld".equals(r.home) || !PLANETS.containsKey(r.home)
                ? race : Component.m_237110_("gui.dmzsparking.fighter.race_of",
                race, Component.m_237115_("gui.dmzsparking.fighter.home." + home));
    }

    /** The rivalry line with the score and the last result. */
    static Component rivalry(FighterRules.Rivalry rv) {
        // An empty last result maps to the "none" key.
        String last = rv.last().isEmpty() ? "none" : rv.last();
        return Component.m_237110_(rv.rematch()
                        ? "gui.dmzsparking.fighter.fact.rivalry.rematch"
                        : "gui.dmzsparking.fighter.fact.rivalry",
                rv.playerWins(), rv.playerLosses(), rv.draws(),
                Component.m_237115_("gui.dmzsparking.fighter.last." + last));
    }

    // menu actions and the Senzu bean
    /** Runs the action the player chose from the menu. */
    static void chosen(FighterBody body, ServerPlayer player, String action) {
        switch (action) {
            case "talk" -> talk(body, player);
            case "circle" -> SaiyanCircle.offer(player);
            case "recruit" -> Recruit.offerFighter(player, body.person(), body, false);
            case "come_along" -> Recruit.offerFighter(player, body.person(), body, true);
            case "train" -> {
                String why = startTraining(body, player);
                if (why != null) Interaction.refused(player, body, why);
            }
            case "train_stop" -> trainEnded(body, player, "stopped");
            case "full_power" -> fullPower(body, player);
            case "life" -> FighterLife.card(player, body.person(), body);
            case "cut_in" -> FighterLife.cutIn(body, player);
            case "spar" -> {
                String why = startSpar(body, player);
                if (why != null) Interaction.refused(player, body, why);
            }
            default -> {
                // "yield" is handled here; any other unknown action is ignored.
                if ("yield".equals(action)) Spar.endFor(player.f_8924_, player.m_20148_(), "yielded");
            }
        }
    }

    /** A friend asks to see his full power: he charges, then shows it for a while. */
    static void fullPower(FighterBody body, ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        String key = body.person();
        FighterRecord r = key != null && FighterPeople.alive(server, key)
                ? record(server, key) : null;
        FighterRecord.Standing s = r == null ? null : r.known(player.m_20148_());
        long now = body.m_9236_().m_46467_();
        // A missing standing is refused as "gone". Every other case, including not yet being a
        // friend, is refused as "spar_busy".
        if (s == null || FighterRules.stage(s.value).ordinal() < FighterRules.Stage.FRIEND.ordinal()
                || body.sparWith != null || body.m_5448_() != null || now < body.fullPowerUntil) {
            Interaction.refused(player, body, s == null ? "gone" : "spar_busy");
            return;
        }
        // Charge first, then the shown power lasts; he stands still meanwhile.
        body.chargeUntil = now + 70L;
        body.fullPowerUntil = body.chargeUntil + 400L;
        body.fullPowerFor = player.m_20148_();
        body.m_21573_().m_26573_();
        // Seeing his full power also reveals it for good.
        if (!s.powerKnown) {
            s.powerKnown = true;
            write(server, key, r);
        }
        say(player, body, "chat.dmzsparking.fighter.full_power", true);
        DMZSparking.LOGGER.info("[Fighters] {} shows {} full power.", key, player.m_36316_().getName());
    }

    /** The charge is over: tells the player the shown form and its power. */
    static void fullPowerShown(FighterBody body) {
        MinecraftServer server = body.m_20194_();
        ServerPlayer player = server == null || body.fullPowerFor == null ? null
                : server.m_6846_().m_11259_(body.fullPowerFor);
        if (player == null || body.person() == null) return;
        String form = body.puppetForm();
        // An empty form picks the base text; otherwise the form name is passed along.
        player.m_5661_(Component.m_237110_(form.isEmpty() ? "chat.dmzsparking.fighter.full_power.base"
                        : "chat.dmzsparking.fighter.full_power.form", body.m_5446_(),
                BattlePowerText.of(bodyPower(server, body.person(), form)), form)
                .m_130940_(ChatFormatting.GOLD), false);
    }

    /** A Senzu bean given to a fighter or companion: a hurt one eats it, a
     *  whole one keeps it for later, up to two. Eaten or kept, the bean is
     *  used up; refused, it is not. */
    public static boolean senzuGiven(SagaResident body, ServerPlayer giver, InteractionHand hand) {
        ItemStack stack = giver.m_21120_(hand);
        // An empty hand gives no id, so this returns false and the normal interaction goes on.
        ResourceLocation id = stack.m_41619_() ? null : ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (!FighterConfig.senzu() || id == null
                || !"dragonminez:senzu_bean".equals(id.toString())) return false;
        MinecraftServer server = giver.f_8924_;
        String key = body instanceof FighterBody f ? f.person()
                : body instanceof CompanionBody c ? c.person() : null;
        // Bodies of other kinds, or without a person, do not take part.
        if (key == null) return false;
        // Fighters only take it from friends; companions always do.
        if (body instanceof FighterBody) {
            FighterRecord r = record(server, key);
            FighterRecord.Standing s = r == null ? null : r.known(giver.m_20148_());
            if (s == null || FighterRules.stage(s.value).ordinal()
                    < FighterRules.Stage.FRIEND.ordinal()) {
                giver.m_5661_(Component.m_237110_("chat.dmzsparking.fighter.senzu.refused",
                        body.m_5446_()).m_130940_(ChatFormatting.GRAY), true);
                // true marks the interaction as handled even though the bean stays in the hand.
                return true;
            }
        }
        CompoundTag v = CompanionPeople.values(server, key);
        // A negative stored count is treated as 0.
        int kept = Math.max(0, v.m_128451_("senzu"));
        String said;
        // A hurt body always eats, even with two kept; the kept count is left as it is.
        if (body.m_21223_() < body.m_21233_()) {
            body.m_21153_(body.m_21233_());
            said = "eaten";
        } else if (kept >= 2) {
            giver.m_5661_(Component.m_237110_("chat.dmzsparking.fighter.senzu.full",
                    body.m_5446_()).m_130940_(ChatFormatting.GRAY), true);
            return true;   // bean stays in your hand
        } else {
            // Already whole: he holds this one for his next fight.
            v.m_128405_("senzu", kept + 1);
            CompanionPeople.putValues(server, key, v);
            said = "kept";
        }
        // The stack is not shrunk while the f_35937_ ability flag is set.
        if (!giver.m_150110_().f_35937_) stack.m_41774_(1);
        giver.m_5661_(Component.m_237110_("chat.dmzsparking.fighter.senzu." + said, body.m_5446_())
                .m_130940_(ChatFormatting.GOLD), true);
        DMZSparking.LOGGER.info("[Fighters] {} gave {} a senzu - {}.", giver.m_36316_().getName(), key, said);
        return true;
    }

    /** A line in whichever balloon the body carries. */
    static void bubble(SagaResident body, String key, long ticks) {
        // Other residents fall back to setSpeech, which ignores ticks.
        if (body instanceof FighterBody fighter) fighter.bubble(key, ticks);
        else if (body instanceof CompanionBody companion) companion.bubble(key, ticks);
        else body.setSpeech(key);
    }

    /** He eats one of his kept Senzu beans mid-fight when the rules say so:
     *  full health, one bean less. */
    public static boolean eatSenzu(SagaResident body, double foeDistance) {
        MinecraftServer server = body.m_20194_();
        String key = body instanceof FighterBody f ? f.person()
                : body instanceof CompanionBody c ? c.person() : null;
        if (server == null || key == null || !FighterConfig.senzu()) return false;
        CompoundTag v = CompanionPeople.values(server, key);
        int kept = Math.max(0, v.m_128451_("senzu"));
        // Health is passed as a fraction of max health. Max health is floored at 1 so the division
        // never is by zero.
        if (!KernRules.takesSenzu(body.m_21223_() / Math.max(1f, body.m_21233_()), foeDistance, kept)) return false;
        // Writes kept - 1; the count stays non-negative only if takesSenzu refuses when kept is 0.
        v.m_128405_("senzu", kept - 1);
        CompanionPeople.putValues(server, key, v);
        body.m_21153_(body.m_21233_());
        bubble(body, "chat.dmzsparking.fighter.bubble.senzu", 90L);
        DMZSparking.LOGGER.info("[Fighters] {} eats a kept senzu in the fight ({} left).", key, kept - 1);
        return true;
    }

}
