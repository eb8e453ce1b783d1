package com.nornelio.dmzsparking.client.present;

import com.dragonminez.client.gui.dialogue.NpcDialogueScreen;
import com.dragonminez.client.gui.hud.NotificationHUD;
import com.dragonminez.client.gui.hud.layout.HudElement;
import com.dragonminez.client.gui.hud.layout.HudLayout;
import com.dragonminez.common.network.S2C.OpenDialogueNodeS2C;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.client.SpaceHud;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.story.Present;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

/**
 * The client side of the story presentation: speech lines, a narrator panel, a chapter card and the
 * DragonMinez dialogue window. Answers to dialogs are sent back to the server.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class PresentClient {

    /**
     * Record equality covers all four fields, so SAID and SEEN treat two lines with equal speaker,
     * text, duration and figure as one entry.
     */
    private record Line(Component speaker, Component text, long ms, int figure) {
        // A line not tied to a figure.
        Line(Component speaker, Component text, long ms) {
            // -1 marks no figure, and dropOutOfReach never removes such lines.
            this(speaker, text, ms, -1);
        }
    }

    /**
     * The bound passed to every keep call on LINES.
     */
    static final int LINE_QUEUE = 32;
    /** How long the chapter card stays up. */
    static final long CHAPTER_MS = 4200L;

    private static final Deque<Line> LINES = new ArrayDeque<>();
    private static final Set<Line> SAID = new HashSet<>();
    private static final Set<Line> SEEN = new HashSet<>();
    private static ClientLevel linesLevel;
    private static Line current;
    private static long currentSince;
    private static Present.Show panel;
    private static Present.Show chapter;
    private static long chapterSince;

    /** NPC id the story dialogs are opened under. */
    static final String NPC_ID = "dmzsparking_story";

    /** The dragonminez:smooth font used for dialog names. */
    private static final ResourceLocation DMZ_FONT =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "smooth");

    private static NpcDialogueScreen dialogScreen;
    private static String dialogToken;
    private static Component dialogName;     // what the title strip shows
    private static int dialogEntity = -1;    // who, for the portrait
    private static boolean swapping;         // we are replacing the window ourselves; let it pass
    private static Present.Show waitingDialog;
    private static int waitingTicks;

    private PresentClient() {
    }

    public static void apply(Present.Show show) {
        Minecraft mc = Minecraft.m_91087_();
        switch (show.kind()) {
            case LINE -> {
                Component text = show.pages().isEmpty() ? Component.m_237119_() : show.pages().get(0);
                // Without a given speaker, a "Name: words" line is split into speaker and text.
                Component speaker = show.name().getString().isEmpty() ? null : show.name();
                String[] split = speaker == null ? split(text.getString()) : null;
                if (split != null) {
                    speaker = Component.m_237113_(split[0]);
                    text = Component.m_237113_(split[1]);
                }
                // Only LINE goes through keepOnce with SAID. forget and the empty-queue reset take
                // entries out of SAID, so the same line can be kept again.
                Present.keepOnce(
                        LINES,
                        SAID,
                        new Line(speaker, text, readMs(text), show.entity()),
                        LINE_QUEUE
                );
            }
            case DIALOG -> {
                // Wait for the speaking entity to be present on this client before opening the window.
                if (show.entity() >= 0
                        && (mc.f_91073_ == null || mc.f_91073_.m_6815_(show.entity()) == null)) {
                    waitingDialog = show;
                    waitingTicks = 0;
                } else {
                    waitingDialog = null;
                    openDialog(show, false);
                }
            }
            case TALK -> {
                // Every page is queued as its own line, timed by its length, then the talk is advanced.
                for (Component words : show.pages()) {
                    Present.keepLine(LINES, new Line(show.name(), words, readMs(words)), LINE_QUEUE);
                }
                // -2 is sent once, after every page is queued.
                answer(show.token(), -2);
            }
            case TALK_END -> closeDialog();
            case CHAPTER -> {
                // A new chapter replaces any running card, restarts its timer and hides the panel.
                chapter = show;
                chapterSince = Util.m_137550_();
                panel = null;
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12496_, 1.0F));
            }
            case QUEST -> NotificationHUD.push(
                    show.name(),
                    show.pages().isEmpty() ? Component.m_237119_() : show.pages().get(0),
                    Component.m_237119_(),
                    Component.m_237119_(),
                    600
            );
            case PANEL -> panel = show;
            case PANEL_CLEAR -> panel = null;
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        dropOutOfReach(mc);
        if (waitingDialog == null) {
            return;
        }
        Present.Show show = waitingDialog;
        if (mc.f_91073_ != null && mc.f_91073_.m_6815_(show.entity()) != null) {
            waitingDialog = null;
            openDialog(show, false);
        } else if (++waitingTicks >= 100) {
            waitingDialog = null;
            // The speaker never arrived: decline the offer and tell the player why no window opened.
            DMZSparking.LOGGER.warn(
                    "[Story] Decision portrait {} ({}) did not reach this client; declining the offer, not opening an empty window.",
                    show.name().getString(), show.entity()
            );
            // -1 is the same decline answer that closing the window without a choice sends.
            answer(show.token(), -1);
            Component notice = Component.m_264568_(
                    "message.dmzsparking.present.speaker_wait",
                    "The speaker is not ready yet. Approach them and try again."
            );
            Present.keepLine(LINES, new Line(null, notice, readMs(notice)), LINE_QUEUE);
        }
    }

    /** Drops lines whose speaking figure is out of reach. */
    private static void dropOutOfReach(Minecraft mc) {
        // A new world reuses the ids, so lines from the last one are dropped.
        boolean newWorld = mc.f_91073_ != linesLevel;
        linesLevel = mc.f_91073_;
        Predicate<Line> gone = line -> {
            if (line.figure() < 0) {
                return false;
            }
            if (newWorld || mc.f_91073_ == null || mc.f_91074_ == null) {
                return true;
            }
            Entity who = mc.f_91073_.m_6815_(line.figure());
            // Remember that the figure has been seen for this line.
            if (who != null) {
                SEEN.add(line);
            }
            return Present.outOfReach(
                    SEEN.contains(line),
                    who != null,
                    who == null ? 0 : who.m_20280_(mc.f_91074_)
            );
        };
        if (current != null && gone.test(current)) {
            forget(current);
            current = null;
        }
        // Returns true so that, in removeIf, a line is removed exactly when gone is true; forget
        // runs only after gone has matched, because && stops early.
        LINES.removeIf(line -> gone.test(line) && forget(line));
    }

    /** Lets the line be said again later. */
    private static boolean forget(Line line) {
        SAID.remove(line);
        SEEN.remove(line);
        return true;
    }

    private static void openDialog(Present.Show show, boolean talk) {
        Minecraft mc = Minecraft.m_91087_();
        Component name = show.name();
        StringBuilder text = new StringBuilder();
        for (Component page : show.pages()) {
            String words = page.getString();
            String[] split = split(words);
            // A page's "Name: " prefix becomes the title only when no name was given or it names
            // the same speaker. Otherwise the page stays whole.
            if (split != null && (name.getString().isEmpty() || split[0].equals(name.getString()))) {
                name = Component.m_237113_(split[0]);
                words = split[1];
            }
            // Pages are joined with a blank line between them.
            text.append(text.isEmpty() ? "" : "\n\n").append(words);
        }
        List<String> options = talk
                ? List.of(Component.m_237115_("gui.dmzsparking.present.next").getString())
                : show.choices().stream().map(Component::getString).toList();
        // A "next" key turns the window into a single continue option.
        boolean turn = !talk && show.keys().contains("dmzsparking:next");
        // With the "next" key, the one option is sent under index 1000 instead of its position.
        List<Integer> indices = turn
                ? List.of(1000)
                : IntStream.range(0, options.size()).boxed().toList();
        dialogName = name.m_6881_().m_130948_(Style.f_131099_.m_131150_(DMZ_FONT));
        dialogEntity = show.entity();
        // onClosing ignores every close while this is set, so the story window being replaced does
        // not decline its own offer. The finally block clears it even if handleNode throws.
        swapping = true;
        try {
            NpcDialogueScreen.handleNode(new OpenDialogueNodeS2C(
                    NPC_ID,
                    show.entity(),
                    "dmzsparking:" + show.token(),
                    text.toString(),
                    options,
                    indices
            ));
        } finally {
            swapping = false;
        }
        // handleNode opens the window itself; look it up rather than setting it again.
        dialogScreen = mc.f_91080_ instanceof NpcDialogueScreen open ? open : null;
        dialogToken = show.token();
        holdCurrent();
    }

    /** Parks the line being shown so it replays afterwards. */
    private static void holdCurrent() {
        if (current != null) {
            LINES.addFirst(current);
            current = null;
        }
    }

    private static void closeDialog() {
        waitingDialog = null;
        NpcDialogueScreen open = dialogScreen;
        // Fields are cleared before the window closes, so onClosing no longer matches it and sends
        // no decline for a talk the server ended.
        dialogScreen = null;
        dialogToken = null;
        if (open != null && Minecraft.m_91087_().f_91080_ == open) {
            open.m_7379_();
        }
    }

    public static boolean isStoryWindow(Screen screen) {
        return swapping || (screen != null && screen == dialogScreen);
    }

    private static boolean dialogOpen() {
        return dialogScreen != null && Minecraft.m_91087_().f_91080_ == dialogScreen;
    }

    public static Component speakerOf(NpcDialogueScreen screen) {
        if (screen == null || screen != dialogScreen) {
            return null;
        }
        // With no title name, the entity's own name is used while it is loaded on this client.
        if (dialogName.getString().isEmpty() && Minecraft.m_91087_().f_91073_ != null && dialogEntity >= 0) {
            Entity figure =
                    Minecraft.m_91087_().f_91073_.m_6815_(dialogEntity);
            if (figure != null) {
                return figure.m_7755_().m_6881_().m_130948_(Style.f_131099_.m_131150_(DMZ_FONT));
            }
        }
        return dialogName;
    }

    /** Closing the story window without choosing declines the offer. */
    @SubscribeEvent
    public static void onClosing(ScreenEvent.Closing event) {
        if (swapping || event.getScreen() == null || event.getScreen() != dialogScreen) {
            return;
        }
        String token = dialogToken;
        // Cleared before answering, so a repeated closing event for the same window cannot send a
        // second answer.
        dialogScreen = null;
        dialogToken = null;
        if (token != null) {
            answer(token, -1);
        }
    }

    /** Splits "Speaker: words" into its parts. */
    static String[] split(String line) {
        int c = line.indexOf(": ");
        // Cap the left part at a short name, not a long sentence that happens to hold a colon.
        if (c < 1 || c > 28 || !Character.isUpperCase(line.charAt(0))) {
            return null;
        }
        return new String[]{line.substring(0, c), line.substring(c + 2)};
    }

    /** How long a line stays up, from its reading time in ticks. */
    static long readMs(Component text) {
        // A tick is 50 ms, so a reading time of 40 ticks keeps the line up for 2000 ms.
        return Present.readTicks(text.getString()) * 50L;
    }

    static void answer(String token, int choice) {
        SparkingNetwork.sendStoryAnswer(new Present.Answer(token, choice));
    }

    @SubscribeEvent
    public static void onLeave(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the queues and open-window state, so nothing from the last server carries over.
        waitingDialog = null;
        LINES.clear();
        SAID.clear();
        SEEN.clear();
        current = null;
        panel = null;
        chapter = null;
        dialogScreen = null;
        dialogToken = null;
    }

    static void render(ForgeGui gui, GuiGraphics g, float partial, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) {
            return;
        }
        Font font = mc.f_91062_;
        long now = Util.m_137550_();
        // Reset every frame before drawLine, so bandTop only reports a band that was placed in
        // this frame.
        shownTop = Integer.MAX_VALUE;
        // Drawn in this order, so the chapter card lands on top of the line and the panel.
        drawPanel(g, font, width, height);
        drawLine(g, font, width, height, now);
        drawChapter(g, font, width, height, now);
    }

    private static void drawLine(GuiGraphics g, Font font, int width, int height, long now) {
        // While the story window is open the shown line is parked.
        boolean window = dialogOpen();
        if (window) {
            // Put back at the head of the queue and picked again later with a fresh currentSince,
            // so it replays from the start.
            holdCurrent();
        }
        if (current != null && now - currentSince > current.ms()) {
            current = null;
        }
        if (current == null) {
            current = Present.nextLine(LINES, window);
            currentSince = now;
        }
        if (current == null) {
            // The queue is empty, so lines may be said again.
            if (LINES.isEmpty()) {
                SAID.clear();
                SEEN.clear();
            }
            return;
        }
        Component speaker = current.speaker() == null ? null : MenuPaint.inFont(current.speaker());
        Component text = MenuPaint.inFont(current.text());
        // Worked widths: with a 30 px speaker and a 100 px widest row, w = min(max, 136) + 20,
        // plus 28 when a head is drawn.
        int max = Math.min(320, width - 40);
        List<FormattedCharSequence> rows = font.m_92923_(
                text,
                max - (speaker == null ? 0 : font.m_92852_(speaker) + 6)
        );
        // The speaker's head is drawn at the left when a matching entity is nearby.
        LivingEntity who = current.speaker() == null ? null : speakerNear(current.speaker().getString());
        int face = who == null ? 0 : 28;
        int w = Math.min(max, (speaker == null ? 0 : font.m_92852_(speaker) + 6)
                + rows.stream().mapToInt(font::m_92724_).max().orElse(0)) + 20 + face;
        // At least as tall as the 28 px portrait when one is drawn.
        int h = Math.max(8 + rows.size() * 10, face == 0 ? 0 : 28);
        int x = (width - w) / 2;
        int y = lineTop(width, height) - h;
        // Publish where the band now starts.
        shownTop = y;

        // Faded in and out at both ends.
        float age = (float) (now - currentSince) / current.ms();
        // At full duration the line is opaque from 1/8 to 7/8 of its time. At age 0.0625 alpha is
        // 255 * 0.5 = 127, and at age 0.95 it is 255 * 0.4 = 102.
        int alpha = (int) (255 * Math.min(1f, Math.min(age * 8, (1f - age) * 8)));
        if (alpha < 40) {
            return;
        }
        boolean solid = alpha >= 250;

        float sl = 5.0F;
        // Background alpha is scaled to at most 217 of 255, so even a fully shown band stays
        // see-through.
        MenuPaint.slant(g, x, y, w, h, sl, MenuPaint.withAlpha(-15328466, alpha * 217 / 255), MenuPaint.withAlpha(-16118762, alpha * 217 / 255));
        MenuPaint.rect(g, x + 5, y, w - 5, 1, MenuPaint.withAlpha(-669616, alpha));
        if (who != null && alpha >= 200) {
            head(g, who, x + 8, y + 3, 22);
        }
        float tx = x + 10 + face;
        if (speaker != null) {
            MenuPaint.text(g, font, speaker, tx, y + 5, MenuPaint.withAlpha(-669616, alpha), solid);
            tx += font.m_92852_(speaker) + 6;
        }
        for (int i = 0; i < rows.size(); i++) {
            MenuPaint.text(g, font, rows.get(i), tx, y + 5 + i * 10, MenuPaint.withAlpha(
                    speaker == null ? -3287836 : -1250068, alpha), solid);
        }
    }

    /** The nearest living entity within 48 blocks whose name contains the speaker's name. */
    private static LivingEntity speakerNear(String name) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return null;
        }
        String wanted = name.toLowerCase(Locale.ROOT);
        LivingEntity best = null;
        // Holds squared distances and shrinks to each closer match, so the entity kept is the
        // nearest within the bound. The local player is skipped.
        double bestD = 48 * 48;
        for (Entity e : mc.f_91073_.m_104735_()) {
            double d = e.m_20280_(mc.f_91074_);
            if (e instanceof LivingEntity l && e != mc.f_91074_ && d < bestD
                    && e.m_7755_().getString().toLowerCase(Locale.ROOT).contains(wanted)) {
                best = l;
                bestD = d;
            }
        }
        return best;
    }

    /** Draws one entity's head into a given square. */
    private static void head(GuiGraphics g, LivingEntity body, int x, int y, int s) {
        // The whole body is scaled so about 0.27 of its height fills the square. With s = 22 and
        // height 1.8, scale is 22 / 0.486 = 45, and the feet land 81 pixels below y + 1. Heights
        // under 0.5 count as 0.5.
        int scale = (int) (s / (0.27f * Math.max(0.5f, body.m_20206_())));
        int foot = y + 1 + (int) (scale * body.m_20206_());
        // Snapshot the rotations so they can be restored after drawing.
        float yBody = body.f_20883_;
        float yBodyO = body.f_20884_;
        float yRot = body.m_146908_();
        float yRotO = body.f_19859_;
        float xRot = body.m_146909_();
        float xRotO = body.f_19860_;
        float h = body.f_20885_;
        float hO = body.f_20886_;
        g.m_280168_().m_85836_();
        try {
        // Fixed angles give every portrait the same pose whatever way the entity faces. The
        // finally block restores them, so the live entity is not left turned.
        body.f_20884_ = 200f;
        body.f_20883_ = 200f;
        body.m_146922_(200f);
        body.f_19859_ = 200f;
        body.m_146926_(0f);
        body.f_19860_ = 0f;
        body.f_20886_ = 200f;
        body.f_20885_ = 200f;
        // Clipped to the square, so only the top of the scaled body shows.
        g.m_280588_(x, y, x + s, y + s);
        InventoryScreen.m_280432_(
                g,
                x + s / 2,
                foot, scale, new Quaternionf().rotateZ(3.1415927F),
                null,
                body
        );
        g.m_280618_();
        } finally {
            g.m_280168_().m_85849_();
            // Hand the body back the way it was found, on every path.
            body.f_20883_ = yBody;
            body.f_20884_ = yBodyO;
            body.m_146922_(yRot);
            body.f_19859_ = yRotO;
            body.m_146926_(xRot);
            body.f_19860_ = xRotO;
            body.f_20885_ = h;
            body.f_20886_ = hO;
        }
    }

    /** Where the story band begins, or [Integer#MAX_VALUE] while nothing is showing. */
    private static int shownTop = Integer.MAX_VALUE;

    /**
     * The highest point of the story band for this frame, for other HUD parts on the bottom edge that
     * have to get out of its way.
     */
    public static int bandTop(int width, int height) {
        // Integer.MAX_VALUE from shownTop leaves the fixed lineTop as the answer.
        return Math.min(lineTop(width, height), shownTop);
    }

    /** The top edge of the line band: above the hotbar row and above any centered skill slot. */
    private static int lineTop(int width, int height) {
        // With height 480 the band starts at 406. A centered skill slot whose top is above 424
        // moves it to 4 px above that slot.
        int top = height - 74;
        for (HudElement e : new HudElement[]{
                HudElement.SKILL_1, HudElement.SKILL_2, HudElement.SKILL_3, HudElement.SKILL_4}) {
            HudLayout.Box b = HudLayout.resolve(e, width, height);
            // Only slots in the middle half of the width count. Side slots do not overlap the
            // centered band.
            if (b.visible() && b.centerX() > width * 0.25f && b.centerX() < width * 0.75f
                    && b.y() < top + 18) {
                top = (int) b.y() - 4;
            }
        }
        return top;
    }

    private static void drawPanel(GuiGraphics g, Font font, int width, int height) {
        Present.Show p = panel;
        if (p == null) {
            return;
        }
        // Hidden while a space course is shown.
        if (SpaceHud.course() != null) {
            return;
        }
        // Sit just under the main stat card.
        HudLayout.Box main = HudLayout.resolve(HudElement.MAIN, width, height);
        int x = main.visible() ? (int) main.x() : 4;
        int y = main.visible() ? (int) main.bottom() + 6 : 40;
        // Pages are read as label/value pairs. An odd last page is not drawn.
        int rows = p.pages().size() / 2;
        // Measure every key and label so the panel fits the whole bottom row.
        int keysW = 0;
        // Keys and choices are paired up to the shorter of the two lists.
        for (int i = 0; i < p.keys().size() && i < p.choices().size(); i++) {
            keysW += font.m_92852_(Component.m_237117_(p.keys().get(i))) + 6
                    + font.m_92852_(p.choices().get(i)) + 10;
        }
        int w = Math.max(150, keysW + 16);
        // 14 extra pixels hold the keycap row. Without keys only 2 are added.
        int h = 16 + rows * 10 + (p.keys().isEmpty() ? 2 : 14);

        MenuPaint.slant(g, x, y, w, h, 5, -603316716, -435810548);
        MenuPaint.rect(g, x + 5, y, w - 5, 1, -9508724);
        MenuPaint.POD.draw(g, x + 7, y + 3, 9);
        MenuPaint.text(g, font, MenuPaint.inFont(p.name()), x + 19, y + 4, -9508724, true);

        for (int r = 0; r < rows; r++) {
            MenuPaint.text(g, font, MenuPaint.inFont(p.pages().get(2 * r)), x + 9, y + 16 + r * 10, -6906192, true);
            MenuPaint.text(g, font, MenuPaint.inFont(p.pages().get(2 * r + 1)), x + 60, y + 16 + r * 10, -1250068, true);
        }

        // The keycaps with their labels.
        float kx = x + 9;
        float ky = y + 16 + rows * 10 + 1;
        for (int i = 0; i < p.keys().size() && i < p.choices().size(); i++) {
            Component key = Component.m_237117_(p.keys().get(i));
            int kw = font.m_92852_(key) + 6;
            MenuPaint.slant(g, kx, ky, kw, 10, 2, 0xFF465270, 0xFF282E42);
            MenuPaint.text(g, font, key, kx + 3, ky + 1, -1250068, false);
            kx += kw + 4;
            MenuPaint.text(g, font, MenuPaint.inFont(p.choices().get(i)), kx, ky + 1, -3287836, true);
            kx += font.m_92852_(p.choices().get(i)) + 10;
        }
    }

    private static void drawChapter(GuiGraphics g, Font font, int width, int height, long now) {
        Present.Show c = chapter;
        if (c == null) {
            return;
        }
        long age = now - chapterSince;
        // The card is dropped on the first frame past CHAPTER_MS.
        if (age > CHAPTER_MS) {
            chapter = null;
            return;
        }
        // Fades in while sliding down, then fades out.
        float in = Math.min(1f, age / 400f);
        float out = Math.min(1f, (CHAPTER_MS - age) / 600f);
        int alpha = (int) (255 * Math.min(in, out));
        int w = Math.min(320, width - 40);
        int h = 62;
        int x = (width - w) / 2;
        float slam = 1f - in;
        int y = (int) (height * 0.26f + slam * 12); // rides down onto the resting line as it settles

        // Header bar above the card.
        int barH = 18;
        g.m_280163_(MenuPaint.HEADER, x, y - barH, 0, 0, w, barH, w, barH);

        MenuPaint.panel(g, x, y, w, h, 8, MenuPaint.withAlpha(-15197662, alpha), MenuPaint.withAlpha(-15855851, alpha), MenuPaint.withAlpha(-669616, alpha), 1f);
        Component kicker = MenuPaint.inFont(c.name());
        Component title = MenuPaint.inFont(c.pages().get(0));
        // The subtitle is the first choice, if any.
        Component sub = MenuPaint.inFont(c.choices().isEmpty() ? Component.m_237119_() : c.choices().get(0));
        MenuPaint.text(g, font, kicker, x + (w - font.m_92852_(kicker)) / 2f, y - 13, MenuPaint.withAlpha(-1250068, alpha), true);
        // The title is drawn at scale 2, so its width is doubled for centering.
        MenuPaint.text(g, font, title, x + (w - font.m_92852_(title) * 2) / 2f, y + 12, MenuPaint.withAlpha(-669616, alpha), true, 2f);
        MenuPaint.text(g, font, sub, x + (w - font.m_92852_(sub)) / 2f, y + 42, MenuPaint.withAlpha(-3287836, alpha), true);
    }

    /**
     * RegisterGuiOverlaysEvent is posted on the mod bus, hence this separate subscriber.
     */
    @Mod.EventBusSubscriber(modid = "dmzsparking", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class PresentOverlay {

        private PresentOverlay() {
        }

        @SubscribeEvent
        public static void registerPresentOverlay(RegisterGuiOverlaysEvent event) {
            event.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "story_present", PresentClient::render);
        }
    }
}
