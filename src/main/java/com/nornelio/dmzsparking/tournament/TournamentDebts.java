package com.nornelio.dmzsparking.tournament;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The own mode of a watching fighter who was offline when the tournament let him go: noted
 * here and put back when he logs in again, together with the watching mark.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class TournamentDebts extends SavedData {

    private static final String NAME = "dmzsparking_tournament_debts";

    /** What is owed to a player: his game mode and the four abilities as they were. */
    private record Owed(String mode, boolean invulnerable, boolean noGravity, boolean mayFly, boolean flying) {
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128359_("mode", mode);
            t.m_128379_("invulnerable", invulnerable);
            t.m_128379_("noGravity", noGravity);
            t.m_128379_("mayFly", mayFly);
            t.m_128379_("flying", flying);
            return t;
        }

        static Owed load(CompoundTag t) {
            return new Owed(t.m_128461_("mode"), t.m_128471_("invulnerable"), t.m_128471_("noGravity"),
                    t.m_128471_("mayFly"), t.m_128471_("flying"));
        }
    }

    private final Map<UUID, Owed> owed = new LinkedHashMap<>();

    public TournamentDebts() {
    }

    /** Kept with the overworld, wherever the ring stands. */
    private static TournamentDebts of(ServerLevel level) {
        ServerLevel overworld = level.m_7654_().m_129783_();
        return (overworld == null ? level : overworld).m_8895_()
                .m_164861_(TournamentDebts::load, TournamentDebts::new, NAME);
    }

    private static TournamentDebts load(CompoundTag tag) {
        TournamentDebts debts = new TournamentDebts();
        for (String key : tag.m_128431_()) {
            try {
                debts.owed.put(UUID.fromString(key), Owed.load(tag.m_128469_(key)));
            } catch (IllegalArgumentException broken) {
                DMZSparking.LOGGER.warn("[Tournament] a noted mode under '{}' is no player id - dropped.", key);
            }
        }
        return debts;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        for (Map.Entry<UUID, Owed> e : owed.entrySet()) tag.m_128365_(e.getKey().toString(), e.getValue().save());
        return tag;
    }

    /** Notes an offline player's own mode, to be put back at his next login. A later note replaces an earlier one. */
    public static void note(ServerLevel level, UUID player, String priorMode, boolean invulnerable,
                            boolean noGravity, boolean mayFly, boolean flying) {
        if (player == null || priorMode == null) return;
        TournamentDebts debts = of(level);
        debts.owed.put(player, new Owed(priorMode, invulnerable, noGravity, mayFly, flying));
        debts.m_77762_();
        DMZSparking.LOGGER.info("[Tournament] {} was offline when let go - his mode {} is put back at his next login.",
                player, priorMode);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        TournamentDebts debts = of(player.m_284548_());
        Owed o = debts.owed.remove(player.m_20148_());
        if (o == null) return;
        debts.m_77762_();
        // SURVIVAL is the fallback for a mode name that does not match, as at an online release.
        player.m_143403_(GameType.m_46402_(o.mode(), GameType.SURVIVAL));
        player.m_20331_(o.invulnerable());
        player.m_20242_(o.noGravity());
        player.m_150110_().f_35936_ = o.mayFly();
        player.m_150110_().f_35935_ = o.flying();
        player.m_6885_();
        player.getPersistentData().m_128473_("dmzsparking_watching");
    }
}
