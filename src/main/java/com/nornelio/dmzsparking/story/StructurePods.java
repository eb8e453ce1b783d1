package com.nornelio.dmzsparking.story;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.quest.QuestLocationHelper;
import com.dragonminez.common.quest.QuestTextFormatter;
import com.dragonminez.server.world.structure.helper.StructureLocator;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.arena.PodBesideCity;
import com.nornelio.dmzsparking.galaxy.GalaxyEvents;
import com.nornelio.dmzsparking.galaxy.GalaxyState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * What a pod quest needs to know about the DragonMineZ structure that marks its place: whether the
 * structure can be in this world, why not, and where it is. The story never builds a structure; it
 * keeps the site it learned, from the locator or from a player standing inside, and lets it go once
 * the world says the structure is not there.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class StructurePods {

    public static final String POD_CRATER = "podCrater";

    /** The answers a structure question can get. */
    public enum Why {
        FOUND,
        STRUCTURES_OFF,
        NO_PLACE,
        UNKNOWN_STRUCTURE,
        /** DragonMineZ' planner has not placed the structure yet - nothing to complain about. */
        PLANNING
    }

    /** Where a kept site came from - a refuted locator site is not located again. */
    public enum Source {
        /**
         * A refuted LOCATOR site goes into REFUTED; a refuted PLAYER site does not.
         */
        LOCATOR,
        PLAYER
    }

    /** What the world says about a kept site. */
    public enum Verdict {
        /** The chunk is not loaded - nothing can be settled now. */
        UNKNOWN,
        /** The world answers yes. */
        YES,
        /** The world answers "not here" - the only case in which a kept site is given up. */
        NO
    }

    /** The answer, and when found, the ground block the quest leads to. */
    public record Found(Why why, BlockPos ground) {
        /**
         * FOUND without a ground block does not count as found.
         */
        public boolean found() {
            return why == Why.FOUND && ground != null;
        }
    }

    /** The story statuses in which a player stands at the quest. */
    static final Set<StoryStatus.Reason> STANDS_AT_QUEST = Set.of(StoryStatus.Reason.ACTIVE,
            StoryStatus.Reason.REQUIREMENTS, StoryStatus.Reason.APPROACHING, StoryStatus.Reason.UNSAFE,
            StoryStatus.Reason.BACKING_OFF);
    /** Locator answers per structure, misses included, until the server stops. */
    private static final Map<String, Optional<BlockPos>> LOCATED = new ConcurrentHashMap<>();
    /** Locator sites the world refuted - not located again until a player finds one or the server stops. */
    private static final Set<String> REFUTED = ConcurrentHashMap.newKeySet();
    /**
     * Structures whose operator warning has been logged. An entry is removed once the structure is
     * known, so a later miss warns again.
     */
    private static final Set<String> TOLD = ConcurrentHashMap.newKeySet();

    private StructurePods() {}

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // These sets are static and outlive a server. A later server in the same process would
        // otherwise inherit another world's answers.
        LOCATED.clear();
        REFUTED.clear();
        TOLD.clear();
    }

    static StoryEvent eventFor(String structureId) {
        for (StoryEvent event : StoryEvents.all()) {
            // The empty check keeps an empty id from matching events that have no pod structure.
            // Returns the first matching event in StoryEvents order.
            if (!event.podStructure().isEmpty() && event.podStructure().equals(structureId)) {
                return event;
            }
        }
        return null;
    }

    static List<String> podStructures() {
        List<String> out = new ArrayList<>();
        for (StoryEvent event : StoryEvents.all()) {
            // Keeps first-seen order and drops duplicates when several events share one structure.
            if (!event.podStructure().isEmpty() && !out.contains(event.podStructure())) {
                out.add(event.podStructure());
            }
        }
        return out;
    }

    /** The structure hosts its whole group; a lone pod keeps its arena where it stands. */
    static BlockPos podFor(MinecraftServer server, StoryEvent event) {
        // Below two pods there is no group to host, so the structure is not asked about at all.
        if (event.podStructure().isEmpty() || event.scene().pods() < 2) {
            return null;
        }
        Found found = known(server, event.podStructure());
        return found.found() ? found.ground() : null;
    }

    /** The answer for each state of the server, without the world. */
    public static Why decide(boolean siteKnown, boolean structureExists, Boolean customStructures, boolean locatorFound) {
        // Order matters. A kept site wins even with structures switched off. An unregistered
        // structure is named before the config is read. A null config, which is unreadable, falls
        // through to the locator.
        if (siteKnown) {
            return Why.FOUND;
        }
        if (!structureExists) {
            return Why.UNKNOWN_STRUCTURE;
        }
        if (Boolean.FALSE.equals(customStructures)) {
            return Why.STRUCTURES_OFF;
        }
        return locatorFound ? Why.FOUND : Why.NO_PLACE;
    }

    /** Whether a site lies within two chunks, on each axis, of the chunk the quest leads to. */
    static boolean atPod(BlockPos site, ChunkPos led) {
        // Block to chunk is a shift by 4, which floors for negatives too. With the self-test's
        // chunk (40, -3): block 648 gives 40 and block -40 gives -3, a match; 658 and -32 give 41
        // and -2, still within two; 900 gives 56, which is too far.
        return Math.abs((site.m_123341_() >> 4) - led.f_45578_) <= 2
                && Math.abs((site.m_123343_() >> 4) - led.f_45579_) <= 2;
    }

    /**
     * Judges a kept site from what the world says about it. An unloaded chunk settles nothing: a kept
     * site must not be let go for want of a loaded chunk.
     */
    public static Verdict verdict(boolean chunkLoaded, boolean inStructure) {
        if (!chunkLoaded) {
            return Verdict.UNKNOWN;
        }
        return inStructure ? Verdict.YES : Verdict.NO;
    }

    /** The craters to dig: all but the one at podIndex. */
    public static List<BlockPos> dug(List<BlockPos> craters, int podIndex) {
        List<BlockPos> out = new ArrayList<>();
        for (int i = 0; i < craters.size(); i++) {
            // An index of -1, or one past the end, matches nothing, and every crater is kept.
            if (i != podIndex) {
                out.add(craters.get(i));
            }
        }
        return out;
    }

    /** -1 if the record is missing or has no pod crater. */
    public static int podIndex(CompoundTag stageRecord) {
        // A record without the field, or a null record, reads as -1, which makes dug keep every
        // crater.
        return stageRecord != null && stageRecord.m_128441_(POD_CRATER) ? stageRecord.m_128451_(POD_CRATER) : -1;
    }

    /**
     * The record must not be null.
     */
    public static void markPod(CompoundTag stageRecord, int index) {
        stageRecord.m_128405_(POD_CRATER, index);
    }

    // ---------------------------------------------------------------- the kept site

    /**
     * The record of a kept site: the block the world is asked about, the ground the quest leads to,
     * where it was learned and whether the world has confirmed it.
     */
    public static CompoundTag site(BlockPos probe, BlockPos ground, Source source, boolean confirmed) {
        CompoundTag t = new CompoundTag();
        // The dimension is always the overworld, because sites are only learned there.
        t.m_128359_("dimension", Level.f_46428_.m_135782_().toString());
        t.m_128405_("x", probe.m_123341_());
        t.m_128405_("y", probe.m_123342_());
        t.m_128405_("z", probe.m_123343_());
        t.m_128405_("groundX", ground.m_123341_());
        t.m_128405_("groundY", ground.m_123342_());
        t.m_128405_("groundZ", ground.m_123343_());
        t.m_128359_("source", source.name());
        t.m_128379_("confirmed", confirmed);
        return t;
    }

    /** The block the world is asked about, or null if the record has none. */
    public static BlockPos probe(CompoundTag site) {
        return site != null && site.m_128441_("x") && site.m_128441_("y") && site.m_128441_("z")
                ? new BlockPos(site.m_128451_("x"), site.m_128451_("y"), site.m_128451_("z")) : null;
    }

    public static BlockPos ground(CompoundTag site) {
        // A record without groundY leads to the probe block itself.
        return site != null && site.m_128441_("groundY")
                ? new BlockPos(site.m_128451_("groundX"), site.m_128451_("groundY"), site.m_128451_("groundZ"))
                : probe(site);
    }

    // ---------------------------------------------------------------- the answers

    /** The line a player reads: why there is nothing to go to, and that the story waits. */
    public static String playerLine(String structureId, Why why) {
        String name = QuestTextFormatter.humanizeResourceIdentifier(structureId);
        // The switch covers every Why, so a new answer will not compile until it gets a line here
        // too.
        return switch (why) {
            case STRUCTURES_OFF -> "This server has DragonMineZ' structures switched off, so " + name
                    + " is not in this world and this quest cannot be finished. The story waits here - it is a server setting; tell an operator.";
            case NO_PLACE -> "DragonMineZ found no place for " + name
                    + " in this world, so this quest cannot be finished yet. The story waits here - tell an operator.";
            case UNKNOWN_STRUCTURE -> "This DragonMineZ does not know " + name
                    + ". The story waits here - tell an operator.";
            case PLANNING -> "DragonMineZ is still working out where " + name
                    + " goes in this world. The story waits a moment.";
            case FOUND -> name + " is known.";
        };
    }

    /** The line the log gets for an operator. */
    public static String operatorLine(String questKey, String structureId, Why why, BlockPos at) {
        // Vanilla /place sets no structure start, so it does not solve the quest.
        String noPlace = " This mod places nothing; vanilla /place sets no structure start, so it does not solve the quest. See /dmzsparking story blockers.";
        return switch (why) {
            case STRUCTURES_OFF -> questKey + " needs DragonMineZ' structure " + structureId
                    + ", but generateCustomStructures is off - your decision. The quest waits, nothing is skipped."
                    + noPlace;
            case NO_PLACE -> questKey + " needs DragonMineZ' structure " + structureId
                    + ", and DragonMineZ' locator found none from the world spawn. The quest waits, nothing is skipped."
                    + noPlace;
            case UNKNOWN_STRUCTURE -> questKey + " needs " + structureId
                    + ", which this DragonMineZ does not register.";
            case PLANNING -> questKey + " needs " + structureId
                    + ", which DragonMineZ' planner has not placed yet - nothing to do, it is asked again.";
            case FOUND -> questKey + ": " + structureId + " is known.";
        };
    }

    /**
     * Where this structure is, asked without creating anything: the kept site if the world does not
     * refute it, else DragonMineZ' locator from the world spawn, whose answer is kept.
     */
    public static Found known(MinecraftServer server, String structureId) {
        ServerLevel overworld = server.m_129783_();
        CompoundTag site = kept(server, structureId);
        // A kept vegeta_pod site counts only beside the pod that PodBesideCity leads to.
        ChunkPos led = "dragonminez:vegeta_pod".equals(structureId) ? PodBesideCity.ledIn(overworld) : null;
        // Only when PodBesideCity names a chunk: a null led leaves the kept site to the world's
        // verdict below.
        if (site != null && led != null && probe(site) != null && !atPod(probe(site), led)) {
            GalaxyEvents.forgetStructureSite(server, structureId,
                    "the quest now leads to chunk " + led + " (the pod beside West City)");
            site = null;
        }
        if (site != null) {
            BlockPos probe = probe(site);
            // Only a chunk the chunk source already holds is looked at, so asking never loads or
            // generates the chunk.
            boolean loaded = probe != null
                    && overworld.m_7726_().m_7131_(probe.m_123341_() >> 4, probe.m_123343_() >> 4) != null;
            // A record without full coordinates cannot be checked, so it is treated as refuted and
            // let go.
            Verdict said = probe == null ? Verdict.NO
                    : verdict(loaded, loaded && QuestLocationHelper.isInStructure(overworld, probe, structureId));
            if (said != Verdict.NO) {
                // UNKNOWN: the site stays kept until its chunk is loaded.
                if (said == Verdict.YES && !site.m_128471_("confirmed")) {
                    CompoundTag confirmed = site.m_6426_();
                    confirmed.m_128379_("confirmed", true);
                    GalaxyEvents.rememberStructureSite(server, structureId, confirmed);
                }
                // UNKNOWN also ends the wait: the kept site still answers the quest.
                waitIsOver(structureId);
                return new Found(Why.FOUND, ground(site));
            }
            // The world has no structure at the kept site: let it go.
            GalaxyEvents.forgetStructureSite(server, structureId, "the world has no " + structureId + " at " + probe);
            // Only locator sites are barred from being located again; a refuted player site lets
            // the locator try once more.
            if (Source.LOCATOR.name().equals(site.m_128461_("source"))) {
                REFUTED.add(structureId);
            }
            site = null;
        }
        // An id that does not parse gives null here and counts as a structure that does not exist.
        ResourceLocation rl = ResourceLocation.m_135820_(structureId);
        boolean exists = rl != null && overworld.m_9598_().m_175515_(Registries.f_256944_).m_7804_(rl);
        Boolean on = null;
        // Any runtime failure leaves on null, and decide then lets the locator answer.
        try {
            on = ConfigManager.getServerConfig().getWorldGen().getGenerateCustomStructures();
        } catch (RuntimeException e) {
            // The config is not readable: the locator decides.
        }
        // While the planner has not placed the Vegeta pod yet, the answer is to wait.
        if (exists && "dragonminez:vegeta_pod".equals(structureId)
                && PodBlocker.assess(server).verdict() == PodBlocker.Verdict.PLANNING) {
            return new Found(Why.PLANNING, null);
        }
        BlockPos at = null;
        // A refuted structure skips the locator, so at stays null and the answer is NO_PLACE.
        if (exists && !Boolean.FALSE.equals(on) && !REFUTED.contains(structureId)) {
            // Kept, possibly empty: a miss is not asked again until the server stops.
            at = LOCATED.computeIfAbsent(structureId,
                    id -> Optional.ofNullable(StructureLocator.locateStructure(overworld,
                    ResourceKey.m_135785_(Registries.f_256944_, rl), overworld.m_220360_()))).orElse(null);
        }
        // A located vegeta_pod counts only beside the pod that PodBesideCity leads to.
        if (at != null && led != null && !atPod(at, led)) {
            at = null;
        }
        // Passes false for siteKnown because every kept-site path has already returned or dropped
        // its site by now.
        Why why = decide(false, exists, on, at != null);
        if (why != Why.FOUND) {
            return new Found(why, null);
        }
        // The height comes from the chunk generator, so the chunk need not exist. WORLD_SURFACE_WG
        // gives the first free y above the surface, so top - 1 is the surface block itself.
        int top = overworld.m_7726_().m_8481_()
                .m_214096_(at.m_123341_(), at.m_123343_(), Heightmap.Types.WORLD_SURFACE_WG, overworld,
                overworld.m_7726_().m_214994_());
        BlockPos ground = new BlockPos(at.m_123341_(), top - 1, at.m_123343_());
        // A locator site starts unconfirmed. It is confirmed only once its chunk is loaded and the
        // world agrees.
        GalaxyEvents.rememberStructureSite(server, structureId, site(at, ground, Source.LOCATOR, false));
        waitIsOver(structureId);
        return new Found(Why.FOUND, ground);
    }

    /**
     * A player standing inside the structure in the overworld makes the site known, unless a
     * confirmed site is already kept.
     */
    static void notice(ServerPlayer player, String structureId) {
        // Sites are kept for the overworld only, so a player in any other dimension is ignored.
        if (player.m_20194_() == null || player.m_9236_().m_46472_() != Level.f_46428_) {
            return;
        }
        CompoundTag site = kept(player.m_20194_(), structureId);
        // An unconfirmed site, such as one from the locator, is replaced by what the player stands
        // in; a confirmed one is never overwritten here.
        if (site != null && site.m_128471_("confirmed")) {
            return;
        }
        ServerLevel level = player.m_284548_();
        BlockPos at = player.m_20183_();
        if (!QuestLocationHelper.isInStructure(level, at, structureId)) {
            return;
        }
        GalaxyEvents.rememberStructureSite(player.m_20194_(), structureId, site(at, at.m_7495_(), Source.PLAYER, true));
        // The player has seen it: an earlier refutation counts no more.
        REFUTED.remove(structureId);
        DMZSparking.LOGGER.info("[Story] {} stands inside {} at {} - the site is known now.",
                player.m_36316_().getName(), structureId, at.m_123344_());
        waitIsOver(structureId);
    }

    private static CompoundTag kept(MinecraftServer server, String structureId) {
        CompoundTag sites = GalaxyState.of(server).data().m_128469_("structureSites");
        // A missing structureSites tag or entry yields null.
        return sites.m_128441_(structureId) ? sites.m_128469_(structureId) : null;
    }

    /** Once a structure is known, says that the earlier warning no longer applies, if one was given. */
    private static void waitIsOver(String structureId) {
        // The info line is logged only if a warning was given. Each warning gets at most one
        // follow-up.
        if (TOLD.remove(structureId)) {
            DMZSparking.LOGGER.info("[Story] {} is known now - the quest that waited for it can be finished; the earlier warning no longer applies.",
                    structureId);
        }
    }

    /** The operator reads the reason too - once per structure until it is known. */
    public static void tellOperatorOnce(MinecraftServer server, String structureId, String questKey, Found found) {
        // PLANNING is not logged: it resolves on its own.
        if (found.why() == Why.PLANNING || !TOLD.add(structureId)) {
            return;
        }
        DMZSparking.LOGGER.warn("[Story] {}", operatorLine(questKey, structureId, found.why(), suggestion(server, structureId)));
    }

    /** The last crater of the structure's stage, or else the world spawn. */
    private static BlockPos suggestion(MinecraftServer server, String structureId) {
        StoryEvent event = eventFor(structureId);
        Stage stage = event == null ? null : Stages.stage(server, event);
        if (stage != null && !stage.craters().isEmpty()) {
            // With no event, no stage or no craters, the world spawn is suggested.
            return stage.craters().get(stage.craters().size() - 1);
        }
        return server.m_129783_().m_220360_();
    }

    // ---------------------------------------------------------------- self-test

    public static List<String> selfTest() {
        // An empty list means every check held. Each complaint names the rule that broke.
        List<String> complaints = new ArrayList<>();
        // Every crater but the pod's own is dug.
        BlockPos nappa = new BlockPos(100, 70, 100);
        BlockPos vegeta = new BlockPos(-2400, 80, 900);
        if (!dug(List.of(nappa, vegeta), 1).equals(List.of(nappa))
                || !dug(List.of(nappa, vegeta), -1).equals(List.of(nappa, vegeta))
                || !dug(List.of(nappa), 1).equals(List.of(nappa))) {
            complaints.add("the pod's crater is dug or held, or another crater is left out");
        }
        // A record without the pod field has no pod crater.
        CompoundTag old = new CompoundTag();
        CompoundTag marked = new CompoundTag();
        markPod(marked, 1);
        if (podIndex(old) != -1 || podIndex(null) != -1 || podIndex(marked) != 1) {
            complaints.add("a stage record without the pod field is not read as 'no structure crater'");
        }
        // Each missing-structure case is told apart, and a known site ends the wait.
        if (decide(false, true, Boolean.FALSE, true) != Why.STRUCTURES_OFF
                || decide(false, true, Boolean.TRUE, false) != Why.NO_PLACE
                || decide(false, true, null, true) != Why.FOUND
                || decide(true, true, Boolean.FALSE, false) != Why.FOUND
                || decide(false, false, Boolean.TRUE, true) != Why.UNKNOWN_STRUCTURE) {
            complaints.add("the three missing-structure cases are not kept apart, or a known site does not end the wait");
        }
        // A chunk that is not loaded settles nothing; only a world that answers can retire a site.
        if (verdict(false, false) != Verdict.UNKNOWN || verdict(true, true) != Verdict.YES
                || verdict(true, false) != Verdict.NO) {
            complaints.add("a site is judged where its chunk is not loaded, or the world's answer is misread");
        }
        // A kept site reads back as written.
        CompoundTag kept = site(new BlockPos(-2400, 40, 900), vegeta, Source.PLAYER, true);
        if (!new BlockPos(-2400, 40, 900).equals(probe(kept)) || !vegeta.equals(ground(kept))
                || probe(new CompoundTag()) != null || !"PLAYER".equals(kept.m_128461_("source"))
                || !kept.m_128471_("confirmed")) {
            complaints.add("a kept site does not read back as written, or an empty record counts as a site");
        }
        // The lines say why and that the story waits, and never offer /place as the way.
        String off = playerLine("dragonminez:vegeta_pod", Why.STRUCTURES_OFF);
        String noPlace = operatorLine("saiyan_saga:14", "dragonminez:vegeta_pod", Why.NO_PLACE, vegeta);
        String offOp = operatorLine("saiyan_saga:14", "dragonminez:vegeta_pod", Why.STRUCTURES_OFF, vegeta);
        if (!off.contains("switched off") || !off.contains("waits") || off.contains("/place")
                || noPlace.contains("/place structure") || noPlace.contains("finds it then")
                || !noPlace.contains("nothing is skipped") || !noPlace.contains("does not solve")
                || !offOp.contains("your decision") || !offOp.contains("places nothing")) {
            complaints.add("the missing-structure lines do not say why and that the story waits, or still offer /place as the way");
        }
        // The Saiyans' arrival spends no DragonMineZ structure on its pod.
        StoryEvent arrival = StoryEvents.byId("saiyans_arrive");
        // Expects no story event to use a pod structure at all, so podStructures() must come back
        // empty.
        if (arrival == null || !arrival.podStructure().isEmpty() || eventFor("dragonminez:vegeta_pod") != null
                || eventFor("dragonminez:goku_house") != null || !podStructures().isEmpty()) {
            complaints.add("the Saiyans' arrival lands at a DragonMineZ structure again, not at East City");
        }
        // A kept vegeta_pod site counts within two chunks of the pod beside West City, not past it.
        ChunkPos pod = new ChunkPos(40, -3);
        if (!atPod(new BlockPos(648, 70, -40), pod) || !atPod(new BlockPos(658, 70, -32), pod)
                || atPod(new BlockPos(900, 70, -40), pod)) {
            complaints.add("a kept vegeta_pod site would lead past the pod beside West City, or let go of the pod itself");
        }
        return complaints;
    }
}
