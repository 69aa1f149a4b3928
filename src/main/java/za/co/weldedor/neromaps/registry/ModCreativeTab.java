package za.co.weldedor.neromaps.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import za.co.weldedor.nerolandcore.registry.RegistrationProvider;
import za.co.weldedor.neromaps.NeroMapsCommon;

/**
 * The NeroMaps creative tab, registered on the shared {@link RegistrationProvider} and filled in
 * the order items are passed to {@link #add}.
 */
public final class ModCreativeTab {

    private ModCreativeTab() {}

    public static final RegistrationProvider<CreativeModeTab> TABS =
            RegistrationProvider.get(Registries.CREATIVE_MODE_TAB, "neromaps");

    private static final List<Supplier<? extends ItemLike>> CONTENTS = new ArrayList<>();

    /**
     * The displayItems lambda reads CONTENTS each time the tab fills, not at registration. Items
     * added after this line still appear, and their suppliers are resolved only then.
     */
    public static final RegistrationProvider.RegistryEntry<CreativeModeTab> NEROMAPS =
            TABS.register(
                    "neromaps",
                    key -> CreativeModeTab.builder(CreativeModeTab.Row.TOP, 0)
                            .title(Component.translatable("itemGroup.neromaps"))
                            .icon(() -> new ItemStack(ModItems.ATLAS.get()))
                            .displayItems((params, output) ->
                                    CONTENTS.forEach(i -> output.accept(i.get())))
                            .build());

    /** Record an item for the creative tab, in display order. */
    public static void add(Supplier<? extends ItemLike> item) {
        // There is no duplicate check, so a supplier added twice is listed twice.
        CONTENTS.add(item);
    }

    /** Logs how many items the tab holds. */
    public static void init() {
        // The count covers only items added before this call.
        NeroMapsCommon.LOGGER.debug("[NeroMaps] creative tab registered ({} item(s))", CONTENTS.size());
    }
}
