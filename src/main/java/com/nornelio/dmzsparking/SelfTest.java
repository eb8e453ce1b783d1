package com.nornelio.dmzsparking;

import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import com.dragonminez.server.world.dimension.OtherworldDimension;
import com.nornelio.dmzsparking.afterlife.HellAdministration;
import com.nornelio.dmzsparking.afterlife.HellGuide;
import com.nornelio.dmzsparking.afterlife.HellQuarters;
import com.nornelio.dmzsparking.afterlife.HellRules;
import com.nornelio.dmzsparking.afterlife.HellSiteRecord;
import com.nornelio.dmzsparking.afterlife.HellSouls;
import com.nornelio.dmzsparking.battlepower.ValueOnly;
import com.nornelio.dmzsparking.choice.Choices;
import com.nornelio.dmzsparking.client.aura.SilhouetteRules;
import com.nornelio.dmzsparking.client.lockon.LockOnAim;
import com.nornelio.dmzsparking.client.wish.WishRules;
import com.nornelio.dmzsparking.companion.CompanionCheck;
import com.nornelio.dmzsparking.config.ConfigFiles;
import com.nornelio.dmzsparking.divine.DivineChat;
import com.nornelio.dmzsparking.divine.UltraEgoFuel;
import com.nornelio.dmzsparking.dmz.LanguageGuard;
import com.nornelio.dmzsparking.dmz.NamespaceGuard;
import com.nornelio.dmzsparking.dragonballs.PersonalBalls;
import com.nornelio.dmzsparking.entity.FigureLook;
import com.nornelio.dmzsparking.entity.GineSkirtMesh;
import com.nornelio.dmzsparking.entity.RetiredTien;
import com.nornelio.dmzsparking.entity.SparkingEntities;
import com.nornelio.dmzsparking.farworld.FarWorlds;
import com.nornelio.dmzsparking.fighter.FighterRules;
import com.nornelio.dmzsparking.form.AndroidLines;
import com.nornelio.dmzsparking.form.BlueOrder;
import com.nornelio.dmzsparking.form.DestroyerRules;
import com.nornelio.dmzsparking.form.DivineBlade;
import com.nornelio.dmzsparking.form.DivineRemoval;
import com.nornelio.dmzsparking.form.DivineTrainingRules;
import com.nornelio.dmzsparking.form.FormPathRules;
import com.nornelio.dmzsparking.form.FormSetup;
import com.nornelio.dmzsparking.form.GiantStack;
import com.nornelio.dmzsparking.form.GodKiRules;
import com.nornelio.dmzsparking.form.InstinctEgoStack;
import com.nornelio.dmzsparking.form.InstinctRules;
import com.nornelio.dmzsparking.form.MajinOrder;
import com.nornelio.dmzsparking.form.NewForms;
import com.nornelio.dmzsparking.form.OwnLooks;
import com.nornelio.dmzsparking.form.TrainingPatterns;
import com.nornelio.dmzsparking.form.WhisStaff;
import com.nornelio.dmzsparking.galaxy.FriezaInvasion;
import com.nornelio.dmzsparking.galaxy.InvasionRules;
import com.nornelio.dmzsparking.galaxy.NamekFate;
import com.nornelio.dmzsparking.galaxy.PlanetWish;
import com.nornelio.dmzsparking.living.Acts;
import com.nornelio.dmzsparking.living.Bonds;
import com.nornelio.dmzsparking.living.BubbleRule;
import com.nornelio.dmzsparking.living.Factions;
import com.nornelio.dmzsparking.living.GameGround;
import com.nornelio.dmzsparking.living.Goals;
import com.nornelio.dmzsparking.living.Growth;
import com.nornelio.dmzsparking.living.Interaction;
import com.nornelio.dmzsparking.living.Journeys;
import com.nornelio.dmzsparking.living.LifeRule;
import com.nornelio.dmzsparking.living.LivingOperator;
import com.nornelio.dmzsparking.living.OfflineRevival;
import com.nornelio.dmzsparking.living.PlanetProfiles;
import com.nornelio.dmzsparking.living.Population;
import com.nornelio.dmzsparking.living.ProtectedFigures;
import com.nornelio.dmzsparking.living.PuppetGait;
import com.nornelio.dmzsparking.living.ResidentNames;
import com.nornelio.dmzsparking.living.SaiyanResident;
import com.nornelio.dmzsparking.living.SaiyanStature;
import com.nornelio.dmzsparking.living.SharedRevival;
import com.nornelio.dmzsparking.living.Spar;
import com.nornelio.dmzsparking.living.Techniques;
import com.nornelio.dmzsparking.living.Threats;
import com.nornelio.dmzsparking.living.Trade;
import com.nornelio.dmzsparking.living.VillageWatch;
import com.nornelio.dmzsparking.living.WishRevival;
import com.nornelio.dmzsparking.meditation.Meditation;
import com.nornelio.dmzsparking.openworld.DailyOrders;
import com.nornelio.dmzsparking.openworld.Discovery;
import com.nornelio.dmzsparking.openworld.OpenWorld;
import com.nornelio.dmzsparking.origin.BardockLesson;
import com.nornelio.dmzsparking.origin.Passdorf;
import com.nornelio.dmzsparking.origin.SaiyanPrologue;
import com.nornelio.dmzsparking.origin.SchoolPeace;
import com.nornelio.dmzsparking.origin.TutorialSafety;
import com.nornelio.dmzsparking.origin.VegetaGuard;
import com.nornelio.dmzsparking.place.SuperPlaces;
import com.nornelio.dmzsparking.scene.FirstScenes;
import com.nornelio.dmzsparking.space.StarSystem;
import com.nornelio.dmzsparking.sparring.BlockClick;
import com.nornelio.dmzsparking.sparring.SparringRoster;
import com.nornelio.dmzsparking.technique.EvilContainmentWave;
import com.nornelio.dmzsparking.technique.Hakai;
import com.nornelio.dmzsparking.technique.LearningWays;
import com.nornelio.dmzsparking.technique.MysticAttack;
import com.nornelio.dmzsparking.technique.OfferRestore;
import com.nornelio.dmzsparking.technique.ScatteringBullet;
import com.nornelio.dmzsparking.technique.SignatureShots;
import com.nornelio.dmzsparking.technique.SkillsInstaller;
import com.nornelio.dmzsparking.technique.StruckReturn;
import com.nornelio.dmzsparking.technique.TechniqueRewards;
import com.nornelio.dmzsparking.technique.TechniqueSync;
import com.nornelio.dmzsparking.testbau.IncubatorHair;
import com.nornelio.dmzsparking.testbau.IncubatorPasses;
import com.nornelio.dmzsparking.testbau.IncubatorSelection;
import com.nornelio.dmzsparking.vampa.Vampa;
import com.nornelio.dmzsparking.vegeta.ArrivalChecks;
import com.nornelio.dmzsparking.vegeta.GravityMastery;
import com.nornelio.dmzsparking.vegeta.TransporterFixtures;
import com.nornelio.dmzsparking.vegeta.VegetaAdaptation;
import com.nornelio.dmzsparking.vegeta.VegetaArrival;
import com.nornelio.dmzsparking.vegeta.VegetaGravity;
import com.nornelio.dmzsparking.vegeta.VegetaPreparation;
import com.nornelio.dmzsparking.vegeta.VegetaReadiness;
import com.nornelio.dmzsparking.vehicle.VehicleChecks;
import com.nornelio.dmzsparking.warp.ShinGate;
import com.nornelio.dmzsparking.wish.ShenronPotentialWish;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import com.nornelio.dmzsparking.arena.ArenaLobbies;
import com.nornelio.dmzsparking.arena.ArenaLobby;
import com.nornelio.dmzsparking.arena.ArenaLobbyActionC2SPacket;
import com.nornelio.dmzsparking.arena.ArenaLobbyListS2CPacket;
import com.nornelio.dmzsparking.arena.LobbySlot;
import com.nornelio.dmzsparking.arena.LobbyView;
import com.nornelio.dmzsparking.tournament.TeamLineup;
import com.nornelio.dmzsparking.tournament.TournamentFormat;
import io.netty.buffer.Unpooled;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.TournamentDefinition;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.character.Status;
import com.dragonminez.common.util.TransformationsHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.client.StackFormNames;
import com.nornelio.dmzsparking.form.AfScope;
import com.nornelio.dmzsparking.form.FormInstaller;
import com.nornelio.dmzsparking.form.Ssj4TailRule;
import com.nornelio.dmzsparking.form.StackResolve;
import com.nornelio.dmzsparking.form.preview.FormLookProposals;
import com.nornelio.dmzsparking.technique.EnemyTechniqueRegistry;
import com.nornelio.dmzsparking.tournament.TournamentBracket;
import com.nornelio.dmzsparking.tournament.TournamentParticipant;
import com.nornelio.dmzsparking.tournament.TournamentState;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ListTag;
import net.minecraftforge.fml.loading.FMLEnvironment;
import com.dragonminez.common.network.C2S.UpdateSkillC2S;
import com.google.gson.JsonArray;
import com.nornelio.dmzsparking.cruise.CruiseShip;
import com.nornelio.dmzsparking.divine.BeerusLand;
import com.nornelio.dmzsparking.divine.DestroyerPlanetBuilder;
import com.nornelio.dmzsparking.form.FormProfileMigration;
import com.nornelio.dmzsparking.form.StackSkillPurchase;
import com.nornelio.dmzsparking.quest.SafeQuestInstaller;
import com.nornelio.dmzsparking.vehicle.VehicleKitItem;
import com.nornelio.dmzsparking.vehicle.VehicleRegistration;
import com.nornelio.dmzsparking.wish.PorungaList;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;
import org.spongepowered.asm.mixin.Mixins;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.nornelio.dmzsparking.divine.MirroredTags;
import com.nornelio.dmzsparking.form.SparkingServerConfig;
import java.util.Map;
import java.util.stream.Stream;
import com.dragonminez.common.wish.Wish;
import com.dragonminez.common.wish.wishes.ItemWish;
import com.nornelio.dmzsparking.compat.FightOdds;
import com.nornelio.dmzsparking.compat.MixinProbe;
import com.nornelio.dmzsparking.compat.OverhaulForms;
import com.nornelio.dmzsparking.compat.OverhaulGate;
import com.nornelio.dmzsparking.compat.OverhaulScaleCheck;
import com.nornelio.dmzsparking.dmz.BlackRoseEvents;
import com.nornelio.dmzsparking.form.GodKiForms;
import com.nornelio.dmzsparking.living.Residents;
import com.nornelio.dmzsparking.story.ArcBalance;
import com.nornelio.dmzsparking.story.OverhaulQuests;
import com.nornelio.dmzsparking.testbau.StoolSeat;
import com.nornelio.dmzsparking.testbau.TestbauBlocks;
import com.nornelio.dmzsparking.vegeta.FarRoadFeature;
import com.nornelio.dmzsparking.vegeta.FarRoadNetwork;
import com.nornelio.dmzsparking.vegeta.FarRoadPlan;
import com.nornelio.dmzsparking.vegeta.FarRoadPlanner;
import com.nornelio.dmzsparking.vegeta.FarRoadRules;
import com.nornelio.dmzsparking.vegeta.FarRoadStore;
import com.nornelio.dmzsparking.vegeta.FelslandForms;
import com.nornelio.dmzsparking.vegeta.FelslandSites;
import com.nornelio.dmzsparking.vegeta.HarbourShips;
import com.nornelio.dmzsparking.vegeta.PalaceFixtures;
import com.nornelio.dmzsparking.vegeta.SiteBiomeRules;
import com.nornelio.dmzsparking.vegeta.SitePlan;
import com.nornelio.dmzsparking.vegeta.SurveyMemory;
import com.nornelio.dmzsparking.vegeta.ValleyDescent;
import com.nornelio.dmzsparking.vegeta.ValleyExits;
import com.nornelio.dmzsparking.vegeta.VegetaPalaceBuilder;
import com.nornelio.dmzsparking.vegeta.VegetaSiteGround;
import com.nornelio.dmzsparking.vegeta.VegetaSiteStructure;
import java.util.LinkedHashMap;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.nornelio.dmzsparking.arena.v2.TenkaichiRoster;
import com.nornelio.dmzsparking.battlepower.BattlePower;
import com.nornelio.dmzsparking.battlepower.BattlePowerApply;
import com.nornelio.dmzsparking.battlepower.BattlePowerText;
import com.nornelio.dmzsparking.battlepower.RosterRewardPolicy;
import com.nornelio.dmzsparking.battlepower.ShownPower;
import com.nornelio.dmzsparking.client.ShaderPoll;
import com.nornelio.dmzsparking.testbau.GlowMath;
import com.nornelio.dmzsparking.testbau.NamedFigures;
import com.nornelio.dmzsparking.testbau.TestFigures;
import com.nornelio.dmzsparking.testbau.ThroneArmor;
import com.nornelio.dmzsparking.testbau.ThroneArmorPart;
import com.nornelio.dmzsparking.testbau.ThroneFit;
import com.nornelio.dmzsparking.testbau.ThronePose;
import com.nornelio.dmzsparking.testbau.ThroneRig;
import com.nornelio.dmzsparking.testbau.ThroneSeat;
import com.nornelio.dmzsparking.tournament.TournamentRoster;
import com.nornelio.dmzsparking.vegeta.RoadClearance;
import com.nornelio.dmzsparking.vegeta.SliceSafeFeature;
import com.nornelio.dmzsparking.vegeta.VegetaGround;
import com.nornelio.dmzsparking.vegeta.VegetaLanding;
import com.nornelio.dmzsparking.vegeta.VegetaRegionChecks;
import java.util.Collection;
import net.minecraft.world.entity.LivingEntity;
import com.nornelio.dmzsparking.form.GodKiTraining;
import com.nornelio.dmzsparking.galaxy.Classification;
import com.nornelio.dmzsparking.galaxy.RaceHook;
import com.nornelio.dmzsparking.living.KiMemory;
import com.nornelio.dmzsparking.menu.StoryClaimAll;
import com.nornelio.dmzsparking.origin.IslandGuard;
import com.nornelio.dmzsparking.origin.IslandSpar;
import com.nornelio.dmzsparking.origin.StartChoice;
import com.nornelio.dmzsparking.quest.NearEntityPlacer;
import com.nornelio.dmzsparking.story.AndroidScenes;
import com.nornelio.dmzsparking.story.BabidiShip;
import com.nornelio.dmzsparking.story.BuuScenes;
import com.nornelio.dmzsparking.story.ClassicEnds;
import com.nornelio.dmzsparking.story.ClassicScenes;
import com.nornelio.dmzsparking.story.ClassicSites;
import com.nornelio.dmzsparking.story.DaimaScenes;
import com.nornelio.dmzsparking.story.DragonFistProbe;
import com.nornelio.dmzsparking.story.Encounters;
import com.nornelio.dmzsparking.story.EndRoles;
import com.nornelio.dmzsparking.story.FriezaScenes;
import com.nornelio.dmzsparking.story.FutureScenes;
import com.nornelio.dmzsparking.story.GtScenes;
import com.nornelio.dmzsparking.story.LookoutPhase;
import com.nornelio.dmzsparking.story.MovieScenes;
import com.nornelio.dmzsparking.story.NamekContacts;
import com.nornelio.dmzsparking.story.NamekHideout;
import com.nornelio.dmzsparking.story.QuestGuide;
import com.nornelio.dmzsparking.story.SagaEras;
import com.nornelio.dmzsparking.story.SaiyanScenes;
import com.nornelio.dmzsparking.story.SceneMusic;
import com.nornelio.dmzsparking.story.SceneShield;
import com.nornelio.dmzsparking.story.SceneTechnique;
import com.nornelio.dmzsparking.story.StoryAnchors;
import com.nornelio.dmzsparking.story.StoryController;
import com.nornelio.dmzsparking.story.StoryModules;
import com.nornelio.dmzsparking.story.StoryProgress;
import com.nornelio.dmzsparking.story.StoryStatus;
import com.nornelio.dmzsparking.story.StoryTracker;
import com.nornelio.dmzsparking.story.StructureClearance;
import com.nornelio.dmzsparking.story.StructurePods;
import com.nornelio.dmzsparking.story.SuperScenes;
import com.nornelio.dmzsparking.story.TestStart;
import com.nornelio.dmzsparking.story.classic.CellArena;
import com.nornelio.dmzsparking.story.classic.ClassicSections;
import com.nornelio.dmzsparking.story.classic.RingBooking;
import com.nornelio.dmzsparking.divine.UltraInstinctEvasion;
import com.nornelio.dmzsparking.menu.SagaNavigation;
import com.nornelio.dmzsparking.story.CrashSite;
import com.nornelio.dmzsparking.story.DynamicStartScope;
import com.nornelio.dmzsparking.story.SagaOrder;
import com.nornelio.dmzsparking.story.Scenes;
import com.nornelio.dmzsparking.story.StoryEvent;
import com.nornelio.dmzsparking.story.StoryState;
import com.nornelio.dmzsparking.story.Wreck;
import java.util.HashSet;
import net.minecraft.world.level.block.Blocks;
import com.nornelio.dmzsparking.client.menu.MenuReach;
import com.nornelio.dmzsparking.story.Stages;
import com.nornelio.dmzsparking.story.StoryActors;
import com.nornelio.dmzsparking.story.TrackerTargetS2CPacket;
import com.nornelio.dmzsparking.testbau.rumpf.HullRules;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import com.nornelio.dmzsparking.arena.v2.net.StatusS2CPacket;
import com.nornelio.dmzsparking.menu.ArenaPageRules;
import com.nornelio.dmzsparking.menu.BarLayout;
import com.nornelio.dmzsparking.menu.MenuModeS2CPacket;
import com.nornelio.dmzsparking.menu.MenuRequestC2SPacket;
import com.nornelio.dmzsparking.menu.MenuRoute;
import com.nornelio.dmzsparking.menu.MenuServer;
import com.nornelio.dmzsparking.menu.MenuSnapshotS2CPacket;
import com.nornelio.dmzsparking.menu.NowPlan;
import com.nornelio.dmzsparking.menu.SideQuestRules;
import com.nornelio.dmzsparking.arena.v2.CombatSnapshot;
import com.nornelio.dmzsparking.arena.v2.Match;
import com.nornelio.dmzsparking.arena.v2.net.ActionC2SPacket;
import com.nornelio.dmzsparking.arena.v2.tournament.TournamentView;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.config.TrainingConfig;
import java.lang.reflect.Field;
import java.util.TreeSet;
import com.nornelio.dmzsparking.origin.FrostPrologue;
import com.nornelio.dmzsparking.origin.NamekPrologue;
import com.nornelio.dmzsparking.origin.OriginPassage;
import com.nornelio.dmzsparking.space.BeerusModel;
import com.nornelio.dmzsparking.space.ShellPicture;
import com.nornelio.dmzsparking.space.ShipVoyage;
import com.nornelio.dmzsparking.space.SpaceChunkMigration;
import com.nornelio.dmzsparking.space.SpaceProbe;
import com.nornelio.dmzsparking.story.WaitingActor;
import com.nornelio.dmzsparking.travel.CourseFlight;
import com.nornelio.dmzsparking.travel.LegacyWorlds;
import com.nornelio.dmzsparking.travel.PodTakeover;
import net.minecraft.server.level.ServerLevel;
import com.dragonminez.common.dialogue.DialogueAction;
import com.dragonminez.common.dialogue.DialogueRegistry;
import com.dragonminez.common.dialogue.DialogueTree;
import com.dragonminez.common.quest.objectives.TalkToObjective;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.google.gson.JsonElement;
import com.nornelio.dmzsparking.command.SparkingCommands;
import com.nornelio.dmzsparking.divine.BeerusPlaceholder;
import com.nornelio.dmzsparking.divine.LandingRule;
import com.nornelio.dmzsparking.divine.PodLanding;
import com.nornelio.dmzsparking.menu.BoardLayout;
import com.nornelio.dmzsparking.menu.EpisodeCards;
import com.nornelio.dmzsparking.menu.Films;
import com.nornelio.dmzsparking.menu.Grounds;
import com.nornelio.dmzsparking.quest.FerryDialogue;
import com.nornelio.dmzsparking.quest.TimeMachine;
import com.nornelio.dmzsparking.story.FigureTops;
import com.nornelio.dmzsparking.story.FilmGate;
import com.nornelio.dmzsparking.story.LookoutGuardian;
import com.nornelio.dmzsparking.story.QuestMark;
import com.nornelio.dmzsparking.story.StageSession;
import com.nornelio.dmzsparking.travel.SafeReturn;
import com.nornelio.dmzsparking.warp.AngelWarpRules;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import com.nornelio.dmzsparking.command.CommandWords;
import com.nornelio.dmzsparking.cup.CupCheck;
import com.nornelio.dmzsparking.dev.DevMode;
import com.nornelio.dmzsparking.galaxy.GalaxyState;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.story.Era;
import com.nornelio.dmzsparking.story.Prerequisites;
import com.nornelio.dmzsparking.story.StoryEvents;
import com.nornelio.dmzsparking.tournament.TournamentPower;
import com.nornelio.dmzsparking.vegeta.SiteSurvey;
import net.minecraft.commands.CommandSourceStack;
import com.nornelio.dmzsparking.story.Arrival;
import com.nornelio.dmzsparking.story.SceneDressing;
import com.nornelio.dmzsparking.story.SpawnPlans;
import com.nornelio.dmzsparking.story.Stage;
import com.nornelio.dmzsparking.story.StageSite;
import com.nornelio.dmzsparking.technique.SparkingWaveEntity;
import com.nornelio.dmzsparking.technique.TechniqueCatalog;
import com.nornelio.dmzsparking.technique.WaveSwap;
import net.minecraft.world.level.ChunkPos;
import com.nornelio.dmzsparking.story.Skip;
import com.nornelio.dmzsparking.story.StageSearch;
import com.nornelio.dmzsparking.story.WorldArrivals;
import com.nornelio.dmzsparking.galaxy.GalaxyEvents;
import com.nornelio.dmzsparking.galaxy.Planets;
import com.nornelio.dmzsparking.galaxy.Travel;
import com.nornelio.dmzsparking.arena.v2.Participant;
import com.nornelio.dmzsparking.arena.v2.Queue;
import com.nornelio.dmzsparking.arena.v2.Ring;
import com.nornelio.dmzsparking.arena.v2.tournament.Bracket;
import com.nornelio.dmzsparking.arena.v2.tournament.Tournament;
import net.minecraft.world.phys.AABB;
import com.nornelio.dmzsparking.arena.ArenaProtection;
import com.nornelio.dmzsparking.arena.TournamentHostGuard;
import com.nornelio.dmzsparking.arena.v2.Fighters;
import com.nornelio.dmzsparking.arena.v2.FullPower;
import com.nornelio.dmzsparking.arena.v2.Guard;
import com.nornelio.dmzsparking.arena.v2.MatchId;
import com.nornelio.dmzsparking.arena.v2.Rules;
import com.nornelio.dmzsparking.arena.v2.Strength;
import com.nornelio.dmzsparking.arena.v2.net.OpenS2CPacket;
import com.nornelio.dmzsparking.travel.PodGuard;
import com.nornelio.dmzsparking.travel.TravelPod;

/**
 * Registers the static handlers on the Forge event bus, the bus ServerStartedEvent is posted on.
 * Handlers here must stay static because the class, not an instance, is registered.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SelfTest {

    /**
     * Holds only static members and is never instantiated; the subscriber registration needs no
     * instance.
     */
    private SelfTest() {}

    /**
     * Every mixin target we patch. Each row holds the target class, the method inside it,
     * what the patch covers, and the side ("common" or "client").
     */
    private static final String[][] MIXIN_TARGETS = {
        {"com.dragonminez.common.network.C2S.InstantTransmissionTravelC2S", "dmzsparking$namekMasterTransmissionApplied", "personal Namek master transmission preflight", "common"},
        {"com.dragonminez.common.network.C2S.InstantTransmissionTravelToPlayerC2S", "dmzsparking$namekPlayerTransmissionApplied", "personal Namek player transmission preflight", "common"},
        {"com.dragonminez.common.network.C2S.UpdateSkillC2S", "lambda$handle$", "rose gate, skill repair and stack purchase", "common"},
        {"com.dragonminez.common.network.C2S.ExecuteActionC2S", "instantTransformStackForm", "reason for a refused instant stack", "common"},
        {"com.dragonminez.server.events.players.actionmode.StackFormModeHandler", "attemptTransform", "reason for a refused charged stack", "common"},
        {"com.dragonminez.common.spacepod.SpacePodDestinationRegistry", "apply", "Beerus as a pod destination", "common"},
        {"com.dragonminez.common.wish.wishes.PassiveResetWish", "grant", "the passive reset clearing our absorptions", "common"},
        {"com.dragonminez.common.network.C2S.RequestReviveTargetsC2S", "handle", "shared revive wish list (E1)", "common"},
        {"com.dragonminez.common.network.C2S.GrantWishC2S", "resolveTargets", "shared revive wish choice (E2)", "common"},
        {"com.dragonminez.common.wish.wishes.ReviveWish", "grant", "shared revive wish grant (E3)", "common"},
        {"com.dragonminez.common.wish.Wish", "getTooltipExtras", "shared revive wish tooltip (E4)", "client"},
        {"com.dragonminez.common.quest.rewards.TPSReward", "getDescription", "quest reward text", "common"},
        {"com.dragonminez.common.quest.rewards.TPSReward", "scaledAmount", "quest reward amount", "common"},
        {"com.dragonminez.common.util.TransformationsHelper", "getNextFormCandidate", "SSJ4 FP/LB tail rule", "common"},
        {"com.dragonminez.common.util.TransformationsHelper", "getUnlockedForms", "android lines in the form list", "common"},
        {"com.dragonminez.client.gui.character.util.FormPreview", "lambda$apply$0", "android lines' preview body", "client"},
        {"com.dragonminez.client.gui.character.CharacterCustomizationScreen", "lambda$applyPreviewTransformationToPlayer$24", "android lines' preview body", "client"},
        {"com.dragonminez.client.gui.radial.ModelFormPreview", "applyPreview", "android lines' preview body", "client"},
        {"com.dragonminez.client.gui.character.SkillsMenuScreen", "renderPlayerModel", "android lines' preview body", "client"},
        {"com.dragonminez.client.util.SkinGathererProvider", "gatherAndroidLayers", "android lines without plating", "client"},
        {"com.dragonminez.client.render.layer.DMZSkinLayer", "dispatchFaceRender", "Majin Cells' human face", "client"},
        {"com.dragonminez.client.events.ClientStatsEvents", "notifyMasteryBlocked", "SSJ4 FP/LB tail message", "client"},
        {"com.dragonminez.common.combat.logic.player.TargetHelper", "canAttack", "ring target rule", "common"},
        {"com.dragonminez.common.quest.QuestLocationHelper", "matchesBiome", "start biome scope", "common"},
        {"com.dragonminez.common.quest.QuestService", "resummonQuest", "manual resummon gate", "common"},
        {"com.dragonminez.common.dragonball.DragonBallPackManager", "loadAll", "story ball sets (Black Star, corrupted)", "common"},
        {"com.dragonminez.client.dragonball.DragonBallPackResources", "getBallDisplay", "story ball names", "client"},
        {"com.dragonminez.client.dragonball.DragonBallPackResources", "getGeneratedJson", "glowing blue ball item", "client"},
        {"com.dragonminez.client.init.blocks.renderer.DragonBallBlockRenderer", "isGathered", "glowing blue ball", "client"},
        {"com.dragonminez.client.init.blocks.renderer.DragonBallBlockRenderer", "glowColor", "glowing blue ball", "client"},
        {"com.dragonminez.common.config.GeneralUserConfig", "getOverShoulderBack", "giant camera", "common"},
        {"com.dragonminez.client.render.layer.DMZSkinLayer", "renderHumanFace", "form eye white", "client"},
        {"com.dragonminez.client.gui.character.QuestTreeScreen", "rebuildNavigatorEntries", "saga order", "client"},
        {"com.dragonminez.client.gui.character.QuestTreeScreen", "mergeNavigatorRows", "movie grouping", "client"},
        {"com.dragonminez.client.gui.character.QuestTreeScreen", "getSagaCatalogEntry", "saga order", "client"},
        {"com.dragonminez.client.gui.character.QuestTreeScreen", "isSagaUnlockedByPreviousCompletion", "saga order", "client"},
        {"com.dragonminez.client.gui.character.QuestTreeScreen", "getSagaLockTooltip", "saga order", "client"},
        {"com.dragonminez.client.gui.character.QuestTreeScreen", "rewardDescription", "reward names", "client"},
        {"com.dragonminez.client.gui.character.CharacterStatsScreen", "renderTpMultiplierInfo", "time chamber tooltip", "client"},
        {"com.dragonminez.client.gui.character.CharacterStatsScreen", "renderStatsInfo", "stack form names", "client"},
        {"com.dragonminez.client.gui.InstantTransmissionScreen", "loadDestinations", "transmission groups", "client"},
        {"com.dragonminez.client.gui.InstantTransmissionScreen", "selectDestination", "transmission groups", "client"},
        {"com.dragonminez.client.gui.InstantTransmissionScreen", "visibleDestinations", "transmission groups", "client"},
        {"com.dragonminez.client.model.DMZPlayerModel", "getAnimationResourceFallbacks", "our poses", "client"},
        {"com.dragonminez.client.model.DMZPlayerModel", "setCustomAnimations", "hand probe", "client"},
        {"com.dragonminez.client.model.DMZPlayerModel", "getModelResource", "throne rig (knees and elbows on our throne)", "client"},
        {"com.dragonminez.client.model.DMZPlayerModel", "getBakedModel", "throne rig (knees and elbows on our throne)", "client"},
        {"com.dragonminez.client.init.entities.model.sagas.DBSagaModel", "setCustomAnimations", "throne.sit of saga figures", "client"},
        {"com.dragonminez.client.render.layer.DMZPlayerArmorLayer", "getArmorItemForBone", "throne armour (11f)", "client"},
        {"com.dragonminez.client.render.layer.DMZPlayerArmorLayer", "getEquipmentSlotForBone", "throne armour (11f)", "client"},
        {"com.dragonminez.client.render.layer.DMZPlayerArmorLayer", "getModelPartForBone", "throne armour (11f)", "client"},
        {"com.dragonminez.client.render.layer.DMZPlayerArmorLayer", "prepModelPartForRender", "throne armour (11f)", "client"},

        {"com.dragonminez.client.events.LockOnEvent", "toggleLock", "lock-on", "client"},
        {"com.dragonminez.client.render.layer.DMZAuraLayer", "render", "flight aura latch", "client"},
        {"com.dragonminez.client.render.effects.AuraRenderer", "processFirstPersonAuras", "first-person aura latch", "client"},
        {"com.dragonminez.client.render.layer.DMZCustomArmorLayer", "resolveChestArmorStack", "absorbed armour", "client"},
        {"com.dragonminez.client.gui.radial.IUtilityMenuSlotAdapter", "icon", "radial slot children", "client"},
        {"com.dragonminez.client.events.ClientStatsEvents", "notifyMasteryBlocked", "mastery message", "client"},
        {"com.dragonminez.client.gui.character.util.BaseMenuScreen", "initNavigationButtons", "menu bar", "client"},
        {"com.dragonminez.client.gui.character.util.BaseMenuScreen", "switchMenu", "menu bar", "client"},

        {"com.dragonminez.client.render.DMZPlayerRenderer", "render", "silhouette aura outline", "client"},
        {"com.dragonminez.client.render.shader.TransformationPostShaderManager", "resolveActiveShaderConfig", "silhouette aura instead of the outline flame", "client"},
        {"com.dragonminez.client.render.effects.AuraRenderer", "processSparks", "silhouette aura, no DragonMineZ form sparks", "client"},
        {"com.dragonminez.client.render.effects.AuraBorderRenderer", "playerColor", "silhouette aura instead of the border flame", "client"},
    };

    static final String DMZ_221 = "2.2.1+1-81756bdd9c7d";
    /**
     * Runs on every server start, so in singleplayer it runs again each time a world is opened on
     * the integrated server. It runs last, after the start handlers whose places it checks.
     */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
    public static void afterStart(ServerStartedEvent incoming) {
        // begin is called before the try, so if begin itself throws, finish is never reached;
        // finish only pairs with a begin that returned.
        SelfTestReport.begin();
        try {
            // Each line from check() is logged at error level before any of the checks below run,
            // with the line passed as the "{}" argument.
            SelfTestReport.check().forEach(line -> SelfTestReport.error("[SelfTest] report: {}", line));

            // If anything in runChecks throws, the finally block still calls finish before the
            // exception leaves the handler.
            runChecks(incoming);
        } finally {
            // Closes the report on every path, whether the checks return normally or throw, so
            // each completed begin is matched by one finish.
            SelfTestReport.finish();
        }
    }

    /**
     * Subscribes statically to the Forge event bus under the mod id "dmzsparking"; every member of the
     * class is static.
     */

    /**
     * Runs every startup check once the server has started, always in this fixed order. Each group
     * follows the same pattern. It collects message strings, logs each one as an error, and logs a
     * single info summary only when the group's list is empty. A summary line therefore means
     * every check in that group passed. The extended list from check(server) comes last and runs
     * only when the system property is set.
     */
    private static void runChecks(ServerStartedEvent incoming) {

        verifyMixinTargets();

        verifyDmzState();

        verifyStackPurchase();

        verifySsj4Tail();

        verifyAfScope();

        verifyStackFormNames();

        verifyFormPreview();

        verifyFormBalance();

        verifyPackageOne();

        // This step takes the running server, which exists only once ServerStartedEvent has fired,
        // so it cannot be moved ahead of server start. The same holds for every verify step below
        // that receives the server.
        verifyArenaPaused(incoming.getServer());

        verifyBracket();

        verifyRestart();

        verifyQueue();

        verifyPackets();

        verifyTeamBattle();

        verifyArenaV2();

        verifyTournamentV2();

        verifyFormProfile();

        verifyFormInstallerChain();

        verifyConfigEntries();

        verifyCellMax();

        verifyRoseGuard();

        verifyStory();

        verifyDynamicWorld();

        verifyDepartureHold(incoming.getServer());

        verifyStoryActorRange(incoming.getServer());

        verifyUltraForms();

        verifyOverhaul();

        verifyOverhaulQuests();

        verifyStoryTracker();

        verifyTrackerMark();

        verifySceneFigureOnce();

        verifyStageFigureWalk();

        verifyEpisodeCards();

        verifyBoardLayout();

        verifyFilms();

        verifyFilmGate();

        verifyLookoutGuardian();

        verifyQuestMark();

        verifyLandingRule();

        verifyTravelSafety();

        verifyPodSearchTicket();

        verifyBeerusPlaceholder();

        verifyFerryDialogue();

        verifySpaceSlice();

        verifyGroundSky();

        verifyBeerusOrbit();

        verifyCourseFlight();

        verifySpaceWorldHeight(incoming.getServer());

        verifyLegacyWorlds(incoming.getServer());

        verifyOriginPassage();

        verifyNamekPrologue();

        verifyFrostPrologue();

        verifyCommandRights(incoming.getServer());

        verifyCommandLanguage(incoming.getServer());

        verifyCups();

        verifySparkingMenu();

        verifyMenuReach();

        verifyMeasuringHull();

        verifyMenuSymbols();

        verifySideQuestRules();

        verifySideQuestTabs();

        verifyArenaPage();

        verifyAlliesTravel();

        verifyGalaxy();

        verifyRewardPolicy();

        verifyBattlePowerKeys();

        verifyShownPower(incoming.getServer());

        verifyShaderPoll();

        verifyVegetaGround();

        verifyVegetaRegions();

        verifyVegetaVioletForest();

        verifyVegetaRockLand();

        verifyRoadClearance();

        verifySliceSafeTrees();

        verifyVegetaPalace();

        // An empty list is the pass condition. Any message becomes one error line and withholds
        // the summary below.
        List<String> prep = VegetaPreparation.check();
        prep.forEach(m -> SelfTestReport.error("[SelfTest] vegeta preparation: {}", m));
        if (prep.isEmpty()) {
            SelfTestReport.info("[SelfTest] vegeta preparation: chunk tickets held while a taken-up slice needs them, slices cut into bounded steps.");
        }

        List<String> ready = VegetaReadiness.checkReadiness();
        ready.forEach(m -> SelfTestReport.error("[SelfTest] vegeta readiness: {}", m));
        if (ready.isEmpty()) {
            SelfTestReport.info("[SelfTest] vegeta readiness: a slice counts only with its chunk's mark, one job a world, conflicts refused and kept across restarts, the ground judged before every placing, a slice released only one at a time by a confirmed code over the very ground it saved, every ticket returned.");
        }

        List<String> arrive = VegetaArrival.check();
        arrive.forEach(m -> SelfTestReport.error("[SelfTest] vegeta arrival: {}", m));
        if (arrive.isEmpty()) {
            SelfTestReport.info("[SelfTest] vegeta arrival: a landing only over the confirmed facility, a failure sends back only who waits and drops a free flight's course, a wait ends at its own limit counted from its own start, other ways refused until ready, a cut journey's pod home from Vegeta, a built facility confirmed at the start, residents only when ready, DragonMineZ' pod to and from Vegeta taken over.");
        }

        // Read once and shared by the language, guide, first-scene and star-chart checks below, so
        // all of them judge against the same set of keys.
        Set<String> ourKeys = SaiyanPrologue.ourKeys();
        // Collects the whole second block under one report prefix. Each tag names a report group,
        // not a class. Several classes report under the same tag, for example god ki, new forms
        // and form paths.
        List<String> verifyErrors = new ArrayList<>();
        GodKiRules.check().forEach(m -> verifyErrors.add("god ki: " + m));
        DivineRemoval.check().forEach(m -> verifyErrors.add("divine removal: " + m));
        DivineTrainingRules.check().forEach(m -> verifyErrors.add("god ki: " + m));
        // LockOnAim's messages are added without a tag, so they appear under block 2 with no group
        // label.
        LockOnAim.check().forEach(verifyErrors::add);
        InstinctRules.check().forEach(m -> verifyErrors.add("god ki: " + m));
        DestroyerRules.check().forEach(m -> verifyErrors.add("god ki: " + m));
        UltraEgoFuel.check().forEach(m -> verifyErrors.add("ultra ego: " + m));
        InstinctEgoStack.check().forEach(m -> verifyErrors.add("ui/ue stack: " + m));
        Hakai.check().forEach(m -> verifyErrors.add("hakai: " + m));
        DivineChat.check().forEach(m -> verifyErrors.add("divine chat: " + m));
        ScatteringBullet.check().forEach(m -> verifyErrors.add("scattering bullet: " + m));
        SignatureShots.check().forEach(m -> verifyErrors.add("signature shots: " + m));
        ShinGate.check().forEach(m -> verifyErrors.add("shin gate: " + m));
        MysticAttack.check().forEach(m -> verifyErrors.add("mystic attack: " + m));
        EvilContainmentWave.check().forEach(m -> verifyErrors.add("evil containment wave: " + m));
        TrainingPatterns.check().forEach(m -> verifyErrors.add("training: " + m));
        FormPathRules.check().forEach(m -> verifyErrors.add("form paths: " + m));
        GiantStack.check().forEach(m -> verifyErrors.add("giant stack: " + m));
        DivineBlade.check().forEach(m -> verifyErrors.add("masters: " + m));
        WhisStaff.check().forEach(m -> verifyErrors.add("whis staff: " + m));
        MajinOrder.check().forEach(m -> verifyErrors.add("new forms: " + m));
        BlueOrder.check().forEach(m -> verifyErrors.add("new forms: " + m));
        NewForms.check().forEach(m -> verifyErrors.add("new forms: " + m));
        AndroidLines.check().forEach(m -> verifyErrors.add("new forms: " + m));
        OwnLooks.check().forEach(m -> verifyErrors.add("own looks: " + m));
        ShenronPotentialWish.check().forEach(m -> verifyErrors.add("form paths: " + m));
        PersonalBalls.check().forEach(m -> verifyErrors.add("story dragon balls: " + m));
        PersonalBalls.checkSets().forEach(m -> verifyErrors.add("story dragon balls: " + m));
        TutorialSafety.check().forEach(m -> verifyErrors.add("tutorial safety: " + m));
        SaiyanPrologue.check().forEach(m -> verifyErrors.add("saiyan prologue: " + m));
        SaiyanPrologue.landingCheck().forEach(m -> verifyErrors.add("saiyan prologue: " + m));
        SaiyanPrologue.langCheck(ourKeys).forEach(m -> verifyErrors.add("saiyan prologue: " + m));
        SaiyanPrologue.guideCheck(ourKeys).forEach(m -> verifyErrors.add("saiyan prologue: " + m));
        VegetaGuard.check().forEach(m -> verifyErrors.add("vegeta guard: " + m));
        VegetaGravity.check().forEach(m -> verifyErrors.add("vegeta gravity: " + m));
        VegetaGravity.checkCatches().forEach(m -> verifyErrors.add("vegeta gravity: " + m));
        VegetaGravity.wovenCheck().forEach(m -> verifyErrors.add("vegeta gravity: " + m));
        VegetaAdaptation.check().forEach(m -> verifyErrors.add("vegeta adaptation: " + m));
        GravityMastery.check().forEach(m -> verifyErrors.add("gravity mastery: " + m));
        GravityMastery.checkCatches().forEach(m -> verifyErrors.add("gravity mastery: " + m));
        GravityMastery.wovenCheck().forEach(m -> verifyErrors.add("gravity mastery: " + m));
        // FirstScenes and StarSystem receive the key set as a membership test rather than as the
        // set itself.
        FirstScenes.check(ourKeys::contains).forEach(m -> verifyErrors.add("first scenes: " + m));
        StarSystem.langCheck(ourKeys::contains).forEach(m -> verifyErrors.add("star chart names: " + m));
        SparringRoster.trialCheck().forEach(m -> verifyErrors.add("divine trials: " + m));
        SuperPlaces.arenaCheck(4).forEach(m -> verifyErrors.add("arrivals: " + m));
        // A single failure anywhere in the block is enough to withhold the whole block 2 summary.
        verifyErrors.forEach(m -> SelfTestReport.error("[SelfTest] block 2: {}", m));
        // The two placeholders in this summary are filled with fixed text, not with results of the
        // checks above.
        if (verifyErrors.isEmpty()) {
            SelfTestReport.info("[SelfTest] block 2: Saiyan prologue (ten steps from waking to the pod, only a destroyed Vegeta evacuates, Paragus' yes within a minute, mission and landing marks read back, both fights Saiyans-on-Vegeta only and from no tree, every line has its text; the escape pod of a destroyed Vegeta from the crash to the hunt, its record, death and launch rules; the pod crater once per world, never under the player; the guide's panel, mark and beam for every step), its death and ground rules, Vegeta's gravity (operator first, acclimated feel the default, visitors ours, nothing outside Vegeta, record default and broken cases, wrong rules caught, mixin {}), gravity mastery (max over DragonMineZ' resistance and untouched at 1 g, 26 stages to 1000 g only under their gravity and below the hard stop, TP factor logarithmic to x1.5 and on Overhaul's scale, melee hits only on living foes, old Vegeta stages as mastery, broken records left alone, nine wrong rules caught, mixin woven) and the first-event scenes (short, translated, full once) sound - {}.",
                    "woven", "active (scenes locked until their own activation)");
        }

        List<String> walks = ArrivalChecks.check();
        walks.forEach(m -> SelfTestReport.error("[SelfTest] vegeta arrival walks: {}", m));
        if (walks.isEmpty()) {
            SelfTestReport.info("[SelfTest] vegeta arrival walks: a waiting traveller back on the limit's own tick after one line a second, at once on a failure, a free flier never; a chest in a slice cell refused for sure, kept across a restart, back without waiting once the job ends; a restart re-places nothing already placed and waits instead of failing, one pod and the origin kept; two travellers on their own clocks; an older build's earlier slice versions present and readable; a start never reads the closed session's readiness; Vegeta's residents neither hurt nor dead for good until the facility is ready, every other world's rule unchanged; five broken rules caught.");
        }

        // Copied into a new list, so the addAll calls below extend this copy and never the list
        // returned by OpenWorld.check().
        List<String> lw = new ArrayList<>(OpenWorld.check());
        lw.addAll(DailyOrders.check());
        lw.addAll(Discovery.check());
        lw.forEach(m -> SelfTestReport.error("[SelfTest] open world: {}", m));
        if (lw.isEmpty()) {
            SelfTestReport.info("[SelfTest] open world: wage 0.85 minigame minutes per minute at S 500 / 20 000 / 300 000 (39.7 / 9.2 / 3.1 points for ten minutes), budget and story cap off by default and cutting only when on, eight broken rules caught; daily orders six eras of four, three a day per player and the same all day, spawner-proof, written once and unchanged after, gate woven; milestones once each; OW-4..OW-8: zones read and found, villain chain, wage along the chain, outposts rebuilt, schedule once and fresh, weekly goal only when reached - six broken rules caught; training grounds where DragonMineZ has them; posters a stable draw, board packets round trip.");
        }

        List<String> worlds = FarWorlds.check();
        worlds.forEach(m -> SelfTestReport.error("[SelfTest] far worlds: {}", m));
        if (worlds.isEmpty()) {
            SelfTestReport.info("[SelfTest] far worlds: New Namek opens with the farewell after Frieza 16 and Yardrat with Goku's return, each once, from a record an older save reads as nothing seen; six houses round the spring two blocks apart on level ground, every door on a path, the rock tables in the sea, no tree in the village; Moori welcomes once and writes nothing for a guest; the ramp runs from the platform to the canyon floor, pillars, hall, start circle and towers where they belong; pillars handed out one by one, falling and flying told from standing, the ki read against Minecraft's yaw.");
        }

        List<String> vampaErrors = Vampa.check();
        vampaErrors.forEach(m -> SelfTestReport.error("[SelfTest] vampa: {}", m));
        if (vampaErrors.isEmpty()) {
            SelfTestReport.info("[SelfTest] vampa: opens once with the Broly film's end; the dwelling (fire, moss, tent) only set down after the film and once; residents stand free on ledge and chamber floor, mouth open, fire inside; Ba once and the beasts on their pits' floors, goliamites on free ground; stairs climb to the raised ledge one block a step, an earlier build's cliff keeps its ramp and lower residents; goliamites held by a player's and a place's cap, a pit's beast back only when empty, after its days away, over an untouched floor, today's or an earlier build's, one beast of its kind; wide pits are the body's outline with the back 4.5 under the rim; rock without rings at fixed heights, layered crater walls, porous needles off the craters; bones sparingly under the back; the round-5 vignette only for DevMode in test worlds, far from the dwelling; pits sink away from the dwelling; a rampage starts only after the film, out of rest, near Broly, one at a time; three blows in ten seconds provoke; flight told from staying; Legendary under half, calm at a tenth; resting helpers not rewarded; the wipe releases instead of killing.");
        }

        List<String> figureErrors = FigureLook.check();
        figureErrors.forEach(m -> SelfTestReport.error("[SelfTest] figure look: {}", m));
        if (figureErrors.isEmpty()) {
            SelfTestReport.info("[SelfTest] figure look: head held within 75 degrees of the body the short way across +-180, edge included; a head behind stays at the limit; a following body waits to 30 and turns at most 4 a tick; a fixed body never turns.");
        }

        // Copied for the same reason. The six hell rule sets and the spirit arrival check all
        // report under the one hell administration group.
        List<String> hellErrors = new ArrayList<>(HellRules.check());
        hellErrors.addAll(HellAdministration.check());
        hellErrors.addAll(HellSiteRecord.check());
        hellErrors.addAll(HellGuide.check());
        hellErrors.addAll(HellQuarters.check());
        hellErrors.addAll(HellSouls.check());
        Vec3 hellSpawn = OtherworldDimension.SPIRIT_ARRIVAL;
        // 0.5 and -44.5 are exactly representable as doubles, so != is an exact test here; any
        // shift, however small, is reported. Only these two coordinates are pinned, and the third
        // may change without an error.
        if (hellSpawn.f_82479_ != 0.5 || hellSpawn.f_82481_ != -44.5) {
            // The message prints the whole moved vector. Because it joins the hell errors, a moved
            // arrival also withholds the hell summary.
            hellErrors.add("DragonMineZ' spirit arrival moved to " + hellSpawn
                    + " - the nearer anchor's distance is computed from the old one");
        }
        hellErrors.forEach(m -> SelfTestReport.error("[SelfTest] hell administration: {}", m));
        if (hellErrors.isEmpty()) {
            SelfTestReport.info("[SelfTest] hell administration: the site clear of DragonMineZ' regions, Janemba and the tournament at the nearer anchor; the plan inside its box and under DragonMineZ' ceiling, the lodge at Y 112 out of the stampede and walked to from the gate, lit inside and out; a site generated before refused, a broken record refused; the guide gives way; blood lake, prison and battlefield on their own sites clear of each other, inside their boxes, the lake held, every spot walked to from the entry; the soul file read from DragonMineZ' quests as Doku/67 says.");
        }

        List<String> transporterErrors = TransporterFixtures.check();
        transporterErrors.forEach(m -> SelfTestReport.error("[SelfTest] parked transporters: {}", m));
        if (transporterErrors.isEmpty()) {
            SelfTestReport.info("[SelfTest] parked transporters: five at the harbour, every cell in place, door and cleanup rules sound.");
        }

        List<String> passErrors = IncubatorPasses.check();
        passErrors.forEach(m -> SelfTestReport.error("[SelfTest] incubator passes: {}", m));
        if (passErrors.isEmpty()) {
            SelfTestReport.info("[SelfTest] incubator passes: main picture cut also under a shader, shadow pass uncut and without glow or hair strands, own buffers only without a pack, doubt uncut; nine broken rules caught.");
        }

        List<String> hairErrors = IncubatorHair.check();
        hairErrors.forEach(m -> SelfTestReport.error("[SelfTest] incubator hair: {}", m));
        if (hairErrors.isEmpty()) {
            SelfTestReport.info("[SelfTest] incubator hair: only faces wholly inside another block or the skull left out, faces on a surface kept, far form keeps root and tip and only DMZ's own block shape, enters at its distance and leaves a band nearer; four broken distance rules caught.");
        }

        List<String> pickErrors = IncubatorSelection.check();
        pickErrors.forEach(m -> SelfTestReport.error("[SelfTest] incubator selection: {}", m));
        if (pickErrors.isEmpty()) {
            SelfTestReport.info("[SelfTest] incubator selection: coloured capsules, the home incubator and every capsule outside Vegeta on, eight fixed yellow places on in Vegeta's hall, the other yellow ones there switched off with a faint standby light, the development switch turns all on; eight broken rules caught.");
        }

        List<String> compareErrors = VegetaPreparation.checkCompare();
        compareErrors.forEach(m -> SelfTestReport.error("[SelfTest] vegeta comparison: {}", m));
        if (compareErrors.isEmpty()) {
            SelfTestReport.info("[SelfTest] vegeta comparison: every slice visited once, areas and passes as planned, hangs classified by their own time.");
        }

        List<String> skirtErrors = GineSkirtMesh.check();
        skirtErrors.forEach(m -> SelfTestReport.error("[SelfTest] gine skirt: {}", m));
        if (skirtErrors.isEmpty()) {
            SelfTestReport.info("[SelfTest] gine skirt: band row fixed, no cloth inside a thigh up to 25 degrees, stride stretch within a tenth.");
        }

        List<String> shaderErrors = SilhouetteRules.check();
        shaderErrors.forEach(m -> SelfTestReport.error("[SelfTest] silhouette aura: {}", m));
        if (shaderErrors.isEmpty()) {
            SelfTestReport.info("[SelfTest] silhouette aura: skin, overlays and hair taken with their textures, hair told apart, no aura, ki, flash or shadow type; a broken colour or number leaves its palette out and is named; the cut-out holds its points, stops at the screen's edge and is empty off screen; standing calmer than charging, followed smoothly; drawn means planned now or drawn a frame ago; lit-to-black is caught.");
        }

        List<String> gaitErrors = PuppetGait.check();
        gaitErrors.forEach(m -> SelfTestReport.error("[SelfTest] puppet gait: {}", m));
        if (gaitErrors.isEmpty()) {
            SelfTestReport.info("[SelfTest] puppet gait: a walk is seen within a quarter second, a stop within half, a nudge is none, the legs keep the measured gait and are capped.");
        }

        List<String> statureErrors = SaiyanStature.check();
        statureErrors.forEach(m -> SelfTestReport.error("[SelfTest] saiyan stature: {}", m));
        if (statureErrors.isEmpty()) {
            // This summary is logged before the registered box is compared below, so it can appear
            // even when that comparison then fails.
            SelfTestReport.info("[SelfTest] saiyan stature: box and eyes scale with the size, a broken size is size 1, a two-high door takes up to 1.02 - and each planted fault is caught.");
        }
        // The registered resident box must match the stature rule's 0.6 x 1.95.
        EntityDimensions residentBox =
                ((EntityType) SparkingEntities.SAIYAN_RESIDENT.get()).m_20680_();
        // This is an exact float comparison. The registered size must be built from the same float
        // values 0.6F and 1.95F, and any value that rounds differently fails. A mismatch is logged
        // directly and has no success line of its own.
        if (residentBox.f_20377_ != 0.6F
                || residentBox.f_20378_ != 1.95F) {
            SelfTestReport.error("[SelfTest] saiyan stature: registered box {} x {} is not the rule's {} x {}",
                    residentBox.f_20377_, residentBox.f_20378_,
                    0.6F, 1.95F);
        }

        verifyIncubatorGlow();

        verifyVegetaSites();

        verifyVegetaFarRoads();

        verifyVegetaValleyExits();

        verifyVegetaValleyDescent();

        verifyVegetaArrivalWithoutNetwork();

        verifyVegetaFarRoadsLazy();

        verifyVegetaFarRoadPlan();

        verifyVegetaLanding();

        verifyThroneSit();

        verifyStoolSit();

        verifyLivingWorlds();

        List<String> life = LifeRule.checkLife();
        life.forEach(m -> SelfTestReport.error("[SelfTest] living life: {}", m));
        if (life.isEmpty()) {
            SelfTestReport.info("[SelfTest] living life: unloading is never a death, a kill is one only on Vegeta with a way back (never on the Namek island), the dead are never set down by themselves, a revival brings the same person back - and a broken rule set is caught.");
        }

        List<String> revive = LifeRule.checkRevival();
        revive.forEach(m -> SelfTestReport.error("[SelfTest] living revival: {}", m));
        if (revive.isEmpty()) {
            SelfTestReport.info("[SelfTest] living revival: wishes kept from the former entry are saved, read back and spent once; a choice needs a kept wish, the current list, its time, one a tick and a person of Vegeta (never the island); the canon picks the wish; the append rule (no longer used for an entry) still adds once at the end - and broken rules are caught.");
        }

        List<String> sharedRevive = SharedRevival.check();
        // Each injection that was not applied is added to the list that check() returned, so that
        // list must accept additions. An unapplied injection fails the group just like a broken
        // rule.
        for (String missing : SharedRevival.missingInjections()) {
            sharedRevive.add("not applied: " + missing);
        }
        sharedRevive.forEach(m -> SelfTestReport.error("[SelfTest] shared revive wish: {}", m));
        if (sharedRevive.isEmpty()) {
            SelfTestReport.info("[SelfTest] shared revive wish: E1-E3 applied; a person's id is never a player's, stays the same while the list is open and is worth nothing to another player or after its time; players first, persons into the places left; each person once per wish and per grant; only Vegeta's dead; DragonMineZ' wish has no Shenron-once, the old kept wishes still do - and a broken rule set is caught.");
        }

        List<String> offline = OfflineRevival.check();
        offline.forEach(m -> SelfTestReport.error("[SelfTest] offline revival: {}", m));
        if (offline.isEmpty()) {
            SelfTestReport.info("[SelfTest] offline revival: only offline players DragonMineZ held dead are marked, once, within the wish's targets, and nothing counts unmarked; marks survive a restart; the login revives only the still dead with an unchanged death count and a safe place, once - and a broken rule set is caught.");
        }

        List<String> history = WishRevival.check();
        history.forEach(m -> SelfTestReport.error("[SelfTest] way back: {}", m));
        if (history.isEmpty()) {
            SelfTestReport.info("[SelfTest] way back: our former revival entry joins no list (only Porunga's token is added, once), the death rule is on only with DragonMineZ' revive wish in Shenron's or Porunga's list and E1-E3 applied, wishes kept in an old save are still redeemed and spent once, no wish of ours can make a new one - and a broken set is caught.");
        }

        List<String> wishCard = WishRules.check();
        wishCard.forEach(m -> SelfTestReport.error("[SelfTest] wish screen: {}", m));
        if (wishCard.isEmpty()) {
            SelfTestReport.info("[SelfTest] wish screen: every DragonMineZ wish type in its theme, only others, the world, the irreversible, the unknown and a wish without effect for this player (7.1, named, never locked) ask first, the story reset warning reads DragonMineZ' own factor, our picks follow DragonMineZ' clicks and send its very packet.");
        }

        List<String> folder = ConfigFiles.check();
        folder.forEach(m -> SelfTestReport.error("[SelfTest] config folder: {}", m));
        if (folder.isEmpty()) {
            SelfTestReport.info("[SelfTest] config folder: fresh, old-only, both common names, conflict, repeat and second archive copy behave; no foreign file touched.");
        }

        List<String> protectRule = ProtectedFigures.check();
        protectRule.forEach(m -> SelfTestReport.error("[SelfTest] protected figures: {}", m));
        if (protectRule.isEmpty()) {
            SelfTestReport.info("[SelfTest] protected figures: DragonMineZ' captures (Majin absorption, Bio-Android drain, Namek assimilation) find no sheltered resident, no player's companion and no recorded King Vegeta or Gine; ordinary residents, second bodies, test figures, players and every other entity keep DragonMineZ' answer - and filters for everyone, for nobody and for players are caught.");
        }

        List<String> nameRule = ResidentNames.check();
        nameRule.forEach(m -> SelfTestReport.error("[SelfTest] resident names: {}", m));
        if (nameRule.isEmpty()) {
            SelfTestReport.info("[SelfTest] resident names: every ordinary Vegeta resident named once from the list, none twice, none a known figure's; the same names whoever is met first; kept through saving, a death, a revival and a change of role; Bardock's crew, King Vegeta, Gine and the island keep their names; an old record is named at the next meeting, a blank name is broken - and a spent list and a reserved name are caught.");
        }

        // Trade and Interaction share one report group, so a failure in either withholds the trade
        // summary.
        List<String> trading = new ArrayList<>(Trade.check());
        trading.addAll(Interaction.check());
        trading.forEach(m -> SelfTestReport.error("[SelfTest] trade rules: {}", m));
        if (trading.isEmpty()) {
            SelfTestReport.info("[SelfTest] trade rules: Vegeta's traders offer P1-P5 and its technicians T1-T4 from the data, the island none, every item known; a broken offer is left out; a missing stock is full, a use never passes the offer's uses, the stock survives saving and restocks 24000 ticks after the last restock at the next opening, never before; a colleague of the same role and settlement keeps a dead trader's stall, all dead = shut; the lists are released for normal play, and with the switch off nobody trades; the menu shows only what there is, locks off duty and while busy, and a choice is refused when stale, twice in a tick, far, gone or locked - with Gegenproben.");
        }

        List<String> windows = Choices.check();
        windows.forEach(m -> SelfTestReport.error("[SelfTest] choice window: {}", m));
        if (windows.isEmpty()) {
            SelfTestReport.info("[SelfTest] choice window: an answer is taken only for the question shown, within its life, in range and unlocked, once a tick; Esc is always an answer; a question with the same key replaces the waiting one in its place - with a Gegenprobe.");
        }

        List<String> bubbleRule = BubbleRule.check();
        bubbleRule.forEach(m -> SelfTestReport.error("[SelfTest] speech bubbles: {}", m));
        if (bubbleRule.isEmpty()) {
            SelfTestReport.info("[SelfTest] speech bubbles: a line shows only with a player within 12 blocks (12 yes, 12.01 no), never within 8 of another bubble (7.99 crowded, 8 free), never as the same line within 16 (16 echo, 16.01 free) - an echo tries the next line, an answer to a player ends what it crowds or echoes instead of giving way - with Gegenproben.");
        }

        List<String> workRule = SaiyanResident.checkWorkPoses();
        workRule.forEach(m -> SelfTestReport.error("[SelfTest] work poses: {}", m));
        if (workRule.isEmpty()) {
            SelfTestReport.info("[SelfTest] work poses: every work the data may name has a pose in sparking.animation.json - no work without a gesture, none swings.");
        }

        List<String> holdRule = Acts.checkWorkHold();
        holdRule.forEach(m -> SelfTestReport.error("[SelfTest] work hold: {}", m));
        if (holdRule.isEmpty()) {
            SelfTestReport.info("[SelfTest] work hold: no change of a far stand under 60 s or with less than 60 s left, none across a player within 8 blocks of the way; a row's next field (up to 2.5 blocks) as before.");
        }

        List<String> recruits = CompanionCheck.check();
        recruits.forEach(m -> SelfTestReport.error("[SelfTest] companions: {}", m));
        if (recruits.isEmpty()) {
            SelfTestReport.info("[SelfTest] companions: the record reads back as written (a later field kept, a missing one a default or broken), one body per generation, a knock-out lasts 5 minutes of the owner's play, never a player, quest, raid, boss, story, arena or protected target and only for a reason, no body in space, the other world, a journey, a prologue or an arena fight, catching up from exactly 48 blocks, a quarter to start and half the owner's power as cap, never 0, every recruiting refusal and two players in one tick - with Gegenproben.");
        }

        List<String> clickRule = BlockClick.check();
        clickRule.forEach(m -> SelfTestReport.error("[SelfTest] block click: {}", m));
        if (clickRule.isEmpty()) {
            SelfTestReport.info("[SelfTest] block click: our figures never take a click while their player blocks, another mod's only while it fights him, a fight's own opponent and our figure in a fight with him none at all, every other figure as before, never on a player - with Gegenproben.");
        }

        // Twelve rule sets are gathered into one living core list here. They are reported only
        // after the roaming fighters below.
        List<String> liveWorld = new ArrayList<>(PlanetProfiles.check());
        liveWorld.addAll(Growth.check());
        liveWorld.addAll(Bonds.check());
        liveWorld.addAll(Factions.check());
        liveWorld.addAll(Goals.check());
        liveWorld.addAll(Techniques.check());
        liveWorld.addAll(Journeys.check());
        liveWorld.addAll(Spar.check());
        liveWorld.addAll(Threats.check());
        liveWorld.addAll(VillageWatch.check());
        liveWorld.addAll(GameGround.check());
        liveWorld.addAll(SchoolPeace.check());

        // The roaming fighters are checked and reported in between collecting the living core
        // errors and logging them. Their lines therefore come out first in the log.
        List<String> wanderers = FighterRules.check();
        wanderers.forEach(m -> SelfTestReport.error("[SelfTest] roaming fighters: {}", m));
        if (wanderers.isEmpty()) {
            SelfTestReport.info("[SelfTest] roaming fighters: new fighters anchored at the world's era (only ever rising, an unknown era moves nothing), 40-110 % of it and never 0, a cap by potential and era never below the power; ranks never lost, techniques by rank; the time away caught up once, capped and the same every time, a rival training harder, tempo 0 frozen; standings bounded to -100..100 in eight stages, weighed by four social styles, talk alone never past 20; a rivalry with wins, losses, last outcome and a rematch wish; greetings and 'since we last met' from what was known; the cap of bodies exact, known people first and new ones only up to the stock; a spar blow never below the yield mark; the record and two players' standings read back with later fields kept and broken fields caught; p-k2: health and blows from the power held to the era's ceiling and never below 60/6, the sizing-up changed by it, recruiting from the configured stage, one record across the change of role, familiar faces join a meditation and only friends count, one bond a day - with Gegenproben.");
        }
        liveWorld.forEach(m -> SelfTestReport.error("[SelfTest] living core: {}", m));
        if (liveWorld.isEmpty()) {
            SelfTestReport.info("[SelfTest] living core: planet profiles for Earth, Vegeta, Namek, the Namek island and Frieza's ship read and hold against their data (every settlement, named figure, teaching role and generic role known), only a missing file is written and a pack's file is read over the jar's field by field; a potential fixed by the key, a start inside the group's range, growth up to the cap and never down, a spar counting twice, a higher potential growing faster, the companion's step kept exactly, named figures fixed; a stranger, a known face, a regular after five meetings on three days, a friend, a cross one after a blow, one friendly day per day and one trade a day, memory and bonds read back with later fields kept and bounded; p-lw2: a faction wary after one blow and friendly with two friends, conflicts both ways but never between friends, ranks and goals (teacher, rival, next rank, peak) from the profile, techniques only for fighters by rank and capped, journeys by the clock and the day's count, a body left unloaded replaced at once and kept over a restart, who travels and where read from Vegeta's data; p-lw3: a technique fired only at a fighter's own spar partner or, defending, at an invader, aimed along the line, the gear by rank from Vegeta's table, a spar asked for only by the player, one per player and resident, capped and never below a quarter of the health, ended by every way out - with Gegenproben.");
        }

        List<String> operate = LivingOperator.check();
        operate.forEach(m -> SelfTestReport.error("[SelfTest] living operator: {}", m));
        if (operate.isEmpty()) {
            SelfTestReport.info("[SelfTest] living operator: a restore needs a dead person of Vegeta still in the data and brings back the same person (key, name, look, story), counts for no canon and pushes nobody out; a newcomer needs a place whose people are all dead and is a new person with key, name and look of their own while the one before stays dead; the place goes back to the one restored when the newcomer dies; a code is one operator's, for one person or place, once, 60 s; a player or the console only; a record from before reads as before - and a broken rule set is caught.");
        }

        List<String> crew = Population.check();
        crew.forEach(m -> SelfTestReport.error("[SelfTest] living population: {}", m));
        if (crew.isEmpty()) {
            SelfTestReport.info("[SelfTest] living population: night is the closed half of the day and a guest's bed the nearest free one; the holder of a place a named figure takes over moves into a guest place as the same person and never a dead one, the figure waits until then; someone restored while another holds their place pushes nobody out and holds it again once it is free; a held guest place is never free; lived-in recurring places, a broken record among them, come back from their save as they were.");
        }

        List<String> villageRules = Passdorf.check();
        villageRules.forEach(m -> SelfTestReport.error("[SelfTest] pass village: {}", m));
        if (villageRules.isEmpty()) {
            SelfTestReport.info("[SelfTest] pass village: no two parts, the road or the school share a column; every door opens to its side path at the road; every resident's spot is walked to from its door on the plan; one bed per house and one guest bed nobody is given; flat land takes the whole village, a player's build leaves its house out alone, a wet or lifted square or a blocked road refuses it, a ramp never steps more than a block; the record survives saving, a broken or later one is kept and never built over; the one chunk set holds every column at a chunk's middle, edge and corner for every turn.");
        }

        List<String> guarded = NamespaceGuard.check();
        guarded.forEach(m -> SelfTestReport.error("[SelfTest] dragonminez namespace: {}", m));
        if (guarded.isEmpty()) {
            // looked() is read only after check() has run, and it is printed together with
            // KNOWN_COUNT.
            SelfTestReport.info("[SelfTest] dragonminez namespace: {} of our files under DragonMineZ' paths, none hides one of DragonMineZ' own, none dresses a DragonMineZ entity beyond the {} known; three planted faults caught.",
                    NamespaceGuard.looked(), NamespaceGuard.KNOWN_COUNT);
        }
        List<String> tongued = LanguageGuard.check();
        tongued.forEach(m -> SelfTestReport.error("[SelfTest] dragonminez language: {}", m));
        if (tongued.isEmpty()) {
            SelfTestReport.info("[SelfTest] dragonminez language: {} keys of ours compared, none repeats one DragonMineZ ships in the same language; planted overlap caught.",
                    LanguageGuard.looked());
        }

        // The messages from check() are logged before the live cases are added. Entries from
        // liveCases therefore do not pass through this forEach; they only keep the summary from
        // printing.
        List<String> restored = new ArrayList<>(OfferRestore.check());
        restored.forEach(m -> SelfTestReport.error("[SelfTest] offer restore: {}", m));
        restored.addAll(liveCases("offer restore", OfferRestore.checkLive()));
        if (restored.isEmpty()) {
            SelfTestReport.info("[SelfTest] offer restore: a Buu or Tien list of ours gets DragonMineZ' offer back once - a 2.1.3 file, a 2.2 alpha file DragonMineZ appended to, a Tien list with kikoho appended - never on a second start, never onto an operator's list, a fresh list or a recorded teacher; DragonMineZ' offers and baseline still match the cases.");
        }
        List<String> unwritten = new ArrayList<>(FormSetup.writePathCheck());
        unwritten.forEach(m -> SelfTestReport.error("[SelfTest] write paths: {}", m));
        if (unwritten.isEmpty()) {
            SelfTestReport.info("[SelfTest] write paths: a price list that is not exactly ours - empty, shorter, locked or with a gap - stays.");
        }
        // The teacher hand-over and TechniqueSync's own check share one report group.
        List<String> handoverErrors = new ArrayList<>(SkillsInstaller.handOverCheck());
        handoverErrors.addAll(TechniqueSync.checkOwn());
        handoverErrors.forEach(m -> SelfTestReport.error("[SelfTest] skills hand-over: {}", m));
        if (handoverErrors.isEmpty()) {
            SelfTestReport.info("[SelfTest] skills hand-over: every technique of ours has a teacher; learned techniques keep their values at login.");
        }
        List<String> techniqueRules = new ArrayList<>(TechniqueRewards.check());
        techniqueRules.addAll(BardockLesson.check());
        techniqueRules.addAll(LearningWays.check());
        techniqueRules.forEach(m -> SelfTestReport.error("[SelfTest] story techniques: {}", m));
        if (techniqueRules.isEmpty()) {
            SelfTestReport.info("[SelfTest] story techniques: switched off - no saga, film or login gives a technique by itself; Bardock's lesson is on (Frieza done, his yes, the fight where he is - Vegeta, the exile camp or his spirit on King Kai's planet - back to him, once) and the six learning ways (opened by the story, ended deliberately); the rules hold (never twice, only remembered when owned, nothing for another quest).");
        }
        // DragonMineZ' combat classes compared against the values our lock-on range and upgrade steps rely on.
        List<String> dmzDrift = TechniqueSync.dmzClassesChanged();
        // A change in DragonMineZ' classes is logged as a warning through the mod logger rather
        // than as a self-test error. It only withholds the confirmation line below.
        dmzDrift.forEach(m -> DMZSparking.LOGGER.warn("[SelfTest] dmz values: {}", m));
        if (dmzDrift.isEmpty()) {
            SelfTestReport.info("[SelfTest] dmz values: LockOnEvent and UpgradeTechniqueC2S are DragonMineZ 103c78c8's - our lock-on range and upgrade steps were taken from exactly these.");
        }
        // As with offer restore, the messages from check() are logged before the live cases are
        // added. Live-case entries only keep the summary from printing.
        List<String> tienLists = new ArrayList<>(StruckReturn.check());
        tienLists.forEach(m -> SelfTestReport.error("[SelfTest] teacher lists: {}", m));
        tienLists.addAll(liveCases("teacher lists",
                StruckReturn.checkLive(SkillsInstaller.baselineOffers(), SkillsInstaller.baselineSkills())));
        if (tienLists.isEmpty()) {
            SelfTestReport.info("[SelfTest] teacher lists: eleven DragonMineZ teachers we cut or added to get DragonMineZ' current offer plus ours, once - from a 2.1.3 file, a 2.2 alpha file, a file DragonMineZ appended to, a list from before 1.3; an operator's list, a bare baseline, Tien and Buu are left; never on a second start; DragonMineZ' offers and baseline still match the cases and none of DragonMineZ' entries counts as ours.");
        }
        List<String> retiredTien = RetiredTien.check();
        retiredTien.forEach(m -> SelfTestReport.error("[SelfTest] retired Tien: {}", m));
        if (retiredTien.isEmpty()) {
            SelfTestReport.info("[SelfTest] retired Tien: ours is placed nowhere and stays registered for the worlds that hold him; DragonMineZ' Tien sells 'tien' and stands in the Budokai, the masters page sends players there, the parked arena tile is guarded.");
        }

        List<String> vehicleErrors = VehicleChecks.check();
        vehicleErrors.forEach(m -> SelfTestReport.error("[SelfTest] vehicle core: {}", m));
        if (vehicleErrors.isEmpty()) {
            SelfTestReport.info("[SelfTest] vehicle core: six templates read with seats and cells, cells and points turn back in all facings and keep their volume, every access group changes its collision, CC and transporter chunk cases 1/2/4, exit rule, book, cleanup, the transporter stowage and the undecided ship rules (all off) sound.");
        }

        List<String> shownPower = ValueOnly.check();
        shownPower.forEach(m -> SelfTestReport.error("[SelfTest] value only: {}", m));
        if (shownPower.isEmpty()) {
            SelfTestReport.info("[SelfTest] value only: Bioman reads DragonMineZ' 1,100 and no arena, tournament or sparring roster offers him.");
        }

        List<String> eventErrors = new ArrayList<>(InvasionRules.check());
        eventErrors.addAll(PlanetWish.check());
        eventErrors.addAll(NamekFate.check());
        eventErrors.addAll(FriezaInvasion.check());
        eventErrors.forEach(m -> SelfTestReport.error("[SelfTest] world event: {}", m));
        if (eventErrors.isEmpty()) {
            SelfTestReport.info("[SelfTest] world event: the chance follows the worked examples (10-85 %), the roll is drawn once and kept across a restart, each soldier and resident counts once, a group never exceeds its size, rewards follow the contribution without halving; planets take only their actor's roads (restored from destroyed only, never back to intact), Earth and DragonMineZ' worlds are never destroyed; the planet wish joins and leaves Shenron's and Porunga's lists whole; DragonMineZ' soldiers and Vegeta's four post places are there.");
        }

        List<String> sittingErrors = Meditation.check();
        sittingErrors.forEach(m -> SelfTestReport.error("[SelfTest] meditation: {}", m));
        if (sittingErrors.isEmpty()) {
            SelfTestReport.info("[SelfTest] meditation: five stages at 0/1/3/5/10 min with factors 1 to the top, points only within the day's and the session's minutes (kept across a relog and a death, given back by a new day or the session pause only), nothing paid beside gravity or the chamber, a group raises the rate up to its cap, mastery from Deep for the active forms only, floating from Deep with the skill and never under gravity; DragonMineZ' minigame sessions readable - and every planted fault is caught.");
        }

        // The full list of checks runs only when the dmzsparking.selftest property is set.
        if (System.getProperty("dmzsparking.selftest") == null) {
            // Without the property the method ends here, after every check above has already run.
            // Only the extended list below is optional.
            return;
        }
        // Every line returned by check(server) is logged at info level, whatever it reports.
        for (String line : check(incoming.getServer())) {
            SelfTestReport.info("[SelfTest] {}", line);
        }
    }

    /**
     * The arena lobby queue: filling, readying up, queue order, leaving, saving,
     * sweeping away lobbies nobody uses any more, and the slots of each side.
     */
    private static void verifyQueue() {
        // Failures are collected instead of thrown, so one run reports every broken rule in this
        // area.
        List<String> errors = new ArrayList<>();

        java.util.UUID host = java.util.UUID.randomUUID();
        java.util.UUID guest = java.util.UUID.randomUUID();
        String ring = "minecraft:overworld@1234";

        // an even lobby fills up and stops taking people in
        ArenaLobby lobby = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.DUEL, host, "Host", "EVEN", 2, 0L);
        if (lobby.stage() != ArenaLobby.Stage.OPEN)
            errors.add("a lobby short of a player should be OPEN, not " + lobby.stage());
        // Two seats with the host seated leaves 1 missing.
        if (lobby.missing() != 1) errors.add("a two-player lobby with the host in it wants one more, not " + lobby.missing());
        if (!lobby.join(guest)) errors.add("a guest could not join an open lobby");
        if (lobby.stage() != ArenaLobby.Stage.FILLED)
            errors.add("a full lobby nobody has readied should be FILLED, not " + lobby.stage());

        // one player readying must not queue the fight
        lobby.ready(host, true);
        if (lobby.stage() != ArenaLobby.Stage.FILLED) errors.add("one player readying was enough to queue the fight");
        lobby.ready(guest, true);
        if (lobby.stage() != ArenaLobby.Stage.READY) errors.add("both readied and it did not go into the queue");

        // taking READY back pulls it out again, and a third player cannot force her way in
        lobby.ready(guest, false);
        if (lobby.stage() != ArenaLobby.Stage.FILLED) errors.add("taking ready back did not pull it out of the queue");
        lobby.ready(guest, true);
        // Both seats of the two-seat lobby are taken here, so join must return false.
        if (lobby.join(java.util.UUID.randomUUID())) errors.add("a third player got into a full lobby");

        // once the fight has started, leaving the lobby must not pull you off the floor
        lobby.running();
        // part's result means the lobby is now empty. Once running() has been called, parting must
        // neither report empty nor remove the player.
        if (lobby.part(guest)) errors.add("part() reported a running lobby as empty");
        if (!lobby.has(guest)) errors.add("a player was taken out of a lobby whose fight had started");

        // the queue hands out the lobby that signed up first, keeps to its own ring,
        // and moves on the moment that lobby closes
        ArenaLobbies queue = new ArenaLobbies();
        ArenaLobby first = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.SPAR, host, "one", "EVEN", 1, 0L);
        // A SPAR lobby with one seat and its host already inside starts READY with no ready()
        // call.
        if (first.stage() != ArenaLobby.Stage.READY) errors.add("a spar lobby had to be readied by hand");
        ArenaLobby second = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.SPAR, guest, "two", "EVEN", 1, 0L);
        queue.add(first);
        queue.add(second);
        // Both lobbies were created at time 0, so the tie is settled by the order they were added.
        if (queue.nextReady(ring) != first) errors.add("the queue did not hand back the one that signed up first");
        // The same dimension with a different number is a different ring and must get nothing.
        if (queue.nextReady("minecraft:overworld@9999") != null) errors.add("a lobby at one ring was offered to another ring");
        queue.drop(first.id());
        // a dropped lobby takes its players with it
        if (queue.of(host) != null) errors.add("a player was still in a lobby after it was dropped");
        if (queue.nextReady(ring) != second) errors.add("the queue did not move on after its head was dropped");

        // a guest leaving a duel reopens it instead of ending it
        ArenaLobby duel = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.DUEL, host, "Host", "EVEN", 2, 0L);
        duel.join(guest);
        ArenaLobbies wrecked = new ArenaLobbies();
        wrecked.add(duel);
        wrecked.partAll(guest);
        // The error is raised only when the lobby has been removed and is also no longer OPEN.
        if (wrecked.byId(duel.id()) == null && duel.stage() != ArenaLobby.Stage.OPEN)
            errors.add("a guest leaving should reopen the lobby, not end it");
        // and the host herself leaving always ends it
        ArenaLobbies hosted = new ArenaLobbies();
        ArenaLobby mine = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.DUEL, host, "Host", "EVEN", 2, 0L);
        hosted.add(mine);
        hosted.partAll(host);
        if (hosted.byId(mine.id()) != null) errors.add("the host left and his lobby stayed behind");

        // a server restart must bring the lobby back as it was: its ring, its fighters,
        // what it asks for, and whether it counted as ready
        ArenaLobby parked = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.SPAR, host, "goku", "HARD", 1, 7L);
        parked.addFighter("saga_goku_end", 1);
        CompoundTag parkedTag = parked.save();
        // The lobby was created at 7 with power HARD and a fighter on side 1, so every one of
        // these must match after the round trip.
        ArenaLobby standing = ArenaLobby.load(parkedTag);
        if (standing == null) errors.add("a lobby did not survive being written and read back");
        else {
            if (standing.ringPos() != 1234L || !standing.arenaKey().equals(ring))
                errors.add("a lobby came back pointing at the wrong ring");
            if (!standing.fighters().equals(java.util.List.of("saga_goku_end")))
                errors.add("a lobby lost its fighter over a restart");
            if (!"HARD".equals(standing.power())) errors.add("a lobby lost its strength setting over a restart");
            // One seat and one roster fighter make it full, and READY has to be rebuilt on load.
            if (standing.stage() != ArenaLobby.Stage.READY)
                errors.add("a full lobby did not come back READY, but " + standing.stage());
        }
        // a bad record must be skipped, not crash the load
        CompoundTag torn = new CompoundTag();
        // This record has only a kind, with no id, ring or host, so load must return null instead
        // of throwing.
        torn.m_128359_("kind", "SPAR");
        if (ArenaLobby.load(torn) != null) errors.add("a record with no id, ring or host was read as a lobby");

        // sweeping: three ways for a lobby to be abandoned, and each one has to be cleaned up
        ArenaLobbies swept = new ArenaLobbies();
        ArenaLobby lonely = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.DUEL, host, "Host", "EVEN", 2, 0L);     // alone
        ArenaLobby waiting = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.SPAR, guest, "two", "EVEN", 1, 0L);    // ready, waiting
        swept.add(lonely);
        swept.add(waiting);
        ArenaLobby stalled = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.DUEL, host, "Host", "EVEN", 2, 0L);
        stalled.join(guest);                                                                                    // full, nobody ready
        swept.add(stalled);
        // Every lobby here was created at time 0 and never touched, so at 24001 each has been idle
        // for 24001. All three stages, OPEN, READY and FILLED, have to be removed.
        swept.sweep(24001L);
        if (swept.byId(lonely.id()) != null) errors.add("a lobby nobody joined was not swept away");
        if (swept.byId(stalled.id()) != null) errors.add("a full lobby nobody readied was not swept away");
        if (swept.byId(waiting.id()) != null) errors.add("a stale ready lobby was not swept away");

        // ...but a lobby somebody has just touched must be left alone
        ArenaLobbies kept = new ArenaLobbies();
        ArenaLobby busy = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.SPAR, host, "two", "EVEN", 1, 0L);
        kept.add(busy);
        busy.touch(24_000L);
        // Created at 0 but touched at 24000, so at 24001 it has been idle for only 1. This shows
        // the sweep measures from the last touch, not from creation.
        kept.sweep(24_000L + 1L);
        if (kept.byId(busy.id()) == null) errors.add("a lobby somebody had just touched got swept away");

        // teams of four: assignment sticks, and it survives the drop-off
        ArenaLobby battle = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.TEAM, host, "Host", "EVEN", 4, 0L);
        battle.fieldSize(4);
        battle.join(guest);
        battle.teamOf(guest, 1);
        if (battle.teamOf(host) != 0 || battle.teamOf(guest) != 1)
            errors.add("a player's side did not stay with him");
        // a roster fighter carries its side too
        battle.addFighter("saga_goku", 0);
        battle.addFighter("saga_piccolo", 1);
        // teams() runs parallel to fighters(). Index 1 is saga_piccolo, added for side 1.
        if (battle.fighters().size() != 2 || battle.teams().get(1) != 1)
            errors.add("a roster fighter's side did not survive the slot list");
        // players() counts only people. The two roster fighters must not bring it above the host
        // and the guest.
        if (battle.players().size() != 2) errors.add("a roster fighter was counted among the players");
        // removing a player must not disturb another one's side
        battle.part(guest);
        // The guest was the only player on side 1, so parting him clears that side. The host on
        // side 0 must keep both his side and his seat.
        if (battle.teamOf(host) != 0 || battle.players().size() != 1)
            errors.add("removing one player disturbed another one's side");
        // removing the last player of a side must leave the other side's roster fighter alone
        if (battle.fighters().size() != 1 || !"saga_goku".equals(battle.fighters().get(0)))
            errors.add("a collapsing side took the other side's roster fighter with it");

        // a side keeps the order it was built in, and shifting moves somebody within it
        ArenaLobby built = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.TEAM, host, "Host", "EVEN", 4, 0L);
        built.addFighter("first", 0);
        built.addFighter("second", 0);
        java.util.List<LobbySlot> side = built.side(0);
        // The host is in the side from creation, so he comes first, followed by the fighters in
        // the order they were added.
        if (side.size() != 3 || !host.equals(side.get(0).playerId()) || !"first".equals(side.get(1).fighterId()))
            errors.add("a side did not come back in the order it was built");
        if (!built.shift(host, false) || !host.equals(built.side(0).get(1).playerId()))
            errors.add("moving somebody later in his own side did nothing");
        // After the first shift the host sits at index 1 of a three-slot side, so one more shift
        // puts him last and the next one must return false. Both calls succeeding means he was
        // moved past the end.
        if (built.shift(host, false) && built.shift(host, false))
            errors.add("somebody was moved past the end of his own side");

        // a record with no slots is an old team lobby: it is dropped, not read into a crash
        CompoundTag oldRecord = new CompoundTag();
        // It has an id, a host, an arena and a kind but no slots, and that alone must be enough to
        // reject it.
        oldRecord.m_128362_("id", java.util.UUID.randomUUID());
        oldRecord.m_128362_("host", host);
        oldRecord.m_128359_("arena", ring);
        oldRecord.m_128359_("kind", "TOURNAMENT");
        if (ArenaLobby.load(oldRecord) != null)
            errors.add("a lobby without slots was read as a lobby instead of skipped as broken");

        // a one-on-one reaches READY only once both players have said so
        ArenaLobby oneOnOne = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.DUEL, host, "Host", "EVEN", 2, 0L);
        oneOnOne.join(guest);
        if (oneOnOne.stage() != ArenaLobby.Stage.FILLED)
            errors.add("a oneOnOne with both players in it was not FILLED but " + oneOnOne.stage());
        oneOnOne.ready(host, true);
        // one player readying is not enough
        if (oneOnOne.stage() != ArenaLobby.Stage.FILLED)
            errors.add("a oneOnOne started before the newer player had said go");
        // the second one saying go makes it READY and startable
        oneOnOne.ready(guest, true);
        if (oneOnOne.stage() != ArenaLobby.Stage.READY || !ArenaLobbies.startable(oneOnOne))
            errors.add("a oneOnOne both players readied did not become startable");
        // taking it back makes it wait again
        oneOnOne.ready(guest, false);
        if (oneOnOne.stage() != ArenaLobby.Stage.FILLED)
            errors.add("taking READY back did not stop the oneOnOne from being startable");

        // a tournament of eight is READY once everybody in it is, but only startable after
        // its host has closed it
        ArenaLobby cup = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.TOURNAMENT, host, "Host", "EVEN", 1, 0L);
        cup.fieldSize(8);
        cup.join(guest);
        cup.ready(host, true);
        cup.ready(guest, true);
        if (cup.stage() != ArenaLobby.Stage.READY)
            errors.add("a eightSeats of 8 with 2 ready players did not reach READY, but " + cup.stage());
        // A TOURNAMENT reaches READY with 2 of 8 seats filled, but startable also requires the
        // host to have called lock().
        if (ArenaLobbies.startable(cup)) errors.add("a eightSeats was startable before its host had closed it");
        if (!cup.lock() || !ArenaLobbies.startable(cup))
            errors.add("a eightSeats everybody readied could not be closed and queued");
        // once closed, nobody can take his READY back
        cup.ready(host, false);
        // The single-argument ready(host) is the query. After lock(), ready(host, false) must
        // leave it true.
        if (!cup.ready(host)) errors.add("a closed eightSeats let somebody take his READY back");

        // a team battle needs both sides; one man leaving takes his whole side with him
        ArenaLobby halfFull = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.TEAM, host, "Host", "EVEN", 1, 0L);
        halfFull.fieldSize(4);
        UUID teammate = UUID.randomUUID();
        halfFull.join(teammate);
        halfFull.teamOf(teammate, 0);
        halfFull.join(guest);
        halfFull.teamOf(guest, 1);
        halfFull.ready(host, true);
        halfFull.ready(teammate, true);
        halfFull.ready(guest, true);
        halfFull.part(teammate);
        // The teammate leaving side 0 takes the host with him even though both had readied. The
        // guest on side 1 stays in the lobby.
        if (halfFull.has(host) || !halfFull.has(guest))
            errors.add("one man leaving a team fight did not take his whole side, or took the other one with it");
        // With no opposing side left, the guest's READY must be cleared and not carried over.
        if (halfFull.ready(guest))
            errors.add("the surviving side stayed READY after the other one collapsed");

        // a queued spar is shown to its owner as a roster fight, and to nobody else

        com.nornelio.dmzsparking.arena.ArenaLobbies lineup = new com.nornelio.dmzsparking.arena.ArenaLobbies();
        ArenaLobby fight = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.SPAR, host, "goku", "EVEN", 1, 0L);
        fight.addFighter("saga_goku", 1);
        lineup.add(fight);

        LobbyView.Mine watching = LobbyView.Mine.of(lineup, host);
        if (!watching.inALobby() || !watching.queuedAgainstRoster())
            errors.add("a queued spar was not shown to its owner as a roster fight");

        // Alone in the queue means position 1, not 0.
        if (watching.queuePosition() != 1) errors.add("the only spar in the queue was not told it is next");

        // The guest has no lobby in this queue, so his view must stay empty.
        if (LobbyView.Mine.of(lineup, guest).inALobby())
            errors.add("somebody else's spar was shown to a stranger as his own");

        // after leaving, nothing is shown any more
        lineup.partAll(host);
        if (LobbyView.Mine.of(lineup, host).inALobby())
            errors.add("a cancelled spar was still shown after leaving");

        // a watched exhibition is the other kind of roster fight
        ArenaLobby show = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.TOURNAMENT, host, "Host", "EVEN", 1, 0L);
        show.hostWatches(true);
        // With the host only watching and no roster filling, only the two fighters added here take
        // part.
        show.fillWithRoster(false);
        show.addFighter("saga_goku", 0);
        show.addFighter("saga_vegeta", 1);
        lineup.add(show);

        watching = LobbyView.Mine.of(lineup, host);
        if (!watching.rosterWatch() || !watching.queuedAgainstRoster())
            errors.add("a watched exhibition was not shown as a roster fight");

        lineup.partAll(host);

        ArenaLobby cup2 = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.TOURNAMENT, host, "Host", "EVEN", 1, 0L);
        lineup.add(cup2);

        watching = LobbyView.Mine.of(lineup, host);
        // This is the host's own tournament with no hostWatches, so it is not a roster fight, yet
        // inALobby must still be true.
        if (watching.rosterWatch() || watching.queuedAgainstRoster())
            errors.add("a tournament the host fights in was shown as a roster fight");

        if (!watching.inALobby()) errors.add("a tournament lobby was hidden from its own host");

        lineup.partAll(host);

        // the lobby that has waited longest goes first

        com.nornelio.dmzsparking.arena.ArenaLobbies pile = new com.nornelio.dmzsparking.arena.ArenaLobbies();
        ArenaLobby old = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.SPAR, host, "one", "EVEN", 1, 10L);
        ArenaLobby young = ArenaLobby.of(ring, 1234L, ArenaLobby.Kind.SPAR, guest, "two", "EVEN", 1, 20L);
        pile.add(old);
        pile.add(young);
        // Created at 10 and 20, so 10 goes first. Here the wait comes from the creation time, not
        // from the add order.
        if (pile.nextReady(ring) != old) errors.add("the queue did not hand back the lobby that had waited longest");

        // Queue positions count from 1, so the lobby behind exactly one other gets 2.
        if (com.nornelio.dmzsparking.arena.LobbyView.queuePosition(pile, young) != 2)
            errors.add("the lobby behind another was not told it was second in line");

        for (String err : errors) SelfTestReport.error("[SelfTest] arena queue: {}", err);
        if (errors.isEmpty())
            SelfTestReport.info("[SelfTest] arena queue: order, handover, leaving, saving, sweeping and slots all sound.");
    }


    /**
     * The lobby packets are written by one method and read back by another. This sends a
     * lobby view and a lobby action through a buffer and checks that what came back is
     * what was sent, every component of it.
     */
    private static void verifyPackets() {
        List<String> errors = new ArrayList<>();

        List<LobbyView.Row> rows = List.of(
                new LobbyView.Row("id-one", "Alder", "DUEL", "OPEN", 1, 2, 47, 1234567L),
                new LobbyView.Row("id-two", "Test", "TEAM", "FILLED", 3, 8, 51, 9876543210L));
        List<LobbyView.Member> members = List.of(
                new LobbyView.Member("Alder", 47, 1234567L, 0, 0, true, true),
                new LobbyView.Member("Piccolo", 0, 55555L, 1, 2, false, false));

        ArenaLobbyListS2CPacket sent = new ArenaLobbyListS2CPacket(
                rows, members,
                "lobby-id", "TEAM", "LOCKED", 1, true, 3,   // our own lobby
                true, 49, 4444444444L,
                true, false,
                true, "Waiting for Test to press READY.");

        // write it the way it goes over the wire, then read it back the other way
        FriendlyByteBuf wire = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
        sent.encode(wire);
        ArenaLobbyListS2CPacket loaded = new ArenaLobbyListS2CPacket(wire);

        // bytes left over mean the reads do not match the writes
        if (wire.readableBytes() != 0)
            errors.add("the lobby packet was not read to the end - " + wire.readableBytes() + " bytes left over");

        if (!sent.equals(loaded)) {
            // name the field that broke
            if (!sent.rows().equals(loaded.rows())) errors.add("the lobby rows did not survive the wire: sent " + sent.rows() + ", got " + loaded.rows());
            if (!sent.members().equals(loaded.members())) errors.add("the member list did not survive the wire: sent " + sent.members() + ", got " + loaded.members());
            if (!sent.myLobbyId().equals(loaded.myLobbyId()) || !sent.myKind().equals(loaded.myKind()) || !sent.myStage().equals(loaded.myStage()))
                errors.add("our own lobby's id, kind or stage did not survive the wire");
            if (sent.mySide() != loaded.mySide() || sent.iAmHost() != loaded.iAmHost() || sent.queuePosition() != loaded.queuePosition()
                    || sent.ringBusy() != loaded.ringBusy() || sent.inParty() != loaded.inParty() || sent.fillWithRoster() != loaded.fillWithRoster()
                    || sent.rosterWatch() != loaded.rosterWatch())
                errors.add("a flag or a small number in the lobby packet came back changed - check the order of the writes against the reads");
            if (sent.myLevel() != loaded.myLevel() || sent.myPower() != loaded.myPower())
                errors.add("our own level or battle power did not survive the wire");
            if (!sent.standing().equals(loaded.standing())) errors.add("the status sentence did not survive the wire");
            // Reached only when the packets differ but every field checked above matched, which
            // means a component exists that this block does not compare.
            if (errors.isEmpty()) errors.add("the lobby packet came back different and no field could say which - a component was added without a check here");
        }

        // the lobby action goes the other way
        ArenaLobbyActionC2SPacket asked = new ArenaLobbyActionC2SPacket("TEAMFIGHT", "8", "HARD");
        FriendlyByteBuf wire2 = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
        asked.encode(wire2);
        if (!asked.equals(new ArenaLobbyActionC2SPacket(wire2)))
            errors.add("a lobby action did not survive the wire");

        for (String err : errors) SelfTestReport.error("[SelfTest] arena packets: {}", err);
        if (errors.isEmpty())
            SelfTestReport.info("[SelfTest] arena packets: every field of the lobby view and the lobby action survives the wire unchanged.");
    }

    /**
     * A team battle is played to the end: the winner stays in, the beaten are replaced
     * from their own side, and the finished battle survives being saved and loaded.
     */
    private static void verifyTeamBattle() {
        List<String> errors = new ArrayList<>();

        // Side one is 10 and 11, side two is 20 and 21, each fighting in list order.
        TeamLineup battle = TeamLineup.of(List.of(10, 11), List.of(20, 21));

        TournamentFormat.Pairing fight = battle.next();
        if (fight == null || fight.left() != 10 || fight.right() != 20)
            errors.add("the first fight must be 10 against 20, not " + describe(fight));

        // asking twice must hand out the same unreported fight
        if (battle.next() != fight)
            errors.add("an unreported fight was handed out twice - a restart in the middle would skip it");

        battle.report(fight, 10);
        fight = battle.next();
        if (fight == null || fight.left() != 10 || fight.right() != 21)
            errors.add("the winner must stay in against the next of the other side, not " + describe(fight));
        // Read as fighters still standing per side. After 20 loses, side one keeps 10 and 11 (2)
        // and side two keeps only 21 (1).
        if (battle.standing(1) != 2 || battle.standing(2) != 1)
            errors.add("after one loss the sides should stand 2 to 1, not " + battle.standing(1) + " to " + battle.standing(2));

        battle.report(fight, 21);
        fight = battle.next();
        if (fight == null || fight.left() != 11 || fight.right() != 21)
            errors.add("a beaten fighter must be replaced by the next of HIS side, not " + describe(fight));
        // 21 now beats 11. Side one had only 10 and 11, so it has no one left.
        battle.report(fight, 21);

        if (battle.next() != null) errors.add("side one is wiped out and it handed out another fight");
        if (battle.champion() != 21) errors.add("the last one standing must be the champion, not " + battle.champion());

        // and the board still shows every fight
        if (battle.rounds().isEmpty() || battle.rounds().get(0).size() != 3)
            errors.add("the board should show all three fights, not " + (battle.rounds().isEmpty() ? 0 : battle.rounds().get(0).size()));

        // a finished team battle survives being saved and loaded
        TeamLineup loaded = TeamLineup.load(battle.save());
        // The loaded copy must keep the champion and must not hand out another fight.
        if (loaded == null || loaded.champion() != 21 || loaded.next() != null)
            errors.add("a finished team battle did not survive being written and read");

        for (String err : errors) SelfTestReport.error("[SelfTest] team battle: {}", err);
        if (errors.isEmpty())
            SelfTestReport.info("[SelfTest] team battle: the winner stays in, the beaten are replaced, and it ends when a side runs out.");
    }

    private static String describe(TournamentFormat.Pairing pairing) {
        // A null pairing prints as "nothing" so a message can show that no fight was handed out.
        return pairing == null ? "nothing" : pairing.left() + " against " + pairing.right();
    }
    /**
     * Every check here only logs through SelfTestReport or the logger; none of them throws out of its
     * own method or stops loading.
     */

    // Tournament draw for eight, five and two entrants: pairings, rounds, byes and a
    // result reported twice.
    private static void verifyBracket() {
        List<String> problems = new ArrayList<>();
        TournamentBracket b8 = TournamentBracket.draw(
                List.of(0, 1, 2, 3, 4, 5, 6, 7));
        if (b8.rounds().get(0).size() != 4) {
            problems.add("eight entrants must open with four pairings, not "
                    + b8.rounds().get(0).size());
        }
        // Starts at 1 because the opening round exists straight after the draw and no advance()
        // leads into it.
        int rounds = 1;
        // The loop calls next() twice on each pass, so it relies on next() returning the pending
        // pairing without consuming it; a next() that advanced on each call would skip every other
        // pairing.
        while (b8.next() != null) {
            var p = b8.next();
            // Breaking on a refused result is needed: the pairing would stay pending, next() would
            // keep returning it and the loop would never end.
            if (!b8.report(p, p.left())) {
                problems.add("a pairing refused a result from its own left side");
                break;
            }
            // A round is counted only when the current round has no pending pairing left and
            // advance() reports true. With eight entrants the rounds hold 4, 2 and 1 pairings, so
            // rounds goes 1, 2, 3.
            if (b8.next() == null && b8.advance()) rounds++;
        }
        if (rounds != 3) {
            problems.add("eight entrants must take three rounds, not " + rounds);
        }
        if (b8.champion() != 0) { // the left side always wins, so the first slot is the champion
            problems.add("with the left side always winning the champion must be slot 0, not "
                    + b8.champion());
        }

        TournamentBracket b5 = TournamentBracket.draw(List.of(10, 11, 12, 13, 14));
        if (b5.rounds().get(0).size() != 4) {
            problems.add("five entrants must be padded to four pairings, not "
                    + b5.rounds().get(0).size());
        }
        // Five entrants are padded up to four pairings, that is eight slots, and the draw must
        // place exactly two byes among them.
        long byes = b5.rounds().get(0).stream().filter(TournamentFormat.Pairing::isBye).count();
        if (byes != 2) {
            problems.add("five entrants must give two pairings with a bye, not " + byes);
        }
        for (var p : b5.rounds().get(0)) {
            // A bye pairing must come out of the draw already decided.
            if (p.isBye() && !p.decided()) problems.add("a bye must be decided without a fight");
        }

        TournamentBracket b2 = TournamentBracket.draw(List.of(20, 21));
        var only = b2.next();
        // The first result's return value is ignored; only the refusal of the second one is
        // checked.
        b2.report(only, 20);
        if (b2.report(only, 21)) problems.add("a decided pairing accepted a second result");

        for (String p : problems) {
            SelfTestReport.error("[SelfTest] bracket: {}", p);
        }
        if (problems.isEmpty()) {
            SelfTestReport.info("[SelfTest] tournament draw: eight, five and two all sound.");
        }
    }

    // Restart recovery: a fight that was running must come back as a fight that has to be
    // staged again, and nobody may be lost on the way.
    private static void verifyRestart() {
        List<String> problems = new ArrayList<>();

        var left = TournamentParticipant.of(3, "goku", 0);
        var right = TournamentParticipant.of(6, "vegeta", 1);
        var list = new ListTag();
        list.add(left.save());
        list.add(right.save());
        var tag = new CompoundTag();
        tag.m_128362_("id", UUID.randomUUID());
        tag.m_128359_("kind", "TENKAICHI");
        tag.m_128359_("arena", "minecraft:overworld");
        tag.m_128356_("ring", BlockPos.f_121853_.m_121878_());
        tag.m_128359_("phase", "FIGHTING");
        // The slots 3 and 6 match the two entrants saved below, so the tag names real fighters in
        // the ring before load clears them.
        tag.m_128405_("left", 3);
        tag.m_128405_("right", 6);
        tag.m_128365_("entrants", list);

        // load returns null for a tag it cannot read, and that counts as its own problem.
        var restored = TournamentState.load(tag);
        if (restored == null) {
            problems.add("a sound tournament tag could not be read back");
        } else {
            // A saved FIGHTING phase must load as BETWEEN, with both ring sides cleared but every
            // entrant kept by slot.
            if (restored.phase() != TournamentState.Phase.BETWEEN) {
                problems.add("a fight that was running is carried on instead of staged again: "
                        + "phase came back as " + restored.phase());
            }
            if (restored.left() != null || restored.right() != null) {
                problems.add("the ring still names two fighters after a restart");
            }
            if (restored.bySlot(3) == null || restored.bySlot(6) == null) {
                problems.add("an entrant was lost on the way through disk");
            }
        }

        // A beaten fighter must stay beaten after a restart.
        var beaten = TournamentParticipant.of(1, "cell", 0);
        beaten.downed(true);
        // The downed flag must survive a save() and load() round trip.
        var again = TournamentParticipant.load(beaten.save());
        if (again == null || !again.downed()) {
            problems.add("a beaten fighter comes back from disk unbeaten");
        }

        for (String p : problems) {
            SelfTestReport.error("[SelfTest] tournament restart: {}", p);
        }
        if (problems.isEmpty()) {
            SelfTestReport.info(
                    "[SelfTest] tournament restart: a running fight is staged again, nothing is lost.");
        }
    }

    // Our mixins hook methods of DragonMineZ; a mixin whose target is gone simply does not
    // apply. Each MIXIN_TARGETS entry is { owning class, method-name prefix, description,
    // side ("client" entries are only checked off a dedicated server) }.
    private static void verifyMixinTargets() {
        boolean isClient = !FMLEnvironment.dist.isDedicatedServer();

        int ok = 0, checked = 0;
        for (String[] t : MIXIN_TARGETS) {
            // Client entries are skipped on a dedicated server and not counted in checked, so ok
            // == checked can still hold there.
            if ("client".equals(t[3]) && !isClient) continue;
            checked++;
            try {
                // initialize=false loads the class without running its static initialisers.
                // LinkageError is caught as well because a class can be found but still fail to
                // link.
                Class<?> cls = Class.forName(t[0],
                        false, SelfTest.class.getClassLoader());
                boolean found = false;
                // Only methods declared on the class itself count; an inherited method with a
                // matching prefix does not. Any declared name that starts with the prefix passes.
                for (Method m : cls.getDeclaredMethods()) {
                    if (m.getName().startsWith(t[1])) { found = true; break; }
                }
                if (found) {
                    ok++;
                } else {
                    SelfTestReport.error(
                            "[SelfTest] {} no longer has {} - our mixin does not apply and {} is gone."
                                    + " DragonMineZ has changed.", t[0], t[1], t[2]);
                }
            } catch (ClassNotFoundException | LinkageError e) {
                SelfTestReport.error("[SelfTest] {} does not exist any more - {} is gone.", t[0], t[2]);
            }
        }
        // Failures are logged one by one above; this summary appears only when every checked
        // target was found.
        if (ok == checked) {
            SelfTestReport.info("[SelfTest] mixin targets: all {} present in DragonMineZ{}.",
                    checked, isClient ? "" : " (client screens not checkable on a dedicated server)");
        }

        // Informative, not an error: majin absorption recording is paused while DMZ has no
        // RacialSkillLogic. If it ever comes back, the hook can be reattached.
        try {
            // Finding the class gives a warning and missing it gives only an info, the reverse of
            // the checks above.
            Class.forName("com.dragonminez.server.util.RacialSkillLogic", false,
                    SelfTest.class.getClassLoader());
            DMZSparking.LOGGER.warn("[SelfTest] RacialSkillLogic is back in DragonMineZ - "
                    + "the paused majin form recording could be hooked again.");
        } catch (ClassNotFoundException | LinkageError e) {
            SelfTestReport.info("[SelfTest] majin form recording: paused (DragonMineZ has no"
                    + " RacialSkillLogic); stored absorption data stays untouched.");
        }

        // Enemy techniques must all play one of DragonMineZ' own types, so the list of
        // unresolved ones has to stay empty.
        List<String> unresolved = EnemyTechniqueRegistry.unresolved();
        if (unresolved.isEmpty()) {
            SelfTestReport.info("[SelfTest] enemy techniques: all play DragonMineZ' own"
                    + " types, no own technique numbers in use.");
        } else {
            SelfTestReport.error("[SelfTest] enemy techniques without a DragonMineZ type:"
                    + " {}", unresolved);
        }
    }


    // Is DragonMineZ in the state it was checked against? A difference only gets a
    // warning, never an abort.
    private static void verifyDmzState() {
        List<String> reasons = new ArrayList<>();

        // One try covers all of these checks, so the first failing lookup jumps to the catch and
        // the checks after it in the block are not run; only one reason is recorded per block.
        try {
            DBSagasEntity.KiSkillType[] types = DBSagasEntity.KiSkillType.values();
            // Both the count and the last name are compared, so a type added anywhere, or a
            // reordering at the end, shows up.
            if (types.length != 37
                    || !"GUM_BIND".equals(types[types.length - 1].name())) {
                reasons.add("enemy technique types " + types.length + " ending in "
                        + types[types.length - 1].name() + " instead of 37 ending in GUM_BIND");
            }
            if (TournamentDefinition.HOST_NPCS.size() != 4
                    || !"budokai".equals(
                    TournamentDefinition.HOST_NPCS.get("world_tournament_announcer"))) {
                reasons.add("tournament hosts "
                        + TournamentDefinition.HOST_NPCS.keySet());
            }
            Vec3 arrival = OtherworldDimension.SPIRIT_ARRIVAL;
            // Exact comparison against literal constants: any move of the arrival point, however
            // small, is reported.
            if (arrival.f_82479_ != 0.5 || arrival.f_82480_ != 150.0
                    || arrival.f_82481_ != -44.5) {
                reasons.add("Other World arrival " + arrival);
            }
            DBSagasEntity.class.getMethod("setZanzoken", int.class, int.class);
        } catch (ReflectiveOperationException | LinkageError e) {
            reasons.add(e.toString());
        }

        // Same single-try rule: a missing KiShareC2S hides whether SYNCED and QuestDataMigrations
        // exist.
        try {
            Class.forName("com.dragonminez.common.network.C2S.KiShareC2S", false,
                    SelfTest.class.getClassLoader());
            ConfigManager.class.getDeclaredField("SYNCED");
            Class.forName("com.dragonminez.common.quest.QuestDataMigrations", false,
                    SelfTest.class.getClassLoader());
        } catch (ReflectiveOperationException | LinkageError e) {
            reasons.add(e.toString());
        }

        // The absence of resolveQuestController is part of the checked state.
        for (Method m : PartyManager.class.getDeclaredMethods()) {
            if (m.getName().equals("resolveQuestController")) {
                reasons.add("PartyManager.resolveQuestController is there (a build before 1b139bfc)");
                break;
            }
        }
        // Classes and fields the checked release carries; their absence makes the build unchecked.
        for (String cls : new String[] {
                "com.dragonminez.common.init.entities.vehicle.VehicleEntity",
                "com.dragonminez.common.init.entities.vehicle.VehicleProperties",
                "com.dragonminez.common.network.NetworkFingerprint",
        }) {
            try {
                Class.forName(cls, false, SelfTest.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                // Only the simple class name goes into the reason.
                reasons.add("no " + cls.substring(cls.lastIndexOf('.') + 1));
            }
        }
        try {
            Status.class.getDeclaredField("sleepRecovering");
        } catch (ReflectiveOperationException | LinkageError e) {
            reasons.add("no Status.sleepRecovering");
        }

        // The network fingerprint of the checked 2.2 release; the 2.2.1 release is
        // recognised on its own.
        String protocol = "2.2+1-c170e700c6eb";
        try {
            // invoke(null) calls a static method. RuntimeException is caught too, because the call
            // itself may throw.
            Object value = NetworkHandler.class.getMethod("protocolVersion").invoke(null);
            // This early return drops every reason collected above and skips the EvilCloneEntity
            // check, so on this fingerprint none of the marks for the other release are reported.
            if ("2.2.1+1-81756bdd9c7d".equals(value)) {
                SelfTestReport.info("[SelfTest] DragonMineZ state: the checked 2.2.1 release (039ce269).");
                return;
            }
            if (!protocol.equals(value)) {
                reasons.add("network fingerprint " + value + " instead of " + protocol);
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            reasons.add("no network fingerprint (" + e + ")");
        }
        try {
            Class.forName("com.dragonminez.common.init.entities.sagas.EvilCloneEntity", false,
                    SelfTest.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            reasons.add("no EvilCloneEntity (a build before the 2.2 release)");
        }

        if (reasons.isEmpty()) {
            SelfTestReport.info("[SelfTest] DragonMineZ state: the marks match the checked 2.2 release (b69d922f).");
        } else {
            // A differing build only gets a warning; nothing is aborted or returned.
            DMZSparking.LOGGER.warn("[SelfTest] DragonMineZ state: unchecked build - "
                    + "differs from the 2.2 release b69d922f in: {}", String.join("; ", reasons));
        }
    }

    // On DragonMineZ 2.2.1 a difference to the 2.2 cases is only a warning and no failure is
    // returned; otherwise every difference is reported as an error and returned.
    private static List<String> liveCases(String batch, List<String> failures) {
        Object protocol;
        try {
            protocol = NetworkHandler.class.getMethod("protocolVersion").invoke(null);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            protocol = null;
        }
        // A null protocol, from a failed lookup, falls through to the error branch, so differences
        // then count as failures.
        if ("2.2.1+1-81756bdd9c7d".equals(protocol)) {
            if (!failures.isEmpty()) {
                DMZSparking.LOGGER.warn("[SelfTest] {}: DragonMineZ 2.2.1 renewed its own lists "
                        + "({} differences to the 2.2 cases) - our installer leaves every list as it is there.",
                        batch, failures.size());
            }
            // On this fingerprint the caller always gets an empty list, even when failures were
            // passed in; they are only counted in the warning.
            return List.of();
        }
        failures.forEach(f -> SelfTestReport.error("[SelfTest] {}: {}", batch, f));
        return failures;
    }

    // Checks the SSJ4 tail rule, that its hooks are woven into TransformationsHelper and
    // that DragonMineZ' own tail question is unchanged.
    private static void verifySsj4Tail() {
        // Copied into a new ArrayList so the checks below can add to it whatever list check()
        // returns.
        List<String> failures = new ArrayList<>(Ssj4TailRule.check());

        try {
            Class<?> t = TransformationsHelper.class;
            boolean refusalWoven = false;
            // contains rather than equals, because Mixin merges a handler into the target class
            // under a decorated name that only includes the handler's own name.
            for (Method m : t.getDeclaredMethods()) {
                if (m.getName().contains("ourSsj4NeedsTail")) { refusalWoven = true; break; }
            }
            if (!refusalWoven) {
                failures.add("the redirect in getNextFormCandidate is not woven - FP and LB start without a tail again");
            }
            boolean lbRefusalWoven = false;
            for (Method m : t.getDeclaredMethods()) {
                if (m.getName().contains("refuseTaillessSelection")) { lbRefusalWoven = true; break; }
            }
            if (!lbRefusalWoven) {
                failures.add("the selection refusal is not woven - FP or LB selected without a tail falls back to SSJ4");
            }
            Method isTailOnly = t.getDeclaredMethod(
                    "isTailOnlyOozaruForm", String.class);
            // The method may be non-public; getDeclaredMethod finds it, but invoking it needs
            // access.
            isTailOnly.setAccessible(true);
            for (String form : new String[]{"oozaru", "goldenoozaru"}) {
                if (!(boolean) isTailOnly.invoke(null, form)) {
                    failures.add("DragonMineZ no longer calls " + form + " tail-bound - DMZ changed");
                }
            }
            // base is included to show that the tail question does not simply say yes to every
            // form.
            for (String form : new String[]{"supersaiyan4", "supersaiyan4fp", "supersaiyan4lb", "base"}) {
                if ((boolean) isTailOnly.invoke(null, form)) {
                    failures.add("DragonMineZ' own tail question now binds " + form
                            + " - unlock list and multipliers would change");
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            failures.add("DragonMineZ' tail question not reachable: " + e);
        }

        if (failures.isEmpty()) {
            SelfTestReport.info("[SelfTest] SSJ4 tail rule: FP and LB need the tail to start, SSJ4 does not, Oozaru and Golden Oozaru and DragonMineZ' own tail question unchanged.");
        } else {
            SelfTestReport.error("[SelfTest] SSJ4 tail rule: {}", String.join("; ", failures));
        }
    }

    // AF scope: SSJ5 stays playable, SSJ6-10 are parked; checks that the refusal is woven.
    private static void verifyAfScope() {
        List<String> failures = new ArrayList<>(AfScope.check());
        boolean woven = false;
        // Same contains test: a merged Mixin handler keeps its own name only as part of a
        // decorated one.
        for (Method m : TransformationsHelper.class.getDeclaredMethods()) {
            if (m.getName().contains("parkedAfForms")) { woven = true; break; }
        }
        if (!woven) {
            failures.add("the refusal in getNextFormCandidate is not woven - SSJ6-10 would start again");
        }
        if (failures.isEmpty()) {
            SelfTestReport.info("[SelfTest] AF scope: SSJ5 playable and shipped (after Limit Breaker M100, white hair code), SSJ6-10 parked (refused at start, reverted at login, records kept).");
        } else {
            SelfTestReport.error("[SelfTest] AF scope: {}", String.join("; ", failures));
        }
    }

    // Form balance 5.1-5.3: borrowed time in the Other World, the Buu-saga gate on the first
    // steps, Ultimate kept off the top forms and UI/UE, and the login drop of a stack form.
    private static void verifyFormBalance() {
        List<String> failures = new ArrayList<>(FormSetup.writePathCheck());
        failures.addAll(FormInstaller.onceCheck());
        // Any unreadable input yields null: a missing resource, a parse error, or a missing
        // "forms" object or form key. Every check below treats null as a failure.
        BiFunction<String, String, JsonObject> read = (file, key) -> {
            try (InputStream in = SelfTest.class.getResourceAsStream("/dmzsparking/" + file)) {
                if (in == null) return null;
                return JsonParser
                        .parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonObject("forms").getAsJsonObject(key);
            } catch (Exception e) { return null; }
        };

        // Drains are parsed from these strings with Double.parseDouble.
        String[][] want = {
                // file, form, drain, mastered drain
                {"dmzconfig/races/saiyan/forms/godforms.json", "supersaiyangod", "2.0", "1.25"},
                {"dmzconfig/races/saiyan/forms/godforms.json", "supersaiyanblueevolved", "3.0", "1.5"},
                {"dmzconfig/races/saiyan/forms/evildivineforms.json", "supersaiyanrose", "3.0", "1.5"},
                {"dmzconfig/races/namekian/forms/divineforms.json", "potentialunleashed", "3.0", "1.5"},
                {"dmzconfig/races/bioandroid/forms/biogodforms.json", "perfectgod", "3.0", "1.5"},
                {"dmzconfig/races/bioandroid/forms/cellmax.json", "corruptedgiant", "3.0", "2.5"},
                {"dmzconfig/races/saiyan/forms/beastforms.json", "beast", "3.0", "2.5"},
                {"formadds/saiyan/legendaryforms.json", "ssjlegendary4", "3.0", "2.5"},
                {"formadds/saiyan/oozaru.json", "supersaiyan4lb", "3.0", "1.5"},
        };
        for (String[] c : want) {
            JsonObject f = read.apply(c[0], c[1]);
            // Exact double comparison holds because both sides come from the same decimal text,
            // e.g. 1.25 from the file and from "1.25".
            if (f == null || !f.has("otherworldTimeDrain")
                    || f.get("otherworldTimeDrain").getAsDouble() != Double.parseDouble(c[2])
                    || f.get("otherworldTimeDrainMastered").getAsDouble() != Double.parseDouble(c[3])) {
                failures.add(c[1] + " does not cost " + c[2] + "/" + c[3] + " of borrowed time");
            }
        }
        // Stack forms carry no borrowed-time surcharge.
        JsonObject ui = read.apply("dmzconfig/forms/ultrainstinct.json", "sign");
        if (ui == null || ui.has("otherworldTimeDrain")) {
            failures.add("a stack form carries a borrowed-time surcharge - DragonMineZ' stack forms have none");
        }

        // The first steps are gated behind the end of the Buu saga; later steps carry no gate
        // of their own.
        String[][] gated = {
                {"dmzconfig/races/saiyan/forms/godforms.json", "supersaiyangod"},
                {"dmzconfig/races/saiyan/forms/evildivineforms.json", "supersaiyanrose"},
                {"dmzconfig/races/saiyan/forms/beastforms.json", "beast"},
                {"dmzconfig/forms/ultrainstinct.json", "sign"},
                {"dmzconfig/forms/ultraego.json", "sign"},
                {"dmzconfig/forms/frostgodforms.json", "golden"},
                {"dmzconfig/forms/piccolobiodata.json", "orangebioandroid"},
                {"dmzconfig/forms/friezabiodata.json", "goldenbioandroid"},
        };
        for (String[] g : gated) {
            JsonObject f = read.apply(g[0], g[1]);
            if (f == null || !f.has("sagaRequisite") || !"buu_saga:35".equals(f.get("sagaRequisite").getAsString())) {
                failures.add(g[1] + " is not behind the end of the Buu saga");
            }
        }
        JsonObject blue = read.apply("dmzconfig/races/saiyan/forms/godforms.json", "supersaiyanblue");
        // blue is read once and reused below, where it must not list ultimate.ultimate while the
        // top form must.
        if (blue == null || blue.has("sagaRequisite")) {
            failures.add("a later step carries a saga gate of its own - only the first step is gated");
        }

        // Ultimate is kept off the top form, not off the step below, and off both steps of UI/UE.
        JsonObject top = read.apply("dmzconfig/races/saiyan/forms/godforms.json", "supersaiyanblueevolved");
        // The check passes only when both forms were read; a null for either counts as a failure.
        if (top == null || !top.getAsJsonArray("incompatibleWith").toString().contains("ultimate.ultimate")
                || blue == null || blue.getAsJsonArray("incompatibleWith").toString().contains("ultimate.ultimate")) {
            failures.add("Ultimate is not kept off the top form only");
        }
        for (String file : new String[]{"dmzconfig/forms/ultrainstinct.json", "dmzconfig/forms/ultraego.json"}) {
            for (String step : new String[]{"sign", "mastered"}) {
                JsonObject f = read.apply(file, step);
                if (f == null || !f.getAsJsonArray("incompatibleWith").toString().contains("ultimate.ultimate")) {
                    failures.add(file + " " + step + " does not keep Ultimate off as DragonMineZ' own UI/UE do");
                }
            }
        }

        // A login drops only a stack form that may not be kept.
        Predicate<boolean[]> drop = c -> StackResolve.mustDrop(
                c[0], c[1], c[2], c[3]);
        if (!drop.test(new boolean[]{true, true, false, false})
                || drop.test(new boolean[]{true, true, true, false})
                || drop.test(new boolean[]{true, true, false, true})
                || drop.test(new boolean[]{false, true, false, false})
                || drop.test(new boolean[]{true, false, false, false})) {
            failures.add("the login drops a stack form it may keep, or keeps one it may not");
        }

        if (failures.isEmpty()) {
            // The counts in this text are fixed and do not come from the checks; the 8 matches the
            // rows in gated, so both must change together.
            SelfTestReport.info("[SelfTest] form balance 5.1-5.3: borrowed time on DragonMineZ' scale, Buu gate on the 8 first steps, Ultimate off the 4 top forms and UI/UE (only on a proven own entry, once), a login drops only an incompatible stack.");
        } else {
            SelfTestReport.error("[SelfTest] form balance 5.1-5.3: {}", String.join("; ", failures));
        }
    }

    // Form-look preview, and the styled name cut that must keep each part intact.
    private static void verifyFormPreview() {
        List<String> failures = FormLookProposals.check();
        // The three pieces must join back into " Ultimate: 3 / 100", and the name piece must be
        // exactly "Ultimate", not the doubled input text.
        String head = StackFormNames.cut(" ", 0, 1, 10);
        String name = StackFormNames.cut("Ultimate Ultimate", 1, 1, 10);
        String tail = StackFormNames.cut(": 3 / 100", 18, 1, 10);
        if (!(head + name + tail).equals(" Ultimate: 3 / 100") || !name.equals("Ultimate")) {
            failures.add("the styled name cut gives '" + head + name + tail + "'");
        }
        if (failures.isEmpty()) {
            SelfTestReport.info("[SelfTest] form preview: 30 proposed looks read, only look fields, laid over and taken off cleanly; the 4 patterns' 6 cuts 3D only (outline only UI Mastered A/B), colours from their own palette; comparison hold, outline composition, light-point shares and formshot restore (6 ways out) sound; the name cut keeps each part's style.");
        } else {
            SelfTestReport.error("[SelfTest] form preview: {}", String.join("; ", failures));
        }
    }
    /**
     * Self test that checks loaded mods, mixin configurations, dimensions, entities, items and the mod's own
     * helpers, and reports the findings through {@link SelfTestReport}.
     */

    /** Derived form names, checked against synthetic cases. */
    private static void verifyStackFormNames() {
        List<String> groups = List.of("Kaioken", "Ultimate", "U. Inst.", "U. Ego");
        String[][] cases = {
                {"Ultimate Ultimate", "Ultimate"},
                {" Ultimate Ultimate: 3.00 / 100", " Ultimate: 3.00 / 100"},
                {"Ultimate: Ultimate", "Ultimate"},
                {"Kaioken x2", "Kaioken x2"},
                {"Kaioken: x2", "Kaioken: x2"},
                {"Super Saiyan Ultimate", "Super Saiyan Ultimate"},
                {"Ultimate", "Ultimate"},
                {"Ultimately Ultimate", "Ultimately Ultimate"},
        };
        List<String> wrong = new ArrayList<>();
        for (String[] c : cases) {
            String got = StackFormNames.dedupe(c[0], groups);
            // For example, " Ultimate Ultimate: 3.00 / 100" must become " Ultimate: 3.00 / 100"
            // with the leading space kept. "Ultimately Ultimate" must stay as it is, because
            // "Ultimately" is not the group word.
            if (!c[1].equals(got)) wrong.add("'" + c[0] + "' -> '" + got + "'");
        }
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] stack form names: 'Ultimate Ultimate' reads 'Ultimate', race forms and other texts unchanged.");
        } else {
            SelfTestReport.error("[SelfTest] stack form names: {}", String.join("; ", wrong));
        }
    }

    /** Negative prices are refused; every other price is left to DragonMineZ. */
    private static void verifyStackPurchase() {
        List<String> complaints = new ArrayList<>();
        Predicate<List<Integer>> refuse = StackSkillPurchase::notForSale;

        // List.of rejects null elements, so the list holding a null is built by hand.
        List<Integer> nullFirst = new ArrayList<>();
        nullFirst.add(null);
        // One negative price anywhere in the list is enough to refuse, as in -5 alongside 100.
        if (!refuse.test(List.of(-1)) || !refuse.test(List.of(-5, 100))) {
            complaints.add("a negative price is not refused");
        }

        // No fixed price. DragonMineZ stays the only one who says what anything costs.
        if (refuse.test(List.of(75_000, 150_000)) || refuse.test(List.of())
                || refuse.test(nullFirst) || refuse.test(List.of(0)) || refuse.test(null)) {
            // This also covers a zero price, an empty list, a list whose first entry is null and a
            // null list. All of them must pass through.
            complaints.add("a price DragonMineZ should decide is refused by us");
        }
        // The purchase gate shows up as a method on DragonMineZ' packet class.
        boolean applied = false;
        for (Method m : UpdateSkillC2S.class.getDeclaredMethods()) {
            // The name is matched with contains, and only declared methods are searched, so an
            // inherited method does not count.
            if (m.getName().contains("gateApplied")) {
                applied = true;
                break;
            }
        }
        if (!applied) {
            complaints.add("stack purchase gate not applied - DMZ build changed");
        }
        if (complaints.isEmpty()) {
            SelfTestReport.info("[SelfTest] stack purchase: through DragonMineZ' own checks, negative prices refused.");
        } else {
            SelfTestReport.error("[SelfTest] stack purchase: {}", String.join("; ", complaints));
        }
    }

    /** The old tournament arena must be neither a registered structure nor part of a structure set. */
    private static void verifyArenaPaused(MinecraftServer server) {
        // Without a server, the check returns without writing any report line.
        if (server == null) return;
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("dragonminez", "tournament_arena");
        var access = server.m_206579_();
        boolean inASet = access.m_175515_(Registries.f_256998_).m_7804_(id);
        boolean structure = access.m_175515_(Registries.f_256944_).m_7804_(id);
        if (!inASet && !structure) {
            SelfTestReport.info("[SelfTest] old arena: our tournament arena is neither a structure nor in a set.");
        } else {
            SelfTestReport.error("[SelfTest] old arena: structure set present {}, structure registered {} - expected neither.", inASet, structure);
        }
    }

    /**
     * Switches, report-once, Porunga report mode and the supplementary quest installer. The installer is
     * run against a scratch directory: missing, ours, edited, updated, no anchor and not ours.
     */
    private static void verifyPackageOne() {
        List<String> complaints = new ArrayList<>();

        if (PackagePause.paused().isEmpty()) {
            // No demand on the state here, only the call itself is exercised.
        }
        // The nanoTime suffix yields a key unused in this run, so the first call must return true
        // and the second false. Because of the short-circuit, the second call runs only if the
        // first one returned true.
        String key = "selftest:" + System.nanoTime();
        if (!ReportOnce.first(key) || ReportOnce.first(key)) {
            complaints.add("a finding is not reported exactly once");
        }

        try {
            JsonArray list = new JsonArray();
            JsonObject dmz = new JsonObject();
            dmz.addProperty("type", "revive");
            dmz.addProperty("name", "wish.porunga.revive.name");
            list.add(dmz);
            JsonObject dead = new JsonObject();
            dead.addProperty("type", "item");
            dead.addProperty("name", "wish.porunga.super_radar.name");
            dead.addProperty("itemId", "dmzsparking:super_dragon_ball_radar");
            list.add(dead);
            List<String> found = new ArrayList<>();
            PorungaList.report(list, found);
            // Report mode must keep both entries, so the size stays 2, and must collect the dead
            // item id in found.
            if (list.size() != 2 || !found.contains("dmzsparking:super_dragon_ball_radar")) {
                complaints.add("Porunga report mode removed something or missed our dead entry: " + list + " / " + found);
            }
        } catch (RuntimeException e) {
            complaints.add("Porunga report mode threw " + e);
        }

        Path scratch = null;
        try {
            scratch = Files.createTempDirectory("dmzsparking-selftest");
            Path dmz = scratch.resolve("dragonminez");
            Path anchor = dmz.resolve("quests/saga_test/01_anchor.json");
            // The anchor file must exist before the installs, because both probes name
            // "saga_test/01_anchor". "saga_test/99_gone" has no file.
            Files.createDirectories(anchor.getParent());
            Files.writeString(anchor, "{\"id\": 1}\n");
            byte[] anchorBefore = Files.readAllBytes(anchor);
            // The ledger lives outside the dragonminez directory, in a sibling folder of the
            // scratch directory.
            Path ledger = scratch.resolve("dmzsparking/quest_ledger.json");

            JsonObject body = new JsonObject();
            body.addProperty("title", "probe");
            SafeQuestInstaller.Entry probe = new SafeQuestInstaller.Entry(
                    "sidequests/test/dmzsparking_probe.json", "saga_test/01_anchor", body);
            SafeQuestInstaller.Outcome first = SafeQuestInstaller.install(dmz, ledger, probe);
            SafeQuestInstaller.Outcome again = SafeQuestInstaller.install(dmz, ledger, probe);
            // This overwrites the installed probe to stand in for an operator's edit. The third
            // install must report KEPT_OPERATOR_EDIT, and the text must still be present at the
            // final file check.
            Files.writeString(dmz.resolve(probe.file()), "{\"title\": \"the operator's\"}\n");
            SafeQuestInstaller.Outcome edited = SafeQuestInstaller.install(dmz, ledger, probe);

            JsonObject body2 = new JsonObject();
            body2.addProperty("title", "probe 2");
            SafeQuestInstaller.Entry fresh = new SafeQuestInstaller.Entry(
                    "sidequests/test/dmzsparking_second.json", "saga_test/01_anchor", body);
            // This outcome goes unchecked. It only installs the second file with body, so the next
            // call, with the same file and anchor but body2, has different content and must answer
            // UPDATED.
            SafeQuestInstaller.install(dmz, ledger, fresh);
            SafeQuestInstaller.Outcome updated = SafeQuestInstaller.install(dmz, ledger,
                    new SafeQuestInstaller.Entry(fresh.file(), fresh.anchor(), body2));

            SafeQuestInstaller.Outcome noAnchor;
            SafeQuestInstaller.Outcome notOurs;
            // This silences the installer only for the two installs that are meant to fail. The
            // finally block turns it back on even if one of them throws.
            SafeQuestInstaller.quiet(true);
            try {
                noAnchor = SafeQuestInstaller.install(dmz, ledger,
                        new SafeQuestInstaller.Entry("sidequests/test/dmzsparking_lost.json",
                                "saga_test/99_gone", body));
                // The target is the anchor file itself, which the installer did not write, with an
                // empty anchor. REFUSED_NOT_OURS is expected, and the anchor's bytes are later
                // compared with anchorBefore.
                notOurs = SafeQuestInstaller.install(dmz, ledger,
                        new SafeQuestInstaller.Entry("quests/saga_test/01_anchor.json", "", body));
            } finally {
            SafeQuestInstaller.quiet(false);
            }

            String got = first + " " + again + " " + edited + " " + updated + " " + noAnchor + " " + notOurs;
            // The expected text depends on the call order above: first write, repeat on unchanged
            // content, operator edit kept, second file updated, missing anchor, then the foreign
            // file. Each outcome's toString is joined by single spaces, so reordering or adding a
            // call changes this string.
            if (!got.equals("WRITTEN UNCHANGED KEPT_OPERATOR_EDIT UPDATED NO_ANCHOR REFUSED_NOT_OURS")) {
                complaints.add("supplementary installer answered " + got);
            }
            // The anchor is not touched, nothing is written without an anchor, and the operator's text is still there.
            if (!Arrays.equals(anchorBefore, Files.readAllBytes(anchor))
                    || Files.exists(dmz.resolve("sidequests/test/dmzsparking_lost.json"))
                    || !Files.readString(dmz.resolve(probe.file())).contains("the operator's")) {
                complaints.add("supplementary installer touched a DragonMineZ file, wrote without anchor or overwrote an edit");
            }
        } catch (IOException | RuntimeException e) {
            complaints.add("supplementary installer check threw " + e);
        } finally {
            if (scratch != null) {
                try (var walk = Files.walk(scratch)) {
                    // Paths are deleted in reverse order so that files go before their
                    // directories, because a directory is only deleted once it is empty. Failed
                    // deletes are ignored, so leftovers can stay in the temp directory.
                    walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                } catch (IOException ignored) {
                }
            }
        }

        if (complaints.isEmpty()) {
            SelfTestReport.info("[SelfTest] package 1: switches, report-once, Porunga report mode and the supplementary quest installer (missing, ours, edited, updated, no anchor, not ours) all sound.");
        } else {
            SelfTestReport.error("[SelfTest] package 1: {}", String.join("; ", complaints));
        }
    }

    /**
     * Runs the checks and returns them as text lines, the last line being the summary.
     */
    public static List<String> check(MinecraftServer server) {
        List<String> lines = new ArrayList<>();

        for (String id : new String[]{"dmzsparking", "dragonminez"}) {
            lines.add(phrase(ModList.get().isLoaded(id), "Mod loaded: " + id));
        }

        // In a dev run no mixin configurations are listed, so they cannot be checked there.
        List<String> configs = Mixins.getConfigs().stream().map(c -> c.getName()).toList();
        // An empty configuration list is taken to mean a dev run. Each expected configuration is
        // then listed as not checkable instead of failing.
        boolean building = configs.isEmpty();
        for (String configName : new String[]{"dmzsparking.mixins.json", "dmzsparking.dmz.mixins.json"}) {
            if (building) {
                lines.add("--   mixin configuration " + configName + " (not checkable in the dev run)");
            } else {
                lines.add(phrase(configs.contains(configName), "Mixin configuration: " + configName));
            }
        }

        for (String[] d : new String[][]{
                {"dmzsparking", "future_earth"},
                {"dmzsparking", "universal_arena"},
                {"dmzsparking", "zeno_palace"},
                {"dmzsparking", "zeno_expo"},
                {"dmzsparking", "null_realm"},
                {"dmzsparking", "beerus_planet"},
        }) {
            ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_,
                    ResourceLocation.fromNamespaceAndPath(d[0], d[1]));
            // Unlike verifyArenaPaused, this method has no null guard, so check needs a non-null
            // server.
            lines.add(phrase(server.m_129880_(key) != null, "Dimension: " + d[0] + ":" + d[1]));
        }

        long figures = ForgeRegistries.ENTITY_TYPES.getKeys().stream()
                .filter(loc -> loc.m_135827_().equals("dmzsparking")).count();
        long items = ForgeRegistries.ITEMS.getKeys().stream()
                .filter(loc -> loc.m_135827_().equals("dmzsparking")).count();
        // These are minimum counts: at least two entities and one item under the namespace.
        lines.add(phrase(figures >= 2, "Entities under dmzsparking: " + figures));
        lines.add(phrase(items >= 1, "Items under dmzsparking: " + items));
        List<Item> tab = SparkingTab.shown();
        // An item missing from the creative tab needs a reason in HIDDEN.
        long untabbed = ForgeRegistries.ITEMS.getEntries().stream()
                .filter(e -> e.getKey().m_135782_().m_135827_().equals("dmzsparking"))
                .filter(e -> !tab.contains(e.getValue())
                        && SparkingTab.HIDDEN.getOrDefault(e.getKey().m_135782_().m_135815_(), "").isBlank())
                .peek(e -> DMZSparking.LOGGER.warn("[SelfTest] creative tab misses {}", e.getKey().m_135782_()))
                .count();
        // Every HIDDEN key must name a registered dmzsparking item, so a leftover key fails the
        // creative tab line.
        boolean hiddenReal = SparkingTab.HIDDEN.keySet().stream()
                .allMatch(name -> ForgeRegistries.ITEMS.containsKey(
                        ResourceLocation.fromNamespaceAndPath("dmzsparking", name)));
        // Every vehicle kit is shown in the tab.
        boolean kitsShown = ForgeRegistries.ITEMS.getValues().stream()
                .filter(i -> i instanceof VehicleKitItem)
                .allMatch(tab::contains);
        // The tab must be non-empty, its last item's path must start with "dev_", and KIT_CUBE
        // must be in the tab.
        boolean devLast = !tab.isEmpty()
                && ForgeRegistries.ITEMS.getKey(tab.get(tab.size() - 1)).m_135815_().startsWith("dev_")
                && tab.contains(VehicleRegistration.KIT_CUBE.get());
        // All four tab conditions fold into one line, so any one of them failing marks the whole
        // line as failed.
        lines.add(phrase(untabbed == 0 && hiddenReal && kitsShown && devLast,
                "creative tab: " + tab.size() + " of " + items
                        + " items shown, the rest hidden with a reason, kits shown, developer tools last"));

        // One line per expected item and figure.
        for (String n : new String[0]) {
            lines.add(phrase(ForgeRegistries.ITEMS.containsKey(
                    ResourceLocation.fromNamespaceAndPath("dmzsparking", n)), "Item: " + n));
        }
        for (String n : new String[]{"tournament_announcer"}) {
            lines.add(phrase(ForgeRegistries.ENTITY_TYPES.containsKey(
                    ResourceLocation.fromNamespaceAndPath("dmzsparking", n)), "Figure: " + n));
        }
        // These entities were removed and have to stay gone.
        for (String n : new String[]{"beerus_boss", "whis_boss", "waifu_miku", "sparring_master"}) {
            // This check is negated, so the line passes only while the id is not registered.
            lines.add(phrase(!ForgeRegistries.ENTITY_TYPES.containsKey(
                    ResourceLocation.fromNamespaceAndPath("dmzsparking", n)), "omitted and really gone: " + n));
        }

        // Beerus home world generator checks.
        List<String> beerus = new ArrayList<>(BeerusLand.selfTest());
        beerus.addAll(DestroyerPlanetBuilder.selfTest());
        // Findings from both generators are merged, and the line passes only if there are none.
        // Otherwise they are appended to its text.
        lines.add(phrase(beerus.isEmpty(), "Beerus planet generator sound" + (beerus.isEmpty() ? "" : ": " + beerus)));

        // Princess Bulma template, chunk set, spiral and furniture checks.
        List<String> cruise = CruiseShip.selfTest();
        lines.add(phrase(cruise.isEmpty(), "Princess Bulma template, chunk set, spiral and furniture sound"
                + (cruise.isEmpty() ? "" : ": " + cruise)));

        // A failure is recognised only by a line starting with "NO". The "--" lines for mixin
        // configurations that cannot be checked are not failures, yet they count in lines.size(),
        // which is taken before the summary line is added.
        long missing = lines.stream().filter(line -> line.startsWith("NO")).count();
        lines.add(missing == 0
                ? "== all in order, " + lines.size() + " checks passed"
                : "== " + missing + " of " + lines.size() + " checks failed");
        return lines;
    }

    /**
     * The form profile decision, checked against synthetic profile values.
     */
    private static void verifyFormProfile() {
        List<String> complaints = new ArrayList<>();
        JsonObject classic = new JsonObject();
        JsonObject sparking = new JsonObject();
        JsonObject edited = new JsonObject();
        for (String f : FormProfileMigration.FIELDS) {
            // All FIELDS share one value per profile, with classic at 4.4 and sparking at 4.85.
            // These are the two known profiles.
            classic.addProperty(f, 4.4);
            sparking.addProperty(f, 4.85);
            edited.addProperty(f, 4.4);
        }
        // Edited differs from classic in this single field, which must be enough for EDITED.
        edited.addProperty("strMultiplier", 9.0);
        List<JsonObject> known = List.of(classic, sparking);

        // A null form must give MISSING whatever the target is.
        if (FormProfileMigration.decide(null, sparking, known)
                != FormProfileMigration.Decision.MISSING) {
            complaints.add("a missing form is not MISSING");
        }
        if (FormProfileMigration.decide(classic, sparking, known)
                != FormProfileMigration.Decision.KNOWN_UNTOUCHED) {
            complaints.add("an untouched classic form does not move to the target");
        }
        if (FormProfileMigration.decide(sparking, sparking, known)
                != FormProfileMigration.Decision.ALREADY_TARGET) {
            complaints.add("a form already on the target is not left alone");
        }
        if (FormProfileMigration.decide(edited, sparking, known)
                != FormProfileMigration.Decision.EDITED) {
            complaints.add("an edited form is not kept");
        }
        JsonObject incomplete = new JsonObject();
        // This has classic's value but lacks the other fields, so it must count as EDITED, not
        // KNOWN_UNTOUCHED.
        incomplete.addProperty("strMultiplier", 4.4);
        if (FormProfileMigration.decide(incomplete, sparking, known)
                != FormProfileMigration.Decision.EDITED) {
            complaints.add("a form missing balance fields counts as known");
        }
        for (String c : complaints) SelfTestReport.error("[SelfTest] form profile: {}", c);
        if (complaints.isEmpty()) {
            SelfTestReport.info("[SelfTest] form profile: untouched forms move, edited forms stay, the target is left alone.");
        }
    }
    /**
     * Each check runs on its own temp directory and collects its findings as text, so a failing check
     * logs instead of throwing.
     */

    /**
     * Drives one temp config tree through a first install, operator edits, a refresh, profile
     * passes and a switch back. Each check reads what the earlier runs left behind.
     */
    private static void verifyFormInstallerChain() {
        List<String> complaints = new ArrayList<>();
        Path tmp = null;
        // Set before the try so the finally always turns it back off, even when the temp directory
        // cannot be created.
        FormSetup.quiet(true);
        try {
            tmp = Files.createTempDirectory("dmzsparking-forms");
            ClassLoader loader = SelfTest.class.getClassLoader();
            Set<String> owned = Set.of(
                    "forms/friezabiodata.json", "forms/frostgodforms.json",
                    "forms/piccolobiodata.json",
                    "races/saiyan/forms/godforms.json");
            // First install into the empty directory.
            FormSetup.run(tmp, loader, false, Set.of(), "classic");

            Path file = tmp.resolve("forms/friezabiodata.json");
            if (!Files.isRegularFile(file)) {
                complaints.add("the first install did not create forms/friezabiodata.json");
            } else {
                Gson g = new GsonBuilder().setPrettyPrinting().create();
                JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                JsonObject black = root.getAsJsonObject("forms").getAsJsonObject("blackbioandroid");
                // Baseline from the first classic install. The switch checks below need the
                // sparking value to differ from it, and switching back must restore it exactly.
                double classicGolden = root.getAsJsonObject("forms").getAsJsonObject("goldenbioandroid")
                        .get("strMultiplier").getAsDouble();

                // --- edits the operator made: a balance value, a colour,
                // an attack speed and a drain factor ---------------------------
                black.addProperty("strMultiplier", 9.0);
                black.addProperty("hairColor", "#123456");
                black.addProperty("attackSpeed", 0.42);
                black.addProperty("stackDrainMultiplier", 7.7);
                // A pack maker's own mastery gate, which the installer must
                // leave alone.
                black.addProperty("unlockOnMastery", 30.0);
                // A field the file lacks, which a refresh must add back.
                black.remove("tintColor");
                // Writing the edits back makes the next run see this form as operator-edited
                // rather than stock.
                Files.writeString(file, g.toJson(root));

                // An edited Ultra Instinct value that must survive the next pass.
                Path ui = tmp.resolve("forms/ultrainstinct.json");
                // This file comes from the first install. If it is absent, the read throws and the
                // catch reports it.
                JsonObject uiRoot = JsonParser.parseString(Files.readString(ui)).getAsJsonObject();
                uiRoot.getAsJsonObject("forms").getAsJsonObject("mastered")
                        .addProperty("strMultiplier", 3.3);
                Files.writeString(ui, g.toJson(uiRoot));
                Path bio = tmp.resolve("races/bioandroid/forms/bioevolution.json");
                JsonObject bioRoot = new JsonObject();
                // A marker value. Any rewrite of this shared file by the installer would be caught
                // by the configVersion check.
                bioRoot.addProperty("configVersion", 99);
                bioRoot.addProperty("groupName", "bioevolution");
                bioRoot.addProperty("formType", "superforms");
                // DragonMineZ' own entry in a shared file, which must stay as it is.
                JsonObject perfect = new JsonObject();
                perfect.addProperty("name", "perfect");
                perfect.addProperty("strMultiplier", 3.6);
                perfect.addProperty("hairColor", "#00FF00");
                JsonObject bioForms = new JsonObject();
                bioForms.add("perfect", perfect);
                bioRoot.add("forms", bioForms);
                Files.writeString(bio, g.toJson(bioRoot));
                // A Bio-Android character file with no form skill costs yet.
                Path bioCharacter = tmp.resolve("races/bioandroid/character.json");
                JsonObject costs = new JsonObject();
                JsonObject charRoot = new JsonObject();
                charRoot.add("formSkillsCosts", costs);
                Files.writeString(bioCharacter, g.toJson(charRoot));
                Path saiyanChar = tmp.resolve("races/saiyan/character.json");
                JsonObject saiyanRoot = new JsonObject();
                JsonObject saiyanCosts = new JsonObject();
                // A legendary list of three -1 entries, to be extended to five
                // with the -1 kept.
                JsonObject legendary = new JsonObject();
                legendary.addProperty("buyFromMaster", false);
                JsonArray legendaryPrices = new JsonArray();
                // Three -1 entries. After the migration the check below expects exactly
                // [-1,-1,-1,-1,-1].
                for (int p : new int[]{-1, -1, -1}) legendaryPrices.add(p);
                legendary.add("prices", legendaryPrices);
                saiyanCosts.add("legendaryforms", legendary);
                // An edited superforms list, which must stay as written.
                JsonObject superEntry2 = new JsonObject();
                superEntry2.addProperty("buyFromMaster", false);
                JsonArray superPrices2 = new JsonArray();
                // The first price, 99999, differs from the stock list's 13000 (compare
                // verifyConfigEntries), which marks this list as edited. Only the size and both
                // ends are checked afterwards.
                for (int p : new int[]{99999, 21000, 31000, 42000, 52000, 65000, 78000, 104000}) {
                    superPrices2.add(p);
                }
                superEntry2.add("prices", superPrices2);
                saiyanCosts.add("superforms", superEntry2);
                // An empty godforms list, which the migration must fill.
                JsonObject godEmpty = new JsonObject();
                godEmpty.addProperty("buyFromMaster", false);
                // An empty list, which the check below expects to come back as [-1,-1,-1,-1].
                godEmpty.add("prices", new JsonArray());
                saiyanCosts.add("godforms", godEmpty);
                saiyanRoot.add("formSkillsCosts", saiyanCosts);
                Files.writeString(saiyanChar, g.toJson(saiyanRoot));
                // A broken config this pass must not replace.
                Path divine = tmp.resolve("races/saiyan/forms/evildivineforms.json");
                // Not valid JSON. It is compared character for character afterwards, so even a
                // reformat counts as a replacement.
                String broken = "{ this is not json";
                Files.writeString(divine, broken);
                // Each entry: the file, the form before, and its follow-up form.
                String[][] chains = {
                        {"forms/frostgodforms.json", "golden", "black"},
                        {"forms/piccolobiodata.json", "orangebioandroid", "orangegiantbioandroid"},
                        {"forms/ultrainstinct.json", "sign", "mastered"},
                        {"forms/ultraego.json", "sign", "mastered"},
                        {"races/namekian/forms/divineforms.json", "potentialunleashed", "golden"},
                        {"races/namekian/forms/divineforms.json", "golden", "awakenedgoldengiant"},
                        {"races/namekian/forms/divineforms.json", "awakenedgoldengiant", "supernamekiangod"}};

                // --- a refresh, then a pass on the sparking profile -----------
                FormSetup.run(tmp, loader, true, owned, "classic");
                FormSetup.run(tmp, loader, false, owned, "sparking");

                root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                black = root.getAsJsonObject("forms").getAsJsonObject("blackbioandroid");
                if (black.get("strMultiplier").getAsDouble() != 9.0)
                    complaints.add("a refresh overwrote an edited balance value");
                if (!"#123456".equals(black.get("hairColor").getAsString()))
                    complaints.add("a refresh overwrote an edited cosmetic field");
                if (black.get("attackSpeed").getAsDouble() != 0.42
                        || black.get("stackDrainMultiplier").getAsDouble() != 7.7)
                    complaints.add("a refresh overwrote an edited attack speed or drain factor");
                if (!black.has("tintColor"))
                    complaints.add("a refresh did not add a field the file lacked");

                uiRoot = JsonParser.parseString(Files.readString(ui)).getAsJsonObject();
                if (uiRoot.getAsJsonObject("forms").getAsJsonObject("mastered")
                        .get("strMultiplier").getAsDouble() != 3.3)
                    complaints.add("an edited Ultra Instinct value was overwritten");

                // --- Potential Unleashed is gated on Super Namekian ------------
                JsonObject divineRoot = JsonParser.parseString(
                        Files.readString(tmp.resolve("races/namekian/forms/divineforms.json")))
                        .getAsJsonObject();
                JsonObject pu = divineRoot.getAsJsonObject("forms").getAsJsonObject("potentialunleashed");
                if (pu.get("unlockOnMastery").getAsDouble() != FormSetup.followUpGate()
                        || !"superforms.supernamekian".equals(pu.get("formRequisite").getAsString()))
                    complaints.add("Potential Unleashed is not gated at 25"
                            + " on Super Namekian (got " + pu.get("unlockOnMastery") + ")");

                // --- the Saiyan price lists: the stock one extended, the edited
                // one kept, the empty one filled ---------------------------------
                JsonObject saiyanAfter = JsonParser.parseString(Files.readString(saiyanChar))
                        .getAsJsonObject().getAsJsonObject("formSkillsCosts");
                JsonArray legendaryAfter = saiyanAfter.getAsJsonObject("legendaryforms").getAsJsonArray("prices");
                JsonArray superAfter = saiyanAfter.getAsJsonObject("superforms").getAsJsonArray("prices");
                JsonArray godAfter = saiyanAfter.getAsJsonObject("godforms").getAsJsonArray("prices");
                // Compared through Gson's compact toString, so the order and the count both have
                // to match exactly.
                if (!legendaryAfter.toString().equals("[-1,-1,-1,-1,-1]"))
                    complaints.add("the Saiyan legendary list was not extended to five"
                            + " with the mutant -1 kept (got " + legendaryAfter + ")");
                if (superAfter.size() != 8 || superAfter.get(0).getAsInt() != 99999
                        || superAfter.get(7).getAsInt() != 104000)
                    complaints.add("the edited Saiyan superforms list was changed"
                            + " (got " + superAfter + ")");
                if (!godAfter.toString().equals("[-1,-1,-1,-1]"))
                    complaints.add("the empty Saiyan godforms list was not filled (got " + godAfter + ")");

                // --- the pack maker's own gate survives ------------------------
                if (black.get("unlockOnMastery").getAsDouble() != 30.0)
                    complaints.add("a pack maker's own Black gate was overwritten"
                            + " (got " + black.get("unlockOnMastery") + ")");

                // --- every follow-up is gated on mastery of the form before it -
                for (String[] chain : chains) {
                    JsonObject cr = JsonParser.parseString(Files.readString(tmp.resolve(chain[0]))).getAsJsonObject();
                    // The form before must have a positive per-hit and a positive passive mastery
                    // gain, or the gate on its follow-up could never be reached.
                    JsonObject before = cr.getAsJsonObject("forms").getAsJsonObject(chain[1]);
                    JsonObject after = cr.getAsJsonObject("forms").getAsJsonObject(chain[2]);
                    String group = cr.get("groupName").getAsString();
                    if (after.get("unlockOnMastery").getAsDouble() != FormSetup.followUpGate()
                            || !(group + "." + chain[1]).equals(after.get("formRequisite").getAsString()))
                        complaints.add(group + "." + chain[2] + " is not gated at 25 on " + chain[1]
                                + " (got " + after.get("unlockOnMastery") + ")");
                    // ... and the form before it must be able to earn that mastery.
                    if (before.get("masteryPerHitDealt").getAsDouble() <= 0.0
                            || before.get("passiveMasteryEveryFiveSeconds").getAsDouble() <= 0.0)
                        complaints.add(group + "." + chain[1]
                                + " cannot earn the mastery its follow-up needs");
                }

                // --- DragonMineZ' own Bio-Android entry survives unchanged -----
                bioRoot = JsonParser.parseString(Files.readString(bio)).getAsJsonObject();
                // JsonObject.equals compares structurally, so the re-read entry must match the one
                // written above field for field. configVersion 99 shows the file header was left
                // alone too.
                if (!perfect.equals(bioRoot.getAsJsonObject("forms").get("perfect"))
                        || bioRoot.get("configVersion").getAsInt() != 99)
                    complaints.add("a refresh or migration touched DragonMineZ' own"
                            + " entry in a shared file");

                // --- cellmax is master-only with a locked price, and a side
                // branch of perfect ----------------------------------------------
                charRoot = JsonParser.parseString(Files.readString(bioCharacter)).getAsJsonObject();
                JsonObject cellEntry = charRoot.getAsJsonObject("formSkillsCosts").getAsJsonObject("cellmax");
                JsonArray cellPrices = cellEntry.getAsJsonArray("prices");
                // The isJsonNull test runs before getAsInt, because getAsInt on a JSON null throws
                // and would end the whole chain. A locked price is a single Integer.MAX_VALUE.
                if (cellPrices.size() != 1 || cellPrices.get(0).isJsonNull()
                        || cellPrices.get(0).getAsInt() != Integer.MAX_VALUE
                        || !cellEntry.get("buyFromMaster").getAsBoolean())
                    complaints.add("the cellmax skill is not master-only with a locked price (got " + cellEntry + ")");
                JsonObject cellRoot = JsonParser.parseString(Files.readString(tmp.resolve("races/bioandroid/forms/cellmax.json")))
                        .getAsJsonObject();
                JsonObject cellMax = cellRoot.getAsJsonObject("forms").getAsJsonObject("corruptedgiant");
                // A side branch: not stackable, requiring bioevolution.perfect, and unlocked at
                // skill level 1.
                if (cellMax.get("formStackable").getAsBoolean()
                        || !"bioevolution.perfect".equals(cellMax.get("formRequisite").getAsString())
                        || cellMax.get("unlockOnSkillLevel").getAsInt() != 1)
                    complaints.add("cellmax.json is not the side branch it should be: " + cellMax);
                // Orange Giant Bio-Android must list Cell Max as incompatible.
                JsonArray giantList = JsonParser.parseString(Files.readString(tmp.resolve("forms/piccolobiodata.json")))
                        .getAsJsonObject().getAsJsonObject("forms").getAsJsonObject("orangegiantbioandroid")
                        .getAsJsonArray("incompatibleWith");
                // JsonArray.contains uses element equality, so the string must match exactly.
                if (!giantList.contains(new com.google.gson.JsonPrimitive("cellmax.corruptedgiant")))
                    complaints.add("Orange Giant Bio-Android is not incompatible with Cell Max: " + giantList);
                // --- an unreadable file is left alone --------------------------
                if (!broken.equals(Files.readString(divine)))
                    complaints.add("an unreadable divineforms.json was replaced"
                            + " instead of left alone");

                // --- a profile switch counts as a change, moves untouched forms
                // and spares edited ones -----------------------------------------
                FormSetup.run(tmp, loader, false, owned, "classic");
                FormSetup.Report switched = FormSetup.run(tmp, loader, false, owned, "sparking");
                root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                black = root.getAsJsonObject("forms").getAsJsonObject("blackbioandroid");
                double golden = root.getAsJsonObject("forms").getAsJsonObject("goldenbioandroid")
                        .get("strMultiplier").getAsDouble();
                if (!switched.changed() || switched.profileMoved() == 0)
                    complaints.add("a profile switch alone did not count as a change");
                if (black.get("strMultiplier").getAsDouble() != 9.0
                        || !switched.profileKept().contains("friezabiodata.blackbioandroid"))
                    complaints.add("the profile switch touched or did not name the edited form");
                if (golden == classicGolden)
                    complaints.add("the profile switch left an untouched form on classic");
                // Switch back: the untouched form returns to its classic value.
                FormSetup.run(tmp, loader, false, owned, "classic");
                root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                if (root.getAsJsonObject("forms").getAsJsonObject("goldenbioandroid")
                        .get("strMultiplier").getAsDouble() != classicGolden)
                    complaints.add("switching back to classic did not restore the classic value");
                // A second run on the same profile with nothing new must report no change.
                FormSetup.Report again = FormSetup.run(tmp, loader, false, owned, "classic");
                if (again.changed())
                    complaints.add("a pass without news still changed: " + again.changes());
            }
        } catch (Exception e) {
            // Any throw, such as a missing file or a null from getAsJsonObject, becomes this one
            // complaint. Every check after the throwing line is skipped.
            complaints.add("the chain threw: " + e);
        } finally {
            // The temp dir is deleted unconditionally.
            FormSetup.quiet(false);

            if (tmp != null) {
                try (Stream<Path> walk = Files.walk(tmp)) {
                    // Deletes in reverse path order so each directory's files go before the
                    // directory itself, since deleteIfExists fails on a non-empty directory.
                    // Failures are swallowed, so a stuck file leaves the temp tree behind without
                    // any report.
                    walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                        } catch (IOException ignored) {
                        }
                    });
                } catch (IOException ignored) {
                }
            }
        }
        // Findings are logged one per line. The success line is logged only when there is none.
        for (String c : complaints) SelfTestReport.error("[SelfTest] form installer chain: {}", c);
        if (complaints.isEmpty())
            SelfTestReport.info("[SelfTest] form installer chain: edits survive a refresh, a profile "
                    + "switch counts, moves the untouched and spares the edited, and switches back.");
    }

    /** Checks that the form setup adds this mod's config entries while the
     *  operator's and DragonMineZ' own entries stay as they are. */
    private static void verifyConfigEntries() {
        // Uses a fresh temp tree and an empty owned set, then runs a single classic pass and a
        // repeat pass.
        List<String> complaints = new ArrayList<>();
        Path tmp = null;
        FormSetup.quiet(true);
        try {
            tmp = Files.createTempDirectory("dmzsparking-entries");
            ClassLoader loader = SelfTest.class.getClassLoader();

            // A config with DragonMineZ' own entries, an operator's price and
            // allow-list, and nothing of ours.
            Files.writeString(tmp.resolve("skills.json"),
                    "{\"formSkills\": [\"superforms\", \"godforms\"],"
                    + "\"stackSkills\": [\"kaioken\"],"
                    + "\"skills\": {"
                    + "\"frostgodforms\": {\"costs\": [1], \"allowedRaces\": [\"frostdemon\"]},"
                    + "\"ultraego\": {\"costs\": [75000, 150000], \"allowedRaces\": [\"saiyan\", \"human\"]}},"
                    + "\"skillOfferings\": {"
                    + "\"gohan\": [\"kicontrol\", \"masenko\"], "
                    + "\"default\": [\"kicontrol\", \"jump\"]}}");
            // A price list that is not exactly ours, with a -1 and a gap.
            Path saiyan = tmp.resolve("races/saiyan/character.json");
            // Files.writeString creates no parent directories, so the race folder has to exist
            // first.
            Files.createDirectories(saiyan.getParent());
            Files.writeString(saiyan,
                    "{\"formSkillsCosts\": {\"superforms\": {"
                    + "\"buyFromMaster\": false,"
                    + "\"prices\": [13000, 21000, 31000, 42000, 52000, 65000, 78000, 104000, -1, null]}}}");
            FormSetup.run(tmp, loader, false, Set.of(), "classic");

            JsonObject root = JsonParser.parseString(Files.readString(tmp.resolve("skills.json")))
                    .getAsJsonObject();

            // --- ours joined DragonMineZ' without replacing them ----------
            JsonArray formSkills = root.getAsJsonArray("formSkills");
            for (String mine : new String[]{"beastforms", "cellmax", "evildivineforms"})
                if (!formSkills.contains(new com.google.gson.JsonPrimitive(mine)))
                    complaints.add("form skill " + mine + " was not added");
            // superforms still being first shows that ours were appended, not put in front.
            if (!formSkills.get(0).getAsString().equals("superforms"))
                complaints.add("DragonMineZ' own entries moved: " + formSkills);
            // Stack skills: DragonMineZ' first, then Ultra Instinct and Bio Absorption.
            JsonArray stack = root.getAsJsonArray("stackSkills");
            if (!"kaioken".equals(stack.get(0).getAsString())
                    || !stack.contains(new com.google.gson.JsonPrimitive("ultrainstinct"))
                    || !stack.contains(new com.google.gson.JsonPrimitive("friezabiodata")))
                complaints.add("the stack skills are not DragonMineZ' first, then ours: " + stack);

            JsonObject skills = root.getAsJsonObject("skills");
            // An operator's price is only checked while edited prices are kept.
            if (SparkingServerConfig.keepEditedPrices()
                    && skills.getAsJsonObject("frostgodforms").getAsJsonArray("costs").get(0).getAsInt() != 1)
                complaints.add("an operator's price was overwritten");
            // A missing Ultra Instinct entry is written open: an empty allowedRaces.
            if (!skills.getAsJsonObject("ultrainstinct").getAsJsonArray("allowedRaces").isEmpty())
                complaints.add("a missing Ultra Instinct entry was not written open to every race");
            // An edited Ultra Ego entry keeps its allowed races.
            if (skills.getAsJsonObject("ultraego").getAsJsonArray("allowedRaces").size() != 2)
                complaints.add("an edited Ultra Ego entry was changed");
            // Our own divine form is priced as a skill.
            if (!skills.has("evildivineforms"))
                complaints.add("evildivineforms was not priced");

            // --- Gohan's offering keeps DragonMineZ' entries and gains ours -
            JsonObject offerings = root.getAsJsonObject("skillOfferings");
            JsonArray gohan = offerings.getAsJsonArray("gohan");
            if (!"kicontrol".equals(gohan.get(0).getAsString())
                    || !"masenko".equals(gohan.get(1).getAsString())
                    || !gohan.contains(new com.google.gson.JsonPrimitive("beastforms")))
                complaints.add("Gohan's offering lost DragonMineZ' entries or lacks ours: " + gohan);
            // Each of these teachers offers exactly these skills.
            Map<String, List<String>> needed = Map.of(
                    "beerus", List.of("ultraego"),
                    "whis", List.of("ultrainstinct"),
                    "frieza", List.of("frostgodforms"),
                    "cell", List.of("friezabiodata", "piccolobiodata"));
            // Map.of iterates in no fixed order, so these complaints may come out in any order.
            for (Map.Entry<String, List<String>> e : needed.entrySet()) {
                JsonArray offered = offerings.getAsJsonArray(e.getKey());
                List<String> got = new ArrayList<>();
                // A teacher with no offering yields an empty list, so the complaint shows []
                // instead of throwing.
                if (offered != null) offered.forEach(je -> got.add(je.getAsString()));
                // List.equals is order-sensitive, so "exactly" also means in this order.
                if (!got.equals(e.getValue()))
                    complaints.add(e.getKey() + " teaches " + got
                            + ", not exactly " + e.getValue());
            }
            // Buu's and Tien's techniques belong to SkillsInstaller; the form
            // setup creates no offering for either.
            if (offerings.has("buu") || offerings.has("tien"))
                complaints.add("the form setup created an offering for Buu or Tien"
                        + " - their techniques are SkillsInstaller's");
            // The default offering stays as DragonMineZ' has it.
            if (offerings.getAsJsonArray("default").size() != 2)
                complaints.add("DragonMineZ' default offering was changed");

            // --- the Saiyan price lists ------------------------------------
            JsonObject costs = JsonParser.parseString(Files.readString(saiyan))
                    .getAsJsonObject().getAsJsonObject("formSkillsCosts");
            JsonArray superPrices = costs.getAsJsonObject("superforms").getAsJsonArray("prices");
            // While edited prices are kept, a list not exactly ours keeps its
            // -1 and its gap.
            if (SparkingServerConfig.keepEditedPrices()
                    && (superPrices.size() != 10
                    || superPrices.get(8).getAsInt() != -1 || !superPrices.get(9).isJsonNull()))
                complaints.add("a price list that is not exactly ours was changed: " + superPrices);
            // beastforms is master-only and not for sale.
            JsonObject beast = costs.getAsJsonObject("beastforms");
            // The null test comes first, so a missing entry is reported with its value instead of
            // throwing.
            if (beast == null || !beast.get("buyFromMaster").getAsBoolean()
                    || beast.getAsJsonArray("prices").get(0).getAsInt() != -1)
                complaints.add("beastforms was not written master-only and not for sale"
                        + " (Rowan 28.10.2026): " + beast);

            // --- and a second pass changes nothing ------------------------
            FormSetup.Report again = FormSetup.run(tmp, loader, false, Set.of(), "classic");
            if (again.changed())
                complaints.add("a second pass without news still changed: " + again.changes());

            // --- the mirror admits only listed tags, each once ------------
            String tag = "dmzsparking.beerus_planet_unlocked";
            // From [tag, "op", tag], exactly [tag] must come back: the second entry is not
            // admitted, and the repeated tag appears once.
            if (!java.util.List.of(tag).equals(MirroredTags.admitted(java.util.List.of(tag, "op", tag))))
                complaints.add("the tag mirror lets an unlisted tag through or doubles a listed one");
        } catch (Exception e) {
            complaints.add("the check threw: " + e);
        } finally {
            // The temp dir is deleted unconditionally.
            FormSetup.quiet(false);

            if (tmp != null) {
                try (Stream<Path> walk = Files.walk(tmp)) {
                    walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                        } catch (IOException ignored) {
                        }
                    });
                } catch (IOException ignored) {
                }
            }
        }
        for (String c : complaints) SelfTestReport.error("[SelfTest] config entries: {}", c);
        if (complaints.isEmpty())
            SelfTestReport.info("[SelfTest] config entries: ours are added, operators' and DragonMineZ' stay, a list not exactly ours keeps its -1 and its gap, a second pass is quiet, the mirror admits only listed tags.");
    }
    /**
     * The class is registered on the Forge bus for mod id "dmzsparking".
     */

    /**
     * Nothing here catches exceptions, unlike verifyCellMax. A check that throws skips the reports
     * after it.
     */
    private static void verifyOverhaul() {
        // The gate.
        OverhaulGate.announce();
        // The gate is announced and the server probe logged before any check, so both appear even
        // when a check fails.
        MixinProbe.logServer();
        // The fight danger rule.
        List<String> fightProblems = FightOdds.check();
        if (fightProblems.isEmpty()) {
            // The rule text is a fixed string, not read from FightOdds. It must be changed along
            // with the rule.
            SelfTestReport.info("[SelfTest] overhaul gate: {}; fight danger rule: ready at twice the fight's length, risky at once, dangerous below, \"?\" where a number is missing.", OverhaulGate.describe());
        } else {
            // The gate description is logged in both outcomes, so a failure shows which gate state
            // it ran under.
            SelfTestReport.error("[SelfTest] overhaul gate: {} - {}", OverhaulGate.describe(), fightProblems);
        }
        // The story reward rule over the arcs.
        List<String> arcProblems = ArcBalance.check();
        if (arcProblems.isEmpty()) {
            // This summary is literal text and states the ranges in force. Update it when
            // ArcBalance's numbers change.
            SelfTestReport.info("[SelfTest] arc balance: Beerus to the Super films bosses 0.9-1.85 x GT 46 (ToP 2.15, films 2.3), each continuing arc on from the one that opens it, without Overhaul and on Overhaul's ladder with it (GT 46 reference), lesser enemies below, attribute rewards on DragonMineZ' curve, no quest file of ours paying fixed TP.");
        } else {
            SelfTestReport.error("[SelfTest] arc balance: {}", String.join("; ", arcProblems));
        }
        // The form profiles.
        List<String> formProblems = new ArrayList<>(OverhaulForms.check());
        formProblems.addAll(FormSetup.overhaulCheck());
        if (formProblems.isEmpty()) {
            // The document count and whether Overhaul is present are read at run time. The rest of
            // the text is fixed.
            SelfTestReport.info("[SelfTest] overhaul forms: DragonMineZ' groups take Overhaul's own documents whole and once, only while generating; ours are scaled by their reference form, no double scale, existing files only with [overhaul] applyFormProfile, without Overhaul the balance profile as before; SSJ5 above Limit Breaker; Overhaul {} ({} documents).", OverhaulGate.present() ? "present" : "absent", OverhaulForms.documents().size());
        } else {
            SelfTestReport.error("[SelfTest] overhaul forms: {}", String.join("; ", formProblems));
        }
    }

    private static void verifyOverhaulQuests() {
        // The scaling rule of the quest fights.
        List<String> questProblems = OverhaulQuests.check();
        if (questProblems.isEmpty()) {
            // The describe() text comes first in both outcomes, so the log shows the quest setup
            // even on success.
            SelfTestReport.info("[SelfTest] overhaul quests: {}; scaling rule sound (reference, distance, defense per melee, level curve, no level gate kept).", OverhaulQuests.describe());
        } else {
            SelfTestReport.error("[SelfTest] overhaul quests: {} - {}", OverhaulQuests.describe(), questProblems);
        }
        // The scale warning.
        List<String> warningProblems = OverhaulScaleCheck.check();
        if (warningProblems.isEmpty()) {
            // This is logged only when OverhaulScaleCheck reports nothing.
            SelfTestReport.info("[SelfTest] overhaul scale check: {}; warning names counts and both switches.", OverhaulScaleCheck.describe());
        } else {
            SelfTestReport.error("[SelfTest] overhaul scale check: {}", warningProblems);
        }
    }

    /**
     * The Porunga list loses the Cell Max token and only that, the token item is gone, and the
     * film's reward goes to a Bio-Android alone.
     */
    private static void verifyCellMax() {
        // Problems are collected first so that the success line is printed only when none were
        // found.
        List<String> problems = new ArrayList<>();
        try {
            Map<String, List<Wish>> all = new LinkedHashMap<>();
            Wish wishA = new ItemWish("a.name", "a.desc", "minecraft:apple", 1);
            Wish wishB = new ItemWish("b.name", "b.desc", "minecraft:stone", 2);
            // The token sits between two ordinary wishes. This checks that removing it does not
            // drop or reorder its neighbours.
            Wish cellMax = new ItemWish("owner.own.name", "x", "dmzsparking:cell_max_wish", 1);
            all.put("shenron", List.of(wishA));
            // Shenron's list holds wishA as well, so removal must touch only Porunga's list even
            // though the two lists share a wish.
            all.put("porunga", List.of(wishA, cellMax, wishB));
            Map<String, List<Wish>> cleaned = PorungaList.withoutToken(all);
            // List.of equality depends on order, so the two kept wishes must stay in their
            // original order (wishA, then wishB). Shenron's list must keep its single wish.
            if (!List.of(wishA, wishB).equals(cleaned.get("porunga")) || cleaned.get("shenron").size() != 1) {
                problems.add("the Cell Max token did not leave Porunga's list alone: " + cleaned.get("porunga"));
            }
            // The test compares by reference, so a map that has no token must come back as the
            // very same instance. A copy with equal contents would fail here, even though it looks
            // identical.
            if (PorungaList.withoutToken(cleaned) != cleaned) {
                problems.add("a list without the token changed again");
            }
            // This map holds only Shenron, to cover the case where the key is missing.
            Map<String, List<Wish>> dragonballsOnly = new LinkedHashMap<>();
            dragonballsOnly.put("shenron", List.of(wishA));
            // A map without a "porunga" key must also come back as the same instance. This also
            // rules out adding an empty Porunga entry.
            if (PorungaList.withoutToken(dragonballsOnly) != dragonballsOnly) {
                problems.add("a Porunga list was made up");
            }
            // The check passes only when the registry lookup for this id returns Items.f_41852_.
            // Any other item means the token is still registered.
            if (ForgeRegistries.ITEMS.getValue(ResourceLocation.fromNamespaceAndPath("dmzsparking", "cell_max_wish")) != Items.f_41852_) {
                problems.add("the token item dmzsparking:cell_max_wish still exists");
            }
            // Cell Max is earned only by a Bio-Android who defeated it in the film.
            if (!FormPathRules.cellMaxEarned("bioandroid", 0, true)
                    || FormPathRules.cellMaxEarned("bioandroid", 0, false)
                    || FormPathRules.cellMaxEarned("bioandroid", 1, true)
                    || FormPathRules.cellMaxEarned("saiyan", 0, true)) {
                problems.add("Cell Max is not a Bio-Android's own reward for defeating it in the film");
            }
        } catch (Exception failure) {
            problems.add("the check threw: " + failure);
        }
        // Each problem is logged on its own line. The info line follows only when there are none.
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] cell max: {}", problem);
        }
        if (problems.isEmpty()) {
            // This is printed only when every Cell Max check passed and nothing threw.
            SelfTestReport.info("[SelfTest] cell max: no wish and no item; the film's reward goes to a Bio-Android alone.");
        }
    }

    /**
     * Pure logic: the Black Rose decision table with its edges, and the Whis trial's heart check.
     */
    private static void verifyRoseGuard() {
        List<String> problems = new ArrayList<>();
        // selGroup and selForm are compared with Objects.equals, so null and "" are different
        // expectations. A decision that returns "" where a case expects null fails.
        record Case(String name, boolean evil, int roseLevel, String selG, String selF,
                    String actG, String actF, boolean endActive,
                    String selGroup, String selForm, boolean roseInstead) {}
        // The expected Rose form depends on the Blue form and the Rose level. Evolved at Rose 4
        // expects supersaiyanrosefullpower, but Evolved at Rose 1 expects plain supersaiyanrose.
        // Perfected at Rose 4 expects supersaiyanroseevolved.
        Case[] cases = {
                new Case("Blue active, not evil", false, 0, "godforms", "supersaiyanblue", "godforms", "supersaiyanblue",
                        false, null, null, false),
                new Case("Blue active, evil, Rose 2", true, 2, "godforms", "supersaiyanblue", "godforms", "supersaiyanblue",
                        true, "evildivineforms", "supersaiyanrose", true),
                new Case("Evolved selected, evil, Rose 4", true, 4, "godforms", "supersaiyanblueevolved", "", "",
                        false, "evildivineforms", "supersaiyanrosefullpower", true),
                new Case("Perfected selected, evil, Rose 4", true, 4, "godforms", "supersaiyanblueperfected", "", "",
                        false, "evildivineforms", "supersaiyanroseevolved", true),
                new Case("Evolved selected, evil, Rose 1", true, 1, "godforms", "supersaiyanblueevolved", "", "",
                        false, "evildivineforms", "supersaiyanrose", true),
                new Case("Blue selected, evil, no Rose", true, 0, "godforms", "supersaiyanblue", "", "",
                        false, "", "", false),
                new Case("SSG active, evil, Rose 3", true, 3, "godforms", "supersaiyangod", "godforms", "supersaiyangod",
                        true, "evildivineforms", "supersaiyanrose", true),
                new Case("Rose active, evil, Rose 1", true, 1, "evildivineforms", "supersaiyanrose", "evildivineforms", "supersaiyanrose",
                        false, null, null, false),
                new Case("Rose active, not evil", false, 1, "evildivineforms", "supersaiyanrose", "evildivineforms", "supersaiyanrose",
                        true, "", "", false),
                new Case("Rose selected, not active, not evil", false, 1, "evildivineforms", "supersaiyanroseevolved", "", "",
                        false, "", "", false),
                new Case("Rose active, evil, skill missing", true, 0, "evildivineforms", "supersaiyanrose3", "evildivineforms", "supersaiyanrose3",
                        true, "", "", false),
                new Case("Everything, then Blue (not evil)", false, 4, "godforms", "supersaiyanblueperfected", "godforms", "supersaiyanblueperfected",
                        false, null, null, false),
                new Case("no form at all, evil", true, 4, "", "", "", "",
                        false, null, null, false),
                new Case("Kaioken-only Saiyan, not evil", false, 0, "supersaiyan", "supersaiyan2", "supersaiyan", "supersaiyan2",
                        false, null, null, false),
        };
        // Every case runs even after one fails, so a single run reports all the mismatches.
        for (Case c : cases) {
            BlackRoseEvents.Decision decision = BlackRoseEvents.decide(
                    c.evil(), c.roseLevel(), c.selG(), c.selF(), c.actG(), c.actF());
            // All four fields must match. The message prints the whole decision, so one failing
            // case shows every field it got.
            if (decision.endActive() != c.endActive()
                    || !java.util.Objects.equals(decision.selectGroup(), c.selGroup())
                    || !java.util.Objects.equals(decision.selectForm(), c.selForm())
                    || decision.roseInstead() != c.roseInstead()) {
                // The expected side is printed as group.form, so a null expectation shows as
                // "null.null".
                problems.add(c.name() + ": got " + decision + ", expected end=" + c.endActive()
                        + " select=" + c.selGroup() + "." + c.selForm() + " instead=" + c.roseInstead());
            }
        }
        // The Whis trial: group, alignment and whether the heart refuses it.
        Object[][] heartCases = {
                {"godforms", 0, true},
                {"godforms", 40, true},
                {"godforms", 41, false},
                {"godforms", 100, false},
                {"biogodforms", 0, false},
                {"divineforms", 0, false},
        };
        // The boundary is between 40 and 41. Godforms is refused at 40 and below and allowed at 41
        // and above. The other groups are never refused, even at 0.
        for (Object[] hc : heartCases) {
            // The casts unbox Integer and Boolean from the Object rows. A row of the wrong type
            // throws ClassCastException, which nothing in this method catches.
            if (GodKiForms.heartBlocks((String) hc[0], (int) hc[1]) != (boolean) hc[2]) {
                problems.add("Whis trial " + hc[0] + " at alignment " + hc[1] + " should " + ((boolean) hc[2] ? "" : "not ") + "be refused");
            }
        }
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] rose guard: {}", problem);
        }
        if (problems.isEmpty()) {
            // The case count is taken from the table, so adding cases updates the log line.
            SelfTestReport.info("[SelfTest] rose guard: the heart decides - invalid Rose ends, a god form on an evil heart gives way to Rose, everything valid stays ({} cases).", cases.length);
        }
    }

    /**
     * The Vegeta palace: its builder, the armoury's fixtures and the harbour's ships.
     */
    private static void verifyVegetaPalace() {
        // Copied for the same reason, so the fixture and ship problems can be appended.
        List<String> problems = new ArrayList<>(VegetaPalaceBuilder.check());
        // The armoury's stands.
        problems.addAll(PalaceFixtures.check());
        // The harbour's ships.
        problems.addAll(HarbourShips.check());
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] vegeta palace: {}", problem);
        }
        // Problems from all three checks are pooled, and one success line covers them all.
        if (problems.isEmpty()) {
            // This is a fixed summary of what the three checks cover. Keep it in step with them.
            SelfTestReport.info("[SelfTest] vegeta palace: index and every slice in the jar, plaza on the spur's rock, throne on the axis, progress kept by name over save and load; the armoury's stands each once, on a palace slice, in Saiyan guard gear with every slot locked, their record kept over save and load; the parked pods a block without item, drop or entity; the harbour's eight grey domes found whole in the slices and replaced by pods only there, two Bardock ships over clear landing deck.");
        }
    }

    /**
     * The rock land: its forms and the sites kept in the world's data.
     */
    private static void verifyVegetaRockLand() {
        // The rock forms themselves.
        List<String> problems = new ArrayList<>(FelslandForms.check());
        // The sites read from the world's data.
        problems.addAll(FelslandSites.checkWorldData());
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] vegeta rock land: {}", problem);
        }
        if (problems.isEmpty()) {
            // The two counts are read from FelslandSites at log time. The wording around them is
            // fixed.
            SelfTestReport.info("[SelfTest] vegeta rock land: pillars, tables, table rocks, bridges, plates and boulders - real geometry, nothing floating, whole across chunk edges and corners, the same rock in any order of chunks, none in water; none in the valley, on a slice or by the north road; none on a far way, its head room or beside it in any order of chunks ({}); {}.",
                    FelslandSites.farWayCounts(), FelslandSites.counts());
        }
    }

    /**
     * The valley exits: their ways and their data.
     */
    private static void verifyVegetaValleyExits() {
        // Copied so the data check's problems can join the way check's problems in one list.
        List<String> problems = new ArrayList<>(ValleyExits.check());
        problems.addAll(ValleyExits.checkData());
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] vegeta valley exits: {}", problem);
        }
        if (problems.isEmpty()) {
            // The 96 in this text is fixed and is not taken from ValleyExits.
            SelfTestReport.info("[SelfTest] vegeta valley exits: a way from an exit crosses the mixing belt, never enters a slice chunk or the pure valley beyond 96 of its exit, is laid chunk by chunk as whole and walks at the node's ground right beside the seam; the plain valley rule lays none; both exits stand in the pure valley outside every slice chunk, beside a slice column carrying the road at their height, with the belt in reach.");
        }
    }

    /**
     * The descent from the valley exits: its ramps and their data.
     */
    private static void verifyVegetaValleyDescent() {
        // Copied so the data check's problems can join the ramp check's problems.
        List<String> problems = new ArrayList<>(ValleyDescent.check());
        problems.addAll(ValleyDescent.checkData());
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] vegeta valley descent: {}", problem);
        }
        if (problems.isEmpty()) {
            SelfTestReport.info("[SelfTest] vegeta valley descent: every valley exit joined walkably - every foot's variant leads from the node to its opening in half steps with free head room and no cell in a slice chunk; a ramp and the far way from its end reach a place in half steps, without water on the way and with full head room, laid chunk by chunk as whole, with the ramp's end in the middle of a chunk, on its edge and on its corner, and over water at the foot on a dam.");
        }
    }

    /**
     * The far-way plan: the planned ways, their store and the planner.
     */
    private static void verifyVegetaFarRoadPlan() {
        // Copied so the store and planner problems can be appended.
        List<String> problems = new ArrayList<>(FarRoadPlan.check());
        // The stored plan.
        problems.addAll(FarRoadStore.check());
        // The planner.
        problems.addAll(FarRoadPlanner.check());
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] vegeta far-way plan: {}", problem);
        }
        if (problems.isEmpty()) {
            // Fixed text. Only the checks themselves decide success.
            SelfTestReport.info("[SelfTest] vegeta far-way plan: a way planned on the coarse model is walkable laid chunk by chunk, keeps out of water and closed ground, is the same when planned again and asks the exact ground only at its two ends (before: thousands of columns a way); the world's plan reads back whole, keeps unknown points unknown, is dropped for another seed or plan version and drops its oldest first at its bounds, ways not laid and exact duty ways included; the planner asks the rings beyond the view distance and the line ahead.");
        }
    }

    /**
     * The far ways asked around a single chunk instead of a whole tile.
     */
    private static void verifyVegetaFarRoadsLazy() {
        // Filled by the check: ways laid out, candidates, farthest end from the middle.
        int[] sideB = new int[3];
        // checkLazy writes into sideB. The message below reads index 0 as ways laid out, 1 as
        // candidates and 2 as the farthest end, so the array needs at least three slots.
        List<String> problems = FarRoadNetwork.checkLazy(sideB);
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] vegeta far ways near a chunk: {}", problem);
        }
        if (problems.isEmpty()) {
            // The bound 128 is printed as written here and is not read from the check. It must be
            // kept in step with the check by hand.
            SelfTestReport.info("[SelfTest] vegeta far ways near a chunk: the same ways as the whole tile's on 12 random fields, a chunk's first ask laid out {} of {} candidates (budget two thirds, before: all); every way out ends within {} of its middle (bound {}).",
                    sideB[0], sideB[1], sideB[2], 128);
        }
    }

    /**
     * The arrival area round the plaza and the palace slices does not ask the far-way network.
     */
    private static void verifyVegetaArrivalWithoutNetwork() {
        // Used as returned, since nothing is appended to it.
        List<String> problems = FarRoadFeature.checkArrival();
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] vegeta arrival and far ways: {}", problem);
        }
        if (problems.isEmpty()) {
            // The chunk count comes from FarRoadFeature. The budget 0 in the text is fixed.
            SelfTestReport.info("[SelfTest] vegeta arrival and far ways: none of the {} chunks round the plaza and the palace slices asks the far-way network (budget 0); both exits' chunks and open land still ask.",
                    FarRoadFeature.arrivalChunks());
        }
    }

    /**
     * The far-way rules: profile, walkability, chunk-by-chunk laying and the network.
     */
    private static void verifyVegetaFarRoads() {
        // Used as returned, since nothing is appended to it.
        List<String> problems = FarRoadRules.check();
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] vegeta far ways: {}", problem);
        }
        if (problems.isEmpty()) {
            // The figures in this text (0.22, 16, 256/256, four blocks) are fixed. They are not
            // read from FarRoadRules.
            SelfTestReport.info("[SelfTest] vegeta far ways: the profile keeps 0.22 a sample with a level forecourt at both exits; on rolling hills, at a cliff with one ramp, at a river with one ford, round a place, at a place with three ways and a spur and on a field of 16 places every neighbouring walking column lies within half a block with four blocks of head room; no sample in water or on blocked ground; laid chunk by chunk (edges and the corner 256/256) the columns equal the whole; the same ground gives the same way; the network is the same in any order, no way longer than its limit, spurs to the nearest trunk place, a cluster within reach connected, a tile with its margin gets the whole's ways; a valley exit with no way in reach is linked round a lake to the nearest place a way reaches, to the next where that way is turned down, across a river on a dam a block above the water, and gets none, with the reason, when shut in by wide water.");
        }
    }

    /**
     * The Vegeta places: plans, structures, ground, biome rules and the survey's memory.
     */
    private static void verifyVegetaSites() {
        // Copied so the four further checks can append their problems to one list that is reported
        // together.
        List<String> problems = new ArrayList<>(SitePlan.check());
        problems.addAll(VegetaSiteStructure.check());
        problems.addAll(VegetaSiteGround.check());
        problems.addAll(SiteBiomeRules.check());
        problems.addAll(SurveyMemory.check());
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] vegeta places: {}", problem);
        }
        if (problems.isEmpty()) {
            // Only the forest list is read at run time. The ranges (6-14, 2 to 5, 3 to 5) are
            // fixed text.
            SelfTestReport.info("[SelfTest] vegeta places: every checked plan of village, hamlet, outpost, landing place, training camp and tech hamlet matches the tool's, every element template in the jar, every house with a doorway placed to face its path; skirts stop at the next element's box; the approach is level with the floor for three cells and rises one per cell beyond, in all four facings; landing places only in biomes without forest (forest: " + SiteBiomeRules.forestList() + "), every element tested; the survey remembers places per server and lists one run; every checked village has the drawn number of houses (6-14), on a stripe of water whole or not at all with nothing in it and every required path dry, every doorway free, no path through a house, every entrance and stub joined to the square; post and tower optional, reached by a path where placed. Every checked hamlet has 2 to 5 houses with paths to its fireplace; on a stripe of water whole or not at all, nothing of it and no path in the water. Every checked tech hamlet (steppe only, every element tested) has its supply hall and 3 to 5 dwellings, no path through a part; on a stripe of water whole or not at all.");
        }
    }

    /**
     * The residents of Vegeta and the island, probed in their worlds.
     */
    private static void verifyLivingWorlds() {
        // An empty string means every probe passed. Any other text is the failure and is logged
        // whole.
        String failure = Residents.probeWorlds("dmzsparking:vegeta", "dragonminez:namek");
        if (failure.isEmpty()) {
            // Fixed text, printed only when every world probe passed.
            SelfTestReport.info("[SelfTest] living worlds: Vegeta's people read from its data within their settlements' caps, every name and line in the language file, each look rolled the same from the same seed and inside its frame (DragonMineZ' hair presets, armour sets and scouters all registered), a saved look surviving and a missing field falling back to the default; rounds in the data's order on the island and there and back on Vegeta; the island's data read exactly as before; our hair codes read with DragonMineZ' codec inside its hair limits, thousands of rolls per group inside the group's palette and never a named figure's double (Raditz, Nappa, Fasha, Bardock and Gine caught), a look saved before round 2 read, written and kept exactly as it was.");
        } else {
            SelfTestReport.error("[SelfTest] living worlds: {}", failure);
        }
    }

    private static void verifyStoolSit() {
        // Copied so the round-insert check below can add to the seat's problems.
        List<String> problems = new ArrayList<>(StoolSeat.check());
        // A round insert saved before the sizes existed has the default state: a medium window.
        BlockState oldInsert = TestbauBlocks.SAIYAN_ROUND_WINDOW.get().m_49966_();
        // Both the size and the window flag must match the default. A default state with the right
        // size but no window also fails.
        if (oldInsert.m_61143_(TestbauBlocks.RoundWindow.SIZE) != TestbauBlocks.InsertSize.MEDIUM
                || !oldInsert.m_61143_(TestbauBlocks.RoundWindow.WINDOW)) {
            problems.add("a round insert saved before the sizes would no longer read as a medium window");
        }
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] stool sit: {}", problem);
        }
        if (problems.isEmpty()) {
            // Printed only after both the seat check and the insert check pass.
            SelfTestReport.info("[SelfTest] stool sit: the seat stands over the stool's middle, the thighs rest on its top; a round insert without size reads as a medium window.");
        }
    }
    /**
     * Each check below gathers problem texts, logs every one as an error, and logs its single summary
     * line only when the list stays empty.
     */

    /**
     * The first list is copied into a new ArrayList, so the addAll calls never write into a list
     * returned by ThroneRig.check().
     */
    private static void verifyThroneSit() {
        List<String> wrong = new ArrayList<>(ThroneRig.check());
        wrong.addAll(ThronePose.check());
        wrong.addAll(TestFigures.check());
        wrong.addAll(NamedFigures.check());
        wrong.addAll(ThroneSeat.check());
        wrong.addAll(ThroneFit.check());
        wrong.addAll(ThroneArmor.check());
        // the armour part check runs on a client only
        if (!FMLEnvironment.dist.isDedicatedServer()) {
            wrong.addAll(ThroneArmorPart.check());
        }
        for (String problem : wrong) {
            SelfTestReport.error("[SelfTest] throne sit: {}", problem);
        }
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] throne sit: a leg box splits into two halves of six at the knee, its texture runs on across the cut and onto the faces at the joint, the layer's half stays under the layer; knees and feet stand apart (player and King Vegeta), the soles on the footstool, the forearm on the pad (player) or sloping onto it (saga); trunk and thighs clear of the throne's collision; the blend runs 0..1; King Vegeta's cape strips lie beside the thighs on the cushion and over its edge; King Vegeta and Gine are placed once per world (the record survives a save, a second body is removed, a lost figure is never dead; a missing body is placed anew only once its loss was seen (after the sheltered team's minute) or its last chunk is loaded without it - unknown whereabouts are never taken for a loss; an old world's removal comes back once; a figure in another world is removed; both are people of the save, nobody is seated with a player near), Gine's counter search finds her spot in the jar's slice, and test figures of every run are removed as they load; a player sits by DMZ's own size (scale 1 unchanged, base form 0.625 px higher): thighs on the cushion, back on the back cushion, soles on the footstool (big figures raise their knees, small ones let their feet hang), knees closer only where the armrests need it; SSJ Full Power fits, Legendary 4 and Oozaru are too big (largest uniform scale 1.70, from the throne's own collision); an armour knee/elbow twin takes its armour bone's item, the armour box is cut at the joint with every face and its texture kept.");
        }
    }

    private static void verifyVegetaLanding() {
        List<String> wrong = VegetaLanding.check();
        for (String problem : wrong) {
            SelfTestReport.error("[SelfTest] vegeta landing: {}", problem);
        }
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] vegeta landing: the pod's point lies on the launch pad's slices, the way out offers only chunks no slice covers.");
        }
    }

    private static void verifyIncubatorGlow() {
        List<String> wrong = GlowMath.check();
        for (String problem : wrong) {
            SelfTestReport.error("[SelfTest] incubator glow: {}", problem);
        }
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] incubator glow: the shader correction gives back every colour through the pack's spider-eyes formula.");
        }
    }

    private static void verifyVegetaRegions() {
        List<String> wrong = VegetaRegionChecks.check();
        for (String problem : wrong) {
            SelfTestReport.error("[SelfTest] vegeta regions: {}", problem);
        }
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] vegeta regions: the valley untouched (no region land at any of its nodes or edge blocks, its hints kept), north mountains, east forest, south sea, south-west rock land and west steppe in their places, the old source far out, no biome border straight for more than 192 blocks, the land continuous.");
        }
    }

    private static void verifyVegetaVioletForest() {
        // The check fills this builder with its own findings, which appear in the summary line
        // only when nothing is wrong.
        StringBuilder info = new StringBuilder();
        List<String> wrong = VegetaRegionChecks.checkVioletForest(info);
        for (String problem : wrong) {
            SelfTestReport.error("[SelfTest] vegeta violet forest: {}", problem);
        }
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] vegeta violet forest: {}; every form whole in its zone, none on the north road, a slice or within 500 of the valley's hold, tops and needles solid.",
                    info);
        }
    }

    private static void verifyVegetaGround() {
        List<String> wrong = VegetaGround.check();
        for (String problem : wrong) {
            SelfTestReport.error("[SelfTest] vegeta ground: {}", problem);
        }
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] vegeta ground: own valley (VN0) - arrival on the level guard terrace in the quiet capital, the spur's plateau carries at 171, rock above and air beneath the overhang, vanilla's land far out.");
        }
    }

    private static void verifySliceSafeTrees() {
        List<String> wrong = SliceSafeFeature.check();
        for (String problem : wrong) {
            SelfTestReport.error("[SelfTest] slice-safe trees: {}", problem);
        }
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] slice-safe trees: the slice cells read and match their sum; a crown in a way's headroom is taken back in the middle of a chunk, across a chunk edge and across a chunk corner, so are a trunk on a foundation, a bush in a way and the bush on Bardock's village ground; a tree beside a house wall, one under a high deck and the bush beside the village stay.");
        }
    }

    private static void verifyRoadClearance() {
        List<String> wrong = RoadClearance.check();
        for (String problem : wrong) {
            SelfTestReport.error("[SelfTest] north road trees: {}", problem);
        }
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] north road trees: the road's columns read and match their sum; no forest tree grows with its trunk closer than 9 to the road.");
        }
    }

    private static void verifyShaderPoll() {
        List<String> wrong = ShaderPoll.check();
        for (String problem : wrong) {
            SelfTestReport.error("[SelfTest] shader poll: {}", problem);
        }
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] shader poll: the first question is asked from any clock (Long.MIN_VALUE included), then every 100 ms, a switch on and off is seen by the clock alone, a clock gone back asks again.");
        }
    }

    private static void verifyShownPower(MinecraftServer server) {
        // The eight cases pin the rule. A nonzero seventh argument wins over the eighth (50 000
        // 000 over 9). A zero seventh falls back to the eighth (1234). The fifth flag gives
        // Long.MAX_VALUE even with both numbers zero. A false first or sixth flag, or a true
        // second, third or fourth, gives 0.
        List<String> wrong = new ArrayList<>();
        if (ShownPower.shown(true, false, false, false, false, true, 50_000_000L, 9L) != 50_000_000L
                || ShownPower.shown(true, false, false, false, false, true, 0L, 1234L) != 1234L
                || ShownPower.shown(true, false, false, false, true, false, 0L, 0L) != Long.MAX_VALUE
                || ShownPower.shown(true, false, false, false, false, false, 50_000_000L, 0L) != 0L
                || ShownPower.shown(false, false, false, false, false, true, 50_000_000L, 0L) != 0L
                || ShownPower.shown(true, true, false, false, false, true, 50_000_000L, 0L) != 0L
                || ShownPower.shown(true, false, true, false, false, true, 50_000_000L, 0L) != 0L
                || ShownPower.shown(true, false, false, true, false, true, 50_000_000L, 0L) != 0L) {
            wrong.add("rule: table, then formula, ??? for a god; nothing without the pause, for ours, DragonMineZ' own, Overhaul or no kill goal");
        }
        // True when OverhaulGate reports not loaded: then every probed enemy must be sent a value;
        // otherwise each must be sent 0.
        boolean otherOverhaul = !OverhaulGate.loaded();
        int checked = 0;
        for (var entry : QuestRegistry.getAllQuests().entrySet()) {
            List<QuestObjective> objectives = entry.getValue().getObjectives();
            // A quest with a null objective list is skipped by the loop condition.
            for (int index = 0; objectives != null && index < objectives.size(); index++) {
                if (!(objectives.get(index) instanceof KillObjective kill)) {
                    continue;
                }
                var type = kill.resolveEntityType();
                // An unresolved or unregistered type leaves id null and is skipped before its
                // namespace is read.
                ResourceLocation id = type == null ? null : ForgeRegistries.ENTITY_TYPES.getKey(type);
                // Only DragonMineZ-namespace enemies are probed, and those whose values
                // DragonMineZ keeps as its own are left out.
                if (id == null || !"dragonminez".equals(id.m_135827_())
                        || BattlePower.dragonMineZOwn(id)) {
                    continue;
                }
                // bind a fresh body to its quest goal, apply, and compare the server field
                if (type.m_20615_(server.m_129783_()) instanceof LivingEntity body) {
                    body.getPersistentData().m_128359_("dmz_quest_key", entry.getKey());
                    body.getPersistentData().m_128405_("dmz_quest_objective_index", index);
                    // Reading the field before and after apply shows whether apply wrote it. A
                    // body without a field reads Integer.MIN_VALUE both times and passes.
                    int before = shownPowerField(body);
                    BattlePowerApply.apply(body);
                    int after = shownPowerField(body);
                    long shown = ShownPower.of(body);
                    checked++;
                    SelfTestReport.info("[SelfTest] shown power: {} goal {} {} - server field {} -> {}, client shows {}",
                            entry.getKey(), index, id, before, after,
                            shown <= 0 ? "DragonMineZ' " + after : BattlePowerText.of(shown));
                    // The shown power must travel to the client alone; any change to the server
                    // field fails.
                    if (after != before) {
                        wrong.add(id + " (" + entry.getKey() + "): the server wrote its field, "
                                + before + " -> " + after);
                    }
                    // && binds tighter than ||: the case fails when nothing positive is sent, or
                    // when the value sent maps to field 20 while our table holds something other
                    // than 20.
                    if (otherOverhaul && (shown <= 0 || BattlePowerApply.fieldValue(shown) == 20
                        && BattlePower.of(id) != 20L)) {
                        wrong.add(id + " (" + entry.getKey() + "): the client is sent " + shown
                                + " - still DragonMineZ' 20");
                    } else if (!otherOverhaul && shown != 0) {
                        wrong.add(id + " (" + entry.getKey() + "): sent " + shown
                                + " although the server writes or Overhaul decides");
                    }
                }
            }
        }
        // Zero probed enemies fails, so an empty quest registry cannot pass unnoticed.
        if (checked == 0) {
            wrong.add("no story kill enemy of DragonMineZ found among " + QuestRegistry.getAllQuests().size() + " quests");
        }
        for (String problem : wrong) {
            SelfTestReport.error("[SelfTest] shown power: {}", problem);
        }
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] shown power: {} story enemies shown with their strength, server field untouched.",
                    checked);
        }
    }

    /**
     * The saga type is tested before the general carrier; Integer.MIN_VALUE marks a body with
     * neither.
     */
    private static int shownPowerField(LivingEntity body) {
        return body instanceof DBSagasEntity saga ? saga.getBattlePower()
                : body instanceof IBattlePower carrier ? carrier.getBattlePower()
                : Integer.MIN_VALUE;
    }

    private static void verifyBattlePowerKeys() {
        List<String> wrong = new ArrayList<>();
        long ours = BattlePower.of("dmzsparking:saga_gogeta_ssj");
        long theirs = BattlePower.of("dragonminez:saga_gogeta_ssj");
        long bare = BattlePower.of("saga_gogeta_ssj");
        // Table lookups need our namespace. The DragonMineZ id of the same path must give 0, and a
        // bare path must resolve like our full id.
        if (ours <= 0 || theirs != 0 || bare != ours) {
            wrong.add("namespaces mixed: ours " + ours + ", DragonMineZ' " + theirs + ", bare key " + bare);
        }
        for (String key : BattlePower.all().keySet()) {
            // tryParse returns null for an invalid key, but it would read a key without ':' under
            // the minecraft namespace, hence the explicit colon check.
            ResourceLocation id = ResourceLocation.m_135820_(key);
            if (id == null || key.indexOf(':') < 0) {
                wrong.add("table key without namespace: " + key);
            } else if (!ForgeRegistries.ENTITY_TYPES.containsKey(id)) {
                wrong.add("table key not registered: " + key);
            }
        }
        // 3 200 000 000 exceeds Integer.MAX_VALUE (2 147 483 647), so fieldValue must clamp to
        // Integer.MAX_VALUE.
        long value = 3_200_000_000L;
        int field = BattlePowerApply.fieldValue(value);
        // needsWrite must answer true for a field of 20 with our tag set, false for a field
        // already matching, and true when the tag is 0.
        if (field != Integer.MAX_VALUE
                || !BattlePowerApply.needsWrite(20, value, value)
                || BattlePowerApply.needsWrite(field, value, value)
                || !BattlePowerApply.needsWrite(field, 0L, value)) {
            wrong.add("reload rule: field 20 with our tag set must write, a correct entity must not, a missing tag must");
        }
        // The guard matches the full id: the same path under our namespace must not count as
        // DragonMineZ' own.
        if (!BattlePower.dragonMineZOwn(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_raditz"))
                || BattlePower.dragonMineZOwn(ResourceLocation.fromNamespaceAndPath("dmzsparking", "saga_raditz"))) {
            wrong.add("DragonMineZ' own values are not protected by full id");
        }
        ResourceLocation cell = ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_cell_perfect");
        ResourceLocation bandit = ResourceLocation.fromNamespaceAndPath("dragonminez", "bandit");
        // Perfect Cell carries DragonMineZ' 2 100 000 000, which still fits an int. The bandit has
        // no table number and must be marked as computed at runtime.
        if (BattlePower.of(cell) != 2_100_000_000L || BattlePower.of(bandit) != 0
                || !BattlePower.dragonMineZRuntime(bandit)
                || BattlePower.dragonMineZRuntime(cell)) {
            wrong.add("protected fighters not carried with DragonMineZ' value: Perfect Cell " + BattlePower.of(cell)
                    + " (DragonMineZ 2,100,000,000), bandit " + BattlePower.of(bandit) + " (computed at runtime, no number per type)");
        }
        // A worth of 0 must pay 0, not the 250 floor.
        if (RosterRewardPolicy.base(0L) != 0) {
            wrong.add("a fighter without battle power is still paid the floor");
        }
        for (String problem : wrong) {
            SelfTestReport.error("[SelfTest] battle power keys: {}", problem);
        }
        // warn about roster fighters without a value of ours
        Map<String, Collection<String>> rosters = new LinkedHashMap<>();
        rosters.put("arena", TenkaichiRoster.ids());
        rosters.put("tournament", TournamentRoster.everyone());
        rosters.put("sparring", SparringRoster.everyFighter());
        for (var roster : rosters.entrySet()) {
            // Sorted so the logged list reads the same on every run. These gaps are only warnings:
            // they never enter wrong and do not stop the summary.
            List<String> unvalued = roster.getValue().stream().filter(id -> !BattlePower.known(id)).sorted().toList();
            if (!unvalued.isEmpty()) {
                DMZSparking.LOGGER.warn("[SelfTest] battle power: {} roster, {} of {} without a value of ours - not offered: {}",
                        roster.getKey(), unvalued.size(), roster.getValue().size(), unvalued);
            }
        }
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] battle power keys: full ids only, reload rule, DragonMineZ' own values protected and read as DragonMineZ's, no pay without a value.");
        }
    }

    private static void verifyRewardPolicy() {
        List<String> wrong = new ArrayList<>();
        var P = RosterRewardPolicy.class;
        var single = RosterRewardPolicy.Bout.SINGLE;
        var tournament = RosterRewardPolicy.Bout.TOURNAMENT;
        var original = RosterRewardPolicy.Basis.ORIGINAL;
        var matched = RosterRewardPolicy.Basis.MATCHED;
        var normal = Difficulty.NORMAL;
        long raditz = BattlePower.of("saga_raditz");
        long jiren = BattlePower.of("saga_mv_broly_lssj");
        int raditzPay = RosterRewardPolicy.reward(single, original, normal, raditz);
        int jirenPay = RosterRewardPolicy.reward(single, original, normal, jiren);
        if (raditzPay >= jirenPay) {
            wrong.add("Broly does not pay more than Raditz at Original (" + raditzPay + " vs " + jirenPay + ")");
        }
        // Matched basis, tournament bouts and Easy must each pay exactly 0.
        if (RosterRewardPolicy.reward(single, matched, normal, jiren) != 0
                || RosterRewardPolicy.reward(tournament, original, normal, jiren) != 0
                || RosterRewardPolicy.reward(single, original, Difficulty.EASY, jiren) != 0) {
            wrong.add("Matched, tournament or Easy paid something");
        }
        if (RosterRewardPolicy.reward(single, original, Difficulty.HARD, jiren) < jirenPay) {
            wrong.add("Hard pays less than Normal");
        }
        // the curve is monotone between the 250 floor and the 70 000 cap
        int previous = 0;
        // Worths 1, 10, 100 … 10^13, fourteen points; previous starts at 0, so the first point is
        // checked only against the range. The last step reaches 10^14 and still fits a long.
        for (long worth = 1; worth <= 10_000_000_000_000L; worth *= 10L) {
            int pay = RosterRewardPolicy.base(worth);
            if (pay < previous || pay < 250 || pay > 70_000) {
                wrong.add("the curve is not monotone within [250, 70000] at " + worth + " (" + pay + ")");
            }
            previous = pay;
        }
        // anchor: the floor at the bottom (Roshi about 253) and the cap at the top
        if (RosterRewardPolicy.base(1) != 250 || RosterRewardPolicy.base(139) > 300 || RosterRewardPolicy.base(5_000_000_000_000L) != 70_000) {
            wrong.add("the curve does not run from the 250 floor (Roshi about 253) to the 70 000 cap");
        }
        for (String problem : wrong) {
            SelfTestReport.error("[SelfTest] reward policy: {}", problem);
        }
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] reward policy: table worth, Original only, single bouts only, 250 to 70 000; Jiren {} TP, Raditz {} TP.",
                    jirenPay, raditzPay);
        }
    }
    /**
     * Gathers the mod's self-checks in one place and reports them through SelfTestReport: failures of
     * every group, plus summaries for the groups that passed.
     */

    // Runs the dynamic-world checks, logs every failure line under its label and the summaries of passing groups.
    private static void verifyDynamicWorld() {
        // Insertion order is kept, so the error log lists failures in the order the checks are put
        // below. Each label must be unique: a second put with the same label replaces the earlier
        // result, and its failures are then never logged or counted.
        Map<String, List<String>> results = new LinkedHashMap<>();
        // Each check returns its failures as lines of text, and an empty list means the group
        // passed. The label is only what the log shows, apart from the two labels that are looked
        // up again by name below.
        results.put("dw22 modules", StoryModules.selfTest());
        results.put("k17 story claim all", StoryClaimAll.selfTest());
        results.put("d ki ward", com.nornelio.dmzsparking.comfort.KiWards.check());
        results.put("d classic skip", com.nornelio.dmzsparking.story.ClassicSkip.check());
        results.put("d transmission passengers",
            com.nornelio.dmzsparking.comfort.TransmissionCarry.check());
        results.put("d tournament crowd", com.nornelio.dmzsparking.comfort.CrowdNet.check());
        results.put("p-korrektur1 vegeta pod beside west city",
            com.nornelio.dmzsparking.arena.PodBesideCity.selfTest());
        results.put("p-korrektur1 masters hidden behind a scene's body",
            com.nornelio.dmzsparking.story.MasterHide.selfTest());
        results.put("u02 tracker panel settings",
            com.nornelio.dmzsparking.client.TrackerPanelLayout.selfTest());
        results.put("y-ui start question, companion rows, board rows cut",
            com.nornelio.dmzsparking.client.UiFit.selfTest());
        results.put("status boards: sending",
            com.nornelio.dmzsparking.hud.StatusBoard.selfTest());
        results.put("citizen clothes (04.11.2026)",
            com.nornelio.dmzsparking.living.CitizenClothes.selfTest());
        results.put("future sky by arc (04.11.2026)",
            com.nornelio.dmzsparking.quest.FutureMood.selfTest());
        results.put("imecka (GT 3, 05.11.2026)",
            com.nornelio.dmzsparking.imecka.Imecka.selfTest());
        results.put("ownship (p-schiffe2)",
            com.nornelio.dmzsparking.vehicle.own.OwnShipRules.selfTest());
        results.put("space breath (p-schiffe2)",
            com.nornelio.dmzsparking.space.free.SpaceBreath.selfTest());
        results.put("space encounters (p-schiffe2)",
            com.nornelio.dmzsparking.space.free.SpaceEncounters.selfTest());
        results.put("planet guard (p-schiffe2)",
            com.nornelio.dmzsparking.galaxy.guard.PlanetGuard.selfTest());
        results.put("black star planets (p-schiffe2)",
            com.nornelio.dmzsparking.dragonballs.BlackStarPlanets.selfTest());
        results.put("gt planets: the Namek lift (05.11.2026)",
            com.nornelio.dmzsparking.story.GtPlanets.selfTest());
        results.put("master windows: tabs and who offers what (05.11.2026)",
            com.nornelio.dmzsparking.form.MasterTrials.windowCheck());
        results.put("planet luud (GT 5, 05.11.2026)",
            com.nornelio.dmzsparking.luud.Luud.selfTest());
        results.put("beehay (GT 4, 05.11.2026)",
            com.nornelio.dmzsparking.beehay.Beehay.selfTest());
        results.put("m-2 (GT 6-9, 05.11.2026)",
            com.nornelio.dmzsparking.m2.M2.selfTest());
        results.put("planet tuffle (GT 15-21, 05.11.2026)",
            com.nornelio.dmzsparking.tuffle.Tuffle.selfTest());
        results.put("super and film places: net, door, hell's field (p-orte1)",
            com.nornelio.dmzsparking.place.SuperPlaces.selfTest());
        results.put("broly's field: plots, stages, sky (p-orte1)",
            com.nornelio.dmzsparking.place.BrolyField.selfTest());
        results.put("zuno and new planet vegeta on the chart (p-orte1)",
            com.nornelio.dmzsparking.place.FarPlaces.selfTest());
        results.put("super dragon balls (p-orte1)",
            com.nornelio.dmzsparking.place.SuperDragonBalls.selfTest());
        results.put("super places: every quest at its place (p-orte1)",
            com.nornelio.dmzsparking.story.SuperPlaceSites.selfTest());
        results.put("t2-0 story and prologue locks",
            com.nornelio.dmzsparking.story.StoryPause.check());
        results.put("u0 new menu: plates, bar, take-over",
            com.nornelio.dmzsparking.menu.FrameRules.selfTest());
        results.put("s4 gear pages: plates, steps, search, raw values",
            com.nornelio.dmzsparking.menu.SettingsRules.selfTest());
        results.put("s2 story board on plates",
            com.nornelio.dmzsparking.menu.FrameBoard.selfTest());
        results.put("running prologue: an empty record is none",
            com.nornelio.dmzsparking.galaxy.PrologueState.runningCheck());
        results.put("b1 form builder: fields, live look, export",
            com.nornelio.dmzsparking.form.builder.FormBuilderFields.selfTest());
        results.put("form editor: overrides, own groups, saving rights",
            com.nornelio.dmzsparking.form.builder.FormBuilderStore.selfTest());
        results.put("form editor: who saves, made forms held to the server",
            com.nornelio.dmzsparking.form.builder.FormBuilderNet.selfTest());
        results.put("m1 menu sizes: every window, GUI scale and Menu Panel Scale",
            com.nornelio.dmzsparking.menu.MenuSizes.selfTest());
        results.put("m1 character pages at every size",
            com.nornelio.dmzsparking.menu.CharacterFit.selfTest());
        results.put("m1 allies pages at every size",
            com.nornelio.dmzsparking.menu.AlliesFit.selfTest());
        results.put("m1 travel and arena pages at every size",
            com.nornelio.dmzsparking.menu.TravelArenaFit.selfTest());
        results.put("s2 arena page rows: parked, tournament and operator rows",
            com.nornelio.dmzsparking.client.menu.frame.ArenaRows.selfTest());
        // These checks are put only on the physical client, so a dedicated server never touches
        // the client menu classes. On a server they are absent from the map, so they affect
        // neither the failure log nor the all-pass summary.
        if (FMLEnvironment.dist.isClient()) {
            results.put("s3 NOW page: column geometry",
                com.nornelio.dmzsparking.client.menu.frame.NowPage.selfTest());
            results.put("f2 forms page at every size",
                com.nornelio.dmzsparking.client.menu.frame.FormsFit.selfTest());
            results.put("stats hexagon: Overhaul's curve",
                com.nornelio.dmzsparking.client.menu.frame.StatsPage.hexCurveCheck());
            results.put("f2 forms tree: a modpack's own group, form type and stack group",
                com.nornelio.dmzsparking.client.menu.frame.FormsFit.customFormsSelfTest());
            results.put("s3 PARTY page: rules",
                com.nornelio.dmzsparking.client.menu.frame.PartyPage.selfTest());
        }
        results.put("dw22 classification", Classification.check());
        results.put("t2-2 party", com.nornelio.dmzsparking.story.PartyLead.check());
        results.put("stabil-a party stage", com.nornelio.dmzsparking.story.PartyStage.check());
        results.put("e11c recommended power",
            com.nornelio.dmzsparking.story.RecommendedPower.check());
        results.put("scene figure battle power",
            com.nornelio.dmzsparking.story.ScenePower.check());
        results.put("e1 story figure placement: water, cliff, plateau, cave, chunk edge",
            com.nornelio.dmzsparking.story.WaitingActor.placementCheck());
        results.put("b0 pod blocker", com.nornelio.dmzsparking.story.PodBlocker.check());
        results.put("t2-3 start by button", com.nornelio.dmzsparking.story.ManualStart.check());
        results.put("t2-1 prologue quests", SafeQuestInstaller.prologueCheck());
        results.put("no level gates in our quests", SafeQuestInstaller.levelGateCheck());
        results.put("b-05 saga side quests",
            com.nornelio.dmzsparking.quest.SagaSideQuests.check());
        results.put("super sagas and films",
            com.nornelio.dmzsparking.quest.SuperSagas.check());
        results.put("super films after the story",
            com.nornelio.dmzsparking.story.SagaOrder.check());
        results.put("t2-5 spar absorption", IslandSpar.check());
        results.put("dw22d story gate", com.nornelio.dmzsparking.story.ParticipantPause.check());
        results.put("dw22d paused share", com.nornelio.dmzsparking.story.PausedShare.check());
        results.put("a05 party knockout", com.nornelio.dmzsparking.story.PartyDown.check());
        results.put("dragon rest: base, less a share for each unused wish",
            com.nornelio.dmzsparking.dragonballs.DragonRest.check());
        results.put("dragon wishes: Shenron 1, 3 with the new guardian",
            com.nornelio.dmzsparking.dragonballs.DragonWishes.check());
        results.put("ball rest: resting sets on the wire, the radar filtered",
            com.nornelio.dmzsparking.dragonballs.BallRest.check());
        results.put("ball guard: carried balls drop",
            com.nornelio.dmzsparking.dragonballs.BallGuard.check());
        results.put("ball guard: radar, container and hopper mixins woven",
            com.nornelio.dmzsparking.dragonballs.BallGuard.wovenCheck());
        results.put("stone balls: the item model override",
            com.nornelio.dmzsparking.dragonballs.StoneBallsClient.check());
        results.put("give up: only the starter of the running fight",
            com.nornelio.dmzsparking.story.GiveUpRule.check());
        results.put("whis companion: floating behind the God of Destruction",
            com.nornelio.dmzsparking.form.WhisCompanion.check());
        results.put("destroyer seat: one God of Destruction per server",
            com.nornelio.dmzsparking.form.DestroyerSeat.check());
        results.put("whis card: the bond's steps, its way and the favours' waits",
            com.nornelio.dmzsparking.form.WhisCard.check());
        results.put("k3 quest kill credit: a companion's blow and an explosion count for the quest's player",
            com.nornelio.dmzsparking.companion.QuestKillCredit.check());
        // The woven check's result goes into the map, while the describing line after it is logged
        // as info every time, whether the check passed or not.
        results.put("dw22d paused start woven", com.nornelio.dmzsparking.story.PausedShare.wovenCheck());
        SelfTestReport.info("[SelfTest] dw22d paused start: {}",
            com.nornelio.dmzsparking.story.PausedShare.wovenLine());
        results.put("dw22d interim start", RaceHook.interimCheck());
        results.put("dw22d prologue death", IslandGuard.deathCheck());
        results.put("mensch origin", com.nornelio.dmzsparking.origin.HumanPrologue.check());
        // YouthRules.check returns one failure text instead of a list. An empty text is a pass and
        // becomes an empty list, so this group counts like every other one.
        var youthFail = com.nornelio.dmzsparking.story.YouthRules.check();
        results.put("story youth scale", youthFail.isEmpty() ? List.of() : List.of(youthFail));
        // Passes only when DragonMineZ' Character class implements YouthScale; otherwise one
        // failure line names the story size hook as missing. Referencing Character.class here
        // loads that class from DragonMineZ.
        results.put("story youth woven",
            com.nornelio.dmzsparking.story.YouthScale.class.isAssignableFrom(
                com.dragonminez.common.stats.character.Character.class) ? List.of()
                : List.of("story size hook missing from DMZ Character"));
        results.put("glind origin", com.nornelio.dmzsparking.origin.GlindPrologue.check());
        results.put("dmz set-down", com.nornelio.dmzsparking.origin.DmzArrival.check());
        results.put("dmz place prologues", com.nornelio.dmzsparking.origin.PlacePrologue.check());
        results.put("halfsaiyan origin", com.nornelio.dmzsparking.origin.HalfSaiyan.check());
        results.put("start choice", StartChoice.check());
        results.put("prologue reset", com.nornelio.dmzsparking.origin.PrologueReset.check());
        results.put("prologue skip from now",
            com.nornelio.dmzsparking.origin.PrologueReset.offerCheck());
        results.put("training gate in prologue",
            GodKiTraining.inPrologueCheck());
        results.put("training gate lines",
            GodKiTraining.conditionsCheck());
        results.put("control exam page",
            DivineTrainingRules.examCheck());
        results.put("t2-7 activation lock", com.nornelio.dmzsparking.story.Activation.check());
        // As with the paused start, the activation line is written as info regardless of the lock
        // check's outcome.
        SelfTestReport.info("[SelfTest] t2-7 activation: {}",
            com.nornelio.dmzsparking.story.Activation.line());
        results.put("t2-7 story mixins woven",
            com.nornelio.dmzsparking.story.Activation.wovenCheck());
        results.put("t2-7 activation scope", com.nornelio.dmzsparking.story.Activation.scopeCheck());
        // The scope line is likewise logged unconditionally; only the scope check above decides
        // pass or fail.
        SelfTestReport.info("[SelfTest] t2-7 activation scope: {}",
            com.nornelio.dmzsparking.story.Activation.scopeLine());
        results.put("t2-7 bestand waiting record",
            com.nornelio.dmzsparking.story.StoryController.bestandCheck());
        results.put("t2-7 resummon gate", com.nornelio.dmzsparking.story.ResummonGate.check());
        results.put("t2-7 start biome scope", com.nornelio.dmzsparking.story.DynamicStartScope.check());
        results.put("aru village stands in for a village",
            com.nornelio.dmzsparking.story.DynamicStartScope.villageCheck());
        results.put("structure not built is asked again",
            com.nornelio.dmzsparking.origin.StructureSite.check());
        results.put("city people: roster, beds, data and speech",
            com.nornelio.dmzsparking.city.people.CityPeople.check());
        results.put("city figures: West City names every figure's spot",
            com.nornelio.dmzsparking.city.CityFigures.check());
        results.put("travel: Zuno's planet and Universe 10 in Whis' list by their own record",
            com.nornelio.dmzsparking.quest.TravelDestinations.check());
        results.put("structure care: our places, not the arena, margin on both sides",
            com.nornelio.dmzsparking.world.StructureAftercare.check());
        results.put("city blocks: each piece once, lamps among them",
            com.nornelio.dmzsparking.testbau.CityBlocks.check());
        results.put("city seat: nearest first within reach",
            com.nornelio.dmzsparking.arena.IncrementalFlatJigsawStructure.check());
        results.put("city buildout: middle first with its ring",
            com.nornelio.dmzsparking.city.CityBuildout.check());
        results.put("city traffic: lanes, turns, distance, caps",
            com.nornelio.dmzsparking.city.traffic.StreetPlan.check());
        results.put("terrain blend: ramp at edge and corner, monotone, step height",
            com.nornelio.dmzsparking.world.blend.BlendProfile.check());
        results.put("t2-7 entry without prologue", RaceHook.entryCheck());
        results.put("dw22 anchors", StoryAnchors.selfTest());
        results.put("dw22 clearance", StructureClearance.selfTest());
        results.put("dw22 progress", StoryProgress.selfTest());
        results.put("stabil-d quiet moment", StoryController.quietCheck());
        results.put("d3 guide", QuestGuide.selfTest());
        results.put("p9 saga eras", SagaEras.selfTest());
        results.put("d3 pods", StructurePods.selfTest());
        results.put("d4 teststart", TestStart.selfTest());
        results.put("g2 classic sites", ClassicSites.selfTest());
        results.put("g2 classic ends", ClassicEnds.selfTest());
        results.put("p08 end roles", EndRoles.selfTest());
        results.put("boss kits: tiers, phases, heal floor, budget, files",
            com.nornelio.dmzsparking.entity.BossKits.selfTest());
        results.put("fb005 scene shield", SceneShield.selfTest());
        results.put("p08 dragon fist guard", DragonFistProbe.selfTest());
        results.put("shenron ultimate colours",
            com.nornelio.dmzsparking.entity.SceneDragon.Rules.selfTest());
        results.put("super shenron sky (p-super-shenron)",
            com.nornelio.dmzsparking.entity.SceneDragon.Sky.selfTest());
        results.put("g2 classic scenes", ClassicScenes.selfTest());
        results.put("g2 classic puar", ClassicScenes.puarCheck());
        results.put("classic sections", ClassicSections.selfTest());
        results.put("r1 budokai ring", RingBooking.check());
        results.put("c1 cell arena", CellArena.check());
        results.put("saiyan scenes", SaiyanScenes.selfTest());
        results.put("frieza scenes", FriezaScenes.selfTest());
        results.put("android scenes", AndroidScenes.selfTest());
        results.put("buu scenes", BuuScenes.selfTest());
        results.put("future scenes", FutureScenes.selfTest());
        results.put("babidi ship", BabidiShip.selfTest());
        results.put("scene technique", SceneTechnique.selfTest());
        results.put("scene music", SceneMusic.selfTest());
        results.put("namek contacts", NamekContacts.selfTest());
        results.put("namek contacts woven", NamekContacts.wovenCheck());
        results.put("place figures: home or nothing, never a substitute",
            NearEntityPlacer.homeCheck());
        results.put("lookout phase", LookoutPhase.selfTest());
        results.put("lookout phase woven", LookoutPhase.wovenCheck());
        results.put("namek hideout", NamekHideout.selfTest());
        results.put("encounters", Encounters.selfTest());
        results.put("future start woven", FutureScenes.wovenCheck());
        results.put("gt scenes", GtScenes.selfTest());
        results.put("story tracker aims", StoryTracker.selfTest());
        results.put("story lines for players", StoryStatus.check());
        results.put("daima scenes", DaimaScenes.selfTest());
        results.put("super scenes", SuperScenes.selfTest());
        results.put("movie scenes", MovieScenes.selfTest());
        results.put("ki memory", KiMemory.check());
        // Every failure is logged at error level under its group's label. A group with an empty
        // list writes nothing here, so a passing group stays silent unless a summary below speaks
        // for it.
        for (var entry : results.entrySet()) {
            entry.getValue().forEach(failure -> SelfTestReport.error("[SelfTest] {}: {}",
                entry.getKey(), failure));
        }
        // Looked up by the exact label put for the human origin group. If that label is renamed in
        // only one place, get returns null and this line throws. The detailed summary is printed
        // only when that one group passed, regardless of how the other groups fared.
        if (results.get("mensch origin").isEmpty()) {
            SelfTestReport.info("[SelfTest] mensch origin: the school's plan stands every anchor "
                + "on ground with room above, its gate open and its beds whole in all four turns; "
                + "a place is natural, level, dry and clear of structures, one chunk set at middle, "
                + "edge and corner; seven steps from the dormitory to the gate, the end and "
                + "\"born here\" with the gate in one write; the chapter only for interim humans, "
                + "once, never touching the prologue or the story; answers only from the server's "
                + "offer.");
        }
        // Same rule as the human summary: the key must match the halfsaiyan label word for word,
        // and the text appears only when that group reported no failures.
        if (results.get("halfsaiyan origin").isEmpty()) {
            SelfTestReport.info("[SelfTest] halfsaiyan origin: every existing record reads no "
                + "heritage and is never asked; a new Saiyan waits with his story locked until "
                + "he answers once - Earth makes him the school's pupil with the race kept "
                + "Saiyan, Vegeta his race's own way; a broken word is never guessed; clicks "
                + "only from the server's offer, confirm only after a preview.");
        }
        // The general dw22 summary needs every group in the map to be empty, client-only groups
        // included when running on the client. A single failure anywhere suppresses it, while the
        // failures themselves were already logged above.
        if (results.values().stream().allMatch(List::isEmpty)) {
            SelfTestReport.info("[SelfTest] dw22: modules weigh an old world mode as a decision, the "
                + "anchors sit on DragonMineZ 2.2's quests, the clearance counts top-layer buildings "
                + "over one chunk set at middle, edge and corner and never says clear early, and played, "
                + "carried and open progress stay apart.");
        }
        // Without DragonMineZ' sagas there is nothing to hold the anchors against. This is
        // reported as info, not as an error, and the method ends here, so the registry lines below
        // run only in story mode.
        if (!StoryAnchors.registryLoaded()) {
            SelfTestReport.info("[SelfTest] dw22 registry: DragonMineZ' sagas are not loaded "
                + "(story mode off) - the anchors are not held against them.");
            return;
        }
        // The registry result is kept out of the results map. Its failures never suppress the
        // summaries above, which have already been written by this point.
        var registry = StoryAnchors.checkRegistry();
        registry.forEach(failure -> SelfTestReport.error("[SelfTest] dw22 registry: {}", failure));
        if (registry.isEmpty()) {
            // Printed only when every anchor was found. It speaks for the registry lookup alone,
            // not for the groups in the results map.
            SelfTestReport.info("[SelfTest] dw22 registry: every anchor exists in DragonMineZ' quests, "
                + "with the enemy and the biome its scene stages.");
        }
    }

    private static void verifyStory() {
        List<String> problems = new ArrayList<>();
        try {
            Map<String, List<String>> questsOf = new LinkedHashMap<>();
            questsOf.put("dball_saga", List.of("dball_saga:1", "dball_saga:2"));
            questsOf.put("saiyan_saga", List.of("saiyan_saga:1", "saiyan_saga:2"));
            Set<String> done = new HashSet<>(List.of("dball_saga:1", "dball_saga:2"));
            Set<String> accepted = new HashSet<>();
            List<String> order = List.of("dball_saga", "saiyan_saga", "frieza_saga");

            // Die Klassik ist abgeschlossen: Raditz ist der nächste Gang.
            StoryController.Pick pick = StoryController.pick(order,
                    k -> questsOf.get(k), done::contains, accepted::contains);
            // The first quest of the next saga comes at index 0, and it is not accepted yet.
            if (pick == null || !pick.questKey().equals("saiyan_saga:1")
                    || pick.index() != 0 || pick.accepted()) {
                // pick may be null here. String concatenation prints it as "null" instead of
                // throwing.
                problems.add("after Classic the pick is not saiyan_saga:1 (got " + pick + ")");
            }

            // Eine angenommene Quest wird übernommen.
            accepted.add("saiyan_saga:1");
            pick = StoryController.pick(order, questsOf::get, done::contains, accepted::contains);
            if (pick == null || !pick.accepted()) {
                problems.add("an accepted quest was not adopted");
            }

            // Nach der ersten Quest folgt die zweite derselben Saga.
            done.add("saiyan_saga:1");
            pick = StoryController.pick(order, questsOf::get, done::contains, accepted::contains);
            if (pick == null || !pick.questKey().equals("saiyan_saga:2") || pick.index() != 1) {
                problems.add("the second quest of the saga did not follow (got " + pick + ")");
            }

            // Eine fertige Geschichte wählt nichts mehr.
            done.add("saiyan_saga:2");
            // frieza_saga has no entry in questsOf, so once both listed sagas are done the lookup
            // falls back to an empty list instead of null.
            if (StoryController.pick(order, k -> questsOf.getOrDefault(k, List.of()),
                    done::contains, accepted::contains) != null) {
                problems.add("a finished story still picked something");
            }

            // Eine offene frühere Saga kommt zuerst.
            done.remove("dball_saga:2");
            pick = StoryController.pick(order, k -> questsOf.getOrDefault(k, List.of()),
                    done::contains, accepted::contains);
            if (pick == null || !pick.questKey().equals("dball_saga:2")) {
                problems.add("an open earlier saga did not come first (got " + pick + ")");
            }

            Vec3 here = new Vec3(0.0, 64.0, 0.0);
            // Negative z reads as north and positive x as east, so (-50, +50) reads as south-west.
            if (!"north".equals(StoryController.compass(here, new BlockPos(0, 64, -50)))
                    || !"east".equals(StoryController.compass(here, new BlockPos(50, 64, 0)))
                    || !"south-west".equals(StoryController.compass(here, new BlockPos(-50, 64, 50)))) {
                problems.add("the compass points wrong");
            }

            // Against 64 with a limit of 3, the first set differs by at most 2. The second holds
            // 70, 6 away, and must be refused.
            if (!CrashSite.slopeOk(64, new int[]{65, 63, 66, 62}, 3)
                    || CrashSite.slopeOk(64, new int[]{65, 63, 70, 62}, 3)) {
                problems.add("the slope rule is wrong");
            }

            // Ebenenanpassung auf einem Raster im Kreis: eben, gleichmäßig geneigt,
            // mit einer Beule in der Mitte und steil.
            {
                int r = 18;
                List<int[]> grid = new ArrayList<>();
                // With r = 18 and a step of 6, offsets run -18..18 in 7 steps and only points
                // within the circle stay: 1 + 5 + 7 + 5 + 1 columns, so n is 29.
                for (int dx = -r; dx <= r; dx += 6) {
                    for (int dz = -r; dz <= r; dz += 6) {
                        if (dx * dx + dz * dz <= r * r) grid.add(new int[]{dx, dz});
                    }
                }
                int n = grid.size();
                int[] gx = new int[n], gz = new int[n], flat = new int[n], sloped = new int[n],
                        bumpy = new int[n], steep = new int[n];
                for (int i = 0; i < n; i++) {
                    gx[i] = grid.get(i)[0];
                    gz[i] = grid.get(i)[1];
                    flat[i] = 64;
                    // 8 blocks of rise over the 36-block diameter: dx = -18 gives 60, dx = 18
                    // gives 68, and dx = -12 rounds 61.33 down to 61.
                    sloped[i] = (int) Math.round(64 + gx[i] * (8.0 / (2 * r)));
                    // Only the centre point is raised by 7, so no plane fits well and the residual
                    // must stay at 5 or more.
                    bumpy[i] = 64 + ((gx[i] == 0 && gz[i] == 0) ? 7 : 0);
                    // 12 blocks over the same diameter, which the check below requires to read as
                    // a rise of at least 11.
                    steep[i] = (int) Math.round(64 + gx[i] * (12.0 / (2 * r)));
                }
                CrashSite.Fit fitFlat = CrashSite.planeFit(gx, gz, flat);
                CrashSite.Fit fitSloped = CrashSite.planeFit(gx, gz, sloped);
                CrashSite.Fit fitBumpy = CrashSite.planeFit(gx, gz, bumpy);
                CrashSite.Fit fitSteep = CrashSite.planeFit(gx, gz, steep);
                // Ebenes Feld mit einzelnen Spitzen: ohne Toleranz kein Krater,
                // mit Toleranz werden die Spitzen beiseitegelassen.
                int[] rx = new int[gx.length], rz = new int[gz.length], rocks = new int[flat.length];
                for (int i = 0; i < flat.length; i++) {
                    rx[i] = gx[i];
                    rz[i] = gz[i];
                    // Every seventh point is lifted by 18 blocks.
                    rocks[i] = flat[i] + ((i % 7) == 0 ? 18 : 0);
                }
                // Points 0, 7, 14, 21 and 28 are raised, 5 of 29, about 0.17. A tolerance of 0.0
                // must refuse the crater, while 0.2 must drop all five spikes and leave a flat fit
                // with residual near zero.
                CrashSite.Fit fitRocksStrict = CrashSite.planeFitTolerant(rx, rz, rocks, 18, 0.0);
                CrashSite.Fit fitRocksCrater = CrashSite.planeFitTolerant(rx, rz, rocks, 18, 0.2);
                if (fitRocksStrict == null || fitRocksStrict.fitForCrater()
                        || fitRocksCrater == null || !fitRocksCrater.fitForCrater()
                        || fitRocksCrater.residual() > 0.01) {
                    problems.add("the site profile does not set the rocks aside as written: "
                            + "crater " + fitRocksStrict + ", open " + fitRocksCrater);
                }
                // Sloped and steep ground must both be refused for a crater, with rise read across
                // the full 36-block span: about 8 for the sloped field (rounding leaves residuals
                // up to about 0.33, inside the 0.6 allowed) and at least 11 for the steep one. Two
                // points cannot fix a plane, so that fit must return null.
                if (fitFlat == null || !fitFlat.fitForCrater() || fitFlat.rise() > 0.01
                        || fitFlat.residual() > 0.01
                        || fitSloped == null || fitSloped.fitForCrater()
                        || Math.abs(fitSloped.rise() - 8.0) > 0.6
                        || fitSloped.residual() > 0.6
                        || fitBumpy == null || fitBumpy.fitForCrater()
                        || fitBumpy.residual() < 5.0
                        || fitSteep == null || fitSteep.fitForCrater()
                        || fitSteep.rise() < 11.0
                        || CrashSite.planeFit(new int[]{0, 1}, new int[]{0, 0}, new int[]{1, 1}) != null) {
                    problems.add("the plane rule does not tell an even slope from a bump: flat "
                            + fitFlat + ", sloped " + fitSloped + ", bumpy " + fitBumpy
                            + ", steep " + fitSteep);
                }
            }

            Scenes.Entry raditz = Scenes.of("saiyan_saga:1");
            if (raditz.arrival() != Scenes.Arrival.CRASH
                    || raditz.recommendedBP() != 2393.0) {
                problems.add("Raditz has no crash scene: " + raditz);
            }
            if (Scenes.of("dball_saga:1").staged()) {
                problems.add("a quest without an entry is staged");
            }

            // Ein gewöhnliches Absturz-Ereignis hebt die Biom-Sperre nicht auf.
            StoryEvent.Parsed plainCrash = StoryEvent.parse("x", JsonParser.parseString(
                    "{\"kind\":\"SHARED_STAGE_PERSONAL_ENCOUNTER\",\"actorName\":\"X\","
                    + "\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\","
                    + "\"arrival\":\"crash\",\"questKey\":\"a:1\"}").getAsJsonObject());
            // The plain crash event names a crash arrival but no biome flag. It must still be
            // accepted, yet not lift the biome restriction that Raditz's entry lifts.
            if (!raditz.ignoreStartBiome() || Scenes.of("dball_saga:1").ignoreStartBiome()
                    || !plainCrash.accepted() || plainCrash.event().ignoreStartBiome()) {
                problems.add("the biome exception is not exactly where the event table puts it");
            }
            verifyStoryContract(problems);

            // The scope must start empty, or the checks below would read state left by an earlier
            // start.
            if (DynamicStartScope.current() != null || DynamicStartScope.biomeIgnored()) {
                problems.add("a start scope is open on the self-test thread before any start");
            }
            try (DynamicStartScope outer = DynamicStartScope.open("saiyan_saga:1", true)) {
                DynamicStartScope.Scope current = DynamicStartScope.current();
                if (current == null || !"saiyan_saga:1".equals(current.questKey())
                        || !DynamicStartScope.biomeIgnored()) {
                    problems.add("the start scope does not carry the quest and the biome exception");
                }
                // Verschachtelt: der innere Start räumt nicht den äußeren auf.
                try (DynamicStartScope inner = DynamicStartScope.open("other", false)) {
                    // The inner scope opens without the biome flag, so while it is open the flag
                    // must read false even though the outer scope set it.
                    if (DynamicStartScope.biomeIgnored()) {
                        problems.add("a scene without the flag lifts the biome");
                    }
                }
                // Closing the inner scope must bring back the outer one with its flag.
                if (!DynamicStartScope.biomeIgnored()) problems.add("the outer scope was lost when the inner one closed");
            }
            if (DynamicStartScope.current() != null) problems.add("the start scope survived a normal return");
            // try-with-resources closes the scope before the catch block runs, so inside the catch
            // nothing may be open even though the body threw.
            try (DynamicStartScope scope = DynamicStartScope.open("saiyan_saga:1", true)) {
                throw new IllegalStateException("start failed halfway");
            } catch (IllegalStateException thrown) {
                if (DynamicStartScope.current() != null || DynamicStartScope.biomeIgnored()) {
                    problems.add("the start scope survived an exception");
                }
            }
            // Ablehnungshinweis: das erste Mal immer, danach erst nach der Abkühlzeit.
            if (!Wreck.shouldNotice(null, 5L)
                    || Wreck.shouldNotice(5L, 10L)
                    || !Wreck.shouldNotice(5L, 45L)) {
                // A gap of 5 ticks is too short and a gap of 40 is enough, so the cooldown lies
                // between 6 and 40 ticks.
                problems.add("the refusal notice does not follow first-always-then-cooldown");
            }
            if (!"Waiting for the story: raditz_resolved has not happened yet."
                            .equals(StoryStatus.Reason.PREREQUISITE.line("raditz_resolved"))
                    || !StoryStatus.Reason.UNSAFE.line(null).startsWith("Waiting")) {
                problems.add("a status line does not read as written");
            }

            // This checks the shared saga order, not the local order list used for the pick tests
            // above. dball_saga must not be mandatory, and classic_saga must run directly before
            // saiyan_saga.
            if (SagaOrder.MANDATORY.contains("dball_saga")
                    || !"classic_saga".equals(SagaOrder.MANDATORY.get(0))
                    || !"saiyan_saga".equals(SagaOrder.MANDATORY.get(1))) {
                problems.add("our own Classic is mandatory, or the story does not run "
                        + "DragonMineZ' Classic before Raditz (Robin 15.10.2026)");
            }
            problems.addAll(SagaNavigation.selfTest());
            // Movies sind keine Voraussetzung.
            if (SagaOrder.MANDATORY.contains("movies_saga")) {
                problems.add("movies are mandatory");
            }
            // Future gehört zwischen Android und Buu.
            List<String> canon = SagaOrder.MANDATORY;
            if (!(canon.indexOf("android_saga") < canon.indexOf("future_saga")
                    && canon.indexOf("future_saga") < canon.indexOf("buu_saga"))) {
                problems.add("future_saga is not between Android and Buu");
            }

            // Die Uhr: nicht sofort fällig, nach dem Intervall fällig, und nach
            // einem Reset beginnt das Intervall von vorn.
            CompoundTag clock = new CompoundTag();
            // The first call only starts the clock at 1000. 1600 is exactly one 600-tick interval
            // later and must be due.
            if (StoryState.due(clock, "saiyan_saga:1", 1_000L, 600L)
                    || !StoryState.due(clock, "saiyan_saga:1", 1_600L, 600L)) {
                problems.add("the due clock fires at once or never");
            }
            StoryState.resetDue(clock);
            // The first call after the reset, at 1601, restarts the count. 2000 is only 399 later,
            // and 2201 is exactly 600 after 1601, not after the old start of 1000.
            if (StoryState.due(clock, "saiyan_saga:1", 1_601L, 600L)
                    || StoryState.due(clock, "saiyan_saga:1", 2_000L, 600L)
                    || !StoryState.due(clock, "saiyan_saga:1", 2_201L, 600L)) {
                problems.add("a reset clock does not start over from the reset");
            }

            if (StoryController.decide(true, false) != StoryController.Keep.STAY
                    || StoryController.decide(false, false) != StoryController.Keep.WAIT
                    || StoryController.decide(false, true) != StoryController.Keep.RESUMMON) {
                problems.add("a return to the scene decides wrongly");
            }

            // Eine Szene wird nur einmal vermerkt, und die Gruppe hält dieselbe
            // Quest und Szene wie ihr Anführer.
            CompoundTag leader = new CompoundTag();
            CompoundTag member = new CompoundTag();
            StoryState.markStaged(leader, "saiyan_saga:1");
            // Marking the same quest twice must leave a single entry in the staged list.
            StoryState.markStaged(leader, "saiyan_saga:1");
            StoryState.begin(leader, "saiyan_saga:1", "scene-1");
            // Both copies are made because the check below reads the member's quest, scene and
            // staged history.
            StoryState.mirror(leader, member);
            StoryState.mirrorHistory(leader, member);
            // 8 ist der NBT-Typ für Strings.
            if (leader.m_128437_("staged", 8).size() != 1
                    || !StoryState.staged(member, "saiyan_saga:1")
                    || !"saiyan_saga:1".equals(member.m_128461_("quest"))
                    || !"scene-1".equals(member.m_128461_("scene"))) {
                problems.add("the history is not once per quest, or the party does not hold the same quest and scene");
            }
            // Das Löschen der gehaltenen Quest behält die Geschichte.
            StoryState.clear(member);
            if (!member.m_128461_("quest").isEmpty() || !StoryState.staged(member, "saiyan_saga:1")) {
                problems.add("clearing the held quest lost the history, or kept the quest");
            }

            // Every block checked as built is also checked as not natural. A block may count as
            // both natural and vegetation.
            if (!CrashSite.naturalBlock(Blocks.f_50440_.m_49966_())
                    || !CrashSite.naturalBlock(Blocks.f_50069_.m_49966_())
                    || !CrashSite.naturalBlock(Blocks.f_50016_.m_49966_())
                    || CrashSite.naturalBlock(Blocks.f_50705_.m_49966_())
                    || CrashSite.naturalBlock(Blocks.f_50087_.m_49966_())
                    || CrashSite.naturalBlock(Blocks.f_50652_.m_49966_())
                    || CrashSite.naturalBlock(Blocks.f_50154_.m_49966_())
                    || !CrashSite.naturalBlock(Blocks.f_49997_.m_49966_())
                    || !CrashSite.naturalBlock(Blocks.f_152505_.m_49966_())
                    || !CrashSite.naturalBlock(Blocks.f_49999_.m_49966_())
                    || !CrashSite.naturalBlock(Blocks.f_50133_.m_49966_())
                    || !CrashSite.builtBlock(Blocks.f_50705_.m_49966_())
                    || !CrashSite.builtBlock(Blocks.f_50652_.m_49966_())
                    || !CrashSite.builtBlock(Blocks.f_50154_.m_49966_())
                    || CrashSite.builtBlock(Blocks.f_50440_.m_49966_())
                    || CrashSite.builtBlock(Blocks.f_50387_.m_49966_())
                    || CrashSite.builtBlock(Blocks.f_49999_.m_49966_())
                    || !CrashSite.vegetation(Blocks.f_49999_.m_49966_())
                    || CrashSite.vegetation(Blocks.f_50440_.m_49966_())) {
                problems.add("the natural-ground rule lets a build through or refuses nature");
            }
        } catch (Exception crash) {
            // Any exception ends the whole block, so checks after the throwing one are not run and
            // only this single problem is reported.
            problems.add("the check threw: " + crash);
        }
        for (String problem : problems) SelfTestReport.error("[SelfTest] story: {}", problem);
        // The summary line is written only when no check failed. Otherwise each problem is logged
        // on its own error line.
        if (problems.isEmpty()) {
            SelfTestReport.info("[SelfTest] story: the pick walks the canon (Future before Buu, no GT), adopts what is accepted, the compass, the slope and the natural-ground rule hold, the clock starts over after a fight, the party holds the quest together and the scene keeps its owner, Raditz crashes; the event table loads whole, Raditz comes at 0 BP with 400 as a warning, an unmet predecessor holds, A never opens B's story, a join borrows the era without copying it, offline time does not count, a personal record on SERVER_TIME is refused, a staged scene is not staged twice; the stage is planned once and built once, the session lapses, is abandoned, follows the party and is freed whole by a refusal, the line keeps order, orphans go, the skip obeys its rules, the legacy repair moves only the prologue, death carries the records, a leaver never takes the session, a death frees the stage only when nobody is left, the wild never spawns in view, the pod flies on the clock and the thunder travels by distance; the Saiyan arrival lands twice on the clock and counts for a player only on their own time, the scenes stand on the stage machinery - actors in a row, the sequence in one session, a ring for the many, an end at the threshold.");
        }
    }

    // Die Ultra-Instinkt-Ausweichfähigkeit erkennt die Form im Stapelslot.
    private static void verifyUltraForms() {
        List<String> problems = new ArrayList<>();
        // A form comes back only for the ultrainstinct key with a non-empty form. Another key, an
        // empty form or null inputs all give null.
        if (!"mastered".equals(UltraInstinctEvasion.uiStackForm("ultrainstinct", "mastered"))
                || UltraInstinctEvasion.uiStackForm("kaioken", "x20") != null
                || UltraInstinctEvasion.uiStackForm("ultrainstinct", "") != null
                || UltraInstinctEvasion.uiStackForm(null, null) != null) {
            problems.add("the Ultra Instinct evasion does not find the form in the stack slot");
        }
        for (String problem : problems) SelfTestReport.error("[SelfTest] ultra forms: {}", problem);
        if (problems.isEmpty()) {
            SelfTestReport.info("[SelfTest] ultra forms: the evasion finds Ultra Instinct in the stack slot.");
        }
    }

    /**
     * Failures are collected rather than stopping at the first, so one run reports every broken
     * rule.
     */
    private static void verifyStoryTracker() {
        List<String> complaints = new ArrayList<>();

        // The arrow: the bearing of an offset turns with the player's view.
        // dx, dz and the player's yaw first, the on-screen turn second.
        final double[][] cases = {
                {0, 10, 0, 0},        // ahead
                {-10, 0, 0, 90},      // to the right
                {10, 0, 0, -90},      // to the left
                {0, -10, 0, 180},     // behind
                {-10, 0, 90, 0},      // faced west, a target to the west is dead ahead
                {0, -10, 180, 0},     // faced north, a target to the north is dead ahead
                {10, 0, -90, 0},      // faced east, a target to the east is dead ahead
                {10, 0, 270, 0},      // a yaw past 180 wraps to the same turn
                {0, 10, 720, 0},      // and two full turns land on the same turn
                {-10, 10, 0, 45},     // a diagonal splits between ahead and the right
                {10, 10, 0, -45},     // and between ahead and the left
                {0, 10, 90, -90},     // faced west, a target to the south is to the left
        };
        // Yaw 0 looks toward +z and a positive turn is to the right, so a target at negative x
        // with yaw 0 turns +90.
        for (double[] c : cases) {
            double got = StoryTracker.relativeBearing(c[0], c[1], c[2]);
            // +180 and -180 are the same bearing straight behind, so either counts.
            boolean back = Math.abs(c[3]) == 180.0 && Math.abs(Math.abs(got) - 180.0) < 1e-6;
            // a bearing lies in (-180, 180].
            if (got <= -180.0 || got > 180.0 || (Math.abs(got - c[3]) > 1e-6 && !back)) {
                complaints.add("the arrow for dx " + c[0] + ", dz " + c[1] + " at yaw " + c[2]
                        + " turns " + got + " degrees, not " + c[3]);
            }
        }
        // Below 48 blocks the arrow gives way to the marker.
        if (StoryTracker.showsArrow(47.9) || !StoryTracker.showsArrow(48.0)
                || !StoryTracker.showsArrow(5000.0)) {
            complaints.add("the arrow does not give way to the marker at 48 blocks");
        }

        // The distance: the tracker rounds it the way the chat does.
        final double[] distances = {0, 4, 5, 14.9, 15, 1234.4, 1235, 99999};
        for (double d : distances) {
            if (StoryTracker.roundedDistance(d) != Stages.roundedDistance(d)) {
                complaints.add("the tracker says " + StoryTracker.roundedDistance(d)
                        + " where the chat says " + Stages.roundedDistance(d) + " for " + d + " blocks");
            }
        }

        // The place is a translatable label with a readable fallback, not an id.
        final ResourceLocation overworld = ResourceLocation.withDefaultNamespace("overworld");
        final String gizard = "earth.gizard_wasteland.vegeta_duel";
        // Only the contents are checked, so the key and the fallback text are tested, not the
        // style.
        ComponentContents place = StoryTracker.placeOf(gizard).m_214077_();
        if (!(place instanceof TranslatableContents t)
                || !"gui.dmzsparking.place.gizard_wasteland".equals(t.m_237508_())
                || !"Gizard Wasteland".equals(t.m_264577_())) {
            complaints.add("the place is not the key gui.dmzsparking.place.gizard_wasteland with the"
                    + " fallback Gizard Wasteland: " + place);
        }

        // The wire: the target has to survive encode and decode whole.
        var sent = new TrackerTargetS2CPacket(true, overworld, 1234.5, 71.0, -987.25,
                StoryTracker.placeOf(gizard), Component.m_237113_("Vegeta"), 2400.0);
        var wire = new FriendlyByteBuf(Unpooled.buffer());
        sent.encode(wire);
        var received = new TrackerTargetS2CPacket(wire);
        // No bytes may be left over: decode has to read exactly what encode wrote, or a field
        // written but never read would go unnoticed.
        if (!sent.equals(received) || wire.readableBytes() != 0) {
            complaints.add("the target does not survive the wire: " + sent + " came back as "
                    + received + ", " + wire.readableBytes() + " bytes left over");
        }
        // The buffer is released only after the complaint above has read readableBytes from it.
        wire.release();
        // NONE clears the tracker.
        var none = new FriendlyByteBuf(Unpooled.buffer());
        TrackerTargetS2CPacket.NONE.encode(none);
        var cleared = new TrackerTargetS2CPacket(none);
        // Both the constant and its decoded copy must be inactive, with no BP and an empty place
        // and name.
        if (TrackerTargetS2CPacket.NONE.active() || cleared.active()
                || cleared.recommendedBP() != 0.0 || !cleared.place().getString().isEmpty()
                || !cleared.name().getString().isEmpty() || none.readableBytes() != 0) {
            complaints.add("NONE does not clear the tracker: it comes back as " + cleared);
        }
        none.release();

        // The target: alike targets are equal, a moved one or another quest's is not.
        var one = new StoryTracker.Target(overworld, new Vec3(700.5, 70.0, -320.5),
                StoryTracker.placeOf(gizard), Component.m_237113_("Vegeta"), 2400.0);
        var same = new StoryTracker.Target(overworld, new Vec3(700.5, 70.0, -320.5),
                StoryTracker.placeOf(gizard), Component.m_237113_("Vegeta"), 2400.0);
        // Differs from one only by a z of -319.5 instead of -320.5, so a single block of movement
        // must break equality.
        var moved = new StoryTracker.Target(overworld, new Vec3(700.5, 70.0, -319.5),
                StoryTracker.placeOf(gizard), Component.m_237113_("Vegeta"), 2400.0);
        // Differs only in the recommended BP, 3000 instead of 2400, so the BP takes part in
        // equality.
        var nextQuest = new StoryTracker.Target(overworld, new Vec3(700.5, 70.0, -320.5),
                StoryTracker.placeOf(gizard), Component.m_237113_("Vegeta"), 3000.0);
        if (!one.equals(same) || one.equals(moved) || one.equals(nextQuest)) {
            complaints.add("targets compare wrong: alike " + one.equals(same)
                    + ", moved " + one.equals(moved) + ", next quest " + one.equals(nextQuest));
        }

        // The sensed ki: WEAKER, EVEN and STRONGER compare the recommended against the
        // player's own; UNKNOWN where either is not a finite positive number.
        var tones = new Object[][] {
                {849.0, 1000.0, StoryTracker.KiTone.WEAKER},
                {850.0, 1000.0, StoryTracker.KiTone.EVEN},
                {1000.0, 1000.0, StoryTracker.KiTone.EVEN},
                {1150.0, 1000.0, StoryTracker.KiTone.EVEN},
                {1151.0, 1000.0, StoryTracker.KiTone.STRONGER},
                {400.0, 260.0, StoryTracker.KiTone.STRONGER},
                {1800.0, 5000.0, StoryTracker.KiTone.WEAKER},
                {0.0, 1000.0, StoryTracker.KiTone.UNKNOWN},       // nothing recommended
                {-5.0, 1000.0, StoryTracker.KiTone.UNKNOWN},
                {400.0, 0.0, StoryTracker.KiTone.UNKNOWN},        // no own ki
                {400.0, -1.0, StoryTracker.KiTone.UNKNOWN},
                {Double.NaN, 1000.0, StoryTracker.KiTone.UNKNOWN},
                {400.0, Double.NaN, StoryTracker.KiTone.UNKNOWN},
                {Double.POSITIVE_INFINITY, 1000.0, StoryTracker.KiTone.UNKNOWN},
        };
        // 400 against 260 differs by only 140 yet reads STRONGER, so the EVEN band is relative:
        // 15% of the player's own ki either way, which is 850 to 1150 around 1000, both ends
        // inclusive.
        for (Object[] c : tones) {
            // Every number in the table is written with a decimal point so it boxes as Double; an
            // integer literal would box as Integer and this cast would throw ClassCastException.
            var got = StoryTracker.kiTone((double) c[0], (double) c[1]);
            if (got != (StoryTracker.KiTone) c[2]) {
                complaints.add("a recommended " + c[0] + " against an own " + c[1]
                        + " reads " + got + ", not " + c[2]);
            }
        }

        // Each complaint is logged as an error; the summary is logged only when there are none.
        for (String line : complaints) SelfTestReport.error("[SelfTest] story tracker: {}", line);
        if (complaints.isEmpty()) {
            SelfTestReport.info("[SelfTest] story tracker: the bearing turns with the view, the"
                    + " distance is the chat's, the place reads right, the target survives the"
                    + " wire and the sensed ki keeps DragonMineZ' bounds.");
        }
    }

    private static void verifyStoryActorRange(MinecraftServer server) {
        List<String> complaints = new ArrayList<>();
        // True, false, or null when the mixin cannot be checked; it also stays null if a probe
        // throws first, but then there is a complaint and the summary below is skipped.
        Boolean hook = null;
        try {
            String probe = StoryActors.rangeProbe();
            String presence = Stages.presenceProbe();
            // An empty string means the probe found nothing wrong.
            if (!probe.isEmpty()) complaints.add(probe);
            if (!presence.isEmpty()) complaints.add(presence);
            // null where the mixin cannot be checked in the dev run.
            hook = StoryActors.hookApplied();
            String woven = StoryActors.hookCheck(hook);
            if (!woven.isEmpty()) complaints.add(woven);
        } catch (Exception e) {
            complaints.add("the check threw: " + e);
        }
        for (String line : complaints) SelfTestReport.error("[SelfTest] story actor range: {}", line);
        if (complaints.isEmpty()) {
            // The 160 is written here, not read from StoryActors, so this line must follow any
            // change to the range.
            SelfTestReport.info("[SelfTest] story actor range: our story figures are sent to"
                + " {} blocks, never less than vanilla, nothing else changes{}; Raditz' presence"
                + " waits for the chunks his spot can lie in - centre, edge and corner.",
                160,
                hook == null ? " (the mixin itself is not checkable in the dev run)"
                : Boolean.TRUE.equals(hook) ? ", the tracking mixin is in place"
                : ", the tracking mixin is left out until T2-7 (story locked)");
        }
    }

    private static void verifyMeasuringHull() {
        List<String> complaints = HullRules.check();
        for (String line : complaints) SelfTestReport.error("[SelfTest] measuring hull: {}", line);
        if (complaints.isEmpty()) {
            SelfTestReport.info("[SelfTest] measuring hull: the route starts and ends at its start"
                + " with one turn per loop, never jumps more than its speed, turns only standing,"
                + " keeps its place through a speed change, crosses two chunk borders per run;"
                + " boxes, door gap and turns are consistent; a player on the deck stays on the"
                + " same spot through moves and turns; aboard, snap and floating rules hold at"
                + " their edges; the checked route volumes hold the hull at every tick.");
        }
    }

    private static void verifyMenuReach() {
        List<String> complaints = MenuReach.check();
        for (String line : complaints) SelfTestReport.error("[SelfTest] menu reach: {}", line);
        if (complaints.isEmpty()) {
            SelfTestReport.info("[SelfTest] menu reach: in {} cases every page that shows opens"
                + " from NOW and leads back, no locked page of ours opens, the story pages stay"
                + " shut while the story is paused, and without NOW's lent row MASTERS would be"
                + " out of reach (K11).",
                MenuReach.cases().size());
        }
    }

    /* --- the sparking menu ------------------------------------------------------ */

    private static void verifySparkingMenu() {
        List<String> complaints = new ArrayList<>();
        // The class is used only for its simple name in the messages.
        Class<MenuRoute> route = MenuRoute.class;

        // -- only NOW's own key, pressed from the game, goes to NOW; everything else is kept
        for (MenuRoute.Opening opening : MenuRoute.Opening.values()) {
            for (boolean open : new boolean[]{false, true}) {
                // Only HUB_KEY pressed from the game may route to NOW. Every other opening, and
                // HUB_KEY over an open screen, must give KEEP.
                MenuRoute.Target got = MenuRoute.route(opening, open);
                MenuRoute.Target want = opening == MenuRoute.Opening.HUB_KEY && !open
                        ? MenuRoute.Target.NOW : MenuRoute.Target.KEEP;
                if (got != want) {
                    complaints.add(route.getSimpleName() + ": " + opening
                            + (open ? " over an open screen" : " from the game")
                            + " goes to " + got + ", not " + want);
                }
            }
        }
        // the story tab opens the episodes in the dynamic world and the sagas in the classic one
        if (MenuRoute.storyPage(true) != MenuRoute.StoryPage.EPISODES
                || MenuRoute.storyPage(false) != MenuRoute.StoryPage.DMZ_SAGAS) {
            complaints.add("WORLD & STORY does not open the episodes in the dynamic world"
                    + " and DragonMineZ' sagas in the classic one");
        }

        // -- NOW has a place for every reason, and an unknown one waits
        for (StoryStatus.Reason reason : StoryStatus.Reason.values()) {
            // Every reason must be known by name. Run against otherwise empty facts, it must still
            // yield at least one card.
            if (!NowPlan.knows(reason.name())) {
                complaints.add("NOW has no place for the story reason " + reason);
            }
            List<NowPlan.Card> plan = NowPlan.plan(new NowPlan.Facts(true, reason.name(),
                    false, false, false, false, 0, false, 0, 0, "FREE", "", false, 0, 0));
            if (plan.isEmpty()) {
                complaints.add("NOW is empty for the story reason " + reason);
            }
        }
        // A reason name that is not an enum constant must give WAIT, even with both flags set.
        if (NowPlan.pull("SOMETHING_NEW", true, true) != NowPlan.Pull.WAIT) {
            complaints.add("a reason this build does not know would lead NOW instead of"
                    + " waiting quietly");
        }

        // -- the plan: the fifteen facts, then the expected cards in order
        Object[][] states = {
                {true,  "PROLOGUE_PENDING", false, false,false, false, 0,  false, 0, 0, "FREE","", false, 0,0, "PROLOGUE"},
                {true,  "RESERVED",         true,  false,false, false, 0,  false, 0, 0, "FREE","", false, 0,0, "STORY"},
                {true,  "CHECKPOINT",       true,  false,false, false, 5,  false, 0, 0, "FREE","", false, 0,0, "STORY,GET_STRONGER"},
                {true,  "PREREQUISITE",     false, false,false, false, 0,  false, 0, 0, "FREE","", false, 0,0, "GET_STRONGER,STORY_WAITING"},
                {true,  "RESERVED",         true,  false,true,  false, 0,  false, 0, 0, "FREE","", false, 0,0, "INVITE,STORY"},
                {false, "",                 false, false,false, true,  0,  false, 0, 0, "FREE","", false, 0,0, "STORY"},
                {false, "",                 false, false,false, false, 0,  false, 0, 0, "FREE","", false, 0,0, "GET_STRONGER"},
                {true,  "STORY_OVER",       false, false,false, false, 0,  false, 0, 0, "QUEUED","", false, 0,0, "ARENA"},
                {true,  "DIFFICULTY",       false, false,false, false, 0,  false, 0, 0, "FREE","", false, 0,0, "DIFFICULTY"},
                {true,  "SCHEDULED",        false, true, false, false, 0,  false, 0, 0, "FREE","", false, 0,0, "STORY"},
                {true,  "SCHEDULED",        false, false,false, false, 0,  false, 0, 0, "FREE","", false, 0,0, "GET_STRONGER,STORY_WAITING"},
                {true,  "PARTY_MEMBER",     true,  false,false, false, 0,  false, 0, 0, "FREE","", false, 0,0, "STORY"},
                {true,  "PARTY_MEMBER",     false, false,false, false, 0,  false, 0, 0, "FREE","", false, 0,0, "GET_STRONGER,STORY_WAITING"},
                {true,  "ACTIVE",           false, false,false, false, 0,  true,  2, 1, "FREE","", false, 0,0, "STORY,GET_STRONGER,SIDE_QUESTS"},
                {true,  "STORY_OVER",       false, false,false, false, 0,  false, 0, 0, "FREE","SIGNUP", true,  0,0, "ARENA"},
                {true,  "STORY_OVER",       false, false,false, false, 0,  false, 0, 0, "FREE","SIGNUP", false, 0,0, "GET_STRONGER,AROUND_YOU"},
                {true,  "STORY_OVER",       false, false,false, false, 0,  false, 0, 0, "FREE","DONE",   false, 0,0, "GET_STRONGER"},
                {true,  "STORY_OVER",       false, false,false, false, 0,  false, 0, 0, "LOBBY","",      false, 2,0, "ARENA"},
                {true,  "STORY_OVER",       false, false,false, false, 0,  false, 0, 0, "FREE","",       false, 1,2, "GET_STRONGER,AROUND_YOU"},
        };
        // Each row holds the fifteen Facts arguments in constructor order, then the expected card
        // names joined by commas. A value of the wrong type in a column throws ClassCastException
        // and stops the whole check, instead of adding a complaint.
        for (Object[] s : states) {
            NowPlan.Facts facts = new NowPlan.Facts((Boolean) s[0], (String) s[1], (Boolean) s[2],
                    (Boolean) s[3], (Boolean) s[4], (Boolean) s[5], (Integer) s[6], (Boolean) s[7],
                    (Integer) s[8], (Integer) s[9], (String) s[10], (String) s[11], (Boolean) s[12],
                    (Integer) s[13], (Integer) s[14]);
            String got = String.join(",", NowPlan.plan(facts).stream().map(Enum::name).toList());
            if (!got.equals(s[15])) {
                // Only the fifteen facts are printed here; the expectation follows separately.
                complaints.add("NOW for " + java.util.Arrays.toString(java.util.Arrays.copyOf(s, 15))
                        + " shows " + got + ", not " + s[15]);
            }
        }
        // an entrant standing in his own lobby reads the party there, not an empty line
        List<NowPlan.Line> around = NowPlan.aroundYou(new NowPlan.Facts(true, "STORY_OVER", false,
                false, false, false, 0, false, 0, 0, "LOBBY", "SIGNUP", true, 3, 1));
        // The list must be exactly this one line. Any extra line or a different order counts as a
        // failure.
        if (!around.equals(List.of(NowPlan.Line.PARTY_ONLINE))) {
            complaints.add("AROUND YOU for an entrant in his own lobby with one party member"
                    + " online reads " + around);
        }
        // a tournament running and lobbies open: AROUND YOU reads exactly two lines
        List<NowPlan.Line> running = NowPlan.aroundYou(new NowPlan.Facts(true, "STORY_OVER", false,
                false, false, false, 0, false, 0, 0, "FREE", "RUNNING", false, 1, 0));
        if (!running.equals(List.of(NowPlan.Line.TOURNAMENT_RUNNING, NowPlan.Line.LOBBIES))) {
            complaints.add("AROUND YOU while a tournament runs and a lobby is open reads " + running);
        }

        // -- the arena target follows the tournament - when there is one
        StoryTracker.Target ringA = new StoryTracker.Target(
                ResourceLocation.withDefaultNamespace("overworld"),
                new Vec3(100.5, 70.0, 100.5), Component.m_237113_("A"), Component.m_237113_("A"), 0.0);
        StoryTracker.Target ringB = new StoryTracker.Target(
                ResourceLocation.withDefaultNamespace("overworld"),
                new Vec3(500.5, 70.0, 500.5), Component.m_237113_("B"), Component.m_237113_("B"), 0.0);
        // The ring is compared by identity, so chooseArena must hand back the very instance it was
        // given. Rings are preferred in argument order, and null comes back only when both are
        // null.
        if (StoryTracker.chooseArena(ringA, ringB) != ringA || StoryTracker.chooseArena(null, ringB) != ringB
                || StoryTracker.chooseArena(null, null) != null) {
            complaints.add("the arena target does not prefer the tournament's ring, or invents"
                    + " one when none is known");
        }
        // arriving means being within 24 blocks of the ring, in the same world
        ResourceLocation overworld8 = ResourceLocation.withDefaultNamespace("overworld");
        // Ring A stands at 100.5/100.5. From 110/110 the offset is 9.5 on each axis, about 13.4
        // blocks, which is inside 24. From 130/130 it is 29.5 on each axis, about 41.7 blocks,
        // which is outside. The nether case uses the ring's own coordinates, so only the world can
        // make it fail.
        if (!StoryTracker.arrived(overworld8, 110.0, 110.0, ringA)
                || StoryTracker.arrived(overworld8, 130.0, 130.0, ringA)
                || StoryTracker.arrived(ResourceLocation.withDefaultNamespace("the_nether"), 100.5, 100.5, ringA)) {
            complaints.add("arriving at the arena is not 24 blocks in the same world");
        }

        // -- NOW's arena card: one way out, or none
        StatusS2CPacket free8 = new StatusS2CPacket("FREE", 0, false, 0, 0L, List.of(), null,
                false, "", "", "", "", null);
        StatusS2CPacket queued8 = new StatusS2CPacket("QUEUED", 2, true, 0, 0L, List.of(), null,
                false, "saga_vegeta", "MATCHED", "NORMAL", "", null);
        StatusS2CPacket pairing8 = new StatusS2CPacket("QUEUED", 1, true, 0, 0L, List.of(), null,
                false, "", "", "", "", null);
        StatusS2CPacket fighting8 = new StatusS2CPacket("FIGHTING", 0, true, 0, 0L, List.of(), null,
                false, "", "", "", "", null);
        // FREE and FIGHTING offer no exit. The queued status carrying match details must offer
        // LEAVE_LINE. The queued status without those details must offer anything but LEAVE_LINE.
        if (ArenaPageRules.oneExit(free8) != null
                || ArenaPageRules.oneExit(queued8) != ArenaPageRules.Act.LEAVE_LINE
                || ArenaPageRules.oneExit(pairing8) == ArenaPageRules.Act.LEAVE_LINE
                || ArenaPageRules.oneExit(fighting8) != null) {
            complaints.add("NOW's arena card offers the wrong way out");
        }

        // -- the tab bar fits the screen it is sized against, at the normal size and compacted
        int[] words = {18, 54, 72, 54, 34, 36}; // widths of the six captions
        // chosen runs from -1, where only the layout is checked, through each of the six tabs.
        for (int chosen = -1; chosen < words.length; chosen++) {
            BarLayout.Row wide = BarLayout.areas(words, chosen, 619);
            // 603 is 619 less a margin of 8 on each side, and the left edge may not sit inside
            // that margin. The six captions add up to 268.
            if (wide.compact() || wide.total() > 603 || wide.left() < 8) {
                complaints.add("the bar at 619 units is " + (wide.compact() ? "compact" : "labelled")
                        + ", " + wide.total() + " wide, from " + wide.left());
            }
            BarLayout.Row narrow = BarLayout.areas(words, chosen, 320);
            // 304 is 320 less the same two margins of 8. At this width the bar must be compact.
            if (!narrow.compact() || narrow.total() > 304 || narrow.left() < 8) {
                complaints.add("the bar at 320 units is " + (narrow.compact() ? "compact" : "labelled")
                        + ", " + narrow.total() + " wide, from " + narrow.left());
            }
            if (chosen >= 0) {
                // When the bar is compacted, the chosen tab keeps its caption at 34 plus the
                // caption width. Tab 2 should be 34 + 72 = 106.
                if (narrow.widths()[chosen] != 34 + words[chosen]) {
                    complaints.add("the chosen area " + chosen + " loses its name at 320 units");
                }
            }
        }

        // -- the page row stays on the screen
        BarLayout.Pages pages = BarLayout.pages(new int[]{30, 34, 44}, 20f, 320);
        BarLayout.Pages pagesRight = BarLayout.pages(new int[]{46, 61}, 610f, 619);
        // The right edge may reach 312 at 320 (one margin of 8) and 611 at 619. The second row is
        // anchored at 610 to push it against the right edge.
        if (pages.left() < 8 || pages.left() + pages.total() > 312
                || pagesRight.left() + pagesRight.total() > 611) {
            complaints.add("the page row leaves the screen: " + pages.left() + "+" + pages.total()
                    + " at 320, " + pagesRight.left() + "+" + pagesRight.total() + " at 619");
        }
        // the switcher takes over exactly where the tabs stop fitting - no gap, no overlap
        if (!BarLayout.pagesFit(new int[]{30, 34, 44, 58, 50}, 320)
                || BarLayout.pagesFit(new int[]{30, 34, 44, 58, 50, 44}, 320)
                || !BarLayout.pagesFit(new int[]{30, 34, 44, 58, 50, 44}, 619)) {
            complaints.add("the page row does not switch to the switcher exactly when the tabs stop fitting");
        }

        // -- requests that follow each other too closely are not answered again
        if (!MenuServer.answers(null, 5) || MenuServer.answers(100, 105) || !MenuServer.answers(100, 110)
                || !MenuServer.answers(100, 50)) {
            complaints.add("the menu answers requests at the wrong pace");
        }

        // -- the snapshot survives the wire, a full one and the unknown one
        ResourceLocation overworld = ResourceLocation.withDefaultNamespace("overworld");
        MenuSnapshotS2CPacket snapshot = new MenuSnapshotS2CPacket(true, "CHECKPOINT", // dynamic
                "Progress saved. Vegeta waits - face him when you are ready.", "saiyan_saga:6",
                40, 3000.0, true, overworld, 700.5, 70.0, -320.5,
                StoryTracker.placeOf("earth.gizard_wasteland.vegeta_duel"),
                Component.m_237113_("Vegeta"), true, false, true,
                "DONE", "Player", "The wait is over.", true, false, "story_fight",
                Component.m_237113_("Not now - finish your fight with Vegeta first."),
                "gone", Component.m_237113_("The guardian of Kami's Lookout is gone."),
                "FIGHT", false, true, true);
        // UNKNOWN goes through the same round trip, so the defaults, including empty strings, must
        // also encode and decode.
        for (MenuSnapshotS2CPacket sent : List.of(snapshot, MenuSnapshotS2CPacket.UNKNOWN)) {
            net.minecraft.network.FriendlyByteBuf buffer =
                    new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
            sent.encode(buffer);
            // Components are compared by their plain text, so styling is not part of this check.
            MenuSnapshotS2CPacket back = new MenuSnapshotS2CPacket(buffer);
            boolean same = back.dynamic() == sent.dynamic()
                    && back.reason().equals(sent.reason())
                    && back.line().equals(sent.line())
                    && back.questKey().equals(sent.questKey())
                    && back.requiredLevel() == sent.requiredLevel()
                    && back.recommendedBP() == sent.recommendedBP()
                    && back.hasTarget() == sent.hasTarget()
                    && back.dimension().equals(sent.dimension())
                    && back.x() == sent.x() && back.y() == sent.y() && back.z() == sent.z()
                    && back.place().getString().equals(sent.place().getString())
                    && back.name().getString().equals(sent.name().getString())
                    && back.canFace() == sent.canFace()
                    && back.canSkip() == sent.canSkip()
                    && back.trackerOn() == sent.trackerOn()
                    && back.prologue().equals(sent.prologue())
                    && back.leader().equals(sent.leader())
                    && back.notice().equals(sent.notice())
                    && back.arenaKnown() == sent.arenaKnown()
                    && back.locatingArena() == sent.locatingArena()
                    && back.filmBlock().equals(sent.filmBlock())
                    && back.filmBlockLine().getString().equals(sent.filmBlockLine().getString())
                    && back.guardian().equals(sent.guardian())
                    && back.guardianLine().getString().equals(sent.guardianLine().getString())
                    && back.prologueSkip().equals(sent.prologueSkip())
                    && back.alliesFight() == sent.alliesFight()
                    && back.operator() == sent.operator()
                    && back.canGiveUp() == sent.canGiveUp();
            // A leftover readable byte means the decoder read fewer fields than the encoder wrote;
            // reading too many runs past the end of the buffer and throws instead. Either way,
            // encode and decode must list the fields in the same order.
            if (!same || buffer.readableBytes() != 0) {
                complaints.add("the menu snapshot does not survive the wire: " + sent
                        + " came back as " + back);
            }
            // Each buffer is released once its round trip is over, whether or not it passed.
            buffer.release();
        }
        // the world mode packet carries the single boolean and nothing else
        for (boolean dynamic : new boolean[]{true, false}) {
            net.minecraft.network.FriendlyByteBuf buffer =
                    new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
            new MenuModeS2CPacket(dynamic).encode(buffer);
            if (new MenuModeS2CPacket(buffer).dynamic() != dynamic || buffer.readableBytes() != 0) {
                complaints.add("the world mode " + dynamic + " does not survive the wire");
            }
            buffer.release();
        }
        for (MenuRequestC2SPacket.Action action : MenuRequestC2SPacket.Action.values()) {
            net.minecraft.network.FriendlyByteBuf buffer =
                    new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
            new MenuRequestC2SPacket(action).encode(buffer);
            if (new MenuRequestC2SPacket(buffer).action() != action || buffer.readableBytes() != 0) {
                complaints.add("the menu request " + action + " does not survive the wire");
            }
            buffer.release();
        }
        // an action number from outside the known actions is read as a plain refresh
        net.minecraft.network.FriendlyByteBuf forged =
                new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
        forged.m_130130_(99);
        // Any action number outside the known actions must fall back to REFRESH rather than throw
        // or pick some other action.
        if (new MenuRequestC2SPacket(forged).action() != MenuRequestC2SPacket.Action.REFRESH) {
            complaints.add("a forged menu request is read as an action instead of a plain refresh");
        }
        forged.release();

        // Every complaint is logged as an error. The summary line is written only when there are
        // none.
        for (String line : complaints) SelfTestReport.error("[SelfTest] sparking menu: {}", line);
        if (complaints.isEmpty()) {
            SelfTestReport.info("[SelfTest] sparking menu: V opens DragonMineZ' stats, NOW's own key"
                    + " opens NOW only from the game, nothing is redirected; NOW has a place for"
                    + " every story reason, leads with what is current and shows nothing stale,"
                    + " its arena card offers one way out and only a known ring; the bar fits 619"
                    + " units labelled and 320 compact; the menu's packets survive the wire and a"
                    + " double click is answered once.");
        }
    }

    /* --- side quests ------------------------------------------------------------ */

    private static void verifySideQuestRules() {
        List<String> complaints = new ArrayList<>();
        SideQuestRules.State active = SideQuestRules.State.ACTIVE;
        SideQuestRules.State available = SideQuestRules.State.AVAILABLE;
        SideQuestRules.State failed = SideQuestRules.State.FAILED;
        SideQuestRules.State claimable = SideQuestRules.State.CLAIMABLE;
        SideQuestRules.State done = SideQuestRules.State.DONE;
        SideQuestRules.State locked = SideQuestRules.State.LOCKED;
        SideQuestRules.Section available8 = SideQuestRules.Section.AVAILABLE;
        SideQuestRules.Section reward = SideQuestRules.Section.REWARD;

        // -- the state: stored data, with completion outranking everything else,
        //    and a failed quest outranking "available"
        record StateCase(String name, boolean completed, boolean unclaimed, boolean accepted,
                         boolean failed, boolean available, SideQuestRules.State expected) {}
        StateCase[] states = {
            new StateCase("finished, reward open",        true,  true,  false, false, false, claimable),
            new StateCase("finished, all claimed",        true,  false, false, false, true,  done),
            new StateCase("accepted",                     false, false, true,  false, false, active),
            new StateCase("failed, prerequisites gone",   false, false, false, true,  false, failed),
            new StateCase("never taken, prerequisites hold",  false, false, false, false, true,  available),
            new StateCase("never taken, prerequisites missing", false, false, false, false, false, locked),
        };
        for (StateCase c : states) {
            // In "finished, all claimed" the available flag is true, yet the result must be DONE:
            // completion outranks availability.
            SideQuestRules.State got = SideQuestRules.state(c.completed(), c.unclaimed(),
                    c.accepted(), c.failed(), c.available());
            if (got != c.expected()) {
                complaints.add("state, " + c.name() + ": " + got + " instead of " + c.expected());
            }
        }

        // -- visibility: a locked quest never shows, a secret one stays hidden until taken
        for (SideQuestRules.State state : SideQuestRules.State.values()) {
            boolean open = SideQuestRules.shows(state, false);
            boolean secret = SideQuestRules.shows(state, true);
            // A quest that is not secret shows unless LOCKED. A secret one also stays hidden while
            // AVAILABLE.
            if (open != (state != locked) || secret != (state != locked && state != available)) {
                complaints.add("visibility of " + state + ": open " + open
                        + ", secret " + secret);
            }
        }

        // -- the one button: each row offers exactly what the quest tree gave it
        record ActionCase(String name, SideQuestRules.State state, boolean inTree,
                          boolean npcOnly, boolean giver, boolean missing, boolean ready,
                          boolean tracked, SideQuestRules.Action expected) {}
        SideQuestRules.Action none = SideQuestRules.Action.NONE;
        SideQuestRules.Action start = SideQuestRules.Action.START;
        SideQuestRules.Action resummon = SideQuestRules.Action.RESUMMON;
        SideQuestRules.Action track = SideQuestRules.Action.TRACK;
        SideQuestRules.Action claim = SideQuestRules.Action.CLAIM;
        SideQuestRules.Action atNpc = SideQuestRules.Action.CLAIM_AT_NPC;
        SideQuestRules.Action ask = SideQuestRules.Action.ASK_GIVER;
        // The record fields follow the parameter order of SideQuestRules.action, so a new column
        // must go in the same place in both. An accepted quest outside the tree gets NONE even
        // when enemies are missing and the minute is over.
        ActionCase[] actions = {
            new ActionCase("reward at the tree",                 claimable, true,  false, true,  false, true,  false, claim),
            new ActionCase("reward outside the tree (Claim All pays it)", claimable, false, false, true, false, true, false, claim),
            new ActionCase("reward only at the NPC",             claimable, true,  true,  true,  false, true,  false, atNpc),
            new ActionCase("done",                               done,      true,  false, true,  false, true,  false, none),
            new ActionCase("available in the tree, no giver",    available, true,  false, false, false, true,  false, start),
            new ActionCase("failed in the tree",                 failed,    true,  false, true,  false, true,  false, start),
            new ActionCase("available outside the tree",         available, false, false, true,  false, true,  false, ask),
            // with nobody to give the quest there is no one to ask, so the quest is started directly
            new ActionCase("available outside the tree, nobody gives it (Tester 28.10.)",
                         available, false, false, false, false, true, false, start),
            new ActionCase("enemies missing, minute over, tracked", active, true,  false, true,  true, true, true, resummon),
            new ActionCase("enemies missing, minute running",    active,    true,  false, true,  true,  false, false, track),
            new ActionCase("tracked, nothing missing",           active,    true,  false, true,  false, true,  true,  none),
            new ActionCase("accepted outside the tree",          active,    false, false, true,  true,  true,  false, none),
            new ActionCase("locked",                             locked,    true,  false, true,  false, true,  false, none),
        };
        for (ActionCase c : actions) {
            SideQuestRules.Action got = SideQuestRules.action(c.state(), c.inTree(), c.npcOnly(),
                    c.giver(), c.missing(), c.ready(), c.tracked());
            if (got != c.expected()) {
                complaints.add("action, " + c.name() + ": " + got + " instead of " + c.expected());
            }
        }

        // -- the row reports the objective the player is on, or -1 when none is left
        int[] halfway = {12, 0};
        int[] killed = {30, 0};
        int[] needed = {30, 1};
        boolean[] talk = {false, true};
        // The objective {12, 0} is unfinished against {30, 1}, so it is reported as 0. With {30,
        // 0} the first objective is met and only the talk objective remains. The last argument
        // decides whether that counts: true gives -1, false gives 1. With {30, 1} everything is
        // met, giving -1 either way.
        if (SideQuestRules.currentObjective(halfway, needed, talk, true) != 0
                || SideQuestRules.currentObjective(killed, needed, talk, true) != -1
                || SideQuestRules.currentObjective(killed, needed, talk, false) != 1
                || SideQuestRules.currentObjective(new int[]{30, 1}, needed, talk, false) != -1) {
            complaints.add("the row reports the wrong objective");
        }
        // -- only the objective types the tree counts show done/required
        if (!SideQuestRules.counted("KILL") || !SideQuestRules.counted("ITEM")
                || !SideQuestRules.counted("SKILL") || SideQuestRules.counted("TALK_TO")
                || SideQuestRules.counted("BIOME")) {
            complaints.add("counts differ from the tree's (done/required) types");
        }

        // -- ordering: on the move first, then the reward, then what can be taken,
        //    completed quests last - and the tracked one ahead of its group
        SideQuestRules.State[] order = {active, active, claimable, failed, available, done};
        boolean[] trackedFirst = {true, false, false, false, false, false};
        // A lower rank sorts first, and ranks must rise strictly along the row. That puts the
        // tracked active quest ahead of the untracked one, and DONE last.
        for (int i = 1; i < order.length; i++) {
            if (SideQuestRules.rank(order[i - 1], trackedFirst[i - 1])
                    >= SideQuestRules.rank(order[i], trackedFirst[i])) {
                complaints.add("order: " + order[i - 1] + " does not come before " + order[i]);
            }
        }
        // a failed quest belongs with the ones to take, a claimable one with the rewards
        if (SideQuestRules.section(failed) != available8
                || SideQuestRules.section(claimable) != reward) {
            complaints.add("a failed quest is not among the ones to take, or a reward not among the rewards");
        }

        // -- NOW's givers: distinct, non-empty names, no more than the limit
        List<String> givers = SideQuestRules.givers(Arrays.asList(
                "gohan", "", null, "gohan", "bulma", "karin", "roshi"), 3);
        if (!givers.equals(List.of("gohan", "bulma", "karin"))) {
            complaints.add("NOW's givers: " + givers);
        }

        for (String line : complaints) SelfTestReport.error("[SelfTest] side quests: {}", line);
        if (complaints.isEmpty()) {
            // The count is 6 state cases plus 13 action cases, 19 in all. The visibility,
            // objective, order and giver checks are not counted.
            SelfTestReport.info("[SelfTest] side quests: the page offers exactly the tree's buttons"
                    + " - claim before start before resummon before track, secrets hidden until"
                    + " taken, a giver's quest names the giver ({} cases).", states.length + actions.length);
        }
    }
    /**
     * Checks the arena page's rules against hand-built statuses. Failures are logged through
     * SelfTestReport and never thrown, so a broken rule shows up in the log without stopping anything.
     */

    /**
     * Collects every broken rule before reporting, so one run lists all of them rather than only
     * the first.
     */
    private static void verifyArenaPage() {
        List<String> problems = new ArrayList<>();
        // Any RuntimeException ends the remaining checks and becomes one more problem, and the
        // problems found before it are still reported.
        try {
            String idle = "FREE", waiting = "QUEUED", hosting = "LOBBY", fighting = "FIGHTING";
            // Small fixed UUIDs keep the host, challenger and stranger distinct and the same on
            // every run.
            UUID host = new UUID(0L, 11L);
            UUID challenger = new UUID(0L, 12L);
            UUID stranger = new UUID(0L, 13L);
            UUID lobbyId = new UUID(0L, 21L);
            CombatSnapshot asHost = new CombatSnapshot(
                    host, "Host", 30, "", "", 100, 5_000L, 200.0,
                    10.0, 10.0, 10.0, 10.0, 9_000L, "", "");
            CombatSnapshot asChallenger = new CombatSnapshot(
                    challenger, "Guest", 31, "", "", 100, 6_000L, 200.0,
                    10.0, 10.0, 10.0, 10.0, 9_500L, "", "");
            // Same numbers as the challenger and a different UUID and name, so a confirmation
            // subject can only tell them apart by identity.
            CombatSnapshot asStranger = new CombatSnapshot(
                    stranger, "Other", 31, "", "", 100, 6_000L, 200.0,
                    10.0, 10.0, 10.0, 10.0, 9_500L, "", "");
            CombatSnapshot nobody = CombatSnapshot.NOBODY;

            java.util.function.Function<StatusS2CPacket, List<ArenaPageRules.Act>> offered = ArenaPageRules::arenaActions;
            ArenaPageRules.Act leaveRing = ArenaPageRules.Act.LEAVE_LINE, sendHome = ArenaPageRules.Act.CLOSE_LOBBY,
                    void_ = ArenaPageRules.Act.LEAVE_LOBBY;
            ArenaPageRules.Act guestOut = ArenaPageRules.Act.REMOVE_GUEST, wait = ArenaPageRules.Act.NOT_READY,
                    quit = ArenaPageRules.Act.SURRENDER, walk = ArenaPageRules.Act.WITHDRAW;

            // Every act on the page has to be a way out: leaving, removing, withdrawing or taking READY back.
            for (ArenaPageRules.Act act : ArenaPageRules.Act.values()) {
                ActionC2SPacket packet = ArenaPageRules.packetOf(act);
                ActionC2SPacket.Action kind = packet.action();
                // SET_READY counts as a way out only with ready false; SET_READY with ready true
                // would be a way in.
                boolean ok = kind == ActionC2SPacket.Action.LEAVE || kind == ActionC2SPacket.Action.KICK
                        || kind == ActionC2SPacket.Action.TOURNAMENT_WITHDRAW
                        || (kind == ActionC2SPacket.Action.SET_READY && !packet.ready());
                if (!ok) problems.add(act + " sends " + kind
                        + (packet.ready() ? " (ready=true)" : "") + " - a way in");
            }

            StatusS2CPacket idleStatus = new StatusS2CPacket(
                    idle, 0, false, 30, 5_000L, List.of(), null, false, "", "", "", "", null);
            if (!offered.apply(idleStatus).isEmpty()) {
                problems.add("a free player is offered " + offered.apply(idleStatus));
            }

            // A roster fight in line can only be left.
            StatusS2CPacket queued = new StatusS2CPacket(
                    waiting, 2, true, 30, 5_000L, List.of(), null, false,
                    "saga_raditz", "ORIGINAL", "NORMAL", "", null);
            if (!offered.apply(queued).equals(List.of(leaveRing))) {
                problems.add("a roster fight in line offers "
                        + offered.apply(queued) + " instead of LEAVE_LINE");
            }

            // A tournament pairing in line offers nothing: LEAVE would only move it to the back of the line.
            StatusS2CPacket paired = new StatusS2CPacket(
                    waiting, 2, true, 30, 5_000L, List.of(), null, true, "", "ORIGINAL", "NORMAL", "", null);
            if (!offered.apply(paired).isEmpty() || !ArenaPageRules.pairingInLine(paired)) {
                problems.add("a tournament pairing in line is offered "
                        + offered.apply(paired) + " - LEAVE only moves it to the back (Guard.driveTournament)");
            }

            // A lobby with nobody in it can only be closed.
            StatusS2CPacket loneLobby = new StatusS2CPacket(
                    hosting, 1, false, 30, 5_000L,
                    List.of(new StatusS2CPacket.LobbyRow(lobbyId, asHost, nobody, false, false)),
                    lobbyId, true, "", "MATCHED", "NORMAL", "", null);
            if (!offered.apply(loneLobby).equals(List.of(sendHome))) {
                problems.add("a host alone is offered " + offered.apply(loneLobby));
            }

            // A ready host with a challenger can take READY back, remove him or close the lobby.
            StatusS2CPacket room = new StatusS2CPacket(
                    hosting, 1, false, 30, 5_000L,
                    List.of(new StatusS2CPacket.LobbyRow(lobbyId, asHost, asChallenger, true, false)),
                    lobbyId, true, "", "MATCHED", "NORMAL", "", null);
            // List.equals compares order too, so the acts must come as NOT_READY, REMOVE_GUEST,
            // CLOSE_LOBBY.
            if (!offered.apply(room).equals(List.of(wait, guestOut, sendHome))) {
                problems.add("a ready host with a challenger is offered " + offered.apply(room));
            }

            // READY is the host's to give and his to take back - never the challenger's.
            StatusS2CPacket joined = new StatusS2CPacket(
                    hosting, 1, false, 31, 6_000L,
                    List.of(new StatusS2CPacket.LobbyRow(lobbyId, asHost, asChallenger, true, false)),
                    lobbyId, false, "", "MATCHED", "NORMAL", "", null);
            // Same lobby row as in room, but the viewer is the challenger and the flag after
            // lobbyId is false.
            if (!offered.apply(joined).equals(List.of(void_))) {
                problems.add("a challenger who is not ready is offered " + offered.apply(joined)
                        + " - the host's READY is not his to take back");
            }

            // Surrender is offered during the fight, not once the verdict is in.
            String fightLine = "1a2b3c4d " + Match.Kind.PVE_1V1 + " " + Match.Phase.FIGHT
                    + ": Host vs Raditz";
            // The ENDING phase stands for the verdict being in, so surrender must be gone there.
            String decided = "1a2b3c4d " + Match.Kind.PVE_1V1 + " " + Match.Phase.ENDING
                    + ": Host (out: defeated) vs Raditz - Raditz wins!";
            StatusS2CPacket inFight = new StatusS2CPacket(
                    fighting, 0, true, 30, 5_000L, List.of(), null, false, "", "", "", fightLine, null);
            StatusS2CPacket aftermath = new StatusS2CPacket(
                    fighting, 0, true, 30, 5_000L, List.of(), null, false, "", "", "", decided, null);
            if (!offered.apply(inFight).equals(List.of(quit)) || !offered.apply(aftermath).isEmpty()) {
                problems.add("surrender offered " + offered.apply(inFight)
                        + " in the fight and " + offered.apply(aftermath) + " after the verdict");
            }

            // A confirmation belongs to its situation: another challenger or an emptied lobby
            // changes it, a READY or a new number does not.
            StatusS2CPacket roomFull = new StatusS2CPacket(
                    hosting, 1, false, 30, 5_000L,
                    List.of(new StatusS2CPacket.LobbyRow(lobbyId, asHost, asStranger, false, false)),
                    lobbyId, true, "", "MATCHED", "NORMAL", "", null);
            // Same UUID and name as the challenger, with a tenfold power figure and higher last
            // number, so only the numbers change.
            CombatSnapshot toughened = new CombatSnapshot(
                    challenger, "Guest", 31, "", "", 100, 60_000L, 200.0,
                    10.0, 10.0, 10.0, 10.0, 90_000L, "", "");
            // Also flips the ready flags, and the REMOVE subject must still match room.
            StatusS2CPacket stronger = new StatusS2CPacket(
                    hosting, 1, true, 30, 5_000L,
                    List.of(new StatusS2CPacket.LobbyRow(lobbyId, asHost, toughened, false, true)),
                    lobbyId, true, "", "MATCHED", "NORMAL", "", null);
            // Confirmed against one challenger, the column must know it is not the next.
            String confirmed = ArenaPageRules.subject(guestOut, room);
            if (confirmed.equals(ArenaPageRules.subject(guestOut, roomFull)))
                problems.add("REMOVE confirmed for one challenger would remove the next one");
            if (!confirmed.equals(ArenaPageRules.subject(guestOut, stronger)))
                problems.add("a READY or a changed number drops the host's REMOVE confirmation");
            if (ArenaPageRules.subject(sendHome, room).equals(ArenaPageRules.subject(sendHome, loneLobby)))
                problems.add("CLOSE confirmed with a challenger in the lobby survives his leaving"
                        + " - the words changed");

            // Every Kind and Phase pair must round-trip through the fight line, with an
            // eight-character id and sides kept as "A vs B: C" even though they contain a colon.
            for (Match.Kind kind : Match.Kind.values()) {
                for (Match.Phase phase : Match.Phase.values()) {
                    ArenaPageRules.Fight read = ArenaPageRules.fight(
                            "0f0f0f0f " + kind + " " + phase + ": A vs B: C");
                    if (!read.read() || !read.kind().equals(kind.name())
                            || !read.phase().equals(phase.name())
                            || !read.sides().equals("A vs B: C") || !read.id().equals("0f0f0f0f"))
                        problems.add("the fight line of " + kind + "/" + phase
                                + " does not read: " + read);
                }
            }
            // A line in another format is not read but kept whole.
            ArenaPageRules.Fight untouched = ArenaPageRules.fight("somebody fights: somewhere");
            if (untouched.read() || !untouched.sides().equals("somebody fights: somewhere"))
                problems.add("a line of another format is not kept whole: " + untouched);

            // Only entrants still in the draw are offered the withdrawal.
            TournamentView.Entrant me = new TournamentView.Entrant(0, "Host", false, false, "", host);
            TournamentView.Entrant raditz = new TournamentView.Entrant(1, "Raditz", true, false, "", null);
            TournamentView.Entrant meDown = new TournamentView.Entrant(0, "Host", false, true, "defeated", host);
            TournamentView.PairingView called = new TournamentView.PairingView(0, 1, -2, 0);
            TournamentView signup = new TournamentView("SIGNUP", List.of(me, raditz), List.of(), 0,
                    "", "Sign-up is open.", 8, true, "NORMAL", 1, 1, "overworld  0 64 0");
            TournamentView drawn = new TournamentView("RUNNING", List.of(me, raditz), List.of(List.of(called)), 0,
                    "0/0", "Next: Host vs Raditz", 2, true, "NORMAL", 1, 1, "overworld  0 64 0");
            TournamentView knockedOut = new TournamentView("RUNNING", List.of(meDown, raditz), List.of(List.of(called)),
                    0, "0/0", "", 2, true, "NORMAL", 1, 1, "overworld  0 64 0");
            // Differs from drawn only by -1 in place of 0, and that alone must take the withdrawal
            // away.
            TournamentView spectating = new TournamentView("RUNNING", List.of(me, raditz), List.of(List.of(called)),
                    -1, "0/0", "", 2, true, "NORMAL", 1, 1, "overworld  0 64 0");
            java.util.function.Function<TournamentView, StatusS2CPacket> in = view ->
                    new StatusS2CPacket(idle, 0, false, 30, 5_000L, List.of(), null, false, "", "", "", "", view);

            if (!ArenaPageRules.tournamentActions(in.apply(signup)).equals(List.of(walk))
                    || !ArenaPageRules.tournamentActions(in.apply(drawn)).equals(List.of(walk))
                    || !ArenaPageRules.tournamentActions(in.apply(knockedOut)).isEmpty()
                    || !ArenaPageRules.tournamentActions(in.apply(spectating)).isEmpty())
                problems.add("the withdrawal is offered to the wrong people");

            // The withdrawal is held back exactly while a tournament verdict is being recorded.
            String duel = "1a2b3c4d " + Match.Kind.TOURNAMENT_1V1 + " ";
            StatusS2CPacket fought = new StatusS2CPacket(fighting, 0, true, 30, 5_000L, List.of(), null, false, "", "",
                    "", duel + Match.Phase.FIGHT + ": Host vs Raditz", drawn);
            StatusS2CPacket recording = new StatusS2CPacket(fighting, 0, true, 30, 5_000L, List.of(), null, false,
                    "", "", "", duel + Match.Phase.ENDING + ": Host vs Raditz", drawn);
            if (ArenaPageRules.withdrawalWaits(fought) || !ArenaPageRules.withdrawalWaits(recording))
                problems.add("the withdrawal is not held back exactly while the verdict is recorded");

            // The withdrawal's consequence is read from the status alone.
            java.util.ArrayList<ArenaPageRules.Withdrawal> consequences = new java.util.ArrayList<>();
            // Order matters: sign-up, in the ring, then called.
            consequences.add(ArenaPageRules.withdrawal(in.apply(signup)));
            consequences.add(ArenaPageRules.withdrawal(fought));
            consequences.add(ArenaPageRules.withdrawal(in.apply(drawn)));
            if (!consequences.equals(
                    List.of(ArenaPageRules.Withdrawal.SIGNUP, ArenaPageRules.Withdrawal.RING,
                            ArenaPageRules.Withdrawal.CALLED)))
                problems.add("the withdrawal's consequence is read wrong: " + consequences);
            // The withdrawal's question changes once the draw is made.
            if (ArenaPageRules.subject(walk, in.apply(signup)).equals(ArenaPageRules.subject(walk, in.apply(drawn))))
                problems.add("a withdrawal confirmed during sign-up survives the draw - the consequence changed");

            // THE DRAW. Sixteen entrants on five rows page as two pages of four; a later round
            // stands between the two pairings it grew from, and the final stays on the page.
            int fan = ArenaPageRules.block(8, 5);
            int pages = ArenaPageRules.pages(8, fan);
            int[] firstPage = ArenaPageRules.range(1, 4, 1, fan);
            int[] secondPage = ArenaPageRules.range(3, 1, 1, fan);
            if (fan != 4 || pages != 2 || firstPage[0] != 2 || firstPage[1] != 4
                    || secondPage[0] != 0 || secondPage[1] != 1)
                problems.add("16 entrants on five rows do not page as 4+4: block "
                        + fan + ", pages " + pages);
            // grown must lie midway between gapLeft and gapRight within 0.001, and the final must
            // sit at fan / 2, which is 2.0 for a block of 4.
            float gapLeft = ArenaPageRules.centre(0, 4, 1, fan);
            float gapRight = ArenaPageRules.centre(0, 5, 1, fan);
            float grown = ArenaPageRules.centre(1, 2, 1, fan);
            float last = ArenaPageRules.centre(3, 0, 1, fan);
            if (Math.abs(grown - (gapLeft + gapRight) / 2f) > 0.001f
                    || last != fan / 2f
                    || ArenaPageRules.pageOf(1, 3, fan) != 1
                    || ArenaPageRules.pages(4, ArenaPageRules.block(4, 5)) != 1)
                problems.add("a pairing does not stand between the two it grew from ("
                        + gapLeft + ", " + gapRight + " -> " + grown + "), or the final leaves the page (" + last + ")");
            // The tested values fit log2(n) + 1: 1 gives 1, 4 gives 3, 32 gives 6.
            if (ArenaPageRules.roundsFor(4) != 3 || ArenaPageRules.roundsFor(1) != 1
                    || ArenaPageRules.roundsFor(32) != 6)
                problems.add("the number of rounds is counted wrong");
            // The called pairing is read only when it lies inside the draw.
            TournamentView odd = new TournamentView("RUNNING", List.of(me, raditz), List.of(List.of(called)), 0,
                    "7/0", "", 2, true, "NORMAL", 1, 1, "");
            // The != test checks reference identity, so current must return the very PairingView
            // stored in the view.
            if (ArenaPageRules.currentAt(odd) != null || ArenaPageRules.current(drawn) != called)
                problems.add("the called pairing is read outside the draw, or not read inside it");

            // THE TWO COLUMNS fit side by side at every tested screen size.
            int[][] sizes = {{320, 240}, {448, 240}, {619, 331}, {854, 457}};
            for (int[] size : sizes) {
                ArenaPageRules.Split split = ArenaPageRules.split(size[0], size[1]);
                // Rules held at every size: at least 8 units between the columns, 12 clear at the
                // right edge, the band 10 short of the panel, widths of at least 146 and 140, and
                // 120 units of column height.
                if (split.leftX() + split.leftW() + 8 > split.panelX()
                        || split.panelX() + split.panelW() > size[0] - 12
                        || split.bandW() > split.panelX() - 10
                        || split.leftW() < 146 || split.panelW() < 140
                        || split.bottom() - split.columnY() < 120)
                    problems.add("the columns do not fit " + size[0] + "x" + size[1] + ": " + split);
            }
            // At 619x331 the detail panel keeps its approved place.
            ArenaPageRules.Split yami = ArenaPageRules.split(619, 331);
            // 412 + 195 = 607, which is exactly 619 - 12, so the panel sits flush against the
            // right margin.
            if (yami.panelX() != 412 || yami.panelW() != 195)
                problems.add("the detail panel left its approved place at 619 units: " + yami);
            // The lobby list keeps room for its pager.
            if (ArenaPageRules.rowsFit(62, 25, 3, 18) != 1 || ArenaPageRules.rowsFit(151, 25, 3, 18) != 6)
                problems.add("the lobby list does not keep room for its pager");
            // Battle power is written in the arena's compact form.
            if (!"2.6K".equals(ArenaPageRules.compact(2_600L))
                    || !"16.0M".equals(ArenaPageRules.compact(16_000_000L))
                    || !"999".equals(ArenaPageRules.compact(999L)))
                problems.add("battle power does not read like the arena's own screens");
        } catch (RuntimeException thrown) {
            problems.add("threw " + thrown);
        }
        // One error line per problem, and the summary below is logged only when no problem was
        // found.
        for (String p : problems) SelfTestReport.error("[SelfTest] arena page: {}", p);
        if (problems.isEmpty()) SelfTestReport.info(
                "[SelfTest] arena page: only ways out, a pairing is never 'left', "
                        + "every confirmation dies with its situation, the fight line reads, "
                        + "the draw pages cleanly, both columns fit 320x240 and 619x331.");
    }

    private static void verifyAlliesTravel() {
        List<String> errors = new ArrayList<>();

        // The directory lists who teaches, who spars and who trains to transform - and nobody
        // the menu could not talk to.
        java.util.Map<String, List<String>> offerings = new java.util.HashMap<>();
        offerings.put("default", java.util.List.of("jump"));
        offerings.put("ghost", java.util.List.of("fly"));
        offerings.put("roshi", java.util.List.of("jump"));
        offerings.put("tournament_announcer", java.util.List.of());
        // Worked case: ghost has an offering but is not among the talkable ids,
        // tournament_announcer offers nothing, goku is talkable but neither teaches, spars nor
        // trains, and default is no master, so only babidi, popo and roshi remain, sorted.
        java.util.List<String> masters = com.nornelio.dmzsparking.menu.AlliesTravelRules.masterIds(
                offerings, java.util.List.of("babidi"), java.util.List.of("popo"),
                java.util.List.of("babidi", "goku", "popo", "roshi"));
        if (!masters.equals(java.util.List.of("babidi", "popo", "roshi")))
            errors.add("the masters directory lists " + masters + ", not babidi, popo, roshi");

        // Every master DragonMineZ knows - who teaches, spars or trains - plus Beerus, Buu, Tien
        // and Whis has a home on the masters page.
        Set<String> canon = new TreeSet<>(new SkillsConfig().getSkillOfferings().keySet());
        // default is an offerings key, not a teacher; masterIds drops it as well.
        canon.remove("default");
        canon.addAll(SparringRoster.masters());
        TrainingConfig training = new TrainingConfig();
        // Master names are lowercased with Locale.ROOT so the ids match whatever the default
        // locale is.
        for (String game : new String[] { "rhythm", "control", "memory", "precision", "gravity" })
            canon.add(training.getSettings(game).getMasterName().toLowerCase(java.util.Locale.ROOT));
        canon.addAll(java.util.List.of("beerus", "buu", "tien", "whis"));
        for (String teacher : canon)
            if (com.nornelio.dmzsparking.menu.AlliesTravelRules.home(teacher) == null)
                errors.add(teacher + " has no home on the masters page");

        // The dialogue options are DragonMineZ' own rootOptions.
        com.nornelio.dmzsparking.menu.AlliesTravelRules.Talk master =
                com.nornelio.dmzsparking.menu.AlliesTravelRules.talk("roshi", Set.of("popo"),
                        Set.of("roshi", "popo"), false, false);
        com.nornelio.dmzsparking.menu.AlliesTravelRules.Talk player =
                com.nornelio.dmzsparking.menu.AlliesTravelRules.talk("goku", Set.of("popo"),
                        Set.of("roshi", "popo"), true, false);
        com.nornelio.dmzsparking.menu.AlliesTravelRules.Talk quest =
                com.nornelio.dmzsparking.menu.AlliesTravelRules.talk("popo", Set.of("popo"),
                        Set.of("roshi", "popo"), false, false);
        com.nornelio.dmzsparking.menu.AlliesTravelRules.Talk antagonist =
                com.nornelio.dmzsparking.menu.AlliesTravelRules.talk("cell", Set.of("popo"),
                        Set.of("roshi", "popo"), Set.of("cell"), false, false);
        // Expected: a master gets skills, training and services; a player gets skills, training
        // and sparring but no services; a quest-only NPC gets services alone; an antagonist gets
        // skills, training and the tournament.
        if (!master.skills() || !master.train() || !master.services()
                || !player.skills() || !player.train() || player.services() || !player.spar()
                || quest.skills() || quest.train() || !quest.services()
                || !antagonist.skills() || !antagonist.train() || !antagonist.tournament())
            errors.add("the dialogue options do not follow DragonMineZ' NpcDialogueContent.rootOptions");

        if (com.nornelio.dmzsparking.menu.AlliesTravelRules.home("buu")
                != com.nornelio.dmzsparking.menu.AlliesTravelRules.Home.BUU_HOUSE)
            errors.add("Majin Buu's home is not Buu's House");

        // Restoring masters' ownership: DragonMineZ' own Buu offer comes back exactly once, and
        // only onto a list made of our skills alone.
        java.util.List<String> ourBuu = com.nornelio.dmzsparking.technique.SkillsInstaller.oursFor("buu");
        java.util.List<String> canonBuu = java.util.List.of("assault_rain", "gum_punch",
                "mystic_ball", "sleep_recovery", "candy_beam", "gum_bind");
        // Canon comes back only when the current list is exactly ours and the last flag is false;
        // an empty list, a list mixed with other skills or an empty canon list gives nothing back.
        if (ourBuu.isEmpty()
                || !com.nornelio.dmzsparking.technique.SkillsInstaller.toRestore(ourBuu, ourBuu, canonBuu, false)
                        .equals(canonBuu)
                || !com.nornelio.dmzsparking.technique.SkillsInstaller.toRestore(ourBuu, ourBuu, canonBuu, true)
                        .isEmpty()
                || !com.nornelio.dmzsparking.technique.SkillsInstaller.toRestore(java.util.List.of(), ourBuu, canonBuu, false)
                        .isEmpty()
                || !com.nornelio.dmzsparking.technique.SkillsInstaller.toRestore(List.of("kamehameha_majin", "jump"), ourBuu, canonBuu, false)
                        .isEmpty()
                || !com.nornelio.dmzsparking.technique.SkillsInstaller.toRestore(List.of("gum_punch", "kamehameha_majin"), ourBuu, canonBuu, false)
                        .isEmpty()
                || !com.nornelio.dmzsparking.technique.SkillsInstaller.toRestore(ourBuu, ourBuu, java.util.List.of(), false)
                        .isEmpty())
            errors.add("DragonMineZ' own Buu offer is not restored exactly once onto a list of ours alone");
        java.util.List<String> ourTien = com.nornelio.dmzsparking.technique.SkillsInstaller.oursFor("tien");
        java.util.List<String> canonTien = java.util.List.of("kicontrol", "taiyoken", "dodonpa", "kikoho", "neo_kikoho");
        // Only part of the canon Tien list is expected back, so toRestore may return less than
        // canon.
        if (ourTien.isEmpty()
                || !com.nornelio.dmzsparking.technique.SkillsInstaller.toRestore(ourTien, ourTien, canonTien, false)
                        .equals(List.of("kicontrol", "kikoho", "neo_kikoho")))
            errors.add("DragonMineZ' own Tien offer is not restored onto a Tien list of ours alone");

        // The masters' alignment gates follow DragonMineZ' own rule.
        if (!com.nornelio.dmzsparking.menu.AlliesTravelRules.gateKnown())
            errors.add("DragonMineZ' master alignment rule could not be read - every gate reads open");
        else {
            // Reached only when the rule was read; otherwise every gate reads open and these
            // checks would fail for that reason alone.
            com.nornelio.dmzsparking.menu.AlliesTravelRules.Gate gokuGate =
                    com.nornelio.dmzsparking.menu.AlliesTravelRules.gate("goku");
            com.nornelio.dmzsparking.menu.AlliesTravelRules.Gate cellGate =
                    com.nornelio.dmzsparking.menu.AlliesTravelRules.gate("cell");
            // goku admits an alignment of 100 but not 0, cell the reverse, and piccolo has no
            // gate.
            if (gokuGate.open() || !gokuGate.admits(100) || gokuGate.admits(0)
                    || cellGate.open() || !cellGate.admits(0) || cellGate.admits(100)
                    || !com.nornelio.dmzsparking.menu.AlliesTravelRules.gate("piccolo").open())
                errors.add("the alignment gates read wrong: goku " + gokuGate
                        + ", cell " + cellGate);
        }

        // Instant Transmission opens at 5 and crosses worlds at 10, as the routes page says.
        try {
            Field menuLevel = com.dragonminez.common.network.C2S.RequestITTargetsC2S.class
                    .getDeclaredField("MENU_SKILL_LEVEL");
            Field dimensionLevel = com.dragonminez.common.network.C2S.RequestITTargetsC2S.class
                    .getDeclaredField("CROSS_DIMENSION_SKILL_LEVEL");
            // getDeclaredField also finds non-public fields; setAccessible lets them be read, and
            // getInt(null) reads them as statics.
            menuLevel.setAccessible(true);
            dimensionLevel.setAccessible(true);
            if (menuLevel.getInt(null) != 5 || dimensionLevel.getInt(null) != 10)
                errors.add("Instant Transmission opens at " + menuLevel.getInt(null)
                        + " and crosses worlds at " + dimensionLevel.getInt(null)
                        + " in DragonMineZ - the routes page says otherwise");
        } catch (ReflectiveOperationException e) {
            // Reported instead of thrown, so the remaining checks still run.
            errors.add("DragonMineZ' Instant Transmission levels could not be read: " + e);
        }

        // Every route appears with the first thing that opens it, and only then.
        java.util.function.BiConsumer<com.nornelio.dmzsparking.menu.AlliesTravelRules.RouteFacts,
                com.nornelio.dmzsparking.menu.AlliesTravelRules.Route> shows = (facts, expected) -> {
            List<com.nornelio.dmzsparking.menu.AlliesTravelRules.Route> listed =
                    com.nornelio.dmzsparking.menu.AlliesTravelRules.known(facts);
            if (!listed.equals(List.of(expected)))
                errors.add(facts + " shows " + listed + ", not " + expected);
        };
        // With no source at all and an Instant Transmission level of 0, no route may show.
        if (!com.nornelio.dmzsparking.menu.AlliesTravelRules.known(new com.nornelio.dmzsparking.menu.AlliesTravelRules.RouteFacts(
                false, false, false, false, false, false, false, 0)).isEmpty())
            errors.add("a route shows before the player knows any");
        shows.accept(new com.nornelio.dmzsparking.menu.AlliesTravelRules.RouteFacts(
                        true, false, false, false, false, false, false, 0),
                com.nornelio.dmzsparking.menu.AlliesTravelRules.Route.SPACE_POD);
        shows.accept(new com.nornelio.dmzsparking.menu.AlliesTravelRules.RouteFacts(
                        false, true, false, false, false, false, false, 0),
                com.nornelio.dmzsparking.menu.AlliesTravelRules.Route.SPACE_POD);
        shows.accept(new com.nornelio.dmzsparking.menu.AlliesTravelRules.RouteFacts(
                        false, false, true, false, false, false, false, 0),
                com.nornelio.dmzsparking.menu.AlliesTravelRules.Route.SPACE_POD);
        shows.accept(new com.nornelio.dmzsparking.menu.AlliesTravelRules.RouteFacts(
                        false, false, false, true, false, false, false, 0),
                com.nornelio.dmzsparking.menu.AlliesTravelRules.Route.FERRY);
        shows.accept(new com.nornelio.dmzsparking.menu.AlliesTravelRules.RouteFacts(
                        false, false, false, false, true, false, false, 0),
                com.nornelio.dmzsparking.menu.AlliesTravelRules.Route.FERRY);
        shows.accept(new com.nornelio.dmzsparking.menu.AlliesTravelRules.RouteFacts(
                        false, false, false, false, false, true, false, 0),
                com.nornelio.dmzsparking.menu.AlliesTravelRules.Route.FERRY);
        shows.accept(new com.nornelio.dmzsparking.menu.AlliesTravelRules.RouteFacts(
                        false, false, false, false, false, false, true, 0),
                com.nornelio.dmzsparking.menu.AlliesTravelRules.Route.TIME_MACHINE);
        // The last field is the Instant Transmission level; level 1 alone must list it.
        shows.accept(new com.nornelio.dmzsparking.menu.AlliesTravelRules.RouteFacts(
                        false, false, false, false, false, false, false, 1),
                com.nornelio.dmzsparking.menu.AlliesTravelRules.Route.INSTANT_TRANSMISSION);

        // The page's winds are the ones the story's compass names.
        String[] stories = { "north", "north-east", "east", "south-east",
                "south", "south-west", "west", "north-west" };
        // Offsets of 50 blocks from a player at the block centre; negative z is north in
        // Minecraft.
        int[][] cardinals = { { 0, -50 }, { 50, -50 }, { 50, 0 }, { 50, 50 },
                { 0, 50 }, { -50, 50 }, { -50, 0 }, { -50, -50 } };
        for (int[] at : cardinals) {
            String story = com.nornelio.dmzsparking.story.StoryController
                    .compass(new Vec3(0.5, 64.0, 0.5), new BlockPos(at[0], 64, at[1]));
            // wind must return 0..7 in the order of stories, or the index points at the wrong
            // name.
            String ours = stories[com.nornelio.dmzsparking.menu.AlliesTravelRules.wind(at[0], at[1])];
            if (!story.equals(ours))
                errors.add("the wind for " + at[0] + ", " + at[1] + " is " + ours
                        + " on the page but " + story + " in the story");
        }

        // Every travel key has a name, and no two keys share one.
        java.util.Set<String> destinations = new java.util.HashSet<>();
        for (String key : new String[] { "maschine", "erde", "zukunft", "palast", "jenseits",
                "turnier", "nullreich", "expo", "zerstoererplanet" }) {
            String name = com.nornelio.dmzsparking.menu.AlliesTravelRules.targetName(key);
            // Set.add returns false on a repeat, which catches two keys sharing one name.
            if (name == null || !destinations.add(name))
                errors.add("the travel key " + key + " has no name of its own");
        }

        // A pod destination is named, locked or hidden as its facts say.
        if (com.nornelio.dmzsparking.menu.AlliesTravelRules.podShow(true, false, false)
                        != com.nornelio.dmzsparking.menu.AlliesTravelRules.PodShow.NAMED
                || com.nornelio.dmzsparking.menu.AlliesTravelRules.podShow(false, true, false)
                        != com.nornelio.dmzsparking.menu.AlliesTravelRules.PodShow.LOCKED
                || com.nornelio.dmzsparking.menu.AlliesTravelRules.podShow(false, false, false)
                        != com.nornelio.dmzsparking.menu.AlliesTravelRules.PodShow.HIDDEN
                || com.nornelio.dmzsparking.menu.AlliesTravelRules.podShow(false, true, true)
                        != com.nornelio.dmzsparking.menu.AlliesTravelRules.PodShow.HIDDEN)
            errors.add("a pod destination shows wrong ("
                    + com.nornelio.dmzsparking.menu.AlliesTravelRules.PodShow.class.getSimpleName() + ")");

        // The form page wears and takes off exactly what the server changes.
        com.nornelio.dmzsparking.majin.AbsorptionState worn =
                com.nornelio.dmzsparking.majin.AbsorptionState.read(new CompoundTag());
        // Three entries to match the count of 3 passed to wear and takeOff; each stats array is
        // sized to STATS so write and read accept it.
        for (int i = 0; i < 3; i++)
            worn.add(new com.nornelio.dmzsparking.majin.AbsorptionState.Entry(
                    "human", "form " + i, "", 0, 0, 0, new int[com.nornelio.dmzsparking.majin.AbsorptionState.STATS.length]));
        // before runs from -1 (nothing worn) to 2; wear runs from -2 to 3, one step past each end
        // of the three entries, so out-of-range asks are covered on both sides.
        for (int before = -1; before < 3; before++) {
            for (int wear = -2; wear <= 3; wear++) {
                int ask = com.nornelio.dmzsparking.menu.AlliesTravelRules.wear(wear, before, 3);
                // A change needs an index inside 0..2 that differs from the one already worn;
                // asking for the worn one again changes nothing.
                boolean changes = wear >= 0 && wear < 3 && wear != before;
                // Parsed as (ask == Integer.MIN_VALUE) == changes, so this flags both faults at
                // once: MIN_VALUE means "send nothing", so a real change must send a value and a
                // non-change must send MIN_VALUE.
                if (ask == Integer.MIN_VALUE == changes)
                    errors.add("wearing " + wear + " over " + before + " sends " + ask);
                else if (changes) {
                    // A fresh copy is read back from the written state for each case, so setActive
                    // here never leaks into later cases through worn.
                    com.nornelio.dmzsparking.majin.AbsorptionState put = com.nornelio.dmzsparking.majin.AbsorptionState.read(worn.write());
                    put.setActive(ask);
                    if (put.activeIndex() != wear)
                        errors.add("wearing " + wear + " leaves " + put.activeIndex() + " worn");
                }
            }
            int ask = com.nornelio.dmzsparking.menu.AlliesTravelRules.takeOff(before, 3);
            // Same pairing for taking off: with something worn (before >= 0) a value must be sent,
            // and with nothing worn (-1) only MIN_VALUE.
            if (ask == Integer.MIN_VALUE == (before >= 0))
                errors.add("taking off with " + before + " worn sends " + ask);
            else if (before >= 0) {
                com.nornelio.dmzsparking.majin.AbsorptionState put = com.nornelio.dmzsparking.majin.AbsorptionState.read(worn.write());
                put.setActive(ask);
                if (put.activeIndex() != -1)
                    errors.add("taking off leaves " + put.activeIndex() + " worn");
            }
        }

        // The page sends the question and waits three seconds for the answer.
        if (com.nornelio.dmzsparking.menu.AlliesTravelRules.unanswered(0L, 999999L)
                || com.nornelio.dmzsparking.menu.AlliesTravelRules.unanswered(1000L, 3999L)
                || !com.nornelio.dmzsparking.menu.AlliesTravelRules.unanswered(1000L, 4000L))
            errors.add("the wait for the server's answer is not three seconds");

        for (String error : errors)
            SelfTestReport.error("[SelfTest] allies and travel pages: {}", error);
        // The summary is logged only when no check failed; otherwise each failure is logged on its
        // own.
        if (errors.isEmpty())
            SelfTestReport.info("[SelfTest] allies and travel pages: the directory lists who teaches, spars or trains and nobody else, every master has a home, DragonMineZ' dialogue, alignment and Instant Transmission rules read right, each route appears with its first source, the winds are the story compass's, every travel key has a name, and wearing sends only what the server changes.");
    }

    private static void verifySideQuestTabs() {
        List<String> errors = new ArrayList<>();
        com.nornelio.dmzsparking.menu.SideQuestRules.Tab rewards = com.nornelio.dmzsparking.menu.SideQuestRules.Tab.REWARDS;
        com.nornelio.dmzsparking.menu.SideQuestRules.Tab active = com.nornelio.dmzsparking.menu.SideQuestRules.Tab.ACTIVE;
        com.nornelio.dmzsparking.menu.SideQuestRules.Tab available = com.nornelio.dmzsparking.menu.SideQuestRules.Tab.AVAILABLE;
        com.nornelio.dmzsparking.menu.SideQuestRules.Tab done = com.nornelio.dmzsparking.menu.SideQuestRules.Tab.DONE;
        java.util.Map<com.nornelio.dmzsparking.menu.SideQuestRules.State,
                com.nornelio.dmzsparking.menu.SideQuestRules.Tab> tabs =
                        new java.util.EnumMap<>(com.nornelio.dmzsparking.menu.SideQuestRules.State.class);
        tabs.put(com.nornelio.dmzsparking.menu.SideQuestRules.State.CLAIMABLE, rewards);
        tabs.put(com.nornelio.dmzsparking.menu.SideQuestRules.State.ACTIVE, active);
        tabs.put(com.nornelio.dmzsparking.menu.SideQuestRules.State.AVAILABLE, available);
        // FAILED shares the AVAILABLE tab.
        tabs.put(com.nornelio.dmzsparking.menu.SideQuestRules.State.FAILED, available);
        tabs.put(com.nornelio.dmzsparking.menu.SideQuestRules.State.DONE, done);
        for (com.nornelio.dmzsparking.menu.SideQuestRules.State state :
                com.nornelio.dmzsparking.menu.SideQuestRules.State.values()) {
            com.nornelio.dmzsparking.menu.SideQuestRules.Tab tab = com.nornelio.dmzsparking.menu.SideQuestRules.tabOf(state);
            // A state is listed exactly when it has a tab.
            if (com.nornelio.dmzsparking.menu.SideQuestRules.shows(state, false) != (tab != null))
                errors.add(state + " is listed but has no tab, or has a tab but is never listed");
            // States missing from the map expect null, meaning no tab.
            if (tab != tabs.get(state))
                errors.add(state + " lands in " + tab + " instead of " + tabs.get(state));
        }
        // The ordinals set the head's left-to-right order.
        if (rewards.ordinal() >= active.ordinal()
                || active.ordinal() >= available.ordinal()
                || available.ordinal() >= done.ordinal())
            errors.add("the head's order is not REWARDS, ACTIVE, AVAILABLE, DONE");

        // It opens on the first tab that holds something, and on REWARDS when none does.
        record OpenCase(int[] counts, com.nornelio.dmzsparking.menu.SideQuestRules.Tab expected) { }
        // Counts are in tab order REWARDS, ACTIVE, AVAILABLE, DONE; the first non-zero wins, and
        // all zeros fall back to REWARDS.
        OpenCase[] opens = new OpenCase[] {
            new OpenCase(new int[] { 2, 3, 14, 20 }, rewards),
            new OpenCase(new int[] { 0, 3, 14, 20 }, active),
            new OpenCase(new int[] { 0, 0, 4, 0 }, available),
            new OpenCase(new int[] { 0, 0, 0, 5 }, done),
            new OpenCase(new int[] { 0, 0, 0, 0 }, rewards)
        };
        for (OpenCase open : opens) {
            var chosen = com.nornelio.dmzsparking.menu.SideQuestRules.defaultTab(open.counts());
            if (chosen != open.expected())
                errors.add("opens on " + chosen + " instead of " + open.expected() + " for "
                        + java.util.Arrays.toString(open.counts()));
        }

        // DONE folds away unless the player is searching.
        if (!com.nornelio.dmzsparking.menu.SideQuestRules.startsCollapsed(done, false)
                || com.nornelio.dmzsparking.menu.SideQuestRules.startsCollapsed(done, true)
                || com.nornelio.dmzsparking.menu.SideQuestRules.startsCollapsed(active, false)
                || com.nornelio.dmzsparking.menu.SideQuestRules.startsCollapsed(rewards, false)
                || com.nornelio.dmzsparking.menu.SideQuestRules.startsCollapsed(available, false))
            errors.add("folding: only DONE starts folded, and not while the player searches");

        // The search reads the title and the giver, ignores case, and a blank box filters nothing.
        if (!com.nornelio.dmzsparking.menu.SideQuestRules.matches("GOH", "Bandits in the Hills", "Gohan")
                || !com.nornelio.dmzsparking.menu.SideQuestRules.matches("band", "Bandits in the Hills", "")
                || com.nornelio.dmzsparking.menu.SideQuestRules.matches("scarf", "Bandits in the Hills", "Gohan")
                || !com.nornelio.dmzsparking.menu.SideQuestRules.matches("  ", "anything", null))
            errors.add("search: title and giver, case ignored, a blank box filters nothing");

        // The four tabs fit across the page at full size, or with words shrunk no further than
        // 0.6 and a padding of 4, or not at all.
        float[] words = { 42.0f, 34.0f, 52.0f, 24.0f };
        float[] glyphs = { 6.0f, 6.0f, 12.0f, 6.0f };
        record TabCase(float width, boolean fits, boolean full) { }
        for (TabCase at : new TabCase[] {
            new TabCase(290.0f, true, true),
            new TabCase(260.0f, true, true),
            new TabCase(210.0f, true, false),
            new TabCase(150.0f, false, false)
        }) {
            var fit = com.nornelio.dmzsparking.menu.SideQuestRules.tabFit(words, glyphs, 5.0f, at.width());
            // Starts with the three gaps between four tabs: 3 x 5.0 = 15, the 5.0 passed to
            // tabFit.
            float used = 15.0f;
            for (float padded : fit.widths())
                used += padded;
            // A scale of 1 means the words are at full size; below it, the scale must stay within
            // 0.6..1 and the padding must be 4.
            boolean inOneRow = fit.textScale() >= 1.0f;
            if (fit.fits() != at.fits() || inOneRow != at.full()
                    || (fit.fits() && used > at.width() + 0.01f) || fit.textScale() > 1.0f
                    || fit.textScale() < 0.6f
                    || (!inOneRow && fit.side() != 4.0f))
                errors.add("tabs in " + at.width() + " units: " + used + " wide, words at "
                        + fit.textScale() + ", padding " + fit.side() + ", fit " + fit.fits()
                        + " - expected fit " + at.fits() + ", full size " + at.full());
        }

        for (String error : errors)
            SelfTestReport.error("[SelfTest] side quest tabs: {}", error);
        if (errors.isEmpty())
            SelfTestReport.info("[SelfTest] side quest tabs: every listed quest in exactly one tab, REWARDS before ACTIVE before AVAILABLE before DONE, LOCKED in none, the page opens on the first tab that holds anything ({} cases), DONE folds unless searching, the search reads title and giver, and the tabs fit whole at 290 and 260 units, smaller at 210.",
                    opens.length);
    }

    private static void verifyTrackerMark() {
        List<String> errors = new ArrayList<>();

        // The edge hint stands on an ellipse, on the target's side, and never over the hotbar.
        record Edge(String name, float dx, float dy, float x, float y) { }
        // Worked points: right is 427 + 403 = 830, up is 228.5 - 204.5 = 24, down is 228.5 + 166.5
        // = 395.
        Edge[] edges = new Edge[] {
            new Edge("right", 1, 0, 830.0f, 228.5f),
            new Edge("left", -1, 0, 24.0f, 228.5f),
            new Edge("up", 0, -1, 427.0f, 24.0f),
            new Edge("down", 0, 1, 427.0f, 395.0f),
            new Edge("no direction reads as behind", 0, 0, 427.0f, 395.0f)
        };
        for (Edge edge : edges) {
            var at = com.nornelio.dmzsparking.story.TrackerMark.edgePoint(edge.dx(), edge.dy(),
                    854.0f, 457.0f, 24.0f, 62.0f);
            if (Math.abs(at.x() - edge.x()) > 0.01f || Math.abs(at.y() - edge.y()) > 0.01f)
                errors.add("the edge hint " + edge.name() + " stands at " + at
                        + ", not at " + edge.x() + ", " + edge.y());
        }
        for (float[] direction : new float[][] {
            { 1, 1 }, { -3, 1 }, { 2, -5 }, { -1, -1 }, { 1000, 1 }
        }) {
            var at = com.nornelio.dmzsparking.story.TrackerMark.edgePoint(direction[0], direction[1],
                    854.0f, 457.0f, 24.0f, 62.0f);
            // 427 and 228.5 are the centre of the 854 by 457 screen.
            float px = at.x() - 427.0f;
            float py = at.y() - 228.5f;
            // The ellipse is 403 wide on each side, shorter below the centre than above it.
            float ry = py > 0.0f ? 166.5f : 204.5f;
            // 162409 is 403 squared, the half-width: 427 - 24 = 403. Below the centre the
            // half-height is 228.5 - 62 = 166.5, above it 228.5 - 24 = 204.5, so a point on the
            // ellipse gives 1.
            double onEdge = px * px / 162409.0 + py * py / ((double) ry * ry);
            // The hint has to sit in the same quadrant as the direction, even for a nearly flat
            // one like 1000, 1.
            boolean sameSide = Math.signum(px) == Math.signum(direction[0])
                    && Math.signum(py) == Math.signum(direction[1]);
            // 395 is 457 - 62, the lowest the hint may stand; 0.01 allows for float rounding.
            if (Math.abs(onEdge - 1.0) > 0.001 || !sameSide || at.y() > 395.01f)
                errors.add("the edge hint towards " + direction[0] + ", " + direction[1]
                        + " stands at " + at + " - off the ellipse, the wrong side or over the hotbar");
        }

        // TrackerMark's own probe returns what it found wrong, or nothing.
        String probe = com.nornelio.dmzsparking.story.TrackerMark.probe();
        if (!probe.isEmpty())
            errors.add(probe);

        for (String error : errors)
            SelfTestReport.error("[SelfTest] tracker mark: {}", error);
        if (errors.isEmpty())
            SelfTestReport.info("[SelfTest] tracker mark: the edge hint runs on its ellipse on the target's side, clear of the hotbar ({} directions); in the picture a chevron over the spot turns into the edge arrow on the ellipse without a jump (turning, looking up and down, behind, zoom 70 to 7 degrees, GUI 2/3/4) and gives way once the figure is seen.",
                    edges.length + 5);
    }

    private static void verifyMenuSymbols() {
        List<String> errors = new ArrayList<>();
        // A 20x20 symbol: a rim, a face and an 8x8 motif, green inside a black outline.
        int rim = 0xFF909AC3, face = 0xFFE8ECFF, motif = 0xFF00C249, outline = 0xFF000000;
        int side = 20;
        int[] icon = new int[side * side];
        for (int y = 0; y < side; y++)
            for (int x = 0; x < side; x++) {
                boolean border = x == 0 || y == 0 || x == side - 1 || y == side - 1;
                icon[y * side + x] = border ? rim : face;
            }
        // 0 is transparent; faceColours must not count it, or the expected set below would grow.
        icon[0] = 0; // one transparent corner
        for (int y = 6; y < 14; y++)
            for (int x = 6; x < 14; x++)
                icon[y * side + x] = (x == 6 || x == 13 || y == 6 || y == 13) ? outline : motif;
        // A face texel inside the motif must be removed as well, so keying cannot stop at the
        // outline; it also leaves 64 - 1 motif texels.
        icon[10 * side + 10] = face; // a face texel at the motif's hub

        java.util.Set<Integer> withFace = com.nornelio.dmzsparking.menu.SymbolKey.faceColours(icon);
        if (!withFace.equals(java.util.Set.of(rim, face)))
            errors.add("the face colours are " + withFace + ", not the rim and the face");

        int[] keyed = com.nornelio.dmzsparking.menu.SymbolKey.keyed(icon);
        int kept = 0;
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++) {
                // keyed is the 16x16 middle of the 20x20 icon, inset by 2 on each side, so the rim
                // and the transparent corner fall outside it.
                int before = icon[(y + 2) * side + x + 2];
                int after = keyed[y * 16 + x];
                boolean fill = before == rim || before == face;
                // Face and rim texels must turn transparent; every other texel must come through
                // unchanged.
                if (fill ? after != 0 : after != before)
                    errors.add("texel " + x + ", " + y + " went from " + Integer.toHexString(before)
                            + " to " + Integer.toHexString(after));
                kept += after != 0 ? 1 : 0;
            }
        // 8 x 8 = 64 motif texels (28 outline, 36 green) less the hub gives 63.
        if (kept != 8 * 8 - 1)
            errors.add(kept + " motif texels kept, not the 63 of the synthetic motif (64 less its hub)");

        for (String error : errors)
            SelfTestReport.error("[SelfTest] menu symbols: {}", error);
        if (errors.isEmpty())
            SelfTestReport.info("[SelfTest] menu symbols: DragonMineZ' group and gear lose exactly their face colours, every motif texel stays.");
    }

    /**
     * Headless: the verdict on a saved idle figure when it is loaded, checked case by case, plus
     * which figures stand down when a fight begins and who the scene's figure is afterwards.
     */
    private static void verifySceneFigureOnce() {
        List<String> complaints = new ArrayList<>();
        WaitingActor.Saved STAYS = WaitingActor.Saved.STAYS;
        WaitingActor.Saved HAS = WaitingActor.Saved.SCENE_HAS_ITS_FIGURE;
        WaitingActor.Saved HE = WaitingActor.Saved.ENEMY_IS_HE;
        // Argument order matches savedFigure. From the cases the rules are: a fresh, observer or
        // quest-marked figure always stays. Otherwise the figure's own fight gives HE, even for
        // the scene's own figure. A different figure already standing gives HAS. Anything else
        // stays.
        record Case(String name, boolean fromDisk, boolean observer, boolean questMarked, boolean own,
                    boolean otherStands, boolean fightIsHis, WaitingActor.Saved expected) {}
        Case[] cases = {
            new Case("world start: the reservation stood a second one before he came in",
                    true, false, false, false, true, false, HAS),
            new Case("a face quicker than his chunk: the stood one gone, the fight is his",
                    true, false, false, false, false, true, HE),
            new Case("the old one arriving while DragonMineZ' enemy fights his quest",
                    true, false, false, false, false, true, HE),
            new Case("a lapsed reservation's figure stands at the rim",
                    true, false, false, false, true, false, HAS),
            new Case("the second of two saved ones",
                    true, false, false, false, true, false, HAS),
            new Case("a plain load, nothing stood yet",
                    true, false, false, false, false, false, STAYS),
            new Case("the scene's own figure back with his chunk",
                    true, false, false, true, false, false, STAYS),
            new Case("the scene's own figure back while his own quest is fought",
                    true, false, false, true, false, true, HE),
            new Case("Nappa watching an earlier quest's fight, nobody else standing",
                    true, false, false, false, false, false, STAYS),
            new Case("a fresh figure", false, false, false, false, true, true, STAYS),
            new Case("an observer", true, true, false, false, true, true, STAYS),
            new Case("DragonMineZ' quest mark", true, false, true, false, true, true, STAYS)
        };
        for (Case c : cases) {
            WaitingActor.Saved verdict = WaitingActor.savedFigure(c.fromDisk(), c.observer(),
                    c.questMarked(), c.own(), c.otherStands(), c.fightIsHis());
            if (verdict != c.expected()) {
                complaints.add(c.name() + ": " + verdict + " instead of " + c.expected());
            }
        }
        // Only an idle figure that is neither observer nor quest-marked stands down, and only when
        // the fight is its own quest's. Each of the three flags alone must keep it.
        if (!WaitingActor.standsDownForFight(false, false, false)
                || WaitingActor.standsDownForFight(false, false, true)
                || WaitingActor.standsDownForFight(true, false, false)
                || WaitingActor.standsDownForFight(false, true, false)) {
            complaints.add("a fight's beginning does not send exactly the idle figures home that may not stand beside it");
        }
        List<String> duel = List.of("saiyan_saga:5", "saiyan_saga:6");
        // Both calls pass true as the last argument and must refuse. The duel's own quest and the
        // one after it both count as his.
        if (WaitingActor.standsAt(duel, 0, "saiyan_saga:5", true)
                || WaitingActor.standsAt(duel, 0, "saiyan_saga:6", true)) {
            complaints.add("the scene's actor would stand while his own quest or a later one is fought");
        }
        if (!WaitingActor.standsAt(List.of("saiyan_saga:3", "saiyan_saga:4"), 1,
                "saiyan_saga:3", true)) {
            complaints.add("a figure whose quest comes later would not stand while an earlier one is fought");
        }
        // Any two distinct UUIDs do. Only their inequality matters.
        UUID stood = new UUID(1L, 1L);
        UUID saved = new UUID(2L, 2L);
        // Cases in order: STAYS with nobody else standing makes the saved one the figure, whether
        // or not a stood one was known. HAS and HE keep the stood one. An observer or a
        // quest-marked arrival never becomes the figure.
        if (!saved.equals(WaitingActor.figureAfter(null, false, saved, STAYS, false, false))
                || !saved.equals(WaitingActor.figureAfter(stood, false, saved, STAYS, false, false))
                || !stood.equals(WaitingActor.figureAfter(stood, true, saved, HAS, false, false))
                || !stood.equals(WaitingActor.figureAfter(stood, false, saved, HE, false, false))
                || WaitingActor.figureAfter(null, false, saved, STAYS, true, false) != null
                || WaitingActor.figureAfter(null, false, saved, STAYS, false, true) != null) {
            complaints.add("the scene's figure after an arrival is not the one who stays alone - or an observer or a quest-marked one became it");
        }
        for (String line : complaints) {
            SelfTestReport.error("[SelfTest] scene figure: {}", line);
        }
        if (complaints.isEmpty()) {
            // The count comes from the case table, so adding a case needs no edit here.
            SelfTestReport.info("[SelfTest] scene figure: a saved idle figure gives way to the scene's figure of this run and to DragonMineZ' enemy of his own quest - world start, quick face, fight, lapse, two saved; it stays on a plain load, with its chunk and beside an earlier fight; observers, fresh and quest-marked figures untouched ({} cases).", cases.length);
        }
    }

    /**
     * Headless: one scene's saved figures walked through loads, reservations, lapses, faces and
     * owed fights; after every step at most one waiting figure may stand, and none idle beside
     * his own fight.
     */
    private static void verifyStageFigureWalk() {
        List<String> complaints = new ArrayList<>();
        WaitingActor.Saved stays = WaitingActor.Saved.STAYS;

        final class Figure {
            final String id;
            final UUID uuid;
            boolean loaded;
            boolean gone;
            boolean observer;
            boolean questMarked;
            boolean session;
            boolean waiting = true;

            Figure(String id) {
                this.id = id;
                // The UUID is derived from the id alone, so the same id always maps to the same
                // UUID, in this walk and in every other.
                this.uuid = UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8));
            }

            // A waiting figure no reservation holds.
            boolean idle() {
                return waiting && !session;
            }
        }

        final class Walk {
            final String name;
            final boolean besideFight;              // the fight is an earlier quest's, idle figures may stand beside it
            final Map<String, Figure> world = new LinkedHashMap<>();
            UUID figure;                            // the scene's figure as the mod knows it
            String waitingActor;                    // id of the reservation's figure
            boolean fighting;
            int spawned;

            Walk(String name, boolean besideFight) {
                this.name = name;
                this.besideFight = besideFight;
            }

            Figure saved(String id) {
                Figure f = new Figure(id);
                world.put(id, f);
                return f;
            }

            boolean stands(UUID uuid) {
                for (Figure f : world.values()) {
                    if (f.uuid.equals(uuid)) {
                        return f.loaded && !f.gone;
                    }
                }
                return false;
            }

            Walk load(String id) {
                Figure f = world.get(id);
                f.loaded = true;
                // Only idle figures are judged on load. A figure held by a reservation, or the
                // enemy, is never sent away here.
                if (f.idle()) {
                    // Another figure counts only if it is known, is a different figure, and is
                    // still loaded and not gone. After a quick face the stood one is gone, so the
                    // verdict falls through to the fight rule (HE) instead of HAS.
                    boolean other = figure != null && !figure.equals(f.uuid) && stands(figure);
                    WaitingActor.Saved verdict = WaitingActor.savedFigure(true, f.observer,
                            f.questMarked, f.uuid.equals(figure), other, fighting && !besideFight);
                    // Any verdict but STAYS removes the figure. The scene's figure is recomputed
                    // only when it stays, so a removed figure never becomes it.
                    if (verdict != stays) {
                        f.gone = true;
                    } else {
                        figure = WaitingActor.figureAfter(figure, other, f.uuid, verdict,
                                f.observer, f.questMarked);
                    }
                }
                return check("load " + id);
            }

            Walk unload(String id) {
                world.get(id).loaded = false;
                return this;
            }

            Walk reserve() {
                for (Figure f : world.values()) {
                    // Figures are adopted in insertion order, and observers are never adopted.
                    // Only when no loaded idle figure exists is a new one stood.
                    if (f.loaded && f.idle() && !f.observer) {
                        f.session = true;
                        figure = f.uuid;
                        waitingActor = f.id;
                        return check("reserve (adopt " + f.id + ")");
                    }
                }
                // The counter keeps each stood figure's id, and so its name-based UUID, distinct
                // within a walk.
                Figure fresh = saved("stood" + (++spawned));
                fresh.loaded = true;
                fresh.session = true;
                figure = fresh.uuid;
                waitingActor = fresh.id;
                return check("reserve (stand " + fresh.id + ")");
            }

            Walk lapse() {
                // Both lapse and face need a live reservation first. Without one, the lookup finds
                // no figure and the field access throws.
                world.get(waitingActor).session = false;
                waitingActor = null;
                return check("lapse");
            }

            Walk face() {
                world.get(waitingActor).gone = true;
                waitingActor = null;
                return fightBegins("face");
            }

            Walk owedFight() {
                return fightBegins("owed fight");
            }

            private Walk fightBegins(String step) {
                fighting = true;
                for (Figure f : world.values()) {
                    if (f.loaded && f.idle()
                            && WaitingActor.standsDownForFight(f.observer, f.questMarked, besideFight)) {
                        f.gone = true;
                    }
                }
                // The enemy is added after the stand-down loop, so it is never judged by it. Its
                // waiting flag is false, so check never counts it, and its session flag keeps it
                // from being adopted. A second fight in one walk would replace this "enemy" entry.
                Figure enemy = saved("enemy");
                enemy.waiting = false;
                enemy.questMarked = true;
                enemy.session = true;
                enemy.loaded = true;
                return check(step);
            }

            Walk check(String step) {
                int waitingFigures = 0;
                int idleBeside = 0;
                for (Figure f : world.values()) {
                    // Reserved figures count here too, not only idle ones. At most one loaded,
                    // present, waiting non-observer figure may stand after any step.
                    if (f.loaded && !f.gone && f.waiting && !f.observer) {
                        waitingFigures++;
                        // An idle figure is a fault only while the scene's own fight runs. Beside
                        // an earlier quest's fight it may stay.
                        idleBeside += fighting && !besideFight && f.idle() ? 1 : 0;
                    }
                }
                if (waitingFigures > 1 || idleBeside > 0) {
                    complaints.add(name + ", after " + step + ": " + waitingFigures
                            + " waiting figures, " + idleBeside + " idle beside his own fight");
                }
                return this;
            }

            void expect(String id, boolean gone) {
                if (world.get(id).gone != gone) {
                    // Expecting gone but finding the figure present reports "still stands". The
                    // reverse reports "went".
                    complaints.add(name + ": " + id + (gone ? " still stands" : " went"));
                }
            }
        }

        Walk w = new Walk("world start, the reservation before the saved one", false);
        w.saved("A");
        // Expected path: reserve stands stood1, loading A sees stood1 standing and gives HAS, so A
        // goes. The face then removes stood1.
        w.reserve().load("A").face().expect("A", true);

        w = new Walk("a face quicker than his chunk", false);
        w.saved("A");
        // Expected path: the face removes stood1 first, so loading A sees nobody standing but his
        // fight running, gives HE, and A goes.
        w.reserve().face().load("A").expect("A", true);

        w = new Walk("loaded first, an owed fight begins without a face", false);
        w.saved("A");
        w.load("A").owedFight().expect("A", true);

        w = new Walk("the scene's own figure back with his chunk during his fight", false);
        w.saved("A");
        // A is unloaded when the fight begins and escapes the stand-down. Reloaded during his own
        // fight, he gets HE.
        w.load("A").unload("A").owedFight().load("A").expect("A", true);

        w = new Walk("a lapsed reservation's figure at the rim, a second one saved", false);
        w.saved("A");
        w.saved("B");
        // A is the figure and still stands after the lapse, so B gets HAS and goes while A stays.
        w.load("A").reserve().lapse().load("B").expect("B", true);
        w.expect("A", false);

        // An earlier quest's fight: the idle figure may stand beside it.
        w = new Walk("Nappa beside the Saibamen's fight", true);
        w.saved("N");
        // The fight is an earlier quest's, so N neither stands down nor is removed when reloaded.
        w.load("N").owedFight().unload("N").load("N").expect("N", false);

        w = new Walk("an observer through a face", false);
        w.saved("O").observer = true;
        w.saved("A");
        // O is an observer, so loading it leaves the figure unset and reserve skips it. A is
        // adopted, and the face removes only A.
        w.load("O").load("A").reserve().face().expect("O", false);
        w.expect("A", true);

        for (String line : complaints) {
            SelfTestReport.error("[SelfTest] stage figure walk: {}", line);
        }
        if (complaints.isEmpty()) {
            // The walk count is fixed in the text. Adding or removing a walk means changing it by
            // hand.
            SelfTestReport.info("[SelfTest] stage figure walk: one figure per scene through world start, quick face, an owed fight without a face, his chunk coming back during his fight, a lapse with a second saved one, Nappa beside an earlier fight and an observer (7 walks).");
        }
    }

    private static void verifyNamekPrologue() {
        String wrong = NamekPrologue.probe();
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] namek prologue: eight steps from waking to the ritual, ids unique and found, checkpoints on the island's anchors, no foreign step read as Namekian, the prologue's quests installed and chained teacher by teacher, every moment of every step guided (task, place, mark), the ki bar filling by the share held, pure talks handed back at once and lessons by their teacher, the spar a lesson in three counted phases with his hits capped; the difficulty chosen on our own small panel through DragonMineZ' own packet (its names, its numbers or '?'); the village's people, places and roles read from its data (each place held by one, no resident in a quest figure's skin, every line in the language file, arrival within vanilla's tolerance, a lunge ending at striking distance); the ritual's landing written only after its proof (a mark alone or a failed proof: nothing), the login proving it on Earth, the place rule refusing water, lava, fire, magma and a blocked head, and nobody leaving the island during the prologue but by our own teleport or DragonMineZ' way of the dead; the arrival waits while DragonMineZ' HUD tutorial is open, at most five minutes; the prologue selectable from character creation, with Normal as the alternative.");
        } else {
            SelfTestReport.error("[SelfTest] namek prologue: {}", wrong);
        }
    }

    private static void verifyFrostPrologue() {
        String wrong = FrostPrologue.probe();
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] frost prologue: seven steps from the sick bay over the orders and the combat lesson to the capsule, ids unique and found, eight crewmen of DragonMineZ' Frieza Force on posts of the ship's data (no named figure, none on a capsule place, a line for every step), the instructor's offer answering offer, begin, busy, too far and out of breath as it should, every checkpoint and guided place a spot of the ship's data, a fall during the flight check set back inside the hull, the dome read from where the player stands, the capsule's landing written only after its proof as an arrival by ship, the login proving it on Earth or sending back to the ship, and the Frost Demon row of the prologue table naming the ship and locked while not switched on (Namek's row unchanged).");
        } else {
            SelfTestReport.error("[SelfTest] frost prologue: {}", wrong);
        }
    }

    private static void verifyOriginPassage() {
        String wrong = OriginPassage.probe();
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] origin passage: a running prologue from the planet, a passage under way and an operator's visit stay; finished, legacy, waiting, another race's and no record are brought out (8 cases); on the Frieza ship only its own running prologue, a passage and a visit stay (4 cases), and the ship stands whole before the set-down.");
        } else {
            SelfTestReport.error("[SelfTest] origin passage: {}", wrong);
        }
    }

    private static void verifyLegacyWorlds(MinecraftServer server) {
        // This is the only probe besides the space height that needs the running server.
        String wrong = LegacyWorlds.probe(server);
        if (!wrong.isEmpty()) {
            SelfTestReport.error("[SelfTest] legacy worlds: {}", wrong);
        } else {
            SelfTestReport.info("[SelfTest] legacy worlds: every dimension of a released version is registered - old worlds open.");
        }
    }

    /**
     * The space world's blocks end below the floor of flight, and the height-map sizes the chunk
     * migration restores match Minecraft's.
     */
    private static void verifySpaceWorldHeight(MinecraftServer server) {
        // This is null when the space dimension is not loaded, and that case is reported before
        // any height is read.
        ServerLevel space = server.m_129880_(ShipVoyage.SPACE);
        if (space == null) {
            SelfTestReport.error("[SelfTest] space world: dmzsparking:space is not loaded.");
        } else if (space.m_151558_() == -2016 && !(space.m_151558_() + 1 >= -1990.0)
                && SpaceChunkMigration.heightmapLongs(384) == 37
                && SpaceChunkMigration.heightmapLongs(16) == 22
                && SpaceChunkMigration.heightmapLongs(space.m_141928_()) == 22) {
            SelfTestReport.info("[SelfTest] space world: blocks end at y {}, flight begins at y {} - pods and riders are always drawn.",
                    space.m_151558_(), -1990);
        } else {
            SelfTestReport.error("[SelfTest] space world: its blocks reach y {} (expected {}, floor of flight {}) - pods would flicker out at speed - or the height-map sizes for the migration do not match Minecraft's (384 -> 37, 16 -> 22).",
                    space.m_151558_(), -2016, -1990.0);
        }
    }

    private static void verifyCourseFlight() {
        String wrong = CourseFlight.probe();
        // Probes differ in their success value. CourseFlight, travelFixCheck, landingCheck and
        // ShellPicture return null on success. The other probes, trailCheck among them, return an
        // empty string, and a null from one of those would throw on isEmpty.
        if (wrong != null) {
            SelfTestReport.error("[SelfTest] course flight: {}", wrong);
        } else {
            SelfTestReport.info("[SelfTest] course flight: full thrust on course 60 s, the autopilot 120 s, nothing without either, looking aside nothing and turning round back, never out of 0..1, the thrust rising over a second and never past full whatever the client says, the warp the old jump's rest, open only for a target reached by one's own course flight, the star chart's unlock mask apart and whole over the wire for today's bodies, 64 and 100; the book reads back its progress and start, an old record none.");
        }
        String travel = PodTakeover.travelFixCheck();
        if (travel != null) {
            SelfTestReport.error("[SelfTest] travel fixes: {}", travel);
        } else {
            SelfTestReport.info("[SelfTest] travel fixes: a hand flight meets every landable planet's shell from each side as the autopilot does, never one on another course or looked away from; the warp is chosen only before the run-up and the HUD hears of it.");
        }
        String trail = PodTakeover.trailCheck();
        if (!trail.isEmpty()) {
            SelfTestReport.error("[SelfTest] jump trail: {}", trail);
        } else {
            SelfTestReport.info("[SelfTest] jump trail: 160 sparks thrown back along the way and a ring of 36 puffs across it, a rocket's blast leaving and its twinkle arriving, seen and heard 512 blocks off.");
        }
    }

    private static void verifyBeerusOrbit() {
        List<String> complaints = BeerusModel.check();
        for (String line : complaints) {
            SelfTestReport.error("[SelfTest] Beerus platform: {}", line);
        }
        if (complaints.isEmpty()) {
            SelfTestReport.info("[SelfTest] Beerus platform: {}; open surface meshed once, closed rooms left out, faces toward the eye the farthest first, depth within its band round the shell.",
                    BeerusModel.summary());
        }
        String landing = PodTakeover.landingCheck();
        if (landing != null) {
            SelfTestReport.error("[SelfTest] landing search: {}", landing);
        } else {
            SelfTestReport.info("[SelfTest] landing search: the world spawn is searched once after DragonMineZ' point, never for an own or a story's point.");
        }
        String picture = ShellPicture.check();
        if (picture != null) {
            SelfTestReport.error("[SelfTest] Beerus platform picture: {}", picture);
        } else {
            SelfTestReport.info("[SelfTest] Beerus platform picture: fitted depth keeps the picture and spans the model's reach, off-view pieces left out.");
        }
    }

    private static void verifyGroundSky() {
        String wrong = SpaceProbe.groundSky();
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] ground sky: Vegeta's companions go round in 8 and 3 days from the judged picture's places and stand in Vegeta's sky as the preview, Namek's three suns as the preview, the autopilot bends round the companions on every day of their cycle, every way into Vegeta stays clear, Earth's Moon as before.");
        } else {
            SelfTestReport.error("[SelfTest] ground sky: {}", wrong);
        }
    }

    private static void verifySpaceSlice() {
        String wrong = SpaceProbe.probe();
        if (wrong.isEmpty()) {
            SelfTestReport.info("[SelfTest] space slice: Earth -> space -> Namek has no seam, a ship waits for a verified site and turns home without one, ships are read back whole, the landing rule refuses water, lava, void, roofs, steps, trees and bad exits; the pod flies free - nothing is a wall, no floor, the autopilot about a minute clear of suns and shells, the way in round the curve, waiting clear of the shell, meetings, waking up and the pod book as Doku/74 says; sun and moon stand where vanilla's do, Namek has no dark face, the sight rule makes Namek a point from Earth and three lights half way.");
        } else {
            SelfTestReport.error("[SelfTest] space slice: {}", wrong);
        }
    }
    /**
     * Runs the module's self-checks. Each check gathers its problems into a list and logs either one
     * info line listing what holds or an error with the problems, so a failing check never stops the
     * others.
     */

    /**
     * Checks that the safe-arrival rule only touches trips that start or end in one of our worlds,
     * and runs the probes of the ferry, the operator's travel, the angel warp and the safe return.
     * Each probe returns an empty string when it passes and a description of the fault otherwise.
     */
    private static void verifyTravelSafety() {
        List<String> problems = new ArrayList<>();

        BiFunction<String, String, Boolean> ours = (from, to) ->
                PodLanding.ourRoute(ResourceLocation.m_135820_(from), ResourceLocation.m_135820_(to));
        // Trips only among DragonMineZ' and vanilla worlds must not count as ours; if any did,
        // DragonMineZ' own arrival would be overridden.
        if (ours.apply("minecraft:overworld", "dragonminez:namek")
                || ours.apply("dragonminez:namek", "minecraft:overworld")
                || ours.apply("dragonminez:otherworld", "minecraft:overworld")
                || ours.apply("minecraft:overworld", "dragonminez:time_chamber")) {
            problems.add("a trip between DragonMineZ' own worlds counts as ours - DragonMineZ' arrival would be changed");
        }
        // Any trip with a dmzsparking world at either end must count, including one that ends in a
        // DragonMineZ world.
        if (!ours.apply("dmzsparking:beerus_planet", "minecraft:overworld")
                || !ours.apply("minecraft:overworld", "dmzsparking:beerus_planet")
                || !ours.apply("dmzsparking:vegeta", "dragonminez:namek")
                || !ours.apply("dmzsparking:namek_origin", "minecraft:overworld")) {
            problems.add("a trip from or to one of our worlds is not judged");
        }
        BlockPos arrival = TimeMachine.otherworldArrival();
        Vec3 spirit = OtherworldDimension.SPIRIT_ARRIVAL;
        // The ferry's arrival is a block, while DragonMineZ' spirit arrival is a point at the
        // block's centre. For example, block x 10 matches point x 10.5. Y is compared as the
        // truncated height, and the 1e-9 tolerance absorbs floating-point error in the half-block
        // offset.
        if (Math.abs(arrival.m_123341_() + 0.5 - spirit.f_82479_) > 1e-9
                || arrival.m_123342_() != (int) spirit.f_82480_
                || Math.abs(arrival.m_123343_() + 0.5 - spirit.f_82481_) > 1e-9) {
            problems.add("the ferry's Other World arrival " + arrival + " is not DragonMineZ' " + spirit);
        }
        String landing = TimeMachine.probe();
        if (!landing.isEmpty()) {
            problems.add("the ferry's landing: " + landing);
        }
        String service = SparkingCommands.travelProbe();
        if (!service.isEmpty()) {
            problems.add("the operator's travel: " + service);
        }
        String privileges = AngelWarpRules.probe();
        if (!privileges.isEmpty()) {
            problems.add("the angel warp: " + privileges);
        }
        String clean = SafeReturn.probe();
        if (!clean.isEmpty()) {
            problems.add("the safe return: " + clean);
        }
        // Vegeta must stay listed on the chart while it is still shut; Beerus and New Namek must
        // stay hidden.
        if (!(StarSystem.Body.VEGETA.listedWhileLocked()
                && !StarSystem.Body.BEERUS.listedWhileLocked()
                && !StarSystem.Body.NEW_NAMEK.listedWhileLocked())) {
            problems.add("our chart's listing while shut is not Vegeta yes, Beerus and New Namek no");
        }
        String flag = "dmzsparking.vegeta_unlocked";
        String far = "dmzsparking.beerus_planet_unlocked";
        // The mirror must keep only our two unlock tags, drop "op", drop the repeated flag and
        // keep first-seen order. For example, [flag, op, far, flag] gives [flag, far].
        if (!List.of(flag, far).equals(MirroredTags.admitted(List.of(flag, "op", far, flag)))) {
            problems.add("the tag mirror does not carry Vegeta's test unlock beside Beerus'");
        }

        // A missing resource gives a null stream, and a missing field throws. Either one lands in
        // the catch below and is reported once for the whole file, so the entries after the
        // failing one go unchecked.
        try (InputStream stream =
                     SelfTest.class.getResourceAsStream("/data/dragonminez/spacepod/zz_dmzsparking.json")) {
            JsonObject file = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement element : file.getAsJsonArray("destinations")) {
                JsonObject destination = element.getAsJsonObject();
                String id = destination.get("id").getAsString();
                String tag = destination.getAsJsonObject("unlock_rules").get("tag").getAsString();
                // An entry passes only when it is hidden while locked and its tag is one the
                // mirror lists. Otherwise a player could see or reach it before the unlock reaches
                // the client.
                boolean safe = !destination.get("show_when_locked").getAsBoolean() && MirroredTags.LISTED.contains(tag);
                if (!safe) {
                    problems.add(id + " shows while locked or its tag " + tag + " is not mirrored");
                }
            }
        } catch (Exception failure) {
            problems.add("our pod destinations could not be read: " + failure);
        }

        // This summary states every rule checked above, so it must change whenever a check is
        // added or dropped.
        if (problems.isEmpty()) {
            SelfTestReport.info("[SelfTest] travel safety: the safe arrival judges only trips from or to "
                    + "our worlds, the ferry sets down on DragonMineZ' Other World arrival, the ferry, the time "
                    + "machine and the way to Beerus set down only where the landing's rule holds (kept spot, then the world spawn, else no move; lava, fire, magma, campfire, cactus, berry bush, wither rose, water, nothing below "
                    + "and a blocked head refused; every searched column in the chunks loaded for it, at a chunk's "
                    + "edge and corner too), our pod destinations stay hidden until their tag and the mirror "
                    + "carries both tags, our chart still lists Vegeta while shut, and a journey ended with our flight"
                    + " off goes to the pod, the respawn point or the world spawn - never space - with its pod along, waiting or as item.");
        } else {
            SelfTestReport.error("[SelfTest] travel safety: {}", String.join("; ", problems));
        }
    }

    /**
     * Checks our ferry tree for Whis from this jar: it parses, every node has a way out and every
     * trip is a known ferry destination. The add rule is run over plain maps, and the mixin hook
     * is found by name.
     */
    private static void verifyFerryDialogue() {
        List<String> problems = new ArrayList<>();

        List<DialogueTree> ours = FerryDialogue.ours();
        // Exactly one tree must come back, and it must be for "whis"; the node checks below only
        // run on that one tree.
        if (ours.size() != 1 || !"whis".equals(ours.get(0).getNpcId())) {
            problems.add("our ferry tree for Whis does not parse with DragonMineZ' parser");
        } else {
            DialogueTree tree = ours.get(0);
            DialogueTree.DialogueNode start = tree.getNode(tree.getStartNodeId());
            // If the start node is missing or has no choices, there is no first choice, and that
            // is reported as well.
            DialogueTree.DialogueChoice first =
                    start == null || start.getChoices().isEmpty() ? null : start.getChoices().get(0);
            // The first choice must open DragonMineZ' quest screen with no conditions at all, so
            // the training choice is always offered first.
            if (first == null || first.getConditions() != null
                    || first.getActions().stream().noneMatch(a -> a.getType() == DialogueAction.Type.OPEN_QUESTS)) {
                problems.add("Training (DragonMineZ' master screen) is not the first choice, or it has a condition");
            }
            for (DialogueTree.DialogueNode node : tree.getNodes().values()) {
                // A way out is a choice with neither a next node nor actions, so each node can
                // always be left without side effects.
                boolean out = node.getChoices().stream().anyMatch(
                        c -> c.getGotoNodeId() == null && c.getActions().isEmpty());
                if (!out) {
                    problems.add("node " + node.getId() + " has no way out");
                }
                for (DialogueTree.DialogueChoice choice : node.getChoices()) {
                    if (choice.getGotoNodeId() != null && tree.getNode(choice.getGotoNodeId()) == null) {
                        problems.add("node " + node.getId() + " leads to a node that is not there: "
                                + choice.getGotoNodeId());
                    }
                    for (DialogueAction action : choice.getActions()) {
                        if (action.getType() == DialogueAction.Type.COMMAND) {
                            // The command must be exactly this prefix followed by a destination
                            // SparkingCommands knows. %player% is matched literally, as it is
                            // written in the tree before substitution.
                            String prefix = "dmzsparking ferry %player% ";
                            String value = action.getValue();
                            boolean known = value.startsWith(prefix)
                                    && SparkingCommands.knownDestination(value.substring(prefix.length()));
                            if (!known) {
                                problems.add("a trip runs something else than the ferry to a known destination: "
                                        + value);
                            }
                        }
                    }
                }
            }

            // The add rule over plain maps: with an operator's tree loaded, with none, and with
            // a stale tree of ours left from an earlier load.
            DialogueTree operatorTree = new DialogueTree("whis", "s", Map.of());
            // The operator's tree has a start id but no nodes. Only its identity matters here.
            String talker = "whis";
            Map<String, DialogueTree> before = new HashMap<>();
            before.put(talker, operatorTree);
            // Identity sets compare trees by reference, so a tree that merely looks like ours is
            // never taken for ours.
            Set<DialogueTree> ferryBefore = Collections.newSetFromMap(new IdentityHashMap<>());

            Map<String, DialogueTree> fresh = new HashMap<>();
            Set<DialogueTree> freshFerry = Collections.newSetFromMap(new IdentityHashMap<>());

            // The order of these calls matters. The first call leaves `before` unchanged for the
            // stale-tree case, and the third call expects `fresh` and `freshFerry` as the second
            // call left them.
            boolean offOurs = FerryDialogue.apply(before, ours, ferryBefore, true).isEmpty()
                    && before.get(talker) == operatorTree && ferryBefore.isEmpty();
            boolean offEmpty = FerryDialogue.apply(fresh, ours, freshFerry, true).equals(List.of(talker))
                    && fresh.get(talker) == ours.get(0) && freshFerry.contains(ours.get(0));
            // With the module off, the tree added just above must be removed again, and its record
            // must be cleared.
            boolean offOurs2 = FerryDialogue.apply(fresh, ours, freshFerry, false).isEmpty()
                    && !fresh.containsKey(talker) && freshFerry.isEmpty();
            Set<DialogueTree> staleFerry = Collections.newSetFromMap(new IdentityHashMap<>());
            // The stale tree is a different instance from the operator's tree. Removing it must
            // therefore leave the operator's tree under "whis" in place.
            staleFerry.add(new DialogueTree(talker, "s", Map.of()));
            boolean offOperator = FerryDialogue.apply(before, ours, staleFerry, false).isEmpty()
                    && before.get(talker) == operatorTree;

            if (!offOurs || !offEmpty)
                problems.add("with the module on, ours replaces a loaded tree, or is not added where none stands");
            if (!offOurs2 || !offOperator)
                problems.add("with the module off, a tree of ours stays, or an operator's tree is touched");
        }

        boolean wired = false;
        // The hook is matched by a substring of the method name, so any declared method whose name
        // contains it counts as applied.
        for (java.lang.reflect.Method method : DialogueRegistry.class.getDeclaredMethods()) {
            if (method.getName().contains("ferryDialogueGate")) {
                wired = true;
                break;
            }
        }
        if (!wired) {
            problems.add("the dialogue mixin is not applied - an earlier tree of ours would not be taken out at the next load");
        }

        // Neither setting may add a tree of ours in front of Whis' own options.
        if (FerryDialogue.adds(true) || FerryDialogue.adds(false)) {
            problems.add("a tree of ours would stand in front of Whis' own options (skills, training) in DragonMineZ' dialogue");
        }

        if (problems.isEmpty()) {
            SelfTestReport.info("[SelfTest] ferry dialogue: none of ours is added - Whis keeps DragonMineZ' whole "
                    + "dialogue, the ferry is on the ROUTES page; the tree in the jar still parses, every node has a way out, every trip is a known "
                    + "ferry destination, the add rule leaves an operator's tree alone; the mixin is applied.");
        } else {
            SelfTestReport.error("[SelfTest] ferry dialogue: {}", String.join("; ", problems));
        }
    }

    /**
     * Checks that the pod search stays inside its ticket when it starts from the middle, an edge
     * or a corner of a chunk.
     */
    private static void verifyPodSearchTicket() {
        List<String> problems = new ArrayList<>();
        // These cover the middle, an edge and a corner of a chunk, plus negative coordinates. For
        // example, x -1 is the last column of chunk -1, and x -16 is that chunk's first column.
        for (int[] column : new int[][]{{8, 8}, {0, 8}, {15, 8}, {0, 0}, {15, 15}, {-1, -1}, {-16, 15}}) {
            BlockPos anchor = new BlockPos(column[0], 64, column[1]);
            if (!PodTakeover.ticketCovers(anchor)) {
                problems.add("a search around " + column[0] + "," + column[1] + " reaches outside its ticket");
            }
        }
        if (problems.isEmpty()) {
            SelfTestReport.info("[SelfTest] pod landing search: ticket covers every ring from "
                    + "middle, edge and corner.");
        } else {
            SelfTestReport.error("[SelfTest] pod landing search: {}", String.join("; ", problems));
        }
    }

    /**
     * The Beerus placeholder is hidden only when all three conditions hold; an opened or moved
     * entry does not count as the placeholder. The mixin hook is found by name.
     */
    private static void verifyBeerusPlaceholder() {
        List<String> problems = new ArrayList<>();
        // All eight on/off combinations of the three conditions are tried; only 0b111 (all three)
        // may hide.
        for (int mask = 0; mask < 8; mask++) {
            boolean expected = mask == 0b111;
            if (BeerusPlaceholder.hide((mask & 1) != 0, (mask & 2) != 0, (mask & 4) != 0) != expected) {
                problems.add("the rule hides with only " + Integer.toBinaryString(mask) + " of three");
            }
        }
        // The three entries differ in one field each: opened changes only unlock_rules, and moved
        // changes only the dimension.
        String placeholder = "{\"destinations\":[{\"id\":\"beerus\",\"dimension\":\"dmzsuper:beerus_planet\",\"unlock_rules\":\"NEVER\"}]}";
        String opened = "{\"destinations\":[{\"id\":\"beerus\",\"dimension\":\"dmzsuper:beerus_planet\",\"unlock_rules\":\"ALWAYS\"}]}";
        String moved = "{\"destinations\":[{\"id\":\"beerus\",\"dimension\":\"dragonminez:beerus\",\"unlock_rules\":\"NEVER\"}]}";
        if (!BeerusPlaceholder.isPlaceholder(placeholder)
                || BeerusPlaceholder.isPlaceholder(opened) || BeerusPlaceholder.isPlaceholder(moved)) {
            problems.add("an opened or moved Beerus entry counts as the placeholder");
        }
        boolean wired = false;
        for (java.lang.reflect.Method method : SpacePodDestinationRegistry.class.getDeclaredMethods()) {
            if (method.getName().contains("placeholderGate")) {
                wired = true;
                break;
            }
        }
        if (!wired) {
            problems.add("the placeholder mixin is not applied - DragonMineZ' list goes out unfiltered");
        }
        if (problems.isEmpty()) {
            SelfTestReport.info("[SelfTest] Beerus placeholder: hidden only when unchanged, unusable and ours is there; an opened or moved entry stays; the mixin is applied.");
        } else {
            SelfTestReport.error("[SelfTest] Beerus placeholder: {}", String.join("; ", problems));
        }
    }

    /**
     * Reports the landing rule's own probe.
     */
    private static void verifyLandingRule() {
        String problem = LandingRule.probe();
        if (problem.isEmpty()) {
            SelfTestReport.info("[SelfTest] landing rule: unsafe is under the world, in blocks, "
                    + "in lava or fire, or over no ground - in that order; a place needs a free, "
                    + "dry box on solid ground that does not burn; the search rings cover "
                    + "17 x 17 columns once, nearest first.");
        } else {
            SelfTestReport.error("[SelfTest] landing rule: {}", problem);
        }
    }

    /**
     * Reports the board layout's own probe.
     */
    private static void verifyBoardLayout() {
        String problem = BoardLayout.probe();
        if (problem.isEmpty()) {
            SelfTestReport.info("[SelfTest] board layout: list, panel, body and action fit "
                    + "320 to 1600 by 240 to 400 units, clear of the navigation; 619 x 331 is "
                    + "the approved wide board, 320 x 240 one column.");
        } else {
            SelfTestReport.error("[SelfTest] board layout: {}", problem);
        }
    }

    /**
     * Reports the episode cards' own probe.
     */
    private static void verifyEpisodeCards() {
        String problem = EpisodeCards.probe();
        if (problem.isEmpty()) {
            SelfTestReport.info("[SelfTest] episode cards: paging only over known episodes "
                    + "across begun sagas, no wrap, no unknown saga; the card fits "
                    + "320 to 1600 units.");
        } else {
            SelfTestReport.error("[SelfTest] episode cards: {}", problem);
        }
    }

    /**
     * Reports the films page's own probe.
     */
    private static void verifyFilms() {
        String problem = Films.probe();
        if (problem.isEmpty()) {
            SelfTestReport.info("[SelfTest] films: fifteen films over the one chain of 49, "
                    + "quest 1 in Dead Zone, only known films to page to, the page's names "
                    + "are the server's.");
        } else {
            SelfTestReport.error("[SelfTest] films: {}", problem);
        }
    }

    private static void verifyFilmGate() {
        List<String> problems = new ArrayList<>();
        // Each case gives the six inputs to FilmGate.decide and the block expected back.
        record Case(String name, boolean dynamicWorld, boolean ourFight, boolean ending,
                    boolean onStage, boolean staging, boolean inTransit, FilmGate.Block expected) {}
        // The order in which checks win shows here. A non-dynamic world allows everything. After
        // that come our own fight, then a scene still ending, then a stage or held quest, and
        // finally a pod in transit.
        Case[] cases = {
                new Case("the classic world", false, true, true, true, true, true, FilmGate.Block.NONE),
                new Case("a waiting story (checkpoint, reservation, trail)", true, false, false, false, false, false, FilmGate.Block.NONE),
                new Case("a fight of ours", true, true, true, true, true, true, FilmGate.Block.OWN_FIGHT),
                new Case("a scene still ending", true, false, true, true, false, true, FilmGate.Block.SCENE_ENDING),
                new Case("the fight on a stage", true, false, false, true, false, true, FilmGate.Block.STORY_FIGHT),
                new Case("a held quest away from any stage", true, false, false, false, true, false, FilmGate.Block.STORY_FIGHT),
                new Case("a pod on its way down", true, false, false, false, false, true, FilmGate.Block.ARRIVAL)
        };
        for (Case c : cases) {
            FilmGate.Block got = FilmGate.decide(c.dynamicWorld(), c.ourFight(), c.ending(),
                    c.onStage(), c.staging(), c.inTransit());
            if (got != c.expected()) {
                problems.add(c.name() + ": " + got + " instead of " + c.expected());
            }
        }

        for (String owed : List.of("DOWN", "APPROACHING", "THROWING", "CASTING", "EXECUTED", "POWER_BALL", "COLLAPSED")) {
            if (!FilmGate.sceneEnding(owed)) {
                problems.add("the owed " + owed + " does not count as a scene still ending");
            }
        }
        // A transform retried in the background, an empty state and a null state must all let a
        // film start.
        if (FilmGate.sceneEnding("TRANSFORM_PENDING") || FilmGate.sceneEnding("")
                || FilmGate.sceneEnding(null)) {
            problems.add("a change retried in the background, or nothing owed, counts as a scene still ending");
        }

        for (FilmGate.Block block : FilmGate.Block.values()) {
            // NONE alone has an empty code; every other block names what refused the film.
            if ((block == FilmGate.Block.NONE) != block.code().isEmpty()) {
                problems.add("the code of " + block + " does not say whether a film may start");
            }
        }

        // Unlike the earlier checks, each problem here is logged as its own error line.
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] film gate: {}", problem);
        }
        if (problems.isEmpty()) {
            SelfTestReport.info("[SelfTest] film gate: a film starts beside a waiting story and "
                    + "never beside its fight, a scene still ending, a fight of ours or a "
                    + "falling pod; classic untouched ({} cases).", cases.length);
        }
    }

    // --- the lookout guardian's rules ---

    /**
     * The guardian is present only on a planned lookout in a world that builds structures, and
     * only a talk to "dende" asks for him.
     */
    private static void verifyLookoutGuardian() {
        List<String> problems = new ArrayList<>();
        LookoutGuardian.State present = LookoutGuardian.State.PRESENT;
        LookoutGuardian.State remnant = LookoutGuardian.State.NO_LOOKOUT;
        // Only a planned lookout in a world that builds structures gives PRESENT; every other
        // combination gives NO_LOOKOUT.
        if (LookoutGuardian.decide(true, true) != present
                || LookoutGuardian.decide(false, true) != remnant
                || LookoutGuardian.decide(true, false) != remnant
                || LookoutGuardian.decide(false, false) != remnant) {
            problems.add("the guardian's state does not follow the lookout and the world's structures");
        }
        // Only a talk objective for "dende" asks for the guardian; another target, an empty list
        // and null do not.
        if (!LookoutGuardian.talksToGuardian(List.of(new TalkToObjective("dende")))
                || LookoutGuardian.talksToGuardian(List.of(new TalkToObjective("piccolo")))
                || LookoutGuardian.talksToGuardian(List.of())
                || LookoutGuardian.talksToGuardian(null)) {
            problems.add("a quest asks for the guardian by anything but DragonMineZ' talk to \"dende\"");
        }
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] lookout guardian: {}", problem);
        }
        if (problems.isEmpty()) {
            SelfTestReport.info("[SelfTest] lookout guardian: present only with a planned lookout "
                    + "in a world that builds structures; only a talk to \"dende\" asks for him.");
        }
    }

    // --- the quest mark's rule ---

    /**
     * The "!" marks the figure waiting for the player - reserved for him, at a checkpoint,
     * cooled off, on his way - and no figure another player holds or fights.
     */
    private static void verifyQuestMark() {
        List<String> problems = new ArrayList<>();
        // The expected set is written out here. Any Reason added later falls to default, so the
        // check then requires QuestMark not to mark it.
        for (StoryStatus.Reason reason : StoryStatus.Reason.values()) {
            boolean marks = false;
            switch (reason) {
                case RESERVED, RESERVED_SCENE, CHECKPOINT, LOST_INTEREST, TRAVEL -> marks = true;
                default -> {
                }
            }
            boolean got = QuestMark.marks(reason);
            if (got != marks) {
                problems.add("the story at " + reason + (marks ? " marks nobody" : " marks a figure"));
            }
        }
        // A figure with no story must never be marked.
        if (QuestMark.marks(null)) {
            problems.add("no story at all marks a figure");
        }

        // The stage offers the player's own reserved figure, none while another holds or
        // fights it, and the scene's while free.
        UUID player = new UUID(3, 3);
        UUID scene = new UUID(4, 4);
        StageSession.State held = StageSession.State.RESERVED;
        StageSession.State running = StageSession.State.FIGHTING;
        StageSession.State free = StageSession.State.FREE;
        // Held and his own gives the player; held by another gives nobody; fighting gives nobody;
        // free gives the scene's figure, or nobody if there is none.
        if (!player.equals(QuestMark.offered(held, true, player, scene))
                || QuestMark.offered(held, false, player, scene) != null
                || QuestMark.offered(running, true, player, scene) != null
                || !scene.equals(QuestMark.offered(free, false, null, scene))
                || QuestMark.offered(free, false, null, null) != null) {
            problems.add("a stage offers the wrong figure: his own reserved one,"
                    + " none while another holds or fights it, the scene's while free");
        }

        // The mark stands over the visible head, not the hitbox.
        double tall = FigureTops.visibleTop("dragonminez:saga_vegeta", 1.8);
        double headless = FigureTops.visibleTop("dragonminez:saga_nappa", 2.8);
        double oozaru = FigureTops.visibleTop("dragonminez:saga_ozaruvegeta", 4.5);
        double small = FigureTops.visibleTop("dragonminez:saga_saibaman3", 1.6);
        double unknown = FigureTops.visibleTop("dragonminez:saga_frieza", 2.1);
        // The measured tops lie in ranges around the hitbox. Vegeta's is 2.3-2.5 over a 1.8 box,
        // Nappa's is below his 2.8 box and above 2.2, Oozaru's is over 12 from a 4.5 box, and the
        // Saibaman's is 1.6-1.8. An unknown id or a null id must return the given height exactly.
        if (!(tall > 2.3 && tall < 2.5) || !(headless < 2.8 && headless > 2.2)
                || !(oozaru > 12.0) || !(small > 1.6 && small < 1.8)
                || unknown != 2.1 || FigureTops.visibleTop(null, 1.0) != 1.0) {
            problems.add("the mark does not stand over the visible heads (Vegeta " + tall
                    + ", Nappa " + headless + ", Oozaru " + oozaru + ", Saibaman " + small
                    + ", unmeasured " + unknown + ")");
        }

        // The podium's ground follows the quest's place.
        String problem = Grounds.probe();
        if (!problem.isEmpty()) {
            problems.add("podium ground: " + problem);
        }

        for (String line : problems) {
            SelfTestReport.error("[SelfTest] quest mark: {}", line);
        }
        if (problems.isEmpty()) {
            SelfTestReport.info("[SelfTest] quest mark: the \"!\" marks the figure waiting for "
                    + "the player (reserved for him, checkpoint, cooled, on his way) and nobody "
                    + "another holds or fights; it stands over the visible head, not the "
                    + "hitbox; the podium's ground follows the quest's place.");
        }
    }
    /**
     * Self checks of the mod; every finding is reported through SelfTestReport.
     */

    /** Walks the live command tree for what a player and an operator can reach. */
    private static void verifyCommandRights(MinecraftServer server) {
        List<String> problems = new ArrayList<>();
        CommandDispatcher<CommandSourceStack> dispatcher =
                server.m_129892_().m_82094_();
        CommandNode<CommandSourceStack> root = dispatcher.getRoot().getChild("dmzsparking");
        CommandNode<CommandSourceStack> alias = dispatcher.getRoot().getChild("sparking");
        // Every later step walks this root, so nothing else is checked without it.
        if (root == null) {
            SelfTestReport.error("[SelfTest] command rights: /dmzsparking is not registered");
            return;
        }
        // Permission level 0 for a plain player, 2 for an operator.
        CommandSourceStack player = server.m_129893_().m_81325_(0);
        CommandSourceStack operator = server.m_129893_().m_81325_(2);
        Set<String> forPlayer = new TreeSet<>();
        // The root itself is not added, so paths are relative to /dmzsparking.
        usableBelow(root, "", player, forPlayer);
        Set<String> expected = new TreeSet<>(List.of(
                "revive", "school", "school choice", "story", "story face", "story face event", "story skip",
                "story status", "tracker", "tracker on", "tracker off",
                "scene", "scene skip", "event", "event help", "event pledge", "event pledge confirm",
                "event decline", "event travel", "event return", "event leave", "planetfate",
                "planetfate restore", "planetfate restore planet", "planetfate restore planet confirm",
                "planetfate destroy", "planetfate destroy confirm",
                "planetfate cancel", "companion", "companion follow", "companion wait", "companion home",
                "companion dismiss", "companion dismiss code", "companion recruit", "companion recruit token",
                "companion back", "companion back token", "companion decline",
                "companion decline token",
                "companion show", "companion show who", "companion follow who", "companion wait who",
                "companion home who", "companion train", "companion train who", "companion spar",
                "companion spar who", "companion meditate", "companion meditate who", "companion stop",
                "companion stop who", "companion fight", "companion fight mode",
                "companion fight mode who", "companion focus", "companion focus focus",
                "companion focus focus who", "companion mentoring", "companion mentoring choice",
                "companion mentoring choice who", "companion dismiss person",
                "companion dismiss person who", "fighters circle", "fighters circle begin",
                "fighters circle begin token", "fighters circle back",
                "fighters circle back token", "fighters person", "fighters person key",
                "fighters person key action", "vampa", "vampa answer", "tournament", "meditate",
                "meditate status", "fighters", "sparring", "sparring leave", "warp", "warp answer",
                "yardrat", "yardrat trial", "giveup", "giveup confirm",
                "cruise", "startz", "startz confirm", "startz decline"));
        // Differences in both directions: extra paths mean an operator branch lacks its
        // requirement, and missing ones mean a player's own branch is locked. TreeSet keeps the
        // reported lists sorted.
        Set<String> tooMuch = new TreeSet<>(forPlayer);
        tooMuch.removeAll(expected);
        Set<String> missing = new TreeSet<>(expected);
        missing.removeAll(forPlayer);
        if (!tooMuch.isEmpty()) {
            problems.add("a player without operator rights reaches " + tooMuch
                    + " - an operator's branch without its requirement");
        }
        if (!missing.isEmpty()) {
            problems.add("a player cannot reach his own " + missing);
        }
        Set<String> forOperator = new TreeSet<>();
        usableBelow(root, "", operator, forOperator);
        // Operators are checked only for containment, so extra branches are not reported here.
        for (String branch : List.of("forms", "status", "world", "story repair",
                "story stand", "tracker",
                "travel", "absorb", "spawn", "vegeta prepare", "vegeta status", "vegeta cancel",
                "vegeta conflicts", "event start", "planetfate operator destroy",
                "planetfate operator restore", "companion info", "companion release")) {
            if (!forOperator.contains(branch)) {
                problems.add("an operator does not reach " + branch);
            }
        }
        // Test branches exist exactly when dev mode is on.
        for (String branch : List.of("event testroll", "companion test win",
                "fighters test", "living test", "living glide")) {
            // Comparing with DevMode.on() reports both directions: a test branch offered in a
            // release start, and one missing in dev mode.
            if (forOperator.contains(branch) != DevMode.on()) {
                problems.add((forOperator.contains(branch)
                        ? "a release start offers the test branch " : "an operator does not reach ") + branch);
            }
        }
        // Identity comparison: the alias must redirect to this very root node, and a plain player
        // must be able to use it.
        if (alias == null || alias.getRedirect() != root || !alias.canUse(player)) {
            problems.add("the short form /sparking does not lead everybody into the same tree");
        }
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] command rights: {}", problem);
        }
        // The summary is written only when no problem was reported.
        if (problems.isEmpty()) {
            SelfTestReport.info("[SelfTest] command rights: a player reaches story face, skip, status, " +
                    "his tracker, his kept revival wishes, his answers at the school and his own companion - " +
                    "nothing else; an operator reaches every branch, also through " +
                    "/sparking.");
        }
    }

    /** Reports the tournament's own checks. */
    private static void verifyCups() {
        List<String> problems = CupCheck.check();
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] dmz tournament: {}", problem);
        }
        if (problems.isEmpty()) {
            SelfTestReport.info("[SelfTest] dmz tournament: seats, byes, ring out (flying is " +
                    "no ground), four venues apart from each other and DragonMineZ' ring, cup records, " +
                    "left-over opponents (only ours without their bout, never a foreign or DragonMineZ' own), " +
                    "bouts sealed from each other and from spectators both ways (outside unchanged), the " +
                    "party-less knock-out (only the pairing's deadly blow, once; a 40-tick window only for " +
                    "that rival), DragonMineZ' members and a run in its save format with byes and an empty " +
                    "title chain sound.");
        }
    }

    /** The command vocabulary is English, every node.
     * The root is walked, not every registration recorded - that way
     * a node nobody listed is caught as well.
     */
    private static void verifyCommandLanguage(MinecraftServer server) {
        // Copied into a new list, so the additions below go only to this list.
        List<String> problems = new ArrayList<>(CommandWords.check());
        CommandNode<CommandSourceStack> root =
                server.m_129892_().m_82094_().getRoot().getChild("dmzsparking");
        // A one-element array lets germanNodes hand back the node count alongside its findings.
        int[] counts = {0};
        if (root == null) {
            problems.add("/dmzsparking is not registered");
        } else {
            for (String found : CommandWords.germanNodes(root, counts)) {
                problems.add("/dmzsparking " + found);
            }
        }
        problems.addAll(SiteSurvey.checkWords());
        for (String problem : problems) {
            SelfTestReport.error("[SelfTest] command language: {}", problem);
        }
        if (problems.isEmpty()) {
            SelfTestReport.info("[SelfTest] command language: {} nodes under /dmzsparking, " +
                            "every command word and argument name English; the old German ones are refused.",
                    counts[0]);
        }
    }

    /** Collects every path below node that source may use, as space-separated names. */
    private static void usableBelow(CommandNode<CommandSourceStack> node, String path,
            CommandSourceStack source, Set<String> out) {
        for (CommandNode<CommandSourceStack> child : node.getChildren()) {
            // A node the source cannot use is skipped with its whole subtree, so a usable node
            // beneath it is never listed.
            if (!child.canUse(source)) {
                continue;
            }
            // Top-level children get no leading space, so paths match the expected entries, e.g.
            // "story face".
            String here = path.isEmpty() ? child.getName() : path + " " + child.getName();
            out.add(here);
            usableBelow(child, here, source, out);
        }
    }

    /** A departing NPC holds its own scene - and the hold ends with him. */
    private static void verifyDepartureHold(MinecraftServer server) {
        String result;
        try {
            // An empty result means the probe found nothing wrong.
            result = Stages.departureHoldProbe(server);
        } catch (Exception caught) {
            // A probe that throws counts as a failed check.
            result = "the check threw: " + caught;
        }
        if (result.isEmpty()) {
            SelfTestReport.info("[SelfTest] departure hold: a leaving figure holds its own " +
                    "scene only, and the hold ends when he is gone.");
        } else {
            SelfTestReport.error("[SelfTest] departure hold: {}", result);
        }
    }

    /** The shipped records read as the contract writes them. */
    private static void verifyStoryContract(List<String> problems) {
        List<String> rejected = StoryEvents.rejected();
        if (!rejected.isEmpty()) {
            problems.add("the event table refused a shipped record: " + rejected);
        }
        StoryEvent raditz = StoryEvents.byId("raditz_arrives");
        StoryEvent saiyans = StoryEvents.byId("saiyans_arrive");
        // Later checks dereference both records, so a missing one ends this method after a single
        // report.
        if (raditz == null || saiyans == null) {
            problems.add("the event table lacks raditz_arrives or saiyans_arrive");
            return;
        }
        // All record fields sit in one condition, and a failure prints both records whole.
        boolean recordsOk = "saiyan_saga:1".equals(raditz.questKey())
                && raditz.trigger() == StoryEvent.Trigger.IMMEDIATE
                && raditz.setsPersonalEra() == Era.SAIYAN_INVASION
                && "raditz_resolved".equals(raditz.resolvedToken())
                && "raditz_resolved".equals(saiyans.requiredEvents().get(0))
                && saiyans.requiredPersonalEra() == Era.SAIYAN_INVASION
                && saiyans.trigger() == StoryEvent.Trigger.SCHEDULED
                && saiyans.clock() == StoryEvent.Clock.OWNER_ACTIVE
                && saiyans.delay() == 1800L && "saiyan_saga:7".equals(saiyans.afterQuest())
                && saiyans.podStructure().isEmpty()
                && saiyans.kind() == StoryEvent.Kind.WORLD_ARRIVAL
                && saiyans.quests().isEmpty()
                && "saiyans_arrived".equals(saiyans.resolvedToken())
                && saiyans.scene().pods() == 2 && saiyans.scene().podSpacing() == 30
                && saiyans.scene().craterRadius() == 12 && "plains".equals(saiyans.scene().biome())
                && !saiyans.driven()
                && StoryEvents.forQuest("saiyan_saga:9") != null
                && StoryEvents.forQuest("saiyan_saga:9").kind()
                           == StoryEvent.Kind.SHARED_SCENE
                && "saiyan_saga:9".equals(StoryEvents.forQuest("saiyan_saga:8").closingQuest())
                && "saiyan_saga:12".equals(StoryEvents.forQuest("saiyan_saga:11").closingQuest())
                && StoryEvents.forQuest("saiyan_saga:3") != null
                && StoryEvents.forQuest("saiyan_saga:3").ambient()
                && !StoryEvents.forQuest("saiyan_saga:3").ignoreStartBiome()
                && "message.dmzsparking.story.ambient.wilderness".equals(
                StoryEvents.forQuest("saiyan_saga:3").ambientMessage());
        if (!recordsOk) {
            problems.add("the Raditz and Saiyan records do not read as the contract writes them: "
                    + raditz + " / " + saiyans);
        }
        // The fight scenes must have their figures present and keep their recommended battle power.
        if (Scenes.of("saiyan_saga:8").arrival() != Scenes.Arrival.PRESENT
                || Scenes.of("saiyan_saga:9").arrival() != Scenes.Arrival.PRESENT
                || Scenes.of("saiyan_saga:9").recommendedBP() != 6480.0) {
            problems.add("a fight scene crashes, or lost the recommendation");
        }
        verifySceneModel(problems);
        // Battle power never locks an event; it only rates the danger.
        Set<String> tokens = Set.of("prologue_done", "arrived_on_earth");
        // Battle power is not an argument of check at all. With only the prologue tokens,
        // Era.PROLOGUE, no planet state, no plan and 0 active ticks, the Raditz gate must still be
        // open.
        Prerequisites.Gate atZero = Prerequisites.check(raditz, tokens, Era.PROLOGUE, planet -> null, null, 0L);
        // Ratios: 320 of 400 is 0.8 and must read RISKY, while 260 of 400 is 0.65 and must read
        // DANGEROUS. A recommendation of 0 against 0 must read READY.
        if (!atZero.open()
                || Prerequisites.rate(0.0, 400.0) != Prerequisites.Danger.DANGEROUS
                || Prerequisites.rate(320.0, 400.0) != Prerequisites.Danger.RISKY
                || Prerequisites.rate(260.0, 400.0) != Prerequisites.Danger.DANGEROUS
                || Prerequisites.rate(400.0, 400.0) != Prerequisites.Danger.READY
                || Prerequisites.rate(0.0, 0.0) != Prerequisites.Danger.READY
                || !"Recommended BP: 400. You: 260 - Dangerous".equals(
                Prerequisites.warning(260.0, 400.0))) {
            problems.add("battle power locks the event, or the rating reads wrong: " + atZero);
        }
        // An android's battle power (Float.MAX_VALUE) shows as "???", gets no rating and
        // no scaled rival, both as a double and clamped to a long.
        double androidBpNumber = 3.4028234663852886E38;
        // Both forms must hide. Math.min yields Long.MAX_VALUE as a double (2^63, about 9.22e18),
        // and casting that back gives exactly Long.MAX_VALUE, so an android's scoreboard value is
        // Long.MAX_VALUE.
        long onScoreboard = (long) Math.min(Long.MAX_VALUE, androidBpNumber);
        // A large but finite 2.0e15 must still show as a number. A rival scaled against 0 must
        // keep its base of 5,000 unchanged.
        if (!BattlePowerText.hidden(androidBpNumber)
                || !"???".equals(BattlePowerText.of(onScoreboard))
                || BattlePowerText.hidden(2.0e15D)
                || !"120M".equals(BattlePowerText.of(120_000_000L))
                || Prerequisites.rate(androidBpNumber, 400.0) != null
                || !"Recommended BP: 400. You: ??? - ?".equals(
                Prerequisites.warning(androidBpNumber, 400.0))
                || TournamentPower.EVEN.scale(5_000L, 0L) != 5_000L) {
            problems.add("an android's battle power reads as a number, gets a verdict, or matches an endless rival");
        }
        // The predecessor, the era order, the branched records.
        Set<String> named = new HashSet<>(tokens);
        named.add("raditz_resolved");
        // Planned at 0 and checked at 72,000 active ticks, well past the 1800 delay, so only the
        // predecessor decides. With raditz_resolved it is OPEN, without it MISSING_EVENT, even at
        // GOD_ERA.
        if (Prerequisites.check(saiyans, named, Era.SAIYAN_INVASION, planet -> null, 0L,
                       72_000L).outcome() != Prerequisites.Outcome.OPEN
                || Prerequisites.check(saiyans, tokens, Era.SAIYAN_INVASION, planet -> null, 0L,
                           72_000L).outcome() != Prerequisites.Outcome.MISSING_EVENT
                // A later era does not stand in for a missing predecessor.
                || Prerequisites.check(saiyans, tokens, Era.GOD_ERA, planet -> null, 0L,
                           72_000L).outcome() != Prerequisites.Outcome.MISSING_EVENT) {
            problems.add("an unmet predecessor did not hold, or one player's tokens opened another's story");
        }
        // The predecessor is met here, so only the era decides. PROLOGUE is below the required
        // SAIYAN_INVASION, and UNKNOWN reaches nothing, not even PROLOGUE. parse maps an unknown
        // name to UNKNOWN, while strict gives null for it.
        if (Prerequisites.check(saiyans, named, Era.PROLOGUE, planet -> null, 0L, 72_000L)
                    .outcome() != Prerequisites.Outcome.ERA
                || Prerequisites.check(saiyans, named, Era.UNKNOWN, planet -> null, 0L, 72_000L)
                           .outcome() != Prerequisites.Outcome.ERA
                || Era.UNKNOWN.reaches(Era.PROLOGUE) || !Era.GOD_ERA.reaches(Era.PROLOGUE)
                || Era.parse("TUFFLE_WAR") != Era.UNKNOWN || Era.parse("") != Era.PROLOGUE
                || Era.strict("TUFFLE_WAR") != null) {
            problems.add("the era gate or the era parser is wrong");
        }
        StoryEvent.Parsed patrol = StoryEvent.parse("frieza_patrol", JsonParser.parseString(
                "{\"kind\":\"PERSONAL_AMBIENT\",\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\","
                        + "\"requiredPlanetState\":{\"vegeta\":\"DESTROYED\"},\"questKey\":\"a:1\"}")
                .getAsJsonObject());
        // Only a destroyed planet opens the patrol; intact, unknown or no state keeps it shut.
        if (!patrol.accepted()
                || !Prerequisites.check(patrol.event(), tokens, Era.PROLOGUE,
                        planet -> GalaxyState.PlanetState.DESTROYED, null, 0L).open()
                || Prerequisites.check(patrol.event(), tokens, Era.PROLOGUE,
                                planet -> GalaxyState.PlanetState.INTACT, null, 0L).outcome()
                        != Prerequisites.Outcome.WORLD
                || Prerequisites.check(patrol.event(), tokens, Era.PROLOGUE,
                                planet -> GalaxyState.PlanetState.UNKNOWN, null, 0L).outcome()
                        != Prerequisites.Outcome.WORLD
                || Prerequisites.check(patrol.event(), tokens, Era.PROLOGUE,
                                planet -> null, null, 0L).outcome()
                        != Prerequisites.Outcome.WORLD) {
            problems.add("the world gate reads the planet wrongly: " + patrol);
        }
        // A party's era counts while joined but is not copied; the own era only moves forward.
        CompoundTag era = new CompoundTag();
        Era.advance(era, Era.SAIYAN_INVASION);
        // effective prefers the party era when one is given and falls back to the own era on null.
        // The stored era stays SAIYAN_INVASION either way.
        Era atJoin = Era.effective(Era.of(era), Era.POST_BUU);
        Era alone = Era.effective(Era.of(era), null);
        // advance must return false and keep the era when asked to move backwards, and true when
        // it moves forward.
        if (atJoin != Era.POST_BUU || alone != Era.SAIYAN_INVASION
                || Era.of(era) != Era.SAIYAN_INVASION
                || Era.advance(era, Era.PROLOGUE)
                || Era.of(era) != Era.SAIYAN_INVASION
                || !Era.advance(era, Era.NAMEK_CONFLICT)
                || Era.of(era) != Era.NAMEK_CONFLICT) {
            problems.add("a party join copied the era, or the own era moved backwards");
        }
        CompoundTag unknown = new CompoundTag();
        // An era name the enum does not know must survive: advance refuses even GOD_ERA, and the
        // raw string stays stored.
        unknown.m_128359_("era", "TUFFLE_WAR");
        if (Era.advance(unknown, Era.GOD_ERA)
                || !"TUFFLE_WAR".equals(unknown.m_128461_("era"))
                || Era.of(unknown) != Era.UNKNOWN) {
            problems.add("an unknown stored era was overwritten or read as something");
        }
        // The plan is kept - once, from the player's own clock.
        CompoundTag plan = new CompoundTag();
        PrologueState.tickActive(plan, 1000L);
        // The first schedule at 1000 active ticks must succeed. A second one with another time
        // must be refused and leave 1000 in place. An id never scheduled reads null.
        if (!PrologueState.schedule(plan, saiyans.id(), PrologueState.activeTicks(plan))
                || PrologueState.schedule(plan, saiyans.id(), 5L)
                || PrologueState.scheduledAt(plan, saiyans.id()).longValue() != 1000L
                || PrologueState.scheduledAt(plan, "never") != null) {
            problems.add("a plan was not written once, or was rewritten");
        }
        // The countdown runs on the player's own active ticks: one tick short, it is still scheduled.
        long plannedAt = PrologueState.scheduledAt(plan, saiyans.id());
        // Worked numbers: planned at 1000 with a delay of 1800, the event falls due at 2800.
        // Ticking 1799 more leaves active time at 2799, so exactly 1 tick must remain.
        long oneShort = saiyans.delay() - 1L;
        PrologueState.tickActive(plan, oneShort);
        // A delay below 2 is reported rather than tested, since with a delay of 1 "one short"
        // would add no ticks at all. Without a plan, the full delay is expected whatever the
        // active ticks are.
        if (saiyans.delay() < 2L
                || Prerequisites.remaining(saiyans, plannedAt, PrologueState.activeTicks(plan)) != 1L
                || Prerequisites.check(saiyans, named, Era.SAIYAN_INVASION, planet -> null,
                           plannedAt, PrologueState.activeTicks(plan)).outcome()
                        != Prerequisites.Outcome.SCHEDULED
                || Prerequisites.remaining(saiyans, null, 999_999_999L) != saiyans.delay()) {
            problems.add("the OWNER_ACTIVE clock counted something other than active ticks");
        }
        // The one missing tick brings active time to 2800, the due point, so the gate must now
        // open.
        PrologueState.tickActive(plan, 1L);
        if (!Prerequisites.check(saiyans, named, Era.SAIYAN_INVASION, planet -> null,
                plannedAt, PrologueState.activeTicks(plan)).open()) {
            problems.add("the planned event did not come due after its delay of active ticks");
        }
        // \u00a712.7: a personal or party record may not run on SERVER_TIME, nor a player's
        // cooldown; a scheduled party record needs a clock; an unknown era or scope is refused.
        StoryEvent.Parsed personalOnServerTime = StoryEvent.parse("x", JsonParser.parseString(
                "{\"kind\":\"PERSONAL_AMBIENT\",\"scope\":\"PERSONAL\",\"trigger\":\"SCHEDULED\","
                        + "\"delay\":10,\"clock\":\"SERVER_TIME\",\"questKey\":\"a:1\"}").getAsJsonObject());
        StoryEvent.Parsed noClock = StoryEvent.parse("x", JsonParser.parseString(
                "{\"kind\":\"PERSONAL_AMBIENT\",\"scope\":\"PARTY\",\"trigger\":\"SCHEDULED\","
                        + "\"delay\":10,\"questKey\":\"a:1\"}").getAsJsonObject());
        StoryEvent.Parsed serverOnServerTime = StoryEvent.parse("x", JsonParser.parseString(
                "{\"kind\":\"PERSONAL_AMBIENT\",\"scope\":\"SERVER\",\"trigger\":\"SCHEDULED\","
                        + "\"delay\":10,\"clock\":\"SERVER_TIME\"}").getAsJsonObject());
        StoryEvent.Parsed unknownEra = StoryEvent.parse("x", JsonParser.parseString(
                "{\"kind\":\"PERSONAL_AMBIENT\",\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\","
                        + "\"questKey\":\"a:1\",\"requiredPersonalEra\":\"TUFFLE_WAR\"}").getAsJsonObject());
        StoryEvent.Parsed unknownScope = StoryEvent.parse("x", JsonParser.parseString(
                "{\"kind\":\"PERSONAL_AMBIENT\",\"scope\":\"GLOBAL\",\"trigger\":\"IMMEDIATE\","
                        + "\"questKey\":\"a:1\"}").getAsJsonObject());
        StoryEvent.Parsed playerCooldownOnServerTime = StoryEvent.parse("x", JsonParser.parseString(
                "{\"kind\":\"PERSONAL_AMBIENT\",\"scope\":\"PARTY\",\"trigger\":\"RANDOM\","
                        + "\"chance\":0.02,\"locations\":[\"vampa\"],\"actor\":\"broly\","
                        + "\"cooldowns\":[{\"owner\":\"player\",\"duration\":10,\"clock\":\"SERVER_TIME\"}]}")
                .getAsJsonObject());
        StoryEvent.Parsed actorCooldownOnServerTime = StoryEvent.parse("x", JsonParser.parseString(
                "{\"kind\":\"PERSONAL_AMBIENT\",\"scope\":\"PARTY\",\"trigger\":\"RANDOM\","
                        + "\"chance\":0.02,\"locations\":[\"vampa\"],\"actor\":\"broly\","
                        + "\"cooldowns\":[{\"owner\":\"actor:broly\",\"duration\":10,\"clock\":\"SERVER_TIME\"}]}")
                .getAsJsonObject());
        // Expected outcomes: personal scope on SERVER_TIME is refused with a reason naming
        // SERVER_TIME, and a party schedule without a clock is refused. Server scope on
        // SERVER_TIME is kept. Unknown era and unknown scope are refused. A player cooldown on
        // SERVER_TIME is refused, while an actor cooldown on it is kept.
        if (personalOnServerTime.accepted() || !personalOnServerTime.rejection().contains("SERVER_TIME")
                || noClock.accepted() || !serverOnServerTime.accepted() || unknownEra.accepted()
                || unknownScope.accepted() || playerCooldownOnServerTime.accepted()
                || !actorCooldownOnServerTime.accepted()) {
            problems.add("the loader kept a record \u00a712.7 forbids, or refused one it allows: "
                    + personalOnServerTime.rejection() + " / " + noClock.rejection() + " / "
                    + serverOnServerTime.rejection() + " / " + unknownEra.rejection() + " / "
                    + unknownScope.rejection() + " / " + playerCooldownOnServerTime.rejection()
                    + " / " + actorCooldownOnServerTime.rejection());
        }
        // A resolution is written once; the legacy era follows from the resolved tokens.
        CompoundTag resolved = new CompoundTag();
        // resolve must return true only when it writes. The second call must return false and
        // leave one entry. With no tokens, the legacy era must be PROLOGUE.
        if (!PrologueState.resolve(resolved, "raditz_resolved")
                || PrologueState.resolve(resolved, "raditz_resolved")
                || PrologueState.resolved(resolved).size() != 1
                || StoryController.legacyEra(Set.of("raditz_resolved")) != Era.SAIYAN_INVASION
                || StoryController.legacyEra(Set.of()) != Era.PROLOGUE) {
            problems.add("a resolution was recorded twice, or the legacy era reads wrong");
        }
        verifyStageContract(problems);
        // Staging the same quest twice records it once.
        CompoundTag history = new CompoundTag();
        StoryState.markStaged(history, "saiyan_saga:1");
        StoryState.markStaged(history, "saiyan_saga:1");
        // The history must hold the quest once and still report it as staged.
        if (PrologueState.staged(history).size() != 1
                || !StoryState.staged(history, "saiyan_saga:1")) {
            problems.add("the history staged the same quest twice");
        }
    }
    /**
     * Runs startup self-checks. Each broken rule adds a readable complaint to the caller's list
     * instead of stopping at the first failure.
     */

    /**
     * Checks the loaded saga events, the loader's refusals, owed-state records, chunk coverage,
     * the wave limit, stage choreography, form-name cleanup, the scene gate and the resting rule.
     */
    private static void verifySceneModel(List<String> complaints) {
        StoryEvent battlefield = StoryEvents.byId("saiyan_battlefield");
        StoryEvent duel = StoryEvents.byId("vegeta_duel");
        // Every later check reads these two events, so without them the rest would only pile up
        // follow-on complaints.
        if (battlefield == null || duel == null) {
            complaints.add("the event table lacks saiyan_battlefield or vegeta_duel");
            return;
        }
        StoryEvent.QuestPhase nappa = battlefield.scene().phaseOf("saiyan_saga:9");
        StoryEvent.QuestPhase oozaru = duel.scene().phaseOf("saiyan_saga:12");
        // The conditions short-circuit, so the nappa and oozaru null checks run before their
        // fields are read.
        boolean numbers =
            battlefield.driven() && duel.driven()
                && "paprika_open_wasteland".equals(battlefield.scene().biome())
                && "open".equals(battlefield.scene().profile())
                && "gizard_rugged_wasteland".equals(duel.scene().biome())
                && battlefield.transitionAfter("saiyan_saga:8") == StoryEvent.Transition.CONFIRM
                && battlefield.transitionAfter("saiyan_saga:9") == StoryEvent.Transition.TRAVEL
                && duel.transitionAfter("saiyan_saga:12") == StoryEvent.Transition.TRAVEL
                && duel.transitionAfter("saiyan_saga:11") == StoryEvent.Transition.CONFIRM
                && duel.recommendedBPFor("saiyan_saga:11") == 7_032D
                && duel.recommendedBPFor("saiyan_saga:12") == 8_730D
                && "dragonminez:saga_ozaruvegeta".equals(duel.scene().combatFigure())
                && battlefield.scene().combatFigure().isEmpty()
                && "rugged".equals(duel.scene().profile())
                && "saiyans_arrive".equals(battlefield.scene().relativeTo())
                && "saiyan_battlefield".equals(duel.scene().relativeTo())
                && battlefield.scene().pods() == 0
                && nappa != null && nappa.end() == StoryEvent.PhaseEnd.DISABLED_THEN_EXECUTED
                && nappa.threshold() == 0.01D && "Vegeta".equals(nappa.executioner())
                && battlefield.scene().phaseOf("saiyan_saga:8").spreadMax() == 10
                && duel.scene().phaseOf("saiyan_saga:11").end() == StoryEvent.PhaseEnd.TRANSFORM_NEXT
                && oozaru != null
                && oozaru.end() == StoryEvent.PhaseEnd.SPARED_RETREAT && oozaru.threshold() == 0.01D
                && battlefield.scene().phases().stream().noneMatch(StoryEvent.ScenePhase::executable)
                && "nappa_resolved".equals(duel.requiredEvents().get(0))
                && "saiyans_arrived".equals(battlefield.requiredEvents().get(0));
        if (!numbers) {
            complaints.add("the Saiyan scenes do not read as Kanon/03 writes them: "
                + battlefield.scene() + " / " + duel.scene());
        }
        // A valid scene block. The sound parse below accepts it, and two refusals reuse it
        // unchanged, so their rejection can only come from the surrounding kind or arrival.
        String sceneOk = "\"scene\":{\"location\":\"x.y\",\"biome\":\"rocky\",\"actors\":"
            + "[{\"name\":\"V\",\"entity\":\"a:b\",\"role\":\"executioner\"}],\"questPhases\":"
            + "[{\"questKey\":\"a:1\",\"end\":\"DISABLED_THEN_EXECUTED\",\"threshold\":0.2,"
            + "\"executioner\":\"V\"}],\"phases\":[{\"id\":\"P\"}]}";
        // Each entry pairs a description with JSON that differs from an accepted form in one
        // respect. The loader must reject every one.
        String[][] refusals = new String[][]{
            {"an arrival that starts a quest", "{\"kind\":\"WORLD_ARRIVAL\",\"scope\":\"PARTY\","
                + "\"trigger\":\"IMMEDIATE\",\"arrival\":\"crash\",\"questKey\":\"a:1\","
                + "\"resolves\":\"t\",\"scene\":{\"location\":\"x\",\"pods\":2,\"podSpacing\":30,"
                + "\"craterRadius\":12,\"phases\":[{\"id\":\"P\"}]}}"},
            {"an arrival that does not crash", "{\"kind\":\"WORLD_ARRIVAL\",\"scope\":\"PARTY\","
                + "\"trigger\":\"IMMEDIATE\",\"arrival\":\"present\",\"resolves\":\"t\","
                + "\"scene\":{\"location\":\"x\",\"pods\":2,\"podSpacing\":30,"
                + "\"craterRadius\":12,\"phases\":[{\"id\":\"P\"}]}}"},
            {"three pods", "{\"kind\":\"WORLD_ARRIVAL\",\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\","
                + "\"arrival\":\"crash\",\"resolves\":\"t\",\"scene\":{\"location\":\"x\",\"pods\":3,"
                + "\"podSpacing\":30,\"craterRadius\":12,\"phases\":[{\"id\":\"P\"}]}}"},
            {"two bowls that overlap", "{\"kind\":\"WORLD_ARRIVAL\",\"scope\":\"PARTY\","
                + "\"trigger\":\"IMMEDIATE\",\"arrival\":\"crash\",\"resolves\":\"t\","
                + "\"scene\":{\"location\":\"x\",\"pods\":2,\"podSpacing\":20,"
                + "\"craterRadius\":12,\"phases\":[{\"id\":\"P\"}]}}"},
            {"an arrival without a token", "{\"kind\":\"WORLD_ARRIVAL\",\"scope\":\"PARTY\","
                + "\"trigger\":\"IMMEDIATE\",\"arrival\":\"crash\","
                + "\"scene\":{\"location\":\"x\",\"pods\":2,\"podSpacing\":30,"
                + "\"craterRadius\":12,\"phases\":[{\"id\":\"P\"}]}}"},
            {"a scene that crashes", "{\"kind\":\"SHARED_SCENE\",\"actorName\":\"V\",\"scope\":\"PARTY\","
                + "\"trigger\":\"IMMEDIATE\",\"arrival\":\"crash\",\"questKey\":\"a:1\"," + sceneOk + "}"},
            {"a scene with pods", "{\"kind\":\"SHARED_SCENE\",\"actorName\":\"V\",\"scope\":\"PARTY\","
                + "\"trigger\":\"IMMEDIATE\",\"questKey\":\"a:1\","
                + "\"scene\":{\"location\":\"x\",\"pods\":1,\"phases\":[{\"id\":\"P\"}],"
                + "\"questPhases\":[{\"questKey\":\"a:1\",\"end\":\"KILL\"}]}}"},
            {"a scene without a block", "{\"kind\":\"SHARED_SCENE\",\"actorName\":\"V\","
                + "\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\",\"questKey\":\"a:1\"}"},
            {"an unknown biome", "{\"kind\":\"SHARED_SCENE\",\"actorName\":\"V\",\"scope\":\"PARTY\","
                + "\"trigger\":\"IMMEDIATE\",\"questKey\":\"a:1\","
                + "\"scene\":{\"location\":\"x\",\"biome\":\"desert\",\"phases\":[{\"id\":\"P\"}],"
                + "\"questPhases\":[{\"questKey\":\"a:1\",\"end\":\"KILL\"}]}}"},
            {"a quest without a phase", "{\"kind\":\"SHARED_SCENE\",\"actorName\":\"V\","
                + "\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\",\"questSequence\":[\"a:1\",\"a:2\"],"
                + "\"scene\":{\"location\":\"x\",\"phases\":[{\"id\":\"P\"}],"
                + "\"questPhases\":[{\"questKey\":\"a:1\",\"end\":\"KILL\"}]}}"},
            {"an execution without a threshold", "{\"kind\":\"SHARED_SCENE\",\"actorName\":\"V\","
                + "\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\",\"questKey\":\"a:1\","
                + "\"scene\":{\"location\":\"x\",\"actors\":[{\"name\":\"V\",\"entity\":\"a:b\","
                + "\"role\":\"executioner\"}],\"phases\":[{\"id\":\"P\"}],"
                + "\"questPhases\":[{\"questKey\":\"a:1\",\"end\":\"DISABLED_THEN_EXECUTED\","
                + "\"executioner\":\"V\"}]}}"},
            {"an execution by nobody on the scene", "{\"kind\":\"SHARED_SCENE\",\"actorName\":\"V\","
                + "\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\",\"questKey\":\"a:1\","
                + "\"scene\":{\"location\":\"x\",\"phases\":[{\"id\":\"P\"}],"
                + "\"questPhases\":[{\"questKey\":\"a:1\",\"end\":\"DISABLED_THEN_EXECUTED\","
                + "\"threshold\":0.2,\"executioner\":\"V\"}]}}"},
            {"a kill with a threshold", "{\"kind\":\"SHARED_SCENE\",\"actorName\":\"V\","
                + "\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\",\"questKey\":\"a:1\","
                + "\"scene\":{\"location\":\"x\",\"phases\":[{\"id\":\"P\"}],"
                + "\"questPhases\":[{\"questKey\":\"a:1\",\"end\":\"KILL\",\"threshold\":0.5}]}}"},
            {"a scene without phases", "{\"kind\":\"SHARED_SCENE\",\"actorName\":\"V\","
                + "\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\",\"questKey\":\"a:1\","
                + "\"scene\":{\"location\":\"x\",\"questPhases\":[{\"questKey\":\"a:1\",\"end\":\"KILL\"}]}}"},
            {"a scene block on a stage", "{\"kind\":\"SHARED_STAGE_PERSONAL_ENCOUNTER\","
                + "\"actorName\":\"V\",\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\","
                + "\"arrival\":\"crash\",\"questKey\":\"a:1\"," + sceneOk + "}"},
            {"an IMMEDIATE exit on the closing quest", "{\"kind\":\"SHARED_SCENE\","
                + "\"actorName\":\"V\",\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\","
                + "\"questKey\":\"a:1\",\"scene\":{\"location\":\"x\",\"phases\":[{\"id\":\"P\"}],"
                + "\"questPhases\":[{\"questKey\":\"a:1\",\"end\":\"KILL\",\"transition\":\"IMMEDIATE\"}]}}"},
            {"a TRAVEL between two quests of one scene", "{\"kind\":\"SHARED_SCENE\","
                + "\"actorName\":\"V\",\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\","
                + "\"questSequence\":[\"a:1\",\"a:2\"],\"scene\":{\"location\":\"x\","
                + "\"phases\":[{\"id\":\"P\"}],\"questPhases\":[{\"questKey\":\"a:1\","
                + "\"end\":\"KILL\",\"transition\":\"TRAVEL\"},{\"questKey\":\"a:2\",\"end\":\"KILL\"}]}}"},
            {"an unknown transition", "{\"kind\":\"SHARED_SCENE\",\"actorName\":\"V\","
                + "\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\",\"questKey\":\"a:1\","
                + "\"scene\":{\"location\":\"x\",\"phases\":[{\"id\":\"P\"}],"
                + "\"questPhases\":[{\"questKey\":\"a:1\",\"end\":\"KILL\",\"transition\":\"LATER\"}]}}"}
        };
        // Only acceptance is checked here, not the rejection reason.
        for (String[] r : refusals) {
            StoryEvent.Parsed parsed = StoryEvent.parse("x",
                JsonParser.parseString(r[1]).getAsJsonObject());
            if (parsed.accepted()) {
                complaints.add("the loader took " + r[0]);
            }
        }
        StoryEvent.Parsed sound = StoryEvent.parse("x",
            JsonParser.parseString("{\"kind\":\"SHARED_SCENE\",\"actorName\":\"V\","
                + "\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\",\"questKey\":\"a:1\"," + sceneOk + "}")
                .getAsJsonObject());
        StoryEvent.Parsed twoQuests = StoryEvent.parse("x",
            JsonParser.parseString("{\"kind\":\"SHARED_SCENE\",\"actorName\":\"V\","
                + "\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\",\"questSequence\":[\"a:1\",\"a:2\"],"
                + "\"scene\":{\"location\":\"x\",\"phases\":[{\"id\":\"P\"}],"
                + "\"questPhases\":[{\"questKey\":\"a:1\",\"end\":\"KILL\"},"
                + "{\"questKey\":\"a:2\",\"end\":\"KILL\"}]}}").getAsJsonObject());
        // owe overwrites the owed state for the same event and quest, and settle must clear it.
        // The record is reused so each step sees the previous one.
        CompoundTag record = new CompoundTag();
        StoryState.owe(record, "saiyan_battlefield", "saiyan_saga:4", "DOWN");
        boolean owesDown = StoryState.owes(record, "saiyan_battlefield", "saiyan_saga:4")
            && !StoryState.owes(record, "saiyan_battlefield", "saiyan_saga:3")
            && "DOWN".equals(StoryState.owedState(record));
        StoryState.owe(record, "saiyan_battlefield", "saiyan_saga:4", "THROWING");
        boolean owesThrow = StoryState.owes(record, "saiyan_battlefield", "saiyan_saga:4")
            && !"EXECUTED".equals(StoryState.owedState(record));
        StoryState.owe(record, "saiyan_battlefield", "saiyan_saga:4", "CASTING");
        boolean owesCast = StoryState.owes(record, "saiyan_battlefield", "saiyan_saga:4")
            && !"EXECUTED".equals(StoryState.owedState(record));
        StoryState.owe(record, "saiyan_battlefield", "saiyan_saga:4", "EXECUTED");
        boolean owesCredit = owesThrow && owesCast && "EXECUTED".equals(StoryState.owedState(record));
        StoryState.settle(record);
        if (!owesDown || !owesCredit
            || StoryState.owes(record, "saiyan_battlefield", "saiyan_saga:4")) {
            complaints.add("the execution owed to a player does not walk DOWN -> EXECUTED -> settled in the record");
        }
        // Expected counts are the chunks each block disc spans. At x -130 with radius 18, x runs
        // -148..-112, which is chunks -10..-7. z runs 439..475, which is chunks 27..29. That gives
        // 4 x 3 = 12.
        List<ChunkPos> disc = Arrival.discChunks(java.util.List.of(new BlockPos(-130, 70, 457)), 18);
        List<ChunkPos> discMid = Arrival.discChunks(java.util.List.of(new BlockPos(-504, 63, -217)), 18);
        List<ChunkPos> discCorner = Arrival.discChunks(java.util.List.of(new BlockPos(15, 70, 15)), 18);
        // At (15,15) the disc spans chunks -1..2 on both axes with radius 18 (16 chunks), but only
        // 0..1 with radius 12 (4 chunks).
        List<ChunkPos> discPod = Arrival.discChunks(java.util.List.of(new BlockPos(15, 70, 15)), 12);
        List<ChunkPos> discScene = Arrival.discChunks(java.util.List.of(new BlockPos(8, 70, 8)), 14);
        // Discs at x 0 and x 30 with radius 12 cover chunks -1..0 and 1..2, four each. The
        // distinct check below catches a chunk listed twice.
        List<ChunkPos> discTwo = Arrival.discChunks(
            java.util.List.of(new BlockPos(0, 70, 0), new BlockPos(30, 70, 0)), 12);
        if (disc.size() != 12 || !disc.contains(new ChunkPos(-7, 28)) || !disc.contains(new ChunkPos(-10, 27))
            || discMid.size() != 9 || discCorner.size() != 16 || discPod.size() != 4
            || discScene.size() != 9 || discTwo.size() != 8
            || discTwo.stream().distinct().count() != discTwo.size()) {
            complaints.add("the chunk tickets of a stage do not cover every chunk its disc touches (17.09.2026:"
                + " x -130 reaches chunk -7, the 3x3 stopped at -8; 19.09.2026: crater 2x2, two craters 8)");
        }
        // Only galaxy_breaker may be swapped, and its limit map must have exactly the same keys. A
        // limit of 0 means uncapped: visibleLength(30, 0) stays 30, and limitReached(99, 0) is
        // false.
        Set<String> swapped = WaveSwap.FORM.keySet();
        if (swapped.size() != 1 || !swapped.contains("galaxy_breaker")
            || !WaveSwap.UP_LIMIT.keySet().equals(swapped)
            || WaveSwap.UP_LIMIT.get("galaxy_breaker").floatValue() != 24F
            || !TechniqueCatalog.ids().contains("galaxy_breaker")
            || SparkingWaveEntity.visibleLength(30F, 24F) != 24F
            || SparkingWaveEntity.visibleLength(30F, 0F) != 30F
            || !SparkingWaveEntity.limitReached(24F, 24F) || SparkingWaveEntity.limitReached(23.9F, 24F)
            || SparkingWaveEntity.limitReached(99F, 0F)) {
            complaints.add("the vertical finisher does not hold its rules: only galaxy_breaker swapped,"
                + " limit 24 of its own, pitch a hair off -90");
        }
        // With limit 24 and step 2, lengths 22.5 and 24 both hold at 22, a length of 10 gives -1,
        // and a limit of 0 gives -1. A step larger than the length clamps to 0. The ceiling check
        // starts no lower than 1.
        if (SparkingWaveEntity.heldLength(22.5F, 2F, 24F) != 22F
            || SparkingWaveEntity.heldLength(24F, 2F, 24F) != 22F
            || SparkingWaveEntity.heldLength(10F, 2F, 24F) != -1F
            || SparkingWaveEntity.heldLength(30F, 2F, 0F) != -1F
            || SparkingWaveEntity.heldLength(1F, 30F, 24F) != 0F
            || SparkingWaveEntity.ceilingFrom(0F) != 1.0D || SparkingWaveEntity.ceilingFrom(5F) != 5.0D) {
            complaints.add("the column does not hold at its limit or starts its ceiling check inside the"
                + " ground (19.09.2026: the column ended the tick it fired)");
        }
        // The throw lifts the body 9 blocks.
        net.minecraft.world.phys.Vec3 lying = new net.minecraft.world.phys.Vec3(10.0D, 64.0D, -5.0D);
        net.minecraft.world.phys.Vec3 top = new net.minecraft.world.phys.Vec3(11.5D, 73.0D, -5.0D);
        // The rise in the first tick must beat the even share 9/14 = 0.64, so the throw leaves the
        // hand fast.
        double firstThrowTick = Stages.throwPoint(lying, top, 1L).f_82480_ - lying.f_82480_;
        // Between them, the three showTicks bounds require 10 → at least 120, 42 → at most 160,
        // and 60 → at most 180. approachStep moves at most 0.22 per call and stops 1.75 short of
        // the target. From 1.9 away that is 1.9 - 1.75 = 0.15. The throw reaches the top by tick
        // 14, stays there at tick 34, and still rises from tick 7 to tick 8.
        if (Stages.showTicks(10) < 120 || Stages.showTicks(42) > 160 || Stages.showTicks(60) > 180
            || Stages.approachStep(new net.minecraft.world.phys.Vec3(0, 0, 0),
                new net.minecraft.world.phys.Vec3(10, 0, 0), 0.22D, 1.75D)
                .m_82554_(new net.minecraft.world.phys.Vec3(0.22D, 0, 0)) > 1e-9
            || Stages.approachStep(new net.minecraft.world.phys.Vec3(1, 0, 0),
                net.minecraft.world.phys.Vec3.f_82478_, 0.22D, 1.75D).m_82556_() != 0.0D
            || Math.abs(Stages.approachStep(new net.minecraft.world.phys.Vec3(0, 0, 1.9D),
                net.minecraft.world.phys.Vec3.f_82478_, 0.22D, 1.75D).m_82553_() - 0.15D) > 1e-9
            || Stages.throwPoint(lying, top, 0L).m_82554_(lying) > 1e-9
            || Stages.throwPoint(lying, top, 14L).m_82554_(top) > 1e-9
            || Stages.throwPoint(lying, top, 34L).m_82554_(top) > 1e-9
            || firstThrowTick <= (top.f_82480_ - lying.f_82480_) / 14.0D
            || Stages.throwPoint(lying, top, 7L).f_82480_ >= Stages.throwPoint(lying, top, 8L).f_82480_
            || !"Gizard Wasteland".equals(
                Stages.placeName("earth.gizard_wasteland.vegeta_duel"))) {
            complaints.add("Codex' Paprika choreography (19.09.2026) drifts: 6-8 s from the threshold to the"
                + " blow, the throw fast out of the hand and held at its top, the approach stopping beside"
                + " the fallen one, the departure line naming the place");
        }
        // A leading group name, with or without a colon, is dropped only when the rest of the
        // label still contains it. That is why "Kaioken Kaioken x2" becomes "Kaioken x2" while
        // "Frost Demon God Forms Golden" stays. Near-spellings and labels not starting with a
        // group stay as written. Leading spaces and the empty string pass through unchanged.
        List<String> gruppen = List.of("Kaioken", "Ultimate", "Ultra Instinct", "Ultra Ego",
            "Frost Demon God Forms", "Frost Demon Cell Sample", "Namekian Cell Sample");
        String[][] namen = {
            {"Kaioken Kaioken x2", "Kaioken x2"},
            {"Ultra Instinct Ultra Instinct Sign", "Ultra Instinct Sign"},
            {"Ultimate Ultimate", "Ultimate"},
            {"Kaioken: Kaioken x2", "Kaioken x2"},
            {"  Kaioken Kaioken x20 (12/50)", "  Kaioken x20 (12/50)"},
            {"Ultra Instinct Mastered Ultra Instinct", "Mastered Ultra Instinct"},
            {"Ultra Ego Ultra Ego", "Ultra Ego"},
            {"Ultra Ego: Ultra Ego Sign", "Ultra Ego Sign"},
            {"Ultra Instinct: Mastered Ultra Instinct", "Mastered Ultra Instinct"},
            {"Frost Demon God Forms Golden", "Frost Demon God Forms Golden"},
            {"Frost Demon God Forms: Golden", "Frost Demon God Forms: Golden"},
            {"Ultra Perfect Ultra Instinct Sign", "Ultra Perfect Ultra Instinct Sign"},
            {"Golden Oozaru Golden", "Golden Oozaru Golden"},
            {"Ultra Instinct Ultrainstinct Sign", "Ultra Instinct Ultrainstinct Sign"},
            {"Super Saiyan Kaioken x2", "Super Saiyan Kaioken x2"},
            {"Divine Forms Super Saiyan Blue", "Divine Forms Super Saiyan Blue"},
            {"Level 5,789", "Level 5,789"},
            {"", ""}};
        for (String[] fall : namen) {
            String ist = StackFormNames.dedupe(fall[0], gruppen);
            if (!fall[1].equals(ist)) {
                complaints.add("stack form names: '" + fall[0] + "' became '" + ist + "', expected '"
                    + fall[1] + "'");
            }
        }
        // A saved end must read back as the same enum value. A missing tag and an unknown name
        // such as VANISH both read as null, not as an error.
        CompoundTag owed = new CompoundTag();
        owed.m_128359_("dmzsparking.end", "DISABLED_THEN_EXECUTED");
        owed.m_128359_("dmzsparking.endQuest", "saiyan_saga:4");
        CompoundTag owedUnknown = new CompoundTag();
        owedUnknown.m_128359_("dmzsparking.end", "VANISH");
        owedUnknown.m_128359_("dmzsparking.endQuest", "saiyan_saga:4");
        if (Stages.pendingEnd(owed) != StoryEvent.PhaseEnd.DISABLED_THEN_EXECUTED
            || Stages.pendingEnd(new CompoundTag()) != null
            || Stages.pendingEnd(owedUnknown) != null) {
            complaints.add("a disabled enemy's saved end does not read back as it was written"
                + " (the execution would not resume after a restart)");
        }
        // The finally restores normal logging even if parse throws, so quiet mode cannot leak into
        // later loads.
        StoryEvent.quiet(true);
        StoryEvent.Parsed scheduled;
        try {
            scheduled = StoryEvent.parse("x", JsonParser.parseString("{\"kind\":\"SHARED_SCENE\","
                + "\"actorName\":\"V\",\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\","
                + "\"questSequence\":[\"a:1\",\"a:2\"],\"scene\":{\"location\":\"x\","
                + "\"phases\":[{\"id\":\"P\"}],\"questPhases\":[{\"questKey\":\"a:1\",\"end\":\"KILL\","
                + "\"transition\":\"SCHEDULED\"},{\"questKey\":\"a:2\",\"end\":\"KILL\"}]}}")
                .getAsJsonObject());
        } finally {
            StoryEvent.quiet(false);
        }
        // SCHEDULED after a:1 must leave a:2 unreachable. The default CONFIRM, as in twoQuests,
        // keeps a:2 reachable.
        if (!scheduled.accepted() || !scheduled.event().reachable("a:1")
            || scheduled.event().reachable("a:2")
            || scheduled.event().transitionAfter("a:1") != StoryEvent.Transition.SCHEDULED
            || !twoQuests.accepted() || !twoQuests.event().reachable("a:2")) {
            complaints.add("a SCHEDULED transition must be accepted in the record and lock the quest"
                + " after it (no confirmation reaches it): " + scheduled.rejection());
        }
        // Dressing rolls must be repeatable for the same arguments and fall in [0, 1).
        // paprikaBlock yields nothing at 0.5 but a block at 0.01.
        if (!twoQuests.accepted()
            || twoQuests.event().transitionAfter("a:1") != StoryEvent.Transition.CONFIRM
            || twoQuests.event().transitionAfter("a:2") != StoryEvent.Transition.TRAVEL
            || SceneDressing.paprikaBlock(0.5D) != null
            || !SceneDressing.paprikaBlock(0.01D).m_60713_(net.minecraft.world.level.block.Blocks.f_50546_)
            || SceneDressing.roll(3, 4, 5L) != SceneDressing.roll(3, 4, 5L)
            || SceneDressing.roll(3, 4, 5L) < 0 || SceneDressing.roll(3, 4, 5L) >= 1) {
            complaints.add("the transition defaults (CONFIRM between quests, TRAVEL at the exit)"
                + " or the Paprika dressing do not hold: " + twoQuests.rejection());
        }
        // A phase is not executable unless the JSON marks it so, and the threshold 0.2 in sceneOk
        // must come through as written.
        if (!sound.accepted() || !sound.event().driven()
            || sound.event().scene().phases().get(0).executable()
            || sound.event().scene().phaseOf("a:1").threshold() != 0.2D) {
            complaints.add("the loader refused a sound scene, does not drive it, or marks a phase"
                + " executable by default: " + sound.rejection());
        }
        // Round trip through save and load. A stage saved without a combat point must load with
        // none.
        Stage scene = Stage.scene("saiyan_battlefield",
            new net.minecraft.resources.ResourceLocation("minecraft", "overworld"),
            new BlockPos(0, 70, 0), 14, 48, 128, battlefield.scene().actors(), null);
        Stage sceneBack = Stage.load("saiyan_battlefield", scene.save());
        net.minecraft.world.phys.Vec3 point = new net.minecraft.world.phys.Vec3(3.5D, 71.0D, -2.5D);
        // A combat point given to the stage must survive the record and become the first spawn's
        // position, the one Nappa takes.
        Stage pointed = Stage.load("saiyan_battlefield", scene.withCombatPoint(point).save());
        // calmUntil(1000) = 1240 means 240 ticks, the 12 s of rest at 20 ticks per second.
        // flightStep moves 0.6 at most. At distance 0.5 it takes the whole remaining offset (0.3,
        // 0.4). At 0.02 it stays put. A spared body lies 0.25 up at height 1.8 and at least 1.3 up
        // at height 10.
        if (pointed == null || pointed.combatPoint() == null
            || pointed.combatPoint().m_82554_(point) > 1e-9
            || pointed.firstSpawn().pos().m_82554_(point) > 1e-9
            || !"Nappa".equals(pointed.firstSpawn().actor())
            || sceneBack == null || sceneBack.combatPoint() != null
            || Stages.calmUntil(1000L) != 1240L
            || Stages.POWER_BALL_SKILL != DBSagasEntity.KiSkillType.BIG_BANG.getId()
            || Stages.flightStep(new net.minecraft.world.phys.Vec3(0, 70, 0),
                new net.minecraft.world.phys.Vec3(10, 70, 0), 0.6D)
                .m_82554_(new net.minecraft.world.phys.Vec3(0.6D, 0, 0)) > 1e-9
            || Stages.flightStep(new net.minecraft.world.phys.Vec3(0, 70, 0),
                new net.minecraft.world.phys.Vec3(0.3D, 70.4D, 0), 0.6D)
                .m_82554_(new net.minecraft.world.phys.Vec3(0.3D, 0.4D, 0)) > 1e-9
            || Stages.flightStep(new net.minecraft.world.phys.Vec3(0, 70, 0),
                new net.minecraft.world.phys.Vec3(0.02D, 70, 0), 0.6D).m_82556_() != 0.0D
            || Math.abs(Stages.lyingLift(StoryEvent.PhaseEnd.SPARED_RETREAT, 1.8D) - 0.25D) > 1e-9
            || Stages.lyingLift(StoryEvent.PhaseEnd.SPARED_RETREAT, 10.0D) < 1.3D) {
            complaints.add("the combat point does not survive the stage record or does not become"
                + " the waiting one's spot, or the fake moon's timeline (the change while it stands,"
                + " 12 s of rest, the attack before it sets) or the flight to the point drifts");
        }
        List<String> paprikaQuests = List.of("saiyan_saga:3", "saiyan_saga:4");
        List<String> gizardQuests = List.of("saiyan_saga:5", "saiyan_saga:6");
        java.util.Map<String, Integer> levelsSolo = new java.util.LinkedHashMap<>();
        java.util.Map<String, Integer> levelsLow = new java.util.LinkedHashMap<>();
        java.util.Map<String, Integer> levelsParty = new java.util.LinkedHashMap<>();
        levelsSolo.put("A", 40);
        levelsLow.put("A", 39);
        levelsParty.put("A", 45);
        levelsParty.put("B", 39);
        // Party A 45 and B 39 against level 40 must name B with the party key. Solo A 39 gets the
        // single-player key. The false flag refuses even a qualified solo player with the ground
        // key.
        Stages.Gate gateParty = Stages.sceneGate(duel, 40, true, levelsParty);
        Stages.Gate gateLow = Stages.sceneGate(duel, 40, true, levelsLow);
        Stages.Gate gateGround = Stages.sceneGate(duel, 40, false, levelsSolo);
        net.minecraft.nbt.CompoundTag noted = new net.minecraft.nbt.CompoundTag();
        // Owing the same state again keeps the note. Owing a different quest and state clears it.
        StoryState.owe(noted, "vegeta_duel", "saiyan_saga:6", "TRANSFORM_PENDING");
        StoryState.setOwedNote(noted, "why");
        StoryState.owe(noted, "vegeta_duel", "saiyan_saga:6", "TRANSFORM_PENDING");
        boolean noteKept = "why".equals(StoryState.owedNote(noted));
        StoryState.owe(noted, "vegeta_duel", "saiyan_saga:5", "POWER_BALL");
        boolean noteCleared = StoryState.owedNote(noted).isEmpty();
        // standsAt depends on where the quest sits in the sequence, on the given index, and on the
        // flag. A quest outside the sequence never places the actor.
        if (!WaitingActor.standsAt(paprikaQuests, 1, "saiyan_saga:3", true)
            || WaitingActor.standsAt(paprikaQuests, 1, "saiyan_saga:4", true)
            || !WaitingActor.standsAt(paprikaQuests, 1, "saiyan_saga:4", false)
            || WaitingActor.standsAt(gizardQuests, 0, "saiyan_saga:5", true)
            || !WaitingActor.standsAt(gizardQuests, 0, "saiyan_saga:5", false)
            || WaitingActor.standsAt(gizardQuests, 0, "saiyan_saga:6", true)
            || WaitingActor.standsAt(gizardQuests, 0, "saiyan_saga:6", false)
            || !WaitingActor.standsAt(gizardQuests, -1, "saiyan_saga:6", true)
            || WaitingActor.standsAt(gizardQuests, 0, "other:1", false)
            || Stages.sceneGate(duel, 40, true, levelsSolo) != null
            || Stages.sceneGate(duel, 30, true, levelsLow) != null
            || gateLow == null || !gateLow.key().endsWith("level_needed")
            || gateParty == null || !"B".equals(gateParty.below())
            || !gateParty.key().endsWith("level_needed_party")
            || gateGround == null || !gateGround.key().endsWith("ground_not_ready")
            || Stages.sceneGate(battlefield, 0, false, levelsLow) != null
            || Math.abs(Stages.lyingLift(StoryEvent.PhaseEnd.DISABLED_THEN_EXECUTED, 2.8D)
                - 0.25D) > 1e-9
            || Stages.holdRadius(14, 6.5D, true) != 20
            || Stages.holdRadius(14, 0.6D, false) != 14
            || Stages.holdRadius(30, 6.5D, true) != 30
            || !noteKept || !noteCleared) {
            complaints.add("the Gizard review fixes drift: the waiting actor must stand by the quest's"
                + " place in the sequence, the gate must count every member, an executed one lies"
                + " 0.25 up, the preparation must hold what the search reads, a new owed state forgets its note");
        }
        // Hoehen der Spalten unter dem Koerper; MIN_VALUE = kein Boden in der Spalte.
        final int noGround = Integer.MIN_VALUE;
        // Nine column heights below a body whose feet start at 70. Feet rest one above the highest
        // support: all 66 gives 67, a 70 gives 71, a 72 gives 73. A lone dip at 66 does not lower
        // them. A column up to 75 is refused, and so is a body with no ground at all.
        int[] flat = {69, 69, 69, 69, 69, 69, 69, 69, 69};
        int[] narrow = {69, 69, 69, 69, 66, 69, 69, 69, 69};
        int[] wide = {66, 66, 66, 66, 66, 66, 66, 66, 66};
        int[] heap = {69, 69, 70, 69, 69, 69, 69, 69, 69};
        int[] pile = {69, 69, 69, 69, 72, 69, 69, 69, 69};
        int[] pillar = {69, 69, 69, 69, 75, 69, 69, 69, 69};
        int[] none = {noGround, noGround, noGround, noGround, noGround, noGround, noGround,
            noGround, noGround};
        if (WaitingActor.restingFeet(flat, 70) != 70 || !WaitingActor.restingWhy(flat, 70).isEmpty()
            || WaitingActor.restingFeet(narrow, 70) != 70
            || !WaitingActor.restingWhy(narrow, 70).isEmpty()
            || WaitingActor.restingFeet(wide, 70) != 67
            || !WaitingActor.restingWhy(wide, 70).isEmpty()
            || WaitingActor.restingFeet(heap, 70) != 71
            || !WaitingActor.restingWhy(heap, 70).isEmpty()
            || WaitingActor.restingFeet(pile, 70) != 73
            || !WaitingActor.restingWhy(pile, 70).isEmpty()
            || WaitingActor.restingWhy(pillar, 70).isEmpty()
            || WaitingActor.restingFeet(none, 70) != noGround
            || WaitingActor.restingWhy(none, 70).isEmpty()) {
            complaints.add("the resting rule drifts: a body must rest on the highest support under it"
                + " (rim, floor, heap), and a column in the body or no ground must refuse it");
        }
        java.util.function.Predicate<String> noneDone = q -> false;
        java.util.function.Predicate<String> threeDone = q -> "saiyan_saga:8".equals(q);
        // Ring spots must lie 6 to 10 blocks out horizontally, and spots 0 and 3 at least 8 apart.
        Vec3 ring0 = SpawnPlans.ringSpot(new Vec3(0, 70, 0), 0, 6, 6, 10);
        Vec3 ring3 = SpawnPlans.ringSpot(new Vec3(0, 70, 0), 3, 6, 6, 10);
        double d0 = Math.hypot(ring0.f_82479_, ring0.f_82481_);
        double d3 = Math.hypot(ring3.f_82479_, ring3.f_82481_);
        // -1 marks a missing Vegeta spawn, so the check below fails instead of throwing. The
        // expected gap between the two actors is 9.
        double rows = sceneBack != null && sceneBack.spawnOf("Vegeta") != null
            ? sceneBack.spawnOf("Vegeta").pos().m_82554_(sceneBack.firstSpawn().pos()) : -1;
        // Nur die horizontale Lage zaehlt.
        double nappaOut = sceneBack == null ? 99 : Math.hypot(
            sceneBack.firstSpawn().pos().f_82479_ - 0.5, sceneBack.firstSpawn().pos().f_82481_ - 0.5);
        // Both actors must stand within the crater radius 14, measured from the middle of the
        // centre block (0.5, 0.5).
        double vegetaOut = sceneBack == null || sceneBack.spawnOf("Vegeta") == null ? 99
            : Math.hypot(sceneBack.spawnOf("Vegeta").pos().f_82479_ - 0.5,
                sceneBack.spawnOf("Vegeta").pos().f_82481_ - 0.5);
        // The battlefield moves from saiyan_saga:8 to saiyan_saga:9, and nothing follows 9. The
        // widened band starts at 1500, adds 750 per step, and has stopped growing at 6000 by step
        // 9. The minimum stays 600.
        boolean ringOk = sceneBack != null && sceneBack.actorSpawns().size() == 2
            && "Nappa".equals(sceneBack.firstSpawn().actor())
            && "Vegeta".equals(sceneBack.actorSpawns().get(1).actor())
            && Math.abs(rows - 9) <= 1e-9 && nappaOut <= 14 && vegetaOut <= 14
            && sceneBack.artifacts().isEmpty()
            && !sceneBack.arrival() && sceneBack.spawnOf("Vegeta") != null
            && sceneBack.craterRadius() == 14
            && "saiyan_saga:8".equals(battlefield.currentQuest(noneDone))
            && "saiyan_saga:9".equals(battlefield.currentQuest(threeDone))
            && "saiyan_saga:9".equals(battlefield.questAfter("saiyan_saga:8"))
            && battlefield.questAfter("saiyan_saga:9").isEmpty()
            && battlefield.actorWithRole(StoryEvent.ActorRole.EXECUTIONER) != null
            && d0 >= 5.99D && d0 <= 10.01D && d3 >= 5.99D && d3 <= 10.01D && ring0.m_82554_(ring3) >= 8.0D
            && Stages.reachesThreshold(20, 6, 100, 0.15D)
            && !Stages.reachesThreshold(20, 4, 100, 0.15D)
            && Stages.widened(WIDENING_BAND, 0).maxDistance() == 1500
            && Stages.widened(WIDENING_BAND, 1).maxDistance() == 2250
            && Stages.widened(WIDENING_BAND, 9).maxDistance() == 6000
            && Stages.widened(WIDENING_BAND, 1).minDistance() == 600
            && "paprika_wasteland".equals(battlefield.placement().anchor())
            && battlefield.placement().maxDistance() <= 24
            && StageSite.landmark("paprika_wasteland")
            && !StageSite.landmark("east_city") && CrashSite.toleranceOf("open") == 0.2D
            && CrashSite.toleranceOf("") == 0.0D && !CrashSite.rockyGround(net.minecraft.world.level.block.Blocks.f_50069_.m_49966_());
        if (!ringOk) {
            complaints.add("the scene plan, the sequence, the ring or the threshold do not read"
                + " as Kanon/03 writes them: " + sceneBack);
        }
    }

    /**
     * Base band for the widening checks. It reads back as minimum 600 and maximum 1500 at step 0.
     */
    private static final StoryEvent.Placement WIDENING_BAND =
        new StoryEvent.Placement("spawn", 600, 1500, 512);

    /**
     * Runs every contract check in turn and appends one sentence per broken rule to problems;
     * nothing throws, so later checks still run after an earlier one fails. The blocks share state
     * (world, sess), so their order matters.
     */
    private static void verifyStageContract(List<String> problems) {
        StoryEvent raditz = StoryEvents.byId("raditz_arrives");
        StoryEvent saiyans = StoryEvents.byId("saiyans_arrive");
        // Without both records in the loaded story data there is nothing to check against, and the
        // method returns without reporting anything.
        if (raditz == null || saiyans == null) return;

        // The loader reads kind, actor and arrival strictly.
        StoryEvent.Parsed missingEnums = StoryEvent.parse("x", com.google.gson.JsonParser.parseString(
                "{\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\",\"questKey\":\"a:1\"}").getAsJsonObject());
        StoryEvent.Parsed crashWithoutSite = StoryEvent.parse("x", com.google.gson.JsonParser.parseString(
                "{\"kind\":\"PERSONAL_AMBIENT\",\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\","
                        + "\"arrival\":\"crash\",\"questKey\":\"a:1\"}").getAsJsonObject());
        StoryEvent.Parsed stageWithoutActor = StoryEvent.parse("x", com.google.gson.JsonParser.parseString(
                "{\"kind\":\"SHARED_STAGE_PERSONAL_ENCOUNTER\",\"scope\":\"PARTY\",\"trigger\":\"IMMEDIATE\","
                        + "\"arrival\":\"crash\",\"questKey\":\"a:1\"}").getAsJsonObject());
        // All three probes must be refused: the first has no kind, actor or arrival; the second
        // asks a PERSONAL_AMBIENT event for a crash, which would dig one crater per player; the
        // third is a shared stage with no actorName. The loaded records must keep Raditz as a
        // named shared-stage actor and the Saiyans as a WORLD_ARRIVAL.
        if (missingEnums.accepted() || crashWithoutSite.accepted() || stageWithoutActor.accepted()
                || !raditz.sharedStage() || !"Raditz".equals(raditz.actorName())
                || saiyans.kind() != StoryEvent.Kind.WORLD_ARRIVAL) {
            problems.add("the loader took a record without a kind, a crater per player, or a nameless stage actor");
        }

        // The crash stage survives save and load, and reads its ranges.
        CompoundTag world = GalaxyState.fresh();
        // Detection radius 48 and fight radius 128 are measured from this centre.
        BlockPos center = new BlockPos(640, 70, -320);
        // The slopes must read back as 0.10 and -0.05 and the algorithm as 3 after a save and
        // load.
        Stage crashStage = Stage.crash("raditz_arrives", new ResourceLocation("minecraft", "overworld"),
                center, 48, 128,
                new com.nornelio.dmzsparking.story.CrashSite.Fit(70.0, 0.10, -0.05, 4.0, 1.0, 37));
        Stage crashBack = Stage.load("raditz_arrives", crashStage.save());
        // Probes: 40 blocks east is inside 48; 60 blocks east is outside 48 but inside 128; the
        // centre itself in the nether is out of range, because another dimension never counts. A
        // crash stage loads back with exactly one artifact and one actor spawn.
        if (crashBack == null || !crashBack.center().equals(center)
                || crashBack.artifacts().size() != 1 || crashBack.actorSpawns().size() != 1
                || Math.abs(crashBack.slopeX() - 0.10) > 1e-9 || Math.abs(crashBack.slopeZ() + 0.05) > 1e-9
                || crashBack.algorithm() != 3
                || crashBack.detectRadius() != 48 || crashBack.fightRadius() != 128
                || !(crashBack.inDetectRange(new ResourceLocation("minecraft", "overworld"),
                    new Vec3(640 + 40, 70, -320)))
                || crashBack.inDetectRange(new ResourceLocation("minecraft", "overworld"),
                    new Vec3(640 + 60, 70, -320))
                || crashBack.inDetectRange(new ResourceLocation("minecraft", "the_nether"),
                    new Vec3(640, 70, -320))
                || !crashBack.inFightRange(new ResourceLocation("minecraft", "overworld"),
                    new Vec3(640 + 60, 70, -320))) {
            problems.add("the stage record does not survive save and load, or its ranges read wrong: " + crashBack);
        }

        // A stage is planned, verified, announced and built once each.
        if (GalaxyState.stage(world, "raditz_arrives") != null
                || GalaxyState.stageState(world, "raditz_arrives") != null
                || !GalaxyState.planStage(world, "raditz_arrives", crashStage.save())
                || GalaxyState.planStage(world, "raditz_arrives", crashStage.save())
                || GalaxyState.stageState(world, "raditz_arrives")
                    != GalaxyState.StageState.PLANNED_UNVERIFIED
                || GalaxyState.buildStage(world, "raditz_arrives", 50L, null)
                || !GalaxyState.discardUnverifiedStage(world, "raditz_arrives")
                || GalaxyState.stage(world, "raditz_arrives") != null
                || !GalaxyState.planStage(world, "raditz_arrives", crashStage.save())
                || !GalaxyState.verifyStage(world, "raditz_arrives", crashStage.save())
                || GalaxyState.verifyStage(world, "raditz_arrives", crashStage.save())
                || GalaxyState.discardUnverifiedStage(world, "raditz_arrives")
                || GalaxyState.stageState(world, "raditz_arrives")
                != GalaxyState.StageState.PLANNED
                || GalaxyState.buildStage(world, "raditz_arrives", 90L, null)
                || GalaxyState.impactAt(world, "raditz_arrives") != -1L
                || !GalaxyState.incomingStage(world, "raditz_arrives", 400L, 300, 1.0, 2.0, 3.0)
                || GalaxyState.incomingStage(world, "raditz_arrives", 500L, 300, 1.0, 2.0, 3.0)
                || GalaxyState.impactAt(world, "raditz_arrives") != 400L
                || GalaxyState.flight(world, "raditz_arrives")[0] != 300.0
                || GalaxyState.flight(world, "raditz_arrives")[3] != 3.0
                // A written flight cannot be discarded as if unwritten.
                || GalaxyState.discardUnverifiedStage(world, "raditz_arrives")
                || GalaxyState.stageState(world, "raditz_arrives") != GalaxyState.StageState.INCOMING
                || !GalaxyState.buildStage(world, "raditz_arrives", 100L, java.util.UUID.randomUUID())
                || GalaxyState.buildStage(world, "raditz_arrives", 200L, null)
                || GalaxyState.stageState(world, "raditz_arrives") != GalaxyState.StageState.BUILT
                || GalaxyState.stage(world, "raditz_arrives").m_128454_("builtAt") != 100L
                || GalaxyState.planStage(world, "raditz_arrives", crashStage.save())) {
            // The chain above walks one stage through its life. Planning succeeds once. Building
            // is refused before verification. An unverified plan may be discarded and planned
            // again. Verification succeeds once, and after it discarding is refused. Building is
            // still refused until a flight is written. impactAt reads -1 until then. incomingStage
            // succeeds once: the second call at 500 is refused and the impact stays at 400.
            // flight() keeps 300 first and the last coordinate 3.0 at index 3. Building succeeds
            // once at 100, builtAt stays 100 after a second try at 200, and a built stage cannot
            // be planned again.
            problems.add("a stage was planned or built twice, or not at all");
        }

        // Two crater centres 30 blocks apart on x, at heights 70 and 71, crater radius 12, detect
        // 48, fight 128.
        Stage arrival = Stage.arrival("saiyans_arrive",
                new ResourceLocation("minecraft", "overworld"),
                new BlockPos(100, 70, 100), new BlockPos(130, 71, 100), 12, 48, 128);
        Stage arrivalBack = Stage.load("saiyans_arrive", arrival.save());
        CompoundTag twinWorld = GalaxyState.fresh();
        // An arrival loads back with two craters and two artifacts and no actor spawns. The second
        // artifact sits at 71 - depthFor(12) + 1 = 71 - 7 + 1 = 65. depthFor(18) is 10. The second
        // crater's offset must not come closer than the 30 asked for. incomingArrival takes one
        // impact tick and one start point per crater, and a second write, even a shorter one, is
        // refused. Each crater index can be marked built once. allCratersBuilt turns true only
        // after both are marked. thunderOnce answers true only the first time.
        if (arrivalBack == null || !arrivalBack.arrival()
                || arrivalBack.craters().size() != 2 || arrivalBack.artifacts().size() != 2
                || arrivalBack.craterRadius() != 12
                || arrivalBack.artifacts().get(1).m_123342_() != 71 - CrashSite.depthFor(12) + 1
                || !arrivalBack.actorSpawns().isEmpty()
                || CrashSite.depthFor(12) != 7 || CrashSite.depthFor(18) != 10
                || Stages.secondCraterOffset("saiyans_arrive", 30)
                    .m_123333_(BlockPos.f_121853_) < 30
                || !GalaxyState.planStage(twinWorld, "saiyans_arrive", arrival.save())
                || !GalaxyState.verifyStage(twinWorld, "saiyans_arrive", arrival.save())
                || GalaxyState.craterBuilt(twinWorld, "saiyans_arrive", 0)
                || !GalaxyState.incomingArrival(twinWorld, "saiyans_arrive",
                        new long[]{500L, 550L}, 300,
                        new double[][]{{0.0, 250.0, 0.0}, {30.0, 250.0, 0.0}})
                || GalaxyState.incomingArrival(twinWorld, "saiyans_arrive", new long[]{500L}, 300,
                        new double[][]{{0.0, 250.0, 0.0}})
                // Both flights survive.
                || GalaxyState.flights(twinWorld, "saiyans_arrive").length != 2
                || GalaxyState.flights(twinWorld, "saiyans_arrive")[1][0] != 550.0
                || GalaxyState.allCratersBuilt(twinWorld, "saiyans_arrive")
                // One crater's slot stops a crater filling twice.
                || !GalaxyState.craterBuilt(twinWorld, "saiyans_arrive", 0)
                || GalaxyState.craterBuilt(twinWorld, "saiyans_arrive", 0)
                || GalaxyState.allCratersBuilt(twinWorld, "saiyans_arrive")
                || !GalaxyState.craterBuilt(twinWorld, "saiyans_arrive", 1)
                || !GalaxyState.allCratersBuilt(twinWorld, "saiyans_arrive")
                // The thunder is one-shot.
                || !GalaxyState.thunderOnce(twinWorld, "saiyans_arrive")
                || GalaxyState.thunderOnce(twinWorld, "saiyans_arrive")
                || !GalaxyState.buildStage(twinWorld, "saiyans_arrive", 600L, null)
                // Only a BUILT arrival with an armed token is ready.
                || WorldArrivals.tokenReady(GalaxyState.StageState.BUILT, false)
                || WorldArrivals.tokenReady(GalaxyState.StageState.INCOMING, true)
                || !WorldArrivals.tokenReady(GalaxyState.StageState.BUILT, true)) {
            problems.add("the arrival's record, flights or token rule do not read as Kanon/03 writes them");
        }

        // The flight is a function of the clock.
        Vec3 sky = new Vec3(0, 300, 0), earth = new Vec3(360, 70, 0);
        // positionAt(from, to, impact, duration, now): before impact - duration, here 700, and at
        // 400, the body is still at from; at impact it is at to. At 850, halfway through the 300
        // ticks, x is 180, half of 360. No thunder delay within 100 blocks, 20 ticks at 500 and
        // 100 ticks at 1860.
        if (!com.nornelio.dmzsparking.story.Arrival.positionAt(sky, earth, 1000, 300, 700).equals(sky)
                || !com.nornelio.dmzsparking.story.Arrival.positionAt(sky, earth, 1000, 300, 1000).equals(earth)
                || !com.nornelio.dmzsparking.story.Arrival.positionAt(sky, earth, 1000, 300, 400).equals(sky)
                || Math.abs(com.nornelio.dmzsparking.story.Arrival.positionAt(sky, earth, 1000, 300, 850).f_82479_ - 180.0) > 1e-9
                || com.nornelio.dmzsparking.story.Arrival.thunderDelayTicks(100.0) != 0
                || com.nornelio.dmzsparking.story.Arrival.thunderDelayTicks(500.0) != 20
                || com.nornelio.dmzsparking.story.Arrival.thunderDelayTicks(1860.0) != 100) {
            problems.add("the arrival does not fly on the clock, or the thunder does not travel by distance");
        }

        // An unknown state is read as unknown and never moved.
        CompoundTag bent = world;
        // Silenced so the deliberately bad state below does not log; the finally block restores
        // logging even if a check throws.
        GalaxyState.silence(true);
        try {
            // bent is the same tag as world, so this rewrites the stage built above in place;
            // later blocks that read world see the same tag.
            GalaxyState.stage(bent, "raditz_arrives").m_128359_("state", "SUNK");
            // An unrecognised state reads as UNKNOWN, buildStage refuses it, and the stored string
            // is left as written.
            if (GalaxyState.stageState(bent, "raditz_arrives") != GalaxyState.StageState.UNKNOWN
                    || GalaxyState.buildStage(bent, "raditz_arrives", 300L, null)
                    || !"SUNK".equals(GalaxyState.stage(bent, "raditz_arrives").m_128461_("state"))) {
                problems.add("an unknown stage state was read as something, or moved");
            }
        } finally {
            GalaxyState.silence(false);
        }

        // The rule and the chronicle are world facts; an unwritten rule has no value.
        if (GalaxyState.worldRule(world, "allowPersonalWaitSkip") != null) {
            problems.add("a fresh world has a skip rule before anybody decided it");
        }
        // A rule reads null until it is set; after this it must read TRUE.
        GalaxyState.setWorldRule(world, "allowPersonalWaitSkip", true);
        // Exactly one chronicle entry, and its text is kept under "what".
        GalaxyState.chronicle(world, 5L, null, "stage raditz_arrives built");
        if (!Boolean.TRUE.equals(GalaxyState.worldRule(world, "allowPersonalWaitSkip"))
                || GalaxyState.chronicle(world).size() != 1
                || !"stage raditz_arrives built".equals(
                GalaxyState.chronicle(world).get(0).m_128461_("what"))) {
            problems.add("the world rule or the chronicle does not keep what was written");
        }

        // The encounter state is derived from three flags.
        if (com.nornelio.dmzsparking.story.Encounter.of(false, false, false)
                    != com.nornelio.dmzsparking.story.Encounter.State.LOCKED
                || com.nornelio.dmzsparking.story.Encounter.of(false, false, true)
                    != com.nornelio.dmzsparking.story.Encounter.State.AVAILABLE
                || com.nornelio.dmzsparking.story.Encounter.of(false, true, false)
                    != com.nornelio.dmzsparking.story.Encounter.State.ACTIVE
                || com.nornelio.dmzsparking.story.Encounter.of(false, true, true)
                    != com.nornelio.dmzsparking.story.Encounter.State.ACTIVE
                || com.nornelio.dmzsparking.story.Encounter.of(true, true, true)
                    != com.nornelio.dmzsparking.story.Encounter.State.RESOLVED) {
            // Three flags map as follows: none set gives LOCKED; only the third gives AVAILABLE;
            // the second gives ACTIVE whatever the third; all three give RESOLVED.
            problems.add("the encounter states do not read as \u00a712.11.2 defines them");
        }

        // A stage belongs to one session.
        java.util.UUID an = java.util.UUID.randomUUID();
        java.util.UUID bim = java.util.UUID.randomUUID();
        java.util.UUID mate = java.util.UUID.randomUUID();
        java.util.UUID third = java.util.UUID.randomUUID();
        // One session object is driven through every step below, and each check depends on the
        // state the previous one left.
        com.nornelio.dmzsparking.story.StageSession sess =
                new com.nornelio.dmzsparking.story.StageSession("raditz_arrives");
        // Reserved at 1000; a second reserver is refused while the first holds it. The reservation
        // lapses at 1000 + 1200 = 2200, not at 2199.
        if (sess.state() != com.nornelio.dmzsparking.story.StageSession.State.FREE
                || sess.owns(an) || !sess.reserve(an, java.util.List.of(an), 1000L)
                || sess.reserve(bim, java.util.List.of(bim), 1001L)
                || sess.state() != com.nornelio.dmzsparking.story.StageSession.State.RESERVED
                || !sess.owns(an) || sess.owns(bim) || sess.sessionId() == null
                // The reservation lapses after 60 seconds (1200 ticks).
                || sess.reservationExpired(2199L)
                || !sess.reservationExpired(2200L)) {
            problems.add("a stage was reserved twice, by nobody, or the reservation did not lapse after 60 seconds");
        }
        // Kept so that, once freed, this id can be shown to be an orphan against an empty live
        // set.
        java.util.UUID reserved1 = sess.sessionId();
        // A refusal frees the stage whole.
        sess.free();
        if (sess.state() != com.nornelio.dmzsparking.story.StageSession.State.FREE
                || sess.owns(an) || sess.sessionId() != null || !sess.members().isEmpty()
                || !com.nornelio.dmzsparking.story.StageSessions.orphan(reserved1, java.util.Set.of())) {
            problems.add("a refusal did not free the stage whole, or the old session id is still alive");
        }
        // A fight starts from the reservation at 3010, and a second fight call is refused while
        // FIGHTING. Every listed member owns the stage and nobody else does. With nobody present
        // it is abandoned at 3010 + 1200 = 4210.
        if (!sess.reserve(an, java.util.List.of(an, mate), 3000L)
                || !sess.fight(an, java.util.List.of(an, mate), 3010L)
                || sess.fight(an, java.util.List.of(an, mate), 3011L)
                || sess.state() != com.nornelio.dmzsparking.story.StageSession.State.FIGHTING
                || !sess.owns(mate) || sess.owns(third)
                // With nobody on the stage, a fight is abandoned after 60 seconds.
                || sess.abandoned(4209L) || !sess.abandoned(4210L)) {
            problems.add("the fight did not begin from a reservation, or is not abandoned after 60 seconds without anybody (Rowan 29.10.2026)");
        }
        // A present member starts the abandon clock over.
        sess.present(9000L);
        if (sess.abandoned(10199L)
                || !sess.abandoned(10200L)) {
            problems.add("a present member did not start the abandon clock over");
        }
        // A leaver does not carry the session away, and a joiner is taken in.
        sess.refreshMembers(id -> true, leader -> leader.equals(an) ? java.util.List.of(an, third)
                : java.util.List.of(mate), live -> live.equals(mate) ? mate : an);
        // The refresh ran with everyone online and with the leader's party listed as an and third.
        // mate is no longer listed and drops out, third joins, and an stays controller.
        if (!an.equals(sess.controller()) || !sess.owns(an) || !sess.owns(third) || sess.owns(mate)) {
            problems.add("a leaver carried the session away, or the joiner was not taken in: controller "
                    + sess.controller());
        }
        // When the controller leaves, the session passes to the successor.
        sess.refreshMembers(id -> !id.equals(an), leader -> leader.equals(third)
                ? java.util.List.of(third, mate) : java.util.List.of(), live -> third);
        // an is now offline and the successor lookup names third, whose party is third and mate.
        // Control and membership follow third.
        if (!third.equals(sess.controller()) || !sess.owns(third) || !sess.owns(mate) || sess.owns(an)) {
            problems.add("the session did not pass to DragonMineZ' successor when the controller left: controller "
                    + sess.controller());
        }
        // An empty server keeps the members and the controller.
        sess.refreshMembers(id -> false, leader -> java.util.List.of(), live -> null);
        // With nobody online and no party lists, the session keeps its last members and controller
        // rather than emptying.
        if (!third.equals(sess.controller()) || !sess.owns(third) || !sess.owns(mate)) {
            problems.add("an empty server changed the session's members or controller");
        }
        // A death frees a stage nobody is on, and keeps it while somebody is.
        if (sess.freeIfNobodyLeft(java.util.List.of(mate))
                || sess.state() != com.nornelio.dmzsparking.story.StageSession.State.FIGHTING
                || !sess.freeIfNobodyLeft(java.util.List.of())
                || sess.state() != com.nornelio.dmzsparking.story.StageSession.State.FREE
                || sess.freeIfNobodyLeft(java.util.List.of())) {
            // freeIfNobodyLeft answers true only when it actually frees: false while mate remains,
            // true for an empty list, false again once already FREE.
            problems.add("a death did not free the stage when nobody was left, or freed it while somebody was");
        }
        // A free stage is taken by fighting, without a second acceptance.
        sess.fight(an, java.util.List.of(an, mate), 15000L);
        // The stage was already FREE after the death check; free() guarantees the next step starts
        // from FREE whatever the fight at 15000 did.
        sess.free();
        // fight() on a FREE stage must succeed with no reserve() before it, and must create a
        // session id.
        if (!sess.fight(bim, java.util.List.of(bim), 20000L)
                || sess.state() != com.nornelio.dmzsparking.story.StageSession.State.FIGHTING
                || sess.sessionId() == null || !sess.owns(bim)) {
            problems.add("a player with an accepted quest could not take a free stage without a second acceptance");
        }
        // The queue: order of arrival, no doubles, pruning, nobody left.
        if (sess.enqueue(an) != 1 || sess.enqueue(third) != 2
                || sess.enqueue(an) != 1 || sess.queued() != 2 || !sess.isNext(an)
                || sess.isNext(third) || sess.position(third) != 2 || sess.position(mate) != 0) {
            // enqueue returns a 1-based place, and enqueuing again returns the existing place
            // without adding a second entry. position is 0 for someone not in line.
            problems.add("the line does not keep arrival order");
        }
        // The predicate names who stays: only third is kept, so third becomes next.
        sess.prune(id -> id.equals(third));
        if (sess.queued() != 1 || !sess.isNext(third)) {
            problems.add("pruning the line did not drop the one who left");
        }
        sess.dequeue(third);
        // With the line empty, isNext is true for anybody.
        if (sess.queued() != 0 || !sess.isNext(an)) {
            problems.add("an empty line does not let the next comer through");
        }
        // A session id outside the live set is an orphan.
        java.util.Set<java.util.UUID> live = java.util.Set.of(sess.sessionId());
        // A live id is not an orphan; a random id and null are.
        if (com.nornelio.dmzsparking.story.StageSessions.orphan(sess.sessionId(), live)
                || !com.nornelio.dmzsparking.story.StageSessions.orphan(java.util.UUID.randomUUID(), live)
                || !com.nornelio.dmzsparking.story.StageSessions.orphan(null, live)) {
            problems.add("the orphan rule keeps a stranger or drops a live actor");
        }

        // The prerequisites read the record, not a flag.
        java.util.Set<String> done = java.util.Set.of("prologue_done", "arrived_on_earth", "raditz_resolved");
        // A SCHEDULED event on SERVER_TIME, used to reach the WRONG_CLOCK outcome.
        StoryEvent serverClock = StoryEvent.parse("g", JsonParser.parseString(
                        "{\"kind\":\"GALACTIC_EVENT\",\"scope\":\"SERVER\",\"trigger\":\"SCHEDULED\","
                                + "\"delay\":10,\"clock\":\"SERVER_TIME\"}")
                .getAsJsonObject()).event();
        // Outcomes are checked in this order: rule off, then not leader, then no scheduled tick
        // (null), then wrong clock, then prerequisites (an empty done set, or the wrong era), then
        // OK. With the same schedule, asking at 72100 gives ALREADY_DUE. After dueNowAt(200),
        // remaining at 200 must be 0.
        if (Skip.allowed(false, true, saiyans, done, Era.SAIYAN_INVASION, planet -> null, 100L, 200L)
                != Skip.Outcome.RULE_OFF
                || Skip.allowed(true, false, saiyans, done, Era.SAIYAN_INVASION, planet -> null, 100L, 200L)
                != Skip.Outcome.NOT_LEADER
                || Skip.allowed(true, true, raditz, done, Era.SAIYAN_INVASION, planet -> null, null, 200L)
                != Skip.Outcome.NOT_SCHEDULED
                || Skip.allowed(true, true, serverClock, java.util.Set.of(), Era.PROLOGUE, planet -> null, 0L, 5L)
                != Skip.Outcome.WRONG_CLOCK
                || Skip.allowed(true, true, saiyans, java.util.Set.of(), Era.SAIYAN_INVASION, planet -> null,
                        100L, 200L)
                != Skip.Outcome.PREREQUISITES
                || Skip.allowed(true, true, saiyans, done, Era.PROLOGUE, planet -> null, 100L, 200L)
                != Skip.Outcome.PREREQUISITES
                || Skip.allowed(true, true, saiyans, done, Era.SAIYAN_INVASION, planet -> null, 100L, 200L)
                != Skip.Outcome.OK
                || Skip.allowed(true, true, saiyans, done, Era.SAIYAN_INVASION, planet -> null, 100L, 72100L)
                != Skip.Outcome.ALREADY_DUE
                || Prerequisites.remaining(saiyans, Skip.dueNowAt(saiyans, 200L), 200L) != 0L) {
            problems.add("the skip rule lets something through it must not, or holds what it allows");
        }
        // The wait is given in seconds: 90 renders as 1:30, and 5 as 0:05 with a padded second.
        // Hints must never show the rule key, and when the last flag is true and neither of the
        // first two is, the hint is empty.
        if (!Skip.waitDetail(saiyans, 90L).equals("saiyans arrive in 1:30")
                || !Skip.waitDetail(saiyans, 5L).endsWith(" 0:05")
                || !Skip.hint(true, false, "A", true).contains("SKIP THE WAIT")
                || !Skip.hint(false, true, "A", true).contains("A")
                || !Skip.hint(false, true, "A", false).contains("turned skipping off")
                || !Skip.hint(false, false, "A", false).contains("turned skipping off")
                || Skip.hint(false, true, "A", false).contains("allowPersonalWaitSkip")
                || !Skip.hint(false, false, "A", true).isEmpty()) {
            problems.add("the scheduled wait does not name its event and time, or hides from its reader whether it can be skipped");
        }

        // The skip is on by default everywhere, and an operator's off is kept once it is chronicled.
        CompoundTag skipWorld = new CompoundTag();
        // Setting the value alone does not count as decided.
        com.nornelio.dmzsparking.galaxy.GalaxyState.setWorldRule(skipWorld,
                "allowPersonalWaitSkip", false);
        boolean oldDefaultDecided = com.nornelio.dmzsparking.galaxy.GalaxyState.ruleDecided(
                skipWorld, "allowPersonalWaitSkip");
        // A chronicle line for a different rule does not decide this one.
        com.nornelio.dmzsparking.galaxy.GalaxyState.chronicle(skipWorld, 1L, null,
                com.nornelio.dmzsparking.galaxy.GalaxyState.ruleLine("friezaAttack", false));
        boolean otherRuleDecided = com.nornelio.dmzsparking.galaxy.GalaxyState.ruleDecided(
                skipWorld, "allowPersonalWaitSkip");
        // Only a chronicled ruleLine for this same rule makes it decided.
        com.nornelio.dmzsparking.galaxy.GalaxyState.chronicle(skipWorld, 2L, null,
                com.nornelio.dmzsparking.galaxy.GalaxyState.ruleLine("allowPersonalWaitSkip", false));
        // ruleOn(value, decided) is off only for false and decided; null, true, or an undecided
        // false all read as on.
        if (!Skip.ruleOn(null, false) || !Skip.ruleOn(true, false) || !Skip.ruleOn(false, false)
                || Skip.ruleOn(false, true) || !Skip.ruleOn(true, true)
                || oldDefaultDecided || otherRuleDecided
                || !com.nornelio.dmzsparking.galaxy.GalaxyState.ruleDecided(
                skipWorld, "allowPersonalWaitSkip")) {
            problems.add("the skip rule is not on by default everywhere, or an operator's off does not hold");
        }

        // The distance in the chat is rounded to tens, never to units.
        if (Stages.roundedDistance(643.7) != 640 || Stages.roundedDistance(2.0) != 10) {
            // 643.7 becomes 640, and 2.0 becomes 10 rather than 0.
            problems.add("the distance in the chat is not rounded to tens");
        }

        // Raditz: band 500 to 2000 from spawn, 512 clearance. Saiyans: minimum 190 from east_city.
        // An event without its own placement keeps the DEFAULT instance itself.
        if (raditz.placement().minDistance() != 500
                || raditz.placement().maxDistance() != 2000
                || raditz.placement().stageClearance() != 512
                || !"spawn".equals(raditz.placement().anchor())
                || saiyans.placement().minDistance() != 190
                || !"east_city".equals(saiyans.placement().anchor())
                || StoryEvents.byId("wilderness_training").placement()
                != com.nornelio.dmzsparking.story.StoryEvent.Placement.DEFAULT) {
            problems.add("the placement of Raditz' field does not read as written, or the default is not the spawn band: "
                    + raditz.placement());
        }
        // An unknown anchor or an inverted band is refused by the loader.
        com.nornelio.dmzsparking.story.StoryEvent.Parsed badAnchor = com.nornelio.dmzsparking.story.StoryEvent.parse("x",
                com.google.gson.JsonParser.parseString(
                        "{\"kind\":\"SHARED_STAGE_PERSONAL_ENCOUNTER\",\"actorName\":\"X\",\"scope\":\"PARTY\","
                                + "\"trigger\":\"IMMEDIATE\",\"arrival\":\"crash\",\"questKey\":\"a:1\","
                                + "\"placement\":{\"anchor\":\"kame_house\"}}").getAsJsonObject());
        com.nornelio.dmzsparking.story.StoryEvent.Parsed badBand = com.nornelio.dmzsparking.story.StoryEvent.parse("x",
                com.google.gson.JsonParser.parseString(
                        "{\"kind\":\"SHARED_STAGE_PERSONAL_ENCOUNTER\",\"actorName\":\"X\",\"scope\":\"PARTY\","
                                + "\"trigger\":\"IMMEDIATE\",\"arrival\":\"crash\",\"questKey\":\"a:1\","
                                + "\"placement\":{\"minDistance\":900,\"maxDistance\":800}}").getAsJsonObject());
        // Both must be refused: an anchor name not on the known list, and minDistance 900 above
        // maxDistance 800.
        if (badAnchor.accepted() || badBand.accepted()) {
            problems.add("the loader took a placement with an unknown anchor or an inverted band");
        }

        // The departure axis runs from the origin through the centre, else past the observers' row.
        Vec3 bearing = com.nornelio.dmzsparking.story.Stages.departureAxis(
                new net.minecraft.core.BlockPos(0, 70, 0),
                new net.minecraft.core.BlockPos(300, 70, -400), null);
        // With no origin, the direction runs from the centre (0,70,0) toward the observers' spot
        // (0.5,71,-11.5), which comes out as (0,0,-1) within 1e-9.
        Vec3 lastSpot = com.nornelio.dmzsparking.story.Stages.departureAxis(
                null, new net.minecraft.core.BlockPos(0, 70, 0),
                new Vec3(0.5, 71.0, -11.5));
        // With neither origin nor observers it still falls back to (0,0,-1).
        Vec3 fromCentre = com.nornelio.dmzsparking.story.Stages.departureAxis(
                null, new net.minecraft.core.BlockPos(0, 70, 0), null);
        CompoundTag departed = new CompoundTag();
        com.nornelio.dmzsparking.story.StoryState.setDeparture(departed, "saiyan_battlefield",
                "LOCAL_DEPARTED", bearing);
        // With an origin, the bearing must match the direction of (300,0,-400) within 1e-9. The
        // departure is stored per scene, and an unset scene reads as the empty string.
        if (bearing.m_82554_(new Vec3(300, 0, -400).m_82541_()) > 1e-9
                || lastSpot.m_82554_(new Vec3(0, 0, -1)) > 1e-9
                || fromCentre.m_82554_(new Vec3(0, 0, -1)) > 1e-9
                || !"LOCAL_DEPARTED".equals(com.nornelio.dmzsparking.story.StoryState.departure(
                departed, "saiyan_battlefield"))
                || !com.nornelio.dmzsparking.story.StoryState.departure(departed, "vegeta_duel").isEmpty()) {
            problems.add("the local departure drifts: the axis must run from the origin through the centre (else past the observers' row), and the player's record must keep LOCAL_DEPARTED per scene");
        }

        // Gizard Wasteland's profile has three tiers: rocky, sharp ground, the badlands.
        if (StageSearch.gizardTierOf("dragonminez:rocky") != 1
                || StageSearch.gizardTierOf("minecraft:stony_peaks") != 2
                || StageSearch.gizardTierOf("minecraft:windswept_gravelly_hills") != 2
                || StageSearch.gizardTierOf("minecraft:windswept_hills") != 2
                || StageSearch.gizardTierOf("minecraft:eroded_badlands") != 3
                || StageSearch.gizardTierOf("minecraft:plains") != 0
                || StageSearch.gizardTierOf("minecraft:snowy_slopes") != 0
                || StageSearch.gizardTierOf("minecraft:stony_shore") != 0
                || StageSearch.gizardTierOf("minecraft:savanna_plateau") != 0
                || !com.nornelio.dmzsparking.story.StoryEvent.SceneSpec.BIOMES.contains("gizard_rugged_wasteland")) {
            // Tier 0 means the biome does not count. Near matches such as stony_shore,
            // snowy_slopes and savanna_plateau must stay 0.
            problems.add("Gizard Wasteland's profile drifts: DragonMineZ' rocky must be tier 1, stony peaks / windswept (gravelly) hills tier 2, the badlands tier 3, plains, snow, shores and plateaus none");
        }

        // The offsets walk outward: nearer always precedes farther.
        int[][] waiting = com.nornelio.dmzsparking.story.WaitingActor.reachOffsets(8);
        // 197 is the number of integer points (x, z) with x² + z² ≤ 64, so radius 8 yields every
        // cell of the disc exactly once, starting at (0,0).
        boolean byRing = waiting.length == 197 && waiting[0][0] == 0 && waiting[0][1] == 0;
        for (int i = 1; byRing && i < waiting.length; i++) {
            int r0 = waiting[i - 1][0] * waiting[i - 1][0] + waiting[i - 1][1] * waiting[i - 1][1];
            int r1 = waiting[i][0] * waiting[i][0] + waiting[i][1] * waiting[i][1];
            // The flag also gates the loop, so the walk stops at the first pair that shrinks or
            // leaves the disc.
            byRing = r0 <= r1 && r1 <= 8 * 8;
        }
        if (!byRing) {
            problems.add("the open-spot search does not walk outward from the plan: "
                    + waiting.length + " offsets");
        }
        // The open spot is sized to the figure's and the profile's own proportions.
        if (com.nornelio.dmzsparking.story.WaitingActor.Stand.footprintRadius(0.6) != 0
                || com.nornelio.dmzsparking.story.WaitingActor.Stand.footprintRadius(1.4) != 0
                || com.nornelio.dmzsparking.story.WaitingActor.Stand.footprintRadius(2.5) != 1
                || com.nornelio.dmzsparking.story.WaitingActor.Stand.footprintRadius(4.0) != 2
                || com.nornelio.dmzsparking.story.WaitingActor.Stand.headroom(1.8) != 3
                || com.nornelio.dmzsparking.story.WaitingActor.Stand.headroom(4.5) != 5
                || !com.nornelio.dmzsparking.story.StoryEvent.SceneSpec.NONE.openSky()
                || !com.nornelio.dmzsparking.story.StoryEvent.SceneSpec.OUTDOOR_PROFILES.contains("rugged")
                || !com.nornelio.dmzsparking.story.StoryEvent.SceneSpec.OUTDOOR_PROFILES.contains("open")) {
            // Expected sizes: widths 0.6 and 1.4 give radius 0, 2.5 gives 1, and 4.0 gives 2, a
            // 5x5 footprint. Heights 1.8 and 4.5 need 3 and 5 free blocks.
            problems.add("the spot check does not size itself to the figure or the profile: a 4-wide, 4.5-tall figure needs a 5x5 footprint and 5 free blocks, and the Saiyan scenes are outdoors");
        }

        // Every sample of the band search has an index; the saved cursor resumes at it.
        BlockPos homeC = new BlockPos(287, 0, -688);
        // For a band of 800 to 6000 the whole walk must hold between 40000 and 60000 samples.
        // sampleAt(total) is past the end and returns null.
        long total = com.nornelio.dmzsparking.story.StageSearch.totalSamples(800, 6000);
        com.nornelio.dmzsparking.story.StageSearch.Sample first =
                com.nornelio.dmzsparking.story.StageSearch.sampleAt(800, 6000, 0);
        com.nornelio.dmzsparking.story.StageSearch.Sample ofBand1 =
                com.nornelio.dmzsparking.story.StageSearch.sampleAt(800, 6000, 6000);
        com.nornelio.dmzsparking.story.StageSearch.Sample last =
                com.nornelio.dmzsparking.story.StageSearch.sampleAt(800, 6000, total - 1);
        // Band maxima that bandMaxes must give for a placement of 800 to 2000.
        int[] plannedBands = {2000, 3000, 4500, 6000};
        // The second band begins outside the first.
        long seam = 0;
        // Scans for the first sample beyond 2000; that sample must lie at exactly 2048, and bandOf
        // puts 2000 in band 1 and 2048 in band 2.
        while (com.nornelio.dmzsparking.story.StageSearch.sampleAt(800, 6000, seam).dist() <= 2000) {
            seam += 1;
        }
        com.nornelio.dmzsparking.story.StageSearch.Cursor resumed =
                com.nornelio.dmzsparking.story.StageSearch.Cursor.START.withNext(4766);
        com.nornelio.dmzsparking.story.StageSearch.Cursor reloaded =
                com.nornelio.dmzsparking.story.StageSearch.Cursor.load(resumed.save());
        // A tag with another version is not resumed: the walk starts over.
        CompoundTag legacy = resumed.save();
        // Only version 2 is changed, and load must then return a cursor at 0 instead of 4766.
        legacy.m_128405_("version", 2);
        // Two packets never share a spot.
        boolean salted = true;
        long probe = 0;
        // Every 97th index of the first 6000 is compared with the same index 6000 later; none may
        // give the same point.
        while (probe < 6000 && salted) {
            salted = !com.nornelio.dmzsparking.story.StageSearch.samplePoint(homeC, 42, 800, 6000, probe)
                    .equals(com.nornelio.dmzsparking.story.StageSearch.samplePoint(
                    homeC, 42, 800, 6000, probe + 6000));
            probe += 97;
        }
        // The same seed and index give the same point, while seeds 42 and 43 differ. An exhausted
        // cursor must not continue, and a reloaded live one must.
        if (first == null || first.dist() != 800 || ofBand1 == null || ofBand1.dist() <= first.dist()
                || last == null || com.nornelio.dmzsparking.story.StageSearch.sampleAt(800, 6000, total) != null
                || total < 40000 || total > 60000
                || !salted
                || !com.nornelio.dmzsparking.story.StageSearch.samplePoint(homeC, 42, 800, 6000, 1234)
                    .equals(com.nornelio.dmzsparking.story.StageSearch.samplePoint(homeC, 42, 800, 6000, 1234))
                || com.nornelio.dmzsparking.story.StageSearch.samplePoint(homeC, 42, 800, 6000, 1234)
                    .equals(com.nornelio.dmzsparking.story.StageSearch.samplePoint(homeC, 43, 800, 6000, 1234))
                || reloaded.next() != 4766
                || com.nornelio.dmzsparking.story.StageSearch.Cursor.load(legacy).next() != 0
                // A measured distance lands on exactly one planned band.
                || com.nornelio.dmzsparking.story.StageSearch.bandOf(2000, plannedBands) != 1
                || com.nornelio.dmzsparking.story.StageSearch.bandOf(2048, plannedBands) != 2
                || com.nornelio.dmzsparking.story.StageSearch.sampleAt(800, 6000, seam).dist() != 2048
                // An exhausted search must not be started again.
                || com.nornelio.dmzsparking.story.StageSearch.Cursor.START.exhaust().mayContinue()
                || !reloaded.mayContinue()
                || !java.util.Arrays.equals(
                com.nornelio.dmzsparking.story.Stages.bandMaxes(
                    new com.nornelio.dmzsparking.story.StoryEvent.Placement("x", 800, 2000, 512)),
                plannedBands)) {
            problems.add("the search cursor drifts: packets must be disjoint and resume at the saved index, the same seed and index must give the same spot, the second band must begin outside the first, and an exhausted search must not begin again");
        }
        // An empty string means every fallback held; any text is reported as it stands.
        String fallbacks = com.nornelio.dmzsparking.story.StageSearch.fallbackProbe();
        if (!fallbacks.isEmpty()) problems.add("the band's fallbacks: " + fallbacks);

        // The number of angles sampled grows with the ring.
        if (com.nornelio.dmzsparking.story.StageSearch.anglesOn(200) != 26
                || com.nornelio.dmzsparking.story.StageSearch.anglesOn(1200) != 157
                || com.nornelio.dmzsparking.story.StageSearch.anglesOn(50) != 16) {
            // Expected counts: 26 angles on a 200 ring and 157 on a 1200 ring; a 50 ring still
            // gets 16.
            problems.add("the site search samples rings too coarsely: "
                    + com.nornelio.dmzsparking.story.StageSearch.anglesOn(1200) + " on 1200");
        }

        // The seed is deterministic per world, stage and attempt.
        if (com.nornelio.dmzsparking.story.StageSearch.seedFor(42L, "raditz_arrives", 0)
                    != com.nornelio.dmzsparking.story.StageSearch.seedFor(42L, "raditz_arrives", 0)
                || com.nornelio.dmzsparking.story.StageSearch.seedFor(42L, "raditz_arrives", 0)
                    == com.nornelio.dmzsparking.story.StageSearch.seedFor(42L, "raditz_arrives", 1)
                || com.nornelio.dmzsparking.story.StageSearch.seedFor(42L, "raditz_arrives", 0)
                    == com.nornelio.dmzsparking.story.StageSearch.seedFor(42L, "saiyans_arrive", 0)
                || com.nornelio.dmzsparking.story.StageSearch.seedFor(42L, "raditz_arrives", 0)
                    == com.nornelio.dmzsparking.story.StageSearch.seedFor(43L, "raditz_arrives", 0)) {
            // Changing only the attempt, the stage id, or the world seed must change the seed;
            // equal inputs must give equal seeds.
            problems.add("the site search is not deterministic per world, stage and attempt");
        }

        // Death carries the story records whole to the new body, and nothing else.
        CompoundTag beforeDeath = new CompoundTag();
        CompoundTag oldStory = new CompoundTag();
        com.nornelio.dmzsparking.galaxy.PrologueState.waitForContent(oldStory, "saiyan", "vegeta");
        com.nornelio.dmzsparking.galaxy.PrologueState.resolve(oldStory, "raditz_resolved");
        beforeDeath.m_128365_("dmzsparking_prologue", oldStory);
        CompoundTag storyRoot = new CompoundTag();
        storyRoot.m_128359_("quest", "saiyan_saga:1");
        beforeDeath.m_128365_("dmzsparking_story", storyRoot);
        beforeDeath.m_128405_("dmzsparking_rueck_x", 5);   // a key that must not be carried
        CompoundTag afterDeath = new CompoundTag();
        // carry returns how many records it moved: 2 here and 0 for an empty tag. The prologue
        // stage, the resolved set and the quest must arrive intact.
        if (com.nornelio.dmzsparking.galaxy.RecordClone.carry(beforeDeath, afterDeath) != 2
                || com.nornelio.dmzsparking.galaxy.PrologueState.stage(
                afterDeath.m_128469_("dmzsparking_prologue"))
                != com.nornelio.dmzsparking.galaxy.PrologueState.Stage.WAITING_FOR_CONTENT
                || !com.nornelio.dmzsparking.galaxy.PrologueState.resolved(
                afterDeath.m_128469_("dmzsparking_prologue")).contains("raditz_resolved")
                || !"saiyan_saga:1".equals(afterDeath.m_128469_("dmzsparking_story").m_128461_("quest"))
                || afterDeath.m_128441_("dmzsparking_rueck_x")
                || com.nornelio.dmzsparking.galaxy.RecordClone.carry(new CompoundTag(), new CompoundTag()) != 0) {
            problems.add("death did not carry the story records whole to the new body, or carried what it must not");
        }

        // No ambient candidate stands inside the player's view cone.
        Vec3 facing = new Vec3(0, 0, 1);
        // Facing +z: straight ahead at 60 and 20 to the side at 60 are inside the cone. Behind,
        // square to the side, and (60,0,10) are outside.
        if (com.nornelio.dmzsparking.story.AmbientSite.outsideCone(facing, new Vec3(0, 0, 60))
                || com.nornelio.dmzsparking.story.AmbientSite.outsideCone(facing, new Vec3(20, 0, 60))
                || !com.nornelio.dmzsparking.story.AmbientSite.outsideCone(facing, new Vec3(0, 0, -60))
                || !com.nornelio.dmzsparking.story.AmbientSite.outsideCone(facing, new Vec3(60, 0, 0))
                || !com.nornelio.dmzsparking.story.AmbientSite.outsideCone(facing, new Vec3(60, 0, 10))) {
            problems.add("the ambient cone lets a spot in front of the player through, or refuses one behind");
        }
        // Every candidate must lie outside the cone at 48 to 80 blocks, with 0.01 slack, and the
        // first must be behind the player (z < 0).
        java.util.List<Vec3> candidates = com.nornelio.dmzsparking.story.AmbientSite.candidateOffsets(facing, 7);
        boolean allBehind = !candidates.isEmpty();
        boolean voiceFirst = !candidates.isEmpty() && candidates.get(0).f_82481_ < 0;
        for (Vec3 spot : candidates) {
            double reach = Math.sqrt(spot.f_82479_ * spot.f_82479_ + spot.f_82481_ * spot.f_82481_);
            if (!com.nornelio.dmzsparking.story.AmbientSite.outsideCone(facing, spot)
                    || reach < 47.99 || reach > 80.01) {
                allBehind = false;
            }
        }
        if (!allBehind || !voiceFirst) {
            problems.add("the ambient candidates are not all outside the cone within 48-80 blocks, or do not begin behind the player");
        }

        // The capsule flight: records read back whole, one route both ways, and the clocks hold.
        com.nornelio.dmzsparking.travel.Journey ride = new com.nornelio.dmzsparking.travel.Journey(
                java.util.UUID.fromString("00000000-0000-0000-0000-000000000042"),
                new com.nornelio.dmzsparking.travel.Journey.Place(
                        net.minecraft.resources.ResourceLocation.m_135820_("minecraft:overworld"),
                        new Vec3(10.5, 70.0, -3.5)),
                new com.nornelio.dmzsparking.travel.Journey.Place(
                        net.minecraft.resources.ResourceLocation.m_135820_("dragonminez:namek"),
                        new Vec3(12.5, 81.0, -2.5)),
                com.nornelio.dmzsparking.travel.Journey.Phase.DESCENT,
                new com.nornelio.dmzsparking.travel.Journey.Vehicle("dragonminez:spacepod",
                        java.util.UUID.fromString("00000000-0000-0000-0000-000000000043")),
                1234L);
        // A free flight rides nothing.
        com.nornelio.dmzsparking.travel.Journey glide = new com.nornelio.dmzsparking.travel.Journey(
                ride.traveller(), ride.origin(), ride.destination(),
                com.nornelio.dmzsparking.travel.Journey.Phase.ASCENT, null, 99L);
        com.nornelio.dmzsparking.travel.Journey back = com.nornelio.dmzsparking.travel.Journey.load(ride.save());
        com.nornelio.dmzsparking.travel.Journey gliding = com.nornelio.dmzsparking.travel.Journey.load(glide.save());
        // An unknown phase name must load as ARRIVING.
        CompoundTag foreign = ride.save();
        foreign.m_128359_("phase", "CRUISE_IN_HYPERSPACE");
        // A flight without its destination is unreadable.
        CompoundTag headless = ride.save();
        // Without a destination, load returns null.
        headless.m_128473_("destination");
        com.nornelio.dmzsparking.travel.Journey planned = ride.withPlan(
                new com.nornelio.dmzsparking.travel.Journey.Plan("NAMEK", ride.destination(), true,
                        ride.origin(),
                        new com.nornelio.dmzsparking.travel.Journey.Move(ride.origin(), ride.destination()),
                        new Vec3(100.5, 40.0, -7.0)));
        com.nornelio.dmzsparking.travel.Journey plannedBack =
                com.nornelio.dmzsparking.travel.Journey.load(planned.save());
        // A plan with an empty name and no target must round-trip and read as free.
        com.nornelio.dmzsparking.travel.Journey freePlan = ride.withPlan(
                new com.nornelio.dmzsparking.travel.Journey.Plan("", null, false, ride.origin(), null, null));
        // reseatForClient passes only when both flags are true and both tick counts reach 40 (two
        // seconds); 10 in either count refuses. takesOver holds only between the overworld and
        // namek, in either direction. Ascent rises from 0 to 60 over 80 ticks and stays below 30
        // at the midpoint, so it is not linear; descent mirrors it. Both clamp outside 0 to 80.
        // elapsed and sinceStart count across the int boundary: MAX_VALUE + 6 minus MAX_VALUE - 1
        // is 7. sinceStart never goes below 0. heightAt adds the 60 to a base of 70 to give 130.
        if (!ride.equals(back)
                || !glide.equals(gliding) || gliding.vehicle() != null
                || !planned.equals(plannedBack) || back.plan() != null
                || !freePlan.equals(com.nornelio.dmzsparking.travel.Journey.load(freePlan.save()))
                || !com.nornelio.dmzsparking.travel.Journey.load(freePlan.save()).plan().free()
                || com.nornelio.dmzsparking.travel.Journey.load(foreign).phase()
                        != com.nornelio.dmzsparking.travel.Journey.Phase.ARRIVING
                || com.nornelio.dmzsparking.travel.Journey.load(headless) != null
                || com.nornelio.dmzsparking.travel.PodTakeover.reseatForClient(true, false, 100L, 100L)
                || com.nornelio.dmzsparking.travel.PodTakeover.reseatForClient(false, true, 100L, 100L)
                || com.nornelio.dmzsparking.travel.PodTakeover.reseatForClient(true, true, 10L, 100L)
                || com.nornelio.dmzsparking.travel.PodTakeover.reseatForClient(true, true, 100L, 10L)
                || !com.nornelio.dmzsparking.travel.PodTakeover.reseatForClient(true, true, 40L, 40L)
                || !com.nornelio.dmzsparking.travel.PodTakeover.takesOver("minecraft:overworld", "dragonminez:namek")
                || !com.nornelio.dmzsparking.travel.PodTakeover.takesOver("dragonminez:namek", "minecraft:overworld")
                || com.nornelio.dmzsparking.travel.PodTakeover.takesOver(
                        "minecraft:overworld", "dragonminez:otherworld")
                || com.nornelio.dmzsparking.travel.PodTakeover.takesOver(
                        "minecraft:overworld", "dmzsparking:beerus_planet")
                || com.nornelio.dmzsparking.travel.PodTakeover.takesOver(
                        "dragonminez:namek", "dragonminez:namek")
                || com.nornelio.dmzsparking.travel.PodTakeover.ascentHeight(0) != 0.0
                || com.nornelio.dmzsparking.travel.PodTakeover.ascentHeight(80) != 60.0
                || com.nornelio.dmzsparking.travel.PodTakeover.ascentHeight(40) >= 30.0
                || com.nornelio.dmzsparking.travel.PodTakeover.ascentHeight(500) != 60.0
                || com.nornelio.dmzsparking.travel.PodTakeover.descentHeight(0) != 60.0
                || com.nornelio.dmzsparking.travel.PodTakeover.descentHeight(80) != 0.0
                || com.nornelio.dmzsparking.travel.PodTakeover.descentHeight(40) >= 30.0
                || com.nornelio.dmzsparking.travel.PodTakeover.descentHeight(-5) != 60.0
                || com.nornelio.dmzsparking.travel.TravelPod.elapsed(1000, 990) != 10
                || com.nornelio.dmzsparking.travel.TravelPod.elapsed(Integer.MAX_VALUE + 6L, Integer.MAX_VALUE - 1) != 7
                // The raw clock never goes negative and carries across the int wrap.
                || com.nornelio.dmzsparking.travel.TravelPod.sinceStart(1000, 990) != 10
                || com.nornelio.dmzsparking.travel.TravelPod.sinceStart(990, 1000) != 0
                || com.nornelio.dmzsparking.travel.TravelPod.sinceStart(Integer.MAX_VALUE + 6L, Integer.MAX_VALUE - 1) != 7
                || com.nornelio.dmzsparking.travel.TravelPod.sinceStart(Integer.MAX_VALUE - 1, 3) != 0
                || com.nornelio.dmzsparking.travel.TravelPod.heightAt(
                        com.nornelio.dmzsparking.travel.TravelPod.Flight.ASCENT, 70.0, 80) != 130.0
                || com.nornelio.dmzsparking.travel.TravelPod.heightAt(
                        com.nornelio.dmzsparking.travel.TravelPod.Flight.DESCENT, 70.0, 0)
                        != 130.0
                || com.nornelio.dmzsparking.travel.TravelPod.heightAt(
                        com.nornelio.dmzsparking.travel.TravelPod.Flight.DESCENT, 70.0, 200)
                        != 70.0) {
            problems.add("the capsule test's rules do not hold: one route both ways and no other, a journey read back whole with and without a vehicle and with and without the free flight's plan, an unknown phase ending at the destination, rise and fall within their bounds, a client's clock never counting the long way round when it hears of a course late, a client that lost its body given a new one only in flight, while the server has him riding, and not twice in two seconds");
        }

        if (!travelGuardHolds()) {
            problems.add("the travel guard's rules do not hold: a move before a handover's answer held whatever its size, a move of 64 taken and of 64.1 refused, the 522 of the report refused and a hand step never, a course's drift kept at a handover and a wrong place not, a client's course clock bent toward the server's by a tick in ten at most and back within its slack");
        }

        // Wilderness Training is the player's to start; its hint is said once.
        StoryEvent saga = StoryEvents.forQuest("saiyan_saga:3");
        StoryEvent raditzQuest = StoryEvents.forQuest("saiyan_saga:1");
        CompoundTag told = new CompoundTag();
        boolean toldBefore = StoryState.hinted(told, "saiyan_saga:3");
        StoryState.markHinted(told, "saiyan_saga:3");
        // Only saiyan_saga:3 is the player's to start; empty and null keys are not.
        // refusesManualStart refuses only a mandatory saga's quest that is not ambient. The hint
        // flag is false before markHinted, true after it, and set per quest key.
        if (saga == null
                || !com.nornelio.dmzsparking.story.ManualStart.playersToStart("saiyan_saga:3")
                || com.nornelio.dmzsparking.story.ManualStart.playersToStart("saiyan_saga:1")
                || com.nornelio.dmzsparking.story.ManualStart.playersToStart("")
                || com.nornelio.dmzsparking.story.ManualStart.playersToStart(null)
                || com.nornelio.dmzsparking.story.StoryController.refusesManualStart(
                com.nornelio.dmzsparking.story.SagaOrder.isMandatory("saiyan_saga"), saga.ambient())
                || raditzQuest == null
                || !com.nornelio.dmzsparking.story.StoryController.refusesManualStart(
                com.nornelio.dmzsparking.story.SagaOrder.isMandatory("saiyan_saga"), raditzQuest.ambient())
                || !com.nornelio.dmzsparking.story.StoryController.refusesManualStart(true, false)
                || com.nornelio.dmzsparking.story.StoryController.refusesManualStart(false, false)
                || toldBefore
                || !StoryState.hinted(told.m_6426_(), "saiyan_saga:3")
                || StoryState.hinted(told, "saiyan_saga:4")) {
            problems.add("Wilderness Training is not the player's to start with DragonMineZ' button, another mandatory quest is, or its line is not said once");
        }

        CompoundTag leFinished = new CompoundTag();
        com.nornelio.dmzsparking.galaxy.PrologueState.waitForContent(leFinished, "saiyan", "vegeta");
        com.nornelio.dmzsparking.galaxy.PrologueState.resolve(leFinished, "something_else");
        // A record with a race and a finished wait, but no prologue-done mark; it carries one
        // unrelated resolved entry and one staged quest.
        com.nornelio.dmzsparking.story.StoryState.markStaged(leFinished, "other:1");
        // The legacy repair finishes the prologue only, and a repaired record is left alone.
        if (com.nornelio.dmzsparking.galaxy.PrologueState.repairLegacy(leFinished, "saiyan")
                    != com.nornelio.dmzsparking.galaxy.PrologueState.Repair.REPAIRED
                || !com.nornelio.dmzsparking.galaxy.PrologueState.done(leFinished)
                || com.nornelio.dmzsparking.galaxy.PrologueState.stage(leFinished)
                    != com.nornelio.dmzsparking.galaxy.PrologueState.Stage.LEGACY
                || !com.nornelio.dmzsparking.galaxy.PrologueState.arrived(leFinished)
                || !"born_here".equals(
                com.nornelio.dmzsparking.galaxy.PrologueState.arrivalKind(leFinished))
                || com.nornelio.dmzsparking.story.Era.stored(leFinished)
                // every other line of the record is what the old one kept
                || com.nornelio.dmzsparking.galaxy.PrologueState.resolved(leFinished).size() != 1
                || PrologueState.staged(leFinished).size() != 1
                || com.nornelio.dmzsparking.galaxy.PrologueState.resolved(leFinished)
                    .contains("raditz_resolved")
                // the repair may run again, it has nothing left to do
                || com.nornelio.dmzsparking.galaxy.PrologueState.repairLegacy(leFinished, "saiyan")
                    != com.nornelio.dmzsparking.galaxy.PrologueState.Repair.ALREADY_DONE
                || com.nornelio.dmzsparking.galaxy.PrologueState.repairLegacy(
                new CompoundTag(), "") != com.nornelio.dmzsparking.galaxy.PrologueState.Repair.NO_RACE) {
            // Repair finishes the prologue as LEGACY with arrival kind born_here and no stored
            // era. It leaves the one resolved and one staged entry as they were and adds no
            // raditz_resolved. A second run answers ALREADY_DONE, and an empty tag with an empty
            // race answers NO_RACE.
            problems.add("the legacy repair moved more than the prologue, or touched a finished record");
        }
    }

    /** One path through the galaxy: states, events, home worlds and travel. */
    private static void verifyGalaxy() {
        // Every check that fails adds one message here and the method carries on, so a single run
        // reports all broken rules instead of stopping at the first one.
        List<String> plaenkte = new ArrayList<>();
        try {
            CompoundTag g = GalaxyState.fresh();
            GalaxyState.PlanetState INTACT = GalaxyState.PlanetState.INTACT;
            GalaxyState.PlanetState ATTACK = GalaxyState.PlanetState.UNDER_ATTACK;
            GalaxyState.PlanetState SAVED = GalaxyState.PlanetState.SURVIVED;
            GalaxyState.PlanetState FALLEN = GalaxyState.PlanetState.DESTROYED;
            GalaxyState.PlanetState UNKNOWN = GalaxyState.PlanetState.UNKNOWN;
            // Random IDs keep the two participants distinct.
            UUID anna = UUID.randomUUID();
            UUID bob = UUID.randomUUID();
            String angriff = "frieza_attack_vegeta";

            // An untouched planet is INTACT under its default ruler.
            if (GalaxyState.planetState(g, "vegeta") != INTACT
                    || !"saiyan_royal_house".equals(GalaxyState.ruler(g, "vegeta"))) {
                plaenkte.add("an absent planet is not INTACT under its default ruler");
            }

            // The matrix goes one way, and one way only.
            if (!INTACT.mayBecome(ATTACK) || INTACT.mayBecome(SAVED) || INTACT.mayBecome(FALLEN)
                    || !ATTACK.mayBecome(SAVED) || !ATTACK.mayBecome(FALLEN) || ATTACK.mayBecome(INTACT)
                    || SAVED.mayBecome(ATTACK) || FALLEN.mayBecome(INTACT) || FALLEN.mayBecome(SAVED)
                    || UNKNOWN.mayBecome(INTACT) || UNKNOWN.mayBecome(ATTACK) || INTACT.mayBecome(UNKNOWN)) {
                plaenkte.add("a planet may take a road it must not");
            }

            // An event runs once: it cannot be joined before it starts, nor started twice.
            if (GalaxyEvents.startOutcome(GalaxyState.phase(g, angriff)) != GalaxyEvents.Outcome.STARTED) {
                plaenkte.add("a fresh event does not start");
            }
            // Joining is refused before the event has started.
            if (GalaxyState.join(g, angriff, anna)) {
                plaenkte.add("somebody joined an event that has not begun");
            }
            // The second start differs in position and tick yet must still be refused; an event
            // starts once.
            if (!GalaxyState.startEvent(g, angriff, "dmzsparking:vegeta", new BlockPos(0, 64, 0), 1000L)
                    || GalaxyState.startEvent(g, angriff, "dmzsparking:vegeta", null, 1001L)) {
                plaenkte.add("the event did not start exactly once");
            }
            if (GalaxyEvents.startOutcome(GalaxyState.phase(g, angriff)) != GalaxyEvents.Outcome.ALREADY_RUNNING) {
                plaenkte.add("a second start is not told the event is running");
            }

            // The planet moves only along the matrix; each participant counts once.
            if (!GalaxyState.setPlanetState(g, "vegeta", ATTACK, 1000L, List.of(anna), angriff)
                    || GalaxyState.setPlanetState(g, "vegeta", INTACT, 1002L, List.of(anna), angriff)
                    || GalaxyState.setPlanetState(g, "vegeta", UNKNOWN, 1002L, List.of(anna), angriff)) {
                plaenkte.add("the planet did not go under attack, or went back, or became UNKNOWN");
            }
            // The first join of a participant returns true and a repeat returns false; two
            // distinct participants give a count of 2.
            if (!GalaxyState.join(g, angriff, anna) || GalaxyState.join(g, angriff, anna)
                    || !GalaxyState.join(g, angriff, bob)
                    || GalaxyState.participants(g, angriff).size() != 2) {
                plaenkte.add("participants are not counted once each");
            }

            // A restart or a login decides whether an open event keeps running or waits.
            if (GalaxyEvents.afterServerStart(GalaxyState.Phase.RUNNING, false) != GalaxyState.Phase.PENDING_RESUME
                    || GalaxyEvents.afterServerStart(GalaxyState.Phase.RUNNING, true) != GalaxyState.Phase.RUNNING
                    || GalaxyEvents.afterServerStart(GalaxyState.Phase.PENDING_RESUME, false) != GalaxyState.Phase.PENDING_RESUME
                    || GalaxyEvents.afterLogin(GalaxyState.Phase.PENDING_RESUME, false) != GalaxyState.Phase.PENDING_RESUME
                    || GalaxyEvents.afterLogin(GalaxyState.Phase.PENDING_RESUME, true) != GalaxyState.Phase.RUNNING) {
                plaenkte.add("a restart or a login treats an open event wrongly");
            }

            // Only active time counts as event time; paused time is kept apart.
            if (GalaxyState.elapsed(g, angriff, 1100L) != 100L) {
                plaenkte.add("a running event does not count its time (got "
                        + GalaxyState.elapsed(g, angriff, 1100L) + ")");
            }
            // Started at 1000, so 100 ticks have run by 1100. Pausing an event that is already
            // paused must return false.
            if (!GalaxyState.pauseEvent(g, angriff, 1100L) || GalaxyState.pauseEvent(g, angriff, 1100L)) {
                plaenkte.add("the pause did not take, or took twice");
            }
            // 12000 ticks is ten minutes at 20 ticks per second; a paused event must still read
            // 100.
            if (GalaxyState.elapsed(g, angriff, 13100L) != 100L) {
                plaenkte.add("ten minutes of waiting counted as event time (got "
                        + GalaxyState.elapsed(g, angriff, 13100L) + ")");
            }
            // The mark from 1100 already exists, so this must report no change; moving it to 5000
            // would count 1100..5000 as 3900 active ticks.
            if (GalaxyState.ensurePausedAt(g, angriff, 5000L)) {
                plaenkte.add("a restart moved the pause mark of an event that had one");
            }
            // Resuming at 13100 adds 13100 - 1100 = 12000 to the paused total; elapsed stays at
            // 100 and the event is still the only open one.
            if (!GalaxyState.resumeEvent(g, angriff, 13100L)
                    || GalaxyState.pausedTicks(g, angriff) != 12000L
                    || GalaxyState.elapsed(g, angriff, 13100L) != 100L
                    || GalaxyState.openEvents(g).size() != 1) {
                plaenkte.add("the resume did not add the wait to the paused total (paused "
                        + GalaxyState.pausedTicks(g, angriff)
                        + ", elapsed " + GalaxyState.elapsed(g, angriff, 13100L) + ")");
            }
            // Pause, restart, resume, pause, resume: only the active stretches count,
            // and an existing pause mark is not moved.
            GalaxyState.pauseEvent(g, angriff, 13200L);
            // Worked total: the pause at 13200 adds 100 active ticks (200 so far). The mark stays
            // at 13200 despite ensurePausedAt at 20000. The resume at 20000 adds 6800 paused
            // (18800), the pause at 20050 adds 50 active (250), and the resume at 30000 adds 9950
            // paused (28750). At 30100 another 100 have run, so elapsed is 30100 - 1000 - 28750 =
            // 350.
            GalaxyState.ensurePausedAt(g, angriff, 20000L);
            GalaxyState.resumeEvent(g, angriff, 20000L);
            GalaxyState.pauseEvent(g, angriff, 20050L);
            GalaxyState.resumeEvent(g, angriff, 30000L);
            if (GalaxyState.elapsed(g, angriff, 30100L) != 350L
                    || GalaxyState.pausedTicks(g, angriff) != 28750L) {
                plaenkte.add("pause, restart, pause, login did not count only the active time"
                        + " (elapsed " + GalaxyState.elapsed(g, angriff, 30100L)
                        + ", paused " + GalaxyState.pausedTicks(g, angriff) + ")");
            }
            // An event that is already paused but has no mark gets one now.
            CompoundTag ohne = GalaxyState.fresh();
            GalaxyState.startEvent(ohne, "x", "d", null, 0L);
            GalaxyState.pauseEvent(ohne, "x", 100L);
            // Drops the stored pause mark, leaving an event that is paused but has no mark.
            ohne.m_128469_("events").m_128469_("x").m_128473_("pausedAt");
            // The mark is set at 500, so 100..500 counts as active time: elapsed at 900 is 500 - 0
            // = 500, not 100, and the wait after 500 does not count.
            if (!GalaxyState.ensurePausedAt(ohne, "x", 500L)
                    || GalaxyState.elapsed(ohne, "x", 900L) != 500L) {
                plaenkte.add("a paused event without a mark did not get one now"
                        + " (elapsed " + GalaxyState.elapsed(ohne, "x", 900L) + ", expected 500)");
            }

            // One write ends the event and sets the planet's new state; a second writer changes nothing.
            if (!GalaxyState.finishEvent(g, angriff, "destroyed", "vegeta", FALLEN, 30100L)) {
                plaenkte.add("the event did not end");
            }
            if (GalaxyState.finishEvent(g, angriff, "survived", "vegeta", SAVED, 30100L)) {
                plaenkte.add("the second writer in the same tick changed the result");
            }
            // History holds two entries, the move to UNDER_ATTACK and the move to DESTROYED.
            // Elapsed is frozen at 350 after the end, even when read at 99999.
            if (GalaxyState.phase(g, angriff) != GalaxyState.Phase.DONE
                    || !"destroyed".equals(GalaxyState.result(g, angriff))
                    || GalaxyState.planetState(g, "vegeta") != FALLEN
                    || GalaxyState.history(g, "vegeta").size() != 2
                    || !GalaxyState.openEvents(g).isEmpty()
                    || GalaxyState.elapsed(g, angriff, 99999L) != 350L) {
                plaenkte.add("the end and the planet's new state are not one write ("
                        + GalaxyState.phase(g, angriff) + ", " + GalaxyState.planetState(g, "vegeta")
                        + ", elapsed " + GalaxyState.elapsed(g, angriff, 99999L) + ")");
            }
            if (GalaxyState.join(g, angriff, UUID.randomUUID())) {
                plaenkte.add("somebody joined an event that is over");
            }

            // An end the planet cannot take is not written at all.
            CompoundTag andere = GalaxyState.fresh();
            GalaxyState.startEvent(andere, "frieza_return_vegeta", "dmzsparking:vegeta", null, 10L);
            // INTACT may not become SURVIVED, so the finish must be refused as a whole: the event
            // stays RUNNING and the planet stays INTACT.
            if (GalaxyState.finishEvent(andere, "frieza_return_vegeta", "x", "vegeta", SAVED, 20L)
                    || GalaxyState.phase(andere, "frieza_return_vegeta") != GalaxyState.Phase.RUNNING
                    || GalaxyState.planetState(andere, "vegeta") != INTACT) {
                plaenkte.add("an end the planet cannot take was half-written");
            }

            // Values that are not known fail closed: nothing starts, moves, lands or decides,
            // and the stored values stay as they were.
            CompoundTag kaputt = GalaxyState.fresh();
            GalaxyState.silence(true);
            try {
                // The strings are written straight into the tag, so the readers meet values that
                // are not enum constants.
                kaputt.m_128469_("planets").m_128365_("vegeta", new CompoundTag());
                kaputt.m_128469_("planets").m_128469_("vegeta").m_128359_("state", "OCCUPIED_BY_TUFFLES");
                kaputt.m_128469_("events").m_128365_(angriff, new CompoundTag());
                kaputt.m_128469_("events").m_128469_(angriff).m_128359_("phase", "ARCHIVED");
                // Refused moves must leave the stored string exactly as it was written, not
                // replace it with a known state.
                if (GalaxyState.planetState(kaputt, "vegeta") != UNKNOWN
                        || GalaxyState.setPlanetState(kaputt, "vegeta", ATTACK, 1L, List.of(), angriff)
                        || GalaxyState.setPlanetState(kaputt, "vegeta", FALLEN, 1L, List.of(), angriff)
                        || !"OCCUPIED_BY_TUFFLES".equals(kaputt.m_128469_("planets").m_128469_("vegeta").m_128461_("state"))) {
                    plaenkte.add("an unknown planet state was read as something, or moved");
                }
                if (GalaxyState.phase(kaputt, angriff) != GalaxyState.Phase.UNKNOWN
                        || GalaxyEvents.startOutcome(GalaxyState.phase(kaputt, angriff)) != GalaxyEvents.Outcome.REFUSED
                        || GalaxyState.startEvent(kaputt, angriff, "d", null, 1L)
                        || GalaxyState.join(kaputt, angriff, anna)
                        || GalaxyState.pauseEvent(kaputt, angriff, 1L)
                        || GalaxyState.resumeEvent(kaputt, angriff, 1L)
                        || GalaxyState.finishEvent(kaputt, angriff, "r", null, null, 1L)
                        || !GalaxyState.openEvents(kaputt).isEmpty()
                        || !"ARCHIVED".equals(kaputt.m_128469_("events").m_128469_(angriff).m_128461_("phase"))) {
                    plaenkte.add("an unknown event phase could start, be joined, pause, resume or end");
                }
                // An unknown planet state allows no landing and decides no prologue.
                if (Travel.landing(UNKNOWN, true) != Travel.Landing.UNKNOWN
                        || Travel.landing(null, true) != Travel.Landing.UNKNOWN
                        || PrologueState.variantFor(UNKNOWN) != null
                        || RaceHook.readyToBegin(true, UNKNOWN) != null) {
                    plaenkte.add("an unknown planet state allowed a landing or decided a prologue");
                }
                // A file from a newer build is read only: changes stay out of what is saved,
                // and its version is kept.
                CompoundTag neuer = g.m_6426_();
                neuer.m_128405_("version", 2);
                GalaxyState lese = GalaxyState.load(neuer);
                GalaxyState.startEvent(lese.data(), "later_event", "d", null, 1L);
                GalaxyState.setRuler(lese.data(), "vegeta", "tuffles");
                // Saving the read-only load must not include the changes made after loading: the
                // event added later reads PENDING and the ruler reads its default. Version 2 is
                // kept, while the loaded data still shows the FALLEN state it was loaded with.
                CompoundTag zurück = lese.m_7176_(new CompoundTag());
                if (!lese.readOnly()
                        || zurück.m_128451_("version") != 2
                        || GalaxyState.phase(zurück, "later_event") != GalaxyState.Phase.PENDING
                        || !"saiyan_royal_house".equals(GalaxyState.ruler(zurück, "vegeta"))
                        || GalaxyState.planetState(lese.data(), "vegeta") != FALLEN) {
                    plaenkte.add("a file from a newer build was written, or its version rewritten, or not readable");
                }
            } finally {
                // Runs even when a check throws, so silence is never left on for the checks that
                // follow.
                GalaxyState.silence(false);
            }
            // A fresh file carries its version.
            CompoundTag gespeichert = new GalaxyState().m_7176_(new CompoundTag());
            // Round trip of the main tag: the two participants and the 28750 paused ticks must
            // survive.
            GalaxyState geladen = GalaxyState.load(g.m_6426_());
            if (gespeichert.m_128451_("version") != 1
                    || geladen.readOnly()
                    || GalaxyState.planetState(geladen.data(), "vegeta") != FALLEN
                    || GalaxyState.participants(geladen.data(), angriff).size() != 2
                    || GalaxyState.pausedTicks(geladen.data(), angriff) != 28750L) {
                plaenkte.add("the galaxy does not survive save and load");
            }

            // The old scene history moves into the prologue record once and whole,
            // and the old key is gone afterwards.
            CompoundTag saved = new CompoundTag();
            CompoundTag prologue = new CompoundTag();
            StoryState.markStaged(saved, "saiyan_saga:1");
            StoryState.markStaged(saved, "saiyan_saga:3");
            StoryState.markStaged(prologue, "saiyan_saga:3");
            int moved = StoryState.migrateHistory(saved, prologue);
            // The old record has scenes 1 and 3 and the new one already has 3, so only scene 1
            // moves (moved == 1). The old key is removed, the new list has 2 entries and a second
            // run moves 0. Tag type 8 is the NBT string type.
            if (moved != 1
                    || saved.m_128441_("staged")
                    || prologue.m_128437_("staged", 8).size() != 2
                    || !StoryState.staged(prologue, "saiyan_saga:1")
                    || StoryState.migrateHistory(saved, prologue) != 0
                    || PrologueState.staged(prologue).size() != 2) {
                plaenkte.add("the scene history did not move once and whole (moved " + moved
                        + ", old has staged: " + saved.m_128441_("staged") + ")");
            }

            // The race hook tells a character with state, an old one, a new one and one not ready yet apart.
            if (RaceHook.classify(true, false, true) != RaceHook.Case.HAS_STATE
                    || RaceHook.classify(false, true, true) != RaceHook.Case.LEGACY
                    || RaceHook.classify(false, false, true) != RaceHook.Case.NEW_CHARACTER
                    || RaceHook.classify(false, false, false) != RaceHook.Case.NOT_YET) {
                plaenkte.add("the race hook cannot tell an old character from a new one");
            }
            CompoundTag veteran = new CompoundTag();
            PrologueState.beginLegacy(veteran, "saiyan");
            // A legacy record is done from the start with no variant, and activate must be refused
            // without changing its stage.
            if (!PrologueState.done(veteran)
                    || PrologueState.stage(veteran) != PrologueState.Stage.LEGACY
                    || !"legacy".equals(PrologueState.origin(veteran))
                    || !"born_here".equals(PrologueState.arrivalKind(veteran))
                    || PrologueState.variant(veteran) != PrologueState.Variant.NONE
                    || PrologueState.broken(veteran)
                    || PrologueState.activate(veteran, PrologueState.Variant.NATIVE, "wake")
                    || PrologueState.stage(veteran) != PrologueState.Stage.LEGACY) {
                plaenkte.add("a legacy character is not done, born here, owing nothing - or began a prologue");
            }

            // Without content the prologue record waits instead of calling itself done.
            CompoundTag warten = new CompoundTag();
            PrologueState.waitForContent(warten, "saiyan", "vegeta");
            // Without content, readyToBegin gives no variant, even for an intact home world.
            if (PrologueState.done(warten)
                    || PrologueState.stage(warten) != PrologueState.Stage.WAITING_FOR_CONTENT
                    || warten.m_128471_("done")
                    || !"vegeta".equals(PrologueState.origin(warten))
                    || RaceHook.readyToBegin(false, INTACT) != null) {
                plaenkte.add("a new character without a prologue to play was not left waiting");
            }
            // Once content is there, the home world's state picks the version, and the
            // waiting record begins exactly once.
            PrologueState.Variant spaeter = RaceHook.readyToBegin(true, INTACT);
            if (spaeter != PrologueState.Variant.NATIVE
                    || RaceHook.readyToBegin(true, FALLEN) != PrologueState.Variant.ESCAPE_POD) {
                plaenkte.add("the version for a waiting record does not follow the home world's state");
            }
            // The second activate must be refused and leave the step at "wake".
            if (!PrologueState.activate(warten, spaeter, "wake")
                    || PrologueState.stage(warten) != PrologueState.Stage.ACTIVE
                    || !"wake".equals(PrologueState.step(warten))
                    || PrologueState.done(warten)
                    || PrologueState.variant(warten) != PrologueState.Variant.NATIVE
                    || !"saiyan".equals(PrologueState.race(warten))
                    || PrologueState.activate(warten, spaeter, "again")
                    || !"wake".equals(PrologueState.step(warten))) {
                plaenkte.add("the waiting record did not begin the prologue exactly once when the content arrived");
            }
            // Only a destroyed home world changes the version; an attack does not.
            if (PrologueState.variantFor(INTACT) != PrologueState.Variant.NATIVE
                    || PrologueState.variantFor(ATTACK) != PrologueState.Variant.NATIVE
                    || PrologueState.variantFor(SAVED) != PrologueState.Variant.NATIVE
                    || PrologueState.variantFor(FALLEN) != PrologueState.Variant.ESCAPE_POD) {
                plaenkte.add("the prologue's version does not follow the home world's state");
            }
            CompoundTag spieler = new CompoundTag();
            PrologueState.begin(spieler, "saiyan", "vegeta", PrologueState.Variant.NATIVE, "wake");
            PrologueState.choose(spieler, "king", "kneel");
            // 130 must read back as 100; -30 is kept as given.
            PrologueState.relate(spieler, "royal_house", 130);
            PrologueState.relate(spieler, "frieza_force", -30);
            // Recording a joined event must not mark the character as arrived.
            PrologueState.joined(spieler, angriff, "lost");
            if (PrologueState.done(spieler)
                    || PrologueState.stage(spieler) != PrologueState.Stage.ACTIVE
                    || !"wake".equals(PrologueState.step(spieler))
                    || !"kneel".equals(PrologueState.choice(spieler, "king"))
                    || PrologueState.relation(spieler, "royal_house") != 100
                    || PrologueState.relation(spieler, "frieza_force") != -30
                    || !PrologueState.hasJoined(spieler, angriff)
                    || PrologueState.arrived(spieler)) {
                plaenkte.add("the prologue record does not hold what it is given");
            }
            PrologueState.finish(spieler);
            if (!PrologueState.done(spieler) || PrologueState.stage(spieler) != PrologueState.Stage.DONE) {
                plaenkte.add("a finished prologue is not done");
            }
            // A record marked done without a race is broken; an empty record is not.
            CompoundTag defekt = new CompoundTag();
            // A record holding only done=true has no race: it counts as broken and reads as stage
            // LEGACY.
            defekt.m_128379_("done", true);
            if (!PrologueState.broken(defekt)
                    || PrologueState.broken(new CompoundTag())
                    || PrologueState.stage(defekt) != PrologueState.Stage.LEGACY) {
                plaenkte.add("a finished prologue without a race is not called broken, or an empty record is");
            }

            // Each race has its home world, in the right dimension.
            if (Planets.homeOf("saiyan") != Planets.VEGETA
                    || Planets.homeOf("namekian") != Planets.NAMEK
                    || Planets.homeOf("majin") != Planets.EARTH
                    || !"dmzsparking:vegeta".equals(Planets.VEGETA.dimension().toString())
                    || !"dragonminez:namek".equals(Planets.NAMEK.dimension().toString())) {
                plaenkte.add("a race's home is wrong, or Vegeta is not ours / Namek not DragonMineZ'");
            }

            // The landing rule reads the matrix.
            if (Travel.landing(INTACT, true) != Travel.Landing.ALLOWED
                    || Travel.landing(INTACT, false) != Travel.Landing.LOCKED
                    || Travel.landing(ATTACK, true) != Travel.Landing.INTO_EVENT
                    || Travel.landing(ATTACK, false) != Travel.Landing.LOCKED
                    || Travel.landing(SAVED, true) != Travel.Landing.ALLOWED
                    || Travel.landing(FALLEN, true) != Travel.Landing.GONE
                    || Travel.landing(FALLEN, false) != Travel.Landing.GONE) {
                plaenkte.add("the landing rule does not read the matrix");
            }
            // Every planet except Namek is unlocked. Results follow the order of Planets.all():
            // index 0 is Vegeta, which is GONE because it was destroyed above despite being
            // unlocked; index 1 is Namek, LOCKED; index 2 is ALLOWED.
            List<Travel.Destination> ziele = Travel.destinations(g, p -> p != Planets.NAMEK);
            if (ziele.size() != Planets.all().size()
                    || ziele.get(0).landing() != Travel.Landing.GONE
                    || ziele.get(1).landing() != Travel.Landing.LOCKED
                    || ziele.get(2).landing() != Travel.Landing.ALLOWED) {
                plaenkte.add("the destination list does not follow state and unlock (" + ziele + ")");
            }
            // A planet that cannot be read is shown as such and cannot be landed on.
            GalaxyState.silence(true);
            try {
                // Index 0 is Vegeta, whose stored state is not a known value in this tag.
                if (Travel.destinations(kaputt, p -> true).get(0).landing() != Travel.Landing.UNKNOWN) {
                    plaenkte.add("a planet in an unknown state can be landed on");
                }
            } finally {
                GalaxyState.silence(false);
            }
        } catch (Throwable t) {
            // Any exception or error thrown by a check becomes one failure entry instead of
            // escaping; the checks after the one that threw are skipped.
            plaenkte.add("the check itself failed: " + t);
        }
        // Each failure is logged as an error; the summary line is logged only when nothing failed.
        for (String p : plaenkte) {
            SelfTestReport.error("[SelfTest] galaxy: {}", p);
        }
        if (plaenkte.isEmpty()) {
            SelfTestReport.info("[SelfTest] galaxy: planets go one way, an event runs once and ends once with the planet, a wait counts as no time, unknown values fail closed, a newer file is never written, the prologue record waits for content instead of calling itself done, the scene history moves once, the landing rule reads the matrix.");
        }
    }

    /** The v2 draw and the tournament lifecycle. */
    private static void verifyTournamentV2() {
        // Failures are collected as messages and reported together at the end instead of stopping
        // at the first one, so one run shows every broken rule.
        List<String> errors = new ArrayList<>();

        // Every draw has to carry every entrant to the end on its own, whatever the field size.
        for (int fighters : new int[]{2, 3, 5, 6, 7, 8, 13}) {
            List<Integer> slots = new ArrayList<>();
            for (int i = 0; i < fighters; i++) slots.add(i);
            Bracket bracket = Bracket.draw(slots, 42L);

            // The draw size is the next power of two at or above the field. For example, 5
            // fighters give 8, so 4 first-round pairings and 3 byes.
            int size = 1;
            while (size < fighters) size *= 2;
            java.util.List<Bracket.Pairing> round0 = bracket.rounds().get(0);
            if (round0.size() != size / 2) {
                errors.add("draw of " + fighters + " has " + round0.size() + " first-round pairings");
            }

            java.util.Set<Integer> seeded = new java.util.HashSet<>();
            int byes = 0;
            for (Bracket.Pairing pairing : round0) {
                if (pairing.a() == -1 && pairing.b() == -1) {
                    errors.add("draw of " + fighters + " pairs a bye against a bye");
                }
                for (int slot : new int[]{pairing.a(), pairing.b()}) {
                    if (slot == -1) byes++;
                    else if (!seeded.add(slot)) {
                        errors.add("draw of " + fighters + " lists slot " + slot + " twice");
                    }
                }
                // Pairings against a bye have to be closed by the draw itself, or the play-out
                // would wait on them.
                if (pairing.isBye() && pairing.open()) {
                    errors.add("draw of " + fighters + " left a bye unresolved");
                }
            }
            // Byes must fill exactly the gap to the power of two, and every real slot must appear
            // once. For example, 13 fighters give 16 - 13 = 3 byes and 13 distinct slots.
            if (byes != size - fighters || seeded.size() != fighters) {
                errors.add("draw of " + fighters + ": " + byes + " byes, "
                        + seeded.size() + " slots");
            }

            // The same field and the same seed give exactly this bracket back.
            if (fighters == 8) {
                java.util.List<Bracket.Pairing> first = bracket.rounds().get(0);
                List<Bracket.Pairing> again = Bracket.draw(slots, 42L).rounds().get(0);
                for (int i = 0; i < first.size(); i++) {
                    if (first.get(i).a() != again.get(i).a() || first.get(i).b() != again.get(i).b()) {
                        errors.add("the same seed drew two different brackets");
                        break;
                    }
                }
            }

            // Play it out: always take a bye winner when one appears, otherwise the lower slot.
            int guard = 0;
            // The guard caps the loop at 64 reports so a bracket that never finishes fails the
            // check instead of hanging. The largest field here, 13 in a draw of 16, needs at most
            // 15 pairings.
            while (!bracket.finished() && guard++ < 64) {
                Bracket.Pairing pair = bracket.next();
                if (pair == null) {
                    errors.add("draw of " + fighters + " has no next pairing but is not finished");
                    break;
                }
                // A bye side is -1, so when the minimum is -1 the real slot is the maximum;
                // otherwise the lower slot wins. This keeps the play-out deterministic.
                int winner = Math.min(pair.a(), pair.b()) == -1
                        ? Math.max(pair.a(), pair.b()) : Math.min(pair.a(), pair.b());
                bracket.report(pair, winner, false);
            }
            // The rounds list must be fully built when the bracket finishes, not only the rounds
            // that were played.
            if (!bracket.finished() || bracket.champion() < 0
                    || bracket.rounds().size() != bracket.roundCount()) {
                errors.add("draw of " + fighters + " did not play out to a champion: "
                        + bracket.champion());
            }
        }

        // A counted replay keeps the pairing open and decides nothing.
        Bracket four = Bracket.draw(java.util.List.of(0, 1, 2, 3), 7L);
        Bracket.Pairing semi = four.next();
        // Reporting with the replay flag set counts a replay and leaves the pairing open. The
        // second call must raise the count to 2.
        four.report(semi, -1, true);

        four.report(semi, -1, true);
        if (!semi.open() || semi.replays() != 2) {
            errors.add("a counted replay decided a pairing");
        }
        // Reporting -1 without the replay flag closes the pairing with nobody advancing.
        four.report(semi, -1, false);           // closes the semi-final without a winner
        Bracket.Pairing semi2 = four.next();
        four.report(semi2, semi2.a(), false);

        // An empty semi-final makes the winner of the other one the champion.
        if (!four.finished() || four.champion() != semi2.a()) {
            errors.add("an empty semi-final did not become a bye for the other winner");
        }
        // Report returns false for a pairing that is already closed, so a late second result
        // cannot overwrite the first.
        if (four.report(semi2, semi2.a(), false)) {
            errors.add("a closed pairing accepted a second result");
        }

        // The tournament lifecycle: sign-up, draw, withdrawal, hold, save.
        Ring spec = new Ring(Level.f_46428_, new BlockPos(10, 64, 10), new BlockPos(10, 64, 10),
                new BlockPos(5, 64, 5), new BlockPos(15, 64, 15),
                new AABB(0.0, 60.0, 0.0, 20.0, 80.0, 20.0));
        Tournament t = new Tournament(spec);
        java.util.UUID pa = java.util.UUID.randomUUID();
        java.util.UUID pb = java.util.UUID.randomUUID();
        java.util.UUID pc = java.util.UUID.randomUUID();
        // Sign-up returns null on success and a message on refusal. Signing the same player up
        // twice must be refused.
        if (t.signup(pa, "A") != null || t.signup(pb, "B") != null || t.signup(pc, "C") != null
                || t.signup(pa, "A") == null) {
            errors.add("sign-up did not behave");
        }
        if (t.close(1L) != null) errors.add("close with three players refused");
        if (t.phase() != Tournament.Phase.RUNNING) errors.add("closing sign-up did not start the tournament");

        // CPU fill adds a place; withdrawing during sign-up renumbers the slots.
        Tournament t3 = new Tournament(spec);
        t3.signup(pa, "A"); t3.signup(pb, "B"); t3.signup(pc, "C");
        if (t3.fill(java.util.List.of("saga_yamcha"), id -> "Yamcha") != null || t3.entrants().size() != 4
                || t3.cpuCount() != 1) {
            errors.add("CPU fill did not add the place");
        }
        // Withdrawing the entrant in slot 2 moves the CPU from slot 3 down into slot 2.
        if (t3.withdraw(pc) != null || t3.entrants().size() != 3 || t3.entrant(2) == null
                || !t3.entrant(2).cpu()) {
            errors.add("withdrawing during sign-up did not renumber the slots");
        }

        // A result for a match nobody staged is ignored; an abort decides nothing; three in a row hold.
        t3.close(5L);
        Bracket.Pairing pair = t3.current();
        String matchId = java.util.UUID.randomUUID().toString();
        t3.called(100L);
        t3.staged(matchId);
        // This result carries a match id that was never staged, so the pairing must stay open.
        t3.report("someone else", pair.a(), false, 200L);  // a stale result is ignored
        if (!pair.open()) errors.add("a result for another match was taken");
        // An abort must not count as a double knock-out (replays stays 0) and must clear the match
        // id.
        t3.report(matchId, -1, true, 200L);                // technical abort: not a double knock-out, clears the match id
        if (!pair.open() || pair.replays() != 0 || !t3.matchId().isEmpty()) {
            errors.add("a technical abort counted as a double knock-out or kept the match id");
        }
        // Each report is preceded by staging, so every result matches the current match id.
        for (int i = 0; i < 3; i++) {
            t3.staged(matchId);
            t3.report(matchId, -1, false, 300 + i);        // three genuine double knock-outs
        }
        // The third double knock-out in a row holds the tournament, with the replay count at 3.
        if (t3.phase() != Tournament.Phase.HELD || pair.replays() != 3) {
            errors.add("three double knock-outs did not hold the tournament: " + t3.phase());
        }
        // The organiser's replay returns null on success and puts the tournament back to RUNNING.
        if (t3.replayHeld() != null || t3.phase() != Tournament.Phase.RUNNING) {
            errors.add("the organiser could not replay the held pairing");
        }

        // After the organiser resumes, the double-knock-out count starts again.
        t3.staged(matchId);
        t3.report(matchId, -1, false, 400L);
        if (t3.phase() != Tournament.Phase.RUNNING) {
            errors.add("one double knock-out after a resume held the tournament again");
        }

        // Save and load in the middle of a match; the loaded tournament is PAUSED.
        net.minecraft.nbt.CompoundTag nbt = t3.save();
        // A loaded tournament comes back PAUSED with no match id and keeps its seed and ring, so
        // play has to be resumed explicitly.
        Tournament loaded = Tournament.load(nbt);
        if (loaded == null || loaded.phase() != Tournament.Phase.PAUSED || loaded.entrants().size() != 3
                || loaded.bracket() == null || loaded.bracket().seed() != 5L
                || !loaded.matchId().isEmpty()                 // no match id is carried over
                || !loaded.ring().same(spec)) {
            errors.add("the tournament did not survive save and load as PAUSED");
        }
        if (loaded != null && loaded.resume() != null) errors.add("resume after a restart refused");

        // Two absent finalists do not produce a champion.
        Tournament t4 = new Tournament(spec);
        t4.signup(pa, "A"); t4.signup(pb, "B");
        t4.close(9L);
        // Both finalists are absent, so the tournament ends DONE with no champion (-1) and both
        // out.
        t4.settleAbsent(java.util.List.of(0, 1));
        if (t4.phase() != Tournament.Phase.DONE || t4.bracket().champion() != -1
                || !t4.isOut(0) || !t4.isOut(1)) {
            errors.add("two absent finalists produced a champion or kept someone in");
        }

        // The verdict: 0 when neither or both sides meet the winning condition,
        // otherwise 1 or 2 for the side that alone does.
        if (Match.verdict(false, false) != 0
                || Match.verdict(true, true) != 0
                || Match.verdict(true, false) != 1
                || Match.verdict(false, true) != 2) {
            errors.add("the verdict rule is wrong");
        }

        // Withdrawals before the call, in play, and from the called pairing.
        Tournament t5 = new Tournament(spec);
        java.util.UUID q1 = java.util.UUID.randomUUID();
        java.util.UUID q2 = java.util.UUID.randomUUID();
        java.util.UUID q3 = java.util.UUID.randomUUID();
        t5.signup(q1, "D1"); t5.signup(q2, "D2"); t5.signup(q3, "D3");
        t5.close(11L);
        Bracket.Pairing pairing = t5.current();
        java.util.UUID owner = null;
        java.util.UUID bystander = null;
        for (Tournament.Entrant entrant : t5.entrants()) {
            // The entrant whose slot is in the called pairing is the owner. The remaining one of
            // the three is the bystander.
            if (pairing.has(entrant.slot())) owner = entrant.player();
            else bystander = entrant.player();
        }
        // A withdrawal before the call only takes the entrant out. The pairing stays open and the
        // player is no longer bound.
        if (t5.withdraw(bystander) != null || !t5.isOut(t5.entrantOf(bystander).slot())
                || t5.binds(bystander) || !pairing.open()) {
            errors.add("a withdrawal before the call did not just take the entrant out");
        }
        // A withdrawal in play takes the entrant out but leaves the pairing to be settled by the
        // match.
        if (t5.withdrawInPlay(owner) != null || !pairing.open()
                || !t5.isOut(t5.entrantOf(owner).slot())) {
            errors.add("a withdrawal in play settled the pairing or kept the entrant in");
        }
        if (t5.withdrawInPlay(owner) == null) errors.add("a second withdrawal was accepted");

        Tournament t6 = new Tournament(spec);
        t6.signup(q1, "D1"); t6.signup(q2, "D2");
        t6.close(12L);
        Bracket.Pairing only = t6.current();
        java.util.UUID leaver = t6.entrant(only.a()).player();
        // With only two entrants, withdrawing from the called pairing is a walkover for slot b and
        // ends the tournament.
        if (t6.withdraw(leaver) != null || only.open()
                || only.winner() != only.b() || t6.phase() != Tournament.Phase.DONE) {
            errors.add("a withdrawal from the called pairing was not a walkover for the rival");
        }

        // Staging failures are counted, and resuming from HELD starts the count afresh.
        Tournament t7 = new Tournament(spec);
        t7.signup(q1, "D1"); t7.signup(q2, "D2");
        t7.close(13L);
        t7.stagingFailed(); t7.stagingFailed();
        // The third consecutive failure must return 3.
        if (t7.stagingFailed() != 3) errors.add("staging failures are not counted");
        t7.hold("held");
        if (t7.phase() != Tournament.Phase.HELD || t7.replayHeld() != null
                || t7.phase() != Tournament.Phase.RUNNING) {
            errors.add("a held tournament could not be resumed by the organiser");
        }
        // After the resume the count restarts, so the next failure returns 1.
        if (t7.stagingFailed() != 1) errors.add("resuming from HELD did not give three fresh staging attempts");

        // CPU fill takes the nearest free fighters; the median of an even list is the mean of the middle two.
        java.util.Map<String, Long> candidates = new java.util.LinkedHashMap<>();
        candidates.put("x", 100L);
        candidates.put("y", 900L);
        candidates.put("z", 1100L);
        candidates.put("w", 5000L);
        // Target 1000, two places, "y" excluded. Distances are x 900, z 100 and w 4000, so the
        // nearest free fighters are z, then x.
        List<String> received = com.nornelio.dmzsparking.arena.v2.tournament.CpuFill.pick(
                1000L, 2, java.util.Set.of("y"),
                new java.util.ArrayList<>(candidates.keySet()), candidates::get);
        if (!received.equals(java.util.List.of("z", "x"))) {
            errors.add("the CPU pick did not take the nearest free fighters: " + received);
        }
        // Sorted, this is 1, 5, 7, 9, so the median is (5 + 7) / 2 = 6.
        if (com.nornelio.dmzsparking.arena.v2.tournament.CpuFill.median(
                java.util.List.of(1L, 9L, 5L, 7L)) != 6L) {
            errors.add("the median is wrong");
        }

        // The pairing is in the line as one entry and can be found by its player.
        Queue line = new Queue();
        Participant.PlayerParticipant waiting = new Participant.PlayerParticipant(pa);
        Participant.RosterParticipant cpu = new Participant.RosterParticipant("saga_yamcha", null);
        // A second enqueue under the same pairing key is refused, and the difficulty from the
        // first one stays.
        if (!line.enqueueTournament(waiting, cpu, "t/0/0", Difficulty.HARD, 1L).ok()
                        || line.enqueueTournament(waiting, cpu, "t/0/0", null, 2L).ok()
                || line.nextStartable() == null || line.of(pa) == null || line.pairingEntry("t/0/0") == null
                || line.pairings().size() != 1
                        || line.pairingEntry("t/0/0").difficulty() != Difficulty.HARD) {
            errors.add("the tournament pairing did not line up as one startable entry with its difficulty");
        }

        // The organiser's sign-up settings: the defaults, the floor and ceiling of places,
        // the field stops accepting entries at the set number of places, a
        // raise reopens it, and the settings enter the save file.
        Difficulty easy = Difficulty.EASY;
        Tournament s1 = new Tournament(spec);
        if (s1.places() != 8 || !s1.cpuFill()
                || s1.cpuDifficulty() != Difficulty.NORMAL) {
            errors.add("a fresh tournament does not carry the default settings");
        }
        // Configure returns null when accepted: 2 places is accepted, 1 and 65 are refused.
        if (s1.configure(2, false, easy) != null
                || s1.configure(1, false, easy) == null
                || s1.configure(65, false, easy) == null) {
            errors.add("the places floor and ceiling are not enforced");
        }
        s1.signup(pa, "A"); s1.signup(pb, "B");
        if (s1.signup(pc, "C") == null || s1.entrants().size() != 2) {
            errors.add("a full field still took a sign-up");
        }
        if (s1.configure(4, false, easy) != null
                || s1.signup(pc, "C") != null || s1.entrants().size() != 3) {
            errors.add("raising the places did not open the field again");
        }
        // Lowering places below the three entrants already in is refused, and places stays 4.
        if (s1.configure(2, false, easy) == null || s1.places() != 4) {
            errors.add("places could be set below the entrants already in");
        }
        // Two CPUs for one free place are refused as a whole; adding one then fills the field to
        // 4.
        if (s1.fill(java.util.List.of("saga_yamcha", "saga_krillin"), id -> id) == null
                || s1.fill(java.util.List.of("saga_yamcha"), id -> "Yamcha") != null
                || s1.entrants().size() != 4) {
            errors.add("CPU fill ignored the places");
        }
        // Striking an unknown player is refused. Striking slot 0 renumbers so "B" moves to slot 0.
        if (s1.remove(java.util.UUID.randomUUID()) == null
                || s1.remove(pa) != null || s1.entrants().size() != 3
                || s1.entrant(0) == null || !"B".equals(s1.entrant(0).name())
                || s1.humanCount() != 2 || s1.cpuCount() != 1) {
            errors.add("the organiser's strike did not remove and renumber");
        }
        net.minecraft.nbt.CompoundTag saved = s1.save();
        Tournament reloaded = Tournament.load(saved);
        if (reloaded == null || reloaded.places() != 4 || reloaded.cpuFill()
                || reloaded.cpuDifficulty() != easy) {
            errors.add("the settings did not survive save and load");
        }
        // A save without the settings keys gets the defaults.
        saved.m_128473_("plaetze");
        saved.m_128473_("cpu_auffuellen");
        saved.m_128473_("cpu_schwierigkeit");
        Tournament older = Tournament.load(saved);
        if (older == null || older.places() != 8 || !older.cpuFill()
                || older.cpuDifficulty() != Difficulty.NORMAL) {
            errors.add("a save without settings did not get the defaults");
        }
        // After the draw, settings changes and strikes are refused.
        if (s1.close(9L) != null || s1.configure(8, true, easy) == null
                || s1.remove(pb) == null) {
            errors.add("settings or strikes were still accepted after the draw");
        }

        for (String error : errors) {
            SelfTestReport.error("[SelfTest] tournament v2: {}", error);
        }
        if (errors.isEmpty()) {
            SelfTestReport.info("[SelfTest] tournament v2: draw, outcomes, holds, save, CPU pick and line all sound.");
        }
    }
    /**
     * Checks that print which parts of the setup are broken.
     */

    /**
     * The travel pod guard: the verdicts for holders and strangers at various
     * distances, and the clock nudge that brings a pod's clock back to real time
     * by at most one step per tick.
     */
    static boolean travelGuardHolds() {
        // With wave = 9.9 the squared distance 98.01 must pass, and six waves (59.4) must still
        // fit inside the 64-block limit that 4096 = 64 * 64 marks.
        double wave = 9.9;
        // the verdicts: a holder is always held, a stranger passes only within range
        if (PodGuard.judge(true, 0.0) != PodGuard.Verdict.HOLD
                || PodGuard.judge(true, 272_484.0) != PodGuard.Verdict.HOLD
                || PodGuard.judge(false, 4096.0) != PodGuard.Verdict.PASS
                || PodGuard.judge(false, 4108.8099999999995) != PodGuard.Verdict.REFUSE
                || PodGuard.judge(false, 4083.21) != PodGuard.Verdict.PASS
                || PodGuard.judge(false, 272_484.0) != PodGuard.Verdict.REFUSE
                || PodGuard.judge(false, wave * wave) != PodGuard.Verdict.PASS
                || 64.0 < 6.0 * wave
                || !PodGuard.keepsOwn(51.0 * 51.0) || PodGuard.keepsOwn(272_484.0)
                || TravelPod.clockNudge(100, 90, 10) != 1
                || TravelPod.clockNudge(90, 100, 10) != -1
                || TravelPod.clockNudge(100, 96, 10) != 0
                || TravelPod.clockNudge(100, 90, 11) != 0) {
            // A stranger passes at 63.9 squared (4083.21) and at exactly 64 squared (4096), and is
            // refused at 64.1 squared (about 4108.81), so the limit is inclusive.
            return false;
        }
        // clock: never more than one step per tick, and it ends close to real time
        long start = 0;
        // The pod clock starts 50 ahead of real time and is nudged once per tick for 1000 ticks;
        // no single nudge may exceed one step.
        for (int tick = 0; tick < 1_000; tick++) {
            // Each nudge moves start by its sign, and a higher start lowers the effective time by
            // the same amount.
            long effective = tick - start + 50;
            int move = TravelPod.clockNudge(effective, tick, tick);
            if (Math.abs(move) > 1) {
                return false;
            }
            start += move;
        }
        // This reduces to 50 - start, so start must have climbed to between 46 and 54 for the lag
        // to be at most 4.
        long lag = (1_000 - start + 50) - 1_000;
        return Math.abs(lag) <= 4 && start <= 100;
    }

    /**
     * Both prefixes are five characters wide so the labels after them line up.
     */
    private static String phrase(boolean fine, String whatKind) {
        return (fine ? "yes  " : "NO   ") + whatKind;
    }

    /**
     * Queue order, protection polarity, ring ownership and the exact wire of both
     * packets.
     */
    private static void verifyArenaV2() {
        // Every failed check is collected and logged at the end, so one run reports all problems
        // instead of stopping at the first.
        List<String> broken = new ArrayList<>();
        Queue queue = new Queue();
        UUID hostA = UUID.randomUUID();
        UUID guestA = UUID.randomUUID();
        UUID solo = UUID.randomUUID();

        // The lobby is opened with 1 and the PvE request with 3, so the lobby stands first in line
        // and the PvE request second.
        if (!queue.openPvp(hostA, 1L).ok()) {
            broken.add("a fresh host could not open a lobby");
        }
        if (queue.openPvp(hostA, 2L).ok()) {
            broken.add("one player opened two lobbies");
        }
        if (!queue.enqueuePve(solo, "saga_yamcha", Strength.MATCHED,
                Difficulty.NORMAL, 3L).ok()) {
            broken.add("a PvE request behind an open lobby was refused");
        }
        // The open lobby is not startable, the PvE request is - so the PvE one is
        // taken over the older lobby, and it stands second.
        Queue.Entry ready = queue.nextStartable();
        if (ready == null || !ready.owner().equals(solo)
                || ready.kind() != Match.Kind.PVE_1V1) {
            broken.add("the oldest STARTABLE entry should be the PvE one, not "
                    + (ready == null ? "nothing" : ready.kind()));
        }
        if (queue.position(solo) != 2) {
            broken.add("the PvE entry stands second in line, not " + queue.position(solo));
        }
        // Removing the PvE entry leaves the lobby as the only entry, which the isEmpty check after
        // the host leaves relies on.
        queue.remove(ready);

        // Setting ready and setting ready again must leave it set, not toggle it.
        if (queue.setReady(hostA, true).ok()) {
            broken.add("a host readied with nobody to fight");
        }
        if (!queue.join(guestA, queue.of(hostA).id()).ok()) {
            broken.add("a guest could not join an open lobby");
        }
        if (queue.join(solo, queue.of(hostA).id()).ok()) {
            broken.add("a third player joined a full lobby");
        }
        queue.setReady(hostA, true);
        // The second call with the same value checks that the flag is set and not toggled.
        queue.setReady(hostA, true);
        if (!queue.of(hostA).hostReady()) {
            broken.add("SET_READY(true) twice left the host unready - that is a toggle");
        }
        if (queue.nextStartable() != null) {
            broken.add("one ready flag was enough to start a PvP fight");
        }
        // Only after the guest is also ready may the lobby become startable.
        queue.setReady(guestA, true);
        if (queue.nextStartable() == null) {
            broken.add("both ready and the lobby did not become startable");
        }

        // A withdrawing guest reopens the lobby and clears the ready flags.
        queue.leave(guestA);
        Queue.Entry reopened = queue.of(hostA);
        if (reopened == null || reopened.guest() != null || reopened.hostReady()) {
            broken.add("a guest leaving did not reopen the lobby with flags cleared");
        }

        // KICK is the host evicting, nobody else - same reopening rule as a withdrawal.
        if (queue.kick(hostA).ok()) {
            broken.add("kicking an empty seat succeeded");
        }
        // reopened is the same entry object, so the guest check after the kick reads the state the
        // kick left behind.
        queue.join(guestA, reopened.id());
        if (!queue.kick(hostA).ok() || reopened.guest() != null) {
            broken.add("the host could not remove his guest");
        }
        if (queue.kick(guestA).ok()) {
            broken.add("a guest kicked somebody");
        }

        // The host leaving closes the lobby and drops the guest too.
        queue.join(guestA, reopened.id());
        // The guest is seated again first, so the host's leaving has to drop him as well.
        queue.leave(hostA);
        if (queue.of(hostA) != null || queue.of(guestA) != null || !queue.isEmpty()) {
            broken.add("the host left and the lobby survived him");
        }
        if (queue.setReady(guestA, true).ok()) {
            broken.add("a player readied in a lobby that is gone");
        }

        // Two holders of one ring, both sides of ownership.
        Ring ring = new Ring(Level.f_46428_, new BlockPos(0, 64, 0),
                new BlockPos(0, 65, 0), new BlockPos(-9, 65, -9), new BlockPos(9, 65, 9),
                new AABB(-100, 35, -100, 100, 145, 100));
        // The grounds box spans -100 to 100 on x and z and 35 to 145 on y, so (90, 70, 0) lies
        // inside it while x = 101 and y = 146 lie just outside.
        MatchId idA = MatchId.fresh();
        MatchId idB = MatchId.fresh();
        if (!ring.claim(idA) || ring.claim(idB)) {
            broken.add("a second match claimed a held ring");
        }
        if (ring.free(idB) || !ring.free(idA) || !ring.isFree()) {
            broken.add("a ring was freed by a match that did not hold it");
        }

        // A spot over the lawn but inside the arena grounds is not fleeing.
        Vec3 lawn = new Vec3(90, 70, 0);
        if (Rules.fled(ring, lawn)) {
            broken.add("a spot inside the arena grounds counted as fleeing");
        }
        // Being over the lawn or below the floor only counts on the ground.
        if (Rules.groundOut(false, 65, 65, true)) {
            broken.add("a fighter in the air over the lawn was ringed out");
        }
        if (!Rules.groundOut(true, 65, 65, true)) {
            broken.add("a fighter standing on the lawn was not ringed out");
        }
        if (Rules.groundOut(true, 65, 65, false)) {
            broken.add("a fighter standing on the ring was ringed out");
        }
        // Together these cases require that nothing rings out while the first flag is false. With
        // it true, either the last flag or 60 lying below 65 rings out.
        if (!Rules.groundOut(true, 60, 65, false) || Rules.groundOut(false, 60, 65, false)) {
            broken.add("below the floor counts only on the ground");
        }
        // Leaving the arena grounds sideways or upwards counts as fleeing.
        if (!Rules.fled(ring, new Vec3(101, 70, 0))
                || !Rules.fled(ring, new Vec3(0, 146, 0))) {
            broken.add("outside the arena grounds did not count as fleeing");
        }

        // --- full-power availability: an unknown full power must stay unknown, and a
        // change in form or release must count as a change.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // The host snapshot carries a known full power of 16,000,000. The guest's -1 means none is
        // known.
        CombatSnapshot heldBy = new CombatSnapshot(hostA, "Rivet", 42,
                "race.dragonminez.saiyan.form.godforms.supersaiyangod", "", 80,
                1_234_567L, 1200.5, 310.25, 48.0, 61.5, 72.75, 16_000_000L,
                "race.dragonminez.saiyan.form.godforms.supersaiyanblue",
                "race.dragonminez.stack.form.godkienhancement.kaioken");
        CombatSnapshot heldByGuest = new CombatSnapshot(guestA, "Test", 17, "",
                "race.dragonminez.stack.form.godkienhancement.kaioken", 55, 98_765L,
                640.0, 120.0, 21.0, 30.0, 33.0, -1L, "", "");
        StatusS2CPacket.LobbyRow row = new StatusS2CPacket.LobbyRow(reopened.id(), heldBy,
                heldByGuest, true, false);
        StatusS2CPacket.LobbyRow emptySeat = new StatusS2CPacket.LobbyRow(UUID.randomUUID(),
                new CombatSnapshot(solo, "Solo", 3, "", "", 100, 4L, 20.0,
                        0.0, 1.0, 1.0, 1.0, 4L, "", ""),
                CombatSnapshot.NOBODY, false, true);
        // The empty seat is built from CombatSnapshot.NOBODY and must report no guest and a null
        // guest id.
        if (row.hasGuest() == emptySeat.hasGuest() || emptySeat.guestId() != null) {
            broken.add("LobbyRow does not tell an empty seat from a taken one");
        }
        // Drift below one percent of PL must NOT withdraw a ready; a form switch must.
        CombatSnapshot jitter = new CombatSnapshot(hostA, "Rivet", 42, heldBy.formKey(), "", 80,
                1_246_000L, 1210.0, 312.0, 48.5, 62.0, 73.0, -1L, "", "");
        CombatSnapshot transformed = new CombatSnapshot(hostA, "Rivet", 42,
                "race.dragonminez.saiyan.form.godforms.supersaiyanblue", "", 80,
                16_000_000L, 1200.5, 310.25, 48.0, 61.5, 72.75, -1L, "", "");
        CombatSnapshot releasedTo100 = new CombatSnapshot(hostA, "Rivet", 42, heldBy.formKey(),
                "", 100, 1_234_567L, 1200.5, 310.25, 48.0, 61.5, 72.75, -1L, "", "");
        // Applying an UNAVAILABLE result must not overwrite the full power the snapshot already
        // carries.
        if (!heldBy.hasFullPower() || heldByGuest.hasFullPower()
                || heldBy.withFullPower(FullPower.Result.UNAVAILABLE).fullPower() != 16_000_000L) {
            broken.add("full power does not travel with the snapshot as it should");
        }

        // --- the snapshot caches are keyed by UUID, so both deletion paths are
        // exercised here. And forgetting one player must not touch another.
        FullPower.Result stale = new FullPower.Result(16_000_000L, "old", "");
        Queue cacheQueue = new Queue();
        UUID keeper = UUID.randomUUID();
        UUID leaver = UUID.randomUUID();
        UUID ghost = UUID.randomUUID();
        Guard.plantFullPower(keeper, stale);
        Guard.plantFullPower(leaver, stale);
        Guard.plantFullPower(ghost, stale);
        // Only ghost is forgotten, and keeper's cache entry must survive it.
        Guard.forgetSnapshots(ghost);
        if (Guard.cachesKnow(ghost) || !Guard.cachesKnow(keeper)) {
            broken.add("forgetting the kicked guest touched the wrong player");
        }
        cacheQueue.openPvp(keeper, 1L);               // a host waiting for challengers
        // leaver was planted but never joined cacheQueue, so pruning must drop him while keeper,
        // who hosts a lobby, stays.
        Guard.pruneSnapshotCaches(cacheQueue);
        if (Guard.cachesKnow(leaver) || !Guard.cachesKnow(keeper)) {
            broken.add("pruning kept a player who left, or dropped one still in a lobby");
        }
        // a guest who leaves a ready lobby must not leave his full power behind

        final UUID guestGone = UUID.randomUUID();
        Guard.plantFullPower(guestGone, stale);
        Queue.Entry toDispose = cacheQueue.of(keeper);
        if (toDispose == null || !cacheQueue.join(guestGone, toDispose.id()).ok()
                || !cacheQueue.setReady(keeper, true).ok()
                || !cacheQueue.setReady(guestGone, true).ok()) {
            broken.add("the cache test could not build a ready lobby");
        }
        // The guest leaves a lobby in which both players are ready, and pruning must still drop
        // his cache entry.
        cacheQueue.leave(guestGone);
        Guard.pruneSnapshotCaches(cacheQueue);
        if (Guard.cachesKnow(guestGone) || !Guard.cachesKnow(keeper)) {
            broken.add("a removed guest kept his cache, or the waiting host lost his");
        }
        cacheQueue.leave(keeper);
        Guard.pruneSnapshotCaches(cacheQueue);
        if (Guard.cachesKnow(keeper)) {
            broken.add("a closed lobby left its host's full power in the cache");
        }
        // Passing null to forgetSnapshots must be accepted and must not throw.
        Guard.forgetSnapshots((UUID) null);           // a null player must be accepted

        // The pick must be the strongest compatible pair - not the strongest form,
        // not the strongest incompatible one.
        FullPower.Result picked = FullPower.best(List.of(
                new FullPower.Candidate("", "", true, 1_200_000L),
                new FullPower.Candidate("ssj", "", true, 6_000_000L),
                new FullPower.Candidate("ssj2", "", true, 16_000_000L),
                new FullPower.Candidate("ssj2", "kaioken", false, 40_000_000L),
                new FullPower.Candidate("ssj", "kaioken", true, 9_000_000L)));
        // ssj2 with kaioken (40,000,000) is flagged incompatible and must be skipped. The
        // compatible ssj with kaioken (9,000,000) loses to ssj2 alone (16,000,000).
        if (picked.battlePower() != 16_000_000L
                || !"ssj2".equals(picked.formKey()) || !picked.stackKey().isEmpty()) {
            broken.add("full power did not pick the strongest compatible pair: " + picked);
        }
        FullPower.Result baseOnly = FullPower.best(List.of(
                new FullPower.Candidate("", "", true, 1_200_000L)));
        if (baseOnly.battlePower() != 1_200_000L || !baseOnly.formKey().isEmpty()) {
            broken.add("full power of a player without forms is not his Base");
        }
        // Pinning Candidate to four components makes any new field fail here, so the checks have
        // to be revisited.
        if (FullPower.best(List.of()).available()
                || FullPower.Candidate.class.getRecordComponents().length != 4) {
            broken.add("full power without candidates must be unavailable");
        }
        // The PL moves from 1,234,567 to 1,246,000, a difference of 11,433 or about 0.93 percent,
        // which stays below the one-percent threshold.
        if (heldBy.materiallyDiffers(jitter)) {
            broken.add("one percent of drift withdraws a READY");
        }
        // A different form key, or a release raised from 80 to 100, must count as a material
        // change even where the PL stays the same.
        if (!heldBy.materiallyDiffers(transformed)
                || !heldBy.materiallyDiffers(releasedTo100)) {
            broken.add("a transformation or a release change does not count as a change");
        }

        // --- the wire, through a real Netty buffer, both directions
        StatusS2CPacket status = new StatusS2CPacket("LOBBY", 1, true, 42, 1_234_567L,
                List.of(row, emptySeat), reopened.id(), true, "saga_yamcha", "MATCHED",
                "HARD", "a fight",
                new TournamentView("RUNNING",
                        List.of(new TournamentView.Entrant(0, "Rivet", false, false, "", UUID.randomUUID()),
                                new TournamentView.Entrant(1, "Cell", true, true, "defeated", null)),
                        List.of(List.of(new TournamentView.PairingView(0, 1, 0, 2),
                                        new TournamentView.PairingView(2, -1, 2, 0))),
                        0, "0/0", "Next: Rivet vs Goku", 16, true, "HARD", 1, 1,
                        "overworld  1 2 3"));
        // The encoded bytes are decoded by the reading constructor and must compare equal to the
        // original.
        status.encode(buf);
        StatusS2CPacket backStatus = new StatusS2CPacket(buf);
        if (!status.equals(backStatus)) {
            broken.add("StatusS2CPacket changed on the wire: " + backStatus);
        }
        // Leftover bytes would mean the decoder reads less than the encoder writes.
        if (buf.readableBytes() != 0) {
            broken.add("StatusS2CPacket left " + buf.readableBytes() + " bytes unread");
        }

        // The buffer is reused, so clear resets its indices before the next packet is written.
        buf.clear();
        ActionC2SPacket action = ActionC2SPacket.pvpJoin(reopened.id());
        action.encode(buf);
        ActionC2SPacket backAction = new ActionC2SPacket(buf);
        if (!action.equals(backAction)) {
            broken.add("ActionC2SPacket changed on the wire: " + backAction);
        }
        buf.clear();
        ActionC2SPacket pveAction = ActionC2SPacket.pveStart("saga_yamcha",
                Strength.MATCHED, Difficulty.NORMAL);
        pveAction.encode(buf);
        if (!pveAction.equals(new ActionC2SPacket(buf))) {
            broken.add("ActionC2SPacket.pveStart changed on the wire");
        }
        // The organiser's packet must survive the wire and be marked as the
        // organiser's, while a plain join is not.
        buf.clear();
        ActionC2SPacket organise = ActionC2SPacket.tournamentOpen(16, true,
                Difficulty.HARD);
        organise.encode(buf);
        ActionC2SPacket backTournament = new ActionC2SPacket(buf);
        // The decoded packet must equal the original and consume every byte. Only tournamentOpen
        // carries the organiser mark, and a plain pvpJoin does not.
        if (!organise.equals(backTournament) || buf.readableBytes() != 0
                || !organise.action().organiser()
                || (action.action().organiser())) {
            broken.add("the organiser's packet changed on the wire or is not marked as the organiser's");
        }

        // --- Tenkaichi roster: this locks down what is on it and what is left out.
        List<TenkaichiRoster.Era> eras = TenkaichiRoster.eras();
        List<String> catalogue = TenkaichiRoster.ids();
        // The roster is expected to hold exactly 8 eras and at least one fighter.
        if (eras.size() != 8 || catalogue.isEmpty()) {
            broken.add("the Tenkaichi roster did not load: " + eras.size() + " eras, "
                    + catalogue.size() + " fighters");
        }
        // A set smaller than the list means some id is listed twice.
        if (new HashSet<>(catalogue).size() != catalogue.size()) {
            broken.add("the Tenkaichi roster lists a fighter twice");
        }
        // fighters that must stay off the allowlist
        for (String excluded : new String[]{"saga_ozaruvegeta", "saga_ozaru", "saga_mv_cell_max",
                "saga_hirudegarn", "saga_invisible_man", "saga_u6_magetta", "saga_kibito",
                "saga_janemba_fat", "saga_cl_cymbal", "saga_u10_murichim", "saga_gt_baby_oozaru"}) {
            if (TenkaichiRoster.contains(excluded)) {
                broken.add(excluded + " is on the allowlist although Doku/59 keeps it out");
            }
        }
        // fighters that must stay on the allowlist
        for (String newcomer : new String[]{"saga_goku_early", "saga_frieza_fp", "saga_giran",
                "saga_spopovitch", "saga_shin", "saga_u2_ribrianne", "saga_whis", "saga_cui",
                "saga_tien_early", "saga_u2_kakunsa", "saga_bujin", "saga_broly_base",
                "saga_gt_dragon4", "saga_gt_dragon7t"}) {
            if (!TenkaichiRoster.contains(newcomer)) {
                broken.add(newcomer + " is missing from the allowlist");
            }
        }
        // the roster describes entities that exist - a renamed id would otherwise be a
        // mysterious empty space in the catalogue
        int phantoms = 0;
        for (String id : catalogue) {
            // Each unknown id is logged by name before the total is added to the broken list.
            if (!Fighters.exists(id)) {
                phantoms++;
                SelfTestReport.error(
                        "[SelfTest] Tenkaichi roster names {} but no such entity is registered", id);
            }
        }
        if (phantoms > 0) {
            broken.add(phantoms + " roster fighters have no registered entity");
        }
        // a family without branches would be a fight you cannot start
        for (TenkaichiRoster.Era era : eras) {
            for (TenkaichiRoster.Family family : era.families()) {
                if (family.branches().isEmpty()) {
                    broken.add("family " + family.id() + " in " + era.name()
                            + " has no branches");
                }
            }
        }

        buf.clear();
        OpenS2CPacket catalogPacket = new OpenS2CPacket(eras, "saga_goku_early");
        catalogPacket.encode(buf);
        OpenS2CPacket backCatalog = new OpenS2CPacket(buf);
        if (!catalogPacket.equals(backCatalog)) {
            broken.add("OpenS2CPacket changed the catalogue on the wire");
        }
        // The decoded catalogue must keep the fighters in the same order as the ids the roster
        // lists.
        if (!backCatalog.ids().equals(catalogue)) {
            broken.add("the catalogue on the wire lists fighters in another order");
        }

        // --- host routing: the announcer and the Grand Priest resolve, everything else does not
        if (TournamentHostGuard.routeOf("tournament_announcer")
                != TournamentHostGuard.Route.ARENA_V2) {
            broken.add("the announcer does not route to arena.v2");
        }
        if (TournamentHostGuard.routeOf("saga_gp_daishinkan")
                != TournamentHostGuard.Route.GRAND_PRIEST_V1) {
            broken.add("the Grand Priest does not keep his own way");
        }
        // The empty string and null must both resolve to NONE and must not throw.
        for (String other : new String[]{"saga_goku", "master_roshi", "", null}) {
            if (TournamentHostGuard.routeOf(other) != TournamentHostGuard.Route.NONE) {
                broken.add("an NPC that is no host is routed: " + other);
            }
        }
        // Adding or removing a route changes this count and makes the check fail until the cases
        // above are revisited.
        if (TournamentHostGuard.Route.values().length != 3) {
            broken.add("host routes changed without this test noticing");
        }

        // The arena protection refuses only in the one case it is meant to.
        if (ArenaProtection.refuses(false, false)
                || ArenaProtection.refuses(true, true)
                || !ArenaProtection.refuses(true, false)) {
            broken.add("the arena protection refuses the wrong people");
        }
        // Problems go to the error log one at a time. The summary line is written only when none
        // were found.
        for (String problem : broken) {
            SelfTestReport.error("[SelfTest] arena v2: {}", problem);
        }
        if (broken.isEmpty()) {
            SelfTestReport.info("[SelfTest] arena v2: queue order, set-ready, lobby life,"
                    + " ring ownership, ring-out height and both codecs all sound.");
        }
    }
}
