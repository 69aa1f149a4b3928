// Stand-in for Fabric API's (deprecated) BlockEntityRendererRegistry (host loader; not served by any registry).
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Which renderer draws each kind of block entity. */
@Deprecated
public final class BlockEntityRendererRegistry {
    private BlockEntityRendererRegistry() {
    }

    @SuppressWarnings("unchecked")
    public static <E extends BlockEntity, S extends BlockEntityRenderState> void register(BlockEntityType<E> type,
            BlockEntityRendererProvider<? super E, ? super S> provider) {
        BlockEntityRenderers.register(type, (BlockEntityRendererProvider<E, S>) provider);
    }
}
