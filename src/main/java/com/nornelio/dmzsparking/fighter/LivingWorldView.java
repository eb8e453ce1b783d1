/*
 * Carries the living-world board between client and server. The client sends an Ask, and the
 * server's answer method throttles it per player and replies with one of three things: a list of
 * known fighters, one fighter's tabbed card, or a structured detail view followed by that card.
 * Each reply is built from fighter records and the asker's standing with each fighter. That
 * standing's stage, together with whether the fighter is the asker's or a party member's
 * companion, decides how much rank, form, power and life history is revealed. The channel is
 * stored by register, and until then both ask and answer do nothing. Two throttle maps keyed by
 * player UUID are the only other shared mutable state, and forget clears a player's entries.
 */
package com.nornelio.dmzsparking.fighter;

import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.util.GodRitualHelper;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.battlepower.BattlePowerApply;
import com.nornelio.dmzsparking.battlepower.BattlePowerText;
import com.nornelio.dmzsparking.client.menu.LivingWorldScreen;
import com.nornelio.dmzsparking.companion.Companions;
import com.nornelio.dmzsparking.living.CompanionPeople;
import com.nornelio.dmzsparking.living.FighterPeople;
import com.nornelio.dmzsparking.living.Interaction;
import com.nornelio.dmzsparking.living.SaiyanLook;
import com.nornelio.dmzsparking.story.Era;
import com.nornelio.dmzsparking.story.SagaEras;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** The living-world board: its packets and the server side that answers them. Decoders cap every count they read,
 *  and strings are clipped to 96 characters. */
public final class LivingWorldView {

    /**
     * Message ids for the four packet types; register binds each record to one of them, so they
     * must stay distinct from any other id on the same channel.
     */
    static final int ASK = 72, LIST = 73, CARD = 74, DETAIL = 75;

    /** Bounds on rows per planet and life lines read. */
    public static final int PER_PLANET = 64, LIFE_LINES = 32;
    /**
     * Cap on life entries in the detail view's life pairs, smaller than LIFE_LINES, which bounds
     * what is read from the log and what the card may show.
     */
    static final int VIEW_LIFE = 8;
    /**
     * Maximum length of every string on the wire; clip trims to it on encode, so a written string
     * never exceeds what the decoders accept.
     */
    private static final int TEXT = 96;
    /**
     * The card encoder writes at most this many lines and the decoder reads at most this many, so
     * extra lines built on the server are dropped.
     */
    static final int CARD_LINES = 192;
    /**
     * Prefix of tab title keys; Card.tab appends the tab id, for example "overview".
     */
    public static final String TAB = "gui.dmzsparking.person.tab.";

    /** Standing events shown on a card, newest first. */
    static final int EVENTS_SHOWN = 6;

    /** Minimum gap between answered requests per player. */
    private static final long ASK_EVERY_MS = 500L;

    /**
     * Volatile because register writes it once and both the client's ask and the server's answer
     * read it; each reader copies it into a local once and uses that copy.
     */
    private static volatile SimpleChannel channel;

    /**
     * Assigned in list: COMPANION for the asker's own companions, FALLEN for dead fighters, RIVAL
     * and KNOWN for other met fighters, and CANON for canon standings with no matching met
     * fighter.
     */
    public enum Group { COMPANION, RIVAL, KNOWN, FALLEN, CANON }

    /** Last list or card request per player. */
    private static final Map<UUID, Long> ASKED = new ConcurrentHashMap<>();

    /** Last detail request per player, throttled separately from ASKED. */
    private static final Map<UUID, Long> VIEWED = new ConcurrentHashMap<>();

    /**
     * Only static members; never instantiated.
     */
    private LivingWorldView() {}

    /* Block radius within which a fighter counts as near. */
    static final double NEAR = 256.0;

    /**
     * A client request: kind selects the branch in answer, arg is a fighter key or a dial path,
     * and value is the raw text for a dial change.
     */
    public record Ask(int kind, String arg, String value) {
        /**
         * Reads kind, then the two strings, in the same order encode writes them; each string read
         * is bounded by TEXT.
         */
        Ask(FriendlyByteBuf buf) { this(buf.m_130242_(), buf.m_130136_(TEXT), buf.m_130136_(TEXT)); }
        void encode(FriendlyByteBuf buf) { buf.m_130130_(kind); buf.m_130072_(clip(arg), TEXT); buf.m_130072_(clip(value), TEXT); }
        void handle(Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayer player = context.getSender();
            // Defers answer to the server's main thread; the sender can be null, in which case
            // answer returns without replying.
            context.enqueueWork(() -> answer(player, this));
            context.setPacketHandled(true);
        }
    }

    /**
     * One board entry: value is the standing value, stage its lowercase stage name, rivalry a
     * "wins:losses" text or empty, line either a location or a death, and near whether the fighter
     * is within NEAR blocks.
     */
    public record Row(String key, String name, Group group, String world, String power,
                      String stage, int value, String rivalry, Component line, boolean near,
                      /** True when the asker knows this fighter's power and it exceeds the asker's own. */
                      boolean stronger,
                      /** Canon standing state, empty when there is none. */
                      String canon) {
        /**
         * Reads fields in exactly the order encode writes them, so any change to one side needs
         * the same change to the other.
         */
        Row(FriendlyByteBuf buf) { this(buf.m_130136_(TEXT), buf.m_130136_(TEXT),
                buf.m_130066_(Group.class), buf.m_130136_(TEXT), buf.m_130136_(TEXT), buf.m_130136_(TEXT),
                buf.m_130242_(), buf.m_130136_(TEXT), buf.m_130238_(), buf.readBoolean(), buf.readBoolean(),
                buf.m_130136_(TEXT)); }
        /**
         * Every string passes through clip before being written, so an overlong name or label is
         * cut to TEXT instead of failing the write.
         */
        void encode(FriendlyByteBuf b) { b.m_130072_(clip(key), TEXT); b.m_130072_(clip(name), TEXT);
                                  b.m_130068_(group); b.m_130072_(clip(world), TEXT); b.m_130072_(clip(power), TEXT);
                                  b.m_130072_(clip(stage), TEXT); b.m_130130_(value); b.m_130072_(clip(rivalry), TEXT);
                                  b.m_130083_(line); b.writeBoolean(near); b.writeBoolean(stronger);
                                  b.m_130072_(clip(canon), TEXT); }
    }

    /**
     * The board reply: rows, whether the asker is an operator (permission level 2), each dial's
     * current value in FighterConfig.DIALS order, and the refusal from a dial change (empty
     * otherwise).
     */
    public record ListPacket(List<Row> rows, boolean operator, List<String> dials,
                             Component refusal) {
        /**
         * Constructor argument order follows the wire order: rows, operator flag, dials, refusal.
         */
        ListPacket(FriendlyByteBuf buf) { this(readRows(buf), buf.readBoolean(), readDials(buf),
                buf.m_130238_()); }

        private static List<Row> readRows(FriendlyByteBuf buf) {
            // The row count is capped at 512 plus the canon cast size, so a large count on the
            // wire cannot force an unbounded allocation.
            int count = Math.min(512 + KanonRules.CAST.size(), buf.m_130242_());
            List<Row> out = new ArrayList<>(count);
            for (int i = 0; i < count; i++) out.add(new Row(buf));
            return List.copyOf(out);
        }

        /**
         * The dial count is capped at 64 in the same way.
         */
        private static List<String> readDials(FriendlyByteBuf buf) {
            int count = Math.min(64, buf.m_130242_());
            List<String> out = new ArrayList<>(count);
            for (int i = 0; i < count; i++) out.add(buf.m_130136_(TEXT));
            return List.copyOf(out);
        }
        /**
         * Writes the row count and rows, the operator flag, the dial count and dials, then the
         * refusal, which is the order readRows, readDials and the constructor consume them.
         */
        void encode(FriendlyByteBuf b) { b.m_130130_(rows.size()); rows.forEach(row -> row.encode(b));
                                  b.writeBoolean(operator); b.m_130130_(dials.size());
                                  dials.forEach(d -> b.m_130072_(clip(d), TEXT)); b.m_130083_(refusal); }
        void handle(Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // Delivered to the screen only on the client side through DistExecutor, so a dedicated
            // server never touches the screen class.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> LivingWorldScreen.received(this)));
            context.setPacketHandled(true);
        }
    }

    /** The inspector's card sheet.
     *  @param fullPower 0 when not offered, 1 when available, 2 when refused for the reason in fullPowerWhy. */
    public record CardPacket(String key, List<Component> lines,
                             /** Parallel to [lines]. */
                             List<Boolean> titles, int fullPower, Component fullPowerWhy) {
        /**
         * Reads, for each line, its title flag and then the component, which matches encode;
         * fullPower and its reason follow the lines.
         */
        static CardPacket decode(FriendlyByteBuf buf) {
            String key = buf.m_130136_(TEXT);
            int count = Math.min(CARD_LINES, buf.m_130242_());
            List<Component> lines = new ArrayList<>(count);
            List<Boolean> titles = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                titles.add(buf.readBoolean());
                lines.add(buf.m_130238_());
            }
            // Lists are copied so the decoded packet holds unmodifiable lists.
            return new CardPacket(key, List.copyOf(lines), List.copyOf(titles), buf.m_130242_(), buf.m_130238_());
        }

        void encode(FriendlyByteBuf buf) {
            buf.m_130072_(clip(key), TEXT);
            // Titles are read by the same index as lines, so titles must be at least as long as
            // lines; Card keeps the two lists parallel by appending to both at once.
            int count = Math.min(CARD_LINES, lines.size());
            buf.m_130130_(count);
            for (int i = 0; i < count; i++) { buf.writeBoolean(titles.get(i)); buf.m_130083_(lines.get(i)); }
            buf.m_130130_(fullPower);
            buf.m_130083_(fullPowerWhy);
        }

        /**
         * Same client-only delivery as the list reply.
         */
        void handle(Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> LivingWorldScreen.received(this)));
            context.setPacketHandled(true);
        }
    }

    /** The overlay's inspector, as structured data: labels and values in pairs. */
    public record DetailPacket(String key, CompoundTag look, String race, String form,
                               boolean fallen,
                               /** Each already localized. */
                               List<Component> chips, List<Component> values, List<Component> about,
                               List<Component> life, Component death,
                               /** ProfileRules.Badge name. */
                               String badge) {
        /**
         * The look tag is read first; a null tag is replaced by an empty one so the screen always
         * receives a tag.
         */
        static DetailPacket decode(FriendlyByteBuf buf) {
            String key = buf.m_130136_(TEXT);
            CompoundTag look = buf.m_130260_();
            return new DetailPacket(key, look == null ? new CompoundTag() : look,
                    buf.m_130136_(TEXT), buf.m_130136_(TEXT), buf.readBoolean(),
                    readAll(buf), readAll(buf), readAll(buf), readAll(buf), buf.m_130238_(), buf.m_130136_(TEXT));
        }

        /**
         * Each of the four lists is capped at 64 on read, matching the cap encode applies.
         */
        private static List<Component> readAll(FriendlyByteBuf buf) {
            int count = Math.min(64, buf.m_130242_());
            List<Component> out = new ArrayList<>(count);
            for (int i = 0; i < count; i++) out.add(buf.m_130238_());
            return List.copyOf(out);
        }
        /**
         * Writes fields in the order decode reads them: key, look, race, form, fallen, the four
         * lists, death, badge.
         */
        void encode(FriendlyByteBuf b) {
            b.m_130072_(clip(key), TEXT);
            b.m_130079_(look);
            b.m_130072_(clip(race), TEXT);
            b.m_130072_(clip(form), TEXT);
            b.writeBoolean(fallen);
            // Chips, values, about and life go out in the order of decode's four readAll calls;
            // the count and the limit of the stream both use 64, so the count always matches the
            // items written.
            for (List<Component> part : List.of(chips, values, about, life)) {
                b.m_130130_(Math.min(64, part.size()));
                part.stream().limit(64).forEach(b::m_130083_);
            }
            b.m_130083_(death);
            b.m_130072_(clip(badge), TEXT);
        }
        /**
         * Same client-only delivery as the other replies.
         */
        void handle(Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> LivingWorldScreen.received(this)));
            context.setPacketHandled(true);
        }
    }

    /**
     * Binds Ask client-to-server and the three replies server-to-client, each on the main thread.
     * The channel is stored last, so ask and answer stay inert until every message is registered.
     */
    public static void register(SimpleChannel on) {
        on.messageBuilder(Ask.class, ASK, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Ask::encode).decoder(Ask::new)
                .consumerMainThread(Ask::handle).add();
        on.messageBuilder(ListPacket.class, LIST, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ListPacket::encode).decoder(ListPacket::new)
                .consumerMainThread(ListPacket::handle).add();
        on.messageBuilder(CardPacket.class, CARD, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(CardPacket::encode).decoder(CardPacket::decode)
                .consumerMainThread(CardPacket::handle).add();
        on.messageBuilder(DetailPacket.class, DETAIL, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(DetailPacket::encode).decoder(DetailPacket::decode)
                .consumerMainThread(DetailPacket::handle).add();
        channel = on;
    }

    /** Client side: sends a request, if the channel has been registered. */
    public static void ask(int kind, String arg, String value) {
        // Reads the channel once; before register has run, the request is dropped silently. Null
        // arguments are sent as empty strings.
        SimpleChannel on = channel;
        if (on != null) on.sendToServer(new Ask(kind, arg == null ? "" : arg, value == null ? "" : value));
    }

    /** Kinds: 1 card, 2 set a dial, 3 detail, anything else the list. */
    static void answer(ServerPlayer player, Ask ask) {
        // Needs both a sender and a registered channel; otherwise nothing is sent.
        SimpleChannel on = channel;
        if (player == null || on == null) return;
        long now = System.currentTimeMillis();
        // Detail requests use their own VIEWED throttle, so they do not block list or card
        // requests and are not blocked by them.
        if (ask.kind() == 3) {
            // The new time is stored even when the request is then refused. Requests arriving at
            // 1000, 1300 and 1600 ms therefore get only the first answered, since each gap is
            // under 500 ms.
            Long seen = VIEWED.put(player.m_20148_(), now);
            // detail returns null for an empty or unknown key, or when the asker may not see the
            // fighter; then nothing is sent.
            DetailPacket view = (seen == null || now - seen >= ASK_EVERY_MS) ? detail(player, ask.arg()) : null;
            if (view != null) {
                on.send(PacketDistributor.PLAYER.with(() -> player), view);
                /* A detail view is followed by its card. */
                CardPacket card = card(player, ask.arg());
                if (card != null) on.send(PacketDistributor.PLAYER.with(() -> player), card);
            }
            return;
        }

        /* Setting a dial is never throttled. */
        Long last = ASKED.put(player.m_20148_(), now);
        // The stamp is stored before this check, and kinds 1, 2 and the list share it. A list
        // asked 400 ms after a dial change is dropped (400 < 500), but a dial change is always
        // answered.
        if (ask.kind() != 2 && last != null && now - last < ASK_EVERY_MS) return;

        switch (ask.kind()) {
            // A card for the given key, sent only when the asker may see that fighter.
            case 1 -> {
                CardPacket card = card(player, ask.arg());
                if (card != null) on.send(PacketDistributor.PLAYER.with(() -> player), card);
            }
            // A dial change is answered with the full list, carrying either the refusal or an
            // empty component, so the client sees the dial values as they now stand.
            case 2 -> on.send(PacketDistributor.PLAYER.with(() -> player),
                    list(player, setDial(player, ask.arg(), ask.value())));
            // Any other kind, including 0, returns the list with no refusal.
            default -> on.send(PacketDistributor.PLAYER.with(() -> player),
                    list(player, Component.m_237119_()));
        }
    }

    /** Drops a player's throttle entries. */
    static void forget(UUID player) { ASKED.remove(player); VIEWED.remove(player); }

    /* ---- settings ----------------------------------------------------- */

    /** Only operators (permission level 2) may change a dial. Empty on success, otherwise the refusal. */
    static Component setDial(ServerPlayer player, String path, String raw) {
        // The permission check comes first, so a non-operator never reaches parse or set.
        if (!player.m_20310_(2)) {
            return Component.m_237115_("gui.dmzsparking.living_world.settings.not_operator");
        }
        // Refused when parsing the raw text gives null or when set reports failure; the refusal
        // text does not distinguish the two.
        FighterConfig.Dial dial = FighterConfig.dial(path);
        Object parsed = FighterConfig.parse(dial, raw);
        if (parsed == null || !FighterConfig.set(dial, parsed)) {
            return Component.m_237115_("gui.dmzsparking.living_world.settings.refused");
        }
        // A successful change is logged with the player's profile name, the dial path and the
        // parsed value.
        DMZSparking.LOGGER.info("[Fighters] {} set {} to {} on the settings page.",
                player.m_36316_().getName(), path, parsed);
        return Component.m_237119_();
    }

    /* ---- the fight cup's roster -------------------------------------- */

    public record CupFighter(String key, String name, String type, String power,
                             boolean friend, boolean rival) {}

    /** Living canon fighters the player has met and who are at least familiar, or rivals. */
    public static List<CupFighter> cupFighters(ServerPlayer player) {
        // Walks every fighter key. A key with no canon figure gets no record, and so no standing,
        // and is skipped. A fighter is kept only if met at least once, alive, and at least
        // FAMILIAR or a rival. Power shows "?" unless known, and friend means stage FRIEND or
        // above.
        MinecraftServer server = player.f_8924_;
        List<CupFighter> out = new ArrayList<>();
        boolean senses = Fighters.senses(player);
        for (String key : FighterPeople.keys(server)) {
            KanonRules.Figure figure = KanonRules.of(key);
            FighterRecord r = figure == null ? null : Fighters.record(server, key);
            FighterRecord.Standing s = r == null ? null : r.known(player.m_20148_());
            if (s == null || s.meetings <= 0) continue;
            if (!FighterPeople.alive(server, key)) continue;
            FighterRules.Stage stage = FighterRules.stage(s.value);
            // Stages are compared by enum order, so this filter depends on the Stage declaration
            // order.
            if (stage.compareTo(FighterRules.Stage.FAMILIAR) < 0 && !s.rival()) continue;
            boolean knows = FighterRules.powerKnown(s.powerKnown, s.meetings,
                    s.rivalry.any(), senses);
            out.add(new CupFighter(key, Fighters.name(server, key),
                    KanonRules.typeFor(figure, Fighters.worldEra(server)),
                    knows ? BattlePowerText.of(Fighters.shownPower(server, key)) : "?",
                    stage.compareTo(FighterRules.Stage.FRIEND) >= 0, s.rival()));
        }
        return out;
    }

    /* ---- building the answers ------------------------------------------ */

    /**
     * @param player the asker.
     * @param refusal empty normally.
     */
    static ListPacket list(ServerPlayer player, Component refusal) {
        // Collects the asker's companions plus every fighter met at least once, builds a row for
        // each (up to PER_PLANET per world), then adds a CANON row for each canon standing left
        // unmatched. It also attaches the dial values and the operator flag.
        MinecraftServer server = player.f_8924_;
        List<String> own = Companions.all(player);
        // The standing can be null for a companion never met; mine marks the asker's own
        // companions.
        record Found(String key, FighterRecord r, FighterRecord.Standing s, boolean mine) {}
        List<Found> found = new ArrayList<>();
        for (String key : FighterPeople.keys(server)) {
            FighterRecord r = Fighters.record(server, key);
            if (r == null) continue;
            /* Own companions, and anyone met at least once. */
            FighterRecord.Standing s = r.known(player.m_20148_());
            boolean mine = own.contains(key);
            // Reads as mine || (s != null && s.meetings > 0). After the loop, found is sorted by
            // lastMet descending, with a null standing counted as Long.MAX_VALUE. So unmet
            // companions come first, then lastMet 5000 before 3000.
            if (mine || s != null && s.meetings > 0) found.add(new Found(key, r, s, mine));
        }
        /* Most recently met first; companions never met lead. */
        found.sort((a, b) -> Long.compare(
                b.s == null ? Long.MAX_VALUE : b.s.lastMet,
                a.s == null ? Long.MAX_VALUE : a.s.lastMet));

        // Shared by every row's power check below.
        boolean senses = Fighters.senses(player);
        // The stronger flag needs ownPower above zero, so an asker whose value is zero never sees
        // anyone marked stronger.
        long ownPower = BattlePowerApply.trueValue(player);

        /* Rows per world, capped at PER_PLANET. */
        Map<String, Integer> perPlanet = new HashMap<>();

        List<Row> rows = new ArrayList<>();
        /* Canon standings by key; met fighters take theirs, the rest become CANON rows. */
        Map<String, KanonCast.Standing> canon = new LinkedHashMap<>();
        // Insertion order is kept, so leftover canon rows appear in the order the standings were
        // listed.
        for (KanonCast.Standing c : KanonCast.standings(server, player)) canon.put(c.key(), c);

        for (Found f : found) {
            // Removing the entry means a canon fighter who is also met or a companion gets a
            // normal row carrying its state, not a second CANON row.
            KanonCast.Standing c = canon.remove(f.key);
            String world = FighterPeople.dimension(server, f.key);
            // With no stored dimension, the record's home stands in as the world.
            world = world == null ? f.r.home : world;
            // The count is raised before the check, so with PER_PLANET 64 the 65th and later
            // fighters of one world are skipped. Because found is sorted by recency, the rows kept
            // are the most recently met.
            if (perPlanet.merge(world, 1, Integer::sum) > PER_PLANET) continue;
            boolean alive = FighterPeople.alive(server, f.key);
            FighterRecord.Standing s = f.s;
            // Precedence: a companion is always COMPANION even when fallen, and a fallen rival is
            // FALLEN.
            Group group = f.mine ? Group.COMPANION
                    : !alive ? Group.FALLEN
                    : s != null && s.rival() ? Group.RIVAL : Group.KNOWN;
            // Companions' power is always known; for others, powerKnown decides from the standing
            // and whether the asker senses.
            boolean knows = f.mine || s != null && FighterRules.powerKnown(
                    s.powerKnown, s.meetings, s.rivalry.any(), senses);
            long p = Fighters.shownPower(server, f.key);
            String power = knows ? BattlePowerText.of(p) : "?";
            int value = s == null ? 0 : s.value;
            // Only rivals get a score, for example "3:1"; others get an empty string.
            String rivalry = s != null && s.rival()
                    ? s.rivalry.playerWins() + ":" + s.rivalry.playerLosses() : "";
            // Living fighters show where they are, and fallen ones show how they died.
            Component line = alive ? Fighters.where(server, f.key, player)
                    : fell(server, f.key);
            rows.add(new Row(f.key, Fighters.name(server, f.key), group, world, power,
                    FighterRules.stage(value).name().toLowerCase(Locale.ROOT), value,
                    rivalry, line,
                    alive && near(server, f.key, player),
                    alive && knows && ownPower > 0 && p > ownPower,
                    c == null ? "" : c.state()));
        }

        // Unmatched canon standings carry fixed placeholders: overworld, unknown power, NEUTRAL
        // stage, value 0, never near or stronger.
        for (KanonCast.Standing c : canon.values()) {
            rows.add(new Row(c.key(), c.name(), Group.CANON, "minecraft:overworld", "?",
                    FighterRules.Stage.NEUTRAL.name().toLowerCase(Locale.ROOT), 0, "",
                    c.line(), false, false, c.state()));
        }

        List<String> dials = new ArrayList<>();
        // Each dial's current value, in DIALS order.
        for (FighterConfig.Dial d : FighterConfig.DIALS) dials.add(d.now());
        // Uses the same level-2 check as setDial.
        return new ListPacket(List.copyOf(rows), player.m_20310_(2),
                dials, refusal);
    }

    /** Within NEAR blocks of the player: by body when loaded, else by the stored chunk. */
    static boolean near(MinecraftServer server, String key, ServerPlayer player) {
        // With a loaded, not-removed body, this needs the same level and a squared distance of at
        // most 256 * 256 = 65536, which avoids a square root.
        FighterBody body = Fighters.body(key);
        if (body != null && !body.m_213877_())
            return body.m_9236_() == player.m_9236_() && body.m_20280_(player) <= NEAR * NEAR;
        // Without a live body, it needs a stored chunk and a dimension id string equal to the
        // player's level id; otherwise the fighter is not near.
        Long chunk = FighterPeople.chunk(server, key);
        String dim = FighterPeople.dimension(server, key);
        if (chunk == null || !player.m_9236_().m_46472_().m_135782_().toString().equals(dim)) return false;
        ChunkPos c = new ChunkPos(chunk);
        // Squared distance from the player to a point derived from the stored chunk, against the
        // same 65536 bound.
        return player.m_20275_(c.m_151390_(), player.m_20186_(), c.m_151393_()) <= NEAR * NEAR;
    }

    /** How the asker knows a fighter: own companion, a party member's companion, or met. */
    enum Sight { MINE, PARTY, MET }

    /** MINE first, PARTY second, MET last. Null when the asker may not read this fighter at all. */
    static Sight sight(ServerPlayer player, String key, FighterRecord.Standing s) {
        // The order of checks sets precedence: a fighter that is both the asker's and a party
        // member's companion counts as MINE.
        if (Companions.all(player).contains(key)) return Sight.MINE;
        // The asker is skipped, so only other party members' companions give PARTY.
        for (var member : PartyManager.getAllPartyMembers(player)) {
            if (member != null && !member.m_20148_().equals(player.m_20148_())
                    && Companions.all(member).contains(key)) return Sight.PARTY;
        }
        // MET needs at least one meeting; a null result makes both card and detail return null.
        return s != null && s.meetings > 0 ? Sight.MET : null;
    }

    /** Card lines with parallel title flags, grouped under tabs. */
    private static final class Card {

        /**
         * Both lists grow only through title and line, which append to both together, so index i
         * of titles always flags line i.
         */
        final List<Component> lines = new ArrayList<>();
        final List<Boolean> titles = new ArrayList<>();
        /**
         * Index of the current tab's header line, or -1 before the first tab.
         */
        private int tabAt = -1;

        /** Starts a tab; the previous tab is dropped if nothing was written under it. */
        void tab(String id) {
            // Closing first removes the previous header when nothing followed it.
            close();
            tabAt = lines.size();
            title(Component.m_237115_(TAB + id));
        }

        void close() {
            // A header that is the last line has nothing under it; for example, a header at index
            // 5 with size 6 is removed from both lists.
            if (tabAt >= 0 && tabAt == lines.size() - 1) { lines.remove(tabAt); titles.remove(tabAt); }
        }

        void title(Component c) { titles.add(true); lines.add(c); }

        void line(Component c) { titles.add(false); lines.add(c); }

        /* A gray label and its value on one line. */
        void kv(String label, Component value) {
            kv(Component.m_237115_("gui.dmzsparking.person.label." + label), value);
        }

        void kv(Component label, Component value) {
            // The label is copied before being grayed, then joined to the value with two spaces;
            // the copy leaves the caller's label unchanged.
            line(Component.m_237119_().m_7220_(label.m_6881_().m_130940_(ChatFormatting.GRAY)).m_130946_("  ").m_7220_(value));
        }

        /* Writes titles (true) and lines (false) into this card. */
        BiConsumer<Boolean, Component> adder() { return (t, c) -> { if (t) title(c); else line(c); }; }
    }

    /** The inspector's card sheet; null when the asker may not see this fighter. */
    static CardPacket card(ServerPlayer player, String key) {
        // Builds the tabbed card: overview, power, optional forms, style, bonds and life. Each
        // fact is shown, or replaced by a placeholder naming the stage that reveals it, according
        // to sight and stage. The full-power action state is attached at the end.
        MinecraftServer server = player.f_8924_;
        FighterRecord r = key == null || key.isEmpty() ? null : Fighters.record(server, key);
        if (r == null) return null;
        FighterRecord.Standing s = r.known(player.m_20148_());
        Sight sight = sight(player, key, s);
        if (sight == null) return null;
        // mine means only the asker's own companion; whole covers own and party companions and
        // unlocks more facts.
        boolean mine = sight == Sight.MINE;
        boolean whole = sight != Sight.MET;
        boolean alive = FighterPeople.alive(server, key);
        // A missing standing counts as value 0 for the stage.
        FighterRules.Stage stage = FighterRules.stage(s == null ? 0 : s.value);
        // Rank-level and form-level visibility come from the stage and whole; most sections below
        // are gated by one or the other.
        boolean sRank = FighterRules.sees(stage, whole, FighterRules.Sight.RANK);
        boolean sForm = FighterRules.sees(stage, whole, FighterRules.Sight.FORM);
        boolean rival = s != null && s.rival();

        /* Hidden facts say which stage reveals them. */
        String P = "gui.dmzsparking.person.";
        // Placeholders that name the stage which reveals a hidden fact; later marks facts shown as
        // "?" at every stage.
        Component fromFriend = Component.m_237110_(P + "about.from",
                Component.m_237115_(P + "stage.friend")).m_130940_(ChatFormatting.GRAY);
        Component fromFamiliar = Component.m_237110_(P + "about.from",
                Component.m_237115_(P + "stage.familiar")).m_130940_(ChatFormatting.GRAY);
        Component later = Component.m_237113_("?").m_130940_(ChatFormatting.GRAY);
        // One day is 24000 units of this clock; for example, now 50000 gives day 2.
        long now = Fighters.now(server), day = now / 24000L;

        Card card = new Card();
        // A body is looked up only for living fighters; online means it exists and has not been
        // removed.
        FighterBody body = alive ? Fighters.body(key) : null;
        boolean online = body != null && !body.m_213877_();

        /* Overview tab. */
        card.tab("overview");
        // Three cases: fallen, the body's current activity in aqua, or unseen when no body is
        // loaded.
        card.kv("now", !alive ? Component.m_237115_("gui.dmzsparking.living_world.view.now.fallen")
                : online ? Component.m_237115_("gui.dmzsparking.fighter.doing."
                        + Fighters.doing(body).name().toLowerCase(Locale.ROOT)).m_130940_(ChatFormatting.AQUA)
                : Component.m_237115_("gui.dmzsparking.living_world.view.now.unseen"));
        card.kv("where", alive ? Fighters.where(server, key, player) : fell(server, key));
        // The plan is for the current day; floorDiv rounds a negative time down, not toward zero.
        FighterRules.Slice[] plan = Mentors.plan(server, key, r, Math.floorDiv(
                server.m_129783_().m_46468_(), 24000L));
        if (alive && sForm && plan.length > 0) {
            // The slice index is clamped to the plan's last entry; with 3 slices and a slice value
            // of 5, index 2 is used.
            FighterRules.Slice slice = plan[Math.min(plan.length - 1, FighterRules.slice(
                    server.m_129783_().m_46468_()))];
            card.kv("today", Component.m_237115_("gui.dmzsparking.living_world.slice."
                    + slice.name().toLowerCase(Locale.ROOT)));
        }
        // A rival owed a rematch shows that goal in place of the form goal; rival already implies
        // a non-null standing.
        if (alive && rival && s.rivalry.rematch()) {
            card.kv("goal", Component.m_237115_(P + "about.goal_beat"));
        } else if (alive && sForm && r.formTarget != null) {
            // Progress percent is formPoints * 100 / 200, capped at 100: 150 points give 75, and
            // 260 give 100.
            card.kv("goal", Component.m_237110_(P + "goal.form",
                    r.formTarget, Math.min(100, r.formPoints * 100 / 200)));
        }
        card.kv("nature", sRank
                ? Component.m_237115_("gui.dmzsparking.fighter.style." + r.style.name().toLowerCase(Locale.ROOT))
                : fromFamiliar);
        card.kv("mood", later);
        // The ladder line is copied before being colored gold.
        card.line(PersonCard.ladderLine(stage, mine, rival, s,
                Component.m_237113_(Fighters.name(server, key))).m_6881_().m_130940_(ChatFormatting.GOLD));

        /* Power tab. */
        card.tab("power");
        // Own and party companions' power is always known here.
        boolean knows = whole || s != null && FighterRules.powerKnown(s.powerKnown, s.meetings,
                s.rivalry.any(), Fighters.senses(player));
        long power = Fighters.shownPower(server, key);
        card.kv("power", knows ? Component.m_237113_(BattlePowerText.of(power))
                .m_130940_(ChatFormatting.WHITE) : Component.m_237113_("?").m_130940_(ChatFormatting.RED));
        // The comparison appears only when power is known, the fighter is alive and the asker
        // senses. Unknown power gets an explanation, and known power without senses gets neither
        // line.
        if (knows && alive && Fighters.senses(player)) card.line(Component.m_237115_(P + "power."
                + PersonCard.compare(power, BattlePowerApply.ratedValue(player)))
                .m_130940_(ChatFormatting.GRAY));
        else if (!knows) card.line(Component.m_237115_(P + "power.unknown")
                .m_130940_(ChatFormatting.GRAY));
        if (sForm) {
            // The record's talent is used when set; otherwise one is derived from the fighter's
            // potential.
            KernRules.Talent talent = r.talent != null ? r.talent
                    : KernRules.fromPotential(Fighters.potential(server, key));
            card.kv("talent", Component.m_237115_(P + "talent." + talent.name()
                    .toLowerCase(Locale.ROOT)).m_7220_(Component.m_237110_(P + "talent.share",
                            ProfileRules.share(talent, FighterConfig.talentWeights())).m_130940_(ChatFormatting.GRAY)));
            card.kv("trained", Component.m_237110_(P + "trained.minutes", r.trainedMinutes));
            card.kv("focus", Component.m_237115_(
                    "gui.dmzsparking.menu.companions.focus." + r.focus.name().toLowerCase(Locale.ROOT)));
            // The lesson line appears only while a lesson is set, with its focus and the
            // lessonsLost count.
            if (r.lesson != null) card.kv("lesson", Component.m_237110_(P + "lesson.value",
                    Component.m_237115_("gui.dmzsparking.menu.companions.focus."
                            + r.lesson.name().toLowerCase(Locale.ROOT)), r.lessonsLost));
        } else card.kv("talent", fromFriend);

        if (sRank) {
            card.kv("rank", Component.m_237110_(P + "about.rank_value",
                    Component.m_237115_("gui.dmzsparking.fighter.rank." + r.rank.name().toLowerCase(Locale.ROOT)),
                    r.fights, r.wins));
            /* What the next rank still needs, only when ranks come from deeds. */
            long[] miss = FighterConfig.rankFromDeeds()
                    ? ProfileRules.missing(Fighters.power(server, key), r.startPower,
                            r.trainedMinutes, r.fights, r.wins, r.rank) : null;
            if (miss != null && sForm) card.line(Component.m_237110_(P + "rank.next",
                    Component.m_237115_("gui.dmzsparking.fighter.rank."
                            + FighterRules.Rank.values()[r.rank.ordinal() + 1].name().toLowerCase(Locale.ROOT)),
                    miss[0], miss[1], miss[2], miss[3] > 0 ? BattlePowerText.of(miss[3]) : "\u2714")
                    .m_130940_(ChatFormatting.GRAY));
        } else card.kv("rank", fromFamiliar);
        if (sForm) {
            // Stats pair with DmzStats.KEYS by index, one labelled line each; a record with no
            // stats gets a note instead.
            if (r.stats != null) for (int i = 0; i < DmzStats.KEYS.length; i++)
                card.kv(Component.m_237115_("gui.dmzsparking.living_world.stat." + DmzStats.KEYS[i]),
                        Component.m_237113_(Integer.toString(r.stats[i])));
            else card.line(Component.m_237115_("gui.dmzsparking.living_world.stats.none")
                    .m_130940_(ChatFormatting.GRAY));
            // Potential is divided by 1000 and shown with two decimals: 1234 becomes "1.23".
            card.kv("potential", Component.m_237113_(String.format(Locale.ROOT, "%.2f",
                    Fighters.potential(server, key) / 1000.0)));
        }

        /* Transformations, when forms are enabled and the race has shown rungs. */
        List<FormLadder.Rung> rungs = FighterConfig.forms()
                ? FormLadder.ladder(r.race).stream().filter(FormLadder.Rung::shown).toList() : List.of();
        // No shown rungs means forms are off or the race has no shown rung, and the key says
        // which; rungs exist but hidden give the FRIEND placeholder.
        if (rungs.isEmpty()) card.kv("forms", Component.m_237115_(
                FighterConfig.forms() ? P + "forms.none_race" : P + "forms.off"));
        else if (!sForm) card.kv("forms", fromFriend);
        // The forms tab exists only when forms are visible and the ladder is non-empty.
        if (sForm && !rungs.isEmpty()) {
            card.tab("forms");
            // Held forms as of today's day number.
            Set<String> held = FormLadder.held(r, day);
            // The highest allowed form for the fighter's home; when non-empty, a marker line
            // follows the matching rung.
            String top = FighterConfig.highestForm(r.home);
            for (FormLadder.Rung rung : rungs) {
                boolean has = held.contains(rung.id());
                boolean story = Fighters.storyAllows(server, key, r, rung.group(), rung.id());
                // The mark combines held, usable (asked only when held), whether this rung is the
                // current target, and whether the story allows it; the switch covers each mark.
                ProfileRules.Mark m = ProfileRules.mark(has,
                        has && Fighters.usable(server, key, r, rung.id()),
                        rung.id().equals(r.formTarget), story);
                Component line = switch (m) {
                    case FREE -> Component.m_237113_("\u2714 ").m_130940_(ChatFormatting.GREEN)
                            .m_7220_(Component.m_237113_(rung.id()).m_130940_(ChatFormatting.WHITE));
                    // Locked rungs name the era from formEra and, by whole, whether the fighter's
                    // owner or the world must reach it.
                    case HELD_LOCKED, LOCKED -> Component.m_237113_("\u2718 ")
                            .m_130940_(ChatFormatting.RED)
                            .m_7220_(Component.m_237113_(rung.id()).m_130940_(ChatFormatting.WHITE))
                            .m_7220_(Component.m_237110_(P + "forms.story", Component.m_237115_(P + "era."
                                            + formEra(r.race, rung).name().toLowerCase(Locale.ROOT)),
                                    Component.m_237115_(P + (whole ? "forms.owner" : "forms.world")))
                                    .m_130940_(ChatFormatting.GRAY));
                    // Study shows progress in two numbers: formPoints capped at 100, and the part
                    // above 100. For example, 130 points show 100 and 30.
                    case STUDY -> Component.m_237113_("» ").m_130940_(ChatFormatting.GOLD)
                            .m_7220_(Component.m_237113_(rung.id()).m_130940_(ChatFormatting.WHITE))
                            .m_7220_(Component.m_237110_(P + "forms.study."
                                            + KernRules.stage(r.formPoints, true).name().toLowerCase(Locale.ROOT),
                                    Math.min(100, r.formPoints), Math.max(0, r.formPoints - 100))
                                    .m_130940_(ChatFormatting.GOLD));
                    case AHEAD -> Component.m_237113_("· ").m_130940_(ChatFormatting.GRAY)
                            .m_7220_(Component.m_237113_(rung.id()).m_130940_(ChatFormatting.GRAY));
                };
                card.line(line);
                if (!top.isEmpty() && rung.id().equals(top))
                    card.line(Component.m_237115_(P + "forms.top").m_130940_(ChatFormatting.GRAY));
            }
            // A mastery note appears only when masteryDays is positive.
            if (FighterConfig.masteryDays() > 0) card.line(Component.m_237110_(P + "forms.mastery",
                    FighterConfig.masteryDays()).m_130940_(ChatFormatting.GRAY));
        }

        /* Style tab: how they fight and what they know. */
        card.tab("style");
        // Style and archetype need rank-level visibility; otherwise the FAMILIAR placeholder is
        // shown.
        if (sRank) {
            card.kv("style", Component.m_237115_("gui.dmzsparking.fighter.style."
                    + r.style.name().toLowerCase(Locale.ROOT)));
            card.kv("archetype", Component.m_237115_(P + "archetype."
                    + KernRules.archetype(r.focus, r.style).name().toLowerCase(Locale.ROOT)));
        } else card.kv("style", fromFamiliar);
        if (sForm) {
            // Technique ids are shown by their resolved names, joined with commas.
            card.kv("techniques", r.techniques.isEmpty()
                    ? Component.m_237115_(P + "techniques.none")
                    : Component.m_237113_(String.join(", ", r.techniques.stream()
                            .map(t -> FighterTechniques.name(t).getString()).toList())));
            if (!r.fromPlayers.isEmpty()) card.kv("from_players", Component.m_237113_(String.join(", ",
                    r.fromPlayers.stream().map(t -> FighterTechniques.name(t).getString()).toList())));
        }
        card.kv("kit", later);

        /* Bonds tab: standing, its events, mentors and rivals, and heart. */
        card.tab("bonds");
        // Standing value, 0 when never met.
        int value = s == null ? 0 : s.value;
        card.kv("standing", Component.m_237110_("gui.dmzsparking.fighter.fact.standing",
                Component.m_237115_("gui.dmzsparking.fighter.stage."
                        + stage.name().toLowerCase(Locale.ROOT)), value));
        // Only rivals get the rivalry line.
        if (rival) card.line(Fighters.rivalry(s.rivalry));
        /* The latest events that moved the standing, newest first. */
        if (s != null && !s.events.isEmpty()) {
            card.title(Component.m_237115_(P + "kicker.events"));
            // Walks backwards from the newest event. With 10 events and EVENTS_SHOWN 6, i runs 9
            // down to 4; with 3 events, it runs 2 down to 0.
            for (int i = s.events.size() - 1; i >= Math.max(0, s.events.size() - EVENTS_SHOWN); i--) {
                String[] e = s.events.get(i);
                // Each event is type, time and delta; a malformed number reads as 0.
                int delta = parseInt(e[2]);
                // Delta text: +3 becomes "  +3" in green, -2 becomes "  -2" in red, and 0 adds
                // nothing.
                card.line(Component.m_237110_(P + "life.day", parseLong(e[1]) / 24000L)
                        .m_130940_(ChatFormatting.GRAY).m_130946_("  ")
                        .m_7220_(Component.m_237115_(P + "event." + e[0].toLowerCase(Locale.ROOT)))
                        .m_7220_(Component.m_237113_(delta == 0 ? "" : delta > 0 ? "  +" + delta : "  " + delta)
                                .m_130940_(delta >= 0 ? ChatFormatting.GREEN : ChatFormatting.RED)));
            }
        }
        if (sRank) {
            // Mentor and student lines also need mentors enabled in the config; the master line
            // does not.
            if (FighterConfig.mentors() && r.mentor != null)
                card.line(Component.m_237110_("gui.dmzsparking.living_world.mentor.student_of",
                        Fighters.name(server, r.mentor), r.mentorSince));
            if (FighterConfig.mentors() && r.student != null)
                card.line(Component.m_237110_("gui.dmzsparking.living_world.mentor.master_of",
                        Fighters.name(server, r.student), r.mentorSince));
            // The master's stat index is checked against KEYS before lookup; out of range shows
            // "?".
            if (r.master != null) card.line(Component.m_237110_("gui.dmzsparking.living_world.master",
                    r.masterName, r.lessons,
                    r.masterStat >= 0 && r.masterStat < DmzStats.KEYS.length
                            ? Component.m_237115_("gui.dmzsparking.living_world.stat." + DmzStats.KEYS[r.masterStat])
                            : Component.m_237113_("?")));
            // The fighters section and its heading appear only when the record has rivals.
            if (!r.rivals.isEmpty()) {
                card.title(Component.m_237115_(P + "kicker.fighters"));
                bonds(server, key, r, card.adder());
            }
        }
        card.kv("memories", later);
        // Appends alignment and circle lines to the bonds tab; it may add nothing when the
        // external config cannot be read.
        heart(player, key, r, s, card.adder());

        /* Life tab. */
        card.tab("life");
        if (sForm) {
            // Home is shown only when both its world and chunk are stored.
            card.kv("home", r.homeWorld != null && r.homeChunk != null
                    ? Component.m_237113_(Fighters.place(r.homeWorld, r.homeChunk)) : later);
            card.kv("bed", later);
            // All of the day's slices, translated and joined with commas.
            if (alive && plan.length > 0) {
                List<String> words = new ArrayList<>();
                for (FighterRules.Slice sl : plan) words.add(Component.m_237115_("gui.dmzsparking.living_world.slice."
                        + sl.name().toLowerCase(Locale.ROOT)).getString());
                card.kv("plan", Component.m_237113_(String.join(", ", words)));
            }
            /* Where they are walking to, and in how many minutes they arrive. */
            if (alive && r.placeTo != null) card.line(Component.m_237110_("gui.dmzsparking.living_world.walking",
                    Fighters.place(FighterPeople.dimension(server, key), r.placeTo),
                    Math.max(0L, r.placeAt - now) / 1200L));
        }
        // The fight record needs rank-level visibility.
        if (sRank) card.kv("record", Component.m_237110_(P + "record.value", r.fights, r.wins));
        // Up to LIFE_LINES entries are read; lifeShown decides how many, counted from the start,
        // this stage and sight may see.
        List<String[]> all = FighterPeople.life(server, key, LIFE_LINES);
        List<String[]> life = all.subList(0, FighterRules.lifeShown(stage, whole, all.size()));
        // Entries within this many days count as journal; older ones fall under the story heading.
        int days = FighterConfig.journalDays();
        boolean journal = false, story = false;
        // Each heading is written at most once, before the first entry of its kind, so interleaved
        // entries never repeat a heading.
        for (String[] h : life) { /* Each header is written where its section starts, never over nothing. */
            // Each entry is time, type and text.
            long time = parseLong(h[0]);
            boolean recent = ProfileRules.inJournal(time, now, days);
            if (recent && !journal) {
                card.title(Component.m_237110_(P + "kicker.journal", days));
                journal = true;
            } else if (!recent && !story) {
                card.title(Component.m_237115_(P + "kicker.story"));
                story = true;
            }
            // The line shows the day and a translated entry, falling back to "type: text" (or just
            // the type) when no translation exists.
            card.line(Component.m_237110_("gui.dmzsparking.living_world.life.line", time / 24000L,
                Component.m_264642_("gui.dmzsparking.living_world.life." + h[1],
                    h[1] + (h[2].isEmpty() ? "" : ": " + h[2]), h[2])));
        }
        // An empty log gets a note. A partly hidden log gets a note naming the fighter, using the
        // first-entry variant when nothing is shown.
        if (all.isEmpty()) card.line(Component.m_237115_("gui.dmzsparking.living_world.life.empty")
                .m_130940_(ChatFormatting.GRAY));
        else if (life.size() < all.size()) card.line(Component.m_237110_(
                life.isEmpty() ? P + "life.from_friend_first" : P + "life.from_friend", Fighters.name(server, key))
                .m_130940_(ChatFormatting.GRAY));
        // Drops the last tab's header if nothing followed it.
        card.close();
        /* The full-power action: 0 not offered, 1 available, 2 refused with its reason. */
        int fullPower = 0; Component why = Component.m_237119_();
        // Full power is offered only for an online fighter with visible forms and a non-empty
        // ladder, and only if the body lists an action with id "full_power".
        if (online && sForm && !rungs.isEmpty()) {
            Interaction.Action a = Fighters.actions(body, player).stream()
                    .filter(x -> "full_power".equals(x.id())).findFirst().orElse(null);
            if (a != null) {
                fullPower = a.available() ? 1 : 2;
                // The refusal reason key is filled with the body's name.
                why = a.available() ? Component.m_237119_()
                        : Component.m_237110_(a.reason(), body.m_5446_());
            }
        }
        // Copies give the packet unmodifiable lists of equal length.
        return new CardPacket(key, List.copyOf(card.lines), List.copyOf(card.titles), fullPower, why);
    }

    /* The later of the era of the rung's group and the era of its requisite quest, if any. */
    static Era formEra(String race, FormLadder.Rung rung) {
        // Starts from the era of the rung's group.
        Era need = KernRules.eraOfGroup(rung.group());
        String req = FormLadder.requisite(race, rung.id());
        if (req != null && !req.isBlank()) {
            Era q = KernRules.eraOfQuest(req.trim(), SagaEras.openers());
            // The requisite quest's era wins only when it comes later by enum order.
            need = q.ordinal() > need.ordinal() ? q : need;
        }
        return need;
    }

    /* Malformed numbers read as zero. */
    private static long parseLong(String s) {
        // Used for event times; a malformed value reads as 0 and so lands on day 0.
        try { return Long.parseLong(s); } catch (NumberFormatException ignored) { return 0L; }
    }

    private static int parseInt(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException ignored) { return 0; }
    }

    /* Alignment and ritual circle lines; skipped entirely when the DragonMineZ config cannot be read. */
    static void heart(ServerPlayer player, String key, FighterRecord r,
                      FighterRecord.Standing s, BiConsumer<Boolean, Component> add) {
        int pureMin;
        // Reading the threshold first means a config that fails to load returns before any line is
        // added.
        try { pureMin = GodRitualHelper.config().getPureGoodMinAlignment(); }
        catch (RuntimeException notLoaded) { return; }
        int a = FighterRules.alignment(key, r.style);
        // Alignment at or above the threshold reads as pure, else as good; with a threshold of 80,
        // an alignment of 90 is pure.
        add.accept(false, Component.m_237110_(a >= pureMin ? "gui.dmzsparking.living_world.heart.pure"
                : "gui.dmzsparking.living_world.heart.good", a));
        // Circle lines appear only when ritual NPCs are enabled.
        if (!FighterConfig.ritualNpc()) return;
        // True only for a saiyan with stats that holds, today, at least one of the configured
        // donor forms.
        boolean form = "saiyan".equals(r.race) && r.stats != null
                && FormLadder.held(r, Fighters.now(player.f_8924_) / 24000L).stream()
                        .anyMatch(GodRitualHelper.config().getDonorForms()::contains);
        // A null reason means the circle is ready; otherwise the reason names the translated
        // cause.
        String why = SaiyanCircle.npcWhy(r.race, form,
                s == null ? FighterRules.Stage.NEUTRAL : FighterRules.stage(s.value),
                FighterConfig.ritualStage(), a, pureMin, r.ritualUntil, Fighters.now(player.f_8924_));
        add.accept(false, Component.m_237110_("gui.dmzsparking.living_world.circle",
                why == null ? Component.m_237115_("chat.dmzsparking.circle.ready")
                        : Component.m_237115_("chat.dmzsparking.circle.why." + why)));
    }

    /** Record against up to eight rivals, most fights first. */
    static void bonds(MinecraftServer server, String key, FighterRecord r,
                      BiConsumer<Boolean, Component> add) {
        // Sorted by the sum of the two counts, descending, so {3,1} (4) comes before {2,1} (3);
        // only the first eight are written.
        r.rivals.entrySet().stream().sorted((a, b) -> Integer.compare(
                b.getValue()[0] + b.getValue()[1], a.getValue()[0] + a.getValue()[1]))
                .limit(8).forEach(e -> add.accept(false, Component.m_237110_(
                "gui.dmzsparking.living_world.fighter_record", Fighters.name(server, e.getKey()),
                e.getValue()[0], e.getValue()[1])));
    }

    /** The overlay inspector's data; null when the asker may not see this fighter. */
    static DetailPacket detail(ServerPlayer player, String key) {
        // Builds the overlay's structured view: chips, label/value/note triples, about pairs, life
        // pairs and death. It follows the same sight and stage gates as card, reporting a missing
        // standing as stage value 0.
        MinecraftServer server = player.f_8924_;
        FighterRecord r = key == null || key.isEmpty() ? null : Fighters.record(server, key);
        if (r == null) return null;
        FighterRecord.Standing s = r.known(player.m_20148_());
        Sight sight = sight(player, key, s);
        if (sight == null) return null;
        // Here mine is true for both own and party companions, matching card's whole rather than
        // card's mine.
        boolean mine = sight != Sight.MET;
        boolean alive = FighterPeople.alive(server, key);
        FighterRules.Stage stage = FighterRules.stage(s == null ? 0 : s.value);
        boolean rival = s != null && s.rival();
        boolean sRank = FighterRules.sees(stage, mine, FighterRules.Sight.RANK);
        boolean sForm = FighterRules.sees(stage, mine, FighterRules.Sight.FORM);
        // Drawn forms as of today's day number; the last one is treated as the top form.
        List<String> forms = FormLadder.drawn(r, Fighters.now(server) / 24000L);

        String P = "gui.dmzsparking.person.";

        /* chips: race, stage, rivalry score and the top drawn form. */
        List<Component> chips = new ArrayList<>();
        chips.add(Fighters.race(r));
        // The stage chip uses the ladder word for the stage and sight.
        chips.add(Component.m_237115_(P + "stage." + PersonCard.ladderWord(FighterRules.ladder(stage, mine))));
        if (rival) chips.add(Component.m_237113_(
                s.rivalry.playerWins() + " : " + s.rivalry.playerLosses()).m_130940_(ChatFormatting.GOLD));
        // The top drawn form is the list's last element, shown uppercased in red.
        if (sForm && !forms.isEmpty()) chips.add(Component.m_237113_(
                forms.get(forms.size() - 1).toUpperCase(Locale.ROOT)).m_130940_(ChatFormatting.RED));

        /* values: label, value and note, for power, where and now. */
        List<Component> values = new ArrayList<>();
        // Own and party companions' power is always known.
        boolean knows = mine || s != null && FighterRules.powerKnown(
                s.powerKnown, s.meetings, s.rivalry.any(), Fighters.senses(player));
        long power = Fighters.shownPower(server, key);
        values.add(Component.m_237115_(P + "value.power"));
        values.add(knows ? Component.m_237113_(BattlePowerText.of(power))
                .m_130940_(rival ? ChatFormatting.RED : ChatFormatting.WHITE)
                : Component.m_237113_("?").m_130940_(ChatFormatting.RED));
        // Note cases in order: unknown power gets an explanation, fallen gets nothing, a rival
        // owed a rematch gets the rival note, and any other case gets a comparison with the
        // asker's rated value.
        values.add(!knows ? Component.m_237115_(P + "power.unknown")
                : !alive ? Component.m_237119_()
                : rival && s.rivalry.rematch() ? Component.m_237115_(P + "power.rival")
                : Component.m_237115_(P + "power."
                        + PersonCard.compare(power, BattlePowerApply.ratedValue(player))));

        FighterBody body = alive ? Fighters.body(key) : null;
        // Unlike card, online here also requires the same level as the asker, because distance and
        // direction are computed from it.
        boolean online = body != null && !body.m_213877_() && body.m_9236_() == player.m_9236_();
        values.add(Component.m_237115_(P + "value.where"));
        values.add(Fighters.where(server, key, player));
        // Metres are the rounded square root of the squared distance, followed by a compass word
        // from direction.
        values.add(online ? Component.m_237110_(P + "where.metres",
                Math.round(Math.sqrt(player.m_20280_(body))),
                Component.m_237115_(P + "dir." + direction(
                        body.m_20185_() - player.m_20185_(), body.m_20189_() - player.m_20189_()))) : Component.m_237119_());
        values.add(Component.m_237115_(P + "value.now"));
        // Fallen, the body's activity, or unseen; aqua when alive, gray when fallen.
        values.add((!alive ? Component.m_237115_("gui.dmzsparking.living_world.view.now.fallen")
                : body != null && !body.m_213877_() ? Component.m_237115_("gui.dmzsparking.fighter.doing."
                        + Fighters.doing(body).name().toLowerCase(Locale.ROOT))
                : Component.m_237115_("gui.dmzsparking.living_world.view.now.unseen"))
                .m_6881_().m_130940_(alive ? ChatFormatting.AQUA : ChatFormatting.GRAY));
        /* Only a fighter with no loaded body shows where it is walking. */
        values.add(alive && body == null && r.placeTo != null
                ? Component.m_237110_("gui.dmzsparking.living_world.walking",
                        Fighters.place(FighterPeople.dimension(server, key), r.placeTo),
                        Math.max(0L, r.placeAt - Fighters.now(server)) / 1200L)
                : Component.m_237119_());

        // Label and value pairs; hidden values name the stage that reveals them.
        List<Component> about = new ArrayList<>();
        Component fromFamiliar = Component.m_237110_(P + "about.from",
                Component.m_237115_(P + "stage.familiar")).m_130940_(ChatFormatting.GRAY);
        about.add(Component.m_237115_(P + "about.rank"));
        about.add(sRank ? Component.m_237110_(P + "about.rank_value",
                Component.m_237115_("gui.dmzsparking.fighter.rank." + r.rank.name().toLowerCase(Locale.ROOT)),
                r.fights, r.wins) : fromFamiliar);
        about.add(Component.m_237115_(P + "about.style"));
        about.add(sRank ? Component.m_237115_("gui.dmzsparking.fighter.style."
                + r.style.name().toLowerCase(Locale.ROOT)) : fromFamiliar);
        about.add(Component.m_237115_(P + "about.form"));
        about.add(sForm ? forms.isEmpty() ? Component.m_237115_(P + "about.base")
                        : Component.m_237113_(String.join(", ", forms))
                : Component.m_237110_(P + "about.from",
                        Component.m_237115_(P + "stage.friend")).m_130940_(ChatFormatting.GRAY));
        // The focus pair appears only when forms are visible and the focus is not BALANCED.
        if (sForm && r.focus != FighterRules.Focus.BALANCED) {
            about.add(Component.m_237115_(P + "about.focus"));
            about.add(Component.m_237115_("gui.dmzsparking.menu.companions.focus."
                    + r.focus.name().toLowerCase(Locale.ROOT)));
        }
        /* A rival owed a rematch shows it as the goal. */
        if (alive && rival && s.rivalry.rematch()) {
            about.add(Component.m_237115_(P + "about.goal"));
            about.add(Component.m_237115_(P + "about.goal_beat"));
        }

        /* life: day and entry pairs, at most VIEW_LIFE entries. */
        List<String[]> all = FighterPeople.life(server, key, LIFE_LINES);
        // Entries visible at this stage; the loop shows at most VIEW_LIFE of them as day and entry
        // pairs.
        int shown = FighterRules.lifeShown(stage, mine, all.size());
        List<Component> life = new ArrayList<>();
        for (String[] h : all.subList(0, Math.min(shown, VIEW_LIFE))) {
            life.add(Component.m_237110_(P + "life.day", Long.parseLong(h[0]) / 24000L));
            life.add(Component.m_264642_("gui.dmzsparking.living_world.life." + h[1],
                    h[1] + (h[2].isEmpty() ? "" : ": " + h[2]), h[2]));
        }
        // A "?" pair naming the fighter is added when some entries are hidden, or when the log is
        // empty and forms are not yet visible.
        if (shown < all.size() || all.isEmpty() && !sForm) {
            life.add(Component.m_237113_("?"));
            life.add(Component.m_237110_(shown == 0 ? P + "life.from_friend_first" : P + "life.from_friend",
                    Fighters.name(server, key)));
        }
        // The appearance is saved into a tag, or an empty tag when the fighter has none.
        SaiyanLook look = CompanionPeople.look(server, key);
        // The form is sent only for a living fighter with visible forms, the death only for a
        // fallen one, and the badge from the stage and whether this is the asker's own companion.
        return new DetailPacket(key, look == null ? new CompoundTag() : look.save(),
                r.race, alive && sForm ? Fighters.shownForm(server, key, true) : "", !alive,
                chips, values, about, life,
                alive ? Component.m_237119_() : fell(server, key),
                ProfileRules.badge(stage, sight == Sight.MINE).name());
    }

    /** How a fallen fighter died: from the life log's "tot" entry when there is one, else the stored death. */
    static Component fell(MinecraftServer server, String key) {
        // Uses the first "tot" entry in the life log; entries of other types are skipped.
        for (String[] h : FighterPeople.life(server, key, LIFE_LINES)) {
            if (!"tot".equals(h[1])) continue;
            long day = Long.parseLong(h[0]) / 24000L;
            /* "cause / killer" names who took them. */
            int by = h[2].indexOf(" / ");
            // A text "burn / X" holds the separator at index 4, so the killer is the substring
            // from index 7, "X"; without a separator, the whole text is the cause.
            return by >= 0
                ? Component.m_237110_("gui.dmzsparking.living_world.view.fell_to",
                    day, h[2].substring(by + 3))
                : Component.m_237110_("gui.dmzsparking.living_world.view.fell", day, h[2]);
        }
        // With no "tot" entry, the stored death is used, or "?" when none is stored.
        String death = FighterPeople.death(server, key);
        return Component.m_237110_("chat.dmzsparking.fighter.list.fallen", death == null ? "?" : death);
    }

    /** x grows east, z grows south; "here" within three blocks. */
    static String direction(double dx, double dz) {
        // Within 3 blocks (squared distance under 9) it is "here". Otherwise the larger axis wins:
        // dx 10, dz -4 gives east, and a tie between the axes goes to north or south.
        if (dx * dx + dz * dz < 9) return "here";
        return Math.abs(dx) > Math.abs(dz) ? dx > 0 ? "east" : "west" : dz > 0 ? "south" : "north";
    }

    /** Bounds a string to the decoder cap so encode never throws on a long label. */
    private static String clip(String s) {
        // A 100-character string becomes its first 96 characters, and null becomes empty.
        return s == null ? "" : s.length() > TEXT ? s.substring(0, TEXT) : s;
    }
}
