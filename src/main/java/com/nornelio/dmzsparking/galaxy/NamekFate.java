package com.nornelio.dmzsparking.galaxy;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.choice.ChoiceCard;
import com.nornelio.dmzsparking.story.StoryStatus;
import com.nornelio.dmzsparking.travel.PodTakeover;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Namek's fate in each player's own story, driven by the Frieza saga quests.
 *
 * <ul>
 *   <li><b>destroyed</b> - the escape (frieza 16) with dragon balls on: Namek is shut for
 *       this player until a wish restores it.</li>
 *   <li><b>restored</b> - the escape without dragon balls, a frieza 16 completed before
 *       this build, or a wish: Namek stays open for good.</li>
 * </ul>
 *
 * <p>Data kept in the galaxy data:
 * <ul>
 *   <li>Key {@code namekSchicksal} - per player UUID: zustand, seit, durch.</li>
 *   <li>Key {@code restoreCredits} - per wisher UUID: the open restore wishes.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class NamekFate {

    static final String KEY = "namekSchicksal";

    /** The Frieza saga's quest id prefix: {@code frieza_saga:} plus quest number. */
    static final String SAGA = "frieza_saga:";

    /** Frieza saga, first quest: accepting or completing it begins the saga. */
    static final String Q1 = SAGA + "1";

    /** Frieza saga, the finale and escape. */
    static final String Q16 = SAGA + "16";

    /** Blocks within which a shut non-wisher member counts as present for a wish. */
    static final double PRESENT = 50.0;

    /**
     * The data strings are what the save holds. Changing one makes existing entries read as
     * UNKNOWN, which freezes those players' Namek.
     */
    public enum State {
        INTACT("intakt"),
        FINALE("finale"),
        DESTROYED("zerstoert"),
        RESTORED("wiederhergestellt"),
        /** A stored value this build does not know. */
        UNKNOWN("");

        final String data;

        State(String data) {
            this.data = data;
        }

        static State of(String data) {
            // Any unrecognised stored string ends up as UNKNOWN, which next() never moves.
            for (State s : values()) if (s != UNKNOWN && s.data.equals(data)) return s;
            return UNKNOWN;
        }
    }

    private NamekFate() {}

    /**
     * The saga's own progression, pure. The transitions are one-way: destroyed, restored
     * and unknown never move again, and the finale is entered once.
     *
     * <ul>
     *   <li>frieza 16 completed: DESTROYED when an entry is stored and dragon balls are on,
     *       otherwise RESTORED (no entry means it was done before this build).</li>
     *   <li>frieza 16 accepted while on Namek: FINALE.</li>
     *   <li>no entry yet and the saga begun: INTACT.</li>
     * </ul>
     *
     * @return the new state, or {@code null} when nothing changes.
     */
    static State next(State stored, boolean started, boolean atFinale, boolean completed,
                      boolean ballsOn) {
        // UNKNOWN is settled as well, so a stored value this build cannot read is never
        // overwritten.
        if (stored == State.DESTROYED || stored == State.RESTORED || stored == State.UNKNOWN) {
            return null;
        }
        if (completed) {
            // No stored entry with frieza 16 done means the quest was finished before tracking
            // existed. Such a save always becomes RESTORED, whatever the dragon-ball setting, so
            // it is never shut after the fact.
            return stored != null && ballsOn ? State.DESTROYED : State.RESTORED;
        }
        // A FINALE entry with the quest still accepted yields null, so the finale is written only
        // once.
        if (atFinale && stored != State.FINALE) return State.FINALE;
        // INTACT is only ever the first entry. An existing INTACT with nothing new yields null.
        return stored == null && started ? State.INTACT : null;
    }

    /**
     * Whether a player belongs to the wisher's group - only a shut one counts; the wisher
     * himself always does, the others only in the same dimension within the radius.
     */
    static boolean present(boolean isWisher, boolean sameDimension, double distanceSqr,
                           boolean shut) {
        // The distance is compared squared: 50 × 50 = 2500, so 2500 is inside and 2501 is not.
        // Even the wisher must be shut to count.
        return shut && (isWisher || sameDimension && distanceSqr <= PRESENT * PRESENT);
    }

    /** The stored state, {@code null} while never observed. Read-only. */
    static State read(CompoundTag data, UUID player) {
        CompoundTag all = data.m_128469_(KEY);
        return all.m_128441_(player.toString())
                ? State.of(all.m_128469_(player.toString()).m_128461_("zustand")) : null;
    }

    /** Namek's state in this player's story ({@code null} - never observed). Read-only. */
    public static State state(MinecraftServer server, UUID player) {
        return read(GalaxyState.of(server).data(), player);
    }

    /** The configured dragon-ball generation, or {@code null} when the config cannot be read. */
    static Boolean ballsOn() {
        try {
            // LinkageError is caught too, so a changed or absent DragonMineZ config class reads as
            // unreadable instead of failing the caller.
            return ConfigManager.getServerConfig().getWorldGen().getGenerateDragonBalls();
        } catch (RuntimeException | LinkageError unreadable) {
            return null;
        }
    }

    /**
     * Whether Namek is shut for this player: destroyed in his story while dragon balls are
     * on. With them off or unreadable, Namek stays open.
     */
    public static boolean shut(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        // A missing server or a dragon-ball setting other than exactly TRUE (off or unreadable)
        // leaves Namek open.
        return server != null && state(server, player.m_20148_()) == State.DESTROYED
                && Boolean.TRUE.equals(ballsOn());
    }

    /**
     * Whether an instant transmission must be refused: Namek is shut, the target is Namek and
     * the player is not already there.
     */
    static boolean transmissionRefused(boolean closed, boolean namekDestination,
                                       boolean alreadyOnNamek) {
        return closed && namekDestination && !alreadyOnNamek;
    }

    /** Refuses an instant transmission to a shut Namek, telling the player why. */
    public static boolean denyTransmission(ServerPlayer player, ResourceLocation destination) {
        // A null destination is never refused, and neither is a destination when the player is
        // already on Namek.
        if (destination == null || !isNamek(destination)
                || !transmissionRefused(shut(player), true,
                isNamek(player.m_9236_().m_46472_().m_135782_()))) return false;
        player.m_5661_(Component.m_237115_("message.dmzsparking.namek.destroyed")
                .m_130940_(ChatFormatting.GOLD), true);
        return true;
    }

    public static boolean isNamek(ResourceLocation dimension) {
        return Planets.NAMEK.dimension().equals(dimension);
    }

    /** Whether Namek is shut for any player. Read-only. */
    static boolean anyShut(MinecraftServer server) {
        // without dragon balls on, no Namek is shut
        if (!Boolean.TRUE.equals(ballsOn())) return false;
        CompoundTag all = GalaxyState.of(server).data().m_128469_(KEY);
        for (String id : all.m_128431_()) {
            if (State.of(all.m_128469_(id).m_128461_("zustand")) == State.DESTROYED) return true;
        }
        return false;
    }

    /**
     * The names of the members aboard for whom Namek is shut, when the move goes to Namek.
     * Null when the move is not to Namek, or nobody aboard is shut.
     */
    public static String barred(Collection<ServerPlayer> aboard, String dimension) {
        ResourceLocation to = dimension == null ? null : ResourceLocation.m_135820_(dimension);
        if (to == null || !isNamek(to)) return null;
        List<String> names = new ArrayList<>();
        for (ServerPlayer p : aboard) {
            // Duplicate names are listed once, in the order of the collection.
            if (shut(p) && !names.contains(p.m_36316_().getName())) names.add(p.m_36316_().getName());
        }
        return names.isEmpty() ? null : String.join(", ", names);
    }

    /** Whether a move to Namek must be refused; instant transmission is checked on its own. */
    public static boolean refusesMove(ServerPlayer player, ResourceLocation to) {
        // Instant transmission is left to denyTransmission, which also lets a move within Namek
        // through and tells the player why.
        return isNamek(to) && shut(player) && !byInstantTransmission();
    }

    /** Whether the current call comes from DragonMineZ's instant transmission. */
    static boolean byInstantTransmission() {
        // The frames are matched by class-name prefix, so nested classes of those two count too.
        // If DragonMineZ renames them, instant transmission is no longer recognised here and falls
        // under refusesMove instead.
        return StackWalker.getInstance().walk(frames -> frames.anyMatch(f -> f.getClassName()
                .startsWith("com.dragonminez.common.network.C2S.InstantTransmission")
                || f.getClassName().startsWith("com.dragonminez.common.util.ITTeleportHelper")));
    }

    /** Writes the new state only if the stored one is still the expected one. */
    static boolean move(MinecraftServer server, UUID player, State expected,
                        State next, String why) {
        // This is a compare-and-set inside one galaxy write. When another look wrote first, the
        // stored state no longer matches, nothing is written, and the caller skips its follow-up
        // so it never runs twice.
        return GalaxyEvents.write(server, "namek fate of " + player + " -> " + next.data, data -> {
            // An expected null means the player must still have no entry at all.
            if (read(data, player) != expected) return false;
            put(data, player, next, server.m_129783_().m_46467_(), why);
            return true;
        });
    }

    /**
     * The whole entry is replaced; zustand, seit and durch are always written together.
     */
    static void put(CompoundTag data, UUID player, State state, long now, String why) {
        CompoundTag all = data.m_128469_(KEY);
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("zustand", state.data);
        entry.m_128356_("seit", now);
        entry.m_128359_("durch", why);
        all.m_128365_(player.toString(), entry);
        // The map is written back so it is kept even when the key did not exist before.
        data.m_128365_(KEY, all);
    }

    /**
     * For these reasons the story is not driven by this player, so observe leaves his Namek alone.
     */
    private static final Set<StoryStatus.Reason> NOT_HIS_STORY = Set.of(StoryStatus.Reason.NO_CHARACTER,
            StoryStatus.Reason.PROLOGUE_PENDING, StoryStatus.Reason.NOT_TAKEN_OVER, StoryStatus.Reason.CLASSIC_MODE,
            StoryStatus.Reason.DIFFICULTY, StoryStatus.Reason.NOT_DRIVEN);

    /**
     * Reads the player's Frieza saga quests and moves Namek's state in his story. Any failure
     * is logged and changes nothing.
     */
    public static void observe(ServerPlayer player, StoryStatus.Reason reason) {
        MinecraftServer server = player.m_20194_();
        // only a story this player drives moves his Namek
        if (server == null || reason == null || NOT_HIS_STORY.contains(reason)) return;
        try {
            State stored = state(server, player.m_20148_());
            // This repeats next()'s settled check, so settled players skip the stats and config
            // reads.
            if (stored == State.DESTROYED || stored == State.RESTORED
                    || stored == State.UNKNOWN) return;

            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            PlayerQuestData pqd = stats == null ? null : stats.getPlayerQuestData();
            if (pqd == null) return;
            boolean completed = pqd.isQuestCompleted(Q16);
            // the dragon-ball setting only matters once frieza 16 is done
            Boolean balls = completed ? ballsOn() : Boolean.TRUE;
            if (balls == null) return; // config unreadable: decide on a later look
            boolean started = pqd.isQuestAccepted(Q1) || pqd.isQuestCompleted(Q1);
            boolean atFinale = pqd.isQuestAccepted(Q16)
                    && isNamek(player.m_9236_().m_46472_().m_135782_());

            State next = next(stored, started, atFinale, completed, balls);
            if (next == null) return;
            // The order matters: a RESTORED with no prior entry is the pre-tracking case and must
            // be tested before the plain escape without dragon balls.
            String why = next == State.RESTORED && stored == null
                    ? "frieza 16 done before this build"
                    : next == State.RESTORED ? "escape without dragon balls"
                    : next == State.DESTROYED ? "escape (frieza 16)"
                    : next == State.FINALE ? "finale" : "saga begun";
            // The log line and the follow-up run only when this call's write went through.
            if (move(server, player.m_20148_(), stored, next, why)) {
                DMZSparking.LOGGER.info("[Namek] {}: Namek in his story {} -> {} ({}).",
                        player.m_36316_().getName(), stored == null ? "-" : stored.data,
                        next.data, why);
                changed(player, next);
            }
        } catch (RuntimeException failure) {
            DMZSparking.LOGGER.error("[Namek] the look at {}'s Namek failed - nothing "
                    + "changed: {}", player.m_36316_().getName(), failure.toString());
        }
    }

    /** Follows up a written state change: message, wish refresh, unlocks and rescue. */
    static void changed(ServerPlayer player, State now) {
        MinecraftServer server = player.m_20194_();
        if (now == State.DESTROYED) {
            player.m_213846_(Component.m_237115_("message.dmzsparking.namek.destroyed")
                    .m_130940_(ChatFormatting.GOLD));
            GalaxyEvents.chronicle(server, player, "Namek destroyed in his story");
        }
        PlanetWish.refresh(server);
        PodTakeover.pushUnlocks(player);
        // a player still on a Namek that just got shut for him is taken away
        if (shut(player) && isNamek(player.m_9236_().m_46472_().m_135782_())) {
            PlanetFate.rescue(player, "namek destroyed in his story");
        }
    }

    /** Login safety net: a player logging in on a shut Namek is taken away. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_20194_() == null) return;
        try {
            if (isNamek(player.m_9236_().m_46472_().m_135782_()) && shut(player)) {
                PlanetFate.rescue(player, "namek shut in his story, at login");
            }
        } catch (RuntimeException failure) {
            DMZSparking.LOGGER.error("[Namek] the check at {}'s login failed: {}",
                    player.m_36316_().getName(), failure.toString());
        }
    }

    /**
     * A player respawning on a shut Namek is taken away - deferred by one tick and checked
     * again then.
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_20194_() == null || !isNamek(player.m_9236_().m_46472_().m_135782_())) return;
        if (!shut(player)) return;
        MinecraftServer server = player.m_20194_();
        // The player may have disconnected or left Namek within the tick, so both are checked
        // again before the rescue.
        server.m_6937_(new TickTask(server.m_129921_() + 1, () -> {
            if (player.m_9232_() || !isNamek(player.m_9236_().m_46472_().m_135782_())) return;
            if (shut(player)) {
                PlanetFate.rescue(player, "namek shut in his story, at respawn");
            }
        }));
    }

    /**
     * The players a wish restores Namek for: the wisher and his party members that are alive,
     * shut and present (see {@link #present}). An unreadable party counts as the wisher alone.
     */
    public static List<ServerPlayer> group(ServerPlayer wisher) {
        List<ServerPlayer> members;
        try {
            members = new ArrayList<>(PartyManager.getAllPartyMembers(wisher));
        } catch (RuntimeException | LinkageError unreadable) {
            members = new ArrayList<>();
        }
        // The wisher is put first when the party list lacks him, including when the party could
        // not be read.
        if (!members.contains(wisher)) members.add(0, wisher);
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer m : members) {
            if (m == null || m.m_9232_()) continue;
            // The dimension test compares the level objects by identity.
            if (present(m == wisher, m.m_9236_() == wisher.m_9236_(),
                    m.m_20280_(wisher), shut(m))) out.add(m);
        }
        return out;
    }

    public static String names(List<ServerPlayer> group) {
        return String.join(", ", group.stream().map(p -> p.m_36316_().getName()).toList());
    }

    /**
     * Restores Namek by a wish for the wisher's whole group, spending one restore credit.
     *
     * @return {@code null} on success, otherwise the reason key of the refusal.
     */
    public static String restoreByWish(ServerPlayer wisher) {
        MinecraftServer server = wisher.m_20194_();
        List<ServerPlayer> group = group(wisher);
        // The group can hold members without the wisher when he is not shut himself. It is empty
        // only when nobody present is shut.
        if (group.isEmpty()) return "namek_nothing";
        // This is only an early refusal. The credit is checked again inside the write, where it
        // counts.
        if (PlanetFate.credits(server, wisher.m_20148_()) <= 0) return "no_wish";
        List<UUID> ids = group.stream().map(Entity::m_20148_).toList();
        String why = "wish of " + wisher.m_36316_().getName();
        // the credit and the group's states are checked and written in one write
        boolean done = GalaxyEvents.write(server, "namek restored by the wish of "
                + wisher.m_36316_().getName(), data -> {
            CompoundTag credits = data.m_128469_(RESTORE_CREDITS);
            int n = credits.m_128451_(wisher.m_20149_());
            // All or nothing: if any member is no longer destroyed, or the credit is gone, the
            // write is dropped and no credit is spent.
            if (n <= 0 || ids.stream().anyMatch(id -> read(data, id) != State.DESTROYED)) return false;
            // The key is removed instead of being stored as zero, so only open credits stay in the
            // map. For example, 3 credits become 2, and 1 credit removes the key.
            if (n == 1) credits.m_128473_(wisher.m_20149_());
            else credits.m_128405_(wisher.m_20149_(), n - 1);
            data.m_128365_(RESTORE_CREDITS, credits);
            long now = server.m_129783_().m_46467_();
            ids.forEach(id -> put(data, id, State.RESTORED, now, why));
            return true;
        });
        // The credit or a member's state changed between the checks above and the write.
        if (!done) return "namek_changed"; // the credit or a member's state changed meanwhile
        GalaxyEvents.chronicle(server, wisher,
                "restored Namek by a wish for " + names(group));
        DMZSparking.LOGGER.info("[Namek] {} restored Namek by a wish for {}.",
                wisher.m_36316_().getName(), names(group));
        for (ServerPlayer p : group) {
            p.m_213846_(Component.m_237110_("message.dmzsparking.namek.restored",
                    wisher.m_36316_().getName()).m_130940_(ChatFormatting.GOLD));
            PodTakeover.pushUnlocks(p);
        }
        PlanetWish.refresh(server);
        return null;
    }

    static final String RESTORE_CREDITS = "restoreCredits";

    /**
     * Operator command to repair a player's Namek state: a status and preview first, the
     * change only with {@code confirm}.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // Permission level 2 is required.
        return Commands.m_82127_("namek")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(c -> repairPreview(c.getSource(),
                                EntityArgument.m_91474_(c, "player"), null))
                        .then(Commands.m_82129_("state", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(
                                        List.of("intact", "destroyed", "restored"), b))
                                .executes(c -> repairPreview(c.getSource(),
                                        EntityArgument.m_91474_(c, "player"),
                                        StringArgumentType.getString(c, "state")))
                                .then(Commands.m_82127_("confirm")
                                        .executes(c -> repair(c.getSource(),
                                                EntityArgument.m_91474_(c, "player"),
                                                StringArgumentType.getString(c, "state"))))));
    }

    /**
     * The command words are English and differ from the stored data. FINALE and UNKNOWN cannot be
     * set through the command.
     */
    static State fromArgument(String word) {
        return switch (word) {
            case "intact" -> State.INTACT;
            case "destroyed" -> State.DESTROYED;
            case "restored" -> State.RESTORED;
            default -> null;
        };
    }

    private static int repairPreview(CommandSourceStack source, ServerPlayer player,
                                     String word) {
        State now = state(source.m_81377_(), player.m_20148_());
        ChoiceCard card = ChoiceCard.of(source, "namek repair");
        String name = player.m_36316_().getName();
        card.say(Component.m_237110_("message.dmzsparking.namek.repair.status",
                name, now == null ? "-" : now.data,
                Component.m_237115_(shut(player)
                        ? "message.dmzsparking.namek.repair.shut"
                        : "message.dmzsparking.namek.repair.open")));
        // With no state given, only the status and the three choice buttons are shown.
        if (word == null) {
            String base = "/dmzsparking story namek " + name + " ";
            card.say(button("intact", base + "intact", ChatFormatting.AQUA)
                    .m_130946_(" ")
                    .m_7220_(button("destroyed", base + "destroyed",
                            ChatFormatting.AQUA))
                    .m_130946_(" ")
                    .m_7220_(button("restored", base + "restored",
                            ChatFormatting.AQUA)));
            card.ask();
            return 1;
        }
        State to = fromArgument(word);
        if (to == null) {
            card.ask();
            source.m_81352_(Component.m_237110_(
                    "message.dmzsparking.namek.repair.unknown", word));
            return 0;
        }
        card.say(Component.m_237110_("message.dmzsparking.namek.repair.preview",
                name, now == null ? "-" : now.data, to.data)
                .m_130940_(ChatFormatting.GOLD));
        card.say(Component.m_237113_("[")
                .m_7220_(Component.m_237115_("button.dmzsparking.fate.confirm"))
                .m_130946_("]")
                .m_130948_(Style.f_131099_
                        .m_131140_(ChatFormatting.GREEN)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/dmzsparking story namek " + name + " " + word
                                        + " confirm")))
                .m_130946_(" ")
                .m_7220_(button("back", "/dmzsparking story namek " + name,
                        ChatFormatting.GRAY)));
        card.ask();
        return 1;
    }

    private static int repair(CommandSourceStack source, ServerPlayer player, String word) {
        State to = fromArgument(word);
        if (to == null) {
            source.m_81352_(Component.m_237110_(
                    "message.dmzsparking.namek.repair.unknown", word));
            return 0;
        }
        MinecraftServer server = source.m_81377_();
        String by = source.m_81368_();
        // A repair writes unconditionally, whatever is stored. A refused write is reported as the
        // read-only refusal.
        boolean written = GalaxyEvents.write(server, "namek repair of " + player.m_36316_().getName(),
                data -> {
            put(data, player.m_20148_(), to, server.m_129783_().m_46467_(),
                    "repair by " + by);
            return true;
        });
        if (!written) {
            source.m_81352_(Component.m_237115_("message.dmzsparking.fate.refused.read_only"));
            return 0;
        }
        DMZSparking.LOGGER.info("[Namek] {} set Namek in {}'s story to {} (repair).",
                by, player.m_36316_().getName(), to.data);
        // The follow-up runs even when the new state equals the old one, so the message, the
        // refresh and the rescue check happen again.
        changed(player, to);
        source.m_288197_(() -> Component.m_237110_("message.dmzsparking.namek.repair.done",
                player.m_36316_().getName(), to.data).m_130940_(ChatFormatting.GREEN), true);
        return 1;
    }

    private static MutableComponent button(
            String label, String command, ChatFormatting colour) {
        return Component.m_237113_("[" + label + "]")
                .m_130948_(Style.f_131099_
                        .m_131140_(colour)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_(command))));
    }

    /** Self-check of this part's rules: the list of problems found, empty when all hold. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        if (next(null, false, false, false, true) != null
                || next(null, true, false, false, true) != State.INTACT) {
            wrong.add("a missing namek entry is not intact by default, or the saga's begin"
                    + " does not write it");
        }
        if (next(null, true, false, true, true) != State.RESTORED) {
            wrong.add("a save that finished frieza 16 before this build is shut after the fact");
        }
        if (next(State.INTACT, true, true, false, true) != State.FINALE
                || next(State.FINALE, true, true, false, true) != null) {
            wrong.add("the finale on namek is not entered once");
        }
        if (next(State.INTACT, true, false, true, true) != State.DESTROYED
                || next(State.FINALE, true, false, true, true) != State.DESTROYED) {
            wrong.add("the escape does not destroy namek in the player's story");
        }
        if (next(State.FINALE, true, false, true, false) != State.RESTORED) {
            wrong.add("without dragon balls the escape shuts namek with no way back");
        }
        for (State settled : List.of(State.DESTROYED, State.RESTORED, State.UNKNOWN)) {
            for (boolean done : new boolean[] {false, true}) {
                if (next(settled, true, true, done, true) != null) {
                    wrong.add("a settled namek state (" + settled
                            + ") moves again - a replay of the saga resets it");
                }
            }
        }
        if (State.of("zerstoert") != State.DESTROYED
                || State.of("later") != State.UNKNOWN
                || State.of("") != State.UNKNOWN) {
            wrong.add("the namek data values are read wrong");
        }
        // 2500.0 is exactly 50 squared, the last distance that still counts; 2501.0 is the first
        // that does not.
        if (!present(true, false, 1e9D, true) || present(false, true, 10.0, false)
                || !present(false, true, 2500.0, true)
                || present(false, true, 2501.0, true)
                || present(false, false, 1D, true) || present(true, true, 0D, false)) {
            wrong.add("the wish's group is not the wisher and the shut members within"
                    + " 50 blocks");
        }
        CompoundTag data = new CompoundTag();
        // A fresh tag and fixed UUIDs keep the probe away from real galaxy data.
        UUID a = new UUID(12, 1);
        put(data, a, State.FINALE, 1, "probe");
        // A second UUID with no entry must read as null, never as another player's state.
        if (read(data, a) != State.FINALE
                || read(data, new UUID(12, 2)) != null) {
            wrong.add("the namek entry is not kept per player");
        }
        // refused only to a shut Namek, and never for a move within Namek
        if (!transmissionRefused(true, true, false)
                || transmissionRefused(false, true, false)
                || transmissionRefused(true, false, false)
                || transmissionRefused(true, true, true)) {
            wrong.add("instant transmission does not keep personal Namek entry separate"
                    + " from other worlds and local moves");
        }
        wrong.addAll(NamekDecay.check());
        return wrong;
    }
}
