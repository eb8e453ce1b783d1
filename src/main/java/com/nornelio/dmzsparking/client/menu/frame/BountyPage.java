/*
 * Shows the bounty board held by Bounties. Poster and rematch rows sit on the left plate, and the
 * picked row's details and action buttons sit on the right. The centre shows the picked foe's
 * model, or the player when nothing is picked. The constructor asks for the board, initPage builds
 * buttons from Bounties.shown(), and every press goes through ask, which sends an action code and
 * then blocks further asks for WAIT_TICKS ticks that tickPage counts down. The picked string,
 * "p:zone|foe" or "r:foe", is parsed again by stateOf, renderContent and rightPlate, and signature
 * folds it in with the board object and whether a wait is running.
 */
package com.nornelio.dmzsparking.client.menu.frame;

import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.SlantButton;
import com.nornelio.dmzsparking.menu.FrameRules;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * The bounty board: posters on the left, rematches below them, the picked row
 * read in full on the right.
 */
public final class BountyPage extends MenuFrame {

    /** Lang key prefix for this page. */
    private static final String K = "gui.dmzsparking.frame.bounties.";

    /** Ticks to wait out before asking again: the answer is not there yet. */
    private static final int WAIT_TICKS = 30;

    /** The row picked, as it was drawn: prefixed p: for a bounty, r: for a rematch. */
    private String picked;
    /**
     * Ticks left before ask will send again; zero means idle, and any other value greys out the
     * right-plate action buttons built in initPage.
     */
    private int waiting;
    /** The foe figure shown in the centre, and whose it is. */
    private net.minecraft.world.entity.LivingEntity figure;
    /**
     * The foe id the cached figure was built for, kept even when building failed so figure does
     * not rebuild it on every frame.
     */
    private String figureOf;

    /** Space a band heading takes above the lines below it. */
    static final int BAND = 14;

    /**
     * Sends action 0 with an empty argument as soon as the page is made, so the board may still be
     * missing on the first initPage.
     */
    public BountyPage() {
        super(FrameRules.Page.BOUNTIES);
        // Ask for the board on arrival.
        com.nornelio.dmzsparking.openworld.Bounties.ask(0, "");
    }
    protected boolean hasCenterModel() {
        return true;
    }

    @Override
    protected void initPage() {
        var v = com.nornelio.dmzsparking.openworld.Bounties.shown();
        FrameRules.Box l = plates().left();
        final int x = l.x() + 8;
        final int w = l.w() - 16;
        float y = l.y() + 20;
        // With no board yet there are neither rows nor right-plate buttons; leftPlate shows the
        // asking line instead.
        if (v == null) {
            return;
        }
        // One row per 15 units of plate height after 80 units of chrome, never fewer than 2; a
        // 200-high plate gives (200-80)/15 = 8 rows. leftPlate repeats this formula so its band
        // lines up with these rows.
        final int room = Math.max(2, (l.h() - 80) / 15);
        int shown = 0;
        // A poster reads "zone|foe|state": the key is everything before the last bar, and the foe
        // is the part of the key after its first bar.
        for (String p : v.posters()) {
            if (shown++ >= room) {
                break;
            }
            String key = p.substring(0, p.lastIndexOf('|'));
            String state = p.substring(p.lastIndexOf('|') + 1);
            row(x, Math.round(y), w, "p:" + key, foeName(key.substring(key.indexOf('|') + 1)), state);
            y += 15;
        }
        // Rematch rows start one band height plus 2 below the rematches heading, which rematchBand
        // places under the poster rows.
        y = rematchBand(l.y(), v.posters().size(), room) + BAND + 2;
        // Shown in reverse of the board's order.
        final java.util.List<String> rematches = new java.util.ArrayList<>(v.rematches());
        java.util.Collections.reverse(rematches);
        // The counter shown carries over from the poster loop, so room caps both lists together:
        // with room 4 and 3 posters, only one rematch row is built.
        for (String r : rematches) {
            if (shown++ >= room) {
                break;
            }
            final String foe = r.substring(0, r.lastIndexOf('|'));
            row(x, Math.round(y), w, "r:" + foe, foeName(foe), r.substring(r.lastIndexOf('|') + 1));
            y += 15;
        }

        // The pick survives rebuilds, so its buttons are remade from the fresh board each time. A
        // pick no longer on the board reads as "gone", which leaves accept, decline and fight
        // dead.
        if (picked != null) {
            FrameRules.Box rb = plates().right();
            int bx = rb.x() + 8;
            int bw = rb.w() - 16;
            int by = rb.bottom() - 54;
            String state = stateOf(v, picked);
            boolean idle = waiting == 0;
            if (picked.startsWith("p:")) {
                String key = picked.substring(2);
                if ("active".equals(state)) {
                    // An active bounty offers only abandon, and action 3 takes no key because it
                    // needs no row id.
                    button(bx, by, bw, K + "abandon", SlantButton.Look.ACTION, idle,
                            () -> ask(3, ""));
                } else {
                    button(bx, by, bw, K + "accept", SlantButton.Look.PRIMARY, idle && "open".equals(state),
                            () -> ask(1, key));
                    button(bx, by + 16, bw, K + "decline", SlantButton.Look.ACTION, idle && "open".equals(state),
                            () -> ask(2, key));
                }
            } else {
                final String foe = picked.substring(2);
                // Fight also needs rematches left on the board: with rematchesLeft 0 it stays dead
                // even for an open row.
                button(bx, by, bw, K + "fight", SlantButton.Look.PRIMARY,
                        idle && "open".equals(state) && v.rematchesLeft() > 0, () -> ask(4, foe));
            }
            // Back is always live, even while waiting, because it only clears the local pick.
            button(bx, by + 32, bw, K + "back", SlantButton.Look.ACTION, true, () -> picked = null);
        }
    }

    /**
     * Labels a row with the foe's name, two spaces and the translated state, and pressing it
     * stores the id as the pick. The picked row is drawn in the PRIMARY look.
     */
    private void row(int x, int y, int w, String id, Component name, String state) {
        var b = left(new SlantButton(x, y, w, 13, 3f,
                name.m_6881_().m_7220_(MenuPaint.lit("  ")).m_7220_(MenuPaint.tr(K + "state." + state)),
                id.equals(picked) ? SlantButton.Look.PRIMARY : SlantButton.Look.ACTION,
                null, () -> picked = id).scale(0.75f));
        // Finished and declined rows take the DEAD look unless picked, and f_93623_ is then set to
        // true.
        if ("done".equals(state) || "declined".equals(state)) {
            b.look(id.equals(picked) ? SlantButton.Look.PRIMARY : SlantButton.Look.DEAD);
            b.f_93623_ = true;
        }
    }

    /** A right-plate button, wired to an ask. */
    private void button(int x, int y, int w, String key, SlantButton.Look look, boolean open, Runnable press) {
        var b = right(new SlantButton(x, y, w, 14, 3f, MenuPaint.tr(key), look, null, press).scale(0.85f));
        if (!open) {
            b.look(SlantButton.Look.DEAD);
        }
    }

    /**
     * A second press inside the wait is dropped silently instead of queued. Codes used here: 1
     * accept, 2 decline, 3 abandon, 4 fight.
     */
    private void ask(int action, String arg) {
        if (waiting > 0) {
            return;
        }
        waiting = WAIT_TICKS;
        com.nornelio.dmzsparking.openworld.Bounties.ask(action, arg);
    }

    @Override
    protected Object signature() {
        // The identity of the board object stands for its contents, so a new board received, a
        // changed pick, or a wait starting or ending each give a different string.
        return System.identityHashCode(com.nornelio.dmzsparking.openworld.Bounties.shown()) + "|" + picked
                + "|" + (waiting > 0);
    }

    @Override
    protected void tickPage() {
        if (waiting > 0) {
            waiting--;
        }
        if (figure != null) {
            // Advances the figure's f_19797_ counter once per page tick while a foe model is
            // shown.
            figure.f_19797_++;
        }
    }

    @Override
    public void m_7861_() {
        // After the parent's handling, the foe figure is released so the built entity is not kept.
        super.m_7861_();
        dropFigure();
    }

    /**
     * Looks the id up as an entity type and uses that type's name; an id matching no type shows as
     * "?".
     */
    static Component foeName(String id) {
        return EntityType.m_20632_(id)
                .map(net.minecraft.world.entity.EntityType::m_20676_).orElse(MenuPaint.lit("?"));
    }

    /** The state the board says a row is in, for the right plate to read. */
    static String stateOf(com.nornelio.dmzsparking.openworld.Bounties.BoardView v, String id) {
        // A row matches only when its text starts with the id plus a bar and that bar is its last
        // one. So "r:zombie" reads "open" from "zombie|open", and the method answers "gone" when
        // no row matches.
        java.util.List<String> list = id.startsWith("p:") ? v.posters() : v.rematches();
        String want = id.substring(2) + "|";
        for (String s : list) {
            if (s.startsWith(want) && s.lastIndexOf('|') == want.length() - 1) {
                return s.substring(want.length());
            }
        }
        return "gone";
    }

    /** Milliseconds for one full side-to-side sway of the figure. */
    private static final float SCAN_PERIOD_MS = 8000f;

    /**
     * Returns the cached model when the same foe is asked for again; otherwise it releases the old
     * model and builds a new one.
     */
    private net.minecraft.world.entity.LivingEntity figure(String foe) {
        if (foe.equals(figureOf)) {
            return figure;
        }
        dropFigure();
        figureOf = foe;
        var mc = Minecraft.m_91087_();
        try {
            // With mc.f_91073_ null, or an id that names no type, there is no entity, and a built
            // entity that is not living is not kept either.
            Entity e = mc.f_91073_ == null ? null : EntityType.m_20632_(foe)
                    .map(t -> t.m_20615_(mc.f_91073_)).orElse(null);
            figure = (e instanceof net.minecraft.world.entity.LivingEntity l) ? l : null;
        } catch (RuntimeException cannotBuild) {
            // Building the entity can fail; fall back to no figure.
            com.nornelio.dmzsparking.DMZSparking.LOGGER.debug(
                    "[Menu] bounties: no figure for {}", foe, cannotBuild);
            figure = null;
        }
        return figure;
    }

    /**
     * Calls m_146870_ on the built entity before forgetting it, and clears figureOf so the next
     * call to figure builds afresh.
     */
    private void dropFigure() {
        if (figure != null) {
            figure.m_146870_();
        }
        figure = null;
        figureOf = null;
    }

    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        FrameRules.Plates p = plates();
        var v = com.nornelio.dmzsparking.openworld.Bounties.shown();

        // The figure stands on the floor above the bottom bar.
        int floorY = getUiHeight() - 50 - 6;
        if (picked != null && v != null) {
            // A poster id carries zone and foe, so the foe starts after the first bar; a rematch
            // id is just the foe after its two-character prefix.
            String foe = picked.substring(picked.startsWith("p:") ? picked.indexOf('|') + 1 : 2);
            var scan = figure(foe);
            if (scan != null) {
                // The foe sways between 190 and 240 degrees.
                double t = (System.currentTimeMillis() % (long) SCAN_PERIOD_MS) / (double) SCAN_PERIOD_MS;
                // t runs from 0 to 1 every 8 seconds, so sin(2πt)·25 swings the yaw 25 degrees
                // either side of 215.
                com.nornelio.dmzsparking.client.FighterModels.face(scan,
                        215f + (float) (Math.sin(t * Math.PI * 2) * 25.0));
                // The stage is the space between the plates.
                int ih = p.right().x() - p.left().right() - 20;
                int ishv = floorY - p.top().bottom() - 10;
                // The scale is chosen to fit the stage width and the height between the floor and
                // the top plate.
                int sc = com.nornelio.dmzsparking.arena.v2.client.PreviewScalePolicy.scale(
                        com.nornelio.dmzsparking.arena.v2.client.PreviewScalePolicy.Kind.NORMAL,
                        scan, ih, ishv);
                try {
                    net.minecraft.client.gui.screens.inventory.InventoryScreen
                            .m_280432_(graphics, this.getUiWidth() / 2, floorY, sc,
                                    new org.joml.Quaternionf().rotateZ(
                                            (float) Math.PI), null, scan);
                } catch (RuntimeException cannotDraw) {
                    // A model that cannot be drawn is dropped rather than crashing the screen.
                    dropFigure();
                }
            }
        } else {
            // Full size is 75 when 135 units fit under the top plate; with 100 units free,
            // 75·100/135 rounds to 56.
            int scale = Math.round(75f * Math.min(1f, (floorY - p.top().bottom() - 6) / 135f));
            renderPlayer(graphics, this.getUiWidth() / 2, floorY, scale, mouseX, mouseY, partialTick);
        }

        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(leftOffset(partialTick), 0, 0);
        leftPlate(graphics, p.left(), v);
        graphics.m_280168_().m_85849_();

        // The right plate shows only while a row is picked.
        if (picked != null && v != null) {
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(rightOffset(partialTick), 0, 0);
            rightPlate(graphics, p.right(), v);
            graphics.m_280168_().m_85849_();
        }
    }

    /** The lists: bounties, rematches below them, the week at the foot. */
    private void leftPlate(GuiGraphics g, FrameRules.Box l, com.nornelio.dmzsparking.openworld.Bounties.BoardView v) {
        MenuPaint.plate(g, l.x(), l.y(), l.w(), l.h(), 200, true);
        float x0 = l.x() + 8;
        float x1 = l.right() - 8;
        float cx = l.x() + l.w() / 2f;
        int max = Math.round((l.w() - 16) / 0.65f);
        MenuPaint.band(g, this.f_96547_, cx, l.y() + 6, MenuPaint.tr(K + "title"),
                0xFFF5C850, x0, x1);
        // Returns before the lists and the weekly foot, since all of them need the board.
        if (v == null) {
            lines(g, MenuPaint.tr(K + "asking"), x0, l.y() + 22, max, 0xFF969EB0, 2);
            return;
        }
        if (v.posters().isEmpty()) {
            lines(g, MenuPaint.tr(K + "no_posters"), x0, l.y() + 22, max, 0xFF969EB0, 2);
        }
        // The rematches band sits below as many posters as the plate has room for.
        int room = Math.max(2, (l.h() - 80) / 15);
        // Uses the same room as initPage, so the heading lands exactly above the first rematch
        // button.
        float rematchBand = rematchBand(l.y(), v.posters().size(), room);
        MenuPaint.band(g, this.f_96547_, cx, rematchBand,
                MenuPaint.tr(K + "rematches", v.rematchesLeft()), 0xFFF5C850, x0, x1);
        if (v.rematches().isEmpty()) {
            lines(g, MenuPaint.tr(K + "no_rematches"), x0, rematchBand + BAND + 2, max,
                    0xFF969EB0, 2);
        }

        // The weekly challenge at the foot.
        float foot = l.bottom() - 24;
        MenuPaint.rect(g, x0, foot - 3, l.w() - 16, 1f, 0xFF465270);
        Component week = v.weekKind().isEmpty()
                ? MenuPaint.tr(K + "week.none")
                : MenuPaint.tr(K + "week", MenuPaint.tr(
                                "message.dmzsparking.openworld.weekly.kind." + v.weekKind()),
                        v.weekProgress(), v.weekTarget(), v.weekMine());
        float y = lines(g, week, x0, foot, max, 0xFFCDD4E4, 2);
        // A refusal from the board takes the line under the weekly text, ahead of the waiting
        // notice.
        if (!v.refused().isEmpty()) {
            lines(g, MenuPaint.tr(K + "refused." + v.refused()), x0, y, max, 0xFFFF6054, 1);
        } else if (waiting > 0) {
            lines(g, MenuPaint.tr(K + "waiting"), x0, y, max, 0xFF969EB0, 1);
        }
    }

    /** The picked row read in full: where, strength, pay, how and state. */
    private void rightPlate(GuiGraphics g, FrameRules.Box r, com.nornelio.dmzsparking.openworld.Bounties.BoardView v) {
        MenuPaint.plate(g, r.x(), r.y(), r.w(), r.h(), 200, true);
        float x0 = r.x() + 8;
        float x1 = r.right() - 8;
        float cx = r.x() + r.w() / 2f;
        int max = Math.round((r.w() - 16) / 0.65f);
        // Bounties get a red heading and rematches a gold one; the foe is parsed the same way as
        // in renderContent.
        boolean poster = picked.startsWith("p:");
        String foe = poster ? picked.substring(picked.indexOf('|') + 1) : picked.substring(2);
        MenuPaint.band(g, this.f_96547_, cx, r.y() + 6, foeName(foe),
                poster ? 0xFFFF6054 : 0xFFF5C850, x0, x1);

        float y = r.y() + 22;
        if (poster) {
            // The zone is the part of a poster id between "p:" and the first bar.
            String zone = picked.substring(2, picked.indexOf('|'));
            y = lines(g, MenuPaint.tr(K + "where", com.nornelio.dmzsparking.openworld.Zones.name(zone)),
                    x0, y, max, 0xFFCDD4E4, 2);
            // Where the mark was seen, when the board knows it.
            String where = v.whereOf(zone);
            if (!where.isEmpty()) {
                y = lines(g, com.nornelio.dmzsparking.openworld.Bounties.whereLine(where),
                        x0, y, max, 0xFFECECEC, 2);
            }
        } else {
            y = lines(g, MenuPaint.tr(K + "rematch_where"), x0, y, max, 0xFFCDD4E4, 2);
        }
        // Strength is the same line for a bounty and a rematch.
        y = lines(g, MenuPaint.tr(K + "strength", v.level()), x0, y + 3, max, 0xFFECECEC, 2);
        y = lines(g, MenuPaint.tr(K + "pay", MenuPaint.number(
                poster ? v.bountyMinutes() : v.rematchMinutes())), x0, y + 3, max, 0xFFF5C850, 2);
        // The explanation gets up to four lines, more than the other lines, which stop at two.
        y = lines(g, MenuPaint.tr(K + (poster ? "how" : "rematch_how")), x0, y + 3, max, 0xFF969EB0, 4);
        lines(g, MenuPaint.tr(K + "state_line", MenuPaint.tr(K + "state." + stateOf(v, picked))),
                x0, y + 3, max, 0xFFCDD4E4, 1);
    }

    /**
     * Where the rematches band lies, in panel units: drawn after the posters or
     * after as many of them as a small plate can show.
     */
    static float rematchBand(int top, int posters, int room) {
        // Room is always kept for at least one row, so the no-posters line fits. With top 10: 0
        // posters gives 10+20+15+2 = 47, and 5 posters with room 3 gives 10+20+45+2 = 77.
        final int inset = 20, rowH = 15;
        int shown = Math.max(1, Math.min(room, posters));
        return top + inset + shown * rowH + 2;
    }

    /**
     * Wraps the text to max units, which is unscaled width because the text is drawn at 0.65. It
     * draws at most the given number of lines, 7.5 apart, and returns the y below the last line
     * drawn, so callers can chain one block under another.
     */
    private float lines(GuiGraphics g, Component text, float x, float y, int max, int colour, int most) {
        List<FormattedCharSequence> split = MenuPaint.wrap(this.f_96547_, text, max);
        for (int i = 0; i < Math.min(most, split.size()); i++) {
            MenuPaint.text(g, this.f_96547_, split.get(i), x, y, colour, false, 0.65f);
            y += 7.5f;
        }
        return y;
    }

}
