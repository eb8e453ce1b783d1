// Stand-in for DragonMineZ's com.dragonminez.common.alignment.NpcDispositionService (DragonMineZ can't be had here).
package com.dragonminez.common.alignment;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Whether an NPC deals with a player, by the player's alignment band. Each NPC key may be given the
 * band it refuses ({@link #setRefusedBand}); good masters refuse evil players (alignment below
 * {@link #GOOD_ALIGNMENT_MIN}), evil masters good ones (above {@link #EVIL_ALIGNMENT_MAX}).
 */
public final class NpcDispositionService {
    private static final Set<String> GOOD_ALIGNED_MASTERS = Set.of("roshi", "goku", "kingkai", "dende", "kami", "popo", "whis");
    private static final Set<String> EVIL_ALIGNED_MASTERS = Set.of("cell");
    private static final int GOOD_ALIGNMENT_MIN = 41;
    private static final int EVIL_ALIGNMENT_MAX = 60;
    private static final Map<String, AlignmentBand> REFUSES = new HashMap<>();

    static {
        GOOD_ALIGNED_MASTERS.forEach(m -> REFUSES.put(m, AlignmentBand.EVIL));
        EVIL_ALIGNED_MASTERS.forEach(m -> REFUSES.put(m, AlignmentBand.GOOD));
    }

    private NpcDispositionService() {
    }

    public static void setRefusedBand(String npcKey, AlignmentBand band) {
        if (band == null) REFUSES.remove(npcKey); else REFUSES.put(npcKey, band);
    }

    /** The key an NPC is known by: master name, quest NPC id, or the entity type path. */
    public static String resolveNpcKey(Entity e) {
        if (e instanceof MastersEntity m && !m.getMasterName().isEmpty()) return m.getMasterName();
        if (e instanceof QuestNPCEntity q && !q.getNpcId().isEmpty()) return q.getNpcId();
        if (e == null) return "";
        var key = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        return key == null ? "" : key.m_135815_().toLowerCase(Locale.ROOT);
    }

    private static AlignmentBand bandOf(ServerPlayer p) {
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        return d == null ? AlignmentBand.NEUTRAL : AlignmentBand.fromValue(d.getResources().getAlignment());
    }

    public static boolean dislikes(ServerPlayer player, Entity npc, String npcKey) {
        String key = npcKey != null && !npcKey.isEmpty() ? npcKey : resolveNpcKey(npc);
        AlignmentBand refused = REFUSES.get(key);
        return refused != null && refused == bandOf(player);
    }

    /** A message why the NPC won't talk, or null. */
    public static Component getDialogueBlocker(ServerPlayer player, Entity npc) {
        return dislikes(player, npc, null) ? Component.m_237115_("message.dragonminez.npc.refuses_dialogue") : null;
    }

    /** A message why the NPC won't serve (train, sell), or null. */
    public static Component getServiceBlocker(ServerPlayer player, String npcKey) {
        return dislikes(player, null, npcKey) ? Component.m_237115_("message.dragonminez.npc.refuses_service") : null;
    }
}
