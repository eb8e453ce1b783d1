package com.nornelio.dmzsparking.companion;

import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.wish.Wish;
import com.dragonminez.common.wish.wishes.CommandWish;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.choice.ChoiceCard;
import com.nornelio.dmzsparking.client.OwnCompanionScreen;
import com.nornelio.dmzsparking.fighter.FighterConfig;
import com.nornelio.dmzsparking.fighter.FighterRules;
import com.nornelio.dmzsparking.fighter.KanonRules;
import com.nornelio.dmzsparking.fighter.LifeRules;
import com.nornelio.dmzsparking.fighter.LookRecipe;
import com.nornelio.dmzsparking.fighter.OwnCompanion;
import com.nornelio.dmzsparking.living.CompanionPeople;
import com.nornelio.dmzsparking.living.FighterPeople;
import com.nornelio.dmzsparking.living.SaiyanLook;

import io.netty.buffer.Unpooled;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Two extra dragon wishes. The first one, at Shenron, grants a credit for a companion of the
 * player's own, whose look the player designs in an editor. With Popo nearby an own companion's
 * hair can later be re-edited in the same editor.
 *
 * <p>The second wish, at Shenron and Porunga, separates a companion merged with the player.
 * Both wishes are added to or removed from the dragons' lists by {@link #lists}, depending on
 * the configuration. Editor answers are only accepted with the token of the offer that opened it.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class OwnWishes {

    public static final String CREATE_NAME = "wish.dmzsparking.own_companion.name";
    public static final String CREATE_DESC = "wish.dmzsparking.own_companion.desc";
    public static final String CREATE_COMMAND = "dmzsparking companion wish create %player%";

    public static final String UNDO_NAME = "wish.dmzsparking.separate.name";
    public static final String UNDO_DESC = "wish.dmzsparking.separate.desc";
    public static final String UNDO_COMMAND = "dmzsparking companion wish separate %player%";

    static final String ROOT = "dmzsparking_wunsch";
    static final String OWN = "begleiter";
    static final String UNDO = "trennung";

    /** Radius in blocks within which Popo has to stand for a haircut. */
    static final double POPO = 8.0D;

    /** An offer expires after a quarter of a game day. */
    static final long OFFER_TICKS = 24000L / 4L;

    public static final int ID_OPEN = 130;
    public static final int ID_ANSWER = 131;

    /** Editor mode: design a new companion. */
    public static final byte CREATE = 0;
    /** Editor mode: re-edit the hair of an existing companion. */
    public static final byte HAIRCUT = 1;

    /** An open editor offer; its token has to come back with the answer. */
    record Offer(long token, byte mode, String key, long until) {}

    private static final Map<UUID, Offer> OFFERS = new ConcurrentHashMap<>();
    private static final SecureRandom TOKENS = new SecureRandom();
    private static volatile SimpleChannel channel;

    private OwnWishes() {}

    /**
     * Adds the two wishes to Shenron's and Porunga's lists while they are switched on and
     * removes them while they are off. Dragons missing from the map stay untouched.
     */
    public static Map<String, List<Wish>> lists(Map<String, List<Wish>> now) {
        // The companion wish goes to Shenron only, and only while the config allows it. The
        // separation wish goes to both dragons and needs both config switches on.
        Map<String, List<Wish>> out = entry(now, java.util.List.of("shenron"),
                CREATE_NAME, CREATE_DESC, CREATE_COMMAND, FighterConfig.wishCompanion());
        return entry(out, java.util.List.of("shenron", "porunga"),
                UNDO_NAME, UNDO_DESC, UNDO_COMMAND,
                FighterConfig.undoWish() && FighterConfig.namekMerge());
    }

    /**
     * Returns the same map instance when nothing changes. check() relies on this identity, and the
     * caller can compare references to see whether anything changed.
     */
    static Map<String, List<Wish>> entry(Map<String, List<Wish>> now, java.util.List<String> dragons,
            String name, String desc, String command, boolean wanted) {
        // A null map passes through as null.
        if (now == null) return null;
        Map<String, List<Wish>> out = null;
        for (String dragon : dragons) {
            List<Wish> list = now.get(dragon);
            // A dragon absent from the map is skipped, so no list is ever made up for it.
            if (list == null) continue;
            // Our wishes are recognised only by CommandWish type plus name key. A wish with the
            // same name but another type counts as foreign and stays.
            boolean has = list.stream().anyMatch(wish -> ours(wish, name));
            // Already in the wanted state, so this dragon needs no copy.
            if (has == wanted) continue;
            List<Wish> changed = new ArrayList<>(list);
            if (wanted) changed.add(new CommandWish(name, desc, new String[]{command}));
            else changed.removeIf(wish -> ours(wish, name));
            // The outer map is copied lazily, only once the first dragon actually changes.
            if (out == null) out = new LinkedHashMap<>(now);
            // Every changed list is stored as an unmodifiable copy.
            out.put(dragon, List.copyOf(changed));
        }
        return out == null ? now : out;
    }

    static boolean ours(Wish wish, String name) {
        return wish instanceof CommandWish && name.equals(wish.getName());
    }

    /**
     * Whether one of the chosen wishes has to be refused for the player: the companion wish
     * when he has no room and no credit left, the separation wish when nothing is merged with
     * him. Tells the player why and returns {@code true} then.
     */
    public static boolean refused(ServerPlayer player, List<Wish> available, List<Integer> indices) {
        for (Integer i : indices) {
            // Null or out-of-range indices yield no wish and are skipped, not treated as an error.
            Wish w = i != null && i >= 0 && i < available.size() ? available.get(i) : null;
            if (w != null && ours(w, CREATE_NAME) && Companions.full(player)
                    && credit(player, "begleiter") <= 0) {
                player.m_213846_(Component.m_237115_("chat.dmzsparking.own.refused.full")
                        .m_130940_(ChatFormatting.RED));
                return true;
            }
            if (w != null && ours(w, UNDO_NAME)
                    && NamekMerge.mergedWith(player).isEmpty()) {
                player.m_213846_(Component.m_237115_("chat.dmzsparking.merge.refused.none")
                        .m_130940_(ChatFormatting.RED));
                return true;
            }
        }
        return false;
    }

    // wish credits, kept in the player's persisted data

    static int credit(ServerPlayer player, String field) {
        CompoundTag persisted = player.getPersistentData()
                .m_128469_("PlayerPersisted");
        return persisted.m_128469_(ROOT).m_128451_(field);
    }

    static void addCredit(ServerPlayer player, String field, int delta) {
        CompoundTag data = player.getPersistentData();
        CompoundTag persisted = data.m_128469_("PlayerPersisted");
        CompoundTag ours = persisted.m_128469_(ROOT);
        // The stored count is clamped at zero. A delta of -1 on 0 leaves 0, not -1.
        ours.m_128405_(field, Math.max(0, ours.m_128451_(field) + delta));
        persisted.m_128365_(ROOT, ours);
        // write back in case the compounds were freshly created
        data.m_128365_("PlayerPersisted", persisted);
    }

    // the wish for a companion of one's own

    /**
     * Grants the companion wish: adds a credit and opens the editor on the next tick. The
     * credit is only spent once the editor's answer has made the companion.
     */
    static int granted(ServerPlayer player) {
        addCredit(player, OWN, 1);
        DMZSparking.LOGGER.info("[OwnCompanion] {} wished for a companion of his own - credit {}.",
                player.m_36316_().getName(), credit(player, OWN));
        // This runs one server tick later rather than inside the wish command. The editor opens
        // only if the player check still passes then.
        player.f_8924_.m_6937_(new TickTask(player.f_8924_.m_129921_() + 1, () -> {
            if (!player.m_9232_()) openCreate(player);
        }));
        return 1;
    }

    /** Opens the editor for a new companion if the player holds a credit. */
    static String openCreate(ServerPlayer player) {
        // Returned strings are refusal keys and null means success. The key ends up as the suffix
        // of "chat.dmzsparking.companion.refused.<key>" in answer, or is passed to
        // CompanionFusion.reply.
        if (credit(player, OWN) <= 0) return "own_no_wish";
        // This replaces any earlier offer of this player, so an editor opened before now answers
        // with a stale token.
        Offer offer = offer(player, CREATE, "");
        send(player, new Open(offer.token(), CREATE, "", "", new CompoundTag()));
        return null;
    }

    /** Opens the hair editor for one of the owner's companions. */
    static String haircut(ServerPlayer owner, String named) {
        Companions.Chosen chosen = Companions.chosen(owner, named);
        String key = chosen.key();
        if (key == null) return chosen.why();
        String why = haircutRefusal(owner, key);
        if (why != null) return why;
        // The offer carries the key, so the answer later re-edits exactly this companion.
        Offer offer = offer(owner, HAIRCUT, key);
        send(owner, new Open(offer.token(), HAIRCUT, key,
                FighterPeople.race(owner.f_8924_, key),
                CompanionPeople.look(owner.f_8924_, key).save()));
        return null;
    }

    /** Is a living Popo within {@link #POPO} blocks of the player? */
    static boolean popoNear(ServerPlayer player) {
        return !player.m_9236_()
                .m_6443_(MastersEntity.class, player.m_20191_().m_82400_(POPO),
                        master -> master.m_6084_() && "popo".equals(master.getMasterName()))
                .isEmpty();
    }

    /** Why may {@code owner} not re-edit the hair of {@code key}? {@code null} if he may. */
    static String haircutRefusal(ServerPlayer owner, String key) {
        if (!FighterConfig.popoHaircut()) return "haircut_off";
        if (!popoNear(owner)) return "haircut_popo";
        CompanionBody body = Companions
                .bodyOf(owner.f_8924_, Companions.record(owner.f_8924_, key));
        // The body must be alive, in the owner's level and within 8 blocks. The squared distance
        // is compared with 64.
        if (!Companions.all(owner).contains(key) || body == null
                || !body.m_6084_() || body.m_9236_() != owner.m_9236_()
                || owner.m_20280_(body) > 8.0D * 8.0D) return "haircut_far";
        // only non-canon fighters with a stored look can be re-edited
        if (!FighterPeople.isFighter(owner.f_8924_, key) || CompanionPeople.look(owner.f_8924_, key) == null
                || KanonRules.canon(key)) {
            return "haircut_canon";
        }
        return null;
    }

    // offer tokens, so that only an answer to the opened editor is accepted

    static Offer offer(ServerPlayer player, byte mode, String key) {
        // Tokens come from SecureRandom so they cannot be predicted from earlier ones. The offer
        // expires at game time + 6000 ticks.
        Offer made = new Offer(TOKENS.nextLong(), mode, key,
                player.m_9236_().m_46467_() + OFFER_TICKS);
        OFFERS.put(player.m_20148_(), made);
        return made;
    }

    static void answer(ServerPlayer player, Answer given) {
        Offer current = OFFERS.get(player.m_20148_());
        // An answer is stale without an offer, with another token or mode, or after the expiry
        // tick. An answer at exactly the expiry tick is still accepted.
        String why = current == null || current.token() != given.token()
                || current.mode() != given.mode()
                || player.m_9236_().m_46467_() > current.until() ? "own_stale" : null;
        if (why == null) {
            // A haircut uses the key stored in the offer, never a key sent by the client.
            why = given.mode() == CREATE ? create(player, given) : cut(player, current.key(), given);
        }
        if (why != null) {
            player.m_213846_(Component.m_237110_("chat.dmzsparking.companion.refused." + why,
                    new Object[]{Component.m_237113_("?")}).m_130940_(ChatFormatting.RED));
            DMZSparking.LOGGER.info("[OwnCompanion] {}'s editor answer refused: {}.",
                    player.m_36316_().getName(), why);
            // A refused answer keeps the offer. A corrected answer with the same token is still
            // accepted until the offer expires.
            return;
        }
        // remove only this offer, a newer one may have replaced it meanwhile
        OFFERS.remove(player.m_20148_(), current);
    }

    /** Makes the new companion from the editor's answer; the credit is spent only here. */
    static String create(ServerPlayer player, Answer answer) {
        if (credit(player, OWN) <= 0) return "own_no_wish";
        // checked again, the answer comes from the client
        if (Companions.full(player)) return "has_one";
        // Style and temper arrive as signed bytes, so both bounds are checked before they index
        // values().
        if (!LookRecipe.races().contains(answer.race()) || answer.style() < 0
                || answer.style() >= FighterRules.Style.values().length
                || answer.temper() < 0
                || answer.temper() >= LifeRules.Temperament.values().length) return "own_choice";
        FighterRules.Style style = FighterRules.Style.values()[answer.style()];
        LifeRules.Temperament temper = LifeRules.Temperament.values()[answer.temper()];
        // Beyond the range check, the temperament must also fit the chosen style.
        if (!OwnCompanion.temperaments(style).contains(temper)) return "own_choice";
        if (!OwnCompanion.nameOk(answer.name())) return "own_name";
        SaiyanLook look = LookRecipe.compose(LookRecipe.data(),
                answer.race(), answer.female(), answer.parts());
        // A composed look is checked once more against the race's rules before anything is made.
        if (LookRecipe.refusal(LookRecipe.data(), answer.race(), look, true) != null) return "own_look";
        String key = OwnCompanion.make(player, answer.race(),
                style, temper, look, answer.name());
        // Nothing is spent on failure, and the credit stays for another try.
        if (key == null) return "own_failed";
        // the wish is spent only once the companion exists
        addCredit(player, OWN, -1);
        Companions.recruit(player, key, null, false);
        player.m_213846_(Component.m_237110_("chat.dmzsparking.own.made",
                new Object[]{Component.m_237113_(answer.name())}).m_130940_(ChatFormatting.GOLD));
        return null;
    }

    /** Re-edits a companion's hair from the editor's first two parts. */
    static String cut(ServerPlayer owner, String key, Answer answer) {
        // conditions may have changed while the editor was open
        String why = haircutRefusal(owner, key);
        if (why != null) return why;
        // After decode, parts always has PARTS.size() entries. Index 0 lies below 4096, and index
        // 1 is the colour wrapped to 24 bits.
        int[] parts = answer.parts();
        String race = FighterPeople.race(owner.f_8924_, key);
        SaiyanLook look = LookRecipe.haircut(LookRecipe.data(),
                CompanionPeople.look(owner.f_8924_, key),
                race, parts[0], parts[1]);
        // A refused look leaves the companion's stored look unchanged.
        if (LookRecipe.refusal(LookRecipe.data(), race, look, true) != null) return "own_look";
        // The stored look and the worn look are both updated, so the visible body matches the
        // saved data.
        FighterPeople.relook(owner.f_8924_, key, look);
        Companions.wear(owner.f_8924_, key, look);
        CompanionPeople.happened(owner.f_8924_, key,
                "haarschnitt", owner.m_36316_().getName());
        owner.m_213846_(Component.m_237110_("chat.dmzsparking.own.haircut",
                new Object[]{Companions.name(owner.f_8924_, key)})
                .m_130940_(ChatFormatting.GOLD));
        return null;
    }

    // the separation wish

    static int separateGranted(ServerPlayer player) {
        // The credit is granted first. If no companion is separated now, it waits for
        // separate_pick or a later try.
        addCredit(player, UNDO, 1);
        java.util.List<String> merged = NamekMerge.mergedWith(player);
        // With exactly one merged companion it is separated at once, without asking the player.
        if (merged.size() == 1) {
            separate(player, merged.get(0));
            return 1;
        }
        // several merged companions: the player picks which one to separate
        ChoiceCard card = ChoiceCard.of(player, "companion separate")
                .title(Component.m_237115_("gui.dmzsparking.merge.separate"))
                .say(Component.m_237115_("gui.dmzsparking.merge.separate.intro")
                        .m_130940_(ChatFormatting.GOLD));
        for (String key : merged) {
            card.option("tile", Companions.name(player.f_8924_, key),
                    Component.m_237119_(), Component.m_237115_("gui.dmzsparking.merge.separate.how"),
                    "/dmzsparking companion wish separate_pick " + Companions.quoted(key));
        }
        card.ask();
        return 1;
    }

    /** Separates {@code key} from the player if he holds a credit, which is spent on success. */
    static String separate(ServerPlayer player, String key) {
        if (credit(player, UNDO) <= 0) return "own_no_wish";
        String why = NamekMerge.separate(player, key);
        // The credit is spent only when NamekMerge reports no refusal.
        if (why == null) addCredit(player, UNDO, -1);
        return why;
    }

    /**
     * {@code /dmzsparking companion wish ...} - {@code create} and {@code separate} grant the
     * wishes and need operator permission; {@code open} and {@code separate_pick} are for the player.
     */
    static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("wish")
                .then(Commands.m_82127_("create")
                        .requires(source -> source.m_6761_(4))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(context -> granted(EntityArgument.m_91474_(context, "player")))))
                .then(Commands.m_82127_("separate")
                        .requires(source -> source.m_6761_(4))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(context -> separateGranted(EntityArgument.m_91474_(context, "player")))))
                // reopens the editor for a pending credit
                .then(Commands.m_82127_("open")
                        .executes(context -> CompanionFusion.reply(context.getSource(),
                                openCreate(context.getSource().m_81375_()))))
                // the choice card's option for separating one of several merged companions
                .then(Commands.m_82127_("separate_pick")
                        .then(Commands.m_82129_("who", StringArgumentType.string())
                                .executes(context -> {
                                    ServerPlayer p = context.getSource().m_81375_();
                                    Companions.Chosen chosen =
                                            Companions.chosen(
                                                    p, StringArgumentType.getString(context, "who"));
                                    return CompanionFusion.reply(context.getSource(),
                                            chosen.key() == null ? chosen.why()
                                                    : separate(p, chosen.key()), chosen.key());
                                })));
    }

    /**
     * {@code /dmzsparking companion haircut [who]} - opens the hair editor for an own companion.
     * No operator permission needed.
     */
    static LiteralArgumentBuilder<CommandSourceStack> haircutNode() {
        return Commands.m_82127_("haircut")
                .executes(context -> CompanionFusion.reply(context.getSource(),
                        haircut(context.getSource().m_81375_(), null)))
                .then(Commands.m_82129_("who", StringArgumentType.string())
                        .executes(context -> CompanionFusion.reply(context.getSource(),
                                haircut(context.getSource().m_81375_(),
                                        StringArgumentType.getString(context, "who")))));
    }

    // open offers end with the player's session and with the server

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out drops the offer, so after reconnecting a new editor has to be opened.
        OFFERS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // This clears all offers, so none carries over into a next server start in the same
        // process.
        OFFERS.clear();
    }

    // network

    public static void register(SimpleChannel on) {
        on.messageBuilder(Open.class, ID_OPEN, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Open::encode).decoder(Open::decode)
                .consumerMainThread(Open::handle).add();
        on.messageBuilder(Answer.class, ID_ANSWER, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Answer::encode).decoder(Answer::decode)
                .consumerMainThread(Answer::handle).add();
        // The channel is published last. Until register runs, send and answer drop their packets
        // silently.
        channel = on;
    }

    static void send(ServerPlayer player, Open open) {
        SimpleChannel c = channel;
        if (c != null) {
            c.send(PacketDistributor.PLAYER.with(() -> player), open);
        }
    }

    public static void answer(Answer a) {
        SimpleChannel c = channel;
        if (c != null) {
            c.sendToServer(a);
        }
    }

    /** Opens the editor on the client, in either mode, with the companion's current look. */
    public record Open(long token, byte mode, String key, String race, CompoundTag look) {

        void encode(FriendlyByteBuf buf) {
            buf.writeLong(token);
            buf.writeByte(mode);
            // The length caps of 64 and 16 must match those in decode, or the strings fail to
            // read.
            buf.m_130072_(key, 64);
            buf.m_130072_(race, 16);
            buf.m_130079_(look);
        }

        static Open decode(FriendlyByteBuf buf) {
            // Read order must mirror encode exactly: long, byte, key, race, compound.
            return new Open(buf.readLong(), buf.readByte(), buf.m_130136_(64), buf.m_130136_(16),
                    buf.m_130260_());
        }

        void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> OwnCompanionScreen.open(this)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** The editor's answer; for a haircut only the first two parts are used. */
    public record Answer(long token, byte mode, String race, boolean female, byte style, byte temper,
                         int[] parts, String name) {

        void encode(FriendlyByteBuf buf) {
            buf.writeLong(token);
            buf.writeByte(mode);
            buf.m_130072_(race, 16);
            buf.writeBoolean(female);
            buf.writeByte(style);
            buf.writeByte(temper);
            // Parts travel as a variable-length int array. The receiving side rebuilds them to
            // exactly PARTS.size() entries.
            buf.m_130089_(parts);
            // The name cap of 32 must match decode.
            buf.m_130072_(name, 32);
        }

        static Answer decode(FriendlyByteBuf buf) {
            long token = buf.readLong();
            byte mode = buf.readByte();
            String race = buf.m_130136_(16);
            boolean female = buf.readBoolean();
            byte style = buf.readByte();
            byte temper = buf.readByte();
            // The length passed here limits how many parts are read.
            int[] parts = buf.m_130116_(LookRecipe.PARTS.size());
            String name = buf.m_130136_(32);
            // wrap every part into range: part 1 is a 24-bit colour, the others stay below 4096
            int[] fixed = new int[LookRecipe.PARTS.size()];
            for (int i = 0; i < fixed.length && i < parts.length; i++) {
                // floorMod also maps negatives into range. For example, -1 becomes 4095 and 5000
                // becomes 904, while a colour below 16_777_216 passes whole. Missing trailing
                // parts stay 0.
                fixed[i] = java.lang.Math.floorMod(parts[i], i == 1 ? 16_777_216 : 4096);
            }
            return new Answer(token, mode, race, female, style, temper, fixed, name);
        }

        void handle(Supplier<NetworkEvent.Context> ctx) {
            // The sender is taken on the network thread before the work is queued. Without a
            // sender the answer is dropped.
            ServerPlayer sender = ctx.get().getSender();
            ctx.get().enqueueWork(() -> {
                // This runs on the server thread, where the offer map and the world are used.
                if (sender != null) OwnWishes.answer(sender, this);
            });
            ctx.get().setPacketHandled(true);
        }
    }

    // self-check

    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // adding and removing the wish in the dragons' lists
        Map<String, List<Wish>> lists = new LinkedHashMap<>();
        lists.put("shenron", List.of());
        lists.put("porunga", List.of());
        Map<String, List<Wish>> with = entry(lists, java.util.List.of("shenron"),
                CREATE_NAME, CREATE_DESC, CREATE_COMMAND, true);
        if (with.get("shenron").size() != 1 || !with.get("porunga").isEmpty()
                || entry(with, java.util.List.of("shenron"),
                        CREATE_NAME, CREATE_DESC, CREATE_COMMAND, true) != with) {
            wrong.add("the companion wish is not in Shenron's list once, or in Porunga's");
        }
        if (!entry(with, java.util.List.of("shenron"),
                CREATE_NAME, CREATE_DESC, CREATE_COMMAND, false).get("shenron").isEmpty()) {
            wrong.add("the companion wish stays though switched off");
        }
        // A dragon absent from the map must leave the input map returned as it is.
        if (entry(lists, java.util.List.of("super_shenron"),
                UNDO_NAME, UNDO_DESC, UNDO_COMMAND, true) != lists) {
            wrong.add("a dragon's list DragonMineZ does not have is made up");
        }
        // the answer's parts after a round trip through the packet
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        int[] sent = new int[LookRecipe.PARTS.size()];
        sent[0] = 28;
        sent[1] = 0x00C0FFEE;
        sent[2] = 5000;
        new Answer(1, CREATE, "human", true, (byte) 0, (byte) 0, sent, "Kale").encode(buf);
        int[] got = Answer.decode(buf).parts();
        // Part 2 was sent as 5000 and must arrive as 5000 mod 4096 = 904.
        if (got[0] != 28 || got[1] != 0x00C0FFEE || got[2] != 904) {
            wrong.add("the editor's answer does not carry a slider hair colour whole, or lets another"
                    + " part past 4096: " + Arrays.toString(got));
        }
        return wrong;
    }
}
