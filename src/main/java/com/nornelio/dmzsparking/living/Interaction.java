package com.nornelio.dmzsparking.living;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** How a right click on a resident or trader works: a short menu instead of a guessed gesture. */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Interaction {

    /**
     * These ids must match what choose() dispatches on. "spar" and "yield" are spelled inline.
     */
    static final String TALK = "talk";
    static final String TRADE = "trade";


    /** One row of the menu; an unavailable one carries the key of the reason it is locked. */
    public record Action(String id, boolean available, String reason, String icon) {}


    /** Everything that decides what a person offers, gathered once so that the decision can be replayed. */
    record Facts(boolean alive, boolean talks, boolean sells, boolean tradeOn, boolean onDuty, boolean busyWithOther,
                 boolean fighter, boolean sparsHere, boolean sparsElsewhere, boolean taken) {

        // The six trade facts; the spar facts default to false.
        Facts(boolean alive, boolean talks, boolean sells, boolean tradeOn, boolean onDuty, boolean busyWithOther) {
            // The spar facts all default to false, so this form can never produce a spar or yield
            // row.
            this(alive, talks, sells, tradeOn, onDuty, busyWithOther, false, false, false, false);
        }
    }


    final static String ICON_GO = "CHEVRON";
    final static String ICON_LOCK = "LOCK";
    final static String ICON_CLOCK = "CLOCK";

    /** How long an open menu stays valid. */
    static final long MENU_TICKS = 60 * 20L;


    private record Open(long token, int entity, long until) {}

    /**
     * Both maps are keyed by player UUID and are read and written from concurrent packet handling.
     */
    private static final Map<UUID, Open> OPEN = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST_CHOICE = new ConcurrentHashMap<>();
    private static long nextToken = 1L;


    private Interaction() {
    }


    // A closed or busy trader stays listed, locked with its reason, instead of vanishing from the menu.
    static List<Action> actions(Facts f) {
        List<Action> list = new ArrayList<>();

        // A dead person gets an empty list, and offer() then returns false.
        if (!f.alive())
            return list;

        // Row order is trade, then spar or yield, then talk. check() relies on it through get(0).
        if (f.sells() && f.tradeOn()) {
            if (!f.onDuty())
                list.add(new Action(TRADE, false, reasonKey("closed"), ICON_CLOCK));

            else if (f.busyWithOther())
                list.add(new Action(TRADE, false, reasonKey("busy"), ICON_LOCK));

            else
                list.add(new Action(TRADE, true, "", ICON_GO));
        }

        // The yield check comes before the fighter check, so a running spar is never hidden behind
        // spar locks.
        if (f.sparsHere())
            list.add(new Action("yield", true, "", ICON_GO)); // always open: the fight must be able to end
        else if (f.fighter()) {
            if (f.sparsElsewhere()) list.add(new Action("spar", false, reasonKey("spar_self"), ICON_LOCK));
            else if (f.taken()) list.add(new Action("spar", false, reasonKey("spar_busy"), ICON_LOCK));
            else list.add(new Action("spar", true, "", ICON_GO));
        }

        if (f.talks())
            list.add(new Action(TALK, true, "", ICON_GO));

        return list;
    }

    // One sign for a trader anyone can trade with now; a trader busy with another player still shows it.
    static boolean marked(Facts f) {
        // busyWithOther is deliberately absent, so the sign does not flicker while one player
        // trades.
        return f.alive() && f.sells() && f.tradeOn() && f.onDuty();
    }

    static String reasonKey(String why) {
        return "gui.dmzsparking.resident.refused." + why;
    }

    // What the choosing decides, as one answer: the two menu states (open, same body), the double fire, and each action
    // against its own condition (a guard does not trade). Null = accepted.
    static String validate(boolean menuOpen, boolean tokenMatches, boolean sameTick, boolean bodyFound,
                           boolean resident, boolean playerFit, double distanceSqr, List<Action> now, String chosen) {
        // A second packet in the same tick is a double fire and is refused.
        if (sameTick) return "twice";
        if (!menuOpen || !tokenMatches) return "stale";   // forged, or the menu is gone
        if (!bodyFound || !resident) return "gone";
        // This is the squared distance, so 36.0 means a reach of 6 blocks, and exactly 6.0 is
        // still accepted.
        if (!playerFit || distanceSqr > 36.0) return "far";
        for (Action a : now) {
            if (a.id().equals(chosen))
                return a.available() ? null : a.reason().substring(a.reason().lastIndexOf('.') + 1);
        }
        return "unknown"; // offers nothing like it now (trade with a guard): no trust, and not necessarily a cheat
    }

    static Facts facts(SaiyanResident body, ServerPlayer player) {
        ServerLevel level = (ServerLevel) body.m_9236_();
        Life life = body.life();
        LivingData.Person person = life == null ? null : life.person();
        People.Person who = person == null ? null : People.of(level.m_7654_())
                .get(People.key(level.m_46472_(), person.id()));
        // An unknown record (who == null) counts as living. A null person never counts as alive.
        boolean alive = person != null && body.m_6084_() && !body.m_213877_() && (who == null || !who.dead());
        boolean here = Spar.partnerOf(player, body);
        // Facts for the spar: when this player is already sparring this body, the sparsElsewhere
        // and taken facts are always false.
        return new Facts(alive, person != null,
                !Trade.offersOf(level, person).isEmpty(), Trade.enabled(level.m_46472_()),
                Trade.onDuty(level.m_46468_()), body.m_7962_() != null && body.m_7962_() != player,
                Spar.fighter(life),
                here, !here && Spar.spars(player),
                // Taken while the body is in another spar, or the resident is not calm or defends its planet.
                !here && (Spar.taken(body) || life != null && (!life.calmNow() || PlanetFolk.defends(life))));
    }

    // Whether anyone can trade with this one now; no player's standing decides it.
    static boolean marked(SaiyanResident body) {
        ServerLevel level = (ServerLevel) body.m_9236_();
        if (!Trade.enabled(level.m_46472_())) return false;

        Life life = body.life();
        LivingData.Person person = life == null ? null : life.person();
        if (Trade.offersOf(level, person).isEmpty()) return false;

        People.Person who = People.of(level.m_7654_()).get(People.key(level.m_46472_(), person.id()));
        boolean alive = body.m_6084_() && !body.m_213877_() && (who == null || !who.dead());
        // sells and tradeOn are passed as true because the returns above have already ruled them
        // out. busy is false because no player's standing counts here.
        return marked(new Facts(alive, true, true, true, Trade.onDuty(level.m_46468_()), false));
    }

    /**
     * Opens the menu at a resident; false when there is nothing to offer or the network is not ready.
     */
    public static boolean offer(ServerPlayer player, SaiyanResident body) {
        Facts f = facts(body, player);
        List<Action> list = actions(f);
        // This is checked before a token is taken, so no menu is recorded for a player who was
        // sent nothing.
        if (list.isEmpty() || !InteractNet.ready()) return false;

        long token;
        // nextToken is a plain long shared by every caller. The lock keeps two offers from
        // receiving the same token.
        synchronized (Interaction.class) { token = nextToken++; }
        // There is one open menu per player. A new offer replaces the old one, so an older token
        // turns stale. It stays valid for 1200 ticks, which is 60 s at 20 ticks per second.
        OPEN.put(player.m_20148_(), new Open(token, body.m_19879_(), player.m_9236_().m_46467_() + MENU_TICKS));

        // A resident held by a spar is not drawn into talk.
        Life life = body.life();
        // The resident is held in talk with this player for 400 ticks, which is 20 s.
        if (life != null && !Spar.taken(body)) Residents.talk(life, player.m_20148_(), player.m_9236_().m_46467_() + 400);

        LivingData.Role role = life == null || life.person() == null
                ? null : life.world().roles().get(life.person().role());
        String roleKey = role == null ? "" : "resident.dmzsparking.role." + role.voice();
        // The lines shown under the role.
        List<Component> facts = life == null ? List.of() : Bonds.facts(life, player);

        // The client echoes the token and entity id back, and choose() matches both against the
        // open menu.
        InteractNet.send(player, new InteractMenuS2C(token, body.m_19879_(), body.m_5446_(), roleKey, list, facts));
        return true;
    }

    /**
     * A menu for a body that is not a resident, through the same packet and the same choice; the caller brings
     * its own actions.
     */
    public static boolean offer(ServerPlayer player, Entity body, Component name, String roleKey,
                                List<Action> list, List<Component> facts) {
        // This is the same guard as the resident offer: nothing is recorded unless the packet goes
        // out.
        if (list.isEmpty() || !InteractNet.ready()) return false;

        long token;
        synchronized (Interaction.class) { token = nextToken++; }
        OPEN.put(player.m_20148_(), new Open(token, body.m_19879_(), player.m_9236_().m_46467_() + MENU_TICKS));
        InteractNet.send(player, new InteractMenuS2C(token, body.m_19879_(), name, roleKey, list, facts));
        return true;
    }


    /** A body that is not a resident, listing its own actions and handling the choice itself. */
    public interface Host {
        List<Action> actionsFor(ServerPlayer player);

        void chosen(ServerPlayer player, String action);
    }

    static void choose(ServerPlayer player, long token, int entityId, String action) {
        long now = player.m_9236_().m_46467_();
        // put returns the previous tick before overwriting it, so the same-tick test compares
        // against the last choice. Every packet updates it, even a refused one, so a burst within
        // one tick is refused after the first.
        Long last = LAST_CHOICE.put(player.m_20148_(), now);
        Open open = OPEN.get(player.m_20148_());
        Entity entity = player.m_284548_().m_6815_(entityId);
        // Only an entity that is a SaiyanResident and carries the resident tag counts as a body.
        // Anything else that implements Host is served as a host instead.
        SaiyanResident body = entity instanceof SaiyanResident s && s.m_19880_().contains("dmzsparking.resident")
                ? s : null;
        Host host = body == null && entity instanceof Host h ? h : null;
        // The order inside validate matters: "twice" is tested before anything else, so a double
        // fire never consumes the menu. The menu counts as open through the tick equal to until,
        // inclusive.
        String why = validate(open != null && now <= open.until(), open != null && open.token() == token
                        && open.entity() == entityId, last != null && last == now,
                entity != null && !entity.m_213877_(),
                body != null || host != null,
                player.m_6084_() && !player.m_5833_(),
                body == null && host == null ? Double.MAX_VALUE : player.m_20280_(entity),
                body != null ? actions(facts(body, player)) : host != null ? host.actionsFor(player) : List.of(),
                action == null ? "" : action);

        // A double fire leaves the menu open; every other answer consumes it.
        if (why == null || !"twice".equals(why)) OPEN.remove(player.m_20148_());
        // A refused choice is logged: an honest client does not send one.
        if (why != null) {
            DMZSparking.LOGGER.info("[Living] {} chose '{}' at body {} - refused: {}.",
                    player.m_36316_().getName(), action, entityId, why);
            refused(player, body != null ? body : host != null ? entity : null, why);
            return;
        }

        // A host handles its own action, and none of the resident dispatch below applies to it.
        if (host != null) { host.chosen(player, action); return; }

        if (TALK.equals(action)) Speech.clicked(body, player);
        else if ("spar".equals(action)) {
            // A non-null answer is a reason segment for refused().
            String wrong = Spar.start(player, body);
            if (wrong != null) refused(player, body, wrong);
        }
        else if ("yield".equals(action)) Spar.end(player.f_8924_, player.m_20148_(), "yielded");
        else if (TRADE.equals(action)) {
            String wrong = Trade.open(player, body);
            if (wrong != null) refused(player, body, wrong);
            else Bonds.traded(body.life(), player); // bonds only on a trade that opened
        }
    }

    public static void refused(ServerPlayer player, Entity body, String why) {
        Component name = body == null ? Component.m_237115_("gui.dmzsparking.resident.someone")
                : body.m_5446_();
        player.m_5661_(Component.m_237110_(reasonKey(why), name).m_130940_(ChatFormatting.GOLD), true);
    }


    // --- Lifecycle ---

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Per-player state is dropped at logout, so a returning player starts with no menu and no
        // last tick.
        OPEN.remove(event.getEntity().m_20148_());
        LAST_CHOICE.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static maps outlive a stopped server in the same process, so they are emptied before the
        // next start.
        OPEN.clear();
        LAST_CHOICE.clear();
    }


    /** Self-test of the menu rules; returns what is wrong, empty when all hold. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();

        // This list is reused below as the current offer for the validate cases.
        List<Action> open = actions(new Facts(true, true, true, true, true, false));
        if (!open.equals(List.of(new Action(TRADE, true, "", ICON_GO), new Action(TALK, true, "", ICON_GO)))) wrong.add("a trader on duty does not offer trade and talk: " + open);

        // Trade switched off: no trade row.
        if (!actions(new Facts(true, true, true, false, true, false)).equals(List.of(new Action(TALK, true, "", ICON_GO))))
            wrong.add("with trade switched off a trade row is shown");

        // Without offers only talk.
        if (!actions(new Facts(true, true, false, true, true, false)).equals(List.of(new Action(TALK, true, "", ICON_GO))))
            wrong.add("a person without offers shows more than talk");

        // Off duty: a locked row with a clock and a reason, not a missing one.
        Action closed = actions(new Facts(true, true, true, true, false, false)).get(0);
        if (closed.available() || !ICON_CLOCK.equals(closed.icon()) || !closed.reason().endsWith(".closed"))
            wrong.add("off duty the trade is not locked with the clock and a reason");

        Action busy = actions(new Facts(true, true, true, true, true, true)).get(0);
        if (busy.available() || !ICON_LOCK.equals(busy.icon()) || !busy.reason().endsWith(".busy"))
            wrong.add("a trader busy with another player is not locked with the lock and a reason");

        // The death check stands over every row: a ghost has no shop.
        if (!actions(new Facts(false, true, true, true, true, false)).isEmpty()) wrong.add("a dead person has actions");

        // --- What the choosing decides: forged and stale clicks must not open anything. ---

        double near = 4.0;
        if (validate(true, true, false, true, true, true, near, open, TRADE) != null)
            wrong.add("a fair choice of trade is refused");

        // No open menu, or another token or body: stale.
        if (!"stale".equals(validate(false, true, false, true, true, true, near, open, TRADE))
                || !"stale".equals(validate(true, false, false, true, true, true, near, open, TRADE)))
            wrong.add("a choice without the server's menu or with another token or body is taken");

        // Two choices in one tick: the second is refused.
        if (!"twice".equals(validate(true, true, true, true, true, true, near, open, TRADE)))
            wrong.add("two choices in one tick are both taken");

        // A body that is gone, or one that is no resident.
        if (!"gone".equals(validate(true, true, false, false, true, true, near, open, TRADE))
                || !"gone".equals(validate(true, true, false, true, false, true, near, open, TRADE)))
            wrong.add("a choice for a body that is gone or no resident is taken");

        // Too far away, or a dead or spectating player.
        if (!"far".equals(validate(true, true, false, true, true, true, 20 * 20.0, open, TRADE))
                || !"far".equals(validate(true, true, false, true, true, false, near, open, TRADE)))
            wrong.add("a choice from twenty blocks, or by a dead or spectating player, is taken");

        // A locked row is refused with its own reason segment, not with "unknown".
        if (!"busy".equals(validate(true, true, false, true, true, true, near, List.of(busy), TRADE)))
            wrong.add("a locked action is taken");

        // An action the body does not offer now.
        if (!"unknown".equals(validate(true, true, false, true, true, true, near,
                List.of(new Action(TALK, true, "", ICON_GO)), TRADE)))
            wrong.add("an action the person does not have (trade with a guard) is taken");

        // 36.1201 is 6.01 squared, just past the reach. 36.0 must pass and 36.1201 must fail.
        if (validate(true, true, false, true, true, true, 36.0, open, TRADE) != null
                || validate(true, true, false, true, true, true, 36.1201, open, TRADE) == null)
            wrong.add("the reach is not exactly 6.0 blocks");

        // The sign: shown for an open trader, busy or not, and for no one else.
        if (!marked(new Facts(true, true, true, true, true, false))
                || !marked(new Facts(true, true, true, true, true, true)))
            wrong.add("an open trader shows no sign");
        // Not with trade switched off.
        if (marked(new Facts(true, true, true, false, true, false)))
            wrong.add("the sign shows with trade switched off (lists not released)");
        if (marked(new Facts(true, true, false, true, true, false)))
            wrong.add("a person without offers (a guard, a quest giver before V2) shows the sign");
        if (marked(new Facts(true, true, true, true, false, false))
                || marked(new Facts(false, true, true, true, true, false)))
            wrong.add("the sign shows off duty or over a dead trader");

        // Gegenprobe: a sign that ignores the switch passes the positive cases too, so the switch-off case
        // must be one it gets wrong.
        Facts off = new Facts(true, true, true, false, true, false);
        // The Gegenprobe: this sign drops the trade switch. It must accept the switch-off facts,
        // which proves that the earlier switch-off case really tells such a sign apart.
        Predicate<Facts> blind = f -> f.alive() && f.sells() && f.onDuty();
        if (!blind.test(off)) wrong.add("Gegenprobe: the switch-off case does not tell a sign that ignores the switch apart");

        // A second click in the same open trade is recognised, a fresh one is not.
        if (!Trade.alreadyOpen(true, true) || Trade.alreadyOpen(false, true) || Trade.alreadyOpen(true, false))
            wrong.add("a second click in the same trade is not recognised, or a fresh one is taken for it");

        // A spar is offered where it can be had, and to nobody else: not to a civilian, not twice in a row, not over
        // a body that is taken - and always a way back out for a player who is standing in one.
        Action spar = new Action("spar", true, "", ICON_GO);
        if (!actions(new Facts(true, true, false, true, true, false, true, false, false, false))
                .equals(List.of(spar, new Action(TALK, true, "", ICON_GO)))
                || actions(new Facts(true, true, false, true, true, false, false, false, false, false)).contains(spar))
            wrong.add("a fighter does not offer a spar, or a civilian does");
        if (!actions(new Facts(true, true, false, true, true, false, true, true, false, false)).get(0).id().equals("yield"))
            wrong.add("a player in a spar with this resident is not offered to yield");
        Action taken = actions(new Facts(true, true, false, true, true, false, true, false, false, true)).get(0);
        Action elsewhere = actions(new Facts(true, true, false, true, true, false, true, false, true, false)).get(0);
        if (taken.available() || !taken.reason().endsWith(".spar_busy")
                || elsewhere.available() || !elsewhere.reason().endsWith(".spar_self"))
            wrong.add("a spar with a taken resident, or a second spar of one player, is offered");
        // A forged choice of a locked spar gets the lock's reason back, so the spar does not
        // start.
        if (!"spar_busy".equals(validate(true, true, false, true, true, true, near, List.of(taken), "spar")))
            wrong.add("a locked spar is taken from a forged choice");

        return wrong;
    }
}
