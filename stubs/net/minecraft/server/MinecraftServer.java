// Stand-in for Minecraft's net.minecraft.server.MinecraftServer (host program; not served by any registry).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import org.jetbrains.annotations.Nullable;

/**
 * The stand-in integrated server: three levels (a little generated overworld, the nether, the end), a
 * player list, a command tree, a task queue run at the start of each tick, and data resources read
 * from {@code data/} on the classpath. Everything runs on the caller's thread.
 */
public class MinecraftServer implements CommandSource {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final ResourceManager resourceManager = new ClasspathResourceManager("data");
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;
    private long averageTickTimeNanos;

    public MinecraftServer(Path gameDir, Path worldDir) {
        this.worldDir = worldDir;
        Blocks.bootstrap();
        this.playerList = new PlayerList(this);
        ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD, DimensionType.OVERWORLD_TYPE);
        ServerLevel nether = new ServerLevel(this, Level.NETHER, DimensionType.NETHER_TYPE);
        ServerLevel end = new ServerLevel(this, Level.END, DimensionType.END_TYPE);
        levels.put(Level.OVERWORLD, overworld);
        levels.put(Level.NETHER, nether);
        levels.put(Level.END, end);
        HostTerrain.overworld(overworld);
        HostTerrain.nether(nether);
        HostTerrain.end(end);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.copyOf(levels.values());
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public @Nullable ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public int getTickCount() {
        return tickCount;
    }

    /** How long a tick takes, averaged over about the last hundred. */
    public long getAverageTickTimeNanos() {
        return averageTickTimeNanos;
    }

    /** Host: one server tick: count it, run the queued tasks, tick the levels. */
    public void tickServer() {
        long start = System.nanoTime();
        tickCount++;
        List<Runnable> due = new ArrayList<>();
        for (Runnable r; (r = tasks.poll()) != null; ) due.add(r);
        for (Runnable r : due) {
            try {
                r.run();
            } catch (RuntimeException e) {
                System.err.println("[MinecraftServer] task failed: " + e);
                e.printStackTrace();
            }
        }
        for (ServerLevel level : levels.values()) level.tick();
        averageTickTimeNanos += (System.nanoTime() - start - averageTickTimeNanos) / 100;
    }

    /** Queues a task for the start of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public Commands getCommands() {
        return commands;
    }

    /** Host: saves every level's data storage and stops. (The loaders fire their stopping events first.) */
    public void stopServer() {
        for (ServerLevel level : levels.values()) level.getDataStorage().saveAndJoin();
    }

    /** Console output. */
    @Override
    public void sendSystemMessage(Component message) {
        System.out.println("[server] " + message.getString());
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }
}
