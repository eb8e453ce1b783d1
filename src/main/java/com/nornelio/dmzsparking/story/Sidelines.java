package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.SelfTestReport;
import com.nornelio.dmzsparking.form.SparkingServerConfig;
import com.nornelio.dmzsparking.place.SuperPlaces;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Named seats where onlookers wait during story scenes: Universe 6's benches,
 * ringside and boxes, the Expo's bowls, the hosts, and the Tournament of
 * Power's box and stands. The seats are checked against the saved templates
 * when the server starts.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Sidelines {

       static  final  String  SEAT=        "seat:";

       private Sidelines() {}

       /** One named seat, with the world it stands in. */
       record Seat(ResourceKey<Level> world, Vec3 at) {}

       /** The Tournament of Power stand seats on our side, in the order they are filled. */
       static final double[][] TOP_OURS = {
               {-62.5,153.0,16.5},{-60.5,153.0,22.5},{-59.5,153.0,24.5},
               {-63.5,153.0,13.5},{-58.5,153.0,26.5},{-63.5,153.0,11.5},
               {-64.5,154.0,20.5},{-63.5,154.0,22.5},{-64.5,154.0,18.5},
               {-62.5,154.0,24.5},{-65.5,154.0,16.5},{-62.5,154.0,26.5},
               {-65.5,154.0,14.5},{-66.5,154.0,12.5},{-66.5,155.0,21.5},
               {-66.5,155.0,19.5},{-64.5,155.0,24.5},{-67.5,155.0,17.5},
               {-64.5,155.0,26.5},{-67.5,155.0,15.5},{-63.5,155.0,28.5},
               {-68.5,155.0,13.5},{-62.5,155.0,30.5}};

       /**
        * These are the other side's stand seats. topStand hands them out from the last entry
        * backward once the own side's are taken.
        */
       static final double[][] TOP_OTHERS = {
               {-63.5,153.0,9.5},{-57.5,153.0,29.5},{-64.5,153.0,7.5},
               {-56.5,153.0,31.5},{-64.5,153.0,5.5},{-55.5,153.0,33.5},
               {-64.5,153.0,3.5},{-54.5,153.0,35.5},{-64.5,153.0,1.5},
               {-52.5,153.0,36.5},{-64.5,153.0,-0.5},{-51.5,153.0,38.5},
               {-64.5,153.0,-2.5},{-64.5,153.0,-4.5},{-49.5,153.0,41.5},
               {-64.5,153.0,-6.5},{-48.5,153.0,43.5},{-63.5,153.0,-8.5},
               {-63.5,153.0,-10.5},{-45.5,153.0,45.5},{-63.5,153.0,-12.5},
               {-62.5,153.0,-14.5},{-42.5,153.0,48.5},{-62.5,153.0,-16.5},
               {-40.5,153.0,49.5},{-61.5,153.0,-18.5},{-39.5,153.0,51.5},
               {-61.5,153.0,-20.5},{-37.5,153.0,52.5},{-60.5,153.0,-22.5},
               {-59.5,153.0,-24.5},{-34.5,153.0,54.5},{-58.5,153.0,-26.5},
               {-32.5,153.0,55.5},{-57.5,153.0,-29.5},{-29.5,153.0,57.5},
               {-56.5,153.0,-31.5},{-27.5,153.0,58.5},{-55.5,153.0,-33.5},
               {-25.5,153.0,59.5},{-23.5,153.0,60.5},{-53.5,153.0,-36.5},
               {-21.5,153.0,60.5},{-52.5,153.0,-38.5},{-19.5,153.0,61.5},
               {-50.5,153.0,-39.5},{-49.5,153.0,-41.5},{-46.5,153.0,-44.5},
               {-44.5,153.0,-47.5},{-60.5,154.0,29.5},{-66.5,154.0,10.5},
               {-59.5,154.0,31.5},{-66.5,154.0,8.5},{-58.5,154.0,33.5},
               {-67.5,154.0,6.5},{-67.5,154.0,4.5},{-56.5,154.0,36.5},
               {-67.5,154.0,2.5},{-55.5,154.0,38.5},{-67.5,154.0,0.5},
               {-67.5,154.0,-1.5},{-53.5,154.0,41.5},{-67.5,154.0,-3.5},
               {-67.5,154.0,-5.5},{-50.5,154.0,44.5},{-67.5,154.0,-7.5},
               {-49.5,154.0,46.5},{-66.5,154.0,-9.5},{-47.5,154.0,47.5},
               {-66.5,154.0,-11.5},{-46.5,154.0,49.5},{-65.5,154.0,-14.5},
               {-43.5,154.0,51.5},{-65.5,154.0,-16.5},{-41.5,154.0,52.5},
               {-64.5,154.0,-18.5},{-40.5,154.0,54.5},{-64.5,154.0,-20.5},
               {-38.5,154.0,55.5},{-63.5,154.0,-22.5},{-62.5,154.0,-24.5},
               {-35.5,154.0,57.5},{-33.5,154.0,58.5},{-61.5,154.0,-28.5},
               {-30.5,154.0,60.5},{-59.5,154.0,-31.5},{-28.5,154.0,61.5},
               {-58.5,154.0,-33.5},{-26.5,154.0,62.5},{-57.5,154.0,-35.5},
               {-24.5,154.0,62.5},{-22.5,154.0,63.5},{-55.5,154.0,-38.5},
               {-20.5,154.0,64.5},{-53.5,154.0,-41.5},{-51.5,154.0,-43.5},
               {-68.5,155.0,11.5},{-68.5,155.0,9.5},{-60.5,155.0,33.5},
               {-69.5,155.0,7.5},{-59.5,155.0,35.5},{-69.5,155.0,5.5},
               {-58.5,155.0,37.5},{-69.5,155.0,3.5},{-69.5,155.0,1.5},
               {-56.5,155.0,40.5},{-69.5,155.0,-0.5},{-55.5,155.0,42.5},
               {-69.5,155.0,-2.5},{-53.5,155.0,43.5},{-69.5,155.0,-4.5},
               {-69.5,155.0,-6.5},{-51.5,155.0,46.5},{-68.5,155.0,-8.5},
               {-68.5,155.0,-10.5},{-48.5,155.0,49.5},{-68.5,155.0,-12.5},
               {-47.5,155.0,51.5},{-67.5,155.0,-14.5},{-67.5,155.0,-16.5},
               {-44.5,155.0,53.5},{-42.5,155.0,55.5},{-66.5,155.0,-20.5},
               {-65.5,155.0,-22.5},{-39.5,155.0,57.5},{-37.5,155.0,58.5},
               {-64.5,155.0,-25.5},{-63.5,155.0,-27.5},{-34.5,155.0,60.5},
               {-62.5,155.0,-29.5},{-32.5,155.0,61.5},{-30.5,155.0,62.5},
               {-28.5,155.0,63.5},{-60.5,155.0,-34.5},{-59.5,155.0,-36.5},
               {-25.5,155.0,64.5},{-23.5,155.0,65.5},{-56.5,155.0,-39.5},
               {-21.5,155.0,66.5},{-55.5,155.0,-41.5},{-54.5,155.0,-43.5}};

       /**
        * This field must stay below TOP_OURS and TOP_OTHERS. seats() reads both arrays while the
        * class initialises, and it would find them null if this field came first.
        */
       static final Map<String, Seat> SEATS = seats();

       /** Distance band from the Tournament of Power's fight in which a stand seat counts as in sight. */
       static final double NEAR = 25.0;
       static final double FAR =  60.0;

       private static Map<String, Seat> seats() {
               // Insertion order fixes the order of the log and of the checks. A repeated name
               // would silently replace the earlier seat.
               Map<String, Seat> m = new java.util.LinkedHashMap<>();
               // the Universe 7 and Universe 6 benches, eight seats each
               double[][] seven = {
            {-44.5,36.5},{-49.5,37.5},{-39.5,37.5},
            {-44.5,41.5},{-49.5,42.5},{-39.5,42.5},
            {-47.5,46.5},{-41.5,46.5}};
               double[][] six = {
            {45.5,-45.5},{40.5,-44.5},{50.5,-44.5},
            {45.5,-40.5},{40.5,-39.5},{50.5,-39.5},
            {42.5,-35.5},{48.5,-35.5}};
               // The loop uses seven's length for both benches, so six must have at least as many
               // entries.
               for (int i = 0; i < seven.length; i++) {
                       m.put("u6.bench7." + i, new Seat(SuperPlaces.ARENA, new Vec3(seven[i][0],  65, seven[i][1])));
                       m.put("u6.bench6." + i, new Seat(SuperPlaces.ARENA, new Vec3(six[i][0], 65, six[i][1])));
               }
               m.put("u6.ringside7", new Seat(SuperPlaces.ARENA, new Vec3(-20.5,66,20.5)));
               // the two boxes
               m.put("u6.box7.0", new Seat(SuperPlaces.ARENA, new Vec3(-41.5,72,14.5)));
               m.put("u6.box7.1", new Seat(SuperPlaces.ARENA, new Vec3(-38.5,72,14.5)));
               m.put("u6.box6.0", new Seat(SuperPlaces.ARENA, new Vec3(46.5,77,16.5)));
               m.put("u6.box6.1", new Seat(SuperPlaces.ARENA, new Vec3(49.5,77,16.5)));
               // the Expo: Zeno, the priest and the Universe 7 box
               m.put("expo.zeno",  new Seat(SuperPlaces.PALACE, new Vec3(638.5,95,-46.5)));
               m.put("expo.priest",new Seat(SuperPlaces.PALACE, new Vec3(641.5,95,-45.5)));
               m.put("expo.box7.0",new Seat(SuperPlaces.PALACE, new Vec3(639.5,91,55.5)));
               m.put("expo.box7.1",new Seat(SuperPlaces.PALACE, new Vec3(641.5,91,55.5)));
               // the hosts
               m.put("u6.host", new Seat(SuperPlaces.ARENA,  new Vec3(6.5,64,38.5)));
               m.put("expo.host",  new Seat(SuperPlaces.PALACE, new Vec3(646.5,64,22.5)));
               m.put("void.host",  new Seat(SuperPlaces.VOID,   new Vec3(-11.5,148,4.5)));
               // the Tournament of Power: Zeno, the priest, the Universe 7 box and the stands
               m.put("top.zeno",  new Seat(SuperPlaces.VOID, new Vec3(86.5,176,-1.5)));
               m.put("top.priest",new Seat(SuperPlaces.VOID, new Vec3(86.5,176,1.5)));
               m.put("top.box7.0",new Seat(SuperPlaces.VOID, new Vec3(-61.5,153,18.5)));
               m.put("top.box7.1",new Seat(SuperPlaces.VOID, new Vec3(-61.5,153,20.5)));
               for (int i = 0; i < TOP_OURS.length;   i++) m.put("top.ours." + i, new Seat(SuperPlaces.VOID, new Vec3(TOP_OURS[i][0],   TOP_OURS[i][1],   TOP_OURS[i][2])));
               for (int i = 0; i < TOP_OTHERS.length; i++) m.put("top.others." + i, new Seat(SuperPlaces.VOID, new Vec3(TOP_OTHERS[i][0], TOP_OTHERS[i][1], TOP_OTHERS[i][2])));
               return m;
       }

       /**
        * The stand seat for the {@code index}th onlooker: first the own side's
        * seats in order, then the other side's from its far end, wrapping
        * around once all are taken.
        */
       static Vec3 topStand(boolean ours, int index) {
               double[][] own =   ours ? TOP_OURS   : TOP_OTHERS;
               double[][] other = ours ? TOP_OTHERS : TOP_OURS;
               // floorMod keeps negative and overflowing indexes in range. With 23 own seats,
               // index 23 gives the other side's last entry, index -1 gives the other side's first
               // entry, and index own + other wraps back to own[0].
               int i = Math.floorMod(index, own.length + other.length);
               double[] s = i < own.length ? own[i] : other[other.length - 1 - (i - own.length)];
               return new Vec3(s[0], s[1], s[2]);
       }

       /** Whether {@code at} lies within one block of a seat in the same world. */
       static boolean seated(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> world,
                       Vec3 at) {
               for (Seat s : SEATS.values())
                       if (s.world() == world && s.at().m_82554_(at) <= 1.0) return true;
               return false;
       }

       /**
        * Where a named seat stands, only if it stands in the world asked for;
        * {@code null} for an unknown name, one in another world, or a
        * Tournament of Power seat while that layout is off.
        */
       static Vec3 at(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> world, String name) {
               // The layout switch is checked before the lookup. While it is off, every top. name
               // reads as absent, whatever world is asked for.
               if (name != null && name.startsWith("top.") && !SparkingServerConfig.topV7Layout()) return null;
               Seat s = name == null ? null : SEATS.get(name);
               // Worlds are compared by identity, so a seat is returned only for the same key
               // instance it was stored with.
               return s != null && s.world() == world ? s.at() : null;
       }

       /** The seat a saved step names, or {@code null}. */
       public static Vec3 seat(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> world, String name) {
               return at(world, name);
       }

       /** Checks the seats, the scenes that use them and the stand layout; returns the problems found. */
       static List<String> selfTest(Map<String, SuperScenes.Scene> table) {
               List<String> out = new ArrayList<>(named(table, SEATS));
               // the check has to be able to catch a seat name that does not exist
           Map<String, Seat> renamed = new LinkedHashMap<>(SEATS);
               // remove returns the seat, and put stores it again at the end under a name no scene
               // uses. The check below can only fail this way if at least one scene seats someone
               // on u6.bench7.0.
               renamed.put("u6.bench7.zero", renamed.remove("u6.bench7.0"));
               if (named(table, renamed).isEmpty())
                       out.add("sidelines: a renamed seat of the Universe 6 bench was not caught");
               // how many onlookers each scene's first opening take seats
           for (Map.Entry<String, Integer> want :
            seatedPerScene().entrySet()) {
      SuperScenes.Scene sc = table.get(want.getKey());
      // A missing scene, or one with no opening, counts as zero seated, so it is reported unless
      // zero is expected.
      long seated = sc == null || sc.opening.isEmpty() ? 0
          : sc.opening.get(0).steps().stream().filter(
              x -> SuperTakes.seatOf(x) != null).count();
      if (seated != want.getValue())
       out.add("sidelines: " + want.getKey() + " seats " + seated
           + " onlookers on its template, expected "
           + want.getValue());
  }
               for (Map.Entry<String, Seat> e : SEATS.entrySet()) {
                       String k = e.getKey();
                       // Zeno and the priest only need to be within the sent chunks;
               // every other Tournament of Power seat must be in sight of the fight
               boolean sphere = k.equals("top.zeno") || k.equals("top.priest");
                       // The two sphere seats are judged by horizontal reach alone. Every other
                       // top. seat is judged by straight-line distance within the band.
                       if (k.startsWith("top.") && (sphere
                                       ? !sent(e.getValue().at())
                                       : !inSight(e.getValue().at())))
                               out.add("sidelines: " + k + " lies " + Math.round(e.getValue().at().m_82554_(SuperPlaces.VOID_STAGE))
                                               + " off the fight, not " + (sphere
                                               ? "within the chunks it is sent to"
                                               : NEAR + " to " + FAR));
               }
               // A point 0.3 off Zeno's seat must count as seated. The same coordinates in the
               // arena must not count, and neither may the fight's own point.
               if (!seated(SuperPlaces.VOID,
                               SEATS.get("top.zeno").at().m_82520_(0.3, 0, 0))
                               || seated(SuperPlaces.ARENA, SEATS.get("top.zeno").at())
                               || seated(SuperPlaces.VOID, SuperPlaces.VOID_STAGE))
                       out.add("sidelines: Zeno on his seat is not kept by the fight, or a seat of another world or the fight itself counts as one");
       // These test the band's edges: 70 lies past FAR and 10 lies inside NEAR. 170 lies past the
       // 144-block reach of sent(), while 120 lies within it.
       if (inSight(SuperPlaces.VOID_STAGE.m_82520_(70, 0, 0))
                               || inSight(SuperPlaces.VOID_STAGE.m_82520_(10, 0, 0))
                               || sent(SuperPlaces.VOID_STAGE.m_82520_(170, 0, 0))
                               || !sent(SuperPlaces.VOID_STAGE.m_82520_(120, 0, 0)))
                       out.add("sidelines: a seat 70 or 10 off the Tournament of Power's fight was taken as one in sight, or Zeno 170 off as sent");
       // every stand seat is given once before any is given twice, and the overflow wraps correctly
       int all = TOP_OURS.length + TOP_OTHERS.length;
               Set<Vec3> taken = new HashSet<>();
               // Vec3 compares by value. The set reaches the full size only if no coordinate
               // appears twice across both arrays.
               for (int i = 0; i < all; i++) taken.add(topStand(false, i));
               // Counting from the other side's far end, the first seat past TOP_OTHERS must be
               // TOP_OURS's last entry.
               if (taken.size() != all
                               || !topStand(true, 0).equals(new Vec3(TOP_OURS[0][0], TOP_OURS[0][1], TOP_OURS[0][2]))
                               || !topStand(false, TOP_OTHERS.length).equals(new Vec3(TOP_OURS[TOP_OURS.length - 1][0], TOP_OURS[TOP_OURS.length - 1][1], TOP_OURS[TOP_OURS.length - 1][2]))
                               || !topStand(false, all).equals(topStand(false, 0)))
                       out.add("sidelines: the Tournament of Power's stand gives one seat twice before all are taken, or overflows into the wrong end");
       if (SuperScenes.sixBench(4).contains("botamo_u6")
                               || SuperScenes.sixBench(8).contains("hit_u6")
                               || SuperScenes.sixBench(6).size() != 4
                               || SuperScenes.SIX.stream().anyMatch(r -> !ClassicScenes.crowd("x:super.take." + r)))
               out.add("sidelines: Universe Six's bench holds the fighter in the ring, or an onlooker could take the stand-in's body");
               return out;
       }

       /** The number of seated onlookers expected on each scene's first opening take. */
       static Map<String, Integer> seatedPerScene() {
               Map<String, Integer> m = new java.util.LinkedHashMap<>();
               // The count is the eight Universe 7 bench seats plus the members sixBench(n)
               // returns. For n = 6, whose bench the test in selfTest requires to hold four, that
               // is twelve.
               for (int n = 4; n <= 8; n++) m.put("dmzsparking_s3_u7vsu6:" + n, 8 + SuperScenes.sixBench(n).size());
               for (int n = 2; n <= 5; n++) m.put("dmzsparking_s5_top:" + n, 4);
               for (int n = 1; n <= 22; n++) m.put("dmzsparking_s5_top:" + TopArc.tp(n), 4);
               return m;
       }

       /**
        * Every take step that sets a figure on a named seat must name a seat
        * of its scene's own place; returns the ones that do not.
        */
       private static List<String> named(Map<String, SuperScenes.Scene> table,
               Map<String, Seat> seats) {
               List<String> out = new ArrayList<>();
              Map<String, Encounters.Site> places = SuperPlaceSites.places();
               for (SuperScenes.Scene s : table.values()) {
                   Encounters.Site site = places.get(s.quest);
                       // List.of rejects null, so every scene must carry non-null opening and
                       // closing lists.
                       for (List<SuperTakes.Take> takes : List.of(s.opening, s.closing))
                               for (SuperTakes.Take t : takes)
                                       for (SuperTakes.Step x : t.steps()) {
                                               String name = SuperTakes.seatOf(x);
                                               if (name == null) continue;
                                               Seat seat = seats.get(name);
                                               // A step is reported when its seat name is not in
                                               // the given map, when the scene's quest has no site,
                                               // or when the seat stands in another world.
                                               if (seat == null || site == null || seat.world() != site.dimension())
                                                       out.add("sidelines: " + s.quest + " sets " + x.who()
                                                                       + " on the seat " + name + " - not one of its place's");
                                       }
               }
               return out;
       }

       /** Reads every seat back from the saved templates when the server starts and reports the result. */
       @SubscribeEvent
       public static void onStarted(ServerStartedEvent event) {
               List<String> lines = new ArrayList<>();
               List<String> complaints = new ArrayList<>();
               // One cache serves all checks, so each template piece that exists is read and
               // parsed once per start.
               Map<String, Map<Long, String>> cache = new HashMap<>();
               try {
                       for (Map.Entry<String, Seat> e : SEATS.entrySet()) {
                               String verdict = seatVerdict(event.getServer(), folder(e.getValue().world()), e.getValue().at(), cache);
                               lines.add(e.getKey() + " " + verdict);
                               // Any verdict not ending in "= true" becomes a complaint, including
                               // one about a missing template.
                               if (!verdict.endsWith("= true")) complaints.add(e.getKey() + ": " + verdict);
                       }
                       // the fight itself: standing on the ring at the feet, out of it a fall below
               for (Vec3 fight : List.of(SuperPlaces.VOID_STAGE)) {
                       String verdict = seatVerdict(event.getServer(), folder(SuperPlaces.VOID), fight, cache);
               // This holds only when onRing accepts the fight's height and rejects one 8 + 1.5
               // blocks lower. Both calls pass the block level under the fight's feet.
               boolean ring = StoryRings.onRing(fight.f_82480_, (int) Math.floor(fight.f_82480_) - 1)
                               && !StoryRings.onRing(fight.f_82480_ - 8.0 - 1.5, (int) Math.floor(fight.f_82480_) - 1);
                       lines.add("top.fight " + verdict + "; ring-out below " + (fight.f_82480_ - 8.0)
                                       + ", rule 'on the ring at the feet, out a fall below' = " + ring);
                       if (!(verdict.endsWith("= true") && ring))
                               complaints.add("the Tournament of Power's fight at " + fight + ": " + verdict + ", ring-out rule " + ring);
               }
               // WaitingActor must keep every Tournament of Power seat where it is
               List<String> moved = new ArrayList<>();
               int top = 0;
               for (Map.Entry<String, Seat> e : SEATS.entrySet()) {
                       // Only seats in the void go through WaitingActor. The arena and palace
                       // seats are judged by seatVerdict alone.
                       if (e.getValue().world() != SuperPlaces.VOID) continue;
                       top++;
                       // An empty answer means WaitingActor leaves the figure on its seat.
                       String where = placed(event.getServer(), folder(e.getValue().world()), e.getValue().at(), cache);
                       if (!where.isEmpty()) { moved.add(e.getKey() + " " + where); complaints.add(e.getKey() + ": WaitingActor sets the figure " + where); }
               }
               lines.add("WaitingActor keeps " + (top - moved.size()) + " of the Tournament of Power's " + top + " seats"
                               + (moved.isEmpty() ? "" : ", moves " + moved));
               // a point over the gap before the stand's rail must be moved by WaitingActor
               Vec3 front = SEATS.get("top.ours.0").at();
               // This steps 3.5 blocks from the first own-side stand seat toward the fight on the
               // level plane, at the seat's height. Y is zeroed before normalising, so the step
               // stays level.
               boolean air = !placed(event.getServer(), folder(SuperPlaces.VOID),
                               front.m_82549_(SuperPlaces.VOID_STAGE.m_82546_(front).m_82542_(1, 0, 1).m_82541_().m_82490_(3.5)),
                               cache).isEmpty();
               if (!air) complaints.add("a seat over the gap before the stand's rail was taken as one WaitingActor keeps");
               // a point in the air above a box must not read as a seat
               if (seatVerdict(event.getServer(), folder(SuperPlaces.ARENA),
                               SEATS.get("u6.box7.0").at().m_82520_(0, 4, 0), cache).endsWith("= true"))
                       complaints.add("a seat four blocks over Beerus' bowl was read as a place");
       } catch (RuntimeException broken) {
               // one failure must not end the rest of the log; report it instead
           complaints.add("the reading threw: " + broken);
       }
       // This line runs even after the reading threw, so the lines gathered so far are always
       // logged.
       DMZSparking.LOGGER.info("[Story] Tor-3 sidelines: {}", String.join("; ", lines));
       for (String c : complaints) SelfTestReport.error("[SelfTest] sidelines: {}", c);
       // The summary is printed only when no check complained.
       if (complaints.isEmpty()) SelfTestReport.info("[SelfTest] sidelines: {} seats of Universe 6's benches and boxes, the Expo's bowls and the Tournament of Power's box and near stand stand on their templates' floors with room above - and a seat in the air is caught.", SEATS.size());
       }

       /** Whether {@code seat} lies between {@link #NEAR} and {@link #FAR} blocks from the Tournament of Power's fight. */
       static boolean inSight(Vec3 seat) {
               // Both ends of the band count as in sight.
               double d = seat.m_82554_(SuperPlaces.VOID_STAGE);
               return d >= NEAR && d <= FAR;
       }

       /** Whether {@code seat} lies within 144 blocks of the fight horizontally. */
       static boolean sent(Vec3 seat) {
               // The limit is 2 × 16 × 4.5 = 144 blocks, measured on x and z only, so height above
               // or below the fight never counts.
               return Math.hypot(seat.f_82479_ - SuperPlaces.VOID_STAGE.f_82479_,
                               seat.f_82481_ - SuperPlaces.VOID_STAGE.f_82481_) <= 2.0 * 16.0 * 4.5;
       }

       static String folder(ResourceKey<Level> world) {
               // Only the path of the world's location is used; the namespace is dropped.
               return world.m_135782_().m_135815_();
       }

    /**
        * Where WaitingActor would place a figure asked to stand on the seat:
        * empty when it keeps the seat, otherwise where it moves the figure to.
        */
       static String placed(MinecraftServer server, String folder, Vec3 seat,
                       Map<String, Map<Long, String>> cache) {
               // Math.floor rounds negatives down, unlike a cast: -62.5 gives -63.
               int x = (int) Math.floor(seat.f_82479_), z = (int) Math.floor(seat.f_82481_),
                               plane = (int) Math.floor(seat.f_82480_);
               WaitingActor.Ground g = new WaitingActor.Ground() {
                       // Everything comes from the templates, so every column is treated as
                       // loaded.
                       @Override public boolean loaded(int bx, int bz) { return true; }
                       @Override public int groundNear(int bx, int bz, int reference) {
                               // This returns MIN_VALUE when the block three above the reference
                               // is solid, treating the column as buried. Otherwise it returns the
                               // first solid block within 40 below.
                               int y = reference + 3;
                               if (!Sidelines.air(name(bx, y, bz))) return Integer.MIN_VALUE;
                               for (int yy = y; yy > y - 40; yy--) if (!Sidelines.air(name(bx, yy, bz))) return yy;
                               return Integer.MIN_VALUE;
                       }
                       @Override public boolean free(int bx, int by, int bz) { return Sidelines.air(name(bx, by, bz)); }
               @Override public boolean wet(int bx, int by, int bz) { return name(bx, by, bz).contains("water") || name(bx, by, bz).contains("lava"); }
                       @Override public int sky(int bx, int bz) {
                               // The result is one above the highest solid block between 255 and
                               // 32, or 32 when the column holds nothing.
                               for (int y = 255; y >= 32; y--) if (!Sidelines.air(name(bx, y, bz))) return y + 1;
                               return 32;
                       }
                       @Override public String block(int bx, int by, int bz) { return name(bx, by, bz); }
                       // A missing piece reads as the empty name, which air() counts as air. Here
                       // a gap in the templates looks like open space, while seatVerdict fails on
                       // the same gap.
                       private String name(int bx, int by, int bz) { String b = Sidelines.block(server, folder, bx, by, bz, cache); return b == null ? "" : b; }
               };
               int[] at = WaitingActor.search(g, x, z, plane, new WaitingActor.Stand(true, null));
               if (at == null) return "nowhere within reach - SPAWN SUSPENDED";
               // Only x and z are compared, so a figure moved only up or down counts as kept.
               return at[0] == x && at[2] == z ? "" : "to " + at[0] + " " + (at[1] + 1) + " " + at[2];
       }

       /**
        * Whether the seat has a floor within one block of its height, with two
        * free blocks above, read from the saved templates; the verdict ends in
        * {@code = true} or {@code = false}.
        */
       static String seatVerdict(MinecraftServer server, String folder, Vec3 seat,
                       Map<String, Map<Long, String>> cache) {
               int x = (int) Math.floor(seat.f_82479_), z = (int) Math.floor(seat.f_82481_),
                               y0 = (int) Math.floor(seat.f_82480_);
               Integer floor = null;
               String below = null;
               // search downward from three above the seat to forty below it
       for (int y = y0 + 3; y >= y0 - 40 && floor == null; y--) {
                       String b = block(server, folder, x, y, z, cache);
                       if (b == null) return "at " + x + " " + y + " " + z + ": no template there = false";
                       if (!air(b)) { floor = y; below = b; }
               }
               if (floor == null) return "at " + x + " " + y0 + " " + z + ": no floor 40 below = false";
               String feet = block(server, folder, x, floor + 1, z, cache);
               String head = block(server, folder, x, floor + 2, z, cache);
               // stairs, fences and walls do not count as a floor to stand on
       boolean ok = feet != null && head != null && air(feet) && air(head)
                               && !below.contains("stairs") && !below.contains("fence") && !below.contains("wall")
       && Math.abs(floor + 1 - seat.f_82480_) <= 1.0;
               // The verdict always ends in the rule's value, and callers test it with endsWith("=
               // true"). The rule needs floor + 1 within one block of the seat's Y: a seat at
               // 153.0 on a floor at 152 passes, but a floor at 150 does not.
               return "at " + x + " " + y0 + " " + z + ": below " + below + ", feet " + feet + ", head " + head
                               + ", target Y " + (floor + 1) + "; rule 'floor within one of the seat, two free' = " + ok;
       }

       private static boolean air(String name) {
               // The empty name counts as air, and that covers every position a piece leaves out.
               return name.isEmpty() || name.endsWith(":air") || name.endsWith(":cave_air") || name.endsWith(":void_air")
                               || name.endsWith(":light");
       }

       /**
        * The block name at a position, read from the saved template piece that
        * holds it (one per chunk column and 32-block slice); {@code null} when
        * that piece does not exist, empty when it holds nothing there.
        */
       private static String block(MinecraftServer server, String folder, int x, int y, int z,
                       Map<String, Map<Long, String>> cache) {
               // These lines find the chunk column and 32-block slice that hold the position.
               // Shift and floorDiv round negatives down, so each piece covers one whole range.
               // Example: (-62, 153, 16) gives cx -4, cz 1 and base 128, so the piece is
               // "c_m4_p1_y_128" and the local position is (2, 25, 0).
               int cx = x >> 4;
               int cz = z >> 4;
               int base = Math.floorDiv(y, 32) * 32;
               String name = folder + "/c_" + coord(cx) + "_" + coord(cz) + "_y_" + base;
               // computeIfAbsent stores no entry when read returns null. A missing piece is
               // therefore looked up again on every call instead of being cached.
               Map<Long, String> blocks = cache.computeIfAbsent(name, n -> read(server, n));
               // Keys are local to the piece. They match the template's own positions only if each
               // piece was saved with its origin at the chunk column's corner and the slice's
               // base.
               return blocks == null ? null
                               : blocks.getOrDefault(BlockPos.m_121882_(x - cx * 16, y - base, z - cz * 16), "");
       }

       /** The blocks of a saved template, keyed by packed position, or {@code null} if there is no such template. */
       private static Map<Long, String> read(MinecraftServer server, String name) {
               Optional<StructureTemplate> t = server.m_236738_()
                               .m_230407_(ResourceLocation.fromNamespaceAndPath("dmzsparking", name));
               // null marks a missing template, while an empty map marks one that holds no blocks.
               if (t.isEmpty()) return null;
               CompoundTag tag = t.get().m_74618_(new CompoundTag());
               // NBT type 10 is compound and 3 is int; a list stored under another type reads as
               // empty.
               ListTag palette = tag.m_128437_("palette", 10);
               ListTag blocks = tag.m_128437_("blocks", 10);
               Map<Long, String> out = new HashMap<>();
               for (int i = 0; i < blocks.size(); i++) {
                       CompoundTag b = blocks.m_128728_(i);
                       ListTag pos = b.m_128437_("pos", 3);
                       out.put(BlockPos.m_121882_(pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2)),
                                       palette.m_128728_(b.m_128451_("state")).m_128461_("Name"));
               }
               return out;
       }

       /** A chunk coordinate as used in template names: {@code p3} or {@code m3}. */
       private static String coord(int n) {
               // Zero and positive numbers take "p", negative ones take "m": 3 gives "p3", -3
               // gives "m3" and 0 gives "p0".
               return n < 0 ? "m" + -n : "p" + n;
       }

}
