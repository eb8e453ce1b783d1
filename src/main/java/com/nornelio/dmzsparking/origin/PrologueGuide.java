/*
 * Decides what the Namek prologue guide points a player at, then sends that to the story tracker,
 * the quest mark and the guide beam. `of` turns a step and its lesson state into a Guide, and
 * `refresh` resolves that Guide to a position and pushes it. When the player is off Namek, or the
 * step shows no guide, `refresh` clears the tracker and the beam. The Frost and Saiyan guides take
 * precedence when they claim the player. BEAMS remembers each player's last beam so only changes
 * go out; it is cleared on logout, and a dimension change triggers a refresh.
 */
package com.nornelio.dmzsparking.origin;

import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.living.Residents;
import com.nornelio.dmzsparking.story.QuestMark;
import com.nornelio.dmzsparking.story.StoryTracker;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class PrologueGuide {

    /**
     * Key-binding ids inserted into task text as keybind components.
     */
    static final String KEY_CHARGE = "key.dragonminez.ki_charge";

    static final String KEY_FLY = "key.dragonminez.fly_key";

    public static final String KEY_STATS = "key.dragonminez.stats_menu";

    public static final String KEY_HUB = "key.dmzsparking.hub";

    /**
     * The only place id any guide uses. `placeOf` answers every place guide with one fixed column.
     */
    static final String NEEDLE = "needle";

    /**
     * `task` picks the translation suffix, and `key` is inserted as a keybind when set. Exactly
     * one of `npc` and `place` is set, which `probe` checks, and `mark` says whether the islander
     * gets a quest mark.
     */
    public record Guide(String task, String key, String npc, String place, boolean mark) {
    }

    // Last beam sent to each player, so unchanged beams are not sent again.
    private static final Map<UUID, GuideBeamS2CPacket> BEAMS = new ConcurrentHashMap<>();

    private PrologueGuide() {
    }

    /**
     * The lesson steps KI, FLUG and SPARRING follow three stages. Not yet accepted sends the
     * player to the teacher, marked. Done sends them back to the teacher, marked. In progress is
     * the practice itself, unmarked; for example, FLUG in progress points at the needle with the
     * fly key.
     */
    public static Guide of(NamekPrologue.Step step, boolean accepted, boolean done) {
        if (step == null) {
            return null;
        }
        return switch (step) {
            case AELTESTER -> new Guide("talk", null, "nautil", null, true);
            case AUFTRAG -> new Guide("return", null, "nautil", null, true);
            case KI -> !accepted ? new Guide("learn", null, "murex", null, true)
                    : done ? new Guide("return", null, "murex", null, true)
                    : new Guide("ki", KEY_CHARGE, "murex", null, false);
            case FLUG -> !accepted ? new Guide("learn", null, "murex", null, true)
                    : done ? new Guide("return", null, "murex", null, true)
                    : new Guide("needle", KEY_FLY, null, NEEDLE, false);
            case SPARRING -> !accepted ? new Guide("face", null, "limaks", null, true)
                    : done ? new Guide("return", null, "limaks", null, true)
                    : new Guide("fight", null, "limaks", null, false);
            case ERWACHEN, SCHWIERIGKEIT, AUFBRUCH -> null;
        };
    }

    static void refresh(ServerPlayer player) {
        // The Frost prologue is checked first, then the Saiyan guide; the Namek logic runs only
        // when neither claims the player.
        if (FrostPrologue.step(player) != null) {
            FrostPrologue.refreshGuide(player);
            return;
        }
        if (SaiyanGuide.owns(player)) {
            SaiyanGuide.refresh(player);
            return;
        }
        NamekPrologue.Step step = NamekPrologue.step(player);
        boolean here = player.m_9236_().m_46472_().equals(OriginWorld.NAMEK.dimension());
        // Off Namek the guide is null even while a step is active.
        Guide guide = here ? of(step, NamekPrologue.lessonAccepted(player, step), NamekPrologue.lessonDone(player, step)) : null;
        if (guide == null) {
            StoryTracker.guide(player, null);
            QuestMark.guide(player, here && step != null, null);
            beam(player, null);
            return;
        }
        ServerLevel level = player.m_284548_();
        // The islander is looked up in the level; when it is not found, `placeOf` falls back to
        // its saved spot.
        QuestNPCEntity npc = guide.npc() == null ? null : Islanders.find(level, guide.npc());
        Vec3 at = npc != null ? npc.m_20182_() : placeOf(level, guide);
        // No position: the tracker and beam are cleared, but the quest-mark flag stays true.
        if (at == null) {
            StoryTracker.guide(player, null);
            QuestMark.guide(player, true, null);
            beam(player, null);
            return;
        }
        Component task = guide.key() == null
                ? Component.m_237115_("prologue.dmzsparking.namek.guide." + guide.task())
                : Component.m_237110_("prologue.dmzsparking.namek.guide." + guide.task(),
                new Object[] { Component.m_237117_(guide.key()) });
        Component who = guide.npc() != null
                ? Component.m_237115_("entity.dragonminez.questnpc." + guide.npc())
                : Component.m_237115_("prologue.dmzsparking.namek.place." + guide.place());
        StoryTracker.guide(player, new StoryTracker.Target(level.m_46472_().m_135782_(), at, task, who, 0));
        // A mark is shown only when the guide asks for one and the islander was actually found.
        QuestMark.guide(player, true, guide.mark() && npc != null ? Residents.markOf(npc) : null);
        // Only place targets get a beam; islander targets switch it off.
        beam(player, guide.place() != null ? at : null);
    }

    /**
     * Sends only when the packet differs from the last one sent to this player. An OFF for a
     * player who never had a beam is not sent, because before is null and next is off.
     */
    static void beam(ServerPlayer player, Vec3 at) {
        GuideBeamS2CPacket next = at == null
                ? GuideBeamS2CPacket.OFF
                : new GuideBeamS2CPacket(true, player.m_9236_().m_46472_().m_135782_(), at.f_82479_, at.f_82480_, at.f_82481_);
        GuideBeamS2CPacket before = BEAMS.put(player.m_20148_(), next);
        if (!Objects.equals(before, next) && (before != null || next.on())) {
            SparkingNetwork.sendGuideBeam(player, next);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // After this, the player's next beam is treated as a first one: an OFF is not sent, and an
        // on beam is.
        BEAMS.remove(event.getEntity().m_20148_());
    }

    private static Vec3 placeOf(ServerLevel level, Guide guide) {
        if (guide.npc() != null) {
            BlockPos spot = Islanders.spotOf(OriginWorld.NAMEK, guide.npc());
            if (spot == null) {
                spot = Residents.spotOf(guide.npc());
            }
            return spot == null ? null : Vec3.m_82539_(spot);
        }
        // Every place guide resolves to this column, whatever its place id.
        int x = -26;
        int z = 14;
        // Unloaded chunk: a fixed height stands in for the heightmap.
        int top = level.m_7726_().m_7131_(x >> 4, z >> 4) == null
                ? 149
                : level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new Vec3(x + 0.5, top, z + 0.5);
    }

    /**
     * Tells whether this islander should carry a quest mark for the player now. It uses the same
     * table as `refresh` but without the Frost or Saiyan handoff.
     */
    public static boolean wants(ServerPlayer player, String npcId) {
        NamekPrologue.Step step = NamekPrologue.step(player);
        if (step == null || !player.m_9236_().m_46472_().equals(OriginWorld.NAMEK.dimension())) {
            return false;
        }
        Guide guide = of(step, NamekPrologue.lessonAccepted(player, step), NamekPrologue.lessonDone(player, step));
        return guide != null && guide.mark() && npcId.equals(guide.npc());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            refresh(player);
        }
    }

    /**
     * Self-test that checks all four accepted/done combinations for every step. It returns the
     * failures joined into one string, which is empty when the table holds.
     */
    public static String probe() {
        StringBuilder wrong = new StringBuilder();
        for (NamekPrologue.Step step : NamekPrologue.Step.values()) {
            for (boolean accepted : new boolean[] { false, true }) {
                for (boolean done : new boolean[] { false, true }) {
                    Guide g = of(step, accepted, done);
                    boolean silent = step == NamekPrologue.Step.ERWACHEN
                            || step == NamekPrologue.Step.SCHWIERIGKEIT
                            || step == NamekPrologue.Step.AUFBRUCH;
                    if (silent != (g == null)) {
                        wrong.append(step.id()).append(silent ? " shows a guide it should not; " : " shows nothing; ");
                    } else if (g != null) {
                        // Fails when a guide names both an islander and a place, or neither.
                        if ((g.npc() == null) == (g.place() == null)) {
                            wrong.append(step.id()).append(" points at neither an islander nor a place, or at both; ");
                        }
                        if (g.mark() && g.npc() == null) {
                            wrong.append(step.id()).append(" marks nobody; ");
                        }
                    }
                }
            }
        }
        // The charge step must use its own task line rather than the greeting's "talk".
        if ("talk".equals(of(NamekPrologue.Step.AUFTRAG, false, false).task())) {
            wrong.append("the elder's charge repeats the greeting's line; ");
        }
        // Lessons must be marked before acceptance and on return but not during practice, and the
        // practice guides must carry their key bindings and the needle place.
        if (!of(NamekPrologue.Step.KI, false, false).mark()
                || of(NamekPrologue.Step.KI, true, false).mark()
                || !of(NamekPrologue.Step.KI, true, true).mark()
                || !"return".equals(of(NamekPrologue.Step.FLUG, true, true).task())
                || !NEEDLE.equals(of(NamekPrologue.Step.FLUG, true, false).place())
                || !KEY_CHARGE.equals(of(NamekPrologue.Step.KI, true, false).key())
                || !KEY_FLY.equals(of(NamekPrologue.Step.FLUG, true, false).key())) {
            wrong.append("a lesson is not offered, practised and returned as the table says; ");
        }
        return wrong.toString();
    }
}
