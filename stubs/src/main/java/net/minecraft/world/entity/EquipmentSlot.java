// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.EquipmentSlot (Minecraft can't be had here).
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(Type.HAND, 0, 0, "mainhand"),
    OFFHAND(Type.HAND, 1, 5, "offhand"),
    FEET(Type.ARMOR, 0, 1, "feet"),
    LEGS(Type.ARMOR, 1, 2, "legs"),
    CHEST(Type.ARMOR, 2, 3, "chest"),
    HEAD(Type.ARMOR, 3, 4, "head");

    public enum Type {
        HAND,
        ARMOR
    }

    private final Type type;
    private final int index;
    private final int filterFlag;
    private final String name;

    EquipmentSlot(Type type, int index, int filterFlag, String name) {
        this.type = type;
        this.index = index;
        this.filterFlag = filterFlag;
        this.name = name;
    }

    public Type m_20743_() {
        return getType();
    }

    public Type getType() {
        return type;
    }

    /** Index within its own list (hands or armour). */
    public int m_20749_() {
        return getIndex();
    }

    public int getIndex() {
        return index;
    }

    public int m_20750_() {
        return getFilterFlag();
    }

    public int getFilterFlag() {
        return filterFlag;
    }

    public String getName() {
        return name;
    }

}
