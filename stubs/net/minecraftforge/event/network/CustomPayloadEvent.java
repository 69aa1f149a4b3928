// Stand-in for Forge's net.minecraftforge.event.network.CustomPayloadEvent (host loader; not served by any registry).
package net.minecraftforge.event.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;

/** A mod payload arriving; only its {@link Context} is used by channel handlers. */
public final class CustomPayloadEvent {
    private CustomPayloadEvent() {
    }

    /** Where a payload arrived. Handlers are called on the receiving side's main thread. */
    public static final class Context {
        private final ServerPlayer sender;

        /** Host: made by the channel for each payload it delivers. */
        public Context(ServerPlayer sender, boolean serverSide) {
            this.sender = sender;
        }

        /** The player who sent it, on the server; null on the client. */
        public ServerPlayer getSender() {
            return sender;
        }

        /** Runs the work on the main thread; the handler already runs there, so at once. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            try {
                work.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                return CompletableFuture.failedFuture(e);
            }
        }

        public void setPacketHandled(boolean handled) {
        }
    }
}
