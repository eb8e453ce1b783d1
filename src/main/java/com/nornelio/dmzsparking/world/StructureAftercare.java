package com.nornelio.dmzsparking.world;

import com.dragonminez.server.world.structure.placement.IncrementalStructure;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.story.CityPeace;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Bauwerkspflege: geht einmal pro Bauwerk unserer Mod über das Bauwerk samt Rand, räumt
 * abgeschnittenes Laub und liegengebliebene Items weg, nimmt wilde Mobs aus dem Inneren und stößt
 * Wasser im Kern an, das fließen könnte. Erledigte Bauwerke werden in der Welt vermerkt.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class StructureAftercare {

    /** Rand um das Bauwerk, der mitgepflegt wird. */
    static final int MARGIN = 12;
    /** Wie weit die Suche durch Laub nach einem Stamm reicht. */
    static final int LEAF_REACH = 6;
    /** Abstand der Prüfpunkte um jeden Spieler. */
    static final int NEAR = 96;
    /** Zeitbudget pro Tick in Nanosekunden. */
    static final long BUDGET = 3_000_000L;
    /** Höchstzahl angestoßener Wasserblöcke pro Bauwerk. */
    static final int WATER_TICKS = 256;

    private StructureAftercare() {}

    /** Aufträge einer entladenen Welt verwerfen. */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Nur Server-Welten tragen Aufträge; die Client-Welt wird auf ihrem eigenen Thread entladen.
        if (event.getLevel() instanceof ServerLevel level) {
            JOBS.values().removeIf(job -> job.level == level);
        }
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || level.m_6907_().isEmpty()) {
            return;
        }
        // Alle 40 Ticks rund um jeden Spieler nach neuen Bauwerken sehen.
        if (level.m_46467_() % 40L == 11L) {
            for (ServerPlayer p : level.m_6907_()) {
                BlockPos at = p.m_20183_();
                // Offsets -96, 0 and 96 on both axes give a 3x3 grid, so 9 probe points per
                // player.
                for (int dx = -NEAR; dx <= NEAR; dx += NEAR) {
                    for (int dz = -NEAR; dz <= NEAR; dz += NEAR) {
                        BlockPos probe = at.m_7918_(dx, 0, dz);
                        if (level.m_46805_(probe)) {
                            notice(level, probe);
                        }
                    }
                }
            }
        }
        // One budget per level tick, shared by all jobs of this level; the loop also stops once
        // the time is used up.
        long until = System.nanoTime() + BUDGET;
        // Aufträge im Zeitbudget abarbeiten; fertige werden in der Welt als erledigt vermerkt.
        Iterator<Map.Entry<String, Job>> it = JOBS.entrySet().iterator();
        while (it.hasNext() && System.nanoTime() < until) {
            Map.Entry<String, Job> e = it.next();
            Job job = e.getValue();
            // Jobs of other levels are skipped but still cost an iteration of the shared budget.
            if (job.level != level) {
                continue; // gehört zu einer anderen Welt
            }
            // A false result leaves the job in the map; it resumes at its saved column on a later
            // tick.
            if (job.work(until)) {
                it.remove();
                Done done = Done.of(level);
                // Stored under the same key notice() builds, so this structure never gets a new
                // job in this level.
                done.set.add(e.getKey());
                done.m_77762_();
                DMZSparking.LOGGER.info(
                        "[Structure] {} cared for: {} cut leaves taken away, {} fallen items picked up, {} wild mobs taken out, {} water blocks ticked.",
                        e.getKey(), job.leaves, job.items, job.mobs, job.water);
            }
        }
    }

    /** Legt für jedes unserer Bauwerke an diesem Block einen Auftrag an, wenn es noch keinen gibt. */
    private static void notice(ServerLevel level, BlockPos at) {
        Registry<Structure> registry = level.m_9598_().m_175515_(Registries.f_256944_);
        for (var entry : level.m_215010_().m_220522_(at).keySet()) {
            ResourceLocation id = registry.m_7981_(entry);
            if (id == null || !ours(id)) {
                continue;
            }
            // Zuerst auf Höhe 64 suchen, sonst an der Probe selbst.
            StructureStart start = level.m_215010_().m_220494_(
                    new BlockPos(at.m_123341_(), 64, at.m_123343_()), entry);
            if (!start.m_73603_()) {
                start = level.m_215010_().m_220494_(at, entry);
            }
            if (!start.m_73603_()) {
                continue;
            }
            // Keyed by structure id and start chunk, so probes from several players or points
            // hitting one structure create only one job.
            String key = id + "@" + start.m_163625_().f_45578_ + "," + start.m_163625_().f_45579_;
            // Both running and finished jobs block a new one.
            if (!JOBS.containsKey(key) && !Done.of(level).set.contains(key)) {
                JOBS.put(key, new Job(level, start, entry));
            }
        }
    }

    /**
     * Ein Pflegeauftrag für ein Bauwerk: geht Säule für Säule über Bauwerk und Rand und macht dort
     * weiter, wo das Zeitbudget zuletzt ausging.
     */
    private static final class Job {
        final ServerLevel level;
        final int x0, z0, x1, z1, y0, y1;
        final BoundingBox core;
        final Structure structure;
        final long origin;
        final boolean incremental;
        int x, z;
        int leaves, items, water, mobs;

        Job(ServerLevel level, StructureStart start, Structure structure) {
            BoundingBox box = start.m_73601_();
            this.level = level;
            this.core = box;
            this.structure = structure;
            this.origin = start.m_163625_().m_45588_();
            this.incremental = structure instanceof IncrementalStructure;
            x0 = box.m_162395_() - MARGIN;
            z0 = box.m_162398_() - MARGIN;
            x1 = box.m_162399_() + MARGIN;
            z1 = box.m_162401_() + MARGIN;
            // Vertical range runs 4 below and 24 above the box, clamped to the level height; a box
            // from y 60 to 80 gives y0 56 and y1 104.
            y0 = Math.max(level.m_141937_(), box.m_162396_() - 4);
            y1 = Math.min(level.m_151558_() - 1, box.m_162400_() + 24);
            x = x0;
            z = z0;
        }

        /** Arbeitet bis zum Budget; meldet, ob der Auftrag fertig ist. */
        boolean work(long until) {
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            while (x <= x1) {
                if (System.nanoTime() >= until) {
                    return false;
                }
                // Ungeladene oder noch nicht gebaute Säulen: später weitermachen.
                if (!level.m_46805_(new BlockPos(x, 64, z)) || unbuilt(x, z)) {
                    return false;
                }
                for (int y = y0; y <= y1; y++) {
                    p.m_122178_(x, y, z);
                    BlockState s = level.m_8055_(p);
                    if (s.m_60795_()) {
                        continue;
                    }
                    // Only leaves with this property false are handled; once set they are left
                    // alone on later passes.
                    if (s.m_60734_() instanceof LeavesBlock
                            && !s.m_61143_(LeavesBlock.f_54419_)) {
                        if (core.m_71051_(p)) {
                            // Laub im Bauwerk bleibt und wird dauerhaft gemacht.
                            level.m_7731_(p, s.m_61124_(LeavesBlock.f_54419_, true), 18);
                        } else if (cutOff(p.m_7949_())) {
                            level.m_7731_(p, Blocks.f_50016_.m_49966_(), 18);
                            leaves++;
                        }
                    } else if (water < WATER_TICKS && core.m_71051_(p) && s.m_60819_().m_164512_(Fluids.f_76193_)
                            && canFlow(p)) {
                        // Wasser im Kern, das fließen könnte, einmal anstoßen.
                        level.m_186469_(p.m_7949_(), Fluids.f_76193_, 2);
                        water++;
                    }
                }
                // z runs in the inner loop and x in the outer one; x past x1 ends the column scan.
                if (++z > z1) {
                    z = z0;
                    x++;
                }
            }
            // Block bounds are inclusive, so the box needs +1 on the upper sides to cover the last
            // block.
            AABB area = new AABB(x0, y0, z0, x1 + 1, y1 + 1, z1 + 1);
            // Items are only picked up after every column is done, over the whole area including
            // the margin.
            for (ItemEntity item : level.m_6443_(ItemEntity.class, area, i -> fallen(i))) {
                item.m_146870_();
                items++;
            }
            // Wilde Mobs nur aus dem Inneren des Bauwerks nehmen.
            AABB inside = new AABB(core.m_162395_(), core.m_162396_(), core.m_162398_(),
                    core.m_162399_() + 1, core.m_162400_() + 1, core.m_162401_() + 1);
            for (Mob mob : level.m_6443_(Mob.class, inside,
                    CityPeace::wild)) {
                mob.m_146870_();
                mobs++;
            }
            return true;
        }

        /** Ob Wasser von hier nach unten oder zur Seite in einen geladenen Block fließen kann. */
        private boolean canFlow(BlockPos p) {
            for (BlockPos n : new BlockPos[] {p.m_7495_(), p.m_122012_(), p.m_122019_(),
                    p.m_122029_(), p.m_122024_()}) {
                if (level.m_46805_(n) && flowsInto(level.m_8055_(n))) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Bei schrittweise gebauten Bauwerken: ob der Chunk dieser Säule im Kern den Start noch nicht
         * als Referenz trägt, das Bauwerk dort also noch nicht steht.
         */
        private boolean unbuilt(int x, int z) {
            if (!incremental || x < core.m_162395_() || x > core.m_162399_()
                    || z < core.m_162398_() || z > core.m_162401_()) {
                return false;
            }
            LevelChunk chunk = level
                    .m_7726_().m_7131_(x >> 4, z >> 4);
            // A missing chunk counts as unbuilt, so the column is retried later instead of being
            // treated.
            return chunk == null || !chunk.m_213649_(structure).contains(origin);
        }

        /**
         * Ob dieses Laub von keinem Stamm gehalten wird: Breitensuche durch Laub bis
         * {@link #LEAF_REACH}; trifft sie auf einen Stamm, ist es nicht abgeschnitten.
         */
        private boolean cutOff(BlockPos from) {
            ArrayDeque<BlockPos> todo = new ArrayDeque<>();
            Map<BlockPos, Integer> seen = new HashMap<>();
            todo.add(from);
            seen.put(from, 0);
            while (!todo.isEmpty()) {
                BlockPos q = todo.poll();
                int d = seen.get(q);
                // All six neighbours are examined, including above and below.
                for (BlockPos n : new BlockPos[] {q.m_122012_(), q.m_122019_(), q.m_122029_(), q.m_122024_(),
                        q.m_7494_(), q.m_7495_()}) {
                    // Unloaded neighbours are skipped, not counted as support.
                    if (seen.containsKey(n) || !level.m_46805_(n)) {
                        continue;
                    }
                    BlockState s = level.m_8055_(n);
                    // A block with this tag next to any visited leaf ends the search: the leaf
                    // counts as held.
                    if (s.m_204336_(BlockTags.f_13106_)) {
                        return false;
                    }
                    // Leaves are queued only up to depth LEAF_REACH - 1 (5), so tagged blocks are
                    // found up to 6 steps away.
                    if (d + 1 < LEAF_REACH && s.m_60734_() instanceof LeavesBlock) {
                        seen.put(n, d + 1);
                        todo.add(n);
                    }
                }
            }
            return true;
        }
    }

    /** Laufende Aufträge, nach Bauwerk und Startchunk. */
    private static final Map<String, Job> JOBS = new LinkedHashMap<>();

    /** Gegenstände, die ohne Werfer herumliegend als liegengeblieben gelten. */
    static final Set<Item> LEFT_BEHIND = Set.of(
            Items.f_42398_, Items.f_42410_, Items.f_42404_, Items.f_41909_, Items.f_42579_,
            Items.f_42485_, Items.f_42658_, Items.f_42581_, Items.f_42697_, Items.f_42454_,
            Items.f_42402_, Items.f_42649_, Items.f_42521_, Items.f_42583_, Items.f_42500_,
            Items.f_42401_);

    static boolean fallen(ItemEntity item) {
        ItemStack stack = item.m_32055_();
        // Only items with no thrower qualify; a stack dropped by a player stays.
        return item.m_19749_() == null && (LEFT_BEHIND.contains(stack.m_41720_())
                || stack.m_204117_(ItemTags.f_13180_)
                || stack.m_204117_(ItemTags.f_13149_)
                || stack.m_204117_(ItemTags.f_13167_));
    }

    /** Luft oder fließendes Fluid, das keine Quelle ist: hier kann Wasser hineinfließen. */
    static boolean flowsInto(BlockState s) {
        return s.m_60795_() || (!s.m_60819_().m_76178_() && !s.m_60819_().m_76170_());
    }

    /** Prüft die reinen Teile der Pflege ohne Welt. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        if (ours(new ResourceLocation("dmzsparking", "tournament_arena"))
                || !ours(new ResourceLocation("dmzsparking", "aru_village"))
                || ours(new ResourceLocation("dragonminez", "roshi_house"))) {
            wrong.add("the care takes the wrong structures");
        }
        if (flowsInto(Blocks.f_49990_.m_49966_()) || flowsInto(Blocks.f_50069_.m_49966_())
                || !flowsInto(Blocks.f_50016_.m_49966_())) {
            wrong.add("the care ticks still water, or water without a cap");
        }
        // A single column box is 1 + 2 * 12 = 25 wide on each axis, so 25 * 25 = 625 columns.
        if (columns(0, 0, 0, 0) != 625L) {
            wrong.add("the care's margin is not counted on both sides");
        }
        return wrong;
    }

    /** Bauwerke unserer Mod, außer denen des Turniers. */
    public static boolean ours(ResourceLocation id) {
        // Namespace must be exactly dmzsparking; every path starting with "tournament" is
        // excluded.
        return "dmzsparking".equals(id.m_135827_()) && !id.m_135815_().startsWith("tournament");
    }

    /** Anzahl der Säulen samt Rand auf beiden Seiten. */
    static long columns(int minX, int minZ, int maxX, int maxZ) {
        // Widened to long before multiplying so large boxes cannot overflow int.
        return (long) (maxX - minX + 1 + 2 * MARGIN) * (maxZ - minZ + 1 + 2 * MARGIN);
    }

    /** Welche Bauwerke in dieser Welt schon gepflegt sind – dauerhaft gespeichert. */
    private static final class Done extends SavedData {
        private static final String DATA = "dmzsparking_bauwerkspflege";
        final Set<String> set = new HashSet<>();

        static Done of(ServerLevel level) {
            return level.m_8895_().m_164861_(Done::load, Done::new, DATA);
        }

        static Done load(CompoundTag tag) {
            Done d = new Done();
            // 8 is the NBT type id for strings; entries of any other type are not read.
            ListTag list = tag.m_128437_("erledigt", 8);
            for (int i = 0; i < list.size(); i++) {
                d.set.add(list.m_128778_(i));
            }
            return d;
        }

        @Override public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            for (String s : set) {
                list.add(StringTag.m_129297_(s));
            }
            tag.m_128365_("erledigt", list);
            return tag;
        }
    }
}
