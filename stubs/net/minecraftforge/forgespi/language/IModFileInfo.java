// Stand-in for Forge's net.minecraftforge.forgespi.language.IModFileInfo (host loader; not served by any registry).
package net.minecraftforge.forgespi.language;

/** The file a mod was loaded from. */
public interface IModFileInfo {
    /** The file's version, as its metadata gives it. */
    String versionString();
}
