package com.nornelio.dmzsparking;
import com.nornelio.dmzsparking.arena.v2.net.StatusS2CPacket;
import com.nornelio.dmzsparking.menu.ArenaPageRules;
import com.nornelio.dmzsparking.menu.BarLayout;
import com.nornelio.dmzsparking.menu.MenuModeS2CPacket;
import com.nornelio.dmzsparking.menu.MenuRequestC2SPacket;
import com.nornelio.dmzsparking.menu.MenuRoute;
import com.nornelio.dmzsparking.menu.MenuServer;
import com.nornelio.dmzsparking.menu.MenuSnapshotS2CPacket;
import com.nornelio.dmzsparking.menu.NowPlan;
import com.nornelio.dmzsparking.menu.SideQuestRules;
import com.nornelio.dmzsparking.story.StoryStatus;
import com.nornelio.dmzsparking.story.StoryTracker;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SelfTest {

    /* --- the sparking menu ------------------------------------------------------ */

    private static void verifySparkingMenu() {
        List<String> complaints = new ArrayList<>();
        // The class is used only for its simple name in the messages.
        Class<MenuRoute> route = MenuRoute.class;

        // -- only NOW's own key, pressed from the game, goes to NOW; everything else is kept
        for (MenuRoute.Opening opening : MenuRoute.Opening.values()) {
            for (boolean open : new boolean[]{false, true}) {
                // Only HUB_KEY pressed from the game may route to NOW. Every other opening, and
                // HUB_KEY over an open screen, must give KEEP.
                MenuRoute.Target got = MenuRoute.route(opening, open);
                MenuRoute.Target want = opening == MenuRoute.Opening.HUB_KEY && !open
                        ? MenuRoute.Target.NOW : MenuRoute.Target.KEEP;
                if (got != want) {
                    complaints.add(route.getSimpleName() + ": " + opening
                            + (open ? " over an open screen" : " from the game")
                            + " goes to " + got + ", not " + want);
                }
            }
        }
        // the story tab opens the episodes in the dynamic world and the sagas in the classic one
        if (MenuRoute.storyPage(true) != MenuRoute.StoryPage.EPISODES
                || MenuRoute.storyPage(false) != MenuRoute.StoryPage.DMZ_SAGAS) {
            complaints.add("WORLD & STORY does not open the episodes in the dynamic world"
                    + " and DragonMineZ' sagas in the classic one");
        }

        // -- NOW has a place for every reason, and an unknown one waits
        for (StoryStatus.Reason reason : StoryStatus.Reason.values()) {
            // Every reason must be known by name. Run against otherwise empty facts, it must still
            // yield at least one card.
            if (!NowPlan.knows(reason.name())) {
                complaints.add("NOW has no place for the story reason " + reason);
            }
            List<NowPlan.Card> plan = NowPlan.plan(new NowPlan.Facts(true, reason.name(),
                    false, false, false, false, 0, false, 0, 0, "FREE", "", false, 0, 0));
            if (plan.isEmpty()) {
                complaints.add("NOW is empty for the story reason " + reason);
            }
        }
        // A reason name that is not an enum constant must give WAIT, even with both flags set.
        if (NowPlan.pull("SOMETHING_NEW", true, true) != NowPlan.Pull.WAIT) {
            complaints.add("a reason this build does not know would lead NOW instead of"
                    + " waiting quietly");
        }

        // -- the plan: the fifteen facts, then the expected cards in order
        Object[][] states = {
                {true,  "PROLOGUE_PENDING", false, false,false, false, 0,  false, 0, 0, "FREE","", false, 0,0, "PROLOGUE"},
                {true,  "RESERVED",         true,  false,false, false, 0,  false, 0, 0, "FREE","", false, 0,0, "STORY"},
                {true,  "CHECKPOINT",       true,  false,false, false, 5,  false, 0, 0, "FREE","", false, 0,0, "STORY,GET_STRONGER"},
                {true,  "PREREQUISITE",     false, false,false, false, 0,  false, 0, 0, "FREE","", false, 0,0, "GET_STRONGER,STORY_WAITING"},
                {true,  "RESERVED",         true,  false,true,  false, 0,  false, 0, 0, "FREE","", false, 0,0, "INVITE,STORY"},
                {false, "",                 false, false,false, true,  0,  false, 0, 0, "FREE","", false, 0,0, "STORY"},
                {false, "",                 false, false,false, false, 0,  false, 0, 0, "FREE","", false, 0,0, "GET_STRONGER"},
                {true,  "STORY_OVER",       false, false,false, false, 0,  false, 0, 0, "QUEUED","", false, 0,0, "ARENA"},
                {true,  "DIFFICULTY",       false, false,false, false, 0,  false, 0, 0, "FREE","", false, 0,0, "DIFFICULTY"},
                {true,  "SCHEDULED",        false, true, false, false, 0,  false, 0, 0, "FREE","", false, 0,0, "STORY"},
                {true,  "SCHEDULED",        false, false,false, false, 0,  false, 0, 0, "FREE","", false, 0,0, "GET_STRONGER,STORY_WAITING"},
                {true,  "PARTY_MEMBER",     true,  false,false, false, 0,  false, 0, 0, "FREE","", false, 0,0, "STORY"},
                {true,  "PARTY_MEMBER",     false, false,false, false, 0,  false, 0, 0, "FREE","", false, 0,0, "GET_STRONGER,STORY_WAITING"},
                {true,  "ACTIVE",           false, false,false, false, 0,  true,  2, 1, "FREE","", false, 0,0, "STORY,GET_STRONGER,SIDE_QUESTS"},
                {true,  "STORY_OVER",       false, false,false, false, 0,  false, 0, 0, "FREE","SIGNUP", true,  0,0, "ARENA"},
                {true,  "STORY_OVER",       false, false,false, false, 0,  false, 0, 0, "FREE","SIGNUP", false, 0,0, "GET_STRONGER,AROUND_YOU"},
                {true,  "STORY_OVER",       false, false,false, false, 0,  false, 0, 0, "FREE","DONE",   false, 0,0, "GET_STRONGER"},
                {true,  "STORY_OVER",       false, false,false, false, 0,  false, 0, 0, "LOBBY","",      false, 2,0, "ARENA"},
                {true,  "STORY_OVER",       false, false,false, false, 0,  false, 0, 0, "FREE","",       false, 1,2, "GET_STRONGER,AROUND_YOU"},
        };
        // Each row holds the fifteen Facts arguments in constructor order, then the expected card
        // names joined by commas. A value of the wrong type in a column throws ClassCastException
        // and stops the whole check, instead of adding a complaint.
        for (Object[] s : states) {
            NowPlan.Facts facts = new NowPlan.Facts((Boolean) s[0], (String) s[1], (Boolean) s[2],
                    (Boolean) s[3], (Boolean) s[4], (Boolean) s[5], (Integer) s[6], (Boolean) s[7],
                    (Integer) s[8], (Integer) s[9], (String) s[10], (String) s[11], (Boolean) s[12],
                    (Integer) s[13], (Integer) s[14]);
            String got = String.join(",", NowPlan.plan(facts).stream().map(Enum::name).toList());
            if (!got.equals(s[15])) {
                // Only the fifteen facts are printed here; the expectation follows separately.
                complaints.add("NOW for " + java.util.Arrays.toString(java.util.Arrays.copyOf(s, 15))
                        + " shows " + got + ", not " + s[15]);
            }
        }
        // an entrant standing in his own lobby reads the party there, not an empty line
        List<NowPlan.Line> around = NowPlan.aroundYou(new NowPlan.Facts(true, "STORY_OVER", false,
                false, false, false, 0, false, 0, 0, "LOBBY", "SIGNUP", true, 3, 1));
        // The list must be exactly this one line. Any extra line or a different order counts as a
        // failure.
        if (!around.equals(List.of(NowPlan.Line.PARTY_ONLINE))) {
            complaints.add("AROUND YOU for an entrant in his own lobby with one party member"
                    + " online reads " + around);
        }
        // a tournament running and lobbies open: AROUND YOU reads exactly two lines
        List<NowPlan.Line> running = NowPlan.aroundYou(new NowPlan.Facts(true, "STORY_OVER", false,
                false, false, false, 0, false, 0, 0, "FREE", "RUNNING", false, 1, 0));
        if (!running.equals(List.of(NowPlan.Line.TOURNAMENT_RUNNING, NowPlan.Line.LOBBIES))) {
            complaints.add("AROUND YOU while a tournament runs and a lobby is open reads " + running);
        }

        // -- the arena target follows the tournament - when there is one
        StoryTracker.Target ringA = new StoryTracker.Target(
                ResourceLocation.withDefaultNamespace("overworld"),
                new Vec3(100.5, 70.0, 100.5), Component.m_237113_("A"), Component.m_237113_("A"), 0.0);
        StoryTracker.Target ringB = new StoryTracker.Target(
                ResourceLocation.withDefaultNamespace("overworld"),
                new Vec3(500.5, 70.0, 500.5), Component.m_237113_("B"), Component.m_237113_("B"), 0.0);
        // The ring is compared by identity, so chooseArena must hand back the very instance it was
        // given. Rings are preferred in argument order, and null comes back only when both are
        // null.
        if (StoryTracker.chooseArena(ringA, ringB) != ringA || StoryTracker.chooseArena(null, ringB) != ringB
                || StoryTracker.chooseArena(null, null) != null) {
            complaints.add("the arena target does not prefer the tournament's ring, or invents"
                    + " one when none is known");
        }
        // arriving means being within 24 blocks of the ring, in the same world
        ResourceLocation overworld8 = ResourceLocation.withDefaultNamespace("overworld");
        // Ring A stands at 100.5/100.5. From 110/110 the offset is 9.5 on each axis, about 13.4
        // blocks, which is inside 24. From 130/130 it is 29.5 on each axis, about 41.7 blocks,
        // which is outside. The nether case uses the ring's own coordinates, so only the world can
        // make it fail.
        if (!StoryTracker.arrived(overworld8, 110.0, 110.0, ringA)
                || StoryTracker.arrived(overworld8, 130.0, 130.0, ringA)
                || StoryTracker.arrived(ResourceLocation.withDefaultNamespace("the_nether"), 100.5, 100.5, ringA)) {
            complaints.add("arriving at the arena is not 24 blocks in the same world");
        }

        // -- NOW's arena card: one way out, or none
        StatusS2CPacket free8 = new StatusS2CPacket("FREE", 0, false, 0, 0L, List.of(), null,
                false, "", "", "", "", null);
        StatusS2CPacket queued8 = new StatusS2CPacket("QUEUED", 2, true, 0, 0L, List.of(), null,
                false, "saga_vegeta", "MATCHED", "NORMAL", "", null);
        StatusS2CPacket pairing8 = new StatusS2CPacket("QUEUED", 1, true, 0, 0L, List.of(), null,
                false, "", "", "", "", null);
        StatusS2CPacket fighting8 = new StatusS2CPacket("FIGHTING", 0, true, 0, 0L, List.of(), null,
                false, "", "", "", "", null);
        // FREE and FIGHTING offer no exit. The queued status carrying match details must offer
        // LEAVE_LINE. The queued status without those details must offer anything but LEAVE_LINE.
        if (ArenaPageRules.oneExit(free8) != null
                || ArenaPageRules.oneExit(queued8) != ArenaPageRules.Act.LEAVE_LINE
                || ArenaPageRules.oneExit(pairing8) == ArenaPageRules.Act.LEAVE_LINE
                || ArenaPageRules.oneExit(fighting8) != null) {
            complaints.add("NOW's arena card offers the wrong way out");
        }

        // -- the tab bar fits the screen it is sized against, at the normal size and compacted
        int[] words = {18, 54, 72, 54, 34, 36}; // widths of the six captions
        // chosen runs from -1, where only the layout is checked, through each of the six tabs.
        for (int chosen = -1; chosen < words.length; chosen++) {
            BarLayout.Row wide = BarLayout.areas(words, chosen, 619);
            // 603 is 619 less a margin of 8 on each side, and the left edge may not sit inside
            // that margin. The six captions add up to 268.
            if (wide.compact() || wide.total() > 603 || wide.left() < 8) {
                complaints.add("the bar at 619 units is " + (wide.compact() ? "compact" : "labelled")
                        + ", " + wide.total() + " wide, from " + wide.left());
            }
            BarLayout.Row narrow = BarLayout.areas(words, chosen, 320);
            // 304 is 320 less the same two margins of 8. At this width the bar must be compact.
            if (!narrow.compact() || narrow.total() > 304 || narrow.left() < 8) {
                complaints.add("the bar at 320 units is " + (narrow.compact() ? "compact" : "labelled")
                        + ", " + narrow.total() + " wide, from " + narrow.left());
            }
            if (chosen >= 0) {
                // When the bar is compacted, the chosen tab keeps its caption at 34 plus the
                // caption width. Tab 2 should be 34 + 72 = 106.
                if (narrow.widths()[chosen] != 34 + words[chosen]) {
                    complaints.add("the chosen area " + chosen + " loses its name at 320 units");
                }
            }
        }

        // -- the page row stays on the screen
        BarLayout.Pages pages = BarLayout.pages(new int[]{30, 34, 44}, 20f, 320);
        BarLayout.Pages pagesRight = BarLayout.pages(new int[]{46, 61}, 610f, 619);
        // The right edge may reach 312 at 320 (one margin of 8) and 611 at 619. The second row is
        // anchored at 610 to push it against the right edge.
        if (pages.left() < 8 || pages.left() + pages.total() > 312
                || pagesRight.left() + pagesRight.total() > 611) {
            complaints.add("the page row leaves the screen: " + pages.left() + "+" + pages.total()
                    + " at 320, " + pagesRight.left() + "+" + pagesRight.total() + " at 619");
        }
        // the switcher takes over exactly where the tabs stop fitting - no gap, no overlap
        if (!BarLayout.pagesFit(new int[]{30, 34, 44, 58, 50}, 320)
                || BarLayout.pagesFit(new int[]{30, 34, 44, 58, 50, 44}, 320)
                || !BarLayout.pagesFit(new int[]{30, 34, 44, 58, 50, 44}, 619)) {
            complaints.add("the page row does not switch to the switcher exactly when the tabs stop fitting");
        }

        // -- requests that follow each other too closely are not answered again
        if (!MenuServer.answers(null, 5) || MenuServer.answers(100, 105) || !MenuServer.answers(100, 110)
                || !MenuServer.answers(100, 50)) {
            complaints.add("the menu answers requests at the wrong pace");
        }

        // -- the snapshot survives the wire, a full one and the unknown one
        ResourceLocation overworld = ResourceLocation.withDefaultNamespace("overworld");
        MenuSnapshotS2CPacket snapshot = new MenuSnapshotS2CPacket(true, "CHECKPOINT", // dynamic
                "Progress saved. Vegeta waits - face him when you are ready.", "saiyan_saga:6",
                40, 3000.0, true, overworld, 700.5, 70.0, -320.5,
                StoryTracker.placeOf("earth.gizard_wasteland.vegeta_duel"),
                Component.m_237113_("Vegeta"), true, false, true,
                "DONE", "Player", "The wait is over.", true, false, "story_fight",
                Component.m_237113_("Not now - finish your fight with Vegeta first."),
                "gone", Component.m_237113_("The guardian of Kami's Lookout is gone."),
                "FIGHT", false, true, true);
        // UNKNOWN goes through the same round trip, so the defaults, including empty strings, must
        // also encode and decode.
        for (MenuSnapshotS2CPacket sent : List.of(snapshot, MenuSnapshotS2CPacket.UNKNOWN)) {
            net.minecraft.network.FriendlyByteBuf buffer =
                    new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
            sent.encode(buffer);
            // Components are compared by their plain text, so styling is not part of this check.
            MenuSnapshotS2CPacket back = new MenuSnapshotS2CPacket(buffer);
            boolean same = back.dynamic() == sent.dynamic()
                    && back.reason().equals(sent.reason())
                    && back.line().equals(sent.line())
                    && back.questKey().equals(sent.questKey())
                    && back.requiredLevel() == sent.requiredLevel()
                    && back.recommendedBP() == sent.recommendedBP()
                    && back.hasTarget() == sent.hasTarget()
                    && back.dimension().equals(sent.dimension())
                    && back.x() == sent.x() && back.y() == sent.y() && back.z() == sent.z()
                    && back.place().getString().equals(sent.place().getString())
                    && back.name().getString().equals(sent.name().getString())
                    && back.canFace() == sent.canFace()
                    && back.canSkip() == sent.canSkip()
                    && back.trackerOn() == sent.trackerOn()
                    && back.prologue().equals(sent.prologue())
                    && back.leader().equals(sent.leader())
                    && back.notice().equals(sent.notice())
                    && back.arenaKnown() == sent.arenaKnown()
                    && back.locatingArena() == sent.locatingArena()
                    && back.filmBlock().equals(sent.filmBlock())
                    && back.filmBlockLine().getString().equals(sent.filmBlockLine().getString())
                    && back.guardian().equals(sent.guardian())
                    && back.guardianLine().getString().equals(sent.guardianLine().getString())
                    && back.prologueSkip().equals(sent.prologueSkip())
                    && back.alliesFight() == sent.alliesFight()
                    && back.operator() == sent.operator()
                    && back.canGiveUp() == sent.canGiveUp();
            // A leftover readable byte means the decoder read fewer fields than the encoder wrote;
            // reading too many runs past the end of the buffer and throws instead. Either way,
            // encode and decode must list the fields in the same order.
            if (!same || buffer.readableBytes() != 0) {
                complaints.add("the menu snapshot does not survive the wire: " + sent
                        + " came back as " + back);
            }
            // Each buffer is released once its round trip is over, whether or not it passed.
            buffer.release();
        }
        // the world mode packet carries the single boolean and nothing else
        for (boolean dynamic : new boolean[]{true, false}) {
            net.minecraft.network.FriendlyByteBuf buffer =
                    new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
            new MenuModeS2CPacket(dynamic).encode(buffer);
            if (new MenuModeS2CPacket(buffer).dynamic() != dynamic || buffer.readableBytes() != 0) {
                complaints.add("the world mode " + dynamic + " does not survive the wire");
            }
            buffer.release();
        }
        for (MenuRequestC2SPacket.Action action : MenuRequestC2SPacket.Action.values()) {
            net.minecraft.network.FriendlyByteBuf buffer =
                    new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
            new MenuRequestC2SPacket(action).encode(buffer);
            if (new MenuRequestC2SPacket(buffer).action() != action || buffer.readableBytes() != 0) {
                complaints.add("the menu request " + action + " does not survive the wire");
            }
            buffer.release();
        }
        // an action number from outside the known actions is read as a plain refresh
        net.minecraft.network.FriendlyByteBuf forged =
                new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
        forged.m_130130_(99);
        // Any action number outside the known actions must fall back to REFRESH rather than throw
        // or pick some other action.
        if (new MenuRequestC2SPacket(forged).action() != MenuRequestC2SPacket.Action.REFRESH) {
            complaints.add("a forged menu request is read as an action instead of a plain refresh");
        }
        forged.release();

        // Every complaint is logged as an error. The summary line is written only when there are
        // none.
        for (String line : complaints) SelfTestReport.error("[SelfTest] sparking menu: {}", line);
        if (complaints.isEmpty()) {
            SelfTestReport.info("[SelfTest] sparking menu: V opens DragonMineZ' stats, NOW's own key"
                    + " opens NOW only from the game, nothing is redirected; NOW has a place for"
                    + " every story reason, leads with what is current and shows nothing stale,"
                    + " its arena card offers one way out and only a known ring; the bar fits 619"
                    + " units labelled and 320 compact; the menu's packets survive the wire and a"
                    + " double click is answered once.");
        }
    }

    /* --- side quests ------------------------------------------------------------ */

    private static void verifySideQuestRules() {
        List<String> complaints = new ArrayList<>();
        SideQuestRules.State active = SideQuestRules.State.ACTIVE;
        SideQuestRules.State available = SideQuestRules.State.AVAILABLE;
        SideQuestRules.State failed = SideQuestRules.State.FAILED;
        SideQuestRules.State claimable = SideQuestRules.State.CLAIMABLE;
        SideQuestRules.State done = SideQuestRules.State.DONE;
        SideQuestRules.State locked = SideQuestRules.State.LOCKED;
        SideQuestRules.Section available8 = SideQuestRules.Section.AVAILABLE;
        SideQuestRules.Section reward = SideQuestRules.Section.REWARD;

        // -- the state: stored data, with completion outranking everything else,
        //    and a failed quest outranking "available"
        record StateCase(String name, boolean completed, boolean unclaimed, boolean accepted,
                         boolean failed, boolean available, SideQuestRules.State expected) {}
        StateCase[] states = {
            new StateCase("finished, reward open",        true,  true,  false, false, false, claimable),
            new StateCase("finished, all claimed",        true,  false, false, false, true,  done),
            new StateCase("accepted",                     false, false, true,  false, false, active),
            new StateCase("failed, prerequisites gone",   false, false, false, true,  false, failed),
            new StateCase("never taken, prerequisites hold",  false, false, false, false, true,  available),
            new StateCase("never taken, prerequisites missing", false, false, false, false, false, locked),
        };
        for (StateCase c : states) {
            // In "finished, all claimed" the available flag is true, yet the result must be DONE:
            // completion outranks availability.
            SideQuestRules.State got = SideQuestRules.state(c.completed(), c.unclaimed(),
                    c.accepted(), c.failed(), c.available());
            if (got != c.expected()) {
                complaints.add("state, " + c.name() + ": " + got + " instead of " + c.expected());
            }
        }

        // -- visibility: a locked quest never shows, a secret one stays hidden until taken
        for (SideQuestRules.State state : SideQuestRules.State.values()) {
            boolean open = SideQuestRules.shows(state, false);
            boolean secret = SideQuestRules.shows(state, true);
            // A quest that is not secret shows unless LOCKED. A secret one also stays hidden while
            // AVAILABLE.
            if (open != (state != locked) || secret != (state != locked && state != available)) {
                complaints.add("visibility of " + state + ": open " + open
                        + ", secret " + secret);
            }
        }

        // -- the one button: each row offers exactly what the quest tree gave it
        record ActionCase(String name, SideQuestRules.State state, boolean inTree,
                          boolean npcOnly, boolean giver, boolean missing, boolean ready,
                          boolean tracked, SideQuestRules.Action expected) {}
        SideQuestRules.Action none = SideQuestRules.Action.NONE;
        SideQuestRules.Action start = SideQuestRules.Action.START;
        SideQuestRules.Action resummon = SideQuestRules.Action.RESUMMON;
        SideQuestRules.Action track = SideQuestRules.Action.TRACK;
        SideQuestRules.Action claim = SideQuestRules.Action.CLAIM;
        SideQuestRules.Action atNpc = SideQuestRules.Action.CLAIM_AT_NPC;
        SideQuestRules.Action ask = SideQuestRules.Action.ASK_GIVER;
        // The record fields follow the parameter order of SideQuestRules.action, so a new column
        // must go in the same place in both. An accepted quest outside the tree gets NONE even
        // when enemies are missing and the minute is over.
        ActionCase[] actions = {
            new ActionCase("reward at the tree",                 claimable, true,  false, true,  false, true,  false, claim),
            new ActionCase("reward outside the tree (Claim All pays it)", claimable, false, false, true, false, true, false, claim),
            new ActionCase("reward only at the NPC",             claimable, true,  true,  true,  false, true,  false, atNpc),
            new ActionCase("done",                               done,      true,  false, true,  false, true,  false, none),
            new ActionCase("available in the tree, no giver",    available, true,  false, false, false, true,  false, start),
            new ActionCase("failed in the tree",                 failed,    true,  false, true,  false, true,  false, start),
            new ActionCase("available outside the tree",         available, false, false, true,  false, true,  false, ask),
            // with nobody to give the quest there is no one to ask, so the quest is started directly
            new ActionCase("available outside the tree, nobody gives it (Tester 28.10.)",
                         available, false, false, false, false, true, false, start),
            new ActionCase("enemies missing, minute over, tracked", active, true,  false, true,  true, true, true, resummon),
            new ActionCase("enemies missing, minute running",    active,    true,  false, true,  true,  false, false, track),
            new ActionCase("tracked, nothing missing",           active,    true,  false, true,  false, true,  true,  none),
            new ActionCase("accepted outside the tree",          active,    false, false, true,  true,  true,  false, none),
            new ActionCase("locked",                             locked,    true,  false, true,  false, true,  false, none),
        };
        for (ActionCase c : actions) {
            SideQuestRules.Action got = SideQuestRules.action(c.state(), c.inTree(), c.npcOnly(),
                    c.giver(), c.missing(), c.ready(), c.tracked());
            if (got != c.expected()) {
                complaints.add("action, " + c.name() + ": " + got + " instead of " + c.expected());
            }
        }

        // -- the row reports the objective the player is on, or -1 when none is left
        int[] halfway = {12, 0};
        int[] killed = {30, 0};
        int[] needed = {30, 1};
        boolean[] talk = {false, true};
        // The objective {12, 0} is unfinished against {30, 1}, so it is reported as 0. With {30,
        // 0} the first objective is met and only the talk objective remains. The last argument
        // decides whether that counts: true gives -1, false gives 1. With {30, 1} everything is
        // met, giving -1 either way.
        if (SideQuestRules.currentObjective(halfway, needed, talk, true) != 0
                || SideQuestRules.currentObjective(killed, needed, talk, true) != -1
                || SideQuestRules.currentObjective(killed, needed, talk, false) != 1
                || SideQuestRules.currentObjective(new int[]{30, 1}, needed, talk, false) != -1) {
            complaints.add("the row reports the wrong objective");
        }
        // -- only the objective types the tree counts show done/required
        if (!SideQuestRules.counted("KILL") || !SideQuestRules.counted("ITEM")
                || !SideQuestRules.counted("SKILL") || SideQuestRules.counted("TALK_TO")
                || SideQuestRules.counted("BIOME")) {
            complaints.add("counts differ from the tree's (done/required) types");
        }

        // -- ordering: on the move first, then the reward, then what can be taken,
        //    completed quests last - and the tracked one ahead of its group
        SideQuestRules.State[] order = {active, active, claimable, failed, available, done};
        boolean[] trackedFirst = {true, false, false, false, false, false};
        // A lower rank sorts first, and ranks must rise strictly along the row. That puts the
        // tracked active quest ahead of the untracked one, and DONE last.
        for (int i = 1; i < order.length; i++) {
            if (SideQuestRules.rank(order[i - 1], trackedFirst[i - 1])
                    >= SideQuestRules.rank(order[i], trackedFirst[i])) {
                complaints.add("order: " + order[i - 1] + " does not come before " + order[i]);
            }
        }
        // a failed quest belongs with the ones to take, a claimable one with the rewards
        if (SideQuestRules.section(failed) != available8
                || SideQuestRules.section(claimable) != reward) {
            complaints.add("a failed quest is not among the ones to take, or a reward not among the rewards");
        }

        // -- NOW's givers: distinct, non-empty names, no more than the limit
        List<String> givers = SideQuestRules.givers(Arrays.asList(
                "gohan", "", null, "gohan", "bulma", "karin", "roshi"), 3);
        if (!givers.equals(List.of("gohan", "bulma", "karin"))) {
            complaints.add("NOW's givers: " + givers);
        }

        for (String line : complaints) SelfTestReport.error("[SelfTest] side quests: {}", line);
        if (complaints.isEmpty()) {
            // The count is 6 state cases plus 13 action cases, 19 in all. The visibility,
            // objective, order and giver checks are not counted.
            SelfTestReport.info("[SelfTest] side quests: the page offers exactly the tree's buttons"
                    + " - claim before start before resummon before track, secrets hidden until"
                    + " taken, a giver's quest names the giver ({} cases).", states.length + actions.length);
        }
    }

}
