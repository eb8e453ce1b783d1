// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.pathfinder.Path (Minecraft can't be had here).
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/** A found way: its steps, its target and whether the last step reaches the target. */
public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = new ArrayList<>(nodes);
        this.target = target;
        this.reached = reached;
    }

    public boolean canReach() { return reached; }
    public boolean m_77403_() { return canReach(); }

    public BlockPos getTarget() { return target; }
    public BlockPos m_77406_() { return getTarget(); }

    public Node getEndNode() { return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1); }
    public Node m_77395_() { return getEndNode(); }

    public int getNodeCount() { return nodes.size(); }
    public int m_77398_() { return getNodeCount(); }

    public Node getNode(int i) { return nodes.get(i); }

    public int getNextNodeIndex() { return nextNodeIndex; }
    public void advance() { nextNodeIndex++; }
    public boolean isDone() { return nextNodeIndex >= nodes.size(); }
}
