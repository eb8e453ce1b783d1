// Stand-in for DragonMineZ's com.dragonminez.common.dragonball.DragonRadarDefinition (DragonMineZ can't be had here).
package com.dragonminez.common.dragonball;

/** A dragon radar and the ball set it finds. */
public class DragonRadarDefinition {
    private final String id;
    private final String ballSetId;

    public DragonRadarDefinition(String id, String ballSetId) {
        this.id = id;
        this.ballSetId = ballSetId;
    }

    public String getId() { return id; }
    public String getBallSetId() { return ballSetId; }
}
