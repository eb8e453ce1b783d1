/*
 * Edits a companion's look, or only the player's hair when the offer's mode is 1. Each row's "<"
 * and ">" buttons change one index (race, gender, style, temperament or a slot in `at`) and then
 * call `refresh`. `refresh` clamps those indices, turns them into `parts` values, builds the
 * preview look and its refusal through `LookRecipe`, and poses a preview fighter. `m_88315_` must
 * step `y` exactly as `m_7856_` does so the labels line up with their buttons. `confirm` sends the
 * choices through `OwnWishes` only while nothing is refused.
 */
package com.nornelio.dmzsparking.client;

import com.dragonminez.client.gui.buttons.ColorSlider;
import com.dragonminez.client.util.ColorUtils;
import com.google.gson.JsonObject;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.arena.v2.client.PreviewScalePolicy;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.SlantButton;
import com.nornelio.dmzsparking.companion.OwnWishes;
import com.nornelio.dmzsparking.entity.SparkingEntities;
import com.nornelio.dmzsparking.fighter.FighterBody;
import com.nornelio.dmzsparking.fighter.FighterRules;
import com.nornelio.dmzsparking.fighter.LifeRules;
import com.nornelio.dmzsparking.fighter.LookRecipe;
import com.nornelio.dmzsparking.fighter.OwnCompanion;
import com.nornelio.dmzsparking.living.SaiyanLook;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;

import org.joml.Quaternionf;

/**
 * Editor for designing an own companion, or for restyling the player's hair when opened as a haircut.
 */
public final class OwnCompanionScreen extends Screen {
    /**
     * Preferred row height; init shrinks rows so the controls fit smaller windows.
     */
    private static final int ROW = 18;

    /**
     * Row spacing worked out in `m_7856_` and reused by `m_88315_`, so labels and buttons share
     * one layout.
     */
    private int rowH = ROW;

    /**
     * Width of the choices column; the sliders and the preview panel are placed to its right.
     */
    private static final int LEFT_W = 210;

    private final OwnWishes.Open offer;

    /**
     * True for mode 1, which hides the name, race, gender, style and temperament rows and shows
     * only the first two part rows.
     */
    private final boolean haircut;
    private final JsonObject data = LookRecipe.data();
    /**
     * The player's current look, when restyling hair.
     */
    private final SaiyanLook before;
    /**
     * Index into `LookRecipe.races()`; `style` and `temper` are indices into
     * `FighterRules.Style.values()` and `tempers()`.
     */
    private int race;
    private int style;
    private int temper;
    private boolean female;
    /**
     * Resolved value for each part, filled by `refresh` and sent on confirm.
     */
    private final int[] parts = new int[LookRecipe.PARTS.size()];
    /**
     * Chosen index into `choices(part)` for each part.
     */
    private final int[] at = new int[LookRecipe.PARTS.size()];
    /**
     * Offset added to the outfit value while the outfit sits on the mixed choice.
     */
    private int mixSeed;
    /**
     * Hair colour sliders, as hue, saturation and value.
     */
    private ColorSlider hue;
    private ColorSlider saturation;
    private ColorSlider value;
    /**
     * The chosen hair colour, or -1 until one is set.
     */
    private int hairRgb = -1;
    private EditBox name;
    /**
     * Holds the typed name so a rebuilt `EditBox` after a resize shows it again.
     */
    private String nameText = "";
    /**
     * Preview entity, made on the first `refresh` that has a level and discarded in `m_7861_`.
     */
    private FighterBody body;
    private SaiyanLook shown;
    /**
     * Suffix of the refusal message key. Null means confirm may proceed; "name" comes from
     * `confirm` and "outside" from a look that fails to build.
     */
    private String refusal;
    /**
     * The DragonMineZ screen this was opened over, restored on close.
     */
    private net.minecraft.client.gui.screens.Screen under;

    /**
     * Mode 1 loads the player's current look into `before`. A race missing from the list gives
     * `indexOf` -1, which `Math.max` turns into 0.
     */
    private OwnCompanionScreen(OwnWishes.Open offer) {
        super(Component.m_237115_(offer.mode() == 1
                ? "gui.dmzsparking.own.haircut" : "gui.dmzsparking.own.title"));
        this.offer = offer;
        this.haircut = offer.mode() == 1;
        this.before = haircut ? SaiyanLook.load(offer.look()) : null;
        int r = LookRecipe.races().indexOf(offer.race());
        this.race = Math.max(0, r);
    }

    public static void open(OwnWishes.Open offer) {
        Minecraft mc = Minecraft.m_91087_();
        OwnCompanionScreen editor = new OwnCompanionScreen(offer);
        /*
         * A creation opened from a DragonMineZ screen returns to that screen when closed.
         */
        if (!editor.haircut && mc.f_91080_ != null && mc.f_91080_.getClass().getName().startsWith("com.dragonminez.")) {
            editor.under = mc.f_91080_;
        }
        mc.m_91152_(editor);
    }

    /**
     * Goes back to `under`. When that is null (haircuts, or a screen not opened over DragonMineZ),
     * the editor simply closes.
     */
    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(under);
    }

    private String raceId() {
        return LookRecipe.races().get(race);
    }

    private FighterRules.Style styleOf() {
        return FighterRules.Style.values()[style];
    }

    /**
     * A fresh list of the temperaments the current style allows; it can be empty, so `temper` is
     * clamped in `refresh`.
     */
    private List<LifeRules.Temperament> tempers() {
        return new ArrayList<>(OwnCompanion.temperaments(styleOf()));
    }

    /**
     * Runs again on every resize and rebuilds all widgets from the saved fields.
     */
    @Override
    protected void m_7856_() {
        /*
         * Rows shrink to as little as 15px so every row fits in the window height.
         */
        rowH = Math.max(15, Math.min(ROW, (this.f_96544_ - 114) / ((haircut ? 0 : 5) + (haircut ? 2 : LookRecipe.PARTS.size()))));
        int x = 16;
        int y = 40;
        if (!haircut) {
            name = new EditBox(f_96547_, x + 90, y, 114, 14, Component.m_237115_("gui.dmzsparking.own.name"));
            name.m_94199_(16);
            name.m_94144_(nameText);
            // Typing only refreshes while the name is the refusal, so `LookRecipe.refusal` can
            // replace the name message.
            name.m_94151_(v -> {
                nameText = v;
                if ("name".equals(refusal)) refresh();
            });
            m_142416_(name);
            y += rowH;

            // `floorMod` wraps both ways: "<" on race 0 goes to the last race.
            row(x, y, () -> race = Math.floorMod(race - 1, LookRecipe.races().size()),
                    () -> race = Math.floorMod(race + 1, LookRecipe.races().size()));
            y += rowH;
            // With two genders, both buttons just toggle.
            row(x, y, () -> female = !female, () -> female = !female);
            y += rowH;
            row(x, y, () -> style = Math.floorMod(style - 1, FighterRules.Style.values().length),
                    () -> style = Math.floorMod(style + 1, FighterRules.Style.values().length));
            y += rowH;
            row(x, y, () -> temper = Math.floorMod(temper - 1, tempers().size()),
                    () -> temper = Math.floorMod(temper + 1, tempers().size()));
            y += rowH + 6;
        }
        // In haircut mode only parts 0 and 1 get rows.
        int count = haircut ? 2 : LookRecipe.PARTS.size();
        for (int i = 0; i < count; i++) {
            int p = i;
            row(x, y, () -> step(p, -1), () -> step(p, 1));
            y += rowH;
        }
        m_142416_(new SlantButton(x, y + 6, 100, 18, 5.0F, Component.m_237115_("gui.dmzsparking.own.random"), SlantButton.Look.ACTION, null, this::random).centred());

        int sx = LEFT_W + 40;
        int sw = Math.min(120, this.f_96543_ - LEFT_W - 60);
        // Saturation and value run 100 to 0 and start at 100. Each slider calls `slid`, which sets
        // the hair colour and refreshes.
        hue = m_142416_(new ColorSlider.Builder().position(sx, 42).size(sw, 10).range(0, 360).value(0).message(Component.m_237115_("gui.dragonminez.customization.hue")).gradient(ColorSlider.Gradient.HUE).onValueChange(v -> slid()).build());
        saturation = m_142416_(new ColorSlider.Builder().position(sx, 56).size(sw, 10).range(100, 0).value(100).message(Component.m_237115_("gui.dragonminez.customization.saturation")).gradient(ColorSlider.Gradient.SATURATION).onValueChange(v -> slid()).build());
        value = m_142416_(new ColorSlider.Builder().position(sx, 70).size(sw, 10).range(100, 0).value(100).message(Component.m_237115_("gui.dragonminez.customization.value")).gradient(ColorSlider.Gradient.VALUE).onValueChange(v -> slid()).build());
        // After a resize, puts the rebuilt sliders back on the colour already chosen.
        if (hairRgb >= 0) setColour(hairRgb);

        m_142416_(new SlantButton(f_96543_ - 16 - 150, f_96544_ - 30, 150, 20, 6.0F, Component.m_237115_("gui.dmzsparking.own.confirm"), SlantButton.Look.PRIMARY, null, this::confirm).centred());
        m_142416_(new SlantButton(f_96543_ - 16 - 150 - 8 - 90, f_96544_ - 30, 90, 20, 6.0F, Component.m_237115_("gui.dmzsparking.own.back"), SlantButton.Look.ACTION, null, this::m_7379_).centred());
        refresh();
    }

    /**
     * Places the "<" button at x + 90 and ">" at the column's right edge. Each button runs its
     * change and then `refresh`.
     */
    private void row(int x, int y, java.lang.Runnable less, java.lang.Runnable more) {
        m_142416_(new SlantButton(x + 90, y, 18, 14, 3.0F, Component.m_237113_("<"), SlantButton.Look.ACTION, null, () -> {
            less.run();
            refresh();
        }).centred());
        m_142416_(new SlantButton(x + LEFT_W - 24, y, 18, 14, 3.0F, Component.m_237113_(">"), SlantButton.Look.ACTION, null, () -> {
            more.run();
            refresh();
        }).centred());
    }

    private void step(int part, int by) {
        // Wraps within the choice count, so ">" on the last choice returns to the first.
        at[part] = Math.floorMod(at[part] + by, choices(part).length);
        // Part 5 is the outfit; moving it rolls a new mix offset.
        if (part == 5) newMix();
        /*
         * For races with free hair colour, picking a hair moves the sliders to that hair's tone.
         */
        if (part == 1 && LookRecipe.freeColour(raceId()))
            setColour(LookRecipe.tone(data, raceId(), haircut ? before.female() : female, choices(1)[at[1]]));
    }

    /**
     * Rolls every part index, even in haircut mode, plus all three slider values. `slid` refreshes
     * once and the final `refresh` picks up the new mix seed.
     */
    private void random() {
        Random r = new Random();
        for (int i = 0; i < at.length; i++) at[i] = r.nextInt(choices(i).length);
        hue.setValue(r.nextInt(361));
        saturation.setValue(r.nextInt(101));
        value.setValue(r.nextInt(101));
        slid();
        newMix();
        refresh();
    }

    /**
     * Reads the sliders into the hair colour and keeps the saturation and value sliders drawn against the
     * current hue and saturation.
     */
    private void slid() {
        float h = hue.getValue();
        float sat = saturation.getValue();
        saturation.setCurrentHue(h);
        value.setCurrentHue(h);
        value.setCurrentSaturation(sat);
        // Masking off the top byte keeps `hairRgb` non-negative, so -1 can still mean "not set
        // yet".
        hairRgb = ColorUtils.hexToInt(ColorUtils.hsvToHex(h, sat, value.getValue())) & 0xFFFFFF;
        refresh();
    }

    /**
     * Puts the sliders on a colour and makes it the hair colour.
     */
    private void setColour(int rgb) {
        // Splits the colour into channels; 0xFF8000 gives 255, 128 and 0.
        float[] hsv = ColorUtils.rgbToHsv((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);
        hue.setValue(Math.round(hsv[0]));
        saturation.setValue(Math.round(hsv[1]));
        value.setValue(Math.round(hsv[2]));
        saturation.setCurrentHue(hsv[0]);
        value.setCurrentHue(hsv[0]);
        value.setCurrentSaturation(hsv[1]);
        // Does not refresh; callers either refresh afterwards or call this from inside `refresh`.
        hairRgb = rgb & 0xFFFFFF;
    }

    /**
     * Rolls a new offset for the mixed outfit.
     */
    private void newMix() {
        // Example: with 10 outfits the seed falls in 0..4085; `Math.max` keeps the bound at least
        // 1 when there are 4096 or more outfits.
        mixSeed = new Random().nextInt(Math.max(1, 4096 - LookRecipe.outfits().size()));
    }

    /**
     * Whether the outfit part currently sits on the mixed choice.
     */
    private boolean onMix(int part) {
        return !haircut && part == 5 && !LookRecipe.outfits().isEmpty()
                && LookRecipe.mix(choices(part)[at[part]]);
    }

    private int[] choices(int part) {
        // In haircut mode the choices follow the player's own gender, not the `female` field.
        return LookRecipe.choices(data, raceId(), haircut ? before.female() : female, part);
    }

    private void refresh() {
        // A style change can shorten the temperament list, so the index is clamped to its last
        // entry, or to 0 when the list is empty.
        temper = Math.min(temper, Math.max(0, tempers().size() - 1));
        boolean free = LookRecipe.freeColour(raceId());
        /* Seed the sliders with the current or default hair colour the first time. */
        if (free && hairRgb < 0)
            setColour(haircut ? before.hairColor()
                    : LookRecipe.tone(data, raceId(), female, choices(1)[0]));
        /*
         * The colour sliders only show for races with free hair colour.
         */
        for (ColorSlider box : new ColorSlider[]{hue, saturation, value}) box.f_93624_ = free;
        for (int i = 0; i < at.length; i++) {
            int[] c = choices(i);
            // A race or gender change can shorten a part's choices, so the index is pulled back to
            // the last valid one.
            at[i] = Math.min(at[i], c.length - 1);
            /*
             * With free colour the hair part carries the colour itself; a mixed outfit carries the seed.
             */
            parts[i] = (i == 1 && free) ? hairRgb
                    : onMix(i) ? c[at[i]] + mixSeed : c[at[i]];
        }
        try {
            // Haircuts change only parts 0 and 1 of the player's look; otherwise the whole look is
            // composed from `parts`.
            shown = haircut ? LookRecipe.haircut(data, before, raceId(), parts[0], parts[1]) : LookRecipe.compose(data, raceId(), female, parts);
            refusal = LookRecipe.refusal(data, raceId(), shown, false);
        } catch (RuntimeException broken) {
            /* Choices that can't be built are shown as refused. */
            DMZSparking.LOGGER.debug("[OwnCompanion] no preview for these choices", broken);
            shown = null;
            refusal = "outside";
        }
        Minecraft mc = Minecraft.m_91087_();
        // The preview fighter needs a client level, so it is made on the first refresh that has
        // one.
        if (body == null && mc.f_91073_ != null) {
            body = SparkingEntities.FIGHTER.get().m_20615_(mc.f_91073_);
        }
        if (body != null && shown != null) {
            body.preview(shown, raceId(), "");
        }
    }

    private void confirm() {
        // Confirm does nothing while any refusal stands.
        if (refusal != null) return;
        String n = haircut ? "" : name.m_94155_();
        if (!haircut && !OwnCompanion.nameOk(n)) {
            refusal = "name";
            return;
        }
        List<LifeRules.Temperament> t = tempers();
        // The temperament goes out as its enum ordinal, or 0 when the style has none. `parts` is
        // cloned so later edits don't touch the answer.
        OwnWishes.answer(new OwnWishes.Answer(offer.token(), offer.mode(), raceId(), female, (byte) style, (byte) (t.isEmpty() ? 0 : t.get(temper).ordinal()), parts.clone(), n));
        // Closes to `under` once the answer is sent.
        m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280024_(0, 0, f_96543_, f_96544_, 0xF00A1024, 0xF0060A16);
        MenuPaint.panel(g, 8, 8, f_96543_ - 16, 24, 10.0F, 0xFFF68E2C, 0xFFBE5010, 0xFFF5C850, 0.75f);
        MenuPaint.text(g, f_96547_, MenuPaint.inFont(f_96539_), 24, 16, 0xFFECECEC, false);
        MenuPaint.card(g, f_96547_, 10, 34, LEFT_W + 12, f_96544_ - 74, Component.m_237115_("gui.dmzsparking.own.choices"), 0xFFF5C850);

        // Must start at the same x and y as `m_7856_` and step by `rowH` the same way.
        int x = 16;
        int y = 40;
        if (!haircut) {
            label(g, "name", x, y, null);
            y += rowH;
            label(g, "race", x, y, Component.m_237115_("gui.dmzsparking.fighter.race." + raceId()));
            y += rowH;
            label(g, "gender", x, y, LookRecipe.genderless(raceId()) ? Component.m_237115_("gui.dmzsparking.own.gender.none")
                    : Component.m_237115_(female ? "gui.dmzsparking.own.gender.female" : "gui.dmzsparking.own.gender.male"));
            y += rowH;
            label(g, "personality", x, y, Component.m_237115_("gui.dmzsparking.own.style." + styleOf().name().toLowerCase(java.util.Locale.ROOT)));
            y += rowH;
            List<LifeRules.Temperament> t = tempers();
            label(g, "temperament", x, y, t.isEmpty() ? Component.m_237113_("?") : Component.m_237115_("gui.dmzsparking.own.temper." + t.get(temper).name().toLowerCase(java.util.Locale.ROOT)));
            y += rowH + 6;
        }
        int count = haircut ? 2 : LookRecipe.PARTS.size();
        for (int i = 0; i < count; i++) {
            // Shows "mix" for the mixed outfit, the hex colour for free-colour hair (0xFF8000
            // shows "#FF8000"), and otherwise a position such as "3 / 7".
            label(g, "part." + LookRecipe.PARTS.get(i), x, y, onMix(i) ? Component.m_237115_("gui.dmzsparking.own.mix")
                    : (i == 1 && LookRecipe.freeColour(raceId())) ? Component.m_237113_(String.format("#%06X", hairRgb))
                    : Component.m_237113_((at[i] + 1) + " / " + choices(i).length));
            y += rowH;
        }

        // Horizontal centre of the preview panel; `foot` is where the fighter's feet are drawn.
        int cx = LEFT_W + 40 + (f_96543_ - LEFT_W - 56) / 2;
        int foot = f_96544_ - 60;
        MenuPaint.panel(g, LEFT_W + 32, 34, f_96543_ - LEFT_W - 42, f_96544_ - 74, 8, 0xC0141A30, 0xC00A0E1C, 0xFF465270, 0.5f);
        if (body != null && shown != null) {
            // Turns the preview on a 9-second cycle, with the angle passed to `face` swinging
            // between 180 and 250.
            double phase = (System.currentTimeMillis() % 9000) / 9000.0;
            FighterModels.face(body, 215 + (float) (Math.sin(phase * Math.PI * 2.0) * 35.0));
            // Scales the fighter to fit the panel space left after margins.
            int scale = PreviewScalePolicy.scale(PreviewScalePolicy.Kind.NORMAL, body, f_96543_ - LEFT_W - 80, f_96544_ - 120);
            InventoryScreen.m_280432_(g, cx, foot, scale, new Quaternionf().rotateZ((float) Math.PI), null, body);
        }
        MenuPaint.centred(g, f_96547_, Component.m_237115_(haircut ? "gui.dmzsparking.own.haircut.note" : "gui.dmzsparking.own.strength"), cx, foot + 6, 0xFF969EB0, false);
        // Shows the refusal in red; otherwise a creation shows the waiting note.
        if (refusal != null) {
            MenuPaint.centred(g, f_96547_, Component.m_237115_("gui.dmzsparking.own.refusal." + refusal), cx, foot + 18, 0xFFFF6054, false);
        } else if (!haircut) {
            MenuPaint.centred(g, f_96547_, Component.m_237115_("gui.dmzsparking.own.waits"), cx, foot + 18, 0xFF969EB0, false);
        }
        // Drawn last, so the buttons, sliders and name box sit on top of the painted panels.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void label(GuiGraphics g, String what, int x, int y, Component value) {
        MenuPaint.text(g, f_96547_, Component.m_237115_("gui.dmzsparking.own." + what), x, y + 3, 0xFFCDD4E4, false);
        // Values are centred between the "<" and ">" buttons of the row.
        if (value != null) MenuPaint.centred(g, f_96547_, value, x + 90 + 60 - 3, y + 3, 0xFFECECEC, false);
    }

    @Override
    public void m_86600_() {
        // Also advances the preview entity's tick count so its animations move.
        super.m_86600_();
        if (name != null) name.m_94120_();
        if (body != null) body.f_19797_++;
    }

    @Override
    public void m_7861_() {
        // The preview entity is discarded when the screen goes away, so a new one is made if it
        // opens again.
        if (body != null) {
            body.m_146870_();
            body = null;
        }
        super.m_7861_();
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running behind the editor.
        return false;
    }
}
