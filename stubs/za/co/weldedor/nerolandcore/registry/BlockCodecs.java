// Working replacement for NerolandCore's za.co.weldedor.nerolandcore.registry.BlockCodecs, written from NeroMaps' callers (the real library is not served by any registry).
package za.co.weldedor.nerolandcore.registry;

import java.util.function.Function;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Codecs for blocks that carry nothing but their properties. */
public final class BlockCodecs {

    private BlockCodecs() {}

    /**
     * The codec of a block built from its properties alone: it writes no fields, and reading builds
     * a fresh block from default properties.
     */
    public static <B extends Block> MapCodec<B> simple(Function<BlockBehaviour.Properties, B> factory) {
        return MapCodec.unit(() -> factory.apply(BlockBehaviour.Properties.of()));
    }
}
