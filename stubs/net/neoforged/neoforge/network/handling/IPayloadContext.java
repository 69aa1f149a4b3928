// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext (host loader; not served by any registry).
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

/** Where a payload arrived. Handlers are called on the receiving side's main thread. */
public interface IPayloadContext {
    /** The sending ServerPlayer on the server; the local player on the client. */
    Player player();
}
