package com.nornelio.dmzsparking.story;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.world.structure.helper.DMZStructures;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The GT saga's direction in the Super engine: the GT bodies, the sites of the quests met on the
 * planets of the Black Star Dragon Ball hunt and on Earth, which GT quest a player is in, Pilaf's
 * wish at the Lookout, the lines at a GT enemy's fall, the hand-over of a possessed body and the
 * Hell fights' sites. The GT scenes themselves sit in the Super table under "gt_saga:".
 */
public final class GtRegie {
    private GtRegie() {}

    /** Prefix of every GT quest id; it must equal the saga's entry in SuperScenes.SAGAS. */
    static final String SAGA = GtScenes.SAGA;
    /** The GT saga's quests in the Super engine. */
    static final int QUESTS = GtScenes.LAST;

    static int index() { return SuperScenes.SAGAS.indexOf(SAGA); }

    /** The GT roles and the bodies that give them a figure; merged into SuperScenes.TYPE. */
    static final Map<String, String> TYPES = Map.ofEntries(
            Map.entry("goku_gt", "dragonminez:saga_goku_gt"),
            Map.entry("goku_gt_ssj", "dragonminez:saga_goku_gt_ssj"),
            Map.entry("goku_gt_ssj3", "dragonminez:saga_goku_gt_ssj3"),
            Map.entry("goku_gt_ssj4", "dragonminez:saga_goku_gt_ssj4"),
            Map.entry("trunks_gt", "dragonminez:saga_trunks_gt"),
            Map.entry("trunks_gt_ssj", "dragonminez:saga_trunks_gt_ssj"),
            Map.entry("goten_gt", "dragonminez:saga_goten_gt"),
            Map.entry("goten_gt_ssj", "dragonminez:saga_goten_gt_ssj"),
            Map.entry("vegeta_gt", "dragonminez:saga_vegeta_gt"),
            Map.entry("a18_gt", "dragonminez:saga_a18_gt"),
            Map.entry("bulma_gt", "dmzsparking:saga_bulma_gt"),
            Map.entry("pilaf_gt", "dmzsparking:saga_cl_pilaf"),
            Map.entry("oldkai_gt", "dragonminez:master_oldkai"));

    /**
     * The possessed and changed bodies of the GT foes: a figure of the same person in a GT body
     * hands its place over to them (Baby in Goten, Trunks and Vegeta; Super 17 from 17).
     */
    static final Set<String> POSSESSED = Set.of(
            "saga_goten_gt_baby", "saga_trunks_gt_baby", "saga_baby_vegeta", "saga_super_baby_vegeta",
            "saga_super_baby_vegeta2", "saga_baby_golden_ozaru", "saga_super_17");

    /** The Hell fights; their sites come from HellBattlefield. */
    static final List<String> HELL = List.of(SAGA + 23, SAGA + 24, SAGA + 25);

    /**
     * Pilaf's wish: how near the Lookout's floor (the Saiyan scenes' site there) the player must
     * come for the gang to make it.
     */
    static final double WISH_REACH = 24.0D;

    // === the scenes =================================================================

    /**
     * The GT scenes, one per quest, each ending as GtScenes says (none where DragonMineZ ends the
     * fight itself). No line is set - the language file holds none of this saga's lines.
     */
    static void table(java.util.function.BiFunction<Integer, Integer, SuperScenes.Scene> at) {
        for (int n = 1; n <= QUESTS; n++) {
            at.apply(index(), n).end(GtScenes.endFor(SAGA + n));
        }
    }

    // === which quest ================================================================

    /**
     * The GT quest the Super scenes play for the player: the lowest GT quest DragonMineZ has
     * accepted for him, else the story's own; any other saga's quest passes unchanged.
     */
    static String quest(ServerPlayer player, String currentQuest) {
        if (currentQuest == null || !currentQuest.startsWith(SAGA)) return currentQuest;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        PlayerQuestData pqd = data == null ? null : data.getPlayerQuestData();
        if (pqd == null) return currentQuest;
        String accepted = GtScenes.current(k -> pqd.getQuestStatus(k) == PlayerQuestData.QuestStatus.ACCEPTED);
        return accepted.isEmpty() ? currentQuest : accepted;
    }

    // === Pilaf's wish ================================================================

    /**
     * Whether Pilaf's gang has made its wish for the player: told once he comes up onto the
     * Lookout, where they stand with the Black Star Dragon Balls. The scene is played the first
     * time he is near; the answer turns true once its last line is said.
     */
    static boolean wished(ServerPlayer player) {
        String told = SuperScenes.toldKey(GtScenes.Q2);
        int bit = SuperScenes.toldBit(GtScenes.Q2);
        if ((ClassicScenes.phase(player, told) & bit) != 0) return true;
        String show = player.m_20148_() + ":gt.wish";
        if (ClassicScenes.showing(show) || player.m_9236_().m_46472_() != Level.f_46428_) return false;
        Encounters.Site lookout = Encounters.siteOf("saiyan_saga:7");
        Vec3 floor = lookout == null ? null : lookout.spot(player.m_284548_(), player);
        if (floor == null || player.m_20182_().m_82554_(floor) > WISH_REACH) return false;
        ServerLevel level = player.m_284548_();
        long end = ClassicScenes.lines(show, level, floor, player, level.m_46467_() + 10L, 70,
                ClassicScenes.line("gt.wish.1", null, "Pilaf, Shu and Mai crouch over seven dark Dragon Balls on the Lookout's floor."),
                ClassicScenes.line("gt.wish.2", "Pilaf", "At last! I wish... I wish Goku were a little kid again, so we could beat him!"),
                ClassicScenes.line("gt.wish.3", null, "The sky turns black. When the light comes back, Goku is a child again - and the balls are scattered across the galaxy."),
                ClassicScenes.line("gt.wish.4", "Kami's voice", "Those were the Black Star Dragon Balls. Bring them back within a year, or the Earth is gone."));
        ClassicScenes.beat(show, end, () -> {
            ClassicScenes.setPhase(player, told, ClassicScenes.phase(player, told) | bit);
            DMZSparking.LOGGER.info("[Story] GT: Pilaf's wish made for {} on the Lookout.", player.m_36316_().getName());
        });
        return false;
    }

    // === sites ======================================================================

    /** The GT quests met on the hunt's planets and on Earth; then every waiting foe is adopted. */
    static void sites() {
        register(3, BuuArc.metThere(GtScenes.dimension("dmzsparking:imecka"), SAGA + 3, "metGt3", "Imecka"));
        for (int q : new int[] {15, 16, 17, 20, 21}) {
            // One place on Tuffle for all five: they share the stored key.
            register(q, BuuArc.metThere(GtScenes.dimension(GtPlanets.TUFFLE_ID), SAGA + q, "metGt15",
                    "Planet Tuffle, before Baby's palace"));
        }
        register(9, BuuArc.metThere(GtScenes.dimension("dmzsparking:m2"), SAGA + 9, "metGt9", "the hangar of M-2"));
        register(10, Encounters.metHere(SAGA + 10, "metGt10", "the wrecked crossing in Satan City"));
        for (int q : new int[] {11, 12, 13, 14}) {
            register(q, Encounters.metHere(SAGA + q, "metGt10", "Satan City"));
        }
        for (int q : new int[] {22, 26, 28, 29, 30}) {
            register(q, Encounters.metHere(SAGA + q, "metGt22", "the plains"));
        }
        register(18, Encounters.structure(GtScenes.dimension(GtScenes.SACRED), DMZStructures.OLDKAI_PILLAR,
                "the Old Kai's pillar", 0));
        register(19, Encounters.structure(GtScenes.dimension(GtScenes.SACRED), DMZStructures.OLDKAI_PILLAR,
                "the Old Kai's pillar", 0));
        for (int q = 32; q <= 46; q++) {
            // The Shadow Dragons are met where each first shows itself, ahead of the player.
            if (Encounters.siteOf(SAGA + q) == null) {
                register(q, Encounters.metHere(SAGA + q, "metGt" + q, "where the Shadow Dragon waits"));
            }
        }
        for (int n = 1; n <= QUESTS; n++) {
            // Hell's sites come from HellBattlefield, which adopts through hell().
            if (!HELL.contains(SAGA + n)) BuuArc.adopt(SAGA + n);
        }
    }

    /** Registers a site unless another part of the story gave the quest one already. */
    private static void register(int n, Encounters.Site site) {
        if (Encounters.siteOf(SAGA + n) == null) Encounters.register(SAGA + n, site);
    }

    /** A Hell fight's site, with the scene's waiting foe as its stand-in when the scene leaves one. */
    public static Encounters.Site hell(String quest, Encounters.Site base) {
        SuperScenes.Scene s = SuperScenes.SCENES.get(quest);
        String foe = s == null || !s.waits ? null : SuperTakes.waitingFoe(s);
        return foe == null || !base.stands() ? base
                : Encounters.adopting(base, "super.take." + foe.replace(':', '_'));
    }

    // === bodies =====================================================================

    /** Whether a role is one of the GT saga's: a GT body, or a foe in a possessed body. */
    static boolean gtRole(String role) {
        if (role == null) return false;
        if (TYPES.containsKey(role)) return true;
        return SuperTakes.foe(role) && POSSESSED.contains(role.substring(4));
    }

    /**
     * Whether two roles hand one body over: both belong to the GT saga and one of them is a
     * possessed foe - Goten's figure gives its place to Baby in Goten's body, and so on.
     */
    static boolean handsOver(String role, String other) {
        if (!gtRole(role) || !gtRole(other) || role.equals(other)) return false;
        return SuperTakes.foe(role) != SuperTakes.foe(other);
    }

    // === the fall ====================================================================

    /** A GT enemy went down: its line, by the kind of fight. */
    static void onDown(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String questKey) {
        if (owner == null || enemy == null || GtScenes.endFor(questKey) == null) return;
        String type = SaiyanScenes.typeId(enemy);
        GtScenes.Kind kind = GtScenes.kind(questKey, type);
        if (kind == null) return;
        Component line = switch (kind) {
            case TRAINING -> ClassicScenes.line("gt.down.training", null,
                    "Your sparring partner drops his guard and grins - that's enough for today.");
            case CONFLICT -> ClassicScenes.line("gt.down.conflict", null,
                    "The glow leaves their eyes. For a moment they don't know where they are.");
            case VILLAIN -> ClassicScenes.line("gt.down.villain", null,
                    "The enemy staggers back, beaten - but not finished yet.");
        };
        ClassicScenes.say(level, enemy.m_20182_(), owner, line);
    }

    /** A GT fight ended and goes to DragonMineZ: who it ended by, told after a breath. */
    static void onEnded(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String questKey) {
        ClassicEnds.End end = GtScenes.endFor(questKey);
        if (owner == null || end == null) return;
        Vec3 at = enemy == null ? owner.m_20182_() : enemy.m_20182_();
        Component line = switch (end) {
            case RETREATS -> ClassicScenes.line("gt.ended.retreats", null, "It pulls back and is gone - for now.");
            case FELLED_BY_OTHER -> ClassicScenes.line("gt.ended.felled", null,
                    "Another hand strikes the last blow. It is over.");
            case TRANSFORMATION_ENDS -> ClassicScenes.line("gt.ended.transformation", null,
                    "The transformation runs out, and the giant shrinks back to what it was.");
            case KNOCKOUT -> ClassicScenes.line("gt.ended.knockout", null, "It stays down.");
            default -> ClassicScenes.line("gt.ended.concedes", null, "The fight is over. Nobody needs to fall today.");
        };
        ClassicScenes.lines(SuperScenes.show(owner) + ".gt.end", level, at, owner,
                level.m_46467_() + ClassicScenes.delayNow(), 60, line);
    }

    // === the self-test ===============================================================

    static List<String> selfTest(Map<String, SuperScenes.Scene> table) {
        List<String> out = new ArrayList<>();
        if (index() < 0 || SuperScenes.SIZES[index()] != QUESTS || !SuperScenes.DIRECTED.contains(index())) {
            out.add("gt regie: the saga is not " + QUESTS + " directed quests in the Super engine");
        }
        // Every GT body is the Super table's; none is a film's as well.
        for (Map.Entry<String, String> e : TYPES.entrySet()) {
            if (!e.getValue().equals(SuperScenes.TYPE.get(e.getKey()))) {
                out.add("gt regie: " + e.getKey() + " has no body in the Super table");
            }
            if (MovieRegie.TYPES.containsKey(e.getKey())) {
                out.add("gt regie: " + e.getKey() + " is a film's role too");
            }
        }
        // The possessed bodies hand over; two friends, or two foes, never do.
        if (!handsOver("goten_gt", "foe:saga_goten_gt_baby") || !handsOver("foe:saga_baby_vegeta", "vegeta_gt")
                || handsOver("goten_gt", "trunks_gt") || handsOver("foe:saga_baby_vegeta", "foe:saga_super_17")
                || handsOver("goku_gt", "goku_gt") || handsOver("goku_ssj", "foe:saga_baby_vegeta")) {
            out.add("gt regie: a possessed body is not handed over, or two of one side take one body");
        }
        if (!"gt_saga:1".equals(SAGA + 1) || !HELL.stream().allMatch(q -> GtScenes.endFor(q) == ClassicEnds.End.KNOCKOUT)) {
            out.add("gt regie: Hell's fights are not the three that end with the beaten left lying");
        }
        // A fight the GT saga ends must have its scene, and its scene must end the same way.
        Set<String> missing = new HashSet<>();
        for (int n = 1; n <= QUESTS; n++) {
            String q = SAGA + n;
            SuperScenes.Scene s = table.get(q);
            if (GtScenes.endFor(q) != null && s == null) missing.add(q);
            if (s != null && s.end != null && GtScenes.endFor(q) != null && s.end != GtScenes.endFor(q)) {
                out.add("gt regie: " + q + " ends otherwise than GtScenes says");
            }
        }
        if (!table.isEmpty() && !missing.isEmpty()) out.add("gt regie: no scene for the fights " + missing);
        return out;
    }
}
