package za.co.weldedor.neromaps.mixin;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import za.co.weldedor.neromaps.client.ClientMap;

/** The client level's block updates reach the map: the chunk of the changed block is marked dirty. */
@Mixin(ClientLevel.class)
public class ClientLevelMixin {

    @Inject(method = "sendBlockUpdated", at = @At("TAIL"))
    private void neromaps$blockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags,
            CallbackInfo ci) {
        ClientMap.blockChanged(pos.getX(), pos.getZ());
    }
}
