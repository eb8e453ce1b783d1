/*
 * Compares a form proposal's current look with one of its cuts by measuring and drawing the local
 * player twice, once per side, with DragonMineZ' aura around it. Each render pass runs in a fixed
 * order: lookUp finds the form data, then asForm makes that form active and lays a cut's JSON over
 * its data. Inside that window, measure reads the aura layers by reflection and drawFigure renders
 * the player. asForm and drawFigure put the character's forms, android flag and player rotations
 * back in finally blocks. Both panes share one pixels-per-block scale fitted to the larger of the
 * two measurements.
 */
package com.nornelio.dmzsparking.client;

import com.dragonminez.client.render.effects.Aura3DRenderer;
import com.dragonminez.client.render.effects.AuraModeState;
import com.dragonminez.client.render.effects.AuraRenderer;
import com.dragonminez.client.render.layer.DMZSkinLayer;
import com.dragonminez.client.systems.FormVisualTransition;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.nornelio.dmzsparking.form.preview.FormLookProposals;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * A GUI preview of the form proposals: the current look and the chosen cut are drawn side by
 * side with DragonMineZ' own aura renderer, at one shared scale.
 *
 * The body outline cannot be shown in this screen, so it is listed as numbers instead and the
 * world comparison (/dmzsparking test formlook) is pointed to.
 *
 * Every number here is an estimate of DragonMineZ' own aura scale, not a measurement from its
 * renderer.
 */
public final class FormPreviewScreen extends Screen {

    /** AuraRenderer.getAuraLayers, reached by reflection; null when it cannot be found. */
    private static final Method LAYERS = dmz("getAuraLayers",
            Player.class, StatsData.class, float.class, boolean.class);
    /** AuraRenderer.getAuraScale(player, stats) - the x/y scale of the aura. */
    private static final Method AURA_SCALE = dmz("getAuraScale", Player.class, StatsData.class);

    /**
     * Body height in blocks at model scale 1; Measure.height multiplies it by the model scale, so
     * a model of 1.2 gives 2.16 blocks.
     */
    private static final float BODY_HEIGHT = 1.80f;

    /**
     * Snapshot of the proposal keys in the map's iteration order, taken at construction; index
     * points into this list.
     */
    private final List<String> keys = new ArrayList<>(FormLookProposals.all().keySet());
    private int index;
    /**
     * Grows without bound on each Cut press and is reduced with floorMod against the current cut
     * count only when drawn.
     */
    private int cutIndex;
    /**
     * Kept so the render pass can relabel it every frame with the current cut name and position.
     */
    private Button cutButton;

    /** Everything one side of the comparison shows. */
    private record Measure(List<String> layers, float auraHeight, float auraWidth, float model,
                           Map<String, String> outline) {
        /**
         * The taller of the scaled body and the aura; for example, model 1.0 with aura 2.4 gives
         * max(1.80, 2.4) = 2.4.
         */
        float height() {
            return Math.max(BODY_HEIGHT * model, auraHeight);
        }
    }

    private FormPreviewScreen(String start) {
        super(Component.m_237113_("Form preview (test worlds only)"));
        // indexOf gives -1 for a start key that is not in the list, and the clamp turns that into
        // the first proposal.
        this.index = Math.max(0, keys.indexOf(start));
    }

    public static void open(String start) {
        Minecraft.m_91087_().m_91152_(new FormPreviewScreen(start));
    }

    /**
     * Runs during static initialisation; a null result makes a later invoke throw
     * NullPointerException, which measure catches as a RuntimeException.
     */
    private static Method dmz(String name, Class<?>... types) {
        try {
            Method m = AuraRenderer.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m;
        } catch (ReflectiveOperationException | RuntimeException gone) {
            return null; // not in this DragonMineZ build - measure() then reports the layers as unreadable
        }
    }

    @Override
    protected void m_7856_() {
        // One row of buttons, 26 pixels above f_96544_, placed around f_96543_ / 2: "<" at -150,
        // Cut at -115 to 35, Close at 40 to 110 and ">" at 120 to 150.
        int y = this.f_96544_ - 26;
        this.m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> step(-1))
                .m_252987_(this.f_96543_ / 2 - 150, y, 30, 20).m_253136_());
        // The press only bumps the counter; the label is rebuilt in the render pass.
        this.cutButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Cut"), b -> cutIndex++)
                .m_252987_(this.f_96543_ / 2 - 115, y, 150, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> this.m_7379_())
                .m_252987_(this.f_96543_ / 2 + 40, y, 70, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> step(1))
                .m_252987_(this.f_96543_ / 2 + 120, y, 30, 20).m_253136_());
    }

    private void step(int by) {
        if (keys.isEmpty()) return;
        // floorMod wraps in both directions: with 5 keys, stepping -1 from 0 gives 4 and stepping
        // +1 from 4 gives 0.
        index = Math.floorMod(index + by, keys.size());
        cutIndex = 0; // a new proposal starts from its first cut
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 4, 0xFFFFFF);
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (keys.isEmpty() || player == null) {
            g.m_280137_(f_96547_, "No proposals in this build.", f_96543_ / 2, f_96544_ / 2, 0xFF6060);
            super.m_88315_(g, mouseX, mouseY, partialTick);
            return;
        }
        FormLookProposals.Proposal p = FormLookProposals.all().get(keys.get(index));
        List<FormLookProposals.Variant> cuts = p.variants();
        // Expects every proposal to have at least one variant; with 3 cuts and cutIndex 7,
        // floorMod gives 1, so the second cut is used and labelled "(2/3)".
        FormLookProposals.Variant cut = cuts.get(Math.floorMod(cutIndex, cuts.size()));
        cutButton.m_93666_(Component.m_237113_(
                "Cut: " + cut.name() + " (" + (Math.floorMod(cutIndex, cuts.size()) + 1)
                        + "/" + cuts.size() + ")"));

        // Without stats the race shows as "?" and data stays null, so the "needs a ... character"
        // message is drawn instead of the panes.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        String race = stats == null ? "?" : stats.getCharacter().getRaceName();
        g.m_280137_(f_96547_, (index + 1) + " / " + keys.size()
                        + "   " + p.key() + "   form for: " + p.race() + "   your character: " + race,
                f_96543_ / 2, 14, 0xFFE070);
        if (!p.reworked()) {
            g.m_280137_(f_96547_, "older proposal, not reworked", f_96543_ / 2, 24, 0xFF9050);
        }
        // This flag is passed to measure and the layer lookup, changing both which layers are read
        // and which size formula is used.
        boolean aura3D = Aura3DRenderer.isAvailable() && AuraModeState.isAura3D(player);
        // A null config value counts as off, since only Boolean.TRUE matches.
        boolean outlines = Boolean.TRUE.equals(ConfigManager.getUserConfig().getTransformationOutlines());
        g.m_280137_(f_96547_, "aura mode " + (aura3D ? "3D" : "2D - switch on DragonMineZ' 3D aura to see the 3D cut")
                + "   |   DragonMineZ outlines (transformationOutlines): " + (outlines ? "on" : "OFF"),
                f_96543_ / 2, 34, aura3D ? 0xA0A0A0 : 0xFF9050);
        g.m_280137_(f_96547_, "GUI preview cannot show the body outline - use the world comparison"
                        + " (/dmzsparking test formlook)",
                f_96543_ / 2, 44, 0xFF9050);

        FormConfig.FormData data = stats == null ? null : lookUp(stats, p);
        int footY = f_96544_ - 64;
        if (data == null) {
            g.m_280137_(f_96547_, "This form needs a " + p.race() + " character - yours is " + race + ".",
                    f_96543_ / 2, f_96544_ / 2, 0xFF6060);
            super.m_88315_(g, mouseX, mouseY, partialTick);
            return;
        }
        // Each side is measured with the form (and, on the right, the cut) applied for the call only.
        Measure today = asForm(player, stats, p, data, null, () -> measure(player, stats, data, aura3D, partialTick));
        Measure proposed = asForm(player, stats, p, data, cut.set(), () -> measure(player, stats, data, aura3D, partialTick));
        // Layer lines start at y 96 (76 + 20) at 10 pixels each, so the figure area begins below
        // the longer list; 3 layers give 130.
        int topY = 100 + 10 * Math.max(today.layers().size(), proposed.layers().size());
        // Used only as the reference in the status line: f_96544_ / 5 clamped to 20..60, for
        // example 240 gives 48.
        int fallback = Math.max(20, Math.min(f_96544_ / 5, 60));
        // ONE scale for BOTH panes, fitted to the taller and the wider of the two sides.
        float tallest = Math.max(today.height(), proposed.height());
        float widest = Math.max(today.auraWidth(), proposed.auraWidth());
        // Takes the smaller of the vertical fit and the horizontal fit (half of f_96543_ minus
        // 16), with each divisor at least 0.5 blocks, and clamps the result to 8..120. For
        // example, 106 / 2.4 = 44.2 against 224 / 1.5 = 149.3 gives 44.
        int scale = Math.max(8, Math.min(120, (int) Math.min(
                (footY - topY) / Math.max(0.5f, tallest),
                (this.f_96543_ / 2f - 16f) / Math.max(0.5f, widest))));

        // Drawing goes through asForm again so the renderer sees the same form and cut state that
        // measure saw; the panes are centred at one and three quarters of f_96543_.
        asForm(player, stats, p, data, null,
                () -> drawFigure(g, player, this.f_96543_ / 4, footY, scale, partialTick));
        asForm(player, stats, p, data, cut.set(),
                () -> drawFigure(g, player, this.f_96543_ * 3 / 4, footY, scale, partialTick));

        // The ratio compares the shared scale with fallback, for example 44 / 48 prints x0.92.
        g.m_280137_(f_96547_, String.format(Locale.ROOT,
                        "one scale for both: %d px per block (x%.2f of the old fixed %d)  |  tallest %.2f blocks",
                        scale, (float) scale / fallback, fallback, tallest),
                this.f_96543_ / 2, 54, 0xA0A0A0);

        g.m_280137_(f_96547_, "TODAY", this.f_96543_ / 4, 66, 0xFFFFFF);
        g.m_280137_(f_96547_, "PROPOSAL: " + cut.name() + (cut.shared() ? "  (affects 2D and 3D)" : ""),
                this.f_96543_ * 3 / 4, 66, cut.shared() ? 0xFF9050 : 0x80FF80);
        describe(g, today, this.f_96543_ / 4, 76, false);
        // Only the proposal side can flag an outline change, and only when the cut's JSON carries
        // an "outlineShader" key.
        describe(g, proposed, this.f_96543_ * 3 / 4, 76, cut.set().has("outlineShader"));

        // The cut's own reason is preferred, falling back to the proposal's when empty. Starting
        // 56 above f_96544_ at 10 pixels per line, the break after y passes f_96544_ - 30 allows
        // at most three lines.
        int y = f_96544_ - 56;
        for (FormattedCharSequence line : f_96547_.m_92923_(
                Component.m_237113_(cut.why().isEmpty() ? p.why() : cut.why()),
                Math.max(120, this.f_96543_ - 40))) {
            g.m_280364_(f_96547_, line, this.f_96543_ / 2, y, 0xC0C0C0);
            y += 10;
            if (y > f_96544_ - 30) break;
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void describe(GuiGraphics g, Measure m, int x, int y, boolean outlineChanged) {
        g.m_280137_(f_96547_, String.format(Locale.ROOT,
                        "model %.2f  |  aura %.2f high, %.2f wide (blocks, DragonMineZ' estimate)",
                        m.model(), m.auraHeight(), m.auraWidth()),
                x, y, 0xA0A0A0);
        StringBuilder outline = new StringBuilder("outline");
        m.outline().forEach((k, v) -> outline.append(' ').append(k).append(' ').append(v));
        g.m_280137_(f_96547_, outline + (outlineChanged ? "  (affects 2D and 3D)" : ""),
                x, y + 10, outlineChanged ? 0xFF9050 : 0xA0A0A0);
        int line = y + 20;
        for (String layer : m.layers()) {
            g.m_280137_(f_96547_, layer, x, line, 0xD0D0FF);
            line += 10;
        }
    }

    /**
     * Stack form groups are matched by group name alone; otherwise the form is looked up under the
     * player's own race, and a null result leads to the race message in the render pass.
     */
    private static FormConfig.FormData lookUp(StatsData stats, FormLookProposals.Proposal p) {
        if (ConfigManager.getStackFormGroup(p.group()) != null) {
            return ConfigManager.getStackForm(p.group(), p.form());
        }
        return ConfigManager.getForm(stats.getCharacter().getRaceName(), p.group(), p.form());
    }

    /**
     * Runs the supplier with the client's active form set to this proposal and, when a cut is
     * given, the cut laid over the form data. Everything is restored afterwards.
     */
    private static <T> T asForm(LocalPlayer player, StatsData stats, FormLookProposals.Proposal p,
                            FormConfig.FormData data, JsonObject set, Supplier<T> body) {
        // Both the normal and the stack form slots are saved before anything changes, so finally
        // can write them back.
        com.dragonminez.common.stats.character.Character c = stats.getCharacter();
        String fg = c.getActiveFormGroup(), fid = c.getActiveForm();
        String sg = c.getActiveStackFormGroup(), sid = c.getActiveStackForm();
        // The android-upgrade flag is saved here and written back in finally, whatever the body or
        // the form setters do to it.
        boolean android = stats.getStatus().isAndroidUpgraded();
        // liftFor runs against the unchanged data before any form is set; the Runnable it returns
        // runs in finally.
        Runnable world = FormLookOverlay.liftFor(data);
        // Starts as a no-op so finally can always run it, both when no cut is given and when
        // layOver throws.
        Runnable undo = () -> {};
        try {
            // Both slots are cleared so only the proposal's form is active, whichever slot its
            // group belongs to.
            c.clearActiveForm();
            c.clearActiveStackForm();
            if (ConfigManager.getStackFormGroup(p.group()) != null) {
                c.setActiveStackForm(p.group(), p.form());
            } else {
                c.setActiveForm(p.group(), p.form());
            }
            if (set != null) {
                undo = FormLookProposals.layOver(data, set);
            }
            return body.get();
        } finally {
            // Teardown runs in reverse of setup: the cut is undone first, then liftFor's Runnable
            // runs, then the saved forms and flag return.
            undo.run();
            world.run();
            c.setActiveForm(fg, fid);
            c.setActiveStackForm(sg, sid);
            stats.getStatus().setAndroidUpgraded(android);
        }
    }

    /** Estimates the aura's height and width from DragonMineZ' layers for the active form. */
    private static Measure measure(LocalPlayer player, StatsData stats, FormConfig.FormData data,
                                   boolean aura3D, float partialTick) {
        List<String> lines = new ArrayList<>();
        // Index 1 of modelScale is the value reported as "model" and multiplied by BODY_HEIGHT.
        float model = FormVisualTransition.modelScale(stats)[1];
        float high = 0, wide = 0;
        try {
            // Index 0 of the result feeds the width and index 1 the height below.
            float[] auraScale = (float[]) AURA_SCALE.invoke(null, player, stats);
            @SuppressWarnings("unchecked")
            List<AuraRenderer.AuraLayer> layers =
                    (List<AuraRenderer.AuraLayer>) LAYERS.invoke(null, player, stats, partialTick, aura3D);
            for (AuraRenderer.AuraLayer layer : layers) {
                // Each layer id adds 15 percent, so layer 2 is scaled by 1.30.
                float boost = 1.0f + layer.layerId * 0.15f;
                float sizeY = aura3D && layer.style != null ? layer.style.sizeY : 1.0f;
                float sizeX = aura3D && layer.style != null ? layer.style.sizeX : 1.0f;
                // In 2D the height is scale * boost * 2.0, so scale 1.0 on layer 0 gives 2.0
                // blocks. In 3D, heightFactor * 1.8 and the style's sizeY replace the 2.0. The
                // widest and highest layer win.
                high = Math.max(high, auraScale[1] * boost * sizeY
                        * (aura3D ? Aura3DRenderer.heightFactor(layer.type) * 1.8f : 2.0f));
                wide = Math.max(wide, auraScale[0] * boost * sizeX
                        * (aura3D ? Aura3DRenderer.widthFactor(layer.type) : 1.1f));
                lines.add("layer " + layer.layerId + ": " + layer.type + " " + hex(layer.color)
                        + (aura3D && layer.style != null
                                ? String.format(Locale.ROOT, " size %.2f/%.2f", sizeX, sizeY) : ""));
            }
        } catch (ReflectiveOperationException | RuntimeException unreadable) {
            lines.add("DragonMineZ' layers are not readable in this build");
        }
        return new Measure(lines, high, wide, model, FormLookProposals.outlineOf(data));
    }

    private static String hex(float[] rgb) {
        // Each channel is taken as 0..1 and scaled to 255, so {1.0, 0.5, 0.0} becomes #FF8000.
        if (rgb == null || rgb.length < 3) return "?";
        return String.format(Locale.ROOT, "#%02X%02X%02X",
                Math.round(rgb[0] * 255), Math.round(rgb[1] * 255), Math.round(rgb[2] * 255));
    }

    /** Draws the player facing the viewer, then puts the aura around it. */
    private static Void drawFigure(GuiGraphics g, LocalPlayer player, int x, int y, int scale, float partialTick) {
        // Returns Void so it can serve as the Supplier body of asForm.
        drawFigure(g, player, x, y, scale, partialTick, 180f);
        return null;
    }

    /**
     * Draws the player at the given yaw with a level head, then the aura around it at the same
     * pixels-per-block scale. The player's rotations are restored afterwards.
     */
    public static void drawFigure(GuiGraphics g, LocalPlayer player, int x, int y, int scale,
                                  float partialTick, float yaw) {
        // Saves the eight rotation values before they are overwritten below; finally restores each
        // one.
        float oldBodyYaw = player.f_20883_;
        float oldBodyYawO = player.f_20884_;
        float oldYaw = player.m_146908_();
        float oldYawO = player.f_19859_;
        float oldPitch = player.m_146909_();
        float oldPitchO = player.f_19860_;
        float oldHeadYaw = player.f_20885_;
        float oldHeadYawO = player.f_20886_;

        g.m_280168_().m_85836_();
        try {
            // Each saved pair is set to one value, the given yaw, with pitch 0 for the level head.
            player.f_20884_ = player.f_20883_ = yaw;
            player.m_146922_(yaw); player.f_19859_ = yaw;
            player.m_146926_(0.0f); player.f_19860_ = 0.0f;
            player.f_20886_ = player.f_20885_ = yaw;

            // camera is a zero rotation, so multiplying it in leaves pose as a half turn around Z.
            Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
            Quaternionf camera = new Quaternionf().rotateX(0.0f);
            pose.mul(camera);
            g.m_280168_().m_252880_(0, 0, 320);
            // Preview mode is on for this draw only; reset in finally.
            DMZSkinLayer.PREVIEW_MODE = true;
            InventoryScreen.m_280432_(g, x, y, scale, pose, camera, player);

            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            Minecraft mc = Minecraft.m_91087_();
            // Spans the window from m_91268_ with top 0 and bottom at its second dimension, so y
            // grows downward like the GUI coordinates passed as x and y.
            Matrix4f ortho = new Matrix4f().ortho(0, mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_(),
                    0, -10000.0F, 10000.0F);
            AuraRenderer.renderGuiAura(player, g.m_280168_(), ortho, x, y, scale, partialTick);
        } finally {
            // Reset here so the flag, the pushed pose and the player's rotations are restored even
            // when rendering throws.
            DMZSkinLayer.PREVIEW_MODE = false;
            g.m_280168_().m_85849_();
            player.f_20883_ = oldBodyYaw;
            player.f_20884_ = oldBodyYawO;
            player.m_146922_(oldYaw); player.f_19859_ = oldYawO;
            player.m_146926_(oldPitch); player.f_19860_ = oldPitchO;
            player.f_20885_ = oldHeadYaw;
            player.f_20886_ = oldHeadYawO;
        }
    }
}
