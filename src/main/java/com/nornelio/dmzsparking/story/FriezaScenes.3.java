package com.nornelio.dmzsparking.story;

import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.server.world.structure.helper.DMZStructures;
import com.nornelio.dmzsparking.origin.StructureSite;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class FriezaScenes {

    /** DragonMineZ's Namek dimension. */
    static final ResourceLocation NAMEK = new ResourceLocation("dragonminez", "namek");

    /** DragonMineZ's healing liquid block - the medical machine Goku floats in. */
    static final ResourceLocation HEALING = new ResourceLocation("dragonminez", "healing_liquid_block");

    /** One fight on the planet, the state the watcher carries between ticks. */
    static final class Fight {
        /** The story quest of this fight. */
        final String quest;
        /** The beat now running. */
        int beat;
        /** Whether the fight was picked up again rather than started. */
        boolean resumed;
        /** Ally name -> landing spot of this beat. */
        final Map<String, Vec3> spots = new HashMap<>();
        /** Ally names still flying their scripted arrival. */
        final Set<String> scripted = new HashSet<>();
        /** Where the beat's enemy stands - the allies land facing it. */
        Vec3 enemy;
        /** Lowest healing block of the nearest tank, or null without one. */
        Vec3 tank;
        /** The tank was already looked for in this fight. */
        boolean tankSought;

        Fight(String quest, int beat) {
            this.quest = quest;
            this.beat = beat;
        }
    }

    /** Namek as a {@link Encounters.Site} - the landing spot is read from the player's story controller. */
    static Encounters.Site landingSite() {
        // The dimension key is built once and shared by every call to dimension().
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> namek =
                net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, NAMEK);
        return new Encounters.Site() {
            @Override public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension() {
                return namek;
            }

            @Override public net.minecraft.world.phys.Vec3 spot(net.minecraft.server.level.ServerLevel level, net.minecraft.server.level.ServerPlayer near) {
                net.minecraft.nbt.CompoundTag classic = ClassicScenes.classic(Stages.controllerOf(near));
                // The landing site is stored as a packed block position. Without that tag the spot
                // is null.
                return classic.m_128441_("namekLandingSite")
                        ? net.minecraft.world.phys.Vec3.m_82539_(net.minecraft.core.BlockPos.m_122022_(classic.m_128454_("namekLandingSite")))
                        : null;
            }

            @Override public String place() {
                return "the landing site on Namek";
            }
        };
    }

    /**
     * Namek breaking apart: the first call plays the collapse scene once, with Goku flying in
     * and back out; every call rumbles and throws lava and dust around the player.
     */
    private static void collapse(ServerPlayer p, ServerLevel level) {
        int told = ClassicScenes.phase(p, "friezaTold");
        // The friezaTold bit for quest 16 is set before the scene plays, so the collapse scene
        // runs once per player. The rumble below still runs on every call.
        if ((told & FriezaScenes.toldBit("frieza_saga:16")) == 0) {
            ClassicScenes.setPhase(p, "friezaTold", told | FriezaScenes.toldBit("frieza_saga:16"));
            SaiyanScenes.tor3(level, p, "Namek breaking apart", p.m_20183_(),
                    "16 open, on Namek", true, 0);
            UUID o = p.m_20148_();
            String goku = o + ":frieza.collapse.goku";
            net.minecraft.world.phys.Vec3 front = SaiyanScenes.allySpots(p.m_20182_(),
                    FriezaScenes.ahead(p), 5, 1).get(0);
            net.minecraft.world.phys.Vec3 away = FriezaScenes.leaveTowards(FriezaScenes.ahead(p), null, p.m_20182_());
            // The scene starts 20 ticks (one second) from now.
            long t0 = level.m_46467_() + 20L;
            FriezaScenes.flyInLater(level, p.m_20148_(), "collapse.goku", goku,
                    "dragonminez:saga_goku_mid_ssj", front, p.m_20182_(), away, t0 + 130L);
            long t = ClassicScenes.lines(FriezaScenes.show(p), level, p.m_20182_(), p, t0, 70,
                    ClassicScenes.line("frieza.collapse.1", null,
                            "The ground splits. Lava rises through the cracks, the three suns go red."),
                    ClassicScenes.line("frieza.collapse.2", "Frieza",
                            "I've struck the planet's core. Five minutes, and Namek is dust."
                                    + " I can live in space - can you?"),
                    ClassicScenes.line("frieza.collapse.goku", null,
                            "A golden light drops out of the red sky in front of you: Goku, a Super Saiyan."),
                    ClassicScenes.line("frieza.collapse.3", "Goku",
                            "Go! Gohan and the others are at the ship. I'm finishing this here."),
                    ClassicScenes.line("frieza.collapse.4", null,
                            "Goku turns and is gone, back towards Frieza."
                                    + " Get off Namek and back to Earth before it goes."));
            // Goku leaves 60 ticks before the last line's end tick returned by lines().
            FriezaScenes.ends(level, p.m_20148_(), "collapse.goku", goku, "frieza_saga:16",
                    "goku_ssj", away, t - 60L);
        }
        // Sound and particles are centred on the player's current position on every call.
        net.minecraft.world.phys.Vec3 p2 = p.m_20182_();
        p.m_6330_(net.minecraft.sounds.SoundEvents.f_11913_,
                net.minecraft.sounds.SoundSource.AMBIENT, 0.6F, 0.5F);
        level.m_8624_(p, net.minecraft.core.particles.ParticleTypes.f_123756_, false,
                p2.f_82479_, p2.f_82480_, p2.f_82481_, 12, 6.0, 0.5, 6.0, 0.0);
        level.m_8624_(p, (net.minecraft.core.particles.SimpleParticleType) com.dragonminez.common.init.MainParticles.DUST.get(), false,
                p2.f_82479_, p2.f_82480_, p2.f_82481_, 8, 8.0, 0.2, 8.0, 0.01);
    }

    /** True when the escape guidance takes over the status: only while the story is active. */
    static boolean escapes(StoryStatus.Reason r) {
        return r == StoryStatus.Reason.ACTIVE;
    }

    /** The Namek action line from the seated state and the distance to the landed pod. */
    static String escapeLine(boolean onboard, long dist, String bearing) {
        if (onboard) {
            return "In the space pod: open its menu and choose Earth - before Namek is gone.";
        }
        return dist >= 0
                ? dist + " blocks to the " + bearing + " - a space pod. Get in, open its menu, choose Earth."
                : "Get off Namek: sit in a space pod, open its menu and choose Earth.";
    }

    /** The free pod nearest each player, as last scanned; ZERO when none was found. */
    private static final Map<UUID, net.minecraft.world.phys.Vec3> PODS =
            new ConcurrentHashMap<>();

    static final int POD_EVERY = 40; // ticks - 2 seconds
    /**
     * 3 * 30 = 90 ticks, which is 4.5 seconds at 20 ticks per second.
     */
    static final int ARRIVE_TICKS = 3 * 30;

    /**
     * While Namek is being left, points the tracker at the nearest free space pod and
     * tells the player to get in and fly it to Earth.
     */
    private static StoryStatus.Status escape(ServerPlayer p, ServerLevel level,
                                             StoryStatus.Status open) {
        // Any reason other than ACTIVE is passed through unchanged.
        if (!FriezaScenes.escapes(open.reason())) {
            return open;
        }
        boolean seated = p.m_20202_() instanceof SpacePodEntity;
        // The scan runs every 40 ticks, or at once when this player has no entry yet. It never
        // runs while the player is seated, so the last stored result stays in place during the
        // ride.
        if (!seated && (level.m_46467_() % FriezaScenes.POD_EVERY == 0
                || !FriezaScenes.PODS.containsKey(p.m_20148_()))) {
            Entity nearest = null;
            // Searches 256 blocks out on every axis. Only living pods that are not wrecks and have
            // no passengers count.
            for (Entity pod : level.m_6443_(SpacePodEntity.class,
                    p.m_20191_().m_82400_(256.0),
                    e -> e.m_6084_() && !Wreck.is(e) && e.m_20197_().isEmpty())) {
                // Compares squared distances, which is enough for ordering. On a tie the pod found
                // first is kept.
                if (nearest == null || pod.m_20280_(p) < nearest.m_20280_(p)) {
                    nearest = pod;
                }
            }
            FriezaScenes.PODS.put(p.m_20148_(),
                    nearest == null ? net.minecraft.world.phys.Vec3.f_82478_ : nearest.m_20182_());
        }
        // A seated player gets no target. The tracker is then left alone, the distance becomes -1
        // and the onboard line is shown.
        net.minecraft.world.phys.Vec3 pod = seated ? null : FriezaScenes.PODS.get(p.m_20148_());
        // The "no pod" marker is compared by identity, so this works only because the scan stores
        // this same shared ZERO constant; a position equal in value but held in another Vec3
        // object would not count as the marker.
        if (pod == net.minecraft.world.phys.Vec3.f_82478_) {
            pod = null; // scanned: no free pod near
        }
        if (pod != null) {
            StoryTracker.aimPlace(p, new StoryTracker.Target(FriezaScenes.NAMEK, pod,
                    Component.m_237113_("Space pod"), Component.m_237113_("Earth"), 0.0));
        }
        // -1 means no pod. escapeLine checks dist >= 0 and falls back to the generic instruction.
        long live = pod == null ? -1 : Stages.roundedDistance(p.m_20182_().m_82554_(pod));
        String dir = pod == null ? "" : StoryController.compass(p.m_20182_(),
                net.minecraft.core.BlockPos.m_274446_(pod));
        // Once the escape applies, the status is always reported as SCENE with the escape line.
        return new StoryStatus.Status(StoryStatus.Reason.SCENE,
                FriezaScenes.escapeLine(seated, live, dir));
    }

    // === allies: arrival, the medical tank ========================

    /** Arrives an ally on a beat - from 16 behind, 14 up, flown down into the fight. */
    private static void arrive(ServerLevel level, ServerPlayer p, FriezaScenes.Fight f, String ally) {
        // With no landing spot for this ally, nothing is spawned and the ally is not marked as
        // scripted.
        net.minecraft.world.phys.Vec3 spot = f.spots.get(ally);
        String k = FriezaScenes.key(p.m_20148_(), ally, false);
        Entity ent = spot == null ? null : ClassicScenes.spawnFigure(level,
                FriezaScenes.TYPE.get(ally), spot, f.enemy, FriezaScenes.look(FriezaScenes.TYPE.get(ally)), k, false);
        if (ent == null) {
            return;
        }
        AllyFight.hold(ent);
        // Start point: 16 blocks from the spot, away from the enemy, and 14 up. For example, a
        // spot at y 64 starts the flight at y 78.
        net.minecraft.world.phys.Vec3 high = ClassicScenes.away(spot, f.enemy, 16)
                .m_82520_(0, 14, 0);
        // Gravity is turned off so the figure hangs at the start point until walk() flies it down.
        ent.m_20242_(true);
        ent.m_6034_(high.f_82479_, high.f_82480_, high.f_82481_);
        // The ally stays in scripted until walk() runs its landing callback, which removes it.
        f.scripted.add(ally);
        SaiyanScenes.tor3(level, p, f.quest + " " + ally + " lands",
                net.minecraft.core.BlockPos.m_274446_(spot),
                "arrives at this beat, flown from 16 behind, 14 up", true,
                p.m_20182_().m_82554_(spot));
        ClassicScenes.walk(level, k, spot, true, () -> f.scripted.remove(ally));
    }

    /**
     * Keeps Goku floating in the medical machine near the fight: the nearest tank is looked
     * for once, and Goku is put back into it whenever he is missing.
     */
    private static void inTank(ServerLevel level, ServerPlayer p, FriezaScenes.Fight f) {
        // The flag is set even when the search fails, so a tank placed later in the same fight is
        // not found.
        if (!f.tankSought) {
            // The tank is looked for only once per fight.
            f.tankSought = true;
            net.minecraft.core.BlockPos at = FriezaScenes.tank(level, p.m_20183_());
            f.tank = at == null ? null : net.minecraft.world.phys.Vec3.m_82539_(at);
            SaiyanScenes.tor3(level, p, "20 Goku in the medical machine", at,
                    at == null ? "no healing_liquid_block within 24"
                            : "lowest healing_liquid_block of the nearest tank", at != null,
                    at == null ? 0 : Math.sqrt(p.m_20183_().m_123331_(at)));
        }
        String k = FriezaScenes.tankKey(p.m_20148_());
        // Runs on every call, but only respawns Goku when a tank is known and his figure is gone.
        if (f.tank == null || ClassicScenes.figure(level, k) != null) {
            return;
        }
        Entity at = ClassicScenes.spawnFigure(level, "dragonminez:saga_goku_mid_base", f.tank,
                p.m_20182_(), -1, k, false);
        if (at != null) {
            at.m_20242_(true);
            // Snapped onto the tank's lowest block with no gravity, keeping the spawned yaw and
            // levelling the pitch.
            at.m_7678_(f.tank.f_82479_, f.tank.f_82480_, f.tank.f_82481_, at.m_146908_(), 0);
        }
    }

    /**
     * The healing_liquid_block tank nearest the player - the medical machine: the lowest
     * such block of the tank, so Goku stands on the floor. Null without a tank.
     */
    private static net.minecraft.core.BlockPos tank(ServerLevel level, net.minecraft.core.BlockPos near) {
        net.minecraft.world.level.block.Block healing = net.minecraftforge.registries.ForgeRegistries.BLOCKS
                .getValue(FriezaScenes.HEALING);
        // An unknown block id gives null or the air default; both mean there is no tank to look
        // for.
        if (healing == null || healing == net.minecraft.world.level.block.Blocks.f_50016_) {
            return null;
        }
        net.minecraft.core.BlockPos best = null;
        // Scans a 49 x 17 x 49 box, which is 40,817 positions, once per fight.
        for (net.minecraft.core.BlockPos p : net.minecraft.core.BlockPos.m_121940_(
                near.m_7918_(-24, -8, -24), near.m_7918_(24, 8, 24))) {
            // Positions in unloaded chunks are skipped, so the search never loads chunks.
            if (!level.m_46749_(p) || !level.m_8055_(p).m_60713_(healing)) {
                continue;
            }
            if (best == null || p.m_123331_(near) < best.m_123331_(near)) {
                // The iterator reuses one mutable position, so an immutable copy is needed to keep
                // the best one.
                best = p.m_7949_();
            }
        }
        if (best == null) {
            return null;
        }
        net.minecraft.core.BlockPos.MutableBlockPos m = best.m_122032_();
        // Walks down while the block below is still healing liquid, ending on the bottom block of
        // that column.
        while (level.m_8055_(m.m_7495_()).m_60713_(healing)) {
            m.m_122184_(0, -1, 0);
        }
        return m.m_7949_();
    }

    // === 17/18 - the arrival on Namek ============================

    /**
     * 17 - the ruined village: Dende is found in the rubble with Krillin and Gohan beside the
     * player, rises after a while, and all three leave when the lines end.
     */
    private static void village(ServerLevel level, ServerPlayer member, String show, long t) {
        UUID o = member.m_20148_();
        String dende = o + ":frieza.village.dende";
        SaiyanScenes.tor3(level, member, "17 ruined village", member.m_20183_(), "DragonMineZ' namek_ruins reached",
                true, 0.0);
        Vec3 found = SaiyanScenes.allySpots(member.m_20182_(), ahead(member), 4.0, 1).get(0);
        ClassicScenes.spawnFigure(level, "dragonminez:master_dende", found, member.m_20182_(), -1, dende, true);
        // name, entity type, sideways offset
        for (String[] figure : new String[][]{{"krillin", "dragonminez:saga_krillin", "2.0"},
                {"gohan", "dragonminez:saga_kid_gohan", "-2.0"}}) {
            // Krillin and Gohan stand on opposite sides: +2 and -2 sideways, 1.5 out.
            ClassicScenes.spawnFigure(level, figure[1], ClassicScenes.beside(member, 1.5, Double.parseDouble(figure[2])),
                    found, look(figure[1]), o + ":frieza.village." + figure[0], false);
        }
        // 140 ticks in, Dende rises and turns to face the player.
        ClassicScenes.beat(o + ":frieza.fly.village", t + 140L, () -> {
            ClassicScenes.rise(level, dende);
            Entity up = ClassicScenes.figure(level, dende);
            if (up != null) {
                ClassicScenes.face(up, member.m_20182_());
            }
        });
        long end = ClassicScenes.lines(show, level, member.m_20182_(), member, t, 70,
                ClassicScenes.line("frieza.village.1", null,
                        "Burnt houses, broken towers. Frieza's men were here first - the elders lie where they fell."),
                ClassicScenes.line("frieza.village.2", null,
                        "Something moves under the rubble: a small Namekian boy, shaking."),
                ClassicScenes.line("frieza.village.3", "Dende",
                        "Please... don't hurt me. They took the Dragon Ball. They took everyone."),
                ClassicScenes.line("frieza.village.4", "Gohan",
                        "We're not with them. We're here to help - what's your name?"),
                ClassicScenes.line("frieza.village.5", "Dende",
                        "Dende. The others fled to the next village... they won't be safe there either."));
        // When the lines end, all three village figures are ended together under quest 17.
        ClassicScenes.beat(show, end, () -> {
            for (String figure : List.of("dende", "krillin", "gohan")) {
                SaiyanScenes.end(level, o + ":frieza.village." + figure, "frieza_saga:17", figure, member.m_20182_());
            }
        });
    }

    /** 18 - Guru's home: Dende brings the player to the Grand Elder, who wakes their power. */
    private static void guru(ServerLevel level, ServerPlayer member, String show, long t) {
        String dende = member.m_20148_() + ":frieza.guru.dende";
        SaiyanScenes.tor3(level, member, "18 Guru's home", member.m_20183_(),
                "DragonMineZ' elder_guru reached, Guru spoken to", true, 0.0);
        ClassicScenes.spawnFigure(level, "dragonminez:master_dende", ClassicScenes.beside(member, 2.0, -2.0),
                member.m_20182_(), -1, dende, false);
        // Captured once, so the later effect plays where the player stood when the scene began.
        Vec3 p = member.m_20182_();
        long end = ClassicScenes.lines(show, level, p, member, t, 70,
                ClassicScenes.line("frieza.guru.1", "Dende", "Grand Elder, these are the ones who saved our village."),
                ClassicScenes.line("frieza.guru.2", "Guru",
                        "Come closer. I sense great power sleeping in you... let me wake it."),
                ClassicScenes.line("frieza.guru.3", null,
                        "A heavy hand rests on your head. Warmth runs through you - power you never knew was there."),
                ClassicScenes.line("frieza.guru.4", "Guru",
                        "Frieza must not have the Dragon Balls. Dende will go with you when the time comes."));
        ClassicScenes.beat(member.m_20148_() + ":frieza.fly.guru", t + 140L,
                () -> SceneFx.changeAt(level, p));
        ClassicScenes.beat(show, end, () -> SaiyanScenes.end(level, dende, "frieza_saga:18", "dende", p));
    }

    /**
     * While 17 or 18 is open, keeps the scene's figures standing in front of the namek_ruins
     * or elder_guru structure once the player is within 96 blocks; checked once a second.
     */
    private static void presentAtSites(ServerPlayer player, ServerLevel level, String quest) {
        boolean ruins = "frieza_saga:17".equals(quest);
        boolean elder = "frieza_saga:18".equals(quest);
        // Reads as (neither 17 nor 18) or (not a whole second): the work runs once every 20 ticks,
        // and only for those two quests.
        if (!ruins && !elder || level.m_46467_() % 20L != 0L) {
            return;
        }
        Vec3 front = siteFront(level, ruins ? DMZStructures.NAMEK_RUINS : DMZStructures.ELDER_GURU, player.m_20183_());
        // Beyond 96 blocks from the front spot, nothing is placed.
        if (front == null || front.m_82554_(player.m_20182_()) > 96.0) {
            return;
        }
        UUID o = player.m_20148_();
        if (ruins) {
            SaiyanScenes.present(level, player, o + ":frieza.village.dende", "dragonminez:master_dende", front,
                    front.m_82520_(0.0, 0.0, 6.0), -1, true);
            SaiyanScenes.present(level, player, o + ":frieza.village.krillin", "dragonminez:saga_krillin",
                    front.m_82520_(2.5, 0.0, 2.0), front, -1, false);
            SaiyanScenes.present(level, player, o + ":frieza.village.gohan", "dragonminez:saga_kid_gohan",
                    front.m_82520_(-2.5, 0.0, 2.0), front, look("dragonminez:saga_kid_gohan"), false);
        } else {
            SaiyanScenes.present(level, player, o + ":frieza.guru.dende", "dragonminez:master_dende",
                    front.m_82520_(-2.0, 0.0, 0.0), front.m_82520_(0.0, 0.0, 6.0), -1, false);
        }
    }

    /** The grounded spot just in front of the structure's south side, or null while it is not located. */
    private static Vec3 siteFront(ServerLevel level, ResourceKey<Structure> structure, BlockPos near) {
        // state() is called before start() is read. The start stays null until the structure has
        // been located.
        StructureSite.state(level.m_7654_(), level.m_46472_(), structure, near);
        StructureStart start = StructureSite.start(level.m_46472_(), structure);
        if (start == null) {
            return null;
        }
        BoundingBox b = start.m_73601_();
        // X is the box's centre, Y is one above its floor, Z is 5 blocks past the south (max z)
        // edge, on block centres. For example, x 10 to 29 gives 20.0, and max z 40 gives 45.5.
        Vec3 c = new Vec3((b.m_162395_() + b.m_162399_()) / 2.0 + 0.5, b.m_162396_() + 1, b.m_162401_() + 5.5);
        // Only the height is replaced, by the ground level at that column.
        return new Vec3(c.f_82479_, WaitingActor.groundedY(level, c), c.f_82481_);
    }

    /**
     * 19 - after the raid on Frieza's ship: Vegeta flies in beside the player, looks at the
     * Dragon Balls and leaves for the plains.
     */
    private static void shipRaided(ServerLevel level, ServerPlayer p, String show, long t) {
        UUID o = p.m_20148_();
        String vegeta = o + ":frieza.ship.vegeta";
        net.minecraft.world.phys.Vec3 beside = SaiyanScenes.allySpots(p.m_20182_(),
                FriezaScenes.ahead(p), 4, 1).get(0);
        net.minecraft.world.phys.Vec3 away = FriezaScenes.leaveTowards(FriezaScenes.ahead(p), null, p.m_20182_());
        // Vegeta's flight starts 30 ticks before the first line.
        FriezaScenes.flyIn(level, o + ":frieza.in.ship.vegeta", vegeta, "dragonminez:saga_vegeta_namek", beside, p.m_20182_(), away,
                t - 30L);
        long end = ClassicScenes.lines(show, level, p.m_20182_(), p, t, 70,
                ClassicScenes.line("frieza.ship.after.1", null,
                        "The last guard falls. Vegeta drops out of the sky beside you and looks at"
                                + " the ship's hold: Frieza's Dragon Balls."),
                ClassicScenes.line("frieza.ship.after.2", "Vegeta",
                        "Five of them, his. Two more, and immortality is mine."
                                + " Frieza has called the Ginyu Force - they'll come for these."),
                ClassicScenes.line("frieza.ship.after.3", "Vegeta",
                        "Out on the plains, then. I'd rather see them coming."),
                ClassicScenes.line("frieza.ship.after.4", null,
                        "Vegeta takes off towards the Ajissa plains - the Ginyu Force will land there."));
        // Vegeta leaves 60 ticks before the lines end.
        ends(level, o, "ship.vegeta", vegeta, "frieza_saga:19", "vegeta", away, end - 60L);
    }

    /**
     * 20 - the last wave is down: Vegeta leaves towards the Grand Elder's home, or the way
     * the player looks while that home is unknown.
     */
    private static void machineOpens(ServerLevel level, ServerPlayer p, String show, long t) {
        UUID o = p.m_20148_();
        long end = ClassicScenes.lines(show, level, p.m_20182_(), p, t, 70,
                ClassicScenes.line("frieza.machine.after.1b", null,
                        "The last wave is down. Goku floats on in the machine - it needs more time."),
                ClassicScenes.line("frieza.machine.after.3b", "Vegeta",
                        "Let him soak. Frieza is on his way to the Grand Elder - and I want those Dragon Balls first."),
                ClassicScenes.line("frieza.machine.after.4b", null,
                        "Vegeta shoots off. Nail waits at the Grand Elder's home - go there."));
        StoryTracker.Target guru = Guidance.known("elder_guru");
        // The elder_guru hint is used only when it lies in the Namek dimension. Any other target
        // counts as unknown.
        net.minecraft.world.phys.Vec3 guruAt = guru != null
                && FriezaScenes.NAMEK.equals(guru.dimension()) ? guru.pos() : null;
        net.minecraft.world.phys.Vec3 way = guruAt != null
                ? FriezaScenes.leaveTowards(p.m_20182_(), guruAt, p.m_20182_())
                : net.minecraft.world.phys.Vec3.m_82498_(0, p.m_146908_());
        SaiyanScenes.tor3(level, p, "20 off to the Grand Elder",
                guruAt == null ? null : net.minecraft.core.BlockPos.m_274446_(guruAt),
                guruAt == null ? "Guru's home unknown to DragonMineZ: the way the player looks"
                        : "towards DragonMineZ' elder_guru hint", true,
                guruAt == null ? 0 : p.m_20182_().m_82554_(guruAt));
        FriezaScenes.ends(level, o, "machine.vegeta",
                FriezaScenes.key(o, "vegeta", false), "frieza_saga:20", "vegeta", way, end - 60L);
    }

    // === 21 - Nail's call =========================================

    /**
     * 21 - Nail appears beside the player, says he will hold Frieza back while Dende goes
     * to the Dragon Balls, and flies off.
     */
    private static void nailFusion(ServerLevel level, ServerPlayer p, String show, long t) {
        UUID o = p.m_20148_();
        String nail = o + ":frieza.nail";
        net.minecraft.world.phys.Vec3 at = ClassicScenes.beside(p, -6, 1.5);
        // The spot is fixed when this method runs; Nail appears there at tick t even if the player
        // has moved.
        ClassicScenes.beat(o + ":frieza.fly.nailgo", t,
                () -> ClassicScenes.spawnFigure(level, "dragonminez:saga_nail", at,
                        p.m_20182_(), -1, nail, false));
        long end = ClassicScenes.lines(show, level, p.m_20182_(), p, t, 70,
                ClassicScenes.line("frieza.nail.go.1", "Nail",
                        "Good. You'll do. Frieza is coming here - I'll hold him back"
                                + " as long as I can."),
                ClassicScenes.line("frieza.nail.go.2", "Dende",
                        "And I'll go to the Dragon Balls. Porunga only listens to Namekian!"),
                ClassicScenes.line("frieza.nail.go.3", null,
                        "Nail takes off towards Frieza's power. Dende flies the other way,"
                                + " to where the Dragon Balls wait."));
        // Nail leaves 70 ticks before the end, earlier than the 60 used elsewhere.
        ends(level, o, "nail.go", nail, "frieza_saga:21", "nail",
                FriezaScenes.leaveTowards(at, null, p.m_20182_()), end - 70L);
    }
}
