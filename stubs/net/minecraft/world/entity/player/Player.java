// Stand-in for Minecraft's net.minecraft.world.entity.player.Player (host program; not served by any registry).
package net.minecraft.world.entity.player;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A player: game profile, inventory and hands, and the open menu. The server player and the
 * client's local player extend it and say where {@link #displayClientMessage} lines go.
 */
public abstract class Player extends LivingEntity {

    private final GameProfile gameProfile;
    private final Inventory inventory;
    public final InventoryMenu inventoryMenu;
    /** The open menu; the player's own inventory menu when nothing else is open. */
    public AbstractContainerMenu containerMenu;
    private int containerCounter;

    protected Player(Level level, GameProfile gameProfile) {
        super(level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
        this.inventory = new Inventory(this);
        this.inventoryMenu = new InventoryMenu(inventory);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    /**
     * Eye height is fixed at standing height here; Minecraft lowers it with the pose, as when
     * crouching or swimming.
     */
    @Override
    public float getEyeHeight() {
        return 1.62f;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem()
                : inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        inventory.setItem(hand == InteractionHand.MAIN_HAND ? inventory.getSelectedSlot() : Inventory.SLOT_OFFHAND,
                stack);
    }

    /** A chat line ({@code overlay} false) or an action-bar line ({@code overlay} true) for this player. */
    public abstract void displayClientMessage(Component message, boolean overlay);

    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }

    /** Whether the player may change blocks (always, in this stand-in). */
    public boolean mayBuild() {
        return true;
    }

    /** Whether the player looks through a spyglass (never, in this stand-in). */
    public boolean isScoping() {
        return false;
    }

    /**
     * Opens the provider's menu: it becomes {@link #containerMenu} and its id is returned.
     * An open menu other than the inventory is closed first.
     */
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        // Only the field is set here; Minecraft's server player also sends the open-screen packet
        // and starts slot syncing.
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    /** Closes the open menu (its {@code removed} runs) and returns to the inventory menu. */
    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }
}
