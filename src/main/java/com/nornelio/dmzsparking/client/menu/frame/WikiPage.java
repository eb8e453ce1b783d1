/*
 * Renders an in-game handbook with two layouts: a home view with a next-step banner, category
 * tiles and quick-question chips, and a browsing view with a filtered, searchable article list on
 * the left and the chosen article on the right. initPage loads the catalog JSON for the current
 * language, asks once for live topic status, and rebuilds the search box. refresh recomputes
 * results, wrap flattens the chosen article into rows, and clamp keeps both scroll offsets in
 * range. Each render refills hits, which the click handler then walks, and a history deque of
 * visits drives back navigation.
 */
package com.nornelio.dmzsparking.client.menu.frame;

import com.dragonminez.common.quest.Quest;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.client.menu.MenuClientState;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.NowPageData;
import com.nornelio.dmzsparking.client.wiki.WikiCatalog;
import com.nornelio.dmzsparking.client.wiki.WikiClient;
import com.nornelio.dmzsparking.menu.FrameRules;
import com.nornelio.dmzsparking.wiki.WikiStatus;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class WikiPage extends MenuFrame {

	/**
	 * Pixel height of one article body row; visibleLines, row placement and link hit boxes all use
	 * it.
	 */
	private static final int LINE = 10;
	/**
	 * Pixel height of one result row in the left list, including a one-pixel gap below the
	 * highlight.
	 */
	private static final int ROW = 15;
	/**
	 * Vertical room above the article body for the icon, kind, title and status pill.
	 */
	private static final int HEADER = 44;
	private static final int BOX_GAP = 8;
	/**
	 * Scale of body text; wrapping divides the width by this so scaled-down text still fills
	 * bodyWidth, e.g. 200 px wraps at 250 unscaled.
	 */
	private static final float BODY = 0.8F;
	private static final String CHECK = "\u2714 ";
	private static final String CROSS = "\u2718 ";
	private static final String DOT = "\u2022 ";

	/**
	 * A row is plain text when both cells are null, otherwise one row of the two-column status
	 * box; target is the article id a click opens, or null.
	 */
	private record Line(FormattedCharSequence text, int colour, String target, Cell left, Cell right) {
		static Line text(FormattedCharSequence text, int colour, String target) {
			return new Line(text, colour, target, null, null);
		}
	}

	// glyph: 1 done, -1 missing, 0 neutral, 2 continuation of the previous step
	private record Cell(
			Component head,
			FormattedCharSequence step,
			int glyph,
			String item,
			int have,
			int need
	) {
	}

	/**
	 * Saved on leaving an article so back can restore both the id and the scroll position.
	 */
	private record Visit(String id, int offset) {
	}

	/**
	 * Clickable rectangle in UI coordinates; over is inclusive at the left and top edges and
	 * exclusive at the right and bottom, so touching rectangles never both match.
	 */
	private record Hit(float x, float y, float w, float h, Runnable action) {
		boolean over(double mx, double my) {
			return mx >= x && mx < x + w && my >= y && my < y + h;
		}
	}

	/**
	 * Newest visit is at the front because select uses push and back uses pop; select caps it at
	 * 64 entries.
	 */
	private final Deque<Visit> history = new ArrayDeque<>();
	private final List<Line> lines = new ArrayList<>();
	private final List<Hit> hits = new ArrayList<>();
	/**
	 * Cache of item id to stack, including the empty stack for ids that resolve to nothing, so the
	 * registry is searched once per id.
	 */
	private final Map<String, ItemStack> stacks = new HashMap<>();

	/**
	 * Null before the first load and after a failed load; every render and lookup path checks this
	 * first.
	 */
	private WikiCatalog catalog;
	private String query = "";
	private String category = "";
	/**
	 * Empty means no article is open; together with an empty query and category this makes home()
	 * true.
	 */
	private String selected = "";
	/**
	 * Language the catalog was read for; initPage reloads when the client language no longer
	 * matches.
	 */
	private String language = "";
	private List<WikiCatalog.Article> results = List.of();

	private int articleOffset;
	private int resultOffset;

	private EditBox search;
	private boolean failed;
	/**
	 * Set the first time a catalog is present, so the status request goes out once per page
	 * instance even if the catalog reloads later.
	 */
	private boolean asked;

	public WikiPage() { super(FrameRules.Page.WIKI); }

	@Override
	public Component m_96636_() { return label("title"); }

	@Override
	protected Object signature() {
		// The key changes only between the home and browsing layouts, not per article, query or
		// category.
		return home() ? "wiki-home" : "wiki-list";
	}

	@Override
	protected boolean wantsSnapshot() {
		return true;
	}

	private Component label(String key, Object... args) {
		return Component.m_237110_("gui.dmzsparking.wiki." + key, args);
	}

	/**
	 * Any one of article, query or category being set moves the page to the browsing layout.
	 */
	private boolean home() {
		return selected.isEmpty() && query.isEmpty() && category.isEmpty();
	}

	private FrameRules.Box left() {
		return plates().left();
	}

	/**
	 * Starts 10 px right of the left box and runs to BOX_GAP from the UI's right edge, sharing the
	 * left box's top and height.
	 */
	private FrameRules.Box right() {
		int x = left().right() + 10;
		return new FrameRules.Box(x, left().y(),
				getUiWidth() - BOX_GAP - x, left().h());
	}

	/**
	 * Spans both boxes; used for the home layout and the error plate.
	 */
	private FrameRules.Box whole() {
		return new FrameRules.Box(left().x(), left().y(),
				getUiWidth() - BOX_GAP - left().x(), left().h());
	}

	private int bodyX() {
		return right().x() + 10;
	}

	private int bodyWidth() {
		return right().w() - 24;
	}

	private int bodyTop() {
		return right().y() + BOX_GAP + HEADER;
	}

	/**
	 * Never below 1, so clamp and the scrollbar maths never see zero; e.g. bottom 300 and bodyTop
	 * 100 give (300 - 8 - 100) / 10 = 19 rows.
	 */
	private int visibleLines() {
		return Math.max(1, (right().bottom() - BOX_GAP - bodyTop()) / LINE);
	}

	/**
	 * Follows the chip rows, so the list moves down when category chips wrap onto more lines.
	 */
	private int listTop() {
		return chipsBottom() + 4;
	}

	/**
	 * Reserves 14 px at the bottom for the article count line and never returns less than 1.
	 */
	private int visibleResults() {
		return Math.max(1, (left().bottom() - 14 - listTop()) / ROW);
	}

	@Override
	protected void initPage() {
		// Comparing against the stored language lets a language change reload the localized
		// handbook while keeping the current selection when it still exists.
		String wanted = f_96541_.m_91102_().m_264236_();
		if (catalog == null || !language.equals(wanted)) {
			language = wanted;
			load();
		}
		if (catalog != null && !asked) {
			asked = true;
			WikiClient.forget();
			WikiStatus.ask(catalog.topics());
		}

		// Read from the old box before it is replaced, so the rebuilt box can be given the same
		// state below.
		boolean focused = search != null && search.m_93696_();
		// On home the box is centred and at most 230 px wide; e.g. whole width 500 gives w 230
		// placed 135 px in.
		if (home()) {
			FrameRules.Box b = whole();
			int w = Math.min(230, b.w() - 40);
			search = new EditBox(f_96547_, b.x() + (b.w() - w) / 2,
					b.y() + 25, w, 13, label("search"));
		} else {
			search = new EditBox(f_96547_, left().x() + 8, left().y() + 25,
					left().w() - 16, 13, label("search"));
		}
		search.m_94199_(120);
		search.m_257771_(label("search"));
		search.m_94144_(query);
		// Every edit resets the list scroll to the top and reruns the search, which may auto-open
		// the top match.
		search.m_94151_(s -> {
			query = s;
			resultOffset = 0;
			refresh();
		});
		fixed(search);
		if (focused) {
			m_7522_(search);
			search.m_93692_(true);
		}
		// refresh comes first so results exist, then wrap rebuilds article rows for the possibly
		// changed bodyWidth.
		refresh();
		wrap();
	}

	/**
	 * Tries wiki/<language>.json and falls back to wiki/en_us.json; if that is absent too,
	 * orElseThrow throws and the catch marks the page failed with a null catalog.
	 */
	private void load() {
		failed = false;
		try {
			ResourceManager manager = f_96541_.m_91098_();
			Optional<Resource> localized = manager.m_213713_(
					new ResourceLocation("dmzsparking", "wiki/" + language + ".json"));
			Resource resource = localized.orElseGet(() -> manager.m_213713_(
					new ResourceLocation("dmzsparking", "wiki/en_us.json")).orElseThrow());

			try (InputStreamReader reader = new InputStreamReader(resource.m_215507_(), StandardCharsets.UTF_8)) {
				catalog = new WikiCatalog(reader);
			}
			// A selection kept from the previous language is dropped when the new catalog has no
			// article with that id.
			if (!selected.isEmpty() && catalog.get(selected) == null) selected = "";
		} catch (Exception e) {
			catalog = null;
			failed = true;
			DMZSparking.LOGGER.error("[Wiki] Cannot read the bundled handbook", e);
		}
	}

	/**
	 * Called when status data comes in; rebuilding the rows replaces the loading line or old
	 * status box with the new one.
	 */
	public void statusArrived() {
		wrap();
	}

	/**
	 * When nothing is open and a query is typed, the first hit opens without a history entry, so
	 * typing previews the top match.
	 */
	private void refresh() {
		results = catalog == null ? List.of() : catalog.search(category, query);
		if (selected.isEmpty() && !query.isEmpty() && !results.isEmpty()) {
			selected = results.get(0).id();
			articleOffset = 0;
			wrap();
		}
		clamp();
	}

	/**
	 * Keeps each offset within 0 to size minus visible; the outer max handles lists shorter than
	 * the view, e.g. 30 rows with 19 visible allow 0 to 11, 10 rows allow only 0.
	 */
	private void clamp() {
		resultOffset = Math.max(0, Math.min(resultOffset, results.size() - visibleResults()));
		articleOffset = Math.max(0, Math.min(articleOffset, lines.size() - visibleLines()));
	}

	/**
	 * Unknown ids and the already open article are ignored, so repeated clicks never push
	 * duplicate history entries.
	 */
	private void select(String id, boolean remember) {
		if (catalog == null || catalog.get(id) == null || selected.equals(id)) return;
		if (remember && !selected.isEmpty()) {
			// removeLast drops the oldest visit since push adds at the front.
			if (history.size() >= 64) history.removeLast();
			history.push(new Visit(selected, articleOffset));
		}
		selected = id;
		articleOffset = 0;
		wrap();
	}

	/**
	 * Picking a category clears the query and search text, then opens its first article with a
	 * history entry.
	 */
	private void openCategory(String name) {
		category = name;
		query = "";
		resultOffset = 0;
		if (search != null) search.m_94144_("");
		refresh();
		if (!results.isEmpty()) select(results.get(0).id(), true);
	}

	/**
	 * Clearing all three strings makes home() true; history and rows are cleared so back cannot
	 * return into the old session.
	 */
	private void goHome() {
		category = "";
		query = "";
		selected = "";
		history.clear();
		lines.clear();
		if (search != null) search.m_94144_("");
		refresh();
	}

	/**
	 * With no history, back leaves for the home view instead of doing nothing.
	 */
	private void back() {
		if (history.isEmpty()) {
			goHome();
			return;
		}
		Visit v = history.pop();
		selected = v.id();
		articleOffset = v.offset();
		// wrap ends with clamp, so a restored offset is cut down if the article now has fewer
		// rows.
		wrap();
	}

	/**
	 * Each sequence the font returns for the widened width becomes one row sharing the colour and
	 * link target.
	 */
	private void add(Component text, int colour, String target, int width) {
		for (FormattedCharSequence line : f_96547_.m_92923_(text, Math.round(width / BODY))) {
			lines.add(Line.text(line, colour, target));
		}
	}

	private void blank() {
		lines.add(Line.text(FormattedCharSequence.f_13691_, 0xFFECECEC, null));
	}

	/**
	 * Rows are built in a fixed order: summary, status box, each section with its paragraphs, then
	 * related links; any scroll offset is re-clamped at the end.
	 */
	private void wrap() {
		lines.clear();
		WikiCatalog.Article a = catalog == null || selected.isEmpty() ? null : catalog.get(selected);
		if (a == null) return;

		int w = bodyWidth();
		if (!a.summary().isBlank()) {
			add(Component.m_237113_(a.summary()), 0xFFCDD4E4, null, w);
			blank();
		}
		if (a.status() != null) statusLines(a, WikiClient.get(a.status()), w);
		for (WikiCatalog.Section section : a.sections()) {
			add(Component.m_237113_(section.heading()), 0xFFF5B22E, null, w);
			// The -1 limit keeps trailing empty pieces, so "a\n\nb" gives a, blank, b and a final
			// newline still yields a blank row.
			for (String paragraph : section.text().split("\n", -1)) {
				if (paragraph.isBlank()) blank();
				else add(Component.m_237113_(paragraph), 0xFFECECEC, null, w);
			}
			blank();
		}
		if (!a.related().isEmpty()) {
			add(label("related"), 0xFFF5B22E, null, w);
			for (String id : a.related()) {
				// Each related link row carries the article id as its target, which renderArticle
				// turns into a click area.
				add(Component.m_237113_("> " + catalog.get(id).title()),
						0xFF6EE8FF, id, w);
			}
		}
		clamp();
	}

	/**
	 * Null status shows a loading line; an empty row list adds nothing. Section 1 rows fill a
	 * right parts column, section 2 rows become item rows on the left, and all others become
	 * wrapped step text.
	 */
	private void statusLines(WikiCatalog.Article a, WikiStatus.Status status, int w) {
		if (status == null) {
			add(label("status.loading"), 0xFF969EB0, null, w);
			blank();
			return;
		}
		if (status.rows().isEmpty()) return;

		List<WikiStatus.Row> parts = status.rows().stream()
				.filter(r -> r.section() == 1).toList();
		// With a parts column the left column takes 11/20 of the width left after an 8 px gap,
		// e.g. w 200 gives 192 * 11 / 20 = 105 px.
		int lw = parts.isEmpty() ? w : (w - 8) * 11 / 20;
		List<Cell> left = new ArrayList<>();
		List<Cell> right = new ArrayList<>();

		// Ids starting with "trial:" get the needs heading, all others the get heading.
		left.add(new Cell(label(a.status().startsWith("trial:")
				? "box.needs" : "box.get"), null, 0, "", 0, 0));
		for (WikiStatus.Row r : status.rows()) {
			if (r.section() == 1) continue;
			if (r.section() == 2) {
				left.add(new Cell(null, null, 0, r.item(), r.have(), r.need()));
				continue;
			}
			// State 1 becomes done, 0 becomes missing, any other value neutral.
			int glyph = r.state() == 1 ? 1 : r.state() == 0 ? -1 : 0;
			boolean first = true;
			// Width leaves 18 px for the glyph and margin and is widened for the 0.7 scale; only
			// the first piece shows the glyph, the rest are marked 2 to stay aligned without one.
			for (FormattedCharSequence seq : f_96547_.m_92923_(r.text(), Math.round((lw - 18) / 0.7F))) {
				left.add(new Cell(null, seq, first ? glyph : 2, "", 0, 0));
				first = false;
			}
		}
		if (!parts.isEmpty()) {
			right.add(new Cell(label("box.parts"), null, 0, "", 0, 0));
			for (WikiStatus.Row r : parts) {
				right.add(new Cell(null, null, 0, r.item(), r.have(), r.need()));
			}
		}
		// Columns are zipped row by row and the shorter one is padded with null cells, so every
		// status row is one Line.
		for (int i = 0; i < Math.max(left.size(), right.size()); i++) {
			lines.add(new Line(FormattedCharSequence.f_13691_, 0, null,
					i < left.size() ? left.get(i) : null,
					i < right.size() ? right.get(i) : null));
		}
		blank();
	}

	/**
	 * When the location is null or no item is registered, the empty stack is cached, so later
	 * calls skip the registry.
	 */
	private ItemStack stack(String id) {
		return stacks.computeIfAbsent(id, k -> {
			ResourceLocation rl = ResourceLocation.m_135820_(k);
			Item item = rl == null ? null : ForgeRegistries.ITEMS.getValue(rl);
			return item == null ? ItemStack.f_41583_ : new ItemStack(item);
		});
	}

	/**
	 * Ids that are null, empty or resolve to an empty stack draw nothing; scaling by size / 16
	 * makes a 16 px item draw at size, e.g. 14 gives 0.875.
	 */
	private void item(GuiGraphics g, String id, float x, float y, float size) {
		ItemStack s = id == null || id.isEmpty() ? ItemStack.f_41583_ : stack(id);
		if (s.m_41619_()) return;
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(x, y, 0);
		g.m_280168_().m_85841_(size / 16F, size / 16F, 1F);
		g.m_280480_(s, 0, 0);
		g.m_280168_().m_85849_();
	}

	@Override
	protected void renderContent(GuiGraphics g, int mx, int my, float partialTick) {
		// Cleared every frame so clicks only ever use areas drawn in the most recent frame.
		hits.clear();
		if (failed || catalog == null) {
			FrameRules.Box b = whole();
			MenuPaint.plate(g, b.x(), b.y(), b.w(), b.h(), 200, true);
			g.m_280554_(f_96547_, label("error"), b.x() + 10, b.y() + 10, b.w() - 20, 0xFFFF6054);
			return;
		}

		if (home()) renderHome(g, mx, my);
		else {
			renderList(g, mx, my);
			renderArticle(g, mx, my);
		}
	}

	/**
	 * Home layout: a clickable next-step banner that opens the NOW page, a grid of category tiles,
	 * and a row of quick-question chips along the bottom.
	 */
	private void renderHome(GuiGraphics g, int mx, int my) {
		FrameRules.Box b = whole();
		MenuPaint.plate(g, b.x(), b.y(), b.w(), b.h(), 200, true);
		MenuPaint.band(g, f_96547_, b.x() + b.w() / 2F, b.y() + 6, label("handbook"), 0xFFF5C850, b.x() + 8, b.right() - 8);

		float y = b.y() + 44;
		Component step = nextStep();
		boolean overStep = mx >= b.x() + 10 && mx < b.right() - 10 && my >= y && my < y + 28;
		MenuPaint.panel(g, b.x() + 10, y, b.w() - 20, 28, 4, 0xFFF68E2C, 0xFFBE5010, overStep ? 0xFFECECEC : 0xFFF5C850, 0.75F);
		MenuPaint.text(g, f_96547_, label("next"), b.x() + 18, y + 4, 0xFFECECEC, false, 0.7F);
		MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, step, Math.round((b.w() - 40) / 0.8F)),
				b.x() + 18, y + 15, 0xFFECECEC, true, 0.8F);
		hits.add(new Hit(b.x() + 10, y, b.w() - 20, 28,
				() -> switchMenu(FramePages.open(FrameRules.Page.NOW))));

		List<WikiCatalog.Category> cats = catalog.categories();
		// Four columns from 360 px wide, else three; rows round up, e.g. 9 categories in 3 columns
		// give 3 rows.
		int cols = b.w() >= 360 ? 4 : 3;
		int rowsN = (cats.size() + cols - 1) / cols;
		float top = y + 34;
		float gap = 5;
		float room = b.bottom() - BOX_GAP - 14 - top;
		float tw = (b.w() - 20 - gap * (cols - 1)) / cols;
		// Tiles share the room left above the chip row but stay at most 28 px high; e.g. room 150
		// with 3 rows gives (150 - 10) / 3 = 46.7, capped to 28.
		float th = Math.min(28, (room - gap * (rowsN - 1)) / rowsN);
		for (int i = 0; i < cats.size(); i++) {
			WikiCatalog.Category c = cats.get(i);
			float tx = b.x() + 10 + (i % cols) * (tw + gap);
			float ty = top + (i / cols) * (th + gap);
			boolean over = mx >= tx && mx < tx + tw && my >= ty && my < ty + th;
			g.m_280509_(Math.round(tx), Math.round(ty), Math.round(tx + tw), Math.round(ty + th), over ? 0xE0283252 : 0xDC181E30);
			// The top edge is highlighted for the hovered tile and always for the first one.
			g.m_280509_(Math.round(tx), Math.round(ty), Math.round(tx + tw), Math.round(ty) + 1, i == 0 || over ? 0xFFF5B22E : 0xFF465270);
			float text = tx + 6;
			// Text shifts right only when the icon resolves to a real item.
			if (c.icon() != null && !stack(c.icon()).m_41619_()) {
				item(g, c.icon(), tx + 5, ty + (th - 14) / 2, 14);
				text = tx + 24;
			}
			int textRoom = Math.round(tx + tw - text - 4);
			MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, Component.m_237113_(c.name()), Math.round(textRoom / 0.85F)),
					text, ty + th / 2F - 8, 0xFFF5C850, true, 0.85F);
			MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, Component.m_237113_(c.blurb()), Math.round(textRoom / 0.6F)),
					text, ty + th / 2F + 2, 0xFFCDD4E4, false, 0.6F);
			hits.add(new Hit(tx, ty, tw, th, () -> openCategory(c.name())));
		}

		float qy = b.bottom() - 16;
		float qx = b.x() + 12;
		MenuPaint.text(g, f_96547_, label("asked"), qx, qy + 1, 0xFFF5B22E, false, 0.75F);
		qx += f_96547_.m_92852_(label("asked")) * 0.75F + 8;
		// Chips go left to right and stop at the first one that would pass 10 px from the right
		// edge, so later questions are not shown.
		for (WikiCatalog.Asked q : catalog.asked()) {
			float w = f_96547_.m_92895_(q.label()) * 0.6F + 10;
			if (qx + w > b.right() - 10) break;
			chip(g, Component.m_237113_(q.label()), qx, qy - 1, w, false, mx, my);
			String id = q.id();
			// Setting the article's category and refreshing first makes the list show it before it
			// is opened with a history entry.
			hits.add(new Hit(qx, qy - 1, w, 11, () -> {
				WikiCatalog.Article a = catalog.get(id);
				category = a.category();
				refresh();
				select(id, true);
			}));
			qx += w + 4;
		}
	}

	/**
	 * Dynamic mode reads the story quest key, otherwise the classic quest; with no quest it shows
	 * the story line text when dynamic and non-empty, else the none label, and any runtime error
	 * also yields none.
	 */
	private Component nextStep() {
		try {
			NowPageData.View v = NowPageData.View.read();
			boolean dynamic = MenuClientState.dynamic();
			String key = dynamic ? v.story().questKey() : v.classicQuest();
			Quest quest = key == null || key.isEmpty() ? null : NowPageData.quest(key);
			if (quest == null) return dynamic && !v.story().line().isEmpty()
					? Component.m_237113_(v.story().line()) : label("next.none");
			return Component.m_237119_()
					.m_7220_(NowPageData.storyTitle(key, dynamic))
					.m_130946_(": ")
					.m_7220_(NowPageData.title(quest));
		} catch (RuntimeException e) {
			return label("next.none");
		}
	}

	/**
	 * Draws an 11 px high chip with its label centred at 0.6 scale; on marks the active category.
	 */
	private void chip(GuiGraphics g, Component text, float x, float y, float w,
					  boolean on, int mx, int my) {
		boolean over = mx >= x && mx < x + w && my >= y && my < y + 11;
		MenuPaint.panel(g, x, y, w, 11, 2.5F, on ? 0xF02A2414 : MenuPaint.withAlpha(0xFF181E34, 236),
				on ? 0xF016120A : MenuPaint.withAlpha(0xFF0C0F1C, 236), on || over ? 0xFFF5C850 : 0xFF465270, 0.75F);
		MenuPaint.text(g, f_96547_, text,
				x + (w - f_96547_.m_92852_(text) * 0.6F) / 2F, y + 2.5F,
				on ? 0xFFF5C850 : 0xFFCDD4E4, false, 0.6F);
	}

	/**
	 * Layout only: returns positions with null actions, starting a new row 13 px lower when a chip
	 * would pass 6 px from the right edge; renderList and chipsBottom must pass the same labels to
	 * agree.
	 */
	private List<Hit> chips(List<Component> labels) {
		FrameRules.Box l = left();
		List<Hit> out = new ArrayList<>();
		float x = l.x() + BOX_GAP;
		float y = l.y() + 42;
		for (Component c : labels) {
			float w = f_96547_.m_92852_(c) * 0.6F + 10;
			if (x + w > l.right() - 6) {
				x = l.x() + BOX_GAP;
				y += 13;
			}
			out.add(new Hit(x, y, w, 11, null));
			x += w + 3;
		}
		return out;
	}

	/**
	 * Index 0 is always the home chip and index i is category i - 1; renderList relies on this
	 * order.
	 */
	private List<Component> chipLabels() {
		List<Component> out = new ArrayList<>();
		out.add(label("home"));
		if (catalog != null) catalog.categories().forEach(c -> out.add(Component.m_237113_(c.chip())));
		return out;
	}

	/**
	 * Recomputed from label widths on each call, so the list top always matches the current
	 * wrapping.
	 */
	private int chipsBottom() {
		List<Hit> placed = chips(chipLabels());
		return placed.isEmpty() ? left().y() + 42
				: Math.round(placed.get(placed.size() - 1).y() + 11);
	}

	private void renderList(GuiGraphics g, int mx, int my) {
		FrameRules.Box l = left();
		MenuPaint.plate(g, l.x(), l.y(), l.w(), l.h(), 200, true);
		MenuPaint.band(g, f_96547_, l.x() + l.w() / 2F, l.y() + 6, label("handbook_short"),
				0xFFF5C850, l.x() + 8, l.right() - 8);

		List<Component> labels = chipLabels();
		List<Hit> placed = chips(labels);
		for (int i = 0; i < placed.size(); i++) {
			Hit p = placed.get(i);
			// Null name marks the home chip, whose click resets everything.
			String name = i == 0 ? null : catalog.categories().get(i - 1).name();
			chip(g, labels.get(i), p.x(), p.y(), p.w(), name != null && name.equals(category), mx, my);
			hits.add(new Hit(p.x(), p.y(), p.w(), p.h(), name == null
					? this::goHome
					: () -> {
						// Clicking the active category clears the filter but leaves the query and
						// open article alone.
						if (name.equals(category)) {
							category = "";
							refresh();
						} else {
							openCategory(name);
						}
					}));
		}

		int top = listTop();
		// Stops at whichever ends first, the visible rows or the results after resultOffset.
		for (int row = 0; row < visibleResults() && resultOffset + row < results.size(); row++) {
			WikiCatalog.Article a = results.get(resultOffset + row);
			int y = top + row * ROW;
			boolean on = a.id().equals(selected);
			boolean over = mx >= l.x() + 5 && mx < l.right() - 5 && my >= y && my < y + ROW - 1;
			if (on || over) g.m_280509_(l.x() + 5, y, l.right() - 5, y + ROW - 1,
					on ? 0xC82A2414 : 0x603E4962);
			if (on) g.m_280509_(l.x() + 5, y, l.x() + 7, y + ROW - 1, 0xFFF5C850);

			int text = l.x() + 10;
			if (a.icon() != null) {
				item(g, a.icon(), l.x() + 9, y + 2, 10);
				text = l.x() + 22;
			}
			Component tag = tag(WikiClient.get(a.status()));
			// Reserves room at the right for the status tag so the truncated title never overlaps
			// it.
			int tagW = tag == null ? 0 : Math.round(f_96547_.m_92852_(tag) * 0.58F) + 4;
			MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, Component.m_237113_(a.title()),
							Math.round((l.right() - BOX_GAP - tagW - text) / 0.7F)),
					text, y + 4, on ? 0xFFF5C850 : 0xFFCDD4E4, false, 0.7F);
			if (tag != null) MenuPaint.text(g, f_96547_, tag,
					l.right() - BOX_GAP - f_96547_.m_92852_(tag) * 0.58F, y + 4.5F,
					tagColour(WikiClient.get(a.status())), false, 0.58F);

			String id = a.id();
			hits.add(new Hit(l.x() + 5, y, l.w() - 10, ROW - 1, () -> select(id, true)));
			if (over) tooltip(g, mx, my, Component.m_237113_(a.title()),
					List.of(Component.m_237113_(a.summary())), List.of(), 0xFFF5C850);
		}

		if (results.isEmpty()) {
			g.m_280554_(f_96547_, label("empty"), l.x() + 10, top + 2, l.w() - 20, 0xFF969EB0);
		}
		MenuPaint.text(g, f_96547_, Component.m_237113_(results.size() + " ").m_7220_(label("articles")),
				l.x() + 10, l.bottom() - 10, 0xFF969EB0, false, 0.6F);
	}

	/**
	 * Null until status for that article is known; the label key comes from the verdict name in
	 * lower case.
	 */
	private Component tag(WikiStatus.Status s) {
		return s == null ? null : label("tag." + s.verdict().name().toLowerCase(Locale.ROOT));
	}

	/**
	 * Callers only pass a non-null status: the list checks that a tag exists and pill checks for
	 * null first.
	 */
	private int tagColour(WikiStatus.Status s) {
		return switch (s.verdict()) {
			case OPEN, READY -> 0xFF76DE5C;
			case LEARNED -> 0xFFF5C850;
			case LOCKED -> 0xFFFF6054;
			default -> 0xFF969EB0;
		};
	}

	/**
	 * The back chip is drawn and clickable even without an open article; back then falls to home
	 * if history is empty.
	 */
	private void renderArticle(GuiGraphics g, int mx, int my) {
		FrameRules.Box r = right();
		MenuPaint.plate(g, r.x(), r.y(), r.w(), r.h(), 200, true);

		float bx = r.right() - 56;
		float by = r.y() + 6;
		chip(g, label("back"), bx, by, 48, false, mx, my);
		hits.add(new Hit(bx, by, 48, 11, this::back));

		WikiCatalog.Article a = selected.isEmpty() ? null : catalog.get(selected);
		if (a == null) {
			g.m_280554_(f_96547_, label("pick"), bodyX(), r.y() + 12, bodyWidth(), 0xFF969EB0);
			return;
		}

		float x = bodyX();
		float y = r.y() + 8;
		// A framed 32 px icon is drawn only when the item resolves, and pushes the header text 44
		// px right.
		if (a.icon() != null && !stack(a.icon()).m_41619_()) {
			g.m_280509_(Math.round(x), Math.round(y), Math.round(x) + 36, Math.round(y) + 36, 0x8C000000);
			item(g, a.icon(), x + 2, y + 2, 32);
			x += 44;
		}
		int room = Math.round(bx - 6 - x);
		// Without an explicit kind the upper-cased category name is shown instead.
		String kind = a.kind() != null ? a.kind() : a.category().toUpperCase(Locale.ROOT);
		MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, Component.m_237113_(kind), Math.round(room / 0.7F)),
				x, y + 1, 0xFF6EE8FF, false, 0.7F);
		MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, Component.m_237113_(a.title()),
						Math.round((r.right() - 12 - x) / 1.2F)),
				x, y + 11, 0xFFF5C850, true, 1.2F);
		if (a.status() != null) pill(g, WikiClient.get(a.status()), x, y + 25);

		int top = bodyTop();
		g.m_280509_(bodyX(), top - 4, bodyX() + bodyWidth(), top - 3, MenuPaint.withAlpha(0xFF465270, 160));
		for (int row = 0; row < visibleLines() && articleOffset + row < lines.size(); row++) {
			Line l = lines.get(articleOffset + row);
			int ly = top + row * LINE;
			if (l.left() == null && l.right() == null) {
				MenuPaint.text(g, f_96547_, l.text(), bodyX(), ly, l.colour(), false, BODY);
				if (l.target() != null) {
					// The click area is as wide as the drawn link text, but never wider than the
					// body.
					int w = Math.round(Math.min(bodyWidth(), f_96547_.m_92724_(l.text()) * BODY));
					if (mx >= bodyX() && mx < bodyX() + w && my >= ly && my < ly + LINE) {
						g.m_280509_(bodyX(), ly + 8, bodyX() + w, ly + 9, 0xFF6EE8FF);
					}
					String target = l.target();
					hits.add(new Hit(bodyX(), ly, w, LINE, () -> select(target, true)));
				}
			} else {
				cells(g, l, ly);
			}
		}

		// Thumb length is the visible share of the track with an 8 px minimum; e.g. track 190, 19
		// of 38 rows gives 95 px, and offset 19 of max 19 puts it at the bottom.
		if (lines.size() > visibleLines()) {
			int length = r.bottom() - BOX_GAP - top;
			int thumb = Math.max(8, length * visibleLines() / lines.size());
			int ty = top + (length - thumb) * articleOffset / Math.max(1, lines.size() - visibleLines());
			g.m_280509_(r.right() - 7, top, r.right() - 5, r.bottom() - BOX_GAP, 0xFF465270);
			g.m_280509_(r.right() - 7, ty, r.right() - 5, ty + thumb, 0xFFF5C850);
		}
	}

	/**
	 * A locked verdict with a positive missing count shows that count; otherwise the label follows
	 * the verdict, or loading while status is null.
	 */
	private void pill(GuiGraphics g, WikiStatus.Status s, float x, float y) {
		Component text = s == null ? label("status.loading")
				: s.verdict() == WikiStatus.Verdict.LOCKED && s.missing() > 0
				? label("status.missing", s.missing())
				: label("status." + s.verdict().name().toLowerCase(Locale.ROOT));
		int colour = s == null ? 0xFF969EB0 : tagColour(s);
		float w = f_96547_.m_92852_(text) * 0.65F + 14;
		MenuPaint.panel(g, x, y, w, 11, 2.5F, MenuPaint.mix(0xF0101420, colour, 0.18F),
				0xF00C0F1C, colour, 0.75F);
		MenuPaint.text(g, f_96547_, text, x + 7, y + 2.5F, colour, false, 0.65F);
	}

	/**
	 * Checking every row for a right cell keeps left cells under a short parts column at the same
	 * narrow width statusLines wrapped them for.
	 */
	private void cells(GuiGraphics g, Line l, int y) {
		int w = bodyWidth();
		boolean both = l.right() != null || lines.stream().anyMatch(o -> o.right() != null);
		int lw = both ? (w - 8) * 11 / 20 : w;
		if (l.left() != null) cell(g, l.left(), bodyX(), y, lw);
		if (l.right() != null) cell(g, l.right(), bodyX() + lw + 8, y, w - lw - 8);
	}

	/**
	 * Draws one of three cell kinds: a heading with an orange top line, a step with its glyph, or
	 * an item row with icon, name and have/need count.
	 */
	private void cell(GuiGraphics g, Cell c, int x, int y, int w) {
		g.m_280509_(x, y, x + w, y + 10, 0x78000000);
		if (c.head() != null) {
			g.m_280509_(x, y, x + w, y + 1, 0xFFF5B22E);
			MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, c.head(), Math.round((w - 8) / 0.7F)),
					x + 4, y + 2.5F, 0xFFF5B22E, false, 0.7F);
			return;
		}
		if (c.step() != null) {
			int colour = c.glyph() == 1 ? 0xFF76DE5C : c.glyph() == -1 ? 0xFFFF6054 : 0xFF969EB0;
			if (c.glyph() != 2) {
				MenuPaint.text(g, f_96547_, Component.m_237113_(
								c.glyph() == 1 ? CHECK : c.glyph() == -1 ? CROSS : DOT),
						x + 4, y + 2, colour, false, 0.7F);
			}
			MenuPaint.text(g, f_96547_, c.step(), x + 13, y + 2,
					c.glyph() == -1 ? 0xFFECECEC : 0xFFCDD4E4, false, 0.7F);
			return;
		}
		// Unresolved items show the raw id as their name; the count is green once have reaches
		// need, else red.
		ItemStack s = stack(c.item());
		item(g, c.item(), x + 3, y + 1, 8);
		String count = c.have() + "/" + c.need();
		float cw = f_96547_.m_92895_(count) * 0.7F;
		Component name = s.m_41619_() ? Component.m_237113_(c.item()) : s.m_41786_();
		MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, name, Math.round((w - 20 - cw) / 0.7F)),
				x + 14, y + 2, 0xFFCDD4E4, false, 0.7F);
		MenuPaint.text(g, f_96547_, Component.m_237113_(count), x + w - 4 - cw, y + 2,
				c.have() >= c.need() ? 0xFF76DE5C : 0xFFFF6054, false, 0.7F);
	}

	@Override
	public boolean m_6375_(double x, double y, int button) {
		// Hits are stored in UI coordinates, so the raw pointer position is converted before any
		// test.
		double mx = toUiX(x);
		double my = toUiY(y);
		// Clicking anywhere outside the search box takes its focus away.
		if (search != null && !search.m_5953_(mx, my)) {
			search.m_93692_(false);
			m_7522_(null);
		}
		if (button == 0 && isNotAnimating()) {
			// Hits are tried in the order they were drawn and the first match runs alone.
			for (Hit h : List.copyOf(hits)) {
				if (h.over(mx, my)) {
					h.action().run();
					return true;
				}
			}
			FrameRules.Box r = right();
			// A click in the scrollbar strip jumps proportionally, e.g. halfway down with 40 rows
			// and 19 visible sets offset (int) (0.5 * 21) = 10.
			if (!home() && mx >= r.right() - 9 && mx < r.right() - 3
					&& my >= bodyTop() && my < r.bottom() - BOX_GAP) {
				articleOffset = (int) ((my - bodyTop())
						/ Math.max(1, r.bottom() - BOX_GAP - bodyTop())
						* Math.max(0, lines.size() - visibleLines()));
				clamp();
				return true;
			}
		}
		return super.m_6375_(x, y, button);
	}

	@Override
	public boolean m_6050_(double x, double y, double delta) {
		double mx = toUiX(x);
		double my = toUiY(y);
		// Only the sign of delta is used: the left half moves results 2 rows per step, the right
		// half moves the article 3 rows; outside the boxes' height the event goes to the parent.
		if (m_96639_() || home()) return super.m_6050_(x, y, delta);
		if (my < left().y() || my >= left().bottom()) return super.m_6050_(x, y, delta);
		if (mx < left().right()) resultOffset -= (int) Math.signum(delta) * 2;
		else articleOffset -= (int) Math.signum(delta) * 3;
		clamp();
		return true;
	}

	@Override
	public boolean m_7933_(int key, int scan, int modifiers) {
		// While the search box is focused every key is consumed: one code drops focus, another
		// opens the first result and drops focus, and the rest go to the box.
		if (search != null && search.m_93696_()) {
			if (key == 256) {
				search.m_93692_(false);
				m_7522_(null);
			} else if (key == 257 && !results.isEmpty()) {
				select(results.get(0).id(), true);
				search.m_93692_(false);
				m_7522_(null);
			} else {
				search.m_7933_(key, scan, modifiers);
			}
			return true;
		}
		if (m_96637_() && key == 70) {
			m_7522_(search);
			search.m_93692_(true);
			return true;
		}
		// With the page out of home, this key acts like the back chip.
		if (key == 259 && !home()) {
			back();
			return true;
		}
		// Two codes page up or down by one view, one jumps to the top, and one sets lines.size,
		// which clamp cuts down to the last full page.
		if (key == 266 || key == 267 || key == 268 || key == 269) {
			articleOffset = key == 268 ? 0 : key == 269 ? lines.size()
					: articleOffset + (key == 266 ? -1 : 1) * visibleLines();
			clamp();
			return true;
		}
		return super.m_7933_(key, scan, modifiers);
	}
}
