/*
 * Shows the player's quests in two modes: side-quest mode with state tabs, a title search and a
 * giver filter, and story mode with saga headings, a party footer and a figure stage. refresh
 * drives everything: collect turns a cached catalogue and the quest data into sorted entries, lay
 * or laySagas places headings and rows at fixed y offsets, the selection is resolved, and sheet
 * builds the detail lines. Rendering, hit tests and reveal share those offsets and the scroll
 * fields. A sent action stays pending until the server's answer shows up or a wait runs out.
 * Static fields share catalogues, remembered keys and cooldowns across instances.
 */
package com.nornelio.dmzsparking.client.menu;

import com.dragonminez.client.gui.character.QuestTreeScreen;
import com.dragonminez.client.gui.quest.QuestTreeLayoutHelper;
import com.dragonminez.client.gui.tutorial.TutorialManager;
import com.dragonminez.client.gui.tutorial.TutorialRect;
import com.dragonminez.client.gui.tutorial.TutorialStep;
import com.dragonminez.client.util.LocalizationUtil;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.C2S.ClaimAllQuestRewardsC2S;
import com.dragonminez.common.network.C2S.ClaimQuestRewardC2S;
import com.dragonminez.common.network.C2S.QuestActionC2S;
import com.dragonminez.common.network.C2S.QuestActionC2S.ActionType;
import com.dragonminez.common.network.C2S.SetTrackedQuestC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.PlayerQuestData.QuestStatus;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.Quest.ClaimMode;
import com.dragonminez.common.quest.QuestAvailabilityChecker;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestObjective.ObjectiveType;
import com.dragonminez.common.quest.QuestPrerequisites;
import com.dragonminez.common.quest.QuestPrerequisites.Condition;
import com.dragonminez.common.quest.QuestPrerequisites.ConditionType;
import com.dragonminez.common.quest.QuestPrerequisites.Operator;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestReward;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.quest.QuestTextFormatter;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.quest.objectives.KillObjective.SpawnMode;
import com.dragonminez.common.quest.objectives.TalkToObjective;
import com.dragonminez.common.quest.rewards.TPSReward;
import com.dragonminez.common.quest.rewards.TransformationReward;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.client.StackFormGroups;
import com.nornelio.dmzsparking.client.StackFormNames;
import com.nornelio.dmzsparking.client.menu.frame.MenuFrame;
import com.nornelio.dmzsparking.menu.FrameRules;
import com.nornelio.dmzsparking.menu.SideQuestRules;
import com.nornelio.dmzsparking.menu.SideQuestRules.State;
import com.nornelio.dmzsparking.story.FutureScenes;
import com.nornelio.dmzsparking.story.SagaOrder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * The story flag is fixed at construction. It switches the layout, the listing, the widgets and
 * the signature between the side-quest style and the story style.
 */
public class SideQuestsPage extends MenuFrame {
   private static final int TABS_Y = 8;
   private static final int TAB_H = 14;
   private static final int TAB_GAP = 5;
   /**
    * Scale of the tab text. tabFit resets it to 0.75 and multiplies it by 0.9 until the tabs fit,
    * so renderTabs must call tabFit before it reads this value. The loop stops at the first value
    * at or below 0.4: 0.75, 0.675, 0.6075, 0.547, 0.492, 0.443, 0.399, which is at most seven
    * passes.
    */
   private float tabText = 0.75F;
   private static final int TOOLS_Y = 27;
   private static final int TOOL_H = 14;
   /**
    * The side list starts below the tab row (8 to 22) and the tools row (27 to 41). Story mode has
    * neither row, so its list starts at 26.
    */
   private static final int LIST_TOP = 47;
   private static final int STORY_LIST_TOP = 26;
   private static final int ROW_H = 14;
   /**
    * Rows are 14 high on a 16 pitch, which leaves 2 pixels between rows. lay and laySagas trim the
    * last 2 pixels off contentHeight.
    */
   private static final int ROW_PITCH = 16;
   private static final int GROUP_H = 12;
   private static final int SECTION_GAP = 6;
   private static final int FOLDED_GAP = 2;
   /**
    * Height of one giver popup row. popup, giverAt, maxGiverScroll and renderGivers all step by
    * this height, some of them by the literal 11.
    */
   private static final int POPUP_ROW = 11;
   private static final int POPUP_MAX_ROWS = 12;
   private static final int SEARCH_MAX = 48;
   /**
    * Added to the current time and stored in RESUMMON_READY_AT after a START or a RESUMMON.
    * collect tells SideQuestRules.action whether the clock has reached that mark.
    */
   private static final long RESUMMON_COOLDOWN_MS = 60000L;
   /**
    * Ticks that tickClose waits for a just-started quest with a quest-spawned enemy to turn
    * ACCEPTED before it gives up.
    */
   private static final int CLOSE_WAIT_TICKS = 60;
   /**
    * Ticks that a sent action stays pending, which is one second at 20 ticks a second. refresh
    * runs every tick during this wait.
    */
   private static final int ANSWER_WAIT_TICKS = 20;
   private static final int LOCKED_REWARD = -8947849;
   private static final int ROW_TOP = -518381514;
   private static final int ROW_BOTTOM = -519039964;
   private static final int ROW_HOT_TOP = -265670062;
   private static final int ROW_HOT_BOTTOM = -267118034;
   private static final int BAND_TOP = -3644396;
   private static final int BAND_BOTTOM = -9556728;
   private static final int TAG_TOP = -15460312;
   private static final int TAG_BOTTOM = -15987174;
   private static final int TICK_DARK = -15460830;
   private static final int TRACK_GROOVE = 1714436178;
   /**
    * Height kept free at the bottom of the panel for the action button or the ask-giver note. The
    * button sits 6 below the top of this strip, and sheetBottom reserves FOOT plus 2 when either
    * one is present.
    */
   private static final int FOOT = Math.round(25.0F);
   private static final int CLAIM_W = 74;
   /**
    * Splits a numbered id such as guard_2 into guard, so numbered NPC variants reuse the base
    * name. The lazy prefix still has to reach the last underscore-number, so a_1_2 gives a_1.
    */
   private static final Pattern NPC_VARIANT = Pattern.compile("^(.+?)_\\d+$");
   /**
    * One row per known saga: its id, a fallback label and a flag text. sagaHeads shows rows whose
    * saga is not loaded with the fallback label, and marks them soon when the flag text is
    * non-empty. The row index is the rank that dmzSagaRank returns, and the android_saga row also
    * stands for a loaded cell_saga.
    */
   private static final String[][] DMZ_SAGAS = new String[][]{{"classic_saga", "Classic Saga", ""}, {"saiyan_saga", "Saiyan Saga", ""}, {"frieza_saga", "Frieza Saga", ""}, {"android_saga", "Cell Saga", ""}, {"future_saga", "Future Saga", ""}, {"buu_saga", "Buu Saga", ""}, {"movies_saga", "Movies Saga", ""}, {"daima_saga", "Daima Saga", ""}, {"gt_saga", "GT Saga", ""}, {"beerus_saga", "Beerus Saga", "soon"}, {"rof_saga", "RoF Saga", "soon"}, {"u7vsu6_saga", "U7vsU6 Saga", "soon"}};
   /**
    * Prefix for the group key of a secret sub-heading in story mode, so fold can tell it apart
    * from the saga heading it sits under.
    */
   private static final String SECRET = "secret:";
   /**
    * Built in the static block. It compares tab rank, then saga rank, saga id, anchor, depth and
    * finally the key, so entries that tie on everything else keep a stable order across refreshes.
    */
   private static final Comparator<SideQuestsPage.Entry> ORDER;
   /**
    * Shared across page instances and keyed by quest key. Each value is the epoch millisecond from
    * which a resummon is allowed again.
    */
   private static final Map<String, Long> RESUMMON_READY_AT;
   /**
    * Last key chosen in side mode and in story mode. These are static, so a new page opens on the
    * same quest.
    */
   private static String remembered;
   private static String rememberedStory;
   /**
    * Each catalogue is cached together with the stamp it was built from. catalogue and
    * storyCatalogue return the cached list as long as the stamp is equal.
    */
   private static Object catalogueStamp;
   private static List<SideQuestsPage.Known> catalogue;
   private static Object storyStamp;
   private static List<SideQuestsPage.Known> storyCatalogue;
   /**
    * Set by the first warnOnce call and shared by all instances, so a failing quest read is logged
    * only once per run.
    */
   private static boolean warned;
   /**
    * Empty text, which makes drawRow draw no progress at the right end of the row.
    */
   private static final SideQuestsPage.Progress NO_PROGRESS;
   /**
    * entries holds every collected entry. shown holds only the rows laid out in open groups, in
    * list order, and items holds the headings and rows with their y offsets. Keyboard moves and
    * the fallback selection walk shown.
    */
   private List<SideQuestsPage.Entry> entries = List.of();
   private List<SideQuestsPage.Entry> shown = List.of();
   private List<SideQuestsPage.Item> items = List.of();
   /**
    * Number of entries per tab, indexed by Tab ordinal. The counts cover all entries, whatever the
    * search or giver filter.
    */
   private final int[] tabCounts;
   /**
    * Null until the first refresh that has entries picks SideQuestRules.defaultTab. shownTab
    * covers the null case until then.
    */
   private SideQuestRules.Tab tab;
   /**
    * Group key of the giver filter, or null for all givers. Keys are the display names from
    * giverKey, with the empty string for quests without a real giver. Two NPC ids that share a
    * name therefore share one filter entry.
    */
   private String giver;
   private Component giverName;
   private String query;
   /**
    * Fold choices per tab, mapping a group key to whether it is open. A group with no stored
    * choice uses SideQuestRules.startsCollapsed.
    */
   private final Map<SideQuestRules.Tab, Map<String, Boolean>> opened;
   /**
    * Caches npcName results per raw NPC id for giverKey and giverLabel.
    */
   private final Map<String, Component> npcNames;
   private List<SideQuestsPage.GiverChoice> giverChoices;
   private boolean giversOpen;
   private float giverScroll;
   /**
    * Rows in the groups that passed the filters, folded groups included. Story mode counts only
    * the rows that are laid out.
    */
   private int matching;
   /**
    * Asks the next refresh to jump to the first shown row when the chosen quest is no longer
    * shown. View changes and the first tab pick set it.
    */
   private boolean reselect;
   private EditBox search;
   private int contentHeight;
   /**
    * selected is the entry resolved from chosenKey on the latest refresh. While no row is shown,
    * chosenKey keeps its value. Otherwise a key that is no longer listed is replaced by the first
    * shown row.
    */
   private SideQuestsPage.Entry selected;
   private String chosenKey;
   /**
    * True while the player still has to pick a difficulty and is solo or the party leader. The
    * action button then opens QuestTreeScreen, and press sends nothing.
    */
   private boolean gated;
   /**
    * Whether the catalogue of the current mode holds any quest. It lets an empty list tell "no
    * quests at all" apart from "none to list".
    */
   private boolean anyAtAll;
   /**
    * Detail lines of the selected entry, and their summed height multiplied by the 0.75 draw
    * scale.
    */
   private List<SideQuestsPage.Line> sheet;
   private float sheetHeight;
   /**
    * Each scroll has a target that input moves, and a drawn value that eases toward the target
    * every frame.
    */
   private float listScroll;
   private float listScrollTarget;
   private float sheetScroll;
   private float sheetScrollTarget;
   /**
    * System.nanoTime of the previous frame. A value of 0 means no frame has been drawn yet, which
    * makes the first dt 0.
    */
   private long lastFrame;
   private int ticks;
   /**
    * Guards the single summary log line written per page instance.
    */
   private boolean told;
   /**
    * Set by the first initPage that has a selection. That call scrolls the list to the selection
    * at once instead of easing.
    */
   private boolean revealed;
   /**
    * Key and action of the last sent request, and the ticks left to wait for its answer.
    */
   private String pendingKey;
   private SideQuestRules.Action pendingAction;
   private int pendingTicks;
   /**
    * Quest whose start should close the screen once it turns ACCEPTED, and the ticks left before
    * the wait is given up.
    */
   private String closeKey;
   private int closeTicks;
   /**
    * Ticks left after Claim all was pressed. While this is above 0, claimAll adds no button, and
    * both signatures change when it reaches 0.
    */
   private int claimWait;
   /**
    * Pointer position in the current frame, kept for the locked-saga tooltip that sagaHead draws.
    */
   private int pointerX;
   private int pointerY;
   private final boolean story;
   /**
    * Party footer, drawn and sized only in story mode.
    */
   private final PartyFooter party;
   /**
    * Figure shown on the middle stage in story mode. It is ticked and closed together with the
    * screen.
    */
   private final StageFigure figure;
   /**
    * Story-mode fold choices, mapping a saga id to whether it is open. A saga with no stored
    * choice is open only when it is the saga of the chosen entry.
    */
   private final Map<String, Boolean> sagaOpened;

   /**
    * Opens the page in side-quest mode.
    */
   public SideQuestsPage() {
      this(FrameRules.Page.SIDE_QUESTS, false);
   }

   /**
    * Story mode is reached through this package-private constructor with story set to true.
    */
   SideQuestsPage(FrameRules.Page page, boolean story) {
      super(page);
      this.tabCounts = new int[SideQuestRules.Tab.values().length];
      this.query = "";
      this.opened = new EnumMap<>(SideQuestRules.Tab.class);
      this.npcNames = new HashMap();
      this.giverChoices = List.of();
      this.giverName = Component.m_237119_();
      this.sheet = List.of();
      this.party = new PartyFooter();
      this.figure = new StageFigure();
      this.sagaOpened = new HashMap();
      this.story = story;
   }

   /**
    * Builds the counts and names for a compact quest summary without needing a page instance.
    * collect returns side-mode entries already sorted by ORDER, so the lead is the first ACTIVE
    * entry in that order. AVAILABLE and FAILED both count as available and add their real giver
    * ids, which are passed to SideQuestRules.givers with 3. Missing stats give EMPTY. Any runtime
    * or linkage error is logged once through warnOnce and also gives EMPTY.
    */
   public static SideQuestsPage.Summary summary() {
      try {
         StatsData stats = stats();
         if (stats == null) {
            return SideQuestsPage.Summary.EMPTY;
         } else {
            int active = 0;
            int claimable = 0;
            int available = 0;
            SideQuestsPage.Entry lead = null;
            List<String> giverIds = new ArrayList();
            Iterator entryIterator = collect(stats, false).iterator();

            while(entryIterator.hasNext()) {
               SideQuestsPage.Entry entry = (SideQuestsPage.Entry)entryIterator.next();
               switch(entry.state()) {
               case ACTIVE:
                  ++active;
                  if (lead == null) {
                     lead = entry;
                  }
                  break;
               case CLAIMABLE:
                  ++claimable;
                  break;
               case AVAILABLE:
               case FAILED:
                  ++available;
                  if (realGiver(entry.quest().getQuestGiver())) {
                     giverIds.add(entry.quest().getQuestGiver());
                  }
                  break;
               default:
                  break;
               }
            }

            List<Component> givers = new ArrayList();
            Iterator idIterator = SideQuestRules.givers(giverIds, 3).iterator();

            while(idIterator.hasNext()) {
               String id = (String)idIterator.next();
               givers.add(MenuPaint.inFont(npcName(id)));
            }

            // With no active quest, the lead title is empty text and the progress is an empty
            // string.
            return new SideQuestsPage.Summary(active, claimable, available, lead == null ? Component.m_237119_() : MenuPaint.inFont(lead.title()), lead == null ? "" : lead.progress().getString(), List.copyOf(givers));
         }
      } catch (RuntimeException | LinkageError error) {
         warnOnce(error);
         return SideQuestsPage.Summary.EMPTY;
      }
   }

   /**
    * Rebuilds the page widgets. refresh runs first so that selected, gated and pendingKey are
    * current before the action button is built. The button appears when the page is gated, or when
    * hasButton accepts the selected entry's action. Gating takes precedence and sends the player
    * to the quest tree screen to pick a difficulty.
    */
   protected void initPage() {
      this.refresh();
      SideQuestsPage.Entry entry;
      // Runs only on the first build: the list scrolls to the remembered selection at once.
      if (!this.revealed && this.selected != null) {
         this.revealed = true;
         this.reveal(this.selected, true);
      }

      SideQuestsPage.Layout l = this.layout();
      if (this.story) {
         this.storyWidgets();
      } else {
         this.placeSearch(l);
         StatsData stats = stats();
         if (stats != null) {
            this.claimAll(stats);
         }
      }

      entry = this.selected;
      if (entry == null && !this.gated) {
         return;
      }

      // With no selection, this point is reached only when the page is gated, and the gated branch
      // below ignores the action.
      SideQuestRules.Action action = entry == null ? SideQuestRules.Action.NONE : entry.action();
      if (!hasButton(action) && !this.gated) {
         return;
      }

      Runnable onPress;
      Component label;
      SlantButton.Look look;
      if (this.gated) {
         label = MenuPaint.tr("gui.dmzsparking.menu.side.action.difficulty");
         look = SlantButton.Look.ACTION;
         onPress = () -> {
            this.switchMenu(new QuestTreeScreen());
         };
      } else {
         label = MenuPaint.tr(labelKey(entry));
         // An entry that is still waiting for its answer gets the DEAD look.
         look = this.pendingKey != null && this.pendingKey.equals(entry.key()) ? SlantButton.Look.DEAD : lookOf(action);
         // The key and the action are captured now. press checks that the entry still has this
         // action, so a button left over from an older state sends nothing.
         String key = entry.key();
         onPress = () -> {
            this.press(key, action);
         };
      }

      // The button spans the panel width less 12 on each side, is 14 high, and sits 6 below the
      // top of the FOOT strip.
      SlantButton button = (new SlantButton(l.panelX() + 12, l.panelY() + l.panelH() - FOOT + 6, l.panelW() - 24, 14, 4.0F, label, look, null, onPress)).scale(0.8F);
      button.look(look);
      this.right(button);
   }

   /**
    * The EditBox is created once and kept across rebuilds, so its text and focus survive. Each
    * build only moves and resizes it within the tools row. Its width is the search slot less 10,
    * and never less than 12.
    */
   private void placeSearch(SideQuestsPage.Layout l) {
      SideQuestsPage.Tools t = tools(l);
      int x = Math.round(t.searchX()) + 5;
      int w = Math.max(12, Math.round(t.searchW()) - 10);
      if (this.search == null) {
         this.search = new EditBox(this.f_96547_, x, l.toolsY() + 3, w, 10, MenuPaint.tr("gui.dmzsparking.menu.side.search"));
         this.search.m_94199_(SEARCH_MAX);
         this.search.m_94182_(false);
         this.search.m_94202_(-1250068);
         this.search.m_257771_(MenuPaint.tr("gui.dmzsparking.menu.side.search").m_130938_((s) -> {
            return s.m_178520_(9871024);
         }));
         // Every text change goes through searchFor.
         this.search.m_94151_(this::searchFor);
      }

      this.search.m_252865_(x);
      this.search.m_253211_(l.toolsY() + 3);
      this.search.m_93674_(w);
      this.left(this.search);
   }

   /**
    * Only a real change resets the view: the popup closes, the list scrolls to the top, and the
    * next refresh may move the selection to the first match. Null text counts as empty.
    */
   private void searchFor(String text) {
      String next = text == null ? "" : text;
      if (!next.equals(this.query)) {
         this.query = next;
         this.giversOpen = false;
         this.listScroll = 0.0F;
         this.listScrollTarget = 0.0F;
         this.reselect = true;
         this.refresh();
      }
   }

   /**
    * Rebuilds through the parent, then gives focus back to the search box when it had focus before
    * and is still among the children. This way a rebuild while typing does not interrupt the
    * typing.
    */
   protected void m_232761_() {
      boolean typing = this.search != null && this.search.m_93696_();
      super.m_232761_();
      if (typing && this.m_6702_().contains(this.search)) {
         this.m_7522_(this.search);
      }

   }

   /**
    * Lists every value the widgets depend on: the menu state version, the selected key and action,
    * the pending key and the gated flag, plus the claim-all state, and the party signature in
    * story mode. A change in any of these means the buttons built by initPage are out of date.
    */
   protected Object signature() {
      SideQuestsPage.Entry entry = this.selected;
      return List.of(MenuClientState.version(), entry == null ? "" : entry.key(), entry == null ? "" : entry.action().name(), this.pendingKey == null ? "" : this.pendingKey, this.gated, this.story ? this.storySignature() : List.of(stats() != null && anyClaimable(stats()), this.claimWait > 0));
   }

   public void m_86600_() {
      super.m_86600_();
      this.figure.tick();
   }

   public void m_7861_() {
      this.figure.close();
      super.m_7861_();
   }

   /**
    * Counts down claimWait and pendingTicks, handles the close wait, then refreshes every 5 ticks.
    * While a request is pending it refreshes every tick, so the answer shows up quickly. For
    * example, pendingTicks set to 20 clears on the 20th tick.
    */
   protected void tickPage() {
      if (this.claimWait > 0) {
         --this.claimWait;
      }

      ++this.ticks;
      if (this.pendingKey != null && --this.pendingTicks <= 0) {
         this.pendingKey = null;
      }

      this.tickClose();
      if (this.pendingKey != null || this.ticks % 5 == 0) {
         this.timed("refresh", this::refresh);
      }

   }

   /**
    * While closeKey is set, closes the screen as soon as that quest's status reads ACCEPTED, so
    * the player is out of the menu when the quest enemy appears. After CLOSE_WAIT_TICKS without
    * that status, it stops waiting and leaves the screen open.
    */
   private void tickClose() {
      if (this.closeKey != null) {
         StatsData stats = stats();
         if (stats != null && stats.getPlayerQuestData().getQuestStatus(this.closeKey) == QuestStatus.ACCEPTED) {
            this.closeKey = null;
            this.m_7379_();
         } else {
            if (--this.closeTicks <= 0) {
               this.closeKey = null;
            }

         }
      }
   }

   /**
    * Recomputes everything the page shows, and the order of steps matters. Entries and tab counts
    * come first, because lay reads the tab through shownTab. lay must run before the selection is
    * resolved, because reselect and the fallbacks pick from shown. The sheet is built last, for
    * the final choice. A read error leaves the list empty and is logged once.
    */
   private void refresh() {
      Player player = Minecraft.m_91087_().f_91074_;
      StatsData stats = stats();
      List<SideQuestsPage.Entry> fresh = List.of();
      boolean gate = false;
      List<SideQuestsPage.Line> lines = List.of();
      if (player != null && stats != null) {
         try {
            fresh = collect(stats, this.story);
            // collect has just refreshed the static catalogue field, so this reads the current
            // mode's cache.
            this.anyAtAll = !(this.story ? storyCatalogue : catalogue).isEmpty();
            gate = gated(stats.getPlayerQuestData(), player);
         } catch (RuntimeException | LinkageError error) {
            warnOnce(error);
            fresh = List.of();
         }
      }

      this.entries = fresh;
      this.gated = gate;
      Arrays.fill(this.tabCounts, 0);
      Iterator entryIterator = fresh.iterator();

      while(entryIterator.hasNext()) {
         SideQuestsPage.Entry entry = (SideQuestsPage.Entry)entryIterator.next();
         SideQuestRules.Tab home = SideQuestRules.tabOf(entry.state());
         if (home != null) {
            ++this.tabCounts[home.ordinal()];
         }
      }

      // The tab is chosen only once, from the first non-empty counts. Later changes in the counts
      // do not move it.
      if (this.tab == null && !fresh.isEmpty()) {
         this.tab = SideQuestRules.defaultTab(this.tabCounts);
         this.reselect = true;
      }

      // In story mode an unset choice starts from the remembered story key, or else from
      // storyPick. This runs before lay so that laySagas opens the chosen saga.
      if (this.story && this.chosenKey == null) {
         this.chosenKey = rememberedStory != null ? rememberedStory : storyPick(fresh);
      }

      this.items = this.lay(fresh);
      // Side mode starts from the static remembered key, which may be null.
      if (this.chosenKey == null) {
         this.chosenKey = this.story ? (rememberedStory != null ? rememberedStory : storyPick(fresh)) : remembered;
      }

      SideQuestsPage.Entry chosen = find(fresh, this.chosenKey);
      // Applies only while reselect is set. A choice missing from the visible rows moves to the
      // first shown row, and the sheet scrolls back to its top.
      if (this.reselect && !this.shown.isEmpty() && (chosen == null || find(this.shown, chosen.key()) == null)) {
         chosen = this.shown.get(0);
         this.chosenKey = chosen.key();
         this.sheetScroll = 0.0F;
         this.sheetScrollTarget = 0.0F;
      }

      // reselect is kept while the list is empty, so a refresh that runs before the quest data
      // arrives does not use it up.
      if (!fresh.isEmpty()) {
         this.reselect = false;
      }

      // Any missing choice falls back to the first shown row. With nothing shown, selected becomes
      // null.
      if (chosen == null && !this.shown.isEmpty()) {
         chosen = this.shown.get(0);
         this.chosenKey = chosen.key();
      }

      if (this.story) {
         this.showFigure(chosen);
      }

      this.selected = chosen;
      // The pending request counts as answered when the selection is gone, is another quest, or
      // shows another action. The row is then scrolled into view, because its place in the list
      // may have changed.
      if (this.pendingKey != null && (chosen == null || !this.pendingKey.equals(chosen.key()) || chosen.action() != this.pendingAction)) {
         this.pendingKey = null;
         this.reveal(chosen, false);
      }

      if (chosen != null && player != null && stats != null) {
         try {
            // Wrap width in unscaled font units. The sheet is drawn at 0.75, so the panel width
            // less 16 is divided by 0.75, and 16 is added back for sheet to subtract. For example,
            // panelW 166 gives 150 / 0.75 + 16 = 216, and sheet wraps at 200.
            lines = this.sheet(chosen, stats, player, Math.round((float)(this.layout().panelW() - 16) / 0.75F) + 16);
         } catch (RuntimeException | LinkageError error) {
            warnOnce(error);
         }
      }

      this.sheet = lines;
      float height = 0.0F;

      SideQuestsPage.Line line;
      for(Iterator lineIterator = lines.iterator(); lineIterator.hasNext(); height += line.height()) {
         line = (SideQuestsPage.Line)lineIterator.next();
      }

      // Stored in screen pixels, to match the 0.75 draw scale used by renderPanel and
      // maxSheetScroll.
      this.sheetHeight = height * 0.75F;
      // Logs one line of counts per page instance, in side mode only. FAILED entries are counted
      // together with the quests still to take.
      if (!this.told && stats != null && !this.story) {
         this.told = true;
         int outside = 0;
         Iterator outsideIterator = fresh.iterator();

         while(outsideIterator.hasNext()) {
            SideQuestsPage.Entry entry = (SideQuestsPage.Entry)outsideIterator.next();
            if (entry.saga() == null) {
               ++outside;
            }
         }

         DMZSparking.LOGGER.info("[Menu] side quests page: {} listed ({} active, {} to claim, {} to take, {} done), {} outside DragonMineZ' tree, difficulty chosen: {}.", new Object[]{fresh.size(), count(fresh, State.ACTIVE), count(fresh, State.CLAIMABLE), count(fresh, State.AVAILABLE) + count(fresh, State.FAILED), count(fresh, State.DONE), outside, !gate});
      }

   }

   /**
    * Groups the entries of the shown tab by giver key, keeping list order, and rebuilds the giver
    * choices. perGiver and inTab count every entry of the tab, so the popup counts ignore the
    * search and the giver filter. groups keeps only the entries that pass both. A selected giver
    * with no quest in this tab stays in the popup with a count of 0.
    */
   private List<SideQuestsPage.Item> lay(List<SideQuestsPage.Entry> list) {
      if (this.story) {
         return this.laySagas(list);
      } else {
         SideQuestRules.Tab current = this.shownTab();
         // Whether groups start folded may depend on whether a text or giver filter is active.
         boolean filtered = !this.query.isBlank() || this.giver != null;
         Map<String, List<SideQuestsPage.Entry>> groups = new LinkedHashMap();
         Map<String, Component> names = new HashMap();
         Map<String, Integer> perGiver = new HashMap();
         int inTab = 0;
         Iterator iterator = list.iterator();

         while(iterator.hasNext()) {
            SideQuestsPage.Entry entry = (SideQuestsPage.Entry)iterator.next();
            if (SideQuestRules.tabOf(entry.state()) == current) {
               ++inTab;
               String id = entry.quest().getQuestGiver();
               String key = this.giverKey(id);
               names.putIfAbsent(key, this.giverLabel(id));
               perGiver.merge(key, 1, Integer::sum);
               // The search text is matched against the title and the giver key through
               // SideQuestRules.matches.
               if ((this.giver == null || this.giver.equals(key)) && SideQuestRules.matches(this.query, entry.title().getString(), key)) {
                  groups.computeIfAbsent(key, (k) -> {
                     return new ArrayList();
                  }).add(entry);
               }
            }
         }

         List<String> keys = new ArrayList(perGiver.keySet());
         if (this.giver != null && !perGiver.containsKey(this.giver)) {
            keys.add(this.giver);
            names.put(this.giver, this.giverName);
         }

         // Quests without a known giver sort last.
         keys.sort(Comparator.comparing((k) -> {
            return k.isEmpty() ? "\uffff" : k.toLowerCase(Locale.ROOT);
         }));
         List<SideQuestsPage.GiverChoice> choices = new ArrayList();
         // The first choice has a null key. It clears the filter and shows the total for the tab.
         choices.add(new SideQuestsPage.GiverChoice(null, MenuPaint.tr("gui.dmzsparking.menu.side.givers.all"), inTab));
         iterator = keys.iterator();

         while(iterator.hasNext()) {
            String key = (String)iterator.next();
            choices.add(new SideQuestsPage.GiverChoice(key, names.get(key), perGiver.getOrDefault(key, 0)));
         }

         this.giverChoices = List.copyOf(choices);
         List<SideQuestsPage.Item> out = new ArrayList();
         List<SideQuestsPage.Entry> rows = new ArrayList();
         // Stored fold choices for this tab, or an empty map when none exist yet.
         Map<String, Boolean> chosenOpen = (Map)this.opened.getOrDefault(current, Map.of());
         int y = 0;
         int count = 0;
         boolean lastFolded = false;
         boolean lastRow = false;

         for(Iterator groupIterator = groups.entrySet().iterator(); groupIterator.hasNext(); ) {
            Map.Entry<String, List<SideQuestsPage.Entry>> group = (Map.Entry)groupIterator.next();
            if (!out.isEmpty()) {
               // Two open groups with one row each: heads at 0 and 34 (12 + 16 + 6).
               y += lastFolded ? FOLDED_GAP : SECTION_GAP;
            }

            Boolean open = chosenOpen.get(group.getKey());
            // An explicit fold choice wins. Otherwise SideQuestRules decides from the tab and the
            // filter state.
            boolean collapsed = open != null ? !open : SideQuestRules.startsCollapsed(current, filtered);
            Component label = MenuPaint.lit(names.get(group.getKey()).getString().toUpperCase(Locale.ROOT));
            out.add(new SideQuestsPage.Item(null, group.getKey(), label, ((List)group.getValue()).size(), collapsed, y));
            // reveal, itemAt and renderList rely on the same values.
            y += GROUP_H;
            // The rows of folded groups are counted too, so matching is the number of matches, not
            // the number of drawn rows.
            count += ((List)group.getValue()).size();
            lastFolded = collapsed;
            lastRow = false;
            if (!collapsed) {
               Iterator rowIterator = ((List)group.getValue()).iterator();

               while(rowIterator.hasNext()) {
                  SideQuestsPage.Entry entry = (SideQuestsPage.Entry)rowIterator.next();
                  out.add(new SideQuestsPage.Item(entry, group.getKey(), null, 0, false, y));
                  rows.add(entry);
                  y += ROW_PITCH;
                  lastRow = true;
               }
            }
         }

         this.shown = List.copyOf(rows);
         this.matching = count;
         // Trims the unused tail of the last row's pitch. One open group with one row: y ends at
         // 12 + 16 = 28, and contentHeight is 26 = 12 + 14.
         this.contentHeight = out.isEmpty() ? 0 : (lastRow ? y - (ROW_PITCH - ROW_H) : y);
         return out;
      }
   }

   /**
    * Returns the stored tab, or the default for the current counts while no tab has been picked.
    */
   private SideQuestRules.Tab shownTab() {
      return this.tab != null ? this.tab : SideQuestRules.defaultTab(this.tabCounts);
   }

   /**
    * Group key for a giver: the empty string when the id does not resolve to a translated NPC
    * name, otherwise the resolved name text. Grouping by display name merges numbered variants
    * such as guard_1 and guard_2 that translate to the same name.
    */
   private String giverKey(String npcId) {
      if (!realGiver(npcId)) {
         return "";
      } else {
         Component name = this.npcNames.computeIfAbsent(npcId, SideQuestsPage::npcName);
         return name.getString();
      }
   }

   /**
    * Heading text for the same key: a translated no-giver label for unknown ids, otherwise the
    * cached NPC name.
    */
   private Component giverLabel(String npcId) {
      return !realGiver(npcId) ? MenuPaint.tr("gui.dmzsparking.menu.side.giver.none") : MenuPaint.inFont(this.npcNames.computeIfAbsent(npcId, SideQuestsPage::npcName));
   }

   /**
    * Measures each tab's label and count at the current text scale and asks SideQuestRules.tabFit
    * for widths across the list width. The returned fit also reports whether the labels fit whole.
    * renderTabs uses that to choose between scaled labels and truncated ones.
    */
   private SideQuestRules.TabFit tabFit(SideQuestsPage.Layout l) {
      SideQuestRules.Tab[] all = SideQuestRules.Tab.values();
      float[] words = new float[all.length];
      float[] figures = new float[all.length];
      this.tabText = 0.75F;

      // Shrinks the tab text until every tab fits the list width or the floor is reached.
      while(true) {
         SideQuestRules.Tab each;
         float size;
         for(int i = 0; i < all.length; ++i) {
            each = all[i];
            size = (float)this.f_96547_.m_92852_(tabLabel(each));
            words[each.ordinal()] = size * this.tabText;
            figures[each.ordinal()] = (float)this.f_96547_.m_92852_(MenuPaint.lit(String.valueOf(this.tabCounts[each.ordinal()]))) * this.tabText;
         }

         // TAB_GAP is the gap that tabs() places between tabs.
         SideQuestRules.TabFit fit = SideQuestRules.tabFit(words, figures, TAB_GAP, (float)l.listW());
         if (fit.fits() || this.tabText <= 0.4F) {
            return fit;
         }

         this.tabText *= 0.9F;
      }
   }

   /**
    * Turns the widths into pairs of x and width, indexed like Tab.values(), laid out left to right
    * from listX. For example, widths 50 and 40 put the tabs at listX and listX + 55.
    */
   private float[][] tabs(SideQuestsPage.Layout l) {
      float[] widths = this.tabFit(l).widths();
      float[][] out = new float[widths.length][2];
      float x = (float)l.listX();

      for(int i = 0; i < widths.length; ++i) {
         out[i][0] = x;
         out[i][1] = widths[i];
         x += widths[i] + TAB_GAP;
      }

      return out;
   }

   /**
    * Builds the translation key from the tab name in lower case.
    */
   private static Component tabLabel(SideQuestRules.Tab tab) {
      return MenuPaint.tr("gui.dmzsparking.menu.side.tab." + tab.name().toLowerCase(Locale.ROOT));
   }

   /**
    * Splits the tools row. The giver button takes 42% of the list width, clamped to 70..130. The
    * search field takes the rest less a 6-pixel gap, but at least 30. For example, listW 200 gives
    * giverW 84, searchW 110 and giverX at listX + 116.
    */
   private static SideQuestsPage.Tools tools(SideQuestsPage.Layout l) {
      float giverW = Mth.m_14036_((float)l.listW() * 0.42F, 70.0F, 130.0F);
      float searchW = Math.max(30.0F, (float)l.listW() - giverW - 6.0F);
      return new SideQuestsPage.Tools((float)l.listX(), searchW, (float)l.listX() + searchW + 6.0F, giverW);
   }

   /**
    * The popup is right-aligned with the giver button and is at least as wide as it. Rows are
    * limited by the room down to the list bottom, by POPUP_MAX_ROWS and by the choice count,
    * and are never fewer than 1.
    */
   private SideQuestsPage.Popup popup(SideQuestsPage.Layout l) {
      SideQuestsPage.Tools t = tools(l);
      float w = Math.max(t.giverW(), Math.min(170.0F, (float)l.listW()));
      float x = Math.max((float)l.listX(), t.giverX() + t.giverW() - w);
      float y = (float)l.toolsY() + TOOL_H + 2.0F;
      // Number of rows that fit between the popup top and the list bottom, keeping 6 pixels spare.
      // For example, 100 pixels of room gives (100 - 6) / 11 = 8 rows, and 5 choices then make the
      // popup 5 * 11 + 6 = 61 high.
      int fit = Math.max(1, (int)(((float)l.bottom() - y - 6.0F) / POPUP_ROW));
      int rows = Math.max(1, Math.min(Math.min(fit, POPUP_MAX_ROWS), this.giverChoices.size()));
      // The height adds 3 pixels above and 3 below the rows. giverAt and renderGivers start the
      // rows 3 below the top.
      return new SideQuestsPage.Popup(x, y, w, (float)(rows * POPUP_ROW) + 6.0F, rows);
   }

   /**
    * Derives every region from the frame plates. The list is inset 8 inside the left plate, and 5
    * narrower again for the scrollbar drawn at listX + listW + 3. In story mode the list bottom
    * rises by the party footer height plus 2. The detail panel takes the whole right plate, and
    * the tab and tools rows sit at fixed offsets from the top of the left plate.
    */
   private SideQuestsPage.Layout layout() {
      FrameRules.Plates p = this.plates();
      FrameRules.Box left = p.left();
      FrameRules.Box right = p.right();
      int inset = 8;
      int foot = this.story ? this.party.height(stats()) : 0;
      return new SideQuestsPage.Layout(left.x() + inset, left.w() - 2 * inset - 5, left.y() + (this.story ? STORY_LIST_TOP : LIST_TOP), left.bottom() - inset - (foot > 0 ? foot + 2 : 0), right.x(), right.y(), right.w(), right.h(), left.y() + TABS_Y, left.y() + TOOLS_Y);
   }

   /**
    * Sends the request for one action on one quest. It acts only when the entry still exists with
    * the expected action, stats are loaded, the same key is not already pending, and the page is
    * not gated. START and RESUMMON start the resummon cooldown. TRACK also writes the tracked id
    * into the local quest data, so rows show it at once. Any other action, CLAIM_AT_NPC included,
    * returns before anything is sent or marked pending.
    */
   private void press(String key, SideQuestRules.Action expected) {
      SideQuestsPage.Entry now = find(this.entries, key);
      StatsData stats = stats();
      if (now != null && stats != null && now.action() == expected && !key.equals(this.pendingKey)) {
         if (!this.gated) {
            long time = System.currentTimeMillis();
            switch(expected) {
            case START:
               NetworkHandler.sendToServer(new QuestActionC2S(ActionType.START, key, ""));
               RESUMMON_READY_AT.put(key, time + RESUMMON_COOLDOWN_MS);
               // Only quests with a kill objective that spawns its own enemy arm the close wait.
               if (spawnsQuestEnemy(now.quest())) {
                  this.closeKey = key;
                  this.closeTicks = CLOSE_WAIT_TICKS;
               }
               break;
            case RESUMMON:
               NetworkHandler.sendToServer(new QuestActionC2S(ActionType.RESUMMON, key, ""));
               RESUMMON_READY_AT.put(key, time + RESUMMON_COOLDOWN_MS);
               break;
            case TRACK:
               NetworkHandler.sendToServer(new SetTrackedQuestC2S(key));
               stats.getPlayerQuestData().setTrackedQuestId(key);
               break;
            case CLAIM:
               NetworkHandler.sendToServer(new ClaimQuestRewardC2S(key));
               break;
            default:
               return;
            }

            DMZSparking.LOGGER.info("[Menu] side quest {}: {} sent to DragonMineZ.", key, expected);
            this.pendingKey = key;
            this.pendingAction = expected;
            // While pending, the button looks DEAD and refresh runs every tick.
            this.pendingTicks = ANSWER_WAIT_TICKS;
         }
      }
   }

   /**
    * Decides which actions get the footer button. NONE and ASK_GIVER get none; ASK_GIVER shows a
    * note in the footer instead.
    */
   private static boolean hasButton(SideQuestRules.Action action) {
      boolean result;
      switch(action) {
      case NONE:
      case ASK_GIVER:
         result = false;
         break;
      case START:
      case RESUMMON:
      case TRACK:
      case CLAIM:
      case CLAIM_AT_NPC:
         result = true;
         break;
      default:
         // Reached only if Action gains a constant that this switch does not list. The switches in
         // stateLabel and stateColour behave the same way for State.
         throw new IncompatibleClassChangeError();
      }

      return result;
   }

   /**
    * START and CLAIM get PRIMARY, and RESUMMON and TRACK get ACTION. CLAIM_AT_NPC is drawn DEAD,
    * matching press, which sends nothing for it.
    */
   private static SlantButton.Look lookOf(SideQuestRules.Action action) {
      SlantButton.Look look;
      switch(action) {
      case START:
      case CLAIM:
         look = SlantButton.Look.PRIMARY;
         break;
      case RESUMMON:
      case TRACK:
         look = SlantButton.Look.ACTION;
         break;
      case CLAIM_AT_NPC:
      case ASK_GIVER:
      default:
         look = SlantButton.Look.DEAD;
      }

      return look;
   }

   /**
    * A FAILED quest whose action is START is labelled restart. Every action other than the four
    * listed gets the claim-at-NPC label.
    */
   private static String labelKey(SideQuestsPage.Entry entry) {
      String key;
      switch(entry.action()) {
      case START:
         key = entry.state() == State.FAILED ? "gui.dmzsparking.menu.side.action.restart" : "gui.dmzsparking.menu.side.action.start";
         break;
      case RESUMMON:
         key = "gui.dmzsparking.menu.side.action.resummon";
         break;
      case TRACK:
         key = "gui.dmzsparking.menu.side.action.track";
         break;
      case CLAIM:
         key = "gui.dmzsparking.menu.side.action.claim";
         break;
      default:
         key = "gui.dmzsparking.menu.side.action.claim_npc";
      }

      return key;
   }

   /**
    * Handles clicks in a fixed order. An open giver popup takes every click: a left click on a row
    * picks that giver, and a click outside the popup only closes it. Otherwise, a click outside a
    * focused search box drops its focus, the widgets get the click next, and for the left button
    * the tabs, the giver button and the list are tried in turn. x is moved into list space by
    * subtracting the left slide offset, which every hit test below expects.
    */
   public boolean m_6375_(double mouseX, double mouseY, int button) {
      SideQuestsPage.Layout l = this.layout();
      double uiX = this.toUiX(mouseX);
      double uiY = this.toUiY(mouseY);
      double x = uiX - (double)this.leftOffset(0.0F);
      int index;
      if (this.giversOpen) {
         SideQuestsPage.Popup p;
         if (button == 0) {
            index = this.giverAt(l, x, uiY);
            if (index >= 0) {
               SideQuestsPage.GiverChoice choice = this.giverChoices.get(index);
               this.pickGiver(choice.key(), choice.name());
               return true;
            }
         }

         p = this.popup(l);
         if (x < (double)p.x() || x > (double)(p.x() + p.w()) || uiY < (double)p.y() || uiY > (double)(p.y() + p.h())) {
            this.giversOpen = false;
         }

         return true;
      } else {
         if (this.search != null && this.search.m_93696_() && !this.search.m_5953_(uiX, uiY)) {
            this.m_7522_(null);
         }

         if (super.m_6375_(mouseX, mouseY, button)) {
            return true;
         } else if (button != 0) {
            return false;
         } else {
            // Tabs exist only in side mode.
            SideQuestRules.Tab hitTab = this.story ? null : this.tabAt(l, x, uiY);
            if (hitTab != null) {
               this.pickTab(hitTab);
               return true;
            } else {
               SideQuestsPage.Tools t = tools(l);
               if (!this.story && x >= (double)t.giverX() && x <= (double)(t.giverX() + t.giverW()) && uiY >= (double)l.toolsY() && uiY < (double)(l.toolsY() + 14)) {
                  this.giversOpen = true;
                  this.giverScroll = 0.0F;

                  for(index = 0; index < this.giverChoices.size(); ++index) {
                     if (Objects.equals(this.giverChoices.get(index).key(), this.giver)) {
                        // The popup opens with the current giver two rows below its top. For
                        // example, index 5 gives (5 - 2) * 11 = 33.
                        this.giverScroll = Math.max(0.0F, (float)((index - 2) * 11));
                     }
                  }

                  pip();
                  return true;
               } else {
                  SideQuestsPage.Item hit = this.itemAt(l, x, uiY);
                  if (hit == null) {
                     return false;
                  } else {
                     // Clicking a heading toggles its fold; clicking a row makes it the selection.
                     if (hit.entry() == null) {
                        this.fold(hit);
                     } else {
                        this.choose(hit.entry());
                     }

                     return true;
                  }
               }
            }
         }
      }
   }

   /**
    * Scrolls whichever area is under the pointer. The open popup comes first and moves two popup
    * rows per notch. Next is the list, whose range is widened by 6 to include the scrollbar,
    * moving one row pitch. Last is the detail panel, moving 18 pixels. The panel test uses the
    * right slide offset, because that plate moves separately.
    */
   public boolean m_6050_(double mouseX, double mouseY, double delta) {
      SideQuestsPage.Layout l = this.layout();
      double x = this.toUiX(mouseX);
      double y = this.toUiY(mouseY);
      double listX = x - (double)this.leftOffset(0.0F);
      SideQuestsPage.Popup p;
      if (this.giversOpen) {
         p = this.popup(l);
         if (listX >= (double)p.x() && listX <= (double)(p.x() + p.w()) && y >= (double)p.y() && y <= (double)(p.y() + p.h())) {
            this.giverScroll = Mth.m_14036_(this.giverScroll - (float)delta * 11.0F * 2.0F, 0.0F, this.maxGiverScroll(p));
            return true;
         }
      }

      if (listX >= (double)l.listX() && listX <= (double)(l.listX() + l.listW() + 6) && y >= (double)l.top() && y <= (double)l.bottom()) {
         this.listScrollTarget = Mth.m_14036_(this.listScrollTarget - (float)delta * 16.0F, 0.0F, this.maxListScroll(l));
         return true;
      } else {
         double panelX = x - (double)this.rightOffset(0.0F);
         if (this.selected != null && panelX >= (double)l.panelX() && panelX <= (double)(l.panelX() + l.panelW()) && y >= (double)l.panelY() && y <= (double)(l.panelY() + l.panelH())) {
            this.sheetScrollTarget = Mth.m_14036_(this.sheetScrollTarget - (float)delta * 18.0F, 0.0F, this.maxSheetScroll(l));
            return true;
         } else {
            return super.m_6050_(mouseX, mouseY, delta);
         }
      }
   }

   /**
    * Escape closes the popup first. While the search box has focus it takes every key except
    * Escape, Enter and keypad Enter, which only drop the focus, so typing never moves the
    * selection. After that, the up and down arrows step through the shown rows.
    */
   public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
      if (this.giversOpen && keyCode == 256) {
         this.giversOpen = false;
         return true;
      } else if (this.search != null && this.search.m_93696_()) {
         if (keyCode != 256 && keyCode != 257 && keyCode != 335) {
            this.search.m_7933_(keyCode, scanCode, modifiers);
            return true;
         } else {
            this.m_7522_(null);
            return true;
         }
      } else if ((keyCode == 265 || keyCode == 264) && !this.shown.isEmpty()) {
         int index = -1;

         int next;
         // index stays -1 when nothing is selected, so down selects the first row and up clamps to
         // it. For example, down on the 3rd of 5 rows gives index 2 + 1 = 3. At either end the
         // clamp leaves index unchanged and nothing happens.
         for(next = 0; this.selected != null && next < this.shown.size(); ++next) {
            if (this.shown.get(next).key().equals(this.selected.key())) {
               index = next;
            }
         }

         next = Mth.m_14045_(index + (keyCode == 264 ? 1 : -1), 0, this.shown.size() - 1);
         if (next != index) {
            this.choose(this.shown.get(next));
            this.reveal(this.selected, false);
         }

         return true;
      } else {
         return super.m_7933_(keyCode, scanCode, modifiers);
      }
   }

   /**
    * A click on the tab already shown still stores it when tab was null, so the default becomes a
    * fixed choice.
    */
   private void pickTab(SideQuestRules.Tab next) {
      if (next != this.shownTab() || this.tab == null) {
         this.tab = next;
         this.viewChanged();
      }
   }

   /**
    * The popup closes on any pick, but the view changes only for a different key.
    */
   private void pickGiver(String key, Component name) {
      this.giversOpen = false;
      if (!Objects.equals(key, this.giver)) {
         this.giver = key;
         this.giverName = name == null ? Component.m_237119_() : name;
         this.viewChanged();
      }
   }

   /**
    * Stores the flipped state, so a collapsed heading is saved as open. In story mode, locked saga
    * headings and secret sub-headings ignore the click. Side mode stores the choice under the tab
    * shown now.
    */
   private void fold(SideQuestsPage.Item head) {
      if (this.story) {
         if (head.locked() || head.group().startsWith(SECRET)) {
            return;
         }

         this.sagaOpened.put(head.group(), head.collapsed());
         pip();
         this.refresh();
      } else {
         this.opened.computeIfAbsent(this.shownTab(), (k) -> {
            return new HashMap();
         }).put(head.group(), head.collapsed());
         pip();
         this.refresh();
      }
   }

   /**
    * Closes the popup, scrolls to the top, and lets refresh move the selection to the first match.
    * Widgets are rebuilt only when that moved the selection, because the action button depends on
    * it.
    */
   private void viewChanged() {
      this.giversOpen = false;
      this.listScroll = 0.0F;
      this.listScrollTarget = 0.0F;
      this.reselect = true;
      pip();
      String before = this.selected == null ? null : this.selected.key();
      this.refresh();
      String after = this.selected == null ? null : this.selected.key();
      if (!Objects.equals(before, after)) {
         this.rebuildWidgetsWithoutTransition();
      }

   }

   private static void pip() {
      Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(MainSounds.PIP_MENU.get(), 1.0F));
   }

   /**
    * Choosing another quest stores its key both here and in the static memory of the current mode,
    * resets the sheet scroll, and rebuilds the widgets for its action button. Choosing the
    * selected quest again does nothing. refresh sets selected from chosenKey.
    */
   private void choose(SideQuestsPage.Entry entry) {
      if (this.selected == null || !this.selected.key().equals(entry.key())) {
         this.chosenKey = entry.key();
         if (this.story) {
            rememberedStory = entry.key();
         } else {
            remembered = entry.key();
         }

         this.sheetScroll = 0.0F;
         this.sheetScrollTarget = 0.0F;
         pip();
         this.rebuildWidgetsWithoutTransition();
      }
   }

   /**
    * Moves the list scroll target just far enough to show the entry's row. It scrolls up to the
    * row top, or to the heading above when the row is the first of its group, or down until the
    * row's bottom edge is in view. For example, with view 100, target 0 and a row at y 120, the
    * target becomes 120 + 14 - 100 = 34. instant also snaps the drawn scroll to the target.
    */
   private void reveal(SideQuestsPage.Entry entry, boolean instant) {
      if (entry != null) {
         SideQuestsPage.Layout l = this.layout();
         int view = l.bottom() - l.top();

         for(int i = 0; i < this.items.size(); ++i) {
            SideQuestsPage.Item item = this.items.get(i);
            if (item.entry() != null && item.entry().key().equals(entry.key())) {
               boolean first = i > 0 && this.items.get(i - 1).entry() == null;
               float top = first ? (float)(item.y() - GROUP_H) : (float)item.y();
               float target = this.listScrollTarget;
               if (top < target) {
                  target = top;
               } else if ((float)(item.y() + ROW_H) > target + (float)view) {
                  target = (float)(item.y() + ROW_H - view);
               }

               this.listScrollTarget = Mth.m_14036_(target, 0.0F, this.maxListScroll(l));
               if (instant) {
                  this.listScroll = this.listScrollTarget;
               }

               return;
            }
         }

      }
   }

   /**
    * Finds the heading or row under the point using the drawn scroll, as renderList does, so
    * clicks match what is on screen during the ease. The band starts 2 above the list top to match
    * the clip area. Headings are GROUP_H tall and rows ROW_H, so the 2-pixel gap in the row pitch
    * hits nothing.
    */
   private SideQuestsPage.Item itemAt(SideQuestsPage.Layout l, double x, double y) {
      if (!(x < (double)l.listX()) && !(x > (double)(l.listX() + l.listW())) && !(y < (double)(l.top() - 2)) && !(y >= (double)l.bottom())) {
         Iterator itemIterator = this.items.iterator();

         SideQuestsPage.Item item;
         float top;
         float height;
         do {
            if (!itemIterator.hasNext()) {
               return null;
            }

            item = (SideQuestsPage.Item)itemIterator.next();
            top = (float)l.top() + (float)item.y() - this.listScroll;
            height = item.entry() == null ? GROUP_H : ROW_H;
         } while(!(y >= (double)top) || !(y < (double)(top + height)));

         return item;
      } else {
         return null;
      }
   }

   /**
    * Hit-tests the tab row with the widths from tabs(), which recomputes the text scale on every
    * call.
    */
   private SideQuestRules.Tab tabAt(SideQuestsPage.Layout l, double x, double y) {
      if (!(y < (double)l.tabsY()) && !(y >= (double)(l.tabsY() + 14))) {
         float[][] rects = this.tabs(l);
         SideQuestRules.Tab[] all = SideQuestRules.Tab.values();
         int length = all.length;

         for(int i = 0; i < length; ++i) {
            SideQuestRules.Tab each = all[i];
            float left = rects[each.ordinal()][0];
            if (x >= (double)left && x <= (double)(left + rects[each.ordinal()][1])) {
               return each;
            }
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * Index of the popup row under the point, taking the popup scroll into account. For example, a
    * point 25 below the first row's top with giverScroll 33 gives floor(58 / 11) = 5. Points
    * outside the row area or past the last choice give -1.
    */
   private int giverAt(SideQuestsPage.Layout l, double x, double y) {
      SideQuestsPage.Popup p = this.popup(l);
      float top = p.y() + 3.0F;
      if (!(x < (double)p.x()) && !(x > (double)(p.x() + p.w())) && !(y < (double)top) && !(y >= (double)(top + (float)(p.rows() * POPUP_ROW)))) {
         int index = (int)Math.floor((y - (double)top + (double)this.giverScroll) / 11.0D);
         return index >= 0 && index < this.giverChoices.size() ? index : -1;
      } else {
         return -1;
      }
   }

   /**
    * For example, 15 choices in a 12-row popup give (15 - 12) * 11 = 33.
    */
   private float maxGiverScroll(SideQuestsPage.Popup p) {
      return Math.max(0.0F, (float)(this.giverChoices.size() * POPUP_ROW - p.rows() * POPUP_ROW));
   }

   /**
    * Content height beyond the visible list, or 0 when everything fits.
    */
   private float maxListScroll(SideQuestsPage.Layout l) {
      return Math.max(0.0F, (float)(this.contentHeight - (l.bottom() - l.top())));
   }

   /**
    * The 8 adds padding: lines start 4 below sheetTop, and 4 more remain under the last line.
    */
   private float maxSheetScroll(SideQuestsPage.Layout l) {
      return Math.max(0.0F, this.sheetHeight + 8.0F - (sheetBottom(l, this.selected) - sheetTop(l)));
   }

   /**
    * Lies below the title band and the state tag row, which is drawn at panel top + 23.
    */
   private static float sheetTop(SideQuestsPage.Layout l) {
      return (float)l.panelY() + 34.0F;
   }

   /**
    * Reserves FOOT + 2 when the footer holds a button or the ask-giver note, and a 6-pixel margin
    * otherwise. The tutorial highlight uses the same bounds.
    */
   private static float sheetBottom(SideQuestsPage.Layout l, SideQuestsPage.Entry entry) {
      boolean foot = entry != null && (hasButton(entry.action()) || entry.action() == SideQuestRules.Action.ASK_GIVER);
      return (float)l.panelY() + (float)l.panelH() - (foot ? (float)FOOT + 2.0F : 6.0F);
   }

   /**
    * Draws one frame. Scroll targets are clamped again each frame, because the content may have
    * shrunk, and are then eased by a frame-rate-independent factor. dt is capped at 0.1 s and ease
    * = 1 - exp(-15 dt); for example, dt 1/60 s gives about 0.22 of the remaining distance per
    * frame. The story middle is drawn before the plates, and the popup last, so it lies above the
    * list.
    */
   protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
      this.pointerX = mouseX;
      this.pointerY = mouseY;
      long now = System.nanoTime();
      float dt = this.lastFrame == 0L ? 0.0F : Math.min(0.1F, (float)(now - this.lastFrame) / 1.0E9F);
      this.lastFrame = now;
      float ease = (float)(1.0D - Math.exp(-15.0D * (double)dt));
      SideQuestsPage.Layout l = this.layout();
      this.listScrollTarget = Mth.m_14036_(this.listScrollTarget, 0.0F, this.maxListScroll(l));
      this.sheetScrollTarget = Mth.m_14036_(this.sheetScrollTarget, 0.0F, this.maxSheetScroll(l));
      this.listScroll += (this.listScrollTarget - this.listScroll) * ease;
      this.sheetScroll += (this.sheetScrollTarget - this.sheetScroll) * ease;
      int dx = this.leftOffset(partialTick);
      FrameRules.Plates p = this.plates();
      FrameRules.Box plate = p.left();
      if (this.story) {
         this.renderStoryMiddle(g, mouseX, mouseY, partialTick);
      }

      MenuPaint.plate(g, (float)(plate.x() + dx), (float)plate.y(), (float)plate.w(), (float)plate.h(), 200, true);
      long time = System.currentTimeMillis();
      if (this.story) {
         MenuPaint.band(g, this.f_96547_, (float)(plate.x() + dx) + (float)plate.w() / 2.0F, (float)plate.y() + 6.0F, MenuPaint.tr("gui.dragonminez.quest_tree.title").m_130940_(ChatFormatting.BOLD), -10496, (float)(plate.x() + dx) + 8.0F, (float)(plate.right() + dx) - 8.0F);
         this.party.render(g, this.f_96547_, stats(), plate, dx);
      } else {
         this.renderTabs(g, l, mouseX, mouseY, dx, time);
         this.renderTools(g, l, mouseX, mouseY, dx);
      }

      this.renderList(g, l, mouseX, mouseY, dx);
      this.renderPanel(g, l, this.rightOffset(partialTick));
      if (this.giversOpen) {
         this.renderGivers(g, l, mouseX, mouseY, dx);
      }

   }

   private void renderTabs(GuiGraphics g, SideQuestsPage.Layout l, int mouseX, int mouseY, int dx, long time) {
      SideQuestRules.Tab current = this.shownTab();
      SideQuestRules.TabFit fit = this.tabFit(l);
      float[][] rects = this.tabs(l);
      float y = (float)l.tabsY();
      SideQuestRules.Tab[] all = SideQuestRules.Tab.values();
      int length = all.length;

      for(int i = 0; i < length; ++i) {
         SideQuestRules.Tab each = all[i];
         float x = rects[each.ordinal()][0] + (float)dx;
         float w = rects[each.ordinal()][1];
         int count = this.tabCounts[each.ordinal()];
         boolean chosen = each == current;
         boolean hot = !chosen && !this.giversOpen && (double)mouseX >= (double)x && (double)mouseX <= (double)(x + w) && (double)mouseY >= (double)y && (double)mouseY < (double)(y + 14.0F);
         // A non-empty rewards tab pulses its edge when it is not selected. sin(time / 350)
         // repeats about every 2.2 seconds.
         boolean waiting = each == SideQuestRules.Tab.REWARDS && count > 0;
         int top;
         int bottom;
         int edge;
         float thick;
         int word;
         int number;
         if (chosen) {
            top = -181920242;
            bottom = -182972410;
            edge = -669616;
            thick = 0.75F;
            word = -669616;
            number = waiting ? -669616 : -1250068;
         } else if (waiting) {
            float pulse = (float)(Math.sin((double)time / 350.0D) * 0.5D + 0.5D);
            top = hot ? -265670062 : -518381514;
            bottom = hot ? -267118034 : -519039964;
            edge = MenuPaint.mix(-6918626, -669616, pulse);
            thick = 0.75F;
            word = -669616;
            number = -669616;
         } else {
            top = hot ? -265670062 : -434890710;
            bottom = hot ? -267118034 : -435549162;
            edge = hot ? -669616 : -12168592;
            thick = 0.5F;
            word = count == 0 ? -6906192 : (hot ? -1250068 : -3287836);
            number = count == 0 ? -6906192 : -9508609;
         }

         MenuPaint.panel(g, x, y, w, 14.0F, 5.0F, top, bottom, edge, thick);
         Component figure = MenuPaint.lit(String.valueOf(count));
         float figureW = (float)this.f_96547_.m_92852_(figure) * this.tabText;
         // Shifts the text down as it shrinks, so it stays centred in the 14-high tab. At scale 1
         // the offset is 3.5; at 0.75 it is 3.5 + 0.875.
         float line = y + 3.5F + (1.0F - this.tabText) * 3.5F;
         // When the labels fit, fit.textScale scales them further. Otherwise each label is cut to
         // the room left beside its count, measured in unscaled units, and dropped when 6 units or
         // fewer remain.
         if (fit.fits()) {
            float scale = fit.textScale() * this.tabText;
            float textY = y + 3.5F + (1.0F - scale) * 3.5F;
            MenuPaint.text(g, this.f_96547_, tabLabel(each), x + fit.side(), textY, word, true, scale);
         } else {
            int room = (int)((w - 2.0F * fit.side() - figureW - 5.0F) / this.tabText);
            if (room > 6) {
               MenuPaint.text(g, this.f_96547_, MenuPaint.fit(this.f_96547_, tabLabel(each), room), x + fit.side(), line, word, true, this.tabText);
            }
         }

         MenuPaint.text(g, this.f_96547_, figure, x + w - fit.side() - figureW, line, number, true, this.tabText);
      }

   }

   /**
    * Draws the search frame, highlighted while typing, and the giver button. The button label is
    * cut to the button width less 30, and its arrow points up while the popup is open.
    */
   private void renderTools(GuiGraphics g, SideQuestsPage.Layout l, int mouseX, int mouseY, int dx) {
      SideQuestsPage.Tools t = tools(l);
      float y = (float)l.toolsY();
      boolean typing = this.search != null && this.search.m_93696_();
      MenuPaint.panel(g, t.searchX() + (float)dx, y, t.searchW(), 14.0F, 0.0F, -435549162, -435680750, typing ? -669616 : -12168592, 0.5F);
      float x = t.giverX() + (float)dx;
      float w = t.giverW();
      boolean hot = !this.giversOpen && (double)mouseX >= (double)x && (double)mouseX <= (double)(x + w) && (double)mouseY >= (double)y && (double)mouseY < (double)(y + 14.0F);
      MenuPaint.panel(g, x, y, w, 14.0F, 5.0F, hot ? -265670062 : -434890710, hot ? -267118034 : -435549162, !this.giversOpen && !hot && this.giver == null ? -12168592 : -669616, this.giversOpen ? 0.75F : 0.5F);
      Component name = this.giver == null ? MenuPaint.tr("gui.dmzsparking.menu.side.giver.all") : MenuPaint.inFont(this.giverName);
      Component label = MenuPaint.tr("gui.dmzsparking.menu.side.giver", (Object)name);
      MenuPaint.text(g, this.f_96547_, MenuPaint.fit(this.f_96547_, label, (int)(w - 30.0F)), x + 8.0F, y + 3.5F, this.giver != null ? -669616 : (hot ? -1250068 : -3287836), true);
      float cx = x + w - 12.0F;
      float cy = y + 7.0F;
      int mark = !this.giversOpen && !hot ? -3287836 : -669616;
      if (this.giversOpen) {
         MenuPaint.quad(g, cx - 3.0F, cy + 1.5F, cx, cy - 1.5F, cx, cy - 1.5F, cx + 3.0F, cy + 1.5F, mark, mark, mark, mark);
      } else {
         MenuPaint.quad(g, cx - 3.0F, cy - 1.5F, cx + 3.0F, cy - 1.5F, cx, cy + 1.5F, cx, cy + 1.5F, mark, mark, mark, mark);
      }

   }

   /**
    * Draws the popup above the list. The row area is clipped and rows outside the view are
    * skipped. A row is hot only while the pointer is also inside the clip, so a half-hidden row
    * cannot light up under the border. The finally block releases the clip even when drawing
    * throws.
    */
   private void renderGivers(GuiGraphics g, SideQuestsPage.Layout l, int mouseX, int mouseY, int dx) {
      SideQuestsPage.Popup p = this.popup(l);
      float x = p.x() + (float)dx;
      MenuPaint.panel(g, x, p.y(), p.w(), p.h(), 0.0F, MenuPaint.withAlpha(-15196620, 250), MenuPaint.withAlpha(-15986916, 250), -669616, 0.75F);
      this.giverScroll = Mth.m_14036_(this.giverScroll, 0.0F, this.maxGiverScroll(p));
      float top = p.y() + 3.0F;
      float view = (float)(p.rows() * 11);
      g.m_280588_(toScreenCoord(x + 1.0F), toScreenCoord(top), toScreenCoord(x + p.w() - 1.0F), toScreenCoord(top + view));

      try {
         for(int i = 0; i < this.giverChoices.size(); ++i) {
            float rowY = top + (float)(i * 11) - this.giverScroll;
            if (!(rowY + 11.0F < top) && !(rowY > top + view)) {
               SideQuestsPage.GiverChoice choice = this.giverChoices.get(i);
               boolean chosen = Objects.equals(choice.key(), this.giver);
               boolean hot = (double)mouseX >= (double)x && (double)mouseX <= (double)(x + p.w()) && (double)mouseY >= (double)rowY && (double)mouseY < (double)(rowY + 11.0F) && (double)mouseY >= (double)top && (double)mouseY < (double)(top + view);
               if (hot) {
                  MenuPaint.slant(g, x + 2.0F, rowY, p.w() - 7.0F, 11.0F, 0.0F, -265670062, -267118034);
               }

               Component figure = MenuPaint.lit(String.valueOf(choice.count()));
               float figureW = (float)this.f_96547_.m_92852_(figure);
               int colour = chosen ? -669616 : (choice.count() == 0 ? -6906192 : (hot ? -1250068 : -3287836));
               MenuPaint.text(g, this.f_96547_, MenuPaint.fit(this.f_96547_, MenuPaint.inFont(choice.name()), (int)(p.w() - 24.0F - figureW)), x + 6.0F, rowY + 2.0F, colour, false);
               MenuPaint.text(g, this.f_96547_, figure, x + p.w() - 10.0F - figureW, rowY + 2.0F, choice.count() == 0 ? -6906192 : -9508609, false);
            }
         }
      } finally {
         g.m_280618_();
      }

      scrollbar(g, x + p.w() - 4.0F, top, view, (float)(this.giverChoices.size() * 11), this.giverScroll);
   }

   /**
    * With no items, prints one message. Story mode uses its own empty text. With no entries, it
    * says "empty" when the catalogue holds quests and "none" when it holds none. Otherwise it says
    * the tab is empty when its count is 0, and that nothing matches the filter when it is not. The
    * text wraps at the list width divided by its 0.75 scale.
    */
   private void renderList(GuiGraphics g, SideQuestsPage.Layout l, int mouseX, int mouseY, int dx) {
      int x = l.listX() + dx;
      if (this.items.isEmpty()) {
         if (Minecraft.m_91087_().f_91074_ != null && stats() != null) {
            String key;
            if (this.story) {
               key = "gui.dragonminez.quest_tree.no_sagas";
            } else if (this.entries.isEmpty()) {
               key = this.anyAtAll ? "gui.dmzsparking.menu.side.empty" : "gui.dmzsparking.menu.side.none";
            } else if (this.tabCounts[this.shownTab().ordinal()] == 0) {
               key = "gui.dmzsparking.menu.side.tab_empty";
            } else {
               key = "gui.dmzsparking.menu.side.no_match";
            }

            Component text = MenuPaint.tr(key);
            float y = (float)l.top();

            for(Iterator lineIterator = MenuPaint.wrap(this.f_96547_, text, (int)((float)l.listW() / 0.75F)).iterator(); lineIterator.hasNext(); y += 8.0F) {
               FormattedCharSequence line = (FormattedCharSequence)lineIterator.next();
               MenuPaint.text(g, this.f_96547_, line, (float)x, y, -3287836, false, 0.75F);
            }

         }
      } else {
         float top = (float)l.top();
         float bottom = (float)l.bottom();
         // A list area shorter than one row draws nothing.
         if (!(bottom - top < 14.0F)) {
            boolean inside = (double)mouseY >= (double)top - 2.0D && (double)mouseY < (double)bottom;
            long time = System.currentTimeMillis();
            g.m_280588_(toScreenCoord(x - 2), toScreenCoord(top - 2.0F), toScreenCoord(x + l.listW() + 6), toScreenCoord(bottom));

            try {
               Iterator itemIterator = this.items.iterator();

               while(itemIterator.hasNext()) {
                  SideQuestsPage.Item item = (SideQuestsPage.Item)itemIterator.next();
                  float y = top + (float)item.y() - this.listScroll;
                  // Items lying entirely outside the clip are skipped.
                  if (!(y + 14.0F < top - 2.0F) && !(y > bottom)) {
                     boolean hot;
                     if (item.entry() == null) {
                        hot = !this.giversOpen && inside && (double)mouseX >= (double)x && (double)mouseX <= (double)(x + l.listW()) && (double)mouseY >= (double)y && (double)mouseY < (double)(y + 12.0F);
                        this.drawHead(g, item, (float)x, y, (float)l.listW(), hot);
                     } else {
                        SideQuestsPage.Entry entry = item.entry();
                        boolean chosen = this.selected != null && this.selected.key().equals(entry.key());
                        hot = !chosen && !this.giversOpen && inside && (double)mouseX >= (double)x && (double)mouseX <= (double)(x + l.listW()) && (double)mouseY >= (double)y && (double)mouseY < (double)(y + 14.0F);
                        this.drawRow(g, entry, (float)x, y, (float)l.listW(), chosen, hot, time);
                     }
                  }
               }
            } finally {
               g.m_280618_();
            }

            scrollbar(g, (float)(x + l.listW() + 3), top, bottom - top, (float)this.contentHeight, this.listScroll);
         }
      }
   }

   /**
    * Story headings carry a counter and are drawn by sagaHead. A giver heading shows a fold arrow,
    * its name cut to fit at 0.8 scale, and its row count right after the name.
    */
   private void drawHead(GuiGraphics g, SideQuestsPage.Item head, float x, float y, float w, boolean hot) {
      if (head.counter() != null) {
         this.sagaHead(g, head, x, y, w, hot);
      } else {
         int colour = hot ? -1250068 : -6906192;
         fold(g, x + 3.0F, y + 5.0F, head.collapsed(), colour);
         float t = 0.8F;
         Component figure = MenuPaint.lit(String.valueOf(head.count()));
         float room = w - 9.0F - (float)this.f_96547_.m_92852_(figure) * t - 5.0F;
         FormattedCharSequence name = MenuPaint.fit(this.f_96547_, head.label(), (int)Math.max(8.0F, room / t));
         MenuPaint.text(g, this.f_96547_, name, x + 9.0F, y + 2.0F, colour, false, t);
         MenuPaint.text(g, this.f_96547_, figure, x + 9.0F + (float)this.f_96547_.m_92724_(name) * t + 4.0F, y + 2.0F, -9508609, false, t);
      }
   }

   /**
    * Draws one row: a frame that depends on selection or hover, a status mark, the progress and
    * tracked mark on the right, then the title fitted into the room left. Finished quests get a
    * tick. An active quest whose progress colour matches the one progress() gives a ready turn-in
    * gets a question mark. Every other row gets an exclamation mark.
    */
   private void drawRow(GuiGraphics g, SideQuestsPage.Entry entry, float x, float y, float w, boolean chosen, boolean hot, long time) {
      if (chosen) {
         MenuPaint.panel(g, x, y, w, 14.0F, 4.0F, -618964, -4304880, -669616, 0.75F);
      } else if (hot) {
         MenuPaint.panel(g, x, y, w, 14.0F, 4.0F, ROW_HOT_TOP, ROW_HOT_BOTTOM, -669616, 0.5F);
      } else {
         MenuPaint.panel(g, x, y, w, 14.0F, 4.0F, ROW_TOP, ROW_BOTTOM, -12168592, 0.5F);
      }

      float t = 0.8F;
      // Centres text of scale t in the 14-high row, plus half a pixel.
      float textY = y + (14.0F - 8.0F * t) / 2.0F + 0.5F;
      SideQuestRules.State state = entry.state();
      boolean finished = state == State.CLAIMABLE || state == State.DONE;
      float titleX;
      if (finished) {
         MenuPaint.slant(g, x + 3.0F, y + 2.0F, 13.0F, 10.0F, 3.0F, -669616, -6918626);
         tick(g, x + 9.5F, y + 7.0F, 6.5F, TICK_DARK);
         titleX = x + 20.0F;
      } else if (state == State.ACTIVE && entry.progressColour() == -8987044) {
         MenuPaint.text(g, this.f_96547_, MenuPaint.lit("?"), x + 6.0F, textY, -12973, true, t);
         titleX = x + 16.0F;
      } else {
         MenuPaint.exclamation(g, x + 7.0F, y + 2.0F, 10.0F);
         titleX = x + 16.0F;
      }

      float rightEdge = x + w - 6.0F;
      float rightWidth = 0.0F;
      if (state == State.CLAIMABLE) {
         float pulse = (float)(Math.sin((double)time / 350.0D) * 0.5D + 0.5D);
         // Alpha runs from 0.3 to 1.0 with the pulse and is reset to opaque afterwards, so later
         // draws are not faded.
         g.m_280246_(1.0F, 1.0F, 1.0F, 0.3F + pulse * 0.7F);
         MenuPaint.exclamation(g, rightEdge - 4.0F, y + 2.0F, 10.0F);
         g.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
         rightWidth = 6.0F;
      } else if (!entry.progress().getString().isEmpty()) {
         Component progress = MenuPaint.inFont(entry.progress());
         float pt = 0.65F;
         rightWidth = (float)this.f_96547_.m_92852_(progress) * pt;
         // Ask-giver progress is drawn without the text border.
         boolean border = entry.action() != SideQuestRules.Action.ASK_GIVER;
         MenuPaint.text(g, this.f_96547_, progress, rightEdge - rightWidth, y + (14.0F - 8.0F * pt) / 2.0F + 0.5F, entry.progressColour(), border, pt);
      }

      if (entry.tracked()) {
         // The tracked mark sits 5 pixels left of the progress text and widens the right reserve
         // by 8.
         float cx = rightEdge - rightWidth - 5.0F;
         float cy = y + 7.0F;
         MenuPaint.quad(g, cx, cy - 2.0F, cx + 2.0F, cy, cx, cy + 2.0F, cx - 2.0F, cy, -6897921, -6897921, -6897921, -6897921);
         rightWidth += 8.0F;
      }

      int colour = chosen ? -1250068 : (state == State.DONE ? -6906192 : -3287836);
      // Story rows prefix the title with a dash for side quests and with the quest id for saga
      // quests.
      Component title = this.story ? MenuPaint.lit(navPrefix(entry.quest())).m_7220_(MenuPaint.inFont(entry.title())) : MenuPaint.inFont(entry.title());
      QuestBoard.fitted(g, this.f_96547_, title, titleX, textY, rightEdge - rightWidth - 4.0F - titleX, colour, true, t);
   }

   /**
    * Draws the detail panel for the selection, and is skipped when the panel is under 60 high. The
    * title band and the state tags sit above sheetTop. The saga name goes right-aligned beside the
    * tags when more than 20 pixels remain. Sheet lines are drawn at 0.75 scale inside a clip,
    * culled outside it. The ask-giver note fills the footer when the action is ASK_GIVER and the
    * giver resolves.
    */
   private void renderPanel(GuiGraphics g, SideQuestsPage.Layout l, int dx) {
      SideQuestsPage.Entry entry = this.selected;
      if (entry != null && l.panelH() >= 60) {
         float x = (float)l.panelX() + (float)dx;
         float y = (float)l.panelY();
         float w = (float)l.panelW();
         float h = (float)l.panelH();
         MenuPaint.plate(g, x, y, w, h, 200, true);
         QuestBoard.band(g, this.f_96547_, MenuPaint.lit(entry.title().getString().toUpperCase(Locale.ROOT)), y + 6.0F, x + 8.0F, x + w - 8.0F);
         float tagY = y + 23.0F;
         float tagX = QuestBoard.tag(g, this.f_96547_, stateLabel(entry.state()), stateColour(entry.state()), x + 8.0F, tagY) + 3.0F;
         if (entry.tracked()) {
            tagX = QuestBoard.tag(g, this.f_96547_, MenuPaint.tr("gui.dmzsparking.menu.side.state.tracked"), -6897921, tagX, tagY) + 3.0F;
         }

         if (entry.saga() != null) {
            float t = 0.65F;
            float room = x + w - 8.0F - tagX;
            if (room > 20.0F) {
               FormattedCharSequence saga = MenuPaint.fit(this.f_96547_, MenuPaint.inFont(LocalizationUtil.localizedOrReadable(entry.saga().getName())), (int)(room / t));
               MenuPaint.text(g, this.f_96547_, saga, x + w - 8.0F - (float)this.f_96547_.m_92724_(saga) * t, tagY + 1.5F, -6906192, false, t);
            }
         }

         float bodyTop = sheetTop(l);
         float bodyBottom = sheetBottom(l, entry);
         if (bodyBottom - bodyTop > 8.0F) {
            g.m_280588_(toScreenCoord(x + 1.0F), toScreenCoord(bodyTop), toScreenCoord(x + w - 1.0F), toScreenCoord(bodyBottom));

            try {
               float t = 0.75F;
               float lineY = bodyTop + 4.0F - this.sheetScroll;
               Iterator lineIterator = this.sheet.iterator();

               while(lineIterator.hasNext()) {
                  SideQuestsPage.Line line = (SideQuestsPage.Line)lineIterator.next();
                  float lh = line.height() * t;
                  if (!(lineY + lh < bodyTop) && !(lineY > bodyBottom)) {
                     g.m_280168_().m_85836_();
                     // Translating by 8 * (1 - t) before scaling puts a line's local x 8 at screen
                     // x + 8, so the margin stays 8 pixels at any scale.
                     g.m_280168_().m_252880_(x + 8.0F * (1.0F - t), lineY, 0.0F);
                     g.m_280168_().m_85841_(t, t, 1.0F);
                     // The width (w - 16) / t + 16 makes right text, drawn to end at local width -
                     // 8, end on screen at x + 8 - 8t + t * ((w - 16) / t + 8) = x + w - 8.
                     this.drawLine(g, line, 0.0F, 0.0F, (w - 16.0F) / t + 16.0F);
                     g.m_280168_().m_85849_();
                  }

                  lineY += lh;
               }
            } finally {
               g.m_280618_();
            }

            scrollbar(g, x + w - 4.0F, bodyTop + 2.0F, bodyBottom - bodyTop - 4.0F, this.sheetHeight + 8.0F, this.sheetScroll);
         }

         if (entry.action() == SideQuestRules.Action.ASK_GIVER && realGiver(entry.quest().getQuestGiver())) {
            Component giver = MenuPaint.inFont(npcName(entry.quest().getQuestGiver())).m_130938_((s) -> {
               return s.m_178520_(16107600);
            });
            Component text = MenuPaint.tr("gui.dmzsparking.menu.side.ask_giver", (Object)giver);
            float t = 0.75F;
            List<FormattedCharSequence> lines = QuestBoard.noteLines(this.f_96547_, text, w - 24.0F);
            // A single note line starts 8 below the footer top; two or more lines start 4 below
            // it.
            float lineY = y + h - (float)FOOT + ((float)lines.size() > 1.0F ? 4.0F : 8.0F);

            FormattedCharSequence line;
            for(Iterator noteIterator = lines.iterator(); noteIterator.hasNext(); lineY += 8.0F) {
               line = (FormattedCharSequence)noteIterator.next();
               MenuPaint.text(g, this.f_96547_, line, x + (w - (float)this.f_96547_.m_92724_(line) * t) / 2.0F, lineY, -3287836, true, t);
            }
         }

      }
   }

   /**
    * OPEN draws an x and DONE draws a tick left of the indent. The main text and the right text
    * are both optional, and the right text ends 8 short of w.
    */
   private void drawLine(GuiGraphics g, SideQuestsPage.Line line, float x, float y, float w) {
      if (line.marker() == SideQuestsPage.Marker.OPEN) {
         MenuPaint.text(g, this.f_96547_, MenuPaint.lit("x"), x + 8.0F, y, -40876, true);
      } else if (line.marker() == SideQuestsPage.Marker.DONE) {
         tick(g, x + 10.5F, y + 3.5F, 7.0F, -8987044);
      }

      if (line.text() != null) {
         MenuPaint.text(g, this.f_96547_, line.text(), x + line.indent(), y, line.colour(), line.border());
      }

      if (line.right() != null) {
         MenuPaint.text(g, this.f_96547_, line.right(), x + w - 8.0F - (float)this.f_96547_.m_92724_(line.right()), y, line.rightColour(), true);
      }

   }

   /**
    * LOCKED shares the available label and colour.
    */
   private static Component stateLabel(SideQuestRules.State state) {
      String name;
      switch(state) {
      case ACTIVE:
         name = "active";
         break;
      case CLAIMABLE:
         name = "reward";
         break;
      case LOCKED:
      case AVAILABLE:
         name = "available";
         break;
      case FAILED:
         name = "failed";
         break;
      case DONE:
         name = "done";
         break;
      default:
         throw new IncompatibleClassChangeError();
      }

      return MenuPaint.tr("gui.dmzsparking.menu.side.state." + name);
   }

   private static int stateColour(SideQuestRules.State state) {
      int colour;
      switch(state) {
      case ACTIVE:
         colour = -1148898;
         break;
      case CLAIMABLE:
         colour = -669616;
         break;
      case LOCKED:
      case AVAILABLE:
         colour = -9508609;
         break;
      case FAILED:
         colour = -40876;
         break;
      case DONE:
         colour = -8987044;
         break;
      default:
         throw new IncompatibleClassChangeError();
      }

      return colour;
   }

   /**
    * Draws an arrow pointing right when folded and down when open.
    */
   private static void fold(GuiGraphics g, float cx, float cy, boolean folded, int colour) {
      if (folded) {
         MenuPaint.quad(g, cx - 1.25F, cy - 2.5F, cx + 1.75F, cy, cx + 1.75F, cy, cx - 1.25F, cy + 2.5F, colour, colour, colour, colour);
      } else {
         MenuPaint.quad(g, cx - 2.5F, cy - 1.25F, cx + 2.5F, cy - 1.25F, cx, cy + 1.75F, cx, cy + 1.75F, colour, colour, colour, colour);
      }

   }

   /**
    * Draws a check mark of two strokes scaled by size, at least 1 pixel thick.
    */
   private static void tick(GuiGraphics g, float cx, float cy, float size, int colour) {
      float thick = Math.max(1.0F, size * 0.18F);
      stroke(g, cx - size * 0.45F, cy, cx - size * 0.1F, cy + size * 0.35F, thick, colour);
      stroke(g, cx - size * 0.1F, cy + size * 0.35F, cx + size * 0.5F, cy - size * 0.4F, thick, colour);
   }

   /**
    * Draws a line as a quad by moving both ends half the thickness along the unit normal. Ends
    * closer than 1e-4 draw nothing, which also avoids dividing by zero.
    */
   private static void stroke(GuiGraphics g, float x1, float y1, float x2, float y2, float thick, int colour) {
      float dx = x2 - x1;
      float dy = y2 - y1;
      float length = (float)Math.sqrt((double)(dx * dx + dy * dy));
      if (!(length < 1.0E-4F)) {
         float nx = -dy / length * thick / 2.0F;
         float ny = dx / length * thick / 2.0F;
         MenuPaint.quad(g, x1 - nx, y1 - ny, x2 - nx, y2 - ny, x2 + nx, y2 + ny, x1 + nx, y1 + ny, colour, colour, colour, colour);
      }
   }

   /**
    * Draws nothing when the content fits or the track is 8 or less. The thumb is height² /
    * content, but at least 10, and is placed by the scroll fraction. For example, height 100,
    * content 400 and scroll 150 give a 25-pixel thumb at top + 75 * 0.5.
    */
   private static void scrollbar(GuiGraphics g, float x, float top, float height, float content, float scroll) {
      if (!(content <= height) && !(height <= 8.0F)) {
         MenuPaint.slant(g, x, top, 2.0F, height, 0.0F, TRACK_GROOVE, TRACK_GROOVE);
         float thumb = Math.max(10.0F, height * height / content);
         float y = top + (height - thumb) * Mth.m_14036_(scroll / (content - height), 0.0F, 1.0F);
         MenuPaint.slant(g, x, y, 2.0F, thumb, 0.0F, -6918626, -6918626);
      }
   }

   /**
    * Builds the detail lines in a fixed order of sections: story text, requirements, objectives,
    * the turn-in or NPC claim step, the giver, then rewards. Each section gets its heading and a
    * 5-unit gap only when it has content. width is the wrap width in unscaled units, and open
    * covers quests that can be taken or retaken.
    */
   private List<SideQuestsPage.Line> sheet(SideQuestsPage.Entry entry, StatsData stats, Player player, int panelW) {
      List<SideQuestsPage.Line> out = new ArrayList();
      int width = panelW - 16;
      PlayerQuestData pqd = stats.getPlayerQuestData();
      Quest quest = entry.quest();
      String key = entry.key();
      SideQuestRules.State state = entry.state();
      boolean open = state == State.AVAILABLE || state == State.FAILED;
      String description = quest.getDescription();
      if (description != null && !description.isBlank()) {
         this.label(out, "gui.dmzsparking.menu.side.story");
         this.para(out, MenuPaint.inFont(Component.m_237115_(description)), 7.0F, width, -3287836, false, 9.0F);
         gap(out);
      }

      List<SideQuestsPage.Line> required = new ArrayList();
      // The gated warning shows only when this entry has a button that gating blocks.
      if (this.gated && hasButton(entry.action())) {
         this.para(required, MenuPaint.tr("gui.dmzsparking.menu.side.difficulty_first"), 7.0F, width, -40876, true, 10.0F);
      }

      if (open) {
         // A blocker replaces the requirement tree; the start requirements are listed only when
         // nothing blocks.
         Component blocker = blocker(quest, key, stats, player);
         if (blocker != null) {
            this.para(required, MenuPaint.inFont(blocker), 7.0F, width, -40876, true, 10.0F);
         } else if (quest.hasStartRequirements()) {
            this.requirements(required, quest.getStartRequirements(), new QuestTextFormatter.RequirementContext(stats, player, key), 0, width);
         }

         if (pqd.isInParty() && entry.action() == SideQuestRules.Action.START) {
            this.para(required, MenuPaint.tr("gui.dragonminez.party.start_requirements_all"), 7.0F, width, -6906192, false, 9.0F);
         }
      }

      if (!required.isEmpty()) {
         this.label(out, "gui.dmzsparking.menu.side.required");
         out.addAll(required);
         gap(out);
      }

      List<QuestObjective> objectives = quest.getObjectives();
      boolean turnIn = QuestService.requiresTurnInAction(quest);
      TalkToObjective turnInTalk = null;
      List<Integer> listed = new ArrayList();

      // The talk objective at the turn-in NPC is shown under "then" instead of the objective list.
      for(int i = 0; i < objectives.size(); ++i) {
         QuestObjective objective = objectives.get(i);
         if (turnIn && objective instanceof TalkToObjective) {
            TalkToObjective talk = (TalkToObjective)objective;
            if (quest.getTurnIn().equals(talk.getNpcId())) {
               turnInTalk = talk;
               continue;
            }
         }

         listed.add(i);
      }

      if (!listed.isEmpty()) {
         this.label(out, listed.size() == 1 ? "gui.dmzsparking.menu.side.objective" : "gui.dmzsparking.menu.side.objectives");
         // An active quest uses the difficulty stored for that quest; other quests use the
         // player's current difficulty, or NORMAL when none is set.
         Difficulty difficulty = state == State.ACTIVE ? pqd.getQuestDifficulty(key) : pqd.getDifficulty();
         if (difficulty == null) {
            difficulty = Difficulty.NORMAL;
         }

         // Party size used for enemy strength, at least 1 for a solo player with no member list.
         int party = Math.max(1, pqd.getPartyMemberIds().size());
         Iterator indexIterator = listed.iterator();

         while(indexIterator.hasNext()) {
            int i = (Integer)indexIterator.next();
            QuestObjective objective = objectives.get(i);
            int done = pqd.getObjectiveProgress(key, i);
            int needed = quest.getObjectiveRequired(pqd, key, i);
            // Only counted objective types show done/needed. An objective is marked done once done
            // reaches needed.
            Component count = SideQuestRules.counted(objective.getType().name()) ? MenuPaint.lit(done + "/" + needed) : null;
            this.objective(out, MenuPaint.inFont(QuestTextFormatter.describeObjective(objective)), done >= needed, count, width);
            if (objective instanceof KillObjective) {
               KillObjective kill = (KillObjective)objective;
               this.strength(out, quest, kill, difficulty, party, width);
            }
         }

         gap(out);
      }

      // The turn-in step shows while the quest is active or open. It switches to the ready colour
      // with a border once isTurnInReady holds, which requires the quest to be active.
      if (turnIn && (state == State.ACTIVE || open)) {
         this.label(out, "gui.dmzsparking.menu.side.then");
         boolean ready = state == State.ACTIVE && QuestService.isTurnInReady(pqd, key, quest);
         // Without a talk objective at the turn-in NPC, a generic line names that NPC.
         Component talk = turnInTalk != null ? QuestTextFormatter.describeObjective(turnInTalk) : Component.m_237110_("gui.dmzsparking.menu.side.turn_in_at", new Object[]{npcName(quest.getTurnIn())});
         this.para(out, MenuPaint.inFont(talk), 7.0F, width, ready ? -8987044 : -3287836, ready, 10.0F);
         gap(out);
      } else if (entry.action() == SideQuestRules.Action.CLAIM_AT_NPC) {
         this.label(out, "gui.dmzsparking.menu.side.then");
         Component text = realGiver(quest.getTurnIn()) ? MenuPaint.tr("gui.dmzsparking.menu.side.claim_at", npcName(quest.getTurnIn())) : MenuPaint.tr("gui.dragonminez.quests.claim_from_npc.tooltip");
         this.para(out, text, 7.0F, width, -3287836, false, 9.0F);
         gap(out);
      }

      // The giver line shows only for quests still to take whose giver resolves.
      if (open && realGiver(quest.getQuestGiver())) {
         this.label(out, "gui.dmzsparking.menu.side.from");
         this.para(out, MenuPaint.inFont(npcName(quest.getQuestGiver())), 7.0F, width, -1250068, true, 10.0F);
         gap(out);
      }

      List<SideQuestsPage.Line> rewards = this.rewards(quest, stats, width);
      if (!rewards.isEmpty()) {
         this.label(out, "gui.dmzsparking.menu.side.reward");
         out.addAll(rewards);
      }

      return out;
   }

   /**
    * Heading line at indent 7, 10 units high.
    */
   private void label(List<SideQuestsPage.Line> out, String key) {
      out.add(new SideQuestsPage.Line(MenuPaint.tr(key).m_7532_(), 7.0F, -6906192, false, SideQuestsPage.Marker.NONE, null, 0, 10.0F));
   }

   /**
    * Empty 5-unit spacer; drawLine draws nothing for it.
    */
   private static void gap(List<SideQuestsPage.Line> out) {
      out.add(new SideQuestsPage.Line(null, 0.0F, 0, false, SideQuestsPage.Marker.NONE, null, 0, 5.0F));
   }

   /**
    * Wraps text into lines of the given height and colour. The wrap width shrinks by the part of
    * the indent beyond 7; for example, indent 17 in width 200 wraps at 190.
    */
   private void para(List<SideQuestsPage.Line> out, Component text, float indent, int width, int colour, boolean border, float height) {
      List<FormattedCharSequence> wrapped = MenuPaint.wrap(this.f_96547_, text, (int)((float)width - (indent - 7.0F)));
      Iterator lineIterator = wrapped.iterator();

      while(lineIterator.hasNext()) {
         FormattedCharSequence line = (FormattedCharSequence)lineIterator.next();
         out.add(new SideQuestsPage.Line(line, indent, colour, border, SideQuestsPage.Marker.NONE, null, 0, height));
      }

   }

   /**
    * One objective line. The marker takes the first 10 units, and the count, if any, goes on the
    * right of the first line only, reserving its width plus 4. Continuation lines keep the indent
    * of 17 without a marker.
    */
   private void objective(List<SideQuestsPage.Line> out, Component text, boolean done, Component count, int width) {
      FormattedCharSequence right = count == null ? null : MenuPaint.inFont(count).m_7532_();
      int room = width - 10 - (count == null ? 0 : this.f_96547_.m_92724_(right) + 4);
      List<FormattedCharSequence> lines = MenuPaint.wrap(this.f_96547_, text, room);

      for(int i = 0; i < lines.size(); ++i) {
         boolean first = i == 0;
         out.add(new SideQuestsPage.Line(lines.get(i), 17.0F, -1250068, true, first ? (done ? SideQuestsPage.Marker.DONE : SideQuestsPage.Marker.OPEN) : SideQuestsPage.Marker.NONE, first ? right : null, -9508609, 10.0F));
      }

   }

   /**
    * Adds the enemy strength line for a kill objective, plus an extras line when OverhaulQuests
    * returns one.
    */
   private void strength(List<SideQuestsPage.Line> out, Quest quest, KillObjective kill, Difficulty difficulty, int party, int width) {
      this.para(out, OverhaulQuests.figures(quest, kill, difficulty, party), 17.0F, width, -6906192, false, 9.0F);
      Component extras = OverhaulQuests.extras(quest, kill, difficulty);
      if (extras != null) {
         this.para(out, extras, 17.0F, width, -6906192, false, 9.0F);
      }

   }

   /**
    * Prints a prerequisite tree. A single top-level condition is printed flat. A nested group, or
    * a list of several conditions, gets an all/any heading first, with its conditions one level
    * deeper and each level indented 6 more. For example, two AND conditions at depth 0 put the
    * heading at 7 and both lines at 13. Null and typeless conditions are skipped.
    */
   private void requirements(List<SideQuestsPage.Line> out, QuestPrerequisites requirements, QuestTextFormatter.RequirementContext context, int depth, int width) {
      if (requirements != null && requirements.conditions() != null && !requirements.conditions().isEmpty()) {
         int level = depth;
         if (depth > 0 || requirements.conditions().size() > 1) {
            String group = requirements.operator() == Operator.AND ? "gui.dragonminez.quests.requirements_all" : "gui.dragonminez.quests.requirements_any";
            this.para(out, MenuPaint.tr(group), 7.0F + (float)(depth * 6), width, -3287836, false, 9.0F);
            level = depth + 1;
         }

         Iterator conditionIterator = requirements.conditions().iterator();

         while(conditionIterator.hasNext()) {
            QuestPrerequisites.Condition condition = (QuestPrerequisites.Condition)conditionIterator.next();
            if (condition != null) {
               if (condition.isNestedGroup()) {
                  this.requirements(out, condition.getNested(), context, level, width);
               } else if (condition.getType() != null) {
                  MutableComponent text = MenuPaint.lit("- ").m_7220_(MenuPaint.inFont(FutureScenes.pageCondition(condition, context)));
                  this.para(out, text, 7.0F + (float)(level * 6), width, -3287836, false, 9.0F);
               }
            }
         }

      }
   }

   /**
    * Lists the rewards grouped by difficulty. With tiers, each group gets a heading whose colour
    * shows whether the player's difficulty is included. A reward unlocked for the current
    * difficulty is drawn bordered in the claim colour; the others are drawn in LOCKED_REWARD.
    */
   private List<SideQuestsPage.Line> rewards(Quest quest, StatsData stats, int width) {
      List<SideQuestsPage.Line> out = new ArrayList();
      Difficulty effective = stats.getPlayerQuestData().getDifficulty() != null ? stats.getPlayerQuestData().getDifficulty() : Difficulty.NORMAL;
      boolean tiered = QuestTextFormatter.hasRewardTiers(quest.getRewards());
      Iterator groupIterator = QuestTextFormatter.groupRewardsByDifficulty(quest.getRewards(), true).iterator();

      while(groupIterator.hasNext()) {
         QuestTextFormatter.RewardGroup group = (QuestTextFormatter.RewardGroup)groupIterator.next();
         if (!group.rewards().isEmpty()) {
            if (tiered) {
               boolean locked = !group.difficulties().contains(effective);
               this.para(out, MenuPaint.inFont(QuestTextFormatter.describeRewardDifficulties(group.difficulties())), 7.0F, width, QuestTextFormatter.rewardDifficultyColor(group.difficulties(), locked), false, 9.0F);
            }

            Iterator rewardIterator = group.rewards().iterator();

            while(rewardIterator.hasNext()) {
               QuestReward reward = (QuestReward)rewardIterator.next();
               boolean locked = !reward.isUnlockedFor(effective);
               this.para(out, MenuPaint.inFont(rewardText(reward, stats)), 7.0F, width, locked ? LOCKED_REWARD : -669616, !locked, 10.0F);
            }
         }
      }

      return out;
   }

   /**
    * Text for one reward at the reward multiplier of the current difficulty, or 1.0 when no
    * difficulty is set. Transformation rewards name the stack group and form for stack groups, and
    * the race form otherwise. TP rewards show the scaled amount. The result then goes through
    * StackFormNames.dedupe.
    */
   private static Component rewardText(QuestReward reward, StatsData stats) {
      Difficulty difficulty = stats.getPlayerQuestData().getDifficulty();
      double multiplier = difficulty != null ? OverhaulQuests.reward(difficulty) : 1.0D;
      Component text;
      if (reward instanceof TransformationReward) {
         TransformationReward transformation = (TransformationReward)reward;
         String group = transformation.getFormGroup();
         String form = transformation.getFormName();
         if (isStackFormGroup(group)) {
            text = Component.m_237115_("race.dragonminez.stack.group." + group).m_130946_(": ").m_7220_(Component.m_237115_("race.dragonminez.stack.form." + group + "." + form));
         } else {
            text = Component.m_237115_("race.dragonminez." + stats.getCharacter().getRaceName() + ".form." + group + "." + form);
         }
      } else if (reward instanceof TPSReward) {
         TPSReward points = (TPSReward)reward;
         text = Component.m_237110_("gui.dmzsparking.menu.side.reward_tp", new Object[]{MenuPaint.number(points.scaledAmount(multiplier))});
      } else {
         text = reward.getDescription(multiplier);
      }

      return StackFormNames.dedupe(text, StackFormGroups.names());
   }

   /**
    * True only for a group whose config has a form type, lower-cased, listed among the stack
    * skills.
    */
   private static boolean isStackFormGroup(String formGroup) {
      if (formGroup != null && !formGroup.isEmpty()) {
         FormConfig stackGroup = ConfigManager.getStackFormGroup(formGroup);
         return stackGroup == null || stackGroup.getFormType() == null ? false : ConfigManager.getSkillsConfig().getStackSkills().contains(stackGroup.getFormType().toLowerCase(Locale.ROOT));
      } else {
         return false;
      }
   }

   /**
    * The first failure found wins: quest availability, then a future-scene block, then unmet start
    * requirements. Returns null when none applies.
    */
   private static Component blocker(Quest quest, String key, StatsData stats, Player player) {
      Component availability = QuestAvailabilityChecker.describeAvailabilityFailure(quest, stats);
      if (availability != null) {
         return availability;
      } else {
         Component future = FutureScenes.pageBlocker(key, player);
         return future != null ? future : QuestAvailabilityChecker.describeStartRequirementFailure(quest, key, player, stats);
      }
   }

   /**
    * Returns the local player's stats capability, or null when there is no player or no
    * capability.
    */
   private static StatsData stats() {
      Player player = Minecraft.m_91087_().f_91074_;
      return player == null ? null : StatsProvider.get(StatsCapability.INSTANCE, player).resolve().orElse(null);
   }

   /**
    * Turns the catalogue of the mode into entries sorted by ORDER. Each quest's status gives its
    * state, and states that SideQuestRules.shows rejects, given the secret flag, are dropped. The
    * action comes from the state plus saga membership, NPC-only claiming, giver presence, missing
    * quest enemies, the resummon cooldown and tracking.
    */
   private static List<SideQuestsPage.Entry> collect(StatsData stats, boolean story) {
      PlayerQuestData pqd = stats.getPlayerQuestData();
      String trackedKey = pqd.getTrackedQuestId();
      long now = System.currentTimeMillis();
      List<SideQuestsPage.Entry> out = new ArrayList();
      Iterator knownIterator = (story ? storyCatalogue() : catalogue()).iterator();

      while(true) {
         while(true) {
            SideQuestsPage.Known known;
            Quest quest;
            String key;
            boolean completed;
            boolean accepted;
            boolean failed;
            boolean available;
            SideQuestRules.State state;
            do {
               if (!knownIterator.hasNext()) {
                  out.sort(ORDER);
                  return out;
               }

               known = (SideQuestsPage.Known)knownIterator.next();
               quest = known.quest();
               key = known.key();
               QuestStatus status = pqd.getQuestStatus(key);
               completed = status == QuestStatus.SUCCESS;
               accepted = status == QuestStatus.ACCEPTED;
               failed = status == QuestStatus.FAILED;
               // Only NOT_STARTED quests can be available. In story mode, saga quests use the saga
               // check with their saga and anchor; all other quests use the general check.
               available = status == QuestStatus.NOT_STARTED && (story && quest.isSagaQuest() ? QuestAvailabilityChecker.isSagaQuestAvailable(quest, known.saga(), known.anchor(), stats) : QuestAvailabilityChecker.isAvailable(quest, stats));
               // A completed quest counts as claimable while any reward for its difficulty is
               // still unclaimed.
               state = SideQuestRules.state(completed, completed && unclaimed(pqd, key, quest), accepted, failed, available);
            } while(!SideQuestRules.shows(state, quest.isSecret()));

            boolean tracked = accepted && key.equals(trackedKey);
            Long readyAt = RESUMMON_READY_AT.get(key);
            SideQuestRules.Action action = SideQuestRules.action(state, known.saga() != null, quest.getClaimMode() == ClaimMode.NPC_ONLY, hasText(quest.getQuestGiver()), accepted && enemiesMissing(pqd, key, quest), readyAt == null || now >= readyAt, tracked);
            SideQuestsPage.Progress progress = SideQuestsPage.NO_PROGRESS;
            if (state == State.ACTIVE) {
               progress = progress(pqd, key, quest);
            } else if (state == State.FAILED) {
               progress = new SideQuestsPage.Progress(MenuPaint.tr("gui.dmzsparking.menu.side.row.failed"), -40876);
            }

            // Story entries get rank 0, so ORDER sorts them by saga, anchor and depth alone.
            out.add(new SideQuestsPage.Entry(key, quest, known.saga(), state, tracked, LocalizationUtil.localizedOrReadable(quest.getTitle()), progress.text(), progress.colour(), action, story ? 0 : SideQuestRules.rank(state, tracked), known.sagaRank(), known.sagaId(), known.anchor(), known.depth()));
         }
      }
   }

   /**
    * Row progress for an active quest. SideQuestRules.currentObjective picks the objective to
    * report from the done counts, the required counts and the talk flags, and a counted type shows
    * done/required. With no current objective, a ready turn-in shows the turn-in text in its own
    * colour; otherwise no progress is shown.
    */
   private static SideQuestsPage.Progress progress(PlayerQuestData pqd, String key, Quest quest) {
      List<QuestObjective> objectives = quest.getObjectives();
      int n = objectives.size();
      int[] done = new int[n];
      int[] required = new int[n];
      boolean[] talk = new boolean[n];

      for(int i = 0; i < n; ++i) {
         done[i] = pqd.getObjectiveProgress(key, i);
         required[i] = quest.getObjectiveRequired(pqd, key, i);
         talk[i] = objectives.get(i).getType() == ObjectiveType.TALK_TO;
      }

      boolean turnIn = QuestService.requiresTurnInAction(quest);
      int current = SideQuestRules.currentObjective(done, required, talk, turnIn);
      if (current >= 0) {
         return SideQuestRules.counted(objectives.get(current).getType().name()) ? new SideQuestsPage.Progress(MenuPaint.lit(done[current] + "/" + required[current]), -9508609) : NO_PROGRESS;
      } else {
         return turnIn && QuestService.isTurnInReady(pqd, key, quest) ? new SideQuestsPage.Progress(MenuPaint.tr("gui.dmzsparking.menu.side.row.turn_in"), -8987044) : NO_PROGRESS;
      }
   }

   /**
    * Checks each reward against the difficulty stored for the quest. Claims are tracked by reward
    * index.
    */
   private static boolean unclaimed(PlayerQuestData pqd, String key, Quest quest) {
      List<QuestReward> rewards = quest.getRewards();

      for(int i = 0; i < rewards.size(); ++i) {
         if (rewards.get(i).isUnlockedFor(pqd.getQuestDifficulty(key)) && !pqd.isRewardClaimed(key, i)) {
            return true;
         }
      }

      return false;
   }

   /**
    * True while any kill objective with QUEST spawn mode is below its required count.
    */
   private static boolean enemiesMissing(PlayerQuestData pqd, String key, Quest quest) {
      List<QuestObjective> objectives = quest.getObjectives();

      for(int i = 0; i < objectives.size(); ++i) {
         QuestObjective objective = objectives.get(i);
         if (objective instanceof KillObjective) {
            KillObjective kill = (KillObjective)objective;
            if (kill.getSpawnMode() == SpawnMode.QUEST && pqd.getObjectiveProgress(key, i) < quest.getObjectiveRequired(pqd, key, i)) {
               return true;
            }
         }
      }

      return false;
   }

   private static boolean spawnsQuestEnemy(Quest quest) {
      Iterator objectiveIterator = quest.getObjectives().iterator();

      QuestObjective objective;
      do {
         if (!objectiveIterator.hasNext()) {
            return false;
         }

         objective = (QuestObjective)objectiveIterator.next();
      } while(!(objective instanceof KillObjective) || ((KillObjective)objective).getSpawnMode() != SpawnMode.QUEST);

      return true;
   }

   /**
    * Solo players and party leaders must pick a difficulty first; other party members are never
    * gated.
    */
   private static boolean gated(PlayerQuestData pqd, Player player) {
      return !pqd.isDifficultyChosen() && (!pqd.isInParty() || pqd.isPartyLeader(player.m_20148_()));
   }

   /**
    * Builds or reuses the side-mode catalogue of side quests. Each quest goes to the first saga,
    * in mandatory order and then by id, that QuestTreeLayoutHelper says it belongs to, with the
    * anchor and depth from anchorOf. A quest with no saga gets Integer.MAX_VALUE as both saga rank
    * and anchor, so it sorts last.
    */
   private static List<SideQuestsPage.Known> catalogue() {
      Map<String, Quest> quests = QuestRegistry.getClientQuests();
      Map<String, Saga> sagas = QuestRegistry.getClientSagas();
      // Rebuilt only when the loaded quest or saga set changes.
      Object stamp = List.of(quests.size(), sagas.size(), System.identityHashCode(first(quests.values())), System.identityHashCode(first(sagas.values())));
      if (stamp.equals(catalogueStamp)) {
         return catalogue;
      } else {
         List<Saga> ordered = new ArrayList(sagas.values());
         ordered.sort(Comparator.comparingInt((Saga saga) -> {
            return sagaRank(saga.getId());
         }).thenComparing(Saga::getId));
         List<SideQuestsPage.Known> out = new ArrayList();
         Iterator entryIterator = quests.entrySet().iterator();

         while(true) {
            while(true) {
               Map.Entry entry;
               Quest quest;
               do {
                  do {
                     if (!entryIterator.hasNext()) {
                        catalogue = List.copyOf(out);
                        catalogueStamp = stamp;
                        return catalogue;
                     }

                     entry = (Map.Entry)entryIterator.next();
                     quest = (Quest)entry.getValue();
                  } while(quest == null);
               } while(!quest.isSideQuest());

               Saga home = null;
               Iterator sagaIterator = ordered.iterator();

               while(sagaIterator.hasNext()) {
                  Saga saga = (Saga)sagaIterator.next();
                  if (QuestTreeLayoutHelper.belongsToSaga(quest, saga.getId())) {
                     home = saga;
                     break;
                  }
               }

               int[] anchor = home == null ? new int[]{Integer.MAX_VALUE, 0} : anchorOf(quest, home);
               out.add(new SideQuestsPage.Known((String)entry.getKey(), quest, home, home == null ? Integer.MAX_VALUE : sagaRank(home.getId()), home == null ? "" : home.getId(), anchor[0], anchor[1]));
            }
         }
      }
   }

   private static <T> T first(Iterable<T> values) {
      Iterator<T> iterator = values.iterator();
      return iterator.hasNext() ? iterator.next() : null;
   }

   /**
    * Position in SagaOrder.MANDATORY. Unknown sagas share the rank just past the last listed one.
    */
   private static int sagaRank(String sagaId) {
      int index = SagaOrder.MANDATORY.indexOf(sagaId);
      return index >= 0 ? index : SagaOrder.MANDATORY.size();
   }

   // Walks the side-quest prerequisite chain until it reaches a quest of the given saga.
   private static int[] anchorOf(Quest quest, Saga saga) {
      // Breadth-first, so depth counts hops from the starting quest and the nearest saga link
      // wins. Only side-quest parents are queued, and visited prevents repeats and cycles. Returns
      // the index of the linked saga quest and the depth, or Integer.MAX_VALUE and 0 when there is
      // no link.
      Deque<Quest> queue = new ArrayDeque();
      Deque<Integer> depths = new ArrayDeque();
      Set<String> visited = new HashSet();
      queue.add(quest);
      depths.add(0);

      while(!queue.isEmpty()) {
         Quest current = queue.poll();
         int depth = depths.poll();
         QuestPrerequisites prerequisites = current.getPrerequisites();
         if (prerequisites != null && prerequisites.conditions() != null) {
            Iterator conditionIterator = prerequisites.conditions().iterator();

            while(conditionIterator.hasNext()) {
               Condition condition = (Condition)conditionIterator.next();
               if (condition != null && condition.getType() != null) {
                  if (condition.getType() == ConditionType.SAGA_QUEST && saga.getId().equals(condition.getSagaId())) {
                     return new int[]{indexIn(saga, condition.getQuestId()), depth};
                  }

                  String parentId = condition.getRequiredQuestId();
                  if (condition.getType() == ConditionType.QUEST && parentId != null && visited.add(parentId)) {
                     Quest parent = QuestRegistry.getClientQuest(parentId);
                     if (parent != null && parent.isSideQuest()) {
                        queue.add(parent);
                        depths.add(depth + 1);
                     }
                  }
               }
            }
         }
      }

      return new int[]{Integer.MAX_VALUE, 0};
   }

   /**
    * Position of the quest with that id in the saga's list; Integer.MAX_VALUE for a null id or no
    * match.
    */
   private static int indexIn(Saga saga, Integer questId) {
      if (questId == null) {
         return Integer.MAX_VALUE;
      } else {
         List<Quest> quests = saga.getQuests();

         for(int i = 0; i < quests.size(); ++i) {
            if (quests.get(i).getId() == questId) {
               return i;
            }
         }

         return Integer.MAX_VALUE;
      }
   }

   /**
    * Display name for an NPC id. The namespace before the first colon is dropped, then the exact
    * translation is tried, then the translation of the base id without a numeric suffix, then a
    * humanized id. Null or blank ids give ?.
    */
   static Component npcName(String npcId) {
      if (npcId != null && !npcId.isBlank()) {
         String id = npcId.contains(":") ? npcId.substring(npcId.indexOf(58) + 1) : npcId;
         Component exact = npcTranslation(id);
         if (exact != null) {
            return exact;
         } else {
            Matcher variant = NPC_VARIANT.matcher(id);
            if (variant.matches()) {
               Component base = npcTranslation(variant.group(1));
               if (base != null) {
                  return base;
               }
            }

            return Component.m_237113_(QuestTextFormatter.humanizeIdentifier(id));
         }
      } else {
         return Component.m_237113_("?");
      }
   }

   /**
    * Ids containing spaces are treated as untranslatable. Tries the quest NPC entity key, then the
    * dialogue name key, and returns null when the loaded language has neither.
    */
   private static Component npcTranslation(String id) {
      if (id.contains(" ")) {
         return null;
      } else {
         String questNpc = "entity.dragonminez.questnpc." + id;
         if (Language.m_128107_().m_6722_(questNpc)) {
            return Component.m_237115_(questNpc);
         } else {
            String master = "gui.dragonminez.lines." + id + ".name";
            return Language.m_128107_().m_6722_(master) ? Component.m_237115_(master) : null;
         }
      }
   }

   private static SideQuestsPage.Entry find(List<SideQuestsPage.Entry> list, String key) {
      if (key == null) {
         return null;
      } else {
         Iterator entryIterator = list.iterator();

         while(entryIterator.hasNext()) {
            SideQuestsPage.Entry entry = (SideQuestsPage.Entry)entryIterator.next();
            if (entry.key().equals(key)) {
               return entry;
            }
         }

         return null;
      }
   }

   private static int count(List<SideQuestsPage.Entry> list, SideQuestRules.State state) {
      int n = 0;

      SideQuestsPage.Entry entry;
      for(Iterator entryIterator = list.iterator(); entryIterator.hasNext(); n += entry.state() == state ? 1 : 0) {
         entry = (SideQuestsPage.Entry)entryIterator.next();
      }

      return n;
   }

   /**
    * Same resolution as npcName without the humanized fallback, so only ids with a translation
    * count as real givers.
    */
   static boolean realGiver(String npcId) {
      if (!hasText(npcId)) {
         return false;
      } else {
         String id = npcId.contains(":") ? npcId.substring(npcId.indexOf(58) + 1) : npcId;
         Matcher variant = NPC_VARIANT.matcher(id);
         return npcTranslation(id) != null || variant.matches() && npcTranslation(variant.group(1)) != null;
      }
   }

   private static boolean hasText(String text) {
      return text != null && !text.isBlank();
   }

   /**
    * Story widgets: claim all, party buttons whose action rebuilds the widgets, and the quest
    * tutorial. The tutorial is requested only when the page is not gated, has entries, and
    * TutorialManager allows it.
    */
   private void storyWidgets() {
      StatsData stats = stats();
      if (stats != null) {
         FrameRules.Plates p = this.plates();
         this.claimAll(stats);
         this.party.buttons(stats, p.left(), this::left, () -> {
            this.rebuildWidgetsWithoutTransition();
         });
         if (!this.gated && !this.entries.isEmpty() && TutorialManager.shouldRun("quest_menu")) {
            TutorialManager.request(this, "quest_menu", this.questTutorial());
         }

      }
   }

   /**
    * Adds the claim-all button, ending 4 left of the right plate and 1 below the top plate's top,
    * when something is claimable and no claim is waiting. A press sends one request and hides the
    * button for 20 ticks.
    */
   private void claimAll(StatsData stats) {
      if (this.claimWait == 0 && anyClaimable(stats)) {
         FrameRules.Plates p = this.plates();
         this.top(new SlantButton(p.right().x() - 4 - CLAIM_W, p.top().y() + 1, CLAIM_W, 12, 4.0F, MenuPaint.tr("gui.dragonminez.quests.claim_all"), SlantButton.Look.PRIMARY, null, () -> {
            NetworkHandler.sendToServer(new ClaimAllQuestRewardsC2S());
            this.claimWait = 20;
         }).centred());
      }
   }

   private Object storySignature() {
      StatsData stats = stats();
      return List.of(this.party.signature(stats), stats != null && anyClaimable(stats), this.claimWait > 0);
   }

   /**
    * True when a completed quest that is not limited to NPC claiming has a reward unlocked for its
    * difficulty and not yet claimed.
    */
   private static boolean anyClaimable(StatsData stats) {
      PlayerQuestData pqd = stats.getPlayerQuestData();
      Iterator keyIterator = pqd.getCompletedQuestIds().iterator();

      while(keyIterator.hasNext()) {
         String key = (String)keyIterator.next();
         Quest quest = QuestRegistry.getClientQuest(key);
         if (quest != null && quest.getClaimMode() != ClaimMode.NPC_ONLY) {
            for(int i = 0; i < quest.getRewards().size(); ++i) {
               if (quest.getRewards().get(i).isUnlockedFor(pqd.getQuestDifficulty(key)) && !pqd.isRewardClaimed(key, i)) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Default story selection: the tracked quest first. Then the first non-secret entry by state,
    * in the order active, available, failed, claimable. Otherwise the last entry, or null for an
    * empty list.
    */
   private static String storyPick(List<SideQuestsPage.Entry> list) {
      SideQuestRules.State[] order = new State[]{State.ACTIVE, State.AVAILABLE, State.FAILED, State.CLAIMABLE};
      Iterator entryIterator = list.iterator();

      while(entryIterator.hasNext()) {
         SideQuestsPage.Entry entry = (SideQuestsPage.Entry)entryIterator.next();
         if (entry.tracked()) {
            return entry.key();
         }
      }

      int length = order.length;

      for(int i = 0; i < length; ++i) {
         SideQuestRules.State state = order[i];
         Iterator stateIterator = list.iterator();

         while(stateIterator.hasNext()) {
            SideQuestsPage.Entry entry = (SideQuestsPage.Entry)stateIterator.next();
            if (entry.state() == state && !entry.quest().isSecret()) {
               return entry.key();
            }
         }
      }

      return list.isEmpty() ? null : list.get(list.size() - 1).key();
   }

   /**
    * Fight quests show their enemy on the stage; other quests show the partner QuestBoard picks.
    * With no selection the stage is cleared.
    */
   private void showFigure(SideQuestsPage.Entry chosen) {
      StatsData stats = stats();
      if (chosen != null && stats != null) {
         Quest quest = chosen.quest();
         this.figure.show(QuestBoard.fights(quest) ? StoryText.enemyOf(quest) : QuestBoard.partner(quest, stats.getPlayerQuestData(), chosen.key()));
      } else {
         this.figure.show(null);
      }

   }

   /**
    * Saga headings: every row of DMZ_SAGAS in table order, loaded or not, followed by the
    * remaining loaded sagas sorted by id ignoring case. A loaded cell_saga takes the place of a
    * missing android_saga.
    */
   private static List<SideQuestsPage.SagaHead> sagaHeads() {
      Map<String, Saga> loaded = QuestRegistry.getClientSagas();
      List<SideQuestsPage.SagaHead> out = new ArrayList();
      Set<String> seen = new HashSet();
      String[][] known = DMZ_SAGAS;
      int length = known.length;

      for(int i = 0; i < length; ++i) {
         String[] entry = known[i];
         Saga saga = loaded.get(entry[0]);
         if (saga == null && "android_saga".equals(entry[0])) {
            saga = loaded.get("cell_saga");
         }

         if (saga != null) {
            seen.add(saga.getId());
            out.add(new SideQuestsPage.SagaHead(saga.getId(), sagaLabel(saga), saga, false));
         } else {
            out.add(new SideQuestsPage.SagaHead(entry[0], entry[1], null, !entry[2].isEmpty()));
         }
      }

      List<Saga> rest = new ArrayList();
      Iterator sagaIterator = loaded.values().iterator();

      while(sagaIterator.hasNext()) {
         Saga saga = (Saga)sagaIterator.next();
         if (!seen.contains(saga.getId())) {
            rest.add(saga);
         }
      }

      rest.sort(Comparator.comparing(Saga::getId, String.CASE_INSENSITIVE_ORDER));
      sagaIterator = rest.iterator();

      while(sagaIterator.hasNext()) {
         Saga saga = (Saga)sagaIterator.next();
         out.add(new SideQuestsPage.SagaHead(saga.getId(), sagaLabel(saga), saga, false));
      }

      return out;
   }

   /**
    * Prefers the table labels. cell_saga is labelled Cell Saga, and unknown sagas use the
    * translated saga name.
    */
   private static String sagaLabel(Saga saga) {
      if ("cell_saga".equalsIgnoreCase(saga.getId())) {
         return "Cell Saga";
      } else {
         String[][] known = DMZ_SAGAS;
         int length = known.length;

         for(int i = 0; i < length; ++i) {
            String[] entry = known[i];
            if (entry[0].equalsIgnoreCase(saga.getId())) {
               return entry[1];
            }
         }

         return Component.m_237115_(saga.getName()).getString();
      }
   }

   /**
    * Returns the table position. cell_saga takes the android_saga position 3, and anything else
    * ranks after the table.
    */
   private static int dmzSagaRank(String sagaId) {
      for(int i = 0; i < DMZ_SAGAS.length; ++i) {
         if (DMZ_SAGAS[i][0].equals(sagaId)) {
            return i;
         }
      }

      return "cell_saga".equals(sagaId) ? 3 : DMZ_SAGAS.length;
   }

   /**
    * The built-in unlock result is passed on to OverhaulQuests, which gives the final answer.
    */
   private static boolean sagaUnlocked(Saga saga, StatsData stats) {
      boolean dmzOpen = dmzSagaUnlocked(saga, stats);
      return OverhaulQuests.sagaUnlocked(saga, stats, dmzOpen);
   }

   // A saga opens once it was started or every quest of the previous saga is completed.
   private static boolean dmzSagaUnlocked(Saga saga, StatsData stats) {
      // No requirements or no previous saga means unlocked, and missing stats mean locked. A
      // previous saga that is not loaded counts as finished. Any quest of this saga with a status
      // other than NOT_STARTED unlocks it before the previous saga is checked.
      if (saga != null && saga.getRequirements() != null) {
         String previousId = saga.getRequirements().previousSagaId();
         if (previousId != null && !previousId.isEmpty()) {
            if (stats == null) {
               return false;
            } else {
               Saga previous = QuestRegistry.getClientSagas().get(previousId);
               if (previous == null) {
                  return true;
               } else {
                  PlayerQuestData pqd = stats.getPlayerQuestData();
                  Iterator questIterator = saga.getQuests().iterator();

                  Quest quest;
                  do {
                     if (!questIterator.hasNext()) {
                        questIterator = previous.getQuests().iterator();

                        while(questIterator.hasNext()) {
                           quest = (Quest)questIterator.next();
                           if (!pqd.isQuestCompleted(PlayerQuestData.sagaQuestKey(previous.getId(), quest.getId()))) {
                              return false;
                           }
                        }

                        return true;
                     }

                     quest = (Quest)questIterator.next();
                  } while(pqd.getQuestStatus(PlayerQuestData.sagaQuestKey(saga.getId(), quest.getId())) == QuestStatus.NOT_STARTED);

                  return true;
               }
            }
         } else {
            return true;
         }
      } else {
         return true;
      }
   }

   /**
    * Tooltip naming the saga to finish first: its label when loaded, the table label when not,
    * otherwise a humanized id. Returns null when there is no previous saga.
    */
   private static Component sagaLockTip(Saga saga) {
      String previousId = saga.getRequirements() == null ? null : saga.getRequirements().previousSagaId();
      if (previousId != null && !previousId.isBlank()) {
         Saga previous = QuestRegistry.getClientSagas().get(previousId);
         String name = previous != null ? sagaLabel(previous) : QuestTextFormatter.humanizeIdentifier(previousId);
         String[][] known = DMZ_SAGAS;
         int length = known.length;

         for(int i = 0; i < length; ++i) {
            String[] entry = known[i];
            if (previous == null && entry[0].equalsIgnoreCase(previousId)) {
               name = entry[1];
            }
         }

         return MenuPaint.tr("gui.dragonminez.quest_tree.saga_locked.tooltip", (Object)name);
      } else {
         return null;
      }
   }

   /**
    * Story layout. Entries are split by saga into normal and secret lists, then one heading is
    * added per saga head in sagaHeads order. Locked sagas are always folded; the others follow
    * sagaOpened and by default open only the chosen entry's saga. An open saga lists its rows,
    * then, if there are any, a secret sub-heading with the secret rows. owed marks a saga that has
    * a claimable entry.
    */
   private List<SideQuestsPage.Item> laySagas(List<SideQuestsPage.Entry> list) {
      StatsData stats = stats();
      PlayerQuestData pqd = stats == null ? null : stats.getPlayerQuestData();
      Map<String, List<SideQuestsPage.Entry>> own = new LinkedHashMap();
      Map<String, List<SideQuestsPage.Entry>> secret = new LinkedHashMap();
      SideQuestsPage.Entry chosen = find(list, this.chosenKey);
      Iterator entryIterator = list.iterator();

      SideQuestsPage.Entry entry;
      while(entryIterator.hasNext()) {
         entry = (SideQuestsPage.Entry)entryIterator.next();
         (entry.quest().isSecret() ? secret : own).computeIfAbsent(entry.sagaId(), (k) -> {
            return new ArrayList();
         }).add(entry);
      }

      String open = chosen != null ? chosen.sagaId() : "";
      List<SideQuestsPage.Item> out = new ArrayList();
      List<SideQuestsPage.Entry> rows = new ArrayList();
      int y = 0;
      boolean lastFolded = false;
      boolean lastRow = false;

      for(Iterator headIterator = sagaHeads().iterator(); headIterator.hasNext(); ) {
         SideQuestsPage.SagaHead head = (SideQuestsPage.SagaHead)headIterator.next();
         boolean unlocked = head.saga() != null && sagaUnlocked(head.saga(), stats);
         String counter;
         if (unlocked) {
            int done = 0;

            Quest quest;
            for(Iterator questIterator = head.saga().getQuests().iterator(); questIterator.hasNext(); done += pqd != null && pqd.isQuestCompleted(PlayerQuestData.sagaQuestKey(head.id(), quest.getId())) ? 1 : 0) {
               quest = (Quest)questIterator.next();
            }

            // For example, 3 of 8 quests completed gives 3/8; a locked saga shows [L] instead.
            counter = done + "/" + head.saga().getQuests().size();
         } else {
            counter = "[L]";
         }

         List<SideQuestsPage.Entry> mine = (List)own.getOrDefault(head.id(), List.of());
         List<SideQuestsPage.Entry> hidden = (List)secret.getOrDefault(head.id(), List.of());
         boolean owed = false;

         Iterator owedIterator;
         for(owedIterator = mine.iterator(); owedIterator.hasNext(); owed |= entry.state() == State.CLAIMABLE) {
            entry = (SideQuestsPage.Entry)owedIterator.next();
         }

         for(owedIterator = hidden.iterator(); owedIterator.hasNext(); owed |= entry.state() == State.CLAIMABLE) {
            entry = (SideQuestsPage.Entry)owedIterator.next();
         }

         Boolean choice = this.sagaOpened.get(head.id());
         boolean collapsed = !unlocked || (choice != null ? !choice : !head.id().equals(open));
         if (!out.isEmpty()) {
            y += lastFolded ? FOLDED_GAP : SECTION_GAP;
         }

         // The count covers the normal rows only; secret rows are counted on their own
         // sub-heading.
         out.add(new SideQuestsPage.Item(null, head.id(), MenuPaint.lit(head.label()), mine.size(), collapsed, y, counter, !unlocked, owed));
         y += GROUP_H;
         lastFolded = collapsed;
         lastRow = false;
         if (!collapsed) {
            Iterator rowIterator = mine.iterator();

            while(rowIterator.hasNext()) {
               entry = (SideQuestsPage.Entry)rowIterator.next();
               out.add(new SideQuestsPage.Item(entry, head.id(), null, 0, false, y));
               rows.add(entry);
               y += ROW_PITCH;
               lastRow = true;
            }

            if (!hidden.isEmpty()) {
               out.add(new SideQuestsPage.Item(null, SECRET + head.id(), MenuPaint.tr("gui.dragonminez.quest_tree.secret_sidequests"), hidden.size(), false, y));
               y += GROUP_H;
               rowIterator = hidden.iterator();

               while(rowIterator.hasNext()) {
                  entry = (SideQuestsPage.Entry)rowIterator.next();
                  out.add(new SideQuestsPage.Item(entry, SECRET + head.id(), null, 0, false, y));
                  rows.add(entry);
                  y += ROW_PITCH;
                  lastRow = true;
               }
            }
         }
      }

      // Story mode has no giver filter.
      this.giverChoices = List.of();
      this.shown = List.copyOf(rows);
      this.matching = rows.size();
      this.contentHeight = out.isEmpty() ? 0 : (lastRow ? y - (ROW_PITCH - ROW_H) : y);
      return out;
   }

   private static String navPrefix(Quest quest) {
      return quest.isSideQuest() ? "- " : quest.getId() + ". ";
   }

   /**
    * Story heading: a fold arrow unless locked, the counter on the right, a dot and ! when a
    * folded saga has a claim waiting, then the label fitted into the rest. Hovering a locked
    * heading shows which saga must come first.
    */
   private void sagaHead(GuiGraphics g, SideQuestsPage.Item head, float x, float y, float w, boolean hot) {
      boolean locked = head.locked();
      int colour = locked ? -7829368 : (hot ? -8585770 : (!head.collapsed() ? -669616 : -1250068));
      if (!locked) {
         fold(g, x + 3.0F, y + 5.0F, head.collapsed(), colour);
      }

      float t = 0.8F;
      Component counter = MenuPaint.lit(head.counter());
      float counterW = (float)this.f_96547_.m_92852_(counter) * t;
      MenuPaint.text(g, this.f_96547_, counter, x + w - counterW, y + 2.0F, locked ? -10066330 : -6309714, true, t);
      float right = x + w - counterW - 4.0F;
      if (head.owed() && head.collapsed()) {
         MenuPaint.newDot(g, right - 8.0F, y + 4.5F);
         MenuPaint.text(g, this.f_96547_, MenuPaint.lit("!"), right - 4.0F, y + 2.0F, -669616, true, t);
         right -= 10.0F;
      }

      QuestBoard.fitted(g, this.f_96547_, head.label(), x + 9.0F, y + 2.0F, right - x - 9.0F, colour, true, t);
      if (hot && locked) {
         // For story headings, head.group is the saga id.
         Saga saga = QuestRegistry.getClientSagas().get(head.group());
         Component tip = saga == null ? null : sagaLockTip(saga);
         if (tip != null) {
            this.tooltip(g, this.pointerX, this.pointerY, head.label(), List.of(tip), List.of(), -7829368);
         }
      }

   }

   private void renderStoryMiddle(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
      FrameRules.Plates p = this.plates();
      SideQuestsPage.Entry entry = this.selected;
      float top = (float)p.top().y() + 2.0F + this.topOffset(partialTick);
      if (entry != null && entry.saga() != null) {
         Component title = MenuPaint.lit(sagaLabel(entry.saga()));
         QuestBoard.middleTitle(g, this.f_96547_, title, (float)this.getUiWidth() / 2.0F, top, Math.max(40.0F, (float)(p.right().x() - p.left().right()) - 8.0F - 160.0F));
      }

      int floor = this.getUiHeight() - 50 - 6;
      QuestBoard.stage(g, this.f_96547_, this.figure, (float)this.getUiWidth() / 2.0F, floor - 12, p.right().x() - p.left().right() - 16, Math.round((float)(floor - 12) - top - 34.0F), null);
      StatsData stats = stats();
      if (stats != null) {
         PlayerQuestData pqd = stats.getPlayerQuestData();
         float right = (float)this.getUiWidth() / 2.0F + QuestBoard.difficultyWidth(this.f_96547_, pqd) / 2.0F;
         float w = QuestBoard.difficulty(g, this.f_96547_, right, floor - 8, pqd, (float)(p.right().x() - p.left().right()) - 8.0F);
         if (w > 0.0F && (float)mouseX >= right - w && (float)mouseX <= right && (float)mouseY >= (float)(floor - 8) && (float)mouseY <= (float)(floor + 1)) {
            this.difficultyTip(g, mouseX, mouseY, pqd.getDifficulty());
         }

      }
   }

   private void difficultyTip(GuiGraphics g, int mouseX, int mouseY, Difficulty difficulty) {
      List<Component> desc = new ArrayList();
      desc.add(MenuPaint.tr("gui.dragonminez.quest_tree.difficulty.tooltip.current", DifficultyScreen.name(difficulty)).m_130940_(ChatFormatting.GRAY));
      desc.add(MenuPaint.tr("gui.dragonminez.quest_tree.difficulty.tooltip.desc").m_130940_(ChatFormatting.GRAY));
      desc.add(MenuPaint.tr("gui.dragonminez.quest_tree.difficulty.tooltip.stats", multiplier(OverhaulQuests.health(difficulty)), multiplier(OverhaulQuests.damage(difficulty))).m_130940_(ChatFormatting.AQUA));
      desc.add(MenuPaint.tr("gui.dragonminez.quest_tree.difficulty.tooltip.rewards", multiplier(difficulty.tpMultiplier()), multiplier(OverhaulQuests.reward(difficulty))).m_130940_(ChatFormatting.AQUA));
      desc.add(MenuPaint.tr("gui.dragonminez.quest_tree.difficulty.tooltip.locked").m_130940_(ChatFormatting.DARK_GRAY));
      this.tooltip(g, mouseX, mouseY, MenuPaint.tr("gui.dragonminez.quest_tree.difficulty.tooltip.title").m_130940_(ChatFormatting.BOLD), desc, List.of(), 16777215);
   }

   /**
    * Prints whole values without decimals: 2.0 gives 2, while 1.5 gives 1.5.
    */
   private static String multiplier(double value) {
      return value == Math.rint(value) && !Double.isInfinite(value) ? Long.toString((long)value) : Double.toString(value);
   }

   /**
    * Tutorial steps: the panel head, then three steps sharing the sheet area, then the whole left
    * plate. Each highlight is a supplier, so it reads the layout at the moment it is shown.
    */
   private List<TutorialStep> questTutorial() {
      String prefix = "gui.dragonminez.tutorial.quests.";
      List<TutorialStep> steps = new ArrayList();
      steps.add(TutorialStep.of(prefix + "name").title(prefix + "name.title").highlightOne(() -> {
         SideQuestsPage.Layout l = this.layout();
         return TutorialRect.of((float)l.panelX(), (float)l.panelY(), (float)l.panelW(), sheetTop(l) - (float)l.panelY() - 2.0F);
      }).build());
      String[] parts = new String[]{"rewards", "description", "objectives"};
      int length = parts.length;

      for(int i = 0; i < length; ++i) {
         String part = parts[i];
         steps.add(TutorialStep.of(prefix + part).title(prefix + part + ".title").highlightOne(() -> {
            SideQuestsPage.Layout l = this.layout();
            return TutorialRect.of((float)l.panelX(), sheetTop(l), (float)l.panelW(), sheetBottom(l, this.selected) - sheetTop(l));
         }).build());
      }

      steps.add(TutorialStep.of(prefix + "sagas").title(prefix + "sagas.title").highlightOne(() -> {
         FrameRules.Box b = this.plates().left();
         return TutorialRect.of((float)b.x(), (float)b.y(), (float)b.w(), (float)b.h());
      }).padding(1.0F).build());
      return steps;
   }

   /**
    * Builds or reuses the story catalogue. Every saga's quests come first, under their saga quest
    * keys, with their list index as anchor and depth 0. Each side quest then joins the first saga
    * it belongs to with depth + 1, so it sorts right after the saga quest it hangs from. Side
    * quests that belong to no saga are not included.
    */
   private static List<SideQuestsPage.Known> storyCatalogue() {
      Map<String, Quest> quests = QuestRegistry.getClientQuests();
      Map<String, Saga> sagas = QuestRegistry.getClientSagas();
      Object stamp = List.of(quests.size(), sagas.size(), System.identityHashCode(first(quests.values())), System.identityHashCode(first(sagas.values())));
      if (stamp.equals(storyStamp)) {
         return storyCatalogue;
      } else {
         List<Saga> ordered = new ArrayList(sagas.values());
         ordered.sort(Comparator.comparingInt((Saga saga) -> {
            return dmzSagaRank(saga.getId());
         }).thenComparing(Saga::getId));
         List<SideQuestsPage.Known> out = new ArrayList();
         Iterator sagaIterator = ordered.iterator();

         while(sagaIterator.hasNext()) {
            Saga saga = (Saga)sagaIterator.next();
            List<Quest> own = saga.getQuests();

            for(int i = 0; i < own.size(); ++i) {
               Quest quest = own.get(i);
               out.add(new SideQuestsPage.Known(PlayerQuestData.sagaQuestKey(saga.getId(), quest.getId()), quest, saga, dmzSagaRank(saga.getId()), saga.getId(), i, 0));
            }
         }

         Iterator entryIterator = quests.entrySet().iterator();

         while(true) {
            Map.Entry entry;
            Quest quest;
            do {
               do {
                  if (!entryIterator.hasNext()) {
                     storyCatalogue = List.copyOf(out);
                     storyStamp = stamp;
                     return storyCatalogue;
                  }

                  entry = (Map.Entry)entryIterator.next();
                  quest = (Quest)entry.getValue();
               } while(quest == null);
            } while(!quest.isSideQuest());

            Iterator anchorIterator = ordered.iterator();

            while(anchorIterator.hasNext()) {
               Saga anchored = (Saga)anchorIterator.next();
               if (QuestTreeLayoutHelper.belongsToSaga(quest, anchored.getId())) {
                  int[] anchor = anchorOf(quest, anchored);
                  out.add(new SideQuestsPage.Known((String)entry.getKey(), quest, anchored, dmzSagaRank(anchored.getId()), anchored.getId(), anchor[0], anchor[1] + 1));
                  break;
               }
            }
         }
      }
   }

   private static void warnOnce(Throwable error) {
      if (!warned) {
         warned = true;
         DMZSparking.LOGGER.warn("[Menu] side quests: DragonMineZ' quest data could not be read, the page stays empty.", error);
      }

   }

   static {
      ORDER = Comparator.comparingInt(SideQuestsPage.Entry::rank).thenComparingInt(SideQuestsPage.Entry::sagaRank).thenComparing(SideQuestsPage.Entry::sagaId).thenComparingInt(SideQuestsPage.Entry::anchor).thenComparingInt(SideQuestsPage.Entry::depth).thenComparing(SideQuestsPage.Entry::key);
      RESUMMON_READY_AT = new HashMap();
      catalogue = List.of();
      storyCatalogue = List.of();
      NO_PROGRESS = new SideQuestsPage.Progress(Component.m_237119_(), -9508609);
   }

   /**
    * Mark drawn at the left of a sheet line.
    */
   private static enum Marker {
      NONE,
      OPEN,
      DONE;
   }

   /**
    * soon marks an unloaded table saga whose flag text is non-empty.
    */
   private record SagaHead(String id, String label, Saga saga, boolean soon) {
   }

   /**
    * One sheet line in unscaled units: text at an indent, optional right-aligned text, a marker,
    * and the line height before the 0.75 scale.
    */
   private record Line(FormattedCharSequence text, float indent, int colour, boolean border, SideQuestsPage.Marker marker, FormattedCharSequence right, int rightColour, float height) {
   }

   /**
    * Pixel geometry from layout: the list column, the panel rectangle, and the y of the tab and
    * tools rows.
    */
   private record Layout(int listX, int listW, int top, int bottom, int panelX, int panelY, int panelW, int panelH, int tabsY, int toolsY) {
   }

   private record Popup(float x, float y, float w, float h, int rows) {
   }

   private record Tools(float searchX, float searchW, float giverX, float giverW) {
   }

   /**
    * A null key is the all-givers choice.
    */
   private record GiverChoice(String key, Component name, int count) {
   }

   /**
    * A list heading when entry is null, a row otherwise. group is the group or saga key, and y is
    * the offset from the list top. counter, locked and owed are set only for story headings.
    */
   private record Item(SideQuestsPage.Entry entry, String group, Component label, int count, boolean collapsed, int y, String counter, boolean locked, boolean owed) {
      Item(SideQuestsPage.Entry entry, String group, Component label, int count, boolean collapsed, int y) {
         this(entry, group, label, count, collapsed, y, null, false, false);
      }
   }

   private record Progress(Component text, int colour) {
   }

   /**
    * A listed quest with everything needed to draw and sort it: the state and action from
    * SideQuestRules, the row progress, and the keys that ORDER compares.
    */
   private record Entry(String key, Quest quest, Saga saga, SideQuestRules.State state, boolean tracked, Component title, Component progress, int progressColour, SideQuestRules.Action action, int rank, int sagaRank, String sagaId, int anchor, int depth) {
   }

   /**
    * A catalogue quest with its saga placement, built once per stamp.
    */
   private record Known(String key, Quest quest, Saga saga, int sagaRank, String sagaId, int anchor, int depth) {
   }

   /**
    * Snapshot returned by summary: the counts, the lead active quest with its progress, and the
    * givers of quests still to take.
    */
   public static record Summary(int active, int claimable, int available, Component leadTitle, String leadProgress, List<Component> givers) {
      public static final SideQuestsPage.Summary EMPTY = new SideQuestsPage.Summary(0, 0, 0, Component.m_237119_(), "", List.of());

      public Summary(int active, int claimable, int available, Component leadTitle, String leadProgress, List<Component> givers) {
         this.active = active;
         this.claimable = claimable;
         this.available = available;
         this.leadTitle = leadTitle;
         this.leadProgress = leadProgress;
         this.givers = givers;
      }

      public int active() {
         return this.active;
      }

      public int claimable() {
         return this.claimable;
      }

      public int available() {
         return this.available;
      }

      public Component leadTitle() {
         return this.leadTitle;
      }

      public String leadProgress() {
         return this.leadProgress;
      }

      public List<Component> givers() {
         return this.givers;
      }
   }
}
