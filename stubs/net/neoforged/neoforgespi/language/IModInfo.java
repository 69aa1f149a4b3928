// Stand-in for NeoForge's net.neoforged.neoforgespi.language.IModInfo (host loader; not served by any registry).
package net.neoforged.neoforgespi.language;

/** One loaded mod, as its neoforge.mods.toml describes it. */
public interface IModInfo {
    String getModId();
}
