package com.nornelio.dmzsparking.story;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.QuestParty;
import com.dragonminez.common.quest.QuestService;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.ReportOnce;
import com.nornelio.dmzsparking.dmz.DmzVersions;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps a paused party member out of the encounters the story manages.
 * <ol>
 *     <li><b>The start:</b> a paused member is not taken along into a managed encounter. The others start, his own quest state stays as it
 *     is.</li>
 *     <li><b>Progress and completion:</b> DragonMineZ' progress and completion events of a paused member on a managed quest are cancelled.</li>
 *     <li><b>The credit:</b> if the owner of a kill is paused, an able party member at the scene who holds the quest takes the credit over.</li>
 * </ol>
 * <p>
 * Pure parts: {@link #creditor} / {@link #leftOutAtStart} / {@link #holdsBack}; self-checked by {@link #check()} and {@link #wovenCheck()}.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class PausedShare {

    private PausedShare() {
    }

    /**
     * Is this quest an encounter the story manages? - only while the story runs and only for a scene of our own.
     */
    public static boolean managed(String questKey) {
        // A null or empty key and a story that is not running are never managed, and they are
        // turned away before any scene lookup runs.
        if (questKey == null || questKey.isEmpty() || !StoryController.dynamic()) {
            return false;
        }
        return ManualStart.ownScene(questKey, StoryEvents.forQuest(questKey));
    }

    /**
     * The hold-back condition as a pure fact: a managed quest and a paused member.
     */
    public static boolean holdsBack(boolean managed, String pause) {
        // Only null versus non-null matters for the pause; its text is used only in the log lines.
        return managed && pause != null;
    }

    /**
     * Is this member left out at the start? - when DragonMineZ already leaves him out (still loading), or when he is paused for a managed
     * quest. A quest that is not managed keeps DragonMineZ' own answer.
     */
    public static boolean leftOutAtStart(boolean loading, boolean managed, String pause) {
        // A member DragonMineZ still loads stays left out whatever the quest or his pause.
        return loading || holdsBack(managed, pause);
    }

    /** Called from the start mixin: DragonMineZ' own answer, or our hold-back for this member. */
    public static boolean leftOutAtStart(boolean loading, ServerPlayer member, String questKey) {
        return loading || skipsAtStart(member, questKey);
    }

    /** The runtime check behind {@link #leftOutAtStart}: is this member paused for a managed quest? */
    public static boolean skipsAtStart(ServerPlayer member, String questKey) {
        try {
            if (member == null || !managed(questKey)) {
                return false;
            }
            String pause = ParticipantPause.of(member);
            // Both loading (false) and managed (true) are already settled here, so the pure rule
            // decides on the pause alone.
            if (!leftOutAtStart(false, true, pause)) {
                return false;
            }
            // One log line per member and quest, however often the start is retried.
            if (ReportOnce.first("paused-start:" + member.m_20148_() + ":" + questKey)) {
                DMZSparking.LOGGER.info("[Story] {} is not taken along into {} - {}; the others start, his own quest state stays as it is.",
                        member.m_36316_().getName(), questKey, pause);
            }
            return true;
        } catch (Throwable t) {
            DMZSparking.LOGGER.debug("[Story] start check for a paused member skipped: {}", t.toString());
            return false;
        }
    }

    /**
     * HIGH priority runs ahead of NORMAL and lower listeners, so they see the event already
     * cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onProgress(DMZEvent.QuestObjectiveProgressEvent event) {
        refuse(event, event.getPlayer(), event.getQuestKey(), "progress");
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onCompleted(DMZEvent.QuestCompletedEvent event) {
        refuse(event, event.getPlayer(), event.getQuestKey(), "completion");
    }

    private static void refuse(Event event, ServerPlayer player, String questKey, String what) {
        if (player == null || !managed(questKey)) {
            return;
        }
        String pause = ParticipantPause.of(player);
        if (!holdsBack(true, pause)) {
            return;
        }
        // Only the event is cancelled; the player's stored quest state is left as it is.
        event.setCanceled(true);
        if (ReportOnce.first("paused-" + what + ":" + player.m_20148_() + ":" + questKey)) {
            DMZSparking.LOGGER.info("[Story] DragonMineZ' {} of {} for {} waits - {}. Nothing is taken from him; the others go on.",
                    what, questKey, player.m_36316_().getName(), pause);
        }
    }

    /** One party candidate as the part "who gets the credit" sees it. */
    public record Candidate(UUID id, boolean paused, boolean holdsQuest, boolean sameParty, boolean sameWorld, double distanceSqr) {
    }

    /**
     * Who gets the credit of a kill - null = nobody.
     * <ul>
     *   <li>an offline owner: nobody;</li>
     *   <li>an able owner keeps his credit;</li>
     *   <li>a paused owner's kill goes to an able member of the same party and world who holds the quest, within the range - the nearest
     *       one wins;</li>
     *   <li>nobody like that: null.</li>
     * </ul>
     * Pure so {@link #check()} can walk the rule through the cases.
     */
    public static UUID creditor(UUID owner, boolean ownerOnline, boolean ownerPaused, java.util.List<Candidate> candidates, double rangeSqr) {
        if (owner == null || !ownerOnline) {
            return null;
        }
        if (!ownerPaused) {
            return owner;
        }
        Candidate best = null;
        for (Candidate candidate : candidates) {
            // A null entry, the owner himself, a paused member, one without the quest, one of
            // another party or world, or one beyond the range is skipped. A distance equal to
            // rangeSqr still counts as in range.
            if (candidate == null || owner.equals(candidate.id())
                    || candidate.paused()
                    || !candidate.holdsQuest() || !candidate.sameParty() || !candidate.sameWorld()
                    || candidate.distanceSqr() > rangeSqr) {
                continue;
            }
            // Strict "<": on a tie the candidate earlier in the list keeps the credit.
            if (best == null || candidate.distanceSqr() < best.distanceSqr()) {
                best = candidate;
            }
        }
        // The candidates list is only read for a paused online owner, so it must be non-null in
        // that case.
        return best == null ? null : best.id();
    }

    /** A start rule: loading flag, is-it-managed, the member's pause. */
    @FunctionalInterface
    interface StartRule {
        boolean leftOut(boolean loading, boolean managed, String pause);
    }

    /** A take-over rule with the signature of {@link #creditor}. */
    @FunctionalInterface
    interface Creditor {
        UUID pick(UUID owner, boolean ownerOnline, boolean ownerPaused, java.util.List<Candidate> candidates, double rangeSqr);
    }

    /**
     * Who has the credit for this kill - the owner, or an able member of his party who holds the quest near the enemy. Outside the story,
     * or with an owner who is not paused, the owner keeps it.
     */
    public static ServerPlayer creditorFor(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String questKey) {
        if (owner == null) {
            return null;
        }
        // Outside the story the owner keeps the credit without his pause being looked at.
        if (!StoryController.dynamic()) {
            return owner;
        }
        String ownerPause = ParticipantPause.of(owner);
        if (ownerPause == null) {
            return owner;
        }
        List<Candidate> candidates = new ArrayList<>();
        for (ServerPlayer member : PartyManager.getAllPartyMembers(owner)) {
            if (member == null || member.m_20148_().equals(owner.m_20148_())) {
                continue;
            }
            PlayerQuestData pqd = QuestParty.questData(member);
            // Only an ACCEPTED quest counts as holding it. A member without quest data never holds
            // it.
            boolean holds = pqd != null && pqd.getQuestStatus(questKey) == PlayerQuestData.QuestStatus.ACCEPTED;
            candidates.add(new Candidate(member.m_20148_(), ParticipantPause.of(member) != null, holds, PartyManager.areInSameParty(member, owner), member.m_9236_() == level, member.m_20280_(enemy)));
        }
        int range = DmzVersions.partyShareRange();
        // The owner got here as a player with a pause, so online and paused are both passed as
        // true. The range is squared in int: 128 gives 16384, and this stays exact up to 46340.
        UUID id = creditor(owner.m_20148_(), true, true, candidates, range * range);
        // An id that no longer resolves to a player on the server leaves the credit with nobody.
        ServerPlayer creditor = id == null ? null : level.m_7654_().m_6846_().m_11259_(id);
        // The "nobody" line is logged once per enemy, while a take-over is logged every time.
        String key = "paused-credit:" + enemy.m_20148_();
        if (creditor != null) {
            DMZSparking.LOGGER.info("[Story] {} ({}) - its owner {} is paused ({}); {} takes the credit over through DragonMineZ, the owner keeps his own quest state.",
                    enemy.m_6095_().m_20675_(), questKey, owner.m_36316_().getName(), ownerPause, creditor.m_36316_().getName());
        } else if (ReportOnce.first(key)) {
            DMZSparking.LOGGER.info("[Story] {} ({}) - its owner {} is paused ({}) and nobody able in his party holds the quest at the scene; the ending waits for him, nobody else is held.",
                    enemy.m_6095_().m_20675_(), questKey, owner.m_36316_().getName(), ownerPause);
        }
        return creditor;
    }

    public static List<String> check() {
        // The result is empty when every rule holds. The judges themselves are tested too: each
        // deliberately wrong rule below must draw a complaint.
        List<String> complaints = new ArrayList<>(judge(PausedShare::creditor));
        // The hold-back hits exactly a managed quest with a paused member.
        if (!holdsBack(true, "DragonMineZ is still loading this character") || holdsBack(false, "DragonMineZ is still loading this character")
                || holdsBack(true, null) || holdsBack(false, null)) {
            complaints.add("the hold-back is not exactly 'a managed quest and a paused member'");
        }
        // While the story is paused, no quest may count as managed.
        if (!StoryController.dynamic()) {
            // This only runs while the story is paused, because a running story may rightly manage
            // these quests.
            for (String quest : List.of("saiyan_saga:1", "saiyan_saga:8", "saiyan_saga:11", "classic_saga:2", "classic_saga:13")) {
                if (managed(quest)) {
                    complaints.add(quest + " counts as a managed encounter while the story is paused - DragonMineZ' start and credit would change");
                }
            }
        }
        complaints.addAll(judgeStart(PausedShare::leftOutAtStart));
        // The start check must catch each of these wrong rules.
        StartRule everyoneTakenAlong = (loading, mine, pause) -> loading;
        // Leaves out every member of a managed quest, able ones too.
        StartRule dropsAbleMember = (loading, mine, pause) -> loading || mine;
        // Ignores whether the quest is managed.
        StartRule margin = (loading, mine, pause) -> loading || pause != null;
        // Forgets DragonMineZ' loading answer.
        StartRule dropsPaused = (loading, mine, pause) -> holdsBack(mine, pause);
        if (judgeStart(everyoneTakenAlong).isEmpty() || judgeStart(dropsAbleMember).isEmpty()
                || judgeStart(margin).isEmpty() || judgeStart(dropsPaused).isEmpty()) {
            complaints.add("the start check does not catch a rule that takes a paused member along into our encounter, leaves an able one out, holds back a member of a quest that is not ours, or takes along one DragonMineZ still loads");
        }
        // The weaving rule: left out while locked, woven once the story runs.
        if (!wovenRule(true, false).isEmpty() || wovenRule(true, true).isEmpty()
                || !wovenRule(false, true).isEmpty() || wovenRule(false, false).isEmpty()) {
            complaints.add("the weaving check does not ask 'left out while locked, woven once the story runs'");
        }
        if (managed(null) || managed("")) {
            complaints.add("an empty quest counts as a managed encounter");
        }
        // The credit check must catch each of these wrong take-over rules.
        Creditor teamTakesOver = (owner, ownerOnline, ownerPaused, candidates, range) -> ownerOnline ? owner : null;
        Creditor anyPartyMember = (owner, ownerOnline, ownerPaused, candidates, range) ->
                !ownerOnline ? null : (!ownerPaused ? owner : (candidates.isEmpty() ? null : candidates.get(0).id()));
        // A range that never excludes anyone.
        Creditor rangeIsTheWishPoint = (owner, ownerOnline, ownerPaused, candidates, range) ->
                creditor(owner, ownerOnline, ownerPaused, candidates, Double.MAX_VALUE);
        // Treats an offline owner as paused, so his credit would pass on.
        Creditor takesOverFromTheDead = (owner, ownerOnline, ownerPaused, candidates, range) ->
                creditor(owner, true, ownerPaused || !ownerOnline, candidates, range);
        if (judge(teamTakesOver).isEmpty() || judge(anyPartyMember).isEmpty() || judge(rangeIsTheWishPoint).isEmpty()
                || judge(takesOverFromTheDead).isEmpty()) {
            complaints.add("the check does not catch a take-over rule that credits the paused owner, takes any member, ignores the scene's range, or takes over from an offline owner");
        }
        return complaints;
    }

    /** Is the start mixin woven as {@link #wovenRule} demands? */
    public static List<String> wovenCheck() {
        // Judged as a running story: the mixin is expected to be woven.
        return wovenRule(false, woven());
    }

    /**
     * The weaving decision on its own: while the story is locked the mixin must not be woven, once it runs it must be.
     */
    static List<String> wovenRule(boolean storyLocked, boolean woven) {
        if (storyLocked) {
            return woven ? List.of("PausedMemberStartMixin is woven although the story is locked - it belongs to PackagePause.MIXINS_LEFT_OUT until T2-7")
                    : List.of();
        }
        return woven ? List.of()
                : List.of("PausedMemberStartMixin is not woven into QuestService - a paused member would be taken along into our encounters; put it back into dmzsparking.dmz.mixins.json with the activation (T2-7)");
    }

    /** The status line for a woven start mixin. */
    public static String wovenLine() {
        return "woven - a paused member is not taken along into our encounters";
    }

    /** The start mixin adds a method to QuestService whose name gives it away. */
    private static boolean woven() {
        // The name is matched with contains, not equality, so a prefixed or suffixed name still
        // counts.
        for (Method method : QuestService.class.getDeclaredMethods()) {
            if (method.getName().contains("pausedMemberStartApplied")) {
                return true;
            }
        }
        return false;
    }

    /** Walks a start rule through its cases - see {@link #leftOutAtStart}. */
    static List<String> judgeStart(StartRule rule) {
        List<String> out = new ArrayList<>();
        // Any non-null text stands for a pause here.
        String pause = "DragonMineZ is still loading this character";
        // A paused member of a managed quest must be left out.
        if (!rule.leftOut(false, true, pause)) {
            out.add("a paused member is taken along into our encounter - he would hold the quest and share its kill");
        }
        // An able member must not be left out.
        if (rule.leftOut(false, true, null)) {
            out.add("an able member is left out of our encounter");
        }
        // A quest that is not managed keeps DragonMineZ' start.
        if (rule.leftOut(false, false, pause) || rule.leftOut(false, false, null)) {
            out.add("a member of a quest that is not ours is left out - DragonMineZ' start must stay as shipped");
        }
        // A member DragonMineZ still loads stays left out.
        if (!rule.leftOut(true, false, null) || !rule.leftOut(true, true, null) || !rule.leftOut(true, true, pause)) {
            out.add("a member DragonMineZ still loads is taken along - DragonMineZ' own answer was overruled");
        }
        return out;
    }

    /** Walks a take-over rule through its cases - see {@link #creditor}. */
    static List<String> judge(Creditor rule) {
        List<String> out = new ArrayList<>();
        UUID owner = new UUID(0, 1);
        UUID alive = new UUID(0, 2);
        UUID aliveButFar = new UUID(0, 3);
        UUID pausedToo = new UUID(0, 4);
        // The range is 16384 (128 squared). The able candidate at 25 is inside it, and the far one
        // sits exactly one past it.
        double range = 128 * 128;
        Candidate able = new Candidate(alive, false, true, true, true, 25);
        Candidate abled = new Candidate(aliveButFar, false, true, true, true, range + 1);
        // The paused member is nearer (4) than the able one (25), so a rule that ignores the pause
        // would pick him.
        Candidate pausedMember = new Candidate(pausedToo, true, true, true, true, 4);
        Candidate lostTheQuest = new Candidate(new UUID(0, 5), false, false, true, true, 1);
        Candidate foreignParty = new Candidate(new UUID(0, 6), false, true, false, true, 1);
        // Each of these fails exactly one filter: the quest, the party or the world.
        Candidate otherWorld = new Candidate(new UUID(0, 7), false, true, true, false, 1);
        if (!owner.equals(rule.pick(owner, true, false, List.of(able), range))) {
            out.add("an able owner does not get his own credit");
        }
        if (rule.pick(owner, false, false, List.of(able), range) != null) {
            out.add("an offline owner's credit is taken over - the approved wait for him changed");
        }
        // The paused and far members come before the able one, so a rule taking the first or the
        // nearest unfiltered candidate fails.
        if (!alive.equals(rule.pick(owner, true, true, List.of(pausedMember, abled, able), range))) {
            out.add("a paused owner's credit does not go to the able member at the scene");
        }
        // A paused owner must never be credited himself.
        if (owner.equals(rule.pick(owner, true, true, List.of(able), range))) {
            out.add("a paused owner is credited");
        }
        // No able candidate: nobody takes the credit over.
        if (rule.pick(owner, true, true, List.of(pausedMember, abled, lostTheQuest, foreignParty, otherWorld), range) != null) {
            out.add("a paused, far, questless, foreign or other-world member takes the credit over");
        }
        // Nobody at the scene: nobody gets the credit.
        if (rule.pick(owner, true, true, List.of(), range) != null) {
            out.add("a paused owner alone is credited through somebody");
        }
        return out;
    }
}
