/*
 * Builds the mod's shared Forge SimpleChannel and provides static helpers that send messages on it
 * in both directions. register() creates the channel with a fixed protocol string. It adds the
 * message types listed here, each under an explicit id with its direction, encoder, decoder and
 * main-thread handler. It then lets many feature classes add their own messages to the same
 * channel and finally hands it to V2Network. Every helper reads the static channel, so register()
 * must run before any of them; the tournament, sparring and lobby helpers also turn server state
 * into plain strings and lists before sending.
 */
package com.nornelio.dmzsparking.divine;

import com.nornelio.dmzsparking.afterlife.HellInmates;
import com.nornelio.dmzsparking.arena.v2.net.ActionC2SPacket;
import com.nornelio.dmzsparking.arena.v2.net.OpenS2CPacket;
import com.nornelio.dmzsparking.arena.v2.net.StatusS2CPacket;
import com.nornelio.dmzsparking.arena.v2.net.V2Network;
import com.nornelio.dmzsparking.battlepower.ShownPower;
import com.nornelio.dmzsparking.choice.Choices;
import com.nornelio.dmzsparking.comfort.CrowdNet;
import com.nornelio.dmzsparking.companion.CompanionView;
import com.nornelio.dmzsparking.companion.OwnWishes;
import com.nornelio.dmzsparking.cup.CupNet;
import com.nornelio.dmzsparking.dragonballs.BallRest;
import com.nornelio.dmzsparking.dragonballs.DragonWishes;
import com.nornelio.dmzsparking.fighter.FighterTransmission;
import com.nornelio.dmzsparking.fighter.LivingWorldView;
import com.nornelio.dmzsparking.form.DestroyerCareerNet;
import com.nornelio.dmzsparking.form.DivineTrainingNet;
import com.nornelio.dmzsparking.form.MasterTrialNet;
import com.nornelio.dmzsparking.form.StaffTrainingS2CPacket;
import com.nornelio.dmzsparking.form.preview.FormLookNet;
import com.nornelio.dmzsparking.form.preview.FormPreviewNet;
import com.nornelio.dmzsparking.galaxy.NamekDecay;
import com.nornelio.dmzsparking.galaxy.guard.GuardNet;
import com.nornelio.dmzsparking.hud.StatusBoard;
import com.nornelio.dmzsparking.living.InteractNet;
import com.nornelio.dmzsparking.living.ReviveNet;
import com.nornelio.dmzsparking.majin.AbsorptionRequestC2SPacket;
import com.nornelio.dmzsparking.majin.AbsorptionState;
import com.nornelio.dmzsparking.majin.AbsorptionSyncS2CPacket;
import com.nornelio.dmzsparking.menu.DifficultyNumbers;
import com.nornelio.dmzsparking.menu.MenuModeS2CPacket;
import com.nornelio.dmzsparking.menu.MenuRequestC2SPacket;
import com.nornelio.dmzsparking.menu.MenuSnapshotS2CPacket;
import com.nornelio.dmzsparking.openworld.OpenWorld;
import com.nornelio.dmzsparking.origin.GuideBeamS2CPacket;
import com.nornelio.dmzsparking.origin.HudTutorialHold;
import com.nornelio.dmzsparking.origin.LessonHud;
import com.nornelio.dmzsparking.origin.OpenDifficultyS2CPacket;
import com.nornelio.dmzsparking.origin.RitualS2CPacket;
import com.nornelio.dmzsparking.origin.StartChoiceNet;
import com.nornelio.dmzsparking.quest.FutureMood;
import com.nornelio.dmzsparking.quest.TravelC2SPacket;
import com.nornelio.dmzsparking.space.PodCourseC2SPacket;
import com.nornelio.dmzsparking.space.PodCourseS2CPacket;
import com.nornelio.dmzsparking.space.PodHandoverC2SPacket;
import com.nornelio.dmzsparking.space.PodHandoverS2CPacket;
import com.nornelio.dmzsparking.space.PodViewC2SPacket;
import com.nornelio.dmzsparking.space.ShipViewS2CPacket;
import com.nornelio.dmzsparking.space.SpaceControlC2SPacket;
import com.nornelio.dmzsparking.space.SpaceUnlocksS2CPacket;
import com.nornelio.dmzsparking.sparring.SparringListS2CPacket;
import com.nornelio.dmzsparking.sparring.SparringOpenC2SPacket;
import com.nornelio.dmzsparking.sparring.SparringStartC2SPacket;
import com.nornelio.dmzsparking.story.MasterHide;
import com.nornelio.dmzsparking.story.MeteorS2CPacket;
import com.nornelio.dmzsparking.story.MomentNet;
import com.nornelio.dmzsparking.story.OfferNet;
import com.nornelio.dmzsparking.story.Present;
import com.nornelio.dmzsparking.story.QuestMarkS2CPacket;
import com.nornelio.dmzsparking.story.SceneMoonNet;
import com.nornelio.dmzsparking.story.TrackerTargetS2CPacket;
import com.nornelio.dmzsparking.story.YouthNet;
import com.nornelio.dmzsparking.tournament.TournamentBoardS2CPacket;
import com.nornelio.dmzsparking.tournament.TournamentLeaveC2SPacket;
import com.nornelio.dmzsparking.tournament.TournamentOpenC2SPacket;
import com.nornelio.dmzsparking.tournament.TournamentSetupS2CPacket;
import com.nornelio.dmzsparking.tournament.TournamentStartC2SPacket;
import com.nornelio.dmzsparking.tournament.TournamentState;
import com.nornelio.dmzsparking.vegeta.GravityMastery;
import com.nornelio.dmzsparking.vehicle.ShipNet;
import com.nornelio.dmzsparking.warp.AngelWarpFx;
import com.nornelio.dmzsparking.wiki.WikiStatus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * A static-only holder: the private constructor blocks instances, and all state lives in the
 * single static channel field.
 */
public final class SparkingNetwork {

    /**
     * Both sides compare this string exactly through the accepted-version predicates below, so a
     * client and server built with different values will not agree on this channel; change it
     * whenever a message's wire layout or id changes.
     */
    private static final String PROTOCOL = "98";
    /**
     * Stays null until register() runs; the client-side helpers that check for null drop their
     * message silently in that window.
     */
    private static SimpleChannel channel;

    private SparkingNetwork() {
    }

    /**
     * Call once per side, before any send helper. Ids are passed explicitly, so the order of the
     * messageBuilder calls does not decide them. However, every id on the channel must be distinct
     * and the same on client and server, including the ones added by the feature register(channel)
     * calls below.
     */
    public static void register() {
        // The channel is named dmzsparking:deep_space, and both the client and server predicates
        // accept only the exact PROTOCOL string.
        channel = NetworkRegistry.ChannelBuilder
                .named(ResourceLocation.fromNamespaceAndPath("dmzsparking", "deep_space"))
                .networkProtocolVersion(() -> PROTOCOL)
                .clientAcceptedVersions(PROTOCOL::equals)
                .serverAcceptedVersions(PROTOCOL::equals)
                .simpleChannel();

        // Each block follows one pattern: encode writes the packet into the buffer, the
        // constructor reference rebuilds it from the buffer on the receiving side, and
        // consumerMainThread runs handle on the receiver's main game thread rather than the
        // network thread. PLAY_TO_CLIENT limits this message to server-to-client traffic.
        channel.messageBuilder(MeteorS2CPacket.class, 24, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MeteorS2CPacket::encode)
                .decoder(MeteorS2CPacket::new)
                .consumerMainThread(MeteorS2CPacket::handle)
                .add();

        channel.messageBuilder(TrackerTargetS2CPacket.class, 25, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TrackerTargetS2CPacket::encode)
                .decoder(TrackerTargetS2CPacket::new)
                .consumerMainThread(TrackerTargetS2CPacket::handle)
                .add();

        // PLAY_TO_SERVER messages are decoded and handled on the server, so their handle methods
        // work with data that came from the client.
        channel.messageBuilder(TravelC2SPacket.class, 3, NetworkDirection.PLAY_TO_SERVER)
                .encoder(TravelC2SPacket::encode)
                .decoder(TravelC2SPacket::new)
                .consumerMainThread(TravelC2SPacket::handle)
                .add();

        channel.messageBuilder(MirroredTagsS2CPacket.class, 5, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MirroredTagsS2CPacket::encode)
                .decoder(MirroredTagsS2CPacket::new)
                .consumerMainThread(MirroredTagsS2CPacket::handle)
                .add();

        channel.messageBuilder(AbsorptionSyncS2CPacket.class, 6, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AbsorptionSyncS2CPacket::encode)
                .decoder(AbsorptionSyncS2CPacket::new)
                .consumerMainThread(AbsorptionSyncS2CPacket::handle)
                .add();

        channel.messageBuilder(AbsorptionRequestC2SPacket.class, 7, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AbsorptionRequestC2SPacket::encode)
                .decoder(AbsorptionRequestC2SPacket::new)
                .consumerMainThread(AbsorptionRequestC2SPacket::handle)
                .add();

        channel.messageBuilder(SparringOpenC2SPacket.class, 8, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SparringOpenC2SPacket::encode)
                .decoder(SparringOpenC2SPacket::new)
                .consumerMainThread(SparringOpenC2SPacket::handle)
                .add();

        channel.messageBuilder(SparringListS2CPacket.class, 9, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SparringListS2CPacket::encode)
                .decoder(SparringListS2CPacket::new)
                .consumerMainThread(SparringListS2CPacket::handle)
                .add();

        channel.messageBuilder(SparringStartC2SPacket.class, 10, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SparringStartC2SPacket::encode)
                .decoder(SparringStartC2SPacket::new)
                .consumerMainThread(SparringStartC2SPacket::handle)
                .add();

        channel.messageBuilder(TournamentOpenC2SPacket.class, 11, NetworkDirection.PLAY_TO_SERVER)
                .encoder(TournamentOpenC2SPacket::encode)
                .decoder(TournamentOpenC2SPacket::new)
                .consumerMainThread(TournamentOpenC2SPacket::handle)
                .add();

        channel.messageBuilder(TournamentSetupS2CPacket.class, 12, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TournamentSetupS2CPacket::encode)
                .decoder(TournamentSetupS2CPacket::new)
                .consumerMainThread(TournamentSetupS2CPacket::handle)
                .add();

        channel.messageBuilder(TournamentStartC2SPacket.class, 13, NetworkDirection.PLAY_TO_SERVER)
                .encoder(TournamentStartC2SPacket::encode)
                .decoder(TournamentStartC2SPacket::new)
                .consumerMainThread(TournamentStartC2SPacket::handle)
                .add();

        channel.messageBuilder(TournamentBoardS2CPacket.class, 14, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TournamentBoardS2CPacket::encode)
                .decoder(TournamentBoardS2CPacket::new)
                .consumerMainThread(TournamentBoardS2CPacket::handle)
                .add();

        // Ids 19 and 20 are registered between 14 and 15. Only uniqueness matters, not numeric
        // order, so new ids can go anywhere as long as they are unused.
        channel.messageBuilder(com.nornelio.dmzsparking.arena.ArenaLobbyActionC2SPacket.class, 19, NetworkDirection.PLAY_TO_SERVER)
                .encoder(com.nornelio.dmzsparking.arena.ArenaLobbyActionC2SPacket::encode)
                .decoder(com.nornelio.dmzsparking.arena.ArenaLobbyActionC2SPacket::new)
                .consumerMainThread(com.nornelio.dmzsparking.arena.ArenaLobbyActionC2SPacket::handle)
                .add();

        channel.messageBuilder(com.nornelio.dmzsparking.arena.ArenaLobbyListS2CPacket.class, 20, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(com.nornelio.dmzsparking.arena.ArenaLobbyListS2CPacket::encode)
                .decoder(com.nornelio.dmzsparking.arena.ArenaLobbyListS2CPacket::new)
                .consumerMainThread(com.nornelio.dmzsparking.arena.ArenaLobbyListS2CPacket::handle)
                .add();

        channel.messageBuilder(TournamentLeaveC2SPacket.class, 15, NetworkDirection.PLAY_TO_SERVER)
                .encoder(TournamentLeaveC2SPacket::encode)
                .decoder(TournamentLeaveC2SPacket::new)
                .consumerMainThread(TournamentLeaveC2SPacket::handle)
                .add();

        channel.messageBuilder(ActionC2SPacket.class, 21, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ActionC2SPacket::encode)
                .decoder(ActionC2SPacket::new)
                .consumerMainThread(ActionC2SPacket::handle)
                .add();

        channel.messageBuilder(StatusS2CPacket.class, 22, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StatusS2CPacket::encode)
                .decoder(StatusS2CPacket::new)
                .consumerMainThread(StatusS2CPacket::handle)
                .add();

        channel.messageBuilder(OpenS2CPacket.class, 23, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenS2CPacket::encode)
                .decoder(OpenS2CPacket::new)
                .consumerMainThread(OpenS2CPacket::handle)
                .add();

        // Ids 26 to 38 form one contiguous run of menu, story, origin and space messages; the next
        // free id after this run is not 39 if any feature registrar below has claimed it.
        channel.messageBuilder(MenuModeS2CPacket.class, 26, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MenuModeS2CPacket::encode)
                .decoder(MenuModeS2CPacket::new)
                .consumerMainThread(MenuModeS2CPacket::handle)
                .add();
        channel.messageBuilder(MenuSnapshotS2CPacket.class, 27, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MenuSnapshotS2CPacket::encode)
                .decoder(MenuSnapshotS2CPacket::new)
                .consumerMainThread(MenuSnapshotS2CPacket::handle)
                .add();

        channel.messageBuilder(MenuRequestC2SPacket.class, 28, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MenuRequestC2SPacket::encode)
                .decoder(MenuRequestC2SPacket::new)
                .consumerMainThread(MenuRequestC2SPacket::handle)
                .add();
        channel.messageBuilder(QuestMarkS2CPacket.class, 29, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(QuestMarkS2CPacket::encode)
                .decoder(QuestMarkS2CPacket::new)
                .consumerMainThread(QuestMarkS2CPacket::handle)
                .add();
        channel.messageBuilder(RitualS2CPacket.class, 30, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(RitualS2CPacket::encode)
                .decoder(RitualS2CPacket::new)
                .consumerMainThread(RitualS2CPacket::handle)
                .add();
        channel.messageBuilder(GuideBeamS2CPacket.class, 31, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(GuideBeamS2CPacket::encode)
                .decoder(GuideBeamS2CPacket::new)
                .consumerMainThread(GuideBeamS2CPacket::handle)
                .add();
        channel.messageBuilder(OpenDifficultyS2CPacket.class, 32, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenDifficultyS2CPacket::encode)
                .decoder(OpenDifficultyS2CPacket::new)
                .consumerMainThread(OpenDifficultyS2CPacket::handle)
                .add();
        channel.messageBuilder(ShipViewS2CPacket.class, 33, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ShipViewS2CPacket::encode)
                .decoder(ShipViewS2CPacket::new)
                .consumerMainThread(ShipViewS2CPacket::handle)
                .add();
        channel.messageBuilder(PodCourseS2CPacket.class, 34, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PodCourseS2CPacket::encode)
                .decoder(PodCourseS2CPacket::new)
                .consumerMainThread(PodCourseS2CPacket::handle)
                .add();
        channel.messageBuilder(SpaceControlC2SPacket.class, 35, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SpaceControlC2SPacket::encode)
                .decoder(SpaceControlC2SPacket::new)
                .consumerMainThread(SpaceControlC2SPacket::handle)
                .add();
        channel.messageBuilder(PodViewC2SPacket.class, 36, NetworkDirection.PLAY_TO_SERVER)
                .encoder(PodViewC2SPacket::encode)
                .decoder(PodViewC2SPacket::new)
                .consumerMainThread(PodViewC2SPacket::handle)
                .add();
        channel.messageBuilder(PodCourseC2SPacket.class, 37, NetworkDirection.PLAY_TO_SERVER)
                .encoder(PodCourseC2SPacket::encode)
                .decoder(PodCourseC2SPacket::new)
                .consumerMainThread(PodCourseC2SPacket::handle)
                .add();
        channel.messageBuilder(SpaceUnlocksS2CPacket.class, 38, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SpaceUnlocksS2CPacket::encode)
                .decoder(SpaceUnlocksS2CPacket::new)
                .consumerMainThread(SpaceUnlocksS2CPacket::handle)
                .add();

        // Each of these calls receives the same channel and may add its own messages under its own
        // ids. Those ids must not reuse any id registered in this method.
        ReviveNet.register(channel);
        SceneMoonNet.register(channel);
        InteractNet.register(channel);
        HudTutorialHold.register(channel);
        StartChoiceNet.register(channel);
        LessonHud.register(channel);
        CompanionView.register(channel);
        Present.register(channel);
        FormPreviewNet.register(channel);
        HellInmates.register(channel);
        CupNet.register(channel);
        FormLookNet.register(channel);
        YouthNet.register(channel);
        GravityMastery.register(channel);
        OpenWorld.register(channel);
        UltraEgoFuel.register(channel);
        DivineTrainingNet.register(channel);
        DestroyerCareerNet.register(channel);
        MasterTrialNet.register(channel);
        NamekDecay.register(channel);
        AngelWarpFx.register(channel);
        LivingWorldView.register(channel);
        FighterTransmission.register(channel);
        DragonWishes.register(channel);
        ShipNet.register(channel);
        Choices.register(channel);
        StatusBoard.register(channel);
        WikiStatus.register(channel);
        DifficultyNumbers.register(channel);
        OfferNet.register(channel);
        FutureMood.register(channel);
        MomentNet.register(channel);
        BallRest.register(channel);
        MasterHide.register(channel);
        OwnWishes.register(channel);
        CrowdNet.register(channel);

        // Ids 120 and 121 carry the pod handover in each direction. Both sides must register them
        // so sendPodHandover works either way.
        channel.messageBuilder(PodHandoverS2CPacket.class, 120, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PodHandoverS2CPacket::encode).decoder(PodHandoverS2CPacket::new)
                .consumerMainThread(PodHandoverS2CPacket::handle).add();
        channel.messageBuilder(PodHandoverC2SPacket.class, 121, NetworkDirection.PLAY_TO_SERVER)
                .encoder(PodHandoverC2SPacket::encode).decoder(PodHandoverC2SPacket::new)
                .consumerMainThread(PodHandoverC2SPacket::handle).add();
        GuardNet.register(channel);
        ShownPower.register(channel);
        // Id 174 carries a message whose constructor takes no arguments, as sendStaffTraining
        // shows.
        channel.messageBuilder(StaffTrainingS2CPacket.class, 174, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StaffTrainingS2CPacket::encode).decoder(StaffTrainingS2CPacket::new)
                .consumerMainThread(StaffTrainingS2CPacket::handle).add();
        // Runs last, so V2Network gets the channel only after every message above and every
        // feature registrar has been added.
        V2Network.useChannel(channel);
    }

    /**
     * PacketDistributor.PLAYER delivers to this one player's connection only; the other
     * single-player send helpers below use the same target.
     */
    public static void sendMeteor(ServerPlayer player, MeteorS2CPacket pk) {
        channel.send(PacketDistributor.PLAYER.with(() -> player), pk);
    }

    public static void sendMenuMode(ServerPlayer player, MenuModeS2CPacket pk) {
        channel.send(PacketDistributor.PLAYER.with(() -> player), pk);
    }

    public static void sendMenu(ServerPlayer player, MenuSnapshotS2CPacket pk) {
        channel.send(PacketDistributor.PLAYER.with(() -> player), pk);
    }

    /**
     * Client side: the request carries only the chosen action, and nothing is sent while the
     * channel is still null.
     */
    public static void requestMenu(MenuRequestC2SPacket.Action action) {
        if (channel != null) channel.sendToServer(new MenuRequestC2SPacket(action));
    }

    public static void sendRitual(ServerPlayer p, RitualS2CPacket pk) {
        channel.send(PacketDistributor.PLAYER.with(() -> p), pk);
    }

    public static void sendPodCourse(ServerPlayer p, PodCourseS2CPacket pk) {
        channel.send(PacketDistributor.PLAYER.with(() -> p), pk);
    }

    public static void sendPodHandover(ServerPlayer p, PodHandoverS2CPacket pk) {
        channel.send(PacketDistributor.PLAYER.with(() -> p), pk);
    }

    /**
     * This overload and the server-side one above share a name; the packet type picks the
     * direction. This one goes to the server and is skipped before register().
     */
    public static void sendPodHandover(PodHandoverC2SPacket pk) {
        if (channel != null) channel.sendToServer(pk);
    }

    /**
     * The unlock set travels as a BitSet wrapped in a new packet, so callers pass only the mask.
     */
    public static void sendSpaceUnlocks(ServerPlayer p, java.util.BitSet mask) {
        channel.send(PacketDistributor.PLAYER.with(() -> p), new SpaceUnlocksS2CPacket(mask));
    }

    /**
     * Reports from the client a single true/false flag to the server.
     */
    public static void sendPodView(boolean sees) {
        if (channel != null) channel.sendToServer(new PodViewC2SPacket(sees));
    }

    /**
     * Sends one integer key from the client; the server handler decides what each key value means.
     */
    public static void sendSpaceControl(int key) {
        if (channel != null) channel.sendToServer(new SpaceControlC2SPacket(key));
    }

    /**
     * The answer object is sent as it is, so its class must be a message registered on this
     * channel for the send to encode.
     */
    public static void sendStoryAnswer(Present.Answer a) {
        if (channel != null) channel.sendToServer(a);
    }

    /**
     * Sends a dimension string and a fly flag from the client in one request.
     */
    public static void sendPodCourse(String dim, boolean fly) {
        if (channel != null) channel.sendToServer(new PodCourseC2SPacket(dim, fly));
    }

    public static void sendShipView(ServerPlayer p, ShipViewS2CPacket pk) {
        channel.send(PacketDistributor.PLAYER.with(() -> p), pk);
    }

    public static void sendGuideBeam(ServerPlayer p, GuideBeamS2CPacket pk) {
        channel.send(PacketDistributor.PLAYER.with(() -> p), pk);
    }

    /**
     * The packet has no fields, so it works purely as a signal to the receiving client.
     */
    public static void sendStaffTraining(ServerPlayer p) {
        channel.send(PacketDistributor.PLAYER.with(() -> p), new StaffTrainingS2CPacket());
    }

    public static void sendOpenDifficulty(ServerPlayer p) {
        channel.send(PacketDistributor.PLAYER.with(() -> p), new OpenDifficultyS2CPacket());
    }

    public static void sendQuestMark(ServerPlayer player, QuestMarkS2CPacket pk) {
        channel.send(PacketDistributor.PLAYER.with(() -> player), pk);
    }

    public static void sendTracker(ServerPlayer player, TrackerTargetS2CPacket pk) {
        channel.send(PacketDistributor.PLAYER.with(() -> player), pk);
    }

    /** Tells the client to expect a tournament board. */
    public static void expectBoard(ServerPlayer to) {
        // Reuses the tournament setup packet with the marker table name "@expect" and empty
        // fighter and power lists instead of a separate packet type.
        channel.send(PacketDistributor.PLAYER.with(() -> to),
                new TournamentSetupS2CPacket("@expect", List.of(), List.of()));
    }

    /**
     * Client to server: asks the server to open the named table. Unlike the null-checked helpers
     * above, this one calls the channel directly.
     */
    public static void requestTournament(String table) {
        channel.sendToServer(new TournamentOpenC2SPacket(table));
    }

    public static void sendTournamentSetup(ServerPlayer to, String table, List<String> fighters, List<Long> powers) {
        channel.send(PacketDistributor.PLAYER.with(() -> to), new TournamentSetupS2CPacket(table, fighters, powers));
    }

    /**
     * All six values are passed through to the packet unchanged. How the lists line up is left to
     * the packet and its server handler.
     */
    public static void startTournament(String kind, boolean joinSelf, String power, List<String> teamNames, List<String> fighters, List<Integer> teams) {
        channel.sendToServer(new TournamentStartC2SPacket(kind, joinSelf, power, teamNames, fighters, teams));
    }

    public static void leaveTournament() {
        channel.sendToServer(new TournamentLeaveC2SPacket());
    }

    /** Sends the player the whole bracket, names resolved here. */
    public static void sendTournamentBoard(ServerPlayer to, TournamentState s) {
        // The bracket is flattened into four parallel lists with one entry per pairing, ordered
        // round by round. For example, with round 0 holding A-B (decided, A won) and C-D
        // (undecided), and round 1 holding two empty slots, the lists become rounds [0,0,1], lefts
        // [A,C,""], rights [B,D,""] and winners [A,"",""].
        List<Integer> rounds = new ArrayList<>();
        List<String> lefts = new ArrayList<>();
        List<String> rights = new ArrayList<>();
        List<String> winners = new ArrayList<>();
        com.nornelio.dmzsparking.tournament.TournamentFormat format = s.format();
        // With no format, all four lists go out empty, while kind, phase and current round are
        // still sent.
        if (format != null) {
            for (int r = 0; r < format.rounds().size(); r++) {
                for (com.nornelio.dmzsparking.tournament.TournamentFormat.Pairing m : format.rounds().get(r)) {
                    rounds.add(r);
                    lefts.add(nameOf(to, s, m.left()));
                    rights.add(nameOf(to, s, m.right()));
                    // An undecided pairing gets "" as its winner, which keeps the winners list the
                    // same length as the other three.
                    winners.add(m.decided() ? nameOf(to, s, m.winner()) : "");
                }
            }
        }
        // Kind and phase are sent as their enum constant names, so renaming a constant changes
        // what the client receives.
        channel.send(PacketDistributor.PLAYER.with(() -> to),
                new TournamentBoardS2CPacket(s.kind().name(), s.phase().name(), s.round(),
                        rounds, lefts, rights, winners));
    }

    /**
     * Turns a bracket slot into display text using the viewer's server for player lookups. It
     * never returns null: empty slots and unknown slots give "", non-player entries give their
     * fighter id, and players give their profile name.
     */
    private static String nameOf(ServerPlayer viewer, TournamentState s, int slot) {
        // -1 marks an empty slot
        if (slot == -1) return "";
        // A slot number other than -1 can still have no participant, which also yields "".
        var p = s.bySlot(slot);
        if (p == null) return "";
        // Non-player participants are shown by their raw fighter id rather than a display name.
        if (!p.isPlayer()) return p.fighterId();
        // The lookup by stored player id can return null, for example when that player is not on
        // the server, and the placeholder "a fighter" is then used.
        ServerPlayer pl = viewer.f_8924_.m_6846_().m_11259_(p.playerId());
        return pl == null ? "a fighter" : pl.m_36316_().getName();
    }

    /**
     * Client to server: the NPC key tells the server whose sparring list to send back.
     */
    public static void requestSparring(String npcKey) {
        channel.sendToServer(new SparringOpenC2SPacket(npcKey));
    }

    /** Sends the NPC's selectable fighters together with each one's battle power. */
    public static void sendSparringList(ServerPlayer to, String npcKey, List<String> fighters) {
        // The powers list is built in the same order as fighters, so index i of powers belongs to
        // fighters[i]. An empty fighter list sends two empty lists.
        List<Long> powers = new ArrayList<>(fighters.size());
        // Each power comes from BattlePower.of for that fighter id, worked out fresh on every
        // send.
        for (String id : fighters) powers.add(com.nornelio.dmzsparking.battlepower.BattlePower.of(id));
        channel.send(PacketDistributor.PLAYER.with(() -> to),
                new SparringListS2CPacket(npcKey, fighters, powers));
    }

    public static void startSparring(String npcKey, String fighterId, String respect) {
        channel.sendToServer(new SparringStartC2SPacket(npcKey, fighterId, respect));
    }

    /** Sends the player the lobby list of the given arena, plus their own lobby's state. */
    public static void sendLobbies(ServerPlayer to,
                                   com.nornelio.dmzsparking.arena.ArenaLobbies lobbies,
                                   String arena) {
        // Builds one row per lobby at this arena key. The host lookup can return null, and that
        // null is passed as it is to levelOf and powerOf.
        List<com.nornelio.dmzsparking.arena.LobbyView.Row> rows = new ArrayList<>();
        for (var one : lobbies.at(arena)) {
            ServerPlayer host = to.m_20194_().m_6846_().m_11259_(one.host());
            // A lobby with an empty title is shown as "?" so the row always has visible text; kind
            // and stage are sent as enum constant names.
            rows.add(new com.nornelio.dmzsparking.arena.LobbyView.Row(
                    one.id().toString(),
                    one.title().isEmpty() ? "?" : one.title(),
                    one.kind().name(), one.stage().name(),
                    one.players().size(), one.fieldSize(),
                    com.nornelio.dmzsparking.arena.LobbyView.levelOf(host),
                    com.nornelio.dmzsparking.arena.LobbyView.powerOf(host)));
        }
        // This is the lobby the receiving player belongs to, looked up by their id. It may be
        // null, and standing() treats that as "no lobby".
        var ours = lobbies.of(to.m_20148_());
        // Only checked when the key ends with a packed block position after '@'.
        boolean busy = false;
        // Only a key with an '@' after its first character is checked. For "ring@123" the text
        // "123" is parsed. A key starting with '@', or one with no '@', leaves busy false.
        int at = arena.lastIndexOf('@');
        if (at > 0) {
            // A non-numeric or empty suffix, such as "ring@" or "ring@x", throws
            // NumberFormatException from parseLong and leaves busy false rather than failing the
            // whole send.
            try {
                busy = com.nornelio.dmzsparking.arena.ArenaEvent.busy(
                        to.m_284548_(),
                        net.minecraft.core.BlockPos.m_122022_(Long.parseLong(arena.substring(at + 1))));
            } catch (NumberFormatException ignored) {
                // the suffix is not a block position
            }
        }
        // The player's own lobby details come from Mine.of, separately from ours. Its fields fill
        // the lobby-related arguments of the packet in the order shown.
        var mine = com.nornelio.dmzsparking.arena.LobbyView.Mine.of(lobbies, to.m_20148_());
        // The packet combines the arena rows, the member list of the player's lobby, their own
        // lobby details, the busy flag, their own level and power, their party membership, and the
        // status text from standing(). This argument order must match the packet's constructor.
        channel.send(PacketDistributor.PLAYER.with(() -> to),
                new com.nornelio.dmzsparking.arena.ArenaLobbyListS2CPacket(
                        rows,
                        com.nornelio.dmzsparking.arena.LobbyView.membersOf(ours, to.m_20194_()),
                        mine.lobbyId(), mine.kind(), mine.stage(), mine.side(), mine.host(),
                        mine.queuePosition(), busy,
                        com.nornelio.dmzsparking.arena.LobbyView.levelOf(to),
                        com.nornelio.dmzsparking.arena.LobbyView.powerOf(to),
                        com.dragonminez.common.quest.PartyManager.isInParty(to),
                        mine.fillWithRoster(),
                        mine.rosterWatch(),
                        standing(to, ours, lobbies, arena)));
    }

    /**
     * Status text for the player's own lobby; empty when they are in none.
     */
    private static String standing(ServerPlayer to,
                                   com.nornelio.dmzsparking.arena.ArenaLobby ours,
                                   com.nornelio.dmzsparking.arena.ArenaLobbies lobbies,
                                   String arena) {
        // The checks run in a fixed order, and the first match wins: no lobby, locked, team with
        // an empty side, open, someone not ready, and finally all ready.
        if (ours == null) return "";
        // TEAM and TOURNAMENT lobbies count as field kinds; they get the "others may join" and
        // "close the field" texts, while other kinds get the challenger and "Both ready" texts.
        boolean field = ours.kind() == com.nornelio.dmzsparking.arena.ArenaLobby.Kind.TEAM
                || ours.kind() == com.nornelio.dmzsparking.arena.ArenaLobby.Kind.TOURNAMENT;
        com.nornelio.dmzsparking.arena.ArenaLobby.Stage stage = ours.stage();
        // A locked lobby reports the closed field before any team or ready checks, even if a team
        // is empty or someone is not ready.
        if (stage == com.nornelio.dmzsparking.arena.ArenaLobby.Stage.LOCKED)
            return "The field is closed. Waiting for the ring.";

        // A team bout needs both teams filled.
        if (ours.kind() == com.nornelio.dmzsparking.arena.ArenaLobby.Kind.TEAM) {
            // Team 0 counts as left, and any other team value counts as right. For example, two
            // players both on team 0 give left=2 and right=0, which returns the
            // waiting-for-a-second-party text.
            int left = 0, right = 0;
            for (java.util.UUID p : ours.players()) {
                if (ours.teamOf(p) == 0) left++; else right++;
            }
            if (left == 0 || right == 0) return "Waiting for a second party to join.";
        }

        // An open non-field lobby reports how many more are needed from missing(). For example,
        // missing() = 1 gives "Waiting for a challenger - 1 more needed."
        if (stage == com.nornelio.dmzsparking.arena.ArenaLobby.Stage.OPEN) {
            return field
                    ? "Others may still join."
                    : "Waiting for a challenger - " + ours.missing() + " more needed.";
        }

        // Past OPEN: name everybody who has not pressed ready yet.
        java.util.List<String> waiting = new java.util.ArrayList<>();
        // Players who have pressed ready are skipped. A player the server lookup cannot find is
        // named "somebody who left", and the receiving player is named "you".
        for (java.util.UUID p : ours.players()) {
            if (ours.ready(p)) continue;
            ServerPlayer sp = to.m_20194_().m_6846_().m_11259_(p);
            waiting.add(sp == null ? "somebody who left"
                    : (to.m_20148_().equals(p) ? "you" : sp.m_36316_().getName()));
        }
        // Names are joined with " and ". For example, with the viewer and Bob not ready, the text
        // is "Waiting for you and Bob to press READY."
        if (!waiting.isEmpty())
            return "Waiting for " + String.join(" and ", waiting) + " to press READY.";
        // When everyone is ready in a field lobby, only the host is told to close the field;
        // everyone else is told they are waiting for the host.
        if (field)
            return to.m_20148_().equals(ours.host())
                    ? "Everybody is ready - close the field to start."
                    : "Everybody is ready - waiting for the host to close the field.";
        return "Both ready. Waiting for the ring.";
    }

    /**
     * Client to server: the action, lobby id and arena key go out as three strings for the server
     * handler to interpret.
     */
    public static void lobbyAction(String action, String id, String key) {
        channel.sendToServer(new com.nornelio.dmzsparking.arena.ArenaLobbyActionC2SPacket(action, id, key));
    }

    /**
     * Client to server: sends a single travel key string.
     */
    public static void travel(String key) {
        channel.sendToServer(new TravelC2SPacket(key));
    }

    /**
     * Wraps the tag list in a packet for this one player.
     */
    public static void sendMirroredTags(ServerPlayer player, List<String> tags) {
        channel.send(PacketDistributor.PLAYER.with(() -> player), new MirroredTagsS2CPacket(tags));
    }

    public static void syncAbsorption(ServerPlayer player) {
        // The packet pairs the player's entity id with the serialized absorption state, so
        // receivers can match the state to the right entity.
        AbsorptionSyncS2CPacket pkt = new AbsorptionSyncS2CPacket(player.m_19879_(), AbsorptionState.of(player).write());
        // TRACKING_ENTITY_AND_SELF sends to this player and to every client currently tracking
        // them, so nearby players get the same state.
        channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), pkt);
    }

    /**
     * Unlike syncAbsorption, this sends another entity's absorption state to a single viewer only.
     */
    public static void sendAbsorptionTo(ServerPlayer to, Player subject) {
        AbsorptionSyncS2CPacket pkt = new AbsorptionSyncS2CPacket(subject.m_19879_(),
                AbsorptionState.of(subject).write());
        channel.send(PacketDistributor.PLAYER.with(() -> to), pkt);
    }

    /**
     * Client to server: only the entity id is sent, and the server decides what to send back.
     */
    public static void requestAbsorption(int entityId) {
        channel.sendToServer(new AbsorptionRequestC2SPacket(entityId));
    }
}
