// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.BooleanOp (Minecraft can't be had here).
package net.minecraft.world.phys.shapes;

/** How two shapes are combined, as a truth function of "in first" and "in second". */
public interface BooleanOp {
    BooleanOp FALSE = (a, b) -> false;
    BooleanOp OR = (a, b) -> a || b;
    BooleanOp AND = (a, b) -> a && b;
    BooleanOp ONLY_FIRST = (a, b) -> a && !b;
    BooleanOp ONLY_SECOND = (a, b) -> b && !a;
    BooleanOp NOT_SAME = (a, b) -> a != b;
    /** SRG names. */
    BooleanOp f_82689_ = AND;

    boolean apply(boolean first, boolean second);
}
