package com.nornelio.dmzsparking.choice;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSource;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The dialog window, enforced once and for every branch.
 *
 * <p>
 * Each player sees one question at a time; further questions wait in a
 * queue per player and are shown when the one on top is done.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Choices {

    /**
     * These ids must differ from every other message on the same channel and be the same on both
     * sides.
     */
    static final int ASK = 90;
    static final int RESULT = 93;
    static final int ANSWER = 94;

    /** A question may stand this long, then an answer to it is refused as expired. */
    static final int LIFE_TICKS = 6_000;

    /** Per person: a question beyond this many waiting ones is dropped. */
    static final int QUEUE_MOST = 8;

    /**
     * One answering option: what is printed, and the command that runs.
     * {@code preview} is shown next to it. {@code available} false is an
     * option that is shown but cannot be chosen.
     *
     * <p>
     * {@code group} sets this option in a group of answers, {@code sub} is
     * its line below, {@code active} marks it as the current one.
     */
    public record Option(
            Component label,
            Component preview,
            String command,
            boolean available,
            String group,
            Component sub,
            boolean active) {

        /** An option in no group, with no line below and not active. */
        public Option(Component label, Component preview, String command, boolean available) {
            this(label, preview, command, available, "", null, false);
        }
    }

    /** One question: what is said, and everything it means can be done. */
    record Pending(
            int id,
            String key,
            Component title,
            Component speaker,
            int entity,
            List<Component> lines,
            List<Option> options,
            String esc,
            int until,
            List<ChoiceNet.Value> values,
            ChoiceNet.Person person) {
    }

    /**
     * Each deque is guarded by synchronizing on itself; the map only hands it out.
     */
    private static final Map<UUID, Deque<Pending>> QUEUES = new ConcurrentHashMap<>();

    /** The tick of each person's last answer - two answers in one tick are refused. */
    private static final Map<UUID, Integer> LAST_ANSWER = new ConcurrentHashMap<>();

    /** Ids are never reused, so a late packet cannot answer another question. */
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    /** Set by {@link #register}, before any packet. */
    static volatile SimpleChannel channel;

    private Choices() {
    }

    /** Registers the three packets on {@code on} and then sets {@link #channel}. */
    public static void register(SimpleChannel on) {
        on.messageBuilder(ChoiceNet.Ask.class, ASK, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ChoiceNet.Ask::encode)
                .decoder(ChoiceNet.Ask::new)
                .consumerMainThread(ChoiceNet.Ask::handle)
                .add();
        on.messageBuilder(ChoiceNet.Result.class, RESULT, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ChoiceNet.Result::encode)
                .decoder(ChoiceNet.Result::new)
                .consumerMainThread(ChoiceNet.Result::handle)
                .add();
        on.messageBuilder(ChoiceNet.Answer.class, ANSWER, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ChoiceNet.Answer::encode)
                .decoder(ChoiceNet.Answer::new)
                .consumerMainThread(ChoiceNet.Answer::handle)
                .add();
        channel = on;
    }

    static boolean ready() {
        return channel != null;
    }

    /**
     * Put a question to the player - server side.
     *
     * <p>
     * A waiting question with the same key is replaced in its place;
     * the question is sent at once only when it is on top.
     */
    static void ask(
            ServerPlayer player,
            String key,
            Component title,
            Component speaker,
            int entity,
            List<Component> lines,
            List<Option> options,
            String esc,
            List<ChoiceNet.Value> values,
            ChoiceNet.Person person) {
        // The id is taken even if the question is then dropped for a full queue. The deadline is
        // the current tick plus LIFE_TICKS; an answer at exactly that tick still counts, because
        // expiry needs now > until.
        Pending p = new Pending(
                NEXT.getAndIncrement(),
                key,
                title,
                speaker,
                entity,
                List.copyOf(lines),
                List.copyOf(options),
                esc,
                player.f_8924_.m_129921_() + LIFE_TICKS,
                List.copyOf(values),
                person);
        Deque<Pending> queue = QUEUES.computeIfAbsent(player.m_20148_(), k -> new ArrayDeque<>());
        int at;
        synchronized (queue) {
            // A replacement is tried before the size check, so a full queue still accepts a newer
            // form of a question already in it.
            at = replace(queue, p);
            if (at < 0) {
                if (queue.size() >= QUEUE_MOST) {
                    DMZSparking.LOGGER.warn("[Choice] {} has {} questions waiting - '{}' dropped.",
                            player.m_36316_().getName(), queue.size(), key);
                    return;
                }
                queue.addLast(p);
                // After addLast, the index is 0 only when the queue was empty.
                at = queue.size() - 1;
            }
        }
        // Sending happens outside the lock. When the replaced question was on top, its latest form
        // goes out at once under a new id, so an answer to the old id is stale.
        if (at == 0)
            send(player, p);
    }

    /** Replaces the question with the same key in its place; its index, or -1 if there is none. */
    private static int replace(Deque<Pending> queue, Pending p) {
        // ArrayDeque cannot set by index, so it is copied, changed and refilled. Only the first
        // question with the key is replaced, and keys must not be null.
        List<Pending> all = new ArrayList<>(queue);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).key().equals(p.key())) {
                all.set(i, p);
                queue.clear();
                queue.addAll(all);
                return i;
            }
        }
        return -1;
    }

    private static void send(ServerPlayer player, Pending p) {
        SimpleChannel ch = channel;
        if (ch != null)
            ch.send(PacketDistributor.PLAYER.with(() -> player), ChoiceNet.Ask.of(p));
    }

    /** Tells the client whether question {@code id} is closed, and why if not. */
    private static void result(ServerPlayer player, int id, boolean closed, Component reason) {
        SimpleChannel ch = channel;
        if (ch != null)
            ch.send(PacketDistributor.PLAYER.with(() -> player),
                    new ChoiceNet.Result(id, closed, reason == null ? Component.m_237119_() : reason));
    }

    private static Pending head(ServerPlayer player) {
        Deque<Pending> queue = QUEUES.get(player.m_20148_());
        if (queue == null)
            return null;
        synchronized (queue) {
            return queue.peekFirst();
        }
    }

    /** The question is over: close it, and show the next one - if there is one. */
    private static void done(ServerPlayer player, Pending p) {
        // Removal goes by id. next is whatever is on top afterwards, so after dropping a question
        // that was not on top, the one already showing is sent again.
        Deque<Pending> queue = QUEUES.get(player.m_20148_());
        Pending next = null;
        if (queue != null) {
            synchronized (queue) {
                queue.removeIf(q -> q.id() == p.id());
                next = queue.peekFirst();
            }
        }
        result(player, p.id(), true, null);
        if (next != null)
            send(player, next);
    }

    /** Take a waiting question with this key off the table again. */
    public static void drop(ServerPlayer player, String key) {
        // A null player or an empty table does nothing.
        Deque<Pending> queue = player == null ? null : QUEUES.get(player.m_20148_());
        Pending gone = null;
        if (queue != null) {
            synchronized (queue) {
                gone = queue.stream().filter(q -> q.key().equals(key)).findFirst().orElse(null);
            }
        }
        if (gone != null)
            done(player, gone);
    }

    /**
     * May this answer count? {@code null} if it may, otherwise why not.
     *
     * <p>
     * Everything here is server-side truth - which question we put, when,
     * and to whom; the packet only names an id and an option.
     *
     * @param index -1 is Esc: leaving the question, not an option.
     */
    static String validate(
            boolean headThere,
            boolean idMatches,
            boolean sameTick,
            boolean expired,
            int index,
            int options,
            boolean available) {
        // The order decides the answer. "twice" comes first, so a second packet in one tick gets
        // no reply at all. Expiry comes before the index check, so even Esc on an expired question
        // is refused as expired.
        if (sameTick)
            return "twice";
        if (!headThere || !idMatches)
            return "stale";
        if (expired)
            return "expired";
        // Esc skips both the range check and the availability check.
        if (index == -1)
            return null;
        if (index < 0 || index >= options)
            return "unknown";
        return available ? null : "locked";
    }

    static void answer(ServerPlayer player, int id, int index) {
        int now = player.f_8924_.m_129921_();
        // The tick is recorded before validating, so a second packet in the same tick is refused
        // whatever became of the first.
        Integer last = LAST_ANSWER.put(player.m_20148_(), now);
        Pending head = head(player);
        // This guard keeps get(index) from ever running out of range.
        boolean inRange = head != null && index >= 0 && index < head.options().size();
        String why = validate(
                head != null,
                head != null && head.id() == id,
                last != null && last == now,
                head != null && now > head.until(),
                index,
                head == null ? 0 : head.options().size(),
                inRange && head.options().get(index).available());
        if (why != null) {
            DMZSparking.LOGGER.info("[Choice] {} answered {} with {} - refused: {}.",
                    player.m_36316_().getName(), id, index, why);
            // No reply is sent, so a flood of packets in one tick costs only a log line.
            if ("twice".equals(why))
                return;
            if ("expired".equals(why)) {
                player.m_5661_(Component.m_237115_("gui.dmzsparking.choice.refused.expired"), true);
                // An expired question is closed and the next one is shown.
                done(player, head);
                return;
            }
            if ("stale".equals(why)) {
                // Never quietly: the screen is told which question is on top.
                result(player, id, true, null);
                if (head != null)
                    send(player, head);
                return;
            }
            // The question stays open. The refusal is a translation key built from the reason, for
            // example "gui.dmzsparking.choice.refused.locked".
            result(player, id, false, Component.m_237115_("gui.dmzsparking.choice.refused." + why));
            return;
        }
        if (index == -1) {
            DMZSparking.LOGGER.info("[Choice] {} left '{}' ({}).",
                    player.m_36316_().getName(), head.key(), head.esc() == null ? "later" : head.esc());
            // The question is closed before the esc command runs, so a question the command asks
            // is not queued behind it.
            done(player, head);
            if (head.esc() != null)
                run(player, head.esc());
            return;
        }
        Option o = head.options().get(index);
        DMZSparking.LOGGER.info("[Choice] {} chose '{}' in '{}'.",
                player.m_36316_().getName(), o.command(), head.key());
        // The command runs while its question is still on top. A question it asks waits behind it,
        // and done then shows it.
        Component refused = run(player, o.command());
        if (refused == null) {
            done(player, head);
            return;
        }
        // The command was refused: if another question is now on top, show it;
        // otherwise the question stays open and the refusal is sent.
        Pending current = head(player);
        // The id differs when the command replaced this question (same key, new id) or took it off
        // the table.
        if (current != null && current.id() != head.id()) {
            send(player, current);
            return;
        }
        result(player, id, false, refused);
    }

    /**
     * Run the command, server side, as the player. A refused line answers
     * with the last message it said, or a general refusal; {@code null}
     * when the command succeeded.
     */
    private static Component run(ServerPlayer player, String command) {
        // This is a one-element array so the anonymous source can write into it. It holds the last
        // message only, and each message still reaches the player.
        Component[] said = new Component[] {null};
        CommandSource listen = new CommandSource() {
            @Override
            public void m_213846_(Component message) {
                said[0] = message;
                player.m_213846_(message);
            }

            @Override
            public boolean m_6999_() {
                return player.m_6999_();
            }

            @Override
            public boolean m_7028_() {
                return true;
            }

            @Override
            public boolean m_6102_() {
                return player.m_6102_();
            }
        };
        int result = player.f_8924_.m_129892_().m_230957_(player.m_20203_().m_165484_(listen), command);
        // A result above zero is success. Zero or less is a refusal, answered with the last
        // message heard, or with the general refusal key if nothing was said.
        return result > 0 ? null
                : said[0] != null ? said[0] : Component.m_237115_("gui.dmzsparking.choice.refused.server");
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Waiting questions are discarded without any result being sent.
        QUEUES.remove(event.getEntity().m_20148_());
        LAST_ANSWER.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        QUEUES.clear();
        LAST_ANSWER.clear();
    }

    /** Self-test of the answer gate and the queue replacement; returns what is wrong. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        if (validate(true, true, false, false, 0, 2, true) != null
                || validate(true, true, false, false, -1, 2, false) != null)
            wrong.add("a fair answer, or Esc, is refused");
        if (!"twice".equals(validate(true, true, true, false, 0, 2, true)))
            wrong.add("two answers in one tick are both taken");
        if (!"stale".equals(validate(false, false, false, false, 0, 2, true))
                || !"stale".equals(validate(true, false, false, false, 0, 2, true)))
            wrong.add("an answer without a question, or to another window, is taken");
        if (!"expired".equals(validate(true, true, false, true, 0, 2, true)))
            wrong.add("an answer after the question's life is taken");
        if (!"unknown".equals(validate(true, true, false, false, 2, 2, true))
                || !"unknown".equals(validate(true, true, false, false, -2, 2, true)))
            wrong.add("an option index outside the list is taken");
        if (!"locked".equals(validate(true, true, false, false, 1, 2, false)))
            wrong.add("a locked option is taken from a forged answer");
        // A question with the same key replaces the waiting one in its place,
        // not at the end of the queue.
        Deque<Pending> q = new ArrayDeque<>();
        // Worked example: the queue starts as [1 a, 2 b]. Replacing b with 3 gives index 1 and [1,
        // 3]. Replacing a with 4 gives index 0 and [4, 3]. Key c finds nothing: the result is -1
        // and the queue is unchanged.
        q.add(pending(1, "a"));
        q.add(pending(2, "b"));
        int atB = replace(q, pending(3, "b"));
        int atA = replace(q, pending(4, "a"));
        int none = replace(q, pending(5, "c"));
        if (atB != 1 || atA != 0 || none != -1
                || q.size() != 2 || q.peekFirst().id() != 4 || q.peekLast().id() != 3)
            wrong.add("a question with the same key does not replace the waiting one in its place: " + ids(q));
        // Gegenprobe: the index check is not a `true` that happens to be green
        if (validate(true, true, false, false, 2, 2, true) == null)
            wrong.add("Gegenprobe: the index check does not tell an out-of-range answer apart");
        return wrong;
    }

    private static Pending pending(int id, String key) {
        // The deadline is 0 and esc is null; only the id and the key matter to replace.
        return new Pending(id, key, Component.m_237119_(), Component.m_237119_(),
                -1, List.of(), List.of(), null, 0, List.of(), null);
    }

    private static String ids(Deque<Pending> q) {
        StringBuilder s = new StringBuilder();
        Iterator<Pending> it = q.iterator();
        while (it.hasNext())
            s.append(it.next().id()).append(it.hasNext() ? "," : "");
        return s.toString();
    }
}
