// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks (host program; not served by any registry).
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

/**
 * The vanilla blocks the stand-in levels are made of, each with its map colour; registered as
 * {@code minecraft:*} in {@link BuiltInRegistries#BLOCK} by {@link #bootstrap()}.
 */
public final class Blocks {

    private static final Map<ResourceKey<Block>, Block> VANILLA = new LinkedHashMap<>();
    private static boolean bootstrapped;

    public static final Block AIR = make("air", p -> p.air().replaceable().noOcclusion());
    public static final Block STONE = make("stone", p -> p.mapColor(MapColor.STONE).strength(1.5f, 6.0f));
    public static final Block GRASS_BLOCK = make("grass_block",
            p -> p.mapColor(MapColor.GRASS).strength(0.6f, 0.6f).sound(SoundType.GRASS));
    public static final Block DIRT = make("dirt",
            p -> p.mapColor(MapColor.DIRT).strength(0.5f, 0.5f).sound(SoundType.GRAVEL));
    public static final Block SAND = make("sand",
            p -> p.mapColor(MapColor.SAND).strength(0.5f, 0.5f).sound(SoundType.SAND));
    public static final Block WATER = make("water", Fluids.WATER, MapColor.WATER);
    public static final Block LAVA = make("lava", Fluids.LAVA, MapColor.FIRE);
    public static final Block OAK_LOG = make("oak_log",
            p -> p.mapColor(MapColor.WOOD).strength(2.0f, 2.0f).sound(SoundType.WOOD));
    public static final Block OAK_LEAVES = make("oak_leaves",
            p -> p.mapColor(MapColor.PLANT).strength(0.2f, 0.2f).noOcclusion().sound(SoundType.GRASS));
    public static final Block BEDROCK = make("bedrock",
            p -> p.mapColor(MapColor.STONE).strength(-1.0f, 3600000.0f));
    public static final Block NETHERRACK = make("netherrack",
            p -> p.mapColor(MapColor.NETHER).strength(0.4f, 0.4f));
    public static final Block END_STONE = make("end_stone",
            p -> p.mapColor(MapColor.SAND).strength(3.0f, 9.0f));
    public static final Block SNOW_BLOCK = make("snow_block",
            p -> p.mapColor(MapColor.SNOW).strength(0.2f, 0.2f).sound(SoundType.SNOW));

    private Blocks() {
    }

    private static Block make(String name, Fluid fluid, MapColor colour) {
        return make(name, p -> p.mapColor(colour).replaceable().noOcclusion().strength(100.0f, 100.0f), fluid);
    }

    private static Block make(String name, UnaryOperator<BlockBehaviour.Properties> settings) {
        return make(name, settings, null);
    }

    private static Block make(String name, UnaryOperator<BlockBehaviour.Properties> settings, Fluid fluid) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", name));
        BlockBehaviour.Properties p = settings.apply(BlockBehaviour.Properties.of().setId(key));
        Block block = fluid == null ? new Block(p) : new LiquidBlock(fluid, p);
        VANILLA.put(key, block);
        return block;
    }

    /** Registers the blocks above (once; later calls do nothing). */
    public static synchronized void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        // Blocks reach the registry only when this runs, in their declaration order, unlike
        // Minecraft, where each block is registered as its field is initialised.
        VANILLA.forEach(BuiltInRegistries.BLOCK::register);
    }
}
