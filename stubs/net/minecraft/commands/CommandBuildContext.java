// Stand-in for Minecraft's net.minecraft.commands.CommandBuildContext (host program; not served by any registry).
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

/** The registries that argument types may look things up in while the command tree is built. */
public interface CommandBuildContext extends HolderLookup.Provider {
    /** Host: a context with nothing to look up (the mod's arguments need none). */
    static CommandBuildContext simple() {
        return new CommandBuildContext() {
        };
    }
}
