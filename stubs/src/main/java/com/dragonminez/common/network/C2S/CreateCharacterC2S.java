// Stand-in for the message DragonMineZ's character creation screen sends when a character is finished (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import net.minecraft.server.level.ServerPlayer;

/** Finishes the character made in the creation screen: its race is set and it counts as created; the stats go back to the client. */
public class CreateCharacterC2S implements ServerboundMessage {
    private final String race;

    public CreateCharacterC2S(String race) {
        this.race = race;
    }

    public String race() { return race; }

    @Override
    public void handle(ServerPlayer sender) {
        var data = com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, sender).orElse(null);
        // A character is made once; remaking it takes DragonMineZ' own reset first.
        if (data == null || data.getStatus().isHasCreatedCharacter()) return;
        data.getCharacter().setRace(race);
        data.getStatus().setHasCreatedCharacter(true);
        com.dragonminez.common.network.S2C.StatsSyncS2C.sendRequested(sender);
    }
}
