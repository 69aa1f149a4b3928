package za.co.weldedor.neromaps.client.render.compat;

/**
 * Placeholder namespace present only to name {@code CrumblingOverlay}.
 * The legacy render path passes null for it.
 */
public final class ModelFeatureRenderer {
    private ModelFeatureRenderer() {
    }

    public static final class CrumblingOverlay {
        private CrumblingOverlay() {
        }
    }
}
