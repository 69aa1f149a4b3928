// Stand-in for Minecraft's net.minecraft.client.Minecraft (host program; not served by any registry).
package net.minecraft.client;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import org.jetbrains.annotations.Nullable;

/**
 * The client. The host makes one ({@code new Minecraft(gameDir)}, which becomes {@link #getInstance()}), gives it
 * a level ({@link #enterLevel}) and a player, and calls {@link #tick()} once per client tick and {@link #frame}
 * to draw the GUI. Resources come from {@code assets/} on the classpath, then from the folder packs in
 * {@code resourcepacks/} of the game folder.
 */
public class Minecraft {
    private static volatile @Nullable Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final GameRenderer gameRenderer = new GameRenderer();
    public final Gui gui;
    public @Nullable LocalPlayer player;
    public @Nullable ClientLevel level;
    public @Nullable MultiPlayerGameMode gameMode;

    private final Window window = new Window(427, 240);
    private final ReloadableResourceManager resourceManager;
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread thread;
    private @Nullable ClientPacketListener connection;
    private @Nullable ServerData currentServer;
    private @Nullable IntegratedServer singleplayerServer;
    private long tickCount;
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> blockEntityRenderers = new HashMap<>();

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.resourceManager = new ReloadableResourceManager(
                new ClasspathResourceManager("assets", new File(gameDirectory, "resourcepacks").toPath()));
        this.gui = new Gui(this);
        this.gameMode = new MultiPlayerGameMode(this);
        this.thread = Thread.currentThread();
        instance = this;
    }

    /** The client, or null before the host made it. */
    public static Minecraft getInstance() {
        return instance;
    }

    // --- the task queue and the tick ------------------------------------------------------

    /** Queues a task for the start of the next client tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Whether the caller is the client thread (the one that made the client or last ran {@link #tick()}). */
    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    /**
     * Host: one client tick: runs the tasks queued before it, ticks the open screen and puts the camera at the
     * player. (The loader stand-in fires its end-of-tick events after this.)
     */
    public void tick() {
        thread = Thread.currentThread();
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) {
                break;
            }
            task.run();
        }
        Screen screen = gui.screen();
        if (screen != null) {
            screen.tick();
        }
        updateCamera();
        tickCount++;
    }

    /**
     * Host: draws one frame: the block entities in range, then the GUI (clears the GUI render state, then draws
     * the HUD layers and the open screen into it). Returns the GUI render state.
     */
    public GuiRenderState frame(int mouseX, int mouseY) {
        updateCamera();
        drawBlockEntities();
        GuiRenderState state = gameRenderer.gameRenderState().guiRenderState;
        state.reset();
        gui.extractRenderState(new GuiGraphicsExtractor(state), DeltaTracker.ONE, mouseX, mouseY);
        return state;
    }

    /** Host: as the level renderer does, each block entity in range that has a renderer is extracted and submitted. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void drawBlockEntities() {
        if (level == null) return;
        CameraRenderState camera = new CameraRenderState();
        camera.pos = gameRenderer.mainCamera().position();
        SubmitNodeCollector collector = new SubmitNodeCollector();
        for (LevelChunk chunk : level.chunks()) {
            for (BlockEntity be : chunk.getBlockEntities().values()) {
                BlockEntityRendererProvider<?, ?> provider = BlockEntityRenderers.provider(be.getType());
                if (provider == null) continue;
                BlockEntityRenderer r = blockEntityRenderers.computeIfAbsent(be.getType(),
                        t -> provider.create(new BlockEntityRendererProvider.Context()));
                BlockPos p = be.getBlockPos();
                double range = r.getViewDistance();
                if (camera.pos.distanceToSqr(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5) > range * range
                        || !r.shouldRender(be, camera.pos)) continue;
                BlockEntityRenderState state = r.createRenderState();
                r.extractRenderState(be, state, 1f, camera.pos, null);
                r.submit(state, new PoseStack(), collector, camera);
            }
        }
    }

    private void updateCamera() {
        if (player != null) {
            gameRenderer.mainCamera().setup(player, options.fov);
        } else {
            gameRenderer.mainCamera().reset();
        }
    }

    // --- level, player, server ------------------------------------------------------------

    /**
     * Host: makes a client level mirroring the server level, makes it {@link #level} and moves the player (if
     * any) into it.
     */
    public ClientLevel enterLevel(Level serverLevel) {
        ClientLevel client = new ClientLevel(serverLevel.dimension(), serverLevel.dimensionType());
        client.mirror(serverLevel);
        this.level = client;
        if (player != null) {
            player.setLevel(client);
        }
        return client;
    }

    /** Opens a screen (or closes the open one with null): see {@link Gui#setScreen}. */
    public void setScreen(@Nullable Screen screen) {
        gui.setScreen(screen);
    }

    /** The connection to the server: non-null while connected. */
    public @Nullable ClientPacketListener getConnection() {
        return connection;
    }

    /** Host: connects (a new listener object) or disconnects (null). */
    public void setConnection(@Nullable ClientPacketListener connection) {
        this.connection = connection;
    }

    /** The multiplayer server connected to, or null (single player). */
    public @Nullable ServerData getCurrentServer() {
        return currentServer;
    }

    public @Nullable IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** Host: sets the integrated server of a single-player game. */
    public void setSingleplayerServer(@Nullable IntegratedServer server) {
        this.singleplayerServer = server;
    }

    // --- resources and window -------------------------------------------------------------

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** Host: reruns the resource reload listeners (a resource-pack reload). */
    public void reloadResourcePacks() {
        resourceManager.reload();
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public Window getWindow() {
        return window;
    }
}
