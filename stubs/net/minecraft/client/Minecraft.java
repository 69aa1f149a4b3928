// Stand-in for Minecraft's net.minecraft.client.Minecraft (host program; not served by any registry).
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.Window;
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
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

/**
 * The client. The host makes one ({@code new Minecraft(gameDir)}, which becomes {@link #getInstance()}), gives it
 * a level ({@link #enterLevel}) and a player, and calls {@link #tick()} once per client tick and {@link #frame}
 * to draw the GUI. Resources come from {@code assets/} on the classpath.
 */
public class Minecraft {
    private static volatile @Nullable Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final Gui gui;
    public @Nullable LocalPlayer player;
    public @Nullable ClientLevel level;
    public @Nullable MultiPlayerGameMode gameMode;

    private final Window window = new Window(427, 240);
    private final ReloadableResourceManager resourceManager =
            new ReloadableResourceManager(new ClasspathResourceManager("assets"));
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread thread;
    private @Nullable ClientPacketListener connection;
    private @Nullable ServerData currentServer;
    private @Nullable IntegratedServer singleplayerServer;
    private long tickCount;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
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

    /** Host: the number of ticks run. */
    public long getTickCount() {
        return tickCount;
    }

    /**
     * Host: draws one frame of the GUI: clears the GUI render state, then draws the HUD layers and the open
     * screen into it. Returns that state.
     */
    public GuiRenderState frame(int mouseX, int mouseY) {
        updateCamera();
        GuiRenderState state = gameRenderer.gameRenderState().guiRenderState;
        state.reset();
        gui.extractRenderState(new GuiGraphicsExtractor(state), DeltaTracker.ONE, mouseX, mouseY);
        return state;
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

    /** Host: sets the multiplayer server. */
    public void setCurrentServer(@Nullable ServerData server) {
        this.currentServer = server;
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
