/*
 * Builds and draws the character stats page of the menu. The page shows a player model in the
 * centre, a name and power-level plate on top, a left plate with four info rows and six buyable
 * stats, and a right plate with statistics as a list or a hexagon. refresh() reads the local
 * player's stats data into cached fields: buy flags, cost, affordable count and prestige flags. It
 * runs every ten ticks and whenever a multiplier chip is picked. initPage() builds the chips, the
 * [+] buttons, the view switch and the prestige button from that cache, and registers tutorial
 * steps. renderContent() draws each plate in its own translated pose, and shiftX/shiftY carry that
 * offset back to tooltips.
 */
package com.nornelio.dmzsparking.client.menu.frame;

import com.dragonminez.client.gui.tutorial.TutorialButton;
import com.dragonminez.client.gui.tutorial.TutorialManager;
import com.dragonminez.client.gui.tutorial.TutorialRect;
import com.dragonminez.client.gui.tutorial.TutorialStep;
import com.dragonminez.client.render.shader.ClientGravityState;
import com.dragonminez.client.util.ColorUtils;
import com.dragonminez.client.util.NumberFormattingUtil;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.C2S.IncreaseStatC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.SlantButton;
import com.nornelio.dmzsparking.form.PlayerTitles;
import com.nornelio.dmzsparking.menu.CharacterFit;
import com.nornelio.dmzsparking.menu.FrameRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/**
 * Character (STATS). The player model in the centre, the info and the six stats on the left plate,
 * the statistics (as a list or a hexagon) on the right plate, the name and power level on the top plate.
 *
 * <p>The {@code [+]} buttons sit on the six stat rows and are shown only while the current
 * multiplier can buy at least one point of that stat.
 */
public final class StatsPage extends MenuFrame {

	/**
	 * Returns an empty list when OverhaulStats.hexCurve(share, factor) matches five fixed samples,
	 * else one message. For example, share 0.2 with factor 1 must give 0.1 + 2 × 0.2 = 0.5, factor
	 * 2 doubles that to 1.0, share 5 must clamp to 1.5, and share -1 must come out at 0.1, the
	 * zero-share value.
	 */
	public static List<String> hexCurveCheck() {
		var wrong = new ArrayList<String>();
		// Computed samples are compared with a 1e-9 tolerance; the two clamped ends are compared
		// exactly.
		if (Math.abs(OverhaulStats.hexCurve(0.0, 1.0) - 0.1) > 1.0e-9 ||
				Math.abs(OverhaulStats.hexCurve(0.2, 1.0) - 0.5) > 1.0e-9 ||
				OverhaulStats.hexCurve(5.0, 1.0) != 1.5 ||
				Math.abs(OverhaulStats.hexCurve(0.2, 2.0) - 1.0) > 1.0e-9 ||
				OverhaulStats.hexCurve(-1.0, 1.0) != 0.1) wrong.add("the curve is not Overhaul's (0.1 + 2 x share) x form factor, 0 to 1.5");
		return wrong;
	}

	/**
	 * Multiplier chips without Overhaul; each value is how many points one [+] click asks the
	 * server for.
	 */
	private static final int[] MULTIPLIERS = {1, 10, 100, 1000};
	/**
	 * With Overhaul on, two larger steps are added; their chip labels read x10k and x100k.
	 */
	private static final int[] OVERHAUL_MULTIPLIERS = {1, 10, 100, 1000, 10_000, 100_000};

	/** per display stat: pairs of first and last statistic rows it affects on the right-hand plate. */
	private static final int[][] AFFECTED = {
			{0, 0},
			{1, 1},
			{2, 3, 7, 7},
			{4, 4},
			{5, 5},
			{6, 6},
	};
	/** the cap on the affordable count shown. */
	private static final int COUNT_CAP = 10_000;

	/**
	 * Null when there is no local player or no stats capability; initPage and renderContent return
	 * early on null.
	 */
	private StatsData stats;
	private int multiplier = 1;
	private boolean hexagon;
	/**
	 * One flag per stat, in StatsTexts.STATS order, true while the current multiplier buys at
	 * least one point.
	 */
	private boolean[] canBuy = new boolean[6];
	/**
	 * Cached displayed cost for the current multiplier, drawn on the cost row when no attribute
	 * points are pending.
	 */
	private int cost;
	/**
	 * Points the pending attribute points plus training points can buy, at most COUNT_CAP.
	 */
	private int affordable;
	/**
	 * Counts client ticks so refresh runs only every tenth one.
	 */
	private int ticks;
	/**
	 * Whether Overhaul prestige is enabled; it adds a button and an extra row on the right plate.
	 */
	private boolean prestige;
	private boolean canPrestige;
	/**
	 * Offset of the plate currently being drawn; show() adds it back so tooltips land in screen
	 * space.
	 */
	private int shiftX;
	private int shiftY;

	public StatsPage() {
		super(FrameRules.Page.STATS);
	}

	/**
	 * Tells MenuFrame this page has a centre model; renderContent draws it with renderPlayer.
	 */
	protected boolean hasCenterModel() {
        return true;
	}

	private void refresh() {
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		stats = player == null ? null : StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		if (stats == null) return;
		// A stat is buyable when the preview at the current multiplier yields more than zero
		// points.
		for (int i = 0; i < 6; i++) canBuy[i] = StatsTexts.preview(stats, StatsTexts.STATS[i], multiplier)[0] > 0;
		cost = StatsTexts.displayedCost(stats, multiplier);
		// how many points the pending attribute points and the training points on hand can buy, capped.
		int room = Math.min(COUNT_CAP, stats.getRemainingAssignableStats());
		// Pending attribute points are spent first, then training points fill the rest of room.
		// For example, with room 10,000 and 30 pending, ap is 30 and training points are asked for
		// up to 9,970. With only 5 assignable left, ap is 5 and the training request is 0.
		int ap = Math.min(stats.getPendingAttributePoints(), room);
		affordable = ap + stats.calculateStatIncrease(room - ap,
				stats.getResources().getTrainingPointsExact(), stats.getConfiguredMaxValue());
		// Both flags are re-read so the prestige button and row follow config and eligibility
		// changes.
		prestige = OverhaulStats.prestigeEnabled();
		canPrestige = prestige && OverhaulStats.canPrestige(stats);
	}

	@Override
	public void m_86600_() {
		// ticks counts 1 to 10, then resets to 0 and refreshes, so the cache is at most ten ticks
		// old.
		if (++ticks >= 10) {
			ticks = 0;
			refresh();
		}
		// The parent tick runs after refresh, so it sees this tick's cached values.
		super.m_86600_();
	}

	@Override
	protected Object signature() {
		// Joins into one string everything initPage reads to decide which buttons exist and how
		// they look. cost and affordable are left out because they only feed drawing.
		return Arrays.toString(canBuy) + multiplier + hexagon + (stats == null)
				+ prestige + canPrestige;
	}

	//region layout

	private float k(FrameRules.Box b) {
		// These layout helpers all delegate to CharacterFit with the plate box, so drawing and
		// tutorial highlights share the same positions.
		return CharacterFit.k(b);
	}

	private float at(FrameRules.Box b, float design) {
		return CharacterFit.at(b, design);
	}

	private float infoRow(FrameRules.Box l, int row) {
		return CharacterFit.statsInfoRow(l, row);
	}

	private float statsBand(FrameRules.Box l) {
		return CharacterFit.statsBand(l);
	}

	private float buyRow(FrameRules.Box l) {
		return CharacterFit.statsBuyRow(l); // the Buy label and the multiplier chips
	}

	private float statRow(FrameRules.Box l, int row) {
		return CharacterFit.statsStatRow(l, row);
	}

	private float costRow(FrameRules.Box l) {
		return CharacterFit.statsCostRow(l); // the TPC total row
	}

	private float listRow(FrameRules.Box r, int row) {
		return CharacterFit.statsListRow(r, row);
	}

	/** the right-hand list's row count: 8, or 7 with Overhaul on. */
	private static int listRows() {
		return OverhaulStats.on() ? 7 : 8;
	}

	private float extraRow(FrameRules.Box r, int row) {
		// The hexagon counts only outside the tutorial; rightPlate applies the same test and draws
		// the list while a tutorial runs.
		boolean hex = hexagon && !TutorialManager.isActive(this);
		return CharacterFit.statsExtraRow(r, row, listRows(), hex, hex && !OverhaulStats.on(), prestige);
	}

	//endregion

	@Override
	protected void initPage() {
		// the list view unless the user config asks for the hexagon.
		hexagon = Boolean.TRUE.equals(ConfigManager.getUserConfig().getHexagonStatsDisplay());
		// Refresh first so canBuy, multiplier-dependent figures and the prestige flags are current
		// before buttons are built.
		refresh();
		// Without stats data no buttons are added at all.
		if (stats == null) return;
		FrameRules.Plates p = plates();
		FrameRules.Box l = p.left();
		FrameRules.Box r = p.right();

		// the chips row fits its box; small-label figures, so size them as such.
		int mx = l.right() - 8;
		// Chips sit one pixel above the Buy label's row.
		int y = Math.round(buyRow(l)) - 1;
		int[] amounts = OverhaulStats.on() ? OVERHAUL_MULTIPLIERS : MULTIPLIERS;
		net.minecraft.network.chat.Component[] labels = new net.minecraft.network.chat.Component[amounts.length];
		int[] widths = new int[amounts.length];
		for (int i = 0; i < amounts.length; i++) {
			int m = amounts[i];
			// Amounts of 10,000 and more are shortened, so 10,000 becomes x10k, while 1,000 stays
			// x1000.
			labels[i] = MenuPaint.lit("x" + (m >= 10_000 ? (m / 1000) + "k" : Integer.toString(m)));
			widths[i] = this.f_96547_.m_92852_(labels[i]);
		}
		// Width left for the chips: from the end of the Buy label (drawn at 0.65 scale, plus a 3
		// px gap) to 8 px inside the plate's right edge.
		float room = mx - (l.x() + 8 + this.f_96547_.m_92852_(MenuPaint.tr("gui.dmzsparking.frame.stats.buy")) * 0.65F + 3);
		// Six chips get a smaller scale (0.55) and padding (7) than four (0.65 and 10). fit[0] is
		// the scale used and fit[1] is added to each chip's width.
		float[] fit = CharacterFit.chips(widths, amounts.length > 4 ? 0.55F : 0.65F,
				amounts.length > 4 ? 7 : 10, room);
		float chip = fit[0];
		// Chips are placed right to left from mx, so the largest multiplier ends at the right
		// edge, with 1 px between chips.
		for (int i = amounts.length - 1; i >= 0; i--) {
			int m = amounts[i];
			var label = labels[i];
			int w = Math.round(widths[i] * chip) + (int) fit[1];
			mx -= w;
			left(new SlantButton(mx, y, w, amounts.length > 4 ? 9 : 10, 2.5f, label,
					m == multiplier ? SlantButton.Look.PAGE_CHOSEN : SlantButton.Look.PAGE, null, () -> {
						// The click only changes state and refreshes; the chosen look was fixed at
						// build time and reflects the new pick only once the page is built again.
						multiplier = m;
						refresh();
					}).scale(chip));
			mx -= 1;
		}

		// the [+] grows with the info pitch, capped, so its small label stays readable in the column.
		int plusH = Math.min(11, Math.round(FrameRules.pitch(12, l)));
		for (int i = 0; i < 6; i++) {
			// Stats the multiplier cannot buy get no [+] button, so the row shows only its value.
			if (!canBuy[i]) continue;
			// valueOf requires each STATS entry to match a StatType constant name exactly, or it
			// throws.
			IncreaseStatC2S.StatType type = IncreaseStatC2S.StatType.valueOf(StatsTexts.STATS[i]);
			// The lambda reads multiplier when clicked, not when the button was built.
			left(new SlantButton(l.right() - 22, Math.round(statRow(l, i)) - 2, 15, plusH, 2.5f,
					MenuPaint.lit("+"), SlantButton.Look.ACTION, null,
					() -> NetworkHandler.sendToServer(new IncreaseStatC2S(type, multiplier))).scale(0.9F));
		}

		// the list / hexagon switch at the top right of the right plate.
		int vy = Math.round(at(r, 25));
		// Two 28 px switches, 1 px apart, end 7 px inside the right edge; the chosen look marks
		// the active view.
		right(new SlantButton(r.right() - 64, vy, 28, 10, 2.5f,
				MenuPaint.tr("gui.dmzsparking.frame.stats.list"),
				hexagon ? SlantButton.Look.PAGE : SlantButton.Look.PAGE_CHOSEN, null, () -> view(false)).scale(0.65F));
		right(new SlantButton(r.right() - 35, vy, 28, 10, 2.5f,
				MenuPaint.tr("gui.dmzsparking.frame.stats.hex"),
				hexagon ? SlantButton.Look.PAGE_CHOSEN : SlantButton.Look.PAGE, null, () -> view(true)).scale(0.65F));

		// The prestige button spans the plate's bottom. It reads as not yet when canPrestige is
		// false, and either way it calls openPrestige.
		if (prestige) right(new SlantButton(r.x() + 8, r.bottom() - 18, r.w() - 16, 12, 3,
				MenuPaint.tr(canPrestige ? "gui.dmzsparking.frame.stats.prestige"
						: "gui.dmzsparking.frame.stats.prestige_not_yet"),
				canPrestige ? SlantButton.Look.PRIMARY : SlantButton.Look.DEAD, null,
				() -> OverhaulStats.openPrestige(this)).scale(0.75F));

		// Hands the steps to TutorialManager under the stats_menu key.
		TutorialManager.request(this, "stats_menu", tutorialSteps());
	}

	private void view(boolean hex) {
		// Picking the view already shown does nothing, so no config write or sound happens.
		if (hex == hexagon) return;
		hexagon = hex;
		// persist the pick in the user config.
		ConfigManager.getUserConfig().setHexagonStatsDisplay(hex);
		ConfigManager.saveGeneralUserConfig();
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		// The switch sound is skipped when there is no local player.
		if (player != null)
			player.m_216990_(hex ? MainSounds.SWITCH_OFF.get() : MainSounds.SWITCH_ON.get());
	}

	/**
	 * Steps run in this order: menu scale, name, level, training points, six stats, cost, TP
	 * multiplier, then prestige when enabled. Highlights are suppliers, so they are measured from
	 * the plates as they are when the step shows.
	 */
	private List<TutorialStep> tutorialSteps() {
		String P = "gui.dragonminez.tutorial.stats.";
		var steps = new ArrayList<TutorialStep>();

		// the three plates first, with the buttons that change the menu scale.
		steps.add(TutorialStep.of(P + "size").title(P + "size.title")
				.args(() -> new Object[] { menuScalePercent() })
				.highlight(() -> List.of(rect(plates().left()), rect(plates().right()), rect(plates().top())))
				.padding(0).centered()
				.button(TutorialButton.icon(TutorialButton.Icon.DECREASE, () -> adjustMenuScale(-1)))
				.button(TutorialButton.icon(TutorialButton.Icon.INCREASE, () -> adjustMenuScale(+1))).build());
		steps.add(TutorialStep.of(P + "name").title(P + "name.title")
				.highlightOne(() -> rect(plates().top()))
				.padding(0).build());
		steps.add(TutorialStep.of(P + "level").title(P + "level.title")
				.highlightOne(() -> leftRow(infoRow(plates().left(), 0))).build());
		steps.add(TutorialStep.of(P + "tps").title(P + "tps.title")
				.highlightOne(() -> leftRow(infoRow(plates().left(), 1))).build());

		// every character stat as its own page.
		for (int i = 0; i < 6; i++) {
			// A final copy of i for the highlight lambda.
			int row = i;
			String key = P + StatsTexts.STAT_KEYS[i];
			String title = "gui.dragonminez.character_stats." + StatsTexts.STAT_KEYS[i];
			// With Overhaul on, stat 1 takes both a new text and a new title, while stat 2 takes
			// only a new description.
			if (OverhaulStats.on() && i == 1) {
				key = "gui.dmzrevamp.character_stats.spd.desc";
				title = "gui.dmzrevamp.character_stats.spd";
			} else if (OverhaulStats.on() && i == 2) {
				key = "gui.dmzrevamp.character_stats.res.desc";
			}
			steps.add(TutorialStep.of(key).title(title).highlight(() -> {
				var rects = new ArrayList<TutorialRect>();
				rects.add(leftRow(statRow(plates().left(), row)));
				// the statistics the stat affects, one band from its first to its last row.
				int[] ranges = AFFECTED[row];
				// AFFECTED holds first/last row pairs. Stat 2 has (2,3) and (7,7), so it gets two
				// bands.
				for (int j = 0; j + 1 < ranges.length; j += 2) {
					// A pair starting past the list is skipped; with Overhaul the list has 7 rows,
					// so row 7 gets no band.
					if (ranges[j] >= listRows()) continue;
					FrameRules.Box r = plates().right();
					float top = listRow(r, ranges[j]) - 1;
					// The band runs from 1 px above the first row to 10 px below the last row's
					// top, covering both rows and everything between them.
					rects.add(TutorialRect.of(r.x() + 4, top,
							r.w() - 8, listRow(r, ranges[j + 1]) + 10 - top));
				}
				return rects;
			}).build());
		}

		steps.add(TutorialStep.of(P + "tpc").title(P + "tpc.title")
				.highlightOne(() -> {
					FrameRules.Box l = plates().left();
					// 20 × k high, so the band covers the cost row and the affordable hint under
					// it.
					return TutorialRect.of(l.x() + 4, costRow(l) - 2, l.w() - 8, 20 * k(l));
				}).build());

		steps.add(TutorialStep.of(P + "tp_multiplier").title("gui.dragonminez.character_stats.tp_multiplier")
				.highlightOne(() -> {
					FrameRules.Box r = plates().right();
					// extraRow 1 is the TP multiplier row, the same index rightPlate draws it at.
					return TutorialRect.of(r.x() + 4, extraRow(r, 1) - 1, r.w() - 8, 11);
				}).build());
		if (OverhaulStats.prestigeEnabled()) steps.add(TutorialStep.of("gui.dmzrevamp.tutorial.stats.prestige")
				.title("gui.dmzrevamp.character_stats.prestige")
				.highlightOne(() -> {
					FrameRules.Box r = plates().right();
					// extraRow -1 is the prestige row, which exists only while prestige is on.
					return TutorialRect.of(r.x() + 4, extraRow(r, -1) - 1, r.w() - 8, 11);
				}).build());
		return steps;
	}

	private static TutorialRect rect(FrameRules.Box b) {
		return TutorialRect.of(b.x(), b.y(), b.w(), b.h());
	}

	/** a left-plate row's full band, wide enough to carry the [+] button and its stat word. */
	private TutorialRect leftRow(float y) {
		FrameRules.Box l = plates().left();
		// Starts 1 px above the row and is 11 px high, inset 4 px from both plate edges.
		return TutorialRect.of(l.x() + 4, y - 1, l.w() - 8, 11);
	}

	//region render
	@Override
	protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		if (stats == null) return;
		FrameRules.Plates p = plates();
		// the model scales with the space below the top plate,
		// so a short window shrinks it instead of clipping the figure.
		int floor = getUiHeight() - 50 - 6;
		// The gap between the top plate and the floor, less 6 px, is scaled against 135 px, with
		// the result capped at 75. For example, a 90 px gap gives 75 × 90/135 = 50.
		int scale = Math.round(75 * Math.min(1.0F, (floor - p.top().bottom() - 6) / 135.0F));
		renderPlayer(g, getUiWidth() / 2, floor, scale, mouseX, mouseY, partialTick);

		// each plate slides on its own offset.
		int top = topOffset(partialTick);
		int left = leftOffset(partialTick);
		int right = rightOffset(partialTick);
		// the mouse and tooltips are shifted back by the same offset.
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(0, top, 0);
		shiftX = 0;
		shiftY = top;
		// The mouse is moved by the opposite offset, so hover tests run in the plate's unshifted
		// coordinates.
		namePlate(g, p.top(), mouseX, mouseY - top);
		g.m_280168_().m_85849_();
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(left, 0, 0);
		shiftX = left;
		// shiftY is reset here and stays 0 for the right plate, which only slides sideways.
		shiftY = 0;
		leftPlate(g, p.left(), mouseX - left, mouseY);
		g.m_280168_().m_85849_();
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(right, 0, 0);
		shiftX = right;
		rightPlate(g, p.right(), mouseX - right, mouseY);
		g.m_280168_().m_85849_();
	}

	private boolean over(int mx, int my, float x, float y, float w, float h) {
		// Edges count as inside; the tested box is x..x+w by y..y+h.
		return mx >= x && mx <= x + w && my >= y && my <= y + h;
	}

	private void show(GuiGraphics g, int mx, int my, StatsTexts.Tip tip) {
		// A null tip draws nothing; otherwise the stored plate offset is added back before the
		// tooltip is drawn.
		if (tip != null) tooltip(g, mx + shiftX, my + shiftY,
				tip.title(), tip.desc(), tip.extras(), tip.colour());
	}

	private void namePlate(GuiGraphics g, FrameRules.Box t, int mx, int my) {
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		if (player == null) return;
		MenuPaint.plate(g, t.x(), t.y(), t.w(), t.h(), 200, true);
		// Any gender string other than male gets the female symbol and colour.
		boolean male = "male".equals(stats.getCharacter().getGender());
		Component name = MenuPaint.lit(player.m_7755_().getString());
		Component symbol = Component.m_237113_(male ? "♂" : "♀");
		// the name+symbol block is centred as a whole.
		float nameW = this.f_96547_.m_92852_(name) * 1.1F;
		// Centres name plus gap plus symbol as one block. For example, with a width of 200, name
		// 66 and symbol 6, nx = x + (200 − 66 − 6 − 3) / 2 = x + 62.5.
		float nx = t.x() + (t.w() - nameW - this.f_96547_.m_92852_(symbol) - 3) / 2.0F;
		MenuPaint.text(g, this.f_96547_, MenuPaint.fit(this.f_96547_, name, Math.round((t.w() - 16) / 1.1F)),
				nx, t.y() + 4, 0xFFF5C850, true, 1.1F);
		MenuPaint.text(g, this.f_96547_, symbol, nx + nameW + 3, t.y() + 5, male ? 0xFF63FFFF : 0xFFFF69B4, true);
		// Hovering the name shows the alignment tooltip.
		if (over(mx, my, nx, t.y() + 4, nameW, 9)) show(g, mx, my, StatsTexts.alignment(stats));

		// race + titles on one centred line.
		MutableComponent race = StatsTexts.tr("race.dragonminez." + stats.getCharacter().getRaceName());
		MutableComponent titles = PlayerTitles.names(player, false);
		// The title list is appended after a dash only when its content is non-empty.
		if (!titles.m_7360_().isEmpty()) race.m_130946_("  -  ").m_7220_(titles);
		// The fit width is divided by 0.7 because the line is drawn at 0.7 scale, so it fits t.w −
		// 16 on screen.
		FormattedCharSequence line = MenuPaint.fit(this.f_96547_, race, Math.round((t.w() - 16) / 0.7F));
		float rw = this.f_96547_.m_92724_(line) * 0.7F;
		MenuPaint.text(g, this.f_96547_, line, t.x() + (t.w() - rw) / 2.0F, t.y() + 15, 0xFFCDD4E4, false, 0.7F);

		MenuPaint.rect(g, t.x() + 8, t.y() + 24, t.w() - 16, 1, 0xFF465270);
		MenuPaint.text(g, this.f_96547_, MenuPaint.tr("gui.dmzsparking.frame.stats.power_level"),
				t.x() + 8, t.y() + 31, 0xFFF5B22E, false, 0.7F);
		boolean android = stats.getStatus().isAndroidUpgraded();
		// Battle power is cast to long, dropping any fraction before formatting.
		long bp = (long) stats.getBattlePowerExact();
		// An android-upgraded character shows ??? and gets no full-figure tooltip.
		Component value = MenuPaint.lit(android ? "???" : NumberFormattingUtil.formatLargeNumber(bp));
		float vw = this.f_96547_.m_92852_(value) * 1.25F;
		MenuPaint.text(g, this.f_96547_, value, t.right() - 8 - vw, t.y() + 28, 0xFFF5C850, true, 1.25F);
		// the full figure as a tooltip, only when the value is shown in compact form.
		if (!android && NumberFormattingUtil.shouldUseCompactForm(bp)
				&& over(mx, my, t.right() - 8 - vw, t.y() + 28, vw, 11))
			show(g, mx, my, StatsTexts.full(NumberFormattingUtil.formatNumber(bp)));
	}

	private Component className() {
		// An Overhaul class name wins; otherwise the class key is shown if a translation exists,
		// else a dash.
		Component overhaul = OverhaulStats.className(stats);
		if (overhaul != null) return overhaul;
		String key = "class.dragonminez." + stats.getCharacter().getCharacterClass();
		return I18n.m_118936_(key) ? StatsTexts.tr(key) : MenuPaint.lit("—");
	}

	private void leftPlate(GuiGraphics g, FrameRules.Box l, int mx, int my) {
		MenuPaint.plate(g, l.x(), l.y(), l.w(), l.h(), 200, true);
		float x0 = l.x() + 8;
		float x1 = l.right() - 8;

		MenuPaint.band(g, this.f_96547_, l.x() + l.w() / 2.0F, at(l, 6),
				StatsTexts.tr("gui.dragonminez.character_stats.info"), 0xFFFBC51C, x0, x1);
		double tps = stats.getResources().getTrainingPointsExact();
		Component[] labels = {
				StatsTexts.tr("gui.dragonminez.character_stats.level"),
				StatsTexts.tr("gui.dragonminez.character_stats.tps"),
				StatsTexts.tr("gui.dragonminez.character_stats.form"),
				StatsTexts.tr("gui.dragonminez.character_stats.class"),
		};
		Component[] values = {
				MenuPaint.lit(NumberFormattingUtil.formatNumber(stats.getLevel())),
				MenuPaint.lit(NumberFormattingUtil.formatScientificNumber(tps)),
				StatsTexts.form(stats),
				className(),
		};
		int[] colours = {0xFFFFFFFF, 0xFFFFE593, 0xFFC7EAFC, 0xFFFFFFFF};
		for (int i = 0; i < 4; i++) {
			float y = infoRow(l, i);
			MenuPaint.text(g, this.f_96547_, labels[i], x0, y, 0xFFCDD4E4, false, 0.85F);
			// values that overflow the row are cut to fit.
			FormattedCharSequence v = MenuPaint.fit(this.f_96547_, values[i], Math.round((l.w() - 60) / 0.85F));
			float vw = this.f_96547_.m_92724_(v) * 0.85F;
			MenuPaint.text(g, this.f_96547_, v, x1 - vw, y, colours[i], false, 0.85F);
			// TP full figure tooltip, shown only when the row really is in sci-form.
			if (i == 1 && NumberFormattingUtil.shouldUseScientificForm(tps)
					&& over(mx, my, x1 - vw, y, vw, 8)) show(g, mx, my, StatsTexts.full(NumberFormattingUtil.formatFullTps(tps)));
			// the form row carries a mastery bar and the mastery tooltip.
			if (i == 2) {
				double share = StatsTexts.masteryShare(stats);
				// A negative share means no mastery bar, but the hover tooltip below still works.
				if (share >= 0) {
					MenuPaint.newDot(g, l.x() + 4, y + 1);
					// The bar runs from 32 px after the label to 6 px before the value; max keeps
					// the width from going negative.
					float bw = Math.max(0, x1 - vw - 6 - (x0 + 32));
					MenuPaint.rect(g, x0 + 32, y + 3, bw, 3, 0xA0000000);
					// The fill is share × width. For example, share 0.25 on a 40 px bar fills 10
					// px.
					MenuPaint.rect(g, x0 + 32, y + 3, (float) (bw * share), 3, 0xFF6EE8FF);
				}
				if (over(mx, my, x0, y, l.w() - 16, 8)) show(g, mx, my, StatsTexts.mastery(stats));
			}
		}

		// the six stats below; their [+] buttons are added in initPage.
		MenuPaint.band(g, this.f_96547_, l.x() + l.w() / 2.0F, statsBand(l),
				StatsTexts.tr("gui.dragonminez.character_stats.stats"), 0xFF68CCFF, x0, x1);
		MenuPaint.text(g, this.f_96547_, MenuPaint.tr("gui.dmzsparking.frame.stats.buy"),
				x0, buyRow(l) + 1, 0xFF969EB0, false, 0.65F);
		for (int i = 0; i < 6; i++) {
			float y = statRow(l, i);
			Component label = StatsTexts.tr(StatsTexts.statKey(i));
			MenuPaint.text(g, this.f_96547_, label, x0, y, 0xFFD71432, true);
			Component v = MenuPaint.lit(StatsTexts.statText(stats, i));
			// The value is right-aligned 26 px from the edge, clear of the [+] button at right −
			// 22.
			MenuPaint.text(g, this.f_96547_, v, l.right() - 26 - this.f_96547_.m_92852_(v), y,
					0xFF000000 | StatsTexts.statColour(stats, i), false);
			// The hover box is at least 25 px wide, so short stat names stay easy to point at.
			if (over(mx, my, x0, y, Math.max(25, this.f_96547_.m_92852_(label)), 8))
				show(g, mx, my, StatsTexts.stat(stats, i));
		}

		// the cost on its own row: pending attribute points if any, else the training point cost,
		// with the affordable hint below.
		float y = costRow(l);
		MenuPaint.rect(g, x0, y - 3, l.w() - 16, 1, 0xFF465270);
		int ap = stats.getPendingAttributePoints();
		Component label = StatsTexts.tr("gui.dragonminez.character_stats." + (ap > 0 ? "ap" : "tpc"));
		// -1 means the Overhaul cost is not used; with pending attribute points the row shows
		// their count instead of a cost.
		long overhaulCost = (ap <= 0 && OverhaulStats.on()) ? OverhaulStats.cost(stats, multiplier) : -1L;
		Component value = MenuPaint.lit(overhaulCost >= 0 ? OverhaulStats.formatTp(overhaulCost)
				: NumberFormattingUtil.formatNumber(ap > 0 ? (double) ap : cost));
		MenuPaint.text(g, this.f_96547_, label, x0, y, ap > 0 ? 0xFFB36BFF : 0xFF2BFFE2, false);
		MenuPaint.text(g, this.f_96547_, value, x1 - this.f_96547_.m_92852_(value), y,
				ap > 0 ? 0xFFFFFF00 : 0xFFFFCE41, false);
		if (over(mx, my, x0, y, l.w() - 16, 8)) show(g, mx, my, StatsTexts.cost(stats));
		// the affordable hint, one line below the cost.
		MenuPaint.newDot(g, l.x() + 4, y + 10 * k(l) + 1);
		// At or above COUNT_CAP the count is shown as the cap followed by a plus sign.
		Component buys = MenuPaint.tr("gui.dmzsparking.frame.stats.affordable",
				NumberFormattingUtil.formatNumber(multiplier),
				affordable >= COUNT_CAP ? NumberFormattingUtil.formatNumber((double) COUNT_CAP) + "+"
						: NumberFormattingUtil.formatNumber(affordable));
		MenuPaint.text(g, this.f_96547_, MenuPaint.fit(this.f_96547_, buys, Math.round((l.w() - 16) / 0.65F)),
				x0, y + 9 * k(l), 0xFF969EB0, false, 0.65F);
	}

	private void rightPlate(GuiGraphics g, FrameRules.Box r, int mx, int my) {
		MenuPaint.plate(g, r.x(), r.y(), r.w(), r.h(), 200, true);
		float x0 = r.x() + 8;
		float x1 = r.right() - 8;

		MenuPaint.band(g, this.f_96547_, r.x() + r.w() / 2.0F, at(r, 6),
				StatsTexts.tr("gui.dragonminez.character_stats.statistics"), 0xFFF91E64, x0, x1);
		// The hexagon is shown outside tutorials only, so the tutorial's list-row highlights
		// always match what is drawn.
		if (hexagon && !TutorialManager.isActive(this)) {
			hexagon(g, r, mx, my);
		} else {
			for (int row = 0; row < listRows(); row++) {
				float y = listRow(r, row);
				MenuPaint.text(g, this.f_96547_, StatsTexts.tr(StatsTexts.statistic(StatsTexts.STATISTICS[row])),
						x0, y, 0xFF7CFDD6, false, 0.85F);
				Component v = MenuPaint.lit(StatsTexts.valueText(stats, row));
				MenuPaint.text(g, this.f_96547_, v, x1 - this.f_96547_.m_92852_(v) * 0.85F, y,
						0xFF000000 | StatsTexts.valueColour(stats, row), false, 0.85F);
				if (over(mx, my, x0, y, r.w() - 16, 8)) show(g, mx, my, StatsTexts.statistic(stats, row));
			}
		}

		// prestige, gravity and the TP multiplier below, on one column.
		float y = extraRow(r, prestige ? -1 : 0);
		MenuPaint.rect(g, x0, y - 5 * k(r), r.w() - 16, 1, 0xFF465270);
		if (prestige) {
			Component count = MenuPaint.lit(Integer.toString(OverhaulStats.prestige(stats)));
			MenuPaint.text(g, this.f_96547_, MenuPaint.tr("gui.dmzrevamp.character_stats.prestige"),
					x0, y, 0xFFCDD4E4, false, 0.85F);
			MenuPaint.text(g, this.f_96547_, count, x1 - this.f_96547_.m_92852_(count) * 0.85F, y,
					0xFFB36BFF, false, 0.85F);
			if (over(mx, my, x0, y, r.w() - 16, 8)) show(g, mx, my, OverhaulStats.prestigeTip(stats));
			// After the prestige row, gravity moves to its usual row 0.
			y = extraRow(r, 0);
		}
		Component grav = StatsTexts.gravityValue();
		MenuPaint.text(g, this.f_96547_, StatsTexts.tr("gui.dragonminez.character_stats.gravity"),
				x0, y, StatsTexts.gravityActive() ? 0xFFFF7722 : 0xFFCDD4E4, false, 0.85F);
		MenuPaint.text(g, this.f_96547_, grav, x1 - this.f_96547_.m_92852_(grav) * 0.85F, y,
				StatsTexts.gravityActive() ? 0xFFFF9944 : 0xFF969EB0, false, 0.85F);
		if (over(mx, my, x0, y, r.w() - 16, 8)) show(g, mx, my, StatsTexts.gravity());

		y = extraRow(r, 1);
		double total = stats.getTpTotalMultiplier();
		Component tp = MenuPaint.lit("x" + StatsTexts.two(total));
		MenuPaint.text(g, this.f_96547_, StatsTexts.tr("gui.dragonminez.character_stats.tp_multiplier"),
				x0, y, 0xFFCDD4E4, false, 0.85F);
		MenuPaint.text(g, this.f_96547_, tp, x1 - this.f_96547_.m_92852_(tp) * 0.85F, y,
				total > 1 ? 0xFFFFFF00 : 0xFFFFE593, false, 0.85F);
		if (over(mx, my, x0, y, r.w() - 16, 8)) show(g, mx, my, StatsTexts.tpMultiplier(stats));

		// the non-default sources behind that multiplier.
		y = extraRow(r, 2);
		MenuPaint.newDot(g, r.x() + 4, y + 1);
		MenuPaint.text(g, this.f_96547_, MenuPaint.fit(this.f_96547_, tpSources(), Math.round((r.w() - 16) / 0.65F)),
				x0, y, 0xFF969EB0, false, 0.65F);
	}

	/** the non-default multipliers behind the TP total. */
	private Component tpSources() {
		double[] values = {
				stats.getTpClassMultiplier(), stats.getTpHTCMultiplier(),
				ClientGravityState.getTpGravityMult(), ClientGravityState.getWeightTpMult(),
				stats.getTpPotionEffectMultiplier(), stats.getMutantTpMultiplier(),
				stats.getProgressionTpGainMultiplier(), OverhaulStats.prestigeTp(stats),
		};
		String[] keys = {"class", "htc", "gravity", "weight", "effect", "mutant", "progression", "prestige"};
		MutableComponent line = Component.m_237119_();
		for (int i = 0; i < values.length; i++) {
			// only multipliers away from 1.0 are listed; the prestige one always is while prestige is on.
			if (!(Math.abs(values[i] - 1.0) > 0.005 || i == 7 && prestige)) continue;
			line.m_7220_(MenuPaint.tr("gui.dmzsparking.frame.stats.tp." + keys[i]))
					.m_7220_(MenuPaint.lit(" x" + StatsTexts.two(values[i]) + "  "));
		}
		// An empty line is returned when nothing qualifies, leaving the sources row blank.
		return MenuPaint.inFont(line);
	}

	private void hexagon(GuiGraphics g, FrameRules.Box r, int mx, int my) {
		float cx = r.x() + r.w() / 2.0F;
		float cy = CharacterFit.hexCentreY(r);
		float radius = CharacterFit.hexRadius(r);
		int[] v = new int[6];
		// max starts at 1, so the reference built from it is never below 1.
		int max = 1;
		for (int i = 0; i < 6; i++) {
			v[i] = StatsTexts.base(stats, i);
			max = Math.max(max, v[i]);
		}
		// the value a corner is measured against: the highest stat (with 10% headroom), or the
		// config cap once the highest stat is within 10% of it; Overhaul may supply its own.
		int cap = ConfigManager.getServerConfig().getGameplay().getMaxValue();
		// For example, with a cap of 1,000, a highest stat of 950 (at least 900) gives a reference
		// of 1,000, while 500 gives 550. When the level value is used instead of stats, the
		// highest stat itself is the reference.
		float reference = stats.isMaxLevelValueInsteadOfStats() ? Math.max(1, max)
				: max >= cap * 0.9F ? cap : max * 1.1F;
		double overhaulReference = OverhaulStats.hexReference(stats);
		// NaN means Overhaul supplies no reference and the computed one stays.
		if (!Double.isNaN(overhaulReference)) reference = (float) overhaulReference;
		// Maps corner index to stat index. Corner 0 sits at the top (angle −90°) and corners go
		// clockwise on screen, since y grows downward.
		int[] order = OverhaulStats.on() ? new int[]{3, 5, 2, 0, 1, 4} : new int[]{0, 2, 5, 3, 4, 1};
		// each corner's lifted point and its rim point.
		float[] xs = new float[6];
		float[] ys = new float[6];
		float[] mxs = new float[6];
		float[] mys = new float[6];
		for (int i = 0; i < 6; i++) {
			double angle = Math.toRadians(60 * i - 90);
			double curve = OverhaulStats.hexCurve(stats, order[i], v[order[i]] / reference);
			// Without an Overhaul curve the share is capped at 1 so no point passes the rim. For
			// example, 275 of 550 puts the point halfway out.
			float rr = radius * (Double.isNaN(curve)
					? Math.min(1.0F, v[order[i]] / reference)
					: (float) curve);
			xs[i] = cx + (float) (rr * Math.cos(angle));
			ys[i] = cy + (float) (rr * Math.sin(angle));
			mxs[i] = cx + (float) (radius * Math.cos(angle));
			mys[i] = cy + (float) (radius * Math.sin(angle));
		}
		float[] rgb = ColorUtils.hexToRgb(stats.getCharacter().getAuraColor());
		// Channels from hexToRgb are scaled to 0–255 and packed into a 24-bit colour before the
		// alpha is set.
		int fill = MenuPaint.withAlpha(Math.round(rgb[0] * 255) << 16 | Math.round(rgb[1] * 255) << 8
				| Math.round(rgb[2] * 255), 77); // 30%
		int line = MenuPaint.withAlpha(fill, 204); // 80%

		for (int i = 0; i < 6; i++) {
			// j wraps 5 back to 0, closing the shape.
			int j = (i + 1) % 6;
			// the black outer rim.
			MenuPaint.line(g, mxs[i], mys[i], mxs[j], mys[j], 1, 0xFF000000);
			// the aura fill, drawn edge by edge from the centre.
			MenuPaint.quad(g, cx, cy, xs[i], ys[i], xs[j], ys[j], cx, cy, fill, fill, fill, fill);
			// and the coloured outline through the lifted points.
			MenuPaint.line(g, xs[i], ys[i], xs[j], ys[j], 0.75F, line);
		}

		// stat names just outside the corners, centred and hover-checked.
		for (int i = 0; i < 6; i++) {
			double angle = Math.toRadians(60 * i - 90);
			int stat = order[i];
			Component label = StatsTexts.tr(StatsTexts.statKey(stat));
			// Labels sit 10 px beyond the rim; the −4 centres roughly 8 px of text on that point.
			float lx = cx + (float) ((radius + 10) * Math.cos(angle));
			float ly = cy + (float) ((radius + 10) * Math.sin(angle)) - 4;
			int w = this.f_96547_.m_92852_(label);
			MenuPaint.centred(g, this.f_96547_, label, lx, ly, 0xFFD71432, true);
			if (over(mx, my, lx - w / 2.0F, ly, w, 8)) show(g, mx, my, StatsTexts.hexCorner(stats, stat));
		}

		// the speed percent under the hexagon, only without Overhaul.
		if (OverhaulStats.on()) return;
		Component speed = StatsTexts.tr("gui.dragonminez.character_stats.speed")
				.m_130946_(": ").m_7220_(MenuPaint.lit(StatsTexts.speedPercent(stats.getSpeed())));
		float sy = CharacterFit.hexSpeedY(r);
		MenuPaint.centred(g, this.f_96547_, speed, cx, sy, 0xFF000000 | StatsTexts.valueColour(stats, 7), true);
		int sw = this.f_96547_.m_92852_(speed);
		if (over(mx, my, cx - sw / 2.0F, sy, sw, 8)) show(g, mx, my, StatsTexts.speedTip(stats));
	}
	//endregion
}
