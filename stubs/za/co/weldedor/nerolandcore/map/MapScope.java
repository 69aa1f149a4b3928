// Working replacement for NerolandCore's za.co.weldedor.nerolandcore.map.MapScope, written from NeroMaps' callers (the real library is not served by any registry).
package za.co.weldedor.nerolandcore.map;

/** Who sees a layer's items. */
public enum MapScope {
    /** Only the viewer's own things. */
    OWNER,
    /** What the viewer has discovered. */
    DISCOVERED,
    /** The members of the viewer's group. */
    MEMBERS,
    /** Things near the viewer (within the layer's proximity radius). */
    PROXIMITY,
    /** Everyone. */
    PUBLIC
}
