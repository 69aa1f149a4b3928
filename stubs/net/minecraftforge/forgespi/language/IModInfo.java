// Stand-in for Forge's net.minecraftforge.forgespi.language.IModInfo (host loader; not served by any registry).
package net.minecraftforge.forgespi.language;

/** One loaded mod, as its mods.toml describes it. */
public interface IModInfo {
    String getModId();
}
