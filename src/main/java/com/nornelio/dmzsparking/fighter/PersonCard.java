/*
 * Builds the server-side person card a player sees for a fighter, and handles the commands sent
 * back from its options. show gathers the fighter record, the player's standing, companion
 * ownership and the available actions. It turns them into a ladder step, then fills a ChoiceCard
 * with values, tiles, chips, a hint, about facts and life entries, each gated by stage. act and
 * take check that the fighter is present and near, then run the chosen action or report a refusal
 * word. again reopens the card after a command.
 */
package com.nornelio.dmzsparking.fighter;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.battlepower.BattlePowerApply;
import com.nornelio.dmzsparking.battlepower.BattlePowerText;
import com.nornelio.dmzsparking.choice.ChoiceCard;
import com.nornelio.dmzsparking.choice.ChoiceNet;
import com.nornelio.dmzsparking.companion.CompanionRecord;
import com.nornelio.dmzsparking.companion.CompanionView;
import com.nornelio.dmzsparking.companion.Companions;
import com.nornelio.dmzsparking.living.FighterPeople;
import com.nornelio.dmzsparking.living.Interaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The person card of a fighter: power, whereabouts and current activity, the action tiles,
 * chips, a hint line, the "about" facts and the shared life entries, each gated by how well
 * the player knows him.
 */
public final class PersonCard {
    /**
     * Only static helpers; no instances are made.
     */
    private PersonCard() {}

    /** Conversation range. */
    static final double REACH = 6.0;

    /**
     * Prefix shared by nearly every translation key built below.
     */
    private static final String KEY = "gui.dmzsparking.person.";

    /**
     * Shows the card. Returns false when there is nothing to show, otherwise whether the card has options.
     */
    static boolean show(FighterBody body, ServerPlayer by) {
        // Tutor and actions are looked up before the null check, so Fighters.actions runs even for
        // a body with no record.
        MinecraftServer server = by.getServer();
        String key = body.person();
        FighterRecord r = key == null ? null : Fighters.record(server, key);
        String tutor = r == null ? null
                : Tutoring.current(server, key, r, r.known(by.getUUID()), by);
        List<Interaction.Action> actions = Fighters.actions(body, by);
        // A missing record or an empty action list means there is nothing to show, so the caller
        // gets false.
        if (r == null || actions.isEmpty()) return false;
        FighterRecord.Standing s = r.known(by.getUUID());
        // A player who senses power learns it for good on sight.
        boolean senses = Fighters.senses(by);
        // The record is written only on the first sighting, when the flag flips, so later openings
        // do not write again.
        if (s != null && senses && !s.powerKnown) {
            s.powerKnown = true;
            Fighters.write(server, key, r);
        }
        CompanionRecord rec = Companions.recordOf(server, key);
        // Ownership means a companion record exists and its owner is this player.
        boolean mine = rec != null && by.getUUID().equals(rec.owner());
        // A player with no standing counts as value 0, so stage and ladder fall to their lowest
        // non-hostile reading.
        int value = s == null ? 0 : s.value;
        FighterRules.Stage stage = FighterRules.stage(value);
        boolean rival = s != null && s.rival();
        int ladder = FighterRules.ladder(stage, mine);

        Component name = body.getDisplayName();
        String who = " " + CompanionView.quoted(key) + " ";
        // Kicker precedence: companion, then the tutoring word, then rival, then the ladder word.
        ChoiceCard card = ChoiceCard.of(by, "person " + key)
                .title(name)
                .entity(body)
                .speaker(Component.translatable(mine ? KEY + "kicker.companion"
                        : tutor != null ? KEY + "kicker." + tutor
                        : rival ? KEY + "kicker.rival" : KEY + "stage." + ladderWord(ladder)));

        // The three values: power, where (metres and direction), what he is doing now.
        boolean knows = mine || s != null && FighterRules.powerKnown(
                s.powerKnown, s.meetings, s.rivalry.any(), senses);
        // Both figures are fetched even when the power stays hidden; only the display below
        // depends on knows.
        long power = Fighters.shownPower(server, key);
        long own = BattlePowerApply.ratedValue(by);
        Component powerSub;
        // The subtitle is the unknown text, a rival rematch text, or a stronger/even/weaker word
        // from compare.
        if (!knows) {
            powerSub = Component.translatable(KEY + "power.unknown");
        } else if (rival && s.rivalry.rematch()) {
            powerSub = Component.translatable(KEY + "power.rival");
        } else {
            powerSub = Component.translatable(KEY + "power." + compare(power, own));
        }
        // A hidden power shows as a red question mark; a known one is red for a rival, otherwise
        // white.
        card.value(Component.translatable(KEY + "value.power"),
                knows ? Component.literal(BattlePowerText.of(power))
                                .withStyle(rival ? ChatFormatting.RED : ChatFormatting.WHITE)
                        : Component.literal("?").withStyle(ChatFormatting.RED),
                powerSub);
        // Straight-line distance rounded to whole metres; a squared distance of 30 gives about
        // 5.48, shown as 5.
        int metres = (int) Math.round(Math.sqrt(by.distanceToSqr(body)));
        card.value(Component.translatable(KEY + "value.where"),
                Fighters.where(server, key, by),
                Component.translatable(KEY + "where.metres", metres,
                        Component.translatable(KEY + "dir." + direction(by, body))));
        FighterRules.Doing doing = Fighters.doing(body);
        // Only the player training with him gets a countdown: trainBeside 2500 gives
        // (6000-2500)/1200 = 2, plus 1 = 3. Past 6000 the max clamps it to 1.
        Component nowSub = by.getUUID().equals(body.trainWith)
                ? Component.translatable(KEY + "now.with_you",
                Math.max(0L, (6000L - body.trainBeside) / 1200L) + 1L)
                : Component.empty();
        card.value(Component.translatable(KEY + "value.now"),
                Component.translatable("gui.dmzsparking.fighter.doing." + doing.name().toLowerCase(Locale.ROOT))
                        .withStyle(ChatFormatting.AQUA),
                nowSub);

        // The tile order depends on rivalry and the ladder step.
        List<String> tiles = rival ? List.of("spar", "talk", "train", "meditate")
                : ladder >= 2 ? List.of("train", "spar", "meditate", "talk")
                : ladder == 1 ? List.of("talk", "spar", "train", "meditate")
                : List.of("talk", "spar", "train", "recruit");
        // The first available tile is the primary one for rivals and friends.
        boolean first = true;
        // Each tile falls back to a related action id when its own is missing. The first tile
        // found may be primary only if it is available and the player is a rival or at ladder 2 or
        // above; first clears after the first tile found, even an unavailable one.
        for (String t : tiles) {
            Interaction.Action a = find(actions, t);
            if (a == null && "spar".equals(t)) a = find(actions, "yield");
            if (a == null && "train".equals(t)) a = find(actions, "train_stop");
            if (a == null && "recruit".equals(t)) a = find(actions, "come_along");
            if (a == null) continue;
            add(card, "tile", a, who, s, rival, name, first && a.available() && (rival || ladder >= 2));
            first = false;
        }
        // Remaining actions go in the foot; ending a rivalry or tutoring goes in the danger group.
        for (Interaction.Action a : actions) {
            // Skips actions already placed as tiles or fallbacks. It also skips come_along when
            // the recruit tile was used, and unavailable actions unless they are recruit or tutor_
            // ones, which stay visible as locked entries.
            if (tiles.contains(a.id()) || "yield".equals(a.id()) || "train_stop".equals(a.id())
                    || tiles.contains("recruit") && "come_along".equals(a.id())
                    || !a.available() && !"recruit".equals(a.id()) && !a.id().startsWith("tutor_")) continue;
            // Ending a rivalry or tutoring goes to the danger group; everything else left over
            // goes to the foot.
            add(card, "end_rivalry".equals(a.id()) || "tutor_end".equals(a.id()) ? "danger" : "foot", a,
                    who, s, rival, name, false);
        }

        // Chips: race, then rank and form as far as the player may see them, tutoring and rivalry.
        List<Component> chips = new ArrayList<>();
        // The race chip needs no stage, so it always appears.
        chips.add(Fighters.race(r).copy().withStyle(ChatFormatting.WHITE));
        boolean seesRank = FighterRules.sees(stage, mine, FighterRules.Sight.RANK);
        boolean seesForm = FighterRules.sees(stage, mine, FighterRules.Sight.FORM);
        if (seesRank) chips.add(Component.translatable(
                "gui.dmzsparking.fighter.rank." + r.rank.name().toLowerCase(Locale.ROOT))
                .withStyle(ChatFormatting.GOLD));
        // The day index is the game time divided by 24000; the last drawn form is the one shown on
        // the chip.
        List<String> forms = FormLadder.drawn(r, Fighters.now(server) / 24000L);
        if (seesForm && !forms.isEmpty()) chips.add(Component.literal(
                forms.get(forms.size() - 1).toUpperCase(Locale.ROOT)).withStyle(ChatFormatting.RED));
        if (tutor != null) chips.add(Component.translatable(KEY + "chip." + tutor, s.tutorLessons)
                .withStyle(ChatFormatting.GREEN));
        if (rival) {
            // Rival record chip as player wins : player losses.
            chips.add(Component.literal(s.rivalry.playerWins() + " : " + s.rivalry.playerLosses())
                    .withStyle(ChatFormatting.GOLD));
            if (s.rivalry.rematch())
                chips.add(Component.translatable(KEY + "chip.rematch").withStyle(ChatFormatting.GOLD));
        }

        // The ladder sentence is built by ladderLine from the same stage and standing used above.
        Component line = ladderLine(stage, mine, rival, s, name);
        Component hint = Component.empty();
        List<String> since = body.since.getOrDefault(by.getUUID(), List.of());
        // An offer to learn takes precedence over an offer to teach.
        Interaction.Action offer = find(actions, "tutor_learn") != null
                ? find(actions, "tutor_learn") : find(actions, "tutor_teach");
        // Only the first matching case sets the hint: tutoring, then an available offer, then
        // unknown power, then rivalry, then changes since the last look, then friendship;
        // otherwise it stays empty.
        if (tutor != null) {
            // Tutoring happens once a day; the hint says when today's lesson is done.
            boolean today = !FighterRules.bondsToday(s.tutorDay, Fighters.now(server) / 24000L);
            hint = Component.translatable(KEY + "hint.tutor." + tutor + (today ? ".done" : ""), name)
                    .withStyle(ChatFormatting.GREEN);
        } else if (offer != null && offer.available()) {
            hint = Component.translatable(KEY + "hint." + offer.id(), name)
                    .withStyle(ChatFormatting.GREEN);
        } else if (!knows) {
            hint = Component.translatable(KEY + "hint.power");
        } else if (rival) {
            hint = Fighters.rivalry(s.rivalry).copy().withStyle(ChatFormatting.GOLD);
        } else if (seesRank && !since.isEmpty()) {
            MutableComponent changed = Component.empty();
            // Joins the change keys with ", " and puts no separator before the first one.
            for (int i = 0; i < since.size(); i++)
                changed.append(i == 0 ? Component.empty() : Component.literal(", "))
                        .append(Component.translatable("gui.dmzsparking.fighter.since." + since.get(i)));
            hint = Component.translatable("gui.dmzsparking.fighter.fact.since", changed);
        } else if (ladder >= 2) {
            hint = Component.translatable(KEY + "hint.friend", name);
        }

        // The about facts, each hidden behind the stage it takes to learn it.
        List<Component[]> about = new ArrayList<>();
        // Hidden facts show the stage that reveals them, through from(): familiar for rank and
        // style, friend for form.
        about.add(pair("race", Fighters.race(r)));
        about.add(pair("rank", seesRank
                ? Component.translatable(KEY + "about.rank_value",
                Component.translatable("gui.dmzsparking.fighter.rank." + r.rank.name().toLowerCase(Locale.ROOT)),
                r.fights, r.wins)
                : from("familiar")));
        about.add(pair("style", seesRank
                ? Component.translatable("gui.dmzsparking.fighter.style." + r.style.name().toLowerCase(Locale.ROOT))
                : from("familiar")));
        about.add(pair("form", seesForm
                ? (forms.isEmpty() ? Component.translatable(KEY + "about.base")
                : Component.literal(String.join(", ", forms))) : from("friend")));
        // Focus appears only when it is not BALANCED and forms are visible.
        if (seesForm && r.focus != FighterRules.Focus.BALANCED)
            about.add(pair("focus", Component.translatable(
                    "gui.dmzsparking.menu.companions.focus." + r.focus.name().toLowerCase(Locale.ROOT))));
        if (seesForm && !r.techniques.isEmpty())
            about.add(pair("techniques", Component.literal(String.join(", ",
                    r.techniques.stream().map(t -> FighterTechniques.name(t).getString()).toList()))));
        if (rival && s.rivalry.rematch()) about.add(pair("goal", Component.translatable(KEY + "about.goal_beat")));
        // The tutor word doubles as the about label id here.
        if (tutor != null) about.add(pair(tutor, Component.translatable(KEY + "about.tutor_value",
                s.tutorSince, s.tutorLessons)));
        // Life entries: as many as the stage allows, at most eight, with a note when some stay hidden.
        List<String[]> all = FighterPeople.life(server, key, 32);
        // lifeShown decides how many entries the stage allows; at most 8 are listed. Each entry
        // holds a time, a kind and a detail, and the time is shown as a day, so "50000" becomes
        // day 2.
        int shown = FighterRules.lifeShown(stage, mine, all.size());
        List<Component[]> life = new ArrayList<>();
        for (String[] h : all.subList(0, Math.min(shown, 8)))
            life.add(new Component[]{
                    Component.translatable(KEY + "life.day", Long.parseLong(h[0]) / 24000L),
                    Component.translatableWithFallback("gui.dmzsparking.living_world.life." + h[1],
                            h[1] + (h[2].isEmpty() ? "" : ": " + h[2]), h[2])});
        // A "?" row is added when entries stay hidden, or when there are none and forms are not
        // visible. The first-friend wording is used when nothing is shown at all.
        if (shown < all.size() || all.isEmpty() && !seesForm) life.add(new Component[]{
                Component.literal("?"), Component.translatable(
                shown == 0 ? KEY + "life.from_friend_first" : KEY + "life.from_friend", name)});

        // Progress comes from the raw standing value, not the ladder step.
        card.person(new ChoiceNet.Person(ladder, FighterRules.progress(value), line,
                chips, Component.translatable(rival ? KEY + "tiles.rival" : KEY + "tiles.do"),
                hint, about, life));
        // The card is sent first, and the result only reports whether it carries options.
        card.ask();
        return card.hasOptions();
    }

    /**
     * The person panel of a companion for its owner.
     */
    public static ChoiceNet.Person companion(MinecraftServer server, ServerPlayer owner,
                                             String key, Component name, Component hint) {
        // A key that is not a fighter gets the school line and no chips.
        FighterRecord r = FighterPeople.isFighter(server, key) ? Fighters.record(server, key) : null;
        FighterRecord.Standing s = r == null ? null : r.known(owner.getUUID());
        List<Component> chips = new ArrayList<>();
        Component line;
        if (r != null) {
            int value = s == null ? 0 : s.value;
            chips.add(Component.translatable("gui.dmzsparking.fighter.stage."
                    + FighterRules.stage(value).name().toLowerCase(Locale.ROOT)).withStyle(ChatFormatting.GREEN));
            chips.add(Component.translatable("gui.dmzsparking.fighter.rank."
                    + r.rank.name().toLowerCase(Locale.ROOT)).withStyle(ChatFormatting.GOLD));
            List<String> forms = FormLadder.drawn(r, Fighters.now(server) / 24000L);
            // Without a drawn form the chip reads as the base form.
            chips.add(forms.isEmpty() ? Component.translatable(KEY + "about.base").withStyle(ChatFormatting.WHITE)
                    : Component.literal(forms.get(forms.size() - 1).toUpperCase(Locale.ROOT)).withStyle(ChatFormatting.RED));
            line = Component.translatable(KEY + "ladder.companion", value, name);
        } else {
            line = Component.translatable(KEY + "ladder.companion_school", name);
        }
        // Companion panels are fixed at ladder 4 with full progress, and have no about facts or
        // life entries.
        return new ChoiceNet.Person(4, 1f, line, chips,
                Component.translatable(KEY + "tiles.orders"), hint, List.of(), List.of());
    }

    private static void add(ChoiceCard card, String group, Interaction.Action a, String who,
                            FighterRecord.Standing s, boolean rival, Component name, boolean primary) {
        // A rival's spar is labelled and described as a rematch, but the command still sends the
        // original id.
        String id = "spar".equals(a.id()) && rival ? "rematch" : a.id();
        Component label = Component.translatable(KEY + "action." + id);
        if (!a.available()) {
            // A locked option shows the short form of its reason.
            card.locked(group, label, Component.translatable(a.reason() + ".short"));
            return;
        }
        // Rematch shows the win/loss record. A plain spar shows it only when there has been any
        // rivalry; otherwise the sub key follows the id.
        Component sub = "rematch".equals(id)
                ? Component.translatable(KEY + "sub.rematch", s.rivalry.playerWins(), s.rivalry.playerLosses())
                : "spar".equals(id) && s != null && s.rivalry.any()
                ? Component.translatable(KEY + "sub.spar_record", s.rivalry.playerWins(), s.rivalry.playerLosses())
                : Component.translatable(KEY + "sub." + id);
        // Meditate runs its own command; every other option goes back through the person command.
        // The quoted key in who carries a space on each side.
        String command = "meditate".equals(id) ? "/dmzsparking meditate"
                : "/dmzsparking fighters person" + who + a.id();
        card.option(group, label, sub,
                Component.translatable(KEY + "how." + id, name), command, primary);
    }

    private static Interaction.Action find(List<Interaction.Action> actions, String id) {
        // Returns the first action with a matching id, or null.
        for (Interaction.Action a : actions) if (a.id().equals(id)) return a;
        return null;
    }

    private static Component[] pair(String id, Component text) {
        return new Component[]{Component.translatable(KEY + "about." + id), text};
    }

    /**
     * Placeholder naming the stage at which the fact becomes known, greyed out.
     */
    private static Component from(String stageKey) {
        return Component.translatable(KEY + "about.from",
                Component.translatable(KEY + "stage." + stageKey)).withStyle(ChatFormatting.GRAY);
    }

    /** The ladder sentence describing where the player stands with this person. */
    static Component ladderLine(FighterRules.Stage stage, boolean mine, boolean rival,
                                FighterRecord.Standing s, Component name) {
        // Cases are tried in order: hostile, companion, rival, first meeting, next step, then top.
        int value = s == null ? 0 : s.value;
        int ladder = FighterRules.ladder(stage, mine);
        int next = FighterRules.nextAt(value);
        if (ladder < 0) return Component.translatable(KEY + "ladder.hostile", value, name);
        if (mine) return Component.translatable(KEY + "ladder.companion", value, name);
        if (rival) return Component.translatable(KEY + "ladder.rival",
                Component.translatable(KEY + "stage." + ladderWord(ladder)), value, name);
        // No standing, or at most one meeting with value under 10, counts as a first meeting; 1
        // meeting at value 9 qualifies, value 10 does not.
        if (s == null || s.meetings <= 1 && value < 10)
            return Component.translatable(KEY + "ladder.first", name);
        // A positive next threshold names the step above the current one together with the value
        // needed.
        if (next > 0) return Component.translatable(KEY + "ladder.next." + ladderWord(ladder + 1),
                value, next, name);
        return Component.translatable(KEY + "ladder.top", value, name);
    }

    /**
     * Ladder 0 and any unmapped step read as stranger.
     */
    static String ladderWord(int ladder) {
        return switch (ladder) {
            case -1 -> "hostile";
            case 1 -> "familiar";
            case 2 -> "friend";
            case 3 -> "close_friend";
            case 4 -> "companion";
            default -> "stranger";
        };
    }

    /** The comparison word of their power against ours. */
    static String compare(long theirs, long ours) {
        // A zero or negative own power avoids the division. Otherwise 130 against 100 gives 1.3,
        // stronger; 85 gives 0.85, even; 79 gives weaker.
        if (ours <= 0) return "unknown_own";
        double ratio = (double) theirs / ours;
        return ratio > 1.25 ? "stronger" : ratio < 0.8 ? "weaker" : "even";
    }

    /** The compass direction from the player to the fighter, or "here" when close. */
    private static String direction(ServerPlayer by, FighterBody body) {
        double dx = body.getX() - by.getX();
        double dz = body.getZ() - by.getZ();
        // Only horizontal distance counts; under 3 blocks reads as here. Positive x is east and
        // positive z is south in Minecraft.
        if (dx * dx + dz * dz < 9.0) return "here";
        // When |dx| equals |dz|, the north/south axis wins.
        if (Math.abs(dx) > Math.abs(dz)) return dx > 0 ? "east" : "west";
        return dz > 0 ? "south" : "north";
    }

    /** Handles an action chosen on the card and reports a refusal to the source. */
    static int act(CommandSourceStack source, ServerPlayer by, String key, String action) {
        // Presence checks come first: a missing, removed, dead or not-living fighter gives gone.
        // Another level or beyond REACH gives far; only then is the action taken.
        FighterBody body = Fighters.body(key);
        String why = body == null || body.isRemoved() || !body.isAlive()
                || !FighterPeople.alive(by.getServer(), key) ? "gone"
                : body.level() != by.level() || by.distanceToSqr(body) > REACH * REACH ? "far" : null;
        if (why == null) why = take(body, by, key, action);
        if (why != null) {
            DMZSparking.LOGGER.info("[Fighters] {} chose '{}' on the card of {} - refused: {}.",
                    by.getGameProfile().getName(), action, key, why);
            // The display name falls back to the stored name when no body exists.
            Component who = body != null ? body.getDisplayName() : Component.literal(Fighters.name(by.getServer(), key));
            source.sendFailure(Component.translatable(
                    "gui.dmzsparking.resident.refused." + why, who));
            // Returns 0 on refusal and 1 on success, as command results.
            return 0;
        }
        return 1;
    }

    /** null when taken, otherwise the refusal word. */
    private static String take(FighterBody body, ServerPlayer by, String key, String action) {
        // Tutoring actions are handled entirely by Tutoring.
        if (action.startsWith("tutor_")) return Tutoring.take(body, by, key, action);
        // The confirmation command skips the action list check. On success the notice goes to the
        // action bar, since displayClientMessage gets true.
        if ("end_rivalry_confirm".equals(action)) {
            String why = Fighters.endRivalry(by.getServer(), key, by);
            if (why == null) by.displayClientMessage(Component.translatable(
                    "chat.dmzsparking.fighter.rivalry_ended", body.getDisplayName())
                    .withStyle(ChatFormatting.GOLD), true);
            return why;
        }
        Interaction.Action a = find(Fighters.actions(body, by), action);
        if (a == null) return "unknown";
        // The refusal word is the part after the last dot of the reason key, so "a.b.busy" gives
        // "busy".
        if (!a.available()) return a.reason().substring(a.reason().lastIndexOf('.') + 1);
        return switch (action) {
            case "spar" -> Fighters.startSpar(body, by);
            case "train" -> Fighters.startTraining(body, by);
            // Ending a rivalry asks for confirmation first.
            case "end_rivalry" -> {
                // Nothing changes yet; this card offers to send end_rivalry_confirm, or card to
                // return to the person card.
                ChoiceCard.of(by, "rivalry end " + key)
                        .title(Component.translatable(KEY + "end.title", body.getDisplayName()))
                        .speaker(body.getDisplayName()).entity(body)
                        .say(Component.translatable(KEY + "end.what", body.getDisplayName()))
                        .option(Component.translatable(KEY + "end.confirm"),
                                Component.translatable(KEY + "end.confirm.how"),
                                "/dmzsparking fighters person " + CompanionView.quoted(key) + " end_rivalry_confirm")
                        .option(Component.translatable(KEY + "end.keep"),
                                Component.translatable(KEY + "end.keep.how"),
                                "/dmzsparking fighters person " + CompanionView.quoted(key) + " card")
                        .ask();
                yield null;
            }
            // Every other listed action goes to Fighters.chosen and counts as taken.
            default -> { Fighters.chosen(body, by, action); yield null; }
        };
    }

    /** Reopens the card while the fighter is alive, in the same level and within twelve blocks. */
    static int again(CommandSourceStack source, ServerPlayer by, String key) {
        FighterBody body = Fighters.body(key);
        // 144 is twelve squared. Every outcome returns 1, so a fighter that is gone or too far
        // away silently shows nothing.
        if (body == null || body.isRemoved() || !body.isAlive()
                || body.level() != by.level() || by.distanceToSqr(body) > 144.0) return 1;
        PersonCard.show(body, by);
        return 1;
    }
}
