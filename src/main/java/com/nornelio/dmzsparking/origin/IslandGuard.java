package com.nornelio.dmzsparking.origin;

import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.network.C2S.TravelToPlanetC2S;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.world.dimension.OtherworldDimension;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.story.Arrival;
import com.nornelio.dmzsparking.story.StoryPause;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps a player on his origin island while its prologue runs.
 *
 * <p>Travel off the island, boarding a pod and the pod DragonMineZ spawns for
 * a refused journey are refused, with a line to the player at most once per
 * {@link #TELL_EVERY} ticks. The mod's own teleports ({@link #ours}), a
 * travel back into the island and a dead player's way into the Otherworld are
 * let through. A death on the island while the prologue holds wakes the player
 * at the step's checkpoint instead; {@code /kill} and the void stay deaths.</p>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class IslandGuard
{
    /** DragonMineZ' pod travel packet; a travel with it on the stack is a pod journey. */
    private static final String POD_TRAVEL =
        TravelToPlanetC2S.class.getName();

    /** Ticks between two refusal lines for the same player. */
    static final long TELL_EVERY = 100L;

    /**
     * Sent for every refusal that is not on Frost's island.
     */
    static final String REFUSED_LINE =
        "prologue.dmzsparking.namek.leave.refused";
    /** The same refusal, Frost's own line. */
    static final String REFUSED_LINE_SHIP =
        "prologue.dmzsparking.frost.leave.refused";
    static final String OPERATOR_LINE =
        "prologue.dmzsparking.namek.leave.operator";

    /** Destinations of the mod's own teleports per player, which the guard lets through. */
    private static final Map<UUID, ResourceKey<Level>> OURS
        = new ConcurrentHashMap<>();

    /**
     * Pod journeys refused in the current tick, keyed by the target dimension,
     * so that the pod DragonMineZ spawns for them there is not placed.
     */
    private static final Map<ResourceKey<Level>, Refused> REFUSED_PODS
        = new ConcurrentHashMap<>();

    /**
     * The game tick of the refusal; onPodJoin only matches a pod spawned in that same tick.
     */
    private record Refused(UUID player, long tick) {}

    /** The tick of the last refusal line per player. */
    private static final Map<UUID, Long> TOLD_AT
        = new ConcurrentHashMap<>();
    /** Refusals since the last line per player. */
    private static final Map<UUID, Integer> UNTOLD
        = new ConcurrentHashMap<>();

    private IslandGuard() {}

    /**
     * Runs a teleport of the mod's own to {@code to}, which the travel guard
     * lets through; a nested call restores the outer destination afterwards.
     */
    static void ours(ServerPlayer player, ResourceKey<Level> to, Runnable travel)
    {
        UUID id = player.m_20148_();
        // put returns the outer destination. With ours(A) around ours(B), the inner call lets B
        // through and then restores A; the outer call then removes the entry, even if travel
        // throws.
        ResourceKey<Level> nested = OURS.put(id, to);
        try
        {
            travel.run();
        }
        finally
        {
            if (nested == null) OURS.remove(id);
            else OURS.put(id, nested);
        }
    }

    /** Whether a travel is refused — a plain truth table, so the probe can test it. */
    static boolean refuse(
        boolean onIsland, boolean running, boolean theirs,
        boolean homeward, boolean toDead)
    {
        // Refused only when every gate holds: on the island, prologue running, not the mod's own
        // travel, not homeward, not the way of the dead.
        return onIsland && running
            && !theirs && !homeward && !toDead;
    }

    /** A player dead by DragonMineZ' count on his way into the Otherworld. */
    static boolean deathPassage(ResourceKey<Level> to, boolean credited)
    {
        // A living player travelling into the Otherworld is not a death passage and stays refused.
        return credited
            && OtherworldDimension.OTHERWORLD_KEY.equals(to);
    }

    /**
     * Whether a death restarts at the step: on the own island, while the
     * prologue holds, and not by a cause that bypasses invulnerability.
     */
    static boolean restartsAtStep(
        boolean ownIsland, boolean running, boolean environmental)
    {
        return ownIsland && running && !environmental;
    }

    /**
     * A death on the island, or in the Namek village, while the prologue
     * holds is cancelled: the player wakes at the step's checkpoint.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event)
    {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // The Namek village only counts off the island, in the Namek world, while the Namek
        // prologue runs.
        boolean atNamek = !onIsland(player)
            && player.m_9236_().m_46472_().equals(DmzArrival.NAMEK_WORLD)
            && NamekPrologue.runs(player);
        if (!onIsland(player) && !atNamek) return;

        /* /kill and the void bypass invulnerability and stay deaths. */
        boolean environmental = event.getSource()
            .m_269533_(DamageTypeTags.f_268738_);
        // In the village, the story pause alone decides; on the island, prologueHolds also reports
        // a refusal by the pause.
        boolean holds = !environmental && (atNamek
            ? StoryPause.mayTouchPrologue(player)
            : prologueHolds(player, "the prologue's death rule"));
        if (!restartsAtStep(onIsland(player) || atNamek, holds, environmental))
            return;

        BlockPos cot = atNamek
            ? NamekPrologue.villageCheckpoint(player)
            : heldIn(player) == OriginWorld.FROST
                ? FrostPrologue.checkpoint(player, OriginWorld.FROST)
                : NamekPrologue.checkpoint(player, OriginWorld.NAMEK);
        // Without a checkpoint the death goes ahead as normal.
        if (cot == null) return;
        // HIGHEST priority lets the cancel come before other death listeners see the death.
        event.setCanceled(true);

        // Read before the wake, for the log line.
        NamekPrologue.Step step = NamekPrologue.step(player);
        wake(player, cot);

        player.m_213846_(Component.m_237115_(DEATH_LINE));
        DMZSparking.LOGGER.info("[Origin] {} died on the island during"
            + " the prologue ({}, step {}) - no Otherworld: wakes at {}, nothing"
            + " lost, nothing paid again.",
            name(player),
            event.getSource().m_19385_(),
            step == null ? "?" : step.id(),
            cot.m_123344_());
    }

    /** Heals the player, clears fire and harmful effects and puts him at {@code at}. */
    static void wake(ServerPlayer player, BlockPos at)
    {
        player.m_21153_(player.m_21233_());
        player.m_20095_();
        // Iterates a copy, because removing effects changes the live collection.
        for (MobEffectInstance effect : List.copyOf(player.m_21220_()))
        if (effect.m_19544_().m_19483_() == MobEffectCategory.HARMFUL)
            player.m_21195_(effect.m_19544_());

        // Fall state and motion are cleared so nothing from the death carries over to the
        // checkpoint.
        player.f_19789_ = 0;
        player.m_20256_(Vec3.f_82478_);
        // Adding 0.5 puts the player on the middle of the block, looking level.
        player.m_8999_(player.m_284548_(), at.m_123341_() + 0.5, at.m_123342_(),
            at.m_123343_() + 0.5, player.m_146908_(), 0.0F);
    }

    static final String DEATH_LINE =
        "prologue.dmzsparking.namek.death.restart";

    /** Checks the death rule, and that the check itself catches wrong rules. */
    public static List<String> deathCheck()
    {
        // The real rule must pass, and each wrong rule below must fail; otherwise the check itself
        // proves nothing.
        var wrong = new ArrayList<>(judgeDeath(IslandGuard::restartsAtStep));

        /*
         * A rule for every death on the island, one without the gate and one
         * that also turns /kill must all be caught by the check.
         */
        DeathRule decidesOnlyWhereIsland =
            (onIsland, running, environmental) -> onIsland;
        DeathRule gateOnly =
            (onIsland, running, environmental) -> onIsland && !environmental;
        DeathRule blessingOnly =
            (onIsland, running, environmental) -> onIsland && running;

        // An empty verdict for any wrong rule means the check is too weak to catch it.
        if (judgeDeath(decidesOnlyWhereIsland).isEmpty()
        || judgeDeath(gateOnly).isEmpty()
        || judgeDeath(blessingOnly).isEmpty())
            wrong.add("the check does not catch a death rule for every death"
                + " on the island, without the gate, or for /kill");

        return wrong;
    }

    @FunctionalInterface
    interface DeathRule
    {
        boolean restarts(boolean onIsland, boolean running, boolean environmental);
    }

    static List<String> judgeDeath(DeathRule rule)
    {
        var wrong = new ArrayList<String>();

        if (!rule.restarts(true, true, false))
            wrong.add("a death on the island of a running prologue goes"
                + " to the Otherworld");

        if (rule.restarts(true, false, false))
            wrong.add("a death on the island is turned without a running"
                + " prologue or with the gate shut - a visitor's death changed");

        if (rule.restarts(false, true, false))
            wrong.add("a death off the island is turned - a normal death changed");

        if (rule.restarts(true, true, true))
            wrong.add("/kill or the void is turned - DragonMineZ' own"
                + " knock-outs leave those alone");

        return wrong;
    }

    /** Dead by DragonMineZ' count. */
    static boolean dmzDead(ServerPlayer player)
    {
        // A player without DragonMineZ stats, or without a status, counts as alive.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return data != null && data.getStatus() != null
            && !data.getStatus().isAlive();
    }

    static boolean onIsland(ServerPlayer player)
    {
        return heldIn(player) != null;
    }

    /** Which island this player is on — null off both. */
    static OriginWorld heldIn(ServerPlayer player)
    {
        ResourceKey<Level> here = player.m_9236_().m_46472_();
        return here.equals(OriginWorld.NAMEK.dimension()) ? OriginWorld.NAMEK
            : here.equals(OriginWorld.FROST.dimension()) ? OriginWorld.FROST : null;
    }

    /**
     * Whether the island's prologue runs and the story pause lets it be
     * touched; a refusal by the story pause is reported with {@code to}.
     */
    static boolean prologueHolds(ServerPlayer player, String to)
    {
        boolean running = heldIn(player) == OriginWorld.FROST
            ? FrostPrologue.runs(player) : NamekPrologue.runs(player);
        // The pause is asked only when the prologue runs, so it reports refusals only for
        // prologues that would have held.
        if (!running) return false;
        if (StoryPause.mayTouchPrologue(player)) return true;
        StoryPause.prologueRefused(name(player), to);
        return false;
    }

    /** Refuses a travel off the island while the prologue holds. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTravel(EntityTravelToDimensionEvent event)
    {
        if (!(event.getEntity() instanceof ServerPlayer player)
        || !onIsland(player)) return;

        ResourceKey<Level> to = event.getDimension();
        boolean runs = prologueHolds(player, "the island's travel restriction");
        // Only the exact destination registered by ours() passes; another dimension during the
        // same call is still refused.
        boolean ours = to.equals(OURS.get(player.m_20148_()));
        boolean toDead = deathPassage(to, dmzDead(player));
        // heldIn is non-null here because onIsland was checked above. Travelling to the island's
        // own dimension counts as homeward.
        if (!refuse(true, runs, ours,
            to.equals(heldIn(player).dimension()), toDead))
        {
            // Logged only when the prologue would otherwise have refused the travel.
            if (runs && toDead)
                DMZSparking.LOGGER.info("[Origin] {} leaves the island for"
                    + " DragonMineZ' Otherworld: dead by DragonMineZ' count -"
                    + " death is no way out of the prologue, and it is let"
                    + " through.", name(player));
            return;
        }

        event.setCanceled(true);

        /* The pod DragonMineZ spawns for a refused pod journey is stopped in onPodJoin. */
        boolean podJourney = insidePodTravel();
        // One entry per target dimension; a second refusal into the same dimension in one tick
        // replaces the first.
        if (podJourney)
            REFUSED_PODS.put(to, new Refused(
                player.m_20148_(),
                player.m_284548_().m_46467_()));

        tell(player, "to " + to.m_135782_()
            + (podJourney ? " by DragonMineZ' pod packet" : "")
            + " from " + player.m_20183_().m_123344_());
    }

    /** Refuses boarding a pod on the island while the prologue holds. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMount(EntityMountEvent event)
    {
        if (!event.isMounting()
        || !(event.getEntityMounting() instanceof ServerPlayer player)
        || !(event.getEntityBeingMounted() instanceof SpacePodEntity pod))
            return;
        if (!onIsland(player)
        || !prologueHolds(player, "the island's pod restriction"))
            return;

        event.setCanceled(true);
        tell(player, "boarding a pod" + (pod.m_9236_() != player.m_9236_()
            ? " in " + pod.m_9236_().m_46472_().m_135782_() : ""));
    }

    /**
     * Does not place the pod DragonMineZ spawns in the same tick for a pod
     * journey refused into that dimension.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPodJoin(EntityJoinLevelEvent event)
    {
        // Pods loaded from disk and incoming arrival pods are never new pods of a refused journey.
        if (REFUSED_PODS.isEmpty() || event.loadedFromDisk()
        || !(event.getLevel() instanceof ServerLevel level)
        || !(event.getEntity() instanceof SpacePodEntity pod)
        || Arrival.isIncoming(pod)) return;

        Refused refused = REFUSED_PODS.get(level.m_46472_());
        if (refused == null
        || refused.tick() != level.m_46467_()) return;
        // Removed so that only one pod is stopped per refusal.
        REFUSED_PODS.remove(level.m_46472_());

        event.setCanceled(true);
        DMZSparking.LOGGER.info("[Origin] DragonMineZ' new pod for"
            + " the refused journey of {} into {} at {} is not"
            + " placed - no rider, nothing left behind.",
            refused.player(), level.m_46472_().m_135782_(),
            pod.m_20183_().m_123344_());
    }

    /** Whether DragonMineZ' pod travel packet is on the current stack. */
    private static boolean insidePodTravel()
    {
        // Matched by class name on the whole stack, so the pod packet counts however deep the
        // travel call is nested.
        return StackWalker.getInstance().walk(frames -> frames
            .anyMatch(frame -> POD_TRAVEL.equals(frame.getClassName())));
    }

    /**
     * Tells the player of a refusal, at most once per {@link #TELL_EVERY}
     * ticks; refusals in between are counted and logged with the next line.
     */
    private static void tell(ServerPlayer player, String to)
    {
        long now = player.m_284548_().m_46467_();
        Long last = TOLD_AT.get(player.m_20148_());
        // Example: told at tick 1000, refused again at 1050, so the refusal is counted. At 1100
        // the player is told again, and the log adds "1 more refused".
        if (!shouldTell(last, now))
        {
            UNTOLD.merge(player.m_20148_(), 1, Integer::sum);
            return;
        }
        TOLD_AT.put(player.m_20148_(), now);

        Integer waited = UNTOLD.remove(player.m_20148_());
        player.m_213846_(Component.m_237115_(
            heldIn(player) == OriginWorld.FROST ? REFUSED_LINE_SHIP : REFUSED_LINE));
        // Players with permission level 2 also get the operator line.
        if (player.m_20310_(2))
            player.m_213846_(Component.m_237115_(OPERATOR_LINE));

        DMZSparking.LOGGER.info("[Origin] {} tried to leave the island during the"
            + " prologue ({}) - refused{}.", name(player), to,
            waited == null ? "" : "; " + waited + " more refused since the last line");
    }

    /** The first refusal is told at once, the rest only once {@link #TELL_EVERY} ticks have passed. */
    static boolean shouldTell(Long last, long now)
    {
        // Example: with the last line at tick 0, tick 99 is silent and tick 100 is told.
        return last == null || now - last >= TELL_EVERY;
    }

    /** A refused pod journey only holds for the tick it was refused in. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event)
    {
        // Cleared at the end of every server tick, so a refusal never stops a pod in a later tick.
        if (event.phase == TickEvent.Phase.END && !REFUSED_PODS.isEmpty())
            REFUSED_PODS.clear();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event)
    {
        OURS.remove(event.getEntity().m_20148_());
        TOLD_AT.remove(event.getEntity().m_20148_());
        UNTOLD.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event)
    {
        OURS.clear();
        REFUSED_PODS.clear();
        TOLD_AT.clear();
        UNTOLD.clear();
    }

    /** Checks the travel rules against a table of cases; empty when all hold. */
    public static String probe()
    {
        var wrong = new ArrayList<String>();

        /* Each case: description, the five inputs of refuse, and the expected answer. */
        Object[][] cases = {
            { "DragonMineZ' pod packet from the island during the prologue",
                true, true, false, false, false, true },
            { "a foreign command, instant transmission or a portal from the island during the prologue",
                true, true, false, false, false, true },
            { "the ritual's own landing", true, true, true, false, false, false },
            { "an operator's origin leave", true, true, true, false, false, false },
            { "a visitor on the island without a prologue",
                true, false, false, false, false, false },
            { "a travel that does not start on the island",
                false, true, false, false, false, false },
            { "a travel back into the island", true, true, false, true, false, false },
            { "DragonMineZ' way of the dead into the Otherworld",
                true, true, false, false, true, false },
        };
        // The columns are fixed: index 0 is the text, 1 to 5 are the inputs of refuse, and 6 is
        // the expected answer.
        for (Object[] cas : cases)
        {
            boolean got = refuse(
                (boolean) cas[1], (boolean) cas[2], (boolean) cas[3],
                (boolean) cas[4], (boolean) cas[5]);
            if (got != (boolean) cas[6])
                wrong.add(cas[0] + ": " + (got ? "refused" : "let through"));
        }

        // Only a dead player heading into the Otherworld passes; a living one, or a dead one going
        // elsewhere, does not.
        if (!deathPassage(OtherworldDimension.OTHERWORLD_KEY, true)
        || deathPassage(OtherworldDimension.OTHERWORLD_KEY, false)
        || deathPassage(Level.f_46428_, true))
            wrong.add("the way of the dead is not exactly the dead's"
                + " way into the Otherworld");

        // A living player going to the Otherworld from the island during the prologue must still
        // be refused.
        if (!refuse(true, true, false, false,
            deathPassage(OtherworldDimension.OTHERWORLD_KEY, false)))
            wrong.add("a living player's pod to the Otherworld leaves the island");

        // The boundary is inclusive: exactly TELL_EVERY ticks after the last line is told again.
        if (!shouldTell(null, 0L)
        || shouldTell(0L, TELL_EVERY - 1)
        || !shouldTell(0L, TELL_EVERY))
            wrong.add("the refusal is not told first and then once per "
                + TELL_EVERY + " ticks");

        return String.join("; ", wrong);
    }

    private static String name(ServerPlayer player)
    {
        return player.m_36316_().getName();
    }
}
