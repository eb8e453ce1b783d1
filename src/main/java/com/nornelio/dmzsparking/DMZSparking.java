/*
 * The constructor runs once when Forge creates the mod instance, and its order matters. The
 * conflict check comes first, so a clash throws before anything is registered. Then config files
 * are prepared, every register is attached to the mod event bus, and the common config specs are
 * bound to files under the config folder. Self-registering configs, items, tabs and the network
 * follow. Last, a common-setup listener queues the installers, which therefore run only after
 * construction has finished.
 */
package com.nornelio.dmzsparking;

import com.mojang.logging.LogUtils;
import com.nornelio.dmzsparking.afterlife.HellBlood;
import com.nornelio.dmzsparking.afterlife.HellFigures;
import com.nornelio.dmzsparking.afterlife.HellWorldgen;
import com.nornelio.dmzsparking.arena.SparkingStructures;
import com.nornelio.dmzsparking.block.SparkingBlocks;
import com.nornelio.dmzsparking.city.CityConfig;
import com.nornelio.dmzsparking.client.PersonOptions;
import com.nornelio.dmzsparking.client.TrackerPanelConfig;
import com.nornelio.dmzsparking.client.aura.SilhouetteAuraConfig;
import com.nornelio.dmzsparking.client.wish.WishScreenConfig;
import com.nornelio.dmzsparking.comfort.ComfortClientConfig;
import com.nornelio.dmzsparking.comfort.ComfortConfig;
import com.nornelio.dmzsparking.config.ConfigFiles;
import com.nornelio.dmzsparking.cruise.CruiseBlocks;
import com.nornelio.dmzsparking.cruise.CruiseConfig;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.dragonballs.PersonalBallBlocks;
import com.nornelio.dmzsparking.dragonballs.PersonalBallsConfig;
import com.nornelio.dmzsparking.entity.EntityStatsInstaller;
import com.nornelio.dmzsparking.entity.SparkingEntities;
import com.nornelio.dmzsparking.entity.SparkingMasters;
import com.nornelio.dmzsparking.farworld.FarWorlds;
import com.nornelio.dmzsparking.fighter.FighterConfig;
import com.nornelio.dmzsparking.form.DestroyerMark;
import com.nornelio.dmzsparking.form.FormInstaller;
import com.nornelio.dmzsparking.form.InstinctEgoStack;
import com.nornelio.dmzsparking.form.SparkingServerConfig;
import com.nornelio.dmzsparking.form.TrainingConfig;
import com.nornelio.dmzsparking.galaxy.WorldEventConfig;
import com.nornelio.dmzsparking.galaxy.guard.GuardConfig;
import com.nornelio.dmzsparking.meditation.MeditationConfig;
import com.nornelio.dmzsparking.openworld.OpenWorldConfig;
import com.nornelio.dmzsparking.space.free.SpaceFreeConfig;
import com.nornelio.dmzsparking.space.free.SpaceFreeRegistration;
import com.nornelio.dmzsparking.story.OverhaulQuestConfig;
import com.nornelio.dmzsparking.technique.EnemyTechniqueRegistry;
import com.nornelio.dmzsparking.technique.HakaiConfig;
import com.nornelio.dmzsparking.technique.SignatureShots;
import com.nornelio.dmzsparking.technique.SkillsInstaller;
import com.nornelio.dmzsparking.technique.TechniqueCatalog;
import com.nornelio.dmzsparking.testbau.CityBlocks;
import com.nornelio.dmzsparking.testbau.TestbauBlockEntities;
import com.nornelio.dmzsparking.testbau.TestbauBlocks;
import com.nornelio.dmzsparking.testbau.TestbauEntities;
import com.nornelio.dmzsparking.travel.CourseFlight;
import com.nornelio.dmzsparking.vampa.Vampa;
import com.nornelio.dmzsparking.vegeta.VegetaArrival;
import com.nornelio.dmzsparking.vegeta.VegetaGravity;
import com.nornelio.dmzsparking.vegeta.VegetaWorldgen;
import com.nornelio.dmzsparking.vehicle.ShipYardConfig;
import com.nornelio.dmzsparking.vehicle.VehicleRegistration;
import com.nornelio.dmzsparking.vehicle.own.OwnShipConfig;
import com.nornelio.dmzsparking.vehicle.own.OwnShipRegistration;
import com.nornelio.dmzsparking.warp.AngelWarpClientConfig;
import com.nornelio.dmzsparking.warp.AngelWarpConfig;
import com.nornelio.dmzsparking.warp.ShinGate;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModFileInfo;

import org.slf4j.Logger;

// Start of the addon: registers content, configs and the network, and installs
// forms, stats and techniques during common setup. See PackagePause for the parts
// switched off in the test build.
@Mod(DMZSparking.MOD_ID)
public class DMZSparking {

    public static final String MOD_ID = "dmzsparking";
    public static final String PREFIX = MOD_ID + "_";
    /**
     * Shared logger that other classes in the package, such as the start check and the mixin
     * check, write through as well.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Prefixes a path with the mod id and an underscore, so id("arena") returns
     * "dmzsparking_arena".
     */
    public static String id(String path) {
        return PREFIX + path;
    }

    public DMZSparking() {
        // Runs before the log line and every registration, so when the other addon is loaded the
        // constructor throws before any of this mod's content or configs are touched.
        refuse("dmzsuper", "DragonMineZ Super");

        LOGGER.info("DMZ Sparking is loading.");

        // Runs before the config files register below.
        ConfigFiles.prepare();

        // This is the same bus that the setup listener further down fetches again. Nothing
        // attached to it takes effect here, only when Forge later fires its registration and
        // lifecycle events.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Each of the register fields and register methods below receives the mod bus, so its
        // entries are created when Forge fires the registry events after construction.
        SparkingEntities.REGISTER.register(modBus);
        SparkingMasters.REGISTER.register(modBus);
        DestroyerMark.register(modBus);
        SparkingStructures.register(modBus);
        VegetaWorldgen.register(modBus);
        FarWorlds.register(modBus);
        Vampa.register(modBus);
        HellWorldgen.register(modBus);
        HellBlood.register(modBus);
        HellFigures.register(modBus);
        SparkingBlocks.BLOCKS.register(modBus);
        SparkingBlocks.ITEMS.register(modBus);
        TestbauBlocks.BLOCKS.register(modBus);
        CityBlocks.BLOCKS.register(modBus);
        TestbauEntities.ENTITIES.register(modBus);
        TestbauBlockEntities.BLOCK_ENTITIES.register(modBus);
        VehicleRegistration.register(modBus);
        PersonalBallBlocks.register(modBus);
        CruiseBlocks.register(modBus);
        OwnShipRegistration.register(modBus);
        SpaceFreeRegistration.register(modBus);

        // The file name is relative to the config folder, so this spec is read from and written to
        // config/dmzsparking/common.toml. The other COMMON specs below sit beside it in the same
        // subfolder.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SparkingServerConfig.SPEC, "dmzsparking/common.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, VegetaArrival.SPEC, "dmzsparking/vegeta-arrival.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, VegetaGravity.SPEC, "dmzsparking/gravity.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, WorldEventConfig.SPEC, "dmzsparking/world-events.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, CruiseConfig.SPEC, "dmzsparking/cruise.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, CityConfig.SPEC, "dmzsparking/cities.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, FighterConfig.SPEC, "dmzsparking/fighters.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, MeditationConfig.SPEC, "dmzsparking/meditation.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, OpenWorldConfig.SPEC, "dmzsparking/openworld.toml");
        // Adjusts existing old timings in the config folder before the angel warp config registers.
        AngelWarpConfig.raiseOldTimings(FMLPaths.CONFIGDIR.get());
        // Registered only after the timing migration has rewritten the file in FMLPaths.CONFIGDIR,
        // the folder this path resolves against, so Forge reads the adjusted values.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, AngelWarpConfig.SPEC, "dmzsparking/angel-warp.toml");
        // This file has no subfolder, so it sits directly at config/dmzsparking-courseflight.toml,
        // unlike its neighbours.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, CourseFlight.SPEC, "dmzsparking-courseflight.toml");
        // Carries earlier values over before the training config registers.
        InstinctEgoStack.carryOver(FMLPaths.CONFIGDIR.get());
        // Registered only after carryOver has worked on the config folder, so the carried values
        // are what Forge reads for this spec.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, TrainingConfig.SPEC, "dmzsparking/training.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, HakaiConfig.SPEC, "dmzsparking/hakai.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SignatureShots.SPEC, "dmzsparking/signature-techniques.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, ShinGate.SPEC, "dmzsparking/demon-realm-gate.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, PersonalBallsConfig.SPEC, "dmzsparking/dragon-balls.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, OwnShipConfig.SPEC, "dmzsparking/own-ships.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SpaceFreeConfig.SPEC, "dmzsparking/space-free.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, GuardConfig.SPEC, "dmzsparking/planet-guard.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, ShipYardConfig.SPEC, "dmzsparking/ship-yard.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, OverhaulQuestConfig.SPEC, "dmzsparking/overhaul.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, ComfortConfig.SPEC, "dmzsparking/comfort.toml");
        // These six classes take no bus and handle their own registration through a no-argument
        // register() call.
        ComfortClientConfig.register();
        WishScreenConfig.register();
        AngelWarpClientConfig.register();
        TrackerPanelConfig.register();
        SilhouetteAuraConfig.register();
        PersonOptions.register();

        // Items and creative tabs attach to the bus after all configs are registered.
        SparkingItems.ITEMS.register(modBus);
        SparkingTab.TABS.register(modBus);

        // The network is set up in the constructor without the bus, before any setup event fires.
        SparkingNetwork.register();

        // Common-setup handlers can run in parallel with other mods, and enqueueWork defers the
        // body to a single task on the main thread after that phase. The five installers then run
        // one after another in the order listed.
        FMLJavaModLoadingContext.get().getModEventBus().addListener((FMLCommonSetupEvent event) -> event.enqueueWork(() -> {
            FormInstaller.install();
            EntityStatsInstaller.install();
            EnemyTechniqueRegistry.report();
            TechniqueCatalog.registerCatalog();
            SkillsInstaller.install();
        }));
    }

    // Both addons transform the same DragonMineZ code and overwrite each other,
    // so loading stops with a clear message when the other one is present.
    private static void refuse(String modId, String display) {
        // This check runs during mod construction. If the mod list is null at this point, the
        // check is skipped and loading continues.
        ModList mods = ModList.get();
        if (mods == null || !mods.isLoaded(modId)) {
            return;
        }
        // Fallback name for the message, for example "dmzsuper.jar", used when the mod's file info
        // or file is unavailable.
        String jar = modId + ".jar";
        IModFileInfo info = mods.getModFileById(modId);
        if (info != null && info.getFile() != null) {
            // Replaces the fallback with the real file name, so the message points at the jar
            // actually present in the mods folder.
            jar = info.getFile().getFileName();
        }
        // Throwing from the mod constructor makes Forge report a loading error with this text,
        // which names the addon and its jar.
        throw new IllegalStateException("DMZ Sparking cannot run alongside " + display + " (" + jar
                + "): both add the same transformations to DragonMineZ and overwrite each other. "
                + "Remove one of the two from the mods folder.");
    }
}
