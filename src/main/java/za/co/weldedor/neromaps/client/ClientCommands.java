package za.co.weldedor.neromaps.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

/**
 * The client-side commands, for any command source: Fabric's client source on Fabric,
 * {@code CommandSourceStack} on Forge and NeoForge.
 */
public final class ClientCommands {

    private ClientCommands() {}

    /**
     * Registers {@code /neromaps-client export save}, which writes the held export (the
     * chat link of an arrived export runs it). {@link ClientState#saveExport()} reports
     * its outcome in chat itself.
     */
    public static <S> void register(CommandDispatcher<S> dispatcher) {
        dispatcher.register(LiteralArgumentBuilder.<S>literal("neromaps-client")
                .then(LiteralArgumentBuilder.<S>literal("export")
                        .then(LiteralArgumentBuilder.<S>literal("save")
                                .executes(ctx -> {
                                    ClientState.saveExport();
                                    return 1;
                                }))));
    }
}
