package com.nornelio.dmzsparking.living;

import com.dragonminez.common.dragonball.DragonDefinition;
import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import com.dragonminez.common.network.C2S.GrantWishC2S;
import com.dragonminez.common.network.C2S.RequestReviveTargetsC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ReviveTargetsS2C;
import com.dragonminez.common.wish.Wish;
import com.dragonminez.common.wish.wishes.ReviveWish;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.fighter.FighterConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lets DragonMineZ' revive wish bring back our dead persons and fallen fighters beside the
 * players it revives itself.
 *
 * <p>Three touch points meet here:</p>
 * <ul>
 *   <li><b>Offering</b>: every list shown records its ids against their person keys; only ids
 *       and display names go to the client.</li>
 *   <li><b>Admission</b>: the picks are looked up in that record. Nothing is taken unseen,
 *       nothing twice and nothing past the wish's count - players and persons share that
 *       count - and only someone who is dead.</li>
 *   <li><b>Grant</b>: the admitted persons are revived and the wisher is told who came back
 *       and why the rest did not.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SharedRevival {

  private SharedRevival() {}

  /** How long an offered list stays valid, in game ticks (10 minutes). */
  static final long SESSION_TICKS = 12_000L;

  /** Most rows of persons (and of offline players) sent in one list; the first by name are kept. */
  static final int MOST_ROWS = 64;

  /** Translation keys of the result lines sent to the wisher. */
  static final String DONE = "gui.dmzsparking.revive.done";
  static final String REFUSED = "wish.dmzsparking.revive_shared.refused";
  static final String NOBODY = "wish.dmzsparking.revive_shared.nobody";

  /** The offered lists, one per player; dropped on logout and when the server stops. */
  static final class Sessions {
    final Map<UUID, Session> byPlayer = new ConcurrentHashMap<>();
  }

  /** One player's offered list, kept in both directions. */
  static final class Session {
    /** person key &#x2192; id, as shown. */
    final Map<String, UUID> ids = new HashMap<>();
    /** id &#x2192; person key, to read the picks back. */
    final Map<UUID, String> keys = new HashMap<>();
    /** Game time after which the list no longer counts. */
    long expires;
    /** Persons already taken by a wish of the grant at {@link #claimedTick}. */
    final Set<String> claimed = new HashSet<>();
    /**
     * With Long.MIN_VALUE, the first admit always differs from it and resets the claims to its own
     * tick.
     */
    long claimedTick = Long.MIN_VALUE;
  }

  /** Outcome of one admission: the persons taken, plus why the rest were refused. */
  record Admitted(List<String> keys, List<Refusal> refused) {
    static final Admitted NONE = new Admitted(List.of(), List.of());

    /**
     * Refusals count as well, so a wish whose picks were all refused still reaches grant and the
     * wisher is told why.
     */
    boolean any() {
      return !keys.isEmpty() || !refused.isEmpty();
    }
  }

  record Refusal(String key, String why) {}

  /** The rules behind the door. {@link #REAL} is what is in the game; {@link #BROKEN} is a
   * faulty rule set the cases must catch. */
  interface Rules {

    /** Ids a list is shown with - handed out by {@code fresh} for the first sight of a key.
     * {@code isPlayer} keeps a fresh id off the live player ids. Returns one id per key, in order. */
    List<UUID> offer(Sessions s, UUID player, List<String> keys, Predicate<UUID> isPlayer,
        long gameTime, Supplier<UUID> fresh);

    /** What of the picks may be taken as persons, and why the others are refused. */
    Admitted admit(Sessions s, UUID player, List<UUID> requested, Collection<UUID> players,
        Predicate<UUID> isPlayer, int maxTargets, long gameTime, Function<String, String> stateOf);
  }

  // =====================================================================================
  // The arrangement in the game
  // =====================================================================================

  /** The rules in use. */
  static final Rules REAL = new Rules() {

    @Override
    public List<UUID> offer(Sessions s, UUID player, List<String> keys, Predicate<UUID> isPlayer,
        long now, Supplier<UUID> fresh) {
      Session session = s.byPlayer.get(player);
      // A missing or expired session is replaced whole, so ids from the old list no longer resolve
      // to anyone.
      if (session == null || now > session.expires) {
        // The old list ran out: its ids go with it.
        session = new Session();
        s.byPlayer.put(player, session);
      }
      List<UUID> ids = new ArrayList<>(keys.size());
      for (String key : keys) {
        UUID id = session.ids.get(key);
        if (id == null) {
          // Draw again until the id is neither a player's nor already given to another key.
          do {
            id = fresh.get();
          } while (isPlayer.test(id) || session.keys.containsKey(id));
          session.ids.put(key, id);
          session.keys.put(id, key);
        }
        ids.add(id);
      }
      // Every offering pushes expiry SESSION_TICKS past now. Showing the list again within that
      // span keeps the same ids, so picks made on an earlier copy still resolve.
      session.expires = now + SESSION_TICKS;
      return ids;
    }

    @Override
    public Admitted admit(Sessions s, UUID player, List<UUID> requested, Collection<UUID> players,
        Predicate<UUID> isPlayer, int maxTargets, long now, Function<String, String> stateOf) {
      Session session = s.byPlayer.get(player);
      if (maxTargets <= 0 || requested == null || requested.isEmpty() || session == null) {
        return Admitted.NONE;
      }
      // Claims hold for one grant, that is one game tick.
      if (session.claimedTick != now) {
        session.claimed.clear();
        session.claimedTick = now;
      }
      // Players come first in the shared count. With a wish of three and one player, room is 2.
      // With more players than targets it is negative, and every person is refused.
      int room = maxTargets - players.size();
      List<String> keys = new ArrayList<>();
      List<Refusal> refused = new ArrayList<>();
      Set<UUID> seen = new HashSet<>();
      for (UUID id : requested) {
        // Null and repeated ids are skipped without a refusal; a person picked three times is
        // counted once.
        if (id == null || !seen.add(id)) continue; // twice: counted once
        // The isPlayer test also catches a player's UUID that was recorded in a session as a
        // person's id. Without it that player would be read as a person.
        if (players.contains(id) || isPlayer.test(id)) continue; // players are DragonMineZ' own
        // Only ids this player's list was offered with stand for a person.
        String key = session.keys.get(id);
        // Ids that are not in this player's list are dropped without a refusal, so ids from
        // another player's list take nothing and report nothing.
        if (key == null) continue;
        String why = null;
        // The order of these checks sets the reason the wisher sees. Room is tested before world
        // and state, so once the wish is full every further pick reads "no target left", whatever
        // else is wrong with it.
        if (now > session.expires) why = "the list ran out";
        else if (session.claimed.contains(key)) why = "already chosen in another wish of this dragon";
        else if (keys.size() >= room) why = "this wish has no target left";
        else if (!byWish(key)) why = "nobody of that world can be brought back this way";
        else {
          String state = stateOf.apply(key);
          // Only the state "tot" admits. Any other known state is refused as not dead, and a null
          // state means no such person is recorded.
          why = state == null ? "nobody of that name lives in this save"
              : "tot".equals(state) ? null : "they are not dead";
        }
        if (why == null) {
          keys.add(key);
          // Only admitted persons are claimed; a refused pick leaves both the claims and the room
          // untouched.
          session.claimed.add(key);
        } else {
          refused.add(new Refusal(key, why));
        }
      }
      // When nothing was taken or refused, the shared NONE is returned, and any() on it is false.
      return keys.isEmpty() && refused.isEmpty() ? Admitted.NONE
          : new Admitted(List.copyOf(keys), List.copyOf(refused));
    }
  };

  /** True if the person belongs to one of our final worlds, or is one of our own fighters. */
  static boolean byWish(String key) {
    return LifeRule.FINAL_WORLDS.contains(People.worldOf(key)) || FighterPeople.ownKey(key);
  }

  /** A faulty rule set for the cases: fresh ids on every offering without a check against
   * players, no expiry, count or claims, and picks looked up in every player's list. */
  static final Rules BROKEN = new Rules() {
    @Override
    public List<UUID> offer(Sessions s, UUID player, List<String> keys, Predicate<UUID> isPlayer,
        long now, Supplier<UUID> fresh) {
      Session session = s.byPlayer.computeIfAbsent(player, p -> new Session());
      List<UUID> ids = new ArrayList<>();
      for (String key : keys) {
        UUID id = fresh.get(); // a new id on every offering
        session.ids.put(key, id);
        session.keys.put(id, key);
        ids.add(id);
      }
      session.expires = now + SESSION_TICKS;
      return ids;
    }

    @Override
    public Admitted admit(Sessions s, UUID player, List<UUID> requested, Collection<UUID> players,
        Predicate<UUID> isPlayer, int maxTargets, long now, Function<String, String> stateOf) {
      List<String> keys = new ArrayList<>();
      for (UUID id : requested) {
        if (players.contains(id)) continue;
        for (Session any : s.byPlayer.values()) { // any player's list is accepted
          String key = any.keys.get(id);
          if (key != null && stateOf.apply(key) != null) {
            keys.add(key);
            break;
          }
        }
      }
      return new Admitted(keys, List.of());
    }
  };

  // =====================================================================================
  // The case tables
  // =====================================================================================

  /** Faults the cases must find in {@link #BROKEN}. */
  private static final int BROKEN_FAULTS = 9;

  /** Runs all cases; empty means everything holds. */
  public static List<String> check() {
    List<String> wrong = check(REAL);
    wrong.addAll(RevivalPreflight.check());
    List<String> caught = check(BROKEN);
    // The cases must report at least BROKEN_FAULTS complaints against BROKEN. Fewer means some
    // case no longer catches the fault it was written for.
    if (caught.size() < BROKEN_FAULTS) wrong.add("the shared wish cases catch " + caught.size()
        + " of " + BROKEN_FAULTS + " faults of a broken rule set: " + caught);
    // DragonMineZ' wish (last argument false) revives a dead person each time; the old entry
    // without that argument does not after the second revival.
    People people = People.read(new CompoundTag());
    String key = "vegeta:probe";
    People.Person person = people.adopt(key, "dmzsparking:vegeta", 0L, null);
    People.Death death = new People.Death(1L, 0L, "player", "dmzsparking:vegeta",
        BlockPos.f_121853_, "Alex", "u");
    people.died(person, death);
    boolean once = people.reviveRecord(key, "Alex", "shenron", 2L, false).done();
    people.died(person, death);
    boolean twice = people.reviveRecord(key, "Alex", "shenron", 3L, false).done();
    people.died(person, death);
    boolean oldWay = people.reviveRecord(key, "Alex", "shenron", 4L).done();
    // This is read before the fifth call, so it counts only the two revivals by the new entry; the
    // old entry must not have added one.
    int revivals = person.revived.size();
    // The old entry failed, so the person is still dead and the new entry must revive him once
    // more.
    boolean third = people.reviveRecord(key, "Alex", "shenron", 5L, false).done();
    if (!once || !twice || oldWay || revivals != 2 || !third) wrong.add("Shenron's DragonMineZ wish"
        + " is held to our canon, or a kept wish of the old entry is not");
    // After the revival at tick 5 the person is alive, so this wish must fail.
    if (people.reviveRecord(key, "Alex", "porunga", 6L, false).done()) {
      wrong.add("DragonMineZ' wish revives someone who is not dead");
    }
    return wrong;
  }

  private static List<String> check(Rules rules) {
    List<String> wrong = new ArrayList<>();
    UUID yami = new UUID(1, 1);
    UUID guest = new UUID(1, 2);
    UUID deadPlayer = new UUID(1, 3);
    Set<UUID> online = Set.of(yami, guest, deadPlayer);
    Predicate<UUID> isPlayer = online::contains;
    Map<String, String> states = new LinkedHashMap<>();
    states.put("vegeta:a", "tot");
    states.put("vegeta:b", "tot");
    states.put("vegeta:c", "tot");
    states.put("vegeta:alive", "lebend");
    states.put("namek_origin:x", "tot"); // not one of our worlds: must never be taken
    states.put("kaempfer:7", "tot"); // a fallen fighter
    Function<String, String> stateOf = states::get;
    long[] counter = { 100 };
    // Fresh ids are UUID(9, 100), UUID(9, 101) and so on. They never equal the players' UUID(1,
    // n), and the array lets the lambda advance the counter.
    Supplier<UUID> fresh = () -> new UUID(9, counter[0]++);

    List<String> keys = List.of("vegeta:a", "vegeta:b", "vegeta:c", "vegeta:alive", "namek_origin:x");

    // The first fresh id is a player's; a second offering hands out the same ids, and no two
    // keys share one.
    Sessions sessions = new Sessions();
    boolean[] first = { true };
    // Only the first draw returns a live player's UUID; this forces offer to draw again.
    Supplier<UUID> playerFirst = () -> { if (first[0]) { first[0] = false; return yami; } return fresh.get(); };
    List<UUID> ids = rules.offer(sessions, yami, keys, isPlayer, 0, playerFirst);
    if (ids.size() != keys.size() || ids.stream().anyMatch(online::contains)) {
      wrong.add("a player's UUID is handed out as a person's id");
    }
    // Offered again at tick 10, within the session's span, the ids must be the same as at tick 0.
    List<UUID> again = rules.offer(sessions, yami, keys, isPlayer, 10, fresh);
    if (!ids.equals(again) || new HashSet<>(ids).size() != ids.size()) {
      wrong.add("a person's id changes while the list is open (or two persons share one) - picks would move");
    }
    UUID a = ids.get(0), b = ids.get(1), c = ids.get(2), alive = ids.get(3), island = ids.get(4);

    // One player and two dead persons in a wish of three.
    Admitted fair = rules.admit(sessions, yami, List.of(deadPlayer, a, b), List.of(deadPlayer),
        isPlayer, 3, 20, stateOf);
    if (!List.of("vegeta:a", "vegeta:b").equals(fair.keys())) {
      wrong.add("a fair choice (one player, two dead persons, three places) is not taken as chosen: " + fair.keys());
    }
    // Players and persons share the wish's count.
    if (!List.of("vegeta:a").equals(
        rules.admit(sessions, yami, List.of(yami, guest, a, b), List.of(yami, guest), isPlayer, 3, 21, stateOf).keys())
        || !rules.admit(sessions, yami, List.of(deadPlayer, a), List.of(deadPlayer), isPlayer, 1, 22, stateOf).keys().isEmpty()
        || rules.admit(sessions, yami, List.of(a, b, c), List.of(), isPlayer, 1, 23, stateOf).keys().size() != 1) {
      wrong.add("more targets than the wish has are taken (players and persons share its count)");
    }
    if (rules.admit(sessions, yami, List.of(a, a, a), List.of(), isPlayer, 3, 24, stateOf).keys().size() != 1) {
      wrong.add("the same person is taken twice by one wish");
    }
    // Two wishes of one grant (same tick) with one person: he is taken once and the second
    // wish says why; the next grant may take him again.
    Admitted firstWish = rules.admit(sessions, yami, List.of(c), List.of(), isPlayer, 1, 25, stateOf);
    Admitted secondWish = rules.admit(sessions, yami, List.of(c), List.of(), isPlayer, 1, 25, stateOf);
    Admitted nextGrant = rules.admit(sessions, yami, List.of(c), List.of(), isPlayer, 1, 26, stateOf);
    if (firstWish.keys().size() != 1 || !secondWish.keys().isEmpty() || secondWish.refused().isEmpty()
        || nextGrant.keys().size() != 1) {
      wrong.add("the same person is taken by two wishes of one grant (or refused in the next one)");
    }

    // Ids of another player's list.
    Sessions others = new Sessions();
    List<UUID> guestIds = rules.offer(others, guest, List.of("vegeta:a"), isPlayer, 0, fresh);
    rules.offer(others, yami, List.of("vegeta:b"), isPlayer, 0, fresh);
    if (!rules.admit(others, yami, guestIds, List.of(), isPlayer, 3, 30, stateOf).keys().isEmpty()) {
      wrong.add("an id from another player's list is taken");
    }
    // A list runs out - its ids are gone with it.
    if (!rules.admit(sessions, yami, List.of(a), List.of(), isPlayer, 3, 12_000 + 11, stateOf).keys().isEmpty()) {
      wrong.add("an id is taken after its list ran out");
    }
    // A living person and one of another world are not taken.
    Admitted wrongOnes = rules.admit(sessions, yami, List.of(alive, island), List.of(), isPlayer, 3, 40, stateOf);
    if (!wrongOnes.keys().isEmpty()) {
      wrong.add("a living person or one of the Namek island is taken");
    }
    // A player's UUID recorded as a person's id must still not be read as a person.
    Sessions forged = new Sessions();
    Session session = new Session();
    session.keys.put(guest, "vegeta:a");
    session.ids.put("vegeta:a", guest);
    // Expiry 1_000 against tick 50 keeps the list valid, so only the player check can refuse here.
    session.expires = 1_000;
    forged.byPlayer.put(yami, session);
    if (!rules.admit(forged, yami, List.of(guest), List.of(), isPlayer, 3, 50, stateOf).keys().isEmpty()) {
      wrong.add("a player's UUID is read as a person");
    }
    // No list shown, or a wish without targets: nothing is taken.
    if (rules.admit(new Sessions(), yami, List.of(a), List.of(), isPlayer, 3, 60, stateOf).any()
        || rules.admit(sessions, yami, List.of(a), List.of(), isPlayer, 0, 60, stateOf).any()) {
      wrong.add("persons are taken without a list shown or by a wish without targets");
    }
    // A fallen fighter the list shows is taken without a refusal.
    Sessions fighters = new Sessions();
    List<UUID> fighterIds = rules.offer(fighters, yami, List.of("kaempfer:7"), isPlayer, 0, fresh);
    Admitted fighter = rules.admit(fighters, yami, fighterIds, List.of(), isPlayer, 1, 1, stateOf);
    if (!List.of("kaempfer:7").equals(fighter.keys()) || !fighter.refused().isEmpty()) {
      wrong.add("a fallen fighter the list shows is refused by the wish");
    }
    return wrong;
  }

  // =====================================================================================
  // Offering, admission, grant - and the door
  // =====================================================================================

  /** Sends {@code player} the revive list with our dead persons added, if there are any. */
  public static void answer(ServerPlayer player) {
    answer(player, false);
  }

  /** Sends the list even when there is nobody of ours to add. */
  static void refresh(ServerPlayer player) {
    answer(player, true);
  }

  private static void answer(ServerPlayer player, boolean force) {
    MinecraftServer server = player.m_20194_();
    if (server == null || player.m_9232_()) return;
    // Our dead, plus the fallen fighters when their revival is switched on.
    List<People.Person> dead = new ArrayList<>(People.of(server).dead());
    if (FighterConfig.revival()) dead.addAll(People.of(server).deadFighters());
    // Persons the asked dragon may not bring back are not offered.
    String dragon = dragonOf(player);
    dead.removeIf(p -> People.dragonRefuses(p, dragon));
    List<Map.Entry<UUID, String>> offline = OfflineRevival.listed(server, MOST_ROWS);
    // Without force, nothing is sent when there is no person and no offline player to add.
    if (!force && dead.isEmpty() && offline.isEmpty()) return;
    List<ReviveTargetsS2C.Entry> entries = new ArrayList<>();
    for (ServerPlayer other : server.m_6846_().m_11314_()) {
      if (!GrantWishC2S.isRevivable(other)) continue;
      entries.add(new ReviveTargetsS2C.Entry(other.m_20148_(), other.m_36316_().getName()));
    }
    // Only the online rows are sorted here; the offline rows are appended after them in the order
    // listed gives.
    entries.sort((x, y) -> x.name().compareToIgnoreCase(y.name())); // offline behind the online
    offline.forEach(e -> entries.add(new ReviveTargetsS2C.Entry(e.getKey(), e.getValue())));
    // The persons after them, sorted by their shown name; only ids and names are sent.
    Map<String, String> names = new LinkedHashMap<>();
    for (People.Person person : dead) names.put(person.key, Component.m_237115_(WishRevival.nameKey(person.key)).getString());
    List<String> keys = new ArrayList<>(names.keySet());
    // Equal names fall back to the key, so the order, and with it the numbering below, is the same
    // on every offering.
    keys.sort(Comparator.comparing((String k) -> names.get(k), String.CASE_INSENSITIVE_ORDER)
        .thenComparing(k -> k));
    // The cut comes after sorting and before offering, so the first MOST_ROWS by shown name get
    // ids and nothing else does.
    if (keys.size() > MOST_ROWS) keys = new ArrayList<>(keys.subList(0, MOST_ROWS));
    List<UUID> ids = REAL.offer(SESSIONS, player.m_20148_(), keys,
        id -> server.m_6846_().m_11259_(id) != null, server.m_129921_(), UUID::randomUUID);
    // Persons sharing one name are numbered so the rows can be told apart.
    Map<String, Integer> seen = new HashMap<>();
    Map<String, Integer> total = new HashMap<>();
    keys.forEach(k -> total.merge(names.get(k), 1, Integer::sum));
    for (int i = 0; i < keys.size(); i++) {
      String key = keys.get(i);
      String name = names.get(key);
      // Names that occur more than once get a running number. Two rows named X become "X 1" and "X
      // 2"; a name that occurs once is left as it is.
      if (total.get(name) > 1) name += " " + seen.merge(name, 1, Integer::sum);
      // ids.get(i) belongs to keys.get(i), because offer returns one id per key in order.
      entries.add(new ReviveTargetsS2C.Entry(ids.get(i), name + " (" + worldLabel(key) + ")"));
    }
    NetworkHandler.sendToPlayer(new ReviveTargetsS2C(entries), player);
  }

  /** The person's world as a readable label, taken from the path of its id: "namek_origin" becomes "Namek Origin". */
  static String worldLabel(String key) {
    String world = FighterPeople.ownKey(key) ? FighterPeople.dimensionOf(key) : People.worldOf(key);
    // Everything up to the first ':' is dropped; without a colon, indexOf gives -1 and the whole
    // string is kept. A null world becomes "?".
    String path = world == null ? "?" : world.substring(world.indexOf(':') + 1);
    StringBuilder label = new StringBuilder();
    for (String part : path.split("_")) {
      // Empty parts from doubled or edge underscores are skipped, so no stray spaces appear.
      if (part.isEmpty()) continue;
      if (label.length() > 0) label.append(' ');
      label.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
    }
    return label.toString();
  }

  /** The list {@link #resolve} built: the players, plus the admitted persons and the marked
   * offline players carried beside them. A plain list to everyone else. */
  public static final class WithPersons extends ArrayList<ServerPlayer> {
    private static final long serialVersionUID = 1L;
    /**
     * The extra fields are transient, so serialisation keeps only the players.
     */
    final transient Admitted persons;
    final transient OfflineRevival.Marked offline;

    WithPersons(List<ServerPlayer> players, Admitted persons, OfflineRevival.Marked offline) {
      super(players);
      this.persons = persons;
      this.offline = offline;
    }
  }

  /** The door of GrantWishC2S: the picked ids in, the resolved list out. */
  public static List<ServerPlayer> resolve(ServerPlayer wisher, Wish wish, List<UUID> requested,
      List<ServerPlayer> players) {
    MinecraftServer server = wisher.m_20194_();
    // Other wishes, or a missing server or list, pass through unchanged.
    if (!(wish instanceof ReviveWish) || server == null || players == null) return players;
    People people = People.of(server);
    List<UUID> taken = players.stream().map(Entity::m_20148_).toList();
    Admitted admitted = REAL.admit(SESSIONS, wisher.m_20148_(), requested, taken,
        id -> server.m_6846_().m_11259_(id) != null, wish.getMaxTargets(), server.m_129921_(),
        key -> { People.Person person = people.get(key); return person == null ? null : person.said(); });
    // Offline players get the room that players and persons left.
    OfflineRevival.Marked offline = OfflineRevival.mark(wisher, dragonOf(wisher), requested,
        wish.getMaxTargets() - players.size() - admitted.keys().size());
    // If nothing of ours applies, the plain list goes back, and grant then does nothing for it.
    return admitted.any() || offline != OfflineRevival.Marked.NONE
        ? new WithPersons(players, admitted, offline) : players;
  }

  /** Our part of the grant, if the list was built by {@link #resolve}: the persons are revived
   * and the wisher is told who came back and why the rest did not. The wish counts as used. */
  public static void grant(ServerPlayer wisher, List<ServerPlayer> targets) {
    // Only a list built by resolve carries persons and offline marks.
    if (!(targets instanceof WithPersons with)) return; // not our list
    MinecraftServer server = wisher.m_20194_();
    if (server == null) return;
    String dragon = dragonOf(wisher);
    String by = wisher.m_36316_().getName();
    int done = 0;
    for (String key : with.persons.keys()) {
      // The last argument false takes the revival path the checks show succeeds every time.
      People.Result result = People.revive(server, key, by, dragon, false);
      Component name = Component.m_237115_(WishRevival.nameKey(key));
      if (result.done()) {
        done++;
        wisher.m_213846_(Component.m_237110_(DONE, name).m_130940_(ChatFormatting.GOLD));
      } else {
        refuse(wisher, name, result.why());
      }
    }
    for (Refusal refusal : with.persons.refused()) {
      refuse(wisher, Component.m_237115_(WishRevival.nameKey(refusal.key())), refusal.why());
    }
    OfflineRevival.report(wisher, with.offline);
    DMZSparking.LOGGER.info("[Living] {} used DragonMineZ' revive wish of {}: {} of ours back, {} refused ({}), {} player(s) to DragonMineZ, {} offline marked, {} offline refused ({}).",
        by, dragon, done, with.persons.keys().size() - done + with.persons.refused().size(),
        with.persons.refused(), with.size(), with.offline.targets().size(),
        with.offline.refused().size(), with.offline.refused());
    // This message appears only if no person came back and there was neither a player target nor
    // an offline target.
    if (done == 0 && with.isEmpty() && with.offline.targets().isEmpty()) {
      wisher.m_213846_(Component.m_264568_(NOBODY,
          "Nobody could be brought back by this wish - it was still used.")
          .m_130940_(ChatFormatting.RED));
    }
  }

  private static void refuse(ServerPlayer wisher, Component name, String why) {
    wisher.m_213846_(Component.m_264642_(REFUSED,
        "%s could not be brought back (%s) - the wish was still used.", name, why)
        .m_130940_(ChatFormatting.RED));
  }

  /** Id of the nearest living dragon the wisher summoned, or "dragon" if there is none. */
  private static String dragonOf(ServerPlayer player) {
    String owner = player.m_7755_().getString();
    // Only dragons within 50 blocks whose owner name matches the player's and that have a
    // definition are considered; the nearest of them wins.
    return player.m_284548_()
        .m_6443_(DragonWishEntity.class, player.m_20191_().m_82400_(50.0),
            d -> !d.m_213877_() && owner.equals(d.getOwnerName()) && d.getDragonDefinition() != null)
        .stream()
        .min(Comparator.comparingDouble(d -> d.m_20280_(player)))
        .map(DragonWishEntity::getDragonDefinition)
        .map(DragonDefinition::getId)
        .orElse("dragon");
  }

  /** The injections into DragonMineZ that are missing, found by their marker methods. */
  public static List<String> missingInjections() {
    List<String> missing = new ArrayList<>();
    if (!marked(RequestReviveTargetsC2S.class)) missing.add("E1 RequestReviveTargetsC2S.handle");
    if (!marked(GrantWishC2S.class)) missing.add("E2 GrantWishC2S.resolveTargets");
    // The preflight is found by its own marker name, not by sharedRevivalApplied.
    if (Arrays.stream(GrantWishC2S.class.getDeclaredMethods())
        .noneMatch(method -> method.getName().contains("revivalPreflightApplied")))
      missing.add("R2 GrantWishC2S preflight before resolveTargets");
    if (!marked(ReviveWish.class)) missing.add("E3 ReviveWish.grant");
    return missing;
  }

  private static boolean marked(Class<?> type) {
    for (Method method : type.getDeclaredMethods()) {
      if (method.getName().contains("sharedRevivalApplied")) return true;
    }
    return false;
  }

  // =====================================================================================
  // The sessions' span of life
  // =====================================================================================

  static final Sessions SESSIONS = new Sessions();

  @SubscribeEvent
  public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
    // Logging out drops the player's session, so the ids it handed out stop resolving.
    SESSIONS.byPlayer.remove(event.getEntity().m_20148_());
  }

  @SubscribeEvent
  public static void onServerStopped(ServerStoppedEvent event) {
    // Sessions are held in a static map, so they are cleared when the server stops rather than
    // kept for the next one.
    SESSIONS.byPlayer.clear();
  }
}
