package com.nornelio.dmzsparking.client.menu;

import com.dragonminez.client.gui.character.QuestTreeScreen;
import com.dragonminez.client.gui.character.util.ScaledScreen;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.network.C2S.SetStoryDifficultyC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.menu.DifficultyChoice;
import com.nornelio.dmzsparking.menu.DifficultyNumbers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.NotNull;

/**
 * The story difficulty choice as one card: a row per option DragonMineZ' own
 * menu offers, with its enemy scale and its gains, a message area and the
 * confirm, back and close buttons.
 *
 * <p>The pick is sent with DragonMineZ' own {@link SetStoryDifficultyC2S}; the
 * screen waits for the synced quest data to show a chosen difficulty and then
 * closes. Closing without choosing is allowed; the choice stays open.
 */
public final class DifficultyScreen extends ScaledScreen {

	private static final int W = 280;
	private static final int PAD = 10;
	private static final int ROW_H = 26;
	private static final int ROW_GAP = 3;
	/** The compact rows, for when the tall ones do not fit the scaled viewport. */
	private static final int ROW_H_TIGHT = 22;
	private static final int ROW_GAP_TIGHT = 1;
	private static final float ROW_SLANT = 4;
	private static final int LINE = 10;
	private static final int BUTTON_H = 15;
	/** Message lines always reserved below the rows. */
	private static final int MESSAGE_LINES = 2;

	/** The dim behind the card. */
	private static final int DIM = 0xA6_08_0B_16;
	/** A row at rest. */
	private static final int ROW_TOP = 0xE1_1A_20_36;
	private static final int ROW_BOTTOM = 0xE1_10_14_24;
	/** The row under the cursor. */
	private static final int ROW_HOT_TOP = 0xF0_2A_32_52;
	private static final int ROW_HOT_BOTTOM = 0xF0_14_1A_2E;
	/** The row that was chosen. */
	private static final int ROW_PICKED_TOP = 0xF5_28_1E_0E;
	private static final int ROW_PICKED_BOTTOM = 0xF5_18_10_06;
	/** Translation keys of DragonMineZ' own difficulty menu. */
	private static final String TITLE = "gui.dragonminez.quest_tree.difficulty.select.title";
	private static final String INTRO = "gui.dragonminez.quest_tree.difficulty.select.intro";
	private static final String SCALES = "gui.dragonminez.quest_tree.difficulty.tooltip.desc";
	private static final String ENEMIES = "gui.dragonminez.quest_tree.difficulty.tooltip.stats";

	/** A pick that was sent and is waiting for DragonMineZ' answer. */
	private static Difficulty inFlight;
	private static long inFlightAt;

	/**
	 * DragonMineZ' config sync flag, not visible from outside its class, so it
	 * is read by reflection and the {@link Field} cached. A failure to read it
	 * counts as not synced for good.
	 */
	private static Field syncActive;
	private static boolean syncUnreadable;

	/**
	 * DragonMineZ' own difficulty options, names and colours, read once by
	 * reflection from its {@code QuestTreeScreen}. A failure to read them falls
	 * back to its three by their own names for good.
	 */
	private static Field menuOptions;
	private static Method menuLabel;
	private static Method menuColour;
	private static QuestTreeScreen menu;
	private static boolean menuUnreadable;

	private final Screen parent;
	private Difficulty picked;
	/** Whether this screen has seen the difficulty still unchosen. */
	private boolean watched;
	private boolean unanswered;
	/** The content the screen was last laid out for; a change rebuilds the card. */
	private Object shown;

	private int px;
	private int py;
	private int ph;
	private int rowsTop;
	private int messageTop;
	/** The widest {@link #name}, so the multipliers line up. */
	private int nameColumn;
	private int rowH = ROW_H;
	private int rowGap = ROW_GAP;
	private final List<FormattedCharSequence> intro = new ArrayList<>();
	private final List<Line> message = new ArrayList<>();

	private record Line(FormattedCharSequence text, int colour, boolean border) {}

	private record Reading(boolean chosen, boolean guest, Difficulty current, String leader, boolean synced) {}

	public DifficultyScreen(Screen parent) {
		super(Component.m_237115_(TITLE));
		this.parent = parent;
		// A pick whose wait ran out while no screen was open is dropped here, so a new screen does
		// not start out waiting.
		if (inFlight != null && DifficultyChoice.timedOut(inFlightAt, System.currentTimeMillis())) inFlight = null;
	}

	/** Opens the screen over the given parent. */
	public static void open(Screen parent) {
		Minecraft.m_91087_().m_91152_(new DifficultyScreen(parent));
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	/** What the client can currently see about the story's difficulty. */
	private static Reading read() {
		Minecraft mc = Minecraft.m_91087_();
		StatsData data = mc.f_91074_ == null
				? null
				: StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
		boolean synced = serverConfigSynced();
		// Without a player or stats, this reads as unchosen, NORMAL, with an unknown leader.
		if (data == null) return new Reading(false, false, Difficulty.NORMAL, "?", synced);
		PlayerQuestData pqd = data.getPlayerQuestData();
		// A party member who is not the leader is a guest. The leader's name is looked up only for
		// guests.
		boolean guest = pqd.isInParty() && !pqd.isPartyLeader(mc.f_91074_.m_20148_());
		// A missing difficulty is shown as NORMAL.
		Difficulty current = pqd.getDifficulty() == null ? Difficulty.NORMAL : pqd.getDifficulty();
		return new Reading(pqd.isDifficultyChosen(), guest, current,
				guest ? leaderName(mc, pqd.getPartyLeaderId()) : "", synced);
	}

	private static String leaderName(Minecraft mc, UUID leader) {
		// "?" when the leader id, the connection or the player list entry is missing.
		if (leader == null || mc.m_91403_() == null) return "?";
		PlayerInfo info = mc.m_91403_().m_104949_(leader);
		return info == null ? "?" : info.m_105312_().getName();
	}

	/**
	 * Has DragonMineZ' config sync overwritten the local config with the
	 * server's. {@code false} on any failure.
	 */
	private static boolean serverConfigSynced() {
		if (syncUnreadable) return false;
		try {
			if (syncActive == null) {
				Field active = ConfigManager.class.getDeclaredField("serverSyncActive");
				active.setAccessible(true);
				syncActive = active;
			}
			// Read as a static field. Any failure, including a non-static field, marks it
			// unreadable, and it is never tried again.
			return syncActive.getBoolean(null);
		} catch (ReflectiveOperationException | RuntimeException unreadable) {
			syncUnreadable = true;
			DMZSparking.LOGGER.warn("[Difficulty] DragonMineZ' config sync could not be read ({}) - EASY and HARD show '?'.",
					unreadable.toString());
			return false;
		}
	}

	private DifficultyChoice.Phase phase(Reading r) {
		// Waiting lasts only while a sent pick exists and has not timed out.
		boolean waiting = inFlight != null && !DifficultyChoice.timedOut(inFlightAt, System.currentTimeMillis());
		return DifficultyChoice.phase(r.chosen(), watched, waiting, unanswered, r.guest());
	}

	/** DragonMineZ' own options, or its three if the menu cannot be read. */
	private static List<Difficulty> options() {
		if (!readMenu()) return DifficultyChoice.DMZ_OWN;
		try {
			// An array of the wrong type fails the cast. That RuntimeException disables the menu
			// as a read failure would.
			return DifficultyChoice.options((Difficulty[]) menuOptions.get(null));
		} catch (ReflectiveOperationException | RuntimeException unreadable) {
			menuUnreadable(unreadable);
			return DifficultyChoice.DMZ_OWN;
		}
	}

	/** Reads the upstream menu once; a failure disables it for good. */
	private static boolean readMenu() {
		if (menuUnreadable) return false;
		try {
			if (menu == null) {
				Field options = QuestTreeScreen.class.getDeclaredField("DIFFICULTY_OPTIONS");
				options.setAccessible(true);
				Method label = QuestTreeScreen.class.getDeclaredMethod("difficultyLabel", Difficulty.class);
				label.setAccessible(true);
				Method colour = QuestTreeScreen.class.getDeclaredMethod("difficultyColor",
						Difficulty.class, boolean.class);
				colour.setAccessible(true);
				menuOptions = options;
				menuLabel = label;
				menuColour = colour;
				// The instance exists only to invoke the two private instance methods. It is
				// assigned last, so a non-null menu means all three reflective handles are set.
				menu = new QuestTreeScreen();
			}
			return true;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError unreadable) {
			menuUnreadable(unreadable);
			return false;
		}
	}

	private static void menuUnreadable(Throwable why) {
		menuUnreadable = true;
		DMZSparking.LOGGER.warn("[Difficulty] DragonMineZ' difficulty menu could not be read ({}) - " +
						"offering its own three by its own names.", why.toString());
	}

	private Object signature(Reading r, DifficultyChoice.Phase phase) {
		// List.of rejects null elements, so the possibly null pick goes in as a string. The leader
		// and the current difficulty are never null, because read() fills them with "?", "" or
		// NORMAL.
		return List.of(phase, String.valueOf(picked), r.synced(), r.leader(), r.current());
	}

	@Override
	public void m_86600_() {
		super.m_86600_();
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null) return;
		Reading r = read();
		// watched records that this screen saw the difficulty unchosen, which phase() needs to
		// tell a fresh acceptance from a choice made earlier.
		if (!r.chosen()) watched = true;
		// The timeout only counts while still unchosen. An answer that arrives late is handled as
		// ACCEPTED below.
		if (inFlight != null && !r.chosen()
				&& DifficultyChoice.timedOut(inFlightAt, System.currentTimeMillis())) {
			DMZSparking.LOGGER.warn("[Difficulty] no answer from DragonMineZ within {} ms for {}{} - " +
							"nothing was set, the choice stays open.",
					5000L, inFlight,
					r.guest() ? " (a party guest: DragonMineZ lets only the leader choose)" : "");
			inFlight = null;
			unanswered = true;
		}
		DifficultyChoice.Phase phase = phase(r);
		// Returns before any rebuild because accepted() closes the screen.
		if (phase == DifficultyChoice.Phase.ACCEPTED) {
			accepted(mc, r);
			return;
		}
		// Any change of phase, pick, sync, leader or current difficulty lays the card out again.
		if (!signature(r, phase).equals(shown)) m_232761_();
	}

	/** The difficulty is set: say which one on the action bar and close. */
	private void accepted(Minecraft mc, Reading r) {
		DMZSparking.LOGGER.info("[Difficulty] DragonMineZ set the story difficulty to {}{} - the choice closes.",
				r.current(), inFlight == null ? "" : " (sent: " + inFlight + ")");
		// True only when the server answered with a different difficulty from the one sent.
		boolean other = inFlight != null && inFlight != r.current();
		Component line = other
				? Component.m_237110_("gui.dmzsparking.difficulty.set_other", name(r.current()), name(inFlight))
				: Component.m_237110_("gui.dmzsparking.difficulty.set", name(r.current()));
		// Cleared after the message has used it and before the screen closes, so no later screen
		// waits on it.
		inFlight = null;
		mc.f_91074_.m_5661_(line, true);
		mc.m_91152_(null);
	}

	private void confirm() {
		DifficultyChoice.Phase phase = phase(read());
		// Nothing is sent, and no wait starts, unless the phase and the pick allow it.
		if (!DifficultyChoice.maySend(phase, picked)) return;
		NetworkHandler.sendToServer(new SetStoryDifficultyC2S(picked));
		inFlight = picked;
		inFlightAt = System.currentTimeMillis();
		watched = true;
		// Cleared so an earlier timeout message gives way to the new wait.
		unanswered = false;
		DMZSparking.LOGGER.info("[Difficulty] {} sent to DragonMineZ (its own SetStoryDifficultyC2S) - waiting for its sync.", picked);
	}

	private void back() {
		DifficultyChoice.Phase phase = phase(read());
		// While rows are pickable, back first drops the pick. Only then does it return to the
		// parent, and never during a wait.
		if (picked != null && (phase == DifficultyChoice.Phase.OPEN || phase == DifficultyChoice.Phase.NO_ANSWER)) picked = null;
		else if (parent != null && phase != DifficultyChoice.Phase.WAITING && f_96541_ != null) f_96541_.m_91152_(parent);
	}

	/** Closing without a chosen difficulty is allowed and logged. */
	@Override
	public void m_7379_() {
		Reading r = read();
		if (!r.chosen()) {
			DMZSparking.LOGGER.info("[Difficulty] choice closed without an answer{} - it stays open " +
							"(NOW's card and the prologue's line lead back).",
					inFlight == null ? "" : " while " + inFlight + " waits for DragonMineZ");
		}
		super.m_7379_();
	}

	@Override
	protected void m_7856_() {
		Reading r = read();
		if (!r.chosen()) watched = true;
		DifficultyChoice.Phase phase = phase(r);
		// Recorded before building, so the tick compares against exactly what is laid out.
		shown = signature(r, phase);
		compose(r, phase);
		boolean pickable = phase == DifficultyChoice.Phase.OPEN || phase == DifficultyChoice.Phase.NO_ANSWER;
		// In ALREADY the rows highlight the difficulty already set instead of a pick.
		Difficulty standing = phase == DifficultyChoice.Phase.ALREADY ? r.current() : null;
		int y = py + rowsTop;
		for (Difficulty option : options()) {
			OptionRow row = new OptionRow(px + PAD, y, W - PAD * 2, option, r.synced(), standing);
			// Rows are inactive outside OPEN and NO_ANSWER, and their press checks that flag
			// again.
			row.f_93623_ = pickable;
			m_142416_(row);
			y += rowH + rowGap;
		}
		// Buttons sit 8 above the card's bottom, the same 8 and BUTTON_H that "below" reserves.
		int by = py + ph - 8 - BUTTON_H;
		int bx = px + PAD;
		Component confirm;
		SlantButton.Look confirmLook;
		if (phase == DifficultyChoice.Phase.WAITING) {
			confirm = MenuPaint.tr("gui.dmzsparking.difficulty.button.waiting");
			confirmLook = SlantButton.Look.DEAD;
		} else if (DifficultyChoice.maySend(phase, picked)) {
			confirm = MenuPaint.tr("gui.dmzsparking.difficulty.button.confirm", MenuPaint.lit(name(picked).getString().toUpperCase(Locale.ROOT)));
			confirmLook = SlantButton.Look.PRIMARY;
		} else {
			confirm = MenuPaint.tr("gui.dmzsparking.menu.now.button.confirm");
			confirmLook = SlantButton.Look.DEAD;
		}
		bx = button(bx, by, confirm, confirmLook, this::confirm);
		boolean stepBack = picked != null && pickable;
		boolean toParent = parent != null && phase != DifficultyChoice.Phase.WAITING;
		bx = button(bx, by, MenuPaint.tr("gui.dmzsparking.menu.now.button.back"),
				stepBack || toParent ? SlantButton.Look.ACTION : SlantButton.Look.DEAD, this::back);
		button(bx, by, MenuPaint.tr("gui.dmzsparking.difficulty.button.close"), SlantButton.Look.ACTION, this::m_7379_);
	}

	private int button(int x, int y, Component label, SlantButton.Look look, Runnable action) {
		// Each button is its label width plus 18, and the next one starts 6 further on.
		int w = f_96547_.m_92852_(label) + 18;
		m_142416_(new SlantButton(x, y, w, BUTTON_H, ROW_SLANT, label, look, null, action).look(look));
		return x + w + 6;
	}

	private void compose(Reading r, DifficultyChoice.Phase phase) {
		int text = W - PAD * 2;
		intro.clear();
		intro.addAll(MenuPaint.wrap(f_96547_, MenuPaint.tr(INTRO), text));
		message.clear();
		switch (phase) {
			case WAITING -> say(MenuPaint.tr("gui.dmzsparking.difficulty.waiting"), 0xFFFFCD53, true);
			case NO_ANSWER -> say(MenuPaint.tr("gui.dmzsparking.difficulty.no_answer", 5L), 0xFFFF6054, true);
			case GUEST -> say(MenuPaint.tr("gui.dmzsparking.difficulty.guest", r.leader()), 0xFFFF6054, true);
			case ALREADY -> say(MenuPaint.tr("gui.dmzsparking.difficulty.already", name(r.current())), 0xFFCDD4E4, false);
			default -> {
				if (picked == null) say(MenuPaint.tr(SCALES), 0xFFCDD4E4, false);
				else {
					boolean known = DifficultyChoice.known(picked, r.synced());
					say(MenuPaint.tr("gui.dmzsparking.difficulty.preview",
									name(picked),
									DifficultyChoice.multiplier(known, number(() -> OverhaulQuests.health(picked))),
									DifficultyChoice.multiplier(known, number(() -> OverhaulQuests.damage(picked)))),
							0xFFECECEC, true);
				}
			}
		}
		// Without the server's config the multipliers cannot be known.
		if (!r.synced()) say(MenuPaint.tr("gui.dmzsparking.difficulty.unknown"), 0xFF969EB0, false);
		// The multipliers start where the widest name ends.
		nameColumn = 0;
		// Widest name plus 12 is where every row's multipliers start.
		for (Difficulty option : options()) nameColumn = Math.max(nameColumn, f_96547_.m_92852_(name(option)));
		nameColumn += 12;
		// 32 is the title area, where the intro also starts in the render method. Three intro
		// lines put the rows at 32 + 30 + 4 = 66.
		rowsTop = 32 + intro.size() * LINE + 4;
		int rows = options().size();
		// Room below the rows for the message and the buttons; the rows turn
		// compact when the card would not fit the scaled viewport.
		int below = Math.max(MESSAGE_LINES, message.size()) * LINE + 4 + BUTTON_H + 8;
		rowH = ROW_H;
		rowGap = ROW_GAP;
		// Worked example with three rows, three intro lines and two message lines. Tall rows need
		// 66 + 84 + 6 + 47 = 203, and compact rows need 66 + 68 + 6 + 47 = 187. Nothing smaller
		// exists, so a card that still does not fit overflows below.
		if (rowsTop + rows * rowH + (rows - 1) * rowGap + 6 + below > getUiHeight() - 4) {
			rowH = ROW_H_TIGHT;
			rowGap = ROW_GAP_TIGHT;
		}
		messageTop = rowsTop + rows * rowH + (rows - 1) * rowGap + 6;
		ph = messageTop + below;
		px = (getUiWidth() - W) / 2;
		// The top is clamped to 2 so an overlong card keeps its title on screen. px is not clamped
		// and turns negative below 280 wide.
		py = Math.max(2, (getUiHeight() - ph) / 2);
	}

	private void say(Component text, int colour, boolean border) {
		for (FormattedCharSequence line : MenuPaint.wrap(f_96547_, text, W - PAD * 2)) {
			message.add(new Line(line, colour, border));
		}
	}

	@Override
	public void m_88315_(@NotNull GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		// The dim covers the whole real screen, before the UI scale is applied.
		g.m_280509_(0, 0, this.f_96543_, this.f_96544_, DIM);
		beginUiScale(g);
		// The cursor is converted to UI coordinates so the widgets hit-test in the same space they
		// are drawn in.
		int mx = (int) Math.round(toUiX(mouseX));
		int my = (int) Math.round(toUiY(mouseY));
		MenuPaint.card(g, this.f_96547_, px, py, W, ph, MenuPaint.tr("gui.dmzsparking.menu.now.prologue"), 0xFFEE781E);
		// 173 at scale 1.5 is about 260, the card's 280 less PAD on each side.
		MenuPaint.text(g, this.f_96547_, MenuPaint.fit(this.f_96547_, MenuPaint.tr(TITLE), 173),
				px + PAD, py + 15, 0xFFECECEC, true, 1.5f);
		float y = py + 32;
		for (FormattedCharSequence line : this.intro) {
			MenuPaint.text(g, this.f_96547_, line, px + PAD, y, 0xFFCDD4E4, false);
			y += LINE;
		}
		y = py + messageTop;
		for (Line line : this.message) {
			MenuPaint.text(g, this.f_96547_, line.text(), px + PAD, y, line.colour(), line.border());
			y += LINE;
		}
		super.m_88315_(g, mx, my, partialTick);
		endUiScale(g);
	}

	/** DragonMineZ' own name of the difficulty, in the font it writes names in. */
	public static Component name(Difficulty difficulty) {
		if (readMenu()) {
			try {
				return MenuPaint.inFont((Component) menuLabel.invoke(menu, difficulty));
			} catch (ReflectiveOperationException | RuntimeException unreadable) {
				menuUnreadable(unreadable);
			}
		}
		// Also reached when the reflective call failed during this very call. The literal enum
		// name is used when the key has no translation.
		String key = "gui.dragonminez.quest_tree.difficulty." + difficulty.name().toLowerCase(Locale.ROOT);
		return I18n.m_118936_(key) ? MenuPaint.tr(key) : MenuPaint.lit(difficulty.name());
	}

	private static int nameColour(Difficulty difficulty, boolean lit) {
		if (readMenu()) {
			try {
				return (int) menuColour.invoke(menu, difficulty, lit);
			} catch (ReflectiveOperationException | RuntimeException unreadable) {
				menuUnreadable(unreadable);
			}
		}
		return switch (difficulty.name()) {
			case "EASY" -> lit ? 0xFF88DD88 : 0xFF66BB66;
			case "NORMAL" -> lit ? 0xFFFFFF88 : 0xFFEEDD55;
			case "HARD" -> lit ? 0xFFFF8080 : 0xFFFF5555;
			// Any other difficulty gets the plain text colours.
			default -> lit ? 0xFFECECEC : 0xFFCDD4E4;
		};
	}

	/** A multiplier that cannot be read is {@code NaN}. */
	private static double number(DoubleSupplier availableValue) {
		try {
			return availableValue.getAsDouble();
		} catch (RuntimeException unreachableCap) {
			return Double.NaN;
		}
	}

	/** One option: its name, its enemy scale and its gains. */
	private final class OptionRow extends AbstractButton {
		private final Difficulty option;
		private final Component enemies;
		private final Component gains;
		private final Difficulty standing;

		OptionRow(int x, int y, int w, Difficulty option, boolean synced, Difficulty standing) {
			// The height comes from rowH as compose() left it. m_7856_ composes before it builds
			// rows, so the compact size applies.
			super(x, y, w, rowH, name(option));
			this.option = option;
			this.standing = standing;
			DifficultyNumbers.Numbers sent = DifficultyNumbers.of(option);
			// Numbers held for the option take precedence, with the prestige
			// multipliers applied; otherwise the local ones are shown.
			boolean known = sent != null || DifficultyChoice.known(option, synced);
			this.enemies = MenuPaint.tr(ENEMIES,
					DifficultyChoice.multiplier(known, number(() -> sent != null ? OverhaulQuests.prestiged(sent.health(), "storyDifficultyMultiplier") : OverhaulQuests.health(option))),
					DifficultyChoice.multiplier(known, number(() -> sent != null ? OverhaulQuests.prestiged(sent.damage(), "storyDifficultyMultiplier") : OverhaulQuests.damage(option))));
			this.gains = MenuPaint.tr("gui.dmzsparking.difficulty.rewards",
					DifficultyChoice.multiplier(known, number(() -> sent != null ? sent.tp() : option.tpMultiplier())),
					DifficultyChoice.multiplier(known, number(() -> sent != null ? OverhaulQuests.prestiged(sent.reward(), "storyRewardMultiplier") : OverhaulQuests.reward(option))));
		}

		@Override
		public void m_5691_() {
			if (f_93623_) picked = option;
		}

		@Override
		protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
			// The standing difficulty, when given, decides the highlight instead of the pick.
			boolean chosen = option == (standing != null ? standing : picked);
			// Hover lights only active rows that are not already highlighted.
			boolean hot = f_93623_ && !chosen && m_198029_();
			float x = m_252754_();
			float y = m_252907_();
			if (chosen) {
				MenuPaint.panel(g, x, y, f_93618_, f_93619_, ROW_SLANT, ROW_PICKED_TOP, ROW_PICKED_BOTTOM, 0xFFF5C850, 0.75f);
				// A 3-wide orange stripe along the slanted left edge. It runs from x + 4 at the
				// top to x at the bottom, following ROW_SLANT.
				MenuPaint.quad(g, x + ROW_SLANT, y, x + ROW_SLANT + 3, y,
						x + 3, y + f_93619_, x, y + f_93619_,
						0xFFEE781E, 0xFFEE781E, 0xFFEE781E, 0xFFEE781E);
			} else {
				MenuPaint.panel(g, x, y, f_93618_, f_93619_, ROW_SLANT,
						hot ? ROW_HOT_TOP : ROW_TOP, hot ? ROW_HOT_BOTTOM : ROW_BOTTOM,
						hot ? 0xFFF5C850 : 0xFF465270, 0.5f);
			}
			MenuPaint.text(g, f_96547_, m_6035_(), x + 9, y + 4, nameColour(option, chosen || hot), true);
			float column = x + 9 + nameColumn;
			// The text room runs from the multiplier column to 6 short of the right edge.
			int room = (int) (x + f_93618_ - 6 - column);
			// The scale is dimmed while the rows cannot be picked.
			MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, enemies, room), column, y + 4,
					!f_93623_ && !chosen ? 0xFF969EB0 : 0xFFCDD4E4, false);
			MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, gains, room), column, y + 14, 0xFF969EB0, false);
		}

		@Override
		protected void m_168797_(NarrationElementOutput output) {
			m_168802_(output);
		}
	}
}
