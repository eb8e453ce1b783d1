package com.nornelio.dmzsparking.client;

import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

/**
 * Client-Seite der angezeigten Kampfkraft: schreibt sie auf das Entity. Getrennt gehalten,
 * damit der Server nie eine Client-Klasse berührt.
 */
public final class ShownPowerClient {

    private ShownPowerClient() {}

    public static void apply(int entityId, int shown) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Before a level is loaded, or for an unknown id, entity is null and nothing is written.
        Entity entity = level == null ? null : level.m_6815_(entityId);
        // DBSagasEntity is checked first, so it takes its own branch even if it is also an
        // IBattlePower.
        if (entity instanceof DBSagasEntity saga) {
            saga.setBattlePower(shown);
        } else if (entity instanceof IBattlePower carrier) {
            carrier.setBattlePower(shown);
        }
    }
}
