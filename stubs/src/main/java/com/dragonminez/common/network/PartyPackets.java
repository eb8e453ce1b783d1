// Stand-in for DragonMineZ's com.dragonminez.common.network.PartyPackets (DragonMineZ can't be had here).
package com.dragonminez.common.network;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Party messages: the HUD list of members and their stat sheets. */
public final class PartyPackets {
    private PartyPackets() {
    }

    /** A member shown on the party HUD. */
    public record HudMember(UUID id, String name, float health, float maxHealth, boolean leader) {
    }

    /** A member's stat sheet; on arrival the client's party stats cache keeps it. */
    public record MemberStats(UUID id, String name, String race, String characterClass, int level, boolean online,
                              int strength, int strikePower, int resistance, int vitality, int kiPower, int energy) implements ClientboundSync {
        @Override
        public void applyOnClient() {
            com.dragonminez.client.gui.character.PartyStatsCache.put(id, this);
        }

        @Override
        public boolean forThisClientOnly() { return true; }
    }

    /** Asks for the stat sheets of the party members. */
    public static class RequestStatsC2S implements ServerboundMessage {
        @Override
        public void handle(ServerPlayer sender) {
            for (ServerPlayer member : com.dragonminez.common.quest.PartyManager.getAllPartyMembers(sender)) {
                var d = com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, member).orElse(null);
                if (d == null) continue;
                var s = d.getStats();
                NetworkHandler.sendToPlayer(new MemberStats(member.m_20148_(), member.m_36316_().getName(), d.getCharacter().getRaceName(), d.getCharacter().getCharacterClass(),
                        d.getLevel(), true, s.getStrength(), s.getStrikePower(), s.getResistance(), s.getVitality(), s.getKiPower(), s.getEnergy()), sender);
            }
        }
    }
}
