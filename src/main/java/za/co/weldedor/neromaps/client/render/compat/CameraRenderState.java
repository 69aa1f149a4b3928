package za.co.weldedor.neromaps.client.render.compat;

/**
 * Opaque camera state passed to {@code submit}.
 * Block entity renderers don't read it, so a shared empty instance is enough.
 */
public final class CameraRenderState {
    public static final CameraRenderState INSTANCE = new CameraRenderState();

    private CameraRenderState() {
    }
}
