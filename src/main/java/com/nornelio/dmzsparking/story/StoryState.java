package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.galaxy.PrologueState;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

// Per-player story data, kept in the player's persistent data and mirrored to
// party members.
public final class StoryState {
    public static final String ROOT = "dmzsparking_story";
    // Quests this player has already been told about.
    static final String STAGED = "staged";
    // UUID of the player who began the current run.
    public static final String HELD_BY = "heldBy";
    // States an owed event can be parked in.
    public static final String OWED_DOWN = "DOWN";
    public static final String OWED_APPROACHING = "APPROACHING";
    public static final String OWED_THROWING = "THROWING";
    public static final String OWED_CASTING = "CASTING";
    public static final String OWED_EXECUTED = "EXECUTED";
    public static final String OWED_POWER_BALL = "POWER_BALL";
    public static final String OWED_TRANSFORM_PENDING = "TRANSFORM_PENDING";
    public static final String OWED_COLLAPSED = "COLLAPSED";
    // Departure states recorded per event.
    public static final String DEPARTURE_LOCAL = "LOCAL_DEPARTED";
    public static final String DEPARTURE_READY = "DESTINATION_READY";

    private StoryState() {
    }

    static CompoundTag tag(ServerPlayer player) {
        CompoundTag forge = player.getPersistentData();
        // getCompound hands back a detached empty tag when the key is missing. The root is stored
        // first so writes through the returned tag are kept.
        if (!forge.m_128441_(ROOT)) {
            forge.m_128365_(ROOT, new CompoundTag());
        }
        return forge.m_128469_(ROOT);
    }

    public static String activeQuest(ServerPlayer player) {
        return tag(player).m_128461_("quest");
    }

    public static String activeScene(ServerPlayer player) {
        return tag(player).m_128461_("scene");
    }

    public static void begin(ServerPlayer player, String questKey, String sceneId) {
        CompoundTag t = tag(player);
        begin(t, questKey, sceneId);
        // The player who begins the run holds it.
        t.m_128359_(HELD_BY, player.m_20149_());
    }

    // Who holds this story's run - empty when nobody holds it.
    public static String heldBy(ServerPlayer player) {
        return tag(player).m_128461_(HELD_BY);
    }

    public static void begin(CompoundTag t, String questKey, String sceneId) {
        t.m_128359_("quest", questKey);
        t.m_128359_("scene", sceneId == null ? "" : sceneId);
        // Starting a run restarts the due clock, so the next due() call for it returns false.
        resetDue(t);
    }

    public static void clear(ServerPlayer player) {
        clear(tag(player));
    }

    public static void clear(CompoundTag t) {
        // The owed event, calm period, hint, signals, departures and staged history are left in
        // place.
        t.m_128473_("quest");
        t.m_128473_("scene");
        t.m_128473_(HELD_BY);
        resetDue(t);
    }

    // Park an owed event for `questKey` in the state named `state`.
    public static void owe(ServerPlayer player, String eventId, String questKey, String state) {
        owe(tag(player), eventId, questKey, state);
    }

    public static void owe(CompoundTag t, String eventId, String questKey, String state) {
        // The note belongs to the owing it was taken for - a different state
        // or quest drops it.
        if (!state.equals(t.m_128461_("owedState")) || !questKey.equals(t.m_128461_("owedQuest"))) {
            t.m_128473_("owedNote");
        }
        t.m_128359_("owedEvent", eventId);
        t.m_128359_("owedQuest", questKey);
        t.m_128359_("owedState", state);
    }

    public static String owedNote(ServerPlayer player) {
        return owedNote(tag(player));
    }

    public static String owedNote(CompoundTag t) {
        return t.m_128461_("owedNote");
    }

    public static void setOwedNote(ServerPlayer player, String note) {
        setOwedNote(tag(player), note);
    }

    public static void setOwedNote(CompoundTag t, String note) {
        // A null note is stored as empty.
        t.m_128359_("owedNote", note == null ? "" : note);
    }

    // Records a calm period for the quest, lasting until the given game time.
    public static void setCalm(ServerPlayer player, String questKey, long until) {
        CompoundTag t = tag(player);
        t.m_128359_("calmQuest", questKey);
        t.m_128356_("calmUntil", until);
    }

    public static String calmQuest(ServerPlayer player) {
        return tag(player).m_128461_("calmQuest");
    }

    public static long calmUntil(ServerPlayer player) {
        return tag(player).m_128454_("calmUntil");
    }

    public static String owedEvent(ServerPlayer player) {
        return tag(player).m_128461_("owedEvent");
    }

    public static String owedQuest(ServerPlayer player) {
        return tag(player).m_128461_("owedQuest");
    }

    // The state the owed event was parked in, when one is parked.
    public static String owedState(ServerPlayer player) {
        return owedState(tag(player));
    }

    public static String owedState(CompoundTag t) {
        return t.m_128461_("owedState");
    }

    public static boolean owes(CompoundTag t, String eventId, String questKey) {
        // A parked event needs a non-empty state; matching event and quest alone are not enough.
        return eventId.equals(t.m_128461_("owedEvent"))
                && questKey.equals(t.m_128461_("owedQuest"))
                && !t.m_128461_("owedState").isEmpty();
    }

    public static boolean owes(ServerPlayer player, String eventId, String questKey) {
        return owes(tag(player), eventId, questKey);
    }

    public static void settle(ServerPlayer player) {
        settle(tag(player));
    }

    public static void settle(CompoundTag t) {
        t.m_128473_("owedEvent");
        t.m_128473_("owedQuest");
        t.m_128473_("owedState");
        t.m_128473_("owedNote");
    }

    // Copies the story pointer and staged history from one player to the rest
    // of the party.
    public static void mirror(ServerPlayer from, List<ServerPlayer> party) {
        CompoundTag source = tag(from);
        // This is read once before the loop, and reading it may first migrate the source's staged
        // entries.
        CompoundTag sourceHistory = history(from);
        for (ServerPlayer member : party) {
            // Null members and the source player itself are skipped.
            if (member != null && !member.m_20148_().equals(from.m_20148_())) {
                mirror(source, tag(member));
                mirrorHistory(sourceHistory, history(member));
            }
        }
    }

    // Staged history lives in the prologue record when the player has one,
    // otherwise in the story tag.
    public static CompoundTag history(ServerPlayer player) {
        CompoundTag prologue = PrologueState.record(player);
        // A player without a prologue record keeps history in the story tag.
        if (prologue == null) {
            return tag(player);
        }
        // Staged entries still in the story tag are moved into the prologue record.
        int moved = migrateHistory(tag(player), prologue);
        if (moved > 0) {
            DMZSparking.LOGGER.info(
                    "[Story] {}: {} staged quest(s) moved into the prologue record.",
                    player.m_36316_().getName(), moved);
        }
        return prologue;
    }

    // Moves the staged entries of `story` into `prologue`, removes the old
    // list and returns how many entries were new to the prologue record.
    public static int migrateHistory(CompoundTag story, CompoundTag prologue) {
        if (!story.m_128441_(STAGED)) {
            return 0;
        }
        int moved = 0;
        // Type 8 reads the list as string tags.
        for (Tag entry : story.m_128437_(STAGED, 8)) {
            String key = entry.m_7916_();
            // Example: story [a, b] and prologue [b] leave the prologue as [b, a] and return 1.
            if (!staged(prologue, key)) {
                markStaged(prologue, key);
                moved++;
            }
        }
        // The old list is removed even when every entry was already present.
        story.m_128473_(STAGED);
        return moved;
    }

    // Copies the active quest, scene and holder onto another tag.
    public static void mirror(CompoundTag source, CompoundTag target) {
        // getString yields "" for a missing key, so an empty quest or scene on the source
        // overwrites the target's value rather than removing it. Owed state, calm period and hints
        // are not copied.
        target.m_128359_("quest", source.m_128461_("quest"));
        target.m_128359_("scene", source.m_128461_("scene"));
        if (source.m_128441_(HELD_BY)) {
            target.m_128359_(HELD_BY, source.m_128461_(HELD_BY));
        } else {
            // No holder on the source: the target must not keep an old one.
            target.m_128473_(HELD_BY);
        }
        // Restart the due timer for the copied quest.
        resetDue(target);
    }

    // Like the party mirror, but records the source as holder if none is set
    // and copies staged history only to members for whom livedIt holds.
    public static void mirror(ServerPlayer from, List<ServerPlayer> followers, Predicate<ServerPlayer> livedIt) {
        CompoundTag source = tag(from);
        if (!source.m_128441_(HELD_BY)) {
            // The holder is written into the source player's own data, not only onto the
            // followers.
            source.m_128359_(HELD_BY, from.m_20149_());
        }
        CompoundTag sourceHistory = history(from);
        for (ServerPlayer member : followers) {
            if (member == null || member.m_20148_().equals(from.m_20148_())) {
                continue;
            }
            mirror(source, tag(member));
            // Every follower gets the pointer, but only those passing livedIt get the staged
            // history.
            if (livedIt.test(member)) {
                mirrorHistory(sourceHistory, history(member));
            }
        }
    }

    // Adds every staged entry of `source` to `target`.
    public static void mirrorHistory(CompoundTag source, CompoundTag target) {
        // Additive only: target entries missing from the source are kept, and markStaged skips
        // duplicates.
        for (Tag entry : source.m_128437_(STAGED, 8)) {
            markStaged(target, entry.m_7916_());
        }
    }

    public static boolean hinted(ServerPlayer player, String questKey) {
        return hinted(tag(player), questKey);
    }

    public static boolean hinted(CompoundTag t, String questKey) {
        // Only one hinted key is kept, so marking another quest replaces it.
        return questKey.equals(t.m_128461_("hinted"));
    }

    public static void markHinted(ServerPlayer player, String questKey) {
        markHinted(tag(player), questKey);
    }

    public static void markHinted(CompoundTag t, String questKey) {
        t.m_128359_("hinted", questKey);
    }

    // Whether this player has already been told about this quest.
    public static boolean staged(ServerPlayer player, String questKey) {
        return staged(history(player), questKey);
    }

    public static boolean staged(CompoundTag t, String questKey) {
        return t.m_128437_(STAGED, 8).stream().anyMatch(e -> e.m_7916_().equals(questKey));
    }

    public static void markStaged(ServerPlayer player, String questKey) {
        markStaged(history(player), questKey);
    }

    public static void markStaged(CompoundTag t, String questKey) {
        // getList returns a detached empty list when the key is missing or holds another type. The
        // list is therefore put back after adding.
        ListTag list = t.m_128437_(STAGED, 8);
        if (list.stream().noneMatch(e -> e.m_7916_().equals(questKey))) {
            list.add(StringTag.m_129297_(questKey));
        }
        t.m_128365_(STAGED, list);
    }

    // True once the same quest key has been pending for at least delayTicks;
    // a different key restarts the clock.
    public static boolean due(ServerPlayer player, String questKey, long gameTime, long delayTicks) {
        return due(tag(player), questKey, gameTime, delayTicks);
    }

    public static boolean due(CompoundTag t, String questKey, long gameTime, long delayTicks) {
        // A new key only starts the clock and returns false, even when delayTicks is 0.
        if (!questKey.equals(t.m_128461_("dueFor"))) {
            t.m_128359_("dueFor", questKey);
            t.m_128356_("dueSince", gameTime);
            return false;
        }
        // Example: with a delay of 100 and a first call at 1000, the calls at 1000 and 1099 return
        // false and the call at 1100 returns true.
        return gameTime - t.m_128454_("dueSince") >= delayTicks;
    }

    public static void resetDue(ServerPlayer player) {
        resetDue(tag(player));
    }

    public static void resetDue(CompoundTag t) {
        // The next due() call starts a fresh clock.
        t.m_128473_("dueSince");
        t.m_128473_("dueFor");
    }

    // Per-event flags for signals already told to this player.
    public static boolean signalTold(ServerPlayer player, String eventId) {
        // A missing flag reads false.
        return tag(player).m_128469_("signal").m_128471_(eventId);
    }

    public static void markSignalTold(ServerPlayer player, String eventId) {
        CompoundTag t = tag(player);
        // The compound is put back because getCompound returns a detached tag when it is missing.
        CompoundTag signal = t.m_128469_("signal");
        signal.m_128379_(eventId, true);
        t.m_128365_("signal", signal);
    }

    // Retry back-off: no new attempt before the stored retry time.
    public static boolean backingOff(ServerPlayer player, long gameTime) {
        // retryAt reads 0 when never set, so there is no back-off for any non-negative game time.
        return gameTime < tag(player).m_128454_("retryAt");
    }

    // Ticks left until the back-off ends.
    public static long retryIn(ServerPlayer player, long gameTime) {
        return Math.max(0, tag(player).m_128454_("retryAt") - gameTime);
    }

    // Ticks left until due() would return true for this quest key.
    public static long dueIn(ServerPlayer player, String questKey, long gameTime, long delayTicks) {
        CompoundTag t = tag(player);
        if (!questKey.equals(t.m_128461_("dueFor"))) {
            // An unknown key gets the full delay without starting the clock; only due() starts it.
            return delayTicks;
        }
        // Example: with a delay of 100 and the clock started at 1000, a call at 1040 gives 60. The
        // result stays at 0 once the delay has passed.
        return Math.max(0, delayTicks - (gameTime - t.m_128454_("dueSince")));
    }

    // Blocks new attempts for the given number of ticks.
    public static void backOff(ServerPlayer player, long gameTime, long ticks) {
        // This overwrites any earlier retry time, even a later one.
        tag(player).m_128356_("retryAt", gameTime + ticks);
    }

    // Per-event departure state, with an optional x/z axis.
    public static void setDeparture(ServerPlayer player, String eventId, String state, Vec3 axis) {
        setDeparture(tag(player), eventId, state, axis);
    }

    public static void setDeparture(CompoundTag t, String eventId, String state, Vec3 axis) {
        // Type 10 checks for a compound, so a missing or differently typed entry is replaced by an
        // empty compound.
        if (!t.m_128425_("departures", 10)) {
            t.m_128365_("departures", new CompoundTag());
        }
        CompoundTag all = t.m_128469_("departures");
        // An existing entry is reused, so a null axis keeps the axis from an earlier call.
        CompoundTag one = all.m_128425_(eventId, 10) ? all.m_128469_(eventId) : new CompoundTag();
        one.m_128359_("state", state);
        if (axis != null) {
            one.m_128347_("axisX", axis.f_82479_);
            one.m_128347_("axisZ", axis.f_82481_);
        }
        all.m_128365_(eventId, one);
    }

    public static String departure(ServerPlayer player, String eventId) {
        return departure(tag(player), eventId);
    }

    public static String departure(CompoundTag t, String eventId) {
        // An unrecorded event or missing departures yields "".
        return t.m_128469_("departures").m_128469_(eventId).m_128461_("state");
    }
}
