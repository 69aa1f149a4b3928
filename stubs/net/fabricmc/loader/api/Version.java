// Stand-in for Fabric Loader's net.fabricmc.loader.api.Version (host loader; not served by any registry).
package net.fabricmc.loader.api;

/** A mod's version as written in its metadata. */
public final class Version {
    private final String text;

    private Version(String text) {
        this.text = text;
    }

    /**
     * Unlike Fabric Loader's parse, this never throws.
     */
    public static Version parse(String text) {
        return new Version(text);
    }

    public String getFriendlyString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
