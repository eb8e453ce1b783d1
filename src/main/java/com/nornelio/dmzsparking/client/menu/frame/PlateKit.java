package com.nornelio.dmzsparking.client.menu.frame;

import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.SlantButton;
import com.nornelio.dmzsparking.menu.AlliesFit;
import com.nornelio.dmzsparking.menu.FrameRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/**
 * Shared drawing helpers for the roster's plates: title bands, kickers,
 * key-value rows, wrapped lines and list rows.
 *
 * <p>The line helpers do not clip; clipping is the caller's.
 */
public final class PlateKit {
  private PlateKit() {}

  /** Row pitch. */
  public static final int ROW_PITCH = 14;

  /** One content row's height. */
  public static final int ROW_H = 13;

  /** Where a side plate's details start, below its top edge. */
  public static final int CONTENT = 26;

  public static final int DETAIL_WIDEN = 20;

  /** Height of a row's foot buttons. */
  public static final int FOOT_BUTTON = 12;

  /** One scroll step. */
  public static final int SCROLL_STEP = 16;


  /**
   * The detail plate, as laid out by {@link AlliesFit}.
   */
  public static FrameRules.Box detail(FrameRules.Plates p) {
    return AlliesFit.detail(p);
  }

  /** Whether a title fits a side plate's band without being shortened. */
  public static boolean titleFits(Font font, FrameRules.Box b, Component title) {
    // This room must stay equal to the one side() passes to fitted(), or this check and the drawn
    // band disagree.
    return font.m_92852_(title) <= b.w() - CONTENT - 24;
  }

  /**
   * Dresses a side plate: plate and title band. Returns the y where details start.
   */
  public static float side(GuiGraphics g, Font font, FrameRules.Box b, Component title, int colour) {
    MenuPaint.plate(g, b.x(), b.y(), b.w(), b.h(), 200, true);
    // The title is shortened to fit inside the plate rather than overflowing it.
    MenuPaint.band(g, font, b.x() + b.w() / 2.0F, b.y() + 6,
        MenuPaint.lit("").m_7220_(fitted(font, title, b.w() - CONTENT - 24)), colour,
        b.x() + 8, b.right() - 8);
    // This matches CONTENT below the top edge.
    return b.y() + 26;
  }

  /** {@link MenuPaint#fit} returns a sequence, which the band cannot draw as
      text; write what fits back out as a component. */
  private static Component fitted(Font font, Component title, int room) {
    // A title that fits is returned as it is, which keeps its styling. A shortened one is rebuilt
    // from bare code points and loses its styles.
    if (font.m_92852_(title) <= room) {
      return title;
    }
    StringBuilder out = new StringBuilder();
    // Returning true keeps the visitor going through every fitted character.
    MenuPaint.fit(font, title, room).m_13731_((i, s, cp) -> { out.appendCodePoint(cp); return true; });
    return MenuPaint.lit(out.toString());
  }

  /** A section kicker, fitted to {@code room}. */
  public static void kicker(GuiGraphics g, Font font, Component text, float x, float y, int room) {
    // The room is given in drawn pixels, and dividing by the 0.75 draw scale turns it into font
    // pixels for fit().
    MenuPaint.text(g, font, MenuPaint.fit(font, text, Math.round(room / 0.75F)),
        x, y, 0xFFF5B22E, false, 0.75F);
  }

  /** A small chip framed and lettered in {@code colour}. Returns the x after it. */
  public static float chip(GuiGraphics g, Font font, Component text, float x, float y, int colour) {
    // The text at 0.65 scale plus 4 pixels of padding each side. A 40 pixel text gives 34, and the
    // next chip starts 37 further right.
    float w = font.m_92852_(text) * 0.65F + 8;
    MenuPaint.panel(g, x, y, w, 9, 2, MenuPaint.withAlpha(0xFF181E34, 230),
        MenuPaint.withAlpha(0xFF0C0F1C, 230), colour, 0.75F);
    MenuPaint.text(g, font, text, x + 4, y + 1.5F, colour, false, 0.65F);
    return x + w + 3;
  }

  /** A row with the key left and the value right. Returns the y after it. */
  public static float kv(GuiGraphics g, Font font, Component key, Component value, float x, float y,
      float w, int keyColour, int valueColour, float scale) {
    float kw = font.m_92852_(key) * scale;
    MenuPaint.text(g, font, key, x, y, keyColour, false, scale);
    // The value's room is what the key leaves minus a 6 pixel gap. The floor of 10 keeps the room
    // positive even when the key fills the row.
    FormattedCharSequence v = MenuPaint.fit(font, value, Math.max(10, Math.round((w - kw - 6) / scale)));
    MenuPaint.text(g, font, v, x + w - font.m_92724_(v) * scale, y, valueColour, false, scale);
    // This fixed 10 pixel advance matches the height Lines.kv reports.
    return y + 10;
  }

  /** A wrapped paragraph at a chosen scale; returns the y after it. */
  public static float para(GuiGraphics g, Font font, Component text, float x, float y, float w,
      int colour, float scale, float lineH) {
    for (FormattedCharSequence line : MenuPaint.wrap(font, text, Math.max(10, Math.round(w / scale)))) {
      MenuPaint.text(g, font, line, x, y, colour, false, scale);
      y += lineH;
    }
    return y;
  }

  /** How many lines {@link #para} would take for the same width and scale.
      The width is in drawn pixels, so both break at the same words. */
  public static int lines(Font font, Component text, float wPx, float scale) {
    // This must use the same width formula as para() so the line counts agree.
    return MenuPaint.wrap(font, text, Math.max(10, Math.round(wPx / scale))).size();
  }

  /** A narrow vertical scrollbar; drawn only when not everything is shown. */
  public static void scrollbar(GuiGraphics g, float x, float y, float h, int top, int vis, int total) {
    // Returning early here also guarantees that total - vis is positive where it is used as a
    // divisor below.
    if (total <= vis || vis <= 0) {
      return;
    }
    MenuPaint.rect(g, x, y, 2, h, 0x78000000);
    // The thumb is at least 10 pixels high. With h=100, vis=20, total=80 it is 25, and top 0..60
    // maps its y onto y..y+75.
    float th = Math.max(10, h * vis / total);
    float ty = y + (h - th) * top / (total - vis);
    MenuPaint.rect(g, x, ty, 2, th, 0xFF465270);
  }

  /** Small up and down marks showing more content above or below. */
  public static void arrows(GuiGraphics g, Font font, float x, float top, float bottom,
      boolean canUp, boolean canDown) {
    if (canUp) {
      MenuPaint.text(g, font, MenuPaint.lit("^"), x, top, 0xFFF5C850, false, 0.8F);
    }
    if (canDown) {
      MenuPaint.text(g, font, MenuPaint.lit("v"), x, bottom - 7, 0xFFF5C850, false, 0.8F);
    }
  }

  /** A small label plate centred on {@code cx}. */
  public static void figureLabel(GuiGraphics g, Font font, Component text, float cx, float y) {
    float w = font.m_92852_(text) * 0.75F + 14;
    MenuPaint.panel(g, cx - w / 2.0F, y, w, 10, 2.5F, MenuPaint.withAlpha(0xFF181E34, 220),
        MenuPaint.withAlpha(0xFF0C0F1C, 220), 0xFF465270, 0.75F);
    MenuPaint.text(g, font, text, cx - font.m_92852_(text) * 0.75F / 2.0F, y + 1.5F,
        0xFFCDD4E4, false, 0.75F);
  }

  /** A slanted button with the label drawn at {@code scale}. */
  public static SlantButton button(int x, int y, int w, int h, Component label, SlantButton.Look look,
      Runnable press, float scale) {
    return new SlantButton(x, y, w, h, 3.0F, label, look, null, press).scale(scale);
  }

  /** The width a button needs for its label at {@code scale}. */
  public static int widthFor(Component label, float scale) {
    return Math.round(Minecraft.m_91087_().f_91062_.m_92852_(label) * scale) + 16;
  }

  public static int[] cells(int x, int w, int of) {
    return AlliesFit.cells(x, w, of);
  }

  /** The parts joined with commas. */
  public static Component join(List<Component> parts) {
    // An empty list gives an empty component.
    MutableComponent out = MenuPaint.lit("");
    for (int i = 0; i < parts.size(); i++) {
      if (i > 0) {
        out.m_7220_(MenuPaint.lit(", "));
      }
      out.m_7220_(parts.get(i));
    }
    return out;
  }

  public static int rows(float top, float bottom) {
    return AlliesFit.rows(top, bottom);
  }

  /** A list row: a name on the left and an optional value right-aligned. */
  public static class Row extends SlantButton {
    private final Component name;
    private final Component value;
    private final int nameColour;
    private final int valueColour;
    private final boolean chosen;
    private final float textScale;

    public Row(int x, int y, int w, Component name, int nameColour,
        Component value, int valueColour, boolean chosen,
        float textScale, Runnable onPress) {
      // The label is empty because this row draws its own name and value, and narration builds its
      // text separately.
      super(x, y, w, ROW_H, 2.5F, Component.m_237119_(),
          chosen ? Look.PAGE_CHOSEN : Look.PAGE, null, onPress);
      this.name = name;
      this.value = value;
      this.nameColour = nameColour;
      this.valueColour = valueColour;
      this.chosen = chosen;
      this.textScale = textScale;
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
      float x = m_252754_();
      float y = m_252907_();
      if (chosen) {
        MenuPaint.panel(g, x, y, this.f_93618_, this.f_93619_, 2.5F, 0xEC2A2414, 0xEC16120A, 0xFFF5C850, 0.75F);
      } else if (this.m_198029_()) {
        MenuPaint.rect(g, x + 1, y, this.f_93618_ - 2, this.f_93619_, MenuPaint.withAlpha(0xFF465270, 70));
      }
      Font font = Minecraft.m_91087_().f_91062_;
      // This centres one 8 pixel font line at textScale. With height 13 and scale 0.7 the offset
      // is 4.2.
      float ty = y + (this.f_93619_ - 8 * this.textScale) / 2.0F + 0.5F;
      // The value right-aligns, and the width it takes comes off the name's room.
      float vw = this.value == null ? 0 : font.m_92852_(this.value) * this.textScale * 0.9F;
      // The name's room is in font pixels: the row width less 8 pixels of padding, less the value
      // width and a 6 pixel gap when there is a value.
      int room = Math.round((this.f_93618_ - 8 - (vw > 0 ? vw + 6 : 0)) / this.textScale);
      // On a chosen row a muted name takes the highlight colour instead.
      int colour = chosen && this.nameColour == 0xFFCDD4E4 ? 0xFFF5C850 : this.nameColour;
      MenuPaint.text(g, font, MenuPaint.fit(font, this.name, room), x + 4, ty, colour, false, this.textScale);
      if (this.value != null) {
        MenuPaint.text(g, font, this.value, x + this.f_93618_ - 4 - vw, ty + 0.5F,
            this.valueColour, false, this.textScale * 0.9F);
      }
    }

    protected MutableComponent m_5646_() {
      // The name is copied before appending so the stored component is not changed by narration.
      return m_168799_(this.value == null ? this.name : this.name.m_6881_().m_130946_(" ").m_7220_(this.value));
    }
  }


  /**
   * A band of lines: kickers, key-value rows, wrapped paragraphs and gaps.
   * Coordinates are relative to the band's left edge; {@link #draw} places them.
   */
  public static final class Lines {
    private final Font font;
    private final float width;
    /** Each entry: its height in pixels, and the draw. */
    private final List<Part> all = new ArrayList<>();

    public Lines(Font font, float width) {
      this.font = font;
      this.width = width;
    }

    /** A section kicker, with a small gap above it when something precedes it. */
    public Lines kicker(Component text) {
      // No gap is added before a kicker that opens the band.
      if (!all.isEmpty()) {
        gap(2);
      }
      all.add(new Part() {
        public int height() { return 8; }
        public void draw(GuiGraphics g, Font font, float x, float y, float w) {
          PlateKit.kicker(g, font, text, x, y, Math.round(w));
        }
      });
      return this;
    }

    /** A key-value row with the value hard right. */
    public Lines kv(Component key, Component value, int keyColour, int valueColour) {
      all.add(new Part() {
        public int height() { return 10; }
        public void draw(GuiGraphics g, Font font, float x, float y, float w) {
          PlateKit.kv(g, font, key, value, x, y, w, keyColour, valueColour, 0.7F);
        }
      });
      return this;
    }

    /** A wrapped paragraph, in its own colour, at the given scale. */
    public Lines wrap(Component text, int colour, float scale) {
      // The line height is 10 × scale with a floor of 7: scale 0.6 gives 7 and 0.8 gives 8.
      int line = Math.max(7, Math.round(10 * scale));
      for (FormattedCharSequence l
          : MenuPaint.wrap(font, text, Math.max(10, Math.round(width / scale)))) {
        all.add(new Part() {
          public int height() { return line; }
          public void draw(GuiGraphics g, Font font, float x, float y, float w) {
            MenuPaint.text(g, font, l, x, y, colour, false, scale);
          }
        });
      }
      return this;
    }

    /** Empty space of the given height. */
    public Lines gap(int rows) {
      all.add(new Part() {
        public int height() { return rows; }
        public void draw(GuiGraphics g, Font font, float x, float y, float w) {
        }
      });
      return this;
    }

    /** Total height in pixels. */
    public int height() {
      int h = 0;
      for (Part p : all) {
        h += p.height();
      }
      return h;
    }

    /**
     * Draws the band scrolled by {@code first} pixels, stopping at the first part
     * that would end past {@code bottom}. Returns whether more remain below.
     */
    public boolean draw(GuiGraphics g, float x, float top, float bottom, int first) {
      // first is a scroll offset in pixels, and it moves the whole band up.
      float y = top - first;
      for (Part p : all) {
        // A part that would run past bottom stops the draw, and everything after it is treated as
        // still below. The 0.01 tolerance lets a part ending exactly on the edge still draw.
        if (y + p.height() > bottom + 0.01F) {
          return true;
        }
        // A part that starts above top is skipped whole, but it still advances y.
        if (y >= top - 0.01F) {
          p.draw(g, font, x, y, width);
        }
        y += p.height();
      }
      return false;
    }

    /** One part of a band: its height and how to draw it. */
    private interface Part {
      int height();

      void draw(GuiGraphics g, Font font, float x, float y, float w);
    }
  }
}
