package com.nornelio.dmzsparking.example;

import com.dragonminez.DragonMineZ;
import com.dragonminez.common.network.C2S.CreateCharacterC2S;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.javafmlmod.AutomaticEventSubscriber;
import net.minecraftforge.fml.javafmlmod.ModLoader;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.registries.GameData;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Does Forge's part for the mod, and no more: loads DragonMineZ and the mod as Forge would (for
 * the client dist: a single-player game runs client and integrated server in one process), starts
 * a single-player world on the stand-in server, logs one player in (more with {@code join}) and
 * takes input line by line (see {@link #run}). Everything printed goes to standard output and to run/logs/latest.log.
 * Tests use the same steps: {@link #start}, {@link #run}, {@link #output}, {@link #stop}.
 */
public final class ExampleHost {
    public static final String MOD_ID = "dmzsparking";
    public static final String PLAYER = "Dev";
    /**
     * The option, read when a player logs in (Dev at the start, the others at {@code join}): when set
     * (to a race; empty for a Saiyan), he comes in with no character and makes one after login, in
     * DragonMineZ's creation step.
     */
    public static final String NEW_CHARACTER = "dmzsparking.newCharacter";
    /** The worlds besides the overworld: vanilla's, and the ones the mod and DragonMineZ name. */
    static final String[] DIMENSIONS = {"minecraft:the_nether", "minecraft:the_end",
            "dragonminez:namek", "dragonminez:otherworld", "dragonminez:sacredkaiplanet",
            "dragonminez:time_chamber", "dragonminez:demon_realm",
            "dmzsparking:vegeta", "dmzsparking:new_planet_vegeta", "dmzsparking:new_namek",
            "dmzsparking:future_earth", "dmzsparking:universal_arena", "dmzsparking:zeno_palace",
            "dmzsparking:zeno_expo", "dmzsparking:null_realm", "dmzsparking:beerus_planet",
            "dmzsparking:sacred_world_u10", "dmzsparking:zuno_planet", "dmzsparking:whis_staff",
            "dmzsparking:broly_field", "dmzsparking:beehay", "dmzsparking:imecka", "dmzsparking:luud",
            "dmzsparking:tuffle", "dmzsparking:vampa", "dmzsparking:yardrat", "dmzsparking:space",
            "dmzsparking:ship_interiors", "dmzsparking:m2", "dmzsparking:namek_origin",
            "dmzsparking:frost_origin"};

    private static final ByteArrayOutputStream PRINTED = new ByteArrayOutputStream(); // guarded by itself
    private static OutputStream logFile = OutputStream.nullOutputStream();
    /** The renderers the mods registered, by entity type and by block entity type. */
    public static final java.util.Map<net.minecraft.world.entity.EntityType<?>, net.minecraft.client.renderer.entity.EntityRendererProvider<?>>
            ENTITY_RENDERERS = new HashMap<>();
    public static final java.util.Map<net.minecraft.world.level.block.entity.BlockEntityType<?>,
            net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider<?>> BLOCK_ENTITY_RENDERERS = new HashMap<>();
    private static boolean modsLoaded;
    /** What the mods gave the client for its resources: pack sources, and listeners that reload with them. */
    private static final List<net.minecraft.server.packs.repository.RepositorySource> CLIENT_PACK_FINDERS = new ArrayList<>();
    private static final List<net.minecraft.server.packs.resources.PreparableReloadListener> CLIENT_RELOAD_LISTENERS = new ArrayList<>();

    private final Path runDir;
    private final int printedFrom;
    private final Minecraft minecraft;
    private MinecraftServer server;
    private ServerPlayer player;
    /** The players on the server by name: Dev and those who joined. */
    private final java.util.Map<String, ServerPlayer> players = new java.util.LinkedHashMap<>();
    /** Who runs the lines: Dev, or the player named by {@code as}. */
    private ServerPlayer actor;
    /** Players in DragonMineZ's creation screen: the race they make, and the server tick they finish at. */
    private final List<Creation> creating = new ArrayList<>();

    private record Creation(ServerPlayer player, String race, int due) {
    }
    private Screen shown;

    private ExampleHost(Path runDir) {
        this.runDir = runDir;
        this.printedFrom = PRINTED.size();
        this.minecraft = new Minecraft(runDir.toFile());
        minecraft.setResourceManager(ResourceManager.classpath(PackType.CLIENT_RESOURCES));
    }

    public static void main(String[] args) throws IOException {
        ExampleHost host = start(Path.of(args.length > 0 ? args[0] : System.getProperty("dmzsparking.runDir", "run")));
        System.out.println("[host] Ready. Lines: /command, tick N, key NAME [TICKS|LINE], look YAW PITCH|TEXT, click TEXT, rclick TEXT, slot N, scroll TEXT N, "
                + "drag TEXT DX DY, type TEXT, esc, screen, interact TEXT, attack TEXT, use ITEM, useblock X Y Z, break X Y Z, sneak [LINE], drop, op, deop, "
                + "join NAME, as NAME LINE, quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; host.isRunning() && (line = in.readLine()) != null; ) {
            if (System.console() == null) System.out.println("> " + line); // piped input: show it in the transcript
            host.run(line);
        }
        host.stop();
    }

    // ---- the API for tests ---------------------------------------------------------------------

    /** Loads the mods (once a JVM), starts the world in runDir and logs the player in. */
    public static ExampleHost start(Path runDir) throws IOException {
        runDir = runDir.toAbsolutePath().normalize();
        Files.createDirectories(runDir.resolve("logs"));
        captureOutput(runDir.resolve("logs/latest.log"));
        ExampleHost host = new ExampleHost(runDir);
        Minecraft.setInstance(host.minecraft);
        FMLPaths.setGameDir(runDir);
        step("loading the mods", ExampleHost::loadMods);
        step("loading the client's resources", host::loadClientResources);
        step("starting the server", host::startServer);
        step("logging " + PLAYER + " in", host::logIn);
        if (newRace() != null) host.makeCharacter(host.player, newRace());
        return host;
    }

    /** Runs one input line; returns what was printed meanwhile. */
    public String run(String line) {
        int from = PRINTED.size();
        step(line, () -> handle(line.strip()));
        if (isRunning()) followRespawns();
        if (isRunning() && minecraft.screen != shown) {
            shown = minecraft.screen;
            System.out.println("[host] Screen " + (shown == null ? "closed" : "open: " + describe(shown)));
        }
        System.out.flush();
        return printedSince(from);
    }

    /** Everything printed since this host started. */
    public String output() {
        return printedSince(printedFrom);
    }

    /** Stops the server (stopping and stopped events), the world saved; the mods stay loaded. */
    public void stop() {
        if (server == null) return;
        MinecraftServer s = server;
        server = null;
        step("stopping the server", () -> {
            ServerLifecycleHooks.handleServerStopping(s);
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(new MultiPlayerGameMode(), minecraft.player, new Connection()));
            for (ServerPlayer p : players.values()) {
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
                s.leave(p);
            }
            minecraft.clearLevel();
            LocalConnection.setClientPlayer(null);
            s.saveAllChunks(); // the levels' saved data goes to the world's files, as the players' went when they left
            for (ServerLevel level : s.m_129785_()) MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
            s.halt(false);
            ConfigTracker.INSTANCE.unloadConfigs(ModConfig.Type.SERVER);
            ServerLifecycleHooks.handleServerStopped(s);
        });
        System.out.println("[host] Stopped.");
        System.out.flush();
    }

    public boolean isRunning() {
        return server != null;
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    /** The player of that name on the server (Dev or one who joined), or null. */
    public ServerPlayer player(String name) {
        return players.get(name);
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    // ---- input ---------------------------------------------------------------------------------

    private void handle(String line) {
        String[] word = line.split("\\s+", 2);
        String rest = word.length > 1 ? word[1] : "";
        if (line.isEmpty() || line.startsWith("#")) return;
        ServerPlayer actor = this.actor == null ? player : this.actor;
        if (line.startsWith("/")) {
            server.m_129892_().m_230957_(actor.m_20203_(), line.substring(1));
        } else if (word[0].equals("tick")) {
            int n = rest.isEmpty() ? 1 : Integer.parseInt(rest);
            for (int i = 0; i < n; i++) tick();
            System.out.println("[host] Ran " + n + " ticks; the server is at tick " + server.getTickCount() + ".");
        } else if (word[0].equals("key")) {
            String[] held = rest.split("\\s+", 2); // NAME, then TICKS or a LINE to run while it is held
            String then = held.length > 1 ? held[1] : "";
            KeyMapping key = KeyMapping.all().get(held[0]);
            if (key == null) {
                keyboard(held[0], then.matches("\\d+") ? Integer.parseInt(then) : 0);
                return;
            }
            if (key == minecraft.options.keyShift) {
                sneak(player, then.matches("\\d+") ? "tick " + then : then);
                return;
            }
            key.setDown(true); // held for one tick, for TICKS ticks or while the line runs, then let go
            try {
                if (then.isEmpty()) tick();
                else if (then.matches("\\d+")) for (int i = Integer.parseInt(then); i > 0; i--) tick();
                else handle(then);
            } finally {
                key.setDown(false);
            }
            if (then.matches("\\d+")) System.out.println("[host] Held " + held[0] + " for " + then + " ticks; " + PLAYER + " stands at "
                    + at(player.m_20182_()) + " in " + player.m_9236_().m_46472_().m_135782_() + ".");
        } else if (word[0].equals("attack")) {
            attack(actor, rest);
        } else if (word[0].equals("look")) {
            look(rest);
        } else if (word[0].equals("interact")) {
            interact(actor, rest);
        } else if (word[0].equals("use")) {
            use(actor, rest);
        } else if (word[0].equals("useblock") || word[0].equals("break")) {
            block(actor, word[0].equals("break"), rest);
        } else if (word[0].equals("sneak")) {
            sneak(actor, rest);
        } else if (word[0].equals("click") || word[0].equals("rclick")) {
            click(rest, word[0].equals("click") ? 0 : 1);
        } else if (word[0].equals("slot")) {
            slot(rest);
        } else if (word[0].equals("scroll")) {
            scroll(rest);
        } else if (word[0].equals("drag")) {
            drag(rest);
        } else if (word[0].equals("drop")) {
            drop(actor);
        } else if (word[0].equals("type")) {
            type(rest);
        } else if (word[0].equals("esc")) {
            escape();
        } else if (word[0].equals("screen")) {
            if (minecraft.screen == null) System.out.println("[host] No screen is open.");
            else {
                System.out.println("[host] Screen: " + describe(minecraft.screen));
                draw(minecraft.screen, new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource()));
                for (GuiEventListener child : minecraft.screen.children()) {
                    if (child instanceof AbstractWidget w) System.out.println("[host] Button \"" + w.m_6035_().getString() + "\" at " + w.m_252754_() + "," + w.m_252907_());
                }
                if (minecraft.screen instanceof AbstractContainerScreen<?> menu) {
                    for (Slot slot : menu.m_6262_().f_38839_)
                        if (slot.m_6657_()) System.out.println("[host] Slot " + slot.f_40219_ + " holds " + stack(slot.m_7993_()));
                }
            }
        } else if (word[0].equals("op") || word[0].equals("deop")) {
            actor.setPermissionLevel(word[0].equals("op") ? 4 : 0);
            // As the game's packet does: the client learns its player's new level.
            if (actor == player && minecraft.player != null) minecraft.execute(() -> minecraft.player.setPermissionLevel(actor.permissionLevel()));
            System.out.println("[host] " + actor.m_36316_().getName() + " has permission level " + actor.permissionLevel());
        } else if (word[0].equals("join")) {
            if (rest.isEmpty() || players.containsKey(rest)) System.out.println("[host] " + (rest.isEmpty() ? "join needs a name." : rest + " is already on the server."));
            else join(rest);
        } else if (word[0].equals("as")) {
            String[] as = rest.split("\\s+", 2);
            ServerPlayer named = players.get(as[0]);
            if (named == null) System.out.println("[host] Nobody named " + as[0] + " is on the server; known: " + players.keySet());
            else if (as.length < 2 || !(as[1].startsWith("/") || as[1].matches("(op|deop|interact|attack|use|useblock|break|sneak)\\b.*")))
                System.out.println("[host] as NAME runs a /command, op, deop, interact, attack, use, useblock, break or sneak as him; the client and its screens are "
                        + PLAYER + "'s.");
            else {
                this.actor = named;
                try {
                    handle(as[1]);
                } finally {
                    this.actor = null;
                }
            }
        } else if (word[0].equals("quit")) {
            stop();
        } else {
            System.out.println("[host] Unknown line: " + line);
        }
    }

    /** One game tick: the server's, then the client's. */
    public void tick() {
        for (Creation c : List.copyOf(creating)) {
            if (c.due() > server.getTickCount()) continue;
            creating.remove(c);
            new CreateCharacterC2S(c.race()).handle(c.player());
            System.out.println("[host] " + c.player().m_36316_().getName() + " made a character in DragonMineZ's creation screen: "
                    + StatsProvider.get(StatsCapability.INSTANCE, c.player()).map(d -> d.getCharacter().getRace()).orElse("?") + ".");
        }
        server.tickServer();
        if (minecraft.level != null && !minecraft.level.m_46472_().equals(player.m_9236_().m_46472_())) {
            enterClientLevel(); // the client follows the player into another dimension
        }
        if (minecraft.level != null) { // the client's clock follows the server's (its time updates)
            minecraft.level.setGameTime(player.m_9236_().getGameTime());
            minecraft.level.setDayTime(player.m_9236_().getDayTime());
        }
        if (minecraft.player != null) minecraft.player.follow(player); // the server's place, as its position packets bring it
        minecraft.runTasks(); // as the game's client does: what arrived (packets, queued work) first, then its tick
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (minecraft.screen != null) minecraft.screen.m_86600_();
        if (minecraft.player != null) {
            minecraft.player.m_6075_(); // the client ticks its own player too: its age counts on
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, minecraft.player));
            minecraft.player.m_8107_(); // the movement keys move him; the move goes to the server
            if (player.m_20159_()) player.m_20260_(minecraft.player.f_108618_.f_108573_); // a rider's input too (its sneak)
            Entity steered = minecraft.player.m_20201_(); // and the move of the vehicle he steers, as the game's client sends it
            if (steered != minecraft.player && steered.m_6688_() == minecraft.player)
                minecraft.player.f_108617_.send(new net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket(steered));
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, minecraft.player));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /**
     * As the game's respawn packet does: the players the server respawned (a new body each) are
     * followed, and the client gets its new player.
     */
    private void followRespawns() {
        for (var named : players.entrySet()) {
            ServerPlayer body = server.m_6846_().m_11259_(named.getValue().m_20148_());
            if (body == null || body == named.getValue() || named.setValue(body) != player) continue;
            player = body;
            LocalPlayer old = minecraft.player;
            enterClientLevel();
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.Clone(new MultiPlayerGameMode(), old, minecraft.player, new Connection()));
            System.out.println("[host] " + named.getKey() + " respawned in " + body.m_9236_().m_46472_().m_135782_() + ".");
        }
    }

    /**
     * The nearest living entity in the player's level whose name or type id holds the text, in any
     * case, within 6 blocks of his eyes (as the server allows); null, and why, when there is none.
     */
    private static Entity reachable(ServerPlayer p, String text) {
        String wanted = text.toLowerCase(java.util.Locale.ROOT);
        Entity target = null;
        for (Entity e : p.m_284548_().m_8583_()) {
            if (e == p || !e.m_6084_() || wanted.isEmpty() || !(e.m_7755_().getString().toLowerCase(java.util.Locale.ROOT).contains(wanted)
                    || EntityType.m_20613_(e.m_6095_()).toString().contains(wanted))) continue;
            if (target == null || p.m_20280_(e) < p.m_20280_(target)) target = e;
        }
        if (target == null) {
            System.out.println("[host] No entity whose name or type holds \"" + text + "\" in " + p.m_9236_().m_46472_().m_135782_() + ".");
            return null;
        }
        String named = target.m_7755_().getString() + " (" + EntityType.m_20613_(target.m_6095_()) + ")";
        if (target.m_20191_().distanceToSqr(p.m_146892_()) > 36) {
            System.out.println("[host] The nearest, " + named + ", is " + Math.round(p.m_20270_(target)) + " blocks away: out of reach (6).");
            return null;
        }
        return target;
    }

    /**
     * Right-clicks the nearest entity (in the player's level) whose name or type id holds the text,
     * in any case, as the game does: his client picks it, his server takes the click (within 6 blocks
     * of his eyes, as the server allows).
     */
    private void interact(ServerPlayer p, String text) {
        Entity target = reachable(p, text);
        if (target == null) return;
        String named = target.m_7755_().getString() + " (" + EntityType.m_20613_(target.m_6095_()) + ")";
        System.out.println("[host] " + p.m_36316_().getName() + " right-clicks " + named + ".");
        if (p == player) aim(minecraft.level == null ? null : minecraft.level.m_6815_(target.m_19879_()), null);
        rightClick(p, target, null);
    }

    /**
     * Left-clicks the nearest entity (in the player's level) whose name or type id holds the text, in
     * any case, as the game does: he turns to it, his client's crosshair and hit result are on it and
     * his client attacks it, his server takes the attack (within 6 blocks of his eyes).
     */
    private void attack(ServerPlayer p, String text) {
        Entity target = reachable(p, text);
        if (target == null) return;
        String named = target.m_7755_().getString() + " (" + EntityType.m_20613_(target.m_6095_()) + ")";
        System.out.println("[host] " + p.m_36316_().getName() + " attacks " + named + ".");
        Vec3 to = target.m_20191_().m_82399_().m_82546_(p.m_146892_());
        float yaw = (float) Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_));
        float pitch = (float) Math.toDegrees(-Math.atan2(to.f_82480_, Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_)));
        p.m_146922_(yaw);
        p.m_146926_(pitch);
        p.m_5616_(yaw);
        Entity seen = p == player && minecraft.level != null ? minecraft.level.m_6815_(target.m_19879_()) : null;
        if (seen != null && minecraft.player != null) { // his client aims at its copy, as the game picks what the crosshair is on
            minecraft.player.m_146922_(yaw);
            minecraft.player.m_146926_(pitch);
            minecraft.player.m_5616_(yaw);
            aim(seen, null);
        }
        if (p == player && MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.InputEvent.InteractionKeyMappingTriggered(
                0, minecraft.options.keyAttack, InteractionHand.MAIN_HAND))) return; // his client's attack key, which Forge lets mods take
        p.m_5706_(target);
        if (seen != null && minecraft.player != null) minecraft.player.m_5706_(seen); // the client's attack, as the game makes it too
    }

    /**
     * Dev's crosshair on his target, as the game's client picks what he looks at: the client's copy
     * of the entity (its hit result and crosshair entity), or the block.
     */
    private void aim(Entity entity, BlockHitResult block) {
        minecraft.setCrosshairPickEntity(entity);
        minecraft.setHitResult(entity != null ? new net.minecraft.world.phys.EntityHitResult(entity, entity.m_20182_().m_82520_(0, entity.m_20206_() / 2, 0))
                : block);
    }

    /** Puts the item in the player's main hand (from his inventory, else given) and right-clicks the air with it. */
    private void use(ServerPlayer p, String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        if (key == null || !net.minecraftforge.registries.ForgeRegistries.ITEMS.containsKey(key)) {
            System.out.println("[host] No item " + id + ".");
            return;
        }
        Item item = net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(key);
        ItemStack held = p.m_21205_();
        if (!held.m_150930_(item)) {
            List<ItemStack> items = p.m_150109_().f_35974_;
            int slot = 0;
            while (slot < items.size() && !items.get(slot).m_150930_(item)) slot++;
            p.m_21008_(InteractionHand.MAIN_HAND, slot < items.size() ? items.get(slot) : new ItemStack(item));
            if (slot < items.size()) items.set(slot, held);
            else {
                if (!held.m_41619_()) p.m_150109_().m_36054_(held);
                System.out.println("[host] Gave " + p.m_36316_().getName() + " " + key + ".");
            }
        }
        rightClick(p, null, null);
    }

    /** Right-clicks (useblock) or breaks (break) the block at X Y Z, within 6 blocks of the player's eyes. */
    private void block(ServerPlayer p, boolean breaking, String at) {
        String[] xyz = at.split("\\s+");
        BlockPos pos;
        try {
            pos = new BlockPos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
        } catch (RuntimeException notThree) {
            System.out.println("[host] " + (breaking ? "break" : "useblock") + " needs a block's X Y Z.");
            return;
        }
        ServerLevel level = p.m_284548_();
        String named = level.m_8055_(pos).m_60734_() + " at " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
        if (level.m_8055_(pos).m_60795_()) {
            System.out.println("[host] There is no block at " + at.strip() + ", only air.");
        } else if (p.m_146892_().distanceToSqr(Vec3.m_82512_(pos)) > 36) {
            System.out.println("[host] " + named + " is out of reach (6 blocks).");
        } else if (breaking) {
            var before = level.m_8055_(pos);
            p.f_8941_.m_9280_(pos);
            System.out.println("[host] " + p.m_36316_().getName() + " breaks " + named + ": "
                    + (level.m_8055_(pos) == before ? "it stays." : "it is gone."));
        } else {
            System.out.println("[host] " + p.m_36316_().getName() + " right-clicks " + named + ".");
            Vec3 top = new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5);
            Vec3 to = top.m_82546_(p.m_146892_()); // he looks at it, as the crosshair is on it
            p.m_146922_((float) Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_)));
            p.m_146926_((float) Math.toDegrees(-Math.atan2(to.f_82480_, Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_))));
            BlockHitResult hit = new BlockHitResult(top, Direction.UP, pos, false);
            if (p == player) aim(null, hit);
            rightClick(p, null, hit);
        }
    }

    /**
     * A right-click as the game's client makes it, the server taking each part: for each hand, the
     * entity (Forge's EntityInteractSpecific event, then the player's interaction with it) or the
     * block, then the item in that hand, until one takes the click.
     */
    private void rightClick(ServerPlayer p, Entity entity, BlockHitResult block) {
        for (InteractionHand hand : InteractionHand.values()) {
            if (p == player && MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.InputEvent.InteractionKeyMappingTriggered(
                    1, minecraft.options.keyUse, hand))) return; // his client's use key, which Forge lets mods take
            ItemStack stack = p.m_21120_(hand);
            InteractionResult result = InteractionResult.PASS;
            if (entity != null) {
                var at = new net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteractSpecific(p, hand, entity,
                        new Vec3(0, entity.m_20206_() / 2, 0));
                if (MinecraftForge.EVENT_BUS.post(at)) result = at.getCancellationResult();
                if (!result.m_19077_()) result = p.m_36157_(entity, hand);
            } else if (block != null) {
                result = p.f_8941_.m_7179_(p, p.m_284548_(), stack, hand, block);
                if (result == InteractionResult.FAIL) break;
            }
            if (!result.m_19077_() && !stack.m_41619_()) result = p.f_8941_.m_6261_(p, p.m_284548_(), stack, hand);
            if (result.m_19077_()) return;
        }
        System.out.println("[host] Nothing took the click.");
    }

    /** The drop key (the game's Q): one of what the player holds in his main hand is thrown before him. */
    private void drop(ServerPlayer p) {
        ItemStack held = p.m_21205_();
        String name = p.m_36316_().getName();
        if (held.m_41619_()) System.out.println("[host] " + name + " holds nothing to drop.");
        else {
            String what = String.valueOf(net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(held.m_41720_()));
            if (p.drop(false)) System.out.println("[host] " + name + " drops " + what + ".");
        }
    }

    /**
     * The sneak key held: the player crouches (his client tells the server), for one tick (a rider
     * gets off then, as the game lets a sneaking rider off; Dev's sneak comes with his client's
     * input a tick later, unless its handlers took it) or while the line given runs; then let go.
     */
    private void sneak(ServerPlayer p, String line) {
        boolean client = p == player && minecraft.player != null;
        boolean rides = client && p.m_20159_(); // his client's input brings a rider's sneak to the server, a tick later
        if (client) {
            minecraft.options.keyShift.setDown(true);
            minecraft.player.m_20260_(true);
        }
        if (!rides) p.m_20260_(true);
        try {
            if (rides) tick();
            if (line.isEmpty()) tick();
            else handle(line);
        } finally {
            p.m_20260_(false);
            if (client) {
                minecraft.options.keyShift.setDown(false);
                minecraft.player.m_20260_(false);
            }
        }
    }

    /**
     * Turns Dev as the game's mouse does (his client sends his new look): to the yaw and pitch given,
     * or toward the nearest entity his client sees whose name or type id holds the text.
     */
    private void look(String rest) {
        LocalPlayer local = minecraft.player;
        if (local == null) return;
        local.follow(player); // a move the server made (a /tp) reached his client first, as its packets do
        String[] turn = rest.strip().split("\\s+");
        String toward = "";
        if (turn.length == 2 && turn[0].matches("-?[\\d.]+") && turn[1].matches("-?[\\d.]+")) {
            local.m_146922_(Float.parseFloat(turn[0]));
            local.m_146926_(Math.max(-90.0F, Math.min(90.0F, Float.parseFloat(turn[1]))));
        } else {
            String wanted = rest.strip().toLowerCase(java.util.Locale.ROOT);
            Entity target = null;
            for (Entity e : minecraft.level.m_104735_()) {
                if (e == local || wanted.isEmpty() || !(e.m_7755_().getString().toLowerCase(java.util.Locale.ROOT).contains(wanted)
                        || EntityType.m_20613_(e.m_6095_()).toString().contains(wanted))) continue;
                if (target == null || local.m_20280_(e) < local.m_20280_(target)) target = e;
            }
            if (target == null) {
                System.out.println("[host] " + PLAYER + " sees no entity whose name or type holds \"" + rest.strip() + "\".");
                return;
            }
            Vec3 to = target.m_20182_().m_82520_(0, target.m_20206_() / 2, 0).m_82546_(local.m_146892_());
            local.m_146922_((float) (Math.atan2(to.f_82481_, to.f_82479_) * 180.0 / Math.PI) - 90.0F);
            local.m_146926_((float) (-Math.atan2(to.f_82480_, Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_)) * 180.0 / Math.PI));
            toward = ": at " + target.m_7755_().getString() + " (" + EntityType.m_20613_(target.m_6095_()) + "), "
                    + Math.round(local.m_20270_(target)) + " blocks away";
        }
        local.m_5616_(local.m_146908_());
        local.sendPosition();
        System.out.println("[host] " + PLAYER + " looks at yaw " + Math.round(local.m_146908_()) + ", pitch " + Math.round(local.m_146909_()) + toward + ".");
    }

    private static String at(Vec3 pos) {
        return String.format(java.util.Locale.ROOT, "%.1f %.1f %.1f", pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    /** Where the open screen shows the text: a visible button's middle, or a drawn text's ("TEXT #N": the N-th). */
    private record Spot(double x, double y, String text, boolean drawn) {
    }

    /**
     * The first visible button of the open screen whose label holds the text, else the first drawn
     * text that holds it (the N-th with "TEXT #N"), in its middle; null (and said so) when there is none.
     */
    private Spot find(String text) {
        int nth = 1; // "TEXT #N": the N-th drawn text that holds TEXT
        int hash = text.lastIndexOf(" #");
        if (hash > 0 && text.substring(hash + 2).matches("\\d+")) {
            nth = Integer.parseInt(text.substring(hash + 2));
            text = text.substring(0, hash);
        }
        Screen screen = minecraft.screen;
        if (screen != null) {
            for (GuiEventListener child : new ArrayList<>(screen.children())) {
                if (child instanceof AbstractWidget w && w.f_93624_ && w.m_6035_().getString().contains(text)) {
                    return new Spot(w.m_252754_() + w.m_5711_() / 2.0, w.m_252907_() + w.m_93694_() / 2.0, w.m_6035_().getString(), false);
                }
            }
            // Else drawn text: the screen is drawn, and the text's middle found.
            List<float[]> at = new ArrayList<>();
            List<String> texts = new ArrayList<>();
            draw(screen, new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource()) {
                @Override
                protected void print(int x, int y, String drawn) {
                    org.joml.Matrix4f pose = pose().last().pose();
                    org.joml.Vector4f from = pose.transform(new org.joml.Vector4f(x, y, 0, 1));
                    org.joml.Vector4f to = pose.transform(new org.joml.Vector4f(x + minecraft.font.width(drawn), y + minecraft.font.lineHeight, 0, 1));
                    at.add(new float[] {(from.x() + to.x()) / 2, (from.y() + to.y()) / 2});
                    texts.add(drawn);
                }
            });
            for (int i = 0; i < texts.size(); i++) {
                if (!texts.get(i).contains(text) || --nth > 0) continue;
                return new Spot(at.get(i)[0], at.get(i)[1], texts.get(i), true);
            }
        }
        System.out.println("[host] No button or text \"" + text + "\" on the open screen.");
        return null;
    }

    /** Clicks there with the button (0 left, 1 right) as the game's mouse does: pressed, then let go. */
    private void click(String text, int button) {
        Spot spot = find(text);
        if (spot == null) return;
        // Drawn text: a frame is drawn with the pointer there first, as the game's are (what the pointer is over).
        if (spot.drawn()) minecraft.screen.m_88315_(new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource()) {
            @Override
            protected void print(int x, int y, String drawn) {
            }
        }, (int) Math.round(spot.x()), (int) Math.round(spot.y()), 0.0F);
        boolean taken = press(minecraft.screen, spot.x(), spot.y(), button);
        if (!taken && spot.drawn()) System.out.println("[host] \"" + spot.text() + "\" at " + Math.round(spot.x()) + "," + Math.round(spot.y()) + " takes no click.");
    }

    /** A left click on slot N of the open container screen's menu, in the slot's middle, as the game's mouse gives it; says what the slot and the cursor then hold. */
    private void slot(String n) {
        if (!(minecraft.screen instanceof AbstractContainerScreen<?> screen)) {
            System.out.println("[host] No container screen is open.");
            return;
        }
        List<Slot> slots = screen.m_6262_().f_38839_;
        if (!n.strip().matches("\\d+") || Integer.parseInt(n.strip()) >= slots.size()) {
            System.out.println("[host] slot needs N, 0 to " + (slots.size() - 1) + ".");
            return;
        }
        Slot slot = slots.get(Integer.parseInt(n.strip()));
        double x = screen.getGuiLeft() + slot.f_40220_ + 8, y = screen.getGuiTop() + slot.f_40221_ + 8;
        boolean taken = screen.m_6375_(x, y, 0);
        screen.m_6348_(x, y, 0);
        if (!taken) System.out.println("[host] Slot " + slot.f_40219_ + " at " + Math.round(x) + "," + Math.round(y) + " takes no click.");
        else System.out.println("[host] Slot " + slot.f_40219_ + " holds " + stack(slot.m_7993_()) + "; on the cursor: " + stack(screen.m_6262_().m_142621_()) + ".");
    }

    private static String stack(ItemStack stack) {
        return stack.m_41619_() ? "nothing" : stack.m_41613_() + " " + net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(stack.m_41720_());
    }

    /** The mouse wheel turned N notches over the text (positive up, negative down, one notch at a time, as the game's mouse gives them). */
    private void scroll(String rest) {
        int cut = rest.strip().lastIndexOf(' ');
        if (cut < 0 || !rest.strip().substring(cut + 1).matches("-?\\d+")) {
            System.out.println("[host] scroll needs TEXT N (notches; negative scrolls down).");
            return;
        }
        int notches = Integer.parseInt(rest.strip().substring(cut + 1));
        Spot spot = find(rest.strip().substring(0, cut));
        if (spot == null) return;
        boolean taken = false;
        for (int i = 0; i < Math.abs(notches) && minecraft.screen != null; i++) taken |= minecraft.screen.m_6050_(spot.x(), spot.y(), Math.signum(notches));
        if (!taken) System.out.println("[host] \"" + spot.text() + "\" at " + Math.round(spot.x()) + "," + Math.round(spot.y()) + " takes no wheel.");
    }

    /** Presses the left button over the text, drags the mouse DX DY and lets go there, as the game's mouse does. */
    private void drag(String rest) {
        String[] word = rest.strip().split("\\s+");
        if (word.length < 3 || !word[word.length - 2].matches("-?[\\d.]+") || !word[word.length - 1].matches("-?[\\d.]+")) {
            System.out.println("[host] drag needs TEXT DX DY.");
            return;
        }
        double dx = Double.parseDouble(word[word.length - 2]), dy = Double.parseDouble(word[word.length - 1]);
        Spot spot = find(String.join(" ", java.util.Arrays.copyOf(word, word.length - 2)));
        if (spot == null) return;
        Screen screen = minecraft.screen;
        boolean taken = screen.m_6375_(spot.x(), spot.y(), 0);
        taken &= screen.m_7979_(spot.x() + dx, spot.y() + dy, 0, dx, dy);
        screen.m_6348_(spot.x() + dx, spot.y() + dy, 0);
        if (!taken) System.out.println("[host] \"" + spot.text() + "\" at " + Math.round(spot.x()) + "," + Math.round(spot.y()) + " takes no drag.");
    }

    /**
     * A key of the game's keyboard by its name (key.keyboard.enter, key.keyboard.a, ...), as the
     * keyboard hands it on: to the open screen (pressed, held for the ticks, let go), else to the
     * key mappings bound to it (for one tick when no ticks are given).
     */
    private void keyboard(String name, int ticks) {
        int code = keyCode(name);
        Screen screen = minecraft.screen;
        List<KeyMapping> bound = KeyMapping.all().values().stream()
                .filter(m -> m.getKey().equals(com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM.getOrCreate(code))).toList();
        if (code < 0 || (screen == null && bound.isEmpty())) {
            System.out.println("[host] " + (code < 0 ? "No key mapping or key " + name + "; key mappings: " + KeyMapping.all().keySet()
                    : "No screen is open and no key mapping is bound to " + name + "."));
            return;
        }
        if (screen == null) {
            for (KeyMapping m : bound) m.setDown(true);
            for (int i = 0; i < Math.max(1, ticks); i++) tick();
            for (KeyMapping m : bound) m.setDown(false);
            return;
        }
        boolean taken = screen.m_7933_(code, 0, 0);
        for (int i = 0; i < ticks; i++) tick();
        if (minecraft.screen == screen) screen.m_7920_(code, 0, 0);
        if (!taken) System.out.println("[host] The screen takes no " + name + ".");
    }

    /** GLFW's code of a key of the game's keyboard by its name; -1 for none. */
    private static int keyCode(String name) {
        String key = name.startsWith("key.keyboard.") ? name.substring("key.keyboard.".length()) : "";
        if (key.matches("[a-z0-9]")) return Character.toUpperCase(key.charAt(0));
        return switch (key) {
            case "escape" -> 256;
            case "enter" -> 257;
            case "tab" -> 258;
            case "backspace" -> 259;
            case "delete" -> 261;
            case "right" -> 262;
            case "left" -> 263;
            case "down" -> 264;
            case "up" -> 265;
            case "page.up" -> 266;
            case "page.down" -> 267;
            case "home" -> 268;
            case "end" -> 269;
            case "keypad.enter" -> 335;
            case "space" -> 32;
            default -> -1;
        };
    }

    /** The Escape key, as the game's keyboard hands it to the open screen (which closes when it allows). */
    private void escape() {
        Screen screen = minecraft.screen;
        if (screen == null) {
            System.out.println("[host] No screen is open.");
            return;
        }
        screen.m_7933_(256, 0, 0); // GLFW_KEY_ESCAPE
        if (minecraft.screen == screen) System.out.println("[host] The screen stays open.");
    }

    /** As Forge draws a screen: its Render.Pre (cancelled, the screen is not drawn), the screen, its Render.Post. */
    private static void draw(Screen screen, GuiGraphics g) {
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, g, 0, 0, 0.0F))) screen.m_88315_(g, 0, 0, 0.0F);
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, g, 0, 0, 0.0F));
    }

    /** As the game's mouse does: Forge's MouseButtonPressed.Pre (cancelled, the screen takes no click), then the screen. */
    private static boolean press(Screen screen, double x, double y, int button) {
        if (MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, button))) return true;
        boolean taken = screen.m_6375_(x, y, button);
        screen.m_6348_(x, y, button);
        return taken;
    }

    /** Types the text into the open screen's focused text box, a character at a time. */
    private void type(String text) {
        Screen screen = minecraft.screen;
        if (screen == null || screen.m_7222_() == null) {
            System.out.println("[host] No text box has the focus.");
            return;
        }
        for (char c : text.toCharArray()) screen.m_5534_(c, 0);
        if (screen.m_7222_() instanceof net.minecraft.client.gui.components.EditBox box) System.out.println("[host] Typed: \"" + box.m_94155_() + "\"");
    }

    private static String describe(Screen screen) {
        return screen.getClass().getName() + " \"" + screen.getTitle().getString() + "\"";
    }

    // ---- what Forge does -----------------------------------------------------------------------

    /** Finds the mods' classes, constructs them, registers their subscribers and fires set-up. */
    private static void loadMods() throws Exception {
        if (modsLoaded) return;
        modsLoaded = true;
        FMLEnvironment.dist = Dist.CLIENT;
        ClassLoader loader = ExampleHost.class.getClassLoader();
        // The host's class folder, and its jar when it runs as the agent that weaves the mixins.
        List<Path> host = Collections.list(loader.getResources("com/nornelio/dmzsparking/example/ExampleHost.class")).stream()
                .map(url -> modFile(url, 5)).toList();
        load(modFile(loader.getResource("com/dragonminez/DragonMineZ.class"), 3), null, loader);
        for (URL url : Collections.list(loader.getResources("com/nornelio/dmzsparking"))) {
            Path file = modFile(url, 3); // the mod's jar or class folder (not this host's, nor the tests')
            if (!host.contains(file) && !file.endsWith("test-classes")) load(file, MOD_ID, loader);
        }
        GameData.postRegisterEvents();
        ModLoader.postEvent(new EntityAttributeCreationEvent(new HashMap<>()));
        ModLoader.postEvent(new FMLCommonSetupEvent());
        List<KeyMapping> keys = new ArrayList<>();
        ModLoader.postEvent(new RegisterKeyMappingsEvent(keys));
        ModLoader.postEvent(new net.minecraftforge.event.AddPackFindersEvent(PackType.CLIENT_RESOURCES, CLIENT_PACK_FINDERS::add));
        ModLoader.postEvent(new net.minecraftforge.client.event.RegisterClientReloadListenersEvent(CLIENT_RELOAD_LISTENERS));
        ModLoader.postEvent(new FMLClientSetupEvent());
        ModLoader.postEvent(new FMLLoadCompleteEvent());
        // The client ties renderers to entity and block entity types (kept here; nothing is drawn).
        ModLoader.postEvent(new net.minecraftforge.client.event.EntityRenderersEvent.RegisterRenderers(ENTITY_RENDERERS, BLOCK_ENTITY_RENDERERS));
        System.out.println("[host] Loaded " + ModList.get().size() + " mods; " + keys.size() + " key mappings registered.");
        System.out.println("[host] Mixin configs woven: " + (HostMixinService.CONFIGS.isEmpty() ? "none (the host runs without its agent)" : HostMixinService.CONFIGS));
    }

    /**
     * The client's resources, as the game loads them when it starts: the packs the mods' sources offer
     * that are required or chosen in options.txt, over the game's own, then the reload listeners the
     * mods registered read them.
     */
    private void loadClientResources() {
        List<net.minecraft.server.packs.PackResources> on = new ArrayList<>();
        List<String> named = new ArrayList<>();
        for (var source : CLIENT_PACK_FINDERS) source.m_7686_(pack -> {
            if (!pack.isRequired() && !minecraft.options.resourcePacks.contains(pack.getId())) return;
            on.add(pack.open());
            named.add(pack.getId());
        });
        ResourceManager resources = ResourceManager.withPacks(on, PackType.CLIENT_RESOURCES, ResourceManager.classpath(PackType.CLIENT_RESOURCES));
        minecraft.setResourceManager(resources);
        for (var listener : CLIENT_RELOAD_LISTENERS) {
            if (listener instanceof net.minecraft.server.packs.resources.ResourceManagerReloadListener reload) reload.m_6213_(resources);
        }
        System.out.println("[host] Client resources loaded: packs " + named + " over the game's; " + CLIENT_RELOAD_LISTENERS.size() + " reload listeners.");
    }

    /** Loads the mod(s) of one class folder or jar; {@code modId} names the mod expected there. */
    private static void load(Path file, String modId, ClassLoader loader) throws IOException {
        Path root = Files.isDirectory(file) ? file : FileSystems.newFileSystem(file, (ClassLoader) null).getPath("/");
        List<Class<?>> subscribers = AutomaticEventSubscriber.scan(root, loader);
        List<Class<?>> mods = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path p : (Iterable<Path>) walk.filter(f -> f.toString().endsWith(".class"))::iterator) {
                if (!new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1).contains("Lnet/minecraftforge/fml/common/Mod;")) continue;
                String name = root.relativize(p).toString().replace('\\', '/').replace(".class", "").replace('/', '.');
                try {
                    Class<?> c = Class.forName(name, false, loader);
                    if (c.isAnnotationPresent(Mod.class)) mods.add(c);
                } catch (Throwable unloadable) {
                    System.out.println("[host] Cannot load " + name + ": " + unloadable);
                }
            }
        }
        for (Class<?> mod : mods) {
            String version = mod.getPackage().getImplementationVersion();
            ModLoader.loadMod(mod, version == null ? "dev" : version, file, subscribers);
            System.out.println("[host] Loaded mod " + mod.getAnnotation(Mod.class).value() + " (" + mod.getName() + ") from " + file.getFileName());
        }
        if (mods.isEmpty() && modId != null) {
            // The mod class isn't in the build yet: the subscribers that are still join.
            ModContainer container = ModList.get().addMod(modId, modId, "dev", file);
            ModContainer before = ModLoadingContext.get().peekActiveContainer();
            ModLoadingContext.get().setActiveContainer(container);
            try {
                AutomaticEventSubscriber.inject(container, subscribers, Dist.CLIENT);
                ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON);
                ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT);
            } finally {
                ModLoadingContext.get().setActiveContainer(before);
            }
            System.out.println("[host] The @Mod class of " + modId + " is missing from the build (" + file.getFileName()
                    + "); registered its " + subscribers.size() + " event subscriber classes without it.");
        }
    }

    /** The jar or class folder holding the resource, which lies depth levels deep in it. */
    private static Path modFile(URL url, int depth) {
        String s = url.toString();
        if (s.startsWith("jar:")) return Path.of(URI.create(s.substring(4, s.indexOf("!/"))));
        Path p = Path.of(URI.create(s));
        for (int i = 0; i < depth; i++) p = p.getParent();
        return p;
    }

    /** Starts the integrated server, as Minecraft and Forge do. */
    private void startServer() {
        // The level is named after its folder; a name beginning with "Test" makes a test world.
        server = new MinecraftServer(runDir.resolve(System.getProperty("dmzsparking.world", "world")), 0L);
        server.setSingleplayerOwner(PLAYER);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        // The server's data loads: the reload listeners the mods add read their data files.
        server.loadData();
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, server.m_129843_(new net.minecraft.world.level.storage.LevelResource("serverconfig")));
        if (!ServerLifecycleHooks.handleServerAboutToStart(server)) throw new IllegalStateException("about-to-start was cancelled");
        for (String id : DIMENSIONS) server.createLevel(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(id)));
        for (ServerLevel level : server.m_129785_()) MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
        if (!ServerLifecycleHooks.handleServerStarting(server)) throw new IllegalStateException("starting was cancelled");
        ServerLifecycleHooks.handleServerStarted(server);
        System.out.println("[host] Server started with " + (DIMENSIONS.length + 1) + " levels.");
    }

    /** Brings the player in: a DragonMineZ character, the server's login, the client's world. */
    private void logIn() {
        player = enter(PLAYER);
        minecraft.setLocalServer(true);
        enterClientLevel();
        net.minecraft.world.item.CreativeModeTabs.tryRebuildTabContents(player.permissionLevel() >= 2); // the creative tabs, for its search
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(new MultiPlayerGameMode(), minecraft.player, new Connection()));
        System.out.println("[host] " + PLAYER + " joined in " + player.m_9236_().m_46472_().m_135782_());
    }

    /**
     * The server's login of one player: with a DragonMineZ character (a Saiyan) made before, or,
     * with the option, none yet. The first player is the one this run's client plays.
     */
    private ServerPlayer enter(String name) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer p = new ServerPlayer(server, server.m_129783_(), profile);
        if (newRace() == null) StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(data -> {
            data.getCharacter().setRace("saiyan");
            data.getStatus().setHasCreatedCharacter(true);
        });
        if (players.isEmpty()) LocalConnection.setClientPlayer(p);
        players.put(name, p);
        server.join(p);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        return p;
    }

    /** A second player logs in beside Dev (on the server only: this run's client plays Dev). */
    private void join(String name) {
        String race = newRace();
        ServerPlayer p = enter(name);
        System.out.println("[host] " + name + " joined in " + p.m_9236_().m_46472_().m_135782_());
        if (race != null) makeCharacter(p, race);
    }

    /** The race of a character made after login, from the option; null: he comes with a Saiyan made before. */
    private static String newRace() {
        String race = System.getProperty(NEW_CHARACTER);
        return race == null ? null : race.isBlank() ? "saiyan" : race.strip();
    }

    /**
     * After login, a player without a character makes one in DragonMineZ's creation screen: it stays
     * open for two seconds of play (the mod looks at a player once a second and must have seen him
     * without one), then it sends the finished character (the option's race); see {@link #tick}.
     */
    private void makeCharacter(ServerPlayer p, String race) {
        // In a world that lasts, he may come with the character he made at an earlier start.
        if (StatsProvider.get(StatsCapability.INSTANCE, p).map(d -> d.getStatus().isHasCreatedCharacter()).orElse(false)) return;
        creating.add(new Creation(p, race, server.getTickCount() + 40));
        System.out.println("[host] " + p.m_36316_().getName() + " has no character yet: DragonMineZ's creation screen is open ("
                + race + ", finished in 40 ticks).");
    }

    /** The client's copy of the player's level and of the player; its connection lasts while he is logged in. */
    private void enterClientLevel() {
        ClientPacketListener connection = minecraft.getConnection() != null ? minecraft.getConnection() : new ClientPacketListener();
        ClientLevel level = new ClientLevel(connection, player.m_9236_().m_46472_(), new DimensionSpecialEffects.OverworldEffects());
        LocalPlayer local = new LocalPlayer(level, player.m_36316_(), connection);
        local.m_20234_(player.m_19879_()); // as the login packet does: the client's player has the server's entity id
        local.setPermissionLevel(player.permissionLevel());
        local.m_146884_(player.m_20182_());
        level.addEntity(local.m_19879_(), local);
        minecraft.setConnection(connection);
        minecraft.setLevel(level);
        minecraft.setPlayer(local);
        StatsProvider.deliverToClient(player);
    }

    // ---- output ----------------------------------------------------------------------------------

    private interface Step {
        void run() throws Exception;
    }

    /** Runs a step; a failure is printed (the game goes on, as far as it can). */
    private static void step(String what, Step step) {
        try {
            step.run();
        } catch (Throwable t) {
            System.out.println("[host] Failed " + what + ": " + t);
            java.util.Arrays.stream(t.getStackTrace()).filter(at -> !at.getClassName().startsWith("jdk.internal."))
                    .limit(6).forEach(at -> System.out.println("[host]     at " + at));
        }
    }

    /** Standard output goes on to the console, to the log file and to the buffer tests read. */
    private static void captureOutput(Path log) throws IOException {
        synchronized (PRINTED) {
            logFile.close();
            logFile = Files.newOutputStream(log);
        }
        if (System.out instanceof Tee) return;
        PrintStream console = System.out;
        System.setOut(new Tee(console));
    }

    private static String printedSince(int from) {
        byte[] all;
        synchronized (PRINTED) {
            all = PRINTED.toByteArray();
        }
        return new String(all, from, all.length - from, StandardCharsets.UTF_8);
    }

    private static final class Tee extends PrintStream {
        Tee(PrintStream console) {
            super(new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    console.write(b, off, len);
                    synchronized (PRINTED) {
                        PRINTED.write(b, off, len);
                        logFile.write(b, off, len);
                    }
                }

                @Override
                public void flush() throws IOException {
                    console.flush();
                    synchronized (PRINTED) {
                        logFile.flush();
                    }
                }
            }, true, StandardCharsets.UTF_8);
        }
    }
}
