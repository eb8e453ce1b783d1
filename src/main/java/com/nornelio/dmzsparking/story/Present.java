package com.nornelio.dmzsparking.story;

import com.dragonminez.common.dialogue.DialogueService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.client.present.PresentClient;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.forgespi.locating.IModFile;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Shows the story to the player: spoken lines in the action bar, dialogues with choices,
 * chapter cards, quest lines and panels. All texts arrive as finished Components, built on
 * the server and sent whole.
 * Client side: {@link com.nornelio.dmzsparking.client.present.PresentClient}.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Present {

    static final int ID_SHOW = 49;
    static final int ID_ANSWER = 50;
    /**
     * 2400 ticks, about two minutes at 20 ticks a second, to answer before the answer is ignored.
     */
    static final long ANSWER_TICKS = 2400L;

    /** A talk page was read on: the next line of the conversation follows. */
    public static final int ADVANCE = -2;

    /** The window closed - the player has not chosen. */
    public static final int CLOSED = -1;

    /** Asks a dialogue for its next page. */
    public static final int PAGE_NEXT = 1000;

    private static final int TEXT_MOST = 32767;

    /** Prefix of the dialogue node ids that carry a story answer. */
    public static final String NODE_PREFIX = "dmzsparking:";

    public enum Kind {
        /** One line spoken, in the action bar - never covers the screen. */
        LINE,
        /** A shown exchange: pages, choices on the last one. */
        DIALOG,
        /** The next line of the running conversation into its window. */
        TALK,
        /** The conversation is over. */
        TALK_END,
        /**
         * Shown by chapter(): kicker, title and subtitle.
         */
        CHAPTER,
        /** A small card: a title and where to go. */
        QUEST,
        /** A titled panel of prose plus key hints. */
        PANEL,
        /** Takes the panel off the screen. */
        PANEL_CLEAR
    }

    /**
     * One outgoing message. {@code entity} says which figure speaks (-1: none, the message's own
     * name stands). {@code name}/{@code pages}/{@code choices} are finished Components; {@code keys}
     * is parallel to {@code choices}.
     */
    public record Show(Kind kind, int entity, String token, Component name, List<Component> pages,
                       List<Component> choices, List<String> keys) {

        /**
         * The reads must mirror encode field for field: kind, entity, token (64), name, pages,
         * choices, keys (128 each).
         */
        public Show(FriendlyByteBuf b) {
            this(b.m_130066_(Kind.class), b.m_130242_(), b.m_130136_(64), b.m_130238_(),
                    readList(b), readList(b), readKeys(b));
        }

        void encode(FriendlyByteBuf b) {
            b.m_130068_(kind);
            b.m_130130_(entity);
            // A null token goes out as "" and a null name as Component.m_237119_(), so the reader
            // never sees null.
            b.m_130072_(token == null ? "" : token, 64);
            b.m_130083_(name == null ? Component.m_237119_() : name);
            writeList(b, pages);
            writeList(b, choices);
            // Keys go out capped at 8, as the reader takes them; each key is limited to 128 characters.
            int n = Math.min(8, keys.size());
            b.m_130130_(n);
            for (int i = 0; i < n; i++) b.m_130072_(keys.get(i), 128);
        }

        void handle(Supplier<NetworkEvent.Context> s) {
            NetworkEvent.Context c = s.get();
            // The lambda only runs on the client dist, so PresentClient is never loaded on a
            // dedicated server.
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> PresentClient.apply(this)));
            c.setPacketHandled(true);
        }

        // Lists have a clear cap on the wire.
        private static List<Component> readList(FriendlyByteBuf b) {
            // Both sides cap a list at 32 entries; the writer sends only the first 32.
            int n = Math.min(32, b.m_130242_());
            List<Component> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++) out.add(b.m_130238_());
            return out;
        }

        private static void writeList(FriendlyByteBuf b, List<Component> l) {
            int n = Math.min(32, l.size());
            b.m_130130_(n);
            for (int i = 0; i < n; i++) b.m_130083_(l.get(i));
        }

        private static List<String> readKeys(FriendlyByteBuf b) {
            // At most 8 keys are read back.
            int n = Math.min(8, b.m_130242_());
            List<String> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++) out.add(b.m_130136_(128));
            return out;
        }
    }

    /** Client -> server: the answer to a DIALOG page. */
    public record Answer(String token, int choice) {

        public Answer(FriendlyByteBuf b) {
            this(b.m_130136_(64), b.m_130242_());
        }

        void encode(FriendlyByteBuf b) {
            b.m_130072_(token, 64);
            b.m_130130_(choice);
        }

        void handle(Supplier<NetworkEvent.Context> s) {
            NetworkEvent.Context c = s.get();
            ServerPlayer from = c.getSender();
            // The sender is read before the work is queued. answered returns early when it is
            // null.
            c.enqueueWork(() -> answered(from, this));
            c.setPacketHandled(true);
        }
    }

    private record Pending(String token, int choices, BiConsumer<ServerPlayer, Integer> then, long until,
                           // The whole exchange and the page on screen: paged through one at a
                           // time. Only the last page carries the choices.
                           Show shown, int page) {
        Pending(String token, int choices, BiConsumer<ServerPlayer, Integer> then, long until) {
            this(token, choices, then, until, null, 0);
        }
    }

    /** The exchange waiting for an answer from the player. */
    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();
    /** An open window on a player: the hotbar stands down until it is answered or closed. */
    private static final Map<UUID, String> HOLD = new ConcurrentHashMap<>();
    /** Set once a talk was read on to its end - taken by {@link #advanced}. */
    private static final Map<UUID, Boolean> ADVANCED = new ConcurrentHashMap<>();
    /** The conversation running on this player: its line count. */
    private static final Map<UUID, Integer> TALKS = new ConcurrentHashMap<>();
    /** Lines spoken to the player in a talk and not yet read on. */
    private static final Map<UUID, List<Unread>> UNREAD = new ConcurrentHashMap<>();

    /** Talks that are paused: new lines are kept, never shown by themselves. */
    private static final Set<UUID> PAUSED = ConcurrentHashMap.newKeySet();
    /** What runs once a paused talk is resumed. */
    private static final Map<UUID, Consumer<ServerPlayer>> RESUME = new ConcurrentHashMap<>();
    /** Why a talk is paused, in the player's words. */
    private static final Map<UUID, String> NOTE = new ConcurrentHashMap<>();
    /** The note shown when a pause names nothing of its own. */
    public static final String PAUSED_LINE = "Conversation paused - continue it under NOW.";

    /** One line the player has been shown, kept for NOW - texts only, no entities. */
    public record Unread(Component name, Component words) {}

    private Present() {}

    /** One line waiting for its turn in the window. */
    private record Page(int entity, Component name, Component words) {}

    /** Lines waiting for their turn, behind the one on the screen. */
    private static final Map<UUID, Deque<Page>> QUEUE = new ConcurrentHashMap<>();
    /** These talks end once their line on the screen is read. */
    private static final Set<UUID> ENDED = ConcurrentHashMap.newKeySet();
    /** Talks read to their end: server tick they ran dry at. */
    private static final Map<UUID, Integer> IDLE_SINCE = new ConcurrentHashMap<>();

    // ---------- reading time ----------

    /** Shortest time a line stays readable. */
    public static final long LINE_MIN_MS = 3_500L;

    /** Milliseconds per character - takes over where a line outruns the minimum. */
    public static final long LINE_PER_CHAR_MS = 55L;

    /** Ticks of grace after the last letter of a line is read. */
    public static final long READ_AIR = 20L;

    /** Tick at which the running read-out to a player ends. */
    private static final Map<UUID, Long> READ_UNTIL = new ConcurrentHashMap<>();

    /** Talks read to their end close after this many ticks without a new line. */
    static final int TALK_IDLE_TICKS = 60;

    /**
     * Ticks a text needs to be read: grows with its length, never below the minimum, rounded
     * up to whole ticks.
     */
    public static long readTicks(String text) {
        // Worked numbers: "" gives 3500 ms, 70 ticks; 100 characters give 5500 ms, 110 ticks; 101
        // give 5555 ms, 112 ticks. Length wins from 64 characters on, since 64 × 55 = 3520 > 3500.
        // A null text counts as empty.
        long ms = Math.max(LINE_MIN_MS, (text == null ? 0 : text.length()) * LINE_PER_CHAR_MS);
        // Integer ceiling to 50 ms ticks: adding 49 rounds any remainder up.
        return (ms + 49L) / 50L;
    }

    /**
     * When the text is read to its end - counted from now at the earliest, so it never ends in
     * the past, and a running read-out is never shortened, only extended.
     */
    public static long readEnd(long now, long readingUntil, long ticks) {
        // Example: now 100, running until 150, 70 ticks → 220. With nothing running (0) → 170.
        return Math.max(now, readingUntil) + ticks;
    }

    /**
     * Marks the text as read out to the player: from the end of the running read-out
     * ({@link #readEnd}), so no two lines ever read over each other.
     */
    public static void reads(UUID player, long now, String text) {
        long ticks = readTicks(text);
        // compute runs atomically per player, so two lines read out at once still chain end to
        // end.
        READ_UNTIL.compute(player, (k, until) -> readEnd(now, until == null ? 0L : until, ticks));
    }

    /** When the running read-out ends - 0 for a player nothing has been read to. */
    public static long readUntil(UUID player) {
        return READ_UNTIL.getOrDefault(player, 0L);
    }

    /** Forgets the read-out, so the map does not grow. */
    static void forgetReading(UUID player) {
        READ_UNTIL.remove(player);
    }

    /** Whether a read-out still runs, its grace included. */
    public static boolean stillReads(long readUntil, long now) {
        // 0 means nothing is being read. Example: a read-out ending at 170 still counts at tick
        // 189 and is over at 190.
        return readUntil > 0L && readUntil + READ_AIR > now;
    }

    /**
     * Every line goes out in the action bar over the still controllable screen; the parameters
     * do not change the route.
     */
    public enum TalkRoute { PAGE, HOTBAR }

    public static TalkRoute talkRoute(boolean speakerThere, boolean talkOpen, boolean busy) {
        return TalkRoute.HOTBAR;
    }

    // ---------- waiting lines ----------

    /** While a window is open the following line waits; otherwise the oldest comes out. */
    public static <T> T nextLine(Deque<T> waiting, boolean windowOpen) {
        // While the window is open nothing is taken, so the waiting lines stay in the deque.
        return windowOpen ? null : waiting.pollFirst();
    }

    /** Keeps a line, dropping the oldest ones beyond the cap. */
    public static <T> void keepLine(Deque<T> waiting, T line, int most) {
        // After the call the deque holds at most "most" lines. A cap of 0 or less still keeps the
        // new line alone, because the loop stops once the deque is empty.
        while (waiting.size() >= most && !waiting.isEmpty()) {
            waiting.pollFirst();
        }
        waiting.addLast(line);
    }

    /** Keeps a line only if it was not said before in this set. */
    public static <T> boolean keepOnce(Deque<T> waiting, Set<T> said, T line, int most) {
        // Set.add returns false for a line already said, so it is neither queued nor counted.
        // Clearing the set lets it be said again.
        if (!said.add(line)) return false;
        keepLine(waiting, line, most);
        return true;
    }

    /**
     * A figure that is there is out of reach beyond {@link #LINE_REACH}; one that is not
     * there is out of reach once it had been seen.
     */
    public static boolean outOfReach(boolean seen, boolean there, double distanceSqr) {
        // Compared squared: 24 blocks → 576. A distance of exactly 576 is still in reach.
        return there ? distanceSqr > LINE_REACH * LINE_REACH : seen;
    }

    /** How far a figure's line reaches. */
    public static final double LINE_REACH = 24.0;
    /** The key of the Next choice on a dialogue page. */
    public static final String PAGE_KEY = "dmzsparking:next";

    public static void register(SimpleChannel on) {
        // IDs 49 and 50 must be unique on this channel, and the direction fixes who may send each
        // message.
        on.messageBuilder(Show.class, ID_SHOW, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Show::encode).decoder(Show::new).consumerMainThread(Show::handle).add();
        on.messageBuilder(Answer.class, ID_ANSWER, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Answer::encode).decoder(Answer::new).consumerMainThread(Answer::handle).add();
        // Messages sent before this assignment are dropped by send. The field is volatile so other
        // threads see the channel once set.
        channel = on;
    }

    private static volatile SimpleChannel channel;

    private static void send(ServerPlayer p, Show show) {
        SimpleChannel on = channel;
        // No channel or no player: the message is silently dropped.
        if (on != null && p != null) {
            on.send(PacketDistributor.PLAYER.with(() -> p), show);
        }
    }

    /** One line, spoken - {@link #line(ServerPlayer, Entity, Component, Component)} without a figure, typically the narrator. */
    public static void line(ServerPlayer p, Component speaker, Component text) {
        send(p, lineShow(speaker, text));
    }

    /** One line, spoken by a figure in the world: the action bar leads it with his name. */
    public static void line(ServerPlayer p, Entity figure, Component speaker, Component text) {
        // A missing figure is sent as entity -1, the same as a line without a figure.
        send(p, lineShow(figure == null ? -1 : figure.m_19879_(), speaker, text));
    }

    static Show lineShow(Component speaker, Component text) {
        return lineShow(-1, speaker, text);
    }

    static Show lineShow(int figure, Component speaker, Component text) {
        return new Show(Kind.LINE, figure, "", speaker, List.of(text), List.of(), List.of());
    }

    /**
     * A shown exchange, answered with buttons. {@code then} receives the index of the chosen
     * answer, or {@link #CLOSED} when there was nothing to choose. {@code speaker} (may be null)
     * is the figure handling the exchange.
     */
    public static void dialog(ServerPlayer p, Entity speaker, Component name, List<Component> pages,
                              List<Component> choices, BiConsumer<ServerPlayer, Integer> then) {
        // Precondition: choices and name are non-null, because name.getString() is read on this
        // path. With no choices, the callback still runs once, with CLOSED, after all the lines
        // went out.
        if (!decisionWindow(choices.size())) {
            // Without a real decision there is no window: every page simply runs as a line.
            // Blank name: the figure's own name stands.
            Component spokenBy = name.getString().isEmpty() && speaker != null ? speaker.m_5446_() : name;
            for (Component words : pages) line(p, speaker, spokenBy, words);
            if (then != null) then.accept(p, CLOSED);
            return;
        }
        // A random 64-bit value in hex, at most 16 characters, well under the 64-character token
        // limit on the wire. It never starts with "talk-", so answers to it are never taken for
        // talk pages.
        String token = Long.toHexString(ThreadLocalRandom.current().nextLong());
        // Only the first page leaves: the rest waits under the same token until it is asked for.
        Show all = new Show(Kind.DIALOG, speaker == null ? -1 : speaker.m_19879_(), token, name,
                pages, choices, List.of());
        // Replaces any exchange already open for this player. The earlier one's callback is then
        // never called, and its answers fail the token check.
        PENDING.put(p.m_20148_(),
                new Pending(token, choices.size(), then, p.m_284548_().m_46467_() + ANSWER_TICKS, all, 0));
        HOLD.put(p.m_20148_(), token);
        send(p, pageOf(all, 0));
    }

    /** A window only where there is a decision - never one nobody can answer. */
    static boolean decisionWindow(int offered) {
        return offered > 0;
    }

    /** One DIALOG chunk: the page on the screen, the Next choice while more follow. */
    static Show pageOf(Show all, int page) {
        // With an empty page list, size()-1 is -1, so page 0 already counts as last: no words, and
        // the real choices are shown. A page beyond the end is clamped to the last one.
        boolean last = page >= all.pages().size() - 1;
        List<Component> words = all.pages().isEmpty() ? List.of()
                : List.of(all.pages().get(Math.min(page, all.pages().size() - 1)));
        return new Show(Kind.DIALOG, all.entity(), all.token(), all.name(), words,
                last ? all.choices() : List.of(Component.m_237115_("gui.dmzsparking.present.next")),
                // The Next choice carries the page key; the last page goes out without a key.
                last ? List.of() : List.of("dmzsparking:next"));
    }

    /**
     * The next line of a conversation. Its route comes from {@link #talkRoute}; in the action
     * bar it returns false, as a window page true once queued.
     */
    public static boolean talk(ServerPlayer p, Entity speaker, Component name, Component text) {
        UUID id = p.m_20148_();
        if (talkRoute(speaker != null, TALKS.containsKey(id) || PAUSED.contains(id), busy(p))
                == TalkRoute.HOTBAR) {
            send(p, lineShow(name, text));
            return false;
        }
        return page(p, speaker == null ? -1 : speaker.m_19879_(), name, text);
    }

    private static boolean page(ServerPlayer p, int speaker, Component name, Component text) {
        UUID id = p.m_20148_();
        // Everything spoken is kept as unread until it is read on.
        UNREAD.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(new Unread(name, text));
        // A paused talk brings nothing to the screen by itself.
        if (PAUSED.contains(id)) return false;
        QUEUE.computeIfAbsent(id, k -> new ConcurrentLinkedDeque<>()).addLast(new Page(speaker, name, text));
        // While a window stands open the page waits behind it; the running window pulls it up
        // once its page is answered.
        Pending open = PENDING.get(id);
        // A window whose deadline has passed counts as closed, so a new page is shown at once
        // instead of waiting for an answer that would be rejected anyway.
        if (open == null || p.m_284548_().m_46467_() > open.until()) {
            showNextPage(p);
        }
        return true;
    }

    /** Brings the next pending page into the window; false when the conversation has nothing left. */
    private static boolean showNextPage(ServerPlayer p) {
        UUID id = p.m_20148_();
        Deque<Page> queue = QUEUE.get(id);
        Page page = queue == null ? null : queue.pollFirst();
        if (page == null) return false;
        // A shown page means the talk is no longer dry, so the idle close in onTick must not fire.
        IDLE_SINCE.remove(id);
        // TALKS counts the lines of the conversation, starting at 1, so each page gets its own
        // token, "talk-1", "talk-2" and so on, and an answer to an older page fails the token
        // check.
        String token = "talk-" + TALKS.merge(id, 1, Integer::sum);
        HOLD.put(id, token);
        // One "choice" and no callback is what marks a talk page for the ADVANCE branch in
        // answered.
        PENDING.put(id, new Pending(token, 1, null, p.m_284548_().m_46467_() + ANSWER_TICKS));
        send(p, new Show(Kind.TALK, page.entity(), token, page.name(), List.of(page.words()), List.of(), List.of()));
        return true;
    }

    /**
     * Ends the conversation: a talk line still on the screen stays until it is read on,
     * otherwise the conversation closes right away.
     */
    public static void endTalk(ServerPlayer p) {
        UUID id = p.m_20148_();
        Pending shown = PENDING.get(id);
        // The token prefix tells a talk page from a dialog. An expired talk Pending still counts,
        // so the talk then ends only when it is read on.
        if (shown != null && shown.token().startsWith("talk-")) {
            ENDED.add(id);
        } else {
            closeTalk(p);
        }
    }

    /**
     * PENDING, HOLD, UNREAD and PAUSED are left as they are here; callers that need them gone
     * clear them themselves.
     */
    private static void closeTalk(ServerPlayer p) {
        UUID id = p.m_20148_();
        TALKS.remove(id);
        ENDED.remove(id);
        QUEUE.remove(id);
        IDLE_SINCE.remove(id);
        send(p, new Show(Kind.TALK_END, -1, "", Component.m_237119_(), List.of(), List.of(), List.of()));
    }

    // ---------- one-way cards ----------

    /** The chapter card: a kicker, the title and the subtitle. */
    public static void chapter(ServerPlayer p, Component kicker, Component title, Component sub) {
        // The slots are reused: the kicker goes in name, the title as the only page, the subtitle
        // in the choices list.
        send(p, new Show(Kind.CHAPTER, -1, "", kicker, List.of(title), List.of(sub), List.of()));
    }

    /** The quest line: a small title and a where-to below it. */
    public static void quest(ServerPlayer p, Component title, Component where) {
        send(p, new Show(Kind.QUEST, -1, "", title, List.of(where), List.of(), List.of()));
    }

    /** A story panel: its title, the prose paragraphs, and the key hints with their labels. */
    public static void panel(ServerPlayer p, Component title, List<Component> paragraphs,
                             List<Component> hintLabels, List<String> hintKeys) {
        send(p, new Show(Kind.PANEL, -1, "", title, paragraphs, hintLabels, hintKeys));
    }

    /** Takes the panel off. */
    public static void panelClear(ServerPlayer p) {
        send(p, new Show(Kind.PANEL_CLEAR, -1, "", Component.m_237119_(), List.of(), List.of(), List.of()));
    }

    /** Whether an open window is holding the hotbar down for the player. */
    public static boolean holding(UUID player) {
        return HOLD.containsKey(player);
    }

    /** Whether the player has read a talk on to its end since the last question - asked and forgotten in one. */
    public static boolean advanced(UUID player) {
        // remove reads and clears in one step, so each talk run to its end is reported only once.
        return ADVANCED.remove(player) != null;
    }

    /** Whether the talks to this player are paused. */
    public static boolean paused(UUID player) {
        return PAUSED.contains(player);
    }

    /** Pauses the talks to this player. */
    public static void pause(UUID player) {
        PAUSED.add(player);
    }

    /**
     * Pauses the talks until {@link #resume} is asked for; {@code then} runs at that point,
     * {@code note} names what the pause waits for.
     */
    public static void pauseUntilAsked(ServerPlayer p, String note, Consumer<ServerPlayer> then) {
        PAUSED.add(p.m_20148_());
        RESUME.put(p.m_20148_(), then);
        NOTE.put(p.m_20148_(), note);
    }

    /** What the pause waits for - the general note when nothing was named. */
    public static String pauseNote(UUID player) {
        // This literal must stay equal to PAUSED_LINE; check() compares against it.
        return NOTE.getOrDefault(player, "Conversation paused - continue it under NOW.");
    }

    /**
     * Drops the note and the waiting action; the pause ends with it when no unread lines
     * remain.
     */
    public static void unpause(UUID player) {
        NOTE.remove(player);
        // The pause only lifts when a waiting action was actually dropped and no unread lines
        // remain; without a RESUME entry the pause stays.
        if (RESUME.remove(player) != null && UNREAD.getOrDefault(player, List.of()).isEmpty()) {
            PAUSED.remove(player);
        }
    }

    /**
     * Resumes the paused conversation: the unread lines go out in the action bar, oldest first,
     * then the waiting action runs. Returns whether anything was paused.
     */
    public static boolean resume(ServerPlayer p) {
        // The note goes even when nothing was paused.
        NOTE.remove(p.m_20148_());
        if (!PAUSED.remove(p.m_20148_())) {
            return false;
        }
        List<Unread> left = UNREAD.remove(p.m_20148_());
        if (left != null) {
            // The replayed lines go out before the waiting action runs, so anything the action
            // says follows them.
            for (Unread u : left) send(p, lineShow(u.name(), u.words()));
        }
        Consumer<ServerPlayer> then = RESUME.remove(p.m_20148_());
        if (then != null) then.accept(p);
        return true;
    }

    /** Ends the pause and hands over the unread lines, oldest first. */
    public static List<Unread> takeUnread(UUID player) {
        // RESUME is left in place.
        PAUSED.remove(player);
        NOTE.remove(player);
        List<Unread> left = UNREAD.remove(player);
        return left == null ? List.of() : left;
    }

    /**
     * Lifts pauses that wait for nothing: no waiting action, no unread lines, and no scene
     * ({@code waiting}) for the player.
     */
    public static void unpauseIdle(Predicate<UUID> waiting) {
        // A pause stays while any one of the three still waits: an action, unread lines or a
        // scene.
        PAUSED.removeIf(id -> !RESUME.containsKey(id)
                && UNREAD.getOrDefault(id, List.of()).isEmpty()
                && !waiting.test(id));
    }

    /** A player is busy when hurt within the last 100 ticks, flying or riding. */
    static boolean busyRule(long sinceHurt, boolean flying, boolean onVehicle) {
        // Example: hurt 20 ticks ago is busy, 200 ticks ago is not, -1 is never.
        return (sinceHurt >= 0 && sinceHurt < 100) || flying || onVehicle;
    }

    private static boolean busy(ServerPlayer p) {
        int hurtAt = p.m_21213_();
        // A hurt time of 0 stands for never hurt and becomes -1, which busyRule treats as not
        // busy.
        long since = hurtAt == 0 ? -1 : p.f_19797_ - hurtAt;
        boolean flying = p.m_150110_().f_35935_ || p.m_21255_();
        // Flight as a DragonMineZ skill counts too.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (data != null && data.getSkills().isSkillActive("fly")) {
            flying = true;
        }
        return busyRule(since, flying, p.m_20159_());
    }

    /** Answers from DragonMineZ dialogue nodes whose id is dmzsparking:TOKEN. */
    public static void choiceFromDialogue(ServerPlayer from, String nodeId, int index) {
        // Must stay equal to NODE_PREFIX. The rest of the node id is taken as the token.
        final String marker = "dmzsparking:";
        if (from == null || nodeId == null || !nodeId.startsWith(marker)) return;
        String token = nodeId.substring(marker.length());
        // Talk nodes have no choices: the first option reads on, any other is ignored.
        answered(from, new Answer(token, token.startsWith("talk-") ? (index == 0 ? ADVANCE : Integer.MIN_VALUE) : index));
    }

    /**
     * Every answer lands here on the server thread. The order of checks matters: a closed talk is
     * handled before the token check, so it tears the talk down even when its token no longer
     * matches the open exchange.
     */
    private static void answered(ServerPlayer from, Answer a) {
        if (from == null) return;
        Pending p = PENDING.get(from.m_20148_());
        // An answer to the open exchange after its deadline counts as the window closed.
        if (p != null && p.token().equals(a.token()) && from.m_284548_().m_46467_() > p.until()) {
            a = new Answer(a.token(), CLOSED);
        }
        // A talk closed without reading on: the conversation stops and pauses.
        if (a.choice() == CLOSED && a.token().startsWith("talk-")) {
            // Only an exchange with this very token is dropped, so a newer dialog that replaced
            // the talk keeps its window and callback.
            if (p != null && p.token().equals(a.token())) {
                PENDING.remove(from.m_20148_());
                HOLD.remove(from.m_20148_());
            }
            QUEUE.remove(from.m_20148_());
            TALKS.remove(from.m_20148_());
            ENDED.remove(from.m_20148_());
            IDLE_SINCE.remove(from.m_20148_());
            // The talk pauses instead of ending, and UNREAD is left as it is, so resume or
            // takeUnread can still hand over the lines not read on.
            PAUSED.add(from.m_20148_());
            return;
        }
        // A stale token is only logged.
        if (p == null || !p.token().equals(a.token())) {
            DMZSparking.LOGGER.info("[Story] {}: an answer to no open conversation ({}) - ignored.",
                    from.m_36316_().getName(), a.token());
            return;
        }
        // "Next" is not a choice: the exchange pages on until the real choices come.
        if (a.choice() == PAGE_NEXT) {
            if (p.shown() != null && p.page() < p.shown().pages().size() - 1) {
                Pending next = new Pending(p.token(), p.choices(), p.then(),
                        from.m_284548_().m_46467_() + ANSWER_TICKS, p.shown(), p.page() + 1);
                PENDING.put(from.m_20148_(), next);
                send(from, pageOf(p.shown(), next.page()));
            }
            return;
        }
        // A talk line read on: the next waiting line follows, or the talk runs dry.
        if (a.choice() == ADVANCE) {
            // Only talk pages (no callback, token "talk-N") read on. An ADVANCE sent against a
            // dialog token falls through to the return and is ignored.
            if (p.then() == null && p.token().startsWith("talk-")) {
                UUID id = from.m_20148_();
                PENDING.remove(id);
                List<Unread> unread = UNREAD.get(id);
                // Index 0 is the line on the screen, because page() appends to UNREAD in the same
                // order it queues.
                if (unread != null && !unread.isEmpty()) unread.remove(0);
                if (showNextPage(from)) {
                    return;
                }
                // The queue ran dry: the window is released.
                HOLD.remove(id);
                UNREAD.remove(id);
                ADVANCED.put(id, true);
                if (ENDED.contains(id)) {
                    closeTalk(from);
                } else {
                    // Stored on the same counter that onTick reads as now, so the idle interval is
                    // measured against one clock.
                    IDLE_SINCE.put(id, from.f_8924_.m_129921_());
                }
            }
            return;
        }
        // CLOSED passes even though it is negative; every other value must lie in 0..choices-1.
        // The Integer.MIN_VALUE from choiceFromDialogue fails here: a talk's Pending has 1 choice,
        // so it is dropped.
        if (a.choice() != CLOSED && (a.choice() < 0 || a.choice() >= p.choices())) {
            return;
        }
        // Close before continuing: the callback may open its own exchange straight away.
        PENDING.remove(from.m_20148_());
        HOLD.remove(from.m_20148_());
        if (p.then() != null) {
            p.then().accept(from, a.choice());
        }
        // Nothing opened and nothing waiting: the window closes.
        if (!HOLD.containsKey(from.m_20148_()) && !showNextPage(from) && a.choice() != CLOSED) {
            send(from, new Show(Kind.TALK_END, -1, "", Component.m_237119_(), List.of(), List.of(), List.of()));
        }
    }

    /** Closes talks left idle after their last line for too long. */
    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, at the end of the tick, and returns at once while no talk is
        // idle.
        if (event.phase != TickEvent.Phase.END || IDLE_SINCE.isEmpty()) return;
        int now = event.getServer().m_129921_();
        for (Map.Entry<UUID, Integer> e : IDLE_SINCE.entrySet()) {
            // A talk closes once more than 60 ticks have passed. Example: dry at 1000, it closes
            // at 1061, not while a window holds the player.
            if (now - e.getValue() > TALK_IDLE_TICKS && !HOLD.containsKey(e.getKey())) {
                ServerPlayer p = event.getServer().m_6846_().m_11259_(e.getKey());
                if (p != null) {
                    closeTalk(p);
                }
                // Removing during the loop is allowed on a ConcurrentHashMap. The entry also goes
                // when the player is no longer online.
                IDLE_SINCE.remove(e.getKey());
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        // UNREAD and PAUSED are not cleared here, so a paused talk and its lines outlast the
        // logout for as long as the server runs.
        PENDING.remove(id);
        HOLD.remove(id);
        ADVANCED.remove(id);
        TALKS.remove(id);
        QUEUE.remove(id);
        ENDED.remove(id);
        IDLE_SINCE.remove(id);
        RESUME.remove(id);
        NOTE.remove(id);
        forgetReading(id);
    }

    /** A stopped server leaves no read-out times behind for a later world. */
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Only the read-out times are cleared here.
        READ_UNTIL.clear();
    }

    /**
     * Self-check over the rules: busy players, pauses, line routing, the waiting lines, the
     * reach rule, dialogue paging and reading time. Returns what is wrong.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        if (!busyRule(20, false, false) || busyRule(200, false, false)
                || busyRule(-1, false, false) || !busyRule(-1, true, false)
                || !busyRule(-1, false, true)) {
            wrong.add("a conversation could open on a player just hit, flying or riding - or never on one at peace");
        }
        // A pause holds while unread lines or a scene wait, and ends with nothing left.
        UUID probe = new UUID(7L, 7L);
        PAUSED.add(probe);
        UNREAD.put(probe, new CopyOnWriteArrayList<>(List.of(new Unread(Component.m_237113_("Goku"), Component.m_237113_("a")))));
        // The first call must keep the pause because of the unread line, the second because of the
        // scene; only the third, with neither, may lift it.
        unpauseIdle(id -> false);
        boolean keptWithPages = PAUSED.contains(probe);
        UNREAD.remove(probe);
        unpauseIdle(id -> true);
        boolean keptWithScene = PAUSED.contains(probe);
        unpauseIdle(id -> false);
        boolean endsIdle = !PAUSED.contains(probe);
        PAUSED.remove(probe);
        if (!keptWithPages || !keptWithScene || !endsIdle) {
            wrong.add("a closed talk could open again by itself while pages or its scene wait - or stay closed with nothing left");
        }
        // Every line lands in the action bar, whatever the situation.
        for (boolean speakerThere : new boolean[]{false, true}) {
            for (boolean talkOpen : new boolean[]{false, true}) {
                for (boolean busy : new boolean[]{false, true}) {
                    if (talkRoute(speakerThere, talkOpen, busy) != TalkRoute.HOTBAR) {
                        wrong.add("narration takes the player's controls instead of using the hotbar");
                    }
                }
            }
        }
        // DIALOG only opens when a decision is really to be made.
        if (decisionWindow(0) || !decisionWindow(1) || !decisionWindow(2)) {
            wrong.add("narration opens a modal window or an actual decision is silently skipped");
        }
        Show said = lineShow(Component.m_237113_("Shin"), Component.m_237113_("a"));
        if (said.kind() != Kind.LINE || said.entity() != -1 || !said.token().isEmpty() || !said.choices().isEmpty()) {
            wrong.add("a line opens a window or asks for an answer");
        }
        // Lines wait while a window is open, come out in order, and the oldest drop beyond the cap.
        Deque<String> waiting = new ArrayDeque<>();
        keepLine(waiting, "a", 3);
        keepLine(waiting, "b", 3);
        boolean heldInWindow = nextLine(waiting, true) == null && waiting.size() == 2;
        boolean afterInOrder = "a".equals(nextLine(waiting, false))
                && "b".equals(nextLine(waiting, false)) && nextLine(waiting, false) == null;
        for (String l : new String[]{"1", "2", "3", "4"}) keepLine(waiting, l, 3);
        if (!heldInWindow || !afterInOrder || waiting.size() != 3
                || !"2".equals(waiting.peekFirst())) {
            wrong.add("a line stands over the hotbar while a conversation is open, is lost after it, comes out of order, or piles up");
        }
        // Repeated clicks keep a line once; a new set hears it again.
        Deque<String> run = new ArrayDeque<>();
        Set<String> runSaid = new HashSet<>();
        int queued = 0;
        for (int click = 0; click < 5; click++) {
            queued += (keepOnce(run, runSaid, "gento:a", 32) ? 1 : 0)
                    + (keepOnce(run, runSaid, "gento:b", 32) ? 1 : 0);
        }
        boolean other = keepOnce(run, runSaid, "ryo:a", 32);
        runSaid.clear();
        boolean again = keepOnce(run, runSaid, "gento:a", 32);
        if (queued != 2 || !other || !again || run.size() != 4) {
            wrong.add("repeated clicks pile a figure's lines up, or a different line or a later click is swallowed");
        }
        // A line ends where its figure ends: standing close, far gone, gone from the world.
        double edge = LINE_REACH * LINE_REACH;
        if (outOfReach(false, true, edge) || !outOfReach(false, true, edge + 1)
                || outOfReach(false, false, 0) || !outOfReach(true, false, 0)) {
            wrong.add("a figure's line runs on out of reach or after he is gone - or ends before his body has reached the client");
        }
        // A page is on the screen alone with Next; the true choices wait with the last page.
        Show three = new Show(Kind.DIALOG, 5, "t", Component.m_237113_("Shin"),
                List.of(Component.m_237113_("1"), Component.m_237113_("2"), Component.m_237113_("3")),
                List.of(Component.m_237113_("Go"), Component.m_237113_("Not yet")), List.of());
        Show first = pageOf(three, 0);
        Show last = pageOf(three, 2);
        Show only = pageOf(new Show(Kind.DIALOG, 5, "t", Component.m_237119_(),
                List.of(Component.m_237113_("1")), List.of(), List.of()), 0);
        if (first.pages().size() != 1 || !"1".equals(first.pages().get(0).getString())
                || first.choices().size() != 1 || !first.keys().contains(PAGE_KEY)
                || last.choices().size() != 2 || !last.keys().isEmpty()
                || !"3".equals(last.pages().get(0).getString()) || first.entity() != 5
                || !only.choices().isEmpty() || !only.keys().isEmpty()) {
            wrong.add("a dialogue's pages are not shown one at a time with Next, or its choices not on the last page only");
        }
        // A pause waiting for its action stays until unpaused, and names what it waits for.
        UUID waits = new UUID(7L, 8L);
        PAUSED.add(waits);
        RESUME.put(waits, q -> {});
        NOTE.put(waits, "Shin is not here yet");
        // A RESUME entry keeps the pause through unpauseIdle. unpause then drops it and, with no
        // unread lines, the pause too, and the note falls back to the default.
        unpauseIdle(id -> false);
        boolean stays = PAUSED.contains(waits);
        boolean named = "Shin is not here yet".equals(pauseNote(waits));
        unpause(waits);
        if (!stays || PAUSED.contains(waits) || RESUME.containsKey(waits)) {
            wrong.add("a conversation waiting for its figure is unpaused by itself, or stays paused once it opened");
        }
        if (!named || !"Conversation paused - continue it under NOW.".equals(pauseNote(waits))) {
            wrong.add("NOW does not name what a paused conversation misses, or keeps naming it once it opened");
        }
        PAUSED.remove(waits);
        RESUME.remove(waits);
        // Reading time grows with the text, read-outs add up, and the grace ends in time.
        if (readTicks("") != 70 || readTicks("x".repeat(100)) != 110
                || readTicks("x".repeat(101)) != 112
                || readEnd(100, 0, 70) != 170 || readEnd(100, 150, 70) != 220
                || !stillReads(170, 189) || stillReads(170, READ_AIR + 170)
                || stillReads(0, 0)) {
            wrong.add("a scene goes on before its line is read, reads two lines at once, or waits past the air after them");
        }
        // The jar scan needs a running mod loader and is skipped without one.
        if (ModList.get() != null) {
            wrong.addAll(dialogueInventory());
        }
        return wrong;
    }

    /**
     * Checks that the choice bridge into DragonMineZ' dialogue is applied and that none of our
     * classes still refers to the retired dialogue window.
     */
    static List<String> dialogueInventory() {
        List<String> wrong = new ArrayList<>();
        boolean bridged = false;
        for (Method m : DialogueService.class.getDeclaredMethods()) {
            // The bridge is detected only by a method of this name on DialogueService.
            bridged |= m.getName().contains("storyChoiceGate");
        }
        if (!bridged) {
            wrong.add("the choice bridge into DragonMineZ' dialogue is not applied - a choice in a story conversation would be lost");
        }
        // Scans our own class files for the retired window's name.
        String retired = String.join("/", "com", "yami", "dmzsparking", "client", "present",
                "StoryDialogScreen");
        try {
            IModFile file = ModList.get().getModFileById("dmzsparking").getFile();
            Path root = file.findResource("com");
            try (Stream<Path> walk = Files.walk(root)) {
                List<String> users = walk
                        .filter(f -> f.toString().endsWith(".class")
                                && !f.toString().contains("StoryDialogScreen"))
                        .filter(f -> {
                            try {
                                // ISO-8859-1 maps every byte to one char, so the raw class bytes
                                // can be searched as a string.
                                return new String(Files.readAllBytes(f),
                                                StandardCharsets.ISO_8859_1)
                                        .contains(retired);
                            } catch (IOException e) {
                                // An unreadable file counts as not using the window.
                                return false;
                            }
                        })
                        .map(Path::toString)
                        .toList();
                if (!users.isEmpty()) {
                    wrong.add("the retired dialogue window is still opened by " + users);
                }
            }
        } catch (RuntimeException | IOException e) {
            // A jar that cannot be read is reported instead of thrown.
            wrong.add("the dialogue inventory could not read our jar: " + e);
        }
        return wrong;
    }
}
