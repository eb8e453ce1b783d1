// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.MultiPlayerGameMode (Minecraft can't be had here).
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;

/** The client's side of the game mode: how its clicks reach the server. */
public class MultiPlayerGameMode {
    public MultiPlayerGameMode() {
    }

    /**
     * A click on a slot of the open menu of this id: the client's side of the menu takes it at once,
     * and the click goes to the server, which takes it on its side.
     */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player player) {
        if (player.f_36096_.f_38840_ != containerId) return;
        player.f_36096_.clicked(slotId, button, type, player);
        if (player instanceof LocalPlayer local) local.f_108617_.send(new ServerboundContainerClickPacket(containerId, slotId, button, type));
    }
}
