// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel (host program; not served by any registry).
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;

/** A level on the server, with its saved data kept in the world folder. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private BlockPos spawnPos = new BlockPos(0, 64, 0);
    /** Host: the ids of the sounds played in this level, oldest first. */
    public final List<String> sounds = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type) {
        super(dimension, type, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataDirOf(server, dimension));
    }

    /** The game's layout: the overworld in {@code data/}, the nether in {@code DIM-1/data/}, the end in {@code DIM1/data/}. */
    private static Path dataDirOf(MinecraftServer server, ResourceKey<Level> dimension) {
        Path root = server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT);
        if (dimension.equals(Level.OVERWORLD)) return root.resolve("data");
        if (dimension.equals(Level.NETHER)) return root.resolve("DIM-1").resolve("data");
        if (dimension.equals(Level.END)) return root.resolve("DIM1").resolve("data");
        return root.resolve("dimensions").resolve(dimension.identifier().getNamespace())
                .resolve(dimension.identifier().getPath()).resolve("data");
    }

    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /** The players in this level. */
    public List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers().stream().filter(p -> p.level() == this).toList();
    }

    /** Whether the entity may change blocks here (the stand-in has no spawn protection). */
    public boolean mayInteract(Entity entity, BlockPos pos) {
        return true;
    }

    /**
     * Host: one server tick of this level: the game time advances, block entities tick, and a player's menu that is
     * no longer valid (its block gone, the player walked off) closes.
     */
    public void tick() {
        setGameTime(getGameTime() + 1);
        tickBlockEntities();
        for (ServerPlayer p : players()) {
            if (p.containerMenu != p.inventoryMenu && !p.containerMenu.stillValid(p)) p.closeContainer();
        }
    }

    /**
     * The block-update packet: a changed block reaches the client whose level mirrors this one, on its thread, when
     * it holds the chunk; that level's {@code sendBlockUpdated} runs as on a packet's {@code setBlock}.
     */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || oldState == newState) return;
        mc.execute(() -> {
            if (mc.level != null && mc.level.source() == this && mc.level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
                mc.level.sendBlockUpdated(pos, oldState, newState, Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE);
            }
        });
    }

    /** Host: the sound is recorded and printed as {@code [sound] ID}. */
    @Override
    public void playSound(Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume,
            float pitch) {
        sounds.add(sound.location().toString());
        System.out.println("[sound] " + sound.location());
    }

    /** Where players appear in this level. */
    public BlockPos getSharedSpawnPos() {
        return spawnPos;
    }

    /** Host: sets where players appear. */
    public void setDefaultSpawnPos(BlockPos pos) {
        this.spawnPos = pos;
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().identifier() + "]";
    }
}
