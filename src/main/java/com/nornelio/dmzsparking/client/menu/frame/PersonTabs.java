package com.nornelio.dmzsparking.client.menu.frame;

import com.nornelio.dmzsparking.client.PersonOptions;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.SlantButton;
import com.nornelio.dmzsparking.companion.CompanionView;
import com.nornelio.dmzsparking.fighter.LivingWorldView;
import com.nornelio.dmzsparking.fighter.ProfileRules;
import com.nornelio.dmzsparking.menu.FrameRules;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/**
 * The person card's sections as a tab rail, with one section on screen at a time.
 *
 * <p>Each section opens with a {@code gui.dmzsparking.person.tab.<id>} title line;
 * the ids are read back out of the card. The chosen tab is kept in a static so it
 * survives a rebuild of the panel.
 */
final class PersonTabs {
  private PersonTabs() {}

  /** The extra tab id for orders. */
  static final String ORDERS = "orders";

  /** Label scale of a tab. */
  private static final float TAB_SCALE = 0.5F;
  /** Tabs per row before wrapping. */
  private static final int PER_ROW = 4;
  /** Row pitch of the rail. */
  private static final int TAB_PITCH = 12;
  private static final int TAB_H = 10;

  /** The tab being read now. */
  private static String chosen = "overview";


  /**
   * The tab ids, in the card's order, followed by the orders tab when asked for.
   */
  static List<String> tabs(LivingWorldView.CardPacket card, boolean orders) {
    List<String> out = new ArrayList<>();
    if (card != null) {
      for (int i = 0; i < card.lines().size(); i++) {
        String id = tabOf(card, i);
        if (id != null) {
          out.add(id);
        }
      }
    }
    if (orders) {
      out.add(ORDERS);
    }
    return out;
  }

  /** The tab id a section-heading line carries, else null. */
  private static String tabOf(LivingWorldView.CardPacket card, int line) {
    // Only title lines can open a tab, and titles() is read by the same index as lines(), so both
    // lists must be the same length.
    if (!card.titles().get(line)) {
      return null;
    }
    // A title that is not a translatable key, such as a literal name, is never a tab heading.
    if (!(card.lines().get(line).m_214077_() instanceof TranslatableContents t)) {
      return null;
    }
    String key = t.m_237508_();
    String prefix = "gui.dmzsparking.person.tab.";
    // For example "gui.dmzsparking.person.tab.forms" yields the tab id "forms".
    return key.startsWith(prefix) ? key.substring(prefix.length()) : null;
  }


  /** The tab on screen: the chosen one if it still exists, else the first. */
  static String shown(List<String> tabs) {
    // The chosen tab is static and may name a tab this card no longer has; the first tab stands in
    // for it then, and an empty list gives "".
    return tabs.contains(chosen) ? chosen : (tabs.isEmpty() ? "" : tabs.get(0));
  }

  static void choose(String tab) {
    // Nothing is checked here; shown() falls back to the first tab when this id is missing.
    chosen = tab;
  }

  /** The rail's height for a tab count. */
  static int height(int tabs) {
    // Rounds up to whole rows: 5 tabs make 2 rows, 2 × 12 = 24 pixels.
    return tabs <= 0 ? 0 : ((tabs + PER_ROW - 1) / PER_ROW) * TAB_PITCH;
  }

  /**
   * The tab rail, {@link #PER_ROW} tabs to a row; pressing a tab chooses it and
   * rebuilds.
   */
  static List<SlantButton> bar(int x, int y, int w, List<String> tabs, Runnable rebuild) {
    List<SlantButton> out = new ArrayList<>();
    String now = shown(tabs);
    for (int i = 0; i < tabs.size(); i++) {
      int row = i / PER_ROW;
      // The last row may be short, and its tabs share the full width among themselves: with 6
      // tabs, row 1 holds 2 tabs.
      int inRow = Math.min(PER_ROW, tabs.size() - row * PER_ROW);
      int[] c = PlateKit.cells(x, w, inRow);
      String id = tabs.get(i);
      boolean on = id.equals(now);
      // The cells from cells() are read as x positions at 0..inRow-1 and as the cell width at
      // index inRow.
      out.add(PlateKit.button(c[i % PER_ROW], y + row * TAB_PITCH, c[inRow], TAB_H,
          MenuPaint.tr("gui.dmzsparking.person.tab." + id),
          on ? SlantButton.Look.PRIMARY : SlantButton.Look.ACTION,
          () -> { choose(id); rebuild.run(); }, TAB_SCALE));
    }
    return out;
  }

  /** Adds one tab's own lines — the section only. */
  static void fill(PlateKit.Lines lines, LivingWorldView.CardPacket card, String tab) {
    if (card == null) {
      return;
    }
    // Lines before the first tab heading belong to no tab and are never added.
    boolean in = false;
    boolean seen = false;
    for (int i = 0; i < card.lines().size(); i++) {
      String id = tabOf(card, i);
      if (id != null) {
        in = id.equals(tab);
        seen |= in;
      } else if (in) {
        // A title that is not a tab heading becomes a kicker inside the current section.
        if (card.titles().get(i)) {
          lines.kicker(card.lines().get(i));
        } else {
          lines.wrap(card.lines().get(i), 0xFFCDD4E4, 0.6F);
        }
      }
    }
    // A locked full power explains itself under the Forms section.
    if (seen && "forms".equals(tab) && card.fullPower() == 2) {
      lines.gap(3).wrap(card.fullPowerWhy(), 0xFFFF6054, 0.6F);
    }
  }

  /** The full-power button: live when open, a dead plate when locked, and null
      when the card offers none. */
  static SlantButton fullPower(int x, int y, int w, LivingWorldView.CardPacket card, Consumer<String> send) {
    // The fullPower() code reads as 0 for no button, 1 for open, and any other value for a locked
    // dead plate.
    if (card == null || card.fullPower() == 0) {
      return null;
    }
    boolean open = card.fullPower() == 1;
    return PlateKit.button(x, y, w, 12, MenuPaint.tr("gui.dmzsparking.person.action.full_power"),
        open ? SlantButton.Look.PRIMARY : SlantButton.Look.DEAD,
        open ? () -> send.accept("dmzsparking fighters person " + CompanionView.quoted(card.key())
            + " full_power") : () -> {},
        0.6F);
  }

  /**
   * The person plate: a dark card, a badged name, a sub line, a rule, and the
   * power level.
   */
  static void plate(GuiGraphics g, Font font, FrameRules.Box t, Component name, String badge,
      Component sub, Component power) {
    MenuPaint.plate(g, t.x(), t.y(), t.w(), t.h(), 200, true);

    // The badge is measured first so the name and badge centre together.
    ProfileRules.Badge b = ProfileRules.Badge.of(badge);
    Component mark = Component.m_237113_(b.mark).m_130940_(b.colour);
    float markW = font.m_92852_(mark) + 3;
    // The room is cut by the badge width and a 16 pixel margin, then divided by the 1.1 draw scale
    // because fit() measures at font size. With w=120 and markW=10 that gives round(94/1.1) = 85.
    FormattedCharSequence n = MenuPaint.fit(font, name, Math.round((t.w() - 16 - markW) / 1.1F));
    float nameW = font.m_92724_(n) * 1.1F;
    // The badge width stays reserved even when badges are hidden, so the name sits in the same
    // place either way.
    float nx = t.x() + (t.w() - nameW - markW) / 2.0F;
    if (PersonOptions.badges()) {
      MenuPaint.text(g, font, mark, nx, t.y() + 5, 0xFFFFFFFF, true);
    }
    MenuPaint.text(g, font, n, nx + markW, t.y() + 4, 0xFFF5C850, true, 1.1F);

    // The room is divided by 0.7 because the sub line is drawn at 0.7 scale.
    FormattedCharSequence line = MenuPaint.fit(font, MenuPaint.inFont(sub), Math.round((t.w() - 16) / 0.7F));
    MenuPaint.text(g, font, line, t.x() + (t.w() - font.m_92724_(line) * 0.7F) / 2.0F,
        t.y() + 15, 0xFFCDD4E4, false, 0.7F);

    MenuPaint.rect(g, t.x() + 8, t.y() + 24, t.w() - 16, 1, 0xFF465270);
    MenuPaint.text(g, font, MenuPaint.tr("gui.dmzsparking.frame.stats.power_level"),
        t.x() + 8, t.y() + 31, 0xFFF5B22E, false, 0.7F);

    // The power value, right-aligned at a larger scale.
    Component value = MenuPaint.inFont(power);
    // The width is scaled by 1.25 to match the draw scale, so the value ends 8 pixels inside the
    // right edge.
    float vw = font.m_92852_(value) * 1.25F;
    MenuPaint.text(g, font, value, t.right() - 8 - vw, t.y() + 28, 0xFFF5C850, true, 1.25F);
  }
}
