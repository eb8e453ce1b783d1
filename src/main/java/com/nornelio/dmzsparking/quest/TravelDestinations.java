package com.nornelio.dmzsparking.quest;

import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.nornelio.dmzsparking.arena.ExpoLevel;
import com.nornelio.dmzsparking.arena.NullRealm;
import com.nornelio.dmzsparking.place.SuperPlaces;
import com.nornelio.dmzsparking.warp.ShinGate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Who brings the player somewhere, and to which destinations.
 */
public final class TravelDestinations {

    private static final ResourceLocation MASTER_TRUNKS =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "master_trunks");
    private static final ResourceLocation MASTER_WHIS =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "master_whis");

    // Saga quests whose completion opens destinations.
    private static final String BET = "u7vsu6_saga:1";
    private static final String TO_BLACK = "black_saga:12";
    /** Opens the time machine and the Sacred World of Universe 10. */
    private static final String ARRIVAL_FROM_FUTURE = "black_saga:1";
    /** Opens the time machine. */
    private static final String FUTURE_OPENS = "android_saga:15";
    /** The arena dimension; the arena is not offered while standing in it. */
    private static final ResourceLocation ARENA = ResourceLocation.fromNamespaceAndPath("dmzsparking",
            "universal_arena");

    /** Menu icons per destination. */
    private static final int ICON_EARTH = 0;
    /**
     * Values end up in Target.symbol; Zuno's planet shares the arena icon and the Sacred World the
     * palace icon.
     */
    private static final int ICON_FUTURE_EARTH = 1;
    private static final int ICON_OTHERWORLD = 2;
    private static final int ICON_PALACE = 3;
    private static final int ICON_EXPO = 4;
    private static final int ICON_ARENA = 5;
    private static final int ICON_VOID = 6;
    private static final int ICON_MACHINE = 7;

    /** The time machine. */
    public static final String MACHINE = "maschine";

    /** Destination keys. */
    public static final String SOIL = "erde";
    /**
     * These keys are compared with the target a player sends in TravelC2SPacket, which is limited
     * to 64 characters.
     */
    public static final String FUTURE = "zukunft";
    public static final String PALACE = "palast";
    public static final String OTHERWORLD = "jenseits";

    public static final String TOURNAMENT = "turnier";
    public static final String NULL_REALM_ID = "nullreich";
    public static final String EXPO = "expo";

    public static final String DESTROYER = "zerstoererplanet";
    public static final String SACRED_U10 = "sacred_world_u10";
    public static final String ZUNO = "zuno";
    public static final String BROLY_FIELD = "broly_field";

    private TravelDestinations() {}

    /**
     * label is the menu text, key the value compared with a player's pick, symbol one of the ICON_
     * values.
     */
    public record Target(String label, String key, int symbol) {}

    /** The destinations an NPC with this id offers the player. */
    public static List<Target> targetsFor(String npcId, Player player) {
        List<Target> targets = new ArrayList<>();
        if (npcId == null || player == null) return targets;
        String lower = npcId.toLowerCase(Locale.ROOT);
        // Checked first: an id containing both "trunks" and "whis" gets only the time machine.
        if (lower.contains("trunks")) {
            // Trunks only offers the time machine, and only once it is open.
            if (machineOpen(player)) targets.add(new Target("Time Machine", MACHINE, ICON_MACHINE));
            return targets;
        }
        if (lower.contains("whis") || lower.contains("zeno")) ferryTargets(targets, player);
        return targets;
    }

    /** The destinations Whis and Zeno offer. */
    private static void ferryTargets(List<Target> targets, Player player) {
        // The four base destinations are always offered, even in the dimension the player stands
        // in.
        targets.add(new Target("Earth", SOIL, ICON_EARTH));
        targets.add(new Target("Future Earth", FUTURE, ICON_FUTURE_EARTH));
        targets.add(new Target("Zeno's Palace", PALACE, ICON_PALACE));
        targets.add(new Target("Other World", OTHERWORLD, ICON_OTHERWORLD));

        // The arena opens with the bet, but is not offered from inside the arena.
        if (SuperSagas.completed(player, BET)
                && !player.m_9236_().m_46472_().m_135782_().equals(ARENA)) {
            targets.add(new Target("U7vsU6 Arena", TOURNAMENT, ICON_ARENA));
        }
        // Zuno's planet needs the unlock tag and is not offered on the planet itself.
        if (offersZuno(player.m_19880_().contains("dmzsparking.zuno_unlocked"),
                player.m_9236_().m_46472_().equals(SuperPlaces.ZUNO))) {
            targets.add(new Target("Zuno's Planet", ZUNO, ICON_ARENA));
        }
        // The Sacred World of Universe 10 needs the arrival from the future and is not offered there.
        if (offersU10(SuperSagas.completed(player, ARRIVAL_FROM_FUTURE),
                player.m_9236_().m_46472_().equals(SuperPlaces.U10))) {
            targets.add(new Target("Sacred World of Universe 10", SACRED_U10, ICON_PALACE));
        }
        // Expo and Void both need TO_BLACK; each is hidden only inside its own dimension.
        if (SuperSagas.completed(player, TO_BLACK)) {
            if (!player.m_9236_().m_46472_().equals(ExpoLevel.DIMENSION))
                targets.add(new Target("Zeno Expo", EXPO, ICON_EXPO));
            if (!player.m_9236_().m_46472_().equals(NullRealm.DIMENSION))
                targets.add(new Target("World of Void", NULL_REALM_ID, ICON_VOID));
        }
    }

    /**
     * Zuno's planet is offered only when it is unlocked and the player is not already there.
     */
    static boolean offersZuno(boolean coordinates, boolean there) {
        // The first argument is whether the player carries the "dmzsparking.zuno_unlocked" tag.
        return coordinates && !there;
    }

    /**
     * The Sacred World of Universe 10 is offered only after the arrival from the future and
     * when the player is not already there.
     */
    static boolean offersU10(boolean blackArrived, boolean there) {
        return blackArrived && !there;
    }

    /** Self-check of the offer rules; returns the problems found. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // Only (true, false) may offer; a missing record or standing there must not.
        if (!offersZuno(true, false) || offersZuno(false, false) || offersZuno(true, true)
                || !offersU10(true, false) || offersU10(false, false) || offersU10(true, true))
            wrong.add("travel: Zuno's planet or the Sacred World of Universe 10 is offered without its record, or where one stands");
        return wrong;
    }

    /** The destinations this entity offers the player. */
    public static List<Target> targetsFor(Entity subject, Player player) {
        List<Target> targets = new ArrayList<>();
        if (subject == null || player == null) return targets;
        // Trunks is checked first, so it never gets the ferry list.
        if (isTrunks(subject)) {
            if (machineOpen(player)) targets.add(new Target("Time Machine", MACHINE, ICON_MACHINE));
            return targets;
        }
        if (isWhis(subject) || isZeno(subject)) ferryTargets(targets, player);
        else if (ShinGate.isShin(subject)) ShinGate.targets(targets, subject, player);
        return targets;
    }

    /** Whether the time machine is open for this player. */
    public static boolean machineOpen(Player player) {
        // Example: standing in the future with no quest done still opens the machine, so Trunks
        // there can take the player back.
        return machineOpen(player.m_9236_().m_46472_().equals(TimeMachine.FUTURE),
                SuperSagas.completed(player, FUTURE_OPENS),
                SuperSagas.completed(player, ARRIVAL_FROM_FUTURE));
    }

    /**
     * The machine is open in the future, or once either opening saga quest is completed.
     */
    public static boolean machineOpen(boolean whereItStands, boolean futureOpened, boolean blackArrived) {
        return whereItStands || futureOpened || blackArrived;
    }

    public static boolean isTrunks(Entity subject) {
        // Counts as Trunks by the master entity type or as a quest NPC with id "trunks".
        ResourceLocation variant = ForgeRegistries.ENTITY_TYPES.getKey(subject.m_6095_());
        return MASTER_TRUNKS.equals(variant)
                || subject instanceof QuestNPCEntity npc && "trunks".equals(npc.getNpcId());
    }
    public static boolean isWhis(Entity subject) {
        ResourceLocation variant = ForgeRegistries.ENTITY_TYPES.getKey(subject.m_6095_());
        return MASTER_WHIS.equals(variant)
                || subject instanceof QuestNPCEntity npc && "whis".equals(npc.getNpcId());
    }
    /** Zeno answers under two NPC ids. */
    public static boolean isZeno(Entity subject) {
        // Unlike Trunks and Whis, no entity type is checked, only the quest NPC id.
        return subject instanceof QuestNPCEntity npc && zenoId(npc.getNpcId());
    }
    public static boolean zenoId(String npcId) {
        return "zeno".equals(npcId) || "zeno_future".equals(npcId);
    }
    /** Einer, bei dem das Reisemenü offen steht. */
    public static boolean isFerryman(Entity subject) {
        // Must cover every kind targetsFor(Entity, ...) serves; otherwise
        // TravelC2SPacket.offeredNear rejects its picks.
        return isTrunks(subject) || isWhis(subject) || isZeno(subject) || ShinGate.isShin(subject);
    }
}
