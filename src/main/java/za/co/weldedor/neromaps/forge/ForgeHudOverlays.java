package za.co.weldedor.neromaps.forge;

import net.minecraft.resources.Identifier;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import za.co.weldedor.neromaps.client.hud.MinimapHud;

/**
 * Registers the minimap HUD layer. Isolated in its own class so {@link ForgeClientSetup}
 * only names this class behind an availability check — older Forge builds lack
 * {@code AddGuiOverlayLayersEvent}, and a class that references it directly would fail
 * to resolve even if the call never ran.
 */
final class ForgeHudOverlays {
    /** The event class to probe for; absent on older Forge builds. */
    static final String EVENT_CLASS = "net.minecraftforge.client.event.AddGuiOverlayLayersEvent";

    private ForgeHudOverlays() {
    }

    static void register(FMLJavaModLoadingContext context) {
        Identifier id = Identifier.fromNamespaceAndPath("neromaps", "minimap");
        AddGuiOverlayLayersEvent.BUS.addListener(event -> event.getLayeredDraw()
                .add(id, (g, delta) -> MinimapHud.render(g)));
    }
}
