// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.pathfinder.PathFinder (Minecraft can't be had here).
package net.minecraft.world.level.pathfinder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

/**
 * Breadth-first search over standing spots (four sideways steps, one block up or down), visiting
 * at most {@code maxVisitedNodes} spots.
 */
public class PathFinder {
    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    /** A way from the mob's feet to one of the targets (the closest reached spot when none is reached). */
    public Path findPath(PathNavigationRegion region, Mob mob, Set<BlockPos> targets, float maxRange, int reach, float depthMultiplier) {
        if (targets.isEmpty()) return null;
        BlockPos start = mob.m_20183_();
        int height = Math.max(1, (int) Math.ceil(mob.m_20206_()));
        Map<BlockPos, BlockPos> from = new HashMap<>();
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        open.add(start);
        from.put(start, null);
        BlockPos best = start;
        BlockPos bestTarget = targets.iterator().next();
        double bestD = Double.MAX_VALUE;
        int visited = 0;
        BlockPos found = null;
        // The search budget is maxVisitedNodes as given, because depthMultiplier is never read.
        // Minecraft multiplies maxVisitedNodes by it. The steps here are also taken breadth-first,
        // each at equal cost, while Minecraft runs A* over the node evaluator's costed and
        // penalised nodes.
        while (!open.isEmpty() && visited < maxVisitedNodes) {
            BlockPos p = open.poll();
            visited++;
            for (BlockPos t : targets) {
                double d = p.m_123331_(t);
                if (d < bestD) { bestD = d; best = p; bestTarget = t; }
                if (Math.abs(p.m_123341_() - t.m_123341_()) + Math.abs(p.m_123342_() - t.m_123342_()) + Math.abs(p.m_123343_() - t.m_123343_()) <= reach) {
                    found = p;
                    bestTarget = t;
                }
            }
            if (found != null) break;
            int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            for (int[] s : steps) {
                for (int dy = 1; dy >= -1; dy--) {
                    BlockPos n = p.m_7918_(s[0], dy, s[1]);
                    if (from.containsKey(n) || Math.sqrt(n.m_123331_(start)) > maxRange) continue;
                    if (nodeEvaluator.canStand(region, n, height)) {
                        from.put(n, p);
                        open.add(n);
                        break;
                    }
                }
            }
        }
        BlockPos end = found != null ? found : best;
        ArrayList<Node> nodes = new ArrayList<>();
        for (BlockPos p = end; p != null; p = from.get(p)) nodes.add(new Node(p.m_123341_(), p.m_123342_(), p.m_123343_()));
        Collections.reverse(nodes);
        return new Path(nodes, bestTarget, found != null);
    }
    public Path m_77427_(PathNavigationRegion region, Mob mob, Set<BlockPos> targets, float maxRange, int reach, float depthMultiplier) {
        return findPath(region, mob, targets, maxRange, reach, depthMultiplier);
    }
}
