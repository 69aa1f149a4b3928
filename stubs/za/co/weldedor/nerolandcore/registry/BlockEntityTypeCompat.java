// Working replacement for NerolandCore's za.co.weldedor.nerolandcore.registry.BlockEntityTypeCompat, written from NeroMaps' callers (the real library is not served by any registry).
package za.co.weldedor.nerolandcore.registry;

import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Builds block-entity types the same way on every loader. */
public final class BlockEntityTypeCompat {

    private BlockEntityTypeCompat() {}

    /** A block-entity type made by {@code factory}, valid on {@code blocks}. */
    public static <T extends BlockEntity> BlockEntityType<T> create(
            BlockEntityType.BlockEntitySupplier<? extends T> factory, Block... blocks) {
        return new BlockEntityType<>(factory, Set.of(blocks));
    }
}
