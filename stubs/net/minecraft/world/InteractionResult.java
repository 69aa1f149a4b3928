// Stand-in for Minecraft's net.minecraft.world.InteractionResult (host program; not served by any registry).
package net.minecraft.world;

/** The outcome of using an item or a block. A plain enum in this stand-in. */
public enum InteractionResult {
    SUCCESS,
    SUCCESS_SERVER,
    CONSUME,
    FAIL,
    PASS,
    TRY_WITH_EMPTY_HAND;

    /** True when the action was taken (the host stops looking for other handlers). */
    public boolean consumesAction() {
        return this == SUCCESS || this == SUCCESS_SERVER || this == CONSUME;
    }
}
