/*
 * Registers the /dmzsparking command tree when Forge fires its command event, plus a /sparking
 * alias that redirects to the same tree. The tree joins nodes built by many feature classes with
 * the handlers defined here. Those handlers cover story spot checks, facing and skipping, legacy
 * repair, story status, the tracker toggle, absorption grant and clear, skill grant and clear,
 * operator travel, ferry requests, world rules and a diagnostic status report. Access is set per
 * branch, either through operators(), which keeps a branch's own requirement, or by inline op
 * checks. Static tables feed the destination and figure lookups, suggestions and checks, and
 * travelProbe exposes a self-check of the travel tables.
 */
package com.nornelio.dmzsparking.command;

import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.spacepod.SpacePodDestinationDefinition;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.PackagePause;
import com.nornelio.dmzsparking.SelfTest;
import com.nornelio.dmzsparking.battlepower.SpawnCommand;
import com.nornelio.dmzsparking.companion.CompanionCommand;
import com.nornelio.dmzsparking.cruise.CruiseShip;
import com.nornelio.dmzsparking.cup.CupCheck;
import com.nornelio.dmzsparking.dev.DevMode;
import com.nornelio.dmzsparking.dev.DevTools;
import com.nornelio.dmzsparking.dragonballs.BlackStarPlanets;
import com.nornelio.dmzsparking.dragonballs.DragonRest;
import com.nornelio.dmzsparking.farworld.YardratTrial;
import com.nornelio.dmzsparking.fighter.FighterCommand;
import com.nornelio.dmzsparking.form.DestroyerSeat;
import com.nornelio.dmzsparking.form.SparkingServerConfig;
import com.nornelio.dmzsparking.form.WhisCard;
import com.nornelio.dmzsparking.form.builder.FormBuilderCommand;
import com.nornelio.dmzsparking.galaxy.GalaxyEvents;
import com.nornelio.dmzsparking.galaxy.InvasionCommand;
import com.nornelio.dmzsparking.galaxy.NamekFate;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.galaxy.RaceHook;
import com.nornelio.dmzsparking.galaxy.guard.PlanetCommand;
import com.nornelio.dmzsparking.living.LivingCommand;
import com.nornelio.dmzsparking.living.WishRevival;
import com.nornelio.dmzsparking.majin.AbsorptionState;
import com.nornelio.dmzsparking.majin.AbsorptionSync;
import com.nornelio.dmzsparking.meditation.Meditation;
import com.nornelio.dmzsparking.openworld.OpenWorldCommand;
import com.nornelio.dmzsparking.origin.HalfSaiyan;
import com.nornelio.dmzsparking.origin.OriginCommand;
import com.nornelio.dmzsparking.origin.PrologueReset;
import com.nornelio.dmzsparking.origin.SaiyanCommand;
import com.nornelio.dmzsparking.origin.SchoolCommand;
import com.nornelio.dmzsparking.quest.TimeMachine;
import com.nornelio.dmzsparking.quest.TravelC2SPacket;
import com.nornelio.dmzsparking.space.free.SpaceFreeCommands;
import com.nornelio.dmzsparking.sparring.MasterSparring;
import com.nornelio.dmzsparking.story.ClassicSkip;
import com.nornelio.dmzsparking.story.CrashSite;
import com.nornelio.dmzsparking.story.Era;
import com.nornelio.dmzsparking.story.PartyDown;
import com.nornelio.dmzsparking.story.PodBlocker;
import com.nornelio.dmzsparking.story.Stages;
import com.nornelio.dmzsparking.story.StoryController;
import com.nornelio.dmzsparking.story.StoryStatus;
import com.nornelio.dmzsparking.story.StoryTracker;
import com.nornelio.dmzsparking.story.TestStart;
import com.nornelio.dmzsparking.story.WaitingActor;
import com.nornelio.dmzsparking.testbau.TestBranch;
import com.nornelio.dmzsparking.travel.PodBook;
import com.nornelio.dmzsparking.vampa.VampaBroly;
import com.nornelio.dmzsparking.vegeta.VegetaReadiness;
import com.nornelio.dmzsparking.vehicle.VehicleCommands;
import com.nornelio.dmzsparking.vehicle.own.OwnShipCommands;
import com.nornelio.dmzsparking.warp.AngelWarp;
import com.nornelio.dmzsparking.warp.AngelWarpRules;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The /dmzsparking command tree, with /sparking redirecting to it.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SparkingCommands {

    /**
     * The class only holds static handlers and tables; Forge reaches register through the
     * class-level subscriber annotation.
     */
    private SparkingCommands() { }

    /** /sparking story stand [figure] - checks whether a story figure could stand where the caller
     * stands and reports the footprint, the spot and where the guard would put it instead.
     * With no argument it checks Vegeta; a short name from FIGURES or a full entity id works too. */
    private static int storyStand(CommandSourceStack source, String figure) {
        // A server player is needed because both the level and the position come from the caller's
        // entity; a console or command block gets the failure and 0.
        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            source.m_81352_(Component.m_237113_("Stand somewhere first."));
            return 0;
        }
        // A short name is lowercased and looked up in FIGURES, and a name not found there is used
        // unchanged as an entity id, so "Vegeta" becomes dragonminez:saga_vegeta while
        // "dragonminez:saga_nappa" passes straight through.
        String id = FIGURES.getOrDefault(figure.toLowerCase(Locale.ROOT), figure);
        // An id that cannot be parsed yields null here and falls into the same "No such figure"
        // answer as an unregistered one.
        ResourceLocation key = ResourceLocation.m_135820_(id);
        // containsKey is tested before getValue, so only an id that is actually registered counts
        // as found.
        EntityType<?> type = key == null || !ForgeRegistries.ENTITY_TYPES.containsKey(key) ? null
                : ForgeRegistries.ENTITY_TYPES.getValue(key);
        if (type == null) {
            // FIGURES is built with Map.of, which has no fixed order, so the names are copied into
            // a TreeSet to list them alphabetically in the error.
            source.m_81352_(Component.m_237113_("No such figure: " + figure
                    + " (" + String.join(", ", new TreeSet<>(FIGURES.keySet())) + " or an entity id)"));
            return 0;
        }
        ServerLevel level = player.m_284548_();
        BlockPos feet = player.m_20183_();
        // Ground is searched around the column at the caller's feet, and Integer.MIN_VALUE means
        // none was found; the spot under test is one block above the returned ground height.
        int ground = CrashSite.groundNear(level, feet.m_123341_(), feet.m_123343_(), feet.m_123342_());
        if (ground == Integer.MIN_VALUE) {
            source.m_81352_(Component.m_237113_("No ground near your feet."));
            return 0;
        }
        // The same Stand description is passed to both openWhy and standable, so the report and
        // the relocation judge the figure by the same rules.
        WaitingActor.Stand stand = new WaitingActor.Stand(true, type);
        // An empty reason means the spot is open, and any text is the reason it is not; this same
        // value decides the command result at the end.
        String why = WaitingActor.openWhy(level, feet.m_123341_(), feet.m_123343_(), ground, stand);
        // Worked example: with a footprint radius of 1 the report asks for a 3x3 level area,
        // because the side is 2 * r + 1.
        int r = WaitingActor.Stand.footprintRadius(type.m_20678_());
        int headroom = WaitingActor.Stand.headroom(type.m_20679_());
        source.m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT,
                "%s: %.1f wide, %.1f tall - needs a %dx%d level footprint and %d free blocks, open sky.",
                type.m_20676_().getString(), type.m_20678_(), type.m_20679_(), 2 * r + 1, 2 * r + 1, headroom)), false);
        source.m_288197_(() -> Component.m_237113_("Spot " + feet.m_123341_() + " " + (ground + 1) + " " + feet.m_123343_()
                + " on " + level.m_8055_(new BlockPos(feet.m_123341_(), ground, feet.m_123343_())).m_60734_().m_49954_().getString()
                + ": " + (why.isEmpty() ? "open true" : "open false - " + why)), false);
        // The planned position is the centre of the block above the ground, hence the 0.5 added to
        // x and z.
        Vec3 planned = new Vec3(feet.m_123341_() + 0.5, ground + 1, feet.m_123343_() + 0.5);
        Vec3 spot = WaitingActor.standable(level, planned, stand);
        // A null from standable means no spot was found. A distance under 0.01 from the planned
        // point counts as the same spot. Otherwise the offset and the floored block coordinates
        // are shown.
        source.m_288197_(() -> Component.m_237113_(spot == null
                ? "The guard would SUSPEND this spawn: no open spot within 16 blocks."
                : spot.m_82554_(planned) < 0.01
                        ? "The guard would put him right here."
                        : String.format(Locale.ROOT, "The guard would put him %.1f blocks off, at %d %d %d.",
                        spot.m_82554_(planned), (int) Math.floor(spot.f_82479_), (int) Math.floor(spot.f_82480_), (int) Math.floor(spot.f_82481_))), false);
        // The same verdict goes to the server log with the caller's name, the id and the spot, so
        // checks can be traced afterwards.
        DMZSparking.LOGGER.info("[Story] spot check by {} for {} at {} {} {}: {}",
                player.m_36316_().getName(), id, feet.m_123341_(), ground + 1, feet.m_123343_(),
                why.isEmpty() ? "open true" : "open false - " + why);
        // Returns 1 only when openWhy found nothing against the spot, although all three report
        // lines are sent either way.
        return why.isEmpty() ? 1 : 0;
    }

    /**
     * Builds the whole tree in one register call. Child branches come from feature classes or from
     * the helpers below; some are wrapped in operators(), others keep whatever requirement their
     * own class gave them.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The node returned by register is kept so that the sparking alias can redirect to it.
        // "world rule" checks permission level 2 twice, once at world and again at rule, and story
        // stand is op-only while its siblings face, skip and status are not.
        var root = event.getDispatcher().register(Commands.m_82127_("dmzsparking")
                .then(MasterSparring.node())
                .then(PartyDown.node())
                .then(operators(forms()))
                .then(FormBuilderCommand.node())
                .then(LocateNode.node())
                .then(Commands.m_82127_("status")
                        .requires(SparkingCommands::operator)
                        .executes(c -> status(c.getSource())))
                .then(Commands.m_82127_("world").requires(SparkingCommands::operator)
                        .then(Commands.m_82127_("rule").requires(s -> s.m_6761_(2))
                                .then(Commands.m_82129_("rule", StringArgumentType.word())
                                        .then(Commands.m_82129_("value", BoolArgumentType.bool())
                                                .executes(c -> worldRule(c.getSource(),
                                                        StringArgumentType.getString(c, "rule"),
                                                        BoolArgumentType.getBool(c, "value")))))))
                .then(Commands.m_82127_("story")
                        .then(Commands.m_82127_("face")
                                .then(Commands.m_82129_("event", StringArgumentType.word())
                                        .executes(c -> storyFace(c.getSource(), StringArgumentType.getString(c, "event")))))
                        .then(Commands.m_82127_("skip")
                                .executes(c -> storySkip(c.getSource())))
                        .then(Commands.m_82127_("repair")
                                .requires(s -> s.m_6761_(2))
                                .then(Commands.m_82127_("legacy")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                // Without "confirm" only the warning is shown.
                                                .executes(c -> {
                                                    // The warning is sent as a failure and 0 is
                                                    // returned, so the bare form of the command never
                                                    // changes the character.
                                                    c.getSource().m_81352_(Component.m_237113_(
                                                            "Add 'confirm': this marks the character as legacy (prologue done, born here) and is meant for repair and test only."));
                                                    return 0;
                                                })
                                                .then(Commands.m_82127_("confirm")
                                                        .executes(c -> storyRepairLegacy(c.getSource(),
                                                                EntityArgument.m_91474_(c, "player")))))))
                        .then(Commands.m_82127_("status")
                                .executes(c -> storyStatus(c.getSource())))
                        .then(PodBlocker.node())
                        .then(NamekFate.node())
                        .then(Commands.m_82127_("stand").requires(SparkingCommands::operator)
                                .executes(c -> storyStand(c.getSource(), "vegeta"))
                                .then(Commands.m_82129_("figure", StringArgumentType.word())
                                        .executes(c -> storyStand(c.getSource(), StringArgumentType.getString(c, "figure")))))
                        ).then(tracker())
                .then(SchoolCommand.answers())
                .then(AngelWarp.answers())
                .then(VampaBroly.answers())
                .then(InvasionCommand.event())
                .then(InvasionCommand.planetFate())
                .then(CruiseShip.command())
                .then(DestroyerSeat.testCommand())
                .then(WhisCard.command())
                .then(operators(DragonRest.node()))
                .then(WishRevival.node())
                .then(CompanionCommand.node())
                .then(YardratTrial.node())
                .then(Meditation.node())
                .then(FighterCommand.node())
                .then(CupCheck.node())
                .then(OpenWorldCommand.node())
                .then(operators(travel()))
                .then(operators(ferry()))
                .then(operators(absorb()))
                .then(operators(SpawnCommand.node()))
                .then(operators(OriginCommand.node()))
                .then(operators(PrologueReset.node()))
                .then(operators(ClassicSkip.node()))
                .then(ClassicSkip.playerNode())
                .then(operators(SaiyanCommand.node()))
                .then(operators(SaiyanCommand.gravityNode()))
                .then(SaiyanCommand.sceneNode())
                .then(operators(LivingCommand.node()))
                .then(operators(PodBook.node()))
                .then(operators(TestBranch.node()))
                // Only while dev mode is on.
                .then(operators(TestStart.node()
                        .requires(s -> DevMode.on() && s.m_6761_(2))))
                .then(operators(VegetaReadiness.node()))
                .then(VehicleCommands.node())
                .then(OwnShipCommands.node())
                .then(SpaceFreeCommands.node())
                .then(PlanetCommand.node())
                // The same literal again: its unforce joins the planet node above.
                .then(com.nornelio.dmzsparking.divine.PlanetCommand.node())
                .then(BlackStarPlanets.node()));
        // /sparking is an alias for the same tree.
        event.getDispatcher().register(Commands.m_82127_("sparking").redirect(root));
    }

    /** True only for ops (permission level 2). */
    private static boolean operator(CommandSourceStack source) {
        // Used by operators() and as the inline requirement of the status, world and story stand
        // literals.
        return source.m_6761_(2);
    }

    /**
     * Makes a branch operator-only while keeping the branch's own requirement.
     */
    private static <T extends ArgumentBuilder<CommandSourceStack, T>> T
            operators(T branch) {
        // requires() replaces the predicate, so the branch's own one is combined in.
        Predicate<CommandSourceStack> own = branch.getRequirement();
        // The branch's current requirement is read before requires() is called again, so a node
        // such as TestStart that already demands dev mode stays hidden unless both tests pass. A
        // branch without a requirement of its own keeps Brigadier's default, which accepts every
        // source, so only the op check applies.
        return branch.requires(source -> operator(source) && own.test(source));
    }

    /** /sparking tracker [on|off] - bare shows the state, on and off set it. */
    private static LiteralArgumentBuilder<CommandSourceStack> tracker() {
        // The bare literal passes null to mean "report only", while on and off pass a value that
        // is stored before the report.
        return Commands.m_82127_("tracker")
                .executes(c -> trackerSet(c.getSource(), null))
                .then(Commands.m_82127_("on")
                        .executes(c -> trackerSet(c.getSource(), true)))
                .then(Commands.m_82127_("off")
                        .executes(c -> trackerSet(c.getSource(), false)));
    }

    /**
     * Takes a boxed Boolean so that null can mean "no change"; the reply shows the state read back
     * from StoryTracker after any write, and the current target if there is one.
     */
    private static int trackerSet(CommandSourceStack source, Boolean on) {
        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            source.m_81352_(Component.m_237113_("Only a player has a tracker."));
            return 0;
        }
        // Only a non-null value is written, so the bare command never flips the setting.
        if (on != null) StoryTracker.setOn(player, on);
        StoryTracker.Target target = StoryTracker.current(player);
        String what = target == null ? "no story target right now"
                : target.name().getString() + " - " + target.place().getString();
        source.m_288197_(() -> Component.m_237113_(
                "Story tracker " + (StoryTracker.isOn(player) ? "on" : "off") + ": " + what + "."), false);
        return 1;
    }

    /** /sparking absorb <race> [players] adds an absorption of that race; /sparking absorb clear [players]
     * removes all absorptions. */
    private static LiteralArgumentBuilder<CommandSourceStack> absorb() {
        // Each race gets its own literal with an optional players argument, and both forms call
        // the same handler, which falls back to the caller when no players were named.
        LiteralArgumentBuilder<CommandSourceStack> node = Commands.m_82127_("absorb");
        // The enhanced-for variable is a fresh effectively-final value on each pass, so every
        // lambda captures its own race name.
        for (String race : new String[]{"bioandroid", "frostdemon", "human", "majin", "namekian", "saiyan"}) {
            node = node.then(Commands.m_82127_(race)
                    .executes(c -> grantAbsorption(c, race))
                    .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                            .executes(c -> grantAbsorption(c, race))));
        }
        // clear is added after the race literals and takes the same optional players argument.
        return node.then(Commands.m_82127_("clear")
                .executes(SparkingCommands::clearAbsorption)
                .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                        .executes(SparkingCommands::clearAbsorption)));
    }

    /**
     * Brigadier throws IllegalArgumentException when an argument is not present in the context,
     * which is how the bare form is told apart from the form with players. In the bare form a
     * caller that is not a player makes the caller lookup throw CommandSyntaxException, which
     * Brigadier shows as a command error.
     */
    private static Collection<ServerPlayer> absorptionTargets(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        try {
            return EntityArgument.m_91477_(c, "players");
        } catch (IllegalArgumentException nobody) {
            // No players argument given: the caller themselves.
            return List.of(c.getSource().m_81375_());
        }
    }

    /**
     * Adds one entry per target, saves the state back and broadcasts it, then reports the count
     * and returns it as the result.
     */
    private static int grantAbsorption(CommandContext<CommandSourceStack> c, String race)
            throws CommandSyntaxException {
        int touched = 0;
        for (ServerPlayer target : absorptionTargets(c)) {
            AbsorptionState state = AbsorptionState.of(target);
            // The display name is the race id with its first letter raised, so "frostdemon"
            // becomes "Frostdemon". The stat array is zero-filled and sized to
            // AbsorptionState.STATS, and the remaining fields are the same for every race.
            state.add(new AbsorptionState.Entry(race, race.substring(0, 1).toUpperCase() + race.substring(1),
                    "", 0x2B2B2B, 0xE7A6C4, 0xFFFFFF, new int[AbsorptionState.STATS.length]));
            // saveTo writes the changed state onto the player; the broadcast after it sends that
            // saved state to clients.
            state.saveTo(target);
            AbsorptionSync.broadcast(target);
            touched++;
        }
        // The count is copied into a final local because the feedback lambda can only capture
        // effectively-final values.
        final int count = touched;
        c.getSource().m_288197_(() -> Component.m_237113_(
                "Added " + race + " absorption for " + count + " player(s)").m_130940_(ChatFormatting.GREEN), true);
        return touched;
    }

    /**
     * Undoes absorption in three places: the persisted tag, the bonus stats and the racial skill
     * count. The broadcast runs even for a player with no stats data, so clients still learn that
     * the tag is gone.
     */
    private static int clearAbsorption(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        int touched = 0;
        for (ServerPlayer target : absorptionTargets(c)) {
            // Removes the whole compound under the absorption key, so all stored entries go at
            // once rather than one race.
            target.getPersistentData().m_128473_("dmzsparking_absorb");
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, target).orElse(null);
            if (data != null) {
                // Remove the absorption bonuses from every stat absorption can boost.
                for (String stat : ConfigManager.getServerConfig()
                        .getRacialSkills().getMajinAbsorptionBoosts()) {
                    // Only bonus entries whose split name begins with "Absorption_" are cleared,
                    // on the stats listed in the server config's Majin absorption boosts; other
                    // bonuses on those stats stay.
                    data.getBonusStats().clearBonusSplit(stat, "Absorption_");
                }
                // The racial skill count goes back to 0 together with the bonuses.
                data.getResources().setRacialSkillCount(0);
            }
            AbsorptionSync.broadcast(target);
            touched++;
        }
        final int count = touched;
        c.getSource().m_288197_(() -> Component.m_237113_(
                "Cleared absorptions and reset the racial skill count for " + count + " player(s)").m_130940_(ChatFormatting.GREEN), true);
        return touched;
    }

    /** /sparking forms grant|clear [players] - grants or removes skills for testing. */
    private static LiteralArgumentBuilder<CommandSourceStack> forms() {
        // Without players the caller alone is used through self(), which throws if the caller is
        // not a player; grant and clear share one handler and are told apart by the boolean.
        return Commands.m_82127_("forms")
                .then(Commands.m_82127_("grant")
                        .executes(c -> forms(c, List.of(self(c)), true))
                        .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                                .executes(c -> forms(c, EntityArgument.m_91477_(c, "players"), true))))
                .then(Commands.m_82127_("clear")
                        .executes(c -> forms(c, List.of(self(c)), false))
                        .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                                .executes(c -> forms(c, EntityArgument.m_91477_(c, "players"), false))));
    }

    /** /sparking travel <destination> [players] - a ferry destination or a planet. */
    private static LiteralArgumentBuilder<CommandSourceStack> travel() {
        // The players argument is optional and defaults to the caller; suggestions cover both
        // ferry and planet names.
        return Commands.m_82127_("travel")
                .then(Commands.m_82129_("destination", StringArgumentType.word())
                        .suggests(TRAVEL_NAMES)
                        .executes(c -> travel(c, List.of(self(c))))
                        .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                                .executes(c -> travel(c, EntityArgument.m_91477_(c, "players")))));
    }

    /** /sparking ferry <player> <destination> - requests the angel warp for the player, only where
     * a ferry to that destination is offered near them. */
    private static LiteralArgumentBuilder<CommandSourceStack> ferry() {
        // Unlike travel, ferry targets one named player and suggests only the ferry destinations,
        // so planets are not accepted here.
        return Commands.m_82127_("ferry")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("destination", StringArgumentType.word())
                                .suggests(DESTINATION_NAMES)
                                .executes(c -> ferry(c, EntityArgument.m_91474_(c, "player")))));
    }

    /**
     * Passes four gates in order: a known name, the venue rule, an offer near the player, then the
     * warp request itself, whose boolean becomes the 1 or 0 result.
     */
    private static int ferry(CommandContext<CommandSourceStack> c, ServerPlayer player) {
        // Lowercasing lets "Earth" and "earth" both match the lowercase keys.
        String wanted = StringArgumentType.getString(c, "destination").toLowerCase(Locale.ROOT);
        String key = DESTINATIONS.get(wanted);
        if (key == null) {
            c.getSource().m_81352_(Component.m_237113_("Unknown destination. Known: "
                    + String.join(", ", DESTINATIONS.keySet())));
            return 0;
        }
        // A refused venue is reported to the player through PackagePause, not to the operator who
        // typed the command.
        if (AngelWarpRules.venueRefused(false, key)) {
            PackagePause.refuse(player, "arena");
            return 0;
        }
        // The refusal goes to the player's action bar (the true flag), not to the command source.
        if (!TravelC2SPacket.offeredNear(player, key)) {
            player.m_5661_(Component.m_237113_("Nobody here can take you there.").m_130940_(ChatFormatting.RED), true);
            return 0;
        }
        return AngelWarp.request(player, key) ? 1 : 0;
    }

    /** Destination names as typed, mapped to the warp keys. */
    private static final Map<String, String> DESTINATIONS = new LinkedHashMap<>();
    static {
        // Keys are what a player types and what the suggestions show; values are the keys handed
        // on to AngelWarp, TimeMachine and the venue rules. Because the map is a LinkedHashMap,
        // the "Known:" lists and suggestions keep this insertion order.
        DESTINATIONS.put("earth", "erde");
        DESTINATIONS.put("future_earth", "zukunft");
        DESTINATIONS.put("other_world", "jenseits");
        DESTINATIONS.put("zeno_palace", "palast");
        DESTINATIONS.put("zeno_expo", "expo");
        DESTINATIONS.put("arena", "turnier");
        DESTINATIONS.put("world_of_void", "nullreich");
        DESTINATIONS.put("time_machine", "maschine");
        DESTINATIONS.put("beerus_planet", "zerstoererplanet");
    }
    /** Planet names for travel: dimension id and the line passed to the landing. */
    private static final Map<String, String[]> PLANETS = new LinkedHashMap<>();
    static {
        // Each value holds the dimension id first and the landing line second. travelProbe checks
        // that every id parses and that no planet name is also a ferry name. The hell entry's
        // empty line is not used, since travelToPlanet sends hell through its own landing.
        PLANETS.put("namek", new String[]{"dragonminez:namek", "Namek. Green sky, blue grass."});
        PLANETS.put("new_namek", new String[]{"dmzsparking:new_namek", "New Namek."});
        PLANETS.put("vegeta", new String[]{"dmzsparking:vegeta", "Planet Vegeta."});
        PLANETS.put("yardrat", new String[]{"dmzsparking:yardrat", "Yardrat."});
        PLANETS.put("vampa", new String[]{"dmzsparking:vampa", "Vampa. Mind the giants."});
        PLANETS.put("sacred_kai_planet", new String[]{"dragonminez:sacredkaiplanet", "The Sacred World of the Kais."});
        PLANETS.put("demon_realm", new String[]{"dragonminez:demon_realm", "The Demon Realm."});
        PLANETS.put("hell", new String[]{"dragonminez:otherworld", ""});
    }
    /**
     * Suggests the ferry names only, for the ferry command.
     */
    private static final SuggestionProvider<CommandSourceStack> DESTINATION_NAMES =
            (c, b) -> SharedSuggestionProvider.m_82970_(DESTINATIONS.keySet(), b);
    /**
     * Suggests the ferry names followed by the planet names, for the travel command.
     */
    private static final SuggestionProvider<CommandSourceStack> TRAVEL_NAMES =
            (c, b) -> SharedSuggestionProvider.m_82981_(
                    Stream.concat(DESTINATIONS.keySet().stream(),
                            PLANETS.keySet().stream()), b);

    /** Whether the name is a ferry destination. */
    public static boolean knownDestination(String name) {
        // Matches the key exactly, so unlike the commands it does not lowercase the name first.
        return DESTINATIONS.containsKey(name);
    }

    /** Self-check of the travel tables: the problems found joined by "; ", or an empty string. */
    public static String travelProbe() {
        // Each planet name must be lowercase letters and underscores, must name a parsable
        // dimension id, and must not also be a ferry name. Travel tries ferry names first, so a
        // planet sharing one could never be reached. A still-marked operator move is reported as
        // well.
        List<String> wrong = new ArrayList<>();
        for (var e : PLANETS.entrySet()) {
            if (!e.getKey().matches("[a-z_]+") || DESTINATIONS.containsKey(e.getKey())
                    || ResourceLocation.m_135820_(e.getValue()[0]) == null) {
                wrong.add("travel planet '" + e.getKey() + "' is no English word, shadows a ferry destination or names no dimension");
            }
        }
        if (TimeMachine.operatorMove()) {
            wrong.add("an operator's move is still marked - personal locks would stay open for everyone");
        }
        return String.join("; ", wrong);
    }

    /**
     * Throws CommandSyntaxException when the source is not a player, so commands that default to
     * the caller fail with a command error from a console.
     */
    private static ServerPlayer self(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        return c.getSource().m_81375_();
    }

    /**
     * Returns the number of players changed, not the number of skills. A player without stats,
     * skills or a character is reported and skipped without being counted.
     */
    private static int forms(CommandContext<CommandSourceStack> c, Collection<ServerPlayer> players,
                             boolean grant) {
        // The configured skill list is what clear walks through; with no config loaded, neither
        // grant nor clear runs.
        SkillsConfig config = ConfigManager.getSkillsConfig();
        if (config == null || config.getSkills() == null) {
            c.getSource().m_81352_(Component.m_237113_("DragonMineZ' skill configuration is not loaded."));
            return 0;
        }
        int touchedPlayers = 0;
        for (ServerPlayer player : players) {
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (data == null || data.getSkills() == null || data.getCharacter() == null) {
                c.getSource().m_81352_(Component.m_237113_(player.m_36316_().getName() + " has no DragonMineZ character yet."));
                continue;
            }
            String race = data.getCharacter().getRaceName();
            String who = player.m_36316_().getName();
            // Clearing removes every configured skill the player has learned.
            int changed = 0;
            if (grant) {
                // Granting is left to DevTools.skills, whose return is taken as the number of
                // skills granted.
                changed = DevTools.skills(data);
            } else {
                // Only skills with a level above 0 are removed and counted, so clearing a player
                // who has none reports 0 skills but still counts the player.
                for (String id : config.getSkills().keySet()) {
                    if (data.getSkills().getSkillLevel(id) > 0) {
                        data.getSkills().removeSkill(id);
                        changed++;
                    }
                }
            }
            // The sync goes to the player and to everyone tracking them, so clients see the new
            // skill set.
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
            touchedPlayers++;
            final int total = changed;
            c.getSource().m_288197_(() -> Component.m_237113_((grant ? "Granted " : "Cleared ")
                    + total + " skills for " + who + " (" + race + ").").m_130940_(ChatFormatting.GREEN), true);
            DMZSparking.LOGGER.info("[Command] forms {} for {}: {} skills", grant ? "grant" : "clear", who, changed);
        }
        return touchedPlayers;
    }

    /** Moves players to a ferry destination, or to a planet if the name is one. */
    private static int travel(CommandContext<CommandSourceStack> c, Collection<ServerPlayer> players) {
        // Ferry names are tried first, and only a name that is not a ferry destination is looked
        // up as a planet.
        String wanted = StringArgumentType.getString(c, "destination").toLowerCase(Locale.ROOT);
        String key = DESTINATIONS.get(wanted);
        if (key == null && PLANETS.containsKey(wanted)) {
            return travelToPlanet(c, players, wanted, PLANETS.get(wanted));
        }
        if (key == null) {
            c.getSource().m_81352_(Component.m_237113_("Unknown destination. Known: "
                    + String.join(", ", DESTINATIONS.keySet()) + ", " + String.join(", ", PLANETS.keySet())));
            return 0;
        }
        // This is the same venue rule as ferry, but here the refusal goes to the operator and
        // nobody is moved.
        if (AngelWarpRules.venueRefused(false, key)) {
            c.getSource().m_81352_(Component.m_237113_(
                    "The Super venues are parked in this build - " + wanted + " is one of them."));
            return 0;
        }
        int moved = 0;
        // Each player is moved by TimeMachine.ride separately, and a failure for one is reported
        // while the rest are still tried: with three players and one failure, the reply says 2 and
        // the result is 2.
        for (ServerPlayer player : players) {
            if (TimeMachine.ride(player, key)) moved++;
            else c.getSource().m_81352_(Component.m_237113_("Could not move " + player.m_36316_().getName()
                    + " to " + wanted + " - see the log."));
        }
        final int total = moved;
        c.getSource().m_288197_(() -> Component.m_237113_("Moved " + total + " player(s) to " + wanted + ".")
                .m_130940_(ChatFormatting.GREEN), true);
        return moved;
    }

    /** Sets players down on a planet. A lock of the player's own is reported to the operator but
     * does not stop the move. */
    private static int travelToPlanet(CommandContext<CommandSourceStack> c, Collection<ServerPlayer> players,
                                      String wanted, String[] planet) {
        // The id comes from the fixed PLANETS table, whose ids travelProbe checks as parsable.
        ResourceLocation dimension = ResourceLocation.parse(planet[0]);
        int moved = 0;
        for (ServerPlayer player : players) {
            String who = player.m_36316_().getName();
            // A personal lock only adds a grey note for the operator; the move is still attempted.
            String lock = personalLock(player, dimension);
            if (lock != null) {
                final String why = lock;
                c.getSource().m_288197_(() -> Component.m_237113_("Note: " + why + " for " + who
                        + " - an operator's travel does not hold to it.").m_130940_(ChatFormatting.GRAY), false);
            }
            // Hell uses its own landing and ignores the landing line, while any other planet lands
            // in its dimension with the line from PLANETS.
            TimeMachine.Landing lding = "hell".equals(wanted) ? TimeMachine.hellLanding(player)
                    : TimeMachine.planetLanding(player, dimension, planet[1]);
            // A null landing and a refused set-down both fall through to the same failure message.
            if (lding != null && TimeMachine.setDownByOperator(player, lding)) {
                moved++;
                continue;
            }
            c.getSource().m_81352_(Component.m_237113_("Could not move " + who
                    + " to " + wanted + " - see the log."));
        }
        final int total = moved;
        c.getSource().m_288197_(() -> Component.m_237113_("Moved " + total + " player(s) to " + wanted + ".")
                .m_130940_(ChatFormatting.GREEN), true);
        return moved;
    }

    /** The player's own lock as one sentence, or null if nothing of theirs stands in the way. */
    private static String personalLock(ServerPlayer player, ResourceLocation dimension) {
        // Namek's story state is checked before the pod registry, so for Namek that reason wins
        // over any pod rule.
        if (NamekFate.isNamek(dimension) && NamekFate.shut(player)) {
            return "Namek is destroyed in this story (W12)";
        }
        try {
            // Only definitions for this dimension that carry unlock rules are tested, and the
            // first whose rules reject the player gives the reason, with its id.
            for (SpacePodDestinationDefinition def : SpacePodDestinationRegistry.getServerDestinations()) {
                if (def == null || !dimension.toString().equals(def.dimension()) || def.unlockRules() == null) continue;
                if (!def.unlockRules().test(player))
                    return "the pod does not take this player there yet (" + def.id() + ")";
            }
        } catch (RuntimeException | LinkageError ignored) {
            // An unreadable pod registry reports no lock.
        }
        return null;
    }

    /**
     * /sparking story repair legacy <player> confirm - marks the character as legacy.
     */
    private static int storyRepairLegacy(CommandSourceStack source, ServerPlayer target) {
        // The calling player is passed as is, which may be null for a console. Only the exact
        // refusal sentence below counts as failure; any other answer from repairLegacy is treated
        // as success and shown to operators too.
        String line = RaceHook.repairLegacy(target, source.m_230896_());
        // This answer means nothing was changed.
        if (("Origin prologues are switched off in this build - the legacy repair would write the "
                + "prologue record and mark it done, so nothing was changed.").equals(line)) {
            source.m_81352_(Component.m_237113_(line));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_(line).m_130940_(ChatFormatting.AQUA), true);
        return 1;
    }

    /** /sparking story face <event> - the caller confronts the figure of that event. */
    private static int storyFace(CommandSourceStack source, String event) {
        // Needs a player caller; Stages.confront works out what the event name means, and the
        // command returns 1 whatever it does.
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237113_("Only a player can face somebody."));
            return 0;
        }
        Stages.confront(player, event);
        return 1;
    }

    /** /sparking story skip - skips the caller's own story wait. */
    private static int storySkip(CommandSourceStack source) {
        // StoryController.skip supplies the line to show whether or not a wait was skipped, and
        // the command returns 1 either way.
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237113_("Only a player can skip their own wait."));
            return 0;
        }
        String line = StoryController.skip(player);
        source.m_288197_(() -> Component.m_237113_(line).m_130940_(ChatFormatting.AQUA), false);
        return 1;
    }

    /**
     * /sparking world rule <rule> <value> - sets one of the known world rules. An unknown rule is
     * refused rather than written.
     */
    private static int worldRule(CommandSourceStack source, String rule, boolean value) {
        // The rule name is matched exactly against the two accepted names before anything is
        // written, and the change is credited to the calling player, which may be null for a
        // console. A false from setWorldRule is reported as a read-only galaxy file.
        if (!rule.equals("allowPersonalWaitSkip") && !rule.equals("friezaAttack")) {
            source.m_81352_(Component.m_237113_("Unknown world rule '" + rule
                    + "'. Known: allowPersonalWaitSkip, friezaAttack"));
            return 0;
        }
        boolean done = GalaxyEvents.setWorldRule(source.m_81377_(), rule, value, source.m_230896_());
        if (!done) {
            source.m_81352_(Component.m_237113_("The galaxy file is read-only here (written by a newer build)."));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("World rule " + rule + " = " + value + ".")
                .m_130940_(ChatFormatting.AQUA), true);
        return 1;
    }

    /**
     * Returns the number of players reported; a console call with nobody online prints nothing in
     * the dynamic mode and returns 0.
     */
    private static int storyStatus(CommandSourceStack source) {
        // A classic world has no story controller; say so instead of printing nothing.
        if (!StoryController.dynamic()) {
            source.m_288197_(() -> Component.m_237113_(
                    "World mode is classic - the quest tree starts the story.")
                    .m_130940_(ChatFormatting.GRAY), false);
            return 1;
        }
        // A player sees their own status, the console sees everyone's.
        List<ServerPlayer> players = source.m_81373_() instanceof ServerPlayer self
                ? List.of(self) : source.m_81377_().m_6846_().m_11314_();
        for (ServerPlayer player : players) {
            StoryStatus.Status status = StoryStatus.of(player);
            String line = status == null ? "no decision yet (the controller looks every 5 seconds)"
                    : status.line();
            source.m_288197_(() -> Component.m_237113_(player.m_36316_().getName() + ": " + line)
                    .m_130940_(ChatFormatting.AQUA), false);
            // The player's own era, and the one they effectively run on with their controller.
            CompoundTag record = PrologueState.record(player);
            // Without a prologue record a player gets only the status line and no era lines.
            if (record != null) {
                Era own = Era.of(record);
                ServerPlayer leader = Stages.controllerOf(player);
                // A missing leader, or a leader who is the player themselves, gives no second
                // record, so the effective era is worked out from the player's own era alone.
                CompoundTag leaderRecord = leader == null
                        || leader.m_20148_().equals(player.m_20148_())
                        ? null : PrologueState.record(leader);
                Era effective = Era.effective(own,
                        leaderRecord == null ? null : Era.of(leaderRecord));
                // The "running on" part is added only when the effective era differs from the
                // player's own.
                String eras = "  era: " + own + (effective != own
                        ? " (running on " + effective + " with "
                        + leader.m_36316_().getName() + ")" : "")
                        + ", active ticks: " + PrologueState.activeTicks(record)
                        + ", world era: " + Era.world(player.m_284548_());
                source.m_288197_(() -> Component.m_237113_(eras).m_130940_(ChatFormatting.GRAY), false);
                // A null heritage line is simply not sent.
                String heritage = HalfSaiyan.statusLine(record);
                if (heritage != null)
                    source.m_288197_(() -> Component.m_237113_(heritage)
                            .m_130940_(ChatFormatting.GRAY), false);
            }
        }
        return players.size();
    }

    /**
     * Every line is gathered first and sent at the end, so the result is the number of lines sent,
     * each check marked by mark() as passing or failing.
     */
    private static int status(CommandSourceStack source) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_("DMZ Sparking " + version()).m_130940_(ChatFormatting.AQUA));

        // This is the server-wide PvP flag; when it is off, the line turns red with the hint to
        // set pvp=true.
        boolean pvp = source.m_81377_().m_129799_();
        lines.add(mark(pvp, "Server allows player versus player: " + pvp
                + (pvp ? "" : "  <- nobody can hurt anybody, set pvp=true")));

        ServerPlayer asking = source.m_230896_();
        // The player checks run only for a player caller, so a console gets just the server-wide
        // lines.
        if (asking != null) {
            // Check against the nearest other player.
            ServerPlayer near = null;
            // The caller is given Double.MAX_VALUE as its own distance, which never beats the
            // starting value, so when the caller is alone online near stays null and the hit
            // checks are skipped.
            double closest = Double.MAX_VALUE;
            for (ServerPlayer other : source.m_81377_().m_6846_().m_11314_()) {
                double d = other == asking ? Double.MAX_VALUE : other.m_20280_(asking);
                if (d < closest) { closest = d; near = other; }
            }
            if (near != null) {
                boolean party = PartyManager.areInSameParty(asking, near);
                boolean partyPvp = PartyManager.isPartyPvpEnabled(asking);
                // The hit test is asked with a range of 64. The party line below is marked bad
                // only when both players share a party that has party PvP off.
                boolean mayHit = TargetHelper.canAttack(asking, near, 64.0);
                lines.add(mark(mayHit, "You may hit " + near.m_36316_().getName() + ": " + mayHit
                        + (mayHit ? "" : "  <- DragonMineZ says no")));
                lines.add(mark(!party || partyPvp, "  same party: " + party
                        + ", party pvp: " + partyPvp
                        + (party && !partyPvp ? "  <- THIS IS WHY" : "")));
            }

            // Invulnerability on the caller is marked as a failure, since it blocks every hit on
            // them.
            boolean immune = asking.m_20147_();
            lines.add(mark(!immune, "You are invulnerable: " + immune
                    + (immune ? "  <- left over from watching a fight; nothing can hurt you" : "")));

            // A player without stats data counts as having Friendly Fist off.
            boolean fist = StatsProvider.get(StatsCapability.INSTANCE, asking)
                    .map(d -> d.getStatus().isFriendlyFistEnabled()).orElse(false);
            lines.add(mark(!fist, "Your Friendly Fist: " + (fist ? "ON" : "off")
                    + (fist ? "  <- your blows on downed players are cancelled" : "")));
        }
        // Always marked green: the ring-out settings are shown as information, not as a pass or
        // fail.
        lines.add(mark(true, "Ring-out: player duels " + (SparkingServerConfig.ringOutInPvp() ? "on" : "off")
                + ", against fighters " + (SparkingServerConfig.ringOutInPve() ? "on" : "off")));

        // Our form files in DragonMineZ' config folder.
        Path dmz = FMLPaths.CONFIGDIR.get().resolve("dragonminez");
        int present = 0;
        List<String> missing = new ArrayList<>();
        // Each of the ten shipped form files is counted if it exists as a regular file under the
        // dragonminez folder of the config directory; the missing ones are listed by their
        // relative paths.
        for (String file : OUR_FORM_FILES) {
            if (Files.isRegularFile(dmz.resolve(file))) present++;
            else missing.add(file);
        }
        lines.add(mark(missing.isEmpty(), "Form files in place: " + present + " of " + OUR_FORM_FILES.length
                + (missing.isEmpty() ? "" : " - missing " + missing)));

        // Our dimensions as the server actually loaded them.
        List<String> gone = new ArrayList<>();
        // Each of the six OUR_LEVELS entries pairs a dimension path in the dmzsparking namespace
        // with its display name. A level the server did not load counts as missing and is listed
        // by that name.
        for (String[] level : OUR_LEVELS) {
            ResourceKey<Level> key = ResourceKey.m_135785_(
                    Registries.f_256858_,
                    ResourceLocation.fromNamespaceAndPath("dmzsparking", level[0]));
            if (source.m_81377_().m_129880_(key) == null) gone.add(level[1]);
        }
        lines.add(mark(gone.isEmpty(), "Our dimensions: " + (OUR_LEVELS.length - gone.size())
                + " of " + OUR_LEVELS.length
                + (gone.isEmpty() ? "" : " - missing " + gone)));

        // SelfTest lines are added in grey, without a pass or fail mark.
        for (String line : SelfTest.check(source.m_81377_())) {
            lines.add(Component.m_237113_("  " + line).m_130940_(ChatFormatting.GRAY));
        }

        // Sent as system messages rather than command feedback, so they are not broadcast to other
        // operators.
        lines.forEach(source::m_243053_);
        return lines.size();
    }

    /** Our dimensions: path and display name. */
    private static final String[][] OUR_LEVELS = {
            {"beerus_planet", "Beerus' planet"}, {"future_earth", "Future Earth"},
            {"null_realm", "World of Void"}, {"universal_arena", "U7vsU6 Arena"},
            {"zeno_expo", "Zeno Expo"}, {"zeno_palace", "Zeno's Palace"}
    };

    /** The form files we ship into DragonMineZ' config folder. */
    private static final String[] OUR_FORM_FILES = {
            "forms/frostgodforms.json", "forms/ultraego.json", "forms/ultrainstinct.json",
            "forms/friezabiodata.json", "forms/piccolobiodata.json",
            "races/saiyan/forms/beastforms.json", "races/saiyan/forms/godforms.json",
            "races/namekian/forms/divineforms.json",
            "races/bioandroid/forms/cellmax.json", "races/bioandroid/forms/biogodforms.json",
    };

    /** Short names for the story figures' entity ids, used by story stand. */
    private static final Map<String, String> FIGURES = Map.of(
            "vegeta", "dragonminez:saga_vegeta",
            "nappa", "dragonminez:saga_nappa",
            "raditz", "dragonminez:saga_raditz",
            "saibaman", "dragonminez:saga_saibaman1",
            "oozaru", "dragonminez:saga_ozaru",
            "oozaru_vegeta", "dragonminez:saga_ozaruvegeta");

    /**
     * Passing lines start with "+" in green and failing ones with "!" in red, both indented two
     * spaces.
     */
    private static Component mark(boolean good, String text) {
        return Component.m_237113_((good ? "  + " : "  ! ") + text)
                .m_130940_(good ? ChatFormatting.GREEN : ChatFormatting.RED);
    }

    /**
     * Reads the version from the loaded mod's info, and gives "(version unknown)" when no
     * container with that id is found.
     */
    private static String version() {
        return ModList.get().getModContainerById("dmzsparking")
                .map(mod -> mod.getModInfo().getVersion().toString())
                .orElse("(version unknown)");
    }
}
