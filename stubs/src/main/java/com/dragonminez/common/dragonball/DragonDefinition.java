// Stand-in for DragonMineZ's com.dragonminez.common.dragonball.DragonDefinition (DragonMineZ can't be had here).
package com.dragonminez.common.dragonball;

import java.util.Set;

/** A wish dragon: its ball set, how many wishes it grants and the wish screen it opens. */
public class DragonDefinition {
    private final String id;
    private final String ballSetId;
    private final Set<String> extraBallSets;
    private final int wishCount;
    private final String wishScreenId;

    public DragonDefinition(String id, String ballSetId, Set<String> extraBallSets, int wishCount, String wishScreenId) {
        this.id = id;
        this.ballSetId = ballSetId;
        this.extraBallSets = extraBallSets == null ? Set.of() : extraBallSets;
        this.wishCount = wishCount;
        this.wishScreenId = wishScreenId;
    }

    public String getId() { return id; }
    public String getBallSetId() { return ballSetId; }
    public int getWishCount() { return wishCount; }
    public String getWishScreenId() { return wishScreenId; }

    public boolean supportsBallSet(String setId) {
        return setId != null && (setId.equals(ballSetId) || extraBallSets.contains(setId));
    }
}
