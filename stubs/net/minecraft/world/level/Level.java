// Stand-in for Minecraft's net.minecraft.world.level.Level (host program; not served by any registry).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;

import org.jetbrains.annotations.Nullable;

/**
 * One dimension: its chunks of block states, block entities and biomes, its entities and its
 * clock. Chunks exist once something is set in them ({@link #getOrCreateChunk}); everything
 * outside them reads as air. The server level and the client level extend this; the client level
 * shares the server level's chunk objects ({@link #shareChunksWith}).
 */
public abstract class Level implements LevelReader, ScheduledTickAccess {

    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final boolean clientSide;
    public final RandomSource random = RandomSource.create();
    private Map<Long, LevelChunk> chunks = new HashMap<>();
    @Nullable
    private LevelChunk lastChunk;
    private final List<Entity> entities = new ArrayList<>();
    private long gameTime;
    private int seaLevel;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean clientSide) {
        Blocks.bootstrap();
        Items.bootstrap();
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.clientSide = clientSide;
        this.seaLevel = NETHER.equals(dimension) ? 32 : END.equals(dimension) ? 0 : 63;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("minecraft", name));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public boolean isClientSide() {
        return clientSide;
    }

    // --- height ---------------------------------------------------------------------------

    public int getMinY() {
        return dimensionType.minY();
    }

    /** Number of block rows in the level. */
    public int getHeight() {
        return dimensionType.height();
    }

    /** The highest y a block can be at (inclusive). */
    public int getMaxY() {
        return getMinY() + getHeight() - 1;
    }

    public boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y > getMaxY();
    }

    public int getSeaLevel() {
        return seaLevel;
    }

    /** Host: sets the sea level (63 in the overworld by default). */
    public void setSeaLevel(int seaLevel) {
        this.seaLevel = seaLevel;
    }

    // --- time -----------------------------------------------------------------------------

    public long getGameTime() {
        return gameTime;
    }

    /** Host: the server advances this each tick. */
    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    // --- chunks ---------------------------------------------------------------------------

    /** The chunk at chunk coordinates (cx, cz), or null when it does not exist. */
    @Nullable
    public LevelChunk getChunk(int cx, int cz) {
        LevelChunk last = lastChunk;
        if (last != null && last.getPos().x == cx && last.getPos().z == cz) return last;
        LevelChunk chunk = chunks.get(ChunkPos.asLong(cx, cz));
        if (chunk != null) lastChunk = chunk;
        return chunk;
    }

    /** Whether the chunk at (cx, cz) is loaded. */
    public boolean hasChunk(int cx, int cz) {
        return getChunk(cx, cz) != null;
    }

    /** Host: the chunk at (cx, cz), made (all air) when it does not exist yet. */
    public LevelChunk getOrCreateChunk(int cx, int cz) {
        LevelChunk chunk = getChunk(cx, cz);
        return chunk != null ? chunk
                : chunks.computeIfAbsent(ChunkPos.asLong(cx, cz), k -> new LevelChunk(this, new ChunkPos(cx, cz)));
    }

    /** Host: every chunk of the level. */
    public Collection<LevelChunk> chunks() {
        return Collections.unmodifiableCollection(chunks.values());
    }

    /** Host: makes this level read and write the very chunk objects of {@code source} (the client mirror). */
    public void shareChunksWith(Level source) {
        this.chunks = source.chunks;
        this.lastChunk = null;
    }

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos.getY()) && getChunk(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    // --- blocks ---------------------------------------------------------------------------

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return Blocks.AIR.defaultBlockState();
        LevelChunk chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    /**
     * Stores a block state (making its chunk when needed); the block's block entity comes or goes
     * with it. Unless {@code flags} has {@link Block#UPDATE_KNOWN_SHAPE}, the six neighbours then
     * update their shapes ({@code updateShape}). False when nothing changed or y is out of range.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        LevelChunk chunk = getOrCreateChunk(pos.getX() >> 4, pos.getZ() >> 4);
        BlockState old = chunk.setBlockState(pos, state);
        if (old == null) return false;
        onBlockStateChange(pos, old, state);
        if (!clientSide) state.onPlace(this, pos, old, false);
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0) updateNeighbourShapes(pos, state, flags);
        return true;
    }

    private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags) {
        for (Direction d : Direction.values()) {
            BlockPos np = pos.relative(d);
            BlockState ns = getBlockState(np);
            // Plain blocks (the terrain's) keep their shape whatever their neighbours do.
            if (ns.getBlock().getClass() == Block.class) continue;
            BlockState updated = ns.updateShape(this, this, np, d.getOpposite(), pos, state, random);
            if (updated != ns) {
                setBlock(np, updated, (flags & ~Block.UPDATE_NEIGHBORS) | Block.UPDATE_KNOWN_SHAPE);
            }
        }
    }

    /** Breaks the block at {@code pos}; with {@code dropBlock} its item lands there as an item entity. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        boolean done = setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        if (done && dropBlock && !clientSide) {
            Item item = state.getBlock().asItem();
            if (item != Items.AIR) {
                addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                        new ItemStack(item)));
            }
        }
        return done;
    }

    /** Called after every stored change of state; the client level may listen here. */
    protected void onBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {
    }

    /** Tells clients a block (or its block entity) changed; nothing to send in this stand-in. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** Host: runs the ticker of every block entity whose block has one (the server level calls this each tick). */
    public void tickBlockEntities() {
        List<BlockEntity> all = new ArrayList<>();
        for (LevelChunk chunk : chunks.values()) {
            all.addAll(chunk.getBlockEntities().values());
        }
        for (BlockEntity be : all) {
            if (be.isRemoved()) continue;
            BlockState state = getBlockState(be.getBlockPos());
            if (state.getBlock() instanceof EntityBlock eb) tickOne(eb, state, be);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickOne(EntityBlock block, BlockState state, BlockEntity be) {
        BlockEntityTicker<T> ticker = block.getTicker(this, state, (BlockEntityType<T>) be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), state, (T) be);
    }

    /** Host: the y of the highest non-air block in column (x, z); {@code getMinY() - 1} when there is none. */
    public int getHeight(int x, int z) {
        LevelChunk chunk = getChunk(x >> 4, z >> 4);
        return chunk == null ? getMinY() - 1 : chunk.getHeight(x, z);
    }

    // --- biomes and light -----------------------------------------------------------------

    public Holder<Biome> getBiome(BlockPos pos) {
        LevelChunk chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Biomes.holder(Biomes.defaultFor(dimension))
                : chunk.getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
    }

    /** Host: sets the biome of the whole block column (x, z), making its chunk when needed. */
    public void setBiome(int x, int z, Holder<Biome> biome) {
        getOrCreateChunk(x >> 4, z >> 4).setBiome(x, z, biome);
    }

    /**
     * Sky light: 15 above the highest non-air block of the column, 0 at or below it (always 0 under
     * a ceiling). Block light: 0.
     */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.BLOCK || dimensionType.hasCeiling()) return 0;
        return pos.getY() > getHeight(pos.getX(), pos.getZ()) ? 15 : 0;
    }

    // --- sounds and entities --------------------------------------------------------------

    /** Plays a sound at a block; the stand-in has no sound, so nothing is heard. */
    public void playSound(@Nullable Entity source, BlockPos pos, SoundEvent sound, SoundSource category,
            float volume, float pitch) {
    }

    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        return true;
    }
}
