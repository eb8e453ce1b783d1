package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;

/**
 * Tells a player WHY nothing happens, in words, instead of leaving him to
 * decode the log or stare at a tracker that never appears.
 */
public final class StoryStatus {

    public enum Reason {
        CLASSIC_MODE("The world runs the classic story: start quests in the quest tree."),
        NO_CHARACTER("No character yet."),
        PROLOGUE_PENDING("The prologue comes first."),
        PARTY_MEMBER("The party leader runs the story."),
        ACTIVE("Active objective: %s"),
        STORY_OVER("The story is over."),
        PREVIOUS_INCOMPLETE("Previous story incomplete: %s is not available yet."),
        REQUIREMENTS("DragonMineZ says: %s"),
        DIFFICULTY("Choose the story difficulty in the quest tree."),
        PREREQUISITE("Waiting for the story: %s has not happened yet."),
        ERA("Not this era yet: needs %s."),
        WORLD("The world is not there yet: %s."),
        /**
         * Due, but carrying a delay that has not run out. The clock only
         * runs while the player is online.
         */
        SCHEDULED("Planned: %s of active play time - it comes by itself; the clock runs only while online."),
        NOT_DRIVEN("Not driven by the story controller: %s."),
        TRAVEL("Your story lies %s."),
        RESERVED("%s waits for you at the crash site - face him."),
        RESERVED_SCENE("%s is waiting for you - face him."),
        CHECKPOINT("Progress saved. %s waits - face him when you are ready."),
        QUEUED("Another confrontation is taking place at the crash site: %s."),
        STAGE_UNKNOWN("The stage of %s was written by a newer build - nothing happens there."),
        AMBIENT_SEARCHING("Looking for a place in the wild."),
        MANUAL_START("Open - start it when you are ready."),
        MANUAL_BLOCKED("Not yet - DragonMineZ says: %s"),
        MANUAL_RESUMMON("Its enemy is gone - summon it again when you are ready."),
        UNSAFE("Waiting for a quiet moment: %s."),
        APPROACHING("Event approaching: %s seconds"),
        BACKING_OFF("The last attempt failed; trying again in %s seconds."),
        SEARCHING_SITE("Searching for a landing site."),
        SEARCHING_TRAIL("Searching for the trail."),
        SEARCH_EXHAUSTED("The trail runs cold: no ground for %s within reach."),
        BIOME_MISSING("This world generates no ground for %s - no search."),
        TRAIL_FAINT("The trail is faint - it leads %s."),
        ON_ITS_WAY("Nothing yet - keep an eye on the sky."),
        LOST_INTEREST("%s has lost interest. Face him when you are ready, or step away and come back."),
        INCOMING("Something is falling from the sky."),
        SCENE_CLEARING("%s is still leaving the scene - it is open once he is gone."),
        GROUND_TORN("The battlefield is torn up: %s."),
        STRUCTURE_MISSING("%s"),
        SCENE("%s"),
        NOT_TAKEN_OVER("Not taken over by the Dynamic Story: %s. DragonMineZ' quest tree runs this character - nothing is reordered."),
        TALK_PAUSED("%s");

        private final String line;

        Reason(String line) {
            this.line = line;
        }

        /**
         * The line with the detail filled in, for the log; a missing detail
         * shows as "?".
         */
        public String line(String detail) {
            // Every "%s" is replaced as literal text, not through String.format, so a detail
            // holding "%" or "$" prints as written. A template without "%s" comes back unchanged
            // and ignores the detail.
            return line.contains("%s") ? line.replace("%s", detail == null ? "?" : detail) : line;
        }

        /**
         * The line for the player. The detail is only filled in when it reads
         * as prose; a detail with internal ids is withheld and the sentence
         * stays whole without it.
         */
        public String forPlayer(String detail) {
            // The player wording per reason. Any reason not listed falls back to its log template.
            // A template without "%s" is final: the detail is never shown, even when it is
            // readable.
            String own = switch (this) {
                case ACTIVE -> "Your quest is on - follow its objective.";
                case PARTY_MEMBER -> "Your party leader leads the story - stay with your party.";
                case PREVIOUS_INCOMPLETE -> "Finish the quests before this one first.";
                case REQUIREMENTS, MANUAL_BLOCKED -> "Not yet - %s";
                case PREREQUISITE -> "An earlier part of the story comes first - keep playing.";
                case ERA -> "This part of the story belongs to a later time - keep playing.";
                case WORLD -> "The world is not ready for this part of the story yet - keep playing.";
                case SCHEDULED -> "%s - it comes by itself, keep playing. The clock runs only while you are online.";
            // Tested on the raw detail before any filtering. A null detail or one not starting
            // with "paused" gets the general sentence.
            case NOT_DRIVEN -> detail != null && detail.startsWith("paused")
                ? "The story waits a moment while your character loads - nothing is lost."
                : "Nothing to do for this part right now - keep playing.";
                case STAGE_UNKNOWN -> "This scene was saved by a newer version of DMZ Sparking - update the mod to go on.";
                case SEARCH_EXHAUSTED -> "No ground for %s was found within reach, so this fight cannot take place here. An operator can let you go on.";
                case BIOME_MISSING -> "This world has no ground for %s, so this fight cannot take place here. An operator can let you go on.";
                // This reason always gives the player an empty line, whatever the detail. check()
                // fails if that changes.
                case NOT_TAKEN_OVER -> "";
                case RESERVED -> "%s is ready at the crash site - right-click him to fight, or press FACE under NOW.";
                case RESERVED_SCENE -> "Right-click %s to fight - or press FACE under NOW.";
                case CHECKPOINT -> "Progress saved. Right-click %s to fight on when you are ready - or press FACE under NOW.";
                case LOST_INTEREST -> "%s stepped back. Right-click him to fight, or step away and come back.";
                case MANUAL_START -> "Ready - press START under NOW when you want to begin.";
                case MANUAL_RESUMMON -> "Its enemy is gone - press SUMMON AGAIN under NOW when you are ready.";
                case QUEUED -> "Someone else is fighting here - wait nearby; %s.";
                case SCENE_CLEARING -> "Wait a moment - %s is still leaving. Then it is your turn.";
                case APPROACHING -> "Something is coming in %s seconds - stay where you are.";
                case BACKING_OFF -> "It did not work this time - the story tries again in %s seconds. Stay nearby.";
                case SEARCHING_SITE -> "The story is looking for a place for this scene - keep playing, the tracker shows it once found.";
                case SEARCHING_TRAIL -> "Searching for the trail. Keep playing - the tracker shows the way once it is found.";
                case AMBIENT_SEARCHING -> "Looking for a place in the wild - keep playing outdoors.";
                case INCOMING -> "Something is falling from the sky - look up and go where it comes down.";
                default -> line;
            };
            if (!own.contains("%s")) {
                return own;
            }
            // Null when the detail is blank or still shows internals after world ids became names.
            // The log line keeps the raw detail either way.
            String shown = readable(detail);
            if (shown == null) {
                // Withheld rather than printed -- but the sentence that was
                // holding the hole must keep sounding like a sentence.
                shown = switch (this) {
                    case REQUIREMENTS, MANUAL_BLOCKED -> "Not yet - its start conditions are not met.";
                    case SCHEDULED -> "It comes by itself - keep playing. The clock runs only while you are online.";
                    // Drops the hole and tidies what it leaves. "The battlefield is torn up: %s."
                    // becomes "The battlefield is torn up." and "Your story lies %s." becomes
                    // "Your story lies." A bare "%s" template ends up as an empty string.
                    default -> own.replace("%s", "").replace(": .", ".").replace(" .", ".").trim();
                };
                return shown;
            }
            // Every "%s" gets the same filtered detail.
            return own.replace("%s", shown);
        }
    }

    /** A world id, for rendering a world id as a NAME -- the one identifier a
     *  player legitimately reads, because it is a place and not a system. */
    private static final java.util.regex.Pattern WORLD_ID =
        java.util.regex.Pattern.compile("\\b(?:minecraft|dragonminez|dmzsparking):([a-z0-9_/]+)");

    /** Internal ids, snake_case keys and other wording a player should not read. */
    static final Pattern INTERNAL = Pattern.compile("\\b[a-z][a-z0-9_]*:\\d+\\b|\\b[a-z0-9]+(?:_[a-z0-9]+)+\\b|\\brecord\\b|\\bbuild\\b|DragonMineZ' quest tree");

    /**
     * The detail with world ids turned into names, or null when it is blank or
     * still shows internals.
     */
    static String readable(String detail) {
        if (detail != null && !detail.isBlank()) {
            Matcher world = WORLD_ID.matcher(detail);
            StringBuilder out = new StringBuilder();
            while (world.find()) {
                String path = world.group(1);
                // "overworld" reads as "Earth". Any other path keeps only its last segment. With
                // no "/", lastIndexOf gives -1, so the whole path is kept. For example,
                // "dmzsparking:vegeta" becomes "Vegeta" and "minecraft:the_nether" becomes "The
                // Nether".
                String name = "overworld".equals(path) ? "Earth" : path.substring(path.lastIndexOf('/') + 1);
                StringBuilder words = new StringBuilder();
                // Empty pieces from doubled, leading or trailing underscores are skipped, so no
                // double spaces appear.
                for (String word : name.split("_")) {
                    if (!word.isEmpty()) {
                        words.append(words.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0)))
                            .append(word.substring(1));
                    }
                }
                // appendReplacement reads "$" and "\" as group syntax. Quoting keeps the name
                // literal.
                world.appendReplacement(out, Matcher.quoteReplacement(words.toString()));
            }
            world.appendTail(out);
            String shown = out.toString();
            // The check runs on the rewritten text. A world path like "the_nether" would otherwise
            // match the snake_case rule and withhold a readable place name. Ids under any other
            // namespace stay as written and are only caught if they contain digits after the colon
            // or an underscore.
            return INTERNAL.matcher(shown).find() ? null : shown;
        }
        return null;
    }

    /**
     * A few sample detail texts that must render gracefully (no raw IDs or blank fields).
     * Intended to be run as a verification harness to ensure all reasons have polished output.
     */
    public static List<String> check() {
        List<String> complaints = new ArrayList<>();
        // Each pair is a reason name and a detail. The rendered player line must contain no
        // internal id, no "DragonMineZ says" and no "?", the mark line() prints for a missing
        // detail. An empty list means every case passed.
        String[][] cases = {
            {"PREREQUISITE", "saiyans_arrive is past for this player"},
            {"PREREQUISITE", "saiyan_saga:7"},
                {"NOT_TAKEN_OVER", "the character existed before the story; its unfinished prologue record is from an earlier build"},

            {"REQUIREMENTS", "saiyan_saga:9"},
            {"ACTIVE", "frieza_saga:3"},
            {"PREVIOUS_INCOMPLETE", "saiyan_saga:2"},
            {"ERA", "SAIYAN (yours: CLASSIC)"},
            {"WORLD", "namek must be DESTROYED (is INTACT)"},
            {"NOT_DRIVEN", "saiyans_arrive fires by WORLD"},
            {"NOT_DRIVEN", "paused - loading; nothing moves and nothing is lost"},
            {"STAGE_UNKNOWN", "raditz_lands"},
            {"TRAVEL", "in dmzsparking:vegeta"},
            {"SCHEDULED", "saiyans arrive in 3:00"},
            {"SEARCH_EXHAUSTED", "Gizard Wasteland"},
            {"BIOME_MISSING", "Gizard Wasteland"},
        };

        for (String[] c : cases) {
            String shown = Reason.valueOf(c[0]).forPlayer(c[1]);
            if (INTERNAL.matcher(shown).find() || shown.contains("DragonMineZ says") || shown.contains("?")) {
                complaints.add("the player reads internals for " + c[0] + ": " + shown);
            }
        }

        // Readable details must still reach the player, and fixed lines must not change.
        if (!Reason.NOT_TAKEN_OVER.forPlayer("x").isEmpty()
            || !Reason.REQUIREMENTS.forPlayer("Dimension: Earth (currently in Yardrat)")
                .equals("Not yet - Dimension: Earth (currently in Yardrat)")
            || !Reason.TRAVEL.forPlayer("in dmzsparking:vegeta").equals("Your story lies in Vegeta.")
            || !Reason.TRAVEL.forPlayer("in minecraft:overworld").equals("Your story lies in Earth.")
            || !Reason.SCHEDULED.forPlayer("Nappa in 12:34").startsWith("Nappa in 12:34 - ")
            || !Reason.RESERVED.forPlayer("Nappa").contains("right-click")
            || !Reason.RESERVED.line("Nappa").equals("Nappa waits for you at the crash site - face him.")) {
            // Fixed expectations. TRAVEL with "in minecraft:overworld" must read "Your story lies
            // in Earth.", and SCHEDULED must lead with its readable detail.
            complaints.add("the player's line drops what he can act on, or a reason without internals changed");
        }

        // The id test must hold both ways: ids are caught, plain sentences pass.
        if (readable("saiyan_saga:9") != null || readable("raditz_lands") != null
            || readable("Dimension: Earth") == null) {
            complaints.add("the internal-id test lets an id through or blocks a plain sentence");
        }
        return complaints;
    }

    /** The reasons that count as a hold for {@link #requiredHold}. */
    public static final Set<Reason> HOLDS = EnumSet.of(
        Reason.UNSAFE, Reason.SCHEDULED, Reason.PREREQUISITE, Reason.ERA, Reason.WORLD,
        Reason.DIFFICULTY, Reason.BACKING_OFF, Reason.APPROACHING, Reason.NOT_DRIVEN, Reason.QUEUED,
        Reason.SCENE_CLEARING, Reason.GROUND_TORN, Reason.ON_ITS_WAY, Reason.INCOMING,
        Reason.SEARCHING_SITE, Reason.SEARCHING_TRAIL, Reason.SEARCH_EXHAUSTED, Reason.BIOME_MISSING,
        Reason.STAGE_UNKNOWN, Reason.PREVIOUS_INCOMPLETE);

    /**
     * Matches the reason by its exact enum name. An unknown or null name gives null instead of the
     * exception Reason.valueOf would throw.
     */
    public static String requiredHold(String reason, String line, boolean dmzHolds) {
        // The line only when DragonMineZ holds, the line has text and the reason is a hold.
        if (!dmzHolds || line == null || line.isBlank()) return null;
        for (Reason hold : HOLDS) {
            if (hold.name().equals(reason)) return line;
        }
        return null;
    }

    /**
     * Record equality compares both reason and detail. report() relies on that to spot a changed
     * detail.
     */
    public record Status(Reason reason, String detail) {
        /** For a log line, where id and path are legitimate output. */
        public String line() { return reason.line(detail); }
        /** For a message to the player: prose survives, identifiers and paths do not. */
        public String forPlayer() { return reason.forPlayer(detail); }
    }

    /**
     * One entry per player UUID. An entry stays until forget() removes it. The map is concurrent
     * so reports and lookups need no extra locking.
     */
    private static final Map<UUID, Status> LAST = new ConcurrentHashMap<>();

    private StoryStatus() {}

    /** Logs when the answer changed. Once per change, never once per check. */
    public static void report(ServerPlayer player, Reason reason, String detail) {
        Status now = new Status(reason, detail);
        // The stored status is replaced on every call, even when nothing is logged, so of() always
        // returns the latest countdown value.
        Status before = LAST.put(player.m_20148_(), now);
        boolean sameKind = before != null && before.reason() == reason;
        // Countdown reasons change their detail every check; they are logged
        // only when the reason itself changes.
        boolean ticking = reason == Reason.APPROACHING || reason == Reason.BACKING_OFF
            || reason == Reason.SCHEDULED;
        // Logs on the first report, on any change of reason, and on a changed detail for reasons
        // that do not tick. For example, APPROACHING at 30 and then 29 logs once, and a later
        // switch to SCHEDULED logs again. A repeat of the same reason and detail stays silent.
        if (before == null || !sameKind || (!ticking && !before.equals(now))) {
            DMZSparking.LOGGER.info("[Story] {}: {}", player.m_36316_().getName(), now.line());
        }
    }

    /**
     * Null when nothing has been reported for this player, or after forget().
     */
    public static Status of(ServerPlayer player) {
        return LAST.get(player.m_20148_());
    }

    /** Drops the player's last reported status. */
    public static void forget(UUID player) {
        LAST.remove(player);
    }
}
