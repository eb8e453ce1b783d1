// Stand-in for DragonMineZ's com.dragonminez.common.network.ITTargetEntry (DragonMineZ can't be had here).
package com.dragonminez.common.network;

/** One instant transmission target: a party member, a master, or one added from outside. */
public class ITTargetEntry {
    public enum Type { PARTY, MASTER, EXTERNAL }

    private final Type type;
    private final String id;
    private final String name;
    private final String dimension;
    private final boolean reachable;
    private final int kiCost;

    public ITTargetEntry(Type type, String id, String name, String dimension, boolean reachable, int kiCost) {
        this.type = type;
        this.id = id;
        this.name = name;
        this.dimension = dimension;
        this.reachable = reachable;
        this.kiCost = kiCost;
    }

    public Type getType() { return type; }
    public String getId() { return id; }
    public String getName() { return name; }
    public String getDimension() { return dimension; }
    public boolean isReachable() { return reachable; }
    public int getKiCost() { return kiCost; }
    /** Sort order: party members first, then masters, then the rest. */
    public int getPriority() { return type.ordinal(); }
    public Type type() { return type; }
    public String id() { return id; }
    public String name() { return name; }
    public String dimension() { return dimension; }
    public boolean reachable() { return reachable; }
    public int kiCost() { return kiCost; }
}
