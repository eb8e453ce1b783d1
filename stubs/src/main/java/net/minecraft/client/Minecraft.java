// Stand-in for Minecraft 1.20.1's net.minecraft.client.Minecraft (Minecraft can't be had here).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Function;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

/**
 * The client: holds the current screen, player, level, font, options, window and key mappings.
 * Fields that the mod reads under two names (e.g. {@code player} and {@code f_91074_}) are set
 * together through the setters below.
 */
public class Minecraft {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase().contains("mac");
    public static final boolean f_91002_ = ON_OSX;

    private static Minecraft instance;

    public LocalPlayer player;
    public LocalPlayer f_91074_;
    public ClientLevel level;
    public ClientLevel f_91073_;
    public Screen screen;
    public Screen f_91080_;
    public final Options options = new Options();
    public final Options f_91066_ = options;
    public final Font font = new Font();
    public final Font f_91062_ = font;
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final GameRenderer f_91063_ = gameRenderer;
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final ParticleEngine f_91061_ = particleEngine;
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final KeyboardHandler f_91068_ = keyboardHandler;
    public final Gui gui = new Gui(this);
    public final Gui f_91065_ = gui;
    public Entity crosshairPickEntity;
    public Entity f_91076_;
    public HitResult hitResult;
    public HitResult f_91077_;
    /** How the player's clicks on a menu's slots reach the server. */
    public final net.minecraft.client.multiplayer.MultiPlayerGameMode gameMode = new net.minecraft.client.multiplayer.MultiPlayerGameMode();
    public final File gameDirectory;
    public final File f_91069_;

    private final Window window = new Window(854, 480);
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final LanguageManager languageManager = new LanguageManager("en_us");
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private RenderTarget mainRenderTarget;
    private ResourceManager resourceManager;
    private ClientPacketListener connection;
    private Entity cameraEntity;
    private boolean paused;
    private boolean localServer;
    private float frameTime;

    public Minecraft() {
        this(new File("."));
    }

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.f_91069_ = gameDirectory;
        options.load(new File(gameDirectory, "options.txt"));
    }

    public static synchronized Minecraft getInstance() {
        // Makes a new client on the first call, unlike the game, whose getInstance only returns
        // the client its constructor stored; this stub's constructor stores nothing, so a host
        // that builds its own client must pass it to setInstance.
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public static Minecraft m_91087_() {
        return getInstance();
    }

    /** Makes the given client the one getInstance() returns. */
    public static synchronized void setInstance(Minecraft minecraft) {
        instance = minecraft;
    }

    // --- state a host sets ---------------------------------------------------------------

    public void setPlayer(LocalPlayer player) {
        this.player = player;
        this.f_91074_ = player;
        if (this.cameraEntity == null || !(this.cameraEntity instanceof LocalPlayer)) this.cameraEntity = player;
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
        this.f_91073_ = level;
    }

    public void setCrosshairPickEntity(Entity entity) {
        this.crosshairPickEntity = entity;
        this.f_91076_ = entity;
    }

    public void setHitResult(HitResult hit) {
        this.hitResult = hit;
        this.f_91077_ = hit;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setLocalServer(boolean localServer) {
        this.localServer = localServer;
    }

    public void setFrameTime(float frameTime) {
        this.frameTime = frameTime;
    }

    public void setCameraEntity(Entity entity) {
        this.cameraEntity = entity;
    }

    /** Resizes the window; the open screen is laid out again at the new size. */
    public void resize(int width, int height) {
        this.window.setSize(width, height);
        Screen open = this.screen;
        if (open != null) open.m_6574_(this, this.window.getGuiScaledWidth(), this.window.getGuiScaledHeight());
    }

    /** Runs the tasks queued with execute(). */
    public void runTasks() {
        Runnable task;
        while ((task = this.tasks.poll()) != null) task.run();
    }

    // --- screens -------------------------------------------------------------------------

    /**
     * Posts ScreenEvent.Opening (a listener may swap the new screen, also for null = closing, or
     * cancel to keep the open one), closes the open screen (Closing, removed()) and opens the
     * chosen one at the window's size.
     */
    public void setScreen(Screen next) {
        Screen before = this.screen;
        if (next != before) {
            net.minecraftforge.client.event.ScreenEvent.Opening opening = new net.minecraftforge.client.event.ScreenEvent.Opening(before, next);
            if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(opening)) return;
            next = opening.getNewScreen();
        }
        if (before != null && before != next) net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.ScreenEvent.Closing(before));
        if (before != null && before != next) before.m_7861_();
        this.screen = next;
        this.f_91080_ = next;
        // A null screen stays null here, whereas the game opens the title screen instead when
        // there is no level, or the death screen when the player is dead.
        if (next != null) {
            next.m_6575_(this, this.window.getGuiScaledWidth(), this.window.getGuiScaledHeight());
        }
    }

    public void m_91152_(Screen next) {
        setScreen(next);
    }

    // --- accessors -----------------------------------------------------------------------

    public Window getWindow() {
        return this.window;
    }

    public Window m_91268_() {
        return getWindow();
    }

    public boolean isPaused() {
        return this.paused;
    }

    public boolean m_91104_() {
        return isPaused();
    }

    public ClientPacketListener getConnection() {
        return this.connection;
    }

    public ClientPacketListener m_91403_() {
        return getConnection();
    }

    public SoundManager getSoundManager() {
        return this.soundManager;
    }

    public SoundManager m_91106_() {
        return getSoundManager();
    }

    public ResourceManager getResourceManager() {
        return this.resourceManager;
    }

    public ResourceManager m_91098_() {
        return getResourceManager();
    }

    public TextureManager getTextureManager() {
        return this.textureManager;
    }

    public TextureManager m_91097_() {
        return getTextureManager();
    }

    public RenderBuffers renderBuffers() {
        return this.renderBuffers;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers();
    }

    public RenderTarget getMainRenderTarget() {
        if (this.mainRenderTarget == null) {
            this.mainRenderTarget = new TextureTarget(this.window.getWidth(), this.window.getHeight(), true, ON_OSX);
        }
        return this.mainRenderTarget;
    }

    public RenderTarget m_91385_() {
        return getMainRenderTarget();
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return this.entityRenderDispatcher;
    }

    public EntityRenderDispatcher m_91290_() {
        return getEntityRenderDispatcher();
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return this.blockRenderer;
    }

    public BlockRenderDispatcher m_91289_() {
        return getBlockRenderer();
    }

    public Entity getCameraEntity() {
        // Falls back to the player when no camera entity is set, whereas the game returns the
        // camera entity field as it is, null included.
        return this.cameraEntity != null ? this.cameraEntity : this.player;
    }

    public Entity m_91288_() {
        return getCameraEntity();
    }

    public boolean isLocalServer() {
        return this.localServer;
    }

    public boolean m_91090_() {
        return isLocalServer();
    }

    public LanguageManager getLanguageManager() {
        return this.languageManager;
    }

    public LanguageManager m_91102_() {
        return getLanguageManager();
    }

    public float getFrameTime() {
        return this.frameTime;
    }

    public float m_91296_() {
        return getFrameTime();
    }

    /** Atlas lookup: each name gives a sprite of that name (nothing is stitched here). */
    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        // Every call makes a new sprite for any name, whereas the game looks the name up in the
        // stitched atlas and gives the missing-texture sprite for an unknown one.
        return name -> new TextureAtlasSprite(atlas, name);
    }

    public Function<ResourceLocation, TextureAtlasSprite> m_91258_(ResourceLocation atlas) {
        return getTextureAtlas(atlas);
    }

    /** Leaves the world: the level and player are dropped and the given screen opens. */
    public void clearLevel(Screen next) {
        setLevel(null);
        setPlayer(null);
        this.connection = null;
        setScreen(next);
    }

    public void m_91320_(Screen next) {
        clearLevel(next);
    }

    public void clearLevel() {
        clearLevel(null);
    }

    public void m_91399_() {
        clearLevel();
    }

    /** Queues a task for the client thread; runTasks() runs it. */
    public void execute(Runnable task) {
        // Always queued until runTasks(), even on the calling thread, whereas the game runs a task
        // at once when it is already on the client thread and not inside another task.
        this.tasks.add(task);
    }
}
