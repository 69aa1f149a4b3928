// Stand-in for NeoForge's net.neoforged.neoforgespi.language.IModFileInfo (host loader; not served by any registry).
package net.neoforged.neoforgespi.language;

/** The file a mod was loaded from. */
public interface IModFileInfo {
    /** The file's version, as its metadata gives it. */
    String versionString();
}
