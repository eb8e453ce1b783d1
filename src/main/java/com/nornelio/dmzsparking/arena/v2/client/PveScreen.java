/*
 * Shows a screen for choosing a roster fighter to fight. The player turns through eras, pages a
 * four-by-three grid of families, picks a form chip, then a stat source and a difficulty, and
 * sends a start, surrender or leave action to the server. The selection is kept in plain index
 * fields. Each handler changes those indices and calls m_232761_, and m_7856_ then lays out every
 * widget again from them. m_7856_ also reads the last status packet from V2ClientState, and
 * m_86600_ runs the layout again when that packet object or the V2ClientReload counter changes.
 */
package com.nornelio.dmzsparking.arena.v2.client;

import com.dragonminez.common.quest.Difficulty;
import com.nornelio.dmzsparking.arena.v2.Fighters;
import com.nornelio.dmzsparking.arena.v2.Match;
import com.nornelio.dmzsparking.arena.v2.Strength;
import com.nornelio.dmzsparking.arena.v2.TenkaichiRoster;
import com.nornelio.dmzsparking.arena.v2.net.ActionC2SPacket;
import com.nornelio.dmzsparking.arena.v2.net.StatusS2CPacket;
import com.nornelio.dmzsparking.arena.v2.net.V2Network;
import com.nornelio.dmzsparking.battlepower.BattlePower;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Fight the roster: era - grid of names - form - strength - difficulty - start.
 */
public final class PveScreen extends Screen {
    private static final int WIDTH = 345;
    private static final int HEIGHT = 273;
    private static final int COLUMNS = 4;
    private static final int ROWS = 3;
    /**
     * Twelve family tiles per grid page; page arithmetic in jumpTo, pages() and m_7856_ all divide
     * by this.
     */
    private static final int PER_PAGE = COLUMNS * ROWS;
    private static final int TEXT = 0xFFECECEC;
    private static final int DIM = 0xFF96A0B8;
    private static final int GOLD = 0xFFF5C850;
    private static final int GREEN = 0xFF8CDC6E;

    private final List<TenkaichiRoster.Era> eras;
    /**
     * Index into eras; era() reads it only when the list is non-empty.
     */
    private int era;
    private int page;
    /**
     * family is an index across the whole era, not within the page, and branch indexes the chosen
     * family's branches; family() and branch() clamp both to the last entry.
     */
    private int family;
    private int branch;
    private int formPage;
    private Strength strength = Strength.MATCHED;
    private Difficulty difficulty = Difficulty.NORMAL;
    private final LivePreview preview = new LivePreview();
    private final TilePortraits portraits = new TilePortraits();
    /**
     * Kept by reference, so m_86600_ can tell when V2ClientState holds a different packet object.
     */
    private StatusS2CPacket shown;
    private int reloadsSeen = V2ClientReload.reloads();
    /**
     * Fighter id already restored from a queued status, so later layouts don't override picks the
     * player has made since.
     */
    private String restoredFor = "";
    /**
     * The "era/page" key whose portraits were last handed to TilePortraits; clearing it forces a
     * fresh hand-over.
     */
    private String pagedFor = "";

    private PveScreen(List<TenkaichiRoster.Era> eras) {
        super(Component.m_237113_("Fight the roster"));
        this.eras = eras;
    }

    public static void open(List<TenkaichiRoster.Era> eras) {
        Minecraft.m_91087_().m_91152_(new PveScreen(eras));
    }

    /**
     * Opens the screen with the given fighter preselected; an id not in the roster leaves the
     * first era, family and form selected.
     */
    public static void open(List<TenkaichiRoster.Era> eras, String preselect) {
        PveScreen screen = new PveScreen(eras);
        // The font is only available once the screen is set, and jumpTo measures form chips.
        Minecraft.m_91087_().m_91152_(screen);
        screen.jumpTo(preselect);
        // jumpTo changed the indices after the first layout was built, so the layout is requested
        // again to reflect them.
        screen.m_232761_();
    }

    /**
     * Lists every branch id in era, then family, then branch order.
     */
    static List<String> flatten(List<TenkaichiRoster.Era> eras) {
        List<String> out = new ArrayList<>();
        for (TenkaichiRoster.Era e : eras) {
            for (TenkaichiRoster.Family f : e.families()) {
                for (TenkaichiRoster.Branch b : f.branches()) {
                    out.add(b.id());
                }
            }
        }
        return out;
    }

    /**
     * First match wins. The page follows from the family index, e.g. family 13 gives page 13 / 12
     * = 1. family must be set before formPageOf runs, because that method reads family().
     */
    private void jumpTo(String fighterId) {
        for (int e = 0; e < eras.size(); e++) {
            List<TenkaichiRoster.Family> families = eras.get(e).families();
            for (int f = 0; f < families.size(); f++) {
                List<TenkaichiRoster.Branch> branches = families.get(f).branches();
                for (int b = 0; b < branches.size(); b++) {
                    if (branches.get(b).id().equals(fighterId)) {
                        era = e;
                        family = f;
                        branch = b;
                        page = f / PER_PAGE;
                        formPage = formPageOf(b);
                        return;
                    }
                }
            }
        }
    }

    private TenkaichiRoster.Era era() {
        // With no eras a placeholder era with no families stands in, so callers never index an
        // empty list.
        return eras.isEmpty() ? new TenkaichiRoster.Era("", List.of()) : eras.get(era);
    }

    private TenkaichiRoster.Family family() {
        List<TenkaichiRoster.Family> families = era().families();
        // Null when the era has no families; otherwise a family index past the end resolves to the
        // last family.
        return families.isEmpty() ? null : families.get(Math.min(family, families.size() - 1));
    }

    private TenkaichiRoster.Branch branch() {
        TenkaichiRoster.Family f = family();
        if (f == null || f.branches().isEmpty()) {
            return null;
        }
        return f.branches().get(Math.min(branch, f.branches().size() - 1));
    }

    private String picked() {
        TenkaichiRoster.Branch b = branch();
        return b == null ? "" : b.id();
    }

    private int pages() {
        // Ceiling division with a floor of one page, e.g. 13 families give (13 + 11) / 12 = 2
        // pages and 0 families give 1.
        return Math.max(1, (era().families().size() + PER_PAGE - 1) / PER_PAGE);
    }

    private int left() {
        return f_96543_ / 2 - WIDTH / 2;
    }

    private int top() {
        return f_96544_ / 2 - HEIGHT / 2;
    }

    @Override
    protected void m_7856_() {
        int x = left();
        int y = top();
        shown = V2ClientState.last();
        reloadsSeen = V2ClientReload.reloads();
        // Restores only a queued status with a non-empty fighter id not restored before. Without
        // the restoredFor check, every later layout would snap the selection back to the queued
        // fighter.
        if ("QUEUED".equals(shown.state()) && !shown.fighterId().isEmpty()
                && !shown.fighterId().equals(restoredFor)) {
            restoredFor = shown.fighterId();
            jumpTo(shown.fighterId());
            strength = Strength.named(shown.strength());
            difficulty = Strength.difficultyNamed(shown.difficulty());
        }

        // The era turns by wrapping, not by refusing, so it always has somewhere to go.
        m_142416_(new V4Button(x + 8, y + 28, 12, 12, Component.m_237113_("<"), () -> turnEra(-1)));
        m_142416_(new V4Button(x + 156, y + 28, 12, 12, Component.m_237113_(">"), () -> turnEra(1)));

        // The era's families fill the grid page by page.
        List<TenkaichiRoster.Family> families = era().families();
        int first = page * PER_PAGE;
        List<String> faces = new ArrayList<>();
        // The last page may be partial, e.g. with 13 families page 1 holds only family 12.
        for (int i = 0; i < PER_PAGE && first + i < families.size(); i++) {
            int index = first + i;
            TenkaichiRoster.Family f = families.get(index);
            // A family is pictured by its first branch, or by an empty id when it has none.
            String face = f.branches().isEmpty() ? "" : f.branches().get(0).id();
            faces.add(face);
            // Tiles step 41 px across and 49 px down, e.g. slot 5 sits in column 1, row 1, at x +
            // 49, y + 104.
            m_142416_(new FamilyTile(x + 8 + (i % COLUMNS) * 41, y + 55 + (i / COLUMNS) * 49,
                    f.name(), face, portraits,
                    () -> chooseFamily(index), () -> index == family));
        }

        // Portraits are only handed over again when the page changes or resources reload.
        String pageKey = era + "/" + page;
        if (!pageKey.equals(pagedFor)) {
            portraits.page(faces);
            pagedFor = pageKey;
        }

        // The third supplier reports the page bound: true on the first page here, and on the last
        // page for the next button.
        m_142416_(new V4Button(x + 8, y + 232, 26, 17, Component.m_237113_("<"),
                () -> turnPage(-1), () -> false, () -> page <= 0));
        m_142416_(new V4Button(x + 140, y + 232, 26, 17, Component.m_237113_(">"),
                () -> turnPage(1), () -> false, () -> page >= pages() - 1));

        formChips(x, y);

        // Stats and difficulty share one column, aligned past the wider of the two labels.
        int bx = x + 177 + Math.max(f_96547_.m_92895_("Stats"), f_96547_.m_92895_("Difficulty")) + 5;
        int bw = x + WIDTH - 5 - bx;
        // The two stat buttons split the width around a 2 px gap, and the second takes the
        // remainder, e.g. bw 101 gives 49 and 50.
        int half = (bw - 2) / 2;
        m_142416_(new V4Button(bx, y + 190, half, 14,
                Component.m_237113_("Matched"),
                () -> setStrength(Strength.MATCHED), () -> strength == Strength.MATCHED, () -> false)
                .tip(Component.m_237113_("Built from your own fight: health, defense and your hardest hit")));
        m_142416_(new V4Button(bx + half + 2, y + 190, bw - half - 2, 14,
                Component.m_237113_("Original"),
                () -> setStrength(Strength.ORIGINAL), () -> strength == Strength.ORIGINAL, () -> false)
                .tip(Component.m_237113_("The fighter's own numbers - No TP")));

        // Three difficulty buttons with two 2 px gaps; Hard takes the leftover, e.g. bw 101 gives
        // thirds of 32 and Hard starts at bx + 68 with width 33.
        int third = (bw - 4) / 3;
        m_142416_(new V4Button(bx, y + 206, third, 14,
                Component.m_237113_("Easy"), () -> setDifficulty(Difficulty.EASY),
                () -> difficulty == Difficulty.EASY, () -> false)
                .tip(Component.m_237113_("DMZ Easy: less health and damage - training, No TP")));
        m_142416_(new V4Button(bx + third + 2, y + 206, third, 14,
                Component.m_237113_("Normal"), () -> setDifficulty(Difficulty.NORMAL),
                () -> difficulty == Difficulty.NORMAL, () -> false)
                .tip(Component.m_237113_("DMZ Normal")));
        m_142416_(new V4Button(bx + 2 * (third + 2), y + 206, bw - 2 * (third + 2), 14,
                Component.m_237113_("Hard"), () -> setDifficulty(Difficulty.HARD),
                () -> difficulty == Difficulty.HARD, () -> false)
                .tip(Component.m_237113_("DMZ Hard: more health and damage, sharper AI - more TP")));

        String state = shown.state();
        Runnable act;
        String action;
        // The main action follows the server state: FIGHTING surrenders and FREE starts. Any other
        // state, such as QUEUED, leaves the line; surrender and leaving both send the same leave
        // action.
        if ("FIGHTING".equals(state)) {
            action = "Surrender";
            act = this::leave;
        } else if ("FREE".equals(state)) {
            action = "Start";
            act = this::start;
        } else {
            action = "Leave the line";
            act = this::leave;
        }
        m_142416_(new V4Button(x + 177, y + 233, WIDTH - 182, 16,
                Component.m_237113_(action), act, () -> true, () -> picked().isEmpty()));
        m_142416_(new V4Button(x + 177, y + 252, WIDTH - 182, 14,
                Component.m_237113_("Back"), this::back));

        // Called on every layout with the current pick, including an empty id.
        preview.show(picked());
    }

    /**
     * Lays out the form chips; when they don't fit in one row they are paged with arrows.
     */
    private void formChips(int x, int y) {
        // Chip rows come from formPages at the full width between the Form label and the panel
        // edge. When more than one row results, 14 px is taken from each side for the arrows,
        // matching the 28 px narrower repack in formPages.
        TenkaichiRoster.Family f = family();
        if (f == null || f.branches().isEmpty()) {
            return;
        }
        int start = x + 177 + f_96547_.m_92895_("Form") + 5;
        int end = x + WIDTH - 5;
        List<List<Integer>> pages = formPages(f, end - start);
        if (pages.size() > 1) {
            start += 14;
            end -= 14;
        }
        // Clamped here because turnForms moves formPage without bounds, and a new family may have
        // fewer rows.
        formPage = Math.max(0, Math.min(pages.size() - 1, formPage));
        int cx = start;
        for (int index : pages.get(formPage)) {
            TenkaichiRoster.Branch br = f.branches().get(index);
            int w = f_96547_.m_92895_(br.label()) + 8;
            m_142416_(new V4Button(cx, y + 147, w, 14, Component.m_237113_(br.label()),
                    () -> chooseBranch(index), () -> index == branch, () -> false)
                    .tip(Component.m_237113_(Fighters.nameOf(br.id()))));
            // Advances by chip width plus a 2 px gap, the same spacing pack assumed.
            cx += w + 2;
        }
        if (pages.size() > 1) {
            // start was moved in by 14, so the left arrow sits at the original start.
            m_142416_(new V4Button(start - 14, y + 147, 12, 14, Component.m_237113_("<"),
                    () -> turnForms(-1), () -> false, () -> formPage <= 0));
            m_142416_(new V4Button(end + 2, y + 147, 12, 14, Component.m_237113_(">"),
                    () -> turnForms(1), () -> false, () -> formPage >= pages.size() - 1));
        }
    }

    /**
     * Packs at the full width first. If the chips spill onto a second row, packs again 28 px
     * narrower to leave two 14 px arrow slots.
     */
    private List<List<Integer>> formPages(TenkaichiRoster.Family f, int width) {
        List<List<Integer>> pages = pack(f, width);
        if (pages.size() > 1) {
            pages = pack(f, width - 28);
        }
        return pages;
    }

    /**
     * Greedy row filling: each chip is its label width plus 8, followed by a 2 px gap. E.g. at
     * width 100 with three 40 px chips, the second fits (42 + 40 = 82) and the third starts a new
     * row (84 + 40 = 124). A chip wider than the row still gets a row of its own, and the result
     * always holds at least one row.
     */
    private List<List<Integer>> pack(TenkaichiRoster.Family f, int width) {
        List<List<Integer>> pages = new ArrayList<>();
        List<Integer> row = new ArrayList<>();
        int used = 0;
        for (int b = 0; b < f.branches().size(); b++) {
            int w = f_96547_.m_92895_(f.branches().get(b).label()) + 8;
            if (!row.isEmpty() && used + w > width) {
                pages.add(row);
                row = new ArrayList<>();
                used = 0;
            }
            row.add(b);
            used += w + 2;
        }
        pages.add(row);
        return pages;
    }

    /**
     * Repeats formChips' width formula; left() cancels out, leaving WIDTH - 187 minus the Form
     * label width. An index not found in any row gives row 0.
     */
    private int formPageOf(int branchIndex) {
        TenkaichiRoster.Family f = family();
        if (f == null || f.branches().isEmpty()) {
            return 0;
        }
        List<List<Integer>> pages = formPages(f, left() + WIDTH - 5
                - (left() + 177 + f_96547_.m_92895_("Form") + 5));
        for (int p = 0; p < pages.size(); p++) {
            if (pages.get(p).contains(branchIndex)) {
                return p;
            }
        }
        return 0;
    }

    /**
     * Not bounded here; formChips clamps it on the next layout.
     */
    private void turnForms(int by) {
        formPage += by;
        m_232761_();
    }

    private void turnEra(int by) {
        if (eras.isEmpty()) {
            return;
        }
        // Wraps both ways, e.g. with 3 eras, era 0 turned by -1 becomes 2. The rest of the
        // selection resets because the indices belong to the old era.
        era = Math.floorMod(era + by, eras.size());
        page = 0;
        family = 0;
        branch = 0;
        formPage = 0;
        m_232761_();
    }

    private void turnPage(int by) {
        // Clamped to the valid pages; no new layout is requested when the page doesn't change.
        int next = Math.max(0, Math.min(pages() - 1, page + by));
        if (next != page) {
            page = next;
            m_232761_();
        }
    }

    /**
     * Choosing a family starts at its first form and first chip row.
     */
    private void chooseFamily(int index) {
        family = index;
        branch = 0;
        formPage = 0;
        m_232761_();
    }

    private void chooseBranch(int index) {
        branch = index;
        m_232761_();
    }

    private void setStrength(Strength chosen) {
        strength = chosen;
        m_232761_();
    }

    private void setDifficulty(Difficulty chosen) {
        difficulty = chosen;
        m_232761_();
    }

    /**
     * Sends the picked id with the chosen strength and difficulty; does nothing when no fighter is
     * picked.
     */
    private void start() {
        String id = picked();
        if (id.isEmpty()) {
            return;
        }
        V2Network.sendToServer(ActionC2SPacket.pveStart(id, strength, difficulty));
        m_7379_();
    }

    private void leave() {
        V2Network.sendToServer(ActionC2SPacket.leave());
        m_7379_();
    }

    /**
     * Returns to ModeScreen with the same era list.
     */
    private void back() {
        ModeScreen.open(eras);
    }

    @Override
    public void m_86600_() {
        preview.tick();
        // Compared by reference, so any new packet object triggers a new layout even when its
        // fields are equal.
        if (shown != V2ClientState.last()) {
            m_232761_();
        }
        if (reloadsSeen != V2ClientReload.reloads()) {
            // Clearing the key makes the next layout hand the portraits over again after resources
            // reload.
            pagedFor = "";
            m_232761_();
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        int x = left();
        int y = top();
        panel(g, x, y);

        g.m_280137_(f_96547_, era().name(), x + 88, y + 30, GOLD);
        // One-based era counter; with no eras it reads "Era 1 / 1".
        g.m_280488_(f_96547_, "Era " + (era + 1) + " / " + Math.max(1, eras.size()), x + 8, y + 43, DIM);

        g.m_280509_(x + 8, y + 204, x + 168, y + 205, 0xFF465270);
        g.m_280137_(f_96547_, "Page " + (page + 1) + " / " + pages(), x + 87, y + 237, DIM);

        box(g, x + 177, y + 28, x + WIDTH - 5, y + 144);
        if (preview.unavailable()) {
            g.m_280137_(f_96547_, "Preview unavailable", x + 258, y + 83, DIM);
        } else {
            preview.render(g, x + 178, y + 29, x + WIDTH - 6, y + 143);
        }
        g.m_280488_(f_96547_, "Form", x + 177, y + 150, DIM);

        // The title bar names the family and the chosen form.
        TenkaichiRoster.Family f = family();
        TenkaichiRoster.Branch b = branch();
        String id = picked();
        g.m_280509_(x + 177, y + 164, x + WIDTH - 5, y + 177, GOLD);
        g.m_280024_(x + 178, y + 165, x + WIDTH - 6, y + 176, 0xFFE67820, 0xFF78320A);
        // An empty title without a family, the family name alone without a form, and both
        // otherwise.
        String title = f == null ? "" : b == null ? f.name() : f.name() + "  -  " + b.label();
        g.m_280137_(f_96547_, title, x + 258, y + 166, TEXT);

        // Matched strength shows the player's own power when the server has sent it;
        // otherwise the fighter's own battle power is shown.
        StatusS2CPacket status = V2ClientState.last();
        // Original strength, or no power sent by the server yet, falls back to the fighter's
        // battle power floored at zero, e.g. myPower 0 under MATCHED still shows
        // BattlePower.of(id).
        long worth = strength == Strength.ORIGINAL || status.myPower() <= 0L
                ? Math.max(0L, BattlePower.of(id))
                : status.myPower();
        g.m_280488_(f_96547_, "BP " + Text.compact(worth), x + 180, y + 179, TEXT);
        String reward = Fighters.describeReward(id, Match.Kind.PVE_1V1, strength, difficulty);
        // The reward text is green only when the computed reward for this fighter, kind, strength
        // and difficulty is positive.
        boolean paid = Fighters.reward(id, Match.Kind.PVE_1V1, strength, difficulty) > 0;
        g.m_280488_(f_96547_, reward, x + WIDTH - 5 - f_96547_.m_92895_(reward), y + 179, paid ? GREEN : DIM);

        g.m_280488_(f_96547_, "Stats", x + 177, y + 193, DIM);
        g.m_280488_(f_96547_, "Difficulty", x + 177, y + 209, DIM);
        g.m_280137_(f_96547_, Text.standing(status), x + 258, y + 224, DIM);

        // Drawn last so the widgets sit on top of the panel drawn above.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void panel(GuiGraphics g, int x, int y) {
        g.m_280509_(x - 1, y - 1, x + WIDTH + 1, y + HEIGHT + 1, 0xFF06080F);
        g.m_280024_(x, y, x + WIDTH, y + HEIGHT, 0xFF1A2036, 0xFF0D101E);
        g.m_280509_(x + 1, y + 1, x + WIDTH - 1, y + 2, 0xFF6E82B4);
        g.m_280509_(x + 1, y + 1, x + 2, y + HEIGHT - 1, 0xFF6E82B4);
        g.m_280024_(x + 2, y + 2, x + WIDTH - 2, y + 20, 0xFFC86414, 0xFF6E2D08);
        g.m_280509_(x + 4, y + 21, x + WIDTH - 4, y + 22, GOLD);
        g.m_280653_(f_96547_, f_96539_, x + WIDTH / 2, y + 7, GOLD);
    }

    private static void box(GuiGraphics g, int x0, int y0, int x1, int y1) {
        g.m_280509_(x0, y0, x1, y1, 0xFF06080F);
        g.m_280024_(x0 + 1, y0 + 1, x1 - 1, y1 - 1, 0xFF0A0C16, 0xFF12182C);
        g.m_280509_(x0 + 1, y1 - 2, x1 - 1, y1 - 1, 0xFF283250);
        // Bottom 24 px fade from fully transparent to a translucent blue.
        g.m_280024_(x0 + 1, y1 - 24, x1 - 1, y1 - 2, 0x00000000, 0x662E4270);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        // Both closing paths release the preview and the portraits before the superclass runs.
        preview.close();
        portraits.release();
        super.m_7379_();
    }

    @Override
    public void m_7861_() {
        preview.close();
        portraits.release();
        super.m_7861_();
    }
}
