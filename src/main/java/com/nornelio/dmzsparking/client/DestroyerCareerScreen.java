/*
 * Shows a career screen with a tabbed list of training rows, a detail pane and buttons for start,
 * abandon and three choice cards, and repeats the latest state as a small HUD box while no screen
 * is open. Server state enters through receive, which stores it statically for the HUD and then
 * refreshes an open screen of the same kind, opens a new one, or closes the screen. Button presses
 * go back to the server through ask as action codes: -1 for the periodic refresh, -2 while an
 * exercise is active, -3 to abandon, 0 to start, 1 for an accepted appointment, and 10 plus the
 * card index for a confirmed choice. update derives every button's label, look and visibility from
 * state, selected, choice and confirm, so it must run after any of these change.
 */
package com.nornelio.dmzsparking.client;

import com.nornelio.dmzsparking.client.menu.CutTooltip;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.SlantButton;
import com.nornelio.dmzsparking.form.DestroyerCareerNet;
import com.nornelio.dmzsparking.form.DivineTrainingLayout;
import com.nornelio.dmzsparking.form.MasterTabs;
import com.nornelio.dmzsparking.form.TrainingRow;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The Destroyer and Instinct career screen, plus its HUD echo while no screen is open. */
public final class DestroyerCareerScreen extends Screen {
	/**
	 * Latest state from the server, shared by the HUD and exercising(); hideOverlay and logout
	 * clear it.
	 */
	private static DestroyerCareerNet.State live;
	/**
	 * Player tick count when live arrived; the HUD and exercising() measure age from it.
	 */
	private static int receivedAt;
	/**
	 * The screen's own state, which receive swaps in place so the open screen refreshes without
	 * reopening.
	 */
	private DestroyerCareerNet.State state;
	private int x;
	private int y;
	private int w;
	private int h;
	private int left;
	/**
	 * Row id, not list index, of the selected row.
	 */
	private int selected;
	private int ticks;
	/**
	 * Index of the picked choice card, or -1 when none is picked.
	 */
	private int choice = -1;
	private final TrainingDetail detail = new TrainingDetail();
	/**
	 * Set by the first press of a two-step action; the second press sends it.
	 */
	private boolean confirm;
	private SlantButton start;
	private SlantButton abandon;
	/**
	 * Full start width; update takes 84 off it (the 76-wide abandon button plus an 8-pixel gap)
	 * whenever abandon is visible.
	 */
	private int startWide;
	/** Three-card choice row. */
	private final SlantButton[] choices = new SlantButton[3];
	private final MasterList list = new MasterList();
	private static final int VIOLET = -4355086;
	/** Selected Beerus tab. */
	private int tab;
	private static net.minecraft.network.chat.Component label(boolean instinct, String key, Object... args) {
		return net.minecraft.network.chat.Component.m_237110_((instinct ? "instinct.training." : "destroyer.training.") + key, args);
	}

	private static net.minecraft.network.chat.Component lesson(String key, Object... args) {
		return net.minecraft.network.chat.Component.m_237110_("training.dmzsparking." + key, args);
	}

	private net.minecraft.network.chat.Component tr(String key, Object... args) {
		return label(state.instinct(), key, args);
	}

	private int accent() {
		return state.instinct() ? -9508609 : VIOLET;
	}

	/**
	 * Action -1 is the silent refresh from the tick handler, so it does not mark the detail as
	 * pending.
	 */
	private void ask(int action) {
		/* Any action other than the periodic refresh shows pending feedback until the server answers. */
		if (action != -1) {
			detail.pending(ticks);
		}
		DestroyerCareerNet.ask(state.teacher(), state.token(), action);
	}

	/**
	 * Opens on the row in progress, and on the Beerus tab that contains that row.
	 */
	private DestroyerCareerScreen(DestroyerCareerNet.State s) {
		super(label(s.instinct(), "title"));
		state = s;
		selected = current(s);
		tab = MasterTabs.beerus(selected);
	}

	/** Instinct shows every row; Destroyer rows are filtered by the open tab. */
	private java.util.List<TrainingRow> shown() {
		return state.instinct() ? state.rows()
				: state.rows().stream().filter(r -> MasterTabs.beerus(r.id()) == tab).toList();
	}

	private void pick(int t) {
		tab = t;
		confirm = false;
		choice = -1;
		var shown = shown();
		// Prefers the tab's in-progress row, then its first row; an empty tab keeps the previous
		// selection.
		selected = shown.stream().filter(r -> r.status() == 2).findFirst()
				.or(() -> shown.stream().findFirst())
				.map(TrainingRow::id).orElse(selected);
		detail.clear();
		// Rebuilds the controls so the tab looks and the list follow the new tab.
		m_232761_();
	}

	/**
	 * With no row in progress, the completed count is used as a row id; for example, completed 3
	 * selects row id 3.
	 */
	private static int current(DestroyerCareerNet.State s) {
		for (var r : s.rows()) {
			if (r.status() == 2) {
				return r.id();
			}
		}
		return s.completed();
	}

	public static void hideOverlay() {
		live = null;
	}

	/** True while an active exercise state arrived within the last 60 ticks. */
	public static boolean exercising() {
		var mc = net.minecraft.client.Minecraft.m_91087_();
		if (mc.f_91074_ == null || live == null || live.active() < 0) {
			return false;
		}
		// A negative age means the tick counter restarted after the state arrived, so the state
		// counts as stale.
		int age = mc.f_91074_.f_19797_ - receivedAt;
		return age >= 0 && age <= 60;
	}

	public static void receive(DestroyerCareerNet.State s) {
		var mc = net.minecraft.client.Minecraft.m_91087_();
		if (mc.f_91074_ == null) {
			return;
		}
		/* Only one training overlay is shown at a time. */
		DivineTrainingScreen.hideOverlay();
		live = s;
		receivedAt = mc.f_91074_.f_19797_;
		if (s.open()) {
			if (mc.f_91080_ instanceof DestroyerCareerScreen screen
					&& screen.state.instinct() == s.instinct()) {
				/* Refresh the already-open screen instead of reopening it. */
				screen.state = s;
				screen.detail.receive(s.notice());
				screen.update();
			} else {
				mc.m_91152_(new DestroyerCareerScreen(s));
			}
		} else if (mc.f_91080_ instanceof DestroyerCareerScreen screen) {
			if (screen.state.active() >= 0 && s.active() >= 0
					&& screen.state.instinct() == s.instinct()) {
				/* An exercise is still running: keep the screen open and refresh it. */
				screen.state = s;
				screen.detail.receive(s.notice());
				screen.update();
			} else {
				mc.m_91152_(null);
			}
		}
	}

	private TrainingRow row() {
		for (var r : state.rows()) {
			if (r.id() == selected) {
				return r;
			}
		}
		// Falls back to the first row when the selected id is missing; returns null only when
		// there are no rows.
		return state.rows().isEmpty() ? null : state.rows().get(0);
	}

	@Override
	protected void m_7856_() {
		var layout = DivineTrainingLayout.of(f_96543_, f_96544_);
		x = layout.x();
		y = layout.y();
		w = layout.width();
		h = layout.height();
		left = layout.left();
		// Each tab is half the list width less a 2-pixel gap; for example, left 200 gives tabs 89
		// wide.
		int tabWidth = (left - 20 - 2) / 2;
		for (int i = 0; i < MasterTabs.BEERUS.length; i++) {
			int t = MasterTabs.BEERUS[i];
			m_142416_(new SlantButton(x + 12 + i * (tabWidth + 2), y + 42, tabWidth, 14, 2.0f,
					MenuPaint.inFont(net.minecraft.network.chat.Component.m_237115_(MasterTabs.key(t))),
					t == tab ? SlantButton.Look.PRIMARY : SlantButton.Look.PAGE, null, () -> pick(t)).centred()
				.scale(0.75f));
		}
		list.build(shown(), MasterTabs::beerusGroup, x + 12, y + 60, left - 20, h - 69,
				b -> m_142416_(b), id -> {
					selected = id;
					confirm = false;
					choice = -1;
					detail.clear();
					update();
				});
		int dx = layout.startX();
		int dw = layout.detailWidth();
		startWide = layout.startWidth();
		start = m_142416_(new SlantButton(dx, y + h - 29, startWide, 19, 3.0f, tr("start"),
				SlantButton.Look.PRIMARY, null, this::primary).centred());
		// Sits at the right end of the start slot; update narrows start so the two do not overlap.
		abandon = m_142416_(new SlantButton(dx + startWide - 76, y + h - 29, 76, 19, 3.0f,
				lesson("mission.abandon"), SlantButton.Look.PAGE, null, () -> {
					// Mid-exercise this aborts; with nothing pending it abandons the mission;
					// otherwise it only backs out of the choice or confirm locally.
					if (state.active() >= 0) {
						ask(-2);
					} else if (choice < 0 && !confirm) {
						ask(-3);
					} else {
						choice = -1;
						confirm = false;
						update();
					}
				}).centred());
		for (int i = 0; i < 3; i++) {
			int c = i;
			// Three cards share the detail width with 4-pixel gaps; for example, dw 260 gives
			// cards 84 wide.
			int bw = (dw - 8) / 3;
			choices[i] = m_142416_(new SlantButton(dx + i * (bw + 4), y + h - 50, bw, 17, 3.0f,
					lesson("z3.choice." + i), SlantButton.Look.ACTION, null, () -> {
						choice = c;
						update();
					}).centred());
		}
		m_142416_(new SlantButton(layout.closeX(), y + h - 29, layout.closeWidth(), 19, 3.0f, tr("close"), SlantButton.Look.PAGE,
				null, this::m_7379_).centred());
		update();
	}

	private void primary() {
		// While an exercise runs, the primary button only aborts.
		if (state.active() >= 0) {
			ask(-2);
			return;
		}
		// Mission 2 (an appointment) and mission 1 (a choice) each take two presses: the first
		// sets confirm and the second sends the action. Mission 1 ignores presses until a card is
		// picked.
		if (state.mission() == 2) {
			if (!confirm) {
				confirm = true;
				update();
				return;
			}
			ask(1);
			confirm = false;
			return;
		}
		if (state.mission() == 1) {
			if (choice < 0) {
				return;
			}
			if (!confirm) {
				confirm = true;
				update();
				return;
			}
			ask(10 + choice);
			confirm = false;
			choice = -1;
			return;
		}
		ask(0);
	}

	private void update() {
		// init can trigger update through callbacks before the buttons exist.
		if (start == null) {
			return; // controls are not built yet
		}
		if (list.size() != shown().size() && f_96541_ != null) {
			m_232761_(); // the row count changed; rebuild the list
			return;
		}
		var r = row();
		boolean onStage = r != null && r.id() == state.completed();
		boolean deciding = !state.instinct() && state.mission() == 1 && onStage;
		boolean appointing = !state.instinct() && state.mission() == 2 && onStage;
		// The first match wins: no reason while active or rowless, then need.done for a completed
		// row outside an appointment, then the row's own blocker, then the choose prompt for a
		// deciding stage without a card, and requirements when the server is not ready or the row
		// is not the current stage.
		var why = state.active() >= 0 || r == null ? null
			: r.status() == 3 && !appointing ? lesson("need.done")
			: TrainingDetail.blocker(r) != null ? TrainingDetail.blocker(r)
			: state.ready() && onStage ? (deciding && choice < 0 ? lesson("blocked.choose") : null) : tr("requirements");
		// An active exercise always enables start, because start then aborts.
		boolean go = state.active() >= 0 || r != null && why == null;
		start.look(go ? SlantButton.Look.PRIMARY : SlantButton.Look.DEAD);
		start.m_257544_(!go && why != null ? net.minecraft.client.gui.components.Tooltip
			.m_257550_(lesson("blocked", why)) : null);
		start.m_93666_(state.active() >= 0 ? tr("abort")
			: appointing ? (confirm ? tr("accept") : tr("review"))
			: deciding ? (confirm ? lesson("z3.confirm") : lesson("z3.choose"))
			: !state.instinct() && state.mission() == 3 && onStage ? lesson("mission.report")
			: r != null && r.status() == 3 ? tr("complete") : tr("start"));
		// Abandon is shown mid-exercise, at mission 3 or 1 on the current stage, or whenever a
		// choice or confirm can be backed out of.
		abandon.f_93624_ = state.active() >= 0
			|| !state.instinct() && (state.mission() == 3 || state.mission() == 1) && onStage
			|| choice >= 0 || confirm;
		abandon.m_93666_(state.active() >= 0 ? tr("abort") : choice < 0 && !confirm
			? lesson("mission.abandon") : lesson("back"));
		for (int i = 0; i < 3; i++) {
			choices[i].f_93624_ = deciding;
			choices[i].look(i == choice ? SlantButton.Look.PRIMARY : SlantButton.Look.ACTION);
		}
		list.look(selected);
		/* Narrow the start button to make room for a visible abandon button. */
		start.m_93674_(abandon.f_93624_ ? startWide - 84 : startWide);
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	@Override
	public void m_86600_() {
		// Asks the server for fresh state once every 20 ticks while the screen is open.
		if (++ticks % 20 == 0) {
			ask(-1); // periodic status refresh
		}
		detail.tick(ticks);
	}

	@Override
	public boolean m_6050_(double mx, double my, double amount) {
		// Every scroll goes to the detail pane and is consumed.
		detail.scroll(amount);
		return true;
	}

	private void text(GuiGraphics g, net.minecraft.network.chat.Component c, int tx, int ty,
			int colour, int max) {
		// Width never drops below 8, so even a very narrow column gets a fitted line.
		var line = MenuPaint.fit(f_96547_, c, Math.max(8, max));
		g.m_280649_(f_96547_, line, tx, ty, colour, false);
		CutTooltip.drawn(g, f_96547_, line, tx, ty);
	}

	/**
	 * Status 3 and 2 have fixed colours, 1 and 4 use the accent, and anything else is grey.
	 */
	private static int colour(int status, int accent) {
		return status == 3 ? -8987044 : status == 2 ? -669616 : status == 1 || status == 4
				? accent : -6906192;
	}

	@Override
	public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
		g.m_280509_(0, 0, f_96543_, f_96544_, -721025008);
		MenuPaint.plate(g, x, y, w, h, 238, true, x + w - 100);
		MenuPaint.slant(g, x + 1, y + 1, w - 2, 36, 4, -15196620, -15986916);
		g.m_280509_(x + left, y + 43, x + left + 1, y + h - 9, -12168592);
		list.draw(g, f_96547_, s -> colour(s, accent()));
		var layout = DivineTrainingLayout.of(f_96543_, f_96544_);
			int dx = x + left + 12;
			int dw = w - left - 24;
			int portrait = layout.portrait();
			DivineTrainingScreen.portrait(g, f_96541_, state.teacher(), layout,
					ticks + partial, accent());
		text(g, tr("title"), x + 12, y + 8, -669616, w - 24);
		TrainingRow current = null;
		int done = 0;
		// current ends as the last in-progress row; done counts completed rows for the progress
		// bar.
		for (var q : state.rows()) {
			if (q.status() == 2) {
				current = q;
			}
			if (q.status() == 3) {
				done++;
			}
		}
		if (current == null) {
			// With no row in progress, the first row that is not complete becomes current.
			for (var q : state.rows()) {
				if (current == null && q.status() != 3) {
					current = q;
				}
			}
		}
		text(g, current == null ? lesson("all_done") : lesson("current",
			net.minecraft.network.chat.Component.m_237115_(current.name())), x + 12, y + 22, accent(), w - 24);
		var r = row();
		if (r != null) {
			text(g, net.minecraft.network.chat.Component.m_237115_(r.name()), dx, y + 47, -1250068, dw - portrait);
			text(g, lesson("status." + r.status()), dx, y + 62, colour(r.status(), accent()), dw - portrait);
			text(g, lesson(r.bestKey(), r.best()), dx, y + 76, -6906192, dw - portrait);
		}
		MenuPaint.rect(g, dx, y + 89, Math.max(30, dw - portrait), 4, -12168592);
		// The fill is proportional to completed rows; for example, width 200 with 3 of 12 done
		// gives 50. Math.max(1, ...) keeps an empty row list from dividing by zero.
		MenuPaint.rect(g, dx, y + 89, (float) (Math.max(30, dw - portrait) * done) / Math.max(1, state.rows().size()), 4, accent());
		detail.begin(f_96547_, dw - 4); // leave the border a little breathing room
		if (r != null) {
			// The live line appears only when it is non-blank and differs from the row's need,
			// which is shown anyway.
			if (!state.live().getString().isBlank() && !state.live().equals(r.need())) {
				detail.heading(state.live(), -1250068);
			}
			if (confirm && state.mission() == 2) {
				detail.heading(tr("confirm"), -669616);
			} else if (confirm && state.mission() == 1 && choice >= 0) {
				detail.heading(lesson("z3.confirm_text", lesson("z3.choice." + choice)), -669616);
			}
			if (state.mission() == 1 && choice >= 0) {
				detail.heading(lesson("z3.preview." + choice), -3287836);
			}
			detail.heading(r.need(), accent());
			// A notice already shown as pending or feedback is not repeated as a heading.
			if (!detail.isFeedback(state.notice())) {
				detail.heading(state.notice(), -3287836);
			}
			detail.requirements(r);
			detail.description("desc.ue." + r.id(), accent());
		}
		// The pane stops higher (56 instead of 39) while the choice cards are visible, so the text
		// stays clear of them.
		detail.draw(g, dx, layout.detailTop(), y + h - ((choices[0] != null && choices[0].f_93624_) ? 56 : 39), accent());
		super.m_88315_(g, mx, my, partial);
	}

	/** HUD echo of the latest training line while no screen is open. */
	@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
	public static final class Hud {
		@SubscribeEvent
		public static void logout(net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingOut e) {
			// Clearing live on logout keeps a stale line off the HUD in the next session.
			live = null;
		}

		/** Shows the line for 60 ticks during an exercise, otherwise for 100 ticks. */
		@SubscribeEvent
		public static void render(net.minecraftforge.client.event.RenderGuiEvent.Post e) {
			var mc = net.minecraft.client.Minecraft.m_91087_();
			if (mc.f_91074_ == null || mc.f_91080_ != null || live == null) {
				return;
			}
			int age = mc.f_91074_.f_19797_ - receivedAt;
			// A negative age or an expired window hides the box.
			if (age < 0 || age > (live.active() >= 0 ? 60 : 100)) {
				return;
			}
			// Mid-exercise the live line wins over the notice unless it is blank.
			var line = live.active() >= 0 && !live.live().getString().isBlank()
				? live.live() : live.notice();
			if (line.getString().isBlank()) {
				return;
			}
			var g = e.getGuiGraphics();
				// The box is at most 300 wide and leaves a 12-pixel margin on each side of narrow
				// windows.
				int w = Math.min(300, mc.m_91268_().m_85445_() - 24);
				int y = mc.m_91268_().m_85446_() - 94;
				MenuPaint.plate(g, 12, y, w, 53, 232, false);
				g.m_280649_(mc.f_91062_, MenuPaint.fit(mc.f_91062_,
					label(live.instinct(), "title"), w - 18), 21, y + 6,
					live.instinct() ? -9508609 : VIOLET, false);
				int row = y + 20;
				for (var l : MenuPaint.wrap(mc.f_91062_, MenuPaint.inFont(line), w - 18)) {
					// Rows start at y+20 and step 10, so at most three wrapped lines fit.
					if (row > y + 40) {
						break;
					}
					g.m_280649_(mc.f_91062_, l, 21, row, -1250068, false);
					row += 10;
				}
		}
	}
}
