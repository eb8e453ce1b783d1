package com.nornelio.dmzsparking.origin;

import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.story.QuestMark;
import com.nornelio.dmzsparking.story.StoryTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Points the player of the human prologue at the next person or place: the
 * story tracker, the quest mark over a figure and the guide beam.
 *
 * <p>{@link #of} is the one table of what the guide points at, read by the
 * guide, by {@link #wants} and by {@link #check}.</p>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class HumanGuide
{
    /** How close to the yard a chapter run must be for the guide to show. */
    static final double CHAPTER_REACH = 160.0;

    /**
     * The beam most recently sent to each player, so that an unchanged beam is
     * not sent again.
     */
    private static final Map<UUID, GuideBeamS2CPacket> BEAMS = new ConcurrentHashMap<>();

    /**
     * Not instantiable; all state is static and keyed by player.
     */
    private HumanGuide() {}

    /**
     * What the guide points at for a step, whether its lesson is done and
     * whether the player is sparring; null where nothing is shown.
     */
    static PrologueGuide.Guide of(HumanPrologue.Step step, boolean done, boolean fighting)
    {
        // A missing step shows nothing, the same as the menu step.
        if (step == null) return null;
        return switch (step)
        {
            // Each guide names either a figure of the school or a place of the school, never both;
            // check() enforces this over the whole table.
            case ERWACHEN -> new PrologueGuide.Guide("wake", null, "meister", null, true);
            case MEISTER -> new PrologueGuide.Guide("answer", null, "meister", null, true);
            case GRUNDLAGEN -> done
                ? new PrologueGuide.Guide("return", null, "meister", null, true)
                : new PrologueGuide.Guide("strike", null, null, "pfaehle", false);
            case KI -> done
                ? new PrologueGuide.Guide("return", null, "meister", null, true)
                : new PrologueGuide.Guide("ki", "key.dragonminez.ki_charge", null, "meditation", false);
            // The difficulty step is a menu, so nothing in the world is pointed at; check()
            // expects this to be the only null.
            case SCHWIERIGKEIT -> null;
            // Once the lesson is done the player is sent back to the master. While sparring the
            // guide points at the circles; otherwise it points at the pupil to face.
            case SPARRING -> done
                ? new PrologueGuide.Guide("return", null, "meister", null, true)
                : fighting
                    ? new PrologueGuide.Guide("fight", null, null, "kreise", false)
                    : new PrologueGuide.Guide("face", null, "schueler", null, true);
            case AUFBRUCH -> new PrologueGuide.Guide("leave", null, null, "torbogen", false);
        };
    }

    /**
     * Points where the prologue stands, or nowhere.
     *
     * <p>A figure that stands in the world is pointed at where it is, not at
     * its anchor in the plan.</p>
     */
    static void refresh(ServerPlayer player)
    {
        HumanPrologue.Where where = HumanPrologue.where(player);
        // Outside this one dimension the guide is cleared, even if the prologue runs.
        boolean world = player.m_9236_().m_46472_().equals(Level.f_46428_);
        BlockPos hall = School.spot(player.m_20194_(), "hof");
        boolean atHall = hall != null
            && player.m_20182_().m_82554_(Vec3.m_82512_(hall)) <= CHAPTER_REACH;

        // A chapter run shows the guide only within CHAPTER_REACH (160 blocks) of the yard; a
        // missing yard spot hides it for every run.
        var guide = where == null || !world || hall == null
            || (where.run() == HumanPrologue.Run.CHAPTER && !atHall)
            ? null
            : of(where.step(), HumanPrologue.lessonDone(where),
                DojoSpar.inSpar(player));
        if (guide == null)
        {
            // The board is kept while the prologue runs in the right dimension near the yard, for
            // example on the menu step. Otherwise it goes too.
            clear(player, where != null && world && atHall);
            return;
        }

        ServerLevel level = player.m_284548_();
        SchoolFigure figure = guide.npc() == null
            ? null
            : HumanPrologue.guideFigure(level, guide.npc());

        /*
         * The figure where it stands, else its anchor; the sparring circle the
         * player fights in, else the place.
         */
        Vec3 at = figure != null
            ? figure.m_20182_()
            : guide.npc() != null
                ? toVec(School.toWorld(player.m_20194_(),
                    SchoolPlan.FIGURES.get(guide.npc())))
                : "kreise".equals(guide.place()) && DojoSpar.circleOf(player) != null
                    ? Vec3.m_82539_(DojoSpar.circleOf(player))
                : toVec(School.spot(player.m_20194_(), guide.place()));
        // A figure or place that cannot be placed clears everything but keeps the board.
        if (at == null)
        {
            clear(player, true);
            return;
        }

        // A guide with a key passes the key's bound name into the line as an argument.
        Component task = guide.key() == null
            ? Component.m_237115_("prologue.dmzsparking.human.guide." + guide.task())
            : Component.m_237110_("prologue.dmzsparking.human.guide." + guide.task(),
                Component.m_237117_(guide.key()));
        Component who = figure != null
            ? figure.m_5446_()
            : guide.npc() != null
                ? Component.m_237115_("entity.dmzsparking.school." + guide.npc())
                : Component.m_237115_("prologue.dmzsparking.human.place." + guide.place());

        StoryTracker.guide(player, new StoryTracker.Target(
            level.m_46472_().m_135782_(), at, task, who, 0.0));
        // The quest mark needs both a mark in the table and a figure standing in the world.
        QuestMark.guide(player, true,
            guide.mark() && figure != null ? figure.m_20148_() : null);
        // The beam only points at places, never at figures.
        beam(player, guide.place() != null ? at : null);
    }

    private static void clear(ServerPlayer player, boolean keepBoard)
    {
        StoryTracker.guide(player, null);
        QuestMark.guide(player, keepBoard, null);
        beam(player, null);
    }

    /** Tells the client where to draw the guide beam for this player, or to draw none. */
    private static void beam(ServerPlayer player, Vec3 at)
    {
        var next = at == null ? GuideBeamS2CPacket.OFF
            : new GuideBeamS2CPacket(true,
                player.m_9236_().m_46472_().m_135782_(), at.f_82479_, at.f_82480_, at.f_82481_);
        // The map always holds the newest beam, even when nothing is sent.
        var before = BEAMS.put(player.m_20148_(), next);
        if (Objects.equals(before, next)) return; // still the same beam

        /* A player who was never sent a beam needs no "off". */
        if (before == null && !next.on()) return;
        SparkingNetwork.sendGuideBeam(player, next);
    }

    /** Whether the guide currently marks the figure of this role for the player. */
    static boolean wants(ServerPlayer player, String role)
    {
        var where = HumanPrologue.where(player);
        var guide = where == null ? null
            : HumanGuide.of(where.step(), HumanPrologue.lessonDone(where),
                DojoSpar.inSpar(player));
        // role must not be null.
        return guide != null && guide.mark() && role.equals(guide.npc());
    }

    /** Forgets the last beam of a player who leaves. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event)
        {
            // Without this, a returning player could be taken for having the same beam and get no
            // packet.
            BEAMS.remove(event.getEntity().m_20148_());
        }

    /** Points anew after a dimension change. */
    @SubscribeEvent
    public static void onChangedDimension(
    PlayerEvent.PlayerChangedDimensionEvent event)
    {
        // Players outside any prologue are left alone.
        if (event.getEntity() instanceof ServerPlayer player
        && HumanPrologue.where(player) != null) refresh(player);
    }

    /**
     * Walks the whole table of {@link #of}: every guide must point at exactly
     * one figure or place of the school, and the lessons must read as the
     * table says.
     */
    static List<String> check()
    {
        var wrong = new ArrayList<String>();

        for (HumanPrologue.Step step : HumanPrologue.Step.values())
        for (boolean rested : new boolean[] {false, true})
        for (boolean fought : new boolean[] {false, true})
        {
            PrologueGuide.Guide guide = of(step, rested, fought);
            boolean screen = step == HumanPrologue.Step.SCHWIERIGKEIT;

            // A null guide is right exactly on the menu step, and wrong on every other step.
            if (screen != (guide == null))
            {
                wrong.add(step.id() + (guide == null
                    ? " shows nothing" : " shows a guide over a menu"));
                continue;
            }
            if (guide == null) continue;

            // Both null or both set is wrong; exactly one must be set.
            if (guide.npc() == null == (guide.place() == null))
            wrong.add(step.id() + " points at neither a person nor a place, or at both");

            if (guide.mark() && guide.npc() == null)
            wrong.add(step.id() + " marks nobody");

            if (guide.npc() != null && !SchoolPlan.FIGURES.containsKey(guide.npc()))
            wrong.add(step.id() + " points at " + guide.npc() + ", who is not of the school");

            if (guide.place() != null && !SchoolPlan.ANCHORS.containsKey(guide.place()))
            wrong.add(step.id() + " points at " + guide.place() + ", which is no place of the school");
        }

        // These cases are never null in the table, so reading from them directly is sound. An
        // undone GRUNDLAGEN must not mark; a done one must, since it returns to the master.
        if (of(HumanPrologue.Step.GRUNDLAGEN, false, false).mark()
        || !of(HumanPrologue.Step.GRUNDLAGEN, true, false).mark()
        || !"key.dragonminez.ki_charge".equals(of(HumanPrologue.Step.KI, false, false).key())
        || !"kreise".equals(of(HumanPrologue.Step.SPARRING, false, true).place())
        || !"schueler".equals(of(HumanPrologue.Step.SPARRING, false, false).npc()))
        wrong.add("a lesson is not practised, fought and reported back as the table says");

        return wrong;
    }

    private static Vec3 toVec(BlockPos at)
    {
        return at == null ? null : Vec3.m_82539_(at);
    }
}
