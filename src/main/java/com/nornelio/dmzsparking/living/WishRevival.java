/*
 * Prepares the server's dragon wish lists, decides whether the revival is connected to the death
 * rule, and runs the flow in which a player spends kept wishes on dead residents. Server start,
 * datapack sync and game commands call ensure, which passes the registry's lists through
 * WAY.lists, PlanetWish.lists and OwnWishes.lists, writes them back only when a different map came
 * back, and lets connect switch LifeRule and log changes of state. Players reach offer through the
 * revive command or the login card; offer stores a random token with an expiry in OFFERS, and
 * choose must present that token to LifeRule.ASKING.admit before a resident is revived and one
 * credit is spent. OFFERS, LAST, LOOK_PENDING and said are shared static state, cleared on logout
 * or server stop.
 */
package com.nornelio.dmzsparking.living;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.SyncWishesS2C;
import com.dragonminez.common.wish.DragonWishRegistry;
import com.dragonminez.common.wish.Wish;
import com.dragonminez.common.wish.wishes.CommandWish;
import com.dragonminez.common.wish.wishes.ItemWish;
import com.dragonminez.common.wish.wishes.ReviveWish;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.choice.ChoiceCard;
import com.nornelio.dmzsparking.companion.OwnWishes;
import com.nornelio.dmzsparking.galaxy.PlanetWish;
import com.nornelio.dmzsparking.wish.PorungaList;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Connects DragonMineZ' revive wish to the death rule and lets players redeem
 * wishes kept in their save for a dead resident.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class WishRevival {

    /**
     * How the wish lists are prepared, when the death rule counts as connected
     * and when a player's kept wishes can be redeemed.
     */
    interface Way {
        /**
         * Returns the prepared lists; ensure and check compare the result by identity, so handing
         * back the same map object is how an implementation says nothing changed.
         */
        Map<String, List<Wish>> lists(Map<String, List<Wish>> now);
        /**
         * Decides from the prepared lists and from whether SharedRevival reported no missing
         * injections.
         */
        boolean connected(Map<String, List<Wish>> lists, boolean injectionsApplied);
        /** Whether a player's kept wishes can be offered and redeemed. */
        boolean redeemable(List<People.Credit> credits);
    }

    /**
     * No instances; every member is static.
     */
    private WishRevival() {}

    /**
     * The way in use: only Porunga's token is taken out of the lists, the rule
     * is connected when a revive wish is listed and all injections are applied,
     * and whoever has kept wishes may redeem them.
     */
    static final Way WAY = new Way() {
        @Override
        public Map<String, List<Wish>> lists(Map<String, List<Wish>> now) {
            // check() requires that Shenron's and Porunga's lists come out equal to the input and
            // that a second call on this result returns the very same map.
            return PorungaList.withoutToken(now);
        }
        @Override
        public boolean connected(Map<String, List<Wish>> lists, boolean injectionsApplied) {
            // Both parts are needed: with injections missing a dead resident could not be chosen,
            // and without a listed revive wish nothing could bring one back.
            return injectionsApplied && reviveListed(lists);
        }
        @Override
        public boolean redeemable(List<People.Credit> credits) {
            // A null list and an empty list both mean the player has nothing to redeem.
            return credits != null && !credits.isEmpty();
        }
    };

    /** How many faults check() must find in BROKEN. */
    private static final int BROKEN_FAULTS = 4;

    /**
     * A deliberately broken way that check() must catch: it adds the old
     * revival entry again, always counts as connected and never redeems.
     */
    static final Way BROKEN = new Way() {
        @Override public Map<String, List<Wish>> lists(Map<String, List<Wish>> now) {
            // Adds a CommandWish named OLD_NAME through LifeRule.APPEND to the lists in LISTS, so
            // that holdingOldEntry must report it in check.
            return LifeRule.APPEND.append(WAY.lists(now), LISTS,
                    w -> OLD_NAME.equals(w.getName()),
                    list -> new CommandWish(OLD_NAME, OLD_DESC, new String[0]));
        }
        @Override public boolean connected(Map<String, List<Wish>> lists, boolean injectionsApplied) {
            // Returning true here makes check report two faults: connected without injections, and
            // connected without a revive wish in LISTS.
            return true;
        }
        @Override public boolean redeemable(List<People.Credit> credits) {
            // Returning false makes check report that a wish kept in an old save cannot be
            // redeemed; with the two connection faults and the old entry that makes at least four.
            return false;
        }
    };

    /** Name and description key of our former revival entry. */
    static final String OLD_NAME = "wish.dmzsparking.revive.name";
    static final String OLD_DESC = "wish.dmzsparking.revive.desc";

    /** DragonMineZ' lists in which a revive wish connects the death rule. */
    static final List<String> LISTS = List.of("shenron", "porunga");

    /** The name under which the revival is connected to LifeRule. */
    static final String HOW = "dragonminez revive wish";

    /** How many dead residents one offer lists at most. */
    static final int MOST_ROWS = 64;

    /** Source of the offer tokens. */
    private static final SecureRandom TOKENS = new SecureRandom();

    /** An open offer: its token and the game time at which it expires. */
    private record Offer(long token, long expires) {}
    /**
     * One open offer per player UUID; a new offer overwrites the previous one, so the token of an
     * older window no longer matches in choose.
     */
    private static final Map<UUID, Offer> OFFERS = new ConcurrentHashMap<>();
    /**
     * Game time of each player's last admitted choice, passed to admit; a player without an entry
     * is passed Long.MIN_VALUE.
     */
    private static final Map<UUID, Long> LAST = new ConcurrentHashMap<>();

    /** At most one list check is scheduled after game commands. */
    private static final AtomicBoolean LOOK_PENDING = new AtomicBoolean();

    /** The state last written to the log. */
    private static volatile String said;

    /**
     * Looks only at the names in LISTS, so a revive wish in any other list does not count; e.g. a
     * ReviveWish only in porunga_daima gives false. A missing list is skipped.
     */
    static boolean reviveListed(Map<String, List<Wish>> lists) {
        for (String list : LISTS) {
            List<Wish> wishes = lists.get(list);
            if (wishes != null && wishes.stream().anyMatch(w -> w instanceof ReviveWish)) return true;
        }
        return false;
    }

    /** The lists that still hold an entry named like our former revival entry. */
    static List<String> holdingOldEntry(Map<String, List<Wish>> lists) {
        // Unlike reviveListed this scans every list in the map, skipping null lists and null
        // entries; names come back in the map's iteration order.
        List<String> holding = new ArrayList<>();
        lists.forEach((name, wishes) -> {
            if (wishes != null && wishes.stream().anyMatch(
                    w -> w != null && OLD_NAME.equals(w.getName()))) {
                holding.add(name);
            }
        });
        return holding;
    }

    /**
     * Checks WAY and makes sure the checks catch all faults of BROKEN.
     * Returns what is wrong; empty when all is well.
     */
    public static List<String> check() {
        // The returned list is a fresh ArrayList, so the checks below can add to it.
        List<String> wrong = check(WAY);
        List<String> caught = check(BROKEN);
        // If the checks find fewer than BROKEN_FAULTS faults in a way known to be broken, they are
        // too weak to trust their verdict on WAY.
        if (caught.size() < BROKEN_FAULTS) {
            wrong.add("the way-back cases catch " + caught.size() + " of " + BROKEN_FAULTS
                    + " faults of a broken set: " + caught);
        }
        // No wish class of our own may be nested in this class.
        for (Class<?> inner : WishRevival.class.getDeclaredClasses()) {
            if (Wish.class.isAssignableFrom(inner)) {
                wrong.add("a wish of ours is back in WishRevival (" + inner.getSimpleName()
                        + ") - it could make kept wishes again");
            }
        }
        return wrong;
    }

    private static List<String> check(Way way) {
        List<String> wrong = new ArrayList<>();
        // A list set built by hand - no registry needed.
        Map<String, List<Wish>> start = new LinkedHashMap<>();
        // Shenron's revive wish takes 3 targets and Porunga's takes 1; every other id becomes an
        // apple item wish.
        start.put("shenron", dmzList("shenron", 3, "senzu", "attributes", "powerpole", "mightfruit",
                "namekcpu", "saiyanship", "racialskillreset", "customization", "changedifficulty",
                "resetstory", "revive", "materials", "strongest"));
        start.put("porunga", dmzList("porunga", 1, "senzu", "attributes", "bravesword", "frieza_capsule",
                "racialskillreset", "customization", "relocatestats", "changedifficulty",
                "resetstory", "revive", "materials", "invincible", "invincible_blue",
                "pothala_yellow", "pothala_green"));
        // porunga_daima shares Porunga's list object, so both must come through the way equal.
        start.put("porunga_daima", start.get("porunga"));

        Map<String, List<Wish>> after = way.lists(start);
        // holdingOldEntry is called again inside the message only to name the lists that hold the
        // entry.
        if (!holdingOldEntry(after).isEmpty()) {
            wrong.add("our former revival entry is in DragonMineZ' lists again: " + holdingOldEntry(after));
        }
        // DragonMineZ' own lists stay as they were.
        List<Wish> shenron = after.get("shenron");
        List<Wish> porunga = after.get("porunga");
        // A null list means the way dropped it; otherwise each prepared list must equal the
        // hand-built one.
        if (shenron == null || !shenron.equals(start.get("shenron"))
                || porunga == null || !porunga.equals(start.get("porunga"))
                || !start.get("porunga_daima").equals(after.get("porunga_daima"))) {
            wrong.add("DragonMineZ' lists are not as before (the Cell Max token is gone, nothing else changes)");
        }
        // A second pass must leave the lists untouched.
        if (way.lists(after) != after) {
            wrong.add("a second start, /reload or /dmzreload changes the lists again");
        }
        // Here the only revive wish sits in porunga_daima, which reviveListed ignores, so
        // connected must be false even with injections applied.
        Map<String, List<Wish>> withoutRevive = new LinkedHashMap<>();
        withoutRevive.put("shenron", List.of(new ItemWish("a.name", "a.desc", "minecraft:apple", 1)));
        withoutRevive.put("porunga", List.of());
        withoutRevive.put("porunga_daima", List.of(new ReviveWish("x.name", "x.desc", 1)));
        if (!way.connected(after, true)) {
            wrong.add("the death rule is off with DragonMineZ' revive wish listed and E1-E3 applied");
        }
        if (way.connected(after, false)) {
            wrong.add("the death rule is on although E1-E3 are not applied - a dead resident could not be chosen");
        }
        if (way.connected(withoutRevive, true)) {
            wrong.add("the death rule is on although no revive wish stands in Shenron's or Porunga's list");
        }
        // A wish kept in an old save must still be redeemable, saved again and spent once.
        CompoundTag tag = new CompoundTag();
        CompoundTag wishes = new CompoundTag();
        ListTag kept = new ListTag();
        CompoundTag one = new CompoundTag();
        one.m_128359_("drache", "shenron");
        one.m_128359_("liste", "shenron");
        one.m_128356_("zeit", 7L);
        kept.add(one);
        // A fixed UUID so the credits can be looked up again after reading.
        UUID yami = new UUID(5L, 6L);
        wishes.m_128365_(yami.toString(), kept);
        tag.m_128365_("wuensche", wishes);
        People old = People.read(tag);

        List<People.Credit> credits = old.credits(yami);
        // The one kept entry must yield exactly one credit.
        if (credits.size() != 1 || !way.redeemable(credits)) {
            wrong.add("a wish kept in an old save cannot be redeemed");
        } else {
            // With one credit, an open offer, a matching token, time 1 before expiry 2 and no
            // previous choice, admit must return null; pick on state "tot" with no revivals must
            // choose the first dragon, index 0.
            if (LifeRule.ASKING.admit(credits.size(), true, true, 1L, 2L, Long.MIN_VALUE, "dmzsparking:vegeta") != null
                    || LifeRule.ASKING.pick(List.of(credits.get(0).dragon()), "tot", List.of()) != 0) {
                wrong.add("a wish kept in an old save cannot be redeemed");
            }
        }
        // An empty save has no credits for this player, so the way must not offer anything.
        if (way.redeemable(People.read(new CompoundTag()).credits(yami))) {
            wrong.add("a player without kept wishes is offered the old list");
        }
        // Writes the save and reads it back: the credits must survive unchanged, the first spend
        // must succeed and the second must fail.
        People resaved = People.read(old.m_7176_(new CompoundTag()));
        if (!credits.equals(resaved.credits(yami)) || !resaved.spend(yami, credits.get(0))
                || resaved.spend(yami, credits.get(0))) {
            wrong.add("a kept wish is not saved again or not spent exactly once");
        }
        return wrong;
    }

    /**
     * Builds keys of the form "wish.<dragon>.<id>.name" and ".desc"; only the id "revive" becomes
     * a ReviveWish with the given target count.
     */
    private static List<Wish> dmzList(String dragon, int reviveTargets, String... ids) {
        List<Wish> list = new ArrayList<>();
        for (String id : ids) {
            String name = "wish." + dragon + "." + id + ".name";
            String desc = "wish." + dragon + "." + id + ".desc";
            list.add("revive".equals(id) ? new ReviveWish(name, desc, reviveTargets)
                    : new ItemWish(name, desc, "minecraft:apple", 1));
        }
        // List.copyOf returns an unmodifiable list, so a way cannot alter the hand-built lists in
        // place.
        return List.copyOf(list);
    }

    /**
     * Prepares the server's wish lists and connects or disconnects the death
     * rule. Returns whether the lists were changed.
     */
    static boolean ensure(MinecraftServer server) {
        // Each stage may hand back the map it received; changed is true only when some stage built
        // a new one.
        Map<String, List<Wish>> now = DragonWishRegistry.getServerWishes();
        Map<String, List<Wish>> with = PlanetWish.lists(server, WAY.lists(now));
        with = OwnWishes.lists(with);
        boolean changed = with != now;
        // The registry is written only on change, so a repeated call with unchanged lists leaves
        // it alone.
        if (changed) DragonWishRegistry.setServerWishes(with);
        // Called even without change, so the death rule follows the current injection state on
        // every start, sync and command.
        connect(with);
        return changed;
    }

    /** Connects the death rule when it may be, and logs only when the state changes. */
    private static void connect(Map<String, List<Wish>> wishes) {
        // An empty list of missing injections means all were applied.
        List<String> missing = SharedRevival.missingInjections();
        boolean listed = reviveListed(wishes);
        boolean ready = WAY.connected(wishes, missing.isEmpty());
        // Readiness wins; otherwise a missing revive wish is reported before missing injections,
        // e.g. no revive wish and missing injections yields "no revive wish in Shenron's or
        // Porunga's list".
        String state = ready ? "connected"
                : !listed ? "no revive wish in Shenron's or Porunga's list"
                : "not applied: " + String.join(", ", missing);
        // The rule is switched on every call, but the log below only speaks when the combined text
        // differs from the last one.
        if (ready) LifeRule.connectRevival(HOW);
        else LifeRule.disconnectRevival();
        List<String> old = holdingOldEntry(wishes);
        String all = state + " / old entry in " + old;
        // said is volatile and reset on server stop, so the next server logs its state again.
        if (all.equals(said)) return;
        said = all;
        if (ready) {
            DMZSparking.LOGGER.info("[Living] the way back is connected (DragonMineZ' revive wish in {}, residents in its choice) - on Vegeta a killed resident now stays dead until revived.", LISTS);
        } else {
            DMZSparking.LOGGER.warn("[Living] the way back is not connected ({}) - Vegeta's residents cannot be hurt and return as before; whoever is dead stays dead.", state);
        }
        // The old entry is only reported, never removed.
        if (!old.isEmpty()) {
            DMZSparking.LOGGER.warn("[Living] the wish list(s) {} still hold an entry named {} (our former revival entry, not added by us any more - it can only come from a file). Left as it is; it grants nothing of ours.", old, OLD_NAME);
        }
    }

    /**
     * Lowest priority lets every other listener of this event run first.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerStarting(ServerStartingEvent event) {
        ensure(event.getServer());
    }

    /**
     * Run again once the server has started.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerStarted(ServerStartedEvent event) {
        ensure(event.getServer());
    }

    /**
     * Highest priority lets this run before the other listeners of the sync.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        MinecraftServer server = event.getPlayerList().m_7873_();
        // The player list may give no server; then nothing is done.
        if (server != null) ensure(server);
    }

    /**
     * After a game command (such as a reload) the lists are checked on the next
     * tick; if they changed, they are sent to all players again.
     */
    @SubscribeEvent
    public static void onCommand(CommandEvent event) {
        MinecraftServer server = event.getParseResults().getContext().getSource().m_81377_();
        // compareAndSet lets only the first command schedule a check; later commands return until
        // the task has run.
        if (server == null || !LOOK_PENDING.compareAndSet(false, true)) return;
        // The check runs as a TickTask on the server's queue, after the command itself has been
        // carried out.
        server.m_6937_(new TickTask(server.m_129921_(), () -> {
            // The flag is cleared before ensure, so a command issued while ensure runs schedules a
            // fresh check.
            LOOK_PENDING.set(false);
            if (ensure(server)) {
                // Lists go to every online player only when ensure reports a change.
                for (ServerPlayer player : server.m_6846_().m_11314_()) {
                    NetworkHandler.sendToPlayer(new SyncWishesS2C(DragonWishRegistry.getServerWishes()), player);
                }
                DMZSparking.LOGGER.info("[Living] DragonMineZ' wish lists were loaded anew - Porunga's token is back at its end, lists sent again.");
            }
        }));
    }

    /** Sends the player the choice of dead residents for his kept wishes. */
    static void offer(ServerPlayer player, String note) {
        MinecraftServer server = player.m_20194_();
        People people = People.of(server);
        List<People.Credit> credits = people.credits(player.m_20148_());
        // Without credits any open offer is dropped and the client's window is told to close.
        if (!WAY.redeemable(credits)) {
            OFFERS.remove(player.m_20148_());
            player.m_213846_(Component.m_237115_("gui.dmzsparking.revive.none_kept")
                    .m_130940_(ChatFormatting.GRAY));
            ReviveNet.send(player, ReviveOfferS2C.close());
            return;
        }
        // Without the packets nothing is stored, so no token is left open.
        if (!ReviveNet.ready()) {
            player.m_213846_(Component.m_237113_(
                    "The choice of a resident cannot be shown (this server lacks its packets) - your wish is kept.")
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        long now = server.m_129783_().m_46467_();
        long token = TOKENS.nextLong();
        // The offer lasts 6000 game ticks, five minutes at 20 ticks per second; the token is the
        // same one choose must receive back.
        OFFERS.put(player.m_20148_(), new Offer(token, now + 6000L));
        List<String> dragons = credits.stream().map(People.Credit::dragon).toList();
        // Newest deaths first.
        List<ReviveOfferS2C.Row> rows = new ArrayList<>();
        List<People.Person> dead = people.dead();
        // Residents without a death record sort as time 0, so they come after recorded deaths
        // whenever those times are positive.
        dead.sort(Comparator.comparingLong((People.Person p) ->
                p.death == null ? 0L : p.death.time()).reversed());
        for (People.Person person : dead) {
            // At most MOST_ROWS residents are sent, the newest deaths first.
            if (rows.size() >= MOST_ROWS) break;
            int pick = LifeRule.ASKING.pick(dragons, person.said(), person.revived);
            // A reason is computed only when no kept dragon can revive this resident; credits is
            // not empty here, so dragons.get(0) exists.
            String why = pick >= 0 ? ""
                    : LifeRule.REAL.refusal(person.said(), person.revived, dragons.get(0));
            People.Death d = person.death;
            // A missing death record becomes day -1, empty texts and position 0, 0, 0.
            rows.add(new ReviveOfferS2C.Row(person.key, nameKey(person.key),
                    d == null ? -1L : d.day(),
                    d == null ? "" : d.cause(),
                    d == null ? "" : d.by(),
                    d == null ? 0 : d.at().m_123341_(),
                    d == null ? 0 : d.at().m_123342_(),
                    d == null ? 0 : d.at().m_123343_(),
                    pick >= 0,
                    why == null ? "" : why));
        }
        ReviveNet.send(player, new ReviveOfferS2C(token, dragons, rows, note == null ? "" : note, false));
    }

    /** The translation key of a resident's name; falls back to the id or the key itself. */
    static String nameKey(String key) {
        // Own fighter keys are resolved first; a fighter without a name falls back to the key.
        if (FighterPeople.ownKey(key)) {
            String name = FighterPeople.nameOf(key);
            return name == null ? key : name;
        }
        String world = People.worldOf(key);
        ResourceLocation where = world == null ? null : ResourceLocation.m_135820_(world);
        String id = People.slotOf(key, null);
        // A NamedLife id takes precedence over the world's resident data.
        if (NamedLife.idOf(key) != null) return NamedLife.nameKey(NamedLife.idOf(key));
        if (where == null) return id;
        // Looks up the resident data of the world the key names and matches the slot id against
        // its persons.
        LivingData.World data =
                LivingData.of(ResourceKey.m_135785_(Registries.f_256858_, where)).orElse(null);
        if (data == null) return id;
        for (LivingData.Person person : data.persons()) {
            if (person.id().equals(id)) return LivingData.nameKey(data, person);
        }
        return id;
    }

    /**
     * Handles a row picked in the offer window; the token and key come from the client.
     */
    static void choose(ServerPlayer player, long token, String key) {
        MinecraftServer server = player.m_20194_();
        People people = People.of(server);
        UUID who = player.m_20148_();
        long now = server.m_129783_().m_46467_();
        List<People.Credit> credits = new ArrayList<>(people.credits(who));
        Offer offer = OFFERS.get(who);
        Long last = LAST.get(who);
        // admit returns null to allow the choice or a reason to refuse it, based on credit count,
        // offer presence, token match, expiry, the last choice and the world of the key.
        String refused = LifeRule.ASKING.admit(
                credits.size(),
                offer != null,
                offer != null && offer.token() == token,
                now,
                offer == null ? Long.MIN_VALUE : offer.expires(),
                last == null ? Long.MIN_VALUE : last,
                People.worldOf(key));
        if (refused == null) {
            // The time is recorded as soon as admit allows the choice, even if the revival then
            // fails.
            LAST.put(who, now);
            People.Person person = people.get(key);
            String state = person == null ? null : person.said();
            List<People.Revival> before = person == null ? List.of() : person.revived;
            int pick = LifeRule.ASKING.pick(
                    credits.stream().map(People.Credit::dragon).toList(), state, before);
            // pick is the index of the credit whose dragon may revive this resident, or negative
            // if none may.
            if (pick >= 0) {
                People.Credit paid = credits.get(pick);
                People.Result result = People.revive(server, key, player.m_36316_().getName(), paid.dragon());
                if (result.done()) {
                    // The credit is spent only after People.revive reports success.
                    people.spend(who, paid);
                    OFFERS.remove(who);
                    DMZSparking.LOGGER.info("[Living] {} spent a kept wish of {} on {}.",
                            player.m_36316_().getName(), paid.dragon(), key);
                    player.m_213846_(Component.m_237110_("gui.dmzsparking.revive.done",
                            Component.m_237115_(nameKey(key))).m_130940_(ChatFormatting.GOLD));
                    // With credits left a new offer is sent, with a new token.
                    if (people.credits(who).isEmpty()) {
                        ReviveNet.send(player, ReviveOfferS2C.close());
                    } else {
                        offer(player, null);
                    }
                    return;
                }
                refused = result.why();
            } else {
                // The refusal text is worded for the first credit's dragon.
                refused = LifeRule.REAL.refusal(state, before, credits.get(0).dragon());
            }
        }
        // A refusal can still be null here, e.g. from a failed revival without a reason; it is
        // shown as "not now".
        if (refused == null) refused = "not now";
        DMZSparking.LOGGER.info("[Living] {} chose {} - refused: {}.",
                player.m_36316_().getName(), key, refused);
        // Any refusal reopens the offer with the reason as note, which replaces the old token.
        offer(player, refused);
    }

    static void later(ServerPlayer player) {
        // Dropping the offer makes its token useless; the reminder only comes while credits
        // remain.
        OFFERS.remove(player.m_20148_());
        if (WAY.redeemable(People.of(player.m_20194_()).credits(player.m_20148_()))) {
            player.m_213846_(reminder());
        }
    }

    private static Component reminder() {
        return Component.m_237115_("gui.dmzsparking.revive.kept_later").m_130940_(ChatFormatting.GOLD);
    }

    /** /dmzsparking revive - opens the choice for whoever has kept wishes. */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // Answers 0 with a failure message when the player has nothing kept, and 1 after opening
        // the offer.
        return Commands.m_82127_("revive").executes(c -> {
            ServerPlayer player = c.getSource().m_81375_();
            if (!WAY.redeemable(People.of(c.getSource().m_81377_()).credits(player.m_20148_()))) {
                c.getSource().m_81352_(Component.m_237115_("gui.dmzsparking.revive.none_kept"));
                return 0;
            }
            offer(player, null);
            return 1;
        });
    }

    /** Whoever logs in with kept wishes is asked whether to open the choice. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Players without kept wishes are not asked; the card's option runs the revive command.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!WAY.redeemable(People.of(player.m_20194_()).credits(player.m_20148_()))) return;
        ChoiceCard.of(player, "revive kept")
                .title(Component.m_237115_("gui.dmzsparking.choice.revive.title"))
                .say(Component.m_237115_("gui.dmzsparking.choice.revive.how"))
                .option(Component.m_237115_("gui.dmzsparking.choice.revive.open"),
                        Component.m_237115_("gui.dmzsparking.choice.revive.open.how"),
                        "/dmzsparking revive")
                .ask();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Both maps are keyed by UUID; clearing here keeps a returning player from reusing an old
        // token or last time.
        OFFERS.remove(event.getEntity().m_20148_());
        LAST.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Resets all shared state so a new server in the same process starts clean, with the rule
        // disconnected and its state logged again.
        OFFERS.clear();
        LAST.clear();
        LOOK_PENDING.set(false);
        LifeRule.disconnectRevival();
        said = null;
    }
}
