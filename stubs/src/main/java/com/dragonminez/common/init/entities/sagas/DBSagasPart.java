// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.sagas.DBSagasPart (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities.sagas;

/** A hit zone of a saga fighter: name, size and offset from the body. */
public class DBSagasPart {
    private final DBSagasEntity owner;
    private final String name;
    private final float width;
    private final float height;
    private final float offsetX;
    private final float offsetZ;
    private final float offsetY;

    public DBSagasPart(DBSagasEntity owner, String name, float width, float height, float offsetX, float offsetZ, float offsetY) {
        this.owner = owner;
        this.name = name;
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetZ = offsetZ;
        this.offsetY = offsetY;
    }

    public DBSagasEntity getOwner() { return owner; }
    public String getName() { return name; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public float getOffsetX() { return offsetX; }
    public float getOffsetY() { return offsetY; }
    public float getOffsetZ() { return offsetZ; }
}
