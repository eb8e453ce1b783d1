/*
 * Shows the one-time start picker when the server sends a start-choice packet, then sends back the
 * path the player confirms. receive() either updates an open picker in place or opens a new one.
 * Otherwise it parks the packet in the static pending field, which the Ticker handlers open later
 * once no screen is in the way, or drop on logout. While the packet's state offers cards, the
 * player clicks one, confirms, and is blocked for a fixed count of ticks or until the next packet
 * arrives. Any other non-closing state swaps the cards for a progress panel driven by the packet's
 * percent.
 */
package com.nornelio.dmzsparking.client;

import com.nornelio.dmzsparking.client.menu.CutTooltip;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.SlantButton;
import com.nornelio.dmzsparking.origin.StartChoiceNet;
import com.nornelio.dmzsparking.origin.StartChoiceS2C;

import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The one-time start picker: one card per path (prologue, regular and, when offered, z), confirmed
 * once. While the prologue is being prepared it shows a progress panel instead; the server's close
 * state closes it.
 */
public final class StartChoiceScreen extends Screen {
    private static final int HEADER_H = 34;
    private static final int CARD_TOP = 64;
    private static final int CARD_W = 270;
    private static final int CARD_H = 170;
    private static final int GAP = 20;
    private static final int BUTTON_W = 160;
    private static final int BUTTON_H = 18;
    private static final int LINE_STEP = 13;
    /**
     * ARGB colours written as signed ints, used as the top and bottom of each card and panel
     * plate.
     */
    private static final int PLATE_TOP = -15197662;
    private static final int PLATE_BOTTOM = -15855851;
    private static final int BAR_EMPTY = -13222832;
    private static final ResourceLocation CARD_FRAME = ResourceLocation.fromNamespaceAndPath("dmzsparking", "textures/gui/arena/card_frame.png");
    private static final Set<String> RACE_ICONS = Set.of("saiyan", "human", "namekian", "frostdemon", "bioandroid", "majin");
    /**
     * Client ticks a sent choice blocks further picking and confirming unless a new packet arrives
     * first.
     */
    private static final int ANSWER_TICKS = 100;
    /**
     * Static so a packet can outlive any screen instance; it holds the packet the Ticker handlers
     * still have to open.
     */
    private static StartChoiceS2C pending;

    private StartChoiceS2C shown;
    /**
     * Chosen card kind: 0 prologue, 1 regular, 2 z, or -1 for none.
     */
    private int picked = -1;
    /**
     * Ticks left before another choice may be sent; 0 means the player may pick and confirm.
     */
    private int waiting;
    private SlantButton confirm;
    private SlantButton back;

    private StartChoiceScreen(StartChoiceS2C shown) {
        super(Component.m_237115_("gui.dmzsparking.start.title"));
        this.shown = shown;
    }

    public static void receive(StartChoiceS2C packet) {
        Minecraft mc = Minecraft.m_91087_();
        // State 2 is the server's close signal.
        boolean close = packet.state() == 2;
        // True while a screen from the com.dragonminez.client.gui.character package is showing, so
        // the picker is not opened over it.
        boolean behind = mc.f_91080_ != null && mc.f_91080_.getClass().getName().startsWith("com.dragonminez.client.gui.character");
        pending = UiFit.pendingAfter(pending, packet, close, behind);
        if (mc.f_91080_ instanceof StartChoiceScreen open) {
            if (packet.state() == 2) mc.m_91152_(null);
            else {
                open.shown = packet;
                open.waiting = 0;
                // Drops a pick that the new packet no longer allows, such as the prologue card in
                // a regular-only or no-prologue state, or the z card once skip() is false.
                if (((open.regularOnly() || open.noPrologue()) && open.picked == 0) || (open.picked == 2 && !packet.skip())) open.picked = -1;
                open.updateButtons();
            }
        } else if (!close && !behind) mc.m_91152_(new StartChoiceScreen(packet));
    }

    @Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
    public static final class Ticker {
        private Ticker() {}

        @SubscribeEvent
        public static void onScreenOpening(ScreenEvent.Opening event) {
            StartChoiceS2C waiting = pending;
            // A null new screen means the current screen is closing to none, so the waiting picker
            // takes its place and pending is cleared so it opens only once.
            if (waiting != null && event.getNewScreen() == null) {
                pending = null;
                event.setNewScreen(new StartChoiceScreen(waiting));
            }
        }

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            Minecraft mc = Minecraft.m_91087_();
            StartChoiceS2C waiting = pending;
            // Opens the waiting picker only once a player exists and no screen is showing, which
            // covers a packet that arrived before the world was ready.
            if (event.phase == TickEvent.Phase.START && waiting != null && mc.f_91074_ != null && mc.f_91080_ == null) {
                pending = null;
                mc.m_91152_(new StartChoiceScreen(waiting));
            }
        }

        @SubscribeEvent
        public static void onLeave(ClientPlayerNetworkEvent.LoggingOut event) {
            // Clears the parked packet so it cannot open on the next world.
            pending = null;
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    /**
     * skip() adds the z card as a third kind, and a no-prologue state removes the first. For
     * example, skip with state 4 gives 3 - 1 = 2 cards, kinds 1 and 2.
     */
    private int cards() {
        return (shown.skip() ? 3 : 2) - first();
    }

    private int first() {
        return noPrologue() ? 1 : 0;
    }

    /**
     * Maps a card's screen position to its kind, so with the prologue hidden, slot 0 is the
     * regular card.
     */
    private int kind(int slot) {
        return slot + first();
    }

    private int cardW() {
        // Shares the width left after a gap on each side and between cards, capped at CARD_W. For
        // a 800-wide screen with 3 cards: (800 - 80) / 3 = 240.
        return Math.min(CARD_W, (this.f_96543_ - GAP * (cards() + 1)) / cards());
    }

    private int cardH() {
        // Leaves room below the cards for the gap, the button row and the note line, never going
        // under 90 or over CARD_H. A height of 250 gives 250 - 64 - 20 - 18 - 22 = 126.
        return Math.max(90, Math.min(CARD_H, this.f_96544_ - CARD_TOP - GAP - BUTTON_H - 22));
    }

    private int cardX(int i) {
        // Centres the whole row. With width 800 and 240-wide cards, the left margin is (800 - 720
        // - 40) / 2 = 20, and each card after that is 260 further right.
        return (this.f_96543_ - cards() * cardW() - (cards() - 1) * GAP) / 2 + i * (cardW() + GAP);
    }

    private int buttonW() {
        return Math.min(BUTTON_W, (this.f_96543_ - 60) / 2);
    }

    @Override
    protected void m_7856_() {
        // Places the button row one gap below the cards, which is also where the note line is
        // measured from.
        int y = CARD_TOP + cardH() + GAP;
        this.confirm = this.m_142416_(new SlantButton(this.f_96543_ / 2 - 10 - buttonW(), y, buttonW(), BUTTON_H, 3, MenuPaint.tr("gui.dmzsparking.start.confirm"), SlantButton.Look.PRIMARY, null, this::confirm).centred());
        this.back = this.m_142416_(new SlantButton(this.f_96543_ / 2 + 10, y, buttonW(), BUTTON_H, 3, MenuPaint.tr("gui.dmzsparking.start.back"), SlantButton.Look.PAGE, null, () -> {
            this.picked = -1;
            updateButtons();
        }).centred());
        // A one-element array lets the quit button's own callback reach the button, which is not
        // yet assigned while its constructor runs.
        SlantButton[] quit = new SlantButton[1];
        quit[0] = this.m_142416_(new SlantButton(this.f_96543_ - 130, 9, 110, 16, 3, MenuPaint.tr("gui.dmzsparking.start.quit"), SlantButton.Look.PAGE, null, () -> saveAndQuit(quit[0])).centred());
        updateButtons();
    }

    /** Leaves the world, saving it first when it is local, and returns to the title or the server list. */
    private void saveAndQuit(SlantButton button) {
        // Does nothing without a client or a loaded level, leaving the button as it is.
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null) return;
        button.look(SlantButton.Look.DEAD);
        boolean local = this.f_96541_.m_91090_();
        this.f_96541_.f_91073_.m_7462_();
        // A local world gets a saving message screen while it is closed. A remote one is left
        // through the other call, and the next screen is the title or the server list accordingly.
        if (local) this.f_96541_.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        else this.f_96541_.m_91399_();
        TitleScreen title = new TitleScreen();
        this.f_96541_.m_91152_(local ? title : new JoinMultiplayerScreen(title));
    }

    /** Whether the cards are offered; otherwise the prologue is being prepared. */
    private boolean choosing() {
        // States 0, 3 and 4 show cards; any other non-closing state shows the preparing panel.
        return shown.state() == 0 || regularOnly() || noPrologue();
    }

    private boolean noPrologue() {
        return shown.state() == 4;
    }

    private boolean regularOnly() {
        return shown.state() == 3;
    }

    private void updateButtons() {
        // Fields are set in init, so a packet arriving before that returns here and is picked up
        // by init's own call.
        if (this.confirm == null) return;
        this.confirm.f_93624_ = this.back.f_93624_ = choosing();
        // Both buttons stay dead until a card is picked and no answer is awaited.
        boolean open = picked >= 0 && waiting == 0;
        this.confirm.look(open ? SlantButton.Look.PRIMARY : SlantButton.Look.DEAD);
        this.back.look(open ? SlantButton.Look.PAGE : SlantButton.Look.DEAD);
    }

    private void confirm() {
        // Guards against a confirm with nothing picked, during the answer wait, or while the
        // prologue is being prepared.
        if (picked < 0 || waiting > 0 || !choosing()) return;
        StartChoiceNet.choose(picked == 0 ? "prologue" : picked == 2 ? "z" : "regular");
        // Starts the wait that keeps the choice from being sent twice.
        waiting = ANSWER_TICKS;
        updateButtons();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // The decrement only runs while waiting is positive, and the buttons are refreshed once,
        // on the tick the wait reaches zero.
        if (waiting > 0 && --waiting == 0) updateButtons();
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Only the left button picks, and only while cards are offered and no answer is awaited;
        // other clicks fall through to the buttons.
        if (button == 0 && choosing() && waiting == 0) for (int i = 0; i < cards(); i++) {
            int x = cardX(i);
            if (mx >= x && mx < x + cardW() && my >= CARD_TOP && my < CARD_TOP + cardH()) {
                if (kind(i) == 0 && regularOnly()) return true; // the prologue card is closed in this state
                picked = kind(i);
                updateButtons();
                return true;
            }
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        g.m_280024_(0, 0, this.f_96543_, this.f_96544_, -15196620, -15986916);
        MenuPaint.headerBand(g, 0, 0, this.f_96543_, HEADER_H, 0);
        say(g, MenuPaint.lit(this.f_96539_.getString().toUpperCase(Locale.ROOT)), 12, 12, -669616);
        if (choosing()) {
            Component once = picked < 0
                    ? MenuPaint.tr("gui.dmzsparking.start.once").m_130946_("  ").m_7220_(Component.m_237115_("gui.dmzsparking.start.pick"))
                    : MenuPaint.tr("gui.dmzsparking.start.once");
            say(g, once, 12, 44, -6906192);
            for (int i = 0; i < cards(); i++) renderCard(g, i, mx, my);
            // In the regular-only state the note is shown inside the closed prologue card instead,
            // so it is not repeated here.
            if (!shown.note().isEmpty() && !regularOnly()) {
                Component note = MenuPaint.tr(shown.note());
                // Centres the note below the button row but keeps it at least 12 pixels from the
                // left when it is wider than the screen.
                say(g, MenuPaint.fit(this.f_96547_, note, this.f_96543_ - 24), Math.max(12, (this.f_96543_ - this.f_96547_.m_92852_(note)) / 2), CARD_TOP + cardH() + GAP + BUTTON_H + 6, -40876);
            }
        } else renderPreparing(g);
        super.m_88315_(g, mx, my, partial);
    }

    /** The planet-icon sheet: 11px icons stacked every 14px. */
    private static final ResourceLocation PLANET_ICONS = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/spaceshipicons.png");
    static final int EARTH_ICON = 0;
    static final int NAMEK_ICON = 1;
    static final int VEGETA_ICON = 4;

    /** The home planet icon of a race; -1 when the race has none. */
    static int originPlanet(String race) {
        return switch (race == null ? "" : race) {
            case "saiyan" -> VEGETA_ICON;
            case "namekian" -> NAMEK_ICON;
            default -> -1;
        };
    }

    private static void planet(GuiGraphics g, int index, float x, float y, float size) {
        // Reads an 11-pixel icon at column 3 and row 3 + 14 * index of a 256-square sheet;
        // VEGETA_ICON 4 reads from row 59.
        MenuPaint.icon(g, PLANET_ICONS, x, y, size, 3, 3 + 14 * index, 11, 11, 256, 256);
    }

    private void renderCard(GuiGraphics g, int i, int mx, int my) {
        int x = cardX(i), w = cardW(), h = cardH();
        int card = kind(i);
        boolean chosen = picked == card, shut = card == 0 && regularOnly();
        boolean hot = !shut && mx >= x && mx < x + w && my >= CARD_TOP && my < CARD_TOP + h;
        // Border colour shows state in order of priority: chosen, then hovered, then idle. A
        // closed card never counts as hovered.
        MenuPaint.panel(g, x, CARD_TOP, w, h, 0, PLATE_TOP, PLATE_BOTTOM, chosen ? -669616 : hot ? -5066544 : -12168592, 0.75f);
        MenuPaint.icon(g, CARD_FRAME, x + 6, CARD_TOP + 6, 56, 0, 0, 48, 48, 48, 48);
        Component kicker, name, brief, ready;
        if (card == 0) {
            String race = shown.race();
            int planet = originPlanet(race);
            // Saiyan and Namekian races show their home planet; other listed races fall back to
            // their racial icon, and unlisted ones show no icon.
            if (planet >= 0) planet(g, planet, x + 14, CARD_TOP + 14, 40);
            else if (RACE_ICONS.contains(race)) MenuPaint.icon(g, ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/hud/racial_icons/" + race + ".png"), x + 14, CARD_TOP + 14, 40, 0, 16, 16, 16, 16, 32);
            kicker = MenuPaint.tr(shut ? "gui.dmzsparking.start.unavailable.kicker" : "gui.dmzsparking.start.prologue.kicker");
            name = perRace(race, "title");
            // A closed prologue card shows the server's note as its text instead of the race
            // brief.
            brief = shut ? MenuPaint.tr(shown.note()) : perRace(race, "brief");
            ready = perRace(race, "ready");
        } else if (card == 2) {
            planet(g, EARTH_ICON, x + 14, CARD_TOP + 14, 40);
            kicker = MenuPaint.tr("gui.dmzsparking.start.z.kicker");
            name = MenuPaint.tr("gui.dmzsparking.start.z.title");
            brief = MenuPaint.tr("gui.dmzsparking.start.z.brief");
            ready = MenuPaint.tr("gui.dmzsparking.start.z.ready");
        } else {
            planet(g, EARTH_ICON, x + 14, CARD_TOP + 14, 40);
            kicker = MenuPaint.tr("gui.dmzsparking.start.regular.kicker");
            name = MenuPaint.tr("gui.dmzsparking.start.regular.title");
            brief = MenuPaint.tr("gui.dmzsparking.start.regular.brief");
            ready = MenuPaint.tr("gui.dmzsparking.start.regular.ready");
        }
        say(g, MenuPaint.fit(this.f_96547_, kicker, w - 84), x + 72, CARD_TOP + 14, shut ? -40876 : chosen ? -669616 : -6906192);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 72, CARD_TOP + 28, 0);
        // The title is drawn at 4/3 scale inside a pushed pose. Its fit width is therefore three
        // quarters of the available width, so that after scaling it spans w - 84.
        g.m_280168_().m_85841_(4.0f / 3.0f, 4.0f / 3.0f, 1.0f);
        say(g, MenuPaint.fit(this.f_96547_, name, (int) ((w - 84) * 0.75f)), 0, 0, -1250068);
        g.m_280168_().m_85849_();
        int y = CARD_TOP + 80;
        // Lowest line start for the brief; a chosen card keeps 22 pixels at the bottom free for
        // its ready line.
        int last = CARD_TOP + h - (chosen ? 22 : 8) - LINE_STEP;
        for (var line : MenuPaint.wrap(this.f_96547_, brief, w - 24)) {
            if (y > last) break;
            say(g, line, x + 12, y, -3287836);
            y += LINE_STEP;
        }
        if (chosen) say(g, MenuPaint.fit(this.f_96547_, ready, w - 24), x + 12, CARD_TOP + h - 22, -8987044);
    }

    private void renderPreparing(GuiGraphics g) {
        int w = Math.min(560, this.f_96543_ - 40);
        int x = (this.f_96543_ - w) / 2;
        int h = 96;
        MenuPaint.panel(g, x, CARD_TOP, w, h, 0, PLATE_TOP, PLATE_BOTTOM, -669616, 0.75f);
        say(g, MenuPaint.tr("gui.dmzsparking.start.prologue.kicker"), x + 12, CARD_TOP + 10, -669616);
        say(g, MenuPaint.fit(this.f_96547_, MenuPaint.tr("gui.dmzsparking.start.preparing", prologueName(), shown.percent()), w - 24), x + 12, CARD_TOP + 24, -1250068);
        int barW = w - 24, barY = CARD_TOP + 40;
        MenuPaint.slant(g, x + 12, barY, barW, 8, 3, BAR_EMPTY, BAR_EMPTY);
        // Clamps percent to 0 to 100 before scaling, so the bar never overruns or goes negative.
        float done = Math.max(0, Math.min(100, shown.percent())) / 100f;
        // Any progress draws at least 4 pixels; 50 percent of a 536-wide bar fills 268.
        if (done > 0) MenuPaint.slant(g, x + 12, barY, Math.max(4, barW * done), 8, 3, -669616, -6918626);
        int y = barY + 18;
        for (var line : MenuPaint.wrap(this.f_96547_, MenuPaint.tr("gui.dmzsparking.start.preparing.note"), w - 24)) {
            // Stops the note once a line would start within 12 pixels of the panel's bottom.
            if (y > CARD_TOP + h - 12) break;
            say(g, line, x + 12, y, -3287836);
            y += LINE_STEP;
        }
    }

    private static Component perRace(String race, String part) {
        // Uses the race-specific key, with the generic key's translated text as the fallback, so a
        // race without its own entry still gets wording.
        return MenuPaint.inFont(Component.m_264568_(
                "gui.dmzsparking.start.prologue." + race + "." + part,
                Component.m_237115_("gui.dmzsparking.start.prologue." + part).getString()));
    }

    private Component prologueName() {
        String race = shown.race();
        return Component.m_264568_(
                "gui.dmzsparking.start.prologue." + race + ".name",
                Component.m_237115_("gui.dmzsparking.start.prologue.name").getString());
    }

    private void say(GuiGraphics g, Component text, int x, int y, int colour) {
        g.m_280614_(this.f_96547_, text, x, y, colour, true);
    }

    private void say(GuiGraphics g, FormattedCharSequence line, int x, int y, int colour) {
        g.m_280649_(this.f_96547_, line, x, y, colour, true);
        // Each wrapped or fitted line is also handed to CutTooltip.drawn with its position.
        CutTooltip.drawn(g, this.f_96547_, line, x, y);
    }
}
