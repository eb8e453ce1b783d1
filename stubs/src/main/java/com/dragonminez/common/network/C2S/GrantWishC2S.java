// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.GrantWishC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import com.dragonminez.common.network.ServerboundMessage;
import com.dragonminez.common.wish.Wish;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Grants the wishes picked on a dragon's wish screen. */
public class GrantWishC2S implements ServerboundMessage.InContext {
    private final int dragonEntityId;
    private final String screenId;
    private final List<Integer> selectedWishIndices;
    private final List<List<UUID>> selectedTargets;

    public GrantWishC2S(int dragonEntityId, String screenId, List<Integer> selectedWishIndices, List<List<UUID>> selectedTargets) {
        this.dragonEntityId = dragonEntityId;
        this.screenId = screenId;
        this.selectedWishIndices = selectedWishIndices;
        this.selectedTargets = selectedTargets;
    }

    public int dragonEntityId() { return dragonEntityId; }
    public String screenId() { return screenId; }
    public List<Integer> selectedWishIndices() { return selectedWishIndices; }
    public List<List<UUID>> selectedTargets() { return selectedTargets; }

    /**
     * On the server's thread, at the sender's own dragon that has not granted yet (its wish screen's
     * list): grants the picked wishes, each to the players it was resolved to, then the dragon has
     * granted and leaves.
     */
    @Override
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            var wishes = com.dragonminez.common.wish.WishManager.getAllWishes().get(screenId);
            if (sender == null || wishes == null || !(sender.m_284548_().m_6815_(dragonEntityId) instanceof DragonWishEntity dragon) || !dragon.m_6084_()
                    || dragon.hasGrantedWish() || !dragon.getOwnerName().equals(sender.m_7755_().getString())
                    || dragon.getDragonDefinition() == null || !screenId.equals(dragon.getDragonDefinition().getWishScreenId())) return;
            for (int i = 0; i < selectedWishIndices.size(); i++) {
                Integer index = selectedWishIndices.get(i);
                if (index == null || index < 0 || index >= wishes.size()) continue;
                Wish wish = wishes.get(index);
                List<ServerPlayer> chosen = resolveTargets(sender, wish, i < selectedTargets.size() ? selectedTargets.get(i) : List.of());
                wish.grant(sender, chosen);
            }
            dragon.setGrantedWish(true);
        });
        ctx.get().setPacketHandled(true);
    }

    /** The online players among the ids picked for the wish. */
    public static List<ServerPlayer> resolveTargets(ServerPlayer sender, Wish wish, List<UUID> ids) {
        List<ServerPlayer> out = new ArrayList<>();
        if (sender.m_20194_() == null || ids == null) return out;
        for (UUID id : ids) {
            ServerPlayer p = sender.m_20194_().m_6846_().m_11259_(id);
            if (p != null) out.add(p);
        }
        return out;
    }

    /** A player who is dead in DragonMineZ's sense (not alive in their stats). */
    public static boolean isRevivable(ServerPlayer player) {
        return com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, player)
                .map(d -> !d.getStatus().isAlive()).orElse(false);
    }

    public static void encode(GrantWishC2S msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.dragonEntityId);
        buf.m_130070_(msg.screenId);
        buf.m_130130_(msg.selectedWishIndices.size());
        for (int i : msg.selectedWishIndices) buf.m_130130_(i);
        buf.m_130130_(msg.selectedTargets.size());
        for (List<UUID> list : msg.selectedTargets) {
            buf.m_130130_(list.size());
            for (UUID id : list) buf.m_130077_(id);
        }
    }

    public static GrantWishC2S decode(FriendlyByteBuf buf) {
        int dragon = buf.m_130242_();
        String screen = buf.m_130277_();
        int n = buf.m_130242_();
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < n; i++) indices.add(buf.m_130242_());
        int m = buf.m_130242_();
        List<List<UUID>> selectedTargets = new ArrayList<>();
        for (int i = 0; i < m; i++) {
            int k = buf.m_130242_();
            List<UUID> ids = new ArrayList<>();
            for (int j = 0; j < k; j++) ids.add(buf.m_130259_());
            selectedTargets.add(ids);
        }
        return new GrantWishC2S(dragon, screen, indices, selectedTargets);
    }
}
