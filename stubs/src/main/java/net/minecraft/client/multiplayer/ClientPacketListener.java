// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientPacketListener (Minecraft can't be had here).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundMerchantOffersPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.network.protocol.game.ServerboundSelectTradePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The client's connection: the player list, what is sent (packets and commands reach the
 * integrated server, which handles them with its next tick's tasks as the player this client
 * plays) and what the server's entity tracking sends it.
 */
public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> playerInfo = new LinkedHashMap<>();

    public void addPlayerInfo(PlayerInfo info) {
        this.playerInfo.put(info.getProfile().getId(), info);
    }

    public void removePlayerInfo(UUID id) {
        this.playerInfo.remove(id);
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return this.playerInfo.get(id);
    }

    public PlayerInfo m_104949_(UUID id) {
        return getPlayerInfo(id);
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return Collections.unmodifiableCollection(this.playerInfo.values());
    }

    public Collection<PlayerInfo> m_105142_() {
        return getOnlinePlayers();
    }

    /**
     * Sends a packet to the server, which handles it as the game's does: the player's move and the
     * move of the vehicle he steers (taken at once, before the server's next tick, as the game's
     * server takes moves between its ticks),
     * a trade picked in the merchant menu the player has open (its payment goes into the menu's slots),
     * a click on a slot of his open menu (taking a merchant menu's result makes the trade), after both
     * of which the client is sent what the menu's slots hold, the menu he closed (the server closes
     * it: a merchant's trade ends, the payment goes back).
     */
    public void send(Packet<?> packet) {
        ServerPlayer sender = LocalConnection.getClientPlayer();
        if (packet instanceof ServerboundMovePlayerPacket move) {
            if (sender != null) sender.f_8906_.handleMovePlayer(move);
            return;
        }
        if (packet instanceof ServerboundMoveVehiclePacket move) {
            if (sender != null) sender.f_8906_.handleMoveVehicle(move);
            return;
        }
        toServer(player -> {
            if (packet instanceof ServerboundSelectTradePacket trade && player.f_36096_ instanceof MerchantMenu menu) {
                menu.m_40063_(trade.getItem());
                menu.m_40072_(trade.getItem());
                player.f_8906_.m_9829_(new ClientboundContainerSetContentPacket(menu));
            } else if (packet instanceof ServerboundContainerClickPacket click && player.f_36096_.f_38840_ == click.getContainerId()) {
                player.f_36096_.clicked(click.getSlotNum(), click.getButtonNum(), click.getClickType(), player);
                player.f_8906_.m_9829_(new ClientboundContainerSetContentPacket(player.f_36096_));
            } else if (packet instanceof ServerboundContainerClosePacket close && player.f_36096_.f_38840_ == close.getContainerId()) {
                player.doCloseContainer();
            }
        });
    }

    public void m_104955_(Packet<?> packet) {
        send(packet);
    }

    /** Sends a command (without the slash): the server runs it as the player; true as it is accepted for sending. */
    public boolean sendUnsignedCommand(String command) {
        toServer(player -> player.m_20194_().m_129892_().m_230957_(player.m_20203_(), command));
        return true;
    }

    public boolean m_246623_(String command) {
        return sendUnsignedCommand(command);
    }

    /** What the server does with a message of this client, with its next tick's tasks, for the player the client plays. */
    private static void toServer(java.util.function.Consumer<ServerPlayer> handling) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer player = LocalConnection.getClientPlayer();
        if (server != null && player != null) server.execute(() -> handling.accept(player));
    }

    /**
     * Handles what the server sent (the packets of the game's entity tracking and of the menus it
     * opens; others are only kept on the server's side): a tracked entity's copy joins the client's
     * level (its type's, or a remote player, with the entity's id, UUID, place, name and synched
     * data), moves, takes its changed data and riders, and leaves it; a menu the server opened gets
     * its client side and the screen registered for its type, a merchant menu the offers sent, the
     * open menu's slots and cursor what the server's hold.
     */
    public void handle(Packet<?> packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        if (packet instanceof ClientboundOpenScreenPacket open) {
            MenuScreens.create(open.getType(), Minecraft.getInstance(), open.getContainerId(), open.getTitle());
        } else if (packet instanceof ClientboundMerchantOffersPacket offers) {
            Player player = Minecraft.getInstance().player;
            if (player != null && player.f_36096_.f_38840_ == offers.getContainerId() && player.f_36096_ instanceof MerchantMenu menu) {
                menu.setOffers(offers.getOffers());
            }
        } else if (packet instanceof ClientboundContainerSetContentPacket content) {
            Player player = Minecraft.getInstance().player;
            if (player == null || player.f_36096_.f_38840_ != content.getContainerId()) return;
            for (int i = 0; i < content.getItems().size() && i < player.f_36096_.f_38839_.size(); i++)
                player.f_36096_.f_38839_.get(i).m_5852_(content.getItems().get(i).m_41777_());
            player.f_36096_.m_142503_(content.getCarriedItem().m_41777_());
        } else if (packet instanceof ClientboundAddEntityPacket add) {
            Entity from = add.entity();
            // Sent before the client followed its player into another world: no longer his.
            if (!from.m_9236_().m_46472_().equals(level.m_46472_())) return;
            Entity copy = from instanceof Player p ? new RemotePlayer(level, p.m_36316_()) : from.m_6095_().m_20615_(level);
            if (copy == null) return;
            copy.m_20234_(from.m_19879_());
            copy.m_20084_(from.m_20148_());
            copy.m_7678_(from.m_20185_(), from.m_20186_(), from.m_20189_(), from.m_146908_(), from.m_146909_());
            copy.m_5616_(from.m_6080_());
            copy.m_6593_(from.m_7770_());
            copy.m_20088_().assignValues(from.m_20088_().getNonDefaultValues());
            if (copy instanceof LivingEntity living && from instanceof LivingEntity health) living.m_21153_(health.m_21223_());
            level.addEntity(copy.m_19879_(), copy);
        } else if (packet instanceof ClientboundRemoveEntitiesPacket remove) {
            for (int id : remove.getEntityIds()) level.removeEntity(id, Entity.RemovalReason.DISCARDED);
        } else if (packet instanceof ClientboundTeleportEntityPacket moved) {
            Entity copy = level.m_6815_(moved.getId());
            if (copy != null) copy.m_6453_(moved.getX(), moved.getY(), moved.getZ(), moved.getyRot(), moved.getxRot(), 3, true);
        } else if (packet instanceof ClientboundSetEntityDataPacket data) {
            Entity copy = level.m_6815_(data.id());
            if (copy != null) copy.m_20088_().assignValues(data.packedItems());
        } else if (packet instanceof ClientboundSetPassengersPacket riders) {
            Entity vehicle = level.m_6815_(riders.getVehicle());
            if (vehicle == null) return;
            List<Integer> ids = java.util.Arrays.stream(riders.getPassengers()).boxed().toList();
            for (Entity rider : new ArrayList<>(vehicle.m_20197_())) if (!ids.contains(rider.m_19879_())) rider.m_8127_();
            for (int id : ids) {
                Entity rider = level.m_6815_(id);
                if (rider != null && rider.m_20202_() != vehicle) rider.m_7998_(vehicle, true);
            }
        }
    }
}
