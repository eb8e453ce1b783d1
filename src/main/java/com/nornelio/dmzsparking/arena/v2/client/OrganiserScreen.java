/*
 * Shows the organiser's tournament screen. Its widgets are built from the last status that
 * V2ClientState holds, and they are rebuilt whenever that status object changes. With no
 * tournament, or during sign-up, it shows setting buttons whose choices live in static fields;
 * during sign-up each choice is also sent to the server. In other phases it shows the bracket
 * instead. The entrant list and the bracket share one page index. Every action button sends an
 * ActionC2SPacket and changes nothing locally.
 */
package com.nornelio.dmzsparking.arena.v2.client;

import com.dragonminez.common.quest.Difficulty;
import com.nornelio.dmzsparking.arena.v2.Strength;
import com.nornelio.dmzsparking.arena.v2.TenkaichiRoster;
import com.nornelio.dmzsparking.arena.v2.net.ActionC2SPacket;
import com.nornelio.dmzsparking.arena.v2.net.StatusS2CPacket;
import com.nornelio.dmzsparking.arena.v2.net.V2Network;
import com.nornelio.dmzsparking.arena.v2.tournament.TournamentView;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The organiser's view of the tournament: the entrants, the draw's settings
 * and the bracket, with buttons to open sign-up, make the draw, resume or
 * cancel.
 */
public final class OrganiserScreen extends Screen {

	private static final int WIDTH = 345;
	private static final int HEIGHT = 273;
	/**
	 * Rows of the entrant list per page; the remove buttons and the drawn rows both page by this
	 * count.
	 */
	private static final int ENTRANTS_PER_PAGE = 13;
	/**
	 * The bracket sizes offered, one button each, laid out 39 pixels apart.
	 */
	private static final int[] PLACES = {4, 8, 16, 32};

	/**
	 * The draw's settings persist from one open to the next.
	 */
	private static int places = 8;
	private static boolean cpuFill = true;
	private static Difficulty difficulty = Difficulty.NORMAL;

	private final List<TenkaichiRoster.Era> eras;
	/**
	 * The status the current widgets were built from; the tick compares it by identity with the
	 * latest.
	 */
	private StatusS2CPacket shown;
	/**
	 * Shared by the entrant list and the bracket, and clamped to the page count on each rebuild.
	 */
	private int page;

	private OrganiserScreen(List<TenkaichiRoster.Era> eras) {
		super(Component.m_237113_("Organise the tournament"));
		this.eras = eras;
	}

	public static void open(List<TenkaichiRoster.Era> eras) {
		Minecraft.m_91087_().m_91152_(new OrganiserScreen(eras));
	}

	private int left() {
		return f_96543_ / 2 - WIDTH / 2;
	}

	private int top() {
		return f_96544_ / 2 - HEIGHT / 2;
	}

	private static TournamentView view(StatusS2CPacket status) {
		return status == null ? null : status.tournament();
	}

	private static boolean signup(TournamentView v) {
		return v != null && "SIGNUP".equals(v.phase());
	}

	@Override
	protected void m_7856_() {
		int x = left();
		int y = top();
		shown = V2ClientState.last();
		TournamentView v = view(shown);
		// A live tournament's settings overwrite the remembered ones, so the highlighted buttons
		// show the server's choice and not the last local click.
		if (v != null) {
			places = v.places();
			cpuFill = v.cpuFill();
			difficulty = Strength.difficultyNamed(v.difficulty());
		}
		boolean settable = v == null || signup(v);

		if (settable) {
			for (int i = 0; i < PLACES.length; i++) {
				int n = PLACES[i];
				m_142416_(new V4Button(x + 183 + i * 39, y + 58, 36, 14,
					Component.m_237113_(String.valueOf(n)),
					() -> choose(n, cpuFill, difficulty),
					() -> places == n,
					() -> false));
			}
			m_142416_(new V4Button(x + 183, y + 88, 56, 14,
				Component.m_237113_("None"),
				() -> choose(places, false, difficulty),
				() -> !cpuFill,
				() -> false)
				.tip(Component.m_237113_("The draw takes the entrants as they are; empty places become byes")));
			m_142416_(new V4Button(x + 242, y + 88, 96, 14,
				Component.m_237113_("Fill to places"),
				() -> choose(places, true, difficulty),
				() -> cpuFill,
				() -> false)
				.tip(Component.m_237113_("The draw adds roster fighters near the entrants' median full power")));
			Difficulty[] levels = {Difficulty.EASY, Difficulty.NORMAL, Difficulty.HARD};
			String[] names = {"Easy", "Normal", "Hard"};
			for (int i = 0; i < levels.length; i++) {
				Difficulty d = levels[i];
				m_142416_(new V4Button(x + 183 + i * 53, y + 118, 50, 14,
					Component.m_237113_(names[i]),
					() -> choose(places, cpuFill, d),
					() -> difficulty == d,
					() -> false));
			}
		}

		int pages = pages(v);
		// Keeps the page in range after the list shrinks: 14 entrants on page 2 dropping to 13
		// gives one page, so page becomes 0.
		page = Math.max(0, Math.min(pages - 1, page));
		if (pages > 1) {
			m_142416_(new V4Button(x + 8, y + 232, 26, 17,
				Component.m_237113_("<"), () -> turnPage(-1), () -> false, () -> page <= 0));
			m_142416_(new V4Button(x + 140, y + 232, 26, 17,
				Component.m_237113_(">"), () -> turnPage(1), () -> false, () -> page >= pages - 1));
		}

		if (signup(v)) {
			int row = 0;
			// Skips and counts rows exactly as the render does, so each remove button lines up
			// with its drawn row.
			int skip = page * ENTRANTS_PER_PAGE;
			for (TournamentView.Entrant e : v.entrants()) {
				if (skip-- > 0) {
					continue;
				}
				if (row >= ENTRANTS_PER_PAGE) {
					break;
				}
				// Only human entrants with a player id get a remove button, but CPU rows still
				// take up their row.
				if (!e.cpu() && e.player() != null) {
					UUID who = e.player();
					m_142416_(new V4Button(x + 155, y + 43 + row * 12, 12, 10,
						Component.m_237113_("x"),
						() -> V2Network.sendToServer(ActionC2SPacket.tournamentRemove(who)))
						.tip(Component.m_237113_("Remove " + e.name())));
				}
				row++;
			}
		}

		String phase = v == null ? "" : v.phase();
		if (v == null) {
			m_142416_(new V4Button(x + 177, y + 233, 163, 16,
				Component.m_237113_("Open sign-up"),
				() -> V2Network.sendToServer(ActionC2SPacket.tournamentOpen(places, cpuFill, difficulty)),
				() -> true, () -> false)
				.tip(Component.m_237113_("Stand at the tournament arena")));
		} else if ("DONE".equals(phase)) {
			m_142416_(new V4Button(x + 177, y + 233, 163, 16,
				Component.m_237113_("Finished"), () -> {}, () -> false, () -> true));
		} else {
			m_142416_(new V4Button(x + 177, y + 233, 79, 16,
				Component.m_237113_("Cancel"),
				() -> V2Network.sendToServer(ActionC2SPacket.tournamentCancel()))
				.tip(Component.m_237113_("Ends the tournament; everybody is free again")));
			if ("SIGNUP".equals(phase)) {
				// With CPU fill on, places is at least 4 from PLACES, so the draw is allowed even
				// with a single entrant. One entrant with fill off leaves the button disabled.
				boolean enough = v.entrants().size() >= 2 || (cpuFill && places >= 2);
				m_142416_(new V4Button(x + 260, y + 233, 80, 16,
					Component.m_237113_("Make the draw"),
					() -> V2Network.sendToServer(ActionC2SPacket.tournamentDraw()),
					() -> true,
					() -> !enough));
			} else {
				// Resume is only live in PAUSED or HELD; in any other phase, such as RUNNING, it
				// is shown but disabled.
				boolean resumable = "PAUSED".equals(phase) || "HELD".equals(phase);
				m_142416_(new V4Button(x + 260, y + 233, 80, 16,
					Component.m_237113_("Resume"),
					() -> V2Network.sendToServer(ActionC2SPacket.tournamentResume()),
					() -> resumable,
					() -> !resumable));
			}
		}
		// Returns to the mode screen with the same eras this screen was opened with.
		m_142416_(new V4Button(x + 177, y + 252, 163, 14,
			Component.m_237113_("Back"), () -> ModeScreen.open(eras)));
	}

	/**
	 * The static fields always change, but the server is only told during sign-up. With no
	 * tournament, the choices wait until Open sign-up sends them with the open action.
	 */
	private void choose(int n, boolean fill, Difficulty d) {
		places = n;
		cpuFill = fill;
		difficulty = d;
		if (signup(view(V2ClientState.last()))) {
			V2Network.sendToServer(ActionC2SPacket.tournamentConfigure(n, fill, d));
		}
	}

	private void turnPage(int by) {
		page += by;
		// Rebuilds so that the remove buttons belong to the entrants on the new page.
		m_232761_();
	}

	/**
	 * Takes the larger of the entrant pages at 13 per page and the pairing pages at 8 per round.
	 * For example, 30 entrants give 3 pages, and a 16-place first round of 8 pairings gives 1. The
	 * result is never below 1.
	 */
	private static int pages(TournamentView v) {
		if (v == null) {
			return 1;
		}
		int need = (v.entrants().size() + ENTRANTS_PER_PAGE - 1) / ENTRANTS_PER_PAGE;
		for (List<TournamentView.PairingView> round : v.rounds()) {
			need = Math.max(need, (round.size() + 8 - 1) / 8);
		}
		return Math.max(1, need);
	}

	@Override
	public void m_86600_() {
		// An identity check, so any newly received status rebuilds the widgets, even if its
		// content is the same.
		if (shown != V2ClientState.last()) {
			m_232761_();
		}
	}

	@Override
	public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		m_280273_(g);
		int x = left();
		int y = top();
		// Reads the latest status rather than the shown one, so the text can change a tick before
		// the buttons are rebuilt.
		TournamentView v = view(V2ClientState.last());
		V4Panel.draw(g, f_96547_, x, y, WIDTH, HEIGHT, f_96539_);

		String heading = v == null ? "Entrants  0"
			: "Entrants  " + v.entrants().size() + (signup(v) ? " / " + v.places() : "");
		g.m_280137_(f_96547_, heading, x + 88, y + 30, 0xFFF5C850);
		if (v == null || v.entrants().isEmpty()) {
			g.m_280137_(f_96547_, "Nobody yet", x + 88, y + 120, 0xFF96A0B8);
		} else {
			int pages = pages(v);
			if (pages > 1) {
				g.m_280137_(f_96547_, "Page " + (page + 1) + " / " + pages,
					x + 87, y + 237, 0xFF96A0B8);
			}
			int row = 0;
			int skip = page * ENTRANTS_PER_PAGE;
			for (TournamentView.Entrant e : v.entrants()) {
				if (skip-- > 0) {
					continue;
				}
				if (row >= ENTRANTS_PER_PAGE) {
					break;
				}
				int ry = y + 44 + row * 12;
				// Being out takes precedence over being a CPU in both the label and the colour.
				String state = e.out() ? "OUT" : e.cpu() ? "CPU" : "IN";
				int stateColour = e.out() ? 0xFFC85A50 : 0xFF96A0B8;
				// Slots are zero-based and shown from 1, padded to two characters.
				g.m_280488_(f_96547_, String.format("%2d", e.slot() + 1), x + 8, ry, 0xFF96A0B8);
				g.m_280488_(f_96547_, f_96547_.m_92834_(e.name(), 104), x + 24, ry,
					e.out() || e.cpu() ? 0xFF96A0B8 : 0xFFECECEC);
				g.m_280488_(f_96547_, state, x + 132, ry, stateColour);
				row++;
			}
		}

		if (v == null || signup(v)) {
			g.m_280137_(f_96547_, "SETTINGS", x + 258, y + 30, 0xFFF5C850);
			V4Panel.box(g, x + 177, y + 42, x + 340, y + 202);
			g.m_280488_(f_96547_, "Places", x + 183, y + 48, 0xFFECECEC);
			g.m_280488_(f_96547_, "CPU at the draw", x + 183, y + 78, 0xFFECECEC);
			g.m_280488_(f_96547_, "CPU difficulty", x + 183, y + 108, 0xFFECECEC);
			g.m_280488_(f_96547_, "Ring", x + 183, y + 140, 0xFFECECEC);
			g.m_280488_(f_96547_, f_96547_.m_92834_(v == null ? "Stand at the tournament arena"
				: v.ringLabel(), 150), x + 183, y + 151, 0xFF96A0B8);
			g.m_280488_(f_96547_, "Sign-up", x + 183, y + 166, 0xFFECECEC);
			g.m_280488_(f_96547_, v == null ? "not open"
				: "open - " + v.humans() + " humans, " + v.cpus() + " CPU", x + 183, y + 177, 0xFF96A0B8);
			g.m_280488_(f_96547_, "Nobody transforms in the ring", x + 183, y + 190, 0xFF96A0B8);
		} else {
			String head;
			switch (v.phase()) {
				case "RUNNING" -> head = v.rounds().isEmpty() ? "RUNNING"
					: "ROUND " + v.rounds().size() + " OF " + BracketPainter.roundsOf(v);
				case "PAUSED" -> head = "PAUSED";
				case "HELD" -> head = "HELD - your call";
				case "DONE" -> head = "FINISHED";
				default -> head = v.phase();
			}
			g.m_280137_(f_96547_, head, x + 258, y + 30, 0xFFF5C850);
			V4Panel.box(g, x + 177, y + 42, x + 340, y + 202);
			if (!v.rounds().isEmpty()) {
				BracketPainter.draw(g, f_96547_, v, x + 179, y + 45, 160, 155, page);
			}
		}

		String standing;
		String note;
		if (v == null) {
			standing = "No tournament";
			note = "Open sign-up while standing at the arena.";
		} else if (signup(v)) {
			standing = "SIGN-UP - " + v.entrants().size() + " of " + v.places() + " places taken";
			// For example, 5 entrants of 8 places with fill on gives "The draw adds 3 CPU fighters
			// at normal."
			int missing = Math.max(0, v.places() - v.entrants().size());
			note = v.cpuFill() && missing > 0
				? "The draw adds " + missing + " CPU fighters at " + v.difficulty().toLowerCase(Locale.ROOT) + "."
				: "The draw takes the field as it is.";
		} else {
			standing = v.phase();
			note = v.note();
		}
		g.m_280137_(f_96547_, f_96547_.m_92834_(standing, 163), x + 258, y + 208, 0xFFECECEC);
		g.m_280137_(f_96547_, f_96547_.m_92834_(note, 163), x + 258, y + 220, 0xFF96A0B8);
		// Widgets are drawn after the panel and text, so the buttons sit on top.
		super.m_88315_(g, mouseX, mouseY, partialTick);
	}

	@Override
	public boolean m_7043_() {
		// The game does not pause while this screen is open.
		return false;
	}
}
