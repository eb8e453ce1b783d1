/*
 * Runs the Resurrection F arc on the server side. At login, lead() reads the player's quest data
 * and classic tag, asks redirect() whether an older record is left alone, kept or begun again, and
 * marks the record with the chain version so this happens only once. At the end of a server tick,
 * every CHECK ticks of the level the code calls earth, onServerTick() collects the guest quests
 * that are accepted but not completed and spawns the matching Visitor figures at Capsule
 * Corporation, sending the others away through goes(). table() stages the scenes through a
 * supplied factory, while TABLE and ENDS hold the expected casts and endings that scenes() and
 * selfTest() compare against, returning problems as strings.
 */
package com.nornelio.dmzsparking.story;

import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Resurrection F in Saga 2: moves old records onto the new quest chain, keeps the guests
 * at Capsule Corporation standing while their quests are open, and checks the arc's scenes.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class RofArc {

    /**
     * Quest ids are built as SAGA + ":" + number, for example "dmzsparking_s2_rof:9". Every
     * lookup, check and reset in this class relies on that form.
     */
    static final String SAGA = "dmzsparking_s2_rof";
    /** the saga id the older chain ran under */
    static final String OLD_SAGA = "rof_saga";

    // the talk with Jaco at Capsule Corporation
    static final int TALK = 2;
    // the last fought quest of the arc
    static final int MAIN_END = 8;
    // the buffet with Beerus and Whis
    static final int BUFFET = 9;

    // npc ids of the guests at Capsule Corporation
    static final String JACO = "dmzsparking_cc_jaco";
    static final String BEERUS = "dmzsparking_cc_beerus";
    static final String WHIS = "dmzsparking_cc_whis";
    // the key in the classic data telling which chain version a record was led onto
    static final String CHAIN = "superRofKette";
    /**
     * A record whose CHAIN value is at least 2 counts as already looked at. lead() raises any
     * lower value to 2.
     */
    static final int NEW_CHAIN = 2;

    /** one guest: the quest it waits for, its entity and model, its spot, and how it comes and goes */
    record Visitor(String role, int quest, String type, String model, String npcId,
                   Vec3 spot, Regie.Arrival arrival, Regie.Exit exit) {
    }

    /**
     * The order matters: selfTest takes get(0) as Jaco. Beerus and Whis share BUFFET, so they are
     * wanted and spawned together.
     */
    static final List<Visitor> VISITORS = List.of(
            new Visitor("jaco", TALK, "dragonminez:quest_npc", "dmzsparking_jaco", JACO,
                    new Vec3(419.5, 7, 281.5), Regie.Arrival.PRESENT, Regie.Exit.STAYS),
            new Visitor("beerus", BUFFET, "dragonminez:quest_npc", "dmzsparking_beerus", BEERUS,
                    new Vec3(424.5, 14, 323.5), Regie.Arrival.APPEARS, Regie.Exit.FLIES_OFF),
            new Visitor("whis", BUFFET, "dragonminez:quest_npc", "dmzsparking_whis", WHIS,
                    new Vec3(424.5, 14, 327.5), Regie.Arrival.APPEARS, Regie.Exit.FLIES_OFF));

    /**
     * onServerTick acts only when earth's game time is a multiple of 40. For example, time 80 runs
     * a check and 81 does not.
     */
    static final int CHECK = 40; // ticks between guest checks

    /**
     * Only static members are used; no instance is ever made.
     */
    private RofArc() {
    }

    /** what happens to a record of the old chain */
    enum Redirect {NONE, KEEP, RESTART}

    /**
     * Already looked at, or with no quest of the arc at all - untouched. Every quest up to
     * the main end done - kept. Otherwise begun again at quest 1 of the new chain.
     */
    static Redirect redirect(boolean looked, java.util.function.IntPredicate done,
                              boolean presentTheOldArc) {
        // Being looked at wins over everything else, so even a finished record that is already
        // marked yields NONE.
        if (looked || !presentTheOldArc) return Redirect.NONE;
        // Quests 1 through MAIN_END (8) are tested in order, and the first one not done gives
        // RESTART. For example, done = n <= 1 fails at n = 2. The buffet (9) is never tested, so a
        // record with 1-8 done and 9 open is KEEP.
        for (int n = 1; n <= MAIN_END; n++) {
            if (!done.test(n)) return Redirect.RESTART;
        }
        return Redirect.KEEP;
    }

    /** a guest stands only while its own quest is open */
    static boolean wanted(Visitor v, java.util.Set<Integer> open) {
        // Matching is by quest number only, so an open set {9} wants both Beerus and Whis, and an
        // empty set wants nobody.
        return open.contains(v.quest());
    }

    /**
     * For example "rof:cc.jaco". The key finds, spawns and removes the one figure of each guest,
     * so roles must be unique, which selfTest checks.
     */
    static String key(Visitor v) {
        return "rof:cc." + v.role();
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players are led; anything else logging in is ignored.
        if (event.getEntity() instanceof ServerPlayer player) lead(player);
    }

    /**
     * Leads a record of the old chain onto the new one: a finished one is kept, any other
     * is reset and begins again at quest 1.
     */
    static void lead(ServerPlayer player) {
        // Without stats nothing happens, not even the CHAIN mark, so the same record is tried
        // again at the next login.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) return;
        var pqd = data.getPlayerQuestData();
        net.minecraft.nbt.CompoundTag classic = ClassicScenes.classic(player);
        // Records that carry no id under either prefix give presentTheOldArc false and stay
        // untouched.
        boolean any = pqd.getKnownQuestIds().stream()
                .anyMatch(id -> id.startsWith(SAGA + ":") || id.startsWith(OLD_SAGA + ":"));
        // A quest counts as done when it is completed under either the new or the old saga id.
        Redirect r = redirect(classic.m_128451_(CHAIN) >= NEW_CHAIN,
                n -> pqd.isQuestCompleted(SAGA + ":" + n)
                        || pqd.isQuestCompleted(OLD_SAGA + ":" + n), any);
        // The mark is written before the early return, so NONE and KEEP records are also marked,
        // and later logins find them already looked at.
        if (classic.m_128451_(CHAIN) < NEW_CHAIN) classic.m_128405_(CHAIN, NEW_CHAIN);
        if (r != Redirect.RESTART) {
            if (r == Redirect.KEEP) DMZSparking.LOGGER.info(
                    "[Story] {} finished the 1.5.0 Resurrection F chain - kept as done, the buffet (quest 9) is open.",
                    player.m_36316_().getName());
            return;
        }
        // The sorted snapshot is taken before the reset, and only the log line below uses it.
        java.util.List<String> before = new java.util.ArrayList<>(pqd.getKnownQuestIds().stream()
                .filter(id -> id.startsWith(SAGA + ":") || id.startsWith(OLD_SAGA + ":"))
                .sorted().toList());
        // Both sagas are reset so no half of the old chain survives next to the new one.
        pqd.resetSaga(SAGA);
        pqd.resetSaga(OLD_SAGA);
        classic.m_128473_("superTold.rof");
        net.minecraft.nbt.CompoundTag credited = classic.m_128469_("credited");
        // The keys are copied into a list first, because the loop changes credited while it walks
        // them.
        for (String k : new java.util.ArrayList<>(credited.m_128431_())) {
            if (k.startsWith(SAGA + ":") || k.startsWith(OLD_SAGA + ":")) credited.m_128473_(k);
        }
        // An active quest of either saga is cleared, so the player is not left holding a quest the
        // reset just removed.
        String held = StoryState.activeQuest(player);
        if (held.startsWith(SAGA + ":") || held.startsWith(OLD_SAGA + ":")) StoryState.clear(player);
        // The reset stats are sent to the player and to those tracking them, so their clients see
        // the new state.
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        DMZSparking.LOGGER.info(
                "[Story] {} stood in the 1.5.0 Resurrection F chain ({}) - the arc begins again at quest 1 of the new one.",
                player.m_36316_().getName(), before);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // A tick event fires in two phases; acting only in END runs the body once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no running server, earth stays null and the next line returns.
        ServerLevel earth = server == null ? null : server.m_129880_(Level.f_46428_);
        if (earth == null || earth.m_46467_() % CHECK != 0L) return;
        // which guest quests are open, and a player on Earth who holds one
        java.util.Set<Integer> open = new java.util.HashSet<>();
        ServerPlayer near = null;
        // near ends up as the last player on earth holding an open guest quest, since later
        // players overwrite it.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
            if (data == null) continue;
            var pqd = data.getPlayerQuestData();
            for (int q : new int[]{TALK, BUFFET}) {
                String k = SAGA + ":" + q;
                // Only accepted and not yet completed quests count, so finishing quest 2 ends
                // Jaco's wait.
                if (pqd.isQuestAccepted(k) && !pqd.isQuestCompleted(k)) {
                    open.add(q);
                    // Players on other levels still add to open but cannot be near. If no holder
                    // is on earth, every guest is sent away.
                    if (p.m_9236_() == earth) near = p;
                }
            }
        }
        for (Visitor v : VISITORS) {
            String key = key(v);
            Entity e = ClassicScenes.figure(earth, key);
            // With no open quest or no holder on earth, any standing guest leaves and nothing is
            // spawned.
            if (open.isEmpty() || near == null) {
                if (e != null) goes(earth, v, e);
                continue;
            }
            // The spot comes from the West City template placed relative to near, with the
            // visitor's own Vec3 as its point.
            Vec3 at = Encounters.template(Level.f_46428_,
                    Encounters.WEST_CITY, "dmzsparking:west_city", v.spot(),
                    "Capsule Corporation", false).spot(earth, near);
            // A null spot ends the whole check, leaving the remaining visitors as they are until
            // the next check in 40 ticks.
            if (at == null) return;
            // A guest whose own quest is not open leaves. For example, with open = {2}, Jaco stays
            // while Beerus and Whis go.
            if (!wanted(v, open)) {
                if (e != null) goes(earth, v, e);
                continue;
            }
            // A figure is spawned only when none stands under its key, so repeated checks do not
            // double it. The id, model and texture are set only if the result is a QuestNPCEntity,
            // and the model name serves as the texture too.
            if (e == null && ClassicScenes.spawnFigure(earth, v.type(), at,
                    near.m_20182_(), -1, key, false) instanceof QuestNPCEntity npc) {
                npc.setNpcId(v.npcId());
                npc.setNpcModel(v.model());
                npc.setNpcTexture(v.model());
                // Jaco, being PRESENT, appears without the teleport effect.
                if (v.arrival() == Regie.Arrival.APPEARS) SceneFx.teleportIn(earth, npc);
            }
        }
    }

    /**
     * A guest leaves by its exit when a player within 64 blocks can see it and no scene is
     * showing to that player; with nobody near it is simply removed.
     */
    private static void goes(ServerLevel earth, Visitor v, Entity standing) {
        // Picks the player on earth with the smallest squared distance to the guest.
        ServerPlayer viewer = null;
        for (ServerPlayer p : earth.m_6907_()) {
            if (viewer == null || p.m_20280_(standing) < viewer.m_20280_(standing)) {
                viewer = p;
            }
        }
        String key = key(v);
        // With nobody on earth, or the nearest player more than 64 blocks away, the figure is
        // removed at once.
        if (viewer == null || viewer.m_20270_(standing) > 64.0) {
            ClassicScenes.removeFigure(earth, key, false);
        } else if (!ClassicScenes.showing(SuperScenes.show(viewer))) {
            // Jaco's STAYS exit goes through staysHere with the viewer; the others leave toward
            // the viewer's position.
            if (v.exit() == Regie.Exit.STAYS) {
                ClassicScenes.staysHere(earth, key, viewer.m_20148_());
            } else {
                ClassicScenes.exit(earth, key, v.exit(), viewer.m_20182_());
            }
        }
    }

    /**
     * The arc's scenes, cast by TABLE and ended by ENDS; the talks (2 and 9) stage nothing. The
     * language file holds none of this arc's lines; those its check asks for (the talks' and Ginyu's
     * half) are bracketed placeholders that name them.
     */
    static void table(java.util.function.BiFunction<Integer, Integer, SuperScenes.Scene> at) {
        // Local aliases keep the long cast lines short.
        Regie.Arrival present = Regie.Arrival.PRESENT, lands = Regie.Arrival.LANDS;
        Regie.Exit stays = Regie.Exit.STAYS, down = Regie.Exit.STAYS_DOWN, next = Regie.Exit.NEXT_SCENE,
                perishes = Regie.Exit.PERISHES;
        // Each scene is fetched by (1, quest number) and ends with its own ENDS entry, so the
        // ending and ENDS agree by construction. The cast must match TABLE row 1 exactly.
        at.apply(1, 1)
                .waits().end(ENDS.get(1))
                .cast("foe:saga_friezasoldier01", present, down)
                .cast("foe:saga_friezasoldier02", present, down)
                .cast("foe:saga_friezasoldier03", present, down)
                .cast("pilaf", Regie.Arrival.WALKS_IN, stays)
                .cast("mai", Regie.Arrival.WALKS_IN, stays)
                .cast("shu", Regie.Arrival.WALKS_IN, stays)
                .cast("sorbet", Regie.Arrival.POD, Regie.Exit.FLIES_OFF)
                .cast("shenron", Regie.Arrival.APPEARS, Regie.Exit.TELEPORTS_OFF)
                .opening(SuperScenes.sevenTakes(SuperTakes.set("foe:saga_friezasoldier01", 0, 0),
                        SuperTakes.set("foe:saga_friezasoldier02", -2, -1),
                        SuperTakes.set("foe:saga_friezasoldier03", 2, -1)));
        // A talk gets only an after line. scenes() reports a talk with an empty after, a cast or
        // an opening.
        at.apply(1, TALK).after("", "[Resurrection F 2, after - line 1]");
        // Every cast line here must have a matching TABLE row 3, and any figure added without a
        // row is reported.
        at.apply(1, 3)
                .waits().end(ENDS.get(3))
                .allies("krillin", "tien_super", "roshi_super", "piccolo", "gohan_super")
                .cast("krillin", lands, stays)
                .cast("tien_super", lands, stays)
                .cast("roshi_super", lands, stays)
                .cast("piccolo", lands, stays)
                .cast("gohan_super", lands, stays)
                .cast("foe:saga_friezasoldier01", lands, down)
                .cast("foe:saga_friezasoldier02", lands, down)
                .cast("foe:saga_friezasoldier03", lands, down)
                .opening(SuperScenes.sevenTakes(SuperTakes.setHigh("foe:saga_friezasoldier01", 0, 0, 12),
                                SuperTakes.setHigh("foe:saga_friezasoldier02", -2, -1, 12),
                                SuperTakes.setHigh("foe:saga_friezasoldier03", 2, -1, 12),
                                SuperTakes.fly("foe:saga_friezasoldier01", 0, 0, 0),
                                SuperTakes.fly("foe:saga_friezasoldier02", -2, -1, 0),
                                SuperTakes.fly("foe:saga_friezasoldier03", 2, -1, 0)));
        // Tagoma ends Shisami.
        at.apply(1, 4)
                .waits().end(ENDS.get(4)).allies("gohan_super", "piccolo").rivals("tagoma").finisher("tagoma")
                .cast("gohan_super", present, stays)
                .cast("piccolo", present, stays)
                .cast("foe:saga_rof_shisami", lands, perishes)
                .cast("tagoma", lands, next)
                .opening(SuperScenes.sevenTakes(SuperTakes.setHigh("foe:saga_rof_shisami", 0, 0, 12),
                        SuperTakes.fly("foe:saga_rof_shisami", 0, 0, 0)));
        // Goku, Vegeta and Whis come together at Ginyu's half; Vegeta ends him.
        at.apply(1, 5)
                .waits().end(ENDS.get(5)).allies("piccolo", "gotenks", "goku_whis", "vegeta_whis")
                .rivals("whis", "tagoma").joins("goku_whis", "vegeta_whis", "whis").finisher("vegeta_whis")
                .half("", "[Resurrection F 5, half - line 1]")
                .cast("tagoma", present, next)
                .cast("foe:saga_rof_tagoma", present, perishes)
                .cast("frog", present, stays)
                .cast("piccolo", present, stays)
                .cast("gotenks", lands, Regie.Exit.FLIES_OFF)
                .cast("goku_whis", lands, stays)
                .cast("vegeta_whis", lands, stays)
                .cast("whis", lands, stays)
                .opening(SuperScenes.sevenTakes(SuperTakes.set("foe:saga_rof_tagoma", 0, 0)));
        // Gohan turns Super Saiyan at three quarters; Piccolo falls at half.
        at.apply(1, 6)
                .waits().end(ENDS.get(6)).allies("gohan_super", "piccolo").fighter("gohan_super")
                .fallsAtHalf("piccolo").rivals("whis")
                .turn(0.75, "gohan_ssj", false)
                .cast("foe:saga_frieza_base", lands, next)
                .cast("gohan_super", present, next)
                .cast("gohan_ssj", present, stays)
                .cast("piccolo", present, down)
                .cast("goku_whis", present, stays)
                .cast("vegeta_whis", present, stays)
                .cast("whis", present, stays)
                .opening(SuperScenes.sevenTakes(SuperTakes.setHigh("foe:saga_frieza_base", 0, 0, 12),
                        SuperTakes.fly("foe:saga_frieza_base", 0, 0, 0)));
        // The opening swaps the base form to the first form, and the closing swaps that to Golden
        // Frieza, which is why all three are cast.
        at.apply(1, 7)
                .waits().end(ENDS.get(7)).allies("goku_whis", "vegeta_whis").rivals("whis")
                .cast("foe:saga_frieza_base", lands, next)
                .cast("foe:saga_frieza_fp", present, next)
                .cast("foe:saga_rof_golden_frieza", present, next)
                .cast("goku_whis", present, next)
                .cast("vegeta_whis", present, next)
                .cast("gohan_ssj", present, stays)
                .cast("whis", present, stays)
                .opening(SuperScenes.sevenTakes(SuperTakes.setHigh("foe:saga_frieza_base", 0, 0, 12),
                        SuperTakes.fly("foe:saga_frieza_base", 0, 0, 0),
                        SuperTakes.swap("foe:saga_frieza_base", "foe:saga_frieza_fp")))
                .closing(SuperTakes.take(SuperTakes.says(),
                        SuperTakes.swap("foe:saga_frieza_fp", "foe:saga_rof_golden_frieza")));
        // Goku and Vegeta turn Blue on their own bodies; Goku's Kamehameha ends Golden Frieza, and
        // Champa and Vados come after him.
        at.apply(1, MAIN_END)
                .waits().end(ENDS.get(MAIN_END)).allies("goku_ssb", "vegeta_ssb").rivals("whis", "beerus")
                .cast("foe:saga_rof_golden_frieza", present, perishes)
                .cast("goku_whis", present, next)
                .cast("vegeta_whis", present, next)
                .cast("goku_ssb", present, stays)
                .cast("vegeta_ssb", present, stays)
                .cast("whis", present, stays)
                .cast("beerus", Regie.Arrival.APPEARS, stays)
                .cast("champa_super", Regie.Arrival.APPEARS, Regie.Exit.FLIES_OFF)
                .cast("vados_super", Regie.Arrival.APPEARS, Regie.Exit.FLIES_OFF)
                .opening(SuperScenes.sevenTakes(SuperTakes.set("foe:saga_rof_golden_frieza", 0, 0),
                        SuperTakes.set("goku_whis", -1.5, 6), SuperTakes.set("vegeta_whis", 1.5, 6),
                        SuperTakes.swap("goku_whis", "goku_ssb"), SuperTakes.swap("vegeta_whis", "vegeta_ssb")))
                .closing(SuperTakes.take(SuperTakes.says(), SuperTakes.fx(SuperTakes.Fx.BEAM, "goku_ssb")),
                        SuperTakes.take(SuperTakes.says(), SuperTakes.perish("foe:saga_rof_golden_frieza")),
                        SuperTakes.take(SuperTakes.says(), SuperTakes.set("beerus", 3, -6)),
                        SuperTakes.take(SuperTakes.says(), SuperTakes.set("champa_super", -3, -8),
                                SuperTakes.set("vados_super", -4.5, -9)));
        // The buffet talk ends the arc's scene list; the guests for it come from VISITORS, not
        // from a cast.
        at.apply(1, BUFFET).after("", "[Resurrection F 9, after - line 1]");
    }

    /** for every fought quest: each figure of its cast as "id arrival exit" */
    static final java.util.Map<Integer, List<String>> TABLE = java.util.Map.of(
            1, List.of("foe:saga_friezasoldier01 PRESENT STAYS_DOWN",
                    "foe:saga_friezasoldier02 PRESENT STAYS_DOWN",
                    "foe:saga_friezasoldier03 PRESENT STAYS_DOWN",
                    "pilaf WALKS_IN STAYS", "mai WALKS_IN STAYS", "shu WALKS_IN STAYS",
                    "sorbet POD FLIES_OFF", "shenron APPEARS TELEPORTS_OFF"),
            3, List.of("krillin LANDS STAYS", "tien_super LANDS STAYS",
                    "roshi_super LANDS STAYS", "piccolo LANDS STAYS", "gohan_super LANDS STAYS",
                    "foe:saga_friezasoldier01 LANDS STAYS_DOWN",
                    "foe:saga_friezasoldier02 LANDS STAYS_DOWN",
                    "foe:saga_friezasoldier03 LANDS STAYS_DOWN"),
            4, List.of("gohan_super PRESENT STAYS", "piccolo PRESENT STAYS",
                    "foe:saga_rof_shisami LANDS PERISHES", "tagoma LANDS NEXT_SCENE"),
            5, List.of("tagoma PRESENT NEXT_SCENE", "foe:saga_rof_tagoma PRESENT PERISHES",
                    "frog PRESENT STAYS", "piccolo PRESENT STAYS", "gotenks LANDS FLIES_OFF",
                    "goku_whis LANDS STAYS", "vegeta_whis LANDS STAYS", "whis LANDS STAYS"),
            6, List.of("foe:saga_frieza_base LANDS NEXT_SCENE",
                    "gohan_super PRESENT NEXT_SCENE", "gohan_ssj PRESENT STAYS",
                    "piccolo PRESENT STAYS_DOWN", "goku_whis PRESENT STAYS",
                    "vegeta_whis PRESENT STAYS", "whis PRESENT STAYS"),
            7, List.of("foe:saga_frieza_base LANDS NEXT_SCENE",
                    "foe:saga_frieza_fp PRESENT NEXT_SCENE", "foe:saga_rof_golden_frieza PRESENT NEXT_SCENE",
                    "goku_whis PRESENT NEXT_SCENE", "vegeta_whis PRESENT NEXT_SCENE", "gohan_ssj PRESENT STAYS",
                    "whis PRESENT STAYS"),
            8, List.of("foe:saga_rof_golden_frieza PRESENT PERISHES",
                    "goku_whis PRESENT NEXT_SCENE", "vegeta_whis PRESENT NEXT_SCENE",
                    "goku_ssb PRESENT STAYS", "vegeta_ssb PRESENT STAYS",
                    "whis PRESENT STAYS", "beerus APPEARS STAYS",
                    "champa_super APPEARS FLIES_OFF", "vados_super APPEARS FLIES_OFF"));

    /** how each fought quest ends; quests not named here are talks */
    static final java.util.Map<Integer, ClassicEnds.End> ENDS = java.util.Map.of(
            1, ClassicEnds.End.KNOCKOUT,
            3, ClassicEnds.End.KNOCKOUT,
            4, ClassicEnds.End.FELLED_BY_OTHER,
            5, ClassicEnds.End.FELLED_BY_OTHER,
            6, ClassicEnds.End.RETREATS,
            7, ClassicEnds.End.TRANSFORMATION_ENDS,
            8, ClassicEnds.End.FELLED_BY_OTHER);

    /** checks the arc's scenes against TABLE and ENDS; returns the problems found */
    static java.util.List<String> scenes(java.util.Map<String, SuperScenes.Scene> table) {
        // Collects one readable line per problem, so an empty list means every check passed.
        java.util.List<String> out = new java.util.ArrayList<>();
        // The arc's quest count is read from SIZES[1], which selfTest expects to be 9.
        for (int n = 1; n <= SuperScenes.SIZES[1]; n++) {
            SuperScenes.Scene s = table.get(SAGA + ":" + n);
            // A missing scene is reported and its other checks are skipped.
            if (s == null) { out.add("rof: quest " + n + " has no scene"); continue; }
            // talks stage nothing
            if (!ENDS.containsKey(n)) {
                // A quest absent from ENDS is treated as a talk and must stage nothing and say
                // something.
                if (s.staged() || s.after.isEmpty() || !s.cast.isEmpty() || !s.opening.isEmpty())
                    out.add("rof: the talk " + n + " stages a fight or figures, or says nothing");
                continue;
            }
            // The two End constants are compared by identity, which is how enum values compare.
            if (s.end != ENDS.get(n))
                out.add("rof: quest " + n + " ends " + s.end + ", the table says "
                        + ENDS.get(n));
            if (!s.waits || !SuperTakes.standIns(s)
                    || SuperTakes.waitingFoe(s) == null) {
                out.add("rof: quest " + n + " does not play its scene on arrival and then "
                        + "wait for the click on its enemy");
            }
            java.util.Set<String> rows = new java.util.HashSet<>();
            for (String row : TABLE.get(n)) {
                // Each row splits on single spaces into id, arrival and exit, which are compared
                // by enum name. For example, "tagoma LANDS NEXT_SCENE" needs arrival LANDS and
                // exit NEXT_SCENE.
                String[] r = row.split(" ");
                rows.add(r[0]);
                Regie.Part p = s.cast.get(r[0]);
                if (p == null || !p.arrival().name().equals(r[1])
                        || !p.exit().name().equals(r[2])) {
                    out.add("rof: quest " + n + "'s " + r[0] + " is "
                            + (p == null ? "not cast" : p.arrival() + " " + p.exit())
                            + ", the table says " + r[1] + " " + r[2]);
                }
            }
            // every cast figure must be named in the table
            for (String c : s.cast.keySet()) {
                // This runs in the reverse direction: a figure cast but absent from the row is
                // reported too.
                if (!rows.contains(c))
                    out.add("rof: quest " + n + " casts " + c
                            + ", whom its table row does not name");
            }
            // The general cast rules add their own problems, labelled by quest.
            out.addAll(SuperScenes.castRules(s, "Resurrection F " + n));
            // the opening should take 20-60 s
            long ticks = SuperTakes.estimate(s.opening);
            // Ticks run at 20 per second, so 400 to 1200 ticks is 20 to 60 s. The message divides
            // as integers, so 1250 ticks reads "62 s".
            if (ticks < 400L || ticks > 1200L) out.add("rof: quest " + n + "'s scene takes "
                    + (ticks / 20) + " s - not about 20-60 s");
        }
        SuperScenes.Scene shisami = table.get(SAGA + ":4");
        SuperScenes.Scene ginyu = table.get(SAGA + ":5");
        SuperScenes.Scene golden = table.get(SAGA + ":8");
        // All three finishers share one message; a missing scene counts as failing.
        if (shisami == null || !"tagoma".equals(shisami.finisher)
                || ginyu == null || !"vegeta_whis".equals(ginyu.finisher)
                || golden == null || golden.closing.stream().noneMatch(t -> t.cues().stream()
                        .anyMatch(c -> c.fx() == SuperTakes.Fx.BEAM && "goku_ssb".equals(c.at()))))
            out.add("rof: Shisami, Ginyu or Golden Frieza is not ended by Tagoma, Vegeta or "
                    + "Goku's Kamehameha");
        // Goku, Vegeta and Whis must all be among the joiners in any order, and the half must not
        // be empty.
        if (ginyu == null || !ginyu.joins.containsAll(java.util.List.of(
                        "goku_whis", "vegeta_whis", "whis")) || ginyu.half.isEmpty())
            out.add("rof: Goku and Vegeta do not come together with Whis at Ginyu's half");
        // from quest 6 on Goku and Vegeta are already there
        for (int n = 6; n <= 8; n++) {
            SuperScenes.Scene s = table.get(SAGA + ":" + n);
            // The regex matches ids beginning with goku_ or vegeta_, for example goku_ssb, and any
            // of them arriving other than PRESENT is reported. Missing scenes are skipped here
            // because the loop above already reported them.
            if (s != null && s.cast.entrySet().stream().anyMatch(e -> e.getKey().matches("(goku|vegeta)_.*")
                    && e.getValue().arrival() != Regie.Arrival.PRESENT))
                out.add("rof: Goku or Vegeta arrives a second time at quest " + n);
        }
        SuperScenes.Scene gohan = table.get(SAGA + ":6");
        // Only the first turn is checked, and 0.75 is compared exactly. Piccolo must also be posed
        // DOWN at the fall beat.
        if (gohan == null || gohan.turns.isEmpty() || gohan.turns.get(0).at() != 0.75
                || !"gohan_ssj".equals(gohan.turns.get(0).form())
                || !"piccolo".equals(gohan.fallsAtHalf)
                || SuperScenes.pose(gohan, SuperScenes.fallBeat(gohan), "piccolo")
                        != SuperScenes.Pose.DOWN)
            out.add("rof: Gohan does not turn Super Saiyan at three quarters, or Piccolo "
                    + "does not fall at half");
        SuperScenes.Scene blue = golden;
        // Swaps are rendered as "who>other" strings, so containsAll accepts them in any order and
        // among other swaps.
        boolean swaps = blue != null && blue.opening.stream()
                .flatMap(t -> t.steps().stream())
                .filter(x -> x.what() == SuperTakes.Do.SWAP)
                .map(x -> x.who() + ">" + x.other()).toList()
                .containsAll(java.util.List.of(
                        "goku_whis>goku_ssb", "vegeta_whis>vegeta_ssb"));
        // When blue is null, swaps is false and the check stops before reading blue.closing.
        if (!swaps || blue.closing.stream()
                .noneMatch(t -> t.steps().stream()
                        .anyMatch(x -> "champa_super".equals(x.who())
                                && x.what() == SuperTakes.Do.SET)))
            out.add("rof: Goku and Vegeta do not turn Blue on their own bodies, or Champa "
                    + "and Vados do not come after Golden Frieza");
        // Checks the entity type mapped to "frog", and that the Sorbet ship makes no crater.
        if (!"dragonminez:ginyu_frog".equals(SuperScenes.TYPE.get("frog"))
                || Regie.crater(Regie.Craft.SORBET_SHIP))
            out.add("rof: the Ginyu frog is not DragonMineZ' entity, or a ship leaves a crater");
        return out;
    }

    /** runs the scene checks and tests the redirect, the guests and the quest files */
    static java.util.List<String> selfTest() {
        // Starts from the problems of the real scenes and adds the self-checks below.
        java.util.List<String> out = new java.util.ArrayList<>(scenes(SuperScenes.SCENES));
        // a cast that differs from its table row must be caught
        java.util.Map<String, SuperScenes.Scene> mutant = new java.util.HashMap<>(SuperScenes.SCENES);
        // Recasts Gotenks in quest 5 as LANDS STAYS instead of FLIES_OFF and puts the copy under
        // that quest's key.
        SuperScenes.Scene five = mutant.get(SAGA + ":5").copy();
        five.cast("gotenks", Regie.Arrival.LANDS, Regie.Exit.STAYS);
        mutant.put(five.quest, five);
        // The mutant must yield more problems than the real table, or the cast comparison is not
        // working.
        if (scenes(mutant).size() <= scenes(SuperScenes.SCENES).size())
            out.add("rof: a figure ending otherwise than its table row was not caught");
        // The expected nine quest numbers skip 3 and 10, as the message names.
        if (SuperScenes.SIZES[1] != 9)
            out.add("rof: " + SuperScenes.SIZES[1] + " quests, expected 9 (F1, F2, F4-F9, F11)");
        // Six cases cover an untouched record, restarts after one or no quests done, a kept
        // finished record, and two looked-at ones staying NONE.
        if (redirect(false, n -> false, false) != Redirect.NONE
                || redirect(false, n -> n <= 1, true) != Redirect.RESTART
                || redirect(false, n -> false, true) != Redirect.RESTART
                || redirect(false, n -> n <= MAIN_END, true) != Redirect.KEEP
                || redirect(true, n -> n <= 1, true) != Redirect.NONE
                || redirect(true, n -> false, true) != Redirect.NONE)
            out.add("rof: an old record is not led onto the new chain (begun again, "
                    + "kept when finished), or a looked-at one is moved twice");
        java.util.Set<String> roles = new java.util.HashSet<>();
        for (Visitor v : VISITORS) {
            // Each role must be new to the set, wait for TALK or BUFFET, be a quest_npc and carry
            // an npc id.
            if (!roles.add(v.role()) || (v.quest() != TALK && v.quest() != BUFFET)
                    || !"dragonminez:quest_npc".equals(v.type()) || v.npcId() == null)
                out.add("rof: the visitor " + v.role()
                        + " is doubled, waits for no quest of ours, or is a figure no goal needs");
        }
        // a guest stands only while its own quest is open
        Visitor jaco = VISITORS.get(0);
        // Jaco must stand only for TALK, not for BUFFET, and not when nothing is open.
        if (!wanted(jaco, java.util.Set.of(TALK)) || wanted(jaco, java.util.Set.of(BUFFET))
                || wanted(jaco, java.util.Set.of()))
            out.add("rof: a visitor stands without its quest open");
        // the quest files must name the npcs that wait at Capsule Corporation
        if (!JACO.equals(npcOf("02_jacos_warning", 0))
                || !BEERUS.equals(npcOf("09_a_buffet_for_the_gods", 0))
                || !WHIS.equals(npcOf("09_a_buffet_for_the_gods", 2)))
            out.add("rof: the quest files name other npcs than the ones waiting at Capsule Corporation");
        return out;
    }

    /** the npc id a quest file names at one objective, or null */
    private static String npcOf(String stem, int objective) {
        // For example, stem "02_jacos_warning" reads
        // "/dmzsparking/quests/saga_rof/02_jacos_warning.json". The objective index counts from 0,
        // so Whis is at index 2 in the buffet file.
        try (java.io.InputStream in = RofArc.class.getResourceAsStream(
                "/dmzsparking/quests/saga_rof/" + stem + ".json")) {
            // A missing file yields null, which fails the equals test in selfTest and is reported
            // there.
            if (in == null) return null;
            com.google.gson.JsonObject q = com.google.gson.JsonParser.parseReader(
                    new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
            com.google.gson.JsonObject o = q.getAsJsonArray("objectives").get(objective).getAsJsonObject();
            // An objective without npcId also gives null.
            return o.has("npcId") ? o.get("npcId").getAsString() : null;
        } catch (Exception unreadable) {
            // Bad JSON, a missing objectives array or an index out of range all fall here and give
            // null, the same as a missing file.
            return null;
        }
    }
}
